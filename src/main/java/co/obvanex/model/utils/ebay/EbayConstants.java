/*
 * Holds eBay credentials, hosts and site settings as paired sandbox and production constants, plus
 * static helpers that set request headers, wrap XML request bodies and build image renderer URLs.
 * In addeBayAPIHeaders the isTest flag picks one value from each pair. The two XML helpers bracket
 * a request body, with the header first and the footer last.
 */
package co.obvanex.model.utils.ebay;

import co.obvanex.persistence.PersistenceManager;

import javax.net.ssl.HttpsURLConnection;

/**
 * This class contains the constants and utility methods needed to access the Ebay Services.
 */
public class EbayConstants {

    public static final String SANDBOX_TOKEN              = "YOUR_EBAY_SANDBOX_TOKEN";
    
    public static final String SANDBOX_DEVELOPER_ID       = "YOUR_EBAY_DEV_ID";
    public static final String SANDBOX_APPLICATION_ID     = "YOUR_EBAY_APP_ID";
    public static final String SANDBOX_CERTIFICATE_ID     = "YOUR_EBAY_CERT_ID";
    public static final String SANDBOX_RUNAME             = "YOUR_EBAY_SANDBOX_RUNAME";

    public static final String DEVELOPER_ID               = "YOUR_EBAY_DEV_ID";
    public static final String APPLICATION_ID             = "YOUR_EBAY_APP_ID";
    public static final String CERTIFICATE_ID             = "YOUR_EBAY_CERT_ID";
    public static final String RUNAME                     = "YOUR_EBAY_RUNAME";

    public static final String SANDBOX_API_HOST           = "https://api.sandbox.ebay.com/ws/api.dll";
    public static final String SANDBOX_AUTH_SIGN_IN_PAGE  = "https://signin.sandbox.ebay.com/ws/eBayISAPI.dll?SignIn";
    public static final String SANDBOX_COUNTRY_CODE       = "US";
    public  static final int    SANDBOX_SITE_ID            = 0;
    public  static final int    SANDBOX_COUNTRY_CURRENCY_ID= 1;

    public static final String API_HOST                   = "https://api.ebay.com/ws/api.dll";
    public static final String AUTH_SIGN_IN_PAGE          = "https://signin.ebay.com/ws/eBayISAPI.dll?SignIn";
    public static final String COUNTRY_CODE               = "UK";
    public  static final int    SITE_ID                    = 3;
    public  static final int    COUNTRY_CURRENCY_ID        = 3;

    /**
     * Sent as the X-EBAY-API-COMPATIBILITY-LEVEL header in both sandbox and production.
     */
    public static final String COMPATIBILITY_LEVEL        = "377";

    public static final int TEST_CATEGORY_ID                = 14111;

    /**
     * Each header takes the sandbox or production value according to isTest, and the session
     * certificate joins the developer, application and certificate ids with semicolons.
     * strServerSite is sent as the detail-level header. addRequestProperty adds rather than
     * replaces, so call this once per connection and before it connects.
     */
    public static void addeBayAPIHeaders(HttpsURLConnection conn, String eBayApiCall, String strServerSite, boolean isTest) {

        conn.addRequestProperty("X-EBAY-API-SESSION-CERTIFICATE", (isTest ? SANDBOX_DEVELOPER_ID     : DEVELOPER_ID) + ";" +
                                                                  (isTest ? SANDBOX_APPLICATION_ID   : APPLICATION_ID) + ";" +
                                                                  (isTest ? SANDBOX_CERTIFICATE_ID   : CERTIFICATE_ID));
        conn.addRequestProperty("X-EBAY-API-COMPATIBILITY-LEVEL", COMPATIBILITY_LEVEL);
        conn.addRequestProperty("X-EBAY-API-DEV-NAME",            (isTest ? SANDBOX_DEVELOPER_ID   : DEVELOPER_ID));
        conn.addRequestProperty("X-EBAY-API-APP-NAME",            (isTest ? SANDBOX_APPLICATION_ID : APPLICATION_ID));
        conn.addRequestProperty("X-EBAY-API-CERT-NAME",           (isTest ? SANDBOX_CERTIFICATE_ID : CERTIFICATE_ID));
        conn.addRequestProperty("X-EBAY-API-CALL-NAME",           eBayApiCall);
        // The int site id becomes a decimal string, so isTest true sends "0".
        conn.addRequestProperty("X-EBAY-API-SITEID",              String.valueOf((isTest ? SANDBOX_SITE_ID : SITE_ID)));
        conn.addRequestProperty("X-EBAY-API-DETAIL-LEVEL",        strServerSite);
        conn.addRequestProperty("Content-Type",                   "text/xml");
    }

    public static String getRequestXMLHeader(String inOptionalToken) {
        // Lines end in CRLF; with a null token the result is just the XML declaration and the
        // opening request tag.
        String retVal = "<?xml version='1.0' encoding='utf-8'?>\r\n<request>\r\n";

        if (inOptionalToken != null) {
            // The token is inserted as is, with no XML escaping.
            retVal += "<RequestToken>" + inOptionalToken + "</RequestToken>\r\n";
        }
        return retVal;
    }

    public static String getRequestXMLFooter() {
        // Closes the element that getRequestXMLHeader opens, so it goes after the body.
        return "</request>\r\n";
    }



    public static String getImageThumbRendererURL(PersistenceManager pm, int id) {
        // The configured host is prefixed with no separator added: id 42 gives the host followed
        // by remoteThumbRenderer.jsp?id=42, so the host option must already end with its path
        // separator.
        return pm.getSystemOption().getEbayHostServer() + "remoteThumbRenderer.jsp?id=" + id;
    }

    public static String getImageRendererURL(PersistenceManager pm, int id) {
        return pm.getSystemOption().getEbayHostServer() + "remoteRenderer.jsp?id=" + id;
    }

}
