/*
 * A Triplet hands its three values to Pair's three-argument constructor.
 */
package co.obvanex.model.utils;

@SuppressWarnings("serial")
public class Triplet extends Pair {
	public Triplet(Object value1, Object value2, Object value3) {
		super(value1, value2, value3);
	}
	
	
}
