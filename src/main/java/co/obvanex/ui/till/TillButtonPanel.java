package co.obvanex.ui.till;

import co.obvanex.model.TillPanelModelInterface;
import co.obvanex.model.TransactionManager;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.persistence.OrderTracking;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.Transaction;
import co.obvanex.persistence.TransactionLineStatus;

import java.sql.Connection;
import java.util.Hashtable;

import javax.swing.table.DefaultTableModel;

/**
 * The till's order buttons.
 */
public class TillButtonPanel {

	/**
	 * Moves an order on to an order tracking status (allocated, picked, packed, despatched) and its
	 * allocated lines to the matching line status. When a sales order that was not a till sale is
	 * despatched, its allocated stock leaves the allocated sites first
	 * (TransactionManager.deductTransactionsStockQty), unless goods out were booked already. Commits;
	 * a failure is rolled back and logged.
	 */
	public static void promote(PersistenceManager pm, int orderTrackingTypeDomainId, int transactionId, int tillOperatorId, int tillMode,
			boolean allowDeleteOfHigherStatuses, boolean wasOriginallyATillSale, DefaultTableModel consoleTableModel, Hashtable stockAllocations) {
		Connection conn = pm.getConnection();
		try {
			if (orderTrackingTypeDomainId == OrderTracking.TYPE_DESPATCHED && tillMode != TillPanelModelInterface.MODE_PURCHASE_ORDER
					&& !wasOriginallyATillSale && !Transaction.hasStockMovements(conn, transactionId, false, true)) {
				TransactionManager.deductTransactionsStockQty(pm, transactionId, consoleTableModel, stockAllocations, tillOperatorId);
			}

			int lineStatus = 0;
			if (orderTrackingTypeDomainId == OrderTracking.TYPE_PICKED)
				lineStatus = TransactionLineStatus.TYPE_PICKED;
			else if (orderTrackingTypeDomainId == OrderTracking.TYPE_PACKED)
				lineStatus = TransactionLineStatus.TYPE_PACKED;
			else if (orderTrackingTypeDomainId == OrderTracking.TYPE_DESPATCHED)
				lineStatus = TransactionLineStatus.TYPE_DESPATCHED;
			int[] lowerStatuses = { TransactionLineStatus.TYPE_STOCK_ALLOCATED, TransactionLineStatus.TYPE_PICKED, TransactionLineStatus.TYPE_PACKED };
			for (int status : lowerStatuses) {
				if (status < lineStatus)
					pm.getTransactionLineStatus().changeTransactionLineStatuses(transactionId, status, lineStatus);
			}

			pm.getOrderTracking().promote(conn, transactionId, orderTrackingTypeDomainId, wasOriginallyATillSale, allowDeleteOfHigherStatuses);
			conn.commit();
		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (Exception ee) {
			}
			ExceptionManager.writeToErrorLog(e);
		}
	}

}
