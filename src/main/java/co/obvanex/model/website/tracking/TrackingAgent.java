/*
 * Contract for a tracking integration: react to basket changes and return page markup, with a flag
 * for the thank-you page.
 */
package co.obvanex.model.website.tracking;

import co.obvanex.model.website.UserSession;

import javax.servlet.http.HttpServletRequest;

public interface TrackingAgent {

	public void shoppingBasketUpdated(UserSession userSession);
	public String getScript(HttpServletRequest request, boolean isThankYouPage);
	
}
