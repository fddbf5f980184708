/*
 * Field editor for a number column: each constructor hands EditElement the TYPE_NUMBER code, the
 * column width and no combo data.
 */
package co.obvanex.model.datanavigation;

import co.obvanex.persistence.PersistenceObject;

public class EditElementNumber extends EditElement {
	
	/**
	 * Without explicit values there is no default value, and the pattern is ######### (nine #
	 * characters).
	 */
	public EditElementNumber(PersistenceObject po, String columnName, int columnSize) throws Exception {
		super(po, columnName, TYPE_NUMBER, columnSize, null, "#########", null, null, null);
	}
	
	public EditElementNumber(PersistenceObject po, String columnName, int columnSize, Object defaultValue, String defaultPattern) throws Exception {
		super(po, columnName, TYPE_NUMBER, columnSize, defaultValue, defaultPattern, null, null, null);
	}
		
	public EditElementNumber(PersistenceObject po, String columnName, int columnSize, Object defaultValue, String defaultPattern, String fieldLabel) throws Exception {
		super(po, columnName, TYPE_NUMBER, columnSize, defaultValue, defaultPattern, null, null, fieldLabel);
	}

}
