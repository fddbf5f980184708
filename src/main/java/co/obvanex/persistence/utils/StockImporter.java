/*
 * Imports a tab-separated text of suppliers, customers, addresses and products through a
 * PersistenceManager. importStock finds a header line of "table:column" names, then splits each
 * data line into per-table Hashtables held in instance fields. validateFields, processVendor,
 * processCustomer and processVendorArticle read and rewrite those maps before the next line resets
 * them. Product rows become a supplier vendor_article plus an own one pointing at it, placed in
 * group and web-category trees, and option rows attach to the master started by an earlier row.
 * Warnings go to a file, a string buffer or a given writer; everything is committed at the end,
 * then prices cascade to the options of touched masters.
 */
package co.obvanex.persistence.utils;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Triplet;
import co.obvanex.model.utils.helpers.ArrayHelper;
import co.obvanex.model.utils.helpers.HTMLHelper;
import co.obvanex.model.utils.helpers.ImageHelper;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.persistence.Address;
import co.obvanex.persistence.AddressClsfn;
import co.obvanex.persistence.Article;
import co.obvanex.persistence.BlobStorage;
import co.obvanex.persistence.CurrencyAmount;
import co.obvanex.persistence.Customer;
import co.obvanex.persistence.Domain;
import co.obvanex.persistence.ListClassClsfn;
import co.obvanex.persistence.ListClassHdr;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.StockMovement;
import co.obvanex.persistence.StockTake;
import co.obvanex.persistence.StockTakeArticle;
import co.obvanex.persistence.Vendor;
import co.obvanex.persistence.VendorArticle;
import co.obvanex.persistence.VendorArticleClsfn;
import co.obvanex.ui.backoffice.StockTreePanel;

import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JTextArea;

/**
 * Instance fields carry state between the rows of an import and between the methods handling one
 * row, so calls on one instance must not overlap; several caches and lists below are not cleared
 * by importStock and so persist into a later call on the same instance.
 */
public class StockImporter {
	public static final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	/**
	 * Root parent under which import groups are linked, and the first parent in processWebClsfns
	 * when no web category is given; getImportedGroupClsfnId searches for the import root group
	 * among the children of id 1 directly.
	 */
	public static final int ROOT_IMPORT_VENDOR_ARTICLE_ID = 1;
	/**
	 * Used instead of ROOT_IMPORT_VENDOR_ARTICLE_ID as the parent of the first created group when
	 * isDirectToMysql() is true.
	 */
	public static final int BLACK_BOX_ROOT_IMPORT_VENDOR_ARTICLE_ID = 5;
	/**
	 * Short description of the top import group; processClsfns also builds a dated sub-group from
	 * this name plus " on " and the run's date text.
	 */
	public static final String ROOT_IMPORT_GROUP_NAME = "~Imported Items";
	/**
	 * Root group name used in place of ROOT_IMPORT_GROUP_NAME when isFromBlackBox() is true; the
	 * leading space is part of both the stored name and the lookups.
	 */
	public static final String ROOT_IMPORT_BLACKBOX_GROUP_NAME = " ~Imported from Barcode Connect";
	/**
	 * Header table prefix for the supplier-side vendor_article row, the one stored with the
	 * imported vendor's id.
	 */
	public static final String TABLE_VA_SUPPLIER = "our_supplier";
	/**
	 * Header table prefix for the own vendor_article row, stored under Vendor.DEFAULT_VENDOR_ID,
	 * whose preferred_vendor_article_id points at the supplier row.
	 */
	public static final String TABLE_VA_US = "us";
	public static final String TABLE_BLOB_STORAGE = "data_storage";
	public static final String TABLE_LIST_CLSFN = "list_clsfn";
	/**
	 * Header prefix whose column part is a currency abbreviation, e.g. "currency_price_us:EUR",
	 * carrying a retail price in that currency.
	 */
	public static final String TABLE_VA_CURRENCY_PRICE_US = "currency_price_us";
	/**
	 * Supplier counterpart of the prefix above; importStock tests both with startsWith, and
	 * "currency_price_our_supplier" does not begin with "currency_price_us", so the two prefixes
	 * never overlap.
	 */
	public static final String TABLE_VA_CURRENCY_PRICE_SUPPLIER = "currency_price_our_supplier";
	/**
	 * Own-table column holding web-shop category paths, ';' between paths and ',' between levels,
	 * e.g. "Toys, Lego;Gifts"; it is removed from the map copy before the vendor_article row is
	 * written.
	 */
	public static final String WEBSITE_CATEGORIES = "website_categories";
	/**
	 * Recognised headers in lowercase "table:column" form; importStock compares each lower-cased
	 * header cell against this list, and separately accepts any header starting with tag:, site:,
	 * article:notes_blob_storage_id: or either currency prefix.
	 */
	public static final String[] IMPORT_HEADERS = {
		TABLE_VA_SUPPLIER + ":vendor_article_code",
		TABLE_VA_SUPPLIER + ":manufacturer_code",
		TABLE_VA_SUPPLIER + ":reorder_code",
		TABLE_VA_SUPPLIER + ":short_description",
		TABLE_VA_SUPPLIER + ":vat_code_domain_id",
		TABLE_VA_SUPPLIER + ":vat_percentage",
		TABLE_VA_SUPPLIER + ":barcode",
		TABLE_VA_SUPPLIER + ":price",
		TABLE_VA_SUPPLIER + ":min_qty_per_pack",
		TABLE_VA_SUPPLIER + ":group_code",
		TABLE_VA_SUPPLIER + ":brand_domain_id",
		TABLE_VA_SUPPLIER + ":hot_key_code",
		TABLE_VA_SUPPLIER + ":brand_description",

		TABLE_VA_US + ":vendor_article_code",
		TABLE_VA_US + ":short_description",
		TABLE_VA_US + ":vendor_article_id",
		TABLE_VA_US + ":option",
		TABLE_VA_US + ":description",
		TABLE_VA_US + ":vat_code_domain_id",
		TABLE_VA_US + ":vat_percentage",
		TABLE_VA_US + ":barcode",
		TABLE_VA_US + ":price",
		TABLE_VA_US + ":rrp",
		TABLE_VA_US + ":reorder_level",
		TABLE_VA_US + ":max_order_level",
		TABLE_VA_US + ":hot_key_code",
		TABLE_VA_US + ":replenish",
		TABLE_VA_US + ":price_adj",
		TABLE_VA_US + ":bin_loc_code",
		TABLE_VA_US + ":brand_description",
		TABLE_VA_US + ":order_type_domain_id",
		"vendor:vendor_description",
		"vendor:vendor_code",
		"vendor:vat_number",
		"vendor:vat_code_domain_id",
		"vendor:min_order_value",
		"vendor:min_order_value_carriage_paid",
		"vendor:carriage_cost",
		"vendor:account_ref",
		"vendor:blackbox_ref",
		"vendor:discount_percentage",
		"customer:bio_id",
		"customer:name",
		"customer:email_address",
		"customer:user_password",
		"customer:account_ref",
		"customer:web_access_type_domain_id",
		"customer:marketing_opt_in",
		"customer:marketing_source_domain_id",
		"customer:gender",
		"customer:credit_limit",
		"customer:credit_terms_days",
		"customer:discount_percentage",
		"customer:vat_exempt",
		"customer:vat_number",
		"customer:customer_type_domain_id",
		"address:address_line1",
		"address:address_line2",
		"address:address_line3",
		"address:county",
		"address:country",
		"address:post_code",
		"address:carriage_region_domain_id",
		"address:contact",
		"address:telephone",
		"address:mobile",
		"address:fax",
		"address:email_address",
		"address:web_address",
		"address:special_instructions",
		TABLE_BLOB_STORAGE + ":full_text",
		TABLE_BLOB_STORAGE + ":image_filename",
		"vendor_article_site:site_id",
		"vendor_article_site:quantity",
		"vendor_article_site:price",
		"article:weight",
		TABLE_VA_US + ":" + WEBSITE_CATEGORIES,
		"article:notes_blob_storage_id:BatteriesRequired",
		TABLE_LIST_CLSFN + ":linked_product"
	};
	/**
	 * Cell value meaning remove all: in us:website_categories and in the webservice description it
	 * unlinks every existing category, and in a tag list it ends the list there so existing tags
	 * not assigned before it are unlinked.
	 */
	private static final String TOKEN_DELETE_ALL = "[DELALL]";
	/**
	 * Attribute token written in braces after a tag header, e.g. "TAG:Colour{VW}", which marks
	 * that tag set as visible on the website.
	 */
	public static final String TOKEN_VISIBLE_ON_WEBSITE = "{VW}";

	/**
	 * Only read by importWarning; when true each warning is also printed to standard output.
	 */
	boolean showWarnings = false;
	int rootGroupId = 0;
	/**
	 * Upper-case field names whose header cell began with '!'; their values on a row form the
	 * search used to find an existing product to update rather than add.
	 */
	ArrayList<String> fieldMatchers = new ArrayList<String>();
	/**
	 * Values of those matcher fields on the current row, keyed by upper-case field name, holding
	 * the formatted value as text, e.g. "US:VENDOR_ARTICLE_CODE" to "'ABC1'"; replaced with an
	 * empty table on every row.
	 */
	Hashtable<String, String> fieldMatcherValues = new Hashtable<String, String>();
	Hashtable<String, String> fieldMatcherValuesVASupplier = new Hashtable<String, String>();
	Hashtable<String, String> fieldMatcherValuesVA = new Hashtable<String, String>();
	/**
	 * Brace tokens found on header cells, keyed by the upper-case field name without its brace
	 * part, e.g. "TAG:COLOUR" to a list holding "{VW}".
	 */
	Hashtable<String, ArrayList<String>> fieldExtraAttribTokens = new Hashtable<String, ArrayList<String>>();
	/**
	 * Ids of master products found or stored during the import; after the final commit each id's
	 * price is cascaded to its options.
	 */
	ArrayList<Integer> importedOrUpdatedMasterVAList = new ArrayList<Integer>();
	/**
	 * Per-row maps from column to value, one per target table, replaced by empty maps at the start
	 * of every data row; keys are lowercase column names except tag and currency keys, which keep
	 * their case, and values are already converted by formatField.
	 */
	Hashtable vendorValues = new Hashtable();
	Hashtable customerValues = new Hashtable();
	Hashtable vendorArticleSupplierValues = new Hashtable();
	Hashtable vendorArticleUsValues = new Hashtable();
	Hashtable articleValues = new Hashtable();
	Hashtable addressValues = new Hashtable();
	/**
	 * transHdrValues, transPayValues, orderTrackingValues and deliveryAddressValues are read by
	 * processTransaction.
	 */
	Hashtable transHdrValues = new Hashtable();
	Hashtable transLineValues = new Hashtable();
	Hashtable transPayValues = new Hashtable();
	Hashtable orderTrackingValues = new Hashtable();
	Hashtable deliveryAddressValues = new Hashtable();
	Hashtable billingAddressValues = new Hashtable();
	Hashtable blobStorageValues = new Hashtable();
	Hashtable vendorArticleSiteValues = new Hashtable();
	Hashtable tagValues = new Hashtable();
	Hashtable currencyPriceUsValues = new Hashtable();
	Hashtable currencyPriceSupplierValues = new Hashtable();

	/**
	 * Lowercase, trimmed vendor descriptions mapped to vendor ids, loaded from the vendor table at
	 * the start of importStock and extended as vendors are added, so a supplier named on many rows
	 * is created only once.
	 */
	HashMap currentVendorsCache = new HashMap();
	/**
	 * Lowercase, trimmed customer names mapped to ids; processCustomer only reads it when
	 * useCustomerCache is true but always adds newly created customers to it.
	 */
	HashMap currentCustomersCache = new HashMap();
	/**
	 * Group paths such as "Web Shop, Toys, Lego" mapped to the vendor_article id of that group;
	 * processClsfns and processWebClsfns share it so each group is searched for or created once
	 * per instance.
	 */
	HashMap currentClassificationsCache = new HashMap();
	HashMap currentWebClassificationsCache = new HashMap();

	/**
	 * Time of the current importStock call, written as created_on on every group article and
	 * vendor_article made by addVendorArticleGroup.
	 */
	Timestamp createdOn = null;
	String createdBy = "import";
	/**
	 * Receives a PropertyChangeEvent named "PCL" carrying the processed row count after every 25
	 * rows.
	 */
	PropertyChangeListener pcl = null;
	/**
	 * Row count as of the latest 25-row checkpoint; set to the full count once the import finishes
	 * without error.
	 */
	int committedProcessedCount = 0;
	int warningCount = 0;
	File exceptionsFile = null;

	/**
	 * Warning buffer used when a barcode list is given or the warnings file cannot be opened;
	 * callers read it through getStringWriter.
	 */
	StringWriter stringWriter = null;

	int articlesCount = 0;
	int articlesUpdatedCount = 0;
	int customersCount = 0;
	int transactionsCount = 0;
	int vendorsCount = 0;
	/**
	 * When false, processCustomer adds a new customer for every customer row instead of reusing
	 * one with the same name from currentCustomersCache.
	 */
	boolean useCustomerCache = false;

	JTextArea outputArea = null;

	/**
	 * Image path or URL and long text from the data_storage columns of the current row; both are
	 * reset to null before each row is split.
	 */
	String imageFilename = null;
	StringBuilder fullText = null;

	/**
	 * Quoted short description of the master started by the latest option row; a later option row
	 * whose us:short_description equals it, or equals its shortened form, is attached to the same
	 * master.
	 */
	String lastMasterShortDesc = null;
	/**
	 * Id of that master; set to 0 on a row with no option, and 0 also when processVendorArticle
	 * finds the master already stored.
	 */
	int masterVaId = 0;
	/**
	 * Option header ids for the first and second option levels of the current master;
	 * level2OptionHdrId is reset whenever a master starts so its header is chosen once per master.
	 */
	int level1OptionHdrId = 0;
	int level2OptionHdrId = 0;
	/**
	 * When true, processClsfns creates no groups for the first two description levels, adds one
	 * fixed name to the path instead, and links new groups under
	 * BLACK_BOX_ROOT_IMPORT_VENDOR_ARTICLE_ID.
	 */
	private boolean directToMysql = false;
	/**
	 * Set from importFromBlackBox on every importStock call; selects the alternative root group
	 * name and stops archive groups from being created.
	 */
	private boolean fromBlackBox = false;
	/**
	 * Values that replace the imported value of matching columns on every row, keyed by the field
	 * name as held in the header map, which is upper case, e.g. "US:PRICE"; only non-empty cells
	 * are replaced.
	 */
	Hashtable<String, Object> blackBoxOverrideValues = null;
	/**
	 * Caller's list of barcodes; each one met in an our_supplier or us barcode column is removed,
	 * so what remains at the end is reported as not found.
	 */
	ArrayList<String> blackBoxBarcodesNotFound = null;

	PersistenceManager pm = null;
	/**
	 * Built from pm at the start of importStock and used to store per-currency retail and supplier
	 * prices.
	 */
	CurrencyAmount currencyAmount = null;
	/**
	 * When true, stored rows are logged with addTransactionLogEntry, no archive groups are made,
	 * URL images are saved with saveImageToFirebird, and descriptions, description categories and
	 * alternative media are synced for existing products.
	 */
	boolean fromImportWebservice = false;

	/**
	 * Prepared on first use by processWebClsfns, findPathToAdd and clearExistingClsfns, then
	 * closed and set to null at the end of importStock so the next call prepares them again.
	 */
	PreparedStatement processWebClsfnsPs = null;
	PreparedStatement findExistingClsfnsPs = null;
	PreparedStatement deleteClsfnsPs = null;
	/**
	 * Ids whose web categories were already applied; each id is handled on the first row that
	 * names it only, and importStock does not clear the list.
	 */
	ArrayList<Integer> vaIdHasBeenUpdatedForVACLS = new ArrayList<Integer>();
	/**
	 * Number of missing alternative media candidates after which the search stops; since misses
	 * are counted over four candidates, the default of 4 means all four are always tried.
	 */
	int gapToStopLookingForConsecutiveAltMedia = 4;

	private IConnectLogger logger = null;
	
	/**
	 * Ids whose descriptions and description categories were already synced by the webservice
	 * branch of processVendorArticle; like vaIdHasBeenUpdatedForVACLS it is not cleared between
	 * calls.
	 */
	ArrayList<Integer> listOfVAIDDescriptionHasUpdated= new ArrayList<Integer>();
	
	public StockImporter() {}
	public StockImporter(PropertyChangeListener listener) {
		this.pcl = listener;
	}

	/**
	 * Imports a tab-delimited file from the command line: &lt;file&gt; [database URL [user name]].
	 * Without a URL the database is the one configuration.tex of the working directory names.
	 */
	public static void main(String[] args) throws Exception {
		StockImporter si = new StockImporter();
		try {
			// args[0], the file, is required; args[1] and args[2], when present, become the
			// database URL and user name passed to the PersistenceManager.
			si.importStock(args.length > 1 ? args[1] : null, args.length > 2 ? args[2] : null, args[0]);
		} catch (Exception e) {
			// Exit code 1 marks failure; on success the counters below are read back from the
			// instance and the process exits with 0.
			System.out.println("Import failed: " + e.getMessage() + " (" + si.getExceptionsFile() + ")");
			System.exit(1);
		}
		System.out.println(si.getCommittedProcessedCount() + " rows processed, " + si.getArticlesCount() + " products imported, "
				+ si.getArticlesUpdatedCount() + " updated, " + si.getVendorsCount() + " suppliers, " + si.getCustomersCount()
				+ " customers, " + si.getWarningCount() + " warnings (" + si.getExceptionsFile() + ")");
		System.exit(0);
	}

	public void importStock(String dbURL, String userName, String stockPathAndFileName) throws Exception {
		PersistenceManager pm = null;
		// Opens a PersistenceManager from the URL and user name and imports the named file with no
		// output area, so warnings go only to the dated file under db.
		pm = new PersistenceManager(dbURL, userName);
		importStock(pm, stockPathAndFileName, null);
	}

	/**
	 * @param pcl the pcl to set
	 */
	public void setPcl(PropertyChangeListener pcl) {
		this.pcl = pcl;
	}

	public int importStock(PersistenceManager pm, String stockPathAndFileName, JTextArea outputArea) throws Exception {
		// The shorter overloads chain toward the ten-argument importStock, filling every missing
		// argument with null or false.
		return importStock(pm, stockPathAndFileName, null, outputArea);
	}
	/**
	 * @param pm
	 * @param stockPathAndFileName
	 * @param stockImportData - if passed in, will ignore stockPathAndFileName and import the supplied {@link String} contents instead.
	 * @param outputArea
	 * @return
	 * @throws Exception
	 */
	public int importStock(PersistenceManager pm, String stockPathAndFileName, String stockImportData, JTextArea outputArea) throws Exception {
		return importStock(pm, stockPathAndFileName, stockImportData, outputArea, false, null);
	}
	/**
	 * @param pm
	 * @param stockPathAndFileName
	 * @param stockImportData - if passed in, will ignore stockPathAndFileName and import the supplied {@link String} contents instead.
	 * @param outputArea
	 * @param importFromBlackBox - if True, put everything in the Barcode Connect import group
	 * @param blackBoxOverrideValues - replaces the imported value of any matching column
	 * @return
	 * @throws Exception
	 */
	public int importStock(PersistenceManager pm, String stockPathAndFileName, String stockImportData, JTextArea outputArea, boolean importFromBlackBox, Hashtable<String, Object> blackBoxOverrideValues) throws Exception {
		return importStock(pm, stockPathAndFileName, stockImportData, outputArea, importFromBlackBox, blackBoxOverrideValues, null, false);
	}

	/**
	 * @param pm
	 * @param stockPathAndFileName
	 * @param stockImportData - if passed in, will ignore stockPathAndFileName and import the supplied {@link String} contents instead.
	 * @param outputArea
	 * @param importFromBlackBox - if True, put everything in the Barcode Connect import group
	 * @param blackBoxOverrideValues - replaces the imported value of any matching column
	 * @param blackBoxBarcodesNotFound - a list of barcodes to look for; those found in the import are removed from it
	 * @return
	 * @throws Exception
	 */
	public int importStock(PersistenceManager pm, String stockPathAndFileName, String stockImportData, JTextArea outputArea, boolean importFromBlackBox, Hashtable<String, Object> blackBoxOverrideValues, ArrayList<String> blackBoxBarcodesNotFound, boolean fromBlackBox) throws Exception {
		return importStock(pm, stockPathAndFileName, stockImportData, outputArea, importFromBlackBox, blackBoxOverrideValues, blackBoxBarcodesNotFound, fromBlackBox, null, null);
	}
	
	/**
	 * Reads from an already open reader and writes warnings to the given writer, so neither a
	 * warnings file nor a string buffer is created.
	 */
	public int importStock(PersistenceManager pm, BufferedReader in, BufferedWriter out) throws Exception {
		return importStock(pm, null, null, null, false, null, null, false, in, out);
	}
	/**
	 * @param pm
	 * @param stockPathAndFileName
	 * @param stockImportData - if passed in, will ignore stockPathAndFileName and import the supplied {@link String} contents instead.
	 * @param outputArea
	 * @param importFromBlackBox - if True, put everything in the Barcode Connect import group
	 * @param blackBoxOverrideValues - replaces the imported value of any matching column
	 * @param blackBoxBarcodesNotFound - a list of barcodes to look for; those found in the import are removed from it
	 * @param in - the import source; if null it is opened from stockImportData or stockPathAndFileName
	 * @param out - the warnings output; if null a file or string writer is created
	 * @return
	 * @throws Exception
	 */
	public int importStock(PersistenceManager pm, String stockPathAndFileName, String stockImportData, JTextArea outputArea, boolean importFromBlackBox, Hashtable<String, Object> blackBoxOverrideValues, ArrayList<String> blackBoxBarcodesNotFound, boolean fromBlackBox, BufferedReader in, BufferedWriter out) throws Exception {
		boolean debug = false;
		// Per-call state is stored in fields; the fromBlackBox field is set from
		// importFromBlackBox, while the fromBlackBox parameter only decides whether the 25-row
		// checkpoints commit.
		this.pm = pm;
		this.currencyAmount = new CurrencyAmount(this.pm);
		this.outputArea = outputArea;
		this.blackBoxOverrideValues = blackBoxOverrideValues;
		this.blackBoxBarcodesNotFound = blackBoxBarcodesNotFound;
		// The list shrinks as barcodes are found, so its starting size is kept for the closing
		// message.
		int blackBoxBarcodesToFind = blackBoxBarcodesNotFound == null ? 0 : blackBoxBarcodesNotFound.size();
		this.createdOn = new Timestamp(new PersistenceCalendar().getTimeInMillis());
		this.rootGroupId = 0;
		this.setFromBlackBox(importFromBlackBox);
		Date dateTime = new PersistenceCalendar().getTime();
		// The same date text names the warnings file and the dated import group created by
		// processClsfns.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
		String dateString = sdf.format(dateTime);
		// Warning sink when none is given: a dated file under db, or a StringWriter when a barcode
		// list is given, with a StringWriter as fallback if the file cannot be opened.
		if (out == null) {
			try {
				if (!new File("db").exists()) {
					new File("db").mkdir();
				}
				this.exceptionsFile = new File("db/Import Information " + dateString + ".txt");
				if (blackBoxBarcodesNotFound == null) {
					out = new BufferedWriter(new FileWriter(this.exceptionsFile));
				} else {
					this.setStringWriter(new StringWriter());
					out = new BufferedWriter(this.getStringWriter());
				}
			} catch (Exception ee) {
				co.obvanex.model.utils.ExceptionManager.writeToErrorLog(ee);
				ee.printStackTrace();
				this.setStringWriter(new StringWriter());
				out = new BufferedWriter(this.getStringWriter());
			}
		}
		// Source in order of preference: the given reader, the stockImportData string, then the
		// file at stockPathAndFileName.
		if (in == null) {
			if (stockImportData == null) {
				in = new BufferedReader(new FileReader(stockPathAndFileName));
			} else {
				in = new BufferedReader(new StringReader(stockImportData));
			}
		}
		String lineAsString = null;
		char line[] = null;
		int totalFields = 0;
		StringBuffer field = new StringBuffer();
		HashMap headers = new HashMap();
		this.fieldMatchers = new ArrayList<String>();
		int parentClsfnVendorArticleId = 0;
		Vector allHeaders = ArrayHelper.convertArrayToVector(IMPORT_HEADERS);
		Statement stmt = null;
		try {
			// Every vendor description and customer name is loaded before any row so rows can
			// resolve them without a query; a failure here rethrows and nothing is imported.
			stmt = pm.getConnection().createStatement();
			//cache all vendors and customers
			ResultSet rs = stmt.executeQuery("select vendor_id, vendor_description from vendor");
			while (rs.next()) {
				this.currentVendorsCache.put(rs.getString(2).toLowerCase().trim(), new Integer(rs.getInt(1)));
			}
			rs = stmt.executeQuery("select customer_id, name from customer");
			while (rs.next()) {
				String name = rs.getString(2);
				if (name == null) {
					name = "";
				}
				this.currentCustomersCache.put(name.toLowerCase().trim(), new Integer(rs.getInt(1)));
			}
		} catch (Exception eer) {
			eer.printStackTrace();
			throw eer;
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}

		pm.getVendor().getRows();
		// Which tables the header names; on each row a table's save step runs only if its flag is
		// set, whether or not that row has values for it.
		boolean hasCustomerHeader = false;
		boolean hasSupplierHeader = false;
		boolean hasVAUsHeader = false;
		boolean hasVASupplierHeader = false;
		int headCount = 0;
		int fieldCounter = 0;
		// Up to ten lines are read; the first line with at least one recognised field becomes the
		// header and data starts on the line after it, while lines before it are discarded.
		while (headCount++ < 10 && totalFields == 0) {
			totalFields = 0;
			fieldCounter = 0;
			lineAsString = in.readLine();
			// A trailing tab lets the last field be flushed by the same tab handling as the
			// others.
			lineAsString = lineAsString + '\t';
			line = lineAsString.toCharArray();
			for (int charPos = 0; charPos < line.length ; charPos++) {
				if (line[charPos] == '\t') {
					String theField = "";
					// Tag headers keep their case because the text after "tag:" becomes the tag
					// set name; every other header is upper-cased.
					if (field.toString().toLowerCase().startsWith("tag")) {
						theField = field.toString().trim();
					} else {
						theField = field.toString().toUpperCase().trim();
					}
					//process extra attribute tokens
					ArrayList<String> attribTokens = new ArrayList<String>();
					// Brace tokens are split off the field: "TAG:Colour{VW}{X}" leaves
					// "TAG:Colour" and records the tokens "{VW}" and "{X}".
					if (theField.indexOf("{") > -1) {
						//process the attribute tokens
						String extraAttribTokenStr = theField.substring(theField.indexOf("{"));
						theField = theField.substring(0, theField.indexOf("{"));
						extraAttribTokenStr = extraAttribTokenStr.replace("{", "");
						String[] extraAttribTokens = extraAttribTokenStr.split("}");
						for (String extraAttribToken : extraAttribTokens) {
							attribTokens.add("{" + extraAttribToken.toUpperCase() + "}");
						}
					}
					// Quotes are removed, then the rest passes through StringHelper.removeNonChars
					// with ':', '_' and '!' allowed.
					theField = StringHelper.removeChar(theField, '\'');
					theField = StringHelper.removeChar(theField, '"');
					theField = StringHelper.removeNonChars(theField, false, false, ":_!");
					// A leading '!' marks a matcher column: "!US:VENDOR_ARTICLE_CODE" is kept as
					// "US:VENDOR_ARTICLE_CODE" both in the header map and in fieldMatchers.
					if (theField.trim().startsWith("!")) {
						theField = theField.trim().substring(1);
						field = new StringBuffer(field.toString().trim().substring(1));
						fieldMatchers.add(theField.toUpperCase());
					}
					if (debug) System.err.println("theField: >" + theField + "<   ");
					if (attribTokens.size() > 0) {
						this.fieldExtraAttribTokens.put(theField.toUpperCase(), attribTokens);
					}
					// Unrecognised headers still advance fieldCounter, so their columns are
					// skipped on data rows without shifting the columns after them.
					if (!theField.equals("") && (
						allHeaders.contains(theField.toLowerCase())
						||
						theField.toLowerCase().startsWith("tag:")
						||
						theField.toLowerCase().startsWith("article:notes_blob_storage_id:")
						||
						theField.toLowerCase().startsWith("site:")
						||
						theField.toLowerCase().startsWith(TABLE_VA_CURRENCY_PRICE_US)
						||
						theField.toLowerCase().startsWith(TABLE_VA_CURRENCY_PRICE_SUPPLIER)
						)
					) {
						// Data rows look up each field's name by its column index in this map.
						headers.put(new Integer(fieldCounter), theField);
						if (theField.indexOf(":") > -1) {
							String theTable = theField.substring(0, theField.indexOf(":"));
							String theColumn = theField.substring(theField.indexOf(":") + 1);
							if (theTable.equalsIgnoreCase("customer")) {
								hasCustomerHeader = true;
							}
							if (theTable.equalsIgnoreCase("vendor")) {
								hasSupplierHeader = true;
							}
							if (theTable.equalsIgnoreCase(TABLE_VA_SUPPLIER)) {
								hasVASupplierHeader = true;
							}
							if (theTable.equalsIgnoreCase(TABLE_VA_US)) {
								hasVAUsHeader = true;
							}
						}
						totalFields++;
					}
					fieldCounter++;
					field = new StringBuffer();
				} else {
					// Quote characters are dropped anywhere inside a header cell.
					if (line[charPos] != '"' && line[charPos] != '\'') {
						field.append(line[charPos]);
					}
				}
			}
		}
		if (debug) {
			System.out.println("headers: " + headers);
		}
		String theValue = "";
		String theTable = "";
		String theColumn = "";
		// commitCount counts rows since the last 25-row checkpoint; processedCount counts the
		// non-blank rows handled so far.
		int commitCount = 0;
		int processedCount = 0;
		this.committedProcessedCount = 0;
		this.vendorsCount = 0;
		this.customersCount = 0;
		this.articlesCount = 0;
		this.articlesUpdatedCount = 0;
		/*
		 * Each line is first split into its fields, which are collected per table, and the collected record is then saved.
		 */
		String sql = "";
		try {
			String nextLineAsString = null;
			// The line after the header line is the first data row.
			lineAsString = in.readLine();
			while (lineAsString != null) {
				lineAsString = lineAsString + '\t';
				// The next line is read before this one is handled; the loop advances by taking it
				// over at the end.
				nextLineAsString = in.readLine();
				if (debug) {
					System.out.println("lineAsString: " + lineAsString);
				}
				// Image and long text belong to a single row, so they are cleared before the row
				// is split.
				this.imageFilename = null;
				this.fullText = null;
				boolean optionSpecified = false;
				// Lines holding only tabs and spaces are skipped and not counted.
				String emptyLineCheck = StringHelper.removeChar(lineAsString, '\t').trim();
				if (lineAsString != null && !emptyLineCheck.equals("")) {
					fieldCounter = 0;
					line = lineAsString.toCharArray();
					field = new StringBuffer();
					theTable = "";
					theColumn = "";
					theValue = "";
					// Fresh maps for this row; the process and create methods below read and
					// change them.
					this.vendorValues = new Hashtable();
					this.customerValues = new Hashtable();
					this.vendorArticleSupplierValues = new Hashtable();
					this.vendorArticleUsValues = new Hashtable();
					this.articleValues = new Hashtable();
					this.addressValues = new Hashtable();
					this.blobStorageValues = new Hashtable();
					this.vendorArticleSiteValues = new Hashtable();
					this.tagValues = new Hashtable();
					this.currencyPriceUsValues = new Hashtable();
					this.currencyPriceSupplierValues = new Hashtable();
					this.fieldMatcherValues = new Hashtable<String, String>();
					// The current line is split on tabs into its fields
					for (int charPos = 0; charPos < line.length; charPos++) {
						 // The information for vendor, customer, vendor_article, et al. is all inserted into their respective hashtable
						if (line[charPos] == '\t') {
							// Columns without a recognised header get an empty field name and are
							// ignored below.
							String theField = "";
							if (headers.containsKey(new Integer(fieldCounter))) {
								theField = "" + headers.get(new Integer(fieldCounter));
							}
							if (debug)
								System.out.println("theField: " + theField + "     fieldCounter: " + fieldCounter + "  fieldMatchers: " + this.fieldMatchers);
							if (theField.indexOf(":") > -1) {
								theTable = theField.substring(0, theField.indexOf(":"));
								theColumn = theField.substring(theField.indexOf(":") + 1);
								theValue = field.toString();
								// The literal text null in a cell counts as empty.
								if (theValue != null && theValue.equals("null")) {
									theValue = "";
								}
								theValue = StringHelper.removeChar(theValue, '"');
								theValue = StringHelper.removeChar(theValue, '\'');
								theValue = theValue.trim();
								// formatField converts the text to its stored form, e.g. "£4.99"
								// under OUR_SUPPLIER:PRICE becomes the Double 4.99, while ordinary
								// text becomes a single-quoted string.
								Object formattedValue = formatField(theField, theValue);
								// Cells empty once quotes are removed are skipped, so a blank cell
								// never overwrites a stored value; an empty price becomes 0.0,
								// which is not empty and is kept.
								if (!("" + formattedValue).replace("'", "").trim().equals("")) {
									// An override replaces a non-empty imported value only; a
									// column whose cell is empty stays unset.
									if ((this.blackBoxOverrideValues != null && this.blackBoxOverrideValues.containsKey(theField))) {
										formattedValue = this.blackBoxOverrideValues.get(theField);
									}
									// Matcher values are recorded before the column renames below,
									// so matchers keep the header's column name.
									if (this.fieldMatchers.contains(theField.toUpperCase())) {
										this.fieldMatcherValues.put(theField.toUpperCase(), "" + formattedValue);
									}
									if (theTable.trim().equalsIgnoreCase(TABLE_VA_SUPPLIER)) {
										// formatField has already turned vat_percentage and
										// brand_description into domain ids, so they are stored
										// under the id columns.
										if (theColumn.trim().equalsIgnoreCase("vat_percentage")) {
											theColumn = "vat_code_domain_id";
										}
										if (theColumn.trim().equalsIgnoreCase("brand_description")) {
											theColumn = "brand_domain_id";
										}
										// Barcodes are compared without quotes, as typed after
										// trimming.
										if (this.blackBoxBarcodesNotFound != null && theColumn.trim().toLowerCase().equals("barcode") && !theValue.equals("")) {
											String barcode = theValue.replace("'", "").replace("\"", "");
											if (this.blackBoxBarcodesNotFound != null && this.blackBoxBarcodesNotFound.contains(barcode)) {///This barcode was found so remove from blackBoxBarcodesNotFound
												this.blackBoxBarcodesNotFound.remove(barcode);
											}
										}
										this.vendorArticleSupplierValues.put(theColumn.trim().toLowerCase(), formattedValue);
									} else if (theTable.trim().equalsIgnoreCase(TABLE_VA_US)) {
										if (theColumn.trim().equalsIgnoreCase("vat_percentage")) {
											theColumn = "vat_code_domain_id";
										}
										if (theColumn.trim().equalsIgnoreCase("brand_description")) {
											theColumn = "brand_domain_id";
										}
										// A non-empty option cell makes this row an option of a
										// master product.
										if (theColumn.trim().toLowerCase().equals("option") && !theValue.equals("")) {
											optionSpecified = true;
										}
										if (this.blackBoxBarcodesNotFound != null && theColumn.trim().toLowerCase().equals("barcode") && !theValue.equals("")) {
											String barcode = theValue.replace("'", "").replace("\"", "");
											if (this.blackBoxBarcodesNotFound != null && this.blackBoxBarcodesNotFound.contains(barcode)) {///This barcode was found so remove from blackBoxBarcodesNotFound
												this.blackBoxBarcodesNotFound.remove(barcode);
											}
										}
										this.vendorArticleUsValues.put(theColumn.trim().toLowerCase(), formattedValue);
									} else if (theTable.trim().equalsIgnoreCase("article")) {
										// The header
										// article:notes_blob_storage_id:BatteriesRequired lands
										// here under the key
										// "notes_blob_storage_id:batteriesrequired".
										this.articleValues.put(theColumn.trim().toLowerCase(), formattedValue);
									} else if (theTable.trim().equalsIgnoreCase("vendor")) {
										this.vendorValues.put(theColumn.trim().toLowerCase(), formattedValue);
									} else if (theTable.trim().equalsIgnoreCase("customer")) {
										this.customerValues.put(theColumn.trim().toLowerCase(), formattedValue);
									} else if (theTable.trim().equalsIgnoreCase("address")) {
										this.addressValues.put(theColumn.trim().toLowerCase(), formattedValue);
									} else if (theTable.trim().equalsIgnoreCase("vendor_article_site") || theTable.trim().equalsIgnoreCase("SITE")) {
										// Both "vendor_article_site:x" and "SITE:20:x" headers
										// feed this map; in the second form the key keeps its site
										// number, as in "20:price".
										this.vendorArticleSiteValues.put(theColumn.trim().toLowerCase(), formattedValue);
									} else if (theTable.trim().equalsIgnoreCase("TAG")) {
										// Tag keys keep their case, so the text after "TAG:" is
										// the tag set name, e.g. "Colour".
										if (formattedValue != null) {
											this.tagValues.put(theColumn.trim(), formattedValue);
										}
									} else if (theTable.trim().equalsIgnoreCase(TABLE_VA_CURRENCY_PRICE_US)) {
										if (formattedValue != null) {
											this.currencyPriceUsValues.put(theColumn.trim(), formattedValue);
										}
									} else if (theTable.trim().equalsIgnoreCase(TABLE_VA_CURRENCY_PRICE_SUPPLIER)) {
										if (formattedValue != null) {
											this.currencyPriceSupplierValues.put(theColumn.trim(), formattedValue);
										}
									} else if (theTable.trim().equalsIgnoreCase(TABLE_BLOB_STORAGE)) {
										// data_storage values are kept as raw text rather than the
										// quoted formatted form.
										if (theColumn.trim().toLowerCase().equals("full_text") && formattedValue != null && !("" + formattedValue).trim().equals("")) {
											this.fullText = new StringBuilder(theValue);
										}
										if (theColumn.trim().toLowerCase().equals("image_filename")) {
											this.imageFilename = theValue;
										}
									}
								}
							}
							fieldCounter++;
							field = new StringBuffer();
						} else {
							// Carriage returns and line feeds inside a field are dropped.
							if (line[charPos] != '\r' && line[charPos] != '\n') {
								field.append(line[charPos]);
							}
						}
					}
					// the record is collected, now save it
					if (debug) System.out.println("StockImporter.validateFields");
					// validateFields may add default address values; an ImportWarning is logged
					// and the row continues, while an ImportException ends the whole import.
					try {
						validateFields(pm);
					} catch (ImportWarning iwe) {
						importWarning(iwe.getMessage(), lineAsString, out);
					}
					if (debug) System.out.println("StockImporter.saving processs");
					ExceptionManager.writeToErrorLog("importStock: saving record");
					int vendorId = 0;
					int customerId = 0;
					int vaId = 0;
					// Supplier and customer are saved before the product so the product rows can
					// carry the vendor id.
					if (hasSupplierHeader) {
						vendorId = processVendor(pm);
					}
					if (debug) System.out.println("StockImporter.saving processs 20");
					if (hasCustomerHeader) {
						customerId = processCustomer(pm);
					}
					if (debug) System.out.println("StockImporter.saving processs 30");
					if (hasVASupplierHeader || hasVAUsHeader) {
						// A product row needs a supplier from this row or matcher values to find
						// an existing product; otherwise this exception ends the import.
						if (vendorId <= 0 && (this.fieldMatcherValues == null || this.fieldMatcherValues.size() == 0)) {
							throw new ImportException("Supplier not specified on row " + (processedCount + 1));
						}
						String masterDesc = null;
						String optionDesc = null;
						String option2ndDesc = null;
						String optionSetDesc = null;
						boolean createMasterProduct = false;
						double priceAdjustForOptions = 0;
						if (optionSpecified) {
							// Decides whether this option row starts a new master. For "'Lamp
							// Red/XL'" the shortened form drops the last eight characters and
							// re-adds the quote, giving "'Lamp'"; if neither form equals the last
							// master's description, a new master starts.
							String shortDesc = ("" + this.vendorArticleUsValues.get("short_description")).trim();
							String altDesc = "-";
							if (shortDesc.length() > 8) {
								altDesc = shortDesc.substring(0, shortDesc.length() - 8) + "'";
							}
							if (!shortDesc.equals(this.lastMasterShortDesc) && !altDesc.equals(this.lastMasterShortDesc)) {
								this.masterVaId = 0;
								createMasterProduct = true;
								masterDesc = ("" + this.vendorArticleUsValues.get("short_description")).trim();
								this.lastMasterShortDesc = shortDesc;
							}
							optionDesc = ("" + this.vendorArticleUsValues.get("option")).trim();
							// "'Colour:Red;Size:Large'" splits into the first level "'Colour:Red'"
							// and the second level "'Size:Large'"; only the first two ';' parts
							// are used.
							if (optionDesc.contains(";")) {
								String[] optionSets = StringHelper.split(StringHelper.removeChar(optionDesc, '\''), ";");
								optionDesc = "'" + optionSets[0] + "'";
								option2ndDesc = "'" + optionSets[1] + "'";
							}
							// "'Colour:Red'" splits into option set "'Colour'" and option "'Red'";
							// without a ':' the option goes into a generated header instead.
							if (optionDesc.contains(":")) {
								String[] optionSetAndOption = StringHelper.split(StringHelper.removeChar(optionDesc, '\''), ":");
								optionSetDesc = "'" + optionSetAndOption[0] + "'";
								optionDesc = "'" + optionSetAndOption[1] + "'";
							}
							// masterDesc is only set on the row that starts a master;
							// processVendorArticle later sets the final option description from
							// lastMasterShortDesc.
							addOptionToDescription(masterDesc, optionDesc);
						} else {
							this.masterVaId = 0;
						}
						if (debug) System.out.println("StockImporter.saving processs 40");
						// option is not a vendor_article column, so it is removed before the row
						// is stored.
						if (this.vendorArticleUsValues.containsKey("option")) {
							this.vendorArticleUsValues.remove("option");
						}
						// With two option levels, price_adj is kept off the first-level product
						// and put back before the second-level one is stored.
						if (option2ndDesc != null && !option2ndDesc.equals("") && this.vendorArticleUsValues.containsKey("price_adj")) {
							priceAdjustForOptions = (Double) this.vendorArticleUsValues.get("price_adj");
							this.vendorArticleUsValues.remove("price_adj");
						}
						// The master is stored as a non-leaf without quantities; if matchers find
						// it already stored, 0 comes back and no group link is added.
						if (createMasterProduct) {
							if (debug) System.out.println("StockImporter.saving processs 50");
							this.masterVaId = processVendorArticle(pm, vendorId, masterDesc, false, 0, false, true, dateTime, out, lineAsString, false);
							if (this.masterVaId > 0) {
								processClsfns(pm, this.masterVaId, dateString);
							}
							if (debug) System.out.println("StockImporter.saving processs 60");
							// The first-level header is either a new "Imported Options for
							// <master>" header or the named option set, found by description or
							// created.
							if (optionSetDesc == null) {
								Hashtable ht = new Hashtable();
								ht.put("description", "'Imported Options for " + StringHelper.removeChar(masterDesc, '\'') + "'");
								this.level1OptionHdrId = pm.getOptionHdr().add(ht, isFromImportWebservice(), isFromImportWebservice());
							} else {
								this.level1OptionHdrId = pm.getOptionHdr().getOptionHdrId(StringHelper.removeChar(optionSetDesc, '\''));
								if (this.level1OptionHdrId == 0) {
									Hashtable ht = new Hashtable();
									ht.put("description", "'" + StringHelper.removeChar(optionSetDesc, '\'') + "'");
									this.level1OptionHdrId = pm.getOptionHdr().add(ht, isFromImportWebservice(), isFromImportWebservice());
								}
							}
							this.level2OptionHdrId = 0;
						}
						if (debug) System.out.println("StockImporter.saving processs 70");
						int optionId = 0;
						vaId = 0;
						// An existing child of the master with the same option is reused instead
						// of adding a second product.
						if (optionSpecified) {
							optionId = addOption(pm, this.level1OptionHdrId, optionDesc);
							vaId = checkOptionAlreadyWithinMaster(pm, this.masterVaId, optionId);
						}
						if (debug) System.out.println("StockImporter.saving processs 80");
						if (vaId == 0) {
							if (debug) System.out.println("StockImporter.saving processs 81");
							// The product is treated as a leaf, getting images, site values and
							// alternative media, only when no second option level follows.
							vaId = processVendorArticle(pm, vendorId, optionSpecified ? optionDesc : null, optionSpecified, optionId, true, false, dateTime, out, lineAsString, option2ndDesc == null || option2ndDesc.equals(""));
							if (debug) System.out.println("StockImporter.saving processs 82");
							if (vaId > 0) {
								if (optionSpecified) {
									// Option products hang under the master through a link tagged
									// with the option id; plain products go into the import group
									// tree instead.
									pm.getVendorArticleClsfn().add(VendorArticleClsfn.createHashtable(this.masterVaId, vaId, 0.0f, 0.0f, 0.0f, optionId), isFromImportWebservice(), isFromImportWebservice());
								} else {
									processClsfns(pm, vaId, dateString);
								}
							}
						}
						// Web categories are applied for a new master, a new plain product, or a
						// row naming us:vendor_article_id, and only when the row has a description
						// or website_categories value.
						if ((this.vendorArticleUsValues.containsKey("description") || this.vendorArticleUsValues.containsKey(WEBSITE_CATEGORIES))
								&& (createMasterProduct || !optionSpecified && vaId > 0 || this.vendorArticleUsValues.containsKey("vendor_article_id"))) {
							int vaIdToAction;
							// Categories belong to the master when there is one; a row updating an
							// option by id is redirected to that option's master.
							if (this.masterVaId > 0) {
								vaIdToAction = this.masterVaId;
							} else if (vaId > 0) {
								vaIdToAction = vaId;
							} else {
								int vaIdUpdated = Integer.parseInt("" + this.vendorArticleUsValues.get("vendor_article_id"));
								if (VendorArticleClsfn.isLeafOption(pm.getConnection(), vaIdUpdated)) {
									vaIdToAction = VendorArticleClsfn.getMasterVendorArticleId(pm.getConnection(), vaIdUpdated, null);
								} else {
									vaIdToAction = vaIdUpdated;
								}
							}
							// Each product's categories are synced once per instance, so later
							// option rows of the same master do not repeat the work.
							if (!this.vaIdHasBeenUpdatedForVACLS.contains(vaIdToAction)) {
								if (this.vendorArticleUsValues.containsKey(WEBSITE_CATEGORIES)
										&& StringHelper.removeChar("" + this.vendorArticleUsValues.get(WEBSITE_CATEGORIES), '\'').equals(TOKEN_DELETE_ALL)) {
									// The delete-all token unlinks the product from every category
									// under the default web shop root.
									clearExistingClsfns(vaIdToAction, VendorArticle.DEFAULT_ROOT_WEB_SHOP_ID);
								} else {
									String websitePath = "";
									if (this.vendorArticleUsValues.containsKey(WEBSITE_CATEGORIES)) {
										websitePath = "" + StringHelper.removeChar("" + this.vendorArticleUsValues.get(WEBSITE_CATEGORIES), '\'');
									}
									// findPathToAdd deletes links to categories no longer listed
									// and returns the ';'-joined paths still missing; each is then
									// created level by level and linked.
									String pathToAdd = findPathToAdd(websitePath, vaIdToAction, VendorArticle.DEFAULT_ROOT_WEB_SHOP_ID);
									if (!pathToAdd.equals("")) {
										this.vendorArticleUsValues.remove(WEBSITE_CATEGORIES);
										for (String webCat : pathToAdd.split(";")) {
											processWebClsfns(vaIdToAction, webCat);
										}
									}
								}
								this.vaIdHasBeenUpdatedForVACLS.add(vaIdToAction);
							}
						}
						if (debug) System.out.println("StockImporter.saving processs 90");
						// Second option level: stored under its own header, described as
						// "<master>: <first>: <second>" and linked beneath the first-level
						// product.
						if (option2ndDesc != null && !option2ndDesc.equals("")) {
							String option2ndSetDesc = null;
							if (option2ndDesc.contains(":")) {
								String[] optionSetAndOption = StringHelper.split(StringHelper.removeChar(option2ndDesc, '\''), ":");
								option2ndSetDesc = "'" + optionSetAndOption[0] + "'";
								option2ndDesc = "'" + optionSetAndOption[1] + "'";
							}
							// The second-level header is chosen once per master, on its first
							// two-level row.
							if (this.level2OptionHdrId == 0) {
								if (option2ndSetDesc == null) {
									Hashtable ht = new Hashtable();
									ht.put("description", "'Imported Options for " + StringHelper.removeChar(masterDesc, '\'') + "'");
									this.level2OptionHdrId = pm.getOptionHdr().add(ht, isFromImportWebservice(), isFromImportWebservice());
								} else {
									this.level2OptionHdrId = pm.getOptionHdr().getOptionHdrId(StringHelper.removeChar(option2ndSetDesc, '\''));
									if (this.level2OptionHdrId == 0) {
										Hashtable ht = new Hashtable();
										ht.put("description", "'" + StringHelper.removeChar(option2ndSetDesc, '\'') + "'");
										this.level2OptionHdrId = pm.getOptionHdr().add(ht, isFromImportWebservice(), isFromImportWebservice());
									}
								}
							}
							optionId = addOption(pm, this.level2OptionHdrId, option2ndDesc);
							String parentDesc = masterDesc + ": " + optionDesc;
							parentDesc = StringHelper.removeChar(parentDesc, '\'');
							String allOptionsDesc = optionDesc + ": " + option2ndDesc;
							allOptionsDesc = StringHelper.removeChar(allOptionsDesc, '\'');
							addOptionToDescription(parentDesc, option2ndDesc);
							this.vendorArticleUsValues.put("price_adj", priceAdjustForOptions);
							int vaId2nd = 0;
							if (optionSpecified) {
								// The existing-product check for the second level looks under the
								// master, not under the first-level product.
								vaId2nd = checkOptionAlreadyWithinMaster(pm, this.masterVaId, optionId);
							}
							if (vaId2nd == 0) {
								// Second-level products are always stored as leaves.
								vaId2nd = processVendorArticle(pm, vendorId, optionSpecified ? allOptionsDesc : null, optionSpecified, optionId, true, false, dateTime, out, lineAsString, true);
								if (vaId2nd > 0 && optionSpecified) {
									pm.getVendorArticleClsfn().add(VendorArticleClsfn.createHashtable(vaId, vaId2nd, 0.0f, 0.0f, 0.0f, optionId), isFromImportWebservice(), isFromImportWebservice());
								}
							}
						}
					}
					if (debug) System.out.println("StockImporter.saving processs 100");
					processedCount++;
					ExceptionManager.writeToErrorLog("importStock: processedCount: " + processedCount);
					// Every 25 rows the committed count is recorded and progress is reported; the
					// database is committed here only when the fromBlackBox parameter is true.
					if (++commitCount >= 25) {
						if (fromBlackBox) {
							pm.commit();
						}
						commitCount = 0;
						this.committedProcessedCount = processedCount;
						if (this.pcl != null) {
							this.pcl.propertyChange(new PropertyChangeEvent(this, "PCL", null, new Integer(processedCount)));
						}
					}
				}
				if (debug) {
					System.out.println("StockImporter.saving processs 110");
				}
				lineAsString = nextLineAsString;
			}
			// commit everything at the end
			pm.commit(false);
			ExceptionManager.writeToErrorLog("importStock: committing");
			if (debug) {
				System.out.println("StockImporter.saving processs committed");
			}
			// we are now ready to cascade the price to the options of any imported master
			try {
				// Prices are cascaded only after the final commit above; a failure here is logged
				// and does not fail the import.
				for (Iterator iter = importedOrUpdatedMasterVAList.iterator(); iter.hasNext();) {
					int masterVaId = ((Integer) iter.next()).intValue();
					StockTreePanel.cascadePriceToOptions(pm, masterVaId);
				}
			} catch (Exception eere) {
				eere.printStackTrace();
				ExceptionManager.writeToErrorLog(eere);
			}
			// Vendors may have been added, so the shared vendor list is marked for reloading.
			ComboListCache.setVendorCacheDirty(true);
		} catch (Exception e) {
			// Any error ends the import: it is written as a warning with the 1-based row number,
			// both streams are closed and the exception is rethrown.
			e.printStackTrace();
			importWarning("ERROR at line " + (processedCount+1) + ": " + e.getMessage(), lineAsString, out);
			ExceptionManager.writeToErrorLog("Row in import: " + (processedCount+1) + "   SQL: " + sql);
			try {
				in.close();
			} catch (Exception e2) {
				//we already know...
			}
			try {
				out.close();
			} catch (Exception e2) {
				//we already know...
			}
			throw e;
		} finally {
			// The shared prepared statements are closed whether or not the import failed, and set
			// to null so the next call prepares new ones.
			if (this.processWebClsfnsPs != null) {
				try {
					this.processWebClsfnsPs.close();
				} catch (Exception e) {
					//don't care at the moment
				} finally {
					this.processWebClsfnsPs = null;
				}
			}
			if (this.findExistingClsfnsPs != null) {
				try {
					this.findExistingClsfnsPs.close();
				} catch (Exception e) {
					//don't care at the moment
				} finally {
					this.findExistingClsfnsPs = null;
				}
			}
			if (this.deleteClsfnsPs != null) {
				try {
					this.deleteClsfnsPs.close();
				} catch (Exception e) {
					//don't care at the moment
				} finally {
					this.deleteClsfnsPs = null;
				}
			}
		}
		// Closing report: the item count, then for a barcode list either the barcodes never seen
		// or a line such as "All 3 barcodes successfully found".
		out.write("");
		out.write("ITEMS PROCESSED: " + processedCount);
		if (blackBoxBarcodesNotFound != null) {
			if (blackBoxBarcodesNotFound.size() > 0) {
				out.write("\n\nBarcodes not found in Barcode Connect:");
				for (String barcodeNotFound : blackBoxBarcodesNotFound) {
					out.write("\n" + barcodeNotFound);
				}
			} else if (blackBoxBarcodesToFind > 0) {
				out.write("\n\nAll " + blackBoxBarcodesToFind + " barcode" + (blackBoxBarcodesToFind == 1 ? "" : "s") + " successfully found in Barcode Connect.");
			}
		}
		try {
			in.close();
		} catch (Exception e) {
			//we already know...
		}
		try {
			out.close();
		} catch (Exception e) {
			//we already know...
		}
		this.committedProcessedCount = processedCount;
		// Tag sets may have been added, so the product tag-set cache is cleared.
		ListClassHdr.TAG_SET_CACHE_PRODUCT = null;
		return processedCount;
	}



	/**
	 * Returns the child product linked to the master with the given option, or 0; query errors are
	 * logged and also give 0.
	 */
	private int checkOptionAlreadyWithinMaster(PersistenceManager pm, int masterVaId, int optionId) {
		int vaId = 0;
		String sql1 = "select vac.vendor_article_id2 from vendor_article_clsfn vac "
							+ "where vac.vendor_article_id1 = " + masterVaId + " and vac.option_id = " + optionId;
		Statement stmt1 = null;
		try {
			stmt1 = pm.getConnection().createStatement();
			ResultSet rs = stmt1.executeQuery(sql1);
			if (rs.next()) {
				vaId = rs.getInt(1);
			}
		} catch (Exception ee) {
			co.obvanex.model.utils.ExceptionManager.writeToErrorLog(ee);
			ee.printStackTrace();
		} finally {
			try {
				stmt1.close();
			} catch (SQLException e) {
			}
		}
		return vaId;
	}



	/**
	 * Finds the option by its unquoted description within the header and adds it, with the
	 * description quoted, when absent; returns the option id.
	 */
	private int addOption(PersistenceManager pm, int optionHdrId, String optionDesc) throws SQLException {
		int optionId;
		if (optionDesc == null) {
			Hashtable ht = new Hashtable();
			ht.put("option_hdr_id",	optionHdrId);
			ht.put("description", StringHelper.removeChar(optionDesc, '\''));
			optionId = pm.getOption().add(ht, isFromImportWebservice(), isFromImportWebservice());
		} else {
			optionId = pm.getOption().getOptionId(StringHelper.removeChar(optionDesc, '\''), optionHdrId);
			if (optionId == 0) {
				Hashtable ht = new Hashtable();
				ht.put("option_hdr_id", optionHdrId);
				ht.put("description", "'" + StringHelper.removeChar(optionDesc, '\'') + "'");
				optionId = pm.getOption().add(ht, isFromImportWebservice(), isFromImportWebservice());
			}
		}
		return optionId;
	}



	/**
	 * Rewrites each short description that is present as "<master>: <option>", stripping every
	 * single quote and re-quoting, so "'Lamp'" and "'Red'" give "'Lamp: Red'"; the supplier side
	 * uses its own current description as the master part.
	 */
	private void addOptionToDescription(String masterDesc, String optionDesc) {
		if (vendorArticleUsValues.containsKey("short_description")) {
			vendorArticleUsValues.remove("short_description");
			String newDesc = masterDesc + ": " + optionDesc;
			newDesc = StringHelper.removeChar(newDesc, '\'');
			vendorArticleUsValues.put("short_description", "'" + newDesc + "'");
		}
		if (vendorArticleSupplierValues.containsKey("short_description")) {
			String masterSupplierDesc = "" + vendorArticleSupplierValues.get("short_description");
			masterSupplierDesc = masterSupplierDesc.trim();
			vendorArticleSupplierValues.remove("short_description");
			String newDesc = masterSupplierDesc + ": " + optionDesc;
			newDesc = StringHelper.removeChar(newDesc, '\'');
			vendorArticleSupplierValues.put("short_description", "'" + newDesc + "'");
		}
	}

	//given an address of up to four lines, squeeze it together into the first three lines
	private String[] compressToThreeAddressLines(String customersCompany, String customersStreetAddress, String customersSuburb, String customersCity) {
		// Fills up to three lines in order, skipping blank parts; with company, street, suburb and
		// city all given, the city joins the suburb on the third line as "Suburb, City", and with
		// one part missing each part gets its own line.
		int line = 0;
		String[] address = {"", "", ""};
		if (customersCompany != null && !customersCompany.trim().equals("")) {
			address[line] = StringHelper.removeSingleQuotes(customersCompany);
			line++;
		}
		if (customersStreetAddress != null && !customersStreetAddress.trim().equals("")) {
			address[line] = StringHelper.removeSingleQuotes(customersStreetAddress);
			line++;
		}
		if (customersSuburb != null && !customersSuburb.trim().equals("")) {
			address[line] += StringHelper.removeSingleQuotes(customersSuburb);
			line++;
		}
		if (customersCity != null && !customersCity.trim().equals("")) {
			if (line == 3) {
				line = 2;
				address[line] +=  ", " ;
			}
			address[line] += StringHelper.removeSingleQuotes(customersCity);
			line++;
		}
		return address;
	}

	/**
	 * Adds an article with fixed type, sub-type and carriage band domain ids plus any given text
	 * and picture blob ids, and returns the new article id.
	 */
	private int processArticle(PersistenceManager pm, Integer pictureBlobStorageId, Integer fullTextBlobStorageId) throws SQLException {
		Hashtable data = new Hashtable();
		data.put("article_type_domain_id", "1010");
		data.put("article_sub_type_domain_id", "1150");
		data.put("carriage_band_domain_id", "1500");
		data.put("carriage_band_domain_id", "1500");
		if (fullTextBlobStorageId != null) {
			data.put("full_text_blob_storage_id", fullTextBlobStorageId);
		}
		if (pictureBlobStorageId != null) {
			data.put("picture_blob_storage_id", pictureBlobStorageId);
		}
		return pm.getArticle().add(data, isFromImportWebservice(), isFromImportWebservice());
	}

	/**
	 * Converts one cell to the form stored in the row maps: numbers for prices, quantities and
	 * weight, domain ids for VAT and brand, the text "null" for empty or invalid ids, and
	 * otherwise the text in single quotes.
	 */
	private Object formatField(String theField, String theValue) throws ImportWarning, ImportException {
		Object formattedObject = "'" + theValue + "'";
		if (theField.equalsIgnoreCase(TABLE_VA_SUPPLIER + ":price")) {
			try {
				String val = theValue;
				// A leading pound sign is dropped, an empty value becomes 0, and anything that
				// does not parse gives 0.0.
				if (val.length() > 0 && val.substring(0, 1).equals("£")) {
					val = val.substring(1);
				}
				if (val.equals("")) {
					val = "0";
				}
				double tradePrice = Double.parseDouble(val);
				formattedObject = new Double(tradePrice);
			} catch (Exception e) {
				formattedObject = new Double(0);
			}
		} else if (theField.equalsIgnoreCase(TABLE_VA_US + ":rrp")) {
			try {
				String val = theValue;
				if (val.length() > 0 && val.substring(0, 1).equals("£")) {
					val = val.substring(1);
				}
				if (val.equals("")) {
					val = "0";
				}
				double rrpPrice = Double.parseDouble(val);
				formattedObject = new Double(rrpPrice);
			} catch (Exception e) {
				formattedObject = new Double(0);
			}
		} else if (theField.equalsIgnoreCase(TABLE_VA_SUPPLIER + ":barcode")) {
			// Supplier barcodes lose every space: "'5012 345'" becomes "'5012345'".
			formattedObject = "'" + StringHelper.removeChar(theValue, ' ') + "'";
		} else if (theField.equalsIgnoreCase(TABLE_VA_US + ":price")) {
			try {
				String val = theValue;
				if (val.length() > 0 && val.substring(0, 1).equals("£")) {
					val = val.substring(1);
				}
				if (val.equals("")) {
					val = "0";
				}
				double retailPrice = Double.parseDouble(val);
				formattedObject = new Double(retailPrice);
			} catch (NumberFormatException e) {
				formattedObject = new Double(0);
			}
		} else 	if (theField.equalsIgnoreCase(TABLE_VA_US + ":vendor_article_id")) {
			try {
				String val = theValue;
				if (val.length() > 0 && val.substring(0, 1).equals("£")) {
					val = val.substring(1);
				}
				if (val.equals("")) {
					val = "0";
				}
				val = StringHelper.removeChar(val, '\'');
				val = StringHelper.removeChar(val, '"');
				val = StringHelper.removeChar(val, ',');
				final int vaId = Integer.parseInt(val);
				if (vaId > 0) {
					formattedObject = new Integer(vaId);
				} else {
					formattedObject = "null";
				}
			} catch (NumberFormatException e) {
				formattedObject = "null";
			}
		} else if (theField.equalsIgnoreCase("vendor_article_site:quantity")) {
			try {
				String val = theValue;
				if (val.equals("")) {
					val = "0";
				}
				final double quantity = Double.parseDouble(val);
				formattedObject = new Double(quantity);
			} catch (NumberFormatException e) {
				formattedObject = new Double(0);
			}
		} else if (theField.equalsIgnoreCase("vendor_article_site:price")) {
			try {
				String val = theValue;
				if (val.equals("")) {
					val = "0";
				}
				final double sitePrice = Double.parseDouble(val);
				formattedObject = new Double(sitePrice);
			} catch (NumberFormatException e) {
				formattedObject = new Double(0);
			}
		} else if (theField.equalsIgnoreCase("our_supplier:min_qty_per_pack")) {
			try {
				String val = theValue;
				if (val.length() > 0 && val.substring(0, 1).equals("£")) {
					val = val.substring(1);
				}
				if (val.equals("")) {
					val = "0";
				}
				final double minQty = Double.parseDouble(val);
				if (minQty > 0) {
					formattedObject = new Double(minQty);
				} else {
					formattedObject = "null";
				}
			} catch (NumberFormatException e) {
				formattedObject = "null";
			}
		} else if (theField.equalsIgnoreCase(TABLE_VA_SUPPLIER + ":vat_percentage") ||
					theField.equalsIgnoreCase(TABLE_VA_US + ":vat_percentage")) {
			// "20%" becomes 20.0, which getOrAddVatAmount turns into a VAT domain id, adding one
			// if needed.
			try {
				String val = theValue;
				if (val.length() > 0) {
					val = StringHelper.removeChar(val, '%');
				}
				if (val.equals("")) {
					val = "0";
				}
				final int domainId = pm.getDomain().getOrAddVatAmount(Double.parseDouble(val));
				formattedObject = new Integer(domainId);
			} catch (NumberFormatException e) {
				formattedObject = "null";
			}
		} else if (theField.equalsIgnoreCase(TABLE_VA_SUPPLIER + ":brand_description") ||
				theField.equalsIgnoreCase(TABLE_VA_US + ":brand_description")) {
			// A brand name is found or created as a BRANDS domain and replaced by its id.
			try {
				if (theValue.trim().equals("")) {
					formattedObject = "null";
				} else {
					pm.getDomain();
					final int domainId = Domain.getOrCreateDomainId(pm, theValue, VendorArticle.BRANDS);
					formattedObject = new Integer(domainId);
				}
			} catch (NumberFormatException e) {
				formattedObject = "null";
			}
		} else if (theField.equalsIgnoreCase(TABLE_VA_US + ":order_type_domain_id")) {
			// Order type is stored as written, unquoted, or as "null" when empty.
			try {
				String val = theValue;
				if (val.equals("")) {
					val = "null";
				}
				formattedObject = val;
			} catch (NumberFormatException e) {
				formattedObject = "null";
			}
		} else if (theField.equalsIgnoreCase("article:weight")) {
			try {
				String val = theValue;
				if (val.equals("")) {
					val = "0";
				}
				final double weight = Double.parseDouble(val);
				formattedObject = new Double(weight);
			} catch (NumberFormatException e) {
				formattedObject = new Double(0);
			}
		} else if (theField.equalsIgnoreCase(TABLE_VA_US + ":price_adj")) {
			try {
				String val = theValue;
				if (val.length() > 0 && val.substring(0, 1).equals("£")) {
					val = val.substring(1);
				}
				if (val.equals("")) {
					val = "0";
				}
				double priceAdj = Double.parseDouble(val);
				formattedObject = new Double(priceAdj);
			} catch (Exception e) {
				formattedObject = new Double(0);
			}
		}
		return formattedObject;
	}


	/**
	 * Row checks for supplier and customer data: a missing vendor description or customer name
	 * ends the import, and a missing country, plus for customers a missing carriage region, is
	 * filled with a default.
	 */
	private void validateFields(PersistenceManager pm) throws ImportWarning, ImportException, SQLException {
		String importWarnings = "";
		int warningType = 0;
		if (vendorValues.size() > 0) {
			if (isBlank(vendorValues, "vendor_description")) {
				throw new ImportException("The vendor has no description");
			}
			if (isBlank(addressValues, "country")) {
				addressValues.put("country", "'GB'");
			}
		}
		if (customerValues.size() > 0) {
			if (isBlank(customerValues, "name")) {
				throw new ImportException("The customer has no name");
			}
			if (isBlank(addressValues, "country")) {
				addressValues.put("country", "'GB'");
			}
			if (isBlank(addressValues, "carriage_region_domain_id")) {
				addressValues.put("carriage_region_domain_id", new Integer(Domain.CARRIAGE_REGION_UK_MAINLAND));
			}
		}
		if (!importWarnings.equals("")) {
			throw new ImportWarning("Warning: " + importWarnings);
		}
	}

	/**
	 * Checks and defaults product values before storing. For a new product it requires a short
	 * description, flags scientific-notation barcodes, defaults prices to 0 and VAT to
	 * Domain.VAT_CODE_T1, makes the description unique and copies it to the supplier side; for an
	 * update it only flags zero prices the row gives. Warnings are gathered and thrown once.
	 */
	private void validateVAFields(PersistenceManager pm, boolean updatinVA, boolean isOption) throws ImportWarning, ImportException, SQLException {
		String importWarnings = "";
		int warningType = 0;
		if (vendorArticleUsValues.size() > 0 || vendorArticleSupplierValues.size() > 0) {
			if (!updatinVA) {
				if (isBlank(vendorArticleUsValues, "short_description")) {
					throw new ImportException("The article has no description");
				}
				if (!isBlank(vendorArticleUsValues, "barcode")) {
					String theValue = "" + vendorArticleUsValues.get("barcode");
					// A spreadsheet value such as 5.01E+12 contains both "E" and "+" and is
					// reported.
					if (theValue != null && theValue.indexOf("E") > -1 && theValue.indexOf("+") > -1) {
						importWarnings += "Barcode value '" + theValue + "' is not a valid barcode. ";
					}
					theValue = StringHelper.removeChar(theValue, ' ');
				}
				if (isZero(vendorArticleUsValues, "price")) {
					vendorArticleUsValues.put("price", new Double(0));
					importWarnings += "Retail Price is 0. ";
				}
				if (isBlank(vendorArticleUsValues, "vat_code_domain_id")) {
					vendorArticleUsValues.put("vat_code_domain_id", new Integer(Domain.VAT_CODE_T1));
				}
				// Runs before the supplier description is copied below, so the supplier row
				// receives the renamed description.
				importWarnings = renameDuplicateArticleDesc(pm, importWarnings, isOption);
				if (isBlank(vendorArticleSupplierValues, "short_description")) {
					vendorArticleSupplierValues.put("short_description", vendorArticleUsValues.get("short_description"));
				}
				if (isZero(vendorArticleSupplierValues, "price")) {
					vendorArticleSupplierValues.put("price", new Double(0));
					importWarnings += "Trade Price is 0. ";
				}
				if (isBlank(vendorArticleSupplierValues, "vat_code_domain_id")) {
					vendorArticleSupplierValues.put("vat_code_domain_id", new Integer(Domain.VAT_CODE_T1));
				}
			} else {
				if (vendorArticleSupplierValues.containsKey("price")) {
					if (isZero(vendorArticleSupplierValues, "price")) {
						vendorArticleSupplierValues.put("price", new Double(0));
						importWarnings += "Trade Price is 0. ";
					}
				}
				if (vendorArticleUsValues.containsKey("price")) {
					if (isZero(vendorArticleUsValues, "price")) {
						vendorArticleUsValues.put("price", new Double(0));
						importWarnings += "Retail Price is 0. ";
					}
				}
			}
		}
		if (!importWarnings.equals("")) {
			throw new ImportWarning("Warning: " + importWarnings);
		}
	}

	/**
	 * Gives a product a code from the next-code sequence when it has none, and for non-options
	 * appends that code when another article of type 1010 already has the same short description:
	 * "'Lamp'" with code "'A100'" becomes "'Lamp A100'", and the long description gets the same
	 * suffix. Returns the warnings with a rename note added.
	 */
	private String renameDuplicateArticleDesc(
			PersistenceManager pm,
			String importWarnings,
			boolean isOption) throws SQLException {
		String vaCode = "" + vendorArticleUsValues.get("vendor_article_code");
		String shortDesc = "" + vendorArticleUsValues.get("short_description");
		String fullDesc = "" + vendorArticleUsValues.get("description");
		// Options without their own code column always receive a generated code.
		if (vaCode == null || vaCode.equals("") || vaCode.equals("null") || (isOption && !vendorArticleUsValues.containsKey("vendor_article_code"))) {
			try {
				vaCode = pm.getNextCode().getNextNumber(1);
				vendorArticleUsValues.put("vendor_article_code", "'" + vaCode + "'");
			} catch (Exception e) {
				//if there isn't an entry in the next code table, the article is left without a code
			}
		}
		if (!isOption) {
			Statement stmt = null;
			try {
				stmt = pm.getConnection().createStatement();
				String sql = "select va.vendor_article_id from vendor_article va, article  a "
							+ "where va.article_id = a.article_id "
							+ "and a.article_type_domain_id = 1010"
							+ " and va.short_description = " + shortDesc;
				ResultSet rs = stmt.executeQuery(sql);
				if (rs.next()) {
					shortDesc = shortDesc + " " + vaCode;
					shortDesc = "'" + StringHelper.removeSingleQuotes(shortDesc) + "'";
					vendorArticleUsValues.put("short_description", shortDesc);
					if (fullDesc != null && !fullDesc.equals("") && !fullDesc.equals("null")) {
						fullDesc = fullDesc + " " + vaCode;
						fullDesc = "'" + StringHelper.removeSingleQuotes(fullDesc) + "'";
						vendorArticleUsValues.put("description", fullDesc);
					}
					importWarnings += "Article desciption not unique, renamed to " + shortDesc + ". ";
				}
			} finally {
				stmt.close();
			}
		}
		return importWarnings;
	}

	/**
	 * Missing, null, empty and the text "null" all count as blank.
	 */
	private boolean isBlank(Hashtable container, String column) {
		if (!container.containsKey(column)) {
			return true;
		}
		if (container.get(column) == null || container.get(column).equals("") || container.get(column).equals("null")) {
			return true;
		}
		return false;
	}

	/**
	 * Like isBlank, but also true for "0", values below 0.005 such as 0.004, and values that do
	 * not parse as numbers.
	 */
	private boolean isZero(Hashtable container, String column) {
		if (!container.containsKey(column)) {
			return true;
		}
		if (container.get(column) == null || container.get(column).equals("") || container.get(column).equals("null") || container.get(column).equals("0")) {
			return true;
		}
		try {
			if(Float.parseFloat("" + container.get(column)) < 0.005) {
				return true;
			}
		} catch(NumberFormatException nfe) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the id of the row's vendor, reusing one with the same description ignoring case and
	 * surrounding spaces, or adding it along with its address as default correspondence address;
	 * returns 0 when the row names no vendor.
	 */
	private int processVendor(PersistenceManager pm) throws Exception {
		int vendorId = 0;
		String vendorDesc = StringHelper.removeSingleQuotes("" + vendorValues.get("vendor_description"));
		if (vendorDesc != null && !vendorDesc.equals("null") && !vendorDesc.equals("")) {
			if (this.currentVendorsCache.containsKey(vendorDesc.toLowerCase().trim())) {
				vendorId = Integer.parseInt("" + this.currentVendorsCache.get(vendorDesc.toLowerCase().trim()));
			} else {
				// New vendors get an empty code and Domain.VAT_CODE_T1 when none is given.
				if (!vendorValues.containsKey("vendor_code") || ("" + vendorValues.get("vendor_code")).equals("") || ("" + vendorValues.get("vendor_code")).equals("null")) {
					vendorValues.put("vendor_code", "''");
				}
				if (!vendorValues.containsKey("vat_code_domain_id") || ("" + vendorValues.get("vat_code_domain_id")).equals("") || ("" + vendorValues.get("vat_code_domain_id")).equals("null")) {
					vendorValues.put("vat_code_domain_id", new Integer(Domain.VAT_CODE_T1));
				}
				vendorId = pm.getVendor().add(vendorValues, isFromImportWebservice(), isFromImportWebservice());
				this.currentVendorsCache.put(vendorDesc.toLowerCase().trim(), new Integer(vendorId));
				vendorsCount++;
				int addressId = -1;
				if (addressValues.size() > 0) {
					addressId = pm.getAddress().add(addressValues, isFromImportWebservice(), isFromImportWebservice());
					pm.getAddressClsfn().add(AddressClsfn.createHashtable(vendorId, addressId, AddressClsfn.ADDRESS_TYPE_DEFAULT_CORRESPONDENCE, AddressClsfn.ADDRESS_CLSFN_VENDOR_ADDRESS), isFromImportWebservice(), isFromImportWebservice());
				}
			}
		}
		return vendorId;
	}

	/**
	 * Saves the row's customer with addressValues as its billing address, adds newly created
	 * customers to customersCount and returns the customer id.
	 */
	private int processCustomer(PersistenceManager pm) throws Exception {
		ArrayList newAdditions = new ArrayList();
		Triplet triplet = processCustomer(pm, this.customerValues, this.addressValues, null, newAdditions, this.currentCustomersCache, this.useCustomerCache, isFromImportWebservice());
		int customerId = triplet == null ? 0 : ((Integer) triplet.get(0)).intValue();
		this.customersCount += newAdditions.size();
		newAdditions = null;
		return customerId;
	}

	/**
	 * @param pm - the database
	 * @param customerValues - a multi-value map of corresponding customer fields and values
	 * @param billingAddressValues - a multi-value map of corresponding billing address fields and values
	 * @param deliveryAddressValues - a multi-value map of corresponding delivery address fields and values
	 * @return a triplet containing customer_id, billing_address_id and delivery_address_id (element 0, 1, 2 respectively). A value of 0 means that that particular object has not been created or that data is invalid
	 * @throws Exception in the case of and error
	 */
	public static Triplet processCustomer(PersistenceManager pm, Hashtable customerValues, Hashtable billingAddressValues, Hashtable deliveryAddressValues) throws Exception {
		return processCustomer(pm, customerValues, billingAddressValues, deliveryAddressValues, null, null, false);
	}

	/**
	 * @param pm - the database
	 * @param customerValues - a multi-value map of corresponding customer fields and values
	 * @param billingAddressValues - a multi-value map of corresponding billing address fields and values
	 * @param deliveryAddressValues - a multi-value map of corresponding delivery address fields and values
	 * @param newAdditions - an arraylist to store newly created customers if required
	 * @param currentCustomersCache - a cache to check for previously imported customers
	 * @param useCustomerCache - whether or not to check the current cache for existing instances of the customer
	 * @return a triplet containing customer_id, billing_address_id and delivery_address_id (element 0, 1, 2 respectively). A value of 0 means that that particular object has not been created or that data is invalid
	 * @throws Exception in the case of and error
	 */
	public static Triplet processCustomer(PersistenceManager pm, Hashtable customerValues, Hashtable billingAddressValues, Hashtable deliveryAddressValues, ArrayList newAdditions, HashMap currentCustomersCache, boolean useCustomerCache) throws Exception {
		return processCustomer(pm, customerValues, billingAddressValues, deliveryAddressValues, newAdditions, currentCustomersCache, useCustomerCache, false);
	}

	/**
	 * @param pm - the database
	 * @param customerValues - a multi-value map of corresponding customer fields and values
	 * @param billingAddressValues - a multi-value map of corresponding billing address fields and values
	 * @param deliveryAddressValues - a multi-value map of corresponding delivery address fields and values
	 * @param newAdditions - an arraylist to store newly created customers if required
	 * @param currentCustomersCache - a cache to check for previously imported customers
	 * @param useCustomerCache - whether or not to check the current cache for existing instances of the customer
	 * @param fromWebservice - indicates whether this operation is from import webservice or not.
	 * @return a triplet containing customer_id, billing_address_id and delivery_address_id (element 0, 1, 2 respectively). A value of 0 means that that particular object has not been created or that data is invalid
	 * @throws Exception in the case of and error
	 */
	public static Triplet processCustomer(PersistenceManager pm, Hashtable customerValues, Hashtable billingAddressValues, Hashtable deliveryAddressValues, ArrayList newAdditions, HashMap currentCustomersCache, boolean useCustomerCache, boolean fromWebservice) throws Exception {
		// Adds a customer unless useCustomerCache finds one of the same name, then adds each
		// non-empty address map and links it as billing or delivery. Address ids stay -1 when no
		// address is added, which includes reusing a cached customer; the customer id stays 0 when
		// the name is blank.
		int customerId = 0;
		int billingAddressId = -1;
		int deliveryAddressId = -1;
		String customerDesc = StringHelper.removeSingleQuotes("" + customerValues.get("name"));
		if (customerDesc != null && !customerDesc.equals("null") && !customerDesc.equals("")) {
			if (useCustomerCache && (currentCustomersCache != null) && (currentCustomersCache.containsKey(customerDesc.toLowerCase().trim()))) {
				customerId = Integer.parseInt("" + currentCustomersCache.get(customerDesc.toLowerCase().trim()));
			} else {
				if (!customerValues.containsKey("web_access_type_domain_id") || ("" + customerValues.get("web_access_type_domain_id")).equals("") || ("" + customerValues.get("web_access_type_domain_id")).equals("null")) {
					customerValues.put("web_access_type_domain_id", new Integer(Customer.WEB_ACCESS_TYPE_FULL));
				}
				if (!customerValues.containsKey("vat_code_domain_id") || ("" + customerValues.get("vat_code_domain_id")).equals("") || ("" + customerValues.get("vat_code_domain_id")).equals("null")) {
					customerValues.put("vat_code_domain_id", new Integer(Domain.VAT_CODE_T1));
				}
				customerId = pm.getCustomer().add(customerValues);
				if (currentCustomersCache != null) {
					currentCustomersCache.put(customerDesc.toLowerCase().trim(), new Integer(customerId));
				}
				if (newAdditions != null) {
					newAdditions.add(new Integer(customerId));
				}
				billingAddressId = -1;
				if (billingAddressValues != null && billingAddressValues.size() > 0) {
					//set the contact usage
					if (billingAddressValues.containsKey("contact") && billingAddressValues.containsKey("contact") && !("" + billingAddressValues.get("contact")).equals("") && !("" + billingAddressValues.get("contact")).equals("null")
						&&
						(customerValues.containsKey("name") && !("" + customerValues.get("name")).equals("") && !("" + customerValues.get("name")).equals("null") && ("" + customerValues.get("name")).equalsIgnoreCase("" + billingAddressValues.get("contact")))) {
						// Only when the address contact equals the customer name ignoring case
						// does the address get CONTACT_USAGE_OVERRIDE, and only if it gives no
						// usage of its own.
						if (!billingAddressValues.containsKey("contact_usage_domain_id") || ("" + billingAddressValues.get("contact_usage_domain_id")).equals("") || ("" + billingAddressValues.get("contact_usage_domain_id")).equals("null")) {
							billingAddressValues.put("contact_usage_domain_id", new Integer(Address.CONTACT_USAGE_OVERRIDE));
						}
					}
					billingAddressId = pm.getAddress().add(billingAddressValues, fromWebservice, fromWebservice);
					pm.getAddressClsfn().add(AddressClsfn.createHashtable(customerId, billingAddressId, AddressClsfn.ADDRESS_TYPE_BILLING, AddressClsfn.ADDRESS_CLSFN_CUSTOMER_ADDRESS), fromWebservice, fromWebservice);
				}
				deliveryAddressId = -1;
				if (deliveryAddressValues != null && deliveryAddressValues.size() > 0) {
					if (deliveryAddressValues.containsKey("contact") && deliveryAddressValues.containsKey("contact") && !("" + deliveryAddressValues.get("contact")).equals("") && !("" + deliveryAddressValues.get("contact")).equals("null")
						&&
						(customerValues.containsKey("name") && !("" + customerValues.get("name")).equals("") && !("" + customerValues.get("name")).equals("null") && ("" + customerValues.get("name")).equalsIgnoreCase("" + deliveryAddressValues.get("contact")))) {
						if (!deliveryAddressValues.containsKey("contact_usage_domain_id") || ("" + deliveryAddressValues.get("contact_usage_domain_id")).equals("") || ("" + deliveryAddressValues.get("contact_usage_domain_id")).equals("null")) {
							deliveryAddressValues.put("contact_usage_domain_id", new Integer(Address.CONTACT_USAGE_OVERRIDE));
						}
					}
					deliveryAddressId = pm.getAddress().add(deliveryAddressValues, fromWebservice, fromWebservice);
					pm.getAddressClsfn().add(AddressClsfn.createHashtable(customerId, deliveryAddressId, AddressClsfn.ADDRESS_TYPE_DELIVERY, AddressClsfn.ADDRESS_CLSFN_CUSTOMER_ADDRESS), fromWebservice, fromWebservice);
				}
			}
		}
		return new Triplet(customerId, billingAddressId, deliveryAddressId);
	}

	/**
	 * Syncs a product's category links under rootVaId with the wanted paths: links whose path is
	 * not wanted are deleted, wanted paths already linked are dropped, and the rest are returned
	 * joined by ';'. Wanting "Toys;Gifts" with links to Toys and Sale deletes the Sale link and
	 * returns "Gifts".
	 */
	private String findPathToAdd(String categoriesPath, int vaId, int rootVaId) throws Exception {
		if (this.findExistingClsfnsPs == null) {
			this.findExistingClsfnsPs = pm.getConnection().prepareStatement("select master_vendor_article_clsfn_id, PATH_EXCLUDING_PRODUCT_DESC from sp_quick_tree(?,0) where leaf_vendor_article_id = ?");
		}
		// Under the import root the path comes from a description, so only its first ';' part is
		// used and its last comma part dropped: "Toys, Lego, Brick set" becomes "Toys, Lego".
		if (rootVaId == ROOT_IMPORT_VENDOR_ARTICLE_ID){
			String[] pathOriginal = categoriesPath.split(";")[0].split(",");
			String pathWithoutProductDescription = "";
			for (int i = 0; i < pathOriginal.length - 1; i++) {
				pathWithoutProductDescription += pathOriginal[i].trim(); 
				if (i < pathOriginal.length - 2) {
					pathWithoutProductDescription += ", ";
				}
			}
			categoriesPath = pathWithoutProductDescription;
		}
		ArrayList<String> pathsToSet = new ArrayList<String>();
		for (String path : categoriesPath.split(";")) {
			path = path.trim();
			pathsToSet.add(path);
		}
		if (this.deleteClsfnsPs == null) {
			this.deleteClsfnsPs = pm.getConnection().prepareStatement("delete from vendor_article_clsfn where vendor_article_clsfn_id = ?");
		}
		ResultSet rs = null;
		try {
			this.findExistingClsfnsPs.setInt(1, rootVaId);
			this.findExistingClsfnsPs.setInt(2, vaId);
			rs = this.findExistingClsfnsPs.executeQuery();
			// Paths are compared exactly, including case and spacing, with the path column the
			// query returns.
			while (rs.next()) {
				if (!pathsToSet.contains(rs.getString(2))) {
					this.deleteClsfnsPs.setInt(1, rs.getInt(1));
					this.deleteClsfnsPs.executeUpdate();
				} else {
					pathsToSet.remove(rs.getString(2));
				}
			}
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					//don't care at the moment
				} finally {
					rs = null;
				}
			}
		}
		String pathToAdd = "";
		for (int i = 0; i < pathsToSet.size(); i++) {
			pathToAdd += pathsToSet.get(i);
			if (i < pathsToSet.size() - 1) {
				pathToAdd += ";";
			}
		}
		return pathToAdd;
	}

	/**
	 * Deletes every category link of the product under rootVaId, collecting the ids first so the
	 * deletes run after the result set is closed; the webservice path logs each deletion.
	 */
	private void clearExistingClsfns(int vaId, int rootVaId) throws Exception {
		if (this.findExistingClsfnsPs == null) {
			this.findExistingClsfnsPs = pm.getConnection().prepareStatement("select master_vendor_article_clsfn_id, PATH_EXCLUDING_PRODUCT_DESC from sp_quick_tree(?,0) where leaf_vendor_article_id = ?");
		}
		if (this.deleteClsfnsPs == null) {
			this.deleteClsfnsPs = pm.getConnection().prepareStatement("delete from vendor_article_clsfn where vendor_article_clsfn_id = ?");
		}
		ResultSet rs = null;
		ArrayList<Integer> clsfnsToDelete = new ArrayList<Integer>();
		try {
			this.findExistingClsfnsPs.setInt(1, rootVaId);
			this.findExistingClsfnsPs.setInt(2, vaId);
			rs = this.findExistingClsfnsPs.executeQuery();
			while (rs.next()) {
				clsfnsToDelete.add(rs.getInt(1));
			}
		} catch (Exception eer) {
			throw eer;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					//don't care at the moment
				} finally {
					rs = null;
				}
			}
		}
		for (int clsfnIdToDelete : clsfnsToDelete) {
			this.deleteClsfnsPs.setInt(1, clsfnIdToDelete);
			this.deleteClsfnsPs.executeUpdate();
			if (isFromImportWebservice()) {
				pm.getVendorArticleClsfn().addTransactionLogEntry(clsfnIdToDelete, 3);
			}
		}
	}


	/**
	 * Walks a comma-separated category path from its root, finding each level as a group child of
	 * the level before by short description or creating and linking it, then links the product to
	 * the last level unless already linked. A null category uses the row's description under the
	 * import root instead.
	 */
	private void processWebClsfns(int vaId, String webCategory) throws Exception {
		// A blank category does nothing, while null is handled below as a separate case.
		if (webCategory != null && webCategory.trim().equals("")) {
			return;
		}
		if (this.processWebClsfnsPs == null) {
			String sqla = "select va.vendor_article_id from vendor_article_clsfn vac \n" +
			"inner join vendor_article va    on  va.vendor_article_id  =vac.vendor_article_id2 \n" +
			"inner join article a on a.article_id = va.article_id  and a.article_type_domain_id = 1013  \n" +
			"where vac.vendor_article_id1 = ? and  va.Short_description = ?";	 
			this.processWebClsfnsPs = pm.getConnection().prepareStatement(sqla);
		}
		// The shared cache is seeded only while empty, with "Active Stock" mapped to id 1.
		if (this.currentClassificationsCache.size() == 0) {
			this.currentClassificationsCache.put("Active Stock", 1);
		}
		String[] clsfns = null;
		if (webCategory == null) {
			if (this.vendorArticleUsValues.containsKey("description")) {
				String category = "" + this.vendorArticleUsValues.get("description");
				if (category.contains(";")) {
					category =  category.substring(0, category.indexOf(";"));
				}
				clsfns = StringHelper.split(StringHelper.removeChar(category, '\''), ",");
			}
		} else {
			clsfns = StringHelper.split(StringHelper.removeChar(webCategory, '\''), ",");
		}
		String pathForQuickLookup = "";
		int parentVaId = 0;
		int currentVaId = 0;
		// The lookup path starts with a root name so keys for the two roots differ, e.g. "Web
		// Shop, Toys, Lego".
		if (webCategory == null) {
			parentVaId = ROOT_IMPORT_VENDOR_ARTICLE_ID;
			pathForQuickLookup = "Actice Stock";
		} else {
			parentVaId = VendorArticle.DEFAULT_ROOT_WEB_SHOP_ID;
			pathForQuickLookup = "Web Shop";
		}
		if (clsfns != null) {
			for (int i = 0; i < clsfns.length; i++) {
				String categoryName = clsfns[i];
				if (!pathForQuickLookup.equals("")) {
					pathForQuickLookup += ", ";
				}
				// All-capital names pass through StringHelper.getProperName first, and that form
				// is both searched and stored.
				if (categoryName.toUpperCase().equals(categoryName)) {
					categoryName = StringHelper.getProperName(categoryName);
				}
				pathForQuickLookup += categoryName.trim();
				if (this.currentClassificationsCache.containsKey(pathForQuickLookup)) {
					currentVaId = Integer.parseInt("" + this.currentClassificationsCache.get(pathForQuickLookup));
				} else {
					//iterate through each web classification level to see if it exists already. if not, add it
					this.processWebClsfnsPs.setInt(1, parentVaId);
					// Looks for a group with this short description that is already a child of the
					// parent, among articles of type 1013.
					this.processWebClsfnsPs.setString(2, categoryName.trim());
					currentVaId = 0;
					ResultSet rs = this.processWebClsfnsPs.executeQuery();
					if (rs.next()) {
						currentVaId = rs.getInt(1);
					}
					if (currentVaId == 0) {
						currentVaId = addVendorArticleGroup(pm, categoryName.trim(), categoryName.trim());
						pm.getVendorArticleClsfn().add(VendorArticleClsfn.createHashtable(parentVaId, currentVaId, 0.0f, 0.0f, 0.0f, 0), isFromImportWebservice(), isFromImportWebservice());
					}
					this.currentClassificationsCache.put(pathForQuickLookup, new Integer(currentVaId));
				}
				parentVaId = currentVaId;
			}
		}
		if (!VendorArticleClsfn.isClsfnExist(pm.getConnection(), parentVaId, vaId)) {
			pm.getVendorArticleClsfn().add(VendorArticleClsfn.createHashtable(parentVaId, vaId, 0.0f, 0.0f, 0.0f, 0), isFromImportWebservice(), isFromImportWebservice());
		}
	}




	/**
	 * Places a product in the import group tree: the description becomes a comma path under the
	 * import root groups, each missing group is created and linked under its parent, and the
	 * product is linked under the last group. Returns the id of the last group handled.
	 */
	private int processClsfns(PersistenceManager pm, int vaId, String dateString) throws Exception {
		String sql = "";
		int currentVaId = 0;
		String clsfnDesc = "" + this.vendorArticleUsValues.get("description");
		String rootItem = "";
		if (isFromImportWebservice()) {
			clsfnDesc = StringHelper.removeChar(clsfnDesc, '\'');
		} else {
			// Outside the webservice path the description gets the root and dated groups in front:
			// "Toys,Lego" becomes "~Imported Items,~Imported Items on <date>, Toys,Lego", and with
			// no description "[no group]" is the last part.
			rootItem = ROOT_IMPORT_GROUP_NAME + "," + ROOT_IMPORT_GROUP_NAME + " on " + dateString;
			if (this.isFromBlackBox()) {
				rootItem = ROOT_IMPORT_BLACKBOX_GROUP_NAME;
			}
			if (clsfnDesc != null && !clsfnDesc.equals("null") && !clsfnDesc.equals("")) {
				clsfnDesc = StringHelper.removeChar(clsfnDesc, '\'');
				clsfnDesc = rootItem + ", " + clsfnDesc;
			} else {
				clsfnDesc = rootItem + ", [no group]";
			}
		}
		String[] clsfns = StringHelper.split(clsfnDesc, ",");
		int iclsfnId = 0;
		// On an instance's first call the existing root group is looked up under id 1 and cached
		// under the first path part, so it is not searched by description.
		if (this.currentClassificationsCache == null || this.currentClassificationsCache.size() == 0) {
			String rootGroup = (isFromBlackBox() ? ROOT_IMPORT_BLACKBOX_GROUP_NAME : ROOT_IMPORT_GROUP_NAME);
			iclsfnId = getImportedGroupClsfnId(pm, rootGroup);
			if (iclsfnId > 0) {
				this.currentClassificationsCache.put(clsfns[0].trim(), new Integer(iclsfnId));
			}
		}
		String shortDesc = null;
		String path = "";
		int parentClsfnId = ROOT_IMPORT_VENDOR_ARTICLE_ID;
		if (this.isDirectToMysql()) {
			parentClsfnId = BLACK_BOX_ROOT_IMPORT_VENDOR_ARTICLE_ID;
		}
		// With parts "..., Toys, Lego" the loop creates groups up to Toys and the product is
		// linked under Toys.
		for (int i = 0; i < clsfns.length - 1; i++) { // the last entry is skipped; the product is linked to the deepest group below
			shortDesc = clsfns[i].trim();
			boolean skipGroupCreate = false;
			boolean createArchiveGroup = false;
			// The first two levels become archive groups unless the webservice, fromBlackBox or
			// directToMysql path applies.
			if (i <= 1) {
				createArchiveGroup = true;
				// In directToMysql mode both first levels create no group and contribute a single
				// fixed name to the path, so the first real group sits directly under
				// BLACK_BOX_ROOT_IMPORT_VENDOR_ARTICLE_ID.
				if (this.isDirectToMysql()) {
					skipGroupCreate = true;
					createArchiveGroup = false;
					shortDesc = "Barcode Connect";
				}
				if (isFromImportWebservice()) {//don't create the archive group when using the import webservice
					createArchiveGroup = false;
				}
			}
			if (this.isFromBlackBox()) {
				createArchiveGroup = false;
				if (i < 1) {
					shortDesc = ROOT_IMPORT_BLACKBOX_GROUP_NAME;
				}
			}
			if (!this.isDirectToMysql() || (i != 1)) {
				if (!path.equals("")) {
					path += ", ";
				}
				if (shortDesc.toUpperCase().equals(shortDesc)) {
					shortDesc = StringHelper.getProperName(shortDesc);
				}
				path += shortDesc.trim();
			}
			if (!skipGroupCreate) {
				if (this.currentClassificationsCache.containsKey(path.trim())) {
					currentVaId = Integer.parseInt("" + this.currentClassificationsCache.get(path));
				} else {
					//does the group already exist?
					sql = "select va.vendor_article_id from vendor_article va, article a where va.article_id = a.article_id and a.article_type_domain_id = 1013 and va.description = '" + path.trim() + "'";
					// Groups are found by their full path, which addVendorArticleGroup stores as
					// the description.
					Statement stmt = null;
					try {
						currentVaId = 0;
						stmt = pm.getConnection().createStatement();
						ResultSet rs = stmt.executeQuery(sql);
						if (rs.next()) {
							currentVaId = rs.getInt(1);
						}
					} catch (Exception ere) {
						co.obvanex.model.utils.ExceptionManager.writeToErrorLog(ere);
						ere.printStackTrace();
					} finally {
						try {
							stmt.close();
						} catch (Exception e) {
							//don't care at the moment
						}
					}
					if (currentVaId == 0) {
						if (createArchiveGroup) {
							currentVaId = addVendorArticleArchiveGroup(pm, path, shortDesc);
						} else {
							currentVaId = addVendorArticleGroup(pm, path, shortDesc);
						}
						// Only new groups are linked under the previous level; existing groups
						// keep their current links.
						pm.getVendorArticleClsfn().add(VendorArticleClsfn.createHashtable(parentClsfnId, currentVaId, 0.0f, 0.0f, 0.0f, 0), isFromImportWebservice(), isFromImportWebservice());
					}
					this.currentClassificationsCache.put(path, new Integer(currentVaId));
				}
				parentClsfnId = currentVaId;
			}
		}
		pm.getVendorArticleClsfn().add(VendorArticleClsfn.createHashtable(parentClsfnId, vaId, 0.0f, 0.0f, 0.0f, 0), isFromImportWebservice(), isFromImportWebservice());
		return currentVaId;
	}

	/**
	 * Stores a transaction from the transaction maps, then its payment and order tracking with the
	 * new id, links the given billing address when positive, and adds and links a delivery address
	 * when one is given; returns the transaction id.
	 */
	private int processTransaction(PersistenceManager pm, int masterCustomerAddressId) throws Exception {
		int transactionId = pm.getTransaction().add(this.transHdrValues, isFromImportWebservice(), isFromImportWebservice());
		this.transactionsCount++;
		this.transPayValues.put("transaction_id", new Integer(transactionId));
		pm.getTransactionPayment().add(this.transPayValues, isFromImportWebservice(), isFromImportWebservice());
		this.orderTrackingValues.put("transaction_id", new Integer(transactionId));
		pm.getOrderTracking().add(this.orderTrackingValues, isFromImportWebservice(), isFromImportWebservice());
		int addressId = -1;
		if (masterCustomerAddressId > 0) {
			pm.getAddressClsfn().add(AddressClsfn.createHashtable(transactionId, masterCustomerAddressId, AddressClsfn.ADDRESS_TYPE_BILLING, AddressClsfn.ADDRESS_CLSFN_TRANSACTION_ADDRESS), isFromImportWebservice(), isFromImportWebservice());
		}
		addressId = -1;
		if (this.deliveryAddressValues.size() > 0) {
			addressId = pm.getAddress().add(this.deliveryAddressValues, isFromImportWebservice(), isFromImportWebservice());
			pm.getAddressClsfn().add(AddressClsfn.createHashtable(transactionId, addressId, AddressClsfn.ADDRESS_TYPE_DELIVERY, AddressClsfn.ADDRESS_CLSFN_TRANSACTION_ADDRESS), isFromImportWebservice(), isFromImportWebservice());
		}
		return transactionId;
	}

	private int addVendorArticleGroup(PersistenceManager pm, String fullDesc, String shortDesc) throws SQLException {
		return addVendorArticleGroup(pm, fullDesc, shortDesc, Article.ARTICLE_TYPE_CLASSIFICATION);
	}

	private int addVendorArticleArchiveGroup(PersistenceManager pm, String fullDesc, String shortDesc) throws SQLException {
		return addVendorArticleGroup(pm, fullDesc, shortDesc, Article.ARTICLE_TYPE_CLASSIFICATION_ARCHIVE);
	}

	/**
	 * Inserts an article of the given type, then a vendor_article for vendor 1 with the full path
	 * as description and the group name as short description, returning the vendor_article id;
	 * storing the path lets processClsfns find the group again.
	 */
	private int addVendorArticleGroup(PersistenceManager pm, String fullDesc, String shortDesc, int type) throws SQLException {
		String sqlInsertColumns = "article_type_domain_id, created_on, created_by";
		String sqlInsertValues = type + "," + "'" + this.createdOn + "','" + this.createdBy + "'";
		int clsfnArticleId = pm.getArticle().processSQLInsert(pm.getConnection(), sqlInsertColumns, sqlInsertValues, "", null, isFromImportWebservice());
		if (isFromImportWebservice()) {
			pm.getArticle().addTransactionLogEntry(clsfnArticleId);
		}

		sqlInsertColumns = "vendor_id, article_id, vendor_article_code, reorder_code, description, short_description, vat_code_domain_id, barcode, preferred_vendor_article_id, price, created_on, created_by";
		sqlInsertValues = "1" + "," + clsfnArticleId + "," + null + "," + null + "," + "'" + fullDesc + "','" + shortDesc + "'" + ",1069 ," + null + "," + null + "," + null  + "," + "'" + this.createdOn + "','" + this.createdBy + "'";
		int clsfnId = pm.getVendorArticle().processSQLInsert(pm.getConnection(), sqlInsertColumns, sqlInsertValues, "", null, isFromImportWebservice());
		if (isFromImportWebservice()) {
			pm.getVendorArticle().addTransactionLogEntry(clsfnId);
		}
		return clsfnId;
	}

	/**
	 * Returns the child of vendor_article 1 with the given short description, or 0.
	 */
	private int getImportedGroupClsfnId(PersistenceManager pm, String rootGroupName) throws SQLException {
		int clsfnId = 0;
		String sql = "select vac.vendor_article_id2 from vendor_article_clsfn vac, vendor_article va where vac.vendor_article_id1 = 1 and vac.vendor_article_id2 = va.vendor_article_id and va.short_description = '" + rootGroupName + "'";
		Statement stmt = null;
		try {
			stmt = pm.getConnection().createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next()) {
				clsfnId = rs.getInt(1);
			}
		} finally {
			stmt.close();
		}
		return clsfnId;
	}


	/**
	 * Stores one product row as a supplier and own vendor_article pair, updating an existing
	 * product when matcher columns find one. Before storing it applies weight, notes, price-group
	 * pricing, image and long text; after storing it adds alternative media, site values, tags and
	 * currency prices. Returns the new own id, or 0 after an update or for a master already
	 * stored.
	 */
	private int processVendorArticle(PersistenceManager pm, int vendorId, String desc, boolean isOption, int optionId, boolean addQty, boolean isMasterOnly, Date dateTime, BufferedWriter out, String lineAsString, boolean isProcessingLeafProduct) throws Exception {
		boolean debug = false;
		int articleId = -1;
		if (debug) System.out.println("processVendorArticle 12");
		float weight = 0.0f;
		if (articleValues != null && articleValues.containsKey("weight")) {
			try {
				weight = ((Double) articleValues.get("weight")).floatValue();
			} catch (Exception ee233) {
				weight = 0.0f;
			}
		}
		String notes = null;
		if (debug) System.out.println("processVendorArticle 12a");
		// The notes value "'Yes,2'" becomes the SQL literal "'{Yes:2}'": quotes removed, commas
		// turned into colons, then braces and quotes added.
		if (articleValues != null && articleValues.containsKey("notes_blob_storage_id:batteriesrequired")) {// lowercase because the columns are lowercased when read in
			try {
				notes = (String) articleValues.get("notes_blob_storage_id:batteriesrequired");
				if (notes != null) {
					notes = "'{" + notes.replace("'", "").replace(",", ":") + "}'";
				}
			} catch (Exception ee233) {
				notes = null;
			}
		}
		if (debug) System.out.println("processVendorArticle 14");
		boolean matchedGroupCode = false;
		// A group code sets the retail price from a price group: "'AB-12/3'" is cleaned to
		// "AB123", then the lookups try the site-prefixed code when Vendor.isBlackboxVendor holds,
		// then "AB123", then its digits "123", which also replace the stored group code on a
		// match.
		if (vendorArticleSupplierValues != null && vendorArticleSupplierValues.containsKey("group_code")) {
			try {
				String groupCode = (String) vendorArticleSupplierValues.get("group_code");
				if (groupCode != null && !groupCode.equals("")) {
					groupCode = groupCode.replace("'", "");
					groupCode = groupCode.replace("/", "");
					groupCode = groupCode.replace("\\", "");
					groupCode = groupCode.replace("-", "");
					String siteSpecificGroupCode = null;
					try {
						if (Vendor.isBlackboxVendor(pm.getConnection(), vendorId)) {///for a Barcode Connect vendor, check for a "SITE:group_code" match first
							siteSpecificGroupCode = pm.getSite().getSiteCode(pm.getDefaultSiteId()) + ":" + groupCode;
						}
					} catch (Exception ee) {
						siteSpecificGroupCode = null;
					}
					BigDecimal groupPriceRetail = Domain.getPriceGroupPrice(pm.getConnection(), siteSpecificGroupCode);
					if (groupPriceRetail != null) {
						// The group price is rounded to two places, half-even.
						vendorArticleUsValues.put("price", groupPriceRetail.setScale(2, BigDecimal.ROUND_HALF_EVEN));
						matchedGroupCode = true;
					} else {
						groupPriceRetail = Domain.getPriceGroupPrice(pm.getConnection(), groupCode);
						if (groupPriceRetail != null) {
							vendorArticleUsValues.put("price", groupPriceRetail.setScale(2, BigDecimal.ROUND_HALF_EVEN));
							matchedGroupCode = true;
						} else {
							String groupCodeNumbersOnly = StringHelper.getNumbersOnly(groupCode);
							if (groupCodeNumbersOnly != null && !groupCodeNumbersOnly.trim().equals("")) {
								groupPriceRetail = Domain.getPriceGroupPrice(pm.getConnection(), groupCodeNumbersOnly);
								if (groupPriceRetail != null) {
									vendorArticleUsValues.put("price", groupPriceRetail.setScale(2, BigDecimal.ROUND_HALF_EVEN));
									vendorArticleSupplierValues.put("group_code", "'" + groupCodeNumbersOnly + "'");
									matchedGroupCode = true;
								}
							}
						}
					}
				}
			} catch (Exception ee233) {
				ee233.printStackTrace();
				ExceptionManager.writeToErrorLog(ee233);
			}
		}
		if (debug) System.out.println("processVendorArticle 15");
		
		int foundVendorArticleId = 0;
		int foundPVAId = 0;
		int foundArticleId = 0;
		int foundCount = 0;
		boolean hasOptions = false;
		String verboseDesc = "";
		if (debug) System.out.println("processVendorArticle 16");
		// Builds a where clause from matcher values: supplier columns test pva, own columns test
		// va, and an option "Colour:Red" is turned into its option id; option matchers are skipped
		// when storing a master. Only the first matching row is used.
		if (this.fieldMatchers != null && this.fieldMatchers.size() > 0) {
			String whereClause = "";
			for (Enumeration keys = this.fieldMatcherValues.keys(); keys.hasMoreElements();) {
				String theField = (String) keys.nextElement();
				String theTable = theField.substring(0, theField.indexOf(":"));
				String theColumn = theField.substring(theField.indexOf(":") + 1);
				String theValue = this.fieldMatcherValues.get(theField);
				if (!verboseDesc.equals("")) {
					verboseDesc += " and ";
				}
				verboseDesc += theField + "=" + theValue;
				if (theTable.equalsIgnoreCase(TABLE_VA_SUPPLIER)) {
					whereClause += " and pva." + theColumn + "=" + theValue;
				}
				if (theTable.equalsIgnoreCase(TABLE_VA_US)) {
					if (theColumn.equalsIgnoreCase("OPTION")) {
						if (!isMasterOnly) {
							String theOption = "'" + StringHelper.removeChar(theValue.substring(theValue.indexOf(":") + 1), '\'') + "'";
							String theOptionHdr = "'" + StringHelper.removeChar(theValue.substring(0, theValue.indexOf(":")), '\'') + "'";
							Statement stmt = null;
							try {
								stmt = pm.getConnection().createStatement();
								String sql = "select od.option_id from option_data od, option_hdr oh where oh.option_hdr_id = od.option_hdr_id and UPPER(oh.description) = " + theOptionHdr.toUpperCase() + " and UPPER(od.description) = " + theOption.toUpperCase();
								ResultSet rs = stmt.executeQuery(sql);
								if (rs.next()) {
									whereClause += " and vac.option_id=" + rs.getInt(1);
								}
							} finally {
								if (stmt != null) {
									stmt.close();
								}
							}
						}
					} else {
						whereClause += " and va." + theColumn + "=" + theValue;
					}
				}
			}
			if (debug) System.out.println("processVendorArticle 17");
			if (!whereClause.equals("")) {
				// vac1 has a row when the matched product is the parent of some link, which marks
				// it as a master with options below.
				String sql = "select va.vendor_article_id, pva.vendor_article_id, va.article_id, va.vendor_article_code, vac1.vendor_article_clsfn_id from vendor_article pva inner join vendor_article va on va.preferred_vendor_article_id = pva.vendor_article_id "
						// vac is vendor_article_clsfn for option link, vac1 is vendor_article_clsfn for link to child options
						+ "left outer join vendor_article_clsfn vac on vac.vendor_article_id2 = va.vendor_article_id "
						+ "left outer join vendor_article_clsfn vac1 on vac1.vendor_article_id1 = va.vendor_article_id where 1 = 1 ";///outer joins so that items with no options are found too
				sql += whereClause;
				Statement stmt = null;
				try {
					stmt = pm.getConnection().createStatement();
					int count = 0;
					ResultSet rs = stmt.executeQuery(sql);
					if (rs.next()) {
						foundVendorArticleId = rs.getInt(1);
						foundPVAId = rs.getInt(2);
						foundArticleId = rs.getInt(3);
						final int vacId = rs.getInt(5);
						if (vacId > 0) {
							hasOptions = true;
						}
						foundCount++;
					}
				} finally {
					if (stmt != null) {
						stmt.close();
					}
				}
			}
		}
		
		if (debug) System.out.println("processVendorArticle 18");
		// A master already stored is not written again; it is queued for price cascading and 0 is
		// returned.
		if (isMasterOnly && foundVendorArticleId > 0 && foundCount > 0) {//found master
			importedOrUpdatedMasterVAList.add(new Integer(foundVendorArticleId));
			return 0;///master already on the database
		}
		if (hasOptions) {// Master node
			importedOrUpdatedMasterVAList.add(new Integer(foundVendorArticleId));
		}
		if (debug) System.out.println("processVendorArticle 19");
		boolean updatinVA = false;
		// An update is assumed only when a product was found.
		if (foundVendorArticleId > 0 && foundCount == 1) {//found exactly one existing article
			updatinVA = true;
		}
		try {
			this.validateVAFields(pm, updatinVA, isOption);
		} catch (ImportWarning iwe) {
			importWarning(iwe.getMessage(), lineAsString, out);
		}
		if (debug) System.out.println("processVendorArticle 20");
		int vendorArticleId = 0;
		if (foundVendorArticleId > 0 && foundCount > 1) {
			importWarning("Row ignored because " + verboseDesc + " is not unique", lineAsString, out);
		} else {
			int pictureBlobStorageId = 0;
			int fullTextStorageId = 0;
			// An image is taken from an http URL or an existing local file; anything else is
			// reported as not found.
			if (this.imageFilename != null && !this.imageFilename.trim().equals("")) {
				if (this.imageFilename.startsWith("http") || new File(this.imageFilename).exists()) {
					// Image size comes from a system option and falls back to 420 on any failure.
					int size = 420;
					try {
						//look up the configured stock image size
						size = pm.getSystemOption().getValueInt("[ConfigurationOptions, StockPhotoImages, ImageSize]");
					} catch (Exception e) {
						size = 420;
					}
					try {
						if (this.imageFilename.startsWith("http")) {
							// A URL equal to the text stored in the product's existing picture
							// blob is not saved again.
							int existingImageBlobId = Article.getPictureBlobStorageId(pm.getConnection(), foundVendorArticleId);
							boolean isCreateNewBlob = true;
							if (existingImageBlobId > 0) {
								String existingFullText = BlobStorage.getFullText(pm, existingImageBlobId);
								if (this.imageFilename.equals(existingFullText)) {
									isCreateNewBlob = false;
								}
							}
							if (isCreateNewBlob) {
								if (!isFromImportWebservice()) {
									// Outside the webservice path the URL is downloaded, written
									// as PNG to a temp file, saved at the configured size, and the
									// temp file is deleted even if saving fails.
									new File("temp\\blackbox_images\\").mkdirs();
									File tempFile = new File("temp\\blackbox_images\\image_" + System.currentTimeMillis() + ".jpg");
									BufferedImage image = ImageIO.read(new URL(this.imageFilename));
									try {
										ImageIO.write(image, "png", tempFile);
										pictureBlobStorageId = pm.getBlobStorage().saveImage(tempFile, size);
									} finally {
										tempFile.delete();
									}
									if (isFromImportWebservice()) {
										pm.getBlobStorage().addTransactionLogEntry(pictureBlobStorageId);
									}
								} else {
									long startTime = System.currentTimeMillis();
									// The webservice path saves the image only for leaf products,
									// so masters and first levels of two-level options get no new
									// picture.
									if(isProcessingLeafProduct)
									pictureBlobStorageId = pm.getBlobStorage().saveImageToFirebird(0, this.imageFilename, size);
									long endTime = System.currentTimeMillis();
									System.out.println("New image URL saved for pictureBlobStorageId: " + pictureBlobStorageId + "  timeTaken: " + (endTime-startTime));
									if (isFromImportWebservice()) {
										pm.getBlobStorage().addTransactionLogEntry(pictureBlobStorageId);
									}
								}
							}
						} else {
							pictureBlobStorageId = pm.getBlobStorage().saveImage(new File(this.imageFilename), size);///local image file
							if (isFromImportWebservice()) {
								pm.getBlobStorage().addTransactionLogEntry(pictureBlobStorageId);
							}
						}
					} catch (Exception e) {
						// Image failures become warnings and the product is still stored.
						importWarning(e.getMessage(), "image_filename: " + this.imageFilename, out);
					}
				} else {
					importWarning("Could not locate image", "image_filename: " + this.imageFilename, out);
				}
			}
			if (debug) System.out.println("processVendorArticle 21");
			if (this.fullText != null) {
				if (!this.fullText.toString().trim().equals("")) {
					boolean isCreateNewBlob = true;
					// Long text equal to the existing text is not saved again.
					int existingFullTextBlobId = Article.getFullTextBlobStorageId(pm.getConnection(), foundVendorArticleId);
					if (existingFullTextBlobId > 0) {
						String existingFullText = BlobStorage.getFullText(pm, existingFullTextBlobId);
						if (this.fullText.toString().equals(existingFullText)) {
							isCreateNewBlob = false;
						}
					}
					if (isCreateNewBlob) {
						fullTextStorageId = pm.getBlobStorage().saveText(0, this.fullText.toString());
					}
					if (isFromImportWebservice() && fullTextStorageId > 0) {
						pm.getBlobStorage().addTransactionLogEntry(fullTextStorageId);
					}
				}
			}
			if (debug) System.out.println("processVendorArticle 22");
			// For an update the found ids go into the maps so the store step updates those rows,
			// and only new blobs, a positive weight or notes are written to the existing article.
			if (foundVendorArticleId > 0 && foundCount == 1) {
				vendorArticleSupplierValues.put("vendor_article_id", "" + foundPVAId);
				vendorArticleUsValues.put("vendor_article_id", "" + foundVendorArticleId);
				articleId = foundArticleId;
				vendorArticleId = foundVendorArticleId;
				if (articleId > 0 && (fullTextStorageId > 0 || pictureBlobStorageId > 0 || weight > 0 || notes != null)) {// existing article, so attach any new blobs to it
					Statement stmt = null;
					try {
						stmt = pm.getConnection().createStatement();
						if (fullTextStorageId > 0) {
							String sql = "update article set full_text_blob_storage_id = " + fullTextStorageId + ", updated_on = CURRENT_TIMESTAMP where article_id = " + articleId;
							stmt.executeUpdate(sql);
							if (isFromImportWebservice()) {
								pm.getArticle().addTransactionLogEntry(articleId, 2);
							}
						}
						if (pictureBlobStorageId > 0) {
							String sql = "update article set picture_blob_storage_id = " + pictureBlobStorageId + ", updated_on = CURRENT_TIMESTAMP where article_id = " + articleId;
							stmt.executeUpdate(sql);
							if (isFromImportWebservice()) {
								pm.getArticle().addTransactionLogEntry(articleId, 2);
							}
						}
						if (weight > 0) {
							String sql = "update article set weight = " + weight + ", updated_on = CURRENT_TIMESTAMP where article_id = " + articleId;
							stmt.executeUpdate(sql);
							if (isFromImportWebservice()) {
								pm.getArticle().addTransactionLogEntry(articleId, 2);
							}
						}
						if (notes != null) {
							System.err.println("WRITE NOTES!!!!: " + notes);
							int notesBlobStorageId = 0;
							// Existing notes are read back and rewritten only when different,
							// creating a blob when the article has none yet.
							String sql = "select notes_blob_storage_id from article where article_id = "  + articleId;
							ResultSet rs = null;
							try {
								rs = stmt.executeQuery(sql);
								while (rs.next()) {
									notesBlobStorageId = rs.getInt(1);
								}
							} catch (Exception ere) {
								notesBlobStorageId = 0;
							} finally {
								rs.close();
							}
							String currentNotes = "";
							if (notesBlobStorageId > 0) {
								sql = "select blob_item from blob_storage where blob_storage_id = "  + notesBlobStorageId;
								try {
									rs = stmt.executeQuery(sql);
									if (rs.next()) {
										final Blob blob = rs.getBlob(1);
										if (blob != null) {
											try {
												currentNotes = new String(ImageHelper.convertToByteArray(blob));
											} catch (Exception ee) {
												//no notes
											}
										}
									}
								} catch (Exception ere) {
									currentNotes = "";
								} finally {
									rs.close();
								}
							}
							if (!currentNotes.equals(notes.replace("'", ""))) {
								if (notesBlobStorageId == 0) {
									notesBlobStorageId = pm.getBlobStorage().getNextId();
									String sql1 = "insert into blob_storage (blob_storage_id, blob_item, updated_on, created_on, created_by) values ("
											+ notesBlobStorageId + ", " + notes + ", CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, 'system')";
									System.err.println("     INSERTING ARTICLE NOTES ID: " + sql1);
									stmt.executeUpdate(sql1);
									if (isFromImportWebservice()) {
										pm.getBlobStorage().addTransactionLogEntry(notesBlobStorageId);
									}
								} else {
									final String sql1 = "update blob_storage set blob_item = " + notes + ",  updated_on = CURRENT_TIMESTAMP where blob_storage_id = "
											+ notesBlobStorageId;
									System.err.println("     UPDATING ARTICLE NOTES ID: " + sql1);
									stmt.executeUpdate(sql1);
									if (isFromImportWebservice()) {
										pm.getBlobStorage().addTransactionLogEntry(notesBlobStorageId, 2);
									}
								}
								final String sql2 = "update article set notes_blob_storage_id = " + notesBlobStorageId + ", updated_on = CURRENT_TIMESTAMP where article_id = " + articleId;
								System.err.println("     UPDATING ARTICLE NOTES ID: " + sql2);
								stmt.executeUpdate(sql2);
								if (isFromImportWebservice()) {
									pm.getArticle().addTransactionLogEntry(articleId, 2);
								}
							} else {
								System.err.println("   ...actually no need as already up to date: " + currentNotes);
							}
						}
					} finally {
						if (stmt != null) {
							stmt.close();
						}
					}
				}
			} else {
				// A new product gets a new standard article carrying any blobs saved above.
				articleId = pm.getArticle().addStandardArticle(pictureBlobStorageId, fullTextStorageId, isOption, weight, isFromImportWebservice());
			}
			if (debug) System.out.println("processVendorArticle 23");
			if (isOption) {
				// Option descriptions are built from the current master, e.g. "'Lamp: Red'".
				desc = "'" + StringHelper.removeChar(lastMasterShortDesc, '\'') + ": " + StringHelper.removeChar(desc, '\'') + "'";//desc contains the option name
			}
			// For webservice updates the master's descriptions and description categories are also
			// synced, once per product per instance.
			if (isFromImportWebservice() && foundVendorArticleId > 0) {
				int vaIdToUpdate = vendorArticleId;
				if (isOption) {
					vaIdToUpdate = VendorArticleClsfn.getMasterVendorArticleId(pm.getConnection(), vendorArticleId, null);
				}
				if (!listOfVAIDDescriptionHasUpdated.contains(vaIdToUpdate)) {
					if (this.lastMasterShortDesc != null && !StringHelper.removeChar(lastMasterShortDesc, '\'').equals(VendorArticle.getShortDesc(pm.getConnection(), vaIdToUpdate))) {
						pm.getVendorArticle().updateProductDescription(vaIdToUpdate, StringHelper.removeChar(this.lastMasterShortDesc, '\''), false, isFromImportWebservice());
						// The supplier description is set to its text before the first ": ",
						// dropping any option suffix.
						pm.getVendorArticle().updateProductDescription(vaIdToUpdate, StringHelper.removeChar("" + vendorArticleSupplierValues.get("short_description"), '\'').split(": ")[0], true, isFromImportWebservice());
					}
					
					if (isFromImportWebservice()) {
						if (this.vendorArticleUsValues.containsKey("description")) {
							if (StringHelper.removeChar("" + this.vendorArticleUsValues.get("description"), '\'').equals(TOKEN_DELETE_ALL)) {
								clearExistingClsfns(vaIdToUpdate, ROOT_IMPORT_VENDOR_ARTICLE_ID);
							} else {
								String pathToAdd = findPathToAdd("" + StringHelper.removeChar("" + this.vendorArticleUsValues.get("description"), '\''), vaIdToUpdate, ROOT_IMPORT_VENDOR_ARTICLE_ID);
								if (!pathToAdd.equals("")) {
									this.vendorArticleUsValues.remove("description");
									this.vendorArticleUsValues.put("description", pathToAdd);
									processWebClsfns(vaIdToUpdate, null);
								}
							}
						}
					}					
					listOfVAIDDescriptionHasUpdated.add(vaIdToUpdate);	
				}
			}
			
			if (debug) System.out.println("processVendorArticle 24");
			if (desc != null) {
				vendorArticleSupplierValues.remove("short_description");
				vendorArticleUsValues.remove("short_description");
				vendorArticleSupplierValues.put("short_description", desc);
				vendorArticleUsValues.put("short_description", desc);
			}
			if (debug) System.out.println("processVendorArticle 25");
			// Stores the pair; it returns 0 on update, which is why the steps below fall back to
			// foundVendorArticleId.
			vendorArticleId = processVendorArticle(pm, vendorId, articleId, foundVendorArticleId, foundPVAId, isProcessingLeafProduct);
			if (debug) System.out.println("processVendorArticle 25a");
			// From "SKU1_main.jpg" the candidates are SKU1_alt.jpg, SKU1_alt1.jpg, SKU1_alt2.jpg
			// and SKU1_alt3.jpg; each is pinged and those that answer are attached to the product.
			if (isFromImportWebservice() && this.imageFilename != null && imageFilename.trim().length() > 0 && imageFilename.contains("_") && ( vendorArticleId > 0 || foundVendorArticleId > 0 ) && isProcessingLeafProduct ) {
				// look for alternative media named <sku>_alt, <sku>_alt1, ... next to the main image
				String sku = imageFilename.split("_")[0];
				String[] splits = imageFilename.split("\\.");
				String extension = splits[splits.length - 1];
				ArrayList<String> additionalMedia = new ArrayList<String>();
				int unFoundCounter = 0;
				for (int i = 0; i < 4; i++) {
					String appendix = "alt";
					if (i > 0) {
						appendix = appendix + i;
					}
					if (debug) System.out.println("processVendorArticle 25b: i=" + i);
					String imageUrl = sku + "_" + appendix + "." + extension;
					String videoUrl = sku + "_" + appendix + ".avi";
					boolean isFound = false;
					if(debug) System.out.println("processVendorArticle 25c: url=" + new URL(imageUrl));
					boolean pingOk = HTMLHelper.pingURL(imageUrl, 2, "*", null, 500, 1500, null);
					if (pingOk) {
						isFound = true;
						additionalMedia.add(imageUrl);
					}
					if (debug) System.out.println("processVendorArticle 25e");
					if (!isFound) {
						unFoundCounter++;
					}
					if (unFoundCounter >= this.getGapToStopLookingForConsecutiveAltMedia()) {
						break;
					}
				}
				if (debug) System.out.println("processVendorArticle 25f");
				if (additionalMedia.size() > 0) {
					VendorArticle.addAdditionalURLMedia(pm, vendorArticleId > 0 ? vendorArticleId : foundVendorArticleId, additionalMedia, isFromImportWebservice());
				}
				if (debug) System.out.println("processVendorArticle 25g");
			}
			if (debug) System.out.println("processVendorArticle 26");
			// Newly stored masters are queued for price cascading after the final commit.
			if (isMasterOnly) {
				importedOrUpdatedMasterVAList.add(new Integer(vendorArticleId));
			}
			if (debug) System.out.println("processVendorArticle 27");
			// Site values are handled only for leaf products, and quantities and replenish
			// settings only when addQty is true.
			if (this.vendorArticleSiteValues.size() > 0 && isProcessingLeafProduct) {
				try {
					processVendorArticleSite(pm, vendorArticleId > 0 ? vendorArticleId : foundVendorArticleId, articleId, dateTime, addQty, desc, out);
				} catch (Exception iwe) {
					importWarning(iwe.getMessage(), lineAsString, out);
				}
			}
			if (debug) System.out.println("processVendorArticle 28");
			if (this.tagValues.size() > 0) {
				createTags(pm, dateTime, vendorArticleId > 0 ? vendorArticleId : foundVendorArticleId, articleId);
			}
			if (debug) System.out.println("processVendorArticle 28a");
			if (this.currencyPriceUsValues.size() > 0) {
				createCurrencyPricesUs(pm, dateTime, vendorArticleId > 0 ? vendorArticleId : foundVendorArticleId, vendorArticleId);
			}
			if (this.currencyPriceSupplierValues.size() > 0) {
				createCurrencyPricesSupplier(pm, dateTime, vendorArticleId > 0 ? vendorArticleId : foundVendorArticleId, vendorArticleId);
			}
			if (debug) System.out.println("processVendorArticle 29");
		}
		if (debug) System.out.println("processVendorArticle 30");
		return vendorArticleId;
	}

	/**
	 * Applies site columns keyed "site:setting", where keys without a site number use site 20:
	 * price writes the site price, and when allowAddQty is true quantity records a stock take
	 * while reorder_level, max_order_level and replenish are saved and collected per site. Each
	 * failure becomes a warning and the other keys continue.
	 */
	private void processVendorArticleSite(PersistenceManager pm, int vendorArticleId, int articleId, Date dateTime, boolean allowAddQty, String desc, BufferedWriter out) {
		// process any price
		Iterator iter = this.vendorArticleSiteValues.keySet().iterator();
		HashMap<Integer, HashMap<String, Integer>> siteAndLocalReplenishSetting = new HashMap<Integer, HashMap<String, Integer>>();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			final Object value = this.vendorArticleSiteValues.get(key);
			int siteId = 0;
			float price = 0;
			float qty = 0;
			if (key.indexOf(":") < 0) {
				key = "20" + ":" + key;// if no prefixed site number then use default 20
			}
			if (key.toLowerCase().trim().endsWith(":price")) {
				try {
					final String siteAndPriceString = key;
					final String leftSide = siteAndPriceString.substring(0, siteAndPriceString.indexOf(':'));
					final String rightSide = siteAndPriceString.substring(siteAndPriceString.indexOf(':') + 1);
					siteId = Integer.parseInt(StringHelper.removeSingleQuotes("" + leftSide));
					final String priceString = "" + value;
					price = Float.parseFloat(StringHelper.removeSingleQuotes("" + priceString));
					createSitePrice(pm, vendorArticleId, articleId, siteId, price);
				} catch (Exception ee) {
					importWarning("Failed to add site price for site id " + siteId, desc, out);
				}
			}
			if (allowAddQty && key.toLowerCase().trim().endsWith(":quantity")) {
				try {
					final String siteAndQtyString = "" + key;
					final String leftSide = siteAndQtyString.substring(0, siteAndQtyString.indexOf(':'));
					final String rightSide = siteAndQtyString.substring(siteAndQtyString.indexOf(':') + 1);
					// siteId starts at 0 for every key, so each setting parses its own site
					// number.
					if (siteId == 0) {
						siteId = Integer.parseInt(StringHelper.removeSingleQuotes("" + leftSide));
					}
					//process the stock level
					final String qtyString = "" + value;
					qty = Float.parseFloat(StringHelper.removeSingleQuotes("" + qtyString));
					createStockTake(pm, dateTime, vendorArticleId, articleId, siteId, qty);
				} catch (Exception ee) {
					ee.printStackTrace();
					importWarning("Failed to add site quantity for site id " + siteId, desc, out);
				}
			}
			if (allowAddQty && key.toLowerCase().trim().endsWith(":reorder_level")) {
				try {
					final String siteAndReorderLevelString = "" + key;
					final String leftSide = siteAndReorderLevelString.substring(0, siteAndReorderLevelString.indexOf(':'));
					final String rightSide = siteAndReorderLevelString.substring(siteAndReorderLevelString.indexOf(':') + 1);
					if (siteId == 0) {
						siteId = Integer.parseInt(StringHelper.removeSingleQuotes("" + leftSide));
					}
					final String reorderLevelString = "" + value;
					Double reorderLevel = Double.parseDouble(StringHelper.removeSingleQuotes("" + reorderLevelString));
					createSiteReorderLevel(pm, vendorArticleId, siteId, reorderLevel);
					// add locally
					HashMap<String, Integer> localReplenishSetting = null;
					if (siteAndLocalReplenishSetting.containsKey(siteId)) {
						localReplenishSetting = siteAndLocalReplenishSetting.get(siteId);
					} else {
						localReplenishSetting = new HashMap<String, Integer>();
						siteAndLocalReplenishSetting.put(siteId, localReplenishSetting);
					}
					localReplenishSetting.put("reorder_level", reorderLevel.intValue());
				} catch (Exception ee) {
					ee.printStackTrace();
					importWarning("Failed to add site quantity for site id " + siteId, desc, out);
				}
			}
			if (allowAddQty && key.toLowerCase().trim().endsWith(":max_order_level")) {
				try {
					final String siteAndMaxOrderLevelString = "" + key;
					final String leftSide = siteAndMaxOrderLevelString.substring(0, siteAndMaxOrderLevelString.indexOf(':'));
					final String rightSide = siteAndMaxOrderLevelString.substring(siteAndMaxOrderLevelString.indexOf(':') + 1);
					if (siteId == 0) {
						siteId = Integer.parseInt(StringHelper.removeSingleQuotes("" + leftSide));
					}
					final String maxOrderLevelString = "" + value;
					Double maxOrderLevel = Double.parseDouble(StringHelper.removeSingleQuotes("" + maxOrderLevelString));
					createSiteMaxorderLevel(pm, vendorArticleId, siteId, maxOrderLevel);
					// add locally
					HashMap<String, Integer> localReplenishSetting = null;
					if (siteAndLocalReplenishSetting.containsKey(siteId)) {
						localReplenishSetting = siteAndLocalReplenishSetting.get(siteId);
					} else {
						localReplenishSetting = new HashMap<String, Integer>();
						siteAndLocalReplenishSetting.put(siteId, localReplenishSetting);
					}
					localReplenishSetting.put("max_order_level", maxOrderLevel.intValue());
				} catch (Exception ee) {
					ee.printStackTrace();
					importWarning("Failed to add site quantity for site id " + siteId, desc, out);
				}
			}
			if (allowAddQty && key.toLowerCase().trim().endsWith(":replenish")) {
				try {
					final String siteAndReplenishString = "" + key;
					final String leftSide = siteAndReplenishString.substring(0, siteAndReplenishString.indexOf(':'));
					final String rightSide = siteAndReplenishString.substring(siteAndReplenishString.indexOf(':') + 1);
					if (siteId == 0) {
						siteId = Integer.parseInt(StringHelper.removeSingleQuotes("" + leftSide));
					}
					final String replenishString = "" + value;
					Double replenish = Double.parseDouble(StringHelper.removeSingleQuotes("" + replenishString));
					createSiteReplenishSetting(pm, vendorArticleId, siteId, replenish);
					// add locally
					HashMap<String, Integer> localReplenishSetting = null;
					if (siteAndLocalReplenishSetting.containsKey(siteId)) {
						localReplenishSetting = siteAndLocalReplenishSetting.get(siteId);
					} else {
						localReplenishSetting = new HashMap<String, Integer>();
						siteAndLocalReplenishSetting.put(siteId, localReplenishSetting);
					}
					localReplenishSetting.put("replenish", replenish.intValue());
				} catch (Exception ee) {
					ee.printStackTrace();
					importWarning("Failed to add site quantity for site id " + siteId, desc, out);
				}
			}
		}
		// For each site with collected settings one notification is raised carrying
		// "replenish:reorder:max", with missing values as 0: replenish 1 and reorder level 5 give
		// "1:5:0".
		if (siteAndLocalReplenishSetting.size() > 0) {
			// list is built so need to process the local replenish settings
			Iterator it = siteAndLocalReplenishSetting.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry pairs = (Map.Entry) it.next();
				Integer siteId = (Integer) pairs.getKey();
				HashMap<String, Integer> localReplenishSetting = siteAndLocalReplenishSetting.get(siteId);
				if (localReplenishSetting.size() > 0) {
					Integer replenish = localReplenishSetting.containsKey("replenish") ? localReplenishSetting.get("replenish").intValue() : 0;
					Integer maxOrderLevel = localReplenishSetting.containsKey("max_order_level") ? localReplenishSetting.get("max_order_level").intValue() : 0;
					Integer reorderLevel = localReplenishSetting.containsKey("reorder_level") ? localReplenishSetting.get("reorder_level").intValue() : 0;
					try {
						StockMovement.createPriceChangeNotification(pm.getConnection(), 
																	Integer.valueOf(-1),
																	articleId, 
																	siteId.intValue(), 
																	0.0f, 
																	replenish + ":" + reorderLevel + ":" + maxOrderLevel);
					} catch (SQLException e) {
						e.printStackTrace();
						ExceptionManager.writeToErrorLog(e);
					}
				}
			}
		}
	}

	/**
	 * Inserts or updates the product's price for the site, logs it on the webservice path, then
	 * raises a price change notification with the price rounded half-even to two places, e.g.
	 * 12.3456 as 12.35.
	 */
	private void createSitePrice(
			PersistenceManager pm,
			int vendorArticleId,
			int articleId,
			int siteId,
			float price) throws SQLException {
		int vasId = pm.getVendorArticleSite().getVendorArticleSiteId(vendorArticleId, siteId);
		String sql = "";
		// Type 1 means insert and 2 update, both for the SQL chosen and for the transaction log
		// entry.
		int type = 2;
		if (vasId <= 0) {
			type = 1;
		}
		if (type == 1) {
			vasId = pm.getVendorArticleSite().getNextId();
			sql = "insert into vendor_article_site (vendor_article_site_id, vendor_article_id, site_id, price, updated_on, created_on, created_by) values ("
					+ vasId + "," + vendorArticleId + "," + siteId + "," + price + ", CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, 'system')";
		} else {
			sql = "update vendor_article_site set price = "  + price + ", updated_on = CURRENT_TIMESTAMP where vendor_article_site_id = " + vasId;
		}
		Statement stmt = pm.getConnection().createStatement();
		try {
			stmt.executeUpdate(sql);
			if (isFromImportWebservice()) {
				pm.getVendorArticleSite().addTransactionLogEntry(vasId, type);
			}
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
		// create a price change notification for the new site price
		StockMovement.createPriceChangeNotification(pm.getConnection(), 
				Integer.valueOf(0), 
				articleId, 
				siteId, 
				new BigDecimal(price).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue());
	}

	/**
	 * Inserts or updates the reorder level for the site; a newly inserted row also gets replenish
	 * 2.
	 */
	private void createSiteReorderLevel(
			PersistenceManager pm,
			int vendorArticleId,
			int siteId,
			double reorderLevel) throws SQLException {
		int vasId = pm.getVendorArticleSite().getVendorArticleSiteId(vendorArticleId, siteId);
		String sql = "";
		int type = 2;
		if (vasId <= 0) {
			type = 1;
		}
		if (type == 1) {
			vasId = pm.getVendorArticleSite().getNextId();
			sql = "insert into vendor_article_site (vendor_article_site_id, vendor_article_id, site_id, replenish, reorder_level, updated_on, created_on, created_by) values ("
					+ vasId + "," + vendorArticleId + "," + siteId + "," + 2 + "," + reorderLevel + ", CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, 'system')";
		} else {
			sql = "update vendor_article_site set reorder_level = "  + reorderLevel + ", updated_on = CURRENT_TIMESTAMP where vendor_article_site_id = " + vasId;
		}
		Statement stmt = pm.getConnection().createStatement();
		try {
			stmt.executeUpdate(sql);
			if (isFromImportWebservice()) {
				pm.getVendorArticleSite().addTransactionLogEntry(vasId, type);
			}
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	/**
	 * Inserts or updates the maximum order level for the site; a newly inserted row also gets
	 * replenish 1.
	 */
	private void createSiteMaxorderLevel(
			PersistenceManager pm,
			int vendorArticleId,
			int siteId,
			double maxOrderLevel) throws SQLException {
		int vasId = pm.getVendorArticleSite().getVendorArticleSiteId(vendorArticleId, siteId);
		String sql = "";
		int type = 2;
		if (vasId <= 0) {
			type = 1;
		}
		if (type == 1) {
			vasId = pm.getVendorArticleSite().getNextId();
			sql = "insert into vendor_article_site (vendor_article_site_id, vendor_article_id, site_id, replenish, max_order_level, updated_on, created_on, created_by) values ("
					+ vasId + "," + vendorArticleId + "," + siteId + "," + 1 + "," + maxOrderLevel + ", CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, 'system')";
		} else {
			sql = "update vendor_article_site set max_order_level = "  + maxOrderLevel + ", updated_on = CURRENT_TIMESTAMP where vendor_article_site_id = " + vasId;
		}
		Statement stmt = pm.getConnection().createStatement();
		try {
			stmt.executeUpdate(sql);
			if (isFromImportWebservice()) {
				pm.getVendorArticleSite().addTransactionLogEntry(vasId, type);
			}
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	/**
	 * Inserts or updates the replenish value itself for the site.
	 */
	private void createSiteReplenishSetting(
			PersistenceManager pm,
			int vendorArticleId,
			int siteId,
			double replenish) throws SQLException {
		int vasId = pm.getVendorArticleSite().getVendorArticleSiteId(vendorArticleId, siteId);
		String sql = "";
		int type = 2;
		if (vasId <= 0) {
			type = 1;
		}
		if (type == 1) {
			vasId = pm.getVendorArticleSite().getNextId();
			sql = "insert into vendor_article_site (vendor_article_site_id, vendor_article_id, site_id, replenish, updated_on, created_on, created_by) values ("
					+ vasId + "," + vendorArticleId + "," + siteId + "," + replenish + ", CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, 'system')";
		} else {
			sql = "update vendor_article_site set replenish = "  + replenish + ", updated_on = CURRENT_TIMESTAMP where vendor_article_site_id = " + vasId;
		}
		Statement stmt = pm.getConnection().createStatement();
		try {
			stmt.executeUpdate(sql);
			if (isFromImportWebservice()) {
				pm.getVendorArticleSite().addTransactionLogEntry(vasId, type);
			}
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	/**
	 * Records a stock take from the site_id and quantity columns, only when quantity is present.
	 */
	private void createStockTake(PersistenceManager pm, Date dateTime, int vendorArticleId, int articleId) throws Exception {
		if (this.vendorArticleSiteValues.containsKey("quantity")) {
			int siteId = Integer.parseInt(StringHelper.removeDoubleQuotes(StringHelper.removeSingleQuotes("" + this.vendorArticleSiteValues.get("site_id"))));
			float newQty = ((Number) vendorArticleSiteValues.get("quantity")).floatValue();
			createStockTake(pm, dateTime, vendorArticleId, articleId, siteId, newQty);
		}
	}

	/**
	 * The quantity is truncated to a whole number, so 3.7 is recorded as 3.
	 */
	private void createStockTake(PersistenceManager pm, Date dateTime, int vendorArticleId, int articleId, int siteId, float newQty) throws Exception {
		actionStockTake(pm.getConnection(), vendorArticleId, (int)newQty, siteId, 0);
	}

	/**
	 * Records a stock take dated today: sets the product's stock quantity while reading the
	 * previous one, finds or creates the site's stock take for today, inserts or updates this
	 * product's line, then commits the given connection. A failure setting the quantity is logged
	 * and the previous quantity counts as 0; an SQLException rolls the connection back and is
	 * rethrown.
	 */
	public void actionStockTake(
			Connection conn, 
			int vaId, 
			int stockTakeQty, 
			int siteId,
			int tillOperatorId) throws Exception {
		Statement stmt = null;
		try {
			float prevQuantity = 0;
			try {
				prevQuantity = VendorArticle.getAndSetStockTakeQuantity(
						conn, 
						vaId, 
						stockTakeQty, 
						new java.sql.Date(new PersistenceCalendar().getTimeInMillis()), 
						siteId, 
						tillOperatorId); 
			} catch (Exception e1) {
				if (logger != null) {
					logger.error(e1);
				} else {
					ExceptionManager.writeToErrorLog(e1);
				}
			}
			//get or create a new stock take record for today
			int stockTakeId = StockTake.getStockTakeId(conn, new java.sql.Date(new PersistenceCalendar().getTimeInMillis()), siteId);
			if (stockTakeId == 0) {
				stockTakeId = StockTake.createStockTake(conn, new java.sql.Date(new PersistenceCalendar().getTimeInMillis()), siteId);
			}
			int stockTakeArticleId = StockTakeArticle.getStockTakeArticleId(conn, stockTakeId, vaId);
			int articleId = VendorArticle.getArticleId(conn, vaId);
			int newQty = stockTakeQty;
			int prevQty = (int) prevQuantity; 
			//insert or update a stock take article record
			String sql = "";
			if (stockTakeArticleId > 0) {
				sql = "update stock_take_article set stock_take_quantity = " + newQty + ", updated_on = CURRENT_TIMESTAMP where stock_take_article_id = " + stockTakeArticleId;
			} else {
				sql = "insert into stock_take_article (article_id, stock_take_id, stock_take_quantity, previous_quantity, updated_on, created_on, created_by) values ("
					+ articleId + "," + stockTakeId + "," + newQty + "," + prevQty + ", CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, 'system')";
			}
			stmt = conn.createStatement();
			stmt.executeUpdate(sql);

			conn.commit();
		} catch (SQLException sqle) {
			try {
				conn.rollback();
			} catch (SQLException e) {
			}
			sqle.printStackTrace();
			throw sqle;
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	/**
	 * Assigns the row's tags: each tag set is found or created, its ';'-separated tags are found
	 * or created and linked, and afterwards every tag the product had that this row did not assign
	 * is unlinked. A linked_product entry instead links other products found by code or barcode.
	 */
	private void createTags(PersistenceManager pm, Date dateTime, int vendorArticleId, int articleId) throws SQLException {
		boolean debug = false;
		Iterator iter = this.tagValues.keySet().iterator();
		ArrayList<Integer> newAssigendTagId = new ArrayList<Integer>();
		if(debug)
			System.out.println("createTags: 10");
		ArrayList<Integer> existingTagIds = ListClassClsfn.getTagIds(pm.getConnection(), vendorArticleId);
		if(debug)
			System.out.println("createTags: 20");
		while (iter.hasNext()) {
			if(debug)
				System.out.println("createTags: 30");
			boolean visibleOnWebsite = false;
			String tagSetDescription = StringHelper.removeSingleQuotes((String) iter.next());
			// A {VW} token on the header makes the tag set visible on the website; its absence
			// never hides a set.
			if (this.fieldExtraAttribTokens.containsKey("TAG:" + tagSetDescription.toUpperCase())) {
				ArrayList<String> attribTokens = this.fieldExtraAttribTokens.get("TAG:" + tagSetDescription.toUpperCase());
				if (attribTokens.contains(TOKEN_VISIBLE_ON_WEBSITE)) {
					visibleOnWebsite = true;
				}
			}
			if(debug)
				System.out.println("createTags: 40");
			String tagDescription = StringHelper.removeSingleQuotes((String) tagValues.get(tagSetDescription));
			if(!tagSetDescription.toLowerCase().equals("linked_product")){
				if(debug)
					System.out.println("createTags: 50");
				int tagSetId = pm.getListHdrClass().getListClassHdrIdForProductTag(tagSetDescription);
				if (tagSetId == 0) {
					tagSetId = pm.getListHdrClass().addTagSet(tagSetDescription, isFromImportWebservice());
				}
				if(debug)
					System.out.println("createTags: 60");
				if (visibleOnWebsite) {
					pm.getListHdrClass().setVisibleOnWebiste(pm, tagSetId, tagSetDescription, visibleOnWebsite);
				}
				if(debug)
					System.out.println("createTags: 70");
				for (String tag : tagDescription.split(";")) {
					String tagDesc = tag.trim();
					if(debug)
						System.out.println("createTags: 80");
					// The delete-all token ends this list; tags after it are not assigned and so
					// are unlinked below.
					if (tagDesc.equals(TOKEN_DELETE_ALL)) {
						break;
					}
					if (!tagDesc.equals("")) {
						int tagId = pm.getListClass().getListClassId(tagDesc, tagSetId);
						if (tagId == 0) {
							tagId = pm.getListClass().addTag(tagDesc, tagSetId, isFromImportWebservice());
						}
						newAssigendTagId.add(tagId);
						if(debug)
							System.out.println("createTags: 82");
						if (!existingTagIds.contains(tagId)) {
							pm.getListClassClsfn().addTagSetClsfn(tagId, vendorArticleId, isFromImportWebservice());
						}
						if(debug)
							System.out.println("createTags: 85");
					}
				}
			} else {// linked_product
				// "SKU1:2;SKU2" yields SKU1 with sequence 2 and SKU2 with sequence 0; a value
				// without any ':' is ignored.
				if (tagDescription != null && tagDescription.indexOf(":") > -1) {
					// add a ; at the end if one is not found so that the split gives at least one entry
					if (tagDescription.indexOf(";") == -1) {
						tagDescription += ";";
					}
					for (String skuAndSeq : tagDescription.split(";")) {
						// if the seq is not given, default it to '0'
						if (skuAndSeq.indexOf(":") == -1) {
							skuAndSeq += ":0";
						}
						String sku = skuAndSeq.split(":")[0];
						String seq = skuAndSeq.split(":")[1];
						int memberVaId = 0;
						String sql = "select va.vendor_article_id from vendor_article va inner join vendor_article pva on pva.vendor_article_id = va.preferred_vendor_article_id where ";
						// The member is searched by own code, supplier code, own barcode and
						// supplier barcode, in that order, stopping at the first hit.
						String[] wheres = { "va.vendor_article_code = ?",
								"pva.vendor_article_code = ?", "va.barcode = ?",
								"pva.barcode = ?" };
						for (String where : wheres) {
							PreparedStatement stmt = null;
							try {
								stmt = pm.getConnection().prepareStatement(sql + where);
								stmt.setString(1, sku);
								ResultSet rs = stmt.executeQuery();
								if (rs.next()) {
									memberVaId = rs.getInt(1);
								}
								if (memberVaId > 0) {
									break;
								}
							} catch (Exception ere) {
								ere.printStackTrace();
							} finally {
								if (stmt != null) {
									try {
										stmt.close();
									} catch (Exception e) {
										// don't care at the moment
									}
								}
							}
						}
						if (memberVaId > 0) {
							int listClassId = pm.getListClass().addPrimaryLinkage(vendorArticleId, null,
									ListClassHdr.LIST_SUB_TYPE_WEBSITE_DOMAIN_ID,
									ListClassHdr.LIST_SUB_CLSFN_LINKED_PRODUCTS_EXCLUDE_INBOUND_ALL, isFromImportWebservice());
							pm.getListClassClsfn().addProductClsfn(listClassId, vendorArticleId, null, vendorArticleId,
									ListClassClsfn.LIST_CLSFN_ARTICLE_DOMAIN_ID, isFromImportWebservice());
							pm.getListHdrClass().addPrimaryLinkageSetIfNotExists("", vendorArticleId,
									ListClassHdr.LIST_SUB_TYPE_WEBSITE_DOMAIN_ID,
									ListClassHdr.LIST_SUB_CLSFN_LINKED_PRODUCTS_EXCLUDE_INBOUND_ALL, isFromImportWebservice());
							pm.getListClassClsfn().addProductClsfn(listClassId, vendorArticleId, null, memberVaId,
									ListClassClsfn.LIST_CLSFN_ARTICLE_DOMAIN_ID, isFromImportWebservice());
						}
					}
				}
			}
			if(debug)
				System.out.println("createTags: 100");
		}
		// Tags of any set are unlinked here, so a row must list every tag the product should keep.
		for (Integer existingId : existingTagIds) {
			if (!newAssigendTagId.contains(existingId)) {
				pm.getListClassClsfn().removeTagId(pm.getConnection(), vendorArticleId, existingId, isFromImportWebservice());
			}
		}
		if(debug)
			System.out.println("createTags: 110");
	}

	/**
	 * Adds a retail price for each currency column above 0.0005, after
	 * StringHelper.removeNonNumbers cleans the value; each failure is logged and the rest
	 * continue.
	 */
	private void createCurrencyPricesUs(PersistenceManager pm, Date dateTime, int vendorArticleId, int articleId) throws SQLException {
		Iterator iter = this.currencyPriceUsValues.keySet().iterator();
		while (iter.hasNext()) {
			try {
				final String currencyAbbreviation = StringHelper.removeSingleQuotes((String) iter.next());
				final float price = Float.parseFloat(StringHelper.removeNonNumbers((String) currencyPriceUsValues.get(currencyAbbreviation)));
				System.out.println("createCurrencyPricesUs: currencyAbbreviation: " + currencyAbbreviation + "  price: " + price);
				if (price > 0.0005) {
					this.currencyAmount.addRetailPrice(vendorArticleId, currencyAbbreviation, price);
				}
			} catch (Exception ee) {
				ee.printStackTrace();
				ExceptionManager.writeToErrorLog(ee);
			}
		}
	}

	/**
	 * Adds a supplier price for each currency column in the same way.
	 */
	private void createCurrencyPricesSupplier(PersistenceManager pm, Date dateTime, int vendorArticleId, int articleId) throws SQLException {
		Iterator iter = this.currencyPriceSupplierValues.keySet().iterator();
		while (iter.hasNext()) {
			try {
				final String currencyAbbreviation = StringHelper.removeSingleQuotes((String) iter.next());
				final float price = Float.parseFloat(StringHelper.removeNonNumbers((String) currencyPriceSupplierValues.get(currencyAbbreviation)));
				System.out.println("createCurrencyPricesUs: currencyAbbreviation: " + currencyAbbreviation + "  price: " + price);
				if (price > 0.0005) {
					this.currencyAmount.addSupplierPrice(vendorArticleId, currencyAbbreviation, price);
				}
			} catch (Exception ee) {
				ee.printStackTrace();
				ExceptionManager.writeToErrorLog(ee);
			}
		}
	}

	private int processVendorArticle(PersistenceManager pm, int vendorId, int articleId) throws Exception {
		return processVendorArticle(pm, vendorId, articleId, 0, 0, false);
	}
	/**
	 * Writes the supplier vendor_article, then the own one pointing at it through
	 * preferred_vendor_article_id, updating each when its map holds vendor_article_id and adding
	 * it otherwise. Returns the new own id, or 0 after an update.
	 */
	private int processVendorArticle(PersistenceManager pm, int vendorId, int articleId, int foundVAId, int foundPVAId, boolean isProcessingLeafProduct) throws Exception {
		ResultSet rs = null;
		Statement stmt = null;
		vendorArticleSupplierValues.put("article_id", new Integer(articleId));
		vendorArticleUsValues.put("article_id", new Integer(articleId));
		// Vendor ids are set for new rows or when the row named a supplier; the own row always
		// gets Vendor.DEFAULT_VENDOR_ID.
		if (foundVAId <=0 || vendorId != 0) {
			vendorArticleSupplierValues.put("vendor_id", new Integer(vendorId));
			vendorArticleUsValues.put("vendor_id", new Integer(Vendor.DEFAULT_VENDOR_ID));
		}
		int suppVAId = 0;
		// store the supplier vendor article
		Hashtable supplierValue;
		// Non-leaf products, masters and first-level options, are written without supplier code
		// and barcode and without own barcode, leaving those on the leaf.
		if (!isProcessingLeafProduct) {
			supplierValue = deepCopy(vendorArticleSupplierValues, new String[]{"vendor_article_code", "barcode"});
		} else {
			supplierValue = vendorArticleSupplierValues;			
		}
		if (vendorArticleSupplierValues.containsKey("vendor_article_id")) {
			if (isFromImportWebservice()) {
				supplierValue.put("UPDATED_ON", "CURRENT_TIMESTAMP");
			}
			pm.getVendorArticle().update(pm.getConnection(), supplierValue, null, null, isFromImportWebservice());
			suppVAId = foundPVAId;
		} else {
			suppVAId = pm.getVendorArticle().add(supplierValue, isFromImportWebservice(), isFromImportWebservice());
		}
		
		int vaId = 0;
		// store our own vendor article, pointing at the supplier one
		Hashtable usValue;
		vendorArticleUsValues.put("preferred_vendor_article_id", new Integer(suppVAId));
		if (!isProcessingLeafProduct) {
			usValue = deepCopy(vendorArticleUsValues, new String[]{"barcode", WEBSITE_CATEGORIES});
		} else {
			usValue = deepCopy(vendorArticleUsValues, WEBSITE_CATEGORIES);
		}
		if (vendorArticleUsValues.containsKey("vendor_article_id")) {
			if (isFromImportWebservice()) {
				usValue.put("UPDATED_ON", "CURRENT_TIMESTAMP");
			}
			pm.getVendorArticle().update(pm.getConnection(), usValue, null, null, isFromImportWebservice());
			vaId = 0;
			this.articlesUpdatedCount++;
		} else {
			vaId = pm.getVendorArticle().add(usValue, isFromImportWebservice(), isFromImportWebservice());			
			this.articlesCount++;
		}
		return vaId;
	}

	/**
	 * Writes the warning through the static method, then counts it in warningCount.
	 */
	public void importWarning(String message, String errorLine, BufferedWriter out) {
		importWarning(message, errorLine, out, this.showWarnings, this.outputArea, this.warningCount);
		this.warningCount++;
	}

	private Hashtable deepCopy(Hashtable tableToCopy, String keyToIgnore) {
		return deepCopy(tableToCopy, new String[]{keyToIgnore});
	}

	/**
	 * Copies entries into a new Hashtable except the listed keys, so adding or removing keys on
	 * the copy leaves the original unchanged; the value objects themselves are shared.
	 */
	private Hashtable deepCopy(Hashtable tableToCopy, String[] keyToIgnore) {
		Hashtable deepCopy = new Hashtable();
		List<String> keysToIgnore = Arrays.asList(keyToIgnore);
		Iterator it = tableToCopy.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry pairs = (Map.Entry) it.next();
			if (!keysToIgnore.contains("" + pairs.getKey())) {
				deepCopy.put(pairs.getKey(), pairs.getValue());
			}
		}
		return deepCopy;
	}


	/**
	 * Appends " on line: " and the line to the message, echoes it to the console and output area
	 * when asked, and writes it as one flushed line; a write error is printed, not thrown.
	 * warningCount is a copied int, so callers keep their own count.
	 */
	public static void importWarning(String message, String errorLine, BufferedWriter out, boolean showWarnings, JTextArea outputArea, int warningCount) {
		String outputMessage = message;
		if (errorLine != null) {
			outputMessage += " on line: " + errorLine;
		}
		if (showWarnings) {
			System.out.println(outputMessage);
		}
		try {
			if (outputArea != null) {
				outputArea.append(outputMessage + "\n");
			}
			out.write(outputMessage);
			out.newLine();
			out.flush();
			warningCount++;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return the committedProcessedCount
	 */
	public int getCommittedProcessedCount() {
		// Equals processedCount once importStock finishes; during the run it trails by up to 24
		// rows.
		return committedProcessedCount;
	}


	/**
	 * @return the warningCount
	 */
	public int getWarningCount() {
		return warningCount;
	}


	/**
	 * @param warnings the number of warnings
	 */
	public void setWarningCount(int warnings) {
		// Lets a caller start or reset the count that importWarning increments.
		this.warningCount = warnings;
	}

	/**
	 * @return the articlesCount
	 */
	public int getArticlesCount() {
		return articlesCount;
	}

	public int getArticlesUpdatedCount() {
		return articlesUpdatedCount;
	}


	/**
	 * @return the customersCount
	 */
	public int getCustomersCount() {
		return customersCount;
	}


	/**
	 * @return the vendorsCount
	 */
	public int getVendorsCount() {
		return vendorsCount;
	}


	/**
	 * @return the exceptionsFile
	 */
	public File getExceptionsFile() {
		return exceptionsFile;
	}

	/**
	 * Raised for a problem worth reporting on a row that can still be stored.
	 */
	private class ImportWarning extends Exception {
		public ImportWarning(String message) {
			super(message);
		}
	}

	/**
	 * Raised for a row that cannot be stored; importStock lets it end the import.
	 */
	private class ImportException extends Exception {
		public ImportException(String message) {
			super(message);
		}
	}

	/**
	 * @return the directToMysql
	 */
	public boolean isDirectToMysql() {
		return directToMysql;
	}

	/**
	 * @param directToMysql the directToMysql to set
	 */
	public void setDirectToMysql(boolean directToMysql) {
		this.directToMysql = directToMysql;
	}

	/**
	 * @return the fromBlackBox
	 */
	public boolean isFromBlackBox() {
		return fromBlackBox;
	}

	/**
	 * @param fromBlackBox the fromBlackBox to set
	 */
	public void setFromBlackBox(boolean fromBlackBox) {
		this.fromBlackBox = fromBlackBox;
	}

	/**
	 * @return the blackBoxBarcodesNotFound
	 */
	public ArrayList<String> getBlackBoxBarcodesNotFound() {
		return blackBoxBarcodesNotFound;
	}

	/**
	 * @param blackBoxBarcodesNotFound the blackBoxBarcodesNotFound to set
	 */
	public void setBlackBoxBarcodesNotFound(ArrayList<String> blackBoxBarcodesNotFound) {
		this.blackBoxBarcodesNotFound = blackBoxBarcodesNotFound;
	}

	/**
	 * @return the stringWriter
	 */
	public StringWriter getStringWriter() {
		// Holds the warnings text when no file was used; null when warnings went to a file or to a
		// caller's writer.
		return stringWriter;
	}

	/**
	 * @param stringWriter the stringWriter to set
	 */
	public void setStringWriter(StringWriter stringWriter) {
		this.stringWriter = stringWriter;
	}

	/**
	 * Use this whenever we are done with the stringWriter so that it can be cleaned up immediately
	 */
	public void closeStringWriter() {
		try {
			if (this.stringWriter != null) {
				this.stringWriter.close();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * @return the fromWebservice
	 */
	public boolean isFromImportWebservice() {
		return fromImportWebservice;
	}

	/**
	 * @param fromWebservice the fromWebservice to set
	 */
	public void setFromImportWebservice(boolean fromWebservice) {
		// Must be set before importStock, since every add, update and group step reads it while
		// rows are stored.
		this.fromImportWebservice = fromWebservice;
	}

	public void setLogger(IConnectLogger logger) {
		this.logger = logger;
	}
	/**
	 * @return the gapToStopLookingForConsecutiveAltMedia
	 */
	public int getGapToStopLookingForConsecutiveAltMedia() {
		return this.gapToStopLookingForConsecutiveAltMedia;
	}
	/**
	 * @param gapToStopLookingForConsecutiveAltMedia the gapToStopLookingForConsecutiveAltMedia to set
	 */
	public void setGapToStopLookingForConsecutiveAltMedia(int gapToStopLookingForConsecutiveAltMedia) {
		// Lower values stop the alternative media search after fewer misses.
		this.gapToStopLookingForConsecutiveAltMedia = gapToStopLookingForConsecutiveAltMedia;
	}

	
}
