/*
 * Allocates per-site or per-till ranges for generated keys and business codes on a Firebird
 * database, then moves the counters into them. setNextIdsAndNextCodes is the entry point. It stops
 * unless the configured database URL is local. Otherwise getGeneratorRange and getNextCodeRange
 * each walk the ordered site list to find where this site's slice starts and where the next slice
 * begins. setGeneratorIdsAndNextCode then writes the next article code, the next customer code and
 * the key generators, in that order. checkNextIds runs the same range lookup but only reports a
 * generator whose current value lies outside the slice. All steps share the caller's Statement and
 * log through writeToLog.
 */
package co.obvanex.model.utils.helpers;

import co.obvanex.interconnect.SiteConnect;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.Triplet;
import co.obvanex.persistence.SystemOption;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class GeneratorHelper  {
	/**
	 * Fallback log file for writeToLog when the given file name is null; the one-argument overload
	 * passes the same name directly.
	 */
	static final String ERROR_FILE = "interconnect.log";

	public static void setNextIdsAndNextCodes(SiteConnect sc, Statement stmt, int mySiteId, int myTillId) throws Exception {
		boolean isSlave = false;
		try {
			String config = FileHelper.readFileToString(new File("configuration.tex"));
			String dbURL = SystemOption.getConfigToken("name=\"URL\"", config);
			if (!(dbURL.trim().toLowerCase().contains("localhost"))) {
				if (!(dbURL.trim().toLowerCase().contains("127.0.0.1"))) {
					isSlave = true;
				}
			}
			if (isSlave) {
				return;
			}
		} catch (Exception e) {
		}
		// Both range lookups run before any update, so a missing site raises an SQLException
		// before anything is written.
		Pair generatorIdPair = getGeneratorRange(sc, stmt, mySiteId, myTillId);
		System.out.println("generatorIdPair: " + generatorIdPair);
		int generatorIdStart = ((Integer) generatorIdPair.get(0)).intValue();
		int generatorIdEnd = ((Integer) generatorIdPair.get(1)).intValue();

		Pair nextCodePair = getNextCodeRange(sc, stmt, mySiteId, myTillId);

		String nextCodeStart = (String) nextCodePair.get(0);
		String nextCodeEnd = (String) nextCodePair.get(1);
		
		writeToLog("siteId: " + mySiteId + "   tillId: " + myTillId + "   generatorIdStart: " + generatorIdStart + "  generatorIdEnd: " + generatorIdEnd + "  nextCodeStart: " +nextCodeStart + "  nextCodeEnd: " + nextCodeEnd);

		setGeneratorIdsAndNextCode(sc, stmt, mySiteId, myTillId, generatorIdStart, generatorIdEnd, nextCodeStart, nextCodeEnd);
	}

	/**
	 * Returns the name of the first generator whose current value falls outside this site's id
	 * range, or null when all are inside; nothing is changed.
	 */
	public static String checkNextIds(SiteConnect sc, Statement stmt, int mySiteId, int myTillId) throws Exception {
		Pair generatorIdPair = getGeneratorRange(sc, stmt, mySiteId, myTillId);
		int generatorIdStart = ((Integer) generatorIdPair.get(0)).intValue();
		int generatorIdEnd = ((Integer) generatorIdPair.get(1)).intValue();

		return setNextIds(sc, stmt, generatorIdStart, generatorIdEnd, true);
	}

	/**
	 * Returns this site's code prefix as the start and the next higher distinct prefix as the end,
	 * found by walking the sites in prefix order. Example: prefixes A, B and C for sites 1, 2 and
	 * 3 with mySiteId 2 give (B, C). For site 3 the end stays null, meaning no upper bound.
	 */
	public static Pair getNextCodeRange(SiteConnect sc, Statement stmt, int mySiteId, int myTillId)
			throws SQLException {
		String sql = null;
		boolean useTillLevelSync = getUseTillLevelSync(stmt.getConnection());
		// Without till-level columns every row has indicator 1, so only the site id selects the
		// start row. With them, a till's own prefix overrides its site's prefix. Rows joined to
		// other tills get indicator 0 and can only serve as the end boundary.
		if (!useTillLevelSync) {
			sql = "select 1, site_id, "
					+ "case when article_code_prefix is null then '' else article_code_prefix end "
					+ " from site where site_type_domain_id <= 6020"
					+ " order by case when article_code_prefix is null then '' else article_code_prefix end ";

		} else {
			sql = "select case when t.till_id = " + myTillId + " then 1 else 0 end, s.site_id, "
					+ "case when t.article_code_prefix is not null then t.article_code_prefix else "
					+ "case when s.article_code_prefix is not null then s.article_code_prefix else '' end end "
					+ " from site s left outer join till t on s.site_id = t.site_id "
					+ " where s.site_type_domain_id <= 6020 " + " order by 3 ";
		}
		String nextCodeStart = null;
		String nextCodeEnd = null;

		writeToLog(sql);
		if (sc != null) {
			sc.console(sql);
		}
		ResultSet rs = stmt.executeQuery(sql);
		int canUseIndicator = 0;
		while (rs.next()) {
			canUseIndicator = rs.getInt(1);
			int siteId = rs.getInt(2);
			if ((canUseIndicator == 1) && (siteId == mySiteId)) {
				nextCodeStart = rs.getString(3);
				// A blank prefix, or the literal text "null", is treated as "A". Later rows are
				// then compared against "A".
				if ((nextCodeStart == null) || (nextCodeStart.equalsIgnoreCase("null"))
						|| (nextCodeStart.trim().equalsIgnoreCase(""))) {
					nextCodeStart = "A";
				}
			} else {
				// Rows before this site's row are skipped because nextCodeStart is still null; the
				// first later row with a different prefix ends the range.
				if ((nextCodeStart != null) && (!nextCodeStart.equals(rs.getString(3)))) {
					nextCodeEnd = rs.getString(3);
					break;
				}
			}
		}
		// Reached when no usable row matched mySiteId.
		if (nextCodeStart == null) {
			throw new SQLException("Could not find site prior to setting next code");
		}

		writeToLog("Get code range: " + nextCodeStart + " to " + nextCodeEnd);
		if (sc != null) {
			sc.console("Get code range: " + nextCodeStart + " to " + nextCodeEnd);
		}

		return new Pair(nextCodeStart, nextCodeEnd);
	}

	/**
	 * Same walk as getNextCodeRange, over generators_start_id. The start is this site's value and
	 * the end is the first later, strictly larger value, or -1 when this site has the highest.
	 * Example: starts 0, 1000000 and 2000000 with this site at 1000000 give (1000000, 2000000).
	 */
	public static Pair getGeneratorRange(SiteConnect sc, Statement stmt, int mySiteId, int myTillId) throws SQLException {
		int generatorIdStart = -1;
		int generatorIdEnd = -1;
		String sql1 = null;
		boolean useTillLevelSync = getUseTillLevelSync(stmt.getConnection());
		try {
			if (!useTillLevelSync) {
				sql1 = "select 1, site_id, case when generators_start_id is null then 0 else generators_start_id end "
						+ " from site where site_type_domain_id <= 6020"
						+ " order by case when generators_start_id is null then 0 else generators_start_id end ";
			} else {
				sql1 = "select case when t.till_id = " + myTillId + " then 1 else 0 end, s.site_id, "
					+ "case when t.generators_start_id is not null then t.generators_start_id else "
					+ "case when s.generators_start_id is not null then s.generators_start_id else 0 end end "
					+ " from site s left outer join till t on s.site_id = t.site_id "
					+ " where s.site_type_domain_id <= 6020 " + " order by 3 ";
			}
			writeToLog("   " + sql1);
			if (sc != null) {
				sc.console(sql1);
			}
			ResultSet rs = stmt.executeQuery(sql1);
			int siteId = 0;
			int canUseIndicator = 0;
			while (rs.next()) {
				canUseIndicator = rs.getInt(1);
				siteId = rs.getInt(2);
				if ((canUseIndicator == 1) && (siteId == mySiteId)) {
					generatorIdStart = rs.getInt(3);
				} else {
					if ((generatorIdStart > -1) && (rs.getInt(3) > generatorIdStart)) {
						generatorIdEnd = rs.getInt(3);
						break;
					}
				}
			}
		} catch (SQLException e) {
			writeToLog(e.getMessage());
			throw e;
		} catch (Exception e) {
			writeToLog(e.getMessage());
		}
		if (generatorIdStart == -1) {
			throw new SQLException("Could not find site prior to setting generators");
		}
		return new Pair(new Integer(generatorIdStart), new Integer(generatorIdEnd));
	}

	/**
	 * The article code, customer code and id steps run in sequence with no rollback of their own,
	 * so a failure in a later step does not undo the earlier updates.
	 */
	public static void setGeneratorIdsAndNextCode(SiteConnect sc, Statement stmt, int mySiteId, int myTillId,
			int startId, int endId, String startCode, String endCode) throws Exception {
		if (sc != null) {
			sc.console("Setting Generator and next IDs for Site");
		} else {
			writeToLog("Setting Generator and next IDs for Site");
		}

		writeToLog("Setting Generator and IDs for site: " + mySiteId + "  till: " + myTillId);

		setNextArticleCode(sc, stmt, startCode, endCode);
		setNextCustomerCode(sc, stmt, startCode, endCode);
		setNextIds(sc, stmt, startId, endId, false);
	}

	/**
	 * Finds the highest existing vendor 1 article code in this site's code band and stores the
	 * value NumberHelper.increment derives from it in next_code row 1. Codes are six characters:
	 * two non-digits, then four digits. Example: prefix B with next prefix C searches BA0001
	 * through CA0000; with no end prefix the upper bound is ZZ9999.
	 */
	private static void setNextArticleCode(SiteConnect sc, Statement stmt, String startCode, String endCode)
			throws SQLException, Exception {
		ArrayList<String> exclusionList = new ArrayList<String>();
		String nextCode = null;

		startCode = startCode + "A0001";
		if ((endCode == null) || (endCode.equalsIgnoreCase("null")) || (endCode.trim().equalsIgnoreCase(""))) {
			endCode = "ZZ9999";
		} else {
			endCode = endCode + "A0000";
		}

		boolean acceptable = false;

		// Each pass takes the maximum. If StringHelper rejects the part after the first two
		// characters as a number, that code is excluded through a bound parameter and the query
		// repeats. The loop therefore ends on an accepted code, or on null when nothing qualifies.
		while (!acceptable) {
			String sql = "SELECT max(vendor_article_code) FROM vendor_article va, " + " article a " + " WHERE "
					+ "va.article_id = a.article_id " + " and va.vendor_id = 1 "
					+ " and a.article_type_domain_id in (1010,1016) " + " and vendor_article_code between ? and ? "
					+ " and substring(vendor_article_code from 7 for 1) = '' "
					+ " and substring(vendor_article_code from 1 for 1) not in ('0','1','2','3','4','5','6','7','8','9') "
					+ " and substring(vendor_article_code from 2 for 1) not in ('0','1','2','3','4','5','6','7','8','9') "
					+ " and substring(vendor_article_code from 3 for 1) in ('0','1','2','3','4','5','6','7','8','9') "
					+ " and substring(vendor_article_code from 4 for 1) in ('0','1','2','3','4','5','6','7','8','9') "
					+ " and substring(vendor_article_code from 5 for 1) in ('0','1','2','3','4','5','6','7','8','9') "
					+ " and substring(vendor_article_code from 6 for 1) in ('0','1','2','3','4','5','6','7','8','9') ";

			if (!exclusionList.isEmpty()) {
				sql = sql + " and va.vendor_article_code not in (" + placeholders(exclusionList.size()) + ")";
			}
			writeToLog("   " + sql);
			PreparedStatement ps = stmt.getConnection().prepareStatement(sql);
			try {
				ps.setString(1, startCode);
				ps.setString(2, endCode);
				for (int i = 0; i < exclusionList.size(); i++) {
					ps.setString(i + 3, exclusionList.get(i));
				}
				ResultSet rs = ps.executeQuery();
				if (rs.next()) {
					nextCode = rs.getString(1);
				}
			} finally {
				ps.close();
			}
			if ((nextCode != null) && (!StringHelper.isNumber(nextCode.substring(2)))) {
				exclusionList.add(nextCode);
				continue;
			}

			acceptable = true;
		}

		// An empty band falls back to the band's own start code before incrementing.
		if (nextCode == null) {
			nextCode = startCode;
		}
		try {
			nextCode = NumberHelper.increment(nextCode);
		} catch (Exception e) {
			writeToLog("Failed to increment code: " + nextCode);
			// The increment error's cause is not kept; only the failing code is reported.
			throw new Exception("Failed to increment code: " + nextCode);
		}
		String sql = "update next_code set next_code = ? where next_code_id = 1";
		writeToLog("   " + sql + "  [" + nextCode + "]");
		if (sc != null) {
			sc.console(sql);
		}
		PreparedStatement ps = stmt.getConnection().prepareStatement(sql);
		try {
			ps.setString(1, nextCode);
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	/**
	 * Same search as setNextArticleCode, for customer account_ref values of five characters: two
	 * non-digits, two digits, then one non-digit. The band runs from prefix plus A01A to the next
	 * prefix plus A00Z, or to ZZ99Z, and the result goes to next_code row 2.
	 */
	private static void setNextCustomerCode(SiteConnect sc, Statement stmt, String startCode, String endCode)
			throws SQLException, Exception {
		ArrayList<String> exclusionList = new ArrayList<String>();
		String nextCode = null;

		startCode = startCode + "A01A";
		if ((endCode == null) || (endCode.equalsIgnoreCase("null")) || (endCode.trim().equalsIgnoreCase(""))) {
			endCode = "ZZ99Z";
		} else {
			endCode = endCode + "A00Z";
		}

		boolean acceptable = false;

		while (!acceptable) {
			String sql = "SELECT max(c.account_ref) FROM customer c " + " WHERE c.account_ref between ? and ? "
					+ " and substring(c.account_ref from 6 for 1) = '' "
					+ " and substring(c.account_ref from 1 for 1) not in ('0','1','2','3','4','5','6','7','8','9') "
					+ " and substring(c.account_ref from 2 for 1) not in ('0','1','2','3','4','5','6','7','8','9') "
					+ " and substring(c.account_ref from 3 for 1) in ('0','1','2','3','4','5','6','7','8','9') "
					+ " and substring(c.account_ref from 4 for 1) in ('0','1','2','3','4','5','6','7','8','9') "
					+ " and substring(c.account_ref from 5 for 1) not in ('0','1','2','3','4','5','6','7','8','9') ";

			if (!exclusionList.isEmpty()) {
				sql = sql + " and c.account_ref not in (" + placeholders(exclusionList.size()) + ")";
			}
			writeToLog("   " + sql);
			PreparedStatement ps = stmt.getConnection().prepareStatement(sql);
			try {
				ps.setString(1, startCode);
				ps.setString(2, endCode);
				for (int i = 0; i < exclusionList.size(); i++) {
					ps.setString(i + 3, exclusionList.get(i));
				}
				ResultSet rs = ps.executeQuery();
				if (rs.next()) {
					nextCode = rs.getString(1);
				}
			} finally {
				ps.close();
			}
			// Only characters three and four are tested, matching the two-digit part of the
			// pattern.
			if ((nextCode != null) && (!StringHelper.isNumber(nextCode.substring(2, 4)))) {
				exclusionList.add(nextCode);
				continue;
			}

			acceptable = true;
		}

		if (nextCode == null) {
			nextCode = startCode;
		}
		try {
			nextCode = NumberHelper.increment(nextCode);
		} catch (Exception e) {
			writeToLog("Failed to increment code: " + nextCode);
			throw new Exception("Failed to increment code: " + nextCode);
		}
		String sql = "update next_code set next_code = ? where next_code_id = 2";
		writeToLog("   " + sql + "  [" + nextCode + "]");
		if (sc != null) {
			sc.console(sql);
		}
		PreparedStatement ps = stmt.getConnection().prepareStatement(sql);
		try {
			ps.setString(1, nextCode);
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	/**
	 * Builds count comma-separated question marks, for example ?,?,? for 3, to match the exclusion
	 * values bound from parameter index 3 on.
	 */
	private static String placeholders(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append('?');
		}
		return sb.toString();
	}

	/**
	 * Moves each primary-key generator to one past the highest key already used in startId to
	 * endId - 1. When checkOnly is true it instead reports the first generator outside startId to
	 * endId. Example: for range 1000000 to 2000000 with a highest key of 1000041, the generator is
	 * set to 1000042; an unused range sets it to startId + 1.
	 */
	private static String setNextIds(SiteConnect sc, Statement stmt, int startId, int endId, boolean checkOnly)
			throws SQLException {
		String tableOutofRange = null;
		// An end of zero or less, as getGeneratorRange returns for the last site, means a slice of
		// one million ids.
		if (endId <= 0) {
			endId = startId + 1000000;
		}
		ArrayList genList = new ArrayList();

		// Reads Firebird system tables. For each primary-key column it finds the generator (object
		// type 14) used by a trigger (type 2) that also depends on the column's table (type 0).
		// Tables without such a generator are filtered out.
		String sql = "select ( select  distinct d2.rdb$depended_on_name \n" +
			   "from RDB$DEPENDENCIES  d1 , RDB$DEPENDENCIES d2 \n" +
			   "where d1.rdb$dependent_name = d2.rdb$dependent_name \n" +
			   "and d1.rdb$dependent_type = 2 and d1.rdb$depended_on_type = 0 \n" +
			   "and d2.rdb$dependent_type = 2 and d2.rdb$depended_on_type = 14 \n" +
			   "AND d1.rdb$depended_on_name =rc.rdb$relation_name )  , rc.rdb$relation_name, i.rdb$field_name \n" +
			   "from rdb$relation_constraints rc, rdb$index_segments i, rdb$indices idx \n" +
			   "where (i.rdb$index_name = rc.rdb$index_name) and \n" +
			   "(idx.rdb$index_name = rc.rdb$index_name) and \n" +
			   "(rc.rdb$constraint_type = 'PRIMARY KEY') and \n" +
			   "( select  distinct d2.rdb$depended_on_name \n" +
			   "from RDB$DEPENDENCIES  d1 , RDB$DEPENDENCIES d2 \n" +
			   "where d1.rdb$dependent_name = d2.rdb$dependent_name \n" +
			   "and d1.rdb$dependent_type = 2 and d1.rdb$depended_on_type = 0 \n" +
			   "and d2.rdb$dependent_type = 2 and d2.rdb$depended_on_type = 14 \n" +
			   "AND d1.rdb$depended_on_name =rc.rdb$relation_name )  is not null \n" +
		       "order by i.rdb$field_position \n";

		
		writeToLog("   " + sql);
		ResultSet rs = stmt.executeQuery(sql);
		
		// All rows are copied out first because the per-table queries below run on the same
		// Statement, and executing a new query on a JDBC Statement closes its open ResultSet.
		ArrayList<Triplet> generatorDetails = new ArrayList<Triplet>();
		while (rs.next()) {
			String generatorName = rs.getString(1);
			// The transaction log and next code generators are never reset here.
			if ((generatorName != null) && (!generatorName.trim().equalsIgnoreCase("GEN_TRANSACTION_LOG_ID")) && (!generatorName.trim().equalsIgnoreCase("GEN_NEXT_CODE_ID"))) {
				String tableName = rs.getString(2);
				String primaryKeyName = rs.getString(3);
				Triplet details = new Triplet(primaryKeyName.trim(), tableName.trim(), generatorName);
				generatorDetails .add(details);
			}
		}
		
		for (Triplet generatorDetail : generatorDetails) {
			int nextId = 0;
			String primaryKeyName = (String) generatorDetail.get(0);
			String tableName = (String) generatorDetail.get(1);
			String generatorName = (String) generatorDetail.get(2);

			sql = "SELECT max(" + primaryKeyName + ") FROM " + tableName.trim() + " WHERE " + primaryKeyName.trim()
					+ " between " + startId + " and " + (endId - 1);

			if (!checkOnly) {
				writeToLog("   " + sql);
			}
			ResultSet rs1 = stmt.executeQuery(sql);
			if (rs1.next()) {
				nextId = rs1.getInt(1);
			}
			// max over no rows is SQL null, which getInt reads as 0, so an unused range starts at
			// startId.
			if (nextId == 0) {
				nextId = startId;
			}
			if (!checkOnly) {
				writeToLog("      nextId: " + nextId);
			}
			genList.add(new Pair(generatorName, new Integer(nextId)));
		}
		// Updates begin only after every maximum is known, so a failed lookup throws before any
		// generator is changed.
		for (int i = 0; i < genList.size(); i++) {
			String generatorName = (String) ((Pair) genList.get(i)).get(0);
			int nextId = ((Integer) ((Pair) genList.get(i)).get(1)).intValue();
			if (!checkOnly) {
				sql = "SET GENERATOR " + generatorName.trim() + " TO " + (nextId + 1);
				if (sc != null) {
					sc.console(sql);
				}
				writeToLog("   " + sql);
				stmt.executeUpdate(sql);
			} else {
				sql = "SELECT GEN_ID(" + generatorName.trim() + ", 0) FROM RDB$DATABASE";
				rs = stmt.executeQuery(sql);
				if (rs.next()) {
					long genId = rs.getLong(1);
					// Both bounds are inclusive here, while the max query above stops at endId -
					// 1.
					if ((genId >= startId) && (genId <= endId)) {
						continue;
					}
					tableOutofRange = generatorName;
					return tableOutofRange;
				}
			}
		}

		return tableOutofRange;
	}

	public static void writeToLog(String text) {
		writeToLog("interconnect.log", text);
	}

	/**
	 * Each message is echoed to standard output and appended to the file, followed by a line
	 * holding a single space. A null file name falls back to ERROR_FILE, and write failures are
	 * ignored, so logging never interrupts the caller.
	 */
	public static void writeToLog(String fileName, String text) {
		String newLine = "\n";
		System.out.println(text);
		try {
			FileOutputStream fo = new FileOutputStream(fileName != null ? fileName : ERROR_FILE, true);

			fo.write((text + newLine).getBytes());
			fo.write((" " + newLine).getBytes());
			fo.flush();
			fo.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Reports whether the TILL table has a GENERATORS_START_ID column by counting matching rows in
	 * Firebird's field metadata. On any error it logs and returns false, which selects site-level
	 * ranges. It opens and closes its own Statement, leaving the caller's Statement untouched.
	 */
	public static boolean getUseTillLevelSync(Connection conn) throws SQLException {
		boolean retVal = false;
		String sql = "SELECT COUNT(RF.RDB$FIELD_NAME) FROM RDB$RELATION_FIELDS RF "
				+ "LEFT JOIN RDB$FIELDS F ON (F.RDB$FIELD_NAME = RF.RDB$FIELD_SOURCE) "
				+ " LEFT JOIN RDB$TYPES T ON (T.RDB$TYPE = F.RDB$FIELD_TYPE)" + "\tWHERE RF.RDB$RELATION_NAME = 'TILL' "
				+ "AND  T.RDB$FIELD_NAME = 'RDB$FIELD_TYPE' " + "AND RF.RDB$FIELD_NAME = 'GENERATORS_START_ID' ";

		
		Statement stmt = null;

		try {
			stmt = conn.createStatement();
			
			ResultSet rs = stmt.executeQuery(sql);
			if ((rs.next()) && (rs.getInt(1) > 0)) {
				retVal = true;
			}
		} catch (Exception ee) {
			ExceptionManager.writeToErrorLog(ee);
			ee.printStackTrace();
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
				}
			}
		}
		return retVal;
	}
}
