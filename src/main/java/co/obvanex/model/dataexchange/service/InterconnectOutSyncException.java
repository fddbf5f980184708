package co.obvanex.model.dataexchange.service;

/**
 * The till and the host are out of step, so the sync must start again from a full audit. Checked, with no message; only its type carries meaning.
 */
public class InterconnectOutSyncException extends Exception{

}
