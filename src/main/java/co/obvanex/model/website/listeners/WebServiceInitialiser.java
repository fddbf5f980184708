/*
 * At startup, finds the web service's config file and parses its settings into static fields. It
 * then creates and initialises one shared WebSite and wraps it in a static logger. Because these
 * are static, other code reads them without an instance. The per-instance webInitialised flag
 * stops repeated setup through the same listener, while a null caller skips that check.
 */
package co.obvanex.model.website.listeners;

import co.obvanex.model.website.WSLogger;
import co.obvanex.model.website.WebSite;
import co.obvanex.model.website.WebSiteError;
import co.obvanex.model.website.XML.XMLParser;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class WebServiceInitialiser implements ServletContextListener {
	
	/**
	 * Must be set before initialiseWebsite runs, because that method calls endsWith on it.
	 */
	public static String websiteFilePath;
	public static String websiteURL;
	public static String orderTrackingLink;
	public static String cardTypeDescription;
	public static WebSite website;
	private boolean webInitialised = false;
	
	public static WSLogger logger;

	public void contextDestroyed(ServletContextEvent event) {
	}

	public void contextInitialized(ServletContextEvent event) {
		websiteFilePath = event.getServletContext().getRealPath("website.xml");
		if (websiteFilePath == null) {
			// Fallback used when the container gives no real path for website.xml.
			websiteFilePath = event.getServletContext().getRealPath("webservice.xml");
		}
		
		initialiseWebsite(this);
		// The logger gets whatever the static field holds, which is still null if parsing failed
		// on the first run.
		logger = new WSLogger(website);
	}
	
	public static WebSite initialiseWebsite(WebServiceInitialiser webServiceInitialiser) {
		String webserviceURL = "";
		String websitePath = "";
		if (webServiceInitialiser == null || !webServiceInitialiser.webInitialised) {
			// Need to determine whether to use website.xml or webservice.xml.
			if (websiteFilePath.endsWith("website.xml")) {
				// Cuts off the file name by its length ("website.xml" is 11 characters,
				// "webservice.xml" 14), so "/srv/ws/webservice.xml" gives "/srv/ws/". Any other
				// name is treated as webservice.xml.
				websitePath = websiteFilePath.substring(0, websiteFilePath.length() - 11);
			} else {
				websitePath = websiteFilePath.substring(0, websiteFilePath.length() - 14);				
			}
			
			// Parse the config file to find out the required content to
			// initialise the website.
			XMLParser parser = new XMLParser();		    
			// When parsing fails nothing is changed, and the previous static website, possibly
			// null, is returned.
			if (parser.parseFile(websiteFilePath)) {
				webserviceURL = parser.getValue("webservice/WebserviceURL");
				websiteURL = parser.getValue("webservice/WebsiteURL");
				orderTrackingLink = parser.getValue("webservice/OrderTrackingLink");
				cardTypeDescription = parser.getValue("webservice/CardTypeDescription");
				
				// Start a website object.
				website = new WebSite();
				try {
					// The flag is true when the folder path contains "blackbox", e.g.
					// "/srv/blackbox/ws/".
					boolean blackbox = websitePath != null && websitePath.indexOf("blackbox") > -1;
					
					website.initialise(webserviceURL, websitePath, 186, false, true, blackbox);
					website.setShowOutOfStockItems(true);
					
					website.setIncludeOptionsInIndexListing(true);
					website.setAllowPrefixNumberDotSorting(false);
					if (webServiceInitialiser != null) {
						// Set only after initialise succeeds, so after a WebSiteError a later call
						// with this instance tries again.
						webServiceInitialiser.webInitialised = true;
					}
					
					website.setWebsiteStatus(WebSite.WEBSITE_STATUS_VALID);
					website.writeToLog("WebService initialised     isShowOutOfStockItems: " + website.isShowOutOfStockItems() +
								"  isIncludeOptionsInIndexListing: " + website.isIncludeOptionsInIndexListing() + 
					          "  websitePath: " + websitePath + 
					          "  blackbox: " + blackbox);
				} catch (WebSiteError e) {
					// On error the new WebSite stays in the static field and is returned without
					// being marked valid here.
					website.writeToLog(e);
				}
			}
		}			
		return website;
	}
}
