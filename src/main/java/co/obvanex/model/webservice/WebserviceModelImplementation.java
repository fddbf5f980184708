/*
 * Shared base for the web service jobs: it opens a PersistenceManager on a company database,
 * resolves which site, till or website a service key maps to, and collects messages in
 * outputString for monitoring. Subclasses implement initialise and run, while the lookup helpers
 * here record a message in outputString and then throw. runGeneratorandTriggerCheck fixes ids,
 * applies trigger rules and grants IRWEBSERVICE rights; a static flag lets only one thread run it
 * at a time, and a per-instance flag stops the same object repeating it. The static get*Value
 * helpers read Hashtable fields and fall back to defaults on missing or bad values.
 */
package co.obvanex.model.webservice;

import co.obvanex.interconnect.HostedDbRules;
import co.obvanex.model.utils.helpers.FileHelper;
import co.obvanex.model.website.flightdeck.FlightDeckUtils;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.SystemOption;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

public abstract class WebserviceModelImplementation {
	//private / protected / public class variables
	public PersistenceManager pm = null; 
	/**
	 * Set through setInitialised by subclass initialise; the subclass run shown refuses to proceed
	 * while it is false.
	 */
	public boolean initialised = false; 

	public String companyName = null; 

	int siteId = 0;
	int tillId = 0; 
	int websiteId = 0; 

	/**
	 * Accumulates every writeOutput message, one per line ending in CRLF, and is read back via
	 * getOutputString.
	 */
	StringBuffer outputString = new StringBuffer(); 

	public boolean isInitialised() {
		return initialised;
	}

	public void setInitialised(boolean initialised) {
		this.initialised = initialised;
	}

	/**
	 * Only closes the connection; pm itself stays set, and close failures are printed rather than
	 * thrown.
	 */
	public void teardownPM() {
		try {
			if (pm != null && pm.getConnection() != null) {
				pm.getConnection().close();
			}					
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void setupPM(String companyName) throws SQLException, InstantiationException, IllegalAccessException, Exception {
		this.companyName = companyName;
		pm = getPm(companyName);
	}
	
	public static PersistenceManager getPm(String companyName) throws SQLException, InstantiationException, IllegalAccessException, Exception {
		Connection conn = null;
		
		// Normalises the name, e.g. "shop.fdb" becomes "SHOP", before the connection lookup.
		companyName = companyName.toUpperCase();
		companyName = companyName.replace(".FDB", "");

		PersistenceManager pm = new PersistenceManager(false);
		pm.setHostedApplication(false); 
		pm.setPartialInitialisationOnly(true); 
		pm.setImportService(true); 
		conn = FlightDeckUtils.getConnection(companyName, false);
		try {
			// With auto-commit off, work done through pm stays uncommitted until pm.commit, as
			// runGeneratorandTriggerCheck does.
			conn.setAutoCommit(false);
			pm.setConnection(conn);
			pm.initialise("");
			SystemOption systemOption = new SystemOption("");
			pm.setSystemOption(systemOption);
		} catch (Exception e) {
			// The connection is closed here on failure because the caller never receives pm and so
			// cannot close it.
			try {
				conn.close();
			} catch (SQLException closeEx) {
				//ignore close failures
			}
			throw e;
		}
		
		return pm;
	}

	/**
	 * Per instance: once true, this object skips the generator check on later calls.
	 */
	boolean hasRunGeneratorCheck = false; 
	/**
	 * Shared by all instances and threads; true while some thread holds the generator check.
	 */
	public static volatile boolean currentlyRunningGeneratorCheck = false;

	/**
	 * Test-and-set under the class lock, so only the one caller that flips the flag from false to
	 * true gets true.
	 */
	private static synchronized boolean claimGeneratorCheck() {
		if (currentlyRunningGeneratorCheck) {
			return false;
		}
		currentlyRunningGeneratorCheck = true;
		return true;
	}
	public abstract boolean initialise() throws Exception; 	
	public abstract void run() throws Exception; 	
	
	// the web database's user, -Dir.ws.webdb.user and -Dir.ws.webdb.password on this machine
	protected static String WEB_DB_USER_NAME = System.getProperty("ir.ws.webdb.user", "YOUR_DB_USER"); 
	protected static String WEB_DB_USER_PASSWORD = System.getProperty("ir.ws.webdb.password", "YOUR_DB_PASSWORD"); 
	
	public static String WEBSERVICE_KEY_IMPORT_SERVICE = "IRWS-IMP01"; 
	public static String WEBSERVICE_KEY_WEB_UPLOAD_SERVICE = "IRWS-WU01"; 

	//used for throwing an exception while still allowing message to be picked up in the inbox for monitoring purposes
	public void writeOutput(Exception e, boolean throwException) throws Exception {
		// The flag is not consulted: the message is recorded and e is always rethrown.
		writeOutput(e.getMessage(), false); 
		throw e; 
	}

	//used for throwing an exception while still allowing message to be picked up in the inbox for monitoring purposes
	public void writeOutput(String output, boolean throwAsException) throws Exception {
		try {
			if (outputString != null) {
				outputString.append(output); 
				outputString.append("\r\n"); 
			}			
		} catch (Exception ex) {
			throw ex; 
		}

		// Recording happens first, so the message stays in outputString for monitoring even when
		// the exception propagates.
		if (throwAsException) {
			throw new Exception(output); 
		}
	}

	public boolean checkSiteAndTillExists(int siteId, int tillId) throws Exception {
		boolean success = true; 
		boolean siteExists = false; 
		boolean tillExists = false; 

		Connection conn = null;

		Statement stmt = null;
		try {		
			conn = pm.getConnection();
			stmt = conn.createStatement();
			String sql = "select count(*) from site s where s.site_id = " + siteId; 
			ResultSet rs = stmt.executeQuery(sql); 
			// count(*) returns a single row; a zero count leaves the flag false.
			if (rs.next() && rs.getInt(1) > 0) {
				siteExists = true; 
			}
			sql = "select count(*) from till t where t.till_id = " + tillId; 
			rs = stmt.executeQuery(sql); 
			if (rs.next() && rs.getInt(1) > 0) {
				tillExists = true; 
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex; 
		} finally {
			try {
				if (stmt != null) {
					stmt.close(); 
				}
			} catch (Exception ex) {
				//ignore close failures
			}
		}
		// writeOutput is called with throwAsException true, so a missing site throws here and the
		// till check below runs only when the site exists; this method therefore either returns
		// true or throws.
		if (!siteExists) {
			success = false; 
			writeOutput("Site not found with site_id of '" + siteId + "' for " + companyName, true);
		}
		if (!tillExists) {
			success = false; 
			writeOutput("Till not found with till_id of '" + tillId + "' for " + companyName, true);
		}	

		return success; 
	}

	protected boolean setSiteAndTillForService(String serviceKey) throws Exception {
		boolean success = true; 
		//get the site and till id from the till that has created_by set to the service key
		PreparedStatement stmt = null;

		try {
			// Reset first so ids left over from an earlier call cannot satisfy the check below.
			siteId = 0; 
			tillId = 0; 
			stmt = pm.getConnection().prepareStatement("select site_id, till_id from till where created_by = ?");
			stmt.setString(1, serviceKey);

			ResultSet rs = stmt.executeQuery();
			// If several tills carry the key, the last row read wins.
			while (rs.next()) {
				siteId = rs.getInt(1);
				tillId = rs.getInt(2);
			}

			// Both ids must be positive; otherwise no licence till is set up for the key and the
			// method throws.
			if (siteId > 0 && tillId > 0) {
				pm.setSiteId(siteId);	
				pm.setTillId(tillId);			
				success &= checkSiteAndTillExists(siteId, tillId);
			} else {
				throw new Exception("A till license has not been setup correctly for the import service. Please setup and set the created_by column to the import service key '" + serviceKey + "' to identify this as the import license."); 
			}
		} finally {
			try {
				if (stmt != null) {
					stmt.close(); 
				}
			} catch (Exception ex) {
				//ignore close failures
			}
		}

		return success; 
	}
	
	protected boolean setWebsiteIdService(String serviceKey, String mysqlDatabaseName) throws Exception {
		boolean success = true; 
		
		//get the website id from the website entry whose db name is an http url
		Statement stmt = null;

		try {
			stmt = pm.getConnection().createStatement();

			// Takes the first website whose db_name starts with http; with several matches, which
			// row comes first is up to the database because there is no ORDER BY.
			String sql = "select website_id from website where db_name like 'http%'";
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next()) {
				websiteId = rs.getInt(1);
			}

			// When no row matches, websiteId keeps its earlier value, so the method throws only if
			// that value is not positive.
			if (websiteId <= 0) {
				throw new Exception("A website entry has not been setup correctly in the FB db website table for the upload service. Please setup and set the dbname column to the http url pointing at the balancer.xml"); 
			}
			success = true; 
		} catch (Exception ex) {
			// writeOutput records the message in outputString and rethrows ex itself.
			writeOutput(ex, true);
			throw ex; 
		} finally {
			try {
				if (stmt != null) {
					stmt.close(); 
				}
			} catch (Exception ex) {
				//ignore close failures
			}
		}

		return success; 
	}
	
	protected boolean runGeneratorandTriggerCheck(PersistenceManager pm, int siteId, int tillId, boolean testApplyWebserviceTriggerRules, boolean testReverseWebserviceTriggerRules) throws Exception {
		boolean success = true; 
		// Loops until this instance has already run the check or this thread claims the shared
		// flag, sleeping 10 seconds between attempts; an interrupted sleep simply retries.
		while (!hasRunGeneratorCheck() && !claimGeneratorCheck()) {
			//keep going until there is no other generator check running on another thread
			writeOutput("Generator check already running by another thread, waiting 10 seconds then will try again.", false); 		
			try {
				Thread.sleep(10000);
			} catch (Exception ex) {}
		}

		// An instance that has already run the check skips this block and returns true without
		// taking the flag.
		if (!hasRunGeneratorCheck()) {
			success = false;  //only set back to true once every step has completed

			Statement stmt = null;
			try {
				stmt = pm.getConnection().createStatement();

				System.out.println("Next Id and Codes Started.");
				// Id validation is skipped in either test mode, and the reverse test applies the
				// trigger rules with the fourth argument false.
				if (!testApplyWebserviceTriggerRules && !testReverseWebserviceTriggerRules) {
					FileHelper.validateAndFixIds(null, stmt, siteId, tillId, true);
				}
				System.out.println("Next Id and Codes Complete.");

				System.out.println("Trigger Rules Started.");
				if (testReverseWebserviceTriggerRules) {
					HostedDbRules.applyTriggerRules(null, stmt, true, false, null); 
				} else {
					HostedDbRules.applyTriggerRules(null, stmt, true, true, null); 
				}
				System.out.println("Trigger Rules Complete.");
				
				System.out.println("Setting IRWEBSERVICE Permission Started.");
				//give the irwebservice user all permissions to all tables and views
				ArrayList<String> tableNames = new ArrayList<>(); 
				// User tables and views have rdb$system_flag 0; names are collected before
				// granting because re-executing the same Statement closes its open ResultSet.
				String sql1 = "select rdb$relation_name from rdb$relations where rdb$system_flag = 0"; 
				ResultSet rs = stmt.executeQuery(sql1); 
				while (rs.next()) {
					tableNames.add(rs.getString(1)); 
				}

				for (String tableName : tableNames) {
					String sql2 = "grant SELECT, INSERT, UPDATE, DELETE on " + tableName + " to IRWEBSERVICE"; 
					stmt.executeUpdate(sql2); 
				}

				ArrayList<String> procNames = new ArrayList<>(); 
				sql1 = "select rdb$procedure_name from rdb$procedures where rdb$system_flag = 0"; 
				rs = stmt.executeQuery(sql1); 
				while (rs.next()) {
					procNames.add(rs.getString(1)); 
				}

				for (String procName : procNames) {
					String sql2 = "grant EXECUTE on procedure " + procName + " to IRWEBSERVICE"; 
					stmt.executeUpdate(sql2); 
				}

				// Firebird 3 also guards the generators that the inserts and triggers draw ids from
				ArrayList<String> generatorNames = new ArrayList<>(); 
				sql1 = "select rdb$generator_name from rdb$generators where rdb$system_flag = 0"; 
				rs = stmt.executeQuery(sql1); 
				while (rs.next()) {
					generatorNames.add(rs.getString(1)); 
				}

				for (String generatorName : generatorNames) {
					stmt.executeUpdate("grant USAGE on generator " + generatorName + " to IRWEBSERVICE"); 
				}

				System.out.println("Setting IRWEBSERVICE Permission Complete.");
				// An explicit commit is needed because auto-commit is off, and only after it is
				// the instance marked as done.
				pm.commit();

				success = true; 
				setHasRunGeneratorCheck(true);

			} catch (Exception ex) {
				ex.printStackTrace();
				throw ex; 
			} finally {
				try {
					if (stmt != null) {
						stmt.close(); 
					}
				} catch (Exception ex) {
					//ignore close failures
				}					

				// The flag is released in finally, so after a failure another thread, or a retry,
				// can claim the check.
				setCurrentlyRunningGeneratorCheck(false);  
			}
		}	

		return success; 
	}

	/**
	 * A missing key or a null key yields an empty string rather than null.
	 */
	static String getStringValue(Hashtable<String, String> ht, String key) {
		String value = null; 
		try {
			value = ht.get(key);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		if (value == null) {
			value = ""; 
		}

		return value; 
	}
	
	static int getIntValue(Hashtable<String, String> ht, String key) {
		String value = null; 
		int intValue = 0; 
		try {
			value = ht.get(key);
			// A missing key or non-numeric text is printed and yields 0, e.g. "12a" gives 0.
			intValue = Integer.parseInt(value);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return intValue; 
	}
	
	static Date getDateValue(Hashtable<String , String> ht, String key, String pattern) {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		Date value = null; 
		try {
			// Unparseable or missing values fall back to the current time rather than null.
			value = sdf.parse(ht.get(key));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		if (value == null) {
			value = new Date(); 
		}

		return value; 
	}
	
	static float getFloatValue(Hashtable<String, String> ht, String key) {
		String value = null; 
		float floatValue = 0f; 
		try {
			value = ht.get(key);
			// Uses the same fallback as getIntValue, so failures yield 0f.
			floatValue = Float.parseFloat(value);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return floatValue; 
	}

	public StringBuffer getOutputString() {
		return outputString;
	}

	public boolean hasRunGeneratorCheck() {
		return hasRunGeneratorCheck;
	}

	public void setHasRunGeneratorCheck(boolean hasRunGeneratorCheck) {
		this.hasRunGeneratorCheck = hasRunGeneratorCheck;
	}
	
	public static boolean isCurrentlyRunningGeneratorCheck() {
		return currentlyRunningGeneratorCheck;
	}

	public static void setCurrentlyRunningGeneratorCheck(boolean currentlyRunningGeneratorCheck) {
		// Writes the static flag that claimGeneratorCheck tests; runGeneratorandTriggerCheck calls
		// it from finally to release the check.
		WMIImportProducts.currentlyRunningGeneratorCheck = currentlyRunningGeneratorCheck;
	}
}
