/*
 * Provider keyed "HSBCE" with its own fixed external servlet URL; the base class's isHSBC also
 * returns true for it.
 */
package co.obvanex.model.website.payment;

public class PaymentProviderHSBCE extends PaymentProvider {
	
    public static final String PAYMENT_PROVIDER_KEY = "HSBCE";
    
	//HSBC ePayments url
	public String getURL() {
		return "https://www.cpi.hsbc.com/servlet";
	}
	
	public String getPaymentProviderKey() {
		return PAYMENT_PROVIDER_KEY;
	}
}
