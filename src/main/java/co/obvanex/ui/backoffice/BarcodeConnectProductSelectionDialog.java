/*
 * Shows the products a Barcode Connect look-up found in a read-only, single-selection table and
 * passes the chosen one to the BlackBox for import. The caller sets the product list and whether a
 * supplier price column appears. Both of these setters rebuild the table on the event thread, even
 * when they are called from another thread. Import hides the dialog and starts
 * BlackBox.importProduct on a new thread with the product's barcode, vendor ref and import string.
 */
package co.obvanex.ui.backoffice;

import co.obvanex.model.utils.BlackBox;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * Lists the products Barcode Connect found and imports the one the user picks.
 */
public class BarcodeConnectProductSelectionDialog extends JDialog {

	private static final long serialVersionUID = -3355091622180963218L;

	BlackBox blackBox;
	ArrayList<BarcodeConnectProductCollection> products = new ArrayList<BarcodeConnectProductCollection>();
	/**
	 * True while the last product list set holds at least one product; setAvailble can override
	 * it.
	 */
	boolean availble = false;
	boolean displaySupplierPrice = false;
	/**
	 * No cell can be edited, so the table only shows rows and selects them.
	 */
	DefaultTableModel tableModel = new DefaultTableModel() {
		private static final long serialVersionUID = 1L;

		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};
	JTable table = new JTable(tableModel);

	public BarcodeConnectProductSelectionDialog(BlackBox blackBox) {
		super();
		initialise(blackBox);
	}

	public BarcodeConnectProductSelectionDialog(JDialog owner, BlackBox blackBox) {
		super(owner);
		initialise(blackBox);
	}

	public BarcodeConnectProductSelectionDialog(JFrame owner, BlackBox blackBox) {
		super(owner);
		initialise(blackBox);
	}

	private void initialise(BlackBox blackBox) {
		this.blackBox = blackBox;
		setTitle("Barcode Connect Results");
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		JButton importButton = new JButton("Import");
		importButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				importSelectedProduct();
			}
		});
		JButton closeButton = new JButton("Close");
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		JPanel buttons = new JPanel();
		buttons.add(importButton);
		buttons.add(closeButton);
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.add(new JScrollPane(table), BorderLayout.CENTER);
		panel.add(buttons, BorderLayout.SOUTH);
		setContentPane(panel);
		setSize(700, 350);
	}

	/**
	 * Imports the selected product on its own thread, with the retail price of its price group
	 * where one was found.
	 */
	private void importSelectedProduct() {
		int row = table.getSelectedRow();
		if (row < 0)
			return;
		// The table's rows follow the products list in order, because refreshTable adds one row
		// per product, so the row index picks the same product.
		final BarcodeConnectProductCollection product = products.get(row);
		final Hashtable<String, Object> overrideValues = new Hashtable<String, Object>();
		// The RRP replaces the imported price only when a price group description was set. Its key
		// is "US:PRICE", rounded half-even to 2 places, e.g. 3.455 becomes 3.46 and 3.445 becomes
		// 3.44.
		if (product.priceGroupCodeDescription != null && product.rrp != null)
			overrideValues.put("us:price".toUpperCase(), product.rrp.setScale(2, BigDecimal.ROUND_HALF_EVEN));
		// The dialog closes before the import starts, so the user cannot press Import again while
		// it runs.
		setVisible(false);
		new Thread(new Runnable() {
			public void run() {
				blackBox.importProduct(product.barcode, product.vendorBlackboxRef, product.importString, overrideValues);
			}
		}).start();
	}

	private void refreshTable() {
		// the look-up runs on its own thread: the table changes on the event thread, not while it paints
		if (!SwingUtilities.isEventDispatchThread()) {
			try {
				// The calling thread waits until the table is rebuilt. Any failure is printed and
				// then ignored, which leaves the old rows in place.
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						refreshTable();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}
		Vector headings = new Vector();
		headings.add("Barcode");
		headings.add("Description");
		// The optional heading must match the optional value added per row below, or the columns
		// shift.
		if (displaySupplierPrice)
			headings.add("Supplier Price");
		headings.add("RRP");
		headings.add("Price Group");
		Vector rows = new Vector();
		for (BarcodeConnectProductCollection product : products) {
			Vector r = new Vector();
			r.add(product.barcode);
			r.add(product.description);
			if (displaySupplierPrice)
				r.add(product.supplierPrice);
			r.add(product.rrp);
			r.add(product.priceGroupCodeDescription);
			rows.add(r);
		}
		tableModel.setDataVector(rows, headings);
		// The first row is selected so Import works without a click. An empty list leaves no
		// selection, and importSelectedProduct then returns at row -1.
		if (rows.size() > 0)
			table.setRowSelectionInterval(0, 0);
	}

	public boolean isAvailble() {
		return availble;
	}

	public void setAvailble(boolean availble) {
		this.availble = availble;
	}

	/**
	 * Shows the products; the dialog is available while there are any.
	 */
	public void setBarcodeConnectProductCollections(ArrayList<BarcodeConnectProductCollection> products) {
		this.products = products;
		// Replacing the list also recomputes availability, overwriting any earlier setAvailble
		// call.
		availble = products.size() > 0;
		refreshTable();
	}

	public void setDisplaySupplierPrice(boolean displaySupplierPrice) {
		this.displaySupplierPrice = displaySupplierPrice;
		refreshTable();
	}

}
