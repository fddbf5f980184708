package co.obvanex.persistence;

/**
 * Holds report SQL text and report column headers. All of them are built once, when the class is
 * initialised, in the order they are declared.
 */
public class Reports{

  /**
   * This is read once at class load, so the SQL built from it does not follow later changes to the
   * option. It must stay above the strings that read it. They use the qualified
   * Reports.isShowVATSeperately, which Java allows as a forward reference, so moving it below them
   * would silently give them false.
   */
  static final boolean isShowVATSeperately = SystemOption.isAlwaysShowVATSeperatelyOnDocs();      

	// customer invoices (transaction types 1030 and 1032), all and unpaid only
	public static final String REPORT_CUSTOMER_INVOICE_ALL_SQL = Reports.REPORT_TRANSACTION_DOCUMENT_BILLING_SQL_PART1
			+ " from SP_TRANS_DETAILS(?,?,0,$,0) sp "
			+ "where exists (select 1 from transaction_hdr th where th.transaction_id = sp.trans_id and th.transaction_type_domain_id in ("
			+ 1030 + "," + 1032 + ")) "
			+ " group by 1,2,3,4,5,6,7,8, 10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,sp.transaction_date,sp.trans_id, sp.trans_line_id, sp.customer_id ";

	/**
	 * Column 9 is the only aggregate, so GROUP BY lists every other position, 1 to 8 and 10 to 33.
	 * Adding or removing a select column shifts these ordinals. With the VAT option on, column 13
	 * reads unit_price_net and columns 27 and 28 are both line_price_net.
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
	 * Same as the ALL query except for the last SP_TRANS_DETAILS argument, 1 instead of 0. The $
	 * is not a JDBC marker, so it must be replaced in the text before the statement is prepared.
	 */
	public static final String REPORT_CUSTOMER_INVOICE_UNPAID_SQL = Reports.REPORT_TRANSACTION_DOCUMENT_BILLING_SQL_PART1
			+ " from SP_TRANS_DETAILS(?,?,0,$,1) sp "
			+ "where exists (select 1 from transaction_hdr th where th.transaction_id = sp.trans_id and th.transaction_type_domain_id in ("
			+ 1030 + "," + 1032 + ")) "
			+ " group by 1,2,3,4,5,6,7,8, 10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,sp.transaction_date,sp.trans_id, sp.trans_line_id, sp.customer_id ";

	/**
	 * Same columns and grouping as the ALL price detail query. Only the last SP_TRANS_DETAILS
	 * argument differs, 1 instead of 0, as between the two billing queries.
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
	 * The text ends at a single backslash, written \\ in Java. Only that token stands where a
	 * transaction id goes, and PART_3 is appended after it. The inner join to sp_trans_line_serial
	 * drops lines with no row there. The payment join keeps its payment_type_id filter in the ON
	 * clause, so transactions without such a payment still appear, with null tp columns that
	 * PART_1 handles.
	 */
	public static final String REPORT_TRANSACTION_DOCUMENT_DELIVERY_SQL_PART_2 = "from   transaction_hdr th     left outer join sp_transaction_customer_del tc on tc.transaction_id = th.transaction_id     left outer join customer c on c.customer_id = tc.customer_id     left outer join address a on a.address_id = tc.address_id     left outer join transaction_payment tp on tp.transaction_id = th.transaction_id and tp.payment_type_id = 5 inner join currency cur on cur.currency_id = th.currency_id inner join transaction_line tl on tl.transaction_id = th.transaction_id inner join sp_trans_line_serial tls on tls.transaction_line_id = tl.transaction_line_id inner join vendor_article va on va.vendor_article_id = tl.vendor_article_id left outer join vendor_article pva on pva.vendor_article_id = va.preferred_vendor_article_id where th.transaction_id = \\ ";
	/**
	 * Appended after the transaction id token. Anything placed here must start as valid SQL after
	 * that id.
	 */
	public static final String REPORT_TRANSACTION_DOCUMENT_DELIVERY_SQL_PART_3 = "";
	/**
	 * Appended after the id token in the BIN statement, in the same way as PART_3.
	 */
	public static final String REPORT_TRANSACTION_DOCUMENT_DELIVERY_SQL_PART_3_BIN = "";

	/**
	 * PART_2 and PART_3 are declared above, so they are set before this concatenation runs. PART_3
	 * is empty, so the statement ends at the id token.
	 */
	public static final String REPORT_TRANSACTION_DOCUMENT_DELIVERY_SQL = REPORT_TRANSACTION_DOCUMENT_DELIVERY_SQL_PART_1 + REPORT_TRANSACTION_DOCUMENT_DELIVERY_SQL_PART_2 + REPORT_TRANSACTION_DOCUMENT_DELIVERY_SQL_PART_3;
	/**
	 * Same assembly as the plain delivery statement, using the PART_1 variant that adds
	 * bin_loc_code after vendor_article_code.
	 */
	public static final String REPORT_TRANSACTION_DOCUMENT_DELIVERY_SQL_BIN = REPORT_TRANSACTION_DOCUMENT_DELIVERY_SQL_PART_1_BIN + REPORT_TRANSACTION_DOCUMENT_DELIVERY_SQL_PART_2 + REPORT_TRANSACTION_DOCUMENT_DELIVERY_SQL_PART_3_BIN;

	// order tracking
	public static final String REPORT_PACKED_ORDERS_SQL = "SELECT case when t.transaction_type_domain_id < 1035 then 'R' else 'PO/' end||t.transaction_id, c.name, a.address_line1||case when a.address_line2 is not null then ', '||a.address_line2 else '' end||case when a.address_line3 is not null then ', '||a.address_line3 else '' end, a.county, a.post_code, reg.domain_description, a.telephone, a.mobile,  '______', sum(a1.weight), '   ', ' _______________  ','  _________________  ','   ______' FROM transaction_line tl, vendor_article va, article a1, transaction_hdr t,  customer c, address_clsfn ac, address a, domain_data reg WHERE tl.transaction_id = t.transaction_id AND tl.vendor_article_id = va.vendor_article_id AND a1.article_id = va.article_id AND a.address_id = ac.address_id and t.transaction_id = ac.object_id and t.object_id = c.customer_id and reg.domain_id = a.carriage_region_domain_id and (t.total_payment_received + t.change_given) > 0 and (ac.address_type_domain_id = 1052) and (ac.address_clsfn_domain_id = 1072) and 100145 = (select max(ot2.order_tracking_type_domain_id) from order_tracking ot2 where ot2.TRANSACTION_ID = t.transaction_id) GROUP BY 1,2,3,4,5,6,7,8\t";

	/**
	 * An order is listed only when 100140 is the highest tracking type recorded for it, and only
	 * when payment received plus change is above zero. Types below 1035 get the prefix R, others
	 * PO/. Columns 8 and 9 are sums, so only positions 1 to 7 and transaction_id are grouped.
	 */
	public static final String REPORT_PICKED_ORDERS_SQL = "SELECT case when t.transaction_type_domain_id < 1035 then 'R' else 'PO/' end||t.transaction_id, c.name, a.address_line1||case when a.address_line2 is not null then ', '||a.address_line2 else '' end||case when a.address_line3 is not null then ', '||a.address_line3 else '' end, a.county, a.post_code, reg.domain_description, a.telephone, sum(tl.quantity), sum(a1.weight), '______'  FROM transaction_line tl, vendor_article va, article a1, transaction_hdr t,  customer c, address_clsfn ac, address a, domain_data reg WHERE tl.transaction_id = t.transaction_id AND tl.vendor_article_id = va.vendor_article_id AND a1.article_id = va.article_id AND a.address_id = ac.address_id and t.transaction_id = ac.object_id and t.object_id = c.customer_id and reg.domain_id = a.carriage_region_domain_id and (t.total_payment_received + t.change_given) > 0 and (ac.address_type_domain_id = 1052) and (ac.address_clsfn_domain_id = 1072) and 100140 = (select max(ot2.order_tracking_type_domain_id) from order_tracking ot2 where ot2.TRANSACTION_ID = t.transaction_id) GROUP BY 1,2,3,4,5,6,7,t.transaction_id  ";

	public static final String REPORT_AUTO_PICKED_ORDERS_SQL = "";

	/**
	 * Only the two ? are JDBC parameters. The other tokens in the argument list must be replaced
	 * in the text before the statement is prepared.
	 */
	public static final String REPORT_CUSTOMERS_AWAITING_PRODUCTS_SQL = " SELECT sp.receipt_id, sp.customer_name, sp.address, sp.county, sp.post_code, sp.region, sp.telephone, sp.vendor_article_code, sp.short_description, sp.quantity  FROM sp_customers_awaiting_products($,?,?,&,\u00a3) sp ";

	/**
	 * $ selects the temp_record_list group, so only articles listed under it appear. & and { each
	 * occur twice, and -1 turns off the site or line status filter. Every select position except
	 * 11, the quantity sum, is grouped, plus the full transaction_date.
	 */
	public static final String REPORT_CUSTOMERS_PRODUCTS_SQL = "SELECT case when t.transaction_type_domain_id < 1035 then 'R' else 'PO/' end||t.transaction_id, cast(t.transaction_date as date), \t\tc.name,  a.address_line1||case when a.address_line2 is not null then ', '||a.address_line2 else '' end||case when a.address_line3 is not null then ', '||a.address_line3 else '' end,  a.county, a.post_code, reg.domain_description,  a.telephone || case when a.mobile is null then '' else ' / '||a.mobile end, va.vendor_article_code,  va.short_description, sum(tl.quantity), /*sum(tl.purchase_price * tl.quantity) TRADE_PRICE, sum(tl.sale_price) RETAIL_PRICE, */'  '||order_status.domain_description  FROM transaction_hdr t         inner join transaction_line tl on tl.transaction_id = t.transaction_id         inner join vendor_article va on va.vendor_article_id = tl.vendor_article_id         inner join temp_record_list trl on trl.id = va.vendor_article_id and trl.group_id = $         inner join article a1 on a1.article_id = va.article_id and a1.article_type_domain_id in (1010,1016)         left outer join transaction_line_status tls on tls.transaction_line_id = tl.transaction_line_id         left outer join domain_data order_status on order_status.domain_id = tls.tran_line_status_type_domain_id         inner join till ti on ti.till_id = t.till_id         inner join customer c on c.customer_id = t.object_id         inner join address_clsfn ac on ac.object_id = t.TRANSACTION_ID         inner join address a on a.address_id = ac.address_id             left outer join domain_data reg on reg.domain_id = a.carriage_region_domain_id  WHERE (ac.address_type_domain_id = 1052)  and (ac.address_clsfn_domain_id = 1072)  and (t.transaction_date between ? and ?)  and (& = -1 or ti.site_id = &) and ({ = -1 or tls.tran_line_status_type_domain_id = {)  and t.transaction_type_domain_id <> 1031  and t.transaction_type_domain_id < 1035  GROUP BY 1,2,3,4,5,6,7,8,9,10,12,t.transaction_date,order_status.domain_description ";

	/**
	 * The 14 headers must stay in step with the report's columns. The empty entries at positions
	 * 9, 11 and 13 keep the totals aligned.
	 */
	public static final String[] REPORT_BANK_RECONCILIATION_COLUMN_NAMES = {"Date", "Cash and Cheques (" + '\u00A3' + ")", "Cards (" + '\u00A3' + ")", "Internet Card Sales (" + '\u00A3' + ")", "Cash and Cheque Corrections (" + '\u00A3' + ")", "Card Corrections (" + '\u00A3' + ")", "Internet Card Corrections (" + '\u00A3' + ")", "Total Cash and Cheques (" + '\u00A3' + ")", "", "Total Cards (" + '\u00A3' + ")", "", "Total Internet Cards (" + '\u00A3' + ")", "", "Total (" + '\u00A3' + ")"};

	/**
	 * The VAT label comes from i18n once, at class load. There are 12 headers.
	 */
	public static final String[] REPORT_ARTICLE_SALES_BY_CATEGORY_COLUMN_NAMES = {"Classification", "Num Items Sold", "Sales +" + i18n.getInst().getString("DomainVat.0") + " (" + '\u00A3' + ")", "Sales (" + '\u00A3' + ")", "Purchase Cost (" + '\u00A3' + ")", "Gross Profit (" + '\u00A3' + ")", "Discounts Given (" + '\u00A3' + ")", "Achieved Markup", "Av. Days in Stock", "Av. Sales per Day in Stock", "Av. Gross Profit per Day in Stock (" + '\u00A3' + ")", "Contrib- ution to Company Profit (%)"};

	/**
	 * 9 headers. Each VAT label is fetched separately but all are read at class load.
	 */
	public static final String[] REPORT_STOCK_HOLDING_BY_CATEGORY_COLUMN_NAMES = {"Classification", "Qty in Stock", "Purchase Value excl " +  i18n.getInst().getString("DomainVat.0") + " (" + '\u00A3' + ")","Purchase " +  i18n.getInst().getString("DomainVat.0") + " (" + '\u00A3' + ")", "Purchase Value inc. " +  i18n.getInst().getString("DomainVat.0") + " (" + '\u00A3' + ")", "Sales Value excl " +  i18n.getInst().getString("DomainVat.0") + " (" + '\u00A3' + ")","Sales " +  i18n.getInst().getString("DomainVat.0") + " (" + '\u00A3' + ")", "Sales Value inc. " +  i18n.getInst().getString("DomainVat.0") + " (" + '\u00A3' + ")", "Ave. Markup"};

	/**
	 * 31 headers: Classification, two groups of count, total and average, then two runs of m1 to
	 * m12.
	 */
	public static final String[] REPORT_CATEGORY_CUSTOMER_AVERAGE_SPEND_COLUMN_NAMES = {"Classification", "Num Trans- actions", "Total Nett Spend (" + '\u00A3' + ")", "Ave Nett Spend (" + '\u00A3' + ")", "Num Trans- actions", "Total Nett Spend (" + '\u00A3' + ")", "Ave Nett Spend (" + '\u00A3' + ")", "m1", "m2", "m3", "m4", "m5", "m6", "m7", "m8", "m9", "m10", "m11", "m12", "m1", "m2", "m3", "m4", "m5", "m6", "m7", "m8", "m9", "m10", "m11", "m12"};

	/**
	 * 14 headers, with the VAT label fixed at class load.
	 */
	public static final String[] REPORT_SUPPLIER_LEAGUE_TABLE_COLUMN_NAMES = {"Supplier Code", "Supplier Name", "Num Items Sold", "Sales + " + i18n.getInst().getString("DomainVat.0") + " (" + '\u00A3' + ")", "Sales (" + '\u00A3' + ")", "Purchase Cost (" + '\u00A3' + ")", "Gross Profit (" + '\u00A3' + ")", "Discounts Given (" + '\u00A3' + ")", "Achieved Markup", "Margin (%)", "Av. Days in Stock", "Av. Sales per Day in Stock", "Av. Gross Profit per Day in Stock (" + '\u00A3' + ")", "Contrib- ution to Company Profit (%)"};

}
