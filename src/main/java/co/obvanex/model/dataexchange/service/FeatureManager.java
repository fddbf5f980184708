/*
 * Returns the feature access settings the host database holds for one till, keeping only the known
 * feature codes. getFeature opens a company connection through AbstractTask, looks up the till's
 * site and till ids by name, then reads the feature-access code rows scoped to that till, its site
 * or the whole company, and keeps each row whose code1 parses to a value listed in FEATURE_CODES.
 * SQL failures are logged and rethrown as SQLErrorException; once the connection is open, the
 * finally block closes it along with the open statement and result set.
 */
package co.obvanex.model.dataexchange.service;

import co.obvanex.model.dataexchange.service.task.interconnect.AbstractTask;
import co.obvanex.model.dataexchange.service.task.interconnect.FeatureToReturnEntity;
import co.obvanex.persistence.SystemCode;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;

/**
 * Reads the feature access codes (model.managers.FeatureManager) set on the host database for a
 * till. On the host code1 holds the plain feature code; it is tied to the till's motherboard only
 * when downloaded.
 */
public class FeatureManager {

	/**
	 * Whitelist consulted by isFeatureCode; a code must be added here or getFeature drops its
	 * rows.
	 */
	private static final int[] FEATURE_CODES = {
		co.obvanex.model.managers.FeatureManager.ALLOW_TILL_CODE,
		co.obvanex.model.managers.FeatureManager.ALLOW_BACK_OFFICE_CODE,
		co.obvanex.model.managers.FeatureManager.ALLOW_MASS_PRICE_CHANGE_CODE,
		co.obvanex.model.managers.FeatureManager.ALLOW_MASS_PRODUCT_CHANGE_CODE,
		co.obvanex.model.managers.FeatureManager.ALLOW_MASS_STOCK_CLEARDOWN_CODE,
		co.obvanex.model.managers.FeatureManager.ALLOW_PRICE_CHANGE_CODE,
		co.obvanex.model.managers.FeatureManager.ALLOW_PURCHASE_ORDER_CODE,
		co.obvanex.model.managers.FeatureManager.ALLOW_WEB_LINKED_PRODUCTS_CODE,
		co.obvanex.model.managers.FeatureManager.ALLOW_COMPOUND_ARTICLES_CODE,
		co.obvanex.model.managers.FeatureManager.ALLOW_ACCOUNTS_INTEGRATION_CODE,
		co.obvanex.model.managers.FeatureManager.ALLOW_FULFILLMENT_CENTRE,
		co.obvanex.model.managers.FeatureManager.ALLOW_MULTICHANNEL_EBAY,
		co.obvanex.model.managers.FeatureManager.ALLOW_MULTICHANNEL_AMAZON,
		co.obvanex.model.managers.FeatureManager.ALLOW_MULTICHANNEL_MAGENTO,
		co.obvanex.model.managers.FeatureManager.ALLOW_MULTICHANNEL_PLAY,
		co.obvanex.model.managers.FeatureManager.ALLOW_BLACKBOX,
		co.obvanex.model.managers.FeatureManager.ALLOW_CAFE_CONNECT,
		co.obvanex.model.managers.FeatureManager.ALLOW_DISCOUNT_V2,
		co.obvanex.model.managers.FeatureManager.ALLOW_STOCK_TRANSFERS_CODE,
		co.obvanex.model.managers.FeatureManager.ALLOW_INTERCONNECT_WS_DOWNLOAD,
		co.obvanex.model.managers.FeatureManager.ALLOW_INTERCONNECT_WS_UPLOAD,
		co.obvanex.model.managers.FeatureManager.ALLOW_INTERCONNECT_WS_DAILY_AUDIT
	};

	/**
	 * One entry per feature code row that applies to the till: its own rows, its site's rows (till
	 * -1) and company rows (site -1), with access type enabled or disabled. Codes that are no
	 * feature are left out. An unknown till gets only the company rows.
	 */
	public static FeatureToReturnEntity[] getFeature(String companyName, String tillName, String dbHostUrl)
			throws HostDatabaseNotExistException, SQLErrorException {
		LinkedList<FeatureToReturnEntity> features = new LinkedList<FeatureToReturnEntity>();
		Connection conn = AbstractTask.getDbConnection(companyName, dbHostUrl, null);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// -2 is the value kept when no till row matches; it differs from the -1 wildcard, so
			// an unknown till matches neither till-specific nor site-wide rows and gets only the
			// company rows (site_id = -1).
			int siteId = -2;
			int tillId = -2;
			ps = conn.prepareStatement("select site_id, till_id from till where till_name = ?");
			ps.setString(1, tillName);
			rs = ps.executeQuery();
			// Only the first matching till is read if several share the name.
			if (rs.next()) {
				siteId = rs.getInt(1);
				tillId = rs.getInt(2);
			}
			// Closed here because rs and ps are reused below; the finally block only closes the
			// second pair.
			rs.close();
			ps.close();

			// The three scopes are not merged, so a code set at till, site and company level comes
			// back as three entries.
			ps = conn.prepareStatement("select " + SystemCode.CODE1 + ", " + SystemCode.ACCESS_TYPE_ID + " from " + SystemCode.TABLE_NAME
					+ " where " + SystemCode.CODE_TYPE_ID + " = ?"
					+ " and (" + SystemCode.TILL_ID + " = ? or (" + SystemCode.SITE_ID + " = ? and " + SystemCode.TILL_ID + " = -1) or " + SystemCode.SITE_ID + " = -1)");
			ps.setInt(1, SystemCode.CODE_TYPE_FEATURE_ACCESS);
			ps.setInt(2, tillId);
			ps.setInt(3, siteId);
			rs = ps.executeQuery();
			while (rs.next()) {
				int code;
				try {
					// code1 is text; a null or non-numeric value throws here and that row is
					// skipped instead of failing the call, e.g. " 12 " parses to 12 after trim.
					code = Integer.parseInt(rs.getString(1).trim());
				} catch (Exception e) {
					continue;
				}
				if (isFeatureCode(code)) {
					FeatureToReturnEntity feature = new FeatureToReturnEntity();
					feature.setFeatureId(code);
					feature.setAccessTypeId(rs.getInt(2));
					features.add(feature);
				}
			}
		} catch (SQLException e) {
			// Only the message is carried into SQLErrorException; the full stack goes to
			// exception.log.
			TaskManager.writeToLog(e, "exception.log");
			throw new SQLErrorException(e.getMessage());
		} finally {
			try { if (rs != null) rs.close(); } catch (Exception e) { }
			try { if (ps != null) ps.close(); } catch (Exception e) { }
			try { conn.close(); } catch (Exception e) { }
		}
		return features.toArray(new FeatureToReturnEntity[features.size()]);
	}

	private static boolean isFeatureCode(int code) {
		for (int featureCode : FEATURE_CODES) {
			if (featureCode == code) {
				return true;
			}
		}
		return false;
	}
}
