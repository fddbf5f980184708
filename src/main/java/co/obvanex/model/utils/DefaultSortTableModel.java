package co.obvanex.model.utils;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

/**
 * A DefaultTableModel whose rows can be sorted by any column. Comparable cells of the same class
 * are compared naturally, anything else by its text; null cells sort first.
 */
@SuppressWarnings({ "serial", "rawtypes", "unchecked" })
public class DefaultSortTableModel extends DefaultTableModel implements SortTableModel {

	public DefaultSortTableModel(Vector data, Vector columnNames) {
		super(data, columnNames);
	}

	public boolean isSortable(int columnIndex) {
		return true;
	}

	public void sortColumn(final int index, final boolean ascending) {
		Collections.sort(getDataVector(), new Comparator() {
			public int compare(Object row1, Object row2) {
				Object value1 = ((Vector) row1).elementAt(index);
				Object value2 = ((Vector) row2).elementAt(index);
				int result;
				if (value1 == null || value2 == null) {
					result = (value1 == null ? 0 : 1) - (value2 == null ? 0 : 1);
				} else if (value1 instanceof Comparable && value1.getClass() == value2.getClass()) {
					result = ((Comparable) value1).compareTo(value2);
				} else {
					result = value1.toString().compareTo(value2.toString());
				}
				return ascending ? result : -result;
			}
		});
		fireTableDataChanged();
	}

}
