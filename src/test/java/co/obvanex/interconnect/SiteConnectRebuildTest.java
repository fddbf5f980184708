/*
 * Checks that the till's database is rebuilt from the host's backup, fetched over FTP, both when
 * the till starts with none and when the host reports it out of sync, and that a failed rebuild
 * does not block the next sync. Class setup starts the SOAP host and an embedded Apache FtpServer
 * on a free port serving the parent of the working directory. It then adds a customer on the host,
 * writes settings that allow local database creation, deletes IR.fdb and opens SiteConnect. The
 * tests share that SiteConnect and its connections.
 */
package co.obvanex.interconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Collections;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.BeforeClass;
import org.junit.Test;

import co.obvanex.model.dataexchange.service.InterconnectOutSyncException;
import co.obvanex.testsupport.SoapHost;

/**
 * The till's database built from a backup of its hosted database: the host SOAPCO.fdb in the
 * folder work of the host's FTP server (its home the folder above, cred.ini RemoteRoot and
 * RemoteLocation naming it, FtpHost its port), backed up by the host's Firebird, fetched over FTP and restored with
 * gbak, when the till has no database or the host finds it out of sync.
 */
public class SiteConnectRebuildTest {

	static SiteConnect sc;
	static int ftpPort;

	@BeforeClass
	public static void start() throws Exception {
		String url = SoapHost.start("");
		System.setProperty("ir.ws.sync.url", url + "/axis2/services/IRInterconnectWebservice");
		File work = new File("").getAbsoluteFile();
		new File(work, "_compressor").mkdir();
		FtpServerFactory ftp = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		// Port 0 lets the listener bind any free port; the port actually bound is read back after
		// start and written into cred.ini.
		listener.setPort(0);
		Listener ftpListener = listener.createListener();
		ftp.addListener("default", ftpListener);
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser user = new BaseUser();
		user.setName("obvanex");
		user.setPassword("obvanex");
		// With the home at the parent, RemoteLocation of a slash and the working folder's name
		// reaches the working directory.
		user.setHomeDirectory(work.getParent());
		user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		users.save(user);
		ftp.setUserManager(users);
		ftp.createServer().start();
		ftpPort = ftpListener.getPort();

		try (Connection host = SoapHost.hostDb()) {
			// This customer exists only on the host, so finding it on the till proves the till's
			// data came from the host's backup.
			host.createStatement().executeUpdate("insert into customer (customer_id, name) values (700, 'Host Customer')");
		}
		TillDir.write(new File(work, "IR.fdb"), SoapHost.COMPANY, "AllowLocalDatabaseCreation=Y");
		TillDir.cred("RemoteRoot=" + work.getParent(), "RemoteLocation=/" + work.getName(), "FtpHost=localhost:" + ftpListener.getPort());
		// Deleted after the settings are written and before open, so SiteConnect finds no local
		// database and, with creation allowed, has to build one.
		new File("IR.fdb").delete();
		sc = new SiteConnect(false, null);
		sc.open();
	}

	@Test
	public void aTillWithoutDatabaseGetsItFromTheHostsBackup() throws Exception {
		assertEquals("Host Customer", value(sc.connLocal, "select name from customer where customer_id = 700"));
		try (Connection host = SoapHost.hostDb()) {
			// After the build, the host's status-1 log header for site 11 is expected to count up
			// to its highest transaction_log_id.
			assertEquals(value(host, "select max(transaction_log_id) from transaction_log"),
					value(host, "select log_count from transaction_log_hdr where site_id = 11 and type_id = 1 and status = 1"));
		}
	}

	@Test
	public void aTillTheHostFindsOutOfSyncIsRebuilt() throws Exception {
		// This customer exists only on the till; its absence after the rebuild shows local data
		// was replaced, not merged.
		sc.connLocal.createStatement().executeUpdate("insert into customer (customer_id, name) values (701, 'Lost Customer')");
		sc.connLocal.commit();
		try (Connection host = SoapHost.hostDb()) {
			// Moving log_count far past the till's position makes the host treat the till as out
			// of sync.
			host.createStatement().executeUpdate("update transaction_log_hdr set log_count = 999999 where site_id = 11 and type_id = 1");
		}
		sc.syncManager.setConfig(sc.config);
		sc.syncManager.connect(11);
		try {
			// A direct download first confirms the host now raises InterconnectOutSyncException,
			// before the rebuild path is run.
			sc.syncManager.download(sc.connLocal, 11, 1, false);
			fail("out of sync");
		} catch (InterconnectOutSyncException expected) {
		}

		// With resyncRequested set, performSync rebuilds the database from the backup.
		sc.resyncRequested = true;
		sc.performSync("configuration.tex", "", false, null, null);
		assertFalse(sc.connLocal.createStatement().executeQuery("select 1 from customer where customer_id = 701").next());
		assertEquals("Host Customer", value(sc.connLocal, "select name from customer where customer_id = 700"));
	}

	@Test
	public void aRebuildThatFailsLeavesTheNextSyncConnected() throws Exception {
		// Nothing listens on port 1, so fetching the backup fails; the real port is written back
		// in finally so the next sync can reach the server.
		TillDir.cred("FtpHost=localhost:1");
		sc.resyncRequested = true;
		try {
			sc.performSync("configuration.tex", "", false, null, null);
			fail("no FTP server on port 1");
		} catch (Exception expected) {
		} finally {
			TillDir.cred("FtpHost=localhost:" + ftpPort);
		}

		// This later sync is expected to succeed and leave both connLocal and the persistence
		// manager's connection reading the host's data.
		sc.performSync("configuration.tex", "", false, null, null);
		assertEquals("Host Customer", value(sc.connLocal, "select name from customer where customer_id = 700"));
		assertEquals("Host Customer", value(sc.pm.getConnection(), "select name from customer where customer_id = 700"));
	}

	private static String value(Connection conn, String sql) throws Exception {
		ResultSet rs = conn.createStatement().executeQuery(sql);
		// The query is the assertion message, so a missing row names the query that found nothing.
		assertTrue(sql, rs.next());
		return rs.getString(1);
	}
}
