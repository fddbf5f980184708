package co.obvanex.model.dataexchange.service.interconnect;

/**
 * The FailedDueToOutstandingDbSchemaChangeException fault of an IRInterconnectWebservice (Sync) operation, as IRInterconnectWebserviceStub
 * throws it; the message is the fault's.
 */
public class IRInterconnectWebserviceFailedDueToOutstandingDbSchemaChangeExceptionException extends Exception {
	private static final long serialVersionUID = 1L;

	public IRInterconnectWebserviceFailedDueToOutstandingDbSchemaChangeExceptionException(String message) {
		super(message);
	}
}
