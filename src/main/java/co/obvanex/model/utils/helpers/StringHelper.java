/*
 * Static text utilities with no instance state; the only shared value is the currency marker
 * constant. They cover character stripping and counting, splitting delimited text into tokens,
 * token and substring substitution, parsing key="value" lines and colon-delimited instruction
 * text, editing query strings, and copying text to the system clipboard. Several helpers build on
 * each other: removeNonChars and removeNonNumbers finish with replace, the list splitter can strip
 * quotes first with removeSingleQuotes and removeDoubleQuotes, getWordContaining uses split and
 * replace, and several methods test characters with isNumber.
 */
package co.obvanex.model.utils.helpers;

import co.obvanex.model.utils.ExceptionManager;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.Scanner;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringHelper {

	/**
	 * Marker text that getStringContainingCurrencyCharacters swaps for a fixed character sequence
	 * wherever it appears.
	 */
	public static final String CURRENCY_STRING_EURO = "[EUR]";

	/**
	 * Returns null for null or blank input, and also when the parser throws, since the exception
	 * is only printed; otherwise it returns the parser's table after echoing the XML to standard
	 * output.
	 */
	public static Hashtable convertXMLStringToHashtable(String xmlString) {
		Hashtable retHash = null;
		if (xmlString != null && !xmlString.trim().equals("")) {
			System.out.println("----------------------------------------------");
			System.out.println("StringHelper.convertXMLStringToHashtable:xml: ");
			System.out.println(xmlString);
			System.out.println("----------------------------------------------");

			XMLToHashtableParser parser = new XMLToHashtableParser();
			try {
				retHash = parser.initialise(xmlString);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return retHash;
		}
		else {
			return retHash;
		}
	}

	/**
	 * Checks characters only, not layout: any mix of digits, '.', '-' and ',' passes, so "12.5"
	 * and "1,2-" give true while "1a" gives false; only a lone "." or "-" and null or empty input
	 * are rejected.
	 */
	public static boolean isNumber(String s) {
		if (s == null) {
			return false;
		}
		if (s.equals("")) {
			return false;
		}
		if (s.equals(".")) {
			return false;
		}
		if (s.equals("-")) {
			return false;
		}
		String searchstring = "0123456789.-,";
		for (int i = 0; i < s.length(); i++) {
			// A negative index means this one-character substring is not in the allowed set.
			if (searchstring.lastIndexOf(s.substring(i, i + 1)) < 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Digits only, with no sign or separator: "042" gives true, "-1" and "1.0" give false, and
	 * null or empty gives false.
	 */
	public static boolean isPureNumber(String s) {
		if (s == null) {
			return false;
		}
		if (s.equals("")) {
			return false;
		}
		String searchstring = "0123456789";
		for (int i = 0; i < s.length(); i++) {
			if (searchstring.lastIndexOf(s.substring(i, i + 1)) < 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Deletes every apostrophe, then every backtick. The input must be non-null.
	 */
	public static String removeSingleQuotes(String string) {
		int quoteLocation = 0;
		quoteLocation = string.indexOf("'", quoteLocation);

		while (quoteLocation != -1) {
			string = string.substring(0, quoteLocation) + string.substring(quoteLocation + 1);
			// The search resumes at the same index because the character that followed the removed
			// quote now sits there, so adjacent quotes such as "''" are both removed.
			quoteLocation = string.indexOf("'", quoteLocation);
		}

		quoteLocation = 0;
		quoteLocation = string.indexOf("`", quoteLocation);

		while (quoteLocation != -1) {
			string = string.substring(0, quoteLocation) + string.substring(quoteLocation + 1);
			quoteLocation = string.indexOf("`", quoteLocation);
		}

		return string;
	}

	/**
	 * Null in gives null out; otherwise every occurrence of c is deleted using the same
	 * shrink-and-rescan loop as the quote removers.
	 */
	public static String removeChar(String string, char c) {
		if (string == null) {
			return null;
		}

		int charLocation = 0;
		charLocation = string.indexOf(c, charLocation);

		while (charLocation != -1) {
			string = string.substring(0, charLocation) + string.substring(charLocation + 1);
			charLocation = string.indexOf(c, charLocation);
		}

		return string;
	}

	/**
	 * Each CRLF pair that directly follows another CRLF pair is cut out, all four characters of
	 * it: "a\r\n\r\nb" becomes "ab", and "a\r\n\r\n\r\nb" becomes "a\r\nb" after one pass. Bare
	 * "\n" line breaks are not touched.
	 */
	public static String removeEmptyLines(String string) {
		String resultString = string;
		int c = -1;
		String firstPartOfString = "";
		c = resultString.indexOf("\r\n\r\n");
		while (c > -1) {
			firstPartOfString = resultString.substring(0, c);
			resultString = firstPartOfString + resultString.substring(c + 4, resultString.length());
			c = resultString.indexOf("\r\n\r\n");
		}
		return resultString;
	}

	public static String removeNonChars(String string, boolean replaceSpaceWithDash, boolean allowPunctuation) {
		return removeNonChars(string, replaceSpaceWithDash, allowPunctuation, "");
	}

	/**
	 * Keeps spaces, ASCII letters, digits and the extras; allowPunctuation also admits '.', ','
	 * and newline, and newlines turn into spaces. Runs of spaces collapse to one and a single
	 * trailing space is cut, but a leading space stays. Example with replaceSpaceWithDash true:
	 * "Hello,  World!" keeps "Hello  World", collapses to "Hello World", then returns
	 * "hello-world".
	 */
	public static String removeNonChars(String string, boolean replaceSpaceWithDash, boolean allowPunctuation,
			String extras) {
		String retString = "";
		for (int i = 0; i < string.length(); i++) {
			char c = string.substring(i, i + 1).toCharArray()[0];
			if (allowPunctuation) {
				// Allow full-stop, comma and carriage return
				extras += ".,\n";
			}
			// The allowed set is rebuilt on each character so that it includes the current extras.
			if ((" 0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ" + extras).indexOf(c) > -1) {
				if (c == '\n') {
					c = ' ';
				}
				// If char is a space, don't add to result if previous char was
				// a
				// space.
				if (c != ' ' || !retString.endsWith(" ")) {
					retString += c;
				}
			}
		}
		// Only one trailing space can remain at this point, because runs were already collapsed.
		if (retString.endsWith(" ")) {
			retString = retString.substring(0, retString.length() - 1);
		}
		if (replaceSpaceWithDash) {
			retString = replace(retString, ' ', "-").toLowerCase();
		}
		return retString;
	}

	/**
	 * Keeps only digits and '.': "1,234.50 EUR" becomes "1234.50", since the comma is not admitted
	 * without allowPunctuation.
	 */
	public static String removeNonNumbers(String string) {
		return removeNonNumbers(string, false, false, "");
	}

	/**
	 * Same scan as removeNonChars, but the base set is '.' plus the digits, so extras are the only
	 * way to keep other characters.
	 */
	public static String removeNonNumbers(String string, boolean replaceSpaceWithDash, boolean allowPunctuation,
			String extras) {
		String retString = "";
		for (int i = 0; i < string.length(); i++) {
			char c = string.substring(i, i + 1).toCharArray()[0];
			if (allowPunctuation) {
				// Allow full-stop, comma and carriage return
				extras += ".,\n";
			}
			if ((".0123456789" + extras).indexOf(c) > -1) {
				if (c == '\n') {
					c = ' ';
				}
				// If char is a space, don't add to result if previous char was
				// a
				// space.
				if (c != ' ' || !retString.endsWith(" ")) {
					retString += c;
				}
			}
		}
		if (retString.endsWith(" ")) {
			retString = retString.substring(0, retString.length() - 1);
		}
		if (replaceSpaceWithDash) {
			retString = replace(retString, ' ', "-").toLowerCase();
		}
		return retString;
	}

	/**
	 * Deletes every double quote, rescanning from the same index after each removal. The input
	 * must be non-null.
	 */
	public static String removeDoubleQuotes(String string) {
		int quoteLocation = 0;
		quoteLocation = string.indexOf("\"", quoteLocation);

		while (quoteLocation != -1) {
			string = string.substring(0, quoteLocation) + string.substring(quoteLocation + 1);
			quoteLocation = string.indexOf("\"", quoteLocation);
		}

		return string;
	}

	/**
	 * Counts only the ' ' character; a tab or any other character stops the count, and an empty
	 * string gives 0.
	 */
	public static int countLeadingSpaces(String string) {
		int count = 0;
		for (int i = 0; i < string.length(); i++) {
			char c = string.substring(i, i + 1).toCharArray()[0];
			if (c == ' ') {
				count++;
			}
			else {
				break;
			}
		}
		return count;
	}

	/**
	 * Counts whole "&nbsp;" entities at the start, and a partial one ends the count. Example:
	 * "&nbsp;&nbsp;x" gives 2.
	 */
	public static int countLeadingHTMLSpaces(String string) {
		int count = 0;
		String token = "&nbsp;";
		int i = 0;
		// The second condition keeps the six-character window inside the string, so a tail such as
		// "&nb" stops the loop without an index error.
		while (i < string.length() && (i + token.length() <= string.length())) {
			String s = string.substring(i, i + token.length());
			if (s.equals("&nbsp;")) {
				count++;
				i += token.length();
			}
			else {
				break;
			}
		}
		return count;
	}

	/**
	 * Encodes the fixed literal with the platform default charset and decodes those bytes as
	 * windows-1250, so the result depends on the default charset; "EUR" is returned only when
	 * windows-1250 is not supported.
	 */
	public static String getEuroCharacter() {
		String euro = "";

		try {
			euro = new String("\u00e2\u201a\u00ac".getBytes(), "windows-1250");
		}
		catch (UnsupportedEncodingException e) {
			euro = "EUR";
		}

		return euro;
	}

	/**
	 * Replaces each marker with the same fixed literal used in getEuroCharacter, inserted directly
	 * without the charset conversion. Example: "10[EUR]" becomes "10" followed by that literal.
	 */
	public static String getStringContainingCurrencyCharacters(String string) {
		int currencyLocation = 0;
		currencyLocation = string.indexOf(CURRENCY_STRING_EURO, currencyLocation);

		while (currencyLocation != -1) {
			string = string.substring(0, currencyLocation) + "\u00e2\u201a\u00ac"
					+ string.substring(currencyLocation + CURRENCY_STRING_EURO.length());
			// Searching again from the insertion point is enough, because the inserted literal
			// does not contain the marker's opening '['.
			currencyLocation = string.indexOf(CURRENCY_STRING_EURO, currencyLocation);
		}

		return string;
	}

	/**
	 * Convenience overloads: the delimiter defaults to ",", quote checking to true, and the
	 * exclusion list to null.
	 */
	public static Object[] convertCommaSeperatedListToVector(String commaSeperatedList) {
		return convertCommaSeperatedListToVector(commaSeperatedList, ",");
	}

	public static Object[] convertCommaSeperatedListToVector(String commaSeperatedList, String delimeter) {
		return convertCommaSeperatedListToVector(commaSeperatedList, delimeter, true);
	}

	public static Object[] convertCommaSeperatedListToVector(String commaSeperatedList, String delimeter,
			boolean checkForQuotedStrings) {
		return convertCommaSeperatedListToVector(commaSeperatedList, delimeter, checkForQuotedStrings, null);
	}

	/**
	 * Returns null for null or blank input. Quotes are kept inside tokens, and a delimiter inside
	 * an open quote of the same kind does not split the text, so "a,'b,c',d" gives ["a", "'b,c'",
	 * "d"]. With checkForQuotedStrings false, the quotes are deleted first and the same text gives
	 * ["a", "b", "c", "d"].
	 */
	public static Object[] convertCommaSeperatedListToVector(String commaSeperatedList, String delimeter,
			boolean checkForQuotedStrings, String[] excludeList) {
		Vector excludes = ArrayHelper.convertArrayToVector(excludeList);

		if (commaSeperatedList != null && !commaSeperatedList.trim().equals("")) {
			if (!checkForQuotedStrings) {
				commaSeperatedList = removeDoubleQuotes(removeSingleQuotes(commaSeperatedList));
			}
			String s = "";
			String token = "";
			Vector resultVector = new Vector();
			boolean awaitingCloseSingleQuote = false;
			boolean awaitingCloseDoubleQuote = false;
			for (int i = 0; i < commaSeperatedList.length(); i++) {
				s = commaSeperatedList.substring(i, i + 1);
				// Only the matching quote type closes an open quote, so a '"' inside a
				// single-quoted run is kept as plain text.
				if (awaitingCloseSingleQuote || awaitingCloseDoubleQuote) {
					token += s;
					if (s.equals("'")) {
						awaitingCloseSingleQuote = false;
					}
					if (s.equals("\"")) {
						awaitingCloseDoubleQuote = false;
					}
				}
				else if (s.equals("'") || s.equals("\"")) {
					token += s;
					if (s.equals("'")) {
						awaitingCloseSingleQuote = true;
					}
					if (s.equals("\"")) {
						awaitingCloseDoubleQuote = true;
					}
				}
				else if (s.equals(delimeter)) {
					resultVector.add(token);
					token = "";
				}
				else {
					token += s;
				}
			}
			// The final token is added only when it is non-empty and not in the exclusion list, so
			// a trailing delimiter adds nothing: "a,b," gives ["a", "b"].
			if (!token.equals("") && !excludes.contains(token)) {
				resultVector.add(token);
			}
			return resultVector.toArray();
		}
		else {
			return null;
		}
	}

	// Returns a new string with every occurrence of chFind replaced by
	// strReplace.
	public static String replace(String strText, char chFind, String strReplace) {
		String result = "";
		// A null text is treated as empty, so the result is "".
		if (strText == null) {
			strText = "";
		}
		int n = strText.length();
		for (int i = 0; i < n; i++) {
			char ch = strText.charAt(i);
			if (ch != chFind) {
				result += ch;
			}
			else {
				result += strReplace;
			}
		}
		return result;
	}

	/**
	 * Null text gives "". Each pass copies the text before the first match, appends the
	 * replacement, and continues after the match, so replacements are never rescanned: replacing
	 * "aa" with "b" in "aaa" gives "ba".
	 */
	public static String replace(String strText, String strFind, String strReplace) {
		String result = "";
		if (strText == null) {
			strText = "";
		}
		String text = new String(strText);
		while (true) {
			int i = text.indexOf(strFind);
			if (i == -1) {
				result += text;
				return result;
			}

			result += text.substring(0, i);
			result += strReplace;
			text = text.substring(i + strFind.length());
		}
	}

	public static String replaceWidthSpecifiedToken(String screenContent, String token, String tokenValue) {
		/*
		 * Replaces a tag of the form {token,width} with tokenValue padded or
		 * cut to width characters.
		 */
		int width = 0;

		if (tokenValue == null) {
			tokenValue = "";
		}

		int locationOfStartOfToken = screenContent.indexOf("{" + token);
		if (locationOfStartOfToken == -1) {
			// Bail now if we can't find the token.
			return screenContent;
		}

		String newScreenContent = screenContent;

		// Comma and brace are searched for from the start of the first tag found, so only that
		// tag's width is used. Every exact "{token,width}" string with that width is then
		// replaced.
		String tokenStr = screenContent.substring(locationOfStartOfToken);
		int locationAfterComma = tokenStr.indexOf(",") + 1;
		int locationOfClosingBrace = tokenStr.indexOf("}");
		String widthStr = tokenStr.substring(locationAfterComma, locationOfClosingBrace);

		try {
			width = Integer.parseInt(widthStr);
		}
		catch (NumberFormatException nfe) {
			nfe.printStackTrace();
			width = 0;
		}

		// A width that fails to parse, or is zero or less, leaves the content unchanged. Example:
		// "{name,5}" with "Jo" gives "Jo   ", and with "Jonathan" gives "Jonat".
		if (width > 0) {

			// Pad out the value block to width.
			while (tokenValue.length() < width)
				tokenValue = tokenValue + "                    ";
			tokenValue = tokenValue.substring(0, width);

			newScreenContent = replace(newScreenContent, "{" + token + "," + widthStr + "}", tokenValue);
		}
		return newScreenContent;
	}

	public static String[] split(String text, String delims) {
		return split(text, delims, false);
	}

	/**
	 * StringTokenizer treats each character of delims as a separator and drops empty tokens, so
	 * "a,,b" gives ["a", "b"]. This differs from convertCommaSeperatedListToVector.
	 */
	public static String[] split(String text, String delims, boolean trimSpaces) {
		StringTokenizer st = new StringTokenizer(text, delims);
		int len = st.countTokens();
		String[] tokens = new String[len];
		for (int i = 0; i < len; i++) {
			String tok = st.nextToken();
			if (trimSpaces) {
				tok = tok.trim();
			}
			tokens[i] = tok;
		}
		return tokens;
	}

	/**
	 * Each token is trimmed and parsed as an int; a token that is not an integer throws
	 * NumberFormatException to the caller. For example, "1. 2 .3" with "." gives [1, 2, 3].
	 */
	public static int[] splitAndConvert(String text, String delims) {
		StringTokenizer st = new StringTokenizer(text, delims);
		int len = st.countTokens();
		int[] tokens = new int[len];
		for (int i = 0; i < len; i++) {
			String tok = st.nextToken().trim();
			tokens[i] = Integer.parseInt(tok);
		}
		return tokens;
	}

	/**
	 * Compares findStr with each single character, so only a one-character findStr can ever match:
	 * "a" in "banana" gives 3.
	 */
	public static int countOccurences(String findStr, String sourceStr) {
		int count = 0;

		for (int i = 0; i < sourceStr.length(); i++) {

			if (sourceStr.substring(i, i + 1).equals(findStr)) {
				count++;
			}
		}

		return count;
	}

	/**
	 * Uses a sliding window of findStrLength, so overlapping matches count: "aa" in "aaa" with
	 * length 2 gives 2. Matches need findStrLength to equal findStr.length().
	 */
	public static int countOccurences(String findStr, String sourceStr, int findStrLength) {
		int count = 0;

		for (int i = 0; i <= sourceStr.length() - findStrLength; i++) {
			if (sourceStr.substring(i, i + findStrLength).equals(findStr)) {
				count++;
			}
		}

		return count;
	}

	/**
	 * Swaps every apostrophe for a backtick and leaves all other characters as they are.
	 */
	public static String removeNonSQLFriendlyChars(String string) {
		return string.replace("'", "`");
	}

	public static String reverseTokens(String fullDesc, String delim) {

		// reverses the order of the tokens in fulldesc using delim as the
		// delimiter.
		// e.g. "industry desc", delim=" " gives "desc industry"

		String reverseFullDesc = "";
		// split drops empty tokens, so repeated delimiters collapse; the elements are rejoined
		// with one delim each.
		String[] els = StringHelper.split(fullDesc, delim);

		String el = "";
		for (int elementIndex = 0; elementIndex < els.length; elementIndex++) {
			el = els[elementIndex];
			// Each element is put in front of what has been built so far, with the delimiter
			// inserted only between elements.
			if (!reverseFullDesc.equals("")) {
				reverseFullDesc = delim + reverseFullDesc;
			}
			reverseFullDesc = el + reverseFullDesc;
		}

		fullDesc = reverseFullDesc;
		return fullDesc.trim();

	}

	/*
	 * This method takes a line of text and extracts token="value" pairs.
	 * Values must be encased in quotation marks.
	 */
	public static Hashtable convertDataLineToHashtable(String addressLine) {

		// Runs a small state machine: mode counts '=' and quote marks. '=' takes the trimmed
		// pending text as the key and sets mode 1, the opening quote sets mode 2, and the closing
		// quote stores the pair and resets. Example: a="1" b="2" gives {a=1, b=2}. A repeated key
		// keeps its last value.
		String chr = "";
		String token = "";
		String value = "";
		String currentText = "";

		int mode = 0;
		Hashtable ht = new Hashtable();

		for (int i = 0; i < addressLine.length(); i++) {
			chr = (addressLine.substring(i, i + 1));
			if (chr.equals("=")) {
				token = currentText.trim();
				value = "";
				currentText = "";
				mode++;
			}
			else if (chr.equals("\"")) {
				mode++;
				if (mode > 2) {
					// The next " we come to is an end of string marker
					value = removeDoubleQuotes(currentText.trim());
					ht.put(token, value);
					token = "";
					value = "";
					currentText = "";
					mode = 0;
				}
			}
			else {
				currentText += chr;
			}
		}

		return ht;
	}

	/**
	 * The token is matched against the upper-cased table, so it must be upper case. The number
	 * starts one character after the token and ends at the next ':'. Example: "X BUILD=42:up" with
	 * "BUILD" gives 42. A missing token, a missing colon, or text that does not parse gives 0.
	 */
	public static int splitBuildNoFromSiteconnectInstruction(String dbHostLookupTable, String token) {
		int specificBuildNo = 0;
		int buildNoPos;
		int buildNoPosEnd;
		String buildNoStr = "";

		// Computed before the presence check; it is used only when the token was found.
		buildNoPos = dbHostLookupTable.toUpperCase().indexOf(token) + token.length() + 1;
		if (dbHostLookupTable.toUpperCase().indexOf(token) > -1) {
			buildNoPosEnd = dbHostLookupTable.toUpperCase().indexOf(":", buildNoPos + 1);
			if (buildNoPosEnd > 0) {
				buildNoStr = (dbHostLookupTable + "       ").toUpperCase().substring(buildNoPos, buildNoPosEnd);

				// isNumber also passes text such as "4.2"; parseInt then throws, and the catch
				// turns that into 0.
				if (isNumber(buildNoStr)) {
					try {
						specificBuildNo = Integer.parseInt(buildNoStr);
					}
					catch (Exception e123) {
						specificBuildNo = 0;
					}
				}
			}
		}

		return specificBuildNo;
	}

	/**
	 * Skips past the token and the value after it, then returns the text after the next ':' up to
	 * the line end. Example: "X BUILD=42:Down now\nY" with "BUILD" gives "Down now". A missing
	 * token or colon, or a read failure, gives "".
	 */
	public static String splitMessageFromSiteconnectInstruction(String dbHostLookupTable, String token) {
		String message = "";
		int buildNoPos;

		buildNoPos = dbHostLookupTable.toUpperCase().indexOf(token) + token.length() + 1;
		if (dbHostLookupTable.toUpperCase().indexOf(token) > -1) {

			buildNoPos = dbHostLookupTable.toUpperCase().indexOf(":", buildNoPos + 1);
			if (buildNoPos > 0) {
				buildNoPos++;

				// Read up to the end of the line
				StringReader sr = new StringReader(dbHostLookupTable.substring(buildNoPos));
				try {
					int c = sr.read();
					while (c != -1) {
						char ch = (char) c;
						if (ch == '\n' || ch == '\r') {
							break;
						}
						else {
							message += ch;
						}
						c = sr.read();
					}
				}
				catch (Exception ee23) {
					message = "";
				}
				finally {
					sr.close();
				}

			}
		}

		return message;
	}

	/**
	 * Unlike the message variant, no colon is searched for: the result runs from one character
	 * after the token to the first CR or LF. Example: "UNTIL=x y\nZ" with "UNTIL" gives "x y".
	 */
	public static String splitDateFromSiteconnectInstruction(String dbHostLookupTable, String token) {
		String message = "";
		int buildNoPos;

		buildNoPos = dbHostLookupTable.toUpperCase().indexOf(token) + token.length() + 1;
		if (dbHostLookupTable.toUpperCase().indexOf(token) > -1) {

			// Read up to the end of the line
			StringReader sr = new StringReader(dbHostLookupTable.substring(buildNoPos));
			try {
				int c = sr.read();
				while (c != -1) {
					char ch = (char) c;
					if (ch == '\n' || ch == '\r') {
						break;
					}
					else {
						message += ch;
					}
					c = sr.read();
				}
			}
			catch (Exception ee23) {
				message = "";
			}
			finally {
				sr.close();
			}
		}

		return message;
	}

	public static String padIpAddress(String ipAddress) {
		String paddedIP = "";
		int ipComponents[] = splitAndConvert(ipAddress, ".");
		DecimalFormat df = new DecimalFormat("000");
		for (int i = 0; i < ipComponents.length; i++) {
			if (!paddedIP.equals("")) {
				paddedIP += ".";
			}
			paddedIP += df.format(ipComponents[i]);
		}
		return paddedIP;
	}

	/**
	 * Search in Main String for pattern Which represents a sub-string
	 * 
	 * @param pattern
	 * @param mainString
	 * @return true if sub-string found else return false
	 */
	public static boolean containSubString(String pattern, String mainString) {
		// The pattern is a regular expression, not literal text, so "a.c" also matches "abc", and
		// an invalid pattern throws PatternSyntaxException.
		Pattern subStrPattern = Pattern.compile(pattern);
		Matcher m = subStrPattern.matcher(mainString);

		if (m.find()) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Search in Main String for pattern Which represents a sub-string
	 * 
	 * @param pattern
	 * @param mainString
	 * @return int representing the index just after the first match in
	 *         Main-String or -1 if sub-String not found
	 */
	public static int endIndexOfSubString(String pattern, String mainString) {
		// Example: pattern "ab" in "xxabyy" gives 4. On a match, the rest of the string is also
		// printed to standard output.
		int index = -1;
		Pattern subStrPattern = Pattern.compile(pattern);
		Matcher m = subStrPattern.matcher(mainString);
		// if we find a match, get the group
		if (m.find()) {
			// we're only looking for one group, so get it
			index = m.end();
			System.out.println(mainString.substring(index));
		}
		return index;
	}

	/**
	 * Search in Main String for pattern Which represents a sub-string
	 * 
	 * @param pattern
	 * @param mainString
	 * @return int representing the start index of the first match in
	 *         Main-String or -1 if sub-String not found
	 */
	public static int startIndexOfSubString(String pattern, String mainString) {
		// Example: pattern "ab" in "xxabyy" gives 2. The text from the match start is printed to
		// standard output.
		int index = -1;
		Pattern subStrPattern = Pattern.compile(pattern);
		Matcher m = subStrPattern.matcher(mainString);
		// if we find a match, get the group
		if (m.find()) {
			// we're only looking for one group, so get it
			index = m.start();
			System.out.println(mainString.substring(index));
		}
		return index;
	}

	/**
	 * Takes the text from the first start pattern up to, but not including, the next end pattern
	 * found from that point. It then removes double quotes and, if asked, every phrase. Example:
	 * start "href", end " ", phrase "href=" on 'a href="x" b' gives "x". A missing start gives
	 * null, and a missing end makes substring throw, which is caught and also gives null.
	 */
	public static String getSection(String content, String sectionStartPattern, String sectionEndPattern,
			String[] phraseToFind, boolean removeFoundPhraseFromFinalString) {
		String foundToken = null;
		int startIdx = 0;
		int endIdxEnd = 0;
		int p = 0;

		startIdx = content.indexOf(sectionStartPattern);
		if (startIdx > -1) {
			try {
				endIdxEnd = content.indexOf(sectionEndPattern, startIdx);
				String URLSection = content.substring(startIdx, endIdxEnd);
				foundToken = removeChar(URLSection, '\"');
				if (removeFoundPhraseFromFinalString) {
					for (p = 0; p < phraseToFind.length; p++) {
						foundToken = StringHelper.replace(foundToken, phraseToFind[p], "");
					}
				}
			}
			catch (Exception ee) {
				ee.printStackTrace();
				foundToken = null;
			}
		}
		return foundToken;
	}

	/**
	 * Uses the same section bounds but has no try block, so a missing end pattern lets
	 * StringIndexOutOfBoundsException reach the caller.
	 */
	public static String getWordContaining(String content, String sectionStartPattern, String sectionEndPattern,
			String[] phraseToFind, boolean removeFoundPhraseFromFinalString) {

		String foundToken = null;
		int startIdx = 0;
		int endIdxEnd = 0;
		int p = 0;

		startIdx = content.indexOf(sectionStartPattern);
		if (startIdx > -1) {
			endIdxEnd = content.indexOf(sectionEndPattern, startIdx);
			String URLSection = content.substring(startIdx, endIdxEnd);
			foundToken = getWordContaining(URLSection, phraseToFind);
			// If no word matched, removeChar keeps the null, and the phrase loop's replace then
			// turns it into "". The result is null or "" depending on
			// removeFoundPhraseFromFinalString.
			foundToken = removeChar(foundToken, '\"');
			if (removeFoundPhraseFromFinalString) {
				for (p = 0; p < phraseToFind.length; p++) {
					foundToken = StringHelper.replace(foundToken, phraseToFind[p], "");
				}
			}
		}

		return foundToken;
	}

	/**
	 * Matching is case-insensitive, but the word is returned in its original case. The first loop
	 * is only a quick check for any match anywhere; '<' and '>' then become spaces so tags split
	 * into words.
	 */
	public static String getWordContaining(String content, String[] partialWordsToFind) {
		int i = 0;
		int w = 0;
		String[] words = null;
		if (content == null) {
			return null;
		}
		String foundWord = null;
		boolean containsAnyPartial = false;
		for (i = 0; i < partialWordsToFind.length; i++) {
			String partialWord = partialWordsToFind[i];

			if (content.toLowerCase().indexOf(partialWord.toLowerCase()) > -1) {
				containsAnyPartial = true;
				break;
			}
		}

		if (containsAnyPartial) {

			words = split(replace(replace(content, ">", " "), "<", " "), " ");
			for (w = 0; w < words.length; w++) {
				// Loop through each word
				String word = words[w];
				// The break leaves only the inner loop, so later words overwrite earlier ones and
				// the last matching word wins: ".jpg" in "a.jpg b.jpg" gives "b.jpg".
				for (i = 0; i < partialWordsToFind.length; i++) {
					String partialWord = partialWordsToFind[i];
					if (word.toLowerCase().indexOf(partialWord.toLowerCase()) > -1) {
						foundWord = words[w];
						break;
					}
				}
			}

		}
		return foundWord;
	}

	/**
	 * While a '(' comes before the first ')', text up to that ')' is discarded and the rest is
	 * checked again. Example: "(a)b)" gives true.
	 */
	public static boolean isStringContainUnmatchedRightBrackets(String str) {
		boolean result = false;

		int i = str.indexOf("(");

		int j = str.indexOf(")");

		// An unmatched '(' never makes the result true: "((a)" drops everything up to the ')',
		// leaving "", which gives false. Recursion depth grows with the number of bracket pairs.
		if (i > -1 && j > -1 && i < j) {
			str = str.substring(j + 1, str.length());
			return isStringContainUnmatchedRightBrackets(str);
		}
		else if (j > -1) {
			return true;
		}
		else {
			return result;
		}

	}

	// Returns the index of where the end number of the string starts.
	// (index of the first char).
	// 1st example "124"
	// returns 0
	// 2nd example "124abc"
	// returns -1.
	// 3rd example "124abc456"
	// returns 6.
	public static int stringEndNumberStartPos(String str) {
		int pos = -1;

		if (str == null || str.length() == 0) {
			return pos;
		}

		int i = 0;
		// isNumber also accepts '.', '-' and ',', so those count as part of the trailing number:
		// "abc1.5" gives 3.
		for (i = str.length() - 1; i > -1; i--) {
			if (isNumber(Character.toString(str.charAt(i)))) {
				pos = i;
			}
			else {
				break;
			}
		}
		return pos;
	}

	/**
	 * Splits on whitespace, capitalises the first letter of each word and lowercases the rest,
	 * then joins the words with single spaces: "jOHN  smith" gives "John Smith". A null name fails
	 * in the Scanner constructor and is logged, then returned as null; the failing close on the
	 * null scanner is swallowed.
	 */
	public static String getProperName(String name) {
		String properName = "";
		Scanner in = null;
		try {
			in = new Scanner(name);

			while (in.hasNext()) {
				String inputWord = in.next();
				String firstLetter = inputWord.substring(0, 1);
				String remainder = inputWord.substring(1);
				String capitalised = firstLetter.toUpperCase() + remainder.toLowerCase();
				if (!properName.equals("")) {
					properName += " ";
				}
				properName += capitalised;
			}
		}
		catch (Exception ee) {
			ExceptionManager.writeToErrorLog(ee);
			ee.printStackTrace();
			properName = name;
		}
		finally {
			try {
				in.close();
			}
			catch (Exception ee) {
			}
		}
		return properName;
	}

	public static String getNumbersOnly(String code) {
		return getNumbersOnly(code, false);
	}

	/**
	 * isNumber rejects a lone "." or "-" but accepts ",", so commas are kept. Example: "a1,2.3-"
	 * gives "1,23", or "1,2.3" with includeDot.
	 */
	public static String getNumbersOnly(String code, boolean includeDot) {
		String codeNumbersOnly = "";
		for (int i = 0; i < code.length(); i++) {
			char c = code.charAt(i);
			if (StringHelper.isNumber(c + "")) {
				codeNumbersOnly += c;
			}
			if (includeDot) {
				if (c == '.') {
					codeNumbersOnly += c;
				}
			}
		}
		return codeNumbersOnly;
	}

	/**
	 * Works on text such as "k=a,b,c&x=1". Removing "b" first checks for an exact "k=b" pair
	 * before '&' or the end, which is absent here. It then finds the whole list item "b", cuts it
	 * up to the next ',' giving "k=a,,c&x=1", and the tidy-up gives "k=a,c&x=1". On exception, the
	 * string edited so far is returned.
	 */
	public static String removeQueryStringValue(String queryString, String queryStringKey, String queryStringValue) {

		String newQueryString = queryString;

		try {
			if (queryString.indexOf(queryStringKey + "=" + queryStringValue + ",") == -1) {
				// When the value is the key's only or last value, as in "k=b&x=1", the whole "k=b"
				// pair is removed by a regex with the key and value quoted as literals.
				newQueryString = queryString.replaceAll(Pattern.quote(queryStringKey + "=" + queryStringValue) + "(?=&|$)", "");
			}

			int startIdx = newQueryString.indexOf(queryStringKey);
			if (startIdx > -1) {

				int endIdx = newQueryString.indexOf("&", startIdx);
				if (endIdx == -1) {
					endIdx = newQueryString.length();
				}

				int foundIdx = newQueryString.indexOf(queryStringValue, startIdx + queryStringKey.length() + 1);
				// Skips matches that are only part of a longer value, so removing "b" from
				// "k=ab,b" skips "ab" and removes the second item.
				while (foundIdx > -1 && foundIdx < endIdx
						&& !isWholeQueryStringValue(newQueryString, foundIdx, queryStringValue.length())) {
					foundIdx = newQueryString.indexOf(queryStringValue, foundIdx + 1);
				}

				// Ensure the foundIdx is not beyond the end of the key section
				if (foundIdx > -1 && foundIdx < endIdx) {

					int endTagIdx = newQueryString.indexOf(",", foundIdx);
					int endTagIdx1 = newQueryString.indexOf("&", foundIdx);

					// The item ends at whichever of ',' or '&' comes first, or at the end of the
					// string when neither follows.
					if (endTagIdx == -1 || (endTagIdx1 > -1 && endTagIdx1 < endTagIdx)) {
						endTagIdx = endTagIdx1;
					}

					if (endTagIdx == -1) {
						endTagIdx = newQueryString.length();
					}

					newQueryString = newQueryString.substring(0, foundIdx) + newQueryString.substring(endTagIdx);

					// Removing an item leaves doubled or stray separators next to '=' and '&', and
					// these replacements collapse them.
					newQueryString = newQueryString.replace(",,", ",");
					newQueryString = newQueryString.replace(",=", "=");
					newQueryString = newQueryString.replace("=,", "=");
					newQueryString = newQueryString.replace(",&", "&");
					newQueryString = newQueryString.replace("&&", "&");
				}

			}

			// Cuts a trailing separator left after removing the last item or pair: "k=a,c" without
			// "c" becomes "k=a," and then "k=a".
			if (newQueryString.endsWith("&")) {
				newQueryString = newQueryString.substring(0, newQueryString.length() - 1);
			}

			if (newQueryString.endsWith(",")) {
				newQueryString = newQueryString.substring(0, newQueryString.length() - 1);
			}
		}
		catch (Exception ee) {
			ee.printStackTrace();
		}

		return newQueryString;
	}

	/**
	 * True only when the candidate is a complete list item: preceded by '=' or ',' and followed by
	 * ',', '&' or the end. idx is at least 1 here because the caller starts its search after the
	 * key and one more character.
	 */
	private static boolean isWholeQueryStringValue(String s, int idx, int len) {
		char before = s.charAt(idx - 1);
		int after = idx + len;
		return (before == '=' || before == ',')
				&& (after == s.length() || s.charAt(after) == ',' || s.charAt(after) == '&');
	}

	/**
	 * Cuts from the key through the next '&' inclusive, or to the end: removing "k" from
	 * "a=1&k=2&b=3" gives "a=1&b=3", and from "a=1&k=2" gives "a=1&", which is then trimmed to
	 * "a=1".
	 */
	public static String removeQueryStringKey(String queryString, String queryStringKey) {

		String newQueryString = queryString;

		try {
			int startIdx = newQueryString.indexOf(queryStringKey);
			if (startIdx > -1) {

				int endIdx = newQueryString.indexOf("&", startIdx) + 1;

				if (endIdx <= 0) {
					endIdx = newQueryString.length();
				}

				newQueryString = newQueryString.substring(0, startIdx) + newQueryString.substring(endIdx);

				newQueryString = newQueryString.replace(",,", ",");
				newQueryString = newQueryString.replace(",=", "=");
				newQueryString = newQueryString.replace("=,", "=");
				newQueryString = newQueryString.replace(",&", "&");
				newQueryString = newQueryString.replace("&&", "&");

			}

			if (newQueryString.endsWith("&")) {
				newQueryString = newQueryString.substring(0, newQueryString.length() - 1);
			}

			if (newQueryString.endsWith(",")) {
				newQueryString = newQueryString.substring(0, newQueryString.length() - 1);
			}
		}
		catch (Exception ee) {
			ee.printStackTrace();
		}

		return newQueryString;
	}

	public static String getSqlCompatibleString(String source) {
		// A double quote becomes two &#39; entities, and each of the other quote characters
		// becomes one.
		return source.replace("\"", "&#39;&#39;").replace("'", "&#39;").replace("`", "&#39;")
				.replace("\u00b4", "&#39;");
	}

	/**
	 * Both strings keep only letters, digits and spaces, lowercased, and each source word only has
	 * to appear as a substring of the destination, so "car" matches "scarf". With plurals allowed,
	 * "red cars" against "a red car" passes after trying "car". Null input throws inside
	 * removeNonChars and is logged, giving false.
	 */
	public static boolean containsSameWords(String source, String destination, boolean allowPlurals) {

		// Assume true until we prove otherwise.
		try {
			source = StringHelper.removeNonChars(source, false, false).toLowerCase();
			destination = StringHelper.removeNonChars(destination, false, false).toLowerCase();

			String[] sourceWords = source.split(" ");

			for (String sourceWord : sourceWords) {
				if (!destination.contains(sourceWord)) {
					if (!allowPlurals) {
						return false;
					}
					else {
						if (sourceWord.endsWith("s")) {
							sourceWord = sourceWord.substring(0, sourceWord.length() - 1);
						}
						else {
							sourceWord += "s";
						}
						if (!destination.contains(sourceWord)) {
							return false;
						}
					}
				}
			}
		}
		catch (Exception ee) {
			ExceptionManager.writeToErrorLog(ee);
			return false;
		}

		return true;
	}

	public static void copyToClipboard(String content) {
		copyToClipboard(content, null);
	}

	/**
	 * Makes up to three attempts with a 50 ms pause after each, including a successful one. Only
	 * the third failure is logged. When no owner is given, the selection object serves as its own
	 * owner.
	 */
	public static void copyToClipboard(String content, ClipboardOwner owner) {
		boolean success = false;
		int count = 0;
		while (!success) {
			count++;
			try {
				StringSelection stsel = new StringSelection(content);
				Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				if (owner == null) {
					owner = stsel;
				}
				clipboard.setContents(stsel, owner);
				success = true;
			}
			catch (Exception ee) {
				if (count == 3) {
					ExceptionManager.writeToErrorLog(ee);
				}
				success = false;
			}
			try {
				Thread.sleep(50);
			}
			catch (Exception e) {
			}
			if (count == 3) {
				break;
			}
		}
	}

	/**
	 * Returns an empty string ("") rather than null if the parameter value is
	 * null. Otherwise the passed in value is returned
	 * 
	 * @param value
	 *            - The string to be checked
	 * @return "" if <var>value</var> is null. <var>value</var> otherwise
	 */
	public static String getValueUsingEmptyStringIfNull(String value) {
		return (value == null) ? "" : value;
	}

	/**
	 * True only for one or more characters, all digits or commas: "1,2,3" and ",," pass, while "1,
	 * 2", empty and null fail.
	 */
	public static boolean isStringIDCSV(String idCSV) {

		idCSV = (idCSV == null) ? "" : idCSV;

		return idCSV.matches("[,0-9]+");
	}

}
