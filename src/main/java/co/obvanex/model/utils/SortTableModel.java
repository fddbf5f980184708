package co.obvanex.model.utils;

import javax.swing.table.TableModel;

/**
 * SortTableModel.
 */
public interface SortTableModel extends TableModel {
	
	/**
	 * isSortable.
	 * 
	 * @return a boolean indicating whether or not a column of data can be sorted.
	 */
	boolean isSortable(int columnIndex);
	
	/**
	 * sortColumn.
	 * 
	 * Initiates a sort based on a chosen column and sort direction.
	 * 
	 * @param index	- column sort criteria, zero-based
	 * @param ascending 	- set to true to sort in ascending order based on the sort criteria, otherwise false
	 */
	void sortColumn(int index, boolean ascending);
	
}	// end of SortTableModel
