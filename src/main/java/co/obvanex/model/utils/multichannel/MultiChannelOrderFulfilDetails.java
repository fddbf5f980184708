/*
 * Holds the fixed details used to report an order as fulfilled, namely channel and internal order
 * ids, carrier, tracking number and status.
 */
package co.obvanex.model.utils.multichannel;

public class MultiChannelOrderFulfilDetails {
	private String channelOrderId="";
	private int connectOrderId=0;
	private String carrier="";
	private String trackingNumber="";
	private int orderStatus=0;
	/**
	 * Every field is set once here and no setters exist; nulls passed in replace the empty-string
	 * defaults.
	 */
	public MultiChannelOrderFulfilDetails(String channelOrderId, int connectOrderId, String carrier, String trackingNumber, int orderStatus) {
		this.channelOrderId=channelOrderId;
		this.connectOrderId=connectOrderId;
		this.carrier=carrier;
		this.trackingNumber=trackingNumber;
		this.orderStatus=orderStatus;
	}
	/**
	 * The getters are package-private, so only classes in this package can read the details.
	 */
	String getChannelOrderId() {
		return channelOrderId;
	}
	int getConnectOrderId() {
		return connectOrderId;
	}
	String getCarrier() {
		return carrier;
	}
	String getTrackingNumber() {
		return trackingNumber;
	}
	int getOrderStatus() {
		return orderStatus;
	}
}
