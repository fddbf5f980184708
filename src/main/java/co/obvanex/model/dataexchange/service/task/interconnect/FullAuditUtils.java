/*
 * Batched SQL helpers that compare a local table's primary keys with counts obtained elsewhere.
 * Ids are split into comma-separated IN lists, and each list is counted or summed. The list text
 * goes into one LinkedList and its result into another at the same position. When a count
 * disagrees with a remote figure, the mismatch is narrowed to the exact ids that have no local
 * row. Comma-joined id strings can also be turned back into a de-duplicated list. Every query runs
 * on the Statement passed in, and no method closes that Statement.
 */
package co.obvanex.model.dataexchange.service.task.interconnect;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedList;

public class FullAuditUtils {

	/**
	 * Appends one entry per batch to both output lists in batch order, so recordIdsToCheck.get(n)
	 * is the IN list whose row count is recordCount.get(n). For example, 250 ids with batchSize
	 * 100 give lists of 100, 100 and 50 ids and three counts. batchSize must be positive, because
	 * the outer loop steps by it. An empty id list adds nothing.
	 */
	public static void getNumberOfRecordsForListOfPrimaryId(String tableName, String primaryKeyName, ArrayList <Integer> recordCheckVAs, Statement stmt,
			int batchSize, LinkedList<String> recordIdsToCheck, LinkedList<Integer> recordCount) throws SQLException {
		if (recordCheckVAs.size() > 0) {
			StringBuilder recordIdsBuilder = new StringBuilder();
			ResultSet rs = null;
			try {
				for (int c = 0; c < recordCheckVAs.size(); c += batchSize) {
					recordIdsBuilder.delete(0, recordIdsBuilder.length());
					for (int i = 0; i < batchSize; i++) {
						if (c + i < recordCheckVAs.size()) {
							Integer recordId = recordCheckVAs.get(c + i);
							if (recordIdsBuilder.length() > 0) {
								recordIdsBuilder.append(",");
							}
							recordIdsBuilder.append(recordId + "");
						} else {
							break;
						}
					}
					if (recordIdsBuilder.length() > 0) {
						Integer count = new Integer(0);
						String countSql = "select count(*) from " + tableName + " where " + primaryKeyName + " in (" + recordIdsBuilder.toString() +
								")";
						rs = stmt.executeQuery(countSql);
						if (rs.next()) {
							count = rs.getInt(1);
						}
						rs.close();
						recordIdsToCheck.add(recordIdsBuilder.toString());
						recordCount.add(count);
					}
				}
			} catch (Exception e) {
				if (rs != null) {
					try {
						rs.close();
					} catch (Exception ex) {

					}
				}
				if (e instanceof SQLException) {
					throw (SQLException) e;
				}
				throw new SQLException(e);
			}
		}
	}

	/**
	 * Returns the ids in recordIds that have no local row. The list is empty when the local count
	 * over all of them equals remoteRecordCount. recordIds must be comma-separated integers, since
	 * each element is parsed.
	 */
	public static ArrayList <Integer> getMissingRecordByCompareToRemoteData(String tableName, String primaryKeyName, String recordIds, int remoteRecordCount,
			Statement stmt) throws SQLException {
		ResultSet rs = null;
		ArrayList <Integer> toReturn = new ArrayList <Integer>();
		try {
			String sql = "select count(*) from " + tableName + " where " + primaryKeyName + " in (" + recordIds + ")";
			rs = stmt.executeQuery(sql);
			int localCount = 0;
			if (rs.next()) {
				localCount = rs.getInt(1);
			}
			rs.close();
			/*
			 * if the count is diff, then need to figure which is the id that is missing
			 */
			if (localCount != remoteRecordCount) {
				String[] ids = recordIds.split(",");
				StringBuilder sb = new StringBuilder();
				// Narrows the search in chunks of 100. A chunk whose row count equals its number
				// of ids is skipped; otherwise each of its ids is looked up on its own. For
				// example, 230 ids give chunks of 100, 100 and 30, and only short chunks cost
				// per-id queries.
				for (int c1 = 0; c1 < ids.length; c1 += 100) {
					sb.delete(0, sb.length());
					int localRecordCount = 0;
					for (int i = 0; i < 100; i++) {
						if (i + c1 < ids.length) {
							if (i != 0) {
								sb.append(",");
							}
							sb.append(Integer.parseInt(ids[c1 + i]));
							localRecordCount++;
						} else {
							break;
						}
					}
					sql = "select count(*) from " + tableName + " where " + primaryKeyName + " in (" + sb.toString() + ")";
					rs = stmt.executeQuery(sql);
					if (rs.next()) {
						localCount = rs.getInt(1);
					}
					rs.close();
					if (localCount != localRecordCount) {
						for (int i = 0; i < 100; i++) {
							if (i + c1 < ids.length) {
								int recordId = Integer.parseInt(ids[c1 + i]);
								sql = "select " + primaryKeyName + " from " + tableName + " where " + primaryKeyName + " = " + recordId;
								rs = stmt.executeQuery(sql);
								if (!rs.next()) {
									toReturn.add(recordId);
								}
							} else {
								break;
							}
						}
					}
				}
			}
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception ex) {

				}
			}
		}
		return toReturn;
	}

	/**
	 * sql must hold a ? where the IN list goes; String.replace puts the batch's ids in place of
	 * every ?. The first column of the first row is taken as the batch total, paired with its list
	 * as in the count method above.
	 */
	public static void getTotalForListOfPrimaryId(ArrayList <Integer> vaIds, Statement stmt, String sql, int batchSize, LinkedList<String> recordIdsToCheck,
			LinkedList<String> sumTotal) throws SQLException {
		if (vaIds.size() > 0) {
			StringBuilder recordIdsBuilder = new StringBuilder();
			ResultSet rs = null;
			for (int c = 0; c < vaIds.size(); c += batchSize) {
				recordIdsBuilder.delete(0, recordIdsBuilder.length());
				for (int i = 0; i < batchSize; i++) {
					if (c + i < vaIds.size()) {
						if (recordIdsBuilder.length() > 0) {
							recordIdsBuilder.append(",");
						}
						Integer recordId = vaIds.get(c + i);
						recordIdsBuilder.append(recordId + "");
					} else {
						break;
					}
				}
				if (recordIdsBuilder.length() > 0) {
					BigDecimal sum = new BigDecimal(0);
					String sqlTemp = sql.replace("?", recordIdsBuilder.toString());
					rs = stmt.executeQuery(sqlTemp);
					if (rs.next()) {
						sum = rs.getBigDecimal(1);
					}
					recordIdsToCheck.add(recordIdsBuilder.toString());
					// A null sum is stored as the text null. Otherwise the sum is rounded
					// half-even to two places, so 10.005 gives 10.00 and 10.015 gives 10.02. If no
					// row comes back, the zero default gives 0.00.
					if (sum == null) {
						sumTotal.add("null");
					} else {
						sumTotal.add(sum.setScale(2, BigDecimal.ROUND_HALF_EVEN).toString());
					}
				}
			}
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception ex) {

				}
			}
		}
	}

	/**
	 * Keeps the first occurrence of each id in order, so {"3,5", "5,7"} gives [3, 5, 7]. A
	 * non-numeric element throws NumberFormatException.
	 */
	public static ArrayList <Integer> getArrayList(String[] data) {
		ArrayList <Integer> unmatchedVaIdsToRetry = new ArrayList <Integer>();
		for (int i = 0; i < data.length; i++) {
			String[] ids = data[i].split(",");
			for (int j = 0; j < ids.length; j++) {
				int id = Integer.parseInt(ids[j]);
				if (!unmatchedVaIdsToRetry.contains(id)) {
					unmatchedVaIdsToRetry.add(id);
				}
			}
		}
		return unmatchedVaIdsToRetry;
	}

}
