/*
 * Runs back-office reports and label printing from static methods that every caller shares. The
 * generateReport overloads fill a ReportCriteriaModel and then take one of three routes: post it
 * to the hosted gateway and poll for the result, run submitReport on a worker thread, or call
 * submitReport directly. submitReport merges the criteria into the report SQL and writes PDF or
 * Excel output. On the gateway, processRequestInReportGateway and the servlet generateReport
 * overloads rebuild the model and leave the file, or an -empty or -error marker, for the poll. The
 * pending count changes only through reserveReportPending and addReportsPending. Other methods
 * fill temp_record_list, print labels, list items on eBay and mail weekly grid reports.
 */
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
import co.obvanex.model.utils.ExceptionManager;
import com.sun.pdfview.PDFPrintPage;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.SystemOption;
import co.obvanex.ui.backoffice.report.ReportOtherCriteriaPanel;
import com.sun.pdfview.PDFFile;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import javax.net.ssl.HttpsURLConnection;
import javax.print.PrintService;
import javax.swing.JDialog;
import co.obvanex.drivers.PoSCommPort;
import co.obvanex.model.utils.PDFWriterCards;
import co.obvanex.persistence.Cards;
import co.obvanex.persistence.Site;
import co.obvanex.persistence.utils.PersistenceCalendar;
import java.sql.PreparedStatement;
import co.obvanex.model.utils.PDFWriterA4Labels;
import co.obvanex.model.utils.ebay.APIListItems;
import co.obvanex.model.utils.ebay.EbayConstants;
import co.obvanex.model.utils.multichannel.MultiChannelFeedRecord;
import co.obvanex.persistence.A4Labels;
import co.obvanex.ui.backoffice.EbayResultsFrame;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Vector;
import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import co.obvanex.ui.utils.dndtree.DnDTree;
import java.awt.Color;
import java.awt.Font;
import java.sql.Connection;
import java.util.Iterator;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import org.jfree.data.category.DefaultCategoryDataset;
import co.obvanex.model.dndtree.DnDTreeNode;
import co.obvanex.model.dndtree.DnDTreeNodeVisitor;
import co.obvanex.model.dndtree.DnDTreeWalker;
import co.obvanex.persistence.TempRecordList;
import co.obvanex.persistence.VendorArticle;
import java.awt.Component;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import co.obvanex.model.utils.PDFWriter;
import co.obvanex.persistence.Currency;
import co.obvanex.persistence.Reports;
import co.obvanex.persistence.i18n;
import com.lowagie.text.PageSize;
import java.text.SimpleDateFormat;
import co.obvanex.model.website.utils.Logger;
import co.obvanex.persistence.SystemReports;
import java.io.FileOutputStream;
import java.sql.DriverManager;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import co.obvanex.model.utils.ExcelWriter;
import co.obvanex.model.utils.PDFWriterLetterHead;
import co.obvanex.persistence.AbstractPersistenceObject;
import co.obvanex.persistence.Article;
import co.obvanex.persistence.utils.DebugLevel;
import co.obvanex.persistence.utils.DebuggableStatement;
import co.obvanex.persistence.utils.StatementFactory;
import java.sql.Blob;
import java.sql.Types;
import java.util.Calendar;
import javax.swing.JComboBox;
import java.util.GregorianCalendar;

/**
 * Static helpers for laying out report tables and starting report generation. All fields are
 * static, so every caller in the application shares one copy.
 *
 * Static helpers that run reports either through the hosted report gateway or locally, and that
 * print PDFs and product or customer labels.
 *
 * Static helpers that query label or card content, turn each result row into print data, and hand
 * it to a printer thread or a PDF.
 *
 * Utilities for reporting
 *
 * Builds the weekly grid reports as PDFs and emails a selection of them together with an HTML
 * legend table.
 */
public class ReportsHelper {


	public static final boolean USE_REPORT_CRITERIA_CACHE = true;

	public static final String REPORT_GATEWAY_BASE_URL = "https://www.retail-vendor.example/gateway/";
	public static final String REPORT_GATEWAY_DB_URL = "jdbc:firebirdsql:db.retail-vendor.example/3055:C:/home/datastor/web/";
	/**
	 * Holds the same text as the property name passed literally to every firePropertyChange call
	 * on the pending count, so listeners can register with this constant. The old and new values
	 * are the count before and after the change.
	 */
	public static final String PROPERTY_NUM_REPORTS_PENDING = "reportsprending";
	/**
	 * Same text as the literal property name used when a report running on its own thread fails.
	 * The new value is the report name, a colon and the exception message; the old value is an
	 * empty string.
	 */
	public static final String PROPERTY_PENDING_REPORTS_ERROR = "prendingreportserror";

	/**
	 * Same text as the message submitReport throws for an empty result and lets through unchanged,
	 * so callers can compare a caught message against this constant.
	 */
	public static final String REPORT_EMPTY_MESSAGE_STRING = "Empty report generated";
	/**
	 * Same text as the message submitReport throws in place of any other failure inside its query
	 * and output block; the original exception goes only to the error log.
	 */
	public static final String REPORT_EXCEPTION_MESSAGE_STRING = "Exception occured and please check log for more details";

	/**
	 * Number of reports reserved but not yet finished, across the hosted gateway route and the
	 * own-thread route. It is raised in reserveReportPending and lowered in addReportsPending,
	 * both under the ReportsHelper class lock; other code only reads it when firing change events.
	 */
	static public int reportsPending=0;
	/**
	 * Cap checked by reserveReportPending: with 3 reports already pending, a fourth request is
	 * refused with an exception from generateReport.
	 */
	public static final int MAXIMUM_CONCURRENT_PENDING_REPORTS=3;

	/**
	 * When true, submitReport writes both the PDF and the Excel file, whatever output format the
	 * criteria model asks for.
	 */
	public static boolean FORCE_WRITE_FORMAT_BOTH = false;

	/**
	 * Output format codes compared with ReportCriteriaModel.getReportOutputFormat and sent to the
	 * gateway as the report type parameter; PDF is the default in every short generateReport
	 * overload.
	 */
	public static int REPORT_OUTPUT_PDF	= 0;
	public static int REPORT_OUTPUT_EXCEL = 1;
	public static int REPORT_OUTPUT_BOTH = 2;

	/**
	 * When true, submitReport sends each written PDF to printPDF and does not open the file in the
	 * default handler.
	 */
	static public boolean PDFPrint = false;

	/**
	 * Object id used by submitReport to look up [DOCNOTE] notes when the report has no special
	 * value 1; zero means no lookup.
	 */
	public static int transaction_id=0;

	/**
	 * Rows collected for a virtual head office instead of temp_record_list inserts, each as
	 * comma-separated parent id, id, seq and classification. The tree version of
	 * buildTempTableInclusionList clears it first; the table version only appends.
	 */
	public static final ArrayList<String> reportInclusionList = new ArrayList<String>();

	/**
	 * Shared event source for the pending-report count and for pending-report errors. Its source
	 * bean is a plain Object, so listeners learn nothing from the event source.
	 */
	public static PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(new Object());

	/* applies the report specific column renderers and footer averaging to
	 * the table showing the report's result */
	public static void formatReportTable(String reportTitle,
			SelectionTable simpleSelectionTable) {

		// Titles are matched with equals, case and spacing included, so a report whose title
		// differs by one character keeps the table's default renderers and footer. Each block only
		// adds settings, and none of them resets another.
		if(reportTitle.equals("Customer Product List")) {

			// setColumnRenderer takes the column label and a renderer code whose meaning
			// SelectionTable defines; these two price columns get code 1, while most other reports
			// here use 0.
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

			// The MARKUP footer is given a Pair of two Integers rather than a flag; what the pair
			// selects is decided inside SelectionTable.
			simpleSelectionTable.setFooterTotalToAverage("MARKUP", new Pair(new Integer(7),new Integer(2)));
		}

		if(reportTitle.equals("Replenishment Report - Six Months Sales History")) {

			simpleSelectionTable.setColumnRenderer("IN_STOCK", 0);
			simpleSelectionTable.setColumnRenderer("MIN_QTY_PER_PACK", 0);

			simpleSelectionTable.setFooterTotalToAverage("MIN_QTY_PER_PACK", false);
			simpleSelectionTable.setFooterTotalToAverage("SALE_FREQUENCY", false);
			simpleSelectionTable.setFooterTotalToAverage("DAYS_UNTIL_MIN_LEVEL", false);
		}

		// The five weekly sales titles share one layout because generateGridSummaryReport aliases
		// their value columns COL1 to COL9. The percentage columns COL3, COL6 and COL9 therefore
		// get their own footer setting here.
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
			// The total row is switched off for this letter, so only the data rows are shown.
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
			simpleSelectionTable.setColumnRenderer("C10A", 0);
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

		// The title ends in a space and must be matched with it; a report stored without the
		// trailing space gets none of this formatting.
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

			simpleSelectionTable.setFooterTotalToAverage("MARKUP", new Pair(new Integer(4),new Integer(6)));
			simpleSelectionTable.setFooterTotalToAverage("MARGIN", false);
			simpleSelectionTable.setFooterTotalToAverage("NUM_DAYS_IN_STOCK", false);
			simpleSelectionTable.setFooterTotalToAverage("SALE_FREQUENCY", false);
			simpleSelectionTable.setFooterTotalToAverage("GROSS_PROFIT_PER_DAY", false);

		}

		// Both spellings of the supplier league title get the same layout.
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

		// Every money column of the sales orders summary uses renderer code 1, and no footer
		// setting is changed.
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

		if(reportTitle.equals("Average Customer Spend Report - Summary by Category") ||
				reportTitle.equals("Average Customer Spend by Supplier")) {

			// The two yearly averages get Pair arguments, while the 24 monthly columns get the
			// false flag. All names are upper-cased to match the column labels the table holds.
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
	 * Shortest entry point: no root, group, criteria, site or till, totals row on, not opened, PDF
	 * output. It reaches the model-based overload with a fresh ReportCriteriaModel.
	 */
	public static Pair generateReport(Report report, String reportName) throws Exception, SQLException {
		return generateReport(report, reportName, 0, 0, null, null, null, null, null, "", 0, "", false, false, false,
				true, false, REPORT_OUTPUT_PDF);
	}

	/**
	 * Same as the two-argument form, but the caller chooses whether the finished file is opened.
	 */
	public static Pair generateReport(Report report, String reportName, boolean openReport) throws Exception,
			SQLException {
		return generateReport(report, reportName, 0, 0, null, null, null, null, null, "", 0, "", false, false, false,
				true, openReport, REPORT_OUTPUT_PDF);
	}

	/**
	 * Adds an output path. generateGridSummaryReport uses this form and reads element 0 of the
	 * returned Pair as the written file.
	 */
	public static Pair generateReport(Report report, String reportName, boolean openReport,
			String reportPathAndFilename) throws Exception, SQLException {
		return generateReport(report, reportName, 0, 0, null, null, null, null, null, "", 0, "", false, false, false,
				true, openReport, REPORT_OUTPUT_PDF, reportPathAndFilename, null);
	}

	/**
	 * Older form without firstNRows and the skip, open and output flags: it passes firstNRows 0,
	 * skipParams false, openReport true and PDF output.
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
	 * Full argument list without path and website; both are passed on as null.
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
		// A caller-supplied model is changed in place, so after the call it holds every value
		// passed here, including stockMoveId and the other-criteria hashtable. submitReport passes
		// its own model back through here for the totals query, so that model is changed too.
		if(reportCriteriaModel == null) {
			reportCriteriaModel = new ReportCriteriaModel();
		}
		reportCriteriaModel.setOtherCriteriaObject(otherCriteria);
		reportCriteriaModel.setOtherCriteriaHashtable(otherCriteriaHashtable);
		// rootId is stored as text; submitReport later checks it with criteriaNumber before
		// merging it into the SQL at each '@'.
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
		// Always passes canUseOwnThread false, so requests coming through the argument overloads
		// run on the caller's thread unless the hosted route is taken.
		return generateReport(report, reportCriteriaModel, tempRecordsGroupId, totalRow, openReport, website,
				reportPathAndFilename, false);
	}





    /**
     * Chooses one of three routes. With no website and hosted reports enabled, it reserves a
     * pending slot, posts the serialised criteria to the gateway, polls for the result and returns
     * null. Otherwise, with canUseOwnThread false, it runs submitReport now and returns its Pair
     * of output file and rows. With canUseOwnThread true, it reserves a slot, runs submitReport on
     * a new thread and returns null at once.
     */
    public static Pair generateReport(final Report report, final ReportCriteriaModel reportCriteriaModel,
                                      final int tempRecordsGroupId, final boolean totalRow, final boolean openReport, final WebSite website,
                                      final String reportFilePathAndName, final boolean canUseOwnThread)
            throws Exception, SQLException {
        boolean debug = false;
        System.out.println("generateReport 10: " + reportCriteriaModel.isUseHostedReports());

        // website is non-null only on the gateway side, so a gateway run never turns into another
        // hosted request.
        if (website == null && reportCriteriaModel.isUseHostedReports()) {
            String config = null;
            try {
                // Company and till names come from configuration.tex in the working directory. If
                // the file cannot be read, config stays null and getConfigToken receives null.
                config = FileHelper.readFileToString(new File("configuration.tex"));
            } catch (IOException e) {
                e.printStackTrace();
            }
            String companyName = SystemOption.getConfigToken("name=\"Company Unique Name\"", config);
            String tillName = SystemOption.getConfigToken("name=\"Till Unique Name\"", config);

            // holdsSlot records whether this call still owns the slot it reserved; the finally
            // block releases the slot unless ownership has passed to the polling timer.
            boolean holdsSlot = false;
            try {
                if (!reserveReportPending()) {
                    throw new Exception("You can have up to 3 reports pending at one time.\n\n" +
                            "Please wait until pending reports are completed before submitting further reports.\n\n");
                }
                holdsSlot = true;

                String reportExt = ".pdf";
                if (reportCriteriaModel.getReportOutputFormat() == REPORT_OUTPUT_EXCEL) {
                    reportExt = ".xls";
                }
                // The millisecond timestamp makes the file name unique per request: company Main
                // Shop, till Till 1 and PDF output give report-Main-Shop-Till-1-<millis>.pdf. The
                // same name is the key each poll sends and the base of the gateway's -empty and
                // -error marker files.
                final String nowName = new Date().getTime()+"";
                final String reportFileName = "report-" + StringHelper.replace(companyName, " ", "-") + "-"
                        + StringHelper.replace(tillName, " ", "-") + "-" + nowName + reportExt;
                final String reportName = report.getReport();
                // reportName1 is the date heading shown on the empty or error page, or an empty
                // string.
                final String reportName1 = reportCriteriaModel == null ? "" :
                        (reportCriteriaModel.getDateHeading() == null ? "" : reportCriteriaModel.getDateHeading());

                // Encoded once and reused by every poll, so the gateway sees the identical name
                // each time.
                final String encodedReportFileName = URLEncoder.encode(reportFileName, "UTF-8");

                String postParams = "IR_REPORT-API-COMPANYNAME=" + URLEncoder.encode(String.valueOf(companyName), "UTF-8");
                postParams += ("&IR_REPORT-API-TILLNAME=" + URLEncoder.encode(String.valueOf(tillName), "UTF-8"));
                postParams += ("&IR_REPORT-API-REPORTNAME=" + URLEncoder.encode(String.valueOf(reportName), "UTF-8"));
                postParams += ("&IR_REPORT-API-REPORTFILENAME=" + encodedReportFileName);
                postParams += ("&IR_REPORT-API-REPORTTYPE=" + reportCriteriaModel.getReportOutputFormat());
                // The whole criteria model travels as its toString form; the gateway rebuilds it
                // with ReportCriteriaModel.deserialise.
                postParams += ("&IR_REPORT-API-REPORTCRITERIAMODEL=" + URLEncoder.encode(reportCriteriaModel.toString(), "UTF-8"));

                // The request body is also written to reportrequest_send.txt. A reply of exactly
                // OK means the gateway has started the report.
                StringBuffer sb = submitParamsToURL(postParams, "reportrequest_send.txt");

                // Any other reply, or null, leaves holdsSlot true, so the finally block releases
                // the slot and the method returns null without polling.
                if (sb != null && sb.toString().equals("OK")) {
                    // A daemon timer, so pending polls never keep the JVM alive on exit.
                    final Timer timer = new Timer(true);
                    TimerTask tt = new TimerTask() {
                        public int counter = 0;

                        // Cancels this task and its timer. Each request has its own timer, so no
                        // other request's polling stops.
                        void cancelTimer() {
                            this.cancel(); // Canceling the timer task
                            if(timer!=null){ timer.cancel(); } // Stoping the timer
                        }
                        public void run() {
                            counter++;
                            // The 241st run gives up: 240 polls at 15 seconds after a 5-second
                            // delay come to about an hour. The slot is released and the change
                            // announced with the count before and after.
                            if (counter > 240) {
                                cancelTimer();
                                int pending = addReportsPending(-1);
                                propertyChangeSupport.firePropertyChange("reportsprending", pending + 1, pending);
                                return;
                            }
                            // A poll sends only the file name and no report type, which
                            // processRequestInReportGateway treats as a status query.
                            String postParams = "IR_REPORT-API-REPORTFILENAME=" + encodedReportFileName;
                            StringBuffer sb = null;
                            try {
                                // A failed poll leaves sb null, which counts as not finished, so a
                                // network error only costs one 15-second tick.
                                sb = ReportsHelper.submitParamsToURL(postParams, null);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }

                            try {
                                // Any reply not starting with NOREPORTOUTPUT ends polling. The
                                // slot is released before the result page is opened, so a failure
                                // to open the page does not keep the slot.
                                if (sb != null && !sb.toString().startsWith("NOREPORTOUTPUT")) {
                                    cancelTimer();
                                    int pending = addReportsPending(-1);
                                    propertyChangeSupport.firePropertyChange("reportsprending", pending + 1, pending);

                                    if (sb.toString().startsWith("REPORTERROR")) {
                                        // substring(12) drops the 12-character prefix REPORTERROR:
                                        // that the gateway writes before the message.
                                        String errorString = sb.toString().substring(12);
                                        String launchURL = "https://www.posvendor.example/reportgateway/emptyreport.jsp?rep=" + reportName + " " + reportName1 + "&err=" + errorString;
                                        // opens the URL in the default browser
                                        FileHelper.openWithDefaultHandler(launchURL);
                                    } else if (sb.toString().startsWith("REPORTEMPTY")) {
                                        String launchURL = "https://www.posvendor.example/reportgateway/emptyreport.jsp?rep=" + reportName + " " + reportName1;
                                        FileHelper.openWithDefaultHandler(launchURL);
                                    } else if (sb.toString().equals("REPORTREADY")) {
                                        String launchURL = "https://www.posvendor.example/reportgateway/reports/" + reportFileName;
                                        FileHelper.openWithDefaultHandler(launchURL);
                                    }
                                }
                            } catch (IOException e) {
                                ExceptionManager.handleException(null, e);
                            }
                        }
                    };

                    // First poll after 5 seconds, then every 15 seconds until the result arrives
                    // or the limit is reached.
                    timer.schedule(tt, 5*1000, 15*1000);

                    // The reserved slot is kept only once the gateway has accepted the request and
                    // polling is scheduled. Any other reply releases it and returns null.
                    holdsSlot = false;
                    // Announces the slot taken by reserveReportPending, with the count minus one
                    // as the old value and the count as the new value.
                    propertyChangeSupport.firePropertyChange("reportsprending", reportsPending - 1, reportsPending);
                }
            } catch (MalformedURLException ex) {
                throw ex;
            } catch (NoRouteToHostException nrth) {
                throw nrth;
            } catch (Exception ex) {
                ex.printStackTrace();
                throw ex;
            } finally {
                if (holdsSlot) {
                    addReportsPending(-1);
                }
            }
            return null;
        } else {
            System.out.println("canUseOwnThread: " + canUseOwnThread);
            // The synchronous route uses the caller's connection and takes no pending slot.
            if (!canUseOwnThread) {
                return submitReport(report, reportCriteriaModel,
                        tempRecordsGroupId, totalRow, openReport, website, reportFilePathAndName,
                        false, false);
            } else {
                // The slot is taken before the thread starts, so three queued requests already
                // block a fourth even if none of their threads has run yet.
                if (!reserveReportPending()) {
                    throw new Exception("You can only have 3 reports pending at one time.\n\n" +
                            "Please wait until pending reports are completed before submitting further reports.\n\n");
                } else {
                    Thread thread = new Thread(new Runnable() {
                        public void run() {
                            try {
                                // The count was raised before the thread started. The finally
                                // block lowers it whether submitReport returns or throws.
                                propertyChangeSupport.firePropertyChange("reportsprending", reportsPending - 1, reportsPending);

                                // run the report
                                submitReport(report, reportCriteriaModel,
                                        tempRecordsGroupId, totalRow, openReport, website, reportFilePathAndName,
                                        false, true);
                            } catch (Exception ee) {
                                // The error event carries the report name and message, and the
                                // exception is also printed and logged. It never reaches the
                                // caller, which has already returned null.
                                propertyChangeSupport.firePropertyChange("prendingreportserror", "", report.getReport() + ": " + ee.getMessage());
                                ee.printStackTrace();
                                ExceptionManager.writeToErrorLog(ee);
                            } finally {
                                // Runs after success or failure, so each started thread releases
                                // exactly the slot reserved for it.
                                int pending = addReportsPending(-1);
                                propertyChangeSupport.firePropertyChange("reportsprending", pending + 1, pending);
                            }
                        }
                    });
                    thread.start();
                }
            }
        }

        return null;
    }

    /**
     * Check and increment happen under one lock, so two callers cannot both take the third slot:
     * with reportsPending at 2, one caller gets true and raises it to 3, and the other then sees 3
     * and gets false.
     */
    private static boolean reserveReportPending() {
        synchronized (ReportsHelper.class) {
            if (reportsPending >= MAXIMUM_CONCURRENT_PENDING_REPORTS)
                return false;
            reportsPending++;
            return true;
        }
    }

    /**
     * Adds delta under the same lock and returns the new count. Callers use it as the new value of
     * the change event and count plus one as the old value.
     */
    private static int addReportsPending(int delta) {
        synchronized (ReportsHelper.class) {
            reportsPending += delta;
            return reportsPending;
        }
    }

    // collects the [DOCNOTE] activity descriptions attached to the given object
    private static String getSpecialInstructionNotes(Statement stmt, int rootId) throws SQLException {
        // Joins activity to its classification for the given object id, restricted to two fixed
        // domain ids and to the code [DOCNOTE].
        String sql = "select a.description from activity a,activity_clsfn ac\n"
                + " where a.activity_id=ac.activity_id\n"
                + "   and ac.object_id="+rootId+"\n"
                + "   and ac."+"activity_type_domain_id"+"="+1600+"\n"
                + "   and ac."+"activity_clsfn_domain_id"+"="+1702+"\n"
                + "   and a."+"code"+"='[DOCNOTE]'";

        System.out.println("getSpecialInstructionNotes: sql: "+sql);
        ResultSet rs = stmt.executeQuery(sql);
        // Each description is followed by a newline and five spaces, so notes A and B give "A\n
        // B\n     ". No match gives an empty string, which submitReport treats as no notes.
        String resultString = "";
        while (rs.next()) {
            resultString += rs.getString(1) + "\n     ";
        }
        return resultString;
    }

    /**
     * Prints a PDF file page by page through the default Java print job. If there is no job, or
     * reading or printing fails, the file is opened in its default handler instead.
     */
    private static void printPDF(File f) {
        try {
            // Access file contents
            FileInputStream fis = new FileInputStream(f);
            // available() is taken as the file length, so the whole file is read into one array
            // for PDFFile, which parses from a ByteBuffer.
            byte[] pdfContent = new byte[fis.available()];
            fis.read(pdfContent, 0, fis.available());
            fis.close();

            // Parse PDF
            ByteBuffer bb = ByteBuffer.wrap(pdfContent);
            PDFFile pdfFile = new PDFFile(bb);

            PDFPrintPage pages = new PDFPrintPage(pdfFile);
            // Print to printer
            PrinterJob pj = PrinterJob.getPrinterJob();
            if (pj != null) {
                PageFormat pf = new PageFormat();
                Paper paper = new Paper();
                // Paper units are 1/72 inch, so 594 by 841 is about 8.25 by 11.7 inches. The
                // imageable area starts 10 and 15 units in but keeps the full width and height.
                paper.setSize(594, 841);
                paper.setImageableArea(10, 15, 594, 841);
                pf.setPaper(paper);
                pj.setJobName("PDF Report Print");
                Book book = new Book();
                // One Book entry covers every page of the PDF with the same page format.
                book.append(pages, pf, pdfFile.getNumPages());
                pj.setPageable(book);
                pj.print();
            } else {
                // With no printer job, the file is opened in its default viewer instead.
                // IO and printer failures below fall back the same way.
                FileHelper.openWithDefaultHandler(f.getAbsoluteFile() + "");
            }
        } catch (IOException ie) {
            try {
                FileHelper.openWithDefaultHandler(f.getAbsoluteFile() + "");
            } catch (Exception ee) {
                ee.printStackTrace();
            }
            ie.printStackTrace();
        } catch (PrinterException e) {
            try {
                FileHelper.openWithDefaultHandler(f.getAbsoluteFile() + "");
            } catch (Exception ee) {
                ee.printStackTrace();
            }
            e.printStackTrace();
        }
    }

    /**
     * Posts a form body to the gateway's submit page over HTTPS; used both for the first request
     * and for each status poll.
     */
    public static StringBuffer submitParamsToURL(String postParams, String logFileName) throws Exception {
        return submitParamsToURL("https://www.posvendor.example/reportgateway/", postParams, "application/x-www-form-urlencoded", logFileName, "submitreport.jsp", true);
    }

    /**
     * Sends postParams in one POST and returns the whole reply with every newline removed, so a
     * reply of "OK\n" compares equal to "OK". The connection is disconnected in finally whether
     * the call succeeds or throws.
     */
    public static StringBuffer submitParamsToURL(String httpsUrl, String postParams, String contentType, String logFileName, String jspPageName, boolean isSecure) throws Exception {
        StringBuffer sb = new StringBuffer();
        HttpURLConnection connection = null;
        try {
            if (isSecure) {
                connection = getHTTPSConnection(httpsUrl, jspPageName);
            } else {
                connection = HTMLHelper.getHTTPConnection(httpsUrl + jspPageName, false, false);
            }
            connection.setRequestProperty("Content-Type", contentType);
            // Content-Length is the character count of postParams. The parameters built in this
            // class are URL-encoded ASCII, for which characters and bytes match.
            connection.setRequestProperty("Content-Length", "" + postParams.length());

            // With a log file name, the request body is first written to that file, replacing any
            // previous copy.
            if (logFileName != null) {
                File inputFile = new File(logFileName);
                if (inputFile.exists()) {
                    inputFile.delete();
                }
                inputFile.createNewFile();
                FileWriter fileout = new FileWriter(inputFile);
                fileout.write(postParams);
                fileout.close();
            }

            OutputStream output = connection.getOutputStream();

            PrintStream pout = new PrintStream(output);
            pout.print(postParams);
            pout.close();

            InputStream input = connection.getInputStream();

            BufferedInputStream bufIn = new BufferedInputStream(input);

            // Reads one byte at a time and casts it to char, so the reply is taken as single-byte
            // text; carriage returns are kept.
            while (true) {
                int data = bufIn.read();
                if (data == -1) {
                    break;
                }
                char c = (char) data;
                if (c != '\n') {
                    sb.append(c);
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
        }
        return sb;
    }

    /**
     * Opens the POST connection with a one-minute connect limit and a 30-minute read limit, so a
     * report request may wait up to half an hour for its answer.
     */
    private static HttpsURLConnection getHTTPSConnection(String baseURL, String pageName) throws MalformedURLException, IOException, ProtocolException {
        URL websiteURL = new URL(baseURL + pageName);

        HttpsURLConnection connection = (HttpsURLConnection) websiteURL.openConnection();

        //allow both input and output, the last is very important since
        //an HTTP POST is done
        connection.setDoInput(true);
        connection.setDoOutput(true);

        // disable caching so a fresh response is always fetched
        connection.setUseCaches(false);

        //an HTTP POST is a POST
        connection.setRequestMethod("POST");

        int ONE_MINUTE = 60000;
        connection.setConnectTimeout(ONE_MINUTE);
        connection.setReadTimeout(30 * ONE_MINUTE);

        return connection;
    }



    /**
     * Product-label entry without a print service; passes a null service and isExpectedPackQty
     * false to the full form.
     */
    public static ArrayList generateProductLabels(JDialog parentWindow, PersistenceManager pm, String labelFormatName, ArrayList rows, int numLabelsToPrint, int startFrom,
                                                   int tempRecordsGroupId, Timestamp dateFrom, Timestamp dateTo,
                                                   ReportOtherCriteriaPanel otherCriteriaPanel, Hashtable otherCriteriaHashtable,
                                                   boolean singleOnly, boolean currentStockQty, boolean goodsInQtySinceLastPrint, boolean goodsInQty, int fixedQty,
                                                   int poTransactionId, boolean copyContentToClipboard, int topMargin, int leftMargin, int density) throws Exception, SQLException {
        return generateProductLabels(parentWindow, pm, labelFormatName, rows, numLabelsToPrint, startFrom,
                tempRecordsGroupId, dateFrom, dateTo,
                otherCriteriaPanel, otherCriteriaHashtable,
                singleOnly, currentStockQty, goodsInQtySinceLastPrint, goodsInQty, fixedQty,
                poTransactionId, copyContentToClipboard, topMargin, leftMargin, density,
                null, false);
    }

    /**
     * Product-label entry with a print service; calls generateLabels with productLabel true.
     */
    public static ArrayList generateProductLabels(JDialog parentWindow, PersistenceManager pm, String labelFormatName, ArrayList rows, int numLabelsToPrint, int startFrom,
                                                  int tempRecordsGroupId, Timestamp dateFrom, Timestamp dateTo,
                                                  ReportOtherCriteriaPanel otherCriteriaPanel, Hashtable otherCriteriaHashtable,
                                                  boolean singleOnly, boolean currentStockQty, boolean goodsInQtySinceLastPrint, boolean goodsInQty, int fixedQty,
                                                  int poTransactionId, boolean copyContentToClipboard, int topMargin, int leftMargin, int density,
                                                  PrintService printService, boolean isExpectedPackQty) throws Exception, SQLException {
        return generateLabels(parentWindow, pm, true, labelFormatName, rows, numLabelsToPrint, startFrom,
                tempRecordsGroupId, dateFrom, dateTo,
                otherCriteriaPanel, otherCriteriaHashtable,
                singleOnly, currentStockQty, goodsInQtySinceLastPrint, goodsInQty, fixedQty,
                poTransactionId, copyContentToClipboard, topMargin, leftMargin, density,
                printService, isExpectedPackQty);
    }

    /**
     * Customer-label entry without a print service.
     */
    public static ArrayList generateCustomerLabels(JDialog parentWindow, PersistenceManager pm, String labelFormatName, ArrayList rows, int numLabelsToPrint, int startFrom,
                                                   int tempRecordsGroupId, Timestamp dateFrom, Timestamp dateTo,
                                                   ReportOtherCriteriaPanel otherCriteriaPanel, Hashtable otherCriteriaHashtable,
                                                   boolean singleOnly, boolean currentStockQty, boolean goodsInQtySinceLastPrint, boolean goodsInQty, int fixedQty,
                                                   boolean copyContentToClipboard, int topMargin, int leftMargin, int density) throws Exception, SQLException {
        return generateCustomerLabels(parentWindow, pm, labelFormatName, rows, numLabelsToPrint, startFrom,
                tempRecordsGroupId, dateFrom, dateTo,
                otherCriteriaPanel, otherCriteriaHashtable,
                singleOnly, currentStockQty, goodsInQtySinceLastPrint, goodsInQty, fixedQty,
                copyContentToClipboard, topMargin, leftMargin, density, null);
    }

    /**
     * Customer-label entry: calls generateLabels with productLabel false, no purchase order and
     * isExpectedPackQty false.
     */
    public static ArrayList generateCustomerLabels(JDialog parentWindow, PersistenceManager pm, String labelFormatName, ArrayList rows, int numLabelsToPrint, int startFrom,
                                                   int tempRecordsGroupId, Timestamp dateFrom, Timestamp dateTo,
                                                   ReportOtherCriteriaPanel otherCriteriaPanel, Hashtable otherCriteriaHashtable,
                                                   boolean singleOnly, boolean currentStockQty, boolean goodsInQtySinceLastPrint, boolean goodsInQty, int fixedQty,
                                                   boolean copyContentToClipboard, int topMargin, int leftMargin, int density, PrintService printService) throws Exception, SQLException {
        return generateLabels(parentWindow, pm, false, labelFormatName, rows, numLabelsToPrint, startFrom,
                tempRecordsGroupId, dateFrom, dateTo,
                otherCriteriaPanel, otherCriteriaHashtable,
                singleOnly, currentStockQty, goodsInQtySinceLastPrint, goodsInQty, fixedQty,
                0, copyContentToClipboard, topMargin, leftMargin, density,
                printService, false);
    }

 // NO_UCD

    public static java.util.ArrayList generateLabels(JDialog parentWindow, PersistenceManager pm, boolean productLabel, String labelFormatName, java.util.ArrayList rows, int numLabelsToPrint, int startFrom, int tempRecordsGroupId, java.sql.Timestamp dateFrom, java.sql.Timestamp dateTo, ReportOtherCriteriaPanel otherCriteriaPanel, java.util.Hashtable otherCriteriaHashtable, boolean singleOnly, boolean currentStockQty, boolean goodsInQtySinceLastPrint, boolean goodsInQty, int fixedQty, int poTransactionId, boolean copyContentToClipboard, int topMargin, int leftMargin, int density, javax.print.PrintService printService, boolean isExpectedPackQty) throws Exception, java.sql.SQLException {
        // When rows is null, reads label rows for the temporary record group from
        // sp_label_content_product and fills rows and numLabelsToPrint; rows and a count passed in
        // are used as they are. Non-empty rows go to a printer thread, and empty rows give a
        // message instead. The rows list is returned in both cases.
        boolean hasData = false;
        co.obvanex.drivers.PoSCommPort washPrinterPort = new co.obvanex.drivers.PoSCommPort(pm, "label");
        washPrinterPort.close();

        if (rows == null) {

            rows = new java.util.ArrayList();
            String sql = "";
            // so that we can work out if price is including tax

            String configString = new String(FileHelper.readSmallFile(new java.io.File("configuration.tex")));
            // The configuration file decides whether stored prices are net of VAT, which changes
            // how the price columns are selected below.
            boolean isExVat = co.obvanex.persistence.SystemOption.isShowPricesNetOfVat(configString);
            // The site is the one configured for this till, not the persistence manager's current
            // site.
            int siteId = co.obvanex.persistence.Site.getSiteForTill(pm.getConnection(), co.obvanex.persistence.SystemOption.getConfigToken("name=\"Till Unique Name\"", configString));
            if (productLabel) {
                // The stock_quantity > 0 filter applies only to a normal stock-movement run:
                // single labels, fixed quantities and purchase-order runs print items even with no
                // stock.
                boolean additionalWhereClause = !singleOnly && fixedQty <= 0;
		if (poTransactionId > 0)
		    additionalWhereClause = false;
                // The condition reduces to singleOnly with fixedQty 0. A single-label request then
                // prints one label per item, and the literal 1 goes into the quantity column.
                if ((singleOnly || currentStockQty || fixedQty > 0) && fixedQty == 0 && singleOnly)
                    fixedQty = 1; 			
                sql = "select lcp.short_description,   lcp.vendor_article_code, ";
                // Net-of-VAT prices are turned into gross here: price 10 at 20% gives column 3 =
                // 12, column 4 = 10 and column 5 = 2. Otherwise the stored gross, net and VAT
                // columns are read as they are.
                if (isExVat)
                    sql += "  lcp.price + (lcp.price * lcp.vat_percentage / 100),   lcp.price,    (lcp.price * lcp.vat_percentage / 100),  ";
                else
                    sql += "  lcp.price,   lcp.net_price,    lcp.vat_amount,  ";
                    
                // Column 16 is either the fixed quantity as a literal or the stock quantity;
                // columns 17 and 18 are the vendor article id and the pack size used for
                // purchase-order quantities.
                sql += "  lcp.vat_percentage,   lcp.rrp,   lcp.option_first, lcp.option_second, lcp.option_third,   lcp.manufacturer_code,   lcp.bin_loc_code,   lcp.reorder_code,   lcp.brand_name,   lcp.supplier_code,   " +
                            (fixedQty > 0 ? ("" + fixedQty) : "lcp.stock_quantity") + ", " +
                            "  lcp.vendor_article_id," +
                "  lcp.min_qty_per_pack ";
                co.obvanex.model.utils.ExceptionManager.writeToErrorLog(sql);
                System.out.println("poTransactionId: " + poTransactionId);
                // Only the stock-movement case passes two date placeholders to the procedure;
                // every other case passes nulls, so its query has no parameters.
                if (!singleOnly && !currentStockQty && fixedQty <= 0 && poTransactionId <= 0)
                    sql += "from sp_label_content_product(" + tempRecordsGroupId + "," + siteId + ", ?, ?) lcp ";
                else
                    sql += "from sp_label_content_product(" + tempRecordsGroupId + "," + siteId + ", null, null) lcp ";
                if (additionalWhereClause)
                    sql += " where lcp.stock_quantity > 0 ";
            }			
            System.out.println("" + sql);
            java.sql.PreparedStatement ps = null;
            java.sql.Statement stmt = null;
            java.sql.ResultSet rs = null;
            java.io.FileWriter performantRecoveryFileWriter = null;
            try {
                // A placeholder marks the stock-movement query, which binds the date range.
                if (sql.indexOf("?") > -1) {
                    if (goodsInQtySinceLastPrint) {
                        // For goods in since the last print, the range runs from the stored
                        // LastLabelPrintRun time to now; a missing or unparsable value starts the
                        // range at time 0.
                        Object lastPrintRunObj = pm.getSystemPreferences().getValue("LastLabelPrintRun");
                        long lastPrintRun = 0l;
                        try {
                            lastPrintRun = Long.parseLong("" + lastPrintRunObj);
                            dateFrom = new java.sql.Timestamp(lastPrintRun);
                            dateTo = new java.sql.Timestamp(new co.obvanex.persistence.utils.PersistenceCalendar().getTimeInMillis());
                        } catch (NumberFormatException nfe) {
                            dateFrom = new java.sql.Timestamp(0l);
                            dateTo = new java.sql.Timestamp(new co.obvanex.persistence.utils.PersistenceCalendar().getTimeInMillis());
                        }
                    }
                    ps = pm.getConnection().prepareStatement(sql);
                    int numQuestMarks = co.obvanex.model.utils.helpers.StringHelper.countOccurences("?", sql);
                    // Placeholders are bound in from/to pairs, with i advancing twice each pass:
                    // with two marks, 1 gets dateFrom and 2 gets dateTo. Timestamps keep the time
                    // of day in the since-last-print case; otherwise the values are cut to
                    // java.sql.Date.
                    for (int i = 0; i < numQuestMarks; ++i) {
                        if (goodsInQtySinceLastPrint) {
                            ps.setTimestamp(i + 1, dateFrom);
                            ++i;
                            ps.setTimestamp(i + 1, dateTo);
                        } else {
                            ps.setDate(i + 1, new java.sql.Date(dateFrom.getTime()));
                            ++i;
                            ps.setDate(i + 1, new java.sql.Date(dateTo.getTime()));
                        }
                    }

                    rs = ps.executeQuery();
                } else {
                    stmt = pm.getConnection().createStatement();
                    rs = stmt.executeQuery(sql);
                }

                // The error-line preference is cleared for this run. The recovery file starts with
                // dateTo in milliseconds, or a blank line, then gets one tab-separated line per
                // accepted row. createNewFile leaves an existing file in place, and FileWriter
                // then overwrites it.
                pm.getSystemPreferences().setValue("LastLabelPrintRunErrorLine", "");
                java.io.File performantRecoveryFile = new java.io.File("labelPrintRecovery.tmp");
                performantRecoveryFile.createNewFile();
                performantRecoveryFileWriter = new java.io.FileWriter(performantRecoveryFile);
                if (dateTo != null)
                    performantRecoveryFileWriter.write("" + dateTo.getTime() + '\r' + '\n');
                else
                    performantRecoveryFileWriter.write("\r\n");
                // The count is rebuilt from the rows read, replacing the caller's value.
                numLabelsToPrint = 0;
                while (rs.next()) {
                    hasData = true;
                    // Rows with no description, code or net price, or with a price of 0, are
                    // skipped. They still set hasData, which selects the longer nothing-to-print
                    // message.
                    if (rs.getObject(1) != null && rs.getObject(2) != null && rs.getObject(3) != null && rs.getFloat(3) != 0 && rs.getObject(4) != null) {
                        java.util.Hashtable<String, Object> row = new java.util.Hashtable<String, Object>();
                        row.put("DESCRIPTION", rs.getObject(1)); //$NON-NLS-1$
                        row.put("CODE", rs.getObject(2)); //$NON-NLS-1$
                        row.put("PRICE", rs.getObject(3)); //$NON-NLS-1$ // either gross or net, depending on your choice (see config file)
                        row.put("PRICE_NET", rs.getObject(4) == null ? "" : "" + rs.getObject(4)); //$NON-NLS-1$ // price net of vat
                        row.put("PRICE_VAT", rs.getObject(5) == null ? "" : "" + rs.getObject(5)); //$NON-NLS-1$ // price of the vat as a value
                        row.put("VAT_PERC", rs.getObject(6) == null ? "" : "" + rs.getObject(6)); //$NON-NLS-1$ // vat as a perc.
                        row.put("RRP", rs.getObject(7) == null ? "" : "" + rs.getObject(7)); //$NON-NLS-1$ 
                        row.put("OPTION1", rs.getObject(8) == null ? "" : "" + rs.getObject(8)); //$NON-NLS-1$ 
                        row.put("OPTION2", rs.getObject(9) == null ? "" : "" + rs.getObject(9)); //$NON-NLS-1$ 
                        row.put("OPTION3", rs.getObject(10) == null ? "" : "" + rs.getObject(10)); //$NON-NLS-1$ 
                        row.put("MANUFACTCODE", rs.getObject(11) == null ? "" : "" + rs.getObject(11)); //$NON-NLS-1$ 
                        row.put("BINLOC", rs.getObject(12) == null ? "" : "" + rs.getObject(12)); //$NON-NLS-1$ 
                        row.put("REORDERCODE", rs.getObject(13) == null ? "" : "" + rs.getObject(13)); //$NON-NLS-1$ 
                        row.put("BRAND", rs.getObject(14) == null ? "" : "" + rs.getObject(14)); //$NON-NLS-1$ 
                        row.put("SUPPLIERCODE", rs.getObject(15) == null ? "" : "" + rs.getObject(15)); //$NON-NLS-1$ 
                        // The quantity column; for a purchase-order run it is replaced below by
                        // the quantity still due in.
                        Object qtyObject = rs.getObject(16);
			int vendorArticleId = rs.getInt(17);
			row.put("SUPPLIERPACKQTY", rs.getObject(18) == null ? "" : "" + rs.getObject(18)); //$NON-NLS-1$ 
			// Purchase-order runs print the outstanding due-in quantity. With isExpectedPackQty
			// and a pack size above 0, it counts whole packs rounded up: 25 due in packs of 12
			// gives 25/12 = 2.08 with remainder 1, so 3 labels. A failed due-in lookup is printed
			// and leaves 0.
			if (poTransactionId > 0 && vendorArticleId > 0) {
		            int outstandingQty  = 0;
                            float minQtyPerPack = rs.getFloat(18);
                            float packSizeQty = 0.f;
                                try {
				    outstandingQty = pm.getVendorArticleSite().getQtyDueIn(pm.getStockMoveSiteId(), poTransactionId, vendorArticleId);
                                    if (isExpectedPackQty && minQtyPerPack > 0) {
					    packSizeQty = outstandingQty / minQtyPerPack;
                                            if (outstandingQty % minQtyPerPack > 0) {
                                                outstandingQty = (int)packSizeQty + 1;
					    } else {
                                                outstandingQty = (int)packSizeQty;
					    }
                                    }
				} catch (java.sql.SQLException e) {
		            	    e.printStackTrace();
				}
			    qtyObject = new Integer(outstandingQty);
                        }
                        row.put("NUM_LABELS", qtyObject); //$NON-NLS-1$ 
                        
			// The recovery line has 16 fields: result columns 1 to 15, then the label count, which
			// may be the due-in quantity rather than column 16.
			String outString = "" + rs.getObject(1);
                       for (int i = 2; i < 17; ++i) {
                            if (i < 16) {
                                outString += "\t" + rs.getObject(i);
                            } else {
                                outString += "\t" + qtyObject;
                            }
                        }
                        System.out.println(outString + '\r' + '\n');
			performantRecoveryFileWriter.write(outString + '\r' + '\n');
                        // qtyObject must be a Number here; its value adds to numLabelsToPrint,
                        // which the print thread receives.
                        int numLabels = ((Number) qtyObject).intValue();
                        numLabelsToPrint += numLabels;
                        rows.add(row);
                    }
                }
            } finally {
                // The result set is left to close with its statement; the recovery writer is
                // closed even when reading fails.
                if (ps != null)
                    ps.close();
                if (stmt != null)
                    stmt.close();
                if (performantRecoveryFileWriter != null)
                    performantRecoveryFileWriter.close();
            }
        }

        if (rows.size() > 0) {
	    Thread t = null;
            // A configuration flag selects the Windows printer thread, which also receives the
            // print service; otherwise the label printer thread is used.
            if (pm.getSystemOption().getValueBoolean("[ConfigurationOptions, LabelPrinterSettings, UseWindowsPrinter]")) {
                t = new PrintLabelWindowsPrinterThread(parentWindow, pm, productLabel, labelFormatName, rows, numLabelsToPrint, startFrom, dateTo, topMargin, leftMargin, density, printService);
            } else {
                t = new PrintLabelThread(parentWindow, pm, productLabel, labelFormatName, rows, numLabelsToPrint, startFrom, dateTo, topMargin, leftMargin, density);
            }
            // Product labels print on a new thread, so the caller returns at once; customer labels
            // call run() and print on the calling thread before returning.
            if (productLabel)
                t.start();
	    else
                t.run();
        } else {
            // With nothing to print, the error-line preference is set to -1 and the recovery file
            // is deleted, so no recovery data is left from this run.
            pm.getSystemPreferences().setValue("LastLabelPrintRunErrorLine", "-1");
            (new java.io.File("labelPrintRecovery.tmp")).delete();
            if (hasData)
                co.obvanex.model.utils.ExceptionManager.handleMessageOnlyException(parentWindow, new Exception("Nothing to print. \nPlease check the products' description, article code are not blank and price is not 0."));
            else
                co.obvanex.model.utils.ExceptionManager.handleMessageOnlyException(parentWindow, new Exception("Nothing to print."));
        }
        return rows;
    }

    /**
     * Reads card rows from the SQL that Cards.getCardSQL builds for the format, or uses the rows
     * given, then writes them to a PDF with PDFWriterCards and opens it. Column 1 of each result
     * row is the card count, and rows without a count above 0 are dropped. A null SQL or no rows
     * gives a nothing-to-print message.
     */
    public static java.util.ArrayList generateCards(JDialog parentWindow, PersistenceManager pm, String cardFormatName, String fontName, int fontSize, int cardsAcross, int rowsDown, int numRowsHeader, int numRowsFooter, java.util.ArrayList rows, int numCardsToPrint, int startFrom, int tempRecordsGroupId, java.sql.Timestamp dateFrom, java.sql.Timestamp dateTo, ReportOtherCriteriaPanel otherCriteriaPanel, java.util.Hashtable otherCriteriaHashtable, boolean singleOnly, boolean currentStockQty, boolean goodsInQtySinceLastPrint, boolean goodsInQty, int fixedQty, boolean copyContentToClipboard) throws Exception, java.sql.SQLException {
        // Rows passed in skip the query and are printed with the caller's card count.
        if (rows == null) {
            rows = new java.util.ArrayList();
            // Only a run without single, current-stock or fixed quantity uses the stock-movement
            // query, which carries the date placeholders.
            boolean isStockMovementSQLType = !singleOnly && !currentStockQty && fixedQty <= 0;
            // A single-card request with no fixed quantity becomes a fixed quantity of 1.
            if (fixedQty == 0 && singleOnly)
                fixedQty = 1; 
            String sql = co.obvanex.persistence.Cards.getCardSQL(cardFormatName, isStockMovementSQLType, fixedQty, pm.getSiteId(), tempRecordsGroupId, pm.getCurrency().getDefaultCurrencySymbol());
            if (sql != null) {

            java.sql.PreparedStatement ps = null;
            java.sql.Statement stmt = null;
            java.sql.ResultSet rs = null;
            try {
                if (sql.indexOf("?") > -1) {
                    // Since-last-print runs read LastCardPrintRun, kept apart from the label
                    // preference; a missing or bad value starts the range at time 0.
                    if (goodsInQtySinceLastPrint) {
                        Object lastPrintRunObj = pm.getSystemPreferences().getValue("LastCardPrintRun");
                        long lastPrintRun = 0l;
                        try {
                            lastPrintRun = Long.parseLong("" + lastPrintRunObj);
                            dateFrom = new java.sql.Timestamp(lastPrintRun);
                            dateTo = new java.sql.Timestamp(new co.obvanex.persistence.utils.PersistenceCalendar().getTimeInMillis());
                        } catch (NumberFormatException nfe) {
                            dateFrom = new java.sql.Timestamp(0l);
                            dateTo = new java.sql.Timestamp(new co.obvanex.persistence.utils.PersistenceCalendar().getTimeInMillis());
                        }
                    }
                    ps = pm.getConnection().prepareStatement(sql);
                    int numQuestMarks = co.obvanex.model.utils.helpers.StringHelper.countOccurences("?", sql);
                    // Bound in from/to pairs as in the label queries: Timestamps for the
                    // since-last-print case, java.sql.Date otherwise.
                    for (int i = 0; i < numQuestMarks; ++i) {
                        if (goodsInQtySinceLastPrint) {
                            ps.setTimestamp(i + 1, dateFrom);
                            ++i;
                            ps.setTimestamp(i + 1, dateTo);
                        } else {
                            ps.setDate(i + 1, new java.sql.Date(dateFrom.getTime()));
                            ++i;
                            ps.setDate(i + 1, new java.sql.Date(dateTo.getTime()));
                        }
                    }

                    rs = ps.executeQuery();
                } else {
                    stmt = pm.getConnection().createStatement();
                    rs = stmt.executeQuery(sql);
                }
                // The card count is rebuilt from the rows read, replacing the caller's value.
                numCardsToPrint = 0;
                boolean firstRow = true;
                java.util.ArrayList row = null;
                int colCount = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    int numCards = 0;
                    try {
                        // The count is parsed as a float and truncated, so "2.0" and "2.9" both
                        // give 2. A non-numeric or null value leaves 0, and the row is skipped.
                        numCards = (int) Float.parseFloat("" + rs.getObject(1));
                    } catch (NumberFormatException e) {}
                    if (numCards > 0) {
                        numCardsToPrint += numCards;
                        row = new java.util.ArrayList();

                        // The whole row is kept, count column included, in the form PDFWriterCards
                        // receives it.
                        for (int col = 0; col < colCount; ++col)
                            row.add(rs.getObject(col + 1));
                        rows.add(row);
                    }
                }
            } finally {
                if (ps != null)
                    ps.close();
                if (stmt != null)
                    stmt.close();
            }
            }
        }
        if (rows.size() > 0) {
            PDFWriterCards pdfWriterCards = new PDFWriterCards();
            java.io.File pdfFile = pdfWriterCards.writePDF(rows, copyContentToClipboard, cardFormatName, numCardsToPrint, cardsAcross, rowsDown, numRowsHeader, numRowsFooter, fontName, fontSize);
            // A null file from the writer becomes an exception, so the caller never gets rows
            // without a written file.
            if (pdfFile == null)
                throw new Exception("Cannot write report file.");
            // Hands the PDF to the default file handler.
            FileHelper.openWithDefaultHandler(pdfFile.getAbsoluteFile() + "");
        } else {
            co.obvanex.model.utils.ExceptionManager.handleMessageOnlyException(parentWindow, new Exception("Nothing to print."));
        }
        return rows;
    }

	/**
	 * Builds sheet-label rows and writes them with PDFWriterA4Labels. Each kept row starts with
	 * the label count, followed by result columns 3 onward. Column 1 is the vendor article id, and
	 * column 2 is the count for runs that are not purchase-order runs. The column set depends on
	 * two display options and on purchase-order pack mode.
	 */
	public static ArrayList generateA4Labels(
			javax.swing.JDialog parentWindow, PersistenceManager pm,
			String labelFormatName, String fontName, int fontSize,
			int labelsAcross, int labelsDown, int topMargin, int sideMargins,
			int skipNLabels, ArrayList rows, int numLabelsToPrint, int startFrom,
			int tempRecordsGroupId, java.sql.Timestamp dateFrom,
			java.sql.Timestamp dateTo, ReportOtherCriteriaPanel otherCriteriaPanel, 
			Hashtable otherCriteriaHashtable, 
			boolean singleOnly, boolean currentStockQty, boolean goodsInQtySinceLastPrint, boolean goodsInQty, int fixedQty,
			boolean copyContentToClipboard, boolean includeOptions, 
			int poTransactionId, boolean isExpectedQty, boolean isExpectedPackQty)
			throws Exception, java.sql.SQLException {

		// Rows passed in skip the query and go straight to the PDF writer.
		if (rows == null) {
			rows = new ArrayList();

			// pack qty may be selected in the sql without being shown on the label
			boolean includePackQtyInSql = false;
			// includePackQtyInSql asks the SQL for the pack column, and showPackQtyOnLabel keeps
			// that column in the row. Purchase-order pack mode can need the column for the count
			// without showing it.
			boolean showPackQtyOnLabel = false;
			boolean includeSupplierCode = false;

			// The stock-movement query with date placeholders is used only when no single,
			// current-stock, fixed or purchase-order mode applies.
			boolean isStockMovementSQLType = !singleOnly && !currentStockQty
					&& fixedQty <= 0 && poTransactionId <= 0;

			if (fixedQty == 0 && singleOnly)
				fixedQty = 1;

			// get from configuration
			if (pm
					.getSystemOption()
					.getValueBoolean(
							"[ConfigurationOptions, LabelPrinterSettings, Display, ShowPackQtyForSheetLabels]")) {
				includePackQtyInSql = true;
				showPackQtyOnLabel = true;
			}

			if (pm
					.getSystemOption()
					.getValueBoolean(
							"[ConfigurationOptions, LabelPrinterSettings, Display, ShowSupplierCodeForSheetLabels]")) {
				includeSupplierCode = true;
			}

			// The pack column is needed to turn the due-in quantity into packs, whether or not the
			// label shows it.
			if (poTransactionId > 0 && isExpectedPackQty)
				includePackQtyInSql = true;

			String sql = A4Labels.getA4LabelsSQL(labelFormatName,
					isStockMovementSQLType, fixedQty, pm.getSiteId(),
					tempRecordsGroupId, pm.getCurrency()
							.getDefaultCurrencySymbol(), includeOptions,
					includePackQtyInSql, includeSupplierCode);

			System.out
					.println("generateA4Labels:sql: "
							+ sql);

			if (sql != null) {

				PreparedStatement ps = null;
				Statement stmt = null;
				ResultSet rs = null;

				try {

					if (sql.indexOf("?") > -1) {

						if (goodsInQtySinceLastPrint) {
							Object lastPrintRunObj = pm.getSystemPreferences()
									.getValue("LastA4LabelPrintRun");
							// Since-last-print runs use their own LastA4LabelPrintRun preference,
							// falling back to time 0 as the other label methods do.
							long lastPrintRun = 0;

							try {
								lastPrintRun = Long
										.parseLong(lastPrintRunObj + "");

								dateFrom = new java.sql.Timestamp(lastPrintRun);
								dateTo = new java.sql.Timestamp(
										new PersistenceCalendar()
												.getTimeInMillis());

							} catch (NumberFormatException nfe) {
								// use very old date
								dateFrom = new java.sql.Timestamp(0);
								dateTo = new java.sql.Timestamp(
										new PersistenceCalendar()
												.getTimeInMillis());
							}
						}

						ps = pm.getConnection().prepareStatement(sql);

						int numQuestMarks = StringHelper.countOccurences("?",
								sql);

						// parameters come in from/to pairs
						for (int i = 0; i < numQuestMarks; i++) {

							if (goodsInQtySinceLastPrint) {
								ps.setTimestamp(i + 1, dateFrom);
								i++;
								ps.setTimestamp(i + 1, dateTo);

							} else {
								ps.setDate(i + 1, new java.sql.Date(dateFrom
										.getTime()));
								i++;
								ps.setDate(i + 1, new java.sql.Date(dateTo
										.getTime()));
							}

						}

						rs = ps.executeQuery();
					} else {

						stmt = pm.getConnection().createStatement();
						rs = stmt.executeQuery(sql);
					}

					// The label count is rebuilt from the rows read, replacing the caller's value.
					numLabelsToPrint = 0;

					int colCount = rs.getMetaData().getColumnCount();

					while (rs.next()) {

						int numA4Labels = 0;

						int vendorArticleId = 0;

						try {
							// Purchase-order runs count the due-in quantity for the article in
							// column 1 rather than the value in column 2.
							if (poTransactionId > 0) {
								vendorArticleId = rs.getInt(1);

								int outstandingQty = 0;

								try {

									outstandingQty = pm
											.getVendorArticleSite()
											.getQtyDueIn(pm.getStockMoveSiteId(),
													poTransactionId,
													vendorArticleId);
									if (isExpectedPackQty) {
										// The pack value is split on a colon and its second part
										// parsed, so "x:12" gives 12. It sits in result column 7
										// when the supplier code is included and in column 6
										// otherwise, the same column removed from the row below. A
										// pack size of 0 or less is treated as 1.
										String[] packQty = (includeSupplierCode ? rs
												.getString(7) : rs
												.getString(6)).split(":");
										float minQtyPerPack = Float
												.parseFloat(packQty[1]);
										if (minQtyPerPack <= 0)
											minQtyPerPack = 1;

										float packSizeQty = 0;

										// Rounded up to whole packs: 30 due in packs of 12 gives
										// 2.5 with remainder 6, so 3 labels; 24 due gives exactly
										// 2.
										packSizeQty = outstandingQty
												/ minQtyPerPack;

										// round up to whole packs
										if (outstandingQty % minQtyPerPack > 0)
											outstandingQty = ((int) packSizeQty) + 1;
										else
											outstandingQty = ((int) packSizeQty);
									}

								} catch (SQLException e) {
									e.printStackTrace();
								}

								numA4Labels = outstandingQty;
							} else {
								// The count column may hold a decimal, so "3.0" gives 3. A value
								// that does not parse, here or in the pack column, leaves 0, and
								// the row is dropped.
								numA4Labels = (int) Float.parseFloat(rs
										.getObject(2)
										+ "");
							}
						} catch (NumberFormatException e) {
						}

						if (numA4Labels > 0) {
							numLabelsToPrint += numA4Labels;

							ArrayList row = new ArrayList();
							row.add(new Integer(numA4Labels));

							// Row index 1 is result column 3, so row index n holds result column n
							// + 2.
							for (int col = 2; col < colCount; col++)
								row.add(rs.getObject(col + 1));

							// remove the pack qty column when it is not shown
							if (!showPackQtyOnLabel && includePackQtyInSql) {
								// With row index n holding column n + 2, index 5 is result column
								// 7 and index 4 is column 6, the pack column read above. A pack
								// fetched only for the count is therefore not shown on the label.
								if (includeSupplierCode) {
									row.remove(5);
								} else {
									row.remove(4);
								}
							}

							rows.add(row);
						}
					}
				} finally {
					if (ps != null)
						ps.close();
					if (stmt != null)
						stmt.close();
				}

			}

		}

		if (rows.size() > 0) {

			System.out
					.println("copyContentToClipboard, labelFormatName, labelsAcross, labelsDown, topMargin, sideMargins, skipNLabels, fontName, fontSize");

			System.out.println(copyContentToClipboard + " " + labelFormatName
					+ " " + labelsAcross + " " + labelsDown + " " + topMargin
					+ " " + sideMargins + " " + skipNLabels + " " + fontName
					+ " " + fontSize);

			File pdfFile = new PDFWriterA4Labels().writePDF(rows,
					copyContentToClipboard, labelFormatName, labelsAcross,
					labelsDown, topMargin, sideMargins, skipNLabels, fontName,
					fontSize);
			// A null file becomes an exception, so the caller never gets rows that were not
			// written.
			if (pdfFile == null)
				throw new Exception("Cannot write report file.");

			FileHelper.openWithDefaultHandler("" + pdfFile.getAbsoluteFile());

		} else {
			ExceptionManager
					.handleMessageOnlyException(parentWindow, new Exception(
							"Nothing to print."));
		}

		return rows;
	}

	public static ArrayList sendToEbayAuction(JDialog parentWindow,
			PersistenceManager pm, boolean quoteOnly, String token,
			int tempRecordsGroupId, int categoryId,
			int minBidAsPercOfRetailPrice, int buyItNowAsPercOfRetailPrice,
			int advertDuration, boolean singleOnly, int fixedQty,
			boolean showInGallery, boolean showGiftIcon, float localCarriage,
			float internationalCarriage, int maxDispatchTimeDays)
			throws SQLException {

		ArrayList rows = new ArrayList();

		int siteId = pm.getSiteId();

		if (quoteOnly)
			categoryId = EbayConstants.TEST_CATEGORY_ID;

		String sql = new StringBuilder(
				"select va.vendor_article_id, va.short_description, ")
				.append("a.full_text_blob_storage_id, a.picture_blob_storage_id, va.price, sum(case when vas.quantity is null then 0 else vas.quantity end), va.vendor_article_code  ")
				.append("from vendor_article va, article a, temp_record_list trl left outer join vendor_article_site vas on vas.vendor_article_id = trl.id and vas.site_id = ")
				.append(siteId)
				.append(" ")
				.append(" where va.price > 0 and va.article_id = a.article_id and a.")
				.append("article_type_domain_id").append(" in (")
				.append(1010).append(",")
				.append(1016)
				.append(") and va.vendor_article_id = trl.id and trl.group_id = ")
				.append(tempRecordsGroupId)
				.append(" ")
				.append("group by va.vendor_article_id, va.short_description, a.full_text_blob_storage_id, a.picture_blob_storage_id, va.price, va.vendor_article_code ")
				.toString();

		return null;
	}
	
	/**
	 * Lists each article of the temporary record group on eBay, or asks for a quote, after one or
	 * two confirmations, then shows a summary dialog with per-item results. Text and picture fall
	 * back through up to three parent articles, and quantities are capped by the single and fixed
	 * options. It returns the rows read whether or not anything was listed.
	 */
	@Deprecated
	public static ArrayList sendToEbay(JDialog parentWindow,
			PersistenceManager pm, boolean quoteOnly, String token,
			int tempRecordsGroupId, int categoryId,
			int minBidAsPercOfRetailPrice, int buyItNowAsPercOfRetailPrice,
			int advertDuration, boolean singleOnly, int fixedQty,
			boolean showInGallery, boolean showGiftIcon, float localCarriage,
			float internationalCarriage, int maxDispatchTimeDays)
			throws SQLException {

		ArrayList rows = new ArrayList();

		int siteId = pm.getSiteId();

		// A quote request always uses the fixed test category, whatever category was passed.
		if (quoteOnly)
			categoryId = EbayConstants.TEST_CATEGORY_ID;

		// fulltext and picture, falling back to up to three parent articles
		String sql = new StringBuilder(
				" select distinct va.vendor_article_id, va.short_description, ")
				.append("   case when a.full_text_blob_storage_id is not null then a.full_text_blob_storage_id else ")
				.append("     case when a1.full_text_blob_storage_id is not null then a1.full_text_blob_storage_id else ")
				.append("      case when a2.full_text_blob_storage_id is not null then a2.full_text_blob_storage_id else ")
				.append("       case when a3.full_text_blob_storage_id is not null then a3.full_text_blob_storage_id else ")
				.append("        0 ")
				.append("      end ")
				.append("     end ")
				.append("    end ")
				.append("   end, ")
				.append("   case when a.picture_blob_storage_id is not null then a.picture_blob_storage_id else ")
				.append("     case when a1.picture_blob_storage_id is not null then a1.picture_blob_storage_id else ")
				.append("      case when a2.picture_blob_storage_id is not null then a2.picture_blob_storage_id else ")
				.append("       case when a3.picture_blob_storage_id is not null then a3.picture_blob_storage_id else ")
				.append("        0 ")
				.append("      end ")
				.append("     end ")
				.append("    end ")
				.append("   end, ")
				.append("   va.price, ")
				.append("   sum(case when vas.quantity is null then 0 else vas.quantity end), ")
				.append("   va.vendor_article_code, ")
				.append("   vac1.vendor_article_clsfn_id ")
				.append(" from temp_record_list trl ")
				.append("      inner join vendor_article va on va.vendor_article_id = trl.id ")
				.append(
						"      inner join article a on a.article_id = va.article_id and a.")
				.append("article_type_domain_id").append(" in (")
				.append(1010).append(",")
				.append(1016)
				.append(") ")
				.append(
						"      left outer join vendor_article_site vas on vas.vendor_article_id = trl.id and vas.site_id = ")
				.append(siteId)
				.append(" ")
				.append("      left outer join vendor_article_clsfn vac1 on vac1.vendor_article_id2 = va.vendor_article_id ")
				.append("      left outer join vendor_article_clsfn vac2 on vac2.vendor_article_id2 = vac1.vendor_article_id1 ")
				.append("      left outer join vendor_article_clsfn vac3 on vac3.vendor_article_id2 = vac2.vendor_article_id1 ")
				.append("      left outer join vendor_article va1 on va1.vendor_article_id = vac1.vendor_article_id1 ")
				.append("      left outer join vendor_article va2 on va2.vendor_article_id = vac2.vendor_article_id1 ")
				.append("      left outer join vendor_article va3 on va3.vendor_article_id = vac3.vendor_article_id1 ")
				.append("      left outer join article a1 on a1.article_id = va1.article_id ")
				.append("      left outer join article a2 on a2.article_id = va2.article_id ")
				.append("      left outer join article a3 on a3.article_id = va3.article_id ")
				.append(" where va.price > 0 ")
				.append("   and trl.group_id = ")
				.append(tempRecordsGroupId)
				.append(
						" group by va.vendor_article_id, va.short_description, a.full_text_blob_storage_id, a.picture_blob_storage_id, va.price, va.vendor_article_code, ")
				.append("  a1.full_text_blob_storage_id,a1.picture_blob_storage_id,a2.full_text_blob_storage_id,a2.picture_blob_storage_id,a3.full_text_blob_storage_id,a3.picture_blob_storage_id, vac1.vendor_article_clsfn_id ")
				.toString();

		// The query returns 8 columns: id, description, full-text id, picture id, price, summed
		// site quantity, article code and the first classification id. A missing text or picture
		// id comes back as 0.
		int numEbayItemsListed = 0;
		Statement stmt = null;
		ResultSet rs = null;

		try {
			stmt = pm.getConnection().createStatement();
			rs = stmt.executeQuery(sql);

			while (rs.next()) {

				// get db records
				int vendorArticleId = rs.getInt(1);
				String title = rs.getString(2);
				int fullTextId = rs.getInt(3);
				int imageBlobStorageId = rs.getInt(4);
				// Bid and buy-it-now prices are percentages of the retail price: price 20 with a
				// 75% minimum bid gives 15, and with a 120% buy-it-now it gives 24.
				float minimumBid = rs.getFloat(5)
						* minBidAsPercOfRetailPrice / 100;
				float buyItNowPrice = rs.getFloat(5)
						* buyItNowAsPercOfRetailPrice / 100;
				int quantity = ((Number) rs.getObject(6)).intValue();
				// The first value from the website fulfilment lookup replaces the summed quantity;
				// if the lookup throws, the summed quantity stays.
				try {
					int fulfulmentquantity = (Integer) pm
							.getVendorArticleSite()
							.getWebsiteTotalQtyAndMinLastStockTake(
									vendorArticleId, true, false).get(0);
					quantity = fulfulmentquantity;
				} catch (Exception e) {
					e.printStackTrace();
				}
				// the website fulfilment quantity replaces the summed stock quantity

				if (singleOnly && quantity > 1)
					quantity = 1;

				// Single mode caps each item at 1, and a fixed quantity caps it at that value.
				// Smaller quantities are kept, so fixed 5 with 3 available lists 3.
				if (fixedQty > 0 && quantity > fixedQty)
					quantity = fixedQty;

				String code = rs.getString(7);
				int vendorArticleClsfnId = rs.getInt(8);

				numEbayItemsListed += quantity;

				// Row layout read back by index below: 0 id, 1 title, 2 full-text id, 3 category,
				// 4 picture id, 5 minimum bid, 6 buy-it-now, 7 quantity, 8 duration, 9 code, 10
				// classification id. Both prices are rounded to 2 decimals, half-even.
				ArrayList row = new ArrayList();
				row.add(new Integer(vendorArticleId));
				row.add(title);
				row.add(new Integer(fullTextId));
				row.add(new Integer(categoryId));
				row.add(new Integer(imageBlobStorageId));
				row.add(new BigDecimal(minimumBid).setScale(2, BigDecimal.ROUND_HALF_EVEN));
				row.add(new BigDecimal(buyItNowPrice).setScale(2, BigDecimal.ROUND_HALF_EVEN));
				row.add(new Integer(quantity));
				row.add(new Integer(advertDuration));
				row.add(code);
				row.add(vendorArticleClsfnId);

				rows.add(row);
			}

		} finally {
			if (stmt != null)
				stmt.close();
		}

		Vector returnData = new Vector();

		// Nothing is listed, and an error message is shown, when there are no rows or every
		// quantity is 0.
		if (rows.size() > 0 && numEbayItemsListed > 0) {

			String msg = new StringBuilder("You are about to list ").append(
					numEbayItemsListed).append("")
					.append(" items on eBay.\n\r")
					.append(
							"Please confirm that you understand eBay will charge a listing fee for this service.")
					.toString();

			String title = "List Items on eBay";

			if (quoteOnly) {
				msg = new StringBuilder("Confirm that you want a quote for ")
						.append(numEbayItemsListed + "")
						.append(" items listed on Ebay").toString();
				title = "eBay Quotation";
			}

			// larger listings need a second confirmation
			if (JOptionPane.showConfirmDialog(parentWindow, msg, title,
					JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION
					&& (quoteOnly || numEbayItemsListed < 30 || JOptionPane
							.showConfirmDialog(
									parentWindow,
									"You have requested to list more than 25 items on eBay.\n\n"
											+ "Please confirm again that you want to list "
											+ numEbayItemsListed + " items\n\n",
									"List Items on Ebay",
									JOptionPane.YES_NO_OPTION,
									JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION)) {

				// Reached only after the first confirmation and, for a real listing of 30 or more
				// items, a second one; quotes never ask twice.
				for (int i = 0; i < rows.size(); i++) {

					ArrayList row = (ArrayList) rows.get(i);
					int vendorArticleId = ((Integer) row.get(0)).intValue();
					String description = (String) row.get(1);
					int fullTextId = ((Integer) row.get(2)).intValue();
					int categId = ((Integer) row.get(3)).intValue();

					int imageBlobStorageId = ((Integer) row.get(4)).intValue();
					float minimumBid = ((BigDecimal) row.get(5))
							.floatValue();
					float buyItNowPrice = ((BigDecimal) row.get(6))
							.floatValue();
					int quantity = ((Integer) row.get(7)).intValue();
					int duration = ((Integer) row.get(8)).intValue();
					String vendorArticleCode = (String) row.get(9);
					int vendorArticleClsfnId = ((Integer) row.get(10)).intValue();

					// get full text if required
					String fullText = description; // just default

					// A positive full-text id replaces the description with the stored blob text;
					// a missing blob or a failed conversion keeps the description.
					if (fullTextId > 0) {
						sql = new StringBuilder(
								"select blob_item from blob_storage where blob_storage_id = ")
								.append(fullTextId).toString();
						try {
							stmt = pm.getConnection().createStatement();
							rs = stmt.executeQuery(sql);

							if (rs.next()) {
								java.sql.Blob blob = rs.getBlob(1);

								if (blob != null) {
									try {
										fullText = new String(ImageHelper
												.convertToByteArray(blob));
									} catch (Exception e) {
										// just continue
									}
								}
							}

						} finally {
							stmt.close();
						}
					}

					// list on Ebay using API
					StringBuffer returnContent = null;
					
					try {
						int channelId = 0;
						String SKU = MultiChannelFeedRecord.getEbaySKU(vendorArticleCode, vendorArticleClsfnId);
						int condition = 1000;
						returnContent = APIListItems
								.addItem(
										pm,
										channelId,
										quoteOnly,
										token,
										description,
										fullText,
										categoryId,
										imageBlobStorageId,
										minimumBid,
										buyItNowPrice,
										quantity,
										duration,
										showInGallery,
										showGiftIcon,
										localCarriage,
										internationalCarriage,
										maxDispatchTimeDays,
										condition, false, 
										vendorArticleCode, 
										vendorArticleId, vendorArticleClsfnId, SKU, 
										0L, 
										8, 
										new java.util.Vector(), 
										new java.util.ArrayList());

						// Each reply is reduced to an 8-element vector by parseReturnValues. A
						// thrown exception is logged and recorded as a failure with no eBay
						// response.
						returnData.add(parseReturnValues(returnContent,
								vendorArticleCode, minimumBid, buyItNowPrice,
								quantity));

					} catch (Exception e) {

						ExceptionManager.writeToErrorLog(e);

						// record the failure; results are shown afterwards
						Vector v = parseReturnValues(null, vendorArticleCode,
								minimumBid, buyItNowPrice, quantity);

						if (v != null)
							returnData.add(v);
					}

				}

				int successQty = 0;
				int failQty = 0;
				float totalFee = 0;

				// Every result vector is written to the error log before the tally.
				for (int i = 0; i < returnData.size(); i++) {
					ExceptionManager.writeToErrorLog((Vector) returnData.get(i)
							+ "");
				}

				// Success rows add their quantity and fee; every other row, no-response rows
				// included, adds its quantity to the failures. Index 3 holds the quantity as a
				// BigDecimal, whose text parses as an int.
				for (int i = 0; i < returnData.size(); i++) {
					Vector returnRow = (Vector) returnData.get(i);
					if (returnRow != null) {
						int returnQty = 0;
						try {
							returnQty = Integer.parseInt("" + returnRow.get(3));
						} catch (Exception e) {
						}
						if ((returnRow.get(4) + "").equalsIgnoreCase("success")) {
							float feeValue = Float.parseFloat(returnRow.get(5)
									+ "");
							totalFee += feeValue;
							successQty += returnQty;
						} else {
							failQty += returnQty;
						}
					}
				}

				// final message....
				DecimalFormat df = new DecimalFormat("#0.00");
				String message;
				final String defaultCurrencySymbol = pm.getCurrency()
						.getDefaultCurrencySymbol();
				final javax.swing.JDialog diag = new javax.swing.JDialog(
						parentWindow);
				final Vector finalData = returnData;
				// For 2 successes with fees 0.35 and 0.40, the message reads "2 items listed at a
				// total fee of" followed by the currency symbol and 0.75; quotes add "would be".
				message = successQty + " item"
						+ (successQty != 1 ? "s" : "")
						+ (quoteOnly ? " would be " : "") + " listed at"
						+ " a total fee of " + defaultCurrencySymbol
						+ df.format(totalFee);

				if (failQty > 0) {
					message += "\n\n" + failQty + " item"
							+ (failQty != 1 ? "s" : "")
							+ " failed. Press the More Info button for details.";
				}
				message += "\n\n";
				JOptionPane opt = new JOptionPane(message);
				// Close only hides the dialog.
				final JButton close = new JButton(new AbstractAction("Close") {
					public void actionPerformed(ActionEvent e) {
						diag.setVisible(false);
					}
				});
				// More Info opens a results frame over the same result vectors, with column names
				// and headings split from the two comma lists.
				final JButton more = new JButton(new AbstractAction(
						"More Info...") {
					public void actionPerformed(ActionEvent e) {

						String stringCols = "vendor_article_code, minimum_bid, buy_it_now_price, quantity, message, fees, start_date, end_date";
						String stringHdrs = "Article Code, Min Bid, Buy It Now, Qty, Message from eBay, eBay Fee ("
								+ defaultCurrencySymbol
								+ "), Bidding Start, Bidding End";

						Vector colNames = ArrayHelper
								.convertArrayToVector(StringHelper
										.convertCommaSeperatedListToVector(stringCols));
						Vector colHdrs = ArrayHelper
								.convertArrayToVector(StringHelper
										.convertCommaSeperatedListToVector(stringHdrs));

						EbayResultsFrame erf = new EbayResultsFrame(
								parentWindow, pm, finalData, colNames, colHdrs);
						erf.setVisible(true);
					}
				});

				Object[] options = new Object[] { more, close };
				opt.setOptions(options);
				diag.setContentPane(opt);
				diag.setTitle(quoteOnly ? "eBay Quotation" : "eBay Listing Result");
				diag.pack();
				diag.setLocationRelativeTo(parentWindow);
				diag.setVisible(true);

			}

		} else {
			ExceptionManager
					.handleMessageOnlyException(parentWindow, new Exception(
							"No items to list on Ebay."));
		}

		return rows;
	}

	public static Vector parseReturnValues(StringBuffer returnContent, String code, float minimumBid, float buyItNowPrice, int quantity) {
		//returnList vector returned:
		//0: code
		//1: minimum price
		//2: buy it now price
		//3: quantity
		//4: text response: Success or Fail! [short description]
		//5: Fees (0 on failure)
		//6: start date (empty string on failure)
		//7: end date (empty string on failure)
		
		Hashtable values = null;
		// Elements 0 to 3 echo the inputs, so a failed item still shows what was requested.
		Vector returnList = new Vector();
		
		//0,1,2,3
		returnList.add((code != null) ? code : "");
		returnList.add(new java.math.BigDecimal(minimumBid));
		returnList.add(new java.math.BigDecimal(buyItNowPrice));
		returnList.add(new java.math.BigDecimal(quantity));
		
		int errorCode = 0;
		String errorDesc = "";
		String errorShortDesc = "";
		//parse return
		if ((returnContent != null) && !returnContent.toString().trim().equals("")) {
			// The reply is flattened to a Hashtable keyed by bracketed element paths. Only a
			// numeric error code above 0 fetches the long and short messages.
			values = StringHelper.convertXMLStringToHashtable(returnContent.toString());
			Object obj = values.get("[eBay, Errors, Error, Code]");
			if ((obj != null) && StringHelper.isNumber(obj.toString())) {
				errorCode = Integer.parseInt(obj.toString());
				if (errorCode > 0) {
					obj = values.get("[eBay, Errors, Error, LongMessage]");
					if (obj != null) errorDesc = obj.toString();
					obj = values.get("[eBay, Errors, Error, ShortMessage]");
					if (obj != null) errorShortDesc = obj.toString();
				} else errorCode = 0;
			}
		} else {
			// A null or blank reply is a failure with error code 99 and a fixed explanation.
			errorShortDesc = "No response from eBay - check listing";
			errorDesc = "eBay normally responds to a successfull listing by returning confirmation. No confirmation has been received.";
			errorCode = 99;			
		}
		// An item counts as listed when no positive error code came back, or when the reply has a
		// start time despite an error code; a null or blank reply always fails.
		if ((values != null) && (errorCode <= 0 || values.containsKey("[eBay, Item, StartTime]"))) {
			returnList.add("Success");
			//fees
			float fees = 0;
			Iterator iter = values.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next().toString();
				// Every fee element under Item, Fees except currency ids is summed, counting only
				// positive values; a value that does not parse adds nothing.
				if (key.startsWith("[eBay, Item, Fees, ") && !key.endsWith("CurrencyId]") ) {
					float fee = 0;
					try { fee = Float.parseFloat(values.get(key).toString()); }
					catch (Exception ex) { }
					if (fee > 0)
						fees += fee;
				}
			}
			
			java.text.DecimalFormat df = new java.text.DecimalFormat("#0.00");
			java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm");
			java.text.SimpleDateFormat sdf1 = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String startDate = "";
			String endDate = ""; 
			// Start and end times are reformatted from yyyy-MM-dd HH:mm:ss to dd/MM/yyyy HH:mm; a
			// missing or differently formatted time gives an empty string.
			try { startDate = sdf.format(sdf1.parse(values.get("[eBay, Item, StartTime]").toString())); }
			catch (Exception ex) { }
			try { endDate = sdf.format(sdf1.parse(values.get("[eBay, Item, EndTime]").toString())); }
			catch (Exception ex) { }
			
			//Fees, start date, end date
			returnList.add(new java.math.BigDecimal(df.format(fees)));
			returnList.add(startDate);
			returnList.add(endDate);
			
		} else {
			returnList.add("Fail! "+errorShortDesc);
			//Fees, start date, end date
			returnList.add(new java.math.BigDecimal(0));
			returnList.add("");
			returnList.add("");
		}		
		
		return returnList;
		
	}
	
	
	
	/**
	 * Runs the report's SQL after substituteReportVars and turns each row into one dataset value:
	 * column 3 is the value, column 1 the row key and column 2 the column key. An empty result
	 * throws. The virtual head office connection is used when that option is on.
	 */
	public static DefaultCategoryDataset generateGraph(Report report, String reportName, Date baseDate, int whenType, int siteId, String whoType, int whoTypeId, String whoDesc) throws Exception, java.sql.SQLException {
		DefaultCategoryDataset defaultCategoryDataset = new DefaultCategoryDataset();
		
		//get sql
		String sql = report.getSql();
		
		//replace vars using sub vars
		//when type: \u00ac
		//site id:	&
		//who type: $ bound as a parameter
		//who id: \u00a3
		Vector params = new Vector();
		// params receives one entry per '?' and '$' in text order, so binding by position matches
		// the rewritten SQL.
		sql = substituteReportVars(sql, params, baseDate, whenType, siteId, whoType, whoTypeId);

		System.out.println("FlightDeck sql: "+sql);
		
		PreparedStatement ps = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			Connection conn = null; 
			// The connection is chosen by the virtual head office option, which is checked again
			// in finally to decide whether to disconnect.
			if (SystemOption.isUseVirtualHeadOffice(report.reports.pm))
				conn = connectToVirtualHost(report.reports.pm);
			else conn = report.reports.pm.getConnection();
			//execute sql
			if (params.size() > 0) {
				//date and who type params
				ps = conn.prepareStatement(sql);
				setReportParams(ps, params);
				rs = ps.executeQuery();
				
			} else {
				stmt = conn.createStatement();
				rs = stmt.executeQuery(sql);
			}
			while (rs.next()) {
				// A repeated pair of keys replaces the earlier value, as
				// DefaultCategoryDataset.addValue does.
				defaultCategoryDataset.addValue(rs.getDouble(3), rs.getString(1), rs.getString(2));
			}
			//check chart data generated
			if (defaultCategoryDataset.getRowCount() == 0)
				throw new Exception("Empty graph generated");
			return defaultCategoryDataset;
		}
		finally {
			if (ps != null)
				ps.close();
			if (stmt != null)
				stmt.close();
			// The virtual connection is closed even after an exception; the ordinary connection
			// stays open for the persistence manager.
			if (SystemOption.isUseVirtualHeadOffice(report.reports.pm))
				disconnectVirtualHost(report.reports.pm);
		}		
	}
	
	/**
	 * Runs the same substituted SQL as generateGraph and shows the rows in a read-only
	 * three-column table: a running number from 1, the text of column 1 and the number in column
	 * 2. The report must supply at least two column headings, which follow the added "#" heading.
	 */
	public static JTable generateShortTable(Report report, String reportName, Date baseDate, int whenType, int siteId, String whoType, int whoTypeId, String whoDesc) throws Exception, java.sql.SQLException {
		JTable table = null;
		
		//get sql
		String sql = report.getSql();
		
		//replace vars using sub vars
		//when type: \u00ac
		//site id:	&
		//who type: $ bound as a parameter
		//who id: \u00a3
		Vector params = new Vector();
		sql = substituteReportVars(sql, params, baseDate, whenType, siteId, whoType, whoTypeId);

		PreparedStatement ps = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			Connection conn = null; 
			if (SystemOption.isUseVirtualHeadOffice(report.reports.pm))
				conn = connectToVirtualHost(report.reports.pm);
			else conn = report.reports.pm.getConnection();
			//execute sql
			if (params.size() > 0) {
				//date and who type params
				ps = conn.prepareStatement(sql);
				setReportParams(ps, params);
				rs = ps.executeQuery();
				
			} else {
				stmt = conn.createStatement();
				rs = stmt.executeQuery(sql);
			}

			int counter = 1;
			Vector tableData = new Vector();
			while (rs.next()) {
				Vector tableRow = new Vector();
				// Row numbers start at 1 and follow the order of the query.
				tableRow.add(new Integer(counter++));
				tableRow.add(rs.getString(1));
				tableRow.add(new Double(rs.getDouble(2)));
				
				tableData.add(tableRow);
			}
			
			//check table data generated
			if (tableData.size() == 0)
				throw new Exception("Empty table generated");
			
	        if (table == null)
	        	table = new JTable();

	        // Header cells are bold italic on white; headings starting with "Gross" are
	        // right-aligned over the numbers.
	        table.getTableHeader().setDefaultRenderer(new DefaultTableCellRenderer(){
				public java.awt.Component getTableCellRendererComponent(JTable table,                    
		                Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		            JComponent c = (JComponent)super.getTableCellRendererComponent(table, value,
		                isSelected, hasFocus, row, column);

		            c.setOpaque(true);
		            c.setBackground(Color.WHITE);
		            c.setFont(new Font(this.getFont().getName(), Font.BOLD | Font.ITALIC, this.getFont().getSize()));
		            
		            if (((value + "").startsWith("Gross"))) {
		                this.setHorizontalAlignment(SwingConstants.RIGHT);
		                this.setHorizontalTextPosition(SwingConstants.RIGHT);
		            } else {
		                this.setHorizontalAlignment(SwingConstants.LEFT);
		                this.setHorizontalTextPosition(SwingConstants.LEFT);
		            }

		            return c;
		        }			
		    });

	        
	        Vector headers = ArrayHelper.convertArrayToVector(report.getColHeadings());
	        headers.insertElementAt("#", 0);
	        
	        // Row selection, header reordering and resizing, and editing are all turned off, so
	        // the table only displays.
	        table.setModel(new DefaultTableModel(tableData, headers));
	        table.setRowSelectionAllowed(false);
	        table.getTableHeader().setReorderingAllowed(false);
	        table.getTableHeader().setResizingAllowed(false);
	        table.setEnabled(false);
	        table.setShowGrid(false);
	        // Columns are found by heading text, so two equal headings would resolve to the same
	        // column.
	        table.getColumn(headers.get(0)).setCellRenderer(new TextRenderer());
			table.getColumn(headers.get(1)).setCellRenderer(new TextRenderer());
			table.getColumn(headers.get(2)).setCellRenderer(new FloatRenderer());

			int descWidth = 300;

			// Preferred widths: 25 for the number, 300 for the description, which the row-height
			// estimate below also uses, and 90 for the value.
			table.getColumn(headers.get(0)).setPreferredWidth(25);
			table.getColumn(headers.get(1)).setPreferredWidth(descWidth);
			table.getColumn(headers.get(2)).setPreferredWidth(90);

			//auto-resize description
			for (int i = 0; i < table.getRowCount(); i++) {
				//description - resize row
				String articleDescription = table.getValueAt(i, 1)+"";
				int componentWidth = descWidth;
				if (componentWidth > 0) {
					// Row height is estimated from the text width against the 300-pixel
					// description column: a 650-pixel description gives 650/300 + 1 = 3 lines, so
					// the row is 3 font heights plus 5.
					int numLines =  (table.getFontMetrics(table.getFont()).stringWidth(articleDescription+"")/ (componentWidth))+1;
					if (numLines >= 1) {
						int newHeight = numLines*table.getFontMetrics(table.getFont()).getHeight();
						//add some space for descenders
						newHeight += 5;
						table.setRowHeight(i, newHeight);
					}
				}
			}	        
	        
			return table;
		}
		finally {
			if (ps != null)
				ps.close();
			if (stmt != null)
				stmt.close();
			if (SystemOption.isUseVirtualHeadOffice(report.reports.pm))
				disconnectVirtualHost(report.reports.pm);
		}		
	}	
	/**
	 * Scans the SQL once, character by character: ¬ becomes the when type, £ the who id and & the
	 * site id. '$' and '?' both become '?', adding the who type or the base date to params. For "d
	 * = ? and w = $", params becomes [date, whoType]. Inserted numbers are not rescanned.
	 */
	private static String substituteReportVars(String sql, Vector params, Date baseDate, int whenType, int siteId, String whoType, int whoTypeId) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);
			if (c == '\u00ac') buf.append(whenType);
			else if (c == '\u00a3') buf.append(whoTypeId);
			else if (c == '&') buf.append(siteId);
			else if (c == '$') {
				buf.append('?');
				params.add(whoType);
			} else if (c == '?') {
				buf.append('?');
				params.add(new java.sql.Date(baseDate.getTime()));
			} else buf.append(c);
		}
		return buf.toString();
	}
	
	/**
	 * Binds by position: java.sql.Date values as dates, and everything else cast to String, so
	 * params must hold only those two types.
	 */
	private static void setReportParams(PreparedStatement ps, Vector params) throws java.sql.SQLException {
		for (int i = 0; i < params.size(); i++) {
			Object param = params.get(i);
			if (param instanceof java.sql.Date)
				ps.setDate(i + 1, (java.sql.Date) param);
			else ps.setString(i + 1, (String) param);
		}
	}
	
	/**
	 * Short form that uses "No rows" as the empty-result message.
	 */
	public static int buildTable(SelectionTable table, PersistenceManager pm, DnDTree tree, String sql, String[] headingList, String siteId, String tillId, int tempRecordsGroupId) throws Exception, java.sql.SQLException {
		return buildTable(table, pm, tree, sql, headingList, siteId, tillId, tempRecordsGroupId, "No rows");
	}
	
	/**
	 * Fills a SelectionTable from SQL and returns the temporary record group id used. Each '$'
	 * becomes the group id, built from the tree's selection when 0 is passed. '&' and '£' become
	 * placeholders bound to the site and till ids as strings. No rows throws an exception with
	 * noRowsMessage.
	 */
	public static int buildTable(SelectionTable table, PersistenceManager pm, DnDTree tree, String sql, String[] headingList, String siteId, String tillId, int tempRecordsGroupId, String noRowsMessage) throws Exception, java.sql.SQLException {
		Vector rows = new Vector();
		//create temp rows with merged selected tree items
    	if (tempRecordsGroupId == 0)
    		tempRecordsGroupId = buildTempTableInclusionList(pm, tree, false, false, false, true, false);
		// Every '$' is replaced before the parameter scan, so the group id is part of the SQL
		// text, not a bound value.
		while (sql.indexOf("$") >= 0)
			sql = sql.substring(0, sql.indexOf("$")) + tempRecordsGroupId + sql.substring(sql.indexOf("$") + 1);
	
		//site id and till id, bound as parameters
		Vector params = new Vector();
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);
			// Site and till become bound string parameters in order of appearance, so a SQL with
			// '&' twice binds siteId twice.
			if (c == '&') {
				buf.append('?');
				params.add(siteId);
			} else if (c == '£') {
				buf.append('?');
				params.add(tillId);
			} else buf.append(c);
		}
		sql = buf.toString();
	
		System.out.println("tableSQL: "+sql);
		
		Statement stmt = null;
		ResultSet rs = null;
		try {
			//execute sql
			if (params.size() > 0) {
				// The prepared statement is kept in stmt, so the one finally block closes it.
				PreparedStatement ps = pm.getConnection().prepareStatement(sql);
				stmt = ps;
				setReportParams(ps, params);
				rs = ps.executeQuery();
			} else {
				stmt = pm.getConnection().createStatement();
				rs = stmt.executeQuery(sql);
			}
	        Vector headings = ArrayHelper.convertArrayToVector(headingList);
	        Vector columns = new Vector();
	        //add columns
	        boolean firstRow = true;
		    while (rs.next()) {
		    	   Vector row = new Vector();
		    	   // Column labels are taken from the first row only; with no rows, columns stays
		    	   // empty and the method throws.
		    	   for (int col=0; col<rs.getMetaData().getColumnCount(); col++) {
			    	  if (firstRow)
			    		 columns.add(rs.getMetaData().getColumnLabel(col + 1));
		    		  row.add(rs.getObject(col+1));
		    	   }
			       rows.add(row);
			       firstRow = false;
		       }
		    
	        if (rows.size() > 0) {
	        	if (table == null)
	        		table = new SelectionTable();
		        table.setShowTotalRow(true);
		        table.populateTable(rows, columns, headings, false);
		        //return the temporary records group id to the caller
		        return tempRecordsGroupId;
	        } else
	        	throw new Exception(noRowsMessage);
		}
		finally {
			// Only the statement is closed; its result set goes with it, and the connection stays
			// with the persistence manager.
			if (stmt != null)
				stmt.close();
		}
	}

    // Arraylist<String> containing all processed nodes for reporting (when using
    // virtual head office)

    /**
     * Collect all nodes which have been checked / selected by the user (or all
     * nodes) and write them into temp_record_list under a new group id, or into
     * the reportInclusionList ArrayList when a virtual head office is used.
     * 
     * It uses the DnDTreeWalker to walk down the visible nodes of the tree. When
     * no filter is applied and all rows are included, the rows are inserted with
     * a single statement, reusing a cached group id where one is available.
     * 
     * @param pm                 PersistenceManager
     * @param tree               The tree to walk down
     * @param includeAllRows     True if all rows are to be included
     * @return int group id (last generator value used)
     */
    public static int buildTempTableInclusionList(final PersistenceManager pm, final DnDTree tree,
            boolean includeAllRows, boolean includeArchiveGroups, boolean absoluteLeafNodesOnly,
            boolean allowVirtualHostCaching, boolean allowNonUniqueVaIds) throws java.sql.SQLException {

        // declare temp variables
        final boolean debug = false;
        int returnId = 0;

        final Vector batchQueue = new Vector();

        // The shared list is emptied first, so afterwards it holds only this call's rows.
        reportInclusionList.clear();

        final DnDTreeWalker walker = new DnDTreeWalker(tree);
        Statement stmt = null;

        try {
            // One prepared insert is reused for every node the visitor includes.
            String sql = "insert into temp_record_list (group_id, parent_id, id, seq, clsfn) values (?,?,?,?,?)";
            PreparedStatement pstmt = pm.getConnection().prepareStatement(sql);

            stmt = pm.getConnection().createStatement();
            // Each call takes a fresh group id from the generator, so every call writes under its
            // own group unless a cached group is reused below.
            sql = "SELECT gen_id(gen_temp_record_list,1) FROM RDB$database";
            try { // always to close cursor
                java.sql.ResultSet rs = stmt.executeQuery(sql);
                if (rs.next()) {
                    // This is the group_id
                    final int groupId = rs.getInt(1);
                    // returnId is this group id unless a cached group replaces it below.
                    returnId = groupId;

                    // When a checked node is encountered, it and the nodes walked
                    // below it are included (even if they're not checked) until
                    // the walk comes back out of that checked node. For a checked
                    // leaf, its parent group is included as well.

                    final Vector selectionPaths = ArrayHelper.convertArrayToVector(tree.getSelectionPaths());

                    DnDTreeNodeVisitor visitor = new DnDTreeNodeVisitor() {
                        // checkedContext is true while the walk is inside a checked node;
                        // postVisit clears it when the walk leaves a checked node, so every node
                        // below a checked one is included.
                        boolean checkedContext = false;
                        // seq, commitCount and totalCount live in the visitor, so they count
                        // across the whole walk.
                        int seq = 0;
                        int commitCount = 0;
                        int totalCount = 0;

                        public void visit(DnDTreeNode node) {

                            boolean includeIt = false;

                            if (node.isLeaf()) {
                                // if it's a leaf, I process based on whether it's checked
                                if (includeAllRows) { // if including everything
                                    includeIt = true;
                                } else if (tree.isShowLeafCheckbox()) { // leaves are of checkbox type
                                    // A checked leaf also includes its parents up to the nearest
                                    // group, through includeMyParentsToNearestGroup.
                                    if (node.isChecked() || checkedContext) {
                                        checkedContext = true;
                                        includeIt = true;
                                        // if a leaf item is checked, the groups up to the
                                        // nearest group that it belongs to are included too
                                        includeMyParentsToNearestGroup(selectionPaths, node);
                                    }
                                } else { // leaves are of non checkbox type
                                    // Without checkboxes, a node is included when it or any
                                    // ancestor is on a selected tree path.
                                    includeIt = isMeOrOneOfMyParentsSelected(selectionPaths, node);
                                }
                            } else {
                                // it's a group node
                                if (includeAllRows) { // if all rows included
                                    includeIt = true;
                                } else if (tree.isShowGroupCheckbox()) { // it's of checkbox type
                                    if (node.isChecked() || checkedContext) {
                                        checkedContext = true;
                                        includeIt = true;
                                    }
                                } else { // it's of non checkbox type
                                    includeIt = isMeOrOneOfMyParentsSelected(selectionPaths, node);
                                }
                            }

                            if (includeIt) {
                                // Marks the walker as having included something; what the walker
                                // does with the flag is decided in DnDTreeWalker.
                                walker.included = true;
                                includeNode(pm, tree, batchQueue, walker, pstmt, groupId, node);
                            }
                        }

                        private void includeNode(final PersistenceManager pm, final DnDTree tree,
                                final Vector batchQueue, final DnDTreeWalker walker, PreparedStatement pstmt,
                                final int groupId, final DnDTreeNode node) {

                            int parentKey = 0;
                            String sql = null;

                            DnDTreeNode parentNode = null;
                            if (node.getParent() != null) {
                                parentNode = (DnDTreeNode) node.getParent();
                                // The parent key must parse as an int; the root has no parent and
                                // gets 0.
                                parentKey = Integer.parseInt("" + parentNode.getAttributeValue("key"));
                            }

                            String id = "" + node.getAttributeValue("key");
                            // seq numbers the included nodes in walk order, and nodes added
                            // through includeMyParentsToNearestGroup take numbers from the same
                            // counter.
                            seq++;

                            // With virtual head office caching, rows go to reportInclusionList as
                            // text instead of into the table.
                            if (allowVirtualHostCaching && SystemOption.isUseVirtualHeadOffice(pm)) {
                                // write the row to the inclusion list
                                String row = parentKey + "," + id + "," + seq + "," + walker.getClassification();

                                // add the row to the report inclusion list (we'll process it later at the end
                                // of the iteration loop)
                                reportInclusionList.add(row);
                            } else {
                                // This text is only printed when the insert fails; the prepared
                                // insert carries the same values.
                                sql = "insert into temp_record_list (group_id, parent_id, id, seq, clsfn) ";
                                sql += "values (" + groupId + ", " + parentKey + ", " + id + "," + seq + ","
                                        + walker.getClassification() + ")";
                                try {
                                    // batchQueue keys on group and id, so a node reached twice,
                                    // for example as a leaf's parent and again in its own visit,
                                    // is inserted once. Each insert runs at once, not as a batch.
                                    if (!batchQueue.contains(groupId + "," + id)) {
                                        pstmt.setInt(1, groupId);
                                        pstmt.setInt(2, parentKey);
                                        pstmt.setString(3, id);
                                        pstmt.setInt(4, seq);
                                        pstmt.setInt(5, walker.getClassification());

                                        batchQueue.add(groupId + "," + id);
                                        pstmt.executeUpdate();

                                        commitCount += 1;
                                        totalCount += 1;

                                        if (commitCount > 100) {
                                            commitCount = 0;
                                        }

                                    }
                                } catch (SQLException e) {
                                    // A failed insert rolls back, deletes everything written under
                                    // this group, commits the delete and reports the error; the
                                    // walk still goes on to the remaining nodes.
                                    try {
                                        e.printStackTrace();
                                        System.err.println("     " + sql);
                                        ExceptionManager.writeToErrorLog(e);
                                    } catch (Exception eee) {
                                    }
                                    try {
                                        pm.rollback();
                                    } catch (SQLException ee) {
                                        ExceptionManager.handleException(tree.getParent().getParent(), e);
                                    }
                                    Statement stmt = null;
                                    try {
                                        String sqla = "delete from temp_record_list where group_id = " + groupId;
                                        stmt = pm.getConnection().createStatement();
                                        stmt.executeUpdate(sqla);
                                        pm.getConnection().commit();
                                    } catch (SQLException eeee) {
                                        try {
                                            pm.rollback();
                                        } catch (SQLException ee2) {
                                        }
                                    } finally {
                                        try {
                                            if (stmt != null)
                                                stmt.close();
                                        } catch (Exception eeee) {
                                        }
                                    }
                                    ExceptionManager.handleException(tree.getParent().getParent(), e);
                                }
                            }
                        }

                        private boolean isMeOrOneOfMyParentsSelected(Vector selectionPaths, DnDTreeNode node) {
                            boolean includeIt = false;

                            // the node is included if it or one of its parents is selected
                            DnDTreeNode selNode = node;
                            if (selNode != null) {
                                while (true) {
                                    // Builds a TreePath from the root to each ancestor in turn and
                                    // compares it with the selected paths; TreePath equality
                                    // compares the node lists.
                                    if (selectionPaths.contains(
                                            new TreePath(((DefaultTreeModel) tree.getModel()).getPathToRoot(selNode)))) {
                                        includeIt = true;
                                        break;
                                    } else {
                                        selNode = (DnDTreeNode) selNode.getParent();
                                        if (selNode == null)
                                            break;
                                    }
                                }
                            }

                            return includeIt;
                        }

                        // Includes the parent, then keeps going up while the node just included
                        // counts as a leaf: one that allows no children, an article set, an image
                        // set or one with options. It stops after including the first ordinary
                        // group.
                        private boolean includeMyParentsToNearestGroup(Vector selectionPaths, DnDTreeNode node) {
                            boolean includeIt = false;

                            // include the parents going up, stopping after the first one that is a group
                            DnDTreeNode selNode = (DnDTreeNode) node.getParent();
                            if (selNode != null) {
                                while (true) {
                                    includeNode(pm, tree, batchQueue, walker, pstmt, groupId, selNode);
                                    boolean isLeaf = selNode != null && (!selNode.getAllowsChildren()
                                            || selNode.getType() == Article.ARTICLE_TYPE_CLASSIFICATION_ARTICLE_SET
                                            || selNode.getType() == Article.ARTICLE_TYPE_IMAGE_SET
                                            || selNode.hasOptions());
                                    if (!isLeaf) {
                                        break;
                                    } else {
                                        selNode = (DnDTreeNode) selNode.getParent();
                                        if (selNode == null)
                                            break;
                                    }
                                }
                            }

                            return includeIt;
                        }

                        // Called after a node's children have been visited; leaving a checked node
                        // ends the included region.
                        public void postVisit(DnDTreeNode node) {
                            // if we are coming out of a tree of which we are tracking the changes
                            if (node.isChecked()) {
                                checkedContext = false;
                            }
                        }
                    };

                    // if no filter applied and all rows included, use the optimised version
                    if ((allowVirtualHostCaching) || tree.isFilterApplied() || !includeAllRows) {
                        // The walk is used whenever caching is allowed, a filter hides nodes or
                        // only a selection is wanted. Only an unfiltered include-all request
                        // without caching takes the single-statement path below.
                        long start = System.currentTimeMillis();

                        // Archive groups are skipped unless includeArchiveGroups is set.
                        walker.walkVisibleNodes((DnDTreeNode) tree.getModel().getRoot(), visitor, null,
                                !includeArchiveGroups);

                        long end = System.currentTimeMillis();
                        System.out.println("timing: " + (end - start));
                    } else {

                        long start = System.currentTimeMillis();

                        // add product leaves by id regardless of tree build up

                        String sql1 = "insert into temp_record_list  (group_id, parent_id, id, seq, clsfn) ";
                        // With non-unique ids allowed, each article is inserted once with parent,
                        // seq and classification 0. Otherwise the parent article, a generator
                        // value as seq and the classification id are copied.
                        if (allowNonUniqueVaIds) {
                            sql1 += " SELECT DISTINCT " + groupId + ", 0, va.vendor_article_id, 0, 0 ";
                        } else {
                            sql1 += " SELECT DISTINCT " + groupId + ", " + "va1.vendor_article_id, "
                                    + "va.vendor_article_id, " + "gen_id(gen_temp_record_list,1), "
                                    + "vac1.vendor_article_clsfn_id ";
                        }
                        sql1 += " FROM vendor_article va "
                                + "     INNER JOIN article a ON a.article_id = va.article_id ";

                        // The cache key is the same SQL with '?' in place of the group id, so
                        // equal requests map to one key whatever group they were given.
                        String sql1cache = "insert into temp_record_list  (group_id, parent_id, id, seq, clsfn) ";
                        if (allowNonUniqueVaIds) {
                            sql1cache += " SELECT DISTINCT " + "?" + ", 0, va.vendor_article_id, 0, 0 ";
                        } else {
                            sql1cache += " SELECT DISTINCT " + "?" + ", " + "va1.vendor_article_id, "
                                    + "va.vendor_article_id, " + "gen_id(gen_temp_record_list,1), "
                                    + "vac1.vendor_article_clsfn_id ";
                        }
                        sql1cache += " FROM vendor_article va "
                                + "     INNER JOIN article a ON a.article_id = va.article_id ";

                        String sql2 = null;
                        // The sub-select comes from VendorArticle for the root node's key and is
                        // ordered by short descriptions down to nine levels.
                        sql2 = VendorArticle.getAllVendorArticleIdsWithinCategorySubSQL(
                                Integer.parseInt((String) ((DnDTreeNode) tree.getModel().getRoot())
                                        .getAttributeValue("key")),
                                false, true, includeArchiveGroups);
                        sql2 += " order by va8.short_description, va7.short_description, va6.short_description, va5.short_description, "
                                + "va4.short_description, va3.short_description, va2.short_description, "
                                + "va1.short_description, va.short_description ";

                        String sqlToCache = sql1cache + sql2;
                        sql1 += sql2;

                        // A positive cached group id is returned, and nothing is inserted; the new
                        // group id taken above then stays empty. The commit that follows ends the
                        // transaction of the cache check.
                        int cachedGroupId = pm.getBlobStorage().checkReportSqlCacheAndReturnGroupId(sqlToCache,
                                groupId);

                        pm.commit();

                        if (cachedGroupId > 0) {
                            returnId = cachedGroupId;
                        } else {

                            java.util.ArrayList<String> indexes = new java.util.ArrayList<String>();
                            Statement stmt2 = pm.getConnection().createStatement();

                            try {
                                System.out.println("Setting indexes inactive");
                                String indexesSql = "select rdb$index_name from rdb$indices where upper(rdb$relation_name) = 'TEMP_RECORD_LIST'";
                                ResultSet indexRs = stmt2.executeQuery(indexesSql);
                                while (indexRs.next()) {
                                    indexes.add(indexRs.getString(1));
                                }
                                indexRs.close();

                                System.out.println("Running temptable insert sql");
                                System.out.println("" + sql1);
                                // One insert-select copies every article under the tree root into
                                // the group, then commits.
                                stmt2.executeUpdate(sql1);

                                pm.getConnection().commit();
                                System.out.println("Complete: temptable insert sql");

                                System.out.println("Setting indexes active");
                                System.out.println("Complete.");

                            } catch (Exception eer) {
                                try {
                                    pm.rollback();
                                    // the group's cache entry would hand out the empty group again
                                    PreparedStatement clear = pm.getConnection().prepareStatement("delete from temp_record_list where group_id = ?");
                                    clear.setInt(1, groupId);
                                    clear.executeUpdate();
                                    clear.close();
                                    pm.commit();
                                } catch (Exception ee) {
                                }
                                eer.printStackTrace();
                                if (eer instanceof SQLException)
                                    throw (SQLException) eer;
                                // Non-SQL failures are wrapped, so the method keeps its
                                // SQLException signature.
                                throw new SQLException(eer.toString(), eer);
                            } finally {
                                try {
                                    if (stmt2 != null)
                                        stmt2.close();
                                } catch (Exception e) {
                                }
                            }

                        }
                        long end = System.currentTimeMillis();
                        System.out.println("timing: " + (end - start));
                    }

                    // Commits the rows inserted during the walk.
                    pm.getConnection().commit();

                }
            } finally { // here to always close cursor
                try {
                    if (stmt != null)
                        stmt.close();
                } catch (java.sql.SQLException e) {
                }
                try {
                    if (pstmt != null)
                        pstmt.close();
                } catch (java.sql.SQLException e) {
                }
            }
        } catch (java.sql.SQLException e) {
            // Any SQL failure is rolled back and rethrown; if the rollback itself fails, the
            // original exception is still the one thrown.
            try {
                pm.rollback();
            } catch (java.sql.SQLException ee) {
                throw e; // let caller take care of it
            }

            throw e; // let caller take care of it
        }
        return returnId;
    }

    /**
     * Returns the last generator value used, or 0 if no rows were retrieved.
     * The primary key is taken from the first column.
     *
     * @param pm     PersistenceManager
     *
     * @return int group id
     */
    public static int buildTempTableInclusionList(final PersistenceManager pm, final SelectionTable table,
            boolean includeAllRows, boolean includeArchiveGroups, boolean absoluteLeafNodesOnly)
            throws java.sql.SQLException {
        // Uses column 0 as the id column.
        return buildTempTableInclusionList(pm, table, includeAllRows, includeArchiveGroups, absoluteLeafNodesOnly, 0);
    }

    /**
     * Write the ids of the user selected rows (or all rows) of a table into
     * temp_record_list under a new group id, or into the reportInclusionList
     * ArrayList when a virtual head office is used.
     *
     * @param pm                     PersistenceManager
     * @param table                  The table whose rows are to be included
     * @param primaryKeyColumnNumber The column containing the id of the rows to be
     *                               included
     * @return int group id, or 0 if the table has no rows
     */
    public static int buildTempTableInclusionList(final PersistenceManager pm, final SelectionTable table,
            boolean includeAllRows, boolean includeArchiveGroups, boolean absoluteLeafNodesOnly,
            int primaryKeyColumnNumber) throws java.sql.SQLException {

        // declare temp variables
        int returnId = 0;

        // An empty table writes nothing and returns 0 without taking a generator value.
        if (table.getRowCount() == 0)
            return returnId;
        String sql = null;
        try {
            sql = "SELECT gen_id(gen_temp_record_list,1) FROM RDB$database";

            Statement stmt = pm.getConnection().createStatement();
            try { // always to close cursor
                java.sql.ResultSet rs = stmt.executeQuery(sql);
                if (rs.next()) {
                    // This is the group_id
                    int groupId = rs.getInt(1);
                    returnId = groupId;
                    // seq contains the sequence number we'll use
                    int seq = 0;

                    // get the selected rows array and convert it to Vector, to check if
                    // selectedRow is in it
                    Vector selectedRows = ArrayHelper.convertArrayToVector(table.getSelectedRows());

                    Vector includedRows = new Vector();
                    for (int row = 0; row < table.getRowCount(); row++) {
                        boolean includeIt = false;
                        // View rows are compared as Integers against the table's selected row
                        // indexes.
                        if (selectedRows.contains(new Integer(row))) {
                            includeIt = true;
                        }

                        if (includeAllRows || includeIt) {
                            // The id cell must hold an Integer. Duplicate ids are written once,
                            // and seq counts only the distinct ones.
                            int id = (Integer) table.getValueAt(row, primaryKeyColumnNumber);
                            if (!includedRows.contains(new Integer(id))) {
                                includedRows.add(new Integer(id));
                                seq++;

                                // Virtual head office rows go to the shared list as "0,id,seq,0";
                                // the list is not cleared here, so earlier rows stay.
                                if (SystemOption.isUseVirtualHeadOffice(pm)) {
                                    // write the row to the inclusion list
                                    String rowStr = "0," + id + "," + seq + ",0";

                                    // add the row to the report inclusion list (we'll process it later at the end
                                    // of the iteration loop)
                                    reportInclusionList.add(rowStr);
                                } else {
                                    sql = "insert into temp_record_list (group_id, parent_id, id, seq) ";
                                    sql += "values (" + groupId + "," + 0 + "," + id + "," + seq + ")";
                                    try {
                                        // Inserts are only queued here and sent together by
                                        // executeBatch after the loop.
                                        stmt.addBatch(sql);
                                    } catch (SQLException e) {
                                        try {
                                            pm.rollback();
                                        } catch (SQLException ee) {
                                            ExceptionManager.handleException(table.getParent().getParent(), e);
                                        }

                                        ExceptionManager.handleException(table.getParent().getParent(), e);
                                    }
                                }

                            }
                        }

                    }
                    try {
                        // If the batch fails, this group's rows are deleted and committed and the
                        // exception is rethrown; the outer catch then rolls back and rethrows it
                        // again.
                        stmt.executeBatch();
                        pm.getConnection().commit();
                    } catch (SQLException e) {
                        Statement stmt2 = null;
                        try {
                            String sqla = "delete from temp_record_list where group_id = " + groupId;
                            stmt2 = pm.getConnection().createStatement();
                            stmt2.executeUpdate(sqla);
                            pm.getConnection().commit();
                        } catch (SQLException ee) {
                        } finally {
                            try {
                                if (stmt2 != null)
                                    stmt2.close();
                            } catch (Exception eeee) {
                            }
                        }
                        throw e;
                    }
                }
            } finally { // here to always close cursor
                try {
                    if (stmt != null)
                        stmt.close();
                } catch (java.sql.SQLException e) {
                }
            }
        } catch (java.sql.SQLException e) {
            try {
                pm.rollback();
            } catch (java.sql.SQLException ee) {
                throw e; // let caller take care of it
            }

            throw e; // let caller take care of it
        }
        return returnId;
    }

    /**
     * TextRenderer - a renderer for text areas in a table, wrapping the text
     * at word boundaries.
     */
    public static class TextRenderer extends JTextArea implements TableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(javax.swing.JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            // TableCellRenderer sets highlighting
            if (isSelected) {
                // Selection is shown by taking the table's selection colour and becoming opaque;
                // unselected cells go transparent, so the table background shows through.
                if (this.getBackground() == null || !this.getBackground().equals(table.getSelectionBackground()))
                    this.setBackground(table.getSelectionBackground());
                if (!this.isOpaque())
                    this.setOpaque(true);
            } else {
                if (this.getBackground() == null || !this.getBackground().equals(table.getBackground()))
                    this.setBackground(table.getBackground());
                if (this.isOpaque())
                    this.setOpaque(false);
            }

            // TableCellRenderer sets data
            this.setText((value == null) ? "" : value.toString());

            return this;
        }

        /**
         * A word-wrapping, read-only text area that borrows a JLabel's font, so wrapped cells
         * match the font of label cells.
         */
        public TextRenderer() {
            this.setEditable(false);
            this.setLineWrap(true);
            this.setWrapStyleWord(true);
            this.setOpaque(false);

            javax.swing.JLabel lbl = new javax.swing.JLabel();
            this.setFont(lbl.getFont());
        }
    }

    /**
     * Class FloatRenderer - renders numbers with two decimals, right aligned
     */
    public static class FloatRenderer extends DefaultTableCellRenderer {
        @Override
        protected void setValue(Object value) {
            if (value != null) {
                // 1234.5 shows as 1,234.50. A value DecimalFormat cannot format, such as a String,
                // shows as 0.00, and null is passed on unchanged.
                String pattern = "#,###,##0.00";
                DecimalFormat myFormatter;
                String formattedNumber;
                try {
                    myFormatter = new DecimalFormat(pattern);
                    formattedNumber = myFormatter.format(value);
                } catch (Exception e) {
                    formattedNumber = "0.00";
                }

                super.setValue(formattedNumber);
            } else {
                super.setValue(value);
            }

        }

        public FloatRenderer() {
            super();
            setOpaque(false);
            setHorizontalAlignment(JLabel.RIGHT);
            setVerticalAlignment(JLabel.TOP);
            setVerticalTextPosition(JLabel.TOP);
        }

    }

    /**
     * Class IntegerRenderer - renders whole numbers, right aligned
     */
    public static class IntegerRenderer extends DefaultTableCellRenderer {
        @Override
        protected void setValue(Object value) {
            if (value != null) {

                // 1234.6 shows as 1,235, and with DecimalFormat's default half-even rounding 2.5
                // shows as 2. An unformattable value shows as 0.
                String pattern = "#,###,##0";

                DecimalFormat myFormatter;

                String formattedNumber;

                try {
                    myFormatter = new DecimalFormat(pattern);
                    formattedNumber = myFormatter.format(value);
                } catch (Exception e) {
                    formattedNumber = "0";
                }
                super.setValue(formattedNumber);
            } else {
                super.setValue(value);
            }

        }

        public IntegerRenderer() {
            super();
            setOpaque(false);
            setHorizontalAlignment(JLabel.RIGHT);
            setHorizontalTextPosition(JLabel.RIGHT);
            setVerticalAlignment(JLabel.TOP);
            setVerticalTextPosition(JLabel.TOP);
        }

    }

    /**
     * Clear all records previously inserted into temp_record_list for a given group
     * id.
     */
    public static void clearTempRecordsGroupId(PersistenceManager pm, int tempRecordsGroupId)
            throws java.sql.SQLException {
        // Delegates with the persistence manager's connection; whether the delete is committed is
        // decided by TempRecordList.
        TempRecordList.clearTempRecordsGroupId(pm.getConnection(), tempRecordsGroupId);
    }

    /**
     * Generate the grid summary report without a given report path and filename.
     */
    public static File generateGridSummaryReport(final PersistenceManager pm, final Vector reportsToRun,
            final Vector reportsToEmail, final String emailAddress, final int finYearStartMonth,
            boolean openReports) {
        // Passes a null output path to the full form.
        return generateGridSummaryReport(pm, reportsToRun, reportsToEmail, emailAddress, finYearStartMonth, openReports,
                null);
    }

	/**
	 * Runs each weekly report that reportsToRun names and writes its file. Files also named in
	 * reportsToEmail are queued with a line in an HTML legend, the last transaction per site is
	 * added, and everything is mailed. Errors are printed and swallowed. The return value is the
	 * file of the last report written, or null.
	 */
	public static File generateGridSummaryReport(PersistenceManager pm, Vector reportsToRun, Vector reportsToEmail, String emailAddress, int finYearStartMonth, boolean openReports, String reportPathAndFilename)
	{
		Vector emailQueue = new Vector();
		StringBuilder emailLegend = new StringBuilder();
		emailLegend.append("<table>");
		
		Vector emailCatsUsed = new Vector();
		Report report = null;
		File reportFile = null;
        
		String weekDesc = "";
		String monthDesc = "";

		try 
		{
			/******** Get this week & this months description ***********/
			String sql = new StringBuilder("select max(month_desc), max(week_desc) ") 
				.append("from SP_MR_WEEKLY_SALES(CURRENT_TIMESTAMP, ").append(finYearStartMonth).append(", 1)").toString();
			
			// The week and month texts come from the weekly sales procedure called with 1 as its
			// last argument (the reports below pass 0). They label the columns and name the files.
			Statement stmt = null;
			
			try
			{
		        stmt = pm.getConnection().createStatement();
		        ResultSet rs = stmt.executeQuery(sql.toString());
		        
		        if (rs.next())
		        {
		        	monthDesc = rs.getString(1);
		        	weekDesc = rs.getString(2);
		        }
			} finally {
				if (stmt != null)
					stmt.close();
				stmt = null;
			}
				
			/********** Start generating report *************/
	        PDFWriter document = new PDFWriter(PageSize.A4.rotate(), 32);
	    	// One shared PDFWriter, with repeated values in column 0 suppressed, is reused for
	    	// every report until the detailed stock report replaces it.
	    	document.setSuppressRepeatingValueForCol(0);
	    	
	    	/* Alternate rows of the email legend are styled differently. */
			boolean alternate = true; 
	    	
	    	/******************************************************************/
	    	/**** 
	    	 * Weekly Sales reports
	    	 */
	    	
	    	if (reportsToRun.contains("Weekly Sales Report by Region")) 
	    	{
	    		// 13 columns: region and a spacer, then for week, month and year this year's net
	    		// sales, last year's and the percentage difference, with spacers between. The COLn
	    		// aliases are the labels formatReportTable keys on for this title.
	    		sql = new StringBuilder("select ") 
		        .append("REGION, '      ', ") 
		        .append("sum(WTD_SALES_NET_THIS) COL7, ") 
		        .append("sum(WTD_SALES_NET_LAST) COL8, ") 
		        .append(getPercentageDiffCalc("WTD")).append(" COL9, '      ', ") 
				.append("sum(MTD_SALES_NET_THIS) COL4, ") 
			    .append("sum(MTD_SALES_NET_LAST) COL5, ") 
			    .append(getPercentageDiffCalc("MTD")).append(" COL6, '      ', ") 
			    .append("sum(YTD_SALES_NET_THIS) COL1, ") 
		        .append("sum(YTD_SALES_NET_LAST) COL2, ")
		        .append(getPercentageDiffCalc("YTD")).append(" COL3 ")  
		        .append(" from SP_MR_WEEKLY_SALES(CURRENT_TIMESTAMP, ").append(finYearStartMonth).append(",0) sp ") 
		        .append(" group by 1 ").toString();
	    	
			    // One heading per select column, the spacer columns included, so headings and
			    // columns line up by position.
			    String[] cols = 
			    {
			    	"Region", " ",
			    	new StringBuilder(String.valueOf(weekDesc)).append(" This Yr").toString(), 
			    	new StringBuilder(String.valueOf(weekDesc)).append(" Last Yr").toString(), 
			    	"% +/-", " ",
			    	new StringBuilder(String.valueOf(monthDesc)).append(" This Yr").toString(), 
			    	new StringBuilder(String.valueOf(monthDesc)).append(" Last Yr").toString(), 
			    	"% +/-", " ",
			    	new StringBuilder("This YTD").toString(), 
			    	new StringBuilder("Last YTD").toString(), 
			    	"% +/-"			    		
			    };
			        			    
			    report = new Report(new Reports(pm), "Weekly Sales Report by Region", 0, 0, sql, cols, new String[][] {
			            				new String[] {}
			            			}, new float[] {}, document); 
			    
			    report.setSecondLineDesc(new StringBuilder("Calendar ").append(weekDesc).toString());
			    // The file name takes weekDesc from its sixth character on: a weekDesc of "Week
			    // 07" gives weekly_sales_by_region_wk07. A weekDesc shorter than five characters
			    // throws, and the outer catch swallows it, ending the run before anything is
			    // mailed.
			    report.setFileName(new StringBuilder("weekly_sales_by_region_wk")
			    	.append(weekDesc.substring(5)).toString());

			    // generateReport returns a Pair here whose element 0 is the written file.
			    reportFile = (File)generateReport(report, report.getReport(), openReports, reportPathAndFilename).get(0);
			    // Only a file that exists and whose report is named in reportsToEmail is queued.
			    // alternate flips first, so the first queued row gets the shaded background.
			    if (reportFile != null && reportFile.exists() && reportsToEmail.contains(report.getReport())) {
			    	alternate = !alternate;
			    	addReportToEmailQueue(emailQueue, emailLegend, emailCatsUsed, report, "Net Sales Reports", reportFile, alternate);
			    }
	    	}
	    	
	    	// Same columns as the region report, with the site name added after the region and
	    	// grouping by both.
	    	if (reportsToRun.contains("Weekly Sales Report by Site")) 
	    	{
		    	sql = new StringBuilder("select ")
		    	.append("REGION, SITE_NAME, '      ', ")
		    	.append("sum(WTD_SALES_NET_THIS) COL7, ")
		    	.append("sum(WTD_SALES_NET_LAST) COL8, ")
		    	.append(getPercentageDiffCalc("WTD")).append(" COL9, '      ', ")
		    	.append("sum(MTD_SALES_NET_THIS) COL4, ")
		    	.append("sum(MTD_SALES_NET_LAST) COL5, ")
		    	.append(getPercentageDiffCalc("MTD")).append(" COL6, '      ', ")
		    	.append("sum(YTD_SALES_NET_THIS) COL1, ")
		    	.append("sum(YTD_SALES_NET_LAST) COL2, ")
		    	.append(getPercentageDiffCalc("YTD")).append(" COL3 ")
		    	.append(" from SP_MR_WEEKLY_SALES(CURRENT_TIMESTAMP, ").append(finYearStartMonth).append(",0) sp ")
		    	.append(" group by 1,2 ").toString();

		    	String[] cols = 
		    	{
		    		"Region", "Site", " ",
		    		new StringBuilder(String.valueOf(weekDesc)).append(" This Yr").toString(),
		    		new StringBuilder(String.valueOf(weekDesc)).append(" Last Yr").toString(),
		    		"% +/-", " ",
		    		new StringBuilder(String.valueOf(monthDesc)).append(" This Yr").toString(),
		    		new StringBuilder(String.valueOf(monthDesc)).append(" Last Yr").toString(),
		    		"% +/-", " ",
		    		new StringBuilder("This YTD").toString(),
		    		new StringBuilder("Last YTD").toString(),
		    		"% +/-"
		    	};
		    		        			    
		    	report = new Report(new Reports(pm), "Weekly Sales Report by Site", 0, 0, sql, cols, new String[][] {
		    			new String[] {}
		    	}, new float[] {}, document); 
		    		    
		    	report.setSecondLineDesc(new StringBuilder("Calendar ").append(weekDesc).toString());
		    	report.setFileName(new StringBuilder("weekly_sales_by_site_wk")
		    		.append(weekDesc.substring(5)).toString());
	
		    	reportFile = (File)generateReport(report, report.getReport(), openReports, reportPathAndFilename).get(0);
			    if (reportFile != null && reportFile.exists() && reportsToEmail.contains(report.getReport())) {
			    	alternate = !alternate;
			    	addReportToEmailQueue(emailQueue, emailLegend, emailCatsUsed, report, "Net Sales Reports", reportFile, alternate);
			    }
	    	}
	    	
	    	// The category reports read the by-category procedure and are ordered by their
	    	// grouping columns.
	    	if (reportsToRun.contains("Weekly Sales Report by Category")) 
	    	{
		    	sql = new StringBuilder("select ")
		    	.append("cat_desc, '      ', ")
		    	.append("sum(WTD_SALES_NET_THIS) COL7, ")
		    	.append("sum(WTD_SALES_NET_LAST) COL8, ")
		    	.append(getPercentageDiffCalc("WTD")).append(" COL9, '      ', ")
		    	.append("sum(MTD_SALES_NET_THIS) COL4, ")
		    	.append("sum(MTD_SALES_NET_LAST) COL5, ")
		    	.append(getPercentageDiffCalc("MTD")).append(" COL6, '      ', ")
		    	.append("sum(YTD_SALES_NET_THIS) COL1, ")
		    	.append("sum(YTD_SALES_NET_LAST) COL2, ")
		    	.append(getPercentageDiffCalc("YTD")).append(" COL3 ")
		    	.append(" from SP_MR_WEEKLY_SALES_BY_CAT(CURRENT_TIMESTAMP, ").append(finYearStartMonth).append(",0) sp ")
		    	.append(" group by 1 order by 1").toString();

		    	String[] cols = 
		    	{
		    			"Category", " ",
		    			new StringBuilder(String.valueOf(weekDesc)).append(" This Yr").toString(),
		    			new StringBuilder(String.valueOf(weekDesc)).append(" Last Yr").toString(),
		    			"% +/-", " ",
		    			new StringBuilder(String.valueOf(monthDesc)).append(" This Yr").toString(),
		    			new StringBuilder(String.valueOf(monthDesc)).append(" Last Yr").toString(),
		    			"% +/-", " ",
		    			new StringBuilder("This YTD").toString(),
		    			new StringBuilder("Last YTD").toString(),
		    			"% +/-"
		    	};
		    		        			    
		    	report = new Report(new Reports(pm), "Weekly Sales Report by Category", 0, 0, sql, cols, new String[][] {
		    			new String[] {}
		    	}, new float[] {}, document); 
		    	
		    	report.setSecondLineDesc(new StringBuilder("Calendar ").append(weekDesc).toString());
		    	report.setFileName(new StringBuilder("weekly_sales_by_cat_wk")
		    		.append(weekDesc.substring(5)).toString());
	
		    	reportFile = (File)generateReport(report, report.getReport(), openReports, reportPathAndFilename).get(0);
			    if (reportFile != null && reportFile.exists() && reportsToEmail.contains(report.getReport())) {
			    	alternate = !alternate;
			    	addReportToEmailQueue(emailQueue, emailLegend, emailCatsUsed, report, "Net Sales Reports", reportFile, alternate);
			    }
	    	}
		    	
	    	if (reportsToRun.contains("Weekly Sales Report by Category (Site Drilldown)")) 
	    	{
		    	sql = new StringBuilder("select ")
		    	.append("cat_desc, REGION, SITE_NAME, '      ', ")
		    	.append("sum(WTD_SALES_NET_THIS) COL7, ")
		    	.append("sum(WTD_SALES_NET_LAST) COL8, ")
		    	.append(getPercentageDiffCalc("WTD")).append(" COL9, '      ', ")
		    	.append("sum(MTD_SALES_NET_THIS) COL4, ")
		    	.append("sum(MTD_SALES_NET_LAST) COL5, ")
		    	.append(getPercentageDiffCalc("MTD")).append(" COL6, '      ', ")
		    	.append("sum(YTD_SALES_NET_THIS) COL1, ")
		    	.append("sum(YTD_SALES_NET_LAST) COL2, ")
		    	.append(getPercentageDiffCalc("YTD")).append(" COL3 ")
		    	.append(" from SP_MR_WEEKLY_SALES_BY_CAT(CURRENT_TIMESTAMP, ").append(finYearStartMonth).append(",0) sp ")
		    	.append(" group by 1,2,3 order by 1,2,3").toString();

		    	String[] cols = 
		    	{
		    			"Category", "Region", "Site", " ",
		    			new StringBuilder(String.valueOf(weekDesc)).append(" This Yr").toString(),
		    			new StringBuilder(String.valueOf(weekDesc)).append(" Last Yr").toString(),
		    			"% +/-", " ",
		    			new StringBuilder(String.valueOf(monthDesc)).append(" This Yr").toString(),
		    			new StringBuilder(String.valueOf(monthDesc)).append(" Last Yr").toString(),
		    			"% +/-", " ",
		    			new StringBuilder("This YTD").toString(),
		    			new StringBuilder("Last YTD").toString(),
		    			"% +/-"
		    	};
		    		        			    
		    	report = new Report(new Reports(pm), "Weekly Sales Report by Category (Site Drilldown)", 0, 0, sql, cols, new String[][] {
		    			new String[] {}
		    	}, new float[] {}, document); 
		
		    	report.setSecondLineDesc(new StringBuilder("Calendar ").append(weekDesc).toString());
		    	report.setFileName(new StringBuilder("weekly_sales_by_cat_and_site_wk")
		    		.append(weekDesc.substring(5)).toString());
	
		    	reportFile = (File)generateReport(report, report.getReport(), openReports, reportPathAndFilename).get(0);
			    if (reportFile != null && reportFile.exists() && reportsToEmail.contains(report.getReport())) {
			    	alternate = !alternate;
			    	addReportToEmailQueue(emailQueue, emailLegend, emailCatsUsed, report, "Net Sales Reports", reportFile, alternate);
			    }
	    	}
	
	    	if (reportsToRun.contains("Weekly Sales Report by Site (Category Drilldown)")) 
	    	{
		    	sql = new StringBuilder("select ")
		    	.append("SITE_NAME, cat_desc, '      ', ")
		    	.append("sum(WTD_SALES_NET_THIS) COL7, ")
		    	.append("sum(WTD_SALES_NET_LAST) COL8, ")
		    	.append(getPercentageDiffCalc("WTD")).append(" COL9, '      ', ")
		    	.append("sum(MTD_SALES_NET_THIS) COL4, ")
		    	.append("sum(MTD_SALES_NET_LAST) COL5, ")
		    	.append(getPercentageDiffCalc("MTD")).append(" COL6, '      ', ")
		    	.append("sum(YTD_SALES_NET_THIS) COL1, ")
		    	.append("sum(YTD_SALES_NET_LAST) COL2, ")
		    	.append(getPercentageDiffCalc("YTD")).append(" COL3 ")
		    	.append(" from SP_MR_WEEKLY_SALES_BY_CAT(CURRENT_TIMESTAMP, ").append(finYearStartMonth).append(",0) sp ")
		    	.append(" group by 1,2 order by 1,2").toString();

		    	String[] cols = 
		    	{
		    			"Site", "Category", " ",
		    			new StringBuilder(String.valueOf(weekDesc)).append(" This Yr").toString(),
		    			new StringBuilder(String.valueOf(weekDesc)).append(" Last Yr").toString(),
		    			"% +/-", " ",
		    			new StringBuilder(String.valueOf(monthDesc)).append(" This Yr").toString(),
		    			new StringBuilder(String.valueOf(monthDesc)).append(" Last Yr").toString(),
		    			"% +/-", " ",
		    			new StringBuilder("This YTD").toString(),
		    			new StringBuilder("Last YTD").toString(),
		    			"% +/-"
		    	};
		    		        			    
		    	report = new Report(new Reports(pm), "Weekly Sales Report by Site (Category Drilldown)", 0, 0, sql, cols, new String[][] {
		    			new String[] {}
		    	}, new float[] {}, document); 
		    		    
		    	report.setSecondLineDesc(new StringBuilder("Calendar ").append(weekDesc).toString());
		    	report.setFileName(new StringBuilder("weekly_sales_by_site_and_cat_wk")
		    		.append(weekDesc.substring(5)).toString());
	
		    	reportFile = (File)generateReport(report, report.getReport(), openReports, reportPathAndFilename).get(0);
			    if (reportFile != null && reportFile.exists() && reportsToEmail.contains(report.getReport())) {
			    	alternate = !alternate;
			    	addReportToEmailQueue(emailQueue, emailLegend, emailCatsUsed, report, "Net Sales Reports", reportFile, alternate);
			    }		    	
	    	}
	    	    	
	    	/******************************************************************/
	    	/**** 
	    	 * Weekly Margin reports
	    	 */
	    	
	    	if (reportsToRun.contains("Weekly Margin Report by Region")) 
	    	{
	    		// For each period, the select list has the profit sum, a text column built as '
	    		// (' || margin || '%)' that shows next to it, and a percentage difference. The
	    		// case returns 0 when last year's cast margin equals 0, so the division by the
	    		// uncast form only runs otherwise. For each period, a margin of 30
	    		// this year and 25 last year gives (30 / 25 * 100) - 100 = 20 after the cast to
	    		// integer. The select list has 19 columns.
	    		sql = new StringBuilder("select ")
	    		.append("REGION, '      ', ")
	    		.append("sum(WTD_PROFIT_THIS) COL7, '  ('||").append(getMarginCalc("WTD", "THIS")).append("||'%)' COL7a, ")
	    		.append("sum(WTD_PROFIT_LAST) COL8, '  ('||").append(getMarginCalc("WTD", "LAST")).append("||'%)' COL8a, ") 
	    		.append("cast(case when (").append(getMarginCalc("WTD", "LAST")).append(") = 0 then 0 ")    		
	    		        .append("else ((").append(getMarginCalcNoCast("WTD", "THIS")).append(") / (").append(getMarginCalcNoCast("WTD", "LAST")).append(")")
	    		            .append(" * 100) - 100 end as integer) COL9, '      ', ")
	    		.append("sum(MTD_PROFIT_THIS) COL4, '  ('||").append(getMarginCalc("MTD", "THIS")).append("||'%)' COL4a, ") 
	    		.append("sum(MTD_PROFIT_LAST) COL5, '  ('||").append(getMarginCalc("MTD", "LAST")).append("||'%)' COL5a, ")
	    		.append("cast(case when (").append(getMarginCalc("MTD", "LAST")).append(") = 0 then 0 ")
	    		        .append("else (").append(getMarginCalcNoCast("MTD", "THIS")).append(" / ").append(getMarginCalcNoCast("MTD", "LAST"))
	    		            .append(" * 100) - 100 end as INTEGER) COL6, '      ', ")
	    		.append("sum(YTD_PROFIT_THIS) COL1, '  ('||").append(getMarginCalc("YTD", "THIS")).append("||'%)' COL1a, ")
	    		.append("sum(YTD_PROFIT_LAST) COL2, '  ('||").append(getMarginCalc("YTD", "LAST")).append("||'%)' COL2a, ")
	    		.append("cast (case when (").append(getMarginCalc("YTD", "LAST")).append(") = 0 then 0 ")
	    		        .append("else (").append(getMarginCalcNoCast("YTD", "THIS")).append(" / ").append(getMarginCalcNoCast("YTD", "LAST")).append(" * 100) - 100 end as INTEGER) COL3 ")
	    		.append(" from SP_MR_WEEKLY_SALES(CURRENT_TIMESTAMP, ").append(finYearStartMonth).append(",0) sp ")
	    		.append(" group by 1 ").toString();

	    		// 19 headings for the 19 select columns; each margin text column sits under a
	    		// blank heading.
	    		String[] cols = 
	    		{
	    				"Region", " ",
	    				new StringBuilder("Margin ").append(weekDesc).append(" This Yr").toString(),
	    				" ",
	    				new StringBuilder("Margin ").append(weekDesc).append(" Last Yr").toString(),
	    				" ", "% +/-", " ",
	    				new StringBuilder("Margin ").append(monthDesc).append(" This Yr").toString(),
	    				" ",
	    				new StringBuilder("Margin ").append(monthDesc).append(" Last Yr").toString(),
	    				" ", "% +/-", " ",
	    				"Margin This YTD",
	    				" ",
	    				"Margin Last YTD",
	    				" ", "% +/-"
	    		};
	    		
			    report = new Report(new Reports(pm), "Weekly Margin Report by Region", 0, 0, sql, cols, new String[][] {
	        			new String[] {}
	        		}, new float[] {}, document); 

	        	report.setSecondLineDesc(new StringBuilder("Calendar ").append(weekDesc).toString());
			    report.setFileName(new StringBuilder("weekly_margin_by_region_wk")
			    .append(weekDesc.substring(5)).toString());

			    reportFile = (File)generateReport(report, report.getReport(), openReports, reportPathAndFilename).get(0);
			    if (reportFile != null && reportFile.exists() && reportsToEmail.contains(report.getReport())) {
			    	alternate = !alternate;
			    	addReportToEmailQueue(emailQueue, emailLegend, emailCatsUsed, report, "Margin Reports", reportFile, alternate);
			    }
	    	}
	    	
	    	if (reportsToRun.contains("Weekly Margin Report by Site")) 
	    	{
	    		// Region margin layout with the site name added, grouped by region and site.
	    		sql = new StringBuilder("select ")
	    		.append("REGION, SITE_NAME, '      ', ")
	    		.append("sum(WTD_PROFIT_THIS) COL7, '  ('||").append(getMarginCalc("WTD", "THIS")).append("||'%)' COL7a, ")
	    		.append("sum(WTD_PROFIT_LAST) COL8, '  ('||").append(getMarginCalc("WTD", "LAST")).append("||'%)' COL8a, ") 
	    		.append("cast(case when (").append(getMarginCalc("WTD", "LAST")).append(") = 0 then 0 ")    		
	    		        .append("else ((").append(getMarginCalcNoCast("WTD", "THIS")).append(") / (").append(getMarginCalcNoCast("WTD", "LAST")).append(")")
	    		            .append(" * 100) - 100 end as integer) COL9, '      ', ")
	    		.append("sum(MTD_PROFIT_THIS) COL4, '  ('||").append(getMarginCalc("MTD", "THIS")).append("||'%)' COL4a, ") 
	    		.append("sum(MTD_PROFIT_LAST) COL5, '  ('||").append(getMarginCalc("MTD", "LAST")).append("||'%)' COL5a, ")
	    		.append("cast(case when (").append(getMarginCalc("MTD", "LAST")).append(") = 0 then 0 ")
	    		        .append("else (").append(getMarginCalcNoCast("MTD", "THIS")).append(" / ").append(getMarginCalcNoCast("MTD", "LAST"))
	    		            .append(" * 100) - 100 end as INTEGER) COL6, '      ', ")
	    		.append("sum(YTD_PROFIT_THIS) COL1, '  ('||").append(getMarginCalc("YTD", "THIS")).append("||'%)' COL1a, ")
	    		.append("sum(YTD_PROFIT_LAST) COL2, '  ('||").append(getMarginCalc("YTD", "LAST")).append("||'%)' COL2a, ")
	    		.append("cast (case when (").append(getMarginCalc("YTD", "LAST")).append(") = 0 then 0 ")
	    		        .append("else (").append(getMarginCalcNoCast("YTD", "THIS")).append(" / ").append(getMarginCalcNoCast("YTD", "LAST")).append(" * 100) - 100 end as INTEGER) COL3 ")
	    		.append(" from SP_MR_WEEKLY_SALES(CURRENT_TIMESTAMP, ").append(finYearStartMonth).append(",0) sp ")
	    		.append(" group by 1,2 ").toString();

	    		String[] cols = 
	    		{
	    				"Region", "Site", " ",
	    				new StringBuilder("Margin ").append(weekDesc).append(" This Yr").toString(),
	    				" ",
	    				new StringBuilder("Margin ").append(weekDesc).append(" Last Yr").toString(),
	    				" ", "% +/-", " ",
	    				new StringBuilder("Margin ").append(monthDesc).append(" This Yr").toString(),
	    				" ",
	    				new StringBuilder("Margin ").append(monthDesc).append(" Last Yr").toString(),
	    				" ", "% +/-", " ",
	    				"Margin This YTD",
	    				" ",
	    				"Margin Last YTD",
	    				" ", "% +/-"
	    		};
	    		
			    report = new Report(new Reports(pm), "Weekly Margin Report by Site", 0, 0, sql, cols, new String[][] {
	        			new String[] {}
	        		}, new float[] {}, document); 

	        	report.setSecondLineDesc(new StringBuilder("Calendar ").append(weekDesc).toString());
			    report.setFileName(new StringBuilder("weekly_margin_by_site_wk")
			    .append(weekDesc.substring(5)).toString());

			    reportFile = (File)generateReport(report, report.getReport(), openReports, reportPathAndFilename).get(0);
			    if (reportFile != null && reportFile.exists() && reportsToEmail.contains(report.getReport())) {
			    	alternate = !alternate;
			    	addReportToEmailQueue(emailQueue, emailLegend, emailCatsUsed, report, "Margin Reports", reportFile, alternate);
			    }
	    	}
	    	
	    	if (reportsToRun.contains("Weekly Margin Report by Category")) 
	    	{
		    	sql = new StringBuilder("select ")
		    	.append("cat_desc, '      ', ")
		    	.append("sum(WTD_PROFIT_THIS) COL7, '  ('||").append(getMarginCalc("WTD", "THIS")).append("||'%)' COL7a, ")
		    	.append("sum(WTD_PROFIT_LAST) COL8, '  ('||").append(getMarginCalc("WTD", "LAST")).append("||'%)' COL8a, ") 
		    	.append("cast(case when (").append(getMarginCalc("WTD", "LAST")).append(") = 0 then 0 ")    		
		                .append("else ((").append(getMarginCalcNoCast("WTD", "THIS")).append(") / (").append(getMarginCalcNoCast("WTD", "LAST")).append(")")
		                    .append(" * 100) - 100 end as integer) COL9, '      ', ")
		    	.append("sum(MTD_PROFIT_THIS) COL4, '  ('||").append(getMarginCalc("MTD", "THIS")).append("||'%)' COL4a, ") 
		    	.append("sum(MTD_PROFIT_LAST) COL5, '  ('||").append(getMarginCalc("MTD", "LAST")).append("||'%)' COL5a, ")
		    	.append("cast(case when (").append(getMarginCalc("MTD", "LAST")).append(") = 0 then 0 ")
		                .append("else (").append(getMarginCalcNoCast("MTD", "THIS")).append(" / ").append(getMarginCalcNoCast("MTD", "LAST"))
		                    .append(" * 100) - 100 end as INTEGER) COL6, '      ', ")
		    	.append("sum(YTD_PROFIT_THIS) COL1, '  ('||").append(getMarginCalc("YTD", "THIS")).append("||'%)' COL1a, ")
		    	.append("sum(YTD_PROFIT_LAST) COL2, '  ('||").append(getMarginCalc("YTD", "LAST")).append("||'%)' COL2a, ")
		    	.append("cast (case when (").append(getMarginCalc("YTD", "LAST")).append(") = 0 then 0 ")
		                .append("else (").append(getMarginCalcNoCast("YTD", "THIS")).append(" / ").append(getMarginCalcNoCast("YTD", "LAST")).append(" * 100) - 100 end as INTEGER) COL3 ")
		    	.append(" from SP_MR_WEEKLY_SALES_BY_CAT(CURRENT_TIMESTAMP, ").append(finYearStartMonth).append(",0) sp ")
		    	.append(" group by 1 order by 1").toString();

		    	String[] cols = 
		    	{
		    			"Category", " ",
		    			new StringBuilder("Margin ").append(weekDesc).append(" This Yr").toString(),
		    			" ",
		    			new StringBuilder("Margin ").append(weekDesc).append(" Last Yr").toString(),
		    			" ", "% +/-", " ",
		    			new StringBuilder("Margin ").append(monthDesc).append(" This Yr").toString(),
		    			" ",
		    			new StringBuilder("Margin ").append(monthDesc).append(" Last Yr").toString(),
		    			" ", "% +/-", " ",
		    			"Margin This YTD",
		    			" ",
		    			"Margin Last YTD",
		    			" ", "% +/-"
		    	};
		    		        			    
		    	report = new Report(new Reports(pm), "Weekly Margin Report by Category", 0, 0, sql, cols, new String[][] {
		    			new String[] {}
		    	}, new float[] {}, document); 
		
		    	report.setSecondLineDesc(new StringBuilder("Calendar ").append(weekDesc).toString());
		    	report.setFileName(new StringBuilder("weekly_margin_by_cat_wk")
		    		.append(weekDesc.substring(5)).toString());
	
		    	reportFile = (File)generateReport(report, report.getReport(), openReports, reportPathAndFilename).get(0);
			    if (reportFile != null && reportFile.exists() && reportsToEmail.contains(report.getReport())) {
			    	alternate = !alternate;
			    	addReportToEmailQueue(emailQueue, emailLegend, emailCatsUsed, report, "Margin Reports", reportFile, alternate);
			    }
	    	}
	    	
	    	if (reportsToRun.contains("Weekly Margin Report by Category (Site Drilldown)")) 
	    	{
		    	sql = new StringBuilder("select ")
		    	.append("cat_desc, REGION, SITE_NAME, '      ', ")
		    	.append("sum(WTD_PROFIT_THIS) COL7, '  ('||").append(getMarginCalc("WTD", "THIS")).append("||'%)' COL7a, ")
		    	.append("sum(WTD_PROFIT_LAST) COL8, '  ('||").append(getMarginCalc("WTD", "LAST")).append("||'%)' COL8a, ") 
		    	.append("cast(case when (").append(getMarginCalc("WTD", "LAST")).append(") = 0 then 0 ")    		
		                .append("else ((").append(getMarginCalcNoCast("WTD", "THIS")).append(") / (").append(getMarginCalcNoCast("WTD", "LAST")).append(")")
		                    .append(" * 100) - 100 end as integer) COL9, '      ', ")
		    	.append("sum(MTD_PROFIT_THIS) COL4, '  ('||").append(getMarginCalc("MTD", "THIS")).append("||'%)' COL4a, ") 
		    	.append("sum(MTD_PROFIT_LAST) COL5, '  ('||").append(getMarginCalc("MTD", "LAST")).append("||'%)' COL5a, ")
		    	.append("cast(case when (").append(getMarginCalc("MTD", "LAST")).append(") = 0 then 0 ")
		                .append("else (").append(getMarginCalcNoCast("MTD", "THIS")).append(" / ").append(getMarginCalcNoCast("MTD", "LAST"))
		                    .append(" * 100) - 100 end as INTEGER) COL6, '      ', ")
		    	.append("sum(YTD_PROFIT_THIS) COL1, '  ('||").append(getMarginCalc("YTD", "THIS")).append("||'%)' COL1a, ")
		    	.append("sum(YTD_PROFIT_LAST) COL2, '  ('||").append(getMarginCalc("YTD", "LAST")).append("||'%)' COL2a, ")
		    	.append("cast (case when (").append(getMarginCalc("YTD", "LAST")).append(") = 0 then 0 ")
		                .append("else (").append(getMarginCalcNoCast("YTD", "THIS")).append(" / ").append(getMarginCalcNoCast("YTD", "LAST")).append(" * 100) - 100 end as INTEGER) COL3 ")
		    	.append(" from SP_MR_WEEKLY_SALES_BY_CAT(CURRENT_TIMESTAMP, ").append(finYearStartMonth).append(",0) sp ")
		    	.append(" group by 1,2,3 order by 1,2,3").toString();

		    	String[] cols = 
		    	{
		    			"Category", "Region", "Site", " ",
		    			new StringBuilder("Margin ").append(weekDesc).append(" This Yr").toString(),
				    	" ",
		    			new StringBuilder("Margin ").append(weekDesc).append(" Last Yr").toString(),
		    			" ", "% +/-", " ",
		    			new StringBuilder("Margin ").append(monthDesc).append(" This Yr").toString(),
				    	" ",
		    			new StringBuilder("Margin ").append(monthDesc).append(" Last Yr").toString(),
		    			" ", "% +/-", " ",
		    			"Margin This YTD",
		    			" ",
		    			"Margin Last YTD",
		    			" ", "% +/-"
		    	};
		    		        			    
		    	report = new Report(new Reports(pm), "Weekly Margin Report by Category (Site Drilldown)", 0, 0, sql, cols, new String[][] {
		    			new String[] {}
		    	}, new float[] {}, document); 
		
		    	report.setSecondLineDesc(new StringBuilder("Calendar ").append(weekDesc).toString());
		    	report.setFileName(new StringBuilder("weekly_margin_by_cat_and_site_wk")
		    		.append(weekDesc.substring(5)).toString());
	
		    	reportFile = (File)generateReport(report, report.getReport(), openReports, reportPathAndFilename).get(0);
			    if (reportFile != null && reportFile.exists() && reportsToEmail.contains(report.getReport())) {
			    	alternate = !alternate;
			    	addReportToEmailQueue(emailQueue, emailLegend, emailCatsUsed, report, "Margin Reports", reportFile, alternate);
			    }
	    	}
	
	    	if (reportsToRun.contains("Weekly Margin Report by Site (Category Drilldown)")) 
	    	{
		    	sql = new StringBuilder("select ")
		    	.append("SITE_NAME, cat_desc, '      ', ")
		    	.append("sum(WTD_PROFIT_THIS) COL7, '  ('||").append(getMarginCalc("WTD", "THIS")).append("||'%)' COL7a, ")
		    	.append("sum(WTD_PROFIT_LAST) COL8, '  ('||").append(getMarginCalc("WTD", "LAST")).append("||'%)' COL8a, ") 
		    	.append("cast(case when (").append(getMarginCalc("WTD", "LAST")).append(") = 0 then 0 ")    		
		                .append("else ((").append(getMarginCalcNoCast("WTD", "THIS")).append(") / (").append(getMarginCalcNoCast("WTD", "LAST")).append(")")
		                    .append(" * 100) - 100 end as integer) COL9, '      ', ")
		    	.append("sum(MTD_PROFIT_THIS) COL4, '  ('||").append(getMarginCalc("MTD", "THIS")).append("||'%)' COL4a, ") 
		    	.append("sum(MTD_PROFIT_LAST) COL5, '  ('||").append(getMarginCalc("MTD", "LAST")).append("||'%)' COL5a, ")
		    	.append("cast(case when (").append(getMarginCalc("MTD", "LAST")).append(") = 0 then 0 ")
		                .append("else (").append(getMarginCalcNoCast("MTD", "THIS")).append(" / ").append(getMarginCalcNoCast("MTD", "LAST"))
		                    .append(" * 100) - 100 end as INTEGER) COL6, '      ', ")
		    	.append("sum(YTD_PROFIT_THIS) COL1, '  ('||").append(getMarginCalc("YTD", "THIS")).append("||'%)' COL1a, ")
		    	.append("sum(YTD_PROFIT_LAST) COL2, '  ('||").append(getMarginCalc("YTD", "LAST")).append("||'%)' COL2a, ")
		    	.append("cast (case when (").append(getMarginCalc("YTD", "LAST")).append(") = 0 then 0 ")
		                .append("else (").append(getMarginCalcNoCast("YTD", "THIS")).append(" / ").append(getMarginCalcNoCast("YTD", "LAST")).append(" * 100) - 100 end as INTEGER) COL3 ")
		    	.append(" from SP_MR_WEEKLY_SALES_BY_CAT(CURRENT_TIMESTAMP, ").append(finYearStartMonth).append(",0) sp ")
		    	.append(" group by 1,2 order by 1,2").toString();

		    	String[] cols = 
		    	{
		    			"Site", "Category", " ",
		    			new StringBuilder("Margin ").append(weekDesc).append(" This Yr").toString(),
		    			" ",
		    			new StringBuilder("Margin ").append(weekDesc).append(" Last Yr").toString(),
		    			" ", "% +/-", " ",
		    			new StringBuilder("Margin ").append(monthDesc).append(" This Yr").toString(),
		    			" ",
		    			new StringBuilder("Margin ").append(monthDesc).append(" Last Yr").toString(),
		    			" ", "% +/-", " ",
		    			"Margin This YTD",
		    			" ",
		    			"Margin Last YTD",
		    			" ", "% +/-"
		    	};
		    		        			    
		    	report = new Report(new Reports(pm), "Weekly Margin Report by Site (Category Drilldown)", 0, 0, sql, cols, new String[][] {
		    			new String[] {}
		    	}, new float[] {}, document); 
		    		    
		    	report.setSecondLineDesc(new StringBuilder("Calendar ").append(weekDesc).toString());
		    	report.setFileName(new StringBuilder("weekly_margin_by_site_and_cat_wk")
		    		.append(weekDesc.substring(5)).toString());
	
		    	reportFile = (File)generateReport(report, report.getReport(), openReports, reportPathAndFilename).get(0);
			    if (reportFile != null && reportFile.exists() && reportsToEmail.contains(report.getReport())) {
			    	alternate = !alternate;
			    	addReportToEmailQueue(emailQueue, emailLegend, emailCatsUsed, report, "Margin Reports", reportFile, alternate);
			    }		    	
	    	}	    	
	    	
	    	/******************************************************************/
	    	/**** 
	    	 * Weekly Stock Position reports
	    	 */
	    	if (reportsToRun.contains("Weekly Stock Position by Site - Summary")) 
	    	{
		    	// Stock holding per site at the current time, limited to four site type domains
		    	// and to items with a positive retail price including VAT. Money values are cast
		    	// to integers, so the report shows whole amounts.
		    	sql = "select sh.site_code, sh.site_name, "
	            + "cast (sum(sh.qty_in_stock) as integer), "
	            + "cast (sum(sh.sales_price_vat) as integer) price_vat, "
	            + "cast (sum(sh.sales_price) as integer) price, "
	            + "cast (sum(sh.discounted_sales_price_vat) as integer) discounted_price_vat, "
	            + "cast (sum(sh.discounted_sales_price) as integer) discounted_price, "
	            + "cast (sum(sh.purchase_price) as integer) cost, "
	            + "cast(sum(fullypaid_allocated) as integer) fully_paid, "
	            + "cast(sum(deposit_allocated) as integer) deposit_paid, "
	            + "cast (sum(deposit_allocated_balance_due) as integer) balance_due, "
	            + "cast (sum(sh.purchase_price - fullypaid_allocated - deposit_allocated) as integer) cost_stock_avail "
	            + " from sp_stock_holding(CURRENT_TIMESTAMP,-1) sh, site s where sh.site_id = s.site_id "
	            + "and s.site_type_domain_id in (6000,6020,6050,6060) "
	    	    + " and sh.sales_price_vat > 0 "
	            + " group by sh.site_code, sh.site_name ";
		    		        			    
		    	// Each money heading ends with the company's default currency symbol, which is
		    	// read through the connection for every heading.
		    	String[] cols = {
		    			new StringBuilder("Site Code").toString(),
		    			new StringBuilder("Site Name").toString(),
		    			new StringBuilder("Qty in Stock").toString(),
		    			new StringBuilder("Retail Value\n")
		    				.append("inc.VAT (")
		    				.append(Currency.getDefaultCurrencySymbol(pm.getConnection()))
		    				.append(")")
		    				.toString(), 
		    			new StringBuilder("Retail Value\n")
		    				.append("excl.VAT (")
		    				.append(Currency.getDefaultCurrencySymbol(pm.getConnection()))
		    				.append(")")
		    				.toString(), 
		    			new StringBuilder("Retail Value with\n") 
		    				.append("Discounts inc.VAT (")
		    				.append(Currency.getDefaultCurrencySymbol(pm.getConnection()))
		    				.append(")")
		    				.toString(),
		    			new StringBuilder("Retail Value with\n") 
		    				.append("Discounts excl.VAT (")
		    				.append(Currency.getDefaultCurrencySymbol(pm.getConnection()))
		    				.append(")")
		    				.toString(),
		    			new StringBuilder("Cost of\nTotal Stock (")
		    				.append(Currency.getDefaultCurrencySymbol(pm.getConnection()))
		    				.append(")")
		    				.toString(),
		    			new StringBuilder("Cost of Fully\nPaid/Allocated (")
		    				.append(Currency.getDefaultCurrencySymbol(pm.getConnection()))
		    				.append(")")
		    				.toString(), 
		    			new StringBuilder("Cost of Deposit\nPaid/Allocated (")
		    				.append(Currency.getDefaultCurrencySymbol(pm.getConnection()))
		    				.append(")")
		    				.toString(),
		    			new StringBuilder("Balances\nDue (")
		    				.append(Currency.getDefaultCurrencySymbol(pm.getConnection()))
		    				.append(")")
		    				.toString(), 
		    			new StringBuilder("Cost of\nOn-hand Stock (")
		    				.append(Currency.getDefaultCurrencySymbol(pm.getConnection()))
		    				.append(")")
		    				.toString()
		    	};
		    		        			    
		    	report = new Report(new Reports(pm), "Weekly Stock Position by Site - Summary", 0, 0, sql, cols, new String[][] {
		    			new String[] {}
		    	}, new float[] {}, document); 
		    		    
		    	report.setSecondLineDesc(new StringBuilder("Calendar ").append(weekDesc).toString());
		    	report.setFileName(new StringBuilder("weekly_stock_position_by_site_wk")
		    		.append(weekDesc.substring(5)).toString());
	
		    	reportFile = (File)generateReport(report, report.getReport(), openReports, reportPathAndFilename).get(0);
			    if (reportFile != null && reportFile.exists() && reportsToEmail.contains(report.getReport())) {
			    	alternate = !alternate;
			    	addReportToEmailQueue(emailQueue, emailLegend, emailCatsUsed, report, "Stock Reports", reportFile, alternate);
			    }
	    	}
	    	
	    	if (reportsToRun.contains("Weekly Stock Position by Site - Detailed")) 
	    	{
	    		/* For this particular report, we don't want to suppress any values on the 
	    		 * final PDF.  Therefore we create a new instance of the document 
	    		 * writer before starting and do NOT call setSuppressRepeatingValueForCol
	    		 */
	    		document = new PDFWriter(PageSize.A4.rotate(), 31);
		    	
	    	    // Per-article rows rather than sums, ordered by site code, article code and
	    	    // description. The run keeps this new writer from here on, so the sales orders
	    	    // report after it is also written without the suppression.
	    	    sql = "select sh.site_code, va.vendor_article_code, va.short_description, "
		    		+ "cast(sh.qty_in_stock as integer), "
		    		+ "cast ((sh.sales_price_vat) as integer) price_vat, "
		    		+ "cast ((sh.sales_price) as integer) price, "
		    		+ "cast ((sh.discounted_sales_price_vat) as integer) discounted_price_vat, "
		    		+ "cast ((sh.discounted_sales_price) as integer) discounted_price, "
		    		+ "cast ((sh.purchase_price) as integer) cost, "
		    		+ "cast((fullypaid_allocated) as integer) fully_paid, "
		    		+ "cast((deposit_allocated) as integer) deposit_paid, "
		    		+ "cast ((deposit_allocated_balance_due) as integer) balance_due, "
		    		+ "cast ((sh.purchase_price - fullypaid_allocated - deposit_allocated) as integer) cost_stock_avail " 
	    	        + " from sp_stock_holding(CURRENT_TIMESTAMP,-1) sh, vendor_article va, site s "
	    	        + " where sh.site_id = s.site_id "
	    	        + "and s.site_type_domain_id in (6000,6020,6050,6060) "
	    	        + " and va.vendor_article_id = sh.vendor_article_id "
	    	        + " and sh.sales_price_vat > 0 "
	    	        + " order by 1,2,3";
		    		        			    
		    	String[] cols = {
		    			new StringBuilder("Site Code").toString(),
		    			new StringBuilder("Article Code").toString(),
		    			new StringBuilder("Description").toString(),
		    			new StringBuilder("Qty in Stock").toString(),
		    			new StringBuilder("Retail Value\n")
		    				.append("inc.VAT (")
		    				.append(Currency.getDefaultCurrencySymbol(pm.getConnection()))
		    				.append(")")
		    				.toString(), 
		    			new StringBuilder("Retail Value\n")
		    				.append("excl.VAT (")
		    				.append(Currency.getDefaultCurrencySymbol(pm.getConnection()))
		    				.append(")")
		    				.toString(), 
		    			new StringBuilder("Retail Value with\n") 
		    				.append("Discounts inc.VAT (")
		    				.append(Currency.getDefaultCurrencySymbol(pm.getConnection()))
		    				.append(")")
		    				.toString(),
		    			new StringBuilder("Retail Value with\n") 
		    				.append("Discounts excl.VAT (")
		    				.append(Currency.getDefaultCurrencySymbol(pm.getConnection()))
		    				.append(")")
		    				.toString(),
		    			new StringBuilder("Cost of\nTotal Stock (")
		    				.append(Currency.getDefaultCurrencySymbol(pm.getConnection()))
		    				.append(")")
		    				.toString(),
		    			new StringBuilder("Cost of Fully\nPaid/Allocated (")
		    				.append(Currency.getDefaultCurrencySymbol(pm.getConnection()))
		    				.append(")")
		    				.toString(), 
		    			new StringBuilder("Cost of Deposit\nPaid/Allocated (")
		    				.append(Currency.getDefaultCurrencySymbol(pm.getConnection()))
		    				.append(")")
		    				.toString(),
		    			new StringBuilder("Balances\nDue (")
		    				.append(Currency.getDefaultCurrencySymbol(pm.getConnection()))
		    				.append(")")
		    				.toString(), 
		    			new StringBuilder("Cost of\nOn-hand Stock (")
		    				.append(Currency.getDefaultCurrencySymbol(pm.getConnection()))
		    				.append(")")
		    				.toString()
		    	};
		    		        			    
		    	report = new Report(new Reports(pm), "Weekly Stock Position by Site - Detailed", 0, 0, sql, cols, new String[][] {
		    			new String[] {}
		    	}, new float[] {}, document); 
		    		    
		    	report.setSecondLineDesc(new StringBuilder("Calendar ").append(weekDesc).toString());
		    	report.setFileName(new StringBuilder("weekly_detailed_stock_position_by_site_wk")
		    		.append(weekDesc.substring(5)).toString());
	
		    	reportFile = (File)generateReport(report, report.getReport(), openReports, reportPathAndFilename).get(0);
			    if (reportFile != null && reportFile.exists() && reportsToEmail.contains(report.getReport())) {
			    	alternate = !alternate;
			    	addReportToEmailQueue(emailQueue, emailLegend, emailCatsUsed, report, "Stock Reports", reportFile, alternate);
			    }
	    	}	    	
	    	
	    	
	    	/******************************************************************/
	    	/**** 
	    	 * Weekly Sales Orders Report
	    	 */
	    	if (reportsToRun.contains("Weekly Sales Orders Report by Category")) 
	    	{
	    		// Sales order totals for the seven days up to now from sp_till_trans_readings,
	    		// skipping transactions with one order tracking type. Null amounts count as 0, and
	    		// net figures are gross minus VAT.
	    		sql = "select BREAKDOWN_DESC, "
	            + " cast(sum(case when QUOTE_TOTAL is null then 0 else QUOTE_TOTAL end) as float) QUOTE_TOTAL_GROSS,"
	            + " cast(sum(case when QUOTE_TOTAL is null then 0 else QUOTE_TOTAL end - case when QUOTE_TOTAL_VAT is null then 0 else QUOTE_TOTAL_VAT end) as float) QUOTE_TOTAL_NETT,"
	            + " sum(SALES_QUANTITY),"
	            + " sum(RETURNS_QUANTITY),"
	            + " cast(sum(case when ORDER_TOTAL is null then 0 else ORDER_TOTAL end) as float) ORDER_TOTAL_GROSS,"
	            + " cast(sum(case when ORDER_TOTAL is null then 0 else ORDER_TOTAL end - case when ORDER_TOTAL_VAT is null then 0 else ORDER_TOTAL_VAT end) as float) ORDER_TOTAL_NETT,"
	            + " cast(sum(case when PURCHASE_PRICE is null then 0 else case when TRANSACTION_LINE_TYPE_ID = 1001 then PURCHASE_PRICE else PURCHASE_PRICE end end) as float) PURCHASE_COST,"
	            + " cast(sum(case when breakdown_id = 0 then 0 else"
	            + " case when (ORDER_TOTAL - ORDER_TOTAL_VAT) is null then 0 else (ORDER_TOTAL - ORDER_TOTAL_VAT) end - case when PURCHASE_PRICE is null then 0 else case when TRANSACTION_LINE_TYPE_ID = 1001 then PURCHASE_PRICE else PURCHASE_PRICE end end"
	            + " end) as float) GROSS_PROFIT,"
	            + " cast(sum(case when TRANSACTION_DISCOUNT is null then 0 else TRANSACTION_DISCOUNT end + case when TRANSACTION_LINE_DISCOUNT is null then 0 else TRANSACTION_LINE_DISCOUNT end) as float) DISCOUNTS_GIVEN,"
	            + " cast(sum(case when INVOICE_TOTAL is null then 0 else INVOICE_TOTAL end) as float) INVOICE_TOTAL_GROSS,"
	            + " cast(sum(case when INVOICE_TOTAL is null then 0 else INVOICE_TOTAL end - case when INVOICE_TOTAL_VAT is null then 0 else INVOICE_TOTAL_VAT end) as float) INVOICE_TOTAL_NETT,"
	            + " cast(sum(SALES_ALLOCATION_GROSS+RETURNS_ALLOCATION_GROSS) as float) PAYMENT_GROSS,"
	            + " cast(sum(SALES_ALLOCATION_VAT+RETURNS_ALLOCATION_VAT) as float) PAYMENT_VAT,"
	            + " cast(sum((SALES_ALLOCATION_GROSS+RETURNS_ALLOCATION_GROSS) - (SALES_ALLOCATION_VAT+RETURNS_ALLOCATION_VAT)) as float) PAYMENT_NETT"
	    	    + " from sp_till_trans_readings(CURRENT_TIMESTAMP - 7, CURRENT_TIMESTAMP,-1,-1,2,0) sp"
	            + " where (MAX_ORDER_TRACKING_TYPE is null or MAX_ORDER_TRACKING_TYPE <> 100160)"
	            + " group by BREAKDOWN_SEQUENCE,BREAKDOWN_DESC ";
	    		
	    		// 16 headings for the 16 select columns; several take a label from the i18n key
	    		// ReportsHelper.0.
	    		String[] cols = {
	    				new StringBuilder("Category").toString(),
	    				new StringBuilder("Quotes +")
	    					.append(i18n.getInst().getString("ReportsHelper.0"))
	    					.append("(")
		    				.append(Currency.getDefaultCurrencySymbol(pm.getConnection()))
	    					.append(")")
	    					.toString(),
	    				new StringBuilder("Quotes (")
		    				.append(Currency.getDefaultCurrencySymbol(pm.getConnection()))
		    				.append(")")
		    				.toString(), 
	    				new StringBuilder("Sales").toString(),
	    				new StringBuilder("Returns").toString(),
	    				new StringBuilder("Orders + ")
	    					.append(i18n.getInst().getString("ReportsHelper.0"))
	    					.append(" (")
		    				.append(Currency.getDefaultCurrencySymbol(pm.getConnection()))
		    				.append(")")
		    				.toString(), 
	    				new StringBuilder("Orders (")
	    					.append(Currency.getDefaultCurrencySymbol(pm.getConnection()))
	    					.append(")").toString(),
	    				new StringBuilder("Purchase Cost (")
	    					.append(Currency.getDefaultCurrencySymbol(pm.getConnection()))
	    					.append(")")
	    					.toString(),
	    				new StringBuilder("Profit (")
	    					.append(Currency.getDefaultCurrencySymbol(pm.getConnection()))
	    					.append(")").toString(),
	    				new StringBuilder("Discounts Given (")
	    					.append(Currency.getDefaultCurrencySymbol(pm.getConnection()))
	    					.append(")").toString(),
	    				new StringBuilder("Invoiced + ")
	    					.append(i18n.getInst().getString("ReportsHelper.0"))
	    					.append(" (")
	    					.append(Currency.getDefaultCurrencySymbol(pm.getConnection()))
	    					.append(")")
	    					.toString(), 
	    				new StringBuilder("Invoiced (")
	    					.append(Currency.getDefaultCurrencySymbol(pm.getConnection()))
	    					.append(")").toString(),
	    				new StringBuilder("Payments Received + ")
	    					.append(i18n.getInst().getString("ReportsHelper.0"))
	    					.append(" (")
	    					.append(Currency.getDefaultCurrencySymbol(pm.getConnection()))
	    					.append(")").toString(),
	    				new StringBuilder(String.valueOf(i18n.getInst().getString("ReportsHelper.0")))
	    					.append(" Received (")
	    					.append(Currency.getDefaultCurrencySymbol(pm.getConnection()))
	    					.append(")")
	    					.toString(),
	    				new StringBuilder("Payments Received (")
	    					.append(Currency.getDefaultCurrencySymbol(pm.getConnection()))
	    					.append(")").toString()
	    		};
	    		        			    
	    		report = new Report(new Reports(pm), "Weekly Sales Orders Report by Category", 0, 0, sql, cols, new String[][] {
	            			new String[] {}
	            		}, new float[] {}, document); 
	        	
	    		report.setSecondLineDesc(new StringBuilder("Calendar ").append(weekDesc).toString());
	        	report.setFileName(new StringBuilder("weekly_sales_order_report_by_category_wk")
	        		.append(weekDesc.substring(5)).toString());
	    	
	        	reportFile = (File)generateReport(report, report.getReport(), openReports, reportPathAndFilename).get(0);
			    if (reportFile != null && reportFile.exists() && reportsToEmail.contains(report.getReport())) {
			    	alternate = !alternate;
			    	addReportToEmailQueue(emailQueue, emailLegend, emailCatsUsed, report, "Sales Order Reports", reportFile, alternate);
			    }
	    			
	    	}	    	
	    	
	    	// Add a spacer row before the closing info
	    	emailLegend.append("<tr><td><br /></td></tr>");
	    	// The closing section restarts the row shading, so its first row is shaded as well.
	    	alternate = true;
	    
	    	// Last Recorded Transaction by Site
	    	sql = "select s.site_code, s.site_name, max(th.transaction_date) last_transaction "
				+ " from transaction_hdr th, site s, till t "
				+ " where th.till_id = t.till_id "
				+ " and s.site_id = t.site_id "
				+ " group by s.site_code, s.site_name";

	    	// Last transaction time per site over all of its tills, formatted dd/MM/yyyy HH:mm for
	    	// the legend.
	    	SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	    	Connection conn = pm.getConnection();
	        stmt = null;
	        
	        try {
	        	
	            stmt = conn.createStatement();
	            ResultSet rs = stmt.executeQuery(sql);
	            					            
	            while (rs.next()){
	            	String desc = new StringBuilder(String.valueOf(rs.getString(1))).append(" - ").append(rs.getString(2)).toString();
					alternate = !alternate;
	    			// These rows go into the legend under their own heading, without a file. A
	    			// site with no transaction gets no row, since the join needs one.
	    			addEmailRow(emailLegend, emailCatsUsed, desc, sdf.format(rs.getTimestamp(3)), "Last Recorded Transaction by Site", alternate);
	    		}
	            
	        } catch (Exception ee) {
	            ee.printStackTrace();
	            // A failure here is rethrown to the outer catch, so the mail is not sent.
	            throw ee;
	        } finally {
	            if (stmt != null) {
	                stmt.close();
	            }
	        }  
	    	
	        // Close off the legend table and send the report
	    	emailLegend.append("</table>");
	        if (emailQueue != null) {
	        	// emailQueue is created at the start and never reassigned, so the mail goes out
	        	// whenever the run reaches this point, even with no queued files.
	        	MailHelper.sendReportsByEmail(emailAddress, emailQueue, emailLegend, weekDesc);
	        }
		}
		catch (Exception e){
			e.printStackTrace();
		}
		
		// Only the file of the last report generated is returned; earlier files exist only on disk
		// and in the mail.
		return reportFile;
	}

	/**
	 * Queues the file and adds its legend row, with the report name and the file name.
	 */
	private static void addReportToEmailQueue(final Vector emailQueue, final StringBuilder emailLegend, final Vector emailCatsUsed, final Report report, final String cat, final File reportFile, final boolean highlightRow) {
		emailQueue.add(reportFile);
		addEmailRow(emailLegend, emailCatsUsed, report.getReport(), reportFile.getName(), cat, highlightRow);
	}

	/**
	 * The first row of a category is preceded by an empty row and the bold category heading. A
	 * highlighted row has no background and a plain one the light grey f1f1f1, so rows alternate
	 * as callers flip the flag.
	 */
	private static void addEmailRow(final StringBuilder emailLegend, final Vector emailCatsUsed, final String col1desc, final String col2desc, final String cat, final boolean highlightRow) {
		if (emailCatsUsed.contains(cat) == false) {
			emailLegend.append("<tr><td>&nbsp;</td></tr>");
			emailLegend.append("<tr><td colspan=2><b>").append(cat).append("</b></td></tr>");
			emailCatsUsed.add(cat);
		}
		String highlight = "bgcolor='f1f1f1'";
		if (highlightRow)
			highlight = "";

		emailLegend.append("<tr><td ").append(highlight).append(">").append(col1desc).append("</td><td ").append(highlight).append(">&nbsp;&nbsp;</td><td ").append(highlight).append(">").append(col2desc)
				.append("</td></tr>");
	}

	/**
	 * Resolves the name under websitePath/reports and, after canonicalising, rejects any result
	 * outside that folder: a name of "../x" throws an IOException. A null name becomes a file
	 * called null.
	 */
	private static File reportFile(final String websitePath, final String name) throws IOException {
		final File dir = new File(websitePath, "reports").getCanonicalFile();
		final File file = new File(dir, String.valueOf(name)).getCanonicalFile();
		if (!file.toPath().startsWith(dir.toPath()))
			throw new IOException("Invalid report file name: " + name);
		return file;
	}

	/**
	 * Lets through null, or an optional minus sign followed by digits with surrounding spaces
	 * allowed: "-1" and " 12 " pass, while "12a" throws. The value is returned untrimmed.
	 */
	private static String criteriaNumber(final String value) throws SQLException {
		if (value != null && !value.trim().matches("-?[0-9]*"))
			throw new SQLException("Invalid report criteria value: " + value);
		return value;
	}

	/**
	 * Margin percentage without the cast: profit over net sales times 100, or 0 when sales are 0
	 * or less. '$' becomes the period prefix and '@' THIS or LAST, so (WTD, LAST) divides
	 * WTD_PROFIT_LAST by WTD_SALES_NET_LAST.
	 */
	private static String getMarginCalcNoCast(final String when, final String thisLast) {
		final String MARGIN_CALC = "case when sum($_SALES_NET_@) <= 0 then 0 else sum($_PROFIT_@)/sum($_SALES_NET_@)*100 end";
		return StringHelper.replace((StringHelper.replace(MARGIN_CALC, "$", when)), "@", thisLast);
	}

	/**
	 * The same margin cast to integer, used for the display text and for the zero test before the
	 * percentage difference: profit 30 on sales 120 gives 25.
	 */
	private static String getMarginCalc(final String when, final String thisLast) {
		final String MARGIN_CALC = "cast(case when sum($_SALES_NET_@) <= 0 then 0 else sum($_PROFIT_@)/sum($_SALES_NET_@)*100 end as integer)";
		return StringHelper.replace((StringHelper.replace(MARGIN_CALC, "$", when)), "@", thisLast);
	}

	/**
	 * This year's sales as a whole-number percentage change on last year's: 120 against 100 gives
	 * 20, and 50 against 100 gives -50. Last year at 0 gives 0, and 1200 against 100 gives 1100,
	 * which the range check turns into 0.
	 */
	private static String getPercentageDiffCalc(final String when) {
		// percentages outside -999..999 are reported as 0
		final String PERC_CALC1 = "case when sum($_SALES_NET_LAST) = 0 then 0 else (sum($_SALES_NET_THIS) / sum($_SALES_NET_LAST) * 100) - 100 end";
		final String PERC_CALC2 = "case when (" + PERC_CALC1 + ") between -999 and 999 then (" + PERC_CALC1 + ") else 0 end";
		final String PERC_CALC3 = "cast(" + PERC_CALC2 + " as INTEGER)";

		return StringHelper.replace(PERC_CALC3, "$", when);
	}

	/**
	 * Runs the summary stock report once from the command line, with the configured financial year
	 * start month, and mails it to the sample address; errors are printed.
	 */
	public static void main(final String args[]) {
		try {
			final Vector reportsToRun = new Vector();
			reportsToRun.add("Weekly Stock Position by Site - Summary");
			final int finYearStartMonth = new SystemOption().getValueInt("[ConfigurationOptions, CompanySettings, FinYearStartMonth]");
			System.out.println("finYearStartMonth: " + finYearStartMonth);
			generateGridSummaryReport(new PersistenceManager(true), reportsToRun, reportsToRun, "reports@mail.example", finYearStartMonth, true);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes a workbook of 30 rows with "Test" in every second cell of the first ten, in 10-point
	 * font and #,##0.0 format, and writes it to fileName.
	 */
	public static void createWorkbook(final String fileName) throws IOException {
		final HSSFWorkbook wb = new HSSFWorkbook();
		final HSSFSheet s = wb.createSheet();
		final HSSFCellStyle cs = wb.createCellStyle();
		final HSSFDataFormat df = wb.createDataFormat();
		final HSSFFont f = wb.createFont();

		f.setFontHeightInPoints((short) 10);
		cs.setFont(f);
		cs.setDataFormat(df.getFormat("#,##0.0"));

		wb.setSheetName(0, "Sheet Name");

		for (short rownum = 0; rownum < 30; rownum++) {
			final HSSFRow r = s.createRow(rownum);

			for (short cellnum = 0; cellnum < 10; cellnum += 2) {
				final HSSFCell c = r.createCell(cellnum);
				c.setCellValue("Test");
				c.setCellStyle(cs);
				// Sets the column after each text cell to 400 divided by 1/20 = 8000 units; POI
				// counts widths in 1/256 of a character, so this is about 31 characters.
				s.setColumnWidth((short) (cellnum + 1), (short) ((50 * 8) / ((double) 1 / 20)));
			}
		}

		final FileOutputStream out = new FileOutputStream(fileName);
		wb.write(out);
		out.close();
	}

	/**
	 * Servlet entry: reads the gateway parameters from the request and runs the report with no
	 * session.
	 */
	public static File generateReport(final String dbURL, final WebSite website, final HttpServletRequest request) throws Exception {
		final String companyName = request.getParameter("IR_REPORT-API-COMPANYNAME");
		final String tillName = request.getParameter("IR_REPORT-API-TILLNAME");
		final String reportName = request.getParameter("IR_REPORT-API-REPORTNAME");
		final String reportFileName = request.getParameter("IR_REPORT-API-REPORTFILENAME");
		final String criteriaModel = request.getParameter("IR_REPORT-API-REPORTCRITERIAMODEL");
		return generateReport(null, dbURL, website, companyName, tillName, reportName, reportFileName, criteriaModel);
	}

	/**
	 * Gateway-side run: rebuilds the criteria, opens the company's own database, writes the
	 * inclusion list and produces the report file. It returns null when nothing was written. Every
	 * failure is logged and swallowed, and a separate thread clears the temporary records
	 * afterwards.
	 */
	public static File generateReport(final HttpSession session, String dbURL, final WebSite website, final String companyName, final String tillName, final String reportName,
			final String reportFileName, final String criteriaModel) throws Exception {

		final boolean debug = false;
		ReportCriteriaModel reportModel = new ReportCriteriaModel();
		try {
			// A model that cannot be rebuilt is logged, and the run goes on with the default
			// model.
			reportModel.deserialise(criteriaModel, website);
		} catch (Exception ee) {
			if (website != null)
				website.writeToLog(criteriaModel);
			if (website != null)
				website.writeToLog(ee);
			else
				ee.printStackTrace();
		}

		if (String.valueOf(companyName).matches(".*[/\\\\].*")) // the company's database is a file of the folder of dbURL
			throw new IOException("Invalid company name: " + companyName);
		// The company name becomes the database file name within the folder that dbURL points to.
		dbURL = dbURL + companyName + ".FDB";
		final boolean useVirtualHo = dbURL.indexOf("/3055:") > -1; // e.g. "jdbc:firebirdsql:reportgateway.example/3055:C:/home/datastor/web/company.FDB";
		File generatedFile = null;
		final String className = "org.firebirdsql.jdbc.FBDriver";
		final String userName = "sysdba";
		final String pwd = useVirtualHo ? "<VIRTUAL_HO_DB_PASSWORD>" : PersistenceManager.localDBpassword;
		int tempRecordsGroupId = 0;
		Connection conn = null;

		try {
			if (debug && website != null)
				website.writeToLog("reporttest 10: " + "useVirtualHo: " + useVirtualHo + "   className: " + className + "   dbURL: " + dbURL + "   userName: " + userName + "   pwd: ****");

			final PersistenceManager pm = new PersistenceManager(false);
			if (debug && website != null)
				website.writeToLog("reporttest 20");

			java.lang.Class.forName(className).newInstance();
			conn = DriverManager.getConnection(dbURL, userName, pwd);
			// Autocommit is off, so the inclusion list and the report reads share one transaction,
			// committed in finally.
			conn.setAutoCommit(false);
			if (debug && website != null)
				website.writeToLog("reporttest 20");

			pm.setConnection(conn);
			// the company's currency, whose symbol the reports' column headings show
			pm.setCurrency(new Currency(pm));
			// A failure to build Reports with the website is swallowed, logged only when debug is
			// on. The check after the inclusion list then builds Reports without the website.
			if (pm.getReports() == null) {
				if (debug && website != null)
					website.writeToLog("reporttest 22");

				try {
					final Reports reports = new Reports(pm, website);
					if (debug && website != null)
						website.writeToLog("reporttest 23");

					pm.setReports(reports);
				} catch (Exception eee) {
					if (debug && website != null)
						website.writeToLog(eee);
				}
				if (debug && website != null)
					website.writeToLog("reporttest 24");

			}

			if (debug && website != null)
				website.writeToLog("reporttest 25");

			// The model writes its own inclusion rows and returns their group id; 0 or less means
			// nothing to report, and the method returns null.
			tempRecordsGroupId = reportModel.writeInclusionList(conn, website, tillName);
			if (debug && website != null)
				website.writeToLog("reporttest 26");

			if (tempRecordsGroupId > 0) {

				if (debug && website != null)
					website.writeToLog("reporttest 30: " + "tempRecordsGroupId: " + tempRecordsGroupId);

				if (pm.getReports() == null) {
					final Reports reports = new Reports(pm);
					pm.setReports(reports);
				}

				// Lookup order: the company's reports first. On a virtual head office the system
				// reports in two fixed folders follow, and if there is still no match the name is
				// run as a weekly grid report. Other databases use the default system reports.
				Report report = pm.getReports().lookupReport(reportName);
				System.out.println("ReportsHelper.generateReport: 10: report: " + report);

				if (report == null) {
					if (useVirtualHo) {
						try {
							report = new SystemReports(pm).lookupReport(reportName, "/home/inst1/intellig/webapps/reportgateway/formats/reports");
						} catch (Exception ee) {
							if (website != null)
								website.writeToLog(ee);
						}

						System.out.println("ReportsHelper.generateReport: 20: report: " + report);
						if (report == null) {
							try {
								report = new SystemReports(pm).lookupReport(reportName, "C:/Program Files/Apache Software Foundation/Tomcat 7.0/webapps/ROOT/formats/reports");
							} catch (final Exception ee) {
								CloudHelper.writeToLog(ee);
							}
						}

						System.out.println("ReportsHelper.generateReport: 30: report: " + report);
						if (report == null) {
							final Vector<String> reportsToRun = new Vector<String>();
							reportsToRun.add(reportName);
							final int finYearStartMonth = 1;
							// The grid report runs with an empty reportsToEmail, the financial
							// year starting in month 1 and files not opened.
							generatedFile = generateGridSummaryReport(pm, reportsToRun, new Vector(), null, finYearStartMonth, false, CloudHelper.getReportsPath(session, companyName, reportFileName));
						}

						System.out.println("ReportsHelper.generateReport: 40: report: " + report);
					} else {
						System.out.println("ReportsHelper.generateReport: 50: report: " + report);

						report = new SystemReports(pm).lookupReport(reportName);
					}
				}
				System.out.println("ReportsHelper.generateReport: 60: report: " + report + "   generatedFile: " + (generatedFile == null ? "null" : generatedFile.getAbsolutePath()));

				if (debug && website != null)
					website.writeToLog("reporttest 40");

				if (generatedFile == null) {
					// With a website, the output goes under its reports folder through reportFile,
					// which rejects names that resolve outside that folder; otherwise the cloud
					// reports path is used.
					String websitePath = CloudHelper.getReportsPath(session, companyName, reportFileName);
					if (website != null)
						websitePath = reportFile(website.getWebSitePath(), reportFileName).getPath();

					if (reportModel.getThirdLineDesc() != null)
						report.setThirdLineDesc(reportModel.getThirdLineDesc());

					// Passing the website makes generateReport take the local route, so
					// submitReport runs on this thread with the website as logger, and the file is
					// not opened.
					final Pair pair = generateReport(report, reportModel, tempRecordsGroupId, false, false, website, websitePath, false);

					if (debug && website != null)
						website.writeToLog("reporttest 80");

					// The file is taken from element 0 when present; a report that threw leaves
					// generatedFile null.
					if (pair != null && pair.get(0) != null)
						generatedFile = (File) pair.get(0);

					if (debug && website != null)
						website.writeToLog("reporttest 90");

				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
			if (website != null)
				website.writeToLog(e);
			else
				Logger.writeToLog("log.txt", e);
		} finally {
			// The transaction is committed, keeping the inclusion rows, before the connection
			// closes.
			if (conn != null) {
				try {
					conn.commit();
				} catch (SQLException e) {
				}
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}

			// The cleanup thread opens its own connection to the same database, deletes the
			// group's rows and commits. It runs even when no group was written, with group id 0.
			final int tempRecordsGroupId1 = tempRecordsGroupId;
			final String dbURL1 = dbURL;

			// clear the temporary inclusion records on a separate connection
			(new Thread(new Runnable() {
				@Override
				public void run() {
					Connection conn = null;
					try {
						final String className = "org.firebirdsql.jdbc.FBDriver";
						final String userName = "sysdba";
						final String pwd = useVirtualHo ? "<VIRTUAL_HO_DB_PASSWORD>" : PersistenceManager.localDBpassword;
						java.lang.Class.forName(className).newInstance();
						conn = DriverManager.getConnection(dbURL1, userName, pwd);
						conn.setAutoCommit(false);
						TempRecordList.clearTempRecordsGroupId(conn, tempRecordsGroupId1);
					} catch (final Exception e) {
						e.printStackTrace();
						if (website != null)
							website.writeToLog(e);
						else
							Logger.writeToLog("log.txt", e);
					}
					if (conn != null) {
						try {
							conn.commit();
						} catch (SQLException e) {
						}
						try {
							conn.close();
						} catch (SQLException e) {
						}
					}
				}
			})).start();
		}

		return generatedFile;
	}

	/**
	 * Handles both gateway calls. Without a report type it answers a status poll from marker
	 * files; with one it starts the report on a new thread and answers OK at once.
	 */
	public static final String processRequestInReportGateway(final HttpServletRequest request, WebSite website) {
		String retString = "";
		final WebSite website1 = website;

		final String reportName = request.getParameter("IR_REPORT-API-REPORTNAME");
		final String reportFileName = request.getParameter("IR_REPORT-API-REPORTFILENAME");

		final String reportType = request.getParameter("IR_REPORT-API-REPORTTYPE");
		// Status order: an -error file gives REPORTERROR: with its text, an -empty file overrides
		// that with REPORTEMPTY, and the report file itself overrides both with REPORTREADY. With
		// none of them the answer is NOREPORTOUTPUT. A rejected file name is logged and also
		// answered NOREPORTOUTPUT.
		if (reportType == null) {
			String output = "NOREPORTOUTPUT";
			try {
				final File errorFile = reportFile(website.getWebSitePath(), reportFileName + "-error");
				if (errorFile.exists()) {
					String errorString = "Unknown error";
					try {
						errorString = FileHelper.readFileToString(errorFile);
					} catch (final IOException e) {
					}
					output = "REPORTERROR:" + errorString;
				}

				if (reportFile(website.getWebSitePath(), reportFileName + "-empty").exists())
					output = "REPORTEMPTY";

				if (reportFile(website.getWebSitePath(), reportFileName).exists())
					output = "REPORTREADY";
			} catch (final IOException e) {
				website.writeToLog(e);
			}

			retString = output;
		} else {
			final String companyName = request.getParameter("IR_REPORT-API-COMPANYNAME");
			final String tillName = request.getParameter("IR_REPORT-API-TILLNAME");
			final String criteriaModel = request.getParameter("IR_REPORT-API-REPORTCRITERIAMODEL");

			(new Thread(new Runnable() {
				@Override
				public void run() {
					FileOutputStream fos = null;
					try {
						// The database folder comes from the reportgateway.database.url system
						// property when it is set.
						final File file = generateReport(null, System.getProperty("reportgateway.database.url", "jdbc:firebirdsql:reportgateway.example/3055:C:/home/datastor/web/"), website1, companyName, tillName, reportName, reportFileName,
								criteriaModel);
						// No file means the report was empty, so an -empty marker holding the
						// report name is written. A thrown exception writes an -error marker with
						// its message instead.
						if (file == null) {
							final File destFile = reportFile(website1.getWebSitePath(), reportFileName + "-empty");
							fos = new FileOutputStream(destFile);
							fos.write(reportName.getBytes());
						} else
							website1.writeToLog(file.getAbsolutePath());
					} catch (final Exception e) {
						website1.writeToLog(e);
						try {
							final File destFile = reportFile(website1.getWebSitePath(), reportFileName + "-error");
							fos = new FileOutputStream(destFile);
							fos.write((reportName + " failed with " + e.getMessage()).getBytes());
						} catch (final Exception e1) {
						}
					} finally {
						if (fos != null)
							try {
								fos.close();
							} catch (IOException eeee) {
							}
					}
				}
			})).start();
			// OK tells the client to start polling; it is sent before the report has run.
			retString = "OK";
		}

		return retString;
	}

	/**
	 * Connects the persistence manager to the virtual head office and returns that connection; a
	 * failure is reported and null returned.
	 */
	public static Connection connectToVirtualHost(final PersistenceManager pm) {
		try {
			pm.connectToVirtualHO();
			return pm.getVirtualHostConnection();
		} catch (final Exception ee) {
			ExceptionManager.handleException(null, ee);
			return null;
		}
	}

	/**
	 * Closes and forgets the virtual connection, only while the virtual head office option is on;
	 * errors while closing are ignored.
	 */
	public static void disconnectVirtualHost(final PersistenceManager pm) {
		if (SystemOption.isUseVirtualHeadOffice(pm)) {
			if (pm.getVirtualHostConnection() != null) {
				try {
					pm.getVirtualHostConnection().close();
				} catch (Exception e) {
				}

				try {
					pm.setVirtualHostConnection(null);
				} catch (Exception e) {
				}
			}
		}
	}

	
	/**
	 * Runs one report query and writes its output. It builds up to four heading lines, merges
	 * criteria into the SQL's placeholder characters, binds dates and reads all rows. Unless
	 * totalRow is set, it fills a SelectionTable and writes a PDF, an Excel file or both. With
	 * totalRow it returns only the rows, which is how the totals query's rows reach the main call.
	 */
	public static Pair submitReport(Report report, ReportCriteriaModel reportCriteriaModel, int tempRecordsGroupId, boolean totalRow, boolean openReport, LoggingInterface logger, String reportFilePathAndName, boolean debug, boolean runningInOwnThread) throws Exception {
		Vector rows = new Vector();
		File pdfFile = null;
		String sql = null;
		int reportHdrCnt = 0;
		String[] reportHeading;
		
		Connection sqlConn = null;
		// On its own thread the report opens a second database connection, closed in finally; if
		// opening fails, the persistence manager's connection is used.
		if(runningInOwnThread) {
			try{

				sqlConn = report.reports.pm.connectToDatabase();
			}catch(Exception ee){
				ee.printStackTrace();
				ExceptionManager.writeToErrorLog(ee);
				sqlConn = null;
			}
		}
		// Four heading slots: title, date or second line, optional third line, and location with
		// sort order; unused slots stay null.
		reportHeading = new String[4];
		// The main query with headings runs when params are skipped or this is not a totals call;
		// a totals call uses the report's total SQL and builds no headings.
		if(reportCriteriaModel.isSkipParams() || !totalRow) {
			String finalReportHeading = report.getReport();
			System.out.println("finalReportHeading: " + finalReportHeading);
			// A title such as "Stock Report..." loses its trailing dots in the heading.
			if(finalReportHeading.trim().endsWith("...")){
				finalReportHeading = finalReportHeading.substring(0, finalReportHeading.length()-3);
			}
			reportHeading[reportHdrCnt] = finalReportHeading;
			reportHdrCnt++;
			// The second heading is the date heading, replaced by the report's second-line text
			// when it has one; the third-line text is added only when set.
			reportHeading[reportHdrCnt] =  ((reportCriteriaModel == null) ? "" : reportCriteriaModel.getDateHeading() == null ? "" :
									reportCriteriaModel.getDateHeading());
			if(report.getSecondLineDesc() != null){
				reportHeading[reportHdrCnt] =  report.getSecondLineDesc();
			}
			reportHdrCnt++;
			if(report.getThirdLineDesc() != null){
				reportHeading[reportHdrCnt] =  report.getThirdLineDesc();
				reportHdrCnt++;
			}
			finalReportHeading += (reportCriteriaModel == null ? "" : " " + reportCriteriaModel.getDateHeading());
			String location = "";
			String siteId = reportCriteriaModel.getSiteId();
			String tillId = reportCriteriaModel.getTillId();
			// A site without a till means all tills of that site, so the site-only lookup below is
			// used.
			if(siteId != null && tillId == null) {
				tillId = "-1"; // point to roll up all tills
			}
			if(siteId != null && tillId != null) {
				// Site and till both -1 mean all sites, and no location is shown.
				if(siteId.equals("-1") && tillId.equals("-1")) {
					// do nothing; don't show site and till
				}else{
					if(!tillId.equals("-1")) {
						String siteDesc = "";
						String tillDesc = "";
						// A specific till shows as site name / till name; a failed lookup leaves
						// both names empty.
						String sql1 = "select s.site_name, t.till_name from site s, till t where s.site_id = t.site_id and t.till_id = " + Integer.parseInt(tillId);
						Connection conn = sqlConn == null ? 
								report.reports.pm.getConnection() : sqlConn;

						Statement stmt = null;
						try{
							stmt = conn.createStatement();
							ResultSet rs = stmt.executeQuery(sql1);
							if(rs.next()) {
								siteDesc = rs.getString(1);
								tillDesc = rs.getString(2);
							}
						}catch(Exception ee) {
							if(debug && logger != null) {
								logger.writeToLog(ee);
							}
						}finally{
							if(stmt != null) {
								try{
									stmt.close();
								}catch(Exception ee){
									; // do nothing
								}
							}
						}
						location = siteDesc + " / " + tillDesc;
					}else{
						if(!siteId.equals("-1")) {
							String siteDesc = "";
							if(debug && logger != null) {
								logger.writeToLog(siteId);
							}
							String sql1 = "select s.site_name from site s where s.site_id = " + Integer.parseInt(siteId);
							Connection conn = sqlConn == null ?
									report.reports.pm.getConnection() : sqlConn;

							Statement stmt = null;
							try{
								stmt = conn.createStatement();
								ResultSet rs = stmt.executeQuery(sql1);
								if(rs.next()) {
									siteDesc = rs.getString(1);
								}
							}catch(Exception ee) {
								if(debug && logger != null) {
									logger.writeToLog(ee);
								}
							}finally{
								if(stmt != null) {
									try{
										stmt.close();
									}catch(Exception ee){
										; // do nothing
									}
								}
							}
							location = siteDesc;
						}
					}
				}
			}else if(siteId != null) {
				String siteDesc = "";
				String sql1 = "select s.site_name from site s where s.site_id = " + Integer.parseInt(siteId);
				Connection conn = sqlConn == null ? 
						report.reports.pm.getConnection() : sqlConn;

				Statement stmt = null;
				try{
					stmt = conn.createStatement();
					ResultSet rs = stmt.executeQuery(sql1);
					if(rs.next()) {
						siteDesc = rs.getString(1);
					}
				}catch(Exception ee) {
					if(debug && logger != null) {
						logger.writeToLog(ee);
					}
				}finally{
					if(stmt != null) {
						try{
							stmt.close();
						}catch(Exception ee){
							; // do nothing
						}
					}
				}
				location = siteDesc;
			}
			// A null name from the database would read "null" and is shown as nothing.
			if(location == null || location.equals("null")) {
				location = "";
			}
			String sortOrder = reportCriteriaModel.getSortOrder();
			// A sort order other than natural order is added to the location: "Shop 1 ordered by
			// Price", or " Ordered by Price" when there is no location.
			if(sortOrder != null && !sortOrder.equals("") && !sortOrder.equalsIgnoreCase("natural order")) {
				reportHeading[reportHdrCnt] = location + (location.equals("") ? " O" : " o") + "rdered by TABLE_TYPE".replace("TABLE_TYPE", sortOrder);
			}else{
				reportHeading[reportHdrCnt] = location;
			}
			reportHdrCnt++;
			String sortPhrase = "";
			// Row 0 of the sort arrays holds the names offered to the user and row 1 the SQL for
			// each. The last matching entry with non-empty SQL is appended as an ORDER BY.
			for(int i = 0; i < report.getSortArrays()[0].length; i++) {
				if(report.getSortArrays()[0][i].equals(sortOrder) && !report.getSortArrays()[1][i].equals("")) {
					sortPhrase = " order by TABLE_TYPE".replace("TABLE_TYPE", report.getSortArrays()[1][i]);
				}
			}
			sql = report.getSql() + sortPhrase;
		}else{
			sql = report.getTotalSQL();
		}
		System.out.println("reporttest.generateReport 20");
		if(debug && logger != null) {
			logger.writeToLog("reporttest.generateReport 20");
		}
		
		// merge in the tempRecordsGroupId parameter
		while(sql.indexOf("$") >= 0) {
			// Each loop replaces every occurrence of its character. Values inserted by earlier
			// loops are scanned by later ones, so the order of these loops matters.
			sql = sql.substring(0, sql.indexOf("$")) + tempRecordsGroupId + sql.substring(sql.indexOf("$") + 1);
		}
		// merge in rootid
		while(sql.indexOf("@") >= 0) {
			// Root, site, till and stock move ids pass through criteriaNumber. Its SQLException is
			// thrown outside the try below, so its message reaches the caller unchanged.
			sql = sql.substring(0, sql.indexOf("@")) + criteriaNumber(reportCriteriaModel.getRootId()) + sql.substring(sql.indexOf("@") + 1);
		}
		// merge in siteId
		while(sql.indexOf("&") >= 0) {
			sql = sql.substring(0, sql.indexOf("&")) + criteriaNumber(reportCriteriaModel.getSiteId()) + sql.substring(sql.indexOf("&") + 1);
		}
		// merge in tillId
		while(sql.indexOf("£") >= 0) {
			sql = sql.substring(0, sql.indexOf("£")) + criteriaNumber(reportCriteriaModel.getTillId()) + sql.substring(sql.indexOf("£") + 1);
		}
		// merge in any report specific values
		while(sql.indexOf("\\") >= 0) {
			// The special values, the net price flag (1 or 0), the tag list id and the variation
			// level are merged without criteriaNumber.
			sql = sql.substring(0, sql.indexOf("\\")) + report.getSpecialValue() + sql.substring(sql.indexOf("\\") + 1);
		}
		while(sql.indexOf("#") >= 0) {
			sql = sql.substring(0, sql.indexOf("#")) + report.getSpecialValue1() + sql.substring(sql.indexOf("#") + 1);
		}
		while(sql.indexOf("~") >= 0) {
			sql = sql.substring(0, sql.indexOf("~")) + (reportCriteriaModel.isNetPriceMode() ? "1" : "0") + sql.substring(sql.indexOf("~") + 1);
		}
		while(sql.indexOf("{") >= 0) {
			sql = sql.substring(0, sql.indexOf("{")) + criteriaNumber(reportCriteriaModel.getStockMoveId()) + sql.substring(sql.indexOf("{") + 1);
		}
		while(sql.indexOf("}") >= 0) {
			sql = sql.substring(0, sql.indexOf("}")) + reportCriteriaModel.getTagListId() + sql.substring(sql.indexOf("}") + 1);
		}
		while(sql.indexOf("`") >= 0) {
			sql = sql.substring(0, sql.indexOf("`")) + reportCriteriaModel.getVariationLevel() + sql.substring(sql.indexOf("`") + 1);
		}
		// merge in any report specific values
		while(sql.indexOf("[") >= 0) {
			sql = sql.substring(0, sql.indexOf("[")) + report.getSpecialValue() + sql.substring(sql.indexOf("[") + 1);
		}
		// Adds Firebird's FIRST after the first "select": "select a from t" with 10 gives "select
		// FIRST 10 a from t". The character after select is dropped, so a single separating space
		// is expected there.
		if(reportCriteriaModel.getFirstNRowsValue() > 0) {
			int pos = sql.toLowerCase().indexOf("select");
			sql = sql.substring(0, pos + 6) + " FIRST " + reportCriteriaModel.getFirstNRowsValue() + " " + sql.substring(pos + 7);
		}
		System.out.println("reporttest.generateReport 30");
		if(reportCriteriaModel.getOtherCriteriaObject() != null) {
			for(int i = 0; i < reportCriteriaModel.getOtherCriteriaObject().size(); i++) {
				// Criteria objects fill the tokens ^0, ^1 and so on by position. Only period type
				// 4 gives a value: a first character of "3" gives required_order_qty_3_month. For
				// any other type the token is removed.
				String token = "^" + i;
				String value = ""; 
				if (report.paramPeriodType == 4){
					if(reportCriteriaModel.getOtherCriteriaObject().get(i) instanceof JComboBox){
						String monthValue = ((JComboBox)reportCriteriaModel.getOtherCriteriaObject().get(i)).getSelectedItem().toString().substring(0,1);
						value = "required_order_qty_" + monthValue + "_month" ; 
					}else{
						String monthValue = reportCriteriaModel.getOtherCriteriaObject().get(i).toString().substring(0,1);
						value = "required_order_qty_" + monthValue + "_month" ; 
					}
				
				}
				while(sql.indexOf(token) >= 0) { 
					sql = sql.substring(0, sql.indexOf(token)) + value + sql.substring(sql.indexOf(token)+token.length());
				}
			}
		}else if(reportCriteriaModel.getOtherCriteriaHashtable() != null){
			// Per-vendor quantities become nested cases under ^0: month 3 gives
			// required_order_qty_3_month, -2 gives required_order_qty_2_week and 0 gives 0. Two
			// vendors give "case when v.vendor_id = 5 then ... else case when v.vendor_id = 7 then
			// ... else 0 end end".
			String value = "";
			String ends = "";
			Iterator iter = reportCriteriaModel.getOtherCriteriaHashtable().keySet().iterator(); 
			while(iter.hasNext()){
				int vendorId = (Integer) iter.next();
				int monthValue = (Integer)reportCriteriaModel.getOtherCriteriaHashtable().get(new Integer(vendorId));
				if(iter.hasNext()){
					value = value + "case when v.vendor_id = " + vendorId + " then " + (monthValue == 0? "0":"required_order_qty_" + (monthValue < 0? monthValue * -1 : monthValue) + "_" + (monthValue < 0? "week":"month")) + " else ";
					ends = ends + " end ";
				}else{
					value = value + "case when v.vendor_id = " + vendorId + " then " + (monthValue == 0? "0":"required_order_qty_" + (monthValue < 0? monthValue * -1 : monthValue) + "_" + (monthValue < 0? "week":"month")) + " else 0 ";
					ends = ends + " end ";
				}
			}
			value = value + ends;
			String token = "^0";
			while(sql.indexOf(token) >= 0) { 
				sql = sql.substring(0, sql.indexOf(token)) + value + sql.substring(sql.indexOf(token)+token.length());
			}
		}
		if(debug && logger != null) {
			logger.writeToLog("reporttest.generateReport 30");
		}
		System.out.println("T32: " + sql);
		
		DebuggableStatement ps = null;
		Statement stmt = null;
		ResultSet rs = null;
		if(debug && logger != null) {
			logger.writeToLog("reporttest.generateReport 31");
		}
		try {
			if(sql.indexOf("?") > -1) {
				if(debug && logger != null) {
					logger.writeToLog("reporttest.generateReport 32");
				}
				Connection conn = sqlConn == null ? 
					report.reports.pm.getConnection() : sqlConn;
				
				ps = (DebuggableStatement)StatementFactory.getStatement(conn, sql, DebugLevel.ON);
				if(debug && logger != null) {
					logger.writeToLog("reporttest.generateReport 33");
				}
				if(reportCriteriaModel != null) {
					if(debug && logger != null) {
						logger.writeToLog("reporttest.generateReport 34");
					}
					// Question marks inside "jsp?" links in the SQL text are not parameters and
					// are subtracted from the count.
					int numQuestMarks = StringHelper.countOccurences("?", sql);
					int numJspQuestMarks = StringHelper.countOccurences("jsp?", sql, "jsp?".length());
					numQuestMarks = numQuestMarks - numJspQuestMarks;
					if(debug && logger != null) {
						logger.writeToLog("reporttest.generateReport 35: " + numQuestMarks);
					}
					for(int i=0; i<numQuestMarks; i++) {
						if(debug && logger != null) {
							logger.writeToLog("reporttest.generateReport 36");
						}
						// With a from/to range, every pair of marks gets the from and to dates.
						// With only one date, each mark gets that date set to 23:59:59. With
						// neither, each mark gets null.
						if(reportCriteriaModel.paramDatetime != null && reportCriteriaModel.paramDatetime.length == 2 && reportCriteriaModel.paramDatetime[1] != null) {
							if(debug && logger != null) {
								logger.writeToLog("reporttest.generateReport 37a");
							}
							SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
							System.out.println("reporttest.generateReport 30 40 " + new java.sql.Date(reportCriteriaModel.paramDatetime[1].getTime()) + "    " + sdf.format(reportCriteriaModel.paramDatetime[1].getTime()));
							ps.setDate(i+1, new java.sql.Date(reportCriteriaModel.paramDatetime[0].getTime()));
							i++;
							try{
								if(reportCriteriaModel != null && reportCriteriaModel.paramDatetime[1] != null) {
									ps.setDate(i+1, new java.sql.Date(reportCriteriaModel.paramDatetime[1].getTime()));
								}
							}catch(Exception ee1) {
								if(logger != null) {
									logger.writeToLog(ee1);
								}
							}
							if(debug && logger != null) {
								logger.writeToLog("reporttest.generateReport 38a");
							}
							if(debug && logger != null) {
								logger.writeToLog("reporttest.generateReport 39a: ");
							}
						}else if(reportCriteriaModel.paramDate != null && reportCriteriaModel.paramDate[0] != null){
							if(debug && logger != null) {
								logger.writeToLog("reporttest.generateReport 37b");
							}
							PersistenceCalendar cal = new PersistenceCalendar();
							cal.setTime(reportCriteriaModel.paramDate[0]);
							cal.set(Calendar.HOUR_OF_DAY, 23);
							cal.set(Calendar.MINUTE, 59);
							cal.set(Calendar.SECOND, 59);
							java.sql.Date date = new java.sql.Date(cal.getTimeInMillis());
							if(debug && logger != null) {
								logger.writeToLog("reporttest.generateReport 38b");
							}
							ps.setDate(i+1, date);
							if(debug && logger != null) {
								logger.writeToLog("reporttest.generateReport 38b: ");
							}
						}else {
							ps.setDate(i+1, null);
						}
					}
				}else{
					ps.setDate(1, null);
					ps.setDate(2, null);
				}
				if(logger != null) {
					logger.writeToLog("ReportsHelper.generateReport: " + reportHeading[0]+ "," + reportHeading[1]+ "," + reportHeading[2]+ "," + reportHeading[3]);
				}
				if(logger != null) {
					logger.writeToLog("    " + ps.toString());
				}
				System.out.println("reporttest.generateReport 50: " + ps.toString());
				// The query runs on the statement that the debuggable wrapper holds.
				rs = ps.ps.executeQuery();
				if(debug && logger != null) {
					logger.writeToLog("reporttest.generateReport 39.1");
				}
			}else{
				if(debug && logger != null) {
					logger.writeToLog("reporttest.generateReport 39.2");
				}
				Connection conn = sqlConn == null ? 
					report.reports.pm.getConnection() : sqlConn;
				stmt = conn.createStatement();
				if(logger != null) {
					logger.writeToLog("    " + sql);
				}
				System.out.println("reporttest.generateReport 60: " + sql);
				rs = stmt.executeQuery(sql);
				System.out.println("reporttest.generateReport 61: ");
				if(debug && logger != null) {
					logger.writeToLog("reporttest.generateReport 39.3");
				}
			}
			if(debug && logger != null) {
				logger.writeToLog("reporttest.generateReport 40: ");
			}
			
			
			// Headings come from the report's own column headings, and column labels from the
			// first row read.
			Vector headings = ArrayHelper.convertArrayToVector(report.getColHeadings());
			Vector columns = new Vector();
			Vector row;
			boolean firstRow = true;
		
			while(rs.next()) {
				row = new Vector();
				for(int col=0; col<rs.getMetaData().getColumnCount(); col++) {
					if(firstRow) {
						columns.add(rs.getMetaData().getColumnLabel(col + 1));
					}
					// Long binary columns are read as blobs and turned into text, VARCHAR values
					// go through replaceHtmlCode, and other types stay as the driver returns them.
					if(rs.getMetaData().getColumnType(col+1) == Types.LONGVARBINARY) {
						Blob blob = rs.getBlob(col + 1);
						String fullText = null;
						if (blob != null) {
							fullText = new String(ImageHelper.convertToByteArray(blob));
						}
						row.add(fullText);
					}else if(rs.getMetaData().getColumnType(col+1) == Types.VARCHAR){
						if(rs.getObject(col + 1) != null) {
							row.add(AbstractPersistenceObject.replaceHtmlCode(rs.getObject(col + 1) + ""));
						}else {
							row.add(rs.getObject(col + 1));
						}
					}else {
						row.add(rs.getObject(col + 1));
					}
				}
				rows.add(row);
				firstRow = false;
			}
			if(debug && logger != null) {
				logger.writeToLog("reporttest.generateReport 50: " + rows);
			}
			System.out.println("reporttest.generateReport 62: " + sql);
			// A totals call stops here and returns only the rows.
			if(totalRow) {
				// do nothing
			}else{
				// On the caller's thread an empty result throws at once. On its own thread the run
				// continues, and the PDF branch throws for the empty table instead.
				if(!runningInOwnThread) {
					if(rows.size() > 0) {
						// do nothing, this is ok
					}else {
						throw new Exception("Empty report generated");
					}
				}
				
				if(debug && logger != null) {
					logger.writeToLog("reporttest.generateReport 60");
				}
				// A new table for each call, with its total row shown.
				SelectionTable table = new SelectionTable();
				table.setShowTotalRow(true);
				if(debug && logger != null) {
					logger.writeToLog("reporttest.generateReport 70");
				}
				
				// Columns the report averages in its total row are set both on the table, named
				// "$colnum" plus the index, and on the PDF writer.
				if(report.getTotalRowUseAverageForCols() != null 
						&& report.getTotalRowUseAverageForCols().size() > 0) {
					
					for(Integer col : report.getTotalRowUseAverageForCols()) {
						table.setFooterTotalToAverage("$colnum" + col, false);
					}
					report.getPdfWriter().setTotalRowUseAverageForCols(report.getTotalRowUseAverageForCols());
				}
				// Title-specific renderers and footers are applied before the rows are loaded.
				formatReportTable(report.getReport(), table);
				if(debug && logger != null) {
					logger.writeToLog("reporttest.generateReport 80");
				}
				Vector totalRows = null;
				if(rows.size() > 0) {
					table.populateTable(rows, columns, headings);
					if(debug && logger != null) {
						logger.writeToLog("reporttest.generateReport 90");
					}
					// The totals query goes back through the argument overload with totalRow true,
					// stock move id -1 and no hashtable. That overload writes its arguments into
					// this same model, so the model keeps those values afterwards. Element 1 of
					// the returned Pair holds the total rows.
					if(report.getTotalSQL() != null) {
						int vaRootId = 0;
						try{
							vaRootId = Integer.parseInt(reportCriteriaModel.getRootId());
						}catch(Exception eeref){
							vaRootId = 0;
						}
						totalRows = (Vector)generateReport(
								report, 
								report.getReport(),  
								vaRootId, 
								tempRecordsGroupId, 
								reportCriteriaModel, 
								reportCriteriaModel.getOtherCriteriaObject(), 
								null, 
								reportCriteriaModel.getSiteId(), 
								reportCriteriaModel.getTillId(), 
								"-1", 
								reportCriteriaModel.getFirstNRowsValue(),
								reportCriteriaModel.getSortOrder(),
								reportCriteriaModel.isCopyContentToClipboard(), 
								true, 
								reportCriteriaModel.isNetPriceMode(), 
			                    reportCriteriaModel.isSkipParams(),
			                    true,
			                    reportCriteriaModel.getReportOutputFormat()).get(1);
					}
				}
				if(debug && logger != null) {
					logger.writeToLog("reporttest.generateReport 100");
				}
				if(new File("C:/Program Files/Apache Software Foundation/Tomcat 7.0/webapps/ROOT/log.txt").exists()) {
					try{CloudHelper.writeToLog("ReportsHelper" + "887733:10: FORCE_WRITE_FORMAT_BOTH: " + FORCE_WRITE_FORMAT_BOTH + "   reportCriteriaModel.getReportOutputFormat(): " + reportCriteriaModel.getReportOutputFormat());}catch(Exception eeee){;}
				}
				// Cloud paths are moved into a dated folder; other paths are kept.
				String theFilePathAndName = changeCloudReportsLocationAsDateBased(reportFilePathAndName);
				
				if(FORCE_WRITE_FORMAT_BOTH || reportCriteriaModel.getReportOutputFormat() == REPORT_OUTPUT_PDF 
								|| reportCriteriaModel.getReportOutputFormat() == REPORT_OUTPUT_BOTH) {
					if(debug && logger != null) {
						logger.writeToLog("reporttest.generateReport 110");
					}
					if(stmt == null) {
						Connection conn = 
							sqlConn == null ? 
								report.reports.pm.getConnection() : sqlConn;

						stmt = conn.createStatement();
					}
					// Document notes come from special value 1 as an object id, or else from the
					// static transaction_id; a failed lookup gives no notes.
					String docNote = "";
					try{
						if(report.getSpecialValue1() != null){
							docNote = getSpecialInstructionNotes(stmt, Integer.valueOf(report.getSpecialValue1()));
						}else if(transaction_id != 0){
							docNote = getSpecialInstructionNotes(stmt, transaction_id);
						}
					}catch(Exception eerw){
						eerw.printStackTrace();
						docNote = "";
					}
					// Letterhead writers always get notes set, a single space when there are none,
					// which replaces notes left from an earlier run.
					if(report.getPdfWriter() instanceof PDFWriterLetterHead){
						((PDFWriterLetterHead)report.getPdfWriter()).setInstructionNotes(" ");
						if(docNote != null && !docNote.equals("")){
							((PDFWriterLetterHead)report.getPdfWriter()).setInstructionNotes(docNote);
						}
					}
					
					if(new File("C:/Program Files/Apache Software Foundation/Tomcat 7.0/webapps/ROOT/log.txt").exists()) {
						try{CloudHelper.writeToLog("ReportsHelper" + "887733:30: writing PDF: " + reportFilePathAndName.replace(".xls", ".pdf"));}catch(Exception eeee){;}
					}
					// The same path serves both formats; only the extension is swapped for each
					// file.
					if(theFilePathAndName != null){
						theFilePathAndName = theFilePathAndName.replace(".xls", ".pdf");
					}
					
					System.out.println("reportHeading: " + ArrayHelper.convertArrayToVector(reportHeading) + "     report.Mode(): " + report.getSellingMode());
					
					// An empty table throws here, which is how an own-thread run with no rows
					// ends.
					if(table.getRowCount()>0){
						pdfFile = report.getPdfWriter().writePDF(report.getFileName().replace(".xls", ".pdf"), table, reportHeading, reportCriteriaModel.isCopyContentToClipboard(), report.overrideColWidthPercs, totalRows,theFilePathAndName,report.getSellingMode());
					}
					else{
						throw new Exception("Empty report generated");
					}
					if(new File("C:/Program Files/Apache Software Foundation/Tomcat 7.0/webapps/ROOT/log.txt").exists()) {
						try{CloudHelper.writeToLog("ReportsHelper" + "887733:40: written PDF: " + (pdfFile == null ? "null" : pdfFile.getAbsolutePath()));}catch(Exception eeee){;}
					}
					if(PDFPrint) {
						printPDF(pdfFile);
					}
					if(debug && logger != null) {
						logger.writeToLog("reporttest.generateReport 120");
					}
				}
				if(new File("C:/Program Files/Apache Software Foundation/Tomcat 7.0/webapps/ROOT/log.txt").exists()) {
					try{CloudHelper.writeToLog("ReportsHelper" + "887733:50: FORCE_WRITE_FORMAT_BOTH: " + FORCE_WRITE_FORMAT_BOTH + "   reportCriteriaModel.getReportOutputFormat(): " + reportCriteriaModel.getReportOutputFormat());}catch(Exception eeee){;}
				}
				if(FORCE_WRITE_FORMAT_BOTH || reportCriteriaModel.getReportOutputFormat() == REPORT_OUTPUT_EXCEL 
					|| reportCriteriaModel.getReportOutputFormat() == REPORT_OUTPUT_BOTH) {
					if(new File("C:/Program Files/Apache Software Foundation/Tomcat 7.0/webapps/ROOT/log.txt").exists()) {
						try{CloudHelper.writeToLog("ReportsHelper" + "887733:60: writing XLS: " + reportFilePathAndName.replace(".pdf", ".xls"));}catch(Exception eeee){;}
					}
					if(debug && logger != null) {
						logger.writeToLog("reporttest.generateReport 130");
					}
					
					if(theFilePathAndName != null){
						theFilePathAndName = theFilePathAndName.replace(".pdf", ".xls");
					}
					// With both formats the Excel file is written last, so the returned file is
					// the workbook.
					pdfFile = new ExcelWriter().writePDF(report.getFileName().replace(".pdf", ".xls"), table, reportHeading, reportCriteriaModel.isCopyContentToClipboard(), report.overrideColWidthPercs, totalRows,theFilePathAndName);
					if(debug && logger != null) {
						logger.writeToLog("reporttest.generateReport 140");
					}
					if(new File("C:/Program Files/Apache Software Foundation/Tomcat 7.0/webapps/ROOT/log.txt").exists()) {
						try{CloudHelper.writeToLog("ReportsHelper" + "887733:70: written XLS: " + (pdfFile == null ? "null" : pdfFile.getAbsolutePath()));}catch(Exception eeee){;}
					}
				}
				if(debug && logger != null) {
					logger.writeToLog("reporttest.generateReport 150");
				}
				// Only desktop runs with no logger open the file, and only when it was not sent to
				// the printer.
				if(logger == null && openReport) {
					if(debug && logger != null) {
						logger.writeToLog("reporttest.generateReport 160");
					}
					if(!PDFPrint) {
						System.out.println("pdfFile: " + pdfFile);
						if(pdfFile != null) {
							System.out.println("pdfFile: " + pdfFile.getAbsoluteFile());
						}
						FileHelper.openWithDefaultHandler(pdfFile.getAbsoluteFile() + "");
					}
				}
				if(debug && logger != null) {
					logger.writeToLog("reporttest.generateReport 170");
				}
			}
		}catch(Exception ee) {
			ExceptionManager.writeToErrorLog(ee);
			ee.printStackTrace();
			// The empty-report message passes through; every other failure is logged and replaced
			// by the generic message.
			if("Empty report generated".equals(ee.getMessage()))
				throw ee;
			else
				throw new Exception("Exception occured and please check log for more details");
		}finally{
			if(ps != null) {
				try{
					ps.close();
				}catch(Exception ee) {
					; // do nothing
				}
			}
			if(stmt != null) {
				try{
					stmt.close();
				}catch(Exception ee) {
					; // do nothing
				}
			}
			// Closes only the connection this call opened for its own thread.
			if(sqlConn != null) {
				try{
					sqlConn.close();
				}catch(Exception ee) {
					; // do nothing
				}
			}
		}
		if(debug && logger != null) {
			logger.writeToLog("reporttest.generateReport 180");
		}
		return new Pair(pdfFile, rows);
		
	}

    /**
     * Moves a report file under the website path into year/month/date folders, taken from the
     * yyyyMMdd prefix of its file name; the prefix and the character after it are dropped from the name.
     * On any failure the original path is returned.
     */
    public static String changeCloudReportsLocationAsDateBased(String reportFilePathAndName) {
        // Only paths under the cloud website path are moved.
        if (reportFilePathAndName != null && reportFilePathAndName.startsWith(CloudHelper.WEBSITE_PATH)) {
            String theFilePathAndName = reportFilePathAndName;

            if (new java.io.File("C:/Program Files/Apache Software Foundation/Tomcat 7.0/webapps/ROOT/log.txt").exists()) {
                CloudHelper.writeToLog("ReportsHelper887733:11: theFilePathAndName: " + theFilePathAndName + "   CloudHelper.WEBSITE_PATH: " + CloudHelper.WEBSITE_PATH + "     match: " + theFilePathAndName.startsWith(CloudHelper.WEBSITE_PATH));
            }

            try {
                GregorianCalendar gc = new GregorianCalendar();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                int idx;
                String theFilename;

                idx = theFilePathAndName.replace("\\", "/").lastIndexOf("/");
                theFilename = theFilePathAndName.substring(idx + 1);

                // The first 8 characters of the file name must parse as yyyyMMdd; the 9th
                // character, the separator, is dropped with them.
                String dateStr = theFilename.substring(0, 8);
                System.out.println("dateStr: " + dateStr + "    theFilename: " + theFilename);

                gc.setTime(sdf.parse(dateStr));
                theFilename = theFilename.substring(9);

                // Year folder, then the month folder name CloudHelper lists for the 0-based
                // calendar month, then a yyyy-MM-dd folder. A file YYYYMMDD-x.pdf in d/ ends up as
                // d/YYYY/<month>/YYYY-MM-DD/x.pdf.
                String extraFolders = gc.get(Calendar.YEAR) + "/" + CloudHelper.CLOUD_FILETREE_MONTH[gc.get(Calendar.MONTH)];

                String folders = "";
                idx = theFilePathAndName.replace("\\", "/").lastIndexOf("/");
                if (idx > -1) {
                    folders = theFilePathAndName.substring(0, idx + 1);
                    folders += extraFolders + "/";
                }

                folders += dateStr.substring(0, 4) + "-" + dateStr.substring(4, 6) + "-" + dateStr.substring(6, 8) + "/";

                theFilePathAndName = folders + theFilename;

                // The folders are created now; the file itself is written later by the caller.
                new java.io.File(folders).mkdirs();
                System.out.println("folders: " + folders);
                System.out.println("theFilename: " + theFilename);
            } catch (Exception ex) {
                ex.printStackTrace();
                theFilePathAndName = reportFilePathAndName;
            }

            return theFilePathAndName;
        } else {
            return reportFilePathAndName;
        }
    }

    /**
     * returns list of articles and quantities sold at the site since the given date, to replenish the shop
     * @param pm persistence manager providing the connection
     * @param dateFrom start of the sales period
     * @param siteId site whose sales are read
     * @param isSortByCategory whether to read the sorted list from sp_till_products_to_replenish
     * @return pairs of vendor article code, short description and quantity sold
     * @throws Exception
     */
    public static ArrayList<Pair> getArticleSalesForShopReplenishment(PersistenceManager pm, Timestamp dateFrom, int siteId,
            boolean isSortByCategory) throws Exception {
        String sql = "";

        // The category-sorted list comes from the procedure, ordered by category path and
        // description.
        if (isSortByCategory) {
            // The date goes into the SQL as the Timestamp's text in quotes.
            sql = " select VENDOR_ARTICLE_CODE, SHORT_DESCRIPTION , QTY_SOLD " + " from sp_till_products_to_replenish('"
                    + dateFrom + "'," + siteId + ") " + " order by FULL_PATH,SHORT_DESCRIPTION ";
        } else {
            // Otherwise sums the quantity on sales lines since dateFrom at the site's tills, for
            // two article types and skipping transactions with one order tracking type, grouped by
            // code and description.
            sql = " select  va.vendor_article_code, va.short_description , sum(tl.QUANTITY) sold "
                    + " from vendor_article va  inner join vendor_article pva on pva.vendor_article_id = va.preferred_vendor_article_id "
                    + "  inner join article a on va.article_id = a.article_id " + "  inner join transaction_line tl on tl.vendor_article_id = va.vendor_article_id and tl.created_on between '" + dateFrom
                    + "' and  current_timestamp "
                    + " inner join transaction_hdr t on t.transaction_id = tl.transaction_id and t.transaction_type_domain_id < 1035 and t.transaction_type_domain_id = 1030  "
                    + "  inner join till ti on ti.till_id = t.till_id " + " where " + " ti.site_id = " + siteId + " and  " +
                    " a.article_type_domain_id in (1010,1016) " + " " + " " +
                    " and not exists (select 1 from order_tracking ot where ot.transaction_id = t.transaction_id and ot.order_tracking_type_domain_id = 100160)  " + "  group by 1,2  ";
        }

        System.out.println("getArticleSalesForShopReplenishment sql" + sql);

        Statement stmt = null;
        ResultSet rSet = null;
        ArrayList<Pair> articleSales = new ArrayList<Pair>();
        try {
            stmt = pm.getConnection().createStatement();
            rSet = stmt.executeQuery(sql);

            while (rSet.next()) {
                // Each Pair holds the code, the description and the quantity sold.
                Pair temp = new Pair(rSet.getString(1), rSet.getString(2), rSet.getInt(3));
                articleSales.add(temp);
            }
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception ex) {}
            }
        }

        return articleSales;
    }

}
