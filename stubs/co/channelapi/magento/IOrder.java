/*
 * Stand-in for the Magento client library's sales order calls (the remote Magento client can't be
 * had); MagentoStore answers them from the orders placed in its in-memory shop.
 */
package co.channelapi.magento;

import co.channelapi.magento.dataentity.AddressEntity;
import co.channelapi.magento.dataentity.SalesOrder;

import java.util.ArrayList;
import java.util.Date;

public interface IOrder {

	/** Orders updated at or after the given time. */
	ArrayList<SalesOrder> listOrders(Date updatedFrom) throws Exception;

	/** Sets the order's status and adds a comment to its history. */
	void addComment(String incrementId, String status, String comment, boolean notifyCustomer) throws Exception;

	/** Ships the whole order with a tracking number; the order is then complete. */
	void createShipment(String incrementId, String carrier, String trackingNumber, String comment) throws Exception;

	/**
	 * The shop's checkout: a customer buys and pays for qty of a product. Returns the order's
	 * increment id.
	 */
	String placeOrder(String customerEmail, AddressEntity address, String sku, int qty, double shippingAmount) throws Exception;
}
