/*
 * Search field for a date column: it sets type TYPE_DATE, width 0 and exact matching, and passes
 * no combo data. The shorter constructors fill in an initial value from
 * PersistenceManager.getTime(), the pattern dd/MM/yyyy and no label. CriteriaElement quotes the
 * value as a literal, and match types play no part for dates.
 */
package co.obvanex.model.datanavigation;

import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.PersistenceObject;

/**
 * A date field
 */
public class CriteriaElementDate extends CriteriaElement {
	
	public CriteriaElementDate(PersistenceObject persistenceObject, String columnName, String operator) throws Exception {
		this(persistenceObject, columnName, operator, PersistenceManager.getTime(), "dd/MM/yyyy");
	}
	
	public CriteriaElementDate(PersistenceObject persistenceObject, String columnName, String operator, Object initialValue) throws Exception {
		this(persistenceObject, columnName, operator, initialValue, "dd/MM/yyyy");
	}

	public CriteriaElementDate(PersistenceObject persistenceObject, String columnName, String operator, Object initialValue, String pattern) throws Exception {
		this(persistenceObject, columnName, operator, initialValue, pattern, null);
	}
	
	public CriteriaElementDate(PersistenceObject persistenceObject, String columnName, String operator, Object initialValue, String pattern, String labelText) throws Exception {
		super(persistenceObject, columnName, TYPE_DATE, operator, 0, initialValue, MATCH_TYPE_EXACT_MATCH, pattern, null, null, labelText);
	}
}
