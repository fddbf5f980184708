/*
 * Turns one search field's value into SQL for Criteria. getSQLElement yields a condition
 * alias.column operator value, and getSQLElementValue yields only the formatted value used as a
 * procedure parameter. For text fields, matchType picks = or like with % wildcards. Text and date
 * values are quoted with embedded quotes doubled, other values stay bare only if they match the
 * number patterns, and the in operator gets a parenthesised list. An empty value yields "", which
 * Criteria skips.
 */
package co.obvanex.model.datanavigation;

import co.obvanex.persistence.PersistenceObject;

import java.util.Vector;
import java.util.regex.Pattern;

public abstract class CriteriaElement extends Element {
	
	public static final int MATCH_TYPE_EXACT_MATCH = 0;
	public static final int MATCH_TYPE_BEGINS_WITH = 1;
	public static final int MATCH_TYPE_CONTAINS = 2;
	public static final int MATCH_TYPE_EXACT_MATCH_IGNORE_CASE = 3;
	
	/**
	 * NUMBER_REGEX accepts forms such as 42, -3.5 or .5e2; LITERAL_REGEX accepts a quoted string
	 * with its quotes doubled, as in 'it''s'.
	 */
	private static final String NUMBER_REGEX = "[-+]?\\d*\\.?\\d+(?:[eE][-+]?\\d+)?";
	private static final String LITERAL_REGEX = "'(?:[^']|'')*'";
	private static final String ITEM_REGEX = "(?:" + NUMBER_REGEX + "|" + LITERAL_REGEX + ")";
	private static final Pattern NUMBER_PATTERN = Pattern.compile("\\s*" + NUMBER_REGEX + "\\s*");
	private static final Pattern BETWEEN_PATTERN = Pattern.compile("\\s*" + NUMBER_REGEX + "\\s+(?i:and)\\s+" + NUMBER_REGEX + "\\s*");
	private static final Pattern IN_LIST_PATTERN = Pattern.compile("\\s*" + ITEM_REGEX + "(?:\\s*,\\s*" + ITEM_REGEX + ")*\\s*");
	
	private String operator;
	private int matchType;

	
	//CONSTRUCTOR
	public CriteriaElement(PersistenceObject persistenceObject, String columnName, int type, String operator, int width, 
			Object initialValue, int matchType, String pattern, Vector comboData, Vector comboColumnNames, 
			String labelText) throws Exception {
		
		super(persistenceObject, columnName, type, width, initialValue, pattern, comboData, comboColumnNames, labelText);
		this.operator = operator;
		this.matchType = matchType;
	}
	

	@Override
	public String getSQLElement() {
		// A null value concatenates to the text null, so only an empty string value skips the
		// element.
		String value = "" + getValue();
		if (value.equals("")) {
			return "";
		}
		
		if ((getType() == TYPE_STRING) && (!operator.trim().equalsIgnoreCase("between")) 
				&& (!operator.trim().equalsIgnoreCase("in"))) {
			// These assignments replace the stored operator, so later calls and getOperator see =
			// or like; match types outside the four constants keep the given operator.
			if (matchType == MATCH_TYPE_EXACT_MATCH) {
				operator = "=";

			} else if (matchType == MATCH_TYPE_EXACT_MATCH_IGNORE_CASE) {
				operator = "=";
				
			} else if (matchType == MATCH_TYPE_BEGINS_WITH) {
				value = value + "%";
				operator = "like";
				
			} else if (matchType == MATCH_TYPE_CONTAINS) {
				value = "%" + value + "%";
				operator = "like";				
			}
		}
		
		if (operator.trim().equalsIgnoreCase("in")) {
			value = "(" + toSQLValueList(value) +")";
		} else {
			if ((getType() == TYPE_STRING) || (getType() == TYPE_DATE || getType() == TYPE_DATETIME)) {
				value = "'" + value.replace("'", "''") + "'";  
			} else {
				value = toSQLNumber(value);
			}

			// Like and case-insensitive exact matches wrap both sides in UPPER; for example,
			// contains on ab gives UPPER(p.name) like UPPER('%ab%').
			if (operator.trim().equalsIgnoreCase("like") || (getType() == TYPE_STRING
					&& matchType == MATCH_TYPE_EXACT_MATCH_IGNORE_CASE && operator.equals("="))) {
				value = "UPPER(" + value + ")";
			}
		}
		
		String leftSide = getPersistenceObject().getAlias() + "." + getColumnName();
		if (operator.trim().equalsIgnoreCase("like") || (getType() == TYPE_STRING
				&& matchType == MATCH_TYPE_EXACT_MATCH_IGNORE_CASE && operator.equals("="))) {
			leftSide = "UPPER(" + leftSide + ")";
		}

		// After quoting, only a bare value can equal -2, so this applies to number and combo
		// values, not to text or dates.
		if (value.equals("-2")) {
			return leftSide + " is null";
		} else {
			return leftSide + " " + operator + " " + value; 
		}
	}
	
	@Override
	public String getSQLElementValue() {
		String value = "" + getValue();
		if (value.equals("")) {
			return "";
		}
		
		// Wildcards are added as in getSQLElement but the operator is untouched, so UPPER below
		// applies only if the operator is already like, possibly set by an earlier getSQLElement
		// call.
		if ((getType() == TYPE_STRING) && (!operator.trim().equalsIgnoreCase("between")) 
				&& (!operator.trim().equalsIgnoreCase("in"))) {
			if (matchType == MATCH_TYPE_BEGINS_WITH) {
				value = value + "%";
				
			} else if (matchType == MATCH_TYPE_CONTAINS) {
				value = "%" + value + "%";
			}
		}
		
		if (operator.trim().equalsIgnoreCase("in")) {
			value = "(" + toSQLValueList(value) +")";
		} else {
			if (getType() == TYPE_STRING || (getType() == TYPE_DATE || getType() == TYPE_DATETIME)) {
				value = "'" + value.replace("'", "''") + "'";  
			} else {
				value = toSQLNumber(value);
			}

			if (operator.trim().equalsIgnoreCase("like")) {
				value = "UPPER(" + value + ")";
			}
		}
		
		return value; 
	}
	
	private String toSQLNumber(String value) {
		// Under between, only "number and number" stays unquoted; anything else becomes one quoted
		// literal.
		if (NUMBER_PATTERN.matcher(value).matches()
				|| (operator.trim().equalsIgnoreCase("between") && BETWEEN_PATTERN.matcher(value).matches())) {
			return value;
		}
		return "'" + value.replace("'", "''") + "'";
	}
	
	private static String toSQLValueList(String value) {
		// A valid list passes as is; otherwise each comma item is trimmed, numbers are kept and
		// other text is quoted, so a, b's, 3 becomes 'a','b''s',3.
		if (IN_LIST_PATTERN.matcher(value).matches()) {
			return value;
		}
		StringBuilder list = new StringBuilder();
		for (String item : value.split(",", -1)) {
			String trimmed = item.trim();
			if (list.length() > 0) {
				list.append(",");
			}
			if (NUMBER_PATTERN.matcher(trimmed).matches()) {
				list.append(trimmed);
			} else {
				list.append("'").append(trimmed.replace("'", "''")).append("'");
			}
		}
		return list.toString();
	}
	

	public int getMatchType() {
		return matchType;
	}

	public void setMatchType(int matchType) {
		this.matchType = matchType;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}
}
