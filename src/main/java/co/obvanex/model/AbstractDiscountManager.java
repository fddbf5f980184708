/*
 * Applies discounts to a point-of-sale receipt held as a Swing table model. It covers manual
 * percentage, monetary and price-correction discounts on the selected line, database schemes (get
 * N free, percentage off, money-off-next-purchase vouchers) and a further set of article-, range-
 * and transaction-based schemes. Each discount is an extra row of line type 0 directly below the
 * item row it reduces, so most methods walk forward from an item row over its discount rows. A
 * full scheme pass first clears scheme rows and returns and splits multi-quantity lines into
 * single rows. It then ranks candidate schemes by applying them on trial and applies the best,
 * before merging rows back and re-adding the returns.
 */
package co.obvanex.model;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.Quad;
import co.obvanex.model.utils.data.DataRow;
import co.obvanex.model.utils.data.DataTable;
import co.obvanex.model.website.ArticleConsoleModel;
import co.obvanex.model.website.utils.Logger;
import co.obvanex.persistence.Article;
import co.obvanex.persistence.DiscountScheme;
import co.obvanex.persistence.Domain;
import co.obvanex.persistence.ListClassClsfn;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.VendorArticle;
import co.obvanex.persistence.VendorArticleTree;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Subclasses supply exception handling, the transaction-level discount, the transaction id and the
 * V2 scheme lookup; every other method works on the table model reached through the
 * ArticleConsoleModel given to the constructor, and on the fields below, which carry state between
 * calls of one scheme pass.
 */
public abstract class AbstractDiscountManager implements DiscountManager {

	/**
	 * Base wording for monetary and percentage discount descriptions built by
	 * getDiscountDecription, e.g. "10% Discount".
	 */
	static final String DISCOUNT_TEXT = "Discount";
	/**
	 * Prefix for price-correction descriptions; getDiscountDecription appends the reason text
	 * after a colon.
	 */
	static final String PRICE_OVERRIDE_TEXT = "Price Correction";
	/**
	 * Source of the table model, typed cell getters, subtotal, customer display, exchange rate and
	 * persistence manager used throughout.
	 */
	ArticleConsoleModel consoleTableModelContainer;
	/**
	 * Ids of article sets found by replaceArticleIdsWithArticleSetIds during a scheme pass;
	 * isArticleSet answers false while it is null, and restoreOriginalVendorArticleIds sets it
	 * back to null at the end of the pass. The same set id may be added more than once.
	 */
	ArrayList articleSets = null;
	/**
	 * Original member ids already picked for the article set being filled, so findNextAvailableRow
	 * takes each member once per set; it starts null and is replaced with a new empty list
	 * whenever a set completes or a new scheme is tried.
	 */
	ArrayList uniqueArticleSetItems = null;
	/**
	 * May be null; every use is guarded, and without it the code writes straight to the model and
	 * getCurrentRow falls back to the last row.
	 */
	JTable consoleTable;

	// just used for performance. Stops multiple lookups being done many times
	// on the same vendorArticleId when applying all discount schemes.
	Hashtable mayContainDiscountCache = null;
	
	/**
	 * Monitor for getDiscountSchemesSortedInBestFirstOrder, which adds and removes trial rows in
	 * the shared table while it ranks schemes.
	 */
	Object _lock = new Object();

	/**
	 * The JTable is fetched once here; if the model returns null every selection and scroll step
	 * below is skipped.
	 */
	public AbstractDiscountManager(ArticleConsoleModel articleConsoleModel) {
		this.consoleTableModelContainer = articleConsoleModel;
		this.consoleTable = articleConsoleModel.getConsoleTable();

	}
	
	/**
	 * Receives every exception caught in this class except those the V2 and transaction-tier
	 * methods log themselves; callers carry on after it returns.
	 */
	public abstract void handleException(Exception e);
	
	// applies transaction-level discount schemes
	protected abstract void applyTransactionDiscount();
	
	/**
	 * Declared for subclasses; nothing in this class calls it.
	 */
	protected abstract Integer getTransactionId();
	
	/**
	 * Must return one row per applicable scheme with columns such as discount_scheme_id,
	 * OFFER_TYPE_DOMAIN_ID, DISCOUNT_PERCENTAGE, DISCOUNT_AMOUNT, ACTIVATION_TYPE_DOMAIN_ID and
	 * ACTIVATION_AMOUNT; applyDiscountV2Schemes reads these names and takes the first row unless a
	 * scheme id was requested.
	 */
	protected abstract DataTable getApplicableDiscountV2Schemes(Connection conn, int brochureTreeRootVendorArticleId, int vendorArticleId, int discountSchemeTypeDomainId, ArrayList<Pair> activationTypeIdAndOfferTypeIdPairs) throws Exception;

	/**
	 * Central writer for manual and first-set scheme discounts: finds the item row, reuses or
	 * inserts a discount row under it, adds the amount into its quantity price and base price,
	 * records percentage, scheme id (negated for trials), visibility, type and reason, then counts
	 * discountQuantity against the item's scheme or trial column.
	 */
	private void applyDiscount(int row, int percentageDiscount,
			float discountAmount, String discountText,
			int discountTypeDomainId, int discountReasonDomainId,
			String discountReasonDesc, int discountSchemeId,
			int discountSchemeVisibilityId, int discountQuantity,
			boolean recalc, boolean trial, boolean useTrialColumnAsFlag) {


		/* Apply a discount to a specific row on the pos console */

		// Move up to row which is first row in set of row(s)
		// applicable for this product/scheme
		final String HORIZONTAL_DISCOUNT_OFFSET = "   ";
		// Walks up to the owning item row: first clamps a row past the end to the last row, then
		// steps over discount rows. With 5 rows, row 7 becomes 4; if row 4 is a discount row under
		// item row 3, it stops at 3. Row 0 is never passed, even if it is a discount row.
		for (; (row >= consoleTableModelContainer.getConsoleTableModel()
				.getRowCount()) ||
				(row > 0 && isDiscountRow(row)); row--);

		int duplicateRow = -1;
		// Trial applications skip the search and always insert a new row, so repeated trials stack
		// up rows that the ranking later removes.
		if (!trial) {
			// Check if discount has already been applied for the same vendorArticleId
			// (if same discountSchemeId than replace at same row in receipt).
			int discountRow = row;
			// Starts the search on the first discount row under the item; if the walk stopped on a
			// discount row at index 0 the search begins there.
			if(!isDiscountRow(discountRow)) {
				discountRow++;
			}
			// Only the contiguous run of discount rows directly under the item is searched; the
			// next item row ends it.
			for (; discountRow < consoleTableModelContainer.getConsoleTableModel().getRowCount() &&
					isDiscountRow(discountRow); 
					discountRow++) {

				// A stored id equal to the scheme id or to its negation counts as the same scheme.
				// A positive match is overwritten in place; a match whose stored id is not
				// positive ends the call with the receipt unchanged.
				int dsId = consoleTableModelContainer.getIntValueAt(discountRow, TransactionManager.COLUMN_DISCOUNT_SCHEME_ID); // discount scheme id

				// one scheme and one trial (negative) scheme are allowed against an item
				if (dsId == discountSchemeId ||
						dsId*-1 == discountSchemeId) {
					duplicateRow = discountRow;
					if (dsId>0)
						break; // always base off original scheme if pos
					else
						return; // cannot have a 2nd -ve scheme on same item
				}
			}
		}
		// Read from the item row, which is the base for a percentage when no fixed amount is
		// given.
		float amountBeforeDiscount = consoleTableModelContainer.getFloatValueAt(row, TransactionManager.COLUMN_QTY_PRICE);

		// A zero amount means derive it from the percentage: a 20.00 line at 15% gives 3.00,
		// stored as -3.00. With both zero a row worth 0.00 is still written.
		if (discountAmount == 0) {
			discountAmount = ((amountBeforeDiscount) * (percentageDiscount))/100;
			// regular discounts in db will apply negative; lets replicate that behaviour
			discountAmount = (-1)*discountAmount;
		}

		// Null text becomes empty; text of one or two characters, including the empty string,
		// fails the length test and gets no indent.
		String description = discountText;
		if (description == null)
			description = "";
		// Indents the description by three spaces unless it already starts with them, so a reused
		// description is not indented twice.
		if (description.length() >= HORIZONTAL_DISCOUNT_OFFSET.length() &&
				!description.substring(0, HORIZONTAL_DISCOUNT_OFFSET.length()).equalsIgnoreCase(HORIZONTAL_DISCOUNT_OFFSET)) {

			// don't add where the offset is already here
			// Add 3 space offset for formatting purposes.
			description = HORIZONTAL_DISCOUNT_OFFSET + description;
		}
		// A new row goes after the last existing discount row of the item, keeping discounts in
		// the order they were applied.
		if (duplicateRow == -1) {
			row++;

			for (; row < consoleTableModelContainer.getConsoleTableModel().getRowCount() &&
					isDiscountRow(row); 
					row++);

			// Only the first two cells are filled here; the amount, ids and reason cells are
			// written by the setValueAt calls that follow.
			consoleTableModelContainer.getConsoleTableModel().insertRow(row, new Object[] {"", description});
		} else
			row = duplicateRow; // Overwrite existing scheme

		// Trial rows carry the negated scheme id, which is how removeAllDiscountRows and
		// getQtyPriceIncludingDiscountsSoFar tell them apart from real ones.
		Integer dsId = new Integer(discountSchemeId);
		if (trial ) {
			dsId = new Integer (discountSchemeId*-1); // -ve to distinguish from actual scheme
		}
		// Adds the amount, rounded half-even to cents, to whatever the target row already holds
		// and rounds again; an overwritten row with -2.00 receiving -1.50 ends at -3.50.
		consoleTableModelContainer.getConsoleTableModel().setValueAt(new BigDecimal(new BigDecimal(discountAmount).setScale(2, BigDecimal.ROUND_HALF_EVEN).doubleValue() + consoleTableModelContainer.getFloatValueAt(row, TransactionManager.COLUMN_QTY_PRICE)).setScale(2, BigDecimal.ROUND_HALF_EVEN),
				row, TransactionManager.COLUMN_QTY_PRICE);

		// - Check if transaction is saved.
		// - If it IS saved then have to get payment conversion rate and multiply it while inserting discount price.
		// - If it IS NOT saved, then its still against currency row and unit price will be updated when payment currency is changed.
		if(isTransactionSaved()) {
			// For a saved transaction the base price is written only while it is still zero, as
			// the discount divided by the current payment exchange rate; at rate 2.0 a -4.00
			// discount stores -2.00.
			if(consoleTableModelContainer.getFloatValueAt(row, TransactionManager.COLUMN_BASE_PRICE) == 0.0f) {
				consoleTableModelContainer.getConsoleTableModel().setValueAt(
						new BigDecimal(discountAmount/getCurrentPaymentCurrencyExchangeRate()),
						row, TransactionManager.COLUMN_BASE_PRICE);}}
		else {
			// For an unsaved transaction the raw amount accumulates into the base price, and
			// currency conversion is left to the later payment-currency change.
			consoleTableModelContainer.getConsoleTableModel().setValueAt(new BigDecimal(discountAmount+ consoleTableModelContainer.getFloatValueAt(row, TransactionManager.COLUMN_BASE_PRICE)), row, TransactionManager.COLUMN_BASE_PRICE);}

		// The stored percentage is what mergeMatchingRows compares and what
		// recalcManuallyAppliedPercentageDiscount uses to rebuild manual discounts.
		consoleTableModelContainer.getConsoleTableModel().setValueAt(new Integer(percentageDiscount),
				row, TransactionManager.COLUMN_PERCENTAGE_DISCOUNT);
		consoleTableModelContainer.getConsoleTableModel().setValueAt(dsId, row, TransactionManager.COLUMN_DISCOUNT_SCHEME_ID);
		consoleTableModelContainer.getConsoleTableModel().setValueAt(new Integer(discountSchemeVisibilityId),
				row, TransactionManager.COLUMN_DISCOUNT_SCHEME_VISIBILITY_ID);
		consoleTableModelContainer.getConsoleTableModel().setValueAt(new Integer(discountTypeDomainId),
				row, TransactionManager.COLUMN_DISCOUNT_TYPE_DOMAIN_ID);
		consoleTableModelContainer.getConsoleTableModel().setValueAt(new Integer(discountReasonDomainId),
				row, TransactionManager.COLUMN_DISCOUNT_REASON_DOMAIN_ID);
		consoleTableModelContainer.getConsoleTableModel().setValueAt(discountReasonDesc,
				row, TransactionManager.COLUMN_DISCOUNT_REASON_DESCRIPTION);
		
		// Select and scroll to the discount row
		if(consoleTable!=null ) {
			// Highlights the new or updated discount row so the operator sees where it landed.
			consoleTable.setRowSelectionInterval(row,row);
			consoleTable.scrollRectToVisible(new Rectangle(consoleTable.getCellRect(row, 0, true)));
		}
		// Update stock counts where applicable
		int vaRow;
		// Starts on the discount row and walks up to its item row; the post-decrement of row has
		// no later effect because row is not read again.
		for ( vaRow = row--;
				vaRow >=0 && isDiscountRow(vaRow);
				vaRow--);

		// If no item row lies above (only discount rows from row 0), no quantity is counted
		// anywhere.
		if (vaRow >= 0) {
			// Trial calls and calls with useTrialColumnAsFlag count into the trial column.
			// Percentage schemes pass the flag with quantity 1, which marks the row as discounted
			// so findNextAvailableRow skips it on the next search.
			if (!trial && !useTrialColumnAsFlag) {
				consoleTableModelContainer.getConsoleTableModel().setValueAt(new Integer(discountQuantity + consoleTableModelContainer.getIntValueAt(vaRow, TransactionManager.COLUMN_ITEMS_USED_ON_SCHEME)),
						vaRow, TransactionManager.COLUMN_ITEMS_USED_ON_SCHEME);
			} else {
				consoleTableModelContainer.getConsoleTableModel().setValueAt(new Integer(discountQuantity + consoleTableModelContainer.getIntValueAt(vaRow, TransactionManager.COLUMN_ITEMS_USED_ON_TRIAL_SCHEME)),
						vaRow, TransactionManager.COLUMN_ITEMS_USED_ON_TRIAL_SCHEME);
			}
		}

		// Only manual paths pass recalc true; scheme passes recalculate the subtotal once at the
		// end instead of after each row.
		if (recalc) {
			consoleTableModelContainer.calculateSubTotal(); // Update the Subtotal

			// Customer Display
			consoleTableModelContainer.showItemOnCustomerDisplay(description.trim(), 1, discountAmount);
		}
		
	}

	
	/**
	 * Inserts a range or V2 discount row below an item: it always adds a new row after the item's
	 * existing discount rows, with no duplicate or trial handling, then updates prices, ids and
	 * the item's used-on-scheme count. The subtotal is not recalculated here.
	 */
	private void applyRangeDiscount(int row, int percentageDiscount,
			float discountAmount, String discountText,
			int discountTypeDomainId, int discountReasonDomainId,
			String discountReasonDesc, int discountSchemeId, int discountSchemeVisibilityId, int discountQuantity) {
		
		final String HORIZONTAL_DISCOUNT_OFFSET = "   ";
		int duplicateRow = -1;
		
		// The item row's quantity price, read before any insert; the caller must pass the item row
		// itself, since no walk up is done here.
		float amountBeforeDiscount = consoleTableModelContainer.getFloatValueAt(row, TransactionManager.COLUMN_QTY_PRICE);
		float existingDiscountAmount = 0.0f;
		
		
		// Only the row directly below the item is read, so at most one earlier discount reduces
		// the percentage base.
		if( (row+1) < consoleTableModelContainer.getConsoleTableModel().getRowCount()){
			
			if(isDiscountRow(row+1)){
				existingDiscountAmount = consoleTableModelContainer.getFloatValueAt(row+1, TransactionManager.COLUMN_QTY_PRICE);
			}
		}
		
		// With no amount given: item 50.00, first discount row -5.00, 10% gives 4.50, stored as
		// -4.50.
		if (discountAmount == 0) {
			discountAmount = (((amountBeforeDiscount+existingDiscountAmount) * (percentageDiscount))/100);
			// regular discounts in db will apply negative; lets replicate that behaviour
			discountAmount = (-1)*discountAmount;
		}

		String description = discountText;
		if (description == null)
			description = "";
		if (description.length() >= HORIZONTAL_DISCOUNT_OFFSET.length() &&
				!description.substring(0, HORIZONTAL_DISCOUNT_OFFSET.length()).equalsIgnoreCase(HORIZONTAL_DISCOUNT_OFFSET)) {

			// don't add where the offset is already here
			// Add 3 space offset for formatting purposes.
			description = HORIZONTAL_DISCOUNT_OFFSET + description;
		}
		
		
		// Steps over the item's discount rows; stops at the next item row or at the row count,
		// which is the insert position.
		Integer rowCounter = row + 1;	
		if(rowCounter<consoleTableModelContainer.getConsoleTableModel().getRowCount()){
			do{
				if( !isDiscountRow(rowCounter) )
					break;
				rowCounter++;
			} while( rowCounter < consoleTableModelContainer.getConsoleTableModel().getRowCount() );
		}
		

		// The new row is placed at rowCounter, which may equal the row count, appending at the
		// end.
		row = rowCounter;


		// Only the first two cells are set by the insert; amounts and ids follow.
		consoleTableModelContainer.getConsoleTableModel().insertRow(row, new Object[] {"", description});


		Integer dsId = new Integer(discountSchemeId);
		// Same rounding as applyDiscount: the rounded amount plus the new row's existing quantity
		// price, rounded to cents.
		consoleTableModelContainer.getConsoleTableModel().setValueAt(new BigDecimal(new BigDecimal(discountAmount).setScale(2, BigDecimal.ROUND_HALF_EVEN).doubleValue() + consoleTableModelContainer.getFloatValueAt(row, TransactionManager.COLUMN_QTY_PRICE)).setScale(2, BigDecimal.ROUND_HALF_EVEN),
				row, TransactionManager.COLUMN_QTY_PRICE);


		// Same saved/unsaved base-price rule as in applyDiscount.
		if(isTransactionSaved()) {
			if(consoleTableModelContainer.getFloatValueAt(row, TransactionManager.COLUMN_BASE_PRICE) == 0.0f) {
				consoleTableModelContainer.getConsoleTableModel().setValueAt(
						new BigDecimal(discountAmount/getCurrentPaymentCurrencyExchangeRate()),
						row, TransactionManager.COLUMN_BASE_PRICE);}}
		else {
			consoleTableModelContainer.getConsoleTableModel().setValueAt(new BigDecimal(discountAmount+ consoleTableModelContainer.getFloatValueAt(row, TransactionManager.COLUMN_BASE_PRICE)), row, TransactionManager.COLUMN_BASE_PRICE);}


		consoleTableModelContainer.getConsoleTableModel().setValueAt(new Integer(percentageDiscount),
				row, TransactionManager.COLUMN_PERCENTAGE_DISCOUNT);
		consoleTableModelContainer.getConsoleTableModel().setValueAt(dsId, row, TransactionManager.COLUMN_DISCOUNT_SCHEME_ID);
		consoleTableModelContainer.getConsoleTableModel().setValueAt(new Integer(discountSchemeVisibilityId),
				row, TransactionManager.COLUMN_DISCOUNT_SCHEME_VISIBILITY_ID);
		consoleTableModelContainer.getConsoleTableModel().setValueAt(new Integer(discountTypeDomainId),
				row, TransactionManager.COLUMN_DISCOUNT_TYPE_DOMAIN_ID);
		consoleTableModelContainer.getConsoleTableModel().setValueAt(new Integer(discountReasonDomainId),
				row, TransactionManager.COLUMN_DISCOUNT_REASON_DOMAIN_ID);
		consoleTableModelContainer.getConsoleTableModel().setValueAt(discountReasonDesc,
				row, TransactionManager.COLUMN_DISCOUNT_REASON_DESCRIPTION);
		
		// Select and scroll to the discount row
		if(consoleTable!=null ) {
			consoleTable.setRowSelectionInterval(row,row);
			consoleTable.scrollRectToVisible(new Rectangle(consoleTable.getCellRect(row, 0, true)));
		}
		
		// Update stock counts where applicable
		int vaRow;
		// Walks from the new row back up to its item row to update the allocation count.
		for ( vaRow = row--;
				vaRow >=0 && isDiscountRow(vaRow);
				vaRow--);

		if (vaRow >= 0) {

			// The only caller in this class, applyV2Discount, passes quantity 0, so the count is
			// rewritten with its current value.
			consoleTableModelContainer.getConsoleTableModel().setValueAt(new Integer(discountQuantity + consoleTableModelContainer.getIntValueAt(vaRow, TransactionManager.COLUMN_ITEMS_USED_ON_SCHEME)),
					vaRow, TransactionManager.COLUMN_ITEMS_USED_ON_SCHEME);
		}
			
			// Customer Display
			consoleTableModelContainer.showItemOnCustomerDisplay(description.trim(), 1, discountAmount);
		
		
	}	
	
	/**
	 * Reapplies a stored scheme discount when a saved line is reloaded: the scheme row is read
	 * fresh from the database and applied with the stored amount, which sends applySchemeDiscount
	 * straight to its generic apply step instead of re-running the offer logic.
	 */
	private void restoreSchemeDiscount(int row, int discountSchemeId, float discountAmount) {
		Hashtable discountSchemeRow = null;
		try {
			
			// Debug log path: the persistence manager's heavyweight transferable attribute with
			// "debug.txt" appended.
			String debugLogFile = getPersistenceManager().getHeavyweightTransferableAttribute()
					+ "debug.txt";
			Logger.writeToDebugLog(debugLogFile,
					"G10 IN restoreSchemeDiscount():  row: " +
							row +
							"   discountSchemeId: " +
							discountSchemeId
							+ "   discountAmount: " + discountAmount
					
					);
			
			
			
			// retrieve up-to-date row returned from DB
			discountSchemeRow = getPersistenceManager().getDiscountScheme().getRow(discountSchemeId);
			
			Logger.writeToDebugLog(debugLogFile,
					"G20 restoreSchemeDiscount():  discountSchemeRow: " +
							discountSchemeRow);
			
			// Non-trial, so the restored row carries the positive scheme id and counts toward the
			// used-on-scheme column.
			applySchemeDiscount(discountSchemeRow, row, discountAmount, false);
		} catch (SQLException sqle) {
			handleException(sqle);
		}			
	}
	
	/**
	 * Used only while ranking schemes; the row gets a negated scheme id and its allocations go to
	 * the trial column.
	 */
	public void applyTrialSchemeDiscount(Hashtable discountSchemeRow, int row) {
		applySchemeDiscount(discountSchemeRow, row, 0, true);
	}
	
	/**
	 * Real application of a ranked scheme with no preset amount, so the offer-type logic runs.
	 */
	private void applySchemeDiscount(Hashtable discountSchemeRow, int row) {
		applySchemeDiscount(discountSchemeRow, row, 0, false);
	}
	
	/**
	 * This method works by referencing a known, common column(s) in the result
	 * set. Since this table is prepended by a table alias in the query/API
	 * code, that table alias needs to be referenced in order to map the result
	 * set column 'names' in the result set. So, a table alias is put on the
	 * front of the 'discount_scheme_id' string before the actual value is
	 * retrieved from the result set.
	 *
	 */
	private void applySchemeDiscount(Hashtable discountSchemeRow, int row, float discountAmount, boolean trial) {

		// Applies one first-set scheme row, keyed by alias-prefixed column names, starting at a
		// given table row, with branches per offer type. The row is first walked up to its item
		// row. Percentage schemes apply once (spend activation) or once per qualifying set. Get N
		// free hands off to distributeScheme. Vouchers mark the qualifying items and append one
		// voucher row. A nonzero preset amount skips all branches and writes one discount row.
		String debugLogFile = getPersistenceManager().getHeavyweightTransferableAttribute() + "debug.txt";
		Logger.writeToDebugLog(debugLogFile
				, "F10 IN applySchemeDiscount():  row: " +
				row +
				"  discountAmount: " +
				discountAmount +
				"  trial: " + trial +
				"    discountSchemeRow: " + discountSchemeRow
		);


		// Cleared by every offer-type branch that does its own writing; only when it stays true
		// and an amount exists does the generic apply at the end run.
		boolean applyDiscount = true;
		// Move up to row which is first row in set of row(s)
		// applicable for this product/scheme
		for ( ; isDiscountRow(row) && row > 0; row--);

		// If the walk up ends on a discount row at index 0 there is no item to discount.
		if (row == 0 && isDiscountRow(row)) {
			return;
		}

		// Scheme rows are Hashtables keyed "alias.column", so every lookup below prepends the
		// scheme table's alias.
		String aliasPrefix = getPersistenceManager().getDiscountScheme().getAlias() + ".";
		int discountSchemeId = ((Integer) discountSchemeRow.get(aliasPrefix + "discount_scheme_id")).intValue();
		int schemeVisiblityId = ((Integer) discountSchemeRow.get(aliasPrefix + "scheme_visibility_domain_id")).intValue();
		int activationTypeId =  ((Integer) discountSchemeRow.get(aliasPrefix + "activation_type_domain_id")).intValue();
		String discountDesc = (String) discountSchemeRow.get(aliasPrefix + "description");
		// Percentage and amount may be null in the scheme row; both default to zero.
		int discountPercentage = 0;
		if (discountSchemeRow.get(aliasPrefix + "discount_percentage") != null)
			discountPercentage = ((Number) discountSchemeRow.get(aliasPrefix + "discount_percentage")).intValue();
		float discountAmnt = 0.0f;
		if (discountSchemeRow.get(aliasPrefix + "discount_amount") != null)
			discountAmnt = ((Number) discountSchemeRow.get(aliasPrefix + "discount_amount")).floatValue();

		// During a scheme pass this is the article-set id if the item belongs to a set, because
		// member ids were swapped out earlier.
		int vendorArticleId = consoleTableModelContainer.getIntValueAt(row, TransactionManager.COLUMN_VENDOR_ARTICLE_ID);
		int discountQuantity = 0; 	// Only relevant for discount schemes based around a "Purchase X of item and get a free Y" scheme ("Get N Free" schemes)
		// Number of distinct members in a set; 1 for a plain article, so each row completes one
		// "set".
		int itemsInSet = 1;
		if (isArticleSet(vendorArticleId)) {
			ArrayList members = getArticleSetMembers(vendorArticleId);
			itemsInSet = members.size();
		}

		// Cast directly from Integer, so the scheme row must hold this column.
		int offerType = ((Integer) discountSchemeRow.get(aliasPrefix + "offer_type_domain_id")).intValue();
		
		// Zero means "compute from the scheme"; restoreSchemeDiscount passes a nonzero stored
		// amount to bypass this block.
		if (discountAmount == 0) {	
			if (offerType == DiscountScheme.OFFER_TYPE_DISCOUNT_PERCENTAGE) { // percentage discount
				// Spend-activated percentage schemes discount only this one row, once.
				if (activationTypeId == DiscountScheme.ACTIVATION_TYPE_TRANSACTION_PRICE) {
					// Apply as many times as possible to row.
					discountAmount = this.calculateDiscountAmount(row, discountPercentage);
					
					// Quantity 1 with useTrialColumnAsFlag marks the row as discounted so the row
					// search does not return it again.
					applyDiscount(row, discountPercentage, discountAmount,
							discountDesc, Domain.DISCOUNT_TYPE_SCHEME,
							0, null,
							discountSchemeId, schemeVisiblityId,
							1, false, false, true);
					applyDiscount = false;
				} else {
					// Find out how many times this set has to appear in the receipt.
					int activationAmount = 0;
					// Number of complete sets to discount; missing or zero means one.
					if (discountSchemeRow.get(aliasPrefix + "activation_amount") != null)
						activationAmount = ((Number) discountSchemeRow.get(aliasPrefix + "activation_amount")).intValue();
					// Example: a 20% scheme with activation amount 2 on a plain article discounts
					// up to two rows, highest price first.
					if (activationAmount == 0)
						activationAmount = 1;

					// Apply to successive rows; an article set needs one row per member.
					int distributeCount = 0;
					// Applies to this row, counts it toward the current set, and after itemsInSet
					// rows counts one activation used and clears the member list. For a
					// three-member set with activation 2, up to six rows are discounted. Ends when
					// no row is left or activations run out.
					while (row != -1 && activationAmount > 0) {
						discountAmount = this.calculateDiscountAmount(row, discountPercentage);
						applyDiscount(row, discountPercentage, discountAmount,
								discountDesc, Domain.DISCOUNT_TYPE_SCHEME,
								0, null,
								discountSchemeId, schemeVisiblityId,
								1, false, false, true);

						// Rows discounted in this loop are marked through the trial column, which
						// findNextRow's price-ordered search skips.
						distributeCount++;
						if (distributeCount == itemsInSet) {
							// reached end of ArticleSet
							activationAmount--;
							distributeCount = 0;
							uniqueArticleSetItems = new ArrayList();
						}
						// Percentage offer type sends the search to findNextAvailableRow: highest
						// remaining price, unmarked, and for sets a member not yet used in this
						// set.
						row = this.findNextRow(vendorArticleId, discountSchemeId, offerType);
					}
					applyDiscount = false;
				}
			}		
			else if (offerType == DiscountScheme.OFFER_TYPE_GET_N_FREE) { // get n free
				// For get N free, discount_amount holds how many items are free; the fraction is
				// dropped.
				float numFree = discountAmnt;
				discountQuantity = (int) numFree; // needs to be set if trial scheme

				// Same value as activationTypeId read above.
				int activationType = ((Integer) discountSchemeRow.get(aliasPrefix + "activation_type_domain_id")).intValue();
				int freeVendorArticleId = vendorArticleId;
				if (discountSchemeRow.get(aliasPrefix + "offer_vendor_article_id") != null) {
					freeVendorArticleId = ((Integer) discountSchemeRow.get(aliasPrefix + "offer_vendor_article_id")).intValue();
				}

				// Buy-X-get-N: the number of paying items plus the free ones, e.g. activation 2
				// and 1 free gives 3 rows' worth of items involved.
				if (activationType == DiscountScheme.ACTIVATION_TYPE_ARTICLE_QUANTITY) {
					int activationAmount = ((Number) discountSchemeRow.get(aliasPrefix + "activation_amount")).intValue();
					// This path reads activation_amount without a null check, so the scheme row
					// must carry it.
					int numInvolvedInScheme = activationAmount + (int)numFree;

					distributeGetNFreeScheme((int)numFree, freeVendorArticleId, numInvolvedInScheme, 0.0f, vendorArticleId, discountDesc, discountSchemeId,
							schemeVisiblityId, activationTypeId, trial, itemsInSet);
					applyDiscount = false; // discounts from now applied in loop within distributeScheme
				} else if (activationType == DiscountScheme.ACTIVATION_TYPE_ALWAYS_ACTIVE) {

					// Always-active: one qualifying item triggers it; when the free article is the
					// same (or unspecified) the free items come from the same rows, so they are
					// added to the involved count.
					int numInvolvedInScheme = 1; // getting 1 of x if a mix involved
					if (freeVendorArticleId == 0 || freeVendorArticleId == vendorArticleId)
						numInvolvedInScheme += (int)numFree; // inc get n free

					distributeGetNFreeScheme((int)numFree, freeVendorArticleId, numInvolvedInScheme, 0.0f, vendorArticleId, discountDesc, discountSchemeId,
							schemeVisiblityId, activationTypeId, trial, itemsInSet);
					applyDiscount = false; // discounts from now applied in loop within distributeScheme

				} else if (activationType == DiscountScheme.ACTIVATION_TYPE_TRANSACTION_PRICE) {

					// The spend threshold is read through intValue, so 25.50 becomes 25.0.
					float activationAmount = ((Number) discountSchemeRow.get(aliasPrefix + "activation_amount")).intValue();
					int numInvolvedInScheme = 0; // ignored for "Spend" activation type

					distributeGetNFreeScheme((int)numFree, freeVendorArticleId, numInvolvedInScheme, activationAmount, vendorArticleId, discountDesc, discountSchemeId,
							schemeVisiblityId, activationTypeId, trial, itemsInSet);
					applyDiscount = false; // discounts from now applied in loop within distributeScheme
				}
			} else if (offerType == DiscountScheme.OFFER_TYPE_MONEY_OFF_NEXT_PURCHASE) { // money off next purchase voucher
				// Voids earlier vouchers of this scheme so only the one added below remains.
				removeExistingSchemeVouchers(discountSchemeId);
				float numFreeVouchers = 1;
				if (activationTypeId == DiscountScheme.ACTIVATION_TYPE_ARTICLE_QUANTITY) {
					int activationAmount = ((Number) discountSchemeRow.get(aliasPrefix + "activation_amount")).intValue();
					// A zero or negative threshold skips the allocation but still adds the voucher
					// row below.
					if (activationAmount > 0) {
						int totItemsSoFar = calculateTotalItemsAcrossTransaction(vendorArticleId, row);
						// Whole qualifying groups, e.g. 7 items with activation 3 gives 2; the
						// value is not read after this point.
						numFreeVouchers = new BigDecimal(totItemsSoFar / activationAmount).intValue();
						// Passes 0 free and free article -1, which matches no row, so
						// distributeScheme only allocates paying items; trial is passed true so
						// the allocation lands in the trial column that the voucher row search
						// checks.
						distributeScheme(0, -1, activationAmount, 0.0f, vendorArticleId, discountDesc, discountSchemeId,
							schemeVisiblityId, DiscountScheme.OFFER_TYPE_MONEY_OFF_NEXT_PURCHASE, activationTypeId, true, itemsInSet);
					}
				} else if (activationTypeId == DiscountScheme.ACTIVATION_TYPE_TRANSACTION_PRICE) {
					// Spend vouchers keep the fractional threshold, unlike the get-N-free spend
					// path.
					float activationAmount = ((Number) discountSchemeRow.get(aliasPrefix + "activation_amount")).floatValue();
					if (activationAmount > 0) {
						// Whole multiples of the threshold, e.g. 55.00 spent against 25.00 gives
						// 2; only the allocation call that follows affects the table.
						numFreeVouchers = new BigDecimal(sumTotalSpendForDiscountScheme(discountSchemeId, offerType, 0) / activationAmount).intValue();
						distributeScheme(0, -1, 0, activationAmount, vendorArticleId, discountDesc, discountSchemeId,
							schemeVisiblityId, DiscountScheme.OFFER_TYPE_MONEY_OFF_NEXT_PURCHASE, activationTypeId, true, itemsInSet);
					}
				}
		
				// force-insert row
				String qtyText = "";
				// discount_amount is the voucher's value; it is passed to addToConsole and then
				// replaced with 0.00 on the row.
				float voucherAmount = discountAmnt;
				// Appended as a new last row, which is why the following writes target row count
				// minus 1.
				consoleTableModelContainer.addToConsole(VendorArticle.DEFAULT_VOUCHER_ID,
						voucherAmount, null, "Voucher: " + qtyText + discountDesc, false, Domain.VAT_CODE_T0,
						0.0f, Article.ARTICLE_TYPE_CREDIT_VOUCHER, true);

				// A trial voucher carries the negated id like any trial row.
				Integer dsId = new Integer(discountSchemeId);
				if (trial ) {
					dsId = new Integer (discountSchemeId*-1); // -ve to distinguish from actual scheme
				}
				// add discount scheme id
				if (consoleTable!=null) {
					// With a JTable present the id and price are written through the table at
					// fixed view column positions; otherwise the model column constants are used.
					consoleTable.setValueAt(dsId, consoleTableModelContainer.getConsoleTableModel().getRowCount()-1, 10);
					// set voucher to 0 because that is now irrelevant
					consoleTable.setValueAt(new BigDecimal(0).setScale(
							2, BigDecimal.ROUND_HALF_EVEN), consoleTableModelContainer.getConsoleTableModel().getRowCount()-1, 5);
				}else {
					// Zero price keeps the voucher from changing this receipt's total; only the
					// scheme id ties it to the scheme.
					consoleTableModelContainer.getConsoleTableModel().setValueAt(dsId, consoleTableModelContainer.getConsoleTableModel().getRowCount()-1, TransactionManager.COLUMN_DISCOUNT_SCHEME_ID);
					// set voucher to 0 because that is now irrelevant
					consoleTableModelContainer.getConsoleTableModel().setValueAt(new BigDecimal(0).setScale(
							2, BigDecimal.ROUND_HALF_EVEN), consoleTableModelContainer.getConsoleTableModel().getRowCount()-1, TransactionManager.COLUMN_QTY_PRICE);
				}
				applyDiscount = false;
			}
		}

		// Reached with a nonzero amount only when one was passed in, as restoreSchemeDiscount
		// does; discountQuantity is zero on that path, so no stock count changes.
		if (applyDiscount && discountAmount != 0) {
			applyDiscount(row, discountPercentage, discountAmount,
					discountDesc, Domain.DISCOUNT_TYPE_SCHEME,
					0, null,
					discountSchemeId, schemeVisiblityId,
					discountQuantity, false, trial, false);
		}
	}

	/**
	 * Computes a percentage discount for one item row, rounded per unit so that every unit carries
	 * the same cents. The quantity comes from the items column, replaced by the trial count and
	 * then by the scheme count when those are positive. The price includes discount rows already
	 * below the row.
	 */
	private float calculateDiscountAmount(int row, int discountPercentage) {
		// Raw line quantity; used only when neither allocation column is positive.
		int items = consoleTableModelContainer.getIntValueAt(row, TransactionManager.COLUMN_ITEMS);
		// NB need quantity which may have been altered by stock scheme already
		int schemeItems = consoleTableModelContainer.getIntValueAt(row, TransactionManager.COLUMN_ITEMS_USED_ON_SCHEME);
		int schemeTrialItems = consoleTableModelContainer.getIntValueAt(row, TransactionManager.COLUMN_ITEMS_USED_ON_TRIAL_SCHEME);
		// Scheme count is checked last, so it wins when both allocation columns are positive.
		if (schemeTrialItems > 0)
			items = schemeTrialItems; // test mode
		if (schemeItems > 0)
			items = schemeItems; // take actual line item as priority
		
		// Includes trial rows too, because the public overload passes no exclusions.
		float discountAmount = getQtyPriceIncludingDiscountsSoFar(row); // includes trial discounts
		
		// Per-unit share, then nudged down 0.001 and rounded up to cents, then multiplied back.
		// Example: 3 units totalling 29.99 at 10% gives 0.99967 per unit, 0.99867 after the nudge,
		// 1.00 rounded up, 3.00 in total, returned as -3.00.
		discountAmount = ((discountAmount/items)*discountPercentage)/100;
		// to fix rounding errors, do this...
		discountAmount = new BigDecimal(discountAmount-0.001).setScale(2, BigDecimal.ROUND_UP).floatValue();
		// achieved per item, now make discount cover all items by multiply by total items
		discountAmount = new BigDecimal(discountAmount * items).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
		
		// regular discounts in db will apply -ve; lets replicate that behaviour
		discountAmount = (-1)*discountAmount;
		return discountAmount;
	}

	/**
	 * Fixes the offer type to get N free for distributeScheme, whose loop then uses the free-item
	 * branch.
	 */
	private void distributeGetNFreeScheme(int numFreeToDistribute, int freeVendorArticleId, int numInvolvedInScheme,
			float requiredSpend, int involvedVendorArticleId, String discountDesc, int discountSchemeId,
			int schemeVisiblityId, int activationType, boolean trial, int numInSet) {
		distributeScheme(numFreeToDistribute, freeVendorArticleId, numInvolvedInScheme, requiredSpend, involvedVendorArticleId, discountDesc, discountSchemeId,
			schemeVisiblityId, DiscountScheme.OFFER_TYPE_GET_N_FREE, activationType, trial, numInSet);
	}
	
	/**
	 * Spreads one scheme over receipt rows. It first counts paying units into an allocation column
	 * until numInvolvedInScheme falls to the free count, or until the required spend is used up.
	 * Then it writes free-item discounts until numFreeToDistribute reaches zero. Each pass
	 * searches the next row afresh, because allocations change which rows still have quantity
	 * left.
	 */
	private void distributeScheme(int numFreeToDistribute, int freeVendorArticleId, int numInvolvedInScheme,
			float requiredSpend, int involvedVendorArticleId, String discountDesc, int discountSchemeId,
			int schemeVisiblityId, int offerType, int activationType, boolean trial, int numInSet) {

		// Zero means the free item is the qualifying article itself; the voucher caller passes -1,
		// which matches no row, so nothing is given free.
		if (freeVendorArticleId == 0)
			freeVendorArticleId = involvedVendorArticleId; // if free is not specified then free is same as in set

		// spend-based schemes are distributed across the articles registered for the scheme
		Vector vendorArticlesInScheme = null;
		// Spend-based schemes search rows among the scheme's registered articles; if that lookup
		// fails the error is reported and the search falls back to the single involved article.
		if (activationType == DiscountScheme.ACTIVATION_TYPE_TRANSACTION_PRICE) {
			try {
				vendorArticlesInScheme = getPersistenceManager().getDiscountScheme().getVendorArticlesInDiscountScheme(discountSchemeId);
			}
			catch (Exception e) {
				handleException(e);
			}
		}

		// Counts units toward the current article set in the spend branch.
		int distributeCount = 0;
		float spendCumm = 0;
		// Starts member tracking afresh for this distribution.
		uniqueArticleSetItems = new ArrayList();
		// Counts passes on which the next-row search returned the same row again; the loop stops
		// after 20 such passes.
		int bestRowLoopCounter = 0;
		int articleRow=0;
		// While paying units or spend remain, search the qualifying article; once only free units
		// remain, search the free article.
		if (numInvolvedInScheme > numFreeToDistribute || requiredSpend > 0) {
			if (vendorArticlesInScheme == null) {
				articleRow = this.findNextGetNFreeRow(involvedVendorArticleId);
			} else {
				articleRow = findNextRow(vendorArticlesInScheme, discountSchemeId, offerType, freeVendorArticleId);
			}
		} else {
			articleRow = findNextGetNFreeRow(freeVendorArticleId);
		}

		// Continues while a row exists and any of involved count, spend or free count is still
		// positive.
		while (bestRowLoopCounter < 20 && // need to limit max cycles in case block set repeatedly tried and continued
				articleRow != -1 &&
				(numInvolvedInScheme > 0 || requiredSpend > 0 || numFreeToDistribute > 0)) {

			// Discount rows contribute nothing but still count as a pass before the next search.
			if (!isDiscountRow(articleRow)) {
				int distVendorArticleId = consoleTableModelContainer.getIntValueAt(articleRow, TransactionManager.COLUMN_VENDOR_ARTICLE_ID);
				// Spend schemes accept any row the search returns, since that search is already
				// limited to the scheme's articles.
				if (distVendorArticleId == involvedVendorArticleId || distVendorArticleId == freeVendorArticleId || activationType == DiscountScheme.ACTIVATION_TYPE_TRANSACTION_PRICE) {
					// allocate across regular discount scheme
					int alreadyAllocated = consoleTableModelContainer.getIntValueAt(articleRow, TransactionManager.COLUMN_ITEMS_USED_ON_SCHEME)
							+ consoleTableModelContainer.getIntValueAt(articleRow, TransactionManager.COLUMN_ITEMS_USED_ON_TRIAL_SCHEME);
					// The two allocation columns are summed and taken as a magnitude, so a
					// negative total still reduces what is left.
					if(alreadyAllocated<0){
						alreadyAllocated = alreadyAllocated * (-1);
					}
					
					int articleQuantity = consoleTableModelContainer.getIntValueAt(articleRow, TransactionManager.COLUMN_ITEMS);
					// Units on this row not yet claimed by any scheme, e.g. 5 items with 2
					// allocated leaves 3.
					int availableQty = articleQuantity-alreadyAllocated;

					// involvedQty is later capped by paying units still needed, availableQty by
					// free units still owed.
					int involvedQty = availableQty;

					// The free branch gives away at most the number of free units still owed.
					if (availableQty > numFreeToDistribute)
						availableQty = numFreeToDistribute;
					if (involvedQty > numInvolvedInScheme)
						involvedQty = numInvolvedInScheme;

					// Paying phase: allocate at most involved minus free. Buy 2 get 1: involved 3,
					// free 1, so 2 units are claimed from a row with 5 available; involved drops
					// to 1, equal to free, and the next search switches to the free article.
					if (numInvolvedInScheme > numFreeToDistribute) {
						// otherwise gets free + involved 
						int maxInvolved = numInvolvedInScheme - numFreeToDistribute;
						if (involvedQty > maxInvolved)
							involvedQty = maxInvolved;
						// Reduced before the write so the next pass sees the new requirement.
						numInvolvedInScheme -= involvedQty;

						// allocate across regular discount scheme
						if (!trial) {
							// Real runs count into the used-on-scheme column; trials count into
							// the trial column that ranking later restores.
							consoleTableModelContainer.getConsoleTableModel().setValueAt(new Integer(involvedQty + consoleTableModelContainer.getIntValueAt(articleRow, TransactionManager.COLUMN_ITEMS_USED_ON_SCHEME)),
								articleRow, TransactionManager.COLUMN_ITEMS_USED_ON_SCHEME);
						} else {
							consoleTableModelContainer.getConsoleTableModel().setValueAt(new Integer(involvedQty + consoleTableModelContainer.getIntValueAt(articleRow, TransactionManager.COLUMN_ITEMS_USED_ON_TRIAL_SCHEME)),
								articleRow, TransactionManager.COLUMN_ITEMS_USED_ON_TRIAL_SCHEME);
						}

					} else if (requiredSpend > 0) {

						// Recomputed from the full row because availableQty was capped to the free
						// count above.
						availableQty = articleQuantity-alreadyAllocated;
						// Unit price after discounts already on the row.
						float unitPrice = getQtyPriceIncludingDiscountsSoFar(articleRow) / articleQuantity;
						involvedQty = 0;
						// Each unit adds its price; each complete set lowers the remaining spend.
						// Required 20.00 at 7.50 per unit with numInSet 1: after 1 unit 12.50,
						// after 2 5.00, after 3 -2.50 and it stops with 3 units claimed. If
						// numInSet is 0, no set ever completes, so no spend is subtracted and no
						// units are claimed.
						for (int i=0; i < availableQty; i++) {
							distributeCount++;
							// spendCumm adds each unit price in full, cents included.
							spendCumm += unitPrice;
							if (distributeCount == numInSet) {
								// reached end of ArticleSet
								involvedQty++;
								requiredSpend -= spendCumm;
								spendCumm = 0;
								distributeCount = 0;
								uniqueArticleSetItems = new ArrayList();
							}
							// Stops claiming units as soon as the threshold is met, leaving the
							// rest of the row for other schemes.
							if (requiredSpend <= 0)
								break;
						}
						// allocate across regular discount scheme
						if (!trial) {
							consoleTableModelContainer.getConsoleTableModel().setValueAt(new Integer(involvedQty + consoleTableModelContainer.getIntValueAt(articleRow, TransactionManager.COLUMN_ITEMS_USED_ON_SCHEME)),
									articleRow, TransactionManager.COLUMN_ITEMS_USED_ON_SCHEME);
						} else {
							consoleTableModelContainer.getConsoleTableModel().setValueAt(new Integer(involvedQty + consoleTableModelContainer.getIntValueAt(articleRow, TransactionManager.COLUMN_ITEMS_USED_ON_TRIAL_SCHEME)),
								articleRow, TransactionManager.COLUMN_ITEMS_USED_ON_TRIAL_SCHEME);
						}

					} else { // apply discount immediately

						// Excludes earlier get-N-free rows from the price so an item is not valued
						// after it was already made partly free.
						float distQtyPrice =  getQtyPriceIncludingDiscountsSoFar(articleRow, new Vector(), false);
						float distUnitPrice = distQtyPrice / articleQuantity;

						// Example: 3 units totalling 12.00 with 1 free unit owed gives -4.00.
						float distDiscountAmount = (availableQty * distUnitPrice)*-1;
						// A zero amount (no units left on the row) changes no counters; the loop
						// then moves on through the row search or the 20-pass limit.
						if (distDiscountAmount != 0) {
							numFreeToDistribute -= availableQty;
							numInvolvedInScheme -= availableQty;

							// Counting availableQty into the used column makes this row's
							// remaining quantity drop, so the free-article search skips it once
							// exhausted.
							applyDiscount(articleRow, 0, distDiscountAmount,
									discountDesc, Domain.DISCOUNT_TYPE_SCHEME,
									0, null,
									discountSchemeId, schemeVisiblityId,
									availableQty, false, trial, false);
						}
					}
				}
			}

			// Kept to detect a search that keeps returning the same row.
			int origRow = articleRow;

			// Same choice of search as before the loop, re-evaluated with the updated counters.
			if (numInvolvedInScheme > numFreeToDistribute || requiredSpend > 0) {
				if (vendorArticlesInScheme == null) {
					articleRow = this.findNextGetNFreeRow(involvedVendorArticleId);
				} else {
					articleRow = findNextRow(vendorArticlesInScheme, discountSchemeId, offerType, freeVendorArticleId);
				}
			} else {
				articleRow = findNextGetNFreeRow(freeVendorArticleId);
			}

			// Only unchanged results count, so a long receipt can still be walked row by row.
			if (articleRow == origRow)
				bestRowLoopCounter++;
		}
	}

	
	/**
	 * Public form: includes every discount row below, including trial and free-item rows, at rate
	 * 1.
	 */
	public float getQtyPriceIncludingDiscountsSoFar(int row) {
		return getQtyPriceIncludingDiscountsSoFar(row, new Vector(), true, 1.0f);
	}
	
	/**
	 * Same as above, but each part is converted by exchangeRate and rounded to cents before
	 * summing.
	 */
	public float getQtyPriceIncludingDiscountsSoFar(int row, float exchangeRate) {
		return getQtyPriceIncludingDiscountsSoFar(row, new Vector(), true, exchangeRate);
	}
	
	/**
	 * Internal form used where earlier free-item rows must be left out.
	 */
	private float getQtyPriceIncludingDiscountsSoFar(int row, Vector excludeDiscountSchemeId, boolean includeFreeItems) {
		return getQtyPriceIncludingDiscountsSoFar(row, excludeDiscountSchemeId, includeFreeItems, 1.0f);
	}

	/**
	 * Get the current quantity-price, including subsequent discount rows. If an array containing
	 * discount schemes IDs to exclude is supplied, then those discounts will not be added to the price.
	 * If includeFreeItems is false then any items which were made free by a discount scheme will be excluded.
	 * This is used to calculate the price per item to be distributed among items for a scheme which gives away
	 * something for free.
	 * 
	 * @param row
	 * @param excludeDiscountSchemeId
	 * @param includeFreeItems
	 * @return
	 */
	
	@SuppressWarnings("unchecked")
	private float getQtyPriceIncludingDiscountsSoFar(int row, Vector excludeDiscountSchemeId, boolean includeFreeItems, float exchangeRate) {
		// Starts from items times unit price, not from the stored quantity price, so the item
		// cell's own adjustments are ignored; then adds each discount row below. Example: 2 units
		// at 10.00 with rows -2.00 and -1.00 gives 17.00.
		float qtyPrice = (consoleTableModelContainer.getIntValueAt(row, TransactionManager.COLUMN_ITEMS) *
				consoleTableModelContainer.getFloatValueAt(row, TransactionManager.COLUMN_UNIT_PRICE));

		// apply exchange rate
		if (exchangeRate != 1.0f) {
			// Rounded per part, so the converted total can differ by a cent from converting the
			// final sum.
			qtyPrice = new BigDecimal(qtyPrice * exchangeRate).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
		}
		
		// Stops at the first non-discount row or the end of the table.
		int discountRow = row+1;
		while (discountRow < consoleTableModelContainer.getConsoleTableModel().getRowCount() &&
				isDiscountRow(discountRow)) {
			
			int dsId = consoleTableModelContainer.getIntValueAt(discountRow, TransactionManager.COLUMN_DISCOUNT_SCHEME_ID);
			// Trial rows store negated ids; they are made positive so exclusions and offer-type
			// lookups treat them as their scheme.
			if (dsId < 0)
				dsId = dsId*-1; // accept -ve as same scheme here
			
			boolean include = true;
			// Looks the scheme up in the database once per discount row; a manual row (id 0) has
			// no scheme and stays included.
			if (!includeFreeItems) {
				// check if free item and exclude
				try {
					int offerType = 0;
					// A failed lookup is reported and the row stays included.
					if (dsId != 0)
						offerType = ((Integer)getPersistenceManager().getDiscountScheme().getRow(dsId).get(getPersistenceManager().getDiscountScheme().getAlias() + "." + "offer_type_domain_id")).intValue();
					if (offerType == DiscountScheme.OFFER_TYPE_GET_N_FREE)
						include = false;
				} catch (SQLException sqle) {
					handleException(sqle);
				}
			}
			
			// Exclusions are matched against the positive id.
			if (include && !excludeDiscountSchemeId.contains(new Integer(dsId))) {
				float discAmount = consoleTableModelContainer.getFloatValueAt(discountRow, TransactionManager.COLUMN_QTY_PRICE);
				// apply exchange rate
				if (exchangeRate != 1.0f) {
					discAmount = new BigDecimal(discAmount * exchangeRate).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
				}
				qtyPrice += discAmount;
			}
			discountRow++;
		}
		// Can be negative, e.g. when a return row or a price correction brings the line below
		// zero.
		return qtyPrice;
	}
	
	
	/**
	 * Returns the description text of each discount row directly under the given row, in table
	 * order; empty when the next row is an item row or the row is last.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList getDiscountDesctiptions(int row) {
		ArrayList descriptions = new ArrayList();
		
		int discountRow = row+1;
		while (discountRow < consoleTableModelContainer.getConsoleTableModel().getRowCount() &&
				isDiscountRow(discountRow)) {
			
			descriptions.add(consoleTableModelContainer.getStringValueAt(discountRow, TransactionManager.COLUMN_DESCRIPTION));
			discountRow++;
		}
		return descriptions;
	}
	

	/**
	 * Clears the trial column on every item row of one article, which makes them eligible again
	 * for findNextAvailableRow; discount rows are left alone.
	 */
	private void clearTrialDiscountFlag(int vendorArticleId) {
		for (int row = 0; row < consoleTableModelContainer.getConsoleTableModel().getRowCount(); row++) {
			if (!isDiscountRow(row)){
				int vaId = consoleTableModelContainer.getIntValueAt(row, TransactionManager.COLUMN_VENDOR_ARTICLE_ID);
				if (vaId == vendorArticleId)
					consoleTableModelContainer.getConsoleTableModel().setValueAt(null, row, TransactionManager.COLUMN_ITEMS_USED_ON_TRIAL_SCHEME);
			}
		}
	}
	
	/**
	 * Clears the trial column on every item row; used between scheme phases so markers from one
	 * phase do not block the next.
	 */
	private void clearAllTrialDiscountFlags() {

		for (int row = 0; row < consoleTableModelContainer.getConsoleTableModel().getRowCount(); row++) {
			if (!isDiscountRow(row))
				consoleTableModelContainer.getConsoleTableModel().setValueAt(null, row, TransactionManager.COLUMN_ITEMS_USED_ON_TRIAL_SCHEME);
		}
	}

	/**
	 * Trial mode of the method below; the scheme id argument is ignored in that mode.
	 */
	private void removeAllTrialDiscountRows(int vendorArticleId) {
		removeAllDiscountRows(vendorArticleId, 0, true);
	}

	/**
	 * Walks the whole table and treats each discount row as belonging to the item row above it.
	 * Trial mode removes discount rows with negative ids and clears the scheme id and trial column
	 * on the article's rows. Otherwise it removes discount rows of the given scheme (any scheme
	 * when 0) and clears the scheme id on matching item rows.
	 */
	@SuppressWarnings("unused")
	private void removeAllDiscountRows(int vendorArticleId, int discountSchemeId, boolean trial) {

		// Carried over discount rows so they are judged by their item's article; rows before the
		// first item row keep the value 0.
		int vaId = 0;
		// After a removeRow the index is stepped back so the row that moved up is examined.
		for (int row = 0; row < consoleTableModelContainer.getConsoleTableModel().getRowCount(); row++) {
			if (!isDiscountRow(row))
				vaId = consoleTableModelContainer.getIntValueAt(row, TransactionManager.COLUMN_VENDOR_ARTICLE_ID);
			// Only rows in groups of the requested article are touched.
			if (vaId == vendorArticleId) {
				// Non-trial mode: discountSchemeId 0 acts as "every scheme".
				if (!trial) {
					if (discountSchemeId == 0 || consoleTableModelContainer.getIntValueAt(row, TransactionManager.COLUMN_DISCOUNT_SCHEME_ID) == discountSchemeId) {

						// reset
						if (isDiscountRow(row)) {
							consoleTableModelContainer.getConsoleTableModel().removeRow(row);
							row--;
						} else {
							consoleTableModelContainer.getConsoleTableModel().setValueAt(null, row, TransactionManager.COLUMN_DISCOUNT_SCHEME_ID);
						}
					}
				} else {

					// Positive-id rows in the group are kept; only trial rows go.
					if (isDiscountRow(row)) {
						if (consoleTableModelContainer.getIntValueAt(row, TransactionManager.COLUMN_DISCOUNT_SCHEME_ID) < 0) {
							// remove if trial
							consoleTableModelContainer.getConsoleTableModel().removeRow(row);
							row--;
						}
					} else {
						consoleTableModelContainer.getConsoleTableModel().setValueAt(null, row, TransactionManager.COLUMN_DISCOUNT_SCHEME_ID);
					}
					// reset
					consoleTableModelContainer.getConsoleTableModel().setValueAt(null, row, TransactionManager.COLUMN_ITEMS_USED_ON_TRIAL_SCHEME);
				}
			}
		}
	}
	
	/**
	 * Removes every scheme-created row so a pass can start over: voucher rows with a scheme id,
	 * and discount rows with any nonzero scheme id, trial rows included. Manual discounts (scheme
	 * id 0) stay. On every other row it clears the scheme id and both allocation columns.
	 */
	public void removeAllDiscountRows() {
		for (int row = 0; row < consoleTableModelContainer.getConsoleTableModel().getRowCount(); row++) {
			int vaId = consoleTableModelContainer.getIntValueAt(row, TransactionManager.COLUMN_VENDOR_ARTICLE_ID);

			// A voucher row with scheme id 0 is not removed here and falls through to the clearing
			// branch.
			if (vaId == VendorArticle.DEFAULT_VOUCHER_ID &&
					consoleTableModelContainer.getIntValueAt(row, TransactionManager.COLUMN_DISCOUNT_SCHEME_ID) != 0) { // 6 => Voucher
				// remove scheme vouchers
				consoleTableModelContainer.getConsoleTableModel().removeRow(row);
				row--;
			} else if (isDiscountRow(row)) {
				// only scheme discount rows are removed; manual discounts have no scheme id
				if (consoleTableModelContainer.getIntValueAt(row, TransactionManager.COLUMN_DISCOUNT_SCHEME_ID) != 0) {
					// Index stepped back after removal so the row that moved up is checked.
					consoleTableModelContainer.getConsoleTableModel().removeRow(row);
					row--;
				}
			} else {
				// Resetting both allocation columns frees every unit for the coming pass.
				consoleTableModelContainer.getConsoleTableModel().setValueAt(null, row, TransactionManager.COLUMN_DISCOUNT_SCHEME_ID);
				consoleTableModelContainer.getConsoleTableModel().setValueAt(null, row, TransactionManager.COLUMN_ITEMS_USED_ON_SCHEME);
				consoleTableModelContainer.getConsoleTableModel().setValueAt(null, row, TransactionManager.COLUMN_ITEMS_USED_ON_TRIAL_SCHEME);
			}
		}
	}

	/**
	 * Voids every voucher row tied to this scheme, real or trial, through the container's voidRow;
	 * other rows are untouched.
	 */
	public void removeExistingSchemeVouchers(int discountSchemeId) {
		for (int i = 0; i < consoleTableModelContainer.getConsoleTableModel().getRowCount(); i++) {
			int dsId = consoleTableModelContainer.getIntValueAt(i, TransactionManager.COLUMN_DISCOUNT_SCHEME_ID);
			int vaId = consoleTableModelContainer.getIntValueAt(i, TransactionManager.COLUMN_VENDOR_ARTICLE_ID);
			// Trial vouchers store the negated id, hence the second comparison.
			if ((dsId == discountSchemeId || dsId*-1 == discountSchemeId) && vaId == VendorArticle.DEFAULT_VOUCHER_ID)
				consoleTableModelContainer.voidRow(i);
		}
	}
	
	
	
	
	/**
	 * Average price per unit of one article over the whole receipt, discounts included and returns
	 * left out.
	 */
	public float calculatePricePerItemAcrossTransaction(int vendorArticleId) {
		return calculatePricePerItemAcrossTransaction(vendorArticleId,
				consoleTableModelContainer.getConsoleTableModel().getRowCount()-1);
	}
	
	/**
	 * Total discounted spend divided by units still unallocated; returns count as zero units and
	 * their rows add no spend.
	 */
	public float calculatePricePerItemAcrossTransaction(int vendorArticleId, int upToRow) {
		int totalItems = calculateTotalItemsAcrossTransaction(vendorArticleId, upToRow, false);
		float totalPrice = calculateTotalPriceAcrossTransaction(vendorArticleId, upToRow, false);
		return totalPrice/totalItems;
	}
	
	/**
	 * Includes returns, so a return row lowers the count.
	 */
	private int calculateTotalItemsAcrossTransaction(int vendorArticleId, int upToRow) {
		return calculateTotalItemsAcrossTransaction(vendorArticleId, upToRow, true);
	}
	
	/**
	 * For an article set the number of complete sets is the smallest member count, counted by
	 * original ids because members show the set id during a pass. Three tea and two sugar give 2.
	 */
	private int calculateTotalItemsAcrossTransaction(int vendorArticleId, int upToRow, boolean includeReturns) {
		
		// for an ArticleSet the number of complete sets is limited by
		// the member with the smallest quantity.
		
		boolean isArticleSet = this.isArticleSet(vendorArticleId);
		// isArticleSet is only true during a pass, so outside one every id is counted as a plain
		// article.
		if (isArticleSet) {
			ArrayList members = this.getArticleSetMembers(vendorArticleId);
			int minQty = 0;
			for (int i=0; i < members.size(); i++) {
				int memberVaId = ((Integer)members.get(i)).intValue();
				// Members are matched on the original-id column, which holds each member's own id
				// while the visible id is the set's.
				int memberQty = calculateTotalItemsAcrossTransaction(memberVaId, upToRow, includeReturns, true);
				if (i == 0 || memberQty < minQty) {
					minQty = memberQty;
				}
			}
			// Zero when the set has no members.
			return minQty;
		} else {
			return calculateTotalItemsAcrossTransaction(vendorArticleId, upToRow, includeReturns, false);
		}
	}
	
	/**
	 * Sums items minus allocated units (scheme plus trial, as a magnitude) over rows 0 to upToRow.
	 * A row of 5 with 2 allocated adds 3. With includeReturns false a negative quantity counts as
	 * 0, while its allocation is still subtracted.
	 */
	private int calculateTotalItemsAcrossTransaction(int vendorArticleId, int upToRow, boolean includeReturns, boolean useOrigVaId) {
		int totalQuantity = 0;
		for (int i = 0; i <= upToRow; i++) {
			int vaId = 0;
			// Chooses which id column identifies the article: visible id or original member id.
			if (!useOrigVaId)
				vaId = consoleTableModelContainer.getIntValueAt(i, TransactionManager.COLUMN_VENDOR_ARTICLE_ID);
			else 
				vaId = consoleTableModelContainer.getIntValueAt(i, TransactionManager.COLUMN_ORIG_VENDOR_ARTICLE_ID);
			// Discount rows are matched only if their article cell reads as this id.
			if (vaId == vendorArticleId) {
				// subtract any stock items allocated to other discount
				int temp = consoleTableModelContainer.getIntValueAt(i, TransactionManager.COLUMN_ITEMS_USED_ON_SCHEME) +
						consoleTableModelContainer.getIntValueAt(i, TransactionManager.COLUMN_ITEMS_USED_ON_TRIAL_SCHEME);
				if(temp < 0){
					temp=temp*(-1);
				}
				int items = consoleTableModelContainer.getIntValueAt(i, TransactionManager.COLUMN_ITEMS);
				// Returns skipped only in the count used for price per item.
				if (!includeReturns && items < 0)
					items = 0;
				// Allocation is subtracted even when items was set to 0 above.
				totalQuantity += items - temp;
			}
		}
		return totalQuantity;
	}
	
	/**
	 * Includes returns; used for the spend figure passed to the scheme lookup.
	 */
	private float calculateTotalPriceAcrossTransaction(int vendorArticleId, int upToRow) {
		return calculateTotalPriceAcrossTransaction(vendorArticleId, upToRow, true);
	}
	
	/**
	 * Sums each matching row's price after its discount rows; with includeReturns false, rows with
	 * negative quantity add nothing.
	 */
	private float calculateTotalPriceAcrossTransaction(int vendorArticleId, int upToRow, boolean includeReturns) {

		float totalSpend = 0;
		for (int row = 0; row <= upToRow; row++) {
			int vaId = consoleTableModelContainer.getIntValueAt(row, TransactionManager.COLUMN_VENDOR_ARTICLE_ID);
			if (vaId == vendorArticleId) {
				int items = consoleTableModelContainer.getIntValueAt(row, TransactionManager.COLUMN_ITEMS);
				// Zero-quantity rows still count, since only negative rows are skipped.
				if (includeReturns || items >= 0) {
					totalSpend += getQtyPriceIncludingDiscountsSoFar(row);
				}
			}
		}
		return totalSpend;
	}

	/**
	 * Applies all discount schemes to the console, followed by the V2 schemes.
	 */
	public Vector applyAllDiscountSchemes() {

		// applyAllDiscountSchemes(Connection) runs the V2 pass as well.
		return applyAllDiscountSchemes(null);
	}

	/**
	 * Runs the full first-set pass without collecting scheme names, so the returned vector is
	 * always null, then runs the V2 pass. The connection may be null, in which case the lookups
	 * receive null.
	 */
	@SuppressWarnings("unchecked")
	public Vector applyAllDiscountSchemes(Connection conn) {
		boolean debugTest = false; // debug switch

		Vector vectorToReturn = null;
		// -1 means no article to collect scheme names for; stock allocations are passed as null.
		vectorToReturn = applyAllDiscountSchemes(conn, -1, null);
		
		
		// debugTest is fixed false, so the V2 pass always follows.
		if(!debugTest)
			applyDiscountV2Schemes();
		// Null here, because nothing is collected when no article is targeted.
		return vectorToReturn;
	}

	/**
	 * Applies all discount schemes and returns the schemes found for the given vendor article
	 * (or null when none).
	 * 
	 * @param vendorArticleIdToGetSchemesListFor
	 * @param stockAllocations
	 * @return
	 */
	public Vector applyAllDiscountSchemes(int vendorArticleIdToGetSchemesListFor, Hashtable stockAllocations) {
		// Uses the persistence manager's connection; returns the names of schemes found for the
		// requested article, or null when there are none.
		Vector vectorToReturn = applyAllDiscountSchemes(getPersistenceManager().getConnection(), vendorArticleIdToGetSchemesListFor, stockAllocations);
		applyDiscountV2Schemes();
		
		return vectorToReturn;
	}
	
	/**
	 * V2 passes in a fixed order: article-based always-active fixed-price schemes, then
	 * range-based schemes, then the transaction-level discount, each only when the database
	 * reports such schemes exist. The subtotal is recalculated once at the end.
	 */
	private void applyDiscountV2Schemes(){
		
		ArrayList<Pair> activationTypeIdAndOfferTypeIdPairs = new ArrayList<Pair>();
		// Only always-active fixed-price article schemes are considered in the first pass.
		Pair pair3 = new Pair(DiscountScheme.ACTIVATION_TYPE_ALWAYS_ACTIVE, DiscountScheme.OFFER_TYPE_FIXED_PRICE);
		activationTypeIdAndOfferTypeIdPairs.add(pair3);
		if (getPersistenceManager().getDiscountScheme().isDiscountV2SchemesExist(getPersistenceManager().getConnection(), DiscountScheme.SCHEME_TYPE_ARTICLE_BASED_SCHEME, activationTypeIdAndOfferTypeIdPairs))
		{
			this.applyDiscountV2Schemes(getPersistenceManager().getConnection(), DiscountScheme.SCHEME_TYPE_ARTICLE_BASED_SCHEME, activationTypeIdAndOfferTypeIdPairs, null);
		}
				
		// The range pass receives no activation/offer pair list.
		activationTypeIdAndOfferTypeIdPairs = null;
		// Range schemes are applied after article schemes, so their discounted unit prices already
		// include the article discounts.
		if (getPersistenceManager().getDiscountScheme().isDiscountV2SchemesExist(getPersistenceManager().getConnection(), DiscountScheme.SCHEME_TYPE_RANGE_BASED_SCHEME, null))
		{
			this.applyDiscountV2Schemes(getPersistenceManager().getConnection(), DiscountScheme.SCHEME_TYPE_RANGE_BASED_SCHEME, null, null);
		}
		
		// The transaction-level discount runs last, after all line discounts are in place.
		if (getPersistenceManager().getDiscountScheme().isDiscountV2SchemesExist(getPersistenceManager().getConnection(), DiscountScheme.SCHEME_TYPE_TRANSACTION_BASED_SCHEME, null))
		{
			this.applyTransactionDiscount();
		}
		
		// Refreshes the subtotal after all V2 rows are added.
		consoleTableModelContainer.calculateSubTotal(); // Update the Subtotal

	}
	
	/**
	 * Applies one promotional-code scheme by id: only article-based percentage schemes activated
	 * by a promotional code (repeatable or once-only) are considered. The transaction discount and
	 * the subtotal follow.
	 */
	public void applyArticleBasedPromotionalCodeDiscountScheme(Integer discountSchemeIdToApplyDiscount) {
		ArrayList<Pair> activationTypeIdAndOfferTypeIdPairs = new ArrayList<Pair>();
		Pair pair1 = new Pair(DiscountScheme.ACTIVATION_TYPE_PROMOTIONAL_CODE, DiscountScheme.OFFER_TYPE_DISCOUNT_PERCENTAGE);
		activationTypeIdAndOfferTypeIdPairs.add(pair1);
		Pair pair2 = new Pair(DiscountScheme.ACTIVATION_TYPE_PROMOTIONAL_CODE_ONCE_ONLY, DiscountScheme.OFFER_TYPE_DISCOUNT_PERCENTAGE);
		activationTypeIdAndOfferTypeIdPairs.add(pair2);
		// Unlike the automatic pass, no existence check is made before the article pass.
		this.applyDiscountV2Schemes(getPersistenceManager().getConnection(), DiscountScheme.SCHEME_TYPE_ARTICLE_BASED_SCHEME, activationTypeIdAndOfferTypeIdPairs, discountSchemeIdToApplyDiscount);
		
		
		if (getPersistenceManager().getDiscountScheme().isDiscountV2SchemesExist(getPersistenceManager().getConnection(), DiscountScheme.SCHEME_TYPE_TRANSACTION_BASED_SCHEME, null))
		{
			this.applyTransactionDiscount();
		}
		
		consoleTableModelContainer.calculateSubTotal(); // Update the Subtotal

	}
	
	/**
	 * Picks the highest transaction tier whose threshold the subtotal reaches. The subtotal leaves
	 * out products excluded from schemes, and the result holds amount, scheme id, description and
	 * percentage. Tiers 50→5% and 100→10% with subtotal 75 give amount 3.75 at 5%. Null when below
	 * the first tier or on any error.
	 */
	protected Quad getTransactionDiscountAmountAfterApplyTransactionDiscountSchemes() {
		Quad quad = null;
		try {
			// Tier rows are read by column name: activation_amount, discount_percentage,
			// discount_scheme_id and description.
			DataTable discountDetails = DiscountScheme.getTransactionDiscountDetails(getPersistenceManager().getConnection());
			// Products excluded from discount schemes are left out of the base.
			Float subTotal = consoleTableModelContainer.getSubTotalExcludeProductExcludedFromDiscountScheme();
			Integer rowNumberToApplyDiscount = null;
			// Stops at the first tier above the subtotal, so tiers must come in ascending
			// threshold order for the highest reached tier to be chosen.
			for (int i = 0; i < discountDetails.getRowCount(); i++) {
				DataRow row = discountDetails.getRow(i);
				Float activationAmount = new Float(row.getItemAsString("activation_amount"));
				// activation_amount is parsed from its string form on each tier.
				if (subTotal >= activationAmount) {
					rowNumberToApplyDiscount = i;
				} else {
					break;
				}
			}
			// Null when even the first tier was not reached.
			if (rowNumberToApplyDiscount != null) {
				DataRow row = discountDetails.getRow(rowNumberToApplyDiscount);
				Integer discountPercentage = row.getItemAsInteger("discount_percentage");
				// Amount is subtotal times percentage over 100, computed in float.
				quad = new Quad(subTotal * discountPercentage / 100, row.getItemAsInteger("discount_scheme_id"), row.getItemAsString("description"), discountPercentage);					
			}			
		} catch (Exception e) {
			// Errors are printed and logged; the caller receives null.
			e.printStackTrace();
			ExceptionManager.writeToErrorLog(e);
		}
		return quad;
	}
	
	/**
	 * Two phases: gather, then apply. First, for each item row that is neither discount nor
	 * voucher, pick one applicable scheme and add the row to that scheme's processor, valued at
	 * its unit price after existing discounts. Then let each processor apply its scheme.
	 * Processors shift the stored row numbers of unfinished processors as rows are inserted.
	 */
	@SuppressWarnings("unchecked")
	private void applyDiscountV2Schemes(Connection conn, int discountSchemeTypeDomainId, ArrayList<Pair> activationTypeIdAndOfferTypeIdPairs, Integer discountSchemeIdToApplyDiscount){
		try {
			//Get all items info in a hashmap based on its associated discount scheme
			//For example:
			//discountSchemeId1 => discount scheme info 1, vendor article id 1234 ... etc.
			//					   discount scheme info 1, vendor article id 1235 ... etc.
			//discountSchemeId2 => discount scheme info 2, vendor article id 5678 ... etc.
			//					   discount scheme info 2, vendor article id 9876 ... etc.

			HashMap<Integer, DiscountV2Processor> activeRangeSchemeIdAndProcessor = new HashMap<Integer, DiscountV2Processor>();
			// Row numbers stored in processors refer to the table as it stands during this scan.
			for (int row = 0; row < consoleTableModelContainer.getConsoleTableModel().getRowCount(); row++) {
				// Voucher rows are skipped because they are not priced goods.
				if (!isDiscountRow(row)&& !isVoucherRow(row)) {
					Integer vaId = new Integer(consoleTableModelContainer.getIntValueAt(row, TransactionManager.COLUMN_VENDOR_ARTICLE_ID));
					// Scheme lookup per item row, with the current tree root as brochure root.
					DataTable discountSchemes = this.getApplicableDiscountV2Schemes(conn, 
													this.getCurrentVendorArticleTreeRoot()
													, vaId
													,discountSchemeTypeDomainId
													, activationTypeIdAndOfferTypeIdPairs);
					
					// Only apply discount scheme if the product is not a product excluded from discount scheme
					if (discountSchemes.getRowCount() > 0 && !ListClassClsfn.isExcludedFromDiscountScheme(conn, vaId)) {
						
						// Shared by every row assigned to the same scheme id.
						DiscountV2Processor rangeDiscountProcessor = null;

						DataRow discountDetailRow = null;
						// With a requested id only that scheme is used, and rows without it are
						// left out; otherwise the first applicable scheme wins.
						if (discountSchemeIdToApplyDiscount != null) {
							//apply discount scheme for a particular product based on discountSchemeIdToApplyDiscount
							for (int i = 0; i < discountSchemes.getRowCount(); i++) {
								if (discountSchemes.getRow(i).getItemAsInteger("discount_scheme_id").equals(discountSchemeIdToApplyDiscount)) {
									discountDetailRow = discountSchemes.getRow(i);
									break;
								}
							}
							//if no scheme found, set it as null , it will not be processed
						} else {
							//just select the first one
							discountDetailRow = discountSchemes.getRow(0);
						}
						// Null when the requested scheme does not apply to this row's article.
						if (discountDetailRow != null) {
							Integer schemeId = discountDetailRow.getItemAsInteger("discount_scheme_id");
							// The first row of a scheme creates its processor from that row's
							// scheme columns.
							if (!activeRangeSchemeIdAndProcessor.containsKey(schemeId)) {
								// Offer amount is the percentage when present, otherwise the fixed
								// amount, otherwise 0.
								Double offerAount = Double.parseDouble("0");
								// Offer type is parsed from its string form.
								Integer offerType = Integer.parseInt(discountDetailRow.getItemAsString("OFFER_TYPE_DOMAIN_ID"));
								if (discountDetailRow.getItem("DISCOUNT_PERCENTAGE") != null) {
									offerAount = Double.parseDouble(discountDetailRow.getItemAsString("DISCOUNT_PERCENTAGE"));
								} else if (discountDetailRow.getItem("DISCOUNT_AMOUNT") != null) {
									offerAount = Double.parseDouble(discountDetailRow.getItemAsString("DISCOUNT_AMOUNT"));
								}
								// Scheme type, activation type and activation amount are read as
								// Numbers and truncated to int.
								rangeDiscountProcessor = new DiscountV2Processor(schemeId,
										discountDetailRow.getItemAsString("DESCRIPTION"),
										((Number)discountDetailRow.getItem("SCHEME_TYPE_DOMAIN_ID")).intValue(),
										((Number)discountDetailRow.getItem("ACTIVATION_TYPE_DOMAIN_ID")).intValue(),
										((Number)discountDetailRow.getItem("ACTIVATION_AMOUNT")).intValue(),
										offerType,
										offerAount);
								activeRangeSchemeIdAndProcessor.put(schemeId, rangeDiscountProcessor);
							} else {
								// Later rows join the existing processor; their own scheme columns
								// are not read again.
								rangeDiscountProcessor = activeRangeSchemeIdAndProcessor.get(schemeId);
							}

							// Adds up every discount row under the item, then derives the
							// discounted unit price: 30.00 for 3 units with -6.00 of discounts
							// gives 8.00 per unit. A row must reach 0.01 per unit to join the
							// scheme.
							Integer rowCounter = row + 1;	
							Double discountAmount = 0.0;
							// Stops at the next item row or the end of the table.
							while (rowCounter < consoleTableModelContainer.getConsoleTableModel().getRowCount() && isDiscountRow(rowCounter)) {
								//get the sum of the discount amount of the existing discount row;
								discountAmount += consoleTableModelContainer.getFloatValueAt(rowCounter, TransactionManager.COLUMN_QTY_PRICE);
								rowCounter++;
							}
							
							// get price after discount of this product
							
							Double discountedUnitPrice = new Double((consoleTableModelContainer.getFloatValueAt(row, TransactionManager.COLUMN_QTY_PRICE) + discountAmount)/consoleTableModelContainer.getFloatValueAt(row, TransactionManager.COLUMN_ITEMS));
							
							// only add product to discount scheme if the discounted unit price is at least 1 cent to avoid getting unit price = 0
							if (discountedUnitPrice >= 0.01) {
								// The full order quantity joins the scheme; availability per unit
								// is tracked inside the processor.
								Integer orderQty = consoleTableModelContainer.getIntValueAt(row, TransactionManager.COLUMN_ITEMS);
								rangeDiscountProcessor.addArticle(row, vaId, orderQty, discountedUnitPrice);
							}
						}
												
					}
				}
			}
			// HashMap iteration order is unspecified, so the order in which schemes apply, and
			// which earlier discounts a later scheme sees, is not fixed.
			Iterator it = activeRangeSchemeIdAndProcessor.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry pairs = (Map.Entry)it.next();
				Integer schemeId = (Integer)pairs.getKey();
				DiscountV2Processor rangeDiscountProcessor = (DiscountV2Processor)pairs.getValue();
				// Every processor is applied, even if not activated; applyDiscountScheme returns
				// at once in that case.
				if (rangeDiscountProcessor != null) {
					rangeDiscountProcessor.applyDiscountScheme(this.consoleTable, activeRangeSchemeIdAndProcessor);
					// Finished processors are skipped by later row shifts, since their stored rows
					// are no longer used.
					rangeDiscountProcessor.processFinished = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionManager.writeToErrorLog(e);

		}
		
		
		
	}
	
	/**
	 * Collects the receipt lines belonging to one discount scheme and applies the scheme to them.
	 * 
	 * Each applied discount inserts a new line into the receipt, so the row ids held by the other,
	 * still unfinished processors are shifted down by one after every insertion.
	 */
	protected class DiscountV2Processor {
		/**
		 * Id written to every discount row this processor inserts.
		 */
		Integer discountSchemeId;
		/**
		 * Text used for the discount rows; set to the constructor argument as given.
		 */
		String discountSchemeDescription;
		/**
		 * Selects the fixed-price branch: article quantity or always active.
		 */
		Integer activationTypeDomainId;
		/**
		 * Units needed to activate; forced to 1 for always-active article schemes.
		 */
		Integer activateAmount;
		/**
		 * Selects fixed price, percentage or get N free in applyDiscountScheme.
		 */
		Integer offerTypeInt;
		/**
		 * Percentage, fixed target price or number free, depending on offer type.
		 */
		Double offerAmount;
		HashMap<Integer, Integer> vendorArticleIdAndOrderQuantity = new HashMap<Integer, Integer>();
		HashMap<Integer, Double> vendorArticleIdAndPrice = new HashMap<Integer, Double>();
		/**
		 * Set once the quantity added reaches activateAmount; nothing is applied otherwise.
		 */
		boolean isActivated = false;
		/**
		 * Sum of order quantities of every row added.
		 */
		Integer totalQtyInScheme = 0;
		/**
		 * One entry per table row, in table order; row numbers are shifted as other rows are
		 * inserted.
		 */
		ArrayList<lineItem> itemInThisScheme = new ArrayList<lineItem>();
		/**
		 * Set by the caller after this processor has applied its scheme.
		 */
		boolean processFinished = false;
		boolean allowToReplaceExistingArticleBasedDiscountLine;
		/**
		 * Kept for reference; the always-active override in the constructor depends on it.
		 */
		int schemeTypeDomainId;
		
		/**
		 * Builds a processor from one scheme row's values.
		 */
		public DiscountV2Processor(Integer discountSchemeId,
				String discountSchemeDescription,
				Integer schemeTypeDomainId,
				Integer activationTypeDomainId,
				Integer activateAmount,
				Integer offerTypeInt,
				Double offerAmount) {
			// The switch only affects the description, which the unconditional assignment after it
			// replaces with the argument, so the stored text is the passed description in every
			// case.
			this.discountSchemeId = discountSchemeId;
			
			switch (offerTypeInt) {
			case DiscountScheme.OFFER_TYPE_DISCOUNT_PERCENTAGE: // percentage discount
				this.discountSchemeDescription = getDiscountDecription(Domain.DISCOUNT_TYPE_PERCENT, 0, 
						activateAmount, 
						discountSchemeDescription);				
				break;
			case DiscountScheme.OFFER_TYPE_GET_N_FREE: // get n free
				this.discountSchemeDescription = discountSchemeDescription;
				break;
			case DiscountScheme.OFFER_TYPE_FIXED_PRICE: // fixed price
				this.discountSchemeDescription = discountSchemeDescription;
				break;
			default:
				break;
			}
			
			// the description is used as it is
			this.discountSchemeDescription = discountSchemeDescription;
			

			this.activationTypeDomainId = activationTypeDomainId;
			// Article-based always-active schemes activate on the first unit added.
			if (schemeTypeDomainId == DiscountScheme.SCHEME_TYPE_ARTICLE_BASED_SCHEME && activationTypeDomainId == DiscountScheme.ACTIVATION_TYPE_ALWAYS_ACTIVE) {
				this.activateAmount = 1;
			} else {
				this.activateAmount = activateAmount;
			}

			// Stored after the activation override above.
			this.schemeTypeDomainId = schemeTypeDomainId;			
			this.offerTypeInt = offerTypeInt;
			this.offerAmount = offerAmount;
		}
		
		/**
		 * Records one receipt row for this scheme and updates activation. With activateAmount 3,
		 * adding 2 units and then 1 sets isActivated on the second call.
		 */
		public void addArticle(Integer rowId, Integer vendorArticleId, Integer quantity, double price) {
			// Available quantity starts equal to the order quantity and is reduced by fixed-price
			// allocation.
			lineItem item = new lineItem(rowId, vendorArticleId, price, quantity);
			itemInThisScheme.add(item);
			
			System.out.println(activateAmount);
			
			// Counts units, not rows.
			totalQtyInScheme+=quantity;
			// Activation never turns off once set.
			if (totalQtyInScheme >= activateAmount) {
				isActivated = true;
			}
		}
		
		/**
		 * Applies this processor's offer to its collected rows. Every inserted discount row is
		 * followed by a row-number shift in unfinished processors, including this one, because
		 * each insert pushes later rows down.
		 */
		public void applyDiscountScheme(JTable consoleTable, HashMap<Integer, DiscountV2Processor> activeRangeSchemeIdAndProcessor) {
			// An inactive processor inserts nothing.
			if (isActivated) {
				lineItem item = null;
				
				// Unknown offer types fall to default and do nothing.
				switch (offerTypeInt) {
				// Fixed price: either N units for a set total, or a capped unit price.
				case DiscountScheme.OFFER_TYPE_FIXED_PRICE: // fixed price
					// Activation types other than the two handled do nothing.
					switch(activationTypeDomainId){
					// Groups of activateAmount units share a target total: 7 units with "3 for
					// 10.00" give 2 groups (integer division), a 20.00 target and 6 units to
					// price. The cheapest units are chosen first.
					case DiscountScheme.ACTIVATION_TYPE_ARTICLE_QUANTITY:
						//sort by price in ascending order
						// find out the product price after discount
						ArrayList<lineItem> itemAfterSortByPrice1 = getItemListAfterSortByPrice();
						
						
						// We have fixed price based on the x items with the total price of y. Find out how many discount rows we need to insert
						Double targetTotalPrice = ((int)Math.floor(totalQtyInScheme/activateAmount)) * offerAmount;
						// Find out the number of product required to get discount in this scheme
						Integer numberOfProductWithFixedPrice = ((int)Math.floor(totalQtyInScheme/activateAmount)) * activateAmount;
						// Find out the resulting product price based on the discount scheme (example: 20QTY => 1000, but currently the price sum is now 21000, we will have to manipulate the discount scheme)
						if (numberOfProductWithFixedPrice > 0) {
							// Rows picked for the fixed-price group, each with
							// qtyUsedInCurrentScheme recording how many of its units were taken.
							ArrayList<lineItem> setOfItemToApplyDiscount = new ArrayList<lineItem>();
							Integer qtyInSet = new Integer(0);
							Double totalPrice = 0.0;
							// Stops once enough units have been gathered or the sorted list is
							// exhausted.
							for (int j = 0; j < itemAfterSortByPrice1.size() && qtyInSet < numberOfProductWithFixedPrice; j++) {
								item = itemAfterSortByPrice1.get(j);								
								if (item.avilableForSchemeQty > 0) {
									// The row covers the rest of the required units: take only
									// what is still needed and leave the remainder available.
									if (item.avilableForSchemeQty >= (numberOfProductWithFixedPrice - qtyInSet)) {
										totalPrice += (item.price * (numberOfProductWithFixedPrice - qtyInSet));
										item.avilableForSchemeQty = item.avilableForSchemeQty - (numberOfProductWithFixedPrice - qtyInSet);
										item.qtyUsedInCurrentScheme = numberOfProductWithFixedPrice - qtyInSet;
										qtyInSet += (numberOfProductWithFixedPrice - qtyInSet);
										setOfItemToApplyDiscount.add(item);										
									} else {
										// The row does not cover the rest: take all its available
										// units.
										totalPrice += (item.price * item.avilableForSchemeQty);
										item.qtyUsedInCurrentScheme = item.avilableForSchemeQty;
										qtyInSet += item.avilableForSchemeQty;
										
										item.avilableForSchemeQty = 0;
										setOfItemToApplyDiscount.add(item);
									}
								}
							}
							
							// No discount when the gathered units already cost no more than the
							// target.
							if (totalPrice > targetTotalPrice && qtyInSet >= activateAmount) {
								// Determine the amount to deduct from the amounts of all the items
								Double totalAmountToDeduct = totalPrice - targetTotalPrice;
								// Shares are taken proportionally; the last row gets what is left,
								// so the sum matches the total exactly. Rows 3×4.00 and 3×6.00
								// total 30.00 against a 20.00 target: first share 10.00×12/30 =
								// 4.00, the last gets the remaining 6.00.
								Double totalAmountLeft = totalAmountToDeduct;
								Integer numberOfRecordProcessed = 0;
								for (int i = 0; i < setOfItemToApplyDiscount.size(); i++) {
									numberOfRecordProcessed++;
									item = setOfItemToApplyDiscount.get(i);
									Integer qty = item.qtyUsedInCurrentScheme;
									Float discountAmount = 0.0f;
									// The last row takes the exact remainder, absorbing rounding
									// in the earlier shares.
									if (numberOfRecordProcessed == setOfItemToApplyDiscount.size()) {
										// last round 
										discountAmount = totalAmountLeft.floatValue();
									} else {
										// proportional share of the amount to deduct
										discountAmount = Double.valueOf(totalAmountToDeduct * item.price * item.qtyUsedInCurrentScheme / totalPrice).floatValue();
										// Reformat the discount amount to only two digits to avoid later cause rounding problem.
										discountAmount = Float.valueOf(new DecimalFormat("###.00").format(discountAmount));
										totalAmountLeft -= discountAmount;
									}
									// applyV2Discount turns the positive amount into a negative
									// discount row.
									applyV2Discount(item.rowId, 0, discountAmount, discountSchemeDescription, discountSchemeId);
									// The insert pushes later rows down, so stored row numbers
									// above this row are shifted.
									updateOtherProcessorRowId(activeRangeSchemeIdAndProcessor, item.rowId);
								}
							}							
							numberOfProductWithFixedPrice = numberOfProductWithFixedPrice - (int)activateAmount;					
						}
						break;
						
					// Every row priced above the offer is capped: offer 5.00 against unit 7.00 for
					// 2 units gives -4.00. Rows at or below the offer are left alone.
					case DiscountScheme.ACTIVATION_TYPE_ALWAYS_ACTIVE:
						for (int i = 0; i < itemInThisScheme.size(); i++) {
							item = itemInThisScheme.get(i);
							// Compares unit price after earlier discounts.
							if (item.price.doubleValue() > offerAmount.doubleValue()) {
								item.newDiscountAmount = Double.valueOf((offerAmount.doubleValue() - item.price.doubleValue()) * item.orderQty).floatValue();
								// The offer amount truncated to int is passed as the percentage
								// argument; applyRangeDiscount only records it because the amount
								// is nonzero.
								applyV2Discount(item.rowId, offerAmount.intValue(), item.newDiscountAmount, discountSchemeDescription, discountSchemeId);
								updateOtherProcessorRowId(activeRangeSchemeIdAndProcessor, item.rowId);
							}
						}
						break;
						
					}
					
	
					
					break;

				// Percentage: discounts rows in ascending price order.
				case DiscountScheme.OFFER_TYPE_DISCOUNT_PERCENTAGE: // percentage discount
					ArrayList<lineItem> itemAfterSortByPrice = getItemListAfterSortByPrice();
					// Activation 0 gives a very large cap, so every row qualifies; otherwise whole
					// groups of units, e.g. 7 units with activation 3 gives 6.
					Integer numberOfProductToGetDiscount = (activateAmount == 0 ? 100000 : ((int)Math.floor(totalQtyInScheme/activateAmount)) * activateAmount);
					Integer counterInteger = 0;
					// The cap is compared with a count of rows, while each chosen row is
					// discounted for its whole order quantity.
					for (int i = 0; i < itemAfterSortByPrice.size(); i++) {
						if (counterInteger < numberOfProductToGetDiscount) {
							item = itemAfterSortByPrice.get(i);
							// Unit price times truncated percentage times quantity: 8.00 at 10%
							// for 3 units gives 2.40, applied as -2.40.
							item.newDiscountAmount = Double.valueOf((item.price * offerAmount.intValue() * item.orderQty) / 100.0).floatValue();

							// The percentage is passed truncated, e.g. 12.5 becomes 12.
							applyV2Discount(item.rowId, offerAmount.intValue(), item.newDiscountAmount, discountSchemeDescription, discountSchemeId);
							
							updateOtherProcessorRowId(activeRangeSchemeIdAndProcessor, item.rowId);
							counterInteger++;
						}
					}					
					break;

				// Get N free: free units come from the cheapest rows.
				case DiscountScheme.OFFER_TYPE_GET_N_FREE: // get n free
					// Whole groups of (activation + free) units times free units: buy 2 get 1 with
					// 7 units gives floor(7/3)=2 groups, so 2 free.
					Integer numberOfProductFree = ((int)Math.floor(totalQtyInScheme/(activateAmount+offerAmount))) * offerAmount.intValue();
					// Each round takes the cheapest row not yet used and gives away as many of its
					// units as remain owed.
					while (numberOfProductFree>0) {
						// Each time apply 1 row at one time
						// find the minimum amount of one item and return it.
						for (int j = 0 ; j < itemInThisScheme.size(); j++) {
							if (!itemInThisScheme.get(j).flag) {
								// Uses <=, so among equal prices the later row is chosen.
								if (item == null || itemInThisScheme.get(j).price <= item.price) {
									item = itemInThisScheme.get(j);
								}
							}
						}
						// Marks the row so later rounds pick the next cheapest.
						item.flag = true;
						
						// This row covers the remaining free units; the distribution ends.
						if (item.orderQty >= numberOfProductFree) {
							
							// Involved 0 and spend 0 make distributeScheme go straight to its
							// free-item branch on this article's rows.
							distributeGetNFreeScheme(numberOfProductFree, item.vendorArticleId, 0, 0.0f, item.vendorArticleId, discountSchemeDescription, discountSchemeId, 0, DiscountScheme.ACTIVATION_TYPE_ARTICLE_QUANTITY, false, 0);
							numberOfProductFree = 0;

							break;
						} else {
							// This row gives its whole order quantity; the remainder is owed by
							// the next cheapest row.
							distributeGetNFreeScheme(item.orderQty, item.vendorArticleId, 0, 0.0f, item.vendorArticleId, discountSchemeDescription, discountSchemeId, 0, DiscountScheme.ACTIVATION_TYPE_ARTICLE_QUANTITY, false, 0);
							numberOfProductFree -= item.orderQty;
						}
						// Reset so the next round's minimum search starts fresh.
						item = null;						
					}
					break;
				
				default:
					break;
				}

			}
		}

		/**
		 * Shifts this processor's stored row numbers after a row was inserted below
		 * lastProcessedRowId's item: with an insert under item row 2, a stored row 5 becomes 6
		 * while row 2 stays.
		 */
		public void updateRowId(int lastProcessedRowId) {
			// shift the rows after the inserted discount line down by one
			for (int i = 0; i < itemInThisScheme.size(); i++) {
				lineItem item = itemInThisScheme.get(i);
				// Only rows strictly after the discounted item move, since the new row sits below
				// that item.
				if (item.rowId > lastProcessedRowId) {
					item.rowId = item.rowId + 1;
				} 
			}

		}

		//used when you want to update all other discount schemes by 1 row
		private void updateOtherProcessorRowId(HashMap<Integer, DiscountV2Processor> activeRangeSchemeIdAndProcessor, int lastProcessedRowId) {
			// Iterates over every processor, including the one currently applying, which is not
			// yet marked finished.
			Iterator it = activeRangeSchemeIdAndProcessor.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry pairs = (Map.Entry)it.next();
				Integer schemeId = (Integer)pairs.getKey();
				DiscountV2Processor rangeDiscountProcessor = (DiscountV2Processor)pairs.getValue();
				// Finished processors no longer use their rows, so shifting them is skipped.
				if (!rangeDiscountProcessor.processFinished) {
					rangeDiscountProcessor.updateRowId(lastProcessedRowId);
				}
			}
		}
		
		//sort the item-in-scheme items by price 
		private ArrayList<lineItem> getItemListAfterSortByPrice() {
			// Repeated minimum search (selection sort): each round picks the cheapest unflagged
			// row, and among equal prices the later one wins. All rows are left flagged
			// afterwards.
			lineItem item = null;			
			ArrayList<lineItem> itemAfterSortByPrice = new ArrayList<lineItem>();
			// One row is added per round until every row is in the new list.
			while (itemAfterSortByPrice.size() < itemInThisScheme.size()) {
				for (int j = 0 ; j < itemInThisScheme.size(); j++) {
					if (!itemInThisScheme.get(j).flag) {
						// Same <= tie rule as the get-N-free selection.
						if (item == null || itemInThisScheme.get(j).price <= item.price) {
							item = itemInThisScheme.get(j);
						}
					}
				}
				// The flag stays set after sorting; get N free resets nothing, but runs in a
				// branch that does not sort.
				item.flag = true;
				itemAfterSortByPrice.add(item);
				item = null;										
			}
			return itemAfterSortByPrice;

			
		}
	}
	
	/**
	 * One receipt row inside a V2 processor: its table row, article, discounted unit price and
	 * order quantity, plus counters and a flag used while allocating and sorting.
	 */
	protected class lineItem {
		Integer rowId;
		Integer vendorArticleId;
		Double price;
		Integer orderQty;
		/**
		 * Units not yet used by fixed-price grouping; starts at the order quantity.
		 */
		Integer avilableForSchemeQty;
		/**
		 * Units of this row used by the current fixed-price group; set only on rows that joined
		 * it.
		 */
		Integer qtyUsedInCurrentScheme;
		
		/**
		 * Set by sorting or by the get-N-free minimum search and never cleared.
		 */
		boolean flag = false;//check if already added to a new array
		/**
		 * Discount computed for always-active fixed price and percentage offers, positive until
		 * applyV2Discount negates it.
		 */
		Float newDiscountAmount;
		
		protected lineItem(Integer rowId, Integer vendorArticleId, Double price, Integer orderQty) {			
			this.rowId = rowId;
			this.vendorArticleId = vendorArticleId;
			this.price = price;	
			this.orderQty = orderQty;
			this.avilableForSchemeQty = orderQty;
		}
	}
	
	/**
	 * Full first-set pass. Clears scheme rows and returns, splits lines into single units and
	 * swaps set members for set ids, then applies schemes by phase. The phases run in order: get N
	 * free, percentage, spend get N free, spend percentage, quantity vouchers, spend vouchers.
	 * Finally it restores ids, merges rows back and re-adds returns. Returns the names reported
	 * for one article, or null.
	 */
	@SuppressWarnings("unchecked")
	
	/**
	 * Applies the Get N Free, percentage and money-off-next-purchase discount schemes
	 * to the console, optionally over the given Connection.
	 */
	public Vector applyAllDiscountSchemes(Connection conn, int vendorArticleIdToGetSchemesListFor, Hashtable stockAllocations) {

		// Fixed false, so every phase below runs.
		boolean debugTest = false; // debug switch

		/* Article set members are temporarily replaced by the id of their article set
		 * (the original id is kept in column 30) so that schemes can be applied per set.
		 * The original ids are restored afterwards.
		 */
		
		Vector discountSchemesList = new Vector();
		// Fresh cache for this pass only.
		mayContainDiscountCache = new Hashtable();
		// Starting over: only manual discounts survive into the pass.
		this.removeAllDiscountRows();
		// Returns are taken out for the whole pass and appended back at the end of the table.
		Vector returnsRows = this.removeReturns();
		// record unique vas at this point since will have to replace with ArticleSet ids immediately after
		// for main processing
		this.flattenConsoleTableModel();
		// Built before set ids replace member ids; later loops pair this list with the
		// post-replacement list by position.
		Vector uniqueVendorArticleIdsPreArticleSetReplacement = getUniqueVendorArticleIdsInConsoleTable();
		
		// From here until restoreOriginalVendorArticleIds, set members carry the set id and their
		// own id sits in the original-id column.
		this.replaceArticleIdsWithArticleSetIds();
		String aliasPrefix = getPersistenceManager().getDiscountScheme().getAlias() + ".";
		// Collected bottom-up and deduplicated, with articles excluded from discount schemes left
		// out.
		Vector uniqueVendorArticleIds = getUniqueVendorArticleIdsInConsoleTable();

		// One database check per article, cached; if no article is in any scheme the pass only
		// splits, restores and merges.
		if (this.mayContainDiscounts()) {
			if (!debugTest) {
				// Get N free for every non-spend activation type (activation type 0 in the
				// ranking).
				for (int i=0; i < uniqueVendorArticleIds.size(); i++) {
					// Names are only collected when a target article was given and the
					// positionally paired pre-replacement id matches it.
					Vector v = applyAllArticleQtyGetNFreeDiscountSchemes(conn, ((Integer)uniqueVendorArticleIds.get(i)).intValue(), 0);
					// Names are added once each, in the order found.
					if (v!=null && vendorArticleIdToGetSchemesListFor != -1 &&
							((Integer)uniqueVendorArticleIdsPreArticleSetReplacement.get(i)).intValue() == vendorArticleIdToGetSchemesListFor ) // check that is for specified source vendor property
					{
						for(int e =0;e<v.size();e++)
						{
							if(!discountSchemesList.contains((String)v.get(e)))
								discountSchemesList.add((String)v.get(e));	
						}
					}

				}
			}

			// Percentage schemes run after get N free, so their prices include free-item rows.
			if (this.mayContainDiscounts(-1, DiscountScheme.ACTIVATION_TYPE_ALWAYS_ACTIVE) ||
					this.mayContainDiscounts(-1, DiscountScheme.ACTIVATION_TYPE_ARTICLE_QUANTITY)) {

				for (int i=0; i < uniqueVendorArticleIds.size(); i++) {
					int vaId = ((Integer)uniqueVendorArticleIds.get(i)).intValue();
					Vector v = new Vector();
					Vector v1 = new Vector();
					// Always-active before article-quantity for each article.
					v = this.applyAllDiscountPercentageDiscountSchemes(conn, vaId, DiscountScheme.ACTIVATION_TYPE_ALWAYS_ACTIVE);
					v1 = this.applyAllDiscountPercentageDiscountSchemes(conn, vaId, DiscountScheme.ACTIVATION_TYPE_ARTICLE_QUANTITY);
					// -1 means no names are collected.
					if (vendorArticleIdToGetSchemesListFor != -1) {
						int vaIdPreArticleSetReplacement = ((Integer)uniqueVendorArticleIdsPreArticleSetReplacement.get(i)).intValue();
						if (vaIdPreArticleSetReplacement == vendorArticleIdToGetSchemesListFor) {

							if (v != null) {
								for (int e = 0; e < v.size(); e++) {
									if(!discountSchemesList.contains((String) v.get(e)))
										discountSchemesList.add((String) v.get(e));
								}
							}
							if (v1 != null) {
								for (int e = 0; e < v1.size(); e++) {
									if(!discountSchemesList.contains((String) v1.get(e)))
										discountSchemesList.add((String) v1.get(e));
								}
							}
						}
					}
				}			
			}

			// Member tracking cleared so members used in earlier phases can join sets in the spend
			// phases.
			uniqueArticleSetItems = new ArrayList(); // otherwise older items won't be included in subsequent round of distributions

			if (!debugTest) {
				// Spend-based get N free, only when some item may belong to a spend scheme.
				if (this.mayContainDiscounts(-1, DiscountScheme.ACTIVATION_TYPE_TRANSACTION_PRICE)) {
					for (int i=0; i < uniqueVendorArticleIds.size(); i++) {
						Vector v = applyAllArticleQtyGetNFreeDiscountSchemes(conn, ((Integer)uniqueVendorArticleIds.get(i)).intValue(), DiscountScheme.ACTIVATION_TYPE_TRANSACTION_PRICE);

						if (v!=null && vendorArticleIdToGetSchemesListFor != -1 &&
								((Integer)uniqueVendorArticleIdsPreArticleSetReplacement.get(i)).intValue() == vendorArticleIdToGetSchemesListFor ) // check that is for specified source vendor property
						{
							for(int e =0;e<v.size();e++)
							{
								if(!discountSchemesList.contains((String)v.get(e)))
									discountSchemesList.add((String)v.get(e));	
							}
						}
					}
				}

				// Spend-based percentage follows spend get N free.
				if (this.mayContainDiscounts(-1, DiscountScheme.ACTIVATION_TYPE_TRANSACTION_PRICE)) {
					for (int i=0; i < uniqueVendorArticleIds.size(); i++) {
						Vector v = applyAllDiscountPercentageDiscountSchemes(conn, ((Integer)uniqueVendorArticleIds.get(i)).intValue(), DiscountScheme.ACTIVATION_TYPE_TRANSACTION_PRICE);

						if (v!=null && vendorArticleIdToGetSchemesListFor != -1 &&
								((Integer)uniqueVendorArticleIdsPreArticleSetReplacement.get(i)).intValue() == vendorArticleIdToGetSchemesListFor ) // check that is for specified source vendor property
						{
							for(int e =0;e<v.size();e++)
							{
								if(!discountSchemesList.contains((String)v.get(e)))
									discountSchemesList.add((String)v.get(e));	
							}
						}
					}
				}

				// Percentage phases mark rows through the trial column; clearing it lets the
				// voucher row search reach those rows again.
				this.clearAllTrialDiscountFlags();

				// Quantity-activated vouchers.
				if (this.mayContainDiscounts(-1, DiscountScheme.ACTIVATION_TYPE_ARTICLE_QUANTITY)) {
					for (int i=0; i < uniqueVendorArticleIds.size(); i++) {
						Vector v = applyAllMoneyOffNextPurchaseDiscountSchemes(conn, ((Integer)uniqueVendorArticleIds.get(i)).intValue(), DiscountScheme.ACTIVATION_TYPE_ARTICLE_QUANTITY);

						if (v!=null && vendorArticleIdToGetSchemesListFor != -1 &&
								((Integer)uniqueVendorArticleIdsPreArticleSetReplacement.get(i)).intValue() == vendorArticleIdToGetSchemesListFor ) // check that is for specified source vendor property
						{
							for(int e =0;e<v.size();e++)
							{
								if(!discountSchemesList.contains((String)v.get(e)))
									discountSchemesList.add((String)v.get(e));	
							}
						}
					}
				}

				// Cleared again so quantity-voucher markers do not block spend vouchers.
				this.clearAllTrialDiscountFlags();
				
				// Spend-activated vouchers run last.
				if (this.mayContainDiscounts(-1, DiscountScheme.ACTIVATION_TYPE_TRANSACTION_PRICE)) {
					for (int i=0; i < uniqueVendorArticleIds.size(); i++) {
						Vector v = applyAllMoneyOffNextPurchaseDiscountSchemes(conn, ((Integer)uniqueVendorArticleIds.get(i)).intValue(), DiscountScheme.ACTIVATION_TYPE_TRANSACTION_PRICE);

						if (v!=null && vendorArticleIdToGetSchemesListFor != -1 &&
								((Integer)uniqueVendorArticleIdsPreArticleSetReplacement.get(i)).intValue() == vendorArticleIdToGetSchemesListFor ) // check that is for specified source vendor property
						{
							for(int e =0;e<v.size();e++)
							{
								if(!discountSchemesList.contains((String)v.get(e)))
									discountSchemesList.add((String)v.get(e));	
							}
						}
					}
				}
			}

			// Final clean-up of trial markers left by any phase.
			this.clearAllTrialDiscountFlags(); // tidy up all vars in case these were not reset by get n free function or money off next purchase (also testing)
		}
		// Visible ids go back to each member's own id; the original-id column keeps its value.
		this.restoreOriginalVendorArticleIds();
		// Merges the split single-unit rows back, moving discount rows with them and remapping
		// stock allocation line ids.
		this.unflattenConsoleTableModel(stockAllocations);
		// Returns come back after the merge, at the end of the table.
		this.readdReturns(returnsRows);

		// An empty result is reported as null.
		if(discountSchemesList.size()<=0){
			discountSchemesList=null;
		}

		return discountSchemesList;

	}

	/**
	 *  Configurable; Adds database hit overhead.
	 */
	private boolean mayContainDiscounts() { // default
		// Any activation type, all rows.
		return mayContainDiscounts(-1); // apply for all
	}

	/**
	 * @param row1 The desired row to check; if -1 then checks all rows
	 */
	private boolean mayContainDiscounts(int row1) {
		// Any activation type, one row or (with -1) all rows.
		return mayContainDiscounts(row1, -1);
	}

	/**
	 * @param row1 The desired row to check; if -1 then checks all rows
	 * @param type The desired discount scheme activation type
	 */
	private boolean mayContainDiscounts(int row1, int type) {
		// Asks the database, article by article, whether any item row may fall under a scheme of
		// the given activation type (-1 for any). Answers are cached per query text for the pass,
		// and the first positive answer returns true. A missing tree or any exception also gives
		// true, so the phases still run.
		boolean mayContainDiscounts = false;
		try {
			// The tree for the current root; only its presence is checked.
			VendorArticleTree tree = getPersistenceManager().getVendorArticleTree(
					getCurrentVendorArticleTreeRoot()
					);
			// Without a tree the question is not asked and the phase proceeds.
			if (tree == null) {                
				return true;
			}
			PreparedStatement pstmt = null;
			try {
				// Tree root and type are written into the text; only the article id is bound.
				String sql = "select * from sp_vendor_article_in_discount("
					+ getCurrentVendorArticleTreeRoot()
					+ ",?, -1, "
					+ type // -1 accept
					+ ")";
				pstmt = getPersistenceManager().getConnection().prepareStatement(sql);

				// -1 checks every row in the table, discount rows included, each by its article
				// cell.
				if (row1 == -1) { // check all potential rows
					for (int row = 0; row < consoleTableModelContainer.getConsoleTableModel().getRowCount(); row++) {
						int vaId = consoleTableModelContainer.getIntValueAt(row, TransactionManager.COLUMN_VENDOR_ARTICLE_ID);
						// avoid multiple hits unecessarily:
						String cacheEntry = "select * from sp_vendor_article_in_discount("
							+ getCurrentVendorArticleTreeRoot()
							+ ","
							+ vaId
							+ ", -1, "
							+ type // -1 accept
							+ ")";						
						// Cached true answers return at once; cached false ones move on to the
						// next row.
						if (mayContainDiscountCache.containsKey(cacheEntry)) {
							mayContainDiscounts = ((Boolean)mayContainDiscountCache.get(cacheEntry)).booleanValue();
							if (mayContainDiscounts)
								return true; 
						} else { // go direct to db
							// Uncached: query and cache the result.
							pstmt.setInt(1, vaId);
							ResultSet rs = pstmt.executeQuery();
							// Any row in the result means the article is in some scheme.
							if (rs.next()) {
								mayContainDiscountCache.put(cacheEntry, new Boolean(true));
								return true;
							}
							// Negative answers are cached too, so later phases skip the query.
							mayContainDiscountCache.put(cacheEntry, new Boolean(false));
						}
					}
				} else {
					// Single-row form: only this row's article is checked.
					int vaId = consoleTableModelContainer.getIntValueAt(row1, TransactionManager.COLUMN_VENDOR_ARTICLE_ID);
					// avoid multiple hits unecessarily:
					String cacheEntry = "select * from sp_vendor_article_in_discount("
						+ getCurrentVendorArticleTreeRoot()
						+ ","
						+ vaId
						+ ", -1, "
						+ type // -1 accept
						+ ")";
					
					if (mayContainDiscountCache.containsKey(cacheEntry)) {
						mayContainDiscounts = ((Boolean)mayContainDiscountCache.get(cacheEntry)).booleanValue();
						if(mayContainDiscounts)
							return true;
					} else { // go direct to db
						pstmt.setInt(1, vaId);
						ResultSet rs = pstmt.executeQuery();
						// No row: cached false and returned false.
						if (!rs.next()){
							mayContainDiscountCache.put(cacheEntry, new Boolean(false));
							return mayContainDiscounts;
						}
						mayContainDiscountCache.put(cacheEntry, new Boolean(true));
						return true;
					}
				}
			} finally {
				pstmt.close();
			}
		} catch (Exception sqle) {
			// Errors are printed and treated as "may contain".
			sqle.printStackTrace();
			mayContainDiscounts = true;
		}
		return mayContainDiscounts;
	}

	/**
	 * Delegates to TransactionManager with flag true; the caller keeps the returned data rows and
	 * passes them to readdReturns after the pass.
	 */
	@SuppressWarnings("unchecked")
	private Vector removeReturns() {
		return TransactionManager.getReturnsTableModelDataRows(consoleTableModelContainer.getConsoleTableModel(), true);
	}

	/**
	 * Appends each saved row at the end of the table in the saved order.
	 */
	@SuppressWarnings("unchecked")
	private void readdReturns(Vector dataRows) {
		for (int i = 0; i < dataRows.size(); i++) {
			consoleTableModelContainer.getConsoleTableModel().addRow((Vector)dataRows.get(i));
		}
	}

	/**
	 * Same as below with a null connection.
	 */
	@SuppressWarnings("unchecked")
	private Vector applyAllArticleQtyGetNFreeDiscountSchemes(int vendorArticleId, int activationType) {
		return applyAllArticleQtyGetNFreeDiscountSchemes(null, vendorArticleId, activationType);
	}
	
	/**
	 * Applies get N free schemes to one article until none remain applicable: each round ranks the
	 * candidates, applies the top one at the next suitable row, and ranks again with the new
	 * allocations. The loop stops after 1000 rounds and reports it. The vector passed to each
	 * ranking is what this method returns.
	 */
	@SuppressWarnings("unchecked")
	private Vector applyAllArticleQtyGetNFreeDiscountSchemes(Connection conn, int vendorArticleId, int activationType) {
		Vector allSchemesList = new Vector();
		// Article id 0 has nothing to match.
		if (vendorArticleId == 0)
			return allSchemesList;

		try {
			// With loop++ <= 999 the body runs at most 1000 times before the report below.
			int maxLoop = 999;
			int loop = 0;
			while (loop++ <= maxLoop) {
				// Each round starts member tracking afresh.
				uniqueArticleSetItems = new ArrayList(); // reset for each scheme
				// Ranking also applies and removes trial rows; an empty result means no scheme
				// fits any more.
				Vector discountSchemes = getDiscountSchemesSortedInBestFirstOrder(conn, vendorArticleId, DiscountScheme.OFFER_TYPE_GET_N_FREE, activationType, allSchemesList);
				if (discountSchemes.size() <= 0)
					return allSchemesList; // not wrong; none applicable

				String aliasPrefix = getPersistenceManager().getDiscountScheme().getAlias() + ".";
				int discountSchemeId = ((Integer) ((Hashtable) discountSchemes.get(0)).get(aliasPrefix + "discount_scheme_id")).intValue();
				
				// a spend-based Get N Free scheme is only applied once per transaction
				Vector vendorArticlesInScheme = null;
				// Spend-based get N free is applied at most once per receipt.
				if (activationType == DiscountScheme.ACTIVATION_TYPE_TRANSACTION_PRICE) {
					// Any row with the positive scheme id means it was already applied.
					if (isDiscountSchemeFreeItemAlreadyApplied(discountSchemeId))
						return allSchemesList;

					// do not allow get n free to trespass across items in this set (e.g. Sugar and Tea)
					try {
						// Rows are searched among the scheme's registered articles; a lookup
						// failure ends the method.
						vendorArticlesInScheme = getPersistenceManager().getDiscountScheme().getVendorArticlesInDiscountScheme(discountSchemeId);
					}
					catch (Exception e) {
						handleException(e);
						return allSchemesList;
					}
				}
				
				// Free article defaults to the qualifying article when the scheme names none.
				int freeVendorArticleId = 0;
				if (((Hashtable)discountSchemes.get(0)).get(aliasPrefix + "offer_vendor_article_id") != null) {
					freeVendorArticleId = ((Integer)((Hashtable)discountSchemes.get(0)).get(aliasPrefix + "offer_vendor_article_id")).intValue();
				}
				boolean freeArticleIsSameAsArticleInScheme = false;
				// Marks schemes with no named free article, so the exclusion below applies only
				// when the named one equals this article.
				if (freeVendorArticleId == 0) {
					freeVendorArticleId = vendorArticleId;
					freeArticleIsSameAsArticleInScheme = true;
				}
				Vector excludeRows = new Vector();
				// When the scheme names this very article as its free article, every plain row of
				// it is excluded from the search for the qualifying row.
				if (!freeArticleIsSameAsArticleInScheme && vendorArticleId == freeVendorArticleId) {
					// exclude the rows of the free article so the free part does not creep
					// into the activation set.
					for (int row = 0; row < consoleTableModelContainer.getConsoleTableModel().getRowCount(); row++) {
						if (!isDiscountRow(row) && !isVoucherRow(row)) {
							int vendorArticleId1 = consoleTableModelContainer.getIntValueAt(row, TransactionManager.COLUMN_VENDOR_ARTICLE_ID);
							if (vendorArticleId1 == freeVendorArticleId) {
								excludeRows.add(new Integer(row));
							}
						}
					}
				}				
				
				int nextRow = 0;
				// Non-spend schemes search this article's rows with remaining quantity; spend
				// schemes search the scheme's articles.
				if (vendorArticlesInScheme == null) {
					nextRow = findNextGetNFreeRow(vendorArticleId, excludeRows);
				} else { // applying spend-based Get n free: need to check discount scheme applies to articleId involved
					nextRow = findNextRow(vendorArticlesInScheme, discountSchemeId, DiscountScheme.OFFER_TYPE_GET_N_FREE, freeVendorArticleId);
				}

				// The list is known to be non-empty here.
				if (discountSchemes.size() > 0)
					applySchemeDiscount((Hashtable)discountSchemes.get(0), nextRow);
				else
					break;
			}
			// Only reached after the loop limit.
			handleException(new Exception(
					"Reached maximum loop capacity for AbstractDiscountManager.applyAllArticleQtyGetNFreeDiscountSchemes("
					+ vendorArticleId
					+ "," + activationType
					+ "). Probable cause: Exceptions being thrown inside loop with no 'break;' clause."
			));
		} catch (Exception e) {
			// Errors end the method; the table keeps whatever was applied before.
			handleException(e);
		}
		return allSchemesList;
	}

	/**
	 * Same as below with a null connection.
	 */
	@SuppressWarnings("unchecked")
	private Vector applyAllDiscountPercentageDiscountSchemes(int vendorArticleId, int activationType) {
		return applyAllDiscountPercentageDiscountSchemes(null, vendorArticleId, activationType);
	}

	/**
	 * Applies percentage schemes of one activation type to one article until no scheme or row is
	 * left. Trial markers are cleared before and after, because percentage application marks rows
	 * through the trial column.
	 */
	@SuppressWarnings("unchecked")
	private Vector applyAllDiscountPercentageDiscountSchemes(Connection conn, int vendorArticleId, int activationType) {
		// Article id 0 has nothing to match.
		if (vendorArticleId == 0) {
			return new Vector();
		}
		Vector discountSchemes = null;
		Vector allSchemesList = new Vector();
		// Clears markers from earlier phases so every row of this article is eligible.
		clearTrialDiscountFlag(vendorArticleId); // reset
		try {
			int maxLoop = 999;
			int loop = 0;
			while (true) {
				// After 1000 rounds the loop stops and reports it.
				if (loop++ > maxLoop) { // don't want possibility of endless loop 
					handleException(new Exception(
							"Reached maximum loop capacity for AbstractDiscountManager.applyAllDiscountPercentageDiscountSchemes("
							+ vendorArticleId
							+ "," + activationType
							+ "). Probable cause: Exceptions being thrown inside loop with no 'break;' clause."
					));
					break;
				}
				uniqueArticleSetItems = new ArrayList(); // reset for each scheme
				// Ranked by percentage, highest first; only schemes of this activation type are
				// kept.
				discountSchemes = getDiscountSchemesSortedInBestFirstOrder(conn, vendorArticleId, DiscountScheme.OFFER_TYPE_DISCOUNT_PERCENTAGE, activationType, allSchemesList);
				if (discountSchemes.size() <= 0)
					break;

				String aliasPrefix = getPersistenceManager().getDiscountScheme().getAlias() + ".";
				int discountSchemeId = ((Integer) ((Hashtable) discountSchemes.get(0)).get(aliasPrefix + "discount_scheme_id")).intValue();
				
				// Highest-priced unmarked row of the article, or -1 when all are marked.
				int nextRow = findNextRow(vendorArticleId, discountSchemeId, DiscountScheme.OFFER_TYPE_DISCOUNT_PERCENTAGE);
				// No row left ends the method.
				if (nextRow <= -1)
					break;
				applySchemeDiscount((Hashtable)discountSchemes.get(0), nextRow);
			}
		} catch (Exception e) {
			handleException(e);
		}
		// Leaves no markers behind for the next phase.
		clearTrialDiscountFlag(vendorArticleId);

		return allSchemesList;
	}
	
	/**
	 * Uses the persistence manager's connection.
	 */
	@SuppressWarnings("unchecked")
	private Vector applyAllMoneyOffNextPurchaseDiscountSchemes(int vendorArticleId, int activationType) {
		return applyAllMoneyOffNextPurchaseDiscountSchemes(getPersistenceManager().getConnection(), vendorArticleId, activationType);
	}
	
	/**
	 * Adds vouchers for one article and activation type. Each round applies the top-ranked voucher
	 * scheme, and the next round returns once that scheme's voucher row exists, so a single call
	 * normally adds one voucher.
	 */
	@SuppressWarnings("unchecked")
	private Vector applyAllMoneyOffNextPurchaseDiscountSchemes(Connection conn, int vendorArticleId, int activationType) {
		// Article id 0 has nothing to match.
		if (vendorArticleId == 0) {
			return new Vector();
		}
		Vector discountSchemes = null;
		Vector allSchemesList = new Vector();
		try {
			int maxLoop = 999;
			int loop = 0;
			while (true) {
				// After 1000 rounds it reports and returns.
				if (loop++ > maxLoop) { // don't want possibility of endless loop 
					handleException(new Exception(
							"Reached maximum loop capacity for AbstractDiscountManager.applyAllMoneyOffNextPurchaseDiscountSchemes("
							+ vendorArticleId
							+ "," + activationType
							+ "). Probable cause: Exceptions being thrown inside loop with no 'break;' clause."
					));
					return allSchemesList;
				}
				uniqueArticleSetItems = new ArrayList(); // reset for each scheme
				// Ranked by voucher value, highest first; ranking stops at the first scheme whose
				// threshold is not met.
				discountSchemes = getDiscountSchemesSortedInBestFirstOrder(conn, vendorArticleId, DiscountScheme.OFFER_TYPE_MONEY_OFF_NEXT_PURCHASE, activationType, allSchemesList);
				if (discountSchemes.size() <= 0)
					return allSchemesList;

				// first find out if already applied
				String aliasPrefix = getPersistenceManager().getDiscountScheme().getAlias() + ".";
				int discountSchemeId = ((Integer) ((Hashtable) discountSchemes.get(0)).get(aliasPrefix + "discount_scheme_id")).intValue();
				
				// Checks the real voucher rows (positive ids) only.
				if (isDiscountSchemeVoucherAlreadyApplied(discountSchemeId))
					return allSchemesList;
				
				// Unmarked row of the article, highest price first.
				int nextRow = findNextRow(vendorArticleId, discountSchemeId, DiscountScheme.OFFER_TYPE_MONEY_OFF_NEXT_PURCHASE);
				if (nextRow <= -1)
					break;
				
				// Adds the voucher row and marks qualifying items.
				this.applySchemeDiscount((Hashtable)discountSchemes.get(0), nextRow);
			}
			return allSchemesList;
		} catch (Exception e) {
			handleException(e);
		}
		return allSchemesList;
	}

	/**
	 * Retrieves which discount schemes will apply for the given offer type to the vendor article, ordered by 'best first'
	 * 
	 * @param vendorArticleId
	 * @param offerType
	 * @param activationType
	 * @return
	 * @throws Exception 
	 */
	@SuppressWarnings("unchecked")
	private	Vector getDiscountSchemesSortedInBestFirstOrder(int vendorArticleId, int offerType, int activationType, Vector allSchemesList) throws Exception {
		// Same as below with a null connection.
		return getDiscountSchemesSortedInBestFirstOrder(null, vendorArticleId, offerType, activationType, allSchemesList);
	}

	/**
	 * Returns applicable schemes of one offer type for an article, best first. Vouchers rank by
	 * value and percentages by rate. Get N free schemes are trial-applied as often as possible and
	 * ranked by the subtotal that results, lowest first. Trial columns are saved first and put
	 * back afterwards, and a change in row count raises an exception.
	 */
	@SuppressWarnings("unchecked")
	private	Vector getDiscountSchemesSortedInBestFirstOrder(Connection conn, int vendorArticleId, int offerType, int activationType, Vector allSchemesList) throws Exception {
		// Serialises ranking, which temporarily adds trial rows to the shared table.
		synchronized (_lock) {
			int tot = consoleTableModelContainer.getConsoleTableModel().getRowCount();
			// Snapshot of every row's trial column, restored at the end.
			int[] tempFlagStates = new int[tot];
			for (int i=0; i < tot; i++) {
				tempFlagStates[i] = consoleTableModelContainer.getIntValueAt(i, TransactionManager.COLUMN_ITEMS_USED_ON_TRIAL_SCHEME);
			}

			// Subtotal before any trial rows, passed to the database lookup.
			float subTotal = consoleTableModelContainer.calculateSubTotal();

			int totItemsAcrossTransaction = 0;
			float totArticleSpendAcrossTransaction = 0;
			// Vouchers skip the quantity figure.
			if (offerType == DiscountScheme.OFFER_TYPE_MONEY_OFF_NEXT_PURCHASE) {

				// A large count so quantity checks in the lookup never exclude voucher schemes;
				// spend includes trial discounts.
				totItemsAcrossTransaction = 9999999; // avoids problems with checks below; need to be set for check in method below
				// need the following including potential trial (in order to get substantial amount "for the next purchase")
				totArticleSpendAcrossTransaction = this.calculateTotalPriceAcrossTransaction(vendorArticleId, consoleTableModelContainer.getConsoleTableModel().getRowCount()-1);
			} else {

				// Count and spend for this article across the whole receipt.
				totItemsAcrossTransaction = this.calculateTotalItemsAcrossTransaction(vendorArticleId, consoleTableModelContainer.getConsoleTableModel().getRowCount()-1);
				totArticleSpendAcrossTransaction = this.calculateTotalPriceAcrossTransaction(vendorArticleId, consoleTableModelContainer.getConsoleTableModel().getRowCount()-1);
			}

			// The lookup gets the connection, tree root, root article id, article id,
			// article-based scheme type, the computed figures, two flags and the vector the
			// callers return.
			Vector discountSchemes = getPersistenceManager().getDiscountScheme().getApplicableDiscountSchemes(
					conn,
					this.getCurrentVendorArticleTreeRoot(), 
					this.getRootVendorArticleId(),
					vendorArticleId,
					DiscountScheme.SCHEME_TYPE_ARTICLE_BASED_SCHEME,
					totItemsAcrossTransaction,
					totArticleSpendAcrossTransaction, subTotal,
					true,
					false,
					allSchemesList
			);

			if (discountSchemes.size() > 0) {
				String aliasPrefix = getPersistenceManager().getDiscountScheme().getAlias() + ".";
				for (int i = 0; i < discountSchemes.size(); i++) {
					int discType = Integer.parseInt(((Hashtable)discountSchemes.get(i)).get(aliasPrefix + "offer_type_domain_id") + "");
					// Removes schemes of other offer types; the index is stepped back after each
					// removal.
					if (discType != offerType) { // keep only schemes of the requested offer type
						discountSchemes.remove(i);
						i--;
					}
				}
				// Scheme row → weight; lower weight ranks first.
				Hashtable schemeLeagueTable = new Hashtable(); // needed in order to prioritise "Most important scheme (Highest %) to apply first
				if (offerType== DiscountScheme.OFFER_TYPE_MONEY_OFF_NEXT_PURCHASE) {
					for (int i = 0; i < discountSchemes.size(); i++) {
						// Only schemes of the requested activation type are weighed.
						int dsActivationType = ((Integer)((Hashtable)discountSchemes.get(i)).get(aliasPrefix + "activation_type_domain_id")).intValue();
						if(dsActivationType == activationType){
							boolean schemeCanBeApplied = false;
							// The first scheme whose threshold is not met stops weighing, so
							// schemes after it are left out of the result.
							schemeCanBeApplied = this.checkAvailableDiscountPercentageQuantities(((Hashtable)discountSchemes.get(i)));
							if (!schemeCanBeApplied)
								break;

							// Value 10.00 weighs 9991 and 5.00 weighs 9996, so the larger voucher
							// comes first.
							float weighting = ((Number)((Hashtable)discountSchemes.get(i)).get(aliasPrefix + "discount_amount")).floatValue();
							weighting = 10001 - weighting;

							schemeLeagueTable.put(discountSchemes.get(i), new Float(weighting));
						}
					}
				}else if (offerType == DiscountScheme.OFFER_TYPE_DISCOUNT_PERCENTAGE) {
					for (int i = 0; i < discountSchemes.size(); i++) {

						int dsActivationType = ((Integer)((Hashtable)discountSchemes.get(i)).get(aliasPrefix + "activation_type_domain_id")).intValue();
						if(dsActivationType == activationType){
							// 20% weighs 81 and 10% weighs 91, so 20% comes first; no availability
							// check is made here.
							int weighting = ((Number)((Hashtable)discountSchemes.get(i)).get(aliasPrefix + "discount_percentage")).intValue();
							weighting = 101 - weighting;

							schemeLeagueTable.put(discountSchemes.get(i), new Float(weighting));
						}
					}
				} else if (offerType == DiscountScheme.OFFER_TYPE_GET_N_FREE) {
					for (int i = 0; i < discountSchemes.size(); i++) {

						// Activation type 0 takes every scheme except spend-based ones; otherwise
						// the type must match exactly.
						int dsActivationType = ((Integer)((Hashtable)discountSchemes.get(i)).get(aliasPrefix + "activation_type_domain_id")).intValue();
						// activation type 0 takes every scheme except spend-based ones
						if ((activationType == 0 && dsActivationType != DiscountScheme.ACTIVATION_TYPE_TRANSACTION_PRICE) ||
								activationType == dsActivationType) {

							// identify possible groups first
							int discountSchemeId = ((Integer)((Hashtable)discountSchemes.get(i)).get(aliasPrefix + "discount_scheme_id")).intValue();

							// Free article defaults to the qualifying article, as in the apply
							// loop.
							int freeVendorArticleId = 0;
							if (((Hashtable)discountSchemes.get(i)).get(aliasPrefix + "offer_vendor_article_id") != null) {
								freeVendorArticleId = ((Integer)((Hashtable)discountSchemes.get(i)).get(aliasPrefix + "offer_vendor_article_id")).intValue();
							}
							boolean freeArticleIsSameAsArticleInScheme = false;
							if (freeVendorArticleId == 0) {
								freeVendorArticleId = vendorArticleId;
								freeArticleIsSameAsArticleInScheme = true;
							}
							Vector excludeRows = new Vector();
							// Same exclusion as applyAllArticleQtyGetNFreeDiscountSchemes, so the
							// trial matches the real run.
							if (!freeArticleIsSameAsArticleInScheme && vendorArticleId == freeVendorArticleId) {
								// cf note above regarding exclusion of main matching get n free method
								for (int row = 0; row < consoleTableModelContainer.getConsoleTableModel().getRowCount(); row++) {
									if (!isDiscountRow(row) && !isVoucherRow(row)) { // also vital to exclude vouchers
										int vendorArticleId1 = consoleTableModelContainer.getIntValueAt(row, TransactionManager.COLUMN_VENDOR_ARTICLE_ID);
										if (vendorArticleId1 == freeVendorArticleId) {
											excludeRows.add(new Integer(row));
										}
									}
								}
							}				

							// Clears earlier trial rows of both articles so each scheme is
							// measured alone.
							this.removeAllTrialDiscountRows(vendorArticleId);
							if (freeVendorArticleId != vendorArticleId)
								this.removeAllTrialDiscountRows(freeVendorArticleId);

							// now apply and see what happens

							int possibleSchemes = 0;


							Vector vendorArticlesInScheme = null;
							// Spend schemes search rows among the scheme's registered articles; a
							// lookup failure is reported and rethrown.
							if (dsActivationType == DiscountScheme.ACTIVATION_TYPE_TRANSACTION_PRICE) {
								// do not allow get n free to trespass across items in this set (e.g. Sugar and Tea)
								try {
									vendorArticlesInScheme = getPersistenceManager().getDiscountScheme().getVendorArticlesInDiscountScheme(conn, discountSchemeId);
								}
								catch (Exception e) {
									handleException(e);
									throw e;
								}
							}							
							
							// First row for the trial: this article's rows (minus exclusions) or
							// any row of a scheme article.
							int trialRow = 0;
							if (vendorArticlesInScheme == null) {
								trialRow = findNextRow(vendorArticleId, excludeRows, discountSchemeId, offerType);
							} else { // applying spend-based Get n free: need to check discount scheme applies to articleId involved
								trialRow = findNextRow(vendorArticlesInScheme, discountSchemeId, DiscountScheme.OFFER_TYPE_GET_N_FREE, freeVendorArticleId);
							}
							// Applies the scheme on trial again and again while quantities allow,
							// to measure its full effect.
							while (trialRow != -1) {

								boolean schemeCanBeApplied = false;
								// Availability is rechecked before every trial application, since
								// each one uses up units.
								if (offerType == DiscountScheme.OFFER_TYPE_GET_N_FREE)
									schemeCanBeApplied = this.checkAvailableGetNFreeQuantities((Hashtable)discountSchemes.get(i), vendorArticleId, freeVendorArticleId);
								else if (offerType == DiscountScheme.OFFER_TYPE_DISCOUNT_PERCENTAGE)
									schemeCanBeApplied = this.checkAvailableDiscountPercentageQuantities((Hashtable)discountSchemes.get(i), vendorArticleId);
								// Not enough units or spend left: measuring ends.
								if (!schemeCanBeApplied)
									break;

								// Adds negative-id rows and trial allocations.
								this.applyTrialSchemeDiscount((Hashtable)discountSchemes.get(i), trialRow);

								// Counts trial applications; a scheme that never fits gets no
								// weight and drops out.
								possibleSchemes++;

								// Same search rule as before the loop.
								if (vendorArticlesInScheme == null) {
									trialRow = findNextRow(vendorArticleId, discountSchemeId, offerType);
								} else { // applying spend-based Get n free: need to check discount scheme applies to articleId involved
									trialRow = findNextRow(vendorArticlesInScheme, discountSchemeId, DiscountScheme.OFFER_TYPE_GET_N_FREE, freeVendorArticleId);
								}

							}
							// Weight is the subtotal with the trial rows present; a lower subtotal
							// means a bigger saving and a higher rank.
							if (possibleSchemes > 0){
								Float weighting = new Float(consoleTableModelContainer.calculateSubTotal());	
								schemeLeagueTable.put(discountSchemes.get(i), weighting);
							}
							// Trial rows of both articles are removed before the next scheme is
							// tried.
							this.removeAllTrialDiscountRows(vendorArticleId);
							this.removeAllTrialDiscountRows(freeVendorArticleId);
						}
					}
				}
				// Orders by weight, lowest first. A table whose row count changed during trials
				// raises an exception after this.
				discountSchemes = this.sortLeagueTable(schemeLeagueTable);

				// quick check
				if (tempFlagStates.length != consoleTableModelContainer.getConsoleTableModel().getRowCount())
					throw new Exception("Discount Schemes: Trial scheme was applied to this receipt but afterwards the receipt had different number of rows. Expected "
							+ tempFlagStates.length + " actual "
							+ consoleTableModelContainer.getConsoleTableModel().getRowCount()
							+ " - vendorArticleId: "
							+ vendorArticleId
					);
			}
			// Puts back every nonzero saved trial value and clears the rest, undoing trial
			// allocations; more than 10000 rows raises an exception.
			int maxLoop = 0;
			for (int i=0; i < tot; i++) {
				if (!(i > tempFlagStates.length) && tempFlagStates[i] != 0) {
					// reset to original state
					if (consoleTableModelContainer.getConsoleTableModel().getRowCount() > 0 && consoleTableModelContainer.getConsoleTableModel().getRowCount() > i) 
						consoleTableModelContainer.getConsoleTableModel().setValueAt(new Integer(tempFlagStates[i]), i, TransactionManager.COLUMN_ITEMS_USED_ON_TRIAL_SCHEME);
				} else {
					// unset
					if (consoleTableModelContainer.getConsoleTableModel().getRowCount() > 0 && consoleTableModelContainer.getConsoleTableModel().getRowCount() > i)
						consoleTableModelContainer.getConsoleTableModel().setValueAt(null, i, TransactionManager.COLUMN_ITEMS_USED_ON_TRIAL_SCHEME);
				}
				// Guard on the restore loop length.
				if (++maxLoop > 10000) throw new Exception("Max loop reached in AbstractDiscountManager.getDiscountSchemesSortedInBestFirstOrder");
			}

			// Empty when nothing qualified or the lookup found nothing.
			return discountSchemes;
		}
	}

	// should only be called when actually need to apply BUY X GET Y FREE discount directly {same vendor article id or not}
	// note that this looks several items ahead to work out how much free quantity is available, but has to differentiate 
	// discount quantities already assigned to other schemes, and also trial quantities created "ahead of" current place in 
	// loop.
	private boolean checkAvailableGetNFreeQuantities(Hashtable discountRow, int vendorArticleId, int freeVendorArticleId) {
		// Tests whether a get N free scheme can still be applied: enough free units of the free
		// article, plus enough qualifying units or spend. Buy 2 get 1 on one article needs 3
		// available units and 1 free unit.
		boolean ok = true;
		String aliasPrefix = getPersistenceManager().getDiscountScheme().getAlias() + ".";
		int discountSchemeId = ((Integer)discountRow.get(aliasPrefix + "discount_scheme_id")).intValue();
		int activationType = ((Integer)discountRow.get(aliasPrefix + "activation_type_domain_id")).intValue();
		// For get N free, discount_amount is the number of free units.
		int freeQty = ((Number)discountRow.get(aliasPrefix + "discount_amount")).intValue();
		// Units of the free article not yet allocated.
		int qtyFreeAvailable = countQtyAvailableForDiscountScheme(freeVendorArticleId, discountSchemeId, DiscountScheme.OFFER_TYPE_GET_N_FREE);

		// Spend schemes compare spend, not units.
		if (activationType == DiscountScheme.ACTIVATION_TYPE_TRANSACTION_PRICE) {
			// Threshold read through intValue, so cents are dropped.
			float activationSpend = ((Number)discountRow.get(aliasPrefix + "activation_amount")).intValue();
			// Spend on scheme articles other than the free one, found with the percentage row
			// search (unmarked rows only).
			float spendAvailable = sumTotalSpendForDiscountScheme(discountSchemeId, DiscountScheme.OFFER_TYPE_DISCOUNT_PERCENTAGE, freeVendorArticleId);	
			// Both spend and free units must suffice.
			if (spendAvailable < activationSpend || qtyFreeAvailable < freeQty)
				ok = false;
		} else {
			// Missing activation amount counts as zero.
			int activationQty = 0;
			Object obj = discountRow.get(aliasPrefix + "activation_amount");
			if (obj != null) {
				activationQty = ((Number)obj).intValue();
			}
			int qtyAvailable = countQtyAvailableForDiscountScheme(vendorArticleId, discountSchemeId, DiscountScheme.OFFER_TYPE_GET_N_FREE);
			// When paying and free units come from the same article, both must be available
			// together.
			if (vendorArticleId == freeVendorArticleId) // add 
				activationQty += freeQty;
			// Either shortfall blocks the scheme.
			if (qtyAvailable < activationQty || qtyFreeAvailable < freeQty)
				ok = false;
		}
		return ok;
	}

	/**
	 * Checks if a particular discount percentage scheme can be applied to this transaction.
	 * For example 'spend $25 get 10% off'.
	 * 
	 * @param discountRow
	 * @return
	 */
	private boolean checkAvailableDiscountPercentageQuantities(Hashtable discountRow) {
		// Article id 0 makes the check count every scheme article on the receipt.
		return checkAvailableDiscountPercentageQuantities(discountRow, 0);
	}

	// checks that enough spend or quantity is available to activate the scheme;
	// without a vendor article id all articles in the scheme are counted
	private boolean checkAvailableDiscountPercentageQuantities(Hashtable discountRow, int vendorArticleId) {
		// Tests whether a percentage scheme has enough spend or units left. Spend is summed over
		// the scheme's articles; quantity is counted for one article, or for all scheme articles
		// when the id is 0. A spend threshold of 25 needs at least 25.00 available.
		boolean ok = true;
		String aliasPrefix = getPersistenceManager().getDiscountScheme().getAlias() + ".";
		int discountSchemeId = ((Integer)discountRow.get(aliasPrefix + "discount_scheme_id")).intValue();
		int activationType = ((Integer)discountRow.get(aliasPrefix + "activation_type_domain_id")).intValue();
		// Spend schemes compare spend against the threshold.
		if (activationType == DiscountScheme.ACTIVATION_TYPE_TRANSACTION_PRICE) {
			// Threshold read through intValue, so cents are dropped.
			float activationSpend = ((Number)discountRow.get(aliasPrefix + "activation_amount")).intValue();
			float spendAvailable = sumTotalSpendForDiscountScheme(discountSchemeId, DiscountScheme.OFFER_TYPE_DISCOUNT_PERCENTAGE, 0);	
			if (spendAvailable < activationSpend)
				ok = false;
		} else {
			// Quantity schemes need this column present.
			int activationQty = ((Number)discountRow.get(aliasPrefix + "activation_amount")).intValue();
			// Zero means one unit is enough.
			if (activationQty == 0)
				activationQty = 1;
			int qtyAvailable = 0;
			// A positive article id counts only that article's unmarked rows.
			if (vendorArticleId > 0) {
				qtyAvailable = countQtyAvailableForDiscountScheme(vendorArticleId, discountSchemeId, DiscountScheme.OFFER_TYPE_DISCOUNT_PERCENTAGE);
			}
			else {
				// Otherwise every scheme article on the receipt is counted.
				qtyAvailable = this.calculateTotalItemsForDiscountScheme(discountSchemeId, DiscountScheme.OFFER_TYPE_DISCOUNT_PERCENTAGE, 0);
			}
			if (qtyAvailable < activationQty)
				ok = false;
		}
		return ok;
	}

	/**
	 * Create a new vector where the important scheme is at the top.
	 * E.g. the scheme which gives off the biggest discount will be given the lowest value, since
	 * this returned list will be iterated 1 ... N.
	 * 
	 * @param schemeLeagueTable
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private Vector sortLeagueTable(Hashtable schemeLeagueTable) {

		// make items higher up league table immediately preferred for applying
		Vector discountSchemes = new Vector();
		// Repeatedly takes the lowest weight; equal weights are taken in the Hashtable's iteration
		// order, which is unspecified. The table passed in is emptied.
		while (schemeLeagueTable.size() > 0) {

			Hashtable lowestKey = null;
			float lowestWeight = 0.0f;
			for (Iterator iter = schemeLeagueTable.keySet().iterator(); iter.hasNext(); ) {
				Hashtable key = (Hashtable) iter.next();
				float weight = ((Number)schemeLeagueTable.get(key)).floatValue();
				// Strict < keeps the first lowest found among equals.
				if (lowestKey == null || weight < lowestWeight) {
					lowestWeight = weight;
					lowestKey = key;
				}
			}
			discountSchemes.add(lowestKey);
			// Removing the chosen entry ends the loop once the table is empty.
			schemeLeagueTable.remove(lowestKey);
		}
		return discountSchemes;
	}

	/**
	 * Find all rows containing the given vendorArticleId that are available to the scheme.
	 * Subtract any stock scheme quantities of any type (trial or regular).
	 * 
	 * @param vendorArticleId
	 * @param discountSchemeId
	 * @return
	 */
	private int countQtyAvailableForDiscountScheme(int vendorArticleId, int discountSchemeId, int offerType) {
		// Sums the unallocated units of every row the offer type's search returns for this
		// article, excluding each found row before searching again. A row of 5 with 2 used adds 3.
		// For percentage searches on article sets, each found member is also recorded as used in
		// the current set.
		Vector excludeRows = new Vector();
		int nextRow;
		int counter = 0;
		// Ends when the search returns -1.
		for (nextRow = findNextRow(vendorArticleId, excludeRows, discountSchemeId, offerType);
		nextRow != -1;
		nextRow = findNextRow(vendorArticleId, excludeRows, discountSchemeId, offerType)
		) {

			// Allocation columns are subtracted as stored, without taking a magnitude.
			int qty = consoleTableModelContainer.getIntValueAt(nextRow, TransactionManager.COLUMN_ITEMS) -
					(consoleTableModelContainer.getIntValueAt(nextRow, TransactionManager.COLUMN_ITEMS_USED_ON_SCHEME) +
							consoleTableModelContainer.getIntValueAt(nextRow, TransactionManager.COLUMN_ITEMS_USED_ON_TRIAL_SCHEME));
			counter += qty;
			// Excluding the found row makes the next search return a different one.
			excludeRows.add(new Integer(nextRow));
		}
		return counter;
	}

	/**
	 * Sums the spend of every article on the receipt that the tree relates to one of the scheme's
	 * articles, skipping the free article and vouchers. On any error it reports and returns the
	 * amount summed so far.
	 */
	protected float sumTotalSpendForDiscountScheme(int discountSchemeId, int offerType, int freeVendorArticleId) {
		float totalPriceAvailable = 0;

		Vector vendorArticlesInScheme = null;
		try {
			// The scheme's registered articles, checked against each receipt article through
			// isAncestor.
			vendorArticlesInScheme = getPersistenceManager().getDiscountScheme().getVendorArticlesInDiscountScheme(discountSchemeId);

			Vector uniqueVendorArticleIds = this.getUniqueVendorArticleIdsInConsoleTable();
			for (int i = 0; i < uniqueVendorArticleIds.size(); i++) {
				int vendorArticleId = ((Integer)uniqueVendorArticleIds.get(i)).intValue();
				// Free items do not count toward the spend that earns them.
				if (vendorArticleId == freeVendorArticleId)
					continue;

				// Voucher rows are not spend.
				if (vendorArticleId == VendorArticle.DEFAULT_VOUCHER_ID)
					continue;
				
				// check if this is an ancestor article id of vendor_article_id_in_discount_scheme
				boolean isInScheme = false;
				// One related scheme article is enough.
				for (Iterator iter = vendorArticlesInScheme.iterator(); iter.hasNext(); ) {
					int topLevelVendorArticle = ((Integer)iter.next()).intValue();
					isInScheme = isAncestor(vendorArticleId, topLevelVendorArticle);
					if (isInScheme)
						break;
				}
				// Adds the row-by-row spend of that article.
				if (isInScheme)
					totalPriceAvailable += this.sumSpendForDiscountScheme(vendorArticleId, discountSchemeId, offerType);
			}
			return totalPriceAvailable;
		}
		catch (Exception e) {
			// Partial total is returned after reporting.
			handleException(e);
		}
		return totalPriceAvailable;
	}

	/**
	 * True when any voucher row carries the positive scheme id; trial vouchers (negative ids) do
	 * not count.
	 */
	private boolean isDiscountSchemeVoucherAlreadyApplied(int discountSchemeId) {
		for (int row = 0; row < consoleTableModelContainer.getConsoleTableModel().getRowCount(); row++) {
			int dsId = consoleTableModelContainer.getIntValueAt(row, TransactionManager.COLUMN_DISCOUNT_SCHEME_ID);
			if (dsId == discountSchemeId) {
				int vaId = consoleTableModelContainer.getIntValueAt(row, TransactionManager.COLUMN_VENDOR_ARTICLE_ID);
				if (vaId == VendorArticle.DEFAULT_VOUCHER_ID) { // voucher id
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * True when any row carries the positive scheme id; trial rows do not count.
	 */
	private boolean isDiscountSchemeFreeItemAlreadyApplied(int discountSchemeId) {
		for (int row = 0; row < consoleTableModelContainer.getConsoleTableModel().getRowCount(); row++) {
			int dsId = consoleTableModelContainer.getIntValueAt(row, TransactionManager.COLUMN_DISCOUNT_SCHEME_ID);
			if (dsId == discountSchemeId) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Counts unallocated units over receipt articles related to the scheme's articles, skipping
	 * the free article and vouchers. Uses the tree for the current root.
	 */
	private int calculateTotalItemsForDiscountScheme(int discountSchemeId, int offerType, int freeVendorArticleId) {
		int totalItems = 0;
		Vector vendorArticlesInScheme = null;
		try {
		vendorArticlesInScheme = getPersistenceManager().getDiscountScheme().getVendorArticlesInDiscountScheme(discountSchemeId);

		Vector uniqueVendorArticleIds = this.getUniqueVendorArticleIdsInConsoleTable();
		for (int i =0; i < uniqueVendorArticleIds.size(); i++) {
			int vendorArticleId = ((Integer)uniqueVendorArticleIds.get(i)).intValue();
			if (vendorArticleId == freeVendorArticleId)
				continue;
			
			if (vendorArticleId == VendorArticle.DEFAULT_VOUCHER_ID)
				continue;

			// check if this is an ancestor article id of vendor_article_id_in_discount_scheme
			boolean isInScheme = false;
			for (Iterator iter = vendorArticlesInScheme.iterator(); iter.hasNext(); ) {
				int topLevelVendorArticle = ((Integer)iter.next()).intValue();
				isInScheme = getPersistenceManager().getVendorArticleTree(
						getCurrentVendorArticleTreeRoot()
				).isAncestor(vendorArticleId, topLevelVendorArticle);
				if (isInScheme)
					break;
			}
			if (isInScheme)
				totalItems += this.countQtyAvailableForDiscountScheme(vendorArticleId, discountSchemeId, offerType);
		}
		return totalItems;
		}
		catch (Exception e) {
			handleException(e);
		}
		return totalItems;
	}

	@SuppressWarnings("unchecked")
	protected Vector getUniqueVendorArticleIdsInConsoleTable() {
		Vector uniqueVendorArticleIds = new Vector();
		// Bottom-up order is also the order in which the scheme phases process articles.
		for (int row = consoleTableModelContainer.getConsoleTableModel().getRowCount()-1; row >= 0; row--) {
			if (!isDiscountRow(row)) {
				// Discount rows are skipped; they belong to the item above.
				Integer vaId = new Integer(consoleTableModelContainer.getIntValueAt(row, TransactionManager.COLUMN_VENDOR_ARTICLE_ID));

				// don't process article ids excluded from discount schemes
				if (!uniqueVendorArticleIds.contains(vaId) && !ListClassClsfn.isExcludedFromDiscountScheme(getPersistenceManager().getConnection(), vaId)) {
					uniqueVendorArticleIds.add(vaId);
				}
			}
		}
		return uniqueVendorArticleIds;
	}

	/**
	 * Undoes the split after a pass in two sweeps. The first merges each item row with matching
	 * later item rows, moving their discount rows under it. The second merges matching discount
	 * rows within each item's group. Merged rows remap their transaction line ids in
	 * stockAllocations.
	 */
	public void unflattenConsoleTableModel(Hashtable stockAllocations) {
		DefaultTableModel ctm = this.consoleTableModelContainer.getConsoleTableModel();
		// The row count shrinks as rows merge, so the bound is re-read each time.
		for (int row = 0; row < ctm.getRowCount(); row++) {
			if (!isDiscountRow(row))
				this.mergeMatchingRows(row, stockAllocations);
		}

		// then merge matching discount rows within each group of discount rows
		for (int row = 0; row < ctm.getRowCount(); row++) {
			// Discount rows are only merged with later discount rows of the same group.
			if (isDiscountRow(row))
				this.mergeMatchingRows(row, findLastDiscountRow(row), false, stockAllocations);
		}
	}

	/**
	 * Item-row form: searches to the end of the table and moves discount rows along.
	 */
	private boolean mergeMatchingRows(int row, Hashtable stockAllocations) {
		return mergeMatchingRows(row, consoleTableModelContainer.getConsoleTableModel().getRowCount()-1, true, stockAllocations);
	}

	/**
	 * 
	 * @param row
	 * @param moveAssociatedDiscounts Only used programmatically for when unflattening receipt lines 
	 * @return true if rows were merged
	 */
	@SuppressWarnings("unchecked")
	private boolean mergeMatchingRows(int row, int maxRow, boolean moveAssociatedDiscounts, Hashtable stockAllocations) {

		// Merges later rows (up to maxRow) that match the given row into it. Quantities and
		// quantity prices are added and the later row is removed. With moveAssociatedDiscounts the
		// later row's discount rows are moved under this row first. Returns whether anything
		// merged.
		boolean matchFound = false;
		
		DefaultTableModel ctm = this.consoleTableModelContainer.getConsoleTableModel();
		int vaId = consoleTableModelContainer.getIntValueAt(row, TransactionManager.COLUMN_VENDOR_ARTICLE_ID);
		int origVaId = consoleTableModelContainer.getIntValueAt(row, TransactionManager.COLUMN_ORIG_VENDOR_ARTICLE_ID);
		consoleTableModelContainer.getIntValueAt(row, TransactionManager.COLUMN_VENDOR_ARTICLE_CLSFN_ID);

		int items = consoleTableModelContainer.getIntValueAt(row, TransactionManager.COLUMN_ITEMS);
		float unitPrice = consoleTableModelContainer.getFloatValueAt(row, TransactionManager.COLUMN_UNIT_PRICE);
		float basePrice = consoleTableModelContainer.getFloatValueAt(row, TransactionManager.COLUMN_BASE_PRICE);
		int discountSchemeId = consoleTableModelContainer.getIntValueAt(row, TransactionManager.COLUMN_DISCOUNT_SCHEME_ID);
		int discSchemeVisId = consoleTableModelContainer.getIntValueAt(row, TransactionManager.COLUMN_DISCOUNT_SCHEME_VISIBILITY_ID);
		int wrapTypeId = consoleTableModelContainer.getIntValueAt(row, TransactionManager.COLUMN_WRAPPING_TYPE_DOMAIN_ID);
		float wrapPrice = consoleTableModelContainer.getFloatValueAt(row, TransactionManager.COLUMN_WRAPPING_PRICE);
		int messTypeId = consoleTableModelContainer.getIntValueAt(row, TransactionManager.COLUMN_MESSAGE_TYPE_DOMAIN_ID);
		float messPrice = consoleTableModelContainer.getFloatValueAt(row, TransactionManager.COLUMN_MESSAGE_PRICE);
		String messText = consoleTableModelContainer.getStringValueAt(row, TransactionManager.COLUMN_MESSAGE_TEXT);
		float percDiscount = consoleTableModelContainer.getFloatValueAt(row, TransactionManager.COLUMN_PERCENTAGE_DISCOUNT);
		int transLineId = consoleTableModelContainer.getIntValueAt(row, TransactionManager.COLUMN_TRANSACTION_LINE_ID);
		int statusId = consoleTableModelContainer.getIntValueAt(row, TransactionManager.COLUMN_MIN_STATUS_ID);
		String statusText = consoleTableModelContainer.getStringValueAt(row, TransactionManager.COLUMN_STATUS_DESCRIPTION);

		// Running quantity of the merged row.
		int totItems = items;
		// The index advances only when no merge happened, because a removal moves the next
		// candidate into the same index.
		for (int row1 = row+1; row1 <= maxRow; ) {
			int vaId1 = consoleTableModelContainer.getIntValueAt(row1, TransactionManager.COLUMN_VENDOR_ARTICLE_ID);
			int origVaId1 = consoleTableModelContainer.getIntValueAt(row1, TransactionManager.COLUMN_ORIG_VENDOR_ARTICLE_ID);
			consoleTableModelContainer.getIntValueAt(row1, TransactionManager.COLUMN_VENDOR_ARTICLE_CLSFN_ID);
			int items1 = consoleTableModelContainer.getIntValueAt(row1, TransactionManager.COLUMN_ITEMS);

			float unitPrice1 = consoleTableModelContainer.getFloatValueAt(row1, TransactionManager.COLUMN_UNIT_PRICE);
			float basePrice1 = consoleTableModelContainer.getFloatValueAt(row1, TransactionManager.COLUMN_BASE_PRICE);
			int discountSchemeId1 = consoleTableModelContainer.getIntValueAt(row1, TransactionManager.COLUMN_DISCOUNT_SCHEME_ID);
			int discSchemeVisId1 = consoleTableModelContainer.getIntValueAt(row1, TransactionManager.COLUMN_DISCOUNT_SCHEME_VISIBILITY_ID);
			int wrapTypeId1 = consoleTableModelContainer.getIntValueAt(row1, TransactionManager.COLUMN_WRAPPING_TYPE_DOMAIN_ID);
			float wrapPrice1 = consoleTableModelContainer.getFloatValueAt(row1, TransactionManager.COLUMN_WRAPPING_PRICE);
			int messTypeId1 = consoleTableModelContainer.getIntValueAt(row1, TransactionManager.COLUMN_MESSAGE_TYPE_DOMAIN_ID);
			float messPrice1 = consoleTableModelContainer.getFloatValueAt(row1, TransactionManager.COLUMN_MESSAGE_PRICE);
			String messText1 = consoleTableModelContainer.getStringValueAt(row1, TransactionManager.COLUMN_MESSAGE_TEXT);
			float percDiscount1 = consoleTableModelContainer.getFloatValueAt(row1, TransactionManager.COLUMN_PERCENTAGE_DISCOUNT);
			int transLineId1 = consoleTableModelContainer.getIntValueAt(row1, TransactionManager.COLUMN_TRANSACTION_LINE_ID);
			int statusId1 = consoleTableModelContainer.getIntValueAt(row1, TransactionManager.COLUMN_MIN_STATUS_ID);
			String statusText1 = consoleTableModelContainer.getStringValueAt(row1, TransactionManager.COLUMN_STATUS_DESCRIPTION);

			// Null and the text "null" both count as empty for the comparison.
			if (messText == null)
				messText = "";
			if (messText1 == null)
				messText1 = "";
			if (messText.equals("null")) // avoid receipts created with bug
				messText = "";
			if (messText1.equals("null")) // avoid receipts created with bug
				messText1 = "";

			if (statusText == null)
				statusText = "";
			if (statusText1 == null)
				statusText1 = "";
			if (statusText.equals("null")) // avoid receipts created with bug
				statusText = "";
			if (statusText1.equals("null")) // avoid receipts created with bug
				statusText1 = "";
			
			// rowMatch allows the merge; discOverrideMatch decides whether the amounts are summed.
			boolean rowMatch = false;
			boolean discOverrideMatch = false;

			// sales are only merged with sales and returns with returns; all other
			// columns (and, when moving discounts, the attached discount schemes) must match.

			if ( (items >= 0 && items1 >= 0) ||
					(items < 0 && items1 < 0) ) {
				// Every listed column must match. For item rows the set of scheme ids on their
				// discount rows must match too. Sales and returns never merge because the signs
				// must agree.
				if (unitPrice == unitPrice1 &&
						vaId == vaId1 &&
						wrapTypeId == wrapTypeId1 &&
						wrapPrice == wrapPrice1 &&
						messTypeId == messTypeId1 &&
						messPrice == messPrice1 &&
						messText.equals(messText1) &&
						statusId == statusId1 &&
						discountSchemeId == discountSchemeId1 &&
						percDiscount == percDiscount1 &&
						origVaId == origVaId1 &&
						discSchemeVisId == discSchemeVisId1 &&
						basePrice == basePrice1 &&
						(!moveAssociatedDiscounts || discountSchemesMatch(row, row1))) {

					// confirmed - all the above
					rowMatch = true;

					// now test price
					float qtyPrice = consoleTableModelContainer.getFloatValueAt(row, TransactionManager.COLUMN_QTY_PRICE);
					float qtyPrice1 = consoleTableModelContainer.getFloatValueAt(row1, TransactionManager.COLUMN_QTY_PRICE);
					// Only rows without a percentage are checked for price: equal amounts set
					// discOverrideMatch from the scheme's offer type. Unequal amounts, and rows
					// with a percentage, still merge and are summed.
					if (percDiscount == 0) {
						if (qtyPrice == qtyPrice1) {
							rowMatch = true;
							// True except for discount rows of get N free or voucher schemes.
							discOverrideMatch = canThisDiscountSchemeHavePriceMerged(moveAssociatedDiscounts,
									discountSchemeId);
						} else {
							rowMatch = true;
						}
					}
				}
			}

			// Note: "unitPrice" is null for discount rows (when moveAssociatedDiscounts = false)
			if (rowMatch) { // do before move since easier to process
				
				// first move discount rows attached to row1 and attach them to the row that is being merged into.
				if (moveAssociatedDiscounts) {
					// Each move lifts one of row1's discount rows to just after row's last
					// discount row. That pushes row1 down one place, and its next discount row
					// slides into disRow, so disRow is not advanced.
					int disRow = row1+1;
					while (disRow < ctm.getRowCount() && isDiscountRow(disRow)) {
						// findLastDiscountRow is re-read after each move, so the moved rows stay
						// in order.
						ctm.moveRow(disRow, disRow, findLastDiscountRow(row)+1);
						if (row+1 < disRow) // account for discount rows having been added above in same model
							row1++;
					}
				}
				
				// add to the quantity and the price of this row
				totItems += items1;

				float qtyPrice = consoleTableModelContainer.getFloatValueAt(row, TransactionManager.COLUMN_QTY_PRICE);
				float qtyPrice1 = consoleTableModelContainer.getFloatValueAt(row1, TransactionManager.COLUMN_QTY_PRICE);
				// Both amounts are rounded to cents before adding.
				float totQtyPrice = new BigDecimal(qtyPrice).setScale(2, BigDecimal.ROUND_HALF_EVEN).add(
						new BigDecimal(qtyPrice1).setScale(2, BigDecimal.ROUND_HALF_EVEN)).floatValue();

				// Discount rows of schemes allowed to merge on price, with equal amounts, keep the
				// single amount instead of the sum; item rows are always summed.
				if (discOverrideMatch && !moveAssociatedDiscounts) { // was able to detect override by amalgamation
					totQtyPrice = qtyPrice;
				}



				// A merge of a row marked -1 with one marked 0 is marked -1; other combinations
				// keep row's value.
				int newRowFlag = consoleTableModelContainer.getIntValueAt(row, TransactionManager.COLUMN_BASKET_INDEX);
				int newRowFlag1 = consoleTableModelContainer.getIntValueAt(row1, TransactionManager.COLUMN_BASKET_INDEX);
				if ((newRowFlag == -1 && newRowFlag1 == 0) ||
						(newRowFlag == 0 && newRowFlag1 == -1)) {
					// if BOTH were received into the system at different times, then mark
					// the new Merged row with -1 to show that this one was received at a later
					// point in time
					ctm.setValueAt(new Integer(-1), row, TransactionManager.COLUMN_BASKET_INDEX);
				}
				// A zero total, as on discount rows, leaves the items cell unchanged.
				if (totItems != 0) {
					ctm.setValueAt(new Integer(totItems), row, TransactionManager.COLUMN_ITEMS);
				}
				ctm.setValueAt(new BigDecimal(totQtyPrice).setScale(2, BigDecimal.ROUND_HALF_EVEN), row, TransactionManager.COLUMN_QTY_PRICE);

				// now remove merged row
				ctm.removeRow(row1);
				// The search bound shrinks with the table.
				maxRow--;

				matchFound = true;

				// Maps the removed row's transaction line id to the surviving row's, so stock
				// allocations follow the merge; errors are only printed.
				Hashtable conversion = new Hashtable();
				conversion.put(new Integer(transLineId1), new Integer(transLineId));
				try {
					getPersistenceManager().getTransactionLineStatus().convertStockAllocationTransLineIds(stockAllocations, conversion);
				}
				catch (SQLException e) {
					e.printStackTrace();
				}
			}

			// No merge: move to the next candidate.
			if (!rowMatch)
				row1++;
		}
		return matchFound;
	}

	/*
	 * Discount rows of "Get N Free" and "Voucher" schemes keep their price when merged;
	 * all other discount rows may have their prices merged.
	 */
	private boolean canThisDiscountSchemeHavePriceMerged(boolean moveAssociatedDiscounts, int discountSchemeId) {
		// True unless this is a discount-row merge whose scheme offers get N free or a voucher;
		// those keep their amounts summed. A failed lookup is printed and leaves true.
		boolean discOverrideMatch = true; // always allow by default
		// Item-row merges do not look up the scheme.
		if (!moveAssociatedDiscounts) {
			try {
				// lets find which scheme this is exactly; if this is "Get N Free" or "Voucher Offer" then we keep
				// the normal price intact
				String prefix = getPersistenceManager().getDiscountScheme().getAlias() + ".";
				Hashtable disRowLookup = getPersistenceManager().getDiscountScheme().getRow(discountSchemeId);
				// Requires the scheme row and its offer-type column to exist.
				if (disRowLookup != null && disRowLookup.containsKey(prefix + "offer_type_domain_id") &&
						(((Integer)disRowLookup.get(prefix + "offer_type_domain_id")).intValue() == DiscountScheme.OFFER_TYPE_GET_N_FREE ||
								((Integer)disRowLookup.get(prefix + "offer_type_domain_id")).intValue() == DiscountScheme.OFFER_TYPE_MONEY_OFF_NEXT_PURCHASE)) {
					discOverrideMatch = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return discOverrideMatch;
	}

	@SuppressWarnings("unchecked")
	private boolean discountSchemesMatch(int row, int row1) {
		// Compares the distinct scheme ids on the two items' discount rows as sets: {3,5} and
		// {5,3} match, {3} and {3,3} match, {3} and {} do not.
		ArrayList rowList = new ArrayList();
		ArrayList row1List = new ArrayList();
		// scan forward through the discount rows of each item
		int disRow;
		for (disRow = row+1; disRow < consoleTableModelContainer.getConsoleTableModel().getRowCount() && isDiscountRow(disRow); disRow++) {
			int dsId = consoleTableModelContainer.getIntValueAt(disRow, TransactionManager.COLUMN_DISCOUNT_SCHEME_ID);
			if (!rowList.contains(new Integer(dsId)))
				rowList.add(new Integer(dsId));
		}
		
		for (disRow = row1+1; disRow < consoleTableModelContainer.getConsoleTableModel().getRowCount() && isDiscountRow(disRow); disRow++) {
			int dsId = consoleTableModelContainer.getIntValueAt(disRow, TransactionManager.COLUMN_DISCOUNT_SCHEME_ID);
			if (!row1List.contains(new Integer(dsId)))
				row1List.add(new Integer(dsId));
		}
		// Two items with no discount rows match.
		if (row1List.size() == 0 && rowList.size() == 0)
			return true;
		else if (row1List.size() != rowList.size())
			return false;
		else {
			// Removes each shared id; anything left means the sets differ.
			for (int i = 0; i < rowList.size(); i++) {
				if (row1List.contains(rowList.get(i)))
					row1List.remove(rowList.get(i));
			}
			if (row1List.size() == 0)
				return true;
		}
		return false;
	}


	/**
	 * Returns the last discount row under the given row, or the row itself when the next row is
	 * not a discount row.
	 */
	private int findLastDiscountRow(int row) {
		int lastDiscountRow = row;
		int disRow;
		// Stops at the first non-discount row or the table end.
		for (disRow = row+1; disRow < consoleTableModelContainer.getConsoleTableModel().getRowCount() && isDiscountRow(disRow); disRow++);
		lastDiscountRow = disRow-1;
		return lastDiscountRow;
	}

	/*
	Flatten Console Table Model according to line item quantity.
	
	If a line item has a quantity greater than 1, then this method must spawn an amount of additional
	rows equal to this quantity - 1 and increment the positioning appropriately when doing so.

	This has to be done because of complications where we have assigned Discount Scheme Ids and
	Stock Scheme Quantities where the quantity is less than the line item quantity. When this takes
	place we need to resolve the scheme with other remaining quantities. We need to do this for all
	line items that require allocation amongst two sets, main item, and an ArticleSet.
	*/
	private void flattenConsoleTableModel_OLD() {
		DefaultTableModel ctm = this.consoleTableModelContainer.getConsoleTableModel();
		for (int row = 0; row < ctm.getRowCount(); row++) {

			int items = consoleTableModelContainer.getIntValueAt(row, TransactionManager.COLUMN_ITEMS);
			if (items > 1) {
				double qtyPrice = consoleTableModelContainer.getFloatValueAt(row, TransactionManager.COLUMN_QTY_PRICE);
				qtyPrice /= items;
				ctm.setValueAt(new Integer(1), row, TransactionManager.COLUMN_ITEMS);
				ctm.setValueAt(new BigDecimal(qtyPrice).setScale(2, BigDecimal.ROUND_HALF_EVEN), row, TransactionManager.COLUMN_QTY_PRICE);
				for (int i = 0 ; i < items - 1; i++) {
					Vector dataRow = new Vector();
					for (int col =0; col < ctm.getColumnCount(); col++) {
						Object value = ctm.getValueAt(row, col);
						dataRow.add(value);
					}
					ctm.insertRow(row, dataRow);
					row++;
				}
			}
		}
	}

	/*
	Flatten Console Table Model according to line item quantity.
	
	If a line item has a quantity greater than 1, then this method must spawn an amount of additional
	rows equal to this quantity - 1 and increment the positioning appropriately when doing so.

	This has to be done because of complications where we have assigned Discount Scheme Ids and
	Stock Scheme Quantities where the quantity is less than the line item quantity. When this takes
	place we need to resolve the scheme with other remaining quantities. We need to do this for all
	line items that require allocation amongst two sets, main item, and an ArticleSet.
	
	If the row is a regular item which has Discount Rows attached to it, we need to do some duplication 
	of rows that appear beneath this row, that is up until the next regular item in list.
	*/
	private void flattenConsoleTableModel() {
		// Splits every row with more than one unit into single-unit rows, each with its discount
		// rows copied below it, so schemes can claim units one row at a time. Three units at 30.00
		// with a manual 10% row become three rows of 10.00, each with -1.00 under it.
		DefaultTableModel ctm = this.consoleTableModelContainer.getConsoleTableModel();
		int items = -1;
		int row = 0;
		while (row < ctm.getRowCount()) {

			// Rows with 0, 1 or negative quantity are passed over.
			items = consoleTableModelContainer.getIntValueAt(row, TransactionManager.COLUMN_ITEMS);
			if (items > 1) {
				// Per-unit price, rounded to cents: 10.00 for 3 units gives 3.33 each.
				double qtyPrice = consoleTableModelContainer.getFloatValueAt(row, TransactionManager.COLUMN_QTY_PRICE);
				qtyPrice /= items;
				int masterRow = row;
				ctm.setValueAt(new Integer(1), masterRow, TransactionManager.COLUMN_ITEMS);
				ctm.setValueAt(new BigDecimal(qtyPrice).setScale(2, BigDecimal.ROUND_HALF_EVEN), masterRow, TransactionManager.COLUMN_QTY_PRICE);

				// Copied after the master becomes one unit, so every clone is a one-unit row.
				Vector masterDataRow = new Vector();
				for (int col =0; col < ctm.getColumnCount(); col++) {
					Object value = ctm.getValueAt(masterRow, col);
					masterDataRow.add(value);
				}
				// Recomputes manual percentage discounts for one unit before they are copied, and
				// drops any scheme rows under the master.
				recalcManuallyAppliedPercentageDiscount(ctm, masterRow);

				// Moves onto the master's discount rows.
				row++;

				// NB must keep iterating to below to keep adding to 'discRows'
				ArrayList discRows = new ArrayList();
				// Collects the master's discount rows after the recalculation above.
				for (; row < ctm.getRowCount() && isDiscountRow(row); row++) {
					Vector dataRow = new Vector();
					for (int col =0; col < ctm.getColumnCount(); col++) {
						Object value = ctm.getValueAt(row, col);
						dataRow.add(value);
					}
					discRows.add(dataRow);
				}

				// now iterate to clone masterDataRow
				for (int i = 0 ; i < items - 1; i++) {
					// Each copy goes right after the previous group; the loop then continues from
					// the row after the last copy.
					ctm.insertRow(row, (Vector)masterDataRow.clone());
					int duplRow = row;
					row++;
					// Copies of the discount rows follow each cloned item row.
					if (discRows.size() > 0) {
						for (int discRow = 0; discRow < discRows.size(); discRow++) {
							ctm.insertRow(row, ((Vector)discRows.get(discRow)));
							row++;
						}
						// Rebuilds the copied manual percentage rows against the clone's unit
						// price.
						recalcManuallyAppliedPercentageDiscount(ctm, duplRow);
					}
				}
			} else {
				// Single-unit and discount rows are passed over as they are.
				row++;
			}
		}
	}

	/**
	 * Recalculates the manual discount rows below the given row against its unit price
	 * and removes the scheme discount rows.
	 * 
	 * @param consoleTableModel
	 * @param row
	 * @return
	 */
	public static float recalcManuallyAppliedPercentageDiscount(DefaultTableModel consoleTableModel, int row) {
		// Rebuilds the manual discount rows under one row for that row's unit price and deletes
		// scheme discount rows. Manual rows with a percentage get -(unit price × percent / 100),
		// so 10.00 at 10% gives -1.00; other manual rows are just rounded to cents. Returns the
		// last manual row's amount as read before rebuilding, or 0 when there is none.
		float currentDiscountAmount = 0;
		// The unit price cell must hold a BigDecimal.
		float price = ((BigDecimal)consoleTableModel.getValueAt(row, TransactionManager.COLUMN_UNIT_PRICE)).floatValue();
		int discountRow = row+1;
		while (discountRow < consoleTableModel.getRowCount() && isDiscountRow(consoleTableModel, discountRow)) {


			int discountPercent = ((Integer)consoleTableModel.getValueAt(discountRow, TransactionManager.COLUMN_PERCENTAGE_DISCOUNT)).intValue();

			int discountSchemeId = ((Integer)consoleTableModel.getValueAt(discountRow, TransactionManager.COLUMN_DISCOUNT_SCHEME_ID)).intValue();
			// Scheme id 0 marks a manual discount; all others are removed.
			if (discountSchemeId == 0) { // manual discount
				currentDiscountAmount = TransactionManager.getFloatValueAt(consoleTableModel, discountRow, TransactionManager.COLUMN_QTY_PRICE);
				// Percentage rows are rebuilt from the unit price, not from their old amount.
				if (discountPercent > 0) {
					consoleTableModel.setValueAt(new BigDecimal(((price * discountPercent)/100)*(-1)).setScale(2, BigDecimal.ROUND_HALF_EVEN),
							discountRow, TransactionManager.COLUMN_QTY_PRICE);
				} else {
					// Fixed-amount manual rows keep their amount, rounded to cents.
					consoleTableModel.setValueAt(new BigDecimal(currentDiscountAmount).setScale(2, BigDecimal.ROUND_HALF_EVEN),
							discountRow, TransactionManager.COLUMN_QTY_PRICE);
				}
				discountRow++;
			} else {
				// The index is not advanced, since the next row moved up into it.
				consoleTableModel.removeRow(discountRow);

				// NB keep same discountRow as above since the row was deleted.
			}
		}
		// Amount of the last manual row before recalculation.
		return currentDiscountAmount;
	}

	/**
	 * Swaps each item row's article id for the first article set that contains it, and records the
	 * set id in articleSets. Each row's own id goes into the original-id column if it is still
	 * empty. Runs from the bottom up.
	 */
	private void replaceArticleIdsWithArticleSetIds() {
		for (int row = consoleTableModelContainer.getConsoleTableModel().getRowCount()-1; row >= 0; row--) {
			if (!isDiscountRow(row)) {
				int vaId = consoleTableModelContainer.getIntValueAt(row, TransactionManager.COLUMN_VENDOR_ARTICLE_ID);
				int origvaId = consoleTableModelContainer.getIntValueAt(row, TransactionManager.COLUMN_ORIG_VENDOR_ARTICLE_ID);
				// An id recorded by an earlier pass wins over the visible one.
				if (origvaId != 0)
					vaId = origvaId; // do not alter the hidden id unless non-existent
				int articleSetId = 0;
				// The first set returned is used when an article is in several.
				ArrayList list = getArticleSets(vaId);
				if (list != null && list.size() > 0) {
					// Set ids may be recorded more than once.
					articleSetId = ((Integer)list.get(0)).intValue();
					// Created on first use; restoreOriginalVendorArticleIds sets it back to null.
					if (articleSets == null)
						articleSets = new ArrayList();
					articleSets.add(new Integer(articleSetId));
					
					consoleTableModelContainer.getConsoleTableModel().setValueAt(new Integer(articleSetId), row, TransactionManager.COLUMN_VENDOR_ARTICLE_ID);
				}
				// Filled even when no set replaced the id, so every item row has an original id
				// after the pass.
				if (origvaId == 0) { // store unfiltered id in hidden column
					// set even where vaId was not replaced
					consoleTableModelContainer.getConsoleTableModel().setValueAt(new Integer(vaId), row, TransactionManager.COLUMN_ORIG_VENDOR_ARTICLE_ID);
				}
			}
		}
	}

	/**
	 * Puts each item row's own id back from the original-id column and clears articleSets, which
	 * makes isArticleSet false again.
	 */
	private void restoreOriginalVendorArticleIds() {
		// Cleared first, so every later set check in this call answers false.
		articleSets = null;
		for (int row = consoleTableModelContainer.getConsoleTableModel().getRowCount()-1; row >= 0; row--) {
			if (!isDiscountRow(row)) {
				int vaId = consoleTableModelContainer.getIntValueAt(row, TransactionManager.COLUMN_ORIG_VENDOR_ARTICLE_ID);
				// Rows whose original id is zero or missing keep their current id.
				if (vaId > 0)
					consoleTableModelContainer.getConsoleTableModel().setValueAt(new Integer(vaId), row, TransactionManager.COLUMN_VENDOR_ARTICLE_ID);
			}
		}
	}	

	/**
	 * Sums the discounted price of every row the offer type's search returns for this article, one
	 * row at a time. For sets, member tracking is cleared each time a full set has been counted.
	 */
	@SuppressWarnings("unchecked")
	protected float sumSpendForDiscountScheme(int vendorArticleId, int discountSchemeId, int offerType) {
		Vector excludeRows = new Vector();
		int nextRow;
		float totalPriceAvailable = 0;
		// Distinct members in the set; 1 for a plain article.
		int articleSetSize = 1;
		if (isArticleSet(vendorArticleId)) {
			articleSetSize = getArticleSetMembers(vendorArticleId).size();
		}
		// Each found row is excluded before the next search.
		for (nextRow = findNextRow(vendorArticleId, excludeRows, discountSchemeId, offerType);
		nextRow != -1;
		nextRow = findNextRow(vendorArticleId, excludeRows, discountSchemeId, offerType)) {

			totalPriceAvailable += getQtyPriceIncludingDiscountsSoFar(nextRow);
			// Once every member has been seen, tracking is cleared so the next set can start.
			if (uniqueArticleSetItems.size() == articleSetSize)
				uniqueArticleSetItems = new ArrayList(); // reset for next set
			excludeRows.add(new Integer(nextRow));
		}
		return totalPriceAvailable;
	}

	/**
	 * No rows excluded.
	 */
	private int findNextGetNFreeRow(int vendorArticleId) {
		return findNextGetNFreeRow(vendorArticleId, new Vector());
	}

	/**
	 * Finds item from console that matches a vendorArticleId that belongs to an approved Top-Level Article id
	 * (i.e. typically the main product tree, etc).
	 * 
	 * @param vendorArticleIdsInScheme List of Top-level Article IDs that are approved for the scheme
	 * @param discountSchemeId
	 * @param offerType
	 * @param freeVendorArticleId
	 * @return Row # on the consoleTable
	 */
	private int findNextRow(Vector vendorArticleIdsInScheme, int discountSchemeId, int offerType, int freeVendorArticleId) {
		// each vendor article id is only tried once
		Vector alreadyTriedVAIds = new Vector();
		// Scans item rows in table order and tries each article once. An article qualifies if it
		// is not the free article, the tree relates it to one of the scheme's articles, and (for
		// vouchers) the row is not trial-marked. The per-article search decides the actual row, so
		// the result can lie below the row that triggered it.
		for (int row = 0; row < consoleTableModelContainer.getConsoleTableModel().getRowCount(); row++) {

			// Discount and voucher rows are never candidates.
			if (!isDiscountRow(row) && !isVoucherRow(row)) {
				int vendorArticleId = consoleTableModelContainer.getIntValueAt(row, TransactionManager.COLUMN_VENDOR_ARTICLE_ID);
				boolean alreadyApplied = false; // Money Off Next Purchase Voucher needs this in order to apply second voucher
				// For vouchers a row already marked in the trial column is treated as used.
				if (offerType == DiscountScheme.OFFER_TYPE_MONEY_OFF_NEXT_PURCHASE) {
					alreadyApplied = consoleTableModelContainer.getIntValueAt(row, TransactionManager.COLUMN_ITEMS_USED_ON_TRIAL_SCHEME) > 0;
				}
				// Free items do not qualify a scheme.
				if (!alreadyApplied && vendorArticleId != freeVendorArticleId) {
					if (!alreadyTriedVAIds.contains(new Integer(vendorArticleId))) {
						alreadyTriedVAIds.add(new Integer(vendorArticleId));
						try {
							for (Iterator iter = vendorArticleIdsInScheme.iterator(); iter.hasNext(); ) {
								int topLevelVendorArticleId = ((Integer)iter.next()).intValue();
								// One related scheme article is enough to try this article.
								if (isAncestor(vendorArticleId, topLevelVendorArticleId)) {
									int nextRow = findNextRow(vendorArticleId, discountSchemeId, offerType);
									if (nextRow != -1)
										return nextRow;
								}
							}
						} catch (Exception e) {
							handleException(e);
						}
					}
				}
			}
		}
		// -1 when no article yields a row.
		return -1;
	}

	/**
	 * Without a tree for the current root the answer is false.
	 */
	protected boolean isAncestor(int vendorArticleId, int topLevelVendorArticleId) throws Exception {
		boolean isAncestor = false;
		VendorArticleTree vendorArticleTree = getPersistenceManager().getVendorArticleTree(getCurrentVendorArticleTreeRoot());
		// The tree answers whether vendorArticleId relates to topLevelVendorArticleId in the sense
		// the scheme checks use.
		if(vendorArticleTree != null) {
		isAncestor = vendorArticleTree.isAncestor(vendorArticleId, topLevelVendorArticleId);
		}
		return isAncestor;
	}

	/**
	 * No rows excluded.
	 */
	private int findNextRow(int vendorArticleId, int discountSchemeId, int offerType) {
		return findNextRow(vendorArticleId, new Vector(), discountSchemeId, offerType);
	}

	/**
	 * Chooses the row search by offer type.
	 */
	private int findNextRow(int vendorArticleId, Vector excludeRows, int discountSchemeId, int offerType) {
		// Get N free takes the first row in table order with units left; other offers take the
		// highest-priced unmarked row.
		if (offerType == DiscountScheme.OFFER_TYPE_GET_N_FREE)
			return findNextGetNFreeRow(vendorArticleId, excludeRows); // still called if vendor article Id is 0
		else
			return findNextAvailableRow(vendorArticleId, excludeRows, offerType);
	}

	/**
	 * First row in table order, not excluded, whose article matches and which still has
	 * unallocated units; -1 if none. A row of 4 with 4 allocated is skipped.
	 */
	private int findNextGetNFreeRow(int vendorArticleId, Vector excludeRows) {
		int vaId;
		for (int row = 0; row < consoleTableModelContainer.getConsoleTableModel().getRowCount(); row++) {
			// Excluded rows are compared by index.
			if (!excludeRows.contains(new Integer(row))) {
				vaId = consoleTableModelContainer.getIntValueAt(row, TransactionManager.COLUMN_VENDOR_ARTICLE_ID);

				// if the allocated qty found is negative treat it as positive
				int temp = consoleTableModelContainer.getIntValueAt(row, TransactionManager.COLUMN_ITEMS_USED_ON_SCHEME) +
						consoleTableModelContainer.getIntValueAt(row, TransactionManager.COLUMN_ITEMS_USED_ON_TRIAL_SCHEME);
				// The allocation total is used as a magnitude.
				if (temp < 0) temp = temp*-1;

				int qty = consoleTableModelContainer.getIntValueAt(row, TransactionManager.COLUMN_ITEMS) - temp;
				// Discount rows match only if their article cell reads as this id.
				if (vaId == vendorArticleId && qty > 0) {
					return row;
				}
			}
		}
		return -1;
	}

	/*
	 * Finds the row of the given article with the highest price left that has no trial allocation.
	 * For article sets each member is only taken once per set.
	 */
	private int findNextAvailableRow(int vendorArticleId, Vector excludeRows, int offerType) {
		// Picks the non-discount row of this article with the highest price left after its
		// discounts, skipping rows marked in the trial column. For article sets it also skips
		// members already used in the current set. The chosen member is recorded. Returns -1 if
		// none.
		int vaId;
		int bestRow = -1;
		int bestVaId = 0;
		// Starting at zero means rows priced at zero or below are never chosen.
		float highestPriceLeft = 0.0f;
		// True only during a pass, for ids recorded as sets.
		boolean isArticleSet = this.isArticleSet(vendorArticleId);
		for (int row = 0; row < consoleTableModelContainer.getConsoleTableModel().getRowCount(); row++) {
			if (!excludeRows.contains(new Integer(row))) {
				if (!isDiscountRow(row)) {
					vaId = consoleTableModelContainer.getIntValueAt(row, TransactionManager.COLUMN_VENDOR_ARTICLE_ID);
					int origVaId = consoleTableModelContainer.getIntValueAt(row, TransactionManager.COLUMN_ORIG_VENDOR_ARTICLE_ID);
					int temp = consoleTableModelContainer.getIntValueAt(row, TransactionManager.COLUMN_ITEMS_USED_ON_TRIAL_SCHEME);
					float priceLeft = getQtyPriceIncludingDiscountsSoFar(row);
					boolean alreadyApplied = false;
					alreadyApplied = temp > 0;
					boolean includeIt = false;
					// Strict >, so among equal prices the first row wins.
					if (vaId == vendorArticleId &&
							priceLeft > highestPriceLeft &&
							!alreadyApplied) {
						// Plain articles need no member check.
						if (!isArticleSet)
							includeIt = true;
						else {
							// make sure not a duplicate item
							if (!this.uniqueArticleSetItems.contains(new Integer(origVaId))) {
								// Tracks the member of the best row so far; it changes together
								// with bestRow.
								bestVaId = origVaId;
								includeIt = true;
							}
						}
					}

					if (includeIt) {
						highestPriceLeft = priceLeft;
						bestRow = row;
					}
				}
			}
		}
		// The chosen member is recorded even when the caller only counts, as
		// countQtyAvailableForDiscountScheme does.
		if (isArticleSet && bestVaId > 0) {
			this.uniqueArticleSetItems.add(new Integer(bestVaId));
		}
		return bestRow;
	}

	/**
	 * Checks whether the two vendor articles share an ArticleSet.
	 * 
	 * @param vendorArticleId1
	 * @param vendorArticleId2
	 * @return
	 */
	private boolean isInSameArticleSet(int vendorArticleId1, int vendorArticleId2) {
		ArrayList list1 = getArticleSets(vendorArticleId1);
		if (list1 == null)
			return false;
		ArrayList list2 = getArticleSets(vendorArticleId2);
		if (list2 == null)
			return false;
		for (int i = 0; i < list1.size(); i++) {
			for (int j = 0; j < list2.size(); j++) {
				if (((Integer)list1.get(i)).intValue() == ((Integer)list2.get(j)).intValue())
					return true;
			}
		}
		return false;
	}

	/**
	 * Uses the persistence manager's connection.
	 */
	public void restoreDiscounts(Integer transLineId) throws Exception {
		restoreDiscounts(getPersistenceManager().getConnection(), transLineId);
	}
	
	/**
	 * Reapplies the saved discounts of one transaction line to the last row of the receipt, so the
	 * line's item must already be the last row. Scheme discounts go through restoreSchemeDiscount
	 * with their stored amount; all others through restorePercentageDiscount with their stored
	 * type, reason and text. Each step is written to the debug log.
	 */
	@SuppressWarnings("unchecked")
	public void restoreDiscounts(Connection conn, Integer transLineId) throws Exception {
		String debugLogFile = getPersistenceManager().getHeavyweightTransferableAttribute()
				+ "debug.txt";
		Logger.writeToDebugLog(debugLogFile,
				"H10 IN restoreDiscounts():  transLineId: " +
						transLineId
		);
		
		
		// Alias used both in the where clause and in every column key read below.
		String tldAlias = getPersistenceManager().getTransactionLineDiscount().getAlias();
		
		Logger.writeToDebugLog(debugLogFile,
				"H20 restoreDiscounts():   where "
				+ tldAlias + "." + "transaction_line_id" + " = "
				+ transLineId.intValue() 
		);
		
		// The line id is written into the where clause as an integer.
		Vector tldRows = getPersistenceManager().getTransactionLineDiscount().getRows(conn,
				" where "
				+ tldAlias + "." + "transaction_line_id" + " = "
				+ transLineId.intValue()
				);
		
		Logger.writeToDebugLog(debugLogFile,
				"H30 restoreDiscounts():  tldRows: " +
				tldRows + ""
);

		// Rows are applied in the order returned.
		Iterator iter = tldRows.iterator();
		int rowCount = 0;
		while(iter.hasNext()) {
			Hashtable tldRow = (Hashtable)iter.next();
			Integer tldDiscountSchemeId = (Integer)tldRow.get(tldAlias + "."
					+ "discount_scheme_id");
			Number tldDiscountPercentage = (Number)tldRow.get(tldAlias + "."
					+ "discount_percentage");
			Number tldDiscountAmount = (Number)tldRow.get(tldAlias + "."
					+ "discount_amount");
			
			// Type and reason default to 0 when null.
			Integer tldDiscountTypeDomainId = new Integer(0);
			Integer tldDiscountReasonDomainId = new Integer(0);
			String tldDiscountReasonDesc = null;
			if (tldRow.get(tldAlias + "."
					+ "discount_type_domain_id") != null)
				tldDiscountTypeDomainId = (Integer)tldRow.get(tldAlias + "."
						+ "discount_type_domain_id");
			if (tldRow.get(tldAlias + "."
					+ "discount_reason_domain_id") != null)
				tldDiscountReasonDomainId = (Integer)tldRow.get(tldAlias + "."
						+ "discount_reason_domain_id");
			// Free-text reason, left null when absent.
			if(tldRow.get(tldAlias + "."+ "description") != null)
			{
				tldDiscountReasonDesc = (String)tldRow.get(tldAlias + "."
					+ "description");
			}
			
			Logger.writeToDebugLog(debugLogFile,
					"H40 iter: " +
							(rowCount++) +
							"   tldDiscountSchemeId: " +
							tldDiscountSchemeId +
							"   tldDiscountPercentage: " +
							tldDiscountPercentage +
							"   tldDiscountAmount: " +
							tldDiscountAmount
							
							
			);

			// The last row is used for every saved discount; after the first one it is a discount
			// row, and applyDiscount walks up from it to the item.
			int row = 0;
			// Counts come from the JTable when present, otherwise from the model.
			if (consoleTable != null){
				row = consoleTable.getRowCount()-1;
				
				Logger.writeToDebugLog(debugLogFile,
						"H50 row: " +
								row
				);
			}
			else {
				row = consoleTableModelContainer.getConsoleTableModel().getRowCount()-1;
				
				Logger.writeToDebugLog(debugLogFile,
						"H60 row: " +
								row
				);
			}
				
			Logger.writeToDebugLog(debugLogFile,
					"H70 tldDiscountSchemeId: " +
							tldDiscountSchemeId
					);
				// A positive scheme id restores the scheme; zero, negative or missing restores a
				// manual discount.
				if (tldDiscountSchemeId != null && tldDiscountSchemeId.intValue() > 0) {
					
					Logger.writeToDebugLog(debugLogFile,
							"H80 about to process scheme discount"
					);
					
					// The stored amount must be present, as floatValue is called on it.
					this.restoreSchemeDiscount(row, tldDiscountSchemeId.intValue(), tldDiscountAmount.floatValue());
				} else {
					
					Logger.writeToDebugLog(debugLogFile,
							"H90 about to process percentage discount"
					);
					
					// A stored amount of zero makes applyDiscount re-derive it from the
					// percentage.
					this.restorePercentageDiscount(row, tldDiscountPercentage.intValue(), tldDiscountAmount.floatValue(),
							tldDiscountTypeDomainId.intValue(), tldDiscountReasonDomainId.intValue(), tldDiscountReasonDesc
							, false);
				}
				
		}
	}


	/**
	 * Maps scheme id to amount for each visible discount row under an item. Rows with article id 0
	 * count as its discount rows. Row + 1 must be a valid row; the only caller checks this. A
	 * scheme seen twice keeps the later amount.
	 */
	@SuppressWarnings("unchecked")
	private Hashtable getDiscountSchemesForItem(int row) {
		Hashtable discountSchemes = new Hashtable();
		// Starts on the row after the item.
		int discountSchemeRow = row + 1;
		int dsVendorArticleId = consoleTableModelContainer.getIntValueAt(discountSchemeRow, TransactionManager.COLUMN_VENDOR_ARTICLE_ID);
		// Stops at the first row with an article id or at the end of the table.
		while (discountSchemeRow < consoleTableModelContainer.getConsoleTableModel().getRowCount() && dsVendorArticleId == 0) {
			int discountSchemeId = consoleTableModelContainer.getIntValueAt(discountSchemeRow, TransactionManager.COLUMN_DISCOUNT_SCHEME_ID);
			boolean showLine = this.isDiscountSchemeVisibleOnReceipt(discountSchemeId);

			// Rows of schemes hidden from the receipt are left out.
			if (showLine) {
				float price = consoleTableModelContainer.getFloatValueAt(discountSchemeRow, TransactionManager.COLUMN_QTY_PRICE);
				// A later row of the same scheme replaces the earlier amount.
				discountSchemes.put(new Integer(discountSchemeId), new Float(price));
			}
			discountSchemeRow++;
			if (discountSchemeRow < consoleTableModelContainer.getConsoleTableModel().getRowCount())
				dsVendorArticleId = consoleTableModelContainer.getIntValueAt(discountSchemeRow, TransactionManager.COLUMN_VENDOR_ARTICLE_ID);
		}
		return discountSchemes;
	}

	/**
	 * Adds to price the amounts of discount rows that do not print on the receipt. Rows of hidden
	 * schemes and price corrections both count. Price 10.00 with a hidden -1.00, a correction
	 * -2.00 and a visible -0.50 gives 7.00. Row + 1 is read before any bounds check, so the row
	 * must not be the last.
	 */
	public float addToPriceDiscountSchemesNotVisibleOnReceipt(int row, float price) {
		int invisibleRow = row + 1;
		// Rows with article id 0 count as this item's discount rows.
		int invVendorArticleId = consoleTableModelContainer.getIntValueAt(invisibleRow, TransactionManager.COLUMN_VENDOR_ARTICLE_ID);
		while (invisibleRow < consoleTableModelContainer.getConsoleTableModel().getRowCount() && invVendorArticleId == 0) {
			int invDiscountSchemeId = consoleTableModelContainer.getIntValueAt(invisibleRow, TransactionManager.COLUMN_DISCOUNT_SCHEME_ID);
			boolean showLine = this.isDiscountSchemeVisibleOnReceipt(invDiscountSchemeId);
			// Price corrections are folded into the item price even when their scheme is visible.
			if (showLine && consoleTableModelContainer.getIntValueAt(invisibleRow, TransactionManager.COLUMN_DISCOUNT_TYPE_DOMAIN_ID) == Domain.DISCOUNT_TYPE_PRICE_OVERRIDE) // price correction
				showLine = false;
			// Hidden amounts are added; visible ones stay on their own lines.
			if (!showLine) {
				float invPrice = consoleTableModelContainer.getFloatValueAt(invisibleRow, TransactionManager.COLUMN_QTY_PRICE);
				price += invPrice;
			}
			invisibleRow++;
			if (invisibleRow < consoleTableModelContainer.getConsoleTableModel().getRowCount())
				invVendorArticleId = consoleTableModelContainer.getIntValueAt(invisibleRow, TransactionManager.COLUMN_VENDOR_ARTICLE_ID);
		}
		return price;
	}

	/**
	 * True unless the scheme row marks it do-not-show; a missing visibility value means shown. A
	 * failed lookup is reported and the line counts as shown.
	 */
	public boolean isDiscountSchemeVisibleOnReceipt(int discountSchemeId) {

		boolean showLine = true;
		// One database read per call.
		try {
			Hashtable discountSchemeRow = getPersistenceManager().getDiscountScheme().getRow(discountSchemeId);
			String aliasPrefix = getPersistenceManager().getDiscountScheme().getAlias() + ".";
			// Null visibility leaves the default.
			if (discountSchemeRow.get(aliasPrefix + "scheme_visibility_domain_id") != null) {
				int visibility = ((Integer)discountSchemeRow.get(aliasPrefix + "scheme_visibility_domain_id")).intValue();				
				if (visibility == DiscountScheme.SCHEME_VISIBILITY_DO_NOT_SHOW_ON_RECEIPT)
					showLine = false;
			}
		} catch (SQLException e) {
			// Errors fall back to shown.
			this.handleException(e);
		}
		return showLine;
	}

	/**
	 * Returns the visible schemes present on every item with a following row, each with its
	 * amounts summed across items. Item A {3: -1.00, 5: -2.00} and item B {3: -0.50} give {3:
	 * -1.50}. Null when no item qualifies.
	 */
	@SuppressWarnings("unchecked")
	public Hashtable getVisibleSchemesThatOccurOnEveryItem() {
		Hashtable discountSchemes = null;
		for (int row = 0; row < consoleTableModelContainer.getConsoleTableModel().getRowCount(); row++) {
			int vendorArticleId = consoleTableModelContainer.getIntValueAt(row, TransactionManager.COLUMN_VENDOR_ARTICLE_ID);
			// Items on the last row are skipped, so they do not narrow the result.
			if (vendorArticleId > 0 && vendorArticleId != VendorArticle.DEFAULT_VOUCHER_ID && row + 1< consoleTableModelContainer.getConsoleTableModel().getRowCount()) {
				// The first qualifying item seeds the map; later items intersect with it.
				if (discountSchemes != null) {
					Hashtable discountSchemes1 = this.getDiscountSchemesForItem(row);
					for (Iterator iter = discountSchemes.keySet().iterator(); iter.hasNext(); ) {
						Integer discountSchemeId = (Integer)iter.next();
						// Schemes missing on this item are dropped through the iterator.
						if (!discountSchemes1.containsKey(discountSchemeId)) {
							iter.remove();
							continue;
						}
						float price = ((Number)discountSchemes.get(discountSchemeId)).floatValue();
						float price1 = ((Number)discountSchemes1.get(discountSchemeId)).floatValue();
						// Amounts of the same scheme add up across items.
						price += price1; // accumulate
						discountSchemes.put(discountSchemeId, new Float(price));
					}
				} else {
					// Seed from the first item.
					discountSchemes = getDiscountSchemesForItem(row);
				}
			}
		}
		return discountSchemes;
	}


	/**
	 * A row is a discount row when its line type is empty or information only.
	 * 
	 * @param consoleTableModel
	 * @param row
	 * @return
	 */
	public static boolean isDiscountRow(DefaultTableModel consoleTableModel, int row) {
		// Null line type also counts as a discount row; any other value must be an Integer.
		Object lineType = consoleTableModel.getValueAt(row, TransactionManager.COLUMN_LINE_TYPE);
		// Nulls from sorting are treated as discount rows.
		if (lineType == null) // paranoia needed for sorts which trigger nulls 
			return true;
		if (((Integer)lineType).intValue() == 0) // discount
			return true;
		return false;
	}

	/**
	 * Uses the container's int getter, so the answer for an empty cell depends on what that getter
	 * returns.
	 */
	public boolean isDiscountRow(int row) {
		if (this.consoleTableModelContainer.getIntValueAt(row, TransactionManager.COLUMN_LINE_TYPE) == 0) // discount
			return true;
		return false;
	}

	/**
	 * Identified by the voucher article id alone.
	 */
	public boolean isVoucherRow(int row) {
		if (this.consoleTableModelContainer.getIntValueAt(row, TransactionManager.COLUMN_VENDOR_ARTICLE_ID) == VendorArticle.DEFAULT_VOUCHER_ID) // voucher
			return true;
		return false;
	}

	/**
	 * Selected row when the table has one, otherwise the last row; -1 on an empty table, which the
	 * callers treat as "do nothing".
	 */
	private int getCurrentRow() {
		int selectedRow = -1;
		if (this.consoleTable != null) {
			selectedRow = consoleTable.getSelectedRow();
		}
		// No selection falls back to the last row.
		if (selectedRow < 0){
			selectedRow=consoleTableModelContainer.getConsoleTableModel().getRowCount()-1; // unselected
		}
		return selectedRow;
	}
	/**
	 * Writes a V2 discount row through applyRangeDiscount with the amount made negative. The
	 * reason text serves as both description and reason, the scheme is shown on the receipt and no
	 * quantity is counted. 2.40 becomes -2.40.
	 */
	public void applyV2Discount(int row, int percentageDiscount, float discountAmount, String reasonDesc, int discountSchemeId) {
		float amountBeforeDiscount = consoleTableModelContainer.getFloatValueAt(row, TransactionManager.COLUMN_QTY_PRICE);
		// Negative input passes through unchanged; zero stays zero, and applyRangeDiscount then
		// derives the amount from the percentage.
		if (discountAmount > 0)
		{
			discountAmount *= -1; // should always be rhs negative
		}
	
		// The row passed must be the item row itself, since applyRangeDiscount does not walk up.
		this.applyRangeDiscount(row, percentageDiscount, discountAmount, reasonDesc, 
				Domain.DISCOUNT_TYPE_SCHEME, 0, reasonDesc, discountSchemeId, 
				DiscountScheme.SCHEME_VISIBILITY_SHOW_ON_RECEIPT, 0);

	}
	
	/**
	 * Price should always come in including tax.
	 * 
	 * @param overridePrice
	 * @param reasonDomainId
	 * @param reasonDesc
	 */
	public void applyPriceOverride(float overridePrice, int reasonDomainId, String reasonDesc) {
		
		// Corrects the selected line to a target price by adding the difference as a discount row.
		// A 12.00 line corrected to 9.00 gets -3.00. The result shows on the customer display and
		// the subtotal is recalculated.
		int selectedRow = this.getCurrentRow();
		if (selectedRow >= 0) {
			
			float amountBeforeDiscount = consoleTableModelContainer.getFloatValueAt(selectedRow, TransactionManager.COLUMN_QTY_PRICE);
			
			float discountAmount = 0.0f;
			
			// A return line (zero or negative price) gets the target as a negative: -12.00
			// corrected to 9 becomes -9.00, giving a +3.00 row.
			if (amountBeforeDiscount < 0.004 && // 0.004 to allow for possible rounding errors 
					overridePrice > 0)
				overridePrice *= -1;

			// The base is the selected row's own quantity price, read before applyDiscount walks
			// up to the item.
			discountAmount = overridePrice - amountBeforeDiscount;			
			
			// Price-correction text, with the reason's description or the free text after it.
			String discountText = getDiscountDecription(Domain.DISCOUNT_TYPE_PRICE_OVERRIDE
					, reasonDomainId, 0
					, reasonDesc);
			// Scheme id 0 marks it manual, so a scheme pass leaves it in place.
			this.applyDiscount(selectedRow, 0, discountAmount, discountText, Domain.DISCOUNT_TYPE_PRICE_OVERRIDE, 
					reasonDomainId, reasonDesc, 0, true);
		}
	}

	/**
	 * Applies a monetary discount to the current row.
	 * @param discountAmount
	 * @param reasonDomainId
	 * @param reasonDesc
	 */
	public void applyMonetaryDiscount(float discountAmount, int reasonDomainId, String reasonDesc) {
		// Adds a fixed amount as a manual discount on the selected line. The amount is used with
		// the sign it was given; zero makes applyDiscount compute 0% and write a 0.00 row.
		int selectedRow = this.getCurrentRow();
		if (selectedRow >= 0) {
			String discountText = getDiscountDecription(Domain.DISCOUNT_TYPE_MONETARY, 
					reasonDomainId, 0, reasonDesc); // no price for monetary
			
			// Scheme id 0 and recalc true: the row survives scheme passes and updates the subtotal
			// and customer display.
			this.applyDiscount(selectedRow, 0, discountAmount, discountText, Domain.DISCOUNT_TYPE_MONETARY, 
					reasonDomainId, reasonDesc, 0, true);
		}
	}

	/**
	 * Recalculates the subtotal afterwards.
	 */
	public void applyPercentageDiscount(int percentageDiscount, int reasonDomainId, String reasonDesc) {
		applyPercentageDiscount(percentageDiscount, reasonDomainId, reasonDesc, true);
	}
	
	/**
	 * Zero percent returns at once without adding a row.
	 */
	public void applyPercentageDiscount(int percentageDiscount, int reasonDomainId, String reasonDesc, boolean recalc) {
		// Guard against adding an empty discount row.
		if (percentageDiscount == 0)
			return;
		
        int selectedRow = this.getCurrentRow(); 
        
        if (selectedRow >= 0) {
			applyPercentageDiscount(selectedRow, percentageDiscount, reasonDomainId, reasonDesc, recalc);
		}
	}

	/**
	 * Builds the "N% ..." description and applies it as a manual discount (scheme id 0).
	 */
	private void applyPercentageDiscount(int row, int percentageDiscount, int reasonDomainId, String reasonDesc, boolean recalc) {
		String discountText = getDiscountDecription(Domain.DISCOUNT_TYPE_PERCENT, 
				reasonDomainId, percentageDiscount, reasonDesc);
		applyPercentageDiscount(row, percentageDiscount, discountText, reasonDomainId
				, reasonDesc, recalc);
	}

	/**
	 * Reapplies a saved manual discount with its stored type and amount; a stored amount of zero
	 * is re-derived from the percentage.
	 */
	private void restorePercentageDiscount(int row, int percentageDiscount, float discountAmount, int typeDomainId, int reasonDomainId, String reasonDesc, boolean recalc) {
		String discountText = getDiscountDecription(typeDomainId, 
				reasonDomainId, percentageDiscount, reasonDesc);
		// Scheme id 0, so the restored row counts as manual.
		applyDiscount(row, percentageDiscount, discountAmount, discountText, typeDomainId, reasonDomainId, reasonDesc, 0, recalc);
	}

	/**
	 * Builds the receipt text for a manual discount by type. Price correction: "Price Correction:
	 * <reason or free text>". Monetary: the reason's description or "Discount", then ": free
	 * text". Percent: "10% Discount: free text". With a positive reason domain id, the percent
	 * text ends as "10% <reason description>" without the free text. Other types give "".
	 */
	private String getDiscountDecription(int typeDomainId, int reasonDomainId, int percentageDiscount
			, String otherReasonExtraText) {
		String discountText = "";
		// The free text is used only when no non-"other" reason is chosen.
		if (typeDomainId == Domain.DISCOUNT_TYPE_PRICE_OVERRIDE) { // price correction
			discountText = PRICE_OVERRIDE_TEXT;
			
			
			// A reason domain id of "other" falls through to the free text.
			if (reasonDomainId > 0 && reasonDomainId != Domain.DISCOUNT_REASON_OTHER)
				discountText += ": " + getPersistenceManager().getDomain().getDescription(reasonDomainId);
			else if (otherReasonExtraText != null && otherReasonExtraText.trim().length() > 0)
				discountText += ": " + otherReasonExtraText;
		} else if (typeDomainId == Domain.DISCOUNT_TYPE_MONETARY) { // monetary discount
			// A positive reason replaces "Discount" with the reason's description.
			discountText = DISCOUNT_TEXT;
			if (reasonDomainId > 0)
				discountText = getPersistenceManager().getDomain().getDescription(reasonDomainId);

			if (otherReasonExtraText != null && otherReasonExtraText.trim().length() > 0)
				discountText += ": " + otherReasonExtraText;
		} else if (typeDomainId == Domain.DISCOUNT_TYPE_PERCENT) { // percentage discount
			// Example: 15 with no reason and text "damaged" gives "15% Discount: damaged".
			discountText = percentageDiscount + "% " + DISCOUNT_TEXT;
			if (reasonDomainId > 0)
				discountText = percentageDiscount + "% " + getPersistenceManager().getDomain().getDescription(reasonDomainId);

			if (otherReasonExtraText != null && otherReasonExtraText.trim().length() > 0)
				discountText += ": " + otherReasonExtraText;

			// Repeats the reason assignment after the free text is added, so a positive reason
			// leaves no free text in the result.
			if (reasonDomainId > 0)
				discountText = percentageDiscount + "% " + getPersistenceManager().getDomain().getDescription(reasonDomainId);
		}
		return discountText;
	}

	/**
	 * Manual: scheme id 0.
	 */
	private void applyPercentageDiscount(int row, int percentageDiscount, String discountText,
			int reasonDomainId, String reasonDesc, boolean recalc) {
		applyPercentageDiscount(row, percentageDiscount, discountText, 0, reasonDomainId, reasonDesc, recalc);
	}

	/**
	 * Amount 0 makes applyDiscount derive it from the item's current quantity price.
	 */
	private void applyPercentageDiscount(int row, int percentageDiscount, String discountText,
			int discountSchemeId, int reasonDomainId, String reasonDesc, boolean recalc) {

		// Zero means "compute from percentage" downstream.
		float discountAmount = 0.0f; // calculate based on last found base price
		this.applyDiscount(row, percentageDiscount, discountAmount, discountText, 
				Domain.DISCOUNT_TYPE_PERCENT, reasonDomainId, reasonDesc, discountSchemeId, recalc);
	}

	/**
	 * Short form: shown on the receipt, no quantity counted, not a trial, and the trial column is
	 * not used as a marker.
	 */
	private void applyDiscount(int row, int percentageDiscount,
			float discountAmount, String discountText,
			int discountTypeDomainId, int discountReasonDomainId,
			String discountReasonDesc, int discountSchemeId,
			boolean recalc) {

		this.applyDiscount(row, percentageDiscount, discountAmount, discountText,  discountTypeDomainId, discountReasonDomainId, discountReasonDesc, discountSchemeId, 
				DiscountScheme.SCHEME_VISIBILITY_SHOW_ON_RECEIPT, 0, recalc, false, false);
	
	}
	

	/**
	 * Names of schemes applying now to an article, with future schemes left out and
	 * promotional-code schemes included.
	 */
	public static String getApplicableDiscountSchemesDescription(
			PersistenceManager pm, Connection conn, int brochureTreeRootVendorArticleId, int rootVendorArticleId, int vendorArticleId
	) throws Exception {

		return getApplicableDiscountSchemesDescription(pm, conn, brochureTreeRootVendorArticleId,
				rootVendorArticleId, vendorArticleId, false);

	}

	/**
	 * Includes promotional-code schemes.
	 */
	public static String getApplicableDiscountSchemesDescription(
			PersistenceManager pm, Connection conn, int brochureTreeRootVendorArticleId, int rootVendorArticleId, int vendorArticleId
			, boolean includeFutureSchemes) throws Exception {

		return getApplicableDiscountSchemesDescription(pm, conn, brochureTreeRootVendorArticleId
				, rootVendorArticleId, vendorArticleId, includeFutureSchemes, true);
		
	}
	/**
	 * Fetches the scheme names from the database and joins them into one string.
	 */
	public static String getApplicableDiscountSchemesDescription(
			PersistenceManager pm, Connection conn, int brochureTreeRootVendorArticleId, int rootVendorArticleId, int vendorArticleId
			, boolean includeFutureSchemes, boolean includePromotionCodeSchemes) throws Exception {

		Vector ds = pm.getDiscountScheme().getApplicableDiscountSchemeNames(
				conn, brochureTreeRootVendorArticleId, rootVendorArticleId, vendorArticleId, includeFutureSchemes, includePromotionCodeSchemes);

		return formatDiscountSchemeListAsString(ds);
	}

	
	/**
	 * Joins the distinct entries by their string form with " / ": ["A", "B", "A"] gives "A / B";
	 * an empty vector gives "".
	 */
	@SuppressWarnings("unchecked")
	public static String formatDiscountSchemeListAsString(Vector ds) {
		String retVal = "";
		ArrayList ensureUnique = new ArrayList();
		// Order of first appearance is kept.
		for (int i = 0; i < ds.size(); i++) {
			String dsDesc = (ds.get(i) + "");
			// Duplicates are detected on the string form.
			if (!ensureUnique.contains(dsDesc)) {
				ensureUnique.add(dsDesc);
				if (!retVal.equals(""))
					retVal += " / ";
				retVal += ds.get(i);
			}
		}
		return retVal;
	}
	/**
	 * Used to convert discounts into the base price of saved transactions.
	 */
	private double getCurrentPaymentCurrencyExchangeRate () {
		return this.consoleTableModelContainer.getCurrentPaymentCurrencyExchangeRate();
	}
	/**
	 * Decides how base prices are written in applyDiscount and applyRangeDiscount.
	 */
	private boolean isTransactionSaved() {
		return this.consoleTableModelContainer.isTransactionSaved();
	}
	/**
	 * Every database access in this class goes through this manager.
	 */
	private PersistenceManager getPersistenceManager() {
		return this.consoleTableModelContainer.getPersistenceManager();
	}

	/**
	 * Tree root used for scheme lookups and tree checks.
	 */
	protected int getCurrentVendorArticleTreeRoot() {
		return consoleTableModelContainer.getCurrentVendorArticleTreeRoot();
	}

	/**
	 * Returns the same value as getCurrentVendorArticleTreeRoot.
	 */
	public int getRootVendorArticleId() {
		return consoleTableModelContainer.getCurrentVendorArticleTreeRoot();
	}

	/**
	 * Sets containing an article; the first one is used when replacing ids.
	 */
	public ArrayList getArticleSets(int vaId) {
		return consoleTableModelContainer.getArticleSets(vaId);
	}
	
	/**
	 * Member ids of a set; the count sets how many rows form one set.
	 */
	public ArrayList getArticleSetMembers(int setVaId) {
		return consoleTableModelContainer.getArticleSetMembers(setVaId);
	}

	/**
	 * Only ids recorded during the current pass count; outside a pass every id is treated as a
	 * plain article.
	 */
	public boolean isArticleSet(int vaId) {
		return articleSets == null ? false : articleSets.contains(new Integer(vaId));
	}	

}
