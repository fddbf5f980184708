/*
 * An SQLException subclass with no state of its own, built with or without a message.
 */
package co.obvanex.persistence.utils;

import java.sql.SQLException;

public class ParameterIndexOutOfBoundsException extends SQLException {

	public ParameterIndexOutOfBoundsException() {
	}

	public ParameterIndexOutOfBoundsException(String s) {
		super(s);
	}

}
