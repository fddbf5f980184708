/*
 * Checked exception that carries only a message string, with no cause or extra fields.
 */
package co.obvanex.model.website;

import java.io.Serializable;

public class WebsiteDatabaseConnectionException extends Exception implements Serializable {
	private static final long serialVersionUID = -647547085832052783L;

	public WebsiteDatabaseConnectionException(String s) {
		super(s);
	}
}
