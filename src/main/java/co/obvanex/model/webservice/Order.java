/*
 * Carries an order's customer, products, charges, status code, e-mail address and instructions as
 * plain values set through paired accessors. Every field starts at its Java default (0, false or
 * null) until its setter runs. Nothing here validates, sums or computes anything.
 */
package co.obvanex.model.webservice;

/**
 * Transfer bean for an order: customer, products and charges.
 */
public class Order {
	private int id;
	private Customer customer;
	/**
	 * setProducts keeps the caller's array itself and getProducts hands the same array back, so a
	 * change made through either one shows in the order.
	 */
	private Product[] products;
	/**
	 * The total and the delivery charge are stored as given and never recalculated from the
	 * products or from each other.
	 */
	private float totalPrice;
	private float deliveryCharge;
	/**
	 * The flag is only stored; no method in this class derives a delivery charge from it.
	 */
	private boolean autoCalcDeliveryCharge;
	private int orderStatusCode;
	private String emailAddress;
	private String instructions;

	public Order() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Product[] getProducts() {
		return products;
	}

	public void setProducts(Product[] products) {
		this.products = products;
	}

	public float getTotalPrice() {
		return totalPrice;
	}

	public void setTotalPrice(float totalPrice) {
		this.totalPrice = totalPrice;
	}

	public float getDeliveryCharge() {
		return deliveryCharge;
	}

	public void setDeliveryCharge(float deliveryCharge) {
		this.deliveryCharge = deliveryCharge;
	}

	public boolean isAutoCalcDeliveryCharge() {
		return autoCalcDeliveryCharge;
	}

	public void setAutoCalcDeliveryCharge(boolean autoCalcDeliveryCharge) {
		this.autoCalcDeliveryCharge = autoCalcDeliveryCharge;
	}

	public int getOrderStatusCode() {
		return orderStatusCode;
	}

	public void setOrderStatusCode(int orderStatusCode) {
		this.orderStatusCode = orderStatusCode;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getInstructions() {
		return instructions;
	}

	public void setInstructions(String instructions) {
		this.instructions = instructions;
	}

	/**
	 * Makes the given product the order's only product.
	 */
	public void setProduct(Product product) {
		// Replaces any existing array with a new one-element array, so passing null leaves an
		// array holding one null rather than a null array.
		this.products = new Product[] { product };
	}
}
