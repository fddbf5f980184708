/*
 * Search field for a numeric column, with type TYPE_NUMBER and exact matching. The shortest
 * constructor uses no initial value, the pattern ######### and no label, while the others take the
 * value and pattern from the caller. When the SQL is built, values that match the number pattern
 * go in unquoted and anything else is quoted.
 */
package co.obvanex.model.datanavigation;

import co.obvanex.persistence.PersistenceObject;

/**
 * A text field for numbers that uses <b>#########</b> as the default format.
 */
public class CriteriaElementNumber extends CriteriaElement {
	
	public CriteriaElementNumber(PersistenceObject persistenceObject, String columnName, String operator, int width) throws Exception {
		super(persistenceObject, columnName, TYPE_NUMBER, operator, width, null, MATCH_TYPE_EXACT_MATCH, "#########", null, null, null);
	}
	
	public CriteriaElementNumber(PersistenceObject persistenceObject, String columnName, String operator, int width, Object initialValue, String pattern) throws Exception {
		super(persistenceObject, columnName, TYPE_NUMBER, operator, width, initialValue, MATCH_TYPE_EXACT_MATCH, pattern, null, null, null);
	}

	public CriteriaElementNumber(PersistenceObject persistenceObject, String columnName, String operator, int width, Object initialValue, String pattern, String labelText) 
	throws Exception {
		super(persistenceObject, columnName, TYPE_NUMBER, operator, width, initialValue, MATCH_TYPE_EXACT_MATCH, pattern, null, null, labelText);
	}
}
