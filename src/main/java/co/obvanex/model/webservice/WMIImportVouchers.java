/*
 * Inserts or updates gift vouchers from a comma-separated file in the company database. Initialise
 * resolves the import service's site and till, runs the generator and trigger check once unless
 * testOnly, and moves the persistence manager to a non-auto-commit IRWEBSERVICE connection. Run
 * reads every row, then, per row, looks the voucher key up and either updates its expiry and value
 * or inserts a new voucher, committing or rolling back each row on its own.
 */
package co.obvanex.model.webservice;

import co.obvanex.model.utils.helpers.FileHelper;
import co.obvanex.model.website.flightdeck.FlightDeckUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

public class WMIImportVouchers extends WebserviceModelImplementation {

	/**
	 * Read with "," as the delimiter, one hashtable per row keyed by headers such as Voucher_Code,
	 * Expiry_Date and Current_Value.
	 */
	File voucherImportFile  = null;
	boolean testOnly = false;
	String firstColumnHeader = null;
	
	public WMIImportVouchers(String companyName, File voucherImportFile, String firstColumnHeader, boolean testOnly) throws Exception {

		try {
			this.companyName = companyName;
			this.voucherImportFile = voucherImportFile;
			this.firstColumnHeader = firstColumnHeader;
			this.testOnly = testOnly;
			setupPM(companyName);

		} catch (Exception ee) {
			teardownPM();
			throw ee;
		}
	}

	/**
	 * Sets up the import service's site and till and swaps in an IRWEBSERVICE connection; run
	 * refuses to start unless this returned true.
	 */
	@Override
	public boolean initialise() throws Exception {
		
		boolean debug=false;
		boolean success = setSiteAndTillForService(WEBSERVICE_KEY_IMPORT_SERVICE);
		if (success && !hasRunGeneratorCheck() && !testOnly) {
			System.out.println("Running generator and trigger check start.");
			success = runGeneratorandTriggerCheck(pm, siteId, tillId, false, false);
			System.out.println("Running generator and trigger check complete.");
		}

		if (debug) System.out.println("closing initial connection");
		pm.getConnection().close();
		if (debug) System.out.println("opeing new IRWEBSERVICE connection start");

		Connection conn = null;
		try {
			conn = FlightDeckUtils.getConnection(companyName, false, "IRWEBSERVICE");
		} catch (Exception ee) {
			if ((ee.getMessage()+"").indexOf("name and password are not defined")>-1 ) {
				throw new Exception("The IR webservice host FB database needs a user added called IRWEBSERVICE with the same password as SYSDBA. New trigger rules will then be applied that only run when this user is logged in. This allows the host database to receive data that is then synchronised.");
			}
			throw ee;
		}
		// Auto-commit is off so each voucher row can be committed or rolled back by itself in run.
		conn.setAutoCommit(false);
		pm.setConnection(conn);

		if (debug) System.out.println("opening new IRWEBSERVICE connection comlete.");

		setInitialised(success);
		
		if (debug) System.out.println("WMIPImportProducts complete.");
		
		return success;
	}

	@Override
	public void run() throws Exception {
		if (!isInitialised()) throw new Exception("Service has not successfully initialised. Exiting.");
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		
		PreparedStatement pstmt1 = null;
		PreparedStatement pstmt2 = null;
		PreparedStatement pstmt3 = null;
				
		try {
			// The three statements are prepared once and reused for every row, then closed in the
			// finally block.
			pstmt1 = pm.getConnection().prepareStatement("select 1 from voucher where voucher_key = ? ");
			pstmt2 = pm.getConnection().prepareStatement("update voucher set expiry_date = ?, amount_def_currency = ? where voucher_key = ?");
			pstmt3 = pm.getConnection().prepareStatement("insert into voucher (voucher_key, expiry_date, amount_def_currency) values (?,?,?)");
			ArrayList<Hashtable<String, String>> vouchers = FileHelper.readTextFileToHashtableArray(voucherImportFile, firstColumnHeader, ",");
			
			int startSize = vouchers.size();
			int cnt = 0;
			
			System.out.println("Found " + startSize+ " rows to process.");
			
			System.out.println(vouchers);
			
			for (Hashtable<String, String> ht : vouchers) {
				try { //seperate process, so if one message errors, then this still continures.
					String voucherKey = getStringValue(ht, "Voucher_Code");
					// Expiry must be dd/MM/yyyy, e.g. "31/12/2025"; any other form throws, and the
					// row is rolled back and skipped.
					Date expiryDate = new SimpleDateFormat("dd/MM/yyyy").parse(getStringValue(ht, "Expiry_Date"));
					Float value = getFloatValue(ht, "Current_Value");
					System.out.println("Processing "+(++cnt)+" of "+startSize + ": voucherKey: "+voucherKey+"   expiryDate: "+expiryDate+"    value: "+value);
					pstmt1.setString(1, voucherKey);
					ResultSet rs = pstmt1.executeQuery();
					// Only whether a row exists matters, so the result set is closed right after
					// the first next call.
					boolean rowExists = rs.next();
					rs.close();
					
					// An existing key has its expiry and amount overwritten; a new key is inserted
					// with the same two values.
					if (rowExists) {
						pstmt2.setDate(1, new java.sql.Date(expiryDate.getTime()));
						pstmt2.setFloat(2, value);
						pstmt2.setString(3, voucherKey);
						pstmt2.executeUpdate();
						System.out.println("     updated.");
					}else {
						pstmt3.setString(1, voucherKey);
						pstmt3.setDate(2, new java.sql.Date(expiryDate.getTime()));
						pstmt3.setFloat(3, value);
						pstmt3.executeUpdate();
						System.out.println("     inserted.");
					}				
					
					// Committing per row keeps earlier vouchers stored if a later row fails.
					pm.getConnection().commit();
				} catch (Exception ere ) {
					ere.printStackTrace();
					// Undoes only the failing row's uncommitted change; the loop then moves on to
					// the next voucher.
					pm.getConnection().rollback();
				}
			}
	
		} catch (Exception ee) {
			throw ee;
		} finally {
			// Each close is guarded separately so a failure closing one statement does not stop
			// the others closing.
			if (pstmt1!=null) try{pstmt1.close();}catch(Exception e2){}
			if (pstmt2!=null) try{pstmt2.close();}catch(Exception e2){}
			if (pstmt3!=null) try{pstmt3.close();}catch(Exception e2){}
		}
		
		System.out.println("Completed.");
	}	
	

	
	
	
	
}
