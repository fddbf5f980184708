package co.obvanex.model.utils.helpers;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.ReportCriteriaModel;
import co.obvanex.model.website.WebSite;
import co.obvanex.persistence.Report;
import co.obvanex.ui.datanavigation.SelectionTable;
import java.beans.PropertyChangeSupport;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Static helpers for laying out report tables and starting report generation. All fields are
 * static, so every caller in the application shares one copy.
 */
public class ReportsHelper {

	/**
	 * A static final boolean is a compile-time constant, so other classes copy its value in when
	 * they are compiled. After changing it, recompile the classes that read it.
	 */
	public static final boolean USE_REPORT_CRITERIA_CACHE = true;

	public static final String REPORT_GATEWAY_BASE_URL = "https://www.retail-vendor.example/gateway/";
	public static final String REPORT_GATEWAY_DB_URL = "jdbc:firebirdsql:db.retail-vendor.example/3055:C:/home/datastor/web/";
	/**
	 * Listeners tell properties apart by the exact string value. Compare against this constant,
	 * not a retyped literal, or the spellings can drift apart.
	 */
	public static final String PROPERTY_NUM_REPORTS_PENDING = "reportsprending";
	public static final String PROPERTY_PENDING_REPORTS_ERROR = "prendingreportserror";

	public static final String REPORT_EMPTY_MESSAGE_STRING = "Empty report generated";
	public static final String REPORT_EXCEPTION_MESSAGE_STRING = "Exception occured and please check log for more details";

	/**
	 * Shared counter for every caller. Nothing in this class changes it, so its value depends only
	 * on code that reads and writes it from outside.
	 */
	static public int reportsPending=0;
	/**
	 * Final int constant, so readers in other classes get the value copied in when they are
	 * compiled, the same as the flag above.
	 */
	public static final int MAXIMUM_CONCURRENT_PENDING_REPORTS=3;

	/**
	 * Unlike the constants above, this flag is mutable and shared, so a change made anywhere is
	 * seen by every later reader.
	 */
	public static boolean FORCE_WRITE_FORMAT_BOTH = false;

	/**
	 * Output format codes 0, 1 and 2. They are not final, so the shorter generateReport overloads
	 * pick up whatever REPORT_OUTPUT_PDF holds at the moment of the call.
	 */
	public static int REPORT_OUTPUT_PDF	= 0;
	public static int REPORT_OUTPUT_EXCEL = 1;
	public static int REPORT_OUTPUT_BOTH = 2;

	static public boolean PDFPrint = false;

	public static int transaction_id=0;

	/**
	 * The reference is final but the list contents can still change. Every caller sees the same
	 * list.
	 */
	public static final ArrayList<String> reportInclusionList = new ArrayList<String>();

	/**
	 * The event source is a bare Object rather than this class, so listeners cannot identify the
	 * sender by the event's source.
	 */
	public static PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(new Object());

	/* applies the report specific column renderers and footer averaging to
	 * the table showing the report's result */
	public static void formatReportTable(String reportTitle,
			SelectionTable simpleSelectionTable) {

		// Titles are matched with exact, case-sensitive equals. A title differing by one space or
		// letter gets no special formatting. A null title throws NullPointerException here. Each
		// block is a separate if, and only one can match a given title.
		if(reportTitle.equals("Customer Product List")) {

			// toUpperCase turns "trade_price" into "TRADE_PRICE", the same upper-case form the
			// literal column names below use.
			simpleSelectionTable.setColumnRenderer("trade_price".toUpperCase(), 1);
			simpleSelectionTable.setColumnRenderer("retail_price".toUpperCase(), 1);
		}

		reportTitle.equals("Stock Movement Report");

		if(reportTitle.equals("Stock Holding - Summary by Category")) {

			simpleSelectionTable.setColumnRenderer("QTY_IN_STOCK", 0);
			simpleSelectionTable.setColumnRenderer("PURCHASE_PRICE", 0);
			simpleSelectionTable.setColumnRenderer("PURCHASE_VAT", 0);
			simpleSelectionTable.setColumnRenderer("PURCHASE_PRICE_VAT", 0);
			simpleSelectionTable.setColumnRenderer("SALES_PRICE", 0);
			simpleSelectionTable.setColumnRenderer("SALES_VAT", 0);
			simpleSelectionTable.setColumnRenderer("SALES_PRICE_VAT", 0);

			simpleSelectionTable.setFooterTotalToAverage("MARKUP", new Pair(new Integer(7),new Integer(2)));
		}

		if(reportTitle.equals("Replenishment Report - Six Months Sales History")) {

			simpleSelectionTable.setColumnRenderer("IN_STOCK", 0);
			simpleSelectionTable.setColumnRenderer("MIN_QTY_PER_PACK", 0);

			simpleSelectionTable.setFooterTotalToAverage("MIN_QTY_PER_PACK", false);
			simpleSelectionTable.setFooterTotalToAverage("SALE_FREQUENCY", false);
			simpleSelectionTable.setFooterTotalToAverage("DAYS_UNTIL_MIN_LEVEL", false);
		}

		// These five titles share one layout. Renderers repeat 1, 1, 0 across COL1..COL9, so every
		// third column (COL3, COL6, COL9) uses renderer 0, and those same three columns get the
		// averaged footer.
		if(reportTitle.equals("Weekly Sales Report by Category") ||
				reportTitle.equals("Weekly Sales Report by Site (Category Drilldown)") ||
				reportTitle.equals("Weekly Sales Report by Category (Site Drilldown)") ||
				reportTitle.equals("Weekly Sales Report by Region") ||
				reportTitle.equals("Weekly Sales Report by Site")) {

			simpleSelectionTable.setColumnRenderer("COL1", 1);
			simpleSelectionTable.setColumnRenderer("COL2", 1);
			simpleSelectionTable.setColumnRenderer("COL3", 0);
			simpleSelectionTable.setColumnRenderer("COL4", 1);
			simpleSelectionTable.setColumnRenderer("COL5", 1);
			simpleSelectionTable.setColumnRenderer("COL6", 0);
			simpleSelectionTable.setColumnRenderer("COL7", 1);
			simpleSelectionTable.setColumnRenderer("COL8", 1);
			simpleSelectionTable.setColumnRenderer("COL9", 0);

			simpleSelectionTable.setFooterTotalToAverage("COL3", false);
			simpleSelectionTable.setFooterTotalToAverage("COL6", false);
			simpleSelectionTable.setFooterTotalToAverage("COL9", false);
		}

		if(reportTitle.equals("Replenishment Report - Place Order Details")) {

			simpleSelectionTable.setColumnRenderer("QUANTITY", 0);

			simpleSelectionTable.setFooterTotalToAverage("RECENT_FREQ");
			simpleSelectionTable.setFooterTotalToAverage("MIN_QTY_PER_PACK");
			simpleSelectionTable.setFooterTotalToAverage("YOUR_PRICE");
		}

		if(reportTitle.equals("Supplier Letter - Damages on Goods-In")) {

			simpleSelectionTable.setColumnRenderer("QUANTITY_REJECTED", 0);
			simpleSelectionTable.setShowTotalRow(false);

		}

		if(reportTitle.equals("Supplier Letter - Request for Stock Images")) {

			simpleSelectionTable.setShowTotalRow(false);

		}

		if(reportTitle.equals("Replenishment Report by Supplier")) {

			simpleSelectionTable.setColumnRenderer("C1", 0);
			simpleSelectionTable.setColumnRenderer("C1A", 0);
			simpleSelectionTable.setColumnRenderer("C2", 0);
			simpleSelectionTable.setColumnRenderer("C3", 0);
			simpleSelectionTable.setColumnRenderer("C4", 0);
			simpleSelectionTable.setColumnRenderer("C5", 0);
			simpleSelectionTable.setColumnRenderer("C6", 0);
			simpleSelectionTable.setColumnRenderer("C7", 0);
			simpleSelectionTable.setColumnRenderer("C8", 0);
			simpleSelectionTable.setColumnRenderer("C9", 0);
			simpleSelectionTable.setColumnRenderer("C10", 0);
			simpleSelectionTable.setColumnRenderer("C10a", 0);
			simpleSelectionTable.setColumnRenderer("C11", 0);
			simpleSelectionTable.setColumnRenderer("C12", 0);
			simpleSelectionTable.setColumnRenderer("C13", 0);
			simpleSelectionTable.setColumnRenderer("C14", 0);
			simpleSelectionTable.setColumnRenderer("C15", 0);
			simpleSelectionTable.setColumnRenderer("C16", 0);

			simpleSelectionTable.setFooterTotalToAverage("C0");
			simpleSelectionTable.setFooterTotalToAverage("C1A");
			simpleSelectionTable.setFooterTotalToAverage("C9", false);
			simpleSelectionTable.setFooterTotalToAverage("C10", false);
			simpleSelectionTable.setFooterTotalToAverage("C10A", false);
		}

		if(reportTitle.equals("Replenishment Report by Article ")) {

			simpleSelectionTable.setColumnRenderer("ITEMS_SOLD", 0);

			simpleSelectionTable.setFooterTotalToAverage("YOUR_PRICE", new Pair(new Integer(3),new Integer(5)));
			simpleSelectionTable.setFooterTotalToAverage("REORDER_LEVEL", false);
			simpleSelectionTable.setFooterTotalToAverage("SALE_FREQUENCY", false);
			simpleSelectionTable.setFooterTotalToAverage("GROSS_PROFIT_PER_DAY", false);
			simpleSelectionTable.setFooterTotalToAverage("DAYS_UNTIL_MIN_LEVEL", false);
			simpleSelectionTable.setFooterTotalToAverage("MIN_QTY_PER_PACK", false);

		}

		if(reportTitle.equals("Article Sales Report - Summary by Category")) {

			simpleSelectionTable.setColumnRenderer("ITEMS_SOLD", 0);
			simpleSelectionTable.setColumnRenderer("TOTAL_PURCHASE_COST", 0);
			simpleSelectionTable.setColumnRenderer("SALES_REVENUE_VAT", 0);
			simpleSelectionTable.setColumnRenderer("SALES_REVENUE", 0);
			simpleSelectionTable.setColumnRenderer("GROSS_PROFIT", 0);
			simpleSelectionTable.setColumnRenderer("DISCOUNTS", 0);

			simpleSelectionTable.setFooterTotalToAverage("MARKUP", new Pair(new Integer(2),new Integer(4)));

			simpleSelectionTable.setFooterTotalToAverage("NUM_DAYS_IN_STOCK", false);
			simpleSelectionTable.setFooterTotalToAverage("SALE_FREQUENCY", false);
			simpleSelectionTable.setFooterTotalToAverage("GROSS_PROFIT_PER_DAY", false);

		}

		if(reportTitle.equals("Tag League Table")) {

			simpleSelectionTable.setColumnRenderer("ITEMS_SOLD", 0);

			simpleSelectionTable.setFooterTotalToAverage("MARKUP", new Pair(new Integer(3),new Integer(5)));
			simpleSelectionTable.setFooterTotalToAverage("MARGIN", false);
			simpleSelectionTable.setFooterTotalToAverage("NUM_DAYS_IN_STOCK", false);
			simpleSelectionTable.setFooterTotalToAverage("SALE_FREQUENCY", false);
			simpleSelectionTable.setFooterTotalToAverage("GROSS_PROFIT_PER_DAY", false);
			simpleSelectionTable.setFooterTotalToAverage("PERC_SHARE_OF_PROFIT", false);

			simpleSelectionTable.setShowTotalRow(false);

		}

		if(reportTitle.equals("Article League Table")) {

			simpleSelectionTable.setColumnRenderer("ITEMS_SOLD", 0);

			simpleSelectionTable.setFooterTotalToAverage("MARKUP", new Pair(new Integer(3),new Integer(5)));
			simpleSelectionTable.setFooterTotalToAverage("MARGIN", false);
			simpleSelectionTable.setFooterTotalToAverage("NUM_DAYS_IN_STOCK", false);
			simpleSelectionTable.setFooterTotalToAverage("SALE_FREQUENCY", false);
			simpleSelectionTable.setFooterTotalToAverage("GROSS_PROFIT_PER_DAY", false);

		}

		// Both the plural and the singular title are accepted, so either spelling gets this
		// layout.
		if(reportTitle.equals("Suppliers League Table") ||
				reportTitle.equals("Supplier League Table")) {

			simpleSelectionTable.setColumnRenderer("ITEMS_SOLD", 0);
			simpleSelectionTable.setColumnRenderer("TOTAL_PURCHASE_COST", 0);
			simpleSelectionTable.setColumnRenderer("SALES_REVENUE_VAT", 0);
			simpleSelectionTable.setColumnRenderer("SALES_REVENUE", 0);
			simpleSelectionTable.setColumnRenderer("GROSS_PROFIT", 0);
			simpleSelectionTable.setColumnRenderer("DISCOUNTS", 0);

			simpleSelectionTable.setFooterTotalToAverage("MARKUP", new Pair(new Integer(3),new Integer(5)));
			simpleSelectionTable.setFooterTotalToAverage("NUM_DAYS_IN_STOCK", false);
			simpleSelectionTable.setFooterTotalToAverage("SALE_FREQUENCY", false);
			simpleSelectionTable.setFooterTotalToAverage("GROSS_PROFIT_PER_DAY", false);

		}

		if(reportTitle.equals("Sales Orders Report - Summary by Category")) {

			simpleSelectionTable.setColumnRenderer("ORDER_TOTAL_GROSS", 1);
			simpleSelectionTable.setColumnRenderer("ORDER_TOTAL_VAT", 1);
			simpleSelectionTable.setColumnRenderer("PURCHASE_COST", 1);
			simpleSelectionTable.setColumnRenderer("GROSS_PROFIT", 1);
			simpleSelectionTable.setColumnRenderer("TRANSACTION_DISCOUNT", 1);
			simpleSelectionTable.setColumnRenderer("TRANSACTION_LINE_DISCOUNT", 1);
			simpleSelectionTable.setColumnRenderer("PAYMENT_NETT", 1);
			simpleSelectionTable.setColumnRenderer("PAYMENT_VAT", 1);
			simpleSelectionTable.setColumnRenderer("PAYMENT_GROSS", 1);

		}

		if(reportTitle.equals("Sales by Staff")) {

			simpleSelectionTable.setFooterTotalToAverage("AVERAGE_CUST_SPEND", new Pair(new Integer(4),new Integer(2)));

		}

		if(reportTitle.equals("Customer Sales Summary")) {

			simpleSelectionTable.setFooterTotalToAverage("AVERAGE_CUST_SPEND", false);

		}

		if(reportTitle.equals("Discount Scheme Sales Summary")) {

			simpleSelectionTable.setColumnRenderer("DISCOUNT_PERCENT", 0);
			simpleSelectionTable.setColumnRenderer("DISCOUNT_AMOUNT", 0);

			simpleSelectionTable.setFooterTotalToAverage("DISCOUNT_PERCENT", false);

		}

		// Both titles share the 24-month layout. Names are built in lower case and upper-cased,
		// e.g. "month1_ave_spend" becomes "MONTH1_AVE_SPEND", to match the other column names.
		if(reportTitle.equals("Average Customer Spend Report - Summary by Category") ||
				reportTitle.equals("Average Customer Spend by Supplier")) {

			simpleSelectionTable.setFooterTotalToAverage("year1_ave_spend".toUpperCase(), new Pair(new Integer(3),new Integer(2)));
			simpleSelectionTable.setFooterTotalToAverage("year2_ave_spend".toUpperCase(), new Pair(new Integer(6),new Integer(5)));

			simpleSelectionTable.setFooterTotalToAverage("month1_ave_spend".toUpperCase(), false);
			simpleSelectionTable.setFooterTotalToAverage("month2_ave_spend".toUpperCase(), false);
			simpleSelectionTable.setFooterTotalToAverage("month3_ave_spend".toUpperCase(), false);
			simpleSelectionTable.setFooterTotalToAverage("month4_ave_spend".toUpperCase(), false);
			simpleSelectionTable.setFooterTotalToAverage("month5_ave_spend".toUpperCase(), false);
			simpleSelectionTable.setFooterTotalToAverage("month6_ave_spend".toUpperCase(), false);
			simpleSelectionTable.setFooterTotalToAverage("month7_ave_spend".toUpperCase(), false);
			simpleSelectionTable.setFooterTotalToAverage("month8_ave_spend".toUpperCase(), false);
			simpleSelectionTable.setFooterTotalToAverage("month9_ave_spend".toUpperCase(), false);
			simpleSelectionTable.setFooterTotalToAverage("month10_ave_spend".toUpperCase(), false);
			simpleSelectionTable.setFooterTotalToAverage("month11_ave_spend".toUpperCase(), false);
			simpleSelectionTable.setFooterTotalToAverage("month12_ave_spend".toUpperCase(), false);
			simpleSelectionTable.setFooterTotalToAverage("month13_ave_spend".toUpperCase(), false);
			simpleSelectionTable.setFooterTotalToAverage("month14_ave_spend".toUpperCase(), false);
			simpleSelectionTable.setFooterTotalToAverage("month15_ave_spend".toUpperCase(), false);
			simpleSelectionTable.setFooterTotalToAverage("month16_ave_spend".toUpperCase(), false);
			simpleSelectionTable.setFooterTotalToAverage("month17_ave_spend".toUpperCase(), false);
			simpleSelectionTable.setFooterTotalToAverage("month18_ave_spend".toUpperCase(), false);
			simpleSelectionTable.setFooterTotalToAverage("month19_ave_spend".toUpperCase(), false);
			simpleSelectionTable.setFooterTotalToAverage("month20_ave_spend".toUpperCase(), false);
			simpleSelectionTable.setFooterTotalToAverage("month21_ave_spend".toUpperCase(), false);
			simpleSelectionTable.setFooterTotalToAverage("month22_ave_spend".toUpperCase(), false);
			simpleSelectionTable.setFooterTotalToAverage("month23_ave_spend".toUpperCase(), false);
			simpleSelectionTable.setFooterTotalToAverage("month24_ave_spend".toUpperCase(), false);

		}

		if(reportTitle.equals("Article Sales Report - 12 Month Purchases over Sales")) {

			simpleSelectionTable.setColumnRenderer("SALES_FOR_PERIOD", 0);
			simpleSelectionTable.setColumnRenderer("QUANTITY", 0);

			simpleSelectionTable.setFooterTotalToAverage("YOUR_PRICE");
			simpleSelectionTable.setFooterTotalToAverage("OUR_PRICE");
			simpleSelectionTable.setFooterTotalToAverage("RECENT_FREQ");
			simpleSelectionTable.setFooterTotalToAverage("GROSS_PROFIT_PER_DAY");
			simpleSelectionTable.setFooterTotalToAverage("SALE_SPAN_DAYS");
			simpleSelectionTable.setFooterTotalToAverage("MARKUP", false);

		}

		if(reportTitle.equals("Form - Article Stocktake")) {

			simpleSelectionTable.setColumnRenderer("QUANTITY", 0);

			simpleSelectionTable.setFooterTotalToAverage("ITEM_PRICE");

		}

		if(reportTitle.equals("Form - Shop Floor Replenishment")) {

			simpleSelectionTable.setColumnRenderer("SOLD", 0);
			simpleSelectionTable.setColumnRenderer("QUANTITY", 0);

			simpleSelectionTable.setFooterTotalToAverage("ITEM_PRICE");

		}

		if(reportTitle.equals("Supplier Letter - Place Order")) {

			simpleSelectionTable.setColumnRenderer("QUANTITY", 0);
			simpleSelectionTable.setColumnRenderer("MIN_QTY_PER_PACK", 0);

			simpleSelectionTable.setShowTotalRow(false);

		}
	}

	/**
	 * Delegates to the 18-argument overload with rootId 0, group 0, no criteria model, no site or
	 * till, empty stockMoveId and sortOrder, firstNRows 0, all flags false except skipParams true,
	 * openReport false, and PDF output.
	 */
	public static Pair generateReport(Report report, String reportName) throws Exception, SQLException {
		return generateReport(report, reportName, 0, 0, null, null, null, null, null, "", 0, "", false, false, false,
				true, false, REPORT_OUTPUT_PDF);
	}

	/**
	 * Same defaults as the two-argument form, including skipParams true, but the caller chooses
	 * whether the report is opened.
	 */
	public static Pair generateReport(Report report, String reportName, boolean openReport) throws Exception,
			SQLException {
		return generateReport(report, reportName, 0, 0, null, null, null, null, null, "", 0, "", false, false, false,
				true, openReport, REPORT_OUTPUT_PDF);
	}

	/**
	 * Same defaults again, but this goes straight to the 20-argument overload so the output path
	 * can be given. No website is passed.
	 */
	public static Pair generateReport(Report report, String reportName, boolean openReport,
			String reportPathAndFilename) throws Exception, SQLException {
		return generateReport(report, reportName, 0, 0, null, null, null, null, null, "", 0, "", false, false, false,
				true, openReport, REPORT_OUTPUT_PDF, reportPathAndFilename, null);
	}

	/**
	 * Unlike the short forms, this passes skipParams false and openReport true, with firstNRows 0
	 * and PDF output.
	 */
	public static Pair generateReport(Report report, String reportName, int rootId, int tempRecordsGroupId,
			ReportCriteriaModel dateRangeModel, ArrayList otherCriteriaObjects, Hashtable otherCriteriaHashtable,
			String siteId, String tillId, String stockMoveId, String sortOrder, boolean copyContentToClipboard,
			boolean totalRow, boolean nettPriceMode) throws Exception, SQLException {
		return generateReport(report, reportName, rootId, tempRecordsGroupId, dateRangeModel, otherCriteriaObjects,
				otherCriteriaHashtable, siteId, tillId, stockMoveId, 0, sortOrder, copyContentToClipboard, totalRow,
				nettPriceMode, false, true, REPORT_OUTPUT_PDF);
	}

	/**
	 * Adds a null output path and a null website, then hands over to the overload that fills the
	 * criteria model.
	 */
	public static Pair generateReport(Report report, String reportName, int rootId, int tempRecordsGroupId,
			ReportCriteriaModel dateRangeModel, ArrayList otherCriteria, Hashtable otherCriteriaHashtable,
			String siteId, String tillId, String stockMoveId, int firstNRows, String sortOrder,
			boolean copyContentToClipboard, boolean totalRow, boolean nettPriceMode, boolean skipParams,
			boolean openReport, int reportOutput) throws Exception, SQLException {
		return generateReport(report, reportName, rootId, tempRecordsGroupId, dateRangeModel, otherCriteria,
				otherCriteriaHashtable, siteId, tillId, stockMoveId, firstNRows, sortOrder, copyContentToClipboard,
				totalRow, nettPriceMode, skipParams, openReport, reportOutput, null, null);
	}

	/* copies the separate arguments into the criteria model (created when
	 * none is given) and runs the report from that model */
	public static Pair generateReport(Report report, String reportName, int rootId, int tempRecordsGroupId,
			ReportCriteriaModel reportCriteriaModel, ArrayList otherCriteria, Hashtable otherCriteriaHashtable,
			String siteId, String tillId, String stockMoveId, int firstNRows, String sortOrder,
			boolean copyContentToClipboard, boolean totalRow, boolean nettPriceMode, boolean skipParams,
			boolean openReport, int reportOutput, String reportPathAndFilename, WebSite website) throws Exception,
			SQLException {
		// A model is created only when none is given. A model passed in is changed in place, and
		// the caller keeps seeing those changes after the call.
		if(reportCriteriaModel == null) {
			reportCriteriaModel = new ReportCriteriaModel();
		}
		// Every setter below overwrites what the model already held, including with null. A model
		// that already had a siteId loses it when siteId is passed as null.
		reportCriteriaModel.setOtherCriteriaObject(otherCriteria);
		reportCriteriaModel.setOtherCriteriaHashtable(otherCriteriaHashtable);
		// Stored as text, e.g. rootId 0 becomes "0".
		reportCriteriaModel.setRootId("" + rootId);
		reportCriteriaModel.setSiteId(siteId);
		reportCriteriaModel.setTillId(tillId);
		reportCriteriaModel.setStockMoveId(stockMoveId);
		reportCriteriaModel.setFirstNRowsValue(firstNRows);
		reportCriteriaModel.setSortOrder(sortOrder);
		reportCriteriaModel.setCopyContentToClipboard(copyContentToClipboard);
		reportCriteriaModel.setNetPriceMode(nettPriceMode);
		reportCriteriaModel.setSkipParams(skipParams);
		reportCriteriaModel.setReportOutputFormat(reportOutput);
		// All setters run before this call so the delegated generateReport reads a fully filled
		// model. totalRow, the group id, the path and the website travel as separate arguments
		// instead of through the model.
		return generateReport(report, reportCriteriaModel, tempRecordsGroupId, totalRow, openReport, website,
				reportPathAndFilename, false);
	}

}
