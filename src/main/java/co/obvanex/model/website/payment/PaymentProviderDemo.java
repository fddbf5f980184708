/*
 * Demo provider keyed "demo", whose URL is the local postpp.jsp page rather than an external
 * address.
 */
package co.obvanex.model.website.payment;

public class PaymentProviderDemo extends PaymentProvider {
	
	public static final String PAYMENT_PROVIDER_KEY = "demo";
	
	public String getURL() {
		return "postpp.jsp";
	}
	
	public String getPaymentProviderKey() {
		return PAYMENT_PROVIDER_KEY;
	}
}
