package co.obvanex.model.dataexchange.service.interconnect;

/**
 * The HostDatabaseNotExistException fault of an IRInterconnectWebservice (Sync) operation, as IRInterconnectWebserviceStub
 * throws it; the message is the fault's.
 */
public class IRInterconnectWebserviceHostDatabaseNotExistExceptionException extends Exception {
	private static final long serialVersionUID = 1L;

	public IRInterconnectWebserviceHostDatabaseNotExistExceptionException(String message) {
		super(message);
	}
}
