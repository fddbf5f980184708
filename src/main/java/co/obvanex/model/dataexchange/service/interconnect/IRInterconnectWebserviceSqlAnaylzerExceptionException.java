package co.obvanex.model.dataexchange.service.interconnect;

/**
 * The SqlAnaylzerException fault of an IRInterconnectWebservice (Sync) operation, as IRInterconnectWebserviceStub
 * throws it; the message is the fault's.
 */
public class IRInterconnectWebserviceSqlAnaylzerExceptionException extends Exception {
	private static final long serialVersionUID = 1L;

	public IRInterconnectWebserviceSqlAnaylzerExceptionException(String message) {
		super(message);
	}
}
