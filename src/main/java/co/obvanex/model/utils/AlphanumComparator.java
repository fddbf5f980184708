package co.obvanex.model.utils;

import java.util.Comparator;

/**
 * Orders strings naturally: runs of digits compare by their numeric value and other runs by text,
 * so "item2" sorts before "item10". Numbers equal in value but with different leading zeros keep
 * their text order.
 */
public class AlphanumComparator implements Comparator<String> {

	public int compare(String s1, String s2) {
		int i1 = 0;
		int i2 = 0;
		while (i1 < s1.length() && i2 < s2.length()) {
			String chunk1 = nextChunk(s1, i1);
			String chunk2 = nextChunk(s2, i2);
			i1 += chunk1.length();
			i2 += chunk2.length();
			int result;
			if (Character.isDigit(chunk1.charAt(0)) && Character.isDigit(chunk2.charAt(0))) {
				String number1 = stripLeadingZeros(chunk1);
				String number2 = stripLeadingZeros(chunk2);
				result = number1.length() - number2.length();
				if (result == 0) {
					result = number1.compareTo(number2);
				}
			} else {
				result = chunk1.compareTo(chunk2);
			}
			if (result != 0) {
				return result;
			}
		}
		if (i1 < s1.length() || i2 < s2.length()) {
			return i1 < s1.length() ? 1 : -1;
		}
		return s1.compareTo(s2);
	}

	/**
	 * The run of digits, or of non-digits, that starts at index.
	 */
	private static String nextChunk(String s, int index) {
		boolean digits = Character.isDigit(s.charAt(index));
		int end = index + 1;
		while (end < s.length() && Character.isDigit(s.charAt(end)) == digits) {
			end++;
		}
		return s.substring(index, end);
	}

	private static String stripLeadingZeros(String number) {
		int start = 0;
		while (start < number.length() - 1 && number.charAt(start) == '0') {
			start++;
		}
		return number.substring(start);
	}

}
