package co.obvanex.model.utils.helpers;

/**
 * Word wrapping for fixed-width output such as receipts, labels and message dialogs.
 */
public class JustifyString {

	/**
	 * Wraps text into left-justified lines of at most width characters, joined by line feeds.
	 * Words are moved whole to the next line; a word longer than width is cut. Line feeds in the
	 * text are kept. Null gives "".
	 */
	public String left(int width, String text) {
		if (text == null) {
			return "";
		}
		if (width < 1) {
			return text;
		}
		StringBuilder result = new StringBuilder();
		String[] paragraphs = text.split("\r?\n", -1);
		for (int p = 0; p < paragraphs.length; p++) {
			if (p > 0) {
				result.append('\n');
			}
			StringBuilder line = new StringBuilder();
			for (String word : paragraphs[p].trim().split("\\s+")) {
				while (word.length() > width) {
					if (line.length() > 0) {
						result.append(line).append('\n');
						line.setLength(0);
					}
					result.append(word.substring(0, width)).append('\n');
					word = word.substring(width);
				}
				if (line.length() > 0 && line.length() + 1 + word.length() > width) {
					result.append(line).append('\n');
					line.setLength(0);
				}
				if (line.length() > 0) {
					line.append(' ');
				}
				line.append(word);
			}
			result.append(line);
		}
		return result.toString();
	}

}
