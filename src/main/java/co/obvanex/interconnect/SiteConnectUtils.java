/*
 * Builds a club's local Firebird database from the master copy reached over FTP, then prepares it
 * for local use. createLocalDatabasePart1 has the host resync and rename a backup, waits for the
 * zip when compression is on, downloads and restores it with gbak into a temporary file, then
 * swaps that file in for the live database. createLocalDatabasePart2 then runs
 * createLocalDatabasePart2SetupLocalDatabase, which clears sync tables, applies trigger and index
 * rules, drops host procedures, reconnects through SiteConnect and applies the site's prices,
 * before the transaction log is emptied. executeGbak tries a restore or backup through the
 * server's service manager first, then falls back to a plain gbak run.
 */
package co.obvanex.interconnect;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.helpers.FileHelper;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.SystemCred;
import co.obvanex.persistence.utils.PersistenceCalendar;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTextArea;

public class SiteConnectUtils {
	
	/**
	 * Thrown inside createLocalDatabasePart1 when sc.requestExit is set, so the run stops between
	 * steps while the finally block still clears the resync flags.
	 */
	static class RequestExitException extends Exception {
	    private static final long serialVersionUID = 4282097396567318432L;
		public RequestExitException() { super(); }
	    public RequestExitException(String message) { super(message); }
	}

	/**
	 * Returns false without touching FTP when remoteFile is not in contents. It returns true only
	 * if every step succeeds, because any failure after the flag is set propagates as an
	 * exception.
	 */
	public static boolean createLocalDatabasePart1(
			SiteConnect sc,
			String config,
			FTP ftp,
			SystemCred cred,
			String companyName,
			String remoteFile,
			String tillName,
			String remoteTmp,
			List contents,
			JTextArea outputArea,
			FileWriter fw,
			String installPath, 
			boolean fromInstall,
			boolean debug)
					throws Exception {
		
		boolean localDatabaseCreated = false;
		
		// Close the master connection
		try {
			// Closed before the download so the master database is not held open during the resync
			// and restore; a failure to close is only printed.
			if (sc.connMaster != null) 
				sc.connMaster.close();
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		
		if (!contents.contains(remoteFile)) {
			sc.console("FTP could not find the master database to create the local database from.");
			SiteConnect.writeToLog("FTP could not find the master database to create the local database from.");
			
		} else {
		
			try {

				// These flags are set for the whole run and always reset in the finally block,
				// whether the run succeeds, fails or is asked to exit.
				sc.resyncing = true;
				sc.suspendTimerTask = true;
				int maxTransLogId = 0;
				String execFile = "";
				Process process = null;
				
				boolean runBuildOnHost = false;
				
				sc.incrementInactivityTime();
				
				// The work file name ties the host's output to this company and till, for example
				// "Acme_T1.wrk", and any spaces are passed to StringHelper.replace with "-".
				String myDownloadFileName = companyName + "_"+ tillName +".wrk";
				myDownloadFileName = StringHelper.replace(myDownloadFileName, ' ', "-");
				
				if (runBuildOnHost && !fromInstall) {
					if (debug)
						sc.console("Wait for file");
					remoteTmp = sc.waitForFileExists(cred, ftp, null, myDownloadFileName, 60000);
					if (debug)
						sc.console("Wait for file complete");
				} else {
					if (debug)
						sc.console("Resyncing local database");
				
					// The host writes the work file into "_compressor/" when compressed downloads
					// are enabled; otherwise the folder argument is empty.
					sc.resyncLocalDatabase(ftp, remoteTmp, cred, config, remoteFile, SiteConnect.useCompressedFileForDownload ? "_compressor/" : "", myDownloadFileName);		
					if (debug)
						sc.console("Resyncing complete");
					
					// The backup name swaps the last extension for ".fbk", so "Acme_T1.wrk"
					// becomes "Acme_T1.fbk".
					String newDownloadFileName = myDownloadFileName.substring(0, myDownloadFileName.lastIndexOf("."));
					newDownloadFileName += ".fbk";
					if (debug)
						sc.console("Changing to compressor folder: ftp.cd('_compressor')");
					ftp.cd("_compressor");

					if (debug)
						sc.console("FTP dir");
					List dirList = ftp.dir();
					if (debug)
						sc.console("FTP dir: " + dirList);

					// Renames only when the .wrk exists and no .fbk is there yet, so a repeat run
					// does not rename over a finished backup.
					if (dirList.contains(myDownloadFileName) && !dirList.contains(newDownloadFileName)) {

						if (debug)
							sc.console("FTP Rename "+ myDownloadFileName + " to "+ newDownloadFileName);
						// Rename just the necessary file; if that fails the rename has to be done manually
						try {
							ftp.rename(myDownloadFileName, newDownloadFileName);
						} catch (Exception ee) {
							sc.console(ee.getMessage());
							sc.console("Could not rename download file - YOU NEED TO DO THIS MANUALLY: in _compressor folder rename " + myDownloadFileName + " to "+newDownloadFileName);
							if (sc.trayIcon != null)
								sc.trayIcon.showBalloon("Could not rename download file.\n\nYOU NEED TO DO THIS MANUALLY.\n\nIn '_compressor' " +
										"folder rename "+ myDownloadFileName + " to "+ newDownloadFileName,
										"Interconnect", 6000000, 2);
						}
						
						if (debug)
							sc.console("FTP Rename done");
					}
					if (debug)
						sc.console("FTP cd..");
					ftp.cd("..");
					if (debug)
						sc.console("Changing to compressor folder");
					// From here remoteTmp is the .fbk name in "_compressor", not the value passed
					// in.
					remoteTmp = newDownloadFileName;
				}
				
				// Stop if an exit was requested
				if(sc.requestExit) throw new RequestExitException();
					
				localDatabaseCreated = true;
			
				sc.console("Copying backup" + (SiteConnect.verifyFTP() ? " (verification enabled)" : " (verification disabled)"));
				// Local download target named by the current time, for example
				// "tmp_1700000000000.fbk", in the working directory.
				String tmpFilename = "tmp_" + PersistenceManager.getTimeInMillis() + ".fbk";
				

				// if we're using a compressed file, we need to wait for it to be created before downloading					
				if (debug)
					sc.console("useCompressedFileForDownload: " + SiteConnect.useCompressedFileForDownload);
				// Keeps the .fbk name for resyncDatabasePostDownload, because the compressed path
				// replaces remoteTmp with the zip name.
				String remoteTmpOrig = remoteTmp;
				if (SiteConnect.useCompressedFileForDownload) {
					// The zip shares the work file's base name, so "Acme_T1.wrk" is awaited as
					// "Acme_T1.zip" in "_compressor".
					remoteTmp =  myDownloadFileName.substring(0, myDownloadFileName.lastIndexOf("."));
					remoteTmp += ".zip";
					if (debug)
						sc.console("waiting for zip: "+ remoteTmp);
					if (outputArea != null)
						outputArea.setText(outputArea.getText() + "\n   waiting for zip (contact Technical Support if not ready within 5 minutes) ");
					if (debug)
						sc.console("waiting for zip 2: "+ remoteTmp);
					sc.waitForFileExists(cred, ftp, "_compressor", remoteTmp, 15 * 1000, outputArea);
					if (debug)
						sc.console("waiting for zip 3: "+ remoteTmp);
					if (outputArea != null)
						outputArea.setText(outputArea.getText() + "\n" + "Downloading");
					if (debug)
						sc.console("waiting for zip 4: "+ remoteTmp);
				}					
				
				if (debug)
					sc.console("Connect FTP   useCompressedFileForDownload: "+ SiteConnect.useCompressedFileForDownload);
				// Connects again because the earlier folder changes and the wait may have left the
				// FTP session in another state.
				sc.connectUsingFTP(cred, ftp);
				
				if (debug)
					sc.console("FTP cd _compressor");
				if (SiteConnect.useCompressedFileForDownload) 
					ftp.cd("_compressor");
				if (debug)
					sc.console("FTP get " + remoteTmp + " " + tmpFilename);
				ftp.get(remoteTmp,tmpFilename, false, SiteConnect.verifyFTP());
				if (SiteConnect.useCompressedFileForDownload) 		
					ftp.cd("..");
					
				if (debug)
					sc.console("FTP get complete");
				
				// Stop if an exit was requested
				if(sc.requestExit) throw new RequestExitException();
				
				// installPath is joined to file names with no separator, so it must already end
				// with one.
				if (installPath == null || installPath.equals(""))
					installPath = FileHelper.getCurrentFilePath();
				
				// move any existing database aside
				if (new File(installPath + SiteConnect.databaseName).exists()) {
					new File(installPath + SiteConnect.databaseName).
					renameTo(new File(installPath + "IR_orig_" + System.currentTimeMillis()+".FDB"));
				}
				
				if (SiteConnect.useCompressedFileForDownload) {
					sc.console("Extracting archive");
					
					// The download is renamed with a leading "_" before extraction; any earlier
					// file of that name is deleted first.
					File zipFile = new File("_" + tmpFilename);
					if (zipFile.exists())
						zipFile.delete();
					new File(tmpFilename).renameTo(zipFile);
					
					Vector fileList = new Vector();
					try {
						// Extracts into installPath; on failure the error is logged, shown and
						// rethrown, which ends the run.
						fileList = FileHelper.extractZipFile(installPath, zipFile.getName(), true);
						zipFile.delete();
					} catch (Exception eeres) {
						SiteConnect.writeErrorToLog(eeres);
						eeres.printStackTrace();
						sc.console("   could not extract file " + zipFile.getName() + ", reason: " + eeres.getMessage());
						throw eeres;
					}
					sc.console("   File List: " + fileList);
					
					// If extraction produced nothing, gbak is given this placeholder
					// name, which does not exist as a file. Only the first extracted entry is
					// restored.
					tmpFilename = "[no-file-found]";
					if (fileList.size() > 0)
						tmpFilename = (String)fileList.get(0);
					sc.console("Extracting archive complete. Extracted file(s): " + tmpFilename + "   ");
				}
				
				// restore the downloaded backup with gbak
				String fbkFileName = new File(tmpFilename).getAbsolutePath();
				String databasePath = null;
				String tempDatabasePath = null;
				
				// During install the restore goes straight into IR.fdb under installPath, and the
				// gbak exit value is not checked.
				if (fromInstall) {
					fbkFileName = installPath + new File(tmpFilename).getName();
					execFile = "gbak -c -i -USER SYSDBA -PASSWORD " + PersistenceManager.localDBpassword + 
					" \""+ fbkFileName + "\" " + 
					"\"localhost/" + PersistenceManager.localDBport + ":" + installPath + "IR.fdb\" ";
					
					sc.console("Restore to: IR.FDB");
					process = Runtime.getRuntime().exec(commandWords(execFile));
					process.waitFor();
				} else {
					databasePath = SiteConnect.getLocalDatabasePath(config);
					// Drops the last four characters, the extension, so "C:\data\IR.fdb" becomes
					// "C:\data\IR" and the restore goes to "C:\data\IR_temp.fdb".
					databasePath = databasePath.substring(0, databasePath.length() -4);
					tempDatabasePath = databasePath + "_temp.fdb";
					sc.console("Restore to: " + tempDatabasePath);
					// The live database is kept until the restore both returns 0 and leaves the
					// temporary file on disk; otherwise an exception stops the run.
					if (executeGbak("-c -i", fbkFileName, tempDatabasePath) != 0 || !new File(tempDatabasePath).exists())
						throw new Exception("Restore of " + fbkFileName + " to " + tempDatabasePath + " failed");
				}
				sc.console("    done. ");

				if (databasePath != null) {
					String realDatabasePath = databasePath + ".fdb";
					// The current live file is moved to "bak_<millis>_IR.fdb" in the same folder
					// before the restored copy takes its name.
					if (new File(realDatabasePath).exists()) {
						new File(realDatabasePath).renameTo(new File(new File(realDatabasePath).getParentFile(), "bak_" + System.currentTimeMillis() + "_" + new File(realDatabasePath).getName()));
					}

					sc.console("    rename " + tempDatabasePath + " to " + realDatabasePath);
					try {
						new File(tempDatabasePath).renameTo(new File(realDatabasePath));
						sc.console("    done. ");
					} catch (Exception ee23) {
						sc.console("    " + ee23.getMessage());
						SiteConnect.writeErrorToLog(ee23);
					}
				}
				
				// maxTransLogId is still 0 here; nothing in this method changes it.
				sc.resyncDatabasePostDownload(ftp, config, cred, fromInstall, installPath, tillName, 
						maxTransLogId, remoteFile, remoteTmp, tmpFilename, remoteTmpOrig, debug);
				
				if (fw != null)
					fw.write("\n     performSync1 10");

			} catch (Exception eer34) {
				throw eer34;
			} finally {
				sc.suspendTimerTask = false;
				sc.resyncing = false;
				sc.incrementInactivityTime();
			}
		}
		return localDatabaseCreated;
	}

	/**
	 * 
	 * @param gbakParams - parameters to pass to gbak
	 * @param firstFileName - source file
	 * @param secondFileName - target file
	 * @return the exit value of the last gbak process run
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static int executeGbak(String gbakParams, String firstFileName, String secondFileName) throws IOException, InterruptedException {
		// Both paths are shortened only when both contain "IR Connect", so the source and target
		// stay consistent.
		String shorterFirstFileName = firstFileName;
		String shorterSecondFileName = secondFileName;
		if (firstFileName.contains("IR Connect") && secondFileName.contains("IR Connect")) {
			shorterFirstFileName = firstFileName.replace("IR Connect", "IRConn~1");
			shorterSecondFileName = secondFileName.replace("IR Connect", "IRConn~1");
		}
		
		int returnValue = 0;
		try {
			
			// Clears the shortened target first so any file left after gbak comes from this run.
			if (new File(shorterSecondFileName).exists()) new File(shorterSecondFileName).delete();
			
			String cmdString = "gbak " + gbakParams + " -se " + "127.0.0.1/" + PersistenceManager.localDBport + ":service_mgr -USER SYSDBA -PASSWORD " + PersistenceManager.localDBpassword + 
			" \""+ shorterFirstFileName + "\" " + 
			" \"" + shorterSecondFileName + "\" ";
			Process process = Runtime.getRuntime().exec(commandWords(cmdString));
			process.waitFor();
			returnValue = process.exitValue();
		} catch (Exception e) {
			ExceptionManager.writeToErrorLog(e);
		}
		// Success is judged by whether the unshortened target exists, not by the exit value. If
		// the first attempt threw, returnValue is still 0 unless this fallback runs.
		if (!new File(secondFileName).exists()) {
			String cmdString = null;
			ExceptionManager.writeToErrorLog("Fast gbak failed and use the normal gbak");
			if (new File(secondFileName).exists()) new File(secondFileName).delete();
			// With "-c" (restore) the target is a database reached through localhost; otherwise
			// (backup) the source is the database and the target is a plain file.
			if (gbakParams.contains("-c")) {
				cmdString = "gbak " + gbakParams + " -USER SYSDBA -PASSWORD " + PersistenceManager.localDBpassword + 
						" \""+ firstFileName + "\" " + 
						"\"localhost/" + PersistenceManager.localDBport + ":" + secondFileName + "\" ";
			}
			else {
				cmdString = "gbak " + gbakParams + " -user SYSDBA -password " + PersistenceManager.localDBpassword +
						" \"localhost/" + PersistenceManager.localDBport + ":" + firstFileName + "\" " +
						"\"" + secondFileName + "\"";
			}
			Process process = Runtime.getRuntime().exec(commandWords(cmdString));
			process.waitFor();
			returnValue = process.exitValue();
		}
		return returnValue;
	}

	/**
	 * The words of a command line as the Windows command line reads them: a "quoted" word, such
	 * as a path with spaces, stays one word without its quotes.
	 */
	private static String[] commandWords(String cmdString) {
		// Tokens are either a quoted run or a run of non-space characters; the quotes themselves
		// are not kept. For example, gbak -c "C:\My Dir\a.fbk" x gives four words: gbak, -c, C:\My
		// Dir\a.fbk and x. Passing an array to Runtime.exec keeps the spaced path as one argument,
		// where exec(String) would split it on whitespace.
		List<String> words = new ArrayList<String>();
		Matcher word = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(cmdString);
		while (word.find()) {
			words.add(word.group(1) != null ? word.group(1) : word.group(2));
		}
		return words.toArray(new String[0]);
	}

	@SuppressWarnings("hiding")
	public static void createLocalDatabasePart2(
			SiteConnect sc,
			Connection connLocal, 
			FileWriter fw,
			int siteId,
			String remoteFile) throws Exception {
		
		String sql = "";
		Statement stmt = null;

		try {

			// sc may be null; every console call in both setup methods is guarded so they run
			// without a SiteConnect.
			if (sc != null)
				sc.console("Setting up the local database - createLocalDatabasePart2", true);
			
			stmt = connLocal.createStatement();
			// The returned connection may be a new one after sc reconnects, so the old statement
			// is closed and a fresh one is created from it.
			connLocal = createLocalDatabasePart2SetupLocalDatabase(sc, fw, connLocal, stmt, siteId, true, remoteFile);
			try { stmt.close(); } catch (Exception e) {}
			stmt = null;
			
			if (sc != null)
				sc.console("Local transaction_log table clear - START", false);
			
			stmt = connLocal.createStatement();
			// Deletes the local transaction log and commits it.
			sql = "delete from transaction_log";
			stmt.executeUpdate(sql);

			connLocal.commit();
			if (sc != null)
				sc.console("Local transaction_log table clear - END");
			stmt.close(); 
			stmt = null;

		} catch (Exception e) {
			throw e;
		} finally {
			// Closes the statement on any exit path; close errors are ignored.
			try { if (stmt != null) stmt.close(); } catch (Exception e) {} 
		}
	}



	@SuppressWarnings("hiding")
	public static Connection createLocalDatabasePart2SetupLocalDatabase(
			SiteConnect sc, 
			FileWriter fw,
			Connection connLocal,
			Statement stmtLocal,
			int siteId, 
			boolean fromResync, 
			String remoteFile) throws SQLException, IOException, Exception {
		
		String sql;

		if (sc != null)
			sc.console("Setting up the local database - createLocalDatabasePart2SetupLocalDatabase", false);
		
		sql = "DELETE FROM MULTI_SITE_UPDATE";
		SiteConnect.writeToLog(sql + "      " + new PersistenceCalendar().getTime());
		stmtLocal.execute(sql);
		connLocal.commit();
		
		if (sc != null)
			sc.console("Applying trigger rules to local - START");
		if (fw != null)
			fw.write("\n     performSync1 100   applyingRules!");
		HostedDbRules.applyTriggerRules(sc == null ? null : sc.console, stmtLocal, false);
		if (fw != null)
			fw.write("\n     performSync1 110   finished apply rules");
		connLocal.commit();
		if (sc != null)
			sc.console("Applying trigger rules to local - END");
		
		if (sc != null)
			sc.console("Dropping host procedures on local db - START");
		
		// These two drops may fail, for example when the procedure is absent; the error is printed
		// and setup continues.
		try {
			sql = "DROP PROCEDURE SP_STAMP_TRANSACTION_LOG";
			SiteConnect.writeToLog(sql + "      " + new PersistenceCalendar().getTime());
			stmtLocal.execute(sql);
			connLocal.commit();
		} catch (Exception sqle) {
			System.err.println(sqle.getMessage());
		}
	
		try {
			sql = "DROP PROCEDURE SP_LOGS_TO_ACTION";
			SiteConnect.writeToLog(sql + "      " + new PersistenceCalendar().getTime());
			stmtLocal.execute(sql);
			connLocal.commit();
		} catch (Exception sqle) {
			sqle.printStackTrace();
			System.err.println(sqle.getMessage());
		}
		if (sc != null)
			sc.console("Dropping host procedures on local db - END");
		
		
		if (sc != null)
			sc.console("Dropping host IC procedures on local db - START");
		
		// DROP Interconnect procedures
		sql = "select rdb$procedure_name from rdb$procedures where rdb$procedure_name like 'SP_IC_%'";
		try {
			ResultSet rs = stmtLocal.executeQuery(sql);
			// read all names first: executing on the statement or committing closes the result set
			List<String> procNames = new ArrayList<>();
			while (rs.next()) {
				procNames.add(rs.getString(1));
			}
			for (String procName : procNames) {
				sql = "DROP PROCEDURE " + procName;
				SiteConnect.writeToLog(sql + "      " + new PersistenceCalendar().getTime());
				if (sc != null)
					sc.console(sql);
				try {
					stmtLocal.execute(sql);
					connLocal.commit();
				} catch (Exception ee) {
					// A failed drop is rethrown to the outer catch, which prints it and skips the
					// remaining SP_IC_ procedures without stopping setup.
					throw ee;
				}
			}
			connLocal.commit();
		} catch (Exception sqle) {
			sqle.printStackTrace();
		}
		
		if (sc != null)
			sc.console("Dropping host IC procedures on local db - END");
		
		
		if (sc != null)
			sc.console("Deleting transaction log actioned - START");
		
		sql = "DELETE FROM TRANSACTION_LOG_ACTIONED";
		SiteConnect.writeToLog(sql + "      " + new PersistenceCalendar().getTime());
		// Unlike the procedure drops, a failure here propagates to the caller.
		try {
			stmtLocal.execute(sql);
			connLocal.commit();
		} catch (Exception sqle) {
			throw sqle;
		}
	
		if (sc != null)
			sc.console("Deleting transaction log actioned - END");
		
		// Skipped when called from createLocalDatabasePart2, which clears this table itself after
		// setup.
		if (!fromResync) {
			if (sc != null)
				sc.console("Deleting transaction log - START");
			
			stmtLocal.executeUpdate("delete from transaction_log");
			
			if (sc != null)
				sc.console("Deleting transaction log - END");
		}
		
		connLocal.commit();
		
		
		if (sc != null)
			sc.console("Applying local index rules - START");
		HostedDbRules.applyIndexRules(sc == null ? null : sc.console, stmtLocal, true);
		// Commit errors after the index rules are ignored.
		try { connLocal.commit(); } catch (Exception e) {}		
		if (sc != null)
			sc.console("Applying local index rules - END");
		
		if (sc != null) {
			if (sc != null)
				sc.console("Reconnecting to databases - START");
			// Later statements must use sc's new connection and statement; the ones passed in are
			// not used after this.
			sc.reconnectToDatabases(remoteFile);
			connLocal = sc.connLocal;
			stmtLocal = sc.stmtLocal;
			if (sc != null)
				sc.console("Reconnecting to databases - END");
		}
		
		if (sc != null)
			sc.console("Updating split site prices - START");
		
		// Copies each positive site price onto the article and marks the row 'MSC'. For example,
		// with siteId 3 and vendor_article_site holding price 5.00 for article 10 at site 3,
		// article 10's price becomes 5.00; articles with no positive price for the site are
		// unchanged.
		sql = "update vendor_article va "
			+ "   set created_by = 'MSC', va.price = (select vas.price from vendor_article_site vas where vas.price > 0 and vas.site_id = " + siteId
			+ " and vas.vendor_article_id = va.vendor_article_id) "
			+ " where va.vendor_article_id in (select vas.vendor_article_id from vendor_article_site vas where vas.price > 0 and vas.site_id = " + siteId + ") ";
		stmtLocal.executeUpdate(sql);
		connLocal.commit();
		
		if (sc != null)
			sc.console("Updating split site prices - MID");
		
		try {
			sql = "select vas.vendor_article_id from vendor_article_clsfn vac, vendor_article_site vas where vac.vendor_article_id1 = vas.vendor_article_id and vas.price > 0 and vas.site_id = " + siteId;
			// Selects the site-priced articles that have a vendor_article_clsfn link through
			// vendor_article_id1.
			ResultSet rs = stmtLocal.executeQuery(sql);
			// separate statement so the outer result set stays open
			Statement stmtCascade = connLocal.createStatement();
			try {
				while (rs.next()) {
					int syncLevel1 = 0;
					// Calls sp_cascade_price(article, site, 0, 0) for each article; its rows are
					// fetched and discarded, so the loop drives the procedure through its output.
					sql = "select sp.vendor_article_id from sp_cascade_price(" + rs.getInt(1) + "," + siteId + ",0," + syncLevel1 + ") sp";
					ResultSet rs1 = stmtCascade.executeQuery(sql);
					while (rs1.next()) {
						rs1.getInt(1);
					}
				}
			} finally {
				stmtCascade.close();
			}
			connLocal.commit();			
		} catch (Exception ee) {
			// A failure in the cascade rolls back the uncommitted work and is logged, not thrown,
			// so the already committed price update stays.
			connLocal.rollback();
			ExceptionManager.writeToErrorLog(ee);
		}
		
		if (sc != null)
			sc.console("Updating split site prices - END");

		return connLocal;
	}	
	
}
