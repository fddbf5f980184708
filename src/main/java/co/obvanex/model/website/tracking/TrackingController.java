/*
 * Holds the tracking agents for one user session and passes each call on to them in the order they
 * were registered. Basket changes go to every agent, and the page scripts from every agent are
 * joined together, skipping nulls. Each agent type is created at most once, and later
 * account-detail calls for that type are ignored, so the first credentials win.
 */
package co.obvanex.model.website.tracking;

import co.obvanex.model.website.UserSession;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

public class TrackingController {

	UserSession userSession = null;

	boolean googleAnalyticsInluded = false;
	boolean feefoInluded = false;
		
	ArrayList<TrackingAgent> trackingAgents = new ArrayList<TrackingAgent>();
	
	public TrackingAgent googleAnalytics = null;
    /**
     * Read by Feefo.isFeefoEnabled; it stays null until setFeefoAccountDetails is called.
     */
    public TrackingAgent feefo = null;
	
	public TrackingController(UserSession userSession) {
		this.userSession = userSession;
	}

	public String getScript(HttpServletRequest request, boolean isThankYouPage) {
		String scripts = "";
		for (int i = 0; i < trackingAgents.size(); i++) {
			String script = trackingAgents.get(i).getScript(request, isThankYouPage);
			if (script != null) {
				scripts += script;
			}
		}
		return scripts;
	}
	
	public void shoppingBasketUpdated() {
		for (int i = 0; i < trackingAgents.size(); i++) {
			trackingAgents.get(i).shoppingBasketUpdated(userSession);
		}
	}
	
	public UserSession getUserSession() {
		return userSession;
	}

	public void setGoogleAnalyticsAccountDetails(String googleAnalyticsAccountCode) {
		if(googleAnalyticsInluded) return;
		googleAnalyticsInluded = true;
		googleAnalytics = new GoogleAnalytics(this, googleAnalyticsAccountCode);
		trackingAgents.add(googleAnalytics);
	}
	
	public void setFeefoAccountDetails(String feefoLogin, String feefoPassword) {
		if(feefoInluded) return;
		feefoInluded = true;
		feefo = new Feefo(this, feefoLogin, feefoPassword);
		trackingAgents.add(feefo);
	}
}
