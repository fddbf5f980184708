package co.obvanex.model.dataexchange.service;

/**
 * The company's database does not exist on the host. Checked, with no message; only its type carries meaning.
 */
public class HostDatabaseNotExistException extends Exception{

}
