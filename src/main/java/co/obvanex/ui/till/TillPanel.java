package co.obvanex.ui.till;

import co.obvanex.drivers.EscPoSPrinter;
import co.obvanex.drivers.PoSCommPort;
import co.obvanex.model.TillPanelModelInterface;
import co.obvanex.model.TransactionManager;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.interfaces.AbstractChipAndPinInterface;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.ui.utils.touchscreen.TillTouchKeyboard;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.io.File;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

/**
 * The till's sale screen: the console table of the current document (TransactionManager's
 * columns, of which the first six and the status are shown) above the display of its totals.
 */
public class TillPanel extends JPanel implements TillPanelModelInterface {

	private static final long serialVersionUID = 6622497210412868391L;

	/** columns of the console model that are shown */
	static final int[] VISIBLE_COLUMNS = { TransactionManager.COLUMN_CODE, TransactionManager.COLUMN_DESCRIPTION,
			TransactionManager.COLUMN_ITEMS, TransactionManager.COLUMN_IN_STOCK, TransactionManager.COLUMN_UNIT_PRICE,
			TransactionManager.COLUMN_QTY_PRICE, TransactionManager.COLUMN_STATUS_DESCRIPTION };

	public JFrame frame;
	PersistenceManager persistenceManager;
	TillTouchKeyboard tillTouchKeyboard;
	TillDisplayPanel tillDisplayPanel;
	DefaultTableModel consoleTableModel = new DefaultTableModel(TransactionManager.createConsoleTableHeadings(), 0);
	JTable consoleTable = new JTable(consoleTableModel) {
		private static final long serialVersionUID = 1L;

		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};

	int sellMode = MODE_OVER_COUNTER;
	int currencyId = 1;
	double exchangeRate = 1;
	boolean netPriceMode = false;
	Date deliveryDate = null;

	public TillPanel(JFrame frame, PersistenceManager persistenceManager) {
		super(new BorderLayout());
		this.frame = frame;
		this.persistenceManager = persistenceManager;
		tillTouchKeyboard = new TillTouchKeyboard(persistenceManager, true);
		tillDisplayPanel = new TillDisplayPanel(persistenceManager);
		for (int col = consoleTable.getColumnCount() - 1; col >= 0; col--) {
			boolean visible = false;
			for (int c : VISIBLE_COLUMNS)
				visible = visible || c == col;
			if (!visible)
				consoleTable.removeColumn(consoleTable.getColumnModel().getColumn(col));
		}
		add(new JScrollPane(consoleTable), BorderLayout.CENTER);
		add(tillDisplayPanel, BorderLayout.SOUTH);
	}

	/**
	 * Shows a message from the till.
	 */
	public static void displayMessage(Component parent, String message) {
		JOptionPane.showMessageDialog(parent, message, PoSFrame.APPLICATION_NAME, JOptionPane.INFORMATION_MESSAGE);
	}

	public PersistenceManager getPersistenceManager() {
		return persistenceManager;
	}

	public TillTouchKeyboard getTillTouchKeyboard() {
		return tillTouchKeyboard;
	}

	public TillDisplayPanel getTillDisplayPanel() {
		return tillDisplayPanel;
	}

	public DefaultTableModel getConsoleTableModel() {
		return consoleTableModel;
	}

	public double getExchangeRate() {
		return exchangeRate;
	}

	/**
	 * Totals the line prices of the console into the display.
	 */
	public void calculateSubTotal() {
		BigDecimal subTotal = new BigDecimal(0);
		for (int row = 0; row < consoleTableModel.getRowCount(); row++) {
			Object linePrice = consoleTableModel.getValueAt(row, TransactionManager.COLUMN_QTY_PRICE);
			if (linePrice instanceof Number)
				subTotal = subTotal.add(new BigDecimal(linePrice.toString()));
		}
		tillDisplayPanel.subTotalLabel.setText(new DecimalFormat("#,##0.00").format(subTotal) + (netPriceMode ? " nett" : ""));
	}

	/**
	 * Switches the document type (a MODE_ constant). The previous document button belongs to the
	 * till's button panel; hidePreviousDocumentButton is kept for it.
	 */
	public void setSellMode(int transactionType, boolean hidePreviousDocumentButton) {
		sellMode = transactionType;
		TransactionSellingMode mode = TransactionSellingMode.getModeById(transactionType);
		tillDisplayPanel.modeLabel.setText(mode == null ? "" : mode.name());
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
		tillDisplayPanel.deliveryLabel.setText(deliveryDate == null ? "" : "Delivery " + new SimpleDateFormat("dd/MM/yyyy").format(deliveryDate));
	}

	/**
	 * The light of a console line that shows whether it has extras: lit when it has a wrapping
	 * (keyCode) or a message (w), or when enforceColor is set.
	 */
	public JButton buildLightButton(Integer keyCode, Integer w, boolean enforceColor) {
		JButton light = new JButton();
		boolean lit = enforceColor || (keyCode != null && keyCode.intValue() > 0) || (w != null && w.intValue() > 0);
		light.setBackground(lit ? Color.ORANGE : Color.LIGHT_GRAY);
		light.setPreferredSize(new Dimension(16, 16));
		return light;
	}

	/**
	 * Gives each line the height of its description's lines.
	 */
	public void recalcRowHeights() {
		int baseHeight = new JTable().getRowHeight();
		for (int row = 0; row < consoleTableModel.getRowCount(); row++) {
			Object description = consoleTableModel.getValueAt(row, TransactionManager.COLUMN_DESCRIPTION);
			int lines = description == null ? 1 : description.toString().split("\n").length;
			consoleTable.setRowHeight(row, baseHeight * Math.max(1, lines));
		}
	}

	/**
	 * Edits the message text of the selected line; syncUnsynced also recalculates the totals.
	 */
	public void extrasButtonClicked(boolean syncUnsynced) {
		int row = consoleTable.getSelectedRow();
		if (row < 0)
			return;
		Object current = consoleTableModel.getValueAt(row, TransactionManager.COLUMN_MESSAGE_TEXT);
		String text = JOptionPane.showInputDialog(this, "Message", current == null ? "" : current);
		if (text != null)
			consoleTableModel.setValueAt(text, row, TransactionManager.COLUMN_MESSAGE_TEXT);
		if (syncUnsynced)
			calculateSubTotal();
	}

	public void changeCurrency(int id, double rate) {
		currencyId = id;
		exchangeRate = rate;
		calculateSubTotal();
	}

	public void setNetPriceMode(boolean netMode) {
		netPriceMode = netMode;
		calculateSubTotal();
	}

	public void scrollToAndSelectRow(int lastRow) {
		if (lastRow < 0 || lastRow >= consoleTable.getRowCount())
			return;
		consoleTable.setRowSelectionInterval(lastRow, lastRow);
		consoleTable.scrollRectToVisible(consoleTable.getCellRect(lastRow, 0, true));
	}

	/**
	 * The totals display under the console, which also prints the card terminal's merchant copy.
	 */
	public static class TillDisplayPanel extends JPanel {

		private static final long serialVersionUID = -7954122908066040811L;

		PersistenceManager persistenceManager;
		JLabel modeLabel = new JLabel();
		JLabel deliveryLabel = new JLabel();
		JLabel subTotalLabel = new JLabel("0.00", SwingConstants.RIGHT);

		public TillDisplayPanel(PersistenceManager persistenceManager) {
			super(new GridLayout(1, 3, 10, 0));
			this.persistenceManager = persistenceManager;
			setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
			subTotalLabel.setFont(subTotalLabel.getFont().deriveFont(24f));
			add(modeLabel);
			add(deliveryLabel);
			add(subTotalLabel);
		}

		/**
		 * Prints the merchant copy that the card terminal left in its receipt file on the receipt
		 * printer, for the customer to sign. A printer error offers to retry.
		 */
		public void printMerchantReceipt() {
			boolean retry = true;
			while (retry) {
				try {
					EscPoSPrinter printer = new EscPoSPrinter(new PoSCommPort(persistenceManager, PoSCommPort.TYPE_RECEIPT_PRINTER), persistenceManager);
					printer.writeFileContent(new File(AbstractChipAndPinInterface.RECEIPT_MERCHANT_COPY), false);
					printer.finalFeedAndCut();
					retry = false;
				} catch (Exception e) {
					retry = ExceptionManager.handleSerialPrinterException(this, e);
				}
			}
		}
	}

}
