package co.obvanex.model.website;

import au.com.flyingkite.mobiledetect.UAgentInfo;

/**
 * Tells mobile browsers from the user-agent and Accept headers of a request.
 */
public class BrowserDetection extends UAgentInfo {

	public BrowserDetection(String userAgent, String httpAccept) {
		super(userAgent, httpAccept);
	}

}
