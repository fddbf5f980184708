/*
 * Marks transaction-log entries as actioned for one site till on the host database and records the
 * highest stamped id in a header row. It then stamps any new log statements sent with the task.
 * process() picks the servers: a semicolon-separated serverUrl is walked URL by URL, overwriting
 * the serverUrl field for each one, while a single URL is processed once. Each URL other than
 * FB_LIVE_URL needs a per-company lock first, unless the connection is forced.
 * processForOneServer() does the database work on the current serverUrl and commits at the end. It
 * uses two regex helpers to turn each supplied statement into bound parameters for the stamping
 * procedure.
 */
package co.obvanex.model.dataexchange.service.task.interconnect;

import co.obvanex.model.dataexchange.service.FirebirdLockManager;
import co.obvanex.model.dataexchange.service.HostDatabaseNotExistException;
import co.obvanex.model.dataexchange.service.InterconnectOutSyncException;
import co.obvanex.model.dataexchange.service.TaskManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateTransLogActionedForDownloadTask extends AbstractTask {

	/**
	 * Only positive ids are stamped, and the largest id becomes the header's log_count.
	 */
	int[] transLogIds;
	/**
	 * Each entry is SQL text holding an SP_STAMP_TRANSACTION_LOG(...) call. The text is not
	 * executed; its arguments are parsed and rebound.
	 */
	String[] newTransactionLogToSaveOnHost;
	protected int siteTillId = 0;

	public UpdateTransLogActionedForDownloadTask(String companyName, String tillName, int siteTillId, int[] transLogIds,
			String[] newTransactionLogToSaveOnHost, String dbServerUrl, String clientFirebirdVersion)
			throws HostDatabaseNotExistException {
		super(DOWNLOAD_STAMP_TRANSACTION_LOG_ACTIONED_TASK, companyName, tillName, dbServerUrl, 10);
		setClientFirebirdVersion(clientFirebirdVersion);
		this.transLogIds = transLogIds;
		this.newTransactionLogToSaveOnHost = newTransactionLogToSaveOnHost;
		this.siteTillId = siteTillId;
	}

	@Override
	public void process() throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException,
			InterconnectOutSyncException, HostDatabaseNotExistException {
		String originalServerUrl = serverUrl;
		try {
			// Failures on any URL other than FB_LIVE_URL are logged and skipped so the remaining
			// URLs still run. Errors from the live URL propagate.
			if (serverUrl.contains(";")) {
				String[] serverUrls = serverUrl.split(";");
				for (int i = 0; i < serverUrls.length; i++) {
					serverUrl = serverUrls[i];
					if (!serverUrl.equalsIgnoreCase(FB_LIVE_URL)) {
						boolean locked = false;
						// Polls the lock every 50 ms until it is granted. A forced connection
						// skips both this lock and its release in the finally below.
						while (!locked) {
							if (isForceToGetConnection()) {
								locked = true;
							} else {
								locked = FirebirdLockManager.getInstance().lockCompany(serverUrls[i], companyName);
							}
							if (!locked) {
								try {
									// wait 50ms each time
									Thread.sleep(50L);
								} catch (InterruptedException ex1) {
									// Restores the interrupt flag before turning the interruption
									// into an SQLException, so callers further up can still see
									// it.
									Thread.currentThread().interrupt();
									throw new SQLException("Interrupted while waiting for company lock", ex1);
								}
							}
						}
					}
					try {
						processForOneServer();
					} catch (HostDatabaseNotExistException hdnee) {
						if (serverUrl.equalsIgnoreCase(FB_LIVE_URL)) {
							throw hdnee;
						}
					} catch (SQLException sqle) {
						TaskManager.writeToLog("UpdateTransLogActionedForDownloadTask Exception occured for server: " + serverUrl);
						if (serverUrl.equalsIgnoreCase(FB_LIVE_URL)) {
							throw sqle;
						}
						TaskManager.writeToLog(
								"Failed to run UpdateTransLogActionedForDownloadTask for company: " + companyName + "@server: " + serverUrl);
					} finally {
						// Runs for every URL whatever the outcome: the connection is closed, then
						// that URL's lock is released.
						try {
							closeDbConnection();
						} catch (Exception e) {
						}
						if (!isForceToGetConnection()) {
							FirebirdLockManager.getInstance().releaseCompanyLock(serverUrls[i], companyName);
						}
					}
				}
				return;
			}
			try {
				processForOneServer();
			} finally {
				// TaskManager leaves this task's company lock to the task, as for each server above
				if (!isForceToGetConnection()) {
					FirebirdLockManager.getInstance().releaseCompanyLock(serverUrl, companyName);
				}
			}
		} finally {
			// serverUrl is overwritten inside the loop, and restoring it keeps the task's
			// configured value.
			serverUrl = originalServerUrl;
		}
	}

	public void processForOneServer() throws InstantiationException, IllegalAccessException, ClassNotFoundException,
			SQLException, InterconnectOutSyncException, HostDatabaseNotExistException {
		Statement stmt = null;
		ResultSet rs = null;
		ResultSet rs1 = null;
		try {

			// actionOnly is 1, so the procedure created by UploadPreValidationTask reuses each
			// given id. It adds a TRANSACTION_LOG_ACTIONED row for this site when missing and
			// creates no new log row.
			String sql = "select newTransLogId from SP_STAMP_TRANSACTION_LOG(null,null,null," + siteTillId + ",?,1)";
			PreparedStatement ps = getPreparedStatement(sql);
			if (allowDebug) {
				TaskManager.writeToLog(sql, verbosDebugFileName);
			}
			int minTransLog = 999999999;
			int maxTranslog = 0;
			int returnTransLogId = 0;

			for (int i = 0; i < transLogIds.length; i++) {
				int id = transLogIds[i];
				if (id < minTransLog) {
					minTransLog = id;
				}
				if (id > maxTranslog) {
					maxTranslog = id;
				}
				if (id > 0) {
					ps.setInt(1, id);
					if (allowDebug) {
						TaskManager.writeToLog(id + "", verbosDebugFileName);
					}
					rs = ps.executeQuery();
					if (rs.next()) {
						returnTransLogId = rs.getInt(1);
					}
					rs.close();
					// The procedure returns -1 only when asked to action id -1. Such a result
					// aborts before the header is written.
					if (returnTransLogId == -1) {
						// failed
						throw new SQLException("Failed to get the next id for generator: GEN_TRANSACTION_LOG_ID");
					}
				}
			}
			// Replaces the site's type 1, status 1 header with one whose log_count is the highest
			// id in transLogIds. For example, ids {12, 0, 40} stamp 12 and 40 and store 40, while
			// an empty array stores 0.
			String stampUploadLog = "delete from transaction_log_hdr where site_id=" + siteTillId
					+ " and type_id=1 and status=1;";
			String stampUploadLog1 = "insert into transaction_log_hdr(site_id,type_id,status,log_count) values ("
					+ siteTillId + ",1,1," + maxTranslog + ");";
			stmt = getStatement();
			stmt.setQueryTimeout(QUERY_TIME_OUT);
			stmt.executeUpdate(stampUploadLog);
			stmt.executeUpdate(stampUploadLog1);

			if (newTransactionLogToSaveOnHost != null && newTransactionLogToSaveOnHost.length > 0) {
				// A statement is stamped only when no type 4 row exists yet for its table and id.
				String lookupForExistingType4Sql = "select * from transaction_log where table_name = ? and primary_key_id = ? "
						+ "and transaction_type = 4";
				ps = getPreparedStatement(lookupForExistingType4Sql);
				PreparedStatement stampPs = getPreparedStatement(
						"select newTransLogId from SP_STAMP_TRANSACTION_LOG(?,?,?,?,?,?)");
				for (int i = 0; i < newTransactionLogToSaveOnHost.length; i++) {
					sql = newTransactionLogToSaveOnHost[i];
					if (allowDebug) {
						TaskManager.writeToLog(sql, verbosDebugFileName);
					}
					// get the table_name and primary_key_id from the sql itself
					String tableNameAndId = getTableNameAndPrimaryKeyIdFromSql(sql);
					// The extracted text looks like ITEM',42. The quote is stripped from the table
					// name and the rest is parsed as the id.
					String[] splits = tableNameAndId.split(",");
					String tableName = splits[0].replace("'", "");
					int id = Integer.parseInt(splits[1]);
					// lets check if this table name and id already exists in type 4, if not then only we insert for
					// this table_name and id
					ps.setString(1, tableName);
					ps.setInt(2, id);
					if (allowDebug) {
						TaskManager.writeToLog(tableName, verbosDebugFileName);
					}
					if (allowDebug) {
						TaskManager.writeToLog(id + "", verbosDebugFileName);
					}
					rs = ps.executeQuery();
					if (!rs.next()) {
						// don't exists, so lets proceed
						if (allowDebug) {
							TaskManager.writeToLog(sql + "", verbosDebugFileName);
						}
						bindStampTransactionLogCall(stampPs, sql);
						rs1 = stampPs.executeQuery();
						if (rs1.next()) {
							returnTransLogId = rs1.getInt(1);
						}
					}
				}
			}
			// One commit covers the header rewrite and every stamp on this server.
			dbConnection.commit();
		} finally {
			try {
				if (rs1 != null) {
					rs1.close();
				}
			} catch (Exception e) {
			}
			try {
				rs.close();
			} catch (Exception e) {

			}
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Binds the call's six arguments: the quoted table name as a string, then five values that are
	 * each an integer or null. A null is bound as SQL NULL of INTEGER type. The match ignores case
	 * and allows spaces, so SP_STAMP_TRANSACTION_LOG('ITEM', 42, 4, null, 7, 0) binds ITEM, 42, 4,
	 * NULL, 7, 0. The second argument must be an integer, and text with no such call raises an
	 * SQLException.
	 */
	private void bindStampTransactionLogCall(PreparedStatement stampPs, String sql) throws SQLException {
		Matcher matcher = Pattern.compile("SP_STAMP_TRANSACTION_LOG\\s*\\(\\s*'([a-zA-Z_]+)'\\s*,\\s*(-?\\d+)"
				+ "\\s*,\\s*(-?\\d+|null)\\s*,\\s*(-?\\d+|null)\\s*,\\s*(-?\\d+|null)\\s*,\\s*(-?\\d+|null)\\s*\\)",
				Pattern.CASE_INSENSITIVE).matcher(sql);
		if (!matcher.find()) {
			throw new SQLException("Unexpected transaction log statement: " + sql);
		}
		stampPs.setString(1, matcher.group(1));
		for (int p = 2; p <= 6; p++) {
			String value = matcher.group(p);
			if (value.equalsIgnoreCase("null")) {
				stampPs.setNull(p, Types.INTEGER);
			} else {
				stampPs.setInt(p, Integer.parseInt(value));
			}
		}
	}

	private String getTableNameAndPrimaryKeyIdFromSql(String sql) {
		// extracts the quoted table name followed by the primary record id, e.g.
		// SP_STAMP_TRANSACTION_LOG('TABLE_NAME',ID,...) gives 'TABLE_NAME',ID
		Pattern findTableNameAndPrimaryKeyIdPart = Pattern
				.compile("(?<=SP_STAMP_TRANSACTION_LOG\\(')[a-zA-Z_]+',[-\\d]+");
		// The lookbehind consumes the opening quote, so a match keeps only the closing one, as in
		// ITEM',42. Unlike the binder, this pattern is case-sensitive and allows no spaces.
		Matcher matcher = findTableNameAndPrimaryKeyIdPart.matcher(sql);
		if (matcher.find()) {
			return matcher.group();
		}
		// if reach here, means not found what we require
		return "";
	}
}
