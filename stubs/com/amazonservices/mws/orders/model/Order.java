/*
 * Stand-in for the Amazon MWS Orders client's Order type (the remote marketplace client can't be
 * had). Holds what the in-memory marketplace in MarketplaceWebServiceOrders keeps for one order.
 */
package com.amazonservices.mws.orders.model;

import java.util.Date;

/**
 * The order starts as Unshipped, takes the purchase date as its last update and uses the buyer's
 * name as the ship-to name. ship sets the status to Shipped, records the carrier and tracking
 * number, and moves the last update date, which listOrders filters on.
 */
public class Order {

	String amazonOrderId;
	Date lastUpdateDate;
	String orderStatus;
	String fulfillmentChannel;
	String buyerName;
	String buyerEmail;
	String shipName;
	String addressLine1;
	String addressLine2;
	String city;
	String county;
	String postalCode;
	String countryCode;
	String phone;
	String currencyCode;
	String carrierName;
	String shipperTrackingNumber;
	double orderTotal;

	public Order(String amazonOrderId, Date purchaseDate, String fulfillmentChannel, String buyerName, String buyerEmail,
			String addressLine1, String addressLine2, String city, String county, String postalCode, String countryCode,
			String phone, String currencyCode, double orderTotal) {
		this.amazonOrderId = amazonOrderId;
		this.lastUpdateDate = purchaseDate;
		this.orderStatus = "Unshipped";
		this.fulfillmentChannel = fulfillmentChannel;
		this.buyerName = buyerName;
		this.buyerEmail = buyerEmail;
		this.shipName = buyerName;
		this.addressLine1 = addressLine1;
		this.addressLine2 = addressLine2;
		this.city = city;
		this.county = county;
		this.postalCode = postalCode;
		this.countryCode = countryCode;
		this.phone = phone;
		this.currencyCode = currencyCode;
		this.orderTotal = orderTotal;
	}

	public String getAmazonOrderId() { return amazonOrderId; }
	public Date getLastUpdateDate() { return lastUpdateDate; }
	public String getOrderStatus() { return orderStatus; }
	public String getFulfillmentChannel() { return fulfillmentChannel; }
	public String getBuyerName() { return buyerName; }
	public String getBuyerEmail() { return buyerEmail; }
	public String getShipName() { return shipName; }
	public String getAddressLine1() { return addressLine1; }
	public String getAddressLine2() { return addressLine2; }
	public String getCity() { return city; }
	public String getCounty() { return county; }
	public String getPostalCode() { return postalCode; }
	public String getCountryCode() { return countryCode; }
	public String getPhone() { return phone; }
	public String getCurrencyCode() { return currencyCode; }
	public String getCarrierName() { return carrierName; }
	public String getShipperTrackingNumber() { return shipperTrackingNumber; }

	/**
	 * Item and shipping prices of every item together.
	 */
	public double getOrderTotal() { return orderTotal; }

	/**
	 * Marks the order shipped with the given carrier and tracking number.
	 */
	public void ship(String carrierName, String shipperTrackingNumber, Date when) {
		this.orderStatus = "Shipped";
		this.carrierName = carrierName;
		this.shipperTrackingNumber = shipperTrackingNumber;
		this.lastUpdateDate = when;
	}
}
