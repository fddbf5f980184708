package co.obvanex.model.dataexchange.service.interconnect;

/**
 * The WsRestartedException fault of an IRInterconnectWebservice (Sync) operation, as IRInterconnectWebserviceStub
 * throws it; the message is the fault's.
 */
public class IRInterconnectWebserviceWsRestartedExceptionException extends Exception {
	private static final long serialVersionUID = 1L;

	public IRInterconnectWebserviceWsRestartedExceptionException(String message) {
		super(message);
	}
}
