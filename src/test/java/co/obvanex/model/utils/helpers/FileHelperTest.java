package co.obvanex.model.utils.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import co.obvanex.persistence.PersistenceManager;
import co.obvanex.testsupport.TestWorkDir;
import co.obvanex.ui.till.PoSFrame;

public class FileHelperTest {

	private static PersistenceManager pm;

	@BeforeClass
	public static void start() throws Exception {
		// the back office works on IR.fdb of its working directory
		FileUtils.deleteDirectory(new File("_backup"));
		pm = TestWorkDir.startLocal("IR");
		Statement stmt = pm.getConnection().createStatement();
		stmt.executeUpdate("insert into vendor (vendor_id, vendor_code, vendor_description, vat_code_domain_id) values (2, 'ACME', 'Acme Supplies', 1061)");
		stmt.close();
		pm.commit();
	}

	private static File[] backups(final String suffix) {
		return new File("_backup").listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.matches("\\d{14}\\." + suffix);
			}
		});
	}

	@Test
	public void backupAndOptimiseRestoreTheDatabase() throws Exception {
		File fbk = new File("_backup/test.fbk").getAbsoluteFile();
		FileHelper.doBackup(null, fbk);
		assertTrue(fbk.exists());

		// optimising ends the program, so it runs as the back office would, in a program of its own
		Process optimise = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
				Optimise.class.getName()).inheritIO().start();
		assertEquals(0, optimise.waitFor());

		// the old database and its backup are kept, and IR.fdb is restored from that backup
		assertEquals(1, backups("FBK").length);
		assertEquals(1, backups("FDB").length);
		Connection conn = DriverManager.getConnection("jdbc:firebirdsql:localhost/3050:" + new File("IR.fdb").getAbsolutePath(), "SYSDBA", "masterkey");
		try {
			ResultSet rs = conn.createStatement().executeQuery("select vendor_description from vendor where vendor_id = 2");
			assertTrue(rs.next());
			assertEquals("Acme Supplies", rs.getString(1));
		} finally {
			conn.close();
		}
	}

	@Test
	public void filesAndArchivesThatDifferAreReportedAsDifferent() throws Exception {
		// two files that differ only in their last line
		File a = new File("compare_a.txt");
		File b = new File("compare_b.txt");
		Files.write(a.toPath(), "one\ntwo\n".getBytes());
		Files.write(b.toPath(), "one\nthree\n".getBytes());
		assertFalse(FileHelper.fileCompare(a, b));
		// the second archive holds a file the first lacks
		assertEquals(Arrays.asList("b.txt"), FileHelper.zipGetDifferences(zip("compare_a.zip", "a.txt"), zip("compare_b.zip", "a.txt", "b.txt")));
	}

	@Test(timeout = 60000)
	public void aFolderWhoseParentHasNoEntryOfItsOwnIsExtracted() throws Exception {
		File to = new File("nested_out");
		FileUtils.deleteDirectory(to);
		to.mkdirs();
		FileHelper.extractZipFile(to.getPath(), zip("nested.zip", "top/inner/", "top/inner/x.txt").getPath(), true);
		assertTrue(new File(to, "top/inner/x.txt").exists());
	}

	/** a zip of these entries, a name ending in / being a folder and any other a file holding its own name */
	private static File zip(String name, String... entries) throws Exception {
		File f = new File(name);
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f));
		for (String entry : entries) {
			out.putNextEntry(new ZipEntry(entry));
			if (!entry.endsWith("/")) out.write(entry.getBytes());
			out.closeEntry();
		}
		out.close();
		return f;
	}

	/** the back office's full optimise, without its dialogs */
	public static class Optimise {
		public static void main(String[] args) throws Exception {
			FileHelper.doOptimise(PoSFrame.startPersistenceManager(), null, true, false, false);
		}
	}
}
