package co.obvanex.ui.till;

import co.obvanex.drivers.EscPoSPrinter;
import co.obvanex.drivers.JavaPosPrinter;
import co.obvanex.drivers.PoSCommPort;
import co.obvanex.model.DiscountManager;
import co.obvanex.model.OrderImportModel;
import co.obvanex.model.TillDiscountManager;
import co.obvanex.model.TillPanelModelInterface;
import co.obvanex.model.TransactionManager;
import co.obvanex.model.managers.StockManager;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.interfaces.AbstractChipAndPinInterface;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.VendorArticle;
import co.obvanex.ui.utils.touchscreen.TillTouchKeyboard;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

/**
 * The till's sale screen: the console table of the current document (TransactionManager's
 * columns, of which the first six and the status are shown) above the display of its totals. A
 * product code adds a line, Pay saves the sale and prints its receipt, Previous Document reopens a
 * saved document from the barcode on its receipt.
 */
public class TillPanel extends JPanel implements TillPanelModelInterface {

	private static final long serialVersionUID = 6622497210412868391L;

	/** columns of the console model that are shown */
	static final int[] VISIBLE_COLUMNS = { TransactionManager.COLUMN_CODE, TransactionManager.COLUMN_DESCRIPTION,
			TransactionManager.COLUMN_ITEMS, TransactionManager.COLUMN_IN_STOCK, TransactionManager.COLUMN_UNIT_PRICE,
			TransactionManager.COLUMN_QTY_PRICE, TransactionManager.COLUMN_STATUS_DESCRIPTION };

	/** transaction_hdr.transaction_type_domain_id of a till sale */
	public static final int TRANSACTION_TYPE_TILL_SALE = 1030;
	/** transaction line type of an article line */
	static final int LINE_TYPE_ARTICLE = 1000;
	static final int PAYMENT_TYPE_CASH = 1;
	static final int DISCOUNT_TYPE_NONE = 5261;
	static final int WRAPPING_TYPE_NONE = 100500;
	static final int MESSAGE_TYPE_NONE = 100600;

	public JFrame frame;
	PersistenceManager persistenceManager;
	TillTouchKeyboard tillTouchKeyboard;
	TillDisplayPanel tillDisplayPanel;
	/** the console as the model's article console: builds the lines and is what the receipt prints */
	OrderImportModel consoleModel;
	DefaultTableModel consoleTableModel;
	JTable consoleTable;
	DiscountManager discountManager;
	JTextField codeField = new JTextField(16);
	JButton previousDocumentButton = new JButton("Previous Document");

	/** id of the document in the console once saved or reopened, else 0 */
	int transactionId = 0;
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
		netPriceMode = persistenceManager.getSystemOption().getValueBoolean("[ConfigurationOptions, TillPreferences, NettPriceMode]");
		consoleModel = new OrderImportModel(persistenceManager, Integer.valueOf(TRANSACTION_TYPE_TILL_SALE), null) {
			public DiscountManager getDiscountManager() {
				return discountManager;
			}

			public JTable getConsoleTable() {
				return consoleTable;
			}

			public double getCurrentPaymentCurrencyExchangeRate() {
				return exchangeRate;
			}
		};
		consoleTableModel = consoleModel.getConsoleTableModel();
		consoleTable = new JTable(consoleTableModel) {
			private static final long serialVersionUID = 1L;

			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		discountManager = new TillDiscountManager(consoleModel);
		for (int col = consoleTable.getColumnCount() - 1; col >= 0; col--) {
			boolean visible = false;
			for (int c : VISIBLE_COLUMNS)
				visible = visible || c == col;
			if (!visible)
				consoleTable.removeColumn(consoleTable.getColumnModel().getColumn(col));
		}
		codeField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					if (!addLine(codeField.getText().trim()))
						displayMessage(TillPanel.this, "No product has the code " + codeField.getText().trim());
					codeField.setText("");
				} catch (Exception ex) {
					ExceptionManager.handleException(TillPanel.this, ex);
				}
			}
		});
		JButton payButton = new JButton("Pay");
		payButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String tendered = JOptionPane.showInputDialog(TillPanel.this, "Cash tendered", new DecimalFormat("0.00").format(getTotal()));
				try {
					if (tendered != null && consoleTableModel.getRowCount() > 0)
						pay(Float.parseFloat(tendered));
				} catch (Exception ex) {
					ExceptionManager.handleException(TillPanel.this, ex);
				}
			}
		});
		previousDocumentButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String barcode = JOptionPane.showInputDialog(TillPanel.this, "Scan or type the document barcode");
				try {
					if (barcode != null && !openDocument(barcode))
						displayMessage(TillPanel.this, barcode + " is not a document barcode");
				} catch (Exception ex) {
					ExceptionManager.handleException(TillPanel.this, ex);
				}
			}
		});
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttonPanel.add(new JLabel("Code"));
		buttonPanel.add(codeField);
		buttonPanel.add(payButton);
		buttonPanel.add(previousDocumentButton);
		add(buttonPanel, BorderLayout.NORTH);
		add(new JScrollPane(consoleTable), BorderLayout.CENTER);
		add(tillDisplayPanel, BorderLayout.SOUTH);
	}

	/**
	 * Adds a line of one item of the product with this code at its sale price. False when no
	 * product has the code.
	 */
	public boolean addLine(String code) throws Exception {
		Connection conn = persistenceManager.getConnection();
		int vendorArticleId = VendorArticle.getVendorArticleId(conn, code);
		if (vendorArticleId <= 0)
			return false;
		float price = ((BigDecimal) VendorArticle.getSalePrice(conn, vendorArticleId, netPriceMode).get(0)).floatValue();
		consoleModel.addItem(0, 0, 0, vendorArticleId, 1, price, 0, WRAPPING_TYPE_NONE, 0, MESSAGE_TYPE_NONE, null, 0, 0, LINE_TYPE_ARTICLE, true);
		recalcRowHeights();
		calculateSubTotal();
		scrollToAndSelectRow(consoleTableModel.getRowCount() - 1);
		return true;
	}

	/** the sum of the console's line prices */
	float getTotal() {
		float total = 0;
		for (int row = 0; row < consoleTableModel.getRowCount(); row++)
			total += consoleModel.getFloatValueAt(row, TransactionManager.COLUMN_QTY_PRICE);
		return new BigDecimal(total).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
	}

	/**
	 * Takes a cash payment of tendered for the console's lines: allocates their stock at this site
	 * (StockManager), saves the document (TransactionManager.saveTransaction, then its lines with the
	 * stock they take), prints the receipt through the configured printer and empties the console
	 * for the next sale. Returns the id of the saved document.
	 */
	public int pay(float tendered) throws Exception {
		StockManager stockManager = new StockManager(persistenceManager, consoleTableModel, new Hashtable(), transactionId, TRANSACTION_TYPE_TILL_SALE,
				persistenceManager.getSiteId(), tillTouchKeyboard, frame);
		stockManager.addStockAllocations();
		int numItems = 0;
		float vatDue = 0;
		for (int row = 0; row < consoleTableModel.getRowCount(); row++) {
			numItems += consoleModel.getIntValueAt(row, TransactionManager.COLUMN_ITEMS);
			vatDue += consoleModel.getFloatValueAt(row, TransactionManager.COLUMN_VAT_AMOUNT);
		}
		float total = getTotal();
		vatDue = new BigDecimal(vatDue).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
		Date now = new Date();
		Vector paymentDetails = new Vector();
		TransactionManager.addPayment(paymentDetails, PAYMENT_TYPE_CASH, tendered, total - tendered, currencyId, exchangeRate, 0, currencyId, tendered,
				exchangeRate, 0, now, null);
		Connection conn = persistenceManager.getConnection();
		try {
			transactionId = TransactionManager.saveTransaction(conn, persistenceManager, transactionId, now, 0, exchangeRate, exchangeRate, currencyId,
					currencyId, paymentDetails, persistenceManager.getTillId(), 0, 0, true, vatDue,
					TransactionManager.calcVatPercentage(total, vatDue, netPriceMode ? 1 : 0), tendered >= total, numItems, total, 0,
					DISCOUNT_TYPE_NONE, 0, null, 0, 0, 0, total, 0, total, netPriceMode, TRANSACTION_TYPE_TILL_SALE, 0);
			TransactionManager.saveTransactionLines(conn, persistenceManager, consoleTableModel, discountManager, transactionId, true, false,
					stockManager.getStockAllocations(), 0, false);
			conn.commit();
		} catch (Exception e) {
			conn.rollback();
			throw e;
		}
		int savedTransactionId = transactionId;
		String currencySymbol = persistenceManager.getCurrency().getCurrencySymbol(currencyId);
		Vector paymentLines = new Vector();
		paymentLines.add(EscPoSPrinter.getPrintableTextLine("Cash", tendered, currencySymbol, persistenceManager));
		if (tendered > total)
			paymentLines.add(EscPoSPrinter.getPrintableTextLine("Change", total - tendered, currencySymbol, persistenceManager));
		printReceipt(savedTransactionId, numItems, total, vatDue, currencySymbol, paymentLines);
		clearConsole();
		return savedTransactionId;
	}

	/**
	 * Prints the receipt of the saved document: the header with the document's barcode, its lines
	 * (TransactionManager.print), the totals and payments, then opens the drawer and cuts. A
	 * printer error offers to retry.
	 */
	void printReceipt(int transactionId, int numItems, float total, float vatDue, String currencySymbol, Vector paymentLines) {
		boolean retry = true;
		while (retry) {
			try {
				EscPoSPrinter printer = createReceiptPrinter();
				printer.writeStamp(new Date(), false, TransactionSellingMode.OverCounter.getPrefixForDocuments(), transactionId, null, null, null,
						TRANSACTION_TYPE_TILL_SALE);
				TransactionManager.print(consoleModel, currencyId, false, printer, false, false);
				printer.writeTotals(false, numItems, 0, total, DISCOUNT_TYPE_NONE, 0, 0, total, 0, 0, vatDue, currencySymbol, paymentLines,
						new Hashtable(), "", false, netPriceMode, 0, 0);
				printer.drawerKick();
				printer.finalFeedAndCut();
				if (printer instanceof JavaPosPrinter)
					((JavaPosPrinter) printer).releaseAndClosePrinter();
				printer.getPosSerialPort().close();
				retry = false;
			} catch (Exception e) {
				retry = ExceptionManager.handleSerialPrinterException(this, e);
			}
		}
	}

	/**
	 * The receipt printer the configuration names: a JavaPOS printer (opened and claimed), or else
	 * the ESC/POS printer on the receipt printer's serial port.
	 */
	EscPoSPrinter createReceiptPrinter() throws Exception {
		PoSCommPort port = new PoSCommPort(persistenceManager, PoSCommPort.TYPE_RECEIPT_PRINTER);
		if (persistenceManager.getSystemOption().getValueBoolean("[ConfigurationOptions, ReceiptPrinterSettings, UseJavaPosPrinter]")) {
			JavaPosPrinter printer = new JavaPosPrinter(port, persistenceManager) {
				public void displayMessage(String message) {
					TillPanel.displayMessage(TillPanel.this, message);
				}
			};
			printer.openAndClaimPosPrinter();
			return printer;
		}
		return new EscPoSPrinter(port, persistenceManager);
	}

	/**
	 * Reopens the saved document whose receipt barcode this is (e.g. R1234, PO/1234) into the
	 * console. False when the barcode names no document.
	 */
	public boolean openDocument(String barcode) throws Exception {
		int documentId = TransactionSellingMode.getTransactionId(barcode);
		if (documentId <= 0)
			return false;
		clearConsole();
		TransactionSellingMode mode = TransactionSellingMode.getTypeFromBarocde(barcode);
		if (mode != null)
			setSellMode(mode.getId(), false);
		TransactionManager.openTransaction(persistenceManager.getConnection(), persistenceManager, consoleTableModel, discountManager, this, documentId);
		transactionId = documentId;
		return true;
	}

	/** Empties the console for a new over-the-counter sale. */
	void clearConsole() {
		consoleTableModel.setRowCount(0);
		transactionId = 0;
		setSellMode(MODE_OVER_COUNTER, false);
		setDeliveryDate(null);
		calculateSubTotal();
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

	public OrderImportModel getConsoleModel() {
		return consoleModel;
	}

	public double getExchangeRate() {
		return exchangeRate;
	}

	/**
	 * Totals the line prices of the console into the display.
	 */
	public void calculateSubTotal() {
		tillDisplayPanel.subTotalLabel.setText(new DecimalFormat("#,##0.00").format(getTotal()) + (netPriceMode ? " nett" : ""));
	}

	/**
	 * Switches the document type (a MODE_ constant), hiding the previous document button when asked.
	 */
	public void setSellMode(int transactionType, boolean hidePreviousDocumentButton) {
		sellMode = transactionType;
		previousDocumentButton.setVisible(!hidePreviousDocumentButton);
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
