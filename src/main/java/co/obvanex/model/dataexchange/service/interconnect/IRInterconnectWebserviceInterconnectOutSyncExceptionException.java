package co.obvanex.model.dataexchange.service.interconnect;

/**
 * The InterconnectOutSyncException fault of an IRInterconnectWebservice (Sync) operation, as IRInterconnectWebserviceStub
 * throws it; the message is the fault's.
 */
public class IRInterconnectWebserviceInterconnectOutSyncExceptionException extends Exception {
	private static final long serialVersionUID = 1L;

	public IRInterconnectWebserviceInterconnectOutSyncExceptionException(String message) {
		super(message);
	}
}
