/*
 * Loads a tree-shaped configuration file with a SAX parser into a flat table that maps bracketed
 * path strings, such as "[ConfigurationOptions, DataSource, Identifier]", to values, and answers
 * typed lookups against that table. Each load checks the data source identifier and, when it is
 * not recognised, moves the file aside, copies the backup over it and loads again, giving up after
 * ten attempts. writeTreeFromTemplate merges the current values into a newer template, writes the
 * result and reloads. writeTree writes the in-memory tree and reloads. Static helpers skip the
 * parsed table: they search the raw file text for a name attribute, some cache what they find, and
 * one resolves profile settings from the database by till, site and company.
 */
package co.obvanex.persistence;

import co.obvanex.model.dndtree.DefaultXMLTreeBuilderHandler;
import co.obvanex.model.dndtree.DnDTreeNode;
import co.obvanex.model.dndtree.WriteXMLNodeVisitor;
import co.obvanex.model.dndtree.WriteXMLTreeNodeVisitor;
import co.obvanex.model.dndtree.WriteXMLTreeWalker;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.ResourceManager;
import co.obvanex.model.utils.Security;
import co.obvanex.model.utils.helpers.FileHelper;
import co.obvanex.model.website.XML.XMLNode;
import co.obvanex.model.website.XML.XMLParser;
import co.obvanex.persistence.utils.XMLSerialiser;
import co.obvanex.persistence.utils.XMLTree;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Stack;

import javax.swing.event.TreeModelEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Acts as the XMLTree that the shared tree-builder handler and tree walker receive as "this". Once
 * the configuration is parsed, getRootNode is the tree the walker writes out. Most of the
 * interface's tree-editing, filtering and listener members do nothing here and return 0, false or
 * null. The values that callers read come from valueForPath, not from the tree.
 */
public class SystemOption implements XMLTree {

	Stack entityStack = new Stack();
	Stack treeStack = new Stack();
	DefaultMutableTreeNode rootNode = null;
	/**
	 * Maps each bracketed path string to its value. initialise hands this table to the SAX
	 * handler, and setValueForPath and moveDepricatedValues write into it. It is a Hashtable, so
	 * it accepts no null keys or values. Lookups join the value to "", so a missing key comes back
	 * as the four-character text "null".
	 */
	Hashtable valueForPath = new Hashtable();
	/**
	 * Receives the values parsed from the template file, so they stay apart from valueForPath. The
	 * visitor in writeTreeFromTemplate reads valueForPath as the values to keep, and this
	 * separation leaves them intact.
	 */
	Hashtable templateValueForPath = new Hashtable();
	/**
	 * Prefix joined directly onto the file name for the existence check and the read in
	 * initialise, and for the template existence check and read in writeTreeFromTemplate. The
	 * backup restore, the template comparison and every write use the bare file names, so those
	 * resolve against the working directory.
	 */
	String websiteRealPath = "";
	/**
	 * Counts how many times this instance has restored the backup, across recursive initialise
	 * calls and later reloads. No shown code resets it, so the limit of ten restore attempts
	 * covers the whole lifetime of the instance.
	 */
	int loopCounter = 0;

	public SystemOption() throws org.xml.sax.SAXException, javax.xml.parsers.ParserConfigurationException, Exception {
		initialise();
	}

	/**
	 * The path is concatenated straight onto the file name with no separator, so a directory
	 * prefix has to end with its own separator. The default constructor keeps the empty prefix and
	 * reads from the working directory.
	 */
	public SystemOption(String websiteRealPath) throws org.xml.sax.SAXException, javax.xml.parsers.ParserConfigurationException, Exception {
		this.websiteRealPath = websiteRealPath;
		initialise();
	}

	/**
	 * Parses the configuration, validates the identifier, restores the backup if needed, then sets
	 * the static screen, head-office and layout settings from the loaded values. Any parse or I/O
	 * failure inside the try is printed and swallowed, so the method carries on with whatever the
	 * table already holds. The only exceptions it lets out are the corrupt-configuration
	 * IOException and a failure while closing the stream.
	 */
	private void initialise() throws IOException, ParserConfigurationException, SAXException {

		// A missing file returns at once with nothing loaded and skips the layout and flag setup
		// below. Every getter then answers with its empty default: the text "null", 0, 0.0 or
		// false.
		if (!new File(websiteRealPath + SystemOption.XML_INPUT_FILE).exists()) {
			System.out.println("Configuration file not found: " + new File(websiteRealPath + SystemOption.XML_INPUT_FILE).getAbsolutePath());
			return;
		}

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(websiteRealPath + SystemOption.XML_INPUT_FILE);
			// The handler gets the shared table, so parsed values land directly in valueForPath.
			// This method does not clear the table first, so on a reload any key missing from the
			// new file keeps the value it had before.
			DefaultXMLTreeBuilderHandler handler = new DefaultXMLTreeBuilderHandler(this);
			handler.setValueForPath(valueForPath);

			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Both SAX features turn off external general and external parameter entities, so the
			// parser does not pull in content referenced from outside the file.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = factory.newSAXParser();
			saxParser.parse(fis, handler);

			// An identifier is accepted when, after trimming, it equals LIVE in any case, or when
			// its upper-cased untrimmed text starts with TRAIN, DEV, TESTTRAIN or TESTLIVE.
			// Examples: " live " passes, "Train2" passes, "TEMPLATE" fails, and " DEV" fails
			// because of its leading space. A missing identifier reads as the text "null", which
			// is not null and not blank, but it still fails the second test.
			String idCheck = getValue("[ConfigurationOptions, DataSource, Identifier]");
			boolean failed = ( idCheck == null || idCheck.trim().equals("") || idCheck.equals("TEMPLATE") );
			boolean success = (idCheck != null && ( idCheck.trim().equalsIgnoreCase("LIVE") || idCheck.toUpperCase().startsWith("TRAIN") || idCheck.toUpperCase().startsWith("DEV") 
				|| idCheck.toUpperCase().startsWith("TESTTRAIN") || idCheck.toUpperCase().startsWith("TESTLIVE") ));
			if (failed || !success) {
				System.out.println("RESTORED CONFIGURATION BACKUP");
				// The rejected file is renamed with a millisecond timestamp prefix rather than
				// deleted. The backup file is then copied into its place under the bare file name.
				new File(SystemOption.XML_INPUT_FILE).renameTo(new File("" + PersistenceManager.getTimeInMillis() + "_" + SystemOption.XML_INPUT_FILE));
				FileHelper.fileCopy(new File(SystemOption.XML_INPUT_FILE_BACKUP), new File(SystemOption.XML_INPUT_FILE));
				// Each failure raises the counter and parses again, and recursion stops once the
				// counter reaches 10. When a nested call succeeds, it runs the layout and flag
				// steps below, and each enclosing frame then runs them again as it returns.
				loopCounter++;
				if (loopCounter < 10) {
					initialise();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				fis.close();
			}
		}

		// Because the counter belongs to the instance and is never reset, any later reload on this
		// instance also throws once ten restores have happened.
		if (loopCounter >= 10) {
			throw new IOException("Your configuration file appears corrupt, please inform technical support.");
		}

        // Layout template 4 turns on the static 800x600 flag. A missing value gives 0, and a
        // non-numeric value makes getValueInt throw, which is caught here and gives false. The
        // flag is static, so the instance loaded most recently decides it for everyone.
        use800x600screen = false;
        try {
        	use800x600screen = (getValueInt("[ConfigurationOptions, TillPreferences, Layout, LayoutTemplate]") == 4);
        } catch (Exception ee) {
        	use800x600screen = false;
        }

        isELOCustomerDisplayInstalled();

		// Initialise the cache
		useVirtualHeadOffice = false;
		try {
			// Copies the configured flag into the static field. Any value whose first character is
			// not Y or y, including a missing value, gives false.
			useVirtualHeadOffice = getValueBoolean("[ConfigurationOptions, BOPreferences, UseVirtualHeadOffice]");
		} catch (Exception ee) {
			useVirtualHeadOffice = false;
		}

		// Runs only while the layout is still 0, so these image paths are set up just once,
		// however many instances are loaded later. This matters because BUTTON_ROUND_SILVER is
		// prefixed in place; a second run would prefix it twice.
		if (ResourceManager.layout == 0) {
			ResourceManager.layout = 3;
			try {
				ResourceManager.layout = getValueInt("[ConfigurationOptions, TillPreferences, Layout, LayoutTemplate]");
				if (ResourceManager.layout < 3) {
					ResourceManager.layout = 3;
				}
			} catch (Exception e) {}

			// The layout here is at least 3. A missing key gives 0 and a lower number is raised to
			// 3, while a parse failure leaves the default 3. For example, LayoutTemplate "4" gives
			// the folder "images/4/", and a missing value gives "images/3/".
			ResourceManager.KEY_IMAGES_FOLDER = "images/" + ResourceManager.layout + "/";
			ResourceManager.BUTTON_ROUND_SILVER = ResourceManager.KEY_IMAGES_FOLDER + ResourceManager.BUTTON_ROUND_SILVER;
			if (ResourceManager.layout >= 3) {
				ResourceManager.NUMBER_KEY_FOREGROUND = Color.GRAY;
			}
		}
	}

	public DefaultMutableTreeNode getRootNode() {
		return rootNode;
	}

	public void setRootNode(DefaultMutableTreeNode node) {
		rootNode = node;
	}

	/**
	 * The cast to DnDTreeNode means any other node type throws ClassCastException. The root-key
	 * lookups in writeTree and writeTreeFromTemplate also go through here, so a null root fails at
	 * that point.
	 */
	public Object getAttributeValue(DefaultMutableTreeNode node, String attributeType) {
		return ((DnDTreeNode) node).getAttributeValue(attributeType);
	}

	public void setAttributeValue(DefaultMutableTreeNode node, String attributeType, Object value) {
		((DnDTreeNode) node).setAttributeValue(attributeType, value);
	}

	/**
	 * CONSTANTS
	 */
	public static final String[] ENCRYPTED_NODES = {
		"[ConfigurationOptions, Website, PaymentProviderUserId]",
		"[ConfigurationOptions, Website, PaymentProviderStoreId]",
		"[ConfigurationOptions, Website, PaymentProviderSecKey]"
	};

	/**
	 * Bare relative name: it is combined with websiteRealPath only for reads, while writes and
	 * backups use it as it stands, against the working directory.
	 */
	public static final String XML_INPUT_FILE = "configuration.tex";

	public static final String XML_INPUT_COPY_FILE = "configuration_copy.tex";
	public static final String XML_INPUT_TEMPLATE_FILE = "configuration_template.tex";
	/**
	 * Copy of the last configuration that passed the identifier check after a template merge.
	 * initialise and writeTreeFromTemplate copy it back over the main file when the identifier
	 * fails.
	 */
	public static final String XML_INPUT_FILE_BACKUP = "bkconf.tex";
	/**
	 * Copy of the template as it was when last applied. writeTreeFromTemplate compares the current
	 * template against it and merges only when the two differ.
	 */
	public static final String XML_INPUT_TEMPLATE_FILE_BACKUP = "bkconf_temp.tex";
	public static final String IR_DATABASE_OVERRIDE_TOKEN = "!IR!";

	/**
	 * Every path constant uses the same form as the key that the visitor in writeTreeFromTemplate
	 * builds: the key attributes from root to node, joined by a comma and a space and wrapped in
	 * square brackets. A constant only matches if every element and every separator is exact.
	 */
	public static final String RECEIPT_PRINTER_CASH_DRAWER_ONLY = "[ConfigurationOptions, ReceiptPrinterSettings, UseCashDrawerOnly]";
	public static final String RECEIPT_PRINTER_USE_DEFAULT = "[ConfigurationOptions, ReceiptPrinterSettings, UseDefaultPrinter]";
	public static final String RECEIPT_PRINTER_DEFAULT_PAGE_WIDTH = "[ConfigurationOptions, ReceiptPrinterSettings, DefaultPrinterPageWidth]";
	public static final String RECEIPT_PRINTER_DEFAULT_PAGE_HEIGHT = "[ConfigurationOptions, ReceiptPrinterSettings, DefaultPrinterPageHeight]";
	public static final String RECEIPT_PRINTER_DEFAULT_MARGIN_TOP = "[ConfigurationOptions, ReceiptPrinterSettings, DefaultPrinterMarginTop]";
	public static final String RECEIPT_PRINTER_DEFAULT_MARGIN_BOTTOM = "[ConfigurationOptions, ReceiptPrinterSettings, DefaultPrinterMarginBottom]";
	public static final String RECEIPT_PRINTER_DEFAULT_MARGIN_LEFT = "[ConfigurationOptions, ReceiptPrinterSettings, DefaultPrinterMarginLeft]";
	public static final String RECEIPT_PRINTER_DEFAULT_MARGIN_RIGHT = "[ConfigurationOptions, ReceiptPrinterSettings, DefaultPrinterMarginRight]";

	public static final String RECEIPT_PRINTER_USE_ESCPOS = "[ConfigurationOptions, ReceiptPrinterSettings, UseEscPosPrinter]";
	public static final String RECEIPT_PRINTER_USE_JAVAPOS = "[ConfigurationOptions, ReceiptPrinterSettings, UseJavaPosPrinter]";
	public static final String RECEIPT_PRINTER_USE_HOSPITALITY = "[ConfigurationOptions, ReceiptPrinterSettings, UseHospitalityJavaPosPrinter]";
	public static final String RECEIPT_PRINTER_STOP_BITS = "[ConfigurationOptions, ReceiptPrinterSettings, StopBits1]";
	public static final String RECEIPT_PRINTER_DATA_BITS = "[ConfigurationOptions, ReceiptPrinterSettings, DataBits1]";
	public static final String RECEIPT_PRINTER_PORT_OWNER = "[ConfigurationOptions, ReceiptPrinterSettings, PortOwner1]";
	public static final String RECEIPT_PRINTER_COM_PORT = "[ConfigurationOptions, ReceiptPrinterSettings, COMPort1]";
	public static final String RECEIPT_PRINTER_PORT_PARITY = "[ConfigurationOptions, ReceiptPrinterSettings, PortParity1]";
	public static final String RECEIPT_PRINTER_BAUD_RATE = "[ConfigurationOptions, ReceiptPrinterSettings, BaudRate1]";
	public static final String RECEIPT_PRINTER_ASK_BEFORE_PRINT = "[ConfigurationOptions, ReceiptPrinterSettings, AskBeforePrintingReceipt]";

	public static final String LABEL_PRINTER_USE_WINDOWS_PRINTER = "[ConfigurationOptions, LabelPrinterSettings, UseWindowsPrinter]";
	public static final String LABEL_PRINTER_STOP_BITS = "[ConfigurationOptions, LabelPrinterSettings, StopBits2]";
	public static final String LABEL_PRINTER_DATA_BITS = "[ConfigurationOptions, LabelPrinterSettings, DataBits2]";
	public static final String LABEL_PRINTER_PORT_OWNER = "[ConfigurationOptions, LabelPrinterSettings, PortOwner2]";
	public static final String LABEL_PRINTER_COM_PORT = "[ConfigurationOptions, LabelPrinterSettings, COMPort2]";
	public static final String LABEL_PRINTER_PORT_PARITY = "[ConfigurationOptions, LabelPrinterSettings, PortParity2]";
	public static final String LABEL_PRINTER_BAUD_RATE = "[ConfigurationOptions, LabelPrinterSettings, BaudRate2]";
	public static final String LABEL_PRINTER_SPEED = "[ConfigurationOptions, LabelPrinterSettings, Speed2]";
	public static final String LABEL_PRINTER_DENSITY = "[ConfigurationOptions, LabelPrinterSettings, Density2]";
	public static final String LABEL_PRINTER_DPI = "[ConfigurationOptions, LabelPrinterSettings, DPI2]";
	public static final String LABEL_PRINTER_ADDITIONAL_DELAY = "[ConfigurationOptions, LabelPrinterSettings, AdditionalDelay]";
	public static final String LABEL_PRINTER_POPUP_A4SHEET_LABEL_DIALOG_ON_REPORTS_WINDOW = "[ConfigurationOptions, LabelPrinterSettings, Options, PopUpA4SheetLabelDialogOnReportsWindow]";
	public static final String SHEET_LABEL_DISPLAY_SHOW_PACK_QTY = "[ConfigurationOptions, LabelPrinterSettings, Display, ShowPackQtyForSheetLabels]";
	public static final String SHEET_LABEL_DISPLAY_SHOW_SUPPLIER_CODE = "[ConfigurationOptions, LabelPrinterSettings, Display, ShowSupplierCodeForSheetLabels]";

	public static final String CUSTOMER_DISPLAY_STOP_BITS = "[ConfigurationOptions, CustomerDisplay, StopBits3]";
	public static final String CUSTOMER_DISPLAY_DATA_BITS = "[ConfigurationOptions, CustomerDisplay, DataBits3]";
	public static final String CUSTOMER_DISPLAY_PORT_OWNER = "[ConfigurationOptions, CustomerDisplay, PortOwner3]";
	public static final String CUSTOMER_DISPLAY_COM_PORT = "[ConfigurationOptions, CustomerDisplay, COMPort3]";
	public static final String CUSTOMER_DISPLAY_PORT_PARITY = "[ConfigurationOptions, CustomerDisplay, PortParity3]";
	public static final String CUSTOMER_DISPLAY_BAUD_RATE = "[ConfigurationOptions, CustomerDisplay, BaudRate3]";
	public static final String CUSTOMER_DISPLAY_USE_CUSTOMER_DISPLAY = "[ConfigurationOptions, CustomerDisplay, UseCustomerDisplay]";
	public static final String CUSTOMER_DISPLAY_MAX_PRINT_WIDTH = "[ConfigurationOptions, CustomerDisplay, MaxPrintWidth]";
	public static final String CUSTOMER_DISPLAY_DEFAULT_TEXT_LINE1 = "[ConfigurationOptions, CustomerDisplay, DefaultTextLine1]";
	public static final String CUSTOMER_DISPLAY_DEFAULT_TEXT_LINE2 = "[ConfigurationOptions, CustomerDisplay, DefaultTextLine2]";

	public static final String SERIAL_PRINTER_MAX_PRINT_WIDTH_NARROW = "[ConfigurationOptions, Printer, MaxPrintWidthNarrowPrint]";
	public static final String SERIAL_PRINTER_MAX_PRINT_WIDTH = "[ConfigurationOptions, Printer, MaxPrintWidth]";
	public static final String SERIAL_PRINTER_USE_CUTTER = "[ConfigurationOptions, Printer, UseCutter]";

	public static final String SERIAL_PRINTER_VOUCHER_HEADING = "[ConfigurationOptions, Printer, GiftVoucherOptions, Heading]";
	public static final String SERIAL_PRINTER_VOUCHER_OVERRIDE_HEAD1 = "[ConfigurationOptions, Printer, GiftVoucherOptions, OverrideHeadingLine1]";
	public static final String SERIAL_PRINTER_VOUCHER_OVERRIDE_HEAD2 = "[ConfigurationOptions, Printer, GiftVoucherOptions, OverrideHeadingLine2]";
	public static final String SERIAL_PRINTER_VOUCHER_DEFAULT_VALIDITY_PERIOD = "[ConfigurationOptions, Printer, GiftVoucherOptions, DefaultValidityPeriod]";
	public static final String SERIAL_PRINTER_VOUCHER_TERMS = "[ConfigurationOptions, Printer, GiftVoucherOptions, Terms]";
	public static final String SERIAL_PRINTER_VOUCHER_ACCEPT_ON_WEB = "[ConfigurationOptions, Printer, GiftVoucherOptions, AcceptOnWeb]";

	public static final String SERIAL_PRINTER_RECEIPT_BOX_HEAD1 = "[ConfigurationOptions, Printer, ReceiptOptions, BoxedHeadingLine1]";
	public static final String SERIAL_PRINTER_RECEIPT_BOX_HEAD2 = "[ConfigurationOptions, Printer, ReceiptOptions, BoxedHeadingLine2]";
	public static final String SERIAL_PRINTER_RECEIPT_ADDRESS1 = "[ConfigurationOptions, Printer, ReceiptOptions, AddressLine1]";
	public static final String SERIAL_PRINTER_RECEIPT_ADDRESS2 = "[ConfigurationOptions, Printer, ReceiptOptions, AddressLine2]";
	public static final String SERIAL_PRINTER_RECEIPT_ADDRESS3 = "[ConfigurationOptions, Printer, ReceiptOptions, AddressLine3]";
	public static final String SERIAL_PRINTER_RECEIPT_VAT_REG_NO = "[ConfigurationOptions, Printer, ReceiptOptions, VATRegNo]";
	public static final String SERIAL_PRINTER_RECEIPT_DEFAULT_PROMO_TEXT = "[ConfigurationOptions, Printer, ReceiptOptions, DefaultPromotionText]";
	public static final String SERIAL_PRINTER_RECEIPT_TERMS = "[ConfigurationOptions, Printer, ReceiptOptions, Terms]";

	public static final String SERIAL_PRINTER_RECEIPT_SHOW_STAFF_MEMBER = "[ConfigurationOptions, Printer, ReceiptOptions, ShowStaffMember]";
	public static final String SERIAL_PRINTER_RECEIPT_SHOW_VAT = "[ConfigurationOptions, Printer, ReceiptOptions, ShowVAT]";
	public static final String SERIAL_PRINTER_RECEIPT_SHOW_LOYALTY_POINTS = "[ConfigurationOptions, Printer, ReceiptOptions, ShowLoyaltyPoints]";
	public static final String SERIAL_PRINTER_RECEIPT_WRAP_LONG_DESCRIPTIONS = "[ConfigurationOptions, Printer, ReceiptOptions, WrapLongDescriptions]";
	public static final String SERIAL_PRINTER_RECEIPT_SHOW_ARTICLE_CODE = "[ConfigurationOptions, Printer, ReceiptOptions, ShowArticleCode]";
	public static final String SERIAL_PRINTER_RECEIPT_PRINT_RETURNS_SIGNATURE_RECEIPT = "[ConfigurationOptions, Printer, ReceiptOptions, PrintReturnSignatureReceipt]";

	public static final String DATA_SOURCE_IDENTIFIER = "[ConfigurationOptions, DataSource, Identifier]";
	public static final String DATA_SOURCE_DRIVER = "[ConfigurationOptions, DataSource, Driver]";
	public static final String DATA_SOURCE_URL = "[ConfigurationOptions, DataSource, URL]";
	public static final String DATA_SOURCE_USER_NAME = "[ConfigurationOptions, DataSource, UserName]";
	public static final String DEFAULT_DATA_TREE = "[ConfigurationOptions, DataSource, DefaultDataTree]";
	public static final String DEFAULT_BRAND_ID = "[ConfigurationOptions, DataSource, DefaultBrandId]";
	public static final String DEFAULT_CURRENCY = "[ConfigurationOptions, DataSource, DefaultCurrency]";

	public static final String STOCK_PHOTO_IMAGES_PATH = "[ConfigurationOptions, StockPhotoImages, Path]";
	public static final String STOCK_PHOTO_IMAGES_IMAGE_SIZE = "[ConfigurationOptions, StockPhotoImages, ImageSize]";
	public static final String STOCK_PHOTO_IMAGES_GROUP_IMAGE_SIZE = "[ConfigurationOptions, StockPhotoImages, GroupImageSize]";
	public static final String STOCK_PHOTO_IMAGES_THUMBNAIL_SIZE = "[ConfigurationOptions, StockPhotoImages, ThumbnailSize]";
	public static final String STOCK_PHOTO_IMAGES_APPLY_SMOOTHING = "[ConfigurationOptions, StockPhotoImages, ApplySmoothing]";

	public static final String DELIVERY_SCHEDULE_PLANBOARD_NUMVEHICLES = "[ConfigurationOptions, DeliverySchedule, Planboard, NumberVehicles]";
	public static final String DELIVERY_SCHEDULE_PLANBOARD_NUMWEEKS = "[ConfigurationOptions, DeliverySchedule, Planboard, NumberWeeks]";
	public static final String DELIVERY_SCHEDULE_PLANBOARD_NUMDROPS = "[ConfigurationOptions, DeliverySchedule, Planboard, NumberDrops]";

	public static final String COMPANY_SETTINGS_COMPANY_UNIQUE_NAME = "[ConfigurationOptions, CompanySettings, CompanyUniqueName]";
	public static final String COMPANY_SETTINGS_FIN_YEAR_START_MONTH = "[ConfigurationOptions, CompanySettings, FinYearStartMonth]";

	public static final String TILL_PREFERENCES_CALC_DISCOUNT_ON_FLY = "[ConfigurationOptions, TillPreferences, CalcDiscountOnFly]";
	public static final String TILL_PREFERENCES_CALC_STOCK_LEVEL_ON_FLY = "[ConfigurationOptions, TillPreferences, CalcStockLevelOnFly]";
	public static final String TILL_PREFERENCES_TILL_UNIQUE_NAME = "[ConfigurationOptions, TillPreferences, TillUniqueName]";
	public static final String TILL_PREFERENCES_TILL_TOUCH_SCREEN_MODE = "[ConfigurationOptions, TillPreferences, TillTouchScreenMode]";
	public static final String TILL_PREFERENCES_DEFAULT_MARKUP = "[ConfigurationOptions, TillPreferences, DefaultMarkup]";
	public static final String TILL_PREFERENCES_DEFAULT_MARKUP_EXCLUDES_VAT = "[ConfigurationOptions, TillPreferences, DefaultMarkupExcludesVAT]";
	public static final String TILL_PREFERENCES_MARKUP_TO_PRICE_POINT = "[ConfigurationOptions, TillPreferences, MarkupToPricePoint]";
	public static final String TILL_PREFERENCES_WEB_SALES_SYNC_TIMER = "[ConfigurationOptions, TillPreferences, WebSalesSyncTimer]";
	public static final String TILL_PREFERENCES_CLEAR_ON_DESPATCH = "[ConfigurationOptions, TillPreferences, ClearOnDespatch]";
	public static final String TILL_PREFERENCES_PRINT_ADDRESS_LABELS_ON_PACK = "[ConfigurationOptions, TillPreferences, PrintAddressLabelsOnPack]";
	public static final String TILL_PREFERENCES_KEY_REPEAT_INTERVAL = "[ConfigurationOptions, TillPreferences, KeyRepeatInterval]";
	public static final String TILL_PREFERENCES_DARKEN_ROW_HIGHLIGHT = "[ConfigurationOptions, TillPreferences, DarkenRowHighlight]";
	public static final String TILL_PREFERENCES_MAIL_ORDER_MODE = "[ConfigurationOptions, TillPreferences, MailOrderMode]";
	public static final String TILL_PREFERENCES_CALC_DELIVERY_ON_FLY = "[ConfigurationOptions, TillPreferences, CalcDeliveryOnFly]";
	public static final String TILL_PREFERENCES_NETT_PRICE_MODE = "[ConfigurationOptions, TillPreferences, NettPriceMode]";
	public static final String TILL_PREFERENCES_ALLOW_TICKET_PRINTING = "[ConfigurationOptions, TillPreferences, AllowTicketPrinting]";
	public static final String TILL_PREFERENCES_ENTER_ON_TOTAL = "[ConfigurationOptions, TillPreferences, EnterOnTotal]";
	public static final String TILL_PREFERENCES_ALLOW_PO_PACK_SIZE_CYCLE_ALL_LINES = "[ConfigurationOptions, TillPreferences, AllowPoPackSizeCycleAllLines]";
	public static final String TILL_PREFERENCES_ALLOW_REORDER_CODE_AS_PO_PACK_SIZE = "[ConfigurationOptions, TillPreferences, AllowReorderCodeAsPOPackSize]";
	public static final String TILL_PREFERENCES_ENTER_CARRIER_ON_PACK = "[ConfigurationOptions, TillPreferences, EnterCarrierOnPack]";
	public static final String TILL_PREFERENCES_ENTER_CARRIER_ON_DESPATCH = "[ConfigurationOptions, TillPreferences, EnterCarrierOnDespatch]";
	public static final String TILL_PREFERENCES_ALLOW_VOUCHER_EXCHANGE = "[ConfigurationOptions, TillPreferences, AllowVoucherExchange]";
	public static final String TILL_PREFERENCES_EXTEND_TREE_TO_MASTER_PRODUCT = "[ConfigurationOptions, TillPreferences, ExpandTreeToMasterProductLevel]";
	public static final String TILL_PREFERENCES_SHOW_PRODUCT_OPTION_GRID_IN_ALU = "[ConfigurationOptions, TillPreferences, ShowProductGridInAlu]";
	public static final String TILL_PREFERENCES_ALLOW_TAKING_ORDER_OWNERSHIP = "[ConfigurationOptions, TillPreferences, AllowTakingOrderOwnership]";
	public static final String TILL_PREFERENCES_USE_PAYPAL_PAYMENT_TYPE = "[ConfigurationOptions, TillPreferences, UsePaypalPaymentType]";
	public static final String TILL_PREFERENCES_HHS_STOCK_TRANSFER_OUT_IMMEDIATE_STOCK_MOVEMENT = "[ConfigurationOptions, TillPreferences, HHSStockTransferOutImmediateStockMovement]";
	public static final String TILL_PREFERENCES_PRINT_BUTTON_ALWAYS_PRINT_TO_PDF = "[ConfigurationOptions, TillPreferences, PrintButtonAlwaysPrintToPDF]";
	public static final String TILL_PREFERENCES_HAND_HELD_SCANNER_MODEL_NUMBER = "[ConfigurationOptions, TillPreferences, HandheldScannerModelNumber]";

	public static final String TILL_PREFERENCES_LAYOUT_TEMPLATE = "[ConfigurationOptions, TillPreferences, Layout, LayoutTemplate]";
	public static final String TILL_PREFERENCES_LAYOUT_TILL_LOGO = "[ConfigurationOptions, TillPreferences, Layout, TillLogo]";
	public static final String TILL_PREFERENCES_LAYOUT_SHOW_TRANSACTION_LIST = "[ConfigurationOptions, TillPreferences, Layout, ShowTransactionInfoPanel]";
	public static final String TILL_PREFERENCES_LAYOUT_SHOW_WEB_SALES = "[ConfigurationOptions, TillPreferences, Layout, ShowWebSalesPanel]";
	public static final String TILL_PREFERENCES_LAYOUT_SHOW_NAVIGATION = "[ConfigurationOptions, TillPreferences, Layout, ShowNavigationPanel]";
	public static final String TILL_PREFERENCES_LAYOUT_ALLOW_RIGHT_CLICK_MENU = "[ConfigurationOptions, TillPreferences, Layout, AllowRightMouseClickMenu]";
	public static final String TILL_PREFERENCES_LAYOUT_HOSPITALITY_MODE = "[ConfigurationOptions, TillPreferences, Layout, HospitalityMode]";
	public static final String TILL_PREFERENCES_LAYOUT_BUTTONS_COMBINE_VOID_AND_CLEAR = "[ConfigurationOptions, TillPreferences, Layout, Buttons, CombineVoidAndClear]";
	public static final String TILL_PREFERENCES_LAYOUT_BUTTONS_VISIBLE_ONACC = "[ConfigurationOptions, TillPreferences, Layout, Buttons, VisibleOnAcc]";
	public static final String TILL_PREFERENCES_LAYOUT_BUTTONS_VISIBLE_CHEQUE = "[ConfigurationOptions, TillPreferences, Layout, Buttons, VisibleCheque]";
	public static final String TILL_PREFERENCES_LAYOUT_BUTTONS_VISIBLE_VOUCHER = "[ConfigurationOptions, TillPreferences, Layout, Buttons, VisibleVoucher]";
	public static final String TILL_PREFERENCES_LAYOUT_BUTTONS_VISIBLE_PAYPAL = "[ConfigurationOptions, TillPreferences, Layout, Buttons, VisiblePaypal]";
	/**
	 * Unlike the other paths, this one has no closing element or bracket, so a usable key needs
	 * the rest of the last element and a closing "]" appended to it.
	 */
	public static final String TILL_PREFERENCES_LAYOUT_BUTTONS_OPTIONS_PREFIX = "[ConfigurationOptions, TillPreferences, Layout, Buttons, VisibleOptions";
	public static final String TILL_PREFERENCES_LAYOUT_READINGS_QUOTESCOLVISIBLE = "[ConfigurationOptions, TillPreferences, TillReadings, ShowQuotesColumn]";
	public static final String TILL_PREFERENCES_LAYOUT_READINGS_ORDERSCOLVISIBLE = "[ConfigurationOptions, TillPreferences, TillReadings, ShowOrdersColumn]";
	public static final String TILL_PREFERENCES_LAYOUT_READINGS_INVOICEDCOLVISIBLE = "[ConfigurationOptions, TillPreferences, TillReadings, ShowInvoicedColumn]";
	public static final String TILL_PREFERENCES_TILL_READINGS_PEOPLECOUNTER = "[ConfigurationOptions, TillPreferences, TillReadings, EnforcePeopleCounterEntry]";

	public static final String TILL_PREFERENCES_ATOMIC_CLOCK_USE_ATOMIC_CLOCK = "[ConfigurationOptions, TillPreferences, AtomicClock, UseAtomicClock]";
	public static final String TILL_PREFERENCES_ATOMIC_CLOCK_SYNC_EVERY_MINUTES = "[ConfigurationOptions, TillPreferences, AtomicClock, AtomicClockSyncTimer]";

	public static final String TILL_PREFERENCES_BIOMETRIC_SCANNING_USE_FINGERPRINT_SCANNER = "[ConfigurationOptions, TillPreferences, BiometricScanning, UseFingerprintScanner]";

	public static final String BO_PREFERENCES_SHOW_TAGS_POPUP = "[ConfigurationOptions, BOPreferences, ShowTagsPopup]";
	public static final String BO_PREFERENCES_USE_VIRTUAL_HEAD_OFFICE = "[ConfigurationOptions, BOPreferences, UseVirtualHeadOffice]";
	public static final String BO_PREFERENCES_MAX_CHARS_FOR_ARTICLE_CODE = "[ConfigurationOptions, BOPreferences, MaxCharsForArticleCode]";
	public static final String BO_PREFERENCES_MAX_CHARS_FOR_OPTION_SUFFIX = "[ConfigurationOptions, BOPreferences, MaxCharsForOptionSuffix]";
	public static final String BO_PREFERENCES_USE_NEW_FULL_TEXT_EDITOR = "[ConfigurationOptions, BOPreferences, UseNewFullTextEditor]";
	public static final String BO_PREFERENCES_SET_CUSTOMER_VALIDATION = "[ConfigurationOptions, BOPreferences, SetCustomerValidation]";
	public static final String BO_PREFERENCES_FILTER_ACTIVE_STOCK_BY_STORE_RANGE_TAGS = "[ConfigurationOptions, BOPreferences, FilterStockByStoreRangeTags]";

	public static final String FULFILMENT_ALLOW_FULFILLMENT_OFF_LINE = "[ConfigurationOptions, Fulfilment, AllowStockFulfilmentWithWebServiceDown]";
	public static final String FULFILMENT_ENTER_CARRIER_ON_PACK = "[ConfigurationOptions, Fulfilment, EnterCarrierOnPack]";
	public static final String FULFILMENT_ENTER_CARRIER_ON_DESPATCH = "[ConfigurationOptions, Fulfilment, EnterCarrierOnDespatch]";
	public static final String FULFILMENT_GUESS_SITE_DURING_AUTO_ALLOCATE = "[ConfigurationOptions, Fulfilment, GuessSiteDuringAutoAllocate]";

	public static final String SECURITY_IDENTIFY_TILL_OPERATOR = "[ConfigurationOptions, Security, IdentifyTillOperator]";
	public static final String SECURITY_TILL_SUPERVISOR_PASSWORD = "[ConfigurationOptions, Security, TillSupervisorPassword]";
	public static final String SECURITY_TILL_BACK_OFFICE_PASSWORD = "[ConfigurationOptions, Security, TillBackOfficePassword]";
	public static final String SECURITY_HISTORIC_RECEIPT_PRINT_PASSWORD = "[ConfigurationOptions, Security, HistoricReceiptPrintPassword]";
	public static final String SECURITY_VIEW_TILL_SALES_HISTORY_PASSWORD = "[ConfigurationOptions, Security, ViewTillSaleHistoryPassword]";
	public static final String SECURITY_ALLOW_GIFT_RECEIPTS = "[ConfigurationOptions, Security, AllowGiftReceipts]";
	public static final String SECURITY_MAX_CASH_TENDER = "[ConfigurationOptions, Security, MaxCashTender]";
	public static final String SECURITY_ENFORCE_TILL_DECLARATION = "[ConfigurationOptions, Security, EnforceTillDeclare]";
	public static final String SECURITY_PRINT_NO_SALE_SIGNATURE_SLIPS = "[ConfigurationOptions, Security, PrintNoSaleSignatureSlips]";
	public static final String SECURITY_ALLOW_QUICK_PRINT = "[ConfigurationOptions, Security, AllowQuickPrint]";
	public static final String SECURITY_ALLOW_PAYMENT_REMOVAL_WITHIN_OPEN_SESSION = "[ConfigurationOptions, Security, AllowPaymentRemovalWithinOpenSession]";
	public static final String SECURITY_ALLOW_SALE_OF_AN_ARTICLE_THAT_HAS_OPTIONS = "[ConfigurationOptions, Security, AllowSaleOfAnArticleThatHasOptions]";
	public static final String SECURITY_ALLOW_PURCHASE_OF_AN_ARTICLE_THAT_HAS_OPTIONS = "[ConfigurationOptions, Security, AllowPurchaseOfAnArticleThatHasOptions]";
	public static final String SECURITY_HIDE_TILL_STAY_LOGGED_IN_OPTION = "[ConfigurationOptions, Security, HideStayLoggedInOption]";
	public static final String SECURITY_NOTIFY_IF_TENDERED_AMOUNT_GREATER_THAN_TOTAL_FOR_CARD_PAYMENT = "[ConfigurationOptions, Security, NotifyTenderAmountGreaterThanTotalForCard]";
	public static final String SECURITY_NOTIFY_IF_TENDERED_AMOUNT_GREATER_THAN_TOTAL_FOR_CASH_PAYMENT = "[ConfigurationOptions, Security, NotifyTenderAmountGreaterThanTotalForCash]";
	public static final String SECURITY_ALLOW_WEB_ORDER_PROTX_ENCRYPT = "[ConfigurationOptions, Security, AllowWebOrderProtxEncrypt]";
	/**
	 * Holds the same path as FULFILMENT_ALLOW_FULFILLMENT_OFF_LINE, so the two constants read and
	 * write the same entry.
	 */
	public static final String FULFILMENT_ALLOW_STOCK_FULFIL_WITH_WEBSERVICE_DOWN = "[ConfigurationOptions, Fulfilment, AllowStockFulfilmentWithWebServiceDown]";

	public static final String CHIPANDPIN_ENABLE = "[ConfigurationOptions, ChipAndPin, UseIntegratedChipAndPin]";
	public static final String CHIPANDPIN_COMPANY_ACCOUNT_NUMBER = "[ConfigurationOptions, ChipAndPin, CompanyAccountNumber]";
	public static final String CHIPANDPIN_COMPANY_ACCOUNT_ID = "[ConfigurationOptions, ChipAndPin, CompanyAccountId]";
	public static final String CHIPANDPIN_TERMINAL_LOGIN = "[ConfigurationOptions, ChipAndPin, TerminalLogin]";
	public static final String CHIPANDPIN_TERMINAL_PIN = "[ConfigurationOptions, ChipAndPin, TerminalPin]";
	public static final String CHIPANDPIN_TERMINAL_TYPE = "[ConfigurationOptions, ChipAndPin, TerminalType]";
	public static final String CHIPANDPIN_PRINT_MERCHANT_RECEIPT = "[ConfigurationOptions, ChipAndPin, AlwaysPrintMerchantReceipt]";
	public static final String CHIPANDPIN_SHOW_CANCEL_BUTTONS = "[ConfigurationOptions, ChipAndPin, ShowCancelButtons]";
	public static final String CHIPANDPIN_DELAY_BEFORE_SENTINEL_LOGIN = "[ConfigurationOptions, ChipAndPin, DelayBeforeSentinelLogin]";

	public static final String EBAY_GALLERY_ITEM = "[ConfigurationOptions, Ebay, ShowItemsInGallery]";
	public static final String EBAY_SEND_IMAGES = "[ConfigurationOptions, Ebay, SendImagesToEbay]";
	public static final String EBAY_LOCATION_DESC = "[ConfigurationOptions, Ebay, LocationDesc]";
	public static final String EBAY_STANDARD_DELIVERY_CHARGE = "[ConfigurationOptions, Ebay, StandardDeliveryCharge]";
	public static final String EBAY_INTERNATIONAL_DELIVERY_CHARGE = "[ConfigurationOptions, Ebay, InternationalDeliveryCharge]";
	public static final String EBAY_MAX_DISPATCH_TIME = "[ConfigurationOptions, Ebay, MaxDispatchTime]";
	public static final String EBAY_HOST_SERVER = "[ConfigurationOptions, Ebay, HostServer]";
	public static final String EBAY_PAYPAL_ACCEPTED = "[ConfigurationOptions, Ebay, PayPalPaymentsAccepted]";
	public static final String EBAY_PAYPAL_USERNAME = "[ConfigurationOptions, Ebay, PayPalPaymentsUsername]";

	public static final String CHANNEL_USE_SELF_HOSTED_IMAGE_URLS = "[ConfigurationOptions, Channel, UseSelfHostedImageUrls]";

	public static final String WEBSITE_DEFAULT_WEB_ACCESS = "[ConfigurationOptions, Website, DefaultWebAccess]";
	public static final String WEBSITE_CARRIAGE_PAID_ORDER_AMOUNT = "[ConfigurationOptions, Website, CarriagePaidOrderAmount]";
	public static final String WEBSITE_SYNC_STOCK_LEVELS_WITH_SITE_CODE = "[ConfigurationOptions, Website, SyncStockLevelsWithSite]";
	public static final String WEBSITE_CARRIAGE_MODE = "[ConfigurationOptions, Website, CarriageMode]";
	public static final String WEBSITE_PCA_ACCOUNT_CODE = "[ConfigurationOptions, Website, PCAAccountCode]";
	public static final String WEBSITE_PCA_LICENSE_KEY = "[ConfigurationOptions, Website, PCALicenseKey]";
	public static final String WEBSITE_ONLY_DOWNLOAD_ORDERS_SUBMITTED_FOR_PAYMENT = "[ConfigurationOptions, Website, OnlyDownloadOrdersSubmittedForPayment]";
	public static final String WEBSITE_MINUTES_TO_KEEP_STOCK_RESERVATIONS = "[ConfigurationOptions, Website, MinutesToKeepWebStockReservations]";
	public static final String AUTO_ALLOCATE_WEBSITE_STOCK_ON_DOWNLOAD = "[ConfigurationOptions, Website, AutoAllocateStockOnDownload]";

	public static final String DOCUMENTATION_ORDER_FOOTER_NOTE = "[ConfigurationOptions, Documentation, OrderFooterNote]";
	public static final String DOCUMENTATION_DELIVERY_FOOTER_NOTE = "[ConfigurationOptions, Documentation, DeliveryFooterNote]";
	public static final String DOCUMENTATION_INVOICE_HEADER_NOTE = "[ConfigurationOptions, Documentation, InvoiceHeaderNote]";
	public static final String DOCUMENTATION_INVOICE_FOOTER_NOTE = "[ConfigurationOptions, Documentation, InvoiceFooterNote]";
	public static final String DOCUMENTATION_TILLPRINT_PRE_PICKED = "[ConfigurationOptions, Documentation, TillPrintButton, PrePicked]";
	public static final String DOCUMENTATION_TILLPRINT_PRE_PACKED = "[ConfigurationOptions, Documentation, TillPrintButton, PrePacked]";
	public static final String DOCUMENTATION_TILLPRINT_PRE_DESPATCHED = "[ConfigurationOptions, Documentation, TillPrintButton, PreDespatched]";

	public static final String DOCUMENTATION_ORDERREPLEN_USE_STOCK_AT_ALL_SITES = "[ConfigurationOptions, Documentation, OrderAndReplen, DirectOrderUseStockAtAllSites]";
	public static final String DOCUMENTATION_LAYOUT_TEMPLATES_RECEIPT = "[ConfigurationOptions, Documentation, Layout, Templates, Receipt]";
	public static final String DOCUMENTATION_LAYOUT_SHOW_INVOICE_VAT_SEPERATELY = "[ConfigurationOptions, Documentation, ShowInvoiceVATSeperately]";
	public static final String DOCUMENTATION_LAYOUT_PURCHASE_ORDER_WRAP = "[ConfigurationOptions, Documentation, PurchaseOrderWrap]";
	public static final String DOCUMENTATION_PURCHASE_ORDER_HIDE_PRICE_DETAIL = "[ConfigurationOptions, Documentation, HidePriceDetailOnPO]";
	public static final String DOCUMENTATION_PICK_NOTE_SHOW_PREV_PICKED = "[ConfigurationOptions, Documentation, ShowPrevPickedOnPickNote]";
	public static final String DOCUMENTATION_CODE_ON_TILL_DOCS = "[ConfigurationOptions, Documentation, CodeOnTillDocuments]";
	public static final String DOCUMENTATION_INC_BIN_LOC_INVOICE = "[ConfigurationOptions, Documentation, IncludeBinLocOnInvoice]";
	public static final String DOCUMENTATION_INC_BIN_LOC_DESPATCH = "[ConfigurationOptions, Documentation, IncludeBinLocOnDespatchNote]";


	public static final String MAGENTO_NOTIFICATION_FOR_ALLOCATED_ORDER = "[ConfigurationOptions, Magento, Notification, NotificationForAllocatedOrder]";
	public static final String MAGENTO_NOTIFICATION_FOR_PICKED_ORDER = "[ConfigurationOptions, Magento, Notification, NotificationForPickedOrder]";
	public static final String MAGENTO_NOTIFICATION_FOR_PACKED_ORDER = "[ConfigurationOptions, Magento, Notification, NotificationForPackedOrder]";
	public static final String MAGENTO_COMMENT_FOR_ALLOCATED_ORDER = "[ConfigurationOptions, Magento, OrderComment, AllocatedOrderComment]";
	public static final String MAGENTO_COMMENT_FOR_PICKED_ORDER = "[ConfigurationOptions, Magento, OrderComment, PickedOrderComment]";
	public static final String MAGENTO_COMMENT_FOR_PACKED_ORDER = "[ConfigurationOptions, Magento, OrderComment, PackedOrderComment]";
	public static final String MAGENTO_COMMENT_FOR_DESPATCHED_ORDER = "[ConfigurationOptions, Magento, OrderComment, DespatchedOrderComment]";
	public static final String MAGENTO_COMMENT_FOR_CANCELLED_ORDER = "[ConfigurationOptions, Magento, OrderComment, CancelledOrderComment]";
	public static final String MAGENTO_TAX_SYNCDELIEVERYTAXCLASS = "[ConfigurationOptions, Magento, Tax, AllowSyncShippingTaxClass]";
	public static final String MAGENTO_SYNC_TAG_SETS = "[ConfigurationOptions, Magento, Tags, SyncTagSets]";

	/**
	 * Valid carriage mode values
	 */
	public static final String CARRIAGE_MODE_HIGH_BAND_ITEM_ONLY = "H";
	public static final String CARRIAGE_MODE_BAND = "B";
	/**
	 * isCarriageModeWeight compares the stored mode exactly against "W", so a lower-case "w" or a
	 * value with spaces around it does not count as weight mode.
	 */
	public static final String CARRIAGE_MODE_WEIGHT = "W";

	public static final int DOCUMENTATION_LAYOUT_TEMPLATES_RIGHT_JUSTIFIED_NO_FROM_ADDRESS = 2;

	/**
	 * The interface members from here to the listener methods keep no state: getters return 0,
	 * false or null and setters do nothing. The configuration tree changes only by being
	 * re-parsed, never through these calls.
	 */
	public int getPersistenceThreadOwner() { return 0; }
	public void setPersistenceThreadOwner(int hashCode) {} 
	public PersistenceManager getPersistenceManager() { return null; }
	public DnDTreeNode createGroup(int primaryKeyId, String groupDesc,int parentPrimaryKeyId, int type) { return null; }
	public DnDTreeNode createNode(int primaryKeyId, int parentPrimaryKeyId, int type) { return null; }
	public DnDTreeNode createNode(int primaryKeyId, String nodeDesc, int parentPrimaryKeyId, int linkageClsfnId, float linkageOverridePrice, float linkageOverrideQty, int filterItemId, String filterItemDesc, StringBuffer searchString, int type) { return null; }
	public DnDTreeNode createNode(int primaryKeyId, int parentPrimaryKeyId) { return null; }
	public void rebuildNode(DnDTreeNode fromNode) throws Exception {}
	public void rebuildTree(DnDTreeNode fromNode) throws Exception {}
	public void removeOrphanedNodes() throws SQLException {}
	public void recurseUpdateNodeTreeDescriptions(DefaultMutableTreeNode node) throws SQLException {}
	public void setReadOnly(boolean readOnly) {}
	public boolean isFilterApplied() { return false; }
	public void setFilterApplied(boolean filterApplied) {}
	public void setLastFilterSetBy(int pgm) {}
	public int getLastFilterSetBy() { return 0; }
	public void copyLinkClsfnValues(int oldClsfnId, int newClsfnId, int persistenceThreadOwner) throws SQLException {}
	public void setTreeCompromisedBy(int hashCode) {}
	public int getTreeCompromisedBy() { return 0; }

	public ArrayList getArticleSets(int vendorArticleId) { return null; }
	public void treeNodesChanged(TreeModelEvent e) {}
	public void treeNodesInserted(TreeModelEvent e) {}
	public void treeNodesRemoved(TreeModelEvent e) {}
	public void treeStructureChanged(TreeModelEvent e) {}

	/**
	 * Delegates with checkPorts set to true.
	 */
	public boolean isSerialPrinterInstalled() {
		return isSerialPrinterInstalled(true);
	}

	/**
	 * The customer-display key can hold either a yes/no answer or a display-type name, so three
	 * checks are combined here. "Yes" passes through getValueBoolean. A type name is matched by
	 * one of the next two methods even though its first letter is not Y.
	 */
	public boolean isCustomerDisplayInstalled() {
		return getValueBoolean(CUSTOMER_DISPLAY_USE_CUSTOMER_DISPLAY) || isELOCustomerDisplayInstalled() || isAuresCustomerDisplayInstalled();
	}

	/**
	 * getValue never returns null, so toUpperCase is safe to call, and a missing key turns into
	 * "NULL", which matches neither type. The value is trimmed and compared case-insensitively, so
	 * a stored type name with any case or spaces around it still matches.
	 */
	public boolean isELOCustomerDisplayInstalled() {
		boolean eloCustomerDisplayInstalled = false;
		String displayType = getValue(CUSTOMER_DISPLAY_USE_CUSTOMER_DISPLAY);
		if ("ELO".equals(displayType.toUpperCase().trim())) {
			eloCustomerDisplayInstalled = true;
		}
		return eloCustomerDisplayInstalled;
	}

	public boolean isAuresCustomerDisplayInstalled() {
		boolean auresCustomerDisplayInstalled = false;
		String displayType = getValue(CUSTOMER_DISPLAY_USE_CUSTOMER_DISPLAY);
		if ("AURES".equals(displayType.toUpperCase().trim())) {
			auresCustomerDisplayInstalled = true;
		}
		return auresCustomerDisplayInstalled;
	}

	/**
	 * Returns false without doing anything when there is no template or it matches the template
	 * backup. Otherwise it moves deprecated values to their new paths, parses the template into a
	 * fresh tree, writes that tree using current values where they exist, records the template
	 * backup, deletes the old website file, reloads, and then either refreshes or restores the
	 * configuration backup. It returns true whenever the merge and write ran, even if the backup
	 * was restored afterwards.
	 */
	public boolean writeTreeFromTemplate() throws Exception, SAXException, ParserConfigurationException {

		// If template doesnt exist then return
		if (!new File(websiteRealPath + SystemOption.XML_INPUT_TEMPLATE_FILE).exists()) {
			return false;
		}
		// If template is same as backup then return
		if (FileHelper.fileCompare(new File(SystemOption.XML_INPUT_TEMPLATE_FILE), new File(SystemOption.XML_INPUT_TEMPLATE_FILE_BACKUP))) {
			return false;
		}

		// Move values of deprecated nodes to there new homes, so we
		// don't imput default values over them if they already have values.
		moveDepricatedValues(
			"[ConfigurationOptions, TillPreferences, IdentifyTillOperator]", 
			"[ConfigurationOptions, Security, IdentifyTillOperator]"
		);
		// Each moveDepricatedValues call copies an old TillPreferences value into valueForPath
		// under its new Security path before the template is walked. The visitor then finds the
		// value under the key the template uses. The old entry stays in the table but is not
		// written out unless the template still has that node.
		moveDepricatedValues(
			"[ConfigurationOptions, TillPreferences, TillSupervisorPassword]", 
			"[ConfigurationOptions, Security, TillSupervisorPassword]"
		);
		moveDepricatedValues(
			"[ConfigurationOptions, TillPreferences, TillBackOfficePassword]", 
			"[ConfigurationOptions, Security, TillBackOfficePassword]"
		);
		moveDepricatedValues(
			"[ConfigurationOptions, TillPreferences, HistoricReceiptPrintPassword]", 
			"[ConfigurationOptions, Security, HistoricReceiptPrintPassword]"
		);
		moveDepricatedValues(
			"[ConfigurationOptions, TillPreferences, AllowGiftReceipts]", 
			"[ConfigurationOptions, Security, AllowGiftReceipts]"
		);
		moveDepricatedValues(
			"[ConfigurationOptions, TillPreferences, MaxCashTender]", 
			"[ConfigurationOptions, Security, MaxCashTender]"
		);

		// Clearing the root before the parse means the tree walked below is the one built from the
		// template, not the one left over from the earlier load.
		setRootNode(null);

		FileInputStream fis = null;
		try {

			fis = new FileInputStream(websiteRealPath + SystemOption.XML_INPUT_TEMPLATE_FILE);
			DefaultXMLTreeBuilderHandler handler = new DefaultXMLTreeBuilderHandler(this);
			// Template defaults go into their own table, so the parse cannot overwrite the current
			// values in valueForPath that the visitor keeps.
			handler.setValueForPath(templateValueForPath);

			// Relative path with backslash separators, resolved against the working directory. If
			// the file is absent, the helper returns an empty table and the visitor falls back to
			// the current configuration values.
			File webXML = new File("web\\personal\\website.xml");
			final Hashtable websiteXMLValueForPath = getValuesFromDeprecatedWebsiteXMLFileIfItExists(webXML);

			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = factory.newSAXParser();
			saxParser.parse(fis, handler);

			XMLSerialiser serialiser = new XMLSerialiser();
			// Runs for each template node while the walker writes it. It rebuilds the node's path
			// by walking up its parents and putting each parent's key attribute in front. For
			// example, Identifier under DataSource under ConfigurationOptions gives
			// "[ConfigurationOptions, DataSource, Identifier]", the same form as the path
			// constants.
			WriteXMLTreeNodeVisitor nodeVisitor =  new WriteXMLNodeVisitor() {
				public void visit(DefaultMutableTreeNode treeNode, XMLSerialiser.Element element) {
					DnDTreeNode node = (DnDTreeNode)treeNode;
					String key = "" + node.getAttributeValue("key");
					DnDTreeNode parentNode = (DnDTreeNode)node.getParent();
					while (parentNode != null) {
						key = parentNode.getAttributeValue("key") + ", " + key;
						parentNode = (DnDTreeNode)parentNode.getParent();
					}
					key = "[" + key + "]";

					// Keep the existing value, preferring one from the deprecated website.xml
					Object value = valueForPath.get("" + key);
					// A value from the old website file beats the current configuration value,
					// which beats the template default. When both tables lack the key, the element
					// keeps the template's own value attribute unchanged.
					if (websiteXMLValueForPath.containsKey(key)) {
						value = websiteXMLValueForPath.get(key);
					}

					if (value != null) {
						// The value is put in place by removing the element's last attribute and
						// adding a new value attribute with the kept value joined to "".
						element.removeLastAttribute();
						element.addAttribute("value", "" + value);
					}
				}
			};

			// The output root element is named after the root node's key attribute, so the written
			// file keeps the template's top-level name.
			XMLSerialiser.Element rootElement = serialiser.createRootElement(""+getAttributeValue(getRootNode(), "key"));
			WriteXMLTreeWalker walker = new WriteXMLTreeWalker(this, serialiser);
			walker.walk((DnDTreeNode)getRootNode(), rootElement, nodeVisitor);
			// The merged tree overwrites the main configuration file under its bare name, without
			// websiteRealPath. The close in the finally block runs even when writing fails.
			FileWriter fileWriter = new FileWriter(XML_INPUT_FILE);
			try {
				rootElement.writeElement(fileWriter);
			} finally {
				fileWriter.close();
			}

			// Copy template to backup.
			File templateBackup = new File(SystemOption.XML_INPUT_TEMPLATE_FILE_BACKUP);
			if (templateBackup.exists()) {
				templateBackup.delete();
			}
			FileHelper.fileCopy(new File(SystemOption.XML_INPUT_TEMPLATE_FILE), templateBackup);

			// Remove the deprecated files.
			if (webXML.exists()) { webXML.delete(); }

		} finally {
			fis.close();
		}

		// Reloading parses the newly written file into valueForPath, so the identifier check below
		// sees the merged result. The restore counter carries over from earlier loads of this
		// instance.
		initialise();

		// This check accepts a smaller set than initialise does: trimmed LIVE in any case, or an
		// upper-cased start of TRAIN or DEV. For example, "TESTLIVE" passes initialise but takes
		// the restore branch here.
		String idCheck = getValue("[ConfigurationOptions, DataSource, Identifier]");
		boolean failed = ( idCheck == null || idCheck.trim().equals("") || idCheck.equals("TEMPLATE") );
		boolean success = (idCheck != null && ( idCheck.trim().equalsIgnoreCase("LIVE") || idCheck.toUpperCase().startsWith("TRAIN") || idCheck.toUpperCase().startsWith("DEV")));
		// After a successful merge the configuration backup is replaced with the new file, so
		// later restores go back to this version.
		if (!failed && success) {
			if (new File(SystemOption.XML_INPUT_FILE_BACKUP).exists()) {
				new File(SystemOption.XML_INPUT_FILE_BACKUP).delete();
			}
			FileHelper.fileCopy(new File(SystemOption.XML_INPUT_FILE), new File(SystemOption.XML_INPUT_FILE_BACKUP));
		} else {
			System.out.println("RESTORED CONFIGURATION BACKUP");
			// The merged file is moved aside under a timestamped name and the backup is copied
			// back. No reload follows, so this instance's table still holds the merged values
			// until initialise runs again.
			new File(SystemOption.XML_INPUT_FILE).renameTo(new File("" + PersistenceManager.getTimeInMillis() + "_" + SystemOption.XML_INPUT_FILE));
			FileHelper.fileCopy(new File(SystemOption.XML_INPUT_FILE_BACKUP), new File(SystemOption.XML_INPUT_FILE));
		}

		return true;

	}

	/**
	 * getValue reports a missing key as the text "null", which is why the check compares against
	 * that string. The copy happens whenever the old path holds any other value, and it overwrites
	 * whatever is already at the new path.
	 */
	private void moveDepricatedValues(String oldPath, String newPath) {
		String newValue = getValue(oldPath);
		if (newValue != null && !newValue.equals("null")) {
			setValueForPath(newPath, getValue(oldPath));
		}
	}

	/**
	 * Reads 18 fields from the old website file and files each under its Website configuration
	 * path, for the merge visitor to prefer. The source field paymentProviderInstId is stored
	 * under the PaymentProviderUserId path. When the file is absent, the result is an empty table.
	 */
	private Hashtable getValuesFromDeprecatedWebsiteXMLFileIfItExists(File webXML) {
		Hashtable websiteXMLValueForPath = new Hashtable();

		if (webXML.exists()) {

			XMLParser parser = new XMLParser();
			parser.parseFile(webXML.getAbsolutePath());

			String websiteName = parser.getValue("website/websiteName");
			String primaryColour = parser.getValue("website/primaryColour");
			String backgroundColour = parser.getValue("website/backgroundColour");
			String headerStrapLineMarquee = parser.getValue("website/headerStrapLineMarquee");
			String headerStrapLine = parser.getValue("website/headerStrapLine");
			String headerStrapLineColour = parser.getValue("website/headerStrapLineColour");
			String headerCompanyText = parser.getValue("website/headerCompanyText");
			String carriagePaidOrderAmount = parser.getValue("website/carriagePaidOrderAmount");
			String standardDeliveryCharge = parser.getValue("website/standardDeliveryCharge");
			String cardOnlyDeliveryCharge = parser.getValue("website/cardOnlyDeliveryCharge");
			String paymentProvider = parser.getValue("website/paymentProvider");
			String paymentProviderUserId = parser.getValue("website/paymentProviderInstId");
			String emailFrom = parser.getValue("website/emailFrom");
			String emailBCC = parser.getValue("website/emailBCC");
			String showTextUnderGroups = parser.getValue("website/showTextUnderGroups");
			String offerGiftWrappingService = parser.getValue("website/offerGiftWrappingService");
			String offerWritingService = parser.getValue("website/offerWritingService");
			String showOutOfStockItems = parser.getValue("website/showOutOfStockItems");

			websiteXMLValueForPath.put("[ConfigurationOptions, Website, WebsiteName]", websiteName);
			websiteXMLValueForPath.put("[ConfigurationOptions, Website, PrimaryColour]", primaryColour);
			websiteXMLValueForPath.put("[ConfigurationOptions, Website, BackgroundColour]", backgroundColour);
			websiteXMLValueForPath.put("[ConfigurationOptions, Website, HeaderStrapLineMarquee]", headerStrapLineMarquee);
			websiteXMLValueForPath.put("[ConfigurationOptions, Website, HeaderStrapLine]", headerStrapLine);
			websiteXMLValueForPath.put("[ConfigurationOptions, Website, HeaderStrapLineColour]", headerStrapLineColour);
			websiteXMLValueForPath.put("[ConfigurationOptions, Website, HeaderCompanyText]", headerCompanyText);
			websiteXMLValueForPath.put(SystemOption.WEBSITE_CARRIAGE_PAID_ORDER_AMOUNT, carriagePaidOrderAmount);
			websiteXMLValueForPath.put("[ConfigurationOptions, Website, StandardDeliveryCharge]", standardDeliveryCharge);
			websiteXMLValueForPath.put("[ConfigurationOptions, Website, CardOnlyDeliveryCharge]", cardOnlyDeliveryCharge);
			websiteXMLValueForPath.put("[ConfigurationOptions, Website, PaymentProvider]", paymentProvider);
			websiteXMLValueForPath.put("[ConfigurationOptions, Website, PaymentProviderUserId]", paymentProviderUserId);
			websiteXMLValueForPath.put("[ConfigurationOptions, Website, EmailFrom]", emailFrom);
			websiteXMLValueForPath.put("[ConfigurationOptions, Website, EmailBCC]", emailBCC);
			websiteXMLValueForPath.put("[ConfigurationOptions, Website, ShowTextUnderGroups]", showTextUnderGroups);
			websiteXMLValueForPath.put("[ConfigurationOptions, Website, OfferGiftWrappingService]", offerGiftWrappingService);
			websiteXMLValueForPath.put("[ConfigurationOptions, Website, OfferWritingService]", offerWritingService);
			websiteXMLValueForPath.put("[ConfigurationOptions, Website, ShowOutOfStockItems]", showOutOfStockItems);

		}

		return websiteXMLValueForPath;
	}

	/**
	 * Never returns null: a missing key gives the text "null", so callers test against that string
	 * or rely on checks that "null" fails.
	 */
	public String getValue(String key) {
		return "" + valueForPath.get(key);
	}

	/**
	 * A missing key gives 0. A present value goes to Integer.parseInt untrimmed, so "4" gives 4
	 * while " 4" or "four" throws NumberFormatException back to the caller.
	 */
	public int getValueInt(String key) {
		int returnVal = 0;
		if (valueForPath.get(key) != null) {
			returnVal = Integer.parseInt("" + valueForPath.get(key));
		}
		return returnVal;
	}

	public static int getValueInt(boolean value) {
		return value ? 1 : 0;
	}

	/**
	 * A missing key or a blank value gives 0.0. Otherwise Double.parseDouble reads the text,
	 * ignoring spaces around it, so " 2.5 " gives 2.5, and non-numeric text throws
	 * NumberFormatException.
	 */
	public double getValueDouble(String key) {
		double returnVal = 0;
		if (valueForPath.get(key) != null) {
			Object val = valueForPath.get(key);
			if (val == null) { val = "0"; }
			String valStr = "" + val;
			if (valStr == null || valStr.trim().equals("")) { valStr = "0"; }
			returnVal = Double.parseDouble("" + valStr);
		}
		return returnVal;
	}

	/**
	 * True only when the first character of the trimmed value is Y or y, so "Yes" and "y" give
	 * true, while "no" and a missing key give false. An empty value makes substring throw, which
	 * is caught and gives false. The key is compared before the try, so a null key throws
	 * NullPointerException.
	 */
	public boolean getValueBoolean(String key) {
		boolean returnVal = false;
		// Hack to ensure that clear button always returned, even if not in config.
		if (key.equals(TILL_PREFERENCES_LAYOUT_BUTTONS_COMBINE_VOID_AND_CLEAR)) { return true; }
		// The combine-void-and-clear path returns true before the table is consulted, so its
		// stored value has no effect.
		try {
			if (valueForPath.get(key) != null) {
				returnVal = getValue(key).trim().substring(0,1).equalsIgnoreCase("Y");
			}
		} catch (Exception e) {
			returnVal = false;
		}
		return returnVal;
	}	
	
	/**
	 * Changes only the in-memory table; the file is not written here. Within this class, table
	 * values reach disk through the merge visitor in writeTreeFromTemplate. A null path or value
	 * throws NullPointerException, as Hashtable does not accept nulls.
	 */
	public void setValueForPath(String path, String value) {
		valueForPath.put(path, value);
	}	
	
	/**
	 * Removes backslashes and replaces quotes with backticks.
	 */
	public static String removeReservedChars(String s) {
		// Null gives an empty string. Double and single quotes are each replaced by a backtick and
		// backslashes are dropped, so the input a"b'c\d becomes a`b`cd.
		if(s == null){ return ""; }
		StringBuffer sb = new StringBuffer(s.length());
		for(int i = 0; i < s.length(); i++){
			char c = s.charAt(i);
			if(("\"'\\".indexOf(c) == -1)){
				sb.append(c);
			}
			if("\"'".indexOf(c) > -1) {
				sb.append("`");
			}
		}
		return sb.toString();
	}

	/**
	 * Writes the current tree as the default visitor renders it, with no template merge, then
	 * reloads. The root must already be a DnDTreeNode, since the root key is read through
	 * getAttributeValue.
	 */
	public void writeTree() throws Exception, SAXException, ParserConfigurationException {
		XMLSerialiser serialiser = new XMLSerialiser();
		WriteXMLTreeNodeVisitor nodeVisitor =  new WriteXMLNodeVisitor();
		XMLSerialiser.Element rootElement = serialiser.createRootElement(""+getAttributeValue(getRootNode(), "key"));
		WriteXMLTreeWalker walker = new WriteXMLTreeWalker(this, serialiser);
		walker.walk((DnDTreeNode)getRootNode(), rootElement, nodeVisitor);
		// The file is written under its bare name in the working directory, while the reload below
		// reads websiteRealPath plus that name, so the two match only when the prefix is empty or
		// points to the same directory.
		FileWriter fileWriter = new FileWriter(XML_INPUT_FILE);
		try {
			rootElement.writeElement(fileWriter);
		} finally {
			fileWriter.close();
		}
		// The reload puts the written values back into valueForPath and applies the identifier
		// check, so an invalid identifier in the tree leads to the backup being restored.
		initialise();
	}

	/**
	 * Writes every value whose key starts with "[ConfigurationOptions, " plus sectionName as a
	 * child of a new root named sectionName. The section name must match a whole path element, so
	 * a section name that begins another section's name does not pick up its keys. Hashtable order is
	 * unspecified, so the order of the children can vary between runs.
	 */
	public void writeSectionToXMLFile(String sectionName, File xmlFile) throws Exception {

		// Create a node for each value in the section, encrypting the sensitive ones
		XMLParser parser = new XMLParser();
		XMLNode rootNode = parser.setRootNode(sectionName);

		Iterator iter = valueForPath.keySet().iterator();
		while(iter.hasNext()) {
			String key = "" + iter.next();

			// The trailing comma in the prefix stops a section such as "Website" from matching
			// keys under a longer section name that starts the same way. Keys nested deeper than
			// one level under the section are still included.
			if (key.startsWith("[ConfigurationOptions, " + sectionName + ",")) {
				// Add this all as a new node to the xml file
				XMLNode childNode = new XMLNode();
				// The child name is the text between the last comma and the closing bracket,
				// trimmed. For example, "[ConfigurationOptions, TillPreferences, Layout,
				// LayoutTemplate]" under section TillPreferences becomes a direct child named
				// LayoutTemplate, so nested levels are flattened.
				childNode.setName(key.substring(key.lastIndexOf(",") + 1, key.lastIndexOf("]")).trim());

				String value = "" + valueForPath.get(key);
				// Only the exact three payment-provider paths listed in ENCRYPTED_NODES are
				// encrypted. The value is turned into bytes and back with the platform default
				// charset around the call.
				for (int i = 0; i < ENCRYPTED_NODES.length; i++) {
					if (ENCRYPTED_NODES[i].equals(key)) {
						value = new String(Security.multiPlatformEncrypt(value.getBytes()));
					}
				}
				childNode.setValue(value);

				rootNode.addChild(childNode);
			}
		}

		// Save out the xml file
		parser.save(xmlFile.getAbsolutePath());
	}

	/**
	 * Reads the ESC/POS flag, which counts as on when its first letter is Y. The port comparisons
	 * run only when checkPorts is true and the flag is already on, and each of them can only set
	 * the result to true.
	 */
	public boolean isSerialPrinterInstalled(boolean checkPorts) {
		boolean serialPrinterInst = this.getValueBoolean(SystemOption.RECEIPT_PRINTER_USE_ESCPOS);
		if (checkPorts && serialPrinterInst) {
			String comPort = "" + getValue(SystemOption.RECEIPT_PRINTER_COM_PORT);
			if (comPort.trim().equalsIgnoreCase("com1")) { serialPrinterInst = true; }
			if (comPort.trim().equalsIgnoreCase("com2")) { serialPrinterInst = true; }
			if (comPort.trim().equalsIgnoreCase("com3")) { serialPrinterInst = true; }
			if (comPort.trim().equalsIgnoreCase("com4")) { serialPrinterInst = true; }
			if (comPort.trim().equalsIgnoreCase("com5")) { serialPrinterInst = true; }
			if (comPort.trim().equalsIgnoreCase("com6")) { serialPrinterInst = true; }
			if (comPort.trim().equalsIgnoreCase("com7")) { serialPrinterInst = true; }
			if (comPort.trim().equalsIgnoreCase("com8")) { serialPrinterInst = true; }
			if (comPort.trim().equalsIgnoreCase("com9")) { serialPrinterInst = true; }
			if (comPort.trim().equalsIgnoreCase("com10")) { serialPrinterInst = true; }
			if (comPort.trim().equalsIgnoreCase("com11")) { serialPrinterInst = true; }
			if (comPort.trim().equalsIgnoreCase("com12")) { serialPrinterInst = true; }
			if (comPort.trim().equalsIgnoreCase("com13")) { serialPrinterInst = true; }
			if (comPort.trim().equalsIgnoreCase("com14")) { serialPrinterInst = true; }
			if (comPort.trim().equalsIgnoreCase("com15")) { serialPrinterInst = true; }
			if (comPort.trim().equalsIgnoreCase("com16")) { serialPrinterInst = true; }
			if (comPort.trim().equalsIgnoreCase("com17")) { serialPrinterInst = true; }
			if (comPort.trim().equalsIgnoreCase("com18")) { serialPrinterInst = true; }
			if (comPort.trim().equalsIgnoreCase("com19")) { serialPrinterInst = true; }
			if (comPort.trim().equalsIgnoreCase("com20")) { serialPrinterInst = true; }
			if (comPort.trim().equalsIgnoreCase("com21")) { serialPrinterInst = true; }
			if (comPort.trim().equalsIgnoreCase("com22")) { serialPrinterInst = true; }
			if (comPort.trim().equalsIgnoreCase("com23")) { serialPrinterInst = true; }
			if (comPort.trim().equalsIgnoreCase("com24")) { serialPrinterInst = true; }
			if (comPort.trim().equalsIgnoreCase("com25")) { serialPrinterInst = true; }
			return serialPrinterInst;
		} else {
			return serialPrinterInst;
		}
	}

	/**
	 * True only when the label printer port, trimmed and ignoring case, is one of com1 through
	 * com10. For example, "COM3 " gives true, while "com11", "LPT1" and a missing key (read as
	 * "null") give false.
	 */
	public boolean isLabelPrinterInstalled() {
		// Just search the comports.
		boolean labelPrinterInst = false;
		String comPort = "" + getValue(SystemOption.LABEL_PRINTER_COM_PORT);
		if (comPort.trim().equalsIgnoreCase("com1")) { labelPrinterInst = true; }
		if (comPort.trim().equalsIgnoreCase("com2")) { labelPrinterInst = true; }
		if (comPort.trim().equalsIgnoreCase("com3")) { labelPrinterInst = true; }
		if (comPort.trim().equalsIgnoreCase("com4")) { labelPrinterInst = true; }
		if (comPort.trim().equalsIgnoreCase("com5")) { labelPrinterInst = true; }
		if (comPort.trim().equalsIgnoreCase("com6")) { labelPrinterInst = true; }
		if (comPort.trim().equalsIgnoreCase("com7")) { labelPrinterInst = true; }
		if (comPort.trim().equalsIgnoreCase("com8")) { labelPrinterInst = true; }
		if (comPort.trim().equalsIgnoreCase("com9")) { labelPrinterInst = true; }
		if (comPort.trim().equalsIgnoreCase("com10")) { labelPrinterInst = true; }
		return labelPrinterInst;
	}

	public boolean isCarriageModeWeight() {
		return getValue(SystemOption.WEBSITE_CARRIAGE_MODE).equals(CARRIAGE_MODE_WEIGHT);
	}

	public String getEbayHostServer() {
		String hs = getValue(SystemOption.EBAY_HOST_SERVER).trim();
		if (!hs.endsWith("/")) {
			hs = hs + "/";
		}
		if (hs.startsWith("www")) {
			hs = "http://" + hs;
		}
		return hs;
	}


	/**
	 * Tests the trimmed value for a leading y or Y, without the exception path of getValueBoolean,
	 * so an empty value gives false directly.
	 */
	public boolean isPrinterUseCutter() {
		String useCutter = getValue(SystemOption.SERIAL_PRINTER_USE_CUTTER);
		if (useCutter.trim().startsWith("y") || useCutter.trim().startsWith("Y")) {
			return true;
		}
		return false;
	}


	public boolean isCashDrawerOnly() {
		return getValueBoolean(RECEIPT_PRINTER_CASH_DRAWER_ONLY);
	}

	/**
	 * Builds a new instance on every call, so each call parses the file from the working directory
	 * again and repeats the static screen and head-office setup. Any failure while constructing it
	 * gives false.
	 */
	public static boolean isDarkenHighlight() {
		boolean retValue = false;
		try {
			retValue = new SystemOption().getValueBoolean(TILL_PREFERENCES_DARKEN_ROW_HIGHLIGHT);
		} catch (Exception e) {
			retValue = false;
		}
		return retValue;
	}

	/**
	 * Compares the customer display port with the receipt printer port, ignoring case. If both
	 * keys are missing, both read as "null" and the result is true. A construction failure is
	 * printed and gives false.
	 */
	public static boolean isCustomerDisplayDaisyChained() {
		boolean retValue = false;
		try {
			SystemOption so = new SystemOption();
			retValue = so.getValue(SystemOption.CUSTOMER_DISPLAY_COM_PORT).equalsIgnoreCase(
							so.getValue(SystemOption.RECEIPT_PRINTER_COM_PORT));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retValue;
	}

	/**
	 * Works on raw file text, not the parsed table. It finds the name snippet, then the first
	 * "value=" after it, and skips the 7 characters of value=" to reach the value. For example, in
	 * name="Default Currency" value="2" the result is "2", ended by the next double quote. When
	 * the value= or the closing quote search finds nothing, it prints the whole text and returns
	 * "".
	 */
	public static String getConfigToken(String dataSourceURLPattern, String config) {

		int start = config.indexOf(dataSourceURLPattern);
		start = config.indexOf("value=", start + 1);
		int end = config.indexOf("\"", start + 8);

		if (start == -1 || end == -1) {
			System.out.println("Could not find token: " + dataSourceURLPattern + " in: \n\n\n" + config);
			return "";
		} else {
			return config.substring(start + 7, end);
		}

	}

	/**
	 * Joins the URL and the till name with " / ", keeps what follows the 12-character
	 * "firebirdsql:" marker, and cuts after the first ".FDB", ignoring case. For example, URL
	 * jdbc:firebirdsql:host/3050:C:/db/main.fdb gives host/3050:C:/db/main.fdb. Any exception is
	 * logged and the value built so far is returned.
	 */
	public static String getDatabaseLocation() {

		String location = "";
		try {
			String configContent = new String(FileHelper.readSmallFile(new File(SystemOption.XML_INPUT_FILE)));
			location = getConfigToken(SystemOption.SNIP_DATA_SOURCE_URL_IDENTIFIER, configContent) + " / " + getConfigToken(SystemOption.SNIP_TILL_IDENTIFIER, configContent);

			// Remove the network part from the string
			location = location.substring(location.indexOf("firebirdsql:") + 12);
			location = location.substring(0, location.toUpperCase().indexOf(".FDB") + 4);
		} catch (Exception e) {
			ExceptionManager.writeToErrorLog(e);
		}
		return location;
	}

	/**
	 * A null argument makes it read the file instead. It keeps text from one character before the
	 * last colon up to and including ".FDB". For example, host/3050:C:/db/main.fdb / TILL1 gives
	 * C:/db/main.fdb, keeping the drive letter and dropping the host and port.
	 */
	public static String getDatabasePath(String configuration) {

		String location = "";
		try {

			if (configuration == null) {
				configuration = new String(FileHelper.readSmallFile(new File(SystemOption.XML_INPUT_FILE)));
			}

			location = getConfigToken(SystemOption.SNIP_DATA_SOURCE_URL_IDENTIFIER, configuration) + " / " + getConfigToken(SystemOption.SNIP_TILL_IDENTIFIER, configuration);

			// Remove the network part from the string
			location = location.substring(location.lastIndexOf(":") - 1);
			location = location.substring(0, location.toUpperCase().indexOf(".FDB") + 4);

		} catch (Exception e) {
			ExceptionManager.writeToErrorLog(e);
		}
		return location;
	}

	/**
	 * True if either the line-amounts-net-of-VAT setting or the all-prices-nett-of-VAT setting
	 * starts with y, ignoring case. The file is read a second time only when the first setting is
	 * off. Read errors are logged and give false.
	 */
	public static boolean isAlwaysShowVATSeperatelyOnDocs() {
		boolean isOn = false;
		try {
			isOn = isAlwaysShowVATSeperatelyOnDocs(new String(FileHelper.readSmallFile(new File(SystemOption.XML_INPUT_FILE))));
			if (!isOn) {
				isOn = isShowPricesNetOfVat(new String(FileHelper.readSmallFile(new File(SystemOption.XML_INPUT_FILE))));
			}
		} catch (Exception e) {
			ExceptionManager.writeToErrorLog(e);
		}
		return isOn;
	}

	/**
	 * Returns the trimmed, upper-cased code letter; the setting's own name lists O, S, B and C.
	 * Any exception falls back to "O".
	 */
	public static String getArticleCodeToUseOnTillDocs() {
		String retVal = "O";
		String configContent = null;
		try {
			configContent = new String(FileHelper.readSmallFile(new File(SystemOption.XML_INPUT_FILE)));
			retVal = getConfigToken(SystemOption.SNIP_ARTICLE_CODE_TO_USE_ON_TILL_DOCS, configContent).trim().toUpperCase();
		} catch (Exception e) {
			retVal = "O";
		}
		return retVal;
	}

	public static boolean isAlwaysShowVATSeperatelyOnDocs(String configContent) {
		return getConfigToken(SystemOption.SNIP_SHOW_DOC_VAT_SEPERATELY, configContent).trim().toLowerCase().startsWith("y");
	}

	public static boolean isShowPricesNetOfVat(String configContent) {
		return getConfigToken(SystemOption.SNIP_SHOW_PRICES_NETT_OF_VAT, configContent).trim().toLowerCase().startsWith("y");
	}

	/**
	 * Static caches, filled the first time the file is read successfully and not cleared by any
	 * shown code. Changes to the file after that are not seen until the process restarts.
	 */
	private static Boolean CACHE_IS_OCIUS_SENTINEL = null;
	private static Integer CACHE_SECONDS_BEFORE_SENTINEL_LOGIN = null;

	/**
	 * Caches whether the terminal type value starts with s, ignoring case. A read failure returns
	 * false without caching, so the next call tries the file again.
	 */
	public static boolean isOciusSentinel() {
		if (CACHE_IS_OCIUS_SENTINEL != null) { return CACHE_IS_OCIUS_SENTINEL.booleanValue(); }
		String configContent = null;
		try {
			configContent = new String(FileHelper.readSmallFile(new File(SystemOption.XML_INPUT_FILE)));
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		CACHE_IS_OCIUS_SENTINEL = getConfigToken(SystemOption.SNIP_CHIPANDPIN_TERMINAL_TYPE, configContent).trim().toLowerCase().startsWith("s");
		return CACHE_IS_OCIUS_SENTINEL.booleanValue();
	}

	/**
	 * A read failure returns 4 without caching. A value that is not a whole number makes
	 * Integer.parseInt throw NumberFormatException to the caller, and nothing is cached.
	 */
	public static int getSecondsBeforeSentinelLogin() {
		if (CACHE_SECONDS_BEFORE_SENTINEL_LOGIN != null) { return CACHE_SECONDS_BEFORE_SENTINEL_LOGIN.intValue(); }
		String configContent = null;
		try {
			configContent = new String(FileHelper.readSmallFile(new File(SystemOption.XML_INPUT_FILE)));
		} catch (IOException e) {
			e.printStackTrace();
			return 4;
		}
		CACHE_SECONDS_BEFORE_SENTINEL_LOGIN = Integer.parseInt("" + getConfigToken(SystemOption.SNIP_CHIPANDPIN_SECONDS_BEFORE_SENTINEL_LOGIN, configContent).trim());
		return CACHE_SECONDS_BEFORE_SENTINEL_LOGIN.intValue();
	}

	/**
	 * Any failure, whether reading or parsing, gives 1. Unlike the terminal helpers, even this
	 * fallback value is cached, so a bad read on the first call fixes the result at 1 for the
	 * process.
	 */
	public static int getDefaultCurrencyId() {
		if (defaultCurrencyIdCache != null) { return defaultCurrencyIdCache.intValue(); }
		int defaultCurrencyId = 1;
		try {
			String configContent = new String(FileHelper.readSmallFile(new File(SystemOption.XML_INPUT_FILE)));
			defaultCurrencyId = Integer.parseInt(getConfigToken(SystemOption.SNIP_DEFAULT_CURRENCY, configContent).trim());
		} catch (Exception ee) {
			defaultCurrencyId = 1;
		}
		defaultCurrencyIdCache = new Integer(defaultCurrencyId);
		return defaultCurrencyId;
	}

	/**
	 * Read errors are logged and give false.
	 */
	public static boolean isOnSlave() {
		boolean isOnSlave = false;
		try {
			isOnSlave = isOnSlave(new String(FileHelper.readSmallFile(new File(SystemOption.XML_INPUT_FILE))));
		} catch (Exception e) {
			ExceptionManager.writeToErrorLog(e);
		}
		return isOnSlave;
	}

	public static boolean isOnSlave(String configContent) {
		return isOnSlave1(getConfigToken(SystemOption.SNIP_DATA_SOURCE_URL_IDENTIFIER, configContent) + " / " + getConfigToken(SystemOption.SNIP_TILL_IDENTIFIER, configContent));
	}
	public static boolean isOnSlave1(String configToken) {
		if (configToken.trim().toLowerCase().contains("localhost") || configToken.trim().toLowerCase().contains("127.0.0.1")) {
			return false;
		} else {
			return true;
		}
	}

	public static boolean isAllowSaleProductWithOptions(String configContent) {
		return getConfigToken(SystemOption.SNIP_ALLOW_SALE_ARTICLE_WITH_OPTIONS, configContent).trim().toLowerCase().startsWith("y");
	}

	/**
	 * An I/O failure is logged and gives true.
	 */
	public static boolean isOnlyAllowEditOptionThroughMasterProduct() {
		try {
			String configString = new String(FileHelper.readSmallFile(new File(SystemOption.XML_INPUT_FILE)));
			return SystemOption.getConfigToken(SystemOption.SNIP_ONLY_ALLOW_EDIT_OPTION_FROM_MASTER_PRODUCT, configString).trim().toLowerCase().startsWith("y");
		} catch (IOException e) {
			ExceptionManager.writeToErrorLog(e);
			return true;
		}
	}

	/**
	 * Per-instance flag, false until set; nothing in the configuration file sets it.
	 */
	public boolean isUsePersistentComPort() {
		return usePersistentComPort;
	}

	public void setUsePersistentComPort(boolean usePersistentComPort) {
		this.usePersistentComPort = usePersistentComPort;
	}

	/**
	 * Static flag written by every initialise run, so it reflects the instance loaded most
	 * recently.
	 */
	private static boolean use800x600screen = false;
	public static boolean is800x600Mode() {
		return use800x600screen;
	}

	private static boolean useVirtualHeadOffice = true; 
	/**
	 * Holds the first result of getProfileSettingBoolean for the rest of the process. It is static
	 * and is not reset anywhere in the shown code.
	 */
	private static Boolean useVirtualHeadOfficeCache = null;
	private static Integer defaultCurrencyIdCache = null;

	/**
	 * Search snippets for getConfigToken. Each one must match the name attribute exactly as the
	 * raw file spells it, quotes included, which is a different form from the bracketed path keys.
	 */
	public static final String SNIP_DATA_SOURCE_URL_IDENTIFIER = "name=\"URL\"";
	public static final String SNIP_DATA_SOURCE_IDENTIFIER = "name=\"Identifier\"";
	public static final String SNIP_DATA_SOURCE_URL_MASTER_IDENTIFIER = "name=\"Company Unique Name\"";
	public static final String SNIP_COMPANY_FINANCIAL_YEAR = "name=\"Financial Year Start Month\"";
	public static final String SNIP_DATA_SOURCE_DRIVER_IDENTIFIER = "name=\"Driver\"";
	public static final String SNIP_TILL_IDENTIFIER = "name=\"Till Unique Name\"";
	public static final String SNIP_SHOW_DOC_VAT_SEPERATELY = "name=\"Show Line Amounts Net of VAT\"";
	public static final String SNIP_SHOW_PRICES_NETT_OF_VAT = "name=\"Show All Prices Nett of VAT\"";
	public static final String SNIP_DEFAULT_CURRENCY = "name=\"Default Currency\"";
	public static final String SNIP_ARTICLE_CODE_TO_USE_ON_TILL_DOCS = "name=\"Code To Use On Till Docs(O=Ours,S=Suppliers,B=Both,C=Barcode)\"";
	public static final String SNIP_CHIPANDPIN_TERMINAL_TYPE = "name=\"Terminal Type (O=Ocius4PC,S=OciusSentinel,P=PaymentExpress)\"";
	public static final String SNIP_CHIPANDPIN_SECONDS_BEFORE_SENTINEL_LOGIN = "name=\"Delay before Sentinel login (seconds)\"";
	public static final String SNIP_ALLOW_SALE_ARTICLE_WITH_OPTIONS = "name=\"Allow Sale of an Article that has Options\"";
	public static final String SNIP_ONLY_ALLOW_EDIT_OPTION_FROM_MASTER_PRODUCT = "name=\"Only Allow Adding Options To The Master Article\"";
	public static final String SNIP_USE_VIRTUAL_HEAD_OFFICE = "name=\"Use Virtual Head Office\"";

	private boolean usePersistentComPort = false;

	public boolean isFastCheckout() {
		return false;
	}
	public static void setUseVirtualHeadOffice(boolean useVirtualHeadOffice) {
		SystemOption.useVirtualHeadOffice = useVirtualHeadOffice;
	}
	/**
	 * Reads the flag from the configuration the persistence manager holds, not from the database
	 * profile settings.
	 */
	public static boolean isUseVirtualHeadOffice(PersistenceManager pm) {
		return pm.getSystemOption().getValueBoolean(BO_PREFERENCES_USE_VIRTUAL_HEAD_OFFICE);
	}
	/**
	 * Resolves the flag through the database profile lookup, using the setting's display name.
	 */
	public static boolean isUseVirtualHeadOffice(Connection conn) {
		return SystemOption.getProfileSettingBoolean(conn, "Use Virtual Head Office");
	}
	public static boolean getProfileSettingBoolean(PersistenceManager pm, String profileSetting) {
		return getProfileSettingBoolean(pm.getConnection(), profileSetting);
	}
	/**
	 * Profile domain ids for the company, site and till, shared by all callers. A value of 0 means
	 * they have not been loaded yet.
	 */
	static int companyProfileDomainId = 0;
	static int siteProfileDomainId = 0;
	static int tillProfileDomainId = 0;
	/**
	 * Returns the till value if one is stored, otherwise the site value, otherwise the company
	 * value, and gives true only when the first column of the first row is 1. The company row must
	 * exist, because the where clause filters on it. An SQLException is printed and leaves the
	 * result false, and that false is cached too.
	 */
	public static boolean getProfileSettingBoolean(Connection conn, String profileSetting) {

		// The cache check comes before the profile lookup, so after the first call neither the
		// database nor the config file is read again.
		if (useVirtualHeadOfficeCache != null) { return useVirtualHeadOfficeCache.booleanValue(); }

		populateProfileIds(conn);
		boolean retValue = false;
		try {
			// Till setting overrides site setting, which overrides company setting
			String sql = "select case when d3.domain_value is not null then d3.domain_value else case when d2.domain_value is not null then d2.domain_value else d1.domain_value end end " + 
					" from domain_data d1 " + 
					"        full outer join domain_data d2 on d2.domain_type_domain_id = " + siteProfileDomainId + " and d2.domain_description = ? " + 
					"        full outer join domain_data d3 on d3.domain_type_domain_id = " + tillProfileDomainId + " and d3.domain_description = ? " + 
					" where d1.domain_type_domain_id = " + companyProfileDomainId + " and d1.domain_description = ? ";

			System.out.println("" + sql);

			PreparedStatement stmt = null;
			try {
				stmt = conn.prepareStatement(sql);
				// The same setting name is bound to all three placeholders. The profile ids are
				// integers placed straight into the SQL text.
				stmt.setString(1, profileSetting);
				stmt.setString(2, profileSetting);
				stmt.setString(3, profileSetting);
				ResultSet rs = stmt.executeQuery();
				if (rs.next()) {
					if (rs.getInt(1) == 1) {
						retValue = true;
					}
				}
			} finally {
				if (stmt != null) { stmt.close(); }
			}
		} catch (java.sql.SQLException e) {
			e.printStackTrace();
		}

		useVirtualHeadOfficeCache = new Boolean(retValue);
		return retValue;

	}
	/**
	 * Looks up the till named in the raw config file and reads its till profile id, its site's
	 * profile id, and the query's constant third column as the company id.
	 */
	private static void populateProfileIds(Connection conn) {
		// Runs only while the company id is still 0. If no till row matches, all three stay 0 and
		// the query is tried again on the next call.
		if (companyProfileDomainId == 0) {
			// only populate once per session
			try {
				PreparedStatement stmt = null;
				try {
					String config = FileHelper.readFileToString(new File(SystemOption.XML_INPUT_FILE));
					String tillName = SystemOption.getConfigToken(SystemOption.SNIP_TILL_IDENTIFIER, config);
					String sql = "select t.profile_domain_id, s.profile_domain_id, 52 from till t, site s where s.site_id = t.site_id and t.till_name = ?" ;

					stmt = conn.prepareStatement(sql);
					stmt.setString(1, tillName);
					ResultSet rs = stmt.executeQuery();
					if (rs.next()) {
						tillProfileDomainId = rs.getInt(1);
						siteProfileDomainId = rs.getInt(2);
						companyProfileDomainId = rs.getInt(3);
					}

				} finally {
					if (stmt != null) { stmt.close(); }
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * True when the identifier contains "test" anywhere, ignoring case. For example, "TESTLIVE"
	 * gives true, "LIVE" gives false, and a missing key ("null") gives false.
	 */
	public boolean isOnTestMode() {
		String environment = getValue(DATA_SOURCE_IDENTIFIER);
		boolean testMode = false;
		if (environment.trim().toLowerCase().indexOf("test") > -1) {
			testMode = true;
		}
		return testMode;
	}

}
