package co.obvanex.model.dataexchange.service;

/**
 * An SQL statement failed on the host database; the message is the database's.
 */
public class SQLErrorException extends Exception{

	public SQLErrorException(String message){
		super(message);
	}
	
}
