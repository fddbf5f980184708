/*
 * Checked exception raised when SQL text cannot be parsed or converted.
 */
package co.obvanex.model.dataexchange.service;

public class SqlAnaylzerException extends Exception {
	public SqlAnaylzerException(String message) {
		super(message);
	}
}
