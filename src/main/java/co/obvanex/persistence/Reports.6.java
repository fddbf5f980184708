package co.obvanex.persistence;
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

import java.util.ArrayList;

/**
 * Predefined management reports.
 */
public class Reports {

	/**
	 * This is read once, when the class is initialised, and shared by every Reports instance. It
	 * may be null; the picking-note width logic below checks for that before comparing.
	 */
	static final String codeToUseOnTillDocs = SystemOption.getArticleCodeToUseOnTillDocs();

	// translatable strings
	  public static final String REPORT_CUSTOMER_INVOICE_PRICE_VAT_UNPAID = i18n.getInst().getString("Reports.0");

	  /**
	   * Resolved once when the class loads, then used as the name of the VAT detail report.
	   */
	  public static final String REPORT_CUSTOMER_INVOICE_VAT_DETAIL_ALL = i18n.getInst().getString("Reports.1");

	public static final String[] REPORT_ARTICLE_LISTING_COLUMN_NAMES = {
		"Supplier",
		"Suppliers Group",
		"Suppliers Code",
		"Our Code",
		"Retail Price (\u00A3)",
		" ",
		"Article Description"
	};

	/**
	 * The three '______' columns in the stock take select fill Shop, Store Room and Window. They
	 * give blank lines for counts, and " " is a narrow spacer before them.
	 */
	public static final String[] REPORT_ARTICLE_STOCK_TAKE_COLUMN_NAMES = {
		"Supplier",
		"Suppliers Group",
		"Suppliers Article Code",
		"Our Article Code",
		"Article Description",
		"Retail Price",
		"In Stock",
		" ",
		"Shop",
		"Store Room",
		"Window"
	};

	/**
	 * "Verify" is filled by '______' and "Sales" by the summed quantity in the shop-floor select.
	 * Order must stay as in that query.
	 */
	public static final String[] REPORT_ARTICLE_SALES_FOR_SHOP_REPLEN_COLUMN_NAMES = {
			"Supplier",
			"Suppliers Group",
			"Suppliers Article Code",
			"Our Article Code",
			"Article Description",
			"Retail Price",
			"In Stock",
			" ",
			"Verify",
			"Sales"
		};

	public static final String[] REPORT_REPLEN_SALES_HISTORY_COLUMN_NAMES = {
		"Supplier",
		"Brand",
		"Article Code",
		"Article Description",
		"In Stock",
		"Min Pack Size",
		"Recent Monthly Sale Freq.",
		"Days Until Min Level",
		"Sales Total",
		"m1",
		"m2",
		"m3",
		"m4",
		"m5",
		"m6",
		""
	};

	public static final String[] REPORT_PLACE_ORDER_DETAILED_COLUMN_NAMES = {
		"Supplier",
		"Your Group",
		"Your Code",
		"Your Re-order Code",
		"Our Code",
		"Article Description",
		"In Stock",
		"Min. Pack Size",
		"Recent Monthly Sale Frequency",
		"Trade Price",
		"Recommended Order Qty",
		"Qty Price"
	};

	public static final String[] REPORT_GOODS_IN_RETURNS_COLUMN_NAMES = {
		"Supplier",
		"Address Line 1",
		"Address Line 2",
		"Address Line 3",
		"County",
		"Post Code",
		"Account Ref.",
		"Our Code",
		"Your Group",
		"Your Code",
		"Your Re-order Code",
		"Article Description",
		"Quantity",
		"Replacement Required"
	};

	public static final String[] REPORT_REQUEST_STOCK_IMAGES_COLUMN_NAMES = {
		"Supplier",
		"Address Line 1",
		"Address Line 2",
		"Address Line 3",
		"County",
		"Post Code",
		"Account Ref.",
		"Our Code",
		"Your Group",
		"Your Code",
		"Your Re-order Code",
		"Article Description"
	};

	public static final String[] REPORT_CUSTOMERS_AWAITING_PRODUCTS_COLUMN_NAMES = {
		"Order Ref",
		"Customer",
		"Address",
		"County",
		"Post Code",
		"Region",
		"Telephone",
		"Product Code",
		"Description",
		"Stock Qty"
	};

	public static final String[] REPORT_CUSTOMERS_PRODUCTS_COLUMN_NAMES = {
		"Order Ref",
		"Date",
		"Customer",
		"Address",
		"County",
		"Post Code",
		"Region",
		"Telephone",
		"Product Code",
		"Description",
		"Stock Qty",
		"  Order Status"
	};

	public static final String[] REPORT_TRANS_AUTO_PICKING_DOC_COLUM_NAMES = {
			"Bin Location",
			"Code",
			"Description",
			"Quantity",
			"  ",
			"Num of Item Picked"
	};

	public static final String[] REPORT_TRANS_MASS_DESPATCH_COLUM_NAMES = {
			"Receipt Number",
			"Code",
			"Description",
			"Quamtity",
			"Despatched Date"
		};

	/**
	 * Assigned once in the constructor, before any report is added.
	 */
	public PersistenceManager pm;

    /**
     * Builds every predefined report in a fixed order through addReport. pm is assigned before the
     * first Report is handed this.
     */
    public Reports(PersistenceManager pm, WebSite website) {
        // Logging runs only when this is set to true in code. website serves only that logging and
        // may be null.
        boolean debug = false;
        if(debug && website != null) {
          website.writeToLog("reporttest Reports 10");
        }

	    this.pm = pm;

	    // hidden, empty first report
	    addReport(new Report(this,	" ", 								0, 0, "", new String[]{}, new String[][] {new String[]{}, new String[]{}}));

	    if(debug && website != null) {
          website.writeToLog("reporttest Reports 20: pm: " + pm);
        }

	    // Stays 0, so the receipt widths below are plain 90 and 80.
	    int tableWidthOffet = 0;

	    if(debug && website != null) {
          website.writeToLog("reporttest Reports 30");
        }

	    // Throughout, the first sort row holds labels and the second holds ORDER BY text, paired
	    // by index. A bare number such as "7" is a select-list position. These widths total 100,
	    // one per column, and the ' ' column gets width 1 as a spacer.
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
	    reportArticleListing.setIncludeArchiveGroups(false);
	    addReport(reportArticleListing);

	    if(debug && website != null) {
          website.writeToLog("reporttest Reports 40");
        }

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

	    // Numeric sort entries "5", "7", "8" and "9" are select-list positions in
	    // REPORT_REPLEN_SALES_HISTORY_SQL, so changing that query's column order changes these
	    // sorts.
	    addReport(new Report(this, 	"Replenishment Report - Six Months Sales History", 					0, 12,
	    											REPORT_REPLEN_SALES_HISTORY_SQL,
	    				getReplenReportMonthColumnNames(REPORT_REPLEN_SALES_HISTORY_COLUMN_NAMES, "Replenishment Report - Six Months Sales History"),
	    				new String[][]{new String[]{"Natural Order", "Supplier, Our Code", "Supplier, Supplier Code", "Our Code", "Supplier Code", "Article Description", "In Stock", "Recent Monthly Sales Frequency", "Days Until Min Level", "Most Sales for the Period"},
	    				new String[]{"trl.seq", "v.vendor_description, va.vendor_article_code", "v.vendor_description, pva.vendor_article_code", "va.vendor_article_code", "pva.vendor_article_code", "va.short_description", "5", "7", "8", "9"}},
	    				new float[]{6,6,6,38,4,3,5,4,4,4,4,4,4,4,4,0},
	    				new PDFWriter(PageSize.A4.rotate(), 23, 2.3f)));

	    // trl.seq and va.vendor_article_id are grouped on but not selected. That keeps the
	    // "Natural Order" sort on trl.seq legal in a grouped query. It also keeps two articles
	    // with identical codes and text on separate rows.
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


	    // As in the shop-floor form, trl.seq sits in the group by so the "Natural Order" sort can
	    // use it. The stock figure is a scalar subquery per article, so grouping does not multiply
	    // it.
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

	    // Each payment row joins at most one bucket per header type and till rule, so the other
	    // buckets come back null. The case expressions turn those nulls into 0 before adding.
	    // Example: cash 10 with no correction row gives CORRECTED_CASH_AND_CHEQUES 10, not null.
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
	    // The bank reconciliation query never references temp_record_list or $, so no selected
	    // record group is needed.
	    reportBankRec.setTempRecordsGroupRequired(false);
	    addReport(reportBankRec);

	    // MARKUP is sales revenue with VAT over purchase cost. When the cost is null or 0 the
	    // division is skipped and 2 is returned instead. Example: 150 over 100 gives 1.5.
	    addReport(new Report(this, 	"Article Sales Report - Summary by Category",		2, 12,
				"select clsfn_desc, items_sold, sales_revenue_vat, sales_revenue, total_purchase_cost, gross_profit, (total_scheme_discount + total_other_discount) DISCOUNTS, (case when total_purchase_cost is null or total_purchase_cost = 0 then 2 else sales_revenue_vat / total_purchase_cost end) MARKUP, num_days_in_stock, sale_frequency,  gross_profit_per_day, perc_share_of_profit " +
				"from   sp_category_league_table($, ?, ?, &, \u00A3) slt ",
				REPORT_ARTICLE_SALES_BY_CATEGORY_COLUMN_NAMES,
				new String[][]{new String[]{"Natural Order", "Most Profit for the Period", "Fastest Moving Items", "Most Items Sold", "Most Profitable per Day", "Most Revenue for the Period"},
				new String[]{"seq", "gross_profit desc", "sale_frequency desc,items_sold desc", "items_sold desc,sale_frequency desc", "gross_profit_per_day desc", "sales_revenue_vat desc"}},
				new float[]{23,7,7,7,7,7,7,7,7,7,7,7},
				new PDFWriterLeagueTable(PageSize.A4, 39)));

	    // The markup sort option repeats the select's case expression rather than naming MARKUP,
	    // so the two must be edited together. A purchase price of 0 or less gives markup 0.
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


// "[" is substituted inside "in ( )", so it must become a list of transaction ids. Grouping by 1,
// 2, 3 and 5 leaves out column 4, the summed quantity. The result is one row per bin, code and
// description across all listed transactions.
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

addReport(new Report(this, 	"Mass Despatch Note",										0, 20,
					REPORT_TRANSACTION_MASS_DESPATCH_SQL,
				    REPORT_TRANS_MASS_DESPATCH_COLUM_NAMES,
				    new String[][]{new String[]{"Receipt Number" }, new String[]{"transaction_id"}},
				    new float[]{7,7,50,5,25},
				    new PDFWriter(PageSize.A4, 39)));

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

	   // The totals query must list the same columns, in the same order, as the main select. Only
	   // the first is replaced, by the literal 'Totals', so each total lands under its column. It
	   // calls sp_article_trans_per_month with -1 as its first argument.
	   reportCatAveCustSpend.setTotalSQL("SELECT 'Totals', year1_num_trans, year1_trans_amount, year1_ave_spend, year2_num_trans, year2_trans_amount, year2_ave_spend, " +
				"month1_ave_spend,month2_ave_spend,month3_ave_spend,month4_ave_spend,month5_ave_spend,month6_ave_spend," +
				"month7_ave_spend,month8_ave_spend,month9_ave_spend,month10_ave_spend,month11_ave_spend,month12_ave_spend," +
				"month13_ave_spend,month14_ave_spend,month15_ave_spend,month16_ave_spend,month17_ave_spend,month18_ave_spend," +
				"month19_ave_spend,month20_ave_spend,month21_ave_spend,month22_ave_spend,month23_ave_spend,month24_ave_spend " +
				"FROM sp_article_trans_per_month(-1, &, \u00A3, 2, 24, $) sp ");
	    addReport(reportCatAveCustSpend);

	    // MARGIN is 100 - cost / revenue * 100, cast to integer, and 0 when revenue is null or 0.
	    // Example: cost 60 on revenue 80 gives 25. The sixth argument to sp_article_league_table
	    // is 0 here and 1 in the tag league table.
	    addReport(new Report(this, 	"Article League Table",										2, 12,
				"select vendor_article_code, supplier_vendor_article_code, description, items_sold, sales_revenue_vat, sales_revenue, total_purchase_cost, gross_profit, (total_scheme_discount + total_other_discount) DISCOUNTS, (case when total_purchase_cost is null or total_purchase_cost = 0 then 2 else sales_revenue_vat / total_purchase_cost end) MARKUP, cast((case when sales_revenue is null or sales_revenue = 0 then 0 else (100 - (total_purchase_cost / sales_revenue * 100)) end) as integer) MARGIN, num_days_in_stock, sale_frequency,  gross_profit_per_day, perc_share_of_profit " +
				"from   sp_article_league_table($, ?, ?, &, \u00A3, 0, }) slt ",
				REPORT_ARTICLE_LEAGUE_TABLE_COLUMN_NAMES,
				new String[][]{new String[]{"Most Profit for the Period", "Fastest Moving", "Most Items Sold", "Most Profitable per Day", "Most Revenue for the Period"},
				new String[]{"gross_profit desc", "sale_frequency desc,items_sold desc", "items_sold desc,sale_frequency desc", "gross_profit_per_day desc", "sales_revenue_vat desc"}},
				new float[]{8,8,25,4,6,6,6,6,6,6,4,4,6,6,6},
				new PDFWriterLeagueTable(PageSize.A4.rotate(), 25)));


	    // This is grouped by tag set and description, so ratios are rebuilt from sums, not taken
	    // per article. The float casts prevent integer division. Example: 30 items over an average
	    // of 10 days in stock gives SALEFREQUENCY 3.00. Numeric sort keys are select positions: 12
	    // is SALEFREQUENCY and 13 is GROSSPROFITPERDAY.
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
	    			new String[]{"sum(gross_profit) desc", "12 desc", "sum(items_sold) desc", "sum(items_sold) desc,12 desc", "13 desc", "sum(sales_revenue_vat) desc"}},
	    			new float[]{22,22,7,12,12,12,12,12,8,8,8,8,8,8},
	    			new PDFWriterLeagueTable(PageSize.A4.rotate(), 25));
	    replenReportTag.setSuppressTotals(true);

	    addReport(replenReportTag);

	    addReport(new Report(this, 	"Supplier League Table",										2, 12,
	    			"select vendor_code, vendor_description, items_sold, sales_revenue_vat, sales_revenue, total_purchase_cost, gross_profit, (total_scheme_discount + total_other_discount) DISCOUNTS, (case when total_purchase_cost is null or total_purchase_cost = 0 then 2 else sales_revenue_vat / total_purchase_cost end) MARKUP, cast((case when sales_revenue is null or sales_revenue = 0 then 0 else (100 - (total_purchase_cost / sales_revenue * 100)) end) as integer) MARGIN, num_days_in_stock, sale_frequency,  gross_profit_per_day, perc_share_of_profit " +
	    			"from   sp_supplier_league_table($, ?, ?, &, \u00A3) slt ",
	    			REPORT_SUPPLIER_LEAGUE_TABLE_COLUMN_NAMES,
	    			new String[][]{new String[]{"Most Profit for the Period", "Fastest Moving Items", "Most Items Sold", "Most Profitable per Day", "Most Revenue for the Period", "Supplier Name"},
	    			new String[]{"gross_profit desc", "sale_frequency desc,items_sold desc", "items_sold desc,sale_frequency desc", "gross_profit_per_day desc", "sales_revenue_vat desc", "vendor_description"}},
	    			new float[]{7,15,5,7,7,7,7,7,7,5,5,7,7,7},
	    			new PDFWriterLeagueTable(PageSize.A4, 39)));

	    // Both sums are cast to float before dividing, so small counts do not truncate to 0.
	    // Example: 5 lines at reorder level now out of 20 active lines gives C1A = 5 / 20 * 100 =
	    // 25. The first sort option repeats these expressions and must be kept in step with the
	    // select list.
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

	    // This query has no ? markers. Its window is always CURRENT_TIMESTAMP - 84 up to now, and
	    // only rows with replenish = 1 are listed.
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

	    // Whatever replaces ^0 is shown as the recommended quantity, multiplied by your_price for
	    // the line value, and must be above 0 for a row to appear. RECENT_FREQ scales
	    // sale_frequency by 365/12 to match the monthly column title: 0.5 a day gives about 15.2.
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

	    // The argument is the same 84 that the detailed order report above subtracts from
	    // CURRENT_TIMESTAMP, so both reports cover the same window.
	    Report placeOrderReport = getPlaceOrderReport("84");
	    placeOrderReport.setIncludeArchiveGroups(false);
	    addReport(placeOrderReport);


	    // Lines are joined to headers, so a transaction appears once per line. count(distinct) is
	    // needed for both NUM_TRANSACTIONS and the average. Example: 300 gross over 4 transactions
	    // with 9 lines gives 75, not 33.33.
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

	    // DISCOUNTS takes sale, wrapping and message prices, converts them by the exchange rate,
	    // then subtracts what was received in the default currency. Example: 20 + 2 + 1 at rate 1
	    // with 18 received gives 5. This report passes no PDF writer.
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

	    // Grouping includes th.transaction_id, so each row is one transaction per customer and
	    // address. Sort positions 5 and 7 are the transaction date and gross amount in this
	    // select.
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


	    // The first half reads line-level discounts through transaction_line_discount for scheme
	    // type 1080. The second reads header discounts through th.discount_scheme_id for type
	    // 1081. UNION removes rows identical across both halves, and discount totals have their
	    // sign flipped by -1.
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

	    // Only the line-level discount path is used here, so schemes recorded on the header alone
	    // do not appear. Sort positions 7 and 8 are the transaction amount and the discount.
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


	    // Unlike the other league tables, a null or zero purchase cost gives a null MARKUP rather
	    // than 2. Sorting or totalling on that column sees nulls.
	    addReport(new Report(this, 	"Suppliers League Table",										2, 12,
				"select vendor_code, vendor_description, items_sold, sales_revenue_vat, sales_revenue, total_purchase_cost, gross_profit, (total_scheme_discount + total_other_discount) DISCOUNTS, (case when total_purchase_cost is null or total_purchase_cost = 0 then null else sales_revenue_vat / total_purchase_cost end) MARKUP, cast((case when sales_revenue is null or sales_revenue = 0 then 0 else (100 - (total_purchase_cost / sales_revenue * 100)) end) as integer) MARGIN, num_days_in_stock, sale_frequency,  gross_profit_per_day, perc_share_of_profit " +
				"from   sp_sup_supplier_league_table($, ?, ?, &, \u00A3) slt ",
				REPORT_VENDOR_SUPPLIER_LEAGUE_TABLE_COLUMN_NAMES,
				new String[][]{new String[]{"Most Profit for the Period", "Fastest Moving Items", "Most Items Sold", "Most Profitable per Day", "Most Revenue for the Period", "Supplier Name"},
				new String[]{"gross_profit desc", "sale_frequency desc,items_sold desc", "items_sold desc,sale_frequency desc", "gross_profit_per_day desc", "sales_revenue_vat desc", "vendor_description"}},
				new float[]{7,15,5,7,7,7,7,7,7,5,5,7,7,7},
				new PDFWriterLeagueTable(PageSize.A4, 39)));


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


	    // Sort options use the stored procedure's column names, so renaming its outputs breaks
	    // these.
	    addReport(new Report(this, 	"Customers Awaiting Products",								2, 12,
				" SELECT sp.receipt_id, sp.customer_name, sp.address, sp.county, sp.post_code, sp.region, sp.telephone, sp.vendor_article_code, sp.short_description, sp.quantity" +
				"  FROM sp_customers_awaiting_products($,?,?,&,\u00A3) sp " ,
				REPORT_CUSTOMERS_AWAITING_PRODUCTS_COLUMN_NAMES,
				new String[][]{new String[]{"Product Code, Customer", "Customer, Product Code", "Product Code, Receipt", "Receipt, Product Code"},
				new String[]{"sp.vendor_article_code, sp.customer_name", "sp.customer_name, sp.vendor_article_code", "sp.vendor_article_code, sp.receipt_id", "sp.receipt_id, sp.vendor_article_code"}},
				new PDFWriter(PageSize.A4.rotate(), 32)));

	    // References are prefixed 'R' below type 1035 and 'PO/' otherwise. The { marker filters on
	    // line status, with -1 meaning any. Grouping by 1 to 10 and 12 leaves out 11, the summed
	    // quantity.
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

		    // This writer is built before the report so wrapping is switched on. It is the only
		    // one of the plain PDFWriter reports here to do so.
		    PDFWriter pdfWriter =  new PDFWriter(PageSize.A4.rotate(), 32);
		    pdfWriter.setAllowWrapping(true);
		    // Rows whose reason has domain type 13 are labelled IN and have every quantity and
		    // value multiplied by -1. The totals treat null accepted or rejected quantities as 0.
		    // Example: 5 accepted and 1 rejected gives 4, or -4 for type 13. QTY_ACCEPTED has no
		    // such null case and stays null.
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
      returnsLetter.setFootNoteBoxLabel("Special Instructions:");
      returnsLetter.setHeaderTitle("DAMAGES REPORT");
      returnsLetter.setHeaderTextLine("The following items were damaged on arrival. Please supply a credit note for all items, unless marked for replacement.");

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
    // A new writer is built, and only the variable is reused. The damages report keeps the writer
    // and header title it was given above.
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

    // Addresses are left-joined, so a supplier with no matching address is still listed with empty
    // address fields. Only articles with full_text_blob_storage_id = 0 are included.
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
  	// Each document below gets its own writer instance because titles, prefixes and index lists
  	// differ. Reusing one object would let later setters change earlier reports.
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
      document.setSuppressRepeatingValueForCol(8);

    addReport(new Report(this,	"Customer quotation without price detail",					0, 20,
  			REPORT_TRANSACTION_DOCUMENT_BILLING_SQL,
  			REPORT_TRANS_DOC_COLUMN_NAMES,
  			new String[][]{new String[]{"Natural"}, new String[]{"9 asc, sp.trans_line_id desc"}},
  			new float[]{28,10,52,10},
  			document
  			));

  	// quotation with price
  	Rectangle quoteWithPricePageSize = PageSize.A4;
  	// This index list matches the "without price" quotation except that 25 is left out. The widths
  	// gain a fifth column, 19 + 10 + 47 + 10 + 14 = 100.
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
    // With tableWidthOffet at 0, this passes 90, as the other documents do.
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
    // Retail receipts add 8 to the index list and never call setSuppressRepeatingValueForCol.
    // Their sort starts with position 12 before 9.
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
    	// With bin locations on, each index from 11 upwards is one higher and 32 is added. This
    	// keeps the list in step with the _BIN query and column names chosen by the matching check
    	// further down.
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

    	// Repeats the option check made for the writer above. The writer's index list and this
    	// branch's SQL and column names must both come from the same option value, so both
    	// branches need to change together.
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
    // Same option and same index shift as the invoice without price. This writer's list must stay
    // paired with the _BIN or plain SQL picked at the next check of this option.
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
      // Delivery and despatch notes suppress repeats in column 9, not 8. They sort on position 10
      // and tl.transaction_line_id, unlike the billing documents that use sp.trans_line_id.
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
  	// The option is checked twice, here for the writer's index list and again below for the SQL
  	// and column names. Both checks must read the same option.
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
    // The codes "S", "B" and "C" widen the code column by 5, 11 and 11. Any other value, or null,
    // keeps 2. The value comes from a static field read once when the class loads, so a changed
    // option takes effect only after the class is loaded again.
    if ( codeToUseOnTillDocs != null ) {
       if ( codeToUseOnTillDocs.equals("S") ) codeColWidener = 5;
       if ( codeToUseOnTillDocs.equals("B") ) codeColWidener = 11;
       if ( codeToUseOnTillDocs.equals("C") ) codeColWidener = 11;
    }

    boolean showPrevPicked = false;
    // If the option cannot be read, showPrevPicked stays false and the shorter column set is used.
    // The stack trace is printed only when a website is present.
    try {
      showPrevPicked = pm.getSystemOption().getValueBoolean("[ConfigurationOptions, Documentation, ShowPrevPickedOnPickNote]");
    } catch (Exception ee) {
    	if(website != null)
    		ee.printStackTrace();
    }
  	Rectangle pickingNotePageSize = PageSize.A4;
    // The index list and the width array below are both chosen by showPrevPicked and must change
    // together.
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
    // The column offset of 1 here is set only on this writer and the two VAT detail writers.
    document.setHeaderTitle("PICKING NOTE");
    document.setDocumentRefPrefix("PN/R");
    document.setAllowWrapping(true);
    document.setSuppressRepeatingValueForCol(8);
    document.setColumnOffset(1);

        // Both width sets total 100 whatever codeColWidener is, because the code column gains what
        // the description column loses. With code "S" the widener is 5: widths are 12 and 39 with
        // previous-picked columns, or 12 and 50 without. With the default 2 they are 9 and 42, or
        // 9 and 53.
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
    // Balances are summed per transaction and cast to decimal(18,2). The reference column is 'R'
    // followed by the transaction id.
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

    // The two halves differ only in the next-to-last sp_customer_list argument, 1 or 2. UNION
    // merges them and drops rows identical in both.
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
						new String[]{"1, 5, 6, 8", "1, 5, 6, 9", "1, 5, 6, 17", "1, 5, 6, 18", "5, 6, 1", "17 desc, 1, 5, 6", "18 desc, 1, 5, 6"}},
						new float[]{12,12,48,14,14},
						customerStatement
		));

  	// customer invoices - all
  	Rectangle accountInvoicesAllPageSize = PageSize.A4;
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

    // Each sort puts trans_id right after the leading key, so all lines of one invoice stay
    // together before ordering by position 9 and line id.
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
      // This writer sets a column offset of 1 and does not suppress repeats, unlike the plain
      // invoice writers. Its index list leaves out 12, 14 and 26.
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

      // The shared column-name array is copied into a list first, so the insert and replace below
      // leave REPORT_TRANS_DOC_COLUMN_NAMES untouched for the other reports.
      String[] colName = REPORT_TRANS_DOC_COLUMN_NAMES;
      ArrayList<String> al = new ArrayList<String>();
      for (int i = 0; i < REPORT_TRANS_DOC_COLUMN_NAMES.length; i++) {
          al.add(REPORT_TRANS_DOC_COLUMN_NAMES[i]);
      }
      // The order of these three list edits matters. The insert at index 13 shifts every later
      // name up by one. So remove(25) drops the entry that sat at index 24 in
      // REPORT_TRANS_DOC_COLUMN_NAMES, and "Line Price" takes its place. If the add and remove are
      // swapped, or the remove uses the old index, a different column is renamed.
      al.add(13, i18n.getInst().getString("DomainVat.0")	+ " Rate (%)");
      al.remove(25);
      al.add(25, "Line Price");
      String[] colNames = ArrayHelper.convertObjectArrayToStringArray(al.toArray());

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

   // The unpaid invoice report uses the shared column names unchanged.
   colNames = REPORT_TRANS_DOC_COLUMN_NAMES;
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
	      // Same settings as the VAT detail writer for all invoices, with the unpaid-only query.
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

	      // Same copy and index arithmetic as the VAT detail report above. Index 25 refers to the
	      // list after the insert at 13.
	      colName = REPORT_TRANS_DOC_COLUMN_NAMES;
	      al = new ArrayList<String>();
	      for (int i = 0; i < REPORT_TRANS_DOC_COLUMN_NAMES.length; i++) {
	          al.add(REPORT_TRANS_DOC_COLUMN_NAMES[i]);
	      }
	      al.add(13, i18n.getInst().getString("DomainVat.0")	+ " Rate (%)");
	      al.remove(25);
	      al.add(25, "Line Price");
	      colNames = ArrayHelper.convertObjectArrayToStringArray(al.toArray());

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
  }
