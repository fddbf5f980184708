/*
 * Monitors groups of web sites over HTTP and reports each result to a URLMonitorListener. A
 * subclass supplies isAlive(). The first constructor then blocks in a loop that rereads numbered
 * XML config files from basePath on each pass, builds parallel per-monitor lists from them, and
 * passes those lists through initialise to getUrlMonitorOuput. After each pass it sleeps ten
 * seconds and checks for a stop file. Site, SSL and manager-app failures are timed in three
 * down-since tables that persist across passes, so a failure counts as a real outage only once it
 * lasts longer than the downtime threshold.
 */
package co.obvanex.model.utils.helpers;

import co.obvanex.model.utils.Pair;
import co.obvanex.model.website.XML.XMLParser;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.Hashtable;

public abstract class URLMonitor
{
    /**
     * Set to true on every turn of the constructor's loop, so it only reads true inside a running
     * monitor.
     */
    boolean running = false;
    /**
     * Keyed by the site host string, holding the System.currentTimeMillis() of the first failed
     * check since the site was last seen up; one table is shared by all monitors, so a host listed
     * in two monitors shares one timer.
     */
    Hashtable<String, Long> sitesDownFrom = new Hashtable<String, Long>();
    /**
     * Same down-since timing as sitesDownFrom, but for the HTTPS quickpay.jsp check.
     */
    Hashtable<String, Long> sslsDownFrom = new Hashtable<String, Long>();
    /**
     * Same down-since timing as sitesDownFrom, but for the /manager/status check.
     */
    Hashtable<String, Long> mgrsDownFrom = new Hashtable<String, Long>();
    /**
     * Starts very high and is only ever lowered by config files, so the smallest value across all
     * files wins and it persists across passes; a bad value resets it to 360000 ms, which is six
     * minutes.
     */
    long acceptableDownTimeThresholdInMillis = 999999999L;
    String basePath = null;
    File logFile = null;
    /**
     * Per-monitor overrides keyed by the monitor name; entries are overwritten when a file is
     * reread but never cleared, so a setting removed from a file keeps its old value.
     */
    Hashtable<String, String> instanceBounceCommands = new Hashtable<String, String>();
    Hashtable<String, String> instancePingPageName = new Hashtable<String, String>();
    Hashtable<String, String> instancePingPageSecondaryName = new Hashtable<String, String>();
    /**
     * Newest entry first, formatted as "name;url;OK|NOPING;seconds"; despite the name it holds up
     * to 15 entries.
     */
    ArrayList<String> lastFive = new ArrayList<String>();
    /**
     * Holds "name;url" and the start time while a single URL is being checked, and is null between
     * checks, so getCurrentOne shows a check in progress.
     */
    Pair currentOne = null;
    /**
     * True while the urlmonitor.stop file is present; scanning pauses but the loop keeps running.
     */
    boolean stopped = false;
    boolean devMode = false;

    /**
     * Decides how long the constructor loop runs, and is also checked before every URL so a scan
     * can end partway through.
     */
    abstract public boolean isAlive();

    /**
     * The constructor does not return while monitoring runs. It returns only when isAlive()
     * becomes false or when a pass finds no config file.
     */
    public URLMonitor(String basePath, File logFile)
    {
        boolean debug = false;
        // A Windows C:/ base path counts as dev mode, which skips the 30 second start-up delay.
        this.devMode = (basePath != null && basePath.startsWith("C:/"));
        if(debug)System.out.println("URLMonitor:10:devMode: " + devMode);
        if(running)
        {
            writeToLog("URLMonitor is already running");
            return;
        }
        writeToLog(logFile, "URL Monitor started");
        if(debug)System.out.println("URLMonitor:20");
        if(!devMode){
            // wait 30 seconds when not in dev mode before doing anything
            try{Thread.sleep(30000);}catch (InterruptedException ie) {}
        }
        this.basePath = basePath;
        this.logFile = logFile;
        // The listener is given this monitor and receives every site, SSL and manager-app status
        // update.
        URLMonitorListener urlMonitorListener = new URLMonitorListener(this);
        //set up list of urlmonitor instances
        int mgrAndSslCheck = 9;
        while(isAlive())
        {
            running = true;
            if(!stopped)
            {
                if(debug)System.out.println("URLMonitor:30");
                // These lists are parallel: the entry at index k of each belongs to config file
                // urlmonitor(k+1).xml, and getUrlMonitorOuput relies on that alignment.
                ArrayList<ArrayList> instancesAL = new ArrayList<ArrayList>();
                ArrayList<ArrayList> exclusionsAL = new ArrayList<ArrayList>();
                ArrayList<ArrayList> sslExclusionsAL = new ArrayList<ArrayList>();
                ArrayList<ArrayList> mgrExclusionsAL = new ArrayList<ArrayList>();
                ArrayList<String> monitorNames = new ArrayList<String>();
                ArrayList<String> memoryMonitorURLs = new ArrayList<String>();

                boolean fileExists = true;
                boolean oneFound = false;
                int count = 0;
                // Reads urlmonitor1.xml, urlmonitor2.xml and so on until the first missing number,
                // so a gap such as a missing file 3 hides files 4 and up; the files are reread on
                // every pass, so edits take effect on the next pass.
                while (fileExists)
                {
                    count++;
                    String fileName = "urlmonitor" + count + ".xml";
                    File xmlFile = new File(basePath, fileName);
                    if(xmlFile.exists())
                    {
                        if(debug)System.out.println("URLMonitor:40:" + fileName);
                        XMLParser xmlParser = new XMLParser();
                        xmlParser.parseFile(xmlFile.getAbsolutePath());
                        String monitorName = xmlParser.getValue("URLMonitor/name");
                        String includeURLs = xmlParser.getValue("URLMonitor/includeURLs");
                        String excludeURLs = xmlParser.getValue("URLMonitor/excludeURLs");
                        String sslExcludeURLs = xmlParser.getValue("URLMonitor/sslExcludeURLs");
                        String mgrAppExcludeURLs = xmlParser.getValue("URLMonitor/mgrAppExcludeURLs");
                        String memoryMonitorURL = xmlParser.getValue("URLMonitor/memoryMonitor");
                        String acceptableDownTimeThresholdInMillisStr = xmlParser.getValue("URLMonitor/acceptableDownTimeThresholdInMillis");
                        String instanceBounceCommand = xmlParser.getValue("URLMonitor/instanceBounceCommand");
                        String pingPage = xmlParser.getValue("URLMonitor/pingPage");
                        String pingPageSecondary = xmlParser.getValue("URLMonitor/pingPageSecondary");

                        // Hashtable rejects null keys and values, so a missing bounce command or
                        // ping page is not stored, and a null name with one present throws here.
                        if(instanceBounceCommand != null)
                            instanceBounceCommands.put(monitorName, instanceBounceCommand);
                        if(pingPage != null)
                            instancePingPageName.put(monitorName, pingPage);
                        if(pingPageSecondary != null)
                            instancePingPageSecondaryName.put(monitorName, pingPageSecondary);

                        if(debug)System.out.println("URLMonitor:45:acceptableDownTimeThresholdInMillisStr: " + acceptableDownTimeThresholdInMillisStr + "     " + (acceptableDownTimeThresholdInMillisStr != null) + "    " + StringHelper.isNumber(acceptableDownTimeThresholdInMillisStr));
                        // A value that is missing or not numeric leaves the current threshold
                        // unchanged; a larger value than the current one is ignored.
                        if(acceptableDownTimeThresholdInMillisStr != null)
                        {
                            if(StringHelper.isNumber(acceptableDownTimeThresholdInMillisStr))
                            {
                                try{
                                    long thisAcceptableDownTimeThresholdInMillis = Long.parseLong(acceptableDownTimeThresholdInMillisStr);
                                    if(thisAcceptableDownTimeThresholdInMillis < acceptableDownTimeThresholdInMillis)
                                    {
                                        acceptableDownTimeThresholdInMillis = thisAcceptableDownTimeThresholdInMillis;
                                        writeToLog("Downtime threshold set to " + acceptableDownTimeThresholdInMillis + " as defined by " + monitorName);
                                        if(debug) System.out.println("URLMonitor:20:Downtime threshold set to " + acceptableDownTimeThresholdInMillis + " as defined by " + monitorName);
                                    }
                                }catch (Exception ee){
                                    writeToLog("Exception checking downtime threshold, details follow. Threshold set to 6 minutes.");
                                    writeToLog(ee);
                                    if(debug) ee.printStackTrace();
                                    acceptableDownTimeThresholdInMillis = 360000L;
                                }
                            }
                        }
                        monitorNames.add(monitorName);
                        memoryMonitorURLs.add(memoryMonitorURL);
                        // Each list is a comma-separated string from the config; the include list
                        // minus the exclude list gives the URLs scanned for this monitor.
                        String inst[] = StringHelper.split(includeURLs, ",", true);
                        ArrayList<String> al1 = new ArrayList<String>();
                        for(int i=0; i < inst.length; i++)
                        {
                            al1.add(inst[i]);
                        }
                        instancesAL.add(al1);
                        String excl[] = StringHelper.split(excludeURLs, ",", true);
                        ArrayList<String> al2 = new ArrayList<String>();
                        for(int i=0; i < excl.length; i++)
                        {
                            al2.add(excl[i]);
                        }
                        exclusionsAL.add(al2);
                        if(debug)System.out.println("URLMonitor:50:exclusionsAL: " + exclusionsAL);

                        String sslExcl[] = StringHelper.split(sslExcludeURLs, ",", true);
                        ArrayList<String> al3 = new ArrayList<String>();
                        for(int i=0; i < sslExcl.length; i++)
                        {
                            al3.add(sslExcl[i]);
                        }
                        sslExclusionsAL.add(al3);

                        String mgrExclude[] = StringHelper.split(mgrAppExcludeURLs, ",", true);
                        ArrayList<String> al4 = new ArrayList<String>();
                        for(int i=0; i < mgrExclude.length; i++)
                        {
                            al4.add(mgrExclude[i]);
                        }
                        mgrExclusionsAL.add(al4);
                        oneFound = true;
                    }else{
                        break;
                    }
                }
                if(debug)System.out.println("URLMonitor:60");

                // When at least one file was read, the code runs a scan pass; when none was, the
                // constructor logs and returns, which ends monitoring for good.
                if(oneFound)
                {
                    boolean checkSSLandManagerApps1 = false;
                    if(mgrAndSslCheck >=10)
                    {
                        mgrAndSslCheck = 0;
                        checkSSLandManagerApps1 = true;
                        // Both SSL and manager down-since tables are kept between SSL and
                        // manager check passes.
                    }
                    initialise(monitorNames, memoryMonitorURLs, instancesAL, exclusionsAL, sslExclusionsAL, mgrExclusionsAL, checkSSLandManagerApps1, urlMonitorListener);
                    if(debug)System.out.println("URLMonitor:70");
                    // Sets the pause between passes; the stop file is checked only after it.
                    try{Thread.sleep(10000);}catch (InterruptedException ie) {}
                    // check for stop file
                    String fileName = "urlmonitor.stop";
                    File stopFile = new File(basePath, fileName);
                    if(stopFile.exists())
                    {
                        if(logFile==null){
                            System.out.println("URL Monitor stopped (" + fileName + " detected)");
                        }else{
                            writeToLog(logFile, "URL Monitor stopped (" + fileName + " detected)");
                        }
                        // Further passes skip scanning and only poll for the stop file's removal.
                        stopped = true;
                    }
                    // Counts only passes that actually scanned, so stopped periods do not bring
                    // the next SSL and manager check closer.
                    mgrAndSslCheck++;   //count up to next ssl and manager app check
                }else{
                    if(logFile==null){
                        System.out.println("      no urlmonitors specified");
                    } else {
                        writeToLog(logFile, "      no urlmonitors specified");
                    }
                    return;
                }
            }else{
                //while stopped, check whether the stop file has been removed
                String fileName = "urlmonitor.stop";
                File stopFile = new File(basePath, fileName);
                if(!stopFile.exists())
                {
                    if(logFile==null){
                        System.out.println("URL Monitor restarted (" + fileName + " not detected)");
                    } else {
                        writeToLog(logFile, "URL Monitor restarted (" + fileName + " not detected)");
                    }
                    stopped = false;
                }
            }
        }
    }



    public void writeToLog(String text)
    {
        writeToLog(logFile, text);
    }

    public void writeToLog(Exception e)
    {
        // Only the exception message is logged, not its type or stack trace.
        writeToLog(logFile, e.getMessage());
    }



    /**
     * This opens the log file in append mode for each call and closes it again. A line separator
     * is added, and any write failure is silently dropped. With a null file, the text goes to
     * standard output.
     */
    public static void writeToLog(File logFile, String text)
    {
        if(logFile==null){
            System.out.println(text);
        } else {
            FileWriter fw = null;
            try {
                fw = new FileWriter(logFile, true);
                fw.write(text + System.getProperty("line.separator"));
            } catch (Exception e) {
            }finally{
                try{
                    if(fw != null)
                        fw.close();
                }catch (Exception ex) {}
            }

        }
    }



    /**
     * Runs exactly one scan pass with the given lists and returns. basePath and logFile stay null,
     * so logging goes to standard output, and the threshold keeps its initial value.
     */
    public URLMonitor(ArrayList<String> monitorNames, ArrayList<String> memoryMonitorURLs, ArrayList<ArrayList> instances, ArrayList<ArrayList> exclusions, ArrayList<ArrayList> ssl_exclusions, ArrayList<ArrayList> mgr_exclusions, boolean checkSSLandManagerApps, URLMonitorListener listener)
    {
        initialise(monitorNames, memoryMonitorURLs, instances, exclusions, ssl_exclusions, mgr_exclusions, checkSSLandManagerApps, listener);
    }





    /**
     * Swallows any exception from the scan and logs its message, so the constructor's loop carries
     * on with the next pass.
     */
    public void initialise(ArrayList<String> monitorNames, ArrayList<String> memoryMonitorURLs, ArrayList<ArrayList> instances, ArrayList<ArrayList> exclusions, ArrayList<ArrayList> ssl_exclusions, ArrayList<ArrayList> mgr_exclusions, boolean checkSSLandManagerApps, URLMonitorListener listener)
    {
        try{
            getUrlMonitorOuput(monitorNames, memoryMonitorURLs, instances, exclusions, ssl_exclusions, mgr_exclusions, checkSSLandManagerApps, listener);

        }catch (Exception e) {
            writeToLog(e);
        }
    }


    /**
     * Returns null when no URL check is in progress.
     */
    public Pair getCurrentOne() {
        return currentOne;
    }

    public void setCurrentOne(Pair currentOne) {
        this.currentOne = currentOne;
    }

    /**
     * Returns the live list, not a copy, so changes by the caller affect the monitor.
     */
    public ArrayList<String> getLastFive() {
        return lastFive;
    }

    public void setLastFive(ArrayList<String> lastFive) {
        this.lastFive = lastFive;
    }


    /**
     * Supplies the two marker strings that HTMLHelper.pingURL looks for in a ping response, then
     * delegates to the full overload.
     */
    public Pair getUrlMonitorOuput(ArrayList<String> monitorNames, ArrayList<String> memoryMonitorURLs, ArrayList<ArrayList> instances, ArrayList<ArrayList> exclusions, ArrayList<ArrayList> ssl_exclusions, ArrayList<ArrayList> mgr_exclusions, boolean checkSSLandManagerApps, URLMonitorListener listener) throws MalformedURLException, ProtocolException, IOException
    {
        String pingSearchString = "<link rel=\"stylesheet\" href=\"template/framework.css\" type=\"text/css\" />";
        String alternativePingSearchString = "<!-- start of template.jsp -->";
        return getUrlMonitorOuput(monitorNames, memoryMonitorURLs, instances, exclusions, ssl_exclusions, mgr_exclusions, checkSSLandManagerApps, pingSearchString, alternativePingSearchString, listener);
    }


    /**
     * Checks every URL of every monitor in order. It returns null if isAlive() turns false
     * mid-scan; otherwise it returns a Pair of rackspaceOutput and irOutput, which the shown code
     * leaves empty. Any exception inside aborts the rest of the scan, including the remaining
     * monitors, and is only logged.
     */
    public Pair getUrlMonitorOuput(ArrayList<String> monitorNames, ArrayList<String> memoryMonitorURLs, ArrayList<ArrayList> instances, ArrayList<ArrayList> exclusions, ArrayList<ArrayList> ssl_exclusions, ArrayList<ArrayList> mgr_exclusions, boolean checkSSLandManagerApps, String pingSearchString, String alternativePingSearchString, URLMonitorListener listener) throws MalformedURLException, ProtocolException, IOException
    {
        boolean debug = false;
        String rackspaceOutput = "";
        String irOutput = "";
        // Declared outside the monitor loop, so it carries over between monitors; memory stats are
        // refetched only when the instance name changes from one URL to the next.
        String lastInstanceName = "";
        try{
            if(debug)System.out.println("getUrlMonitorOuput:10:instances: " + instances);
            // i runs from 1, so every list lookup uses i-1; a config list shorter than instances
            // throws and ends the scan through the outer catch.
            for(int i = 1; i <= instances.size(); i++)
            {
                try{Thread.sleep(100);}catch(Exception e){}
                ArrayList<String> urls = new ArrayList<String>();
                ArrayList<String> sitesDown = new ArrayList<String>();
                ArrayList<String> sslsDown = new ArrayList<String>();
                ArrayList<String> mgrsDown = new ArrayList<String>();
                float totalLoadTime = 0, maxLoadTime = 0, minLoadTime = 999;
                int numSitesAveraged = 0;
                String slowestSite = null, fastestSite = null;

                urls.addAll(instances.get(i-1));
                // removeAll drops every copy of an excluded URL, even one listed twice in the
                // include list.
                urls.removeAll(exclusions.get(i-1));

                // remove any sites that are excluded from the sitesDownFrom instance
                for(int dd =0; dd < exclusions.get(i-1).size(); dd++)
                {
                    String site = (String)exclusions.get(i-1).get(dd);
                    if(sitesDownFrom.containsKey(site))
                    {
                        sitesDownFrom.remove(site);
                    }
                }

                BigDecimal permGenPerc = new BigDecimal(0);
                BigDecimal memPerc = new BigDecimal(0);
                // Initial memory stats come from the monitor's own memoryMonitor URL; they apply
                // to URLs whose instance name matches lastInstanceName and are replaced when that
                // name changes.
                if(memoryMonitorURLs.size() > 0)
                {
                    Pair memoryStatsPair = getMemoryStats(memoryMonitorURLs.get(i-1));
                    if(memoryStatsPair != null){
                        permGenPerc = (BigDecimal)memoryStatsPair.get(0);
                        memPerc = (BigDecimal)memoryStatsPair.get(1);
                    }
                }

                if(debug)System.out.println("getUrlMonitorOuput:50");
                int sitesUp = 0;

                for(int pingIdx = 0; pingIdx < urls.size(); pingIdx++)
				{
                    if(!isAlive())
                        return null;

                    String url = urls.get(pingIdx);
                    if(debug)System.out.println("getUrlMonitorOuput:60:url:" + url);
				    // ping the server
					String pingPage = "/template/components/ping.jsp";
                    String pingPageSecondary = "index.jsp";
                    // A per-monitor ping page from the config overrides the default path.
                    if(instancePingPageName.containsKey(monitorNames.get(i-1))){
                        pingPage = instancePingPageName.get(monitorNames.get(i-1));
                    }
                    if(instancePingPageSecondaryName.containsKey(monitorNames.get(i-1))){
                        pingPageSecondary = instancePingPageSecondaryName.get(monitorNames.get(i-1));
                    }
                    // Taken before the myinstance.txt read, so the reported load time includes
                    // that read and both ping attempts.
                    long timeStart = System.currentTimeMillis();
                    String fullURL = "http://" + url + "/" + pingPage;
                    String instanceURL = "http://" + url + "/myinstance.txt";

                    currentOne = new Pair(monitorNames.get(i-1)+";"+url, timeStart);

                    if(debug)System.out.println("getUrlMonitorOuput:70:fullURL:" + fullURL);
			        StringBuilder sb = new StringBuilder();
                    ArrayList<String> otherReturnedStats = new ArrayList<String>();
                    String serverPingedTag = "";
                    String websiteStatus = "";
                    
                    String instanceName = "";

                    // Any failure reading myinstance.txt leaves the name empty, so the ping
                    // response can supply it instead.
                    try{
                        instanceName = "" + HTMLHelper.readHostedHTMLFile(instanceURL, 2000, 3000);
                    }catch (Exception ee){
                        instanceName = "";
                    }

                    String exceptionReturned = "";
                    boolean pingedOk = false;
                    boolean websiteStatusRunning = false;
                    // Pings at most twice and stops at the first success; the status fields keep
                    // the values from the last attempt made.
                    for(int t = 0; t < 2; t++)
                    {
                        pingedOk = HTMLHelper.pingURL(fullURL, 200, pingSearchString, alternativePingSearchString, 3000, 8000, sb, true, otherReturnedStats);
                        serverPingedTag = sb.toString();
                        if(otherReturnedStats != null && otherReturnedStats.size() > 0){
                            websiteStatus = otherReturnedStats.get(0);
                            // The status must read Running for a long failure to count as a full
                            // outage later on.
                            if(websiteStatus.equals("Running"))
                                websiteStatusRunning = true;

                            // Fallback when myinstance.txt gave nothing: drop the first six
                            // characters of the path, then cut at the next slash. For example,
                            // "/data/inst1/www" gives "inst1/www" and then "inst1"; a remainder
                            // with no slash makes substring throw, which leaves the name empty.
                            if(instanceName == null || instanceName.equals("")){
                                String websitePath = otherReturnedStats.get(1);
                                if(websitePath != null){
                                    try{
                                        // if instance name comes back empty try get it from websitePath string
                                        instanceName = websitePath.substring(6);
                                        instanceName = instanceName.substring(0, instanceName.indexOf("/"));
                                    }catch (Exception er) {
                                        instanceName = "";
                                    }
                                }
                            }
                            exceptionReturned = otherReturnedStats.get(2);
                        }
                        if(pingedOk)
                            break;
                    }

                    if(debug)System.out.println("getUrlMonitorOuput:75:serverPingedTag: " + serverPingedTag + "  instanceName:" + instanceName + "  exceptionReturned:" + exceptionReturned);

			        if(debug)System.out.println("getUrlMonitorOuput:80:pingedOk:" + pingedOk);
                    long timeEnd = System.currentTimeMillis();

                    // no instance name found: print a bounce command for the site
                    if(instanceName == null || instanceName.trim().equals(""))
                    {
                        String shortName = url.replace("www.", "");
                        if(shortName.indexOf(".") > -1)
                            shortName = shortName.substring(0, shortName.indexOf("."));
                        System.out.println("clearandbounce -a " + (shortName+"         ").substring(0,8));
                    }
                    // Cleared before the result is handled, so getCurrentOne shows only the
                    // network part of the check.
                    currentOne = null;
                    long ellapsedMillis = 0;
                    if(debug)System.out.println("getUrlMonitorOuput:100");
                    float loadTime = 0;
                    boolean downButLessThanThreshold = false;
                    if(pingedOk)
                    {
                        // if pingedok but previously set to down, remove the old down status instance
                        loadTime = (float)(timeEnd - timeStart)/(float)1000;
                        lastFive.add(0, monitorNames.get(i-1) + ";" + url + ";" + "OK" + ";" + loadTime);
                        // Removing index 15 right after inserting at 0 keeps the list at no more
                        // than 15 entries, dropping the oldest.
                        if(lastFive.size() > 15)
                            lastFive.remove(15);
                        // if url parse was ok, update the tables
                        totalLoadTime += loadTime;
                        numSitesAveraged++;
                        if(loadTime > maxLoadTime){
                            maxLoadTime = loadTime;
                            slowestSite = fullURL;
                        }
                        if(loadTime < minLoadTime){
                            minLoadTime = loadTime;
                            fastestSite = fullURL;
                        }
                        sitesUp++;
                        // A success resets the outage timer, so the next failure starts counting
                        // from zero.
                        if(sitesDownFrom.containsKey(url))
                            sitesDownFrom.remove(url);
                    }else{
                        // get the downtime for that site and flag it as down but below the threshold if so
                        loadTime = (float)(timeEnd - timeStart)/(float)1000;
                        lastFive.add(0, monitorNames.get(i-1) + ";" + url + ";" + "NOPING" + ";" + loadTime);
                        if(lastFive.size() > 15)
                            lastFive.remove(15);
                        // The first failure only starts the timer and is reported as below
                        // threshold. A later failure counts as down only when the time since the
                        // first failure exceeds the threshold and the last status read was
                        // Running. With a 360000 ms threshold, a site failing for 400000 ms with
                        // status Running is reported down; with any other status it stays below
                        // threshold.
                        if(sitesDownFrom.containsKey(url))
                        {
                            long fromTime = sitesDownFrom.get(url);
                            ellapsedMillis = System.currentTimeMillis() - fromTime;
                            if(ellapsedMillis > acceptableDownTimeThresholdInMillis && websiteStatusRunning)
                                sitesDown.add(url);
                            else
                                downButLessThanThreshold = true;
                        }else{
                            downButLessThanThreshold = true;
                            sitesDownFrom.put(url, System.currentTimeMillis());
                        }
                    }

                    

                    // When the instance name is unchanged, the previous memory figures are reused
                    // rather than fetched again; when it changes, they are reset to zero and
                    // refetched from the site's own urlmonitormem.jsp page.
                    if(!lastInstanceName.equals(instanceName))
                    {
                        permGenPerc = new BigDecimal(0);
                        memPerc = new BigDecimal(0);
                        if(memoryMonitorURLs.size() > 0)
                        {
                            String memPage = "/template/components/urlmonitormem.jsp";
                            String fullMemURL= "http://" + url + "/" + memPage;
                            Pair memoryStatsPair = getMemoryStats(fullMemURL);
                            if(memoryStatsPair != null){
                                permGenPerc = (BigDecimal)memoryStatsPair.get(0);
                                memPerc = (BigDecimal)memoryStatsPair.get(1);
                            }
                        }

                        lastInstanceName = instanceName;
                    }
                    // ellapsedMillis is 0 when the site answered or failed for the first time, and
                    // otherwise holds the time since its first recorded failure.
                    listener.updateSiteStatus(instanceName, url, pingedOk, downButLessThanThreshold, loadTime, permGenPerc, memPerc, serverPingedTag, exceptionReturned, ellapsedMillis);

                    // The SSL and manager checks reuse pingedOk and ellapsedMillis after the site
                    // result has already been reported, so overwriting them here does not affect
                    // that report.
                    if(checkSSLandManagerApps)
                    {
                        // check ssl:
                        if(!ssl_exclusions.get(i-1).contains(url))
                        {
                            String fullSslURL = "https://" + url + "/quickpay.jsp";
                            pingedOk = HTMLHelper.pingURL(fullSslURL, 2000000, pingSearchString, alternativePingSearchString, 1000, 10000, null);
                            if(pingedOk)
                            {
                                if(sslsDownFrom.containsKey(url))
                                    sslsDownFrom.remove(url);
                            }else{
                                if(sslsDownFrom.containsKey(url))
                                {
                                    long fromTime = sslsDownFrom.get(url);
                                    ellapsedMillis = System.currentTimeMillis() - fromTime;
                                    if(ellapsedMillis > acceptableDownTimeThresholdInMillis)
                                        sslsDown.add(url);
                                    else
                                        pingedOk = true;
                                }else{
                                    pingedOk = true;
                                    sslsDownFrom.put(url, System.currentTimeMillis());
                                }
                            }
                        }else{
                            pingedOk = true;
                        }
                        listener.updateSSLStatus(monitorNames.get(i-1), url, pingedOk);


                        // check manager app:

                        if(!mgr_exclusions.get(i-1).contains(url))
                        {
                            String fullMgrURL = "http://" + url + "/manager/status";
                            String returnString = null;
                            try{
                                returnString = HTMLHelper.fetchHttpURLWithBasicAuthentication(fullMgrURL, "USERNAME", "PASSWORD", 300);
                                pingedOk = (returnString!=null && returnString.indexOf("Server Status") > -1);
                            }catch (Exception ee){
                                pingedOk = false;
                            }
                            if(pingedOk)
                            {
                                if(mgrsDownFrom.containsKey(url))
                                    mgrsDownFrom.remove(url);
                            }else{
                                if(mgrsDownFrom.containsKey(url))
                                {
                                    long fromTime = mgrsDownFrom.get(url);
                                    ellapsedMillis = System.currentTimeMillis() - fromTime;
                                    if(ellapsedMillis > acceptableDownTimeThresholdInMillis)
                                        mgrsDown.add(url);
                                    else
                                        pingedOk = true;
                                }else{
                                    pingedOk = true;
                                    mgrsDownFrom.put(url, System.currentTimeMillis());
                                }
                            }
                        }else{
                            pingedOk = true;
                        }
                        listener.updateManagerAppStatus(monitorNames.get(i-1), url, pingedOk);

                    }
                }
            }
        }catch (Exception e) {
            writeToLog(e);
        }

        return new Pair(rackspaceOutput, irOutput);
    }


    /**
     * Reads a page whose body holds exactly four comma-separated numbers, in the order perm-gen
     * used, perm-gen max, memory used and memory max, and returns both usages as whole-number
     * percentages in a Pair. For example, "64,128,300,1200" gives 50 and 25. Any other count, or
     * any failure, gives 0 and 0.
     */
    public Pair getMemoryStats(String memoryMonitorURL)
    {
        boolean debug = false;
        BigDecimal permGenPerc = new BigDecimal(0);
        BigDecimal memPerc = new BigDecimal(0);
        String memStr = "";
        try{
            String memoryURL = memoryMonitorURL;
            if(debug)System.out.println("getUrlMonitorOuput:20:memoryURL: " + memoryURL);
            memStr = HTMLHelper.readHostedHTMLFile(memoryURL, 1000, 1000).toString();
            // Keeps only the text between the body tags; when a tag is missing, the index
            // arithmetic either throws, which the catch turns into zeros, or yields text that
            // fails the count or parsing.
            memStr = memStr.substring(memStr.indexOf("<body>") + 6, memStr.indexOf("</body>"));
            if(debug)System.out.println("getUrlMonitorOuput:30:memStr: " + memStr);
            if(memStr != null){
                String mems[] = StringHelper.split(memStr, ",");
                if(mems.length == 4){
                    float permGenUsed = Float.parseFloat(mems[0]);
                    float permGenMax = Float.parseFloat(mems[1]);
                    float memUsed = Float.parseFloat(mems[2]);
                    float memMax = Float.parseFloat(mems[3]);
                    // A zero maximum makes the float division give NaN or Infinity, which
                    // BigDecimal rejects by throwing; the catch then returns zeros. Rounding is
                    // half-even to no decimal places.
                    permGenPerc = new BigDecimal((permGenUsed / permGenMax) * 100).setScale(0, BigDecimal.ROUND_HALF_EVEN);
                    memPerc = new BigDecimal((memUsed / memMax) * 100).setScale(0, BigDecimal.ROUND_HALF_EVEN);
                }
            }
            if(debug)System.out.println("getUrlMonitorOuput:40:permGenPerc:" + permGenPerc + " memPerc:" + memPerc);
        }
        catch (Exception ee){
            writeToLog("Error parsing: " + memStr);
            writeToLog(ee);
            if(debug) ee.printStackTrace();
            permGenPerc = new BigDecimal(0);
            memPerc = new BigDecimal(0);
        }
        return new Pair(permGenPerc, memPerc);
    }
}
