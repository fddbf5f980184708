package co.obvanex.model.utils.helpers;

import co.obvanex.drivers.PoSCommPort;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.PDFWriterCards;
import co.obvanex.persistence.Cards;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.Site;
import co.obvanex.persistence.SystemOption;
import co.obvanex.persistence.utils.PersistenceCalendar;
import co.obvanex.ui.backoffice.report.ReportOtherCriteriaPanel;
import java.io.File;
import java.io.FileWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import javax.print.PrintService;
import javax.swing.JDialog;

/**
 * Static helpers that query label or card content, turn each result row into print data, and hand
 * it to a printer thread or a PDF.
 */
public class ReportsHelper { // NO_UCD

    /**
     * When rows is null, labels are queried from sp_label_content_product and numLabelsToPrint is
     * recomputed; when rows is given, the query is skipped and rows and numLabelsToPrint are
     * printed as passed. Returns the rows that were printed.
     */
    public static java.util.ArrayList generateLabels(JDialog parentWindow, PersistenceManager pm, boolean productLabel, String labelFormatName, java.util.ArrayList rows, int numLabelsToPrint, int startFrom, int tempRecordsGroupId, java.sql.Timestamp dateFrom, java.sql.Timestamp dateTo, ReportOtherCriteriaPanel otherCriteriaPanel, java.util.Hashtable otherCriteriaHashtable, boolean singleOnly, boolean currentStockQty, boolean goodsInQtySinceLastPrint, boolean goodsInQty, int fixedQty, int poTransactionId, boolean copyContentToClipboard, int topMargin, int leftMargin, int density, javax.print.PrintService printService, boolean isExpectedPackQty) throws Exception, java.sql.SQLException {
        boolean hasData = false;
        co.obvanex.drivers.PoSCommPort washPrinterPort = new co.obvanex.drivers.PoSCommPort(pm, "label");
        washPrinterPort.close();

        if (rows == null) {

            rows = new java.util.ArrayList();
            String sql = "";
            // so that we can work out if price is including tax

            String configString = new String(FileHelper.readSmallFile(new java.io.File("configuration.tex")));
            boolean isExVat = co.obvanex.persistence.SystemOption.isShowPricesNetOfVat(configString);
            int siteId = co.obvanex.persistence.Site.getSiteForTill(pm.getConnection(), co.obvanex.persistence.SystemOption.getConfigToken("name=\"Till Unique Name\"", configString));
            if (productLabel) {
                boolean additionalWhereClause = !singleOnly && fixedQty <= 0;
		if (poTransactionId > 0)
		    additionalWhereClause = false;
                // This reduces to singleOnly with fixedQty 0, which becomes 1, so every product
                // yields one label through the literal quantity column.
                if ((singleOnly || currentStockQty || fixedQty > 0) && fixedQty == 0 && singleOnly)
                    fixedQty = 1; 			
                sql = "select lcp.short_description,   lcp.vendor_article_code, ";
                if (isExVat)
                    sql += "  lcp.price + (lcp.price * lcp.vat_percentage / 100),   lcp.price,    (lcp.price * lcp.vat_percentage / 100),  ";
                else
                    sql += "  lcp.price,   lcp.net_price,    lcp.vat_amount,  ";
                    
                // The read loop reads by column position, so this order must not change: 1
                // description, 2 code, 3 price, 4 net, 5 vat, 6 vat %, 7 rrp, 8-10 options, 11-15
                // codes, 16 quantity, 17 vendor article id, 18 pack quantity.
                sql += "  lcp.vat_percentage,   lcp.rrp,   lcp.option_first, lcp.option_second, lcp.option_third,   lcp.manufacturer_code,   lcp.bin_loc_code,   lcp.reorder_code,   lcp.brand_name,   lcp.supplier_code,   " +
                            (fixedQty > 0 ? ("" + fixedQty) : "lcp.stock_quantity") + ", " +
                            "  lcp.vendor_article_id," +
                "  lcp.min_qty_per_pack ";
                co.obvanex.model.utils.ExceptionManager.writeToErrorLog(sql);
                System.out.println("poTransactionId: " + poTransactionId);
                // Only the stock-movement case binds a date range; the other cases pass nulls,
                // leave no "?" in the SQL and take the plain Statement path.
                if (!singleOnly && !currentStockQty && fixedQty <= 0 && poTransactionId <= 0)
                    sql += "from sp_label_content_product(" + tempRecordsGroupId + "," + siteId + ", ?, ?) lcp ";
                else
                    sql += "from sp_label_content_product(" + tempRecordsGroupId + "," + siteId + ", null, null) lcp ";
                if (additionalWhereClause)
                    sql += " where lcp.stock_quantity > 0 ";
            }			
            System.out.println("" + sql);
            java.sql.PreparedStatement ps = null;
            java.sql.Statement stmt = null;
            java.sql.ResultSet rs = null;
            try {
                // Placeholders are bound in (from, to) pairs, so the count of "?" is expected to
                // be even. Unless goodsInQtySinceLastPrint is set, dateFrom and dateTo must be
                // non-null here.
                if (sql.indexOf("?") > -1) {
                    if (goodsInQtySinceLastPrint) {
                        // LastLabelPrintRun holds epoch milliseconds as text. A missing or
                        // unparsable value (null becomes "null") falls back to 0, so the range
                        // runs from the epoch to now.
                        Object lastPrintRunObj = pm.getSystemPreferences().getValue("LastLabelPrintRun");
                        long lastPrintRun = 0l;
                        try {
                            lastPrintRun = Long.parseLong("" + lastPrintRunObj);
                            dateFrom = new java.sql.Timestamp(lastPrintRun);
                            dateTo = new java.sql.Timestamp(new co.obvanex.persistence.utils.PersistenceCalendar().getTimeInMillis());
                        } catch (NumberFormatException nfe) {
                            dateFrom = new java.sql.Timestamp(0l);
                            dateTo = new java.sql.Timestamp(new co.obvanex.persistence.utils.PersistenceCalendar().getTimeInMillis());
                        }
                    }
                    ps = pm.getConnection().prepareStatement(sql);
                    int numQuestMarks = co.obvanex.model.utils.helpers.StringHelper.countOccurences("?", sql);
                    for (int i = 0; i < numQuestMarks; ++i) {
                        if (goodsInQtySinceLastPrint) {
                            // Timestamps keep the time of day for the since-last-print range; the
                            // other branch binds only calendar dates.
                            ps.setTimestamp(i + 1, dateFrom);
                            ++i;
                            ps.setTimestamp(i + 1, dateTo);
                        } else {
                            ps.setDate(i + 1, new java.sql.Date(dateFrom.getTime()));
                            ++i;
                            ps.setDate(i + 1, new java.sql.Date(dateTo.getTime()));
                        }
                    }

                    rs = ps.executeQuery();
                } else {
                    stmt = pm.getConnection().createStatement();
                    rs = stmt.executeQuery(sql);
                }

                // The error line is cleared here and set to "-1" further down when nothing is
                // printed.
                pm.getSystemPreferences().setValue("LastLabelPrintRunErrorLine", "");
                // The recovery file's first line is dateTo in milliseconds, or a blank line. Each
                // accepted row then adds one tab-separated line, all with CRLF endings.
                java.io.File performantRecoveryFile = new java.io.File("labelPrintRecovery.tmp");
                performantRecoveryFile.createNewFile();
                java.io.FileWriter performantRecoveryFileWriter = new java.io.FileWriter(performantRecoveryFile);
                if (dateTo != null)
                    performantRecoveryFileWriter.write("" + dateTo.getTime() + '\r' + '\n');
                else
                    performantRecoveryFileWriter.write("\r\n");
                numLabelsToPrint = 0;
                while (rs.next()) {
                    hasData = true;
                    // A row is skipped if description, code or price is null, price is 0, or
                    // column 4 is null. hasData still records that the query returned something,
                    // which picks the message shown when nothing is printed.
                    if (rs.getObject(1) != null && rs.getObject(2) != null && rs.getObject(3) != null && rs.getFloat(3) != 0 && rs.getObject(4) != null) {
                        java.util.Hashtable<String, Object> row = new java.util.Hashtable<String, Object>();
                        row.put("DESCRIPTION", rs.getObject(1)); //$NON-NLS-1$
                        row.put("CODE", rs.getObject(2)); //$NON-NLS-1$
                        row.put("PRICE", rs.getObject(3)); //$NON-NLS-1$ // either gross or net, depending on your choice (see config file)
                        row.put("PRICE_NET", rs.getObject(4) == null ? "" : "" + rs.getObject(4)); //$NON-NLS-1$ // price net of vat
                        row.put("PRICE_VAT", rs.getObject(5) == null ? "" : "" + rs.getObject(5)); //$NON-NLS-1$ // price of the vat as a value
                        row.put("VAT_PERC", rs.getObject(6) == null ? "" : "" + rs.getObject(6)); //$NON-NLS-1$ // vat as a perc.
                        row.put("RRP", rs.getObject(7) == null ? "" : "" + rs.getObject(7)); //$NON-NLS-1$ 
                        row.put("OPTION1", rs.getObject(8) == null ? "" : "" + rs.getObject(8)); //$NON-NLS-1$ 
                        row.put("OPTION2", rs.getObject(9) == null ? "" : "" + rs.getObject(9)); //$NON-NLS-1$ 
                        row.put("OPTION3", rs.getObject(10) == null ? "" : "" + rs.getObject(10)); //$NON-NLS-1$ 
                        row.put("MANUFACTCODE", rs.getObject(11) == null ? "" : "" + rs.getObject(11)); //$NON-NLS-1$ 
                        row.put("BINLOC", rs.getObject(12) == null ? "" : "" + rs.getObject(12)); //$NON-NLS-1$ 
                        row.put("REORDERCODE", rs.getObject(13) == null ? "" : "" + rs.getObject(13)); //$NON-NLS-1$ 
                        row.put("BRAND", rs.getObject(14) == null ? "" : "" + rs.getObject(14)); //$NON-NLS-1$ 
                        row.put("SUPPLIERCODE", rs.getObject(15) == null ? "" : "" + rs.getObject(15)); //$NON-NLS-1$ 
                        Object qtyObject = rs.getObject(16);
			int vendorArticleId = rs.getInt(17);
			row.put("SUPPLIERPACKQTY", rs.getObject(18) == null ? "" : "" + rs.getObject(18)); //$NON-NLS-1$ 
			// For a purchase order, the label count is the quantity still due in, not column 16.
			// On an SQLException it stays 0, and the row is still added with no labels.
			if (poTransactionId > 0 && vendorArticleId > 0) {
		            int outstandingQty  = 0;
                            float minQtyPerPack = rs.getFloat(18);
                            float packSizeQty = 0.f;
                                try {
				    outstandingQty = pm.getVendorArticleSite().getQtyDueIn(pm.getStockMoveSiteId(), poTransactionId, vendorArticleId);
                                    if (isExpectedPackQty) {
					    // With expected pack quantity, units are rounded up to whole packs. For
					    // example, 25 due with packs of 12 gives 25/12 = 2.08; the remainder of 1
					    // makes it 3.
					    packSizeQty = outstandingQty / minQtyPerPack;
                                            if (outstandingQty % minQtyPerPack > 0) {
                                                outstandingQty = (int)packSizeQty + 1;
					    } else {
                                                outstandingQty = (int)packSizeQty;
					    }
                                    }
				} catch (java.sql.SQLException e) {
		            	    e.printStackTrace();
				}
			    qtyObject = new Integer(outstandingQty);
                        }
                        row.put("NUM_LABELS", qtyObject); //$NON-NLS-1$ 
                        
			String outString = "" + rs.getObject(1);
                       // Columns 1-15 are written as read, and position 16 carries qtyObject so
                       // the file holds the purchase-order count when one applies.
                       for (int i = 2; i < 17; ++i) {
                            if (i < 16) {
                                outString += "\t" + rs.getObject(i);
                            } else {
                                outString += "\t" + qtyObject;
                            }
                        }
                        System.out.println(outString + '\r' + '\n');
			performantRecoveryFileWriter.write(outString + '\r' + '\n');
                        // Column 16 must come back as a Number, or this cast fails.
                        int numLabels = ((Number) qtyObject).intValue();
                        numLabelsToPrint += numLabels;
                        rows.add(row);
                    }
                }
                performantRecoveryFileWriter.close();
            } finally {
                if (ps != null)
                    ps.close();
                if (stmt != null)
                    stmt.close();
            }
        }

        if (rows.size() > 0) {
	    Thread t = null;
            if (pm.getSystemOption().getValueBoolean("[ConfigurationOptions, LabelPrinterSettings, UseWindowsPrinter]")) {
                t = new PrintLabelWindowsPrinterThread(parentWindow, pm, productLabel, labelFormatName, rows, numLabelsToPrint, startFrom, dateTo, topMargin, leftMargin, density, printService);
            } else {
                t = new PrintLabelThread(parentWindow, pm, productLabel, labelFormatName, rows, numLabelsToPrint, startFrom, dateTo, topMargin, leftMargin, density);
            }
            // Product labels print on a background thread; other labels print on the calling
            // thread before this method returns.
            if (productLabel)
                t.start();
	    else
                t.run();
        } else {
            pm.getSystemPreferences().setValue("LastLabelPrintRunErrorLine", "-1");
            (new java.io.File("labelPrintRecovery.tmp")).delete();
            if (hasData)
                co.obvanex.model.utils.ExceptionManager.handleMessageOnlyException(parentWindow, new Exception("Nothing to print. \nPlease check the products' description, article code are not blank and price is not 0."));
            else
                co.obvanex.model.utils.ExceptionManager.handleMessageOnlyException(parentWindow, new Exception("Nothing to print."));
        }
        return rows;
    }

    /**
     * Same flow as generateLabels, but the SQL comes from Cards.getCardSQL and the output is a
     * PDF. When rows is given, numCardsToPrint is used as passed.
     */
    public static java.util.ArrayList generateCards(JDialog parentWindow, PersistenceManager pm, String cardFormatName, String fontName, int fontSize, int cardsAcross, int rowsDown, int numRowsHeader, int numRowsFooter, java.util.ArrayList rows, int numCardsToPrint, int startFrom, int tempRecordsGroupId, java.sql.Timestamp dateFrom, java.sql.Timestamp dateTo, ReportOtherCriteriaPanel otherCriteriaPanel, java.util.Hashtable otherCriteriaHashtable, boolean singleOnly, boolean currentStockQty, boolean goodsInQtySinceLastPrint, boolean goodsInQty, int fixedQty, boolean copyContentToClipboard) throws Exception, java.sql.SQLException {
        if (rows == null) {
            rows = new java.util.ArrayList();
            // Only when no single, stock or fixed quantity is requested does the card SQL use the
            // date-range form.
            boolean isStockMovementSQLType = !singleOnly && !currentStockQty && fixedQty <= 0;
            if (fixedQty == 0 && singleOnly)
                fixedQty = 1; 
            String sql = co.obvanex.persistence.Cards.getCardSQL(cardFormatName, isStockMovementSQLType, fixedQty, pm.getSiteId(), tempRecordsGroupId, pm.getCurrency().getDefaultCurrencySymbol());
            // A null SQL leaves rows empty, which ends in "Nothing to print."
            if (sql != null) {

            java.sql.PreparedStatement ps = null;
            java.sql.Statement stmt = null;
            java.sql.ResultSet rs = null;
            try {
                if (sql.indexOf("?") > -1) {
                    if (goodsInQtySinceLastPrint) {
                        // Cards keep their own last-run marker, separate from labels, and fall
                        // back to the epoch in the same way.
                        Object lastPrintRunObj = pm.getSystemPreferences().getValue("LastCardPrintRun");
                        long lastPrintRun = 0l;
                        try {
                            lastPrintRun = Long.parseLong("" + lastPrintRunObj);
                            dateFrom = new java.sql.Timestamp(lastPrintRun);
                            dateTo = new java.sql.Timestamp(new co.obvanex.persistence.utils.PersistenceCalendar().getTimeInMillis());
                        } catch (NumberFormatException nfe) {
                            dateFrom = new java.sql.Timestamp(0l);
                            dateTo = new java.sql.Timestamp(new co.obvanex.persistence.utils.PersistenceCalendar().getTimeInMillis());
                        }
                    }
                    ps = pm.getConnection().prepareStatement(sql);
                    int numQuestMarks = co.obvanex.model.utils.helpers.StringHelper.countOccurences("?", sql);
                    for (int i = 0; i < numQuestMarks; ++i) {
                        if (goodsInQtySinceLastPrint) {
                            ps.setTimestamp(i + 1, dateFrom);
                            ++i;
                            ps.setTimestamp(i + 1, dateTo);
                        } else {
                            ps.setDate(i + 1, new java.sql.Date(dateFrom.getTime()));
                            ++i;
                            ps.setDate(i + 1, new java.sql.Date(dateTo.getTime()));
                        }
                    }

                    rs = ps.executeQuery();
                } else {
                    stmt = pm.getConnection().createStatement();
                    rs = stmt.executeQuery(sql);
                }
                numCardsToPrint = 0;
                boolean firstRow = true;
                java.util.ArrayList row = null;
                int colCount = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    int numCards = 0;
                    try {
                        // Column 1 is the card count. It is parsed as a float and truncated, so
                        // "2.7" gives 2. A null or non-numeric value gives 0 and the row is
                        // dropped.
                        numCards = (int) Float.parseFloat("" + rs.getObject(1));
                    } catch (NumberFormatException e) {}
                    if (numCards > 0) {
                        numCardsToPrint += numCards;
                        row = new java.util.ArrayList();

                        // Every column is copied in query order, so the PDF writer depends on the
                        // column layout of the card SQL.
                        for (int col = 0; col < colCount; ++col)
                            row.add(rs.getObject(col + 1));
                        rows.add(row);
                    }
                }
            } finally {
                if (ps != null)
                    ps.close();
                if (stmt != null)
                    stmt.close();
            }
            }
        }
        if (rows.size() > 0) {
            PDFWriterCards pdfWriterCards = new PDFWriterCards();
            java.io.File pdfFile = pdfWriterCards.writePDF(rows, copyContentToClipboard, cardFormatName, numCardsToPrint, cardsAcross, rowsDown, numRowsHeader, numRowsFooter, fontName, fontSize);
            // Hands the PDF to the Windows default file handler through rundll32, so this step
            // only works on Windows.
            Runtime.getRuntime().exec(new String[]{"rundll32", "url.dll,FileProtocolHandler", pdfFile.getAbsoluteFile() + ""});
        } else {
            co.obvanex.model.utils.ExceptionManager.handleMessageOnlyException(parentWindow, new Exception("Nothing to print."));
        }
        return rows;
    }

}
