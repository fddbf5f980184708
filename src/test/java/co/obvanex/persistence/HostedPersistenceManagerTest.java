/*
 * Checks persistence against a hosted MySQL database that TestWebSite.create builds for each test.
 * Rows added through the Vendor table class get consecutive generated keys. A commit makes them
 * visible to an independent JDBC connection and writes one commit row to transaction_log. A
 * connection closed behind the pool's back and then released must not use up a slot of the pool.
 */
package co.obvanex.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Hashtable;

import org.junit.Test;

import co.obvanex.model.website.TestWebSite;
import co.obvanex.model.website.WebSite;

public class HostedPersistenceManagerTest {

	@Test
	public void hostedManagerInsertsWithGeneratedKeysAndCommits() throws Exception {
		PersistenceManager pm = new PersistenceManager(TestWebSite.create("persist_host_t"));
		Hashtable row = new Hashtable();
		row.put(Vendor.VENDOR_DESCRIPTION, "'Hosted Supplies'");
		int first = pm.getVendor().add(row);
		int second = pm.getVendor().add(row);
		// New keys come after the default vendor's id.
		assertTrue(first > Vendor.DEFAULT_VENDOR_ID);
		// Adding the same Hashtable twice gives two rows whose keys differ by one, for example 5
		// then 6.
		assertEquals(first + 1, second);
		pm.commit();
		pm.releaseConnection();

		// A separate connection sees only committed rows, so this checks that commit reached the
		// database.
		try (Connection other = DriverManager.getConnection("jdbc:mysql://localhost/persist_host_t", "obvanex", "obvanex")) {
			ResultSet rs = other.createStatement().executeQuery("select vendor_description from vendor where vendor_id = " + second);
			assertTrue(rs.next());
			// The quotes around the value in the Hashtable are SQL literal quotes and are not
			// stored.
			assertEquals("Hosted Supplies", rs.getString(1));
			rs = other.createStatement().executeQuery("select count(*) from transaction_log where table_name = 'commit'");
			rs.next();
			// The single commit call above is expected to have written exactly one log row named
			// 'commit'.
			assertEquals(1, rs.getInt(1));
		}
	}

	/**
	 * The timeout ends the test if getConnection waits forever on a pool with no free slot.
	 */
	@Test(timeout = 60000)
	public void aConnectionFoundClosedInThePoolIsReplacedWithoutUsingUpThePool() throws Exception {
		WebSite site = TestWebSite.create("persist_pool_t"); // a pool of two connections
		Connection closed = site.getConnection();
		closed.close(); // as the server closes an idle one
		site.releaseConnection(closed);

		// With a pool of two, both calls return only if the closed connection was replaced rather
		// than kept as a used slot.
		assertNotNull(site.getConnection());
		assertNotNull(site.getConnection());
	}
}
