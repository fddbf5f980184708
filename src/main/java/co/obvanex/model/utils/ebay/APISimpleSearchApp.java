/*
 * Command-line program that sends one GetSearchResults request and prints the raw response: a
 * search for "toys", limited to 10 results, with descriptions searched, sent to a fixed sandbox
 * host. The ids and token come from ebaykey.properties under the keys devId, appId, certId and
 * token, which differ from the key names the other programs in this package read. The body is
 * buildBaseXML's opening part followed by buildGetSearchResultsXML's fields and closing tag.
 */
package co.obvanex.model.utils.ebay;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;

public class APISimpleSearchApp {
	public static void main(String[] args) throws IOException
	{
		
		String targetURL,devId,appId,certId,apiVerb,compatibilityLevel,errorLevel,siteId,detailLevel,token,query,maxResults,searchInDescriptions;
		
		targetURL = "https://api.sandbox.ebay.com/ws/api.dll";

		
		Properties keys = new Properties();
		
		// A missing or unreadable file is only printed; the properties stay empty and the ids
		// become null.
		try (FileInputStream keysIn = new FileInputStream("ebaykey.properties"))
		{
			keys.load(keysIn);
		}
		catch(IOException e)
		{
			System.out.println(e);
		}
		
		devId = keys.getProperty("devId");
		appId = keys.getProperty("appId");
		certId = keys.getProperty("certId");
		apiVerb = "GetSearchResults";
		compatibilityLevel = "323";
		errorLevel = "1";
		siteId = "0";
		detailLevel = "0";
		token = keys.getProperty("token");
		query = "toys";
		maxResults = "10";
		searchInDescriptions = "1";
		
     
        URL website;
        HttpsURLConnection connection;
         
         try
         {
             website = new URL(targetURL);
             
             connection = (HttpsURLConnection) website.openConnection();
             connection.setDoInput(true);
             connection.setDoOutput(true);
             connection.setRequestMethod("POST");
             
             // Headers go on before getOutputStream connects; after that, addRequestProperty
             // throws IllegalStateException.
             addeBayAPIHeaders(connection,devId, appId, certId, compatibilityLevel, apiVerb, siteId, detailLevel);
             
             String eBayXML = buildBaseXML(token) + buildGetSearchResultsXML(errorLevel,apiVerb,detailLevel,siteId,query,maxResults,searchInDescriptions);

             OutputStream output = connection.getOutputStream();

             PrintStream pout = new PrintStream(output);
             pout.print(eBayXML);
             // Closing the PrintStream also closes the connection's output stream and ends the
             // body.
             pout.close();

             // Reading the input stream sends the request and blocks until the response arrives;
             // an IOException here propagates out of main, since only MalformedURLException is
             // caught.
             InputStream input = connection.getInputStream();
             
             BufferedInputStream bufIn = new BufferedInputStream(input);
             int data;
             while((data=bufIn.read()) != -1)
                 System.out.print((char)data);
  
         }
         catch(MalformedURLException ex)
         {
             System.out.print("URL format error");
		} 
	}
	
	private static void addeBayAPIHeaders(HttpsURLConnection connection, String devId, String appId, String certId, String compatibilityLevel,
			String apiVerb, String siteId, String detailLevel) {
		// Joins the three ids as devId;appId;certId in one header value.
		connection.addRequestProperty("X-EBAY-API-SESSION-CERTIFICATE",  devId + ";" + appId + ";" + certId);
		connection.addRequestProperty("X-EBAY-API-COMPATIBILITY-LEVEL",  compatibilityLevel);
		connection.addRequestProperty("X-EBAY-API-DEV-NAME",  devId);
		connection.addRequestProperty("X-EBAY-API-APP-NAME",  appId);
		connection.addRequestProperty("X-EBAY-API-CERT-NAME",  certId);
		connection.addRequestProperty("X-EBAY-API-CALL-NAME",  apiVerb);
		connection.addRequestProperty("X-EBAY-API-SITEID",  siteId);
		connection.addRequestProperty("X-EBAY-API-DETAIL-LEVEL", detailLevel);
		connection.addRequestProperty("Content-Type", "text/xml");
		
	}

	private static String buildBaseXML(String token) {
		return "<?xml version='1.0' encoding='utf-8'?>\r\n" + 
				"<request>\r\n" +
				"<RequestToken>" + token + "</RequestToken>\r\n" ;
	}
	
	private static String buildGetSearchResultsXML(String errorLevel, String apiVerb, String detailLevel, String siteId,
			String query, String maxResults, String searchInDescriptions) {
		// Each value goes between its tags as given, and the closing request tag ends the element
		// that buildBaseXML opened.
		return "<DetailLevel>" + detailLevel + "</DetailLevel>\r\n" +
				"<ErrorLevel>" + errorLevel + "</ErrorLevel>\r\n" +
				"<Query>" + query + "</Query>\r\n" +
				"<SiteId>" + siteId + "</SiteId>\r\n" +
				"<Verb>" + apiVerb + "</Verb>\r\n" +
				"<MaxResults>" + maxResults + "</MaxResults>\r\n" +
				"<SearchInDescription>" + searchInDescriptions + "</SearchInDescription>\r\n" +
				"</request>";
	}
}
