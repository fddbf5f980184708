package co.obvanex.model;

import co.obvanex.model.utils.helpers.NumberHelper;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.TransactionPayment;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import javax.swing.table.DefaultTableModel;

public class TransactionManager implements Serializable {

	/**
	 * Saves a single transaction
	 * @param conn a connection to the database
	 * @param pm used for persistence of current transaction
	 * @param transId the id of the transaction
	 * @param dateToday the transaction date
	 * @param paymentExchangeRate the exchange rate used to calculate the total amount at time of sale
	 * @param changeExchangeRate the exchange rate used to calculate the change given
	 * @param changeCurrencyId the currency used for giving change
	 * @param paymentCurrencyId the currency id the payment was taken in
	 * @param paymentDetails the payment rows, as built by addPayment
	 * @param tillId the id of the till/cash register the order was paid in
	 * @param tillOperatorId the id of the operator/staff member on the till at the time the order was paid
	 * @param internetPaymentNo the number used for the payment on the internet
	 * @param vatIncluded whether the vat was included in the stored price
	 * @param vatDue the vat due
	 * @param vatPercentage the vat percentage on this transaction
	 * @param isTransactionComplete whether the whole order was paid for
	 * @param numItems the number of items on the order
	 * @param itemsSubTotal the subtotal for the items
	 * @param vouchersSubTotal the subtotal for the vouchers sold
	 * @param discountTypeDomainId the discount type id
	 * @param discountReasonDomainId the id of the reason for the discount
	 * @param discountPercentage the discount percentage on this transaction
	 * @param discountAmount the discount amount
	 * @param totalAmountDue the amount due for the order before payment
	 * @param nettPriceMode whether we are in nett price mode
	 * @param transactionType the type of transaction
	 * @param transactionSubType the subtype of transaction - put null if not applicable
	 * @param paymentCardDescription if card payment this is the description of the card
	 */
	public static int saveTransaction(Connection conn,
			PersistenceManager pm,
			int transId,
			Date dateToday,
			int customerId,
			double paymentExchangeRate,
			double changeExchangeRate,
			int changeCurrencyId,
			int paymentCurrencyId,
			Vector paymentDetails,
			int tillId,
			int tillOperatorId,
			int internetPaymentNo,
			boolean vatIncluded,
			float vatDue,
			float vatPercentage,
			boolean isTransactionComplete,
			int numItems,
			float itemsSubTotal,
			float vouchersSubTotal,
			int discountTypeDomainId,
			int discountReasonDomainId,
			String discountReasonDesc,
			float discountAmount,
			int discountPercentage,
			int discountSchemeId,
			float itemsTotal,
			float currencyDeliveryChargeAmount,
			float totalAmountDue, boolean nettPriceMode, 
			int transactionType,
			int sellingBrandDomainId, Integer transactionSubType,
			String paymentCardDescription, int shoppingBasketVoucherId) throws Exception {
		return saveTransaction(conn, pm, transId, dateToday, customerId, paymentExchangeRate,
				changeExchangeRate, changeCurrencyId, paymentCurrencyId, paymentDetails,
				tillId, tillOperatorId, internetPaymentNo, vatIncluded, vatDue, vatPercentage,
				isTransactionComplete, numItems, itemsSubTotal, vouchersSubTotal, discountTypeDomainId,
				discountReasonDomainId, discountReasonDesc, discountAmount, discountPercentage,
				discountSchemeId, itemsTotal, currencyDeliveryChargeAmount, totalAmountDue, nettPriceMode,
				transactionType, sellingBrandDomainId, transactionSubType, paymentCardDescription, 0, 0);
	}
	
	/**
	 * Saves a single transaction
	 * @param conn a connection to the database
	 * @param pm used for persistence of current transaction
	 * @param transId the id of the transaction
	 * @param dateToday the transaction date
	 * @param paymentExchangeRate the exchange rate used to calculate the total amount at time of sale
	 * @param changeExchangeRate the exchange rate used to calculate the change given
	 * @param changeCurrencyId the currency used for giving change
	 * @param paymentCurrencyId the currency id the payment was taken in
	 * @param paymentDetails the payment rows, as built by addPayment
	 * @param tillId the id of the till/cash register the order was paid in
	 * @param tillOperatorId the id of the operator/staff member on the till at the time the order was paid
	 * @param internetPaymentNo the number used for the payment on the internet
	 * @param vatIncluded whether the vat was included in the stored price
	 * @param vatDue the vat due
	 * @param vatPercentage the vat percentage on this transaction
	 * @param isTransactionComplete whether the whole order was paid for
	 * @param numItems the number of items on the order
	 * @param itemsSubTotal the subtotal for the items
	 * @param vouchersSubTotal the subtotal for the vouchers sold
	 * @param discountTypeDomainId the discount type id
	 * @param discountReasonDomainId the id of the reason for the discount
	 * @param discountPercentage the discount percentage on this transaction
	 * @param discountAmount the discount amount
	 * @param totalAmountDue the amount due for the order before payment
	 * @param nettPriceMode whether we are in nett price mode
	 * @param transactionType the type of transaction
	 * @param transactionSubType the subtype of transaction - put null if not applicable
	 * @param paymentCardDescription if card payment this is the description of the card
	 * @param defaultTillId till used for the change payment; when not positive the default till is used
	 */
	public static int saveTransaction(Connection conn,
			PersistenceManager pm,
			int transId,
			Date dateToday,
			int customerId,
			double paymentExchangeRate,
			double changeExchangeRate,
			int changeCurrencyId,
			int paymentCurrencyId,
			Vector paymentDetails,
			int tillId,
			int tillOperatorId,
			int internetPaymentNo,
			boolean vatIncluded,
			float vatDue,
			float vatPercentage,
			boolean isTransactionComplete,
			int numItems,
			float itemsSubTotal,
			float vouchersSubTotal,
			int discountTypeDomainId,
			int discountReasonDomainId,
			String discountReasonDesc,
			float discountAmount,
			int discountPercentage,
			int discountSchemeId,
			float itemsTotal,
			float currencyDeliveryChargeAmount,
			float totalAmountDue, boolean nettPriceMode, 
			int transactionType,
			int sellingBrandDomainId, Integer transactionSubType,
			String paymentCardDescription, int shoppingBasketVoucherId, int defaultTillId) throws Exception {
		int returnTransId = transId;
		
		float totalPaymentReceived = 0;
		float changeGiven = 0;
		float changeGivenDefaultCurrency = 0;
		
		// remove any existing payments of type 5 for this transaction
		Statement stmt = null;
		// Existing payment rows of type 5 are deleted first because the loop below re-inserts
		// every type 5 row with its payment id forced to 0. Without this delete, each re-save of
		// the same transaction would add those rows again.
		try {
			stmt = conn.createStatement();
			String sql = "delete from transaction_payment where transaction_id = " + transId 
				+ " and payment_type_id = " + 5;
			stmt.executeUpdate(sql);
		}
		finally {
			if (null!=stmt) stmt.close();
		}
		
		// Totals what was tendered in the payment currency. Change is read only from the last row:
		// index 2 in payment currency, index 9 in default currency.
		for( int i=0; i<paymentDetails.size(); i++ ) {
			Vector paymentLine = (Vector)paymentDetails.get(i);
			
			totalPaymentReceived += getCurrencyTenderedAmount(paymentLine, paymentExchangeRate, paymentCurrencyId);
			
			if( i == paymentDetails.size()-1) {
				changeGiven =  ((BigDecimal)paymentLine.get(2)).floatValue();
                changeGivenDefaultCurrency = ((BigDecimal) paymentLine.get(9)).floatValue();
			}
		}

		// Change is negative when money goes back, so received 50.00 with change -7.50 gives
		// 42.50. At a rate of 1.25 that is 34.00 in default currency. A zero or NaN rate makes the
		// division non-finite, and the BigDecimal constructor then throws.
		float transactionTotal = new BigDecimal(totalPaymentReceived+changeGiven).setScale(2,BigDecimal.ROUND_HALF_EVEN).floatValue();
		float transactionTotalDefaultCurrency =  new BigDecimal(transactionTotal/paymentExchangeRate).setScale(2,BigDecimal.ROUND_HALF_EVEN).floatValue();

		float vatAmount = 0;
		if( !vatIncluded ) {
			vatAmount = vatDue;
		} else {
			vatAmount = new BigDecimal(vatDue/paymentExchangeRate).setScale(2,BigDecimal.ROUND_HALF_EVEN).floatValue();
		}

		// Each part is rounded to two places before combining: 20.00 + 5.00 - 2.50 = 22.50. The
		// next step adds delivery, e.g. 22.50 + 3.00 = 25.50.
		float subTotal = new BigDecimal(itemsSubTotal).setScale(2,BigDecimal.ROUND_HALF_EVEN)
			.add(new BigDecimal(vouchersSubTotal).setScale(2,BigDecimal.ROUND_HALF_EVEN)
				.subtract(new BigDecimal(discountAmount).setScale(2,BigDecimal.ROUND_HALF_EVEN))
				).setScale(2,BigDecimal.ROUND_HALF_EVEN).floatValue();
		
		float total = new BigDecimal(subTotal).setScale(2,BigDecimal.ROUND_HALF_EVEN)
			.add(new BigDecimal(currencyDeliveryChargeAmount).setScale(2,BigDecimal.ROUND_HALF_EVEN))
				.setScale(2,BigDecimal.ROUND_HALF_EVEN).floatValue();

		// A transId of 0 means the transaction is new, and add supplies the id used for every
		// payment row. The update call is not given tillId, internetPaymentNo or
		// sellingBrandDomainId.
		if( transId == 0 ) {
			returnTransId = pm.getTransaction().add(conn,
					dateToday,
					customerId,
					numItems,
					itemsSubTotal,
					discountTypeDomainId,
					discountReasonDomainId,
					discountReasonDesc,
					discountPercentage,
					discountSchemeId,
					discountAmount,
					vouchersSubTotal,
					subTotal,
					total,
					totalPaymentReceived,
					changeGiven,
					transactionType,
					paymentCurrencyId,
					paymentExchangeRate,
					transactionTotal,
					transactionTotalDefaultCurrency,
					new BigDecimal(currencyDeliveryChargeAmount).setScale(2,BigDecimal.ROUND_HALF_EVEN).floatValue(),
							tillId, tillOperatorId, internetPaymentNo, vatAmount,nettPriceMode, transactionSubType, sellingBrandDomainId);
		} else {
			pm.getTransaction().update(conn,
					transId,
					dateToday,
					customerId,
					numItems,
					itemsSubTotal,
					discountTypeDomainId,
					discountReasonDomainId,
					discountReasonDesc,
					discountPercentage,
					discountSchemeId,
					discountAmount,
					vouchersSubTotal,
					subTotal,
					total,
					totalPaymentReceived,
					changeGiven,
					transactionType,
					paymentCurrencyId,
					paymentExchangeRate,
					transactionTotal,
					transactionTotalDefaultCurrency,
					new BigDecimal(currencyDeliveryChargeAmount).setScale(2,BigDecimal.ROUND_HALF_EVEN).floatValue(),
					vatAmount, nettPriceMode, tillOperatorId, transactionSubType);
			returnTransId = transId;
		}

		boolean changePaymentToBeAdded = false;
		// A negative amount due marks a return. Negative change on a return never creates a
		// separate change row.
		boolean isReturn = totalAmountDue<0;
		if( changeGiven < 0 && !isReturn ) {
				changePaymentToBeAdded = true;
		}
		boolean notFullyPaid = !isTransactionComplete;
		boolean hadOnAccountPayment = false;
		
		// The whole VAT in default currency starts here. Each non-final row subtracts its own
		// share, and the final row, or the change row at 332, takes what is left, so the per-row
		// VAT sums to this figure despite rounding.
		BigDecimal reducingVatDefaultCurrency =  new BigDecimal(vatDue/paymentExchangeRate).setScale(2,BigDecimal.ROUND_HALF_EVEN);
		for(int i=0; i<paymentDetails.size(); i++) {
			Vector paymentLine = (Vector)paymentDetails.get(i);
			int paymentType = ((Integer)paymentLine.get(0)).intValue();
			float amountTendered = ((BigDecimal)paymentLine.get(1)).floatValue();
			float amountDue = ((BigDecimal)paymentLine.get(2)).floatValue();
			int voucherId = ((Integer)paymentLine.get(3)).intValue();
			int currencyAmountTenderedCurrencyId = ((Integer)paymentLine.get(4)).intValue();
			float currencyTenderedAmount = ((BigDecimal)paymentLine.get(5)).floatValue();
			double currencyAmountTenderedExchangeRate = ((BigDecimal)paymentLine.get(6)).doubleValue();
			int transPaymentId = ((Integer)paymentLine.get(10)).intValue();
			// On-account rows are always inserted fresh, which is what makes the delete above
			// necessary.
			if( paymentType == 5 ) {
				hadOnAccountPayment = true;
				transPaymentId = 0;
			}
			
			Date paymentDate = null;
			// A null or non-Date value in column 11 falls back to the transaction date.
			if( paymentLine.get(11) != null && paymentLine.get(11) instanceof Date ) {
				paymentDate = (Date)paymentLine.get(11);
			}
			
			if( paymentDate == null ) {
				paymentDate = dateToday;
			}
			
			// rows may lack the card type description column
			String cardTypeDescription = null;
			// The catch covers rows too short to hold column 12, leaving the description null.
			try {
				if (paymentLine.size()>11) {
					if( paymentLine.get(12) != null 
							&& (paymentLine.get(12) instanceof String) ) {
						cardTypeDescription = (String)paymentLine.get(12);
					}
				}
			}
			catch (ArrayIndexOutOfBoundsException e) {
				
			}
			
			// Every row is stored with the transaction's payment exchange rate as its display
			// rate.
			double displayExchangeRate = paymentExchangeRate;
			boolean lastRow = (i == paymentDetails.size()-1);
			reducingVatDefaultCurrency = savePayment(conn,
					pm,
					paymentDate,
					paymentCurrencyId, vatPercentage,
					returnTransId, changePaymentToBeAdded, notFullyPaid,
					reducingVatDefaultCurrency, paymentType, amountTendered,
					amountDue, voucherId,
					currencyAmountTenderedCurrencyId,
					currencyTenderedAmount,
					currencyAmountTenderedExchangeRate,
					transPaymentId,
					displayExchangeRate,
					customerId,
					tillId, lastRow,
					cardTypeDescription, transactionType);
		}
		
		// The change row is skipped when any on-account payment was present. It is recorded as
		// payment type 1 on defaultTillId when positive, otherwise on the persistence manager's
		// default till.
		if( changePaymentToBeAdded && !hadOnAccountPayment ) {
			float currencyAmountTendered = 0;
			// At a change rate of exactly 1.0 the default currency amount is used as is.
			// Otherwise, change of -7.50 at a payment rate of 1.25 is -6.00 in default currency,
			// and at a change rate of 0.90 that is -5.40.
			if (changeExchangeRate == 1.0) {
				currencyAmountTendered = changeGivenDefaultCurrency;
			}
			else {
				currencyAmountTendered =
					new BigDecimal(changeGiven/paymentExchangeRate*changeExchangeRate)
						.setScale(2,BigDecimal.ROUND_HALF_EVEN).floatValue();
			}
			TransactionPayment.add(conn, returnTransId, 1, 
					changeGivenDefaultCurrency, 0,
					changeCurrencyId, 
					changeExchangeRate, currencyAmountTendered,
					changeCurrencyId, changeExchangeRate,
					reducingVatDefaultCurrency.floatValue(), defaultTillId > 0 ? defaultTillId : pm.getDefaultTillId().intValue());
		}
		
		
		return returnTransId;
	}
	
	/**
	 * This overload passes transactionType 0, so the 1035 exclusion from loyalty points never
	 * applies through it.
	 */
	private static BigDecimal savePayment(Connection conn, PersistenceManager pm, Date dateToday,
			int paymentCurrencyId, float vatPercentage, int returnTransId,
			boolean changePaymentToBeAdded, boolean notFullyPaid, BigDecimal vatDefaultCurrency,
			int paymentType, float amountTendered, float amountDue, int voucherId,
			int currencyAmountTenderedCurrencyId, float currencyTenderedAmount,
			double currencyAmountTenderedExchangeRate, int transPaymentId,
			double displayExchangeRate, int customerId, int transactionTillId,
			boolean lastRow, String cardTypeDescription) throws Exception, SQLException {
		return savePayment(conn, pm, dateToday,
				paymentCurrencyId, vatPercentage, returnTransId,
				changePaymentToBeAdded, notFullyPaid, vatDefaultCurrency,
				paymentType, amountTendered,
				amountDue, voucherId, currencyAmountTenderedCurrencyId,
				currencyTenderedAmount, currencyAmountTenderedExchangeRate,
				transPaymentId, displayExchangeRate, customerId,
				transactionTillId, lastRow, cardTypeDescription, 0);
	}
	
	private static BigDecimal savePayment(Connection conn, PersistenceManager pm, Date dateToday,
			int paymentCurrencyId, float vatPercentage, int returnTransId,
			boolean changePaymentToBeAdded, boolean notFullyPaid, BigDecimal vatDefaultCurrency,
			int paymentType, float amountTendered, float amountDue, int voucherId,
			int currencyAmountTenderedCurrencyId, float currencyTenderedAmount,
			double currencyAmountTenderedExchangeRate, int transPaymentId,
			double displayExchangeRate, int customerId, int transactionTillId, boolean lastRow,
			String cardTypeDescription, int transactionType) throws Exception, SQLException {
		float vatDefCurr = 0;
		// With a zero VAT percentage the row stores no VAT and the remaining VAT passes through
		// unchanged.
		if( vatPercentage != 0 ) {
			// The last row takes the remaining VAT only when the sale is fully paid and no change
			// row follows. Otherwise the change row at 332 receives the remainder.
			if( lastRow && !changePaymentToBeAdded && !notFullyPaid ) {
				vatDefCurr = new BigDecimal(vatDefaultCurrency.floatValue()).setScale(2,BigDecimal.ROUND_HALF_EVEN).floatValue();
			} else {
				// vatPercentage is a fraction here: 0.20 gives a factor of 120, so 60.00 tendered
				// carries 60.00 - 50.00 = 10.00 VAT.
				float reverseFactor = 100 + vatPercentage * 100;
				float vatCalc = amountTendered - ((amountTendered/reverseFactor) * 100);
				vatDefCurr = new BigDecimal(vatCalc).setScale(2,BigDecimal.ROUND_HALF_EVEN).floatValue();
				vatDefaultCurrency = vatDefaultCurrency.subtract(new BigDecimal(vatDefCurr).setScale(2,BigDecimal.ROUND_HALF_EVEN)).setScale(2,BigDecimal.ROUND_HALF_EVEN);
			}
		}
		Integer tillTempId = pm.getDefaultTillId();
		// With no default till, 10 is used. A negative amount on a transaction from till 10 stays
		// on till 10 even when the default till differs.
		int tillId = tillTempId==null?10:tillTempId.intValue();
		if( tillId != transactionTillId && transactionTillId == 10 && amountTendered < 0 ) {
			tillId = transactionTillId;
		}
		// This must be read before add, because add's return value replaces transPaymentId.
		// Loyalty points are only awarded on the first insert, so saving the same payment again
		// does not award them twice.
		boolean doUpdate = transPaymentId > 0;
		
		transPaymentId = TransactionPayment.add(conn, transPaymentId, returnTransId, dateToday, paymentType, 
				amountTendered,
				amountDue, 
				paymentCurrencyId, 
				displayExchangeRate, currencyTenderedAmount,
				currencyAmountTenderedCurrencyId, currencyAmountTenderedExchangeRate, vatDefCurr, tillId, cardTypeDescription);
		if( transactionType != 1035
				&& customerId > 0 && !doUpdate
				&& (paymentType == 1 || paymentType == 2 || paymentType == 3) ) {
			
			// Example: 50.00 tendered with -7.50 due back earns points on 42.50. A positive amount
			// due adds nothing.
			pm.getCustomerSite().incrementLoyaltyPoints(conn,
					customerId,
					pm.getDefaultSiteId(),
					NumberHelper.roundMonetaryValue(
							NumberHelper.roundMonetaryValue(amountTendered)
							+(amountDue<0?NumberHelper.roundMonetaryValue(amountDue):0)));
			
		}
		// Called for every row, including those with voucherId 0, linking the voucher to the
		// payment id just saved.
		pm.getVoucher().update(conn, voucherId, transPaymentId, dateToday);
		return vatDefaultCurrency;
	}
	
	/**
	 * Row layout read by saveTransaction: 0 type, 1 tendered in default currency, 2 amount due in
	 * payment currency, 3 voucher id, 4 tendered currency id, 5 amount in that currency, 6 its
	 * rate, 7 due currency id, 8 its rate, 9 always 0.00, 10 payment id, 11 date, 12 card
	 * description. The row is also appended to paymentDetails.
	 */
	public static Vector addPayment(Vector paymentDetails,
			int paymentType,
			float tenderedAmount,
			float currencyAmountDue, int amountDueCurrencyId,
			double amountDueExchangeRate,
			int voucherId,
			int currencyTenderedAmountCurrencyId,
			float currencyTenderedAmount,
			double currencyTenderedAmountExchangeRate, int transactionPaymentId, Date paymentDate, String cardTypeDescription) {
		float amountDue = 0;
		Vector paymentRow = new Vector();
		paymentRow.add(new Integer(paymentType));
		paymentRow.add(new BigDecimal(tenderedAmount).setScale(2,BigDecimal.ROUND_HALF_EVEN));
		paymentRow.add(new BigDecimal(currencyAmountDue).setScale(2,BigDecimal.ROUND_HALF_EVEN));
		paymentRow.add(new Integer(voucherId));
		paymentRow.add(new Integer(currencyTenderedAmountCurrencyId));
		paymentRow.add(new BigDecimal(currencyTenderedAmount).setScale(2,BigDecimal.ROUND_HALF_EVEN));
		// Exchange rates are stored without rounding, unlike the amounts.
		paymentRow.add(new BigDecimal(currencyTenderedAmountExchangeRate));
		paymentRow.add(new Integer(amountDueCurrencyId));
		paymentRow.add(new BigDecimal(amountDueExchangeRate));
		paymentRow.add(new BigDecimal(amountDue).setScale(2,BigDecimal.ROUND_HALF_EVEN));
		paymentRow.add(new Integer(transactionPaymentId));
		paymentRow.add( paymentDate );
		// Both null and the literal text "null" are stored as an empty description.
		paymentRow.add( cardTypeDescription != null && !cardTypeDescription.equals("null")? cardTypeDescription : "");
		paymentDetails.add(paymentRow);
		return paymentRow;
	}
	
	/**
	 * If the currency id for this line matches the overall display
	 * currency id then the amount as tendered in that currency is used.
	 * Otherwise the default currency amount is converted using the
	 * display exchange rate.
	 * @param paymentRow
	 * @param displayExchangeRate
	 * @param displayCurrencyId
	 * @return the amount rounded to two decimal places
	 */
	
	public static float getCurrencyTenderedAmount(Vector paymentRow,
			double displayExchangeRate, int displayCurrencyId) {
		
		float tenderedAmount = ((BigDecimal) paymentRow.get(1)).floatValue(); 
		//amount in default currency
		
		float currencyTenderedAmount = ((BigDecimal) paymentRow.get(5)).floatValue(); 
		//amount as was put in (i.e. in selected tendered amount currency)
		
		float amountToDeduct = 0;
		int currencyId = ((Integer) paymentRow.get(4)).intValue();

		// When the row's currency matches the display currency, the amount as typed is used,
		// avoiding a round trip through the rate. Otherwise 40.00 in default currency at a rate of
		// 1.25 counts as 50.00.
		if (currencyId == displayCurrencyId)
			amountToDeduct = currencyTenderedAmount;
		else
			amountToDeduct = (float) (tenderedAmount * displayExchangeRate);

		return new BigDecimal(amountToDeduct).setScale(2,
				BigDecimal.ROUND_HALF_EVEN).floatValue();
	}

	/**
	 * Saves all transaction lines for the current sales transaction,
	 * using the current time as the transaction date
	 * @param conn connection
	 * @param pm persistence manager
	 * @param consoleTableModel
	 * @param discountManager
	 * @param transactionId id of the transaction
	 * @param autoDeductStockQty whether to deduct stock
	 * @param applyCurrency whether currency needs to be converted
	 * @param stockAllocations lookup for the earlier generated allocation of a line id
	 * @param tillOperatorId signed in operator id
	 * @param forceIgnoreAddStockAllocations required to force the use of stock allocations even if type is add waste, transfers etc to ensure that transaction line
	 * updates with correct allocations
	 */
	public static boolean saveTransactionLines(Connection conn, PersistenceManager pm,
			DefaultTableModel consoleTableModel, DiscountManager discountManager, int transactionId, boolean autoDeductStockQty,
			boolean applyCurrency, Hashtable stockAllocations, int tillOperatorId, boolean forceIgnoreAddStockAllocations) throws Exception {
		
		// The time is taken once, so every line of this save shares one timestamp.
		Timestamp transactionDate = new Timestamp(System.currentTimeMillis());
		return 
			saveTransactionLines(conn, pm, consoleTableModel, discountManager, transactionId,
					autoDeductStockQty, applyCurrency, stockAllocations, tillOperatorId, 
					forceIgnoreAddStockAllocations, transactionDate, false); 
	}

}
