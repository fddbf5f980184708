/*
 * Search field for a text column with type TYPE_STRING. The two shorter constructors fix exact
 * matching, and the one taking an initial value uses width 0. Only the longest constructor lets
 * the caller choose matchType, which decides whether the condition uses = or like with %
 * wildcards.
 */
package co.obvanex.model.datanavigation;

import co.obvanex.persistence.PersistenceObject;

/**
 * A text field for strings creating a String Criteria Element that defaults to an exact match.
 */
public class CriteriaElementString extends CriteriaElement {
	
	//CONSTRUCTORS
	public CriteriaElementString(PersistenceObject persistenceObject, String columnName, String operator, int width) throws Exception {
		super(persistenceObject, columnName, TYPE_STRING, operator, width, null, MATCH_TYPE_EXACT_MATCH, null, null, null, null);
	}
	
	public CriteriaElementString(PersistenceObject persistenceObject, String columnName, String operator, String initialValue) throws Exception {
		super(persistenceObject, columnName, TYPE_STRING, operator, 0, initialValue, MATCH_TYPE_EXACT_MATCH, null, null, null, null);
	}

	public CriteriaElementString(PersistenceObject persistenceObject, String columnName, String operator, int width, String initialValue, int matchType, String labelText) 
	throws Exception {
		super(persistenceObject, columnName, TYPE_STRING, operator, width, initialValue, matchType, null, null, null, labelText);
	}
}
