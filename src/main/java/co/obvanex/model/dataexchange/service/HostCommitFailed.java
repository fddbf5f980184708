package co.obvanex.model.dataexchange.service;

/**
 * The host could not commit what the till uploaded. Checked, with no message; only its type carries meaning.
 */
public class HostCommitFailed extends Exception{

}
