/*
 * Runs a stock import from an in-memory text block through StockImporter on the company database.
 * Initialise resolves the import service's site and till, runs the generator and trigger check
 * once unless testOnly, and switches the persistence manager to a non-auto-commit IRWEBSERVICE
 * connection. Run builds a new importer, wires a progress listener and settings, feeds it the
 * data, and always copies the importer's log into outputString.
 */
package co.obvanex.model.webservice;

import co.obvanex.model.website.flightdeck.FlightDeckUtils;
import co.obvanex.persistence.utils.StockImporter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.StringReader;
import java.sql.Connection;
import java.text.SimpleDateFormat;

public class WMIImportProducts extends WebserviceModelImplementation {

	String stockImportData = null;
	boolean testOnly = false;
	/**
	 * Passed to the importer in run; change it before run for it to take effect.
	 */
	int gapToStopLookingForConsecutiveAltMedia = 3;
	/**
	 * Created by run; stays null until run has been called.
	 */
	StockImporter si;
	
	
	public WMIImportProducts(String companyName, String stockImportData, boolean testOnly) throws Exception {

		try {
			this.companyName = companyName;
			this.stockImportData = stockImportData;
			this.testOnly = testOnly;
			setupPM(companyName);

		} catch (Exception ee) {
			teardownPM();
			throw ee;
		}
	}
	
	@Override
	public boolean initialise() throws Exception {

		boolean debug=true;
		
		boolean success = setSiteAndTillForService(WEBSERVICE_KEY_IMPORT_SERVICE);
		if (success && !hasRunGeneratorCheck() && !testOnly) {
			System.out.println("Running generator and trigger check start.");
			success = runGeneratorandTriggerCheck(pm, siteId, tillId, false, false);
			System.out.println("Running generator and trigger check complete.");
		}
		
		if (debug) System.out.println("closing initial connection");
		// The initial connection is closed because all import work must go through the
		// IRWEBSERVICE connection set below.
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
		// Auto-commit is off, so the importer's own commits decide what persists.
		conn.setAutoCommit(false);
		pm.setConnection(conn);				

		if (debug) System.out.println("opening new IRWEBSERVICE connection comlete.");
		
		// The connection is switched even when success is false; run checks this flag.
		setInitialised(success);

		if (debug) System.out.println("WMIImportProducts complete.");
		
		return success;
	}
	
	@Override
	public void run() throws Exception {
		boolean debug = true;
		if (!isInitialised()) throw new Exception("Service has not successfully initialised. Exiting.");
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		if (debug) System.out.println("WMIImportProducts run 10");
		
		si = new StockImporter();
		
		if (debug) System.out.println("WMIImportProducts run 20");
		
		try { // catch error in import, but still append string writer buffer
			
			PropertyChangeListener pcl = new PropertyChangeListener() {
	
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					// Each property change from the importer prints a timestamped count of rows it
					// has committed so far.
					int rowsProcessed = ((StockImporter) evt.getSource()).getCommittedProcessedCount();
					System.out.println(sdf.format(System.currentTimeMillis()) + " rowsProcessed: " + rowsProcessed +" rows processed");
				}
				
			};

			if (debug) System.out.println("WMIImportProducts run 30");
			
			si.setPcl(pcl);
			
			if (debug) System.out.println("WMIImportProducts run 40");
			
			si.setFromImportWebservice(true);
			
			if (debug) System.out.println("WMIImportProducts run 50");
			
			si.setGapToStopLookingForConsecutiveAltMedia(getGapToStopLookingForConsecutiveAltMedia());
	
			if (debug) System.out.println("WMIImportProducts run 60");
			
			// The import text is held in memory and read line by line through a StringReader.
			BufferedReader in = new BufferedReader(new StringReader(stockImportData));
			
			if (debug) System.out.println("WMIImportProducts run 70");
	
			System.out.println(sdf.format(System.currentTimeMillis()) + " rowsProcessed: 0 rows processed");
			
			if (debug) System.out.println("WMIImportProducts run 80");
			
			si.importStock(pm, in, null);
	
		} catch (Exception ee){
			throw ee;
		} finally {
			// The importer's log is copied to outputString even when the import throws, so the
			// caller still sees the progress up to the failure.
			if (si!=null && si.getStringWriter()!=null) outputString.append(si.getStringWriter().getBuffer());
			si.closeStringWriter();
		}
		
		System.out.println("Completed.");
	}

	public int getGapToStopLookingForConsecutiveAltMedia() {
		return gapToStopLookingForConsecutiveAltMedia;
	}

	public void setGapToStopLookingForConsecutiveAltMedia(
			int gapToStopLookingForConsecutiveAltMedia) {
		this.gapToStopLookingForConsecutiveAltMedia = gapToStopLookingForConsecutiveAltMedia;
	}

	/**
	 * Returns the importer from the last run, or null if run has not been called.
	 */
	public StockImporter getStockImporter() {
		return si;
	}	
	

	
	
	
	
}
