package co.obvanex.ui.backoffice;

import co.obvanex.drivers.PoSCommPort;
import co.obvanex.model.FrameModelInterface;
import co.obvanex.model.managers.FeatureManager;
import co.obvanex.model.utils.BlackBox;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.ReportCriteriaModel;
import co.obvanex.model.utils.helpers.FileHelper;
import co.obvanex.model.utils.helpers.ReportsHelper;
import co.obvanex.model.utils.vatchange.VATChanger;
import co.obvanex.model.website.utils.Uploader;
import co.obvanex.persistence.A4Labels;
import co.obvanex.persistence.Cards;
import co.obvanex.persistence.Labels;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.Report;
import co.obvanex.persistence.Reports;
import co.obvanex.persistence.SystemCred;
import co.obvanex.persistence.SystemPreferences;
import co.obvanex.persistence.VendorArticleClsfn;
import co.obvanex.persistence.Website;
import co.obvanex.persistence.utils.Importer;
import co.obvanex.ui.backoffice.report.LabelDialog;
import co.obvanex.ui.backoffice.report.ReportOtherCriteriaPanel;
import co.obvanex.ui.backoffice.stockedit.MultiChannelAttributesTabPanel;
import co.obvanex.ui.till.PoSFrame;
import co.obvanex.ui.utils.Splash;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyVetoException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The back office window: a desktop of internal frames over the local database, with a menu item
 * for each back office job: reports, labels and cards, the stock import wizard, the Barcode Connect
 * look-up (its result shown at the end of the menu bar), the Amazon attributes of a product, backup
 * and optimise, the website upload, eBay listing and the VAT change.
 */
public class BOFrame extends JFrame implements FrameModelInterface, ActionListener {

	private static final long serialVersionUID = -4412398650937710852L;

	/** set once the VAT changer has converted the standard rate */
	public static boolean vatChangeMade = false;

	/** the root of the stock tree, the reports' @ (vendor article ACTIVE) */
	static final int ACTIVE_STOCK_ROOT_ID = 1;

	/** the lists a report's rows can be chosen from, and their queries (the row's id first) */
	static final String[] LIST_NAMES = { "Products", "Customers", "Staff", "Discount Schemes" };
	static final String[] LIST_SQL = {
			"select va.vendor_article_id \"Id\", va.vendor_article_code \"Code\", va.short_description \"Description\", va.price \"Price\""
					+ " from vendor_article va, article a where a.article_id = va.article_id and a.article_type_domain_id in (1010, 1016)"
					+ " order by va.vendor_article_code",
			"select customer_id \"Id\", name \"Customer\" from customer order by name",
			"select till_operator_id \"Id\", till_operator_name \"Staff\" from till_operator order by till_operator_name",
			"select discount_scheme_id \"Id\", description \"Discount Scheme\" from discount_scheme order by description" };
	/** the label lines of each customer of a temp_record_list group: name, then the billing address */
	static final String CUSTOMER_LABELS_SQL = "select c.name, a.address_line1, a.address_line2, a.address_line3, a.county, a.country, a.post_code,"
			+ " a.special_instructions, c.account_ref from temp_record_list trl join customer c on c.customer_id = trl.id"
			+ " left outer join address_clsfn ac on ac.object_id = c.customer_id and ac.address_type_domain_id = 1051 and ac.address_clsfn_domain_id = 1071"
			+ " left outer join address a on a.address_id = ac.address_id where trl.group_id = ? order by c.name";
	static final String CHANNELS_SQL = "select channel_id \"Id\", channel_name \"Channel\" from channel order by channel_name";
	static final String WEBSITES_SQL = "select website_id \"Id\", description \"Website\", website_url \"URL\", application_folder \"Folder\" from website";

	static final String DATE_FORMAT = "dd/MM/yyyy";

	PersistenceManager persistenceManager;
	JDesktopPane desktopPane = new JDesktopPane();
	BlackBox blackBox;

	public BOFrame(PersistenceManager persistenceManager) {
		super(PoSFrame.APPLICATION_NAME + " Back Office");
		this.persistenceManager = persistenceManager;
		setContentPane(desktopPane);
		JMenuBar menuBar = new JMenuBar();
		addMenu(menuBar, "File", new String[] { "Backup", "Optimise", "Exit" });
		addMenu(menuBar, "Reports", new String[] { "Run Report" });
		addMenu(menuBar, "Labels", new String[] { "Product Labels", "Customer Labels", "Shelf Cards", "A4 Labels" });
		addMenu(menuBar, "Stock", new String[] { "Import Stock", "Barcode Connect", "Amazon Attributes" });
		addMenu(menuBar, "Website", new String[] { "Upload to Website", "List on eBay" });
		addMenu(menuBar, "Tools", new String[] { "VAT Change" });
		setJMenuBar(menuBar);
		blackBox = new BlackBox(persistenceManager, this) {
			public void notifyMessageProductsFromBlackBox(String message) {
				getNumberFoundLabel().setText(message);
			}
		};
		menuBar.add(blackBox.getNumberFoundLabel());
		setSize(1024, 768);
	}

	private void addMenu(JMenuBar menuBar, String name, String[] items) {
		JMenu menu = new JMenu(name);
		for (String item : items) {
			JMenuItem menuItem = new JMenuItem(item);
			menuItem.addActionListener(this);
			menu.add(menuItem);
		}
		menuBar.add(menu);
	}

	public PersistenceManager getPersistenceManager() {
		return persistenceManager;
	}

	/**
	 * Brings the internal frame that holds the component (or this window) to the front.
	 */
	public void bringFrameToTop(JComponent toBeBroughtForward) {
		Container parent = getParentWindow(toBeBroughtForward);
		if (parent instanceof JInternalFrame) {
			((JInternalFrame) parent).toFront();
			try {
				((JInternalFrame) parent).setSelected(true);
			} catch (PropertyVetoException e) {
			}
		}
		toFront();
	}

	/**
	 * Runs the menu item chosen: each asks for what its job needs, then runs it.
	 */
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		try {
			if (command.equals("Backup")) {
				FileHelper.doBackup(desktopPane);
			} else if (command.equals("Optimise")) {
				FileHelper.doOptimise(persistenceManager, desktopPane);
			} else if (command.equals("Exit")) {
				System.exit(0);
			} else if (command.equals("Run Report")) {
				chooseAndRunReport();
			} else if (command.equals("Product Labels")) {
				JComboBox formats = new JComboBox(new Labels().getLabelNames());
				JCheckBox oneEach = new JCheckBox("One label for each product (else one for each in stock)", true);
				LabelDialog dialog = chooseProducts(command, new JComponent[] { new JLabel("Label format"), formats, oneEach });
				if (dialog.isOkPressed())
					printProductLabels(dialog, (String) formats.getSelectedItem(), dialog.buildInclusionList(persistenceManager), oneEach.isSelected());
			} else if (command.equals("Customer Labels")) {
				JComboBox formats = new JComboBox(new Labels().getLabelNames(2));
				JTextField copies = new JTextField("1", 4);
				LabelDialog dialog = new LabelDialog(this, command, options(new JComponent[] { new JLabel("Label format"), formats,
						new JLabel("Labels for each customer"), copies }));
				dialog.list(persistenceManager, LIST_SQL[1]);
				dialog.setVisible(true);
				if (dialog.isOkPressed())
					printCustomerLabels(dialog, (String) formats.getSelectedItem(), dialog.buildInclusionList(persistenceManager),
							Integer.parseInt(copies.getText().trim()));
			} else if (command.equals("Shelf Cards")) {
				JComboBox formats = new JComboBox(new Cards().getCardNames());
				LabelDialog dialog = chooseProducts(command, new JComponent[] { new JLabel("Card format"), formats });
				if (dialog.isOkPressed())
					printCards(dialog, (String) formats.getSelectedItem(), dialog.buildInclusionList(persistenceManager));
			} else if (command.equals("A4 Labels")) {
				JComboBox formats = new JComboBox(new A4Labels().getA4LabelsNames());
				LabelDialog dialog = chooseProducts(command, new JComponent[] { new JLabel("Label format"), formats });
				if (dialog.isOkPressed())
					printA4Labels(dialog, (String) formats.getSelectedItem(), dialog.buildInclusionList(persistenceManager));
			} else if (command.equals("Import Stock")) {
				new Importer(persistenceManager, null);
			} else if (command.equals("Barcode Connect")) {
				if (!FeatureManager.allowBlackBox(persistenceManager))
					JOptionPane.showMessageDialog(this, "This computer is not licensed for Barcode Connect.", PoSFrame.APPLICATION_NAME, JOptionPane.ERROR_MESSAGE);
				else {
					String barcode = JOptionPane.showInputDialog(this, "Barcode to look up in Barcode Connect", command, JOptionPane.QUESTION_MESSAGE);
					if (barcode != null && !barcode.trim().equals(""))
						blackBox.populateBlackBox(persistenceManager, barcode.trim(), null, false);
				}
			} else if (command.equals("Amazon Attributes")) {
				LabelDialog dialog = chooseProducts(command, new JComponent[] { new JLabel("Choose the product") });
				if (dialog.isOkPressed() && dialog.getSelectedId() > 0) {
					LabelDialog channels = new LabelDialog(this, "Channel", options(new JComponent[] { new JLabel("Choose the Amazon channel") }));
					channels.list(persistenceManager, CHANNELS_SQL);
					channels.setVisible(true);
					if (channels.isOkPressed() && channels.getSelectedId() > 0)
						openAmazonAttributes(dialog.getSelectedId(), channels.getSelectedId());
				}
			} else if (command.equals("Upload to Website")) {
				JTextField userName = new JTextField(12);
				JPasswordField password = new JPasswordField(12);
				JCheckBox fullUpdate = new JCheckBox("Full update");
				ReportOtherCriteriaPanel options = options(new JComponent[] { new JLabel("Web database user"), userName, new JLabel("Password"), password,
						fullUpdate });
				LabelDialog dialog = new LabelDialog(this, command, options);
				dialog.list(persistenceManager, WEBSITES_SQL);
				dialog.setVisible(true);
				if (dialog.isOkPressed() && dialog.getSelectedId() > 0)
					uploadToWebsite(dialog.getSelectedId(), userName.getText(), new String(password.getPassword()), fullUpdate.isSelected());
			} else if (command.equals("List on eBay")) {
				JTextField token = new JTextField(20);
				JTextField category = new JTextField(8);
				JCheckBox quoteOnly = new JCheckBox("Quote only");
				LabelDialog dialog = chooseProducts(command, new JComponent[] { new JLabel("eBay token"), token, new JLabel("eBay category"), category,
						quoteOnly });
				if (dialog.isOkPressed())
					listOnEbay(dialog, dialog.buildInclusionList(persistenceManager), token.getText(), Integer.parseInt(category.getText().trim()),
							quoteOnly.isSelected());
			} else if (command.equals("VAT Change")) {
				changeVAT();
			}
		} catch (Exception ex) {
			ExceptionManager.handleException(desktopPane, ex);
		}
	}

	private ReportOtherCriteriaPanel options(JComponent[] components) {
		ReportOtherCriteriaPanel options = new ReportOtherCriteriaPanel();
		options.setLayout(new GridLayout(0, 2, 5, 5));
		for (JComponent component : components)
			options.add(component);
		return options;
	}

	/**
	 * Shows the products to choose from above the options of the job; closed once chosen.
	 */
	LabelDialog chooseProducts(String title, JComponent[] options) throws Exception {
		LabelDialog dialog = new LabelDialog(this, title, options(options));
		dialog.list(persistenceManager, LIST_SQL[0]);
		dialog.setVisible(true);
		return dialog;
	}

	/**
	 * Asks for a report of the Reports catalogue, its output, period and the rows it covers, then
	 * runs it, here or on the hosted report server, and opens the file.
	 */
	void chooseAndRunReport() throws Exception {
		final JComboBox reports = new JComboBox(new Reports(persistenceManager).getReportsAsStrings());
		JComboBox output = new JComboBox(new String[] { "PDF", "Excel" });
		Calendar yearAgo = Calendar.getInstance();
		yearAgo.add(Calendar.YEAR, -1);
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		JTextField dateFrom = new JTextField(sdf.format(yearAgo.getTime()));
		JTextField dateTo = new JTextField(sdf.format(new Date()));
		final JComboBox list = new JComboBox(LIST_NAMES);
		JCheckBox hosted = new JCheckBox("Run on the hosted report server");
		final LabelDialog dialog = new LabelDialog(this, "Run Report", options(new JComponent[] { new JLabel("Report"), reports,
				new JLabel("Output"), output, new JLabel("From (" + DATE_FORMAT + ")"), dateFrom, new JLabel("To"), dateTo,
				new JLabel("Rows the report covers"), list, hosted }));
		list.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					dialog.list(persistenceManager, LIST_SQL[list.getSelectedIndex()]);
				} catch (Exception ex) {
					ExceptionManager.handleException(dialog.getTable(), ex);
				}
			}
		});
		dialog.list(persistenceManager, LIST_SQL[0]);
		dialog.setVisible(true);
		if (dialog.isOkPressed() && reports.getSelectedIndex() > 0) {
			runReport((String) reports.getSelectedItem(), output.getSelectedIndex() == 0 ? ReportsHelper.REPORT_OUTPUT_PDF
					: ReportsHelper.REPORT_OUTPUT_EXCEL, sdf.parse(dateFrom.getText()), sdf.parse(dateTo.getText()),
					dialog.buildInclusionList(persistenceManager), null, hosted.isSelected());
		}
	}

	/**
	 * Runs the report of the catalogue named reportName over the period and the rows of the
	 * temp_record_list group, for this site's tills, to a PDF or Excel file (reportPathAndFilename,
	 * or else a file the report names, which is then opened). Returns the report's file and rows.
	 * A hosted report is sent with its rows to the hosted report gateway instead, which runs it
	 * and whose copy is opened once ready; then null is returned.
	 */
	public Pair runReport(String reportName, int reportOutput, Date dateFrom, Date dateTo, int tempRecordsGroupId, String reportPathAndFilename,
			boolean hosted) throws Exception {
		Report report = new Reports(persistenceManager).getReport(reportName);
		ReportCriteriaModel criteria = new ReportCriteriaModel();
		criteria.setUseHostedReports(hosted);
		criteria.setInclusionList(persistenceManager.getConnection(), tempRecordsGroupId);
		criteria.setParamDate(new Date[] { dateFrom, dateTo });
		Calendar toEnd = Calendar.getInstance(); // the To date's whole day: the report SQL compares times
		toEnd.setTime(dateTo);
		toEnd.set(Calendar.HOUR_OF_DAY, 23);
		toEnd.set(Calendar.MINUTE, 59);
		toEnd.set(Calendar.SECOND, 59);
		criteria.setParamDatetime(new Date[] { dateFrom, toEnd.getTime() });
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		criteria.setDateHeading(sdf.format(dateFrom) + " to " + sdf.format(dateTo));
		boolean nettPriceMode = persistenceManager.getSystemOption().getValueBoolean("[ConfigurationOptions, TillPreferences, NettPriceMode]");
		return ReportsHelper.generateReport(report, reportName, ACTIVE_STOCK_ROOT_ID, tempRecordsGroupId, criteria, null, null,
				"" + persistenceManager.getSiteId(), "-1", "-1", 0, "", false, false, nettPriceMode, false, reportPathAndFilename == null, reportOutput,
				reportPathAndFilename, null);
	}

	private int preference(String key) {
		try {
			return Integer.parseInt("" + persistenceManager.getSystemPreferences().getValue(key));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Prints a label of the format for each product of the group (oneEach), or one for each in
	 * stock, on the label printer, at the margins of the preferences.
	 */
	public ArrayList printProductLabels(LabelDialog dialog, String labelFormatName, int tempRecordsGroupId, boolean oneEach) throws Exception {
		return ReportsHelper.generateProductLabels(dialog, persistenceManager, labelFormatName, null, 0, 0, tempRecordsGroupId, null, null, null,
				new Hashtable(), oneEach, !oneEach, false, false, 0, 0, false, preference(SystemPreferences.LABEL_FORMAT_TOP_MARGIN),
				preference(SystemPreferences.LABEL_FORMAT_LEFT_MARGIN), preference(SystemPreferences.LABEL_FORMAT_DENSITY));
	}

	/**
	 * Prints copies labels of the format for each customer of the group on the label printer: the
	 * customer's name and address lines, special instructions and account reference.
	 */
	public ArrayList printCustomerLabels(LabelDialog dialog, String labelFormatName, int tempRecordsGroupId, int copies) throws Exception {
		ArrayList rows = new ArrayList();
		PreparedStatement ps = persistenceManager.getConnection().prepareStatement(CUSTOMER_LABELS_SQL);
		try {
			ps.setInt(1, tempRecordsGroupId);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				Hashtable row = new Hashtable();
				for (int line = 1; line <= 7; line++)
					row.put("ADDRESS_LINE" + line, rs.getString(line) == null ? "" : rs.getString(line));
				row.put(PoSCommPort.CUSTOMER_LABEL_FIELD8_SPECIAL_INSTRUCTIONS, rs.getString(8) == null ? "" : rs.getString(8));
				row.put(PoSCommPort.CUSTOMER_LABEL_FIELD11_ACCOUNT_REF, rs.getString(9) == null ? "" : rs.getString(9));
				row.put(PoSCommPort.CUSTOMER_LABEL_FIELD9_TRANSACTION_ID, 0);
				row.put(PoSCommPort.CUSTOMER_LABEL_FIELD10_QTY, copies);
				rows.add(row);
			}
		} finally {
			ps.close();
		}
		return ReportsHelper.generateCustomerLabels(dialog, persistenceManager, labelFormatName, rows, copies, 0, tempRecordsGroupId, null, null, null,
				new Hashtable(), false, false, false, false, 0, false, preference(SystemPreferences.LABEL_FORMAT_TOP_MARGIN),
				preference(SystemPreferences.LABEL_FORMAT_LEFT_MARGIN), preference(SystemPreferences.LABEL_FORMAT_DENSITY));
	}

	/**
	 * Writes a PDF of shelf cards of the format, one for each product of the group, laid out as the
	 * preferences say.
	 */
	public ArrayList printCards(LabelDialog dialog, String cardFormatName, int tempRecordsGroupId) throws Exception {
		return ReportsHelper.generateCards(dialog, persistenceManager, cardFormatName,
				"" + persistenceManager.getSystemPreferences().getValue(SystemPreferences.CARD_FORMAT_FONT), Cards.getCardFontSize(cardFormatName),
				Cards.getNumCardsAcross(cardFormatName), preference(SystemPreferences.CARD_FORMAT_ROWS_DOWN),
				preference(SystemPreferences.CARD_FORMAT_ROWS_HEADER), preference(SystemPreferences.CARD_FORMAT_ROWS_FOOTER), null, 0, 0,
				tempRecordsGroupId, null, null, null, new Hashtable(), true, false, false, false, 0, false);
	}

	/**
	 * Writes a PDF of A4 sheet labels of the format, one for each product of the group.
	 */
	public ArrayList printA4Labels(LabelDialog dialog, String labelFormatName, int tempRecordsGroupId) throws Exception {
		return ReportsHelper.generateA4Labels(dialog, persistenceManager, labelFormatName,
				"" + persistenceManager.getSystemPreferences().getValue(SystemPreferences.A4LABEL_FORMAT_FONT), A4Labels.getCardFontSize(labelFormatName),
				A4Labels.getNumLabelsAcross(labelFormatName), A4Labels.getRowsPerA4Label(labelFormatName),
				preference(SystemPreferences.A4LABEL_FORMAT_TOP_MARGIN), preference(SystemPreferences.A4LABEL_FORMAT_SIDE_MARGINS), 0, null, 0, 0,
				tempRecordsGroupId, null, null, null, new Hashtable(), true, false, false, false, 0, false, false, 0, false, false);
	}

	/**
	 * Lists each product of the group on eBay at its price as a 7 day Buy It Now listing (or only
	 * asks for a quote), then shows the results.
	 */
	public ArrayList listOnEbay(LabelDialog dialog, int tempRecordsGroupId, String token, int categoryId, boolean quoteOnly) throws Exception {
		return ReportsHelper.sendToEbay(dialog, persistenceManager, quoteOnly, token, tempRecordsGroupId, categoryId, 100, 100, 7, false, 0, true,
				false, 0, 0, 3);
	}

	/**
	 * Uploads the back office's data to the website, as the upload service does.
	 */
	public void uploadToWebsite(int websiteId, String userName, String password, boolean fullUpdate) throws Exception {
		String aliasPrefix = persistenceManager.getWebsite().getAlias() + ".";
		Hashtable websiteRow = persistenceManager.getWebsite().getRow(websiteId);
		new Uploader().upload(this, persistenceManager, websiteId, userName, password, (String) websiteRow.get(aliasPrefix + Website.WEBSITE_URL),
				(String) websiteRow.get(aliasPrefix + Website.APPLICATION_FOLDER), fullUpdate);
	}

	/**
	 * Opens the product's attributes on the Amazon channel in a window of the desktop, where Save
	 * stores them.
	 */
	public MultiChannelAttributesTabPanel openAmazonAttributes(int vendorArticleId, int channelId) {
		final MultiChannelAttributesTabPanel attributesPanel = new MultiChannelAttributesTabPanel(persistenceManager, channelId, vendorArticleId,
				VendorArticleClsfn.getBestVendorArticleClsfnId(persistenceManager.getConnection(), vendorArticleId, ACTIVE_STOCK_ROOT_ID));
		JButton save = new JButton("Save");
		save.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				attributesPanel.save();
			}
		});
		JPanel buttons = new JPanel();
		buttons.add(save);
		BOInternalFrame frame = new BOInternalFrame();
		frame.setTitle("Amazon Attributes - " + persistenceManager.getVendorArticle().getCode(vendorArticleId));
		frame.setClosable(true);
		frame.setResizable(true);
		JPanel top = new JPanel(new BorderLayout());
		top.add(attributesPanel, BorderLayout.NORTH);
		frame.getContentPane().add(new JScrollPane(top), BorderLayout.CENTER);
		frame.getContentPane().add(buttons, BorderLayout.SOUTH);
		frame.setSize(700, 500);
		desktopPane.add(frame);
		frame.setVisible(true);
		return attributesPanel;
	}

	/**
	 * Runs the standard VAT rate change on the local and master databases behind a splash.
	 */
	void changeVAT() {
		Splash splash = new Splash("Checking the standard VAT rate, please wait...");
		splash.setVisible(true);
		try {
			VATChanger.runVATChangeSQL(splash);
		} finally {
			splash.dispose();
		}
		JOptionPane.showMessageDialog(this, vatChangeMade ? "The standard VAT rate has been changed." : "No VAT rate change is due.",
				PoSFrame.APPLICATION_NAME, JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * A connection to the local database named by the URL in the configuration text, as the
	 * local SYSDBA. Auto-commit is off.
	 */
	public static Connection connectToLocalDb(String configText) throws Exception {
		String localDataSource = PersistenceManager.setupConnectionParamsLocal(configText);
		PersistenceManager.initialiseVirtualHost();
		Connection conn = DriverManager.getConnection(localDataSource, "SYSDBA", PersistenceManager.localDBpassword);
		conn.setAutoCommit(false);
		return conn;
	}

	/**
	 * A connection to the master database file remoteFileName on the host, location and
	 * credentials of the credentials file. Auto-commit is off.
	 */
	public static Connection connectToMasterDb(SystemCred cred, String configText, String remoteFileName) throws Exception {
		PersistenceManager.setupConnectionParamsMaster(configText);
		String masterDataSource = "jdbc:firebirdsql:" + cred.getValue(SystemCred.DB_HOST) + "/" + cred.getValue(SystemCred.DB_PORT) + ":"
				+ cred.getValue(SystemCred.REMOTE_ROOT) + cred.getValue(SystemCred.REMOTE_LOCATION) + "/" + remoteFileName;
		Connection conn = DriverManager.getConnection(masterDataSource, cred.getValue(SystemCred.DB_USERNAME) + "", cred.getValue(SystemCred.DB_PASSWORD) + "");
		conn.setAutoCommit(false);
		return conn;
	}

	/**
	 * The back office window that holds the container (e.g. its desktop pane), or null.
	 */
	public static BOFrame getBOFrame(Container desktopPane) {
		if (desktopPane instanceof BOFrame)
			return (BOFrame) desktopPane;
		return (BOFrame) SwingUtilities.getAncestorOfClass(BOFrame.class, desktopPane);
	}

	/**
	 * The internal frame or window that holds the component, or null.
	 */
	public static Container getParentWindow(Component c) {
		Container parent = c.getParent();
		while (parent != null && !(parent instanceof JInternalFrame) && !(parent instanceof Window))
			parent = parent.getParent();
		return parent;
	}

	/**
	 * The back office start: the local database of the working directory's settings, the licence
	 * check, then the window.
	 */
	public static void main(String[] args) {
		try {
			PersistenceManager pm = PoSFrame.startPersistenceManager();
			if (!PoSFrame.isLicensed(pm, FeatureManager.allowBackOffice(pm)))
				System.exit(1);
			BOFrame frame = new BOFrame(pm);
			frame.setDefaultCloseOperation(EXIT_ON_CLOSE);
			frame.setVisible(true);
		} catch (Exception e) {
			ExceptionManager.writeToErrorLog(e);
			JOptionPane.showMessageDialog(null, e.getMessage(), PoSFrame.APPLICATION_NAME, JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}
	}

}
