/*
 * Holds one order summary as plain fields with a getter and setter each. It is built through the
 * no-argument constructor and filled by the setters.
 */
package co.obvanex.model.webservice;

import java.util.Date;

/**
 * Transfer bean for one order in a customer's account history.
 */
public class AccountHistory {
	/**
	 * Ids, item count and status are primitives, so unset values read as 0 rather than null.
	 */
	private int orderId;
	private int customerId;
	/**
	 * Null until setOrderDate is called.
	 */
	private Date orderDate;
	private int numItems;
	/**
	 * A float, so amounts such as 0.10 are held only approximately.
	 */
	private float orderTotal;
	private int orderStatus;

	public AccountHistory() {
	}

	public int getOrderId() {
		return orderId;
	}

	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}

	public int getCustomerId() {
		return customerId;
	}

	public void setCustomerId(int customerId) {
		this.customerId = customerId;
	}

	public Date getOrderDate() {
		return orderDate;
	}

	public void setOrderDate(Date orderDate) {
		this.orderDate = orderDate;
	}

	public int getNumItems() {
		return numItems;
	}

	public void setNumItems(int numItems) {
		this.numItems = numItems;
	}

	public float getOrderTotal() {
		return orderTotal;
	}

	public void setOrderTotal(float orderTotal) {
		this.orderTotal = orderTotal;
	}

	public int getOrderStatus() {
		return orderStatus;
	}

	public void setOrderStatus(int orderStatus) {
		this.orderStatus = orderStatus;
	}
}
