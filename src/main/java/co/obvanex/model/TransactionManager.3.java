package co.obvanex.model;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.website.utils.Logger;
import co.obvanex.persistence.Domain;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.TransactionLine;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import javax.swing.table.DefaultTableModel;

/**
 * Static helpers for saving transaction lines and splitting VAT between items and delivery.
 */
public class TransactionManager implements Serializable {

    /**
     * Rewrites every line of a transaction from the console table. It deletes the stored lines,
     * then works out the VAT and payment shares with delivery taken out. It hands these to the
     * per-line writer, re-links serial numbers and updates stock allocations. It returns whether
     * the table needs redrawing.
     */
    public static boolean saveTransactionLines(Connection conn, PersistenceManager pm, DefaultTableModel consoleTableModel,
                                               DiscountManager discountManager,
                                               int transactionId,
                                               boolean autoDeductStockQty, boolean applyCurrency,
                                               Hashtable stockAllocations, int tillOperatorId,
                                               boolean forceIgnoreAddStockAllocations,
                                               Timestamp transactionDate, boolean forceUpdateNotInsert) throws Exception {
        boolean debug = false;
        String debugLogFile = pm.getHeavyweightTransferableAttribute() + "debug.txt";
        
        ExceptionManager.writeToAuditLog("saveTransactionLines 10");
        boolean redrawRequired = false;

        // A connection that is not using the Firebird driver counts as hosted. This gates serial
        // numbers, despatch counts and stock allocation saving.
        boolean isHosted = !PersistenceManager.isUsingFirebirdDriver(conn);

        Hashtable stockDecrementQuantities = new Hashtable(); // key: vendorArticle.vendor_article_id value: total cumulative quantity of items either added or removed

        ExceptionManager.writeToAuditLog("saveTransactionLines 20");
        // serial numbers. Re-attach any serial numbers if possible
        HashMap serialNos = new HashMap();
        // Column 9 holds each row's transaction line id before saving. The rows are keyed by model
        // index, so they must not be reordered before the same column is read back afterwards.
        // Discount rows are skipped in both loops.
        for (int row = 0; row < consoleTableModel.getRowCount(); row++) {
            if (discountManager.isDiscountRow(row)) {
                continue;
            }
            serialNos.put(new Integer(row), (Integer)consoleTableModel.getValueAt(row, 9));
        }

        ExceptionManager.writeToAuditLog("saveTransactionLines 30");
        // get existing transaction lines
        Pair pair = null;
        Hashtable<Integer, Integer> currentDespatchCount = new Hashtable();
        Hashtable<Integer, Integer> transLinePrevStockMoveIds = new Hashtable(); 
        // This must run after the serial numbers are captured. Element 0 maps vendor_article_id to
        // the quantity already despatched. Element 1 holds each old line's previous stock move id,
        // which the per-line writer uses.
        pair = TransactionLine.deleteForTransaction(conn, transactionId, isHosted); // note, the only thing being deleted here is transaction lines WITHIN the database. Other tables will need to be tidied up using transaction_line_id
        currentDespatchCount = (Hashtable)pair.get(0);
        transLinePrevStockMoveIds = (Hashtable)pair.get(1);
        ExceptionManager.writeToAuditLog("saveTransactionLines 40");

        // This is the number of non-discount rows, passed on for sharing amounts across lines.
        int numItems = 0;
        for (int row = 0; row < consoleTableModel.getRowCount(); row++) {
            if (discountManager.isDiscountRow(row)) {
                continue;
            }
            numItems++;
        }

        ExceptionManager.writeToAuditLog("saveTransactionLines 50");
        Hashtable transactionRow = pm.getTransaction().getRow(conn, transactionId);

        String aliasPrefix = new StringBuilder().append(pm.getTransaction().getAlias()).append(".").toString();

        ExceptionManager.writeToAuditLog("saveTransactionLines 60");

        // Every default-currency figure divides by this. A zero rate makes the quotient infinite,
        // and the BigDecimal constructor then throws NumberFormatException.
        float exchangeRate = ((Number)transactionRow.get(aliasPrefix + "exchange_rate")).floatValue();
        // Rounding is half-up to 2 places, taken from the float's exact binary value. A figure
        // that prints as an exact half may sit just below it and round down.
        float subTotal = new BigDecimal(((Number)transactionRow.get(aliasPrefix +"sub_total")).floatValue()).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
        float transactionDiscountAmount = new BigDecimal(((Number)transactionRow.get(aliasPrefix + "discount_amount")).floatValue()).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
        float vatAmount = new BigDecimal(((Number)transactionRow.get(aliasPrefix + "vat")).floatValue()).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
        // This is left unrounded so the percentages below use the stored VAT figure.
        float absoluteVatAmount = new BigDecimal(((Number)transactionRow.get(aliasPrefix + "vat")).floatValue()).floatValue();        
        int nettPriceMode = ((Number)transactionRow.get(aliasPrefix + "nett_price_mode")).intValue();
        float totalTransactionAmount = new BigDecimal(((Number)transactionRow.get(aliasPrefix + "total")).floatValue()).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
        // For example, a total of 125 at rate 1.25 gives 100.00.
        float totalTransactionAmountDefaultCurrency = new BigDecimal(totalTransactionAmount / exchangeRate).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
        float totalPaymentReceived = new BigDecimal(((Number)transactionRow.get(aliasPrefix + "total_payment_received")).floatValue()).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
        float paymentOutstanding = new BigDecimal(((Number)transactionRow.get(aliasPrefix + "change_given")).floatValue()).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();

        // For example, 100 received with change_given -20 counts as 80 received.
        if (paymentOutstanding < 0) {
            // payment outstanding is a negative number, so adding it will in reality subtract its value
            totalPaymentReceived += new BigDecimal(paymentOutstanding).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
        }

        ExceptionManager.writeToAuditLog("saveTransactionLines 70");

        float totalPaymentReceivedDefaultCurrency = new BigDecimal(totalPaymentReceived / exchangeRate).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
        float deliveryCharge = new BigDecimal(((Number)transactionRow.get(aliasPrefix + "delivery_charge")).floatValue()).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();

        float deliveryChargeDefaultCurrency = new BigDecimal(deliveryCharge / exchangeRate).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();

        float vatPercentageIncludingDelievery = 0;

        Logger.writeToDebugLog(debugLogFile, "     totalTransactionAmount: " + totalTransactionAmount);
        Logger.writeToDebugLog(debugLogFile, "     absoluteVatAmount: " + absoluteVatAmount);
        Logger.writeToDebugLog(debugLogFile, "     nettPriceMode: " + nettPriceMode);

        vatPercentageIncludingDelievery = calcVatPercentage(totalTransactionAmount, absoluteVatAmount, nettPriceMode);

        Logger.writeToDebugLog(debugLogFile, "     vatPercentageIncludingDelievery: " + vatPercentageIncludingDelievery);

        float vatAmountDefaultCurrency = new BigDecimal(vatAmount / exchangeRate).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();

        // In nett mode 1 the total excludes VAT, so VAT is added to get the gross amount the
        // payment is measured against.
        float divisor = totalTransactionAmount + (nettPriceMode == 1 ? vatAmount : 0);

        float deliveryChargeReceived = 0;
        
        // Delivery is treated as paid in the same proportion as the whole transaction. For
        // example, delivery 10, total 100 and 50 received gives 5. With a zero divisor or a total
        // of zero or less, it stays 0.
        if (divisor != 0) deliveryChargeReceived = deliveryCharge * (totalTransactionAmount > 0 ? totalPaymentReceived / divisor : 0);

        ExceptionManager.writeToAuditLog("saveTransactionLines 80");

        float deliveryChargeReceivedDefCurr = new BigDecimal(deliveryChargeReceived / exchangeRate).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();

        ExceptionManager.writeToAuditLog("saveTransactionLines 90");

        // The first call covers the delivery share actually paid, and the second covers the whole
        // charge.
        pair = calcDeliveryVat(conn, deliveryChargeReceived, deliveryChargeReceivedDefCurr, nettPriceMode, vatPercentageIncludingDelievery);

        ExceptionManager.writeToAuditLog("saveTransactionLines 100");

        float deliveryChargeVATReceived = ((BigDecimal)pair.get(0)).floatValue(); 
        float deliveryChargeVATReceivedDefCurr = ((BigDecimal)pair.get(1)).floatValue();

        // After this gross-up, the amount subtracted from the payment below covers the delivery's
        // VAT as well.
        if (nettPriceMode == 1) {
            // the lines include the VAT in them, so we need to add it on to the amount received, so it is not taken into account in the vat
            deliveryChargeReceived = new BigDecimal(deliveryChargeReceived + deliveryChargeVATReceived).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
            deliveryChargeReceivedDefCurr = new BigDecimal(deliveryChargeReceivedDefCurr + deliveryChargeVATReceivedDefCurr).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
        }

        ExceptionManager.writeToAuditLog("saveTransactionLines 110");

        pair = calcDeliveryVat(conn, deliveryCharge, deliveryChargeDefaultCurrency, nettPriceMode, vatPercentageIncludingDelievery);

        ExceptionManager.writeToAuditLog("saveTransactionLines 120");

        float deliveryVat = ((BigDecimal)pair.get(0)).floatValue(); 
        float deliveryVatDefCurr = ((BigDecimal)pair.get(1)).floatValue(); 
                
        // The item VAT is the transaction VAT less the VAT on the full delivery charge.
        float itemVatAmount = new BigDecimal(vatAmount - deliveryVat).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();

        float vatPercentageExcludeDelievery = calcVatPercentage(totalTransactionAmount, absoluteVatAmount - vatAmountDefaultCurrency, nettPriceMode);                            

        // When nothing was paid, no delivery share is removed. Otherwise the payment left
        // afterwards covers only the items.
        if (totalPaymentReceived != 0) {
            totalPaymentReceived = new BigDecimal(totalPaymentReceived - deliveryChargeReceived).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
            totalPaymentReceivedDefaultCurrency = new BigDecimal(totalPaymentReceivedDefaultCurrency - deliveryChargeReceivedDefCurr).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
        }

        float itemVatReceived = 0;
        // Below half a penny no item VAT is treated as received. The VAT is backed out of a gross
        // figure: 120 received at 0.2 gives 120 - 120/120*100 = 20.
        if (totalPaymentReceived > 0.005) {

            // The switch chooses whether the percentage used includes delivery.
            if (distributeDelieveryVatAcrossLines(pm)){
                itemVatReceived = new BigDecimal(totalPaymentReceived
                                                 - (totalPaymentReceived / (100 + (vatPercentageIncludingDelievery * 100)) * 100)).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
            } else{
                itemVatReceived = new BigDecimal(totalPaymentReceived
                                                 - (totalPaymentReceived / (100 + (vatPercentageExcludeDelievery * 100)) * 100)).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
            }            
        }

        float itemVatReceivedDefaultCurrency = 0;
        if (totalPaymentReceived > 0.005) {
            
            if (distributeDelieveryVatAcrossLines(pm)){                
                itemVatReceivedDefaultCurrency = new BigDecimal(totalPaymentReceivedDefaultCurrency
                                                                - (totalPaymentReceivedDefaultCurrency / (100 + (vatPercentageIncludingDelievery * 100)) * 100)).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
            } else{
                itemVatReceivedDefaultCurrency = new BigDecimal(totalPaymentReceivedDefaultCurrency
                                                                - (totalPaymentReceivedDefaultCurrency / (100 + (vatPercentageExcludeDelievery * 100)) * 100)).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();                
            }
        }

        // Zero or negative payments (refunds) scale the item VAT by the paid share. For example,
        // -60 received on a total of 120 with item VAT 20 gives -10. Because this needs less than
        // 0.001, it never overlaps the blocks above, which need more than 0.005.
        if (totalPaymentReceived < 0.001 && itemVatAmount > 0.001 && totalTransactionAmount != 0) {
            float vatReveivedFactor = (float)totalPaymentReceived / (float)totalTransactionAmount;
            itemVatReceived = itemVatAmount * vatReveivedFactor;
            itemVatReceivedDefaultCurrency = new BigDecimal(itemVatReceived / exchangeRate).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
        }

        // for matching up stock allocations with the new TransLineId's, if they are negative in the first place
        Hashtable transLineConversion = new Hashtable();

        ExceptionManager.writeToAuditLog("saveTransactionLines 130");

        ExceptionManager.writeToAuditLog("saveTransactionLines 140 subTotal: " + subTotal + "   numItems: " + numItems);            

        if (debug) {
            System.out.println("saveTransactionLines 140 subTotal: " + subTotal + "   numItems: " + numItems); 
        }

        redrawRequired = 
            actionDistributedAmountForEachLine(conn, pm, consoleTableModel, discountManager, transactionId, transactionDate, debugLogFile, redrawRequired,
                                               stockDecrementQuantities, numItems, subTotal, transactionDiscountAmount,
                                               totalPaymentReceived, exchangeRate,
                                               totalPaymentReceivedDefaultCurrency, itemVatAmount, itemVatReceived,
                                               itemVatReceivedDefaultCurrency, nettPriceMode, applyCurrency,   
                                               transLineConversion, transLinePrevStockMoveIds);
                                                                                                                        
        ExceptionManager.writeToAuditLog("saveTransactionLines 150");
        
        ExceptionManager.writeToAuditLog("saveTransactionLines 160");

        if (debug) {
            System.out.println(">>>> change status allocation: " + stockAllocations + "    transLineConversion: " + transLineConversion);
        }
        // The per-line writer fills transLineConversion, so this must come after it and before the
        // allocations are re-statused or saved.
        pm.getTransactionLineStatus().convertStockAllocationTransLineIds(stockAllocations, transLineConversion);
        if (debug) {
            System.out.println(">>>> change status allocation: " + stockAllocations + "    transLineConversion: " + transLineConversion);
        }
        
        ExceptionManager.writeToAuditLog("saveTransactionLines 170");
        // Serial numbers are re-linked only on the Firebird (non-hosted) path.
        if (!isHosted) {

            ExceptionManager.writeToAuditLog("saveTransactionLines 180");
            // serial numbers. Re-attach any serial numbers to the new transaction line id
            for (int row = 0; row < consoleTableModel.getRowCount(); row++) {
                if (discountManager.isDiscountRow(row)) {
                    continue;
                }

                if (serialNos.containsKey(new Integer(row))) {

                    Integer oldTransLineId = (Integer)serialNos.get(new Integer(row));
                    Integer newTransLineId = (Integer)consoleTableModel.getValueAt(row, 9);

                    if (oldTransLineId != null && newTransLineId != null) {
                        // Both ids are Integers, so only digits are concatenated into the SQL.
                        String sql = "update transaction_line_serial set transaction_line_id = " + newTransLineId + " where transaction_line_id = " + oldTransLineId;
                        Statement stmt = null;

                        try {
                            stmt = pm.getConnection().createStatement();
                            stmt.executeUpdate(sql);
                        } finally {
                            stmt.close();
                        }
                    }
                }
            }
            ExceptionManager.writeToAuditLog("saveTransactionLines 190");
        }

        ArrayList<Integer> newlyDespatched = null;
        ExceptionManager.writeToAuditLog("saveTransactionLines 200");
	
        if (autoDeductStockQty && stockDecrementQuantities.size() > 0) {

            ExceptionManager.writeToAuditLog("saveTransactionLines 210");
            
            if (debug)
                System.out.println("20");
            
            Iterator iter = stockDecrementQuantities.keySet().iterator();
            while (iter.hasNext()) {
                Object o = iter.next();

                if (o != null) {

                    if (debug)
                        System.out.println("40");
                    
                    int decrementQty = (Integer)stockDecrementQuantities.get(o);
                    int vendorArticleId = (Integer)(o);

                    ExceptionManager.writeToAuditLog("saveTransactionLines 220 vendorArticleId: " + vendorArticleId);

		    if (debug)
			System.out.println("50    decrementQty: " + decrementQty + "   vendorArticleId: " + vendorArticleId);

                    // if it's not a hotkey, do subtract the number of items that have already been despatched
                    if (!pm.getVendorArticle().isVendorArticleAHotKey(vendorArticleId) && !isHosted) {

                        Integer alreadyDespatchedQty = currentDespatchCount.get(new Integer(vendorArticleId));
                        
                        if (debug)
                            System.out.println("     alreadyDespatchedQty: " + alreadyDespatchedQty + "    decrementQty: " + decrementQty);

                        if (alreadyDespatchedQty != null) {
                            decrementQty -= alreadyDespatchedQty.intValue();
                        }
                    }

		    if (debug)
			System.out.println("60  vendorArticleId: " + vendorArticleId + "  decrementQty: " + decrementQty);

                    ExceptionManager.writeToAuditLog("saveTransactionLines 230");
                    if (decrementQty != 0 && vendorArticleId > 0) {

			if (debug)
			    System.out.println("70");
                    }
                }
            }
            ExceptionManager.writeToAuditLog("saveTransactionLines 240");
    	    if (debug)
	        System.out.println(">>>> change status allocation: " + stockAllocations + "    newlyDespatched: " + newlyDespatched);
            // Reached only when stock is auto-deducted and the lines produced decrements.
            // Otherwise newlyDespatched stays null when passed to saveStockAllocation.
            newlyDespatched = pm.getTransactionLineStatus().changeStockAllocationStatuses(stockAllocations, 
                5910, 5940);
            ExceptionManager.writeToAuditLog("saveTransactionLines 250");
	}

        ExceptionManager.writeToAuditLog("saveTransactionLines 260");
	if (debug)
	    System.out.println("isHosted: " + isHosted
			   + "   forceIgnoreAddStockAllocations: " + forceIgnoreAddStockAllocations);

        if (!isHosted  && !forceIgnoreAddStockAllocations) { // stock allocations are only saved for non-hosted sites

	    if (debug)
		System.out.println(">>>> about to saveAllocation: " + stockAllocations + "    newlyDespatched: " + newlyDespatched);

            ExceptionManager.writeToAuditLog("saveTransactionLines 270");
            pm.getTransactionLineStatus().saveStockAllocation(stockAllocations, newlyDespatched, tillOperatorId);
        }
        ExceptionManager.writeToAuditLog("saveTransactionLines 280");
        return redrawRequired;
    }
    
    /**
     * This is true unless a website is present and its setting says otherwise. Any exception also
     * yields true.
     */
    private static boolean distributeDelieveryVatAcrossLines(PersistenceManager pm){

        boolean distributeDelieveryVatAcrossLines = true;

        try{
            if (pm.getWebsite() != null){
                distributeDelieveryVatAcrossLines = pm.getWebSite().settings().isDistributeDeliveryVatAcrossLines();
            }
        } catch(Exception e){
            
        	distributeDelieveryVatAcrossLines = true;
        }

        return  distributeDelieveryVatAcrossLines;
    }

    /**
     * Returns the delivery VAT at the standard rate; the vatPercentage passed in does not affect
     * it. In mode 1 the VAT is added on: 10 gives 2.00 at 20%. Otherwise it is backed out of the
     * gross: 12 gives 12 - 12/120*100 = 2.00. A zero charge gives 0. Both elements of the pair are
     * the same figure, computed from deliveryCharge.
     */
    public static Pair calcDeliveryVat(Connection conn, float deliveryCharge, 
                                              float deliveryChargeDefaultCurrency, 
                                              int nettPriceMode, float vatPercentage){
        
        // delivery VAT is always calculated at the standard rate
        float deliveryVat1 = 0;
        
        vatPercentage = Domain.getStandardRateVAT(conn) / 100.0F;
        
        if (deliveryCharge != 0) {
            if (nettPriceMode == 1) {
                deliveryVat1 = new BigDecimal(deliveryCharge * vatPercentage).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
            } else {  
                float reverseFactor = 100 + (vatPercentage * 100);
                deliveryVat1 = new BigDecimal(deliveryCharge - (deliveryCharge / reverseFactor * 100)).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
            }
        }

        float deliveryVat2 = deliveryVat1;
        return new Pair(new BigDecimal(deliveryVat1), new BigDecimal(deliveryVat2));
    }
    
    /**
     * Returns VAT as a fraction of the nett amount. In mode 1 the total is nett: 20 on 100 gives
     * 0.2. Otherwise the total is gross: 20 on 120 gives 20/100 = 0.2. A total of zero or less
     * returns 0.
     */
    public static float calcVatPercentage(float totalTransactionAmount, float absoluteVatAmount, int nettPriceMode){

        float vatPercentage = 0;
        
        if (totalTransactionAmount > 0) {

            if (nettPriceMode == 1) {
                // VAT is excluded, so the % is calculated as ..
                vatPercentage = absoluteVatAmount / totalTransactionAmount;
            } else {
                // price includes the VAT within it in the displayed price              
                // VAT is included, so we can calculate the VAT %
                vatPercentage = absoluteVatAmount / (totalTransactionAmount - absoluteVatAmount);
            }
        }
        
        return vatPercentage;
    }


}
