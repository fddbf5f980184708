/*
 * Maps channels to the sites and vendor articles they stand for through rows of channel_clsfn,
 * each tagged with a classification domain id and a type domain id. The constructor registers the
 * table, its id generator, columns and key with the persistence base class, while the static
 * helpers query or insert rows directly on a caller's Connection. Site links use the pair
 * 2000/3000 and vendor-article links the pair 2001/3001, so a lookup only finds rows written with
 * the same pair. When no row matches, methods return a sentinel (-1 or 0, depending on the method)
 * rather than throwing.
 */
package co.obvanex.persistence;

import co.obvanex.model.utils.ExceptionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

public class ChannelClsfn extends AbstractPersistenceObject {

	/**
	 * TABLE_NAME is not final, but its value at class initialisation fixes ID_GENERATOR_NAME as
	 * gen_channel_clsfn_id, while the SQL built by the methods reads it on each call.
	 */
	public static String TABLE_NAME = "channel_clsfn";
	public static final String ID_GENERATOR_NAME = "gen_" + TABLE_NAME + "_id";
	public static final String CHANNEL_CLSFN_ID = "channel_clsfn_id";
	public static final String CHANNEL_ID = "channel_id";
	public static final String OBJECT_ID = "object_id";
	public static final String CHANNEL_CLSFN_DOMAIN_ID = "channel_clsfn_domain_id";
	public static final String CHANNEL_TYPE_DOMAIN_ID = "channel_type_domain_id";

	/**
	 * Classification domain values stored in channel_clsfn_domain_id: 2000 tags a channel-to-site
	 * link, 2001 a channel-to-vendor-article link.
	 */
	public static final int CHANNEL_CLSFN_CHANNEL_SITE = 2000;
	public static final int CHANNEL_CLSFN_CHANNEL_VENDOR_ARTICLE = 2001;

	/**
	 * Type domain values stored in channel_type_domain_id, paired with the classification values
	 * above (3000 with 2000, 3001 with 2001).
	 */
	public static final int CHANNEL_TYPE_CHANNEL_FULFIL_SITE = 3000;
	public static final int CHANNEL_TYPE_CHANNEL_VENDOR_ARTICLE = 3001;

	public ChannelClsfn(PersistenceManager persistenceManager) throws Exception {
		super(persistenceManager);
		setTableName(TABLE_NAME);
		setIDGeneratorName(ID_GENERATOR_NAME);
		// -- Setting the columns
		String[] colList = { CHANNEL_CLSFN_ID, CHANNEL_ID, OBJECT_ID, CHANNEL_CLSFN_DOMAIN_ID,
				CHANNEL_TYPE_DOMAIN_ID };
		// Display labels matched to colList by position, so both arrays must keep the same order
		// and length.
		String[] colLabels = { "Channel Clsfn Id", "Channel Id", "Object Id", "Channel Clsfn", "Channel Type" };

		setColumnList(colList);
		setColumnLabelsList(colLabels);
		setPrimaryKeyColumnName(CHANNEL_CLSFN_ID);
	}
	
	/**
	 * Finds the channel whose fulfil-site row has object_id equal to siteId; returns -1 when no
	 * row matches, and the first row returned when several do. SQL failures propagate to the
	 * caller.
	 */
	public static int getChannelIdFromSiteId(Connection conn, int siteId) throws SQLException {
		int channelId = -1; // default return value if there isn't 
		// a channel corresponding to the site
		
		Statement stmt = null;

		try {
			stmt = conn.createStatement();
			// get the channel_id for this site
			String sql = "select channel_id from " + TABLE_NAME +
					" where " + OBJECT_ID + "=" + siteId +
					" and " + CHANNEL_CLSFN_DOMAIN_ID + "=" + CHANNEL_CLSFN_CHANNEL_SITE +
					" and " + CHANNEL_TYPE_DOMAIN_ID + "=" + CHANNEL_TYPE_CHANNEL_FULFIL_SITE;
			System.out.println("getChannelIdFromSiteId.sql: " + sql);
			ResultSet rs = stmt.executeQuery(sql);
			
			if (rs.next()) {
				channelId = rs.getInt(1);
			}
		
		} finally {
			try {
				stmt.close();
			} catch (Exception closeEx) {}
		}

		return channelId;
	}

	/**
	 * Reverse of getChannelIdFromSiteId over the same 2000/3000 pair, but a miss returns 0 instead
	 * of -1; an SQLException is rethrown after the statement is closed.
	 */
	public static int getFulfiledSiteIdFromChannelId(Connection conn, int channelId) throws SQLException {
		int siteId = 0;
		Statement stmt = null;

		try {
			stmt = conn.createStatement();
			// get the site id for this channels fulfil site
			String sql = "select object_id from " + TABLE_NAME +
					" where " + CHANNEL_ID + "=" + channelId +
					" and " + CHANNEL_TYPE_DOMAIN_ID + "=" + CHANNEL_TYPE_CHANNEL_FULFIL_SITE +
					" and " + CHANNEL_CLSFN_DOMAIN_ID + "=" + CHANNEL_CLSFN_CHANNEL_SITE;
			ResultSet rs = stmt.executeQuery(sql);
			
			if (rs.next()) {
				siteId = rs.getInt(1);
			}

		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				stmt.close();
			} catch (Exception closeEx) {}
		}

		return siteId;		
	}
	
	/**
	 * Looks up the channel linked to a vendor article via the 2001/3001 pair; a miss or an
	 * SQLException gives -1, and the exception is logged and printed rather than thrown.
	 */
	public static int getChannelIdFromRootVendorArticleId(Connection conn, Integer vendorArticleId) {
		int result;
		Statement stmt = null;
		ResultSet rs = null;
		
		String sql = "select channel_id" + "\n" +
		"  from " + TABLE_NAME + "\n" +
		" where " + OBJECT_ID + "=" + vendorArticleId + "\n" +
		"   and " + CHANNEL_CLSFN_DOMAIN_ID + "=" + CHANNEL_CLSFN_CHANNEL_VENDOR_ARTICLE + "\n" +
		"   and " + CHANNEL_TYPE_DOMAIN_ID + "=" + CHANNEL_TYPE_CHANNEL_VENDOR_ARTICLE;
		
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			if (rs.next()) {
				result = rs.getInt(1);
			} else {
				result = -1;
			}
		} catch (SQLException e) {
			result = -1; 
			ExceptionManager.writeToErrorLog(e);
			e.printStackTrace();
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e) {
			}
		}
		
		return result;
	}
	
	/**
	 * Same query as getVendorArticleIdFromChannelId but instance-level, and it returns -1 on a
	 * miss or SQLException where that method returns 0.
	 */
	public int getChannelVendorArticleIdFromChannelId(int channelId, Connection conn) {
		int result;
		Statement stmt = null;
		ResultSet rs = null;
		String sql = "select object_id from " + TABLE_NAME + " cc" + "\n" +
			" where " + CHANNEL_CLSFN_DOMAIN_ID + "=" + CHANNEL_CLSFN_CHANNEL_VENDOR_ARTICLE + "\n" +
			"   and " + CHANNEL_TYPE_DOMAIN_ID + "=" + CHANNEL_TYPE_CHANNEL_VENDOR_ARTICLE + "\n" +
			"   and " + CHANNEL_ID + "=" + channelId;
		
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			if (rs.next()) {
				result = rs.getInt(1);
			} else {
				result = -1;
			}
		} catch (SQLException e) {
			result = -1;
			ExceptionManager.writeToErrorLog(e);
			e.printStackTrace();
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e) {
			}
		}

		return result;		
	}

	/**
	 * Static variant of the channel-to-vendor-article lookup; it catches any Exception, logs it,
	 * and returns 0 both for that and for no matching row.
	 */
	public static int getVendorArticleIdFromChannelId(int channelId, Connection conn) {
		Statement stmt = null;
		ResultSet rs = null;
		int result;
		
		String sql = "select object_id " + "\n" +
			"  from " + TABLE_NAME + " cc" + "\n" +
			" where " + CHANNEL_CLSFN_DOMAIN_ID + "=" + CHANNEL_CLSFN_CHANNEL_VENDOR_ARTICLE + " " + "\n" +
			"   and " + CHANNEL_TYPE_DOMAIN_ID + "=" + CHANNEL_TYPE_CHANNEL_VENDOR_ARTICLE + "\n" +
			"   and " + CHANNEL_ID + "=" + channelId;
		
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			if (rs.next()) {
				result = rs.getInt(1);
			} else {
				result = 0;
			}
		} catch (Exception e) {
			result = 0;
			ExceptionManager.writeToErrorLog(e);
			e.printStackTrace();
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}
		}
		
		return result;
	}
	
	/**
	 * Reads the site table, not channel_clsfn, matching site_name case-insensitively by
	 * upper-casing both sides. The loop keeps overwriting siteId, so with several matches the last
	 * row read wins; no match or an SQLException leaves -1. Uses the connection from this object's
	 * persistence manager.
	 */
	public int getSiteForChannel(String channelName) {
		int siteId = -1;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		String sql = "select site_id from site where upper(site_name) = ?";
		
		try {
			stmt = getPersistenceManager().getConnection().prepareStatement(sql);
			stmt.setString(1, channelName.toUpperCase());
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				siteId = rs.getInt(1);
			}
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			ExceptionManager.writeToErrorLog(sqle);
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
			} catch (SQLException sqle) { }
		}
		
		return siteId;
	}
	
	// links the channel to its fulfilment site
	public static void createNewChannelClsfn(Connection conn, int newChannelId, int canonicalSiteId) {
		
		Statement stmt = null;
		
		try {
			stmt = conn.createStatement();
			// The generated key is fetched through the same Statement that then runs the insert,
			// so both happen on conn.
			int newChannelClsfnId = AbstractPersistenceObject.getGeneratedId(stmt, ID_GENERATOR_NAME);
			
			// Writes the link with the fixed site pair 2000/3000, which is the row
			// getChannelIdFromSiteId and getFulfiledSiteIdFromChannelId search for; failures are
			// logged, not thrown, so the caller cannot tell whether the row was written.
			String sql = "insert into " + TABLE_NAME + "\n" +
				"(" +
				CHANNEL_CLSFN_ID + "," +
				CHANNEL_ID + "," +
				OBJECT_ID + "," +
				CHANNEL_CLSFN_DOMAIN_ID + "," +
				CHANNEL_TYPE_DOMAIN_ID +
				")\n" +
				"values \n" +
				"(" + newChannelClsfnId + "," +
				newChannelId + "," +
				canonicalSiteId + "," +
				CHANNEL_CLSFN_CHANNEL_SITE + "," +
				CHANNEL_TYPE_CHANNEL_FULFIL_SITE +
				")";
			stmt.execute(sql);
			
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			ExceptionManager.writeToErrorLog(sqle);
		}
		
		finally {
			try {
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
			} catch (SQLException sqle) { }
		}
	}

	/**
	 * Records the link through the SiteClsfn object rather than channel_clsfn: site_id1 and
	 * site_id2 carry siteId and fulSiteId, the classification is fixed to the fulfilment-location
	 * value and only the type comes from the caller. Any exception from add is logged and
	 * swallowed.
	 */
	public static void addFulfillmentSite(PersistenceManager pm, int siteId, int fulSiteId,
			int type) {
		
		Hashtable row = new Hashtable();
		
		row.put("site_id1", new Integer(siteId));
		row.put("site_id2", new Integer(fulSiteId));
		row.put("site_clsfn_domain_id", new Integer(SiteClsfn.SITE_CLSFN_FULFILLMENT_LOCATION));
		row.put("site_type_domain_id", new Integer(type));
		
		try {
			pm.getSiteClsfn().add(row);
		} catch (Exception e) {
			ExceptionManager.writeToErrorLog(e);
		}
	}
}
