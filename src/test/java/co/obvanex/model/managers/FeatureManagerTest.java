package co.obvanex.model.managers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;

import org.junit.BeforeClass;
import org.junit.Test;

import co.obvanex.persistence.PersistenceManager;
import co.obvanex.testsupport.TestWorkDir;

/**
 * Feature flags and price permissions of a branch till (TILL1 of the shop, site 11, a branch that
 * syncs with a central server) on a database that holds no licence for this machine.
 */
public class FeatureManagerTest {

	static PersistenceManager pm;

	@BeforeClass
	public static void start() throws Exception {
		pm = TestWorkDir.startLocal("features");
		Connection conn = pm.getConnection();
		conn.createStatement().executeUpdate("update site set sync_level = 2 where site_id = 11");
		// a feature code written as it reads, not encoded for this machine's board
		conn.createStatement().executeUpdate("insert into system_code (system_code_id, site_id, till_id, code_type_id, access_type_id, code1)"
				+ " values (1, -1, -1, 1, 1, '" + FeatureManager.ALLOW_DISCOUNT_V2 + "')");
		conn.commit();
		pm.setTillId(11);
		pm.setSiteId(11);
	}

	@Test
	public void featuresStayOffWithoutACodeForThisMachineWhileTheTillAndBackOfficeRun() {
		assertFalse(FeatureManager.allowDiscountV2(pm));
		assertFalse(FeatureManager.allowCompoundArticles(pm));
		assertFalse(FeatureManager.allowPriceChange(pm));
		assertFalse(FeatureManager.allowMultichannelAmazon(pm));
		assertTrue(FeatureManager.allowTill(pm));
		assertTrue(FeatureManager.allowBackOffice(pm));
	}

	@Test
	public void aBranchKeepsCentralPriceWorkButEditsMasterPricesWhilePriceChangeIsOff() throws Exception {
		assertFalse(ConnectSecurityManager.allowMassPriceChanger(pm));
		assertFalse(ConnectSecurityManager.allowRemovalOfLocalPriceOverride(pm));
		assertFalse(ConnectSecurityManager.showAllPricesOnPriceFrame(pm));
		assertTrue(ConnectSecurityManager.allowMasterPriceEdit(pm));
		assertTrue(ConnectSecurityManager.allowMasterPriceEdit(pm.getConnection(), "TILL1"));
	}
}
