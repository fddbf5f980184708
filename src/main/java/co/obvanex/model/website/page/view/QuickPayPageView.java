/*
 * Builds the HTML fragments for the quick-pay page. These are a postcode lookup form that posts
 * over https to quickpay.jsp, hidden inputs from the QuickPayPageModel attributes, provider image
 * inputs, and custom provider templates. The provider list can leave out the site's default
 * provider, and it offers the place-order option only when the customer's credit limit allows it.
 * Every method reads the shared UserSession at call time, so the output follows the current
 * basket, login and site configuration.
 */
package co.obvanex.model.website.page.view;

import co.obvanex.model.utils.Pair;
import co.obvanex.model.website.UserSession;
import co.obvanex.model.website.page.PageView;
import co.obvanex.model.website.page.model.QuickPayPageModel;
import co.obvanex.model.website.payment.PaymentProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class QuickPayPageView extends PageView {
	
		public QuickPayPageView(UserSession userSession) {
			super(userSession);
		}
		

		
		/**
		 * Returns an empty string unless the basket total including VAT is above zero, so an empty
		 * or zero-value basket gets no lookup form.
		 */
		public String getPostCodeLookupHTML() throws NumberFormatException, Exception {
			String html = "";
	    
			if (userSession.getShoppingBasket().getOrderTotalIncVAT() > 0)
			{
				String baseURL = userSession.getWebSite().getWebSiteURL();
				
				// strip the leading scheme name and the page name, keeping "://host/path/"
				baseURL = baseURL.substring(baseURL.indexOf("://"), baseURL.lastIndexOf("/") + 1);

				
				String actionURL = "https" + baseURL + "quickpay.jsp";
				
				// The form posts action=quickpay, an empty src, and the text fields qc-postcode,
				// qc-house and qc-name. Each field clears itself on focus, and the lookup image
				// acts as the submit control.
				html += "<div id=\"quickcheckout\">" +
	 			"<form name=\"quickpay\" action=\"" + actionURL + "\" method=\"post\" >" +
	 			"<input type=\"hidden\" name=\"action\" value=\"quickpay\" />" +
				"<input type=\"hidden\" name=\"src\" value=\"\" />" +
	 			"Post Code:<input class=\"form-input\" name=\"qc-postcode\" type=\"text\" size=\"6\" value=\"\" style=\"width:55px;text-transform:uppercase;\" onfocus=\"this.value='';\"/>" +
	 			"\t&nbsp;&nbsp;House Name/No:<input class=\"form-input\" name=\"qc-house\" type=\"text\" size=\"10\" value=\"\"  style=\"width:50px;\" onfocus=\"this.value='';\"/>" +
	    		"\t  \t&nbsp;&nbsp;Addressee:<input class=\"form-input\" name=\"qc-name\" type=\"text\" size=\"12\" value=\"\"  style=\"width:70px;\" onfocus=\"this.value='';\"/>" +
	    		" <input type=\"image\" src=\"" + userSession.getWebSite().getImagePath("postcode-lookup.gif") + "\" name=\"btn\" " +
	    		"alt=\"Add Address\" title=\"Add Address\" class=\"btn btnpclookup\" > " +
	    		"</form>" +	
	    		"</div>";
			}
			
			
	        return html;
		}
		
		
		/**
		 * Same output as the confirm page's version, but the cast requires the page model to be a
		 * QuickPayPageModel.
		 */
		public String getPaymentFormParamtersHTML() {
			StringBuilder html = new StringBuilder();
			
			QuickPayPageModel model = (QuickPayPageModel)getPageModel();
			
			Iterator iter = model.getModelAttributes().keySet().iterator();
			
			while (iter.hasNext()) {
				String key = (String) iter.next();
				String value = (String) model.getModelAttributes().get(key);
				html.append("<input type=\"hidden\" name=\"" + key + "\" value=\"" + value + "\" >\n\r");
			}
			
			return html.toString();
		}
		
		public String getPaymentProviderImagsHTML_deprecated() {
			StringBuilder html = new StringBuilder();
			
			ArrayList<PaymentProvider> paymentProviders = userSession.getWebSite().getPaymentProviders();
			
			// The current provider's key decides which link is marked selected; the match is exact
			// and case-sensitive.
			String currProvider = userSession.getCurrentPaymentProvider().getPaymentProviderKey();
			
			for (PaymentProvider provider : paymentProviders) {
				// These links point to confirm.jsp, not to this page.
				html.append("<a href=\"confirm.jsp?currProvider=" + provider.getPaymentProviderKey() + "\"");
				html.append(">");
				html.append("<img src=\"" + userSession.getWebSite().getImagePath(provider.getPaymentProviderKey() + ".gif") );
				html.append("\" alt=\"" + provider.getPaymentProviderKey() + "\"");
				
				if (provider.getPaymentProviderKey().equals(currProvider)) {
					html.append(" class=\"selectedPaymentProvider\"");
				} else {
					html.append(" class=\"paymentProvider\"");
				}
				html.append(" />");
				html.append("</a>");
			}
			
			return html.toString();
		}
		
		/**
		 * Lists every provider, including the site default.
		 */
		public String getPaymentProviderImagesHTML() {
			return getPaymentProviderImagesHTML(false);
		}

		
		/**
		 * Lists every provider except the site default.
		 */
		public String getAdditionalPaymentProviderImagesHTML() {
			return getPaymentProviderImagesHTML(true);
		}
		
		public String getPaymentProviderImagesHTML(boolean additionalProvidersOnly) {
			StringBuilder html = new StringBuilder();
			
			ArrayList<PaymentProvider> paymentProviders = userSession.getWebSite().getPaymentProviders();
			
			for (PaymentProvider provider : paymentProviders) {
				// The default is skipped by reference identity, not by key. It is left out only
				// when getDefaultPaymentProvider returns the same instance that is held in the
				// provider list.
				if (additionalProvidersOnly && 
						provider == userSession.getWebSite().getDefaultPaymentProvider()) continue;
				
				// The "order" provider goes through a credit check only when the site allows
				// place-order credit limits; otherwise it is listed like any other provider.
				if ("order".equals(provider.getPaymentProviderKey()) && userSession.getWebSite().getAllowPlaceOrderCreditLimits()) {
					
					// place order is only offered when the customer's credit limit covers the basket
					if (userSession.getLoggedinCustomerCreditLimit() > 0.002 
							&& userSession.getLoggedinCustomerCreditLimit()  > userSession.getShoppingBasket().getTotalAmount()) {
						// The option is shown only if the limit exceeds 0.002 and strictly exceeds
						// the basket's total amount. For example, a limit of 100.00 with a total
						// of 80.00 shows it, while a limit of 80.00 with a total of 80.00 skips
						// it.
						html.append("<div class=\"paymentoptionbutton\"><input type=\"image\" src=\"" + userSession.getWebSite().getImagePath("pp_" + provider.getPaymentProviderKey()));
						html.append(".gif\" alt=\"" + provider.getPaymentProviderKey() + "\"");
						html.append(" name=\"" + provider.getPaymentProviderKey() + "\"");
						html.append(" value=\"submit\" ></div>");
					} else {
						// When the check fails the option simply does not appear, and no message
						// takes its place.
						continue;
					}
				} else {
					// Same markup as the credit-checked branch: an image input pp_<key>.gif, named
					// by the key, inside a paymentoptionbutton div.
					html.append("<div class=\"paymentoptionbutton\"><input type=\"image\" src=\"" + userSession.getWebSite().getImagePath("pp_" + provider.getPaymentProviderKey()));
					html.append(".gif\" alt=\"" + provider.getPaymentProviderKey() + "\"");
					html.append(" name=\"" + provider.getPaymentProviderKey() + "\"");
					html.append(" value=\"submit\" ></div>");
				}
			}
			
			return html.toString();
		}
		
		public String getPayFormHTML() {
			
			StringBuffer sb = new StringBuffer();
			
			return sb.toString();
			
		}

		/**
		 * Renders the first element of each custom provider Pair through passTemplate, in
		 * unspecified map order. An empty map gives an empty string.
		 */
		public String getCustomPaymentProviderHTML() {
			StringBuilder html = new StringBuilder();
			
			HashMap<String, Pair> customPaymentProviders = userSession.getWebSite().getCustomPaymentProviders();
			
			if (customPaymentProviders.size() > 0) {
				Iterator<String> iter = customPaymentProviders.keySet().iterator();
				while (iter.hasNext()) {
					Pair customPayPair = customPaymentProviders.get(iter.next());
					html.append(userSession.passTemplate(customPayPair.get(0).toString()));
				}
			}
			return html.toString();
			
		}
}
