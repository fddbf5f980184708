package co.obvanex.interconnect;

import co.obvanex.model.dataexchange.service.BlockListException;
import co.obvanex.model.dataexchange.service.HostDatabaseNotExistException;
import co.obvanex.model.dataexchange.service.InterconnectOutSyncException;
import co.obvanex.model.managers.FeatureManager;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.helpers.FileHelper;
import co.obvanex.model.utils.helpers.GeneratorHelper;
import co.obvanex.model.utils.interfaces.SiteConnectInterface;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.Site;
import co.obvanex.persistence.SiteClsfn;
import co.obvanex.persistence.SystemCred;
import co.obvanex.persistence.SystemOption;
import co.obvanex.persistence.Till;

import com.jeans.trayicon.WindowsTrayIcon;

import java.awt.GraphicsEnvironment;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Interconnect: the till's background service. Every 5 seconds its timer task runs whatever is
 * due: the sync with the hosted database (upload of the local transaction log, download of the
 * host's changes, the daily audit), the web shop sync, the multichannel feeds, the management
 * reports and the check for program updates. It answers pause, resume, shutdown and status
 * requests on its socket (ic.ini "port", 7527 by default) and the handheld stock-take devices on
 * 7537. Settings come from the working directory: configuration.tex, cred.ini and ic.ini.
 */
public class SiteConnect {

	static final String LOG_FILE = "interconnect.log";
	static final int DAILY_AUDIT_DAYS_BACK = 7;

	/** ic.ini OnResyncWaitForCompressedFile: fetch the host backup as a zip made by the host's compressor */
	public static boolean useCompressedFileForDownload = false;
	/** ic.ini EnableMultichannelDebug */
	public static boolean enableMultiChannelDebug = false;
	/** ic.ini dbname: the local database file in the working directory */
	public static String databaseName = "IR.fdb";
	/** configuration files of the folder named by ic.ini LoopMultiConfigsFolderName, synced in turn */
	public static ArrayList<String> loopMultiConfigsFileNames = null;
	private static boolean verifyFTP = true;

	/** tables copied down to a till of sync level 0 or -2 (the host's download procedure uses the same list) */
	public static final Vector<String> copyDownTableList = new Vector<String>(Arrays.asList("ADDRESS", "ADDRESS_CLSFN", "CUSTOMER",
			"ARTICLE", "BLOB_STORAGE", "CURRENCY", "DISCOUNT_SCHEME", "DOMAIN_DATA", "VENDOR", "VENDOR_ARTICLE", "VENDOR_ARTICLE_CLSFN",
			"VENDOR_ARTICLE_CLSFN_DISCOUNT", "LIST_CLASS_HDR", "LIST_CLASS_CLSFN", "LIST_CLASS", "VENDOR_ARTICLE_SITE", "SITE", "SITE_CLSFN",
			"TILL", "VOUCHER", "ACTIVITY", "ACTIVITY_CLSFN", "OPTION_HDR", "OPTION_DATA", "SCHEDULE", "WEBSITE", "STOCK_MOVEMENT",
			"STOCK_TAKE", "STOCK_TAKE_ARTICLE", "TILL_OPERATOR", "SYSTEM_CODE"));
	/** tables fully replicated to a till of sync level 1: all of the above but the site quantities, plus the documents */
	public static final Vector<String> fullTableList = new Vector<String>(copyDownTableList);
	static {
		fullTableList.remove("VENDOR_ARTICLE_SITE");
		fullTableList.addAll(Arrays.asList("TRANSACTION_HDR", "TRANSACTION_LINE", "TRANSACTION_LINE_DISCOUNT", "TRANSACTION_LINE_STATUS",
				"TRANSACTION_LINE_SERIAL", "TRANSACTION_PAYMENT", "ORDER_TRACKING"));
	}

	public Connection connLocal = null;
	public Connection connMaster = null;
	public Statement stmtLocal = null;
	public PersistenceManager pm = null;

	public volatile boolean requestExit = false;
	public boolean allowDailyAudit = false;
	public boolean resyncing = false;
	public boolean suspendTimerTask = false;
	public volatile boolean socketInstructionPause = false;
	public volatile boolean manualPause = false;
	public boolean relaxCopyRowExceptions = true;
	public boolean useInterconnectWsFullAudit = false;
	public boolean isAllowRestart = true;
	public long lastActivity = System.currentTimeMillis();
	public ArrayList<Exception> warnings = null;
	public ArrayList<HandheldScannerConsole> stocktakeConsole = new ArrayList<HandheldScannerConsole>();
	public Boolean allowMasterPriceEditCache = null;
	public int totalCountCount = 0;
	public Timer t = null;
	public TimerTask tt = null;
	public WindowsTrayIcon trayIcon = null;
	public JTextArea console = null;

	boolean fromInstall;
	FileWriter fw;
	String config = null;
	String remoteFile = null;
	boolean allowLocalDatabaseCreation = false;
	int syncIntervals = 12;
	volatile boolean syncRequested = true;
	volatile boolean resyncRequested = false;
	volatile boolean restartRequested = false;
	volatile boolean blocked = false;
	volatile boolean upgradeOutstanding = false;
	String lastAuditDay = null;
	long ticks = 0;
	List<String> socketInstructions = new ArrayList<String>();
	HashSet<String> multiSiteUpdateTables = new HashSet<String>();
	HashMap<String, String> primaryKeyCache = new HashMap<String, String>();
	HashMap<String, String> fieldListCache = new HashMap<String, String>();
	HashMap<String, PreparedStatement> preparedStatementCache = new HashMap<String, PreparedStatement>();

	SiteConnectSyncManager syncManager = null;
	SiteConnectFeedManager feedManager = null;
	Downloader downloader = null;
	StockTakeDeviceHandler stockTakeDeviceHandler = null;
	ServerSocket serverSocket = null;
	ServerSocket serverSocketHandheld = null;
	Connection connHandheld = null;
	JFrame consoleFrame = null;

	public static void main(String[] args) {
		try {
			new SiteConnect(false, null).start();
		} catch (Exception e) {
			writeErrorToLog(e);
			e.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * @param fromInstall set by the installer, which only has performSync build the local
	 *        database; the service itself is run by start()
	 */
	public SiteConnect(boolean fromInstall, FileWriter fw) throws Exception {
		this.fromInstall = fromInstall;
		this.fw = fw;
		console = new JTextArea();
		console.setEditable(false);

		Properties ini = ReportsScheduler.readIniFile(SiteConnectInterface.WEB_LOGON_INI_FILE);
		verifyFTP = isYes(ini.getProperty(SiteConnectInterface.IC_PROPERTY_FTP_VERIFY, "Y"));
		useCompressedFileForDownload = isYes(ini.getProperty(SiteConnectInterface.IC_PROPERTY_WAIT_FOR_COMPRESSION));
		enableMultiChannelDebug = isYes(ini.getProperty(SiteConnectInterface.IC_PROPERTY_ENABLE_MULTICHANNEL_DEBUG));
		allowLocalDatabaseCreation = isYes(ini.getProperty(SiteConnectInterface.IC_PROPERTY_ALLOW_LOCAL_DATABASE_CREATION));
		if (ini.getProperty(SiteConnectInterface.IC_PROPERTY_DBNAME) != null)
			databaseName = ini.getProperty(SiteConnectInterface.IC_PROPERTY_DBNAME).trim();
		if (ini.getProperty(SiteConnectInterface.IC_PROPERTY_NUMBER_OF_5_SECOND_INTERVALS_BETWEEN_SYNC) != null)
			syncIntervals = Math.max(1, Integer.parseInt(ini.getProperty(SiteConnectInterface.IC_PROPERTY_NUMBER_OF_5_SECOND_INTERVALS_BETWEEN_SYNC).trim()));
		String loopFolder = ini.getProperty(SiteConnectInterface.IC_PROPERTY_LOOP_MULTI_CONFIGS_FOLDERNAME);
		if (loopFolder != null && new File(loopFolder).isDirectory()) {
			loopMultiConfigsFileNames = new ArrayList<String>();
			for (File file : new File(loopFolder).listFiles()) {
				if (file.getName().toLowerCase().endsWith(".tex"))
					loopMultiConfigsFileNames.add(file.getPath());
			}
			java.util.Collections.sort(loopMultiConfigsFileNames);
		}
	}

	private static boolean isYes(String value) {
		return value != null && (value.trim().toUpperCase().startsWith("Y") || value.trim().equalsIgnoreCase("true"));
	}

	/**
	 * Opens the jobs (see open), the sockets, the console and tray icon, and starts the 5 second
	 * timer.
	 */
	public void start() throws Exception {
		console("Interconnect starting", true);
		try {
			serverSocket = new ServerSocket(SiteConnectInterface.getSiteConnectPort(), 50, InetAddress.getByName("127.0.0.1"));
		} catch (java.net.BindException e) {
			console("Interconnect is already running (port " + SiteConnectInterface.getSiteConnectPort() + " in use)", true);
			System.exit(0);
		}
		open();

		startServer(serverSocket, false);
		try {
			startHandheldServer(new ServerSocket(SiteConnectInterface.SITECONNECT_SOCKET_HANDHELD));
		} catch (Exception e) {
			console("Handheld stock take server not started: " + e.getMessage(), true);
		}
		openConsoleAndTray();

		t = new Timer("Interconnect");
		tt = new TimerTask() {
			@Override
			public void run() {
				tick();
			}
		};
		t.schedule(tt, 1000, 5000);
		console("Interconnect started for " + getCompanyName(config) + ":" + getTillName(config), true);
	}

	/**
	 * Builds the local database if it is missing (when ic.ini allows it), connects to it and to
	 * the hosted database and sets up the sync, feed and web sync managers.
	 */
	void open() throws Exception {
		config = FileHelper.readFileToString(new File(SystemOption.XML_INPUT_FILE));
		remoteFile = getRemoteFile(config);
		if (!new File(getLocalDatabasePath(config)).exists()) {
			performSync(SystemOption.XML_INPUT_FILE, "", false, fw, null);
		}

		pm = new PersistenceManager(true);
		initialPmTillId(pm);
		reconnectToDatabases(remoteFile);

		syncManager = new SiteConnectSyncManager(this);
		feedManager = new SiteConnectFeedManager(this, pm);
		downloader = new Downloader(this);
	}

	/**
	 * One 5 second interval of the timer.
	 */
	void tick() {
		try {
			// the back office's optimise asks for the shutdown with this file; the request is taken once
			if (new File(Installer.IC_SHUTDOWN_INDICATOR).delete())
				requestExit = true;
			if (requestExit) {
				shutdown();
				return;
			}
			if (suspendTimerTask)
				return;
			processSocketInstructions();
			if (isPause())
				return;
			ticks++;

			if (syncRequested || ticks % syncIntervals == 0) {
				syncRequested = false;
				runSyncCycle();
			}
			if (SiteConnectFeedManager.MULTICHANNEL_FEED_SYNC_ENABLED && ticks % SiteConnectFeedManager.NUMBER_OF_5_SECOND_INTERVALS_BETWEEN_FEED_SYNC == 0) {
				feedManager.scheduleReached(false);
			}
			if (ticks % 12 == 0) {
				runScheduledReports();
			}
			if (ticks % (12 * 60 * 24) == 1) {
				// daily: fetch program updates in the background, then see if any awaits the upgrade utility
				SystemUpgradeUtils.applyUpgradeProgramUpdates(this, true);
				upgradeOutstanding = SystemUpgradeUtils.applyUpgradeProgramUpdates(this, null, true, false);
			}
			if (restartRequested && isAllowRestart) {
				restart();
			}
			if (trayIcon != null)
				trayIcon.setToolTipText("Interconnect - last activity " + new SimpleDateFormat("HH:mm").format(new Date(lastActivity)));
		} catch (Exception e) {
			writeToErrorLog(e);
		}
		if (requestExit)
			shutdown();
	}

	private void runSyncCycle() throws Exception {
		multiSiteUpdateTables.clear();
		if (loopMultiConfigsFileNames != null && loopMultiConfigsFileNames.size() > 0) {
			for (String configFile : loopMultiConfigsFileNames) {
				if (!requestExit)
					performSync(configFile, "", false, fw, null);
			}
		} else {
			performSync(SystemOption.XML_INPUT_FILE, "", false, fw, null);
		}
		if (!requestExit)
			webSync();
	}

	/**
	 * Syncs the local database given by the configuration file with its hosted database: upload
	 * of the local transaction log, download of the host's changes and, once a day, the audit.
	 * The local database is built from a backup of the hosted one instead when the installer asks
	 * for it, when it is missing or when the host reports it out of sync (ic.ini
	 * AllowLocalDatabaseCreation).
	 */
	public void performSync(String configFile, String installPath, boolean fromInstall, FileWriter fw, JTextArea outputArea) throws Exception {
		String config = FileHelper.readFileToString(new File(configFile));
		SystemCred cred = new SystemCred(fromInstall);
		String companyName = getCompanyName(config);
		String tillName = getTillName(config);
		String remoteFile = getRemoteFile(config);
		if (installPath == null)
			installPath = "";

		boolean localDatabaseExists = fromInstall ? false : new File(getLocalDatabasePath(config)).exists();
		if (!localDatabaseExists || resyncRequested) {
			if (!fromInstall && !allowLocalDatabaseCreation) {
				console("Local database " + getLocalDatabasePath(config) + (localDatabaseExists ? " is out of sync" : " not found")
						+ ", set AllowLocalDatabaseCreation=Y in ic.ini to build it from the host", true);
				return;
			}
			this.config = config;
			resyncRequested = false;
			console("Building the local database from the host database " + remoteFile, true);
			closeLocalConnections();
			try { if (pm != null) pm.getConnection().close(); } catch (Exception e) {}
			FTP ftp = new FTP(null);
			try {
				connectUsingFTP(cred, ftp);
				List contents = ftp.dir();
				SiteConnectUtils.createLocalDatabasePart1(this, config, ftp, cred, companyName, remoteFile, tillName, null, contents,
						outputArea, fw, installPath, fromInstall, false);
			} catch (Exception e) {
				try { if (pm != null) pm.setConnection(pm.connectToDatabase()); } catch (Exception e2) {}
				throw e;
			} finally {
				ftp.disconnect();
			}
			if (pm != null)
				pm.setConnection(pm.connectToDatabase());
			return;
		}

		// after a failed rebuild the local connection is still closed
		if (!config.equals(this.config) || connLocal == null) {
			this.config = config;
			reconnectToDatabases(remoteFile);
		}
		syncManager.setConfig(config);
		Pair siteAndSync = Site.getSiteAndSync(tillName, stmtLocal, stmtLocal, GeneratorHelper.getUseTillLevelSync(connLocal));
		int siteTillId = ((Integer) siteAndSync.get(0)).intValue();
		int syncLevel = ((Integer) siteAndSync.get(1)).intValue();
		int mirrorId = SiteConnectSyncManager.getMirrorIdFromServerIp("" + cred.getValue(SystemCred.DB_HOST));
		warnings = null;
		allowMasterPriceEditCache = null;
		useInterconnectWsFullAudit = FeatureManager.allowInterconnectWsDailyAudit(pm);

		try {
			lastActivity = System.currentTimeMillis();
			syncManager.connect(siteTillId);
			blocked = false;
			if (requestExit)
				return;

			if (FeatureManager.allowInterconnectWsUpload(pm)) {
				upload(siteTillId, syncLevel, mirrorId);
			} else {
				console("Upload - feature not enabled");
			}
			if (!requestExit && FeatureManager.allowInterconnectWsDownload(pm)) {
				syncManager.download(connLocal, siteTillId, syncLevel, false);
			} else if (!requestExit) {
				console("Download - feature not enabled");
			}
			if (warnings != null) {
				console(warnings.size() + " row(s) could not be copied, see " + LOG_FILE, true);
			}
			if (!requestExit && allowDailyAudit && useInterconnectWsFullAudit) {
				runDailyAudit(siteTillId);
			}
		} catch (InterconnectOutSyncException e) {
			console("The host reports the local database out of sync", true);
			resyncRequested = true;
			syncRequested = allowLocalDatabaseCreation;
		} catch (HostDatabaseNotExistException e) {
			console("The host database for " + companyName + " does not exist or the account is closed", true);
		} catch (BlockListException e) {
			blocked = true;
			console("Sync blocked: " + e.getMessage(), true);
			String[] instructions = syncManager.interconnectWS.getBlockListInstructions(companyName, tillName);
			for (String instruction : instructions != null ? instructions : new String[0]) {
				if (instruction != null && instruction.toUpperCase().startsWith("RESYNC") && allowLocalDatabaseCreation) {
					resyncRequested = true;
					performSync(configFile, installPath, false, fw, outputArea);
					FileHelper.stampControlFile("RESYNC:COMPLETE", this);
				}
			}
		}
	}

	/**
	 * Uploads every local transaction log row the host has not actioned yet. Rows below the
	 * host's upload count (left over after a failure or a rebuild) are sent as a gap fill.
	 */
	void upload(int siteTillId, int syncLevel, int mirrorId) throws Exception {
		int siteId = pm.getDefaultSiteId();
		String actionedTable = mirrorId > 0 ? "transaction_log_actioned_mirror" : "transaction_log_actioned";
		PreparedStatement ps = connLocal.prepareStatement("select tl.transaction_log_id, tl.table_name, tl.primary_key_id, tl.transaction_type"
				+ " from transaction_log tl where lower(tl.table_name) not in ('commit', 'rollback')"
				// the host's own first site and address are never sent
				+ " and not (upper(tl.table_name) in ('SITE', 'ADDRESS') and tl.primary_key_id = 1) and not exists (select 1 from "
				+ actionedTable + " tla where tla.transaction_log_id = tl.transaction_log_id and tla.site_id = ?"
				+ (mirrorId > 0 ? " and tla.mirror_id = ?" : "") + ") order by tl.transaction_log_id");
		ArrayList<Object[]> rows = new ArrayList<Object[]>();
		try {
			ps.setInt(1, siteTillId);
			if (mirrorId > 0)
				ps.setInt(2, mirrorId);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				rows.add(new Object[] {rs.getInt(1), rs.getString(2).trim(), rs.getInt(3), rs.getByte(4)});
			}
			rs.close();
		} finally {
			ps.close();
		}
		if (rows.size() == 0)
			return;
		console("Upload " + rows.size() + " transaction log rows");
		syncManager.getUploadBuilder().setFillingGap(((Integer) rows.get(0)[0]).intValue() < syncManager.getUploadedToCount());
		for (Object[] row : rows) {
			if (requestExit)
				return;
			syncManager.uploadRow(stmtLocal, (String) row[1], ((Integer) row[2]).intValue(), ((Byte) row[3]).byteValue(), siteTillId, siteId,
					((Integer) row[0]).intValue(), syncLevel, false, mirrorId);
		}
		syncManager.uploadCommit(siteTillId, mirrorId);
	}

	/**
	 * Once a day, when the host lets this till take the daily audit lock and its download backlog
	 * is small: the record, price and quantity audits, correcting what differs.
	 */
	private void runDailyAudit(int siteTillId) throws Exception {
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		if (today.equals(lastAuditDay) || !syncManager.isAllowDailyAudit())
			return;
		SiteConnectFullAuditHelper auditHelper = new SiteConnectFullAuditHelper(this, siteTillId, syncManager.interconnectWS, syncManager.getDbHostUrl());
		auditHelper.setConfig(config);
		try {
			if (!auditHelper.isSyncBackLogBelowAllowedLimit()) {
				console("Daily audit postponed, the download backlog is too large");
				return;
			}
			console("Daily audit started", true);
			String result = auditHelper.runMasterAndLocalRecordAccuracyCheck(true, Integer.valueOf(DAILY_AUDIT_DAYS_BACK))
					+ auditHelper.priceAccuracyCheck(true) + auditHelper.quantityAccuracyCheck(pm.getDefaultSiteId(), true);
			console("Daily audit complete" + (result.length() > 0 ? ":\n" + result : ", no differences"), true);
			lastAuditDay = today;
		} finally {
			auditHelper.releaseDailyAuditLock();
		}
	}

	/**
	 * Syncs the web shop database (ic.ini WI, UI and UP: website id, user and password) with the
	 * local database.
	 */
	void webSync() throws Exception {
		Properties ini = ReportsScheduler.readIniFile(SiteConnectInterface.WEB_LOGON_INI_FILE);
		String websiteId = ini.getProperty(SiteConnectInterface.IC_PROPERTY_WEBSITE_ID);
		if (websiteId == null || websiteId.trim().equals(""))
			return;
		String userName = ini.getProperty(SiteConnectInterface.IC_PROPERTY_USER_NAME);
		String password = ini.getProperty(SiteConnectInterface.IC_PROPERTY_PASSWORD);
		if (password == null) {
			if (GraphicsEnvironment.isHeadless()) {
				console("Website sync needs UI and UP (user and password) in ic.ini");
				return;
			}
			PasswordDialog dialog = new PasswordDialog(null, "Website Logon", true);
			if (userName != null)
				dialog.setName(userName);
			if (!dialog.showDialog())
				return;
			userName = dialog.getName();
			password = dialog.getPass();
			if (dialog.isAutoLogonNextTime()) {
				ini.setProperty(SiteConnectInterface.IC_PROPERTY_USER_NAME, userName);
				ini.setProperty(SiteConnectInterface.IC_PROPERTY_PASSWORD, password);
				ReportsScheduler.saveIniFile(ini, SiteConnectInterface.WEB_LOGON_INI_FILE);
			}
		}
		console("Website sync started");
		Connection internetConn = pm.connectToInternetHostDB(Integer.parseInt(websiteId.trim()), userName, password);
		if (internetConn == null) {
			console("Website sync: access denied to the web database", true);
			return;
		}
		try {
			int changes = downloader.download(internetConn, pm.getConnection(), pm);
			console("Website sync complete, " + changes + " change(s)");
		} finally {
			internetConn.close();
		}
	}

	/**
	 * Runs the management reports when the weekday and time saved in ic.ini have passed since
	 * they last ran.
	 */
	void runScheduledReports() throws Exception {
		Properties ini = ReportsScheduler.readIniFile(SiteConnectInterface.WEB_LOGON_INI_FILE);
		String reports = ini.getProperty(ReportsScheduler.IC_PROPERTY_REPORTS);
		String day = ini.getProperty(ReportsScheduler.IC_PROPERTY_DAY);
		String time = ini.getProperty(ReportsScheduler.IC_PROPERTY_TIME);
		if (reports == null || reports.trim().equals("") || day == null || time == null || time.trim().length() != 4)
			return;
		Calendar due = Calendar.getInstance();
		due.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.trim().substring(0, 2)));
		due.set(Calendar.MINUTE, Integer.parseInt(time.trim().substring(2, 4)));
		due.set(Calendar.SECOND, 0);
		due.set(Calendar.MILLISECOND, 0);
		for (int i = 0; !new SimpleDateFormat("EEEE", java.util.Locale.ENGLISH).format(due.getTime()).equalsIgnoreCase(day.trim())
				|| due.getTimeInMillis() > System.currentTimeMillis(); i++) {
			if (i > 7)
				return;
			due.add(Calendar.DAY_OF_MONTH, -1);
		}
		String lastRun = ini.getProperty(ReportsScheduler.IC_PROPERTY_LAST_RUN);
		if (lastRun != null && Long.parseLong(lastRun.trim()) >= due.getTimeInMillis())
			return;
		console("Running the management reports", true);
		ReportsScheduler.runManagementReports(pm, false);
	}

	// ------------------------------------------------------------------ sockets

	/**
	 * Serves the handheld stock-take devices on the server socket, over a connection of their own.
	 */
	void startHandheldServer(ServerSocket server) throws Exception {
		serverSocketHandheld = server;
		connHandheld = pm.connectToDatabase();
		stockTakeDeviceHandler = new StockTakeDeviceHandler(serverSocketHandheld, this);
		startServer(serverSocketHandheld, true);
	}

	/**
	 * Accepts connections on the server socket, each served on its own thread: the handheld
	 * devices' or the requests of SiteConnectInterface.
	 */
	private void startServer(final ServerSocket server, final boolean handheld) {
		Thread thread = new Thread("Interconnect socket " + server.getLocalPort()) {
			@Override
			public void run() {
				while (!server.isClosed()) {
					try {
						final Socket socket = server.accept();
						new Thread("Interconnect socket " + server.getLocalPort() + " connection") {
							@Override
							public void run() {
								if (handheld)
									serveHandheld(socket);
								else
									serveRequests(socket);
							}
						}.start();
					} catch (Exception e) {
						if (!server.isClosed())
							writeErrorToLog(e);
					}
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * One request a line, one answer a line (see SiteConnectInterface).
	 */
	void serveRequests(Socket socket) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			OutputStream out = socket.getOutputStream();
			String line;
			while ((line = in.readLine()) != null) {
				String request = line.trim();
				String answer = processSocketInstruction(request);
				out.write((answer + "\r\n").getBytes());
				out.flush();
				if (request.equalsIgnoreCase(SiteConnectInterface.SOCKET_REQUEST_SHUTDOWN_IMMEDIATE)) {
					socket.close();
					shutdown();
				}
			}
		} catch (Exception e) {
			// the other side closed the connection
		} finally {
			try { socket.close(); } catch (Exception e) {}
		}
	}

	String processSocketInstruction(String request) {
		String command = request.toUpperCase();
		if (command.equals(SiteConnectInterface.SOCKET_REQUEST_ISALIVE))
			return SiteConnectInterface.SOCKET_RESPONSE_OK;
		if (command.equals(SiteConnectInterface.SOCKET_REQUEST_PAUSE)) {
			socketInstructionPause = true;
			console("Paused by request");
			return SiteConnectInterface.SOCKET_RESPONSE_OK;
		}
		if (command.equals(SiteConnectInterface.SOCKET_REQUEST_RESUME)) {
			socketInstructionPause = false;
			console("Resumed by request");
			return SiteConnectInterface.SOCKET_RESPONSE_OK;
		}
		if (command.equals(SiteConnectInterface.SOCKET_REQUEST_SHUTDOWN) || command.equals(SiteConnectInterface.SOCKET_REQUEST_SHUTDOWN_IMMEDIATE)) {
			console("Shutdown requested", true);
			requestExit = true;
			return SiteConnectInterface.SOCKET_RESPONSE_OK;
		}
		if (command.equals(SiteConnectInterface.SOCKET_REQUEST_EOS)) {
			console("End of session: sync requested");
			syncRequested = true;
			return SiteConnectInterface.SOCKET_RESPONSE_OK;
		}
		if (command.equals(SiteConnectInterface.SOCKET_REQUEST_ISBLOCKED))
			return blocked ? "Y" : "N";
		if (command.equals(SiteConnectInterface.SOCKET_REQUEST_ISUPGRADEOUTSTANDING))
			return upgradeOutstanding ? "Y" : "N";
		if (command.startsWith(SiteConnectInterface.SOCKET_REQUEST_FEED_PAUSE) || command.startsWith(SiteConnectInterface.SOCKET_REQUEST_FEED_START)) {
			synchronized (socketInstructions) {
				socketInstructions.add(request);
			}
			return SiteConnectInterface.SOCKET_RESPONSE_OK;
		}
		return SiteConnectInterface.SOCKET_RESPONSE_NOT_RECOGNISED;
	}

	/**
	 * Feed requests run on the timer, between the other jobs.
	 */
	private void processSocketInstructions() {
		ArrayList<String> requests;
		synchronized (socketInstructions) {
			requests = new ArrayList<String>(socketInstructions);
			socketInstructions.clear();
		}
		for (String request : requests) {
			if (request.toUpperCase().startsWith(SiteConnectInterface.SOCKET_REQUEST_FEED_PAUSE))
				feedManager.pauseScheduling(request);
			else
				feedManager.startScheduling(request);
		}
	}

	/**
	 * A device sends "{ip:value:command[:model]}"; each one gets the next screen back.
	 */
	void serveHandheld(Socket socket) {
		try {
			InputStream in = socket.getInputStream();
			StringBuilder request = new StringBuilder();
			int c;
			while ((c = in.read()) != -1) {
				if (c == '{') {
					request.setLength(0);
				} else if (c == '}') {
					int siteId = pm.getDefaultSiteId();
					Vector<String> fulfilmentSiteIds = new Vector<String>();
					for (Object fulfilmentSiteId : SiteClsfn.getFullfillmentSites(connHandheld, SiteClsfn.SITE_TYPE_PRIMARY, siteId))
						fulfilmentSiteIds.add("" + fulfilmentSiteId);
					synchronized (stockTakeDeviceHandler) {
						stockTakeDeviceHandler.processSocketInstruction(connHandheld, request.toString(), socket, siteId,
								Site.getSyncLevel(connHandheld, getTillName(config)), fulfilmentSiteIds);
					}
					request.setLength(0);
				} else {
					request.append((char) c);
				}
			}
		} catch (Exception e) {
			writeErrorToLog(e);
		} finally {
			try { socket.close(); } catch (Exception e) {}
		}
	}

	// ------------------------------------------------------------------ console and tray

	private void openConsoleAndTray() {
		if (GraphicsEnvironment.isHeadless())
			return;
		consoleFrame = new JFrame("Interconnect - " + getCompanyName(config) + ":" + getTillName(config));
		consoleFrame.getContentPane().add(new JScrollPane(console));
		consoleFrame.setSize(700, 400);
		consoleFrame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		try {
			WindowsTrayIcon.initTrayIcon("Interconnect");
			trayIcon = new WindowsTrayIcon(Toolkit.getDefaultToolkit().getImage("images/sc1.gif"), 16, 16);
			PopupMenu menu = new PopupMenu();
			addMenuItem(menu, "Show Console", () -> consoleFrame.setVisible(true));
			addMenuItem(menu, "Update Now!", () -> syncRequested = true);
			addMenuItem(menu, "Pause / Resume", () -> {
				manualPause = !manualPause;
				console(manualPause ? "Paused" : "Resumed");
			});
			addMenuItem(menu, "Management Reports...", () -> new ReportsScheduler(null, pm, null, false, SiteConnectInterface.WEB_LOGON_INI_FILE, false, this));
			addMenuItem(menu, "Exit", () -> requestExit = true);
			trayIcon.setPopup(menu);
			trayIcon.addActionListener(e -> consoleFrame.setVisible(true));
			trayIcon.setVisible(true);
		} catch (Exception e) {
			writeErrorToLog(e);
		}
		if (!WindowsTrayIcon.isTraySupported())
			consoleFrame.setVisible(true);
	}

	private void addMenuItem(PopupMenu menu, String label, Runnable action) {
		MenuItem item = new MenuItem(label);
		item.addActionListener(e -> action.run());
		menu.add(item);
	}

	public void console(String s) {
		console(s, false);
	}

	/**
	 * Shows the line on the console; with writeToLogFile set it goes to interconnect.log too.
	 */
	public void console(String s, boolean writeToLogFile) {
		String line = new SimpleDateFormat("MMM dd HH:mm:ss").format(new Date()) + "  " + s;
		System.out.println(line);
		if (console != null) {
			synchronized (console) {
				console.append(line + "\n");
				if (console.getDocument().getLength() > 200000)
					console.replaceRange("", 0, console.getDocument().getLength() - 100000);
			}
		}
		if (writeToLogFile)
			writeToLog(s);
	}

	// ------------------------------------------------------------------ state

	public Connection getConnLocal() {
		return connLocal;
	}

	/** A long job reports it is still working. */
	public void incrementInactivityTime() {
		lastActivity = System.currentTimeMillis();
	}

	public boolean isPause() {
		return socketInstructionPause || manualPause;
	}

	public void setToPauseModeAndWaitToResume() {
		console("Paused");
		while (isPause() && !requestExit) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
			incrementInactivityTime();
		}
		console("Resumed");
	}

	/**
	 * Restarts the connections (after a closed connection); when a job does not allow it now,
	 * the timer restarts them once the job is over.
	 */
	public void restart() throws Exception {
		if (!isAllowRestart) {
			restartRequested = true;
			return;
		}
		restartRequested = false;
		console("Restarting the database connections", true);
		reconnectToDatabases(getRemoteFile(config));
		try { pm.getConnection().close(); } catch (Exception e) {}
		pm.setConnection(pm.connectToDatabase());
	}

	void shutdown() {
		if (t != null)
			t.cancel();
		console("Interconnect stopped", true);
		try { if (serverSocket != null) serverSocket.close(); } catch (Exception e) {}
		try { if (serverSocketHandheld != null) serverSocketHandheld.close(); } catch (Exception e) {}
		if (trayIcon != null)
			trayIcon.setVisible(false);
		closeLocalConnections();
		try { if (connHandheld != null) connHandheld.close(); } catch (Exception e) {}
		System.exit(0);
	}

	// ------------------------------------------------------------------ databases

	/**
	 * Connects again to the local database of the current configuration and to the hosted
	 * database remoteFile (cred.ini DbHost, DbPort, RemoteRoot, RemoteLocation); the hosted one is
	 * left null when it cannot be reached.
	 */
	public void reconnectToDatabases(String remoteFile) throws Exception {
		closeLocalConnections();
		try { if (connMaster != null) connMaster.close(); } catch (Exception e) {}
		connMaster = null;
		if (config == null)
			config = FileHelper.readFileToString(new File(SystemOption.XML_INPUT_FILE));
		try {
			PersistenceManager.initialiseVirtualHost();
		} catch (Exception e) {
			// cred.ini has no local database port or password: the defaults stay
		}
		connLocal = PersistenceManager.connectToDatabase(SystemOption.getConfigToken("name=\"Driver\"", config),
				SystemOption.getConfigToken("name=\"URL\"", config), null, false);
		stmtLocal = connLocal.createStatement();
		HostedDbRules.createLocalTransactionLogActioned(stmtLocal);

		SystemCred cred = new SystemCred(fromInstall);
		try {
			Class.forName("org.firebirdsql.jdbc.FBDriver");
			connMaster = DriverManager.getConnection("jdbc:firebirdsql:" + cred.getValue(SystemCred.DB_HOST) + "/" + cred.getValue(SystemCred.DB_PORT) + ":"
					+ cred.getValue(SystemCred.REMOTE_ROOT) + cred.getValue(SystemCred.REMOTE_LOCATION) + "/" + remoteFile,
					"" + cred.getValue(SystemCred.DB_USERNAME), "" + cred.getValue(SystemCred.DB_PASSWORD));
			connMaster.setAutoCommit(false);
		} catch (Exception e) {
			connMaster = null;
		}
	}

	private void closeLocalConnections() {
		for (PreparedStatement ps : preparedStatementCache.values()) {
			try { ps.close(); } catch (Exception e) {}
		}
		preparedStatementCache.clear();
		try { if (stmtLocal != null) stmtLocal.close(); } catch (Exception e) {}
		try { if (connLocal != null) connLocal.close(); } catch (Exception e) {}
		stmtLocal = null;
		connLocal = null;
	}

	/**
	 * Has the host's server write a backup of the hosted database (gbak through its service
	 * manager, cred.ini DbHost/DbPort/DbUserName/DbPassword) into its folder, "_compressor/" when
	 * the compressor zips it, and waits until FTP shows the file.
	 */
	public void resyncLocalDatabase(FTP ftp, String remoteTmp, SystemCred cred, String config, String remoteFile, String folderPrefix,
			String myDownloadFileName) throws Exception {
		String hostFolder = "" + cred.getValue(SystemCred.REMOTE_ROOT) + cred.getValue(SystemCred.REMOTE_LOCATION) + "/";
		// without the compressor the backup gets its final name at once
		String backupName = folderPrefix.equals("") ? myDownloadFileName.substring(0, myDownloadFileName.lastIndexOf(".")) + ".fbk" : myDownloadFileName;
		console("Backing up the host database " + remoteFile + " to " + folderPrefix + backupName, true);
		Process process = new ProcessBuilder("gbak", "-b", "-g", "-se",
				cred.getValue(SystemCred.DB_HOST) + "/" + cred.getValue(SystemCred.DB_PORT) + ":service_mgr",
				"-user", "" + cred.getValue(SystemCred.DB_USERNAME), "-password", "" + cred.getValue(SystemCred.DB_PASSWORD),
				hostFolder + remoteFile, hostFolder + folderPrefix + backupName).redirectErrorStream(true).start();
		StringBuilder output = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		for (String line = reader.readLine(); line != null; line = reader.readLine())
			output.append(line).append("\n");
		if (process.waitFor() != 0)
			throw new Exception("Backup of the host database failed: " + output);
		waitForFileExists(cred, ftp, folderPrefix.equals("") ? null : folderPrefix.substring(0, folderPrefix.length() - 1), backupName, 15000);
	}

	/**
	 * After the host backup is restored locally: local rules, generators and site prices, and the
	 * host's download count for this till set to the restored transaction log.
	 */
	public void resyncDatabasePostDownload(FTP ftp, String config, SystemCred cred, boolean fromInstall, String installPath, String tillName,
			int maxTransLogId, String remoteFile, String remoteTmp, String tmpFilename, String remoteTmpOrig, boolean debug) throws Exception {
		new File(tmpFilename).delete();
		ftp.disconnect();
		this.config = config;
		reconnectToDatabases(remoteFile);

		ResultSet rs = stmtLocal.executeQuery("select max(transaction_log_id) from transaction_log");
		if (rs.next())
			maxTransLogId = Math.max(maxTransLogId, rs.getInt(1));
		rs.close();
		Pair siteAndSync = Site.getSiteAndSync(tillName, stmtLocal, stmtLocal, GeneratorHelper.getUseTillLevelSync(connLocal));
		int siteTillId = ((Integer) siteAndSync.get(0)).intValue();
		int tillId = Till.getTillId(connLocal, tillName);
		int siteId = Site.getSiteForTill(connLocal, tillId);

		SiteConnectUtils.createLocalDatabasePart2(this, connLocal, fw, siteId, remoteFile);
		GeneratorHelper.setNextIdsAndNextCodes(this, stmtLocal, siteId, tillId);
		connLocal.commit();

		if (connMaster != null && maxTransLogId > 0) {
			PreparedStatement ps = connMaster.prepareStatement("delete from transaction_log_hdr where site_id = ? and type_id = 1 and status = 1");
			ps.setInt(1, siteTillId);
			ps.executeUpdate();
			ps.close();
			ps = connMaster.prepareStatement("insert into transaction_log_hdr (site_id, type_id, status, log_count) values (?, 1, 1, ?)");
			ps.setInt(1, siteTillId);
			ps.setInt(2, maxTransLogId);
			ps.executeUpdate();
			ps.close();
			connMaster.commit();
		}
		console("Local database built, downloads continue after transaction log " + maxTransLogId, true);
	}

	/**
	 * Connects and logs in (cred.ini FtpHost, FtpUserName, FtpPassword) and changes to the hosted
	 * database's folder (RemoteLocation).
	 */
	public void connectUsingFTP(SystemCred cred, FTP ftp) throws Exception {
		ftp.disconnect();
		ftp.connect("" + cred.getValue(SystemCred.FTP_HOST));
		ftp.login("" + cred.getValue(SystemCred.FTP_USERNAME), "" + cred.getValue(SystemCred.FTP_PASSWORD));
		Object remoteLocation = cred.getValue(SystemCred.REMOTE_LOCATION);
		if (remoteLocation != null && !remoteLocation.toString().trim().equals(""))
			ftp.cd(remoteLocation.toString().trim());
	}

	public String waitForFileExists(SystemCred cred, FTP ftp, String folder, String fileName, int intervalMillis) throws Exception {
		return waitForFileExists(cred, ftp, folder, fileName, intervalMillis, null);
	}

	/**
	 * Looks for the file on the FTP server (in folder, if given) every intervalMillis until it is
	 * there; the session is left in the hosted database's folder.
	 */
	public String waitForFileExists(SystemCred cred, FTP ftp, String folder, String fileName, int intervalMillis, JTextArea outputArea) throws Exception {
		while (!requestExit) {
			connectUsingFTP(cred, ftp);
			if (folder != null)
				ftp.cd(folder);
			boolean exists = ftp.dir().contains(fileName);
			if (folder != null)
				ftp.cd("..");
			if (exists)
				return fileName;
			console("Waiting for " + (folder != null ? folder + "/" : "") + fileName);
			if (outputArea != null)
				outputArea.append(".");
			incrementInactivityTime();
			Thread.sleep(intervalMillis);
		}
		throw new SiteConnectUtils.RequestExitException("Cancelled by user");
	}

	public void addToLocalMultiSiteUpdate(String tableName) throws SQLException {
		if (!multiSiteUpdateTables.add(tableName.toUpperCase()))
			return;
		PreparedStatement ps = connLocal.prepareStatement("insert into multi_site_update (table_name, last_update) values (?, CURRENT_TIMESTAMP)");
		try {
			ps.setString(1, tableName.toUpperCase());
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	public String getPrimaryKeyCol(Statement stmt, String tableName) throws SQLException {
		String key = tableName.trim().toUpperCase();
		if (!primaryKeyCache.containsKey(key)) {
			PreparedStatement ps = stmt.getConnection().prepareStatement("select s.rdb$field_name from rdb$relation_constraints rc, rdb$index_segments s"
					+ " where s.rdb$index_name = rc.rdb$index_name and rc.rdb$relation_name = ? and rc.rdb$constraint_type = 'PRIMARY KEY'"
					+ " order by s.rdb$field_position");
			try {
				ps.setString(1, key);
				ResultSet rs = ps.executeQuery();
				primaryKeyCache.put(key, rs.next() ? rs.getString(1).trim().toLowerCase() : null);
				rs.close();
			} finally {
				ps.close();
			}
		}
		return primaryKeyCache.get(key);
	}

	/**
	 * The table's stored columns in their order, without the primary key and the ignored ones,
	 * joined with ",".
	 */
	public String getFieldListLessPK(Statement stmt, String tableName, String primaryKeyCol, ArrayList<String> colIgnoreList) throws SQLException {
		String key = tableName.trim().toUpperCase() + ":" + primaryKeyCol + ":" + colIgnoreList;
		if (!fieldListCache.containsKey(key)) {
			StringBuilder fields = new StringBuilder();
			PreparedStatement ps = stmt.getConnection().prepareStatement("select rf.rdb$field_name from rdb$relation_fields rf, rdb$fields f"
					+ " where f.rdb$field_name = rf.rdb$field_source and rf.rdb$relation_name = ? and f.rdb$computed_blr is null"
					+ " order by rf.rdb$field_position");
			try {
				ps.setString(1, tableName.trim().toUpperCase());
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					String field = rs.getString(1).trim().toLowerCase();
					if (field.equalsIgnoreCase(primaryKeyCol) || colIgnoreList.contains(field))
						continue;
					fields.append(fields.length() > 0 ? "," : "").append(field);
				}
				rs.close();
			} finally {
				ps.close();
			}
			fieldListCache.put(key, fields.toString());
		}
		return fieldListCache.get(key);
	}

	public PreparedStatement getPreparedStatementFromCache(Connection conn, String sql) throws SQLException {
		PreparedStatement ps = preparedStatementCache.get(sql);
		if (ps == null || ps.getConnection() != conn) {
			ps = conn.prepareStatement(sql);
			preparedStatementCache.put(sql, ps);
		}
		return ps;
	}

	/** Sets the persistence manager's till and site from the configuration's till name. */
	public void initialPmTillId(PersistenceManager pm) throws Exception {
		int tillId = readTillIdFromConfigFile(pm.getConnection());
		pm.setTillId(tillId);
		pm.setSiteId(Site.getSiteForTill(pm.getConnection(), tillId));
	}

	public static int readTillIdFromConfigFile(Connection conn) throws Exception {
		String config = FileHelper.readFileToString(new File(SystemOption.XML_INPUT_FILE));
		return Till.getTillId(conn, getTillName(config));
	}

	static String getCompanyName(String config) {
		return SystemOption.getConfigToken("name=\"Company Unique Name\"", config);
	}

	static String getTillName(String config) {
		return SystemOption.getConfigToken("name=\"Till Unique Name\"", config);
	}

	/** The hosted database file, named after the company. */
	static String getRemoteFile(String config) {
		String remoteFile = getCompanyName(config);
		return remoteFile.toLowerCase().endsWith(".fdb") ? remoteFile : remoteFile + ".fdb";
	}

	/**
	 * The local database file of the configuration's URL, the part after "host/port:" without the
	 * connection properties, e.g. "/srv/till/IR.fdb" or "C:/IR Connect/Live/IR.fdb".
	 */
	static String getLocalDatabasePath(String config) {
		String url = SystemOption.getConfigToken("name=\"URL\"", config);
		int start = url.indexOf("firebirdsql:") + "firebirdsql:".length();
		String path = url.substring(url.indexOf(':', start) + 1);
		// a name alone, such as the alias IR.fdb of example/, is the file of that name in the working directory
		return new File(path.indexOf('?') > -1 ? path.substring(0, path.indexOf('?')) : path).getAbsolutePath();
	}

	// ------------------------------------------------------------------ logging

	public static boolean verifyFTP() {
		return verifyFTP;
	}

	public static String getMemoryString() {
		return ExceptionManager.getMemoryString();
	}

	public static void writeToLog(String text) {
		try {
			FileOutputStream fo = new FileOutputStream(LOG_FILE, true);
			fo.write((new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()) + "  " + text + "\n").getBytes());
			fo.close();
		} catch (Exception e) {
			// logging never stops a job
		}
	}

	public static void writeErrorToLog(Exception e) {
		writeToLog("ERROR: " + e);
		ExceptionManager.writeToErrorLog(e);
	}

	public void writeToErrorLog(Exception e) {
		console("ERROR: " + e.getMessage(), false);
		writeErrorToLog(e);
	}
}
