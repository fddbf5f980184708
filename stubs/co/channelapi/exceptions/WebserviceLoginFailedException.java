/*
 * Stand-in for the Magento client library's login failure (the remote Magento client can't be
 * had): thrown by co.channelapi.magento.ApiFactory when the web service user is refused.
 */
package co.channelapi.exceptions;

public class WebserviceLoginFailedException extends Exception {

	private static final long serialVersionUID = 1L;

	public WebserviceLoginFailedException(String message) {
		super(message);
	}
}
