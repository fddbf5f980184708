/*
 * Holds one transaction's tracking data: its id and a map of order lines. Each line is stored and
 * fetched by its line id through setOrderLine and getOrderLine.
 */
package co.obvanex.model.website.bean;

import java.util.HashMap;

public class OrderTrackingBean implements java.io.Serializable{
	private static final long serialVersionUID = 1L;

	private int transactionId = 0;
	private HashMap<Integer, OrderTrackingLineBean> orderLines = new HashMap<Integer, OrderTrackingLineBean>();

	public OrderTrackingBean() {
		super();
	}
	public void setTransactionId(int transactionId) {
		this.transactionId = transactionId;
	}
	public int getTransactionId() {
		return transactionId;
	}
	
	/**
	 * 
	 * @param lineid The line id of the order line
	 */
	
	public void setOrderLine(int lineid, OrderTrackingLineBean line) {
		// A later call with the same id replaces the earlier line, so each id maps to at most one
		// line. HashMap also accepts a null line.
		if (orderLines.containsKey(lineid))
			orderLines.remove(lineid);
		orderLines.put(lineid, line);
	}
	
	/**
	 * Returns null for an id that was never set.
	 */
	public OrderTrackingLineBean getOrderLine(int lineid){
		return orderLines.get(lineid);
	}
}
