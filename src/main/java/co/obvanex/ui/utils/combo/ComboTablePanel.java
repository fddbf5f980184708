package co.obvanex.ui.utils.combo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * A combo box whose list is a table: each row holds the value in its first column and what is
 * shown for it in the second. The field shows the chosen row; choosing a row fires the property
 * "value".
 */
public class ComboTablePanel extends JPanel {

	private static final long serialVersionUID = 8364512975521760834L;

	public static final String PROPERTY_VALUE = "value";

	public JTextField input = new JTextField();
	public JButton comboBtn = new JButton("\u25BC");

	Vector rows;
	Object value = null;
	JTable table;
	JPopupMenu popup = new JPopupMenu();

	/**
	 * @param rows Vectors of (value, display text, ...)
	 * @param columnHeadings headings of the list columns
	 * @param renderer renders the list cells; null for the table's own renderer
	 * @param visibleRows number of rows the list shows before it scrolls
	 */
	public ComboTablePanel(Vector rows, String[] columnHeadings, TableCellRenderer renderer, int visibleRows) {
		super(new BorderLayout());
		this.rows = rows;
		Vector headings = new Vector();
		for (String heading : columnHeadings)
			headings.add(heading);
		table = new JTable(new DefaultTableModel(rows, headings) {
			private static final long serialVersionUID = 1L;

			public boolean isCellEditable(int row, int column) {
				return false;
			}
		});
		if (renderer != null)
			table.setDefaultRenderer(Object.class, renderer);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int row = table.rowAtPoint(e.getPoint());
				if (row >= 0) {
					popup.setVisible(false);
					setValue(((Vector) ComboTablePanel.this.rows.get(row)).get(0));
				}
			}
		});
		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setPreferredSize(new Dimension(250, table.getRowHeight() * (visibleRows + 1) + 4));
		popup.add(scrollPane);

		input.setEditable(false);
		comboBtn.setMargin(new java.awt.Insets(0, 2, 0, 2));
		comboBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				popup.setPreferredSize(new Dimension(Math.max(getWidth(), 250), popup.getComponent(0).getPreferredSize().height + 4));
				popup.show(ComboTablePanel.this, 0, getHeight());
			}
		});
		add(input, BorderLayout.CENTER);
		add(comboBtn, BorderLayout.EAST);
	}

	/**
	 * Selects the row whose first column equals value and shows its text. A value no row holds is
	 * shown as it is.
	 */
	public void setValue(Object value) {
		Object oldValue = this.value;
		this.value = value;
		String text = value == null ? "" : value.toString();
		for (int row = 0; row < rows.size(); row++) {
			Vector r = (Vector) rows.get(row);
			if (r.size() > 1 && r.get(0) != null && r.get(0).equals(value)) {
				text = r.get(1) == null ? "" : r.get(1).toString();
				table.getSelectionModel().setSelectionInterval(row, row);
			}
		}
		input.setText(text);
		firePropertyChange(PROPERTY_VALUE, oldValue, value);
	}

	public void setBackground(java.awt.Color bg) {
		super.setBackground(bg);
		if (input != null)
			input.setBackground(bg);
	}

}
