/*
 * Builds the hidden form inputs for a basket that go to the external checkout URL. The billing
 * address is loaded through a connection borrowed from the website. The customer's name is split
 * into first and last parts, and the amount, transaction id, currency, account id and return and
 * notify URLs come from the basket, session and site URL. If the address lookup fails, the failure
 * is logged and the remaining address inputs are left out, but the rest of the form is still
 * built. Free text from the address, name and site name goes through escapeAttribute before it is
 * placed in attribute values.
 */
package co.obvanex.model.website.payment;

import co.obvanex.model.website.ShoppingBasket;
import co.obvanex.model.website.WebSite;

import java.sql.Connection;
import java.text.DecimalFormat;
import java.util.Hashtable;

public class PaymentProviderPayPal extends PaymentProvider {
	
	public static final String PAYMENT_PROVIDER_KEY = "PayPal";

	public String getURL() {
		return "https://www.paypal.com/cgi-bin/webscr";
	}
	
	public String getPaymentProviderKey() {
		return PAYMENT_PROVIDER_KEY;
	}
	
	public String getProviderInputsHTML(ShoppingBasket shoppingBasket) {
		
		StringBuilder inputs = new StringBuilder();
		
		Connection conn = null;
		WebSite website = shoppingBasket.getUserSession().getWebSite();
		try {
			// The connection is released in finally, whether the lookup succeeds or throws.
			conn = website.getConnection();
			Hashtable billingAddress = shoppingBasket.getUserSession().getBillingAddress(conn);
			shoppingBasket.getUserSession().getWebSite().writeToLog(billingAddress + "");
			
			// Address columns are keyed by the address table's alias plus a dot; for example,
			// alias "a" gives keys such as "a.post_code".
			String addressPrefix = shoppingBasket.getUserSession().getWebSite().getPersistenceManager().getAddress().getAlias() + ".";
			
			inputs.append("<input hidden name=\"zip\" value=\"" + escapeAttribute(billingAddress.get(addressPrefix + "post_code")) + "\">");
			inputs.append("<input hidden name=\"address1\" value=\"" + escapeAttribute(billingAddress.get(addressPrefix + "address_line1")) + "\">");
			
			// A blank address_line3 means the address has two lines, so address2 is sent empty and
			// line2 becomes the city. Otherwise line2 is address2 and line3 is the city. If the
			// line3 entry is missing, toString throws inside the try.
			inputs.append("<input hidden name=\"address2\" value=\"" + 
					escapeAttribute(billingAddress.get(addressPrefix + "address_line3").toString().trim().equals("") 
							? "" 
							: billingAddress.get(addressPrefix + "address_line2")) + "\">");
			
			inputs.append("<input hidden name=\"city\" value=\"" + 
					escapeAttribute(billingAddress.get(addressPrefix + "address_line3").toString().trim().equals("") 
							? billingAddress.get(addressPrefix + "address_line2") 
							: billingAddress.get(addressPrefix + "address_line3")) + "\">");
			
			inputs.append("<input hidden name=\"state\" value=\"" + escapeAttribute(billingAddress.get(addressPrefix + "county")) + "\">");
			inputs.append("<input hidden name=\"country\" value=\"" + escapeAttribute(billingAddress.get(addressPrefix + "country")) + "\">");
			inputs.append("<input hidden name=\"email\" value=\"" + escapeAttribute(billingAddress.get(addressPrefix + "email_address")) + "\">");
			inputs.append("<input hidden name=\"night_phone_b\" value=\"" + escapeAttribute(billingAddress.get(addressPrefix + "telephone")) + "\">");
			
		} catch (Exception e) {
			// Any failure is only logged, and the inputs appended before it stay in the output.
			website.writeToLog(e);
		} finally {
			website.releaseConnection(conn);
		}
		
		// Concatenating with an empty string turns a null name into the text "null".
		String name = shoppingBasket.getUserSession().getLoggedInCustomerName() + "";
		
		// The name is split at its last space, so "A B C" gives first_name "A B" and last_name
		// "C". A name with no space goes wholly to first_name, and last_name is empty.
		String first_name = name.trim().lastIndexOf(" ") == -1 ? name : name.substring(0,name.lastIndexOf(" ")); 
		String last_name  = name.trim().lastIndexOf(" ") == -1 ? "": name.substring(name.lastIndexOf(" ") + 1);
		
        // Formats with two decimals, so 12.5 becomes "12.50".
        DecimalFormat nf = new DecimalFormat("#0.00");	  
        float totalAmount = shoppingBasket.getTotalAmount();
        String amount = nf.format(totalAmount) + "";
		
		inputs.append("<input hidden name=\"cmd\" value=\"_xclick\">");
		
		inputs.append("<input hidden name=\"item_number\" value=\"" + shoppingBasket.getTransactionId() + "\">");
		inputs.append("<input hidden name=\"no_shipping\" value=\"1\">");  //no shipping address
		inputs.append("<input hidden name=\"address_override\" value=\"1\">");  //use supplied address details
		inputs.append("<input hidden name=\"lc\" value=\"GB\">");
		inputs.append("<input hidden name=\"no_note\" value=\"1\">");
		// The account's user id is sent here, so the default "0" goes out if setUserId was never
		// called.
		inputs.append("<input hidden name=\"business\" value=\"" + getUserId() + "\">");
		inputs.append("<input hidden name=\"first_name\" value=\"" + escapeAttribute(first_name) + "\">");
		inputs.append("<input hidden name=\"last_name\" value=\"" + escapeAttribute(last_name) + "\">");
		inputs.append("<input hidden name=\"item_number\" value=\"" + shoppingBasket.getTransactionId() + "\">");
		inputs.append("<input hidden name=\"amount\" value=\"" + totalAmount + "\">");
		// The currency comes from the session, not from the basket.
		inputs.append("<input hidden name=\"currency_code\" value=\"" + shoppingBasket.getUserSession().getCurrencyAbbrev() + "\">");
		inputs.append("<input hidden name=\"custom\" value=\"0\">");
		
		inputs.append("<input hidden name=\"item_name\" value=\"" + shoppingBasket.getTotalQuantity()  + "item" 
				    + (shoppingBasket.getTotalQuantity() > 1 ? "'s" : "") 
					+ " from " + escapeAttribute(website.getWebsiteName()) + "\">");
		
		inputs.append("<input hidden name=\"notify_url\" value=\"" + (website.getWebSiteURL().substring(0,website.getWebSiteURL().lastIndexOf("/") + 1) + "postpp.jsp").replace("http:", "https:") + "\">");
		inputs.append("<input hidden name=\"return\" value=\"" + (website.getWebSiteURL().substring(0,website.getWebSiteURL().lastIndexOf("/") + 1) + "host.jsp?pg=thankyou.html&paysuccess=y").replace("http:", "https:") + "\">");
		inputs.append("<input hidden name=\"cancel_return\" value=\"" + website.getWebSiteURL().substring(0,website.getWebSiteURL().lastIndexOf("/") + 1) + "basket.jsp" + "\">");

		
		return inputs.toString();
	}

	/**
	 * Converts any value with String.valueOf, so null becomes "null", and replaces the five
	 * HTML-special characters with entities so a value cannot end the quoted attribute. For
	 * example, O'Neil & Co becomes O&#39;Neil &amp; Co.
	 */
	private static String escapeAttribute(Object value) {
		String text = String.valueOf(value);
		StringBuilder out = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

}
