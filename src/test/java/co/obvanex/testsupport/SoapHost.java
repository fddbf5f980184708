/*
 * Builds a fresh host for the web services webapp and starts it in Jetty on a free port. start
 * recreates the Firebird company database and the MariaDB web database, then drops, recreates and
 * loads the config database from the shipped script followed by the caller's rows. It replaces the
 * copy of src/main/webapp in the working directory, points its database.xml at the web database
 * and writes the block list file. It then sets the system properties that lead the services to
 * these files and databases, before starting the server. mysql and hostDb open connections to the
 * same databases so tests can seed or check rows.
 */
package co.obvanex.testsupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The webapp in Jetty on an ephemeral port, as the web services host runs it: a copy of
 * src/main/webapp in work/webapp, the interconnect host's company database work/SOAPCO.fdb, the
 * MariaDB web database soap_web_* and config database soap_config_*, and the settings pointing the
 * services at them.
 */
public final class SoapHost {

	/**
	 * Names the Firebird file start creates, COMPANY.fdb in the working directory; hostDb and
	 * ws.store.db.url both open that same file.
	 */
	public static final String COMPANY = "SOAPCO";
	/** Named after the checkout too, since MariaDB's names are shared by every checkout on the machine. */
	private static final String CHECKOUT = Integer.toHexString(TestWorkDir.PROJECT.getAbsolutePath().hashCode());
	/**
	 * Integer.toHexString prints a negative hash as its unsigned two's complement, so the suffix
	 * is 1 to 8 hex digits with no minus sign and can be used in an unquoted database name.
	 */
	public static final String CONFIG_DB = "soap_config_" + CHECKOUT;
	public static final String WEB_DB = "soap_web_" + CHECKOUT;

	/**
	 * Set by start and read only there, to learn the port the connector bound.
	 */
	private static Server server;

	private SoapHost() {
	}

	/** Creates the databases, runs config rows on the config database, writes the block list file, starts the webapp; returns its base URL. */
	public static String start(String blockList, String... configRows) throws Exception {
		// Created in the current directory, which is the folder that ir.ws.hostdb.dir and
		// ws.store.db.url point at below.
		TestWorkDir.createFirebird(COMPANY);
		TestWorkDir.createMysql(WEB_DB);
		try (Connection c = mysql(WEB_DB)) {
			// The update has no where clause, so every website row names this database and the
			// demo payment provider.
			c.createStatement().executeUpdate("update website set db_name = '" + WEB_DB + "', epayment_services_provider = 'demo'");
		}
		// An empty name gives a URL with no default schema, which is needed because CONFIG_DB is
		// dropped while connected.
		try (Connection c = mysql("")) {
			c.createStatement().executeUpdate("DROP DATABASE IF EXISTS " + CONFIG_DB);
			c.createStatement().executeUpdate("CREATE DATABASE " + CONFIG_DB);
		}
		try (Connection c = mysql(CONFIG_DB)) {
			// The shipped script is sent as one statement string, and the caller's rows run after
			// it so they can use its tables.
			c.createStatement().executeUpdate(new String(Files.readAllBytes(new File(TestWorkDir.DB_SCRIPTS,
					"mysql/interconnect-config.sql").toPath()), StandardCharsets.UTF_8));
			for (String row : configRows) {
				c.createStatement().executeUpdate(row);
			}
		}
		File work = new File("").getAbsoluteFile();
		File webapp = new File(work, "webapp");
		if (webapp.exists()) {
			// Reverse order puts each entry before its parent folder, so each folder is already
			// empty when it is deleted.
			try (Stream<Path> paths = Files.walk(webapp.toPath())) {
				paths.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
		copy(new File(TestWorkDir.PROJECT, "src/main/webapp").toPath(), webapp.toPath());
		Path settings = new File(webapp, "database.xml").toPath();
		// Only the "/obvanex_web?" part of the URL is replaced, so the host and the options after
		// "?" stay as shipped.
		Files.write(settings, new String(Files.readAllBytes(settings), StandardCharsets.UTF_8).replace("/obvanex_web?", "/" + WEB_DB + "?")
				.getBytes(StandardCharsets.UTF_8));
		File blockListFile = new File(work, "block_list.txt");
		Files.write(blockListFile.toPath(), blockList.getBytes(StandardCharsets.UTF_8));

		// All of these are set before server.start, so the webapp sees them while it starts.
		System.setProperty("ir.ws.root", webapp.getPath());
		System.setProperty("ir.ws.configdb.url", "jdbc:mysql://localhost/" + CONFIG_DB);
		System.setProperty("ir.ws.configdb.user", "obvanex");
		System.setProperty("ir.ws.configdb.password", "obvanex");
		System.setProperty("ir.ws.blocklist.url", blockListFile.toURI().toString());
		System.setProperty("ir.ws.hostdb.dir", work.getPath() + "/");
		System.setProperty("ir.ws.hostdb.password", "masterkey");
		System.setProperty("ws.store.db.url", "jdbc:firebirdsql:localhost/3050:" + new File(work, COMPANY + ".fdb").getPath());
		System.setProperty("ws.store.db.password", "masterkey");

		// Port 0 lets the OS pick a free port, which is read back after start.
		server = new Server(0);
		WebAppContext context = new WebAppContext(webapp.getPath(), "/");
		// Classes are looked up in the test's class path first, so the webapp and the test share
		// one copy of each class.
		context.setParentLoaderPriority(true);
		// A failure in the webapp's startup is thrown from server.start, so start fails instead of
		// returning a URL to a broken app.
		context.setThrowUnavailableOnStartupException(true);
		server.setHandler(context);
		server.start();
		return "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	public static Connection mysql(String db) throws Exception {
		return DriverManager.getConnection("jdbc:mysql://localhost/" + db, "obvanex", "obvanex");
	}

	/**
	 * Loading FBDriver registers it with DriverManager; the relative file name resolves against
	 * the current directory, as in createFirebird.
	 */
	public static Connection hostDb() throws Exception {
		Class.forName("org.firebirdsql.jdbc.FBDriver");
		return DriverManager.getConnection("jdbc:firebirdsql:localhost/3050:" + new File(COMPANY + ".fdb").getAbsolutePath()
				+ "?encoding=WIN1252", "SYSDBA", "masterkey");
	}

	/**
	 * Files.walk lists each folder before its contents, so a target folder exists before any file
	 * is copied into it. The root relativizes to an empty path and so maps to "to" itself.
	 */
	private static void copy(Path from, Path to) throws Exception {
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
