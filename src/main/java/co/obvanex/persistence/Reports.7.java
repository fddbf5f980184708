package co.obvanex.persistence;

import co.obvanex.model.TillPanelModelInterface;
import co.obvanex.model.utils.PDFWriter;
import co.obvanex.model.utils.PDFWriterLetterHeadOrder;
import co.obvanex.ui.datanavigation.SelectionTable;

import com.lowagie.text.Cell;
import com.lowagie.text.PageSize;
import com.lowagie.text.Table;

/**
 * Builds Report definitions. Each one pairs a query with column names, sort choices (row 0 holds
 * labels, row 1 holds the matching ORDER BY text, and both rows are the same length), column
 * widths and a writer.
 */
public class Reports {

	/**
	 * Must be set before any getter runs. getPurchaseOrderReport dereferences it directly, and the
	 * others pass it to their writers.
	 */
	public PersistenceManager pm;

	/**
	 * 14 names, one per select column and per width in getPackedOrdersReport. The blank-line
	 * literals give columns for handwriting, and "Num Packages" is one of them. The empty name
	 * sits over the one-unit spacer column.
	 */
	public static final String[] REPORT_PACKED_ORDERS_COLUMN_NAMES = {"Order Ref", "Customer", "Address", "County", "Post Code", "Region", "Telephone", "Mobile", "Num Packages", "  Weight (kg)", "", "Print Name", "Signature", "  Time"};
	/**
	 * 10 names in the order of the getPickedOrdersReport select; keep the count equal to its 10
	 * widths.
	 */
	public static final String[] REPORT_PICKED_ORDERS_COLUMN_NAMES = {"Order Ref", "Customer", "Address", "County", "Post Code", "Region", "Telephone", "Num Products", "  Weight(kg)", "Num Packages"};

	/**
	 * Rows are limited to vendors other than 1 whose quantity, with numDaysForPlaceOrder as ^0 and
	 * a null required quantity counting as 0, is above zero.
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
		// numDaysForPlaceOrder is passed on as given; no check is made here.
		report.setSpecialValue(numDaysForPlaceOrder);
		return report;
	}

	/**
	 * Non-stock variant: the vendor and address columns come straight from sp_non_stock_order. Its
	 * order quantity is not adjusted by a day count.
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

	public Report getPurchaseOrderReport(int transactionType) {

		// 2230 and 2240 are stock transfer types. For them the writer gets a linePaddingOrder of
		// -1 instead of 0.
		boolean isStockTransfer = false;

		// 2230 = stock transfer, 2240 = stock transfer request
		if (transactionType == 2230 || transactionType == 2240) {

			isStockTransfer = true;

		}

		PDFWriterLetterHeadOrder reportWriter;


		// When prices are hidden, the address-line list adds 15 and 17, which in the zero-based
		// select below are your_price and quntity_price. The width array then has 7 entries
		// instead of 9. Both choices hang on this one flag and must change together.
		boolean hidePriceDetail = this.pm.getSystemOption().getValueBoolean("[ConfigurationOptions, Documentation, HidePriceDetailOnPO]");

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


		// Picks the only sort choice offered: bin location code, or suppliers code led by an
		// empty-string column.
		boolean createBinLocationsForPurchaseOrders = true;
		if (this.pm.getDomain().isSortBinLocationOnPODocuments() == false) {

			createBinLocationsForPurchaseOrders = false;

		}

		// Wrapping is switched on only when the option is true; otherwise the writer's own setting
		// stands.
		if (getSystemOptionValueBoolean("[ConfigurationOptions, Documentation, PurchaseOrderWrap]") == true) {

			reportWriter.setAllowWrapping(true);

		}

		// Every branch below assigns report, so it is never null at setIncludeArchiveGroups.
		Report report = null;
		
		if (transactionType == 2230) {

		// The GROUP BY lists every select position except 14 (the constant 0), 17 and 18 (the
		// sums). Adding or moving a select column shifts these numbers and the 19 for
		// va.bin_loc_code. The replace matches the quoted literal 'PO/' only, so the prefix is
		// swapped without touching other text.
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
		
			if (transactionType == 2240) {

				// Same query as the stock transfer branch, but the 'PO/' literal is replaced by
				// the stock transfer request prefix instead.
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
				
		// Any transaction type other than 2230 or 2240 lands here and keeps the plain 'PO/'
		// reference prefix.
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

		report.setIncludeArchiveGroups(false);

		return report;
	}

	/**
	 * 15 select columns match the 15 widths. Each null total counts as 0 through CASE, and
	 * GROSS_PROFIT is 0 for breakdown_id 0. Rows with a null MAX_ORDER_TRACKING_TYPE are kept and
	 * only 100160 is excluded. Grouping on BREAKDOWN_SEQUENCE lets the "Category" sort use it.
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


		// The only report here that includes archive groups.
		report.setIncludeArchiveGroups(true);
		return report;
	}

	/**
	 * Lists orders whose highest tracking type is 100140 and whose payment received plus change
	 * given is above zero. Types below 1035 get an 'R' reference, all others 'PO/'. Address lines
	 * 2 and 3 are appended with ", " only when not null.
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
		// The option becomes the special value "1" when true and "0" otherwise.
		report.setSpecialValue(getSystemOptionValueBoolean("[ConfigurationOptions, Documentation, OrderAndReplen, DirectOrderUseStockAtAllSites]") ? "1" : "0" );


		return report;
	}

	/**
	 * Same filter as the picked report but on tracking type 100145, with mobile added. The
	 * grouping is on positions 1 to 8, so each output row comes from the reference text rather
	 * than from t.transaction_id.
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

						// Leading and a two-row span are set before the cell is handed to the base
						// writer, so every cell of this report is added with them already in
						// place.
						cell.setLeading(16);
						cell.setRowspan(2);

						super.addTheCell(table, cell, currentColumn);

					}

					@Override
					protected String applyFurtherValues(SelectionTable jtable, int rowIndex, int columnIndex, String cellValue) {

						if (columnIndex == 0) {

							// Only column 0 gets a row index one past the real row before it
							// reaches the base writer; every other column gets the real index.
							rowIndex ++;

						}

						return super.applyFurtherValues(jtable, rowIndex, columnIndex, cellValue);
					}				}

		);

		report.setIncludeArchiveGroups(false);
		// Same "1" or "0" special value as the picked orders report, from the same option.
		report.setSpecialValue(getSystemOptionValueBoolean("[ConfigurationOptions, Documentation, OrderAndReplen, DirectOrderUseStockAtAllSites]") ? "1" : "0" );

		return report;
	}

}
