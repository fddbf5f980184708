package co.obvanex.persistence;

import static org.junit.Assert.assertEquals;

import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

import co.obvanex.testsupport.TestWorkDir;

public class PersistenceManagerTest {

	private static PersistenceManager pm;

	@BeforeClass
	public static void start() throws Exception {
		pm = TestWorkDir.startLocal("persistence");
	}

	@Test
	public void commitWritesOneLogRowWithTheWork() throws Exception {
		ResultSet rs = pm.getConnection().createStatement().executeQuery("select count(*) from transaction_log where table_name = 'commit'");
		rs.next();
		int before = rs.getInt(1);
		pm.commit();
		rs = pm.getConnection().createStatement().executeQuery("select count(*), max(primary_key_id) from transaction_log where table_name = 'commit'");
		rs.next();
		assertEquals(before + 1, rs.getInt(1));
		assertEquals(pm.getSiteId(), rs.getInt(2));
	}
}
