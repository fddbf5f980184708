package co.obvanex.model.website;

import co.obvanex.drivers.PoSCommPort;
import co.obvanex.model.TransactionManager;
import co.obvanex.model.utils.DefaultSortTableModel;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.persistence.ListClassClsfn;
import co.obvanex.persistence.PersistenceManager;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.TooManyListenersException;

import javax.comm.PortInUseException;
import javax.comm.UnsupportedCommOperationException;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class ShoppingBasket implements ArticleConsoleModel, Serializable {

    UserSession userSession;
    WebDiscountManager discountManager;
    DefaultSortTableModel consoleTableModel;
    int discountPercentage = 0;
    int carriageRegionId = 0;
    int paymentAttempt = 0;
    private float vouchersRedeemedTotal = 0;
    private boolean recalcCarraiageRegionOnLogin = false;

    public String buildHTMLReceipt(Connection conn, int currTransactionId, String classTable, String classTableHeader,
            boolean forceShowPrices, boolean v2) throws TooManyListenersException, UnsupportedCommOperationException,
            SQLException, PortInUseException, IOException, PoSCommPort.AppAlreadyRunningException {
        String HTMLReceipt = "";

        double deliveryCharge = 0;
        int currencyId = 1;

        Statement stmt = null;
        try {
            String sql = "select delivery_charge,currency_id from transaction_hdr where transaction_id = "
                    + currTransactionId;
            stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            if (rs.next()) {
                deliveryCharge = rs.getDouble(1);
                currencyId = rs.getInt(2);
            }
        } finally {
            if (stmt != null) stmt.close();
        }

        // set the currency for printing
        if (userSession != null) {
            // This must run before the receipt text is printed below. Without a header row,
            // currency 1 and a zero delivery charge are used.
            userSession.setCurrencyId(currencyId);
        }
        String fontStr1 = "";
        String fontStr2 = "";
        String fontStr3 = "";
        // With no CSS class, inline font tags supply the styling, with white header text. With a
        // class, the font strings stay empty.
        if (classTable == null) {
            fontStr1 = "<font color='#FFFFFF' style='font.size:14px'>";
            fontStr2 = "</font>";
            fontStr3 = "<font style='font.size:14px'>";
        }
        boolean hidePrices = false;

        // Prices are hidden for access domain ids of 1805 or less unless forceShowPrices is set.
        // Hiding drops the price cells and the whole delivery block.
        if (!forceShowPrices && userSession.getWebsiteAccessDomainId() <= 1805) {
            hidePrices = true;
        }
        String emailText2 = TransactionManager.print(this, currencyId, false, null, true, false, null, 100, 15);

        if (v2) {
            HTMLReceipt += "<ul id=\"htmlreciptheading\" class=\"listtableheader\">";
            HTMLReceipt += "<li class=\"htmlreciptitem\"> Item </li>";

            if (!hidePrices) {
                HTMLReceipt += "<li class=\"htmlreciptprice\"> Price </li>";
            }
            HTMLReceipt += "</ul>";

        } else {
        HTMLReceipt += "<table width=400 "
                + (classTable != null ? " class='" + classTable + "' " : " bgcolor='#ECEFF6' ")
                + " cellspacing=1 cellpadding=2 border=0>";

        HTMLReceipt += "<tr "
                + (classTable != null ? "" : " bgcolor='#5164A6'") + "><td align='left' "
                + (classTable != null ? " class='" + classTableHeader + "' " : "")
                + ">" + fontStr1 + "<left>Item</left>" + fontStr2 + "</td>";
        if (!hidePrices) {
            HTMLReceipt += "<td align='right' "
                    + (classTable != null ? " class='" + classTableHeader + "' " : "")
                    + ">" + fontStr1 + "<right>Price</right>" + fontStr2 + "</td></tr>";
        }
        }

        // split the printed receipt into description and price per line
        String line = "";
        // The receipt text is cut at each '\n' and each line is split at its last space. For
        // example "Widget x2 £10.00\n" gives the description "Widget x2" and the price "
        // £10.00\n", which keeps its leading space and newline. Text after the final '\n' is never
        // emitted.
        for (int i = 0; i < emailText2.length(); i++) {
            char c = emailText2.substring(i, i + 1).toCharArray()[0];
            line += c;
            if (c == '\n') {
                String lineDesc = "";
                String linePrice = "";
                if (line.lastIndexOf(" ") > 0) {
                    lineDesc = line.substring(0, line.lastIndexOf(" "));
                    linePrice = line.substring(line.lastIndexOf(" "));
                } else if (line.lastIndexOf(":") > 0) {
                    lineDesc = line;
                    linePrice = "";
                } else {
                    // A line with no space after position 0 and no colon takes its last nine
                    // characters as the price. Such a line must be at least nine characters long,
                    // or substring throws.
                    lineDesc = line.substring(0, line.length() - 9);
                    linePrice = line.substring(line.length() - 9);
                }
                // Currency symbols become HTML entities in the price. Only the pound sign is
                // converted in the description.
                linePrice = StringHelper.replace(linePrice, '£', "&pound;");
                linePrice = StringHelper.replace(linePrice, StringHelper.getEuroCharacter(), "&euro;");
                linePrice = StringHelper.replace(linePrice, "[EUR]", "&euro;");
                linePrice = StringHelper.replace(linePrice, '$', "&dollar;");
                lineDesc = StringHelper.replace(lineDesc, '£', "&pound;");

                if (v2) {

                    HTMLReceipt += "<ul class=\"listtableline\">";
                    HTMLReceipt += "<li class=\"htmlreciptitem\">" + lineDesc + "</li>";
                    if (!hidePrices) {
                        HTMLReceipt += "<li class=\"htmlreciptprice\">" + linePrice + "</li>";
                    }
                    HTMLReceipt += "</ul>";

                    line = "";
                } else {

                // Leading spaces collapse in HTML, so indented lines get non-breaking spaces.
                if (lineDesc.startsWith("   ")) {  // keep the indent in html
                    lineDesc = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + lineDesc;
                }

                HTMLReceipt += "<tr><td align=left " +
                        (classTable != null ? " class='" + classTable + "' " : " bgcolor='#ECEFF6' ") +
                        "><left>" + fontStr3 + lineDesc + fontStr2 + "</left></td>";

                if (!hidePrices) {
                    HTMLReceipt += "<td align=right  " +
                            (classTable != null ? " class='" + classTable + "' " : " bgcolor='#ECEFF6' ") +
                            "><right>" + fontStr3 + linePrice + fontStr2 + "</right></td></tr>";
                }
                line = "";
                }
            }
        }
        // add delivery charge
        if (!hidePrices) {
            String deliveryText = userSession.formatPrice(deliveryCharge);
            // Configured delivery text replaces the formatted charge entirely.
            if (userSession.getWebSite().getDeliveryTextInConfirmationEmail() != null) {
                deliveryText = userSession.getWebSite().getDeliveryTextInConfirmationEmail();
            }
            if (v2) {
                HTMLReceipt += "<div id=\"htmlrecieptdelivery\">";
                HTMLReceipt += "<ul class=\"labelpairleft\">";
                HTMLReceipt += "<li class=\"htmlrecieptdeliverylabel\">";
                HTMLReceipt += "Delivery";
                HTMLReceipt += "</li>";

                HTMLReceipt += "<li class=\"htmlrecieptdeliverytext\">";
                HTMLReceipt += deliveryText;
                HTMLReceipt += "</li>";
                HTMLReceipt += "</ul>";
                HTMLReceipt += "</div>";
            } else {
            // An empty spacer row comes before the delivery row.
            HTMLReceipt += "<tr><td align=left " +
                    (classTable != null ? " class='" + classTable + "' " : " bgcolor='#ECEFF6' ") +
                    ">" + fontStr3 + fontStr2 + "</td><td align=right " +
                            (classTable != null ? " class='" + classTable + "' " : " bgcolor='#ECEFF6' ") +
                            ">" + fontStr3 + fontStr2 + "</td></tr>";

            HTMLReceipt += "<tr><td align=left " +
                    (classTable != null ? " class='" + classTable + "' " : " bgcolor='#ECEFF6' ") +
                    ">" + fontStr3 + "<left>Delivery</left></font></td><td align=right " +
                    (classTable != null ? " class='" + classTable + "' " : " bgcolor='#ECEFF6' ") +
                    ">" + fontStr3 + "<right>" + deliveryText + "</right>" +
                    fontStr2 + "</td></tr>";
            }
        }

        // The v2 layout uses lists, so there is no table to close.
        if (!v2) {
        HTMLReceipt += "</table><br />";
        }
        return HTMLReceipt;
    }

    /**
     * For each line of the transaction, a positive stock adjustment is added back to
     * vendor_article and its adjustment record is deleted. Zero or negative adjustments leave both
     * the stock and the record untouched. Only the first adjustment row per line is read.
     */
    public static void adjustStockQuantity(Connection conn, int cartId) throws SQLException {
        Statement stmt = conn.createStatement();
        try {
            String sql = "select transaction_line_id, vendor_article_id from transaction_line where transaction_id = "
                    + cartId;
            ResultSet rs = stmt.executeQuery(sql);
            while (rs.next()) {
                int transLineId = rs.getInt(1);
                int vendorArticleId = rs.getInt(2);
                int adjQuantity = 0;

                // get the adjusted quantity:
                sql = "select quantity from vendor_article_stock_adj where transaction_line_id = " + transLineId;
                // A separate Statement is needed because running another query on stmt would close
                // rs while it is still being iterated.
                Statement stmt1 = conn.createStatement();
                try {
                    ResultSet rs1 = stmt1.executeQuery(sql);
                    if (rs1.next()) {
                        adjQuantity = rs1.getInt(1);
                    }
                } finally {
                    stmt1.close();
                }

                if (adjQuantity > 0) {
                    // update the stock:
                    sql = "update vendor_article set quantity = quantity + " + adjQuantity
                            + " where vendor_article_id = " + vendorArticleId;
                    stmt1 = conn.createStatement();
                    // The stock is updated before the adjustment record is deleted. If the delete
                    // fails, the record remains after the stock has already been raised.
                    try {
                        stmt1.executeUpdate(sql);
                    } finally {
                        stmt1.close();
                    }

                    // delete the adjustment record:
                    sql = "delete from vendor_article_stock_adj where transaction_line_id = " + transLineId;
                    stmt1 = conn.createStatement();
                    try {
                        stmt1.executeUpdate(sql);
                    } finally {
                        stmt1.close();
                    }
                }
            }
        } finally {
            stmt.close();
        }
    }

    // counts the lines of a transaction, for debugging
    private static int debugCountTransLines(Connection conn, int cartId) throws SQLException {
        Statement stmt = conn.createStatement();
        int rowC = 0;
        try {
            String sql = "select transaction_line_id, vendor_article_id from transaction_line where transaction_id = "
                    + cartId;
            ResultSet rs = stmt.executeQuery(sql);
            while (rs.next()) {
                rowC++;
            }
        } finally {
            stmt.close();
        }
        return rowC;
    }

    /**
     * A row matches only when both column 6 and column 14 are equal. Cells that are not Integers
     * read as 0, so searching for id 0 also matches those rows.
     */
    public boolean isInMyBasket(int vendorArticleId, int vendorArticleClsfnId) {
        int tot = getConsoleTableModel().getRowCount();
        for (int row = 0; row < tot; row++) {
            int itemVendorArticleId = getIntValueAt(row, 6);
            int itemVendorArticleClsfnId = getIntValueAt(row, 14);
            if (vendorArticleId == itemVendorArticleId && vendorArticleClsfnId == itemVendorArticleClsfnId) {
                return true;
            }
        }
        return false;
    }

    @Override
    public float calculateSubTotal() {
        return calculateSubTotal(true);
    }

    /**
     * Only the column 5 sum of rows whose vendor article id is not 6 is returned. Values are
     * summed even when the quantity is zero or negative.
     */
    public float calculateSubTotal(boolean autoRecalcPayments) {
        float itemsSubTotal = 0;
        float vouchersSubTotal = 0;
        int items = 0;
        int vouchers = 0;
        for (int i = 0; i < consoleTableModel.getRowCount(); i++) {
            int vendorArticleId = getIntValueAt(i, 6);
            if (vendorArticleId == 6) {
                if (getIntValueAt(i, 2) > 0) // qty
                {
                    vouchers += getIntValueAt(i, 2);
                }
                vouchersSubTotal += getFloatValueAt(i, 5);
            } else {
                if (getIntValueAt(i, 2) > 0) // qty
                {
                    items += getIntValueAt(i, 2);
                }
                itemsSubTotal += getFloatValueAt(i, 5);
            }
        }
        return itemsSubTotal;
    }

    @Override
    public float getSubTotalExcludeProductExcludedFromDiscountScheme() {
        float itemsSubTotal = 0;
        for (int i = 0; i < consoleTableModel.getRowCount(); i++) {
            int vendorArticleId = getIntValueAt(i, 6);
            //if vendorArticleId is 6 it is in fact a voucher. Vouchers are never excluded from the discount scheme
            if (vendorArticleId != 6 && !ListClassClsfn.isExcludedFromDiscountScheme(getPersistenceManager().getConnection(), vendorArticleId)) {
                itemsSubTotal += getFloatValueAt(i, 5);
            }
        }
        return itemsSubTotal;
    }

    @Override
    public DefaultTableModel getConsoleTableModel() {
        return consoleTableModel;
    }

    public void setConsoleTableModel(DefaultSortTableModel consoleTableModel) {
        this.consoleTableModel = consoleTableModel;
    }

    @Override
    public PersistenceManager getPersistenceManager() {
        return userSession.getWebSite().getPersistenceManager();
    }

    /**
     * Console entry, row voiding and the customer display do nothing for this basket.
     */
    @Override
    public void addToConsole(int vendorArticleId, float unitPrice, String articleCode, String articleDescription,
            boolean removeDiscounts, int vatCode, float vatAmount, int articleType) {
      ;
    }

    @Override
    public void addToConsole(int vendorArticleId, float unitPrice, String articleCode, String articleDescription,
            boolean removeDiscounts, int vatCode, float vatAmount, int articleType, boolean isDiscountVoucher) {
      ;
    }

    @Override
    public void voidRow(int selectedRow) {

    }

    @Override
    public JTable getConsoleTable() {
        return null;
    }

    @Override
    public int getIntValueAt(int row, int col) {
        int retVal = 0;
        // Null cells and any non-Integer value, such as a Long, read as 0.
        if (getConsoleTableModel().getValueAt(row, col) != null &&
                getConsoleTableModel().getValueAt(row, col) instanceof Integer) {
            retVal = (Integer) getConsoleTableModel().getValueAt(row, col);
        }
        return retVal;
    }

    @Override
    public float getFloatValueAt(int row, int col) {
        float retVal = 0;
        // Any Number is accepted and null reads as 0. A non-numeric cell throws
        // ClassCastException.
        if (getConsoleTableModel().getValueAt(row, col) != null) {
            retVal = ((Number) getConsoleTableModel().getValueAt(row, col)).floatValue();
        }
        return retVal;
    }

    @Override
    public String getStringValueAt(int row, int col) {
        String retVal = null;
        // Null is returned for empty or non-String cells.
        if (getConsoleTableModel().getValueAt(row, col) != null
                && getConsoleTableModel().getValueAt(row, col) instanceof String) {
            retVal = (String) getConsoleTableModel().getValueAt(row, col);
        }
        return retVal;
    }

    @Override
    public void showItemOnCustomerDisplay(String description, int quantity, float unitPrice) {
      ;
    }

    /**
     * Amounts here are always at rate 1 and never count as saved.
     */
    @Override
    public double getCurrentPaymentCurrencyExchangeRate() {
        return 1;
    }

    @Override
    public boolean isTransactionSaved() {
        return false;
    }

    @Override
    public int getCurrentVendorArticleTreeRoot() {
        return 2;
    }

    @Override
    public ArrayList<Integer> getArticleSets(int vaId) {
        return userSession.getWebSite().getArticleMenu().getArticleSets(vaId);
    }

    @Override
    public ArrayList<Integer> getArticleSetMembers(int setVendorArticleId) {
        return userSession.getWebSite().getArticleMenu().getArticleSetMembers(setVendorArticleId);
    }

    public int getCarriageRegionId() throws SQLException {
        // A positive cached region is returned unless a recalculation was requested.
        if (this.carriageRegionId > 0 && !recalcCarraiageRegionOnLogin) {  // return the in memory carriage region
            return this.carriageRegionId;
        }
        // determine the carriage region (this may or may not have been set)
        Connection conn = null;
        // The lookup starts from the cached region, else the site default, else 1200. If the
        // lookup fails, the error is logged and this starting value is returned.
        int crid = this.carriageRegionId;
        if (crid == 0) {
            if (userSession.getWebSite().getDefaultCarriageRegionDomainId() > 0) {
                crid = userSession.getWebSite().getDefaultCarriageRegionDomainId();
            } else {
                crid = 1200;
            }
        }
        try {
            conn = userSession.getWebSite().getConnection();
            crid = TransactionManager.getCarriageRegionId(conn, getPersistenceManager(), userSession.isLoggedIn(), crid, userSession.getDeliveryAddressId());
        } catch (SQLException e) {
            userSession.getWebSite().writeToLog(e);
        } finally {
            userSession.getWebSite().releaseConnection(conn);
        }

        // The result is cached only when a recalculation was requested. While the cached value is
        // 0, every call repeats the database lookup.
        if (recalcCarraiageRegionOnLogin) {
            setCarriageRegionId(crid); // cache the in memory value
            recalcCarraiageRegionOnLogin = false;
        }
        return crid;
    }

    public void setCarriageRegionId(int carriageRegionId) {
        this.carriageRegionId = carriageRegionId;
    }

    public void setPaymentAttempt(int paymentAttempt) {
        this.paymentAttempt = paymentAttempt;
    }

    // returns the current attempt and counts it up
    public int getPaymentAttempt() {
        // Post-increment: the caller gets the current attempt. Setting the attempt to 0 makes the
        // next two calls return 0 and then 1.
        return this.paymentAttempt++;
    }

    /**
     * The trade-mode total is rebuilt from the order total string rather than from getTotalAmount.
     * Its result is overwritten below. At domain ids of 1805 or less the method returns 0.
     */
    public double getOrderTotalIncVAT() throws NumberFormatException, Exception {

        double totalOrderAmount = 0;
        if (userSession.getWebsiteAccessDomainId() > 1805) {

            totalOrderAmount = getTotalAmount();

            if (userSession.getWebSite().getWebsiteMode() == WebSite.MODE_TRADE) {
                // add the VAT to the basket total
                String priceStr = userSession.getShoppingBasket().getOrderTotalPriceString();

                String priceStr1 = "";
                // Keeps only digits and dots, so "£1,234.50" becomes "1234.50". A string with no
                // digits leaves "", and parseDouble then throws NumberFormatException.
                for (int i = 0; i < priceStr.length(); i++) {
                    if ("0123456789.".indexOf(priceStr.substring(i, i + 1)) > -1) {
                        priceStr1 += priceStr.substring(i, i + 1);
                    }
                }

                // add the vat amount:
                float stdVATRate = userSession.getWebSite().getStandardVATRate();
                float totPrice = 0;
                float totVAT = 0;
                for (int i = 0; i < consoleTableModel.getRowCount(); i++) {
                    // Discount rows add neither price nor VAT. Column 22 holds the VAT for each
                    // remaining line.
                    if (!discountManager.isDiscountRow(i)) {
                        int clsfnId = userSession.getShoppingBasket().getIntValueAt(i, 9);
                        int vendorArticleId = userSession.getShoppingBasket().getIntValueAt(i, 6);
                        int quantity = userSession.getShoppingBasket().getIntValueAt(i, 2);
                        float salePrice = userSession.getShoppingBasket().getFloatValueAt(i, 4);
                        float unitPrice = userSession.getShoppingBasket().getFloatValueAt(i, 5);
                        salePrice = discountManager.getQtyPriceIncludingDiscountsSoFar(i, userSession.getExchangeRate());
                        float wrappingPrice = userSession.getShoppingBasket().getFloatValueAt(i, 17);
                        float messagePrice = userSession.getShoppingBasket().getFloatValueAt(i, 20);
                        wrappingPrice = (new BigDecimal(wrappingPrice
                                * userSession.getExchangeRate())).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                        messagePrice = (new BigDecimal(messagePrice
                                * userSession.getExchangeRate())).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                        // Wrapping and message charges are per unit, so both are multiplied by the
                        // quantity. For example, a sale price of 20.00 with wrapping 1.50 and
                        // quantity 2 gives 23.00.
                        float linePrice = salePrice + (wrappingPrice * quantity)
                                + (messagePrice * quantity);
                        totPrice += linePrice;
                        totVAT += userSession.getShoppingBasket().getFloatValueAt(i, 22);
                    }
                }
                // add the VAT amount for the carriage
                float deliveryVATAmount = (new BigDecimal(getDeliveryCharge(totPrice)
                        * (stdVATRate / 100))).
                        setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();

                if (discountPercentage > 0) {
                    // The basket discount percentage also reduces the line VAT. VAT of 10.00 at 15
                    // percent loses 1.50, leaving 8.50. Dividing by 100 always terminates, so
                    // divide needs no rounding mode here.
                    float vatDiscount = new BigDecimal(totVAT).setScale(2, BigDecimal.ROUND_HALF_EVEN).multiply(
                            new BigDecimal(discountPercentage).setScale(2, BigDecimal.ROUND_HALF_EVEN).divide(
                            new BigDecimal(100))).floatValue();
                    totVAT -= vatDiscount;
                }
                totVAT += deliveryVATAmount;
                totalOrderAmount = new BigDecimal(Double.parseDouble(priceStr1) + totVAT).
                        setScale(2, BigDecimal.ROUND_HALF_EVEN).doubleValue();

                // vouchers:
                totalOrderAmount = new BigDecimal(totalOrderAmount - vouchersRedeemedTotal).setScale(2,
                        BigDecimal.ROUND_HALF_EVEN).doubleValue();

                // Redeemed vouchers can exceed the total, so the result is floored at 0.00.
                if (totalOrderAmount < 0) {
                    totalOrderAmount = new BigDecimal(0).setScale(2, BigDecimal.ROUND_HALF_EVEN).doubleValue();
                }
            }
        }

        return totalOrderAmount;
    }
}
