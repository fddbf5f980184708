package co.obvanex.model.dataexchange.service.interconnect;

/**
 * The SQLErrorException fault of an IRInterconnectWebservice (Sync) operation, as IRInterconnectWebserviceStub
 * throws it; the message is the fault's.
 */
public class IRInterconnectWebserviceSQLErrorExceptionException extends Exception {
	private static final long serialVersionUID = 1L;

	public IRInterconnectWebserviceSQLErrorExceptionException(String message) {
		super(message);
	}
}
