/*
 * Static string utilities that work only on their arguments and share no state. They cover a
 * character-based number check, quote stripping and escaping, a quote-aware delimiter split, a
 * tokenizer split, literal replacement and single-character counting.
 */
package co.obvanex.interconnect;

import java.util.StringTokenizer;
import java.util.Vector;

public class StringHelperOld {
	// tests if a string is realy actually a number
	public static boolean isNumber(String s) {
		if (s == null)
			return (false);
		if (s.equals(""))
			return (false);
		if (s.equals("."))
			return (false);
		if (s.equals("-"))
			return (false);

		// Only the character set is checked, not position or count, so "1,234.5" and "1-2" both
		// pass.
		for (int i = 0; i < s.length(); i++) {
			// each character must be a digit, '.', '-' or ','
			if ("0123456789.-,".lastIndexOf(s.substring(i, i + 1)) < 0) {
				return (false);
			}
		}
		return (true);
	}
	
	// removes all single quotes from the given string - stripping them out
	public static String removeSingleQuotes(String string) {
		int quoteLocation = 0;
		if ((quoteLocation = string.indexOf("'", quoteLocation)) != -1) {
			do {
				// The search resumes at the same index because the next character has shifted into
				// it, so "a''b" loses both quotes and gives "ab".
				string = string.substring(0, quoteLocation) + string.substring(quoteLocation + 1);
			} while ((quoteLocation = string.indexOf("'", quoteLocation)) != -1);
		}
		return string;
	}
	
	public static final String CURRENCY_STRING_EURO = "[EUR]";
	
	public static Object[] convertCommaSeperatedListToVector(String commaSeperatedList) {
		return(convertCommaSeperatedListToVector(commaSeperatedList, ","));
	}
	/**
	 * Each single character is compared with delimeter, so only a one-character delimiter can
	 * split. Delimiters inside a quoted run stay in the token and the quote marks are kept, so
	 * "a,'b,c',d" gives a, 'b,c' and d. Tokens are not trimmed. "a,,b" keeps an empty middle
	 * token, while "a," gives only a. An unclosed quote puts the rest of the input into one token.
	 */
	public static Object[] convertCommaSeperatedListToVector(String commaSeperatedList, String delimeter) {
		String token = "";
		Vector<Object> resultVector = new Vector<Object>();
		
		// make sure that quotes dont have a delimeter in the quote
		boolean awaitingCloseSingleQuote = false;
		boolean awaitingCloseDoubleQuote = false;
		
		// no hits
		if (commaSeperatedList == null || commaSeperatedList.trim().equals("")) return(null);
		
		// handle quotes as well ...
		
		
		for (int i = 0; i < commaSeperatedList.length(); i++) {
			String s = commaSeperatedList.substring(i, i + 1);
			if (!awaitingCloseSingleQuote && !awaitingCloseDoubleQuote) {
				if (s.equals("'") || s.equals("\"")) { 
					token += s;
					if (s.equals("'")) { awaitingCloseSingleQuote = true; }
					if (s.equals("\"")) { awaitingCloseDoubleQuote = true; }					
				} else {
					if (s.equals(delimeter)) {
						resultVector.add(token);
						token = "";
					} else {
						token += s;
					}					
				}
			} else {
				token += s;
				if (s.equals("'")) { awaitingCloseSingleQuote = false; }
				if (s.equals("\"")) { awaitingCloseDoubleQuote = false; }
				
			}
			
		}
		
		if (!token.equals("")) {
			resultVector.add(token);
		}
		
		return(resultVector.toArray());
	}


	public static String replace ( String strText, char chFind, String strReplace )
	{
		String result = "";
		int n = strText.length();
		for ( int i = 0; i < n; i++ )
		{
			char ch = strText.charAt( i );
			if ( ch != chFind )
				result += ch;
			else
				result += strReplace; // replace this occurrence
		}
		return result;
	}

	/**
	 * Replaces non-overlapping matches from left to right, so replace("aaa", "aa", "b") gives
	 * "ba".
	 */
	public static String replace ( String strText, String strFind, String strReplace )
	{
		String result = "";
		if ( strFind.length() == 0 ) // nothing to find
			return strText;
		String text = new String( strText );
		while ( true )
		{
			int i = text.indexOf( strFind );
			if ( i == -1 ) // if not found
			{
				result += text; // accumulate rest of the text
				break;
			}
			result += text.substring( 0, i ); // accumulate prefix
			result += strReplace; // replace found occurrence
			text = text.substring( i + strFind.length() ); // advance beyond found occurrence
		}
		return result;
	}

	// a simple split
	public static String[] split(String text, String delims) {
		// delims is a set of single characters and empty tokens are skipped, so split("a,,b", ",")
		// gives a and b.
		StringTokenizer st = new StringTokenizer(text, delims);
		
		int len = st.countTokens();
		
		String[] tokens = new String[len];
		for (int i = 0; i < len; i++) {
			
			tokens[i] = st.nextToken();
		}
		
		return tokens;
	}
	
	
	/**
	 * Compares one character at a time, so a findStr longer than one character always counts 0.
	 */
	public static int countOccurences(String findStr, String sourceStr) {
		int count = 0;
		for (int i = 0; i < sourceStr.length(); i++) {
			if (sourceStr.substring(i, i + 1).equals(findStr)) count++;
		}
		return(count);
	}
	

	
	public static String removeNonSQLFriendlyChars(String string) {
		String retString = string;
		retString = retString.replace("'", "`");
		
		return(retString);
	}
	


}
