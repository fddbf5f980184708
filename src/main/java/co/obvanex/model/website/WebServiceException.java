package co.obvanex.model.website;

/**
 * Checked exception thrown by the SOAP web service operations; its message is returned to the client as the fault.
 */
public class WebServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	public WebServiceException(String message) {
		super(message);
	}

	public WebServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public WebServiceException(Throwable cause) {
		super(cause);
	}
}
