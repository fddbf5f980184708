/*
 * Opens one in-process SiteConnect on the till's database, with system properties pointing the
 * Sync service and the live and mirror database hosts at this machine. The first test makes one
 * article's till and host prices differ. It then checks that the full audit's price check reports
 * the host price and stores it locally. The second test first runs a whole performSync, which
 * moves nothing. It then calls upload and download directly and checks that a sale reaches the
 * host and a host price change reaches the till.
 */
package co.obvanex.interconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

import co.obvanex.testsupport.SoapHost;
import co.obvanex.testsupport.TestWorkDir;

/**
 * A till's sync with its hosted database through the Sync service: the host SOAPCO.fdb served by
 * the webapp in Jetty (DbHost localhost), the till's own IR.fdb. This machine holds no licence for
 * the sync features, so the cycle runs through the gate once to see it refused and then calls the
 * jobs the gate guards, as performSync does.
 */
public class SiteConnectSyncTest {

	/**
	 * Shared by both tests and opened once, so whatever one test commits stays in place for the
	 * other.
	 */
	static SiteConnect sc;

	@BeforeClass
	public static void start() throws Exception {
		String url = SoapHost.start("");
		// Set before SiteConnect below is constructed and opened.
		System.setProperty("ir.ws.sync.url", url + "/axis2/services/IRInterconnectWebservice");
		System.setProperty("ir.ws.fb.live", "localhost");
		System.setProperty("ir.ws.fb.mirror", "127.0.0.1");
		TillDir.write(TestWorkDir.createFirebird("IR"), SoapHost.COMPANY);
		sc = new SiteConnect(false, null);
		sc.open();
	}

	@Test
	public void theDailyAuditsPriceCheckTakesTheHostsPrice() throws Exception {
		sc.connLocal.createStatement().executeUpdate("update vendor_article set price = 1.5 where vendor_article_id = 2");
		// The till's price is committed before the host's is changed, so the 2.5 read back
		// afterwards can only have come from the host.
		sc.connLocal.commit();
		try (Connection host = SoapHost.hostDb()) {
			host.createStatement().executeUpdate("update vendor_article set price = 2.5 where vendor_article_id = 2");
		}
		// The audit helper needs a connected sync manager: the config is set before connect, and
		// the helper then takes its web service client and host URL from the manager.
		sc.syncManager.setConfig(sc.config);
		sc.syncManager.connect(11);
		SiteConnectFullAuditHelper audit = new SiteConnectFullAuditHelper(sc, 11, sc.syncManager.interconnectWS, sc.syncManager.getDbHostUrl());
		audit.setConfig(sc.config);
		assertTrue(audit.priceAccuracyCheck(true).contains("2.5"));
		ResultSet rs = sc.connLocal.createStatement().executeQuery("select price from vendor_article where vendor_article_id = 2");
		assertTrue(rs.next());
		assertEquals(2.5, rs.getDouble(1), 0.001);
	}

	@Test
	public void aSaleGoesUpToTheHostAndAHostPriceChangeComesDown() throws Exception {
		Statement local = sc.connLocal.createStatement();
		local.executeUpdate("insert into transaction_hdr (transaction_id, till_id, transaction_date, total, transaction_type_domain_id)"
				+ " values (5001, 11, CURRENT_TIMESTAMP, 12.5, 1030)");
		sc.connLocal.commit();
		try (Connection host = SoapHost.hostDb()) {
			host.createStatement().executeUpdate("update vendor_article set price = 9.99 where vendor_article_id = 6");
		}

		// The host check below holds only because this cycle stops at the gate before any upload.
		sc.performSync("configuration.tex", "", false, null, null);
		try (Connection host = SoapHost.hostDb()) {
			assertFalse(host.createStatement().executeQuery("select 1 from transaction_hdr where transaction_id = 5001").next());
		}

		sc.syncManager.connect(11);
		// Does directly what the gate prevented, in the same order: upload to the host first, then
		// download from it.
		sc.upload(11, 1, -1);
		sc.syncManager.download(sc.connLocal, 11, 1, false);

		try (Connection host = SoapHost.hostDb()) {
			ResultSet rs = host.createStatement().executeQuery("select total from transaction_hdr where transaction_id = 5001");
			assertTrue(rs.next());
			assertEquals(12.5, rs.getDouble(1), 0.001);
		}
		ResultSet rs = local.executeQuery("select price from vendor_article where vendor_article_id = 6");
		assertTrue(rs.next());
		assertEquals(9.99, rs.getDouble(1), 0.001);
		// what came down is not sent back up
		rs = local.executeQuery("select count(*) from transaction_log tl where not exists (select 1 from transaction_log_actioned tla"
				+ " where tla.transaction_log_id = tl.transaction_log_id and tla.site_id = 11)");
		assertTrue(rs.next());
		assertEquals(0, rs.getInt(1));
	}
}
