/*
 * Tests reopening, clearing and resetting saved transactions, on a fresh shop database seeded once
 * with a lamp, a customer and a euro currency. saveSale builds a till sale, saves its header,
 * payments and lines, commits and returns the new id, so each test gets a sale of its own. The
 * tests reopen it into a new till, delete its child rows, or, on a separate MySQL database, reset
 * child rows so they read as not downloaded. The last test needs no database and maps document
 * barcodes to transaction ids and selling modes.
 */
package co.obvanex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

import org.junit.BeforeClass;
import org.junit.Test;

import co.obvanex.model.TillPanelModelInterface.TransactionSellingMode;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.testsupport.TestWorkDir;
import co.obvanex.ui.till.TillPanel;

/**
 * A saved document reopened into the till, its child rows deleted before it is saved again or
 * reset on the web database before it is downloaded again, and the document barcodes the till
 * reopens by.
 */
public class OpenTransactionTest {

	/**
	 * openTransaction is expected to return this customer id from the saved sale's header.
	 */
	static final int LAMP = 401, CUSTOMER = 7;
	static PersistenceManager pm;

	@BeforeClass
	public static void start() throws Exception {
		pm = Shop.start("reopen");
		Shop.article(pm, LAMP, "LAMP", 30, 1061);
		Shop.exec(pm, "insert into customer (customer_id, name) values (?, 'Bob')", CUSTOMER);
		// Currency 2 at 1.25 is the one saveSale pays in.
		Shop.exec(pm, "insert into currency (currency_id, description, exchange_rate, symbol, currency_code) values (2, 'Euro', 1.25, 'EUR', 'EUR')");
	}

	/** A sale of two lamps with a 10% discount, paid by voucher and card in euros at 1.25. */
	static int saveSale() throws Exception {
		Connection conn = pm.getConnection();
		TillPanel till = Shop.till(pm);
		Shop.line(till, LAMP, 2, 30f);
		// Ten percent off the lamps: 60.00 less 6.00 leaves 54.00, the total saveTransaction is
		// given.
		Shop.discounts(till).applyPercentageDiscount(10, 0, "display");
		// The voucher payment below refers to this voucher by its id.
		int voucherId = pm.getVoucher().add(conn, 0, 0, 0, 20f);
		Vector payments = new Vector();
		// Voucher 20.00 and card 23.20 are in base currency; at 1.25 they make 25.00 and 29.00,
		// together 54.00 in euros.
		TransactionManager.addPayment(payments, 4, 20f, 0f, 2, 1.25, voucherId, 2, 25f, 1.25, 0, null, null);
		TransactionManager.addPayment(payments, 3, 23.20f, 0f, 2, 1.25, 0, 2, 29f, 1.25, 0, null, "VISA");
		int id = TransactionManager.saveTransaction(conn, pm, 0, new Date(), CUSTOMER, 1.25, 1.25, 2, 2, payments, Shop.TILL, Shop.OPERATOR, 0,
				true, 9f, 0.2f, true, 2, 54f, 0f, 0, 0, null, 0f, 0, 0, 54f, 0f, 54f, false, 1030, 0);
		TransactionManager.saveTransactionLines(conn, pm, till.getConsoleTableModel(), till.getConsoleModel().getDiscountManager(), id, false, false, new Hashtable(), Shop.OPERATOR, false);
		pm.commit();
		return id;
	}

	@Test
	public void aSavedSaleReopensIntoTheTillWithItsDiscountsAndCurrency() throws Exception {
		int id = saveSale();
		TillPanel tillPanel = Shop.till(pm);
		DefaultTableModel console = tillPanel.getConsoleTableModel();

		// Fills the console with the lines and discounts, sets the till's currency and returns the
		// header's customer.
		assertEquals(CUSTOMER, TransactionManager.openTransaction(pm.getConnection(), pm, console, tillPanel.getConsoleModel().getDiscountManager(), tillPanel, id));

		// The lamp line and its discount row.
		assertEquals(2, console.getRowCount());
		assertEquals("LAMP", console.getValueAt(0, TransactionManager.COLUMN_CODE));
		assertEquals(2, TransactionManager.getIntValueAt(console, 0, TransactionManager.COLUMN_ITEMS));
		// The qty price stays 2 x 30.00 in the sale's currency while the base price is converted
		// back.
		assertEquals(60f, TransactionManager.getFloatValueAt(console, 0, TransactionManager.COLUMN_QTY_PRICE), 0.001f);
		assertEquals(24f, TransactionManager.getFloatValueAt(console, 0, TransactionManager.COLUMN_BASE_PRICE), 0.001f); // 30.00 at 1.25
		assertTrue(AbstractDiscountManager.isDiscountRow(console, 1));
		// The discount row holds the 10% as -6.00 of the 60.00.
		assertEquals(-6f, TransactionManager.getFloatValueAt(console, 1, TransactionManager.COLUMN_QTY_PRICE), 0.001f);
		assertEquals(5261, TransactionManager.getIntValueAt(console, 1, TransactionManager.COLUMN_DISCOUNT_TYPE_DOMAIN_ID));
		assertEquals(1.25, tillPanel.getExchangeRate(), 0.0001);
	}

	@Test
	public void deletingChildRowsKeepsVoucherPaymentsUnlessAsked() throws Exception {
		int id = saveSale();
		// This form deletes lines and their discounts and the card payment, but keeps the voucher
		// payment.
		TransactionManager.deleteTransactionSubEntities(pm.getConnection(), id);
		pm.commit();
		assertEquals(0, count("select count(*) from transaction_line where transaction_id = ?", id));
		assertEquals(0, count("select count(*) from transaction_line_discount tld join transaction_line tl on tl.transaction_line_id = tld.transaction_line_id where tl.transaction_id = ?", id));
		assertEquals(1, count("select count(*) from transaction_payment where transaction_id = ?", id));
		assertEquals(1, count("select count(*) from transaction_payment where transaction_id = ? and payment_type_id = 4", id));

		// Passing true deletes the voucher payment as well.
		TransactionManager.deleteTransactionSubEntities(pm.getConnection(), id, true, null);
		pm.commit();
		assertEquals(0, count("select count(*) from transaction_payment where transaction_id = ?", id));
	}

	/**
	 * Shop.value returns null when a query yields no row, but count(*) always yields one.
	 */
	static int count(String sql, Object... args) throws Exception {
		return Shop.value(pm, sql, args).intValue();
	}

	@Test
	public void resettingAWebOrderMarksItsChildRowsNotDownloaded() throws Exception {
		// A separate MySQL database takes the web side; the finally block closes its connection
		// whatever the outcome.
		TestWorkDir.createMysql("model_web_t");
		Connection web = PersistenceManager.connectToInternetHostDB("com.mysql.jdbc.Driver", "jdbc:mysql://localhost/model_web_t", "obvanex", "obvanex");
		try {
			// One row per table, each carrying a master id as if it had been downloaded.
			web.createStatement().executeUpdate("insert into transaction_hdr (transaction_id, master_transaction_id) values (5, 50)");
			web.createStatement().executeUpdate("insert into transaction_line (transaction_line_id, transaction_id, master_transaction_line_id) values (6, 5, 60)");
			web.createStatement().executeUpdate("insert into transaction_line_discount (transaction_line_discount_id, transaction_line_id, master_transaction_line_discount_id) values (7, 6, 70)");
			web.createStatement().executeUpdate("insert into transaction_payment (transaction_payment_id, transaction_id, master_transaction_payment_id) values (8, 5, 80)");
			web.createStatement().executeUpdate("insert into transaction_payment_desc (transaction_payment_desc_id, transaction_payment_id, master_transaction_payment_desc_id) values (9, 8, 90)");
			web.commit();

			// Keyed by header id 5, the reset reaches the discount and payment description rows
			// through line id 6 and payment id 8.
			TransactionManager.resetDownloadTransactionSubEntities(web, 5);
			web.commit();

			// Each child table must have its master id cleared and master_created_on moved before
			// the cut-off, which marks the row as not downloaded.
			for (String table : new String[] { "transaction_line", "transaction_line_discount", "transaction_payment", "transaction_payment_desc" }) {
				ResultSet rs = web.createStatement().executeQuery("select master_" + table + "_id, master_created_on from " + table);
				rs.next();
				assertNull(table, rs.getObject(1));
				assertTrue(table, rs.getTimestamp(2).before(java.sql.Timestamp.valueOf("2002-01-01 00:00:00")));
			}
			// The header keeps its master id 50, so only the child rows are reset.
			ResultSet rs = web.createStatement().executeQuery("select master_transaction_id from transaction_hdr");
			rs.next();
			assertEquals(50, rs.getInt(1));
		} finally {
			web.close();
		}
	}

	@Test
	public void documentBarcodesGiveTheTransactionAndItsKind() {
		// The id follows the prefix: R, po/ (in any case, spaces trimmed), TR and STR/.
		assertEquals(1234, TransactionSellingMode.getTransactionId("R1234"));
		assertEquals(12, TransactionSellingMode.getTransactionId(" po/12 "));
		assertEquals(77, TransactionSellingMode.getTransactionId("TR77"));
		assertEquals(99, TransactionSellingMode.getTransactionId("STR/99"));
		// A wrong separator or an unknown prefix gives 0, not an error.
		assertEquals(0, TransactionSellingMode.getTransactionId("R/1234"));
		assertEquals(0, TransactionSellingMode.getTransactionId("X1234"));
		// R1234 maps to OverCounter yet R123 gives null, so the number of digits affects the kind.
		assertEquals(TransactionSellingMode.OverCounter, TransactionSellingMode.getTypeFromBarocde("R1234"));
		assertEquals(TransactionSellingMode.PurchaseOrder, TransactionSellingMode.getTypeFromBarocde("po/12345"));
		assertEquals(TransactionSellingMode.StockTransferRequest, TransactionSellingMode.getTypeFromBarocde("STR/12345"));
		assertNull(TransactionSellingMode.getTypeFromBarocde("R123"));
		// SalesOrder prints the same R prefix that the barcode reads as OverCounter.
		assertEquals("R", TransactionSellingMode.SalesOrder.getPrefixForDocuments());
		assertEquals("TR/", TransactionSellingMode.getModeById(TillPanelModelInterface.MODE_STOCK_TRANSFER).getPrefixForDocuments());
		assertTrue(TransactionSellingMode.StockTransfer.isPurchaseOrderDescendant());
		// Mode id 5 matches no selling mode.
		assertNull(TransactionSellingMode.getModeById(5));
	}
}
