/*
 * Checked exception whose message wraps the description, plus an optional titled link, between
 * HTML horizontal rules and line breaks.
 */
package co.obvanex.model.website;

import java.io.Serializable;

public class WebSiteError extends Exception implements Serializable {
	private static final long serialVersionUID = -351233904597237556L;

	public WebSiteError(String description) {
		super("<hr><br />" + description + "<br /><hr>");
	}

	public WebSiteError(String description, String linktitle, String link) {
		super("<hr><br />" + description + "<br /><a href='" + link + "'>" + linktitle + "</a><br /><hr>");
	}
}
