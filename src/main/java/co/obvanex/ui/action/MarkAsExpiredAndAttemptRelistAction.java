package co.obvanex.ui.action;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.VendorArticleChannel;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Marks a product's listings on a channel as expired, so that the next additions feed lists it
 * again.
 */
public class MarkAsExpiredAndAttemptRelistAction {

	/**
	 * Sets the classification's error, pending and complete channel records to expired and
	 * commits. A failure is rolled back and logged.
	 */
	public static void markAsExpired(PersistenceManager pm, int channelId, int vendorArticleClsfnId) {
		PreparedStatement ps = null;
		try {
			ps = pm.getConnection().prepareStatement("update vendor_article_channel set response_status = ? "
					+ "where channel_id = ? and vendor_article_clsfn_id = ? and response_status in (?, ?, ?)");
			ps.setInt(1, VendorArticleChannel.RESPONSE_STATUS_EXPIRED);
			ps.setInt(2, channelId);
			ps.setInt(3, vendorArticleClsfnId);
			ps.setInt(4, VendorArticleChannel.RESPONSE_STATUS_ERROR);
			ps.setInt(5, VendorArticleChannel.RESPONSE_STATUS_PENDING);
			ps.setInt(6, VendorArticleChannel.RESPONSE_STATUS_COMPLETE);
			ps.executeUpdate();
			pm.getConnection().commit();
		} catch (SQLException e) {
			try {
				pm.getConnection().rollback();
			} catch (SQLException ee) {
			}
			ExceptionManager.writeToErrorLog(e);
		} finally {
			try {
				if (ps != null)
					ps.close();
			} catch (SQLException e) {
			}
		}
	}

}
