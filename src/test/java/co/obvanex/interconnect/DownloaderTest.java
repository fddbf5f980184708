/*
 * Runs web syncs between the till's database, opened through SiteConnect, and a MySQL database
 * created for the class, then checks rows on each side. Class setup writes the till directory's
 * settings, opens SiteConnect once and points website row 1 at the local web database, and all
 * three tests share that connection. One test downloads a web order with its customer, one uploads
 * a discount scheme whose description ends in a backslash, and one reads the operator's override
 * date file.
 */
package co.obvanex.interconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;

import org.junit.BeforeClass;
import org.junit.Test;

import co.obvanex.testsupport.TestWorkDir;

/**
 * The interconnect's web sync between the till's Firebird database and the web shop's MariaDB
 * database ic_web_t, which the website row names and ic.ini's website id, user and password open.
 */
public class DownloaderTest {

	static final String WEB_DB = "ic_web_t";
	static SiteConnect sc;

	@BeforeClass
	public static void start() throws Exception {
		TestWorkDir.createMysql(WEB_DB);
		TillDir.write(TestWorkDir.createFirebird("IR"), "DEMO", "WI=1", "UI=obvanex", "UP=obvanex");
		sc = new SiteConnect(false, null);
		sc.open();
		// Committed so the sync sees website 1 pointing at the local web database.
		sc.connLocal.createStatement().executeUpdate("update website set db_ip_address = 'localhost', db_name = '" + WEB_DB + "' where website_id = 1");
		sc.connLocal.commit();
	}

	@Test
	public void aWebOrderComesDownWithItsCustomer() throws Exception {
		// The web rows are written on a separate connection that is closed before the sync runs.
		try (Connection web = DriverManager.getConnection("jdbc:mysql://localhost/" + WEB_DB, "obvanex", "obvanex")) {
			Statement stmt = web.createStatement();
			stmt.executeUpdate("insert into customer (customer_id, name, email_address) values (40, 'Web Shopper', 'shopper@example.org')");
			// object_id 40 ties the order to the customer inserted above; the till-side join below
			// relies on the same link.
			stmt.executeUpdate("insert into transaction_hdr (transaction_id, transaction_date, till_id, object_id, total, transaction_type_domain_id)"
					+ " values (80, now(), 10, 40, 19.99, 1030)");
		}

		sc.webSync();

		ResultSet rs = sc.connLocal.createStatement().executeQuery("select c.name, t.total from transaction_hdr t join customer c on c.customer_id = t.object_id"
				+ " where c.email_address = 'shopper@example.org'");
		assertTrue(rs.next());
		assertEquals("Web Shopper", rs.getString(1));
		assertEquals(19.99, rs.getDouble(2), 0.001);
		try (Connection web = DriverManager.getConnection("jdbc:mysql://localhost/" + WEB_DB, "obvanex", "obvanex")) {
			// The download is also expected to leave the web row with a positive
			// master_transaction_id.
			rs = web.createStatement().executeQuery("select master_transaction_id from transaction_hdr where transaction_id = 80");
			assertTrue(rs.next());
			assertTrue(rs.getInt(1) > 0);
		}
	}

	@Test
	public void aTillSchemeNamedWithABackslashGoesUpUnchanged() throws Exception {
		// The Java literal gives a single trailing backslash. MySQL by default reads a backslash
		// in a quoted string as an escape, so the check shows the value arrives on the web side
		// intact.
		sc.connLocal.createStatement().executeUpdate("insert into discount_scheme (discount_scheme_id, description, activation_type_domain_id, updated_on)"
				+ " values (9001, 'Staff \\', 1093, current_timestamp)");
		sc.connLocal.commit();

		sc.webSync();

		try (Connection web = DriverManager.getConnection("jdbc:mysql://localhost/" + WEB_DB, "obvanex", "obvanex")) {
			ResultSet rs = web.createStatement().executeQuery("select description from discount_scheme where discount_scheme_id = 9001");
			assertTrue(rs.next());
			assertEquals("Staff \\", rs.getString(1));
		}
	}

	@Test
	public void theOperatorsOverrideDateFileIsRead() throws Exception {
		File file = new File("forceWebSyncUploadFromDate.ini");
		// The file is read day first as dd/MM/yyyy and compared as milliseconds parsed in the
		// default time zone.
		Files.write(file.toPath(), "01/02/2020".getBytes());
		try {
			assertEquals(new SimpleDateFormat("dd/MM/yyyy").parse("01/02/2020").getTime(), Downloader.getForcedOverrideDate().getTime());
		} finally {
			// Removed in finally so the file does not stay in the working directory for the other
			// tests.
			file.delete();
		}
	}
}
