package co.obvanex.model.website;

import co.obvanex.drivers.PoSCommPort;
import co.obvanex.model.TransactionManager;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.TransactionPayment;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.TooManyListenersException;
import java.util.Vector;

import javax.comm.PortInUseException;
import javax.comm.UnsupportedCommOperationException;

public class ShoppingBasket implements ArticleConsoleModel, Serializable {

	UserSession userSession;
	/**
	 * Written to the header as payment_trans_id.
	 */
	int ppTransId = 0;
	int exchangeRate = 1;

	/**
	 * Marks the current cart as an on-account order and re-saves it. Failures are logged and not
	 * thrown, and the returned string is always empty.
	 */
	public String markTransactionAsOnAccount(UserSession usersession) {
		boolean debug = false;
		String message = "";
		Connection conn = null;
		try {
			conn = usersession.getWebSite().getConnection();

			PersistenceManager pm = usersession.getWebSite().getPersistenceManager();
		
			ArticleConsoleModel articleConsoleModel = usersession.getShoppingBasket();

			ShoppingBasket sb = usersession.getShoppingBasket();
			int cartId = sb.getTransactionId();

			Statement stmt = conn.createStatement();

			// This is a read-only snapshot for the log. Its errors are caught here so logging
			// cannot abort the order.
			if (userSession.getWebSite().getExtendedDebug()) {
				try {

					String debugsql = "select tl.transaction_line_id, tl.vendor_article_id, tl.quantity, tl.quantity_price from transaction_line tl where tl.transaction_id = " + cartId;
					ResultSet rsdebug = stmt.executeQuery(debugsql);
					userSession.getWebSite().writeToLog("Extended Debug: " + debugsql);
					while (rsdebug.next()) {
						userSession.getWebSite().writeToLog("Extended Debug: Post Payment Processing :" + cartId + " | Transaction line : " + rsdebug.getInt(1) + " | " + rsdebug.getInt(2) + " x " + rsdebug.getInt(3) + " @ " + rsdebug.getFloat(4));

						String debugsql2 = "select transaction_line_discount_id, tld.discount_percentage, tld.discount_amount from transaction_line_discount tld where transaction_line_id = " + rsdebug.getInt(1);
						ResultSet rsdebug2 = stmt.executeQuery(debugsql2);
						while (rsdebug2.next()) {
							userSession.getWebSite().writeToLog("Extended Debug: Post Payment Processing :" + cartId + " | Discount line id : " + rsdebug2.getInt(1) + " | " + rsdebug2.getInt(2) + " % discount of " + rsdebug2.getFloat(3));
						}

					}
				} catch (Exception e) {
					userSession.getWebSite().writeToLog("Extended Debug: " + e.getStackTrace());
				}
			}

			String sql = "select nett_price_mode, vat, currency_id, exchange_rate, total from transaction_hdr where transaction_id = " + cartId;
			float vat = 0;
			int currencyId = 1;
			Double exchangeRate = new Double(0);
			float authAmount = 0;
			float voucherAmount = 0;

			ResultSet rs = stmt.executeQuery(sql);

			// With no header row, the defaults stand: VAT 0, currency 1, rate 0 and amount 0.
			if (rs.next()) {
				vat = rs.getFloat(2);
				currencyId = rs.getInt(3);
				exchangeRate = rs.getDouble(4);
				authAmount = rs.getFloat(5);

			}

			if (userSession != null) {
				userSession.setCurrencyId(currencyId);
			}

			usersession.getWebSite().writeToLog("markTransactionAsOnAccount" + usersession.getWebSite().getWebsiteMode());
			// In trade mode the stored total excludes VAT, so VAT is added back: a total of 100
			// with VAT of 20 gives an authAmount of 120.
			if (usersession.getWebSite().getWebsiteMode() == WebSite.MODE_TRADE) { // Add back vat for price mode trade ( as total figure excludes vat )
				authAmount = authAmount + vat;
				usersession.getWebSite().writeToLog("markTransactionAsOnAccount" + authAmount + " | " + vat);
			}

			// The tracking type depends on whether authAmount is above zero. If a row of that type
			// already exists for the cart, the whole rewrite below is skipped, so a repeated call
			// adds no second payment or note.
			sql = "select 1 from order_tracking where transaction_id = " + cartId + " and order_tracking_type_domain_id = " + (authAmount > 0 ? 100130 : 100135);
			rs = stmt.executeQuery(sql);

			if (!rs.next()) {

				// delete & insert order tracking manually
				sql = "delete from order_tracking where transaction_id = " + cartId + " and order_tracking_type_domain_id in (" + 100130 + "," + 100135 + "," + 100150 + "," + 100160 + ")";
				// All four tracking types are removed before one is inserted, so the cart ends up
				// with exactly one of them.
				stmt.executeUpdate(sql);

				sql = "insert into order_tracking (transaction_id,order_tracking_type_domain_id) values (" + cartId + "," + (authAmount > 0 ? 100130 : 100135) + ")";
				stmt.executeUpdate(sql);

				// update transaction_header payment amounts
				BigDecimal amount = new BigDecimal(authAmount).setScale(2, BigDecimal.ROUND_HALF_EVEN);

				// A SUM over no matching rows is SQL NULL, which getFloat reads as 0, so
				// voucherAmount stays 0 when no vouchers were tendered.
				sql = "select sum(amount_tendered) from transaction_payment where payment_type_id = " + 4 + " and transaction_id = " + cartId;
				ResultSet rsv = stmt.executeQuery(sql);

				if (rsv.next()) {
					voucherAmount = rsv.getFloat(1);
				}

				// Amounts are converted to the default currency by dividing by the header's rate:
				// 120.00 at a rate of 1.2 gives 100.00, rounded half-even to 2 places.
				BigDecimal defCurrencyAmount = new BigDecimal(amount.floatValue() / exchangeRate).setScale(2, BigDecimal.ROUND_HALF_EVEN);
				BigDecimal defVatAmount = new BigDecimal(vat / exchangeRate).setScale(2, BigDecimal.ROUND_HALF_EVEN);

				// The header totals use the rounded amount, so they match the payment row added
				// below.
				sql = "update transaction_hdr set total_payment_received = " + amount + ", transaction_total = " + amount + ", transaction_total_def_currency = " + defCurrencyAmount + ", payment_trans_id = " + ppTransId + " where TRANSACTION_ID = " + cartId;
				stmt.executeUpdate(sql);

				/**
				 * OPEN (retrieve) the transaction & clear the console
				 */
				removeAllConsoleTableRows(articleConsoleModel);
				// The console is emptied first so the reopened lines are not added on top of rows
				// already held.
				TransactionManager.openTransaction(conn, pm, articleConsoleModel.getConsoleTableModel(), articleConsoleModel.getDiscountManager(), null, cartId);

				/**
				 * Delete previous entries
				 */
				TransactionManager.deleteTransactionSubEntities(conn, cartId, false, usersession.getWebSite());

				// Generate Loyalty Vouchers
				if (usersession.getWebSite().getGenerateLoyaltyVouchers()) {
					//Calculate any loyalty vouchers
					calculateLoyaltyPoints(userSession, amount.floatValue(), true);
				}

				/**
				 * RE-SAVE the transaction & you don't want the lines or
				 * discounts to be invalidated
				 */
				TransactionManager.saveTransactionLines(conn, pm, articleConsoleModel.getConsoleTableModel(), articleConsoleModel.getDiscountManager(), cartId, false, false, null, 0, false);

				// The tendered amount is the order total less vouchers already taken: 120.00 with
				// a 20.00 voucher records 100.00.
				TransactionPayment.add(conn, 0, cartId, null, 5, defCurrencyAmount.floatValue(), 0, currencyId, exchangeRate, (amount.floatValue() - voucherAmount), currencyId, exchangeRate, defVatAmount.floatValue(), 10, "");

				sb.addTransactionNote("On Account Order made",false);

				/**
				 * Clear the ShoppingBasket
				 */
				if (userSession.getWebSite().getExtendedDebug())
					userSession.getWebSite().writeToLog("Extended Debug: Clear basket id" + getTransactionId() + " | reason: markTransactionAsOnAccount");
				// Clearing comes after the lines and payment are saved, because the save reads the
				// console still holding the lines. cartId was captured earlier, so the debug block
				// below still works.
				usersession.clearShoppingBasket();

				// This second snapshot shows the lines as re-saved, for comparison with the
				// snapshot taken before the rewrite.
				if (userSession.getWebSite().getExtendedDebug()) {
					try {

						String debugsql = "select tl.transaction_line_id, tl.vendor_article_id, tl.quantity, tl.quantity_price from transaction_line tl where tl.transaction_id = " + cartId;
						ResultSet rsdebug = stmt.executeQuery(debugsql);
						userSession.getWebSite().writeToLog("Extended Debug: " + debugsql);
						while (rsdebug.next()) {
							userSession.getWebSite().writeToLog("Extended Debug: Post Payment Processing :" + cartId + " | Transaction line : " + rsdebug.getInt(1) + " | " + rsdebug.getInt(2) + " x " + rsdebug.getInt(3) + " @ " + rsdebug.getFloat(4));

							String debugsql2 = "select transaction_line_discount_id, tld.discount_percentage, tld.discount_amount from transaction_line_discount tld where transaction_line_id = " + rsdebug.getInt(1);
							ResultSet rsdebug2 = stmt.executeQuery(debugsql2);
							while (rsdebug2.next()) {
								userSession.getWebSite().writeToLog("Extended Debug: Post Payment Processing :" + cartId + " | Discount line id : " + rsdebug2.getInt(1) + " | " + rsdebug2.getInt(2) + " % discount of " + rsdebug2.getFloat(3));
							}

						}
					} catch (Exception e) {
						userSession.getWebSite().writeToLog("Extended Debug: " + e.getStackTrace());
					}
				}
				
			}
		} catch (Exception e) {
			// Any failure ends here, so the caller sees a normal return either way.
			usersession.getWebSite().writeToLog("markTransactionAsOnAccount: " + e);
		} finally {
			// The connection is released on every path, including failure.
			userSession.getWebSite().releaseConnection(conn);
		}
		return message;
	}	

    /*************************************************************************************************************************
     ************************************************************************************************************************
     ************************************************************************************************************************
     **
     ** Generic TableModel interface methods
     ** 
     ************************************************************************************************************************
     ************************************************************************************************************************
     ************************************************************************************************************************/

    public void removeAllConsoleTableRows() {
        removeAllConsoleTableRows(this);
        setAlsoBoughtInvalidated(true);
    }
                
    /**
     * Rows are removed from the last one backwards. The counter stops the loop after just over a
     * million passes if the row count never reaches zero.
     */
    public static void removeAllConsoleTableRows(ArticleConsoleModel articleConsoleModel) {
        // empty the console first
        int maxLoop = 999999;
        int loopCount = 0;
        while (articleConsoleModel.getConsoleTableModel().getRowCount() > 0) {
            articleConsoleModel.getConsoleTableModel().removeRow(articleConsoleModel.getConsoleTableModel().getRowCount() - 1);
            if (loopCount++ > maxLoop)
                break;
        }
    }

    /**
     * Loads a saved transaction into this basket. The customer is logged in only when the stored
     * id is positive, and errors are logged rather than thrown.
     */
    public void openTransaction(java.sql.Connection conn, int currTransactionId) {

        // invalidate the also-bought list
        setAlsoBoughtInvalidated(true);

        Integer temp = null;
        try {
            // move retrieved transaction into the shopping cart
            int customerId = TransactionManager.openTransaction(conn, getPersistenceManager(), getConsoleTableModel(),
                    getDiscountManager(), null, currTransactionId);
            if (customerId > 0)
                userSession.login(conn, customerId);
            setTransactionId(currTransactionId);

            String alias;

            StringBuilder where = new StringBuilder();
            where.append("where ").append("transaction_id").append(" = ").append(currTransactionId);

            Vector<Hashtable<String, Object>> transRows = userSession.getWebSite().getPersistenceManager().getTransaction().getRows(conn, where.toString());
            if (transRows != null && transRows.size() > 0) {
                Hashtable<String, Object> transRow = transRows.get(0);

                alias = userSession.getWebSite().getPersistenceManager().getTransaction().getAlias();

                // The sub type is read from the first row under the key alias.column. If it is
                // absent, the current sub type is left unchanged.
                temp =
                       (Integer) transRow.get(alias + "." + "transaction_sub_type_domain_id");
            }
            if (temp != null)
                setTransactionSubType(temp.intValue());
        } catch (Exception e) {
            userSession.getWebSite().writeToLog(e);
        }
        
    }


    /*************************************************************************************************************************
     ************************************************************************************************************************
     ************************************************************************************************************************
     **
     ** HTML GENERATION
     ** 
     ************************************************************************************************************************
     ************************************************************************************************************************
     ************************************************************************************************************************/

    public String buildHTMLReceipt(int thisTransactionId) throws TooManyListenersException,
            UnsupportedCommOperationException, SQLException, PortInUseException, IOException,
            PoSCommPort.AppAlreadyRunningException {
        // Defaults to no table classes and no forced prices.
        return buildHTMLReceipt(thisTransactionId, null, null);
    } // buildHTMLReceipt

    public String buildHTMLReceipt(int thisTransactionId, String classTable, String classTableHeader)
            throws TooManyListenersException, UnsupportedCommOperationException, SQLException, PortInUseException,
            IOException, PoSCommPort.AppAlreadyRunningException {
        return buildHTMLReceipt(thisTransactionId, classTable, classTableHeader, false);
    } // buildHTMLReceipt

    public String buildHTMLReceipt(int thisTransactionId, String classTable, String classTableHeader,
            boolean forceShowPrices) throws TooManyListenersException, UnsupportedCommOperationException, SQLException,
            PortInUseException, IOException, PoSCommPort.AppAlreadyRunningException {
        String HTMLReceipt = "";
        // The connection is released in finally even if building the receipt throws.
        Connection conn = userSession.getWebSite().getConnection();
        try {

            HTMLReceipt = buildHTMLReceipt(conn, thisTransactionId, classTable, classTableHeader,
                    forceShowPrices);

        }
        finally {
            userSession.getWebSite().releaseConnection(conn);
        }
        return HTMLReceipt;
    } // buildHTMLReceipt

    public String buildHTMLReceipt(Connection conn, int currTransactionId, String classTable, String classTableHeader,
            boolean forceShowPrices) throws TooManyListenersException, UnsupportedCommOperationException, SQLException,
            PortInUseException, IOException, PoSCommPort.AppAlreadyRunningException {
        // Passes false for the final flag of the full overload.
        return buildHTMLReceipt(conn, currTransactionId, classTable, classTableHeader, forceShowPrices, false);
    } // buildHTMLReceipt
}
