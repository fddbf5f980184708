/*
 * Checked exception carrying only a caller-supplied message, with no cause attached.
 */
package co.obvanex.model.dataexchange.service;

public class UnknownException extends Exception{

	public UnknownException(String message){
		super(message);
	}
	
	
}
