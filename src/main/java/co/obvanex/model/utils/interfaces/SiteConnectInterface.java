package co.obvanex.model.utils.interfaces;

import co.obvanex.interconnect.ReportsScheduler;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.helpers.FileHelper;
import co.obvanex.persistence.SystemOption;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.swing.JTextArea;

public class SiteConnectInterface {
	
	public static boolean paused = false;//Tracks whether we think the app is paused, so pause/resume requests are not sent twice
	private static final Set<String> pausedFeeds = new HashSet<String>();//Channels whose feed we think is paused
	
	 public static  int DEFAULT_SITECONNECT_SOCKET = 7527;
	 public static final int 	SITECONNECT_SOCKET_HANDHELD = 7537;
	 public static final int 	TILL_SOCKET = 7526;
	 public static final int 	BO_SOCKET = 7525;
	 public static final int    SYSUPD_SOCKET = 7528;
	 public static final int 	SITECONNECT_SOCKET_TIMEOUT_MILLIS = 30; //connect timeout
	
	public static final String SOCKET_RESPONSE_OK = "OK";
	public static final String SOCKET_RESPONSE_ERROR = "ERROR";
	public static final String SOCKET_RESPONSE_IMMEDIATE_CLOSE = "CLOSE";
	public static final String SOCKET_RESPONSE_NOT_RECOGNISED = "Command not recognised";
	
	//Properties specifically for the InterConnect application
	public static final String WEB_LOGON_INI_FILE = "ic.ini";
	
	public static final String IC_PROPERTY_WEBSITE_ID = "WI";
	public static final String IC_PROPERTY_USER_NAME = "UI";
	public static final String IC_PROPERTY_PASSWORD = "UP";
	public static final String IC_PROPERTY_FTP_VERIFY = "FTPVerify";
	public static final String IC_PROPERTY_WAIT_FOR_COMPRESSION = "OnResyncWaitForCompressedFile";
	public static final String IC_PROPERTY_NUMBER_OF_5_SECOND_INTERVALS_BETWEEN_SYNC = "Num5SecondIntervalsBetweenSync";
	public static final String IC_PROPERTY_DBNAME = "dbname";
	public static final String IC_PROPERTY_PORT = "port"; //socket port that app listens on
	public static final String IC_PROPERTY_ALLOW_LOCAL_DATABASE_CREATION = "AllowLocalDatabaseCreation";
	public static final String IC_PROPERTY_LOOP_MULTI_CONFIGS_FOLDERNAME = "LoopMultiConfigsFolderName";
	public static final String IC_PROPERTY_MAGENTO_WEBSERVICE_USER_NAME = "MagentoWebserviceUsername";
	public static final String IC_PROPERTY_MAGENTO_WEBSERVICE_PASSWORD = "MagentoWebservicePassword";
	public static final String IC_PROPERTY_MAGENTO_DB_PASSWORD = "MagentoDBPassword";
	public static final String IC_PROPERTY_CHANNEL_ADDITIONAL_LOGGING = "ChannelAdditionalLogging";
	public static final String IC_PROPERTY_USE_EBAY_SANDBOX = "UseEbaySandbox";
	public static final String IC_PROPERTY_ENABLE_MULTICHANNEL_DEBUG = "EnableMultichannelDebug";
	public static final String IC_PROPERTY_SALESFORCE_RECEIVE_ORDERS_STAGE_NAME = "SalesForceReceiveOrdersStageName";
	public static final String IC_PROPERTY_SALESFORCE_RECEIVE_CUSTOMERS_STAGE_NAME = "SalesForceReceiveCustomersStageName";
	public static final String IC_PROPERTY_DOWNLOAD_ORDERS_FROM_ADDITIONAL_AMAZON_MARKETPLACE = "DownloadOrdersFromAdditionalAmazonMarketPlaces";
	public static final String IC_PROPERTY_MAGENTO_DOWNLOAD_ORDERS_FROM_NUMBER_OF_DAYS = "DownloadMagentoOrdersForThePastNumberOfDays";
	public static final String IC_PROPERTY_FC_VOID_NUMHOURS = "FulfilmentCentreNumHoursUntilVoid";
	public static final String IC_PROPERTY_SYNC_THIRED_PARTY_STOCK_QTY = "SyncThirdPartyStockQty";
	
	public static final String SOCKET_REQUEST_FEED_PAUSE = "FEEDPAUSE";
	public static final String SOCKET_REQUEST_FEED_START = "FEEDSTART";
	
	/**
	 * Static initialisers run in textual order, so this call runs before the line below. That line
	 * then sets siteConnectPort back to null, so the next getSiteConnectPort call reads ic.ini
	 * again. SITECONNECT_SOCKET keeps the value found here. DEFAULT_SITECONNECT_SOCKET must stay
	 * above this line, or it would still be 0 when this call reads it.
	 */
	public static int SITECONNECT_SOCKET = getSiteConnectPort(); //port read from ic.ini, or the default
	public static Integer siteConnectPort = null;
	
	public static final String SOCKET_REQUEST_SHUTDOWN = "SHUTDOWN";
	public static final String SOCKET_REQUEST_SHUTDOWN_IMMEDIATE = "IMMEDIATESHUTDOWN";
	public static final String SOCKET_REQUEST_PAUSE = "PAUSE";
	public static final String SOCKET_REQUEST_RESUME = "RESUME";
	public static final String SOCKET_REQUEST_EOS = "EOS";
	public static final String SOCKET_REQUEST_ISALIVE = "ISALIVE";
	public static final String SOCKET_REQUEST_ISBLOCKED = "ISBLOCKED";
	public static final String SOCKET_REQUEST_ISUPGRADEOUTSTANDING = "ISUPGRADEOUTSTANDING";
	public static final String SOCKET_REQUEST_IMPORT = "IMPORT";
	public static final String SOCKET_REQUEST_IMPORTPO = "IMPORTPO";
	public static final String SOCKET_REQUEST_IMPORTSO = "IMPORTSO";
	public static final String SOCKET_REQUEST_IMPORTPOGOODSIN = "IMPORTPOGOODSIN";
	public static final String SOCKET_REQUEST_IMPORTSTOCKTAKE = "SETSTOCKTAKE";
	public static final String SOCKET_REQUEST_BLACKBOX_PREVALIDATEARTICLES = "BLACKBOXPREVALIDATEARTICLES";
	public static final String SOCKET_REQUEST_BLACKBOX_IMPORT = "BLACKBOXIMPORT";
	public static final String SOCKET_REQUEST_IMPORTSTATUSREQUEST = "IMPORTSTATUSREQUEST";
	
	public static String sendRequest(String requestString, boolean awaitResult)
	{
		// Uses the port fixed at class load. Later edits to ic.ini do not change it.
		return sendRequest(requestString, awaitResult, SITECONNECT_SOCKET);
	}
	
	public static String sendRequest(String requestString, boolean awaitResult, int socket)
	{
		return sendRequest(new String[] {requestString,}, awaitResult, socket);
	}
	public static String sendRequest(String[] requestStrings, boolean awaitResult, int socket)
	{
		return sendRequest(requestStrings, awaitResult, socket, null);
	}
	/**
	 * If awaitResult is set it will read a result after each request, else it will not try to read a result. Returns the last result read.
	 */
	public static String sendRequest(String[] requestStrings, boolean awaitResult, int socket, JTextArea console)
	{
		// Stays "" if nothing is read or any step throws. It becomes null if the other side closes
		// before sending a line.
		String result = "";
		Socket clientSocket = null;
		
		ExceptionManager.writeToAuditLog("SiteConnectInterface. sendRequest. 10: ");

		try {
			ExceptionManager.writeToAuditLog("SiteConnectInterface. sendRequest. 20: ");
			clientSocket = new Socket();
			try
			{
				ExceptionManager.writeToAuditLog("SiteConnectInterface. sendRequest. 30: ");
				// With awaitResult, a reply slower than 650 ms makes readLine throw. That is caught
				// below and logged, and the result stays "" or keeps the previous reply. The
				// connect timeout is only 30 ms, so this suits a local listener only.
				clientSocket.setSoTimeout(650);//Read timeout of 650 milliseconds, as InternetClock's socket reads
			}
			catch(SocketException se)
			{
				//continue without the timeout.
			}
			ExceptionManager.writeToAuditLog("SiteConnectInterface. sendRequest. 40: ");
			clientSocket.connect(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), socket), SITECONNECT_SOCKET_TIMEOUT_MILLIS);
			ExceptionManager.writeToAuditLog("SiteConnectInterface. sendRequest. 50: ");
			
			//Send each request string, one per line
			for(int i = 0; i < requestStrings.length; i++)
			{
				// Once the socket is closed, the remaining request strings are skipped without
				// error.
				if(clientSocket != null && !clientSocket.isClosed())
				{
					clientSocket.getOutputStream().write((requestStrings[i] + "\r\n").getBytes());
					clientSocket.getOutputStream().flush();
					if(awaitResult)
					{
						BufferedReader in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
						result = in.readLine();
					}
				}
			}
			ExceptionManager.writeToAuditLog("SiteConnectInterface. sendRequest. 60: ");
		}
		catch(Exception e)
		{
			ExceptionManager.writeToErrorLog(e);
		}
		finally
		{
			if(clientSocket != null)
			{
				// Each step has its own catch, so a failure in one still lets the socket close.
				try{clientSocket.shutdownInput();}catch(Exception e){}
				try{clientSocket.shutdownOutput();}catch(Exception e){}
				try{clientSocket.close();}catch(Exception e){}
			}
		}
		ExceptionManager.writeToAuditLog("SiteConnectInterface. sendRequest. 70: ");
		return result;
	}
	
	
	/**
	 * If the request contains a "[$DB]name:" parameter, the parameter is removed from the request and the config file in
	 * "configRegistry" whose "Company Unique Name" matches the name is copied to "configuration.tex".
	 * The previous "configuration.tex" is kept as "configuration_multiconfig_prev.tex".
	 * 
	 * @param string
	 * @return the request without the database parameter
	 * @throws IOException
	 * @throws Exception
	 */
	public static String copyInRelevantConfigForGivenDatabase(String string) throws IOException, Exception
	{
		int idx = string.indexOf("[$DB]");
		if(idx > -1)
		{
			// configuration.tex is copied aside and deleted only once a matching config is found.
			// On a later exception no configuration.tex is left, only this copy.
			File f = new File("configuration.tex".replace(".tex", "_multiconfig_prev.tex"));//Keep a copy just in case!
			if(f.exists()) f.delete();//Get rid of old copy.
			if(f.exists())
			{
				throw new Exception("Cannot delete existing configuration_multiconfig_prep.tex file, exiting as a precaution.");
			}
			
			// For "IMPORT[$DB]shopA:rest" this gives "[$DB]shopA:", and databaseParam below is
			// "shopA", so "IMPORTrest" is returned. If no ':' follows "[$DB]", indexOf returns -1
			// and substring throws. replace removes every occurrence of the parameter, not just
			// the first.
			String databaseParamToRemove = string.substring(idx, string.indexOf(":", idx+1)) + ":";
			String databaseParam = string.substring(idx+5, string.indexOf(":", idx+1));//A database name used to pick a config file, not a file name
			System.out.println("databaseParam: " + databaseParam);
			string = string.replace(databaseParamToRemove, "");

			//Now iterate through configRegistry and find the file whose "Company Unique Name" equals the database name.
			File chosenConfigFile = null;//Will result in exception if couldn't find matching file in configRegistry
			File configRegistryFolder = new File("configRegistry");
			if(configRegistryFolder.exists())
			{
				// The first file whose name matches wins. listFiles gives no guaranteed order, so
				// duplicate names in configRegistry pick an arbitrary file.
				for(File file : configRegistryFolder.listFiles())
				{
					//Open the config file and pick out the company name.
					String config = FileHelper.readFileToString(file);
					String companyName = SystemOption.getConfigToken("name=\"Company Unique Name\"", config);
					System.out.println("companyName: " + companyName);
					if(companyName.equalsIgnoreCase(databaseParam))
					{
						chosenConfigFile = file;//We've found our file!
						break;
					}
				}
				
				if(chosenConfigFile != null)
				{
					System.out.println("chosenConfigFile: " + chosenConfigFile.getAbsolutePath());
					//Now rename the current configuration.tex to configuration_multiconfig_prev.tex
					FileHelper.fileCopy(new File("configuration.tex"), f);
					
					(new File("configuration.tex")).delete();
					
					if((new File("configuration.tex")).exists())
					{
						throw new Exception("Cannot rename existing configuration.tex file, exiting as a precaution.");
					}
					
					FileHelper.fileCopy(chosenConfigFile, new File("configuration.tex"));
					if(!(new File("configuration.tex")).exists())//Has the copy worked?
					{
						throw new Exception("Could not copy " + chosenConfigFile.getAbsolutePath() + " to " + new File("configuration.tex") + ". Exiting as a precaution.");
					}
					//Security check to ensure we have got the right file:
					{
						// Re-reads the copied file rather than trusting the copy call, so a
						// partial or wrong copy stops here.
						String config = FileHelper.readFileToString(new File("configuration.tex"));
						String companyNameCheck = SystemOption.getConfigToken("name=\"Company Unique Name\"", config);
						if(!companyNameCheck.equalsIgnoreCase(databaseParam))
						{
							throw new Exception("After copying the selected configuration file, " + chosenConfigFile.getAbsolutePath() + ", the company name did not match " + databaseParam + ". Exiting as a precaution. ");
						}
					}
				}
				else
				{
					throw new Exception("No configuration file found containing " + databaseParam);
				}
			}
		}
		return string;
	}
	
	
	public static String sendRequest(String requestString)
	{
		// Always waits for one reply line.
		return sendRequest(requestString, true);
	}
	
	
	public static String shutDown(boolean waitForCompletion)
	{
		// Cleared whatever the outcome of the request, since a shut-down app is not paused.
		paused = false;//Keep the paused flag in sync with InterConnect.
		return sendRequest(SOCKET_REQUEST_SHUTDOWN, waitForCompletion);
	}
	
	public static void pause(boolean waitForCompletion)
	{
		if(paused) return;//Already paused
		// Set after sending. With awaitResult, a failed or timed-out request leaves the flag
		// clear; without it a failure cannot be seen, so the app is taken as paused.
		String res = sendRequest(SOCKET_REQUEST_PAUSE, waitForCompletion);
		paused = !waitForCompletion || (res != null && !res.isEmpty() && !res.equals(SOCKET_RESPONSE_ERROR));
	}
	
	
	public static void resume(boolean waitForCompletion)
	{
		if(!paused) return;//Not paused
		paused = false;
		sendRequest(SOCKET_REQUEST_RESUME, waitForCompletion);
	}
	
	public static void feedPause(boolean waitForCompletion, String channel)
	{
		if(!pausedFeeds.add(channel)) return;//Already paused
		sendRequest(SOCKET_REQUEST_FEED_PAUSE+","+channel, waitForCompletion);
	}
	
	
	public static void feedStart(boolean waitForCompletion, String channel)
	{
		if(!pausedFeeds.remove(channel)) return;//Not paused
		sendRequest(SOCKET_REQUEST_FEED_START+","+channel, waitForCompletion);
	}
	
	
	public static void endOfSession(boolean waitForCompletion)
	{
		//If InterConnect is not currently alive, start it and wait for it to become alive before sending the request
		try
		{
			if(!isAlive())
			{
				// Waits up to about 31 seconds plus one more. EOS is sent below even if the app
				// never answered, and exceptions from the launch are printed rather than stopping
				// the EOS.
				Runtime.getRuntime().exec((new File("interconnect.exe")).getAbsolutePath());
				int secondCount = 0;
				while(!isAlive())
				{
					Thread.sleep(1000);
					if(++secondCount > 30)break;//Give up after 30 seconds
				}
				Thread.sleep(1000);//Give it a further one second to allow it to initialise
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		sendRequest(SOCKET_REQUEST_EOS, waitForCompletion);
	}
	
	/**
	 * Returns true if the app answers OK to an ISALIVE request.
	 */
	public static boolean isAlive()
	{
		try
		{
			// Any reply later than the 650 ms read timeout counts as not alive.
			String res = sendRequest(SOCKET_REQUEST_ISALIVE, true);
			if(res != null && res.equals(SOCKET_RESPONSE_OK))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		catch(Exception e)
		{
			return false;
		}
	}
	
	/**
	 * Returns false if the app answers an ISBLOCKED request with anything other than Y, true otherwise.
	 */
	public static boolean isBlocked()
	{
		try
		{
			String res = sendRequest(SOCKET_REQUEST_ISBLOCKED, true);
			// sendRequest catches its own exceptions and returns "", so a refused or timed-out
			// request returns false here. Only a null reply, from the peer closing without a line,
			// returns true without a "Y".
			if(res != null && !res.equals("Y"))
			{
				return false;
			}
			else
			{
				return true;
			}
		}
		catch(Exception e)
		{
			return false;
		}
	}
	
	/**
	 * Returns true if the app answers Y to an ISUPGRADEOUTSTANDING request.
	 */
	public static boolean isUpgradeOutstanding()
	{
		try
		{
			// A timeout or no listener gives "" here, so the result is false.
			String res = sendRequest(SOCKET_REQUEST_ISUPGRADEOUTSTANDING, true);
			if(res != null && res.equals("Y"))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		catch(Exception e)
		{
			return false;
		}
	}

	//Obtains the port from ic.ini, falling back to the default
	public static int getSiteConnectPort()
	{
		// Cached after the first successful read, but the static initialiser order leaves this
		// null once class loading ends.
		if(siteConnectPort != null) return siteConnectPort;

		siteConnectPort = new Integer(DEFAULT_SITECONNECT_SOCKET);//If not explicitly found
		Properties iniFile = null;
		
		try
		{
			iniFile = ReportsScheduler.readIniFile(WEB_LOGON_INI_FILE);
		}
		catch(Exception e1)
		{
			e1.printStackTrace();
		}
		if(iniFile != null)
		{
			if(iniFile.getProperty(IC_PROPERTY_PORT) != null)
			{
				try
				{
					// A non-numeric port value is printed and the default kept.
					siteConnectPort = new Integer(Integer.parseInt(iniFile.getProperty(IC_PROPERTY_PORT)));
				}
				catch(Exception e)
				{
					e.printStackTrace();
					//continue - leave port unchanged
				}
			}
		}
		System.out.println("siteConnectPort: " + siteConnectPort);
		return siteConnectPort;
	}
}
