package co.obvanex.persistence;

/**
 * SQL templates for reports. Besides JDBC ? parameters, the text carries marker characters ($, &,
 * £, #, @, \, ^0) that are not parameters. Where a marker repeats, as in (& = -1 or ... = &),
 * every occurrence needs the same value for the filter to mean anything.
 */
public class Reports {

    /**
     * Evaluated once, when the class initialises, so later changes to codeToUseOnTillDocs never
     * reach this value or REPORT_REPLEN_SALES_HISTORY_SQL, which embeds it. "S" and "B" both
     * select the preferred article's code. Any other value, null included, selects the article's
     * own code. It must stay declared above that constant, because Java rejects the forward
     * reference.
     */
    static final String columnToUseInReports =
            (codeToUseOnTillDocs != null && codeToUseOnTillDocs.equals("S"))
                    ? "pva.vendor_article_code" : (codeToUseOnTillDocs != null && codeToUseOnTillDocs.equals("B")) ? "pva.vendor_article_code" : "va.vendor_article_code";

    /**
     * The history window is fixed at 84 days before now. Only rows the procedure marks replenish =
     * 1 are kept.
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
     * The casts to float stop integer division: 3 items at reorder level out of 4 gives 0.75, and
     * C1A gives 75, where integers would give 0. Vendor 1 is excluded. The vendor columns selected
     * without aggregation must stay in the GROUP BY.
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
     * Rows come only from ids in temp_record_list for group $. Each is shown with its preferred
     * article's vendor, group and code alongside its own code and price.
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
     * Grouping on trl.seq and va.vendor_article_id, which are not selected, keeps one row per
     * listed article even when two share every shown column. The '______' columns are blank fields
     * on the printed sheet.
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
     * The inner join to transaction_line drops listed articles with no sales between the two ?
     * dates, both ends included. Only type 1030 rows pass both type tests. -1 in & or £ means all
     * sites or all tills. Transactions tracked as 100160 are excluded.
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
     * Same procedure as the replenishment report, but the window comes from the two ? dates and no
     * replenish filter applies.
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
     * $ appears twice, so the same value feeds the procedure and the group_id filter. The WHERE
     * tests on va reject the null rows the left joins would produce, so only articles in the temp
     * list survive. 365/2 is 182 under integer division. SALE_FREQUENCY*365/12 turns a daily rate
     * into a monthly one: 0.1 a day gives about 3.04 a month. Null stock becomes 0 and negative
     * days become 0.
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
     * The address joins bind only to vendor v, not to the procedure, and are outer, so a vendor
     * with no address of type 1050 and classification 1070 still appears with null address fields.
     * A row is kept only when ^0 plus the required quantity, null counted as 0, is above zero.
     * Vendor 1 is excluded.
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
     * The Java literal \\ puts a single backslash marker into the SQL. The 17 columns line up
     * position for position with REPORT_PLACE_ORDER_SQL, with 0 in the gross-profit slot. Here,
     * though, column 16 is a unit price, not a line total.
     */
    public static final String REPORT_PLACE_ORDER_NON_STOCK_SQL =
            "select sp.vendor_description, sp.address_line1, sp.address_line2, sp.address_line3, sp.county, sp.post_code, sp.account_ref, " +
                    "sp.vendor_article_code, sp.group_code, sp.supplier_vendor_article_code, sp.reorder_code, sp.short_description, 0, " +
                    "sp.min_qty_per_pack,        sp.order_quantity, sp.supplier_price your_price,'        ' QUANTITY1 " +
                    "  from sp_non_stock_order(?,?,&,£,#,\\) sp ";


    /**
     * GROUP BY is positional. It skips column 14, the constant 0, and columns 17 and 18, the sums.
     * Adding, removing or reordering select columns shifts these numbers. The v.vendor_id <> 1
     * test sits in the ON clause, so lines for vendor 1 still appear, with null vendor and
     * address, rather than being dropped.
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
     * Each nullable amount is turned into 0 before summing, so null rows add nothing instead of
     * nulling the total. GROSS_PROFIT example: order 120, VAT 20, purchase 70 gives 30. Rows with
     * breakdown_id 0 add 0. The IS NULL test keeps untracked rows that a bare <> 100160 would
     * drop. Grouping on BREAKDOWN_SEQUENCE keeps two breakdowns with the same description as
     * separate rows.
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
     * Uses the same 84-day window as the replenishment report. Only rows whose ^0 quantity is
     * above zero are kept.
     */
    public static final String REPORT_PLACE_ORDER_DETAILED_SQL =
            "select v.vendor_description, your_group_code, your_code, your_reorder_code, our_code, our_description, quantity, min_qty_per_pack, " +
                    "sale_frequency*365/12 RECENT_FREQ, your_price, ^0, ^0 * your_price  from   sp_replen_est_reorder($, CURRENT_TIMESTAMP - 84, CURRENT_TIMESTAMP, " +
                    " &, £, 0) sp, vendor v where sp.vendor_id = v.vendor_id and v.vendor_id <> 1 and total_active_items = 1 and ^0 > 0 ";


    /**
     * $ is passed first, then the two ? dates, in that order.
     */
    public static final String REPORT_GOODS_IN_RETURNS_SQL =
            "select vendor_description, address_line1, address_line2, address_line3, county, post_code, account_ref, our_code, " +
                    "your_group_code, your_code, your_reorder_code, our_description, quantity QUANTITY_REJECTED, '   _______' " +
                    "from  sp_supplier_returns($, ?, ?) ";


    /**
     * Only articles whose full_text_blob_storage_id is 0 are listed. The address outer joins bind
     * to vendor v alone, so a missing address leaves nulls rather than dropping the vendor.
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
     * Counting distinct transactions matters because one transaction has many lines. Three sales
     * totalling 90 give AVERAGE_CUST_SPEND 30. Matching trl.id to top.till_operator_id in WHERE
     * drops transactions with no operator, despite the outer join. BETWEEN includes both ends.
     * Tracking types 100135 and 100160 are excluded.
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
     * DISCOUNTS is list value over exchange rate minus what was received: 50 + 5 + 0 at rate 1,
     * with 45 received, gives 10. The site filter on ti.site_id drops transactions with no till
     * whenever & is not -1. Only transactions with a positive total payment are counted. $ feeds
     * both sp_transaction_customer and the group_id filter.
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
}
