package co.obvanex.persistence;

public class Reports {

	/**
	 * 84 days is twelve weeks of history.
	 */
	public static final int REPLEN_DAYS_HISTORY_ANALYSE = 84;
	
	/**
	 * This is read once when the class is initialised, so a later change to the option is not seen
	 * until reload.
	 */
	static final boolean isShowVATSeperately = SystemOption.isAlwaysShowVATSeperatelyOnDocs();
	
	// Columns to use in docs and reports
	static final String codeToUseOnTillDocs = SystemOption.getArticleCodeToUseOnTillDocs();
	
	/**
	 * Option "S" selects the supplier code, "B" joins vendor and supplier codes with " / ", and
	 * "C" prefixes the barcode. A null or any other value falls back to the vendor article code.
	 * This is fixed once when the class loads.
	 */
	static final String columnToUseOnTillDocs = 
			(codeToUseOnTillDocs != null && codeToUseOnTillDocs.equals("S") ? "sp.supplier_vendor_article_code" : 			// supplier article code
				(codeToUseOnTillDocs != null && codeToUseOnTillDocs.equals("B") ? "sp.vendor_article_code||' / '||sp.supplier_vendor_article_code" :
					(codeToUseOnTillDocs != null && codeToUseOnTillDocs.equals("C") ? "sp.barcode||' '||sp.vendor_article_code" : "sp.vendor_article_code")));					// vendor article code

	/**
	 * Both "S" and "B" read pva.vendor_article_code. "C", null or any other value read
	 * va.vendor_article_code.
	 */
	static final String columnToUseInReports =
			(codeToUseOnTillDocs != null && codeToUseOnTillDocs.equals("S") ? "pva.vendor_article_code" : 			// supplier article code
				(codeToUseOnTillDocs != null && codeToUseOnTillDocs.equals("B") ? "pva.vendor_article_code" : "va.vendor_article_code"));						// vendor article code
	
	public static final String REPORT_BANK_RECONCILIATION = "Bank Reconciliation Report";
	
	public static final String REPORT_ARTICLE_LEAGUE_TABLE = "Article League Table";
	public static final String REPORT_TAG_LEAUGE_TABLE = "Tag League Table";
	public static final String REPORT_SUPPLIER_LEAGUE_TABLE = "Supplier League Table";
	/**
	 * The title ends with a space, and any exact match against it must include that space.
	 */
	public static final String REPORT_REPLENISHMENT = "Replenishment Report by Article ";
	public static final String REPORT_REPLEN_EST_VALUE_SUMMARY = "Replenishment Report by Supplier";
	public static final String REPORT_ARTICLE_LISTING = "Article Listing";
	public static final String REPORT_ARTICLE_STOCK_TAKE = "Form - Article Stocktake";
	public static final String REPORT_ARTICLE_SALES_FOR_SHOP_REPLEN = "Form - Shop Floor Replenishment";
	public static final String REPORT_ARTICLE_SALES = "Article Sales Report - 12 Month Purchases over Sales";
	public static final String REPORT_REPLEN_SALES_HISTORY = "Replenishment Report - Six Months Sales History";	
	public static final String REPORT_ARTICLE_SALES_BY_CATEGORY = "Article Sales Report - Summary by Category";
	public static final String REPORT_STOCK_HOLDING_BY_CATEGORY = "Stock Holding - Summary by Category";
	public static final String REPORT_CATEGORY_CUSTOMER_AVERAGE_SPEND = "Average Customer Spend Report - Summary by Category";
	public static final String REPORT_PLACE_ORDER = "Supplier Letter - Place Order";
	public static final String REPORT_PLACE_ORDER_NON_STOCK = "Supplier Letter - Place Order";
	public static final String REPORT_ORDERS_BY_CATEGORY = "Sales Orders Report - Summary by Category";
	public static final String REPORT_PLACE_ORDER_DETAILED = "Replenishment Report - Place Order Details";
	public static final String REPORT_GOODS_IN_RETURNS = "Supplier Letter - Damages on Goods-In";
	public static final String REPORT_REQUEST_STOCK_IMAGES = "Supplier Letter - Request for Stock Images";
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
	 * This lists the thirteen weekly management report titles declared above, in declaration
	 * order.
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
	
	public static final String REPORT_PACKED_ORDERS = "Orders Ready for Despatch";
	public static final String REPORT_PICKED_ORDERS = "Orders Ready for Packing";
	
	public static final String REPORT_STAFF_SALES = "Sales by Staff";

	// Account 
	public static final String REPORT_CUSTOMER_SALES_SUMMARY = "Customer Sales Summary";
	public static final String REPORT_CUSTOMER_SALES_DETAIL = "Customer Sales Detail";
	public static final String REPORT_CUSTOMER_STATEMENT = "Customer Account Statement";
	public static final String REPORT_CUSTOMER_INVOICE_UNPAID = "Customer Account Invoices - Unpaid Only";
	public static final String REPORT_CUSTOMER_INVOICE_ALL = "Customer Account Invoices - All";
	/**
	 * These titles are looked up through i18n once when the class loads, unlike the literal titles
	 * around them.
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
	 * This holds two parallel rows. The code at index i in row 0 is described by the title at
	 * index i in row 1, and both rows hold 15 entries. A new document type must be added at the
	 * same position in both rows.
	 */
	public static final String[][] DOC_CODES = new String[][] {
			{ "QN", "QP", "ON", "OP", "PI", "PIP", "SR", "TR", "SI", "SIP", "PN", "DN", "DE", "API", "MDN" },				// Doc Code
			{ REPORT_DOC_QUOTE, REPORT_DOC_QUOTE_WITH_PRICES, REPORT_DOC_ORDER, REPORT_DOC_ORDER_WITH_PRICES, REPORT_DOC_PRO_FORMA_INVOICE, 
				REPORT_DOC_PRO_FORMA_INVOICE_WITH_PRICES, REPORT_DOC_RECEIPT_WITH_PRICES, REPORT_DOC_SALES_RECEIPT, REPORT_DOC_FINAL_INVOICE, 
				REPORT_DOC_FINAL_INVOICE_WITH_PRICES, REPORT_DOC_PICKING_NOTE, REPORT_DOC_DESPATH_NOTE, REPORT_DOC_DELIVERY_NOTE, 
				REPORT_AUTO_PICKING_NOTE, REPORT_MASS_DESPATCH_NOTE } 									// Doc Code Description
	};									
	
	/**
	 * The two ? are the inclusive start and end of the payment date range. & and £ are not SQL and
	 * must be replaced in the text with a site id and a till id before the statement is prepared.
	 * A value of -1 matches every site or till.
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
	 * MARKUP is VAT-inclusive sales price over ex-VAT purchase price, so 24 over 10 gives 2.4. It
	 * is 0 whenever the purchase price is not positive. PURCHASE_VAT is the inclusive price less
	 * the exclusive one, for example 12 - 10 = 2.
	 */
	public static final String REPORT_STOCK_HOLDING_BY_CATEGORY_SQL =
	"select clsfn_desc, qty_in_stock, purchase_price, purchase_price_vat - purchase_price PURCHASE_VAT, purchase_price_vat, sales_price, (sales_price_vat - sales_price) SALES_VAT, sales_price_vat,  " +
	"case when purchase_price > 0 then (sales_price_vat / purchase_price) else 0 end MARKUP " +
	"from   sp_category_stock_holding($, ?, &) slt ";

	/**
	 * When there is no purchase cost, MARKUP is the fixed value 2 rather than a division by zero.
	 * It divides VAT-inclusive revenue by cost.
	 */
	public static final String REPORT_ARTICLE_SALES_BY_CATEGORY_SQL = 
	"select clsfn_desc, items_sold, sales_revenue_vat, sales_revenue, total_purchase_cost, gross_profit, (total_scheme_discount + total_other_discount) DISCOUNTS, " +
	"(case when total_purchase_cost is null or total_purchase_cost = 0 then 2 else sales_revenue_vat / total_purchase_cost end) MARKUP, " +
	"num_days_in_stock, sale_frequency,  gross_profit_per_day, perc_share_of_profit from   sp_category_league_table($, ?, ?, &, \u00a3) slt ";
	
	public static final String REPORT_SUPPLIER_LEAGUE_TABLE_SQL = 
	"select vendor_code, vendor_description, items_sold, sales_revenue_vat, sales_revenue, total_purchase_cost, gross_profit, (total_scheme_discount + total_other_discount) DISCOUNTS, " +
	"(case when total_purchase_cost is null or total_purchase_cost = 0 then 2 else sales_revenue_vat / total_purchase_cost end) MARKUP, " +
	"cast((case when sales_revenue is null or sales_revenue = 0 then 0 else (100 - (total_purchase_cost / sales_revenue * 100)) end) as integer) MARGIN, " +
	"num_days_in_stock, sale_frequency,  gross_profit_per_day, perc_share_of_profit from   sp_supplier_league_table($, ?, ?, &, \u00a3) slt ";

	/**
	 * MARGIN is 100 - cost / revenue * 100, so a cost of 60 on revenue of 80 gives 25. A null or
	 * zero revenue gives 0 instead of a division error. When there is no purchase cost, MARKUP is
	 * reported as a fixed 2.
	 */
	public static final String REPORT_ARTICLE_LEAGUE_TABLE_SQL = 
	"select vendor_article_code, supplier_vendor_article_code, description, items_sold, sales_revenue_vat, sales_revenue, total_purchase_cost, gross_profit, (total_scheme_discount + total_other_discount) DISCOUNTS, " +
	"(case when total_purchase_cost is null or total_purchase_cost = 0 then 2 else sales_revenue_vat / total_purchase_cost end) MARKUP, " +
	"cast((case when sales_revenue is null or sales_revenue = 0 then 0 else (100 - (total_purchase_cost / sales_revenue * 100)) end) as integer) MARGIN, " +
	"num_days_in_stock, sale_frequency,  gross_profit_per_day, perc_share_of_profit from   sp_article_league_table($, ?, ?, &, \u00a3, 0, }) slt ";

	/**
	 * This reuses the article procedure with 1 instead of 0 and regroups its rows by the first two
	 * columns. Ratios are recomputed from group sums rather than averaged from per-row ratios.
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

}
