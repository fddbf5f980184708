/*
 * Records locks in the locks table. Each lock ties an object reference, a vendor reference and a
 * company, under a lock type and classification, to the site till name holding it. Callers look up
 * the holder, add a lock, or delete the locks for a list of references. The barcode helpers fix
 * the type and classification to the download-barcode values, and add a lock only when none is
 * found. All methods run on a connection the caller supplies. The remove path and the barcode add
 * path commit or roll back on it, which also ends any other work pending on that connection.
 */
package co.obvanex.persistence;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.model.website.WebSite;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

public class Locks extends AbstractPersistenceObject {
	public static final String TABLE_NAME = "locks";

	public static final String ID_GENERATOR_NAME = "gen_locks_id";

	public static final String LOCKS_ID = "locks_id";
	public static final String OBJECT_REF = "object_ref";
	public static final String VEDOR_BLACKBOX_REF = "vendor_blackbox_ref";
	public static final String COMPANY_NAME = "company_name";
	public static final String SITE_TILL_NAME = "site_till_name";
	public static final String LOCKS_TYPE_DOMAIN_ID = "locks_type_domain_id";
	public static final String LOCKS_CLSFN_DOMAIN_ID = "locks_clsfn_domain_id";

	/**
	 * These are the type and classification ids that the barcode helpers pass to both the lookup
	 * and the insert, so a lock added there is found by the same lookup.
	 */
	public static int LOCKS_TYPE_DOWNLOAD_BARCODE = 7210;
	public static int LOCKS_CLSFN_VENDOR_ARTICE = 7510;

	public Locks(PersistenceManager persistenceManager) throws Exception {
		super(persistenceManager);
		setTableName(TABLE_NAME);
		setIDGeneratorName(ID_GENERATOR_NAME);
		setColumnList(new String[] {LOCKS_ID, OBJECT_REF,LOCKS_TYPE_DOMAIN_ID,LOCKS_CLSFN_DOMAIN_ID,COMPANY_NAME,SITE_TILL_NAME});
		setColumnLabelsList(new String[] {"Locks Id","Object","Type","Clsfn","Company Name", "Site Till Name"});
		setPrimaryKeyColumnName(LOCKS_ID);
	}

	/**
	 * -check if there is a lock
	 * -if there is send back its "site_till_name"
	 * @return the site till name of the lock, or null if there is none
	 */
	public static String getLockSiteTillName(Connection conn, String objectRef, String vendorBlackBoxRef ,String companyName, int downloadLockTypeDomainId, int downloadLockClsfnDomainId, WebSite website) {
		// An SQLException is logged to the error log and, when a site is given, to its log, and
		// then turned into null. A null result therefore means either no lock or a failed lookup.
		try {
			return findLockSiteTillName(conn, objectRef, vendorBlackBoxRef, companyName, downloadLockTypeDomainId, downloadLockClsfnDomainId, website);
		} catch (SQLException e) {
			e.printStackTrace();
			ExceptionManager.writeToErrorLog(e);
			if (website!=null)
				website.writeToLog(e);
			return null;
		}
	}

	private static String findLockSiteTillName(Connection conn, String objectRef, String vendorBlackBoxRef ,String companyName, int downloadLockTypeDomainId, int downloadLockClsfnDomainId, WebSite website) throws SQLException {
		String siteTillName = null;
		// The three text values are bound as parameters, while the two domain ids are ints written
		// straight into the SQL text.
		String sql = "select " + SITE_TILL_NAME + " from " + TABLE_NAME
				+ " where " + OBJECT_REF + " = ?" 
				+ " and " + VEDOR_BLACKBOX_REF + " = ?" 
				+ " and "+COMPANY_NAME+" = ?" 
				+ " and "+LOCKS_TYPE_DOMAIN_ID+" = " + downloadLockTypeDomainId 
				+ " and "+LOCKS_CLSFN_DOMAIN_ID+" = " + downloadLockClsfnDomainId;
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, objectRef);
			stmt.setString(2, vendorBlackBoxRef);
			stmt.setString(3, companyName);
			ResultSet rs = stmt.executeQuery();
			// Only the first matching row is read; if several locks match, which one wins depends
			// on the database's row order. A stored null till name also comes back as null.
			if (rs.next())
				siteTillName = rs.getString(1);
			if (website != null)
				website.writeToLog("getLockSiteTillName232211: siteTillName: " + siteTillName + "   " + sql);
		} finally {
			// Closing the statement also closes its result set under JDBC, and errors from close
			// are ignored so they cannot hide the result.
			try {
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
			} catch (Exception e) {
			}
		}
		return siteTillName;
	}
	
	public int addLock(Connection conn, String objectRef, String vendorBlackBoxRef, String companyName, String siteTillName, int lockTypeDomainId, int lockClsfnDomainId, WebSite website) {
		int newId = 0;
		try {
			Hashtable row = new Hashtable();
			// Text values go into the row already wrapped in single quotes after passing through
			// StringHelper.removeSingleQuotes, while the two domain ids go in as Integers.
			row.put(OBJECT_REF,"'"+StringHelper.removeSingleQuotes(objectRef)+"'");
			row.put(VEDOR_BLACKBOX_REF,"'"+StringHelper.removeSingleQuotes(vendorBlackBoxRef)+"'");
			row.put(COMPANY_NAME,"'"+StringHelper.removeSingleQuotes(companyName)+"'");
			row.put(SITE_TILL_NAME,"'"+StringHelper.removeSingleQuotes(siteTillName)+"'");
			row.put(LOCKS_TYPE_DOMAIN_ID,lockTypeDomainId);
			row.put(LOCKS_CLSFN_DOMAIN_ID,lockClsfnDomainId);
			if (website != null)
				website.writeToLog("addLock232211: row: " + row);
			// Nothing is committed here, so the caller must commit the connection, as
			// addBarcodeDownloadLock does. If add throws an SQLException, 0 is returned.
			newId = add(conn, row);
		} catch (SQLException e) {
			e.printStackTrace();
			if (website!=null)
				website.writeToLog(e);
		} 
		return newId;
	}
	
	public static void removeLock(Connection conn, String objectRefCommaSepList, String companyName, int lockTypeDomainId, int lockClsfnDomainId, WebSite website) {
		PreparedStatement stmt = null;
		try {
			// The reference list is pasted verbatim inside IN (...), so the caller must pass ready
			// SQL literals such as 'A1','B2'. The company is bound as a parameter.
			String sql = "delete from "+TABLE_NAME+" where company_name = ? and locks_type_domain_id = "+lockTypeDomainId+" and locks_clsfn_domain_id = "+lockClsfnDomainId+" and "+OBJECT_REF+" in ("+objectRefCommaSepList+")";
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, companyName);
			if (website != null)
				website.writeToLog("removeLock1992889:sql:" + sql);
			stmt.execute();
			// A failure rolls back and is only logged; nothing is reported to the caller.
			conn.commit();
		} catch (SQLException e) {
			try {
				conn.rollback();
			} catch (Exception ex) {
			}
			e.printStackTrace();
			if (website!=null)
				website.writeToLog(e);
		} finally {
			try {
				// If prepareStatement failed, stmt is still null; the resulting
				// NullPointerException is swallowed by the catch.
				stmt.close();
			} catch (Exception e) {
			}
		}
	}
	
	
	public static String getBarcodeDownloadLockSiteTillName(Connection conn, String barcode, String vendorBlackBoxRef, String companyName, WebSite website) {
		return (getLockSiteTillName(conn, barcode, vendorBlackBoxRef, companyName, LOCKS_TYPE_DOWNLOAD_BARCODE, LOCKS_CLSFN_VENDOR_ARTICE, website));
	}
	
	/**
	 * Adds a barcode download lock unless one already exists.
	 * @return the new lock id, or 0 if no lock was added
	 */
	public int addBarcodeDownloadLock(Connection conn, String barcode, String vendorBlackBoxRef, String companyName, String siteTillName, WebSite website) {
		int newId = 0;
		String existingSiteTillName;
		try {
			// The private finder is called directly instead of getLockSiteTillName, so a failed
			// lookup returns 0 at once rather than looking like "no lock" and adding a second
			// lock.
			existingSiteTillName = findLockSiteTillName(conn, barcode, vendorBlackBoxRef, companyName, LOCKS_TYPE_DOWNLOAD_BARCODE, LOCKS_CLSFN_VENDOR_ARTICE, website);
		} catch (SQLException e) {
			e.printStackTrace();
			ExceptionManager.writeToErrorLog(e);
			if (website!=null)
				website.writeToLog(e);
			return newId;
		}
		if (existingSiteTillName == null) {
			newId = addLock(conn, barcode, vendorBlackBoxRef, companyName, siteTillName, LOCKS_TYPE_DOWNLOAD_BARCODE, LOCKS_CLSFN_VENDOR_ARTICE, website);
			try {
				// This commit runs even when addLock returned 0 after its own failure.
				conn.commit();
			} catch (SQLException e) {
				try {
					conn.rollback();
				} catch (Exception ex) {
				}
				e.printStackTrace();
				if (website!=null)
					website.writeToLog(e);
			} 
		}
		return newId;
	}
}
