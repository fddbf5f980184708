/*
 * Uploads a configured website from a Firebird company database: the constructor opens a
 * persistence manager, initialise looks up the website id when none was given, and run reads that
 * website's row and passes its URL and folder to Uploader. run throws unless initialise succeeded,
 * so the call order is constructor, optional setMysqlDatabaseName, initialise, then run.
 */
package co.obvanex.model.webservice;

import co.obvanex.model.website.utils.Uploader;

import java.util.Hashtable;

public class WMIUploadToWebsite extends WebserviceModelImplementation {

	//private / protected / public class variables
	boolean fullUpload; 
	String mysqlDatabaseName = null; 
	
	public WMIUploadToWebsite(String fbDatabaseName, int websiteId, boolean fullUpload) throws Exception {
		try {
			setupPM(fbDatabaseName);
			
			this.fullUpload = fullUpload;
			this.websiteId = websiteId;
		} catch (Exception ex) {
			// If setup or the assignments fail, any connection already opened is closed before the
			// exception is rethrown.
			teardownPM();
			throw ex;
		}
	}		

	public boolean initialise() throws Exception {
		boolean success = true;

		// A positive id from the constructor is used as given; zero or negative triggers the
		// lookup, which throws when no website row qualifies.
		if (websiteId <= 0) {
			success &= setWebsiteIdService(WEBSERVICE_KEY_WEB_UPLOAD_SERVICE, mysqlDatabaseName);
		}

		setInitialised(success);
		
		return success;
	}	

	public void setMysqlDatabaseName(String name) {
		mysqlDatabaseName = name;
	}
	
	public void run() throws Exception {		
		if (!isInitialised()) {
			throw new Exception("Service has not successfully initialised. Exiting.");
		}		
		
		if (websiteId > 0) {
			//get website details
			String aliasPrefix = pm.getWebsite().getAlias() + ".";
			// Columns are keyed by alias-qualified names, e.g. an alias of "w" gives the key
			// "w.website_url".
			Hashtable websiteRow = pm.getWebsite().getRow(websiteId);
			// A missing or empty row makes run return without uploading or reporting anything.
			if (websiteRow != null && websiteRow.size() > 0) {
				String websiteURL = (String) websiteRow.get(aliasPrefix + "website_url");
				String applicationFolder = (String) websiteRow.get(aliasPrefix + "application_folder");
				
				String dbUserName = WEB_DB_USER_NAME;
				String dbUserPassword = WEB_DB_USER_PASSWORD;
				
				// The password is printed as a mask rather than its value.
				System.out.println("uploader.upload(null, pm, " + 
						websiteId + "," + 
						dbUserName + "," + 
						"****" + "," + 
						websiteURL + "," + 
						applicationFolder + "," + 
						fullUpload + "," +
						"true"
						);
				
				Uploader uploader = new Uploader();
				uploader.upload(null, pm, websiteId, dbUserName, dbUserPassword, websiteURL, applicationFolder, fullUpload, true);
			}
		}
	}
}
