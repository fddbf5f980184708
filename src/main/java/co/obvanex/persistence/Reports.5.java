package co.obvanex.persistence;

import java.util.ArrayList;

/**
 * Holds the column header sets, report parameter codes and a persistence manager for reports.
 * Several headers are built in static initializers that call i18n.getInst(), so i18n must be
 * usable the first time this class is touched. If that call throws, Java raises an
 * ExceptionInInitializerError and the class stays unusable for the rest of the run.
 */
public class Reports
{

  /**
   * Each header labels the column at the same index. The VAT label is fetched once, when the class
   * loads, and the result is baked into the string, so a later change of locale does not alter
   * these arrays.
   */
  public static final String[] REPORT_ARTICLE_LEAGUE_TABLE_COLUMN_NAMES = { "Article Code", "Suppliers Code", "Description", "Num Items Sold", "Sales + " + i18n.getInst().getString("DomainVat.0") + " (£)", "Sales (£)", "Purchase Cost (£)", "Gross Profit (£)", "Discounts Given (£)", "Achieved Markup", "Margin (%)", "Days in Stock", "Av. Sales per Day in Stock", "Av. Gross Profit per Day in Stock (£)", "Contrib- ution to Company Profit (%)" };
  /**
   * Keeps the article league table's order from "Num Items Sold" on but replaces its three leading
   * columns with two, giving 14 headers against 15. Indexes from the same header therefore differ
   * by one between the two tables.
   */
  public static final String[] REPORT_TAG_LEAGUE_TABLE_COLUMN_NAMES = { "Tag Set", "Tag Description", "Num Items Sold", "Sales + " + i18n.getInst().getString("DomainVat.0") + " (£)", "Sales (£)", "Purchase Cost (£)", "Gross Profit (£)", "Discounts Given (£)", "Achieved Markup", "Margin (%)", "Days in Stock", "Av. Sales per Day in Stock", "Av. Gross Profit per Day in Stock (£)", "Contri- bution to Comp-any Profit (%)" };
  /**
   * Holds 44 headers: 14 named ones, then m1 to m15 twice. Labels repeat, so a label alone does
   * not identify a column; use the index.
   */
  public static final String[] REPORT_REPLENISHMENT_TABLE_COLUMN_NAMES = { "Supplier", "Your Group Code", "Article", "Your Barcode", "Your Code", "Your Reorder Code", "Our Code", "Last Order Price", "In Stock", "Reorder Level", "Recent Daily Sales Frequency", "Gross Profit per Day in Store (£)", "Est. Days To Reorder Level", "Min Pack Size", "m1", "m2", "m3", "m4", "m5", "m6", "m7", "m8", "m9", "m10", "m11", "m12", "m13", "m14", "m15", "m1", "m2", "m3", "m4", "m5", "m6", "m7", "m8", "m9", "m10", "m11", "m12", "m13", "m14", "m15" };
  public static final String[] REPORT_REPLEN_EST_VALUE_SUMMARY_COLUMN_NAMES = { "Supplier", "Num Active Stock Lines", "Av. Gross Profit per Day in Store (£)", "% Require Reorder Now", "Require Reorder Now", "Require Reorder in 7 days", "Require Reorder in 1 Month", "Require Reorder in 2 Months", "Require Reorder in 3 Months", "Min. Pack Size Not Set", "Trade Price Not Set", "Carriage Charged", "Carriage Paid", "Cost of Carriage", "1 Months Stock", "2 Months Stock", "3 Months Stock", "4 Months Stock", "5 Months Stock", "6 Months Stock" };
  public static final String[] REPORT_ARTICLE_LISTING_COLUMN_NAMES = { "Supplier", "Suppliers Group", "Suppliers Code", "Our Code", "Retail Price (£)", " ", "Article Description" };
  public static final String[] REPORT_ARTICLE_STOCK_TAKE_COLUMN_NAMES = { "Supplier", "Suppliers Group", "Suppliers Article Code", "Our Article Code", "Article Description", "Retail Price", "In Stock", " ", "Shop", "Store Room", "Window" };
  public static final String[] REPORT_ARTICLE_SALES_FOR_SHOP_REPLEN_COLUMN_NAMES = { "Supplier", "Suppliers Group", "Suppliers Article Code", "Our Article Code", "Article Description", "Retail Price", "In Stock", " ", "Verify", "Sales" };
  /**
   * Also holds 44 headers with m1 to m15 repeated, so these columns are told apart only by
   * position.
   */
  public static final String[] REPORT_ARTICLE_SALES_COLUMN_NAMES = { "Supplier", "Your Group Code", "Article", "Our Code", "Supplier Code", "In Stock", "Num Days in Stock", "Av. Sales per Day in Stock", "Av. Gross Profit per Day in Stock (£)", "Contrib- ution to Company Profit (%)", "Trade Price (£)", "Retail Price (£)", "Markup", "Sales For Period", "m1", "m2", "m3", "m4", "m5", "m6", "m7", "m8", "m9", "m10", "m11", "m12", "m13", "m14", "m15", "m1", "m2", "m3", "m4", "m5", "m6", "m7", "m8", "m9", "m10", "m11", "m12", "m13", "m14", "m15" };
  public static final String[] REPORT_REPLEN_SALES_HISTORY_COLUMN_NAMES = { "Supplier", "Brand", "Article Code", "Article Description", "In Stock", "Min Pack Size", "Recent Monthly Sale Freq.", "Days Until Min Level", "Sales Total", "m1", "m2", "m3", "m4", "m5", "m6", "" };
  public static final String[] REPORT_PLACE_ORDER_COLUMN_NAMES = { "Supplier", "Address Line 1", "Address Line 2", "Address Line 3", "County", "Post Code", "Account Ref.", "Our Code", "Your Group", "Your Code", "Your Re-order Code", "Article Description", "Gross Profit per Day", "Minimum Pack Size", "Quantity", "Est. Price", "Quantity1" };
  public static final String[] REPORT_PLACE_ORDER_NON_STOCK_COLUMN_NAMES = { "Supplier", "Address Line 1", "Address Line 2", "Address Line 3", "County", "Post Code", "Account Ref.", "Our Code", "Your Group", "Your Code", "Your Re-order Code", "Article Description", "Gross Profit per Day", "Minimum Pack Size", "Quantity", "Est. Price", "Quantity1" };
  public static final String[] REPORT_ORDERS_BY_CATEGORY_COLUMN_NAMES = { "Category", "Quotes + " + i18n.getInst().getString("DomainVat.0") + " (£)", "Quotes (£)", "Sales", "Returns", "Orders + " + i18n.getInst().getString("DomainVat.0") + " (£)", "Orders (£)", "Purchase Cost (£)", "Profit (£)", "Discounts Given (£)", "Invoiced + " + i18n.getInst().getString("DomainVat.0") + " (£)", "Invoiced (£)", "Payments Received + " + i18n.getInst().getString("DomainVat.0") + " (£)", i18n.getInst().getString("DomainVat.0") + " Received (£)", "Payments Received (£)" };
  public static final String[] REPORT_PLACE_ORDER_DETAILED_COLUMN_NAMES = { "Supplier", "Your Group", "Your Code", "Your Re-order Code", "Our Code", "Article Description", "In Stock", "Min. Pack Size", "Recent Monthly Sale Frequency", "Trade Price", "Recommended Order Qty", "Qty Price" };
  public static final String[] REPORT_GOODS_IN_RETURNS_COLUMN_NAMES = { "Supplier", "Address Line 1", "Address Line 2", "Address Line 3", "County", "Post Code", "Account Ref.", "Our Code", "Your Group", "Your Code", "Your Re-order Code", "Article Description", "Quantity", "Replacement Required" };
  public static final String[] REPORT_REQUEST_STOCK_IMAGES_COLUMN_NAMES = { "Supplier", "Address Line 1", "Address Line 2", "Address Line 3", "County", "Post Code", "Account Ref.", "Our Code", "Your Group", "Your Code", "Your Re-order Code", "Article Description" };
  public static final String[] REPORT_PURCHASE_ORDER_COLUMN_NAMES = { "Supplier", "Address Line 1", "Address Line 2", "Address Line 3", "County", "Post Code", "Account Ref.", "PO Number", "Our Code", "Your Group", "Your Code", "Your  Re-order Code", "Article Description", "Gross Profit per Day", "Minimum Pack Size", "Unit Price", "Quantity", "Quantity Price", "Bin Location" };
  public static final String[] REPORT_PACKED_ORDERS_COLUMN_NAMES = { "Order Ref", "Customer", "Address", "County", "Post Code", "Region", "Telephone", "Mobile", "Num Packages", "  Weight (kg)", "", "Print Name", "Signature", "  Time" };
  public static final String[] REPORT_PICKED_ORDERS_COLUMN_NAMES = { "Order Ref", "Customer", "Address", "County", "Post Code", "Region", "Telephone", "Num Products", "  Weight(kg)", "Num Packages" };
  public static final String[] REPORT_CUSTOMERS_AWAITING_PRODUCTS_COLUMN_NAMES = { "Order Ref", "Customer", "Address", "County", "Post Code", "Region", "Telephone", "Product Code", "Description", "Stock Qty" };
  public static final String[] REPORT_CUSTOMERS_PRODUCTS_COLUMN_NAMES = { "Order Ref", "Date", "Customer", "Address", "County", "Post Code", "Region", "Telephone", "Product Code", "Description", "Stock Qty", "  Order Status" };
  public static final String[] REPORT_STOCK_MOVEMENT_COLUMN_NAMES = { "Movement Date", "Reason", "Our Code", "Supplier Code", "Product Description", "Site", "Staff Member", "Receipt Ref", "Qty Accepted", "Qty Rejected", "Total Quantity", "Retail Value inc. " + i18n.getInst().getString("DomainVat.0") + " (£)", "Purchase Cost excl. " + i18n.getInst().getString("DomainVat.0") + " (£)" };
  public static final String[] REPORT_STAFF_SALES_COLUMN_NAMES = { "Site", "Operator", "Number of Transactions", "Number of Articles Sold", "Amount (inc. " + i18n.getInst().getString("DomainVat.0") + ")", "Amount (excl. " + i18n.getInst().getString("DomainVat.0") + ")", "Average Customer Spend", "Scheme Discounts Amount", "Manual Discounts Amount" };
  public static final String[] REPORT_CUSTOMER_SALES_SUMMARY_COLUMN_NAMES = { "Customer", "Email Address", "County", "Post Code", "Number of Transactions", "Number of Articles", "Amount    (inc. " + i18n.getInst().getString("DomainVat.0") + ")", "Amount   (excl. " + i18n.getInst().getString("DomainVat.0") + ")", "Average Customer Spend", "Discount" };
  public static final String[] REPORT_CUSTOMER_SALES_DETAIL_COLUMN_NAMES = { "Customer", "Email Address", "County", "Post Code", "Transaction Date", "Number of Articles", "Amount (inc. " + i18n.getInst().getString("DomainVat.0") + ")", "Amount (excl. " + i18n.getInst().getString("DomainVat.0") + ")", "Discount" };
  public static final String[] REPORT_CUSTOMER_STATEMENT_COLUMN_NAMES = { "Customer", "Address Line 1", "Address Line 2", "Address Line 3", "County", "Post Code", "Account Ref.", "Date", "Reference", "Details", "Terms", "0-30 days", "31-60 days", "61-90 days", "91-120 days", "121+ days", "Outstanding", "Amount Due" };
  public static final String[] REPORT_CUSTOMER_INVOICE_COLUMN_NAMES = { "Customer", "Address Line 1", "Address Line 2", "Address Line 3", "County", "Post Code", "Account Ref.", "Our Code", "Category", "Code", "Description", "Serial Nos", "Unit Price", "Quantity", "Quantity Price", "Discount", "Extras", "Message Type", "Message", "Delivery Charge", "Discount %", "Discount Amount", i18n.getInst().getString("DomainVat.0"), "Total", "Qty Price", "Qty Price1", "Currency", "Nett Price Mode", "Internet Pay Ref", "Amount Paid", "Amount Due" };
  public static final String[] REPORT_DISCOUNT_SCHEME_SUMMARY_COLUMN_NAMES = { "Brochure", "Discount Scheme", "Offer Type", "Discount Percentage", "Discount Amount", "Number of Transactions", "Transaction Total Amount (inc. " + i18n.getInst().getString("DomainVat.0") + ")", "Total Discount" };
  public static final String[] REPORT_DISCOUNT_SCHEME_DETAIL_COLUMN_NAMES = { "Brochure", "Discount Scheme", "Offer Type", "Article Code", "Article Description", "Number of Transactions", "Transaction Total Amount (inc. " + i18n.getInst().getString("DomainVat.0") + ")", "Total Discount(inc. " + i18n.getInst().getString("DomainVat.0") + ")" };
  public static final String[] REPORT_VENDOR_SUPPLIER_LEAGUE_TABLE_COLUMN_NAMES = { "Supplier Code", "Supplier Name", "Num Items Sold", "Sales + " + i18n.getInst().getString("DomainVat.0") + " (£)", "Sales (£)", "Purchase Cost (£)", "Gross Profit (£)", "Discounts Given (£)", "Achieved Markup", "Margin (%)", "Av. Days in Stock", "Av. Sales per Day in Stock", "Av. Gross Profit per Day in Stock (£)", "Contrib- ution to Company Profit (%)" };
  /**
   * Holds 32 headers: the transaction, total and average spend trio appears twice, then m1 to m12
   * twice. As above, only the index tells repeated labels apart.
   */
  public static final String[] REPORT_VENDOR_CUSTOMER_AVERAGE_SPEND_COLUMN_NAMES = { "Supplier Code", "Supplier Name", "Num Trans- actions", "Total Nett Spend (£)", "Ave Nett Spend (£)", "Num Trans- actions", "Total Nett Spend (£)", "Ave Nett Spend (£)", "m1", "m2", "m3", "m4", "m5", "m6", "m7", "m8", "m9", "m10", "m11", "m12", "m1", "m2", "m3", "m4", "m5", "m6", "m7", "m8", "m9", "m10", "m11", "m12" };
  /**
   * Same as REPORT_CUSTOMER_INVOICE_COLUMN_NAMES plus "Date" after "Message", so the headers from
   * "Delivery Charge" on move one index later.
   */
  public static final String[] REPORT_TRANS_DOC_COLUMN_NAMES = { "Customer", "Address Line 1", "Address Line 2", "Address Line 3", "County", "Post Code", "Account Ref.", "Our Code", "Category", "Code", "Description", "Serial Nos", "Unit Price", "Quantity", "Quantity Price", "Discount", "Extras", "Message Type", "Message", "Date", "Delivery Charge", "Discount %", "Discount Amount", i18n.getInst().getString("DomainVat.0"), "Total", "Qty Price", "Qty Price1", "Currency", "Nett Price Mode", "Internet Pay Ref", "Amount Paid", "Amount Due" };
  /**
   * Same as REPORT_TRANS_DOC_COLUMN_NAMES with "Bin Location" inserted after "Code", so every
   * later header sits one index further on. Code that reads columns by position must use the array
   * that matches the data.
   */
  public static final String[] REPORT_TRANS_DOC_COLUMN_NAMES_BIN = { "Customer", "Address Line 1", "Address Line 2", "Address Line 3", "County", "Post Code", "Account Ref.", "Our Code", "Category", "Code", "Bin Location", "Description", "Serial Nos", "Unit Price", "Quantity", "Quantity Price", "Discount", "Extras", "Message Type", "Message", "Date", "Delivery Charge", "Discount %", "Discount Amount", i18n.getInst().getString("DomainVat.0"), "Total", "Qty Price", "Qty Price1", "Currency", "Nett Price Mode", "Internet Pay Ref", "Amount Paid", "Amount Due" };
  /**
   * Differs from REPORT_TRANS_DOC_COLUMN_NAMES in two places: "Telephone" follows "Account Ref."
   * and there is no "Date" column. The two arrays therefore cannot share column indexes.
   */
  public static final String[] REPORT_TRANS_DOC_DEL_COLUMN_NAMES = { "Customer", "Address Line 1", "Address Line 2", "Address Line 3", "County", "Post Code", "Account Ref.", "Telephone", "Our Code", "Category", "Code", "Description", "Serial Nos", "Unit Price", "Quantity", "Quantity Price", "Discount", "Extras", "Message Type", "Message", "Delivery Charge", "Discount %", "Discount Amount", i18n.getInst().getString("DomainVat.0"), "Total", "Qty Price", "Qty Price1", "Currency", "Nett Price Mode", "Internet Pay Ref", "Amount Paid", "Amount Due" };
  /**
   * Same as REPORT_TRANS_DOC_DEL_COLUMN_NAMES with "Bin Loc" inserted after "Code", which shifts
   * every later header by one index.
   */
  public static final String[] REPORT_TRANS_DOC_DEL_COLUMN_NAMES_BIN = { "Customer", "Address Line 1", "Address Line 2", "Address Line 3", "County", "Post Code", "Account Ref.", "Telephone", "Our Code", "Category", "Code", "Bin Loc", "Description", "Serial Nos", "Unit Price", "Quantity", "Quantity Price", "Discount", "Extras", "Message Type", "Message", "Delivery Charge", "Discount %", "Discount Amount", i18n.getInst().getString("DomainVat.0"), "Total", "Qty Price", "Qty Price1", "Currency", "Nett Price Mode", "Internet Pay Ref", "Amount Paid", "Amount Due" };
  public static final String[] REPORT_TRANS_PICKING_DOC_COLUMN_NAMES = { "Customer", "Address Line 1", "Address Line 2", "Address Line 3", "County", "Post Code", "Account Ref.", "Our Code", "Category", "Code", "Description", "Serial Nos", "Unit Price", "Quantity Ordered", "Quantity Picked", "Quantity To Pick", "Quantity To Follow", "Quantity Price", "Discount", "Extras", "Message Type", "Message", "Bin Location", "Date", "Delivery Charge", "Discount %", "Discount Amount", i18n.getInst().getString("DomainVat.0"), "Total", "Qty Price", "Qty Price1", "Currency", "Nett Price Mode", "Internet Pay Ref", "Amount Paid", "Amount Due" };
  public static final String[] REPORT_TRANS_AUTO_PICKING_DOC_COLUM_NAMES = { "Bin Location", "Code", "Description", "Quantity", "  ", "Num of Item Picked" };
  public static final String[] REPORT_TRANS_MASS_DESPATCH_COLUM_NAMES = { "Receipt Number", "Code", "Description", "Quamtity", "Despatched Date" };
  /**
   * The &, £ and $ tokens are not valid SQL as they stand and must be replaced with values before
   * this string is executed. The select yields 31 columns: the 'Totals' label, six year figures,
   * then month1 to month24.
   */
  public static final String REPORT_CATEGORY_CUSTOMER_AVERAGE_SPEND_TOTAL_SQL = "SELECT 'Totals', year1_num_trans, year1_trans_amount, year1_ave_spend, year2_num_trans, year2_trans_amount, year2_ave_spend, month1_ave_spend,month2_ave_spend,month3_ave_spend,month4_ave_spend,month5_ave_spend,month6_ave_spend,month7_ave_spend,month8_ave_spend,month9_ave_spend,month10_ave_spend,month11_ave_spend,month12_ave_spend,month13_ave_spend,month14_ave_spend,month15_ave_spend,month16_ave_spend,month17_ave_spend,month18_ave_spend,month19_ave_spend,month20_ave_spend,month21_ave_spend,month22_ave_spend,month23_ave_spend,month24_ave_spend FROM sp_article_trans_per_month(-1, &, £, 2, 24, $) sp ";
  /**
   * These are the report parameter kinds. They are plain ints compared by value, so a new kind
   * needs a number not already used in this class; 5 to 9, 13, 18 and 19 are unused here.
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
   * This is a raw ArrayList, so the compiler checks no element type and whatever is read back has
   * to be cast.
   */
  ArrayList reportList = new ArrayList();

  public PersistenceManager pm;

  /**
   * Leaves pm null, so anything that uses it must set it first.
   */
  public Reports()
  {
  }

  public Reports(PersistenceManager pm)
  {
   // Chains to the two-argument constructor, passing null as the second argument.
   this(pm, null);
  }

}
