/*
 * Holds a region's id and name as plain fields. The id is 0 and the name null until set.
 */
package co.obvanex.model.webservice;

/**
 * Transfer bean for a carriage (delivery) region.
 */
public class CarriageRegion {
	private int id;
	private String name;

	public CarriageRegion() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
