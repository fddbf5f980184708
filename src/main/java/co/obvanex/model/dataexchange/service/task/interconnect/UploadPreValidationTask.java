/*
 * Prepares an upload by making sure the SP_STAMP_TRANSACTION_LOG procedure exists on the host. It
 * then reads host state into fields: the highest build description, the [ALLSYNC] upgrade script
 * names, whether the interconnect shuttle upgrade row is present, and the site till's next upload
 * log number. process() must run before getSyncParameters(), which packs those fields with two
 * constant values into a six-element array. Until then, or when siteTillId is 0, the fields stay
 * empty strings. The reading helpers are static and take an open Statement, so they can be called
 * without a task instance.
 */
package co.obvanex.model.dataexchange.service.task.interconnect;

import co.obvanex.model.dataexchange.service.HostDatabaseNotExistException;
import co.obvanex.model.dataexchange.service.InterconnectOutSyncException;
import co.obvanex.model.dataexchange.service.TaskManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class UploadPreValidationTask extends AbstractTask {

	protected int siteTillId = 0;
	private String hostDbVersion = "";
	private String hostAllSyncScripts = "";
	private String interconnectShuttleRelease = "";
	private String uploadUpToCount = "";
	private int clientMaxRam = 0;

	public UploadPreValidationTask(String companyName, String tillName, int siteTillId, String dbHostUrl, int clientMaxRam,
			String clientFirebirdVersion) {
		super(UPLOAD_PREVALIDATION_TASK, companyName, tillName, dbHostUrl, 90);
		setClientFirebirdVersion(clientFirebirdVersion);
		this.siteTillId = siteTillId;
		this.clientMaxRam = clientMaxRam;
	}

	@Override
	public void process() throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException,
			InterconnectOutSyncException, HostDatabaseNotExistException {
		if (siteTillId == 0) {
			// no point continue
		} else {
			Statement stmt = null;
			if (allowDebug) {
				TaskManager.writeToLog("UploadPreValidationTask 10", verbosDebugFileName);
			}
			try {
				stmt = getStatement();
				stmt.setQueryTimeout(QUERY_TIME_OUT);
				if (allowDebug) {
					TaskManager.writeToLog("UploadPreValidationTask 20", verbosDebugFileName);
				}
				// Runs before the reads. createProcedure commits the connection whether or not it
				// creates anything.
				addPerformanceEnhancingProcedures(stmt);

				if (allowDebug) {
					TaskManager.writeToLog("UploadPreValidationTask 30", verbosDebugFileName);
				}
				// initiate the data
				hostDbVersion = getDbVersion(stmt);
				if (allowDebug) {
					TaskManager.writeToLog("UploadPreValidationTask 40", verbosDebugFileName);
				}
				hostAllSyncScripts = getAllSyncScriptsNames(stmt);
				if (allowDebug) {
					TaskManager.writeToLog("UploadPreValidationTask 50", verbosDebugFileName);
				}
				interconnectShuttleRelease = getInterconnectShuttleReleaseFlag(stmt);
				if (allowDebug) {
					TaskManager.writeToLog("UploadPreValidationTask 60", verbosDebugFileName);
				}
				uploadUpToCount = getUploadedUpToCount(stmt, siteTillId);
				if (allowDebug) {
					TaskManager.writeToLog("UploadPreValidationTask 70", verbosDebugFileName);
				}
			} finally {
				try {
					if (stmt != null) {
						stmt.close();
					}
				} catch (Exception e1) {

				}
			}
		}

	}

	/**
	 * Returns, as text, the number after the stored log_count of the site's type 2, status 1
	 * header. For example, log_count 250 gives "251", and a missing header gives "1". Query errors
	 * propagate rather than falling back to 1.
	 */
	public static String getUploadedUpToCount(Statement stmt, int siteTillId) throws SQLException {

		// get the last upload log
		int uploadedUpTo = 1;
		String sql1 = "select log_count from transaction_log_hdr tlh where tlh.site_id = " + siteTillId
				+ " and tlh.type_id = 2 and tlh.status = 1";
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery(sql1);
			if (rs.next()) {
				uploadedUpTo = rs.getInt(1) + 1;
			}
		} catch (SQLException e) {
			// on failure report it rather than starting from the first log
			throw e;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception ex) {

				}
			}
		}
		return uploadedUpTo + "";

	}

	/**
	 * Joins matching names with commas in script_name order, for example "A,B". No matches give an
	 * empty string.
	 */
	public static String getAllSyncScriptsNames(Statement stmt) throws SQLException {
		ResultSet rs = null;
		String toReturnString = "";
		try {
			String sql = "select script_name from system_upgrade where script_name like '%[ALLSYNC]%' order by script_name";
			rs = stmt.executeQuery(sql);

			while (rs.next()) {
				if (!toReturnString.equals("")) {
					toReturnString += ",";
				}
				toReturnString += rs.getString(1);
			}
			return toReturnString;
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {

			}
		}
	}

	/**
	 * max over a text column picks the highest value by string comparison. The aggregate returns
	 * one row even on an empty table, and its null value is then returned as is.
	 */
	public static String getDbVersion(Statement stmt) throws SQLException {
		ResultSet rs = null;
		String toReturnString = "";
		try {
			String sql = "select max(build_description) from system_upgrade";
			rs = stmt.executeQuery(sql);
			if (rs.next()) {
				toReturnString = rs.getString(1);
			}
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
			}

		}
		return toReturnString;
	}

	/**
	 * Returns the text true when the upgrade row with id 0 has the build description INTERCONNECT
	 * SHUTTLE in any letter case, otherwise false.
	 */
	public static String getInterconnectShuttleReleaseFlag(Statement stmt) throws SQLException {
		ResultSet rs = null;
		String toReturnString = "";
		try {
			String sql = "select 1 from system_upgrade where system_upgrade_id = 0"
					+ " and upper(build_description) = 'INTERCONNECT SHUTTLE'";
			rs = stmt.executeQuery(sql);
			if (rs.next()) {
				toReturnString = "true";
			} else {
				toReturnString = "false";
			}
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {

			}
		}
		return toReturnString;
	}

	/**
	 * Defines the stamping procedure used by UpdateTransLogActionedForDownloadTask. With
	 * actionOnly 1 and transLogId -1 it returns -1. With actionOnly 0 it takes a new id from
	 * GEN_TRANSACTION_LOG_ID and inserts a TRANSACTION_LOG row; otherwise it reuses transLogId.
	 * Any resulting id above -1 then gets a TRANSACTION_LOG_ACTIONED row for siteId unless one
	 * exists, and the id is returned as one row.
	 */
	private void addPerformanceEnhancingProcedures(Statement stmtMast) throws SQLException {
		String procName = "SP_STAMP_TRANSACTION_LOG";
		if (allowDebug) {
			TaskManager.writeToLog("addPerformanceEnhancingProcedures 10", verbosDebugFileName);
		}
		createProcedure(stmtMast, procName,
				"CREATE procedure " + procName + " (tableName varchar(55), primaryKey integer, "
						+ "typeId smallint, siteId integer, transLogId integer, actionOnly smallint) "
						+ "returns (newTransLogId integer) AS declare variable tmpcount integer; begin  "
						+ "  if (actionOnly = 1 and transLogId = -1) then begin  newTransLogId = -1; end "
						+ "else begin if (actionOnly = 0) then begin SELECT "
						+ "gen_id(GEN_TRANSACTION_LOG_ID,1) FROM RDB$database INTO :newTransLogId; INSERT INTO "
						+ "TRANSACTION_LOG (transaction_log_id, table_name,primary_key_id,transaction_type) VALUES("
						+ ":newTransLogId, :tableName,:primaryKey,:typeId); end else begin newTransLogId = transLogId; "
						+ "end if (newTransLogId > -1) then begin SELECT COUNT(1) FROM TRANSACTION_LOG_ACTIONED "
						+ "where transaction_log_id = :newTransLogId and site_id = :siteId into :tmpcount; if "
						+ "(tmpcount = 0) then  INSERT INTO TRANSACTION_LOG_ACTIONED (transaction_log_id,site_id) "
						+ "VALUES (:newTransLogId, :siteId); end end suspend; end", allowDebug, verbosDebugFileName);

	}

	/**
	 * Creates the procedure only when no non-system procedure of that name exists, so an existing
	 * one keeps its current body. The connection is committed in both cases, which also commits
	 * any earlier uncommitted work on it.
	 */
	public static void createProcedure(Statement stmtMast, String procName, String procBodyMaster, boolean allowDebug,
			String verbosDebugFileName) throws SQLException {
		// check for the existence of the proc
		String sqlx = " select * from rdb$procedures where (rdb$system_flag is null or rdb$system_flag = 0) "
				+ "and rdb$procedure_name = '" + procName + "'";
		if (allowDebug) {
			TaskManager.writeToLog("createProcedure 10", verbosDebugFileName);
		}
		boolean procExists = true;
		ResultSet rs = stmtMast.executeQuery(sqlx);
		if (allowDebug) {
			TaskManager.writeToLog("createProcedure 20", verbosDebugFileName);
		}
		if (!rs.next()) {
			procExists = false;
		}
		if (allowDebug) {
			TaskManager.writeToLog("createProcedure 30", verbosDebugFileName);
		}
		rs.close();
		if (allowDebug) {
			TaskManager.writeToLog("createProcedure 40", verbosDebugFileName);
		}
		if (!procExists) {
			// add the procedure
			stmtMast.execute(procBodyMaster);
		}
		if (allowDebug) {
			TaskManager.writeToLog("createProcedure 50", verbosDebugFileName);
		}
		stmtMast.getConnection().commit();
		if (allowDebug) {
			TaskManager.writeToLog("createProcedure 60", verbosDebugFileName);
		}
	}

	/**
	 * The index order is fixed: 0 is the version, 1 the script names, 2 the shuttle flag and 3 the
	 * next upload log number. Indexes 4 and 5 hold constant values.
	 */
	public String[] getSyncParameters() {
		// host data collected by process() plus fixed sync options
		String[] toReturn = new String[6];
		toReturn[0] = hostDbVersion;
		toReturn[1] = hostAllSyncScripts;
		toReturn[2] = interconnectShuttleRelease;
		toReturn[3] = uploadUpToCount;
		toReturn[4] = "5000";
		toReturn[5] = "20";
		if (allowDebug) {
			TaskManager.writeToLog(
					"UploadPreValidationTask SyncTask Data UploadUpToCount:" + uploadUpToCount, verbosDebugFileName);
		}
		return toReturn;
	}
}
