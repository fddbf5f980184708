/*
 * Provider keyed "order" that points at the local paysecure.jsp page; isOrderOnlyMode returns true
 * for it.
 */
package co.obvanex.model.website.payment;

public class PaymentProviderOrderOnlyMode extends PaymentProvider {

	public static final String PAYMENT_PROVIDER_KEY = "order";
	
	public String getURL() {
		return "paysecure.jsp";
	}
	
	public String getPaymentProviderKey() {
		return PAYMENT_PROVIDER_KEY;
	}
}
