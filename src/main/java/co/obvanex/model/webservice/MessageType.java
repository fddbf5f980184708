/*
 * Holds an id, description and price behind a no-argument constructor and paired accessors, so a
 * bean mapper can fill it; nothing is checked.
 */
package co.obvanex.model.webservice;

/**
 * Transfer bean for a gift message type and its price.
 */
public class MessageType {
	private int id;
	private String description;
	/**
	 * The price is a float, so decimal amounts are held only approximately.
	 */
	private float price;

	public MessageType() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public float getPrice() {
		return price;
	}

	public void setPrice(float price) {
		this.price = price;
	}
}
