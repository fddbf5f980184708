/*
 * Holds two objects in a fixed two-slot array, read by index 0 or 1 and replaced together by set.
 */
package co.obvanex.interconnect;

import java.io.Serializable;

public class Pair implements Serializable {

	Object[] values = new Object[2];
	
	public Pair(Object value1, Object value2){
		this.set(value1, value2);
	}
	
	public Object get(int index){
		return values[index];
	}
	
	public void set(Object value1,Object value2){
		values[0] = value1;
		values[1] = value2;
	}
	
	
}
