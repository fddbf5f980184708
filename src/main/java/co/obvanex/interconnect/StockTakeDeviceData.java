/*
 * Runs the data side of a handheld stock device: it renders fixed-width screens from XML
 * templates, resolves scanned barcodes to articles, and writes stock counts, stock movements and
 * transaction progress to the database. loadScreen parses a template, fills its tokens from the
 * current-article, list-page, mode, staff and transaction fields, and rebuilds the workflow table
 * for the screen's commands. findArticle, loadArticle, loadArticles and loadPage fill those
 * fields, and actionStockMovement and actionStockTake write through the shared connection and then
 * commit or roll back. Several decisions combine the handler's static scannedTransactionType with
 * this object's scannedTransactionId, so both must describe the same scanned transaction.
 */
package co.obvanex.interconnect;

import co.obvanex.model.OrderImportModel;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Triplet;
import co.obvanex.model.utils.helpers.FileHelper;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.model.website.XML.XMLParser;
import co.obvanex.persistence.AbstractPersistenceObject;
import co.obvanex.persistence.OrderTracking;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.Site;
import co.obvanex.persistence.SiteClsfn;
import co.obvanex.persistence.StockMovement;
import co.obvanex.persistence.StockTake;
import co.obvanex.persistence.StockTakeArticle;
import co.obvanex.persistence.SystemOption;
import co.obvanex.persistence.TransactionLine;
import co.obvanex.persistence.VendorArticle;
import co.obvanex.persistence.VendorArticleSite;
import co.obvanex.persistence.utils.PersistenceCalendar;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Instance fields hold the screen, article and transaction state that the load, render and action
 * methods read and overwrite; of these methods only actionStockTake is synchronized.
 */
public class StockTakeDeviceData {


	/**
	 * Directory prefix for screen templates; loadScreen appends the screen name and ".xml", and
	 * the constructor points it at the 8230 subdirectory for that scanner model.
	 */
	public String screenFileLocation = "formats/stocktakedevice/";
	/**
	 * Width that every rendered line is padded or cut to, and the limit used when descriptions,
	 * bin locations and site lists are split into two views.
	 */
	public int screenWidthChar = 16;
	/**
	 * Spaces appended before truncation so short lines still fill the full width; substring needs
	 * the literal to be at least screenWidthChar long, and the constructor rebuilds it whenever
	 * the width changes.
	 */
	public String screenPadding = "                                                                                                ".substring(0,screenWidthChar);
	/**
	 * Rows per list page and the number of template lines loadScreen reads: 8 by default, 9 for
	 * the 8230 model.
	 */
	int numberRowsPerPage = 8;
	/**
	 * Placeholder names that replaceTokensWithData swaps for field values through
	 * StringHelper.replaceWidthSpecifiedToken.
	 */
	public static final String TOKEN_VACODE = "VACODE";
	public static final String TOKEN_PVACODE = "PVACODE";
	public static final String TOKEN_VADESCRIPTIONA = "VADESCRIPTIONA";
	public static final String TOKEN_VADESCRIPTIONB = "VADESCRIPTIONB";
	public static final String TOKEN_VAQTY = "VAQTY";
	public static final String TOKEN_NEWVAQTY = "NEWVAQTY";
	public static final String TOKEN_VAPRICE = "VAPRICE";
	public static final String TOKEN_VABINLOCA = "VABINLOCA";
	public static final String TOKEN_VABINLOCB = "VABINLOCB";
	public static final String TOKEN_VASTOCKLOCSA = "VASTOCKLOCSA";
	public static final String TOKEN_VASTOCKLOCSB = "VASTOCKLOCSB";
	public static final String TOKEN_STAFF_SWIPE = "STAFFCODE";
	public static final String TOKEN_TRANSACTION = "TRANSACTION";
	public static final String TOKEN_MODE = "MODE";
	public static final String TOKEN_SITE_CODE = "SITECODE";
	/**
	 * Entry i names the tokens for row i of the current list page; nine entries cover the largest
	 * page size (9), and loadPage sizes its arrays to numberRowsPerPage so the index never passes
	 * the end of these arrays.
	 */
	public static final String[] TOKEN_VADESCRIPTION1A = { "VADESCRIPTION1A", "VADESCRIPTION2A", "VADESCRIPTION3A", "VADESCRIPTION4A", "VADESCRIPTION5A", "VADESCRIPTION6A", "VADESCRIPTION7A", "VADESCRIPTION8A", "VADESCRIPTION9A" };
	public static final String[] TOKEN_VADESCRIPTION1B = { "VADESCRIPTION1B", "VADESCRIPTION2B", "VADESCRIPTION3B", "VADESCRIPTION4B", "VADESCRIPTION5B", "VADESCRIPTION6B", "VADESCRIPTION7B", "VADESCRIPTION8B", "VADESCRIPTION9B" };

	/**
	 * Mode values index CURRENT_MODE_DESC and decide which code loadArticle returns.
	 */
	public static final int MODE_STOCK_TAKE = 0;
	public static final int MODE_STOCK_CHECK = 1;
	public static final int MODE_GOODS_IN = 2;
	public static final int MODE_GOODS_OUT = 3;

	/**
	 * Order must match the MODE_ constants, because getCurrentModeDesc indexes this array directly
	 * with currentMode; a mode outside 0..3 throws ArrayIndexOutOfBoundsException.
	 */
	public static final String[] CURRENT_MODE_DESC = { "STOCK TAKE", "STOCK CHECK", "GOODS-IN", "GOODS-OUT" };

	/**
	 * Line width for the 8230 model; getCurrentModeDesc also compares against it to choose the
	 * centring width.
	 */
	public static final int SCREEN_NUMBER_CHAR_PER_ROW_8230 = 20;
	
	
	/**
	 * Current-article fields read by replaceTokensWithData; loadArticle clears every one of them
	 * and then refills them from the database.
	 */
	int currentVAId = 0;
	String currentVACode = "AA5439";
	String currentPVACode = "LK34222DF39";
	String currentVADescription = "Test Article 1";
	/**
	 * Each Toggle field holds either the full text, when it fits the width, or its last
	 * screenWidthChar characters, giving the B tokens a second view of long text.
	 */
	String currentVADescriptionToggle = "Test Toggled 1";
	String currentVAQty = "6";
	String currentVAPrice = "12.99";
	String currentVABinLoc = "";
	String currentVABinLocToggle = "";
	String currentVAStockLocs = "";
	String currentVAStockLocsToggle = "";
	/**
	 * Compared with the trimmed scan in isScannedArticleSameAsCurrentArticle; loadArticle resets
	 * it to an empty string.
	 */
	String currentAcceptedBarcode = "";
	int currentMode = MODE_STOCK_TAKE;
	private String currentStaffDesc = "";
	private String currentModeDesc = "";
	private String currentSiteCode = "";
	/**
	 * Page arrays built by loadPage; while they are null replaceTokensWithData leaves the list
	 * tokens in place.
	 */
	String[] currentListVADescriptionA = null;
	String[] currentListVADescriptionB = null;
	int[] currentListVAId = null;
	/**
	 * Count that actionStockTake writes; loadArticle resets it to 1, and the reason-1123 path of
	 * actionStockMovement sets it to today's counted total plus the scanned quantity.
	 */
	int newVAQty = 8;

	/**
	 * Maps short description to vendor article id, so articles sharing a description collapse into
	 * one entry and the row read last, the one with the higher id given the query order, wins.
	 */
	Hashtable<String,Integer> currentVAList = null;
	/**
	 * Sorted descriptions that fix the list order used for paging.
	 */
	ArrayList<String> currentVASortedKeys = null;
	/**
	 * Zero-based index of the list page shown; loadArticle and loadArticles reset it to 0.
	 */
	int currentPage = 0;

	/**
	 * Supplies the site used for the stock take header in actionStockTake and the persistence
	 * manager used in addItemToStockTransfer.
	 */
	StockTakeDeviceHandler handler;
	String ipAddress;
	int tillOperatorId;
	/**
	 * Reason code passed to StockMovement.moveStock; the value 1123 makes actionStockMovement
	 * record a stock take count instead.
	 */
	int stockMovementDomainId = 0;
	/**
	 * Site used for availability, movements, stock take quantities and transaction status rows.
	 */
	int siteId = 0;
	/**
	 * Shared connection; getConnection replaces it when it is null or closed.
	 */
	Connection conn;
	String scannerModel;
	String lastInstruction = null;
	/**
	 * Zero means no transaction is scanned; any other value is read together with the handler's
	 * static scannedTransactionType.
	 */
	int scannedTransactionId = 0;
	boolean forceIncrementalStockTake = false;

	/**
	 * Maps each workflow command of the last loaded screen to a Triplet of action, numbered
	 * responses and numbered values; loadScreen replaces it on every call.
	 */
	Hashtable<String,Triplet> workflows;

	/**
	 * When false, a scanned stock-transfer-out skips the whole stock-movement block of
	 * actionStockMovement.
	 */
	boolean stockTransferOutImmediateStockMovement = true;

	/**
	 * Starts true and is not changed here; it decides whether a scanned article missing from a
	 * transfer-out is added to it.
	 */
	boolean allowAddingItemsToStockTransfer = true;

	/**
	 * Stores the collaborators; for scanner model "8230" it switches to that template directory,
	 * 20-character rows and 9 rows per page, and rebuilds the padding to match. scannerModel must
	 * not be null because equals is called on it.
	 */
	public StockTakeDeviceData(StockTakeDeviceHandler handler, Connection conn, String ipAddress, int tillOperatorId,String scannerModel,boolean stockTransferOutImmediateStockMovement) {
		this.handler = handler;
		this.ipAddress = ipAddress;
		this.tillOperatorId = tillOperatorId;
		this.conn = conn;
		this.scannerModel = scannerModel;
		
		this.stockTransferOutImmediateStockMovement = stockTransferOutImmediateStockMovement;

		if (scannerModel.equals("8230")) {
			this.screenFileLocation = "formats/stocktakedevice/8230/";
			screenWidthChar = SCREEN_NUMBER_CHAR_PER_ROW_8230;
			this.numberRowsPerPage = 9;
			this.screenPadding = "                                                                                                ".substring(0,screenWidthChar);
		}
	}

	public int getTillOperatorId() {
		return tillOperatorId;
	}


	public void setTillOperatorId(int tillOperatorId) {
		this.tillOperatorId = tillOperatorId;
	}

	/**
	 * Reuses the open connection; otherwise it reads configuration.tex, builds the local data
	 * source string through PersistenceManager and connects as SYSDBA. If connecting fails the
	 * stack trace is printed and null is returned, so callers fail with a NullPointerException on
	 * first use.
	 */
	public Connection getConnection() throws Exception {
		if (conn == null || conn.isClosed()) {
			String config = FileHelper.readFileToString(new File("configuration.tex"));
			String localDataSource = PersistenceManager.setupConnectionParamsLocal(config);
			try {
				conn = DriverManager.getConnection(localDataSource,"SYSDBA",PersistenceManager.localDBpassword);
				// With auto-commit off, every write stays pending until one of the action methods
				// commits or rolls back on this connection.
				conn.setAutoCommit(false);
			}
			catch (Exception e) {
				e.printStackTrace();	
				conn = null;
			}
		}
		return conn;
	}


	/**
	 * The replacement is used by every later call; if it is closed or null, getConnection opens a
	 * fresh one.
	 */
	public void setConnection(Connection conn) {
		this.conn = conn;
	}
	
	/**
	 * Builds the screen from the template's line1..line8, plus line9 for 9-row layouts, each
	 * filled with data and padded or cut to the width, then appends the configuration fields. For
	 * width 16 and 8 rows the result starts with 128 characters of screen text. Throws IOException
	 * when the template cannot be parsed, and rebuilds workflows as a side effect.
	 */
	public String loadScreen(String gotoScreenName,HandheldScannerConsole handheldScannerConsole) throws IOException {
		
		XMLParser parser = new XMLParser();
		if (!parser.parseFile(screenFileLocation + gotoScreenName + ".xml")) {
			throw new IOException("Cannot read screen file " + screenFileLocation + gotoScreenName + ".xml");
		}
		
		// Padding first and cutting second fixes every line at exactly screenWidthChar: "QTY 6"
		// becomes those 5 characters plus 11 spaces at width 16, while a 20-character line keeps
		// its first 16.
		String screenContent = replaceTokensWithData(parser.getValue("screen/content/line1")) + screenPadding;
		screenContent = screenContent.substring(0,screenWidthChar);
		screenContent += (replaceTokensWithData(parser.getValue("screen/content/line2")) + screenPadding).substring(0,screenWidthChar);
		screenContent += (replaceTokensWithData(parser.getValue("screen/content/line3")) + screenPadding).substring(0,screenWidthChar);
		screenContent += (replaceTokensWithData(parser.getValue("screen/content/line4")) + screenPadding).substring(0,screenWidthChar);
		screenContent += (replaceTokensWithData(parser.getValue("screen/content/line5")) + screenPadding).substring(0,screenWidthChar);
		screenContent += (replaceTokensWithData(parser.getValue("screen/content/line6")) + screenPadding).substring(0,screenWidthChar);
		screenContent += (replaceTokensWithData(parser.getValue("screen/content/line7")) + screenPadding).substring(0,screenWidthChar);
		screenContent += (replaceTokensWithData(parser.getValue("screen/content/line8")) + screenPadding).substring(0,screenWidthChar);
		// The ninth line is read only for 9-row layouts, keeping the screen length equal to rows
		// times width.
		if (this.numberRowsPerPage == 9) {
			screenContent += (replaceTokensWithData(parser.getValue("screen/content/line9")) + screenPadding).substring(0,screenWidthChar);		
		}

		// The console is optional; when it is null the screen is still built and returned.
		if (handheldScannerConsole != null) {
			handheldScannerConsole.setScreen(screenContent);
		}
		
		String config = "";

		// Single-digit cursor coordinates are left-padded to two characters, so "5" becomes " 5";
		// values of two characters pass unchanged.
		String cursorXX = parser.getValue("screen/configure/cursor_xx");
		if (cursorXX.length() == 1) cursorXX = " " + cursorXX;
		String cursorYY = parser.getValue("screen/configure/cursor_yy");
		if (cursorYY.length() == 1) cursorYY = " " + cursorYY;
		
		// Fields are joined with no separators, so each field's width and this order define the
		// layout of the configuration part.
		config = cursorXX + cursorYY;
		config = config + parser.getValue("screen/configure/cursor_visible");
		config = config + parser.getValue("screen/configure/beep_type");
		config = config + parser.getValue("screen/configure/reader_enabled");
		config = config + parser.getValue("screen/configure/row_highlight");
		config = config + parser.getValue("screen/configure/immediate_logout");
		config = config + parser.getValue("screen/configure/otheroptions");

		// A fresh table means commands defined by the previous screen no longer resolve after this
		// load.
		this.workflows = new Hashtable<String,Triplet>();
		int sequence = 1;
		// Sequences are numbered from 1 and reading stops at the first missing or blank command,
		// so with sequence1 and sequence3 present but sequence2 absent only sequence1 is loaded.
		while (true) {
			String command = parser.getValue("screen/workflow/sequence" + sequence + "/command");
			if (command == null || command.trim().equals("")) break;
			parser.getValue("screen/workflow/sequence" + sequence + "/value");
			String action = parser.getValue("screen/workflow/sequence" + sequence + "/action");
			if (action == null) action = "";
			Hashtable<String,String> actionResponses = new Hashtable<String,String>();
			Hashtable<String,String> actionValues = new Hashtable<String,String>();
			int actionResponse = 1;
			// Responses are numbered from 1 and stop at the first blank one; each is stored under
			// its number as a string key, alongside its action_value or an empty string when that
			// is absent.
			while (true) {
				String actionResponseScreen = parser.getValue("screen/workflow/sequence" + sequence + "/action_response" + actionResponse);
				if (actionResponseScreen == null || actionResponseScreen.trim().equals("")) break;
				actionResponses.put(actionResponse + "",actionResponseScreen);
				String actionResponseValueScreen = parser.getValue("screen/workflow/sequence" + sequence + "/action_value" + actionResponse);
				if (actionResponseValueScreen == null || actionResponseValueScreen.trim().equals("")) actionResponseValueScreen = "";
				actionValues.put(actionResponse + "",actionResponseValueScreen);
				++actionResponse;
			}
			// A command repeated in a later sequence replaces the earlier entry.
			workflows.put(command,new Triplet(action,actionResponses,actionValues));
			++sequence;
		}

		return screenContent + config; 
		
	}

	/**
	 * Substitutes every scalar token and then the list tokens in a fixed order, each call working
	 * on the output of the previous one.
	 */
	private String replaceTokensWithData(String screenContent) {
		String formattedScreenContent = screenContent;
		formattedScreenContent = StringHelper.replaceWidthSpecifiedToken(formattedScreenContent, TOKEN_VACODE, this.currentVACode);
		formattedScreenContent = StringHelper.replaceWidthSpecifiedToken(formattedScreenContent, TOKEN_PVACODE, this.currentPVACode);
		formattedScreenContent = StringHelper.replaceWidthSpecifiedToken(formattedScreenContent, TOKEN_VAQTY, this.currentVAQty);
		formattedScreenContent = StringHelper.replaceWidthSpecifiedToken(formattedScreenContent, TOKEN_NEWVAQTY, this.newVAQty + "");
		formattedScreenContent = StringHelper.replaceWidthSpecifiedToken(formattedScreenContent, TOKEN_VAPRICE, this.currentVAPrice);
		formattedScreenContent = StringHelper.replaceWidthSpecifiedToken(formattedScreenContent, TOKEN_VADESCRIPTIONA, this.currentVADescription);
		formattedScreenContent = StringHelper.replaceWidthSpecifiedToken(formattedScreenContent, TOKEN_VADESCRIPTIONB, this.currentVADescriptionToggle);
		formattedScreenContent = StringHelper.replaceWidthSpecifiedToken(formattedScreenContent, TOKEN_VABINLOCA, this.currentVABinLoc);
		formattedScreenContent = StringHelper.replaceWidthSpecifiedToken(formattedScreenContent, TOKEN_VABINLOCB, this.currentVABinLocToggle);
		formattedScreenContent = StringHelper.replaceWidthSpecifiedToken(formattedScreenContent, TOKEN_VASTOCKLOCSA, this.currentVAStockLocs);
		formattedScreenContent = StringHelper.replaceWidthSpecifiedToken(formattedScreenContent, TOKEN_VASTOCKLOCSB, this.currentVAStockLocsToggle);
		formattedScreenContent = StringHelper.replaceWidthSpecifiedToken(formattedScreenContent, TOKEN_STAFF_SWIPE, this.getCurrentStaffDesc());
		formattedScreenContent = StringHelper.replaceWidthSpecifiedToken(formattedScreenContent, TOKEN_TRANSACTION, this.getCurrentTransactionDesc());
		formattedScreenContent = StringHelper.replaceWidthSpecifiedToken(formattedScreenContent, TOKEN_MODE, this.getCurrentModeDesc());
		formattedScreenContent = StringHelper.replaceWidthSpecifiedToken(formattedScreenContent, TOKEN_SITE_CODE, this.getCurrentSiteCode());
		// Slot i supplies the values for VADESCRIPTION(i+1)A and B, so only as many list tokens as
		// the page has slots are replaced.
		if (this.currentListVADescriptionA != null && this.currentListVADescriptionA.length > 0) {
			for (int i = 0; i < this.currentListVADescriptionA.length;++i) {
				formattedScreenContent = StringHelper.replaceWidthSpecifiedToken(formattedScreenContent, TOKEN_VADESCRIPTION1A[i], this.currentListVADescriptionA[i]);
				formattedScreenContent = StringHelper.replaceWidthSpecifiedToken(formattedScreenContent, TOKEN_VADESCRIPTION1B[i], this.currentListVADescriptionB[i]);
			}
		}
		// Runs after all substitutions, so a caret from a template or from data appears on the
		// device as a space.
		formattedScreenContent = StringHelper.replace(formattedScreenContent, "^", " ");
		return formattedScreenContent;
	}

	/**
	 * Queries the given vendor article ids, builds the description-to-id map and a sorted
	 * description list, and resets the page to 0. It does not call loadPage, so the page arrays
	 * keep their old content until loadPage runs.
	 */
	public void loadArticles(ArrayList vaList,int siteId,String acceptedBarCode) throws Exception {
		
		this.currentPage = 0;

		// ArrayList.toString gives "[12, 40]"; dropping the brackets leaves "12, 40" for the IN
		// clause, and an empty list leaves the parentheses empty.
		String vaListStr = vaList.toString();
		vaListStr = vaListStr.substring(1,vaListStr.length()-1);
		System.out.println("vaListStr: " + vaListStr);
		
		String sql = "select va.vendor_article_id, va.short_description from vendor_article va where va.vendor_article_id in (" + vaListStr + ") order by va.short_description, va.vendor_article_id ";
		
		this.currentVAList = new Hashtable<String,Integer>();
		this.currentVASortedKeys = new ArrayList<String>();

		Statement stmt = null;
		try {
			System.out.println("sql: " + sql);
			stmt = this.getConnection().createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) {
				int vaId = rs.getInt(1);
				String vaDesc = rs.getString(2);
				currentVAList.put(vaDesc, vaId);
			}
		}
		catch (Exception eeee) {
			// The exception is rethrown unchanged; the finally block still closes the statement
			// first.
			throw eeee;
		}
		finally {
			if (stmt != null) { try {stmt.close();} catch (Exception eee) {}}
		}
		
		// Hashtable keys come out in no defined order, so they are copied and sorted;
		// Collections.sort uses case-sensitive String order, which can differ from the SQL order
		// by.
		Enumeration vaListSet = currentVAList.keys();
		while (vaListSet.hasMoreElements()) {
			currentVASortedKeys.add((String)vaListSet.nextElement());
		}
		
		Collections.sort(currentVASortedKeys);

	}
	
	/**
	 * Delegates with index 0.
	 */
	public int loadArticle(int vendorArticleId,int siteId,String acceptedBarCode) throws Exception {
		return this.loadArticle(vendorArticleId, siteId, acceptedBarCode, 0);
	}

	/**
	 * Resets the page and newVAQty, clears every current-article field, then reads availability
	 * and article details for the site. Returns 0 when no article row matches; otherwise returns 1
	 * for stock take, 2 for stock check, 3 for goods in or out and 1 for any other mode.
	 */
	public int loadArticle(int vendorArticleId,int siteId,String acceptedBarCode,int index) throws Exception {
		
		this.currentPage = 0;
		this.newVAQty = 1;


		Statement stmt = null;
		try {
			stmt = this.getConnection().createStatement();
			// Physical and physical HQ sites pass 1 as the third procedure argument, other site
			// types pass 0.
			int siteTypeDomainId = Site.getSiteTypeDomainId(this.getConnection(),siteId);
			String sql1 = "select va.vendor_article_id, va.vendor_article_code, pva.vendor_article_code, va.short_description, vas.price, va.price, va.bin_loc_code "
				+ " from vendor_article va, site s left outer join vendor_article_site vas on vas.site_id = s.site_id and vas.vendor_article_id = " + vendorArticleId
				+ ", vendor_article pva where pva.vendor_article_id = va.preferred_vendor_article_id and va.vendor_article_id = " + vendorArticleId
				+ " and s.site_id = " + siteId
			;
			// Available quantity is qty_in_stock minus qty_allocated for the site row; when the
			// procedure returns no row the quantity shows "0".
			String sql2 = "select (sp.qty_in_stock - sp.qty_allocated) "
				+ " from sp_stock_availability(" + siteId + "," + vendorArticleId + (siteTypeDomainId == Site.SITE_TYPE_PHYSICAL_HQ || siteTypeDomainId == Site.SITE_TYPE_PHYSICAL ? ",1" : ",0") + ",0,0,0) sp"
				+ " where sp.site_id =" + siteId
			;
			
			// Clearing before querying means a missing article or a failure leaves blank fields
			// instead of the previous article's values.
			this.currentVAId = 0;
			this.currentAcceptedBarcode = "";
			this.currentVACode = ""; 
			this.currentPVACode = "";
			this.currentVAQty = "0";
			this.currentVAPrice = "0";
			this.currentVADescription = "";
			this.currentVADescriptionToggle = "";
			this.currentVABinLoc = "";
			this.currentVABinLocToggle = "";
			this.currentVAStockLocs = "";
			this.currentVAStockLocsToggle = "";
			
			if (stmt == null) stmt = this.getConnection().createStatement();
			// Availability is read first; the same Statement then runs the detail query, which
			// closes this ResultSet, so it must be fully read before that.
			ResultSet rs = stmt.executeQuery(sql2);
			if (rs.next()) {
				this.currentVAQty = rs.getInt(1) + "";
			}
			else {
				this.currentVAQty = "0";
			}
			rs = stmt.executeQuery(sql1);
			// Returning 0 here leaves the availability quantity set but the code and descriptions
			// empty; the finally block still closes the statement.
			if (!rs.next()) {
				return 0;
			}
			
			this.currentVAId = rs.getInt(1);
			this.currentVACode = rs.getString(2);
			this.currentPVACode = rs.getString(3);

			String vaDesc = rs.getString(4);
			// A missing vendor_article_site row makes getFloat return 0, so the rounded site price
			// is 0 and the product price is shown instead; a site price of 0 with a product price
			// of 12.99 displays "12.99".
			BigDecimal sitePrice = (new BigDecimal(rs.getFloat(5))).setScale(2, BigDecimal.ROUND_HALF_EVEN);
			BigDecimal productPrice = (new BigDecimal(rs.getFloat(6))).setScale(2, BigDecimal.ROUND_HALF_EVEN);
			if (sitePrice == null || sitePrice.doubleValue() == 0.0d) sitePrice = productPrice;
			// "#0.00" always prints two decimals and a leading zero, so 0.5 prints as "0.50".
			DecimalFormat df = new DecimalFormat("#0.00");
			
			this.currentVAPrice = df.format(sitePrice.floatValue());
			
			String binLocCode = rs.getString(7);
			if (binLocCode == null) binLocCode = "";
			
			// Short text is padded to the width for the A view and kept whole for the toggle; long
			// text gives its first and last width characters, so a 24-character description at
			// width 16 shows characters 0–15 and 8–23.
			if (vaDesc.length() <= screenWidthChar) {
				this.currentVADescription = (vaDesc + "                                         ").substring(0,screenWidthChar);
				this.currentVADescriptionToggle = vaDesc;
			}
			else {
				this.currentVADescription = vaDesc.substring(0,screenWidthChar);
				this.currentVADescriptionToggle = vaDesc.substring(vaDesc.length()-screenWidthChar,vaDesc.length());
			}
			
			// Bin location follows the same split, with a null code treated as empty.
			if (binLocCode.length() <= screenWidthChar) {
				this.currentVABinLoc = (binLocCode + "                                           ").substring(0,screenWidthChar);
				this.currentVABinLocToggle = binLocCode;
			}
			else {
				this.currentVABinLoc = binLocCode.substring(0,screenWidthChar);
				this.currentVABinLocToggle = binLocCode.substring(binLocCode.length()-screenWidthChar,binLocCode.length());
			}

			// Lists the fulfilment sites of the device site and splits that text the same way,
			// null counting as empty.
			String siteLocList = SiteClsfn.getFulfillmentSitesAsString(this.getConnection(),siteId);
			if (siteLocList == null) siteLocList = "";
			
			if (siteLocList.length() <= screenWidthChar) {
				this.currentVAStockLocs = (siteLocList + "                                     ").substring(0,screenWidthChar);
				this.currentVAStockLocsToggle = siteLocList;
			}
			else {
				this.currentVAStockLocs = siteLocList.substring(0,screenWidthChar);
				this.currentVAStockLocsToggle = siteLocList.substring(siteLocList.length()-screenWidthChar,siteLocList.length());
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		finally {
			try {
				if (stmt != null) stmt.close();
			}
			catch (Exception eee) {}
		}
		
		// The return value depends only on the mode, once an article row has been found.
		if (this.getCurrentMode() == MODE_STOCK_TAKE) {
			return 1;
		}			
		else if (this.getCurrentMode() == MODE_STOCK_CHECK) {
			return 2;
		}
		else if (this.getCurrentMode() == MODE_GOODS_IN || this.getCurrentMode() == MODE_GOODS_OUT) {
			return 3;
		}
		else {
			return 1;
		}
	}

	public String getLastInstruction() {
		return lastInstruction;
	}


	/**
	 * Logs the instruction and the time it was set before storing it.
	 */
	public void setLastInstruction(String lastInstruction) {
		System.out.println("LAST INSTRUCTION SET TO: " + lastInstruction);
		System.out.println("LAST INSTRUCTION SET TO: " + Calendar.getInstance().getTime());
		this.lastInstruction = lastInstruction;
	}


	public int getStockMovementDomainId() {
		return stockMovementDomainId;
	}


	public void setStockMovementDomainId(int stockMovementDomainId) {
		this.stockMovementDomainId = stockMovementDomainId;
	}


	public int getSiteId() {
		return siteId;
	}


	public void setSiteId(int siteId) {
		this.siteId = siteId;
	}


	/**
	 * Reason code 1123 sums today's stock take counts for the article at this site, sets newVAQty
	 * to that sum plus qty and hands over to actionStockTake. Any other code checks qty against
	 * the scanned transaction, moves stock, records status and order tracking rows, then commits.
	 * Returns false when qty exceeds what is still expected, writing nothing; an SQLException is
	 * rolled back, logged and rethrown.
	 */
	boolean actionStockMovement(int qty) throws Exception {
		Statement stmt = null;
		try {
			System.out.println("--------------------------------------------------");
			// Stock movements and stock take rows are keyed by article id, so the current vendor
			// article is mapped to its article first.
			int articleId = VendorArticle.getArticleId(this.getConnection(), this.currentVAId);
			int reasonCode = this.getStockMovementDomainId();
			if (reasonCode == 1123) {
				// HOUR is the 12-hour field, so HOUR 0 with AM is 00:00:00 and HOUR 11 with PM is
				// 23:59:59. Together they bound the current day.
				PersistenceCalendar cal = new PersistenceCalendar();
				cal.set(PersistenceCalendar.HOUR,0);
				cal.set(PersistenceCalendar.MINUTE,0);
				cal.set(PersistenceCalendar.SECOND,0);
				cal.set(PersistenceCalendar.MILLISECOND,0);
				cal.set(PersistenceCalendar.AM_PM,PersistenceCalendar.AM);
				Date startOfDay = new Date(cal.getTimeInMillis());

				cal.set(PersistenceCalendar.HOUR,11);
				cal.set(PersistenceCalendar.MINUTE,59);
				cal.set(PersistenceCalendar.SECOND,59);
				cal.set(PersistenceCalendar.AM_PM,PersistenceCalendar.PM);
				Date endOfDay = new Date(cal.getTimeInMillis());
								
				int stockTakeQty = 0;
				PreparedStatement pstmt = null;
				try {
					// Article and site are concatenated into the SQL text; only the two day bounds
					// are bound as parameters.
					String sql = "select sum(sta.stock_take_quantity) from stock_take_article sta,stock_take st where sta.stock_take_id = st.stock_take_id and sta.article_id = " + articleId + " and st.site_id = " + this.siteId + " and st.stock_take_date >= ? and st.stock_take_date <= ? ";
					pstmt = this.getConnection().prepareStatement(sql);
					System.err.println("sql: " + sql);
					pstmt.setDate(1,new Date(startOfDay.getTime()));
					pstmt.setDate(2,new Date(endOfDay.getTime()));
					ResultSet rs = pstmt.executeQuery();
					System.out.println("stockTakeQty1: " + stockTakeQty);
					// SUM over no rows yields SQL NULL and getInt turns that into 0, so an article
					// not yet counted today starts from 0.
					if (rs.next()) {
						stockTakeQty = rs.getInt(1);
						System.out.println("stockTakeQty2: " + stockTakeQty);
					}
				}
				catch (SQLException sqle1) {					
					sqle1.printStackTrace();
					throw sqle1;
				}
				finally {
					if (pstmt != null) {try {pstmt.close();} catch (Exception eee2) {}}
				}
				
				// Earlier counts of 4 today and a scan of 2 give newVAQty 6, which then replaces
				// the day's stock take quantity.
				newVAQty = stockTakeQty+qty;
				System.out.println("stockTakeQty3: " + stockTakeQty);
				// actionStockTake commits on its own, and this branch returns before the commit at
				// the end of this method.
				this.actionStockTake();
				return true;
			}
			else {
				System.out.println("moveStock: " + this.tillOperatorId + "," + articleId + "," + qty + "," + reasonCode + ",null," + this.siteId);
				// newId receives the id of the movement created by moveStock and is stored in the
				// transaction line status row.
				int newId = 0;
				int noArticleExpectedOnOrder = 0;
				boolean vendorArticleExistInTransaction = false;
				// scannedTransactionType is read through the handler class, which sets it to this
				// device's type for each request. Type 2 (stock transfer) with adding allowed puts the article on
				// the transfer if it is missing. Type 1 rejects a quantity above what is still due
				// in. Type 0, or a transfer when adding is not allowed, is checked against
				// getNumberArticleExpectedOnOrder instead. Any other non-zero type goes on without
				// a quantity check.
				if (this.scannedTransactionId != 0 && StockTakeDeviceHandler.scannedTransactionType != StockTakeDeviceHandler.SCANNED_TRANSACTION_TYPE_PO && (StockTakeDeviceHandler.scannedTransactionType != StockTakeDeviceHandler.SCANNED_TRANSACTION_TYPE_STOCK_TRANSFER_OUT || allowAddingItemsToStockTransfer)) {
					// The article is added to the transfer only when none of its lines matches the
					// scanned code; addItemToStockTransfer commits its own work.
					if (StockTakeDeviceHandler.scannedTransactionType == StockTakeDeviceHandler.SCANNED_TRANSACTION_TYPE_STOCK_TRANSFER_OUT && allowAddingItemsToStockTransfer) {
						vendorArticleExistInTransaction = this.isVendorArticleInTransaction(this.scannedTransactionId, this.currentVACode);
						if (!vendorArticleExistInTransaction) {
							this.addItemToStockTransfer(this.scannedTransactionId,qty);
						}
					}
					else if (StockTakeDeviceHandler.scannedTransactionType == StockTakeDeviceHandler.SCANNED_TRANSACTION_TYPE_STOCK_TRANSFER_IN) {
						// A quantity due of 3 with a scan of 5 returns false before anything is
						// written or committed.
						noArticleExpectedOnOrder = VendorArticleSite.getQtyDueIn(this.getConnection(),this.siteId,this.scannedTransactionId, this.currentVAId, true, true);
						if (noArticleExpectedOnOrder < qty) {
							return false;
						}
					}
				}
				else if (this.scannedTransactionId != 0) {
					// With 10 ordered and 7 already booked in, 3 remain and a scan of 4 is
					// rejected; an article not on the order yields -1, so any positive quantity is
					// rejected.
					noArticleExpectedOnOrder = getNumberArticleExpectedOnOrder(getConnection(), this.scannedTransactionId, this.currentVAId);
					if (noArticleExpectedOnOrder < qty) {
						return false;
					}
				}

				// Stock is moved when no transaction is scanned, when the type is not
				// transfer-out, or when transfer-out movements are immediate; otherwise the commit
				// below covers nothing beyond what addItemToStockTransfer already committed.
				if (this.scannedTransactionId == 0 || StockTakeDeviceHandler.scannedTransactionType != StockTakeDeviceHandler.SCANNED_TRANSACTION_TYPE_STOCK_TRANSFER_OUT || this.stockTransferOutImmediateStockMovement) {
					// An article already on the transfer is updated in place instead of creating a
					// new movement: an existing quantity of 2 plus a scan of 3 sets the status
					// row, the line and the movement's accepted quantity to 5, with price and VAT
					// as 5 times the unit price and the per-unit purchase VAT.
					if (this.scannedTransactionId != 0 && StockTakeDeviceHandler.scannedTransactionType == StockTakeDeviceHandler.SCANNED_TRANSACTION_TYPE_STOCK_TRANSFER_OUT && vendorArticleExistInTransaction && allowAddingItemsToStockTransfer) {
						stmt = this.getConnection().createStatement();
						String sql = "select tls.transaction_line_status_id , tl.quantity, tl.transaction_line_id, tls.stock_movement_id, tl.unit_price, tl.purchase_price_vat "
								+ " from transaction_line_status tls \n left join " + TransactionLine.TABLE_NAME + " tl on tls.transaction_line_id = tl.transaction_line_id \n"
								+ " where tl.transaction_id  = " + this.scannedTransactionId + " \n"
								+ " and tl.vendor_article_id = " + this.currentVAId 
						;
						
						ResultSet rs = stmt.executeQuery(sql);
						int transactionLineStatusId = 0;
						int transactionLineId = 0;
						int stockMovementId = 0;
						int existingQty = 0;
						float purchaseVat = 0f;
						float unitPrice = 0f;
						if (rs.next()) {
							transactionLineStatusId = rs.getInt(1);
							existingQty = rs.getInt(2);
							transactionLineId = rs.getInt(3);
							stockMovementId = rs.getInt(4);
							unitPrice = rs.getFloat(5);
							purchaseVat = rs.getFloat(6);
						}
						int newQty = existingQty + qty;
						float qtyPrice = newQty * unitPrice;
						float vatAmnt = newQty * purchaseVat;
						sql = "update transaction_line_status set quantity = " + newQty + " where transaction_line_status_id = " + transactionLineStatusId;
						stmt.executeUpdate(sql);
						sql = "update " + TransactionLine.TABLE_NAME + " set quantity = " + newQty + ", quantity_price = " + qtyPrice + ", sale_price = " + qtyPrice + ",  vat = " + vatAmnt + " where transaction_line_id = " + transactionLineId;
						stmt.executeUpdate(sql);
						sql = "update stock_movement set quantity_accepted =" + newQty + " where stock_movement_id = " + stockMovementId;
						stmt.executeUpdate(sql);
						// The field conn is used here rather than getConnection; both point at the
						// same connection while it stays open.
						VendorArticleSite.adjustStockQuantity(conn,articleId,siteId);
					}
					else {
						// A new movement is created for the scanned quantity and site stock is
						// adjusted; the line id lookup returns 0 when the article is not on the
						// transaction.
						newId = StockMovement.moveStock(this.getConnection(), this.tillOperatorId, articleId, qty, reasonCode, null, this.siteId);
						VendorArticleSite.adjustStockQuantity(conn,articleId,siteId);
						int transactionLineId = getTransactionLineId(this.scannedTransactionId, this.currentVAId);
						//Save a record in transaction line status if this stock movement is linked to a scanned transaction
						if (this.scannedTransactionId != 0) {
							stmt = this.getConnection().createStatement();
							// Status type 5940 is the type that getNumberArticleExpectedOnOrder
							// subtracts, so each row written here lowers the quantity still
							// expected on that line.
							int newTransLineStatusId = AbstractPersistenceObject.getGeneratedId(stmt,"gen_transaction_line_status_id");
							String sql = "insert into transaction_line_status \n"
								+ "(transaction_line_status_id, transaction_line_id,\nsite_id,\nvendor_article_id,\ntran_line_status_type_domain_id,\nstock_movement_id,\nquantity )\n"
								+ "values \n(" 
								+ newTransLineStatusId + ",\n"
								+ transactionLineId + ",\n"
								+ siteId + ",\n"
								+ currentVAId + ",\n"
								+ 5940 
								+ ",\n"
								+ newId + ",\n"
								+ qty + ")"
							;
							stmt.executeUpdate(sql);
						}
						System.out.println("moveStock complete: newId: " + newId);
					}
					//Update order tracking for a scanned stock transfer
					if (this.scannedTransactionId != 0 && StockTakeDeviceHandler.scannedTransactionType == StockTakeDeviceHandler.SCANNED_TRANSACTION_TYPE_STOCK_TRANSFER_OUT) {
						// stmt is always assigned by this point, because both branches above
						// create it whenever a transaction is scanned.
						String sql = "select max(order_tracking_type_domain_id) from order_tracking where transaction_id = " + this.scannedTransactionId + " group by transaction_id";
						ResultSet rs = stmt.executeQuery(sql);
						if (rs.next()) {
							int maxId = rs.getInt(1);
							// When the latest tracking type is neither cancelled nor despatched a
							// type-100146 row is added; when it is despatched the existing
							// type-100146 rows get fresh timestamps; a cancelled order or no
							// tracking rows changes nothing.
							if (maxId != OrderTracking.TYPE_CANCELLED && maxId != OrderTracking.TYPE_GOODS_DESPATCHED) {
								sql = "insert into order_tracking(transaction_id,order_tracking_type_domain_id,till_id) values (" + this.scannedTransactionId + "," + 100146 + "," + getTillId(this.scannedTransactionId) + ") ";
								stmt.executeUpdate(sql);
							}
							else if (maxId == OrderTracking.TYPE_GOODS_DESPATCHED) { 
								sql = "update order_tracking set updated_on = CURRENT_TIMESTAMP, created_on = CURRENT_TIMESTAMP where transaction_id = " + this.scannedTransactionId + " and order_tracking_type_domain_id=" + 100146;
								stmt.executeUpdate(sql);
							}
						}
					}
				}
			}
			// One commit covers every write of the non-1123 path.
			this.getConnection().commit();
			System.out.println("--------------------------------------------------");
			return true;
		}
		catch (SQLException sqle) {
			// Only SQLException is caught here; it is rolled back, logged and rethrown to the
			// caller.
			try { this.getConnection().rollback(); } catch (SQLException sqle2) {}
			sqle.printStackTrace();
			ExceptionManager.writeToErrorLog(sqle);
			throw sqle;
		}
		finally {
			// Closes whichever statement was assigned last; earlier statements in this method are
			// not tracked separately.
			if (stmt != null) {try {stmt.close();} catch (Exception eee3) {}}
		}
	}

	/**
	 * Returns the ordered quantity of the article's line minus the quantities of its type-5940
	 * status rows: 10 ordered with status rows of 4 and 3 gives 3. With several lines for the
	 * article only the last group read is used, and an article not on the order gives -1. An
	 * SQLException is printed and the value reached so far is returned.
	 */
	private int getNumberArticleExpectedOnOrder (Connection connection,int purchase_order_id, int vendorArticleId) {
		int result = -1;
		int transaction_line_id=0;
		Statement stmt = null;
		ResultSet rs = null;
		System.out.println(""+siteId+" "+purchase_order_id+" "+vendorArticleId);
		String sql = "select sum(tl.quantity), tl.transaction_line_id\n"
				   + "  from "+TransactionLine.TABLE_NAME+" tl \n"
				   + " where transaction_id="+purchase_order_id+"\n"
				   + "   and vendor_article_id="+vendorArticleId+"\n"
				   + " group by tl.transaction_line_id";

		try {
				stmt = connection.createStatement();
				rs = stmt.executeQuery(sql);
				while (rs.next()) {
					result = rs.getInt(1);
					transaction_line_id = rs.getInt(2);
				}
 								
				sql = "select sum(quantity)\n"
					+ "  from transaction_line_status tls\n"
					+ " where transaction_line_id="+transaction_line_id+"\n"
					+ "   and tran_line_status_type_domain_id="+5940;
				// When no line matched, transaction_line_id is still 0 and the NULL sum reads as
				// 0, so the result stays -1.
				rs = stmt.executeQuery(sql);
				while (rs.next()) {
					result -= rs.getInt(1);
				}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
				try{
					if (stmt != null) stmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
		}
							
		return result;
	}

	/**
	 * Returns the first matching line id, or 0 when there is none or the query fails.
	 */
	private int getTransactionLineId(int purchase_order_id, int vendorArticleId) {
		Statement stmt = null;
		ResultSet rs = null;
		String sql = "select transaction_line_id \n"
				   + "  from "+TransactionLine.TABLE_NAME+" \n"
				   + " where transaction_id="+purchase_order_id+"\n"
				   + "   and vendor_article_id="+vendorArticleId;
		
		try {
			stmt = this.getConnection().createStatement();
			rs = stmt.executeQuery(sql);
			if (rs.next()) {
				return rs.getInt(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
				try{
					if (stmt != null) {
						stmt.close();
						stmt = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
							
		return 0;
	}


	/**
	 * The stock take header is found or created per day for the handler's site, the site chosen on the device.
	 * The article row is updated if it exists, otherwise inserted with the previous quantity
	 * truncated to int. If getAndSetStockTakeQuantity fails, the error is logged and the previous
	 * quantity counts as 0.
	 */
	synchronized void actionStockTake() throws Exception {
		Statement stmt = null;
		try {
			System.out.println("-------actionStockTake IN-------------------------------------------");
			float prevQuantity = 0f;
			try {
				// This call uses this.siteId, while the stock take header below uses the handler's
				// siteId; the two are separate fields.
				prevQuantity = VendorArticle.getAndSetStockTakeQuantity(this.getConnection(), this.currentVAId, newVAQty, new Date(new PersistenceCalendar().getTimeInMillis()),this.siteId,this.tillOperatorId);
			}
			catch (Exception eee1) {
				SiteConnect.writeErrorToLog(eee1);
			}
			// The header for today's date is looked up first and created only when the lookup
			// returns 0, so every count of a day shares one header per site.
			int stockTakeId = StockTake.getStockTakeId(this.getConnection(), new Date(new PersistenceCalendar().getTimeInMillis()), this.handler.siteId);
			if (stockTakeId == 0) {
				stockTakeId = StockTake.createStockTake(this.getConnection(), new Date(new PersistenceCalendar().getTimeInMillis()), this.handler.siteId);
			}
			int stockTakeArticleId = StockTakeArticle.getStockTakeArticleId(this.getConnection(), stockTakeId, this.currentVAId);
			int articleId = VendorArticle.getArticleId(this.getConnection(), this.currentVAId);
			int newQty = this.newVAQty;
			int prevQty = (int) prevQuantity;
			
			System.out.println("newQty: " + newQty + "    prevQty: " + prevQty);

			String sql = "";
			// An existing row gets only its new count: a first count of 4 against a previous
			// quantity of 10 inserts (4, 10), and a later count of 6 that day updates it to (6,
			// 10).
			if (stockTakeArticleId > 0) {
				sql = "update stock_take_article set stock_take_quantity = " + newQty + " where stock_take_article_id = " + stockTakeArticleId;
			}
			else {
				sql = "insert into stock_take_article (article_id, stock_take_id, stock_take_quantity, previous_quantity) values (" + articleId + "," + stockTakeId + "," + newQty + "," + prevQty + ")";
			}
			
			System.out.println("newQty != prevQty: " + (newQty != prevQty));

			if (newQty != prevQty) {
				int quantityAdjustment = 0;
				int reasonCode = 0;
				if (newQty > prevQty) {
					quantityAdjustment = newQty - prevQty;
					reasonCode = 1123;
				}
				else if (newQty < prevQty) {
					quantityAdjustment = prevQty - newQty;
					reasonCode = 1134;
				}
			}
			// The update or insert is executed and committed on the shared connection.
			stmt = this.getConnection().createStatement();
			stmt.executeUpdate(sql);
			this.getConnection().commit();
		}
		catch (SQLException sqle) {
			try { this.getConnection().rollback(); } catch (SQLException sqle2) {}
			sqle.printStackTrace();
			throw sqle;
		}
		finally {
			// The close is not wrapped, so a failure while closing reaches the caller.
			if (stmt != null) stmt.close();
		}
		System.out.println("-------actionStockTake OUT-------------------------------------------");
	}

	// Doubles single quotes so the value can be embedded in an SQL string literal
	private static String escapeSqlLiteral(String value) {
		// Null passes through unchanged; "it's" becomes "it''s".
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Resolves a barcode in up to three stages: quick find on the upper-cased code, quick find
	 * after stripping leading zeros, then a prefix match on vendor article codes. Returns a Pair
	 * of the first id found, or -1, and every id found. An SQLException is printed and the ids
	 * found so far are returned.
	 */
	public Pair findArticle(String barCode) throws Exception {
		
		ArrayList<Integer> vaIdList = new ArrayList<Integer>();
		int firstFoundVendorArticleId = -1;
		int count = 0;
		Statement stmt = null;
		try {
			stmt = this.getConnection().createStatement();
			// The master-article flag comes from configuration.tex, which is reread on every
			// lookup; when sale of products with options is disallowed the flag becomes 0.
			String includeMasterArticleInLookup = "1";
			String configString = new String(FileHelper.readSmallFile(new File("configuration.tex")));
			if (!SystemOption.isAllowSaleProductWithOptions(configString)) {
				includeMasterArticleInLookup = "0";
			}
		    String sql = "select vendorArticleId from sp_vendor_article_quick_find('" + escapeSqlLiteral(barCode.toUpperCase()) + "'," + 1 + "," + includeMasterArticleInLookup + ")";
		    ResultSet rs = stmt.executeQuery(sql);
		    while (rs.next()) {
		    	if (count == 0) {
		    		firstFoundVendorArticleId = rs.getInt(1);
		    	}
		    	++count;
		    	vaIdList.add(rs.getInt(1));
			}
		    
		    // Retry without leading zeros while nothing has been found
	    	String barCodePartial = barCode.substring(1);
		    while (count == 0 && barCodePartial.startsWith("0") && barCodePartial.length() > 2) {
		    	barCodePartial = barCodePartial.substring(1);
			    sql = "select vendorArticleId from sp_vendor_article_quick_find('" + escapeSqlLiteral(barCodePartial.toUpperCase()) + "'," + 1 + "," + includeMasterArticleInLookup + ")";
			    rs = stmt.executeQuery(sql);
			    // Retries only run while nothing has been found, so resetting the count keeps the
			    // first id of the query that succeeds.
			    count = 0;
			    while (rs.next()) {
			    	if (count == 0) {
			    		firstFoundVendorArticleId = rs.getInt(1);
			    	}
			    	++count;
			    	vaIdList.add(rs.getInt(1));
				}
		    }

		    // The prefix match uses the barcode as scanned, not upper-cased, limited to article
		    // types 1010 and 1016 and excluding vendor articles linked through
		    // vendor_article_clsfn to a type-1016 article.
		    if (vaIdList.size() == 0) {
		    	//Last check: articles whose vendor article code starts with the input
				sql = "select va.vendor_article_id from vendor_article va INNER JOIN article a on a.article_id = va.article_id and a.article_type_domain_id in (1010,1016) LEFT OUTER JOIN vendor_article_clsfn vac1 on vac1.vendor_article_id1 = va.vendor_article_id LEFT OUTER JOIN vendor_article va1 on va1.vendor_article_id = vac1.vendor_article_id2 LEFT OUTER JOIN article a1 on a1.article_id = va1.article_id and a1.article_type_domain_id in (1016) where va1.vendor_article_id is null and va.vendor_article_code like '" + escapeSqlLiteral(barCode) + "%'";
			    rs = stmt.executeQuery(sql);
			    while (rs.next()) {
			    	if (count == 0) {
			    		firstFoundVendorArticleId = rs.getInt(1);
			    	}
			    	++count;
			    	vaIdList.add(rs.getInt(1));
			    }
			    
			}
		}
		catch (SQLException sqle) {
			sqle.printStackTrace();
		}
		finally {
			if (stmt != null) {try {stmt.close();} catch (SQLException sqle2) {}}
		}
		
		return new Pair(firstFoundVendorArticleId,vaIdList);
	}

	/**
	 * A scan matches when its trimmed text equals the accepted barcode, or when the first id
	 * findArticle resolves equals currentVAId. If the lookup fails scannedVAId stays 0, which
	 * matches only when no article is loaded; a scan that finds nothing gives -1 and never
	 * matches.
	 */
	boolean isScannedArticleSameAsCurrentArticle(StockTakeDeviceHandler handler,String inputValue) {
		boolean isSameArticle = false;
		if (inputValue.trim().equals(this.currentAcceptedBarcode)) {
			isSameArticle = true;
		}
		if (!isSameArticle) {
			int scannedVAId = 0;
			try {
				Pair pair = this.findArticle(inputValue);
				if (pair != null) {
					scannedVAId = ((Integer)pair.get(0)).intValue();
				}
			}
			catch (Exception eee2) {
				SiteConnect.writeErrorToLog(eee2);
			}
			if (scannedVAId == this.currentVAId) {
				isSameArticle = true;
			}
		}
		
		return isSameArticle;

	}

	/**
	 * Pages run from 0 to (size - 1) / numberRowsPerPage. For example, 20 items at 8 rows give pages 0,
	 * 1 and 2 with 8, 8 and 4 rows.
	 */
	public void loadNextPage() {
		// Needs loadArticles to have run first; an empty list gives (0 - 1) / rows, which is 0 in
		// Java integer division, so paging never advances.
		if (this.currentPage < ((this.currentVASortedKeys.size() - 1) / this.numberRowsPerPage)) {
			this.currentPage++;
			loadPage();
		}
	}

	/**
	 * At page 0 nothing changes and no page is rebuilt.
	 */
	public void loadPrevPage() {
		if (this.currentPage > 0) {
			this.currentPage--;
			loadPage();
		}
	}

	/**
	 * Rebuilds the page arrays for the current page from the sorted descriptions, splitting each
	 * into a first and last part of width minus 2 characters; slots past the last item stay null
	 * with id 0. At width 16 a 20-character description shows characters 0–13 and 6–19.
	 */
	public void loadPage() {
		
		this.currentListVADescriptionA = new String[this.numberRowsPerPage];
		this.currentListVADescriptionB = new String[this.numberRowsPerPage];
		this.currentListVAId = new int[this.numberRowsPerPage];

		int count = 0;
		int idx = 0;
		for (int i = 0; i < this.currentVASortedKeys.size();++i) {
			++count;
			// count is 1-based, so page 1 with 8 rows takes items 9 to 16, the list indices 8 to
			// 15.
			if (count > this.currentPage * this.numberRowsPerPage && count <= this.currentPage*this.numberRowsPerPage + this.numberRowsPerPage) {
				String vaDesc = this.currentVASortedKeys.get(i);
				int vaId = this.currentVAList.get(vaDesc).intValue();
				if (vaDesc.length() <= this.screenWidthChar - 2) {
					this.currentListVADescriptionA[idx] = (vaDesc + this.screenPadding).substring(0,this.screenWidthChar - 2);
					this.currentListVADescriptionB[idx] = vaDesc;
				}
				else {
					this.currentListVADescriptionA[idx] = vaDesc.substring(0,this.screenWidthChar - 2);
					this.currentListVADescriptionB[idx] = vaDesc.substring(vaDesc.length()-(this.screenWidthChar - 2),vaDesc.length());
				}
				System.out.println(">>>SET currentListVADescriptionA[" + idx + "]: " + currentListVADescriptionA[idx] + "   currentListVADescriptionB[" + idx + "]: " + currentListVADescriptionB[idx]);
				this.currentListVAId[idx] = vaId;
				++idx;
			}
		}
		
	}

	public int getCurrentMode() {
		return currentMode;
	}


	public void setCurrentMode(int currentMode) {
		this.currentMode = currentMode;
	}


	/**
	 * Centres the mode label and pads it on the right: "GOODS-IN" gets 4 leading spaces at width
	 * 16 and 6 at width 20. Any width other than 20 centres within 16, and the trailing spaces let
	 * loadScreen's cut fill the row.
	 */
	public String getCurrentModeDesc() {
		String mode = CURRENT_MODE_DESC[this.currentMode];
		int numberOfSpace = 3;
		if (this.screenWidthChar == SCREEN_NUMBER_CHAR_PER_ROW_8230) {
			numberOfSpace = (SCREEN_NUMBER_CHAR_PER_ROW_8230-mode.length())/2;
		}
		else {
			numberOfSpace = (16-mode.length())/2;
		}
		mode = "                ".substring(0,numberOfSpace) + mode 
				+ "                                      ";
		return mode;
	}


	public String getCurrentSiteCode() {
		return currentSiteCode;
	}


	public void setCurrentSiteCode(String currentSiteCode) {
		this.currentSiteCode = currentSiteCode;
	}


	public String getCurrentStaffDesc() {
		return currentStaffDesc;
	}


	public void setCurrentStaffDesc(String currentStaffDesc) {
		this.currentStaffDesc = currentStaffDesc;
	}

	/**
	 * Either transfer type shows "TR/" and any other type "PO/"; transaction 512 displays
	 * "TR/512", and no scanned transaction gives an empty string.
	 */
	public String getCurrentTransactionDesc() {
		String prefix = "PO/";
		if (StockTakeDeviceHandler.scannedTransactionType == StockTakeDeviceHandler.SCANNED_TRANSACTION_TYPE_STOCK_TRANSFER_IN || StockTakeDeviceHandler.scannedTransactionType == StockTakeDeviceHandler.SCANNED_TRANSACTION_TYPE_STOCK_TRANSFER_OUT) {
			prefix = "TR/";
		}
		return this.scannedTransactionId > 0 ? prefix + this.scannedTransactionId : "";
	}


	public boolean isForceIncrementalStockTake() {
		return forceIncrementalStockTake;
	}


	public void setForceIncrementalStockTake(boolean forceIncrementalStockTake) {
		this.forceIncrementalStockTake = forceIncrementalStockTake;
	}


	/**
	 * True only when the scanned transaction lists vendor articles and none of them still has a
	 * quantity due at the given site; an empty or null list gives false, and any exception is
	 * printed and gives true.
	 */
	public boolean isPOFulfiled(int site_id,boolean isStockTransfer,boolean isGoodsIn) {
		
		Vector<Integer> vendorArticleIdVec = null;
		try {
			vendorArticleIdVec = TransactionLine.getOrderedVendorArticleId(getConnection(), this.scannedTransactionId);
			if (vendorArticleIdVec != null && vendorArticleIdVec.size() > 0) {
				for (Integer id : vendorArticleIdVec) {
					int qtyDueIn = VendorArticleSite.getQtyDueIn(getConnection(),site_id,this.scannedTransactionId, id.intValue(), isStockTransfer, isGoodsIn);
					if (qtyDueIn > 0) {
						return false;
					}
				}
				return true;
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return true;
	}


	/**
	 * True only when the outstanding quantity is exactly 0; -1 for an article not on the order, or
	 * a negative value after over-receipt, gives false, as does an exception.
	 */
	public boolean isTransactionLineFulfiled() {
		try {
			int numInStock = getNumberArticleExpectedOnOrder(getConnection(), this.scannedTransactionId, this.currentVAId);
			if (numInStock != 0) return false;
			else return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}


	/**
	 * Checks that every line of the scanned transaction has nothing outstanding; if so, and at
	 * least one line exists, it inserts a type-100150 tracking row with the transaction's till and
	 * commits. Each fulfilled call inserts another row. A transaction with no lines, or a failed
	 * first query, returns true without inserting.
	 */
	public boolean areAllTransLinesFulfiled() {
		Vector<Integer> idVec = new Vector<Integer>();
		Statement stmt = null;
		ResultSet rs = null;
		
		boolean fulfiled = true;
		
		String sql = "select tl.vendor_article_id\n"
				   + "  from "+TransactionLine.TABLE_NAME+" tl\n"	
				   + " where tl.transaction_id="+this.scannedTransactionId;
		try {
			stmt = this.getConnection().createStatement();
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				idVec.add(rs.getInt(1));
			}
			
			for (Integer id : idVec) {
				int num = getNumberArticleExpectedOnOrder(getConnection(), this.scannedTransactionId, id);
				if (num != 0) fulfiled = false;
			}
			
			if (fulfiled && idVec.size() > 0) {
				// The tracking row id is taken from the generator before the insert, using the
				// same statement.
				int newOrderTrackingId = AbstractPersistenceObject.getGeneratedId(stmt,"gen_order_tracking_id");
				sql = "insert into order_tracking (order_tracking_id,transaction_id,order_tracking_type_domain_id,till_id)\n";
				sql += "values ("+newOrderTrackingId+","+this.scannedTransactionId+","+100150+","+getTillId(this.scannedTransactionId)+")";
				stmt.executeUpdate(sql);
				this.getConnection().commit();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
					if (stmt != null){
						stmt.close();
						stmt = null;
					}
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		
		return fulfiled;
	}
	

	/**
	 * Returns the till of the transaction header, or 0 when there is none or the query fails.
	 */
	private int getTillId(int transactionId) { 
		Statement stmt = null;
		ResultSet rs = null;
		String sql = "select till_id\n"
				   + "  from transaction_hdr \n"
				   + " where transaction_id="+transactionId;

		try {
			stmt = this.getConnection().createStatement();
			rs = stmt.executeQuery(sql);
			if (rs.next()) {
				return rs.getInt(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
				try{
					if (stmt != null) {
						stmt.close();
						stmt = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
							
		return 0;
	}


	/**
	 * True when any line of the transaction carries one of the vendor articles that quick find
	 * returns for the code. The code is passed as given, while findArticle upper-cases it, and a
	 * failed configuration read is logged with the master-article flag kept at 1.
	 */
	public boolean isVendorArticleInTransaction(int transactionId, String code) {
		Statement stmt = null;
		ResultSet rs = null;
		String includeMasterArticleInLookup = "1";
		try {
			String configString = new String(FileHelper.readSmallFile(new File("configuration.tex")));
			if (!SystemOption.isAllowSaleProductWithOptions(configString)) {
				includeMasterArticleInLookup = "0";
			}
		} catch (IOException e1) {
			e1.printStackTrace();
			ExceptionManager.writeToErrorLog(e1);
		}
		String sql = "select tl.transaction_line_id \n"
				   + "  from "+TransactionLine.TABLE_NAME+" tl \n"
				   + " where tl.transaction_id =  "+transactionId+" and tl.vendor_article_id in ( select VENDORARTICLEID from sp_vendor_article_quick_find('"+escapeSqlLiteral(code)+"',1,"+includeMasterArticleInLookup+"))";
		
		try {
			stmt = this.getConnection().createStatement();
			rs = stmt.executeQuery(sql);
			if (rs.next()) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
				try{
					if (stmt != null){
						stmt.close();
						stmt = null;
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
		}
							
		return false;
	}


	/**
	 * Rebuilds the transfer's lines: the existing lines plus the current article at its purchase
	 * price are saved through OrderImportModel, and the status rows are then relinked to the saved
	 * lines. It commits on success; any exception is rolled back and logged but not rethrown, so
	 * actionStockMovement carries on as if the add succeeded.
	 */
	public void addItemToStockTransfer(int transactionId, int quantity) throws Exception {
		Statement stmt3 = null;
		
		try {
			PersistenceManager pm = this.handler.sc.pm;
			OrderImportModel oim = new OrderImportModel(pm,new ArrayList());
			int idx = 0;
			// Lines without a status row come back with status id 0, and a line with several
			// status rows appears once per row.
			String sql3 = "select va.vendor_article_id,\n"
					    + "       va.vendor_article_code,\n"
					    + "       va.short_description,\n"
					    + "       tl.quantity,\n"
					    + "       tl.unit_price,\n"
					    + "       tl.transaction_line_id,\n"
					    + "       tls.transaction_line_status_id \n"
					    + "  from vendor_article va,\n"
					    + "       " + TransactionLine.TABLE_NAME + " tl\n"
					    + "       left outer join transaction_line_status tls on tls.transaction_line_id = tl.transaction_line_id "
					    + " where tl.transaction_id = "+transactionId+"\n"
					    + "   and tl.vendor_article_id = va.vendor_article_id";
			
			ArrayList<Triplet> existingTransStatuses = new ArrayList<Triplet>();
			
			stmt3 = this.conn.createStatement();
			ResultSet rs3 = stmt3.executeQuery(sql3);
			while (rs3.next()) {
				int vendorArticleId = rs3.getInt(1);
				int quantity1 = rs3.getInt(4);
				float unitPrice = rs3.getFloat(5);
				
				int transactionLineId = rs3.getInt(6);
				int transLineStatusId = rs3.getInt(7);
				
				// Article, quantity and status id are kept so each status row can be matched to a
				// saved line after saveTransactionLines.
				existingTransStatuses.add(new Triplet(vendorArticleId,quantity1,transLineStatusId));
				    
				System.out.println("postUpdate   in while: vendorArticleId: " + vendorArticleId + "   quantity: " + quantity + "   unitPrice: " + unitPrice + "    transactionLineId: " + transactionLineId);
				oim.addItem(idx++, 0, 0, vendorArticleId, quantity1, unitPrice,0f, TransactionLine.WRAPPING_TYPE_NO_WRAPPING, 0f, TransactionLine.MESSAGE_TYPE_NO_MESSAGE, null, 0f, transactionLineId, TransactionLine.TYPE_PURCHASE,true);
			}
			rs3.close();
			float unitPrice = 0;
			// Purchase price is element 0 of the returned Pair; with no Pair the new line is
			// priced at 0.
			co.obvanex.model.utils.Pair pair = pm.getVendorArticle().getPurchasePrice(this.currentVAId);
			if (pair != null) {
				unitPrice = ((BigDecimal)pair.get(0)).floatValue();
			}

			// The new line is passed with transaction line id 0, while existing lines pass their
			// current ids.
			oim.addItem(idx++, 0, 0, this.currentVAId, quantity, unitPrice,0f, TransactionLine.WRAPPING_TYPE_NO_WRAPPING, 0f, TransactionLine.MESSAGE_TYPE_NO_MESSAGE, null, 0f, 0, TransactionLine.TYPE_PURCHASE,true);
			oim.saveTransactionLines(conn,transactionId,false);
			
			//Re-link the existing transaction line status records to the saved transaction lines
			int newTransLineId = 0;
			for (Triplet triplet : existingTransStatuses) {
				int vendorArticleId = ((Integer)triplet.get(0)).intValue();
				int quantity1 = ((Integer)triplet.get(1)).intValue();
				int transLineStatusId = ((Integer)triplet.get(2)).intValue();
				// Lines are matched by transaction, article and quantity and the first match wins,
				// so two lines with the same article and quantity relink to the same line id.
				String sql1 = "select transaction_line_id from transaction_line tl where tl.transaction_id = " + transactionId + " and tl.vendor_article_id = " + vendorArticleId + " and tl.quantity = " + quantity1;
				newTransLineId = 0;
				ResultSet rs4 = stmt3.executeQuery(sql1);
				if (rs4.next()) {
					newTransLineId = rs4.getInt(1);
				}
				rs4.close();
				// Nothing is relinked when no saved line matched or the line had no status row.
				if (newTransLineId > 0 && transLineStatusId > 0) {
					sql1 = "update transaction_line_status set transaction_line_id = " + newTransLineId + " where transaction_line_status_id = " + transLineStatusId;
					stmt3.executeUpdate(sql1);
				}
			}
			this.conn.commit();
		}
		catch (Exception eere) {
			eere.printStackTrace();
			try { this.conn.rollback(); } catch (Exception e) {}
			ExceptionManager.writeToErrorLog(eere);			
		}
		finally {
			if (stmt3 != null) try { stmt3.close();} catch (Exception eere2) {}
		}
	}
	
}
