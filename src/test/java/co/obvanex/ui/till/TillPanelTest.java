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
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import cardterminal.OciusTerminal;
import co.obvanex.model.TransactionManager;
import co.obvanex.model.utils.interfaces.AbstractChipAndPinInterface;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.SystemOption;
import co.obvanex.testsupport.TestWorkDir;

/**
 * The till as PoSFrame.main builds it: a sale keyed in by product code, paid in cash (saved in
 * Firebird, stock taken, receipt at the serial printer stand-in on COM1), then reopened from the
 * barcode its receipt carries; discount schemes as lines are added, and a gift voucher sold. Its
 * devices: the customer display on COM3, the integrated card terminal (the Ocius stand-in), the
 * hospitality JavaPOS printer; tickets and till documents from example/formats.
 */
public class TillPanelTest {

	static TillPanel till;
	static PersistenceManager pm;
	static File receiptPort = new File("comm-till/COM1.out");
	static final String DRAWER_KICK = "\u001bp\u0000\u0019\u00fa";

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("comm.ports", "COM1,COM3");
		System.setProperty("comm.dir", "comm-till");
		TestWorkDir.writeSettings(TestWorkDir.createFirebird("till")); // its receipt printer is the ESC/POS printer on COM1
		TestWorkDir.copyExample("formats", "jpos.xml");
		File config = new File("configuration.tex");
		Files.write(config.toPath(), new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8)
				.replace("<UseIntegratedChipAndPin value=\"N\"/>", "<UseIntegratedChipAndPin value=\"Y\"/>").getBytes(StandardCharsets.UTF_8));
		Thread terminal = new Thread(() -> {
			try {
				OciusTerminal.main(new String[0]);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		terminal.setDaemon(true);
		terminal.start();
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
		// a gift box, whose supplier's code [Gift] names the ticket layout it prints
		stmt.executeUpdate("insert into article (article_id, article_type_domain_id) values (102, 1010)");
		stmt.executeUpdate("insert into vendor_article (vendor_article_id, vendor_id, article_id, vendor_article_code, short_description, vat_code_domain_id,"
				+ " preferred_vendor_article_id, price) values (102, 1, 102, 'GIFT1', 'Gift Box', 1061, 103, 8)");
		stmt.executeUpdate("insert into vendor_article (vendor_article_id, vendor_id, article_id, vendor_article_code, short_description, vat_code_domain_id,"
				+ " preferred_vendor_article_id, price) values (103, 2, 102, '[Gift]', 'Gift Box', 1061, 103, 8)");
		pm.getConnection().commit();
		till = new PoSFrame(pm).tillPanel;
	}

	@Before
	public void newSale() throws Exception {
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
		// the change handed back, then the drawer opened for the cash
		assertTrue(receipt, receipt.substring(receipt.lastIndexOf(String.format("R%09d", transactionId))).matches("(?s).*Change +[^-\\d]*7\\.75.*" + DRAWER_KICK + ".*"));
		assertEquals(0, till.consoleTableModel.getRowCount());
	}

	@Test
	public void aShortTenderOrAPaymentOfAPaidSaleIsRefusedAndTakesNothing() throws Exception {
		float stockBefore = Float.parseFloat(query("select quantity from vendor_article_site where vendor_article_id = 100"));
		int sales = Integer.parseInt(query("select count(*) from transaction_hdr"));
		assertTrue(till.addLine("MUG1"));
		assertEquals(stockBefore, till.consoleModel.getIntValueAt(0, TransactionManager.COLUMN_IN_STOCK), 0.001);

		assertEquals("2.00 does not cover the 4.50 due", till.getPaymentRefusal(2));
		assertEquals(0, till.pay(2));
		assertEquals(1, till.consoleTableModel.getRowCount()); // still on screen for the full amount
		int transactionId = till.pay(5);
		assertTrue(till.openDocument(String.format("R%09d", transactionId)));
		assertEquals(String.format("R%09d", transactionId) + " is paid already", till.getPaymentRefusal(4.5f));
		assertEquals(0, till.pay(TillPanel.PAYMENT_TYPE_CARD, 4.5f));

		assertEquals("4.50 2", query("select sum(amount_tendered) || ' ' || count(*) from transaction_payment where transaction_id = ?", transactionId)); // 5.00 and its change
		assertEquals("" + (sales + 1), query("select count(*) from transaction_hdr"));
		assertEquals(stockBefore - 1, Float.parseFloat(query("select quantity from vendor_article_site where vendor_article_id = 100")), 0.001);
	}

	@Test
	public void aPaidSaleReopenedIsRefusedAndTheTillGoesOnToTheNextSale() throws Exception {
		int paidId = sell();
		assertTrue(till.openDocument(String.format("R%09d", paidId)));
		assertTrue(till.addLine("TEA2"));

		assertEquals(0, till.pay(20));
		assertEquals(0, till.consoleTableModel.getRowCount()); // emptied for the next sale
		assertTrue(till.addLine("TEA2"));
		int transactionId = till.pay(5);
		assertTrue(transactionId > paidId);
		assertEquals("3.25", query("select total from transaction_hdr where transaction_id = ?", transactionId));
		assertEquals("12.25", query("select total from transaction_hdr where transaction_id = ?", paidId));
	}

	@Test
	public void aPartPaidSaleReopenedIsPaidWhatItOwesAndItsDespatchedLinesTakeNoMoreStock() throws Exception {
		int transactionId = sell(); // 12.25; made part paid: 5.00 received, 7.25 owed
		Statement stmt = pm.getConnection().createStatement();
		stmt.executeUpdate("delete from transaction_payment where transaction_id = " + transactionId + " and amount_tendered < 0");
		stmt.executeUpdate("update transaction_payment set amount_tendered = 5, currency_amount_tendered = 5, amount_due = 7.25 where transaction_id = " + transactionId);
		stmt.executeUpdate("update transaction_hdr set total_payment_received = 5, change_given = 7.25 where transaction_id = " + transactionId);
		pm.getConnection().commit();
		String stock = query("select sum(quantity) from vendor_article_site where vendor_article_id in (100, 101)");
		String movements = query("select count(*) from stock_movement");
		assertTrue(till.openDocument(String.format("R%09d", transactionId)));

		assertEquals(7.25f, till.getAmountDue(), 0.001);
		assertEquals("7.00 does not cover the 7.25 due", till.getPaymentRefusal(7));
		assertEquals(transactionId, till.pay(10));

		assertEquals("12.25 3", query("select sum(amount_tendered) || ' ' || count(*) from transaction_payment where transaction_id = ?", transactionId)); // 5.00, 10.00 and 2.75 change
		assertEquals("15.00 -2.75", query("select total_payment_received || ' ' || change_given from transaction_hdr where transaction_id = ?", transactionId));
		assertEquals(stock, query("select sum(quantity) from vendor_article_site where vendor_article_id in (100, 101)"));
		assertEquals(movements, query("select count(*) from stock_movement"));
		// its receipt lists the 5.00 received before, the 10.00 taken and the 2.75 change
		String receipt = new String(Files.readAllBytes(receiptPort.toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(receipt, receipt.substring(receipt.lastIndexOf(String.format("R%09d", transactionId)))
				.matches("(?s).*TOTAL +[^-\\d]*12\\.25.*Cash +[^-\\d]*5\\.00.*Cash +[^-\\d]*10\\.00.*Change +[^-\\d]*2\\.75.*"));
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
		assertFalse(till.openDocument("R999")); // no such document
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

	@Test
	public void aLineAddedIsShownOnTheCustomerDisplay() throws Exception {
		File display = new File("comm-till/COM3.out");
		long before = display.length();

		assertTrue(till.addLine("MUG1"));

		byte[] sent = Files.readAllBytes(display.toPath());
		// select the display (ESC = 2), clear it (FF), then the description and price in its 20 columns
		assertEquals("\u001b=\u0002\u000cBlue Mug        4.50", new String(sent, (int) before, sent.length - (int) before, StandardCharsets.ISO_8859_1));
	}

	@Test
	public void anArticleWithATicketLayoutPrintsItsTicketWhenSold() throws Exception {
		assertTrue(till.addLine("GIFT1"));
		int transactionId = till.pay(10);

		assertTrue(new File("reports/tickets/Gift_" + transactionId + "_GIFT1_nocustomer.pdf").exists());
	}

	@Test
	public void aReopenedSaleWritesItsTillDocument() throws Exception {
		int transactionId = sell();
		assertTrue(till.openDocument(String.format("R%09d", transactionId)));

		till.printDocument(till.getDocumentNames().get(0));

		assertTrue(new String(Files.readAllBytes(new File("reports/Invoice-" + transactionId + "-001.pdf").toPath()), StandardCharsets.ISO_8859_1)
				.startsWith("%PDF"));
	}

	@Test(timeout = 60000)
	public void aCardPaymentIsTakenOnTheTerminalAndSaved() throws Exception {
		assertTrue(till.addLine("MUG1"));
		int transactionId = till.pay(TillPanel.PAYMENT_TYPE_CARD, till.getTotal());

		assertEquals("3 4.50", query("select payment_type_id || ' ' || amount_tendered from transaction_payment where transaction_id = ?", transactionId));
		String receipt = new String(Files.readAllBytes(receiptPort.toPath()), StandardCharsets.ISO_8859_1);
		String cardReceipt = receipt.substring(receipt.lastIndexOf(String.format("R%09d", transactionId)));
		assertTrue(receipt, cardReceipt.contains("Card") && !cardReceipt.contains(DRAWER_KICK)); // the card payment type opens no drawer
	}

	@Test(timeout = 60000)
	public void theMerchantCopyLeavesTheReceiptPrinterFreeForTheNextReceipt() throws Exception {
		File merchantCopy = new File(AbstractChipAndPinInterface.RECEIPT_MERCHANT_COPY); // the card terminal's copy to sign
		merchantCopy.getAbsoluteFile().getParentFile().mkdirs();
		Files.write(merchantCopy.toPath(), "MERCHANT COPY\nPlease Sign Below\n".getBytes(StandardCharsets.ISO_8859_1));
		till.tillDisplayPanel.printMerchantReceipt();

		int transactionId = sell();

		String receipt = new String(Files.readAllBytes(receiptPort.toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(receipt, receipt.substring(receipt.lastIndexOf("MERCHANT COPY")).contains(String.format("R%09d", transactionId)));
	}

	@Test
	public void theOrderIsPrintedOnTheHospitalityPrinterWhenTheSettingsUseOne() throws Exception {
		pm.getSystemOption().setValueForPath(SystemOption.RECEIPT_PRINTER_USE_HOSPITALITY, "Y");
		try {
			Files.deleteIfExists(new File("IRHospitalityPrinter.txt").toPath());
			sell();
		} finally {
			pm.getSystemOption().setValueForPath(SystemOption.RECEIPT_PRINTER_USE_HOSPITALITY, "N");
		}
		List<String> calls = Files.readAllLines(new File("IRHospitalityPrinter.txt").toPath(), StandardCharsets.UTF_8);
		assertEquals(Arrays.asList("open(\"IRHospitalityPrinter\")", "claim(1000)", "setDeviceEnabled(true)", "printNormal(2, \"2  X  Blue Mug\\x0a\")",
				"printNormal(2, \"\\x0a\")", "printNormal(2, \"1  X  Green Tea\\x0a\")", "printNormal(2, \"\\x0a\")", "setDeviceEnabled(false)", "release()",
				"close()"), calls);
	}

	@Test
	public void aReopenedSaleKeepsItsTransactionScheme() throws Exception {
		Statement stmt = pm.getConnection().createStatement();
		stmt.executeUpdate("insert into discount_scheme (discount_scheme_id, description, offer_start, offer_end, scheme_type_domain_id, offer_type_domain_id,"
				+ " discount_percentage, activation_type_domain_id, activation_amount) values (3, '10% over 10', current_timestamp - 1, current_timestamp + 1, 1081, 1040, 10, 1092, 10)");
		pm.getConnection().commit();
		int transactionId;
		try {
			transactionId = sell(); // 12.25 less 10% (1.225 as a float, 1.23)
		} finally {
			stmt.executeUpdate("delete from discount_scheme");
			pm.getConnection().commit();
		}

		assertTrue(till.openDocument(String.format("R%09d", transactionId)));
		assertEquals("11.02", till.tillDisplayPanel.subTotalLabel.getText());
		assertEquals(0, till.pay(20)); // paid already: emptied for the next sale, which has none of its scheme
		assertTrue(till.addLine("TEA2"));
		assertEquals("3.25", till.tillDisplayPanel.subTotalLabel.getText());
	}
}
