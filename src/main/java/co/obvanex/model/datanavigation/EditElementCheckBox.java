/*
 * Check box edit field that every constructor marks as excluded from save, so Edit neither writes
 * its column nor lists it as changed. The constructor without a width uses 0, and those without a
 * label pass null.
 */
package co.obvanex.model.datanavigation;

import co.obvanex.persistence.PersistenceObject;

/**
 * A check box field, excluded from save.
 */
public class EditElementCheckBox extends EditElement {
	
	//CONSTRUCTOR
	public EditElementCheckBox(PersistenceObject persistenceObject, String columnName, int width, String initialValue) throws Exception {
		super(persistenceObject, columnName, TYPE_CHECK_BOX, width, initialValue, null, null, null, null);
		
		this.setExcludeFromSave(true);
	}
	
	public EditElementCheckBox(PersistenceObject persistenceObject, String columnName, String initialValue) throws Exception {
		super(persistenceObject, columnName, TYPE_CHECK_BOX, 0, initialValue, null, null, null, null);
		
		this.setExcludeFromSave(true);
	}

	public EditElementCheckBox(PersistenceObject persistenceObject, String columnName, int width, String initialValue, String labelText) throws Exception {
		super(persistenceObject, columnName, TYPE_CHECK_BOX, width, initialValue, null, null, null, labelText);
		
		this.setExcludeFromSave(true);
	}
}
