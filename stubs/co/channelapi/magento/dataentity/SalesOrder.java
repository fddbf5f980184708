/*
 * Stand-in for the Magento client library's sales order (the remote Magento client can't be had):
 * an order as MagentoStore keeps it, with its items, addresses, totals, status and comments.
 */
package co.channelapi.magento.dataentity;

import java.util.ArrayList;
import java.util.Date;

/**
 * Keeps one order's items, addresses and amounts. The grand total adds the rounded row totals to
 * shipping and subtracts the discount, then rounds again. The status starts as "pending", and
 * every addComment or ship call replaces the status and resets updatedAt.
 */
public class SalesOrder {

	/** One ordered product. */
	public static class Item {
		String itemId;
		String sku;
		String name;
		int qtyOrdered;
		double price;

		public Item(String itemId, String sku, String name, int qtyOrdered, double price) {
			this.itemId = itemId;
			this.sku = sku;
			this.name = name;
			this.qtyOrdered = qtyOrdered;
			this.price = price;
		}

		public String getItemId() { return itemId; }
		public String getSku() { return sku; }
		public int getQtyOrdered() { return qtyOrdered; }
		/** Unit price. */
		public double getPrice() { return price; }
		public double getRowTotal() { return Math.round(price * qtyOrdered * 100) / 100.0; }
	}

	String incrementId;
	String customerEmail;
	AddressEntity billingAddress;
	AddressEntity shippingAddress;
	ArrayList<Item> items = new ArrayList<Item>();
	double shippingAmount;
	double discountAmount;
	double totalPaid;
	String currencyCode;
	String status;
	Date updatedAt;
	String carrier;
	String trackingNumber;
	ArrayList<String> comments = new ArrayList<String>();

	public SalesOrder(String incrementId, String customerEmail, AddressEntity billingAddress, AddressEntity shippingAddress,
			double shippingAmount, double discountAmount, String currencyCode) {
		this.incrementId = incrementId;
		this.customerEmail = customerEmail;
		this.billingAddress = billingAddress;
		this.shippingAddress = shippingAddress;
		this.shippingAmount = shippingAmount;
		this.discountAmount = discountAmount;
		this.currencyCode = currencyCode;
		this.status = "pending";
		this.updatedAt = new Date();
	}

	public String getIncrementId() { return incrementId; }
	public String getCustomerEmail() { return customerEmail; }
	public AddressEntity getBillingAddress() { return billingAddress; }
	public AddressEntity getShippingAddress() { return shippingAddress; }
	public ArrayList<Item> getItems() { return items; }
	public double getShippingAmount() { return shippingAmount; }
	public double getDiscountAmount() { return discountAmount; }

	/** Items, shipping and discount together. */
	public double getGrandTotal() {
		double total = shippingAmount - discountAmount;
		for (Item item : items) {
			total += item.getRowTotal();
		}
		return Math.round(total * 100) / 100.0;
	}

	public double getTotalPaid() { return totalPaid; }
	public void setTotalPaid(double totalPaid) { this.totalPaid = totalPaid; }
	public String getCurrencyCode() { return currencyCode; }
	public String getStatus() { return status; }
	public Date getUpdatedAt() { return updatedAt; }
	public String getTrackingNumber() { return trackingNumber; }

	/** A new status with a comment for the order's history. */
	public void addComment(String status, String comment) {
		this.status = status;
		comments.add(comment);
		updatedAt = new Date();
	}

	public void ship(String carrier, String trackingNumber, String comment) {
		this.carrier = carrier;
		this.trackingNumber = trackingNumber;
		addComment("complete", comment);
	}
}
