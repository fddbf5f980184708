package co.obvanex.model.utils.helpers;

import org.jsoup.Jsoup;

/**
 * Turns HTML into its plain text, as shown in meta descriptions.
 */
public class HTML2Text {

	/**
	 * The text of the markup with tags removed, entities decoded and white space collapsed.
	 */
	public String convert(String html) {
		return Jsoup.parse(html).text();
	}

}
