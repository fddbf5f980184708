/*
 * Starts a host through SoapHost with one block-list line in a file and three in its database,
 * then calls the Sync service through the generated stub. Each test follows the interconnect's
 * order: a prepare or upload call queues work, and the matching result call is polled through
 * await until it stops giving null or −1. The tests share one stub and the TILL1 rows on the host,
 * so the download test acknowledges what it fetched before checking that it is gone.
 */
package co.obvanex.model.dataexchange.service.interconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

import co.obvanex.model.dataexchange.service.task.interconnect.xsd.DownloadDataEntity;
import co.obvanex.testsupport.SoapHost;

/**
 * The interconnect Sync service deployed on Axis2 in the webapp, called over HTTP through the
 * client stub in the order the interconnect calls it: sync parameters, upload, download and its
 * acknowledgement, each queued on the TaskManager and its result fetched until it is ready.
 */
public class SyncServiceTest {

	/**
	 * The company SoapHost gives a host database; other company names below hit the block list or
	 * the missing-database path.
	 */
	private static final String CO = SoapHost.COMPANY;
	private static IRInterconnectWebserviceStub sync;

	@BeforeClass
	public static void start() throws Exception {
		// FILEBLOCKED is blocked by the file line, DBBLOCKED is blocked for ALL tills with TILL2
		// allowed, and CLOSEDCO is marked CLOSED.
		String url = SoapHost.start("FILEBLOCKED:ALL:BLOCK\n",
				"insert into blocklist values ('DBBLOCKED', 'ALL', 'BLOCK')",
				"insert into blocklist values ('DBBLOCKED', 'TILL2', 'ALLOW')",
				"insert into blocklist values ('CLOSEDCO', 'ALL', 'CLOSED')");
		sync = new IRInterconnectWebserviceStub(url + "/axis2/services/IRInterconnectWebservice");
	}

	@Test
	public void uploadAppliesTheTillsSqlToTheHostDatabase() throws Exception {
		assertTrue(sync.getSyncParametersPrepare(CO, "TILL1", 11, "localhost", 512, "3.0"));
		String[] parameters = await(() -> sync.getSyncParameters(CO, "TILL1", "localhost"));
		// Before any upload the fourth parameter is 1.
		assertEquals("1", parameters[3]);
		// Profile "41" becomes the till's profile_domain_id, and the 57 that ends the last entry
		// is what isUploadCompleted2 reports back.
		sync.upload2(CO, "TILL1", "localhost", "41",
				new String[] {"insert into customer (customer_id, name) values (900, 'Upload')", "$T$11:57"}, null, "Cp1252", "3.0");
		assertEquals(57, (int) await(() -> {
			// −1 means not finished; mapping it to null keeps await polling.
			int uploadedTo = sync.isUploadCompleted2(CO, "TILL1", "localhost");
			return uploadedTo == -1 ? null : uploadedTo;
		}));
		try (Connection c = SoapHost.hostDb()) {
			ResultSet rs = c.createStatement().executeQuery("select name from customer where customer_id = 900");
			assertTrue(rs.next());
			assertEquals("Upload", rs.getString(1));
			rs = c.createStatement().executeQuery("select profile_domain_id from till where till_name = 'TILL1'");
			assertTrue(rs.next());
			assertEquals(41, rs.getInt(1));
		}
		sync.getSyncParametersPrepare(CO, "TILL1", 11, "localhost", 512, "3.0");
		// The fourth parameter moves on to 58, one past the 57 last uploaded.
		assertEquals("58", await(() -> sync.getSyncParameters(CO, "TILL1", "localhost"))[3]);
	}

	@Test
	public void downloadHandsTheHostsChangesToTheTillUntilItAcknowledgesThem() throws Exception {
		sync.getSyncParametersPrepare(CO, "TILL1", 11, "localhost", 512, "3.0");
		await(() -> sync.getSyncParameters(CO, "TILL1", "localhost"));
		try (Connection c = SoapHost.hostDb()) {
			// Written straight into the host database so the next download picks it up as a host
			// change.
			c.createStatement().executeUpdate("insert into customer (customer_id, name) values (901, 'Download')");
		}
		DownloadDataEntity data = download();
		// The download carries generated SQL with upper-case table and column names and the new
		// row's values.
		assertTrue(Arrays.toString(data.getSqls()).contains("insert into CUSTOMER (CUSTOMER_ID,NAME,"));
		assertTrue(Arrays.toString(data.getSqls()).contains("(901,'Download',"));

		// Acknowledges the transaction log ids of that download, after which a fresh download must
		// leave the row out.
		sync.updateHostTransactionLogActionedForDownload(CO, "TILL1", 11, data.getTransactionLogIds(), null, "localhost", "3.0");
		// False is turned into null so await waits until the acknowledgement reports done.
		await(() -> sync.isUpdateHostTransactionLogActionedForDownloadCompleted(CO, "TILL1", "localhost") ? true : null);
		assertFalse(Arrays.toString(download().getSqls()).contains("'Download'"));
	}

	@Test
	public void blockListKeepsACompanysTillsFromSyncingUnlessAllowed() throws Exception {
		for (String[] till : new String[][] {{"FILEBLOCKED", "TILL1"}, {"DBBLOCKED", "TILL1"}}) {
			try {
				// Both companies throw at prepare, one through the file line and one through the
				// database line.
				sync.getSyncParametersPrepare(till[0], till[1], 11, "localhost", 512, "3.0");
				fail(till[0] + " is blocked");
			} catch (IRInterconnectWebserviceBlockListExceptionException expected) {
			}
		}
		// TILL2's ALLOW line lets it through despite the company-wide BLOCK, and its instructions
		// hold both lines.
		assertTrue(sync.getSyncParametersPrepare("DBBLOCKED", "TILL2", 11, "localhost", 512, "3.0"));
		String[] instructions = sync.getBlockListInstructions("DBBLOCKED", "TILL2");
		// Sorted so the check does not depend on the order the service returns.
		Arrays.sort(instructions);
		assertEquals(Arrays.asList("ALLOW", "BLOCK"), Arrays.asList(instructions));
	}

	@Test
	public void aCompanysBlockListLinesLeaveACompanyWhoseNameEndsItsNameAlone() throws Exception {
		// BLOCKED ends both FILEBLOCKED and DBBLOCKED, yet its prepare succeeds, so lines match on
		// the whole company name.
		assertTrue(sync.getSyncParametersPrepare("BLOCKED", "TILL1", 11, "localhost", 512, "3.0"));
	}

	@Test
	public void theServiceRunsTasksAgainAfterItIsStoppedAndStarted() throws Exception {
		SyncServiceLifeCycle lifeCycle = new SyncServiceLifeCycle();
		// Stopped and started with null contexts; the prepare and awaited result that follow show
		// tasks run again.
		lifeCycle.shutDown(null, null);
		lifeCycle.startUp(null, null);
		assertTrue(sync.getSyncParametersPrepare(CO, "TILL1", 11, "localhost", 512, "3.0"));
		await(() -> sync.getSyncParameters(CO, "TILL1", "localhost"));
	}

	@Test
	public void aCompanyWithoutHostDatabaseOrWithItsAccountClosedGetsHostDatabaseNotExist() throws Exception {
		// The upload call itself returns normally; the missing database surfaces from the polled
		// result.
		sync.upload2("NOSUCHCO", "TILL1", "localhost", "41", new String[] {"delete from customer where customer_id = 1"}, null, "Cp1252", "3.0");
		try {
			await(() -> sync.isUploadCompleted2("NOSUCHCO", "TILL1", "localhost") == -1 ? null : true);
			fail("no host database");
		} catch (IRInterconnectWebserviceHostDatabaseNotExistExceptionException expected) {
		}
		// For a closed account the error comes on the first fetch, without polling.
		sync.prepareDownloadContent2("CLOSEDCO", "TILL1", 11, 0, 512, "localhost", "Cp1252", false, "3.0");
		try {
			sync.getDownloadData2("CLOSEDCO", "TILL1", "localhost");
			fail("account closed");
		} catch (IRInterconnectWebserviceHostDatabaseNotExistExceptionException expected) {
		}
	}

	private static DownloadDataEntity download() throws Exception {
		// Each call prepares afresh, so the data reflects what the host holds for TILL1 at that
		// moment.
		sync.prepareDownloadContent2(CO, "TILL1", 11, 0, 512, "localhost", "Cp1252", false, "3.0");
		return await(() -> sync.getDownloadData2(CO, "TILL1", "localhost"));
	}

	/** Asks until the task's result is there, as the interconnect does. */
	private static <T> T await(Callable<T> result) throws Exception {
		// 150 tries 200 ms apart, about 30 seconds, before the test fails.
		for (int i = 0; i < 150; i++) {
			T value = result.call();
			if (value != null) {
				return value;
			}
			Thread.sleep(200);
		}
		throw new AssertionError("the task did not finish");
	}
}
