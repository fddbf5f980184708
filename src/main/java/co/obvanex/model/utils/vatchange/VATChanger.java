/*
 * Rewrites a standard VAT rate of 17.5 to 20 in domain_data, first in the local database and then
 * in the master database, but only while the clock falls inside a fixed window parsed from two
 * literals. The local pass counts the matching rows, updates them, commits and counts again. The
 * host pass runs only when the local pass ended without an exception, the configuration does not
 * mark a training environment, and at least one local row was converted. Progress text goes to the
 * supplied splash.
 */
package co.obvanex.model.utils.vatchange;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.helpers.FileHelper;
import co.obvanex.persistence.SystemCred;
import co.obvanex.persistence.SystemOption;
import co.obvanex.ui.backoffice.BOFrame;
import co.obvanex.ui.utils.Splash;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VATChanger {
	
	public static void runVATChangeSQL(Splash splash) {

		try {
			boolean onTraining = false;
			// get from config file we are on training mode
			String config = FileHelper.readFileToString(new File("configuration.tex"));
			String environment = SystemOption.getConfigToken("name=\"Identifier\"", config);
			// Training is detected when the Identifier token, trimmed and lower-cased, starts with
			// "train", so " TRAIN-01" qualifies; training installs still convert local rows but
			// never touch the host.
			if (environment.trim().toLowerCase().startsWith("train")) {
				onTraining = true;
			}

			// Both bounds are exclusive and are read in the default time zone; outside them the
			// method returns without touching any database.
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			// from: 04/01/2011
			Date dateFrom = sdf.parse("04/01/2011 00:01");
			// to: 01/04/2012
			Date dateTo = sdf.parse("01/04/2012 00:01");
			// get the current date to compare
			Long now = System.currentTimeMillis();
			// compare with the dates with current date
			if (now > dateFrom.getTime() && now < dateTo.getTime()) {
				// if current date in the grey area of above date then proceed

				// fetch system cred bean only call this once
				SystemCred cred = null;

				String remoteFile = null;

				// Starts as true so the host step stays disabled unless the local block reaches
				// its end without throwing.
				boolean anythingLocalFailed = true;
				int numVatRateChangesBefore = 0;
				// Stays 0 when no matching rows existed, so before minus after is the number of
				// rows converted, e.g. 3 before and 0 after gives 3.
				int numVatRateChangesAfter = 0;

				int numHostVatRateChangesBefore = 0;

				// connect to local database
				Connection connLocal = null;
				Statement stmt = null;

				try {
					cred = new SystemCred();

					remoteFile = SystemOption.getConfigToken("name=\"Company Unique Name\"", config);

					connLocal = BOFrame.connectToLocalDb(config);

					stmt = connLocal.createStatement();
					ResultSet rs = stmt
							.executeQuery("select count(1) from domain_data where domain_type_domain_id = 7 and domain_id in (1061, 100071) and domain_value = 17.5");
					if(rs.next()) {
						numVatRateChangesBefore = rs.getInt(1);
					}
					
					// The update runs only when matching rows exist; the recount afterwards
					// measures how many rows were really converted.
					if(numVatRateChangesBefore > 0) {
						splash.setSplashMessage1("Changing local Standard VAT Rate to 20%");
						
						// change the local standard VAT rate from 17.5 to 20
						stmt.executeUpdate("update domain_data set domain_value = 20 where domain_type_domain_id = 7 and domain_id in (1061, 100071) and domain_value = 17.5");
						connLocal.commit();

						rs = stmt
						.executeQuery("select count(1) from domain_data where domain_type_domain_id = 7 and domain_id in (1061, 100071) and domain_value = 17.5");
						if(rs.next()) {
							numVatRateChangesAfter = rs.getInt(1);
						}
					}
					
					anythingLocalFailed = false;

					connLocal.commit();

					// Raised only when at least one row changed; a rerun after success finds 0
					// rows and leaves the flag as it was.
					if(!anythingLocalFailed && (numVatRateChangesBefore - numVatRateChangesAfter) > 0)
						BOFrame.vatChangeMade = true;

				} catch (Exception ee) {
					// Any local failure is logged and the open transaction rolled back; rollback
					// errors are ignored so the finally block still closes resources.
					anythingLocalFailed = true;
					ExceptionManager.writeToErrorLog(ee);
					try {
						if (connLocal != null)
							connLocal.rollback();
					} catch (Exception e) {
					}

				} finally {
					// Close failures are swallowed, including the case where the statement was
					// never created.
					try {
						stmt.close();
					} catch (Exception e1) {
					}

					try {
						if (connLocal != null)
							connLocal.close();
					} catch (Exception e1) {
					}
				}
				
				// Clears the local progress text before the host step is considered.
				splash.setSplashMessage1("");
				
				// only change the host when the local change succeeded and we are not on training
				if (!anythingLocalFailed && !onTraining && (numVatRateChangesBefore - numVatRateChangesAfter) > 0) {
					Connection connMaster = null;
					stmt = null;
					// connect to master database
					try {
						// add the extension of file to connect (if not available)
						if (!remoteFile.toLowerCase().endsWith(".fdb"))
							remoteFile = remoteFile + ".fdb";
						connMaster = BOFrame.connectToMasterDb(cred, config, remoteFile);

						stmt = connMaster.createStatement();
						ResultSet rs = stmt
								.executeQuery("select count(1) from domain_data where domain_type_domain_id = 7 and domain_id in (1061, 100071) and domain_value = 17.5");
						if(rs.next()) {
							numHostVatRateChangesBefore = rs.getInt(1);
						}
						
						// The host is counted on its own, so a host whose rows already hold 20 is
						// left untouched.
						if(numHostVatRateChangesBefore > 0) {
							splash.setSplashMessage1("Changing host Standard VAT Rate to 20%");
							
							// change the host standard VAT rate from 17.5 to 20
							stmt.executeUpdate("update domain_data set domain_value = 20 where domain_type_domain_id = 7 and domain_id in (1061, 100071) and domain_value = 17.5");
							connMaster.commit();	
						}
						
					} catch (Exception ee) {
						// Host failures are printed to standard error instead of the error log,
						// and only the host transaction is rolled back; the local change stays
						// committed.
						ee.printStackTrace();
						try {
							if (connMaster != null)
								connMaster.rollback();
						} catch (Exception e) {
						}
					} finally {
						try {
							stmt.close();
						} catch (Exception e1) {
						}

						try {
							if (connMaster != null)
								connMaster.close();
						} catch (Exception e1) {
						}
					}

				}
				
				splash.setSplashMessage1("");
			}
		} catch (Exception ee) {
			// Failures before the local block, such as reading the configuration or parsing the
			// bounds, are logged and end the method quietly.
			ExceptionManager.writeToErrorLog(ee);
		}
	}

}
