/*
 * Field editor for a plain text column: each constructor passes TYPE_STRING to EditElement with no
 * pattern or combo data.
 */
package co.obvanex.model.datanavigation;

import co.obvanex.persistence.PersistenceObject;

public class EditElementString extends EditElement {
	
	public EditElementString(PersistenceObject po, String columnName, int columnSize) throws Exception {
		super(po, columnName, TYPE_STRING, columnSize, null, null, null, null, null);
	}

	/**
	 * Giving only a default value leaves the width at 0.
	 */
	public EditElementString(PersistenceObject po, String columnName, String defaultValue) throws Exception {
		super(po, columnName, TYPE_STRING, 0, defaultValue, null, null, null, null);
	}

	public EditElementString(PersistenceObject po, String columnName, int columnSize, String defaultValue, String fieldLabel) throws Exception {
		super(po, columnName, TYPE_STRING, columnSize, defaultValue, null, null, null, fieldLabel);
	}	
	
}
