/*
 * Holds the values a confirmation page works with, adding order-total, note and address fields to
 * PageModel that callers fill through setters and read back through getters. No method computes or
 * checks anything, so each getter returns whatever was last set, or the field's default.
 */
package co.obvanex.model.website.page.model;

import co.obvanex.model.website.page.PageModel;

import java.util.Hashtable;

public class ConfirmPageModel extends PageModel {

	/**
	 * Fields have no access modifier, so classes in this package can read or write them directly
	 * without going through the accessors.
	 */
	boolean noteAdded=false;
	/**
	 * String fields start as empty strings rather than null, so their getters return "" until a
	 * caller sets something else.
	 */
	String finalTotalString="";
	double totalOrderAmount=0;
	String notes="";
	String addressPrefix="";
	
	/**
	 * Stays confirm.jsp until setActionPage replaces it.
	 */
	String actionPage="confirm.jsp";
	/**
	 * Both address tables start null, so their getters return null until a setter has run.
	 */
	Hashtable<Object, Object> deliveryAddressRow=null;
	Hashtable<Object, Object> billingAddressRow=null;
	
	public ConfirmPageModel() {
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

	/**
	 * Keeps the caller's table itself rather than a copy, so later changes to that table show
	 * through getDeliveryAddressRow.
	 */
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
	
}
