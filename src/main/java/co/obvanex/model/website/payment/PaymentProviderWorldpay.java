/*
 * Supplies a fixed hosted purchase-page address and the fixed provider key "WorldPay".
 */
package co.obvanex.model.website.payment;

public class PaymentProviderWorldpay extends PaymentProvider {

    public static final String PAYMENT_PROVIDER_KEY = "WorldPay";
    
    public String getURL() {
        return "https://select.worldpay.com/wcc/purchase";
    }

    public String getPaymentProviderKey() {
        return PAYMENT_PROVIDER_KEY;
    }
}
