/*
 * Downloads the payment provider's currency-rate listing for one installation id, keeps it as
 * Properties, and sets worldPayCalendar from the server time given in the response. The
 * constructor does the first read. After that, getProperty, getDate and getWorldPayCalendar each
 * compare the current time with nextUpdateMillis and call readRates again once that time has
 * passed. A successful read schedules the next one 24 hours later, while a failed read makes the
 * next access retry. The two static fetch methods are public line-by-line URL readers.
 */
package co.obvanex.model.website;

import co.obvanex.persistence.utils.PersistenceCalendar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.security.Security;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.TimeZone;

public class WorldPayHelper implements Serializable{
	private static final long serialVersionUID = -1437782504144312166L;
	
	/**
	 * Property names for use with getProperty; asking for a name that is missing from the loaded
	 * response returns null.
	 */
	public static final String PROPERTY_USD_GBP = "USD_GBP";

	public static final String PROPERTY_USD_EUR = "USD_EUR";

	public static final String PROPERTY_rateDateString = "rateDateString";

	public static final String PROPERTY_USD_USD = "USD_USD";

	public static final String PROPERTY_allRatesCurrent = "allRatesCurrent";

	public static final String PROPERTY_rateDateMillis = "rateDateMillis";

	/**
	 * The installation id is appended to this base to form the request.
	 */
	public static final String RATES_URL = "https://select.worldpay.com/wcc/info?op=rates&instId=";
	private String paymentProviderInstallationId;
	private Properties props;
	private PersistenceCalendar worldPayCalendar = new PersistenceCalendar();

	/**
	 * Both fields hold epoch milliseconds; nextUpdateMillis is the earliest time at which a getter
	 * triggers another readRates.
	 */
	private long lastUpdateMillis;
	private long nextUpdateMillis;
	
	public WorldPayHelper(String worldpayInstallationId, boolean startTimer) throws IOException{
		// Registers the platform's SunJSSE provider before the first HTTPS fetch; if that provider
		// is already installed, the call leaves it as it is.
		Security.addProvider(Security.getProvider("SunJSSE"));
		paymentProviderInstallationId = worldpayInstallationId;
		// readRates catches its own failures, so construction completes even when the first fetch
		// fails, and props then stays null.
		readRates();
	}

	private boolean readRates()  {
		// connect to Worldpay and get some information
		// Return true or false to indicate if the read was sucessfull
		try{
			// The fetch runs before props is replaced, so a failed download leaves the rates
			// loaded earlier in place.
			StringBuffer content = fetchHttpsURL(RATES_URL+paymentProviderInstallationId);
			props = new Properties();   
			final StringReader sr = new StringReader(content.toString());
			// Wraps the string in the InputStream that Properties.load expects; read returns -1
			// once the StringReader is exhausted, which ends the load. load treats lines starting
			// with # as comments.
			props.load(new InputStream() {
				public int read() throws IOException {
					return sr.read();
				};
			});
			// If parsing the server time throws, the rates are already loaded, but the catch marks
			// the read as failed, so the next access fetches again.
			syncClockWithWorldPayClock(content);
			PersistenceCalendar gc = new PersistenceCalendar();
			lastUpdateMillis = gc.getTimeInMillis(); 
			gc.add(GregorianCalendar.HOUR, 24);
			nextUpdateMillis = gc.getTimeInMillis(); 
			return true;
		}catch(Exception e){
			// on failure the next access tries again
			lastUpdateMillis = (new PersistenceCalendar()).getTimeInMillis();
			// Setting the next update time to now means the very next getter call retries the
			// fetch.
			nextUpdateMillis = lastUpdateMillis;
			return false;
		}
	}
	
	private void syncClockWithWorldPayClock(StringBuffer content) throws ParseException {
		if (content==null || content.toString().trim().equals("")) return;
		//gets the worldpay server time from the returned HTTP response
		int datePosFrom = content.toString().substring(2, content.toString().length()).indexOf("#");
		// datePosTo is the length of the date text, measured up to the next newline.
		int datePosTo = content.toString().substring(datePosFrom + 3, content.toString().length()).indexOf("\n");
		String dateString = content.toString().substring(datePosFrom + 3, datePosFrom + 3 + datePosTo);
		
		// The pattern expects a day name, month name, day, time, zone and year, read as GMT; text
		// that does not match throws a ParseException back to readRates.
		SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM d HH:mm:ss z yyyy");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		Date worldpayDate = sdf.parse(dateString);
		worldPayCalendar.setTime(worldpayDate);
		worldPayCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	public static StringBuffer fetchHttpsURL(String URLString) throws IOException{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		StringBuffer retVal = new StringBuffer();
		
	    // This system property is process-wide, not local to this call.
	    System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
		URL theURL = new URL(URLString);

		URLConnection connection = theURL.openConnection();
		// The connect timeout is 10 seconds and the read timeout 30 seconds; when either expires,
		// an IOException reaches the caller.
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(30000);
		BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		try{
			String line;
			int maxLoop = 999999;
			int loopCount = 0;
			while ((line = in.readLine())!=null){ 
				pw.println(line);
				// loopCount is tested before it is incremented, after each line is written, so the
				// loop stops after at most 1,000,001 lines.
				if (loopCount++ > maxLoop) break;
			}
			// println ends each line with the platform line separator, not with the original line
			// ending.
			retVal = new StringBuffer(sw.toString());
		}finally{
			in.close();	
		}
	return retVal;
	}
	
	/**
	 * Uses the same reading loop as fetchHttpsURL. An IOException is printed and rethrown, while
	 * any other exception, such as getContent returning something other than an InputStream, is
	 * printed and the method returns null.
	 */
	public static String fetchHttpURL(String urlString) throws IOException{
		String result = null;

		try{
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			
			URL url = new URL(urlString);						
			URLConnection connection = url.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			InputStream content = (InputStream)connection.getContent();						
			BufferedReader in = new BufferedReader (new InputStreamReader(content));
			
			try{
				String line;
				int maxLoop = 999999;
				int loopCount = 0;
				
				while ((line = in.readLine())!=null){
					pw.println(line);
					if (loopCount++ > maxLoop) break;
				}
				result = sw.toString();
			}finally{
				// Errors while closing are ignored, so they cannot replace the result or an
				// exception already in flight.
				try{in.close();}catch(Exception e){}
				try{pw.close();}catch(Exception e){}
				try{sw.close();}catch(Exception e){}				
				try{content.close();}catch(Exception e){}
			}
		}catch(IOException ee){
			ee.printStackTrace();
			throw ee;			
		}catch(Exception ee){
			ee.printStackTrace();
		}
		return result;
	}
	
	public String getProperty(String property) throws IOException  {
		// Once the scheduled time has passed, the rates are read again before this call answers.
		if (new PersistenceCalendar().getTimeInMillis() >= nextUpdateMillis) {
			readRates();
		}
		// props is null only when no fetch has succeeded yet, and in that case every property
		// reads as null.
		return props == null ? null : props.getProperty(property);
	}
	
	public Date getDate() {
		if (new PersistenceCalendar().getTimeInMillis() >= nextUpdateMillis) {
			readRates();
		}
		return worldPayCalendar.getTime();
	}

	/**
	 * Returns the field itself, so changes a caller makes show up in later getDate results until
	 * the next successful sync.
	 */
	public PersistenceCalendar getWorldPayCalendar() {
		if (new PersistenceCalendar().getTimeInMillis() >= nextUpdateMillis) {
			readRates();
		}
		return worldPayCalendar;
	}
}
