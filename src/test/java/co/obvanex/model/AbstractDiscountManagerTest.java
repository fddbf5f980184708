/*
 * Starts a shop database with five articles and schemes linked to them: some live from yesterday
 * to tomorrow, and two that ended yesterday. Each test builds a fresh till console, adds lines,
 * and applies schemes or operator discounts. Checks read the console table row by row, item rows
 * by vendor article id and discount rows by scheme id, and compare amounts to two decimals. One
 * test saves a discounted sale and reopens it. Another adds transaction-wide schemes only for its
 * own run and deletes them afterwards.
 */
package co.obvanex.model;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

import org.junit.BeforeClass;
import org.junit.Test;

import co.obvanex.persistence.PersistenceManager;
import co.obvanex.ui.till.TillPanel;

/**
 * The till's discount manager on its console: discount schemes from the database (article
 * schemes and the V2 fixed price and range schemes), kept through a save and a reopen, and the
 * discounts an operator gives a line.
 */
public class AbstractDiscountManagerTest {

	/**
	 * Article ids; they are compared with the rows' vendor article ids and linked to schemes as
	 * classification ids.
	 */
	static final int TEA = 201, CUP = 202, MAT = 203, PEN = 204, SPOON = 205;
	static PersistenceManager pm;

	@BeforeClass
	public static void start() throws Exception {
		pm = Shop.start("discount");
		Shop.article(pm, TEA, "TEA", 5, 1061);
		Shop.article(pm, CUP, "CUP", 7, 1061);
		Shop.article(pm, MAT, "MAT", 10, 1061);
		Shop.article(pm, PEN, "PEN", 4.99, 1061);
		Shop.article(pm, SPOON, "SPOON", 3, 1061);
		pm.buildVendorArticleTrees(Long.MAX_VALUE); // the stock tree holds the new articles, as at a till's start
		// 86400000 ms is one day, so the window from yesterday to tomorrow keeps these schemes
		// live whenever the tests run.
		Timestamp from = new Timestamp(System.currentTimeMillis() - 86400000L), to = new Timestamp(System.currentTimeMillis() + 86400000L);
		// tea: 20% off, always; cups: 6.00 each; mats: 10% off once two are bought
		scheme(1, "Tea 20% off", 1080, 1040, "discount_percentage", 20, 1090, 0, TEA, from, to);
		scheme(2, "Cups 6.00", 1080, 1043, "discount_amount", 6, 1090, 1, CUP, from, to);
		scheme(3, "Mats 2 for 10%", 1082, 1040, "discount_percentage", 10, 1091, 2, MAT, from, to);
		// a spoon free with 9.00 spent on pens
		scheme(8, "Spoon free over 9", 1080, 1042, "discount_amount", 1, 1092, 9, PEN, from, to);
		// Scheme 8's offer is the spoon, so its discount lands against the spoon, as the -3.00 row
		// in the pounds-and-pence test shows.
		Shop.exec(pm, "update discount_scheme set offer_vendor_article_id = ? where discount_scheme_id = 8", SPOON);
		// last week's half price tea and cups are over
		Timestamp lastWeek = new Timestamp(System.currentTimeMillis() - 7 * 86400000L);
		// These end where the live window starts, so among the schemes set up here only 1, 2, 3
		// and 8 are live.
		scheme(6, "Tea half price", 1080, 1040, "discount_percentage", 50, 1090, 0, TEA, lastWeek, from);
		scheme(7, "Cups 3.00", 1080, 1043, "discount_amount", 3, 1090, 1, CUP, lastWeek, from);
	}

	/**
	 * Inserts one scheme with its offer in the named column, and links it to the classification
	 * whose id is the given vendor article id; root vendor article and visibility are the same for
	 * every scheme.
	 */
	static void scheme(int id, String description, int schemeType, int offerType, String offerColumn, int offer, int activationType, int activationAmount,
			int vendorArticleId, Timestamp from, Timestamp to) throws Exception {
		// The column name is joined into the SQL because a column cannot be a bind parameter; only
		// the two fixed names used above are passed in.
		Shop.exec(pm, "insert into discount_scheme (discount_scheme_id, description, offer_start, offer_end, scheme_type_domain_id, root_vendor_article_id,"
				+ " offer_type_domain_id, " + offerColumn + ", activation_type_domain_id, activation_amount, scheme_visibility_domain_id)"
				+ " values (?, ?, ?, ?, ?, 1, ?, ?, ?, ?, 1100)", id, description, from, to, schemeType, offerType, offer, activationType, activationAmount);
		Shop.exec(pm, "insert into vendor_article_clsfn_discount (vendor_article_clsfn_disc_id, discount_scheme_id, vendor_article_clsfn_id) values (?, ?, ?)",
				id, id, vendorArticleId);
	}

	static TillPanel console() {
		return Shop.till(pm);
	}

	@Test
	public void liveSchemesAreAppliedToTheConsoleOnceAndRestoredOnReopen() throws Exception {
		TillPanel till = console();
		Shop.line(till, TEA, 2, 5f);
		Shop.line(till, CUP, 3, 7f);
		Shop.line(till, MAT, 2, 10f);
		// Tea 2 × 5.00 = 10.00 less 20% gives -2.00; cups 3 × 7.00 = 21.00 at 6.00 each gives
		// -3.00; mats 2 × 10.00 = 20.00 less 10% gives -2.00.
		Shop.discounts(till).applyAllDiscountSchemes();

		assertRows(till.getConsoleTableModel(), new Object[][] {
				{ TEA, "10.00" }, { 1, "-2.00" },
				{ CUP, "21.00" }, { 2, "-3.00" },
				{ MAT, "20.00" }, { 3, "-2.00" } });

		Connection conn = pm.getConnection();
		Vector payments = new Vector();
		// The 44.00 paid is the lines' 51.00 less the 7.00 of discounts.
		TransactionManager.addPayment(payments, 3, 44f, 0f, 1, 1, 0, 1, 44f, 1, 0, null, "VISA");
		int id = TransactionManager.saveTransaction(conn, pm, 0, new Date(), 0, 1, 1, 1, 1, payments, Shop.TILL, Shop.OPERATOR, 0,
				true, 7.33f, 0.2f, true, 7, 44f, 0f, 0, 0, null, 0f, 0, 0, 44f, 0f, 44f, false, 1030, 0);
		TransactionManager.saveTransactionLines(conn, pm, till.getConsoleTableModel(), till.getConsoleModel().getDiscountManager(), id, false, false, new Hashtable(), Shop.OPERATOR, false);
		pm.commit();

		// A new console, so the rows checked after reopening can only come from what was saved.
		TillPanel tillPanel = Shop.till(pm);
		OrderImportModel reopened = tillPanel.getConsoleModel();
		TransactionManager.openTransaction(conn, pm, reopened.getConsoleTableModel(), reopened.getDiscountManager(), tillPanel, id);
		assertRows(reopened.getConsoleTableModel(), new Object[][] {
				{ TEA, "10.00" }, { 1, "-2.00" },
				{ CUP, "21.00" }, { 2, "-3.00" },
				{ MAT, "20.00" }, { 3, "-2.00" } });
	}

	/** Each row: an item's vendor article id and line price, or a discount row's scheme id and amount. */
	static void assertRows(DefaultTableModel model, Object[][] rows) {
		// Row counts are compared first, so a missing or extra discount row fails before any
		// single row is compared.
		assertEquals(rows.length, model.getRowCount());
		for (int row = 0; row < rows.length; row++) {
			boolean discount = AbstractDiscountManager.isDiscountRow(model, row);
			int id = TransactionManager.getIntValueAt(model, row, discount ? TransactionManager.COLUMN_DISCOUNT_SCHEME_ID : TransactionManager.COLUMN_VENDOR_ARTICLE_ID);
			assertEquals("row " + row, rows[row][0], id);
			// Compared as BigDecimal at scale 2, so 10.0 and 10.00 are equal; setScale without a
			// rounding mode throws if more than two non-zero decimals would be lost.
			assertEquals("row " + row, new BigDecimal((String) rows[row][1]), new BigDecimal(model.getValueAt(row, TransactionManager.COLUMN_QTY_PRICE).toString()).setScale(2));
		}
	}

	@Test
	public void theBestTransactionSchemeTheSpendReachesIsKeptForTheSale() throws Exception {
		Timestamp from = new Timestamp(System.currentTimeMillis() - 86400000L), to = new Timestamp(System.currentTimeMillis() + 86400000L);
		// Neither scheme is linked to an article, and their thresholds are 25.00 and 50.00; the
		// finally block removes them so that later tests do not see them.
		Shop.exec(pm, "insert into discount_scheme (discount_scheme_id, description, offer_start, offer_end, scheme_type_domain_id, offer_type_domain_id,"
				+ " discount_percentage, activation_type_domain_id, activation_amount) values (4, '5% over 25', ?, ?, 1081, 1040, 5, 1092, 25)", from, to);
		Shop.exec(pm, "insert into discount_scheme (discount_scheme_id, description, offer_start, offer_end, scheme_type_domain_id, offer_type_domain_id,"
				+ " discount_percentage, activation_type_domain_id, activation_amount) values (5, '10% over 50', ?, ?, 1081, 1040, 10, 1092, 50)", from, to);
		try {
			TillPanel till = console();
			Shop.line(till, MAT, 4, 10f);
			Shop.discounts(till).applyAllDiscountSchemes();
			// 40.00 less the mats' 10% range discount: 36.00 reaches the 25.00 threshold only
			assertEquals(4, Shop.discounts(till).getTransactionDiscount().get(1));
			assertEquals(1.80f, ((Float) Shop.discounts(till).getTransactionDiscount().get(0)).floatValue(), 0.001f);
			assertEquals(5, Shop.discounts(till).getTransactionDiscount().get(3));
		} finally {
			Shop.exec(pm, "delete from discount_scheme where discount_scheme_id in (4, 5)");
		}
	}

	@Test
	public void aSpendInPoundsAndPenceReachesTheFreeItemThreshold() throws Exception {
		TillPanel till = console();
		// Scheme 8 activates at 9 spent on pens, and 2 × 4.99 = 9.98 must reach it even though it
		// is not a whole number of pounds.
		Shop.line(till, PEN, 2, 4.99f); // 9.98 spent
		Shop.line(till, SPOON, 1, 3f);
		Shop.discounts(till).applyAllDiscountSchemes(pm.getConnection());
		// The spoon keeps its 3.00 line, followed by a scheme 8 row of -3.00 that makes it free.
		assertRows(till.getConsoleTableModel(), new Object[][] { { PEN, "9.98" }, { SPOON, "3.00" }, { 8, "-3.00" } });
	}

	@Test
	public void percentageDiscountsComeFromTheLineAndMonetaryOnesAreTakenAsGiven() throws Exception {
		TillPanel till = console();
		Shop.line(till, MAT, 2, 10f);
		// 15% of the mats' 20.00 gives -3.00; the 0% call that follows adds no row, as the
		// expected rows show.
		Shop.discounts(till).applyPercentageDiscount(15, 0, "loyal");
		Shop.discounts(till).applyPercentageDiscount(0, 0, "none");
		Shop.line(till, CUP, 1, 7f);
		// A monetary amount is used as given. With a non-zero second argument, the row is labelled
		// Customer Loyalty, and for a percentage discount the given text is dropped, as rows 3 and
		// 5 show.
		Shop.discounts(till).applyMonetaryDiscount(-1.50f, 5301, "scuffed");
		Shop.line(till, TEA, 1, 5f);
		Shop.discounts(till).applyPercentageDiscount(10, 5301, "ignored");

		assertRows(till.getConsoleTableModel(), new Object[][] { { MAT, "20.00" }, { 0, "-3.00" }, { CUP, "7.00" }, { 0, "-1.50" }, { TEA, "5.00" }, { 0, "-0.50" } });
		assertEquals("   15% Discount: loyal", till.getConsoleTableModel().getValueAt(1, TransactionManager.COLUMN_DESCRIPTION));
		assertEquals("   Customer Loyalty: scuffed", till.getConsoleTableModel().getValueAt(3, TransactionManager.COLUMN_DESCRIPTION));
		assertEquals("   10% Customer Loyalty", till.getConsoleTableModel().getValueAt(5, TransactionManager.COLUMN_DESCRIPTION));
		// The first line's 20.00 less its 3.00 discount gives the 17.00 price including discounts
		// so far.
		assertEquals(17f, Shop.discounts(till).getQtyPriceIncludingDiscountsSoFar(0), 0.001f);
	}

	@Test
	public void aPriceOverrideOnAReturnKeepsItARefund() throws Exception {
		TillPanel till = console();
		// A quantity of -1 makes a -10.00 return line; overriding the price to 8.00 adds a +2.00
		// row, leaving a refund of 8.00 that is still negative.
		Shop.line(till, MAT, -1, 10f);
		Shop.discounts(till).applyPriceOverride(8f, 0, "faded");
		assertRows(till.getConsoleTableModel(), new Object[][] { { MAT, "-10.00" }, { 0, "2.00" } });
		assertEquals("   Price Correction: faded", till.getConsoleTableModel().getValueAt(1, TransactionManager.COLUMN_DESCRIPTION));
	}
}
