package co.obvanex.testsupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import co.obvanex.persistence.PersistenceManager;

/**
 * The working directory a test runs in (surefire's workingDirectory, target/work): a company
 * database created from the shipped schema and the settings of example/ pointing at it, as a till
 * or back office finds them in its own directory.
 */
public final class TestWorkDir {

	public static final File PROJECT = new File(System.getProperty("project.dir", "../.."));
	public static final File DB_SCRIPTS = new File(PROJECT, "src/main/resources/db");

	private TestWorkDir() {
	}

	/** Creates work/&lt;name&gt;.fdb from the shipped Firebird schema, replacing an older copy. */
	public static File createFirebird(String name) throws Exception {
		File db = new File(name + ".fdb").getAbsoluteFile();
		Files.deleteIfExists(db.toPath());
		run(new File(DB_SCRIPTS, "create-firebird.sh").getPath(), db.getPath());
		return db;
	}

	/** Creates the MariaDB database name from the shipped MySQL schema, replacing an older copy. */
	public static void createMysql(String name) throws Exception {
		run("mysql", "-uobvanex", "-pobvanex", "-e", "DROP DATABASE IF EXISTS `" + name + "`");
		run(new File(DB_SCRIPTS, "create-mysql.sh").getPath(), name);
	}

	/** Writes configuration.tex, cred.ini and preferences.ini of example/ with the URL pointing at db. */
	public static void writeSettings(File db) throws Exception {
		String config = new String(Files.readAllBytes(new File(PROJECT, "example/configuration.tex").toPath()), StandardCharsets.UTF_8);
		config = config.replaceFirst("(<URL [^>]*value=\")[^\"]*",
				"$1jdbc:firebirdsql:localhost/3050:" + db.getPath() + "?encoding=WIN1252");
		Files.write(new File("configuration.tex").toPath(), config.getBytes(StandardCharsets.UTF_8));
		for (String f : new String[] {"cred.ini", "preferences.ini"}) {
			Files.copy(new File(PROJECT, "example/" + f).toPath(), new File(f).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		Files.deleteIfExists(new File("cred.raw").toPath());
	}

	/** Copies these files or folders of example/ (device settings, label formats ...) into the working directory. */
	public static void copyExample(String... paths) throws Exception {
		for (String path : paths) {
			java.nio.file.Path from = new File(PROJECT, "example/" + path).toPath();
			try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(from)) {
				for (java.nio.file.Path f : (Iterable<java.nio.file.Path>) files::iterator) {
					java.nio.file.Path to = new File(path).toPath().resolve(from.relativize(f).toString());
					if (Files.isDirectory(f))
						Files.createDirectories(to);
					else
						Files.copy(f, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/** A fresh database named name with the settings pointing at it, and the program's own PersistenceManager on it. */
	public static PersistenceManager startLocal(String name) throws Exception {
		writeSettings(createFirebird(name));
		return new PersistenceManager(true);
	}

	/**
	 * Starts a local SMTP server (GreenMail) and points MailHelper's JavaMail settings
	 * (mail.smtp.host/port, read when MailHelper loads) at it.
	 */
	public static GreenMail startMailServer() {
		GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort()).withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		smtp.start();
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", "" + smtp.getSmtp().getPort());
		// the test server's jars register their own mail handlers; the program sends through the javax ones
		MailcapCommandMap mailcap = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
		mailcap.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
		mailcap.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
		return smtp;
	}

	private static void run(String... command) throws Exception {
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(readAll(p), StandardCharsets.UTF_8);
		if (p.waitFor() != 0) {
			throw new IllegalStateException(String.join(" ", command) + " failed:\n" + out);
		}
	}

	private static byte[] readAll(Process p) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = p.getInputStream().read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
