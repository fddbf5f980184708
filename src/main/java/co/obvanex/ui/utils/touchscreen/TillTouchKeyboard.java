/*
 * Builds the till's modal touch-screen dialogs: a yes/no signature check and a picker for which
 * site supplies stock and how much. Each getPopup method resets its result fields, wires buttons
 * that write those fields and hide the dialog, and returns the dialog without showing it. The
 * caller shows it, which blocks because it is modal, and once it is hidden reads the answer
 * through the matching getter. The results are held on this object, so the next popup call of the
 * same kind overwrites them.
 */
package co.obvanex.ui.utils.touchscreen;

import co.obvanex.persistence.PersistenceManager;
import co.obvanex.ui.utils.StandardButton;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

/**
 * The till's touch screen pop-ups. Each getPopup method builds a modal dialog; once the caller has
 * shown it and it is closed, the choice is read back from this object.
 */
public class TillTouchKeyboard {

	/**
	 * Fixed by the constructor; when true, buttons get a 120x60 preferred size and the allocation
	 * table gets 40-pixel rows.
	 */
	boolean touchScreen;

	/**
	 * Results shared between the button listeners and the getters; they are only meaningful after
	 * the dialog that sets them has been closed.
	 */
	boolean signValid = false;
	int selectedStockAllocSite = 0;
	float selectedStockAllocQty = 0;

	/**
	 * @param touchScreen buttons are sized for fingers
	 */
	public TillTouchKeyboard(PersistenceManager pm, boolean touchScreen) {
		this.touchScreen = touchScreen;
	}

	/**
	 * Off a touch screen the button keeps the StandardButton default size.
	 */
	private StandardButton button(String text) {
		StandardButton button = new StandardButton(text);
		if (touchScreen)
			button.setPreferredSize(new Dimension(120, 60));
		return button;
	}

	/**
	 * Asks whether the customer's signature matches the card; read the answer with isSignValid.
	 */
	public JDialog getPopupIsSignValid(JFrame owner, int width, int height) {
		final JDialog dialog = new JDialog(owner, "Signature", true);
		// Reset before the dialog is shown, so closing it with the window's close box reads as not
		// valid rather than as an earlier answer.
		signValid = false;
		StandardButton yes = button("Yes");
		StandardButton no = button("No");
		yes.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				signValid = true;
				dialog.setVisible(false);
			}
		});
		no.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				signValid = false;
				dialog.setVisible(false);
			}
		});
		JPanel buttons = new JPanel(new FlowLayout());
		buttons.add(yes);
		buttons.add(no);
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.add(new JLabel("Is the signature valid?", SwingConstants.CENTER), BorderLayout.CENTER);
		panel.add(buttons, BorderLayout.SOUTH);
		dialog.setContentPane(panel);
		// The close box only hides the dialog, like the buttons do, so the caller's blocked
		// setVisible call returns.
		dialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		dialog.setSize(width, height);
		dialog.setLocationRelativeTo(owner);
		return dialog;
	}

	public boolean isSignValid() {
		return signValid;
	}

	/**
	 * Lists the sites that can supply the article (rows of StockManager.getStockAvailability:
	 * site_id, site_code, site_name, qty_avail) and takes the site and quantity to allocate, at
	 * most qtyOutstanding. Cancelling leaves site 0 and quantity 0.
	 */
	public JDialog getPopupStockAllocation(JFrame owner, String title, int vendorArticleId, String code, String description,
			final Vector stockAvailRows, int qtyOutstanding, int width, int height) {
		final JDialog dialog = new JDialog(owner, title, true);
		// With these reset, Cancel, the close box, or OK with no row selected all leave site 0 and
		// quantity 0.
		selectedStockAllocSite = 0;
		selectedStockAllocQty = 0;

		Vector headings = new Vector();
		headings.add("Site");
		headings.add("Name");
		headings.add("Available");
		Vector rows = new Vector();
		// Table rows are built in the same order as stockAvailRows, so the selected table row
		// index in the OK listener picks the matching Hashtable.
		for (Object o : stockAvailRows) {
			Hashtable site = (Hashtable) o;
			Vector row = new Vector();
			row.add(site.get("site_code"));
			row.add(site.get("site_name"));
			row.add(site.get("qty_avail"));
			rows.add(row);
		}
		final JTable table = new JTable(new DefaultTableModel(rows, headings) {
			private static final long serialVersionUID = 1L;

			public boolean isCellEditable(int row, int column) {
				return false;
			}
		});
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		if (touchScreen)
			table.setRowHeight(40);
		// The first site is preselected, so OK alone allocates from it.
		if (rows.size() > 0)
			table.setRowSelectionInterval(0, 0);
		// The spinner starts at the outstanding quantity and ranges from 0 up to it; a negative
		// qtyOutstanding such as -3 is clamped to a 0..0 range.
		final JSpinner quantity = new JSpinner(new SpinnerNumberModel(Math.max(qtyOutstanding, 0), 0, Math.max(qtyOutstanding, 0), 1));

		StandardButton ok = button("OK");
		StandardButton cancel = button("Cancel");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int row = table.getSelectedRow();
				if (row >= 0) {
					Hashtable site = (Hashtable) stockAvailRows.get(row);
					selectedStockAllocSite = ((Number) site.get("site_id")).intValue();
					// The quantity is capped at what the site has; for example, a spinner value of
					// 10 with qty_avail 6 gives 6.
					selectedStockAllocQty = Math.min(((Number) quantity.getValue()).floatValue(), ((Number) site.get("qty_avail")).floatValue());
				}
				dialog.setVisible(false);
			}
		});
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.setVisible(false);
			}
		});

		JPanel top = new JPanel(new GridLayout(2, 1));
		top.add(new JLabel(code + "  " + description));
		top.add(new JLabel(qtyOutstanding + " still to allocate"));
		JPanel bottom = new JPanel(new FlowLayout());
		bottom.add(new JLabel("Quantity"));
		bottom.add(quantity);
		bottom.add(ok);
		bottom.add(cancel);
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.add(top, BorderLayout.NORTH);
		panel.add(new JScrollPane(table), BorderLayout.CENTER);
		panel.add(bottom, BorderLayout.SOUTH);
		dialog.setContentPane(panel);
		dialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		dialog.setSize(width, height);
		dialog.setLocationRelativeTo(owner);
		return dialog;
	}

	public int getSelectedStockAllocSite() {
		return selectedStockAllocSite;
	}

	public float getSelectedStockAllocQty() {
		return selectedStockAllocQty;
	}

}
