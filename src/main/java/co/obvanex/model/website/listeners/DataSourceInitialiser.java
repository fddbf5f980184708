/*
 * Runs at web application startup to find the application folder, optionally start a URL monitor,
 * and optionally build the site model in the background. If urlmonitor1.xml sits beside index.jsp,
 * a monitor is built on its own thread, and its isAlive reads the volatile active flag that
 * contextDestroyed clears. If stagingliveservice.key exists and myurl.txt holds a URL, a new
 * WebSite is stored as the "website" context attribute and then initialised on a second thread.
 * pingURL and the restart-mail helpers are static and need no listener instance.
 */
package co.obvanex.model.website.listeners;

import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.helpers.FileHelper;
import co.obvanex.model.utils.helpers.MailHelper;
import co.obvanex.model.utils.helpers.URLMonitor;
import co.obvanex.model.website.WebSite;
import co.obvanex.model.website.WebSiteError;
import co.obvanex.model.website.XML.XMLParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

import javax.mail.MessagingException;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class DataSourceInitialiser implements ServletContextListener {
	Timer timer = null;
	TimerTask tt = null;
	
	/**
	 * Written on the container's thread and read from the monitor's thread through isAlive;
	 * volatile makes the write seen there.
	 */
	volatile boolean active = false;
	
	public void contextInitialized(ServletContextEvent evt) {
    	active = true;
    	
		final String basePath;
	    String path = evt.getServletContext().getRealPath("index.jsp");

	    // Cuts back to the folder and keeps the trailing separator, whether slash or backslash.
	    int cut = Math.max(path.lastIndexOf("/"), path.lastIndexOf("\\"));
	    // Example: "C:\app\index.jsp" cuts at the last backslash, giving "C:\app\". A path with no
	    // separator is kept whole.
	    if (cut > -1) {
	    	path = path.substring(0, cut + 1);
	    }

	    basePath = path;
	    final File logFile = new File(basePath, "context.log");
		
		if (new File(basePath, "urlmonitor1.xml").exists()) {
			// The monitor is constructed on a separate thread, so contextInitialized returns
			// without waiting for the constructor.
			new Thread(new Runnable() {
				public void run() {
					// initialise URLMonitor
					new URLMonitor(basePath, logFile) {
						@Override
						public boolean isAlive() {
							// Reports true from startup until contextDestroyed sets the flag back
							// to false.
							return DataSourceInitialiser.this.active;
						}
					};						
				}		

			}).start();
		}
		
		SimpleDateFormat sdf = new SimpleDateFormat ("dd/MM/yyyy HH:mm:ss");
		String websiteName = evt.getServletContext().getServletContextName();
		String homePage = evt.getServletContext().getRealPath("index.jsp");
		String appServerType = evt.getServletContext().getServerInfo();		
		String serverTime = sdf.format(new GregorianCalendar().getTime());
		
		try {
			String rootPath = evt.getServletContext().getRealPath("/");
			// Normalises to forward slashes with a trailing slash, so "C:\app" becomes "C:/app/"
			// and file names can be appended directly.
			rootPath = rootPath.replace('\\', '/');
			if (!rootPath.endsWith("/")) {
				rootPath = rootPath + "/";
			}
			boolean initialiseOnStartup = false;
			String liveStagingServiceFilename = rootPath + "stagingliveservice.key";
			File liveStagingServiceFile = new File(liveStagingServiceFilename);
			// Only the file's presence matters; its content is never read.
			if (liveStagingServiceFile.exists()) {
			     initialiseOnStartup = true;
			}
			System.out.println("Reading: " + liveStagingServiceFilename +
					"   initialiseOnStartup: " + initialiseOnStartup);
			String myUrlFilename = rootPath + "myurl.txt";
			System.out.println("Reading: " + myUrlFilename);
			File myurlFile = new File(myUrlFilename);
			// Without myurl.txt nothing more happens, even when the key file exists; a monitor
			// thread already started keeps running.
			if (!myurlFile.exists()) {
				System.out.println("    not found: " + myUrlFilename);
				return;
			}
			StringBuffer sb = FileHelper.readFileIntoString(myurlFile);
			// Stops on any of three cases: the file could not be read (null), it carries the
			// "[no-auto-initialise]" marker, or it contains no "http".
			if (sb == null || sb.indexOf("[no-auto-initialise]") > -1 ||
					sb.indexOf("http") == -1) {
				return;
			}
			final String websiteURL = sb.toString() + "index.jsp";
			final String websiteFilePath = evt.getServletContext().getRealPath("/");
			// These locals are final so the anonymous Runnable below can capture them.
			final ServletContextEvent sce = evt;
			final String emailSubject = "Website " + websiteFilePath + " (" + appServerType + ")" + " restarted";
			final StringBuffer emailMessage = new StringBuffer(websiteName + " (homepage: " + homePage + ") was restarted at server time=" + serverTime);

			if (initialiseOnStartup) {
				final ServletContext servletContext = evt.getServletContext();
				System.out.println("InitialiseOnStartup: Setup thread");
				Thread t = new Thread(new Runnable() {
					public void run() {
	
						WebSite website = new WebSite();
						// The attribute is set before initialisation starts, so requests that
						// arrive meanwhile find a WebSite object that is still uninitialised.
						servletContext.setAttribute("website", website);
						initiliaseWebsite(website, websiteURL, websiteFilePath, sce, emailSubject, emailMessage);
						System.out.println("InitialiseOnStartup: servletContext attribute set");
					}
				});
				System.out.println("InitialiseOnStartup: Start thread");
				t.start();
				System.out.println("InitialiseOnStartup: End thread");
			}
			
		} catch (Exception ee) {
			// Startup failures are printed and not rethrown, so they do not propagate to the
			// container.
			ee.printStackTrace();
		} 		
	}
	
	/**
	 * Appends "?src=pingcheck", so fullURL should carry no query of its own. Turning on output and
	 * writing a line makes an HTTP connection send a POST. The URL counts as live when a response
	 * stream opens. Any exception from getInputStream marks it down and, when results is non-null,
	 * adds a "**DOWN" HTML line. getOutputStream runs outside the try, so a failure there is
	 * thrown to the caller rather than recorded.
	 */
	public static boolean pingURL(String fullURL, StringBuffer results) throws MalformedURLException, IOException{
		URL u = new URL(fullURL + "?src=pingcheck"); 
 
		URLConnection uc = u.openConnection();
		uc.setDoOutput(true);
        uc.setRequestProperty("Content-Type", "text/html");  
        boolean isLive = true;
		
		InputStream input = null;
		PrintWriter pw = new PrintWriter(uc.getOutputStream());
		try {
			pw.println("");
			input = uc.getInputStream();
		} catch (Exception e) {
			if (results != null) {
				results.append("**DOWN:  " + fullURL + ":  " + e.getMessage() + ":    <br />\r\n");
			}
			isLive = false;			
		} finally {
			if (pw != null) {
				pw.close();
			}
			if (input != null) {
				input.close();
			}
		}
		return isLive;
	}
    public void contextDestroyed(ServletContextEvent evt) {
    	// Once false, the monitor's isAlive returns false.
    	active = false;
    }
    
    
    
    /**
     * Clears the initialising flag and marks the site uninitialised before calling initialise. A
     * WebSiteError is printed and not rethrown, so the calling thread ends normally.
     */
    public static void initiliaseWebsite(WebSite website, String websiteURL, String websiteFilePath, ServletContextEvent sce, String emailSubject, StringBuffer emailMessage) {
		website.setInitialising(false);
		website.setWebsiteStatus(WebSite.WEBSITE_STATUS_UNINTIALISED);
		System.out.println("Website " + websiteFilePath + "  Starting Initialisation Thread");
		try { 
			website.initialise(websiteURL, websiteFilePath, 170, true);
			System.out.println("Website " + websiteFilePath + "  Completed Initialisation Thread");
		} catch (WebSiteError e) {
			e.printStackTrace();
		}
	}    

	/**
	 * Reads website.xml from the context root. A failed or throwing parse becomes an IOException
	 * naming the expected path. The instance id is read only when the provider, trimmed and
	 * compared without case, is "WorldPay"; otherwise it stays "0". Returns the pair (website
	 * name, instance id).
	 */
	private static Pair getWebsiteNameAndWorldpayId(ServletContextEvent evt) throws IOException {
    	
		XMLParser parser = new XMLParser();
		String websiteXMLPath = evt.getServletContext().getRealPath("website.xml");
		try {
			if (!parser.parseFile(websiteXMLPath)) {
				IOException ioe = new IOException("Website information missing, please setup the website.xml file at " + websiteXMLPath);
				throw ioe;
			}
		} catch (Exception e) {
			IOException ioe = new IOException("Website information missing, please setup the website.xml file at " + websiteXMLPath);
			throw ioe;
		}
		
		String websiteName = parser.getValue("website/websiteName");
		String paymentProvider = "";
	    try {
	    	paymentProvider = parser.getValue("website/paymentProvider");
		} catch (NumberFormatException nfe) {
			paymentProvider = "PayPal";			
		}
	    String worldPayInstId = "0";
	    try {
	    	if (paymentProvider.trim().equalsIgnoreCase("WorldPay")) {
	    		worldPayInstId = parser.getValue("website/paymentProviderInstId");
	    	}
		} catch (NumberFormatException nfe) {
			worldPayInstId = "0";			
		}
		return new Pair(websiteName, worldPayInstId);
    }		    
    
    public static void sendServerStartEmail(ServletContextEvent evt, String subject, StringBuffer message) {
		String errorPropsPath = "";
		String logFileName = "";
		
		String websitePath = evt.getServletContext().getRealPath("website.xml");
		if (websitePath != null && !websitePath.equals("")) {
			// Keeps the folder in front of the file name: "/srv/app/website.xml" becomes
			// "/srv/app/". A null or empty path is passed on unchanged.
			websitePath = websitePath.substring(0, websitePath.indexOf("website.xml"));
		}
    	
    	sendServerStartEmail(subject, message, websitePath);
    }
    
    public static void sendServerStartEmail(String subject, StringBuffer message, String websitePath) {
		// Each send has its own try, so a MessagingException on the first still lets the second go
		// out; both use the same message text for both body arguments.
		try {
			MailHelper.sendEmailFromWebsite("support@company.example", subject,
					message.toString(), message.toString(), "mail@company.example", null, websitePath);
		} catch (MessagingException e) {
			e.printStackTrace();
		}    	
		try {
			MailHelper.sendEmailFromWebsite("admin@company.example", subject,
					message.toString(), message.toString(), "mail@company.example", null, websitePath);
		} catch (MessagingException e) {
			e.printStackTrace();
		}    	    	
    }    
}
