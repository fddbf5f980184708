/*
 * Fetches an HTML page over a raw socket with a hand-built HTTP/1.0 GET request, and can
 * optionally follow 3xx redirects and meta-refresh or script location links. getHtmlSource drives
 * a loop that calls grabHtmlSourceOfUrl for each hop. That method resets per-request state, splits
 * the URL, and sends the request. readHeader then parses the status line and headers into fields
 * and a TreeMap, and readHtmlSource reads the body only for a 200 text/html reply. Results live in
 * instance fields that each fetch overwrites, so the getters describe only the last hop of a
 * chain. Network failures become numeric codes rather than exceptions, but a malformed URL still
 * throws.
 */
package co.obvanex.model.website;

import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.persistence.PersistenceManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class HTMLGrabber {
    private String url, host, fileName;
    private int portNumber;
    private String htmlSource;
    /**
     * timeout is held in milliseconds. It serves as both the per-read socket timeout and the
     * overall budget checked by isTimeout.
     */
    private int maxRedirectLimit, maxRefreshLimit, timeout;
    /**
     * -1 means no status line has been parsed yet. Codes 600 to 603 and 700 below are local values
     * outside the HTTP range and never come from a server.
     */
    private int responseCode;
    private String responseMessage, header;
    /**
     * Raw TreeMap keyed by the lowercased field name, so a repeated header keeps only its last
     * value. It stays null until readHeader runs.
     */
    private TreeMap tmHeader;
    private String redirectedUrl;
    private String responseProtocol;
    private boolean followRedirects, followRefresh, urlRedirected;
    /**
     * Set just before the socket is opened, so the total budget covers connecting, the header and
     * the body.
     */
    private long htmlReadStartTime;
    private static final String SPACE = " ";
    private static final String  REQUEST_METHOD = "GET";
    private static final String PROTOCOL = "HTTP/1.0";
    private static final String CHR_NEWLINE = "\n";
    /**
     * The overall deadline is tested only on every tenth body line, not on each line.
     */
    private static final int TIMEOUT_CHECK_OFFSET = 10;
    private static final String refreshSearchString = "<meta http-equiv=\"refresh\"";
    private static final int RC_OK = 200;
    private static final int RC_TIMEOUT = 408;
    private static final int RC_FILENOTFOUND = 404;
    private static final int RC_UNKNOWN = 700;
    private static final int RC_TOOMANYREDIRECTS = 600;
    private static final int RC_TOOMANYREFRESHES = 601;
    private static final int RC_INVALIDCONTENTTYPE = 602;
    private static final int RC_UNKNOWNHOST = 603;
    /**
     * Defaults are a 30,000 ms timeout, limits of 5, and both follow flags off.
     */
    public HTMLGrabber(){
        url = "";
        maxRedirectLimit = 5;
        maxRefreshLimit = 5;
        followRefresh = false;
        timeout = 30 * 1000;
        followRedirects = false;
        clearDataMembers();
    }

    /**
     * Resets only per-request results and keeps the configuration (limits, timeout, flags), so one
     * instance can fetch repeatedly; the port falls back to 80.
     */
    private void clearDataMembers(){
        htmlReadStartTime = 0;
        host = "";
        fileName = "";
        portNumber = 80;
        htmlSource = null;
        responseCode = -1;
        responseMessage = responseProtocol = null;
        header = null;
        tmHeader = null;
        redirectedUrl = null;
        urlRedirected = false;
    }

    /**
     * @param itimeout Timeout in seconds
     */
    public void setTimeout(int itimeout){
        // Seconds are converted to milliseconds, for example 30 becomes 30000; values above about
        // 2,147,483 seconds overflow int.
        timeout = itimeout * 1000;
    }

    public int getTimeout(){
        return timeout;
    }

    /**
     * The limit is compared with < against a counter incremented first, so a limit of 5 lets at
     * most 4 refreshes be followed.
     */
    public void setMaximumRefreshLimit(int iRefreshLimit){
        maxRefreshLimit = iRefreshLimit;
    }

    public int getMaximumRefreshLimit(){
        return maxRefreshLimit;
    }

    public void setFollowRefresh(boolean ifollowRefresh){
        followRefresh = ifollowRefresh;
    }

    public boolean getFollowRefresh(){
        return followRefresh;
    }

    public void setMaximumRedirectLimit(int iredirectLimit){
        maxRedirectLimit = iredirectLimit;
    }

    public int getMaximumRedirectLimit(){
        return maxRedirectLimit;
    }

    public void setFollowRedirects(boolean ifollowRedirects){
        followRedirects = ifollowRedirects;
    }


    public boolean getFollowRedirects(){
        return followRedirects;
    }

    public int getResponseCode(){
        return responseCode;
    }

    /**
     * Messages may come from exception text in mixed case and are lowercased only here on the way
     * out.
     */
    public String getResponseMessage(){
        if (responseMessage != null){
            return responseMessage.toLowerCase();
        }
        else{
            return null;
        }
    }

    public String getRedirectedUrl() {
        return redirectedUrl;
    }

    public String getHeader(){
        return header;
    }

    /**
     * Call this only after a header was read, since tmHeader is null until then; keys are
     * lowercase, so pass a lowercase name.
     */
    public String getHeaderFieldValue(String ifieldName){
        return (String)tmHeader.get(ifieldName);
    }

    public TreeMap getHeaderAsTreeMap(){
        return tmHeader;
    }

    private void extractRequestParameters(String iurl) throws Exception{
        if (iurl == null){
            throw new MalformedURLException("empty url");
        }
        else if(iurl.indexOf("http://") != 0)  {
            throw new MalformedURLException("invalid http protocol");
        }
        fileName = "/";
        URL url = new URL(iurl);

        host = url.getHost();
        fileName = url.getFile();
        if (fileName.equals("")){
            fileName = "/";
        }
        portNumber = url.getPort();
        if (portNumber == -1){
            portNumber = 80;
        }
    }

    //Look for link in script tag
    public String extractLinkFromScript(String iHtml){
        try {
            if (iHtml == null){
                return null;
            }
            int lcharLength = iHtml.trim().length();
            if (lcharLength == 0  || lcharLength > 200){
                return null;
            }
            else if (iHtml.indexOf("<script") == -1){
                return null;
            }

            int llocationIndex = iHtml.indexOf("location.href");
            if (llocationIndex == -1){
                llocationIndex = iHtml.indexOf("location");
            }
            if (llocationIndex == -1){ //not found
                return null;
            }
            int lhttpIndex = iHtml.indexOf("http://", llocationIndex + 1);
            if (lhttpIndex == -1){//not found
                return null;
            }
            int lcharIndex = lhttpIndex;
            int maxLoop = 999999;
            int loopCount = 0;            

            while (iHtml.charAt(lcharIndex) != '\'' && iHtml.charAt(lcharIndex) != '"' && loopCount++ <= maxLoop){
                --lcharIndex;
            }
            String lurlDelimiter = iHtml.charAt(lcharIndex) + "";//\' or "            
            if (iHtml.indexOf(lurlDelimiter, lhttpIndex + 1) == -1){
                return null;
            }
            String lurl = iHtml.substring(lhttpIndex, iHtml.indexOf(lurlDelimiter, lhttpIndex + 1));
            return lurl.trim();
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * The meta tag match is case-sensitive on the exact lowercase text with double quotes. Script
     * extraction is tried only when that tag or its closing '>' is missing.
     */
    public String getRefreshUrl(String iHtml) {
        if (iHtml == null){
            return null;
        }
        int lstartIndex = iHtml.indexOf(refreshSearchString);
        int lendIndex = iHtml.indexOf(">", lstartIndex);
        if (lstartIndex == -1 || lendIndex == -1){            
            return extractLinkFromScript(iHtml);
        }
        String lmetatag = iHtml.substring(lstartIndex, lendIndex + 1);
        if (lmetatag.indexOf("url") == -1){
            return null;
        }
       lmetatag =  StringHelper.replace(lmetatag, " ", "");
       lmetatag = lmetatag.substring(lmetatag.indexOf("url=") + 4, lmetatag.lastIndexOf('>'));
       lmetatag = StringHelper.replace(lmetatag, "\"", "");
       lmetatag = StringHelper.replace(lmetatag, "'", "");
       return lmetatag.trim();
    }

    /**
     * Splits the line on its first two spaces. For example, "http/1.0 302 found" gives protocol
     * http/1.0, code 302 and message "found". With no second space the message stays unset, and
     * with no space at all the substring throws.
     */
    private void parseStatusLine(String istatusLine) throws Exception {

            int lstartIndex = istatusLine.indexOf(SPACE);
            responseProtocol = istatusLine.substring(0, lstartIndex);
            ++lstartIndex;
            int lendIndex = istatusLine.indexOf(SPACE, lstartIndex);
            if (lendIndex == -1){
                responseCode = Integer.parseInt(istatusLine.substring(lstartIndex));
                return;
            }
            else{
                responseCode = Integer.parseInt(istatusLine.substring(lstartIndex, lendIndex));
            }
            responseMessage = istatusLine.substring(lendIndex + 1);
    }


    /**
     * Consumes the status line and header lines up to the first blank line, leaving the reader at
     * the body. Any failure, including a null first line or a socket timeout here, is rethrown as
     * one generic exception, which handleHtmlReadException turns into 700 rather than 408.
     */
    private void readHeader(BufferedReader ibrResponse) throws Exception {
            try {

                redirectedUrl = url;
                String  lnameValueSeperator = ": ";
                int lnameValueSeperatorIndex = -1;
                header = null;
                // The status line and all header lines are lowercased, so field names and values,
                // except the location value, are stored in lowercase.
                String  lstatusLine = ibrResponse.readLine().toLowerCase();//get the status line
                parseStatusLine(lstatusLine);
                header = lstatusLine; //set the status line
                tmHeader = new TreeMap();

                 String lfiledName, lfiledValue;
                 String lresponseLine;
                 int maxLoop = 999999;
                int loopCount = 0;
                while (((lresponseLine = ibrResponse.readLine()) != null) && loopCount++ <= maxLoop) {
                    String lrawLine = lresponseLine;
                    lresponseLine =  lresponseLine.toLowerCase();
                    if (lresponseLine.length() <= 0){
                        break;
                    }
                    else{
                        header += CHR_NEWLINE + lresponseLine;
                        lnameValueSeperatorIndex = lresponseLine.indexOf(lnameValueSeperator);
                        // A header line without ": " makes the index -1, so this substring throws
                        // and aborts the whole header parse.
                        lfiledName = lresponseLine.substring(0, lnameValueSeperatorIndex);
                        lfiledValue = lresponseLine.substring(lnameValueSeperatorIndex + 2);
                        if (lfiledName.equals("location")){
                            // The location value is cut from the unlowercased line so the case of
                            // the target path is kept.
                            lfiledValue = lrawLine.substring(lrawLine.indexOf(lnameValueSeperator) + 2);
                        }
                        tmHeader.put(lfiledName, lfiledValue);
                    }
                }

                if (responseCode >= 300 && responseCode <= 399){
                    urlRedirected = true;
                    redirectedUrl = (String)tmHeader.get("location");
                    if(redirectedUrl.indexOf("http://") != 0)  {
                        redirectedUrl = "http://" + host + (portNumber != 80 ? ":" + portNumber : "")
                                + (redirectedUrl.startsWith("/") ? "" : "/") + redirectedUrl;
                    }
                }
            }
            catch (Exception e) {
                throw new Exception("invalid response header");
            }
    }

    /**
     * Parses an already received header string rather than a stream. The status line must contain
     * "http", or the code stays -1 and redirectedUrl stays at the request URL.
     */
    private void parseHeader(String iheader){                
        responseCode = -1;
        responseMessage = null;
        redirectedUrl = url;
        if (iheader == null){
            return;
        }
        else if(iheader.trim().length() == 0){
            return;
        }

        StringTokenizer lstHeader = new StringTokenizer(iheader.toLowerCase(), CHR_NEWLINE, false);
        String lstatusLine = "";
        if (lstHeader.hasMoreTokens()){
            lstatusLine = lstHeader.nextToken().trim();
        }
        try {
            if (lstatusLine.indexOf("http") == -1){
                return;
            }
            parseStatusLine(lstatusLine);
        }
        catch (Exception e) {
            e.printStackTrace();
            return;
        }


        if (responseCode >= 300 && responseCode <= 399){//redirected
            urlRedirected = true;
            redirectedUrl = null;
            // The location lookup runs on iheader as passed, not on the lowercased copy, so the
            // match is case-sensitive.
            redirectedUrl = getHeaderFieldValue(iheader, "location");
            //NOTE: Always downcase the header before calling this method
        }
    }

    /**
     * Finds the first "name:" anywhere in the text and returns the trimmed rest of that line. For
     * example, "content-type: text/html; charset=utf-8" gives "text/html; charset=utf-8". It
     * returns null when the name is absent and "" if extraction fails.
     */
    private String getHeaderFieldValue(String iheader, String iheaderField){
        String lfieldValue = "";
        try {
            int lstartIndex = iheader.indexOf(iheaderField + ":");
            if (lstartIndex == -1){
                return null;
            }
            lstartIndex = lstartIndex + iheaderField.length() + 1;
            int lendIndex = iheader.indexOf(CHR_NEWLINE, lstartIndex);
            if (lendIndex == -1){
                lfieldValue = iheader.substring(lstartIndex).trim();
            }
            else{
                lfieldValue = iheader.substring(lstartIndex, lendIndex).trim();
            }
        }
        catch (Exception e) {
        }
        return lfieldValue;
    }

    private boolean isTimeout(){
        // Elapsed time is measured from htmlReadStartTime using the same clock, against the
        // millisecond timeout.
        if ((PersistenceManager.getTimeInMillis() - htmlReadStartTime) > timeout)  {
            return true;
        }
        return false;
    }

    private void handleHtmlReadException(Exception ie){
        // The exception is classified by its type or its text. Only the exact message
        // "Read timed out" maps to 408.
        if (ie instanceof InterruptedIOException){
            if (ie.getMessage().equals("Read timed out")){
                responseCode = RC_TIMEOUT;
                responseMessage = "Read timed out";
            }
            else{
                responseCode = RC_UNKNOWN;
                responseMessage = ie.getMessage();
            }
        }
        else if (ie.toString().indexOf("UnknownHostException") != -1){
            responseCode = RC_UNKNOWNHOST;
            responseMessage = "Unknown Host";
        }
        else {
            responseCode = RC_UNKNOWN;
            responseMessage = ie.getMessage();
        }
    }

    /**
     * Each line is prefixed with one space and line breaks are dropped, so lines "<a>" and "<b>"
     * become " <a> <b>". On a timeout it returns early and htmlSource stays null.
     */
    private void readHtmlSource(BufferedReader ibrResponse) throws Exception {
        int llineNumberOffset = 0;
        StringBuffer lhtmlSource = new StringBuffer("");          
        String linputLine;
        int maxLoop = 999999;
        int loopCount = 0;
        while (((linputLine = ibrResponse.readLine()) != null) && loopCount++ <= maxLoop){
             llineNumberOffset++;
             if (llineNumberOffset == TIMEOUT_CHECK_OFFSET){
                 llineNumberOffset = 0;
                 if(isTimeout())  {
                     responseCode = RC_TIMEOUT;
                     responseMessage = "Read timed out";
                     return;
                 }
             }
            lhtmlSource.append(SPACE).append(linputLine);
        }
        htmlSource = lhtmlSource.toString() ;
    }

    private void grabHtmlSourceOfUrl(String iurl) throws Exception{
        // State is cleared first, so a failing hop never reports values left from the previous
        // one.
        clearDataMembers();
        url = iurl;
        Socket lsocket = null;
        PrintWriter lpwHttpRequest = null;
        BufferedReader lbrResponse = null;
        // Runs outside the try, so a bad URL propagates out as an exception instead of becoming a
        // response code.
        extractRequestParameters(iurl);
        String lrequestLine = REQUEST_METHOD + SPACE + fileName + SPACE + PROTOCOL;
        try {
                htmlReadStartTime = PersistenceManager.getTimeInMillis();
                lsocket = new Socket(host, portNumber);
                // The socket timeout bounds each blocking read, while isTimeout bounds the total
                // body read.
                lsocket.setSoTimeout(timeout);
                // Open connection and and send request               
                lpwHttpRequest = new PrintWriter( new BufferedWriter( new OutputStreamWriter( lsocket.getOutputStream() )));                
                lpwHttpRequest.println(lrequestLine);
                lpwHttpRequest.println("Host: " + host);
                // A blank line ends the request headers, so the server starts replying.
                lpwHttpRequest.println();//end request if HTTP/1.0
                lpwHttpRequest.flush();                
                // Read response from the input stream until EOF                
                lbrResponse = new BufferedReader(new InputStreamReader(lsocket.getInputStream()));
                readHeader(lbrResponse);                                             
                // The body is read only for a 200 with a content type containing text/html; every
                // other outcome leaves htmlSource null.
                if (responseCode == RC_OK){//OK
                    String lcontentType = getHeaderFieldValue(header, "content-type");
                    if(lcontentType != null && lcontentType.indexOf("text/html") != -1)  {                    
                        readHtmlSource(lbrResponse);
                    }
                    else{
                        responseCode = RC_INVALIDCONTENTTYPE;
                        responseMessage = "invalid content type:" + lcontentType;
                    }
                }
                else if (responseCode == RC_FILENOTFOUND){
                    responseMessage = "File Not Found";
                }
        }
        catch (Exception e){
            handleHtmlReadException(e);
        }
        finally{// Connection is closed
            // Closing the socket also closes its streams, so the later closes have no further
            // effect.
            try{
                if (lsocket != null){
                    lsocket.close();
                }
                if (lbrResponse != null){
                    lbrResponse.close() ;
                }
                if (lpwHttpRequest != null){
                    lpwHttpRequest.close();
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the body of the last hop, or null, so callers should check getResponseCode. Each
     * round, a pending redirect takes precedence over a refresh.
     */
    public String getHtmlSource(String iurl) throws Exception{
        int lredirectCount = 0;
        int lrefreshCount  = 0;
        String lrefreshUrl = null;
        grabHtmlSourceOfUrl(iurl);
        // The first refresh URL is computed only when following refresh; later hops always compute
        // it, but the loop uses it only if followRefresh is set.
        if(followRefresh){
            lrefreshUrl = getRefreshUrl(htmlSource);
        }
        int maxLoop = 999999;
        int loopCount = 0;      

       while (loopCount++ <= maxLoop){
            if (urlRedirected && redirectedUrl != null && followRedirects){
                ++lredirectCount;
                // With a limit of 3, counts 1 and 2 trigger fetches and count 3 sets code 600, so
                // at most limit minus one redirects are followed.
                if (lredirectCount < maxRedirectLimit){
                    grabHtmlSourceOfUrl(redirectedUrl);
                    lrefreshUrl = getRefreshUrl(htmlSource);
                }
                else{
                    responseCode = RC_TOOMANYREDIRECTS;
                    responseMessage = "too many times redirected(" + lredirectCount + ")";
                    break;
                }
            }
            else if (followRefresh && lrefreshUrl != null){//Check refresh
                ++lrefreshCount;
                if (lrefreshCount < maxRefreshLimit){
                    // A refresh hop clears the redirect state, so a redirect reply from it is
                    // handled on the next round.
                    grabHtmlSourceOfUrl(lrefreshUrl);
                    lrefreshUrl = getRefreshUrl(htmlSource);
                }
                else{
                    responseCode = RC_TOOMANYREFRESHES;
                    responseMessage = "too many times refreshed(" + lrefreshCount + ")";
                    break;
                }
            }
            else{
                break;
            }

        }
        return htmlSource;
    }
    
    //Test
    public static void main(String[] args){
        try{
            HTMLGrabber lhtmlGrabber = new HTMLGrabber();
            lhtmlGrabber.setTimeout(30);
            lhtmlGrabber.setFollowRedirects(true);
            lhtmlGrabber.setFollowRefresh(true);
            lhtmlGrabber.setMaximumRedirectLimit(3);
            lhtmlGrabber.setMaximumRefreshLimit(5);
          lhtmlGrabber.getHtmlSource("http://www.store.example/shop/index.jsp");
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
}//end of class
