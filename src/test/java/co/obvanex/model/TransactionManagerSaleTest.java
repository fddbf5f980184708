/*
 * Builds a shop database with two stocked articles, a customer, a two-member set and an issued
 * voucher, then drives TransactionManager the way the till does and checks the rows it saves. The
 * sale goes through in a fixed order: lines are typed into the till console, StockManager
 * allocates stock, the header and payments are saved, then the lines, then the stock deduction,
 * and one commit ends it. The same allocations are later handed to reAddTransactionsStockQty to
 * put the stock back. Both tests share the static pm set up once; the first leaves mug and book
 * stock as it found it, and the second touches only the set's members.
 */
package co.obvanex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

import org.junit.BeforeClass;
import org.junit.Test;

import co.obvanex.model.managers.StockManager;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.VendorArticle;
import co.obvanex.ui.till.PoSFrame;
import co.obvanex.ui.till.TillPanel;

/**
 * A till sale saved through TransactionManager as the till does it: lines with line discounts and
 * gift vouchers, allocated to the shop's stock, paid with an issued voucher and cash with change,
 * for a customer who collects loyalty points.
 */
public class TransactionManagerSaleTest {

	/**
	 * The queries below find each sale line by vendor_article_id equal to these ids, and CUSTOMER
	 * is the one whose points balance is checked.
	 */
	static final int MUG = 101, BOOK = 102, CUP = 103, SAUCER = 104, CUP_AND_SAUCER = 105, CUSTOMER = 1;
	static PersistenceManager pm;
	/**
	 * Worth 10.00 and spent as the first payment, after which its redeemed_on_trans_payment_id
	 * must be set.
	 */
	static int issuedVoucherId;

	@BeforeClass
	public static void start() throws Exception {
		pm = Shop.start("sale");
		// one loyalty point per pound spent; the till reads its loyalty settings when it starts
		Shop.exec(pm, "insert into domain_data (domain_id, domain_description, domain_type_domain_id, domain_value) values (7807, 'Points per unit spent', 57, 1)");
		// The manager from Shop.start is replaced here, and the rest of the setup and both tests
		// go through the till's own manager.
		pm = PoSFrame.startPersistenceManager();
		Shop.article(pm, MUG, "MUG", 12, 1061);
		Shop.article(pm, BOOK, "BOOK", 8, 1060);
		// These are the stock levels the deduction and re-add are measured against: 10 − 2 = 8
		// mugs and 5 − 1 = 4 books, then back to 10 and 5.
		Shop.stock(pm, MUG, Shop.SHOP, 10);
		Shop.stock(pm, BOOK, Shop.SHOP, 5);
		Shop.exec(pm, "insert into customer (customer_id, name) values (?, 'Ann')", CUSTOMER);
		// a set sold as one article whose stock is its members'
		Shop.article(pm, CUP, "CUP", 3, 1061);
		Shop.article(pm, SAUCER, "SAUCER", 2, 1061);
		Shop.article(pm, CUP_AND_SAUCER, "CUPSAUCER", 4, 1061);
		// The header and list class tie CUP_AND_SAUCER to a list whose two classification rows
		// name CUP and SAUCER, which is how the set's members are found when it is sold.
		Shop.exec(pm, "insert into list_class_hdr (list_class_hdr_id, description, object_id) values (105, 'Cup and saucer', ?)", CUP_AND_SAUCER);
		Shop.exec(pm, "insert into list_class (list_class_id, list_class_hdr_id) values (105, 105)");
		Shop.exec(pm, "insert into list_class_clsfn (list_class_clsfn_id, list_class_id, object_id, list_class_type_domain_id, list_class_clsfn_domain_id) values (103, 105, ?, 5102, 5150)", CUP);
		Shop.exec(pm, "insert into list_class_clsfn (list_class_clsfn_id, list_class_id, object_id, list_class_type_domain_id, list_class_clsfn_domain_id) values (104, 105, ?, 5102, 5150)", SAUCER);
		// Five of each member, so selling 2 sets leaves 3 of each.
		Shop.stock(pm, CUP, Shop.SHOP, 5);
		Shop.stock(pm, SAUCER, Shop.SHOP, 5);
		issuedVoucherId = pm.getVoucher().add(pm.getConnection(), 0, 0, 0, 10f);
		// Committed so the reads made by the tests see the setup rows.
		pm.commit();
	}

	@Test
	public void saleIsSavedWithItsDiscountsVouchersPaymentsStockAndPoints() throws Exception {
		Connection conn = pm.getConnection();
		TillPanel till = Shop.till(pm);
		DefaultTableModel console = till.getConsoleTableModel();
		// The percentage discount comes right after the mug line, so it lands on that line: 2 ×
		// 12.00 = 24.00 less 10 percent is 21.60.
		Shop.line(till, MUG, 2, 12f);
		Shop.discounts(till).applyPercentageDiscount(10, 0, "staff");
		Shop.line(till, BOOK, 1, 8f);
		// A 1.00 discount on the book: 8.00 − 1.00 = 7.00.
		Shop.discounts(till).applyMonetaryDiscount(-1f, 0, "damaged");
		// Two of article 6 at 5.00; the row index is kept so its code can be cleared.
		int voucherRow = Shop.line(till, 6, 2, 5f);
		console.setValueAt(null, voucherRow, TransactionManager.COLUMN_CODE); // a new voucher has no code yet

		Hashtable allocations = new Hashtable();
		// 1030 matches the type later passed to saveTransaction, and the allocations table is
		// filled by addStockAllocations and read back through getStockAllocations.
		StockManager stockManager = new StockManager(pm, console, allocations, 0, 1030, Shop.SHOP, null, null);
		stockManager.addStockAllocations(true); // the voucher line takes no stock

		Vector payments = new Vector();
		// The type 4 payment carries issuedVoucherId for its 10.00; the type 1 payment is 30.00
		// cash with −1.40 given back.
		TransactionManager.addPayment(payments, 4, 10f, 0f, 1, 1, issuedVoucherId, 1, 10f, 1, 0, null, null);
		TransactionManager.addPayment(payments, 1, 30f, -1.40f, 1, 1, 0, 1, 30f, 1, 0, null, null);
		// items 21.60 + 7.00, vouchers 10.00: 38.60 due, 3.60 VAT on the mugs
		int id = TransactionManager.saveTransaction(conn, pm, 0, new Date(), CUSTOMER, 1, 1, 1, 1, payments, Shop.TILL, Shop.OPERATOR, 0,
				true, 3.60f, 0.2f, true, 5, 28.60f, 10f, 0, 0, null, 0f, 0, 0, 28.60f, 0f, 38.60f, false, 1030, 0);
		// Lines are saved under the id saveTransaction returned, with the discount manager holding
		// both line discounts and the allocations StockManager built.
		TransactionManager.saveTransactionLines(conn, pm, console, till.getConsoleModel().getDiscountManager(), id, false, false, stockManager.getStockAllocations(), Shop.OPERATOR, false);
		// Deduction comes after the lines exist, since their status rows are checked below for the
		// stock movement it records.
		TransactionManager.deductTransactionsStockQty(pm, id, console, stockManager.getStockAllocations(), Shop.OPERATOR);
		pm.commit();

		int mugLine = Shop.value(pm, "select transaction_line_id from transaction_line where transaction_id = ? and vendor_article_id = ?", id, MUG).intValue();
		int bookLine = Shop.value(pm, "select transaction_line_id from transaction_line where transaction_id = ? and vendor_article_id = ?", id, BOOK).intValue();
		// 21.60 is 24.00 less the 2.40 discount, and its VAT 3.60 is 21.60 × 0.2 / 1.2.
		assertEquals(new BigDecimal("21.60"), Shop.value(pm, "select sale_price from transaction_line where transaction_line_id = ?", mugLine));
		assertEquals(new BigDecimal("3.60"), Shop.value(pm, "select vat from transaction_line where transaction_line_id = ?", mugLine));
		assertEquals(new BigDecimal("7.00"), Shop.value(pm, "select sale_price from transaction_line where transaction_line_id = ?", bookLine));
		// The discount is stored as a negative amount: 10 percent of 24.00 gives −2.40.
		assertEquals(new BigDecimal("-2.40"), Shop.value(pm, "select discount_amount from transaction_line_discount where transaction_line_id = ? and discount_type_domain_id = 5261 and discount_percentage = 10", mugLine));
		assertEquals(new BigDecimal("-1.00"), Shop.value(pm, "select discount_amount from transaction_line_discount where transaction_line_id = ? and discount_type_domain_id = 5262", bookLine));

		// the two vouchers sold are a line and a voucher each, valid for the configured 6 months
		assertEquals(2, Shop.value(pm, "select count(*) from transaction_line tl join voucher v on v.transaction_line_id = tl.transaction_line_id where tl.transaction_id = ? and tl.vendor_article_id = 6 and tl.quantity = 1 and v.amount_def_currency = 5", id).intValue());
		// Comparing with five months ahead, not an exact date, lets the six-month validity pass on
		// any day the test runs.
		Calendar fiveMonths = Calendar.getInstance();
		fiveMonths.add(Calendar.MONTH, 5);
		assertEquals(2, Shop.value(pm, "select count(*) from transaction_line tl join voucher v on v.transaction_line_id = tl.transaction_line_id where tl.transaction_id = ? and v.expiry_date > ?", id, new java.sql.Timestamp(fiveMonths.getTimeInMillis())).intValue());

		// voucher 10.00, cash 30.00 and the change: the payments add up to what was paid
		assertEquals(new BigDecimal("38.60"), Shop.value(pm, "select sum(amount_tendered) from transaction_payment where transaction_id = ?", id));
		// The change is its own cash row with a negative amount, which is why the sum is 10.00 +
		// 30.00 − 1.40 = 38.60.
		assertEquals(new BigDecimal("-1.40"), Shop.value(pm, "select amount_tendered from transaction_payment where transaction_id = ? and payment_type_id = 1 and amount_tendered < 0", id));
		assertEquals(new BigDecimal("3.60"), Shop.value(pm, "select sum(vat) from transaction_payment where transaction_id = ?", id));
		// Spending the voucher records the payment it was redeemed on.
		assertNotNull(Shop.value(pm, "select redeemed_on_trans_payment_id from voucher where voucher_id = ?", issuedVoucherId));
		// points on the cash kept (30.00 less 1.40 change), none on the voucher
		assertEquals(28, pm.getCustomerSite().getCurrentPointsBalance(CUSTOMER));

		// stock taken from the shop, each line's allocation picked with its stock movement
		assertEquals(8, Shop.inStock(pm, MUG, Shop.SHOP));
		assertEquals(4, Shop.inStock(pm, BOOK, Shop.SHOP));
		// Each of the two item lines has a status row of type 5920 tied to a stock movement.
		assertEquals(2, Shop.value(pm, "select count(*) from transaction_line_status where transaction_line_id in (?, ?) and tran_line_status_type_domain_id = 5920 and stock_movement_id > 0", mugLine, bookLine).intValue());

		// The reversal takes the same console and allocations used for the deduction.
		TransactionManager.reAddTransactionsStockQty(pm, id, console, stockManager.getStockAllocations(), Shop.OPERATOR);
		pm.commit();
		assertEquals(10, Shop.inStock(pm, MUG, Shop.SHOP));
		assertEquals(5, Shop.inStock(pm, BOOK, Shop.SHOP));
		// After the re-add no status row of any type but 5910 is left on those lines, so the 5920
		// rows found above are gone.
		assertNull(Shop.value(pm, "select first 1 transaction_line_status_id from transaction_line_status where transaction_line_id in (?, ?) and tran_line_status_type_domain_id <> 5910", mugLine, bookLine));
	}

	@Test
	public void sellingASetTakesTheStockOfEachOfItsMembers() throws Exception {
		// the till's stock deduction for a line of 2 sets
		VendorArticle.stockQuantityTillMovement(pm.getConnection(), Shop.OPERATOR, CUP_AND_SAUCER, 2, Shop.SHOP);
		pm.commit();
		// Each member is taken once per set: 5 − 2 = 3.
		assertEquals(3, Shop.inStock(pm, CUP, Shop.SHOP));
		assertEquals(3, Shop.inStock(pm, SAUCER, Shop.SHOP));
	}
}
