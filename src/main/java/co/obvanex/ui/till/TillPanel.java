package co.obvanex.ui.till;

import co.obvanex.drivers.EscPoSPrinter;
import co.obvanex.drivers.HospitalityJavaPosPrinterWithoutCashDrawer;
import co.obvanex.drivers.JavaPosPrinter;
import co.obvanex.drivers.PoSCommPort;
import co.obvanex.drivers.PoSCustomerDisplay;
import co.obvanex.model.DiscountManager;
import co.obvanex.model.OrderImportModel;
import co.obvanex.model.TillDiscountManager;
import co.obvanex.model.TillPanelModelInterface;
import co.obvanex.model.TransactionManager;
import co.obvanex.model.managers.StockManager;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.PluginTillDocuments;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.Quad;
import co.obvanex.model.utils.interfaces.AbstractChipAndPinInterface;
import co.obvanex.model.utils.interfaces.ChipAndPinInterface;
import co.obvanex.model.utils.interfaces.PaymentExpressInterface;
import co.obvanex.persistence.Article;
import co.obvanex.persistence.Domain;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.SystemOption;
import co.obvanex.persistence.TransactionPayment;
import co.obvanex.persistence.VendorArticle;
import co.obvanex.ui.utils.touchscreen.TillTouchKeyboard;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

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
 * product code adds a line (shown on the customer display), Pay saves the sale and prints its
 * receipt and tickets, Card takes the payment on the integrated card terminal, Previous Document
 * reopens a saved document from the barcode on its receipt and Documents writes a till document of
 * the document in the console.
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
	static final int PAYMENT_TYPE_CARD = 3;
	/** the window identifier (WindowReportAvailableOn) of the till documents of a sale */
	static final String DOCUMENT_WINDOW_TILL = "TILL";
	/** a sale without a transaction discount is saved as a 0 % one (Domain.DISCOUNT_TYPE_PERCENT), as OrderImportModel and ShoppingBasket save theirs */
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
	TillDiscountManager discountManager;
	PoSCustomerDisplay customerDisplay;
	AbstractChipAndPinInterface cardTerminal;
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
		cardTerminal = persistenceManager.getChipAndPinProcessor();
		try {
			if (persistenceManager.getSystemOption().isCustomerDisplayInstalled())
				customerDisplay = new PoSCustomerDisplay(new PoSCommPort(persistenceManager, PoSCommPort.TYPE_CUSTOMER_DISPLAY));
		} catch (Exception e) {
			ExceptionManager.handleException(this, e);
		}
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
				try {
					String tendered = JOptionPane.showInputDialog(TillPanel.this, "Cash tendered", new DecimalFormat("0.00").format(getAmountDue()));
					if (tendered != null && consoleTableModel.getRowCount() > 0)
						tender(PAYMENT_TYPE_CASH, Float.parseFloat(tendered));
				} catch (Exception ex) {
					ExceptionManager.handleException(TillPanel.this, ex);
				}
			}
		});
		JButton cardButton = new JButton("Card");
		cardButton.setVisible(cardTerminal.isUseChipAndPin());
		cardButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					if (consoleTableModel.getRowCount() > 0)
						tender(PAYMENT_TYPE_CARD, getAmountDue());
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
						displayMessage(TillPanel.this, "No document has the barcode " + barcode);
				} catch (Exception ex) {
					ExceptionManager.handleException(TillPanel.this, ex);
				}
			}
		});
		JButton documentsButton = new JButton("Documents");
		documentsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ArrayList<String> names = getDocumentNames();
				if (transactionId == 0 || names.isEmpty())
					displayMessage(TillPanel.this, "Reopen a saved document to write its documents (formats/documentation)");
				else {
					Object name = JOptionPane.showInputDialog(TillPanel.this, "Document", PoSFrame.APPLICATION_NAME, JOptionPane.QUESTION_MESSAGE, null,
							names.toArray(), names.get(0));
					if (name != null)
						printDocument((String) name);
				}
			}
		});
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttonPanel.add(new JLabel("Code"));
		buttonPanel.add(codeField);
		buttonPanel.add(payButton);
		buttonPanel.add(cardButton);
		buttonPanel.add(previousDocumentButton);
		buttonPanel.add(documentsButton);
		add(buttonPanel, BorderLayout.NORTH);
		add(new JScrollPane(consoleTable), BorderLayout.CENTER);
		add(tillDisplayPanel, BorderLayout.SOUTH);
		if (cardTerminal.isUseChipAndPin())
			cardTerminal.initialise(); // logs the terminal in
	}

	/**
	 * Adds a line of one item of the product with this code at its sale price, shows it on the
	 * customer display, then applies the discount schemes to the console. A gift voucher's line
	 * has no code: saving the sale issues the voucher and puts its code there. False when no
	 * product has the code.
	 */
	public boolean addLine(String code) throws Exception {
		Connection conn = persistenceManager.getConnection();
		int vendorArticleId = VendorArticle.getVendorArticleId(conn, code);
		if (vendorArticleId <= 0)
			return false;
		float price = ((BigDecimal) VendorArticle.getSalePrice(conn, vendorArticleId, netPriceMode).get(0)).floatValue();
		int row = consoleModel.addItem(0, 0, 0, vendorArticleId, 1, price, 0, WRAPPING_TYPE_NONE, 0, MESSAGE_TYPE_NONE, null, 0, 0, LINE_TYPE_ARTICLE, true) - 1;
		// the stock of all sites, as TransactionManager.openTransaction shows a sale's lines
		Pair stock = persistenceManager.getVendorArticle().isVendorArticleAHotKey(vendorArticleId) ? null
				: persistenceManager.getVendorArticleSite().getTotalQtyAndMinLastStockTake(vendorArticleId, true, false);
		if (stock != null)
			consoleTableModel.setValueAt(stock.get(0), row, TransactionManager.COLUMN_IN_STOCK);
		if (consoleModel.getIntValueAt(row, TransactionManager.COLUMN_ARTICLE_TYPE) == Article.ARTICLE_TYPE_CREDIT_VOUCHER)
			consoleTableModel.setValueAt(null, row, TransactionManager.COLUMN_CODE);
		if (customerDisplay != null)
			customerDisplay.writeText(TransactionManager.getStringValueAt(consoleTableModel, row, TransactionManager.COLUMN_DESCRIPTION), price);
		discountManager.applyAllDiscountSchemes();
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

	/** the amount the transaction scheme that the console reaches takes off the sale, else 0 */
	float getTransactionDiscountAmount() {
		Quad discount = discountManager.getTransactionDiscount();
		return discount == null ? 0 : new BigDecimal((Float) discount.get(0)).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
	}

	/** A figure of the saved row (transaction_hdr) of the document reopened in the console. */
	float getSavedFigure(String column) throws Exception {
		Hashtable row = persistenceManager.getTransaction().getRow(persistenceManager.getConnection(), transactionId);
		return ((Number) row.get(persistenceManager.getTransaction().getAlias() + "." + column)).floatValue();
	}

	/**
	 * What the console's document has received: for a reopened document its payments less the
	 * change given, as TransactionManager.saveTransactionLines counts them; else 0.
	 */
	float getAmountReceived() throws Exception {
		return transactionId == 0 ? 0 : getSavedFigure("total_payment_received") + Math.min(0, getSavedFigure("change_given"));
	}

	/** Whether the console's document, reopened, is paid already: what it has received covers its saved total. */
	boolean isPaid() throws Exception {
		return transactionId != 0 && Math.round(getAmountReceived() * 100) >= Math.round(getSavedFigure("total") * 100);
	}

	/** What the console's document still owes: its lines less the transaction scheme's discount, less what it has received. */
	float getAmountDue() throws Exception {
		return new BigDecimal(getTotal() - getTransactionDiscountAmount() - getAmountReceived()).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
	}

	/**
	 * Why no payment of tendered is taken for the console: its document, reopened, is paid already
	 * (isPaid), or tendered falls short of what it still owes (getAmountDue). Null when the
	 * payment can be taken.
	 */
	String getPaymentRefusal(float tendered) throws Exception {
		if (isPaid())
			return TransactionSellingMode.getModeById(sellMode).getPrefixForDocuments() + String.format("%09d", transactionId) + " is paid already";
		float due = getAmountDue();
		if (Math.round(tendered * 100) < Math.round(due * 100))
			return new DecimalFormat("0.00").format(tendered) + " does not cover the " + new DecimalFormat("0.00").format(due) + " due";
		return null;
	}

	/** Takes the payment (pay(int, float)), or shows why it is not taken. */
	void tender(int paymentType, float tendered) throws Exception {
		String refusal = getPaymentRefusal(tendered);
		if (refusal != null)
			displayMessage(this, refusal);
		pay(paymentType, tendered); // refused, it takes nothing and leaves a paid document for the next sale
	}

	/** Takes a cash payment of tendered, as pay(int, float) does. */
	public int pay(float tendered) throws Exception {
		return pay(PAYMENT_TYPE_CASH, tendered);
	}

	/**
	 * Takes a payment of tendered (cash, or card on the integrated card terminal, which must accept
	 * it first) for what the console's document still owes (getAmountDue): allocates the stock of
	 * its lines at this site (StockManager; a reopened document's lines keep the stock they took),
	 * saves the document (TransactionManager.saveTransaction with the scheme and the payments it
	 * had, then its lines with the stock they take), prints the receipt through the configured
	 * printer, the tickets of its articles and, when the settings use one, the order on the
	 * hospitality printer, and empties the console for the next sale. Returns the id of the saved
	 * document, or 0 when the payment is refused (getPaymentRefusal; a paid document is then
	 * emptied from the console) or the card terminal did not accept it.
	 */
	public int pay(int paymentType, float tendered) throws Exception {
		if (getPaymentRefusal(tendered) != null) {
			if (isPaid())
				clearConsole();
			return 0;
		}
		float owed = getAmountDue();
		StockManager stockManager = new StockManager(persistenceManager, consoleTableModel,
				persistenceManager.getTransactionLineStatus().getTransactionSiteAllocations(transactionId, true), transactionId, TRANSACTION_TYPE_TILL_SALE,
				persistenceManager.getSiteId(), tillTouchKeyboard, frame);
		stockManager.addStockAllocations();
		Connection conn = persistenceManager.getConnection();
		int numItems = 0;
		float vatDue = 0;
		for (int row = 0; row < consoleTableModel.getRowCount(); row++) {
			numItems += consoleModel.getIntValueAt(row, TransactionManager.COLUMN_ITEMS);
			// the VAT of each line's price after its discounts, as the schemes merge lines and add discount rows
			if (!discountManager.isDiscountRow(row))
				vatDue += TransactionManager.calcVat(conn, consoleModel.getIntValueAt(row, TransactionManager.COLUMN_VENDOR_ARTICLE_ID),
						consoleModel.getIntValueAt(row, TransactionManager.COLUMN_VAT_CODE), discountManager.getQtyPriceIncludingDiscountsSoFar(row), netPriceMode, true);
		}
		float total = getTotal();
		Quad discount = discountManager.getTransactionDiscount();
		float discountAmount = getTransactionDiscountAmount();
		float due = total - discountAmount;
		if (discountAmount != 0)
			vatDue = vatDue * due / total;
		vatDue = new BigDecimal(vatDue).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
		Date now = new Date();
		if (paymentType == PAYMENT_TYPE_CARD) {
			// the document's id is only known once saved: the terminal keeps the till's id and the time
			int result = chargeCard(owed, persistenceManager.getTillId() + "-" + new SimpleDateFormat("yyMMddHHmmss").format(now));
			if (result != ChipAndPinInterface.RETURN_CODE_ACCEPTED) {
				displayMessage(this, "The card payment was not taken: " + cardTerminal.getMessage(result));
				return 0;
			}
		}
		Vector paymentDetails = getSavedPayments(conn);
		TransactionManager.addPayment(paymentDetails, paymentType, tendered, owed - tendered, currencyId, exchangeRate, 0, currencyId, tendered,
				exchangeRate, 0, now, paymentType == PAYMENT_TYPE_CARD ? cardTerminal.getCardType() : null);
		try {
			transactionId = TransactionManager.saveTransaction(conn, persistenceManager, transactionId, now, 0, exchangeRate, exchangeRate, currencyId,
					currencyId, paymentDetails, persistenceManager.getTillId(), 0, 0, true, vatDue,
					TransactionManager.calcVatPercentage(due, vatDue, netPriceMode ? 1 : 0), true, numItems, total, 0,
					discount == null ? DISCOUNT_TYPE_NONE : Domain.DISCOUNT_TYPE_SCHEME, 0, discount == null ? null : (String) discount.get(2),
					discountAmount, discount == null ? 0 : (Integer) discount.get(3), discount == null ? 0 : (Integer) discount.get(1), due, 0, due,
					netPriceMode, TRANSACTION_TYPE_TILL_SALE, 0);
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
		for (Object payment : paymentDetails) // what the document had received, then this payment
			paymentLines.add(EscPoSPrinter.getPrintableTextLine(persistenceManager.getPaymentType().getDescription((Integer) ((Vector) payment).get(0)),
					TransactionManager.getCurrencyTenderedAmount((Vector) payment, exchangeRate, currencyId), currencySymbol, persistenceManager));
		if (tendered > owed)
			paymentLines.add(EscPoSPrinter.getPrintableTextLine("Change", tendered - owed, currencySymbol, persistenceManager));
		printReceipt(savedTransactionId, numItems, total, vatDue, currencySymbol, paymentLines, persistenceManager.getPaymentType().isDrawerKickRequired(paymentType));
		TransactionManager.printTickets(conn, consoleModel, savedTransactionId, null);
		if (persistenceManager.getSystemOption().getValueBoolean(SystemOption.RECEIPT_PRINTER_USE_HOSPITALITY))
			printToHospitalityPrinter();
		clearConsole();
		return savedTransactionId;
	}

	/**
	 * The payments the console's document has had, as TransactionManager.addPayment rows that keep
	 * their transaction_payment ids, so that saving the document again keeps them.
	 */
	Vector getSavedPayments(Connection conn) throws Exception {
		Vector payments = new Vector();
		PreparedStatement ps = conn.prepareStatement("select transaction_payment_id, payment_type_id, amount_tendered, amount_due, amount_due_currency_id,"
				+ " amount_due_exchange_rate, currency_amount_tendered_cur_id, currency_amount_tendered, currency_amount_tendered_exrate, payment_date"
				+ " from transaction_payment where transaction_id = ? order by transaction_payment_id");
		try {
			ps.setInt(1, transactionId);
			ResultSet rs = ps.executeQuery();
			while (rs.next())
				TransactionManager.addPayment(payments, rs.getInt(2), rs.getFloat(3), rs.getFloat(4), rs.getInt(5), rs.getDouble(6), 0, rs.getInt(7),
						rs.getFloat(8), rs.getDouble(9), rs.getInt(1), rs.getTimestamp(10), TransactionPayment.getCardDescription(conn, rs.getInt(1)));
		} finally {
			ps.close();
		}
		return payments;
	}

	/**
	 * Takes amount on the integrated card terminal of the settings; a Payment Express PIN pad
	 * shows its prompts in the abort dialog and has the till check a signature, so it is asked on
	 * its own thread while this one goes on handling the window's events. Returns the terminal's
	 * result, RETURN_CODE_ACCEPTED once paid.
	 */
	int chargeCard(final float amount, final String reference) throws Exception {
		if (!(cardTerminal instanceof PaymentExpressInterface))
			return ((ChipAndPinInterface) cardTerminal).new ChipAndPinTransaction().submitTransactionWithoutCashBack(amount, reference);
		final PaymentExpressInterface pinPad = (PaymentExpressInterface) cardTerminal;
		DialogTillAbortChipAndPin dialog = new DialogTillAbortChipAndPin(frame);
		pinPad.setTillPanel(this);
		pinPad.setTillAbortChipAndPin(dialog);
		dialog.setVisible(true);
		final SecondaryLoop events = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
		FutureTask<Integer> payment = new FutureTask<Integer>(new Callable<Integer>() {
			public Integer call() throws IOException {
				try {
					return pinPad.new ChipAndPinTransaction().submitTransactionWithoutCashBack(amount, reference);
				} finally {
					events.exit();
				}
			}
		});
		new Thread(payment).start();
		events.enter();
		dialog.dispose();
		return payment.get();
	}

	/**
	 * Prints the order of the console (no prices) on the hospitality JavaPOS printer
	 * (TransactionManager.printToHospitalityPrinter).
	 */
	void printToHospitalityPrinter() {
		HospitalityJavaPosPrinterWithoutCashDrawer printer = new HospitalityJavaPosPrinterWithoutCashDrawer(null, persistenceManager) {
			public void displayMessage(String message) {
				TillPanel.displayMessage(TillPanel.this, message);
			}
		};
		try {
			if (printer.openAndClaimPosPrinter())
				TransactionManager.printToHospitalityPrinter(consoleModel, currencyId, printer);
		} catch (Exception e) {
			ExceptionManager.handleException(this, e);
		} finally {
			printer.releaseAndClosePrinter();
		}
	}

	/**
	 * Prints the receipt of the saved document: the header with the document's barcode, its lines
	 * (TransactionManager.print), the totals and payments, then opens the drawer when the payment
	 * type needs it, and cuts. A printer error offers to retry.
	 */
	void printReceipt(int transactionId, int numItems, float total, float vatDue, String currencySymbol, Vector paymentLines, boolean drawerKick) {
		boolean retry = true;
		while (retry) {
			EscPoSPrinter printer = null;
			try {
				printer = createReceiptPrinter();
				printer.writeStamp(new Date(), false, TransactionSellingMode.OverCounter.getPrefixForDocuments(), transactionId, null, null, null,
						TRANSACTION_TYPE_TILL_SALE);
				TransactionManager.print(consoleModel, currencyId, false, printer, false, false);
				printer.writeTotals(false, numItems, 0, total, 0, 0, -getTransactionDiscountAmount(), total - getTransactionDiscountAmount(), 0, 0, vatDue, currencySymbol, paymentLines,
						new Hashtable(), "", false, netPriceMode, 0, 0);
				if (drawerKick)
					printer.drawerKick();
				printer.finalFeedAndCut();
				retry = false;
			} catch (Exception e) {
				retry = ExceptionManager.handleSerialPrinterException(this, e);
			} finally {
				closeReceiptPrinter(printer);
			}
		}
	}

	/** Releases a receipt printer (a JavaPOS one is released and closed) and closes its serial port. */
	private static void closeReceiptPrinter(EscPoSPrinter printer) {
		if (printer == null)
			return;
		try {
			if (printer instanceof JavaPosPrinter)
				((JavaPosPrinter) printer).releaseAndClosePrinter();
			printer.getPosSerialPort().close();
		} catch (Exception e) {
			// the port is already closed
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
	 * console, with the transaction scheme saved with it. False when the barcode names no saved document.
	 */
	public boolean openDocument(String barcode) throws Exception {
		int documentId = TransactionSellingMode.getTransactionId(barcode);
		if (documentId <= 0 || persistenceManager.getTransaction().getRow(persistenceManager.getConnection(), documentId).isEmpty())
			return false;
		clearConsole();
		TransactionSellingMode mode = TransactionSellingMode.getTypeFromBarocde(barcode);
		if (mode != null)
			setSellMode(mode.getId(), false);
		discountManager.restoreTransactionDiscount(persistenceManager.getConnection(), documentId);
		TransactionManager.openTransaction(persistenceManager.getConnection(), persistenceManager, consoleTableModel, discountManager, this, documentId);
		transactionId = documentId;
		return true;
	}

	/** The till documents (formats/documentation) of this window: a purchase order's, else a sale's. */
	public ArrayList<String> getDocumentNames() {
		return PluginTillDocuments.getDocumentNames(new ArrayList<String>(Arrays.asList(sellMode == MODE_PURCHASE_ORDER ? PluginTillDocuments.DOC_WINDOW_IDENTIFIER_TILL_PO
				: DOCUMENT_WINDOW_TILL)));
	}

	/** Writes the till document of this name for the document in the console. */
	public void printDocument(String name) {
		new PluginTillDocuments().generateDocument(persistenceManager, name, transactionId, sellMode == MODE_PURCHASE_ORDER, netPriceMode);
	}

	/** Empties the console for a new over-the-counter sale. */
	void clearConsole() throws SQLException {
		consoleTableModel.setRowCount(0);
		transactionId = 0;
		discountManager.restoreTransactionDiscount(persistenceManager.getConnection(), transactionId); // none: no transaction scheme of the last sale stays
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
	 * Totals the line prices of the console, less the transaction scheme's discount, into the display.
	 */
	public void calculateSubTotal() {
		tillDisplayPanel.subTotalLabel.setText(new DecimalFormat("#,##0.00").format(getTotal() - getTransactionDiscountAmount()) + (netPriceMode ? " nett" : ""));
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
	 * (wrappingTypeDomainId) or a message (messageTypeDomainId), or when enforceColor is set.
	 */
	public JButton buildLightButton(Integer wrappingTypeDomainId, Integer messageTypeDomainId, boolean enforceColor) {
		JButton light = new JButton();
		boolean lit = enforceColor || (wrappingTypeDomainId != null && wrappingTypeDomainId.intValue() > 0) || (messageTypeDomainId != null && messageTypeDomainId.intValue() > 0);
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
				EscPoSPrinter printer = null;
				try {
					printer = new EscPoSPrinter(new PoSCommPort(persistenceManager, PoSCommPort.TYPE_RECEIPT_PRINTER), persistenceManager);
					printer.writeFileContent(new File(AbstractChipAndPinInterface.RECEIPT_MERCHANT_COPY), false);
					printer.finalFeedAndCut();
					retry = false;
				} catch (Exception e) {
					retry = ExceptionManager.handleSerialPrinterException(this, e);
				} finally {
					closeReceiptPrinter(printer);
				}
			}
		}
	}

}
