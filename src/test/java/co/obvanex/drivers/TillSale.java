package co.obvanex.drivers;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import co.obvanex.model.AbstractDiscountManager;
import co.obvanex.model.DiscountManager;
import co.obvanex.model.OrderImportModel;
import co.obvanex.model.TransactionManager;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.data.DataTable;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.testsupport.TestWorkDir;

/**
 * A till's working directory with the example's devices (serial ports COM1-COM3 on the javax.comm
 * stand-in, jpos.xml), a database selling in pounds with two products, and a small sale of them
 * printed as the till prints a receipt.
 */
final class TillSale {

	static final Date WHEN = new Date(1500000000000L); // Fri, Jul 14, 2017 02:40:00 UTC

	static PersistenceManager start(String name) throws Exception {
		Locale.setDefault(Locale.UK);
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		System.setProperty("comm.ports", "COM1,COM2,COM3");
		TestWorkDir.copyExample("comm", "jpos.xml", "formats");
		for (File f : new File(".").listFiles())
			if (f.getName().matches("IR.*\\.txt"))
				f.delete();
		PersistenceManager pm = TestWorkDir.startLocal(name);
		Connection conn = pm.getConnection();
		Statement stmt = conn.createStatement();
		stmt.executeUpdate("update currency set symbol = '\u00a3' where currency_id = 1");
		String[][] products = { { "100", "MUG", "Blue Mug", "4.5" }, { "101", "TOWEL", "Tea Towel", "3.25" } };
		for (String[] p : products) {
			stmt.executeUpdate("insert into article (article_id, article_type_domain_id, carriage_band_domain_id) values (" + p[0] + ", 1010, 1500)");
			stmt.executeUpdate("insert into vendor_article (vendor_article_id, vendor_id, article_id, vendor_article_code, description, short_description, "
					+ "vat_code_domain_id, preferred_vendor_article_id, price, order_type_domain_id) values (" + p[0] + ", 1, " + p[0] + ", '" + p[1] + "', '"
					+ p[2] + "', '" + p[2] + "', 1061, " + p[0] + ", " + p[3] + ", 5050)");
		}
		conn.commit();
		return pm;
	}

	static byte[] sent(String port) throws Exception {
		return Files.readAllBytes(new File("comm/" + port + ".out").toPath());
	}

	/** The till's console with two Blue Mugs at 4.50 and a Tea Towel at 3.25. */
	static OrderImportModel console(PersistenceManager pm) throws Exception {
		final DiscountManager[] discounts = new DiscountManager[1];
		OrderImportModel console = new OrderImportModel(pm, 1030, null) {
			public DiscountManager getDiscountManager() {
				return discounts[0];
			}
		};
		discounts[0] = new AbstractDiscountManager(console) {
			public void handleException(Exception e) {
			}

			protected void applyTransactionDiscount() {
			}

			protected Integer getTransactionId() {
				return null;
			}

			protected DataTable getApplicableDiscountV2Schemes(Connection conn, int root, int vendorArticleId, int type, ArrayList<Pair> pairs) {
				return new DataTable();
			}
		};
		console.addItem(0, 0, 0, 100, 2, 4.5f, 0, 100500, 0, 100600, null, 0, 0, 1000, true);
		console.addItem(0, 0, 0, 101, 1, 3.25f, 0, 100500, 0, 100600, null, 0, 0, 1000, true);
		return console;
	}

	/** The receipt of document 42 for the console, paid with 20.00 cash, as the till prints it: header, lines, totals, drawer, cut. */
	static void printReceipt(PersistenceManager pm, EscPoSPrinter printer) throws Exception {
		printer.writeStamp(WHEN, false, "R", 42, null, null, null, 1030);
		TransactionManager.print(console(pm), 1, false, printer, false, false);
		Vector payments = new Vector();
		payments.add(EscPoSPrinter.getPrintableTextLine("Cash", 20f, "\u00a3", pm));
		printer.writeTotals(false, 3, 0, 12.25f, 0, 0, 0f, 12.25f, 0f, 0f, 2.04f, "\u00a3", payments, new Hashtable(), "", false, false, 0, 0);
		printer.drawerKick();
		printer.finalFeedAndCut();
	}
}
