package co.obvanex.ui.till;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
 * barcode its receipt carries.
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
		stmt.executeUpdate("insert into vendor_article_site (vendor_article_id, site_id, quantity) values (100, " + pm.getSiteId() + ", 10)");
		pm.getConnection().commit();
		till = new PoSFrame(pm).tillPanel;
	}

	@Before
	public void newSale() {
		till.clearConsole();
	}

	private static String query(String sql) throws Exception {
		ResultSet rs = pm.getConnection().createStatement().executeQuery(sql);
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
		assertEquals("" + pm.getTillId(), query("select till_id from transaction_hdr where transaction_id = " + transactionId));
		assertEquals("3", query("select count(*) from transaction_line where transaction_id = " + transactionId));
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
		assertEquals(3, till.consoleTableModel.getRowCount());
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
}
