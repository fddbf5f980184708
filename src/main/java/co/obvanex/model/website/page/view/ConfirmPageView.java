/*
 * Builds the HTML fragments for the confirm page from the current UserSession. These are hidden
 * inputs taken from the page model's attributes, a list of payment providers shown either as image
 * inputs or as submit buttons, and custom provider markup passed through the session's templating.
 * Each method reads the website's provider lists fresh on every call and returns a string, which
 * is empty when there is nothing to render. No method keeps state between calls. The only ordering
 * need is that the page model must already be a ConfirmPageModel before
 * getPaymentFormParamtersHTML runs.
 */
package co.obvanex.model.website.page.view;

import co.obvanex.model.utils.Pair;
import co.obvanex.model.website.UserSession;
import co.obvanex.model.website.page.PageView;
import co.obvanex.model.website.page.model.ConfirmPageModel;
import co.obvanex.model.website.payment.PaymentProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ConfirmPageView extends PageView {
	
	public ConfirmPageView(UserSession userSession) {
		super(userSession);
	}

	/**
	 * Writes one hidden input per model attribute, using the key as the name and the mapped value
	 * as the value. Output order follows the attribute map's key iteration, and the casts throw
	 * ClassCastException unless every key and value is a String.
	 */
	public String getPaymentFormParamtersHTML() {
		StringBuilder html = new StringBuilder();
		
		ConfirmPageModel model = (ConfirmPageModel)getPageModel();
		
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
		
		// The current provider's key is read directly from the session and decides which link gets
		// the selected class.
		String currProvider = userSession.getCurrentPaymentProvider().getPaymentProviderKey();
		
		for (PaymentProvider provider : paymentProviders) {
			// Each provider becomes a link back to confirm.jsp that carries its key as
			// currProvider and wraps an image named after the key plus ".gif".
			html.append("<a href=\"confirm.jsp?currProvider=" + provider.getPaymentProviderKey() + "\"");
			html.append(">");
			html.append("<img src=\"" + userSession.getWebSite().getImagePath(provider.getPaymentProviderKey() + ".gif") );
			html.append("\" alt=\"" + provider.getPaymentProviderKey() + "\"");
			
			// The comparison is exact and case-sensitive, so only the provider whose key equals
			// the current one gets selectedPaymentProvider.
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
	 * Defaults to image inputs rather than buttons.
	 */
	public String getPaymentProviderImagesHTML() {
		return getPaymentProviderImagesHTML(false);
	}
	
	public String getPaymentProviderImagesHTML(boolean asButtons) {
		StringBuilder html = new StringBuilder();
		
		ArrayList<PaymentProvider> paymentProviders = userSession.getWebSite().getPaymentProviders();
		
		for (PaymentProvider provider : paymentProviders) {
			
			// In button mode the label defaults to "pay by " plus the trimmed key, and three
			// exact, case-sensitive keys get fixed labels instead. For example, key "order" gives
			// "place order" and key "demo" gives "pay by demo".
			if (asButtons) {
				String paytext = "pay by " + provider.getPaymentProviderKey().trim();
				
				if (provider.getPaymentProviderKey().trim().equals("protx")) {
					paytext = "pay by card";
				} else if (provider.getPaymentProviderKey().trim().equals("paypal")) {
					paytext = "pay by paypal";
				} else if (provider.getPaymentProviderKey().trim().equals("order")) {
					paytext = "place order";
				}
				
				// The button value is "pp_" plus the key, while alt and name carry the key
				// untrimmed.
				html.append("<li><button class=\"paymentbutton\" type=\"submit\" value=\"pp_" + 
						provider.getPaymentProviderKey() + "\" alt=\"" +
						provider.getPaymentProviderKey() + "\" name=\"" +
						provider.getPaymentProviderKey() + "\" ");
				
				html.append(">" + paytext + "</button></li>");
			} else {
				
				// In image mode each provider becomes a table cell holding an image input whose
				// picture is pp_<key>.gif and whose name is the key; no enclosing row is emitted.
				html.append("<td><input type=\"image\" src=\"" + userSession.getWebSite().getImagePath("pp_" + provider.getPaymentProviderKey() + ".gif"));
				html.append("\" alt=\"" + provider.getPaymentProviderKey() + "\"");
				html.append(" name=\"" + provider.getPaymentProviderKey() + "\"");
				html.append(" value=\"submit\"" + " ");
				html.append(">");
				html.append("</td>");
			}
		}
		
		return html.toString();
	}

	public String getCustomPaymentProviderHTML() {
		StringBuilder html = new StringBuilder();
		
		HashMap<String, Pair> customPaymentProviders = userSession.getWebSite().getCustomPaymentProviders();
		
		// Renders the first element of each custom provider Pair through passTemplate, in the
		// HashMap's unspecified key order. An empty map yields an empty string, and the Pair's
		// other elements are not used here.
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
