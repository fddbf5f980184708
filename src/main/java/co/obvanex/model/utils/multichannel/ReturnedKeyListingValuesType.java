/*
 * Carries the outcome of sending one listing to a sales channel: whether it was submitted and
 * answered, the SKU and batch item id returned, the listing's expiry date, the total fee, and a
 * status message and code. The short constructor records a status-only answer: it marks the
 * listing submitted and received, leaves the SKU, batch id and expiry empty, and sets the fee to
 * zero. The full constructor takes every value as given. Plain getters and setters follow, and
 * toString renders all eight fields on one line.
 */
package co.obvanex.model.utils.multichannel;

import java.math.BigDecimal;
import java.util.Date;

public class ReturnedKeyListingValuesType{
	
	
	

	boolean submitted = false;
	boolean receivedResponse = false;
	String returnedSKU = "";
	String returnedBatchItemId = "";
	Date listingExpiryDate = null;
	/**
	 * Field initializers run before either constructor body, and both constructors overwrite every
	 * field, so these defaults never survive construction.
	 */
	BigDecimal totalFee = new BigDecimal(0);
	String returnedStatusMessage = null;
	int responseStatus = -1;

	
	public ReturnedKeyListingValuesType(String returnedStatusMessage, int responseStatus) {
		super();
		
		this.submitted = true;
		this.receivedResponse = true;
		// Set to null rather than the empty-string defaults, so a status-only result holds null in
		// the SKU and batch id.
		this.returnedSKU = null;
		this.returnedBatchItemId = null;
		this.listingExpiryDate = null;
		this.totalFee = new BigDecimal(0);
		this.returnedStatusMessage = returnedStatusMessage;
		this.responseStatus = responseStatus;
	}
	
	public ReturnedKeyListingValuesType(boolean submitted, boolean receivedResponse, String returnedSKU,
			String returnedBatchItemId, Date listingExpiryDate, BigDecimal totalFee,
			String returnedStatusMessage, int responseStatus) {
		super();
		this.submitted = submitted;
		this.receivedResponse = receivedResponse;
		this.returnedSKU = returnedSKU;
		this.returnedBatchItemId = returnedBatchItemId;
		this.listingExpiryDate = listingExpiryDate;
		// Stored as passed; a null fee is kept, and toString prints it as null.
		this.totalFee = totalFee;
		this.returnedStatusMessage = returnedStatusMessage;
		this.responseStatus = responseStatus;
	}
	
	
	public boolean isSubmitted() {
		return submitted;
	}
	public void setSubmitted(boolean submitted) {
		this.submitted = submitted;
	}
	public Date getListingExpiryDate() {
		return listingExpiryDate;
	}
	public void setListingExpiryDate(Date listingExpiryDate) {
		this.listingExpiryDate = listingExpiryDate;
	}
	public String getReturnedBatchItemId() {
		return returnedBatchItemId;
	}
	public void setReturnedBatchItemId(String returnedItemId) {
		this.returnedBatchItemId = returnedItemId;
	}
	public String getReturnedSKU() {
		return returnedSKU;
	}
	public void setReturnedSKU(String returnedSKU) {
		this.returnedSKU = returnedSKU;
	}
	public BigDecimal getTotalFee() {
		return totalFee;
	}
	public void setTotalFee(BigDecimal totalFee) {
		this.totalFee = totalFee;
	}
	public boolean isReceivedResponse() {
		return receivedResponse;
	}
	public void setReceivedResponse(boolean receivedResponse) {
		this.receivedResponse = receivedResponse;
	}
	public String getReturnedStatusMessage() {
		return returnedStatusMessage;
	}
	public void setReturnedStatusMessage(String returnedStatusMessage) {
		this.returnedStatusMessage = returnedStatusMessage;
	}
	public int getResponseStatus() {
		return responseStatus;
	}
	public void setResponseStatus(int responseStatus) {
		this.responseStatus = responseStatus;
	}

	@Override
	public String toString(){
		// For a status-only result the output begins "submitted = true, receivedResponse = true,
		// returnedSKU = null, returnedBatchItemId = null, listingExpiryDate = null, totalFee = 0",
		// followed by the message and status code.
		StringBuilder	result = new StringBuilder();
		result.append("submitted = ").append(this.submitted).append(", ");
		result.append("receivedResponse = ").append(this.receivedResponse).append(", ");
		result.append("returnedSKU = ").append(this.returnedSKU).append(", ");
		result.append("returnedBatchItemId = ").append(this.returnedBatchItemId).append(", ");
		result.append("listingExpiryDate = ").append(this.listingExpiryDate).append(", ");
		result.append("totalFee = ").append(this.totalFee).append(", ");
		result.append("returnedStatusMessage = ").append(this.returnedStatusMessage).append(", ");
		result.append("responseStatus = ").append(this.responseStatus);
		return(result.toString());
	}
}
