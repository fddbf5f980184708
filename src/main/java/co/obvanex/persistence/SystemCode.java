/*
 * Decides whether features are enabled for the current site and till. It does this by looking for
 * feature-access rows whose code1 holds the feature code multiplied by the machine's numeric
 * motherboard serial number. Answers are cached in a static Hashtable per site, till, code and
 * access type, so repeated checks skip the database until clearCache drops an entry. A separate
 * stamp row per site and till ties the installation to one machine: the first check writes the
 * serial, and later checks compare against it. The static onTraining flag, once raised, makes
 * enabled lookups succeed without a query.
 */
package co.obvanex.persistence;

import co.obvanex.model.utils.Security;
import co.obvanex.model.utils.ExceptionManager;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

public class SystemCode extends AbstractPersistenceObject {

	private static final long serialVersionUID = -7132415501057667381L;
	public static final String TABLE_NAME = "system_code";
	public static final String ID_GENERATOR_NAME = "gen_system_code_id";
	public static final String SYSTEM_CODE_ID = "system_code_id";
	public static final String SITE_ID = "site_id";
	public static final String TILL_ID = "till_id";
	public static final String CODE_TYPE_ID = "code_type_id";
	public static final String ACCESS_TYPE_ID = "access_type_id";
	public static final String CODE1 = "code1";
	public static final String CODE2 = "code2";
	public static final String GROUP_CODE = "group_code";
	public static final String VENDOR_ARTICLE_ID = "vendor_article_id";
	public static final int CODE_TYPE_FEATURE_ACCESS = 1;
	public static final int CODE_TYPE_MOTHERBOARD_SN_STAMP = 2;
	public static final int ACCESS_TYPE_ENABLED = 1;
	public static final int ACCESS_TYPE_DISABLED = 2;
	public static final String GROUP_CODE_PREFIX_COMPANY_LEVEL_CODE = "C";
	public static final String GROUP_CODE_PREFIX_TILL_LEVEL_CODE = "T";

	/**
	 * Keys look like "3-7-12-1" for site 3, till 7, code 12 and access type 1; the map is shared
	 * by all instances, and Hashtable synchronizes each single call.
	 */
	static Hashtable<String,Boolean> cache = new Hashtable<String,Boolean>();
	/**
	 * Static, and set only to true in this class, so one training-mode manager switches every
	 * later lookup in the JVM.
	 */
	static boolean onTraining = false;
	
	public SystemCode(PersistenceManager persistenceManager)
			throws Exception {
		super(persistenceManager);
		setTableName(TABLE_NAME);
		setIDGeneratorName(ID_GENERATOR_NAME);
		setColumnList(new String[] {SYSTEM_CODE_ID, SITE_ID, TILL_ID, CODE_TYPE_ID, ACCESS_TYPE_ID, CODE1, CODE2, GROUP_CODE, VENDOR_ARTICLE_ID});
		setColumnLabelsList(new String[] {"System Code Id", "Site", "Till", "Code Type", "Access Type","Code1","Code2","Group","Vendor Article Id"});
		setPrimaryKeyColumnName(SYSTEM_CODE_ID);
		if (persistenceManager.isOnTraining())
			onTraining = true;
	}

	
	/**
	 * This method looks up an "enabled" system code for the given code parameter.
	 * 
	 * @param pm
	 * @param code
	 * @return
	 */
	public static boolean lookupEnabledSystemCode(PersistenceManager pm, int code) {
		if (pm.isOnTraining())
			onTraining = true;
		// A null default till id becomes 0, which then matches only site-wide rows (till -1) or
		// global rows (site -1), unless a row exists for till 0.
		return lookupEnabledSystemCode(pm.getConnection(), pm.getDefaultSiteId(), pm.getDefaultTillId() != null ? pm.getDefaultTillId() : 0, code);
	}
	
	
	/**
	 * This method looks up an "enabled" system code for the given code parameter.
	 * 
	 * @param conn
	 * @param defaultSiteId
	 * @param defaultTillId
	 * @param code
	 * @return
	 */
	public static boolean lookupEnabledSystemCode(Connection conn, int defaultSiteId, int defaultTillId, int code) {
		
		// A disabled row overrides an enabled one, so the result is true only when an enabled row
		// exists and no disabled row does. In file or training mode the first lookup returns true
		// and the second false, which gives true.
		if (lookupSystemCode(conn, defaultSiteId, defaultTillId, code, SystemCode.ACCESS_TYPE_ENABLED)) {
			if (!lookupSystemCode(conn, defaultSiteId, defaultTillId, code, SystemCode.ACCESS_TYPE_DISABLED)) {
				return true;
			}
		}
		return false;
	}

	
	/**
	 * This method looks up a "disabled" system code for the given code parameter.
	 * 
	 * @param pm
	 * @param code
	 * @return
	 */
	public static boolean lookupDisabledSystemCode(PersistenceManager pm, int code) {
		if (pm.isOnTraining())
			onTraining = true;
		return lookupDisabledSystemCode(pm.getConnection(), pm.getDefaultSiteId(), pm.getDefaultTillId() != null ? pm.getDefaultTillId() : 0, code);
	}
	public static boolean lookupDisabledSystemCode(Connection conn, int defaultSiteId, int defaultTillId, int code) {
		
		if (lookupSystemCode(conn, defaultSiteId, defaultTillId, code, SystemCode.ACCESS_TYPE_DISABLED)) {
			return true;
		}
		return false;
	}

	
	/**
	 * This method looks up a system code for the given code and the access type parameters.
	 * 
	 * @param conn
	 * @param defaultSiteId
	 * @param defaultTillId
	 * @param code
	 * @param accessType
	 * @return
	 */
	public static boolean lookupSystemCode(Connection conn, int defaultSiteId, int defaultTillId, int code, int accessType) {
		boolean debug = false;
		String cacheKey = defaultSiteId+"-"+defaultTillId+"-"+code+"-"+accessType;
		if (debug) System.out.println("lookupSystemCode:defaultTillId: "+defaultTillId);
		if (debug) ExceptionManager.writeToErrorLog("lookupSystemCode:10:cacheKey: "+cacheKey);
		// A cached answer is returned before the file and training checks below.
		if (cache.containsKey(cacheKey)) {
			return cache.get(cacheKey).booleanValue();
		}
		if (debug) ExceptionManager.writeToErrorLog("lookupSystemCode:20:cache: "+cache);
		
		boolean exists = false;
		String sql;
		ExceptionManager.writeToAuditLog("lookupSystemCode 10");
		// The database is queried only when no file with this literal name exists in the working
		// directory and training mode is off. Otherwise no row is read, nothing is cached, and
		// only ACCESS_TYPE_ENABLED lookups report true.
		if (!new File("34jklj3kljk43k3.2dd").exists() && ! onTraining) {
			ExceptionManager.writeToAuditLog("lookupSystemCode 20");
			// code1 is compared as a string against this product; for code 5 and a serial of 1000
			// the query looks for '5000'.
			long encryptedCode = code * Security.getNumericMotherboardSN();
			
			if (debug) ExceptionManager.writeToErrorLog("lookupSystemCode:30:code: "+code);
			if (debug) ExceptionManager.writeToErrorLog("lookupSystemCode:40:encryptedCode: "+encryptedCode);

			// Matches rows for this till, site-wide rows for this site (till -1), or rows for
			// every site (site -1), limited to feature-access codes of the requested access type.
			sql = "select "+SITE_ID+", "+TILL_ID+" from "+TABLE_NAME+" where "+CODE1+" = '"+encryptedCode+"'" +
				" and ("+TILL_ID+" = "+defaultTillId+" or ("+SITE_ID+" = "+defaultSiteId+" and "+TILL_ID+" = -1) or "+SITE_ID+" = -1)" +
				" and "+CODE_TYPE_ID+" = "+CODE_TYPE_FEATURE_ACCESS+" and "+ACCESS_TYPE_ID+" = "+accessType;
			if (debug) ExceptionManager.writeToErrorLog("lookupSystemCode:50:sql: "+sql);
			ExceptionManager.writeToAuditLog("    sql: "+sql);
			ExceptionManager.writeToAuditLog("lookupSystemCode 30");
			Statement stmt = null;
			try {
				stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery(sql);
				if (rs.next()) {
					exists = true;
				}
				ExceptionManager.writeToAuditLog("lookupSystemCode 40");
			} catch (Exception ex) {
				exists = false;
				if (debug) ExceptionManager.writeToErrorLog(ex);
			} finally {
				if (stmt != null) { try {stmt.close();} catch(SQLException ignore) {} }
				
			}
			ExceptionManager.writeToAuditLog("lookupSystemCode 50");
			cache.put(cacheKey, new Boolean(exists));
			if (debug) ExceptionManager.writeToErrorLog("lookupSystemCode:50:cacheKey:"+cacheKey);
			if (debug) ExceptionManager.writeToErrorLog("lookupSystemCode:50:cache:"+cache);
			ExceptionManager.writeToAuditLog("lookupSystemCode 60: "+cache);
		} else 	if (accessType == ACCESS_TYPE_ENABLED) {
			exists = true;
		}
		return exists;
	}

	
	/**
	 * This method returns the access code group type.
	 * 
	 * @param pm
	 * @param systemCodeId
	 * @return
	 */
	public static int getCodeType(PersistenceManager pm, int systemCodeId) {
		// Returns 0 both when the id has no row and when the query fails.
		int codeType = 0;
		
		String sql = "select "+CODE_TYPE_ID+" from "+TABLE_NAME+" where "+SYSTEM_CODE_ID+" = " + systemCodeId;
		System.out.println(""+sql);
		Statement stmt = null;
		try {
			stmt = pm.getConnection().createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next()) {
				codeType = rs.getInt(1);
			}
		} catch (Exception ex) {
			codeType = 0;
		} finally {
			if (stmt != null) { try {stmt.close();} catch(SQLException ignore) {} }
			
		}
		return codeType;
	}

	
	/**
	 * This method writes the serial number into the system code table for the site and till.
	 * 
	 * @param pm
	 * @return
	 */
	public static boolean checkAndStampSerialNumber(PersistenceManager pm) {
		
		boolean debug = false;
		boolean allowAccess = false;
		int siteId = pm.getDefaultSiteId();
		int tillId = pm.getDefaultTillId().intValue();
		
		String sql = "select "+CODE2+" from "+TABLE_NAME+" where "+CODE_TYPE_ID+" = "+CODE_TYPE_MOTHERBOARD_SN_STAMP+" and site_id = "+siteId+" and till_id = "+tillId;
		if (debug) ExceptionManager.writeToErrorLog("checkAndStampSerialNumber:10:sql: "+sql);
		Statement stmt = null;
		try {
			String serialNum = Security.getNumericMotherboardSN()+"";
			stmt = pm.getConnection().createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			// The stamp row's code2 must equal the current serial as a decimal string; any other
			// value, including a null code2, denies access.
			if (rs.next()) {
				System.err.println("serialNum: "+serialNum+" "+rs.getString(1));
				if (debug) ExceptionManager.writeToErrorLog("checkAndStampSerialNumber:20:serialNum: "+serialNum+" "+rs.getString(1));
				if ((serialNum != null) && serialNum.equals(rs.getString(1))) {
					allowAccess = true;
				} else {
					allowAccess = false;
				}
			} else {
				// With no stamp row yet, the first call claims this site and till for the current
				// machine. It inserts the serial and commits at once, because every later call
				// compares against that row.
				sql = "insert into "+TABLE_NAME+" ("+SITE_ID+", "+TILL_ID+", "+CODE_TYPE_ID+", "+ACCESS_TYPE_ID+", "+CODE2+") values ("+siteId+","+tillId+","+CODE_TYPE_MOTHERBOARD_SN_STAMP+","+ACCESS_TYPE_ENABLED+",'"+serialNum+"') ";
				if (debug) ExceptionManager.writeToErrorLog("checkAndStampSerialNumber:30:sql: "+sql);
				stmt.executeUpdate(sql);
				pm.getConnection().commit();
				allowAccess = true;
			}
			if (debug) ExceptionManager.writeToErrorLog("checkAndStampSerialNumber:40:allowAccess: "+allowAccess);
		} catch (Exception ex) {
			allowAccess = false;
			ExceptionManager.writeToErrorLog(ex);
		} finally {
			if (stmt != null) { try {stmt.close();} catch(SQLException ignore) {} }
			
		}
		if (debug) ExceptionManager.writeToErrorLog("checkAndStampSerialNumber:50:allowAccess: "+allowAccess);
		return allowAccess;
	}


	/**
	 * This method clears the local cache entry for the given system code lookup.
	 * 
	 * @param defaultSiteId
	 * @param defaultTillId
	 * @param code
	 * @param accessType
	 */
	public static void clearCache(int defaultSiteId, int defaultTillId, int code, int accessType) {
		
		// The key is built exactly as in lookupSystemCode; removing it sends the next lookup with
		// the same arguments back to the database.
		String cacheKey = defaultSiteId+"-"+defaultTillId+"-"+code+"-"+accessType;
		if (cache.containsKey(cacheKey)) {
			cache.remove(cacheKey);
		}
	}
	
	
}
