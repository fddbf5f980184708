/*
 * Tests StockImporter on tab-delimited files whose header names each column as prefix:column, with
 * the prefixes vendor, our_supplier, us, vendor_article_site and a leading "!" for a matcher
 * column. Imports run in two ways: in a child JVM through main, after TestWorkDir writes settings
 * that point at a Firebird database, or in process through importStock on a local database. The
 * checks cover the stored rows, the exit code and getWarningCount. stockFile and assertImported
 * are also used by ImporterTest, which imports the same file through the wizard.
 */
package co.obvanex.persistence.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import co.obvanex.persistence.PersistenceManager;
import co.obvanex.testsupport.TestWorkDir;

public class StockImporterTest {

	/** Two products of one new supplier: its code, description and price, and ours. */
	static final String STOCK = "vendor:vendor_description\tour_supplier:vendor_article_code\tour_supplier:short_description\tour_supplier:price\tus:vendor_article_code\tus:short_description\tus:price\n"
			+ "Acme Supplies\tACM-1\tBlue mug\t2.50\tMUG1\tBlue mug\t5.99\n"
			+ "Acme Supplies\tACM-2\tRed mug\t2.60\tMUG2\tRed mug\t6.49\n";

	/**
	 * The path is absolute so that the child process or the wizard opens the same file whatever
	 * its working directory.
	 */
	static File stockFile() throws Exception {
		File file = new File("stock.txt").getAbsoluteFile();
		Files.write(file.toPath(), STOCK.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** The supplier once, each product as the supplier's article and as ours pointing at it. */
	static void assertImported(PersistenceManager pm) throws Exception {
		Statement stmt = pm.getConnection().createStatement();
		// Both rows name Acme Supplies, but only one vendor row may exist.
		ResultSet rs = stmt.executeQuery("select count(*), min(vendor_id) from vendor where vendor_description = 'Acme Supplies'");
		rs.next();
		assertEquals(1, rs.getInt(1));
		int vendorId = rs.getInt(2);
		// Our article MUG2 points through preferred_vendor_article_id to the supplier's ACM-2.
		rs = stmt.executeQuery("select us.vendor_id, us.price, s.vendor_id, s.price from vendor_article us join vendor_article s"
				+ " on s.vendor_article_id = us.preferred_vendor_article_id where us.vendor_article_code = 'MUG2' and s.vendor_article_code = 'ACM-2'");
		rs.next();
		// Our article belongs to vendor 1, and the supplier's article to the new vendor.
		assertEquals(1, rs.getInt(1));
		assertEquals(6.49, rs.getDouble(2), 0.001);
		assertEquals(vendorId, rs.getInt(3));
		assertEquals(2.60, rs.getDouble(4), 0.001);
	}

	@Test
	public void mainImportsATabDelimitedFile() throws Exception {
		// The child process and PersistenceManager(true) below find the database through the
		// settings written here.
		TestWorkDir.writeSettings(TestWorkDir.createFirebird("stockimport"));
		// The child JVM uses this JVM's classpath and runs main with the file path as its only
		// argument.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				StockImporter.class.getName(), stockFile().getPath()).inheritIO().start();
		assertEquals(0, p.waitFor());
		// PersistenceManager(true) reads the settings written above to reach the imported
		// database.
		assertImported(new PersistenceManager(true));
	}

	/** A row without a supplier fails the import: main says so and ends (the clock thread kept it alive). */
	@Test
	public void mainEndsOnAFailedImport() throws Exception {
		TestWorkDir.writeSettings(TestWorkDir.createFirebird("stockimportfail"));
		File file = new File("nosupplier.txt").getAbsoluteFile();
		// The file has only "us" columns, so no supplier is named.
		Files.write(file.toPath(), "us:vendor_article_code\tus:short_description\tus:price\nMUG3\tGreen mug\t5.00\n".getBytes(StandardCharsets.UTF_8));
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				StockImporter.class.getName(), file.getPath()).inheritIO().start();
		// Waits at most 60 seconds; destroyForcibly stops a hung child so that it cannot outlive
		// the test.
		boolean ended = p.waitFor(60, TimeUnit.SECONDS);
		p.destroyForcibly();
		assertTrue(ended);
		// A failed import ends main with exit code 1.
		assertEquals(1, p.exitValue());
	}

	@Test
	public void warningsAreCounted() throws Exception {
		File file = new File("zeroprice.txt").getAbsoluteFile();
		// Our price 5.99 becomes 0 while the other row keeps 6.49, so exactly one warning is
		// expected.
		Files.write(file.toPath(), STOCK.replace("5.99", "0").getBytes(StandardCharsets.UTF_8));
		StockImporter si = new StockImporter();
		si.importStock(TestWorkDir.startLocal("stockimportwarn"), file.getPath(), null);
		assertEquals(1, si.getWarningCount());
	}

	/** A site column without a site number ("vendor_article_site:quantity", as the wizard lists it) is the default site 20's. */
	@Test
	public void unnumberedSiteColumnsGoToSite20() throws Exception {
		File file = new File("sitestock.txt").getAbsoluteFile();
		// Appends unnumbered quantity and price site columns: MUG1 gets 7 and 4.99, MUG2 gets 3
		// and 5.49.
		Files.write(file.toPath(), STOCK.replace("us:price\n", "us:price\tvendor_article_site:quantity\tvendor_article_site:price\n")
				.replace("5.99\n", "5.99\t7\t4.99\n").replace("6.49\n", "6.49\t3\t5.49\n").getBytes(StandardCharsets.UTF_8));
		StockImporter si = new StockImporter();
		PersistenceManager pm = TestWorkDir.startLocal("stockimportsite");
		si.importStock(pm, file.getPath(), null);
		// Site columns without a number must not raise warnings.
		assertEquals(0, si.getWarningCount());
		ResultSet rs = pm.getConnection().createStatement().executeQuery("select vas.site_id, vas.quantity, vas.price from vendor_article_site vas"
				+ " join vendor_article va on va.vendor_article_id = vas.vendor_article_id where va.vendor_article_code = 'MUG1'");
		assertTrue(rs.next());
		// The unnumbered columns land on site 20.
		assertEquals(20, rs.getInt(1));
		assertEquals(7, rs.getDouble(2), 0.001);
		assertEquals(4.99, rs.getDouble(3), 0.001);
	}

	/** A row that leaves the matcher column empty is not matched by the value of the row before it. */
	@Test
	public void anEmptyMatcherColumnDoesNotMatchThePreviousRowsProduct() throws Exception {
		File file = new File("matcher.txt").getAbsoluteFile();
		// The first row matches on barcode 111; the second row leaves the "!us:barcode" matcher
		// column empty.
		Files.write(file.toPath(), ("vendor:vendor_description\tour_supplier:vendor_article_code\tour_supplier:price\t!us:barcode\tus:vendor_article_code\tus:short_description\tus:price\n"
				+ "Acme Supplies\tACM-1\t2.50\t111\tMUG1\tBlue mug\t5.99\n"
				+ "Acme Supplies\tACM-2\t2.60\t\tMUG2\tRed mug\t6.49\n").getBytes(StandardCharsets.UTF_8));
		PersistenceManager pm = TestWorkDir.startLocal("stockimportmatcher");
		new StockImporter().importStock(pm, file.getPath(), null);
		// If the empty matcher had reused 111, MUG2's data would have landed on MUG1's row; both
		// codes must exist with their own prices.
		ResultSet rs = pm.getConnection().createStatement().executeQuery("select vendor_article_code, price from vendor_article where vendor_article_code in ('MUG1', 'MUG2') order by 1");
		assertTrue(rs.next());
		assertEquals("MUG1", rs.getString(1));
		assertEquals(5.99, rs.getDouble(2), 0.001);
		assertTrue(rs.next());
		assertEquals("MUG2", rs.getString(1));
		assertEquals(6.49, rs.getDouble(2), 0.001);
	}
}
