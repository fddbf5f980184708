/*
 * Builds a till folder with its own Firebird database, the example configuration and a cred.ini
 * whose remote root and location point back at the working directory. It publishes one build, a
 * manifest plus a zip holding one SQL script and one file, on an embedded Apache FtpServer.
 * SystemUpgradeUtils then runs in a separate JVM in the till folder, with a hosts file that
 * resolves the update server to this machine. The test polls the run's error log for the success
 * line, stops the run, and checks both databases and the installed files. A second test passes one
 * script statement straight to executeSQLStatements.
 */
package co.obvanex.interconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.Test;

import co.obvanex.testsupport.TestWorkDir;

/**
 * The software upgrade as the interconnect starts it (sysupd SC), in a program of its own: the
 * build named by _build/manifest.mf on the update server's FTP (updates.vendor.example pointed at
 * this machine, the cred.ini user) is downloaded, its SQL scripts run on the till's database and
 * on the company's host database, and its files land in the working directory.
 */
public class SystemUpgradeUtilsTest {

	@Test
	public void aNewBuildOnTheUpdateServerIsInstalled() throws Exception {
		// The absolute working directory; its parent and its name become cred.ini's remote root
		// and remote location below.
		File work = new File("").getAbsoluteFile();
		File till = new File(work, "upgrade");
		FileUtils.deleteDirectory(till);
		till.mkdirs();
		// The till database is upgrade.fdb in the working directory, not in the till folder, which
		// is where the final check opens it.
		TestWorkDir.writeSettings(TestWorkDir.createFirebird("upgrade"));
		File host = TestWorkDir.createFirebird("DEMO"); // the company of example/configuration.tex
		// The child process runs in the till folder, so the settings are moved there; the working
		// directory is left without them.
		Files.move(new File("configuration.tex").toPath(), new File(till, "configuration.tex").toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Multiline mode lets ^ and $ match at each line, so only the RemoteRoot and
		// RemoteLocation lines are replaced, each as a whole line.
		String cred = new String(Files.readAllBytes(new File("cred.ini").toPath()), StandardCharsets.UTF_8)
				.replaceFirst("(?m)^RemoteRoot=.*$", "RemoteRoot=" + work.getParent()).replaceFirst("(?m)^RemoteLocation=.*$", "RemoteLocation=/" + work.getName());
		Files.write(new File(till, "cred.ini").toPath(), cred.getBytes(StandardCharsets.UTF_8));

		File builds = new File(work, "updates/_build");
		FileUtils.deleteDirectory(builds.getParentFile());
		builds.mkdirs();
		// Build number and description, comma-separated; both reappear in system_upgrade and in
		// the manifest copied to the till.
		Files.write(new File(builds, "manifest.mf").toPath(), "909,5.22.00".getBytes(StandardCharsets.UTF_8));
		// The zip is named after the build number. Its script sits under _upgradeScripts and ends
		// with COMMIT, and the text file at the zip root is expected to land in the till folder.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(builds, "909.zip")))) {
			zip.putNextEntry(new ZipEntry("_upgradeScripts/SQL_0909_domain.sql"));
			zip.write("INSERT INTO domain_data (domain_id, domain_description) VALUES (90901, 'Build 909');\nCOMMIT;\n".getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("readme909.txt"));
			zip.write("5.22.00".getBytes(StandardCharsets.UTF_8));
		}
		// The FTP home is the updates folder, so _build/manifest.mf lies directly below the login
		// root.
		FtpServer ftp = ftpServer(builds.getParentFile());
		File hosts = new File(till, "hosts");
		Files.write(hosts.toPath(), "127.0.0.1 updates.vendor.example\n127.0.0.1 localhost\n".getBytes(StandardCharsets.UTF_8));
		Process sysupd = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djdk.net.hosts.file=" + hosts,
				"-cp", System.getProperty("java.class.path"), SystemUpgradeUtils.class.getName(), "SC").directory(till).inheritIO().start();
		try {
			// it ends on its success message, which waits for OK
			File log = new File(till, "tillerror.log");
			// Gives up after 240 half-second polls, about two minutes, or stops earlier when the
			// process exits or its log reaches the success line; nothing is asserted here, the
			// checks below decide.
			for (int i = 0; i < 240 && sysupd.isAlive() && !(log.exists() && FileUtils.readFileToString(log, "UTF-8").contains("performUpgrade 330")); i++)
				Thread.sleep(500);
		} finally {
			sysupd.destroy();
			ftp.stop();
		}

		// The till database and the company's host database must both have run the script and
		// recorded it: the script name under build 0 and the build description under 909.
		for (File db : new File[] {new File("upgrade.fdb").getAbsoluteFile(), host}) {
			try (Connection conn = DriverManager.getConnection("jdbc:firebirdsql:localhost/3050:" + db, "SYSDBA", "masterkey")) {
				assertEquals("Build 909", value(conn, "select domain_description from domain_data where domain_id = 90901"));
				assertEquals("SQL_0909_domain.sql", value(conn, "select script_name from system_upgrade where build_no = 0"));
				assertEquals("5.22.00", value(conn, "select build_description from system_upgrade where build_no = 909"));
			}
		}
		assertEquals("5.22.00", FileUtils.readFileToString(new File(till, "readme909.txt"), "UTF-8"));
		// The manifest must also be copied into the till folder; it is trimmed before comparing.
		assertEquals("909,5.22.00", FileUtils.readFileToString(new File(till, "manifest.mf"), "UTF-8").trim());
	}

	@Test
	public void aScriptStatementThatMentionsCommitIsRun() throws Exception {
		File db = TestWorkDir.createFirebird("upgradecommit");
		try (Connection conn = DriverManager.getConnection("jdbc:firebirdsql:localhost/3050:" + db, "SYSDBA", "masterkey")) {
			conn.setAutoCommit(false);
			// The value 'Committed' contains the word commit inside a string literal, yet the
			// statement must still run as an insert and report success.
			assertTrue(SystemUpgradeUtils.executeSQLStatements(conn, new BufferedReader(new StringReader(
					"INSERT INTO domain_data (domain_id, domain_description) VALUES (90902, 'Committed');\n")), false, true));
			conn.commit();
			assertEquals("Committed", value(conn, "select domain_description from domain_data where domain_id = 90902"));
		}
	}

	private static FtpServer ftpServer(File home) throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setPort(21); // the upgrade connects to the FTP port
		factory.addListener("default", listener.createListener());
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser user = new BaseUser();
		user.setName("obvanex");
		user.setPassword("obvanex");
		user.setHomeDirectory(home.getPath());
		// WritePermission lets the FTP user write as well as read in its home.
		user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		users.save(user);
		factory.setUserManager(users);
		FtpServer server = factory.createServer();
		server.start();
		return server;
	}

	/**
	 * Returns the first column of the first row, and fails with the query as its message when
	 * there is no row.
	 */
	private static String value(Connection conn, String sql) throws Exception {
		ResultSet rs = conn.createStatement().executeQuery(sql);
		assertTrue(sql, rs.next());
		return rs.getString(1);
	}
}
