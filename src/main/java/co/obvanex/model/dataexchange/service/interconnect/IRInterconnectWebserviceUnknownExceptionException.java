package co.obvanex.model.dataexchange.service.interconnect;

/**
 * The UnknownException fault of an IRInterconnectWebservice (Sync) operation, as IRInterconnectWebserviceStub
 * throws it; the message is the fault's.
 */
public class IRInterconnectWebserviceUnknownExceptionException extends Exception {
	private static final long serialVersionUID = 1L;

	public IRInterconnectWebserviceUnknownExceptionException(String message) {
		super(message);
	}
}
