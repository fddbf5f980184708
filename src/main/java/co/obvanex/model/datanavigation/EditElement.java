/*
 * Abstract base for edit fields that forwards every construction argument to Element; Edit saves
 * its subclasses unless they are excluded from save.
 */
package co.obvanex.model.datanavigation;

import co.obvanex.persistence.PersistenceObject;

import java.util.Vector;

public abstract class EditElement extends Element {

	//CONSTRUCTOR
	public EditElement(PersistenceObject persistenceObject, String columnName, int type, int width, Object initialValue, String pattern, Vector comboData, Vector comboColumnNames, String labelText) 
			throws Exception {
		
		super(persistenceObject, columnName, type, width, initialValue, pattern, comboData, comboColumnNames, labelText);
	}
}
