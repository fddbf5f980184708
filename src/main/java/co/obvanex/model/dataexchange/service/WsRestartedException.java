/*
 * Checked exception with no members, so only the implicit no-argument constructor exists.
 */
package co.obvanex.model.dataexchange.service;

public class WsRestartedException extends Exception{

}
