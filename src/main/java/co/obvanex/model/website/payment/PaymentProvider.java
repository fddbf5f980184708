/*
 * Abstract base for payment providers. Each subclass supplies a gateway URL and a key, while the
 * base holds the account settings and helpers that classify a provider by its key. Equality is
 * decided by key alone, so two instances of the same subclass compare equal. getProviderInputsHTML
 * returns no extra inputs unless a subclass overrides it.
 */
package co.obvanex.model.website.payment;

import co.obvanex.model.website.ShoppingBasket;

public abstract class PaymentProvider {

	public abstract String getURL();

	/**
	 * Static fields are not dispatched virtually, so subclasses declare their own constant and
	 * override getPaymentProviderKey. That override is what makes their key reach the checks
	 * below.
	 */
	public static final String PAYMENT_PROVIDER_KEY = null;
	
	/**
	 * Account settings start as "0" until their setters are called.
	 */
	private String userId = "0";
	private String storeId = "0";
	private String securityKey = "";
	
	public String getSecurityKey() {
		return securityKey;
	}

	public void setSecurityKey(String securityKey) {
		this.securityKey = securityKey;
	}

	public String getStoreId() {
		return storeId;
	}

	public void setStoreId(String storeId) {
		this.storeId = storeId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getPaymentProviderKey() {
		return PAYMENT_PROVIDER_KEY;
	}
	
	/**
	 * Each is-check compares the key case-insensitively against fixed strings, and isHSBC accepts
	 * either of two keys.
	 */
	public boolean isHSBC() {
	    return (this.getPaymentProviderKey().equalsIgnoreCase("HSBC") || this.getPaymentProviderKey().equalsIgnoreCase("HSBCE"));
	}
	
	public boolean isWorldPay() {
	    return this.getPaymentProviderKey().equalsIgnoreCase("WorldPay");
	}
	
	public boolean isPayPal() {
		return this.getPaymentProviderKey().equalsIgnoreCase("PayPal");
	}
	
	public boolean isProtx() {
		return this.getPaymentProviderKey().equalsIgnoreCase("protx");
	}
	
	public boolean isDemo() {
		return this.getPaymentProviderKey().equalsIgnoreCase("demo");
	}
	
    public boolean isOrderOnlyMode() {
        return this.getPaymentProviderKey().equalsIgnoreCase("order");
    }

    /**
     * This overload is chosen when the argument's static type is PaymentProvider, and it compares
     * keys case-sensitively.
     */
    public boolean equals(PaymentProvider paymentProvider){ 
	    return getPaymentProviderKey().equals(paymentProvider.getPaymentProviderKey());
	} 
    
	/**
	 * Any object that is not a PaymentProvider, including null, is unequal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof PaymentProvider) {
			return (this.getPaymentProviderKey().equals(((PaymentProvider)obj).getPaymentProviderKey()));
		}
		return false;
	}
	
	public String getProviderInputsHTML(ShoppingBasket shoppingBasket) {
		return "";
	}
}
