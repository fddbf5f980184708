/*
 * Pairs an int code with its description and a long lastUpdated value, all filled by setters after
 * the no-argument constructor; unset fields read 0 or null.
 */
package co.obvanex.model.webservice;

/**
 * Transfer bean for a status code and its description.
 */
public class StatusCode {
	private int code;
	private String description;
	/**
	 * No unit is fixed here for this value, and nothing in this class sets it.
	 */
	private long lastUpdated;

	public StatusCode() {
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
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
