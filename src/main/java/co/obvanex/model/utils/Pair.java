/*
 * Holds two or three values in a fixed three-slot array. The two-value constructor and setter
 * store null in the third slot, get reads a slot by index from 0 to 2, and toString shows only the
 * first two values joined by a colon.
 */
package co.obvanex.model.utils;

import java.io.Serializable;

public class Pair implements Serializable {

	Object[] values = new Object[3];

	public Pair(Object value1, Object value2) {
		this(value1, value2, null);
	}

	public Pair(Object value1, Object value2, Object value3) {
		set(value1, value2, value3);
	}

	public Object get(int index) {
		return values[index];
	}

	public void set(Object value1, Object value2) {
		set(value1, value2, null);
	}

	public void set(Object value1, Object value2, Object value3) {
		values[0] = value1;
		values[1] = value2;
		values[2] = value3;
	}

	@Override
	public String toString() {
		return values[0] + ":" + values[1];
	}

}
