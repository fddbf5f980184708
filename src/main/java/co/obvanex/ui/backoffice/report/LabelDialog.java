package co.obvanex.ui.backoffice.report;

import co.obvanex.model.utils.helpers.ReportsHelper;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.ui.datanavigation.SelectionTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The label printing dialog. parent is the component it was opened from; messages go there once
 * the dialog has been closed. The back office opens it to choose the rows a report, label run or
 * listing covers: it lists the rows of a query (the row's id first) above the job's options, and
 * the rows chosen, or all of them when none is, become a temp_record_list group.
 */
public class LabelDialog extends JDialog {

	private static final long serialVersionUID = 3917412004915235093L;

	public Component parent;
	SelectionTable table = new SelectionTable();
	boolean okPressed = false;

	public LabelDialog(Component parent) {
		super(parent == null ? null : (parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent)));
		this.parent = parent;
	}

	public LabelDialog(Component parent, String title, JPanel options) {
		this(parent);
		setTitle(title);
		setModal(true);
		JButton ok = new JButton("OK");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				okPressed = true;
				setVisible(false);
			}
		});
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		JPanel buttons = new JPanel();
		buttons.add(ok);
		buttons.add(cancel);
		JPanel south = new JPanel(new BorderLayout());
		south.add(options, BorderLayout.CENTER);
		south.add(buttons, BorderLayout.SOUTH);
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.add(new JScrollPane(table), BorderLayout.CENTER);
		panel.add(south, BorderLayout.SOUTH);
		setContentPane(panel);
		setSize(760, 520);
		setLocationRelativeTo(parent);
	}

	/**
	 * Lists the rows of sql, whose first column is the row's id; the column labels head the table.
	 */
	public void list(PersistenceManager pm, String sql) throws SQLException {
		Vector data = new Vector();
		Vector columnNames = new Vector();
		Statement stmt = pm.getConnection().createStatement();
		try {
			ResultSet rs = stmt.executeQuery(sql);
			ResultSetMetaData metaData = rs.getMetaData();
			for (int col = 1; col <= metaData.getColumnCount(); col++)
				columnNames.add(metaData.getColumnLabel(col));
			while (rs.next()) {
				Vector row = new Vector();
				for (int col = 1; col <= metaData.getColumnCount(); col++)
					row.add(rs.getObject(col));
				data.add(row);
			}
		} finally {
			stmt.close();
		}
		table.populateTable(data, columnNames, columnNames);
	}

	public SelectionTable getTable() {
		return table;
	}

	public boolean isOkPressed() {
		return okPressed;
	}

	/**
	 * The id of the first chosen row, or 0 when none is chosen.
	 */
	public int getSelectedId() {
		return table.getSelectedRow() < 0 ? 0 : ((Number) table.getValueAt(table.getSelectedRow(), 0)).intValue();
	}

	/**
	 * Writes the ids of the chosen rows, or of all rows when none is chosen, to temp_record_list;
	 * returns the group id.
	 */
	public int buildInclusionList(PersistenceManager pm) throws SQLException {
		return ReportsHelper.buildTempTableInclusionList(pm, table, table.getSelectedRowCount() == 0, false, false, 0);
	}

}
