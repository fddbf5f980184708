package co.obvanex.model.website;

import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.helpers.ArrayHelper;
import co.obvanex.model.utils.helpers.HTMLHelper;
import co.obvanex.persistence.Address;
import co.obvanex.persistence.AddressClsfn;
import co.obvanex.persistence.Transaction;
import co.obvanex.persistence.OrderTracking;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Vector;
import javax.servlet.http.HttpServletRequest;
import co.obvanex.model.utils.TagCollection;
import co.obvanex.model.utils.Triplet;
import co.obvanex.model.website.page.PageController;
import co.obvanex.model.website.page.controller.StockListingPageController;
import java.util.ArrayList;
import java.util.Enumeration;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.model.website.utils.NavigationRefinementSettings;
import java.sql.ResultSet;
import java.sql.Statement;
import java.io.File;
import co.obvanex.model.utils.helpers.ImageHelper;
import co.obvanex.model.website.tracking.Feefo;
import co.obvanex.model.website.page.controller.StockDetailPageController;
import co.obvanex.model.utils.AlphanumComparator;
import java.net.URLEncoder;
import java.sql.PreparedStatement;
import java.util.Collections;
import co.obvanex.model.utils.Quad;
import co.obvanex.model.utils.helpers.FileHelper;
import co.obvanex.model.website.page.view.StockDetailPageView;
import co.obvanex.persistence.DiscountScheme;
import co.obvanex.persistence.CustomerSite;
import co.obvanex.persistence.Customer;
import co.obvanex.persistence.ListClassClsfn;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Builds HTML fragments for address and account forms, the breadcrumb trail, hidden request parameters,
 * and tag filter drop-downs.
 *
// Builds HTML fragments for page headers, group thumbnails and stock thumbnails, and supplies
// overloads that fill in defaults and look up connection-dependent values.
 *
 * 
 * Contains a collection of static methods for creating various different
 * component parts of HTML pages on the website.
 * 
 *
 * Builds the HTML lists for the refinement blocks: options per level, brands and price bands. Each
 * method returns "" when there is no request, and null when the block is hidden or has nothing to
 * list. On any exception it logs and returns whatever markup was built up to that point.
 */
public class HTMLComponents2 {


	/**
	 * Layout codes 1 to 4. The stock thumbnail builder below uses the same numbers for its local
	 * thumbsize, where 4 is the list layout that produces the class suffix Format4 and turns on
	 * the full-text excerpt.
	 */
	final static int LAYOUT_THUMB_HORIZONTAL = 1;
	final static int LAYOUT_THUMB_VERTICAL = 2;
	final static int LAYOUT_THUMB_VERTICAL_MINI = 3;
	final static int LAYOUT_LIST = 4;

	/**
	 * Class-wide debug switch. Several methods declare a local flag of the same name, which hides
	 * this one inside those methods.
	 */
	final static boolean debug = false;

	/**
	 * Returns a reference to a Vector of addresses stored for the customer. 
	 * This includes the billing address, delivery addresses and addresses in prior transactions.
	 */
	public static Vector<Hashtable> getAddressList(UserSession userSession) throws SQLException {

		// Local switch that hides the class flag. When true, each stage below logs the vector as
		// it grows, so the effect of each source and of duplicate removal can be read from the
		// log.
		boolean debug = false;
		
		WebSite website = userSession.getWebSite();
		Vector<Hashtable> allAddresses = new Vector<Hashtable>();

		// One connection serves all three lookups and is released in the finally block, including
		// when a lookup throws SQLException, which then reaches the caller.
		Connection conn = website.getConnection();
		try {
			
			// Add the Billing Address to the vector
			if(debug)website.writeToLog("HTMLComponents.getAddressList before billing: " + allAddresses);
			// The billing check passes the site's telephone-or-email setting, so whether a billing
			// address counts as complete can depend on that setting; the delivery and historic
			// checks below use the overload without it.
			Hashtable billingAddress = userSession.getBillingAddress(conn);
			if(website.getPersistenceManager().getAddress().areMandatoryColumnsCompleted(billingAddress, website.isTelephoneOrEmailMandatoryWithinAddress())){
				allAddresses.add(billingAddress);
			}

			if(debug)website.writeToLog("HTMLComponents.getAddressList after billing: " + allAddresses);
				
			// Add all the delivery addresses from the registration page to the vector
			Vector<Hashtable> deliveryAddresses = null;				
			// Delivery addresses saved by the customer; incomplete ones are left out by the same
			// mandatory-column test.
			deliveryAddresses = userSession.getDeliveryAddresses(conn);	
			for (int i = 0; i<deliveryAddresses.size(); i++) {
				Hashtable address = deliveryAddresses.get(i);
				if(website.getPersistenceManager().getAddress().areMandatoryColumnsCompleted(address)){
					allAddresses.add(address);
				}
			}
			
			if(debug)website.writeToLog("HTMLComponents.getAddressList after delivery: " + allAddresses);
			
			// Add all the delivery addresses of previous orders
			Vector<Hashtable> allTransactionAddresses = null;				
			// Delivery addresses taken from the shopping basket's earlier orders, filtered the
			// same way before they are merged.
			allTransactionAddresses = userSession.getShoppingBasket().getHistoricDeliveryAddresses(conn);
			if(debug)website.writeToLog("HTMLComponents.getAddressList after allTransactionAddresses: " + allTransactionAddresses);
			for (int i = 0; i<allTransactionAddresses.size(); i++) {
				Hashtable address = allTransactionAddresses.get(i);
				if(website.getPersistenceManager().getAddress().areMandatoryColumnsCompleted(address)){
					allAddresses.add(address);
				}
			}
			
			if(debug)website.writeToLog("HTMLComponents.getAddressList after historic delivery: " + allAddresses);
			
			
			// Remove any duplicates from the vector
			if (ArrayHelper.hasDuplicates(allAddresses)) {
				allAddresses = ArrayHelper.removeDuplicates(allAddresses);
			}
			if(debug)website.writeToLog("HTMLComponents.getAddressList after remove dups: " + allAddresses);
			
			// The result lists billing first, then saved delivery, then historic addresses; an
			// empty vector is returned when no row passes the completeness test.
			return allAddresses;

		} finally {
			website.releaseConnection(conn);		
		}
	}

	/**
	 * used for visible elements
	 * currentAddressId - address just selected
	 * excludeAddressId - address left out of the list (0 for none)
	 */
	public static StringBuffer getAddressList(Vector allAddresses, UserSession userSession, String title, String actionPage, int currentAddressId, int excludeAddressId, boolean showRadioButton, boolean showIcon, int addressType) throws SQLException {

		// Builds one form of address links for a page. The vector is expected to hold rows keyed
		// by the address alias, such as the result of the single-argument getAddressList.
		StringBuffer output = new StringBuffer();

		WebSite website = userSession.getWebSite();
		// The page name is added as a second class, e.g. page confirm gives addresslistconfirm, so
		// each page can style its own list.
		output.append("<div class=\"addresslist addresslist" + userSession.getPageName() + "\">");
		output.append("<form method=\"post\" name=\"delform\" style=\"margin-bottom:0px;\" action=\"" + actionPage + "\">");
		output.append("<ul>");

		// Row keys carry the address table alias and a dot, e.g. alias a gives keys such as
		// a.address_id; the alias is read from the persistence manager so the keys follow the
		// mapping in use.
		String aliasPrefix = userSession.getWebSite().getPersistenceManager().getAddress().getAlias() + ".";
		for (int i = 0; i < allAddresses.size(); i++) {
			Hashtable addressRow = (Hashtable) allAddresses.get(i);
			// Null entries are skipped but still use up a position in the vector, which matters
			// for the default radio choice below.
			if (addressRow != null) {
				// The id is parsed from its text form; a row without address_id yields the text
				// null, and parseInt throws NumberFormatException, which leaves the method.
				int addressId = Integer.parseInt("" + addressRow.get(aliasPrefix + "address_id"));
				// An excludeAddressId of 0 leaves every row in; any other value drops the row with
				// that id.
				if(excludeAddressId == 0 || addressId != excludeAddressId) {
					// Concatenating with an empty string turns a missing column into the text
					// null, which is what combineAddressLines then receives.
					String addressLine1 = "" + addressRow.get(aliasPrefix + "address_line1");
					String addressLine2 = "" + addressRow.get(aliasPrefix + "address_line2");
					String addressLine3 = "" + addressRow.get(aliasPrefix + "address_line3");
					String county = "" + addressRow.get(aliasPrefix + "county");
					String country = "" + addressRow.get(aliasPrefix + "country");
					String postCode = "" + addressRow.get(aliasPrefix + "post_code");
					String name = "" + addressRow.get(aliasPrefix + "contact");
					// The chosen address gets the extra class addresslistcurrent so it can be
					// highlighted.
					output.append("\n<li class=\"addresslist" + (addressId == currentAddressId ? " addresslistcurrent" : "") + "\">");
					// The link format depends on the target page: confirm.jsp gets del=<id>, any
					// other page gets action=selectaddress with the address type and id, joined by
					// &amp; inside the attribute; e.g. address.jsp, type 2 and id 17 give
					// address.jsp?action=selectaddress&amp;addresstype=2&amp;addressid=17.
					output.append("<a href=\"" + actionPage + "?" + (actionPage.equalsIgnoreCase("confirm.jsp") ? "del=" : "action=selectaddress&amp;addresstype="+addressType+"&amp;addressid=") + addressId + "\" class=\"smallertext\">");
					if(showRadioButton) {
						output.append("<input class=\"smallertext\" type=\"radio\" name=\"del\" value=\"" + addressId + "\" ");
						// With no current address (0) the radio at vector position 0 is checked,
						// otherwise the one whose id matches. Because i counts vector positions, a
						// null or excluded first row means no radio is checked in the default
						// case.
						output.append(currentAddressId == 0 ? ( i == 0 ? "checked=\"checked\"" : "") : ( addressId == currentAddressId ? "checked=\"checked\"" : ""));
						output.append(" />");
					}
					if(showIcon){
						output.append("<img src=\"" + website.getImagePath("user.gif") + "\" />");
					}
					// The last three arguments of combineAddressLines are passed as null.
					output.append(Address.combineAddressLines(name, addressLine1, addressLine2, addressLine3, county, country, postCode, null, null, null));
					output.append("</a>");
					output.append("</li>");
				}
		  }
		}
		output.append("</ul>");
		output.append("</form>");
		output.append("</div>");

		// The caller receives the open buffer and can append further markup to it.
		return output;
	}

	/**
	 * Lists the session's saved delivery addresses as links, optionally with radio buttons. When
	 * the customer has none, it first registers the billing address as a delivery address and
	 * reads the list again.
	 */
	public static StringBuffer getDeliveryAddressList(UserSession userSession, String title, String actionPage, boolean showRadioButtons, boolean showImage) throws SQLException {

		StringBuffer output = new StringBuffer();

		WebSite website = userSession.getWebSite();
		output.append("<form method=\"post\" name=\"delform\" style=\"margin-bottom:0px;\" action=\"" + actionPage + "\">");
		output.append("<ul class=\"deliveryaddresslist\">");
		
		// Read before the loop; 0 means no delivery address has been chosen yet.
		int currDeliveryAddressId = userSession.getDeliveryAddressId();
		// *** Get all the delivery addresses *** 
		Vector deliveryAddresses = null;
		// The connection is held only for the reads and the registration insert and is released
		// before the markup is built, so the loop works on the vector already fetched.
		Connection conn = website.getConnection();		
		try {
			deliveryAddresses = userSession.getDeliveryAddresses(conn);
			// An empty list triggers promotion of the billing address to a delivery address.
			if(deliveryAddresses.size() == 0) {
				// No delivery address yet: register the billing address as one
				try {
					Hashtable billingAddress = userSession.getBillingAddress(conn);
					// An empty billing row skips the insert, so the re-read returns the same empty
					// list and the method writes an empty list.
					if(billingAddress.size()>0) {
						// The id is read under the alias-prefixed key and cast to Integer; a
						// missing key or another type throws, which the catch below reports while
						// the method goes on.
						int addressId = (Integer)billingAddress.get(userSession.getWebSite().getPersistenceManager().getAddress().getAlias()+"."+"address_id");
						int custId = userSession.getLoggedInCustomerId();
						// Links the logged-in customer to the billing address with the delivery
						// address type and the customer-address classification.
						userSession.getWebSite().getPersistenceManager().getAddressClsfn().add(conn, custId, addressId, AddressClsfn.ADDRESS_TYPE_DELIVERY, AddressClsfn.ADDRESS_CLSFN_CUSTOMER_ADDRESS);
						// Commits the insert on this connection before the list is read again.
						conn.commit();
					}
				} catch(Exception ex) {
					// Failures are printed and not rethrown; the re-read still runs and may return
					// an empty list.
					ex.printStackTrace();
				}
				// Read again so that a newly registered address appears in the list.
				deliveryAddresses = userSession.getDeliveryAddresses(conn);				
			}
		} finally {
			website.releaseConnection(conn);	
		}

		// Use the address alias when performing mappings as the table name might change.
		String aliasPrefix = userSession.getWebSite().getPersistenceManager().getAddress().getAlias() + ".";
		for (int i = 0; i < deliveryAddresses.size(); i++) {
			Hashtable deliveryAddressRow = (Hashtable) deliveryAddresses.get(i);
			int addressId = Integer.parseInt("" + deliveryAddressRow.get(aliasPrefix + "address_id"));
			String addressLine1 = "" + deliveryAddressRow.get(aliasPrefix + "address_line1");
			String addressLine2 = "" + deliveryAddressRow.get(aliasPrefix + "address_line2");
			String addressLine3 = "" + deliveryAddressRow.get(aliasPrefix + "address_line3");
			String county = "" + deliveryAddressRow.get(aliasPrefix + "county");
			String country = "" + deliveryAddressRow.get(aliasPrefix + "country");
			String postCode = "" + deliveryAddressRow.get(aliasPrefix + "post_code");
			String name = "" + deliveryAddressRow.get(aliasPrefix + "contact");
			// When nothing was chosen, the first listed address becomes the session's delivery
			// address, so later pages see a selection even if the customer clicks nothing.
			if(currDeliveryAddressId == 0 && i == 0) {
				currDeliveryAddressId = addressId;
				userSession.setDeliveryAddressId(currDeliveryAddressId);
			}
			output.append("<li class=\"addressline\">");
			if(showRadioButtons){
				output.append("<input class=\"smallertext\" type=\"radio\" name=\"del\" value=\"" + addressId + "\" ");
				// After the assignment above the stored id is the first row's id, so the id-match
				// branch decides which radio is checked; e.g. stored id 0 and first row id 12
				// store 12 and check that row.
				output.append(currDeliveryAddressId == 0 ? ( i == 0 ? "checked" : "") : ( addressId == currDeliveryAddressId ? "checked" : ""));
			   	output.append(" />");
			} else {
				output.append("");
			}
			output.append("<a href=\"" + actionPage + "?" );
			// confirm.jsp gets del=<id>, any other page addressid=<id>.
			output.append(actionPage.equalsIgnoreCase("confirm.jsp") ? "del=" : "addressid=");
			output.append(addressId + "\" class=\"smallertext\">");
			
			output.append(Address.combineAddressLines(name, addressLine1, addressLine2, addressLine3, county, country, postCode, null, null, null));
			output.append("</a>");
			output.append("</li>");
		}

		output.append("</ul>");
		output.append("</form>");

		return output;
	}	
	/**
	 * Builds the purchase history list for this customer.
	 */
	public static StringBuffer getPurchasesList(UserSession userSession, String title, String actionPage, int customerId, boolean showImage) throws Exception {

		StringBuffer output = new StringBuffer();
		WebSite website = userSession.getWebSite();

		// A new formatter is made per call, so no SimpleDateFormat instance is shared between
		// threads; dates print as day/month/year followed by hours and minutes.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");

		// Two levels of handling: the inner catch logs and rethrows after the connection is
		// released, and the outer catch logs again and swallows, so the caller receives whatever
		// lines were appended before the failure.
		try {
			Vector purchases = null;

			Connection conn = website.getConnection();		

			try{
				purchases = userSession.getPurchases(conn, customerId);
				// A null result is treated as no purchases, giving an empty buffer.
				if(purchases == null){
					purchases = new Vector();
				}

				// Keys of each row carry the transaction table alias and a dot.
				String aliasPrefix = userSession.getWebSite().getPersistenceManager().getTransaction().getAlias() + ".";
				for (int i = 0; i < purchases.size(); i++) {
					Hashtable purchaseRow = (Hashtable) purchases.get(i);
					int transactionId = Integer.parseInt("" + purchaseRow.get(aliasPrefix + "transaction_id"));
					String transactionDate = sdf.format(purchaseRow.get(aliasPrefix + "transaction_date"));
					// The item count is parsed from its text form and used for the description and
					// its plural.
					int numItems = Integer.parseInt("" + purchaseRow.get(aliasPrefix + "num_items"));
					String orderValue = "" + purchaseRow.get(aliasPrefix + "transaction_total");
					// The parsed value is not kept; a non-numeric currency id throws here and ends
					// the listing through the catch blocks.
					Integer.parseInt("" + purchaseRow.get(aliasPrefix + "currency_id"));
					// The total goes through a double before being rounded to two places
					// half-even, so the binary value decides ties; e.g. 2.125 is exact in binary
					// and rounds to 2.12. The result goes into the link as oamnt.
					BigDecimal total = new BigDecimal(((Number)purchaseRow.get(aliasPrefix + "total")).doubleValue()).setScale(2, BigDecimal.ROUND_HALF_EVEN);
					int transactionSubType = 0;
					// A null sub type leaves 0, which is labelled as an order below.
					Object temp = purchaseRow.get(aliasPrefix + "transaction_sub_type_domain_id");
					if(temp != null){
						transactionSubType = (Integer)temp;
					}
					
					// E.g. 3 items and order value text 19.5 give '3 items on <date> for
					// <symbol>19.50'; a count of 1 drops the s. The order value is parsed from
					// text, so a missing value makes BigDecimal throw.
					String description = numItems+" item" + (numItems == 1 ? "" : "s") + " on " + transactionDate + " for " + userSession.getCurrencySymbol() + new BigDecimal(orderValue).setScale(2, BigDecimal.ROUND_HALF_EVEN);
					
					String status = "";
					int statusId = 0;
					// The pair holds the highest tracking type id at index 0 and its label at
					// index 1; without tracking rows the status stays blank and the id 0.
					Pair pair = website.getPersistenceManager().getOrderTracking().getHighestType(conn, transactionId);
					if(pair != null){
						status = (String)pair.get(1);
						statusId = (Integer)pair.get(0);
					}
					
					// Cancelled orders are left out of the list.
					if(statusId != OrderTracking.TYPE_CANCELLED){
						// The status id is written as an extra class on the line, so each status
						// can be styled.
						output.append("<ul class=\"listtableline mypurcahseline " + statusId + "\">");
						
						// Personal-shopping transactions get the shopping-list label, all others
						// the order label, both from site texts with English defaults.
						if(transactionSubType == Transaction.SUB_TYPE_TRANSACTION_PERSONAL_SHOPPING){
							output.append("<li class=\"mypurchaseordertype\">" + website.getText("mypurchasestypeshoppinglist", "Shopping list") + "</li>");
						}else{
							output.append("<li class=\"mypurchaseordertype\">" + website.getText("mypurchasestypeorder", "Order") + "</li>");
						}
						
						output.append("<li class=\"orderlink\">");
						// The link carries the transaction id, the rounded total and src=myacc for
						// the target page to read.
						output.append("<a href=\"" + actionPage + "?id=" + transactionId + "&oamnt=" + total + "&src=myacc\" class=\"smallertext\">");
						output.append(description);
						output.append("</a>");
						output.append("</li>");
						
						output.append("<li class=\"orderstaus\">");
						output.append(status);
						output.append("</li>");
						
						
						output.append("</ul>");
					}
				}
				
			} catch(Exception e) {
				website.writeToLog(e);
				throw e;
			} finally {
				website.releaseConnection(conn);		
			}
		} catch(Exception outerEx) {
			website.writeToLog(outerEx);
		}

		return output;
	}	

	public static StringBuffer getAddressDetails(HttpServletRequest request, UserSession userSession, String title, String actionPage, boolean isBillingAddress, String footerNote) throws SQLException{
		// Takes the postcode-lookup account code from the site settings.
		return getAddressDetails(request, userSession, title, actionPage, isBillingAddress, footerNote, userSession.getWebSite().getPcaAccountCode());
	}

	public static StringBuffer getAddressDetails(HttpServletRequest request, UserSession userSession, String title, String actionPage, boolean isBillingAddress, String footerNote, String pcaAccountCode) throws SQLException{
		// Includes the telephone and email fields.
		return getAddressDetails(request, userSession, title, actionPage, isBillingAddress, footerNote, pcaAccountCode, true);
	}
	
	/**
	 * Builds the full address form: an optional postcode lookup, the address section, delivery
	 * instructions, an optional note and a submit link whose hidden fields choose between update
	 * and add.
	 */
	public static StringBuffer getAddressDetails(HttpServletRequest request, UserSession userSession, String title, String actionPage, boolean isBillingAddress, String footerNote, String pcaAccountCode, boolean includeEmailAndTel) throws SQLException {

		StringBuffer output = new StringBuffer();
		WebSite website = userSession.getWebSite();

		output.append("<div class=\"checkoutcontainer\">");
		
		// With a lookup account code the outer form is named addresslookup and a lookup form
		// follows; without one the form is named addressdetails straight away.
		if(pcaAccountCode != null){
			output.append("<form method=\"post\" name=\"addresslookup\"  action=\"" + actionPage + "\">");
		}else{
			output.append("<form method=\"post\" name=\"addressdetails\" action=\"" + actionPage + "\">");
		}
		
		if(pcaAccountCode != null){
			
			output.append("<form name=\"pclookup\" action=\"#addressdetail\" method=\"POST\">");
			output.append("Post Code/Zip*");
			// Request attributes are Objects, so these calls use the Object overload of
			// escapeAttribute, which gives an empty string for null.
			output.append("<input class=\"inputitem\" type=\"text\" name=\"addrlu1\" value=\"" + escapeAttribute(request.getAttribute("addrlu1")) + "\"  />");
			output.append("House Name/Number*");
			output.append("<input class=\"inputitem\" type=\"text\" name=\"addrlu2\" value=\"" + escapeAttribute(request.getAttribute("addrlu2")) + "\" />");
			// Re-emits the current request parameters, except action, as hidden inputs so the
			// lookup post carries what was already entered.
			output.append(HTMLComponents2.duplicateRequestParams(request, true));
			// action=getAddr marks the post as a lookup; the script block at the end of the method
			// reacts to it.
			output.append("<input type=\"hidden\" name=\"action\" value=\"getAddr\" />");
			output.append("<button id=\"submit\" type=\"submit\" value=\"Find\">Find</button>");
			output.append("</form>");
			output.append("</form>");
			
			// A form named addressdetails is opened after the lookup markup, so the javascript
			// submit link and the focus script below find a form by that name in both branches.
			output.append("<form name=\"addressdetails\" action=\"" + actionPage + "\" method=\"post\">");
		}
				
		// Appends the name, address, country, delivery area and, when requested, telephone and
		// email fields into the same buffer.
		HTMLComponents2.getAddressSection(request, userSession, isBillingAddress, output, includeEmailAndTel);
				
		// Used to display the special instructions
		output.append("<div class=\"pagesubtitle\"><h2>" + website.getText("changeaddressheadertwo", "Delivery Instructions")+ "</h2></div>");
		output.append("<ul class=\"contentform\">");
		output.append("<li class=\"textbox\"><textarea name=\"specialinstructions\" rows=\"3\" cols=\"55\" class=\"textareaitem\" >");
		// A missing attribute reaches prepareAddressLineIn as the text null because of the string
		// concatenation.
		output.append(HTMLHelper.prepareAddressLineIn("" + request.getAttribute("specialinstructions")));
		output.append("</textarea></li>");
		
		// The label Note: and the note text are written only when a note is given.
		output.append(footerNote == null ? "" : "Note:");
		output.append(footerNote == null ? "" : footerNote);
		
		output.append("<li class=\"formbutton\"><a class=\"actionbutton\" href=\"javascript:document.addressdetails.submit();\" >");
		// An existing positive address id means update, with a hidden addressid field; null, blank
		// or 0 means add. A non-numeric value throws NumberFormatException out of the method.
		if (request.getAttribute("addressid") != null && !("" + request.getAttribute("addressid")).trim().equals("") && Integer.parseInt("" + request.getAttribute("addressid")) > 0) {
			output.append("<input type=\"hidden\" name=\"addressid\" value=\"" + request.getAttribute("addressid") + "\" />");
			output.append("<input type=\"hidden\" name=\"action\" value=\"update\" />");
			output.append(website.getText("formupdateaddress", "Update Address"));
		} else  {
			output.append("<input type=\"hidden\" name=\"action\" value=\"add\" />");
			output.append(website.getText("formaddaddress", "Add Address"));
		}
		output.append("</a></li>");
		output.append("</ul>");
		output.append("</form>");
		output.append("</div>");
		
		// After a lookup post the script focuses the name field and jumps to the #addressdetail
		// anchor so the filled form is in view.
		if (request.getAttribute("action") != null && request.getAttribute("action").toString().equals("getAddr")) {
			output.append("<script type='text/javascript'><!--");
			output.append("\tdocument.addressdetails.name.focus()\n\r");
			output.append("\t\n\rlocation.replace('#addressdetail')\n\r");
			output.append("\t\n\rdocument.addressdetails.name.focus()\n\r");
			output.append("//--></script>");
		}
		
		return output;
	}	 
	
	/**
	 * Returns only the address section, with telephone and email, and no form around it.
	 */
	public static StringBuffer getAddressDetails(HttpServletRequest request, UserSession userSession, boolean isBillingAddress) throws SQLException {
		StringBuffer output = new StringBuffer();
		HTMLComponents2.getAddressSection(request, userSession, isBillingAddress, output);
		return output;
	}
	
	/**
	 * Writes the address section, including email and telephone fields.
	 */
	private static void getAddressSection(HttpServletRequest request, UserSession userSession, boolean isBillingAddress, StringBuffer output) throws SQLException {
		// Forwards with telephone and email included.
		getAddressSection(request, userSession, isBillingAddress, output, true);
	}


	
	/**
	 * Writes the address fields as label/value pairs, each refilled from the request attribute of
	 * the same name as its input, so a failed submit shows what was entered.
	 */
	private static void getAddressSection(HttpServletRequest request,UserSession userSession, boolean isBillingAddress, StringBuffer output, boolean loadEmailAndTel) throws SQLException {
		// Pair of surname at index 0 and first names at index 1, split from a combined name when
		// the separate values are missing.
		Pair surnameFirstName = getSurnameFirstName(request);
		WebSite ws = userSession.getWebSite();
		
		//1st: surname/firstname
		output.append("<ul class=\"contentaddressform componentBorder componentFill1 formborder formfill\">");
		output.append("<li>");
		output.append("<ul id=\"addresssurname\" class=\"labelpairleft\">"); //labelpair class to see the widths of the label-value
		output.append("<li class=\"label\"> "+ ws.getText("registeraddresssurname","Surname*") +"</li>");
		output.append("<li class=\"value\"> <input class=\"inputitem\" type=\"text\" name=\"surname\" value=\"" + HTMLHelper.prepareAddressLineIn(""+ surnameFirstName.get(0)) + "\"> </li>");
		output.append("</ul>");
		output.append("</li>");
		output.append("<li>");
		output.append("<ul id=\"addressfirstname\" class=\"labelpairleft\">");
		output.append("<li class=\"label\"> "+ ws.getText("registeraddresfirstname","First Name(s)*") +"</li>");
		output.append("<li class=\"value\"> <input class=\"inputitem\" type=\"text\" name=\"firstnames\" value=\"" + HTMLHelper.prepareAddressLineIn(""+ surnameFirstName.get(1)) + "\"> </li>");
		output.append("</ul>");
		output.append("</li>");
		//Address
		output.append("<li>");
		output.append("<ul id=\"addressaddress1\" class=\"labelpairleft\">");
		output.append("<li class=\"label\"> "+ ws.getText("registeraddressaddress","Address*") +"</li>");
		output.append("<li class=\"value\"> <input class=\"inputitem\" type=\"text\" name=\"address1\" value=\"" + HTMLHelper.prepareAddressLineIn(""+ request.getAttribute("address1")) + "\"> </li>");
		output.append("</ul>");
		output.append("</li>");
		//Address2
		output.append("<li>");
		output.append("<ul id=\"addressaddress2\" class=\"labelpairleft\">");
		output.append("<li class=\"value\"> <input class=\"inputitem\" type=\"text\" name=\"address2\" value=\"" + HTMLHelper.prepareAddressLineIn(""+ request.getAttribute("address2")) + "\"> </li>");
		output.append("</ul>");
		output.append("</li>");
		//Address3
		output.append("<li>");
		output.append("<ul id=\"addressaddress3\" class=\"labelpairleft\">");
		output.append("<li class=\"label\"> "+ ws.getText("registeraddresscity","City*") +"</li>");
		output.append("<li class=\"value\"> <input class=\"inputitem\" type=\"text\" name=\"address3\" value=\"" + HTMLHelper.prepareAddressLineIn(""+ request.getAttribute("address3")) + "\"> </li>");
		output.append("</ul>");
		output.append("</li>");
		//County
		output.append("<li>");
		output.append("<ul id=\"addresscounty\" class=\"labelpairleft\">");
		output.append("<li class=\"label\"> "+ ws.getText("registeraddresscounty","County*") +"</li>");
		output.append("<li class=\"value\"> <input class=\"inputitem\" type=\"text\" name=\"county\" value=\"" + HTMLHelper.prepareAddressLineIn(""+ request.getAttribute("county")) + "\"> </li>");
		output.append("</ul>");
		output.append("</li>");
		//Post Code
		output.append("<li>");
		output.append("<ul id=\"addresspostcode\" class=\"labelpairleft\">");
		output.append("<li class=\"label\"> "+ ws.getText("registeraddresspostcode","Post Code") +"");
		// The asterisk marking a required field appears only when the site requires a post code.
		if (userSession.getWebSite().isPostCodeMandatory()) output.append("*");
		output.append("</li>");
		output.append("<li class=\"value\"> <input class=\"inputitem\" type=\"text\" name=\"postcode\" value=\"" + HTMLHelper.prepareAddressLineIn(""+ request.getAttribute("postcode")) + "\"> </li>");
		output.append("</ul>");
		output.append("</li>");
		//Country 
		output.append("<li>");
		output.append("<ul id=\"addresscountry\" class=\"labelpairleft\">");
		output.append("<li class=\"label\"> "+ ws.getText("registeraddresscountry","Country*") +"</li>");
		// The chosen country is taken as a String; an attribute of another type throws
		// ClassCastException.
		String cntry = (String) request.getAttribute("country");
		output.append("<li class=\"value\"> <select class=\"inputitem\" name=\"country\">");
		// The site builds the option list for the country select, given the chosen country.
		output.append(ws.getCountryList(cntry));
		output.append("</select> </li>");
		output.append("</ul>");
		output.append("</li>");
		//Delivery area
		output.append("<li>");
		output.append("<ul id=\"addressdelivery\" class=\"labelpairleft\">");
		output.append("<li class=\"label\"> "+ ws.getText("registeraddressdelivery","Delivery Area*") +"</li>");
		output.append("<li class=\"value\"> <select class=\"inputitem\" name=\"carriageregion\">");
		// Delivery-area options come from the session's carriage regions.
		output.append(userSession.getCarriageRegionsHTML(true));
		output.append("</select> </li>");
		output.append("</ul>");
		output.append("</li>");
		//Telephone
		if (loadEmailAndTel) {
			output.append("<li>");
			output.append("<ul id=\"addresstelephone\" class=\"labelpairleft\">");
			output.append("<li class=\"label\"> "+ ws.getText("registeraddresscity","Telephone") +"");
			// Telephone is marked required only for a billing address on sites that make telephone
			// compulsory.
			if (isBillingAddress && userSession.getWebSite().isTelephoneCompulsory()) output.append("*");
			output.append("</li>");
			output.append("<li class=\"value\"> <input class=\"inputitem\" type=\"tel\" name=\"telephone\" value=\"" + HTMLHelper.prepareAddressLineIn(""+ request.getAttribute("telephone")) + "\"> </li>");
			output.append("</ul>");
			output.append("</li>");
			//Email Address
			output.append("<li>");
			output.append("<ul id=\"addressemailaddress\" class=\"labelpairleft\">");
			output.append("<li class=\"label\"> "+ ws.getText("registeraddressemail","Email Address") +"");
			// Email is marked required for every billing address and for no other.
			output.append(isBillingAddress ? "*" : "");
			output.append("</li>");
			output.append("<li class=\"value\"> <input class=\"inputitem\" type=\"email\" name=\"emailaddress\" value=\"" + HTMLHelper.prepareAddressLineIn(""+ request.getAttribute("emailaddress")) + "\"> </li>");
			output.append("</ul>");
			output.append("</li>");
			//configurable message text
			if (isBillingAddress && userSession.getWebSite().isTelephoneOrEmailMandatoryWithinAddress()) {
				output.append("<li class=\"message\">");
				output.append(userSession.getWebSite().getText("addressTelorEmail","Please give either telephone or email address (only used if we need to contact you regarding this order)."));
				output.append("</li>");
			}
		}
		output.append("</ul>");
	}
	
	/*Attempt to split composed name into discrete parts*/
	public static Pair getSurnameFirstName(HttpServletRequest request) {
		// Reads the combined name and the separate surname and first-names attributes from the
		// request.
		return getSurnameFirstName(request.getAttribute("name"), request.getAttribute("surname"), request.getAttribute("firstnames"));
	}
	
	/**
	 * Splits a combined name on single spaces: the last word is the surname and the earlier words,
	 * joined by one space, are the first names; e.g. 'first middle last' gives surname 'last' and
	 * first names 'first middle'. A one-word name gives that word as surname and empty first
	 * names.
	 */
	public static Pair getSurnameFirstName(Object paramName, Object paramSurname, Object paramFirstNames) {
		String name = "";
		String firstnames = "";
		String surname = "";
		String[] names;
		
		if (paramName != null)
		{
			name = paramName+"";
			
			// Consecutive spaces give empty words, which end up as extra spaces inside the first
			// names.
			names = name.split(" ");
			
			firstnames = "";
			surname = "";
			
			String n;
			for (int i = 0; i < names.length; i++)
			{
				n = names[i];
				if (i == names.length - 1)
				{
					//last element=surname
					surname = n;
				} else {
					if (!firstnames.equals("")) firstnames += " ";
					firstnames += n;
				}
			}
		}

		// Separate surname or first-names values override the split parts when non-null and not
		// equal to the empty string.
		if (paramSurname != null && !paramSurname.equals("")) surname = paramSurname+"";
		if (paramFirstNames != null && !paramFirstNames.equals("")) firstnames = paramFirstNames+"";
		
		// The order is surname then first names, as callers read index 0 and then 1.
		return new Pair(surname,firstnames);
	}

	
	/**
	 * Builds the account fields (gender, optional date of birth, marketing source and opt-in)
	 * inside a list with no form, refilled from request attributes.
	 */
	public static StringBuffer getAccountDetails(HttpServletRequest request,UserSession userSession) {
		StringBuffer output = new StringBuffer();
		WebSite ws = userSession.getWebSite();

		output.append("<ul class=\"contentaccountform componentBorder componentFill1 formborder formfill\">");// contentAccount
		//Gender
		output.append("<li>");
		output.append("<ul id=\"accountgender\" class=\"labelpairleft\">");//input-label-container
		output.append("<li class=\"label\">" + ws.getText("registeraddressgender","Gender:")+"</li>");

		output.append("<li class=\"value\">");
		// A radio is checked when the gender attribute is exactly m or f; any other value leaves
		// both unchecked.
		output.append("<input type='radio' "+(request.getAttribute("gender") != null && (""+request.getAttribute("gender")).equals("m") ? "checked" : "") +" name='gender' value='m'/>Male");
		output.append("<input type='radio' "+(request.getAttribute("gender") != null && (""+request.getAttribute("gender")).equals("f") ? "checked" : "") +" name='gender' value='f' />Female");
		output.append("</li>");

		output.append("</ul>");
		output.append("</li>");

		//DOB
		if (ws.isShowDOB()) {
			output.append("<li>");
			output.append("<ul id=\"accountdob\" class=\"labelpairleft\">");
			output.append("<li class=\"label\">" + ws.getText("registeraddressdob","Date of Birth:")+"</li>");
			output.append("<li class=\"value\">");
			output.append("<input class='inputitem' type='text' name='dob1' maxlength='2' size='2' value='"+ escapeAttribute(request.getAttribute("dob1")) +"' />/");
			output.append("<input class='inputitem' type='text' name='dob2' maxlength='2' size='2' value='"+ escapeAttribute(request.getAttribute("dob2")) +"' />/");
			output.append("<input class='inputitem' type='text' name='dob3' maxlength='4' size='4' value='"+ escapeAttribute(request.getAttribute("dob3")) +"' /> (dd/mm/yyyy)");
			output.append("</li>");
			output.append("</ul>");

			output.append("</li>");
		}
		//Who referred you?
		output.append("<li>");
		output.append("<ul id=\"accountmarketing\" class=\"labelpairleft\">");
		output.append("<li class=\"label\">");
		output.append(ws.getMarketingSourceText());
		// Required marker shown when the site makes the marketing source compulsory.
		if (ws.isMarketingSourceCompulsory()) output.append("*");
		output.append("</li>");
		output.append("<li class=\"value\">");
		// A missing marketing source becomes empty and a missing opt-in becomes 0, so the box
		// starts unticked.
		String s = request.getAttribute("marketingsource") == null ? "" : request.getAttribute("marketingsource")+"";
		String oi = request.getAttribute("optin") == null ? "0" : request.getAttribute("optin")+"";
		output.append("<select class='inputitem' name='marketingsource' value='" + escapeAttribute(s) + "'><option value=''>[please choose]");
		// The site builds the source options, given the current choice.
		output.append(userSession.getWebSite().getMarketingSourceList(25,s));
		output.append("</select>");
		output.append("</li>");
		output.append("</ul>");
		output.append("</li>");
		//occ mail outs
		output.append("<li id=\"accountcheckbox\">");
		// Ticked only when the opt-in value is exactly 1.
		output.append("<input type='checkbox' "+(oi.equals("1") ? "checked" : "")+" name='optin' value='1' />"
				+ "We send out occasional information about our products and services. Tick the box if you wish to receive this information.");
		output.append("</li>");
		
		return output;
	}
	
	/*Show trail*/
	public static StringBuffer getTrail(HttpServletRequest request,UserSession userSession, String title) {
		StringBuffer output = new StringBuffer();

		// The trail markup comes from the session, given the page title and the full URL of this
		// request.
		output.append(userSession.getTrailHTML(title,UserSession.getFullURL(request),true));
		
		return output;
	}
	
	public static StringBuffer duplicateRequestParams(HttpServletRequest request,boolean excludeAction) {
		// Hidden inputs rather than jsp:param tags.
		return duplicateRequestParams(request,excludeAction,false);
	}
	
	private static String escapeAttribute(Object value) {
		// Null becomes empty. The & is replaced first so the entities added by the later
		// replacements are not escaped again, e.g. a quote becomes &quot; rather than &amp;quot;.
		if (value == null) return "";
		return value.toString().replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&#39;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	/**
	 * Copies request parameters into the page so a resubmitted form carries the same values.
	 */
	public static StringBuffer duplicateRequestParams(HttpServletRequest request,boolean excludeAction,boolean asJSPParams) {
		//sometimes we need to duplicate parameters - e.g. when forms fail
		StringBuffer output = new StringBuffer();
		String param;
		// The output order follows the container's enumeration of parameter names.
		Enumeration en = request.getParameterNames();
		
		while (en.hasMoreElements()) {
			param = en.nextElement()+"";
			// Skipping action lets the caller write its own action field.
			if (excludeAction && param.equals("action")) continue;
			// getParameter gives the first value of a parameter sent several times, so only that
			// value is copied.
			String thisValue = request.getParameter(param);
			if (thisValue != null) {
				if (asJSPParams) {
					// jsp:param tags for use inside a jsp:include or jsp:forward, with name and
					// value escaped.
					output.append("<jsp:param name=\"" + escapeAttribute(param) + "\" value=\"" + escapeAttribute(thisValue) +"\" />");
				} else {
					//assume everything else is a hidden input; escape so the value cannot break out of the attribute:
					String safeParam = param.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
					String safeValue = thisValue.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
					output.append("<input type=\"hidden\" name=\"" + safeParam + "\" value=\"" + safeValue +"\" />");
				}
			}
		}
		
		return output;
	}
	
	
	public static String getTagFilters(WebSite website, UserSession userSession, HttpServletRequest request) {
		// Default classes for the select boxes and the GO button.
		return getTagFilters(website,userSession,request,"topTagSelect","btn");
	}
	
	/*NAV tag filters*/
	public static String getTagFilters(WebSite website, UserSession userSession, HttpServletRequest request, String selectClass, String submitClass) {
		// Not a refinement search.
		return getTagFilters(website,userSession,request,selectClass,submitClass,false);
	}
	
	/*NAV tag filters*/
	public static String getTagFilters(WebSite website, UserSession userSession, HttpServletRequest request, String selectClass, String submitClass,boolean isRefinement) {
		// Wraps the select boxes in a GET form to index.jsp with a GO button; when there are no
		// options the result is an empty string, so no empty form is written.
		StringBuilder output = new StringBuilder();
		// The request-less overload is used, so no page model is populated and the homepage cache
		// rules apply to this call.
		String tagFilterOptions = getTagFilterOptions(userSession,selectClass,false,isRefinement);
		if (tagFilterOptions != null && !tagFilterOptions.equals("")) {
			output.append("<form name=\"selectForm\" action=\"index.jsp\" method=\"get\">");
			output.append(tagFilterOptions);
			output.append("<button id=\"submit\" class=\"" +submitClass+ "\" type=\"submit\" value=\"GO\">GO</button>");
			output.append("</form>");
		}
		
		return output.toString();
	}
	
	public static String getTagFilterOptions(UserSession userSession, String selectClass, boolean submitOnChange) {
		// No refinement search.
		return getTagFilterOptions(userSession,selectClass,submitOnChange,false);
	}

	public static String getTagFilterOptions(HttpServletRequest request,UserSession userSession, String selectClass, boolean submitOnChange) {
		// No refinement search, with the request available for page-model population and counts.
		return getTagFilterOptions(request,userSession,selectClass,submitOnChange,false);
	}

	public static String getTagFilterOptions(UserSession userSession, String selectClass, boolean submitOnChange,boolean isRefinementSearch) {
		// No request: no page model is populated, and counts are shown only when
		// isRefinementSearch is set.
		return getTagFilterOptions(null,userSession,selectClass,submitOnChange,isRefinementSearch);
	}

	/**
	 * Builds one select per top-level tag header, listing its tags. With no selections and outside
	 * a refinement search, the whole result is cached once for the site in the article menu.
	 */
	public static String getTagFilterOptions(HttpServletRequest request,UserSession userSession, String selectClass, boolean submitOnChange,boolean isRefinementSearch) {
		boolean debug = false;
		
		StringBuilder tagFilterOptions = null;
		
		//if we're viewing a stock listing page, ensure its page model is populated:
		if (request != null) {
			// Populating the listing controller's page model first lets the session's tag settings
			// match the current page before counts are read; failures are only logged.
			try {
				PageController pc = userSession.getWebController().getCurrentPageController();
				if (pc instanceof StockListingPageController) {
					((StockListingPageController)pc).populatePageModel(request, userSession.getWebController().getParamPid());
				} 
			} catch (Exception ee) {
				userSession.getWebSite().writeToLog(ee);
			}
		}
		
		WebSite website = userSession.getWebSite();

		TagCollection currentTagSettings = userSession.getCurrentTagSettings();//avoid cached homepage quickshop nav if rendering while user making refinement selections
		String selectDefaultTxt;
		int i;
		int j;
		long startTime = 0;

		
		// Placeholder stored in the homepage cache while it is being built; the same text is
		// compared at the end to decide whether this call stores its result.
		String defaultQuickshopBuildingString = "<div id=\"quickshopcalc\"><i>currently calculating following a website restart, refresh the page to retry...</u></div>";
		
		//Home page cached quickshop nav
		if (!isRefinementSearch && (currentTagSettings == null || currentTagSettings.size() == 0)) {
			//this is a quickshop - cache the output since it is the same for all users when they click on a quickshop prior to making selections
			if (website.getArticleMenu().getHomePageQuickShopHtmlCache() != null) {
				return website.getArticleMenu().getHomePageQuickShopHtmlCache().toString();
			} else {
				// The start time is taken only when this call begins the cache build; the log line
				// at the end uses it.
				startTime = System.currentTimeMillis();
				//this won't stop multiple threads from hitting this simultaneously, but it will prevent erroneous re-caching once another thread responds
				website.getArticleMenu().setHomePageQuickShopHtmlCache(new StringBuilder(defaultQuickshopBuildingString));
			}
		}
		
		// Top-level headers are cached in the article menu under the site's root id.
		ArrayList topTags = website.getArticleMenu().getQuickShopTagCache(website.getRootId());
		if (topTags == null) {
			topTags = website.getArticleMenu().getTopLevelTags();
			website.getArticleMenu().addQuickShopTagCache(website.getRootId(), topTags);
		}
		// No headers leaves tagFilterOptions null, which the method turns into an empty string.
		if (topTags != null && topTags.size() > 0) {
			Pair currTagHdr;
			Integer currTagHdrIdInt;
			String currTagHdrIdDesc;
			StringBuilder thisTagHdrHtml;
			StringBuilder thisTagHdrHtmlHead;
			// Null at this point in every call, so the hidden fields are written once before the
			// first header.
			if (tagFilterOptions == null) {
				tagFilterOptions = new StringBuilder();

				// tag=qs marks the submission as a quick shop.
				tagFilterOptions.append("<input type='hidden' name='tag' value='qs' />");
				if (isRefinementSearch) {
					//we need to pass through the quickshop category id
					tagFilterOptions.append("<input type='hidden' name='id' value='"+ userSession.getWebController().getId() + "' />");
				}

			}
			
			for (i = 0; i < topTags.size(); i++) {
				currTagHdr = (Pair) topTags.get(i);
				currTagHdrIdInt = (Integer) currTagHdr.get(0);
				currTagHdrIdDesc = (String)  currTagHdr.get(1);
				if (debug) website.writeToLog("getTagFilterOptions: 10: "+ currTagHdrIdInt +"  "+ currTagHdrIdDesc);

				thisTagHdrHtml = new StringBuilder();
				thisTagHdrHtmlHead = new StringBuilder();
				thisTagHdrHtmlHead.append("<li class=\"quickshopselect\"> \n");
				// Select name and id are tagHdrId followed by the header id, e.g. tagHdrId7, the
				// names that getTagParams and isAllQuickShopAndAllDefault look for.
				thisTagHdrHtmlHead.append("<select name=\"tagHdrId"+ currTagHdrIdInt +"\" id=\"tagHdrId"+ currTagHdrIdInt +"\" ");
				if (submitOnChange) thisTagHdrHtmlHead.append("onchange=\"submit()\" ");
				thisTagHdrHtmlHead.append("class=\""+selectClass+"\" >");
				// The first option has value 0 with text such as 'Any Colour...'; value 0 means no
				// choice for this header.
				selectDefaultTxt = website.getText("index.quickshopprefix","Any ") + currTagHdrIdDesc +"...";
				thisTagHdrHtmlHead.append("<option value=\"0\">" + selectDefaultTxt +"</option>");

				ArrayList thisTagHdrTags = null;
				ArrayList thisTagTag;
				Triplet currTagItem;
				Integer currTagItemId;
				String currTagItemDesc;
				int currNumVaIdsTagged;
				boolean currTagAlreadySelected;
				// Uncounted tags, cached per header, are used when nothing is selected or when a
				// non-refinement call has no request; otherwise tags are fetched with counts
				// against the session's current selections.
				if ((!isRefinementSearch && request == null) || currentTagSettings == null || currentTagSettings.size() <= 0) {
					//no tag selections yet - just list out the tags for this header:
					if (debug) website.writeToLog("getTagFilterOptions: 40");
					// Per-header tag lists share the article menu cache with the top-level list,
					// keyed by header id.
					thisTagHdrTags = website.getArticleMenu().getQuickShopTagCache(currTagHdrIdInt);//cache tags for quickcache homepage
					if (thisTagHdrTags == null) {
						if (debug) website.writeToLog("getTagFilterOptions: 50");
						thisTagHdrTags = website.getArticleMenu().getTags(currTagHdrIdInt.intValue());
						website.getArticleMenu().addQuickShopTagCache(currTagHdrIdInt, thisTagHdrTags);
					} 
					if (debug) website.writeToLog("getTagFilterOptions: 60: thisTagHdrTags: "+ thisTagHdrTags);
				} else {
					//user has made tag selections - count the tags against them
					if (debug) website.writeToLog("getTagFilterOptions: 20");
					thisTagHdrTags = website.getArticleMenu().getTags(currTagHdrIdInt.intValue(),userSession,false,true);
					if (debug) website.writeToLog("getTagFilterOptions: 30: thisTagHdrTags: "+ thisTagHdrTags);
				}
				if (debug) website.writeToLog("getTagFilterOptions: 70: thisTagHdrTags: "+ thisTagHdrTags);
				
				if (thisTagHdrTags != null && thisTagHdrTags.size() > 0) {
					for (j = 0; j < thisTagHdrTags.size(); j++) {
						currTagAlreadySelected = false;
						// Each tag is a Triplet of id, description and the number of items tagged,
						// where -1 means no count.
						currTagItem = (Triplet)thisTagHdrTags.get(j);
						currTagItemId = (Integer) currTagItem.get(0);
						currTagItemDesc = (String) currTagItem.get(1);
						currNumVaIdsTagged = (Integer) currTagItem.get(2);//get this pre-tag selection so user has an indication of what the selection will give them without actually selecting
						
						if (debug) website.writeToLog("getTagFilterOptions: 80: currTagItemDesc: "+ currTagItemDesc + "   currNumVaIdsTagged: "+ currNumVaIdsTagged );
						// Counts are shown only with a request or in a refinement search, e.g.
						// 'Red (12)'; a count of -1 adds nothing.
						if (request != null || isRefinementSearch) {
							if (currNumVaIdsTagged > -1) {
								//tag has a count associated with it
								currTagItemDesc += " ("+ currNumVaIdsTagged + ")";
							}
						}
						
						// A header's selections are held as a list of pairs in the tag collection;
						// the last pair is taken as the current choice.
						if (currentTagSettings != null && currentTagSettings.size() > 0 && currentTagSettings.containsKey(currTagHdrIdInt)) {
							//this is a default selection - highlight in nav
							thisTagTag = (ArrayList) currentTagSettings.get(currTagHdrIdInt);
							Pair selectedPair = (Pair) thisTagTag.get(thisTagTag.size() -1);
							Integer alreadySelectedId = (Integer) selectedPair.get(0);
							if (alreadySelectedId.equals(currTagItemId)) {
								//selected
								currTagAlreadySelected = true;
							}
						}
						//build the select html:
						if (currTagAlreadySelected || currNumVaIdsTagged == -1 || currNumVaIdsTagged > 0) {
							thisTagHdrHtml.append("<option value=\""+ currTagItemId + "\" "+ (currTagAlreadySelected ? "selected=\"selected\"" : "") +">"+ currTagItemDesc + "</option>");
						}
					}
				}
				
				
				// A header with no options is left out; otherwise the head, the options and the
				// closing tags are joined and appended.
				if (thisTagHdrHtml.length() > 0) {
					//Close select and li:
					thisTagHdrHtml = new StringBuilder(thisTagHdrHtmlHead.toString() + thisTagHdrHtml + "</select> \n </li>");
					tagFilterOptions.append(thisTagHdrHtml);
				} 
			}
		}
		
		if (debug) website.writeToLog("getTagFilterOptions: 90: isRefinementSearch: "+ isRefinementSearch);
		//home page nav set
		if (!isRefinementSearch && (""+ website.getArticleMenu().getHomePageQuickShopHtmlCache()).equals(defaultQuickshopBuildingString)) {
			website.getArticleMenu().setHomePageQuickShopHtmlCache(tagFilterOptions);
			long endTime = System.currentTimeMillis();
			// Whole seconds by integer division, e.g. 2500 ms logs 2.
			website.writeToLog("Cached homepage quickshop tags in " + ((endTime - startTime)/1000L) +" seconds");
		}
		if (debug) website.writeToLog("getTagFilterOptions: 100");
		
		// Null only when there were no top-level headers.
		if (tagFilterOptions == null) {
			return "";
		} else {
			return tagFilterOptions.toString();
		}
	}

  
  public static String getCurrentRefinementSelection(HttpServletRequest request, UserSession userSession, String selectClass, String refineTextPrefix)
  {
    // Starts with an empty list of descriptions used.
    return getCurrentRefinementSelection(request, userSession, selectClass, refineTextPrefix, new ArrayList<String>());
  }
  
  
  /**
   * Writes the current refinement selections as a list of links, one per pair of label and URL
   * from the refinement settings; returns an empty string when nothing is selected.
   */
  public static String getCurrentRefinementSelection(HttpServletRequest request, UserSession userSession, String selectClass, String refineTextPrefix, ArrayList<String> currentDescsUsed)
  {
    String currRefineHtml = "";
    
    ArrayList<Pair> currentSelection = NavigationRefinementSettings.getRefinementCurrentSelection(request, userSession);
    
    if(currentSelection.size() > 0)
    {
      currRefineHtml += "<div id=\"taghdrsearch\" class=\"refineblock\">";
      currRefineHtml += "<ul class=\"refineitems\">";
      for(int i=0; i < currentSelection.size(); ++i)
      {
        // Pair index 1 holds the URL, escaped for the attribute, and index 0 the label.
        currRefineHtml += "<li><a href=\"" + escapeAttribute(currentSelection.get(i).get(1).toString()) + "\">" + currentSelection.get(i).get(0).toString() + "</a></li>";
      }
      currRefineHtml += "</ul>";        
      currRefineHtml += "</div>";
    }
    
    return currRefineHtml;
  }
  
    
  
  public static String getCurrentTagFilterRefinementSelection(HttpServletRequest currentRequest, UserSession userSession, String selectClass, String refineTextPrefix)
  {
    // Despite sharing a name with the overload below, this one returns the markup of
    // getCurrentRefinementSelection, not a map.
    return getCurrentRefinementSelection(currentRequest, userSession, selectClass, refineTextPrefix, new ArrayList<String>());
  }
  
  /**
   * Returns one HTML block per active refinement (brand, selected tag per header, option levels 1
   * to 3 and search text), keyed by its description so the caller can sort them.
   */
  public static Hashtable<String,String> getCurrentTagFilterRefinementSelection(HttpServletRequest currentRequest, UserSession userSession, String selectClass, String refineTextPrefix, ArrayList<String> currentDescsUsed)
  {
    Hashtable<String,String> resultsToBeSorted = new Hashtable<String,String>();
    StringBuilder output = new StringBuilder();
    WebSite website = userSession.getWebSite();
    
    // Refinement query string from the settings; each tag header's current value is read from it
    // below.
    String params = userSession.getNavigationRefinementSettings().getRefinementAsQueryString(true, true, true, true, true, true, true, true, false);
        
    // All parameter reads below use this stored request rather than the one passed in; with none
    // stored, the page-name cache is cleared and an empty map returned.
    HttpServletRequest request = userSession.getNavigationRefinementSettings().getLastRequest();
    if(request == null)
    {
      userSession.getNavigationRefinementSettings().clearCurrentRefinementPageNameCache();
      return resultsToBeSorted;
    }
    
    // Brand block when a brand is set and is neither 0 nor blank.
    if(request.getParameter("brand") != null && !request.getParameter("brand").trim().equals("0") && !request.getParameter("brand").trim().equals(""))
    {
      String brandDesc = "";
      Connection conn = null;
      Statement stmt = null;
      
      try 
      {
        conn = userSession.getWebSite().getConnection();
        stmt = conn.createStatement();
        // the brand id is parsed as a number so that no request text reaches the SQL
        String sql = "select domain_description from domain_data where domain_id = " + Long.parseLong(request.getParameter("brand").trim());
        // A non-numeric brand makes parseLong throw before the query runs; the catch logs it and
        // the description stays empty.
        ResultSet rs = stmt.executeQuery(sql);
        
        // Only the first row is used.
        if(rs.next())
        {
          brandDesc = rs.getString(1);
        }
      }
      catch(Exception sqlEx)
      {
        userSession.getWebSite().writeToLog(sqlEx);
      }
      finally
      {
        // Closing a null statement throws NullPointerException, which this empty catch absorbs, as
        // does the one around the release call.
        try{stmt.close();}catch(Exception e){}
        try{userSession.getWebSite().releaseConnection(conn);}catch(Exception e){}          
      }      

      output.append("<div id=\"refinebrandcurrent\" class=\"refineblock\">");
        output.append("<ul class=\"refineitems\">");
        String myParams = params;
        String myParamOrigParamEntry = "brand=" + request.getParameter("brand"); 
        myParams = myParams.replace("&" + myParamOrigParamEntry, "");
        myParams = myParams.replace(myParamOrigParamEntry, "");
        // The brand description is the cache key, so the URL recorded when this brand was first
        // shown is reused, and the key is added to currentDescsUsed.
        output.append("<li><a href=\"" + escapeAttribute(HTMLComponents2.getCategoryRefinementPageName(request, "", userSession.getNavigationRefinementSettings(), brandDesc, currentDescsUsed)) + "\" >" + brandDesc + "</a></li>");
        output.append("</ul>");        
      output.append("</div>");
      
      output.append("</div>");
      
      
      // Keyed by brand description; a later block with the same description replaces this entry.
      resultsToBeSorted.put(brandDesc, output.toString());
      output = new StringBuilder();
    }
    
    // Top-level headers read without the quick-shop cache.
    ArrayList topTags = website.getArticleMenu().getTopLevelTags();
    
    TagCollection tagCollection = userSession.getCurrentTagSettings();
    
    if(topTags != null && topTags.size() > 0)
    {
      for(int i=0; i < topTags.size(); ++i)
      {
        Pair pair = (Pair)topTags.get(i);
        Integer id = (Integer)pair.get(0);
        String desc = (String)pair.get(1);
        
        // Current value of tagHdrId<id> in the refinement query string, e.g. tagHdrId7=12 gives
        // 12; blank or 0 means no choice for this header.
        String currentValue = HTMLHelper.getURLQueryParameterValue(params, "tagHdrId" + id);
        String myParamOrigParamEntry = "tagHdrId" + id + "=" + currentValue;
        String tagDesc = "";
        String selectedTagDesc = "";
        
        if(!currentValue.equals("") && !currentValue.equals("0"))
        {
          output.append("<div id=\"refinetagcurrent\">");        
          output.append("<div id=\"taghdr" + id + "\" class=\"refineblock\">");
          output.append("<ul class=\"refineitems\">");
          // Tags for this header with counts for the session.
          ArrayList tags = website.getArticleMenu().getTags(id.intValue(), userSession);
                          
          if(tags != null && tags.size() > 0)
          {
            for(int j=0; j < tags.size(); ++j)
            {                
              boolean selected = false;
              
              Triplet tagPair = (Triplet)tags.get(j); 
              Integer tagId = (Integer)tagPair.get(0);
              
              tagDesc = (String)tagPair.get(1);
              Integer numVaIdsTagged = (Integer)tagPair.get(2);
              if(tagCollection != null && tagCollection.size() > 0 && tagCollection.containsKey(id))
              {
                // The last pair in the header's list is the current choice, as in
                // getTagFilterOptions.
                ArrayList currSelected = (ArrayList)tagCollection.get(id);
                Pair selectedPair = (Pair)currSelected.get(currSelected.size() -1);
                Integer alreadySelected = (Integer)selectedPair.get(0);
                
                if(alreadySelected.equals(tagId))
                {
                  selected = true;
                }
              }
              
              if(selected)
              {
                String myParams = params;
                
                myParams = myParams.replace("&" + myParamOrigParamEntry, "");
                myParams = myParams.replace(myParamOrigParamEntry, "");
                // The tag description is the cache key for the link, as with the brand.
                output.append("<li><a href=\"" + escapeAttribute(getCategoryRefinementPageName(request, "", userSession.getNavigationRefinementSettings(), tagDesc, currentDescsUsed)) + "\" >" + tagDesc + "</a></li>");
                selectedTagDesc = tagDesc;
                
              }
            }
          }
                    
          output.append("</ul>");
          output.append("</div>");
          
          output.append("</div>");
          
          // Keyed by the selected tag's description, or by an empty string if no tag matched the
          // stored selection.
          resultsToBeSorted.put(selectedTagDesc, output.toString());
          output = new StringBuilder();
        }
      }      
    }
    
    // Option levels 1 to 3 use titles 0 to 2 from the site; the helper adds its own block to the
    // map.
    if(website.getNavigationRefinementOptionsTitles() != null)
    {
      
      if(request.getParameter("optIdLev1") != null && !request.getParameter("optIdLev1").trim().equals("0") && !request.getParameter("optIdLev1").trim().equals(""))
      {
        addOptionLevelCurrentRefinement(request, userSession, refineTextPrefix, output, params, "optIdLev1", userSession.getWebSite().getNavigationRefinementOptionsTitles().get(0)+"", currentDescsUsed, resultsToBeSorted);
      }
      
      if(request.getParameter("optIdLev2") != null && !request.getParameter("optIdLev2").trim().equals("0") && !request.getParameter("optIdLev2").trim().equals(""))
      {
        addOptionLevelCurrentRefinement(request, userSession, refineTextPrefix, output, params, "optIdLev2", userSession.getWebSite().getNavigationRefinementOptionsTitles().get(1)+"", currentDescsUsed, resultsToBeSorted);
      }
      
      if(request.getParameter("optIdLev3") != null && !request.getParameter("optIdLev3").trim().equals("0") && !request.getParameter("optIdLev3").trim().equals(""))
      {
        addOptionLevelCurrentRefinement(request, userSession, refineTextPrefix, output, params, "optIdLev3", userSession.getWebSite().getNavigationRefinementOptionsTitles().get(2)+"", currentDescsUsed, resultsToBeSorted);
      }
      
    }
    
    // A fresh builder for the search block.
    output = new StringBuilder();
        
        
    // Search block when the search text is non-blank.
    if(request.getParameter("searchStr") != null && !request.getParameter("searchStr").trim().equals(""))
    {
      output.append("<div id=\"refinesearchstrcurrent\" class=\"refineblock\">");
        output.append("<ul class=\"refineitems\">");
        String myParams = params;
        String myParamOrigParamEntry = "searchStr=" + request.getParameter("searchStr");
        myParams = myParams.replace("&" + myParamOrigParamEntry, "");
        myParams = myParams.replace(myParamOrigParamEntry, "");
        String searchDesc = request.getParameter("searchStr");
        // the search text comes from the request, so it is escaped before it is written into the page
        String searchDescHtml = searchDesc.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        output.append("<li><a href=\"" + escapeAttribute(HTMLComponents2.getCategoryRefinementPageName(request, "", userSession.getNavigationRefinementSettings(), searchDesc, currentDescsUsed)) + "\" >" + searchDescHtml + "</a></li>");
        output.append("</ul>");        
        output.append("</div>");
      
      // Keyed by the raw search text.
      resultsToBeSorted.put(searchDesc, output.toString());
      output = new StringBuilder();
    }
    
    return resultsToBeSorted;
  
  }
  
  
  public static String getCategoryRefinementPageName(HttpServletRequest request, String tagDesc)
  {
    // No settings, cache key or list: a plain selecting link.
    return getCategoryRefinementPageName(request, tagDesc, null, null, null);
    
  }
  
  
  public static String getCategoryRefinementPageName(HttpServletRequest request, String tagDesc, NavigationRefinementSettings navigationRefinementSettings, String cacheKey, ArrayList<String> currentDescsUsed)
  {
    
    // Selecting rather than deselecting.
    return getCategoryRefinementPageName(request, tagDesc, navigationRefinementSettings, cacheKey, currentDescsUsed, false);
  }
  
  
  /**
   * Builds a .irc page URL from the current page name and a tag description, appending or removing
   * '_' plus the cleaned description; with a cache key and settings it instead returns the
   * settings' last URL and caches it under that key.
   */
  public static String getCategoryRefinementPageName(HttpServletRequest request, String tagDesc, NavigationRefinementSettings navigationRefinementSettings, String cacheKey, ArrayList<String> currentDescsUsed, boolean deselecting)
  {
    String pageName = null;
    // On a cache hit the stored URL is returned and the key recorded, so currentDescsUsed must be
    // non-null whenever a cache key and settings are passed.
    if(cacheKey != null && navigationRefinementSettings != null && navigationRefinementSettings.getCurrentRefinementPageNameCache().containsKey(cacheKey))
    {
      currentDescsUsed.add(cacheKey);
      return navigationRefinementSettings.getCurrentRefinementPageNameCache().get(cacheKey);
    }
    if(pageName == null && request != null)
    {
      // An origPageName request attribute, when set, is used instead of the request URI.
      if(request.getAttribute("origPageName") != null)
        pageName = "" + request.getAttribute("origPageName");
      else
        pageName = request.getRequestURI();
    }
    // Without a request and without a cache hit there is no page name, and null is returned; the
    // brand and price builders fall back to index.jsp.
    if(pageName == null)      
      return null;
        
    // Keeps the part after the last slash, e.g. /shop/shoes_red.irc gives shoes_red.irc.
    pageName = pageName.substring(pageName.lastIndexOf("/") + 1);
    
    // The first extension found among .irc, .htm and .jsp ends the category name, e.g. shoes.htm
    // or shoes.html gives shoes; without one the whole name is kept.
    int ircIdx = pageName.indexOf(".irc");
     
    if(ircIdx == -1)
      ircIdx = pageName.indexOf(".htm");
    
    if(ircIdx == -1)
      ircIdx = pageName.indexOf(".jsp");
        
    String categoryPageName = pageName;
    if(ircIdx > -1)
      categoryPageName = pageName.substring(0, ircIdx);
    
    
     // The description is cut at the first '(' or '[' to drop a count suffix, e.g. 'Red (12)'
     // gives 'Red '; these calls need a non-null description.
     if(tagDesc.indexOf("(") > -1)
       tagDesc = tagDesc.substring(0, tagDesc.indexOf("("));
     
     if(tagDesc.indexOf("[") > -1)
       tagDesc = tagDesc.substring(0, tagDesc.indexOf("["));

    try
    {
      
      if(tagDesc != null && !tagDesc.equals(""))
      {
        if(deselecting)
        {
          // Deselecting removes '_' plus the description after StringHelper.removeNonChars, lower
          // case and trim; e.g. if cleaning yields red, shoes_red becomes shoes.irc.
          categoryPageName = (categoryPageName.replace("_" + StringHelper.removeNonChars(tagDesc, true, false).toLowerCase().trim(), "")) + ".irc";
        }
        else
        {
          // Selecting appends it, e.g. shoes with red gives shoes_red.irc.
          categoryPageName = (categoryPageName) + "_" + StringHelper.removeNonChars(tagDesc, true, false).toLowerCase().trim() + ".irc";
        }
      }
      else     
        categoryPageName = categoryPageName + ".irc";
      
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
    
    try
    {
      // Made absolute with the site's base URL for this request.
      categoryPageName = WebSite.getBaseURL(request) + "/" + categoryPageName;
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
    
    if(cacheKey != null && navigationRefinementSettings != null)
    {       
      if(categoryPageName.lastIndexOf("_") > -1)
        categoryPageName = categoryPageName.substring(0, categoryPageName.lastIndexOf("_")) + ".irc";
      
      // With a cache key the returned URL is the settings' last URL plus its last query string,
      // e.g. last URL shoes.irc and query brand=4 give shoes.irc?brand=4.
      categoryPageName = navigationRefinementSettings.getLastURL() + ((navigationRefinementSettings.getLastQueryParams() != null && !navigationRefinementSettings.getLastQueryParams().trim().equals(""))?"?" + navigationRefinementSettings.getLastQueryParams():"");
      
      // A null last URL with no query string concatenates to the text null and falls back to
      // index.jsp.
      if(categoryPageName == null || categoryPageName.equals("null"))
        categoryPageName = "index.jsp";
      
      // The first URL for a key is kept; the key is moved to the end of the sequence list,
      // removing any earlier entry so it appears once, and is recorded in currentDescsUsed.
      if(!navigationRefinementSettings.getCurrentRefinementPageNameCache().containsKey(cacheKey))
      {
        navigationRefinementSettings.getCurrentRefinementPageNameCache().put(cacheKey, categoryPageName);
        navigationRefinementSettings.getCurrentRefinementPageNameSeq().remove(cacheKey);
        navigationRefinementSettings.getCurrentRefinementPageNameSeq().add(cacheKey);
        currentDescsUsed.add(cacheKey);
      }
    }
    
    
    
    return categoryPageName;
  }
  
  
  /**
   * Looks up the description of the option chosen at one level in the stored last request and adds
   * its block to the map under that description, then clears the shared builder.
   */
  private static void addOptionLevelCurrentRefinement(HttpServletRequest currentRequest, UserSession userSession, String refineTextPrefix, StringBuilder output, String params, String requestParam, String heading, ArrayList<String> currentDescsUsed, Hashtable<String, String> resultsToBeSorted)
  {            
    String desc = "";
    Connection conn = null;
    Statement stmt = null;
    
    HttpServletRequest request = userSession.getNavigationRefinementSettings().getLastRequest();
    
    try 
    {
      conn = userSession.getWebSite().getConnection();
      stmt = conn.createStatement();
      // A missing parameter becomes the text null, so parseLong throws, the catch logs it and the
      // description stays empty.
      String param = request.getParameter(requestParam) + "";
      
      // A comma means several options are chosen at this level; a fixed label is used without a
      // lookup.
      if(param.indexOf(",") == -1)
      {
        // the option id is parsed as a number so that no request text reaches the SQL
        String sql = "select description from option_data where option_id = " + Long.parseLong(param.trim());
        ResultSet rs = stmt.executeQuery(sql);

        if(rs.next())
        {
          desc = rs.getString(1);
        }
      }
      else
        desc = "[multiple tags]";
    }
    catch(Exception sqlEx)
    {
      userSession.getWebSite().writeToLog(sqlEx);
    }
    finally
    {
      try{stmt.close();}catch(Exception e){}
      try{userSession.getWebSite().releaseConnection(conn);}catch(Exception e){}          
    }      

    output.append("<div id=\"refine" + requestParam + "current\" class=\"refineblock\">");
      output.append("<ul class=\"refineitems\">");
      String myParams = params;
      String myParamOrigParamEntry = requestParam + "=" + request.getParameter(requestParam);;
      myParams = myParams.replace("&" + myParamOrigParamEntry, "");
      myParams = myParams.replace(myParamOrigParamEntry, "");
      // The option description is the cache key for the link.
      output.append("<li><a href=\"" + escapeAttribute(getCategoryRefinementPageName(request, "", userSession.getNavigationRefinementSettings(), desc, currentDescsUsed)) + "\" >" + desc + "</a></li>");
      output.append("</ul>");
    output.append("</div>");

    resultsToBeSorted.put(desc, output.toString());
    // Clears the caller's builder so its next block starts empty.
    output.setLength(0);
  
  }
  
  
    public static String getTagParams(HttpServletRequest request)
  {
    // Tag parameters with no leading ampersand and no tag=qs.
    return getTagParams(request, false, false);
  }
  
  
  /**
   * True when every parameter other than tag and id is 0, including tagHdrId values; e.g.
   * tag=qs&id=5&tagHdrId3=0 gives true, while tagHdrId3=8 or page=2 gives false. No parameters
   * give true, a null request false, and an exception false.
   */
  public static boolean isAllQuickShopAndAllDefault(HttpServletRequest request)
  {
    try
    {
      if(request == null)
        return false;
      
      Enumeration paramNames = request.getParameterNames();
      while(paramNames.hasMoreElements())
      {
        String attrib = (String)paramNames.nextElement();

        if(attrib.startsWith("tagHdrId"))
        {
          if(!request.getParameter(attrib).equals("0"))
            return false;          
        }
        else if(!attrib.equals("tag") && !attrib.equals("id") && !request.getParameter(attrib).equals("0"))
          return false;          
      }
    }
    catch(Exception ex)
    {
      return false;
    }
    
    return true;
  }
   
  /**
   * Joins the tagHdrId parameters in enumeration order, e.g. tagHdrId3=8 and tagHdrId5=2 give
   * tagHdrId3=8&tagHdrId5=2; an empty result stays empty whatever the flags.
   */
  public static String getTagParams(HttpServletRequest request, boolean includePreceedingAmpersandIfNonBlank, boolean includePreceedingTagParamIfNonBlank)
  {
    String tagParams = "";
    
    if(request == null)
      return tagParams;
    
    Enumeration paramNames = request.getParameterNames();
    while(paramNames.hasMoreElements())
    {
      String attrib = (String)paramNames.nextElement();
      
      if(attrib.startsWith("tagHdrId"))
      {
        if(!tagParams.equals(""))
          tagParams += "&";
        
        tagParams += attrib + "=" + request.getParameter(attrib);
      }
    }
    
    if(includePreceedingTagParamIfNonBlank && !tagParams.equals(""))
    {
      // tag=qs is added first, so with both flags the result starts with &tag=qs&.
      tagParams = "tag=qs&" + tagParams;
    }
    
    if(includePreceedingAmpersandIfNonBlank && !tagParams.equals(""))
    {
      tagParams = "&" + tagParams;
    }
    
    
    return tagParams;
  }


    public static String getTopSellersHTML(WebSite webSite) {
        // Count and image size come from the site settings, with default link classes.
        return getTopSellersHTML(webSite, webSite.getTopSellingItemsNumToShow(), webSite.getTopSellingItemsImageSize(), "menu", "stockitemthumbimage");
    }

    public static String getTopSellersHTML(WebSite webSite, int numToShow, int imageSize, String textLinkClassName, String imageLinkClassName) {
        // A window of 31 days by default.
        return getTopSellersHTML(webSite, numToShow, imageSize, textLinkClassName, imageLinkClassName, 31);
    }
    /**
     * Renders the top-selling items as a list in which each item gets an image link and a text
     * link to the same URL.
     */
    public static String getTopSellersHTML(WebSite webSite, int numToShow, int imageSize, String textLinkClassName, String imageLinkClassName, int numberOfDays) {
        StringBuilder html = new StringBuilder();
        try {
            // reset is true when the requested size or count differs from the stored one; the
            // stored values are updated first, so the next call with the same values passes false.
            boolean reset = true;
            if (webSite.getTopSellingItemsImageSize() == imageSize && webSite.getTopSellingItemsNumToShow() == numToShow) {
                reset = false;
            } else {
                webSite.setTopSellingItemsImageSize(imageSize);
                webSite.setTopSellingItemsNumToShow(numToShow);

            }


            // While the article menu is still building its top-seller list the method returns an
            // empty string.
            if (webSite.getArticleMenu().isTopSellersInitialising()) {
                return "";
            }

            // Each item array holds the image source at 0, the link at 1 and the description at 2.
            ArrayList<String[]> items = webSite.getArticleMenu().getTopSellers(numToShow, imageSize, reset, numberOfDays);

            if (items != null) {


                // Fixed off, so the optional newlines below are not written.
                boolean renderForHumanReadability = false;
                html.append("<ul>");
                for (String[] item : items) {

                    html.append("<li>");
                    if (renderForHumanReadability) html.append("\n");

                    html.append("<a href=\"").append(item[1]).append("\"");
                    if (imageLinkClassName != null && !"".equals(imageLinkClassName))
                        html.append(" class=\"").append(imageLinkClassName).append("\"");

                    html.append(">");
                    if (renderForHumanReadability) html.append("\n");

                    html.append("<img src=\"").append(item[0]).append("\" alt=\"").append(item[2]).append("\" title=\"").append(item[2]).append("\"");
                    if (imageLinkClassName != null && !"".equals(imageLinkClassName))
                        html.append(" class=\"").append(imageLinkClassName).append("\"");
                    html.append("/>");
                    html.append("</a>");
                    if (renderForHumanReadability) html.append("\n");

                    if (renderForHumanReadability) html.append("\n");
                    html.append("<a href=\"").append(item[1]).append("\"");
                    if (textLinkClassName != null && !"".equals(textLinkClassName))
                        html.append(" class=\"").append(textLinkClassName).append("\"");

                    html.append(">");

                    String shortDesc = item[2];
                    // With prefix sorting on, a dot in the first five characters ends a sort
                    // prefix that is cut off, e.g. '01. Kettle' gives 'Kettle'.
                    if (webSite.isAllowPrefixNumberDotSorting() && shortDesc.length() > 5 && shortDesc.substring(0, 5).indexOf(".") > -1) {
                        shortDesc = shortDesc.substring(shortDesc.substring(0, 5).indexOf(".") + 1).trim();
                    }
                    html.append(shortDesc);

                    if (renderForHumanReadability) html.append("\n");
                    html.append("</a>");

                    if (renderForHumanReadability) html.append("\n");
                    html.append("</li>");
                }

                html.append("</ul>");


            }

            // Stored again after the list is built; on an exception the catch logs it and the
            // partial markup is returned.
            webSite.setTopSellingItemsImageSize(imageSize);
            webSite.setTopSellingItemsNumToShow(numToShow);

        } catch (Exception e) {
            webSite.writeToLog(e);
        }

        return html.toString();
    }

	/**
	 * Page heading with an optional image and text; the text is left out when empty or equal to
	 * the literal text null.
	 */
	public static String getDrawContainerHeaderHTML(UserSession userSession, String pageTitle, String pageTitleText, String pageTitleImage) {



		StringBuffer output = new StringBuffer();
		output.append("<h1>" + pageTitle + "</h1>");


		if (pageTitleImage != null && !pageTitleImage.equals("")) {
			output.append("<img src=\"" + pageTitleImage + "\" alt=\"\" />");
		}

		if (!pageTitleText.equals("") && !pageTitleText.equals("null")) {
			output.append("\n<div id=\"pageTitleText\">" + pageTitleText + "</div>");
		}

		return output.toString();
	}



	/**
	 * Opens and releases a connection around the main builder; on an exception it logs and returns
	 * null.
	 */
	public static Pair getDrawGroupThumbHTML(HttpServletRequest request, UserSession userSession, Hashtable row, int vendorArticleId, boolean enableGroupImagePadding) {

		Pair thumbPair = null;
		Connection conn = null;
		try {
			conn = userSession.getWebSite().getConnection();

			thumbPair = getDrawGroupThumbHTML(conn, request, userSession, row, vendorArticleId, enableGroupImagePadding);

		} catch (Exception ee) {
			userSession.getWebSite().writeToLog(ee);
		} finally {
			if (conn != null) {
				try {
					userSession.getWebSite().releaseConnection(conn);
				} catch (Exception e) {
					//Do nothing
				}
			}
		}

		return thumbPair;
	}
	/**
	 * Returns a pair of the group thumbnail markup and the number of extra grid cells it uses: 0
	 * normally, or numStockItemsAcross minus 1 when the group's full text is shown, e.g. 4 across
	 * gives 3.
	 */
	public static Pair getDrawGroupThumbHTML(Connection conn, HttpServletRequest request, UserSession userSession, Hashtable row, int vendorArticleId, boolean enableGroupImagePadding) {


		StringBuffer output = new StringBuffer();
		int counterIncrement = 0;

		//Get the Parent Image

		WebSite website = userSession.getWebSite();
		
		int groupSize = website.getGroupThumbSize();
		String parentImageName = "";

		try {
			// Image name for the group at the site's group thumbnail size; a failure leaves an
			// empty name, which fails the file check below and shows the default image.
			parentImageName = website.getArticleMenu().getGroupImageName(vendorArticleId, groupSize);

		} catch (Exception e1) {
			website.writeToLog("HTMLComponents.getDrawGroupThumbHTML(): Could not read parentImageName for vendorArticleId: " + vendorArticleId + ". Reason: " + e1.getMessage());
		}

		//Kludge nasties
		if (parentImageName.indexOf("/cache/") > -1) {
			// Keeps the path from cache/ on, e.g. /img/cache/g1.png gives cache/g1.png.
			parentImageName = parentImageName.substring(parentImageName.indexOf("/cache/") + 1).trim();
		}
		// The remote host is matched by substring, so any host text containing one of the three
		// markers takes this branch.
		if ((request.getRemoteHost().indexOf("192.168") > -1 || request.getRemoteHost().indexOf("127.0.0.1") > -1 || request.getRemoteHost().indexOf("localhost") > -1) && !parentImageName.trim().equals("")) {
			// For local or 192.168 requests the name is rebuilt from whatever follows the first
			// "cache/". For example, "cache/a.png" stays "cache/a.png". An empty name (no group
			// picture) is left empty.
			parentImageName = "cache/" + parentImageName.substring(parentImageName.indexOf("cache/") + 6).trim();
		}

		// Names containing the host text checked here get the group size and a 4 inserted before
		// .png, e.g. size 150 turns x.png into x_150_4.png.
		if (parentImageName != null && parentImageName.indexOf("img.vendorcdn.example") > -1) {
			parentImageName = parentImageName.replace(".png", "_" + website.getGroupThumbSize() + "_" + "4.png");
		}




		//Get the Short Description
		String shortDesc = "" + (row != null ? row.get("vendor_article_short_desc") : "No description");
		// A dot within the first five characters ends a sort prefix that is removed, e.g. '02.
		// Chairs' gives 'Chairs'; a null row gives the text No description.
		if (shortDesc.length() > 5 && shortDesc.substring(0, 5).indexOf(".") > -1) {
			shortDesc = shortDesc.substring(shortDesc.substring(0, 5).indexOf(".") + 1).trim();
		}
		//Max Length check
		if (website.getWebsiteProductDescriptionLength() > 0) {
			if (shortDesc.length() > website.getWebsiteProductDescriptionLength()) {
				shortDesc = shortDesc.substring(0, website.getWebsiteProductDescriptionLength()).trim() + "...";
			}
		}

		//Generate the link        
		String link = "";
		if (row != null) {
			// Link to the group page with pid set to the parent article and id to this one, with &
			// written as &amp; for the attribute.
			link = ArticleMenu.getPageName(website, shortDesc, false) + "?pid=" + row.get("parent_vendor_article_id") + "&amp;id=" + row.get("vendor_article_id");

			// In compile-speed mode the stored page for the article replaces that link.
			if (website.getOptimisationMode() == WebSite.OPTIMISATION_MODE_COMPILE_SPEED) {
				link = website.getArticleMenu().getPageForVendorArticle((Integer) row.get("vendor_article_id"));
			}
		}

		//Check the full text
		int fullGroupWidth = website.getNumStockItemsAcross();
		String fullText = "";
		try {
			// Full text for the group; a SQLException leaves it empty, which selects the short
			// layout.
			fullText = userSession.getArticleDetail().getFullText(conn, vendorArticleId);
		} catch (SQLException e) {
			website.writeToLog("HTMLComponents.getDrawGroupThumbHTML(): Could not read fullText for vendorArticleId: " + vendorArticleId + ". Reason: " + e.getMessage());
		}

		// The full-text layout is used when text exists, is not the literal null and the site
		// shows text under groups; only this layout reports extra cells.
		if (!fullText.equals("") && !fullText.equals("null") && website.isShowTextUnderGroups()) {
			counterIncrement += fullGroupWidth - 1;

			// The short description is also written as a class name.
			output.append("<ul class=\"" + shortDesc + " groupthumbwrapper\">");
			output.append("\n<li class=\"groupimage\"><a href=\"" + link + "\" >");
			// The image file is checked relative to the site path; when it is missing, the site's
			// default group image is used.
			if ((new File(website.getWebSitePath(),parentImageName)).exists()) {
				output.append("<img  src=\"" + parentImageName + "\" class=\"stockgroupcell\" alt=\"" + shortDesc + "\" title=\"" + shortDesc + "\" />");
			} else {
				output.append("<img align=\"left\" src=\"" + website.getImagePath("ImageDefaultGroup.jpg") + "\" alt=\"" + shortDesc + "\" title=\"" + shortDesc + "\" class=\"stockgroupcell\" />");
			}
			output.append("</a></li>\n");
			output.append("<li class=\"groupname\"><a href=\"" + link + "\" >" + shortDesc + "</a></li>\n<li class=\"groupFullText\">" + fullText + "</li>");
			output.append("\n</ul>");
		} else {
			output.append("<ul class=\"" + shortDesc + " groupthumbwrapper\">");
			output.append("\n<li class=\"groupimage\"><a href=\"" + link + "\" >");
			if ((new File(website.getWebSitePath(),parentImageName)).exists()) {
				output.append("<img src=\"" + parentImageName + "\" class=\"noBorder\" alt=\"" + shortDesc + "\" title=\"" + shortDesc + "\" />");
			} else {
				output.append("<img src=\"" + website.getImagePath("defaultgroup.png") + "\" alt=\"" + shortDesc + "\" title=\"" + shortDesc + "\" class=\"noBorder\" />");
			}
			output.append("</a></li>");
			output.append("\n<li class=\"groupname\"><a href=\"" + link + "\" class=\"grouptextnew\">" + shortDesc + "</a></li>");
			output.append("\n</ul>");
		}
		// Pair of markup and extra cell count.
		return new Pair(output.toString(), new Integer(counterIncrement));
	}



	public static String getDrawStockThumbHTML(HttpServletRequest request, UserSession userSession,
			int vendorArticleId, int abBlobStorageId, String abShortDescription, String abClickLocation,
			String abDiscountSchemeDescString, String abPriceDescriptionPrefix, float abDiscPrice,
			float abUnitPrice, float rrp, int seq, int parentVendorArticleId, int vendorArticleClsfnId,
			int paramTransLineId, double quantityAvailable, double quantityInBasket, boolean isArticleSet, boolean isAllowOutOfStockOrdering,
			boolean allowUpdates, long blobStorageCreatedOn) throws SQLException {

		// Type 0 (product listing) with no ratings.
		return getDrawStockThumbHTML(request, userSession, vendorArticleId,
				abBlobStorageId, abShortDescription, abClickLocation,
				abDiscountSchemeDescString, abPriceDescriptionPrefix, abDiscPrice,
				abUnitPrice, rrp, seq, parentVendorArticleId, vendorArticleClsfnId,
				paramTransLineId, quantityAvailable, quantityInBasket, isArticleSet, isAllowOutOfStockOrdering,
				allowUpdates, 0, blobStorageCreatedOn, 0, 0);
	}

	public static String getDrawStockThumbHTML(HttpServletRequest request, UserSession userSession,
			int vendorArticleId, int abBlobStorageId, String abShortDescription, String abClickLocation,
			String abDiscountSchemeDescString, String abPriceDescriptionPrefix, float abDiscPrice,
			float abUnitPrice, float abRrp, int seq, int parentVendorArticleId, int vendorArticleClsfnId,
			int paramTransLineId, double quantityAvailable, double quantityInBasket, boolean isArticleSet, boolean isAllowOutOfStockOrdering,
			boolean allowUpdates, int type, long blobStorageCreatedOn, int numRatings, int averageRating) throws SQLException {

		// Empty supplier codes and barcode, zero supplier price and pack size.
		return getDrawStockThumbHTML(request, userSession, vendorArticleId,
				abBlobStorageId, abShortDescription, abClickLocation,
				abDiscountSchemeDescString, abPriceDescriptionPrefix, abDiscPrice,
				abUnitPrice, abRrp, seq, parentVendorArticleId, vendorArticleClsfnId,
				paramTransLineId, quantityAvailable, quantityInBasket, isArticleSet, isAllowOutOfStockOrdering,
				allowUpdates, type, blobStorageCreatedOn, numRatings, averageRating, "", "", "", "", 0f, 0, "");
	}

	/**
	 * Opens a connection for the builders below; on an exception it logs and returns null.
	 */
	public static String getDrawStockThumbHTML(HttpServletRequest request, UserSession userSession,
			int vendorArticleId, int abBlobStorageId, String abShortDescription, String abClickLocation,
			String abDiscountSchemeDescString, String abPriceDescriptionPrefix, float abDiscPrice,
			float abUnitPrice, float abRrp, int seq, int parentVendorArticleId, int vendorArticleClsfnId,
			int paramTransLineId, double quantityAvailable, double quantityInBasket, boolean isArticleSet, boolean isAllowOutOfStockOrdering,
			boolean allowUpdates, int type, long blobStorageCreatedOn, int numRatings, int averageRating, 
			String pvaVendorArticleCode, String pvaBarcode, String pvaManufacturerCode, String pvaGroupCode,
			float pvaPrice, int pvaMinQtyPerPack, String barcode) throws SQLException {
		String html = null;
		Connection conn = null;
		try {
			conn = userSession.getWebSite().getConnection();
			html = getDrawStockThumbHTML(conn, request, userSession, vendorArticleId, 
					abBlobStorageId, abShortDescription, abClickLocation, abDiscountSchemeDescString, abPriceDescriptionPrefix, abDiscPrice, 
					abUnitPrice, abRrp, seq, parentVendorArticleId, vendorArticleClsfnId,
					paramTransLineId, quantityAvailable, quantityInBasket, isArticleSet, isAllowOutOfStockOrdering,
					allowUpdates, type, blobStorageCreatedOn, numRatings, averageRating, pvaVendorArticleCode, pvaBarcode, 
					pvaManufacturerCode, pvaGroupCode, pvaPrice, pvaMinQtyPerPack, barcode);

		} catch (Exception ee) {
			userSession.getWebSite().writeToLog(ee);
		} finally {
			if (conn != null) {
				try {
					userSession.getWebSite().releaseConnection(conn);
				} catch (Exception e) {
					//Do nothing
				}
			}
		}
		return html;

	}

	public static String getDrawStockThumbHTML(Connection conn, HttpServletRequest request, UserSession userSession,
			int vendorArticleId, int abBlobStorageId, String abShortDescription, String abClickLocation,
			String abDiscountSchemeDescString, String abPriceDescriptionPrefix, float abDiscPrice,
			float abUnitPrice, float abRrp, int seq, int parentVendorArticleId, int vendorArticleClsfnId,
			int paramTransLineId, double quantityAvailable, double quantityInBasket, boolean isArticleSet, boolean isAllowOutOfStockOrdering,
			boolean allowUpdates, int type, long blobStorageCreatedOn, int numRatings, int averageRating, 
			String pvaVendorArticleCode, String pvaBarcode, String pvaManufacturerCode, String pvaGroupCode,
			float pvaPrice, int pvaMinQtyPerPack, String barcode) throws SQLException {

		// The article's order type, read with the given connection, later decides whether prices
		// are shown.
		int orderType = userSession.getArticleDetail().getOrderTypeDomainId(conn, vendorArticleId);
		return getDrawStockThumbHTML(conn, request, userSession, vendorArticleId,
				abBlobStorageId, abShortDescription, abClickLocation,
				abDiscountSchemeDescString, abPriceDescriptionPrefix, abDiscPrice,
				abUnitPrice, abRrp, seq, parentVendorArticleId, vendorArticleClsfnId,
				paramTransLineId, quantityAvailable, quantityInBasket, isArticleSet, isAllowOutOfStockOrdering,
				allowUpdates, type, blobStorageCreatedOn, numRatings, averageRating,
				pvaVendorArticleCode, pvaBarcode, pvaManufacturerCode, pvaGroupCode, pvaPrice, pvaMinQtyPerPack, barcode, orderType);

	}

	public static String getDrawStockThumbHTML(Connection conn, HttpServletRequest request, UserSession userSession,
			int vendorArticleId, int abBlobStorageId, String abShortDescription, String abClickLocation,
			String abDiscountSchemeDescString, String abPriceDescriptionPrefix, float abDiscPrice,
			float abUnitPrice, float abRrp, int seq, int parentVendorArticleId, int vendorArticleClsfnId,
			int paramTransLineId, double quantityAvailable, double quantityInBasket, boolean isArticleSet, boolean isAllowOutOfStockOrdering,
			boolean allowUpdates, int type, long blobStorageCreatedOn, int numRatings, int averageRating, 
			String pvaVendorArticleCode, String pvaBarcode, String pvaManufacturerCode, String pvaGroupCode,
			float pvaPrice, int pvaMinQtyPerPack, String barcode, int orderType) throws SQLException {

		// isOnMediaService is passed as false.
		return getDrawStockThumbHTML(conn, request, userSession, vendorArticleId,
				abBlobStorageId, abShortDescription, abClickLocation,
				abDiscountSchemeDescString, abPriceDescriptionPrefix, abDiscPrice,
				abUnitPrice, abRrp, seq, parentVendorArticleId, vendorArticleClsfnId,
				paramTransLineId, quantityAvailable, quantityInBasket, isArticleSet, isAllowOutOfStockOrdering,
				allowUpdates, type, blobStorageCreatedOn, numRatings, averageRating,
				pvaVendorArticleCode, pvaBarcode, pvaManufacturerCode, pvaGroupCode, pvaPrice, pvaMinQtyPerPack, barcode, orderType, false);

	}
	public static String getDrawStockThumbHTML(Connection conn, HttpServletRequest request, UserSession userSession,
			int vendorArticleId, int abBlobStorageId, String abShortDescription, String abClickLocation,
			String abDiscountSchemeDescString, String abPriceDescriptionPrefix, float abDiscPrice,
			float abUnitPrice, float abRrp, int seq, int parentVendorArticleId, int vendorArticleClsfnId,
			int paramTransLineId, double quantityAvailable, double quantityInBasket, boolean isArticleSet, boolean isAllowOutOfStockOrdering,
			boolean allowUpdates, int type, long blobStorageCreatedOn, int numRatings, int averageRating, 
			String pvaVendorArticleCode, String pvaBarcode, String pvaManufacturerCode, String pvaGroupCode,
			float pvaPrice, int pvaMinQtyPerPack, String barcode, int orderType, boolean isOnMediaService) throws SQLException {

		// The add-to-basket box starts at a quantity of 1.
		return getDrawStockThumbHTML(conn, request, userSession, vendorArticleId,
				abBlobStorageId, abShortDescription, abClickLocation,
				abDiscountSchemeDescString, abPriceDescriptionPrefix, abDiscPrice,
				abUnitPrice, abRrp, seq, parentVendorArticleId, vendorArticleClsfnId,
				paramTransLineId, quantityAvailable, quantityInBasket, isArticleSet, isAllowOutOfStockOrdering,
				allowUpdates, type, blobStorageCreatedOn, numRatings, averageRating,
				pvaVendorArticleCode, pvaBarcode, pvaManufacturerCode, pvaGroupCode, pvaPrice, pvaMinQtyPerPack, barcode, orderType, isOnMediaService, 1);

	}

	/**
	 * Returns the HTML for one stock thumbnail: image, indicator image, name,
	 * prices, reviews, add to basket / options form and, in list layout, a
	 * truncated full text.
	 * 
	 * @return html to place on page
	 */
	public static String getDrawStockThumbHTML(
			Connection conn,
			HttpServletRequest request,
			UserSession userSession,
			int vendorArticleId,
			int abBlobStorageId,
			String abShortDescription,
			String abClickLocation,
			String abDiscountSchemeDescString,
			String abPriceDescriptionPrefix,
			float  abDiscPrice,
			float  abUnitPrice,
			float  abRrp,
			int seq,
			int parentVendorArticleId,
			int vendorArticleClsfnId,
			int paramTransLineId,
			double quantityAvailable,
			double quantityInBasket,
			boolean isArticleSet, 
			boolean isAllowOutOfStockOrdering, 
			boolean allowUpdates, 
			int type, // 0 - normal product listing page, 1 - also bought section, 2 - linked articles, 4 - recently viewed
			long blobStorageCreatedOn,
			int numRatings,
			int averageRating,
			String pvaVendorArticleCode, 
			String pvaBarcode, 
			String  pvaManufacturerCode, 
			String pvaGroupCode,
			float pvaPrice,
			int pvaMinQtyPerPack,
			String barcode, 
			int orderType,
			boolean isOnMediaService,
			int qty
	)
	throws SQLException {

		// Each logSpeed call records a checkpoint and returns the time used as the start of the
		// next one.
		long sTime = userSession.logSpeed("StockListingPageView.getDrawStockThumbHTML.10", System.currentTimeMillis());
		StringBuffer html = new StringBuffer();

		WebSite website = userSession.getWebSite();
		
		// if a blackbox hide assign id to link
		if ( website.isBlackBox() ) {
			// Blackbox sites link to the detail page by article id instead of the given location.
			abClickLocation = "detail.jsp?id=" + vendorArticleId;
		}
		
		// Layout number: 2 by default, 1 for linked articles (type 2), 3 for also-bought (type 1)
		// and recently viewed (type 4), and 4 for the product listing in list mode; each
		// non-default case except list mode also picks its own image size.
		int thumbsize = 2;
		int stockThumbSize = website.getStockThumbSize();
		
		sTime = userSession.logSpeed("StockListingPageView.getDrawStockThumbHTML.20", sTime);
		
		// A connection is opened here only when none was passed or it is closed, and only that one
		// is released in the finally block.
		boolean didCreateConnection = conn == null || conn.isClosed();
		try
		{
			if ( didCreateConnection ) {
				conn = website.getConnection();
			}
			
			// get appropriate size for grid view if linked product viewer
			if ( type == 2 ) {
				thumbsize = 1;
				stockThumbSize = website.getLinkedProductsStockThumbSize();
			}

			sTime = userSession.logSpeed("StockListingPageView.getDrawStockThumbHTML.30", sTime);
			
			// get appropriate size for grid view if also bought
			if ( type == 1 ) {
				thumbsize = 3;
				stockThumbSize = website.getAlsoBoughtStockThumbSize();
			}

			sTime = userSession.logSpeed("StockListingPageView.getDrawStockThumbHTML.40", sTime);
			
			// get appropriate size for grid view if recently viewed
			if ( type == 4 ) {
				thumbsize = 3;
				stockThumbSize = website.getRecentlyViewedStockThumbSize();
			}

			sTime = userSession.logSpeed("StockListingPageView.getDrawStockThumbHTML.50", sTime);
			
			// if index page and in list mode, set to list layout
			if ( type == 0 && userSession.getIndexLayoutMode() == 1){
				thumbsize = 4;
			}

			// Class suffix, e.g. layout 4 gives Format4.
			String myFormatSuffix = "Format" + thumbsize;
			
			sTime = userSession.logSpeed("StockListingPageView.getDrawStockThumbHTML.60", sTime);
			
			boolean showExtraOptionsByDropDown = false;
			// Articles with options get an options button instead of the quick-add form.
			ArrayList articleMenu = website.getArticleMenu()
					.getOptions(vendorArticleId);
			if (articleMenu != null && articleMenu.size() > 0) {
				showExtraOptionsByDropDown = true;
			}

			// The form name is unique per thumbnail as long as seq differs, e.g. qtyform3.
			String formName = "qtyform" + seq;
			
			html.append("\n <div class=\"stockthumb"+myFormatSuffix+" stockthumb\">\n<ul class=\"stockthumbwrapper\">");

			sTime = userSession.logSpeed("StockListingPageView.getDrawStockThumbHTML.70", sTime);
			
			// Width text, e.g. size 180 gives 180px; list and linked layouts use percentages and
			// the product listing can use the override width.
			String outerWidth = "" + stockThumbSize	+ "px";
			
			// set outerWidth appropriately
			if ( thumbsize == 4 ){
				outerWidth = "95%";
			}
			if ( thumbsize == 1 ){
				outerWidth = "100%";
			}
			
			// override image sizes if set
			// initialise overall image size; height and width set here are not css actual values, these are for image resize
			int newStockThumbDimensions = stockThumbSize;
			int newStockThumbWidth = stockThumbSize;
			int newStockThumbHeight = stockThumbSize;
			// if override image sizes set (only override images on the product listing page)
			if ( type == 0 ){
				
				// if override width set, get new width
				if ( website.getOverrideStockImageWidth() > 0 ){
					outerWidth = ( website.getOverrideStockImageWidth() ) + "px";
				}
				newStockThumbWidth = ( website.getOverrideStockImageWidth() > 0 ) ? website.getOverrideStockImageWidth() : stockThumbSize;
				newStockThumbHeight = ( website.getOverrideStockImageHeight() > 0 ) ? website.getOverrideStockImageHeight() : stockThumbSize;
			}
			
			// ensures image is resized to the larger of width and height
			if ( newStockThumbWidth > newStockThumbDimensions ){
				newStockThumbDimensions = newStockThumbWidth;
			}
			if ( newStockThumbHeight > newStockThumbDimensions ){
				newStockThumbDimensions = newStockThumbHeight;
			}

			sTime = userSession.logSpeed("StockListingPageView.getDrawStockThumbHTML.80", sTime);
			// if image found, display it
			String indexImageFileTempName = website.getImagePath("ImageDefaultArticleThumb.jpg");
			String indicatorImageString = null;
			try {
				// get thumbnail filename of largest dimension
				if (abBlobStorageId > 0) {
					sTime = userSession.logSpeed("StockListingPageView.getDrawStockThumbHTML.81", sTime);
					indexImageFileTempName = ImageHelper.getImageName(
							conn,
							request,
							website,
							userSession,
							vendorArticleId, 
							abBlobStorageId,
							abShortDescription,
							blobStorageCreatedOn,
							stockThumbSize,
							newStockThumbDimensions,
							indexImageFileTempName,
							isOnMediaService
					);
				}

				sTime = userSession.logSpeed("StockListingPageView.getDrawStockThumbHTML.90", sTime);
				// Indicator image name for the article from the site cache; it may be null.
				indicatorImageString = userSession
						.getWebSite().getIndicatorImageFromCache(
								vendorArticleId);
			} catch (Exception ex2) {
				// A failure is logged and the default image kept.
				website
						.writeToLog("Failed to get image for blobStorageId: " + abBlobStorageId
								+ ". Reason: " + ex2.getMessage());
				website.writeToLog(ex2);
			}
			
			sTime = userSession.logSpeed("StockListingPageView.getDrawStockThumbHTML.100", sTime);
			html.append("\n<li id=\"product"+seq+"\" class=\"productThumbImage\" ><a href=\"" + abClickLocation + "\">");
			// if use deferred image loading
			if ( website.isUseV2DeferredImageLoading() ){

				// Deferred loading puts the real image in data-src and a placeholder in src, with
				// class lazy for a page script to swap them.
				html.append("<img class=\"lazy\" data-src=\"" + indexImageFileTempName + "\" src=\"" + website.getComponentUrl( request,  website.getV2DeferredImage() )+ "\" alt=\"" + abShortDescription + "\" title=\"" + abShortDescription + "\" />");
			}
			// else if not deferring...
			else {
				html.append("<img src=\"" + indexImageFileTempName + "\" alt=\"" + abShortDescription + "\" title=\"" + abShortDescription + "\" />");
			}

			
			// The indicator image takes precedence over the discount image; its name is trimmed
			// and lower-cased and given .png or .gif by site setting, e.g. 'Sale ' gives sale.png.
			if ( indicatorImageString != null && !indicatorImageString.trim().equalsIgnoreCase("")) {

				// check for use png setting
				if ( website.isUsePNGindicatorImages() ){
					html.append("<img src=\"" + website.getImagePath(indicatorImageString.trim().toLowerCase() + ".png") + "\" alt=\"" + indicatorImageString + "\" class=\"cornerImg"+myFormatSuffix+" discount\" />");
				}

				else{
					html.append("<img src=\"" + website.getImagePath(indicatorImageString.trim().toLowerCase() + ".gif") + "\" alt=\"" + indicatorImageString + "\" class=\"cornerImg"+myFormatSuffix+" discount\" />");
					
				}

			}
			// if there is a discount
			else if (  abDiscountSchemeDescString != null && !abDiscountSchemeDescString.equals("")) {
				// check for use png setting
				if ( website.isUsePNGindicatorImages() ){
					// A discount without an indicator shows the save image with the scheme text as
					// alt text.
					html.append("<img src=\"" + website.getImagePath("save.png") + "\" alt=\"" + abDiscountSchemeDescString	+ "\" class=\"cornerImg"+myFormatSuffix+"\" />");
				}
				else{
					html.append("<img src=\"" + website.getImagePath("save.gif") + "\" alt=\"" + abDiscountSchemeDescString	+ "\" class=\"cornerImg"+myFormatSuffix+"\" />");

				}

			}
			html.append("</a></li>");
			
			
			sTime = userSession.logSpeed("StockListingPageView.getDrawStockThumbHTML.110", sTime);
			// if feefo is enabled and we are not in list mode, then display the customer review box here
			if (Feefo.isFeefoEnabled(userSession) && thumbsize != 4){
				html.append("<div class=\"stocklistingreview\">");
				html.append(((Feefo) userSession.getTrackingController().feefo) .getFeefoRatingHTML(numRatings, averageRating, true));
				html.append("</div>");
			}

			sTime = userSession.logSpeed("StockListingPageView.getDrawStockThumbHTML.120", sTime);
			
			// truncate product description for grid view if over length threshold
			if ( website.getWebsiteProductDescriptionLength() > 0 && abShortDescription.length() > website.getWebsiteProductDescriptionLength() ){
				abShortDescription = abShortDescription.substring(0, website.getWebsiteProductDescriptionLength() ).trim() + "...";
			}
			
			sTime = userSession.logSpeed("StockListingPageView.getDrawStockThumbHTML.130", sTime);
			html.append("\n<li class=\"productThumbName\"><a href=\"" + abClickLocation + "\">" + abShortDescription
						+ "</a></li>");

			// The price prefix must not be null; an empty one writes nothing.
			if (! abPriceDescriptionPrefix.equals("")) {
				html.append("<a href=\"" + abClickLocation + "\">" + abPriceDescriptionPrefix
								+ "</a>");
			}

			// Prices appear only when the session's access level is above the no-prices level and
			// the order type does not hide prices.
			if ( userSession.getWebsiteAccessDomainId() > Customer.WEB_ACCESS_TYPE_NO_PRICES && orderType != ArticleDetail.ORDER_TYPE_ENQUIRIES_ONLY_HIDE_PRICE )
			{
				
				// If no RRP is set, then RRP is set to per-unit price.
				if ( abRrp == 0 ){
					// No RRP set: it is treated as equal to the unit price, so no RRP line
					// appears.
					abRrp = abUnitPrice;
				}

				// give price class for now, then was and now prices within that in new format
				html.append("\n<li class=\"stockthumbprice\">\n<ul> ");
					// Discounted: Was at the unit price (product listing only) and Now at the
					// discount price, e.g. unit 20 and discount 15 give Was 20 and Now 15.
					if ( abUnitPrice > abDiscPrice ){
						
						if ( type == 0){
							html.append("\n<li class=\"stockthumbpriceDiscount\"><span class=\"Wastext\">" + website.getText(conn, "index.was","Was:") + "</span><span class=\"Wasprice\"> " + userSession.convertAndFormatPrice(conn, abUnitPrice) + "</span></li>");
						}

						html.append("\n<li class=\"stockthumbpriceNow\"><span class=\"Nowtext\">" + website.getText(conn, "index.now","Now:") + "</span><span class=\"Nowprice\"> " + userSession.convertAndFormatPrice(conn, abDiscPrice) + "</span> </li>");
						}
					else
					{
						// Not discounted but below RRP: RRP then Now at the unit price, e.g. unit
						// 20 and RRP 25.
						if (abUnitPrice < abRrp){

							html.append("\n<li class=\"stockthumbpriceRRP\"><span class=\"RRPtext\">" + website.getText(conn, "index.rrp","RRP:") + "</span><span class=\"RRPprice\"> " + userSession.convertAndFormatPrice(conn, abRrp) + "</span></li>");
							html.append("\n<li class=\"stockthumbpriceNow\"><span class=\"Nowtext\">" + website.getText(conn, "index.now","Now:") + "</span><span class=\"Nowprice\"> " + userSession.convertAndFormatPrice(conn, abUnitPrice) + "</span></li>");
						}
						else
						{
							// regular price only

							// allow display of from price here
							if ( showExtraOptionsByDropDown  && website.isShowFromPrice() == true){
								html.append("\n<li class=\"stockthumbfromprice\"> From: </li>");

							}
							html.append("\n<li> " + userSession.convertAndFormatPrice(conn, abUnitPrice) + "</li>");
							
						}
					}
				
				// End of show sell price 
				html.append("\n</ul>\n</li>");
			
				
				// end check for orderType
			}
			
			if ( userSession.getWebSite().isBlackBox() ){
				// Supplier details for blackbox sites; null values print as the text null.
				html.append("<div class=\"blackboxproductinfo\">");
				html.append("<div class=\"bb_suppliercode\">");
				html.append("" + pvaVendorArticleCode);
				html.append("</div>");
				html.append("<div class=\"bb_barcode\">");
				html.append("" + pvaBarcode);
				html.append("</div>");
				html.append("<div class=\"bb_manufacturercode\">");
				html.append("" + pvaManufacturerCode);
				html.append("</div>");
				html.append("<div class=\"bb_groupcode\">");
				html.append("" + pvaGroupCode);
				html.append("</div>");
				html.append("<div class=\"bb_supplierprice\">");
				html.append("" + userSession.convertAndFormatPrice(pvaPrice));
				html.append("</div>");
				html.append("<div class=\"bb_packsize\">");
				html.append("Pack of " + pvaMinQtyPerPack);
				html.append("</div>");		
				html.append("</div>");

			}
			// get HTML for star review score
			if ( website.getAllowReviews() ) {
				html.append("<div class=\"stocklistingreview\">");
				// Star score from the review helper, which opens its own connection.
				html.append(getReviewScoreListingHTML(userSession,vendorArticleId));
				html.append("</div>");
			}
			
			// set up empty list item to hold ajax message
			html.append("<li id=\"ajaxArticle"+vendorArticleId+"\" class=\"articleAjaxUpdateArea\"></li>");

			// If feefo is showing and we are in list mode, then make product listing HTML and add result here
			if (Feefo.isFeefoEnabled(userSession)
					&& ( thumbsize == 4 )) {
				html.append("<div class=\"stocklistingreview\">");
				html.append(((Feefo) userSession.getTrackingController().feefo)
							.getFeefoRatingHTML(numRatings, averageRating, true));
				html.append("</div>");
			}

			// if add to basket from index page is allowed...
			if (  website.isAllowAddToBasketFromIndexPage() ) {


				// Three cases: no options with updates allowed gives the quick-add form, options
				// give an options button, and otherwise a More link.
				if (!showExtraOptionsByDropDown && allowUpdates) {
					html.append("\n<li class=\"formwrap\">\n<form name=\""	+ formName + "\" method=\"post\" action=\""
										+ abClickLocation + "\">\n");

					html.append("<input type=\"hidden\" name=\"action\" value=\"\" />");

					String additionalHTML = "";
					// stock indicator and quantity in basket on the listing page
					additionalHTML +=  "<div id=\"ajaxStockListingQuantityArea" + seq + "\" class='textArea'>"; 
					
					// Stock status, basket quantity and add controls; type is passed as text, so
					// '0' with list mode means list layout there too.
					additionalHTML += getInStockIndicatorAndQtyInBasketHTML(conn, userSession, new StringBuilder().append(type).toString(), seq,    quantityAvailable,  quantityInBasket,  isAllowOutOfStockOrdering, vendorArticleId, qty);
					
					additionalHTML += "</div>";
					
					html.append(additionalHTML);
					
					// Only allow order if qty available > 0, or that orders are always allowed when out of stock,  
					// or that the site always shows items as in stock.
					if ((quantityAvailable - quantityInBasket) > 0 || isAllowOutOfStockOrdering || website.isAllwaysShowInStock())
					{
						html.append("\n<input type=\"hidden\" name=\"price\" value=\""
										+ abDiscPrice + "\" />");
						html.append("\n<input type=\"hidden\" name=\"vacid\" value=\""
										+ vendorArticleClsfnId + "\" />");
						html.append("\n<input type=\"hidden\" name=\"tlid\" value=\""
										+ paramTransLineId + "\" />");
						html.append("\n<input type=\"hidden\" name=\"sqty\" value=\""
										+ quantityAvailable + "\" />");
						html.append("\n<input type=\"hidden\" name=\"aibqty\" value=\""
										+ quantityInBasket + "\" />");
						html.append("\n<input type=\"hidden\" name=\"xtrail\" value='"
										+ 1 + "' />");
						html.append("\n<input type=\"hidden\" name=\"set\" value=\""
										+ (isArticleSet ? 1 : 0) + "\" />");
						html.append("\n<input type=\"hidden\" name=\"unlimstock\" value=\""
										+ (isAllowOutOfStockOrdering ? 1 : 0) + "\" />");
						
					} 
					html.append("\n</form>\n</li>");			
					
					// if more info is enabled
					if ( website.getStockDetalMoreInfo() ){
						html.append("<li class=\"moreinfo\"><span><a href=\"" + abClickLocation	+ "\"name=\"moreinfo\" alt=\"More info\" class=\"catpageaddtobasket" + ( thumbsize == 4 ? "listlayout" : "" ) + "\">" + website.getText(conn, "listingmoreinfo","More Info")
							+ "</a></span></li>");
					}

				} else if (showExtraOptionsByDropDown) {

					html.append("<li class=\"formwrap\"><form name=\"" + formName + "\" method=\"post\" action=\""	+ abClickLocation + "\">");
					html.append("<input type=\"hidden\" name=\"action\" value=\"\" />");

					html.append("<ul class=\"formwrapper\">");


					// show quantity in basket
					if (  quantityInBasket > 0 ) {
						// The options case shows the basket quantity only when positive.
						String additionalHTML = getQtyInYourBasketHTML(quantityInBasket);
						html.append(additionalHTML );
					}
					
					html.append("</ul>");

					html.append("<a href=\"" + abClickLocation + "\"name=\"moreoptions\" alt=\"" + website.getViewOptionsText()
								+ "\"" + " class=\"button smallbutton catpageaddtobasket" + ( thumbsize == 4 ? "listlayout" : "" ) + " catpageoptions" + ( thumbsize == 4 ? "listlayout" : "" ) + "\">"
								+ (thumbsize == 4? website.getText(conn, "listingmoreoptions","View Options"): website.getText(conn, "listingmoreoptionsmini","Options"))
								+ "</a>");
					html.append("</form></li>");
				} else {

					html.append("<li class=\"formwrap\"><form name=\"" + formName + "\" method=\"post\" action=\""	+ abClickLocation + "\">");

					html.append("<input type=\"hidden\" name=\"action\" value=\"\" />");

					html.append("<a href=\"" + abClickLocation + "\"name=\"moreinfo\" alt=\"More info\" class=\"catpageaddtobasket" + ( thumbsize == 4 ? "listlayout" : "" ) + "\">" + (thumbsize == 4? website.getText(conn, "listingmoreinfo","More Info") : website.getText(conn, "listingmoreinfomini","More") )
								+ "</a>");
					html.append("</form></li>");
				}
			}

			

			// if in list layout, show truncated full text
			if ( thumbsize == 4 ){

				// List layout adds an excerpt of the full text, cut at a character limit and
				// extended to the end of the word.
				String fullText = userSession.getArticleDetail().getFullText(conn, vendorArticleId);
				String textLeft = "";
				if ( fullText.length() > website.getNumFullTextCharsToShowInListMode() ){
					// E.g. limit 7 on 'The quick brown fox' gives 'The qui', then the rest up to
					// and including the next space is added, giving 'The quick '.
					textLeft = fullText.substring( website.getNumFullTextCharsToShowInListMode() );

					fullText = fullText.substring(0, website.getNumFullTextCharsToShowInListMode() );
					if ( textLeft.indexOf(" ") > -1 ){
						fullText += textLeft.substring( 0, textLeft.indexOf(" ")+1 );
						textLeft = textLeft.substring( textLeft.indexOf(" ")+1 );
					}
					
					// if we potentially have an unclosed tag due to truncated html
					if ( fullText.lastIndexOf("<") > -1 && fullText.lastIndexOf("<") > fullText.lastIndexOf(">") ){
						fullText += textLeft.substring( 0, textLeft.indexOf(">")+1 );
					}
					
					// if we have an opening table tag without closing tag, fudge closing tag
					if ( (  fullText.lastIndexOf("<table") > -1 ) && (  fullText.lastIndexOf("<table") > fullText.lastIndexOf("</table>")  ) ){
						fullText += "</table>";
					}
					
					// IF WE HAVE AN OPENING <FONT WITH NO ENDING </FONT> FUDGE CLOSE TAG
					if ( ( fullText.lastIndexOf("<font") > -1 ) && ( fullText.lastIndexOf("<font") > fullText.lastIndexOf("</font>") ) ){
						fullText += "</font>";

					}
					
					// if we have an opening font tag without closing tag, fudge closing tag
					if ( (  fullText.lastIndexOf("<font") > -1 ) && (  fullText.lastIndexOf("<font") > fullText.lastIndexOf("</font>")  ) ){
						fullText += "</font>";
					}
					
					// if we have an opening bold tag without closing tag, fudge closing tag
					if ( (  fullText.lastIndexOf("<b>") > -1 ) && (  fullText.lastIndexOf("<b>") > fullText.lastIndexOf("</b>")  ) ){
						fullText += "</b>";
					}
					
					// if we have an opening italic tag without closing tag, fudge closing tag
					if ( (  fullText.lastIndexOf("<i>") > -1 ) && (  fullText.lastIndexOf("<i>") > fullText.lastIndexOf("</i>")  ) ){
						fullText += "</i>";
					}
					
					// if we have an opening comment tag without closing tag, fudge closing tag
					if ( (  fullText.lastIndexOf("<!--") > -1 ) && (  fullText.lastIndexOf("<!--") > fullText.lastIndexOf("-->")  ) ){
						fullText += "-->";
					}
					
					// if we have an opening strong tag without closing tag, fudge closing tag
					if ( (  fullText.lastIndexOf("<strong ") > -1 ) && (  fullText.lastIndexOf("<strong ") > fullText.lastIndexOf("</strong>")  ) ){
						fullText += "</strong>";
					}
					
					// if we have an opening em tag without closing tag, fudge closing tag
					if ( (  fullText.lastIndexOf("<em ") > -1 ) && (  fullText.lastIndexOf("<em ") > fullText.lastIndexOf("</em>")  ) ){
						fullText += "</em>";
					}
					
					// if we have an opening anchor tag without closing tag, fudge closing tag
					if ( (  fullText.lastIndexOf("<a ") > -1 ) && (  fullText.lastIndexOf("<a ") > fullText.lastIndexOf("</a>")  ) ){
						fullText += "</a>";
					}

					// if we have an opening label tag without closing tag, fudge closing tag
					if ( (  fullText.lastIndexOf("<label ") > -1 ) && (  fullText.lastIndexOf("<label ") > fullText.lastIndexOf("</label>")  ) ){
						fullText += "</label>";
					}
					
					// if we have an opening paragraph tag without closing tag, fudge closing tag
					if ( (  fullText.lastIndexOf("<p ") > -1 ) && (  fullText.lastIndexOf("<p ") > fullText.lastIndexOf("</p>")  ) ){
						fullText += "</p>";
					}
					
					// if we have an opening h1 tag without closing tag, fudge closing tag
					if ( (  fullText.lastIndexOf("<h1 ") > -1 ) && (  fullText.lastIndexOf("<h1 ") > fullText.lastIndexOf("</h1>")  ) ){
						fullText += "</h1>";
					}
					
					// if we have an opening h2 tag without closing tag, fudge closing tag
					if ( (  fullText.lastIndexOf("<h2 ") > -1 ) && (  fullText.lastIndexOf("<h2 ") > fullText.lastIndexOf("</h2>")  ) ){
						fullText += "</h2>";
					}
					
					// if we have an opening h3 tag without closing tag, fudge closing tag
					if ( (  fullText.lastIndexOf("<h3 ") > -1 ) && (  fullText.lastIndexOf("<h3 ") > fullText.lastIndexOf("</h3>")  ) ){
						fullText += "</h3>";
					}
					
					// if we have an opening h4 tag without closing tag, fudge closing tag
					if ( (  fullText.lastIndexOf("<h4 ") > -1 ) && (  fullText.lastIndexOf("<h4 ") > fullText.lastIndexOf("</h4>")  ) ){
						fullText += "</h4>";
					}
					
					// if we have an opening h5 tag without closing tag, fudge closing tag
					if ( (  fullText.lastIndexOf("<h5 ") > -1 ) && (  fullText.lastIndexOf("<h5 ") > fullText.lastIndexOf("</h5>")  ) ){
						fullText += "</h5>";
					}
					
					// if we have an opening h6 tag without closing tag, fudge closing tag
					if ( (  fullText.lastIndexOf("<h6 ") > -1 ) && (  fullText.lastIndexOf("<h6 ") > fullText.lastIndexOf("</h6>")  ) ){
						fullText += "</h6>";
					}
					
					// if we have an opening li tag without closing tag, fudge closing tag
					if ( (  fullText.lastIndexOf("<li ") > -1 ) && (  fullText.lastIndexOf("<li ") > fullText.lastIndexOf("</li>")  ) ){
						fullText += "</li>";
					}
					
					// if we have an opening ul tag without closing tag, fudge closing tag
					if ( (  fullText.lastIndexOf("<ul ") > -1 ) && (  fullText.lastIndexOf("<ul ") > fullText.lastIndexOf("</ul>")  ) ){
						fullText += "</ul>";
					}
					
					// if we have an opening ol tag without closing tag, fudge closing tag
					if ( (  fullText.lastIndexOf("<ol ") > -1 ) && (  fullText.lastIndexOf("<ol ") > fullText.lastIndexOf("</ol>")  ) ){
						fullText += "</ol>";
					}
					
					// if we have an opening span tag without closing tag, fudge closing tag
					if ( (  fullText.lastIndexOf("<span ") > -1 ) && (  fullText.lastIndexOf("<span ") > fullText.lastIndexOf("</span>")  ) ){
						fullText += "</span>";
					}
					
					// if we have an opening div tag without closing tag, fudge closing tag
					if ( (  fullText.lastIndexOf("<div ") > -1 ) && (  fullText.lastIndexOf("<div ") > fullText.lastIndexOf("</div>")  ) ){
						fullText += "</div>";
					}
					
					// An ellipsis and a 'more' link to the article follow the cut text. Each
					// closing check above matches exactly the text it tests, e.g. '<p ' with a
					// space, so a bare '<p>' does not count, and adds at most one closing tag.
					fullText += " ...";
					
					fullText += "<a href=\"" + abClickLocation + "\" ><i>more</i></a>";

				}
				
				// The excerpt, or the whole text when short enough, is wrapped in a paragraph
				// inside a div with the layout suffix.
				html.append("<div class=\"stockthumbfulltext"+myFormatSuffix+"\" ><p>" + fullText + "</p></div>");
					

			}
			
			html.append("\n</ul>\n </div>");
			
			sTime = userSession.logSpeed("StockListingPageView.getDrawStockThumbHTML.150", sTime);
		}
		finally
		{
			if ( didCreateConnection ) {
				website.releaseConnection(conn);
			}
		}
		
		return html.toString();
	}

	private static String getAddToBasketHTML(WebSite website, String type,
			int seq, double quantityAvailable, double quantityInBasket,
			boolean listLayout, int vendorArticleId) {
		// No connection for site texts.
		return getAddToBasketHTML(null, website, type, seq, quantityAvailable,
				quantityInBasket, listLayout, vendorArticleId);
	}

	private static String getAddToBasketHTML(Connection conn, WebSite website,
			String type, int seq, double quantityAvailable,
			double quantityInBasket, boolean listLayout, int vendorArticleId) {
		// Quantity box starts at 1.
		return getAddToBasketHTML(conn, website, type, seq, quantityAvailable,
				quantityInBasket, listLayout, vendorArticleId, 1);
	}

	private static String getAddToBasketHTML(Connection conn, WebSite website,
			String type, int seq, double quantityAvailable,
			double quantityInBasket, boolean listLayout, int vendorArticleId,
			int qty) {

		// The quantity box id, e.g. qtyPlusMinus3, ties it to the qty_minus and qty_plus script
		// calls.
		String qtyPlusMinusDivName = "qtyPlusMinus" + seq;

		String addToBasketHTML = "";
		addToBasketHTML += "\n<li class=\"" + (listLayout ? "qtycatpagelist" : "qtycatpage") + " productqty" + (listLayout ? " catpagelistlayout" : "") + "\" >";
		// The minus link's second argument is 0 when nothing remains after the basket, otherwise
		// 1.
		addToBasketHTML += "<a class=\"listingqtyminus\" href=\"javascript:qty_minus('"
				+ qtyPlusMinusDivName
				+ "', "
				+ (quantityAvailable - quantityInBasket <= 0 ? 0 : 1)
				+ ")\"> "
				+ website.getText(conn, "listingquantityminus", "-")
				+ " </a>";
		// The box starts at qty. The plus link bound is truncated to whole units, e.g. 150
		// available and 20 in the basket give 99, 10 and 3 give 7, and 2.5 remaining gives 2.
		addToBasketHTML += "<input type=\"text\" class=\"inputitem_productqty\" name=\"qty\" id=\""
				+ qtyPlusMinusDivName
				+ "\" value=\""
				+ (qty)
				+ "\" size=\"1\" />";
		// the plus link allows at most 99 or the quantity still available
		addToBasketHTML += "<a class=\"listingqtyplus\" href=\"javascript:qty_plus('"
				+ qtyPlusMinusDivName
				+ "', "
				+ (quantityAvailable - quantityInBasket > 99 ? 99
						: new BigDecimal(quantityAvailable - quantityInBasket)
								.intValue())
				+ ")\"> "
				+ website.getText(conn, "listingquantityplus", "+")
				+ " </a>";
		addToBasketHTML += "</li>";
		

		// Button id such as addbutton_0_3 and an addToBasket(type, seq, article id) call; list
		// layout uses the longer label.
		String addButtonId = "addbutton_" + type + "_" + seq;
		addToBasketHTML += "\n<li class=\"stockthumbaddbutton\"><a id=\""
				+ addButtonId + "\""
				+ "name=\"updbasket\" href=\"javascript:addToBasket(" + type
				+ "," + seq + "," + vendorArticleId + ");\" class=\"catpageaddtobasket" + (listLayout ? "listlayout" : "") + "\">" 
				+ (listLayout ? website.getText(conn, "listingaddlistmini",
						"Add to Basket") : (website.getText(conn,
						"listingaddthumbmini", "Add"))) + " </a></li>";
		
		
		return addToBasketHTML;

	}

	public static String getQtyInYourBasketHTML(double quantityInBasket) {
		StringBuffer output = new StringBuffer();
		output.append("\n<li class=\"basketqty\">");
		output.append("<a href=\"basket.jsp\">");
		output.append("<div class=\"text_qtyinbasket\" >");
		// Truncated to a whole number, e.g. 2.7 shows as 2.
		output.append(new BigDecimal(quantityInBasket).intValue()
				+ " in your basket");
		output.append("</div>");
		output.append("</a>");
		output.append("</li>");
		return output.toString();
	}

	public static String getQtyAvailableHTML(double quantityAvailable) {
		StringBuffer output = new StringBuffer();
		output.append("<div class=\"text_qtyinbasket\" >");
		// Positive stock shows as a whole number available, e.g. 4.5 shows 4; zero or less shows
		// Sold Out!.
		if (quantityAvailable > 0) {
			output.append(new BigDecimal(quantityAvailable).intValue()+" available");
		} else {
			output.append("Sold Out!");
		}
		output.append("</div>");
		return output.toString();
	}

	public static String getInStockIndicatorAndQtyInBasketHTML(
			UserSession userSession, String type, int seq,
			int parentVendorArticleId, int vendorArticleId) throws SQLException {
		// Basket quantity, stock and order type for the parent and child articles are read through
		// the session.
		double quantityInBasket = userSession.getShoppingBasket()
				.getQuantityInBasket(parentVendorArticleId, vendorArticleId);
		double quantityAvailable = userSession.getArticleDetail().getQuantity(
				parentVendorArticleId, vendorArticleId);
		
		
		int orderType = userSession.getArticleDetail().getOrderType(
				vendorArticleId);
		// order type 5051 allows ordering when out of stock
		boolean allowOutOfStockOrdering = orderType == ArticleDetail.ORDER_TYPE_IN_AND_OUT_STOCK;

		return getInStockIndicatorAndQtyInBasketHTML(userSession, type, seq,
				quantityAvailable, quantityInBasket, allowOutOfStockOrdering,
				vendorArticleId);
	}

	public static String getInStockIndicatorAndQtyInBasketHTML(
			UserSession userSession, String type, int seq,
			double quantityAvailable, double quantityInBasket,
			boolean allowOutOfStockOrdering, int vendorAticleId)
			throws SQLException {
		// No connection.
		return getInStockIndicatorAndQtyInBasketHTML(null, userSession, type,
				seq, quantityAvailable, quantityInBasket,
				allowOutOfStockOrdering, vendorAticleId);
	}

	public static String getInStockIndicatorAndQtyInBasketHTML(
			Connection conn, UserSession userSession, String type, int seq,
			double quantityAvailable, double quantityInBasket,
			boolean allowOutOfStockOrdering, int vendorAticleId)
			throws SQLException {
		// The quantity box starts at 1.
		return getInStockIndicatorAndQtyInBasketHTML(conn, userSession, type,
				seq, quantityAvailable, quantityInBasket,
				allowOutOfStockOrdering, vendorAticleId, 1);
	}

	/**
	 * A list of stock status, basket quantity when positive, then stock count and add controls
	 * when the article can be ordered.
	 */
	public static String getInStockIndicatorAndQtyInBasketHTML(
			Connection conn, UserSession userSession, String type, int seq,
			double quantityAvailable, double quantityInBasket,
			boolean allowOutOfStockOrdering, int vendorAticleId, int qty)
			throws SQLException {
		WebSite website = userSession.getWebSite();

		// List layout applies only to the product listing (type '0') in list mode.
		boolean listLayout = type.equals("0")
				&& userSession.getIndexLayoutMode() == 1;
		String html = "";
		html += "<ul class=\"formwrapper\">";
		html += getInStockIndicatorHTML(website, quantityAvailable,
				quantityInBasket, allowOutOfStockOrdering, listLayout);
		if (quantityInBasket > 0) {
			html += getQtyInYourBasketHTML(quantityInBasket);
		}

		// Controls are shown when stock remains, out-of-stock ordering is allowed or the site
		// shows everything in stock, unless the session owns an active gift list.
		if ((quantityAvailable - quantityInBasket > 0 || allowOutOfStockOrdering || website
				.isAllwaysShowInStock())
				&& (!userSession.hasActiveGiftList() || !userSession
						.isGiftListOwner())) {

			if (website.getShowQuantityAvailable()
					&& (quantityAvailable - quantityInBasket > 0)) {
				// Whole units in stock after the basket, e.g. 7.9 shows 7.
				html += "<li class=\"stockQuantity\">"
						+ (int) (quantityAvailable - quantityInBasket)
						+ " In stock </li>";

			}
			html += getAddToBasketHTML(conn, website, type, seq,
					quantityAvailable, quantityInBasket, listLayout,
					vendorAticleId, qty);
		}
		html += "</ul>";
		return html;
	}

	/**
	 * Remaining stock is available minus basket. Out-of-stock text when ordering out of stock is
	 * not allowed, the site does not force in stock and none remains; available-to-order text when
	 * none remains but ordering is allowed; in-stock text otherwise. E.g. 3 available and 3 in the
	 * basket give out of stock, or available to order when allowed; 5 and 2 give in stock.
	 */
	public static String getInStockIndicatorHTML(WebSite website,
			double quantityAvailable, double quantityInBasket,
			boolean allowOutOfStockOrdering, boolean listLayout) {
		String html = "\n<li class=\"stockStatus"
				+ (listLayout ? "Format4" : "") + "\" >";
		if (!allowOutOfStockOrdering && !website.isAllwaysShowInStock()
				&& quantityAvailable - quantityInBasket <= 0) {
			html += website.getOutOfStockString();
		} else if (!website.isAllwaysShowInStock()
				&& !(quantityAvailable - quantityInBasket > 0)) {
			if (allowOutOfStockOrdering
					&& quantityAvailable - quantityInBasket <= 0) {
				html += website.getAvailableToOrderString();
			}
		} else {
			html += website.getInStockString();
		}
		html += "</li>";
		return html;
	}

	public static String getInStockIndicatorHTMLDetail(WebSite website,
			double quantityAvailable, double quantityInBasket,
			boolean allowOutOfStockOrdering, boolean listLayout) {
		// Compared before the basket is zeroed, so all-in-basket uses the real basket quantity.
		boolean allInBasket = false;
		if (quantityInBasket == quantityAvailable) {
			allInBasket = true;
		}
		// Unless the site counts the basket, remaining stock is the full quantity available.
		if (!website.isIncludeBasketQtyWhenDisplayingOutOfStockMsg()) {
			quantityInBasket = 0;
		}
		String html = "<li class=\"stockStatus" + (listLayout ? "Format4" : "")
				+ "\" >";
		if (!allowOutOfStockOrdering && !website.isAllwaysShowInStock()
				&& quantityAvailable - quantityInBasket <= 0) {
			html += website.getOutOfStockString();
		} else if (!website.isAllwaysShowInStock()
				&& !(quantityAvailable - quantityInBasket > 0)) {

			if (allowOutOfStockOrdering
					&& quantityAvailable - quantityInBasket <= 0) {
				html += website.getAvailableToOrderString();
			}

		} else if (allInBasket) {
			// E.g. 4 available and 4 in the basket with the basket not counted: 4 remain, so this
			// branch gives the in-basket text; with the basket counted, the first branch gives out
			// of stock when ordering is not allowed.
			html += website.getStockInBasketString();
		} else if (website.getShowQuantityAvailable()) {
			// Shows the full available quantity, not net of the basket, followed by the site's
			// in-stock text.
			html += (int) quantityAvailable + " "
					+ website.getInStockString();
		} else {
			html += website.getInStockString();
		}
		html += "</li>";
		return html;

	}

	/**
	 * Lists refinement categories as links with counts, sorted by name; returns null when there
	 * are none.
	 */
	public static String getRefineCategoriesHTML(UserSession userSession) {
		Hashtable<String, Pair> navigationCategory = userSession
				.getNavigationRefinementSettings().getRefinementCategoryInfo();
		if (navigationCategory == null || navigationCategory.size() == 0)
			return null;

		Vector sortedKeys = ArrayHelper.getSortedKeys(navigationCategory);
		if (sortedKeys.size() == 0)
			return null;

		// On a detail page every link goes to the last listing page and shows a count of 1.
		boolean isDetailPage = userSession.getWebController()
				.getCurrentPageController() instanceof StockDetailPageController;

		String htmlOutput = "<ul>";
		for (int i = 0; i < sortedKeys.size(); i++) {
			htmlOutput += "<li>";
			String pageName = "";
			int qty = 1;
			if (isDetailPage)
				pageName = userSession.getNavigationRefinementSettings()
						.getLastPageName();
			else {

				// Pair of article id and item count.
				Pair pair = navigationCategory.get(sortedKeys.get(i));
				int vaId = (Integer) pair.get(0);
				qty = (Integer) pair.get(1);
				pageName = userSession.getWebSite().getArticleMenu()
						.getPageForVendorArticle(vaId);
				if (pageName == null)
					pageName = "";

				// The page name ends at .irc, dropping anything after it.
				int idx = pageName.indexOf(".irc");
				if (idx > -1)
					pageName = pageName.substring(0, idx + 4);
			}
			// The same query string from the refinement settings goes on every link; an empty one
			// adds no question mark.
			String queryString = userSession
					.getNavigationRefinementSettings()
					.getRefinementAsQueryString(false, true, true, true, true,
							true, true, true, false);

			if(queryString==null)
				queryString="";
			htmlOutput += "<a href=\""
					+ pageName
					+ (queryString.trim().equals("") ? "" : ("?" + queryString))
					+ "\" >" + sortedKeys.get(i) + " (" + qty + ")</a>";
			htmlOutput += "</li>";
		}
		htmlOutput += "</ul>";

		return htmlOutput;
	}

	public static String getRefineOptionsHTML(HttpServletRequest request,
			UserSession userSession, int level) {
		// Without the heading block.
		return getRefineOptionsHTML(request, userSession, level, false);

	}

  /**
   * Builds the option list for one level of the refinement panel, with counts, limited to the 25
   * options with the highest counts; returns empty text with no request and null when the block is
   * hidden or empty.
   */
  public static String getRefineOptionsHTML(HttpServletRequest request,
      UserSession userSession, int level, boolean includeHeaderHTML) {
    // Tag type qso<level> marks clicks in this block; the request parameter optIdLev<level> holds
    // the chosen option ids.
    String myTagType = "qso" + level;
    String myTagHdr = "optIdLev" + level;
    boolean cacheUsed = false;
    String htmlOutput = "";
    try {
      if (request == null) return "";

      // In single-choice mode a level that already has a choice is hidden.
      if (!userSession.getWebSite()
          .isNavigationRefinementAllowMultiChoicesWithinHeader()
          && request.getParameter(myTagHdr) != null
          && !request.getParameter(myTagHdr).trim().equals("")
          && !request.getParameter(myTagHdr).trim().equals("0")) {
        return null;
      }

      Hashtable<String, Triplet> refinementOptionInfo = userSession
          .getNavigationRefinementSettings().getRefinementOptionInfo();
      if ((refinementOptionInfo == null)
          || (refinementOptionInfo.size() == 0)) return null;

      String params = userSession.getNavigationRefinementSettings()
          .getRefinementAsQueryString(true, true, true, true, true, true, true,
              true, false);
      if (params == null) params = "";

      // When this block was the one just clicked, the option info cached from the previous render
      // is used, so the list keeps its earlier options; counts are then shown in square brackets
      // instead of parentheses.
      boolean hasMyTagChanged = (request.getParameter("tag") != null && request
          .getParameter("tag").equals(myTagType));
      if (hasMyTagChanged
          && (userSession.getLastBrandOrOptionsOrPriceCache() != null)
          && userSession.getLastBrandOrOptionsOrPriceCache().containsKey(
              myTagHdr)) {
        refinementOptionInfo = (Hashtable) userSession.getLastBrandOrOptionsOrPriceCache()
            .get(myTagHdr);
        cacheUsed = true;
      } else {
        userSession.getLastBrandOrOptionsOrPriceCache().remove(myTagHdr);
      }

      // In multi-choice mode the info used now is cached for the next click.
      if (userSession.getWebSite()
          .isNavigationRefinementAllowMultiChoicesWithinHeader()) {
        userSession.getLastBrandOrOptionsOrPriceCache().put(myTagHdr,
            refinementOptionInfo);
      }

      Vector sortedKeys = ArrayHelper.getSortedKeys(refinementOptionInfo);
      if (sortedKeys.size() == 0) return null;

      // counts of option headers per kind, used to pick the block title
      int countKeywordColour = 0;
      int countKeywordSize = 0;
      int countKeywordOther = 0;

      ArrayList<String> sortedList = new ArrayList<String>();
      Connection conn = null;
      try {
        conn = userSession.getWebSite().getConnection();

        for (int i = 0; i < sortedKeys.size(); i++) {
          String optionDescription = sortedKeys.get(i) + "";
          Triplet triplet = refinementOptionInfo.get(optionDescription);

          // Each Triplet holds the comma-separated option ids, the item count and the level.
          int optLevel = ((Integer) triplet.get(2)).intValue();
          if (optLevel == level) {

            String optionIds = triplet.get(0).toString();
            if (optionIds.trim().length() > 0) {

              // One placeholder per id, e.g. ids '4,9' give '?,?'.
              String[] optionIdParts = optionIds.split(",");
              StringBuilder placeholders = new StringBuilder();
              for (int p = 0; p < optionIdParts.length; p++) {
                if (p > 0) placeholders.append(",");
                placeholders.append("?");
              }

              String sql = "select oh.description from option_hdr oh, option_data o where o.option_hdr_id = oh.option_hdr_id and o.option_id in ("
                  + placeholders + ")";

              PreparedStatement stmt = conn.prepareStatement(sql);
              try {
              for (int p = 0; p < optionIdParts.length; p++) {
                // A non-numeric id throws; the catch below logs it and the loop ends, leaving
                // later options out of the kept list.
                stmt.setInt(p + 1, Integer.parseInt(optionIdParts[p].trim()));
              }

              ResultSet rs = stmt.executeQuery();
              // Only the first header row is counted: colour or color counts as colour, size as
              // size, both can count for one option, and anything else as other.
              if (rs.next()) {

                String hdrDesc = rs.getString(1);
                boolean foundColourOrSize = false;
                if (hdrDesc != null
                    && (hdrDesc.toLowerCase().indexOf("colour") > -1 || hdrDesc
                        .toLowerCase().indexOf("color") > -1)) {
                  countKeywordColour++;
                  foundColourOrSize = true;
                }
                if (hdrDesc != null && hdrDesc.toLowerCase().indexOf("size") > -1) {
                  countKeywordSize++;
                  foundColourOrSize = true;
                }
                if (!foundColourOrSize) countKeywordOther++;
              }
              } finally {
                try {
                  stmt.close();
                } catch (Exception e) {
                }
              }
            }

            int qty = ((Integer) triplet.get(1)).intValue();

            // The key is the zero-padded count and description, e.g. count 42 and Red give
            // 00042:Red, so counts sort in numeric order.
            sortedList
                .add(String.format("%05d", qty) + ":" + optionDescription);
          }
        }
      } catch (Exception ee) {
        userSession.getWebSite().writeToLog(ee);
      } finally {
        try {
          userSession.getWebSite().releaseConnection(conn);
        } catch (Exception e) {
        }
        ;
      }

      // keep only the 25 options with the highest quantities
      Collections.sort(sortedList, new AlphanumComparator());
      if (sortedList.size() > 25) {
        while (sortedList.size() > 25) {
          sortedList.remove(0);
        }
      }

      htmlOutput = "<ul>";

      // A second pass in description order writes only the options kept above.
      for (int i = 0; i < sortedKeys.size(); i++) {
        String optionDescription = sortedKeys.get(i) + "";
        Triplet triplet = refinementOptionInfo.get(optionDescription);

        int optLevel = ((Integer) triplet.get(2)).intValue();
        if (optLevel == level) {

          String tagId = triplet.get(0).toString();
          int qty = ((Integer) triplet.get(1)).intValue();

          if (!sortedList.contains(String.format("%05d", qty) + ":"
              + optionDescription)) {
            continue;
          }

          boolean selected = false;
          // Selection check: the request value gets a trailing comma, e.g. '4,9' becomes '4,9,',
          // and each id in it is compared with each id of this option, any match selecting it.
          // Non-numeric parts are printed and count as 0, which never matches.
          String existingOptIdStr = request.getParameter(myTagHdr);
          if (existingOptIdStr == null) existingOptIdStr = "";
          if (!existingOptIdStr.equals("")) existingOptIdStr += ",";
          if ((existingOptIdStr != null) && (!existingOptIdStr.equals(""))) {

            for (String optIdStr : existingOptIdStr.split(",")) {

              int existingOptId = 0;
              try {
                existingOptId = Integer.parseInt(optIdStr);
              } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
              }

              int tagIdInt = 0;
              for (String tagIdStr : tagId.split(",")) {
                try {
                  tagIdInt = Integer.parseInt(tagIdStr);
                } catch (NumberFormatException nfe) {
                  nfe.printStackTrace();
                }

                if ((existingOptId > 0) && (existingOptId == tagIdInt)) {
                  selected = true;
                  break;
                }
              }
            }
          }

          String myParams = params;
          // Selected: its ids are removed from the level's value, giving the deselect link.
          if (selected) {

            for (String tagIdStr : tagId.split(","))
              myParams = StringHelper
                  .removeQueryStringValue(myParams, myTagHdr, tagIdStr + "");

          } else {

            // Unselected: single-choice mode replaces the level's value, while multi-choice mode
            // appends to the URL-encoded current value, e.g. current '4,7' and option 9 give
            // optIdLev1=4%2C7,9.
            String newParam = myTagHdr + "=" + tagId;
            if (request.getParameter(myTagHdr) != null) {

              if (userSession.getWebSite()
                  .isNavigationRefinementAllowMultiChoicesWithinHeader()) {
                newParam = myTagHdr + "="
                    + URLEncoder.encode(request.getParameter(myTagHdr), "UTF-8")
                    + "," + tagId;
              }
              myParams = StringHelper
                  .removeQueryStringKey(myParams, myTagHdr);
            }
            myParams += "&" + newParam;
          }

          // tag is set to this block's type, so the next render knows this block was clicked.
          myParams = StringHelper
              .removeQueryStringKey(myParams, "tag=");
          myParams += "&tag=" + myTagType;

          // Options with a count of 0 are left out unless selected.
          if (selected || qty > 0) {

            if (cacheUsed) {
              optionDescription += " [" + qty + "]";
            } else {
              optionDescription += " (" + qty + ")";
            }

            htmlOutput += "<li class=\"" + (selected ? "selected" : "unselected")
                + "\">";
            // No cache key; deselecting for a selected option, which removes its name from the
            // page name; the count suffix is cut off inside.
            htmlOutput += "<a href=\""
                + getCategoryRefinementPageName(request, optionDescription,
                    userSession.getNavigationRefinementSettings(), null, null,
                    selected) + "?" + myParams + "\" >" + optionDescription
                + "</a>";
            htmlOutput += "</li>";
          }
        }
      }

      htmlOutput += "</ul>";
      // No options written gives null.
      if (htmlOutput.equals("<ul></ul>")) return null;

      if (includeHeaderHTML) {

        // Title: colour when colour headers outnumber others and no size header was seen, size
        // likewise, colour/size when both together outnumber others, else the site's first option
        // title; e.g. 3 colour, 0 size and 1 other give colour, 2, 2 and 1 give colour/size, and
        // 1, 0 and 2 keep the default.
        String title = userSession.getWebSite()
            .getNavigationRefinementOptionsTitles().get(0) + "";
        if (countKeywordColour > 0 && countKeywordSize == 0
            && countKeywordColour > countKeywordOther) {
          title = "colour";
        } else if (countKeywordSize > 0 && countKeywordColour == 0
            && countKeywordSize > countKeywordOther) {
          title = "size";
        } else if (countKeywordSize + countKeywordColour > countKeywordOther) {
          title = "colour/size";
        }

        // Wrapped in a block with id refineoptlev<level> and a heading such as 'Refine by colour'.
        htmlOutput = "<div id=\"refineoptlev"
            + level
            + "\" class=\"refineblock\"><div class=\"refinehead\">"
            + userSession.getWebSite().getText("refine.refinePrefix", "Refine by ")
            + title + "</div><div class=\"refineitems\">" + htmlOutput
            + "</div></div>";
      }

    } catch (Exception ee) {
      // On an exception the markup built so far is returned.
      userSession.getWebSite().writeToLog(ee);
    }

    return htmlOutput;
  }

  /**
   * Builds the brand list of the refinement panel in the same way as the option levels, with tag
   * type qsb and parameter brand; zero-count brands are still listed.
   */
  public static String getRefineBrandsHTML(HttpServletRequest request,
      UserSession userSession) {
    String myTagType = "qsb";
    String myTagHdr = "brand";
    boolean cacheUsed = false;
    String htmlOutput = "";
    try {
      if (request == null) return "";

      if (!userSession.getWebSite()
          .isNavigationRefinementAllowMultiChoicesWithinHeader()
          && request.getParameter(myTagHdr) != null
          && !request.getParameter(myTagHdr).trim().equals("")
          && !request.getParameter(myTagHdr).trim().equals("0")) {
        return null;
      }

      Hashtable<String, Triplet> refinementBrandInfo = userSession
          .getNavigationRefinementSettings().getRefinementBrandInfo();
      if ((refinementBrandInfo == null)
          || (refinementBrandInfo.size() == 0)) return null;

      String params = userSession.getNavigationRefinementSettings()
          .getRefinementAsQueryString(true, true, true, true, true, true, true,
              true, false);
      if (params == null) params = "";

      boolean hasMyTagChanged = (request.getParameter("tag") != null && request
          .getParameter("tag").equals(myTagType));
      if (hasMyTagChanged
          && (userSession.getLastBrandOrOptionsOrPriceCache() != null)
          && userSession.getLastBrandOrOptionsOrPriceCache().containsKey(
              myTagHdr)) {
        refinementBrandInfo = (Hashtable) userSession.getLastBrandOrOptionsOrPriceCache()
            .get(myTagHdr);
        cacheUsed = true;
      } else {
        userSession.getLastBrandOrOptionsOrPriceCache().remove(myTagHdr);
      }

      if (userSession.getWebSite()
          .isNavigationRefinementAllowMultiChoicesWithinHeader()) {
        userSession.getLastBrandOrOptionsOrPriceCache().put(myTagHdr,
            refinementBrandInfo);
      }

      Vector sortedKeys = ArrayHelper
          .getSortedKeys(refinementBrandInfo);
      if (sortedKeys.size() == 0) return null;

      htmlOutput = "<ul>";

      for (int i = 0; i < sortedKeys.size(); i++) {
        String tagDescription = sortedKeys.get(i) + "";
        Pair pair = refinementBrandInfo.get(tagDescription);

        // Brand id and item count.
        int tagId = ((Integer) pair.get(0)).intValue();
        int qty = ((Integer) pair.get(1)).intValue();

        boolean selected = false;
        String existingTagValue = request.getParameter(myTagHdr);

        if (existingTagValue == null) existingTagValue = "";
        if (!existingTagValue.equals("")) existingTagValue += ",";
        if ((existingTagValue != null) && (!existingTagValue.equals(""))) {
          for (String tagIdStr : existingTagValue.split(",")) {

            int existingTagId = 0;
            try {
              existingTagId = Integer.parseInt(tagIdStr);
            } catch (NumberFormatException nfe) {
              nfe.printStackTrace();
            }

            if ((existingTagId > 0) && (existingTagId == tagId)) {
              selected = true;
              break;
            }
          }
        }

        String myParams = params;
        String newParam = "";
        String url = "";
        if (selected) {
          myParams = StringHelper
              .removeQueryStringValue(myParams, myTagHdr, tagId + "");
          // Selected brands link to the deselect URL from the refinement settings, given the
          // cleaned brand name.
          url = NavigationRefinementSettings.getRefinementDeselectPageUrl(request, userSession, "qsb",
              "brand", tagId + "", StringHelper
                  .removeNonChars(tagDescription, true, false).toLowerCase()
                  .trim());
        } else {

          newParam = myTagHdr + "=" + tagId;
          if (request.getParameter(myTagHdr) != null) {

            if (userSession.getWebSite()
                .isNavigationRefinementAllowMultiChoicesWithinHeader()) {
              newParam = myTagHdr + "="
                  + URLEncoder.encode(request.getParameter(myTagHdr), "UTF-8") + ","
                  + tagId;
            }
            myParams = StringHelper.removeQueryStringKey(myParams, myTagHdr);
          }
          myParams += "&" + newParam;
        }

        myParams = StringHelper.removeQueryStringKey(myParams, "tag=");
        myParams += "&tag=" + myTagType;

        if (cacheUsed) {
          tagDescription += " [" + qty + "]";
        } else {
          tagDescription += " (" + qty + ")";
        }

        // Page URL for the brand; null falls back to index.jsp.
        String requestPageNameString = getCategoryRefinementPageName(request,
            tagDescription, userSession.getNavigationRefinementSettings(),
            null, null);
        if (requestPageNameString == null)
          requestPageNameString = "index.jsp";

        if (!selected) {
          // Unselected brands link to the page with the brand added to the query string.
          url = requestPageNameString + "?" + myParams;
        }

        htmlOutput += "<li class=\"" + (selected ? "selected" : "unselected")
            + "\">";
        htmlOutput += "<a href=\"" + url + "\" >" + tagDescription + "</a>";
        htmlOutput += "</li>";
      }

      htmlOutput += "</ul>";

    } catch (Exception ee) {
      userSession.getWebSite().writeToLog(ee);
    }

    return htmlOutput;
  }

  /**
   * Builds the price-band list in the same way, with tag type qsp and parameter priceband; entries
   * are keyed by band id and every band is listed whatever its count.
   */
  public static String getRefinePriceHTML(HttpServletRequest request,
      UserSession userSession) {
    String myTagType = "qsp";
    String myTagHdr = "priceband";
    boolean cacheUsed = false;
    String htmlOutput = "";
    try {
      if (request == null) return "";

      if (!userSession.getWebSite()
          .isNavigationRefinementAllowMultiChoicesWithinHeader()
          && request.getParameter(myTagHdr) != null
          && !request.getParameter(myTagHdr).trim().equals("")
          && !request.getParameter(myTagHdr).trim().equals("0")) {
        return null;
      }

      Hashtable<String, Triplet> refinementPriceInfo = userSession
          .getNavigationRefinementSettings().getRefinementPriceInfo();
      if ((refinementPriceInfo == null)
          || (refinementPriceInfo.size() == 0)) return null;

      String params = userSession.getNavigationRefinementSettings()
          .getRefinementAsQueryString(true, true, true, true, true, true, true,
              true, false);
      if (params == null) params = "";

      boolean hasMyTagChanged = (request.getParameter("tag") != null && request
          .getParameter("tag").equals(myTagType));
      if (hasMyTagChanged
          && (userSession.getLastBrandOrOptionsOrPriceCache() != null)
          && userSession.getLastBrandOrOptionsOrPriceCache().containsKey(
              myTagHdr)) {
        refinementPriceInfo = (Hashtable) userSession.getLastBrandOrOptionsOrPriceCache()
            .get(myTagHdr);
        cacheUsed = true;
      } else {
        userSession.getLastBrandOrOptionsOrPriceCache().remove(myTagHdr);
      }

      if (userSession.getWebSite()
          .isNavigationRefinementAllowMultiChoicesWithinHeader()) {
        userSession.getLastBrandOrOptionsOrPriceCache().put(myTagHdr,
            refinementPriceInfo);
      }

      Vector sortedKeys = ArrayHelper.getSortedKeys(refinementPriceInfo);
      if (sortedKeys.size() == 0) return null;

      htmlOutput = "<ul>";

      for (int i = 0; i < sortedKeys.size(); i++) {

        String tagIdStr = sortedKeys.get(i) + "";
        int tagId = -1;
        try {
          // A non-numeric key leaves -1, which never matches a selection.
          tagId = Integer.parseInt(tagIdStr);
        } catch (Exception ee) {
          userSession.getWebSite().writeToLog(ee);
        }

        Pair pair = refinementPriceInfo.get(tagIdStr);
        // Pair of band description and item count.
        String tagDescription = (String) pair.get(0);
        int qty = ((Integer) pair.get(1)).intValue();

        boolean selected = false;
        String existingTagValue = request.getParameter(myTagHdr);

        if (existingTagValue == null) existingTagValue = "";
        if (!existingTagValue.equals("")) existingTagValue += ",";
        if ((existingTagValue != null) && (!existingTagValue.equals(""))) {
          for (String existingTagIdStr : existingTagValue.split(",")) {

            int existingTagId = 0;
            try {
              existingTagId = Integer.parseInt(existingTagIdStr);
            } catch (NumberFormatException nfe) {
              nfe.printStackTrace();
            }

            if ((existingTagId > 0) && (existingTagId == tagId)) {
              selected = true;
              break;
            }
          }
        }

        String myParams = params;
        String newParam = "";
        if (selected) {

          myParams = StringHelper
              .removeQueryStringValue(myParams, myTagHdr, tagId + "");

        } else {

          newParam = myTagHdr + "=" + tagId;
          if (request.getParameter(myTagHdr) != null) {

            if (userSession.getWebSite()
                .isNavigationRefinementAllowMultiChoicesWithinHeader()) {
              newParam = myTagHdr + "="
                  + URLEncoder.encode(request.getParameter(myTagHdr), "UTF-8") + ","
                  + tagId;
            }
            myParams = StringHelper.removeQueryStringKey(myParams, myTagHdr);
          }
          myParams += "&" + newParam;
        }

        myParams = StringHelper.removeQueryStringKey(myParams, "tag=");
        myParams += "&tag=" + myTagType;

        if (cacheUsed) {
          tagDescription += " [" + qty + "]";
        } else {
          tagDescription += " (" + qty + ")";
        }

        String requestPageNameString = getCategoryRefinementPageName(request,
            tagDescription, userSession.getNavigationRefinementSettings(),
            null, null);
        if (requestPageNameString == null)
          requestPageNameString = "index.jsp";

        htmlOutput += "<li class=\"" + (selected ? "selected" : "unselected")
            + "\">";
        // Each band links to the refinement page with the updated query string.
        htmlOutput += "<a href=\"" + requestPageNameString + "?" + myParams
            + "\" >" + tagDescription + "</a>";
        htmlOutput += "</li>";
      }

      htmlOutput += "</ul>";

    } catch (Exception ee) {
      userSession.getWebSite().writeToLog(ee);
    }

    return htmlOutput;
  }

	
	/**
	 * Builds one block of links per top-level tag header for the refinement panel, with counts;
	 * selected tags link to remove the choice, others to add it.
	 */
	public static String getTagFilterOptionsAsLinks(HttpServletRequest currentRequest, UserSession userSession, String jsElementAppendID, boolean selectMultiple, String refineTextPrefix) {
		
		StringBuilder output = new StringBuilder();
		
		try {
				
			WebSite website = userSession.getWebSite();
			
			ArrayList<Pair> topTags = website.getArticleMenu().getTopLevelTags();
			
			if (topTags != null && topTags.size() > 0) {
				
				// selectMultiple sets all but one of the query-string flags.
				String params = userSession.getNavigationRefinementSettings().getRefinementAsQueryString(selectMultiple, selectMultiple, selectMultiple, true, selectMultiple, selectMultiple, selectMultiple, selectMultiple, false);
				for (int i = 0; i < topTags.size(); i++) {
					Pair pair = topTags.get(i);
					Integer id = (java.lang.Integer)pair.get(0);
					String desc = (java.lang.String)pair.get(1);
					String myTagType = "qsl"+id;
					String myTagHdr = "tagHdrId"+id;
					boolean cacheUsed = false;
					String currentValue = HTMLHelper.getURLQueryParameterValue(params, myTagHdr);
					// A header is shown when multi-choice is allowed, when selectMultiple is
					// false, or when it has no current value.
					if (website.isNavigationRefinementAllowMultiChoicesWithinHeader() || selectMultiple == false || (currentValue.equals("") || currentValue.equals("0"))) {
						
						// tag=qsl<id> marks a click in this header; then the tags cached from the
						// previous render are reused and their counts shown in brackets.
						boolean hasMyTagHdrChanged = (currentRequest.getParameter("tag") != null && currentRequest.getParameter("tag").equals(myTagType));
						ArrayList<Triplet> tags = null;
						if (hasMyTagHdrChanged && userSession.getLastTagsCache() != null && userSession.getLastTagsCache().containsKey(id)) {
							tags = (ArrayList) userSession.getLastTagsCache().get(id);
							cacheUsed = true;
						} else {
							if (userSession.getLastTagsCache() != null) {
								userSession.getLastTagsCache().remove(id);
							}
							// Otherwise fresh tags with counts for the session are fetched.
							tags = website.getArticleMenu().getTags(id, userSession);	
						}
						
						if (website.isNavigationRefinementAllowMultiChoicesWithinHeader()) {
							userSession.getLastTagsCache().put(id, tags);
						}
						
						if (tags != null && tags.size() > 0) {
							boolean foundOne = false;
							String myParams = null;
							StringBuilder thisLink = new StringBuilder();
							thisLink.append("<div id=\"taghdr"+id+"\" class=\"refineblock\">");
							thisLink.append("<div class=\"refinehead\">"+refineTextPrefix + desc.toLowerCase() +"</div>");
							thisLink.append("<div class=\"refineitems\"><ul>");
							for (int j = 0; j < tags.size(); j++) {
								
								Triplet tagPair = tags.get(j);
								Integer tagId = (java.lang.Integer)tagPair.get(0);
								String tagDesc = (java.lang.String)tagPair.get(1);
								Integer numVaIdsTagged = (java.lang.Integer)tagPair.get(2);
								
								// Uncounted tags (-1) get no suffix.
								if (numVaIdsTagged > -1) {
									if (cacheUsed) {
										tagDesc += " ["+numVaIdsTagged+"]";
									} else {
										tagDesc += " ("+numVaIdsTagged+")";
									}									
								}
								
								boolean selected = false;
								
								// Same selection check as the option levels.
								String existingTagValue = currentRequest.getParameter(myTagHdr);
								if (existingTagValue == null) {
									existingTagValue = "";
								}
								
								if (!existingTagValue.equals("")) {
									existingTagValue += ","; 
								}
								
								if ((existingTagValue != null && !existingTagValue.equals(""))) {
									
									for (String tagIdStr : existingTagValue.split(",") ) {
										
										int existingTagId = 0;
										try {
											existingTagId = Integer.parseInt(tagIdStr);
										} catch (NumberFormatException nfe) {
											nfe.printStackTrace();
										}
										
										if (existingTagId > 0 && existingTagId == tagId) {
											selected = true;
											break;
										}
										
									}
								}
								
								// Links are written only for selected tags or tags with a positive
								// count; uncounted tags are left out here.
								if (selected || numVaIdsTagged > 0) {
									
									myParams = params;
									
									if (selected) {
										
										myParams = StringHelper.removeQueryStringValue(myParams, myTagHdr, tagId+"");									
																											
									} else {
										String newParam = (myTagHdr+"=")+(tagId);

										if (currentRequest.getParameter(myTagHdr) != null) {
											
											if (userSession.getWebSite().isNavigationRefinementAllowMultiChoicesWithinHeader()) {
												// Multi-choice appends to the current value, e.g.
												// tagHdrId3=4 plus tag 9 gives tagHdrId3=4,9.
												newParam = (myTagHdr+"=")+(currentRequest.getParameter(myTagHdr)+","+tagId);
											}
											
											myParams = StringHelper.removeQueryStringKey(myParams, myTagHdr);	 
										} 
										
										myParams += "&"+newParam;
										
									}
	
									myParams = StringHelper.removeQueryStringKey(myParams, "tag=");
									myParams += "&tag="+myTagType;
									
									// The sort prefix is removed after the count suffix is added,
									// e.g. '01. Red (5)' gives 'Red (5)'.
									if (tagDesc.length() > 5 && tagDesc.substring(0, 5).indexOf(".") > -1) {
										tagDesc = tagDesc.substring(tagDesc.substring(0, 5).indexOf(".")+1).trim();
									}
									
									// The whole URL, including the query string, is escaped for
									// the attribute, so & becomes &amp;.
									thisLink.append("<li class=\""+(selected?"selected":"unselected")+"\"><a href=\"" + 
											escapeAttribute(HTMLComponents2.getCategoryRefinementPageName(currentRequest, tagDesc, userSession.getNavigationRefinementSettings(), null, null, selected) + 
											"?"+myParams)+"\" >"+ tagDesc 
											+ "</a></li>");
	
									foundOne = true;
								} 										
							}
							thisLink.append("</ul>");
							thisLink.append("</div>");
							thisLink.append("</div>");
							// A header block is written only when it has at least one link.
							if (foundOne) {
								output.append(thisLink);
							}									
						}
					}
				}
			}
		} catch (Exception ee) {
			userSession.getWebSite().writeToLog(ee);
		}
		return output.toString();
	}
	
	/**
	 * Lists an article's tags in one tag set, each as a site HTML snippet, an image or plain text.
	 */
	public static String getProductTagsHTML(UserSession userSession, int vendorarticleid, int tagSetHdrid, boolean includeText) {
		
		  String html = "";
		  ArrayList<String> tagArrayList = null;
		  tagArrayList = userSession.getArticleDetail().getTagSetMembers(vendorarticleid, tagSetHdrid);
		  
		  String tagName = "";
		  String tagName2 = "";
		  
		  // The list must not be null; an empty list gives an empty string.
		  if (tagArrayList.size() > 0) {
			  
		      html += "<ul class=\"taglist\">";
		      
		      for (int i = 0; i < tagArrayList.size(); i++) {
		    	  
		    	  tagName = tagArrayList.get(i);
		    	  // File name from the tag: spaces become hyphens and % and commas are removed,
		    	  // e.g. '50% Off, New' gives 50-Off-New.
		    	  tagName2 = StringHelper.replace(tagName, " ", "-");
		    	  tagName2 = StringHelper.replace(tagName2, "%", "");
		    	  tagName2 = StringHelper.replace(tagName2, ",", "");
		    	  
		    	  // An HTML file of that name in the site folder is inserted whole, followed by a
		    	  // closing list item.
		    	  File file = new File(userSession.getWebSite().getWebSitePath(), tagName2+".html");
		      	  if (file.exists()) {
			  		try {			  	
			  			html += FileHelper.readFileToString(new File(userSession.getWebSite().getWebSitePath(), tagName2+".html"));
			  			html += "</li>";
			  		} catch (Exception e) {
			  			userSession.getWebSite().writeToLog(e);
			  		}
		      	  } else {
              		// The site path and images are joined without a separator, so the path must
              		// end with one; .gif is tried before .png.
              		file = new File(userSession.getWebSite().getWebSitePath()+"images", tagName2+".gif");
            		if (file.exists()) {
			    		  html += "<li>";
			    		  html += "\t<img src=\"images/"+tagName2+".gif\" ";	    		  	
			    		  if (includeText) {
			    			  html += " title=\""+tagName+"\" ";
			    		  }
			    		  html += "/>";
			    		  html += "</li>";		    			
                  	} else {
	          	  		file = new File(userSession.getWebSite().getWebSitePath()+"images", tagName2+".png");
	          	  		if (file.exists()) {		    		  
					    	  html += "<li>";
					    	  html += "\t<img src=\"images/"+tagName2+".png\" ";	    		  	
					    	  if (includeText) {
					    		  html += " title=\""+tagName+"\" ";
					    	  }
					    	  html += "/>";
					    	  html += "</li>";	          	  		  	        		  
	          	  		} else {
	          	  			// With no file, the tag name is written as text when includeText is
	          	  			// set, otherwise nothing.
	          	  			if (includeText) {
	          	  				html += tagName;
	          	  			}
	          	  		}
                  	}	    	  		
		      	}
		      } 
		      html += "</ul>";
		  }
		return html;
	}	
	
	
	public static String getProductTagListingHTML(HttpServletRequest request, UserSession userSession, String tagSetName, int qtyToShow, int displayType) {

		// No product codes.
		return getProductTagListingHTML(request, userSession, tagSetName, qtyToShow, displayType, "");
	}
	
	/**
	 * Renders the products tagged with the set name under the ProductListings header through the
	 * stock detail view's article list, with qtyToShow for both counts.
	 */
	public static String getProductTagListingHTML(HttpServletRequest request, UserSession userSession, String tagSetName, int qtyToShow, int displayType, String productCodes) {
		
		boolean debug = false;
		Vector articles = new Vector();
		Connection conn= null;
		String html = "";
		
		String tagHdrName="ProductListings";
		
		try {
			conn = userSession.getWebSite().getConnection();
			if (conn != null) {
				
				articles = userSession.getArticleDetail().getTaggedProductListing(conn, tagHdrName, tagSetName, productCodes);
				if (debug) userSession.getWebSite().writeToLog("getProductTagListingHTML 1810:"+articles);
				
				html += StockDetailPageView.getArticleList(request, articles, qtyToShow, qtyToShow, displayType, userSession, 0, "", true);
					
			}
		} catch (Exception e) {
			userSession.getWebSite().writeToLog(e);
		} finally {
			if (conn != null) {
				try {
					userSession.getWebSite().releaseConnection(conn);
				} catch (Exception e) {}
			}
		}
		
		return html;
	}	
	/**
	 * Links each discount scheme of the site to index.jsp with its id; a failed read gives an
	 * empty string.
	 */
	public static String getDiscountSchemeHtml (UserSession userSession ) {
		
		String html = "";
		Connection conn = null;
		ArrayList<Pair> discountSchemes = new ArrayList<Pair>();
		try {	    
			conn = userSession.getWebSite().getConnection();
			discountSchemes = DiscountScheme.getAllDiscountSchemesForWebSite(conn, userSession.getWebSite().getRootId());
		} catch(Exception ee) {
			userSession.getWebSite().writeToLog(ee);
		} finally {
			try{
				userSession.getWebSite().releaseConnection(conn);
			} catch(Exception ee){}
		}
		if(discountSchemes.size() > 0) {   
			html += "<ul class=\"discountSchemeListings\">";
			for (int i = 0; i < discountSchemes.size(); i++){
				
				html += "<li class=\"discountScheme\" ><a href=\"index.jsp?discountScheme=";
				html += discountSchemes.get(i).get(0);
				html += "\">";
				html += discountSchemes.get(i).get(1);
				html += "</a></li>";										
			}
			html += "</ul>";
		}
		return html;
	}	
		
	public static String getProductOptionsAsListing(HttpServletRequest request, UserSession userSession, int ProductVendorArticleID, int displayType,int qtyToShow) {
		
		boolean debug = false;
		Vector articles = new Vector();
		Connection conn= null;
		String html = "";
		Vector<Integer> removeArticles = new Vector<Integer>();
		removeArticles.add(ProductVendorArticleID);
		
		try {
			conn = userSession.getWebSite().getConnection();
			if (conn != null) {
				
				// Products offered as options of this article.
				articles = userSession.getArticleDetail().getOptionsProductListing(conn, ProductVendorArticleID);
				if (debug) userSession.getWebSite().writeToLog("getProductTagListingHTML 1810:"+articles+" | "+removeArticles);
				
				// drop the product itself from its own option listing
				for (int i=0; i<articles.size(); i++){
					
					Hashtable article =  (Hashtable) articles.get(i);
					
					if (ProductVendorArticleID == Integer.parseInt(article.get("vendor_article_id").toString())) articles.remove(i);
				}
				
				if (debug) userSession.getWebSite().writeToLog("getProductTagListingHTML 1811:"+articles);
				
				// Rendered through the same article list as the tagged listing.
				html += StockDetailPageView.getArticleList(request, articles, qtyToShow, qtyToShow, displayType, userSession, 0, "", true);
					
			}
		} catch (Exception e) {
			userSession.getWebSite().writeToLog(e);
		} finally {
			try {
				userSession.getWebSite().releaseConnection(conn);
			} catch (Exception e) {}					
		}
		
		return html;
	}

	
	/**
	 * Builds one mobile menu item for a category and returns it with the site's items-across
	 * count; on failure it returns an empty item and 0.
	 */
	public static Pair getMobileMenuHTML(HttpServletRequest request, UserSession userSession, Hashtable row, int vendorArticleId, boolean enableGroupImagePadding) {
		
		Pair newPair = new Pair("", 0);
		try {
			String html = "";
			WebSite website = userSession.getWebSite();
			String shortDesc = ""+row.get("vendor_article_short_desc");
	
			ArticleMenu articleMenu = userSession.getWebSite().getArticleMenu();
			
			String link = articleMenu.getURLforCatId(vendorArticleId);
			
			// The sort prefix is removed, e.g. '03. Lamps' gives 'Lamps'.
			if (shortDesc.length() > 5 && shortDesc.substring(0, 5).indexOf(".") > -1) {
				shortDesc = shortDesc.substring(shortDesc.substring(0, 5).indexOf(".")+1).trim();
			}
			
			html += "<li><a class=\"menubutton\" href=\"" + link + "\" >";
			html += shortDesc;
			html += "</a></li>";
	
			newPair = new Pair(html, website.getNumStockItemsAcross());
		} catch (Exception e1) {
			try {
				// The row is printed in the log line; a null row logs as null.
				userSession.getWebSite().writeToLog("HTMLComponents2.getMobileMenuHTML(): Exception: "+e1.getMessage()+" for row: "+row);
			} catch(Exception e) {
				
			}
		}
		return newPair;
	}
	
	/**
	 * Each pair gives the label at index 0 and the URL at index 1.
	 */
	public static String getMobileMenuHTML( UserSession userSession, ArrayList<Pair> menuPairs) {
		String html = "";
		html += "<ul class=\"mobileMenu\">";
		for(int i=0; i< menuPairs.size(); i++){
			html += "<li><a class=\"menubutton\" href=\"" + menuPairs.get(i).get(1) + "\" >";
			html += menuPairs.get(i).get(0);
			html += "</a></li>";
		}
		html += "</ul>";
		return html;
	}
		
	public static String getDetailInstallmentHTML(UserSession userSession, int vendorArticleID, float unitPrice)throws NumberFormatException, SQLException {
		
		// No product description, so no apply link.
		return getDetailInstallmentHTML(userSession, vendorArticleID,unitPrice,null);
	}
		
	/**
	 * Describes each instalment option of an article: monthly amount, months, deposit and whether
	 * finance charges apply.
	 */
	public static String getDetailInstallmentHTML(UserSession userSession, int vendorArticleID, float unitPrice, String productDescription)throws NumberFormatException, SQLException {
		
		boolean debug = false;
		
		Connection conn= null;
		ArrayList<Quad> installamentOptions = new ArrayList<Quad>() ;
		
		String html = "";
		
		try {
			conn = userSession.getWebSite().getConnection();
			if (conn != null) {
				
				// Each Quad holds months at 0, deposit percent at 1, the monthly factor at 2 and
				// the title at 3.
				installamentOptions = ArticleDetail.getInstallmentPaymentOptions(conn,userSession,vendorArticleID);
				if (debug) userSession.getWebSite().writeToLog("getDetailInstallmentHTML :"+installamentOptions);

			}
		} catch (Exception e) {
			userSession.getWebSite().writeToLog(e);
		} finally {
			try {
				userSession.getWebSite().releaseConnection(conn);
			} catch (Exception e) {}					
		}
		
		
		for (int i=0; i<installamentOptions.size(); i++){
			
			html += "<ul class=\"installmentotpion\"><li class=\"installmentTitle\">"+installamentOptions.get(i).get(3)+"</li>";
			
			html += "<li class=\"installmentDescription\">";
			// The monthly amount is the price less the deposit, times the factor, e.g. price 600,
			// deposit 10 and factor 0.1 give (600 - 60) * 0.1 = 54.
			html	+= " Just <span class=\"financePrice\">"+userSession.convertAndFormatPrice((unitPrice-(unitPrice*(Double)installamentOptions.get(i).get(1)/100))*(Float)installamentOptions.get(i).get(2))+"</span> per month";
			html += " <span class=\"financeMonths\">for "+installamentOptions.get(i).get(0)+" months </span></li>";
			// The deposit is price times percent over 100, e.g. 600 at 10 gives 60.
			html	+= "<li class=\"installmentDeposit\"><span class=\"finanaceDeposit\">"+userSession.convertAndFormatPrice(unitPrice*(Double)installamentOptions.get(i).get(1)/100)+"</span> Deposit required</li>";
			html += "<li class=\"installmentMessage\"> ";
			
			// Charges apply when the factor exceeds one over the months: 10 months with factor 0.1
			// is interest free, factor 0.105 is not.
			if(Float.parseFloat((installamentOptions.get(i).get(2).toString().trim())) >(1/Float.parseFloat((installamentOptions.get(i).get(0).toString().trim()))) )html += "Finance charges apply";
			else html += "Interest Free Finance";
			// Apply link only with a product description; % is removed from the title and the
			// whole URL escaped.
			if(productDescription != null)html += "<li class=\"installmentApply\"><a href=\"" + escapeAttribute("host.jsp?pg=cust/instalmentss1.html&financeOption="+installamentOptions.get(i).get(3).toString().replace("%","")+"&productDesc="+productDescription+"&productPrice="+unitPrice) + "\"><span>Apply Now</span></a></li>";
			
			html += "</li></ul>";
		}
		
		return html;
	}
	
	/**
	 * Returns "" for null. The five characters that could end or break a double-quoted attribute
	 * are replaced with entities. An "&" in an href becomes "&amp;", which the browser reads back
	 * as "&".
	 */
	private static String escapeAttribute(String value) {
		if (value == null) {
			return "";
		}
		// One pass over the characters, so an & written by a replacement is never read again;
		// String arguments bind to this overload and Object ones to the replace-based version
		// above.
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	
	/**
	 * Describes each instalment option for the basket total, as a form for the older checkout or
	 * as a block with a script button for V2 checkout.
	 */
	public static String getCheckoutInstallmentHTML(UserSession userSession) throws NumberFormatException, SQLException {
		boolean debug = false;
		ArrayList<Quad> installamentOptions = new ArrayList<Quad>();
		String html = "";
		if (userSession.getShoppingBasket() != null) {
			// Options calculated by the basket, with the same Quad layout as for an article.
			installamentOptions = userSession.getShoppingBasket().calculateShoppingBasketInstallmentOptions();
			if (installamentOptions.size() > 0) {
				for (int i=0;i<installamentOptions.size();i++) {
					if (!userSession.getWebSite().isUseV2checkout()) {
						// Posts to the instalments page with the title, % removed, in the query.
						html += "<form name=\"paymentFinanceOptions"+i+"\" method=\"post\" action=\"host.jsp?pg=cust/instalmentss1.html&financeOption="+installamentOptions.get(i).get(3).toString().replace("%", "")+"\">";
						html += "<ul class=\"installmentotpion\"><li class=\"installmentTitle\">"+installamentOptions.get(i).get(3)+"</li><li class=\"installmentDescription\">"+
								"<span class=\"financeMonths\"> "+installamentOptions.get(i).get(0)+" monthly payments of </span> <span class=\"financePrice\">"
								+userSession.convertAndFormatPrice((userSession.getShoppingBasket().getTotalAmount()-(userSession.getShoppingBasket().getTotalAmount()*(double)installamentOptions.get(i).get(1))/100)*(float)installamentOptions.get(i).get(2))
								+"</span></li>"+
								"<li class=\"installmentDeposit\"> with a "+installamentOptions.get(i).get(1)+"% deposit of "+userSession.convertAndFormatPrice(userSession.getShoppingBasket().getTotalAmount()*(double)installamentOptions.get(i).get(1)/100)+" </li>"+
								"<li class=\"financeapplybutton\"><a class=\"actionbutton\" href=\"javascript:document.paymentFinanceOptions"+i+".submit()\">Apply</a></li></ul>";
						html += "<input type=\"hidden\" name=\"financeOption\" value=\""+installamentOptions.get(i).get(3)+"\">";
						html += "<input type=\"hidden\" name=\"BasketTotal\" value="+userSession.getShoppingBasket().getTotalAmount()+">";
						html += "</form>";
					} else {
						html += "<div class='financeOpt'><div class='financeOptTitle'>"+installamentOptions.get(i).get(3)+"</div>";
						html += "<div class='financeOptDesc'>" +
								   installamentOptions.get(i).get(0)+" monthly payments of "
								   +userSession.convertAndFormatPrice(
										(userSession.getShoppingBasket().getTotalAmount()-
												(userSession.getShoppingBasket().getTotalAmount() *
														(double)installamentOptions.get(i).get(1))/100) *
										(float)installamentOptions.get(i).get(2)) +" with a "
								   + installamentOptions.get(i).get(1) +"% deposit of " +
										userSession.convertAndFormatPrice(userSession.getShoppingBasket().getTotalAmount() *
										(double)installamentOptions.get(i).get(1) / 100)+
								"</div>";
						// Registers addresses first, then navigates; % is removed and whitespace
						// becomes %20, e.g. 'Plan 10% Deposit' gives Plan%2010%20Deposit.
						html += "<div class='financeOptBtn'>"+
			 					"<a class='actionbutton' onClick=\"registerAddresses(function(){location.assign('"+
								   "host.jsp?pg=cust/instalmentss1.html&financeOption="+
								   installamentOptions.get(i).get(3).toString().replaceAll("%", "").replaceAll("\\s", "%20")+
								   "&BasketTotal="+userSession.getShoppingBasket().getTotalAmount()+
								   "')})\">Apply</a>"+
								"</div>" +  //close .financeOptBtn
						        "</div>";	//close .financeOpt
					}
				}
				
				// Same result as the final return.
				return html;
			}	
		}
		
		return html;
	}
	
	public static String getLoyaltyPointsCode(UserSession userSession, float saleValue) {
		String html = "";
		Connection conn = null;
		try {
			conn = userSession.getWebSite().getConnection();
			// Loyalty points text for the sale value; a failure is logged and an empty string
			// returned.
			html += CustomerSite.getLoyaltyPointsValueOfSale(conn, saleValue);
		} catch (Exception e) { userSession.getWebSite().writeToLog(e); } finally { try { userSession.getWebSite().releaseConnection(conn); } catch (Exception e) {}
		}
		
		return html;
	}
	
	public static String getDepositHTML(UserSession userSession, int vendorArticleID, float unitPrice) throws NumberFormatException, SQLException {
		boolean debug = false;
		
		Connection conn = null;
		
		String depositAmountString="",html="";
		float depositAmount=0, depositAmountValue=0;
		
		try {
			conn = userSession.getWebSite().getConnection();
			if (conn != null) {
				// Percentage from the article's Deposit tag, if it has one.
				depositAmountString = ListClassClsfn.isMemberTagName(conn,"Deposit",vendorArticleID);
				if (depositAmountString != null && depositAmountString != "")
					depositAmountValue = new Float(depositAmountString);
			}
		} catch (Exception e) {
			userSession.getWebSite().writeToLog(e);
		} finally {
			try {
				userSession.getWebSite().releaseConnection(conn);
			} catch (Exception e) {
			}
		}
		
		if (depositAmountValue > 0) {
		
			// E.g. deposit 20 and price 50 give 50 / 100 * 20 = 10, shown after '20% deposit
			// taken: ' as a formatted price.
			depositAmount = unitPrice/100 * depositAmountValue; 
			
			html += depositAmountString + "% deposit taken: " + userSession.convertAndFormatPrice(depositAmount);
		}
		
		return html;
	}
	
	public static String getReviewScoreListingHTML(UserSession userSession, int vendorArticleID) throws NumberFormatException, SQLException {
		boolean debug=false;
		
		Connection conn = null;
		
		String html="";
		Pair reviewScore = new Pair(0,0);
		
		try {
			conn = userSession.getWebSite().getConnection();
			if (conn != null) {
				// Pair of average score and review count; both stay 0 when the read fails.
				reviewScore = ArticleDetail.getReviewScore(conn, vendorArticleID);
			}
		} catch (Exception e) {
			userSession.getWebSite().writeToLog(e);
		} finally {
			try {
				userSession.getWebSite().releaseConnection(conn);
			} catch (Exception e) {
			}
		}
		
		if ((int)reviewScore.get(1) > 0) {
			// Bar width is the average over 5 as a percentage, e.g. 4 gives 80.0%; with no reviews
			// nothing is written.
			html += "<div  id=\"ratingstarsbak\"><div id=\"ratingstars\" style=\"width:"+(new Double(reviewScore.get(0).toString())/5 * 100)+"%\"></div></div>";
		} else {
			html += "";
		}
		
		return html;
		
	}
	
	public static String getReviewScoreHTML(UserSession userSession, int vendorArticleID) throws NumberFormatException, SQLException {
		boolean debug=false;
		
		Connection conn = null;
		
		String html="";
		Pair reviewScore = new Pair(0,0);
		
		try {
			conn = userSession.getWebSite().getConnection();
			if (conn != null) {
				reviewScore = ArticleDetail.getReviewScore(conn, vendorArticleID);
			}
		} catch (Exception e) {
			userSession.getWebSite().writeToLog(e);
		} finally {
			try {
				userSession.getWebSite().releaseConnection(conn);
			} catch (Exception e) {
			}
		}
		
		if ((int)reviewScore.get(1) > 0) {
			// Adds AggregateRating microdata with the score and the count.
			html += "<div id=\"detailratings\" itemprop=\"aggregateRating\" itemscope itemtype=\"http://schema.org/AggregateRating\">";
			html += "<div  id=\"ratingstarsbak\"><div id=\"ratingstars\" style=\"width:"+(new Double(reviewScore.get(0).toString())/5 * 100)+"%\"></div></div>";
			html += "<span id=\"reviewscore\" itemprop=\"ratingValue\">" + reviewScore.get(0) + "</span><meta itemprop=\"ratingCount\" content=\""+reviewScore.get(1)+"\" />"+
					"(based on "+reviewScore.get(1)+" user reviews)" +
					"</div>";
		} else {
			// With no reviews, a link whose script loads the write-review page for this article.
			html += "No Reviews, <a href=\"javascript://nop/\" onclick=\"$.facebox({ajax: 'template/components/stockdetailwritereview.jsp?VAID="+vendorArticleID+"'})\">Click here</a> to be the first";
		}
		
		return html;
		
	}
	
	/**
	 * Writes a batch of reviews after startReviewId and a See More link when more remain;
	 * startAjaxId numbers the help blocks across batches.
	 */
	public static String getReviewBodyHtml(UserSession userSession, int vendorArticleID, int startReviewId, int startAjaxId)  {
		String html="";
		Connection conn = null;
		int lastreview=0;
		int totalReviews=0;
		ArrayList<Quad> reviewDetails = new ArrayList<Quad>();
		try {
			conn = userSession.getWebSite().getConnection();
			if (conn != null) {
				// Each Quad holds the reviewer name and tag line at 0, the review id at index 1 of
				// item 1, the text and rating at 2, and the helpful and total votes at 3.
				reviewDetails = ArticleDetail.getReviewDetails(conn, userSession.getWebSite().getRootId(), vendorArticleID, startReviewId, 3, 1);
				totalReviews = ArticleDetail.getReviewTotals(conn, userSession.getWebSite().getRootId(), vendorArticleID, 1);
			}
			
		} catch (Exception e) {
			userSession.getWebSite().writeToLog(e);
		} finally {
			try {
				userSession.getWebSite().releaseConnection(conn);
			} catch (Exception e) {
			}
		}
		
		for (int i=0;i<reviewDetails.size();i++) {
			html += "<div class=\"reviewbody\">";
			html += "<div class=\"reviewerName\">"+((Pair)reviewDetails.get(i).get(0)).get(0)+"</div>";
			html += "<div class=\"reviewStars\"><div class=\"reviewStarsInner\" style=\"width:"+(new Double(((Pair)reviewDetails.get(i).get(2)).get(1).toString())/5 * 100)+"%\"></div></div>";
			html += "<div class=\"reviewTagLine\">\""+((Pair)reviewDetails.get(i).get(0)).get(1)+"\"</div>";
				
			html += "<div class=\"reviewText\">"+((Pair)reviewDetails.get(i).get(2)).get(0)+"</div>";
				
			// Block ids continue from startAjaxId, so a later batch does not reuse ids.
			html += "<div class=\"reviewhelpblock\" id=\"ajaxhelpblock"+(i+startAjaxId)+"\">";
			if ((int)((Pair)reviewDetails.get(i).get(3)).get(1)>0) {
				html += "<div class=\"helpline\">"+((Pair)reviewDetails.get(i).get(3)).get(0)+" of "+((Pair)reviewDetails.get(i).get(3)).get(1)+" found this helpful</div>";
			}
			html += "<div class=\"helpquestion\">Did you find this helpful? "
					+"<a href=\"javascript://nop/\" onclick=\"javascript:reviewhelp("+ ((Pair)reviewDetails.get(i).get(1)).get(1) +",1,"+ (i+startAjaxId) +")\">yes</a>"
					+"<a href=\"javascript://nop/\" onclick=\"javascript:reviewhelp("+ ((Pair)reviewDetails.get(i).get(1)).get(1)+",0,"+ (i+startAjaxId) +")\">no</a>"		
					+"</div>";
			html += "</div>";
			html += "</div>";
			
			// Id of the last review shown, where the next batch starts.
			lastreview = Integer.parseInt(((Pair)reviewDetails.get(i).get(1)).get(1).toString());
		};
		
		
		//load more reviews link
		if (totalReviews > startAjaxId+reviewDetails.size()) {
			// Shown when more reviews remain, e.g. 10 in total, start 0 and 3 shown give a link
			// for the batch after the last id with offset 3.
			html += "<a id=\"loadmorelink\" href=\"javascript://nop/\" onclick=\"javascript:loadmorereviews("+ lastreview + ", " + (startAjaxId+reviewDetails.size()) +")\">See More</a>";
		}
		return html;
	}
	
	/**
	 * Finds transactions by master transaction id, else payment id, else primary email address,
	 * returning the ids with the email, payment received and gateway id.
	 */
	public static ArrayList<Quad> getTransactionDetails(UserSession userSession, int transactionId, int paymentId, String emailAddress) {
		ArrayList<Quad> transDetail = new ArrayList<Quad>();
		Connection conn = null;
		PreparedStatement emailStmt = null;

		Statement stmt = null;
		
		try {
			conn = userSession.getWebSite().getConnection();
			stmt = conn.createStatement();
			
			if (conn != null) {
				
				String sql="SELECT th.master_transaction_id, th.payment_trans_id, ti.primary_email_address, th.total_payment_received, ti.payment_gateway_txn_id ";
				sql+=" FROM transaction_info ti ";
				sql+=" join transaction_hdr th on th.transaction_id = ti.transaction_id ";
				
				// filter by transaction id, else by payment id, else by email address
				if (transactionId > 0) {
					// Positive ids are written into the query as numbers; the email is bound as a
					// parameter.
					sql+=" WHERE th.master_transaction_id= " + transactionId + " ";
				}else if (paymentId > 0) {
					sql+=" WHERE th.payment_trans_id= " + paymentId + " ";
				} else {
					sql+=" WHERE ti.primary_email_address= ? ";
				} 
				
				
				ResultSet rs;
				if (transactionId > 0 || paymentId > 0) {
					rs = stmt.executeQuery(sql);
				} else {
					emailStmt = conn.prepareStatement(sql);
					emailStmt.setString(1, emailAddress);
					rs = emailStmt.executeQuery();
				}
				while (rs.next()) {
					// Quad of Pair(master id, payment id), email, total payment received and
					// gateway transaction id.
					transDetail.add(new Quad(new Pair(rs.getInt(1),rs.getInt(2)),rs.getString(3),rs.getDouble(4),rs.getString(5)));
				}
			}
			
		}catch (Exception e) {
			userSession.getWebSite().writeToLog(e);
		}
		finally {
			try {if (stmt != null) {stmt.close();}} catch (Exception e) {}
			try {if (emailStmt != null) {emailStmt.close();}} catch (Exception e) {}
			try {
				userSession.getWebSite().releaseConnection(conn);
			} catch (Exception e) {
			}
		}
		
		return transDetail;
	}
	
	/**
	 * Reads the site's design colours and texts into a map keyed by column name; no row gives an
	 * empty map.
	 */
	public static HashMap<String, String> getWebsiteDesignSettings(UserSession userSession) {
		HashMap<String, String> websiteDesignSettings = new HashMap<String, String>();
		
		Connection conn = null;

		Statement stmt = null;
		
		try {
			conn = userSession.getWebSite().getConnection();
			stmt = conn.createStatement();
			
			if (conn != null) {
				
				String sql="SELECT button_color1,background_color1,form_color1,menu_color1,footer_color1,button_text1,background_text1,form_text1,footer_text1 from website_design ";
				sql+=" WHERE root_vendor_article_id = "+userSession.getWebSite().getRootId();
				sql+=" limit 1 ";
				ResultSet rs = stmt.executeQuery(sql);
				if (rs.next()) {
					websiteDesignSettings.put("button_color1", rs.getString(1));
					websiteDesignSettings.put("background_color1", rs.getString(2));
					websiteDesignSettings.put("form_color1", rs.getString(3));
					websiteDesignSettings.put("menu_color1", rs.getString(4));
					websiteDesignSettings.put("footer_color1", rs.getString(5));
					websiteDesignSettings.put("button_text1", rs.getString(6));
					websiteDesignSettings.put("background_text1", rs.getString(7));
					websiteDesignSettings.put("form_text1", rs.getString(8));
					websiteDesignSettings.put("footer_text1", rs.getString(9));
				}
				
			}
			
		}catch (Exception e) {
			userSession.getWebSite().writeToLog(e);
		}
		finally {
			try {if (stmt != null) {stmt.close();}} catch (Exception e) {}
			try {
				userSession.getWebSite().releaseConnection(conn);
			} catch (Exception e) {
			}
		}
		
		return websiteDesignSettings;
	}
	
	/**
	 * Replaces the site's design row: deletes the existing one, inserts a new one from the map and
	 * commits; a failure rolls back so the delete is not kept on its own.
	 */
	public static void setWebsiteDesignSettings(UserSession userSession, HashMap<String, String> websiteDesignSettings) {
		Connection conn = null;
		PreparedStatement insertStmt = null;

		Statement stmt = null;
		
		try {
			conn = userSession.getWebSite().getConnection();
			stmt = conn.createStatement();
			
			if (conn != null) {
				String sql = "SELECT website_design_id FROM website_design WHERE root_vendor_article_id = " + userSession.getWebSite().getRootId() + " limit 1";
				int websiteDesignId=0;
				ResultSet rs = stmt.executeQuery(sql);
				String updateSql="";
				
				if (rs.next()) {
					websiteDesignId=rs.getInt(1);
					updateSql = "DELETE from website_design where website_design_id = " + websiteDesignId;
					stmt.executeUpdate(updateSql);
				}
				
				String fields=""; String values = "";
				// The same keys array fixes column order and bind order, so each value lands in
				// its column whatever the map's iteration order.
				Object[] keys = websiteDesignSettings.keySet().toArray();
				
				for (int i=0;i < keys.length;i++) {
					String column = keys[i].toString();
					if (!column.matches("[A-Za-z_][A-Za-z0-9_]*")) {
						throw new IllegalArgumentException("Invalid website design column: " + column);
					}
					if (i>0) {fields += ",";values += ",";}
					fields += column;
					values += "?";
				}
				// E.g. keys button_color1 and menu_color1 with root id 12 give
				// (button_color1,menu_color1 ,root_vendor_article_id) values (?,? , 12).
				fields = "(" + fields + " ,root_vendor_article_id)";
				values = "(" + values + " , " +userSession.getWebSite().getRootId() + ")";

				updateSql = "insert into website_design "+fields+" values "+values+";";
				insertStmt = conn.prepareStatement(updateSql);
				for (int i=0;i < keys.length;i++) {
					// A null value is bound as the text null.
					insertStmt.setString(i+1, String.valueOf(websiteDesignSettings.get(keys[i])));
				}
				insertStmt.executeUpdate();
					
				conn.commit();
			}
		}catch (Exception e) {
			userSession.getWebSite().writeToLog(e);
			try {
				conn.rollback();
			} catch (Exception e2) {
			}
		}
		finally {
			try {if (stmt != null) {stmt.close();}} catch (Exception e) {}
			try {if (insertStmt != null) {insertStmt.close();}} catch (Exception e) {}
			try {
				userSession.getWebSite().releaseConnection(conn);
			} catch (Exception e) {
			}
		}
		
	}

	// editor functions
	public static String editorListOptionSets(WebSite site, int optionHdrId){
		String html = "";
		Connection conn = null;
		Statement stmt = null;
		String sql = "";

		try {
			conn = site.getConnection();
			stmt = conn.createStatement();

			sql = " select oh.option_hdr_id, oh.description " +
				  " from option_hdr oh " +
				  " join option_data od on od.option_hdr_id = oh.option_hdr_id " +
				  " join vendor_article_clsfn vac on vac.option_id = od.option_id " +
				  " group by 1, 2 ";

			ResultSet rs = stmt.executeQuery(sql);

			html += "<select name=\"optionHdrId\" " +
					"onChange=\"updateSwatchOptionList(document.optionHdrForm.optionHdrId.value);\">" +
					"<option value=\"0\">[Please Select]</option>";

			while (rs.next()){
				html += "<option value=\"" + rs.getInt(1) + "\">" + rs.getString(2) + "</option>";
			}

			html += "</select>";

		} catch (Exception e) {
			site.writeToLog(e);
		} finally {
			try {if (stmt != null)		{stmt.close();}} 						catch (Exception e) {}
			try {if (conn != null)		{site.releaseConnection(conn);}}	catch (Exception e) {}
		}

		return html;
	}


	/**
	 * Lists an option header's values with their swatch image status and links to add, edit or
	 * remove; with an article id only that article's values and files are listed.
	 */
	public static String editorGetOptionSwatchList
		(HttpServletRequest request, WebSite site, int optionHdrId, int vendorArticleID){
		boolean debug = false;
		String html = "";
		Connection conn = null;
		Statement stmt = null;

		try {
			conn = site.getConnection();
			stmt = conn.createStatement();

			String sql = " SELECT oh.description, od.option_id, od.description from option_data od";

			sql += " join option_hdr oh on od.option_hdr_id = oh.option_hdr_id";

			if (vendorArticleID > 0){
				sql += " join master_article_index mai on mai.cache_option_id1 = od.option_id ";
			}

			sql += " where od.option_hdr_id = " + optionHdrId;
			if (vendorArticleID > 0){
				sql += " and mai.master_vendor_article_id =" + vendorArticleID;
			}
			sql += " group by 2,1,3 ";
			ResultSet rs = stmt.executeQuery(sql);


			boolean oddline = false;
			html += "<ul>";
			boolean allexists = true;
			int line=0;

			while (rs.next()){
				oddline = !oddline;

				// swatch image name: "<option header>-<option value>[-<article id>]" with unsafe characters replaced
				String filename = rs.getString(1) + "-" + rs.getString(3);
				filename += vendorArticleID > 0 ? "-" + vendorArticleID : "";
				// E.g. Colour and Navy Blue give colour-navy_blue.png, or colour-navy_blue-55.png
				// for article 55.
				filename = filename.toLowerCase().replaceAll(" ", "_").
						replaceAll(",", "_").replaceAll("%", "_")
						.replaceAll("\\.", "_").replaceAll("&", "_");

				filename += ".png";

				// Files are looked for in images/_swatch under the site path.
				boolean exists = new File(site.getWebSitePath() +
						"images/_swatch" + "", filename).exists();

				// allexists turns false at the first missing file and stays false.
				if (exists && allexists){
					allexists = true;
				} else {
					allexists = false;
				}

				// Row id line<n>, or linev<n> for an article list.
				String id = "line" + (vendorArticleID > 0 ? "v" : "") + line;
				html += "<li id=\"" + id +  "\"" + (oddline ? " class=\"oddline\"" : "" ) + ">" + rs.getString(3);


				if (exists){
					// removeSwatch gets 2 for an article swatch and 1 for a header swatch; the
					// time is added to the image URL so the browser loads the current file.
					html += "<a href=\"javascript://nop/\" onclick=\"removeSwatch('" + filename + "',0," + (vendorArticleID > 0 ? "2" : "1") + ")\">remove</a>" +
							"<a href=\"javascript://nop/\" onclick=\"updateImageSelectList('" + filename + "','" + id + "');\">edit</a> " +
							" <img class=\"swatch\" src=\"" + site.getWebSiteBaseURL(request) + "/images/_swatch/" + filename +
							"?" + System.currentTimeMillis() + "\">" +
							" <img src=\"" + site.getWebSiteBaseURL(request) + "/template/images/ok.gif\"> ";
				} else {
					html += "<a href=\"javascript://nop/\" onclick=\"updateImageSelectList('" + filename  + "','" + id + "');\">add</a> " +
							"<img src=\"" + site.getWebSiteBaseURL(request) + "/template/images/delete.gif\"> ";

				}

				html += "</li>";
				line++;
			}

			html += "</ul>";


			// For the header list with every file present, a select of products in the custom
			// swatch class using this header is added; a header with no values also counts as
			// complete.
			if (allexists && vendorArticleID == 0){
				html += "All Swatches Created, They will now show as options instead of dropdowns.";

				sql  = " SELECT mai.master_vendor_article_id, va.vendor_article_code ";
				sql += " FROM master_article_index mai ";
				sql += " join vendor_article va on mai.master_vendor_article_id = va.vendor_article_id ";
				sql += " join list_class_clsfn lcc on va.vendor_article_id = lcc.object_id ";
				sql += " join list_class lc on lc.list_class_id = lcc.list_class_id ";
				sql += " join list_class_hdr lch on lch.list_class_hdr_id = lc.list_class_hdr_id ";
				sql += " join option_data od on od.option_id = mai.cache_option_id1 ";
				sql += " WHERE lch.description = 'optionswatch' ";
				sql += " and lc.description = 'swatchcustom' ";
				sql += " and  od.option_hdr_id= " + optionHdrId;
				sql += " group by 1 ";

				// Reusing the statement closes the first result set.
				rs = stmt.executeQuery(sql);

				html += "<form name=\"vendorArticleSelect\"><select name=\"vendorArticleId\" onChange=\"updateArticleSwatchList(document.vendorArticleSelect.vendorArticleId.value)\"> " +
						"<option value=\"0\"> [ Select Product ] </option>";
				while (rs.next()){
					html += "<option value=\"" + rs.getInt(1) + "\">" + rs.getString(2) + "</option>";
				}
				html += "</select></form><div id=\"vendorArticleSwatchlist\"></div>";
			}

		} catch (Exception e) {
			site.writeToLog(e);
		} finally {
			try {if (stmt != null)		{stmt.close();}} 						catch (Exception e) {}
			try {if (conn != null)		{site.releaseConnection(conn);}}	catch (Exception e) {}
		}

		return html;
	}


	/**
	 * Lists an article's tag classes for the given header ids as 'header: values', in the order
	 * the ids are given.
	 */
	public static String getProductListingPageTagHTML(WebSite site, int vendorArticleID, String listClassIds){
		String html = "";
		Connection conn = null;
		PreparedStatement stmt = null;

		try {
			conn = site.getConnection();

			// Parentheses are stripped, e.g. (3,7,9) gives 3,7,9, with one placeholder per id.
			String idList = listClassIds.replace('(', ' ').replace(')', ' ').trim();
			String[] ids = idList.split(",");
			StringBuilder placeholders = new StringBuilder();
			for (int i = 0; i < ids.length; i++) {
				placeholders.append(i > 0 ? ",?" : "?");
			}

			String sql  = " select lch.description, GROUP_CONCAT(lc.description SEPARATOR ', ')  ";
			sql +=" from list_class_clsfn lcc ";
			sql +=" join list_class lc on lc.list_class_id = lcc.list_class_id ";
			sql +=" join list_class_hdr lch on lch.list_class_hdr_id = lc.list_class_hdr_id ";
			sql +=" where  lcc.list_class_type_domain_id = 5100 ";
			sql +=" and lcc.list_class_clsfn_domain_id = 5150 ";
			sql +=" and  lcc.object_id = " + vendorArticleID;
			sql +=" and lc.list_class_hdr_id in (" + placeholders + ")";
			sql +=" group by 1 ";

			// keep the order of the given list class header ids
			sql += " ORDER BY FIND_IN_SET(lch.list_class_hdr_id, ?)";

			stmt = conn.prepareStatement(sql);
			int paramIndex = 1;
			for (String id : ids) {
				stmt.setString(paramIndex++, id.trim());
			}
			// The same list is bound once more for FIND_IN_SET in the ORDER BY, which keeps the
			// given order.
			stmt.setString(paramIndex, idList);

			ResultSet rs = stmt.executeQuery();

			html += "<ul>";

			while (rs.next()){
				// GROUP_CONCAT joins the values of a header with commas.
				html += "<li>" +
						" <span class=\"tagname\"> " + rs.getString(1) + ":</span>" +
						" <span class=\"tagvalue\"> " + rs.getString(2) + "</span>" +
						"</li>";
			}

			html += "</ul>";

		} catch (Exception e) {
			site.writeToLog(e);
		} finally {
			try {if (stmt != null)		{stmt.close();}} 						catch (Exception e) {}
			try {if (conn != null)		{site.releaseConnection(conn);}}	catch (Exception e) {}
		}

		return html;
	}

	/**
	 * Each option image links by script to the options form: it sets the article id, clears
	 * updbasket and submits; a null list gives an empty string.
	 */
	public static String getOptionsAsImages(UserSession usersession, int vaId){
		String html = "";
		String thumbImageName;
		ArrayList<ArticleDetailImage> optionImages = ArticleDetail.getOptionImages(usersession, vaId);
		ArticleDetailImage articleDetailOptionImage;
		if(optionImages != null){
			for (Iterator iter = optionImages.iterator();iter.hasNext();  ) {
				articleDetailOptionImage = (ArticleDetailImage)iter.next();
				thumbImageName = articleDetailOptionImage.getAdditionalImageName();
				html = html +
						"<a class=\"articleOptionImage\"  onclick=\"document.qtyform.id.value = "+articleDetailOptionImage.getImageVendorArticleId()+";qtyform.updbasket.value=0;qtyform.submit();\"><img src=\"" +
						thumbImageName + "\" /></a>";
			}

		}
		return html;
	}


	/**
	 * essential purchases related items
	 */

	public static String getEssentialPurchasesHtml(HttpServletRequest request,UserSession userSession, int vaId) {
		String html = "";
		String sortParam="";
		Connection conn = null;

		try{

			// The detail object returns a pair of a map at 0 and an article vector at 1, which the
			// article list renders together.
			conn = userSession.getWebSite().getConnection();
			//get the essential purchases list and map list
			Pair essentialListing = userSession.getArticleDetail().getEssetialPurchasesListing(conn, vaId);
			//get the list html.
			html = StockDetailPageView.getArticleList(conn,request,(Vector)essentialListing.get(1),
					10, 10, 6,userSession,0,sortParam,true,(HashMap)essentialListing.get(0));

		}catch (Exception e){
			userSession.getWebSite().writeToLog(e);
		}finally {
			// Released in the finally block whether or not the listing succeeded.
			userSession.getWebSite().releaseConnection(conn);
		}

		return html;
	}

}
