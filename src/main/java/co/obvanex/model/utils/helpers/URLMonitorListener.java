/*
 * Keeps an in-memory table of the latest check results per instance and website, and regenerates a
 * complete HTML status page after every update. Each public update method passes recordStats only
 * the fields it knows. recordStats merges them into a fixed ten-slot list per website and then
 * calls writeOutput with the website just changed. writeOutput walks the instances and builds a
 * summary row for each, a detail table for instances with problems, and a grid of every site. It
 * writes the page to a temporary file in monitor.basePath and renames it to urlmonitor.html; the
 * parent monitor also supplies the dev-mode flag, the bounce commands and logging.
 */
package co.obvanex.model.utils.helpers;

import java.io.File;
import java.io.FileWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 *
 * Class that is used to record connectivity statistics for a web server during a scheduled check
 * and write out the results to an HTML file.
 */
public class URLMonitorListener {

	/**
	 * Maps instance name to website name to a ten-slot stats list: 0 site up, 1 down within
	 * threshold, 2 load time, 3 SSL up, 4 manager up, 5 PermGen %, 6 memory %, 7 pinged server
	 * tag, 8 exception message, 9 down time in ms. recordStats writes these slots and writeOutput
	 * reads them by index, so both must change together. Only slots 0 and 1 are always non-null.
	 */
	Hashtable<String,Hashtable<String,ArrayList<Object>>> serverStats = new Hashtable<String,Hashtable<String,ArrayList<Object>>>();
	/**
	 * Summary table markup, emptied at the start of each writeOutput call because, as a field, it
	 * would otherwise keep the rows of earlier pages.
	 */
	String rackspaceOutput = "";
	//
	// Reference to the URLMonitor instance
	//
	URLMonitor monitor = null;

	//
	// Constructor that specifies the parent URLMonitor instance
	//
	public URLMonitorListener(URLMonitor monitor) {
		this.monitor = monitor;
	}

	//
	// Method to record connectivity stats for a web server during a scheduled check
	//
	public void updateSiteStatus(String instanceName, String websiteName, boolean siteUp, boolean downButLessThanThreshold, float loadTimeInSecs, BigDecimal permGenPerc, BigDecimal memPerc, String serverPingedTag, String exceptionMsg, long downTimeInMillis) {
		// The float load time becomes a BigDecimal holding its exact binary value (0.1f becomes
		// 0.1000000014...). It is turned back into a float when the page is built.
		recordStats(instanceName,websiteName,siteUp,downButLessThanThreshold,new BigDecimal(loadTimeInSecs),null,null,permGenPerc,memPerc,serverPingedTag,exceptionMsg,downTimeInMillis);
	}

	//
	// Method to record connectivity stats for an SSL app during a scheduled check
	//
	public void updateSSLStatus(String instanceName, String websiteName, boolean sslUp) {
		// The nulls leave every stored slot except the SSL flag unchanged. On a website's first
		// record, the site defaults to up and not in warning.
		recordStats(instanceName,websiteName,null,null,null,sslUp,null,null,null,null,null,null);
	}
	
	//
	// Method to record connectivity stats for a Web Manager app during a scheduled check
	//
	public void updateManagerAppStatus(String instanceName, String websiteName, boolean managerAppUp) {
		// Same merge as the SSL update, except that it touches only slot 4.
		recordStats(instanceName,websiteName,null,null,null,null,managerAppUp,null,null,null,null,null);
	}
	
	//
	// Method that records connectivity stats on a per-part (web server,SSL,Web Manager Apps) basis
	// I.e: each of the methods above will call this one with nulls for the parameters that are not applicable
	//
	private void recordStats(String instanceName,String websiteName,Boolean siteUp,Boolean downButLessThanThreshold, BigDecimal loadTimeInSecs, Boolean sslUp, Boolean mgrUp, BigDecimal permGenPerc, BigDecimal memPerc, String serverPingedTag, String exceptionMsg, Long downTimeInMillis) {

		// A new instance's map is created here but is only attached to serverStats at the end of
		// the method.
		Hashtable<String,ArrayList<Object>> instanceStats = serverStats.get(instanceName);
		if (instanceStats == null) instanceStats = new Hashtable<String,ArrayList<Object>>();
		// These are the defaults for a website seen for the first time: counted as up, not in
		// warning, other slots empty, and the exception message taken from the argument.
		boolean statSiteUp = true;
		boolean statDownButLessThanThreshold = false;
		BigDecimal statLoadTimeInSecs = null;
		Boolean statSslUp = null;
		Boolean statMgrAppUp = null;
		BigDecimal statPermGenPerc = null;
		BigDecimal statsMemPerc = null;
		String statsInstancePinged = null;
		String statsExceptionMsg = exceptionMsg;
		Long statsDownTimeInMillis = null;
		//
		// Check the old stats (if there are any old ones)
		//
		if (instanceStats.containsKey(websiteName)) {
			ArrayList<Object> existingStats = instanceStats.get(websiteName);
			statSiteUp = ((Boolean)existingStats.get(0)).booleanValue();
			statDownButLessThanThreshold = ((Boolean)existingStats.get(1)).booleanValue();
			statLoadTimeInSecs = (BigDecimal)existingStats.get(2);
			statSslUp = (Boolean)existingStats.get(3);
			statMgrAppUp = (Boolean)existingStats.get(4);
			statPermGenPerc = (BigDecimal)existingStats.get(5);
			statsMemPerc = (BigDecimal)existingStats.get(6);
			statsInstancePinged = (String)existingStats.get(7);
			statsExceptionMsg = (String)existingStats.get(8);
			statsDownTimeInMillis = (Long)existingStats.get(9);
		}
		//
		// Update the old stats
		//
		if (siteUp != null) statSiteUp = siteUp.booleanValue();
		// Each non-null argument overwrites its slot, while a null one keeps the stored value. No
		// caller can clear a slot back to null.
		if (downButLessThanThreshold != null) statDownButLessThanThreshold = downButLessThanThreshold.booleanValue();
		if (loadTimeInSecs != null) statLoadTimeInSecs = loadTimeInSecs;
		if (sslUp != null) statSslUp = sslUp;
		if (mgrUp != null) statMgrAppUp = mgrUp;
		if (permGenPerc != null) statPermGenPerc = permGenPerc;
		if (memPerc != null) statsMemPerc = memPerc;
		if (serverPingedTag != null) statsInstancePinged = serverPingedTag;
		// A stored exception message therefore remains until a later non-null message replaces it.
		if (exceptionMsg != null) statsExceptionMsg = exceptionMsg;
		if (downTimeInMillis != null) statsDownTimeInMillis = downTimeInMillis;
		
		// A fresh list is built and replaces the old one. The order of these add calls defines the
		// indexes that writeOutput reads.
		ArrayList<Object> stats = new ArrayList<Object>();
		stats.add(new Boolean(statSiteUp));
		stats.add(new Boolean(statDownButLessThanThreshold));
		stats.add(statLoadTimeInSecs);
		stats.add(statSslUp);
		stats.add(statMgrAppUp);
		stats.add(statPermGenPerc);
		stats.add(statsMemPerc);
		stats.add(statsInstancePinged);
		stats.add(statsExceptionMsg);
		stats.add(statsDownTimeInMillis);
		
		instanceStats.remove(websiteName);
		instanceStats.put(websiteName, stats);

		serverStats.remove(instanceName);
		serverStats.put(instanceName, instanceStats);
		// Every recorded update rewrites the whole page. The website name passed in lets
		// writeOutput underline that site's entry in the grid.
		writeOutput(websiteName);

	}

	//
	// Method that writes the outputs recorded by recordStats to HTML
	//
	public void writeOutput(String currentWebsiteName) {

		rackspaceOutput = "";
		String rackspaceOutputDetailed = "";
		// Twelve headers, which must match the twelve cells appended to each instance row further
		// down.
		String columnHeaders = "<td>Monitor Name</td><td>Status</td><td>Rackspace Action Required</td><td>Sites Up</td><td>Sites Down</td><td>Site Warnings</td><td>SSL Warnings</td><td>Manager Apps Warnings</td><td>Average Page Load</td><td>PermGen Usage</td><td>Memory Usage</td><td>Failover Status</td>";
		rackspaceOutput += "<table border='3'><tr>"+columnHeaders+"</tr>";

		//
		// Overall server status
		//
		String serverStatus = "OK";

		//
		// Number of columns is the number of instances, number of rows is the longest status row
		//
		ArrayList fullOutput = new ArrayList();

		//
		// Loop thru the instances and record the stats for each instance (set of related websites) in a table row
		//
		Vector keys = ArrayHelper.getSortedKeys(serverStats);
		// Instances are visited in the order returned by ArrayHelper.getSortedKeys. The index c is
		// also the instance's column in the reference grid.
		for (int c=0;c<keys.size();c++) {
			
			String instanceName = (String)keys.elementAt(c);
			Hashtable<String,ArrayList<Object>> instanceStats = serverStats.get(instanceName);

			//
			// Process the instance
			//
			float totalLoadTime = 0;
			int numSitesAveraged = 0;
			int sitesUp = 0;
			int warnings = 0;
			// These four hold the last non-null value seen among the instance's websites, because
			// they are not reset per website.
			BigDecimal permGenPerc = null;
			BigDecimal memPerc = null;
			String serverPingedTag = null;
			String exceptionMsg = null;
			ArrayList<String> sitesDown = new ArrayList<String>();
			ArrayList<String> sslsDown = new ArrayList<String>();
			ArrayList<String> mgrsDown = new ArrayList<String>();
			ArrayList<String> sitesDownWithinThreshold = new ArrayList<String>();
			Hashtable<String,Integer> failoverStatus = new Hashtable<String,Integer>();
			// Grid row that the next website of this instance will fill.
			int fullOutputIdx = 0;
			// Hashtable key order is unspecified, so the websites of an instance appear in no
			// fixed order in the grid and the detail lists.
			Iterator iterInstance = instanceStats.keySet().iterator();
			while (iterInstance.hasNext()) {
				String websiteName = (String)iterInstance.next();
				ArrayList<Object> stats = instanceStats.get(websiteName);
				//
				// Site (HTTP) data
				//
				boolean siteUp = ((Boolean)stats.get(0)).booleanValue();
				boolean downButLessThanThreshold = ((Boolean)stats.get(1)).booleanValue();
				float loadTimeInSecs = 0;
				if (stats.get(2) != null) loadTimeInSecs = ((BigDecimal)stats.get(2)).floatValue();
				//
				// SSL data
				//
				Boolean sslUp = null;
				if (stats.get(3) != null) {
					sslUp = ((Boolean)stats.get(3)).booleanValue();
					if (sslUp.booleanValue() == false) {
						sslsDown.add(websiteName);
					}
				}
				Boolean mgrAppUp = null;
				long downTimeInMillis = 0;
				//
				// Web Manager data
				//
				if (stats.get(4) != null) {
					mgrAppUp = ((Boolean)stats.get(4)).booleanValue();
					if (mgrAppUp.booleanValue() == false) mgrsDown.add(websiteName);
				}
				if (stats.get(5) != null) {
					permGenPerc = ((BigDecimal)stats.get(5));
				}
				if (stats.get(6) != null) {
					memPerc = ((BigDecimal)stats.get(6));
				}
				if (stats.get(7) != null) {
					serverPingedTag = (String)stats.get(7);
					// Counts how many websites of the instance were answered through each pinged
					// server tag.
					if (failoverStatus.containsKey(serverPingedTag)) {
						Integer num = failoverStatus.get(serverPingedTag);
						failoverStatus.remove(serverPingedTag);
						failoverStatus.put(serverPingedTag, new Integer(num.intValue()+1));
					} else {
						failoverStatus.put(serverPingedTag, new Integer(1));
					}
				}
				if (stats.get(8) != null) {
					exceptionMsg = (String)stats.get(8);
				}
				if (stats.get(9) != null) {
					downTimeInMillis = ((Long)stats.get(9)).longValue();
				}

				//
				// Process after all the data has been collected from HTTP/SSL/Manager
				//
				if (!(siteUp == false && downButLessThanThreshold == false)) {
					// A site counts as up when it is up, or when it is down but still within the
					// threshold. The second case also adds a warning. Only sites counted as up
					// enter the load-time average.
					sitesUp++;
					if (downButLessThanThreshold == true) {
						warnings++;
						sitesDownWithinThreshold.add(websiteName+"#"+exceptionMsg);
					}
					//
					// Average load time
					//
					totalLoadTime += loadTimeInSecs;
					numSitesAveraged++;
				} else {
					sitesDown.add(websiteName+"#"+exceptionMsg);
				}
				
				// Grid cell fields are separated by semicolons: tag, instance, link, status and
				// load time. A down site shows DOWN: followed by its down time in milliseconds,
				// for example DOWN:45000.
				String siteEntry = serverPingedTag+";"+instanceName+";"+"<a href='http://"+websiteName+"'>"+websiteName+"</a>;"+(siteUp?"OK":"DOWN:"+downTimeInMillis)+";"+loadTimeInSecs;
				if (websiteName.equals(currentWebsiteName)) siteEntry = "<u>"+siteEntry+"</u>";
				
				// For example, instance 0 with two sites creates rows 0 and 1. If instance 1 (c=1)
				// then has three sites, rows 0 and 1 get a cell appended. Row 2 is new, so it is
				// first padded with one blank cell for instance 0 to keep the columns aligned.
				if (fullOutputIdx >= fullOutput.size()) {
					String row = "";
					for (int d=0;d<c;d++) row += "<td NOWRAP>&nbsp;</td>";
					row += "<td NOWRAP>"+siteEntry+"</td>";
					fullOutput.add(row);
				} else {
					String fullOut = (String)fullOutput.get(fullOutputIdx);
					fullOut += "<td NOWRAP>"+siteEntry+"</td>";
					fullOutput.remove(fullOutputIdx);
					fullOutput.add(fullOutputIdx,fullOut);
				}
				fullOutputIdx++;
			} // website
			//
			// Add blanks for any rows not filled
			//
			for (int d=fullOutputIdx;d<fullOutput.size();d++) {
				String fullOut = (String)fullOutput.get(d);
				fullOut += "<td NOWRAP>&nbsp;</td>";
				fullOutput.remove(d);
				fullOutput.add(d,fullOut);
			}
			
			//
			// Set the failover status column to the number of times each pinged server tag was reported
			//
			String failoverStatusStr = "";
			// Builds text such as "2 A / 1 B" when two sites were reached through tag A and one
			// through tag B. Blank tags are skipped, and the order follows Hashtable enumeration.
			Enumeration failoverKeys = failoverStatus.keys();
			while (failoverKeys.hasMoreElements()) {
				String instPinged = (String)failoverKeys.nextElement();
				if (instPinged != null && !instPinged.trim().equals("")) {
					if (!failoverStatusStr.equals("")) failoverStatusStr += " / ";
					failoverStatusStr += failoverStatus.get(instPinged)+" "+instPinged;
				}
			}
			float averageLoadTime = 0;
			// For example, up-site load times of 1.0 and 3.0 give 2.00 sec. The value is rounded
			// to two places, half-even, when the row is built. It stays zero when no site counted
			// as up.
			if (numSitesAveraged > 0) averageLoadTime = totalLoadTime / numSitesAveraged;
			String instanceStatus = "OK";
			String rackspaceAction = "None";
			// Any site down past the threshold changes the instance status.
			if (sitesDown.size() > 0) {
				// Any site past the threshold gives SITE DOWN with a two-step action. When no site
				// counts as up, the next check replaces this with ALL SITES DOWN and a bounce of
				// the whole instance. The bounce command is looked up by instance name in
				// monitor.instanceBounceCommands.
				instanceStatus = "SITE DOWN ("+sitesDown.size()+" website"+(sitesDown.size()==1?"":"s")+")";
				rackspaceAction = "<span class=\"urlmonitorurgent\"><b>STEP 1.</b> Bounce the affected websites using the link in the \"Sites Down\" column in the tables below.<br/><b>STEP 2.</b> If step 1 is not successful, then bounce the instance using the command \""+monitor.instanceBounceCommands.get(instanceName)+"\"</span>";
				serverStatus = "ACTION REQUIRED";
			}
			if (sitesUp == 0) {
				instanceStatus = "ALL SITES DOWN";
				rackspaceAction = "<span class=\"urlmonitorurgenttext\">Bounce the instance using the command \""+monitor.instanceBounceCommands.get(instanceName)+"\"</span>";
				serverStatus = "IMMEDIATE ACTION REQUIRED";
			}
			String row = "<tr>";
			row += "<td>"+instanceName+"</td>";
			row += "<td>"+instanceStatus+"</td>";
			row += "<td>"+rackspaceAction+"</td>";
			row += "<td>"+sitesUp+"</td>";
			row += "<td>"+sitesDown.size()+"</td>";
			row += "<td>"+warnings+"</td>";
			row += "<td>"+sslsDown.size()+"</td>";
			row += "<td>"+mgrsDown.size()+"</td>";
			row += "<td>"+new BigDecimal(averageLoadTime).setScale(2,BigDecimal.ROUND_HALF_EVEN)+" sec.</td>";
			row += "<td>"+permGenPerc+"%</td>";
			row += "<td>"+memPerc+"%</td>";
			row += "<td>"+failoverStatusStr+"</td>";
			row += "</tr>";
			rackspaceOutput += row;
			// The detail table has as many rows as the longest of the four problem lists.
			// Instances with no problems get no detail table.
			int maxRows = sitesDown.size();
			if (sitesDownWithinThreshold.size() > maxRows) maxRows = sitesDownWithinThreshold.size();
			if (sslsDown.size() > maxRows) maxRows = sslsDown.size();
			if (mgrsDown.size() > maxRows) maxRows = mgrsDown.size();
			if (maxRows > 0) {
				rackspaceOutputDetailed += instanceName+"<br />";
				rackspaceOutputDetailed += "<table border='3'>";
				rackspaceOutputDetailed += "<tr><td>Sites Down</td><td>Reason</td><td>Site Warnings</td><td>Reason</td><td>SSL Warnings</td><td>Manager Apps Warnings</td></tr>";
				for (int r=0;r<maxRows;r++) {
					String exceptionMessage = "&nbsp;";
					rackspaceOutputDetailed += "<tr>";
					if (r < sitesDown.size()) {
						// Entries are stored as website#message. Splitting at the first # gives
						// the link and the reason; a value without # is used whole as the link.
						String linkAndException = sitesDown.get(r);
						String link = "";
						if (linkAndException != null && linkAndException.indexOf("#") > -1) {
							link = linkAndException.substring(0,linkAndException.indexOf("#"));
							exceptionMessage = linkAndException.substring(linkAndException.indexOf("#")+1);
						} else {
							link = linkAndException;
						}
						// Sites down also get a Bounce link to the manager reload URL, whereas
						// warnings further on get only the plain link.
						rackspaceOutputDetailed += "<td>"+getLinkURL(link)+"&nbsp;"+getBoucableURL(link)+"</td><td>"+exceptionMessage+"</td>";
					} else {
						rackspaceOutputDetailed += "<td>&nbsp;</td><td>&nbsp;</td>";
					}
					if (r < sitesDownWithinThreshold.size()) {
						String linkAndException = sitesDownWithinThreshold.get(r);
						String link = "";
						if (linkAndException != null && linkAndException.indexOf("#") > -1) {
							link = linkAndException.substring(0,linkAndException.indexOf("#"));
							exceptionMessage = linkAndException.substring(linkAndException.indexOf("#")+1);
						} else {
							link = linkAndException;
						}
						rackspaceOutputDetailed += "<td>"+getLinkURL(link)+"</td><td>"+exceptionMessage+"</td>";
					} else {
						rackspaceOutputDetailed += "<td>&nbsp;</td><td>&nbsp;</td>";
					}
					if (r < sslsDown.size()) {
						rackspaceOutputDetailed += "<td>"+sslsDown.get(r)+"</td>";
					} else {
						rackspaceOutputDetailed += "<td>&nbsp;</td>";
					}
					if (r < mgrsDown.size()) {
						rackspaceOutputDetailed += "<td>"+mgrsDown.get(r)+"</td>";
					} else {
						rackspaceOutputDetailed += "<td>&nbsp;</td>";
					}
					rackspaceOutputDetailed += "</tr>";
				}
				rackspaceOutputDetailed += "</table><br />";
			}
		}

		rackspaceOutput += "</tr></table>";
		
		//
		// Extra output (for reference)
		//
		String extraOutput = "<table>";
		// Grid rows are wrapped in tr tags here because their cells were built without them.
		for (int c=0;c<fullOutput.size();c++) {
			String row = (String)fullOutput.get(c);
			extraOutput += "<tr>"+row+"</tr>";
		}
		extraOutput += "</table>";
		
		//
		// Build the HTML page
		//
		// Link to style sheet
		//
		String statusHead = "<title>URL Monitor Status</title>\n";
		statusHead += "<link rel=\"stylesheet\" type=\"text/css\" href=\"/template/style.css\"/>";
		// Site info
		statusHead += "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\" />\n";
		statusHead += "<meta name=\"keywords\" content=\"\" /> \n";
		statusHead += "<meta name=\"description\" content=\"\" /> \n";
		// Auto refresh
		if (monitor.devMode == false) statusHead += "<meta HTTP-EQUIV=\"REFRESH\" content=\"30; url=/urlmonitor.html\"> \n";
		// Cache control
		statusHead += "<meta HTTP-EQUIV=\"PRAGMA\" content=\"NO-CACHE\"> \n";
		// Outside dev mode the page reloads itself every 30 seconds. These no-cache headers and
		// the past expiry date stop browsers from showing a stale copy between reloads.
		statusHead += "<meta HTTP-EQUIV=\"CACHE-CONTROL\" content=\"NO-CACHE\"> \n";
		statusHead += "<meta HTTP-EQUIV=\"EXPIRES\" content=\"Mon, 22 Jul 2002 11:12:01 GMT\"> \n";
		statusHead += "<meta NAME=\"ROBOTS\" content=\"NONE\">  \n";
		// The timestamp comes from Date.toString in the server's default time zone.
		String header = "EXAMPLE CORP - URL MONITOR STATUS AS AT " + new Date() + "<br /><br />";
		// The global status div gets the id urlmonitorserverstatus only while serverStatus is
		// still OK, and the action-required id otherwise, so the style sheet can mark problems.
		String htmlContent = "<html><head>" + statusHead + "</head><body>" + header + "<br /><div id=\"" + (serverStatus.equals("OK")?"urlmonitorserverstatus":"urlmonitorserverstatusactionreq") + "\">" + "GLOBAL STATUS: " + serverStatus + "</div><br /><br /><div id=\"urlmonitor\">" + rackspaceOutput + "<br /><br /><br />" + rackspaceOutputDetailed + "<br /><br /><br />" + extraOutput + "</div></body></html>";

		//
		// Write the output
		//
		File outputFile = new File(monitor.basePath,"_urlmonitor_temp.html");
		// The page is written to a temporary file and renamed only after a complete write, so
		// readers of urlmonitor.html never see a half-written page. If the write fails, the error
		// goes to monitor.writeToLog and the previous page is left in place.
		FileWriter fw = null;
		boolean written = false;
		try {
			fw = new FileWriter(outputFile,false);
			fw.write(htmlContent);
			fw.close();
			written = true;
		} catch (Exception ee) {
			monitor.writeToLog(ee);
		} finally {
			// Errors on this close are ignored. The rename below runs only after a complete write.
			try {if (fw != null) fw.close();} catch (Exception e) {}
		}
		//
		// Move the (now completed) file to the main status page holder
		//
		File f = new File(monitor.basePath,"_urlmonitor_temp.html");
		if (written) f.renameTo(new File(monitor.basePath,"urlmonitor.html"));
	}
	
	private static String getBoucableURL(String url) {
		String bounceURL = url;
		if (bounceURL.indexOf("sites.example") > -1) {
			bounceURL = "http://"+StringHelper.replace(bounceURL, "sites.example/", "sites.example/manager/reload?path=/");
		} else {
			bounceURL = "http://"+url+"/manager/reload?path=/";
		}
		return "<span class=\"urlmonitorurgentlink\"><a href=\""+bounceURL+"\"  target=\"urlmonitordetail\">"+"Bounce"+"</a></span>";
	}
	
	/**
	 * Plain http link to the website, opening in the same urlmonitordetail window that the Bounce
	 * links target.
	 */
	private static String getLinkURL(String url) {
		return "<span class=\"urlmonitorlink\"><a href=\"http://"+url+"\"" + "  target=\"urlmonitordetail\">"+url+"</a></span>";
	}

}
