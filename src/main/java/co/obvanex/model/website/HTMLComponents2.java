package co.obvanex.model.website;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.helpers.ArrayHelper;
import co.obvanex.model.utils.helpers.HTMLHelper;
import co.obvanex.persistence.Address;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class HTMLComponents2 {

	final static int LAYOUT_THUMB_HORIZONTAL = 1;
	final static int LAYOUT_THUMB_VERTICAL = 2;
	final static int LAYOUT_THUMB_VERTICAL_MINI = 3;
	final static int LAYOUT_LIST = 4;

	final static boolean debug = false;

	/**
	 * Returns a reference to a Vector of addresses stored for the customer. 
	 * This includes the billing address, delivery addresses and addresses in prior transactions.
	 */
	public static Vector<Hashtable> getAddressList(UserSession userSession) throws SQLException {

		boolean debug = false;
		
		WebSite website = userSession.getWebSite();
		Vector<Hashtable> allAddresses = new Vector<Hashtable>();

		Connection conn = website.getConnection();
		try {
			
			// Add the Billing Address to the vector
			if(debug)website.writeToLog("HTMLComponents.getAddressList before billing: " + allAddresses);
			Hashtable billingAddress = userSession.getBillingAddress(conn);
			if(website.getPersistenceManager().getAddress().areMandatoryColumnsCompleted(billingAddress, website.isTelephoneOrEmailMandatoryWithinAddress())){
				allAddresses.add(billingAddress);
			}

			if(debug)website.writeToLog("HTMLComponents.getAddressList after billing: " + allAddresses);
				
			// Add all the delivery addresses from the registration page to the vector
			Vector<Hashtable> deliveryAddresses = null;				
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

		StringBuffer output = new StringBuffer();

		WebSite website = userSession.getWebSite();
		output.append("<div class=\"addresslist addresslist" + userSession.getPageName() + "\">");
		output.append("<form method=\"post\" name=\"delform\" style=\"margin-bottom:0px;\" action=\"" + actionPage + "\">");
		output.append("<ul>");

		String aliasPrefix = userSession.getWebSite().getPersistenceManager().getAddress().getAlias() + ".";
		for (int i = 0; i < allAddresses.size(); i++) {
			Hashtable addressRow = (Hashtable) allAddresses.get(i);
			if (addressRow != null) {
				int addressId = Integer.parseInt("" + addressRow.get(aliasPrefix + "address_id"));
				if(excludeAddressId == 0 || addressId != excludeAddressId) {
					String addressLine1 = "" + addressRow.get(aliasPrefix + "address_line1");
					String addressLine2 = "" + addressRow.get(aliasPrefix + "address_line2");
					String addressLine3 = "" + addressRow.get(aliasPrefix + "address_line3");
					String county = "" + addressRow.get(aliasPrefix + "county");
					String country = "" + addressRow.get(aliasPrefix + "country");
					String postCode = "" + addressRow.get(aliasPrefix + "post_code");
					String name = "" + addressRow.get(aliasPrefix + "contact");
					output.append("\n<li class=\"addresslist" + (addressId == currentAddressId ? " addresslistcurrent" : "") + "\">");
					output.append("<a href=\"" + actionPage + "?" + (actionPage.equalsIgnoreCase("confirm.jsp") ? "del=" : "action=selectaddress&amp;addresstype="+addressType+"&amp;addressid=") + addressId + "\" class=\"smallertext\">");
					if(showRadioButton) {
						output.append("<input class=\"smallertext\" type=\"radio\" name=\"del\" value=\"" + addressId + "\" ");
						output.append(currentAddressId == 0 ? ( i == 0 ? "checked=\"checked\"" : "") : ( addressId == currentAddressId ? "checked=\"checked\"" : ""));
						output.append(" />");
					}
					if(showIcon){
						output.append("<img src=\"" + website.getImagePath("user.gif") + "\" />");
					}
					output.append(Address.combineAddressLines(name, addressLine1, addressLine2, addressLine3, county, country, postCode, null, null, null));
					output.append("</a>");
					output.append("</li>");
				}
		  }
		}
		output.append("</ul>");
		output.append("</form>");
		output.append("</div>");

		return output;
	}

	public static StringBuffer getDeliveryAddressList(UserSession userSession, String title, String actionPage, boolean showRadioButtons, boolean showImage) throws SQLException {

		StringBuffer output = new StringBuffer();

		WebSite website = userSession.getWebSite();
		output.append("<form method=\"post\" name=\"delform\" style=\"margin-bottom:0px;\" action=\"" + actionPage + "\">");
		output.append("<ul class=\"deliveryaddresslist\">");
		
		int currDeliveryAddressId = userSession.getDeliveryAddressId();
		// *** Get all the delivery addresses *** 
		Vector deliveryAddresses = null;
		Connection conn = website.getConnection();		
		try {
			deliveryAddresses = userSession.getDeliveryAddresses(conn);
			if(deliveryAddresses.size() == 0) {
				// No delivery address yet: register the billing address as one
				try {
					Hashtable billingAddress = userSession.getBillingAddress(conn);
					if(billingAddress.size()>0) {
						int addressId = (Integer)billingAddress.get(userSession.getWebSite().getPersistenceManager().getAddress().getAlias()+"."+"address_id");
						int custId = userSession.getLoggedInCustomerId();
						userSession.getWebSite().getPersistenceManager().getAddressClsfn().add(conn, custId, addressId, 1052, 1071);
						conn.commit();
					}
				} catch(Exception ex) {
					ex.printStackTrace();
				}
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
			if(currDeliveryAddressId == 0 && i == 0) {
				currDeliveryAddressId = addressId;
				userSession.setDeliveryAddressId(currDeliveryAddressId);
			}
			output.append("<li class=\"addressline\">");
			if(showRadioButtons){
				output.append("<input class=\"smallertext\" type=\"radio\" name=\"del\" value=\"" + addressId + "\" ");
				output.append(currDeliveryAddressId == 0 ? ( i == 0 ? "checked" : "") : ( addressId == currDeliveryAddressId ? "checked" : ""));
			   	output.append(" />");
			} else {
				output.append("");
			}
			output.append("<a href=\"" + actionPage + "?" );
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

		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");

		try {
			Vector purchases = null;

			Connection conn = website.getConnection();		

			try{
				purchases = userSession.getPurchases(conn, customerId);
				if(purchases == null){
					purchases = new Vector();
				}

				String aliasPrefix = userSession.getWebSite().getPersistenceManager().getTransaction().getAlias() + ".";
				for (int i = 0; i < purchases.size(); i++) {
					Hashtable purchaseRow = (Hashtable) purchases.get(i);
					int transactionId = Integer.parseInt("" + purchaseRow.get(aliasPrefix + "transaction_id"));
					String transactionDate = sdf.format(purchaseRow.get(aliasPrefix + "transaction_date"));
					int numItems = Integer.parseInt("" + purchaseRow.get(aliasPrefix + "num_items"));
					String orderValue = "" + purchaseRow.get(aliasPrefix + "transaction_total");
					Integer.parseInt("" + purchaseRow.get(aliasPrefix + "currency_id"));
					BigDecimal total = new BigDecimal(((Number)purchaseRow.get(aliasPrefix + "total")).doubleValue()).setScale(2, BigDecimal.ROUND_HALF_EVEN);
					int transactionSubType = 0;
					Object temp = purchaseRow.get(aliasPrefix + "transaction_sub_type_domain_id");
					if(temp != null){
						transactionSubType = (Integer)temp;
					}
					
					String description = numItems+" item" + (numItems == 1 ? "" : "s") + " on " + transactionDate + " for " + userSession.getCurrencySymbol() + new BigDecimal(orderValue).setScale(2, BigDecimal.ROUND_HALF_EVEN);
					
					String status = "";
					int statusId = 0;
					Pair pair = website.getPersistenceManager().getOrderTracking().getHighestType(conn, transactionId);
					if(pair != null){
						status = (String)pair.get(1);
						statusId = (Integer)pair.get(0);
					}
					
					if(statusId != 100160){
						output.append("<ul class=\"listtableline mypurcahseline " + statusId + "\">");
						
						if(transactionSubType == 2210){
							output.append("<li class=\"mypurchaseordertype\">" + website.getText("mypurchasestypeshoppinglist", "Shopping list") + "</li>");
						}else{
							output.append("<li class=\"mypurchaseordertype\">" + website.getText("mypurchasestypeorder", "Order") + "</li>");
						}
						
						output.append("<li class=\"orderlink\">");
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
		return getAddressDetails(request, userSession, title, actionPage, isBillingAddress, footerNote, userSession.getWebSite().getPcaAccountCode());
	}

	public static StringBuffer getAddressDetails(HttpServletRequest request, UserSession userSession, String title, String actionPage, boolean isBillingAddress, String footerNote, String pcaAccountCode) throws SQLException{
		return getAddressDetails(request, userSession, title, actionPage, isBillingAddress, footerNote, pcaAccountCode, true);
	}
	
	public static StringBuffer getAddressDetails(HttpServletRequest request, UserSession userSession, String title, String actionPage, boolean isBillingAddress, String footerNote, String pcaAccountCode, boolean includeEmailAndTel) throws SQLException {

		StringBuffer output = new StringBuffer();
		WebSite website = userSession.getWebSite();

		output.append("<div class=\"checkoutcontainer\">");
		
		if(pcaAccountCode != null){
			output.append("<form method=\"post\" name=\"addresslookup\"  action=\"" + actionPage + "\">");
		}else{
			output.append("<form method=\"post\" name=\"addressdetails\" action=\"" + actionPage + "\">");
		}
		
		if(pcaAccountCode != null){
			
			output.append("<form name=\"pclookup\" action=\"#addressdetail\" method=\"POST\">");
			output.append("Post Code/Zip*");
			output.append("<input class=\"inputitem\" type=\"text\" name=\"addrlu1\" value=\"" + escapeAttribute("" + request.getAttribute("addrlu1")) + "\"  />");
			output.append("House Name/Number*");
			output.append("<input class=\"inputitem\" type=\"text\" name=\"addrlu2\" value=\"" + escapeAttribute("" + request.getAttribute("addrlu2")) + "\" />");
			output.append(HTMLComponents2.duplicateRequestParams(request, true));
			output.append("<input type=\"hidden\" name=\"action\" value=\"getAddr\" />");
			output.append("<button id=\"submit\" type=\"submit\" value=\"Find\">Find</button>");
			output.append("</form>");
			output.append("</form>");
			
			output.append("<form name=\"addressdetails\" action=\"" + actionPage + "\" method=\"post\">");
		}
				
		HTMLComponents2.getAddressSection(request, userSession, isBillingAddress, output, includeEmailAndTel);
				
		// Used to display the special instructions
		output.append("<div class=\"pagesubtitle\"><h2>" + website.getText("changeaddressheadertwo", "Delivery Instructions")+ "</h2></div>");
		output.append("<ul class=\"contentform\">");
		output.append("<li class=\"textbox\"><textarea name=\"specialinstructions\" rows=\"3\" cols=\"55\" class=\"textareaitem\" >");
		output.append(HTMLHelper.prepareAddressLineIn("" + request.getAttribute("specialinstructions")));
		output.append("</textarea></li>");
		
		output.append(footerNote == null ? "" : "Note:");
		output.append(footerNote == null ? "" : footerNote);
		
		output.append("<li class=\"formbutton\"><a class=\"actionbutton\" href=\"javascript:document.addressdetails.submit();\" >");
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
		
		if (request.getAttribute("action") != null && request.getAttribute("action").toString().equals("getAddr")) {
			output.append("<script type='text/javascript'><!--");
			output.append("\tdocument.addressdetails.name.focus()\n\r");
			output.append("\t\n\rlocation.replace('#addressdetail')\n\r");
			output.append("\t\n\rdocument.addressdetails.name.focus()\n\r");
			output.append("//--></script>");
		}
		
		return output;
	}	 
	
	public static StringBuffer getAddressDetails(HttpServletRequest request, UserSession userSession, boolean isBillingAddress) throws SQLException {
		StringBuffer output = new StringBuffer();
		HTMLComponents2.getAddressSection(request, userSession, isBillingAddress, output);
		return output;
	}
	
	/**
	 * Writes the address section, including email and telephone fields.
	 */
	private static void getAddressSection(HttpServletRequest request, UserSession userSession, boolean isBillingAddress, StringBuffer output) throws SQLException {
		getAddressSection(request, userSession, isBillingAddress, output, true);
	}

	/**
	 * Encodes a value for use inside a quoted HTML attribute.
	 */
	private static String escapeAttribute(String value) {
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
}
