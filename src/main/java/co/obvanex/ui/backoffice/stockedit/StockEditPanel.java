/*
 * Books one goods-in or goods-out at the current site and, when a transaction is given, ties it to
 * that transaction's line and order tracking. All the work runs on the caller's connection and
 * nothing is committed here. Each step depends on the one before: without a movement id nothing
 * more is written, and without a transaction the work stops after the stock recount.
 */
package co.obvanex.ui.backoffice.stockedit;

import co.obvanex.persistence.AbstractPersistenceObject;
import co.obvanex.persistence.OrderTracking;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.StockMovement;
import co.obvanex.persistence.TransactionLineStatus;
import co.obvanex.persistence.VendorArticleSite;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * The stock edit window's goods in and goods out.
 */
public class StockEditPanel {

	/**
	 * These are the values callers pass as movementType; only MOVEMENT_GOODS_IN is tested below,
	 * so any other value counts as goods out for order tracking.
	 */
	public static final int MOVEMENT_GOODS_IN = 2;
	public static final int MOVEMENT_GOODS_OUT = 3;

	/**
	 * Books goods in (MOVEMENT_GOODS_IN) or goods out (MOVEMENT_GOODS_OUT) of an article at this
	 * site: a stock movement with the accepted and rejected quantities, the stock recount, and,
	 * against a transaction, a despatched status row that links the movement to the article's line
	 * and the goods received or goods despatched order tracking entry. The caller commits.
	 */
	public static void moveStock(PersistenceManager pm, StockMovement sm, int movementType, int vendorArticleId, int articleId,
			int transactionId, int tillOperatorId, Float stockQuantity, Float rejectQuantity, int reasonCode) throws Exception {
		Connection conn = pm.getConnection();
		int siteId = pm.getSiteId();
		// A null quantity counts as zero, so a movement of 0 is still booked.
		float quantity = stockQuantity == null ? 0f : stockQuantity.floatValue();
		float rejected = rejectQuantity == null ? 0f : rejectQuantity.floatValue();

		int stockMovementId = StockMovement.moveStock(conn, new Integer(tillOperatorId), articleId, quantity, reasonCode, null, siteId);
		// A non-positive id means no movement was booked, so no rejected quantity, recount or
		// status row follows.
		if (stockMovementId <= 0)
			return;

		PreparedStatement ps = null;
		try {
			if (rejected != 0f) {
				ps = conn.prepareStatement("update stock_movement set quantity_rejected = ? where stock_movement_id = ?");
				// The rejected quantity is stored unsigned, so -2 and 2 both record 2.
				ps.setFloat(1, Math.abs(rejected));
				ps.setInt(2, stockMovementId);
				ps.executeUpdate();
				ps.close();
			}
			// The recount runs once the movement exists, whether or not a transaction follows.
			VendorArticleSite.adjustStockQuantity(conn, articleId, siteId);

			// Without a transaction there is no line to link and no order tracking to promote.
			if (transactionId <= 0)
				return;
			// If the article appears on several lines of the transaction, only the first line
			// returned is linked.
			ps = conn.prepareStatement("select first 1 transaction_line_id from transaction_line where transaction_id = ? and vendor_article_id = ?");
			ps.setInt(1, transactionId);
			ps.setInt(2, vendorArticleId);
			ResultSet rs = ps.executeQuery();
			int transactionLineId = rs.next() ? rs.getInt(1) : 0;
			ps.close();
			// When no line matches, the status row is skipped, but order tracking still runs.
			if (transactionLineId > 0) {
				Statement stmt = conn.createStatement();
				int transactionLineStatusId;
				try {
					// The new row's id comes from the generator before the insert; the statement
					// is closed even if that lookup fails.
					transactionLineStatusId = AbstractPersistenceObject.getGeneratedId(stmt, TransactionLineStatus.ID_GENERATOR_NAME);
				} finally {
					stmt.close();
				}
				ps = conn.prepareStatement("insert into transaction_line_status (transaction_line_status_id, transaction_line_id, site_id, "
						+ "vendor_article_id, tran_line_status_type_domain_id, stock_movement_id, quantity) values (?, ?, ?, ?, ?, ?, ?)");
				ps.setInt(1, transactionLineStatusId);
				ps.setInt(2, transactionLineId);
				ps.setInt(3, siteId);
				ps.setInt(4, vendorArticleId);
				ps.setInt(5, TransactionLineStatus.TYPE_DESPATCHED);
				ps.setInt(6, stockMovementId);
				// The status row carries the accepted quantity as given, not the rejected one.
				ps.setFloat(7, quantity);
				ps.executeUpdate();
				ps.close();
			}

			int trackingType = movementType == MOVEMENT_GOODS_IN ? OrderTracking.TYPE_GOODS_RECEIVED : OrderTracking.TYPE_GOODS_DESPATCHED;
			ps = conn.prepareStatement("select count(*) from order_tracking where transaction_id = ? and order_tracking_type_domain_id = ?");
			ps.setInt(1, transactionId);
			ps.setInt(2, trackingType);
			rs = ps.executeQuery();
			// Promotes only when the transaction has no entry of this type yet, so a second
			// goods-in on the same transaction does not promote again.
			if (rs.next() && rs.getInt(1) == 0)
				pm.getOrderTracking().promote(conn, transactionId, trackingType, false, false);
		} finally {
			// ps is still null if the recount fails before any statement has been prepared.
			if (ps != null)
				ps.close();
		}
	}

}
