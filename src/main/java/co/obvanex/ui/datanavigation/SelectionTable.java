package co.obvanex.ui.datanavigation;

import co.obvanex.model.utils.Pair;

import java.awt.Component;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * A read-only table of query rows with a one-row footer table that holds the column totals. The
 * report writers read the rows, the renderers' text and the footer. Column renderers and footer
 * averages are named by the query's column names (or "$colnum" plus a 0-based column number) and
 * may be set before the table is populated.
 */
public class SelectionTable extends JTable {

	private static final long serialVersionUID = 4216533179440582361L;

	/** whole numbers, right aligned */
	public static final int RENDERER_INTEGER = 0;
	/** two decimal places, right aligned */
	public static final int RENDERER_FLOAT = 1;

	public static final String COLUMN_NUMBER_PREFIX = "$colnum";

	boolean showTotalRow = false;
	Vector columnNames = new Vector();
	Hashtable<String, Integer> columnRenderers = new Hashtable<String, Integer>();
	// column name -> Boolean (include zero values in the average) or Pair (ratio of two column totals)
	Hashtable<String, Object> footerAverages = new Hashtable<String, Object>();

	TableCellRenderer defaultRenderer = new DefaultSelectionTableCellRenderer(-1);

	JTable footerTable = new JTable(new DefaultTableModel()) {
		// the footer shows its totals through the data table's renderers
		public TableCellRenderer getCellRenderer(int row, int column) {
			return SelectionTable.this.getCellRenderer(row, column);
		}

		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};

	public SelectionTable() {
		super(new DefaultTableModel());
	}

	public void populateTable(Vector data, Vector columnNames, Vector columnHeadings) {
		populateTable(data, columnNames, columnHeadings, true);
	}

	/**
	 * Fills the table with the rows, headed by columnHeadings (a missing heading falls back to the
	 * column name), and recalculates the footer. With sizeColumnsToContent the column widths follow
	 * the longest text of each column, which is what the PDF writer turns into its column widths.
	 */
	public void populateTable(Vector data, Vector columnNames, Vector columnHeadings, boolean sizeColumnsToContent) {
		this.columnNames = columnNames;
		Vector identifiers = new Vector();
		for (int col = 0; col < columnNames.size(); col++) {
			Object heading = (columnHeadings != null && col < columnHeadings.size()) ? columnHeadings.get(col) : null;
			identifiers.add(heading != null ? heading : columnNames.get(col));
		}
		((DefaultTableModel) getModel()).setDataVector(data, identifiers);

		Vector footerRow = new Vector();
		for (int col = 0; col < identifiers.size(); col++)
			footerRow.add(calculateFooterValue(col));
		Vector footerRows = new Vector();
		footerRows.add(footerRow);
		((DefaultTableModel) footerTable.getModel()).setDataVector(footerRows, identifiers);

		applyColumnRenderers();

		if (sizeColumnsToContent) {
			for (int col = 0; col < getColumnCount(); col++) {
				TableColumn column = getColumnModel().getColumn(col);
				JLabel label = new JLabel(String.valueOf(column.getHeaderValue()));
				int width = label.getPreferredSize().width;
				for (int row = 0; row < getRowCount(); row++) {
					Component c = prepareRenderer(getCellRenderer(row, col), row, col);
					width = Math.max(width, c.getPreferredSize().width);
				}
				column.setPreferredWidth(width + 10);
				column.setWidth(width + 10);
			}
		}
	}

	public void setColumnRenderer(String columnName, int rendererType) {
		columnRenderers.put(columnName, rendererType);
		applyColumnRenderers();
	}

	/** The footer shows the average of the column, zero values included. */
	public void setFooterTotalToAverage(String columnName) {
		setFooterTotalToAverage(columnName, true);
	}

	/** The footer shows the average of the column; without includeZeroValues zero values are not counted. */
	public void setFooterTotalToAverage(String columnName, boolean includeZeroValues) {
		footerAverages.put(columnName, includeZeroValues);
	}

	/**
	 * The footer shows the total of the column numbered ratio.get(0) divided by the total of the
	 * column numbered ratio.get(1) (0-based), e.g. a markup from the sales and cost totals.
	 */
	public void setFooterTotalToAverage(String columnName, Pair ratio) {
		footerAverages.put(columnName, ratio);
	}

	public JTable getFooterTable() {
		return footerTable;
	}

	public boolean isShowTotalRow() {
		return showTotalRow;
	}

	public void setShowTotalRow(boolean showTotalRow) {
		this.showTotalRow = showTotalRow;
	}

	public boolean isCellEditable(int row, int column) {
		return false;
	}

	public TableCellRenderer getCellRenderer(int row, int column) {
		TableCellRenderer renderer = getColumnModel().getColumn(column).getCellRenderer();
		return renderer != null ? renderer : defaultRenderer;
	}

	private void applyColumnRenderers() {
		for (String name : columnRenderers.keySet()) {
			int col = getColumnIndex(name);
			if (col >= 0 && col < getColumnCount())
				getColumnModel().getColumn(col).setCellRenderer(new DefaultSelectionTableCellRenderer(columnRenderers.get(name)));
		}
	}

	private int getColumnIndex(String name) {
		if (name.startsWith(COLUMN_NUMBER_PREFIX)) {
			try {
				return Integer.parseInt(name.substring(COLUMN_NUMBER_PREFIX.length()));
			} catch (NumberFormatException e) {
				return -1;
			}
		}
		return columnNames.indexOf(name);
	}

	private Object getFooterAverage(int col) {
		for (String name : footerAverages.keySet())
			if (getColumnIndex(name) == col)
				return footerAverages.get(name);
		return null;
	}

	/**
	 * The sum of a column whose values are all numbers (nulls aside), its average or ratio where one
	 * is set, or null for any other column. Whole-number columns total as a Long.
	 */
	private Object calculateFooterValue(int col) {
		BigDecimal total = new BigDecimal(0);
		int count = 0;
		boolean wholeNumbers = true;
		boolean anyNumber = false;
		Object average = getFooterAverage(col);
		for (int row = 0; row < getRowCount(); row++) {
			Object value = getValueAt(row, col);
			if (value == null)
				continue;
			if (!(value instanceof Number))
				return null;
			anyNumber = true;
			BigDecimal number = toBigDecimal((Number) value);
			wholeNumbers = wholeNumbers && (value instanceof Integer || value instanceof Long
					|| value instanceof Short || value instanceof Byte || value instanceof BigInteger);
			total = total.add(number);
			if (Boolean.FALSE.equals(average) && Math.abs(number.doubleValue()) <= 0.005)
				continue;
			count++;
		}
		if (!anyNumber)
			return null;

		if (average instanceof Pair) {
			BigDecimal dividend = getColumnTotal((Integer) ((Pair) average).get(0));
			BigDecimal divisor = getColumnTotal((Integer) ((Pair) average).get(1));
			if (dividend == null || divisor == null || divisor.signum() == 0)
				return new BigDecimal(0);
			return dividend.divide(divisor, 4, BigDecimal.ROUND_HALF_UP);
		}
		if (average != null)
			return count == 0 ? new BigDecimal(0) : total.divide(new BigDecimal(count), 4, BigDecimal.ROUND_HALF_UP);
		return wholeNumbers ? (Object) new Long(total.longValue()) : total;
	}

	private BigDecimal getColumnTotal(int col) {
		if (col < 0 || col >= getColumnCount())
			return null;
		BigDecimal total = new BigDecimal(0);
		for (int row = 0; row < getRowCount(); row++) {
			Object value = getValueAt(row, col);
			if (value instanceof Number)
				total = total.add(toBigDecimal((Number) value));
		}
		return total;
	}

	private static BigDecimal toBigDecimal(Number number) {
		if (number instanceof BigDecimal)
			return (BigDecimal) number;
		if (number instanceof BigInteger)
			return new BigDecimal((BigInteger) number);
		if (number instanceof Float || number instanceof Double)
			return new BigDecimal(number.toString());
		return new BigDecimal(number.longValue());
	}

	/**
	 * Renders a cell's value as text: numbers right aligned, as whole numbers (RENDERER_INTEGER), with
	 * two decimals (RENDERER_FLOAT) or, for any other type, as whole or two-decimal numbers after the
	 * value's class; dates as dd/MM/yyyy (with the time for timestamps).
	 */
	public static class DefaultSelectionTableCellRenderer extends DefaultTableCellRenderer {

		private static final long serialVersionUID = -7301884164245375806L;

		int rendererType;

		public DefaultSelectionTableCellRenderer(int rendererType) {
			super();
			this.rendererType = rendererType;
		}

		protected void setValue(Object value) {
			setHorizontalAlignment(value instanceof Number ? JLabel.RIGHT : JLabel.LEFT);
			if (value instanceof Number) {
				String pattern = "#,###,##0.00";
				if (rendererType == RENDERER_INTEGER)
					pattern = "#,###,##0";
				else if (rendererType != RENDERER_FLOAT
						&& !(value instanceof Float || value instanceof Double || value instanceof BigDecimal))
					pattern = "0"; // ids, codes and counts of an unformatted column are shown as they are
				super.setValue(new DecimalFormat(pattern).format(value));
			} else if (value instanceof Timestamp) {
				super.setValue(new SimpleDateFormat("dd/MM/yyyy HH:mm").format((Date) value));
			} else if (value instanceof Date) {
				super.setValue(new SimpleDateFormat("dd/MM/yyyy").format((Date) value));
			} else {
				super.setValue(value);
			}
		}
	}
}
