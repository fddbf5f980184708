/*
 * Stand-in for the Amazon MWS Orders client's OrderItem type (the remote marketplace client can't
 * be had). One line of an order kept by the in-memory marketplace in MarketplaceWebServiceOrders.
 */
package com.amazonservices.mws.orders.model;

public class OrderItem {

	String orderItemId;
	String sellerSKU;
	int quantityOrdered;
	double itemPrice;
	double shippingPrice;

	public OrderItem(String orderItemId, String sellerSKU, int quantityOrdered, double itemPrice,
			double shippingPrice) {
		this.orderItemId = orderItemId;
		this.sellerSKU = sellerSKU;
		this.quantityOrdered = quantityOrdered;
		this.itemPrice = itemPrice;
		this.shippingPrice = shippingPrice;
	}

	public String getOrderItemId() { return orderItemId; }
	public String getSellerSKU() { return sellerSKU; }
	public int getQuantityOrdered() { return quantityOrdered; }

	/**
	 * Price of the whole line, quantity included.
	 */
	public double getItemPrice() { return itemPrice; }
	public double getShippingPrice() { return shippingPrice; }
}
