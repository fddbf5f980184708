package co.obvanex.model.utils;

import java.io.Serializable;

@SuppressWarnings("serial")
public class Quad implements Serializable {
	/**
	 * Exactly four slots. get accepts indexes 0 to 3; any other index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	Object[] values = new Object[4];

	/**
	 * Free text carried with the values, read by VendorArticleSite.adjustStockQuantity as a
	 * replenishment note. No code in the tree gives a Quad a note, so it stays null.
	 */
	String note = null;

	public Quad(Object value1, Object value2, Object value3, Object value4) {
		set(value1, value2, value3, value4);
	}

	public Object get(int index) {
		return values[index];
	}

	public void set(Object value1, Object value2, Object value3, Object value4) {
		values[0] = value1;
		values[1] = value2;
		values[2] = value3;
		values[3] = value4;
	}

	public String getNote() {
		return note;
	}

}
