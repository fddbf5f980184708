/*
 * Defines the report catalogue: static SQL templates with substitution markers, matching
 * column-header arrays and display names, and a Reports object whose constructor fills reportList
 * with Report objects built from them, each with sort choices, column widths and a PDF writer.
 * Static fields are computed once when the class loads, from SystemOption and i18n, in declaration
 * order, so a field may only read fields above it. The constructor also rewrites month headers
 * inside shared static header arrays. Factory methods such as getPurchaseOrderReport build a fresh
 * Report on each call without adding it, and getReport, lookupReport and getReportType search
 * reportList by name.
 */
package co.obvanex.persistence;

import java.util.ArrayList;
import co.obvanex.model.utils.PDFWriter;
import co.obvanex.model.utils.PDFWriterCustomerAveSpend;
import co.obvanex.model.utils.PDFWriterLeagueTable;
import co.obvanex.model.utils.PDFWriterLetterHead;
import co.obvanex.model.utils.PDFWriterLetterHeadCustomerStatement;
import co.obvanex.model.utils.PDFWriterLetterHeadTransDocument;
import co.obvanex.model.utils.PDFWriterPurchasesOverSales;
import co.obvanex.model.utils.PDFWriterReplenEstOrderValue;
import co.obvanex.model.utils.helpers.ArrayHelper;
import co.obvanex.model.website.WebSite;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import co.obvanex.model.TillPanelModelInterface;
import co.obvanex.model.utils.PDFWriterLetterHeadOrder;
import co.obvanex.ui.datanavigation.SelectionTable;
import com.lowagie.text.Cell;
import com.lowagie.text.Table;
import co.obvanex.persistence.utils.PersistenceCalendar;
import java.util.Calendar;
import java.util.Vector;

/**
 * SQL templates for reports. Besides JDBC ? parameters, the text carries marker characters ($, &,
 * £, #, @, \, ^0) that are not parameters. Where a marker repeats, as in (& = -1 or ... = &),
 * every occurrence needs the same value for the filter to mean anything.
 *
// SQL text for the reports and the transaction document queries.
 *
 * Holds report SQL text and report column headers. All of them are built once, when the class is
 * initialised, in the order they are declared.
 *
 * Holds the column header sets, report parameter codes and a persistence manager for reports.
 * Several headers are built in static initializers that call i18n.getInst(), so i18n must be
 * usable the first time this class is touched. If that call throws, Java raises an
 * ExceptionInInitializerError and the class stays unusable for the rest of the run.
 *
 * Predefined management reports.
 *
 * Builds Report definitions. Each one pairs a query with column names, sort choices (row 0 holds
 * labels, row 1 holds the matching ORDER BY text, and both rows are the same length), column
 * widths and a writer.
 */
public class Reports {


	public static final int REPLEN_DAYS_HISTORY_ANALYSE = 84;
	
	/**
	 * Read once, when the class loads. The billing, picking and invoice SQL below are concatenated
	 * at that same moment, so when it is true they select unit_price_net and line_price_net
	 * instead of unit_price and line_price for good. A later change to the option is not seen by
	 * these strings while the class stays loaded.
	 */
	static final boolean isShowVATSeperately = SystemOption.isAlwaysShowVATSeperatelyOnDocs();
	
	// Columns to use in docs and reports
	static final String codeToUseOnTillDocs = SystemOption.getArticleCodeToUseOnTillDocs();
	
	/**
	 * Picks the article-code expression for the picking note. "S" gives the supplier code, "B"
	 * gives vendor code then supplier code joined by ' / ', "C" gives barcode then vendor code
	 * separated by a space, and null or any other value gives the vendor code alone. For example
	 * "B" yields sp.vendor_article_code||' / '||sp.supplier_vendor_article_code. The constructor
	 * widens the picking note's code column by the same letters, so a new letter here needs a
	 * matching width case there.
	 */
	static final String columnToUseOnTillDocs = 
			(codeToUseOnTillDocs != null && codeToUseOnTillDocs.equals("S") ? "sp.supplier_vendor_article_code" : 			// supplier article code
				(codeToUseOnTillDocs != null && codeToUseOnTillDocs.equals("B") ? "sp.vendor_article_code||' / '||sp.supplier_vendor_article_code" :
					(codeToUseOnTillDocs != null && codeToUseOnTillDocs.equals("C") ? "sp.barcode||' '||sp.vendor_article_code" : "sp.vendor_article_code")));					// vendor article code

	/**
	 * Article-code column for REPORT_REPLEN_SALES_HISTORY_SQL. "S" and "B" both select the
	 * preferred article's code (pva), while any other value or null selects the article's own code
	 * (va); unlike columnToUseOnTillDocs, "C" falls to the default here. The field must stay above
	 * that SQL constant, because Java rejects a static initializer that reads a later field by its
	 * simple name.
	 */
	static final String columnToUseInReports =
			(codeToUseOnTillDocs != null && codeToUseOnTillDocs.equals("S") ? "pva.vendor_article_code" : 			// supplier article code
				(codeToUseOnTillDocs != null && codeToUseOnTillDocs.equals("B") ? "pva.vendor_article_code" : "va.vendor_article_code"));						// vendor article code
	
	/**
	 * Display names of reports. The constructor registers reports with the same texts written as
	 * literals rather than through these constants, and getReportType and lookupReport compare
	 * whole names ignoring case, so a constant and its literal must be edited together for a
	 * lookup by constant to keep finding the report.
	 */
	public static final String REPORT_BANK_RECONCILIATION = "Bank Reconciliation Report";
	
	public static final String REPORT_ARTICLE_LEAGUE_TABLE = "Article League Table";
	public static final String REPORT_TAG_LEAUGE_TABLE = "Tag League Table";
	public static final String REPORT_SUPPLIER_LEAGUE_TABLE = "Supplier League Table";
	/**
	 * The trailing space is part of the name. The constructor registers the report with it,
	 * getReplenReportMonthColumnNames compares against it with equals, getReportType and
	 * lookupReport compare whole names, and getReport needs the question to start with the full
	 * stored name, so a caller that drops the space finds nothing by any of the four routes.
	 */
	public static final String REPORT_REPLENISHMENT = "Replenishment Report by Article ";
	public static final String REPORT_REPLEN_EST_VALUE_SUMMARY = "Replenishment Report by Supplier";
	public static final String REPORT_ARTICLE_LISTING = "Article Listing";
	public static final String REPORT_ARTICLE_STOCK_TAKE = "Form - Article Stocktake";
	public static final String REPORT_ARTICLE_SALES_FOR_SHOP_REPLEN = "Form - Shop Floor Replenishment";
	/**
	 * getReplenReportMonthColumnNames tests for exactly this text with equals, so it is
	 * case-sensitive there even though the lookup methods ignore case; changing the title in one
	 * place only would send its headers down the six-month branch.
	 */
	public static final String REPORT_ARTICLE_SALES = "Article Sales Report - 12 Month Purchases over Sales";
	/**
	 * Not tested in getReplenReportMonthColumnNames, so its headers take the six-month branch,
	 * relabelling the m1 to m6 slots only.
	 */
	public static final String REPORT_REPLEN_SALES_HISTORY = "Replenishment Report - Six Months Sales History";	
	public static final String REPORT_ARTICLE_SALES_BY_CATEGORY = "Article Sales Report - Summary by Category";
	public static final String REPORT_STOCK_HOLDING_BY_CATEGORY = "Stock Holding - Summary by Category";
	public static final String REPORT_CATEGORY_CUSTOMER_AVERAGE_SPEND = "Average Customer Spend Report - Summary by Category";
	public static final String REPORT_PLACE_ORDER = "Supplier Letter - Place Order";
	/**
	 * Same text as REPORT_PLACE_ORDER, and getPlaceOrderNonStockReport titles its report with it
	 * too. The constructor adds only the report from getPlaceOrderReport to reportList, so a
	 * lookup by this text there returns the stock version.
	 */
	public static final String REPORT_PLACE_ORDER_NON_STOCK = "Supplier Letter - Place Order";
	public static final String REPORT_ORDERS_BY_CATEGORY = "Sales Orders Report - Summary by Category";
	public static final String REPORT_PLACE_ORDER_DETAILED = "Replenishment Report - Place Order Details";
	public static final String REPORT_GOODS_IN_RETURNS = "Supplier Letter - Damages on Goods-In";
	public static final String REPORT_REQUEST_STOCK_IMAGES = "Supplier Letter - Request for Stock Images";
	/**
	 * Used as a literal title by the constructor; REPORT_CUSTOMERS_PRODUCTS below is registered
	 * the same way with a date range and a status filter.
	 */
	public static final String REPORT_CUSTOMERS_AWAITING_PRODUCTS = "Customers Awaiting Products";
	public static final String REPORT_CUSTOMERS_PRODUCTS = "Customer Product List";
	public static final String REPORT_STOCK_MOVEMENT = "Stock Movement Report";
	public static final String REPORT_PURCHASE_ORDER = "Purchase Order";
	
	public static final String REPORT_MANAGEMENT_WEEKLY_BY_REGION = "Weekly Sales Report by Region";
	public static final String REPORT_MANAGEMENT_WEEKLY_BY_SITE = "Weekly Sales Report by Site";
	public static final String REPORT_MANAGEMENT_WEEKLY_BY_CAT = "Weekly Sales Report by Category";
	public static final String REPORT_MANAGEMENT_WEEKLY_BY_CAT_SITE = "Weekly Sales Report by Category (Site Drilldown)";
	public static final String REPORT_MANAGEMENT_WEEKLY_BY_SITE_CAT = "Weekly Sales Report by Site (Category Drilldown)";
	
	public static final String REPORT_MANAGEMENT_WEEKLY_MARGIN_BY_REGION = "Weekly Margin Report by Region";
	public static final String REPORT_MANAGEMENT_WEEKLY_MARGIN_BY_SITE = "Weekly Margin Report by Site";
	public static final String REPORT_MANAGEMENT_WEEKLY_MARGIN_BY_CAT = "Weekly Margin Report by Category";
	public static final String REPORT_MANAGEMENT_WEEKLY_MARGIN_BY_CAT_SITE = "Weekly Margin Report by Category (Site Drilldown)";
	public static final String REPORT_MANAGEMENT_WEEKLY_MARGIN_BY_SITE_CAT = "Weekly Margin Report by Site (Category Drilldown)";

	public static final String REPORT_MANAGEMENT_WEEKLY_STOCK_POSITION = "Weekly Stock Position by Site - Summary";
	public static final String REPORT_MANAGEMENT_WEEKLY_STOCK_POSITION_DETAIL = "Weekly Stock Position by Site - Detailed";
	
	public static final String REPORT_MANAGEMENT_WEEKLY_SALES_ORDERS_BY_CATEGORY = "Weekly Sales Orders Report by Category";

	/**
	 * Thirteen names in menu order. The constructor adds no report under any of them, so
	 * getReport, lookupReport and getReportType return null or -1 for them unless a caller has
	 * added such a report with addReport.
	 */
	public static final String[] MANAGEMENT_REPORTS = { 
		REPORT_MANAGEMENT_WEEKLY_BY_REGION, 
		REPORT_MANAGEMENT_WEEKLY_BY_SITE, 
		REPORT_MANAGEMENT_WEEKLY_BY_CAT, 
		REPORT_MANAGEMENT_WEEKLY_BY_CAT_SITE, 
		REPORT_MANAGEMENT_WEEKLY_BY_SITE_CAT,
		REPORT_MANAGEMENT_WEEKLY_MARGIN_BY_REGION, 
		REPORT_MANAGEMENT_WEEKLY_MARGIN_BY_SITE, 
		REPORT_MANAGEMENT_WEEKLY_MARGIN_BY_CAT, 
		REPORT_MANAGEMENT_WEEKLY_MARGIN_BY_CAT_SITE, 
		REPORT_MANAGEMENT_WEEKLY_MARGIN_BY_SITE_CAT,
		REPORT_MANAGEMENT_WEEKLY_STOCK_POSITION,
		REPORT_MANAGEMENT_WEEKLY_STOCK_POSITION_DETAIL,
		REPORT_MANAGEMENT_WEEKLY_SALES_ORDERS_BY_CATEGORY
	};
	
	/**
	 * Title used by getPackedOrdersReport, and REPORT_PICKED_ORDERS by getPickedOrdersReport;
	 * neither report is added to reportList by the constructor, so these names are found only
	 * after a caller adds the returned object.
	 */
	public static final String REPORT_PACKED_ORDERS = "Orders Ready for Despatch";
	public static final String REPORT_PICKED_ORDERS = "Orders Ready for Packing";
	
	/**
	 * Title registered by the constructor with REPORT_STAFF_SALES_SQL's text, filtered to the
	 * operators held in the temporary record group.
	 */
	public static final String REPORT_STAFF_SALES = "Sales by Staff";

	// Account 
	public static final String REPORT_CUSTOMER_SALES_SUMMARY = "Customer Sales Summary";
	public static final String REPORT_CUSTOMER_SALES_DETAIL = "Customer Sales Detail";
	public static final String REPORT_CUSTOMER_STATEMENT = "Customer Account Statement";
	public static final String REPORT_CUSTOMER_INVOICE_UNPAID = "Customer Account Invoices - Unpaid Only";
	public static final String REPORT_CUSTOMER_INVOICE_ALL = "Customer Account Invoices - All";
	/**
	 * Translated titles are fetched when the class loads, so the VAT-detail invoice reports built
	 * in the constructor carry whatever text i18n returned then, and any name lookup must use that
	 * translated text. REPORT_CUSTOMER_INVOICE_VAT_DETAIL_ALL on the next line is used the same
	 * way for the all-invoices variant.
	 */
	public static final String REPORT_CUSTOMER_INVOICE_PRICE_VAT_UNPAID = i18n.getInst().getString("Reports.0");
	public static final String REPORT_CUSTOMER_INVOICE_VAT_DETAIL_ALL = i18n.getInst().getString("Reports.1");
	
	// Discount Scheme 
	public static final String REPORT_DISCOUNT_SCHEME_SUMMARY = "Discount Scheme Sales Summary";
	public static final String REPORT_DISCOUNT_SCHEME_DETAIL = "Article Based Discount Scheme Sales Detail";
	
	// Vendor Customer Report 
	public static final String REPORT_VENDOR_SUPPLIER_LEAGUE_TABLE = "Suppliers League Table";
	public static final String REPORT_VENDOR_CUSTOMER_AVERAGE_SPEND = "Average Customer Spend by Supplier";


	
	// Doc Codes
	public static final String REPORT_DOC_QUOTE = "Customer quotation without price detail";
	public static final String REPORT_DOC_QUOTE_WITH_PRICES = "Customer quotation with price detail";
	public static final String REPORT_DOC_ORDER = "Order without price detail";
	public static final String REPORT_DOC_ORDER_WITH_PRICES = "Order with price detail";
	public static final String REPORT_DOC_PRO_FORMA_INVOICE = "Pro-Forma Invoice without price detail";
	public static final String REPORT_DOC_PRO_FORMA_INVOICE_WITH_PRICES = "Pro-Forma Invoice with price detail";
	/**
	 * The constructor builds reports under this title and its with-price twin, but DOC_CODES lists
	 * only the with-price one, under "SR", so no document code leads to this one.
	 */
	public static final String REPORT_DOC_RECEIPT = "Retail Receipt without Price Detail";
	public static final String REPORT_DOC_RECEIPT_WITH_PRICES = "Retail Receipt with Price Detail";
	public static final String REPORT_DOC_SALES_RECEIPT = "Trade Receipt with price detail";
	public static final String REPORT_DOC_FINAL_INVOICE = "Invoice without price detail";
	public static final String REPORT_DOC_FINAL_INVOICE_WITH_PRICES = "Invoice with price detail";
	public static final String REPORT_DOC_RECURRING_INVOICE = "Recurring Invoice without price detail";
	public static final String REPORT_DOC_PICKING_NOTE = "Picking Note";
	public static final String REPORT_DOC_DESPATH_NOTE = "Despatch Note";
	public static final String REPORT_DOC_DELIVERY_NOTE = "Delivery Note";
	public static final String REPORT_AUTO_PICKING_NOTE = "Auto Generated Picking Note";
	public static final String REPORT_MASS_DESPATCH_NOTE = "Mass Despatch Note";
	
	/**
	 * Row 0 holds document codes and row 1 the matching report titles, paired by index, so both
	 * rows must keep the same length (15 each) and the same order. For example index 6 pairs "SR"
	 * with "Retail Receipt with Price Detail" and index 14 pairs "MDN" with "Mass Despatch Note".
	 * Each title equals a name the constructor registers, so a code can be turned into a title
	 * here and the title passed to lookupReport.
	 */
	public static final String[][] DOC_CODES = new String[][] {
			{ "QN", "QP", "ON", "OP", "PI", "PIP", "SR", "TR", "SI", "SIP", "PN", "DN", "DE", "API", "MDN" },				// Doc Code
			{ REPORT_DOC_QUOTE, REPORT_DOC_QUOTE_WITH_PRICES, REPORT_DOC_ORDER, REPORT_DOC_ORDER_WITH_PRICES, REPORT_DOC_PRO_FORMA_INVOICE, 
				REPORT_DOC_PRO_FORMA_INVOICE_WITH_PRICES, REPORT_DOC_RECEIPT_WITH_PRICES, REPORT_DOC_SALES_RECEIPT, REPORT_DOC_FINAL_INVOICE, 
				REPORT_DOC_FINAL_INVOICE_WITH_PRICES, REPORT_DOC_PICKING_NOTE, REPORT_DOC_DESPATH_NOTE, REPORT_DOC_DELIVERY_NOTE, 
				REPORT_AUTO_PICKING_NOTE, REPORT_MASS_DESPATCH_NOTE } 									// Doc Code Description
	};									
	
	/**
	 * One row per payment date (group by 1). Each payment row tp is left-joined to four
	 * transaction_hdr aliases with mutually exclusive type and till conditions, then to payment
	 * aliases limited to the same transaction_payment_id and to payment_type_id in (1,2) or = 3,
	 * so a payment fills at most one amount column. Corrected totals turn nulls into 0 before
	 * adding, since one null term nulls the sum. The site and till filters accept a null ti1 or
	 * ti3, so with & = 3 a payment joined only through th2 or th4 still counts.
	 */
	public static final String REPORT_BANK_RECONCILIATION_SQL = 
	"select cast (tp.payment_date as date) TRANS_DATE, " + 
	"sum(tp_cp_cshchq.amount_tendered) CASH_CHEQUE_SALES, "+
	"sum(tp_cp_card.amount_tendered) CARD_SALES, "+
	"sum(tp_cnp_card.amount_tendered) WEB_CARD_SALES, "+
	"sum(tp_tc_cshchq.amount_tendered) CASH_CHEQUE_CORRECTION, "+
	"sum(tp_tc_card.amount_tendered) CARD_CORRECTION, "+
	"sum(tp_tc1_card.amount_tendered) WEB_CARD_CORRECTION,"+
	"sum(case when tp_cp_cshchq.amount_tendered is null then 0 else tp_cp_cshchq.amount_tendered end + case when tp_tc_cshchq.amount_tendered is null then 0 else tp_tc_cshchq.amount_tendered end) CORRECTED_CASH_AND_CHEQUES," +
	"'    _____   ', " +
	"sum(case when tp_cp_card.amount_tendered is null then 0 else tp_cp_card.amount_tendered end + case when tp_tc_card.amount_tendered is null then 0 else tp_tc_card.amount_tendered end) CORRECTED_CARDS," +
	"'    _____   ', " +
	"sum(case when tp_cnp_card.amount_tendered is null then 0 else tp_cnp_card.amount_tendered end + case when tp_tc1_card.amount_tendered is null then 0 else tp_tc1_card.amount_tendered end) CORRECTED_WEB_CARDS, " +
	"'    _____   ', " +
	"sum(case when tp_cp_cshchq.amount_tendered is null then 0 else tp_cp_cshchq.amount_tendered end + case when tp_cp_card.amount_tendered is null   then 0 else tp_cp_card.amount_tendered end + case when tp_cnp_cshchq.amount_tendered is null then 0 else tp_cnp_cshchq.amount_tendered end + case when tp_cnp_card.amount_tendered is null   then 0 else tp_cnp_card.amount_tendered end + case when tp_tc_cshchq.amount_tendered is null then 0 else tp_tc_cshchq.amount_tendered end + case when tp_tc_card.amount_tendered is null   then 0 else tp_tc_card.amount_tendered end + case when tp_tc1_cshchq.amount_tendered is null then 0 else tp_tc1_cshchq.amount_tendered end + case when tp_tc1_card.amount_tendered is null   then 0 else tp_tc1_card.amount_tendered end  ) TOTAL " +
	"from transaction_hdr th, transaction_payment tp "+   
	"    left outer join transaction_hdr th1 on th1.TRANSACTION_ID = tp.TRANSACTION_ID and th1.transaction_type_domain_id = 1030 and th1.till_id <> 10 "+
	"        left outer join till ti1 on ti1.till_id = th1.till_id "+
	"        left outer join transaction_payment tp_cp_cshchq on tp_cp_cshchq.TRANSACTION_ID = th1.TRANSACTION_ID and tp_cp_cshchq.transaction_payment_id =  tp.transaction_payment_id and tp_cp_cshchq.payment_type_id in (1,2) "+
	"        left outer join transaction_payment tp_cp_card on tp_cp_card.TRANSACTION_ID = th1.TRANSACTION_ID and tp_cp_card.transaction_payment_id =  tp.transaction_payment_id and tp_cp_card.payment_type_id = 3 "+
	"    left outer join transaction_hdr th2 on th2.TRANSACTION_ID = tp.TRANSACTION_ID and th2.transaction_type_domain_id in (1032,1030) and th2.till_id = 10 "+
	"            and not exists (select * from order_tracking ot2 where ot2.TRANSACTION_ID = th2.transaction_id and ot2.order_tracking_type_domain_id in (100135, 100160)) "+
	"        left outer join transaction_payment tp_cnp_cshchq on tp_cnp_cshchq.TRANSACTION_ID = th2.TRANSACTION_ID and tp_cnp_cshchq.transaction_payment_id =  tp.transaction_payment_id and tp_cnp_cshchq.payment_type_id in (1,2) "+
	"        left outer join transaction_payment tp_cnp_card on tp_cnp_card.TRANSACTION_ID = th2.TRANSACTION_ID and tp_cnp_card.transaction_payment_id =  tp.transaction_payment_id and tp_cnp_card.payment_type_id = 3 "+
	"    left outer join transaction_hdr th3 on th3.TRANSACTION_ID = tp.TRANSACTION_ID and th3.transaction_type_domain_id = 1031 and th3.till_id <> 10 "+
	"        left outer join till ti3 on ti3.till_id = th3.till_id "+
	"        left outer join transaction_payment tp_tc_cshchq on tp_tc_cshchq.TRANSACTION_ID = th3.TRANSACTION_ID and tp_tc_cshchq.transaction_payment_id =  tp.transaction_payment_id and tp_tc_cshchq.payment_type_id in (1,2) "+
	"        left outer join transaction_payment tp_tc_card on tp_tc_card.TRANSACTION_ID = th3.TRANSACTION_ID and tp_tc_card.transaction_payment_id =  tp.transaction_payment_id and tp_tc_card.payment_type_id = 3 "+
	"    left outer join transaction_hdr th4 on th4.TRANSACTION_ID = tp.TRANSACTION_ID and th4.transaction_type_domain_id = 1031 and th4.till_id = 10 "+
	"        left outer join transaction_payment tp_tc1_cshchq on tp_tc1_cshchq.TRANSACTION_ID = th4.TRANSACTION_ID and tp_tc1_cshchq.transaction_payment_id =  tp.transaction_payment_id and tp_tc1_cshchq.payment_type_id in (1,2) "+
	"        left outer join transaction_payment tp_tc1_card on tp_tc1_card.TRANSACTION_ID = th4.TRANSACTION_ID and tp_tc1_card.transaction_payment_id =  tp.transaction_payment_id and tp_tc1_card.payment_type_id = 3 " +
	"where tp.transaction_id = th.transaction_id and tp.payment_date between ? and ? " +
	"  and not exists (select * from order_tracking ot where ot.transaction_id = th.transaction_id and ot.order_tracking_type_domain_id in (100135,100160)) "+
	"  and (& = -1 or ti1.site_id = & or ti1.site_id is null) and (\u00a3 = -1 or ti1.till_id = \u00a3 or ti1.till_id is null) "+
	"  and (& = -1 or ti3.site_id = & or ti3.site_id is null) and (\u00a3 = -1 or ti3.till_id = \u00a3 or ti3.till_id is null) "+
	"group by 1 ";

	/**
	 * One row per classification from sp_category_stock_holding, with a single JDBC date
	 * parameter. PURCHASE_VAT and SALES_VAT are the VAT-inclusive value minus the net one. MARKUP
	 * divides the VAT-inclusive sales value by the net purchase value and gives 0 when
	 * purchase_price is not above 0, so nothing divides by zero: purchase 50 and sales 120 give
	 * 2.4. The nine columns line up with REPORT_STOCK_HOLDING_BY_CATEGORY_COLUMN_NAMES.
	 */
	public static final String REPORT_STOCK_HOLDING_BY_CATEGORY_SQL =
	"select clsfn_desc, qty_in_stock, purchase_price, purchase_price_vat - purchase_price PURCHASE_VAT, purchase_price_vat, sales_price, (sales_price_vat - sales_price) SALES_VAT, sales_price_vat,  " +
	"case when purchase_price > 0 then (sales_price_vat / purchase_price) else 0 end MARKUP " +
	"from   sp_category_stock_holding($, ?, &) slt ";

	/**
	 * Takes a from and to date as its two ? parameters, with the $, & and £ markers around them.
	 * MARKUP is VAT-inclusive revenue over purchase cost, 300 over 100 giving 3, and falls back to
	 * the constant 2 when cost is null or 0. DISCOUNTS adds scheme and other discounts. The twelve
	 * columns line up with REPORT_ARTICLE_SALES_BY_CATEGORY_COLUMN_NAMES.
	 */
	public static final String REPORT_ARTICLE_SALES_BY_CATEGORY_SQL = 
	"select clsfn_desc, items_sold, sales_revenue_vat, sales_revenue, total_purchase_cost, gross_profit, (total_scheme_discount + total_other_discount) DISCOUNTS, " +
	"(case when total_purchase_cost is null or total_purchase_cost = 0 then 2 else sales_revenue_vat / total_purchase_cost end) MARKUP, " +
	"num_days_in_stock, sale_frequency,  gross_profit_per_day, perc_share_of_profit from   sp_category_league_table($, ?, ?, &, \u00a3) slt ";
	
	/**
	 * Adds MARGIN to the category columns: 100 minus cost as a percentage of net revenue, cast to
	 * an integer, so cost 60 on revenue 100 gives 40; it is 0 when revenue is null or 0. MARKUP
	 * keeps the fallback 2 for zero cost, whereas REPORT_VENDOR_SUPPLIER_LEAGUE_TABLE_SQL returns
	 * null in that case. Fourteen columns, matching REPORT_SUPPLIER_LEAGUE_TABLE_COLUMN_NAMES.
	 */
	public static final String REPORT_SUPPLIER_LEAGUE_TABLE_SQL = 
	"select vendor_code, vendor_description, items_sold, sales_revenue_vat, sales_revenue, total_purchase_cost, gross_profit, (total_scheme_discount + total_other_discount) DISCOUNTS, " +
	"(case when total_purchase_cost is null or total_purchase_cost = 0 then 2 else sales_revenue_vat / total_purchase_cost end) MARKUP, " +
	"cast((case when sales_revenue is null or sales_revenue = 0 then 0 else (100 - (total_purchase_cost / sales_revenue * 100)) end) as integer) MARGIN, " +
	"num_days_in_stock, sale_frequency,  gross_profit_per_day, perc_share_of_profit from   sp_supplier_league_table($, ?, ?, &, \u00a3) slt ";

	/**
	 * Calls the same procedure as REPORT_TAG_LEAGUE_TABLE_SQL with a sixth argument of 0 instead
	 * of 1 and the } marker as the seventh. Rows are used as returned, one per article, while the
	 * tag version regroups them; the fifteen columns match
	 * REPORT_ARTICLE_LEAGUE_TABLE_COLUMN_NAMES.
	 */
	public static final String REPORT_ARTICLE_LEAGUE_TABLE_SQL = 
	"select vendor_article_code, supplier_vendor_article_code, description, items_sold, sales_revenue_vat, sales_revenue, total_purchase_cost, gross_profit, (total_scheme_discount + total_other_discount) DISCOUNTS, " +
	"(case when total_purchase_cost is null or total_purchase_cost = 0 then 2 else sales_revenue_vat / total_purchase_cost end) MARKUP, " +
	"cast((case when sales_revenue is null or sales_revenue = 0 then 0 else (100 - (total_purchase_cost / sales_revenue * 100)) end) as integer) MARGIN, " +
	"num_days_in_stock, sale_frequency,  gross_profit_per_day, perc_share_of_profit from   sp_article_league_table($, ?, ?, &, \u00a3, 0, }) slt ";

	/**
	 * Regroups sp_article_league_table rows (sixth argument 1) by tag set and description and
	 * recomputes each ratio from the group's sums rather than from per-row ratios. SALEFREQUENCY
	 * is items sold over the average days in stock, 30 items over an average of 15 days giving
	 * 2.00; GROSSPROFITPERDAY uses the same divisor, and both are 0 when that average is not above
	 * 0. PERCSHAREOFPROFIT is the group's gross profit over the average
	 * total_gross_profit_for_period, times 100: 50 over 200 gives 25.00.
	 */
	public static final String REPORT_TAG_LEAGUE_TABLE_SQL = 

	"select vendor_article_code as tag_set, " +
	"       description as tag_description, " +
	"       sum(items_sold), " +
	"       sum(sales_revenue_vat), " +
	"       sum(sales_revenue), " +
	"      sum(total_purchase_cost), " +
	"      sum(gross_profit), " +
	"       sum(total_scheme_discount + total_other_discount) DISCOUNTS, " +
	"      cast " +
	"      ((case " +
	"          when sum(total_purchase_cost) is null or sum(total_purchase_cost) = 0 " +
	"           then 2 " +
	"            else sum(sales_revenue_vat) / sum(total_purchase_cost) " +
	"      end) " +
	"       as DECIMAL(10,2)) MARKUP, " +
	"       cast " +
	"        ((case " +
	"           when sum(sales_revenue) is null or sum(sales_revenue) = 0 " +
	"          then 0 " +
	"          else (100 - (sum(total_purchase_cost) / sum(sales_revenue) * 100)) " +
	"          end) as integer) MARGIN, " +
	"      avg(num_days_in_stock), " +
	"      cast " +
	"        ((case " +
	"           when avg(num_days_in_stock) > 0 " +
	"             then cast(sum(items_sold) as float)/cast(avg(num_days_in_stock) as float) " +
	"           else 0 " +
	"         end) " +
	"      as decimal(10,2)) SALEFREQUENCY, " +
	"      cast " +
	"        ((case " +
	"           when avg(num_days_in_stock) > 0 " +
	"             then sum(gross_profit)/avg(num_days_in_stock) " +
	"           else 0 " +
	"         end) " +
	"      as decimal(10,2)) GROSSPROFITPERDAY, " +
	"      cast " +
	"        ((case " +
	"           when sum(gross_profit) > 0 " +
	"             then (sum(gross_profit)/avg(total_gross_profit_for_period))*100 " +
	"           else 0 " +
	"         end) " +
	"      as decimal(10,2)) PERCSHAREOFPROFIT " +
	"      from   sp_article_league_table($, ?, ?, &, \u00a3, 1, }) slt " +
	"      group by 1,2";


    /**
     * Covers the 84 days before CURRENT_TIMESTAMP and keeps only rows with replenish = 1; the
     * window is written into the text, so there are no JDBC parameters. Its 44 columns are 14
     * fixed ones followed by 15 monthly sales and 15 monthly purchase figures, matching
     * REPORT_REPLENISHMENT_TABLE_COLUMN_NAMES, whose sales-month headers the constructor relabels.
     * The constructor carries its own copy of this text.
     */
    public static final String REPORT_REPLENISHMENT_SQL =
            "select VENDOR_DESCRIPTION, YOUR_GROUP_CODE, OUR_FULL_DESCRIPTION, YOUR_BARCODE, " +
                    "YOUR_CODE, YOUR_REORDER_CODE, OUR_CODE, YOUR_PRICE, QUANTITY, REORDER_LEVEL, SALE_FREQUENCY, " +
                    "GROSS_PROFIT_PER_DAY, DAYS_UNTIL_MIN_LEVEL, MIN_QTY_PER_PACK, " +
                    "MONTH1_SALES, MONTH2_SALES, MONTH3_SALES, MONTH4_SALES, MONTH5_SALES, MONTH6_SALES, MONTH7_SALES, MONTH8_SALES, " +
                    "MONTH9_SALES, MONTH10_SALES, MONTH11_SALES, MONTH12_SALES, MONTH13_SALES, MONTH14_SALES, MONTH15_SALES, " +
                    "MONTH1_PURCHASES, MONTH2_PURCHASES, MONTH3_PURCHASES, MONTH4_PURCHASES, MONTH5_PURCHASES, MONTH6_PURCHASES, MONTH7_PURCHASES, MONTH8_PURCHASES, " +
                    "MONTH9_PURCHASES, MONTH10_PURCHASES, MONTH11_PURCHASES, MONTH12_PURCHASES, MONTH13_PURCHASES, MONTH14_PURCHASES, MONTH15_PURCHASES " +
                    "from   sp_replen_purch_sale_history($, CURRENT_TIMESTAMP - 84, CURRENT_TIMESTAMP,  &, \u00a3) slt, vendor v " +
                    "where slt.vendor_id = v.vendor_id and slt.replenish = 1";

    /**
     * One row per supplier, excluding vendor_id 1 and keeping only rows with total_active_items =
     * 1. The sums are cast to float before dividing because integer division would truncate: 5
     * lines needing reorder now out of 20 active lines gives C1A = 25 rather than 0. C0 is total
     * gross profit per day over the number of active replenishment lines. The vendor's order and
     * carriage values are grouped columns, so each supplier shows them once. Twenty columns in
     * all.
     */
    public static final String REPORT_REPLEN_EST_VALUE_SUMMARY_SQL =
            "select vendor_description," +
                    " sum(total_active_replen_items) C1," +
                    " cast(sum(GROSS_PROFIT_PER_DAY) as float) / cast(sum(total_active_replen_items) as float) C0," +
                    " cast(sum(reorder_level_now) as float) / cast(sum(total_active_replen_items) as float) * 100 C1A," +
                    " sum(reorder_level_now) C2," +
                    " sum(reorder_level_7_days) C3," +
                    " sum(reorder_level_31_days) C4," +
                    " sum(reorder_level_61_days) C5," +
                    " sum(reorder_level_91_days) C6," +
                    " sum(items_with_no_min_pack_qty) C7," +
                    " sum(items_with_no_purchase_price) C8," +
                    " v.min_order_value C9," +
                    " v.min_order_value_carriage_paid c10," +
                    " v.carriage_cost C10a," +
                    " sum(est_order_value_1_month) C11," +
                    " sum(est_order_value_2_month) C12," +
                    " sum(est_order_value_3_month) C13," +
                    " sum(est_order_value_4_month) C14," +
                    " sum(est_order_value_5_month) C15," +
                    " sum(est_order_value_6_month)  C16" +
                    " from  sp_replen_est_reorder($, CURRENT_TIMESTAMP - 84, CURRENT_TIMESTAMP, &, \u00a3, 0) sp," +
                    " vendor v where sp.vendor_id = v.vendor_id and v.vendor_id <> 1 and total_active_items = 1 group by v.vendor_id, v.vendor_description," +
                    " v.min_order_value, v.min_order_value_carriage_paid, v.carriage_cost ";

    /**
     * Lists the articles in temp_record_list group $, each with its preferred supplier article
     * (pva) and that supplier, plus a path from sp_vendor_article_path called with the @ marker.
     * The ' ' column is a blank spacer under the " " header. No JDBC parameters.
     */
    public static final String REPORT_ARTICLE_LISTING_SQL =
            "select v.vendor_description," +
                    " pva.group_code," +
                    " pva.vendor_article_code," +
                    " va.vendor_article_code," +
                    " va.price," +
                    " ' '," +
                    " sp.fullpath1" +
                    " from vendor_article va," +
                    " vendor_article pva," +
                    " vendor v," +
                    " temp_record_list trl," +
                    " sp_vendor_article_path(@, '') sp" +
                    " where va.vendor_article_id = trl.id and trl.id = sp.vendorarticleid" +
                    " and trl.group_id = $ and va.preferred_vendor_article_id = pva.vendor_article_id" +
                    " and v.vendor_id = pva.vendor_id ";

    /**
     * Stocktake form for the articles in group $. The stock figure comes from a correlated
     * subquery summing sp_stock_availability for each article at the & argument, and the three
     * '______' literals leave blank columns headed Shop, Store Room and Window for writing in.
     * trl.seq and va.vendor_article_id are grouped so the Natural Order sort on trl.seq is allowed
     * and two articles with equal descriptive columns stay on separate rows.
     */
    public static final String REPORT_ARTICLE_STOCK_TAKE_SQL =
            " select  v.vendor_description," +
                    " pva.group_code," +
                    " pva.vendor_article_code," +
                    "     va.vendor_article_code," +
                    " va.short_description," +
                    " va.price ITEM_PRICE," +
                    "     (select sum(sa.qty_in_stock) from sp_stock_availability(&, va.vendor_article_id, 1, 0, 0, 0) sa)," +
                    "      ' ', '______', '______', '______' " +
                    " from vendor_article va," +
                    " vendor_article pva," +
                    " vendor v," +
                    " temp_record_list trl  " +
                    " where va.vendor_article_id = trl.id  " +
                    "  and trl.group_id = $" +
                    "    and va.preferred_vendor_article_id = pva.vendor_article_id" +
                    "    and v.vendor_id = pva.vendor_id " +
                    " group by v.vendor_description," +
                    " pva.group_code," +
                    " pva.vendor_article_code," +
                    " va.vendor_article_code," +
                    " va.short_description," +
                    "         va.price, trl.seq, va.vendor_article_id ";


    /**
     * Transaction lines are joined with inner joins, so an article in the group with no qualifying
     * sale between the two ? dates yields no row at all. Sales count only when no order_tracking
     * row of type 100160 exists for the transaction. With & = -1 and £ = -1 both site and till
     * tests hold for every row; with & = 2 only tills at site 2 count.
     */
    public static final String REPORT_ARTICLE_SALES_FOR_SHOP_REPLEN_SQL =
            "select v.vendor_description," +
                    " pva.group_code," +
                    " pva.vendor_article_code," +
                    " va.vendor_article_code," +
                    " va.short_description," +
                    " va.price," +
                    " (select sum(sa.qty_in_stock)" +
                    " from sp_stock_availability(&, va.vendor_article_id, 1, 0, 0, 0) sa)," +
                    " ' ', '______'," +
                    " sum(tl.QUANTITY) sold " +
                    " from " +
                    " temp_record_list trl" +
                    "     inner join vendor_article va on va.vendor_article_id = trl.id" +
                    "     inner join vendor_article pva on pva.vendor_article_id = va.preferred_vendor_article_id" +
                    "     inner join vendor v on v.vendor_id = pva.vendor_id" +
                    "     inner join transaction_line tl on tl.vendor_article_id = va.vendor_article_id and tl.created_on between ? and ?" +
                    "     inner join transaction_hdr t on t.transaction_id = tl.transaction_id and t.transaction_type_domain_id < 1035 and t.transaction_type_domain_id = 1030" +
                    "      inner join till ti on ti.till_id = t.till_id " +
                    " where trl.group_id = $ and (& = -1 or ti.site_id = &) and (£ = -1 or ti.till_id = £) and not exists (select 1 from order_tracking ot where" +
                    " ot.transaction_id = t.transaction_id and ot.order_tracking_type_domain_id = 100160)" +
                    " group by v.vendor_description," +
                    " pva.group_code," +
                    " pva.vendor_article_code," +
                    " va.vendor_article_code," +
                    " va.short_description," +
                    " va.price," +
                    " trl.seq," +
                    " va.vendor_article_id ";

    /**
     * Reads sp_replen_purch_sale_history like REPORT_REPLENISHMENT_SQL, but takes its date range
     * from the two ? parameters, applies no replenish filter and selects a different set of 14
     * fixed columns before the 30 monthly ones; the 44 columns match
     * REPORT_ARTICLE_SALES_COLUMN_NAMES.
     */
    public static final String REPORT_ARTICLE_SALES_SQL =
            "select VENDOR_DESCRIPTION," +
                    " YOUR_GROUP_CODE," +
                    " OUR_FULL_DESCRIPTION," +
                    " OUR_CODE," +
                    " YOUR_CODE," +
                    " QUANTITY," +
                    " SALE_SPAN_DAYS," +
                    " SALE_FREQUENCY RECENT_FREQ," +
                    " GROSS_PROFIT_PER_DAY," +
                    " PERC_SHARE_OF_PROFIT," +
                    " YOUR_PRICE, OUR_PRICE, MARKUP, TOTAL_SOLD," +
                    " MONTH1_SALES, MONTH2_SALES, MONTH3_SALES, MONTH4_SALES, MONTH5_SALES, MONTH6_SALES, MONTH7_SALES, MONTH8_SALES," +
                    " MONTH9_SALES, MONTH10_SALES, MONTH11_SALES, MONTH12_SALES, MONTH13_SALES, MONTH14_SALES, MONTH15_SALES," +
                    " MONTH1_PURCHASES, MONTH2_PURCHASES, MONTH3_PURCHASES, MONTH4_PURCHASES, MONTH5_PURCHASES, MONTH6_PURCHASES, MONTH7_PURCHASES, MONTH8_PURCHASES," +
                    " MONTH9_PURCHASES, MONTH10_PURCHASES, MONTH11_PURCHASES, MONTH12_PURCHASES, MONTH13_PURCHASES, MONTH14_PURCHASES, MONTH15_PURCHASES" +
                    " from   sp_replen_purch_sale_history($, ?, ?, &, \u00a3) slt, vendor v" +
                    " where v.vendor_id = slt.vendor_id ";

    /**
     * Six-month history ending at CURRENT_TIMESTAMP for articles in group $. Although va is
     * reached by left joins, the where clause tests va.vendor_article_id > 100 and va.replenish >
     * 0, and a null va fails both, so procedure rows with no matching temp_record_list entry are
     * dropped. SALE_FREQUENCY*365/12 turns a daily rate into a monthly one: 0.5 a day gives about
     * 15.2. Negative DAYS_UNTIL_MIN_LEVEL values show as 0, and the ninth column totals the six
     * month columns that follow it.
     */
    public static final String REPORT_REPLEN_SALES_HISTORY_SQL =
            "select v.vendor_description, " +
                    "   dd.domain_description, " +
                    columnToUseInReports + "," +
                    "   va.short_description, " +
                    "   case when sp.QUANTITY is null then 0 else sp.QUANTITY end IN_STOCK, " +
                    "   sp.MIN_QTY_PER_PACK, " +
                    "   sp.SALE_FREQUENCY*365/12 SALE_FREQUENCY, " +
                    "   case when sp.DAYS_UNTIL_MIN_LEVEL > 0 then sp.DAYS_UNTIL_MIN_LEVEL else 0 end DAYS_UNTIL_MIN_LEVEL, " +
                    "   sp.MONTH1_SALES+sp.MONTH2_SALES+sp.MONTH3_SALES+sp.MONTH4_SALES+sp.MONTH5_SALES+sp.MONTH6_SALES, " +
                    "   sp.MONTH1_SALES, " +
                    "   sp.MONTH2_SALES, " +
                    "   sp.MONTH3_SALES, " +
                    "   sp.MONTH4_SALES, " +
                    "   sp.MONTH5_SALES, " +
                    "   sp.MONTH6_SALES, " +
                    "   ' ' " +
                    "from  sp_replen_purch_sale_history($, CURRENT_TIMESTAMP-(365/2), CURRENT_TIMESTAMP, &, \u00a3) sp " +
                    "   left join temp_record_list trl on trl.id = sp.vendor_article_id and trl.group_id = $ " +
                    "   left join vendor_article va on va.vendor_article_id = trl.id " +
                    "   left join vendor_article pva on pva.vendor_article_id = va.preferred_vendor_article_id " +
                    "   left outer join domain_data dd on dd.domain_id = pva.brand_domain_id " +
                    "   left join vendor v on v.vendor_id = pva.vendor_id " +
                    "where va.vendor_article_id > 100 " +
                    "  and va.replenish > 0";

    /**
     * Supplier order letter lines. In Java source \\ is one backslash, which sits where the number
     * of days subtracted from CURRENT_TIMESTAMP goes. The ^0 marker appears in QUANTITY, in the
     * price column and in the final filter, so a line is kept only when ^0 plus
     * required_order_qty_min_max (null taken as 0) is above 0: with ^0 = 0 and a required quantity
     * of 6, the line stays with QUANTITY 6. getPlaceOrderReport builds its own copy of this text.
     */
    public static final String REPORT_PLACE_ORDER_SQL =
            "select v.vendor_description, a.address_line1, a.address_line2, a.address_line3, a.county, a.post_code, v.account_ref, " +
                    "our_code, your_group_code, your_code, your_reorder_code, our_description, gross_profit_per_day, min_qty_per_pack, ^0" +
                    " + case when required_order_qty_min_max is null then 0 else required_order_qty_min_max end QUANTITY, ^0 * your_price, '        ' QUANTITY1" +
                    " from   sp_replen_est_reorder($, CURRENT_TIMESTAMP - \\, CURRENT_TIMESTAMP,  &, \u00a3, 0) sp, vendor v" +
                    " left outer join address_clsfn ac on" +
                    " ac.object_id = v.vendor_id and" +
                    " ac.address_type_domain_id = 1050 and" +
                    " ac.address_clsfn_domain_id = 1070" +
                    " left outer join address a on" +
                    " a.address_id = ac.address_id" +
                    " where sp.vendor_id = v.vendor_id and v.vendor_id <> 1 and total_active_items = 1 and" +
                    " (^0 + case when required_order_qty_min_max is null then 0 else required_order_qty_min_max end) > 0 ";

    /**
     * Non-stock order lines straight from sp_non_stock_order: two JDBC date parameters followed by
     * the &, £, # and \\ markers. The literal 0 fills the gross-profit-per-day column so the 17
     * columns line up with REPORT_PLACE_ORDER_NON_STOCK_COLUMN_NAMES.
     */
    public static final String REPORT_PLACE_ORDER_NON_STOCK_SQL =
            "select sp.vendor_description, sp.address_line1, sp.address_line2, sp.address_line3, sp.county, sp.post_code, sp.account_ref, " +
                    "sp.vendor_article_code, sp.group_code, sp.supplier_vendor_article_code, sp.reorder_code, sp.short_description, 0, " +
                    "sp.min_qty_per_pack,        sp.order_quantity, sp.supplier_price your_price,'        ' QUANTITY1 " +
                    "  from sp_non_stock_order(?,?,&,£,#,\\) sp ";


    /**
     * Lines of one transaction, chosen by the # marker, with the preferred supplier and its
     * address. Vendor 1 is excluded in the left join condition, so its articles keep their rows
     * with null supplier fields. The group by lists every position except 14 (the literal 0) and
     * 17 and 18 (the quantity sum and its price), so lines of the same article at the same unit
     * price merge: two lines of 3 and 4 at 2.00 give 7 and 14.00. getPurchaseOrderReport writes
     * its own copies of this text.
     */
    public static final String REPORT_PURCHASE_ORDER_SQL =
            "select  v.vendor_description,\n" +
                    "        a.address_line1,\n" +
                    "        a.address_line2,\n" +
                    "        a.address_line3,\n" +
                    "        a.county,\n" +
                    "        a.post_code,\n" +
                    "        v.account_ref,\n" +
                    "        'PO/'||t.transaction_id,\n" +
                    "        va.vendor_article_code,\n" +
                    "        pva.group_code,\n" +
                    "        pva.vendor_article_code,\n" +
                    "  \t\t pva.reorder_code,\n" +
                    "        pva.short_description,\n" +
                    "         0\n" +
                    ",        pva.min_qty_per_pack,\n" +
                    "        tl.unit_price your_price,\n" +
                    "        sum(tl.quantity) order_quantity,\n" +
                    "        tl.unit_price*sum(tl.quantity) quntity_price \n" +
                    ",        va.bin_loc_code \n" +
                    "from   transaction_hdr t" +
                    "        inner join transaction_line tl on tl.transaction_id = t.transaction_id" +
                    "        inner join vendor_article va on va.vendor_article_id = tl.vendor_article_id" +
                    "        inner join vendor_article pva on  pva.vendor_article_id = va.preferred_vendor_article_id" +
                    "        left join vendor v on v.vendor_id = pva.vendor_id and v.vendor_id <> 1 " +
                    "            left outer join address_clsfn ac on" +
                    " ac.object_id = v.vendor_id and" +
                    " ac.address_type_domain_id = 1050 and" +
                    " ac.address_clsfn_domain_id = 1070" +
                    "             left outer join address a on" +
                    " a.address_id = ac.address_id" +
                    " where t.transaction_id = #" +
                    " group by 1,2,3,4,5,6,7,8,9,10,11,12,13,15,16,19 ";


    /**
     * One row per breakdown from sp_till_trans_readings over the two ? dates, skipping rows whose
     * MAX_ORDER_TRACKING_TYPE is 100160. Each total is made null-safe with case expressions before
     * summing, since adding a null term gives null. GROSS_PROFIT is net order value minus purchase
     * cost and is forced to 0 where breakdown_id = 0. Payment figures add sales and returns
     * allocations, and PAYMENT_NETT is their gross minus their VAT. Fifteen columns, matching
     * REPORT_ORDERS_BY_CATEGORY_COLUMN_NAMES.
     */
    public static final String REPORT_ORDERS_BY_CATEGORY_SQL =
            "select BREAKDOWN_DESC, " +
                    " cast(sum(case when QUOTE_TOTAL is null then 0 else QUOTE_TOTAL end) as float) QUOTE_TOTAL_GROSS, " +
                    "cast(sum(case when QUOTE_TOTAL is null then 0 else QUOTE_TOTAL end - case when QUOTE_TOTAL_VAT is null then 0 else QUOTE_TOTAL_VAT end) as float) QUOTE_TOTAL_NETT, " +
                    "sum(SALES_QUANTITY), sum(RETURNS_QUANTITY), " +
                    "cast(sum(case when ORDER_TOTAL is null then 0 else ORDER_TOTAL end) as float) ORDER_TOTAL_GROSS, " +
                    "cast(sum(case when ORDER_TOTAL is null then 0 else ORDER_TOTAL end - case when ORDER_TOTAL_VAT is null then 0 else ORDER_TOTAL_VAT end) as float) ORDER_TOTAL_NETT, " +
                    "cast(sum(case when PURCHASE_PRICE is null then 0 else case when TRANSACTION_LINE_TYPE_ID = 1001 then PURCHASE_PRICE else PURCHASE_PRICE end end) as float) PURCHASE_COST, " +
                    "cast(sum(case when breakdown_id = 0 then 0 else case when (ORDER_TOTAL - ORDER_TOTAL_VAT) is null then 0 else (ORDER_TOTAL - ORDER_TOTAL_VAT) end - " +
                    "case when PURCHASE_PRICE is null then 0 else case when TRANSACTION_LINE_TYPE_ID = 1001 then PURCHASE_PRICE else PURCHASE_PRICE end end end) as float) GROSS_PROFIT, " +
                    "cast(sum(case when TRANSACTION_DISCOUNT is null then 0 else TRANSACTION_DISCOUNT end + case when TRANSACTION_LINE_DISCOUNT is null then 0 else TRANSACTION_LINE_DISCOUNT end) as float) DISCOUNTS_GIVEN, " +
                    "cast(sum(case when INVOICE_TOTAL is null then 0 else INVOICE_TOTAL end) as float) INVOICE_TOTAL_GROSS, " +
                    "cast(sum(case when INVOICE_TOTAL is null then 0 else INVOICE_TOTAL end - case when INVOICE_TOTAL_VAT is null then 0 else INVOICE_TOTAL_VAT end) as float) INVOICE_TOTAL_NETT, " +
                    "cast(sum(SALES_ALLOCATION_GROSS+RETURNS_ALLOCATION_GROSS) as float) PAYMENT_GROSS, cast(sum(SALES_ALLOCATION_VAT+RETURNS_ALLOCATION_VAT) as float) PAYMENT_VAT, " +
                    "cast(sum((SALES_ALLOCATION_GROSS+RETURNS_ALLOCATION_GROSS) - (SALES_ALLOCATION_VAT+RETURNS_ALLOCATION_VAT)) as float) PAYMENT_NETT " +
                    "from sp_till_trans_readings(?,?,&,£,2,0) sp where (MAX_ORDER_TRACKING_TYPE is null or MAX_ORDER_TRACKING_TYPE <> 100160) " +
                    "group by BREAKDOWN_SEQUENCE,BREAKDOWN_DESC ";

    /**
     * Detailed version of the place-order lines over a fixed 84-day window. Only lines whose ^0
     * value is above 0 are kept, and the last column multiplies it by your_price, so ^0 = 12 at
     * 1.50 gives 18.00. The constructor carries its own copy of this text.
     */
    public static final String REPORT_PLACE_ORDER_DETAILED_SQL =
            "select v.vendor_description, your_group_code, your_code, your_reorder_code, our_code, our_description, quantity, min_qty_per_pack, " +
                    "sale_frequency*365/12 RECENT_FREQ, your_price, ^0, ^0 * your_price  from   sp_replen_est_reorder($, CURRENT_TIMESTAMP - 84, CURRENT_TIMESTAMP, " +
                    " &, £, 0) sp, vendor v where sp.vendor_id = v.vendor_id and v.vendor_id <> 1 and total_active_items = 1 and ^0 > 0 ";


    /**
     * Damaged goods-in lines from sp_supplier_returns, taking the $ marker and two JDBC dates. The
     * '   _______' literal gives the blank Replacement Required column.
     */
    public static final String REPORT_GOODS_IN_RETURNS_SQL =
            "select vendor_description, address_line1, address_line2, address_line3, county, post_code, account_ref, our_code, " +
                    "your_group_code, your_code, your_reorder_code, our_description, quantity QUANTITY_REJECTED, '   _______' " +
                    "from  sp_supplier_returns($, ?, ?) ";


    /**
     * Lists, per supplier, the articles in group $ whose article row has full_text_blob_storage_id
     * = 0. The supplier address is left-joined through address_clsfn, so a supplier without that
     * address classification still appears, with null address lines.
     */
    public static final String REPORT_REQUEST_STOCK_IMAGES_SQL =
            "select v.vendor_description, a.address_line1, a.address_line2, a.address_line3, a.county, a.post_code, v.account_ref, " +
                    "va.vendor_article_code our_code, pva.group_code your_group_code, pva.vendor_article_code your_code, pva.reorder_code your_reorder_code, " +
                    "va.short_description our_description" +
                    " from  vendor_article va, " +
                    "article art, " +
                    "vendor_article pva, " +
                    "temp_record_list trl, " +
                    "vendor v" +
                    " left outer join address_clsfn ac on" +
                    " ac.object_id = v.vendor_id and" +
                    " ac.address_type_domain_id = 1050 and" +
                    " ac.address_clsfn_domain_id = 1070" +
                    " left outer join address a on" +
                    " a.address_id = ac.address_id" +
                    " where pva.vendor_id = v.vendor_id and art.article_id = va.article_id and va.vendor_article_id = trl.id" +
                    " and pva.vendor_article_id = va.preferred_vendor_article_id and art.full_text_blob_storage_id = 0" +
                    " and trl.group_id = $ ";

    /**
     * Per site and operator totals for the operators listed in group $. Although till_operator is
     * left-joined, trl.id = top.till_operator_id fails when top is null, so transactions without
     * an operator are left out. AVERAGE_CUST_SPEND divides gross received by distinct
     * transactions, 500 over 20 giving 25. Discounts are divided by the header exchange rate, and
     * SCHEME_DISCOUNTS is 0 outright when the raw sum is 0.
     */
    public static final String REPORT_STAFF_SALES_SQL =
            "select s.site_name, /*t.till_name,*/ till_operator_name, " +
                    "count(distinct th.transaction_id) NUM_TRANSACTIONS" +
                    ", sum(tl.quantity) ITEMS_SOLD" +
                    ", sum(tl.payment_received_def_currency) AMOUNT_GROSS" +
                    ", sum(tl.payment_received_def_currency - tl.vat_received_def_currency) NETT_AMOUNT" +
                    ", (sum(tl.payment_received_def_currency) / count(distinct th.transaction_id)) AVERAGE_CUST_SPEND" +
                    // discounts held on the line, scheme discounts included
                    ", case when sum(tl.discount_amount)=0 then 0 else sum(tl.discount_amount / th.exchange_rate) end SCHEME_DISCOUNTS" +
                    // all other reductions in price
                    ", sum((tl.sale_price - tl.payment_received) / th.exchange_rate) OTHER_DISCOUNTS" +
                    " from TEMP_RECORD_LIST trl, TRANSACTION_LINE tl, VENDOR_ARTICLE va, TRANSACTION_HDR th left outer join till_operator" +
                    " top on top.till_operator_id = th.till_operator_id, " +
                    "TILL t, SITE s" +
                    " where trl.id = top.till_operator_id and trl.group_id = $ and (& = -1 or t.site_id = &)" +
                    " and (£ = -1 or t.till_id = £)" +
                    " and th.transaction_id = tl.transaction_id AND t.till_id = th.till_id AND s.site_id = t.site_id AND va.vendor_article_id = tl.vendor_article_id " +
                    "AND th.transaction_type_domain_id = 1030 /* non-till consolidation */ " +
                    "AND th.till_id <> 10 /* web */ " +
                    "AND (th.transaction_date between ? and ?) and th.transaction_type_domain_id < 1035 " +
                    " and not exists (select * from order_tracking ot where ot.TRANSACTION_ID = th.transaction_id and ot.order_tracking_type_domain_id in (100135, 100160)) " +
                    " group by s.site_name, /*t.till_name,*/ till_operator_name ";


    /**
     * Per-customer totals for the customers listed in group $, using sp_transaction_customer to
     * link each transaction to a customer and address. DISCOUNTS is the line's sale, wrapping and
     * message prices converted by the exchange rate, less what was received: 20 + 2 + 0 at rate 1
     * with 18 received gives 4. Only transactions with total_payment_received above 0 between the
     * two ? dates count.
     */
    public static final String REPORT_CUSTOMER_SALES_SUMMARY_SQL =
            "SELECT  c.name, " +
                    "c.email_address, " +
                    "a.county, " +
                    "a.post_code, " +
                    "count(distinct th.transaction_id) NUM_TRANSACTIONS, sum(tl.quantity) NUM_ITEMS, " +
                    "sum(tl.payment_received_def_currency) AMOUNT_GROSS, " +
                    "sum(tl.payment_received_def_currency - tl.vat_received_def_currency) AMOUNT_NETT, " +
                    "(sum(tl.payment_received_def_currency) / count(distinct th.transaction_id)) AVERAGE_CUST_SPEND, " +
                    "sum(((tl.sale_price + tl.wrapping_price + tl.message_price) / th.exchange_rate) - tl.payment_received_def_currency) DISCOUNTS " +
                    "FROM " +
                    "TEMP_RECORD_LIST trl, TRANSACTION_LINE tl left outer join transaction_line_discount tld on tl.transaction_line_id = tld.transaction_line_id," +
                    " VENDOR_ARTICLE va, " +
                    "TRANSACTION_HDR th left outer join TILL ti on ti.till_id = th.till_id, " +
                    "sp_transaction_customer($) tc, customer c, address a " +
                    " WHERE trl.id = c.customer_id and trl.group_id = $ and (& = -1 or ti.site_id = &)" +
                    " and (£ = -1 or ti.till_id = £) and tc.transaction_id = th.transaction_id " +
                    "AND a.address_id = tc.address_id and c.customer_id = tc.customer_id and th.transaction_id = tl.transaction_id " +
                    "AND va.vendor_article_id = tl.vendor_article_id " +
                    "AND th.transaction_type_domain_id <> 1031 " +
                    " AND th.total_payment_received > 0 AND (th.transaction_date between ? and ?) " +
                    "AND c.customer_id is not null and th.transaction_type_domain_id < 1035 group by c.name, c.email_address, a.county, a.post_code ";


    /**
     * As the summary, but grouped by transaction as well, so each transaction of a customer gets
     * its own row with its date; there is no average-spend column, giving nine columns.
     */
    public static final String REPORT_CUSTOMER_SALES_DETAIL_SQL = "SELECT c.name, " +
            "c.email_address, " +
            "a.county, " +
            "a.post_code, " +
            "th.transaction_date, " +
            "sum(tl.quantity) NUM_ITEMS, " +
            "sum(tl.payment_received_def_currency) AMOUNT_GROSS, " +
            "sum(tl.payment_received_def_currency - tl.vat_received_def_currency) AMOUNT_NETT, " +
            "sum(((tl.sale_price + tl.wrapping_price + tl.message_price) / th.exchange_rate) - tl.payment_received_def_currency) DISCOUNTS "+
            "FROM TEMP_RECORD_LIST trl, TRANSACTION_LINE tl, VENDOR_ARTICLE va, " +
            "TRANSACTION_HDR th left outer join TILL ti on ti.till_id = th.till_id, " +
            "sp_transaction_customer($) tc, "+
            "customer c, address a " +
            "WHERE trl.id = c.customer_id "+
            "and trl.group_id = $ "+
            "and (& = -1 or ti.site_id = &) and (£ = -1 or ti.till_id = £) " +
            "and tc.transaction_id = th.transaction_id " +
            "AND a.address_id = tc.address_id "+
            "and c.customer_id = tc.customer_id "+
            "AND th.transaction_id = tl.transaction_id " +
            "AND va.vendor_article_id = tl.vendor_article_id " +
            "AND th.transaction_type_domain_id <> 1031 /* non-till consolidation */ " +
            "AND (th.transaction_date between ? AND ?) " +
            "AND th.total_payment_received > 0 "+
            "and th.transaction_type_domain_id < 1035 "+
            "group by c.name, c.email_address, a.county, a.post_code, th.transaction_id, th.transaction_date, "+
            "th.total_payment_received";

    /**
     * Account statement rows for customers in group $. The two halves differ only in the twelfth
     * argument to sp_customer_list (1 and 2), and UNION drops rows that come out identical in
     * both. Each balance bucket is summed per transaction and cast to decimal(18,2), and the
     * reference is 'R' followed by the transaction id. Eighteen columns, matching
     * REPORT_CUSTOMER_STATEMENT_COLUMN_NAMES.
     */
    public static final String REPORT_CUSTOMER_STATEMENT_SQL =
            " SELECT c.name, a.address_line1, a.address_line2, a.address_line3, a.county, a.post_code, c.account_ref, "
                    + "cs.trans_date, 'R'||cs.trans_id, cs.description, cs.terms, "
                    + "cast(sum(bal_0_30) as decimal(18,2)), cast(sum(bal_31_60) as decimal(18,2)), cast(sum(bal_61_90) as decimal(18,2)), "
                    + "cast(sum(bal_91_120) as decimal(18,2)), cast(sum(bal_121_plus) as decimal(18,2)), cast(sum(total_balance) as decimal(18,2)), "
                    + "cast(sum(overdue_balance) as decimal(18,2)) "
                    + " FROM TEMP_RECORD_LIST trl, sp_customer_list(null,null,null,null,null,null,-1,-1,'%',null,null,1,2) cs, customer c, sp_transaction_customer($) tc, address a "
                    + "  WHERE trl.id = c.customer_id and cs.customer_id = c.customer_id "
                    + "and trl.group_id = $ "
                    + "and a.address_id = tc.address_id "
                    + "and c.customer_id = tc.customer_id "
                    + "and tc.transaction_id = cs.trans_id "
                    + " group by c.name, a.address_line1, a.address_line2, a.address_line3, a.county, a.post_code, c.account_ref, cs.trans_id, cs.trans_date, cs.description, cs.terms "
               + " UNION "
                    + " SELECT c.name, a.address_line1, a.address_line2, a.address_line3, a.county, a.post_code, c.account_ref, "
                    + "cs.trans_date, 'R'||cs.trans_id, cs.description, cs.terms, "
                    + "cast(sum(bal_0_30) as decimal(18,2)), cast(sum(bal_31_60) as decimal(18,2)), cast(sum(bal_61_90) as decimal(18,2)), "
                    + "cast(sum(bal_91_120) as decimal(18,2)), cast(sum(bal_121_plus) as decimal(18,2)), cast(sum(total_balance) as decimal(18,2)), "
                    + "cast(sum(overdue_balance) as decimal(18,2)) "
                    + " FROM TEMP_RECORD_LIST trl, sp_customer_list(null,null,null,null,null,null,-1,-1,'%',null,null,2,2) cs, customer c, sp_transaction_customer($) tc, address a "
                    + "  WHERE trl.id = c.customer_id and cs.customer_id = c.customer_id "
                    + "and trl.group_id = $ "
                    + "and a.address_id = tc.address_id "
                    + "and c.customer_id = tc.customer_id "
                    + "and tc.transaction_id = cs.trans_id "
                    + " group by c.name, a.address_line1, a.address_line2, a.address_line3, a.county, a.post_code, c.account_ref, cs.trans_id, cs.trans_date, cs.description, cs.terms "
                    ;

    /**
     * The first half covers schemes of type 1080 through their transaction_line_discount rows; the
     * second covers type 1081 through the scheme id on the transaction header and left-joins the
     * root article, so a scheme without one still appears with a null brochure. Discount sums are
     * multiplied by -1, so a summed -12.50 shows as 12.50. Both halves must keep the same column
     * count and order for the UNION.
     */
    public static final String REPORT_DISCOUNT_SCHEME_SUMMARY_SQL =
        "select rootva.description, "+
            "ds.description, "+
            "d1.domain_description, "+
            "ds.discount_percentage DISCOUNT_PERCENT, "+
            "ds.discount_amount DISCOUNT_AMOUNT, "+
            "count(distinct th.transaction_id) TRANSACTIONS, sum(th.total_payment_received) TOTAL_TRANSACTION_AMOUNT, " +
            "(sum(tld.discount_amount) * -1) TOTAL_DISCOUNT " +
        "from TEMP_RECORD_LIST trl, " +
            "discount_scheme ds, "+
            "transaction_line_discount tld, "+
            "transaction_line tl, "+
            "transaction_hdr th left outer join TILL ti on ti.till_id = th.till_id, "+
            "vendor_article rootva, "+
            "domain_data d1 "+
        "where trl.id = ds.discount_scheme_id "+
            "and trl.group_id = $ "+
            "and (& = -1 or ti.site_id = &) and (£ = -1 or ti.till_id = £) " +
            "and ds.discount_scheme_id = tld.discount_scheme_id "+
            "and tld.transaction_line_id = tl.transaction_line_id "+
            "and tl.transaction_id = th.transaction_id "+
            "and rootva.vendor_article_id = ds.root_vendor_article_id  "+
            " and d1.domain_id = ds.offer_type_domain_id "+
            "and (th.transaction_date between ? AND ?) "+
            "and th.transaction_type_domain_id < 1035 "+
            "and ds.scheme_type_domain_id = 1080 "+
        "group by rootva.description, ds.description, d1.domain_description, ds.discount_amount, ds.discount_percentage "+
        "\nunion\n"+
        "select rootva.description, "+
            "ds.description, "+
            "d1.domain_description, "+
            "ds.discount_percentage DISCOUNT_PERCENT, "+
            "ds.discount_amount DISCOUNT_AMOUNT, "+
            "count(distinct th.transaction_id) TRANSACTIONS, sum(th.total_payment_received) TOTAL_TRANSACTION_AMOUNT, " +
            "sum(th.discount_amount)*-1 TOTAL_DISCOUNT "+
        "from TEMP_RECORD_LIST trl, "+
            "discount_scheme ds left outer join vendor_article rootva on rootva.vendor_article_id = ds.root_vendor_article_id, "+
            " transaction_line tl, "+
            "transaction_hdr th left outer join TILL ti on ti.till_id = th.till_id, "+
            "domain_data d1 "+
        "where trl.id = ds.discount_scheme_id "+
            "and trl.group_id = $ "+
            "and (& = -1 or ti.site_id = &) and (£ = -1 or ti.till_id = £) " +
            "and ds.discount_scheme_id = th.discount_scheme_id "+
            "and tl.transaction_id = th.transaction_id  "+
             " and d1.domain_id = ds.offer_type_domain_id "+
            "and (th.transaction_date between ? AND ?) "+
            "and th.transaction_type_domain_id < 1035 "+
            "and ds.scheme_type_domain_id = 1081 "+
        "group by rootva.description, ds.description, d1.domain_description, ds.discount_amount, ds.discount_percentage "+
            "\n";

    /**
     * Breaks line-discount schemes down by discounted article. Unlike the summary it has no
     * scheme-type filter and no header-discount half, so only discounts held in
     * transaction_line_discount are counted.
     */
    public static final String REPORT_DISCOUNT_SCHEME_DETAIL_SQL =
        "select rootva.description, "+
            "ds.description, "+
            "d1.domain_description, "+
            "va.vendor_article_code, va.short_description, "+
            "count(distinct th.transaction_id) TRANSACTIONS, sum(th.total_payment_received) TOTAL_TRANSACTION_AMOUNT, " +
            "(sum(tld.discount_amount) * -1) TOTAL_DISCOUNT " +
        "from TEMP_RECORD_LIST trl, " +
            "discount_scheme ds,"+
            "transaction_line_discount tld,"+
            "\ttransaction_line tl,"+
            " vendor_article va,"+
            "\ttransaction_hdr th left outer join TILL ti on ti.till_id = th.till_id,"+
            "\tvendor_article rootva, "+
            "domain_data d1 "+
            "where trl.id = ds.discount_scheme_id "+
            "and trl.group_id = $ "+
            "and (& = -1 or ti.site_id = &) and (£ = -1 or ti.till_id = £) " +
            "and ds.discount_scheme_id = tld.discount_scheme_id "+
            "and tld.transaction_line_id = tl.transaction_line_id "+
            "and tl.transaction_id = th.transaction_id "+
            "and tl.vendor_article_id = va.vendor_article_id "+
            "and rootva.vendor_article_id = ds.root_vendor_article_id"+
                " and d1.domain_id = ds.offer_type_domain_id "+
                " " +
            "and (th.transaction_date between ? AND ?) "+
            "and th.transaction_type_domain_id < 1035 "+
            "group by rootva.description, ds.description, d1.domain_description, va.vendor_article_code, va.short_description ";


    /**
     * Like REPORT_SUPPLIER_LEAGUE_TABLE_SQL but read from sp_sup_supplier_league_table, and MARKUP
     * is null rather than 2 when purchase cost is null or 0.
     */
    public static final String REPORT_VENDOR_SUPPLIER_LEAGUE_TABLE_SQL =
        "select vendor_code, vendor_description, items_sold, sales_revenue_vat, sales_revenue, total_purchase_cost, "
                + "gross_profit, (total_scheme_discount + total_other_discount) DISCOUNTS, "
                + "(case when total_purchase_cost is null or total_purchase_cost = 0 then null else sales_revenue_vat / total_purchase_cost end) MARKUP, "
                + "cast((case when sales_revenue is null or sales_revenue = 0 then 0 else (100 - (total_purchase_cost / sales_revenue * 100)) end) as integer) MARGIN, "
                + "num_days_in_stock, sale_frequency, "
                + " gross_profit_per_day, perc_share_of_profit from   sp_sup_supplier_league_table($, ?, ?, &, £) slt ";


    /**
     * Two yearly summaries and 24 monthly average-spend columns per supplier, from
     * sp_recurse_trans_per_month with the literals 2 and 24 after the & and £ markers. Its 32
     * columns line up with REPORT_VENDOR_CUSTOMER_AVERAGE_SPEND_COLUMN_NAMES.
     */
    public static final String REPORT_VENDOR_CUSTOMER_AVERAGE_SPEND_SQL =
        "SELECT v.vendor_code, v.vendor_description, "
                + "year1_num_trans, year1_trans_amount, year1_ave_spend, year2_num_trans, year2_trans_amount, year2_ave_spend, "
                + "month1_ave_spend,month2_ave_spend,month3_ave_spend,month4_ave_spend,month5_ave_spend,"
                + "month6_ave_spend,month7_ave_spend,month8_ave_spend,month9_ave_spend,month10_ave_spend,"
                + "month11_ave_spend,month12_ave_spend,month13_ave_spend,month14_ave_spend,month15_ave_spend,"
                + "month16_ave_spend,month17_ave_spend,month18_ave_spend,month19_ave_spend,month20_ave_spend,"
                + "month21_ave_spend,month22_ave_spend,month23_ave_spend,month24_ave_spend "
                + "FROM vendor v, sp_recurse_trans_per_month($, &, £, 2, 24) sp WHERE sp.vendor_id = v.vendor_id ";

    /**
     * Category version of the average-spend query; its 31 columns line up with
     * REPORT_CATEGORY_CUSTOMER_AVERAGE_SPEND_COLUMN_NAMES, and
     * REPORT_CATEGORY_CUSTOMER_AVERAGE_SPEND_TOTAL_SQL returns a matching totals row.
     */
    public static final String REPORT_CATEGORY_CUSTOMER_AVERAGE_SPEND_SQL =
        "SELECT short_description, "
                + "year1_num_trans, year1_trans_amount, year1_ave_spend, year2_num_trans, year2_trans_amount, year2_ave_spend, "
                + "month1_ave_spend,month2_ave_spend,month3_ave_spend,month4_ave_spend,month5_ave_spend,"
                + "month6_ave_spend,month7_ave_spend,month8_ave_spend,month9_ave_spend,month10_ave_spend,"
                + "month11_ave_spend,month12_ave_spend,month13_ave_spend,month14_ave_spend,month15_ave_spend,"
                + "month16_ave_spend,month17_ave_spend,month18_ave_spend,month19_ave_spend,month20_ave_spend,"
                + "month21_ave_spend,month22_ave_spend,month23_ave_spend,month24_ave_spend "
                + "FROM sp_category_cust_spend(&, £, 2, 24, $) sp ";


    /**
     * Stock movements of group $ articles with vendor_id 1, skipping reason 49. Where the reason's
     * domain type is 13 the label starts IN and each quantity and value is multiplied by -1;
     * otherwise OUT and the sign is kept. So 10 accepted and 2 rejected at a price of 3 give
     * TOTAL_QTY -8 and RETAIL_PRICE -24 under such a reason, 8 and 24 otherwise. A null rejected
     * quantity counts as 0, a null pva.price gives trade value 0, and { = -1 lets every reason
     * through.
     */
    public static final String REPORT_STOCK_MOVEMENT_SQL =
    "select  sm.created_on, case when d1.domain_type_domain_id = 13 then 'IN' else 'OUT' end||' '||d1.domain_description, "+
            "va.vendor_article_code, pva.vendor_article_code, va.short_description, "+
            "        si.site_code, top.nickname, "+
            "        case when tl.transaction_id is null then '' else case when t.transaction_type_domain_id < 1035 then 'R' else 'PO/' end ||tl.transaction_id end, "+
            "        cast((sm.quantity_accepted) * (case when d1.domain_type_domain_id = 13 then -1 else 1 end) as integer) QTY_ACCEPTED, "+
            "cast((case when sm.quantity_rejected is null then 0 else sm.quantity_rejected end) * (case when d1.domain_type_domain_id = 13 then -1 else 1 end) as integer) QTY_REJECTED, "+
            "        cast((case when sm.quantity_accepted is null then 0 else sm.quantity_accepted end - case when sm.quantity_rejected is null then 0 else sm.quantity_rejected end) * (case when d1.domain_type_domain_id = 13 then -1 else 1 end) as integer) TOTAL_QTY, "+
            "        cast(va.price * (case when sm.quantity_accepted is null then 0 else sm.quantity_accepted end - case when sm.quantity_rejected is null then 0 else sm.quantity_rejected end)  * (case when d1.domain_type_domain_id = 13 then -1 else 1 end) as decimal(18,2)) RETAIL_PRICE,\n"+
            "        cast((case when pva.price is null then 0 else pva.price end * (case when sm.quantity_accepted is null then 0 else sm.quantity_accepted end - case when sm.quantity_rejected is null then 0 else sm.quantity_rejected end)) * (case when d1.domain_type_domain_id = 13 then -1 else 1 end) as numeric(18,2)) TRADE_PRICE "+
            "        from stock_movement sm "+
            "             left outer join till_operator top on top.till_operator_id = sm.till_operator_id "+
            "             left outer join site si on si.site_id = sm.site_id "+
            "             left outer join transaction_line_status tls on tls.stock_movement_id = sm.stock_movement_id "+
            "             left outer join transaction_line tl on tl.transaction_line_id = tls.transaction_line_id "+
            "                 left outer join transaction_hdr t on t.transaction_id = tl.transaction_id "+
            "                     left outer join till ti on ti.till_id = t.till_id, "+
            "             vendor_article va "+
            "                left outer join vendor_article pva on pva.vendor_article_id = va.preferred_vendor_article_id, "+ // the preferred article supplies the trade price
            "             domain_data d1,temp_record_list trl "+
            "        where va.article_id = sm.article_id "+
            "          and va.vendor_id = 1 "+
            "          and d1.domain_id = sm.reason_code_domain_id "+
            "          and sm.reason_code_domain_id <> 49 "+
            "          and va.vendor_article_id = trl.id and trl.group_id = $ and (& = -1 or sm.site_id = &) and ({ = -1 or sm.reason_code_domain_id = {) "+
            "          and (sm.created_on between ? and ?)  ";

    // PRINT/VIEW TRANSACTION DOCUMENTS - BILLING STYLE
    public static final String REPORT_TRANSACTION_DOCUMENT_BILLING_SQL_PART1 =
            " select  sp.contact_name, sp.address_line1, sp.address_line2, sp.address_line3, sp.county, sp.post_code, sp.account_ref,  "
                    + "sp.trans_id, max(fullpath2), "
                    + "sp.vendor_article_code, sp.short_description, sp.serial_numbers, sp.unit_price" + (isShowVATSeperately ? "_net" : "") + ", "
                    + " sp.quantity, "
                    + " sp.line_price" + (isShowVATSeperately ? "_net" : "") + ", sp.tl_discount_amount, sp.extras_price, sp.message_type_domain_id, sp.message_text, "
                    + " sp.transaction_date, sp.delivery_charge, sp.th_discount_percentage, sp.th_discount_amount, sp.vat * sp.exchange_rate, sp.total, "
                    + " sp.line_price" + (isShowVATSeperately ? "_net" : "") + " as line_price1, sp.line_price_net, sp.description, sp.nett_price_mode, sp.payment_trans_id, "
                    + " sp.amount_paid, sp.amount_due ";
     // PRINT/VIEW TRANSACTION DOCUMENTS - BILLING STYLE, with the bin location column
    public static final String REPORT_TRANSACTION_DOCUMENT_BILLING_SQL_PART1_BIN =
            " select  sp.contact_name, sp.address_line1, sp.address_line2, sp.address_line3, sp.county, sp.post_code, sp.account_ref,  "
                    + "sp.trans_id, max(fullpath2), "
                    + "sp.vendor_article_code, sp.bin_loc_code, sp.short_description,sp.serial_numbers, sp.unit_price" + (isShowVATSeperately ? "_net" : "") + ", "
                    + " sp.quantity, "
                    + " sp.line_price" + (isShowVATSeperately ? "_net" : "") + ", sp.tl_discount_amount, sp.extras_price, sp.message_type_domain_id, sp.message_text, "
                    + " sp.transaction_date, sp.delivery_charge, sp.th_discount_percentage, sp.th_discount_amount, sp.vat * sp.exchange_rate, sp.total, "
                    + " sp.line_price" + (isShowVATSeperately ? "_net" : "") + " as line_price1, sp.line_price_net, sp.description, sp.nett_price_mode, sp.payment_trans_id, "
                    + " sp.amount_paid, sp.amount_due ";
    /**
     * Shared FROM clause. The \\ in source is one backslash in the SQL, placed as the third
     * argument of SP_TRANS_DETAILS while the first two are null; the customer invoice queries call
     * the same procedure with (?,?,0,$,...) instead.
     */
    public static final String REPORT_TRANSACTION_DOCUMENT_BILLING_SQL_PART2 =
            " from SP_TRANS_DETAILS(null,null,\\,0,0) sp ";
    /**
     * Groups by every select position except 9, which is max(fullpath2), plus trans_line_id and
     * customer_id, so two lines of one transaction with identical columns still print separately.
     * It fits the 32 columns of PART1 only; PART1_BIN has 33 and needs PART3_BIN.
     */
    public static final String REPORT_TRANSACTION_DOCUMENT_BILLING_SQL_PART3 =
               " group by 1,2,3,4,5,6,7,8,"
                    + " 10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,"
                    + "sp.transaction_date,sp.trans_id, sp.trans_line_id, sp.customer_id ";
    /**
     * Same as PART3 but running to position 33 for the extra bin_loc_code column of PART1_BIN.
     */
    public static final String REPORT_TRANSACTION_DOCUMENT_BILLING_SQL_PART3_BIN =
               " group by 1,2,3,4,5,6,7,8,"
                    + " 10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,33,"
                    + "sp.transaction_date,sp.trans_id, sp.trans_line_id, sp.customer_id ";

    /**
     * PART1, PART2 and PART3 in that order; PART3's position list must cover PART1's column count
     * exactly.
     */
    public static final String REPORT_TRANSACTION_DOCUMENT_BILLING_SQL =
            REPORT_TRANSACTION_DOCUMENT_BILLING_SQL_PART1
            + REPORT_TRANSACTION_DOCUMENT_BILLING_SQL_PART2
            + REPORT_TRANSACTION_DOCUMENT_BILLING_SQL_PART3;
    /**
     * The bin variant joins PART1_BIN and PART3_BIN around the shared PART2; pairing a BIN part
     * with a plain one would leave the group by a column short or point past the last column.
     */
    public static final String REPORT_TRANSACTION_DOCUMENT_BILLING_SQL_BIN =
             REPORT_TRANSACTION_DOCUMENT_BILLING_SQL_PART1_BIN
             + REPORT_TRANSACTION_DOCUMENT_BILLING_SQL_PART2
             + REPORT_TRANSACTION_DOCUMENT_BILLING_SQL_PART3_BIN;

    // PRINT/VIEW TRANSACTION DOCUMENTS - PICKING STYLE
    public static final String REPORT_TRANSACTION_DOCUMENT_PICKING_SQL_PART1 =
            " select  sp.contact_name, sp.address_line1, sp.address_line2, sp.address_line3, sp.county, sp.post_code, sp.account_ref,  "
                    + "  sp.trans_id, max(fullpath2), "
                    + columnToUseOnTillDocs + ", sp.short_description, sp.serial_numbers, sp.unit_price" + (isShowVATSeperately ? "_net" : "") + ", "
                    + "   cast(sp.quantity as integer), cast(sp.pick_qty as integer), "
                    + "   cast(case when sp.quantity_for_pick >= sp.qty_in_stock then sp.qty_in_stock else sp.quantity_for_pick end as integer), "
                    + "   cast(case when sp.qty_in_stock >= sp.quantity_for_pick then 0 else sp.quantity_for_pick - sp.qty_in_stock end as integer), "
                    + "   sp.quantity_price, sp.tl_discount_amount, sp.extras_price, sp.message_type_domain_id, sp.message_text, "
                    + "   sp.bin_loc_code, "
                    + "   sp.transaction_date, sp.delivery_charge, sp.th_discount_percentage, sp.th_discount_amount, sp.vat * sp.exchange_rate, sp.total, "
                    + "   sp.line_price" + (isShowVATSeperately ? "_net" : "") + ", sp.line_price_net, sp.description, sp.nett_price_mode, sp.payment_trans_id, "
                    + "   sp.amount_paid, sp.amount_due "
                    + " from SP_TRANS_DETAILS(null,null,\\,0,0) sp "
                    // only lines that still need picking
                    + " where sp.quantity_for_pick > 0 "
                    + " group by 1,2,3,4,5,6,7,8,"
                    + " 10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,"
                    + "sp.transaction_date,sp.trans_id, sp.trans_line_id, sp.customer_id "
                    + ", 33, 34, 35, 36";


    // Automatic pre-picking report
    public static final String REPORT_TRANSACTION_DOCUMENT_AUTO_PICKING_SQL =
        "select va.bin_loc_code, \n" +
        "       va.vendor_article_code,\n" +
        "\t    va.short_description,\n" +
        "       sum(tl.quantity),\n" +
        "       ' '||' ',\n" +
        "       '_______'\n" +
        "  from transaction_line tl, vendor_article va\n" +
        " where tl.vendor_article_id = va.vendor_article_id\n" +
        "   and tl.transaction_id in ( [ ) \n" +
        "  group by 1,2,3,5 \n";


    /**
     * The [ list of transaction ids must not be empty, because "in (  )" is not valid SQL.
     */
    public static final String REPORT_TRANSACTION_MASS_DESPATCH_SQL =
    "select 'R'||tl.transaction_id,\n" +
    "       va.vendor_article_code,\n" +
    "       va.short_description,\n" +
    "       tl.quantity,\n" +
    "       CURRENT_TIMESTAMP\n" +
    "  from "+TransactionLine.TABLE_NAME+" tl,\n" +
    "       "+"vendor_article"+
    " va \n" +
    " where tl."+"vendor_article_id"+
    " = va."+"vendor_article_id"+"\n" +
    "   and tl."+"transaction_id"+
    " in ( [ ) ";

      

	// customer invoices (transaction types 1030 and 1032), all and unpaid only
	public static final String REPORT_CUSTOMER_INVOICE_ALL_SQL = Reports.REPORT_TRANSACTION_DOCUMENT_BILLING_SQL_PART1
			+ " from SP_TRANS_DETAILS(?,?,0,$,0) sp "
			+ "where exists (select 1 from transaction_hdr th where th.transaction_id = sp.trans_id and th.transaction_type_domain_id in ("
			+ 1030 + "," + 1032 + ")) "
			+ " group by 1,2,3,4,5,6,7,8, 10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,sp.transaction_date,sp.trans_id, sp.trans_line_id, sp.customer_id ";

	/**
	 * Invoice lines with sp.vat_rate_desc after unit price and sp.quantity_price in place of
	 * line_price, 33 columns in all, hence the extra ", 33" in the group by.
	 * Reports.isShowVATSeperately is referenced by qualified name, which compiles even above the
	 * field's declaration but would then read false, so this constant must stay below it. The two
	 * ? parameters and $ feed SP_TRANS_DETAILS, and only transactions of types 1030 and 1032 are
	 * kept.
	 */
	public static final String REPORT_CUSTOMER_INVOICE_PRICE_DETAIL_ALL_SQL = " select sp.contact_name, sp.address_line1, sp.address_line2, sp.address_line3, sp.county, sp.post_code, sp.account_ref,  sp.trans_id, max(fullpath2), sp.vendor_article_code, sp.short_description, sp.serial_numbers, sp.unit_price"
			+ (Reports.isShowVATSeperately ? "_net" : "") + ", " + " sp.vat_rate_desc, "
			+ " sp.quantity, sp.quantity_price, sp.tl_discount_amount, sp.extras_price, sp.message_type_domain_id, sp.message_text, "
			+ " sp.transaction_date, sp.delivery_charge, sp.th_discount_percentage, sp.th_discount_amount, sp.vat, sp.total, "
			+ " sp.line_price" + (Reports.isShowVATSeperately ? "_net" : "")
			+ ", sp.line_price_net, sp.description, sp.nett_price_mode, sp.payment_trans_id, "
			+ " sp.amount_paid, sp.amount_due " + " from SP_TRANS_DETAILS(?,?,0,$,0) sp "
			+ "where exists (select 1 from transaction_hdr th where th.transaction_id = sp.trans_id and th.transaction_type_domain_id in ("
			+ 1030 + "," + 1032 + ")) "
			+ " group by 1,2,3,4,5,6,7,8, 10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,sp.transaction_date,sp.trans_id, sp.trans_line_id, sp.customer_id "
			+ ", 33 ";

	/**
	 * Same as REPORT_CUSTOMER_INVOICE_ALL_SQL except that the fifth argument of SP_TRANS_DETAILS
	 * is 1 instead of 0.
	 */
	public static final String REPORT_CUSTOMER_INVOICE_UNPAID_SQL = Reports.REPORT_TRANSACTION_DOCUMENT_BILLING_SQL_PART1
			+ " from SP_TRANS_DETAILS(?,?,0,$,1) sp "
			+ "where exists (select 1 from transaction_hdr th where th.transaction_id = sp.trans_id and th.transaction_type_domain_id in ("
			+ 1030 + "," + 1032 + ")) "
			+ " group by 1,2,3,4,5,6,7,8, 10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,sp.transaction_date,sp.trans_id, sp.trans_line_id, sp.customer_id ";

	/**
	 * Unpaid counterpart of REPORT_CUSTOMER_INVOICE_PRICE_DETAIL_ALL_SQL, differing only in the
	 * fifth argument 1.
	 */
	public static final String REPORT_CUSTOMER_INVOICE_PRICE_DETAIL_UNPAID_SQL = " select  sp.contact_name, sp.address_line1, sp.address_line2, sp.address_line3, sp.county, sp.post_code, sp.account_ref,  sp.trans_id, max(fullpath2), sp.vendor_article_code, sp.short_description, sp.serial_numbers, sp.unit_price"
			+ (Reports.isShowVATSeperately ? "_net" : "") + ", " + " sp.vat_rate_desc, "
			+ " sp.quantity, sp.quantity_price, sp.tl_discount_amount, sp.extras_price, sp.message_type_domain_id, sp.message_text, "
			+ " sp.transaction_date, sp.delivery_charge, sp.th_discount_percentage, sp.th_discount_amount, sp.vat, sp.total, "
			+ " sp.line_price" + (Reports.isShowVATSeperately ? "_net" : "")
			+ ", sp.line_price_net, sp.description, sp.nett_price_mode, sp.payment_trans_id, "
			+ " sp.amount_paid, sp.amount_due " + " from SP_TRANS_DETAILS(?,?,0,$,1) sp "
			+ "where exists (select 1 from transaction_hdr th where th.transaction_id = sp.trans_id and th.transaction_type_domain_id in ("
			+ 1030 + "," + 1032 + ")) "
			+ " group by 1,2,3,4,5,6,7,8, 10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,sp.transaction_date,sp.trans_id, sp.trans_line_id, sp.customer_id "
			+ ", 33 ";

	// delivery documents
	public static final String REPORT_TRANSACTION_DOCUMENT_DELIVERY_SQL_PART_1 = "select case a.contact_usage_domain_id when 7500 then case when a.contact is null or a.contact = '' then c.name else a.contact end when 7501 then case when a.contact is null or a.contact = '' then c.name else a.contact end else c.name end, case a.contact_usage_domain_id when 7501 then case when a.contact is null or a.contact = '' then a.address_line1 else c.name end else a.address_line1 end, case a.contact_usage_domain_id when 7501 then case when a.contact is null or a.contact = '' then a.address_line2 else a.address_line1 end else a.address_line2 end, case a.contact_usage_domain_id when 7501 then case when a.contact is null or a.contact = '' then a.address_line3 else a.address_line2||', '||a.address_line3 end else a.address_line3 end, a.county, case when a.post_code is null then '' else a.post_code||'  ' end||case when a.country is null then '' else '<'||a.country||'>' end, c.account_ref, case when a.telephone is null or a.telephone = '' then a.mobile else a.telephone end, tc.transaction_id, "
			+ VendorArticle.getFullPathSubSelect("case when th.till_id = 10 then 2 else 1 end", "va.vendor_article_id")
			+ ", va.vendor_article_code, va.short_description, tls.serial_numbers, tl.unit_price, tl.quantity, tl.quantity_price, tl.discount_amount, tl.wrapping_price + tl.message_price EXTRAS, tl.message_type_domain_id, tl.message_text, th.delivery_charge, th.discount_percentage, th.sub_total_items - (th.sub_total + th.sub_total_vouchers) discount_amount, th.vat, th.total, (tl.sale_price + tl.wrapping_price + tl.message_price) + case when th.nett_price_mode = 0 then 0 else 0 /*tl.vat*/ end LINE_PRICE, (tl.sale_price + tl.wrapping_price + tl.message_price) - case when th.nett_price_mode = 0 then tl.vat else 0 end LINE_PRICE_NET, cur.description, th.nett_price_mode, th.payment_trans_id, th.total_payment_received-(case when tp.amount_tendered is null then 0 else tp.amount_tendered end), (case when tp.amount_tendered is null then th.change_given else tp.amount_tendered end)  ";

	// as PART_1, with the bin location code of each article
	public static final String REPORT_TRANSACTION_DOCUMENT_DELIVERY_SQL_PART_1_BIN = "select case a.contact_usage_domain_id when 7500 then case when a.contact is null or a.contact = '' then c.name else a.contact end when 7501 then case when a.contact is null or a.contact = '' then c.name else a.contact end else c.name end, case a.contact_usage_domain_id when 7501 then case when a.contact is null or a.contact = '' then a.address_line1 else c.name end else a.address_line1 end, case a.contact_usage_domain_id when 7501 then case when a.contact is null or a.contact = '' then a.address_line2 else a.address_line1 end else a.address_line2 end, case a.contact_usage_domain_id when 7501 then case when a.contact is null or a.contact = '' then a.address_line3 else a.address_line2||', '||a.address_line3 end else a.address_line3 end, a.county, case when a.post_code is null then '' else a.post_code||'  ' end||case when a.country is null then '' else '<'||a.country||'>' end, c.account_ref, case when a.telephone is null or a.telephone = '' then a.mobile else a.telephone end, tc.transaction_id, "
			+ VendorArticle.getFullPathSubSelect("case when th.till_id = 10 then 2 else 1 end", "va.vendor_article_id") + ", "
			+ "va.vendor_article_code, va.bin_loc_code, va.short_description, tls.serial_numbers, tl.unit_price, "
			+ "tl.quantity, tl.quantity_price, tl.discount_amount, tl.wrapping_price + tl.message_price EXTRAS, tl.message_type_domain_id, tl.message_text, th.delivery_charge, th.discount_percentage, th.sub_total_items - (th.sub_total + th.sub_total_vouchers) discount_amount, th.vat, th.total, (tl.sale_price + tl.wrapping_price + tl.message_price) + case when th.nett_price_mode = 0 then 0 else 0 /*tl.vat*/ end LINE_PRICE, (tl.sale_price + tl.wrapping_price + tl.message_price) - case when th.nett_price_mode = 0 then tl.vat else 0 end LINE_PRICE_NET, cur.description, th.nett_price_mode, th.payment_trans_id, th.total_payment_received-(case when tp.amount_tendered is null then 0 else tp.amount_tendered end), (case when tp.amount_tendered is null then th.change_given else tp.amount_tendered end)  ";

	/**
	 * FROM and WHERE for delivery and despatch documents: one transaction chosen by the \\ marker,
	 * with customer, address and a payment of type 5 left-joined so a transaction without them
	 * still prints. The inner joins to currency, lines, serials and articles drop a line when any
	 * of those rows is absent. The last two PART_1 columns use tp.amount_tendered, taking a
	 * missing type-5 payment as 0 or falling back to change_given.
	 */
	public static final String REPORT_TRANSACTION_DOCUMENT_DELIVERY_SQL_PART_2 = "from   transaction_hdr th     left outer join sp_transaction_customer_del tc on tc.transaction_id = th.transaction_id     left outer join customer c on c.customer_id = tc.customer_id     left outer join address a on a.address_id = tc.address_id     left outer join transaction_payment tp on tp.transaction_id = th.transaction_id and tp.payment_type_id = 5 inner join currency cur on cur.currency_id = th.currency_id inner join transaction_line tl on tl.transaction_id = th.transaction_id inner join sp_trans_line_serial tls on tls.transaction_line_id = tl.transaction_line_id inner join vendor_article va on va.vendor_article_id = tl.vendor_article_id left outer join vendor_article pva on pva.vendor_article_id = va.preferred_vendor_article_id where th.transaction_id = \\ ";
	/**
	 * Empty, so the delivery document queries are PART_1 plus PART_2 with no group by; both PART_3
	 * constants are still concatenated.
	 */
	public static final String REPORT_TRANSACTION_DOCUMENT_DELIVERY_SQL_PART_3 = "";
	public static final String REPORT_TRANSACTION_DOCUMENT_DELIVERY_SQL_PART_3_BIN = "";

	/**
	 * The plain and bin variants share PART_2; the bin PART_1 adds bin_loc_code after the article
	 * code, 33 columns against 32.
	 */
	public static final String REPORT_TRANSACTION_DOCUMENT_DELIVERY_SQL = REPORT_TRANSACTION_DOCUMENT_DELIVERY_SQL_PART_1 + REPORT_TRANSACTION_DOCUMENT_DELIVERY_SQL_PART_2 + REPORT_TRANSACTION_DOCUMENT_DELIVERY_SQL_PART_3;
	public static final String REPORT_TRANSACTION_DOCUMENT_DELIVERY_SQL_BIN = REPORT_TRANSACTION_DOCUMENT_DELIVERY_SQL_PART_1_BIN + REPORT_TRANSACTION_DOCUMENT_DELIVERY_SQL_PART_2 + REPORT_TRANSACTION_DOCUMENT_DELIVERY_SQL_PART_3_BIN;

	// order tracking
	public static final String REPORT_PACKED_ORDERS_SQL = "SELECT case when t.transaction_type_domain_id < 1035 then 'R' else 'PO/' end||t.transaction_id, c.name, a.address_line1||case when a.address_line2 is not null then ', '||a.address_line2 else '' end||case when a.address_line3 is not null then ', '||a.address_line3 else '' end, a.county, a.post_code, reg.domain_description, a.telephone, a.mobile,  '______', sum(a1.weight), '   ', ' _______________  ','  _________________  ','   ______' FROM transaction_line tl, vendor_article va, article a1, transaction_hdr t,  customer c, address_clsfn ac, address a, domain_data reg WHERE tl.transaction_id = t.transaction_id AND tl.vendor_article_id = va.vendor_article_id AND a1.article_id = va.article_id AND a.address_id = ac.address_id and t.transaction_id = ac.object_id and t.object_id = c.customer_id and reg.domain_id = a.carriage_region_domain_id and (t.total_payment_received + t.change_given) > 0 and (ac.address_type_domain_id = 1052) and (ac.address_clsfn_domain_id = 1072) and 100145 = (select max(ot2.order_tracking_type_domain_id) from order_tracking ot2 where ot2.TRANSACTION_ID = t.transaction_id) GROUP BY 1,2,3,4,5,6,7,8\t";

	/**
	 * Orders whose highest order_tracking type is 100140, with an address classified 1052 and 1072
	 * and some payment or change recorded; getPickedOrdersReport holds its own copy of this text.
	 * Grouping by positions 1 to 7 and the transaction id sums quantity and weight per order.
	 */
	public static final String REPORT_PICKED_ORDERS_SQL = "SELECT case when t.transaction_type_domain_id < 1035 then 'R' else 'PO/' end||t.transaction_id, c.name, a.address_line1||case when a.address_line2 is not null then ', '||a.address_line2 else '' end||case when a.address_line3 is not null then ', '||a.address_line3 else '' end, a.county, a.post_code, reg.domain_description, a.telephone, sum(tl.quantity), sum(a1.weight), '______'  FROM transaction_line tl, vendor_article va, article a1, transaction_hdr t,  customer c, address_clsfn ac, address a, domain_data reg WHERE tl.transaction_id = t.transaction_id AND tl.vendor_article_id = va.vendor_article_id AND a1.article_id = va.article_id AND a.address_id = ac.address_id and t.transaction_id = ac.object_id and t.object_id = c.customer_id and reg.domain_id = a.carriage_region_domain_id and (t.total_payment_received + t.change_given) > 0 and (ac.address_type_domain_id = 1052) and (ac.address_clsfn_domain_id = 1072) and 100140 = (select max(ot2.order_tracking_type_domain_id) from order_tracking ot2 where ot2.TRANSACTION_ID = t.transaction_id) GROUP BY 1,2,3,4,5,6,7,t.transaction_id  ";

	public static final String REPORT_AUTO_PICKED_ORDERS_SQL = "";

	/**
	 * Reads sp_customers_awaiting_products with the $ marker, two JDBC dates and the & and £
	 * markers; the ten columns match REPORT_CUSTOMERS_AWAITING_PRODUCTS_COLUMN_NAMES.
	 */
	public static final String REPORT_CUSTOMERS_AWAITING_PRODUCTS_SQL = " SELECT sp.receipt_id, sp.customer_name, sp.address, sp.county, sp.post_code, sp.region, sp.telephone, sp.vendor_article_code, sp.short_description, sp.quantity  FROM sp_customers_awaiting_products($,?,?,&,\u00a3) sp ";

	/**
	 * Order lines of group $ articles whose article type is 1010 or 1016. The status table is
	 * left-joined, but when the { value is not -1 the filter compares
	 * tls.tran_line_status_type_domain_id with it, so lines without a status row drop out; with -1
	 * every line stays. The reference reads 'R' plus the id for types below 1035 and 'PO/' plus
	 * the id otherwise.
	 */
	public static final String REPORT_CUSTOMERS_PRODUCTS_SQL = "SELECT case when t.transaction_type_domain_id < 1035 then 'R' else 'PO/' end||t.transaction_id, cast(t.transaction_date as date), \t\tc.name,  a.address_line1||case when a.address_line2 is not null then ', '||a.address_line2 else '' end||case when a.address_line3 is not null then ', '||a.address_line3 else '' end,  a.county, a.post_code, reg.domain_description,  a.telephone || case when a.mobile is null then '' else ' / '||a.mobile end, va.vendor_article_code,  va.short_description, sum(tl.quantity), /*sum(tl.purchase_price * tl.quantity) TRADE_PRICE, sum(tl.sale_price) RETAIL_PRICE, */'  '||order_status.domain_description  FROM transaction_hdr t         inner join transaction_line tl on tl.transaction_id = t.transaction_id         inner join vendor_article va on va.vendor_article_id = tl.vendor_article_id         inner join temp_record_list trl on trl.id = va.vendor_article_id and trl.group_id = $         inner join article a1 on a1.article_id = va.article_id and a1.article_type_domain_id in (1010,1016)         left outer join transaction_line_status tls on tls.transaction_line_id = tl.transaction_line_id         left outer join domain_data order_status on order_status.domain_id = tls.tran_line_status_type_domain_id         inner join till ti on ti.till_id = t.till_id         inner join customer c on c.customer_id = t.object_id         inner join address_clsfn ac on ac.object_id = t.TRANSACTION_ID         inner join address a on a.address_id = ac.address_id             left outer join domain_data reg on reg.domain_id = a.carriage_region_domain_id  WHERE (ac.address_type_domain_id = 1052)  and (ac.address_clsfn_domain_id = 1072)  and (t.transaction_date between ? and ?)  and (& = -1 or ti.site_id = &) and ({ = -1 or tls.tran_line_status_type_domain_id = {)  and t.transaction_type_domain_id <> 1031  and t.transaction_type_domain_id < 1035  GROUP BY 1,2,3,4,5,6,7,8,9,10,12,t.transaction_date,order_status.domain_description ";

	public static final String[] REPORT_BANK_RECONCILIATION_COLUMN_NAMES = {"Date", "Cash and Cheques (" + '\u00A3' + ")", "Cards (" + '\u00A3' + ")", "Internet Card Sales (" + '\u00A3' + ")", "Cash and Cheque Corrections (" + '\u00A3' + ")", "Card Corrections (" + '\u00A3' + ")", "Internet Card Corrections (" + '\u00A3' + ")", "Total Cash and Cheques (" + '\u00A3' + ")", "", "Total Cards (" + '\u00A3' + ")", "", "Total Internet Cards (" + '\u00A3' + ")", "", "Total (" + '\u00A3' + ")"};

	/**
	 * Twelve headers for the category league columns; the VAT label is fetched from i18n once,
	 * when the class loads.
	 */
	public static final String[] REPORT_ARTICLE_SALES_BY_CATEGORY_COLUMN_NAMES = {"Classification", "Num Items Sold", "Sales +" + i18n.getInst().getString("DomainVat.0") + " (" + '\u00A3' + ")", "Sales (" + '\u00A3' + ")", "Purchase Cost (" + '\u00A3' + ")", "Gross Profit (" + '\u00A3' + ")", "Discounts Given (" + '\u00A3' + ")", "Achieved Markup", "Av. Days in Stock", "Av. Sales per Day in Stock", "Av. Gross Profit per Day in Stock (" + '\u00A3' + ")", "Contrib- ution to Company Profit (%)"};

	/**
	 * Nine headers for the stock holding columns; the VAT label is looked up six times while the
	 * class loads, so any i18n failure here stops the class from initialising.
	 */
	public static final String[] REPORT_STOCK_HOLDING_BY_CATEGORY_COLUMN_NAMES = {"Classification", "Qty in Stock", "Purchase Value excl " +  i18n.getInst().getString("DomainVat.0") + " (" + '\u00A3' + ")","Purchase " +  i18n.getInst().getString("DomainVat.0") + " (" + '\u00A3' + ")", "Purchase Value inc. " +  i18n.getInst().getString("DomainVat.0") + " (" + '\u00A3' + ")", "Sales Value excl " +  i18n.getInst().getString("DomainVat.0") + " (" + '\u00A3' + ")","Sales " +  i18n.getInst().getString("DomainVat.0") + " (" + '\u00A3' + ")", "Sales Value inc. " +  i18n.getInst().getString("DomainVat.0") + " (" + '\u00A3' + ")", "Ave. Markup"};

	/**
	 * 31 headers: classification, two groups of three yearly figures, and 24 month slots labelled
	 * m1 to m12 twice. getSupplierAveSpendReportMonthColumnNames overwrites indices 7 to 30 in
	 * place when the constructor runs.
	 */
	public static final String[] REPORT_CATEGORY_CUSTOMER_AVERAGE_SPEND_COLUMN_NAMES = {"Classification", "Num Trans- actions", "Total Nett Spend (" + '\u00A3' + ")", "Ave Nett Spend (" + '\u00A3' + ")", "Num Trans- actions", "Total Nett Spend (" + '\u00A3' + ")", "Ave Nett Spend (" + '\u00A3' + ")", "m1", "m2", "m3", "m4", "m5", "m6", "m7", "m8", "m9", "m10", "m11", "m12", "m1", "m2", "m3", "m4", "m5", "m6", "m7", "m8", "m9", "m10", "m11", "m12"};

	/**
	 * Fourteen headers in the select order of REPORT_SUPPLIER_LEAGUE_TABLE_SQL, with Margin (%)
	 * over the integer MARGIN column.
	 */
	public static final String[] REPORT_SUPPLIER_LEAGUE_TABLE_COLUMN_NAMES = {"Supplier Code", "Supplier Name", "Num Items Sold", "Sales + " + i18n.getInst().getString("DomainVat.0") + " (" + '\u00A3' + ")", "Sales (" + '\u00A3' + ")", "Purchase Cost (" + '\u00A3' + ")", "Gross Profit (" + '\u00A3' + ")", "Discounts Given (" + '\u00A3' + ")", "Achieved Markup", "Margin (%)", "Av. Days in Stock", "Av. Sales per Day in Stock", "Av. Gross Profit per Day in Stock (" + '\u00A3' + ")", "Contrib- ution to Company Profit (%)"};

  /**
   * Fifteen headers for the fifteen article league columns, starting with our code and the
   * supplier's code.
   */
  public static final String[] REPORT_ARTICLE_LEAGUE_TABLE_COLUMN_NAMES = { "Article Code", "Suppliers Code", "Description", "Num Items Sold", "Sales + " + i18n.getInst().getString("DomainVat.0") + " (£)", "Sales (£)", "Purchase Cost (£)", "Gross Profit (£)", "Discounts Given (£)", "Achieved Markup", "Margin (%)", "Days in Stock", "Av. Sales per Day in Stock", "Av. Gross Profit per Day in Stock (£)", "Contrib- ution to Company Profit (%)" };
  /**
   * Fourteen headers for the tag league query; positions 12 and 13 counted from 1, used by that
   * report's sort options, are the sales-per-day and profit-per-day headers here.
   */
  public static final String[] REPORT_TAG_LEAGUE_TABLE_COLUMN_NAMES = { "Tag Set", "Tag Description", "Num Items Sold", "Sales + " + i18n.getInst().getString("DomainVat.0") + " (£)", "Sales (£)", "Purchase Cost (£)", "Gross Profit (£)", "Discounts Given (£)", "Achieved Markup", "Margin (%)", "Days in Stock", "Av. Sales per Day in Stock", "Av. Gross Profit per Day in Stock (£)", "Contri- bution to Comp-any Profit (%)" };
  /**
   * The constructor rewrites indices 14 to 28 of this shared array in place with year-and-month
   * labels, while the purchase-month headers at 29 to 43 keep m1 to m15. Because the array is
   * static, each new Reports object writes the labels again, and every holder of the array sees
   * the latest ones.
   */
  public static final String[] REPORT_REPLENISHMENT_TABLE_COLUMN_NAMES = { "Supplier", "Your Group Code", "Article", "Your Barcode", "Your Code", "Your Reorder Code", "Our Code", "Last Order Price", "In Stock", "Reorder Level", "Recent Daily Sales Frequency", "Gross Profit per Day in Store (£)", "Est. Days To Reorder Level", "Min Pack Size", "m1", "m2", "m3", "m4", "m5", "m6", "m7", "m8", "m9", "m10", "m11", "m12", "m13", "m14", "m15", "m1", "m2", "m3", "m4", "m5", "m6", "m7", "m8", "m9", "m10", "m11", "m12", "m13", "m14", "m15" };
  /**
   * Twenty headers for the supplier name and C0 to C16 in the query's select order, with C1 first
   * under Num Active Stock Lines.
   */
  public static final String[] REPORT_REPLEN_EST_VALUE_SUMMARY_COLUMN_NAMES = { "Supplier", "Num Active Stock Lines", "Av. Gross Profit per Day in Store (£)", "% Require Reorder Now", "Require Reorder Now", "Require Reorder in 7 days", "Require Reorder in 1 Month", "Require Reorder in 2 Months", "Require Reorder in 3 Months", "Min. Pack Size Not Set", "Trade Price Not Set", "Carriage Charged", "Carriage Paid", "Cost of Carriage", "1 Months Stock", "2 Months Stock", "3 Months Stock", "4 Months Stock", "5 Months Stock", "6 Months Stock" };
  /**
   * Seven headers; the " " header sits over the blank ' ' column before the description.
   */
  public static final String[] REPORT_ARTICLE_LISTING_COLUMN_NAMES = { "Supplier", "Suppliers Group", "Suppliers Code", "Our Code", "Retail Price (£)", " ", "Article Description" };
  /**
   * Eleven headers; Shop, Store Room and Window sit over the three blank '______' columns of the
   * stocktake query.
   */
  public static final String[] REPORT_ARTICLE_STOCK_TAKE_COLUMN_NAMES = { "Supplier", "Suppliers Group", "Suppliers Article Code", "Our Article Code", "Article Description", "Retail Price", "In Stock", " ", "Shop", "Store Room", "Window" };
  /**
   * Ten headers; Verify sits over the '______' column and Sales over sum(tl.QUANTITY).
   */
  public static final String[] REPORT_ARTICLE_SALES_FOR_SHOP_REPLEN_COLUMN_NAMES = { "Supplier", "Suppliers Group", "Suppliers Article Code", "Our Article Code", "Article Description", "Retail Price", "In Stock", " ", "Verify", "Sales" };
  /**
   * 44 headers; the constructor relabels indices 14 to 28 with months, as it does for the
   * replenishment headers.
   */
  public static final String[] REPORT_ARTICLE_SALES_COLUMN_NAMES = { "Supplier", "Your Group Code", "Article", "Our Code", "Supplier Code", "In Stock", "Num Days in Stock", "Av. Sales per Day in Stock", "Av. Gross Profit per Day in Stock (£)", "Contrib- ution to Company Profit (%)", "Trade Price (£)", "Retail Price (£)", "Markup", "Sales For Period", "m1", "m2", "m3", "m4", "m5", "m6", "m7", "m8", "m9", "m10", "m11", "m12", "m13", "m14", "m15", "m1", "m2", "m3", "m4", "m5", "m6", "m7", "m8", "m9", "m10", "m11", "m12", "m13", "m14", "m15" };
  /**
   * Sixteen headers; the constructor relabels indices 9 to 14 (m1 to m6) with months, leaving the
   * final empty header over the trailing ' ' column.
   */
  public static final String[] REPORT_REPLEN_SALES_HISTORY_COLUMN_NAMES = { "Supplier", "Brand", "Article Code", "Article Description", "In Stock", "Min Pack Size", "Recent Monthly Sale Freq.", "Days Until Min Level", "Sales Total", "m1", "m2", "m3", "m4", "m5", "m6", "" };
  /**
   * Seventeen headers matching the place-order select; Quantity1 sits over the blank '        '
   * column.
   */
  public static final String[] REPORT_PLACE_ORDER_COLUMN_NAMES = { "Supplier", "Address Line 1", "Address Line 2", "Address Line 3", "County", "Post Code", "Account Ref.", "Our Code", "Your Group", "Your Code", "Your Re-order Code", "Article Description", "Gross Profit per Day", "Minimum Pack Size", "Quantity", "Est. Price", "Quantity1" };
  /**
   * Identical text to REPORT_PLACE_ORDER_COLUMN_NAMES, so both order letters share the same layout
   * of seventeen columns.
   */
  public static final String[] REPORT_PLACE_ORDER_NON_STOCK_COLUMN_NAMES = { "Supplier", "Address Line 1", "Address Line 2", "Address Line 3", "County", "Post Code", "Account Ref.", "Our Code", "Your Group", "Your Code", "Your Re-order Code", "Article Description", "Gross Profit per Day", "Minimum Pack Size", "Quantity", "Est. Price", "Quantity1" };
  /**
   * Fifteen headers for the orders-by-category columns; the VAT label is fetched five times when
   * the class loads.
   */
  public static final String[] REPORT_ORDERS_BY_CATEGORY_COLUMN_NAMES = { "Category", "Quotes + " + i18n.getInst().getString("DomainVat.0") + " (£)", "Quotes (£)", "Sales", "Returns", "Orders + " + i18n.getInst().getString("DomainVat.0") + " (£)", "Orders (£)", "Purchase Cost (£)", "Profit (£)", "Discounts Given (£)", "Invoiced + " + i18n.getInst().getString("DomainVat.0") + " (£)", "Invoiced (£)", "Payments Received + " + i18n.getInst().getString("DomainVat.0") + " (£)", i18n.getInst().getString("DomainVat.0") + " Received (£)", "Payments Received (£)" };
  /**
   * Twelve headers for the detailed place-order query; In Stock sits over the quantity column and
   * Recommended Order Qty over ^0.
   */
  public static final String[] REPORT_PLACE_ORDER_DETAILED_COLUMN_NAMES = { "Supplier", "Your Group", "Your Code", "Your Re-order Code", "Our Code", "Article Description", "In Stock", "Min. Pack Size", "Recent Monthly Sale Frequency", "Trade Price", "Recommended Order Qty", "Qty Price" };
  /**
   * Fourteen headers; Replacement Required sits over the blank '   _______' column.
   */
  public static final String[] REPORT_GOODS_IN_RETURNS_COLUMN_NAMES = { "Supplier", "Address Line 1", "Address Line 2", "Address Line 3", "County", "Post Code", "Account Ref.", "Our Code", "Your Group", "Your Code", "Your Re-order Code", "Article Description", "Quantity", "Replacement Required" };
  public static final String[] REPORT_REQUEST_STOCK_IMAGES_COLUMN_NAMES = { "Supplier", "Address Line 1", "Address Line 2", "Address Line 3", "County", "Post Code", "Account Ref.", "Our Code", "Your Group", "Your Code", "Your Re-order Code", "Article Description" };
  /**
   * Nineteen headers for the purchase-order select, ending with the bin location that the SQL
   * lists last.
   */
  public static final String[] REPORT_PURCHASE_ORDER_COLUMN_NAMES = { "Supplier", "Address Line 1", "Address Line 2", "Address Line 3", "County", "Post Code", "Account Ref.", "PO Number", "Our Code", "Your Group", "Your Code", "Your  Re-order Code", "Article Description", "Gross Profit per Day", "Minimum Pack Size", "Unit Price", "Quantity", "Quantity Price", "Bin Location" };
  /**
   * Fourteen headers; the empty one and the signature and time headers sit over the blank literal
   * columns of the despatch list.
   */
  public static final String[] REPORT_PACKED_ORDERS_COLUMN_NAMES = { "Order Ref", "Customer", "Address", "County", "Post Code", "Region", "Telephone", "Mobile", "Num Packages", "  Weight (kg)", "", "Print Name", "Signature", "  Time" };
  /**
   * Ten headers for the picked-orders query, with Num Packages over the blank '______' column.
   */
  public static final String[] REPORT_PICKED_ORDERS_COLUMN_NAMES = { "Order Ref", "Customer", "Address", "County", "Post Code", "Region", "Telephone", "Num Products", "  Weight(kg)", "Num Packages" };
  public static final String[] REPORT_CUSTOMERS_AWAITING_PRODUCTS_COLUMN_NAMES = { "Order Ref", "Customer", "Address", "County", "Post Code", "Region", "Telephone", "Product Code", "Description", "Stock Qty" };
  /**
   * Twelve headers for the customer product list; Order Status sits over the status description
   * prefixed with two spaces.
   */
  public static final String[] REPORT_CUSTOMERS_PRODUCTS_COLUMN_NAMES = { "Order Ref", "Date", "Customer", "Address", "County", "Post Code", "Region", "Telephone", "Product Code", "Description", "Stock Qty", "  Order Status" };
  /**
   * Thirteen headers for the stock movement query; the two value headers sit over RETAIL_PRICE and
   * TRADE_PRICE.
   */
  public static final String[] REPORT_STOCK_MOVEMENT_COLUMN_NAMES = { "Movement Date", "Reason", "Our Code", "Supplier Code", "Product Description", "Site", "Staff Member", "Receipt Ref", "Qty Accepted", "Qty Rejected", "Total Quantity", "Retail Value inc. " + i18n.getInst().getString("DomainVat.0") + " (£)", "Purchase Cost excl. " + i18n.getInst().getString("DomainVat.0") + " (£)" };
  /**
   * Nine headers; the last two sit over SCHEME_DISCOUNTS and OTHER_DISCOUNTS.
   */
  public static final String[] REPORT_STAFF_SALES_COLUMN_NAMES = { "Site", "Operator", "Number of Transactions", "Number of Articles Sold", "Amount (inc. " + i18n.getInst().getString("DomainVat.0") + ")", "Amount (excl. " + i18n.getInst().getString("DomainVat.0") + ")", "Average Customer Spend", "Scheme Discounts Amount", "Manual Discounts Amount" };
  /**
   * Ten headers for the customer sales summary, ending with Average Customer Spend and Discount.
   */
  public static final String[] REPORT_CUSTOMER_SALES_SUMMARY_COLUMN_NAMES = { "Customer", "Email Address", "County", "Post Code", "Number of Transactions", "Number of Articles", "Amount    (inc. " + i18n.getInst().getString("DomainVat.0") + ")", "Amount   (excl. " + i18n.getInst().getString("DomainVat.0") + ")", "Average Customer Spend", "Discount" };
  public static final String[] REPORT_CUSTOMER_SALES_DETAIL_COLUMN_NAMES = { "Customer", "Email Address", "County", "Post Code", "Transaction Date", "Number of Articles", "Amount (inc. " + i18n.getInst().getString("DomainVat.0") + ")", "Amount (excl. " + i18n.getInst().getString("DomainVat.0") + ")", "Discount" };
  /**
   * Eighteen headers: seven name and address columns, date, reference, details, terms, five ageing
   * buckets, the total balance as Outstanding and the overdue balance as Amount Due.
   */
  public static final String[] REPORT_CUSTOMER_STATEMENT_COLUMN_NAMES = { "Customer", "Address Line 1", "Address Line 2", "Address Line 3", "County", "Post Code", "Account Ref.", "Date", "Reference", "Details", "Terms", "0-30 days", "31-60 days", "61-90 days", "91-120 days", "121+ days", "Outstanding", "Amount Due" };
  public static final String[] REPORT_CUSTOMER_INVOICE_COLUMN_NAMES = { "Customer", "Address Line 1", "Address Line 2", "Address Line 3", "County", "Post Code", "Account Ref.", "Our Code", "Category", "Code", "Description", "Serial Nos", "Unit Price", "Quantity", "Quantity Price", "Discount", "Extras", "Message Type", "Message", "Delivery Charge", "Discount %", "Discount Amount", i18n.getInst().getString("DomainVat.0"), "Total", "Qty Price", "Qty Price1", "Currency", "Nett Price Mode", "Internet Pay Ref", "Amount Paid", "Amount Due" };
  public static final String[] REPORT_DISCOUNT_SCHEME_SUMMARY_COLUMN_NAMES = { "Brochure", "Discount Scheme", "Offer Type", "Discount Percentage", "Discount Amount", "Number of Transactions", "Transaction Total Amount (inc. " + i18n.getInst().getString("DomainVat.0") + ")", "Total Discount" };
  public static final String[] REPORT_DISCOUNT_SCHEME_DETAIL_COLUMN_NAMES = { "Brochure", "Discount Scheme", "Offer Type", "Article Code", "Article Description", "Number of Transactions", "Transaction Total Amount (inc. " + i18n.getInst().getString("DomainVat.0") + ")", "Total Discount(inc. " + i18n.getInst().getString("DomainVat.0") + ")" };
  /**
   * Same fourteen headers as the supplier league table, used with sp_sup_supplier_league_table.
   */
  public static final String[] REPORT_VENDOR_SUPPLIER_LEAGUE_TABLE_COLUMN_NAMES = { "Supplier Code", "Supplier Name", "Num Items Sold", "Sales + " + i18n.getInst().getString("DomainVat.0") + " (£)", "Sales (£)", "Purchase Cost (£)", "Gross Profit (£)", "Discounts Given (£)", "Achieved Markup", "Margin (%)", "Av. Days in Stock", "Av. Sales per Day in Stock", "Av. Gross Profit per Day in Stock (£)", "Contrib- ution to Company Profit (%)" };
  /**
   * 32 headers: supplier code and name, two groups of three yearly figures and 24 month slots,
   * relabelled in the constructor.
   */
  public static final String[] REPORT_VENDOR_CUSTOMER_AVERAGE_SPEND_COLUMN_NAMES = { "Supplier Code", "Supplier Name", "Num Trans- actions", "Total Nett Spend (£)", "Ave Nett Spend (£)", "Num Trans- actions", "Total Nett Spend (£)", "Ave Nett Spend (£)", "m1", "m2", "m3", "m4", "m5", "m6", "m7", "m8", "m9", "m10", "m11", "m12", "m1", "m2", "m3", "m4", "m5", "m6", "m7", "m8", "m9", "m10", "m11", "m12" };
  /**
   * Thirty-two headers; header i names select position i+1 of the billing PART1 query, so Category
   * at index 8 sits over max(fullpath2).
   */
  public static final String[] REPORT_TRANS_DOC_COLUMN_NAMES = { "Customer", "Address Line 1", "Address Line 2", "Address Line 3", "County", "Post Code", "Account Ref.", "Our Code", "Category", "Code", "Description", "Serial Nos", "Unit Price", "Quantity", "Quantity Price", "Discount", "Extras", "Message Type", "Message", "Date", "Delivery Charge", "Discount %", "Discount Amount", i18n.getInst().getString("DomainVat.0"), "Total", "Qty Price", "Qty Price1", "Currency", "Nett Price Mode", "Internet Pay Ref", "Amount Paid", "Amount Due" };
  /**
   * Inserts Bin Location at index 10 to follow PART1_BIN, shifting every later header by one, 33
   * in all.
   */
  public static final String[] REPORT_TRANS_DOC_COLUMN_NAMES_BIN = { "Customer", "Address Line 1", "Address Line 2", "Address Line 3", "County", "Post Code", "Account Ref.", "Our Code", "Category", "Code", "Bin Location", "Description", "Serial Nos", "Unit Price", "Quantity", "Quantity Price", "Discount", "Extras", "Message Type", "Message", "Date", "Delivery Charge", "Discount %", "Discount Amount", i18n.getInst().getString("DomainVat.0"), "Total", "Qty Price", "Qty Price1", "Currency", "Nett Price Mode", "Internet Pay Ref", "Amount Paid", "Amount Due" };
  /**
   * Delivery headers add Telephone at index 7 and have no Date, matching the 32 columns of the
   * delivery PART_1 query.
   */
  public static final String[] REPORT_TRANS_DOC_DEL_COLUMN_NAMES = { "Customer", "Address Line 1", "Address Line 2", "Address Line 3", "County", "Post Code", "Account Ref.", "Telephone", "Our Code", "Category", "Code", "Description", "Serial Nos", "Unit Price", "Quantity", "Quantity Price", "Discount", "Extras", "Message Type", "Message", "Delivery Charge", "Discount %", "Discount Amount", i18n.getInst().getString("DomainVat.0"), "Total", "Qty Price", "Qty Price1", "Currency", "Nett Price Mode", "Internet Pay Ref", "Amount Paid", "Amount Due" };
  /**
   * Adds Bin Loc at index 11, after the code, matching the 33 columns of the delivery PART_1_BIN
   * query.
   */
  public static final String[] REPORT_TRANS_DOC_DEL_COLUMN_NAMES_BIN = { "Customer", "Address Line 1", "Address Line 2", "Address Line 3", "County", "Post Code", "Account Ref.", "Telephone", "Our Code", "Category", "Code", "Bin Loc", "Description", "Serial Nos", "Unit Price", "Quantity", "Quantity Price", "Discount", "Extras", "Message Type", "Message", "Delivery Charge", "Discount %", "Discount Amount", i18n.getInst().getString("DomainVat.0"), "Total", "Qty Price", "Qty Price1", "Currency", "Nett Price Mode", "Internet Pay Ref", "Amount Paid", "Amount Due" };
  /**
   * Thirty-six headers for the picking query, with the ordered, picked, to-pick and to-follow
   * quantities at indices 13 to 16 and the bin location at 22.
   */
  public static final String[] REPORT_TRANS_PICKING_DOC_COLUMN_NAMES = { "Customer", "Address Line 1", "Address Line 2", "Address Line 3", "County", "Post Code", "Account Ref.", "Our Code", "Category", "Code", "Description", "Serial Nos", "Unit Price", "Quantity Ordered", "Quantity Picked", "Quantity To Pick", "Quantity To Follow", "Quantity Price", "Discount", "Extras", "Message Type", "Message", "Bin Location", "Date", "Delivery Charge", "Discount %", "Discount Amount", i18n.getInst().getString("DomainVat.0"), "Total", "Qty Price", "Qty Price1", "Currency", "Nett Price Mode", "Internet Pay Ref", "Amount Paid", "Amount Due" };
  public static final String[] REPORT_TRANS_AUTO_PICKING_DOC_COLUM_NAMES = { "Bin Location", "Code", "Description", "Quantity", "  ", "Num of Item Picked" };
  public static final String[] REPORT_TRANS_MASS_DESPATCH_COLUM_NAMES = { "Receipt Number", "Code", "Description", "Quamtity", "Despatched Date" };
  /**
   * Totals row for the category average-spend report; the constructor passes an identical literal
   * to setTotalSQL rather than this constant.
   */
  public static final String REPORT_CATEGORY_CUSTOMER_AVERAGE_SPEND_TOTAL_SQL = "SELECT 'Totals', year1_num_trans, year1_trans_amount, year1_ave_spend, year2_num_trans, year2_trans_amount, year2_ave_spend, month1_ave_spend,month2_ave_spend,month3_ave_spend,month4_ave_spend,month5_ave_spend,month6_ave_spend,month7_ave_spend,month8_ave_spend,month9_ave_spend,month10_ave_spend,month11_ave_spend,month12_ave_spend,month13_ave_spend,month14_ave_spend,month15_ave_spend,month16_ave_spend,month17_ave_spend,month18_ave_spend,month19_ave_spend,month20_ave_spend,month21_ave_spend,month22_ave_spend,month23_ave_spend,month24_ave_spend FROM sp_article_trans_per_month(-1, &, £, 2, 24, $) sp ";
  /**
   * getReportType returns -1 when no report matches, which differs from every code here, including
   * PARAM_TYPE_NONE = 0.
   */
  public static final int PARAM_TYPE_NONE = 0;
  public static final int PARAM_TYPE_ONE_DATE = 1;
  public static final int PARAM_TYPE_TWO_DATETIME = 2;
  public static final int PARAM_TYPE_TWO_DATE = 3;
  public static final int PARAM_TYPE_1_TO_6_MONTHS = 4;
  public static final int PARAM_TYPE_SITE_ONLY = 10;
  public static final int PARAM_TYPE_TILL_ONLY = 11;
  public static final int PARAM_TYPE_SITE_AND_TILL = 12;
  public static final int PARAM_TYPE_SITE_AND_STOCKMOVETYPE = 14;
  public static final int PARAM_TYPE_SITE_AND_STOCKALLOCTYPE = 15;
  public static final int PARAM_TYPE_SITE_AND_TAGLEAGUE_TYPE = 16;
  public static final int PARAM_TYPE_SITE_AND_VARIATION_LEVEL = 17;
  public static final int PARAM_TYPE_TRANSACTION = 20;
  public static final int DEFAULT_NUM_ROWS_PER_PAGE = 36;
  /**
   * Reports in registration order. Lookups scan from index 0 and stop at the first match, so the
   * order decides which of two matching names wins.
   */
  ArrayList reportList = new ArrayList();

  /**
   * Null after the no-argument constructor. getSystemOptionValueBoolean tolerates that, but
   * getPurchaseOrderReport calls pm directly and needs it set.
   */
  public PersistenceManager pm;

  /**
   * Leaves reportList empty and pm null, so every lookup returns null or -1 until addReport is
   * called.
   */
  public Reports()
  {
  }

  public Reports(PersistenceManager pm)
  {
   // Passes a null website, which switches off the debug log lines and the stack trace print in
   // the main constructor.
   this(pm, null);
  }


	// translatable strings














    public Reports(PersistenceManager pm, WebSite website) {
        // A local constant false, so none of the writeToLog blocks below runs unless this is
        // edited to true.
        boolean debug = false;
        if(debug && website != null) {
          website.writeToLog("reporttest Reports 10");
        }

	    // Must be set before getPlaceOrderReport is called below, since that method hands this.pm
	    // to its writer, whereas the other writers in this constructor take the pm parameter
	    // directly.
	    this.pm = pm;

	    // hidden, empty first report
	    addReport(new Report(this,	" ", 								0, 0, "", new String[]{}, new String[][] {new String[]{}, new String[]{}}));

	    if(debug && website != null) {
          website.writeToLog("reporttest Reports 20: pm: " + pm);
        }

	    // Added to the logo-width arguments of the trade and retail receipt writers (90 and 80);
	    // at 0 they keep those values.
	    int tableWidthOffet = 0;

	    if(debug && website != null) {
          website.writeToLog("reporttest Reports 30");
        }

	    // Sort option Article Description orders by position 7, the sp.fullpath1 column, while
	    // Natural Order keeps the temp_record_list sequence. The seven widths add up to 100, one
	    // per column.
	    Report reportArticleListing = 	new Report(this, 	"Article Listing", 							0, 0,
	    											"select v.vendor_description, pva.group_code, pva.vendor_article_code, va.vendor_article_code, " +
	    											"va.price, ' ', sp.fullpath1 from vendor_article va, vendor_article pva, vendor v, temp_record_list trl, sp_vendor_article_path" +
	    											"(@, '') sp where va.vendor_article_id = trl.id and trl.id = sp.vendorarticleid and trl.group_id = $ and " +
	    											"va.preferred_vendor_article_id = pva.vendor_article_id and v.vendor_id = pva.vendor_id ",
	    				REPORT_ARTICLE_LISTING_COLUMN_NAMES,
	    				new String[][]{new String[]{"Natural Order", "Article Description", "Supplier"},
	    				new String[]{"trl.seq", "7", "v.vendor_description, pva.group_code, va.description"}},
	    				new float[]{10,6,10,5,5,1,63},
	    				new PDFWriter(PageSize.A4.rotate(), 32));
	    // Set on the object before it is added; reportList holds that same object, so the setting
	    // goes with it.
	    reportArticleListing.setIncludeArchiveGroups(false);
	    addReport(reportArticleListing);

	    if(debug && website != null) {
          website.writeToLog("reporttest Reports 40");
        }

	    // Passing this exact title makes getReplenReportMonthColumnNames relabel the 15
	    // sales-month headers; with any other title it would rewrite the last six slots instead.
	    // The eight sort labels pair with eight ORDER BY strings.
	    addReport(new Report(this, 												"Article Sales Report - 12 Month Purchases over Sales",		2, 12,
	    		"select VENDOR_DESCRIPTION, YOUR_GROUP_CODE, OUR_FULL_DESCRIPTION, OUR_CODE, " +
		    	"YOUR_CODE, QUANTITY, SALE_SPAN_DAYS, SALE_FREQUENCY RECENT_FREQ, GROSS_PROFIT_PER_DAY, PERC_SHARE_OF_PROFIT, YOUR_PRICE, " +
		    	"OUR_PRICE, MARKUP, TOTAL_SOLD, " +
		    	"MONTH1_SALES, MONTH2_SALES, MONTH3_SALES, MONTH4_SALES, MONTH5_SALES, MONTH6_SALES, MONTH7_SALES, MONTH8_SALES, MONTH9_SALES, MONTH10_SALES, MONTH11_SALES, MONTH12_SALES, MONTH13_SALES, MONTH14_SALES, MONTH15_SALES, " +
		    	"MONTH1_PURCHASES, MONTH2_PURCHASES, MONTH3_PURCHASES, MONTH4_PURCHASES, MONTH5_PURCHASES, MONTH6_PURCHASES, MONTH7_PURCHASES, MONTH8_PURCHASES, MONTH9_PURCHASES, MONTH10_PURCHASES, MONTH11_PURCHASES, MONTH12_PURCHASES, MONTH13_PURCHASES, MONTH14_PURCHASES, MONTH15_PURCHASES " +
				"from   sp_replen_purch_sale_history($, ?, ?, &, \u00A3) slt, " +
				"vendor v " +
				"where v.vendor_id = slt.vendor_id ",
		    		getReplenReportMonthColumnNames(REPORT_ARTICLE_SALES_COLUMN_NAMES, "Article Sales Report - 12 Month Purchases over Sales"),
				new String[][]{new String[]{"Most Sales for the Period", "Most Profitable Article", "Supplier then Most Profitable Article", "Fastest Moving", "Highest Markup", "Supplier then Most Sales for the Period", "Supplier then Fastest Moving", "Supplier then Highest Markup"},
				new String[]{"TOTAL_SOLD desc, VENDOR_DESCRIPTION asc, YOUR_GROUP_CODE asc", "GROSS_PROFIT_PER_DAY desc", "VENDOR_DESCRIPTION asc, GROSS_PROFIT_PER_DAY desc", "SALE_FREQUENCY desc, VENDOR_DESCRIPTION asc, YOUR_GROUP_CODE asc", "MARKUP desc, VENDOR_DESCRIPTION asc, YOUR_GROUP_CODE asc", "VENDOR_DESCRIPTION asc, TOTAL_SOLD desc", "VENDOR_DESCRIPTION asc, SALE_FREQUENCY desc", "VENDOR_DESCRIPTION asc, MARKUP desc"}},
				new float[]{6,7,4,4,7,6,5,5,4,4,4,3,3,3,3,3,3,3,3,3,3,3,3,3,3,3},
				new PDFWriterPurchasesOverSales(PageSize.A4.rotate(), 14)));

	    // Header relabelling for this title takes the six-month branch. The last width is 0,
	    // giving the trailing ' ' column no space.
	    addReport(new Report(this, 	"Replenishment Report - Six Months Sales History", 					0, 12,
	    											REPORT_REPLEN_SALES_HISTORY_SQL,
	    				getReplenReportMonthColumnNames(REPORT_REPLEN_SALES_HISTORY_COLUMN_NAMES, "Replenishment Report - Six Months Sales History"),
	    				new String[][]{new String[]{"Natural Order", "Supplier, Our Code", "Supplier, Supplier Code", "Our Code", "Supplier Code", "Article Description", "In Stock", "Recent Monthly Sales Frequency", "Days Until Min Level", "Most Sales for the Period"},
	    				new String[]{"trl.seq", "v.vendor_description, va.vendor_article_code", "v.vendor_description, pva.vendor_article_code", "va.vendor_article_code", "pva.vendor_article_code", "va.short_description", "5", "7", "8", "9"}},
	    				new float[]{6,6,6,38,4,3,5,4,4,4,4,4,4,4,4,0},
	    				new PDFWriter(PageSize.A4.rotate(), 23, 2.3f)));

	    // Same query as REPORT_ARTICLE_SALES_FOR_SHOP_REPLEN_SQL. Fastest Moving orders by the
	    // aggregate sum(tl.QUANTITY), which is allowed because the query is grouped.
	    addReport(new Report(this, 	"Form - Shop Floor Replenishment",	2, 12,
	    			"select v.vendor_description, pva.group_code, pva.vendor_article_code, " +
	    			"va.vendor_article_code, va.short_description, va.price, " +
	    			"(select sum(sa.qty_in_stock) from sp_stock_availability(&, va.vendor_article_id, 1, 0, 0, 0) sa), " +
	    			"' ', '______', " +
	    			"sum(tl.QUANTITY) sold " +
	    			" from  temp_record_list trl " +
	    			"    inner join vendor_article va on va.vendor_article_id = trl.id " +
	    			"    inner join vendor_article pva on pva.vendor_article_id = va.preferred_vendor_article_id " +
	    			"    inner join vendor v on v.vendor_id = pva.vendor_id " +
	    			"    inner join transaction_line tl on tl.vendor_article_id = va.vendor_article_id " +
	    			"and tl.created_on between ? and ? " +
	    			"    inner join transaction_hdr t on t.transaction_id = tl.transaction_id " +
	    			"and t.transaction_type_domain_id < 1035 " +
	    			"and t.transaction_type_domain_id = 1030  " +
	    			"    inner join till ti on ti.till_id = t.till_id " +
	    			" where trl.group_id = $ " +
	    			"and (& = -1 or ti.site_id = &) " +
	    			"and (\u00A3 = -1 or ti.till_id = \u00A3) " +
	    			"and not exists (select 1 from order_tracking ot where ot.transaction_id = t.transaction_id and ot.order_tracking_type_domain_id = 100160) " +
	    			"group by v.vendor_description, pva.group_code, pva.vendor_article_code, va.vendor_article_code, va.short_description, va.price, trl.seq, va.vendor_article_id ",
	    				REPORT_ARTICLE_SALES_FOR_SHOP_REPLEN_COLUMN_NAMES,
	    				new String[][]{new String[]{"Natural Order", "Fastest Moving", "Article Description", "Supplier" },
	    				new String[]{"trl.seq", "sum(tl.QUANTITY) desc, va.short_description", "va.short_description, v.vendor_description", "v.vendor_description, pva.group_code, sum(tl.QUANTITY) desc, va.short_description"}},
	    				new float[]{11,8,9,7,40,7,6,1,5,6},
	    				new PDFWriter(PageSize.A4, 36, 2.3f)));


	    // The eleven widths sum to 100. The object is kept in a variable so it can be adjusted
	    // before addReport.
	    Report reportStockTake = 	new Report(this, 	"Form - Article Stocktake",													0, 10,
				" select  v.vendor_description, pva.group_code, pva.vendor_article_code, " +
				"    va.vendor_article_code, va.short_description, va.price ITEM_PRICE, " +
				"    (select sum(sa.qty_in_stock) from sp_stock_availability(&, va.vendor_article_id, 1, 0, 0, 0) sa), " +
				"     ' ', '______', '______', '______' " +
				" from vendor_article va, vendor_article pva, vendor v, temp_record_list trl " +
				"  where va.vendor_article_id = trl.id " +
				"   and trl.group_id = $ " +
				"   and va.preferred_vendor_article_id = pva.vendor_article_id " +
				"   and v.vendor_id = pva.vendor_id " +
				" group by v.vendor_description, pva.group_code, pva.vendor_article_code, va.vendor_article_code, va.short_description, " +
				"        va.price, trl.seq, va.vendor_article_id ",
				REPORT_ARTICLE_STOCK_TAKE_COLUMN_NAMES,
				new String[][]{new String[]{"Natural Order", "Article Description", "Supplier then Supplier Group Code"},
				new String[]{"trl.seq", "va.short_description, v.vendor_description", "v.vendor_description, pva.group_code, va.short_description"}},
				new float[]{11,8,9,8,35,7,5,1,5,5,6},
				new PDFWriter(PageSize.A4, 38, 2.3f));
	    reportStockTake.setIncludeArchiveGroups(false);
	    addReport(reportStockTake);

	    if(debug && website != null) {
          website.writeToLog("reporttest Reports 50");
        }

	    // The query contains no $ marker and no temp_record_list join, which is why the report is
	    // marked below as not needing a temporary record group. Its only sort orders by position
	    // 1, the payment date.
	    Report reportBankRec = 	new Report(this, 	"Bank Reconciliation Report",													2, 12,
												"select cast (tp.payment_date as date) TRANS_DATE, " +
												"sum(tp_cp_cshchq.amount_tendered) CASH_CHEQUE_SALES, " +
												"sum(tp_cp_card.amount_tendered) CARD_SALES, " +
												"sum(tp_cnp_card.amount_tendered) WEB_CARD_SALES, " +
												"sum(tp_tc_cshchq.amount_tendered) CASH_CHEQUE_CORRECTION, " +
												"sum(tp_tc_card.amount_tendered) CARD_CORRECTION, " +
												"sum(tp_tc1_card.amount_tendered) WEB_CARD_CORRECTION," +
												"sum(case when tp_cp_cshchq.amount_tendered is null then 0 else tp_cp_cshchq.amount_tendered end + " +
												"case when tp_tc_cshchq.amount_tendered is null then 0 else tp_tc_cshchq.amount_tendered end) CORRECTED_CASH_AND_CHEQUES," +
												"'    _____   ', " +
												"sum(case when tp_cp_card.amount_tendered is null then 0 else tp_cp_card.amount_tendered end + " +
												"case when tp_tc_card.amount_tendered is null then 0 else tp_tc_card.amount_tendered end) CORRECTED_CARDS," +
												"'    _____   ', " +
												"sum(case when tp_cnp_card.amount_tendered is null then 0 else tp_cnp_card.amount_tendered end + " +
												"case when tp_tc1_card.amount_tendered is null then 0 else tp_tc1_card.amount_tendered end) CORRECTED_WEB_CARDS, " +
												"'    _____   ', " +
												"sum(case when tp_cp_cshchq.amount_tendered is null then 0 else tp_cp_cshchq.amount_tendered end + " +
												"case when tp_cp_card.amount_tendered is null   then 0 else tp_cp_card.amount_tendered end + " +
												"case when tp_cnp_cshchq.amount_tendered is null then 0 else tp_cnp_cshchq.amount_tendered end + " +
												"case when tp_cnp_card.amount_tendered is null   then 0 else tp_cnp_card.amount_tendered end + " +
												"case when tp_tc_cshchq.amount_tendered is null then 0 else tp_tc_cshchq.amount_tendered end + " +
												"case when tp_tc_card.amount_tendered is null   then 0 else tp_tc_card.amount_tendered end + " +
												"case when tp_tc1_cshchq.amount_tendered is null then 0 else tp_tc1_cshchq.amount_tendered end + " +
												"case when tp_tc1_card.amount_tendered is null   then 0 else tp_tc1_card.amount_tendered end " +
												" ) TOTAL " +
												"from transaction_hdr th, transaction_payment tp " +
												"    left outer join transaction_hdr th1 on th1.TRANSACTION_ID = tp.TRANSACTION_ID and th1.transaction_type_domain_id = 1030 and th1.till_id <> 10 " +
												"        left outer join till ti1 on ti1.till_id = th1.till_id " +
												"        left outer join transaction_payment tp_cp_cshchq on tp_cp_cshchq.TRANSACTION_ID = th1.TRANSACTION_ID and tp_cp_cshchq.transaction_payment_id =  tp.transaction_payment_id and tp_cp_cshchq.payment_type_id in (1,2) " +
												"        left outer join transaction_payment tp_cp_card on tp_cp_card.TRANSACTION_ID = th1.TRANSACTION_ID and tp_cp_card.transaction_payment_id =  tp.transaction_payment_id and tp_cp_card.payment_type_id = 3 " +
												"    left outer join transaction_hdr th2 on th2.TRANSACTION_ID = tp.TRANSACTION_ID and th2.transaction_type_domain_id in (1032,1030) and th2.till_id = 10 " +
												"            and not exists (select * from order_tracking ot2 where ot2.TRANSACTION_ID = th2.transaction_id and ot2.order_tracking_type_domain_id in (100135, 100160)) " +
												"        left outer join transaction_payment tp_cnp_cshchq on tp_cnp_cshchq.TRANSACTION_ID = th2.TRANSACTION_ID and tp_cnp_cshchq.transaction_payment_id =  tp.transaction_payment_id and tp_cnp_cshchq.payment_type_id in (1,2) " +
												"        left outer join transaction_payment tp_cnp_card on tp_cnp_card.TRANSACTION_ID = th2.TRANSACTION_ID and tp_cnp_card.transaction_payment_id =  tp.transaction_payment_id and tp_cnp_card.payment_type_id = 3 " +
												"    left outer join transaction_hdr th3 on th3.TRANSACTION_ID = tp.TRANSACTION_ID and th3.transaction_type_domain_id = 1031 and th3.till_id <> 10 " +
												"        left outer join till ti3 on ti3.till_id = th3.till_id " +
												"        left outer join transaction_payment tp_tc_cshchq on tp_tc_cshchq.TRANSACTION_ID = th3.TRANSACTION_ID and tp_tc_cshchq.transaction_payment_id =  tp.transaction_payment_id and tp_tc_cshchq.payment_type_id in (1,2) " +
												"        left outer join transaction_payment tp_tc_card on tp_tc_card.TRANSACTION_ID = th3.TRANSACTION_ID and tp_tc_card.transaction_payment_id =  tp.transaction_payment_id and tp_tc_card.payment_type_id = 3 " +
												"    left outer join transaction_hdr th4 on th4.TRANSACTION_ID = tp.TRANSACTION_ID and th4.transaction_type_domain_id = 1031 and th4.till_id = 10 " +
												"        left outer join transaction_payment tp_tc1_cshchq on tp_tc1_cshchq.TRANSACTION_ID = th4.TRANSACTION_ID and tp_tc1_cshchq.transaction_payment_id =  tp.transaction_payment_id and tp_tc1_cshchq.payment_type_id in (1,2) " +
												"        left outer join transaction_payment tp_tc1_card on tp_tc1_card.TRANSACTION_ID = th4.TRANSACTION_ID and tp_tc1_card.transaction_payment_id =  tp.transaction_payment_id and tp_tc1_card.payment_type_id = 3 " +
												"where tp.transaction_id = th.transaction_id and tp.payment_date between ? and ? " +
												"  and not exists (select * from order_tracking ot where ot.transaction_id = th.transaction_id and ot.order_tracking_type_domain_id in (100135,100160)) " +
												"  and (& = -1 or ti1.site_id = & or ti1.site_id is null) and (\u00A3 = -1 or ti1.till_id = \u00A3 or ti1.till_id is null) " +
												"  and (& = -1 or ti3.site_id = & or ti3.site_id is null) and (\u00A3 = -1 or ti3.till_id = \u00A3 or ti3.till_id is null) " +
												"group by 1 " ,
				REPORT_BANK_RECONCILIATION_COLUMN_NAMES,
				new String[][]{new String[]{"Date Order" },
				new String[]{"1"}},
				new float[]{8,8,8,8,8,8,8,8,4,8,4,8,4,8},
				new PDFWriter(PageSize.A4, 50));
	    reportBankRec.setTempRecordsGroupRequired(false);
	    addReport(reportBankRec);

	    // Natural Order sorts by the procedure's seq column, which is not selected but is
	    // available from the FROM item of this ungrouped query.
	    addReport(new Report(this, 	"Article Sales Report - Summary by Category",		2, 12,
				"select clsfn_desc, items_sold, sales_revenue_vat, sales_revenue, total_purchase_cost, gross_profit, (total_scheme_discount + total_other_discount) DISCOUNTS, (case when total_purchase_cost is null or total_purchase_cost = 0 then 2 else sales_revenue_vat / total_purchase_cost end) MARKUP, num_days_in_stock, sale_frequency,  gross_profit_per_day, perc_share_of_profit " +
				"from   sp_category_league_table($, ?, ?, &, \u00A3) slt ",
				REPORT_ARTICLE_SALES_BY_CATEGORY_COLUMN_NAMES,
				new String[][]{new String[]{"Natural Order", "Most Profit for the Period", "Fastest Moving Items", "Most Items Sold", "Most Profitable per Day", "Most Revenue for the Period"},
				new String[]{"seq", "gross_profit desc", "sale_frequency desc,items_sold desc", "items_sold desc,sale_frequency desc", "gross_profit_per_day desc", "sales_revenue_vat desc"}},
				new float[]{23,7,7,7,7,7,7,7,7,7,7,7},
				new PDFWriterLeagueTable(PageSize.A4, 39)));

	    // Its single date parameter feeds the one ? of sp_category_stock_holding. The Markup sort
	    // repeats the MARKUP expression rather than naming the alias.
	    addReport(new Report(this, 	"Stock Holding - Summary by Category",		1, 10,
				"select clsfn_desc, qty_in_stock, purchase_price, purchase_price_vat - purchase_price PURCHASE_VAT, purchase_price_vat, sales_price, " +
				"(sales_price_vat - sales_price) SALES_VAT, sales_price_vat,  " +
				"case when purchase_price > 0 then (sales_price_vat / purchase_price) else 0 end MARKUP " +
				"from   sp_category_stock_holding($, ?, &) slt ",
				REPORT_STOCK_HOLDING_BY_CATEGORY_COLUMN_NAMES,
				new String[][]{new String[]{"Natural Order", "Purchase Value", "Sales Value", "Markup"},
				new String[]{"seq", "purchase_price desc", "sales_price desc", "case when purchase_price > 0 then (sales_price_vat / purchase_price) else 0 end desc"}},
				new float[]{30,8,12,7,8,11,6,8,10},
				new PDFWriter(PageSize.A4, 39)));


// The [ marker stands inside in ( ), so it needs a non-empty comma-separated id list. Group by
// 1,2,3,5 includes the ' '||' ' spacer and leaves out position 4, the quantity sum, so each bin
// and article gives one line with its total quantity across all the listed transactions.
addReport(new Report(this, 	"Auto Generated Picking Note",										0, 20,
				"select va.bin_loc_code, \n"
		       +"       va.vendor_article_code,\n"
				 +"\t    va.short_description,\n"
		       +"       sum(tl.quantity),\n"
		       +"       ' '||' ',\n"
		       +"       '_______'\n"
		       +"  from transaction_line tl, vendor_article va\n"
		       +" where tl.vendor_article_id = va.vendor_article_id\n"
		       +"   and tl.transaction_id in ( [ ) \n"
		       +"  group by 1,2,3,5 \n",
				REPORT_TRANS_AUTO_PICKING_DOC_COLUM_NAMES,
				new String[][]{new String[]{"Bin Location Code" }, new String[]{"bin_loc_code asc"}},
				new float[]{20,17,50,8,3,10},
				new PDFWriter(PageSize.A4, 39)));

// Uses REPORT_TRANSACTION_MASS_DESPATCH_SQL, which is not grouped, so each transaction line prints
// on its own row.
addReport(new Report(this, 	"Mass Despatch Note",										0, 20,
					REPORT_TRANSACTION_MASS_DESPATCH_SQL,
				    REPORT_TRANS_MASS_DESPATCH_COLUM_NAMES,
				    new String[][]{new String[]{"Receipt Number" }, new String[]{"transaction_id"}},
				    new float[]{7,7,50,5,25},
				    new PDFWriter(PageSize.A4, 39)));

	   // Header relabelling writes the same month labels into both 12-slot halves of the shared
	   // header array before the Report is built; a totals query is attached just below.
	   Report reportCatAveCustSpend =  new Report(this, 	"Average Customer Spend Report - Summary by Category",		0, 12,
				"SELECT short_description, year1_num_trans, year1_trans_amount, year1_ave_spend, year2_num_trans, year2_trans_amount, year2_ave_spend, " +
				"month1_ave_spend,month2_ave_spend,month3_ave_spend,month4_ave_spend,month5_ave_spend,month6_ave_spend," +
				"month7_ave_spend,month8_ave_spend,month9_ave_spend,month10_ave_spend,month11_ave_spend,month12_ave_spend," +
				"month13_ave_spend,month14_ave_spend,month15_ave_spend,month16_ave_spend,month17_ave_spend,month18_ave_spend," +
				"month19_ave_spend,month20_ave_spend,month21_ave_spend,month22_ave_spend,month23_ave_spend,month24_ave_spend " +
				"FROM sp_category_cust_spend(&, \u00A3, 2, 24, $) sp ",
				getSupplierAveSpendReportMonthColumnNames(REPORT_CATEGORY_CUSTOMER_AVERAGE_SPEND_COLUMN_NAMES),
				new String[][]{new String[]{"Natural Order", "Highest Average Spend", "Supplier"},
				new String[]{"seq", "year1_ave_spend desc", "SHORT_DESCRIPTION asc"}},
				new float[]{22,4,6,5,4,6,5,4,4,4,4,4,4,4,4,4,4,4,4},
				new PDFWriterCustomerAveSpend(PageSize.A4.rotate(), 13));

	   // Totals row from sp_article_trans_per_month with -1 as first argument and the same &, £
	   // and $ markers; it selects the same 31 columns as the main query so the totals line up
	   // under it.
	   reportCatAveCustSpend.setTotalSQL("SELECT 'Totals', year1_num_trans, year1_trans_amount, year1_ave_spend, year2_num_trans, year2_trans_amount, year2_ave_spend, " +
				"month1_ave_spend,month2_ave_spend,month3_ave_spend,month4_ave_spend,month5_ave_spend,month6_ave_spend," +
				"month7_ave_spend,month8_ave_spend,month9_ave_spend,month10_ave_spend,month11_ave_spend,month12_ave_spend," +
				"month13_ave_spend,month14_ave_spend,month15_ave_spend,month16_ave_spend,month17_ave_spend,month18_ave_spend," +
				"month19_ave_spend,month20_ave_spend,month21_ave_spend,month22_ave_spend,month23_ave_spend,month24_ave_spend " +
				"FROM sp_article_trans_per_month(-1, &, \u00A3, 2, 24, $) sp ");
	    addReport(reportCatAveCustSpend);

	    // Sort options name columns of sp_article_league_table directly rather than select
	    // positions.
	    addReport(new Report(this, 	"Article League Table",										2, 12,
				"select vendor_article_code, supplier_vendor_article_code, description, items_sold, sales_revenue_vat, sales_revenue, total_purchase_cost, gross_profit, (total_scheme_discount + total_other_discount) DISCOUNTS, (case when total_purchase_cost is null or total_purchase_cost = 0 then 2 else sales_revenue_vat / total_purchase_cost end) MARKUP, cast((case when sales_revenue is null or sales_revenue = 0 then 0 else (100 - (total_purchase_cost / sales_revenue * 100)) end) as integer) MARGIN, num_days_in_stock, sale_frequency,  gross_profit_per_day, perc_share_of_profit " +
				"from   sp_article_league_table($, ?, ?, &, \u00A3, 0, }) slt ",
				REPORT_ARTICLE_LEAGUE_TABLE_COLUMN_NAMES,
				new String[][]{new String[]{"Most Profit for the Period", "Fastest Moving", "Most Items Sold", "Most Profitable per Day", "Most Revenue for the Period"},
				new String[]{"gross_profit desc", "sale_frequency desc,items_sold desc", "items_sold desc,sale_frequency desc", "gross_profit_per_day desc", "sales_revenue_vat desc"}},
				new float[]{8,8,25,4,6,6,6,6,6,6,4,4,6,6,6},
				new PDFWriterLeagueTable(PageSize.A4.rotate(), 25)));


	    // Sort options mix aggregates with positions: 12 desc is SALEFREQUENCY and 13 desc is
	    // GROSSPROFITPERDAY, counting from tag_set as 1. Adding a column before them would shift
	    // these numbers.
	    Report replenReportTag = new Report(this, 	"Tag League Table",	2, 16,
	    			"select vendor_article_code as tag_set," +
	    			"        description as tag_description," +
	    			"        sum(items_sold)," +
	    			"        sum(sales_revenue_vat)," +
	    			"        sum(sales_revenue)," +
	    			"       sum(total_purchase_cost)," +
	    			"       sum(gross_profit)," +
	    			"        sum(total_scheme_discount + total_other_discount) DISCOUNTS," +
	    			"       cast" +
	    			"       ((case" +
	    			"           when sum(total_purchase_cost) is null or sum(total_purchase_cost) = 0" +
	    			"            then 2" +
	    			"             else sum(sales_revenue_vat) / sum(total_purchase_cost)" +
	    			"       end)" +
	    			"        as DECIMAL(10,2)) MARKUP," +
	    			"        cast" +
	    			"         ((case" +
	    			"            when sum(sales_revenue) is null or sum(sales_revenue) = 0" +
	    			"           then 0" +
	    			"           else (100 - (sum(total_purchase_cost) / sum(sales_revenue) * 100))" +
	    			"           end) as integer) MARGIN," +
	    			"       avg(num_days_in_stock)," +
	    			"       cast" +
	    			"         ((case" +
	    			"            when avg(num_days_in_stock) > 0" +
	    			"              then cast(sum(items_sold) as float)/cast(avg(num_days_in_stock) as float)" +
	    			"            else 0" +
	    			"          end)" +
	    			"       as decimal(10,2)) SALEFREQUENCY," +
	    			"       cast" +
	    			"         ((case" +
	    			"            when avg(num_days_in_stock) > 0" +
	    			"              then sum(gross_profit)/avg(num_days_in_stock)" +
	    			"            else 0" +
	    			"          end)" +
	    			"       as decimal(10,2)) GROSSPROFITPERDAY," +
	    			"       cast" +
	    			"         ((case" +
	    			"            when sum(gross_profit) > 0" +
	    			"              then (sum(gross_profit)/avg(total_gross_profit_for_period))*100" +
	    			"            else 0" +
	    			"          end)" +
	    			"       as decimal(10,2)) PERCSHAREOFPROFIT" +
	    			"       from   sp_article_league_table($, ?, ?, &, \u00A3, 1, }) slt" +
	    			"       group by 1,2",
	    			REPORT_TAG_LEAGUE_TABLE_COLUMN_NAMES,
	    			new String[][]{new String[]{"Most Profit for the Period", "Fastest Moving", "Most Items Sold", "Most Profitable per Day", "Most Revenue for the Period"},
	    			new String[]{"sum(gross_profit) desc", "12 desc", "sum(items_sold) desc,12 desc", "13 desc", "sum(sales_revenue_vat) desc"}},
	    			new float[]{22,22,7,12,12,12,12,12,8,8,8,8,8,8},
	    			new PDFWriterLeagueTable(PageSize.A4.rotate(), 25));
	    replenReportTag.setSuppressTotals(true);

	    addReport(replenReportTag);

	    // Sort options name procedure columns; Supplier Name sorts by vendor_description
	    // ascending.
	    addReport(new Report(this, 	"Supplier League Table",										2, 12,
	    			"select vendor_code, vendor_description, items_sold, sales_revenue_vat, sales_revenue, total_purchase_cost, gross_profit, (total_scheme_discount + total_other_discount) DISCOUNTS, (case when total_purchase_cost is null or total_purchase_cost = 0 then 2 else sales_revenue_vat / total_purchase_cost end) MARKUP, cast((case when sales_revenue is null or sales_revenue = 0 then 0 else (100 - (total_purchase_cost / sales_revenue * 100)) end) as integer) MARGIN, num_days_in_stock, sale_frequency,  gross_profit_per_day, perc_share_of_profit " +
	    			"from   sp_supplier_league_table($, ?, ?, &, \u00A3) slt ",
	    			REPORT_SUPPLIER_LEAGUE_TABLE_COLUMN_NAMES,
	    			new String[][]{new String[]{"Most Profit for the Period", "Fastest Moving Items", "Most Items Sold", "Most Profitable per Day", "Most Revenue for the Period", "Supplier Name"},
	    			new String[]{"gross_profit desc", "sale_frequency desc,items_sold desc", "items_sold desc,sale_frequency desc", "gross_profit_per_day desc", "sales_revenue_vat desc", "vendor_description"}},
	    			new float[]{7,15,5,7,7,7,7,7,7,5,5,7,7,7},
	    			new PDFWriterLeagueTable(PageSize.A4, 39)));

	    // Most Urgent Replenishment Required ranks suppliers by the share of lines needing reorder
	    // now, then within 7, 31, 61 and 91 days, then by line count; each share repeats the float
	    // casts so the ratio is not truncated. No widths array is passed in this constructor form.
	    Report replenReportSupplier = new Report(this, 	"Replenishment Report by Supplier",										0, 12,
	    			"select vendor_description, sum(total_active_replen_items) C1, cast(sum(GROSS_PROFIT_PER_DAY) as float) / cast(sum(total_active_replen_items) as float) C0, " +
	    			"cast(sum(reorder_level_now) as float) / cast(sum(total_active_replen_items) as float) * 100 C1A, sum(reorder_level_now) C2, sum(reorder_level_7_days) C3, sum(reorder_level_31_days) C4, " +
	    			"sum(reorder_level_61_days) C5, sum(reorder_level_91_days) C6, sum(items_with_no_min_pack_qty) C7, sum(items_with_no_purchase_price) C8, " +
	    			"v.min_order_value C9, v.min_order_value_carriage_paid c10, v.carriage_cost C10a, " +
	    			"sum(est_order_value_1_month) C11, sum(est_order_value_2_month) C12, sum(est_order_value_3_month) C13, sum(est_order_value_4_month) C14, " +
	    			"sum(est_order_value_5_month) C15, sum(est_order_value_6_month)  C16 " +
	    			"from  sp_replen_est_reorder($, CURRENT_TIMESTAMP - 84, CURRENT_TIMESTAMP, &, \u00A3, 0) sp, vendor v " +
	    			"where sp.vendor_id = v.vendor_id and v.vendor_id <> 1 " +
	    			"and total_active_items = 1 " +
	    			"group by v.vendor_id, v.vendor_description, v.min_order_value, v.min_order_value_carriage_paid, v.carriage_cost ",
	    			REPORT_REPLEN_EST_VALUE_SUMMARY_COLUMN_NAMES,
	    			new String[][]{new String[]{"Most Urgent Replenishment Required", "Most Stock Lines", "Most Profitable Stock Lines", "Supplier"},
	    			new String[]{"cast(sum(reorder_level_now) as float) / cast(sum(total_active_replen_items) as float) desc, cast(sum(reorder_level_7_days) as float) / cast(sum(total_active_replen_items) as float) desc, cast(sum(reorder_level_31_days) as float) / cast(sum(total_active_replen_items) as float) desc, cast(sum(reorder_level_61_days) as float) / cast(sum(total_active_replen_items) as float) desc, cast(sum(reorder_level_91_days) as float) / cast(sum(total_active_replen_items) as float) desc, sum(total_active_replen_items) desc", "sum(total_active_replen_items) desc, VENDOR_DESCRIPTION asc", "cast(sum(GROSS_PROFIT_PER_DAY) as float) / cast(sum(total_active_replen_items) as float) desc, VENDOR_DESCRIPTION asc", "VENDOR_DESCRIPTION asc"}},
	    			new PDFWriterReplenEstOrderValue(PageSize.A4.rotate(), 25));
	    replenReportSupplier.setIncludeArchiveGroups(false);
	    addReport(replenReportSupplier);

	    // Same query as REPORT_REPLENISHMENT_SQL. The title with its trailing space also selects
	    // the 15-month branch of getReplenReportMonthColumnNames.
	    Report reportReplenByArticle = new Report(this, 	"Replenishment Report by Article ",		12, 12,
				"select VENDOR_DESCRIPTION, YOUR_GROUP_CODE, OUR_FULL_DESCRIPTION, YOUR_BARCODE, " +
				"YOUR_CODE, YOUR_REORDER_CODE, OUR_CODE, YOUR_PRICE, " +
				"QUANTITY, REORDER_LEVEL, SALE_FREQUENCY, GROSS_PROFIT_PER_DAY, DAYS_UNTIL_MIN_LEVEL, MIN_QTY_PER_PACK, " +
				"MONTH1_SALES, MONTH2_SALES, MONTH3_SALES, MONTH4_SALES, MONTH5_SALES, MONTH6_SALES, MONTH7_SALES, MONTH8_SALES, MONTH9_SALES, MONTH10_SALES, MONTH11_SALES, MONTH12_SALES, MONTH13_SALES, MONTH14_SALES, MONTH15_SALES, " +
				"MONTH1_PURCHASES, MONTH2_PURCHASES, MONTH3_PURCHASES, MONTH4_PURCHASES, MONTH5_PURCHASES, MONTH6_PURCHASES, MONTH7_PURCHASES, MONTH8_PURCHASES, MONTH9_PURCHASES, MONTH10_PURCHASES, MONTH11_PURCHASES, MONTH12_PURCHASES, MONTH13_PURCHASES, MONTH14_PURCHASES, MONTH15_PURCHASES " +
				"from   sp_replen_purch_sale_history($, CURRENT_TIMESTAMP - 84, CURRENT_TIMESTAMP,  &, \u00A3) slt, " +
				"vendor v " +
				"where slt.vendor_id = v.vendor_id and slt.replenish = 1",
					getReplenReportMonthColumnNames(REPORT_REPLENISHMENT_TABLE_COLUMN_NAMES,
							"Replenishment Report by Article "),
				new String[][]{new String[]{"Most Urgent Replenishment Required", "Supplier then Most Urgent Replenishment Required", "Fastest Moving", "Supplier then Fastest Moving Articles"},
				new String[]{"DAYS_UNTIL_MIN_LEVEL asc, VENDOR_DESCRIPTION asc, YOUR_GROUP_CODE asc", "VENDOR_DESCRIPTION asc, YOUR_GROUP_CODE asc, DAYS_UNTIL_MIN_LEVEL asc", "SALE_FREQUENCY desc, VENDOR_DESCRIPTION asc, YOUR_GROUP_CODE asc", "VENDOR_DESCRIPTION asc, YOUR_GROUP_CODE asc, SALE_FREQUENCY desc"}},
				new float[]{6,7,4,4,5,4,5,6,6,4,4,3,3,3,3,3,3,3,3,3,3,3,3,3,3,3},
				new PDFWriterPurchasesOverSales(PageSize.A4.rotate(), 13));
	    reportStockTake.setIncludeArchiveGroups(false);
	    addReport(reportReplenByArticle);

	    // The ^0 value drives both the recommended quantity column and the > 0 filter, so lines
	    // with no recommended quantity are left out.
	    Report placeOrderDetailsReport = new Report(this, 	"Replenishment Report - Place Order Details",		4, 12,
	    			"select v.vendor_description, your_group_code, your_code, your_reorder_code, our_code, our_description, " +
	    			"quantity, min_qty_per_pack, sale_frequency*365/12 RECENT_FREQ, your_price, ^0, ^0 * your_price " +
	    			" from   sp_replen_est_reorder($, CURRENT_TIMESTAMP - 84, CURRENT_TIMESTAMP,  &, \u00A3, 0) sp, vendor v where sp.vendor_id = v.vendor_id and v.vendor_id <> 1 " +
	    			"and total_active_items = 1 and ^0 > 0 ",
	    			REPORT_PLACE_ORDER_DETAILED_COLUMN_NAMES,
	    			new String[][]{new String[]{"Supplier then Vendors Article Code", "Supplier then Our Article Code"},
	    			new String[]{"v.vendor_description, your_group_code, your_code, your_reorder_code", "v.vendor_description, our_code", "our_code", "RECENT_FREQ desc"}},
	    			new float[]{8,6,6,6,6,38,5,5,5,5,5,5},
	    			new PDFWriter(PageSize.A4.rotate(), 28, 1.0f, new int[]{}, -1));
	    placeOrderDetailsReport.setIncludeArchiveGroups(false);
	    addReport(placeOrderDetailsReport);

	    // The day count is passed as text and stored on the report with setSpecialValue; here it
	    // is 84, the same window the other replenishment queries write as a literal.
	    Report placeOrderReport = getPlaceOrderReport("84");
	    // getPlaceOrderReport already sets this flag to false, so this call repeats it.
	    placeOrderReport.setIncludeArchiveGroups(false);
	    addReport(placeOrderReport);


	    // Same text as REPORT_STAFF_SALES_SQL. Its two sort options put site or operator first.
	    addReport(new Report(this, 	"Sales by Staff",								2, 12,
				      "select s.site_name, /*t.till_name,*/ till_operator_name, " +
				      "count(distinct th.transaction_id) NUM_TRANSACTIONS, " +
				      "sum(tl.quantity) ITEMS_SOLD, " +
				      "sum(tl.payment_received_def_currency) AMOUNT_GROSS, " +
				      "sum(tl.payment_received_def_currency - tl.vat_received_def_currency) NETT_AMOUNT, " +
				      "(sum(tl.payment_received_def_currency) / count(distinct th.transaction_id)) AVERAGE_CUST_SPEND, " +
				      "case when sum(tl.discount_amount)=0 then 0 else sum(tl.discount_amount / th.exchange_rate) end SCHEME_DISCOUNTS, " +
				      "sum((tl.sale_price - tl.payment_received) / th.exchange_rate) OTHER_DISCOUNTS " +
				      "from TEMP_RECORD_LIST trl, TRANSACTION_LINE tl, VENDOR_ARTICLE va, TRANSACTION_HDR th " +
				      "left outer join till_operator top on top.till_operator_id = th.till_operator_id, " +
				      "TILL t, SITE s " +
				      "where trl.id = top.till_operator_id and trl.group_id = $ " +
				      "and (& = -1 or t.site_id = &) and (\u00A3 = -1 or t.till_id = \u00A3) " +
				      "and th.transaction_id = tl.transaction_id " +
				      "AND t.till_id = th.till_id " +
				      "AND s.site_id = t.site_id " +
				      "AND va.vendor_article_id = tl.vendor_article_id " +
				      "AND th.transaction_type_domain_id = 1030 /* non-till consolidation */ " +
				      "AND th.till_id <> 10 /* web */ " +
				      "AND (th.transaction_date between ? and ?) " +
				      "and th.transaction_type_domain_id < 1035  " +
				      "and not exists (select * from order_tracking ot where ot.TRANSACTION_ID = th.transaction_id and ot.order_tracking_type_domain_id in (100135, 100160))  " +
				      "group by s.site_name, /*t.till_name,*/ till_operator_name ",
				REPORT_STAFF_SALES_COLUMN_NAMES,
				new String[][]{new String[]{"Site", "Staff Member"},
				new String[]{"s.site_name, till_operator_name", "till_operator_name, s.site_name"}},
				new float[]{17,23,10,10,10,10,10,10,10},
				new PDFWriter(PageSize.A4.rotate(), 32)));

	    // No writer argument is given here. Sort keys use positions: 5 is NUM_TRANSACTIONS, 6
	    // NUM_ITEMS and 7 AMOUNT_GROSS, each descending.
	    addReport(new Report(this, 	"Customer Sales Summary",								2, 12,
	    			"SELECT  c.name, c.email_address, a.county, a.post_code, count(distinct th.transaction_id) NUM_TRANSACTIONS, sum(tl.quantity) NUM_ITEMS, " +
	    			"sum(tl.payment_received_def_currency) AMOUNT_GROSS, " +
	    			"sum(tl.payment_received_def_currency - tl.vat_received_def_currency) AMOUNT_NETT, " +
	    			"(sum(tl.payment_received_def_currency) / count(distinct th.transaction_id)) AVERAGE_CUST_SPEND, " +
	    			"sum(((tl.sale_price + tl.wrapping_price + tl.message_price) / th.exchange_rate) - tl.payment_received_def_currency) DISCOUNTS " +
	    			"FROM TEMP_RECORD_LIST trl, TRANSACTION_LINE tl " +
	    			"left outer join transaction_line_discount tld on tl.transaction_line_id = tld.transaction_line_id, " +
	    			"VENDOR_ARTICLE va, " +
	    			"TRANSACTION_HDR th left outer join TILL ti on ti.till_id = th.till_id, " +
	    			"sp_transaction_customer($) tc, " +
	    			"customer c, " +
	    			"address a " +
	    			" WHERE trl.id = c.customer_id and trl.group_id = $ " +
	    			"and (& = -1 or ti.site_id = &) and (\u00A3 = -1 or ti.till_id = \u00A3) " +
	    			"and tc.transaction_id = th.transaction_id " +
	    			"AND a.address_id = tc.address_id " +
	    			"and c.customer_id = tc.customer_id " +
	    			"and th.transaction_id = tl.transaction_id " +
	    			"AND va.vendor_article_id = tl.vendor_article_id " +
	    			"AND th.transaction_type_domain_id <> 1031  " +
	    			"AND th.total_payment_received > 0 " +
	    			"AND (th.transaction_date between ? and ?) AND c.customer_id is not null " +
	    			"and th.transaction_type_domain_id < 1035 " +
	    			"group by c.name, c.email_address, a.county, a.post_code ",
				REPORT_CUSTOMER_SALES_SUMMARY_COLUMN_NAMES,
				new String[][]{new String[]{"Customer Name", "Email Address", "Geographical Area", "Highest Number of Transactions", "Highest Total Spend"},
				new String[]{"c.name, a.county, a.post_code", "c.email_address, c.name, a.county, a.post_code", "a.county, a.post_code, c.name", "5 desc, 6 desc, c.name, a.county, a.post_code", "7 desc, c.name, a.county, a.post_code"}},
				new float[]{18,18,10,10,9,9,9,9,9,9}));

	    // Grouped by transaction as well as customer, so each transaction is a row; the widths
	    // array has nine entries for the nine columns.
	    addReport(new Report(this, 	"Customer Sales Detail",								2, 12,
				"SELECT c.name, c.email_address, a.county, a.post_code, th.transaction_date, sum(tl.quantity) NUM_ITEMS, " +
				"sum(tl.payment_received_def_currency) AMOUNT_GROSS, " +
				"sum(tl.payment_received_def_currency - tl.vat_received_def_currency) AMOUNT_NETT, " +
				"sum(((tl.sale_price + tl.wrapping_price + tl.message_price) / th.exchange_rate) - tl.payment_received_def_currency) " +
				"DISCOUNTS " +
				"FROM TEMP_RECORD_LIST trl, TRANSACTION_LINE tl, " +
				"VENDOR_ARTICLE va, " +
				"TRANSACTION_HDR th left outer join TILL ti on ti.till_id = th.till_id, " +
				"sp_transaction_customer($) tc, " +
				"customer c, " +
				"address a " +
				"WHERE trl.id = c.customer_id and trl.group_id = $ " +
				"and (& = -1 or ti.site_id = &) and (\u00A3 = -1 or ti.till_id = \u00A3) " +
				"and tc.transaction_id = th.transaction_id " +
				"AND a.address_id = tc.address_id " +
				"and c.customer_id = tc.customer_id " +
				"AND th.transaction_id = tl.transaction_id " +
				"AND va.vendor_article_id = tl.vendor_article_id " +
				"AND th.transaction_type_domain_id <> 1031 /* non-till consolidation */ " +
				"AND (th.transaction_date between ? AND ?) " +
				"AND th.total_payment_received > 0 " +
				"and th.transaction_type_domain_id < 1035 " +
				"group by c.name, c.email_address, a.county, a.post_code, th.transaction_id, " +
				"th.transaction_date, th.total_payment_received",
				REPORT_CUSTOMER_SALES_DETAIL_COLUMN_NAMES,
				new String[][]{new String[]{"Customer Name", "Email Address", "Geographical Area", "Highest Number of Transactions", "Highest Total Spend"},
				new String[]{"c.name, a.county, a.post_code", "c.email_address, c.name, a.county, a.post_code", "a.county, a.post_code, c.name", "5 desc, c.name, a.county, a.post_code", "7 desc, c.name, a.county, a.post_code"}},
				new float[]{16,24,11,9,10,8,12,12,8},
				new PDFWriter(PageSize.A4.rotate(), 30)));


	    // Sort keys are positions, which apply to the combined UNION result: 7 is
	    // TOTAL_TRANSACTION_AMOUNT and 8 TOTAL_DISCOUNT.
	    addReport(new Report(this, 	"Discount Scheme Sales Summary",								2, 12,
				"select rootva.description, ds.description, d1.domain_description, ds.discount_percentage DISCOUNT_PERCENT, ds.discount_amount DISCOUNT_AMOUNT, count(distinct th.transaction_id) TRANSACTIONS, " +
				"sum(th.total_payment_received) TOTAL_TRANSACTION_AMOUNT, (sum(tld.discount_amount) * -1) TOTAL_DISCOUNT " +
				"from TEMP_RECORD_LIST trl, discount_scheme ds, transaction_line_discount tld, transaction_line tl, transaction_hdr th " +
				"left outer join TILL ti on ti.till_id = th.till_id, " +
				"vendor_article rootva, domain_data d1 " +
				"where trl.id = ds.discount_scheme_id and trl.group_id = $ " +
				"and (& = -1 or ti.site_id = &) and (\u00A3 = -1 or ti.till_id = \u00A3) " +
				"and ds.discount_scheme_id = tld.discount_scheme_id " +
				"and tld.transaction_line_id = tl.transaction_line_id " +
				"and tl.transaction_id = th.transaction_id " +
				"and rootva.vendor_article_id = ds.root_vendor_article_id " +
				"  and d1.domain_id = ds.offer_type_domain_id " +
				"and (th.transaction_date between ? AND ?) " +
				"and th.transaction_type_domain_id < 1035 " +
				"and ds.scheme_type_domain_id = 1080 " +
				"group by rootva.description, ds.description, d1.domain_description, ds.discount_amount, ds.discount_percentage " +
				"\nunion\n" +
				"select rootva.description, ds.description, d1.domain_description, ds.discount_percentage DISCOUNT_PERCENT, ds.discount_amount DISCOUNT_AMOUNT, count(distinct th.transaction_id) TRANSACTIONS, " +
				"sum(th.total_payment_received) TOTAL_TRANSACTION_AMOUNT, sum(th.discount_amount)*-1 TOTAL_DISCOUNT " +
				"from TEMP_RECORD_LIST trl, discount_scheme ds left outer join vendor_article rootva on rootva.vendor_article_id = ds.root_vendor_article_id,  transaction_line tl, transaction_hdr th " +
				"left outer join TILL ti on ti.till_id = th.till_id, domain_data d1 " +
				"where trl.id = ds.discount_scheme_id and trl.group_id = $ " +
				"and (& = -1 or ti.site_id = &) and (\u00A3 = -1 or ti.till_id = \u00A3) " +
				"and ds.discount_scheme_id = th.discount_scheme_id " +
				"and tl.transaction_id = th.transaction_id " +
				"  and d1.domain_id = ds.offer_type_domain_id " +
				"and (th.transaction_date between ? AND ?) " +
				"and th.transaction_type_domain_id < 1035 " +
				"and ds.scheme_type_domain_id = 1081 " +
				"group by rootva.description, ds.description, d1.domain_description, ds.discount_amount, ds.discount_percentage \n",
				REPORT_DISCOUNT_SCHEME_SUMMARY_COLUMN_NAMES,
				new String[][]{new String[]{"Brochure, Scheme Name", "Discount Scheme Name", "Discount Scheme Type", "Highest Transaction Amount", "Highest Discount Amount"},
				new String[]{"1, 2", "2", "3, 2", "7 desc, 8 desc", "8 desc,7 desc"}},
				new float[]{11,24,15,10,10,10,10,10}));

	    // Positions 7 and 8 in the sort options are again the transaction total and the discount,
	    // here placed after the scheme description.
	    addReport(new Report(this, 	"Article Based Discount Scheme Sales Detail",								2, 12,
	    			"select rootva.description, ds.description, d1.domain_description, va.vendor_article_code, va.short_description, count(distinct th.transaction_id) TRANSACTIONS, " +
	    			"sum(th.total_payment_received) TOTAL_TRANSACTION_AMOUNT, (sum(tld.discount_amount) * -1) TOTAL_DISCOUNT " +
	    			"from TEMP_RECORD_LIST trl, discount_scheme ds," +
	    			"transaction_line_discount tld," +
	    			"\ttransaction_line tl, vendor_article va," +
	    			"\ttransaction_hdr th left outer join TILL ti on ti.till_id = th.till_id," +
	    			"\tvendor_article rootva, domain_data d1 " +
	    			"where trl.id = ds.discount_scheme_id and trl.group_id = $ " +
	    			"and (& = -1 or ti.site_id = &) and (\u00A3 = -1 or ti.till_id = \u00A3) " +
	    			"and ds.discount_scheme_id = tld.discount_scheme_id " +
	    			"and tld.transaction_line_id = tl.transaction_line_id " +
	    			"and tl.transaction_id = th.transaction_id " +
	    			"and tl.vendor_article_id = va.vendor_article_id " +
	    			"and rootva.vendor_article_id = ds.root_vendor_article_id " +
	    			"and d1.domain_id = ds.offer_type_domain_id  " +
	    			"and (th.transaction_date between ? AND ?) " +
	    			"and th.transaction_type_domain_id < 1035 " +
	    			"group by rootva.description, ds.description, d1.domain_description, va.vendor_article_code, va.short_description ",
	    			REPORT_DISCOUNT_SCHEME_DETAIL_COLUMN_NAMES,
	    			new String[][]{new String[]{"Brochure, Scheme Name", "Discount Scheme Name", "Discount Scheme Type", "Highest Transaction Amount", "Highest Discount Amount"},
	    			new String[]{"rootva.description, ds.description, va.short_description", "ds.description, va.short_description", "d1.domain_description, ds.description, va.short_description", "ds.description, 7 desc,  va.short_description", "ds.description, 8 desc,  va.short_description"}},
	    			new float[]{10,20,13,7,26,8,8,8},
	    			new PDFWriter(PageSize.A4.rotate(), 30)));


	    // Same text as REPORT_VENDOR_SUPPLIER_LEAGUE_TABLE_SQL, including its null markup for zero
	    // cost.
	    addReport(new Report(this, 	"Suppliers League Table",										2, 12,
				"select vendor_code, vendor_description, items_sold, sales_revenue_vat, sales_revenue, total_purchase_cost, gross_profit, (total_scheme_discount + total_other_discount) DISCOUNTS, (case when total_purchase_cost is null or total_purchase_cost = 0 then null else sales_revenue_vat / total_purchase_cost end) MARKUP, cast((case when sales_revenue is null or sales_revenue = 0 then 0 else (100 - (total_purchase_cost / sales_revenue * 100)) end) as integer) MARGIN, num_days_in_stock, sale_frequency,  gross_profit_per_day, perc_share_of_profit " +
				"from   sp_sup_supplier_league_table($, ?, ?, &, \u00A3) slt ",
				REPORT_VENDOR_SUPPLIER_LEAGUE_TABLE_COLUMN_NAMES,
				new String[][]{new String[]{"Most Profit for the Period", "Fastest Moving Items", "Most Items Sold", "Most Profitable per Day", "Most Revenue for the Period", "Supplier Name"},
				new String[]{"gross_profit desc", "sale_frequency desc,items_sold desc", "items_sold desc,sale_frequency desc", "gross_profit_per_day desc", "sales_revenue_vat desc", "vendor_description"}},
				new float[]{7,15,5,7,7,7,7,7,7,5,5,7,7,7},
				new PDFWriterLeagueTable(PageSize.A4, 39)));


	    // No widths are passed; the header array gets its month labels from
	    // getSupplierAveSpendReportMonthColumnNames before the Report is built.
	    addReport(new Report(this, 	"Average Customer Spend by Supplier",		0, 12,
				"SELECT v.vendor_code, v.vendor_description, year1_num_trans, year1_trans_amount, year1_ave_spend, year2_num_trans, year2_trans_amount, year2_ave_spend, " +
				"month1_ave_spend,month2_ave_spend,month3_ave_spend,month4_ave_spend,month5_ave_spend,month6_ave_spend," +
				"month7_ave_spend,month8_ave_spend,month9_ave_spend,month10_ave_spend,month11_ave_spend,month12_ave_spend," +
				"month13_ave_spend,month14_ave_spend,month15_ave_spend,month16_ave_spend,month17_ave_spend,month18_ave_spend," +
				"month19_ave_spend,month20_ave_spend,month21_ave_spend,month22_ave_spend,month23_ave_spend,month24_ave_spend " +
				"FROM vendor v, sp_recurse_trans_per_month($, &, \u00A3, 2, 24) sp " +
				"WHERE sp.vendor_id = v.vendor_id ",
				getSupplierAveSpendReportMonthColumnNames(REPORT_VENDOR_CUSTOMER_AVERAGE_SPEND_COLUMN_NAMES),
				new String[][]{new String[]{"Highest Average Spend", "Supplier"},
				new String[]{"year1_ave_spend desc, VENDOR_DESCRIPTION asc", "VENDOR_DESCRIPTION asc"}},
				new PDFWriterCustomerAveSpend(PageSize.A4.rotate(), 13)));


	    // Its four sort options pair product code, customer and receipt in both orders.
	    addReport(new Report(this, 	"Customers Awaiting Products",								2, 12,
				" SELECT sp.receipt_id, sp.customer_name, sp.address, sp.county, sp.post_code, sp.region, sp.telephone, sp.vendor_article_code, sp.short_description, sp.quantity" +
				"  FROM sp_customers_awaiting_products($,?,?,&,\u00A3) sp " ,
				REPORT_CUSTOMERS_AWAITING_PRODUCTS_COLUMN_NAMES,
				new String[][]{new String[]{"Product Code, Customer", "Customer, Product Code", "Product Code, Receipt", "Receipt, Product Code"},
				new String[]{"sp.vendor_article_code, sp.customer_name", "sp.customer_name, sp.vendor_article_code", "sp.vendor_article_code, sp.receipt_id", "sp.receipt_id, sp.vendor_article_code"}},
				new PDFWriter(PageSize.A4.rotate(), 32)));

	    // Same text as REPORT_CUSTOMERS_PRODUCTS_SQL; the Transaction Date option sorts on
	    // t.transaction_date, which the group by lists by name.
	    addReport(new Report(this, 	"Customer Product List",							2, 15,
		    			"SELECT case when t.transaction_type_domain_id < 1035 then 'R' else 'PO/' end||t.transaction_id, cast(t.transaction_date as date), " +
				"\t\tc.name,  a.address_line1||case when a.address_line2 is not null then ', '||a.address_line2 else '' end||case when a.address_line3 is not null then ', '||a.address_line3 else '' end, " +
				" a.county, a.post_code, reg.domain_description,  a.telephone || case when a.mobile is null then '' else ' / '||a.mobile end, va.vendor_article_code,  va.short_description, " +
				"sum(tl.quantity), /*sum(tl.purchase_price * tl.quantity) TRADE_PRICE, sum(tl.sale_price) RETAIL_PRICE, */'  '||order_status.domain_description " +
				" FROM transaction_hdr t " +
				"        inner join transaction_line tl on tl.transaction_id = t.transaction_id " +
				"        inner join vendor_article va on va.vendor_article_id = tl.vendor_article_id " +
				"        inner join temp_record_list trl on trl.id = va.vendor_article_id and trl.group_id = $ " +
				"        inner join article a1 on a1.article_id = va.article_id and a1.article_type_domain_id in (1010,1016) " +
				"        left outer join transaction_line_status tls on tls.transaction_line_id = tl.transaction_line_id " +
				"        left outer join domain_data order_status on order_status.domain_id = tls.tran_line_status_type_domain_id " +
				"        inner join till ti on ti.till_id = t.till_id " +
				"        inner join customer c on c.customer_id = t.object_id " +
				"        inner join address_clsfn ac on ac.object_id = t.TRANSACTION_ID " +
				"        inner join address a on a.address_id = ac.address_id " +
			    "            left outer join domain_data reg on reg.domain_id = a.carriage_region_domain_id " +
				" WHERE (ac.address_type_domain_id = 1052) " +
				" and (ac.address_clsfn_domain_id = 1072) " +
				" and (t.transaction_date between ? and ?) " +
				" and (& = -1 or ti.site_id = &) " +
				" and ({ = -1 or tls.tran_line_status_type_domain_id = {) " +
				" and t.transaction_type_domain_id <> 1031 " +
				" and t.transaction_type_domain_id < 1035 " +
				" GROUP BY 1,2,3,4,5,6,7,8,9,10,12,t.transaction_date,order_status.domain_description " ,
				REPORT_CUSTOMERS_PRODUCTS_COLUMN_NAMES,
				new String[][]{new String[]{"Customer, Product Code", "Product Code, Customer", "Order Status, Customer, Product Code", "Transaction Date, Product Code"},
				new String[]{"c.name, va.vendor_article_code", "va.vendor_article_code, c.name", "order_status.domain_description, c.name, va.vendor_article_code", "t.transaction_date, va.vendor_article_code"}},
				new PDFWriter(PageSize.A4.rotate(), 32)));

		    // A separate writer is created so wrapping can be switched on before the report takes
		    // it.
		    PDFWriter pdfWriter =  new PDFWriter(PageSize.A4.rotate(), 32);
		    pdfWriter.setAllowWrapping(true);
		    // Same text as REPORT_STOCK_MOVEMENT_SQL. The Quantity Accepted option sorts on
		    // sm.quantity_accepted as stored, before the sign change applied in the select list.
		    Report report = new Report(this, 	"Stock Movement Report",								2, 14,
		    			"select  sm.created_on, case when d1.domain_type_domain_id = 13 then 'IN' else 'OUT' end||' '||d1.domain_description, va.vendor_article_code," +
		    			" pva.vendor_article_code, va.short_description, " +
		    			"        si.site_code, top.nickname, " +
		    			"        case when tl.transaction_id is null then '' else case when t.transaction_type_domain_id < 1035 then 'R' else 'PO/' end ||tl.transaction_id end, " +
		    			"        cast((sm.quantity_accepted) * (case when d1.domain_type_domain_id = 13 then -1 else 1 end) as integer) QTY_ACCEPTED, cast((case when sm.quantity_rejected is null then 0 else sm.quantity_rejected end) * (case when d1.domain_type_domain_id = 13 then -1 else 1 end) as integer) QTY_REJECTED, " +
		    			"        cast((case when sm.quantity_accepted is null then 0 else sm.quantity_accepted end - case when sm.quantity_rejected is null then 0 else sm.quantity_rejected end) * (case when d1.domain_type_domain_id = 13 then -1 else 1 end) as integer) TOTAL_QTY, " +
		    			"        cast(va.price * (case when sm.quantity_accepted is null then 0 else sm.quantity_accepted end - case when sm.quantity_rejected is null then 0 else sm.quantity_rejected end)  * (case when d1.domain_type_domain_id = 13 then -1 else 1 end) as decimal(18,2)) RETAIL_PRICE,\n" +
		    			"        cast((case when pva.price is null then 0 else pva.price end * (case when sm.quantity_accepted is null then 0 else sm.quantity_accepted end - case when sm.quantity_rejected is null then 0 else sm.quantity_rejected end)) * (case when d1.domain_type_domain_id = 13 then -1 else 1 end) as numeric(18,2)) TRADE_PRICE " +
		    			"        from stock_movement sm " +
		    			"             left outer join till_operator top on top.till_operator_id = sm.till_operator_id " +
		    			"             left outer join site si on si.site_id = sm.site_id " +
		    			"             left outer join transaction_line_status tls on tls.stock_movement_id = sm.stock_movement_id " +
		    			"             left outer join transaction_line tl on tl.transaction_line_id = tls.transaction_line_id " +
		    			"                 left outer join transaction_hdr t on t.transaction_id = tl.transaction_id " +
		    			"                     left outer join till ti on ti.till_id = t.till_id, " +
		    			"             vendor_article va " +
		    			"                left outer join vendor_article pva on pva.vendor_article_id = va.preferred_vendor_article_id, " +
		    			"             domain_data d1,temp_record_list trl " +
		    			"        where va.article_id = sm.article_id " +
		    			"          and va.vendor_id = 1 " +
		    			"          and d1.domain_id = sm.reason_code_domain_id " +
		    			"          and sm.reason_code_domain_id <> 49 " +
		    			"          and va.vendor_article_id = trl.id and trl.group_id = $ and (& = -1 or sm.site_id = &) and ({ = -1 or sm.reason_code_domain_id = {) " +
		    			"          and (sm.created_on between ? and ?)  " ,
				REPORT_STOCK_MOVEMENT_COLUMN_NAMES,
				new String[][]{new String[]{"Movement Date", "Quantity Accepted, Movement Date", "Reason, Movement Date", "Product Code, Movement Date", "Product Code, Reason", "Reason, Product Code", "Supplier Code, Movement Date", "Supplier Code, Reason", "Reason, Supplier Code"},
				new String[]{"sm.created_on, va.vendor_article_code", "sm.quantity_accepted desc, sm.created_on", "d1.domain_description, sm.created_on", "va.vendor_article_code, sm.created_on", "va.vendor_article_code, d1.domain_description", "d1.domain_description, va.vendor_article_code", "pva.vendor_article_code, sm.created_on", "pva.vendor_article_code, d1.domain_description", "d1.domain_description, pva.vendor_article_code"}},
				new float[]{9,7,7,7,25,5,5,7,5,5,5,8,8},
				 pdfWriter
				);
		    addReport(report);

    // returns (damages) report
  	Rectangle returnsPageSize = PageSize.A4;
    // Letter-head writer for the damages letter; positions 0 to 6 in the int array are the
    // supplier name, three address lines, county, post code and account reference of the query it
    // is paired with.
    PDFWriterLetterHead returnsLetter =
      new PDFWriterLetterHead(
	    pm,
	    returnsPageSize,
	    29,
	    2,
	    new int[] {0, 1, 2, 3, 4, 5, 6},
	    90,
	    0
      );
      // Footnote label, title and introduction are set on this writer only; the stock-images
      // letter below gets a writer of its own with its own texts.
      returnsLetter.setFootNoteBoxLabel("Special Instructions:");
      returnsLetter.setHeaderTitle("DAMAGES REPORT");
      returnsLetter.setHeaderTextLine("The following items were damaged on arrival. Please supply a credit note for all items, unless marked for replacement.");

    // Two JDBC dates and the $ marker feed sp_supplier_returns; both sort options begin with the
    // supplier.
    addReport(new Report(this,	"Supplier Letter - Damages on Goods-In",					2, 0,
    						    "select vendor_description, address_line1, address_line2, address_line3, county, post_code, account_ref, our_code, your_group_code, your_code, your_reorder_code, our_description, " +
                                "quantity QUANTITY_REJECTED, '   _______' " +
                                "from  sp_supplier_returns($, ?, ?) ",
		REPORT_GOODS_IN_RETURNS_COLUMN_NAMES,
		new String[][]{new String[]{"Supplier then Suppliers Article Code", "Supplier then Our Article Code"},
		new String[]{"vendor_description, your_group_code, your_code", "vendor_description, your_code"}},
		new float[]{8,12,15,12,35,8,10},
		returnsLetter
		));

  	// stock image request report
  	Rectangle stockImagesPageSize = PageSize.A4;
    // The variable is reused for a new writer; the damages report above already holds the previous
    // writer object, so it keeps its own title and texts.
    returnsLetter =
      new PDFWriterLetterHead(
	    pm,
	    stockImagesPageSize,
	    29,
	    2,
	    new int[] {0, 1, 2, 3, 4, 5, 6},
	    90,
	    0
      );
      returnsLetter.setFootNoteBoxLabel("Special Instructions:");
      returnsLetter.setHeaderTitle("STOCK IMAGES");
      returnsLetter.setHeaderTextLine("We have identified the following items as being suitable for selling on our Internet shopping site and would therefore be grateful if you could send any available stock images to best promote the sale of these items.");

    // Same text as REPORT_REQUEST_STOCK_IMAGES_SQL; the query has no dates, so the first numeric
    // argument is 0.
    addReport(new Report(this,	"Supplier Letter - Request for Stock Images",				0, 0,
		    "select v.vendor_description, a.address_line1, a.address_line2, a.address_line3, a.county, a.post_code, v.account_ref, " +
                "va.vendor_article_code our_code, pva.group_code your_group_code, pva.vendor_article_code your_code, " +
                "pva.reorder_code your_reorder_code, va.short_description our_description " +
                "from  vendor_article va, article art, vendor_article pva, temp_record_list trl, vendor v " +
                "left outer join address_clsfn ac on ac.object_id = v.vendor_id and ac.address_type_domain_id = 1050 " +
                "and ac.address_clsfn_domain_id = 1070 " +
                "left outer join address a on a.address_id = ac.address_id " +
                "where pva.vendor_id = v.vendor_id " +
                "and art.article_id = va.article_id and va.vendor_article_id = trl.id " +
                "and pva.vendor_article_id = va.preferred_vendor_article_id and art.full_text_blob_storage_id = 0 " +
                "and trl.group_id = $ ",
		REPORT_REQUEST_STOCK_IMAGES_COLUMN_NAMES,
		new String[][]{new String[]{"Supplier then Vendors Article Code", "Supplier then Our Article Code"},
		new String[]{"v.vendor_description, pva.group_code, pva.vendor_article_code", "v.vendor_description, va.vendor_article_code"}},
		new float[]{8,12,15,12,35},
		returnsLetter
		));


  	if(debug && website != null) {
      website.writeToLog("reporttest Reports 60");
    }

    // customer documents

  	// quotation without price
  	Rectangle quoteNoPricePageSize = PageSize.A4;
  	// Writer for the quotation without prices. The with-price writer below differs only in leaving
  	// 25 out of the int array, and the order and pro-forma pairs further down follow the same
  	// pattern.
  	PDFWriterLetterHeadTransDocument document =
      new PDFWriterLetterHeadTransDocument(
	    pm,
	    quoteNoPricePageSize,
	    99999,
	    2,
	    new int[] {0, 1, 2, 3, 4, 5, 6, 7, 11, 12, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23,
	    		   24, 25, 26, 27, 28, 29, 30, 31},
	    90,
	    0
      );
      document.setHeaderTitle("QUOTATION");
      document.setDocumentRefPrefix("Q/R");
      document.setAllowWrapping(true);
      // Column 8 is max(fullpath2), the category; the report's sort 9 asc orders by that same
      // column counted from 1, so equal categories arrive together.
      document.setSuppressRepeatingValueForCol(8);

    // Four widths against the 32 selected columns; the sort puts the category first and the latest
    // line first within it.
    addReport(new Report(this,	"Customer quotation without price detail",					0, 20,
  			REPORT_TRANSACTION_DOCUMENT_BILLING_SQL,
  			REPORT_TRANS_DOC_COLUMN_NAMES,
  			new String[][]{new String[]{"Natural"}, new String[]{"9 asc, sp.trans_line_id desc"}},
  			new float[]{28,10,52,10},
  			document
  			));

  	// quotation with price
  	Rectangle quoteWithPricePageSize = PageSize.A4;
  	document =
      new PDFWriterLetterHeadTransDocument(
	    pm,
	    quoteWithPricePageSize,
	    99999,
	    2,
	    new int[] {0, 1, 2, 3, 4, 5, 6, 7, 11, 12, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23,
	    		   24, 26, 27, 28, 29, 30, 31},
	    90,
	    0
        );
        document.setHeaderTitle("QUOTATION");
        document.setDocumentRefPrefix("Q/R");
        document.setAllowWrapping(true);
        document.setSuppressRepeatingValueForCol(8);

  	  // Five widths instead of the four of the no-price quotation.
  	  addReport(new Report(this,
  			  "Customer quotation with price detail",
  			  0,
  			  20,
  			  REPORT_TRANSACTION_DOCUMENT_BILLING_SQL,
  			  REPORT_TRANS_DOC_COLUMN_NAMES,
  			  new String[][]{new String[]{"Natural"}, new String[]{"9 asc, " +
  			  														   "sp.trans_line_id desc"}},
  			  new float[]{19,10,47,10,14},
  			  document
  			));

  	// order without price
  	Rectangle orderNoPricePageSize = PageSize.A4;
  	// Order documents reuse the billing query and sort of the quotations; only the title, prefix
  	// and writer differ.
  	document =
      new PDFWriterLetterHeadTransDocument(
	    pm,
	    orderNoPricePageSize,
	    99999,
	    2,
	    new int[] {0, 1, 2, 3, 4, 5, 6, 7, 11, 12, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23,
	    		   24, 25, 26, 27, 28, 29, 30, 31},
	    90,
	    0
      );
      document.setHeaderTitle("ORDER");
      document.setDocumentRefPrefix("O/R");
      document.setAllowWrapping(true);
      document.setSuppressRepeatingValueForCol(8);

  	  addReport(new Report(this,
			"Order without price detail",
			0,
			20,
			REPORT_TRANSACTION_DOCUMENT_BILLING_SQL,
			REPORT_TRANS_DOC_COLUMN_NAMES,
			new String[][]{new String[]{"Natural"}, new String[]{"9 asc, " +
																	  "sp.trans_line_id desc"}},
			new float[]{28,10,52,10},
			document
  			));

  	// order with price
  	Rectangle orderWithPricePageSize = PageSize.A4;
    document =
        new PDFWriterLetterHeadTransDocument(
	    pm,
	    orderWithPricePageSize,
	    99999,
	    2,
	    new int[] {0, 1, 2, 3, 4, 5, 6, 7, 11, 12, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23,
	    		   24, 26, 27, 28, 29, 30, 31},
	    90,
	    0
        );
        document.setHeaderTitle("ORDER");
        document.setDocumentRefPrefix("O/R");
        document.setAllowWrapping(true);
        document.setSuppressRepeatingValueForCol(8);

    	  addReport(new Report(this,
    			  "Order with price detail",
    			  0,
    			  20,
    			  REPORT_TRANSACTION_DOCUMENT_BILLING_SQL,
    			  REPORT_TRANS_DOC_COLUMN_NAMES,
    			  new String[][]{new String[]{"Natural"}, new String[]{"9 asc, " +
    			  														   "sp.trans_line_id desc"}},
    			  new float[]{19,10,47,10,14},
    			  document
    			));

  	// pro-forma invoice without price
  	Rectangle proFormaNoPricePageSize = PageSize.A4;
      document =
        new PDFWriterLetterHeadTransDocument(
        pm,
        proFormaNoPricePageSize,
	    99999,
	    2,
	    new int[] {0, 1, 2, 3, 4, 5, 6, 7, 11, 12, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23,
	    		   24, 25, 26, 27, 28, 29, 30, 31},
	    90,
	    0
          );
        document.setHeaderTitle("PRO-FORMA INVOICE");
        document.setDocumentRefPrefix("PI/R");
        document.setAllowWrapping(true);
        document.setSuppressRepeatingValueForCol(8);

    addReport(new Report(this,
			  "Pro-Forma Invoice without price detail",
			  0,
			  20,
			  REPORT_TRANSACTION_DOCUMENT_BILLING_SQL,
			  REPORT_TRANS_DOC_COLUMN_NAMES,
			  new String[][]{new String[]{"Natural"}, new String[]{"9 asc, " +
			 														   "sp.trans_line_id desc"}},
			  new float[]{28,10,52,10},
			  document
  			));

    // pro-forma invoice with price
    Rectangle proFormaWithPricePageSize = PageSize.A4;
    document =
      new PDFWriterLetterHeadTransDocument(
        pm,
        proFormaWithPricePageSize,
	    99999,
	    2,
        new int[] {0, 1, 2, 3, 4, 5, 6, 7, 11, 12, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23,
	    		   24, 26, 27, 28, 29, 30, 31},
	    90,
	    0
         );
      document.setHeaderTitle("PRO-FORMA INVOICE");
      document.setDocumentRefPrefix("PI/R");
      document.setAllowWrapping(true);
      document.setSuppressRepeatingValueForCol(8);

  	 addReport(new Report(this,
    			  "Pro-Forma Invoice with price detail",
    			  0,
    			  20,
    			  REPORT_TRANSACTION_DOCUMENT_BILLING_SQL,
    			  REPORT_TRANS_DOC_COLUMN_NAMES,
    			  new String[][]{new String[]{"Natural"}, new String[]{"9 asc, " +
    			 														   "sp.trans_line_id desc"}},
    			  new float[]{19,10,47,10,14},
    			  document
    			));

   	// trade receipt with price
    Rectangle tradeReceiptPageSize = PageSize.A4;
    // Receipt writers add tableWidthOffet to their logo-width argument; being 0 it leaves 90 here.
    document =
      new PDFWriterLetterHeadTransDocument(
        pm,
        tradeReceiptPageSize,
	    99999,
	    2,
        new int[] {0, 1, 2, 3, 4, 5, 6, 7, 11, 12, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23,
	    		   24, 25, 26, 27, 28, 29, 30, 31},
	    90 + tableWidthOffet,
	    0
         );

        document.setHeaderTitle("SALES RECEIPT");
        document.setDocumentRefPrefix("SR/R");
        document.setAllowWrapping(true);
        document.setSuppressRepeatingValueForCol(8);


      addReport(new Report(this,
    			  "Trade Receipt with price detail",
    			  0,
    			  20,
    			  REPORT_TRANSACTION_DOCUMENT_BILLING_SQL,
    			  REPORT_TRANS_DOC_COLUMN_NAMES,
    			  new String[][]{new String[]{"Natural"}, new String[]{"9 asc, " +
    			 														   "sp.trans_line_id desc"}},
    			  new float[]{28,10,52,10},
    			  document
    			));


   	// retail receipt without price
    Rectangle retailNoPricePageSize = PageSize.A4;
    // The retail receipt writer lists 8 in its int array, unlike the quotation and order writers,
    // passes 80 and sets no repeated-value column. Its sort orders by position 12, serial numbers,
    // then 9 and the line id.
    document =
     new PDFWriterLetterHeadTransDocument(
       pm,
       retailNoPricePageSize,
	    99999,
	    2,
       new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 11, 12, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23,
	   		   24, 25, 26, 27, 28, 29, 30, 31},
	    80 + tableWidthOffet,
	    0
      );
      document.setHeaderTitle("RECEIPT");
      document.setDocumentRefPrefix("R");
      document.setAllowWrapping(true);

      addReport(new Report(this,
    			  "Retail Receipt without Price Detail",
    			  0,
    			  20,
    			  REPORT_TRANSACTION_DOCUMENT_BILLING_SQL,
    			  REPORT_TRANS_DOC_COLUMN_NAMES,
    			  new String[][]{new String[]{"Natural"}, new String[]{"12 asc, 9 asc, " +
    					  													  "sp.trans_line_id desc"}},
    			  new float[]{10,70,20},
    			  document
    			));


   // retail receipt with price
   Rectangle retailWithPricePageSize = PageSize.A4;
   document =
     new PDFWriterLetterHeadTransDocument(
       pm,
       retailWithPricePageSize,
	    99999,
	    2,
       new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 11, 12, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23,
	   		      24, 26, 27, 28, 29, 30, 31},
	    80 + tableWidthOffet,
	    0
     );
     document.setHeaderTitle("RECEIPT");
     document.setDocumentRefPrefix("R");
     document.setAllowWrapping(true);


     addReport(new Report(this,
   			  "Retail Receipt with Price Detail",
   			  0,
   			  20,
   			  REPORT_TRANSACTION_DOCUMENT_BILLING_SQL,
   			  REPORT_TRANS_DOC_COLUMN_NAMES,
   			  new String[][]{new String[]{"Natural"}, new String[]{"12 asc, 9 asc, " +
   					  													  "sp.trans_line_id desc"}},
   			  new float[]{10,60,15,15},
   			  document
   			));


    	// invoice without price
    	Rectangle invoiceNoPricePageSize = PageSize.A4;
    	// The bin location option is read here and again before each report is built. The bin
    	// writer's int array shifts every index from 11 up by one (11 becomes 12, 31 becomes 32)
    	// because PART1_BIN inserts bin_loc_code at index 10.
    	if(getSystemOptionValueBoolean("[ConfigurationOptions, Documentation, IncludeBinLocOnInvoice]")) {
        document =
          new PDFWriterLetterHeadTransDocument(
    	    pm,
    	    invoiceNoPricePageSize,
    	    99999,
    	    2,
    	    new int[] {0, 1, 2, 3, 4, 5, 6, 7, 12, 13, 15, 16, 17, 18, 19, 20, 21, 22, 23,
    	    		   24, 25, 26, 27, 28, 29, 30, 31, 32},
    	    90,
    	    0
          );
      } else {
          document =
            new PDFWriterLetterHeadTransDocument(
      	    pm,
      	    invoiceNoPricePageSize,
      	    99999,
      	    2,
      	    new int[] {0, 1, 2, 3, 4, 5, 6, 7, 11, 12, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23,
      	    		   24, 25, 26, 27, 28, 29, 30, 31},
      	    90,
      	    0
            );
      }
        document.setHeaderTitle("INVOICE");
        document.setDocumentRefPrefix("I/R");
        document.setAllowWrapping(true);
        document.setSuppressRepeatingValueForCol(8);

    	// This branch must agree with the writer chosen above: the bin writer expects the 33
    	// columns of REPORT_TRANSACTION_DOCUMENT_BILLING_SQL_BIN and
    	// REPORT_TRANS_DOC_COLUMN_NAMES_BIN.
    	if(getSystemOptionValueBoolean("[ConfigurationOptions, Documentation, IncludeBinLocOnInvoice]")) {
        addReport(new Report(this,
			      "Invoice without price detail",
			      0,
			      20,
			      REPORT_TRANSACTION_DOCUMENT_BILLING_SQL_BIN,
			      REPORT_TRANS_DOC_COLUMN_NAMES_BIN,
			      new String[][]{new String[]{"Natural"}, new String[]{"9 asc, " +
			 														       "sp.trans_line_id desc"}},
			      new float[]{28,10,15,44,10},
			      document
	    			));
    	} else {
            addReport(new Report(this,
    			      "Invoice without price detail",
    			      0,
    			      20,
    			      REPORT_TRANSACTION_DOCUMENT_BILLING_SQL,
    			      REPORT_TRANS_DOC_COLUMN_NAMES,
    			      new String[][]{new String[]{"Natural"}, new String[]{"9 asc, " +
    			 														       "sp.trans_line_id desc"}},
    			      new float[]{28,10,51,10},
    			      document
    	    			));
    	}


    // invoice with price
    Rectangle invoiceWithPricePageSize = PageSize.A4;
    // With prices the int array leaves out 14 (15 in the bin layout), so it lists one index fewer
    // than the no-price invoice writer.
    if(getSystemOptionValueBoolean("[ConfigurationOptions, Documentation, IncludeBinLocOnInvoice]")) {
      document =
        new PDFWriterLetterHeadTransDocument(
    	  pm,
    	  invoiceWithPricePageSize,
    	  99999,
    	  2,
    	  new int[] {0, 1, 2, 3, 4, 5, 6, 7, 12, 13, 16, 17, 18, 19, 20, 21, 22, 23,
    	    		 24, 25, 26, 27, 28, 29, 30, 31, 32},
    	  90,
    	  0
          );
    	} else {
        document =
            new PDFWriterLetterHeadTransDocument(
        	  pm,
        	  invoiceWithPricePageSize,
        	  99999,
        	  2,
        	  new int[] {0, 1, 2, 3, 4, 5, 6, 7, 11, 12, 15, 16, 17, 18, 19, 20, 21, 22, 23,
        	    		 24, 25, 26, 27, 28, 29, 30, 31},
        	  90,
        	  0
              );
    	}
        document.setHeaderTitle("INVOICE");
        document.setDocumentRefPrefix("I/R");
        document.setAllowWrapping(true);
        document.setSuppressRepeatingValueForCol(8);

        // Same option key as above, read again; the bin branch pairs the bin SQL and headers with
        // the bin writer.
        if(getSystemOptionValueBoolean("[ConfigurationOptions, Documentation, IncludeBinLocOnInvoice]")) {
          addReport(new Report(this,
      			  "Invoice with price detail",
      			  0,
      			  20,
  	  			  REPORT_TRANSACTION_DOCUMENT_BILLING_SQL_BIN,
	  			  REPORT_TRANS_DOC_COLUMN_NAMES_BIN,
      			  new String[][]{new String[]{"Natural"}, new String[]{"9 asc, " +
      			 														   "sp.trans_line_id desc"}},
      			  new float[]{14,10,15,39,10,14},
      			  document
      			));
        } else {
          addReport(new Report(this,
	      			  "Invoice with price detail",
	      			  0,
	      			  20,
	  	  			  REPORT_TRANSACTION_DOCUMENT_BILLING_SQL,
		  			  REPORT_TRANS_DOC_COLUMN_NAMES,
	      			  new String[][]{new String[]{"Natural"}, new String[]{"9 asc, " +
	      			 														   "sp.trans_line_id desc"}},
	      			  new float[]{19,10,47,10,14},
	      			  document
	      			));
        }

  	// delivery note
  	Rectangle deliveryNotePageSize = PageSize.A4;
      // Delivery layout: the extra Telephone column at index 7 moves the category to index 9, so
      // the repeated-value column is 9 and the sort starts with position 10; the int array lists
      // 8, 12, 13 where the billing writers list 11, 12, 14.
      document =
        new PDFWriterLetterHeadTransDocument(
        pm,
        deliveryNotePageSize,
	    99999,
	    2,
	    new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 12, 13, 15, 16, 17, 18, 19, 20, 21, 22, 23,
	    		   24, 25, 26, 27, 28, 29, 30, 31},
	    90,
	    0
          );
        document.setHeaderTitle("DELIVERY NOTE");
        document.setDocumentRefPrefix("DE/R");
        document.setAllowWrapping(true);
        document.setSuppressRepeatingValueForCol(9);

    addReport(new Report(this,
			  "Delivery Note",
			  0,
			  20,
		      REPORT_TRANSACTION_DOCUMENT_DELIVERY_SQL,
		      REPORT_TRANS_DOC_DEL_COLUMN_NAMES,
			  new String[][]{new String[]{"Natural"}, new String[]{"10 asc, " +
			 														       "tl.transaction_line_id desc"}},
			  new float[]{28,10,52,10},
			  document
  			));

    // despatch note
  	Rectangle despatchNotePageSize = PageSize.A4;
  	// In the bin layout bin_loc_code follows the article code at index 11, so the array reads 13,
  	// 14, 16 and ends at 32 instead of 12, 13, 15 and 31.
  	if(getSystemOptionValueBoolean("[ConfigurationOptions, Documentation, IncludeBinLocOnDespatchNote]")) {
        document =
            new PDFWriterLetterHeadTransDocument(
            pm,
            despatchNotePageSize,
    	    99999,
    	    2,
    	    new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 13, 14, 16, 17, 18, 19, 20, 21, 22, 23,
    	    		   24, 25, 26, 27, 28, 29, 30, 31, 32},
    	    90,
    	    0
              );
  	} else {
      document =
          new PDFWriterLetterHeadTransDocument(
          pm,
          despatchNotePageSize,
  	    99999,
  	    2,
  	    new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 12, 13, 15, 16, 17, 18, 19, 20, 21, 22, 23,
  	    		   24, 25, 26, 27, 28, 29, 30, 31},
  	    90,
  	    0
            );
  	}
    // These settings apply to whichever writer the option chose.
    document.setHeaderTitle("DESPATCH NOTE");
    document.setDocumentRefPrefix("DN/R");
    document.setSuppressRepeatingValueForCol(9);
    document.setAllowWrapping(true);

  	if(getSystemOptionValueBoolean("[ConfigurationOptions, Documentation, IncludeBinLocOnDespatchNote]")) {
          addReport(new Report(this,
			  "Despatch Note",
			  0,
			  20,
		      REPORT_TRANSACTION_DOCUMENT_DELIVERY_SQL_BIN,
   			  REPORT_TRANS_DOC_DEL_COLUMN_NAMES_BIN,
			  new String[][]{new String[]{"Natural"}, new String[]{"10 asc, " +
    			  											           "tl.transaction_line_id desc"}},
			  new float[]{23,10,14,43,10},
			  document
			));
  	} else {
      addReport(new Report(this,
			  "Despatch Note",
			  0,
			  20,
		      REPORT_TRANSACTION_DOCUMENT_DELIVERY_SQL,
    		  REPORT_TRANS_DOC_DEL_COLUMN_NAMES,
			  new String[][]{new String[]{"Natural"}, new String[]{"10 asc, " +
			 														       "tl.transaction_line_id desc"}},
			  new float[]{28,10,52,10},
			  document
	    	));
  	}


    // picking note: widen the article code column according to the code shown on till documents
    int codeColWidener = 2;
    // Widens the code column for the longer code expressions of columnToUseOnTillDocs: 5 for "S",
    // 11 for "B" or "C", 2 otherwise. The description column shrinks by the same amount, so with
    // "B" the pair is 18 and 44, or 18 and 33 when previously picked quantities are shown, and
    // their sum stays the same.
    if ( codeToUseOnTillDocs != null ) {
       if ( codeToUseOnTillDocs.equals("S") ) codeColWidener = 5;
       if ( codeToUseOnTillDocs.equals("B") ) codeColWidener = 11;
       if ( codeToUseOnTillDocs.equals("C") ) codeColWidener = 11;
    }

    // Defaults to false; an exception while reading the option, including one from a null pm,
    // leaves it false.
    boolean showPrevPicked = false;
    try {
      showPrevPicked = pm.getSystemOption().getValueBoolean("[ConfigurationOptions, Documentation, ShowPrevPickedOnPickNote]");
    } catch (Exception ee) {
    	// The stack trace is printed only when a website was supplied.
    	if(website != null)
    		ee.printStackTrace();
    }
  	Rectangle pickingNotePageSize = PageSize.A4;
    // When previously picked quantities are shown the int array leaves out 15, 16 and 17 and the
    // report gets seven widths instead of four.
    document =
        new PDFWriterLetterHeadTransDocument(
        pm,
        pickingNotePageSize,
	    99999,
	    2,
    	showPrevPicked ? new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 11, 12,      14,      18, 19,
    	    		   					20, 21,     23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33,
    	    		   						34, 35}
    	               : new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 11, 12, 14, 15, 16, 17, 18, 19,
    	    		   				    20, 21, 23, 24, 25, 26, 27, 28, 29, 30,
    	    		   						31, 32, 33, 34, 35},
    	90,
	    0
          );
    document.setHeaderTitle("PICKING NOTE");
    document.setDocumentRefPrefix("PN/R");
    document.setAllowWrapping(true);
    document.setSuppressRepeatingValueForCol(8);
    document.setColumnOffset(1);

        // Uses REPORT_TRANSACTION_DOCUMENT_PICKING_SQL_PART1 as a whole query, so only lines with
        // quantity_for_pick above 0 appear. Sorted by bin location, then category (position 9),
        // then latest line first.
        addReport(new Report(this,
			  "Picking Note",
			  0,
			  20,
              REPORT_TRANSACTION_DOCUMENT_PICKING_SQL_PART1,
              REPORT_TRANS_PICKING_DOC_COLUMN_NAMES,
		      new String[][]{new String[]{"Natural"}, new String[]{"bin_loc_code asc, " +
		      														   "9 asc, " +
		      														   "sp.trans_line_id desc"}},
		      showPrevPicked ?
	      		new float[]{(7+codeColWidener), (44-codeColWidener), 7, 7, 8, 7, 20} :
      		    new float[]{(7+codeColWidener), (55-codeColWidener), 8, 30},
		      document
        		));

    // customer statement
  	Rectangle customerStatementPageSize = PageSize.A4;
    // Statement writer; the int array names positions 0 to 6 and 10 to 15 of the statement query,
    // that is the customer and address, the terms and the five ageing buckets.
    PDFWriterLetterHead customerStatement =
      new PDFWriterLetterHeadCustomerStatement(
	    pm,
	    customerStatementPageSize,
	    39,
	    2,
	    new int[] {0, 1, 2, 3, 4, 5, 6, 10, 11, 12, 13, 14, 15},
	    90,
	    0
      );
      customerStatement.setHeaderTitle("STATEMENT");

    // Same text as REPORT_CUSTOMER_STATEMENT_SQL. Sort keys are positions: 1 name, 5 county, 6
    // post code, 8 date, 9 reference, 17 total balance and 18 overdue balance.
    addReport(new Report(this,	"Customer Account Statement",								0, 0,
						" SELECT c.name, a.address_line1, a.address_line2, a.address_line3, a.county, a.post_code, c.account_ref, cs.trans_date, 'R'||cs.trans_id, cs.description, cs.terms, " +
						"cast(sum(bal_0_30) as decimal(18,2)), cast(sum(bal_31_60) as decimal(18,2)), cast(sum(bal_61_90) as decimal(18,2)), cast(sum(bal_91_120) as decimal(18,2)), cast(sum(bal_121_plus) as decimal(18,2)), cast(sum(total_balance) as decimal(18,2)), cast(sum(overdue_balance) as decimal(18,2))  " +
						"FROM TEMP_RECORD_LIST trl, sp_customer_list(null,null,null,null,null,null,-1,-1,'%',null,null,1,2) cs, customer c, sp_transaction_customer($) tc, address a   " +
						"WHERE trl.id = c.customer_id and cs.customer_id = c.customer_id and trl.group_id = $ " +
						"and a.address_id = tc.address_id and c.customer_id = tc.customer_id and tc.transaction_id = cs.trans_id  " +
						"group by c.name, a.address_line1, a.address_line2, a.address_line3, a.county, a.post_code, c.account_ref, cs.trans_id, cs.trans_date, cs.description, cs.terms  " +
						"UNION  " +
						"SELECT c.name, a.address_line1, a.address_line2, a.address_line3, a.county, a.post_code, c.account_ref, cs.trans_date, 'R'||cs.trans_id, cs.description, cs.terms, " +
						"cast(sum(bal_0_30) as decimal(18,2)), cast(sum(bal_31_60) as decimal(18,2)), cast(sum(bal_61_90) as decimal(18,2)), cast(sum(bal_91_120) as decimal(18,2)), cast(sum(bal_121_plus) as decimal(18,2)), cast(sum(total_balance) as decimal(18,2)), cast(sum(overdue_balance) as decimal(18,2))  " +
						"FROM TEMP_RECORD_LIST trl, sp_customer_list(null,null,null,null,null,null,-1,-1,'%',null,null,2,2) cs, customer c, sp_transaction_customer($) tc, address a   " +
						"WHERE trl.id = c.customer_id and cs.customer_id = c.customer_id and trl.group_id = $ " +
						"and a.address_id = tc.address_id and c.customer_id = tc.customer_id and tc.transaction_id = cs.trans_id  " +
						"group by c.name, a.address_line1, a.address_line2, a.address_line3, a.county, a.post_code, c.account_ref, cs.trans_id, cs.trans_date, cs.description, cs.terms ",

						REPORT_CUSTOMER_STATEMENT_COLUMN_NAMES,
						new String[][]{new String[]{"Customer Name, Date", "Customer Name, Reference", " Customer, Outstanding", "Geographical Area", "Account Balance", "Overdue Balance"},
						new String[]{"1, 5, 6, 8", "1, 5, 6, 9", "1, 5, 6, 17", "5, 6, 1", "17 desc, 1, 5, 6", "18 desc, 1, 5, 6"}},
						new float[]{12,12,48,14,14},
						customerStatement
		));

  	// customer invoices - all
  	Rectangle accountInvoicesAllPageSize = PageSize.A4;
      // Account invoice writers pass 7 as the last argument where the single-document writers pass
      // 0, and they also force the footer on a value change, since one result here can hold
      // several invoices.
      document =
        new PDFWriterLetterHeadTransDocument(
        pm,
        accountInvoicesAllPageSize,
	    99999,
	    2,
	    new int[] {0, 1, 2, 3, 4, 5, 6, 7, 11, 12, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23,
	    		   24, 26, 27, 28, 29, 30, 31},
	    90,
	    7
          );
        document.setHeaderTitle("INVOICE");
        document.setDocumentRefPrefix("I/R");
        document.setAllowWrapping(true);
        document.setSuppressRepeatingValueForCol(8);
        document.setForceShowFooterOnValueChange(true);

    // Both sort options keep each invoice's lines together by trans_id and order them by category
    // then latest line; they differ in putting customer name or invoice date first.
    addReport(new Report(this,	"Customer Account Invoices - All",		2, 20,
    			REPORT_CUSTOMER_INVOICE_ALL_SQL,
    			REPORT_TRANS_DOC_COLUMN_NAMES,
    			new String[][]{new String[]{"Customer Name", "Invoice Date"}, new String[]{"1 asc, " +
    			 														   "trans_id asc, " +
    																	   "9 asc, " +
    																	   "sp.trans_line_id desc",
    			 														   "sp.transaction_date asc, " +
    			 														   "trans_id asc, " +
																		   "9 asc, " +
																		   "sp.trans_line_id desc"
    }},
    			new float[]{19,10,47,10,14},
    			document
  			));

  	// customer invoices - all, with VAT detail
  	Rectangle vatDetailPageSize = PageSize.A4;
      // VAT-detail writer: the int array leaves out 12, 13, 14 and 26 and adds 32, with a column
      // offset set below.
      document =
        new PDFWriterLetterHeadTransDocument(
        pm,
     		vatDetailPageSize,
	    99999,
	    2,
	    new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 11,           15, 16, 17, 18, 19, 20, 21, 22, 23,
	    		   24, 25,      27, 28, 29, 30, 31, 32},
	    90,
	    7
          );
        document.setHeaderTitle("INVOICE");
        document.setDocumentRefPrefix("I/R");
        document.setAllowWrapping(true);
        document.setForceShowFooterOnValueChange(true);
        document.setColumnOffset(1);

      // Builds headers for the 33-column price-detail query from a copy of the shared array,
      // leaving REPORT_TRANS_DOC_COLUMN_NAMES itself unchanged.
      ArrayList<String> al = new ArrayList<String>();
      for (int i = 0; i < REPORT_TRANS_DOC_COLUMN_NAMES.length; i++) {
          al.add(REPORT_TRANS_DOC_COLUMN_NAMES[i]);
      }
      // Inserting at 13 puts the VAT rate header over vat_rate_desc and shifts later headers by
      // one, so the list grows to 33.
      al.add(13, i18n.getInst().getString("DomainVat.0")	+ " Rate (%)");
      // After the shift index 25 holds Total; it is removed here and Line Price is put back at the
      // same index, keeping the size at 33.
      al.remove(25);
      al.add(25, "Line Price");
      String[] colNames = ArrayHelper.convertObjectArrayToStringArray(al.toArray());

	  // Titled with the translated REPORT_CUSTOMER_INVOICE_VAT_DETAIL_ALL, so its name depends on
	  // i18n.
	  addReport(new Report(this,
			  REPORT_CUSTOMER_INVOICE_VAT_DETAIL_ALL,
			  2,
			  20,
			  REPORT_CUSTOMER_INVOICE_PRICE_DETAIL_ALL_SQL,
			  colNames,
			  new String[][]{new String[]{"Customer Name", "Invoice Date"}, new String[]{"1 asc, " +
			 														   "trans_id asc, " +
																	   "9 asc, " +
																	   "sp.trans_line_id desc",
				 														   "sp.transaction_date asc, " +
				 														   "trans_id asc, " +
																			   "9 asc, " +
																			   "sp.trans_line_id desc"
			}},
			  new float[]{11,48,10,10,10,11},
			  document
			));


    if(debug && website != null) {
      website.writeToLog("reporttest Reports 70");
    }

    // customer invoices - unpaid only
  	Rectangle unpaidInvoicesPageSize = PageSize.A4;
      document =
        new PDFWriterLetterHeadTransDocument(
        pm,
        unpaidInvoicesPageSize,
	    99999,
	    2,
	    new int[] {0, 1, 2, 3, 4, 5, 6, 7, 11, 12, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23,
	    		   24, 26, 27, 28, 29, 30, 31},
	    90,
	    7
          );
        document.setHeaderTitle("INVOICE");
        document.setDocumentRefPrefix("I/R");
        document.setAllowWrapping(true);
        document.setSuppressRepeatingValueForCol(8);
        document.setForceShowFooterOnValueChange(true);

   // Assigns the shared static array itself, not a copy; the report then holds the same object as
   // every other user of REPORT_TRANS_DOC_COLUMN_NAMES.
   colNames = REPORT_TRANS_DOC_COLUMN_NAMES;
    // Same headers and sort options as the all-invoices report, on the unpaid query.
    addReport(new Report(this,	"Customer Account Invoices - Unpaid Only",		2, 20,
			    REPORT_CUSTOMER_INVOICE_UNPAID_SQL,
			    colNames,
			    new String[][]{new String[]{"Customer Name", "Invoice Date"}, new String[]{"1 asc, " +
			 														   "trans_id asc, " +
																	   "9 asc, " +
																	   "sp.trans_line_id desc",
			 														   "sp.transaction_date asc, " +
			 														   "trans_id asc, " +
																	   "9 asc, " +
																	   "sp.trans_line_id desc"
			 														   }},
			    new float[]{12,7,48,10,14},
			    document
			  ));

    // customer invoices with price and VAT detail - unpaid only
	  	Rectangle priceVatUnpaidPageSize = PageSize.A4;
	      document =
	        new PDFWriterLetterHeadTransDocument(
	        pm,
	        priceVatUnpaidPageSize,
		    99999,
		    2,
		    new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 11,           15, 16, 17, 18, 19, 20, 21, 22, 23,
		    		   24, 25,      27, 28, 29, 30, 31, 32},
		    90,
		    7
	          );

	        document.setHeaderTitle("INVOICE");
	        document.setDocumentRefPrefix("I/R");
	        document.setAllowWrapping(true);
	        document.setForceShowFooterOnValueChange(true);
	        document.setColumnOffset(1);

	      // Same header construction as for the VAT-detail all-invoices report: insert the VAT
	      // rate at 13, then swap Total at 25 for Line Price.
	      al = new ArrayList<String>();
	      for (int i = 0; i < REPORT_TRANS_DOC_COLUMN_NAMES.length; i++) {
	          al.add(REPORT_TRANS_DOC_COLUMN_NAMES[i]);
	      }
	      al.add(13, i18n.getInst().getString("DomainVat.0")	+ " Rate (%)");
	      al.remove(25);
	      al.add(25, "Line Price");
	      colNames = ArrayHelper.convertObjectArrayToStringArray(al.toArray());

		  // Titled with the translated REPORT_CUSTOMER_INVOICE_PRICE_VAT_UNPAID.
		  addReport(new Report(this,
				  REPORT_CUSTOMER_INVOICE_PRICE_VAT_UNPAID,
				  2,
				  20,
				  REPORT_CUSTOMER_INVOICE_PRICE_DETAIL_UNPAID_SQL,
				  colNames,
				  new String[][]{new String[]{"Customer Name", "Invoice Date"}, new String[]{"1 asc, " +
				 														   "trans_id asc, " +
																		   "9 asc, " +
																		   "sp.trans_line_id desc",
					 														   "sp.transaction_date asc, " +
					 														   "trans_id asc, " +
																				   "9 asc, " +
																				   "sp.trans_line_id desc"
				}},
				  new float[]{11,48,10,10,10,11},
				  document
				));

    if(debug && website != null) {
      website.writeToLog("reporttest Reports 80");
    }
  }



	/**
	 * Builds a new place-order letter on each call; it is not added to reportList here.
	 * numDaysForPlaceOrder is kept as the report's special value, and the query leaves a \\ marker
	 * where the day count subtracted from CURRENT_TIMESTAMP goes. The writer is given this.pm, so
	 * pm should be set first.
	 */
	public Report getPlaceOrderReport(String numDaysForPlaceOrder) {
		Report report = new Report(	this, 

				"Supplier Letter - Place Order",

				4, //parameterPairCount
				12,
				"select v.vendor_description, a.address_line1, a.address_line2, a.address_line3, a.county, a.post_code, v.account_ref, " +
				"our_code, your_group_code, your_code, your_reorder_code, our_description, gross_profit_per_day, min_qty_per_pack, " +
				"^0 + case when required_order_qty_min_max is null then 0 else required_order_qty_min_max end QUANTITY, "
				+"^0 * your_price, '        ' QUANTITY1 "
				+"from   sp_replen_est_reorder($, CURRENT_TIMESTAMP - \\, CURRENT_TIMESTAMP,  &, \u00a3, 0) sp, vendor v "
				+ "left outer join address_clsfn ac on ac.object_id = v.vendor_id and ac.address_type_domain_id = 1050 and ac.address_clsfn_domain_id = 1070 "
				+ "left outer join address a on a.address_id = ac.address_id "
				+ "where sp.vendor_id = v.vendor_id and v.vendor_id <> 1 and total_active_items = 1 and (^0 + case when required_order_qty_min_max is null then 0 else required_order_qty_min_max end) > 0 ",
				REPORT_PLACE_ORDER_COLUMN_NAMES,
				new String[][] {
						{	"Supplier then Most Profitable Article per Day",
							"Supplier then Suppliers Article Code",
							"Supplier then Our Article Code"},
						{	"v.vendor_description, gross_profit_per_day desc",
							"v.vendor_description, your_group_code, your_code, your_reorder_code",
							"v.vendor_description, our_code"}},

				new float[] {8, 14, 14, 48, 10, 8},

				new PDFWriterLetterHeadOrder(

						this.pm,
						PageSize.A4,
						30, //topMargin,
						2f, // linePadding
						new int[] {0, 1, 2, 3, 4, 5, 6, 8, 12, 15, 16}, // columnsToUseAsAddressLines
						95, //intCompanyLogoWidthPercent,
						0) // linePaddingOrder

		);

		report.setIncludeArchiveGroups(false);
		// Stored as given, with no parsing; the constructor passes "84".
		report.setSpecialValue(numDaysForPlaceOrder);
		return report;
	}

	/**
	 * Non-stock counterpart: a new report on each call, not added to reportList and given no
	 * special value; its letter writer uses 93 where the stock version uses 95 and omits 16 from
	 * the int array.
	 */
	public Report getPlaceOrderNonStockReport() {
		Report report = new Report(	this, 

				"Supplier Letter - Place Order",

				2, //parameterPairCount
				12,
				"select sp.vendor_description, sp.address_line1, sp.address_line2, sp.address_line3, sp.county, sp.post_code, sp.account_ref, "
						+ "sp.vendor_article_code, sp.group_code, sp.supplier_vendor_article_code, sp.reorder_code, sp.short_description, 0, sp.min_qty_per_pack, "
						+ "       sp.order_quantity, sp.supplier_price your_price,"
						+ "'        ' QUANTITY1   "
						+ "from sp_non_stock_order(?,?,&,\u00a3,#,\\) sp ",
				REPORT_PLACE_ORDER_NON_STOCK_COLUMN_NAMES,
				new String[][] {
						{	"Supplier then Suppliers Code"},
						{	"sp.vendor_description, sp.group_code, sp.vendor_article_code"}},

						new float[] {8, 14, 14, 40, 10, 8, 8},

						new PDFWriterLetterHeadOrder(

								this.pm,
								PageSize.A4,
								30, //topMargin,
								2f, // linePadding
								new int[] {0, 1, 2, 3, 4, 5, 6, 8, 12, 15},  //columnsToUseAsAddressLines,
								93, //intCompanyLogoWidthPercent,
								0) // linePaddingOrder

		);

		report.setIncludeArchiveGroups(false);
		return report;
	}

	/**
	 * Chooses the document prefix by transaction type: the two stock-transfer subtypes get their
	 * own prefix in place of 'PO/', any other type keeps it. Reads HidePriceDetailOnPO and the
	 * domain's bin-location sort flag through pm, so pm and its domain must be non-null. One
	 * writer, built first, is shared by whichever report is returned.
	 */
	public Report getPurchaseOrderReport(int transactionType) {

		// True for either stock-transfer subtype; it only decides the writer's last argument.
		boolean isStockTransfer = false;

		// 2230 = stock transfer, 2240 = stock transfer request
		if (transactionType == Transaction.SUB_TYPE_TRANSACTION_STOCK_TRANSFER || transactionType == Transaction.SUB_TYPE_TRANSACTION_STOCK_TRANSFER_REQUEST) {

			isStockTransfer = true;

		}

		PDFWriterLetterHeadOrder reportWriter;


		// Read through pm directly rather than getSystemOptionValueBoolean, so a null pm or system
		// option throws here.
		boolean hidePriceDetail = this.pm.getSystemOption().getValueBoolean("[ConfigurationOptions, Documentation, HidePriceDetailOnPO]");

		// Hiding prices adds 15 and 17 to the int array, the unit price and quantity price
		// positions of the query, and the report gets seven widths instead of nine. Stock
		// transfers pass -1 as the last argument, other types 0.
		reportWriter = new PDFWriterLetterHeadOrder(	

				this.pm,
				PageSize.A4,
				31, //topMargin
				2f, // linePadding
				(hidePriceDetail == true)

				? new int[] {0, 1, 2, 3, 4, 5, 6, 7, 9, 13, 15, 17}

				: new int[] {0, 1, 2, 3, 4, 5, 6, 7, 9, 13}
				,

				93, //intCompanyLogoWidthPercent,
				isStockTransfer == true // linePaddingOrder
				
				? -1
				
				: 0
		);


		// Bin sorting is the default; it is off only when the domain says so, and the report then
		// sorts by supplier code and description.
		boolean createBinLocationsForPurchaseOrders = true;
		if (this.pm.getDomain().isSortBinLocationOnPODocuments() == false) {

			createBinLocationsForPurchaseOrders = false;

		}

		// Only switches wrapping on; when the option is off the writer keeps its default.
		if (getSystemOptionValueBoolean("[ConfigurationOptions, Documentation, PurchaseOrderWrap]") == true) {

			reportWriter.setAllowWrapping(true);

		}

		Report report = null;
		
		if (transactionType == Transaction.SUB_TYPE_TRANSACTION_STOCK_TRANSFER) {

		// String.replace swaps every occurrence of the quoted literal 'PO/', quotes included; the
		// query holds one, in the document number column, so only that prefix changes.
		report = new Report(	this, 

				"Purchase Order",

				2, //parameterPairCount
				12,
				
				 ("select  v.vendor_description,\n"
				+ "        a.address_line1,\n"
				+ "        a.address_line2,\n"
				+ "        a.address_line3,\n"
				+ "        a.county,\n"
				+ "        a.post_code,\n"
				+ "        v.account_ref,\n"
				+ "        'PO/'||t.transaction_id,\n"
				+ "        va.vendor_article_code,\n"
				+ "        pva.group_code,\n"
				+ "        pva.vendor_article_code,\n"
				+ "  \t\t pva.reorder_code,\n"
				+ "        pva.short_description,\n"
				+ "         0\n,"
				+ "        pva.min_qty_per_pack,\n"
				+ "        tl.unit_price your_price,\n"
				+ "        sum(tl.quantity) order_quantity,\n"
				+ "        tl.unit_price*sum(tl.quantity) quntity_price \n"
				+ ",        va.bin_loc_code \n"
				+"from   transaction_hdr t "
				+ "       inner join transaction_line tl on tl.transaction_id = t.transaction_id "
				+ "       inner join vendor_article va on va.vendor_article_id = tl.vendor_article_id "
				+ "       inner join vendor_article pva on  pva.vendor_article_id = va.preferred_vendor_article_id "
				+ "       left join vendor v on v.vendor_id = pva.vendor_id and v.vendor_id <> 1 "
				+ "            left outer join address_clsfn ac on ac.object_id = v.vendor_id and ac.address_type_domain_id = 1050 and ac.address_clsfn_domain_id = 1070 "
				+ "            left outer join address a on a.address_id = ac.address_id "
				+ "where t.transaction_id = #"
				+ " group by 1,2,3,4,5,6,7,8,9,10,11,12,13,15,16,19 ").replace("'PO/'", "'" + "" + TillPanelModelInterface.TransactionSellingMode.StockTransfer.getPrefixForDocuments() + "'"),

		REPORT_PURCHASE_ORDER_COLUMN_NAMES,
		(createBinLocationsForPurchaseOrders)
		
		? new String[][] {
				{	"Bin Location Code"},
				{	" va.bin_loc_code "}}
		
		: new String[][] {
				{	"Suppliers Code"},
				{	"'', pva.group_code, pva.vendor_article_code, pva.short_description "}},
		
		(hidePriceDetail == true)
		
		? new float[] {12, 12, 7, 37, 8, 8, 17}
		
		: new float[] {12, 12, 7, 37, 8, 8, 8, 8, 17}
		,
		reportWriter);
		}
		else 
		
			if (transactionType == Transaction.SUB_TYPE_TRANSACTION_STOCK_TRANSFER_REQUEST) {

				// Identical to the stock-transfer branch except for the prefix taken from
				// StockTransferRequest.
				report = new Report(	this, 
						
						"Purchase Order",

						2, //parameterPairCount
						12,
						
						 ("select  v.vendor_description,\n"
						+ "        a.address_line1,\n"
						+ "        a.address_line2,\n"
						+ "        a.address_line3,\n"
						+ "        a.county,\n"
						+ "        a.post_code,\n"
						+ "        v.account_ref,\n"
						+ "        'PO/'||t.transaction_id,\n"
						+ "        va.vendor_article_code,\n"
						+ "        pva.group_code,\n"
						+ "        pva.vendor_article_code,\n"
						+ "  \t\t pva.reorder_code,\n"
						+ "        pva.short_description,\n"
						+ "         0\n,"
						+ "        pva.min_qty_per_pack,\n"
						+ "        tl.unit_price your_price,\n"
						+ "        sum(tl.quantity) order_quantity,\n"
						+ "        tl.unit_price*sum(tl.quantity) quntity_price \n"
						+ ",        va.bin_loc_code \n"
						+"from   transaction_hdr t "
						+ "       inner join transaction_line tl on tl.transaction_id = t.transaction_id "
						+ "       inner join vendor_article va on va.vendor_article_id = tl.vendor_article_id "
						+ "       inner join vendor_article pva on  pva.vendor_article_id = va.preferred_vendor_article_id "
						+ "       left join vendor v on v.vendor_id = pva.vendor_id and v.vendor_id <> 1 "
						+ "            left outer join address_clsfn ac on ac.object_id = v.vendor_id and ac.address_type_domain_id = 1050 and ac.address_clsfn_domain_id = 1070 "
						+ "            left outer join address a on a.address_id = ac.address_id "
						+ "where t.transaction_id = #"
						+ " group by 1,2,3,4,5,6,7,8,9,10,11,12,13,15,16,19 ").replace("'PO/'", "'" + "" + TillPanelModelInterface.TransactionSellingMode.StockTransferRequest.getPrefixForDocuments() + "'"),

				REPORT_PURCHASE_ORDER_COLUMN_NAMES,
				(createBinLocationsForPurchaseOrders)
				
				? new String[][] {
						{	"Bin Location Code"},
						{	" va.bin_loc_code "}}
				
				: new String[][] {
						{	"Suppliers Code"},
						{	"'', pva.group_code, pva.vendor_article_code, pva.short_description "}},
				
				(hidePriceDetail == true)
				
				? new float[] {12, 12, 7, 37, 8, 8, 17}
				
				: new float[] {12, 12, 7, 37, 8, 8, 8, 8, 17}
				,
				reportWriter);
				}
				else { // supplier purchase order
				
		// Supplier purchase order: the query is used as written, keeping the 'PO/' prefix.
		report = new Report(	this, 

				"Purchase Order",

				2, //parameterPairCount
				12,
				
				  "select  v.vendor_description,\n"
				+ "        a.address_line1,\n"
				+ "        a.address_line2,\n"
				+ "        a.address_line3,\n"
				+ "        a.county,\n"
				+ "        a.post_code,\n"
				+ "        v.account_ref,\n"
				+ "        'PO/'||t.transaction_id,\n"
				+ "        va.vendor_article_code,\n"
				+ "        pva.group_code,\n"
				+ "        pva.vendor_article_code,\n"
				+ "  \t\t pva.reorder_code,\n"
				+ "        pva.short_description,\n"
				+ "         0\n,"
				+ "        pva.min_qty_per_pack,\n"
				+ "        tl.unit_price your_price,\n"
				+ "        sum(tl.quantity) order_quantity,\n"
				+ "        tl.unit_price*sum(tl.quantity) quntity_price \n"
        		+ ",        va.bin_loc_code \n"
				+"from   transaction_hdr t "
				+ "       inner join transaction_line tl on tl.transaction_id = t.transaction_id "
				+ "       inner join vendor_article va on va.vendor_article_id = tl.vendor_article_id "
				+ "       inner join vendor_article pva on  pva.vendor_article_id = va.preferred_vendor_article_id "
				+ "       left join vendor v on v.vendor_id = pva.vendor_id and v.vendor_id <> 1 "
				+ "            left outer join address_clsfn ac on ac.object_id = v.vendor_id and ac.address_type_domain_id = 1050 and ac.address_clsfn_domain_id = 1070 "
				+ "            left outer join address a on a.address_id = ac.address_id "
				+ "where t.transaction_id = #"
				+ " group by 1,2,3,4,5,6,7,8,9,10,11,12,13,15,16,19 ",

				REPORT_PURCHASE_ORDER_COLUMN_NAMES,
				(createBinLocationsForPurchaseOrders)
				
				? new String[][] {
						{	"Bin Location Code"},
						{	" va.bin_loc_code "}}
				
				: new String[][] {
						{	"Suppliers Code"},
						{	"'', pva.group_code, pva.vendor_article_code, pva.short_description "}},
				
				(hidePriceDetail == true)
				
				? new float[] {12, 12, 7, 37, 8, 8, 17}
				
				: new float[] {12, 12, 7, 37, 8, 8, 8, 8, 17}
				,
				reportWriter);
		}

		// Every branch above assigns report, so it is non-null here.
		report.setIncludeArchiveGroups(false);

		return report;
	}

	/**
	 * This factory sets include-archive-groups to true, unlike the others. Sorts use
	 * breakdown_sequence, which is in the group by, or sums, which are valid in a grouped query.
	 */
	public Report getOrdersByCategoryReport() {

		Report report = new Report(	this, 
				"Sales Orders Report - Summary by Category",
				2, //parameterPairCount
				12,
				"select BREAKDOWN_DESC, "
				+ " cast(sum(case when QUOTE_TOTAL is null then 0 else QUOTE_TOTAL end) as float) QUOTE_TOTAL_GROSS, "
				+ "cast(sum(case when QUOTE_TOTAL is null then 0 else QUOTE_TOTAL end - case when QUOTE_TOTAL_VAT is null then 0 else QUOTE_TOTAL_VAT end) as float) QUOTE_TOTAL_NETT, "
				+ "sum(SALES_QUANTITY), sum(RETURNS_QUANTITY), "
				+ "cast(sum(case when ORDER_TOTAL is null then 0 else ORDER_TOTAL end) as float) ORDER_TOTAL_GROSS, "
				+ "cast(sum(case when ORDER_TOTAL is null then 0 else ORDER_TOTAL end - case when ORDER_TOTAL_VAT is null then 0 else ORDER_TOTAL_VAT end) as float) ORDER_TOTAL_NETT, "
				+ "cast(sum(case when PURCHASE_PRICE is null then 0 else case when TRANSACTION_LINE_TYPE_ID = 1001 then PURCHASE_PRICE else PURCHASE_PRICE end end) as float) PURCHASE_COST, "
				+ "cast(sum(case when breakdown_id = 0 then 0 else case when (ORDER_TOTAL - ORDER_TOTAL_VAT) is null then 0 else (ORDER_TOTAL - ORDER_TOTAL_VAT) end - case when PURCHASE_PRICE is null then 0 else case when TRANSACTION_LINE_TYPE_ID = 1001 then PURCHASE_PRICE else PURCHASE_PRICE end end end) as float) GROSS_PROFIT, "
				+ "cast(sum(case when TRANSACTION_DISCOUNT is null then 0 else TRANSACTION_DISCOUNT end + case when TRANSACTION_LINE_DISCOUNT is null then 0 else TRANSACTION_LINE_DISCOUNT end) as float) DISCOUNTS_GIVEN, "
				+ "cast(sum(case when INVOICE_TOTAL is null then 0 else INVOICE_TOTAL end) as float) INVOICE_TOTAL_GROSS, "
				+ "cast(sum(case when INVOICE_TOTAL is null then 0 else INVOICE_TOTAL end - case when INVOICE_TOTAL_VAT is null then 0 else INVOICE_TOTAL_VAT end) as float) INVOICE_TOTAL_NETT, "
				+ "cast(sum(SALES_ALLOCATION_GROSS+RETURNS_ALLOCATION_GROSS) as float) PAYMENT_GROSS, "
				+ "cast(sum(SALES_ALLOCATION_VAT+RETURNS_ALLOCATION_VAT) as float) PAYMENT_VAT, "
				+ "cast(sum((SALES_ALLOCATION_GROSS+RETURNS_ALLOCATION_GROSS) - (SALES_ALLOCATION_VAT+RETURNS_ALLOCATION_VAT)) as float) PAYMENT_NETT "
				
				+ "from sp_till_trans_readings(?,?,&,\u00a3,2,0) sp "
				+ "where (MAX_ORDER_TRACKING_TYPE is null or MAX_ORDER_TRACKING_TYPE <> 100160) "
				+ "group by BREAKDOWN_SEQUENCE,BREAKDOWN_DESC ",
				REPORT_ORDERS_BY_CATEGORY_COLUMN_NAMES,
				new String[][] {
						{"Category", "Highest Sales Value", "Highest Profit"},
						{"breakdown_sequence", "sum(ORDER_TOTAL) desc", "sum(ORDER_TOTAL - PURCHASE_PRICE) desc"}
				},
				new float[] {16, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6},
				new PDFWriter(PageSize.A4.rotate(), 32));


		report.setIncludeArchiveGroups(true);
		return report;
	}

	/**
	 * Built with the default PDFWriter and no date or filter markers in its query.
	 */
	public Report getPickedOrdersReport() {

		Report report = new Report(	this, 

				"Orders Ready for Packing",

				0, //parameterPairCount
				0,

				"SELECT case when t.transaction_type_domain_id < 1035 then 'R' else 'PO/' end||t.transaction_id, c.name, " +
				"a.address_line1||case when a.address_line2 is not null then ', '||a.address_line2 else '' end||case when a.address_line3 is not null then ', '||a.address_line3 else '' end, " +
				"a.county, a.post_code, reg.domain_description, a.telephone, sum(tl.quantity), sum(a1.weight), '______'  " +
				"FROM transaction_line tl, vendor_article va, article a1, transaction_hdr t,  customer c, address_clsfn ac, address a, domain_data reg " +
				"WHERE tl.transaction_id = t.transaction_id " +
				"AND tl.vendor_article_id = va.vendor_article_id " +
				"AND a1.article_id = va.article_id " +
				"AND a.address_id = ac.address_id and t.transaction_id = ac.object_id and t.object_id = c.customer_id and reg.domain_id = a.carriage_region_domain_id " +
				"and (t.total_payment_received + t.change_given) > 0 and (ac.address_type_domain_id = 1052) and (ac.address_clsfn_domain_id = 1072) and 100140 = " +
				"(select max(ot2.order_tracking_type_domain_id) from order_tracking ot2 where ot2.TRANSACTION_ID = t.transaction_id) "+
				"GROUP BY 1,2,3,4,5,6,7,t.transaction_id  " ,

				REPORT_PICKED_ORDERS_COLUMN_NAMES,
				new String[][] {
						{	"Order Ref"},
						{	"t.transaction_id"}},

						new float[] {8,  15, 28, 8, 5, 10, 10, 7, 9, 8},

						new PDFWriter()
		);


		report.setIncludeArchiveGroups(false);
		// The special value is "1" or "0" from DirectOrderUseStockAtAllSites, and "0" when pm or
		// its options are null.
		report.setSpecialValue(getSystemOptionValueBoolean("[ConfigurationOptions, Documentation, OrderAndReplen, DirectOrderUseStockAtAllSites]") ? "1" : "0" );


		return report;
	}

	/**
	 * Despatch list: an anonymous PDFWriter subclass changes how each cell is added and which row
	 * index column 0 uses, then defers to PDFWriter for the rest.
	 */
	public Report getPackedOrdersReport() {

		Report report = new Report(	this, 

				"Orders Ready for Despatch",

				0, //parameterPairCount
				0,


				"SELECT case when t.transaction_type_domain_id < 1035 then 'R' else 'PO/' end||t.transaction_id, c.name, " +
				"a.address_line1||case when a.address_line2 is not null then ', '||a.address_line2 else '' end||case when a.address_line3 is not null then ', '||a.address_line3 else '' end, " +
				"a.county, a.post_code, reg.domain_description, a.telephone, a.mobile,  '______', sum(a1.weight), '   ', ' _______________  ','  _________________  ','   ______' " +
				"FROM transaction_line tl, vendor_article va, article a1, transaction_hdr t,  customer c, address_clsfn ac, address a, domain_data reg " +
				"WHERE tl.transaction_id = t.transaction_id " +
				"AND tl.vendor_article_id = va.vendor_article_id " +
				"AND a1.article_id = va.article_id " +
				"AND a.address_id = ac.address_id and t.transaction_id = ac.object_id and t.object_id = c.customer_id and reg.domain_id = a.carriage_region_domain_id " +
				"and (t.total_payment_received + t.change_given) > 0 and (ac.address_type_domain_id = 1052) and (ac.address_clsfn_domain_id = 1072) and 100145 = " +
				"(select max(ot2.order_tracking_type_domain_id) from order_tracking ot2 where ot2.TRANSACTION_ID = t.transaction_id) "+
				"GROUP BY 1,2,3,4,5,6,7,8\t" ,
				REPORT_PACKED_ORDERS_COLUMN_NAMES,
				new String[][] {
						{	"Region, Customer"},
						{	"reg.domain_description, c.name"}
				},
				new float[] {8,  15, 28, 8, 5, 10, 10, 8, 5, 5, 1, 14, 14, 8},

				new PDFWriter(	PageSize.A4.rotate(), 18) {

					@Override
					protected void addTheCell(Table table, Cell cell, int currentColumn)throws Exception {

						// Every cell gets leading 16 and a row span of 2 before PDFWriter adds it,
						// whatever its column.
						cell.setLeading(16);
						cell.setRowspan(2);

						super.addTheCell(table, cell, currentColumn);

					}

					@Override
					protected String applyFurtherValues(SelectionTable jtable, int rowIndex, int columnIndex, String cellValue) {

						// For column 0 only, the row index passed on is one higher: row 3 is
						// passed as 4. rowIndex is a copy of the argument, so the caller's counter
						// is untouched.
						if (columnIndex == 0) {

							rowIndex ++;

						}

						return super.applyFurtherValues(jtable, rowIndex, columnIndex, cellValue);
					}				}

		);

		report.setIncludeArchiveGroups(false);
		report.setSpecialValue(getSystemOptionValueBoolean("[ConfigurationOptions, Documentation, OrderAndReplen, DirectOrderUseStockAtAllSites]") ? "1" : "0" );

		return report;
	}


    /**
     * Writes year-and-month labels into the given array in place and returns it. For the two
     * 15-month titles it fills indices length-30 to length-16, the sales months; for any other
     * title the six slots from length-7 to length-2. Labels run back one month per slot from the
     * calendar's current month: starting in February of year Y the slots read Y Feb, Y Jan, then
     * the previous year's Dec. Callers pass static arrays, so the labels stay changed for every
     * later reader.
     */
    private String[] getReplenReportMonthColumnNames(String[] staticColumnNames,String reportName) {
        PersistenceCalendar cal = new PersistenceCalendar();
        // Calendar.MONTH counts from 0 for January, which is why it can index this array directly.
        String[] monthHdrs = new String[] {"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};
        if( reportName.equals("Article Sales Report - 12 Month Purchases over Sales") ||
                reportName.equals("Replenishment Report by Article ") ) {
            // With the 44-entry headers this covers indices 14 to 28.
            for( int i = staticColumnNames.length - 30; i < staticColumnNames.length - 15; i++ ) {
                int index = cal.get(Calendar.MONTH);
                String month = monthHdrs[index];
                String year = ""+cal.get(Calendar.YEAR);
                staticColumnNames[i] = year+" "+month;
                // Stepping back a month rolls the year when passing January.
                cal.add(Calendar.MONTH,-1);
            }
            return staticColumnNames;
        }
        // For the 16 replenishment-history headers this covers 9 to 14, leaving the final empty
        // header alone.
        for( int i = staticColumnNames.length - 7; i < staticColumnNames.length - 1; i++ ) {
            int index = cal.get(Calendar.MONTH);
            String month = monthHdrs[index];
            String year = ""+cal.get(Calendar.YEAR);
            staticColumnNames[i] = year+" "+month;
            cal.add(Calendar.MONTH,-1);
        }
        return staticColumnNames;
    }

    /**
     * Fills indices length-24 to length-13 with labels running back from the current month and
     * writes the same label 12 places later, so both yearly halves show the same twelve month
     * names. With 31 headers that is indices 7 to 18 and 19 to 30; with 32 headers, 8 to 19 and 20
     * to 31.
     */
    private String[] getSupplierAveSpendReportMonthColumnNames(String[] staticColumnNames) {
        PersistenceCalendar cal = new PersistenceCalendar();
        String[] monthHdrs = new String[] {"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};
        for( int i = staticColumnNames.length - 24; i < staticColumnNames.length - 12; i++ ) {
            int index = cal.get(Calendar.MONTH);
            String month = monthHdrs[index];
            String year = ""+cal.get(Calendar.YEAR);
            staticColumnNames[i] = year+" "+month;
            staticColumnNames[i+12] = year+" "+month;
            cal.add(Calendar.MONTH,-1);
        }
        return staticColumnNames;
    }

    /**
     * True when getReport finds a report, that is when the question starts with a registered name.
     */
    public boolean isReport(String question) {
        if(getReport(question) != null) 
        	return true;
        else 
        	return false;
    }

    /**
     * Collects each report's name in list order, including the " " name of the first report the
     * constructor adds. Every element must be a Report, or the cast throws ClassCastException.
     */
    public static Vector getReportsAsStrings(ArrayList reportList) {
        Vector stringVector = new Vector();

        for( int i = 0; i < reportList.size(); i++ ) {
            stringVector.add(((Report)reportList.get(i)).getReport());
        }
        return stringVector;
    }

    /**
     * Instance shortcut over this object's reportList.
     */
    public Vector getReportsAsStrings() {
        return Reports.getReportsAsStrings(reportList);
    }

    // matches when the question starts with the report name (a trailing "..." is ignored)
    public Report getReport(String question) {
        Report theReport = null;
        for( int i = 0; i < reportList.size(); i++ ) {
            theReport = (Report)reportList.get(i);
            String finalReport = theReport.getReport();
            // A name ending in ... after trimming loses its last three characters before the
            // comparison.
            if( finalReport.trim().endsWith("...")) finalReport = finalReport.substring(0,finalReport.length()-3);
            // Case-insensitive prefix test where the first match wins: "Article Listing (A4)"
            // matches "Article Listing". The first registered name is a single space, so any
            // question starting with a space returns that report.
            if( question.toLowerCase().startsWith(finalReport.toLowerCase()) ) {
                return theReport;
            }
        }
        // Reached when no name is a prefix of the question, including when the list is empty.
        return null;
    }

    /**
     * Appends without checking for an existing report of the same name, so an earlier one keeps
     * winning lookups.
     */
    public void addReport(Report report) {
        reportList.add(report);
    }

    /**
     * Returns the live list, so callers that add or remove items change what the lookups see.
     */
    public ArrayList getReportList() {
        return reportList;
    }

    /**
     * Whole-name match ignoring case; returns the first match's period type, or -1 when none
     * matches.
     */
    public int getReportType(String question) {
        Report theReport = null;
        for( int i = 0; i < reportList.size(); i++ ) {
            theReport = (Report)reportList.get(i);
            if( theReport.getReport().equalsIgnoreCase(question) ) {
                return theReport.getParamPeriodType();
            }
        }
        return -1;
    }

    /**
     * Like getReportType, a whole-name match ignoring case, but returning the Report or null. It
     * prints the whole list and every comparison to standard output on each call.
     */
    public Report lookupReport(String reportName) {
        // find the specific report in the list
        System.out.println("Reports.lookupReport:10: "+reportName+"   in   "+reportList);
        for( int i = 0; i < reportList.size(); i++ ) {
            Report report = (Report)reportList.get(i);
            System.out.println("Reports.lookupReport:20: "+reportName+" vs "+report.getReport());
            if( report.getReport().equalsIgnoreCase(reportName)) {
                System.out.println("    selected: "+report.getReport());
                return report;
            }
        }
        return null;
    }

    // false when no persistence manager or system options are available
    private boolean getSystemOptionValueBoolean(String key) {
        // Both pm and its system option object are checked, so the no-argument constructor and
        // missing options give false instead of an exception.
        if( pm != null && pm.getSystemOption() != null ) {
            return pm.getSystemOption().getValueBoolean(key);
        }
        return false;
    }

}
