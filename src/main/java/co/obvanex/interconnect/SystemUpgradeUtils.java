/*
 * Checks for and installs releases for a till and its back-office programs, and brings the local,
 * training and host databases up to each release. The constructor reads a run parameter and may
 * bind a socket so only one copy runs. It then applies a program patch, swaps a connector jar, or
 * calls upgradeOutstanding followed by performUpgrade. upgradeOutstanding leaves the FTP session,
 * buildNo, buildDesc and open connections in fields that performUpgrade relies on. SQL scripts are
 * run through executeScripts and executeSQLStatements and recorded in system_upgrade, so a
 * recorded script is not run again. Till and back-office executables are closed, replaced by
 * _build copies during the work, then restored.
 */
package co.obvanex.interconnect;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Triplet;
import co.obvanex.model.utils.helpers.ArrayHelper;
import co.obvanex.model.utils.helpers.GeneratorHelper;
import co.obvanex.model.utils.helpers.HTMLHelper;
import co.obvanex.model.utils.helpers.MailHelper;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.model.utils.interfaces.SiteConnectInterface;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.Site;
import co.obvanex.persistence.SystemCred;
import co.obvanex.persistence.SystemOption;
import co.obvanex.persistence.utils.PersistenceCalendar;
import co.obvanex.ui.utils.Splash;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class SystemUpgradeUtils
{
	/**
	 * Configuration file in the working folder. The search keys below are looked up in its text by
	 * getConfigToken or SystemOption.getConfigToken.
	 */
	static final String CONFIG_FILE = "configuration.tex";
    /**
     * Log appended to by both writeToErrorLog methods. Each call opens and closes it, so lines
     * pile up until the constructor moves it to tillerror_previous.log.
     */
    static final String ERROR_FILE = "tillerror.log";
    /**
     * Folder name used on the FTP server, where builds sit in numbered subfolders, and locally,
     * where downloads, zips and extracted builds are kept.
     */
    public static final String REMOTE_BUILD_LOC = "_build";
	
	/**
	 * Config search key. The value is read from the value="..." attribute that follows it. This
	 * one gives the till name used to find the till and site rows.
	 */
	static final String TILL_IDENTIFIER = "name=\"Till Unique Name\"";

	/**
	 * Key for the JDBC driver class name, which setupConnectionParams loads by reflection.
	 */
	static final String DATA_SOURCE_DRIVER_IDENTIFIER = "name=\"Driver\"";

	/**
	 * Key for the local database URL. connectToDBs also checks its host part to set onSlave.
	 */
	static final String DATA_SOURCE_URL_IDENTIFIER =  "name=\"URL\"";

	/**
	 * Key for the company name. connectToDBs uses it as the host database file name, with .fdb
	 * added when absent.
	 */
	static final String DATA_SOURCE_URL_MASTER_IDENTIFIER =  "name=\"Company Unique Name\"";

	/**
	 * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000.
	 */
	static final int CHECK_INTERVAL_MILLISECONDS = 1000 * 60 * 60 * 24;

	static final boolean ALWAYS_CHECK = false;
	
	/**
	 * Folder where a release can be placed for an offline install. upgradeOutstanding creates it
	 * when absent, and a successful performUpgrade deletes it.
	 */
	static final String LOCAL_UPGRADE_FOLDER = "_localUpgrade";
	
	/**
	 * Session to the update server, opened by upgradeOutstanding. When it stays null,
	 * performUpgrade copies the zip and manifest from LOCAL_UPGRADE_FOLDER instead of downloading
	 * them.
	 */
	FTP ftp = null;

	/**
	 * Credentials for FTP and the host database. upgradeOutstanding and connectToDBs reload this
	 * field each time they run.
	 */
	SystemCred cred = null;

	/**
	 * Configuration text cached on first need by upgradeOutstanding or connectToDBs.
	 */
	String config = null;
	/**
	 * Local database connection, opened once by connectToDBs with auto-commit off. Every change
	 * therefore waits for an explicit commit or rollback.
	 */
	Connection connLocal = null;
	/**
	 * Host database connection. It stays null when the host cannot be reached, and performUpgrade
	 * then skips every host step.
	 */
	Connection connMaster = null;
	/**
	 * Last SQL text kept for reportException. Methods that declare their own local sql variable
	 * leave this field unchanged.
	 */
	String sql = "";
	Splash splash = null;
	boolean useSplash = false;
	/**
	 * Reported by reportException as the current script.
	 */
	String script = "";
	/**
	 * Release description: the text after the last comma of the manifest line. It is also stamped
	 * into system_upgrade.
	 */
	String buildDesc = "";
	/**
	 * Release number: the text before the last comma of the manifest line. performUpgrade uses it
	 * to name the zip and the build folder, and inserts it unquoted into SQL.
	 */
	String buildNo = "";
	/**
	 * Set by an SC run parameter. performUpgrade then goes ahead without asking the user.
	 */
	boolean fromSiteConnect = false;
	boolean trainingUpgrade = false;
	String runParam = null;
	/**
	 * 0 means take the newest release in _build. A positive value picks that numbered server
	 * folder, skips the local manifest check and suppresses the final success dialog.
	 */
	int specificUpgradeBuildNo = 0;
	String specificUpgradeMessage = null;
	/**
	 * Token from the fourth argument. After a successful upgrade the constructor stamps
	 * token:COMPLETE into the control file.
	 */
	String specificUpgradeToken = null;
	/**
	 * True when the local database URL names neither localhost nor 127.0.0.1. isNeedUpgrade then
	 * does not report a database-only upgrade.
	 */
	boolean onSlave = false;
	SplashMaintenance splashMaint = null;
	/**
	 * Held open for the life of the process, so a second copy fails to bind the same port and
	 * exits.
	 */
	ServerSocket sysUpdSocket = null;
	
	/**
	 * Applies the system look and feel, keeping the default if that fails. It then runs the full
	 * upgrade with the socket guard and splash enabled; the constructor finishes with System.exit.
	 */
	public static void main(String[] args)
	{
		try
        {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch(Exception e1)
        {
            e1.printStackTrace();
        }
		
		new SystemUpgradeUtils(args);
	}


	/**
	 * Runs at once with the splash and the single-instance socket enabled.
	 */
	public SystemUpgradeUtils(String[] param)
	{
		this(param, true, true, true);
	}
	
	/**
	 * With runImmediately false, only the arguments are recorded, so a caller can use the instance
	 * methods itself. Otherwise it cleans logs, handles any special mode, checks for and installs
	 * an upgrade, and exits. args[0] selects the mode, and later arguments carry a build number, a
	 * message and a token.
	 */
	public SystemUpgradeUtils(String[] args, boolean runImmediately, boolean useSplash, boolean bindSocket)
	{
		// Binding the shared port serves as a lock. If another copy already holds it, the
		// constructor throws, the user is told, and the process exits.
		if(bindSocket)
		{
		    try
		    {
		        sysUpdSocket = new ServerSocket(SiteConnectInterface.SYSUPD_SOCKET);
		    }
		    catch(Exception e)
		    {
		        ExceptionManager.writeToErrorLog("sysupd.exe is already running");
		        System.out.println("sysupd.exe is already running");
		        JOptionPane.showMessageDialog(null,"The Connect software upgrade utility is already running. A software upgrade may be in progress.","Connect Startup",JOptionPane.INFORMATION_MESSAGE);
		        System.exit(0);
		    }
		    
		    if(!sysUpdSocket.isBound())
		    {
		        ExceptionManager.writeToErrorLog("sysupd.exe is already running");
                System.out.println("sysupd.exe is already running");
                JOptionPane.showMessageDialog(null,"The Connect software upgrade utility is already running. A software upgrade may be in progress.","Connect Startup",JOptionPane.INFORMATION_MESSAGE);
                System.exit(0);
		    }
		}
		
		// A missing or null first argument leaves the default check-and-install run.
		String param = null;
        if(args.length > 0 && args[0] != null)
        {
            param = args[0];
        }
	    
	    this.runParam = param;
		this.useSplash = useSplash;
		
		// Reset before the parameters are parsed, so only the branches below can set them.
		this.onSlave = false;
		this.specificUpgradeBuildNo = 0;
		this.specificUpgradeMessage = null;
		this.specificUpgradeToken = null;
		
		if(runImmediately)
		{
		    try
	        {
		        //clear out old log files
		        writeToErrorLog("Cleaning files");
                // Log files are cleaned only when running immediately, so a caller that just wants
                // the methods keeps its logs.
                File backupFolder = new File("_backup");
                File tillerror = new File("tillerror.log");
                File tillerrorBackup = new File("tillerror_previous.log");
                File tillaudit = new File("tillaudit.log");
                int count = 0;
                
                // The old previous log is deleted first, because File.renameTo may fail when the
                // target exists. The message logged just above ends up in the renamed file.
                if(tillerrorBackup.exists())
                {
                    tillerrorBackup.delete();
                }
                //keep the previous error log
                tillerror.renameTo(tillerrorBackup);
                
                tillaudit.delete();
                FileFilter fileFilter = new FileFilter()
                {
                    public boolean accept(File pathname)
                    {
                        if(pathname.getAbsolutePath().toLowerCase().endsWith(".log"))
                        {
                            return true;
                        }
                        return false;
                    }
                };
                // listFiles returns null when _backup is missing. The loop then throws, and the
                // catch logs it after the rename and tillaudit deletion have already happened.
                File[] files = backupFolder.listFiles(fileFilter);
                for (int i = files.length - 1; i >= 0; i--)
                {
                    files[i].delete();
                    count++;
                }
                writeToErrorLog("Cleaning files completed. " + count + " files cleaned.");
	        }
	        catch(Exception e)
	        {
	            writeToErrorLog(e);
	        }
		}

		//handle special run parameters
		if(runParam != null)
		{
		    // Swaps the MySQL connector jar and uses file size to tell which version is installed.
		    // An upgrade replaces the current jar when it is smaller than the mysql5 copy. A
		    // downgrade replaces it when it is larger than the mysql4 copy. The new file is moved
		    // with renameTo, not copied.
		    if(runParam.startsWith("SCMYSQLJAR_UPGRADE") || runParam.startsWith("SCMYSQLJAR_DOWNGRADE"))
		    {
		        try
		        {
		            if(runParam.startsWith("SCMYSQLJAR_UPGRADE"))
		            {
		                File currentMysqlFile = new File("jar/mysql-connector-java.jar");
		                File newMysqlFile = new File("jar/mysql/mysql-connector-java-mysql5.jar");
		                writeToErrorLog("currentMysqlFile: " + currentMysqlFile.getAbsolutePath() + " " + currentMysqlFile.exists() + "  " + currentMysqlFile.length()  + "  newMysqlFile: " + newMysqlFile.getAbsolutePath() + "  " + newMysqlFile.exists() + "   " + newMysqlFile.length());
		                if(currentMysqlFile.length() < newMysqlFile.length())
		                {
		                    boolean deleted = currentMysqlFile.delete();
		                    newMysqlFile.renameTo(currentMysqlFile);
		                    writeToErrorLog("Mysql connector jar replaced with " + newMysqlFile.getAbsolutePath() + "   deleteSuccess: " + deleted);
		                }
		            }
		            else
		            {
		                File currentMysqlFile = new File("jar/mysql-connector-java.jar");
                        File newMysqlFile = new File("jar/mysql/mysql-connector-java-mysql4.jar");

                        if(currentMysqlFile.length() > newMysqlFile.length())
                        {
                            currentMysqlFile.delete();
                            newMysqlFile.renameTo(currentMysqlFile);
                            writeToErrorLog("Mysql connector jar replaced with " + newMysqlFile.getAbsolutePath());
                        }
		            }
                }
                catch(Exception e)
                {
                    writeToErrorLog(e);
                }
                finally
                {
                    if(splashMaint != null)
                    {
                        splashMaint.stopTimer();
                        splashMaint.setVisible(false);
                        splashMaint.dispose();
                        splashMaint = null;
                    }
                    // This finally always exits, so this mode never reaches the checks below.
                    System.exit(0);
                }
		    }
		    
		    // Patch mode downloads a connectupd executable for the build while the programs still
		    // run, then closes them, runs it, restores them and exits. The CONTINUE form is a
		    // second attempt: it skips the lock step, lets a failed run be retried once from a
		    // fresh download, and relaunches a program at the end.
		    if(runParam.startsWith("SCPATCH") || runParam.startsWith("SCPATCH_CONTINUE"))
		    {
		        boolean success = false;
		        boolean secondAttempt = false;
		        
		        ExceptionManager.writeToErrorLog("SystemUpgradeUtils: 10: runParam: " + runParam);
		        
		        if(runParam.startsWith("SCPATCH_CONTINUE"))
	            {
	                secondAttempt = true;
	            }
		        
		        // args[1] names the build folder on the server. Without it, the installed
		        // manifest's number is used; a read failure leaves 0.
		        if(args.length > 1)
                {
                    specificUpgradeBuildNo = Integer.parseInt(args[1]);
                }
		        else
		        {
		            //fall back to the installed build number
		            try
                    {
		                specificUpgradeBuildNo = getCurrentBuildNo();
                    }
                    catch(IOException e)
                    {
                        ExceptionManager.writeToErrorLog(e);
                    }
		        }
		        
		        ExceptionManager.writeToErrorLog("SystemUpgradeUtils: 15: specificUpgradeBuildNo: " + specificUpgradeBuildNo);
		        
		        splashMaint = new SplashMaintenance("A minor upgrade is being automatically applied to your Connect software. This should take no longer than 15 minutes, otherwise please restart your computer.",0);
                // substring(0,12) keeps "Running" plus five spaces, giving a fixed-width label.
                splashMaint.setTimerStartLabel1("Running         ".substring(0,12));
                splashMaint.setTimerStartLabel2("Part 1 of 1        ");
                
		        // With silentDownloadOnly true this call only fetches the file into ../_build as
		        // _run_<name>. The slow download therefore happens before the programs are closed.
		        success = applyUpgradeProgramUpdates(null, specificUpgradeBuildNo + "", false, true, "connectupd", secondAttempt);
		        
		        ExceptionManager.writeToErrorLog("SystemUpgradeUtils: 20: secondAttempt: " + secondAttempt);
		        try
		        {
		            // askFirst is true here, so the programs receive SHUTDOWN rather than
		            // IMMEDIATESHUTDOWN.
		            closeTillAndBackOffices();
		        }
                catch(Exception ee)
                {
                    ExceptionManager.writeToErrorLog(ee);
                }
		        
		        ExceptionManager.writeToErrorLog("SystemUpgradeUtils: 25: secondAttempt: " + secondAttempt);
		        try
                {
                    // onceOnly makes a single pass over the ports with one five-second pause. The
                    // patch goes on even if a program still holds its port.
                    waitForCloseTillAndBackOffices(true);
                }
                catch(Exception e1)
                {}
		        
		        ExceptionManager.writeToErrorLog("SystemUpgradeUtils: 30: secondAttempt: " + secondAttempt);
		        // Only the first pass renames the executables and puts the scpcont copies in their
		        // place.
		        if(!secondAttempt)
		        {
		            lockTillAndBackOffices(true);
                }
                
                ExceptionManager.writeToErrorLog("SystemUpgradeUtils: 40: secondAttempt: " + secondAttempt);
		        try
                {
		            // This second call runs the downloaded executable. Exit code 0 renames it to
		            // its plain name, which marks this patch as applied for later calls.
		            success = applyUpgradeProgramUpdates(null, specificUpgradeBuildNo + "", false, false, "connectupd", secondAttempt);
		            
		            ExceptionManager.writeToErrorLog("SystemUpgradeUtils: 60: success: " + success);
		        }
		        catch(Exception ee)
		        {
		            ExceptionManager.writeToErrorLog(ee);
		        }
                finally
                {
                    // Originals are restored after success, and on a second attempt even after
                    // failure. After a failed first attempt the scpcont copies stay in place.
                    if(success || secondAttempt)
                    {
                        releaseTillAndBackOffices(true);
                    }
		        
                    if(splashMaint != null)
                    {
                        splashMaint.stopTimer();
                        splashMaint.setVisible(false);
                        splashMaint.dispose();
                        splashMaint = null;
                    }
                    
                    if(secondAttempt)
                    {
                        // The relaunched program depends on the suffix: a parameter ending
                        // SCPATCH_CONTINUE_BO reopens the back office, and any other reopens the
                        // till.
                        String relaunchExe = "irTill.exe";
                        if(runParam.endsWith("SCPATCH_CONTINUE_BO"))
                        {
                            relaunchExe = "irBO.exe";
                        }
                        String execString = relaunchExe;

                        try
                        {
                            Runtime.getRuntime().exec(execString);
                        }
                        catch(IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                
                    System.exit(0);
                }
		    }
		    
		    // Earlier modes always exit, so only other SC parameters reach here. With a build
		    // number the run targets that server folder, shows the maintenance splash with args[2]
		    // as its text, and keeps args[3] as the token. Without one, only fromSiteConnect is
		    // set.
		    if(runParam.startsWith("SC") || runParam.startsWith("SC_CONTINUE"))
		    {
		        fromSiteConnect = true;   
		        if(args.length >= 2) 
		        {
                    specificUpgradeBuildNo = Integer.parseInt(args[1]);
                    specificUpgradeMessage = args.length > 2 ? args[2] : "";
                    specificUpgradeToken = args.length > 3 ? args[3] : null;
		            
                    ExceptionManager.writeToErrorLog("specificUpgradeBuildNo: " + specificUpgradeBuildNo);
                    ExceptionManager.writeToErrorLog("specificUpgradeMessage: " + specificUpgradeMessage);
                    ExceptionManager.writeToErrorLog("specificUpgradeToken: " + specificUpgradeToken);
                    
		            splashMaint = new SplashMaintenance(specificUpgradeMessage,0);
                    splashMaint.setTimerStartLabel1("Running         ".substring(0,12));
                    splashMaint.setTimerStartLabel2("Part 2 of 2        ");
                    
                    this.useSplash = true;
		        }
		    }
		    // A parameter ending in TRAIN, including an SC one, sets trainingUpgrade.
		    if(runParam.endsWith("TRAIN"))
		    {
		        trainingUpgrade = true;
		    }
		}
		ExceptionManager.writeToErrorLog("SystemUpgradeUtils:a100:runImmediately:" + runImmediately + " splashMaint: " + splashMaint);
		
	    // Callers that passed runImmediately false get a configured instance and no further
	    // action.
	    if(!runImmediately)
	    {
	        return;
	    }
	    // The current time names the folder that receives files overwritten by the extraction, so
	    // each run keeps its own set of replaced files.
	    long timeInMillis = new PersistenceCalendar().getTimeInMillis();
		
		ftp = null;

		try
		{
		    ExceptionManager.writeToErrorLog("SystemUpgradeUtils:a99:checking upgradeStillOutstanding:");
			// Also opens connections, fills buildNo and buildDesc, and may connect ftp, all of
			// which performUpgrade needs.
			boolean upgradeStillOutstanding = upgradeOutstanding(timeInMillis);
			ExceptionManager.writeToErrorLog("SystemUpgradeUtils:a100:upgradeStillOutstanding:" + upgradeStillOutstanding);

			if(upgradeStillOutstanding)
			{
			    ExceptionManager.writeToErrorLog("SystemUpgradeUtils:a110:performUpgrade: " + timeInMillis);
			    performUpgrade(timeInMillis);

		        ExceptionManager.writeToErrorLog("SystemUpgradeUtils:a120:ugrade complete, stamping blocklist: " + specificUpgradeToken);
                
                // The token is stamped only after performUpgrade returns without throwing, so a
                // failed run leaves it without the COMPLETE marker.
                if(specificUpgradeToken != null)
                {
                    try
                    {
                        co.obvanex.model.utils.helpers.FileHelper.stampControlFileInstruction(specificUpgradeToken + ":COMPLETE",null);
                        ExceptionManager.writeToErrorLog("SystemUpgradeUtils:a130:stamping blocklist complete");
                    }
                    catch(Exception e2)
                    {
                        writeToErrorLog(e2);
                    }
                }
			}
		}
		catch (Exception e)
		{
		    // Any failure is logged and reported, and both connections are rolled back so
		    // uncommitted script work is discarded before they are closed below.
		    ExceptionManager.writeToErrorLog(e);
			reportException(e);
				
			try { if(connLocal != null) connLocal.rollback(); } catch(Exception e1) { }
			try { if(connMaster != null) connMaster.rollback(); } catch(Exception e1) { }
			
			JOptionPane.showMessageDialog(null,"An error occured while installing " + buildDesc);
		}
		finally
		{
			// Runs on success and failure alike, so the server session, both connections and the
			// maintenance splash are always released before the process exits.
			if(ftp != null)
			{
				ftp.disconnect();
			}
			
			try
			{
				if(connLocal != null) connLocal.close();
				if(connMaster != null) connMaster.close();
			}
			catch (Exception e) { }
			
			if(splashMaint != null)
            {
				splashMaint.stopTimer();
				splashMaint.setVisible(false);
				splashMaint.dispose();
				splashMaint = null;
            }
		}
        
        if(splash != null)
        {
		    splash.setVisible(false);
	        splash.dispose();
	        splash = null;
	    }
		
	    // Ends the process even after a failure. A caller of this constructor with runImmediately
	    // true never gets control back.
	    System.exit(0);
	}

	/**
	 * Convenience form that stamps the check with the current time.
	 */
	public boolean upgradeOutstanding() throws IOException, Exception, SQLException
	{
	    return upgradeOutstanding(new PersistenceCalendar().getTimeInMillis());
	}
	
	/**
	 * Returns true when a release newer than the installed software or database is available; a
	 * local manifest is tried first, then the server. It sets buildNo, buildDesc, cred and config,
	 * opens connLocal, and for a server check also tries connMaster. ftp is left connected, or
	 * null when the local folder decided it. Returns false when the server cannot be reached or
	 * has no manifest.mf.
	 */
	public boolean upgradeOutstanding(long timeInMillis) throws IOException, Exception, SQLException
	{
	    writeToErrorLog("sysupd started 5.21.00 build 908");
	    if(!new File(LOCAL_UPGRADE_FOLDER).exists())
        {
            new File(LOCAL_UPGRADE_FOLDER).mkdir();
        }
	    writeToErrorLog("upgradeOutstanding 10");
	    File manifestFile = new File(LOCAL_UPGRADE_FOLDER, "manifest.mf");
	    
	    // The local folder is only checked for a general upgrade; a specific build always comes
	    // from the server. If the local release is not needed, the code falls through to the
	    // server check.
	    if(specificUpgradeBuildNo == 0 && manifestFile.exists())
        {
	        if(useSplash) splash = new Splash("   Checking local updates...");
	        
	        String release = co.obvanex.model.utils.helpers.FileHelper.readFileIntoString(manifestFile).toString().trim();
			// The manifest is split at the last comma: "1203,Release 12" gives buildNo "1203" and
			// buildDesc "Release 12". A non-numeric number leaves buildNum at 0.
			buildNo = release.substring(0,release.lastIndexOf(","));
			buildDesc = release.substring(release.lastIndexOf(",")+1);
			int buildNum = 0;
			
			if(StringHelper.isNumber(buildNo))
			{
			    try
	            {
			        buildNum = Integer.parseInt(buildNo);
	            }
	            catch(NumberFormatException e)
	            {
	            }
			}
			
			try
			{
				// Only the local database is needed to compare build numbers for a local release.
				connectToDBs(true);
			
				boolean needUpgrade = isNeedUpgrade(buildNum);
				
				if (needUpgrade)
				{
					return true;
				}
			}
			catch (Exception e)
			{
				reportException(e);
					
				try { if(connLocal != null) connLocal.rollback(); } catch(Exception e1) { }
				try { if(connMaster != null) connMaster.rollback(); } catch(Exception e1) { }
					
				throw(new Exception("An error occured while checking for an upgrade"));
			}
        }
	    
	    // Credentials are reloaded on every call, here from the install credential file, so an
	    // earlier value is never reused.
	    cred = null;

		if (cred == null)
		{
			try
			{
				cred = new SystemCred(true);
			}
			catch (Exception e)
			{
				reportException(e);
					
				JOptionPane.showMessageDialog(null,"An error occured while installing " + buildDesc + "\n\nCould not locate the installcred.raw or installcred.ini file.");
				throw e;
			}
		}
		
		if(config == null)
		{
			config = co.obvanex.model.utils.helpers.FileHelper.readFileToString(new File(CONFIG_FILE));
		}
		
		writeToErrorLog("upgradeOutstanding 20");
		if(useSplash) splash = new Splash("   Checking availability of the auto-update server...");
		
		writeToErrorLog("upgradeOutstanding 30");
		// The listener callbacks do nothing; the session is driven entirely by the calls below.
		ftp = new FTP(new FTPListener()
		{
			public void connected()
			{
			}

			public void disconnected()
			{
			}

			public void upload()
			{
			}
		});

		boolean connectedToNet = true;

		try
		{
		    writeToErrorLog("upgradeOutstanding 40");
			// A failed lookup of the update server falls back to the loopback address. Any connect
			// failure makes the method report no upgrade instead of throwing.
			String hostname = "127.0.0.1";
			
			try
				{
					hostname = InetAddress.getByName("updates.vendor.example").getHostAddress();
				}
				catch (Exception e)
				{
					hostname = "127.0.0.1";
				}
		    writeToErrorLog("upgradeOutstanding 50: hostname: " + hostname);
			ftp.connect(hostname);
			writeToErrorLog("upgradeOutstanding 60");
		}
		catch (Exception e)
		{
			connectedToNet = false;
		}

		if (connectedToNet)
		{
			if(useSplash) splash.setSplashMessage("Looking for new releases...");
			writeToErrorLog("upgradeOutstanding 70");
			ftp.login("" + cred.getValue("FtpUserName"), "" + cred.getValue("FtpPassword"));
			
			File file = new File("ftpmanifest.mf");
			// All builds live under _build on the server. A specific build adds one more level,
			// such as _build/1203.
			ftp.cd(REMOTE_BUILD_LOC);
			writeToErrorLog("upgradeOutstanding 80");
			if(specificUpgradeBuildNo > 0)
			{
			    ftp.cd(specificUpgradeBuildNo + "");
			}
			
			List remoteDir = ftp.dir();
			writeToErrorLog("upgradeOutstanding 90");
			
			if (remoteDir.contains("manifest.mf"))
			{
				// Saved as ftpmanifest.mf, apart from the installed manifest.mf that
				// getCurrentBuildNo reads, so checking never changes the installed build number.
				ftp.get("manifest.mf", file.getAbsolutePath(), false);
				writeToErrorLog("upgradeOutstanding 100");
				
				String release = co.obvanex.model.utils.helpers.FileHelper.readFileIntoString(file).toString().trim();
				buildNo = release.substring(0,release.lastIndexOf(","));
				buildDesc = release.substring(release.lastIndexOf(",")+1);
				int buildNum = 0;
				
				if(StringHelper.isNumber(buildNo))
				{
				    try
                    {
				        buildNum = Integer.parseInt(buildNo);
                    }
                    catch(NumberFormatException e)
                    {
                    }
				}
				
				writeToErrorLog("upgradeOutstanding 110");
				try
				{
					// Opens the host connection as well. An unreachable host does not fail here,
					// because connectToDBs leaves connMaster null.
					connectToDBs(false);
					writeToErrorLog("upgradeOutstanding 120");
					boolean needUpgrade = isNeedUpgrade(buildNum);
					writeToErrorLog("upgradeOutstanding 10: needUpgrade: " + needUpgrade);
					
					if(!needUpgrade)
					{
						return false;
					}

					return true;
				}
				catch (Exception e)
				{
					reportException(e);
					
					try { if(connLocal != null) connLocal.rollback(); } catch(Exception e1) { }
					try { if(connMaster != null) connMaster.rollback(); } catch(Exception e1) { }
					
					throw(new Exception("An error occured while checking for an upgrade"));
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Works through a server listing for the first executable named prefix*.exe that has not yet
	 * been applied. Three local names track progress in ../_build: _name while downloading,
	 * _run_name once downloaded, and name once it has run with exit code 0. Check-only returns
	 * true when an unapplied file exists. silentDownloadOnly downloads without running. Returns
	 * true only when a run succeeded.
	 */
	public static boolean applyUpgradeProgramUpdates(FTP ftp, List remoteDir, boolean performCheckOnly, String fileNamePrefix, boolean silentDownloadOnly, boolean secondAttempt) throws Exception
	{
		boolean appliedUpgrade = false;

		writeToErrorLog("applyUpgradeProgramUpdates1: 10: performCheckOnly: " + performCheckOnly + "     fileNamePrefix: " + fileNamePrefix + "     silentDownloadOnly: " + silentDownloadOnly + "     secondAttempt: " + secondAttempt);
		
		File updFileDownloaded = null;
		File updFile = null;
		// Sorting makes the files be handled in name order, so an older executable is applied
		// before a newer one.
		Collections.sort(remoteDir);
				
		// Example listing [connectupd_a.exe, connectupd_b.exe] with connectupd_a.exe present
		// locally. Any _run_connectupd_a.exe is deleted and the loop moves on. connectupd_b.exe is
		// missing, so it is downloaded as _run_connectupd_b.exe and the loop stops.
		for (int i = 0; i < remoteDir.size(); i++)
		{
			String fileName = "" + remoteDir.get(i);
			writeToErrorLog("applyUpgradeProgramUpdates: 20: " + fileName);
			
			if (fileName.startsWith(fileNamePrefix) && fileName.endsWith(".exe"))
			{
			    writeToErrorLog("applyUpgradeProgramUpdates: 30");
				String updLocPath = ".." + File.separator + REMOTE_BUILD_LOC;
				File updLoc = new File(updLocPath);
				
				if(!updLoc.exists())
				{
					updLoc.mkdir();
				}
				
				File updFileDownloading = new File(updLoc, "_" + fileName);
				updFileDownloaded = new File(updLoc, "_run_" + fileName);
					
				updFile = new File(updLoc, fileName);
				
				writeToErrorLog("applyUpgradeProgramUpdates: 25: updFile: " + updFile.getAbsolutePath() + "   updFile.exists(): " + updFile.exists());
				// The plain name exists only after a successful run, so its absence means this
				// file is still pending.
				if(!updFile.exists())
				{
				    writeToErrorLog("applyUpgradeProgramUpdates: 40: updFileDownloaded: " + updFileDownloaded.getAbsolutePath() + "    updFileDownloaded.exists(): " + updFileDownloaded.exists());
					if(performCheckOnly)
					{
						return true;
					}
					
				    // An earlier download left as _run_ is reused instead of fetched again.
				    if(!updFileDownloaded.exists())
				    {
				        writeToErrorLog("applyUpgradeProgramUpdates: 50");
				        try
						{
				            writeToErrorLog("applyUpgradeProgramUpdates: Getting fileName: " + updFile.getAbsolutePath() + " into " + fileName);
							// The file downloads under the underscore name and is renamed
							// afterwards. A broken download is therefore never mistaken for a
							// finished _run_ file.
							ftp.get(fileName, updFileDownloading.getAbsolutePath(), false);
							updFileDownloading.renameTo(updFileDownloaded);
						}
						catch (Exception e)
						{
							throw e;
						}
				    }
                    
					// Only one pending executable is handled per call; later ones wait for the
					// next call.
					break;
				}
				
				
				// Already applied, so any leftover downloaded copy is removed before moving on.
				if(updFileDownloaded.exists())
				{
				    updFileDownloaded.delete();
				}
				
				if(updFileDownloaded.exists())
				{
				    break;
				}
			}
		}
		
		//finally run downloaded update
		if(!performCheckOnly && !silentDownloadOnly && (updFileDownloaded != null && updFileDownloaded.exists()))
		{
			try
			{
				writeToErrorLog("applyUpgradeProgramUpdates: Running fileName: " + updFileDownloaded.getAbsolutePath() + "     performCheckOnly: " + performCheckOnly + "   silentDownloadOnly: " + silentDownloadOnly + "    build: " + 908);
				
				Process process = null;
					
				try
					{
						Runtime rt = Runtime.getRuntime();
					    // waitFor blocks until the executable finishes, so its exit code decides
					    // the outcome below.
					    process = rt.exec(updFileDownloaded.getAbsolutePath());
						process.waitFor();
					}
					catch (Exception ee)
					{
						ee.printStackTrace();
					}
				
				// A failed exec leaves process null, which counts as failure just like a non-zero
				// exit code.
				if(process != null && process.exitValue() == 0)
				{
					writeToErrorLog("applyUpgradeProgramUpdates: Done");
					
					// Renaming to the plain name records success; later calls skip this file.
					updFileDownloaded.renameTo(updFile);
					appliedUpgrade = true;
				}
				else
				{
				    // On a second attempt, the failed copy is deleted and the whole
				    // download-and-run is repeated once. The flag is passed as false, so the
				    // repeat cannot recurse again.
				    if(secondAttempt)
                    {
                        //remove the failed download and try once more
                        updFileDownloaded.delete();
                        appliedUpgrade = applyUpgradeProgramUpdates(ftp, remoteDir, performCheckOnly, fileNamePrefix, silentDownloadOnly, false);
                        if(!appliedUpgrade)
                        {
                            //last chance remove the download
                            updFileDownloaded.delete();
                        }
                    }
				}
			}
			catch (Exception e)
			{
				// Exceptions are passed up to the caller after a second attempt's download has
				// been removed.
				if(secondAttempt)
				{
					//last chance remove the download
					updFileDownloaded.delete();
				}
				throw e;
			}
		}
		return appliedUpgrade;
	}

	/**
	 * Opens the local connection and, unless localOnly, the host one. Each is opened only when its
	 * field is still null. The local URL and driver come from the config file. The host URL is
	 * built from credentials plus the company name. A host that cannot be reached leaves
	 * connMaster null instead of throwing.
	 */
	private void connectToDBs(boolean localOnly) throws Exception
	{
	    String localDataSource = null;
		String masterDataSource = null; 
		if(config == null)
		{
			config = co.obvanex.model.utils.helpers.FileHelper.readFileToString(new File(CONFIG_FILE));
		}
		this.onSlave = false;
        
        String dbURL = SystemOption.getConfigToken(DATA_SOURCE_URL_IDENTIFIER, config);
        if(!dbURL.trim().toLowerCase().contains("localhost") && !dbURL.trim().toLowerCase().contains("127.0.0.1"))
        {
            this.onSlave = true;
        }
		
		if(connLocal == null)
		{
			localDataSource = setupConnectionParamsLocal(config);
		    System.out.println(localDataSource);
		    PersistenceManager.initialiseVirtualHost();
			// Connects as SYSDBA with the password PersistenceManager holds once
			// initialiseVirtualHost has run.
			connLocal = DriverManager.getConnection(localDataSource,"SYSDBA",PersistenceManager.localDBpassword);
			connLocal.setAutoCommit(false);
		}
		
		if(localOnly) return;
		
		if(connMaster == null)
		{
			// The company name doubles as the host database file: "shop" becomes "shop.fdb"; a
			// name already ending in .fdb is kept as is.
			String remoteFile = getConfigToken(DATA_SOURCE_URL_MASTER_IDENTIFIER, config);
			if (!remoteFile.toLowerCase().endsWith(".fdb"))
			{
				remoteFile = remoteFile + ".fdb";
			}
			
			writeToErrorLog("connectToDBs: cred: " + cred);
			// Credentials are reloaded here from the normal credential file, replacing the install
			// credentials upgradeOutstanding loaded.
			cred = null;
			if (cred == null)
			{
				try
				{
				    writeToErrorLog("connectToDBs: reading cred");
					cred = new SystemCred();
				}
				catch (Exception e)
				{
					reportException(e);
					
					JOptionPane.showMessageDialog(null,"An error occured while checking for upgrades\n\nCould not locate the cred.raw or cred.ini file.");
					throw e;
				}
			}
		
			// The URL returned here is replaced on the next line. The remaining effect of the call
			// is that it loads the configured driver class.
			masterDataSource = setupConnectionParamsMaster(config);
			// Example: DbHost "h", DbPort "p", RemoteRoot "R", RemoteLocation "L" and file
			// "shop.fdb" give jdbc:firebirdsql:h/p:RL/shop.fdb.
			masterDataSource =  "jdbc:firebirdsql:" + cred.getValue("DbHost") + "/" + cred.getValue("DbPort") + ":" + 
							cred.getValue("RemoteRoot") + cred.getValue("RemoteLocation") + "/" + remoteFile;
	        System.out.println(masterDataSource);

		    writeToErrorLog("connectToDBs: CONNECTING TO: " + masterDataSource);
			
		    try
	        {
		        // Sets a 30-second login timeout only when none is set, so a host that does not
		        // answer cannot stall the upgrade indefinitely.
		        if(DriverManager.getLoginTimeout() == 0)
		        {
		            DriverManager.setLoginTimeout(30);
		        }
            }
            catch(Exception e)
            {
            }
            
		    // A failed host connection is not an error: connMaster stays null and host steps are
		    // skipped.
		    try
	        {
		        connMaster = DriverManager.getConnection(masterDataSource,cred.getValue("DbUserName") + "",cred.getValue("DbPassword") + "");
	            connMaster.setAutoCommit(false);
            }
            catch(Exception e)
            {
                connMaster = null;
            }
		}
	}

	/**
	 * Installs the release found by upgradeOutstanding. It needs connLocal open, plus buildNo,
	 * buildDesc and ftp set. After confirmation it gets the zip and manifest and locks the
	 * programs. It then runs the scripts on the local, training and host databases, extracts the
	 * files, and unlocks. Up to three attempts are made. Returns true after success; user refusal
	 * returns false, and a final failure throws.
	 */
	private boolean performUpgrade(long timeInMillis) throws Exception
	{
		boolean success = false;
	    // Creates the error log up front, so later appends have a file to write to.
	    if(!new File(SystemUpgradeUtils.ERROR_FILE).exists())
        {
            new File(SystemUpgradeUtils.ERROR_FILE).createNewFile();
        }
        writeToErrorLog("performUpgrade 10");
		Statement stmt = null;
		boolean rebootRequired = false;
		
		try
		{
			// This local statement serves the site and till lookups, the local stamps, and the
			// head-office query for the whole run.
			stmt = connLocal.createStatement();
			String message = "An upgrade is available for download.\n\nWould you like to do this now?\n\n";

			// A null ftp means the release came from the local folder, so the user is asked to
			// install rather than download.
			if (ftp == null)
			{
				message = "An upgrade has been found.\n\nWould you like to install this now?\n\n";
			}
			writeToErrorLog("performUpgrade 20");
			boolean cont = false;
			
			// SiteConnect runs proceed without asking; the dialog is attached to the splash only
			// while it is visible.
			if(fromSiteConnect)
			{
				cont = true;
			}
			else
			{
				Splash splash = null;
				if(this.splash != null && this.splash.isVisible())
				{
					splash = this.splash;
				}
				
				cont = JOptionPane.showConfirmDialog(splash,message, 
						buildDesc,JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
			}
			writeToErrorLog("performUpgrade 30");
			if (cont)
			{
			    writeToErrorLog("performUpgrade 40");
				int retryCounter = 0;
				
				// retryCounter counts failed attempts. Success sets it to 100 to leave the loop,
				// and the catch below rethrows once three attempts are used.
				while (retryCounter < 3)
				{
				    
					try
					{
					    writeToErrorLog("performUpgrade 50");
						new File(REMOTE_BUILD_LOC).mkdir();

						File zipFile = new File(REMOTE_BUILD_LOC, buildNo + ".zip");
						File manifestFile = new File(REMOTE_BUILD_LOC, "manifest.mf");
						writeToErrorLog("performUpgrade 60");
						
						String destReceiptDir = timeInMillis + "";
						
						// Both files land in _build: the zip as <buildNo>.zip, for example
						// _build/1203.zip.
						if(ftp != null)
						{
							if(useSplash) setAdditionalSplashMessage("Downloading files");
							ftp.get(buildNo + ".zip", zipFile.getAbsolutePath(), false);
							ftp.get("manifest.mf", manifestFile.getAbsolutePath(), false);
							
							writeToErrorLog("performUpgrade 70");
						}
						else
						{
						    if(useSplash) setAdditionalSplashMessage("Copying files");
							co.obvanex.model.utils.helpers.FileHelper.fileCopy(new File(LOCAL_UPGRADE_FOLDER, buildNo + ".zip").getAbsolutePath(),zipFile.getAbsolutePath());
							co.obvanex.model.utils.helpers.FileHelper.fileCopy(new File(LOCAL_UPGRADE_FOLDER, "manifest.mf").getAbsolutePath(),manifestFile.getAbsolutePath());
						}
						File[] scripts = null;
						
						int tillId = 0;
						String tillName = null;
						int siteId = 0;
						
						try
						{
						    // Programs are asked to shut down, waited on until every port is free,
						    // then locked. The release call in the finally undoes the lock
						    // whatever happens.
						    closeTillAndBackOffices();
						    waitForCloseTillAndBackOffices();
						    lockTillAndBackOffices(false);
						    
                            writeToErrorLog("performUpgrade 100");
						
							File buildFolder = new File(REMOTE_BUILD_LOC, buildNo);
							buildFolder.mkdir();
							// Extracted first into _build/<buildNo> only so the upgrade scripts
							// can be read; the program files are extracted later.
							co.obvanex.model.utils.helpers.FileHelper.extractZipFile(buildFolder.getAbsolutePath(),zipFile.getAbsolutePath(),true);

                            if(useSplash) setAdditionalSplashMessage("Closing Connect software");

						    if(useSplash) setAdditionalSplashMessage("Reading upgrade scripts");
						    scripts = readSQLScripts(buildFolder.getPath() + File.separator);
						    
						    // A database backup is requested only on the first attempt, and never
						    // for a connection whose URL contains "eclipse".
						    boolean backupDb = retryCounter == 0;
							
							writeToErrorLog("performUpgrade 110");
						    if(useSplash) setAdditionalSplashMessage("Connecting to databases");
							connectToDBs(true);
							writeToErrorLog("performUpgrade 120");
							if(connLocal.getMetaData().getURL().contains("eclipse"))
							{
						        backupDb = false;
						    }

							if(useSplash) setAdditionalSplashMessage("Reading configuration");
							writeToErrorLog("performUpgrade 170");
							String config = co.obvanex.model.utils.helpers.FileHelper.readFileToString(new File(CONFIG_FILE));
						    writeToErrorLog("performUpgrade 180");
							tillName = SystemUpgradeUtils.getConfigToken(TILL_IDENTIFIER, config);
						    writeToErrorLog("performUpgrade 190");
							// Element 0 is the site id, 1 the sync level (read but not kept), 2
							// the till id; an unknown till name throws.
							Triplet siteAndSync = getSiteAndSync(tillName,stmt);
							writeToErrorLog("performUpgrade 200");
							siteId = ((Integer)siteAndSync.get(0)).intValue();
							writeToErrorLog("performUpgrade 210");
							((Integer)siteAndSync.get(1)).intValue();
							writeToErrorLog("performUpgrade 220");
							tillId = ((Integer)siteAndSync.get(2)).intValue();

							writeToErrorLog("performUpgrade 130");
							
							if(useSplash) setAdditionalSplashMessage("Dropping temporary procedures");
						    // Drops any sp_ic_ procedures for known sites and tills before the
						    // scripts run.
						    dropTemporaryProcs(stmt);
						    
						    if(useSplash) setAdditionalSplashMessage("Running upgrade scripts");
						    // Runs scripts not yet recorded in system_upgrade and commits after
						    // each one, so a later failure cannot undo earlier scripts.
						    executeScripts(connLocal, stmt, scripts, backupDb, false);
						    	
						    if(useSplash) setAdditionalSplashMessage("Stamping upgrade table");
							// This release row carries the real build number; script rows use 0.
							// isDatabaseNeedUpgrade and getCurrentRelease depend on that.
							sql = "insert into system_upgrade (build_no,build_description,script_name,created_by) values (" + buildNo + ",'" + buildDesc + "','','" + tillId + "')";
							stmt.executeUpdate(sql);
							
							writeToErrorLog("performUpgrade 140");
							
							if(useSplash) setAdditionalSplashMessage("Commiting database changes");
							// The release stamp is committed before any files change. If
							// extraction then fails, a retry still finds the database marked
							// current.
							connLocal.commit();

		                    writeToErrorLog("performUpgrade 150");
							
		                    if(useSplash) setAdditionalSplashMessage("Extracting files");
							File root = new File("");
							
							
							File replacedFilesFolder = new File(buildFolder, "_replacedFiles_" + destReceiptDir);
							
							// Extracts the zip over the working folder. Files it replaces are
							// moved into _build/<buildNo>/_replacedFiles_<time>, keeping one
							// folder per run.
							co.obvanex.model.utils.helpers.FileHelper.extractZipFile(root.getAbsolutePath(),zipFile.getAbsolutePath(),true,replacedFilesFolder);
							writeToErrorLog("performUpgrade 160");
							if(useSplash) setAdditionalSplashMessage("Copying manifest");
							// Copying the manifest into the working folder is what raises the
							// software build number that getCurrentBuildNo reads.
							co.obvanex.model.utils.helpers.FileHelper.fileCopy(new File(REMOTE_BUILD_LOC, "manifest.mf").getAbsolutePath(),new File("manifest.mf").getAbsolutePath());

							if(useSplash) setAdditionalSplashMessage("Cleaning up");
							co.obvanex.model.utils.helpers.FileHelper.deleteDir(new File(LOCAL_UPGRADE_FOLDER),false);
							
							// A value at or above 3 ends the retry loop after this attempt.
							retryCounter = 100;
							writeToErrorLog("performUpgrade 230");
							
							if(new File("bkconf.tex").exists())
								new File("bkconf.tex").delete();
							if(new File("bkconf_temp.tex").exists())
								new File("bkconf_temp.tex").delete();

							if(useSplash) setAdditionalSplashMessage("Setting generators");
							
							// Resets the next ids and codes for this site and till after the
							// schema change.
							GeneratorHelper.setNextIdsAndNextCodes(null,stmt,siteId,tillId);
							writeToErrorLog("performUpgrade 240");
							if(useSplash) setAdditionalSplashMessage("");
						}
						catch(Exception ex)
						{
					        throw ex;
						}
						finally
						{
						    // Always restores the programs, even when the attempt fails and the
						    // loop retries.
						    releaseTillAndBackOffices(false);
						}
						
						// A Training folder beside the working folder receives the same scripts
						// and files. Failures here are only logged, so they never undo the live
						// upgrade.
						try
						{
							//upgrade training system
	                        
	                        File trainingRoot = new File(".." + File.separator + "Training");
	                        File trainConfigFile = null;
	                        if(trainingRoot.exists())
	                        {
	                            trainConfigFile = new File(trainingRoot,CONFIG_FILE);
	                        }

		                    if(trainConfigFile != null && trainConfigFile.exists())
		                    {
		                        writeToErrorLog("performUpgrade 250");
		                        
		                        if(useSplash) splash.setSplashMessage("Installing the Intelligent Retail Platform " + buildDesc + " on Training - Please wait...");
		                        
		                        String trainingDataSource = null;
		                        
				        		String trainConfig = co.obvanex.model.utils.helpers.FileHelper.readFileToString(trainConfigFile);
				        		String trainDataSource = setupConnectionParamsLocal(trainConfig);

				        		// The training database uses its own config file but the same
				        		// SYSDBA password.
				        		Connection connTraining = DriverManager.getConnection(trainDataSource,"SYSDBA",PersistenceManager.localDBpassword);
				        		connTraining.setAutoCommit(false);
				        		
				        		if(connTraining != null)
				        		{
				        			Statement stmt2 = null;
				        		
					        		try	
					                {
					        			stmt2 = connTraining.createStatement();
						        		
					        			// No backup and not a host database, so lines marked
					        			// !LOCALONLY! still run here.
					        			executeScripts(connTraining, stmt2, scripts, false, false);
	
					        			sql = "insert into system_upgrade (build_no,build_description,script_name,created_by) values (" + buildNo + ",'" + buildDesc + "','','" + tillId + "')";
	    								stmt2.executeUpdate(sql);
	    								
	    							
					        			String trainTillName = SystemUpgradeUtils.getConfigToken(TILL_IDENTIFIER, trainConfig);	    						
					        			Triplet trainSiteAndSync = getSiteAndSync(trainTillName,stmt2);
					        			int trainSiteId = ((Integer)trainSiteAndSync.get(0)).intValue();
					        			((Integer)trainSiteAndSync.get(1)).intValue();
					        			int trainTillId = ((Integer)trainSiteAndSync.get(2)).intValue();
					        			
					        			if(new File(trainingRoot,"bkconf.tex").exists())
		    								new File(trainingRoot,"bkconf.tex").delete();
				    						if(new File(trainingRoot,"bkconf_temp.tex").exists())
		    								new File(trainingRoot,"bkconf_temp.tex").delete();
	
					        			// Generators are reset with the training database's own
					        			// site and till ids.
					        			GeneratorHelper.setNextIdsAndNextCodes(null,stmt2,trainSiteId,trainTillId);
	    								
	    								connTraining.commit();
	                                }
					                catch (Exception e)
									{
										throw e;
									}
	                                finally
					                {
					                    try
					                    {
					                        stmt2.close();
					                    }
					                    finally
					                    {
					                        connTraining.close();
					                    }
					                }
				        		}
				        		
				        		writeToErrorLog("performUpgrade 260");
				        		// The training copy gets the same files and manifest, so its build
				        		// number matches the live one.
				        		co.obvanex.model.utils.helpers.FileHelper.extractZipFile(trainingRoot.getAbsolutePath(),zipFile.getAbsolutePath(),true);
	    						co.obvanex.model.utils.helpers.FileHelper.fileCopy(new File("manifest.mf").getAbsolutePath(),new File(trainingRoot,"manifest.mf").getAbsolutePath());
	    						writeToErrorLog("performUpgrade 270");
		                    }
		                    
		                    writeToErrorLog("performUpgrade 280");
		                    
		                    // Runs inside the training try block, so a training failure skips this
		                    // startup cleanup and the reboot notice.
		                    rebootRequired = removeInterconnectFromStartup(rebootRequired);
		                    
		                    writeToErrorLog("performUpgrade 290");
	                    }
	                    catch(Exception trainingException)
	                    {
	                    	writeToErrorLog("Error installing to training system follows...");
	                    	writeToErrorLog(trainingException);
	                    }
						
	                    writeToErrorLog("performUpgrade 300");
	                    
	                    // Also opens the host connection. When it is missing, the host steps below
	                    // are skipped and the run still succeeds.
	                    connectToDBs(false);
	                    
	                    if(connMaster != null)
	                    {
	                    	if(useSplash) splash.setSplashMessage("Upgrading the host database to Platform " + buildDesc + " - Please wait...");
	                    	Statement stmt1 = null;
	                    	try
	                    	{
	                    		writeToErrorLog("performUpgrade 310");
	                    		stmt1 = connMaster.createStatement();
	                    		
	                    		if(useSplash) setAdditionalSplashMessage("Reading build number");
	                    		int buildNum = 0;
	                			if(StringHelper.isNumber(buildNo))
	                			{
	                			    try
	                                {
	                			        buildNum = Integer.parseInt(buildNo);
	                                }
	                                catch(NumberFormatException e)
	                                {
	                                }
	                			}
	                			
	                			if(useSplash) setAdditionalSplashMessage("Dropping temporary procedures");
	                        	dropTemporaryProcs(stmt1);
	                        	
	                        	if(useSplash) setAdditionalSplashMessage("Execute upgrade scripts");
		            			// With isHostDB true, a script whose first line is marked
		            			// !LOCALONLY! stops at that line on the host and is still recorded
		            			// as run.
		            			executeScripts(connMaster, stmt1, scripts, false, true);
		            			
		            			if(useSplash) setAdditionalSplashMessage("Stamping upgrade table");
		                    	sql = "insert into system_upgrade (build_no,build_description,script_name,created_by) values (" + buildNo + ",'" + buildDesc + "','','" + tillId + "')";
		                    	stmt1.executeUpdate(sql);
		                    	
		                    	if(useSplash) setAdditionalSplashMessage("Applying trigger rules");
		                    	HostedDbRules.applyTriggerRules(stmt1, true);
		                    	
		                    	connMaster.commit();
		                    	
	                    		if(useSplash) setAdditionalSplashMessage("Getting head office site details");

	                            // Uses the local statement: only a till whose own site is a
	                            // physical site can trigger the once-per-company step.
	                            String sql = "select site_id from site s where s.site_type_domain_id = " + Site.SITE_TYPE_PHYSICAL + " and s.site_id = " + siteId;
	    						ResultSet rs = stmt.executeQuery(sql);
	    						
	    						if(useSplash) setAdditionalSplashMessage("Running once-per-company script");
	    						
	    		                boolean firstTimeRanAndIsHO = false;
	                    		
	                    		if(rs.next())
	    						{
	                    			firstTimeRanAndIsHO = true;
	    						}
	                    		
	    						if(firstTimeRanAndIsHO)
	    		                {
			                    	    // Finding a host row for this release's once-per-company
			                    	    // run means another till already did it, so the flag is
			                    	    // cleared.
			                    	    sql = "select * from system_upgrade where build_description = '" + buildDesc + "' and script_name like 'SP_TEMP_RUN_ONCE_PER_COMPANY%'";
			                    	    rs = stmt1.executeQuery(sql);
			                    	    if(rs.next())
			                    	    {
			                    	        firstTimeRanAndIsHO = false;
			                    	        writeToErrorLog("performUpgrade 311: first time upgrade for this company so run script");
			                    	    }
	                    	    }
	    		                // Returns true only when the local once-per-company procedure
	    		                // exists and the flag is still set; either way the local procedure
	    		                // is dropped.
	    		                boolean didRunProc = runOncePerCompanyProcedure(connLocal, connMaster, firstTimeRanAndIsHO);
	    		                
	    		                if(didRunProc)
	                    		{
	                    			// The run is recorded on both databases with build number 0,
	                    			// naming this till, so later tills see it in the check above.
	                    			sql = "insert into system_upgrade (build_no,build_description,script_name) values (0,'" + buildDesc + "','SP_TEMP_RUN_ONCE_PER_COMPANY on " + tillName + "')";
	                            	stmt1.executeUpdate(sql);
	                            	stmt.executeUpdate(sql);
	                    		}
	    		                if(useSplash) setAdditionalSplashMessage("Commiting database changes");
	    		                connMaster.commit();
		                    	
		                    	if(useSplash) setAdditionalSplashMessage("");
	                    	}
	    					catch (Exception ex)
							{
								throw ex;
							}
	                    	finally
	    					{
	    						stmt1.close();
	    					}
	                    }

	                    writeToErrorLog("performUpgrade 320");
                    	success = true;
                    	if(useSplash) splash.setSplashMessage("Completed.");
                    	
                    	writeToErrorLog("performUpgrade 330");
                    	// Dialogs appear only for general upgrades. A run that removed a startup
                    	// entry shows a restart notice and exits at once.
                    	if(specificUpgradeBuildNo == 0)
                        {
                        	if(!rebootRequired)
     	                    {
     	                    	new AlwaysOnTopMessage(this, "Success!\n\nThe Intelligent Retail Platform is now running version " + buildDesc,JOptionPane.INFORMATION_MESSAGE,false);
     	                    }
     	                    else
     	                    {
     	                    	new AlwaysOnTopMessage(this, "Success!\n\nThe Intelligent Retail Platform is now running version " + buildDesc + "\n\nPlease now restart your computer to complete the upgrade.\n\n",JOptionPane.INFORMATION_MESSAGE,false);
     	                    	System.exit(0);
     	                    }
                        }
                    	
                    	writeToErrorLog("performUpgrade 340");
					}
					catch (Exception e)
					{
					    // Splashes are hidden so the retry question is not covered. Both
					    // connections are rolled back to drop work not yet committed.
					    if(splashMaint != null)
				        {
				            splashMaint.stopTimer();
		                    splashMaint.setVisible(false);
				        }
				        if(splash != null)
						{
					        splash.setVisible(false);   
						}
				        
						writeToErrorLog("performUpgrade 345");
						e.printStackTrace();
						try { if(connLocal != null) connLocal.rollback(); } catch(Exception e1) { }
						try { if(connMaster != null) connMaster.rollback(); } catch(Exception e1) { }
						writeToErrorLog(e);
						
						String configFile = co.obvanex.model.utils.helpers.FileHelper.readFileToString(new File("configuration.tex"));
						// The customer log name is company-till.log from the config file, for
						// example shop-till1.log.
						String fileName = SystemOption.getConfigToken("name=\"Company Unique Name\"", configFile) + "-" + SystemOption.getConfigToken("name=\"Till Unique Name\"", configFile) + ".log";
					
					   	try
						{
							StackTraceHTMLPrintWriter stacktracePrinter = new StackTraceHTMLPrintWriter();
							e.printStackTrace(stacktracePrinter);
							
							co.obvanex.model.utils.helpers.FileHelper.stampCustomerLog(fileName,"UPGRADE EXCEPTION",stacktracePrinter.getStackTraceString(),null,false);
						}
						catch (Exception ee)
						{
							e.printStackTrace();
						}
						
						writeToErrorLog("performUpgrade 350");
						// Pre-increment counts this failure: the first two failures take
						// retryCounter to 1 and 2 and ask the user; the third reaches 3 and
						// rethrows. Declining rethrows at once.
						if ((++retryCounter) < 3 && 
								JOptionPane.showConfirmDialog(null,"This upgrade did not complete successfully, do you want to try again?", 
										buildDesc,JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
						{
						}
						else
						{
							throw e;
						}
					}
				}
			}
		}
		finally
		{
			// Closes only the local statement; the connections are left for the constructor to
			// close.
			try
			{
				if (stmt != null)
					stmt.close();
			}
			catch (Exception e)
			{
			}
		}
		writeToErrorLog("performUpgrade 360");
		return success;
	}

	/**
	 * Sets the second line on whichever splash windows exist; with neither it does nothing.
	 */
	private void setAdditionalSplashMessage(String message)
	{
		if(splash != null)
		{
			splash.setSplashMessage1(message);
		}
		
		if(splashMaint != null)
		{
			splashMaint.setSplashMessage1(message);
		}
	}

	/**
	 * Returns the files in <folder>_upgradeScripts, sorted by File's natural path order so scripts
	 * run in name order, e.g. SQL_0719 before SQL_0721. The argument needs a trailing separator. A
	 * missing folder gives an empty array.
	 */
	public static File[] readSQLScripts(String scriptsFolderLocation)
	{
		File scriptFilesDir = new File(scriptsFolderLocation + "_upgradeScripts");
		File[] scripts = new File[0];
		
		if(scriptFilesDir.exists())
		{
			scripts = scriptFilesDir.listFiles();
		}
		
		Vector al = ArrayHelper.convertArrayToVector(scripts);
		Collections.sort(al);
		
		scripts = new File[al.size()];
		
		for(int i = 0; i < al.size(); i++)
		{
			File file = (File)al.get(i);
			scripts[i] = file;
		}
		
		return scripts;
	}

	/**
	 * Builds names from every site id, like sp_ic_12, and every till id with a T suffix, like
	 * sp_ic_7T, then drops each. A drop that fails, as when the procedure does not exist, is
	 * skipped. Each drop is committed on its own.
	 */
	private void dropTemporaryProcs(Statement stmt1) throws SQLException
	{
		ResultSet rs1 = stmt1.executeQuery("select site_id from site");
		ArrayList results = new ArrayList();
		
		while(rs1.next())
		{
			results.add(rs1.getInt(1) + "");
		}
		
		rs1 = stmt1.executeQuery("select till_id from till");
		while(rs1.next())
		{
			results.add(rs1.getInt(1) +  "T");
		}
		
		for(int i = 0; i < results.size(); i++)
		{
			String sql = "drop procedure sp_ic_" + results.get(i) + ";";
			
			try
			{
				executeSQLStatements(stmt1.getConnection(), new BufferedReader(new StringReader(sql)),false,true);
				writeToErrorLog(sql + " - dropped");
				stmt1.getConnection().commit();
			}
			catch(Exception e)
			{
			}
		}
		stmt1.getConnection().commit();
		results.clear();
	}

	/**
	 * Looks up the till by name and returns a Triplet of site id, sync level and till id, in that
	 * order. A missing till throws, and the result set is closed in all cases.
	 */
	private static Triplet getSiteAndSync(String tillName, Statement stmt) throws Exception
	{
		int siteId = 0;
		int tillId = 0;
		int syncLevel = 0;

		String sql = "select s.site_id, s.sync_level, t.till_id from till t, site s where s.site_id = t.site_id and t.till_name = '" + tillName + "'";
		ResultSet rs = null;
		
		try
		{
			rs = stmt.executeQuery(sql);
			if(rs.next())
			{
				siteId = rs.getInt(1);
				syncLevel = rs.getInt(2);
				tillId = rs.getInt(3);
			}
			else
			{
				throw new Exception("Cannot find the Site associated with this till (" + tillName + ")");
			}
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
			if(rs != null)
			{
				rs.close();
			}
		}
		
		return new Triplet(new Integer(siteId),new Integer(syncLevel),new Integer(tillId));
	}

	/**
	 * Sends the message to the support address. A send failure is logged and printed instead of
	 * thrown.
	 */
	public static void mailExceptionToSupport(String subjectPrefix, String content)
	{
	    try
	    {
			MailHelper.sendMail("alerts@vendor.example",subjectPrefix,content,true);
	    }
	    catch(Exception e2)
	    {
	    	writeToErrorLog(e2);
	    	e2.printStackTrace();
	    }
	}
	
	/**
	 * Mails an HTML report with the stack trace, the config file and the whole error log. The
	 * subject names the company, the till and the exception message. Returns false only when
	 * building the report fails, since the send itself cannot throw.
	 */
	public static boolean mailExceptionToSupport(Exception e)
	{
		boolean sent = true;
		try
		{
			String content = "";
			StackTraceHTMLPrintWriter stacktracePrinter = new StackTraceHTMLPrintWriter();
			e.printStackTrace(stacktracePrinter);
			content += "<b>Stack Trace:</b><BR>";
			content += stacktracePrinter.getStackTraceString();
			
			String configFile = co.obvanex.model.utils.helpers.FileHelper.readFileToString(new File("configuration.tex"));
			// Angle brackets become square ones, so config markup shows as text instead of being
			// read as HTML tags.
			String config = HTMLHelper.applyHTML(configFile.replace('<','[').replace('>',']'));
			content += "<BR><BR><b>Config:</b><BR>";
			content += config;
			
			String log = HTMLHelper.applyHTML(co.obvanex.model.utils.helpers.FileHelper.readFileToString(new File("tillerror.log")));
			content += "<BR><BR><b>Error Log:</b><BR>";
			content += log;
			
			String subject = "System Upgrade - " + getConfigToken("name=\"Company Unique Name\"", configFile) + " / " + getConfigToken("name=\"Till Unique Name\"", configFile) + ": " + e.getMessage();
			
			mailExceptionToSupport(subject,content);
		}
		catch(Exception e2)
		{
			sent = false;
			writeToErrorLog(e2);
			e2.printStackTrace();
		}
		return sent;
	}
	
	/**
	 * Looks in each user's Startup folder under Documents and Settings for six possible
	 * interconnect entries and deletes those found. Returns the incoming flag, or true when
	 * anything was deleted. A missing Documents and Settings folder makes listFiles return null,
	 * and the loop guard then skips everything.
	 */
	private boolean removeInterconnectFromStartup(boolean rebootRequired)
	{
		File docsFolder = new File("C:\\Documents and Settings");
		File[] users = docsFolder.listFiles();
		for(int u = 0; users != null && u < users.length; u++)
		{
			
			if(users[u].isDirectory())
			{
				File folder = users[u];
				
				File startupFolder = new File(folder.getAbsolutePath() + "\\Start Menu\\Programs\\Startup");
				if(startupFolder.exists())
				{
					String[] fileTests = new String[6];
					fileTests[0] = "interconnect.exe";
					fileTests[1] = "interconnect.exe.lnk";
					fileTests[2] = "interconnect.lnk";
					fileTests[3] = "Shortcut to interconnect";
					fileTests[4] = "Shortcut to interconnect.lnk";
					fileTests[5] = "Shortcut to interconnect.exe.lnk";
					
					for(int i = 0; i < fileTests.length; i++)
					{
					    File file = new File(startupFolder,fileTests[i]);
						if(file.exists())
						{
						    file.delete();
						    writeToErrorLog("Deleted " + file.getAbsolutePath());
						    rebootRequired = true;
						}
					}
				}
			}
		}
		return rebootRequired;
	}

	/**
	 * Instance form that uses this run's splash and description, keeps scripts that were already
	 * run, and keeps no count.
	 */
	private void executeScripts(Connection conn, Statement statement, File[] scripts, boolean backupDB, boolean isHostDB) throws SQLException,
			IOException, InterruptedException, FileNotFoundException 
	{
		executeScripts(conn, statement, scripts, backupDB, this.splash, this.useSplash, this.buildDesc, false, isHostDB, null);
	}
	
	/**
	 * Runs each not-yet-recorded sql_*.sql file in the given order and records it in
	 * system_upgrade with build number 0. It commits after each script, so each one stands alone.
	 * Returns true when any script ran no statement; such a script is left unrecorded and is tried
	 * again next time. SQL errors that are not ignored propagate.
	 */
	public static boolean executeScripts(Connection conn, Statement statement, File[] scripts, boolean backupDB, Splash splash, boolean useSplash, String buildDesc, boolean deleteScript, boolean isHostDB, ArrayList<Integer> numScriptsRanAL) throws SQLException,
			IOException, InterruptedException, FileNotFoundException
	{
		boolean anythingFailed = false;
		boolean dbChange = false;
		System.out.println("performUpgrade execute scripts: " + scripts);
		ArrayList<String> scriptToRemove = new ArrayList<String>();
		
		// These three names are deleted from disk on sight and never run.
		scriptToRemove.add("SQL_0719_attrib_insert.sql");
		scriptToRemove.add("SQL_0721_insert_domain_row.sql");
		scriptToRemove.add("SQL_0726_insert_domain_data.sql");
		
		for(int i = 0; i < scripts.length; i++)
		{
			String script = scripts[i].getName();
			
			if(scriptToRemove.contains(script))
			{
			    try
				{
			        //delete scripts that are now redundant
			        scripts[i].delete();
				}
				catch(Exception e)
				{
					//continue anyway..
				}
			    
			    continue;
			}
			
			writeToErrorLog("performUpgrade execute script: " + script);
			System.out.println("performUpgrade execute script: " + script);
			if(useSplash) splash.setSplashMessage1("Running " + script);
			
			// The match ignores case, so SQL_0801_x.sql and sql_0801_x.sql count as the same
			// script.
			String sql = "select * from system_upgrade where upper(script_name) = '" + script.toUpperCase() + "'";
			boolean alreadyRan = false;
			ResultSet rs = statement.executeQuery(sql);
			while(rs.next())
			{
				alreadyRan = true;
			}
			rs.close();
			
			boolean NEVER_BACKUP = true;
			System.err.println("alreadyRan: " + alreadyRan);
			
			if(!alreadyRan)
			{
				String fileName = new File(scripts[i].toString()).getName();
				// Only names starting sql_ and ending .sql run, ignoring case; other files in the
				// folder are skipped silently and never recorded.
				if (new File(scripts[i].toString()).exists() && fileName.toLowerCase().startsWith("sql_") && fileName.toLowerCase().endsWith(".sql"))
				{
				    ExceptionManager.writeToErrorLog("executeScripts 40: " + scripts[i]);
					System.out.println("running script: " + scripts[i]);
				    boolean ignoreError = false;
				    
				    // A file name containing [optional] makes every SQL error in that script
				    // ignored.
				    if(fileName.toLowerCase().indexOf("[optional]") > -1)
				    {
                        ignoreError = true;
                    }
				    
				    FileReader fr = new FileReader(scripts[i]);
				    boolean success;
				    try
				    {
				        // On the host, rejectPrefix !LOCALONLY! ends the script at the first line
				        // marked with it.
				        success = executeSQLStatements(conn,new BufferedReader(fr), false, true, ignoreError, scripts[i].toString(), (isHostDB) ? "!LOCALONLY!" : null);
				    }
				    finally
				    {
				        fr.close();
				    }
				    ExceptionManager.writeToErrorLog("executeScripts 50: ");

					// executeSQLStatements throws on real failures, so false here means no
					// statement ran at all.
					if(!success)
					{
						anythingFailed = true;
					}
					else
					{
						sql = "insert into system_upgrade (build_no,build_description,script_name) values (0,'" + buildDesc + "','" + script + "')";
						statement.executeUpdate(sql);
					}
                    ExceptionManager.writeToErrorLog("executeScripts 60: ");
					conn.commit();
					ExceptionManager.writeToErrorLog("executeScripts 70: ");
					
					// The list holds one counter at index 0. It is replaced by its value plus one,
					// so 2 becomes 3.
					if(numScriptsRanAL != null)
					{
						Integer numScriptsRan = numScriptsRanAL.get(0) + 1;
						numScriptsRanAL.remove(0);
						numScriptsRanAL.add(numScriptsRan);
					}
				}
			}
			else
			{
                ExceptionManager.writeToErrorLog("executeScripts 80: ");
				// With deleteScript set, scripts already recorded are removed from disk.
				if(deleteScript) scripts[i].delete();
				ExceptionManager.writeToErrorLog("executeScripts 90: ");
			}
		}
		
		if(useSplash) splash.setSplashMessage1("");
		
		return anythingFailed;
	}

	/**
	 * First drops SP_LOGS_TO_ACTION from the host twice, once directly and once through the script
	 * parser, logging each failure and carrying on. Then, if SP_TEMP_RUN_ONCE_PER_COMPANY exists
	 * in the local database, it drops it there. Returns true only when that procedure existed and
	 * firstTimeRan was set.
	 */
	private boolean runOncePerCompanyProcedure(Connection connLocal, Connection connMaster, boolean firstTimeRan) throws Exception
	{
		boolean didRunProc = false;
		
		Statement stmtLocal = null;
		Statement stmtMaster = null;
		
		try
		{
			stmtMaster = connMaster.createStatement();
			
			//temporary clean up
			try
	        {
				this.sql = "drop procedure SP_LOGS_TO_ACTION";
				stmtMaster.executeUpdate(this.sql);
				writeToErrorLog(this.sql + " - dropped");
		        connMaster.commit();
            }
            catch(Exception ee1)
            {
                ExceptionManager.writeToErrorLog(ee1);
            }
            
            //temporary clean up
            try
            {
                this.sql = "drop procedure SP_LOGS_TO_ACTION;";
                executeSQLStatements(connMaster, new BufferedReader(new StringReader(this.sql)),false,true);
                writeToErrorLog(this.sql + " - dropped");
		        connMaster.commit();
            }
            catch(Exception ee1)
            {
                ExceptionManager.writeToErrorLog(ee1);
            }
            
            ExceptionManager.writeToErrorLog("runOncePerCompanyProcedure 50");
            
			stmtLocal = connLocal.createStatement();
			
			// rdb$procedures is the Firebird system table that lists stored procedures.
			String sql = "SELECT rdb$procedure_id FROM rdb$procedures WHERE rdb$procedure_name = 'SP_TEMP_RUN_ONCE_PER_COMPANY'";
			ResultSet rs = stmtLocal.executeQuery(sql);
			
			if(rs.next())
			{
				if(firstTimeRan)
				{
					didRunProc = true;
				}
				
				try
				{
					sql = "drop procedure SP_TEMP_RUN_ONCE_PER_COMPANY";
					stmtLocal.executeUpdate(sql);
					connLocal.commit();
				}
				catch(Exception e)
				{
					//continue anyway..
				}
			}
		}
		catch(Exception ee)
		{
			ExceptionManager.writeToErrorLog(ee);
			throw ee;
		}
		finally
		{
			if(stmtLocal != null) stmtLocal.close();
			if(stmtMaster != null) stmtMaster.close();
		}
		
		return didRunProc;
	}

	/**
	 * Returns true when the database or the installed software is older than buildNum. A
	 * database-only upgrade on a slave returns false without checking the software.
	 */
	private boolean isNeedUpgrade(int buildNum) throws Exception
	{
	    boolean databaseNeedUpgrade = isDatabaseNeedUpgrade(buildNum);
	    
	    if(databaseNeedUpgrade && onSlave) return false;

	    boolean needUpgrade = databaseNeedUpgrade;
	    
		if(!needUpgrade)
		{
			needUpgrade = isSoftwareNeedUpgrade(buildNum);			
		}
		
		return needUpgrade;
	}

	/**
	 * True only when the installed build number is lower; equal or higher means no software
	 * upgrade.
	 */
	private boolean isSoftwareNeedUpgrade(int buildNum) throws IOException
	{
	    if(getCurrentBuildNo() < buildNum)
		{
	        return true;
		}
		
		return false;
	}
	
	/**
	 * Reads the number before the last comma of manifest.mf in the working folder. A missing file
	 * or non-numeric number gives 0, so any numbered release then counts as newer.
	 */
	public static int getCurrentBuildNo() throws IOException
	{
	    int currentBuildNo = 0;
	    File manifestFile = new File("manifest.mf");
			
		//Check local copy of system manifest if it exists
		if(manifestFile.exists())
		{
			String release = co.obvanex.model.utils.helpers.FileHelper.readFileIntoString(manifestFile).toString().trim();
			String buildNo1 = release.substring(0,release.lastIndexOf(","));
			
			if(StringHelper.isNumber(buildNo1))
			{
			    try
                {
			        currentBuildNo = Integer.parseInt(buildNo1);
                }
                catch(NumberFormatException e)
                {
                    currentBuildNo = 0;
                }
			}
			else
			{
			    currentBuildNo = 0;
			}
		}
		else
		{
		    currentBuildNo = 0;
		}
		
        return currentBuildNo;
	} 

	public boolean isDatabaseNeedUpgrade(int buildNum) throws SQLException
	{
	    return isDatabaseNeedUpgrade(connLocal, buildNum);
	}
	
	/**
	 * True unless system_upgrade holds a row with build_no at least buildNum. Rows 905 and 0
	 * against 908 give true; adding a 908 row gives false. With buildNum 0, any row makes it
	 * false.
	 */
	public boolean isDatabaseNeedUpgrade(Connection conn, int buildNum) throws SQLException
	{
	    boolean needUpgrade = true;
	    
		//Check database version
	    Statement stmt1 = null;
		try
		{
		    sql = "select build_description from system_upgrade where build_no >= " + buildNum;
			stmt1 = conn.createStatement();
			
			ResultSet rs = stmt1.executeQuery(sql);
			
			if(rs.next())
			{
				needUpgrade = false;				
			}
			
			rs.close();
		}
		finally
		{
			if(stmt1 != null)
			{
				stmt1.close();
			}
		}
		
		return needUpgrade;
	}
	
	private void checkAndBuildDatabaseObjects(boolean local) throws Exception
	{
	}

	/**
	 * Reads the config file and returns the local database URL, loading the driver as a side
	 * effect.
	 */
	public static String setupConnectionParamsLocal() throws IOException, InstantiationException, IllegalAccessException, ClassNotFoundException
	{
		return setupConnectionParamsLocal(co.obvanex.model.utils.helpers.FileHelper.readFileToString(new File(CONFIG_FILE)));
	}

	/**
	 * Reads the config file and returns the URL found under the company-name key.
	 */
	public static String setupConnectionParamsMaster() throws IOException, InstantiationException, IllegalAccessException, ClassNotFoundException
	{
	    return setupConnectionParamsMaster(co.obvanex.model.utils.helpers.FileHelper.readFileToString(new File(CONFIG_FILE)));
	}

	public static String setupConnectionParamsLocal(String config) throws IOException, InstantiationException, IllegalAccessException, ClassNotFoundException
	{
		return setupConnectionParams(config,DATA_SOURCE_URL_IDENTIFIER);
	}

	public static String setupConnectionParamsMaster(String config) throws IOException, InstantiationException, IllegalAccessException, ClassNotFoundException
	{
	    return setupConnectionParams(config,DATA_SOURCE_URL_MASTER_IDENTIFIER);
	}

	/**
	 * Returns the URL under the given key with .fdb added when absent, and loads the configured
	 * driver class by reflection. Example: value jdbc:firebirdsql:localhost:C:/db/shop gives
	 * jdbc:firebirdsql:localhost:C:/db/shop.fdb. A bad class name throws.
	 */
	public static String setupConnectionParams(String config, String dataSourceURLPattern) throws IOException, InstantiationException, IllegalAccessException, ClassNotFoundException
	{
		String dataSourceDriver = getConfigToken(DATA_SOURCE_DRIVER_IDENTIFIER, config);
		String dataSourceURL = getConfigToken(dataSourceURLPattern, config);

		if (!dataSourceURL.toLowerCase().contains(".fdb"))
		{
			dataSourceURL = dataSourceURL + ".fdb";
		}
		
        System.out.println(dataSourceURL + "");
		
		Class.forName(dataSourceDriver).newInstance();
		return dataSourceURL;
	}

	/**
	 * Writes buildDesc, the script field, the last SQL and the stack trace to the error log. It
	 * then stamps the same text into the customer log named company-till.log; a failure there is
	 * only logged.
	 */
	public void reportException(Exception e)
	{
		e.printStackTrace();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stackTrace = new PrintStream(out);
		stackTrace.println("Software Upgrade Error installing " + buildDesc);
		stackTrace.println("Current script: " + script );
		stackTrace.println("Last sql statement: " + sql);
		e.printStackTrace(stackTrace);
		String error = new String(out.toByteArray());
		writeToErrorLog(error);
		try
		{
    		String configFile = co.obvanex.model.utils.helpers.FileHelper.readFileToString(new File("configuration.tex"));
    		String subject = "UPGRADE EXCEPTION - " + SystemOption.getConfigToken("name=\"Company Unique Name\"",configFile) + " / " + SystemOption.getConfigToken("name=\"Till Unique Name\"",configFile);
    		String fileName = SystemOption.getConfigToken("name=\"Company Unique Name\"",configFile) + "-" + SystemOption.getConfigToken("name=\"Till Unique Name\"",configFile) + ".log";
    		
    		co.obvanex.model.utils.helpers.FileHelper.stampCustomerLog(fileName,subject,error,null,false);
		}
		catch(Exception e2)
		{
			writeToErrorLog(e2);
		}
	}
	
	public static void closeTillAndBackOffices()
	{
	    closeTillAndBackOffices(true);
	}
	
	/**
	 * Sends SHUTDOWN when the user may be asked, otherwise IMMEDIATESHUTDOWN. The request goes to
	 * the till port and to four back-office ports. A program that is not running refuses the
	 * connection, and the error is printed and ignored.
	 */
	public static void closeTillAndBackOffices(boolean askFirst)
	{
	    String instruction = "SHUTDOWN"; 
        if(!askFirst)
        {
            instruction = "IMMEDIATESHUTDOWN"; 
        }
        
	    try
        {
	        SiteConnectInterface.sendRequest(instruction, false, SiteConnectInterface.TILL_SOCKET);
        }
        catch(Exception ee1)
        {
            ee1.printStackTrace();
        }
        
        int boSocketPort = SiteConnectInterface.BO_SOCKET;
        // Counting down from BO_SOCKET to BO_SOCKET - 3 inclusive covers four ports: with
        // BO_SOCKET 100, ports 100, 99, 98 and 97.
        int limit = boSocketPort - 3;
        
    	for(; boSocketPort >= limit; boSocketPort--)
    	{
    	    try
            {
    	        SiteConnectInterface.sendRequest(instruction, false, boSocketPort);
            }
            catch(Exception ee1)
            {
                ee1.printStackTrace();
            }
    	}
	}
	
	public static void waitForCloseTillAndBackOffices()
	{
	    waitForCloseTillAndBackOffices(false);
	}
	
	/**
	 * Loops until the till port and all four back-office ports can be bound, pausing five seconds
	 * each pass, even after everything is free. The back-office scan stops at the first busy port.
	 * With onceOnly the method returns after one pass; otherwise it waits as long as any port
	 * stays held.
	 */
	public static void waitForCloseTillAndBackOffices(boolean onceOnly)
	{
	    ExceptionManager.writeToErrorLog("waitForCloseTillAndBackOffices 10");
	    
	    boolean stillRunning = true;
	    //wait until they are exited
	    while(stillRunning)
        {
	        stillRunning = false;
	        
	        ExceptionManager.writeToErrorLog("waitForCloseTillAndBackOffices 20");
	        boolean socketFree = false;
	        try
            {
	            socketFree = isSocketFree(SiteConnectInterface.TILL_SOCKET);
            }
            catch(Exception ee)
            {
                ExceptionManager.writeToErrorLog(ee);
            }
	        
	        ExceptionManager.writeToErrorLog("waitForCloseTillAndBackOffices 30");
	        if(!socketFree)
	        {
	            stillRunning = true;
	        }
	        System.out.println("7526 isSocketFree: " + socketFree + "   stillRunning: " + stillRunning);
	        ExceptionManager.writeToErrorLog("7526 isSocketFree: " + socketFree + "   stillRunning: " + stillRunning);
	        int boSocketPort = SiteConnectInterface.BO_SOCKET;
	        int limit = boSocketPort - 3;
	        
	    	for(; boSocketPort >= limit; boSocketPort--)
	    	{
	    	    socketFree = isSocketFree(boSocketPort);
	            
	            if(!socketFree)
                {
	                stillRunning = true;
	                System.out.println(boSocketPort + " isSocketFree: " + socketFree + "   stillRunning: " + stillRunning);
	        	    ExceptionManager.writeToErrorLog(boSocketPort + " isSocketFree: " + socketFree + "   stillRunning: " + stillRunning);
	        	    break;
                }
	            System.out.println(boSocketPort + " isSocketFree: " + socketFree + "   stillRunning: " + stillRunning);
	    	    ExceptionManager.writeToErrorLog(boSocketPort + " isSocketFree: " + socketFree + "   stillRunning: " + stillRunning);
	    	}
	        
            ExceptionManager.writeToErrorLog("waiting 5 seconds to try again: socketFree: " + socketFree);
            
            try
            {
                Thread.sleep(5000);
            }
            catch(InterruptedException e)
            {
                e.printStackTrace();
            }
	        
	        if(onceOnly)
	        {
	            return;
	        }
        }
	}
	
	/**
	 * Treats a port as free when a ServerSocket can be bound to it. The socket is closed right
	 * away, so the port is released again. A bind failure, as when a program holds the port, is
	 * logged and gives false.
	 */
	public static boolean isSocketFree(int socket)
    {
	    boolean socketFree = false;
	    ServerSocket testSocket = null;
	    try
        {
	        ExceptionManager.writeToErrorLog("isSocketFree 10");
            testSocket = new ServerSocket(socket);
            ExceptionManager.writeToErrorLog("isSocketFree 20: socket: " + socket + "   testSocket.isBound(): " + testSocket.isBound() + "   testSocket.isClosed(): " + testSocket.isClosed());
            if(testSocket.isBound())
            {
                socketFree = true;
            }
            
            ExceptionManager.writeToErrorLog("isSocketFree 30");
            testSocket.close();
            testSocket = null;
        }
        catch(Exception e)
        {
            ExceptionManager.writeToErrorLog(e);
        }
        finally
        {
            if(testSocket != null)
            {
	            try
                {
	            	testSocket.close();
                }
                catch(Exception e1)
                {
                    ExceptionManager.writeToErrorLog(e1);
                }
            }
            testSocket = null;
        }
	    return socketFree;
    }
	
	/**
	 * Renames the eight till and back-office executables to *_upgrading.exe. It then copies
	 * _build/sccont_bo.exe and sccont_till.exe into their places, or the scpcont copies for a
	 * patch, so launching a program during the upgrade starts the copy. Rename and copy failures
	 * are ignored.
	 */
	public static void lockTillAndBackOffices(boolean patch)
	{
	    new File("irBO.exe").renameTo(new File("irBO_upgrading.exe"));
        new File("irBO-smf.exe").renameTo(new File("irBO-smf_upgrading.exe"));
        new File("irBO-mmf.exe").renameTo(new File("irBO-mmf_upgrading.exe")); 
        new File("irBO-lmf.exe").renameTo(new File("irBO-lmf_upgrading.exe"));
	    
        new File("irTill.exe").renameTo(new File("irTill_upgrading.exe"));
        new File("irTill-smf.exe").renameTo(new File("irTill-smf_upgrading.exe"));
        new File("irTill-mmf.exe").renameTo(new File("irTill-mmf_upgrading.exe"));
        new File("irTill-lmf.exe").renameTo(new File("irTill-lmf_upgrading.exe"));
        
        String tempExeName = "sccont";
        if(patch)
        {
            tempExeName = "scpcont";
        }
        
        try
        {
            co.obvanex.model.utils.helpers.FileHelper.fileCopy(new File("_build/" + tempExeName + "_bo.exe"),new File("irBO.exe"));
        }
        catch(IOException e)
        {
        }
        try
        {
            co.obvanex.model.utils.helpers.FileHelper.fileCopy(new File("_build/" + tempExeName + "_bo.exe"),new File("irBO-smf.exe"));
        }
        catch(IOException e)
        {
        }
        try
        {
            co.obvanex.model.utils.helpers.FileHelper.fileCopy(new File("_build/" + tempExeName + "_bo.exe"),new File("irBO-mmf.exe"));
        }
        catch(IOException e)
        {
        }
        try
        {
            co.obvanex.model.utils.helpers.FileHelper.fileCopy(new File("_build/" + tempExeName + "_bo.exe"),new File("irBO-lmf.exe"));
        }
        catch(IOException e)
        {
        }
        
        try
        {
            co.obvanex.model.utils.helpers.FileHelper.fileCopy(new File("_build/" + tempExeName + "_till.exe"),new File("irTill.exe"));
        }
        catch(IOException e)
        {
        }
        try
        {
            co.obvanex.model.utils.helpers.FileHelper.fileCopy(new File("_build/" + tempExeName + "_till.exe"),new File("irTill-smf.exe"));
        }
        catch(IOException e)
        {
        }
        try
        {
            co.obvanex.model.utils.helpers.FileHelper.fileCopy(new File("_build/" + tempExeName + "_till.exe"),new File("irTill-mmf.exe"));
        }
        catch(IOException e)
        {
        }
        try
        {
            co.obvanex.model.utils.helpers.FileHelper.fileCopy(new File("_build/" + tempExeName + "_till.exe"),new File("irTill-lmf.exe"));
        }
        catch(IOException e)
        {
        }
	}
	
	/**
	 * For each program group, when fileCompare reports that irTill.exe or irBO.exe still matches
	 * the _build copy, the copies are deleted and the originals renamed back. Otherwise the
	 * upgrade has put new executables in place, and the saved originals are deleted. IO errors are
	 * logged per group.
	 */
	public static void releaseTillAndBackOffices(boolean patch)
	{
	    String tempExeName = "sccont";
        if(patch)
        {
            tempExeName = "scpcont";
        }
        
		//release locked files
        try
        {
            if(co.obvanex.model.utils.helpers.FileHelper.fileCompare(new File("_build/" + tempExeName + "_till.exe"),new File("irTill.exe")))
            {
                new File("irTill.exe").delete();
                new File("irTill-smf.exe").delete();
                new File("irTill-mmf.exe").delete();
                new File("irTill-lmf.exe").delete();
                new File("irTill_upgrading.exe").renameTo(new File("irTill.exe"));
                new File("irTill-smf_upgrading.exe").renameTo(new File("irTill-smf.exe"));
                new File("irTill-mmf_upgrading.exe").renameTo(new File("irTill-mmf.exe"));
                new File("irTill-lmf_upgrading.exe").renameTo(new File("irTill-lmf.exe"));
            }
            else
            {
                new File("irTill_upgrading.exe").delete();
                new File("irTill-smf_upgrading.exe").delete();
                new File("irTill-mmf_upgrading.exe").delete(); 
                new File("irTill-lmf_upgrading.exe").delete();
            }
        }
        catch(IOException e)
        {
            ExceptionManager.writeToErrorLog(e);
        }
        try
        {
            if(co.obvanex.model.utils.helpers.FileHelper.fileCompare(new File("_build/" + tempExeName + "_bo.exe"),new File("irBO.exe")))
            {
                new File("irBO.exe").delete();
                new File("irBO-smf.exe").delete();
                new File("irBO-mmf.exe").delete(); 
                new File("irBO-lmf.exe").delete();
                new File("irBO_upgrading.exe").renameTo(new File("irBO.exe"));
                new File("irBO-smf_upgrading.exe").renameTo(new File("irBO-smf.exe"));
                new File("irBO-mmf_upgrading.exe").renameTo(new File("irBO-mmf.exe")); 
                new File("irBO-lmf_upgrading.exe").renameTo(new File("irBO-lmf.exe"));
            }
            else
            {
                new File("irBO_upgrading.exe").delete();
                new File("irBO-smf_upgrading.exe").delete();
                new File("irBO-mmf_upgrading.exe").delete(); 
                new File("irBO-lmf_upgrading.exe").delete();
            }
        }
        catch(IOException e)
        {
            ExceptionManager.writeToErrorLog(e);
        }
    }
	
	/**
	 * Downloads, and unless silentDownloadOnly is set runs, the newest pending connectupd
	 * executable in _build on the server.
	 */
	public static void applyUpgradeProgramUpdates(SiteConnect sc, boolean silentDownloadOnly)
	{
	    applyUpgradeProgramUpdates(sc,null,false,silentDownloadOnly);
	}

	/**
	 * Uses the connectupd prefix and no second attempt.
	 */
	public static boolean applyUpgradeProgramUpdates(SiteConnect sc, String patchBuildNo, boolean performCheckForPatchOnly, boolean silentDownloadOnly)
	{
	    return applyUpgradeProgramUpdates(sc, patchBuildNo, performCheckForPatchOnly, silentDownloadOnly, "connectupd",false);
	}
	
	/**
	 * Connects and logs in to the update server, moves into _build, and then into patchBuildNo
	 * when given. A patch folder missing from the listing returns false. The remaining work is
	 * delegated to the listing-based overload. Any exception is logged and yields false, and the
	 * session is always disconnected.
	 */
	public static boolean applyUpgradeProgramUpdates(SiteConnect sc, String patchBuildNo, boolean performCheckForPatchOnly, boolean silentDownloadOnly, String fileNamePrefix, boolean secondAttempt)
	{
	    boolean appliedUpgrade = false;

	    writeToErrorLog("applyUpgradeProgramUpdates2: 10: " + performCheckForPatchOnly);
		SystemCred cred = null;
		FTP ftp = null;
		
		try
		{
            cred = new SystemCred();
    		ftp = new FTP(new FTPListener()
    		{
    			public void connected()
    			{
    			}
    			public void disconnected()
    			{
    			}
    			public void upload()
    			{
    			}
    		});
    		
    		
    		writeToErrorLog("applyUpgradeProgramUpdates: 20: " + performCheckForPatchOnly);
    		
    		String hostname = "127.0.0.1";
    		try
    		{
    			hostname = InetAddress.getByName("updates.vendor.example").getHostAddress();
    		}
    		catch (Exception e)
    		{
    			hostname = "127.0.0.1";
    		}
    		
    		ftp.connect(hostname);
    		ftp.login("" + cred.getValue("FtpUserName"), "" + cred.getValue("FtpPassword"));
    		ftp.cd(REMOTE_BUILD_LOC);
    		
    		writeToErrorLog("applyUpgradeProgramUpdates: 30: patchBuildNo: " + patchBuildNo);
    		List remoteDir = ftp.dir();
    		if(patchBuildNo != null)
    		{
    			if(!remoteDir.contains(patchBuildNo))
    			{
    				return false;
    			}
    			ftp.cd(patchBuildNo);
    		}
    		
    		writeToErrorLog("applyUpgradeProgramUpdates: 40: " + performCheckForPatchOnly);
    		// The listing is taken again after entering the patch folder, so only that build's
    		// files are considered.
    		remoteDir = ftp.dir();
    		
    		writeToErrorLog("applyUpgradeProgramUpdates: 41: " + new Vector(remoteDir));
    		writeToErrorLog("applyUpgradeProgramUpdates: 42: " + new Vector(ftp.longDir()));
    		
    		writeToErrorLog("applyUpgradeProgramUpdates: 50: " + performCheckForPatchOnly);
    		appliedUpgrade = applyUpgradeProgramUpdates(ftp, remoteDir, performCheckForPatchOnly, fileNamePrefix,silentDownloadOnly, secondAttempt);
    		writeToErrorLog("applyUpgradeProgramUpdates: 60: " + performCheckForPatchOnly);
		}
		catch(Exception e)
    	{
			SiteConnect.writeErrorToLog(e);
    	}
    	finally
    	{
    	    if(ftp != null)
    	    {
    		    ftp.disconnect();
    	    }
    	}
    	
    	return appliedUpgrade;
	}

	/**
	 * Appends a timestamp, the message, the exception class and one "at" line per stack frame to
	 * the error log. IO errors are swallowed, so logging never throws.
	 */
	public static void writeToErrorLog(Exception e)
	{
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        String newLine = "\n";
        try
        {
            FileOutputStream fo = new FileOutputStream(ERROR_FILE,true);
            fo.write((sdf.format(PersistenceManager.getTime()) + newLine + e.getMessage() + newLine).getBytes()); 
             
            StackTraceElement [] stackTraceElements = e.getStackTrace();
            fo.write((e.getClass()+": "+e.getLocalizedMessage()+newLine).getBytes());
            
            for(int i=0; i < stackTraceElements.length; i++) 
            { 
                StackTraceElement ste = stackTraceElements[i];  
                fo.write(("   at "+ste.getClassName()+"."+ste.getMethodName()+"("+ste.getFileName()+":"+ste.getLineNumber()+")" + newLine).getBytes()); 
            } 
            fo.write((" " + newLine).getBytes());
            fo.flush();
            fo.close();
        }
        catch(IOException e1)
        {
        }
    }
    
    /**
     * Appends a timestamp line, the text and a blank spacer line to the error log, swallowing IO
     * errors.
     */
    public static void writeToErrorLog(String text)
	{
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        String newLine = "\n";
        try
        {
            FileOutputStream fo = new FileOutputStream(ERROR_FILE,true);
            fo.write((sdf.format(PersistenceManager.getTime()) + newLine).getBytes()); 
    		fo.write((text + newLine).getBytes());
            fo.write((" " + newLine).getBytes()); 
            fo.flush();
            fo.close();
        }
        catch (IOException e)
        {
        }
    }
	
	/**
	 * Returns the description of the highest build_no in system_upgrade. Script rows use build
	 * number 0, so release stamps set the maximum. An empty table makes max give 0 and no matching
	 * description, so the result is "(Unknown)", as it is after an SQL error.
	 */
	public static String getCurrentRelease(Connection conn)
	{
		String buildDesc = "(Unknown)";
		
		String sql = "select max(build_no) from system_upgrade";
		Statement stmt = null;
		try
		{
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			
			int buildNo = 0;
			
			if(rs.next())
			{
				buildNo = rs.getInt(1);
			}
			
			rs.close();
			
			sql = "select build_description from system_upgrade where build_no = " + buildNo;
			rs = stmt.executeQuery(sql);
			
			if(rs.next())
			{
				buildDesc = rs.getString(1);
			}
			
			rs.close();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(stmt != null)
			{
				try
				{
					stmt.close();
				}	
				catch (SQLException e)
				{
					//continue anyway..
				}
			}
		}
		
		return buildDesc;
	}
	
	/**
	 * Runs every statement with errors not ignored, no script name and no rejected prefix.
	 */
	public static boolean executeSQLStatements(Connection conn, BufferedReader in, boolean verbose, boolean allowCommitsAndDropsInScript) throws IOException, SQLException
	{
		return executeSQLStatements(conn, in, verbose, allowCommitsAndDropsInScript, false, null, null);
	}
	
	/**
	 * Splits the reader into statements and runs each through processSQL. Normally a statement
	 * ends at the first semicolon on a line. A CREATE or ALTER PROCEDURE line makes the rest of
	 * the input one statement, run at the end. A CREATE TRIGGER line runs at once, whole. Returns
	 * true when something ran without failure, and throws on any error not ignored.
	 */
	public static boolean executeSQLStatements(Connection conn, BufferedReader in, boolean verbose, boolean allowCommitsAndDropsInScript, boolean ignoreError, String scriptName, String rejectPrefix) throws IOException, SQLException
	{
		boolean ranit = false;
		boolean anythingFailed = false;
		String str;
		String terminator = ";";
		
		StringBuffer sqlStatement = new StringBuffer();		
		terminator = ";";

		while ((str = in.readLine()) != null)
		{
			// On the host, the first line starting with the rejected prefix ends the whole script
			// early and reports success, so nothing after it runs.
			if (rejectPrefix != null && str.trim().toUpperCase().startsWith(rejectPrefix))
			{
			    writeToErrorLog("Ignored on host database: " + str);
			    return true;
			}
			
			// A leading marker between exclamation marks is stripped: "!LOCALONLY!delete from x;"
			// becomes "delete from x;" when no prefix is rejected.
			if (str.trim().startsWith("!"))
			{
				String str1 = str.substring(str.indexOf("!",2)+1);
				writeToErrorLog("SQL Converted from: " + str + "  to  " + str1);
				str = str1;
			}
			
			// "[optional]drop index i;" becomes "drop index i;". From this line on, errors for the
			// rest of the script are ignored.
			if (str.trim().startsWith("[optional]"))
			{
				String str1 = str.substring(str.indexOf("[optional]")+10);
				writeToErrorLog("SQL Converted from: " + str + "  to  " + str1);
				System.out.println("SQL Converted from: " + str + "  to  " + str1);
				ignoreError = true;
				str = str1;
			}
			
			if (str.trim().toUpperCase().startsWith("CREATE PROCEDURE"))
			{
				// "n/a" means no terminator: every later line is added with a newline, and the
				// whole block runs after the loop.
				terminator = "n/a";
			}
			
			if (str.trim().toUpperCase().startsWith("ALTER PROCEDURE"))
			{
				terminator = "n/a";
			}
			
			if (str.trim().toUpperCase().startsWith("CREATE TRIGGER"))
			{
				// "none" sends this line to the run branch below without trimming at a semicolon,
				// so the trigger text must be complete once this line is added.
				terminator = "none";
			}

			// Comment and blank lines are skipped, but only after the terminator checks above, so
			// a marker line still switches the mode.
			if ((str.startsWith("#")) || (str.startsWith("--"))
					|| (str.trim().equals("")))
			{
				//ignore
				continue;
			}
			else if ((str.toUpperCase().indexOf("DROP TABLE") > -1) || (str.toUpperCase().indexOf("COMMIT") > -1))
			{
				//commands that can cause conflicts
				if(!allowCommitsAndDropsInScript)
				{
					//ignore
				    continue;
				}
			}
			
			//write the statement
			if (terminator.equals("n/a") || (!terminator.equals("none") && str.indexOf(terminator) == -1))
			{
			    // Lines before the terminator are added as is, with no separator unless in
			    // procedure mode.
			    sqlStatement.append(str);
				
				if (terminator.equals("n/a"))
				{
					sqlStatement.append(" \n");
				}
			}
			else
			{
				//run the statement
				if (!terminator.equals("none"))
				{
					// Text after the first semicolon is dropped: "update t set a=1; -- x" runs
					// "update t set a=1".
					str = str.substring(0, str.indexOf(terminator));
				}

				sqlStatement.append(str);
                
				try
				{
				    processSQL(conn, sqlStatement, verbose);
				    ExceptionManager.writeToErrorLog("executeSQLStatements 20: ");
					ranit = true;
					System.out.println("executeSQLStatements 20:" + "ranit " + ranit);
				}
				catch (SQLException e)
				{
 					e.printStackTrace();
					// A failed DROP PROCEDURE or DROP TABLE, and later any failed INSERT INTO
					// DOMAIN_DATA, sets ignoreError for the rest of this script.
					if (str.toUpperCase().indexOf("DROP PROCEDURE") > -1 || str.toUpperCase().indexOf("DROP TABLE") > -1)
					{
						ignoreError = true;
					}
					
					if(!ignoreError && str.trim().toUpperCase().indexOf("INSERT INTO DOMAIN_DATA") > -1)
					{
						ignoreError = true;
					}
					
					System.err.println("str.trim().toUpperCase(): " + str.trim().toUpperCase() + "      ignoreError: " + ignoreError);
					writeToErrorLog("Error on " + str.toUpperCase());
					writeToErrorLog("ignoreError: " + ignoreError + "    str.toUpperCase().indexOf(DROP TABLE): " + str.toUpperCase().indexOf("DROP TABLE"));
					
					// A real failure mails the script name and last SQL to support, logs the SQL
					// and rethrows, leaving the caller to roll back.
					if(!ignoreError)
					{
						//notify support of the failing migration script
						MailHelper.sendMail("support@vendor.example", "Upgrade Exception", (scriptName != null ? (scriptName + "\n") : "") + "Last sql: " + sqlStatement, false);
					    
						anythingFailed = true;
						writeToErrorLog("Last sql: " + sqlStatement.toString());
						throw e;
					}
					else
					{
						ranit = true;
					}
				}
				
				// Resetting the terminator here is what lets a trigger or ordinary statement be
				// followed by more statements.
				terminator = ";";
				sqlStatement = new StringBuffer();
			}
		}
		
		//submit the last statement (yet to run) if proc
		if(terminator.equals("n/a")) 
		{
		    // Runs the procedure body built up since its CREATE or ALTER PROCEDURE line, with the
		    // same ignore and report rules.
		    try
            {
                ExceptionManager.writeToErrorLog("executeSQLStatements 30: " + sqlStatement);
    			processSQL(conn, sqlStatement, verbose);	
    			ExceptionManager.writeToErrorLog("executeSQLStatements 40: ");
    			ranit = true;
            }
            catch(SQLException e)
            {
                if(!ignoreError)
                {
                    //notify support of the failing migration script
                    MailHelper.sendMail("support@vendor.example", "Upgrade Exception", (scriptName != null ? (scriptName + "\n") : "") + "Last sql: " + sqlStatement, false);
                 
                    e.printStackTrace();
                    anythingFailed = true;
                    writeToErrorLog("Last sql: " + sqlStatement.toString());
                    throw e;
                }
                else
                {
                    ranit = true;
                }
            }
		}
		
		// The reader is closed on normal completion; the early return and rethrow paths leave
		// closing to the caller.
		in.close();
		
		// anythingFailed is set only just before a throw, so in practice false here means nothing
		// ran, as with an empty or comment-only input.
		if(ranit && !anythingFailed)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Runs one statement without echoing it.
	 */
	public static void processSQL(Connection connection, StringBuffer sqlStatement) throws SQLException
	{
		processSQL(connection,sqlStatement,false);
	}
	
	/**
	 * A statement starting with commit commits the connection instead of being sent. A select is
	 * executed and its rows read and discarded. Anything else goes through executeUpdate, and the
	 * statement is closed even on error. Returns true when it ran, and throws otherwise.
	 */
	public static boolean processSQL(Connection connection, StringBuffer sqlStatement, boolean verbose) throws SQLException
	{
		boolean ranit = false;
		
		if (sqlStatement.toString().trim().toLowerCase().startsWith("commit"))
		{
			connection.commit();
			
			if(verbose) System.out.println("commit!");
			
			ranit = true;
		}
		else
		{
			Statement statement = connection.createStatement();
			
			try
			{
				if(verbose) System.out.println(sqlStatement.toString() + "");
			
				if(sqlStatement.toString().trim().toLowerCase().startsWith("select"))
				{
					ResultSet rs = statement.executeQuery(sqlStatement.toString());
					
					while(rs.next())
					{
					}
				}
				else
				{
					statement.executeUpdate(sqlStatement.toString());
				}
				
				ranit = true;
			}
			finally
			{
				statement.close();
			}
		}
		
		return ranit;
	}
	
	/**
	 * Finds the key, then the next value=, and returns the text between its quotes: in name="URL"
	 * value="jdbc:x", start+7 skips value=" and end is the closing quote, giving jdbc:x.
	 */
	private static String getConfigToken(String dataSourceURLPattern, String config)
	{
		int start = config.indexOf(dataSourceURLPattern);
		start = config.indexOf("value=",start + 1);
		
		int end = config.indexOf("\"",start + 8);
		
		return config.substring(start + 7,end);
	}	
}
