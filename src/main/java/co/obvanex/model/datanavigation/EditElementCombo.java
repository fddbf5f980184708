/*
 * Edit combo field whose column names, when not supplied, are generated as C0, C1 and so on from
 * the first data row. Without an initial value it starts on -1, and getSQLElement returns "" while
 * that value is chosen. addComboRow inserts extra rows at a given position.
 */
package co.obvanex.model.datanavigation;

import co.obvanex.persistence.PersistenceObject;

import java.util.Vector;

/**
 * A combo box with Integer value
 */
public class EditElementCombo extends EditElement {
	

	//CONSTRUCTOR
	public EditElementCombo(PersistenceObject persistenceObject, String columnName, int width, Vector comboData) throws Exception {
		this(persistenceObject, columnName, width, comboData, generateColumnNames(comboData), null, null);
	}
	
	public EditElementCombo(PersistenceObject persistenceObject, String columnName, int width, Vector comboData, Vector comboColumnNames) throws Exception {
		this(persistenceObject, columnName, width, comboData, comboColumnNames, null, null);
	}
	
	public EditElementCombo(PersistenceObject persistenceObject, String columnName, int width, Vector comboData, Vector comboColumnNames, Object initialValue) throws Exception {
		this(persistenceObject, columnName, width, comboData, comboColumnNames, initialValue, null);
	}
	

	public EditElementCombo(PersistenceObject persistenceObject, String columnName, int width, Vector comboData, Vector comboColumnNames, Object initialValue, String labelText) 
			throws Exception {
		
		// A null name vector is replaced with generated names before Element sees it, and a null
		// data vector then gives an empty name list.
		super(persistenceObject, columnName, TYPE_COMBO, width, initialValue, null, comboData, comboColumnNames == null ? generateColumnNames(comboData) : comboColumnNames, labelText);
		
		setComboData(comboData, false);
		if (this.getInitialValue() == null) {
			setInitialValue(new Integer(-1));
			setValue(new Integer(-1));
		}
	}
	
	public void addComboRow(Vector additionalRow, int insertAt) {
		// Vector.insertElementAt accepts indexes 0 to size and throws
		// ArrayIndexOutOfBoundsException beyond that; index 0 puts the row first.
		comboData.insertElementAt(additionalRow, insertAt);
	}
	
	
	public static Vector generateColumnNames(Vector comboData) {
		Vector colNames = new Vector();

		// Null data is accepted here and simply yields no names.
		if (comboData != null) {
			if (comboData.size() == 0) {
				return colNames;
			}
			
			Vector firstRow = (Vector) comboData.get(0);
			for (int i = 0; i < firstRow.size(); i++) {
				colNames.add("C" + i);
			}
		}
		
		return colNames;
	}

	
	@Override
	public String getSQLElement() {
		if (isComboSetToAll()) {
			return "";
		}
		else {
			return super.getSQLElement();
		}
	}
	
	private boolean isComboSetToAll() {
		if (getType() == TYPE_COMBO) {
			if (("" + getValue()).equals("-1")) {
				return true; // special case if value = -1 then return ""
			}
		}
		
		return false;
	}

}
