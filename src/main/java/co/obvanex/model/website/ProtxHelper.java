/*
 * Builds, sends and interprets card-payment requests for the SagePay gateway and checks PayPal
 * payment notifications, all through static methods whose only shared state is the DEBUG flag.
 * Request fields are gathered from the servlet request, the user session and its basket into a
 * flat string map, either by convertToSagePayParams or by registerServerTransaction. requestPost
 * URL-encodes that map through formatData, posts it, and parses the name=value reply lines back
 * into a map. processPostResponse turns the reply's Status into shopper-facing text and flags, and
 * sendPayment and send3DAuthPayment use these to choose between an error e-mail, 3D Secure
 * redirect data and the session's actionNotification. A 3D Secure payment therefore takes two
 * calls: sendPayment returns ACSURL, PaReq, MD and a termURL, and send3DAuthPayment later posts
 * the MD and PaRes that come back.
 */
package co.obvanex.model.website;

import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.Security;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.model.website.error.ErrorPageServlet;
import co.obvanex.model.website.page.model.QuickPayPageModel;
import co.obvanex.model.website.payment.PaymentProviderProtx;
import co.obvanex.model.website.utils.Logger;
import co.obvanex.persistence.Currency;
import co.obvanex.persistence.Customer;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.TransactionInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ProtxHelper {

	/**
	 * Public and static, so any caller can change it at runtime; while it is true the payment
	 * methods write each numbered step and the values involved to the website log.
	 */
	public static boolean DEBUG = true; // switch on

	/**
	 * Lists every entry with its key, by delegating with detailOnly set to false.
	 */
	public static String displayAssociativeArray(Map data) {
		return displayAssociativeArray(data,false);
	}

	// print associative array: key: value
	public static String displayAssociativeArray(Map data, boolean detailOnly) {
		// Keys must be Strings and values Strings or null, or the casts throw ClassCastException;
		// a null value prints as "null". Each entry ends with an HTML line break, so the text
		// suits HTML pages and logs. With detailOnly set, every key other than StatusDetail (any
		// case) is skipped and the value is printed without its key, so {Status=OK,
		// StatusDetail=Done} gives "Done<br/>". Entries follow the map's own iteration order.
		StringBuffer result = new StringBuffer();
		// iterate through array
		Iterator i = data.keySet().iterator();
		while (i.hasNext()) {
			// key
			String key = (String)i.next();
			// in detailOnly mode print only detail
			if (detailOnly && !key.equalsIgnoreCase("StatusDetail")) continue;
			// in normal mode print key
			if (!detailOnly) result.append(key + ": ");
			// and value
			result.append((String)data.get(key) + "<br/>");
		}
		// return result
		return result.toString();
	}

	// send contents off to Sage Pay as associative array
	// and read response into Map
	public static Map requestPost(String urlString, Map postData) throws MalformedURLException, IOException {
		// Passes -1 for both timeouts, which requestPost reads as leaving the connection's
		// defaults in place, and keeps certificate checking on.
		return requestPost(urlString, postData,-1,-1);
	}

	public static Map requestPost(String urlString, Map postData,int connectTimeout,int readTimeout) throws MalformedURLException, IOException {
		// Passes false for allowUntrustedConnections, so the connection keeps normal certificate
		// validation.
		return requestPost(urlString, postData,connectTimeout,readTimeout,false);
	}

	/**
	 * Posts postData as a form body and returns the reply as a map from the text before the first
	 * '=' on each line to the text after it. Lines without '=' are dropped, and a repeated key
	 * keeps its last value. The split is limited to two parts, so a reply line "StatusDetail=a=b"
	 * becomes StatusDetail -> "a=b". Connection and I/O failures are not caught here and reach the
	 * caller as IOException.
	 */
	public static Map requestPost(String urlString, Map postData,int connectTimeout,int readTimeout,boolean allowUntrustedConnections) throws MalformedURLException, IOException {
		// create a trust manager that does not validate certificate chains
		SSLSocketFactory untrustedSocketFactory = null;
		// When the flag is set, a trust manager that accepts every certificate chain is built and
		// later installed on this one connection only, leaving the JVM's default socket factory
		// untouched.
		if (allowUntrustedConnections) {
			TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
				public java.security.cert.X509Certificate[] getAcceptedIssuers() {
					return null;
				}
				public void checkClientTrusted( X509Certificate[] certs, String authType ) {
				}
				public void checkServerTrusted( X509Certificate[] certs, String authType ) {
				}
			} };
			// build the all-trusting socket factory for this connection only
			try {
				// If the SSL context cannot be built, the empty catch leaves
				// untrustedSocketFactory null, and the connection below then goes ahead with
				// normal certificate checking.
				SSLContext sc = SSLContext.getInstance( "SSL" );
				sc.init( null, trustAllCerts, new SecureRandom() );
				untrustedSocketFactory = sc.getSocketFactory();
			} catch (Exception e){}
		}
		// create connection
		URL url = new URL(urlString);
		URLConnection connection = url.openConnection();
		// The factory is applied only when the connection is HTTPS; for a plain http URL the flag
		// has no effect.
		if (untrustedSocketFactory != null && connection instanceof HttpsURLConnection) {
			((HttpsURLConnection)connection).setSSLSocketFactory(untrustedSocketFactory);
		}
		// Must be set before getOutputStream is called, because that call is what gives the
		// request a body and makes it a POST.
		connection.setDoOutput(true);
		// Negative values leave the defaults in place, while zero is passed through and means no
		// timeout at all for URLConnection.
		if (connectTimeout>-1) connection.setConnectTimeout(connectTimeout);
		if (readTimeout>-1) connection.setReadTimeout(readTimeout);
		// write POST data
		PrintWriter writer = new PrintWriter(connection.getOutputStream());
		// formatData has already percent-encoded the values, so the body text is written as it is.
		writer.print(formatData(postData));
		// Closing the writer flushes the body; it has to happen before getInputStream, otherwise
		// the reply would be read before the whole request was sent.
		writer.close();
		// and read response
		BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		Map result = new HashMap();
		String line;
		while ((line = reader.readLine()) != null) {
			String[] pair = line.split("=",2);
			if (pair.length==2) {
				result.put(pair[0], pair[1]);
			}
		}
		reader.close();
		return result;
	}

	// format data as URL encoded string
	public static String formatData(Map data) throws UnsupportedEncodingException {
		// Only the values are encoded as UTF-8, and keys are written raw. A null value is sent as
		// an empty value, so a map holding Vendor=null and Amount="1.50" produces
		// "Vendor=&Amount=1.50", in the map's own iteration order.
		StringBuffer result = new StringBuffer();
		// iterate through data
		Iterator i = data.keySet().iterator();
		while (i.hasNext()) {
			String key = (String)i.next();
			String encodedValue = "";
			// Only a null value is left empty; any other value must be a String or the cast throws
			// ClassCastException.
			if (data.containsKey(key) && data.get(key)!=null) encodedValue = URLEncoder.encode((String)data.get(key),"UTF-8");
			result.append(key + "=" + encodedValue);
			// The separator is added only when another key follows, so the result never ends with
			// '&', and an empty map gives an empty string.
			if (i.hasNext()) {
				result.append("&");
			}
		}
		return result.toString();
	}

	// add any optional parameters
	public static void addOptionalFields(Map source, Map target, Set fields) {
		// iterate through fields we would like to add
		Iterator i = fields.iterator();
		// source is read as a servlet parameter map of String arrays, and only the first value of
		// each field is used. A field that is absent from source makes the lookup return null, and
		// indexing it throws NullPointerException.
		while (i.hasNext()) {
			// check if the value is available
			String key = (String)i.next();
			String value = ((String[])source.get(key))[0];
			// and if it's not empty then add it
			if(!isEmpty(value)) target.put(key, value);
		}
	}

	// empty string?
	public static boolean isEmpty(String s) {
		// The literal text "null" in any case also counts as empty. This catches values built by
		// string concatenation with a null object, such as the row lookups followed by + "" in
		// registerServerTransaction.
		if(s==null || s.equals("") || s.equalsIgnoreCase("null")) return true;
		return false;
	}

	// truncate a value
	public static String truncate(String s, int max) {
		// Keeps exactly max characters, so truncate("Edinburgh Road", 9) gives "Edinburgh". A null
		// value, an empty string and "null" come back unchanged, as does any string of max
		// characters or fewer.
		if(!isEmpty(s) && s.length()>max) return s.substring(0, max);
		return s;
	}

	// get first word from status string (if we get additional information after the status message)
	public static String getFirstWord(String status) {
		// Input that counts as empty, including null, is returned as it is, so a missing Status
		// stays null and processPostResponse can detect it.
		if(isEmpty(status)) return status;
		// Splits at the first space only: "OK extra text" gives "OK", and a string with no space
		// comes back whole.
		String[] parts = status.split(" ",2);
		return parts[0];
	}

	// use MD5 algorithm to generate signature from input string
	public static String getMD5(String s) throws NoSuchAlgorithmException {
		// use MD5 algorithm
		MessageDigest md = MessageDigest.getInstance("MD5");
		// Makes the digest start from an empty state before the single digest call below.
		md.reset();

		// generate the digest from input string
		byte[] digest = md.digest(s.getBytes());
		StringBuffer result = new StringBuffer();

		// and convert it to hexadecimal
		for (int i=0;i<digest.length;i++) {
			// Each byte becomes two hex digits, high nibble first. The shift binds tighter than
			// the mask, so byte 0xAB (-85) shifts to -6, which masks to 0xA, and the low mask
			// gives 0xB; together they make "ab".
			result.append(Integer.toHexString(0xF & digest[i] >> 4));
			result.append(Integer.toHexString(0xF & digest[i]));
		}

		// MD5's 16 bytes always give 32 characters, upper-cased at this point, so the example byte
		// ends up as "AB".
		return result.toString().toUpperCase();
	}


	public static Map sendPayment(UserSession userSession, HttpServletRequest request, HttpServletResponse response,PrintWriter out, String targetURL, String vendor) throws IOException {
		// Passes noBasketClear as false; the value is handed on to actionNotification.
		return sendPayment(userSession,request,response,out,targetURL,vendor,false);
	}

	public static Map sendPayment(UserSession userSession, HttpServletRequest request, HttpServletResponse response,PrintWriter out, String targetURL, String vendor,boolean noBasketClear) throws IOException {
		// Passes isDeferredPayment as false, so the transaction is sent with TxType PAYMENT.
		return sendPayment(userSession,request,response,out,targetURL,vendor,noBasketClear,false);
	}

	/**
	 * Posts a direct card payment to targetURL and returns the map from processPostResponse, with
	 * cartId, amount, email and termURL added when 3D Secure is required. Every exception inside
	 * is logged and e-mailed instead of being thrown. The caller therefore gets an empty map if
	 * the failure came before the reply was processed, and a partly filled map if it came later.
	 */
	public static Map sendPayment(UserSession userSession, HttpServletRequest request, HttpServletResponse response,PrintWriter out, String targetURL, String vendor,boolean noBasketClear,boolean isDeferredPayment) throws IOException {
		Map results = new HashMap();


		String resultText = "FAIL"; // default to fail
		WebSite website = userSession.getWebSite();
		try {


			// ================================================================
			// get params

			// total order price
			float totalOrderAmount = 0;
			try {
				// With deposit payments on, the deposit total is charged; otherwise the order
				// total including VAT is cast to float. A NumberFormatException here falls back to
				// 0, which is later sent as Amount "0.00".
				totalOrderAmount = website.isAllowDepositPayments() ? userSession.getShoppingBasket().calculateBasketTotalWithDeposits() : (float)userSession.getShoppingBasket().getOrderTotalIncVAT();
			} catch(NumberFormatException nfe) {
				totalOrderAmount = 0;
			}

			// the unique cart id for this order
			int cartId = 0;
			try {
				// A missing or non-numeric cartId parameter makes parseInt throw, and the id
				// becomes 0, so VendorTxCode then starts with "0-".
				cartId = Integer.parseInt(request.getParameter("cartId"));
			} catch(NumberFormatException nfe) {
				cartId = 0;
			}

			// card type description (Visa, etc)
			String cardTypeDescription  = null;
			try {
				cardTypeDescription = request.getParameter("CardType");
			} catch(Exception nfe) {
				cardTypeDescription = null;
			}

			// ================================================================

			// customer's email
			String emailAddress = request.getParameter("email");

			// record this payment attempt
			int paymentAttempt = userSession.getShoppingBasket().getPaymentAttempt();
			// The attempt number read just before is the one recorded here and later joined to
			// cartId to form VendorTxCode; for example, cart 54 on attempt 3 gives "54-3".
			userSession.getShoppingBasket().recordPaymentAttempts(paymentAttempt,cartId,request.getParameter("CardType"));

			// basket description, ie: 2 items from <website name>
			String desc = userSession.getShoppingBasket().getTotalQuantity() + " item" + (userSession.getShoppingBasket().getTotalQuantity()==1?"":"s") + " from " + website.getWebsiteName();

			// map to sagepay
			Map postRequest = convertToSagePayParams(request, vendor, isDeferredPayment,
					desc, paymentAttempt, totalOrderAmount, cartId,
					cardTypeDescription);



			// -------------------------------------------------------------------------------------------
			// send payment to ProtX

			// request: send and get response
			if (DEBUG) website.writeToLog("------------------------------------- SENDING PAYMENT ------------------------------------");
			// detailOnly mode prints only a StatusDetail entry, and the outgoing request has none,
			// so this line logs the URL but no request fields.
			if (DEBUG) website.writeToLog("1: sendPayment - sending to URL: " + targetURL + " sending following request: " + ProtxHelper.displayAssociativeArray(postRequest,true));

			// Certificate checking is turned off for this call only when the website's
			// isAllowUntrustedConnections setting is on.
			Map postResponse = ProtxHelper.requestPost(targetURL,postRequest,-1,-1,userSession.getWebSite().isAllowUntrustedConnections());

			if (DEBUG) website.writeToLog("2: response received - " + ProtxHelper.displayAssociativeArray(postResponse));

			// all variables set here
			boolean actionPostPP = false;
			boolean sendCriticalEmail = false;

			// processPostResponse always puts resultText, fullText, actionPostPP, baseStatus and
			// criticalEmail in its map, so the casts and unboxing below never meet a missing key.
			results = ProtxHelper.processPostResponse(postResponse,  targetURL,
					postRequest, website);
			sendCriticalEmail = ((Boolean)results.get("criticalEmail")).booleanValue();
			String fullText = (String)results.get("fullText");
			resultText = (String)results.get("resultText");


			// ---------------------------------------------------------------------------------------
			// approved...
			boolean authorised = false;
			boolean accepted = false;


			// get txnId - this is the unique transaction id we want to reference this transaction by internally
			if (DEBUG) website.writeToLog("5: getting txnId (VPSTxId): " + postResponse.get("VPSTxId"));
			// Null if the reply has no VPSTxId; the value is handed to actionNotification as it
			// is.
			String txnId = (String)postResponse.get("VPSTxId");


			// check for error/success status
			if (!"OK".equals(resultText) &&  !"3DAUTH".equals(resultText)) {

				// Reached for every outcome other than a completed payment or a 3D Secure
				// challenge; in this branch resultText holds a message for the shopper, not a
				// status code.
				if (DEBUG) website.writeToLog("5: recording error when result !OK");
				if (DEBUG) {
					website.writeToLog(fullText);
				}

				// Only the catch-all branch of processPostResponse sets criticalEmail. An
				// unrecognised status therefore sends the critical message, while declines,
				// rejections, failures and a missing status send the simple e-mail.
				if (sendCriticalEmail) {
					ErrorPageServlet.sendCriticalMessage("Unknown SagePay Error on " + website.getWebSiteURL(), resultText, fullText,website.getWebSitePath());
				} else {
					ErrorPageServlet.sendSimpleEmail("SagePay Error on " + website.getWebSiteURL(), new StringBuffer(fullText));
				}

			} else {

				// payment accepted or awaiting 3D authentication
				authorised = true;
				// Both flags are also true for 3DAUTH, but actionNotification below runs only for
				// OK, because processPostResponse leaves actionPostPP false for 3DAUTH.
				accepted = true;


				// log referers for this site
				try {
					// The log file name is "referer" plus the referer with spaces turned into
					// hyphens, so a referer "Spring Sale" writes to "refererSpring-Sale.log". Each
					// line holds the cartId, the amount and the referer code.
					if (userSession.getReferer()!=null) { // we captured a referer

						String logName = "referer" + userSession.getReferer();
						logName = StringHelper.replace(logName," ","-");
						logName = logName + ".log";

						// write to a file.
						Logger.writeToInfoLog(logName, new StringBuffer(cartId + "," + totalOrderAmount + "," + userSession.getRefererCode()));
					}
				} catch (Exception ex) {
					// A failure here is only written to the site log, so it cannot abort a payment
					// that has already been accepted.
					website.writeToLog(ex);
				}


			}



			// -----------------------------------------------------------------------------------
			// 3DAUTH PAYMENT
			// switch to 3d authorisation mode using ACS and return to display site to consumer..
			if("3DAUTH".equals(resultText)) {

				// These entries join the ACSURL, PaReq and MD that processPostResponse copied from
				// the reply. Together they give the caller the issuer address, the data to post
				// there and the return address.
				if (DEBUG) website.writeToLog("6: result is 3DAUTH - processing 3DAUTH response");

				// transaction id
				if (DEBUG) website.writeToLog("adding cartId: " + cartId);
				// cartId is boxed into the map as an Integer, and the amount on the next step as a
				// Float.
				results.put("cartId",cartId);

				// total order value
				if (DEBUG) website.writeToLog("adding amount: " + totalOrderAmount);
				results.put("amount", totalOrderAmount);

				// source of the order and it's amount
				if (DEBUG) website.writeToLog("adding emailAddress: " + emailAddress);
				results.put("email", emailAddress);


				// store card details on the session for the 3D auth callback
				if (DEBUG) website.writeToLog("adding cardHolder to session: " + request.getParameter("CardHolder"));
				// The card fields are kept on the HTTP session under these attribute names.
				// send3DAuthPayment reads none of them, because it posts only MD and PaRes from
				// its own request.
				request.getSession().setAttribute("cardHolder", request.getParameter("CardHolder"));
				if (DEBUG) website.writeToLog("adding CV2 to session");
				request.getSession().setAttribute("CV2", request.getParameter("CV2"));
				if (DEBUG) website.writeToLog("adding issueNumber to session" + request.getParameter("IssueNmuber"));
				request.getSession().setAttribute("issueNumber", request.getParameter("IssueNumber"));
				if (DEBUG) website.writeToLog("adding cardType to session: " + request.getParameter("CardType"));
				request.getSession().setAttribute("cardType", request.getParameter("CardType"));
				if (DEBUG) website.writeToLog("adding cardNumber to session");
				request.getSession().setAttribute("cardNumber", request.getParameter("CardNumber"));
				if (DEBUG) website.writeToLog("adding startDate to session: " + request.getParameter("StartDate"));
				request.getSession().setAttribute("startDate", request.getParameter("StartDate"));
				if (DEBUG) website.writeToLog("adding expiryDate to session: " + request.getParameter("ExpiryDate"));
				request.getSession().setAttribute("expiryDate", request.getParameter("ExpiryDate"));


				// continue to call URI
				String callbackURL = request.getRequestURL().toString();

				// add in parameters
				if (callbackURL.indexOf("?")>-1) {
					// getRequestURL leaves out the query string, so this branch is taken only if
					// the path itself contains '?'; usually '?' is appended.
					callbackURL += "&";
				} else {
					callbackURL += "?";
				}
				callbackURL += "email=" + emailAddress + "&cartId=" + cartId + "&amount=" + totalOrderAmount + "&auth=true&action=sendpayment";
				if (DEBUG) website.writeToLog("setting callbackURL: " + callbackURL);
				results.put("termURL", callbackURL);

			} else {
				// otherwise add payment attempt note

				try {
					// Runs for every reply that is not 3DAUTH, OK included, so each attempt leaves
					// a note with the status text and the HTML detail; a note that cannot be saved
					// is only logged.
					ShoppingBasket.addTransactionNote(userSession,"[INFO] SagePay returned status: " + resultText + "," + fullText, false);
				} catch (Exception e) {
					userSession.getWebSite().writeToLog(e);
				}

			}


			// ====================================================================
			// process post processing actions such as sending emails to shopkeeper

			actionPostPP = ((Boolean)results.get("actionPostPP")).booleanValue();
			// Only an OK reply sets this flag. The amount is passed as a BigDecimal built from the
			// float, so it carries the float's exact binary value; 12.1f, for example, becomes
			// 12.100000381469727, not 12.10.
			if (actionPostPP) {  // for 3DAUTH this is false at this point

				// action post provider must notify userSession i.e. sendmail, etc.
				if (DEBUG) website.writeToLog("calling userSession.actionNotification");

				// this is common to 3dauthnotification response
				userSession.actionNotification("protx", new BigDecimal(totalOrderAmount), new Integer(cartId), authorised, accepted, txnId, emailAddress, out, request, desc, resultText, false,cardTypeDescription,noBasketClear);
			}

		} catch (Exception ex) {
			// The e-mail is sent inside its own try, so a failure there, including a
			// NullPointerException when ex.getMessage() is null, cannot escape the method.
			userSession.getWebSite().writeToLog(ex);
			try { ErrorPageServlet.sendSimpleEmail("Error sending to SagePay on " + userSession.getWebSite().getWebSiteURL(), new StringBuffer(ex.getMessage())); } catch (Exception e) { }
		}

		if (DEBUG) website.writeToLog("----------------------------------- END OF SENDING PAYMENT ------------------------------");
		return results;
	}



	/**
	 * Registers a server transaction with SagePay; the response is awaited on the post pp page.
	 * Returns the SagePay URL to forward to, or null.
	 */
	public static String registerServerTransaction(UserSession userSession,HttpServletRequest request) {
		return registerServerTransaction(userSession,request,false);
	}

	/**
	 * Registers a server transaction. It builds the registration fields from the current page
	 * model, which must be a QuickPayPageModel or the cast throws ClassCastException. It then
	 * posts them, stores the returned VPSTxId and SecurityKey through
	 * TransactionInfo.saveSagePayKeys and returns NextURL. The result is null when the address
	 * lookup failed, there is no billing address, the post or the save throws, or the gateway does
	 * not answer OK.
	 */
	public static String registerServerTransaction(UserSession userSession,HttpServletRequest request,boolean debug) {

		debug = true;

		// --------------------------------------------------------------
		// return null if not logged in
		if (debug) userSession.getWebSite().writeToLog("ProtxHelper.registerServerTransaction: userSession.getLoggedInCustomerId(): " + 				userSession.getLoggedInCustomerId());
		// A customer id of zero or less means no one is logged in, so nothing is posted.
		if (userSession.getLoggedInCustomerId()<=0) return null;

		// string to return
		String forwardURL = null;

		// page model


		QuickPayPageModel pageModel = ((QuickPayPageModel)userSession.getWebController().getCurrentPageController().getPageModel());

		if (debug) userSession.getWebSite().writeToLog("ProtxHelper.registerServerTransaction: userSession.getLoggedInCustomerId(): " + userSession.getLoggedInCustomerId() + "  pageModel.isAddressLookupFailed(): " + pageModel.isAddressLookupFailed() + "     billingAddressId: " + userSession.getBillingAddressId());
		// we show address lookup error otherwise.. (but that's different)
		if (!pageModel.isAddressLookupFailed()) { // only if there is no address lookup problem
			// The rest of the method runs only inside these two checks, so forwardURL is returned
			// in two places: inside them, and after them when a check fails.
			if (userSession.getBillingAddressId()>0) { // only if we have a valid address we are not guest


		// ----------------------------------------------------------------------------------------------------------
		// PREFIX
		DecimalFormat df = new DecimalFormat("#0.00");


		// data we are passing to sagepay
		HashMap<String,String> paramMap = new HashMap<String,String>();
		// Every address value is looked up as this prefix followed by a fixed column name; with
		// prefix p, for example, the postcode comes from p + "post_code".
		String addressPrefix = pageModel.getAddressPrefix();


		// get delivery and billing address row tables
		// the guest pay doesn't have a delivery address, so fall back to billing
		Hashtable deliveryAddressRow = pageModel.getDeliveryAddressRow();
		Hashtable billingAddressRow = pageModel.getBillingAddressRow();
		// With no delivery row, both address blocks below are filled from the billing row.
		if (deliveryAddressRow==null) {
			deliveryAddressRow=billingAddressRow;
		}


		// description
		String basketDescription = getBasketDescription(userSession,pageModel);

		// total price
		double totalOrderAmount = pageModel.getTotalOrderAmount();

		// cart id comes from the shopping basket
		int cartId = userSession.getShoppingBasket().getTransactionId();

		// Deferred payments are registered with TxType DEFERRED instead of PAYMENT, and the
		// low-profile setting selects Profile LOW. The v3 setting picks protocol 3.00 over 2.23
		// and is also required for the AllowGiftAid and Website fields.
		boolean isDeferredPayment = userSession.getWebSite().isUseDeferredPayments();
		boolean lowProfile = userSession.getWebSite().getUseLowProfileSagePay();
		boolean isUseV3 = userSession.getWebSite().settings().isUseV3SagePay();
		String vendor = userSession.getCurrentPaymentProvider().getUserId();
		// Unlike convertToSagePayParams, this path sends the address from getRemoteHost as it is,
		// with no replacement for loopback addresses.
		String clientIp =request.getRemoteHost();
		// The gateway's notification for this transaction is addressed to postpp.jsp under this
		// site's base URL.
		String notificationURL = WebSite.getBaseURL(request) + "/postpp.jsp";

		// VendorTxCode
		int paymentAttempt = userSession.getShoppingBasket().getPaymentAttempt();
		// cartId, a hyphen and the attempt number, for example "54-3"; the same paymentAttempt is
		// later passed to saveSagePayKeys.
		String vendorTxCode = restrictLength(cartId + "-" + paymentAttempt,40);

		// currency
		String currencyAbbrev = userSession.getCurrencyAbbrev();
		Connection conn = null;
		try {
			conn =  userSession.getWebSite().getConnection();
			// The abbreviation is taken from index 2 of the details for currency 1 and replaces
			// the session's value. If the lookup fails, the session value stays. The connection is
			// released in both cases.
			currencyAbbrev = (String)Currency.getCurrencyDetails(conn,1).get(2);
		} catch (Exception e) {
			userSession.getWebSite().writeToLog(e);
		} finally {
			userSession.getWebSite().releaseConnection(conn);
		}


		// transaction parameters
		paramMap.put("Profile", lowProfile ? "LOW" : "NORMAL");
		paramMap.put("VPSProtocol", isUseV3 ? "3.00" : "2.23");
		paramMap.put("Vendor", restrictLength(vendor,15));
		paramMap.put("ClientIPAddress", clientIp);
		// Rounded half-even to two decimals and formatted with at least one digit before the
		// point, so 12.125 is sent as "12.12" and 0.5 as "0.50".
		paramMap.put("Amount", df.format( new BigDecimal(totalOrderAmount).setScale(2,BigDecimal.ROUND_HALF_EVEN)));
		paramMap.put("VendorTxCode", vendorTxCode);
		paramMap.put("TxType", isDeferredPayment?"DEFERRED":"PAYMENT");
		paramMap.put("Description",restrictLength(basketDescription,100));
		paramMap.put("NotificationURL", notificationURL);
		paramMap.put("Currency", currencyAbbrev);

		// v3 sage pay stuff
		if (userSession.getWebSite().isAllowGiftAid() && isUseV3)
			paramMap.put("AllowGiftAid", "1");
		// equals is called on the description setting, so it must not be null; a blank value means
		// no Website field is sent.
		if (!userSession.getWebSite().settings().getSagePayDesc().equals("") && isUseV3)
			paramMap.put("Website", userSession.getWebSite().settings().getSagePayDesc());
		if (debug) userSession.getWebSite().writeToLog("ProtxHelper.registerServerTransaction: isUseV3: " + isUseV3 + "  userSession.getWebSite().settings().getSagePayDesc(): " + userSession.getWebSite().settings().getSagePayDesc());



		// -----------------------------------------------------------------------------------
		// BILLING PARAMETERS
		Pair surnameFirstName = HTMLComponents.getSurnameFirstName(billingAddressRow.get(addressPrefix + "contact"),null,null);
		// The contact column is split into surname and first names. Each part is turned into text
		// with + "", so a null part becomes "null", which fillMandatoryIfBlank does not replace,
		// because it fills only null, empty or whitespace values.
		paramMap.put("BillingSurname", restrictLength(surnameFirstName.get(0) + "",20));
		paramMap.put("BillingFirstnames", restrictLength(surnameFirstName.get(1) + "",20));
		paramMap.put("BillingAddress1", restrictLength(billingAddressRow.get(addressPrefix + "address_line1") + "",100));
		paramMap.put("BillingAddress2", restrictLength(billingAddressRow.get(addressPrefix + "address_line2") + "",100));
		String billingCity = billingAddressRow.get(addressPrefix + "address_line3") + "";
		if (isEmpty(billingCity)) billingCity = billingAddressRow.get(addressPrefix + "county") + "";
		paramMap.put("BillingCity", restrictLength(billingCity,40));
		paramMap.put("BillingPostCode", restrictLength(billingAddressRow.get(addressPrefix + "post_code") + "",10));
		paramMap.put("BillingCountry", restrictLength(billingAddressRow.get(addressPrefix + "country") + "",2));
		// When the country is US, the state is always set to the fixed code AL.
		if (paramMap.get("BillingCountry")!=null && paramMap.get("BillingCountry").equals("US")) paramMap.put("BillingState", "AL");
		paramMap.put("BillingPhone", restrictLength(billingAddressRow.get(addressPrefix + "telephone") + "",20));

		// ensure manditory fields are not blank
		fillMandatoryIfBlank(paramMap,"BillingSurname","[unknown]");
		fillMandatoryIfBlank(paramMap,"BillingFirstnames","[unknown]");
		fillMandatoryIfBlank(paramMap,"BillingCity","[unknown]");


		// ----------------------------------------------------------------------------------------------
		// DELIVERY PARAMETERS
		surnameFirstName = HTMLComponents.getSurnameFirstName(deliveryAddressRow.get(addressPrefix + "contact"),null,null);
		// Uses the same mapping and limits as the billing block, read from the delivery row, which
		// is the billing row itself when there is no delivery row.
		paramMap.put("DeliverySurname", restrictLength(surnameFirstName.get(0) + "",20));
		paramMap.put("DeliveryFirstnames", restrictLength(surnameFirstName.get(1) + "",20));
		paramMap.put("DeliveryAddress1", restrictLength(deliveryAddressRow.get(addressPrefix + "address_line1") + "",100));
		paramMap.put("DeliveryAddress2", restrictLength(deliveryAddressRow.get(addressPrefix + "address_line2") + "",100));
		String deliveryCity = deliveryAddressRow.get(addressPrefix + "address_line3") + "";
		if (isEmpty(deliveryCity)) deliveryCity = deliveryAddressRow.get(addressPrefix + "county") + "";
		paramMap.put("DeliveryCity", restrictLength(deliveryCity,40));
		paramMap.put("DeliveryPostCode", restrictLength(deliveryAddressRow.get(addressPrefix + "post_code") + "",10));
		paramMap.put("DeliveryCountry", restrictLength(deliveryAddressRow.get(addressPrefix + "country") + "",2));
		if (paramMap.get("DeliveryCountry")!=null && paramMap.get("DeliveryCountry").equals("US")) paramMap.put("DeliveryState", "AL");
		paramMap.put("DeliveryPhone", restrictLength(deliveryAddressRow.get(addressPrefix + "telephone") + "",20));

		// ensure manditory fields are not blank
		fillMandatoryIfBlank(paramMap,"DeliverySurname","[unknown]");
		fillMandatoryIfBlank(paramMap,"DeliveryFirstnames","[unknown]");
		fillMandatoryIfBlank(paramMap,"DeliveryCity","[unknown]");


		// ----------------------------------------------------------------------------------
		// process

		try {

			// -------------------------------------------------------------------
			// call service
			String url = PaymentProviderProtx.getTargetURL(userSession.getWebSite().getTestMode().equals("100"));
			// getTargetURL receives true when test mode equals "100". With show-post mode on, the
			// post goes to a fixed test address instead.
			if (userSession.getWebSite().isShowPostMode()) url = "https://test.sagepay.com/showpost/showpost.asp";
			if (debug) userSession.getWebSite().writeToLog("registerServerTransaction.url: " + url);
			if (debug) userSession.getWebSite().writeToLog("registerServerTransaction.paramMap: " + paramMap);
			Map postResponse = null;
			try {
				postResponse = requestPost(url,paramMap,-1,-1,userSession.getWebSite().isAllowUntrustedConnections());
			} catch (Exception ee) {
				// Failures are logged here only in debug or when test mode is "100". They are then
				// rethrown to the outer catch, which logs them again and leaves forwardURL null.
				if (debug||userSession.getWebSite().getTestMode().equals("100")) {
					userSession.getWebSite().writeToLog("registerServerTransaction.postResponse error: ");
					userSession.getWebSite().writeToLog(ee);
				}
				throw ee;
			}
			if (debug) userSession.getWebSite().writeToLog("registerServerTransaction.postResponse: " + postResponse);


			// -------------------------------------------------------------------
			// process response
			String status = "";
			String statusDetail = "";
			// A missing Status or StatusDetail leaves an empty string, so any reply that lacks
			// Status=OK goes to the error branch.
			if (postResponse.containsKey("Status")) status = postResponse.get("Status") + "";
			if (postResponse.containsKey("StatusDetail")) statusDetail = postResponse.get("StatusDetail") + "";
			if (status!=null && status.equals("OK")) {

				String vpstxId = "";
				String securityKey = "";

				if (postResponse.containsKey("VPSTxId")) vpstxId = postResponse.get("VPSTxId") + "";
				if (postResponse.containsKey("SecurityKey")) securityKey = postResponse.get("SecurityKey") + "";

				// save the keys for postpp

				try {
					// Read from the same basket call as cartId, so the keys are stored against the
					// transaction this registration was for; the log line leaves the security key
					// out.
					int transactionId = userSession.getShoppingBasket().getTransactionId();
					String customerEmailAddress = userSession.getLoggedInCustomerEmailAddress();
					// The saved description gets the website name added, while the Description
					// posted to the gateway did not have it.
					basketDescription = basketDescription + " from " + userSession.getWebSite().getWebsiteName();
					userSession.getWebSite().writeToLog("ProtxHelper.registerTransaction: transactionId: " + transactionId + "  vpstxId: " + vpstxId + "   securityKey: [hidden]   cartId: " + cartId + "   customerEmailAddress: " + customerEmailAddress + "   basketDescription: " + basketDescription + "   basketTotal: " + totalOrderAmount);
					// The double total is saved as a float.
					TransactionInfo.saveSagePayKeys(userSession.getWebSite(), transactionId, vpstxId,securityKey, customerEmailAddress, basketDescription, new Double(totalOrderAmount).floatValue(), paymentAttempt);
				} catch (Exception e) {
					userSession.getWebSite().writeToLog(e);
					// Rethrowing jumps to the outer catch, which skips the NextURL step, so the
					// shopper is not sent on when the keys could not be saved.
					throw e;
				}

				// forward to the SagePay next URL
				if (postResponse.containsKey("NextURL")) forwardURL = postResponse.get("NextURL") + "";

			} else {
				// Error level 1 and the gateway's StatusDetail become the page's validation
				// message. The transaction note adds the VendorTxCode in brackets when it is not
				// blank.
				pageModel.setErrorLevel(1);
				pageModel.setValidationString(statusDetail);
				try {
					ShoppingBasket.addTransactionNote(userSession,"[INFO] SagePay returned status: " + status + "," + statusDetail + (vendorTxCode==null || vendorTxCode.trim().equals("") ? "" : " (" + vendorTxCode + ")"), false);
				} catch (Exception e) {
					userSession.getWebSite().writeToLog(e);
				}
			}


		} catch (Exception e) {
			userSession.getWebSite().writeToLog(e);
		}

		return forwardURL;

		}
		}

		// Reached only when one of the address checks failed, so forwardURL is still null.
		return forwardURL;
	}

	/**
	 * Sets col to fillValue when it is absent, null or only whitespace; a BillingCity of "  "
	 * becomes "[unknown]", while "Leeds" is kept.
	 */
	private static void fillMandatoryIfBlank(HashMap<String,String> paramMap,String col,String fillValue) {
		if (!paramMap.containsKey(col)) {
			paramMap.put(col, fillValue);
		} else {
			if (paramMap.get(col)==null || paramMap.get(col).trim().equals(""))
			{
				paramMap.remove(col);
				paramMap.put(col, fillValue);
			}
		}
	}

	/**
	 * Access domains above Customer.WEB_ACCESS_TYPE_NO_PRICES get the item count, the formatted
	 * final total and the optional "including delivery" and " and VAT" endings. Other domains get
	 * only the count, such as "1 item ordered" or "3 items ordered", with the plural chosen from
	 * getTotalQuantity.
	 */
	private static String getBasketDescription(UserSession userSession,QuickPayPageModel pageModel) {
		String basketDescription = "";
		if (userSession.getWebsiteAccessDomainId()>Customer.WEB_ACCESS_TYPE_NO_PRICES) { // add in the whole order details
			basketDescription = userSession.getShoppingBasket().getTotalQuantityString() + " item" + (userSession.getShoppingBasket().getTotalQuantity()==1?"":"s") +
			" ordered at a total order price of " + pageModel.getFinalTotalString() +  " " +
			((userSession.getWebSite().isShowDelivery()?"including delivery":"")) + (userSession.getWebSite().getWebsiteMode()==WebSite.MODE_TRADE?" and VAT":"");
		} else { // otherwise just the quantity
			basketDescription = userSession.getShoppingBasket().getTotalQuantityString() + " item" + (userSession.getShoppingBasket().getTotalQuantity()==1?"":"s") +
			" ordered";
		}
		return basketDescription;
	}

	// escape a value for use inside a double-quoted HTML attribute
	private static String escapeHtmlAttribute(Object value) {
		// Ampersands are replaced first so the entities added afterwards are not escaped twice;
		// a"b&c becomes a&quot;b&amp;c, and a null value becomes the text "null".
		return String.valueOf(value).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Method to return a string of form params as HTML
	 *
	 * NB: Keep in sync with convertToSagePayParamsAndSerialise
	 */
	public static String convertToSagePayParamsAsHtmlFormParams(UserSession userSession,HttpServletRequest request,String desc,int paymentAttempt) {
		// Uses the basket's getTotalAmount and transaction id, not the deposit total or the cartId
		// request parameter, and then renders each field from convertToSagePayParams as a hidden
		// input with an escaped value.
		String returnString = "";

		// details we need to extract the mappings from
		float totalOrderAmount = userSession.getShoppingBasket().getTotalAmount();
		int cartId = userSession.getShoppingBasket().getTransactionId();
		boolean isDeferredPayment = userSession.getWebSite().isUseDeferredPayments();
		String vendor = userSession.getCurrentPaymentProvider().getUserId();
		String cardTypeDescription  = "";


		// map to sagepay
		Map paramMap = convertToSagePayParams(request, vendor, isDeferredPayment,
				desc, paymentAttempt, totalOrderAmount, cartId,
				cardTypeDescription);

		// go through form parameter values and add in to html parameter list
		for (Object paramKey : paramMap.keySet()) {
			// Fields come out in the map's iteration order, not in the order
			// convertToSagePayParams added them.
			returnString = returnString + "<input type=hidden name=\"" + paramKey + "\" value=\"" + escapeHtmlAttribute(paramMap.get(paramKey)) + "\" />\n";
		}


		return returnString;
	}

	/**
	 * Method to return the form params serialised as name=value pairs joined by &amp;
	 *
	 * NB: Keep in sync with convertToSagePayParamsAsHtmlFormParams
	 */
	public static String convertToSagePayParamsAndSerialise(UserSession userSession,HttpServletRequest request,String desc,int paymentAttempt) {

		// Builds the same fields as name=value pairs joined by '&', with no URL encoding of the
		// values.
		String returnString = "";

		// details we need to extract the mappings from
		float totalOrderAmount = userSession.getShoppingBasket().getTotalAmount();
		int cartId = userSession.getShoppingBasket().getTransactionId();
		boolean isDeferredPayment = userSession.getWebSite().isUseDeferredPayments();
		String vendor = userSession.getCurrentPaymentProvider().getUserId();
		String cardTypeDescription  = "";


		// map to sagepay
		Map paramMap = convertToSagePayParams(request, vendor, isDeferredPayment,
				desc, paymentAttempt, totalOrderAmount, cartId,
				cardTypeDescription);

		// go through form parameter values and serialise as name=value pairs
		for (Object paramKey : paramMap.keySet()) {
			if (!returnString.equals("")) returnString = returnString + "&";
			returnString = returnString + paramKey + "=" + paramMap.get(paramKey) ;
		}

		// re-read the bytes as UTF-8
		try {
			// Turns the text into bytes with the platform default charset and reads them back as
			// UTF-8, so the result equals the input when that default is UTF-8. Every JVM supports
			// UTF-8, so the null-returning catch is not expected to run.
			return new String(returnString.getBytes(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			userSession.getWebSite().writeToLog(e);
			return null;
		}

	}

	/**
	 * Resolves the amount, cartId, card type, deferred flag and vendor from the session and
	 * request, then delegates. Unlike sendPayment, the amount here is the basket's getTotalAmount,
	 * not the deposit or VAT-inclusive total.
	 */
	public static Map convertToSagePayParams(UserSession userSession,HttpServletRequest request,String desc,int paymentAttempt) {

		float totalOrderAmount = 0;
		try {
			totalOrderAmount = userSession.getShoppingBasket().getTotalAmount();
		} catch(NumberFormatException nfe) {
			totalOrderAmount = 0;
		}

		// the unique cart id for this order
		int cartId = 0;
		try {
			cartId = Integer.parseInt(request.getParameter("cartId"));
		} catch(NumberFormatException nfe) {
			cartId = 0;
		}

		// card type description (Visa, etc)
		String cardTypeDescription  = null;
		try {
			cardTypeDescription = request.getParameter("CardType");
		} catch(Exception nfe) {
			cardTypeDescription = null;
		}

		boolean isDeferredPayment = userSession.getWebSite().isUseDeferredPayments();
		String vendor = userSession.getCurrentPaymentProvider().getUserId();


		// map to sagepay
		return convertToSagePayParams(request, vendor, isDeferredPayment,
				desc, paymentAttempt, totalOrderAmount, cartId,
				cardTypeDescription);

	}

	/**
	 * Builds the field map from request parameters, with protocol 2.23 fixed. Expiry, issue number
	 * and most address and name fields are added only when not empty. The card fields go in as
	 * sent and may be null, in which case formatData posts them as empty values.
	 */
	public static Map convertToSagePayParams(HttpServletRequest request,String vendor,boolean isDeferredPayment,String desc,int paymentAttempt,float totalOrderAmount,int cartId,String cardTypeDescription) {

		// here we convert from ordinary paramter values args to our sagepay form vars (table version)

		// customer's email
		String emailAddress = request.getParameter("email");

		// data we are going to post to service
		Map postRequest = new HashMap();

		// required fields
		DecimalFormat df = new DecimalFormat("#0.00");

		// vps protocol version
		postRequest.put("VPSProtocol","2.23");

		// transaction type (3dsecure auth is just auth)
		if(!isDeferredPayment) postRequest.put("TxType", "PAYMENT");
		else postRequest.put("TxType", "DEFERRED");


		// vendor
		String clientIp =request.getRemoteHost();
		// A request from a null or loopback host replaces the vendor with ExampleVendor, and
		// further down the client address with a fixed address.
		if (clientIp==null || clientIp.equals("127.0.0.1") || clientIp.equals("localhost") || clientIp.equals("0:0:0:0:0:0:0:1")) {
			vendor = "ExampleVendor";
		}
		postRequest.put("Vendor", restrictLength(vendor,15));

		// transaction id
		postRequest.put("VendorTxCode", restrictLength(cartId + "-" + paymentAttempt,40));

		// price - we will post this values
		postRequest.put("Amount", df.format( new BigDecimal(totalOrderAmount).setScale(2,BigDecimal.ROUND_HALF_EVEN)));

		// currency
		postRequest.put("Currency", restrictLength(request.getParameter("currency"),3));

		// description
		postRequest.put("Description", restrictLength(desc,100));

		// name of cardholder from "name"
		postRequest.put("CustomerName",  restrictLength(request.getParameter("name"),100));


		// email address
		postRequest.put("CustomerEMail", restrictLength(emailAddress,255));

		// client ip address
		System.out.println("clientIP: " + clientIp);
		// Same loopback test as for the vendor, covering the IPv4 address, the name localhost and
		// the IPv6 loopback form.
		if (clientIp==null || clientIp.equals("127.0.0.1") || clientIp.equals("localhost") || clientIp.equals("0:0:0:0:0:0:0:1")) {
			clientIp = "203.0.113.10";
		}
		postRequest.put("ClientIPAddress", clientIp);

		// card data
		postRequest.put("CardType", request.getParameter("CardType")); // Visa = "Visa"
		// CardType, CardNumber, StartDate and CV2 are copied without any length check and may be
		// null.
		postRequest.put("CardNumber", request.getParameter("CardNumber"));
		postRequest.put("StartDate", request.getParameter("StartDate")); // January 2009 = "0109"
		// optional
		if(!isEmpty(request.getParameter("ExpiryDate"))) {
			postRequest.put("ExpiryDate", request.getParameter("ExpiryDate"));
		}
		if(!isEmpty(request.getParameter("IssueNumber"))) {
			postRequest.put("IssueNumber", request.getParameter("IssueNumber"));
		}
		postRequest.put("CV2", request.getParameter("CV2"));
		postRequest.put("CardHolder", restrictLength(request.getParameter("CardHolder"),50));

		// billing address
		Pair surnameFirstName = HTMLComponents.getSurnameFirstName(request.getParameter("name"),request.getParameter("surname"),request.getParameter("firstnames"));
		// getSurnameFirstName gets the full name and the separate surname and first-name
		// parameters; a null part becomes "null" and is skipped by isEmpty.
		if(!isEmpty(surnameFirstName.get(0) + "")) postRequest.put("BillingSurname", truncate(surnameFirstName.get(0) + "",20));
		if(!isEmpty(surnameFirstName.get(1) + "")) postRequest.put("BillingFirstnames", truncate(surnameFirstName.get(1) + "",20));
		if(!isEmpty(request.getParameter("address1"))) postRequest.put("BillingAddress1", truncate(request.getParameter("address1"),100));
		if(!isEmpty(request.getParameter("address2"))) postRequest.put("BillingAddress2", truncate(request.getParameter("address2"),100));
		// The county replaces the city when address3 is empty. A missing county stays null through
		// truncate, so BillingCity is then null and is posted empty.
		if(!isEmpty(request.getParameter("address3"))) postRequest.put("BillingCity", truncate(request.getParameter("address3"),40));
		else postRequest.put("BillingCity", truncate(request.getParameter("county"),40));
		if(!isEmpty(request.getParameter("postcode"))) postRequest.put("BillingPostCode", truncate(request.getParameter("postcode"),10));
		if(!isEmpty(request.getParameter("country"))) postRequest.put("BillingCountry", truncate(request.getParameter("country"),2));
		if(!isEmpty(request.getParameter("tel"))) postRequest.put("BillingPhone", truncate(request.getParameter("tel"),20));
		// BillingState is set to AL on every request, whatever the country; DeliveryState below is
		// handled the same way.
		postRequest.put("BillingState", "AL");

		// delivery address
		surnameFirstName = HTMLComponents.getSurnameFirstName(request.getParameter("delvName"),request.getParameter("delvSurname"),request.getParameter("delvFirstnames"));
		if(!isEmpty(surnameFirstName.get(0) + "")) postRequest.put("DeliverySurname", truncate(surnameFirstName.get(0) + "",20));
		if(!isEmpty(surnameFirstName.get(1) + "")) postRequest.put("DeliveryFirstnames", truncate(surnameFirstName.get(1) + "",20));
		if(!isEmpty(request.getParameter("delvAddress1"))) postRequest.put("DeliveryAddress1", truncate(request.getParameter("delvAddress1"),100));
		if(!isEmpty(request.getParameter("delvAddress2"))) postRequest.put("DeliveryAddress2", truncate(request.getParameter("delvAddress2"),100));
		if(!isEmpty(request.getParameter("delvAddress3"))) postRequest.put("DeliveryCity", truncate(request.getParameter("delvAddress3"),40));
		else postRequest.put("DeliveryCity", truncate(request.getParameter("delvCounty"),40));
		if(!isEmpty(request.getParameter("delvPostcode"))) postRequest.put("DeliveryPostCode", truncate(request.getParameter("delvPostcode"),10));
		if(!isEmpty(request.getParameter("delvCountry"))) postRequest.put("DeliveryCountry", truncate(request.getParameter("delvCountry"),2));
		// The delivery phone comes from the same tel parameter as the billing phone.
		if(!isEmpty(request.getParameter("tel"))) postRequest.put("DeliveryPhone", truncate(request.getParameter("tel"),20));
		postRequest.put("DeliveryState", "AL");


		return postRequest;
	}




	// deferred payments unless latterly changed are deferred until manual release.
	public static Map releaseDeferredPayment(PersistenceManager pm,int transaction_id) throws IOException {
		// Returns null when no matching activity row exists, {Status=OK} when the stored detail
		// already reads "payment released", or otherwise the gateway's reply after posting a
		// RELEASE. Exceptions are printed and whatever results holds is returned, which can be
		// null.
		Map results = null;

		String resultText = "FAIL"; // default to fail

		PreparedStatement stmt = null;
		ResultSet rs = null;
		String paymentDetailString = "";
		DecimalFormat df = new DecimalFormat("#0.00");

		try {

			// Rows are matched on the transaction id together with the fixed domain ids 1702 and
			// 1603; when several rows match, the last one read is used.
			String sql = "select description from activity_clsfn ac, activity a where activity_clsfn_domain_id=1702 and activity_type_domain_id=1603 and object_id= ? and ac.activity_id=a.activity_id";
			stmt = pm.getConnection().prepareStatement(sql);
			stmt.setInt(1, transaction_id);

			rs = stmt.executeQuery();

			// get next row
			while (rs.next()) {
				// get the block information
				String detail = rs.getString(1);
				results = new HashMap();

				// A plain "payment released" marker is kept as it is; any other detail is
				// decrypted with Security.multiPatformDecrypt before it is used.
				if (detail.equalsIgnoreCase("payment released")) {
					paymentDetailString = detail;
				}
				else paymentDetailString = new String(Security.multiPatformDecrypt(detail.getBytes()));
			}

			if (!paymentDetailString.equals("")) {

				if (!paymentDetailString.equalsIgnoreCase("payment released")) {



					// The decrypted detail is a comma-separated list read by position as
					// VendorTxCode, VPSTxId, SecurityKey, TxAuthNo and release amount;
					// "54-3,X,K,1234,12.5" gives TxAuthNo 1234 and amount 12.5. StringTokenizer
					// skips empty fields, so all five must be non-empty for the positions to line
					// up.
					StringTokenizer st = new StringTokenizer(paymentDetailString,",");
					float releaseAmount = 0;
					String vendorTxCode = "";
					String vpsTxId = "";
					String securityKey = "";
					long txAuthNo = 0;
					int index = 0;
					while (st.hasMoreTokens())
					{
						switch (index)
						{
						case 0:
							vendorTxCode = st.nextToken();
							break;
						case 1:
							vpsTxId = st.nextToken();
							break;
						case 2:
							securityKey = st.nextToken();
							break;
						case 3:
							txAuthNo = Long.valueOf(st.nextToken());
							break;
						case 4:
							releaseAmount = Float.valueOf(st.nextToken());
							break;
						default:
							System.err.println("No such element in deferred payment details!");
							break;
						}
						index++;
					}


					Map postRequest = new HashMap();
					postRequest.put("VPSProtocol","2.23");
					postRequest.put("TxType","RELEASE");

					// Vendor comes from the website rows whose provider is PROTX; if there are
					// several, the last one read is used.
					sql = "select epayment_user_id from website w where w.epayment_services_provider = 'PROTX'";
					rs = stmt.executeQuery(sql);
					while (rs.next()) {
						postRequest.put("Vendor", rs.getString(1));
					}


					postRequest.put("VendorTxCode",vendorTxCode);
					postRequest.put("VPSTxId",vpsTxId);
					postRequest.put("SecurityKey",securityKey);
					postRequest.put("TxAuthNo",String.valueOf(txAuthNo));
					// Rounded half-even to two places, so a stored 12.5 is sent as "12.50".
					postRequest.put("ReleaseAmount",df.format( new BigDecimal(releaseAmount).setScale(2,BigDecimal.ROUND_HALF_EVEN)));

					// Posted with default timeouts and normal certificate checking, and the reply
					// map becomes the return value.
					Map postResponse = ProtxHelper.requestPost("https://live.sagepay.com/gateway/service/release.vsp",postRequest);

					results = postResponse;
				} else {
					if (paymentDetailString.equalsIgnoreCase("payment released")) {
						// results was already created when the row was read, so the status can be
						// added to it here.
						results.put("Status", "OK");
					}
				}
			} else {
				return null;
			}

		}
		catch (Exception ex)

		{
			ex.printStackTrace();
		}


		return results;

	}

	/**
	 * Returns true once a connection to the URL can be opened. A malformed URL or any other
	 * failure gives false, and the content is never read.
	 */
	public static boolean canConnectToURL(String urlStr) {
		try {
			URL url = new URL(urlStr);
			URLConnection connection = url.openConnection();
			connection.connect();
			connection.setConnectTimeout(500);

			return true;

		} catch (MalformedURLException e) {
			// the URL is not in a valid form
			return false;
		} catch (IOException e) {
			// the connection couldn't be established
			return false;
		} catch (Exception ee) {
			// any other failure
			return false;
		}

	}

	// ---------------------------------------------------------------------------------------------
	// Private
	// ---------------------------------------------------------------------------------------------

	private static Map processPostResponse(Map postResponse,String targetURL,Map postRequest,WebSite website) {

		// set by this method
		boolean actionPostPP = false;
		// Reads the first word of the reply's Status. OK gives resultText "OK" and actionPostPP
		// true. 3DAUTH gives resultText "3DAUTH" plus the issuer fields copied from the reply.
		// Every other outcome gives a shopper message with actionPostPP false. A status this
		// method does not recognise also sets criticalEmail.
		boolean sendCriticalEmail = false;
		String fullText = "";
		String resultText = "";

		Map results = new HashMap();

		// get status
		String baseStatus = ProtxHelper.getFirstWord((String)postResponse.get("Status"));

		// process output
		if (DEBUG) website.writeToLog("3: baseStatus picked up: " + baseStatus);

		// - error connecting
		if (baseStatus == null) {

			// Only a missing Status reaches this branch; an empty Status comes back from
			// getFirstWord as "" and falls through to the catch-all branch instead.
			if (DEBUG) website.writeToLog("4: baseStatus == null");

			resultText = "Payment Failed. Cannot get a response from the SagePay Payment Server, please try again later.";

			fullText =
				"<center>Communication with the SagePay Server did not return a status. " +
				"<br/><br/>The following information is intended for technical support.<br/><br/>" +
				"<b>Request</b> to " + targetURL + ": " +
				"<br/><br/>" +
				"<b>Response:</b><br/>" + ProtxHelper.displayAssociativeArray(postResponse) +
				"</center>";
			actionPostPP = false;

			// - payment successful
		} else if (baseStatus.equals("OK")) {

			if (DEBUG) website.writeToLog("4: baseStatus == OK");

			// Kept as the bare word "OK", because the callers compare resultText against that
			// literal to tell success from the message texts.
			resultText = "OK";

			// acknowledge the payment response
			actionPostPP = true;

			// - not authorised
		} else if (baseStatus.equals("NOTAUTHED")) {

			if (DEBUG) website.writeToLog("4: baseStatus == NOTAUTHED");

			resultText = "Sorry, a problem has occurred. Your card has been declined by the bank.";

			fullText =
				"<center><h1>Your payment was not authorised</h1></center>" +
				"<br />" +
				"<center><p>Sorry. A problem has occurred: your card has been declined by the bank.<center>";

			// - rejected
		} else if (baseStatus.equals("REJECTED")) {

			if (DEBUG) website.writeToLog("4: baseStatus == REJECTED");

			resultText = "Sorry, a problem has occurred. Your card details have been rejected by SagePay.";

			fullText =
				"<center><H1>Your payment was rejected by SagePay</H1></center>" +
				"<br />" +
				"<center><P>Sorry. A problem has occurred: the details you have supplied haven't been accepted.<center>";

			actionPostPP = false;

			// - 3d secure authentication
		} else if (baseStatus.equals("3DAUTH")) {

			if (DEBUG) website.writeToLog("4: baseStatus == 3DAUTH");

			// 3d secure processing
			resultText = "3DAUTH";

			// ACS URL
			if (DEBUG) website.writeToLog("adding ASCURL: " + postResponse.get("ACSURL"));
			results.put("ACSURL", postResponse.get("ACSURL"));

			// PA Request
			if (DEBUG) website.writeToLog("adding PaReq: " + postResponse.get("PAReq"));
			// The reply's PAReq is stored under the key PaReq, while ACSURL and MD keep their
			// names; a missing one is stored as null.
			results.put("PaReq", postResponse.get("PAReq"));

			// MD
			if (DEBUG) website.writeToLog("adding MD: " + postResponse.get("MD"));
			results.put("MD", postResponse.get("MD"));

			// - error occurred processing this transaction
		} else if (baseStatus.equals("MALFORMED")) {

			if (DEBUG) website.writeToLog("4: baseStatus == MALFORMED");

			// StatusDetail is put in as it is, and appears as the text "null" when the reply has
			// none.
			resultText = "Your payment could not be processed, the reason was: " + postResponse.get("StatusDetail");

			fullText =
				"<center>Payment could not be processed." +
				"<br /><br />" + "Status=" + postResponse.get("Status") +
				"<br />" + "StatusDetail=" + postResponse.get("StatusDetail") +
				"<br /></center>";

			actionPostPP = false;

			// - error occurred processing this transaction
		} else if (baseStatus.equals("FAIL") || baseStatus.equals("INVALID")) {

			// FAIL and INVALID share one message, so the actual status is added to the log line to
			// tell them apart.
			if (DEBUG) website.writeToLog("4: baseStatus == FAIL || INVALID " + baseStatus);

			resultText = "Payment failed. The reason was: " + postResponse.get("StatusDetail");

			fullText =
				"<center>Connection to SagePay server failed." +
				"<br /><br />" + "Status=" + postResponse.get("Status") +
				"<br />" + "StatusDetail=" + postResponse.get("StatusDetail") +
				"<br /></center>";

			actionPostPP = false;


			// - failure
		} else {

			if (DEBUG) website.writeToLog("4: baseStatus unknown, catchall condition...");


			// In detailOnly mode, only StatusDetail is added to the shopper's message, while
			// fullText lists every reply field for support.
			resultText = "The payment details were not accepted. " + ProtxHelper.displayAssociativeArray(postResponse,true);

			fullText =
				"<center>" +
				"<div class='pagetitle'>Communication with the SagePay Server was successful but transaction was not registered.</div>" +
				"<br/><br/>The following information is intended for technical support.<br/><br/>" +
				"<b>Request</b> to " + targetURL + ":" +
				"<br/> " +
				"<br/><br/>" +
				"<b>Response:</b><br/>" + ProtxHelper.displayAssociativeArray(postResponse) +
				"</center>";

			actionPostPP = false;
			// This is the only branch that sets the flag; in sendPayment it chooses the critical
			// message over the simple e-mail.
			sendCriticalEmail = true;

		}

		if (DEBUG) website.writeToLog("adding resultText: " + resultText);
		results.put("resultText",resultText);

		if (DEBUG) website.writeToLog("adding fullText: " + fullText);
		results.put("fullText",fullText);

		if (DEBUG) website.writeToLog("adding actionPostPP: " + actionPostPP);
		// The flags are stored boxed, and callers read them back with a cast to Boolean.
		results.put("actionPostPP",new Boolean(actionPostPP));

		if (DEBUG) website.writeToLog("adding baseStatus: " + baseStatus);
		// baseStatus is null here when the reply had no Status.
		results.put("baseStatus",baseStatus);


		results.put("criticalEmail",new Boolean(sendCriticalEmail));

		return results;
	}


	/**
	 * Sends the 3D secure authentication result (MD and PaRes) to SagePay and processes the response.
	 */
	public static Map send3DAuthPayment(String targetURL,UserSession userSession,HttpServletRequest request,PrintWriter out) {
		return send3DAuthPayment(targetURL, userSession, request, out, false);
	}

	/**
	 * Completes a 3D Secure payment: it posts the MD and PaRes from this request, runs the reply
	 * through processPostResponse, and calls actionNotification when the reply is OK. The amount,
	 * cartId, email and card type are worked out from the basket and this request in the same way
	 * as in sendPayment, so this request has to carry cartId and email again, and termURL includes
	 * both.
	 */
	public static Map send3DAuthPayment(String targetURL,UserSession userSession,HttpServletRequest request,PrintWriter out,boolean noBasketClear) {

		String resultText = "FAIL"; // default to fail

		// results
		Map results = new HashMap();

		boolean actionPostPP = false;

		WebSite website = userSession.getWebSite();
		try {

			// ================================================================
			// get params

			// total order price
			float totalOrderAmount = 0;
			try {
				totalOrderAmount = website.isAllowDepositPayments() ? userSession.getShoppingBasket().calculateBasketTotalWithDeposits() : (float)userSession.getShoppingBasket().getOrderTotalIncVAT();
			} catch(NumberFormatException nfe) {
				totalOrderAmount = 0;
			}

			// the unique cart id for this order
			int cartId = 0;
			try {
				cartId = Integer.parseInt(request.getParameter("cartId"));
			} catch(NumberFormatException nfe) {
				cartId = 0;
			}

			// card type description (Visa, etc)
			String cardTypeDescription  = null;
			try {
				cardTypeDescription = request.getParameter("CardType");
			} catch(Exception nfe) {
				cardTypeDescription = null;
			}


			// ================================================================

			// customer's email
			String emailAddress = request.getParameter("email");

			// basket description, ie: 2 items from <website name>
			String desc = userSession.getShoppingBasket().getTotalQuantity() + " item" + (userSession.getShoppingBasket().getTotalQuantity()==1?"":"s") + " from " + website.getWebsiteName();

			// ======================================================================
			// threed secure
			Map postRequest = new HashMap();

			if (DEBUG) website.writeToLog("--------------------------------------------------- SENDING 3DAUTH PAYMENT -------------------------------");
			if (DEBUG) website.writeToLog("");

			// add posted params to request
			// add the Md field
			if (DEBUG) website.writeToLog("adding MD to postRequest: " + request.getParameter("MD"));
			postRequest.put("MD", request.getParameter("MD"));

			// add PARes field
			if (DEBUG) website.writeToLog("adding PARes to postRequest: " + request.getParameter("PaRes"));
			// The request parameter PaRes is posted under the name PARes, while MD keeps the same
			// name on both sides.
			postRequest.put("PARes", request.getParameter("PaRes"));


			// post it
			if (DEBUG) website.writeToLog("about to send the auth request using callbackURL: " + targetURL + "and postRequest: " + ProtxHelper.displayAssociativeArray(postRequest,true));

			// Any exception from the post goes to the catch below, which logs only while DEBUG is
			// on, and the empty results map is returned.
			Map postResponse = ProtxHelper.requestPost(targetURL,postRequest,-1,-1,userSession.getWebSite().isAllowUntrustedConnections());

			if (DEBUG) website.writeToLog("response received: " + ProtxHelper.displayAssociativeArray(postResponse,true));

			// and process the response
			if (DEBUG) website.writeToLog("processing response received");
			results = processPostResponse(postResponse, targetURL, postRequest, website);
			String fullText = (String)results.get("fullText");
			resultText = (String)results.get("resultText");

			// print result text
			if (DEBUG) website.writeToLog("resultText returned: " + resultText);

			boolean authorised = false;
			boolean accepted = false;

			// check for error/success status
			if ("OK".equals(resultText)) {

				if (DEBUG) website.writeToLog("resultText == OK");

				// payment accepted
				authorised = true;
				accepted = true;

			} else {

				if (DEBUG) website.writeToLog("resultText != OK");

				if (DEBUG) website.writeToLog("fulltext: " + fullText);
				if (DEBUG) website.writeToLog(fullText);

				// Any result other than OK, including a second 3DAUTH, sends a simple e-mail with
				// the HTML detail as its body.
				ErrorPageServlet.sendSimpleEmail("SagePay Error on " + website.getWebSiteURL(), new StringBuffer(fullText));
			}

			// get txnId - this is the unique transaction id we want to reference this transaction by internally
			if (DEBUG) website.writeToLog("getting txnId (VPSTxId): " + postResponse.get("VPSTxId"));
			String txnId = (String)postResponse.get("VPSTxId");

			// ---------------------------------------------------------------------------
			// actionpostpp
			if (DEBUG) website.writeToLog("actionPP: " + results.get("actionPostPP"));
			actionPostPP = ((Boolean)results.get("actionPostPP")).booleanValue();
			// actionPostPP is true only for an OK reply, so authorised and accepted are always
			// true whenever actionNotification is called from here.
			if (actionPostPP) {
				if (DEBUG) website.writeToLog("calling userSession.actionNotification....");
				userSession.actionNotification("protx", new BigDecimal(totalOrderAmount), new Integer(cartId), authorised, accepted, txnId, emailAddress, out, request, desc, resultText,false,cardTypeDescription,noBasketClear);
			}

		} catch (Exception e) {
			if (DEBUG) website.writeToLog(e);
		}

		if (DEBUG) website.writeToLog("------------------------------------------- END OF SENDING 3DAUTH PAYMENT -----------------------------------");
		return results;
	}


	/**
	 * Records an order paid entirely by voucher without posting to any gateway. It works out the
	 * amount and request details as sendPayment does, then calls actionNotification as authorised
	 * and accepted with the transaction id "voucher". The returned map is always empty.
	 */
	public static Map sendFullyPaidByVoucherPayment(String targetURL,UserSession userSession,HttpServletRequest request,PrintWriter out,boolean noBasketClear) {

		String resultText = "FAIL"; // default to fail

		// results
		Map results = new HashMap();

		boolean actionPostPP = false;

		WebSite website = userSession.getWebSite();
		try {

			// ================================================================
			// get params

			// total order price
			float totalOrderAmount = 0;
			try {
				// The basket total is computed as in sendPayment, and then the redeemed voucher
				// total is added, so 0.00 left to pay with 15.00 redeemed records 15.00.
				totalOrderAmount = website.isAllowDepositPayments() ? userSession.getShoppingBasket().calculateBasketTotalWithDeposits() : (float)userSession.getShoppingBasket().getOrderTotalIncVAT();
			} catch(NumberFormatException nfe) {
				totalOrderAmount = 0;
			}

			// add on the voucher amount as well
			totalOrderAmount+=userSession.getShoppingBasket().getVouchersRedeemedTotal();

			// the unique cart id for this order
			int cartId = 0;
			try {
				cartId = Integer.parseInt(request.getParameter("cartId"));
			} catch(NumberFormatException nfe) {
				cartId = 0;
			}


			// card type description (Visa, etc)
			String cardTypeDescription  = null;
			try {
				cardTypeDescription = request.getParameter("CardType");
			} catch(Exception nfe) {
				cardTypeDescription = null;
			}


			// ================================================================

			// customer's email
			String emailAddress = request.getParameter("email");

			// basket description, ie: 2 items from <website name>
			String desc = userSession.getShoppingBasket().getTotalQuantity() + " item" + (userSession.getShoppingBasket().getTotalQuantity()==1?"":"s") + " from " + website.getWebsiteName();

			// -------------------------
			// assume success
			boolean authorised = true;
			boolean accepted = true;

			boolean voucherOnlyPayment = true;
			// The voucherOnlyPayment argument is true here, while both card paths pass false in
			// the same position.
			userSession.actionNotification("protx", new BigDecimal(totalOrderAmount), new Integer(cartId), authorised, accepted, "voucher", emailAddress, out, request, desc, resultText,voucherOnlyPayment,cardTypeDescription,noBasketClear);


		} catch (Exception e) {
			if (DEBUG) website.writeToLog(e);
		}

		if (DEBUG) website.writeToLog("------------------------------------------- END OF SENDING 3DAUTH PAYMENT -----------------------------------");
		return results;
	}

	/**
	 * Restrict length
	 */
	private static String restrictLength(String desc,int maxLength) {
		// null is returned unchanged and strings within maxLength are left alone; longer ones are
		// shortened from the end with substring.
		if (desc!=null && desc.length()>maxLength) return desc.substring(0,maxLength-1);
		return desc;
	}



	// -------------------------------------------------------------------------------------------
	// verify payment for paypal

	/**
	 * Verifies a valid Paypal transaction
	 */
	public static String verifyPayPalPayment(UserSession userSession,HttpServletRequest request) {
		// Asks again until the answer is VERIFIED in any case or three attempts have been made, so
		// INVALID, INVALID, VERIFIED stops after the third. The final answer is returned and noted
		// on the transaction; it can be null when a reply was empty.
		String res = "INVALID";
		int loopCount = 0;
		// retry verification up to three times, logging progress
		while ((res == null || !res.toUpperCase().equals("VERIFIED")) && loopCount < 3) {
			loopCount++;
			userSession.getWebSite().writeToLog("paypal verification step attempt " + loopCount);
			res = _verifyPayPalPayment(userSession.getWebSite(),request);
			userSession.getWebSite().writeToLog("paypal verification step attempt " + loopCount + " received: " + res);
		}
		// add transaction note
		try {
			int cartId = 0;
			String txnId = "";
			// item_number is used as the cart id; a non-numeric value throws into the catch below,
			// and no note is written.
			if (request.getParameter("item_number")!=null) cartId = new Integer(Integer.parseInt(request.getParameter("item_number")));
			if (request.getParameter("txn_id")!=null) txnId = request.getParameter("txn_id");
			ShoppingBasket.addTransactionNote(userSession,"[INFO] PayPal returned verification status: " + res + " for txn: " + txnId, cartId, false);
		} catch (Exception e) {
			userSession.getWebSite().writeToLog(e);
		}
		return res;
	}

	/**
	 * Posts the received notification back to PayPal, starting with cmd=_notify-validate, and
	 * returns the first line of the reply. Any exception gives "INVALID", after both query strings
	 * have been logged so they can be compared.
	 */
	private static String _verifyPayPalPayment(WebSite website,HttpServletRequest request) {
		String res = "";
		PrintWriter pw = null;
		BufferedReader in = null;
		URL u = null;
		String str = "";
		try {
			Enumeration names = request.getParameterNames();
			str = "cmd=_notify-validate";
			// Parameters are re-encoded as UTF-8 in the order getParameterNames gives them, and
			// for a repeated name only its first value is sent.
			while(names.hasMoreElements()) {
				String paramName = (String)names.nextElement();
				String paramValue = request.getParameter(paramName);
				try {
					str +=("&" + paramName + "=" + URLEncoder.encode(paramValue, "UTF-8"));
				} catch (UnsupportedEncodingException e2) {
					website.writeToLog("paypal verification step failed at parameter encoding stage for param=" + paramName + ", value=" + paramValue +". Stack trace follows:");
					website.writeToLog(e2) ;
				}
			}

			//1. Choose the URL to which you will send your request:
			u = new URL("https://www.paypal.com/cgi-bin/webscr");

			if (website.getUsePayPalSandBox()) u = new URL("https://www.sandbox.paypal.com/cgi-bin/webscr");

			URLConnection uc = u.openConnection();
			// Timeouts are in milliseconds, so each attempt waits at most 5 seconds to connect and
			// 8 seconds for each read.
			uc.setReadTimeout(8000);
			uc.setConnectTimeout(5000);
			uc.setDoOutput(true);
			uc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			//2. Post the received query back to the PayPal server.
			pw = new PrintWriter(uc.getOutputStream());
			pw.println(str);

			// Closing before the read flushes and sends the body; the finally block closes it
			// again, which has no further effect on a PrintWriter.
			try {pw.close();} catch (Exception e) {}

			//3. Your server receives a single word (VERIFIED or INVALID) in the HTTP response.
			in = new BufferedReader(new InputStreamReader(uc.getInputStream()));
			res = in.readLine();
		} catch(Exception ex) {
			website.writeToLog("paypal verification step failed at connection stage. Debug and stack trace follows:");
			website.writeToLog("    debug: paypal received query and submitted query should match exactly in content and order of parameters, these follow:");
			website.writeToLog("    debug: paypal received query: " + request.getParameterMap());
			website.writeToLog("    debug: paypal submitted query: " + str);
			website.writeToLog(ex);
			res = "INVALID";
		} finally {
			try{if (pw!=null) pw.close();}catch(Exception ex){}
			try{if (in!=null) in.close();}catch(Exception ex){}
		}
		return res;
	}

	/**
	 * Utility method to return parameter on the request or a blank string.
	 */
	private static String getParamOrBlank(HttpServletRequest request,String param) {
		String retVal = "";
		// A missing parameter becomes "", so the signature string never contains the text "null"
		// for an absent field.
		if (request.getParameter(param)!=null) retVal = request.getParameter(param);
		return retVal;
	}

	/**
	 * Rebuilds the MD5 signature of a server notification from the posted fields in a fixed order,
	 * uses the saved security key in place of any posted value, and returns the hex digits
	 * upper-cased.
	 */
	public static String getMd5Signature(HttpServletRequest request,String savedVPSTxId,String savedSecurityKey) throws UnsupportedEncodingException {

		// collect the posted fields
		String VPSTxId = getParamOrBlank(request,"VPSTxId");
		String VendorTxCode = getParamOrBlank(request,"VendorTxCode");
		String Status = getParamOrBlank(request,"Status");
		String TxAuthNo = getParamOrBlank(request,"TxAuthNo");
		String VendorName = getParamOrBlank(request,"VendorName");
		String AVSCV2 = getParamOrBlank(request,"AVSCV2");
		String AddressResult = getParamOrBlank(request,"AddressResult");
		String PostCodeResult = getParamOrBlank(request,"PostCodeResult");
		String CV2Result = getParamOrBlank(request,"CV2Result");
		String GiftAid = getParamOrBlank(request,"GiftAid");
		String secureStatus3d = getParamOrBlank(request,"3DSecureStatus");
		String CAVV = getParamOrBlank(request,"CAVV");
		String AddressStatus = getParamOrBlank(request,"AddressStatus");
		String PayerStatus = getParamOrBlank(request,"PayerStatus");
		String CardType = getParamOrBlank(request,"CardType");
		String Last4Digits = getParamOrBlank(request,"Last4Digits");

		// The security key goes seventh, between AVSCV2 and AddressResult; moving any field
		// changes the digest.
		StringBuffer hexString = getMd5Signature(VPSTxId, VendorTxCode, Status, TxAuthNo, VendorName, AVSCV2, savedSecurityKey, AddressResult, PostCodeResult, CV2Result, GiftAid, secureStatus3d, CAVV, AddressStatus, PayerStatus, CardType, Last4Digits);

		return hexString.toString().toUpperCase();
	}

	/**
	 * Computes the same signature for a fixed sample notification with Status ABORT, so only the
	 * security key comes from the caller.
	 */
	public static String testMd5Signature(String savedVPSTxId,String savedSecurityKey) throws UnsupportedEncodingException {

		// fixed sample fields
		String VPSTxId =  "{7F5237E1-A22F-7629-F357-C71FC57DE57C}";
		String VendorTxCode =  "54-3" ;
		String Status =  "ABORT";
		String TxAuthNo = "" ;
		String VendorName = "examplevendor";
		String AVSCV2 =  "";
		String AddressResult = "";
		String PostCodeResult =  "";
		String CV2Result = "";
		String GiftAid = "0";
		String secureStatus3d =  "" ;
		String CAVV = "";
		String AddressStatus = "";
		String PayerStatus = "";
		String CardType	= "";
		String Last4Digits = "";

		StringBuffer hexString = getMd5Signature(VPSTxId, VendorTxCode, Status, TxAuthNo, VendorName, AVSCV2, savedSecurityKey, AddressResult, PostCodeResult, CV2Result, GiftAid, secureStatus3d, CAVV, AddressStatus, PayerStatus, CardType, Last4Digits);

		return hexString.toString().toUpperCase();
	}

	private static StringBuffer getMd5Signature(String VPSTxId,String VendorTxCode,String Status,String TxAuthNo,String VendorName,String AVSCV2,
			String SecurityKey,String AddressResult,String PostCodeResult,String CV2Result,String GiftAid,String secureStatus3d,
			String CAVV,String AddressStatus,String PayerStatus,String CardType,String Last4Digits) throws UnsupportedEncodingException {

		// AVSCV2, AddressResult, PostCodeResult, CV2Result, AddressStatus and PayerStatus are
		// URL-decoded before joining, so "SECURITY+CODE+MATCH+ONLY" becomes "SECURITY CODE MATCH
		// ONLY"; the other fields are joined as received.
		String fullStr = VPSTxId + VendorTxCode + Status + TxAuthNo + VendorName + URLDecoder.decode(AVSCV2,"UTF-8") + SecurityKey + URLDecoder.decode(AddressResult,"UTF-8") + URLDecoder.decode(PostCodeResult,"UTF-8") +
		URLDecoder.decode(CV2Result,"UTF-8") + GiftAid + secureStatus3d + CAVV + URLDecoder.decode(AddressStatus,"UTF-8") + URLDecoder.decode(PayerStatus,"UTF-8") + CardType + Last4Digits;

		StringBuffer hexString = null;
		try {
			// Security.md5Encrypt supplies the hex digits, and the public callers upper-case them.
			hexString = Security.md5Encrypt(fullStr);
		} catch (NoSuchAlgorithmException nsae) {
			nsae.printStackTrace();
		}
		return hexString;
	}




	/**
	 * This method will return the sagepay basket xml
	 */
	public static String buildBasketXml(UserSession userSession,HttpServletRequest request) {
		// Renders each basket line and the delivery amounts through the session's template engine,
		// adds a fixed discount element when the total discount is above 0.01, and wraps the whole
		// text in a basket element.
		String basketxml = "";
		basketxml = basketxml + userSession.passTemplate("$ir.transactionHTMLitemlist${<item><description>$ir.transactionarticledescription</description><quantity>$ir.transactionarticlequantity</quantity><unitNetAmount>$ir.transactionarticleunitNETprice</unitNetAmount><unitTaxAmount>$ir.transactionarticlevatprice</unitTaxAmount><unitGrossAmount>$ir.transactionarticleunitprice</unitGrossAmount><totalGrossAmount>$ir.transactionarticleqtyprice</totalGrossAmount></item>}$");
		basketxml = basketxml + userSession.passTemplate("<deliveryNetAmount>$ir.transactiondelNET</deliveryNetAmount><deliveryTaxAmount>$ir.transactiondelvat</deliveryTaxAmount><deliveryGrossAmount>$ir.transactiondelivery</deliveryGrossAmount> ");
		// The discount template must render as a plain number, or parseDouble throws
		// NumberFormatException out of this method; "2.5" adds a fixed discount of 2.5, while
		// "0.01" or less adds nothing.
		Double discountString = Double.parseDouble(userSession.passTemplate("$ir.transactionalldiscounts"));

		if(discountString > 0.01) {
			basketxml = basketxml +
			"<discounts>"+
			"<discount>"+
			"<fixed>"+discountString+"</fixed>"+
			"</discount>"+
			"</discounts>";

		}

		// An empty result stays empty instead of becoming an empty basket element.
		if(!basketxml.equals(""))
			basketxml = "<basket>" + basketxml + "</basket>";

		return basketxml;
	}

}
