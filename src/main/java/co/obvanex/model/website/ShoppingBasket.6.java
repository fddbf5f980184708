package co.obvanex.model.website;
import co.obvanex.model.TransactionManager;
import co.obvanex.model.website.utils.Logger;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.Site;
import co.obvanex.persistence.TransactionPayment;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Basket model for the web site. performPostPaymentProcessing is static and works on the
 * ArticleConsoleModel passed to it, not on this instance.
 */
public class ShoppingBasket implements ArticleConsoleModel, Serializable {

  // ==========================================================================
  // Perform all actions associated with successfully processing a payment
  // ==========================================================================
  public static int performPostPaymentProcessing(
      ArticleConsoleModel articleConsoleModel,
      PersistenceManager pm,
      Connection conn,
      int cartId,
      float authAmount,
      String ppTransRef,
      UserSession userSession,
      boolean voucherOnlyPayment,
      String cardTypeDescription,
      int paymentTypeDomainId,
      String fraudResponce)
      throws Exception {
    boolean debug = false;
      if (debug) userSession.getWebSite().writeToLog("performPostPaymentProcessing: 10");
    int ppTransId = -1;
    double exchangeRate = 1.0;
    int currencyId = 1;
    String debugLogFile = pm.getHeavyweightTransferableAttribute() + "debug.txt";

    // Every query below shares this one Statement. Running it again closes its previous ResultSet,
    // so each result must be read through before the next query runs.
    Statement stmt = conn.createStatement();
    if (debug) userSession.getWebSite().writeToLog("performPostPaymentProcessing: 20");
    try {

      float vat = 0;

      // === [ start of extended debug ] ===
      if (userSession.getWebSite().getExtendedDebug()) {
        try {
          String debugsql =
              "select tl.transaction_line_id, tl.vendor_article_id,"
              + " tl.quantity, tl.quantity_price"
              + " from transaction_line tl"
              + " where tl.transaction_id = "
              + cartId;

          ResultSet rsdebug = stmt.executeQuery(debugsql);
          userSession.getWebSite().writeToLog("Extended Debug: " + debugsql);

          while (rsdebug.next()) {
            userSession.getWebSite().writeToLog("Extended Debug: Post Payment Processing :" + cartId + " | Transaction line : " + rsdebug.getInt(1) + " | " + rsdebug.getInt(2) + " x " + rsdebug.getInt(3) + " @ " + rsdebug.getFloat(4));

            String debugsql2 =
                "select transaction_line_discount_id, tld.discount_percentage,"
                + " tld.discount_amount"
                + " from transaction_line_discount tld"
                + " where transaction_line_id = "
                + rsdebug.getInt(1);

            ResultSet rsdebug2 = stmt.executeQuery(debugsql2);

            while (rsdebug2.next()) {
              userSession.getWebSite().writeToLog("Extended Debug: Post Payment Processing :" + cartId + " | Discount line id : " + rsdebug2.getInt(1) + " | " + rsdebug2.getInt(2) + " % discount of " + rsdebug2.getFloat(3));
            }
          }
        } catch (Exception e) {
          userSession.getWebSite().writeToLog("Extended Debug: " + e.getStackTrace());
        }
      }
      // === [ end of extended debug ] ===

      String sql =
          "select nett_price_mode, vat, currency_id, exchange_rate from transaction_hdr where transaction_id = "
              + cartId;

      if (debug)
          userSession.getWebSite().writeToLog("performPostPaymentProcessing: 30: " + sql);
      ResultSet rs = stmt.executeQuery(sql);
      // Without a header row the defaults stay: VAT 0, currency 1, rate 1.0.
      if (rs.next()) {
        vat = rs.getFloat(2);
        currencyId = rs.getInt(3);
        exchangeRate = rs.getDouble(4);
      }
      if (userSession != null) {
        userSession.setCurrencyId(currencyId);
      }

      // Skip processing if this payment has already been tracked
      sql =
          "select 1 from order_tracking where transaction_id = "
              + cartId
              + " and order_tracking_type_domain_id = "
              + ((authAmount > 0) ? 100130 : 100135);
      int sqlRes = 0;
      if (debug)
          userSession.getWebSite().writeToLog("performPostPaymentProcessing: 40: " + sql);
      rs = stmt.executeQuery(sql);
      if (!rs.next()) {
        sql = "INSERT INTO trans_payment_ref (trans_payment_ref) VALUES (?)";

        // ppTransId stays -1 if the insert returns no generated key.
        PreparedStatement refStmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
        try {
          refStmt.setString(1, ppTransRef);
          refStmt.executeUpdate();
          ResultSet rs1 = refStmt.getGeneratedKeys();
          if (rs1.next()) {
            ppTransId = rs1.getInt(1);
          }
        } finally {
          refStmt.close();
        }

        if (debug)
            userSession.getWebSite().writeToLog("performPostPaymentProcessing: 50: ppTransId: " + ppTransId);
        // Remove all the previous order tracking records
        Logger.writeToDebugLog(debugLogFile, "A5 SQLResult: " + sqlRes + "  " + sql);
        // Clears every tracking type for the cart so that only the single row inserted next
        // remains.
        sql =
            "delete from order_tracking where transaction_id = "
                + cartId
                + " and order_tracking_type_domain_id in ("
                + 100130
                + ","
                + 100135
                + ","
                + 100150
                + ","
                + 100160
                + ")";

        sqlRes = stmt.executeUpdate(sql);
        Logger.writeToDebugLog(debugLogFile, "A5 SQLResult: " + sqlRes + "  " + sql);
        // Create new order tracking
        sql =
            "insert into order_tracking (transaction_id,order_tracking_type_domain_id) values ("
                + cartId
                + ","
                + ((authAmount > 0 || voucherOnlyPayment)
                ? 100130
                : 100135)
                + ")";
        sqlRes = stmt.executeUpdate(sql);
        Logger.writeToDebugLog(debugLogFile, "A6 SQLResult: " + sqlRes + "  " + sql);
        // new BigDecimal(float) keeps the float's exact binary value, so scale 2 with half-even
        // rounding brings a value like 19.99f (held as 19.9899997...) back to 19.99.
        BigDecimal amount = new BigDecimal(authAmount).setScale(2, BigDecimal.ROUND_HALF_EVEN);
        BigDecimal totamount = amount;


        sql = "select sum(tp.amount_tendered) ,"
                + " max(th.total) "
                + " from transaction_payment tp "
                + " join transaction_hdr th on th.transaction_id = tp.transaction_id "
                + " where tp.payment_type_id = " + 4 +" and tp.transaction_id = "+cartId ;
      userSession.getWebSite().writeToLog("34jhjhk324 sql: " + sql);
        ResultSet rsv = stmt.executeQuery(sql);
        if (rsv.next()) {
          // Caps the header totals at the cart total once earlier type 4 payments plus this one
          // exceed it. With a total of 50, an earlier 20 and this 40, 60 > 50 so 50 is used. With
          // a total of 50, an earlier 10 and this 40, the sum 50 is not above the total and is
          // used as it is. With no type 4 rows both aggregates read as 0, so this amount alone is
          // used.
          if ((rsv.getFloat(2) > 0) && rsv.getFloat(2) < (rsv.getFloat(1) + amount.floatValue())) {
            totamount = new BigDecimal(rsv.getFloat(2)).setScale(2, BigDecimal.ROUND_HALF_EVEN);
            userSession.getWebSite().writeToLog("34jhjhk324 totamount1: " + totamount);
          } else {
            totamount = new BigDecimal(amount.floatValue() + rsv.getFloat(1)).setScale(2, BigDecimal.ROUND_HALF_EVEN);
            userSession.getWebSite().writeToLog("34jhjhk324 totamount2: " + totamount);
          }
          userSession.getWebSite().writeToLog("34jhjhk324 rsv.getFloat(2): " + rsv.getFloat(2) + "  rsv.getFloat(1): " + rsv.getFloat(1) + "   amount: " + amount);
        }
        userSession.getWebSite().writeToLog("34jhjhk324 totamount: " + totamount + "    amount: " + amount);

        // Converts to the default currency by dividing by the header rate, e.g. 50.00 at rate 1.25
        // gives 40.00. A zero rate gives an infinite double, which the BigDecimal constructor
        // rejects with NumberFormatException.
        BigDecimal defCurrencyAmount =
            new BigDecimal(totamount.floatValue() / exchangeRate).setScale(2, BigDecimal.ROUND_HALF_EVEN);
        BigDecimal defVatAmount =
            new BigDecimal(vat / exchangeRate).setScale(2, BigDecimal.ROUND_HALF_EVEN);
      userSession.getWebSite().writeToLog("34jhjhk324 defCurrencyAmount: " + defCurrencyAmount);
       
        sql = "update transaction_hdr"
                + " set total_payment_received = "+ totamount
                + ", transaction_total = "+ totamount
                + ", transaction_total_def_currency = "+ defCurrencyAmount
                + ", payment_trans_id = "+ppTransId+" where TRANSACTION_ID = " + cartId;

        sqlRes = stmt.executeUpdate(sql);
        Logger.writeToDebugLog(debugLogFile, "A7 SQLResult: " + sqlRes + "  " + sql);
        if (debug) {
          userSession.getWebSite().writeToLog("performPostPaymentProcessing: 52: authAmount: "
                  + authAmount
                  + "   voucherOnlyPayment: "
                  + voucherOnlyPayment);
        }
        // Three paths. A positive amount that is not voucher-only rebuilds and saves the cart. A
        // voucher-only payment may issue change. Anything else drops the stock adjustment rows and
        // returns 0.
        if (authAmount > 0.00f && !voucherOnlyPayment) {
          Logger.writeToDebugLog(
              debugLogFile,
              "A10 ROWCOUNT: "
              + debugCountTransLines(conn, cartId)
              + "   consoleTable rows: "
              + articleConsoleModel.getConsoleTableModel().getRowCount());

          // 1. delete old lines
          removeAllConsoleTableRows(articleConsoleModel);
          Logger.writeToDebugLog(
              debugLogFile,
              "A20 ROWCOUNT: "
              + debugCountTransLines(conn, cartId)
              + "   consoleTable rows: "
              + articleConsoleModel.getConsoleTableModel().getRowCount());
          Logger.writeToDebugLog(
              debugLogFile,
              "A30 ROWCOUNT: "
              + debugCountTransLines(conn, cartId)
              + "   consoleTable rows: "
              + articleConsoleModel.getConsoleTableModel().getRowCount());

          // 2. Populate Console
          int customerId =
              TransactionManager.openTransaction(
                      conn,
                      pm,
                      articleConsoleModel.getConsoleTableModel(),
                      articleConsoleModel.getDiscountManager(),
                      null,
                      cartId);
          Logger.writeToDebugLog(
              debugLogFile,
              "A40 ROWCOUNT: "
              + debugCountTransLines(conn, cartId)
              + "   consoleTable rows: "
              + articleConsoleModel.getConsoleTableModel().getRowCount());

          if (debug)
              userSession.getWebSite().writeToLog("performPostPaymentProcessing: 54: " + ppTransId);

          // 3. delete adjustments
          TransactionManager.deleteTransactionSubEntities(
              conn, cartId, false, userSession.getWebSite());

          if (debug)
              userSession.getWebSite().writeToLog("performPostPaymentProcessing: 56: cartId: " + cartId + "   ppTransId: " + ppTransId);

          Logger.writeToDebugLog(
              debugLogFile,
              "A50 ROWCOUNT: "
              + debugCountTransLines(conn, cartId)
              + "   consoleTable rows: "
              + articleConsoleModel.getConsoleTableModel().getRowCount());

          if (userSession.getWebSite().getGenerateLoyaltyVouchers()) {
            // Loyalty vouchers are based on this payment's rounded amount, not on the capped
            // total.
            calculateLoyaltyPoints(userSession, amount.floatValue(), true);
          }

          // 4. save transaction lines
          TransactionManager.saveTransactionLines(
              conn,
              pm,
              articleConsoleModel.getConsoleTableModel(),
              articleConsoleModel.getDiscountManager(),
              cartId,
              false,
              false,
              null,
              0,
              false);
          Logger.writeToDebugLog(
              debugLogFile,
              "A60 ROWCOUNT: "
              + debugCountTransLines(conn, cartId)
              + "   consoleTable rows: "
              + articleConsoleModel.getConsoleTableModel().getRowCount());

          try {
            // A failure here is only logged. The header update and the saved lines stay, and
            // processing goes on. The default-currency figure passed comes from the header total,
            // but the tendered amount is this payment's alone.
            TransactionPayment.add(
                conn,
                0,
                cartId,
                null,
                paymentTypeDomainId,
                defCurrencyAmount.floatValue(),
                0.00f,
                currencyId,
                exchangeRate,
                amount.floatValue(),
                currencyId,
                exchangeRate,
                defVatAmount.floatValue(),
                10,
                cardTypeDescription);
          } catch (Exception e) {
            userSession.getWebSite().writeToLog("Failed to add Payment: " + e);
          }


          // log transaction activity for deferred payments
          if (userSession.getWebSite().isUseDeferredPayments()) {
            // Failures while logging deferred payment activity are logged and do not stop
            // processing.
            try {
              sql = " select payment_gateway_security_key, payment_gateway_txn_id,num_payment_attempts "
                      + " from transaction_info "
                      + " where transaction_id = " + cartId
                      + " order by updated_on desc limit 1 ";

              userSession.getWebSite().writeToLog(sql);

              rs = stmt.executeQuery(sql);

              String paymentKeys = "";
              if (rs.next()) {
                // The key string is key::txnId::cartId-attempts::fraudResponce from the latest
                // transaction_info row, e.g. "...::512-2::..." for cart 512 on attempt 2. It stays
                // empty when no row exists.
                paymentKeys = rs.getString(1) + "::" + rs.getString(2) + "::" + cartId + "-" + rs.getInt(3) + "::" + fraudResponce;
              }

              //Transaction activity log type.
              int transactionActivityTypeDomainId = 1603;
              addTransactionActivity(stmt, cartId, paymentKeys, transactionActivityTypeDomainId);
            } catch (Exception e) {
              userSession.getWebSite().writeToLog(e);
            }
          }

          if (debug) userSession.getWebSite().writeToLog("performPostPaymentProcessing: 58: cartId: " + cartId + "   ppTransId: " + ppTransId);

          // Loyalty points use the raw authAmount, not the rounded amount or the capped total.
          pm.getCustomerSite()
              .incrementLoyaltyPoints(conn, customerId, Site.DEFAULT_INTERNET_SITE_ID, authAmount);
          Logger.writeToDebugLog(
              debugLogFile,
              "A70 ROWCOUNT: "
              + debugCountTransLines(conn, cartId)
              + "   consoleTable rows: "
              + articleConsoleModel.getConsoleTableModel().getRowCount());
        } else if (voucherOnlyPayment) {
          if (userSession.getWebSite().isUseSingleVoucherCode()) {


            // Change owed is the redeemed voucher value minus the cart total, e.g. vouchers of 30
            // and 25 against a total of 40 leave 15. With no redeemed vouchers the null result
            // reads as 0.
            sql =
                    " select sum(v.amount_def_currency)- max(th.total) "
                    + " from transaction_payment tp "
                    + " join voucher v on v.redeemed_on_trans_payment_id = tp.transaction_payment_id "
                    + " join transaction_hdr th on th.transaction_id = tp.transaction_id "
                    + " where tp.transaction_id = " + cartId;
            try {
              ResultSet rsvoucher = stmt.executeQuery(sql);
              float voucherChange = 0.00f;
              if (rsvoucher.next()) {
                voucherChange = rsvoucher.getFloat(1);
              }

              String voucherKey = null;

              if (voucherChange > userSession.getWebSite().settings().getVoucherChangeLimit() && userSession.getWebSite().isUseSingleVoucherCode()) {

                sql = " select v.voucher_key, v.amount_def_currency "
                        + " from transaction_payment tp "
                        + " join voucher v on v.redeemed_on_trans_payment_id = tp.transaction_payment_id "
                        + " where tp.transaction_id = " + cartId
                        + " order by v.amount_def_currency desc";

                rsvoucher = stmt.executeQuery(sql);

                if (rsvoucher.next()) {
                  voucherKey = rsvoucher.getString(1);
                  // The change voucher reuses the key of the largest redeemed voucher and is never
                  // worth more than that voucher.
                  if (voucherChange > rsvoucher.getFloat(2)) {
                    voucherChange = rsvoucher.getFloat(2);
                  }
                }
                pm.getVoucher().add(
                        conn, cartId, 0, 0L, voucherChange,
                        voucherKey, true, userSession.getWebSite());
              }
            } catch (Exception e) {
              userSession.getWebSite().writeToLog(e);
            }
          }
        } else {
          // clean up unused adjustment records
          sql =
              "delete from vendor_article_stock_adj where transaction_id = "
              + cartId;
          stmt.executeUpdate(sql);
          sql =
              "delete from vendor_article_stock_list_adj where transaction_id = "
              + cartId;
          stmt.executeUpdate(sql);
          // The reference row inserted above remains, but the caller gets 0.
          ppTransId = 0;
        }


        // === [ start of extended debug ] ===
        if (userSession.getWebSite().getExtendedDebug()) {
          try {
            String debugsql =
                "select tl.transaction_line_id, tl.vendor_article_id,"
                + " tl.quantity, tl.quantity_price"
                + " from transaction_line tl"
                + " where tl.transaction_id = "
                + cartId;

            ResultSet rsdebug = stmt.executeQuery(debugsql);
            userSession.getWebSite().writeToLog("Extended Debug: " + debugsql);

            while (rsdebug.next()) {

              userSession.getWebSite().writeToLog("Extended Debug: Post Payment Processing :" + cartId + " | Transaction line : " + rsdebug.getInt(1) + " | " + rsdebug.getInt(2) + " x " + rsdebug.getInt(3) + " @ " + rsdebug.getFloat(4));

              String debugsql2 =
                  "select transaction_line_discount_id, tld.discount_percentage,"
                  + " tld.discount_amount"
                  + " from transaction_line_discount tld"
                  + " where transaction_line_id = "
                  + rsdebug.getInt(1);

              ResultSet rsdebug2 = stmt.executeQuery(debugsql2);

              while (rsdebug2.next()) {
                userSession.getWebSite().writeToLog("Extended Debug: Post Payment Processing :" + cartId + " | Discount line id : " + rsdebug2.getInt(1) + " | " + rsdebug2.getInt(2) + " % discount of " + rsdebug2.getFloat(3));
              }
            }
          } catch (Exception e) {
            userSession.getWebSite().writeToLog("Extended Debug: " + e.getStackTrace());
          }
        }
        // === [ end of extended debug ] ===
      }
      if (debug)
          userSession.getWebSite().writeToLog("performPostPaymentProcessing: 60: " + ppTransId);
    } catch (Exception e) {
      // The exception is logged and rethrown, so the caller still sees the failure. The statement
      // is still closed in finally.
      if (userSession != null && userSession.getWebSite() != null) {
        userSession.getWebSite().writeToLog(e);
      }
      throw e;
    } finally {
      stmt.close();
    }
    // Returns -1 when the payment was already tracked or no key came back. Returns 0 when nothing
    // was paid and no vouchers were used. Otherwise returns the generated payment reference id.
    return ppTransId;
  }

}
