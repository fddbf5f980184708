package co.obvanex.model.website;

import java.io.Serializable;

import javax.servlet.http.HttpServlet;

/**
 * Servlet that declares no request handlers, so it keeps HttpServlet's inherited default handling.
 */
public class ReceiveEbayNotification extends HttpServlet implements Serializable {
	private static final long serialVersionUID = 7312739306904220891L;

}
