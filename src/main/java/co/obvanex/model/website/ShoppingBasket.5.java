package co.obvanex.model.website;

import co.obvanex.model.utils.helpers.NumberHelper;
import co.obvanex.persistence.PersistenceManager;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public class ShoppingBasket implements ArticleConsoleModel, Serializable {
    UserSession userSession;
    int transactionId = 0;
    private float discountAmount = 0.0F;
    private float vouchersRedeemedTotal = 0.0F;

    /**
     * Rebuilds the rows that describe a checkout for cartId: clears earlier attempts, then writes
     * the tracking row, the address classifications, a stock adjustment per basket line and any
     * gift-list bookings. Returns the number of transaction lines, not the sum of their
     * quantities.
     */
    public int performPrePaymentProcessing(Connection conn, int cartId, boolean okToSaveFirst) throws Exception, PaymentAlreadyAuthorisedException {
        boolean debug = false;
        int numItemsInBasket = 0;
        if (okToSaveFirst) {
            this.saveBasket(conn);
        }

        // Runs before any insert so that repeated checkout attempts replace rows instead of
        // duplicating them. Throws PaymentAlreadyAuthorisedException if a payment is already
        // recorded, before anything is written.
        this.clearDownPreviousPaymentAttempts(conn, cartId);
        if (debug) {
            this.userSession.getWebSite().writeToLog("performPrePaymentProcessing 10: cartId: " + cartId);
        }

        Statement stmt = conn.createStatement();

        try {
            String sql = "insert into order_tracking (transaction_id,order_tracking_type_domain_id) values (" + this.userSession.getShoppingBasket().getTransactionId() + "," + 100120 + ")";
            stmt.executeUpdate(sql);
            if (!this.userSession.getWebSite().isUseQuickPayCheckout()) {
                int deliveryAddressId = this.userSession.getDeliveryAddressId();
                sql = "insert into address_clsfn (object_id, address_id,address_clsfn_domain_id,address_type_domain_id) values (" + cartId + "," + deliveryAddressId + "," + 1072 + "," + 1052 + ")";
                stmt.executeUpdate(sql);
                // A billing classification is written only when the session holds a billing
                // address. getBillingAddressId(conn) yields 0 if the id cannot be read.
                if (this.userSession.getBillingAddress(conn) != null) {
                    int billingAddressId = this.getBillingAddressId(conn);
                    sql = "insert into address_clsfn (object_id, address_id,address_clsfn_domain_id,address_type_domain_id) values (" + cartId + "," + billingAddressId + "," + 1072 + "," + 1051 + ")";
                    stmt.executeUpdate(sql);
                }
            }

            sql = "select transaction_line_id, vendor_article_id, quantity, unit_price, quantity_price, discount_amount, sale_price, wrapping_price, message_price, vat from transaction_line where transaction_id = " + cartId;
            ResultSet rs = stmt.executeQuery(sql);

            // This loop ends only through the return below or an exception.
            while(true) {
                if (!rs.next()) {
                    // Sorting on all four columns puts identical note lines next to each other, so
                    // the check below keeps each distinct line once.
                    sql = "SELECT lch.description, c.account_ref, c.name, va.vendor_article_code  FROM vendor_article_stock_list_adj vasla, list_class lc, list_class_hdr lch, customer c, vendor_article va  where vasla.list_class_id = lc.list_class_id and va.vendor_article_id = vasla.vendor_article_id  and lch.list_class_hdr_id = lc.list_class_hdr_id  and c.customer_id = lch.object_id  and vasla.transaction_id = " + this.transactionId + " order by 1,2,3,4 ";
                    rs = stmt.executeQuery(sql);
                    String thisLine = "";
                    String lastLine = "";
                    String totalLines = "";

                    while(rs.next()) {
                        String giftListName = rs.getString(1);
                        String customerAccountRef = rs.getString(2);
                        String customerName = rs.getString(3);
                        String vendorArticleCode = rs.getString(4);
                        thisLine = vendorArticleCode + " purchased from gift list " + giftListName + " for " + (customerAccountRef == null ? "" : customerAccountRef + "/") + customerName + "\n\r";
                        // Only a line equal to the one just before it is skipped. Without the
                        // sort, repeats further apart would be kept.
                        if (!thisLine.equals(lastLine)) {
                            totalLines = totalLines + thisLine;
                        }

                        lastLine = thisLine;
                    }

                    // No note is added when no gift-list rows exist for the transaction.
                    if (!totalLines.equals("")) {
                        this.addTransactionNote(totalLines, false);
                    }

                    return numItemsInBasket;
                }

                int transLineId = rs.getInt(1);
                int vendorArticleId = rs.getInt(2);
                int quantity = rs.getInt(3);
                float unitPrice = rs.getFloat(4);
                float qtyPrice = rs.getFloat(5);
                float salePrice = rs.getFloat(7);
                float wrapPrice = rs.getFloat(8);
                float msgPrice = rs.getFloat(9);
                float vatAmount1 = rs.getFloat(10);
                // Converts to the session currency and rounds to 2 places with BigDecimal rounding
                // mode 6 (half-even), e.g. 10.25 at rate 0.5 gives 5.125, which becomes 5.12.
                unitPrice = (new BigDecimal(unitPrice * this.userSession.getExchangeRate())).setScale(2, 6).floatValue();
                qtyPrice = (new BigDecimal(qtyPrice * this.userSession.getExchangeRate())).setScale(2, 6).floatValue();
                salePrice = (new BigDecimal(salePrice * this.userSession.getExchangeRate())).setScale(2, 6).floatValue();
                wrapPrice = (new BigDecimal(wrapPrice * this.userSession.getExchangeRate())).setScale(2, 6).floatValue();
                msgPrice = (new BigDecimal(msgPrice * this.userSession.getExchangeRate())).setScale(2, 6).floatValue();
                vatAmount1 = (new BigDecimal(vatAmount1 * this.userSession.getExchangeRate())).setScale(2, 6).floatValue();
                // Stock is reduced by the line quantity, so quantity 3 is stored as -3.
                sql = "insert into vendor_article_stock_adj (vendor_article_id, transaction_id, transaction_line_id, quantity) values (" + vendorArticleId + "," + cartId + "," + transLineId + "," + quantity * -1 + ")";
                Statement stmt1 = null;

                try {
                    stmt1 = conn.createStatement();
                    if (debug) {
                        this.userSession.getWebSite().writeToLog("performPrePaymentProcessing 20: sql: " + sql);
                    }

                    stmt1.executeUpdate(sql);
                } catch (Exception e1) {
                    this.userSession.getWebSite().writeToLog(e1);
                } finally {
                    if (stmt1 != null) {
                        stmt1.close();
                    }
                }

                // Items bought from someone else's gift list are also booked against that list
                if (this.userSession.getGiftListCode() != null && !this.userSession.getGiftListCode().equals("")) {
                    List giftListIds = this.userSession.getGiftListArticles();
                    String listcode = this.userSession.getGiftListCode();
                    // Only buyers who do not own the list book items against it. An owner buying
                    // from their own list changes only general stock.
                    if (giftListIds.contains(vendorArticleId) && !this.userSession.isGiftListOwner(listcode)) {
                        int remaining = this.userSession.getQuantityRemaining(vendorArticleId, this.userSession.getListClassId());
                        // The booked quantity never exceeds what is left on the list, e.g.
                        // quantity 5 with 2 remaining books 2.
                        sql = "insert into vendor_article_stock_list_adj (vendor_article_id,list_class_id, transaction_id, transaction_line_id, quantity) values (" + vendorArticleId + "," + this.userSession.getListClassId() + ", " + cartId + "," + transLineId + "," + (quantity > remaining ? remaining : quantity) + ")";
                        Statement stmt2 = null;

                        try {
                            stmt2 = conn.createStatement();
                            stmt2.execute(sql);
                        } catch (Exception e) {
                            this.userSession.getWebSite().writeToLog(e);
                        } finally {
                            try {
                                if (stmt2 != null) {
                                    stmt2.close();
                                }
                            } catch (Exception e1) {
                                this.userSession.getWebSite().writeToLog(e1);
                            }
                        }
                    }
                }

                ++numItemsInBasket;
            }
        } catch (Exception ee) {
            this.userSession.getWebSite().writeToLog(ee);
            throw ee;
        } finally {
            stmt.close();
        }
    }

    /**
     * Borrows and releases its own connection. Returns 0 on any failure.
     */
    public int getBillingAddressId() {
        int billingAddressId = 0;
        Connection conn = null;

        try {
            conn = this.userSession.getWebSite().getConnection();
            billingAddressId = this.getBillingAddressId(conn);
            return billingAddressId;
        } catch (Exception ee) {
            this.userSession.getWebSite().writeToLog(ee);
        } finally {
            if (conn != null) {
                this.userSession.getWebSite().releaseConnection(conn);
            }

        }

        return billingAddressId;
    }

    public int getBillingAddressId(Connection conn) {
        int billingAddressId = 0;

        try {
            // If there is no billing address or no id under the aliased key, the exception is
            // caught and 0 is returned.
            billingAddressId = (Integer)this.userSession.getBillingAddress(conn).get(this.userSession.getWebSite().getPersistenceManager().getAddress().getAlias() + "." + "address_id");
        } catch (Exception e) {
            billingAddressId = 0;
        }

        return billingAddressId;
    }

    public void recalcTotalAmount() throws SQLException {
        // A rate of 1.0 leaves the amounts in the base currency.
        this.recalcTotalAmount(1.0F);
    }

    /**
     * Order matters: rounded subtotal, delivery charge looked up from that subtotal then
     * converted, discount unless already applied, then vouchers. For example, 40.00 + 5.00 - 3.00
     * - 10.00 = 32.00. Loyalty points are worked out on this final figure.
     */
    public void recalcTotalAmount(float currexchangeRate) throws SQLException {
        float subTotalVouchers = 0.0F;
        Triplet basketTotals = this.calcBasketTotals(currexchangeRate);
        float subTotal = ((BigDecimal)basketTotals.get(1)).setScale(2, 6).floatValue();
        float total = (new BigDecimal(subTotalVouchers + subTotal)).setScale(2, 6).floatValue();
        float deliveryCharge = this.getDeliveryCharge(total);
        deliveryCharge = (new BigDecimal(deliveryCharge * currexchangeRate)).setScale(2, 6).floatValue();
        total += deliveryCharge;
        if (!this.isDiscountApplied()) {
            total -= NumberHelper.roundFloat(this.discountAmount);
        }

        total -= NumberHelper.roundFloat(this.vouchersRedeemedTotal);
        if (this.userSession.getWebSite().getGenerateLoyaltyVouchers()) {
            calculateLoyaltyPoints(this.userSession, total, false);
        }

        this.setTotalAmount(total);
        this.setTotalDeliveryCharge(deliveryCharge);
    }

    public void clearDownPreviousPaymentAttempts(Connection conn, int cartId) throws SQLException, PaymentAlreadyAuthorisedException {
        // By default, transaction addresses are cleared only when V2 checkout is off.
        this.clearDownPreviousPaymentAttempts(conn, cartId, !this.getUserSession().getWebSite().isUseV2Checkout());
    }

    public void clearDownPreviousPaymentAttempts(Connection conn, int cartId, boolean clearTransactionAddresses) throws SQLException, PaymentAlreadyAuthorisedException {
        Statement stmt = conn.createStatement();

        try {
            String sql = "select 1 from order_tracking where transaction_id = " + cartId + " and order_tracking_type_domain_id = " + 100130;
            ResultSet rs = stmt.executeQuery(sql);
            if (rs.next()) {
                // This check comes before any delete, so a paid transaction keeps all its rows.
                throw new PaymentAlreadyAuthorisedException("This transaction has already had a payment processed, please re-add the required articles to your basket and try again.");
            }

            // Removes type 100120, the type written by performPrePaymentProcessing, and every
            // higher type for this cart.
            sql = "delete from order_tracking where transaction_id = " + cartId + " and order_tracking_type_domain_id >= " + 100120;
            stmt.executeUpdate(sql);
            if (clearTransactionAddresses) {
                sql = "delete from address_clsfn where address_clsfn_domain_id=1072 and object_id = " + cartId;
                stmt.executeUpdate(sql);
            }

            // Deletes only when rows exist. The end result is the same as deleting
            // unconditionally.
            sql = "select 1 from vendor_article_stock_adj where transaction_id = " + cartId;
            rs = stmt.executeQuery(sql);
            if (rs.next()) {
                sql = "delete from vendor_article_stock_adj where transaction_id = " + cartId;
                stmt.executeUpdate(sql);
            }

            sql = "select 1 from vendor_article_stock_list_adj where transaction_id = " + cartId;
            rs = stmt.executeQuery(sql);
            if (rs.next()) {
                sql = "delete from vendor_article_stock_list_adj where transaction_id = " + cartId;
                stmt.executeUpdate(sql);
            }
        } finally {
            stmt.close();
        }

    }

    public int performPostPaymentProcessing(PersistenceManager pm, Connection conn, int cartId, float authAmount, String ppTransRef) throws Exception {
        // The overload chain fills in the defaults: this basket's session, no voucher-only
        // payment, no card type, payment type 3 and an empty final argument.
        return performPostPaymentProcessing(this, pm, conn, cartId, authAmount, ppTransRef, this.userSession);
    }

    public static int performPostPaymentProcessing(ArticleConsoleModel articleConsoleModel, PersistenceManager pm, Connection conn, int cartId, float authAmount, String ppTransRef) throws Exception {
        // The static form passes a null session.
        return performPostPaymentProcessing(articleConsoleModel, pm, conn, cartId, authAmount, ppTransRef, null);
    }

    public static int performPostPaymentProcessing(ArticleConsoleModel articleConsoleModel, PersistenceManager pm, Connection conn, int cartId, float authAmount, String ppTransRef, UserSession userSession) throws Exception {
        return performPostPaymentProcessing(articleConsoleModel, pm, conn, cartId, authAmount, ppTransRef, userSession, false, null);
    }

    public static int performPostPaymentProcessing(ArticleConsoleModel articleConsoleModel, PersistenceManager pm, Connection conn, int cartId, float authAmount, String ppTransRef, UserSession userSession, boolean voucherOnlyPayment, String cardTypeDescription) throws Exception {
        return performPostPaymentProcessing(articleConsoleModel, pm, conn, cartId, authAmount, ppTransRef, userSession, voucherOnlyPayment, cardTypeDescription, 3);
    }

    public static int performPostPaymentProcessing(ArticleConsoleModel articleConsoleModel, PersistenceManager pm, Connection conn, int cartId, float authAmount, String ppTransRef, UserSession userSession, boolean voucherOnlyPayment, String cardTypeDescription, int paymentTypeDomainId) throws Exception {
        return performPostPaymentProcessing(articleConsoleModel, pm, conn, cartId, authAmount, ppTransRef, userSession, voucherOnlyPayment, cardTypeDescription, paymentTypeDomainId, "");
    }
}
