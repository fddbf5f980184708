/*
 * Maps a key string to a new provider instance, trimming the key and ignoring case, so " paypal "
 * still yields PaymentProviderPayPal. Any unmatched key returns null, and a null key throws
 * NullPointerException at trim. Each call builds a fresh instance with default account settings.
 */
package co.obvanex.model.website.payment;

public class PaymentProviderFactory {
	
	public static PaymentProvider createPaymentProvider(String paymentProviderKey) {
		
		PaymentProvider paymentProvider = null;
		
		if (paymentProviderKey.trim().equalsIgnoreCase(PaymentProviderHSBC.PAYMENT_PROVIDER_KEY)) {
			paymentProvider = new PaymentProviderHSBC();
		} else if (paymentProviderKey.trim().equalsIgnoreCase(PaymentProviderHSBCE.PAYMENT_PROVIDER_KEY)) {
			paymentProvider = new PaymentProviderHSBCE();
		} else if (paymentProviderKey.trim().equalsIgnoreCase(PaymentProviderPayPal.PAYMENT_PROVIDER_KEY)) {
			paymentProvider = new PaymentProviderPayPal();
		} else if (paymentProviderKey.trim().equalsIgnoreCase("protx")) {
			paymentProvider = new PaymentProviderProtx();
		} else if (paymentProviderKey.trim().equalsIgnoreCase("WorldPay")) {
			paymentProvider = new PaymentProviderWorldpay();
		} else if (paymentProviderKey.trim().equalsIgnoreCase(PaymentProviderDemo.PAYMENT_PROVIDER_KEY)) {
			paymentProvider = new PaymentProviderDemo();
		} else if (paymentProviderKey.trim().equalsIgnoreCase(PaymentProviderOrderOnlyMode.PAYMENT_PROVIDER_KEY)) {
			paymentProvider = new PaymentProviderOrderOnlyMode();
		} 
		return paymentProvider;
	}
}
