package co.obvanex.model;

import co.obvanex.drivers.EscPoSPrinter;
import co.obvanex.drivers.PoSCommPort;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.PdfTicket;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.model.webservice.Product;
import co.obvanex.model.website.ArticleConsoleModel;
import co.obvanex.model.website.WebSite;

import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TooManyListenersException;
import java.util.Vector;

import javax.comm.PortInUseException;
import javax.comm.UnsupportedCommOperationException;
import javax.swing.table.DefaultTableModel;

public class TransactionManager implements Serializable {

	/**
	 * Returns the date from the first schedule row found, or null when the transaction has no
	 * schedule row.
	 */
	public static Date getTransactionDeliveryDate(Connection conn, int transactionId) throws SQLException {
		Statement stmt = conn.createStatement();
		Date deliveryDate = null;
		try {
			String sql;
			sql = "select schedule_date from schedule where " + //
					"transaction_id = " + transactionId;
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next()) {
				deliveryDate = rs.getDate(1);
			}
		} finally {
			stmt.close();
		}
		return deliveryDate;
	}
	
	public static void deleteTransactionSubEntities(Connection conn, int transactionId) throws Exception {
		deleteTransactionSubEntities(conn, transactionId, false, null);
	}
	
	public static void deleteTransactionSubEntities(Connection conn, int transactionId, boolean removeVoucherPayments, WebSite website) throws Exception {
		// Deletes from 4 tables, children first, taking care of foreign keys
		Statement stmt = null;
		int loopCount = 0;
		// Up to four attempts run, and only a deadlock is retried. Each failure rolls back first,
		// then either rethrows or waits one second and tries again.
		while (loopCount <= 3) {
			loopCount++;
			try {
				stmt = conn.createStatement();
				String sql;
				
				// Children are deleted before parents (discounts, lines, payment descriptions,
				// payments) so foreign keys hold at each step.
				sql = "select tld.transaction_line_discount_id from transaction_line_discount tld, transaction_line tl where " + //
						"tl.transaction_line_id = tld.transaction_line_id " + //
						"and tl.transaction_id = " + transactionId;
				String delSql = "delete from transaction_line_discount where transaction_line_discount_id = ";
				performDeleteRows(stmt, sql, delSql, website, false);
	
				sql =  "select tl.transaction_line_id from transaction_line tl where " + //
						"tl.transaction_id = " + transactionId;
				delSql = "delete from transaction_line where transaction_line_id = ";
				performDeleteRows(stmt, sql, delSql, website, false);
				
				// A failure here is swallowed so the payment rows below are still deleted.
				try {
					sql = "select tpd.transaction_payment_desc_id from transaction_payment tp, transaction_payment_desc tpd where " + //
							"tp.transaction_payment_id = tpd.transaction_payment_id and " + //
							"tp.transaction_id = " + transactionId;
					// Unless removeVoucherPayments is set, payments with payment_type_id 4 and
					// their descriptions are kept.
					if (! removeVoucherPayments) {
						sql += " and tp.payment_type_id <> 4";
					}
					delSql = "delete from transaction_payment_desc where transaction_payment_desc_id = ";
					performDeleteRows(stmt, sql, delSql, website, false);
				} catch (Exception e) {
				}
				
				sql = "select tp.transaction_payment_id from transaction_payment tp where " + //
						"tp.transaction_id = " + transactionId;
				if (! removeVoucherPayments) {
					sql += " and tp.payment_type_id <> 4";
				}
				delSql = "delete from transaction_payment where transaction_payment_id = ";
				performDeleteRows(stmt, sql, delSql, website, false);
				// Pushes the counter past the limit so a successful pass leaves the loop.
				loopCount = 99;
			} catch (Exception ee) {
				if (website != null) {
					website.writeToLog("  ");
					website.writeToLog("Exception with retry follows. Retry loop counter: " + loopCount);
					website.writeToLog(ee);
				}
				// Rolls back before a retry or rethrow so the next pass starts from a clean
				// transaction. A failing rollback is ignored so the original exception is the one
				// reported.
				try {conn.rollback();} catch (Exception e) {}
				// After the fourth attempt any exception is rethrown, deadlock or not.
				if (loopCount > 3) {
					throw ee;
				} else {
					// A null message counts as a non-deadlock and is rethrown at once.
					if (ee.getMessage() == null || ee.getMessage().indexOf("deadlock") == -1) {
						throw ee;	//	only deadlocks are retried
					} else {
						try {Thread.sleep(1000);} catch (InterruptedException e) {} // wait and then retry
					}
				}
			} finally {
				stmt.close();
			}
		}
	}
	
	/**
	 * This overload has no website to log to and allows commits.
	 */
	public static void performDeleteRows(Statement stmt, String sql, String delSql) throws Exception {
		TransactionManager.performDeleteRows(stmt, sql, delSql, null, true);
	}

	public static void performDeleteRows(Statement stmt, String sql, String delSql, WebSite website, boolean allowCommit) throws Exception {
		TransactionManager.performDeleteRows(stmt, sql, delSql, website, allowCommit, false);
	}
	
	/**
	 * All ids are read before any delete, because running another statement on the same Statement
	 * closes its open ResultSet. No matching rows means no deletes.
	 */
	public static void performDeleteRows(Statement stmt, String sql, String delSql, WebSite website, boolean allowCommit, boolean chunked) throws Exception {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		int id;
		String thisSQL;
		int chunkcount;
		ArrayList<Integer> idList;
		ResultSet rs = stmt.executeQuery(sql);
		while (rs.next()) {
			id = rs.getInt(1);
			ids.add(id);
		}
		// In chunked mode delSql must end where a parenthesised list fits, such as "... in ". The
		// list "[3, 7]" becomes "(3, 7)". In single mode delSql must end with "= ".
		if (chunked) {
			chunkcount = 0;
			idList = new ArrayList<Integer>();
			for (int i = 0; i < ids.size(); i++) {
				id = ids.get(i);
				idList.add(id);
				chunkcount = chunkcount + 1;
				// A chunk is flushed at 100 ids or at the last id, so 250 ids give deletes of 100,
				// 100 and 50.
				if (chunkcount <= 99 && i != ids.size() - 1) {	// not at end of list
					//	keep adding ids
				} else {	//	delete this bunch
					thisSQL = delSql + idList.toString().replace("[", "(").replace("]", ")");
					// Each delete runs through the retry adapter with a limit of 3 and the
					// caller's allowCommit.
					new WebSite.RetryAdapter(website, stmt, thisSQL, "Controlled exception deleting rows: " + thisSQL, 3, allowCommit);
					chunkcount = 0;
					idList.clear();
				}
			}
		} else {
			for (int i = 0; i < ids.size(); i ++) {
				id = ids.get(i);
				thisSQL = delSql + id;
				new WebSite.RetryAdapter(website, stmt, thisSQL, "Controlled exception deleting rows: " + thisSQL, 3, allowCommit);
			}
		}
	}
	
	/**
	 * Ids are joined with commas into an "in (...)" list. Discounts and lines are deleted only
	 * when at least one line exists, and payments only when at least one payment exists.
	 */
	public static void deleteTransactionSubEntities_deprecated(Connection conn, int transactionId, boolean removeVoucherPayments) throws SQLException {
		Statement stmt = conn.createStatement();
		String transLineIds;
		String sql;
		ResultSet rs;
		int sqlRes = 0;
		try {
			transLineIds = "";
			sql = "select transaction_line_id from transaction_line where " + //
					"transaction_id = " + transactionId;
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				if (! transLineIds.equals("")) {
					transLineIds += ",";
				}
				transLineIds += rs.getInt(1);
			}
			if (! transLineIds.equals("")) {
				sql = "delete from transaction_line_discount where transaction_line_id in (" + transLineIds + ")";
				sqlRes = stmt.executeUpdate(sql);
				
				sql = "delete from transaction_line where transaction_id = " + transactionId;
				sqlRes = stmt.executeUpdate(sql);
			}
			
			String transPaymentIds = "";
			sql = "select transaction_payment_id from transaction_payment where " +
					"transaction_id = " + transactionId;
			if (! removeVoucherPayments) {
				sql += " and payment_type_id <> 4";
			}
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				if (! transPaymentIds.equals("")) {
					transPaymentIds += ",";
				}
				transPaymentIds += rs.getInt(1);
			}
			if (! transPaymentIds.equals("")) {
				try {
					sql = "delete from transaction_payment_desc where transaction_payment_id in (" + transPaymentIds + ")";
					sqlRes = stmt.executeUpdate(sql);
				} catch (Exception ee) {
					ee.printStackTrace();
				}
				sql = "delete from transaction_payment where transaction_id =" + transactionId;
				sqlRes = stmt.executeUpdate(sql);
			}
		} finally {
			stmt.close();
		}
	}

	public static void resetDownloadTransactionSubEntities(Connection internetConn, int transactionId) throws SQLException {
		Statement stmt = internetConn.createStatement();
		String transLineIds;
		String sql;
		ResultSet rs;
		PreparedStatement pstmt = null;
		try {
			transLineIds = "";
			sql = "select transaction_line_id from transaction_line where " + //
					"transaction_id = " + transactionId;
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				if (! transLineIds.equals("")) {
					transLineIds += ",";
				}
				transLineIds += rs.getInt(1);
			}
			// Every row reset below gets this same fixed master_created_on value.
			Timestamp startTime = new Timestamp(new GregorianCalendar(2001, 1, 1).getTimeInMillis());
			if (! transLineIds.equals("")) {
				sql = "update transaction_line_discount set master_transaction_line_discount_id = null, master_created_on = ? where " +
						"transaction_line_id in (" + transLineIds + ")";
				// Each update is logged to the error log before it runs.
				ExceptionManager.writeToErrorLog(sql);
				pstmt = internetConn.prepareStatement(sql);
				pstmt.setTimestamp(1, startTime);
				pstmt.executeUpdate();
				
				sql = "update transaction_line set master_transaction_line_id = null, master_created_on = ? where transaction_id = " + transactionId;
				ExceptionManager.writeToErrorLog(sql);
				pstmt = internetConn.prepareStatement(sql);
				pstmt.setTimestamp(1, startTime);
				pstmt.executeUpdate();
			}
			
			String transPaymentIds = "";
			sql = "select transaction_payment_id from transaction_payment where " +
					"transaction_id = " + transactionId;
			// No payment type is excluded here, so every payment of the transaction is reset.
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				if (! transPaymentIds.equals("")) {
					transPaymentIds += ",";
				}
				transPaymentIds += rs.getInt(1);
			}
			if (! transPaymentIds.equals("")) {
				// A failure on payment descriptions is printed and skipped so the payment rows are
				// still reset.
				try {
					sql = "update transaction_payment_desc set master_transaction_payment_desc_id = null, master_created_on = ? where " +
							"transaction_payment_id in (" + transPaymentIds + ")";
					ExceptionManager.writeToErrorLog(sql);
					pstmt = internetConn.prepareStatement(sql);
					pstmt.setTimestamp(1, startTime);
					pstmt.executeUpdate();
				} catch (Exception ee) {
					ee.printStackTrace();
				}
				sql = "update transaction_payment set master_transaction_payment_id = null, master_created_on = ? where transaction_id =" + transactionId;
				ExceptionManager.writeToErrorLog(sql);
				pstmt = internetConn.prepareStatement(sql);
				pstmt.setTimestamp(1, startTime);
				pstmt.executeUpdate();
			}
		} finally {
			if (stmt != null) {
				stmt.close();
			}
			if (pstmt != null) {
				pstmt.close();
			}
		}
	}

	/**
	 * Copies every cell row by row into a Vector of Vectors. A table with no rows gives an empty
	 * Vector.
	 */
	public static Vector getTableModelDataRows(DefaultTableModel tableModel) {
		Vector dataRows = new Vector();
		for (int row = 0; row < tableModel.getRowCount(); row++) {
			Vector dataRow = new Vector();
			for (int col = 0; col < tableModel.getColumnCount(); col++) {
				dataRow.add(tableModel.getValueAt(row, col));
			}
			dataRows.add(dataRow);
		}
		return dataRows;
	}

	/**
	 * Collects rows whose column 2 (Items) is negative. A non-null value there must be an Integer,
	 * or the cast throws.
	 */
	public static Vector getReturnsTableModelDataRows(DefaultTableModel tableModel, boolean removeRow) {
		Vector dataRows = new Vector();
		Object itemsObj;
		for (int row = 0; row < tableModel.getRowCount(); row++) {
			itemsObj = tableModel.getValueAt(row, 2);
			if (itemsObj != null && ((Integer)itemsObj).intValue() < 0) {
				Vector dataRow = new Vector();
				for (int col = 0; col < tableModel.getColumnCount(); col++) {
					dataRow.add(tableModel.getValueAt(row, col));
				}
				dataRows.add(dataRow);
				if (removeRow) {
					tableModel.removeRow(row);
					row = row - 1; // must stay on same row until next row has shifted up
				}
			}
		}
		return dataRows;
	}

	/**
	 * These 32 columns fix the row layout. Other code reads by index, for example 1 Description, 2
	 * Items, 4 Unit Price and 6 VendorArticleId.
	 */
	public static Vector createConsoleTableHeadings() {
		Vector dataHdrs = new Vector();
		dataHdrs.add("Code");
		dataHdrs.add("Description");
		dataHdrs.add("Items");
		dataHdrs.add("In Stock");
		dataHdrs.add("Unit Price");
		dataHdrs.add("Qty Price");
		dataHdrs.add("VendorArticleId");
		dataHdrs.add("Type");
		dataHdrs.add("Discount %");
		dataHdrs.add("TransactionLineId");
		dataHdrs.add("DiscountSchemeId");
		dataHdrs.add("DiscountSchemeVisibilityId");
		dataHdrs.add("ItemsUsedOnScheme");
		dataHdrs.add("ItemsUsedOnTrialScheme");
		dataHdrs.add("VendorArticleClsfnId");
		dataHdrs.add("Base Unit Price (no exchange rate applied)");
		dataHdrs.add("Wrapping");
		dataHdrs.add("Wrap Price");
		dataHdrs.add("Message");
		dataHdrs.add("Message Text");
		dataHdrs.add("Message Price");
		dataHdrs.add("Vat Code");
		dataHdrs.add("Vat Amount");
		dataHdrs.add("Article Type");
		dataHdrs.add("Discount Type");
		dataHdrs.add("Discount Reason Code");
		dataHdrs.add("Discount Reason");
		dataHdrs.add("Status Id");
		dataHdrs.add("Status");
		dataHdrs.add("Extras");
		dataHdrs.add("Orig VendorArticleId");
		dataHdrs.add("Basket Index");
		return dataHdrs;
	}

	/**
	 * Builds a row of exactly 32 entries in heading order. Only the first seven are filled, with
	 * In Stock (index 3) left null, and the rest are null.
	 */
	public static Vector createConsoleTableSimpleDataRow(Product product) {
		Vector dataHdrs = new Vector();
		dataHdrs.add(product.getParentProductCode());
		dataHdrs.add(product.getShortDescription());
		dataHdrs.add(Integer.valueOf(product.getQuantity()));
		dataHdrs.add(null);
		dataHdrs.add(Float.valueOf(product.getPrice()));
		dataHdrs.add(Float.valueOf(product.getQuantityPrice()));
		dataHdrs.add(Integer.valueOf(product.getProductId()));
		dataHdrs.add(null);
		dataHdrs.add(null);
		dataHdrs.add(null);
		dataHdrs.add(null);
		dataHdrs.add(null);
		dataHdrs.add(null);
		dataHdrs.add(null);
		dataHdrs.add(null);
		dataHdrs.add(null);
		dataHdrs.add(null);
		dataHdrs.add(null);
		dataHdrs.add(null);
		dataHdrs.add(null);
		dataHdrs.add(null);
		dataHdrs.add(null);
		dataHdrs.add(null);
		dataHdrs.add(null);
		dataHdrs.add(null);
		dataHdrs.add(null);
		dataHdrs.add(null);
		dataHdrs.add(null);
		dataHdrs.add(null);
		dataHdrs.add(null);
		dataHdrs.add(null);
		dataHdrs.add(null);
		return dataHdrs;
	}

	/**
	 * For each row with an article id in column 6, looks up the code of its preferred vendor
	 * article. When that code starts with "[", the brackets are stripped and the text trimmed to
	 * give the ticket name, so "[Gift]" becomes "Gift".
	 */
	public static void printTickets(Connection conn, ArticleConsoleModel model, int transactionId, String customerName) throws SQLException {
		DefaultTableModel consoleTableModel = model.getConsoleTableModel();
		for (int i = 0; i < consoleTableModel.getRowCount(); i++) {
			if (consoleTableModel.getValueAt(i, 6) != null) {
				int vaId = TransactionManager.getIntValueAt(consoleTableModel, i, 6);
				String supplierCode = null;
				String code = null;
				String sql = "select va2.vendor_article_code, va1.vendor_article_code from vendor_article va1, vendor_article va2 where " + //
						"va1.preferred_vendor_article_id = va2.vendor_article_id " + //
						"and va1.vendor_article_id = " + vaId;
				Statement stmt = null;
				try {
					stmt = conn.createStatement();
					ResultSet rs = stmt.executeQuery(sql);
					// If several rows match, the last one wins. If none match, no ticket is
					// written.
					while (rs.next()) {
						supplierCode = rs.getString(1);
						code = rs.getString(2);
					}
				} finally {
					stmt.close();
				}
				if (supplierCode != null && supplierCode.startsWith("[")) { // contains print name
					String ticketName = StringHelper.replace(supplierCode, "[", "");
					ticketName = StringHelper.replace(ticketName, "]", "");
					ticketName = ticketName.trim();
					String desc = TransactionManager.getStringValueAt(consoleTableModel, i, 1);
					int qty = TransactionManager.getIntValueAt(consoleTableModel, i, 2);
					float price = TransactionManager.getFloatValueAt(consoleTableModel, i, 4);
					new PdfTicket();
					PdfTicket.writeTicket(ticketName, code, desc, qty, price, transactionId, customerName);
				}
			}
		}
	}

	/**
	 * Delegates with null and two zeros for the trailing arguments.
	 */
	public static String print(ArticleConsoleModel model, int paymentCurrencyId, boolean giftReceiptRequired, EscPoSPrinter posPrinter, boolean suppressPrinting, boolean isTillCorrection) throws SQLException, UnsupportedCommOperationException, TooManyListenersException, PortInUseException, PoSCommPort.AppAlreadyRunningException, IOException {
		return print(model, paymentCurrencyId, giftReceiptRequired, posPrinter, suppressPrinting, isTillCorrection, null, 0, 0);
	}
}
