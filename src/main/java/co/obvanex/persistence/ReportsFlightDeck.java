/*
 * Builds the fixed set of seven dashboard graph reports for one PersistenceManager. The
 * constructor first adapts the static currency labels to the default currency symbol, then creates
 * each Report with its SQL and headings and registers it through addReport in a fixed order. Every
 * report starts with period type PARAM_TYPE_WHEN_DAY, location type 0 and two empty sort arrays.
 */
package co.obvanex.persistence;

public class ReportsFlightDeck extends Reports {

	// when params
	public static final int PARAM_TYPE_WHEN_DAY = 0;
	public static final int PARAM_TYPE_WHEN_WEEK = 1;
	public static final int PARAM_TYPE_WHEN_MONTH = 2;
	public static final int PARAM_TYPE_WHEN_QUARTER = 3;
	public static final int PARAM_TYPE_WHEN_YEAR = 4;
	public static final int PARAM_TYPE_WHEN_4YEAR = 5;
	
	/**
	 * Indexed by the PARAM_TYPE_WHEN_* values, so index 5 gives "4 Years"; a new period constant
	 * needs its description at the matching position.
	 */
	public static final String[] PARAM_TYPE_WHEN_DESCRIPTIONS = {
		"Day",
		"Week",
		"Month",
		"Quarter",
		"Year",
		"4 Years"}; 

	// who params
	public static final char PARAM_TYPE_WHO_ALL = 'A';
	public static final char PARAM_TYPE_WHO_COMPARISON = 'B';
	public static final char PARAM_TYPE_WHO_CUMMULATIVE = 'C';

	/**
	 * Not final: the constructor reassigns these labels, and because they are static every
	 * instance sees the latest value. A construction whose symbol is the pound sign or null leaves
	 * whatever an earlier construction wrote.
	 */
	public static String REPORT_AVERAGE_CUSTOMER_SPEND = "Average Customer Spend (£)";
	public static String REPORT_SALES_REVENUE = "Sales Revenue (£)";
	public static String REPORT_GROSS_PROFIT = "Gross Profit (£)";
	public static String REPORT_NUM_TRANSACTIONS = "Number of Sales Transactions";
	public static String REPORT_NUM_ARTICLES = "Number of Products Sold";
	public static final String REPORT_TOP_TEN_ARTICLES = "Top Articles";
	public static final String REPORT_TOP_TEN_SUPPLIERS = "Top Suppliers";

	
	/**
	 * Each of these five queries yields the three columns named in
	 * REPORT_DEFAULT_GRAPH_COLUMN_NAMES, in that order, and is stored unchanged as the report's
	 * SQL.
	 */
	public static final String REPORT_AVERAGE_CUSTOMER_SPEND_SQL = 
		"select category, xaxis_desc, amount from sp_fd_trans_totals_by_staff(?, ¬, &, $, £) ";
	
	public static final String REPORT_SALES_REVENUE_SQL = 
		"select category, xaxis_desc, amount from sp_fd_revenue(?, ¬, &, $, £) ";

	public static final String REPORT_GROSS_PROFIT_SQL = 
		"select category, xaxis_desc, amount from sp_fd_gross_profit(?, ¬, &, $, £) ";
	
	public static final String REPORT_NUM_TRANSACTIONS_SQL = 
		"select category, xaxis_desc, amount from sp_fd_trans_totals(?, ¬, &, $, £) ";
	
	public static final String REPORT_NUM_ARTICLES_SQL = 
		"select category, xaxis_desc, amount from sp_fd_articles_sold(?, ¬, &, $, £) ";
	
	/**
	 * The top-ten queries return only two columns, matching the two headings in their column-name
	 * arrays.
	 */
	public static final String REPORT_TOP_TEN_ARTICLES_SQL = 
		"select category, amount from sp_topten_articles_gp(?, ¬, &, $, £) ";

	public static final String REPORT_TOP_TEN_SUPPLIERS_SQL = 
		"select category, amount from sp_topten_suppliers_gp(?, ¬, &, $, £) ";

	public static final String[] REPORT_DEFAULT_GRAPH_COLUMN_NAMES = {
		"category",
		"xaxis_desc",
		"amount"};
	
	/**
	 * Reassigned with a new array rather than edited, so Report objects built earlier keep the old
	 * array.
	 */
	public static String[] REPORT_TOP_TEN_ARTICLES_COLUMN_NAMES = {
		"Article", 
		"Gross Profit (£)"};

	public static String[] REPORT_TOP_TEN_SUPPLIERS_COLUMN_NAMES = {
		"Supplier",
		"Gross Profit (£)"};
	

	
	
	
	
	public ReportsFlightDeck(PersistenceManager pm) {

		super();
		this.pm = pm;
		// pm must be non-null and have a currency, because a failure here is not caught. Example:
		// symbol "€" makes the sales label "Sales Revenue (€)".
		String defaultCurrencySymbol = pm.getCurrency().getDefaultCurrencySymbol();
		if (defaultCurrencySymbol != null && !defaultCurrencySymbol.equals("£")) {
			REPORT_AVERAGE_CUSTOMER_SPEND = "Average Customer Spend (" + defaultCurrencySymbol + ")";
			REPORT_SALES_REVENUE = "Sales Revenue (" + defaultCurrencySymbol + ")";
			REPORT_GROSS_PROFIT = "Gross Profit (" + defaultCurrencySymbol + ")";
			REPORT_TOP_TEN_ARTICLES_COLUMN_NAMES = new String[]{
					"Article",
					"Gross Profit (" + defaultCurrencySymbol + ")"};
			REPORT_TOP_TEN_SUPPLIERS_COLUMN_NAMES = new String[]{
					"Supplier",
					"Gross Profit (" + defaultCurrencySymbol + ")"};
		}
		
		// Report's constructor rewrites the heading array in place. These default names hold no
		// currency token or pound sign, so sharing one array across five reports leaves it
		// unchanged.
		Report reportAveCustSpend = new Report(this, REPORT_AVERAGE_CUSTOMER_SPEND, PARAM_TYPE_WHEN_DAY, 0, 
				REPORT_AVERAGE_CUSTOMER_SPEND_SQL, 
				ReportsFlightDeck.REPORT_DEFAULT_GRAPH_COLUMN_NAMES,
				new String[][]{new String[]{}, new String[]{}}
				);
		addReport(reportAveCustSpend);
		
		Report reportSalesRev = new Report(this, REPORT_SALES_REVENUE, PARAM_TYPE_WHEN_DAY, 0, 
				REPORT_SALES_REVENUE_SQL, 
				ReportsFlightDeck.REPORT_DEFAULT_GRAPH_COLUMN_NAMES,
				new String[][]{new String[]{}, new String[]{}}
				);
		addReport(reportSalesRev);

		Report reportGrossProfit = new Report(this, REPORT_GROSS_PROFIT, PARAM_TYPE_WHEN_DAY, 0, 
				REPORT_GROSS_PROFIT_SQL, 
				ReportsFlightDeck.REPORT_DEFAULT_GRAPH_COLUMN_NAMES,
				new String[][]{new String[]{}, new String[]{}}
				);
		addReport(reportGrossProfit);

		Report reportNumTrans = new Report(this, REPORT_NUM_TRANSACTIONS, PARAM_TYPE_WHEN_DAY, 0, 
				REPORT_NUM_TRANSACTIONS_SQL, 
				ReportsFlightDeck.REPORT_DEFAULT_GRAPH_COLUMN_NAMES,
				new String[][]{new String[]{}, new String[]{}}
				);
		addReport(reportNumTrans);
		
		Report reportNumArticles = new Report(this, REPORT_NUM_ARTICLES, PARAM_TYPE_WHEN_DAY, 0, 
				REPORT_NUM_ARTICLES_SQL, 
				ReportsFlightDeck.REPORT_DEFAULT_GRAPH_COLUMN_NAMES,
				new String[][]{new String[]{}, new String[]{}}
				);
		addReport(reportNumArticles);
		
		// The heading "Gross Profit (£)" still holds a pound sign here only when the default
		// symbol is the pound, and Report then replaces it with that same symbol.
		Report reportTopTenArticles = new Report(this, REPORT_TOP_TEN_ARTICLES, PARAM_TYPE_WHEN_DAY, 0, 
				REPORT_TOP_TEN_ARTICLES_SQL, 
				ReportsFlightDeck.REPORT_TOP_TEN_ARTICLES_COLUMN_NAMES,
				new String[][]{new String[]{}, new String[]{}}
				);
		addReport(reportTopTenArticles);
		
		Report reportTopTenSuppliers = new Report(this, REPORT_TOP_TEN_SUPPLIERS, PARAM_TYPE_WHEN_DAY, 0, 
				REPORT_TOP_TEN_SUPPLIERS_SQL, 
				ReportsFlightDeck.REPORT_TOP_TEN_SUPPLIERS_COLUMN_NAMES,
				new String[][]{new String[]{}, new String[]{}}
				);
		addReport(reportTopTenSuppliers);
		
	}
}
