/*
 * Carries the state a quick-pay page works with: order totals and notes, billing and delivery
 * address tables, quick address-lookup inputs, card details, 3-D Secure values, an in-frame
 * payment URL and display flags. Like ConfirmPageModel it extends PageModel and exposes each field
 * through a plain getter and setter, with no validation and no derived values. Any order of calls
 * or agreement between fields is left to the code that uses it. Fields that share names and
 * defaults with ConfirmPageModel are declared again here, not inherited from it.
 */
package co.obvanex.model.website.page.model;

import co.obvanex.model.website.page.PageModel;

import java.util.Hashtable;

public class QuickPayPageModel extends PageModel {

	/**
	 * Fields have no access modifier, so code in this package can set them directly and skip the
	 * setters.
	 */
	boolean noteAdded=false;
	String finalTotalString="";
	double totalOrderAmount=0;
	String notes="";
	String addressPrefix="";
	/**
	 * actionRequest and pageAction start empty, while actionPage starts as confirm.jsp, the same
	 * default the confirmation model uses.
	 */
	String actionRequest="";
	String actionPage="confirm.jsp";
	String pageAction="";
	/**
	 * The address tables start null and are stored by reference, so a caller that later edits a
	 * table it passed in changes what this model returns.
	 */
	Hashtable<Object, Object> deliveryAddressRow=null;
	Hashtable<Object, Object> billingAddressRow=null;
	
	/**
	 * These two flags are separate booleans that both start false; nothing here keeps them
	 * consistent, so setting one leaves the other unchanged.
	 */
	boolean areBillingAndDeliveryAddressesTheSame=false;
	boolean addSeperateDeliveryAddress=false;
	
	/**
	 * The quick address-lookup inputs start as empty strings, so their getters never return null
	 * unless a caller sets null.
	 */
	String qcPostcode="";
	String qcHouseNo="";
	String qcName="";
	
	/**
	 * A new model has showPayForm true and errorLevel 0.
	 */
	boolean showPayForm=true;
	int errorLevel=0;
	
	//cardvalidator stuff
	String validationString=null;

	//3-D Secure elements
	String auth3dACSURL=null;
	String auth3dPaReq=null;
	String auth3dTermURL=null;
	String auth3dMD=null;
	/**
	 * From validationString onward, string fields start null rather than empty, so their getters
	 * return null until set and any code rendering them has to allow for that.
	 */
	String formatAmount = null;
	String exchangeRate = null;
	
	/**
	 * Card details are kept as plain strings exactly as given, with no parsing, trimming or format
	 * checks.
	 */
	String cardType=null;
	String cardNumber=null;
	String startDate=null;
	String expDate=null;
	String issueNumber=null;
	String CVV=null;
	String cardHolder=null;
	
	boolean testMode=false;
	/**
	 * The lookup-failure flag and its message are set separately, so the flag can be true while
	 * the message is still null.
	 */
	boolean addressLookupFailed=false;
	String addressLookupFailedMessage=null;
	
	/**
	 * Stays null until setInFramePaymentPageURL is called.
	 */
	String inFramePaymentPageURL=null;
	
	public QuickPayPageModel() {
		super();
	}

	public boolean isNoteAdded() {
		return noteAdded;
	}

	public void setNoteAdded(boolean noteAdded) {
		this.noteAdded = noteAdded;
	}

	public String getFinalTotalString() {
		return finalTotalString;
	}

	public void setFinalTotalString(String finalTotalString) {
		this.finalTotalString = finalTotalString;
	}

	public double getTotalOrderAmount() {
		return totalOrderAmount;
	}

	public void setTotalOrderAmount(double totalOrderAmount) {
		this.totalOrderAmount = totalOrderAmount;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getAddressPrefix() {
		return addressPrefix;
	}

	public void setAddressPrefix(String addressPrefix) {
		this.addressPrefix = addressPrefix;
	}

	public Hashtable<Object, Object> getDeliveryAddressRow() {
		return deliveryAddressRow;
	}

	public void setDeliveryAddressRow(Hashtable<Object, Object> deliveryAddressRow) {
		this.deliveryAddressRow = deliveryAddressRow;
	}

	public Hashtable<Object, Object> getBillingAddressRow() {
		return billingAddressRow;
	}

	public void setBillingAddressRow(Hashtable<Object, Object> billingAddressRow) {
		this.billingAddressRow = billingAddressRow;
	}

	public String getActionPage() {
		return actionPage;
	}

	public void setActionPage(String actionPage) {
		this.actionPage = actionPage;
	}

	public String getPageAction() {
		return pageAction;
	}

	public void setPageAction(String pageAction) {
		this.pageAction = pageAction;
	}

	public String getQcHouseNo() {
		return qcHouseNo;
	}

	public void setQcHouseNo(String qcHouseNo) {
		this.qcHouseNo = qcHouseNo;
	}

	public String getQcName() {
		return qcName;
	}

	public void setQcName(String qcName) {
		this.qcName = qcName;
	}

	public String getQcPostcode() {
		return qcPostcode;
	}

	public void setQcPostcode(String qcPostcode) {
		this.qcPostcode = qcPostcode;
	}

	public boolean isShowPayForm() {
		return showPayForm;
	}

	public void setShowPayForm(boolean showPayForm) {
		this.showPayForm = showPayForm;
	}

	public int getErrorLevel() {
		return errorLevel;
	}

	/**
	 * Any int is accepted, including negatives; no range is enforced here.
	 */
	public void setErrorLevel(int errorLevel) {
		this.errorLevel = errorLevel;
	}

	public String getValidationString() {
		return validationString;
	}

	public void setValidationString(String validationString) {
		this.validationString = validationString;
	}

	public String getAuth3dACSURL() {
		return auth3dACSURL;
	}

	public void setAuth3dACSURL(String auth3dACSURL) {
		this.auth3dACSURL = auth3dACSURL;
	}

	public String getAuth3dMD() {
		return auth3dMD;
	}

	public void setAuth3dMD(String auth3dMD) {
		this.auth3dMD = auth3dMD;
	}

	public String getAuth3dPaReq() {
		return auth3dPaReq;
	}

	public void setAuth3dPaReq(String auth3dPaReq) {
		this.auth3dPaReq = auth3dPaReq;
	}

	public String getAuth3dTermURL() {
		return auth3dTermURL;
	}

	public void setAuth3dTermURL(String auth3dTermURL) {
		this.auth3dTermURL = auth3dTermURL;
	}

	public String getFormatAmount() {
		return formatAmount;
	}

	public void setFormatAmount(String formatAmount) {
		this.formatAmount = formatAmount;
	}

	public String getExchangeRate() {
		return exchangeRate;
	}

	public void setExchangeRate(String exchangeRate) {
		this.exchangeRate = exchangeRate;
	}

	public String getCardType() {
		return cardType;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

	public String getCardHolder() {
		return cardHolder;
	}

	public void setCardHolder(String cardHolder) {
		this.cardHolder = cardHolder;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public String getCVV() {
		return CVV;
	}

	/**
	 * The parameter is lowercase, so the field is assigned without this.; naming the parameter CVV
	 * would shadow the field and make the assignment change nothing.
	 */
	public void setCVV(String cvv) {
		CVV = cvv;
	}

	public String getExpDate() {
		return expDate;
	}

	public void setExpDate(String expDate) {
		this.expDate = expDate;
	}

	public String getIssueNumber() {
		return issueNumber;
	}

	public void setIssueNumber(String issueNumber) {
		this.issueNumber = issueNumber;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public boolean isTestMode() {
		return testMode;
	}

	public void setTestMode(boolean testMode) {
		this.testMode = testMode;
	}

	public boolean isAreBillingAndDeliveryAddressesTheSame() {
		return areBillingAndDeliveryAddressesTheSame;
	}

	public void setAreBillingAndDeliveryAddressesTheSame(
			boolean areBillingAndDeliveryAddressesTheSame) {
		this.areBillingAndDeliveryAddressesTheSame = areBillingAndDeliveryAddressesTheSame;
	}

	public boolean isAddSeperateDeliveryAddress() {
		return addSeperateDeliveryAddress;
	}

	public void setAddSeperateDeliveryAddress(boolean addSeperateDeliveryAddress) {
		this.addSeperateDeliveryAddress = addSeperateDeliveryAddress;
	}

	public boolean isAddressLookupFailed() {
		return addressLookupFailed;
	}

	public void setAddressLookupFailed(boolean addressLookupFailed) {
		this.addressLookupFailed = addressLookupFailed;
	}

	public String getAddressLookupFailedMessage() {
		return addressLookupFailedMessage;
	}

	public void setAddressLookupFailedMessage(String addressLookupFailedMessage) {
		this.addressLookupFailedMessage = addressLookupFailedMessage;
	}

	public String getActionRequest() {
		return actionRequest;
	}

	public void setActionRequest(String actionRequest) {
		this.actionRequest = actionRequest;
	}

	public String getInFramePaymentPageURL() {
		return inFramePaymentPageURL;
	}

	public void setInFramePaymentPageURL(String inFramePaymentPageURL) {
		this.inFramePaymentPageURL = inFramePaymentPageURL;
	}
	
}
