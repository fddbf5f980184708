/*
 * Field editor for a column with type code TYPE_TEXT_AREA: each constructor passes that code to
 * EditElement with no pattern or combo data, and only the width, default value and label vary.
 */
package co.obvanex.model.datanavigation;

import co.obvanex.persistence.PersistenceObject;

public class EditElementTextArea extends EditElement {

	public EditElementTextArea(PersistenceObject po, String columnName, int columnSize) throws Exception {
		super(po, columnName, TYPE_TEXT_AREA, columnSize, null, null, null, null, null);
	}

	/**
	 * The width is 0 when only a default value is given.
	 */
	public EditElementTextArea(PersistenceObject po, String columnName, String defaultValue) throws Exception {
		super(po, columnName, TYPE_TEXT_AREA, 0, defaultValue, null, null, null, null);
	}

	public EditElementTextArea(PersistenceObject po, String columnName, int columnSize, String defaultValue, String fieldLabel) throws Exception {
		super(po, columnName, TYPE_TEXT_AREA, columnSize, defaultValue, null, null, null, fieldLabel);
	}	
	
}
