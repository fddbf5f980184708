package co.obvanex.interconnect;

public class HTMLHelper {

	/**
	 * Take a string and convert the line feeds to
	 * HTML line breaks.
	 * @param string
	 * @return string containing the breaks
	 */
	public static String applyHTML(String string) {
		
		int start = 0;
		int maxLoopCounter = 0;
		
		// Each LF (char 10) is replaced with "<br />", and the search resumes past the inserted
		// break. After 10000 replacements any remaining line feeds are left as they are. CR is
		// kept, so "a\r\nb" becomes "a\r<br />b".
		while (start != -1 && ++maxLoopCounter <= 10000) {
			start = string.indexOf(10, start);
			if (start != -1) {
				String last = "";
				String first = string.substring(0, start);
				if (start + 1 < string.length()) {
					last = string.substring(start + 1);
				}
				string = first + "<br />" + last;
			}
		}
		
		return string;
	}

}
