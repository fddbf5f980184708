package co.obvanex.model.managers;

import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.Site;
import co.obvanex.persistence.SystemOption;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Static permission checks for price editing. Each returns false when a site lookup throws
 * SQLException, so a lookup failure reads as a denial.
 */
public class ConnectSecurityManager {
	

	/**
	* Allow mass price change if hosted or virtual head office 
	*/
	public static boolean allowMassPriceChanger(PersistenceManager pm){
		boolean ok = false;
		try {
			// allow change if on central server or user is virtual head office
			ok = ((pm.getSite().getSiteSyncLevel(pm.getDefaultSiteId()) == 1) || SystemOption.isUseVirtualHeadOffice(pm));
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ok;
	}
	
	
	



	/**
	* Allow removal of local price override only on central server 
	*/
	public static boolean allowRemovalOfLocalPriceOverride(PersistenceManager pm){
		boolean ok = false;
		try {
			ok = (pm.getSite().getSiteSyncLevel(pm.getDefaultSiteId()) == 1);
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ok;
	}




	
	/**
	 * Allowed if running on configured central server
	 */
	public static boolean showAllPricesOnPriceFrame(PersistenceManager pm) {
		boolean ok = false;
		try {
			// allow if on central server
			ok = (pm.getSite().getSiteSyncLevel(pm.getDefaultSiteId()) == 1);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ok;
	}
	
	
	/**
	* Allow changing master price if price change feature is off, if hosting or by virtual head office 
	*/
	public static boolean allowMasterPriceEdit(PersistenceManager pm){
		boolean ok = false;
		try {
			// allow change if price change feature is off, on central server or user is virtual head office
			ok = (!FeatureManager.allowPriceChange(pm) || (pm.getSite().getSiteSyncLevel(pm.getDefaultSiteId()) == 1) || SystemOption.isUseVirtualHeadOffice(pm));
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ok;
	}

	
	
	/**
	 *  Connect only  
	* Allow changing master price if price change feature is off for the till or till's site is central
	*/
	public static boolean allowMasterPriceEdit(Connection dbConnection, String tillName ){
		// If no till matches tillName, siteId and tillId stay 0 and are still passed to the
		// feature lookup.
		boolean ok = false;
		int siteId = 0;
		int tillId = 0;
		StringBuilder sql = new StringBuilder();
		sql.append( "select s.site_id, s.sync_level, t.till_id from till t, site s where s.site_id = t.site_id and t.till_name = ?" );
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			
			stmt = dbConnection.prepareStatement(sql.toString());
			stmt.setString(1, tillName);
			rs = stmt.executeQuery();
			if(rs.next()){
				siteId = rs.getInt(1);
				tillId = rs.getInt(3);
			}
	
			// allow change if price change feature is off or till is on central server
			ok = (!FeatureManager.allowPriceChange(dbConnection, siteId, tillId) || Site.getSyncLevel(dbConnection, tillName) == 1);
		} catch (Exception e) {
			// Any exception from the query or either lookup denies the edit.
			ok = false;
		} finally{
			// Closing the statement also closes its result set under JDBC rules.
			if( stmt != null ){
				try {
					stmt.close();
				} catch (SQLException e) {
				}
			}
		}
		return ok;
	}


}
