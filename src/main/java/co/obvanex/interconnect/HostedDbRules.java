/*
 * Switches a Firebird database's user-defined indices and triggers on or off, and can create the
 * transaction_log_actioned table. Each method works through the caller's Statement. It first reads
 * names from the rdb$ system tables into a list and closes the result set before issuing any alter
 * statement, because running another statement on the same Statement would close the open result
 * set. Failed alter statements propagate to the caller, while the table setup swallows the errors
 * of its create and insert steps.
 */
package co.obvanex.interconnect;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.helpers.ImageHelper;

import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.swing.JTextArea;

public class HostedDbRules {

	/**
	 * Suffixes that isMatch appends to TRI_<TABLE>_ when building candidate trigger names.
	 */
	private static final String[] TRIGGER_EXTENSIONS = {"D1", "DE", "ID", "LI", "LU", "UO"};
	private static final String TRIGGER_PREFIX = "TRI";
	
	// Tables whose triggers are excluded by includeTrigger
	private static final String[] TABLES_TO_IGNORE = {	"site", 
														"till",
														"transaction_log",
														"transaction_log_actioned",
														"multi_site_update",
														"system_upgrade",
														"deleted",
														"system_code"
													}; 
	
	/** 
	 * @param console
	 * @param stmt
	 * @param active
	 * @throws SQLException
	 */
	public static void applyIndexRules(JTextArea console, Statement stmt, boolean active) throws SQLException {
		String sql = "select rdb$index_name from rdb$indices where rdb$system_flag is null or rdb$system_flag = 0";

		ResultSet rs = null;
		ArrayList<String> indices = new ArrayList<String>();
		try {
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				indices.add(rs.getString(1));
			}
		} finally {
			if (rs != null) rs.close();
		}
		
		for (int i = 0; i < indices.size(); i++) {
			String indexName = indices.get(i);
			activeIndex(console, stmt, indexName, active);
		}
	}

	

	/**
	 * @param console
	 * @param stmt
	 * @throws SQLException
	 */
	public static void activeIndex(JTextArea console, Statement stmt, String indexName, boolean active) throws SQLException {
		// Builds, for example, "alter index NDX_A inactive", with the name exactly as read from
		// rdb$indices.
		String sql1 = "alter index " + indexName + " " + (active ? "active" : "inactive");
		
		String mem = "";
		
		if (console != null) {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM dd HH:mm:ss");
			mem = SiteConnect.getMemoryString();
		}
		try {
			System.out.println(sql1);
			stmt.execute(sql1);
		} catch (SQLException e) {
			// Logs an SQLException carrying the failing statement text, then the driver's own
			// error, and rethrows so the caller stops.
			SiteConnect.writeErrorToLog(new SQLException(sql1));
			SiteConnect.writeErrorToLog(e);
			throw e;
		}

	}
	
	public static void applyTriggerRules(Statement stmt, boolean hostedRules) throws SQLException {
		HostedDbRules.applyTriggerRules(null, stmt, hostedRules);
	}

	public static void applyTriggerRules(JTextArea console, Statement stmt, boolean hostedRules) throws SQLException {
		// Runs without webservice rules and without collecting the executed statements.
		HostedDbRules.applyTriggerRules(console, stmt, hostedRules, false, null);
	}
	
	/** 
	 * @param console
	 * @param stmt
	 * @param hostedRules
	 * @throws SQLException
	 */
	public static void applyTriggerRules(JTextArea console, Statement stmt, boolean hostedRules, boolean importWebserviceRules, StringBuffer sb) throws SQLException {
		// Reads every user trigger together with its source, since the source may be rewritten
		// into the alter statement.
		String sql = "select rdb$trigger_name, rdb$trigger_source from rdb$triggers where rdb$system_flag = 0 or rdb$system_flag is null";
		
		ResultSet rs = null;
		ArrayList triggers = new ArrayList();
		try {
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				String triggerName = rs.getString(1);
				String triggerSource = "";
				Blob blob = rs.getBlob(2);
				if (blob != null) {
					try {
						// Converts the blob with the platform charset; a null blob or a failed
						// conversion leaves the source as "".
						triggerSource = new String(ImageHelper.convertToByteArray(blob));
					} catch (Exception e) {
						e.printStackTrace();
						ExceptionManager.writeToErrorLog(e);
					}
				}
				
				// Skip the triggers of the site, till, transaction log, multi site update and system upgrade tables
				if (!(	(	triggerName.trim().toLowerCase().indexOf("site") != -1 
						&& triggerName.trim().toLowerCase().indexOf("vendor_article_site") == -1
						&& triggerName.trim().toLowerCase().indexOf("website") == -1) 
					 || (	triggerName.trim().toLowerCase().indexOf("till") != -1 
					     && triggerName.trim().toLowerCase().indexOf("till_operator") == -1)
					 || triggerName.trim().toLowerCase().indexOf("transaction_log") != -1
					 || triggerName.trim().toLowerCase().indexOf("multi_site_update") != -1
					 || triggerName.trim().toLowerCase().indexOf("system_upgrade") != -1
					 )
				) 
				{
					// Reached only for names outside the skipped tables. Names containing
					// vendor_article_site, website or till_operator still pass, while
					// transaction_log_actioned is skipped through its transaction_log part. Hosted
					// rules turn a trigger off, unless webservice rules are being imported, which
					// turn each remaining trigger on.
					boolean enableTrigger = !hostedRules;
					if (importWebserviceRules) {
						enableTrigger = true;
					}

					// The deleted and system_code triggers are always active
					if ( triggerName.trim().toLowerCase().indexOf("deleted") != -1
							|| triggerName.trim().toLowerCase().indexOf("system_code") != -1) 
						enableTrigger = true;

					// Produces, for example, "alter trigger T active", with the name trimmed.
					sql = "alter trigger " + rs.getString(1).trim() 
					+ (enableTrigger ? " active" : " inactive");
					
					boolean triggerSourceNeedsToChange = false;
					// When this line sits right after the body's start, a trigger run by SYSDBA
					// exits without doing anything.
					String userRestrictCriteria = "if (current_user = 'SYSDBA') then exit;";

					if (importWebserviceRules) {
						
						// Inserted only when absent, so repeated runs do not add it twice. The
						// match on "AS BEGIN " is case sensitive, so a source written otherwise is
						// left unchanged but is still sent.
						if (triggerSource.indexOf(userRestrictCriteria) == -1) {
							// find "AS BEGIN " and insert criteria
							triggerSource = triggerSource.replace("AS BEGIN ", "AS BEGIN  " + userRestrictCriteria);
							
							triggerSourceNeedsToChange = true;
						}

					} else {
						// Removal expects the exact two spaces that the insert adds after AS
						// BEGIN.
						if (triggerSource.indexOf(userRestrictCriteria) > -1) {
							// find "AS BEGIN " and remove criteria
							triggerSource = triggerSource.replace("AS BEGIN  " + userRestrictCriteria, "AS BEGIN ");
							
							triggerSourceNeedsToChange = true;
						}
						
						// one more check for the lower case form of the criteria
						if (triggerSource.indexOf(userRestrictCriteria.toLowerCase()) > -1) {
							// find "AS BEGIN " and remove criteria
							triggerSource = triggerSource.replace("AS BEGIN  " + userRestrictCriteria.toLowerCase(), "AS BEGIN ");
							
							triggerSourceNeedsToChange = true;
						}
						
					}
					
					if (triggerSourceNeedsToChange) {
						// Appending the body turns the statement into a full redefinition, e.g.
						// "alter trigger T active AS BEGIN  if (...) then exit; ...".
						sql += " " + triggerSource;
					}

					triggers.add(sql);
				}
			}
		} finally {
			if (rs != null) rs.close();
		}
		
		for (int i = 0; i < triggers.size(); i++) {
			if (console != null) {
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM dd HH:mm:ss");
				
				String mem = SiteConnect.getMemoryString();
			}
			// Statements run in read order; the first failure throws, and sb then holds only the
			// statements that succeeded before it.
			stmt.executeUpdate(triggers.get(i) + "");
			
			// Each executed statement is added with a semicolon and CRLF, building a script that
			// can be run again.
			if (sb != null)
				sb.append(triggers.get(i) + ";" + "\r\n");
		}
		
	}
	
	
	/** 
	 * Filter out the triggers that belong to one of the ignored tables.
	 * @param triggerName
	 * @return boolean indication of whether or not tha trigger should be included
	 */
	private static boolean includeTrigger(String triggerName) {
		// Returns false as soon as the name matches any ignored table, e.g. TRI_SITE_D1 matches
		// "site".
		for (int i = 0; i < HostedDbRules.TABLES_TO_IGNORE.length; i++) {
			if (HostedDbRules.isMatch(triggerName, HostedDbRules.TABLES_TO_IGNORE[i]))
				return false;
		}
		
		// Include the trigger
		return true;
	}

	
	/** 
	 * @param triggerName
	 * @param tableName
	 * @return boolean indication of whether the trigger name matches the table name
	 */
	private static boolean isMatch(String triggerName, String tableName) {
		for (int i = 0; i < HostedDbRules.TRIGGER_EXTENSIONS.length; i++) {
			// Compares case-insensitively against names such as TRI_TILL_LU built from the table
			// name.
			if (triggerName.equalsIgnoreCase(HostedDbRules.TRIGGER_PREFIX + "_" + tableName.toUpperCase() + "_" + HostedDbRules.TRIGGER_EXTENSIONS[i])) {
				return true;
			}
		}
		
		return false;
	}
	
	public static void createLocalTransactionLogActioned(Statement stmt) throws Exception {
		boolean tableExists = false;
		
		try {
			// Looks up the table by its upper-cased name; any returned row means it exists.
			String procSql = "select 1 from rdb$relations where upper(rdb$relation_name) = 'TRANSACTION_LOG_ACTIONED'";
			ResultSet rs = stmt.executeQuery(procSql);
			tableExists = rs.next();
			if (rs != null)
				rs.close();
		} catch (Exception e4) {
			throw e4;
		}
		
		if (!tableExists) {
			String sql = "CREATE TABLE TRANSACTION_LOG_ACTIONED (TRANSACTION_LOG_ID integer NOT NULL, SITE_ID integer NOT NULL, PRIMARY KEY (TRANSACTION_LOG_ID, SITE_ID))";
			try {
				// Each step commits and prints its own SQL error, so a failed create still lets
				// the index and the insert be tried.
				stmt.execute(sql);
				stmt.getConnection().commit();
			} catch (SQLException sqle) {
				sqle.printStackTrace();
			}

			// add the index onto the SITE_ID
			sql = "CREATE INDEX NDX_TRANS_LOG_ACTIONED_SITE_ID ON TRANSACTION_LOG_ACTIONED (SITE_ID)";
			try {
				stmt.execute(sql);
				stmt.getConnection().commit();
			} catch (SQLException sqle) {
				sqle.printStackTrace();
			}
			
			// Mark all rows already in the TRANSACTION_LOG as actioned so they are not repeated
			try {
				// Records each existing transaction log id under one fixed site id, marking the
				// current log as already actioned.
				sql = "insert into transaction_log_actioned (transaction_log_id, site_id) select transaction_log_id, -979797 from transaction_log";
				stmt.execute(sql);
				stmt.getConnection().commit();
			} catch (SQLException sqle) {
				sqle.printStackTrace();
			}			
		}
		
	}	
	
}
