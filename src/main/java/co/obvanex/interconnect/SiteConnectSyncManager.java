/*
 * Runs one till's two-way data sync with a remote host through an Axis2 web service stub. connect
 * runs a two-step handshake that fills hostDbDetails and sets the upload builder's limits.
 * uploadRow feeds local rows into that builder, and uploadCommit sends the collected SQL, waits
 * for the host's committed log id and marks those local ids as actioned. download asks the host
 * for prepared batches and replays each one locally through processDownloadBatch, which commits in
 * chunks and reports the applied log ids back to the host. The SiteConnect session's pause and
 * exit flags, activity time and console are shared by all of these steps, and connect must run
 * before the upload calls because it creates the builder.
 */
package co.obvanex.interconnect;

import co.obvanex.model.dataexchange.service.BlockListException;
import co.obvanex.model.dataexchange.service.HostCommitFailed;
import co.obvanex.model.dataexchange.service.HostDatabaseNotExistException;
import co.obvanex.model.dataexchange.service.InterconnectOutSyncException;
import co.obvanex.model.dataexchange.service.SQLErrorException;
import co.obvanex.model.dataexchange.service.SqlAnaylzer;
import co.obvanex.model.dataexchange.service.SqlAnaylzerException;
import co.obvanex.model.dataexchange.service.UnknownException;
import co.obvanex.model.dataexchange.service.WsRestartedException;
import co.obvanex.model.dataexchange.service.interconnect.IRInterconnectWebserviceBlockListExceptionException;
import co.obvanex.model.dataexchange.service.interconnect.IRInterconnectWebserviceFailedDueToOutstandingDbSchemaChangeExceptionException;
import co.obvanex.model.dataexchange.service.interconnect.IRInterconnectWebserviceHostDatabaseNotExistExceptionException;
import co.obvanex.model.dataexchange.service.interconnect.IRInterconnectWebserviceInterconnectOutSyncExceptionException;
import co.obvanex.model.dataexchange.service.interconnect.IRInterconnectWebserviceSQLErrorExceptionException;
import co.obvanex.model.dataexchange.service.interconnect.IRInterconnectWebserviceSqlAnaylzerExceptionException;
import co.obvanex.model.dataexchange.service.interconnect.IRInterconnectWebserviceStub;
import co.obvanex.model.dataexchange.service.interconnect.IRInterconnectWebserviceUnknownExceptionException;
import co.obvanex.model.dataexchange.service.interconnect.IRInterconnectWebserviceWsRestartedExceptionException;
import co.obvanex.model.dataexchange.service.task.interconnect.DownloadSyncTask;
import co.obvanex.model.dataexchange.service.task.interconnect.UploadSyncTask;
import co.obvanex.model.dataexchange.service.task.interconnect.xsd.DownloadDataEntity;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.RetryAnnotation;
import co.obvanex.model.utils.Retryer;
import co.obvanex.model.utils.RetryerInterrupted;
import co.obvanex.model.utils.RetryerRunnable;
import co.obvanex.model.utils.Security;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.Site;
import co.obvanex.persistence.SystemCred;
import co.obvanex.persistence.SystemOption;
import co.obvanex.persistence.VendorArticle;
import co.obvanex.persistence.VendorArticleClsfn;
import co.obvanex.persistence.VendorArticleSite;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Random;

import org.apache.axis2.AxisFault;
import org.apache.commons.codec.binary.Base64;

public class SiteConnectSyncManager {

	/**
	 * The SiteConnect session this manager serves; its requestExit and pause state, lastActivity,
	 * console and local connection are read and written throughout.
	 */
	SiteConnect sc = null;
	/**
	 * Reset to 0 at the start of each download round.
	 */
	int rowCounter = 0;

	/**
	 * Compared with the configured DbHost credential in the constructor to pick the test endpoint,
	 * and also used by isConnectToTestingDbServer and getDbHostDescription.
	 */
	public final static String TESTING_SERVER_IP = "192.168.1.17";

	String myTestServiceUrl = "http://sync-test.example:8080/axis2/services/IRInterconnectWebservice?wsdl";
	String testServiceUrl = "http://192.168.1.41:8080/axis2/services/IRInterconnectWebservice?wsdl";
	// system property ir.ws.sync.url: the Sync service of a host other than the live one
	String LiveServiceUrl = System.getProperty("ir.ws.sync.url", "https://sync-live.example/axis2/services/IRInterconnectWebservice?wsdl");

	// 0. getDBVersion
	// 1. sync sql scripts
	// 2. interconnect shuttle release
	// 3. uploadedToCount
	// 4. max number or rows to upload
	// 5. max number of blob rows in mb to upload
	String[] hostDbDetails = null;

	/**
	 * Feeds the random pause figure shown in connect's busy message.
	 */
	Random randomGenerator = new Random();
	boolean allowVerbos = false;
	private String dbHostUrl = null;
	boolean testing = false;
	boolean hasRunOnce = false;
	/**
	 * Engine version cached once for all instances; see getFirebirdVersion.
	 */
	private static String localFirebirdVersion = null;

	/**
	 * Raw configuration text from setConfig; getCompanyName and getTillName parse their tokens out
	 * of it.
	 */
	String config = null;

	/**
	 * Reads the default till id from the local config and the default site id, then builds the
	 * stub. Field initialisers such as interconnectWS = null and defaultTillId = 0 run before this
	 * body even though they appear below it, so the values set here stand.
	 */
	public SiteConnectSyncManager(SiteConnect sc) throws Exception {
		super();

		this.sc = sc;
		this.defaultTillId = SiteConnect
				.readTillIdFromConfigFile(sc.getConnLocal());

		this.defaultSiteId = sc.pm.getDefaultSiteId();

		try {

			// init axis 2 web service ref
			SystemCred cred = new SystemCred();

			// Endpoint choice: a DbHost equal to TESTING_SERVER_IP uses testServiceUrl, the
			// testing flag uses myTestServiceUrl, and anything else uses the live URL taken from
			// the system property.
			if (cred.getValue("DbHost").equals(TESTING_SERVER_IP)
					&& !testing) {
				this.interconnectWS = new IRInterconnectWebserviceStub(
						testServiceUrl);

			} else if (testing) {
				this.interconnectWS = new IRInterconnectWebserviceStub(
						myTestServiceUrl);
				sc.console("Connect to testing wsdl on " + this.myTestServiceUrl);
			} else {
				this.interconnectWS = new IRInterconnectWebserviceStub(
						LiveServiceUrl);
			}

			// Both the socket read timeout and the connect timeout are set to 120000 ms on the
			// stub's client options, so a call stuck for longer than two minutes is abandoned by
			// the client.
			int timeout = 120 * 1000; // 2 minutes
			this.interconnectWS._getServiceClient().getOptions()
					.setProperty("SO_TIMEOUT", timeout);

			this.interconnectWS._getServiceClient().getOptions()
					.setProperty("CONNECTION_TIMEOUT", timeout);

			// Stored as text and sent with every remote call as the host database address; it also
			// drives getDbHostDescription and isConnectToTestingDbServer.
			this.dbHostUrl = cred.getValue("DbHost") + "";

		} catch (AxisFault e) {
			// Each caught failure is printed, logged and rethrown, so construction never completes
			// without a stub.
			e.printStackTrace();
			ExceptionManager.writeToErrorLog(e);
			throw e;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			ExceptionManager.writeToErrorLog(e);
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			ExceptionManager.writeToErrorLog(e);
			throw e;
		}

	}

	/**
	 * Axis2 client for the host's interconnect service; created once in the constructor and used
	 * by every remote call.
	 */
	IRInterconnectWebserviceStub interconnectWS = null;

	int defaultTillId = 0;

	int defaultSiteId = 0;

	/**
	 * Runs the handshake for siteTillId. getSyncParametersPrepare is retried until the host
	 * accepts, then getSyncParameters is retried until it returns at least six values, which are
	 * kept in hostDbDetails and used to cap the upload builder. Returns true on every path that
	 * does not throw. An exit request cancels the timers through syncExit first, and other errors
	 * leave through convertException.
	 */
	public boolean connect(final int siteTillId) throws RemoteException,
			BlockListException, HostDatabaseNotExistException, Exception {

		try {

			// Cleared first so the getters cannot read the previous session's values; it stays
			// null if the handshake fails.
			this.hostDbDetails = null;

			// The builder is created once per manager and reused; later connects only clean it.
			if (uploadBuilder == null)
				this.uploadBuilder = new SiteConnectSyncUploadBuilder(this, sc);
			else
				uploadBuilder.clean();

			if (debugAll)
				sc.console("SiteConnectSyncManager connect  10");

			RetryerRunnable runnalbe = new RetryerRunnable() {

				// The annotation's settings control how Retryer repeats this run; only AxisFault
				// and the host's block-list fault are listed as retryable exceptions.
				@Override
				@RetryAnnotation(interval = 10, randomInterval = 50, repeatTimes = 120, onlyRetryForTheseExceptions = {
						AxisFault.class,
						IRInterconnectWebserviceBlockListExceptionException.class })
				public boolean run() throws Exception {

					if (sc.requestExit)
						throw new RetryerInterrupted();
					boolean success = false;

					String exceptioMessage = null;
					if (debugAll)
						sc.console("SiteConnectSyncManager connect  20");

					try {

						// The host can refuse with false or with a block-list fault. The fault is
						// caught here, and its message becomes the console text; without one, a
						// generic busy message is shown.
						success = interconnectWS.getSyncParametersPrepare(
								getCompanyName(), getTillName(), siteTillId,
								getDbHostUrl(), getClientMaxRam(),
								getFirebirdVersion(sc.connLocal));
					} catch (co.obvanex.model.dataexchange.service.interconnect.IRInterconnectWebserviceBlockListExceptionException e) {
						if (sc.requestExit) {
							throw new RetryerInterrupted();
						}

						if (debugAll)
							sc.console("SiteConnectSyncManager connect  70");
						exceptioMessage = e.getMessage();
					}

					if (!success) {

						// nextInt(180) yields 0 to 179, so the figure shown is 120 to 299 seconds.
						int restartPauseTime = 120 + randomGenerator.nextInt(180);
						if (exceptioMessage == null)
							exceptioMessage = "Service is busy.";

						sc.console(exceptioMessage + " Retry in "
								+ restartPauseTime + " seconds.");

					}
					// Each attempt refreshes lastActivity so the session does not look idle while
					// it waits on the host.
					sc.lastActivity = System.currentTimeMillis();

					return success;
				}
			};

			Retryer.run(runnalbe);

			if (debugAll)
				sc.console("SiteConnectSyncManager connect  90");

			// Second phase: polls getSyncParameters at a fixed interval, since isIncrementInterval
			// is false, until the host returns a complete answer.
			RetryerRunnable runnable = new RetryerRunnable() {

				@Override
				@RetryAnnotation(interval = 15, repeatTimes = 720,// 180 * 4
				isIncrementInterval = false, onlyRetryForTheseExceptions = { AxisFault.class })
				public boolean run() throws Exception {

					if (sc.requestExit)
						throw new RetryerInterrupted();

					if (debugAll)
						sc.console("SiteConnectSyncManager connect  100");

					hostDbDetails = interconnectWS.getSyncParameters(
							getCompanyName(), getTillName(), getDbHostUrl());

					boolean isSuccess = false;

					if (debugAll)
						sc.console("SiteConnectSyncManager connect  110");

					// Six entries are needed because the getters read up to index 5; a shorter or
					// null answer counts as not ready.
					if (hostDbDetails != null && hostDbDetails.length > 5)
						isSuccess = true;
					
					if (debugAll) {
						sc.console("SiteConnectSyncManager connect  120 : " +isSuccess);
						if (hostDbDetails == null)
							sc.console("hostDbDetails is null");
						else
							sc.console("hostDbDetails length :" + hostDbDetails.length );
					}

					sc.lastActivity = System.currentTimeMillis();

					return isSuccess;
				}
			};

			Retryer.run(runnable);

			if (debugAll)
				sc.console("SiteConnectSyncManager connect  110");
			// Indices 4 and 5 of the host's answer bound the rows and blob megabytes in each
			// upload batch.
			uploadBuilder
					.setMaxNumOfRowsToUpload(this.getMaxUploadRowCount());
			uploadBuilder
					.setMaxNumOfBlobRowsInMBToUpload(this.getMaxUploadBlobRowInMBCount());

			if (debugAll)
				sc.console("SiteConnectSyncManager connect  120");

			// The company and till are printed only when more than one config file is being looped
			// over.
			if (!(SiteConnect.loopMultiConfigsFileNames == null)
					&& SiteConnect.loopMultiConfigsFileNames.size() > 1)
				sc.console("Connect to " + getCompanyName() + ":"
						+ getTillName());

		} catch (RetryerInterrupted e) {
			// An interrupt caused by an exit request stops the timers and still returns true; an
			// interrupt without one falls through to the final return true.
			if (sc.requestExit) {
				syncExit();
				return true;
			}
		} catch (Exception e) {
			if(debugAll)sc.console("SiteConnectSyncManager connect  130 " + e.getMessage());
			// convertException always throws, so no other failure reaches the final return.
			convertException(e);
		}

		if (debugAll)
			sc.console("SiteConnectSyncManager connect  140");
		return true;

	}

	/**
	 * downloadJobWaitTime is read once per download round and then reset to 0.
	 */
	int uploadJobWaitTime = 0;
	int downloadJobWaitTime = 0;
	/**
	 * Turns on the numbered trace messages in connect.
	 */
	boolean debugAll = false;

	/**
	 * Maps the stub's generated fault types to the model's exceptions, keeping the message where
	 * the target takes one; the block-list fault and the outstanding-schema-change fault both
	 * become BlockListException. An AxisFault whose message contains "timed out" becomes
	 * SocketTimeoutException, any other AxisFault is rethrown as is, and all other exceptions pass
	 * through unchanged. Every branch throws, so a caller's catch block ends here.
	 */
	private void convertException(Exception e) throws RemoteException,
			BlockListException, HostDatabaseNotExistException,
			WsRestartedException, SocketTimeoutException, Exception {

		if (e instanceof IRInterconnectWebserviceInterconnectOutSyncExceptionException)
			throw new InterconnectOutSyncException();
		else if (e instanceof IRInterconnectWebserviceBlockListExceptionException)
			throw new BlockListException(e.getMessage());
		else if (e instanceof IRInterconnectWebserviceFailedDueToOutstandingDbSchemaChangeExceptionException)
			throw new BlockListException(e.getMessage());
		else if (e instanceof IRInterconnectWebserviceHostDatabaseNotExistExceptionException)
			throw new HostDatabaseNotExistException();
		else if (e instanceof IRInterconnectWebserviceSqlAnaylzerExceptionException)
			throw new SqlAnaylzerException(e.getMessage());
		else if (e instanceof IRInterconnectWebserviceSQLErrorExceptionException)
			throw new SQLErrorException(e.getMessage());
		else if (e instanceof IRInterconnectWebserviceWsRestartedExceptionException)
			throw new WsRestartedException();
		else if (e instanceof IRInterconnectWebserviceUnknownExceptionException)
			throw new UnknownException(e.getMessage());
		else if (e instanceof AxisFault) {
			if ((e.getMessage()).contains("timed out"))
				throw new SocketTimeoutException();
			else
				throw (AxisFault) e;
		} else
			throw e;

	}

	/**
	 * These getters read the array filled by connect, so they fail while it is null: before a
	 * successful connect and after download clears it. Indices 3 to 5 are parsed as int, so a
	 * non-numeric host value throws NumberFormatException.
	 */
	public String getHostDbVersion() {
		return this.hostDbDetails[0];
	}

	public String getHostAllSyncScripts() {
		return this.hostDbDetails[1];
	}

	public String getInterconnectShuttleRelease() {
		return this.hostDbDetails[2];
	}

	public int getUploadedToCount() {
		return Integer.parseInt(this.hostDbDetails[3]);
	}

	public int getMaxUploadRowCount() {
		return Integer.parseInt(this.hostDbDetails[4]);
	}

	public int getMaxUploadBlobRowInMBCount() {
		return Integer.parseInt(this.hostDbDetails[5]);
	}

	/**
	 * Collects upload SQL between connect and uploadCommit; it is created by connect and cleaned
	 * after each commit.
	 */
	SiteConnectSyncUploadBuilder uploadBuilder = null;

	/**
	 * Blocks while the session is paused, then hands the row to the upload builder, which does the
	 * batching. connect must have run first so that the builder exists.
	 */
	public void uploadRow(Statement stmtLocal, String tableName,
			int primaryKey, byte type, int siteTillId, int siteId,
			int uploadTransLogId, int syncLevel, boolean ignoreLogging,
			int mirrorId) throws SQLException, Exception {
		if (sc.isPause())
			sc.setToPauseModeAndWaitToResume();

		uploadBuilder.processRow(stmtLocal, tableName, primaryKey, type,
				siteTillId, siteId, uploadTransLogId, syncLevel, ignoreLogging,
				mirrorId);

		sc.lastActivity = System.currentTimeMillis();
	}

	/**
	 * Records the local log ids the host has confirmed. Going through the list in order, each id
	 * up to the first one above lastTransactionLogNumber gets a row in the actioned table, unless
	 * one already exists for that id and site. A mirrorId above 0 switches both statements to the
	 * mirror table, with the mirror id written into the SQL. Example: for ids [10, 11, 12] and a
	 * limit of 11, ids 10 and 11 are recorded and the loop stops at 12. One commit covers all the
	 * inserts.
	 */
	private void addToLocalTransactionLogActioned(int siteTillId,
			int lastTransactionLogNumber,
			LinkedList<Integer> completedLocalTransactionLogIdsForUpload,
			int mirrorId) throws SQLException {
		PreparedStatement ps = null;
		PreparedStatement psInsert = null;
		ResultSet rs = null;

		try {

			String sql1 = "select 1 from transaction_log_actioned where transaction_log_id =? and site_id = ?";
			if (mirrorId > 0)
				sql1 = "select 1 from transaction_log_actioned_mirror where transaction_log_id =? and site_id = ? and mirror_id = "
						+ mirrorId;

			ps = sc.connLocal.prepareStatement(sql1);

			String sql2 = "INSERT INTO TRANSACTION_LOG_ACTIONED (transaction_log_id,site_id) VALUES (?,?)";

			if (mirrorId > 0)
				sql2 = "INSERT INTO TRANSACTION_LOG_ACTIONED_MIRROR (transaction_log_id,site_id,mirror_id) VALUES (?,?, "
						+ mirrorId + ")";

			psInsert = sc.connLocal.prepareStatement(sql2);

			for (int i = 0; i < completedLocalTransactionLogIdsForUpload.size(); i++) {

				int logId = completedLocalTransactionLogIdsForUpload.get(i);

				// This is a break, not a continue: ids after the first larger one are skipped even
				// when they are smaller, so the list must be in ascending order.
				if (logId > lastTransactionLogNumber)
					break;

				boolean exists = false;

				ps.setInt(1, logId);
				ps.setInt(2, siteTillId);

				// The existence check makes repeated confirmations harmless, because an id already
				// recorded is not inserted twice.
				rs = ps.executeQuery();

				if (rs.next())
					exists = true;

				rs.close();

				if (!exists) {

					psInsert.setInt(1, logId);
					psInsert.setInt(2, siteTillId);

					psInsert.executeUpdate();

				}
			}

			sc.connLocal.commit();

		} finally {
			// Close failures are ignored so that one failing close does not stop the others.
			try {
				if (rs != null)
					rs.close();
			} catch (Exception e1) {
			}
			try {
				if (ps != null)
					ps.close();
			} catch (Exception e1) {
			}
			try {
				if (psInsert != null)
					psInsert.close();
			} catch (Exception e1) {
			}
		}

	}

	/**
	 * Sends the builder's collected SQL and blobs to the host, then polls until the host reports
	 * the highest transaction log id it committed. It records the confirmed local ids as actioned
	 * and throws HostCommitFailed when the host stopped short of the last processed id. It returns
	 * at once when nothing was collected. The finally block cleans the builder on every path,
	 * including that early return.
	 */
	public void uploadCommit(final int siteTillId, final int mirrorId)
			throws SQLErrorException, RemoteException, WsRestartedException,
			SQLException,
			co.obvanex.model.dataexchange.service.interconnect.IRInterconnectWebserviceHostDatabaseNotExistExceptionException,
			HostCommitFailed, Exception {

		// Takes a snapshot of the batch, its blobs and the last processed log id; they are final
		// so that the anonymous runnables can use them.
		final String[] sqlsForUpload = uploadBuilder.getSqlsForUpload(siteTillId);
		final String[] blobList = uploadBuilder.getBlobList();
		final int lastProcessedTransactionLogId = uploadBuilder.getLastProcessedTranasctionLogId();

		try {
			if (sqlsForUpload.length == 0)
				return;

			sc.console("Upload " + sqlsForUpload.length + " sqls to " + getDbHostDescription());

			// queue the upload task on the host
			Retryer.run(new RetryerRunnable() {
				@Override
				@RetryAnnotation(interval = 10, repeatTimes = 1440,
				onlyRetryForTheseExceptions = { AxisFault.class })
				public boolean run() throws Exception {

					if (sc.requestExit)
						throw new RetryerInterrupted();

					// The build number, the platform file encoding and the local engine version
					// are sent along with the SQL and blobs.
					interconnectWS.upload2(getCompanyName(), getTillName(),
							getDbHostUrl(), "" + PersistenceManager.buildNo,
							sqlsForUpload, blobList,
							System.getProperty("file.encoding"),
							getFirebirdVersion(sc.connLocal));
					sc.lastActivity = System.currentTimeMillis();
					return true;
				}
			});

			// wait for the host to report the transaction log id it committed up to
			RetryerRunnable runnable = new RetryerRunnable() {
				@Override
				@RetryAnnotation(interval = 5, repeatTimes = 1440, isIncrementInterval = false,
				onlyRetryForTheseExceptions = { AxisFault.class })
				public boolean run() throws Exception {

					sc.incrementInactivityTime();

					if (sc.requestExit)
						throw new RetryerInterrupted();

					// A negative answer means not finished yet, and the run returns false; a
					// non-negative one is stored in returnValue for the caller.
					int uploadedTo = interconnectWS.isUploadCompleted2(
							getCompanyName(), getTillName(), getDbHostUrl());

					if (uploadedTo < 0)
						return false;

					returnValue.clear();
					returnValue.add(uploadedTo);
					return true;
				}
			};

			Retryer.run(runnable);

			// returnValue stays empty unless some run got a non-negative answer, so an empty list
			// means there is nothing confirmed to record.
			if (runnable.get().isEmpty()) {
				sc.console("No commit confirmation from the host for " + getCompanyName() + ":" + getTillName());
				throw new HostCommitFailed();
			}

			int uploadedTo = ((Integer) runnable.get().get(0)).intValue();

			// Ids are recorded before the shortfall check, so a partial commit still marks what
			// the host took. Example: with last processed id 120 and a host answer of 100, ids up
			// to 100 are recorded and then HostCommitFailed is thrown.
			addToLocalTransactionLogActioned(siteTillId, uploadedTo,
					uploadBuilder.getCompletedLocalTransactionLogIds(), mirrorId);

			sc.console("Upload committed on host up to transaction log " + uploadedTo);

			if (uploadedTo < lastProcessedTransactionLogId) {
				sc.console("Host committed up to transaction log " + uploadedTo + " of " + lastProcessedTransactionLogId);
				throw new HostCommitFailed();
			}

		} catch (RetryerInterrupted e) {
			// With an exit request this stops the timers and returns normally; without one, the
			// interrupt ends the method with no further action.
			if (sc.requestExit) {
				syncExit();
			}
		} catch (Exception e) {
			// The HostCommitFailed thrown above also lands here and is rethrown unchanged by
			// convertException.
			convertException(e);
		} finally {
			uploadBuilder.clean();
		}
	}

	/**
	 * Pulls host changes in rounds. Each round asks the host to prepare content, polls for it,
	 * applies it with processDownloadBatch and then decides whether to run another round. Rounds
	 * continue only while the running SQL total stays under 4000 and the last batch's blob text
	 * reached the size limit. A null SQL array from the host ends the download. The daily audit
	 * flag is turned off at the start and turned back on once a batch is small enough or full
	 * audit is configured.
	 */
	public void download(Connection conn, final int siteTillId, int syncLevel,
			boolean onlyDownloadSiteAndTillRows) throws WsRestartedException,
			Exception {

		sc.allowDailyAudit = false;

		boolean blobSizeOverTheLimit = true;

		sc.console("Use Download Web Service for " + getDbHostDescription());

		int totalSqlCounter = 0;
		sc.totalCountCount = 0;
		// Clearing hostDbDetails means its getters fail until the next connect.
		this.hostDbDetails = null;

		// Read once and sent with every prepare request.
		final long motherboardSN = Security.getNumericMotherboardSN();

		while (blobSizeOverTheLimit && totalSqlCounter < 4000) {
			boolean debug = false;

			rowCounter = 0;
			sc.lastActivity = System.currentTimeMillis();

			Statement stmtLocal = null;
			stmtLocal = conn.createStatement();
			try {

			// the local tables' triggers log the rows the download writes; they came from the host,
			// so they are committed as actioned for this till and not uploaded back (commitDownloaded)
			ResultSet rsLog = stmtLocal.executeQuery("select max(transaction_log_id) from transaction_log");
			// On an empty log, max returns a single null row, which getInt reads as 0.
			downloadLogStart = rsLog.next() ? rsLog.getInt(1) : 0;
			downloadSiteTillId = siteTillId;
			rsLog.close();

			// At the start of every round, code type 2 rows are stamped created_by 'DEL' and then
			// deleted; this is the same stamp-then-delete order used before each downloaded
			// delete.
			String sqlb = "update system_code set created_by = 'DEL' where code_type_id = 2";
			stmtLocal.executeUpdate(sqlb);

			sqlb = "delete from system_code where code_type_id = 2";
			stmtLocal.executeUpdate(sqlb);

			String[] sqlForDownload = null;
			String[] blobParameters = null;
			int[] transactionLogId = null;

			// prepare to download

			RetryerRunnable runnalbe = null;

			runnalbe = new RetryerRunnable() {
				@Override
				@RetryAnnotation(interval = 10, repeatTimes = 1440,
				onlyRetryForTheseExceptions = { AxisFault.class })
				public boolean run() throws Exception {

					// Asks the host to build this till's download; success is simply the call
					// returning, and only AxisFault is listed for retry.
					interconnectWS.prepareDownloadContent2(getCompanyName(),
							getTillName(), siteTillId, motherboardSN,
							getClientMaxRam(), getDbHostUrl(),
							System.getProperty("file.encoding"),
							onlyDownloadSiteAndTillRows,
							getFirebirdVersion(sc.connLocal));

					return true;
				}

			};

			Retryer.run(runnalbe);

			if (debug)
				ExceptionManager
						.writeToErrorLog("Interconnect WS Download request sent");

			// start to get sqls
			int retryCounter = 0;

			// Clamped between timeToWaitBeforeCheckTaskComplete in seconds and 300. Examples: a
			// previous wait of 0 gives 5, and a previous wait of 600 gives 400, which is cut to
			// 300.
			int initalWaitTime = downloadJobWaitTime * 2 / 3;

			if (initalWaitTime < timeToWaitBeforeCheckTaskComplete / 1000)
				initalWaitTime = timeToWaitBeforeCheckTaskComplete / 1000;
			else if (initalWaitTime > 300)
				initalWaitTime = 300;

			downloadJobWaitTime = 0;

			DownloadDataEntity downloadEntity = null;

			try {

				RetryerRunnable runnable = new RetryerRunnable() {

					@Override
					@RetryAnnotation(interval = 60, repeatTimes = 1440,
					onlyRetryForTheseExceptions = { AxisFault.class })
					public boolean run() throws Exception {

						// A null entity means the data is not ready, and the run returns false; a
						// ready entity is handed back through returnValue.
						sc.incrementInactivityTime();

						if (sc.requestExit)
							throw new RetryerInterrupted();

						DownloadDataEntity entity = null;

						entity = interconnectWS.getDownloadData2(
								getCompanyName(), getTillName(), getDbHostUrl());

						if (entity != null) {
							returnValue.clear();
							returnValue.add(entity);
							return true;

						}

						return false;
					}

				};

				Retryer.run(runnable);

				downloadEntity = (DownloadDataEntity) runnable.get().get(0);
			} catch (RetryerInterrupted e) {
				if (sc.requestExit) {
					syncExit();
					return;
				}
			} catch (Exception e) {
				convertException(e);
			}

			sqlForDownload = downloadEntity.getSqls();
			blobParameters = downloadEntity.getBlobs();
			transactionLogId = downloadEntity.getTransactionLogIds();

			// A batch of fewer than 4800 SQLs, or no SQLs, re-enables the daily audit; full audit
			// mode re-enables it regardless.
			if (sc.useInterconnectWsFullAudit) {
				sc.allowDailyAudit = true;
			} else if (sqlForDownload == null
					|| sqlForDownload.length < 4800) {
				sc.allowDailyAudit = true;
			}

			if (sqlForDownload == null) {
				sc.console("Execute local completed: Total Number Of Rows: "
						+ 0);
				return;
			} else {
				if (debug)
					ExceptionManager
							.writeToErrorLog("Interconnect WS Download 10");
			}

			totalSqlCounter += sqlForDownload.length; // no matter what, only
														// download 4000 rows
														// each time for each
														// site

			if (totalSqlCounter < 4000 && blobParameters != null) {
				// Blob size is the total length of the Base64 text, not of the decoded bytes:
				// entries of 1000 and 500 characters give 1500. A batch that brings the total to
				// 4000 or more never asks for another round.
				long blobSize = 0;
				for (String blob : blobParameters) {
					if (blob != null)
						blobSize += blob.length();
				}
				if (DownloadSyncTask.isBlobSizeOverTheLimit(blobSize)) {
					blobSizeOverTheLimit = true;
				} else {
					blobSizeOverTheLimit = false;
				}
			} else
				blobSizeOverTheLimit = false;

			// stmtLocal stays open for the whole batch and is closed in the finally whatever
			// happens.
			processDownloadBatch(conn, siteTillId, syncLevel, stmtLocal,
					sqlForDownload, blobParameters, transactionLogId);
			} finally {
				stmtLocal.close();
			}
		}

	}

	/**
	 * Replays one batch on the local connection. sqlForDownload and transactionLogId are parallel
	 * by index, while blobParameters is consumed in sequence through parameterCounter as $$BLOB$$
	 * placeholders are met. Applied host log ids gather in tempTransactionLogIds and move to
	 * transactionLogIdToSaveOnHost at each local commit; at the end, the moved ids are reported to
	 * the host. An SQLException rolls back the uncommitted part and is rethrown.
	 */
	private void processDownloadBatch(Connection conn, int siteTillId,
			int syncLevel, Statement stmtLocal, String[] sqlForDownload,
			String[] blobParameters, int[] transactionLogId)
			throws SQLException, SqlAnaylzerException, Exception {

		boolean debug = false;
		PreparedStatement ps = null;

		ResultSet rs = null;
		String sql = null;
		LinkedList<Integer> transactionLogIdToSaveOnHost = new LinkedList<Integer>();
		LinkedList<String> newTransactionLogToSaveOnHost = new LinkedList<String>();

		try {
			sc.console("SQLs download completed");

			if (transactionLogId == null)
				sc.console("transactionLogId is null");

			// Holds the host log ids applied since the last local commit; comitToLocalForDownload
			// moves them only after committing, so ids reach the report list only once their rows
			// are committed.
			LinkedList<Integer> tempTransactionLogIds = new LinkedList<Integer>();
			int parameterCounter = 0;
			int commitCounter = 0;

			if (debug)
				ExceptionManager.writeToErrorLog("Interconnect WS Download 50");

			for (int i = 0; i < sqlForDownload.length; i++) {

				sc.lastActivity = System.currentTimeMillis();

				// Before stopping or pausing, pending work is committed so the applied rows and
				// their ids are not left in an open transaction.
				if (sc.requestExit) {
					comitToLocalForDownload(conn,
							transactionLogIdToSaveOnHost,
							tempTransactionLogIds);
					commitCounter = 0;

					break;
				}

				if (sc.isPause()) {
					comitToLocalForDownload(conn,
							transactionLogIdToSaveOnHost,
							tempTransactionLogIds);
					commitCounter = 0;
					if (debug)
						ExceptionManager
								.writeToErrorLog("Enter into pause and wait mode");
					sc.setToPauseModeAndWaitToResume();
					if (debug)
						ExceptionManager
								.writeToErrorLog("Leave from pause and wait mode");
				}

				sql = sqlForDownload[i];

				if (debug)
					ExceptionManager
							.writeToErrorLog(new Date()
									+ ": Interconnect WS Download 60");

				if (debug)
					ExceptionManager
							.writeToErrorLog("Interconnect is paused: "
									+ sc.isPause() + " socketPause:"
									+ sc.socketInstructionPause
									+ " manualPause:" + sc.manualPause);

				if (sc.isPause()) {
					continue;
				}

				if (debug)
					ExceptionManager
							.writeToErrorLog("Interconnect WS Download 60.1");

				if (debug) {
					ExceptionManager.writeToErrorLog(sql);
				}

				// Statements with the $$EO$$ prefix, or starting with execute procedure, bypass
				// table handling and carry no host log id; the prefix is stripped before running.
				if (sql.startsWith("$$EO$$")
						|| sql.toLowerCase().startsWith("execute procedure")) {

					if (sql.startsWith("$$EO$$"))
						sql = sql.substring("$$EO$$".length(), sql.length());

					// A select is executed and its first row fetched; it does not count toward
					// commits.
					if (sql.startsWith("select")) {
						rs = stmtLocal.executeQuery(sql);
						rs.next();
					} else {

						stmtLocal.executeUpdate(sql);
						commitCounter++;

						// Every tenth such update triggers commitDownloaded, which commits without
						// moving pending ids; commitCounter is shared with the row counter below.
						if (commitCounter >= 10) {
							commitDownloaded(conn);
							commitCounter = 0;
						}

					}
				} else {

					// The host log id for this statement sits at the same index; a value of 0 or
					// less means nothing is recorded for it.
					int transLogId = transactionLogId[i];

					String tableName = SqlAnaylzer.getTableNameFromSql(sql);
					String primaryKeycolumnName = SqlAnaylzer
							.getPrimaryColumnNameFromSql(sql);
					Integer primaryKeyId = SqlAnaylzer
							.getPrimaryKeyIdFromSql(sql);

					// Each delete is preceded by a created_by 'DEL' stamp on the same primary key,
					// and is then run as sent.
					if (sql.startsWith("delete")) {

						String s = "update " + tableName
								+ " set created_by = 'DEL' where "
								+ primaryKeycolumnName + " = " + primaryKeyId;
						stmtLocal.executeUpdate(s);

						stmtLocal.executeUpdate(sql);

						if (transLogId > 0) {// otherwise no writting to local
												// transaction log or actioned
							tempTransactionLogIds.add(transLogId);
						}

					} else // process non-delete record
					{

						if (debug)
							ExceptionManager
									.writeToErrorLog("Interconnect WS Download 70");

						boolean ignoreRow = false;

						// A domain_data row with primary key 0 is skipped, but its log id is still
						// recorded as handled.
						if (tableName != null
								&& tableName.equalsIgnoreCase("domain_data")
								&& primaryKeyId == 0)
							ignoreRow = true;

						if (!ignoreRow && sql != null && !sql.equals("")) {

							boolean localRecordExist = false;

							// pre-process for company wide captuered unique
							// record
							if (tableName != null && primaryKeycolumnName != null
									&& primaryKeyId != null) {

								// For vendor_article_clsfn, a
								// vendor_article_id1/vendor_article_id2 pair must belong to only
								// one row. Other local rows with the same pair but a different id
								// are stamped DEL and deleted before the incoming row is applied,
								// and both statements are written to the error log each time.
								// Missing or zero ids skip this step.
								if (tableName
										.equalsIgnoreCase("vendor_article_clsfn")) {
									if (debug)
										ExceptionManager
												.writeToErrorLog("Interconnect WS Download 70.3");

									HashMap<String, String> columnNameAndParameters = SqlAnaylzer
											.getColumnAndValues(sql);
									int vaId1 = 0;
									if (columnNameAndParameters
											.containsKey("vendor_article_id1"
													.toUpperCase()))
										vaId1 = Integer
												.parseInt(columnNameAndParameters
														.get("vendor_article_id1"
																.toUpperCase()));

									int vaId2 = 0;
									if (columnNameAndParameters
											.containsKey("vendor_article_id2"
													.toUpperCase()))
										vaId2 = Integer
												.parseInt(columnNameAndParameters
														.get("vendor_article_id2"
																.toUpperCase()));

									if (debug)
										ExceptionManager
												.writeToErrorLog("Interconnect WS Download 70.4");

									if (vaId1 > 0 && vaId2 > 0) {

										String toRun = "select "
												+ "vendor_article_clsfn_id"
												+ " from "
												+ tableName
												+ " where "
												+ "vendor_article_id1"
												+ "="
												+ vaId1
												+ " and "
												+ "vendor_article_id2"
												+ "="
												+ vaId2
												+ " and "
												+ "vendor_article_clsfn_id"
												+ "<>" + primaryKeyId;
										rs = stmtLocal.executeQuery(toRun);

										if (debug)
											ExceptionManager
													.writeToErrorLog("Interconnect WS Download 70.5");

										if (rs.next()) {

											// delete it
											toRun = "update "
													+ tableName
													+ " set created_by = 'DEL' where "
													+ "vendor_article_id1"
													+ "="
													+ vaId1
													+ " and "
													+ "vendor_article_id2"
													+ "="
													+ vaId2
													+ " and "
													+ "vendor_article_clsfn_id"
													+ "<>" + primaryKeyId;

											ExceptionManager
													.writeToErrorLog(toRun);
											stmtLocal.executeUpdate(toRun);

											toRun = "delete from "
													+ tableName
													+ " where "
													+ "vendor_article_id1"
													+ "="
													+ vaId1
													+ " and "
													+ "vendor_article_id2"
													+ "="
													+ vaId2
													+ " and "
													+ "vendor_article_clsfn_id"
													+ "<>" + primaryKeyId;

											if (debug)
												ExceptionManager
														.writeToErrorLog("Local vas exist. Run following sql to delete:"
																+ toRun);

											ExceptionManager
													.writeToErrorLog(toRun);
											stmtLocal.executeUpdate(toRun);
										}

										rs.close();
									}
								}

								// Checks by primary key whether the row already exists locally;
								// the result decides between insert and update below.
								String t = "select * from " + tableName
										+ " where " + primaryKeycolumnName
										+ "=" + primaryKeyId;
								rs = stmtLocal.executeQuery(t);

								// verify if local exists
								if (rs.next()) {
									localRecordExist = true;
								}

								// An insert for an existing row, outside system_code and
								// blob_storage, is compared with the local row column by column,
								// ignoring created_on, updated_on and created_by. If all values
								// match, the insert becomes an update later; the first differing
								// column is a conflict.
								if (localRecordExist && sql.startsWith("insert")
										&& !tableName.equalsIgnoreCase("system_code")
										&& !tableName.equalsIgnoreCase("blob_storage"))// potentional
														// insert
														// violation
								{

									HashMap<String, String> columnNameAndParameters = SqlAnaylzer
											.getColumnAndValues(sql);

									boolean nonSameValueDetected = false;

									for (int j = 1; j <= rs.getMetaData()
											.getColumnCount(); j++) {

										String columnName = rs
												.getMetaData()
												.getColumnName(j);

										if (columnName
												.equalsIgnoreCase("created_on")
												|| columnName
														.equalsIgnoreCase("updated_on")
												|| columnName
														.equalsIgnoreCase("created_by"))
											continue;

										String value = DownloadSyncTask
												.getFormattedValue(rs,
														tableName, j, null,
														false);

										if (columnNameAndParameters
												.get(columnName).equals(value)) {

										} else {
											nonSameValueDetected = true;
											ExceptionManager
													.writeToErrorLog("Potential PrimaryKeyVoilation Detected for sql:"
															+ sql);

											ExceptionManager
													.writeToErrorLog("Column: "
															+ columnName
															+ " local value: "
															+ value
															+ " host value:"
															+ columnNameAndParameters
																	.get(columnName));
											break;
										}

									}

									// On a conflict the row is not applied, but parameterCounter
									// is still advanced by its blob placeholder count so that
									// later statements take their own blobs.
									if (nonSameValueDetected) {

										parameterCounter += SqlAnaylzer
												.getNumberOfByteParameters(sql);

										Exception e = new Exception(
												"Primary key violation: "
														+ sql);

										// In relaxed mode the conflict becomes a warning: a type 4
										// stamp statement with site 0 is queued for the host, the
										// log id is recorded and the row is skipped. Otherwise the
										// exception ends the batch.
										if (sc.relaxCopyRowExceptions) {
											if (sc.warnings == null)
												sc.warnings = new ArrayList<Exception>();
											sc.warnings.add(e);
											sc.writeToErrorLog(e);

											int doNotStampSiteId = 0;
											newTransactionLogToSaveOnHost.add(getToMasterTransactionLogSql(
													tableName, primaryKeyId,
													(byte) 4,
													doNotStampSiteId, -1,
													syncLevel));

											if (transLogId > 0) {
												tempTransactionLogIds
														.add(transLogId);
											}// otherwise no writting to local
												// transaction log or actioned

											if (debug)
												ExceptionManager
														.writeToErrorLog("Interconnect WS Download 70.3");
											continue;
										} else {
											throw e;
										}

									}

								}

								// When this till's sync level is not 1, a vendor article's price
								// is replaced by the site override price, with an option article
								// first mapped to its master for the lookup. Both prices are
								// rounded half-even to two places, and the override applies only
								// when it is above 0 and at least 0.01 away from the company
								// price. Example: an override of 4.50 against a company price of
								// 4.99 differs by 0.49, so PRICE is set to 4.5 and the SQL is
								// rebuilt.
								if (tableName != null
										&& tableName
												.equalsIgnoreCase("VENDOR_ARTICLE")
										&& Site.getSyncLevel(
												conn, defaultTillId) != 1) {

									// test site
									int vaIdToCheck = primaryKeyId;

									if (VendorArticle.isOption(sc.connLocal,
											vaIdToCheck))
										vaIdToCheck = VendorArticleClsfn
												.getMasterVendorArticleId(
														sc.connLocal,
														vaIdToCheck, null);

									co.obvanex.model.utils.Pair siteAndCompanyPrice = VendorArticleSite
											.getOverridePrice(conn,
													defaultSiteId, vaIdToCheck);

									float orPrice = ((BigDecimal) siteAndCompanyPrice
											.get(0)).setScale(2,
											BigDecimal.ROUND_HALF_EVEN)
											.floatValue();
									float companyPrice = ((BigDecimal) siteAndCompanyPrice
											.get(1)).setScale(2,
											BigDecimal.ROUND_HALF_EVEN)
											.floatValue();

									if (orPrice > 0
											&& Math.abs(orPrice - companyPrice) >= 0.01) {
										HashMap<String, String> columnNameAndParameters = SqlAnaylzer
												.getColumnAndValues(sql);

										columnNameAndParameters
												.remove("price");
										columnNameAndParameters
												.remove("price"
														.toUpperCase());
										// Both key spellings are removed before the uppercase key
										// is written, so only one price entry reaches getSql.
										columnNameAndParameters.put(
												"price"
														.toUpperCase(),
												new BigDecimal(orPrice)
														.setScale(
																2,
																BigDecimal.ROUND_HALF_EVEN)
														.floatValue() + "");

										// The rebuilt statement keeps its original kind, insert or
										// update.
										SqlAnaylzer.SqlType sqlType = null;
										if (sql.startsWith("insert")) {
											sqlType = SqlAnaylzer.SqlType.insert;
										} else if (sql.startsWith("update")) {
											sqlType = SqlAnaylzer.SqlType.update;
										}

										sql = SqlAnaylzer.getSql(
												sqlType,
												tableName,
												primaryKeycolumnName,
												primaryKeyId,
												columnNameAndParameters);

										if (debug)
											ExceptionManager
													.writeToErrorLog("updated sql:"
															+ sql);

										sc.console("    Override Price: "
												+ orPrice + " set");

									}
								}

								// An insert for an existing row becomes an update, and an update
								// for a missing row becomes an insert, so replayed and
								// out-of-order rows apply without key errors.
								if ((localRecordExist && sql.startsWith("insert"))
										|| (localRecordExist == false && sql
												.startsWith("update"))) {
									if (debug) {
										ExceptionManager
												.writeToErrorLog("Local record exist/non exist, transform insert/update");

									}

									sql = SqlAnaylzer
											.convertInsertToUpdateOrRevert(sql);

									if (debug)
										ExceptionManager.writeToErrorLog(sql);

								}
							} else {
								// Without a table, key column and key, the existence check and the
								// rewrites are skipped, and the SQL runs as received.
								System.out
										.println("Incomplete tablename or columnname or primary key id. Record exists precheck has been skiped");
								ExceptionManager
										.writeToErrorLog("Incomplete tablename or columnname or primary key id. Record exists precheck has been skiped");
							}
							// put the blob parameters in
							if (sql.contains("$$BLOB$$")) {
								byte[] blobItem = null;
								byte[] smallBlobItem = null;

								int numberOfParameters = SqlAnaylzer
										.getNumberOfByteParameters(sql);

								// Blob placeholders become JDBC parameters on a fresh
								// PreparedStatement; the previous one is closed first because ps
								// is reused across rows.
								if (ps != null)
									ps.close();
								ps = conn
										.prepareStatement(sql.replace("$$BLOB$$",
												"?"));
								
								// Generic path: each placeholder takes the next Base64-decoded
								// entry in order, and a null entry or a missing blob array binds
								// null. The other path handles blob_storage rows with exactly two
								// placeholders.
								if(blobParameters == null || !tableName.equalsIgnoreCase("blob_storage") || numberOfParameters != 2)
								for (int k = 1; k <= numberOfParameters; k++) {

									if (blobParameters == null)
										ps.setBytes(k, null);
									else {
										if (blobParameters[parameterCounter] != null)
											ps.setBytes(
													k,
													Base64.decodeBase64(blobParameters[parameterCounter]));
										else
											ps.setBytes(k, null);
									}

									parameterCounter++;

								}
								else {
									byte[] blobParameter1 = Base64.decodeBase64(blobParameters[parameterCounter]);
									parameterCounter++;

									byte[] blobParameter2 = Base64.decodeBase64(blobParameters[parameterCounter]);
									parameterCounter++;

									// For blob_storage, an existing local row keeps its data when
									// either incoming blob is a valid image: the update is skipped
									// and its log id recorded.
									boolean isBlob1Image = UploadSyncTask.isValidImage(blobParameter1);
									boolean isBlob2Image = UploadSyncTask.isValidImage(blobParameter2);
									
									if(localRecordExist && (isBlob1Image || isBlob2Image)){
										// has Image, skip update
										if (transLogId > 0) {
											tempTransactionLogIds.add(transLogId);
										}
										continue;
									}
									 
									// Choosing the pair: if both are images, the larger goes to
									// blobItem. If only the first is an image, the second is
									// blobItem and the first is the small one. Otherwise the first
									// is blobItem and the second is the small one.
									if (isBlob1Image	&& isBlob2Image) {

										if (blobParameter1.length >= blobParameter2.length) {
											blobItem = blobParameter1;
											smallBlobItem = blobParameter2;
										} else {
											blobItem = blobParameter2;
											smallBlobItem = blobParameter1;
										}
									} else if (isBlob1Image && !isBlob2Image) {
										blobItem = blobParameter2;
										smallBlobItem = blobParameter1;
									} else {
										blobItem = blobParameter1;
										smallBlobItem = blobParameter2;
									}
									
									// Binding follows column order: with the blob column at
									// position 3 and the small blob at 5, blobItem goes to
									// parameter 1 and smallBlobItem to parameter 2, and reversed
									// positions swap them. A negative location stops the batch
									// with an exception.
									int blobLoc = SqlAnaylzer.getBlobItemColumnLocation(sql);
									int smallBlobLoc = SqlAnaylzer.getSmallBlobItemColumnLocation(sql);
									if(blobLoc < 0 || smallBlobLoc < 0)
										throw new Exception("Can't detect blob or small blob location. Blob:" + blobLoc + " small Blob:" + smallBlobLoc);
									
									ps.setBytes(blobLoc <= smallBlobLoc ? 1 : 2, blobItem);
									ps.setBytes(blobLoc <= smallBlobLoc ? 2 : 1, smallBlobItem);
								}
								
								ps.executeUpdate();
							} else {
								stmtLocal.executeUpdate(sql);

							}

							// The id is recorded only after the statement has run, and the table
							// is noted in the session's multi-site update list.
							if (transLogId > 0) {
								tempTransactionLogIds.add(transLogId);
							}// otherwise no writting to local transaction log or
								// actioned

							if (tableName != null)
								sc.addToLocalMultiSiteUpdate(tableName);

						} else// sql ignored
						{
							if (debug)
								ExceptionManager
										.writeToErrorLog("Interconnect WS Download 70.1 Ignore row");
							if (transLogId > 0) {
								tempTransactionLogIds.add(transLogId);
							}// otherwise no writting to local transaction log or
								// actioned
						}
					}
					// Only table rows are counted here: every 100th one triggers a local commit
					// and moves the pending ids.
					if (++commitCounter >= 100) {
						comitToLocalForDownload(conn,
								transactionLogIdToSaveOnHost,
								tempTransactionLogIds);
						commitCounter = 0;
					}
				}

			}

			// Flushes the tail of the batch so that every applied id is committed and moved before
			// reporting.
			if (commitCounter > 0)// remaining
			{
				comitToLocalForDownload(conn, transactionLogIdToSaveOnHost,
						tempTransactionLogIds);
				commitCounter = 0;
			}

			sc.console("Execute local completed: Total Number Of Rows: "
					+ transactionLogId.length);

			// The host report is sent only when the host address equals the live property; the
			// address passed is that host joined with the mirror address by a semicolon. The first
			// call passes the applied ids and the queued stamp statements. The second call
			// succeeds on the first attempt that returns without an AxisFault. Other hosts get no
			// report, but the completion message still prints.
			if (transactionLogIdToSaveOnHost.size() > 0) {

				final int transLogIdsToUpload[] = DownloadSyncTask
						.getIntArrayFromLinkedList(transactionLogIdToSaveOnHost);

				// The stamp list can hold null entries, since getToMasterTransactionLogSql returns
				// null for action-only tables.
				final String newTransLogToSaveOnHost[] = DownloadSyncTask
						.getStringArrayFromLinkedList(newTransactionLogToSaveOnHost);

				// system properties ir.ws.fb.live and ir.ws.fb.mirror, as the host's tasks read them
				if (getDbHostUrl().equals(System.getProperty("ir.ws.fb.live", "192.168.100.125"))) {
					final String serverUrl = getDbHostUrl() + ";" + System.getProperty("ir.ws.fb.mirror", "10.177.128.140");

					Retryer.run(new RetryerRunnable() {

						@Override
						@RetryAnnotation(interval = 10, repeatTimes = 1440,
						onlyRetryForTheseExceptions = { AxisFault.class })
						public boolean run() throws Exception {

							interconnectWS
									.updateHostTransactionLogActionedForDownload(
											getCompanyName(), getTillName(),
											siteTillId, transLogIdsToUpload,
											newTransLogToSaveOnHost, serverUrl,
											getFirebirdVersion(sc.connLocal));
							return true;
						}
					});

					Retryer.run(new RetryerRunnable() {

						@Override
						@RetryAnnotation(interval = 10, repeatTimes = 1440,
						onlyRetryForTheseExceptions = { AxisFault.class })
						public boolean run() throws Exception {

							sc.lastActivity = System.currentTimeMillis();

							if (sc.requestExit)
								throw new RetryerInterrupted();

							interconnectWS
									.isUpdateHostTransactionLogActionedForDownloadCompleted(
											getCompanyName(), getTillName(),
											serverUrl);
							return true;
						}
					});

				}

				sc.console("Execute host commit completed");

			}

			// Counts the ids reported for this batch; download resets the total at its start.
			sc.totalCountCount += transactionLogIdToSaveOnHost.size();

		} catch (SQLException e) {
			// The rollback discards only the work since the last commit; earlier committed chunks
			// of the batch stay applied.
			conn.rollback();
			System.out.println(sql);
			e.printStackTrace();
			ExceptionManager
					.writeToErrorLog("Failed to run the following sql during sync download: "
							+ sql);

			ExceptionManager.writeToErrorLog(e);

			throw e;
		} catch (RetryerInterrupted e) {
			if (sc.requestExit) {
				syncExit();
				return;
			}
		} finally {
			try {
				ps.close();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Builds the statement that stamps a row into the host's transaction log, or returns null when
	 * only the action should be recorded. With syncLevel 0 or -2, a table outside
	 * copyDownTableList is action-only; with syncLevel 1, a table outside fullTableList is; at
	 * other levels nothing is action-only. Null is returned only for action-only tables with
	 * transLogId -1. Example: table X, key 7, type 4, site 0, transLogId -1 gives
	 * SP_STAMP_TRANSACTION_LOG('X',7,4,0,-1,0), where the final 0 reflects transLogId not being
	 * above -1.
	 */
	private String getToMasterTransactionLogSql(String tableName,
			int primaryKey, byte type, int siteTillId, int transLogId,
			int syncLevel) throws SQLException {

		// details to transfer
		boolean actionOnly = false;
		if (syncLevel == 0 || syncLevel == -2) // full download copy down
		{
			if (!sc.copyDownTableList.contains(tableName.trim().toUpperCase()))
				actionOnly = true;
		} else if (syncLevel == 1) {
			if (!sc.fullTableList.contains(tableName.trim().toUpperCase())) {
				actionOnly = true;
			}
		} else {
			actionOnly = false;
		}

		if (actionOnly && transLogId == -1) {
			return null;
		} else {
			String sql = "select newTransLogId from SP_STAMP_TRANSACTION_LOG('"
					+ tableName + "'," + primaryKey + "," + type + ","
					+ siteTillId + "," + transLogId + ","
					+ (transLogId > -1 ? 1 : 0) + ")";

			return sql;

		}

	}

	int downloadLogStart = 0;
	int downloadSiteTillId = 0;

	/**
	 * Marks each local log row that is newer than downloadLogStart and was written by the
	 * still-open transaction as actioned for downloadSiteTillId, then commits. It has to run
	 * before the commit: once the transaction ends, current_transaction no longer matches those
	 * rows' record version, and they would stay unmarked.
	 */
	private void commitDownloaded(Connection conn) throws SQLException {
		PreparedStatement ps = conn.prepareStatement("insert into transaction_log_actioned (transaction_log_id, site_id) select transaction_log_id, ?"
				+ " from transaction_log where transaction_log_id > ? and rdb$record_version = current_transaction");
		try {
			ps.setInt(1, downloadSiteTillId);
			ps.setInt(2, downloadLogStart);
			ps.executeUpdate();
		} finally {
			ps.close();
		}
		conn.commit();
	}

	/**
	 * Commits locally, then moves the pending ids into the report list. The progress message shows
	 * the count before the move: with 200 already saved and 50 pending, it prints 200, and the
	 * list then holds 250.
	 */
	private void comitToLocalForDownload(Connection conn,
			LinkedList<Integer> transactionLogIdToSaveOnHost,
			LinkedList<Integer> tempTransactionLogIds) throws SQLException {

		boolean debug = false;
		if (debug)
			ExceptionManager
					.writeToErrorLog("tempTransactionLogIds:"
							+ tempTransactionLogIds.size());

		commitDownloaded(conn);

		if (tempTransactionLogIds.size() > 0)
			sc.console(transactionLogIdToSaveOnHost.size()
					+ " committed rows so far, processing...");

		for (int j = 0; j < tempTransactionLogIds.size(); j++) {
			transactionLogIdToSaveOnHost.add(tempTransactionLogIds.get(j));
		}
		tempTransactionLogIds.clear();
	}

	/**
	 * Converts the JVM's maximum heap from bytes to whole megabytes with integer division, so
	 * 536870912 bytes gives 512. A value above Integer.MAX_VALUE megabytes would make parseInt
	 * throw.
	 */
	private int getClientMaxRam() {
		return Integer.parseInt("" + Runtime.getRuntime().maxMemory() / 1024 / 1024);

	}

	public String getDbHostUrl() {

		return dbHostUrl;
	}

	public void setDbHostUrl(String dbServerUrl) {
		this.dbHostUrl = dbServerUrl;

	}

	/**
	 * Exact text comparison with TESTING_SERVER_IP.
	 */
	public boolean isConnectToTestingDbServer() {
		if (this.dbHostUrl.equals(TESTING_SERVER_IP))
			return true;
		else
			return false;
	}

	/**
	 * Maps the two fixed host addresses to the labels FB1 and FB2, the testing address to itself,
	 * and anything else to UNKNOWN HOST; the comparison ignores case.
	 */
	public String getDbHostDescription() {
		if (this.dbHostUrl.equalsIgnoreCase("192.168.100.125"))
			return "FB1";
		else if (this.dbHostUrl.equalsIgnoreCase("10.177.128.140"))
			return "FB2";
		else if (this.dbHostUrl.equalsIgnoreCase(TESTING_SERVER_IP))
			return dbHostUrl;
		else
			return "UNKNOWN HOST";
	}

	/**
	 * Queries the engine version once per JVM and caches it in the static field, so all instances
	 * share one answer. Any exception caches 1.5 instead. If the query returns no row, the cache
	 * stays null and the next call tries again.
	 */
	public static String getFirebirdVersion(Connection conn) {
		if (localFirebirdVersion == null) {

			ResultSet rs = null;
			Statement stmt = null;
			try {
				stmt = conn.createStatement();
				rs = stmt.executeQuery("SELECT rdb$get_context('SYSTEM', 'ENGINE_VERSION') from rdb$database");
				if(rs.next())
				localFirebirdVersion = rs.getString(1);
			} catch (Exception e) {
				localFirebirdVersion = "1.5";
			}finally {
				if(rs != null)
					try {
						rs.close();
					} catch (Exception e) {
					}
				if(stmt != null)
					try {
						stmt.close();
					} catch (Exception e) {
					}
			}
		}
		
		return localFirebirdVersion;

	}

	/**
	 * In milliseconds; download divides it by 1000 to use it as a lower bound in seconds.
	 */
	public static int timeToWaitBeforeCheckTaskComplete = 5 * 1000;

	/**
	 * Cancels the session's two timers and reports the cancellation; it is called wherever an exit
	 * request interrupts a retry loop.
	 */
	void syncExit() {

		System.out.println("Timer cancelled");
		sc.tt.cancel();
		sc.t.cancel();
		sc.console("Cancelled by user", true);
		System.out.println("Cancelled by user");

	}

	/**
	 * Only the second fixed host address maps to mirror id 2. Every other address, including the
	 * first, gives -1, and addToLocalTransactionLogActioned treats that as the main table because
	 * only ids above 0 select the mirror table.
	 */
	public static int getMirrorIdFromServerIp(String serverIp) {

		if (serverIp.equalsIgnoreCase("192.168.100.125")) {
			return -1;
		} else if (serverIp.equalsIgnoreCase("10.177.128.140"))
			return 2;
		else {
			return -1;
		}

	}

	/**
	 * Takes the host's daily audit lock for this till. The host answers with the tills of the
	 * company now running a daily audit; the lock is held only when this till is among them.
	 */
	public boolean isAllowDailyAudit() {
		// A null answer, or any exception (which is logged), results in false.
		try {
			String[] tills = interconnectWS.isAllowDailyAudit(getCompanyName(),
					getTillName(), getDbHostUrl());

			if (tills != null) {
				for (String till : tills) {
					if (till != null && till.equals(getTillName()))
						return true;
				}
			}
		} catch (Exception e) {
			ExceptionManager.writeToErrorLog(e);
		}
		return false;
	}

	public SiteConnectSyncUploadBuilder getUploadBuilder() {
		return uploadBuilder;
	}

	/**
	 * The company and till names come from the config text last passed to setConfig and identify
	 * this till in every web service call.
	 */
	public String getCompanyName() {
		return SystemOption.getConfigToken("name=\"Company Unique Name\"",config);

	}

	public String getTillName() {
		return SystemOption.getConfigToken("name=\"Till Unique Name\"",config);
	}

	
	public void setConfig(String config) {
		this.config = config;
		
	}

}
