package co.obvanex.model.dataexchange.service.interconnect;

/**
 * The BlockListException fault of an IRInterconnectWebservice (Sync) operation, as IRInterconnectWebserviceStub
 * throws it; the message is the fault's.
 */
public class IRInterconnectWebserviceBlockListExceptionException extends Exception {
	private static final long serialVersionUID = 1L;

	public IRInterconnectWebserviceBlockListExceptionException(String message) {
		super(message);
	}
}
