/*
 * Holds one transaction's fulfilment data: an int transaction id, an order id string and a vector
 * of order items. The constructor sets all three, and each can be read or replaced on its own
 * through its getter and setter.
 */
package co.obvanex.model.utils.multichannel.amazon;

import co.obvanex.model.utils.multichannel.MultichannelAmazonOrderItem;

import java.util.Vector;

public class AmazonFulfilmentHandler {
	
	private int transaction_id;
	private String amazon_order_id;
	/**
	 * The vector is kept by reference, not copied, so later changes by the caller show through
	 * getOrderItemDetailVec.
	 */
	private Vector<MultichannelAmazonOrderItem> orderItemDetailVec;
	
	/**
	 * No argument is checked, so a null order id or vector is stored as given.
	 */
	public AmazonFulfilmentHandler( final int transaction_id , final String amazon_order_id , final Vector<MultichannelAmazonOrderItem> orderItemDetailVec ) {
		
		super();
		this.transaction_id		= transaction_id;
		this.amazon_order_id	= amazon_order_id;
		this.orderItemDetailVec	= orderItemDetailVec;
		
	}
	
	public int getTransactionId() {
		
		return transaction_id;
	}

	public void setTransactionId( final int transaction_id ) {
		
		this.transaction_id = transaction_id;
	}

	public String getAmazonOrderId() {
		
		return amazon_order_id;
	}

	public void setAmazonOrderId( final String amazon_order_id ) {
		
		this.amazon_order_id = amazon_order_id;
	}

	public Vector<MultichannelAmazonOrderItem> getOrderItemDetailVec() {
		
		return orderItemDetailVec;
	}

	public void setOrderItemDetailVec( final Vector<MultichannelAmazonOrderItem> orderItemDetailVec ) {
		
		this.orderItemDetailVec = orderItemDetailVec;
	}
	
}
