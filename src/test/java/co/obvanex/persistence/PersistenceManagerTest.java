/*
 * Exercises PersistenceManager against one local database that TestWorkDir.startLocal starts once
 * for the class and that every test shares through the static pm. Because all tests use the same
 * connection and transaction, tests that add rows end with rollback or commit so that their work
 * does not leak into later ones, whatever order JUnit runs them in. The tests cover the
 * transaction log, the Vendor table class (criteria queries, insert, update, delete), blob
 * storage, generators and next codes, tag sets, per-thread prepared statements, channel codes and
 * system codes.
 */
package co.obvanex.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import co.obvanex.model.managers.FeatureManager;
import co.obvanex.testsupport.TestWorkDir;

public class PersistenceManagerTest {

	/**
	 * Uncommitted rows or criteria that one test leaves on this manager are visible to the next
	 * test.
	 */
	private static PersistenceManager pm;

	@BeforeClass
	public static void start() throws Exception {
		pm = TestWorkDir.startLocal("persistence");
	}

	/**
	 * Returns the first column of the first row; the count(*) queries passed here always return
	 * one row.
	 */
	private static int count(String sql) throws Exception {
		ResultSet rs = pm.getConnection().createStatement().executeQuery(sql);
		rs.next();
		return rs.getInt(1);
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
		// Commit rows store the site id in primary_key_id, so the max over them equals
		// pm.getSiteId().
		assertEquals(pm.getSiteId(), rs.getInt(2));
	}

	@Test
	public void rollbackDropsTheWorkButKeepsItsLogRow() throws Exception {
		int rollbacks = count("select count(*) from transaction_log where table_name = 'rollback'");
		Hashtable row = new Hashtable();
		row.put(Vendor.VENDOR_DESCRIPTION, "'Rolled back'");
		pm.getVendor().add(row);
		// Rollback discards the vendor insert made above.
		pm.rollback();
		assertEquals(0, count("select count(*) from vendor where vendor_description = 'Rolled back'"));
		// The rollback's own log row survives the rollback, so the count grows by one.
		assertEquals(rollbacks + 1, count("select count(*) from transaction_log where table_name = 'rollback'"));
	}

	@Test
	public void tableClassWritesAndReadsThroughCriteria() throws Exception {
		Vendor vendor = pm.getVendor();
		Hashtable row = new Hashtable();
		// add and save take values as SQL literals, so text is wrapped in single quotes here.
		row.put(Vendor.VENDOR_CODE, "'CRUD1'");
		row.put(Vendor.VENDOR_DESCRIPTION, "'Crud Supplies'");
		// save returns the key of the new row.
		int id = vendor.save(row);
		assertTrue(id > Vendor.DEFAULT_VENDOR_ID);

		// Criteria are cleared before the query so that filters left on the shared Vendor object
		// do not narrow it, and cleared again afterwards so that this filter does not leak into
		// other tests.
		vendor.removeAllCriteria();
		vendor.addCriteria(Vendor.VENDOR_CODE, "=", "CRUD1");
		Vector rows = vendor.getRows();
		vendor.removeAllCriteria();
		assertEquals(1, rows.size());
		Hashtable found = (Hashtable) rows.get(0);
		// Rows from getRows are keyed by alias-qualified column names, and the id comes back as an
		// Integer.
		assertEquals(id, ((Integer) found.get(vendor.getAlias() + "." + Vendor.VENDOR_ID)).intValue());

		// update accepts the same alias-qualified keys and plain text with no added quotes.
		found.put(vendor.getAlias() + "." + Vendor.VENDOR_DESCRIPTION, "Crud Wholesale");
		vendor.update(found);
		assertEquals("Crud Wholesale", vendor.getDescription(id));

		vendor.delete(id);
		pm.commit();
		// After delete and commit, getDescription returns null for the missing id.
		assertNull(vendor.getDescription(id));
	}

	@Test
	public void insertTruncatesLongTextAndNullsEmptyNumbers() throws Exception {
		Hashtable row = new Hashtable();
		// 60 X characters, more than the column keeps; the insert stores between 40 and 50 of them
		// instead of failing.
		row.put(Vendor.VENDOR_CODE, "'" + new String(new char[60]).replace('\0', 'X') + "'");
		// An empty literal for a numeric column is stored as SQL null.
		row.put(Vendor.VAT_CODE_DOMAIN_ID, "''");
		int id = pm.getVendor().add(row);
		ResultSet rs = pm.getConnection().createStatement().executeQuery("select vendor_code, vat_code_domain_id from vendor where vendor_id = " + id);
		assertTrue(rs.next());
		assertTrue(rs.getString(1).matches("X{40,50}"));
		assertNull(rs.getObject(2));
		pm.rollback();
	}

	@Test
	public void updateKeepsAnApostropheInText() throws Exception {
		Hashtable row = new Hashtable();
		row.put(Vendor.VENDOR_DESCRIPTION, "'Plain'");
		int id = pm.getVendor().add(row);
		row.put(Vendor.VENDOR_ID, id);
		// Plain text containing an apostrophe; update has to escape it for the SQL to stay valid
		// and keep it.
		row.put(Vendor.VENDOR_DESCRIPTION, "Bob's Supplies");
		pm.getVendor().update(row);
		assertEquals("Bob's Supplies", pm.getVendor().getDescription(id));
		pm.rollback();
	}

	@Test
	public void aPlainFileIsSavedAsABlob() throws Exception {
		File file = new File("plain.txt");
		Files.write(file.toPath(), "abc".getBytes());
		int id = pm.getBlobStorage().saveBlob(file);
		// Blob positions are 1-based, so getBytes(1, 3) reads the three bytes written.
		assertEquals("abc", new String(BlobStorage.getBlob(pm.getConnection(), id).getBytes(1, 3)));
		// Saving a blob leaves the source file in place.
		assertTrue(file.exists());
	}

	@Test
	public void newSiteMovesTheCodeAndUserGeneratorsToItsRange() throws Exception {
		// Gives site 11 a generator start of 500000 and the code prefix C, then commits the change
		// before verifying.
		pm.getConnection().createStatement().executeUpdate("update site set generators_start_id = 500000, article_code_prefix = 'C' where site_id = 11");
		pm.commit();
		pm.verifyGeneratorIdsAndNextCode(11, 11);
		// The next code starts from the site's prefix C.
		assertEquals("CA0001", pm.getNextCode().getNextNumber(1, false));
		// In Firebird, gen_id with step 0 reads a generator without advancing it; the vendor
		// generator moves exactly to 500000, and the transaction log generator stays below it.
		assertEquals(500000, count("select gen_id(gen_vendor_id, 0) from rdb$database"));
		assertTrue(count("select gen_id(gen_transaction_log_id, 0) from rdb$database") < 500000);
	}

	@Test
	public void articleTaggedOnlyInAnotherTagSetIsOutsideTheStoreRange() throws Exception {
		java.sql.Statement st = pm.getConnection().createStatement();
		// Article 901, sold by vendor 1, is tagged only "Red" under the "Colour" header and has no
		// tag in the "Store Range" set, so it must be returned.
		st.executeUpdate("insert into article (article_id, article_type_domain_id) values (901, 1010)");
		st.executeUpdate("insert into vendor_article (vendor_article_id, vendor_id, article_id) values (901, 1, 901)");
		st.executeUpdate("insert into list_class_hdr (list_class_hdr_id, description) values (901, 'Colour')");
		st.executeUpdate("insert into list_class (list_class_id, list_class_hdr_id, description) values (901, 901, 'Red')");
		st.executeUpdate("insert into list_class_clsfn (list_class_id, object_id) values (901, 901)");
		assertTrue(pm.getListClass().getVendorArticlesNotIncludedinTagSet("Store Range").contains(901));
		pm.rollback();
	}

	@Test
	public void aStatementOfTheManagerKeepsItsParametersWhileAnotherThreadUsesTheSameSql() throws Exception {
		String sql = "select count(*) from vendor where vendor_id = ?";
		PreparedStatement mine = pm.getPreparedStatmentManager().getPreparedStatement(sql);
		mine.setInt(1, Vendor.DEFAULT_VENDOR_ID);
		// The other thread asks for a statement with the same SQL and sets -1; if it got the same
		// object, the count below would be 0 instead of 1.
		Thread other = new Thread(() -> {
			try {
				pm.getPreparedStatmentManager().getPreparedStatement(sql).setInt(1, -1);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		other.start();
		// join makes sure the other thread has set its parameter before this thread's query runs.
		other.join();
		ResultSet rs = mine.executeQuery();
		rs.next();
		assertEquals(1, rs.getInt(1));
	}

	@Test
	public void channelCodeSkipsEveryTakenSiteCode() {
		// "AM" and "AM1" are taken, so numbering continues to "AM2".
		assertEquals("AM2", Site.getUniqueChannelCode(pm, "AM", new Vector<String>(java.util.Arrays.asList("AM", "AM1"))));
	}

	@Test
	public void featureWithoutACodeForThisBoardIsRefused() {
		// ALLOW_MASS_PRICE_CHANGE_CODE has no enabled system code in this database, so the lookup
		// returns false.
		assertFalse(SystemCode.lookupEnabledSystemCode(pm, FeatureManager.ALLOW_MASS_PRICE_CHANGE_CODE));
	}
}
