/*
 * Command-line program that sends one ValidateTestUserRegistration request as an XML POST, saves a
 * copy of the request body to ebaySend.txt and prints the response. The host, ids and token come
 * from ebaykey.properties under HostURL, DeveloperId, ApplicationId, CertificateId and token. The
 * response text is also passed to ExceptionManager as an Exception message. Failures during the
 * call go to ExceptionManager.handleException before they are printed.
 */
package co.obvanex.model.utils.ebay;

import co.obvanex.model.utils.ExceptionManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;

public class APIValidateTestUserReg {
	public static void main(String[] args) throws IOException
	{
		String targetURL,devId,appId,certId,apiVerb,compatibilityLevel,errorLevel,siteId,detailLevel,token;
		Properties keys = new Properties();
		
		// Load failures are printed and the run continues with empty properties, which leaves the
		// values null.
		try (FileInputStream keyFile = new FileInputStream("ebaykey.properties"))
		{
			keys.load(keyFile);
		}
		catch(IOException e)
		{
			System.out.println(e);
		}
		
		targetURL = keys.getProperty("HostURL");
		devId = keys.getProperty("DeveloperId");
		appId = keys.getProperty("ApplicationId");
		certId = keys.getProperty("CertificateId");
		apiVerb = "ValidateTestUserRegistration";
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
             
             // Must come before getOutputStream, which connects; header changes after that throw
             // IllegalStateException.
             addeBayAPIHeaders(connection,devId, appId, certId, compatibilityLevel, apiVerb, siteId, detailLevel);
             
             String eBayXML = buildBaseXML(token) + buildValidateTestUserRegistration(errorLevel,apiVerb,detailLevel,siteId);

             OutputStream output = connection.getOutputStream();

             PrintStream pout = new PrintStream(output);
             // createNewFile does nothing if the file already exists, and FileWriter then
             // truncates it, so the file holds only the latest request body.
             File ebayFile = new File("ebaySend.txt");
             ebayFile.createNewFile();
             FileWriter fileout = new FileWriter(ebayFile);
             fileout.write(eBayXML);
             fileout.close();
             
             // The file is written before sending, so it exists even if the request then fails.
             pout.print(eBayXML);
             pout.close();

             // Sends the request and waits; any IOException here is caught by the Exception
             // handler below.
             InputStream input = connection.getInputStream();
             
             input.toString();
             
             BufferedInputStream bufIn = new BufferedInputStream(input);
             StringBuffer sb = new StringBuffer();
             int data;
             // Collects the whole response first, one byte per char, so it can be passed on and
             // printed as a single string.
             while((data=bufIn.read()) != -1)
             {
            	 sb.append((char)data);
             }
             
             // The response is always passed as an Exception message with a null first argument,
             // whether or not it reports an error.
             ExceptionManager.handleMessageOnlyException(null, new Exception(sb.toString()));
             System.out.println(sb);
  
         }
         catch(MalformedURLException ex)
         {
        	 // The malformed URL error is passed on with its message before the short console
        	 // notice.
        	 ExceptionManager.handleException(null, new Exception("URL format error: " + ex.getMessage()));
             System.out.print("URL format error");
         } 
		 catch (Exception ex1)
		{
        	 ExceptionManager.handleException(null, ex1);
        	 ex1.printStackTrace();
		}
	}
	
	private static void addeBayAPIHeaders(HttpsURLConnection connection, String devId, String appId, String certId, String compatibilityLevel,
			String apiVerb, String siteId, String detailLevel) {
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
	
	/**
	 * Closes the request element opened by buildBaseXML, so it must follow that text in the body.
	 */
	private static String buildValidateTestUserRegistration(String errorLevel, String apiVerb, String detailLevel, String siteId) {
		return "<ErrorLevel>" + errorLevel + "</ErrorLevel>\r\n" +
		"<Verb>" + apiVerb + "</Verb>\r\n" +
		"<DetailLevel>" + detailLevel + "</DetailLevel>\r\n" +
		"<SiteId>" + siteId + "</SiteId>\r\n" +
		"</request>";
	}
}
