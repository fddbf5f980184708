/*
 * Holds the payment values shown on the thank-you page for one session: a transaction id, the
 * authorised amount and an email address. clear resets all three to 0, zero and null, and the
 * constructor calls it.
 */
package co.obvanex.model.website;

import java.math.BigDecimal;

public class ThankYouPageAttribs {
	
	/**
	 * This class is for creating and storing the attribs needed for the
	 * thank you page
	 */
	
	int ppTransId = 0;
	BigDecimal authorisedAmount = new BigDecimal(0);
	String quickpayEmailAddress = null;
	
	UserSession userSession;
	
	public ThankYouPageAttribs(UserSession userSession) {
		
		this.userSession = userSession;
		debug("ThankYouPageAttribs.constructor");
		
		// The constructor calls clear, so a new object starts in the same state as after a reset.
		clear();
	}
	
	public void clear() {
		
		debug("ThankYouPageAttribs.clear");
		
		ppTransId = 0;
		authorisedAmount = new BigDecimal(0);
		quickpayEmailAddress = null;
	}
	
	public BigDecimal getAuthorisedAmount() {

		debug("ThankYouPageAttribs.getAuthorisedAmount: " + this.authorisedAmount);

		return authorisedAmount;
	}

	public void setAuthorisedAmount(BigDecimal authorisedAmount) {

		debug("ThankYouPageAttribs.setAuthorisedAmount: " + authorisedAmount);

		this.authorisedAmount = authorisedAmount;
	}

	public int getPpTransId() {

		debug("ThankYouPageAttribs.getPpTransId: " + this.ppTransId);

		return ppTransId;
	}

	public void setPpTransId(int ppTransId) {

		debug("ThankYouPageAttribs.setPpTransId: " + ppTransId);

		this.ppTransId = ppTransId;
	}

	public String getQuickpayEmailAddress() {
		return quickpayEmailAddress;
	}

	public void setQuickpayEmailAddress(String quickpayEmailAddress) {
		this.quickpayEmailAddress = quickpayEmailAddress;
	}

	/**
	 * The body is empty, so every debug call made by the accessors has no effect.
	 */
	public void debug(String text) {
	}

}
