/*
 * Holds an address type's id, description and lastUpdated value as plain fields.
 */
package co.obvanex.model.webservice;

/**
 * Transfer bean for an address type (domain id and description, e.g. 1051 Billing, 1052 Delivery).
 */
public class AddressType {
	private int id;
	private String description;
	/**
	 * Set only through setLastUpdated, so it stays 0 after either constructor.
	 */
	private long lastUpdated;

	public AddressType() {
	}

	/**
	 * Sets id and description only. lastUpdated keeps its default of 0.
	 */
	public AddressType(int id, String description) {
		this.id = id;
		this.description = description;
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

	public long getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(long lastUpdated) {
		this.lastUpdated = lastUpdated;
	}
}
