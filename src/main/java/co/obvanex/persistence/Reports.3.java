package co.obvanex.persistence;

// SQL text for the reports and the transaction document queries.
public class Reports {

    /**
     * Read once when the class loads. The document SQL strings built from it are fixed at that
     * point, so a later change to the option has no effect on them. When true, the documents
     * select the unit_price_net and line_price_net columns. It must stay above every string that
     * reads it, because a static field cannot be used by simple name before its declaration.
     */
    static final boolean isShowVATSeperately = SystemOption.isAlwaysShowVATSeperatelyOnDocs();

    /**
     * Grouping includes th.transaction_id, so this gives one row per customer transaction, not one
     * per customer. DISCOUNTS is the list price converted to the default currency minus what was
     * paid. For example, sale 10 plus wrapping 2 at exchange rate 2 gives 6, and a payment of 5
     * leaves a discount of 1. With & or £ set to -1 that filter passes every row. Otherwise
     * transactions with no till fail it, because ti is outer-joined and its columns are null. Both
     * ? are dates, and BETWEEN includes both ends.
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
     * The two branches differ only in the twelfth argument to sp_customer_list (1 or 2). UNION,
     * not UNION ALL, so a row produced identically by both appears once. Each balance column is
     * cast to decimal(18,2), and references carry an R prefix.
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
     * Line-level schemes (type 1080) take their discount from transaction_line_discount, and
     * header-level schemes (type 1081) take it from the transaction header. Stored discounts are
     * multiplied by -1 so they show as positive totals. Only the 1081 branch outer-joins the root
     * article, so those schemes still appear without one. UNION drops any row that both branches
     * produce identically.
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
     * Only schemes with transaction_line_discount rows can appear, because that join is an inner
     * join. There is no scheme-type filter, and the result has one row per scheme and sold
     * article.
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
     * MARKUP is null when the purchase cost is null or zero, which avoids division by zero. MARGIN
     * is 0 when revenue is null or zero. For example, revenue 200 and cost 150 give 100 - 75 = 25.
     * The arguments are passed to the procedure positionally as $, start date, end date, & and £.
     */
    public static final String REPORT_VENDOR_SUPPLIER_LEAGUE_TABLE_SQL =
        "select vendor_code, vendor_description, items_sold, sales_revenue_vat, sales_revenue, total_purchase_cost, "
                + "gross_profit, (total_scheme_discount + total_other_discount) DISCOUNTS, "
                + "(case when total_purchase_cost is null or total_purchase_cost = 0 then null else sales_revenue_vat / total_purchase_cost end) MARKUP, "
                + "cast((case when sales_revenue is null or sales_revenue = 0 then 0 else (100 - (total_purchase_cost / sales_revenue * 100)) end) as integer) MARGIN, "
                + "num_days_in_stock, sale_frequency, "
                + " gross_profit_per_day, perc_share_of_profit from   sp_sup_supplier_league_table($, ?, ?, &, £) slt ";


    /**
     * The year and month columns listed here must match the output columns of
     * sp_recurse_trans_per_month.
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
     * The column list must match the output columns of sp_category_cust_spend. The $ argument
     * comes last here, unlike the vendor version.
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
     * Movements whose reason type is 13 are labelled IN and have every quantity and value negated;
     * all others are labelled OUT. Null accepted or rejected quantities count as 0 in TOTAL_QTY
     * and the prices, and a missing preferred-article price counts as 0 trade price. The outer
     * joins keep movements with no operator, site or transaction line; those show an empty
     * reference. Here & filters on the movement's own site, and { filters the reason code; -1 in
     * either disables that filter.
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
     * Shared by both billing variants. The Java "\\" puts a single backslash into the SQL text at
     * this argument position.
     */
    public static final String REPORT_TRANSACTION_DOCUMENT_BILLING_SQL_PART2 =
            " from SP_TRANS_DETAILS(null,null,\\,0,0) sp ";
    /**
     * GROUP BY uses column positions 1 to 8 and 10 to 32 of PART1 and skips 9 because that column
     * is the max(fullpath2) aggregate. PART1 selects exactly 32 columns, so adding, removing or
     * moving a column there shifts every position here. Grouping also on trans_line_id and
     * customer_id keeps two identical lines of one transaction as separate rows.
     */
    public static final String REPORT_TRANSACTION_DOCUMENT_BILLING_SQL_PART3 =
               " group by 1,2,3,4,5,6,7,8,"
                    + " 10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,"
                    + "sp.transaction_date,sp.trans_id, sp.trans_line_id, sp.customer_id ";
    /**
     * Same rule as PART3, but bin_loc_code sits at position 11, so PART1_BIN has 33 columns and
     * position 9 is still the aggregate.
     */
    public static final String REPORT_TRANSACTION_DOCUMENT_BILLING_SQL_PART3_BIN =
               " group by 1,2,3,4,5,6,7,8,"
                    + " 10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,33,"
                    + "sp.transaction_date,sp.trans_id, sp.trans_line_id, sp.customer_id ";

    /**
     * Concatenated in select, from, group-by order. PART3 positions are valid only against PART1.
     */
    public static final String REPORT_TRANSACTION_DOCUMENT_BILLING_SQL =
            REPORT_TRANSACTION_DOCUMENT_BILLING_SQL_PART1
            + REPORT_TRANSACTION_DOCUMENT_BILLING_SQL_PART2
            + REPORT_TRANSACTION_DOCUMENT_BILLING_SQL_PART3;
    /**
     * PART1_BIN must pair with PART3_BIN, since the plain PART3 would leave column 33 ungrouped.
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
     * RDB$DATABASE always holds exactly one row, so joining it adds CURRENT_TIMESTAMP without
     * multiplying rows. The [ list of transaction ids must not be empty, because "in (  )" is not
     * valid SQL.
     */
    public static final String REPORT_TRANSACTION_MASS_DESPATCH_SQL =
    "select 'R'||tl.transaction_id,\n" +
    "       va.vendor_article_code,\n" +
    "       va.short_description,\n" +
    "       tl.quantity,\n" +
    "       CURRENT_TIMESTAMP\n" +
    "  from "+TransactionLine.TABLE_NAME+" tl,\n" +
    "       "+"vendor_article"+
    " va, \n" +
    "       RDB$DATABASE\n" +
    " where "+"vendor_article_id"+
    " = "+"vendor_article_code"+"\n" +
    "   and "+"transaction_id"+
    " in ( [ ) ";

}
