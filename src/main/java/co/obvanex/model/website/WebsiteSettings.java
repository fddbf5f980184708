package co.obvanex.model.website;

/**
 * Bean class holding website configuration settings.
 *
 */
public class WebsiteSettings {
	/**
	 * These defaults apply until a setter overrides them. No setter checks its input, so nulls and
	 * any float value are stored as given.
	 */
	private String sagePayDesc = "";
	private String cdnURL = "http://images.cdn-host.example";
	private String mediaServiceURL = "http://127.0.0.1:8080/SVC/media";
	/**
	 * This is the only flag that defaults to true; every other flag starts false.
	 */
	private boolean distributeDeliveryVatAcrossLines = true;
	private String thankYouPageName = "thankyou.jsp";
	private String cancelBasketURL = "quickpay.jsp";
	/**
	 * The default is an HTML paragraph, not plain text.
	 */
	private String noCarriageRegionsMessage = "<p>Sorry, there are no delivery options available for your combination of delivery area and items in your basket. </p>";
	/**
	 * new Float(0.01) unboxes here to the float 0.01f.
	 */
	private float voucherChangeLimit = new Float(0.01); //used to allow overpayment of vouchers
	private boolean allowGiftAid = false; //Site allows Gift Aid claim
	private boolean useV3SagePay = false; // if false then will use version 2 of Sage Pay
	private boolean seperateGiftWrappingLines = false;
	private boolean noOrderEmail = false; //if true then order emails won't be sent out
	private boolean onlyShowTaggedGiftWrap = false; //If true then only tagged gift wrap will be shown regardless of any attempt to set goods specific wrapping
	private boolean enableVerifyBasket = false; //Allows to verify basket contents and remove items from basket
	
	// setters & getters
	public void setSagePayDesc(String sagePayDesc) { this.sagePayDesc = sagePayDesc; }
	public String getSagePayDesc() { return sagePayDesc; }

	public void setVoucherChangeLimit(float voucherChangeLimit) { this.voucherChangeLimit = voucherChangeLimit; }
	public float getVoucherChangeLimit() { return voucherChangeLimit; }

	public boolean isAllowGiftAid() {return allowGiftAid;}
	public void setAllowGiftAid(boolean allowGiftAid) {this.allowGiftAid = allowGiftAid;}
	
	public void setUseV3SagePay(boolean useV3SagePay) {this.useV3SagePay = useV3SagePay;}
	public boolean isUseV3SagePay() {return useV3SagePay;}
	
	/**
	 * Under bean naming, CDNURL keeps its capitals as the property name, so property-based lookups
	 * must use "CDNURL".
	 */
	public void setCDNURL(String url) { cdnURL = url; }
	public String getCDNURL() { return cdnURL; }

	public void setMediaServiceURL(String msURL) { mediaServiceURL = msURL; }
	public String getMediaServiceURL() { return mediaServiceURL; }

	/**
	 * The bean property name keeps this spelling, seperateGiftWrappingLines, and callers must
	 * match it.
	 */
	public void setSeperateGiftWrappingLines(boolean seperateGiftWrappingLines) { this.seperateGiftWrappingLines = seperateGiftWrappingLines; }
	public boolean isSeperateGiftWrappingLines() { return seperateGiftWrappingLines; }
	
	public boolean isDistributeDeliveryVatAcrossLines() { return this.distributeDeliveryVatAcrossLines;}
	public void setDistributeDeliveryVatAcrossLines(boolean distributeDelieveryVatAcrossLines) {this.distributeDeliveryVatAcrossLines = distributeDelieveryVatAcrossLines;}

	public boolean isNoOrderEmail() {return noOrderEmail; }
	public void setNoOrderEmail(boolean noOrderEmail) {this.noOrderEmail = noOrderEmail; }

	public boolean isOnlyShowTaggedGiftWrap() {return onlyShowTaggedGiftWrap;}
	public void setOnlyShowTaggedGiftWrap(boolean onlyShowTaggedGiftWrap) {this.onlyShowTaggedGiftWrap = onlyShowTaggedGiftWrap;}
	
	public void setThankYouPageName(String s)
	{
		this.thankYouPageName = s;
	}
	public String getThankYouPageName()
	{
		return thankYouPageName;
	}
	
	public void setCancelBasketURL(String s)
	{
		this.cancelBasketURL = s;
	}
	public String getCancelBasketURL()
	{
		return cancelBasketURL;
	}
	
	public void setNoCarriageRegionsMessage(String s)
	{
		this.noCarriageRegionsMessage = s;
	}
	public String getNoCarriageRegionsMessage()
	{
		return noCarriageRegionsMessage;
	}
	

	public boolean isEnableVerifyBasket() {
		return enableVerifyBasket;
	}
	public void setEnableVerifyBasket(boolean enableVerifyBasket) {
		this.enableVerifyBasket = enableVerifyBasket;
	}
	
}
