/*
 * Edit field for a date column with type TYPE_DATE and width 0. The shorter constructors supply
 * PersistenceManager.getTime() as the initial value, dd/MM/yyyy as the pattern and no label. It
 * passes no combo data and hands everything else to EditElement.
 */
package co.obvanex.model.datanavigation;

import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.PersistenceObject;

/**
 * A date field
 */
public class EditElementDate extends EditElement {
	
	public EditElementDate(PersistenceObject persistenceObject, String columnName) throws Exception {
		this(persistenceObject, columnName, PersistenceManager.getTime(), "dd/MM/yyyy");
	}
	
	public EditElementDate(PersistenceObject persistenceObject, String columnName, Object initialValue) throws Exception {
		this(persistenceObject, columnName, initialValue, "dd/MM/yyyy");
	}

	public EditElementDate(PersistenceObject persistenceObject, String columnName, Object initialValue, String pattern) throws Exception {
		this(persistenceObject, columnName, initialValue, pattern, null);
	}
	
	public EditElementDate(PersistenceObject persistenceObject, String columnName, Object initialValue, String pattern, String labelText) throws Exception {
		super(persistenceObject, columnName, TYPE_DATE, 0, initialValue, pattern, null, null, labelText);
	}
}
