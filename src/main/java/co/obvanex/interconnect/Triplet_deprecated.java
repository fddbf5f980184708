package co.obvanex.interconnect;

import java.io.Serializable;

@SuppressWarnings("serial")
public class Triplet_deprecated implements Serializable {
	/**
	 * Exactly three slots. get accepts indexes 0 to 2; any other index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	Object []  values = new Object[3];
	
	public Triplet_deprecated(Object value1, Object value2, Object value3) {
		set(value1, value2, value3);
	}
	
	public Object get(int index) {
		return (values[index]);
	}
	
	public void set(Object value1, Object value2, Object value3) {
		values[0] = value1;
		values[1]  = value2;
		values[2]  = value3;
	}
	
	
}
