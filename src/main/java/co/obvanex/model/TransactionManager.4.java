package co.obvanex.model;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.helpers.HTMLHelper;
import co.obvanex.model.utils.helpers.NumberHelper;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.model.website.utils.Logger;
import co.obvanex.persistence.Domain;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.VendorArticle;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.Vector;
import javax.swing.table.DefaultTableModel;

public class TransactionManager implements Serializable {


    /**
     * Writes one transaction line per console row and spreads the transaction totals across those
     * lines. Returned rows (negative quantity) are written first, then the sale rows. The sale
     * rows share out what is left of the totals, and the last row takes any rounding remainder.
     * Net quantities per article are added to stockDecrementQuantities. Each old line id is mapped
     * to its new id in transLineConversion, and the new id is written to column 9. The float
     * totals are primitives, so changes to them stay inside this method.
     */
    private static boolean actionDistributedAmountForEachLine(Connection conn, PersistenceManager pm, DefaultTableModel consoleTableModel, DiscountManager mainFrameDiscountsManager, int transactionId, Timestamp transactionDate, String transactionDebugLogFile, boolean anyVoucher, Hashtable stockDecrementQuantities, int numItems, float subTotal, float transactionDiscountAmount, float totalTransactionAmount, float transactionExchangeRate, float totalTransactionAmountDefaultCurrency, float totalVatAmount, float totalVatReceived, float totalVatReceivedDefaultCurrency, int customerVatStatus, boolean foreignCurrSelected, Hashtable transLineConversion, Hashtable transLinePrevStockMoveId) throws SQLException, Exception {
        int numItemsAllocated = 0;
        float absoluteAmountAllocated = 0f;
        float absoluteAmountAllocatedDefaultCurrency = 0;
        float absoluteVATAllocated = 0f;
        float absoluteVATAllocatedDefaultCurrency = 0;
        float absoluteVATReceived = 0;
        float absoluteVATReceivedDefaultCurrency = 0;
        float totalVATAmountDefaultCurrency = 0;
        // Dividing by the rate converts to the default currency. For example, 12.00 VAT at rate
        // 1.2 gives 10.00.
        totalVATAmountDefaultCurrency = new BigDecimal(totalVatAmount / transactionExchangeRate).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
        int lastVatableRow = 0;

        //first total the amounts of the returned items
        float absoluteReturnDiscount = 0;
        int numReturns = 0;
        BigDecimal returnTotal = new BigDecimal(0);
        // if transactionDiscountAmount is negative then at least last row is a discount
        // and at least there is one item being returned, hence no need for numReturns > 0 condition here.
        if (transactionDiscountAmount < 0) {
            absoluteReturnDiscount = transactionDiscountAmount * -1;
        }
        // Sums the rounded discounted prices of returned rows. This is the base for sharing the
        // transaction discount among them.
        for (int i = 0; i < consoleTableModel.getRowCount(); i++) {
            //total the refund amount as that is the actual amount to refund
            if (getIntValueAt(consoleTableModel, i, 2) < 0) {
                numReturns++;
                BigDecimal itemSalePrice = new BigDecimal(mainFrameDiscountsManager.getQtyPriceIncludingDiscountsSoFar(i)).setScale(2, BigDecimal.ROUND_HALF_EVEN);
                returnTotal = returnTotal.add(itemSalePrice);
            }
        }

        int rowCount = 0;

        // This loop also sets lastVatableRow over every row. It must finish before the sale loop,
        // which relies on the final value. If no row is VAT-rated, lastVatableRow stays 0.
        for (int i = 0; i < consoleTableModel.getRowCount(); i++) {
            int vatCodeDomainId = getIntValueAt(consoleTableModel, i, 21);
            if (!Domain.isZeroVatRate(vatCodeDomainId)) {
                lastVatableRow = i;
            }

            //add all returns as a new trans line with negative quantity
            if (getIntValueAt(consoleTableModel, i, 2) < 0) {
                rowCount++;
                int transLineId = 0;
                int prevTransLineId = getIntValueAt(consoleTableModel, i, 9);
                int quantity = getIntValueAt(consoleTableModel, i, 2);
                float unitPrice = getFloatValueAt(consoleTableModel, i, 4);
                float qtyPrice = getFloatValueAt(consoleTableModel, i, 5);
                int vendorArticleId = getIntValueAt(consoleTableModel, i, 6);
                int lineTypeId = getIntValueAt(consoleTableModel, i, 7);
                int wrappingTypeId = getIntValueAt(consoleTableModel, i, 16);
                // A zero wrapping type is replaced by a fixed default id before saving.
                if (wrappingTypeId == 0) wrappingTypeId = 100500;
                float wrappingPrice = getFloatValueAt(consoleTableModel, i, 17);
                int messageTypeId = getIntValueAt(consoleTableModel, i, 18);
                // A zero message type is replaced by a fixed default id before saving.
                if (messageTypeId == 0) messageTypeId = 100600;
                float messagePrice = getFloatValueAt(consoleTableModel, i, 20);
                String message = null;
                if (consoleTableModel.getValueAt(i, 19) != null)
                    message = consoleTableModel.getValueAt(i, 19) + "";
                float vatAmount = getFloatValueAt(consoleTableModel, i, 22);
                getIntValueAt(consoleTableModel, i, 23);
                float itemSalePrice = mainFrameDiscountsManager.getQtyPriceIncludingDiscountsSoFar(i);
                // qtyPrice includes wrapping and message, so they are removed here. That way
                // accumulatedDiscountAmount measures the discount on the goods alone.
                qtyPrice = qtyPrice - wrappingPrice - messagePrice;
                float accumulatedDiscountAmount = qtyPrice - itemSalePrice;
                float vatAmountDefaultCurrency = 0;
                float unitPriceDefaultCurrency = 0;


                // With a foreign currency selected, the table holds default-currency values. These
                // are multiplied by the rate, and the originals are kept as default-currency
                // figures. Otherwise the table already holds the transaction currency, and
                // dividing by the rate gives the default figures. For example, 10.00 at rate 1.2
                // becomes 12.00.
                if (foreignCurrSelected) {

                    unitPriceDefaultCurrency = unitPrice;
                    unitPrice = new BigDecimal(unitPrice * transactionExchangeRate).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                    itemSalePrice = new BigDecimal(new BigDecimal(itemSalePrice).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue() * transactionExchangeRate).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                    messagePrice = new BigDecimal(messagePrice * transactionExchangeRate).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                    wrappingPrice = new BigDecimal(wrappingPrice * transactionExchangeRate).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                    qtyPrice = new BigDecimal(qtyPrice * transactionExchangeRate).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();

                    vatAmountDefaultCurrency = vatAmount;
                    vatAmount = new BigDecimal(vatAmount * transactionExchangeRate).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                    accumulatedDiscountAmount = new BigDecimal(accumulatedDiscountAmount * transactionExchangeRate).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                    // The sale price is rebuilt from the rounded converted qtyPrice and discount.
                    // This keeps qtyPrice - discount = sale price exact at 2 dp, and it replaces
                    // the separately converted value above.
                    itemSalePrice = new BigDecimal(qtyPrice - accumulatedDiscountAmount).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                } else { //in defaultCurrency
                    unitPriceDefaultCurrency = unitPrice / transactionExchangeRate;
                    vatAmountDefaultCurrency = vatAmount / transactionExchangeRate;
                }

                float itemPricePaid = itemSalePrice;
                float itemPricePaidDefaultCurrency = new BigDecimal(itemPricePaid / transactionExchangeRate).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();

                // When customerVatStatus is 1 and the amount paid is negative, the line's VAT is
                // added to it.
                if (customerVatStatus == 1 && itemPricePaid < 0) { //apply vat when purchase is negative
                    itemPricePaid = itemPricePaid + vatAmount;
                    itemPricePaidDefaultCurrency = itemPricePaidDefaultCurrency + vatAmountDefaultCurrency;
                }

                if (absoluteReturnDiscount > 0) {
                    //now reallocate
                    float percentageAlloc = (new BigDecimal(itemSalePrice).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue()) / (returnTotal.setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue());
                    // The VAT-to-price ratio is taken before the price changes, so the VAT below
                    // scales with the adjusted price. For example, 2.00 VAT on 12.00 paid becomes
                    // 2.50 on 15.00.
                    float percentageAllocVat = vatAmount / itemPricePaid;

                    // rowCount counts the returns written so far. Earlier returns take a rounded
                    // proportional slice of the discount. The last return takes whatever is left,
                    // so the slices add up exactly. For example, returns of 30.00 and 10.00 with a
                    // -8.00 discount give 6.00 and then the remaining 2.00.
                    if (rowCount < numReturns) {
                        float returnDiscAmount = new BigDecimal(transactionDiscountAmount * -1 * percentageAlloc).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                        itemPricePaid = itemPricePaid + returnDiscAmount;
                        absoluteReturnDiscount = absoluteReturnDiscount - returnDiscAmount;
                    } else {
                        float returnDiscAmount = new BigDecimal(absoluteReturnDiscount).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                        itemPricePaid = itemPricePaid + returnDiscAmount;
                    }
                    itemPricePaidDefaultCurrency = new BigDecimal(itemPricePaid / transactionExchangeRate).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                    //now change vat calc
                    vatAmount = itemPricePaid * percentageAllocVat;
                    vatAmountDefaultCurrency = itemPricePaidDefaultCurrency * percentageAllocVat;
                }

                float purchasePrice = 0;
                float purchasePriceVAT = 0;

                // Only rows with a positive vendor article id other than 6 affect stock and
                // purchase price.
                if (vendorArticleId > 0 && vendorArticleId != 6) {
                    // Quantities accumulate per article across rows. Returns add negative
                    // quantities, so a return and a sale of the same article net out.
                    if (stockDecrementQuantities.containsKey(new Integer(vendorArticleId))) {
                        int storedQuantity = (Integer) stockDecrementQuantities.get(new Integer(vendorArticleId));
                        stockDecrementQuantities.put(new Integer(vendorArticleId), new Integer(storedQuantity + quantity));
                    } else {
                        stockDecrementQuantities.put(new Integer(vendorArticleId), new Integer(quantity));
                    }

                    // Purchase price is looked up only with the Firebird driver. With any other
                    // driver it stays 0.
                    if (PersistenceManager.isUsingFirebirdDriver(conn)) {
                        Pair pair = VendorArticle.getPurchasePrice(conn, vendorArticleId);
                        if (pair != null) {
                            // An element that does not parse, including a null one that
                            // concatenates to "null", leaves the price at 0.
                            try {
                                purchasePrice = new BigDecimal(Float.parseFloat(pair.get(0) + "")).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                            } catch (NumberFormatException ex) {
                            }
                            try {
                                purchasePriceVAT = new BigDecimal(Float.parseFloat(pair.get(1) + "")).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                            } catch (NumberFormatException ex) {
                            }
                        }

                        try {
                            // For a hotkey article with no purchase price, half the net unit price
                            // is used. For example, a unit price of 12.00 with 2.00 VAT gives a
                            // purchase price of 5.00, a gross of 6.00 and 1.00 purchase VAT. Any
                            // exception leaves the prices as they were.
                            if (purchasePrice == 0 && pm.getVendorArticle().isVendorArticleAHotKey(vendorArticleId)) {
                                purchasePrice = new BigDecimal((unitPriceDefaultCurrency - vatAmountDefaultCurrency) / 2).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                                float purchasePriceGross = new BigDecimal(unitPriceDefaultCurrency / 2).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                                purchasePriceVAT = new BigDecimal(purchasePriceGross).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue() - new BigDecimal(purchasePrice).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                            }
                        } catch (Exception ex) {
                        }
                    }
                }

                // The return line's amounts come off the totals, so the sale loop only spreads
                // what belongs to the sales. The return line stores vatAmount as both VAT and VAT
                // received.
                totalVatAmount = totalVatAmount - (new BigDecimal(vatAmount).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue());
                totalVATAmountDefaultCurrency = totalVATAmountDefaultCurrency - (new BigDecimal(vatAmountDefaultCurrency).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue());
                totalVatReceived = totalVatReceived - (new BigDecimal(vatAmount).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue());
                totalVatReceivedDefaultCurrency = totalVatReceivedDefaultCurrency - (new BigDecimal(vatAmountDefaultCurrency).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue());
                totalTransactionAmount = totalTransactionAmount - (new BigDecimal(itemPricePaid).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue());
                totalTransactionAmountDefaultCurrency = totalTransactionAmountDefaultCurrency - (new BigDecimal(itemPricePaidDefaultCurrency).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue());
                subTotal = subTotal - (new BigDecimal(itemPricePaid).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue());
   
                int transactionLineId = pm.getTransactionLine().add(conn, transLineId, transactionId, lineTypeId, 0, vendorArticleId, quantity, unitPrice, qtyPrice, accumulatedDiscountAmount, itemSalePrice,
                        itemPricePaid, itemPricePaidDefaultCurrency,
                        wrappingTypeId, wrappingPrice, messageTypeId, message, messagePrice, vatAmount, vatAmount, vatAmountDefaultCurrency,
                        purchasePrice, purchasePriceVAT, transactionDate);
                //got trans line id so store discounts applied
                saveTransactionLineDiscounts(conn, pm, consoleTableModel, mainFrameDiscountsManager, i, transactionLineId, 0, foreignCurrSelected ? transactionExchangeRate : 1);
                // The new line id replaces the old one on the console row, and the old id is
                // mapped to the new one.
                consoleTableModel.setValueAt(new Integer(transactionLineId), i, 9);
                transLineConversion.put(new Integer(prevTransLineId), new Integer(transactionLineId));
            }
        }

        // True only when totalTransactionAmount differs from subTotal + transactionDiscountAmount
        // at 2 dp. For example, a total of 95.00 with subtotal 100.00 and discount -5.00 gives
        // false, and each sale line keeps its own sale price instead of a share of the total.
        boolean totalSalesAmountNot0 = new BigDecimal(totalTransactionAmount - (subTotal + transactionDiscountAmount)).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue() != 0;
        //now add all non-returns
        for (int i = 0; i < consoleTableModel.getRowCount(); i++) {
            // Discount rows get no line of their own, because their effect is already in the
            // shares. Returns were written by the first loop.
            if (!mainFrameDiscountsManager.isDiscountRow(i) && getIntValueAt(consoleTableModel, i, 2) >= 0) {
                int transLineId = 0;
                int prevTransLineId = getIntValueAt(consoleTableModel, i, 9);
                int quantity = getIntValueAt(consoleTableModel, i, 2);
                float unitPrice = getFloatValueAt(consoleTableModel, i, 4);
                float qtyPrice = getFloatValueAt(consoleTableModel, i, 5);

                String description = getStringValueAt(consoleTableModel, i, 1);
                int vendorArticleId = getIntValueAt(consoleTableModel, i, 6);
                int lineTypeId = getIntValueAt(consoleTableModel, i, 7);
                int discountSchemeId = getIntValueAt(consoleTableModel, i, 10);
                int wrappingTypeId = getIntValueAt(consoleTableModel, i, 16);
                if (wrappingTypeId == 0) wrappingTypeId = 100500;
                float wrappingPrice = getFloatValueAt(consoleTableModel, i, 17);
                int messageTypeId = getIntValueAt(consoleTableModel, i, 18);
                if (messageTypeId == 0) messageTypeId = 100600;
                float messagePrice = getFloatValueAt(consoleTableModel, i, 20);
                String message = null;
                if (consoleTableModel.getValueAt(i, 19) != null)
                    message = consoleTableModel.getValueAt(i, 19) + "";
                int vatCodeDomainId = getIntValueAt(consoleTableModel, i, 21);
                float vatAmount = getFloatValueAt(consoleTableModel, i, 22);
                getIntValueAt(consoleTableModel, i, 23);

                float itemSalePrice = mainFrameDiscountsManager.getQtyPriceIncludingDiscountsSoFar(i);
                qtyPrice = qtyPrice - wrappingPrice - messagePrice;
                float accumulatedDiscountAmount = qtyPrice - itemSalePrice;


                float vatAmountDefaultCurrency = 0;
                float unitPriceDefaultCurrency = 0;
                float qtyPriceDefaultCurrency = 0;

                if (foreignCurrSelected) {

                    unitPriceDefaultCurrency = unitPrice;
                    unitPrice = new BigDecimal(unitPrice * transactionExchangeRate).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                    itemSalePrice = new BigDecimal(new BigDecimal(itemSalePrice).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue() * transactionExchangeRate).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                    messagePrice = new BigDecimal(messagePrice * transactionExchangeRate).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                    wrappingPrice = new BigDecimal(wrappingPrice * transactionExchangeRate).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                    qtyPriceDefaultCurrency = qtyPrice;
                    qtyPrice = new BigDecimal(qtyPrice * transactionExchangeRate).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();

                    vatAmountDefaultCurrency = vatAmount;
                    vatAmount = new BigDecimal(vatAmount * transactionExchangeRate).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                    accumulatedDiscountAmount = new BigDecimal(accumulatedDiscountAmount * transactionExchangeRate).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                    // The sale price is rebuilt the same way as for returns, so price, discount
                    // and sale price agree after rounding.
                    itemSalePrice = new BigDecimal(qtyPrice - accumulatedDiscountAmount).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                } else { //in defaultCurrency
                    unitPriceDefaultCurrency = unitPrice / transactionExchangeRate;
                    vatAmountDefaultCurrency = vatAmount / transactionExchangeRate;
                    qtyPriceDefaultCurrency = qtyPrice / transactionExchangeRate;

                }


                float itemPricePaid = itemSalePrice;

                float newVatAmount = 0;
                float newVatAmountDefaultCurrency = 0;
                float newVatReceived = 0;
                float newVatReceivedDefaultCurrency = 0;

                float itemPricePaidDefaultCurrency = 0;

                float purchasePrice = 0;
                float purchasePriceVAT = 0;

                if (vendorArticleId > 0 && vendorArticleId != 6) {
                    if (stockDecrementQuantities.containsKey(new Integer(vendorArticleId))) {
                        int storedQuantity = (Integer) stockDecrementQuantities.get(new Integer(vendorArticleId));
                        stockDecrementQuantities.put(new Integer(vendorArticleId), new Integer(storedQuantity + quantity));
                    } else {
                        //add new entry
                        stockDecrementQuantities.put(new Integer(vendorArticleId), new Integer(quantity));
                    }

                    if (PersistenceManager.isUsingFirebirdDriver(conn)) {
                        Pair pair = VendorArticle.getPurchasePrice(conn, vendorArticleId);
                        if (pair != null) {
                            try {
                                purchasePrice = new BigDecimal(Float.parseFloat(pair.get(0) + "")).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                            } catch (NumberFormatException ex) {
                            }
                            try {
                                purchasePriceVAT = new BigDecimal(Float.parseFloat(pair.get(1) + "")).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                            } catch (NumberFormatException ex) {
                            }
                        }

                        try {
                            // For a hotkey article with no purchase price, half the unit price is
                            // used. With customerVatStatus 1 that half is the purchase price.
                            // Otherwise the VAT is taken out of it first.
                            if (purchasePrice == 0 && pm.getVendorArticle().isVendorArticleAHotKey(vendorArticleId)) {
                                //for hotkey item assume 50% margin
                                float purchaseUnitPrice = new BigDecimal(unitPriceDefaultCurrency / 2).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                                purchasePriceVAT = new BigDecimal(calcVat(pm, vendorArticleId, purchaseUnitPrice, customerVatStatus == 1)).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();

                                if (customerVatStatus == 1) {
                                    purchasePrice = purchaseUnitPrice;
                                } else {
                                    purchasePrice = new BigDecimal(purchaseUnitPrice - purchasePriceVAT).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                                }
                            }
                        } catch (Exception ex1) {
                        }
                    }
                }

                // Every row that reaches this point counts as one item. Rows before the
                // numItems-th take a proportional share. The row where the count reaches numItems
                // takes total minus what is already allocated, so the rounded shares add up
                // exactly. This relies on numItems matching the number of sale rows.
                numItemsAllocated++;
                if (numItemsAllocated < numItems) {
                    float shareOfTotalPrice = 0;
                    // The share is the row's price including wrapping and message, divided by the
                    // discounted subtotal. It falls to 0 when subTotal rounds to 0.
                    if (new BigDecimal(subTotal).setScale(2, BigDecimal.ROUND_HALF_EVEN).doubleValue() != 0)
                        shareOfTotalPrice = (itemPricePaid + wrappingPrice + messagePrice) / (subTotal + transactionDiscountAmount);
                    else
                        shareOfTotalPrice = 0;

                    // When customerVatStatus is 585, VAT received is taken out before sharing. For
                    // example, a total of 120.00 with 20.00 VAT received and a share of 0.25 gives
                    // 25.00.
                    itemPricePaidDefaultCurrency = new BigDecimal((totalTransactionAmountDefaultCurrency - (customerVatStatus == 585 ? totalVatReceivedDefaultCurrency : 0)) * shareOfTotalPrice).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();

                    if (totalSalesAmountNot0) {
                        itemPricePaid = new BigDecimal((totalTransactionAmount - (customerVatStatus == 585 ? totalVatReceived : 0)) * shareOfTotalPrice).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                    }
                } else {
                    itemPricePaidDefaultCurrency = new BigDecimal(totalTransactionAmountDefaultCurrency - absoluteAmountAllocatedDefaultCurrency).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                    if (totalSalesAmountNot0) {
                        itemPricePaid = new BigDecimal(totalTransactionAmount - absoluteAmountAllocated).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                    }
                }

                // This running sum of rounded allocations is what the remainder row subtracts.
                absoluteAmountAllocated += new BigDecimal(itemPricePaid).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                absoluteAmountAllocatedDefaultCurrency += new BigDecimal(itemPricePaidDefaultCurrency).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();

                // Rows before the last VAT-rated row get a proportional VAT share. That row and
                // any later rows get total VAT minus what is already allocated. For example,
                // subTotal 100 with VAT 20 is 20%. With a -10 discount that becomes 18 on 90. A
                // line VAT of 6 gives a share of 1/3, so 6.67 of the 20.
                if (i < lastVatableRow) { //not the last vatable row
                    //use pencentage allocation of total vat
                    //we need to get the percentage that this vat amount takes up of the total vat
                    float shareOfVAT = 0;
                    shareOfVAT = 0;

                    float absoluteVatAmount = calcVat(conn, vendorArticleId, vatCodeDomainId, itemSalePrice + wrappingPrice + messagePrice, customerVatStatus == 1, true);

                    if (absoluteVatAmount > 0 && totalVatAmount > 0) {
                        float transVATPerc = totalVatAmount / subTotal;
                        float totalVatAmountExclTransDiscount = (subTotal + transactionDiscountAmount) * transVATPerc;
                        shareOfVAT = absoluteVatAmount / totalVatAmountExclTransDiscount;
                    }

                    newVatAmountDefaultCurrency = new BigDecimal(totalVATAmountDefaultCurrency * shareOfVAT).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                    newVatAmount = new BigDecimal(totalVatAmount * shareOfVAT).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();

                    //share of vat received, scaled by the ratio of vat received to total vat
                    float percVatRec = totalVatReceived / totalVatAmount;
                    float shareOfVATReceived = 0;
                    if (!Domain.isZeroVatRate(vatCodeDomainId) && !NumberHelper.isFloatZero(absoluteVatAmount) && !NumberHelper.isFloatZero(totalVatAmount) && !NumberHelper.isFloatZero(percVatRec)) {
                        float transVATPerc = totalVatAmount / subTotal;
                        float totalVatAmountExclTransDiscount = (subTotal + transactionDiscountAmount) * transVATPerc;
                        shareOfVATReceived = (absoluteVatAmount / totalVatAmountExclTransDiscount) * percVatRec;
                    } else {
                        shareOfVATReceived = 0.0f;
                    }

                    newVatReceivedDefaultCurrency = new BigDecimal(totalVATAmountDefaultCurrency * shareOfVATReceived).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                    newVatReceived = new BigDecimal(totalVatAmount * shareOfVATReceived).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                } else {
                    newVatAmountDefaultCurrency = new BigDecimal(totalVATAmountDefaultCurrency - absoluteVATAllocatedDefaultCurrency).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                    newVatReceivedDefaultCurrency = new BigDecimal(totalVatReceivedDefaultCurrency - absoluteVATReceivedDefaultCurrency).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                    newVatAmount = new BigDecimal(totalVatAmount - absoluteVATAllocated).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                    newVatReceived = new BigDecimal(totalVatReceived - absoluteVATReceived).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                }

                absoluteVATAllocated += new BigDecimal(newVatAmount).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                absoluteVATAllocatedDefaultCurrency += new BigDecimal(newVatAmountDefaultCurrency).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                absoluteVATReceived += new BigDecimal(newVatReceived).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                absoluteVATReceivedDefaultCurrency += new BigDecimal(newVatReceivedDefaultCurrency).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();

                boolean isVoucher = false;
                try {
                    // Article type 1011 marks a voucher. If the lookup fails, this is logged and
                    // the row is treated as a non-voucher.
                    isVoucher = getArticleType(conn, pm, vendorArticleId) == 1011;
                } catch (Exception ee) {
                    Logger.writeToLog("log.txt", ee);
                }

                int transactionLineId = 0;
                // A voucher row with quantity above 1 becomes one line of quantity 1 per voucher,
                // each with its own voucher record. Amounts are divided by splitAmount. Per-line
                // discounts are saved negated at rate 1. This path leaves column 9 and
                // transLineConversion unchanged and records no purchase price.
                if (isVoucher && quantity > 1) {
                    //split this into one transaction line per voucher
                    float[] splitDiscountAmount = splitAmount(accumulatedDiscountAmount, quantity);
                    float[] splitSalePrice = splitAmount(itemSalePrice, quantity);
                    float[] splitPricePaid = splitAmount(itemPricePaid, quantity);
                    float[] splitPricePaidDefaultCurrency = splitAmount(itemPricePaidDefaultCurrency, quantity);
                    float[] splitVAT = splitAmount(newVatAmount, quantity);
                    float[] splitVATReceived = splitAmount(newVatReceived, quantity);
                    float[] splitVATReceivedDefCurr = splitAmount(newVatReceivedDefaultCurrency, quantity);

                    for (int transactionLine = 0; transactionLine < quantity; transactionLine++) {
                        transactionLineId = pm.getTransactionLine().add(conn, transLineId, transactionId, lineTypeId, 0, vendorArticleId, 1, unitPrice, unitPrice, splitDiscountAmount[transactionLine], splitSalePrice[transactionLine],
                                splitPricePaid[transactionLine], splitPricePaidDefaultCurrency[transactionLine],
                                wrappingTypeId, wrappingPrice, messageTypeId, message, messagePrice,
                                splitVAT[transactionLine], splitVATReceived[transactionLine], splitVATReceivedDefCurr[transactionLine], 0, 0, transactionDate);
                        pm.getVoucher().add(conn, transactionLineId, discountSchemeId);
                        //apply discounts to this voucher
                        saveTransactionLineDiscounts(conn, pm, consoleTableModel, mainFrameDiscountsManager, i, transactionLineId, -1 * splitDiscountAmount[transactionLine], 1);
                    }
                    anyVoucher = true;
                } else {
                    // The message is logged before its quotes are rewritten below.
                    Logger.writeToDebugLog(transactionDebugLogFile, "C50 Adding trans line for row: " + i + "   " + transactionId + " , " + lineTypeId + " , " + 0 + " , " + vendorArticleId + " , " + quantity + " , " + unitPrice + " , " + qtyPrice + " , " + accumulatedDiscountAmount + " , " + itemSalePrice + " , " + itemPricePaid + " , " + itemPricePaidDefaultCurrency +
                            " , " + wrappingTypeId + " , " + wrappingPrice + " , " + messageTypeId + " , " + message + " , " + messagePrice);

                    try {
                        // HTML is reverted first, then both quote kinds become a backtick. If this
                        // fails, the message is kept as it was.
                        message = StringHelper.replace(StringHelper.replace(HTMLHelper.revertHTML(message, false, true), "\"", "`"), "'", "`");
                    } catch (Exception ex) {
                    }

                    transactionLineId = pm.getTransactionLine().add(conn, transLineId, transactionId, lineTypeId, 0, vendorArticleId, quantity, unitPrice, qtyPrice, accumulatedDiscountAmount, itemSalePrice,
                            itemPricePaid, itemPricePaidDefaultCurrency,
                            wrappingTypeId, wrappingPrice, messageTypeId, message, messagePrice,
                            newVatAmount, newVatReceived, newVatReceivedDefaultCurrency, purchasePrice, purchasePriceVAT, transactionDate);
                    //got trans line id so store discounts applied
                    saveTransactionLineDiscounts(conn, pm, consoleTableModel, mainFrameDiscountsManager, i, transactionLineId, 0, foreignCurrSelected ? transactionExchangeRate : 1);
                    consoleTableModel.setValueAt(new Integer(transactionLineId), i, 9);
                    transLineConversion.put(new Integer(prevTransLineId), new Integer(transactionLineId));
                    //process voucher stuff
                    if (isVoucher) {
                        long points = 0;
                        // Loyalty-point vouchers are recognised only by their description text.
                        if (description.startsWith("Voucher: ") && description.endsWith("Loyalty Points")) {
                            points = pm.getCustomerSite().getPointsToGenerateVoucher();
                        }
                        double voucherValue = getFloatValueAt(consoleTableModel, i, 15);
                        String voucherCode = null;
                        try {
                            // Column 0 holds an existing voucher code. A null value or a failed
                            // read means a new voucher is created.
                            voucherCode = (String) ((Vector) consoleTableModel.getDataVector().elementAt(i)).elementAt(0);
                        } catch (Exception ee) {
                            voucherCode = null;
                        }
                        if (voucherCode == null) { //new voucher
                            int voucherId = pm.getVoucher().add(conn, transactionLineId, discountSchemeId, points, (float) voucherValue);
                            voucherCode = pm.getVoucher().getVoucherCode(conn, voucherId);
                        } else { //old voucher
                            // Existing codes are the voucher id with "V" characters in it. A code
                            // that still fails to parse throws out of this method.
                            int voucherId = Integer.parseInt(voucherCode.replace("V", ""));
                            pm.getVoucher().updateTransLineId(conn, voucherId, transactionLineId);
                        }

                        // The code is written back so the console row shows it.
                        consoleTableModel.setValueAt(voucherCode, i, 0); //record voucher code on console
                    }
                }
            }
        }
        // True if it was passed in true or a multi-quantity voucher row was split. Single voucher
        // lines do not set it.
        return anyVoucher;
    }

}
