package co.obvanex.model.webservice;

import java.io.File;

/**
 * The WMI services as operations of the web services host (Axis2, WEB-INF/services/WMIService):
 * each call starts its service as website/test/PingServices does (constructor, initialise, run,
 * teardownPM) on the company's host database and answers the service's output.
 */
public class WMIService {

	public String importCustomerOrders(String companyName, String fileName, String firstColumnHeader, boolean testOnly) throws Exception {
		return start(new WMIImportCustomerOrders(companyName, new File(fileName), firstColumnHeader, testOnly));
	}

	public String importProducts(String companyName, String stockImportData, boolean testOnly) throws Exception {
		return start(new WMIImportProducts(companyName, stockImportData, testOnly));
	}

	public String importVouchers(String companyName, String fileName, String firstColumnHeader, boolean testOnly) throws Exception {
		return start(new WMIImportVouchers(companyName, new File(fileName), firstColumnHeader, testOnly));
	}

	public String uploadToWebsite(String companyName, int websiteId, boolean fullUpload) throws Exception {
		return start(new WMIUploadToWebsite(companyName, websiteId, fullUpload));
	}

	private static String start(WebserviceModelImplementation wmiservice) throws Exception {
		try {
			wmiservice.initialise();
			wmiservice.run();
			return wmiservice.getOutputString().toString();
		} finally {
			wmiservice.teardownPM();
		}
	}
}
