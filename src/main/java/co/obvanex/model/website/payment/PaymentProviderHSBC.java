/*
 * Provider keyed "HSBC" that posts to a fixed external servlet URL and adds no extra form inputs.
 */
package co.obvanex.model.website.payment;

public class PaymentProviderHSBC extends PaymentProvider {
	
	public static final String PAYMENT_PROVIDER_KEY = "HSBC";

	public String getURL() {
		return "https://cpi.globaliris.com/servlet";
	}
	
	public String getPaymentProviderKey() {
		return PAYMENT_PROVIDER_KEY;
	}
}
