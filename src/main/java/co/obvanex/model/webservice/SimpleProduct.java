/*
 * Holds a product's id, codes, descriptions, prices, quantity and links to a parent product and an
 * image, filled through paired getters and setters after the no-argument constructor. Int fields
 * read 0 and strings null until they are set. The class does no validation or lookups of its own.
 */
package co.obvanex.model.webservice;

/**
 * Transfer bean for a product without its option, set and image data.
 */
public class SimpleProduct {
	private int id;
	private String productCode;
	private String barCode;
	private String shortDescription;
	private String longDescription;
	/**
	 * The price and rrp are floats, so decimal amounts such as 0.10 are held only approximately.
	 */
	private float price;
	private float rrp;
	private int quantity;
	/**
	 * The parent product id and the image id are bare ints rather than object references, so an
	 * unset link simply reads as 0.
	 */
	private int parentProductId;
	private int imageId;

	public SimpleProduct() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public String getBarCode() {
		return barCode;
	}

	public void setBarCode(String barCode) {
		this.barCode = barCode;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	public String getLongDescription() {
		return longDescription;
	}

	public void setLongDescription(String longDescription) {
		this.longDescription = longDescription;
	}

	public float getPrice() {
		return price;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	public float getRrp() {
		return rrp;
	}

	public void setRrp(float rrp) {
		this.rrp = rrp;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public int getParentProductId() {
		return parentProductId;
	}

	public void setParentProductId(int parentProductId) {
		this.parentProductId = parentProductId;
	}

	public int getImageId() {
		return imageId;
	}

	public void setImageId(int imageId) {
		this.imageId = imageId;
	}
}
