package co.obvanex.model.utils.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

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

	/** the back office's full optimise, without its dialogs */
	public static class Optimise {
		public static void main(String[] args) throws Exception {
			FileHelper.doOptimise(PoSFrame.startPersistenceManager(), null, true, false, false);
		}
	}
}
