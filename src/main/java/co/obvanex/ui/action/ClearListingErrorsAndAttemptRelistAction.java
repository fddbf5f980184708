package co.obvanex.ui.action;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.persistence.VendorArticleChannel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Clears a product's failed listings on a channel, so that the next additions feed lists it
 * again.
 */
public class ClearListingErrorsAndAttemptRelistAction {

	/**
	 * Deletes the channel records in error for the classification. The caller commits.
	 */
	public static void clearListingErrors(Connection conn, int vendorArticleClsfnId, int channelId) {
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement("delete from vendor_article_channel where vendor_article_clsfn_id = ? and channel_id = ? and response_status = ?");
			ps.setInt(1, vendorArticleClsfnId);
			ps.setInt(2, channelId);
			ps.setInt(3, VendorArticleChannel.RESPONSE_STATUS_ERROR);
			ps.executeUpdate();
		} catch (SQLException e) {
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
