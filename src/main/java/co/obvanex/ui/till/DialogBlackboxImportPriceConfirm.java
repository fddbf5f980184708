/*
 * Builds the price confirmation dialog from one Barcode Connect import string. The first line's
 * tab-separated headers are mapped to column positions, and the product collection reads its
 * prices and description through that map. A price group's retail price can then replace the
 * imported one: a site-specific key is tried first, then the bare group code. OK validates the
 * fields and stores the new prices, Cancel leaves them as computed, and the caller reads the
 * getters afterwards.
 */
package co.obvanex.ui.till;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.persistence.Domain;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.ui.backoffice.BarcodeConnectProductCollection;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Lets the user confirm or change the supplier and retail prices of a product before it is
 * imported from Barcode Connect. The prices come from the import string (header line and product
 * line); a retail price set for the product's price group takes the place of its own. Till and
 * add-product callers see the retail price only. The dialog is modal and built hidden; read the
 * prices once it is closed.
 */
public class DialogBlackboxImportPriceConfirm extends JDialog {

	private static final long serialVersionUID = -2076412985537294213L;

	BigDecimal supplierPrice;
	BigDecimal retailPrice;
	boolean usingGroupRetailPrice = false;
	boolean okayPressed = false;

	public DialogBlackboxImportPriceConfirm(PersistenceManager pm, JDialog owner, String importString, boolean isTillOrAluCaller) {
		super(owner, "Confirm Prices", true);
		HashMap<String, Integer> columnIndexes = new HashMap<String, Integer>();
		// Each header maps to its 0-based position: a first line "A\tB" gives A→0 and B→1. A
		// repeated header keeps its last position, and \r?\n splits both Windows and Unix line
		// endings.
		String[] headers = importString.trim().split("\r?\n")[0].split("\t");
		for (int i = 0; i < headers.length; i++)
			columnIndexes.put(headers[i], i);
		BarcodeConnectProductCollection product = new BarcodeConnectProductCollection(columnIndexes, importString);
		supplierPrice = product.getSupplierPrice();
		retailPrice = product.getRrp();
		String description = product.getDescription();

		String groupCode = product.getGroupCode();
		// An empty group code skips the lookup and leaves the imported retail price.
		if (!groupCode.equals("")) {
			try {
				// a price set for this site's group first, as the product lookup does
				BigDecimal groupPrice = null;
				// At sync level 0 the key is the site code, a colon and the group code, so site
				// code S1 with group G looks up "S1:G".
				if (pm.getSite().getSiteSyncLevel(pm.getSiteId()) == 0)
					groupPrice = Domain.getPriceGroupPrice(pm.getConnection(), pm.getSite().getSiteCode(pm.getSiteId()) + ":" + groupCode);
				// Falls back to the plain group code when no site key was tried or no price was
				// found under it.
				if (groupPrice == null)
					groupPrice = Domain.getPriceGroupPrice(pm.getConnection(), groupCode);
				if (groupPrice != null) {
					retailPrice = groupPrice;
					usingGroupRetailPrice = true;
				}
			} catch (Exception e) {
				// A failed lookup is only logged; the imported prices stay and the dialog still
				// opens.
				ExceptionManager.writeToErrorLog(e);
			}
		}

		// A null price shows as an empty field; toPlainString avoids exponent forms such as 1E+1.
		final JTextField supplierField = new JTextField(supplierPrice == null ? "" : supplierPrice.toPlainString(), 10);
		final JTextField retailField = new JTextField(retailPrice == null ? "" : retailPrice.toPlainString(), 10);
		JPanel fields = new JPanel(new GridLayout(0, 2, 5, 5));
		// The hidden supplier field still holds the imported value, so for till and ALU callers OK
		// leaves supplierPrice as it was.
		if (!isTillOrAluCaller) {
			fields.add(new JLabel("Supplier Price"));
			fields.add(supplierField);
		}
		fields.add(new JLabel("Retail Price"));
		fields.add(retailField);

		final JButton okButton = new JButton("OK");
		final JButton cancelButton = new JButton("Cancel");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String supplierText = supplierField.getText().trim();
				String retailText = retailField.getText().trim();
				BigDecimal supplier = toBigDecimal(supplierText);
				BigDecimal retail = toBigDecimal(retailText);
				// A blank or unparsable entry is refused when text was typed or a price was there
				// to begin with, so retail "12.5x" shows the warning and the dialog stays open. A
				// blank field over a null price is accepted and stays null.
				if ((supplier == null && (supplierText.length() > 0 || supplierPrice != null))
						|| (retail == null && (retailText.length() > 0 || retailPrice != null))) {
					JOptionPane.showMessageDialog(DialogBlackboxImportPriceConfirm.this, "Please enter a valid price.", "Confirm Prices",
							JOptionPane.WARNING_MESSAGE);
					return;
				}
				// Only values that parse replace the stored prices.
				if (supplier != null)
					supplierPrice = supplier;
				if (retail != null)
					retailPrice = retail;
				okayPressed = true;
				setVisible(false);
			}
		});
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Cancel keeps the prices worked out in the constructor, including any group price
				// already applied.
				okayPressed = false;
				setVisible(false);
			}
		});

		// The JOptionPane only lays out the description, fields and buttons; the buttons' own
		// listeners close the dialog, and the pane's value is never read.
		setContentPane(new JOptionPane(new Object[] { description, fields }, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION,
				null, new Object[] { okButton, cancelButton }, okButton));
		// Closing the window hides the dialog without setting okayPressed, just like Cancel.
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * Returns null instead of throwing when the text is not a decimal number, blank text included.
	 */
	private static BigDecimal toBigDecimal(String value) {
		try {
			return new BigDecimal(value);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public BigDecimal getSupplierPrice() {
		return supplierPrice;
	}

	public BigDecimal getRetailPrice() {
		return retailPrice;
	}

	public boolean isOkayPressed() {
		return okayPressed;
	}

	/**
	 * True when a price group replaced the imported retail price; it stays true even if the user
	 * then edits the retail field.
	 */
	public boolean isUsingGroupRetailPrice() {
		return usingGroupRetailPrice;
	}

}
