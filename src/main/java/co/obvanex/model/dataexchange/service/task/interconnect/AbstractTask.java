/*
 * Base class for a task that syncs one company and till against a Firebird host database, with
 * subclasses doing the work in process. Each task holds its identity (type, company, till, server
 * URL) and a priority that is capped by the company's license priority. It opens a connection
 * lazily with autocommit off and keeps a cache of prepared statements per SQL text, which
 * rollbackDbConnection and closeDbConnection close. An exception stored by
 * setRuntimeExceptionAndTearDown is later re-thrown by throwRuntimeException under its own type.
 * compareTo gives the order in which queued tasks run.
 */
package co.obvanex.model.dataexchange.service.task.interconnect;

import co.obvanex.model.dataexchange.service.BlockListException;
import co.obvanex.model.dataexchange.service.ConfigManager;
import co.obvanex.model.dataexchange.service.DailyAuditLockManager;
import co.obvanex.model.dataexchange.service.FailedDueToOutstandingDbSchemaChangeException;
import co.obvanex.model.dataexchange.service.FirebirdLockManager;
import co.obvanex.model.dataexchange.service.HostDatabaseNotExistException;
import co.obvanex.model.dataexchange.service.InterconnectOutSyncException;
import co.obvanex.model.dataexchange.service.SQLErrorException;
import co.obvanex.model.dataexchange.service.SqlAnaylzerException;
import co.obvanex.model.dataexchange.service.TaskManager;
import co.obvanex.model.dataexchange.service.UnknownException;
import co.obvanex.model.dataexchange.service.WsRestartedException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public abstract class AbstractTask implements Comparable<AbstractTask> {
	public static final int UPLOAD_TASK = 1;
	public static final int UPLOAD_PREVALIDATION_TASK = 2;
	public static final int DOWNLOAD_TASK = 3;
	public static final int DOWNLOAD_STAMP_TRANSACTION_LOG_ACTIONED_TASK = 4;
	public static final int DAILY_AUDIT_HOST_RECORD_COUNT_CHECK = 5;
	public static final int DAILY_AUDIT_PREVALIDATION_TASK = 6;
	public static final int DAILY_AUDIT_LOCAL_RECORD_COUNT_CHECK = 7;
	public static final int DAILY_AUDIT_STAMP_HOST_TRANS_LOG_FOR_LOCAL_RECORD_CHECK = 8;
	public static final int DAILY_AUDIT_PRICE_ACCURACEY_CHECK = 9;
	public static final int DAILY_AUDIT_QTY_ACCURACEY_CHECK = 10;
	public static final int DAILY_AUDIT_MISSING_RECORDS_CHECK = 11;
	public static final int DAILY_AUDIT_PRE_VALIDATION_SYNC_BACKLOG_CHECK = 12;

	/**
	 * Both host addresses come from system properties and are read once, when the class loads.
	 */
	public static final String FB_MIRROW_URL = System.getProperty("ir.ws.fb.mirror", "10.177.128.140");
	public static final String FB_LIVE_URL = System.getProperty("ir.ws.fb.live", "192.168.100.125");

	/**
	 * closeAllStatement sets this to null, and getPreparedStatement creates it again on next use.
	 */
	private HashMap<String, PreparedStatement> psCache = new HashMap<String, PreparedStatement>();
	private boolean moveTaskIntoCompletedList = true;
	/**
	 * Passed to setQueryTimeout, so the unit is seconds: 1200 s, or 20 minutes.
	 */
	public static final int QUERY_TIME_OUT = 1200;
	protected String companyName = null;
	protected String tillName = null;
	protected int priority = 100;

	private Exception runtimeException = null;

	/**
	 * Both ids start at -1, which means not read yet. getSiteId and getTillId query only while the
	 * value is still negative.
	 */
	private int siteId = -1;
	private int tillId = -1;

	Connection dbConnection = null;
	String clientFirebirdVersion;
	String serverUrl = "";
	String charset = null;

	private int taskType = 0;
	boolean allowDebug = false;

	String verbosDebugFileName = null;

	private Date startDate = null;

	protected AbstractTask(int taskType, String companyName, String tillName,
			String dbServerUrl) {
		this(taskType, companyName, tillName, dbServerUrl,
				100);
	}

	protected AbstractTask(int taskType, String companyName, String tillName,
			String dbServerUrl, int priority) {
		this.taskType = taskType;
		this.companyName = companyName;
		this.tillName = tillName;
		
		// The lower number wins. For example, a requested priority of 100 with a license priority
		// of 1 gives 1, which makes isForceToGetConnection true.
		int priorityOverwrite = ConfigManager.getInstance().getLicensePriority(companyName, tillName);
		if(priorityOverwrite < priority)
			this.priority = priorityOverwrite;
		else
			this.priority = priority;
		
		serverUrl = dbServerUrl;

		allowDebug = ConfigManager.getInstance().isAllowDebug(taskType,
				companyName, tillName);

		// This must run after companyName and tillName are set, because the log name is built from
		// them. For example, company ABC, till T1 and UPLOAD_TASK give zz_ABC_T1-upload.log.
		this.verbosDebugFileName = getLogFileName(taskType);
	}

	void setClientFirebirdVersion(String clientFirebirdVersion) {
		this.clientFirebirdVersion = clientFirebirdVersion;
	}

	/**
	 * Opens the connection on first use. Each call returns a new, uncached Statement that the
	 * caller must close.
	 */
	Statement getStatement() throws HostDatabaseNotExistException,
			SQLException {
		if (dbConnection == null)	
			setDbConnection();
		
		return dbConnection.createStatement();
	}

	protected PreparedStatement getPreparedStatement(String sql)
			throws SQLException, HostDatabaseNotExistException {
		PreparedStatement psHost;
		if (dbConnection == null)
			setDbConnection();

		if (psCache == null)
			psCache = new HashMap<String, PreparedStatement>();

		// The cache is keyed by the exact SQL text. A hit returns the same object, so parameters
		// bound by an earlier caller stay set until they are overwritten.
		if (psCache.containsKey(sql))
			return psCache.get(sql);

		psHost = dbConnection.prepareStatement(sql);
		psHost.setQueryTimeout(QUERY_TIME_OUT);
		psCache.put(sql, psHost);

		return psHost;
	}

	private void setDbConnection() throws HostDatabaseNotExistException {
		if (dbConnection == null) {
			dbConnection = getDbConnection(companyName, serverUrl, charset);
		}
	}

	/**
	 * Builds the URL from the host, port 3050, the database directory and companyName.fdb, and
	 * logs in as SYSDBA. Any non-null charset leads to WIN1252, while null leaves the driver
	 * default. The connection comes back with autocommit off, so the caller must commit or roll
	 * back.
	 */
	public static Connection getDbConnection(String companyName,
			String dbHostUrl, String charset) throws HostDatabaseNotExistException {
		boolean debug = false;
		String dbFullURL;
		Connection conn = null;

		if (debug) {
			TaskManager.writeToLog("connectToInternetHostDB: 10");
		}
		try {
			// DriverManager is JVM-wide, so the 10-second login timeout set here applies to every
			// other connection too.
			if (DriverManager.getLoginTimeout() == 0) {
				DriverManager.setLoginTimeout(10);
			}
		} catch (Exception etomeOut) {
		}

		dbFullURL = new StringBuilder("jdbc:")
				.append("firebirdsql").append(":")
				.append(dbHostUrl).append("/").append("3050")
				.append(":")
				.append(System.getProperty("ir.ws.hostdb.dir", "/home/datastor/web/")).append(companyName)
				.append(".fdb").toString();
		try {
			if (debug) {
				TaskManager.writeToLog("connectToInternetHostDB: 20");
			}
			Class.forName("org.firebirdsql.jdbc.FBDriver");

			if (debug) {
				TaskManager.writeToLog("connectToInternetHostDB: 30");
			}

			String dbUserName = "SYSDBA";
			String dbPassword = System.getProperty("ir.ws.hostdb.password", "DB_PASSWORD_PLACEHOLDER");

			Properties props = new Properties();
			props.put("user", dbUserName);
			props.put("password", dbPassword);

			if (charset != null) {
				if (charset.equalsIgnoreCase("cp1252")) {
					props.put("charset", "WIN1252");
					props.put("lc_ctype", "WIN1252");
				} else {
					props.put("charset", "WIN1252");
					props.put("lc_ctype", "WIN1252");

					TaskManager.writeToLog(new StringBuilder("Unsupported charset: ").append(charset)
					.append(". Using default set now.").toString());
				}
			}
			if (debug) {
				TaskManager.writeToLog(new StringBuilder(
						"get db connection 20").append(charset).toString());
			}
			conn = DriverManager.getConnection(
					new StringBuilder(dbFullURL).toString(), props);
			if (debug) {
				TaskManager.writeToLog("connectToInternetHostDB: 40");
			}
			conn.setAutoCommit(false);
			if (debug) {
				TaskManager.writeToLog("connectToInternetHostDB: 50");
			}
			return conn;
		} catch (Exception e) {
			// A failure is logged only for the live host. Failures against other hosts just throw.
			if (dbHostUrl.equals(FB_LIVE_URL)) {
				TaskManager.writeToLog(new StringBuilder("Unable to initialize FB Connection to ").append(dbFullURL).toString());
			}
			throw new HostDatabaseNotExistException();
		}
	}

	/**
	 * Closes each cached statement and logs any close failure, then sets the cache to null.
	 */
	private void closeAllStatement() {
		PreparedStatement ps = null;
		if (psCache.size() > 0) {
			Iterator it = psCache.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry pairs = (Map.Entry) it.next();
				ps = (PreparedStatement) pairs.getValue();
				try {
					ps.close();
				} catch (Exception closePsExc) {
					TaskManager.writeToLog(closePsExc);
				}
			}
			psCache.clear();
		}
		psCache = null;
		ps = null;
	}

	public void rollbackDbConnection() {
		if (psCache != null)
			closeAllStatement();

		try {
			if (dbConnection != null)
				dbConnection.rollback();
		} catch (Exception closePsExc) {
			TaskManager.writeToLog(closePsExc);
			// If the rollback itself fails, the connection is closed, so the next getStatement or
			// getPreparedStatement opens a fresh one.
			closeDbConnection();
		}
	}

	public void closeDbConnection() {
		if (psCache != null)
			closeAllStatement();

		try {
			if (dbConnection != null)
				dbConnection.close();
		} catch (Exception closePsExc) {
			TaskManager.writeToLog(closePsExc);
		}
		// Clearing the field makes later statement calls reconnect.
		dbConnection = null;
	}

	/**
	 * Reads through the current connection without opening one. Any failure, or a till with no
	 * row, is logged or ignored and -1 is returned, so the query runs again on the next call.
	 */
	public int getSiteId() {
		if (siteId < 0) {
			String sql = "select site_id from till where till_name = ?";
			ResultSet rs = null;
			PreparedStatement stmt = null;
			try {
				stmt = dbConnection.prepareStatement(sql);
				stmt.setString(1, tillName);
				rs = stmt.executeQuery();
				if (rs.next()) {
					siteId = rs.getInt(1);
				}
			} catch (Exception exc) {
				TaskManager.writeToLog(exc);
			} finally {
				try {
					if (rs != null)
						rs.close();
				} catch (Exception e) {
				}
				try {
					if (stmt != null)
						stmt.close();
				} catch (Exception e) {
				}
			}
		}
		return siteId;
	}

	public int getTillId() {
		if (tillId < 0) {
			String sql = "select till_id from till where till_name = ?";
			ResultSet rs = null;
			PreparedStatement stmt = null;
			try {
				stmt = dbConnection.prepareStatement(sql);
				stmt.setString(1, tillName);
				rs = stmt.executeQuery();
				if (rs.next()) {
					tillId = rs.getInt(1);
				}
			} catch (Exception exc) {
				TaskManager.writeToLog(exc);
			} finally {
				try {
					if (rs != null)
						rs.close();
				} catch (Exception e) {
				}
				try {
					if (stmt != null)
						stmt.close();
				} catch (Exception e) {
				}
			}
		}
		return tillId;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getCompanyName() {
		return companyName;
	}

	public String getTillName() {
		return tillName;
	}

	public int getTypeId() {
		return taskType;
	}

	/**
	 * Example: server url h, company ABC, till T1 and UPLOAD_TASK give h:ABC:T1:1. The static
	 * overload builds the same string from its parameters.
	 */
	public String getKey() {
		return new StringBuilder(String.valueOf(serverUrl)).append(":").append(companyName).append(":").append(tillName).append(":").append(taskType).toString();
	}

	public static String getKey(String companyName, String tillName,
			int taskType, String dbHostUrl) {
		return new StringBuilder(String.valueOf(dbHostUrl)).append(":").append(companyName).append(":").append(tillName).append(":").append(taskType).toString();
	}

	/**
	 * Tasks with priority 1 or lower sort first, and tasks whose company is locked sort after the
	 * rest. Otherwise the lower priority number comes first. The force and lock state of both tasks
	 * is checked, and equal priorities compare as 0.
	 */
	@Override
	public int compareTo(AbstractTask o) {
		// If both tasks are forced, they compare as 0 whatever their other settings. Example:
		// priorities 1 and 50 give -1, so the forced task runs first.
		boolean thisForce = isForceToGetConnection();
		boolean otherForce = o.isForceToGetConnection();
		if (thisForce != otherForce)
			return thisForce ? -1 : 1;
		if (thisForce)
			return 0;
			
		boolean thisLocked = FirebirdLockManager.getInstance().isCompanyLocked(serverUrl, companyName);
		boolean otherLocked = FirebirdLockManager.getInstance().isCompanyLocked(o.serverUrl, o.companyName);
		// The lock check uses each task's own server and company, and only decides the order when
		// exactly one of the two is locked.
		if (thisLocked != otherLocked)
			return thisLocked ? 10000 : -10000;
		
		if (this.priority > o.priority)
			return 1;
		else if (this.priority < o.priority)
			return -1;
		else
			return 0;

	}

	public void setRuntimeExceptionAndTearDown(Exception exceptionDescription) {
		this.runtimeException = exceptionDescription;
		
		// Only these three daily audit types hold a lock for company and till, so it is released
		// as soon as a failure is recorded.
		if(taskType == DAILY_AUDIT_MISSING_RECORDS_CHECK
				|| taskType == DAILY_AUDIT_PRICE_ACCURACEY_CHECK
				|| taskType == DAILY_AUDIT_QTY_ACCURACEY_CHECK)
		{
			DailyAuditLockManager.getInstance().releaseLockForDailyAudit(this.serverUrl, this.companyName, tillName);
		}
	}

	public boolean hasRuntimeException() {
		if (runtimeException == null)
			return false;
		else
			return true;
	}

	public void throwRuntimeException()
			throws InterconnectOutSyncException, BlockListException,
			FailedDueToOutstandingDbSchemaChangeException,
			HostDatabaseNotExistException, SqlAnaylzerException,
			SQLErrorException, WsRestartedException,
			UnknownException {
		
		// The known checked types are re-thrown as they are. Anything else is wrapped in an
		// UnknownException that keeps the original message and stack trace.
		if (runtimeException != null) {
			if (runtimeException instanceof InterconnectOutSyncException)
				throw (InterconnectOutSyncException) runtimeException;
			else if (runtimeException instanceof BlockListException)
				throw (BlockListException) runtimeException;
			else if (runtimeException instanceof FailedDueToOutstandingDbSchemaChangeException)
				throw (FailedDueToOutstandingDbSchemaChangeException) runtimeException;
			else if (runtimeException instanceof HostDatabaseNotExistException)
				throw (HostDatabaseNotExistException) runtimeException;
			else if (runtimeException instanceof SqlAnaylzerException)
				throw (SqlAnaylzerException) runtimeException;
			else if (runtimeException instanceof SQLErrorException)
				throw (SQLErrorException) runtimeException;
			else if (runtimeException instanceof WsRestartedException)
				throw (WsRestartedException) runtimeException;

			UnknownException e = new UnknownException(
					runtimeException.getMessage());
			e.setStackTrace(runtimeException.getStackTrace());
			throw e;
		}
	}
	
	protected String getLogFileName(int taskType) {
		return new StringBuilder("zz_").append(companyName).append("_").append(tillName).append("-")
				.append(getTaskDecriptionFromTypeId(taskType)).append(".log").toString();
	}

	public abstract void process()
			throws InstantiationException, IllegalAccessException,
			ClassNotFoundException, SQLException,
			InterconnectOutSyncException, BlockListException,
			SqlAnaylzerException, HostDatabaseNotExistException,
			Exception;

	/**
	 * Types with no entry here, such as UPLOAD_PREVALIDATION types 6 and 7, return null, and the
	 * log file name then contains null.
	 */
	public static String getTaskDecriptionFromTypeId(int taskType) {
		if (taskType == DOWNLOAD_TASK)
			return "download";

		if (taskType == UPLOAD_TASK)
			return "upload";

		if (taskType == DOWNLOAD_STAMP_TRANSACTION_LOG_ACTIONED_TASK)
			return "stampdownloadtransactionlogactioned";

		if (taskType == UPLOAD_PREVALIDATION_TASK)
			return "uploadprevalidation";
		
		if(taskType == DAILY_AUDIT_HOST_RECORD_COUNT_CHECK)
			return "dailyaudithostrecordcount";
		
		if(taskType == DAILY_AUDIT_PRICE_ACCURACEY_CHECK)
			return "dailyauditpricecheck";
		
		if(taskType == DAILY_AUDIT_QTY_ACCURACEY_CHECK)
			return "dailyauditqtycheck";
		
		if(taskType == DAILY_AUDIT_MISSING_RECORDS_CHECK)
			return "dailyauditmissingrecordupdate";
		
		if(taskType == DAILY_AUDIT_STAMP_HOST_TRANS_LOG_FOR_LOCAL_RECORD_CHECK)
			return "dailyauditstamphostlogforlocalrecordcheck";
		
		if(taskType == DAILY_AUDIT_PRE_VALIDATION_SYNC_BACKLOG_CHECK)
			return "dailyauditprevalidation";

		return null;
	}

	public String getServerUrl() {
		return this.serverUrl;
	}

	public void setStartTime(Date startDate) {
		this.startDate = startDate;
	}

	public Date getStartTime() {
		return this.startDate;
	}

	public int getPriority() {
		return priority;
	}

	public boolean isMoveTaskIntoCompletedList() {
		return moveTaskIntoCompletedList;
	}

	public boolean isForceToGetConnection() {
		// The threshold is inclusive, so 0 and negative priorities also force a connection.
		if (priority <= 1)
			return true;
		else
			return false;
	}

	public void setMoveTaskIntoCompletedList(boolean moveTaskIntoCompletedList) {
		this.moveTaskIntoCompletedList = moveTaskIntoCompletedList;
	}

	protected int getDownloadedUpTo(int siteTillId)
			throws SQLException, HostDatabaseNotExistException {
		int downloadedUpTo = 0;
		// This statement comes from the cache and stays open after the call. Only the result set
		// is closed here.
		PreparedStatement ps = getPreparedStatement(
				"select log_count from transaction_log_hdr tlh where tlh.site_id = ? and tlh.type_id = 1 and tlh.status = 1");
		ResultSet rs = null;
		try {
			// Download entries are stored under the negated site/till id
			ps.setInt(1, -siteTillId);
			rs = ps.executeQuery();
			if (rs.next()) {
				downloadedUpTo = rs.getInt(1);
			}
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (Exception e) {
				}
		}
		return downloadedUpTo;
	}

}
