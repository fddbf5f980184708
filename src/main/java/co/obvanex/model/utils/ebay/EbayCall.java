/*
 * Gives subclasses an eBay SDK ApiContext whose developer, application and certificate ids and
 * server URL are set in the constructor. The ids come from public static fields chosen once, at
 * class load, by whether the working directory path contains DEV_FOLDER. If ic.ini has a
 * UseEbaySandbox entry, each constructor overwrites those statics with the sandbox constants,
 * which also changes what any later reader of them sees.
 */
package co.obvanex.model.utils.ebay;

import co.obvanex.interconnect.ReportsScheduler;
import co.obvanex.model.utils.ExceptionManager;

import com.ebay.sdk.ApiAccount;
import com.ebay.sdk.ApiContext;
import com.ebay.sdk.ApiCredential;
import com.ebay.soap.eBLBaseComponents.SiteCodeType;

import java.io.File;
import java.util.Properties;

/**
 * This is an abstract class that handles a generic Ebay call.
 * It's entire purpose is to configure the apiContext properly.
 * Extend this class and use getApiContext()
 * to make Ebay API calls.
 *
 */
public abstract class EbayCall {


    // Default parameters for the Ebay sandbox.
        public static final String SANDBOX_DEV_ID    = "YOUR_EBAY_DEV_ID";
        public static final String SANDBOX_APP_ID    = "YOUR_EBAY_SANDBOX_APP_ID";
        public static final String SANDBOX_CERT_ID   = "YOUR_EBAY_SANDBOX_CERT_ID";

        public static final SiteCodeType SANDBOX_SITE_CODE = SiteCodeType.UK;
        public static final String SANDBOX_URL       = "https://api.sandbox.ebay.com/wsapi";

        public static final String SANDBOX_TOKEN     = "YOUR_EBAY_SANDBOX_TOKEN";


    // Parameters in use; the sandbox ones when running from the development folder.
        public static final String DEV_FOLDER = "worksZpace";
        /**
         * new File("path") is relative, so getAbsolutePath resolves it against the process's
         * working directory, and only that directory's path decides the branch.
         */
        public static String DEV_ID   = 
			new File("path").getAbsolutePath().indexOf(DEV_FOLDER) > -1 ? "YOUR_EBAY_DEV_ID" : "YOUR_EBAY_DEV_ID";
        public static String APP_ID   = 
			new File("path").getAbsolutePath().indexOf(DEV_FOLDER) > -1 ? "YOUR_EBAY_SANDBOX_APP_ID" : "YOUR_EBAY_APP_ID";
        public static String CERT_ID  = 
			new File("path").getAbsolutePath().indexOf(DEV_FOLDER) > -1 ? "YOUR_EBAY_SANDBOX_CERT_ID" : "YOUR_EBAY_CERT_ID";
        public static SiteCodeType SITE_CODE  = 
			new File("path").getAbsolutePath().indexOf(DEV_FOLDER) > -1 ? SANDBOX_SITE_CODE : SiteCodeType.UK;
        public static String URL      = 
			new File("path").getAbsolutePath().indexOf(DEV_FOLDER) > -1 ? SANDBOX_URL : "https://api.ebay.com/wsapi";

    private ApiContext apiContext = new ApiContext();

    public EbayCall() {

        // Assigns the shared statics rather than locals, so after one sandbox-mode construction
        // they keep the sandbox values for the rest of the run.
        if (isUseSandboxMode()) {
            DEV_ID   = SANDBOX_DEV_ID;
            APP_ID   = SANDBOX_APP_ID;
            CERT_ID  = SANDBOX_CERT_ID;
            SITE_CODE = SANDBOX_SITE_CODE;
            URL      = SANDBOX_URL;
        }

        ApiCredential cred = apiContext.getApiCredential();
        ApiAccount apiAccount = cred.getApiAccount();
        apiAccount.setDeveloper(DEV_ID);
        apiAccount.setApplication(APP_ID);
        apiAccount.setCertificate(CERT_ID);

        // Called after the sandbox switch, so without an ic.ini override it falls back to the
        // possibly updated URL.
        apiContext.setApiServerUrl(getApiServerUrl());
    }

    public ApiContext getApiContext() {
        return this.apiContext;
    }


    /**
     * URL, unless EbayApiServerUrl in ic.ini names the server to call instead (one on this
     * machine).
     */
    public static String getApiServerUrl() {

        try {
            // ic.ini is read again on every call; any failure prints a trace and falls through to
            // URL.
            Properties iniFile = ReportsScheduler.readIniFile("ic.ini");

            if (iniFile.getProperty("EbayApiServerUrl") != null) {
                return iniFile.getProperty("EbayApiServerUrl").trim();
            }
        } catch( Exception ee ) {
            ee.printStackTrace();
        }

        return URL;
    }


    public static boolean isUseSandboxMode() {

        try {
            Properties iniFile = null;

            iniFile = ReportsScheduler.readIniFile("ic.ini");

            // Only the presence of the key matters, so any value, even false, turns sandbox mode
            // on; each positive call writes a line to the error log.
            if (iniFile != null && iniFile.getProperty("UseEbaySandbox") != null) {
                ExceptionManager.writeToErrorLog("EbayCall test mode found in ic.ini environment element, setting ebay to use sandbox mode.");
                return true;
            }
        } catch( Exception ee ) {
            ee.printStackTrace();
        }

        return false;
    }
}
