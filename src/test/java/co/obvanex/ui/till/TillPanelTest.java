package co.obvanex.ui.till;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import co.obvanex.model.TransactionManager;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.testsupport.TestWorkDir;

/**
 * The till as PoSFrame.main builds it: a sale keyed in by product code, paid in cash (saved in
 * Firebird, stock taken, receipt at the serial printer stand-in on COM1), then reopened from the
 * barcode its receipt carries; discount schemes as lines are added, and a gift voucher sold.
 */
public class TillPanelTest {

	static TillPanel till;
	static PersistenceManager pm;
	static File receiptPort = new File("comm-till/COM1.out");

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("comm.ports", "COM1");
		System.setProperty("comm.dir", "comm-till");
		TestWorkDir.writeSettings(TestWorkDir.createFirebird("till")); // its receipt printer is the ESC/POS printer on COM1
		Files.deleteIfExists(receiptPort.toPath());
		pm = PoSFrame.startPersistenceManager();
		Statement stmt = pm.getConnection().createStatement();
		stmt.executeUpdate("insert into article (article_id, article_type_domain_id) values (100, 1010)");
		stmt.executeUpdate("insert into vendor_article (vendor_article_id, vendor_id, article_id, vendor_article_code, short_description, vat_code_domain_id,"
				+ " preferred_vendor_article_id, price) values (100, 1, 100, 'MUG1', 'Blue Mug', 1061, 100, 4.50)");
		stmt.executeUpdate("insert into article (article_id, article_type_domain_id) values (101, 1010)");
		stmt.executeUpdate("insert into vendor_article (vendor_article_id, vendor_id, article_id, vendor_article_code, short_description, vat_code_domain_id,"
				+ " preferred_vendor_article_id, price) values (101, 1, 101, 'TEA2', 'Green Tea', 1060, 101, 3.25)");
		stmt.executeUpdate("insert into vendor_article_clsfn (vendor_article_clsfn_id, vendor_article_id1, vendor_article_id2) values (101, 1, 101)");
		stmt.executeUpdate("update vendor_article set price = 10 where vendor_article_code = 'VOUCHER'"); // the seed's gift voucher
		stmt.executeUpdate("insert into vendor_article_site (vendor_article_id, site_id, quantity) values (100, " + pm.getSiteId() + ", 10)");
		pm.getConnection().commit();
		till = new PoSFrame(pm).tillPanel;
	}

	@Before
	public void newSale() {
		till.clearConsole();
	}

	private static String query(String sql, Object... args) throws Exception {
		PreparedStatement ps = pm.getConnection().prepareStatement(sql);
		for (int i = 0; i < args.length; i++)
			ps.setObject(i + 1, args[i]);
		ResultSet rs = ps.executeQuery();
		rs.next();
		return rs.getString(1);
	}

	private int sell() throws Exception {
		assertTrue(till.addLine("MUG1"));
		assertTrue(till.addLine("TEA2"));
		assertTrue(till.addLine("MUG1"));
		return till.pay(20);
	}

	@Test
	public void payingSavesTheSaleTakesItsStockAndPrintsTheReceipt() throws Exception {
		String stockBefore = query("select quantity from vendor_article_site where vendor_article_id = 100");
		int transactionId = sell();

		assertEquals("12.25", query("select total from transaction_hdr where transaction_id = " + transactionId));
		assertEquals("1.50", query("select vat from transaction_hdr where transaction_id = " + transactionId)); // on the two mugs; the tea is zero-rated
		assertEquals("" + pm.getTillId(), query("select till_id from transaction_hdr where transaction_id = " + transactionId));
		assertEquals("2", query("select count(*) from transaction_line where transaction_id = " + transactionId)); // the mugs merged into one line
		assertEquals("12.25", query("select sum(amount_tendered) from transaction_payment where transaction_id = " + transactionId)); // 20.00 less the change
		assertEquals(Float.parseFloat(stockBefore) - 2, Float.parseFloat(query("select quantity from vendor_article_site where vendor_article_id = 100")), 0.001);
		String receipt = new String(Files.readAllBytes(receiptPort.toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(receipt, receipt.contains("Blue Mug") && receipt.contains("Green Tea") && receipt.contains("12.25"));
		assertTrue(receipt, receipt.contains(String.format("R%09d", transactionId)));
		assertEquals(0, till.consoleTableModel.getRowCount());
	}

	@Test
	public void theReceiptBarcodeReopensTheSale() throws Exception {
		int transactionId = sell();

		assertTrue(till.openDocument(String.format("R%09d", transactionId)));
		assertEquals(transactionId, till.transactionId);
		assertEquals(2, till.consoleTableModel.getRowCount());
		assertEquals("TEA2", TransactionManager.getStringValueAt(till.consoleTableModel, 1, TransactionManager.COLUMN_CODE));
		assertEquals("12.25", till.tillDisplayPanel.subTotalLabel.getText());
	}

	@Test
	public void aCodeOrBarcodeThatNamesNothingLeavesTheConsole() throws Exception {
		assertTrue(till.addLine("MUG1"));

		assertFalse(till.addLine("NOSUCH"));
		assertFalse(till.openDocument("MUG1"));
		assertEquals(1, till.consoleTableModel.getRowCount());
	}

	@Test
	public void schemesApplyAsLinesAreAddedAndTheTransactionSchemeIsSavedWithTheSale() throws Exception {
		Statement stmt = pm.getConnection().createStatement();
		stmt.executeUpdate("insert into discount_scheme (discount_scheme_id, description, offer_start, offer_end, scheme_type_domain_id, root_vendor_article_id,"
				+ " offer_type_domain_id, discount_percentage, activation_type_domain_id, activation_amount, scheme_visibility_domain_id)"
				+ " values (1, 'Tea 20% off', current_timestamp - 1, current_timestamp + 1, 1080, 1, 1040, 20, 1090, 0, 1100)");
		stmt.executeUpdate("insert into vendor_article_clsfn_discount (vendor_article_clsfn_disc_id, discount_scheme_id, vendor_article_clsfn_id) values (1, 1, 101)");
		stmt.executeUpdate("insert into discount_scheme (discount_scheme_id, description, offer_start, offer_end, scheme_type_domain_id, offer_type_domain_id,"
				+ " discount_percentage, activation_type_domain_id, activation_amount) values (2, '10% over 10', current_timestamp - 1, current_timestamp + 1, 1081, 1040, 10, 1092, 10)");
		pm.getConnection().commit();
		try {
			assertTrue(till.addLine("TEA2"));
			assertEquals(2, till.consoleTableModel.getRowCount()); // the tea and its 20% off
			assertTrue(till.addLine("MUG1"));
			assertTrue(till.addLine("MUG1"));
			// 3.25 less 0.65 and 9.00 reach 10.00: 10% off 11.60
			assertEquals("10.44", till.tillDisplayPanel.subTotalLabel.getText());
			int transactionId = till.pay(20);

			assertEquals("5260 2 10 1.16 10.44", query("select discount_type_domain_id || ' ' || discount_scheme_id || ' ' || cast(discount_percentage as integer)"
					+ " || ' ' || discount_amount || ' ' || total from transaction_hdr where transaction_id = ?", transactionId));
			assertEquals("-0.65", query("select tld.discount_amount from transaction_line_discount tld join transaction_line tl on tl.transaction_line_id = tld.transaction_line_id"
					+ " where tl.transaction_id = ? and tld.discount_scheme_id = 1", transactionId));
		} finally {
			stmt.executeUpdate("delete from vendor_article_clsfn_discount");
			stmt.executeUpdate("delete from discount_scheme");
			pm.getConnection().commit();
		}
	}

	@Test
	public void aGiftVoucherSoldAtTheTillIsIssuedWithItsOwnCode() throws Exception {
		assertTrue(till.addLine("VOUCHER"));
		int transactionId = till.pay(10);

		assertEquals("10.00", query("select v.amount_def_currency from voucher v join transaction_line tl on tl.transaction_line_id = v.transaction_line_id"
				+ " where tl.transaction_id = ?", transactionId));
		assertTrue(query("select v.voucher_code from voucher v join transaction_line tl on tl.transaction_line_id = v.transaction_line_id"
				+ " where tl.transaction_id = ?", transactionId).matches("V\\d+"));
	}
}
