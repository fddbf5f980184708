/*
 * BigDecimal subclass whose single constructor builds its value from a character array through
 * BigDecimal(char[]).
 */
package co.obvanex.model.utils;

import java.math.BigDecimal;

public class BigDecimal_wip extends BigDecimal {

	private static final long serialVersionUID = -6350420719715807619L;

	public BigDecimal_wip(char[] arg0) {
		super(arg0);
	}

}
