/*
 * Carries one order line's tracking details as plain fields: a numeric timestamp, shipping
 * description and status, SKU, quantity and tracking link. Each is set and read through matching
 * accessors, and an OrderTrackingBean stores the line under its line id.
 */
package co.obvanex.model.website.bean;

public class OrderTrackingLineBean implements java.io.Serializable{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Each field keeps its zero or null default until its setter is called, and no getter
	 * substitutes another value.
	 */
	private long timeStamp = 0;
	private String shippingDesc = null;
	private String shippingStatus = null;
	private String SKU = null;
	private int quantity = 0;
	private String trackingUrl = null;
	
	public OrderTrackingLineBean() {
		super();
	}
	
	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}
	public void setShippingDesc(String shippingDesc) {
		this.shippingDesc = shippingDesc;
	}
	public void setShippingStatus(String shippingStatus) {
		this.shippingStatus = shippingStatus;
	}
	public void setSKU(String sKU) {
		SKU = sKU;
	}
	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
	public void setTrackingUrl(String trackingUrl) {
		this.trackingUrl = trackingUrl;
	}
	public long getTimeStamp() {
		return timeStamp;
	}
	public String getShippingDesc() {
		return shippingDesc;
	}
	public String getShippingStatus() {
		return shippingStatus;
	}
	public String getSKU() {
		return SKU;
	}
	public int getQuantity() {
		return quantity;
	}
	public String getTrackingUrl() {
		return trackingUrl;
	}
}
