/*
 * Command-line program that sends one GeteBayOfficialTime request over HTTPS as an XML POST and
 * prints the raw response. The host, ids and token come from ebaykey.properties in the working
 * directory, and the call settings are fixed in code. Headers are set by addeBayAPIHeaders. The
 * body is buildBaseXML, which opens the request element, followed by buildeBayGetOfficialTime,
 * which closes it, so the two must be joined in that order.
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

public class APISimpleCallApp {
	
	public static void main(String[] args) throws IOException
	{
		String targetURL,devId,appId,certId,apiVerb,compatibilityLevel,errorLevel,siteId,detailLevel,token;
		Properties keys = new Properties();
		
		try (FileInputStream keyStream = new FileInputStream("ebaykey.properties"))
		{
			// If the file cannot be read, the error is printed and the run continues with empty
			// properties, so each getProperty below returns null.
			keys.load(keyStream);
		}
		catch(IOException e)
		{
			System.out.println(e);
		}

		targetURL = keys.getProperty("HostURL");
		devId = keys.getProperty("DeveloperId");
		appId = keys.getProperty("ApplicationId");
		certId = keys.getProperty("CertificateId");
		apiVerb = "GeteBayOfficialTime";
		compatibilityLevel = "377";
		errorLevel = "1";
		siteId = "0";
		detailLevel = "0";
		token = keys.getProperty("token");
		
     
        URL website;
        HttpsURLConnection connection;
         
         try
         {
             website = new URL(targetURL);
             
             connection = (HttpsURLConnection) website.openConnection();
             connection.setDoInput(true);
             connection.setDoOutput(true);
             connection.setRequestMethod("POST");
             
             // Headers must be added before getOutputStream connects; adding them after that
             // throws IllegalStateException.
             addeBayAPIHeaders(connection,devId, appId, certId, compatibilityLevel, apiVerb, siteId, detailLevel);
             
             String eBayXML = buildBaseXML(token) + buildeBayGetOfficialTime(errorLevel,apiVerb,detailLevel,siteId);

             OutputStream output = connection.getOutputStream();

             PrintStream pout = new PrintStream(output);
             pout.print(eBayXML);
             // Closing the PrintStream also closes the connection's output stream, which ends the
             // request body.
             pout.close();

             // getInputStream sends the request and waits for the response, so it must come after
             // the body is written.
             InputStream input = connection.getInputStream();
             
             input.toString();
             
             BufferedInputStream bufIn = new BufferedInputStream(input);
             int data;
             // Each byte is printed as one char, so a multi-byte character appears as several
             // separate characters.
             while((data=bufIn.read()) != -1)
                 System.out.print((char)data);
  
         }
         catch(MalformedURLException ex)
         {
             System.out.println(ex);
         } 
	}
	
	private static void addeBayAPIHeaders(HttpsURLConnection connection, String devId, String appId, String certId, String compatibilityLevel,
			String apiVerb, String siteId, String detailLevel) {
		// The session certificate joins the three ids with semicolons; for example, ids D, A and C
		// give D;A;C.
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
	
	private static String buildeBayGetOfficialTime(String errorLevel, String apiVerb, String detailLevel, String siteId) {
		return "<ErrorLevel>" + errorLevel + "</ErrorLevel>\r\n" +
				"<Verb>" + apiVerb + "</Verb>\r\n" +
				"<DetailLevel>" + detailLevel + "</DetailLevel>\r\n" +
				"<SiteId>" + siteId + "</SiteId>\r\n" +
				"</request>";
	}
}
