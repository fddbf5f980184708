/*
 * Shows the rows the caller passes in a modeless dialog: a SelectionTable is filled from data,
 * named by colNames and headed by colHdrs, and sits in a scroll pane above a single Close button.
 */
package co.obvanex.ui.backoffice;

import co.obvanex.persistence.PersistenceManager;
import co.obvanex.ui.datanavigation.SelectionTable;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The outcome of each listing sent to eBay, one row per item.
 */
public class EbayResultsFrame extends JDialog {

	private static final long serialVersionUID = 5412968223490877613L;

	public EbayResultsFrame(JDialog parentWindow, PersistenceManager pm, Vector data, Vector colNames, Vector colHdrs) {
		// false makes the dialog modeless, so the parent window stays usable while the results are
		// open.
		super(parentWindow, "eBay Listing Results", false);
		SelectionTable table = new SelectionTable();
		table.populateTable(data, colNames, colHdrs);
		JButton close = new JButton("Close");
		close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Close only hides the dialog; the title-bar close disposes it, as set below.
				setVisible(false);
			}
		});
		JPanel buttons = new JPanel();
		buttons.add(close);
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.add(new JScrollPane(table), BorderLayout.CENTER);
		panel.add(buttons, BorderLayout.SOUTH);
		setContentPane(panel);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setSize(900, 400);
		// Centred over the parent dialog once the fixed 900 by 400 size is set.
		setLocationRelativeTo(parentWindow);
	}

}
