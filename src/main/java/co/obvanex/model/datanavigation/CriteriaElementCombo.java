/*
 * Search combo field whose list gains a leading " [ All ]" row with value -1, and while that row
 * is chosen the field adds no condition. Column names default to C0, C1 and so on, one per column
 * of the first data row. Without an initial value, the field starts on -1.
 */
package co.obvanex.model.datanavigation;

import co.obvanex.persistence.PersistenceObject;

import java.util.Vector;

/**
 * A combo box with Integer value
 */
public class CriteriaElementCombo extends CriteriaElement {
	
	//CONSTRUCTORS
	public CriteriaElementCombo(PersistenceObject persistenceObject, String columnName, String operator, int width, Vector comboData) throws Exception {
		this(persistenceObject, columnName, operator, width, comboData, generateColumnNames(comboData), null, null);
	}
	
	public CriteriaElementCombo(PersistenceObject persistenceObject, String columnName, String operator, int width, Vector comboData, Vector comboColumnNames) throws Exception {
		this(persistenceObject, columnName, operator, width, comboData, comboColumnNames, null, null);
	}
	
	public CriteriaElementCombo(PersistenceObject persistenceObject, String columnName, String operator, int width, Vector comboData, Vector comboColumnNames, Object initialValue) throws Exception {
		this(persistenceObject, columnName, operator, width, comboData, comboColumnNames, initialValue, null);
	}
	
	public CriteriaElementCombo(PersistenceObject persistenceObject, String columnName, String operator, int width, Vector comboData, Vector comboColumnNames, Object initialValue,
							String labelText) throws Exception {

		super(persistenceObject, columnName, TYPE_COMBO, operator, width, initialValue, MATCH_TYPE_EXACT_MATCH, null, comboData, comboColumnNames, labelText);
		
		// Copying first keeps the caller's vector free of the All row; the row vectors inside are
		// shared, not copied.
		this.comboData = new Vector(comboData);
		Vector allRow = new Vector();
		allRow.add(new Integer(-1));
		allRow.add(" [ All ]");
		this.comboData.insertElementAt(allRow,0);

		// Setting -1 as both the initial and the current value makes the field open on All.
		if (this.getInitialValue() == null) {
			setInitialValue(new Integer(-1));
			setValue(new Integer(-1));
		}
	}
	
	
	public static Vector generateColumnNames(Vector comboData) {
		Vector colNames = new Vector();

		// comboData must be non-null since size is called; an empty vector gives no names, and a
		// two-column first row gives C0 and C1.
		if (comboData.size() == 0) {
			return colNames;
		}
		
		Vector firstRow = (Vector) comboData.get(0);
		for (int i = 0; i < firstRow.size(); i++) {
			colNames.add("C" + i);
		}
		
		return colNames;
	}

	
	@Override
	public String getSQLElement() {
		// Returning "" makes the where clause built by Criteria skip this field, but
		// getSQLElementValue is not overridden, so procedure parameters still receive -1.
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
