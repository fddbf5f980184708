/*
 * Keeps a fixed list of article questions, each pairing a display text with SQL that returns
 * vendor article ids, and turns a user's find text into SQL that can be run. Every Question holds
 * a base SELECT, a WHERE clause and a reverse WHERE clause. getInclusionVector and
 * getInclusionList append one of the two clauses to the base, pass the text through genrateSql,
 * run it on the PersistenceManager's connection and collect the first column, or the first two for
 * channel questions. genrateSql reads values from the find text according to the question's
 * parameter type and writes them over placeholders: "$1" and "$2" for dates, prices or a string,
 * "$a" for a comma-separated date pair, "&" for a site id, and a bare "$" for other numbers such
 * as a count, a stock movement type or a VAT code. Callers find the Question for a text through
 * getQuestion, which matches a case-insensitive prefix, and then ask it for ids.
 */
package co.obvanex.persistence;

import co.obvanex.model.utils.helpers.ArrayHelper;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Holds the question list built in the constructor; the public string constants are the display
 * texts and SQL fragments each entry is built from.
 */
public class Questions {
		
	/**
	 * getQuestion matches the start of a find text against these display texts, ignoring case, so
	 * a find text must begin with the exact wording of its question.
	 */
	public final static String QUESTION_PURCHASES_ACCEPTED		= "Goods-in accepted";
	public final static String QUESTION_PURCHASES_NOT_RECEIVED		= "Goods-in not received";
	public final static String QUESTION_PURCHASES_REJECTED		= "Goods-in rejected";
	
	public final static String QUESTION_ARTICLES_WITH_STOCK 	= "Articles in stock";
	public final static String QUESTION_ARTICLES_WITH_STOCKMOVE 	= "Articles with stock movements";
	public final static String QUESTION_YES_STOCK_TAKE_BETWEEN = "Items included in a stock take";	
	public final static String QUESTION_ARTICLES_WITH_SALES			= "Articles that have incurred sales";
	public final static String QUESTION_ARTICLES_WITH_SPECIFIC_RETAIL_PRICE			= "Articles that have a specific retail price";
	public final static String QUESTION_ARTICLES_WITH_LOCAL_PRICES			= "Articles that have local site retail price overrides";
	
	public final static String QUESTION_ARTICLES_WITH_SPECIFIC_TRADE_PRICE	= "Articles that have a specific trade price";
	public final static String QUESTION_ARTICLES_WITH_NO_TRADE_PRICE	= "Articles that have no trade price";
	public final static String QUESTION_ARTICLES_WITH_NO_WEIGHT	= "Articles that have no weight";
	public final static String QUESTION_ARTICLES_WITH_NO_PICTURE	= "Articles that have no picture";
	
	public final static String QUESTION_ARTICLES_WITH_NO_FULL_TEXT	= "Articles that have no full text";			
	public final static String QUESTION_ARTICLES_WITH_DUPLICATE_NAMES	= "Articles that have duplicate names";
	/**
	 * Same text as QUESTION_ARTICLES_INCLUDED_IN_CHANNEL, so getQuestion resolves either constant
	 * to the same list entry.
	 */
	public final static String QUESTION_WEB_BROCHURE_ARTICLES	= "Articles that are in the Multichannel Centre";
	public final static String QUESTION_ARTICLES_WITH_GROUP_CODE	= "Articles with a specific group code";	
	public final static String QUESTION_ARTICLES_WITH_MANUFACTURER_CODE = "Articles with a specific manufacturer code";	
	public final static String QUESTION_ARTICLES_WITH_BIN_LOCATION = "Articles with a bin location containing a phrase";

	public final static String QUESTION_ARTICLES_WITH_BRAND	= "Articles with a specific brand";				
	public final static String QUESTION_ARTICLES_ENTERED_TWICE	= "Articles that exist multiple times";
	
	public final static String QUESTION_ARTICLES_WITH_FEED_ERROR	= "Articles with feed error";
	
	public final static String QUESTION_ARTICLES_WITH_FEED_PENDING	= "Articles with feed pending";
	
	public final static String QUESTION_ARTICLES_UPLOADED_TO_CHANNEL	= "Articles that have uploaded to channel";
	public final static String QUESTION_ARTICLES_INCLUDED_IN_CHANNEL	= "Articles that are in the Multichannel Centre";
	
	
	public final static String QUESTION_ARTICLES_WITH_VAT_PRICE	= "Articles within a retail price range and specific VAT rate";
        
        /**
         * League-table questions; their find text also carries an article count, which the
         * PARAM_TYPE_TWO_DATE_AND_SITE_AND_STRING branch of genrateSql reads.
         */
        public final static String QUESTION_MOST_SALES = "Most Sales";
        public final static String QUESTION_MOST_REVENUE = "Most Revenue";
        public final static String QUESTION_MOST_PROFITABLE = "Most Profitable";
                
		
		/**
		 * Base query for the channel questions. The first "$" takes the first quoted number from
		 * the find text as the first argument of sp_recurse_build_tree. The second "$" sits at the
		 * end of the left join condition, so genrateSql can append "and channel_id = n" there or
		 * leave the join unfiltered. The trailing vendor_article_clsfn table is joined by the
		 * WHERE clauses.
		 */
		public final static String	SQL_QUESTION_ARTICLES_WITH_FEED_PENDING  = "select vac.vendor_article_id, vac.channel_id \n " +
				" from sp_recurse_build_tree($,0) sp\n"+ 
	    		"       left join vendor_article_channel vac\n"+ 
	    		"       on sp.vendorarticleid =  vac.vendor_article_id\n"+ 
	    		"       $        , vendor_article_clsfn vc\n" ; 

		/**
		 * Restricts rows to article type domain ids 1010 and 1016 and to a response status of 1.
		 * The GROUP BY returns each article and channel pair once. The reverse twin below differs
		 * only in the status test.
		 */
		public final static	String	SQLWHERE_QUESTION_ARTICLES_WITH_FEED_PENDING  = " where sp.ARTICLETYPEDOMAINID in (1010,1016) \n" +
				"   and vac.vendor_article_clsfn_id = vc.vendor_article_clsfn_id"+
				"   and vac." + VendorArticleChannel.RESPONSE_STATUS +" = " + 1 +
				"\n "+

	    		" group by vac.vendor_article_id, vac.channel_id" ;
	    		
		public	final static	String	SQLWHERE_REV_QUESTION_ARTICLES_WITH_FEED_PENDING  = " where sp.ARTICLETYPEDOMAINID in (1010,1016) \n" +
				"   and vac.vendor_article_clsfn_id = vc.vendor_article_clsfn_id"+
				"   and vac." + VendorArticleChannel.RESPONSE_STATUS +" <> " + 1 +
				"\n"+
	    		
	    		" group by vac.vendor_article_id, vac.channel_id" ;

		/**
		 * Same text as the feed-pending base; only the WHERE constants that follow differ.
		 */
		public final static String	SQL_QUESTION_ARTICLES_WITH_FEED_ERROR  = "select vac.vendor_article_id, vac.channel_id \n"+ 
				"  from sp_recurse_build_tree($,0) sp\n"+ 
	    		"       left join vendor_article_channel vac\n"+ 
	    		"       on sp.vendorarticleid =  vac.vendor_article_id\n"+ 
	    		"       $        , vendor_article_clsfn vc\n" ; 

	    /**
	     * Response status must equal 0 here; the reverse keeps every other status, with the same
	     * type and grouping rules.
	     */
	    public final static	String	SQLWHERE_QUESTION_ARTICLES_WITH_FEED_ERROR  = " where sp.ARTICLETYPEDOMAINID in (1010,1016) \n" +
				"   and vac.vendor_article_clsfn_id = vc.vendor_article_clsfn_id"+
				"   and vac." + VendorArticleChannel.RESPONSE_STATUS +" = " + 0 +
				"\n "+
	    		" group by vac.vendor_article_id, vac.channel_id" ;
	    		
		public final static	String	SQLWHERE_REV_QUESTION_ARTICLES_WITH_FEED_ERROR  =" where sp.ARTICLETYPEDOMAINID in (1010,1016) \n" +
	    		"   and vac.vendor_article_clsfn_id = vc.vendor_article_clsfn_id"+
				"   and vac." + VendorArticleChannel.RESPONSE_STATUS +" <> " + 0 +
				"\n"+
	    		" group by vac.vendor_article_id, vac.channel_id" ;
	    
		/**
		 * Same base as the other channel questions, with both "$" placeholders filled by the
		 * PARAM_TYPE_CHANNEL_ID branch.
		 */
		public final static	String	SQL_QUESTION_ARTICLES_UPLOADED_TO_CHANNEL  = "select vac.vendor_article_id, vac.channel_id \n"+ 
				"  from sp_recurse_build_tree($,0) sp\n"+ 
	    		"       left join vendor_article_channel vac\n"+ 
	    		"       on sp.vendorarticleid =  vac.vendor_article_id\n"+ 
	    		"       $        , vendor_article_clsfn vc\n" ; 
		
	    /**
	     * Adds a feed type test, 8 or 10, to the usual type and classification joins, and needs a
	     * response status of 2.
	     */
	    public final static	String	SQLWHERE_QUESTION_ARTICLES_UPLOADED_TO_CHANNEL  = " where sp.ARTICLETYPEDOMAINID in (1010,1016) \n" +
				"   and vac.vendor_article_clsfn_id = vc.vendor_article_clsfn_id"+						
	    		"   and vac." + VendorArticleChannel.FEED_TYPE_ID + 
	    				" in (" + 8 + "," + 10 + ") " +
	    		"   and vac." + VendorArticleChannel.RESPONSE_STATUS +" = " + 2 +
				"\n "+
	    		" group by vac.vendor_article_id, vac.channel_id" ;
	    		
		/**
		 * The reverse does more than negate the status: status 3 is excluded along with 2, and
		 * rows whose last submit status is 'Ended early' are dropped too.
		 */
		public	final static	String	SQLWHERE_REV_QUESTION_ARTICLES_UPLOADED_TO_CHANNEL  = " where sp.ARTICLETYPEDOMAINID in (1010,1016) \n" +
				"   and vac.vendor_article_clsfn_id = vc.vendor_article_clsfn_id"+
				"   and vac." + VendorArticleChannel.FEED_TYPE_ID + 
	    				" in (" + 8 + "," + 10 + ") " +
				"   and vac." + VendorArticleChannel.RESPONSE_STATUS +" not in (" + 2 + 
					"," + 3 + ")\n"+
	    		"   and vac." + VendorArticleChannel.LAST_SUBMIT_STATUS +" <> 'Ended early'" +
	    		" group by vac.vendor_article_id, vac.channel_id" ;

	   
		/**
		 * Empty base: the whole query lives in the WHERE constants, whose single "$" the
		 * PARAM_TYPE_CHANNEL_NAME branch fills.
		 */
		public final static	String	SQL_QUESTION_ARTICLES_INCLUDED_IN_CHANNEL  = "";
		
		public final static	String	SQLWHERE_QUESTION_ARTICLES_INCLUDED_IN_CHANNEL  = "select vendorarticleid from  sp_vendor_article_children_recu($)";
		
		public	final static	String	SQLWHERE_REV_QUESTION_ARTICLES_INCLUDED_IN_CHANNEL  ="select vendor_article_id from sp_vendor_articles_not_in_web($)";

	    
		/**
		 * Reads site rows directly, so an article appears once for each vendor_article_site row
		 * that passes the WHERE clause.
		 */
		public final static	String	SQL_QUESTION_ARTICLES_WITH_LOCAL_PRICES  = "select vas.vendor_article_id from vendor_article_site vas ";
			
		/**
		 * Once "&" becomes -1, the test "& = -1 or vas.site_id = &" is true for every row; this is
		 * how '*' as the site in the find text selects all sites.
		 */
		public final static 	String	SQLWHERE_QUESTION_ARTICLES_WITH_LOCAL_PRICES= "where (& = -1 or vas.site_id = &) and (vas.price is not null and vas.price <> 0) ";  
	    /**
	     * The reverse keeps site rows whose article has no priced row at the chosen site. Because
	     * the outer query still reads vendor_article_site, articles with no site row at all never
	     * appear.
	     */
	    public final static 	String	SQLWHERE_REV_QUESTION_ARTICLES_WITH_LOCAL_PRICES = " where not exists(select 1 from vendor_article_site vas1 where vas1.vendor_article_id = vas.vendor_article_id and (& = -1 or vas1.site_id = &) and (vas1.price is not null and vas1.price <> 0)) ";
		
		/**
		 * The base ends inside an open "in (" subquery. Both WHERE constants finish that subquery
		 * and close its bracket, so the base is only valid with one of them appended.
		 */
		public final static	String	SQL_QUESTION_ARTICLES_ENTERED_TWICE  = "select va1.vendor_article_id from vendor_article va1 where short_description in (select short_description from vendor_article va, article a ";
			
		/**
		 * Short descriptions held by more than one vendor 1 article of type domain 1010 qualify;
		 * the reverse takes descriptions used exactly once.
		 */
		public final static 	String	SQLWHERE_QUESTION_ARTICLES_ENTERED_TWICE= "    where va.vendor_id = 1 and va.article_id = a.article_id and a.article_type_domain_id in (1010) group by short_description having count(*) > 1) ";  
	    public final static 	String	SQLWHERE_REV_QUESTION_ARTICLES_ENTERED_TWICE = "     where va.vendor_id = 1 and va.article_id = a.article_id and a.article_type_domain_id in (1010) group by short_description having count(*) = 1)";
		
	    /**
	     * The reason code test is part of the join condition rather than the WHERE clause, so the
	     * outer join keeps articles without such a movement, with null sm columns.
	     */
	    public final static	String	SQL_QUESTION_PURCHASES_ACCEPTED  = "select va.vendor_article_id from vendor_article va left outer join stock_movement sm on sm.article_id = va.article_id and sm.reason_code_domain_id=1120";
		
		/**
		 * $1 becomes a quoted date-time pair joined by " and ", producing "between 'from' and
		 * 'to'" through the PARAM_TYPE_TWO_DATETIME branch.
		 */
		public final static 	String	SQLWHERE_QUESTION_PURCHASES_ACCEPTED= " where sm.quantity_accepted > 0 and sm.created_on between $1 ";  
	    /**
	     * The reverse groups per article and keeps those whose accepted quantity in the period
	     * adds up to zero; the CASE counts null quantities as zero so that they do not turn the
	     * sum null.
	     */
	    public final static 	String	SQLWHERE_REV_QUESTION_PURCHASES_ACCEPTED = " where sm.created_on between $1 group by vendor_article_id " +
	    							"having sum(CASE when sm.quantity_accepted is null then 0 else sm.quantity_accepted end) = 0 ";
	    
	    /**
	     * Empty base; the whole query is a call to SP_FIL_PURCHASE_ORDER in the WHERE constants.
	     */
	    public final static	String	SQL_QUESTION_PURCHASES_NOT_RECEIVED  = "";

		
		/**
		 * $1 and $2 take the from date and the day after the to date, and "&" takes the site
		 * number. The last argument is -1 here and 0 in the reverse.
		 */
		public final static 	String	SQLWHERE_QUESTION_PURCHASES_NOT_RECEIVED= "select sp.vendor_article_id from SP_FIL_PURCHASE_ORDER($1,$2,&,-1) sp";  
	    public final static 	String	SQLWHERE_REV_QUESTION_PURCHASES_NOT_RECEIVED = "select sp.vendor_article_id from SP_FIL_PURCHASE_ORDER($1,$2,&,0) sp";
	    
	    public final static	String	SQL_QUESTION_PURCHASES_REJECTED  = "select va.vendor_article_id from vendor_article va left outer join stock_movement sm on sm.article_id = va.article_id and sm.reason_code_domain_id=1120";
			
		/**
		 * Same shape as the accepted question, testing rejected quantities instead.
		 */
		public final static 	String	SQLWHERE_QUESTION_PURCHASES_REJECTED= " where sm.quantity_rejected > 0 and sm.created_on between $1 ";  
	    /**
	     * Articles with movements in the period whose rejected quantities add up to zero, with
	     * nulls counted as zero.
	     */
	    public final static 	String	SQLWHERE_REV_QUESTION_PURCHASES_REJECTED = " where sm.created_on between $1 group by vendor_article_id " +
	    									"having sum(CASE when sm.quantity_rejected is null then 0 else " +
	    									"sm.quantity_rejected end) = 0 ";
	    
		/**
		 * The article filter comes entirely from the stock take subqueries in the WHERE constants.
		 */
		public final static	String	SQL_QUESTION_YES_STOCK_TAKE_BETWEEN  = " select va.vendor_article_id from vendor_article va ";

	    
		/**
		 * The PARAM_TYPE_TWO_DATE_AND_SITE branch fills $1 and $2 with quoted MM/dd/yyyy dates and
		 * both "&" with the site number, so -1 covers stock takes at every site.
		 */
		public final static 	String	SQLWHERE_QUESTION_YES_STOCK_TAKE_BETWEEN= " where va.article_id in (" +
	    		"select sta.article_id " +
	    		" from stock_take_article sta " +
	    		"  inner join stock_take st on st.stock_take_id = sta.stock_take_id "+ 
	    		"   and (& = -1 or st.site_id = &) "+ 
	    		"   and cast(st.stock_take_date as TIMESTAMP) between $1 and $2  ) ";
	    
	    /**
	     * The reverse uses "not in" over the same set, so it also takes articles that never
	     * appeared in any stock take.
	     */
	    public final static 	String	SQLWHERE_REV_QUESTION_YES_STOCK_TAKE_BETWEEN= " where va.article_id not in (" +
	    		"select sta.article_id " +
	    		" from stock_take_article sta " +
	    		"  inner join stock_take st on st.stock_take_id = sta.stock_take_id "+ 
	    		"   and (& = -1 or st.site_id = &) "+ 
	    		"   and cast(st.stock_take_date as TIMESTAMP) between $1 and $2  ) ";

	    
	    public final static 	String	SQL_QUESTION_MOST_BASE= " ";  
		/**
		 * League-table query without an ORDER BY; the variants below add the ranking. "first $"
		 * keeps the first n rows, where n is the count from the find text.
		 */
		public final static 	String	SQLWHERE_QUESTION_MOST_BASE= " SELECT first $ ss.vendor_article_id " +
	    " FROM sp_recurse_sales_summary(NULL, 1, $1, $2, &, -1, 1, null, 1, 0) ss"+
	    "   WHERE ss.quantity <> 0"+
	    "   GROUP BY ss.vendor_article_id ";
		
		/**
		 * The reverse forms use "skip $" in place of "first $", so the same count drops the
		 * leading rows instead of keeping them; they also omit the ss.quantity <> 0 test.
		 */
		public final static 	String	SQLWHERE_REV_QUESTION_MOST_BASE= " SELECT skip $ ss.vendor_article_id " +
		" FROM sp_recurse_sales_summary(NULL, 1, $1, $2, &, -1, 1, null, 1, 0) ss"+
		"   GROUP BY ss.vendor_article_id ";
	    
	    
		/**
		 * The league-table questions keep their whole query in the WHERE constants, so these bases
		 * are a single space.
		 */
		public final static 	String	SQL_QUESTION_MOST_PROFITABLE= " ";  
		public final static 	String	SQL_QUESTION_MOST_REVENUE= " ";  
		public final static 	String	SQL_QUESTION_MOST_SALES= " ";
		
		/**
		 * Ranks articles by summed nett amount less summed purchase price, highest first, and
		 * keeps the top n.
		 */
		public final static 	String	SQLWHERE_QUESTION_MOST_PROFITABLE= " SELECT first $ ss.vendor_article_id " +
	    " FROM sp_recurse_sales_summary(NULL, 1, $1, $2, &, -1, 1, null, 1, 0) ss"+
	    "   WHERE ss.quantity <> 0"+
	    "   GROUP BY ss.vendor_article_id"+
	    "   ORDER BY (sum(ss.nett_amount) - SUM(ss.purchase_price)) desc ";
	    
		
		/**
		 * Ranks by summed nett amount only.
		 */
		public final static 	String	SQLWHERE_QUESTION_MOST_REVENUE= " SELECT first $ ss.vendor_article_id " +
	    " FROM sp_recurse_sales_summary(NULL, 1, $1, $2, &, -1, 1, null, 1, 0) ss"+
	    "   WHERE ss.quantity <> 0"+
	    "   GROUP BY ss.vendor_article_id"+
	    "   ORDER BY (sum(ss.nett_amount)) desc ";
	    
		
		/**
		 * Ranks by summed quantity.
		 */
		public final static 	String	SQLWHERE_QUESTION_MOST_SALES= " SELECT first $ ss.vendor_article_id " +
	    " FROM sp_recurse_sales_summary(NULL, 1, $1, $2, &, -1, 1, null, 1, 0) ss"+
	    "   WHERE ss.quantity <> 0"+
	    "   GROUP BY ss.vendor_article_id"+
	    "   ORDER BY (sum(ss.quantity)) desc ";


	    
		/**
		 * Skips the top n by the same profit ranking and returns the rest.
		 */
		public final static 	String	SQLWHERE_REV_QUESTION_MOST_PROFITABLE= " SELECT skip $ ss.vendor_article_id " +
		" FROM sp_recurse_sales_summary(NULL, 1, $1, $2, &, -1, 1, null, 1, 0) ss"+
		"   GROUP BY ss.vendor_article_id"+
		"   ORDER BY (sum(ss.nett_amount) - SUM(ss.purchase_price)) desc ";
	    
		
		public final static 	String	SQLWHERE_REV_QUESTION_MOST_REVENUE= " SELECT skip $ ss.vendor_article_id " +
		" FROM sp_recurse_sales_summary(NULL, 1, $1, $2, &, -1, 1, null, 1, 0) ss"+
		"   GROUP BY ss.vendor_article_id"+
		"   ORDER BY (sum(ss.nett_amount)) desc ";
	    
		
		public final static 	String	SQLWHERE_REV_QUESTION_MOST_SALES= " SELECT skip $ ss.vendor_article_id " +
		" FROM sp_recurse_sales_summary(NULL, 1, $1, $2, &, -1, 1, null, 1, 0) ss"+
		"   GROUP BY ss.vendor_article_id"+
		"   ORDER BY (sum(ss.quantity)) desc ";
	    
		
	    /**
	     * The base ends with "group by 1", so the WHERE constants for this question are HAVING
	     * clauses. "$a" takes the quoted date-time pair joined by a comma, which makes the call
	     * sp_vendor_article_sales(-1, 'from', 'to').
	     */
	    public final static	String	SQL_QUESTION_ARTICLES_WITH_SALES  = "select vendor_article_id " +
	    		"from sp_vendor_article_sales(-1, $a) group by 1 ";
		
		/**
		 * max(quantity) > 0 keeps articles with any positive row; the reverse keeps those whose
		 * largest quantity is zero, so an article whose rows are all negative is in neither list.
		 */
		public final static 	String	SQLWHERE_QUESTION_ARTICLES_WITH_SALES= " having max(quantity) > 0 ";
	    public final static 	String	SQLWHERE_REV_QUESTION_ARTICLES_WITH_SALES= " having max(quantity) = 0 ";


		/**
		 * The trade price is read from the preferred vendor article pva. When there is none, the
		 * outer join leaves pva null, and the WHERE clause counts that as no price.
		 */
		public final static	String	SQL_QUESTION_ARTICLES_WITH_NO_TRADE_PRICE  =  "select va.vendor_article_id " +
		"from vendor_article va left outer join vendor_article pva on pva.vendor_article_id= va.preferred_vendor_article_id";  
		
		public final static 	String	SQLWHERE_QUESTION_ARTICLES_WITH_NO_TRADE_PRICE= " where pva.price is null or pva.price <= 0";
	    /**
	     * A null pva.price fails "> 0", so such articles appear only under the normal clause.
	     */
	    public final static 	String	SQLWHERE_REV_QUESTION_ARTICLES_WITH_NO_TRADE_PRICE= " where pva.price > 0";
	
    /**
     * Retail price is read from va itself; the join to pva is carried along but only the trade
     * price questions test it.
     */
    public final static	String	SQL_QUESTION_ARTICLES_WITH_SPECIFIC_RETAIL_PRICE = "select va.vendor_article_id from vendor_article va left outer join vendor_article pva on pva.vendor_article_id= va.preferred_vendor_article_id";

	/**
	 * $1 takes the price with two decimals from the PARAM_TYPE_DECIMAL branch, matching the
	 * DECIMAL(10,2) cast; for example '12.5' in the find text becomes 12.50.
	 */
	public final static String SQLWHERE_QUESTION_ARTICLES_WITH_SPECFIC_RETAIL_PRICE = " where cast(va.price as DECIMAL(10,2)) = $1";
               
	/**
	 * The null test matters because a comparison with a null price is never true, so without it
	 * articles with no price would be in neither list.
	 */
	public final static String SQLWHERE_REV_QUESTION_ARTICLES_WITH_SPECIFIC_RETAIL_PRICE = " where va.price is null or cast(va.price as DECIMAL(10,2)) <> $1";
	
	public final static	String	SQL_QUESTION_ARTICLES_WITH_SPECIFIC_TRADE_PRICE  =  "select va.vendor_article_id " +
			"from vendor_article va left outer join vendor_article pva on pva.vendor_article_id= va.preferred_vendor_article_id";			   
	
	/**
	 * Same two-decimal comparison against the preferred vendor article's price.
	 */
	public final static String SQLWHERE_QUESTION_ARTICLES_WITH_SPECFIC_TRADE_PRICE = " where cast(pva.price as DECIMAL(10,2)) = $1";
                  
	/**
	 * Articles with no preferred vendor article, or one with no price, fall into the reverse list
	 * through the null test.
	 */
	public final static String SQLWHERE_REV_QUESTION_ARTICLES_WITH_SPECIFIC_TRADE_PRICE = " where pva.price is null or cast(pva.price as DECIMAL(10,2)) <> $1";
	
	public final static	String	SQL_QUESTION_ARTICLES_WITH_NO_WEIGHT  =  "select va.vendor_article_id " +
	"from vendor_article va, article a ";
			    
	    /**
	     * Null and zero both count as no weight; the reverse needs a weight above zero, so a
	     * negative weight matches neither clause.
	     */
	    public final static String 	SQLWHERE_QUESTION_ARTICLES_WITH_NO_WEIGHT= " where va.article_id = a.article_id and (a.weight is null or a.weight = 0) ";
	    public final static String 	SQLWHERE_REV_QUESTION_ARTICLES_WITH_NO_WEIGHT= " where va.article_id = a.article_id and a.weight > 0 ";
		
		
		public final static	String	SQL_QUESTION_ARTICLES_WITH_NO_PICTURE  =  "select va.vendor_article_id " +
		"from vendor_article va, article a ";
			    
	    /**
	     * Null or zero blob storage id counts as no picture; the reverse needs an id above zero.
	     */
	    public final static	String 	SQLWHERE_QUESTION_ARTICLES_WITH_NO_PICTURE  = " where va.article_id = a.article_id and (a.picture_blob_storage_id is null or a.picture_blob_storage_id = 0) ";
	    public final static	String 	SQLWHERE_REV_QUESTION_ARTICLES_WITH_NO_PICTURE  = " where va.article_id = a.article_id and a.picture_blob_storage_id > 0 ";
	    
	    public final static	String	SQL_QUESTION_ARTICLES_WITH_NO_FULL_TEXT  =  "select va.vendor_article_id " +
	    		"from vendor_article va, article a ";		   	   
	   		    
	   	/**
	   	 * Same rule for the full text blob id.
	   	 */
	   	public final static	String 	SQLWHERE_QUESTION_ARTICLES_WITH_NO_FULL_TEXT  = " where va.article_id = a.article_id and (a.full_text_blob_storage_id is null or a.full_text_blob_storage_id = 0) ";
	   	public final static	String 	SQLWHERE_REV_QUESTION_ARTICLES_WITH_NO_FULL_TEXT  = " where va.article_id = a.article_id and a.full_text_blob_storage_id > 0 ";
		

		public final static	String	SQL_QUESTION_ARTICLES_WITH_DUPLICATE_NAMES  =  "select vendor_article_id " +
		"from vendor_article va, vendor_article_clsfn vac ";		    	    
		/**
		 * An article qualifies when another classification row with a different id, under the same
		 * vendor_article_id1, points at a vendor 1 article with the same short description.
		 */
		public final static	String 	SQLWHERE_QUESTION_ARTICLES_WITH_DUPLICATE_NAMES  = "where vac.vendor_article_id2 = va.vendor_article_id and va.vendor_id = 1 "
  			+ "and exists (select vendor_article_id "
  			+ "from vendor_article va1, vendor_article_clsfn vac1 "
  			+ "where vac1.vendor_article_id2 = va1.vendor_article_id "
  			+ "and va1.vendor_id = 1 "
			+ "and vac1.vendor_article_id1 = vac.vendor_article_id1 "
  			+ "and vac.vendor_article_clsfn_id !=  vac1.vendor_article_clsfn_id "
  			+ "and va1.short_description = va.short_description)" ;

		/**
		 * The reverse keeps classified vendor 1 articles for which no such twin exists; an article
		 * with several classification rows is tested once for each row.
		 */
		public final static	String 	SQLWHERE_REV_QUESTION_ARTICLES_WITH_DUPLICATE_NAMES  = "where vac.vendor_article_id2 = va.vendor_article_id and va.vendor_id = 1 "
	  		+ "and not exists (select vendor_article_id "
	  		+ "from vendor_article va1, vendor_article_clsfn vac1 "
	  		+ "where vac1.vendor_article_id2 = va1.vendor_article_id "
	  		+ "and va1.vendor_id = 1 "
			+ "and vac1.vendor_article_id1 = vac.vendor_article_id1 "
	  		+ "and vac.vendor_article_clsfn_id !=  vac1.vendor_article_clsfn_id "
	  		+ "and va1.short_description = va.short_description)" ;		

		public final static	String	SQL_QUESTION_WEB_BROCHURE_ARTICLES = " ";
	     
		/**
		 * Fixed argument 2 where the channel question has a "$"; the PARAM_TYPE_CHANNEL_NAME
		 * branch sends the same 2 when the find text gives '0'.
		 */
		public final static 	String	SQLWHERE_QUESTION_WEB_BROCHURE_ARTICLES = "select vendorarticleid from sp_vendor_article_children_recu(2)";  
	    public final static 	String	SQLWHERE_REV_QUESTION_WEB_BROCHURE_ARTICLES = "select vendor_article_id from sp_vendor_articles_not_in_web ";

	    /**
	     * DISTINCT removes duplicates that the comma join of va and pva could otherwise repeat.
	     */
	    public final static	String	SQL_QUESTION_ARTICLES_WITH_GROUP_CODE  = "select distinct va.vendor_article_id " +
	    											"from vendor_article va, vendor_article pva ";		   	    
	   
	    /**
	     * Compared case-insensitively with LIKE, so % or _ in the quoted value act as SQL
	     * wildcards.
	     */
	    public final static	String 	SQLWHERE_QUESTION_ARTICLES_WITH_GROUP_CODE  
	    									= "where va.preferred_vendor_article_id "
	    								+ "= pva.vendor_article_id and upper(pva.group_code) like upper($1) " ;
	   
	    
	    /**
	     * The reverse compares with <>, not NOT LIKE, so a value containing wildcards is matched
	     * literally here.
	     */
	    public final static	String 	SQLWHERE_REV_QUESTION_ARTICLES_WITH_GROUP_CODE  
	    									= "where va.preferred_vendor_article_id "
	    								+ "= pva.vendor_article_id and upper(pva.group_code) <> upper($1) " ;	    

		public final static	String	SQL_QUESTION_ARTICLES_WITH_MANUFACTURER_CODE  = "select distinct va.vendor_article_id " +
				"from vendor_article va, vendor_article pva ";		   	    

		/**
		 * Same LIKE rule on the preferred vendor article's manufacturer code.
		 */
		public final static	String 	SQLWHERE_QUESTION_ARTICLES_WITH_MANUFACTURER_CODE  
		= "where va.preferred_vendor_article_id "
			+ "= pva.vendor_article_id and upper(pva.manufacturer_code) like upper($1) " ;


		public final static	String 	SQLWHERE_REV_QUESTION_ARTICLES_WITH_MANUFACTURER_CODE  
		= "where va.preferred_vendor_article_id "
			+ "= pva.vendor_article_id and upper(pva.manufacturer_code) <> upper($1) " ;	  
		
		/**
		 * This question is built with wildcardSearch true, so the PARAM_TYPE_STRING branch writes
		 * the value as '%value%' and any bin code containing it matches.
		 */
		public final static	String	SQL_QUESTION_ARTICLES_WITH_BIN_LOCATION  = "select distinct va.vendor_article_id " +
				"from vendor_article va ";		   	    

		public final static	String 	SQLWHERE_QUESTION_ARTICLES_WITH_BIN_LOCATION  = "where upper(va.bin_loc_code) like upper($1) " ;

		/**
		 * NOT LIKE on a null bin code is never true, so the explicit null test is what puts
		 * articles without a bin code in the reverse list.
		 */
		public final static	String 	SQLWHERE_REV_QUESTION_ARTICLES_WITH_BIN_LOCATION  
		= "where upper(va.bin_loc_code) not like upper($1) or va.bin_loc_code is null " ;	
		

	    /**
	     * The brand name comes from domain_data rows of domain type 48 whose domain id is the
	     * preferred vendor article's brand id; pva is tied to va only by the WHERE constants.
	     */
	    public final static	String	SQL_QUESTION_ARTICLES_WITH_BRAND = "select distinct va.vendor_article_id from vendor_article va, vendor_article pva " +				
			"left outer join domain_data d on d.domain_type_domain_id = 48 and d.domain_id = pva.brand_domain_id "; 
	    
	    /**
	     * Requiring the domain type again here drops the rows where the outer join found no brand,
	     * so only named brands can match.
	     */
	    public final static	String 	SQLWHERE_QUESTION_ARTICLES_WITH_BRAND  =  "where va.preferred_vendor_article_id = pva.vendor_article_id " +
		   "and d.domain_type_domain_id = 48 and upper(d.domain_description) like upper($1) " ;
	   
	    /**
	     * The reverse also takes articles whose preferred vendor article has a null or zero brand
	     * id.
	     */
	    public final static	String 	SQLWHERE_REV_QUESTION_ARTICLES_WITH_BRAND  =  "where va.preferred_vendor_article_id = pva.vendor_article_id " +
		   "and (upper(d.domain_description) not like upper($1) or pva.brand_domain_id is null or pva.brand_domain_id = 0)";

		/**
		 * Both joins are outer joins, so articles without site rows still reach the WHERE clause,
		 * where the quantity test then removes them.
		 */
		public final static	String	SQL_QUESTION_ARTICLES_WITH_STOCK  =  "select distinct va.vendor_article_id " +
				"from vendor_article va left outer"
		+ " join vendor_article_site vas on va.vendor_article_id = vas.vendor_article_id"
		+ " left outer join site s on s.site_id = vas.site_id "; 
	    
	    /**
	     * Rows at a site coded 'ORDR' never count as stock; with & as -1, a positive quantity at
	     * any other site qualifies.
	     */
	    public final static	String 	SQLWHERE_QUESTION_ARTICLES_WITH_STOCK  =  "where vas.quantity > 0 "
	    									+ "and (& = -1 or vas.site_id = &) and s.site_code <> 'ORDR' " ;
	   
	    /**
	     * The reverse is "not in" over the same test, so articles with no site rows, or with stock
	     * only at 'ORDR', fall into it.
	     */
	    public final static	String 	SQLWHERE_REV_QUESTION_ARTICLES_WITH_STOCK  =  " where va.vendor_article_id " +
	    	"not in (select va1.vendor_article_id " +
	    		"from vendor_article va1 left outer " +
				" join vendor_article_site vas1 on va1.vendor_article_id = vas1.vendor_article_id " +
	    		"left outer join site s1 on s1.site_id = vas1.site_id "+
	    		"where(& = -1 or vas1.site_id = &)  and (vas1.quantity > 0) and (s1.site_code <> 'ORDR'))";
	    
		/**
		 * Outer join to movements by article id, so the WHERE clause must check that a movement
		 * row was found.
		 */
		public final static	String	SQL_QUESTION_ARTICLES_WITH_STOCKMOVE  =  "select distinct va.vendor_article_id " +
				"from vendor_article va left outer"
		+ " join stock_movement sm on sm.article_id = va.article_id "; 
	    
	    /**
	     * "&" takes the site and the bare "$" the stock movement type, each -1 when the find text
	     * gives '*', which makes that test always true.
	     */
	    public final static	String 	SQLWHERE_QUESTION_ARTICLES_WITH_STOCKMOVE  =  "where (& = -1 or sm.site_id = &) " +
		"and ($ = -1 or sm.reason_code_domain_id = $) and sm.stock_movement_id is not null" ;
	    
	    /**
	     * "not exists" also takes articles that have no movements at all.
	     */
	    public final static	String 	SQLWHERE_REV_QUESTION_ARTICLES_WITH_STOCKMOVE  =  " where not exists(select 1 from stock_movement sm1 " +
		"where sm1.article_id = va.article_id and (& = -1 or sm1.site_id = &) and ($ = -1 or sm1.reason_code_domain_id = $) ) ";

	    /**
	     * Single-table query; the price range and VAT code come from three quoted values in the
	     * find text.
	     */
	    public final static	String	SQL_QUESTION_ARTICLES_WITH_VAT_PRICE  =  "select distinct va.vendor_article_id " +
		"from vendor_article va " ;

		/**
		 * $1 and $2 bound the price inclusively, and both bare "$" take the VAT code, with -1
		 * allowing any code; for example quoted '5', '20' and '-1' give "va.price between 5 and 20
		 * and (-1 = -1 or ...)".
		 */
		public final static String	SQLWHERE_QUESTION_ARTICLES_WITH_VAT_PRICE = "where (va.price between $1 and $2) and ($ = -1 or va.vat_code_domain_id = $) ";

	    /**
	     * The reverse takes a null price, a price outside the range, or a VAT code that is null or
	     * different.
	     */
	    public final static String	SQLWHERE_REV_QUESTION_ARTICLES_WITH_VAT_PRICE = " where (va.price is null or va.price < $1 or va.price > $2) and ($ = -1 or va.vat_code_domain_id is null or va.vat_code_domain_id != $) ";
	    
		
		/**
		 * Each question stores one of these to pick the branch of genrateSql that reads its find
		 * text; getQuestionType returns it for an exact text match.
		 */
		public static final int PARAM_TYPE_NONE = 0;		
		public static final int PARAM_TYPE_ONE_DATE = 1;
		public static final int PARAM_TYPE_TWO_DATETIME = 2;
		public static final int PARAM_TYPE_TWO_DATE = 3;
		public static final int PARAM_TYPE_STRING = 4;
		public static final int PARAM_TYPE_SITE_ONLY = 5;
		public static final int PARAM_TYPE_SITE_AND_STOCKMOVETYPE = 6;
		public static final int PARAM_TYPE_DECIMAL = 7;
		public static final int PARAM_TYPE_SITE_AND_DECIMAL = 8;
		public static final int PARAM_TYPE_TWO_DECIMAL = 9;
		public static final int PARAM_TYPE_VAT_LIST = 10;
		public static final int PARAM_TYPE_TWO_DATE_AND_SITE = 11;
		public static final int PARAM_TYPE_CHANNEL_ID = 12;
		public static final int PARAM_TYPE_CHANNEL_NAME = 13;
		
		public static final int PARAM_TYPE_TWO_DATE_AND_SITE_AND_STRING = 14;
		
    /**
     * Entries in constructor order. getQuestion returns the first prefix match, so this order
     * decides which entry wins when the text of one question begins the text of another.
     */
    Vector questionList = new Vector(); 
    /**
     * Each call passes the display text, keywords, parameter type, base SQL, WHERE clause, reverse
     * WHERE clause and default report name; some also pass the wildcard and channel flags.
     */
    public Questions()
    {
    	// Blank first entry with no SQL. getQuestion tests whether the find text starts with " ",
    	// so any find text beginning with a space resolves to this entry.
    	questionList.add(new Question(" ", new String[]{}, PARAM_TYPE_NONE,"","","",null));

    	questionList.add(new Question(QUESTION_ARTICLES_WITH_STOCK, new String[]{"article","stock"}, PARAM_TYPE_SITE_ONLY, SQL_QUESTION_ARTICLES_WITH_STOCK, SQLWHERE_QUESTION_ARTICLES_WITH_STOCK,SQLWHERE_REV_QUESTION_ARTICLES_WITH_STOCK,"Article Listing"));
    	// The find text for this question carries two quoted values, the site and then the stock
    	// movement type, with '*' in either meaning all.
    	questionList.add(new Question(QUESTION_ARTICLES_WITH_STOCKMOVE, new String[]{"stock move","stock movement"}, PARAM_TYPE_SITE_AND_STOCKMOVETYPE, SQL_QUESTION_ARTICLES_WITH_STOCKMOVE, SQLWHERE_QUESTION_ARTICLES_WITH_STOCKMOVE, SQLWHERE_REV_QUESTION_ARTICLES_WITH_STOCKMOVE,"Stock Movement Report"));    	
    	
    	// Both goods-in date questions read two "dd/MM/yyyy HH:mm" values from the end of the find
    	// text.
    	questionList.add(new Question(QUESTION_PURCHASES_ACCEPTED, new String[]{"goods-in", "accept"}, PARAM_TYPE_TWO_DATETIME, SQL_QUESTION_PURCHASES_ACCEPTED, SQLWHERE_QUESTION_PURCHASES_ACCEPTED, SQLWHERE_REV_QUESTION_PURCHASES_ACCEPTED,"Customers Awaiting Products"));
    	// Reads the dates after " between " and a number after "Site", like the stock take
    	// question below.
    	questionList.add(new Question(QUESTION_PURCHASES_NOT_RECEIVED, new String[]{"goods-in", "not received"}, PARAM_TYPE_TWO_DATE_AND_SITE, SQL_QUESTION_PURCHASES_NOT_RECEIVED, SQLWHERE_QUESTION_PURCHASES_NOT_RECEIVED, SQLWHERE_REV_QUESTION_PURCHASES_NOT_RECEIVED,"Customers Awaiting Products"));
    	questionList.add(new Question(QUESTION_PURCHASES_REJECTED, new String[]{"goods-in", "reject"}, PARAM_TYPE_TWO_DATETIME, SQL_QUESTION_PURCHASES_REJECTED, SQLWHERE_QUESTION_PURCHASES_REJECTED, SQLWHERE_REV_QUESTION_PURCHASES_REJECTED,"Supplier Letter - Damages on Goods-In"));
    					
    	questionList.add(new Question(QUESTION_YES_STOCK_TAKE_BETWEEN, new String[]{"stock", "take", "since"}, PARAM_TYPE_TWO_DATE_AND_SITE, SQL_QUESTION_YES_STOCK_TAKE_BETWEEN, SQLWHERE_QUESTION_YES_STOCK_TAKE_BETWEEN,SQLWHERE_REV_QUESTION_YES_STOCK_TAKE_BETWEEN,"Form - Article Stocktake"));

		// Uses $a rather than $1, so its date pair becomes two function arguments instead of a
		// between range.
		questionList.add(new Question(QUESTION_ARTICLES_WITH_SALES, new String[]{"article","sale"}, PARAM_TYPE_TWO_DATETIME, SQL_QUESTION_ARTICLES_WITH_SALES, SQLWHERE_QUESTION_ARTICLES_WITH_SALES, SQLWHERE_REV_QUESTION_ARTICLES_WITH_SALES,"Form - Shop Floor Replenishment"));
		
		// Decimal questions compare the quoted price to two decimals; a price that cannot be read
		// is written as -1.
		questionList.add(new Question(QUESTION_ARTICLES_WITH_SPECIFIC_RETAIL_PRICE, new String[]{"article","specific","price"}, PARAM_TYPE_DECIMAL, SQL_QUESTION_ARTICLES_WITH_SPECIFIC_RETAIL_PRICE, SQLWHERE_QUESTION_ARTICLES_WITH_SPECFIC_RETAIL_PRICE, SQLWHERE_REV_QUESTION_ARTICLES_WITH_SPECIFIC_RETAIL_PRICE,"Replenishment Report by Article "));
		questionList.add(new Question(QUESTION_ARTICLES_WITH_LOCAL_PRICES, new String[]{"article","local","price"}, PARAM_TYPE_SITE_ONLY, SQL_QUESTION_ARTICLES_WITH_LOCAL_PRICES, SQLWHERE_QUESTION_ARTICLES_WITH_LOCAL_PRICES, SQLWHERE_REV_QUESTION_ARTICLES_WITH_LOCAL_PRICES,"Article Listing"));
		questionList.add(new Question(QUESTION_ARTICLES_WITH_SPECIFIC_TRADE_PRICE, new String[]{"article","specific","trade","price"}, PARAM_TYPE_DECIMAL, SQL_QUESTION_ARTICLES_WITH_SPECIFIC_TRADE_PRICE, SQLWHERE_QUESTION_ARTICLES_WITH_SPECFIC_TRADE_PRICE, SQLWHERE_REV_QUESTION_ARTICLES_WITH_SPECIFIC_TRADE_PRICE,"Replenishment Report by Article "));
		questionList.add(new Question(QUESTION_ARTICLES_WITH_NO_TRADE_PRICE, new String[]{"article","no","trade","price"}, PARAM_TYPE_NONE, SQL_QUESTION_ARTICLES_WITH_NO_TRADE_PRICE, SQLWHERE_QUESTION_ARTICLES_WITH_NO_TRADE_PRICE, SQLWHERE_REV_QUESTION_ARTICLES_WITH_NO_TRADE_PRICE,"Article Listing"));
		questionList.add(new Question(QUESTION_ARTICLES_WITH_NO_WEIGHT, new String[]{"article","no","weight"}, PARAM_TYPE_NONE, SQL_QUESTION_ARTICLES_WITH_NO_WEIGHT, SQLWHERE_QUESTION_ARTICLES_WITH_NO_WEIGHT, SQLWHERE_REV_QUESTION_ARTICLES_WITH_NO_WEIGHT,"Article Listing"));
		questionList.add(new Question(QUESTION_ARTICLES_WITH_NO_PICTURE, new String[]{"article","no","picture"}, PARAM_TYPE_NONE, SQL_QUESTION_ARTICLES_WITH_NO_PICTURE, SQLWHERE_QUESTION_ARTICLES_WITH_NO_PICTURE, SQLWHERE_REV_QUESTION_ARTICLES_WITH_NO_PICTURE,"Article Listing"));
		
		questionList.add(new Question(QUESTION_ARTICLES_WITH_NO_FULL_TEXT, new String[]{"article","no","text"}, PARAM_TYPE_NONE, SQL_QUESTION_ARTICLES_WITH_NO_FULL_TEXT, SQLWHERE_QUESTION_ARTICLES_WITH_NO_FULL_TEXT, SQLWHERE_REV_QUESTION_ARTICLES_WITH_NO_FULL_TEXT,"Article Listing"));
		
		questionList.add(new Question(QUESTION_ARTICLES_WITH_DUPLICATE_NAMES, new String[]{"article","duplicate"}, PARAM_TYPE_NONE, SQL_QUESTION_ARTICLES_WITH_DUPLICATE_NAMES, SQLWHERE_QUESTION_ARTICLES_WITH_DUPLICATE_NAMES, SQLWHERE_REV_QUESTION_ARTICLES_WITH_DUPLICATE_NAMES,"Article Listing"));
		
		
		questionList.add(new Question(QUESTION_ARTICLES_WITH_GROUP_CODE, new String[]{"article","group code"}, PARAM_TYPE_STRING, SQL_QUESTION_ARTICLES_WITH_GROUP_CODE, SQLWHERE_QUESTION_ARTICLES_WITH_GROUP_CODE, SQLWHERE_REV_QUESTION_ARTICLES_WITH_GROUP_CODE,"Replenishment Report by Article "));  
		questionList.add(new Question(QUESTION_ARTICLES_WITH_MANUFACTURER_CODE, new String[]{"article","manufacturer code"}, PARAM_TYPE_STRING, SQL_QUESTION_ARTICLES_WITH_MANUFACTURER_CODE, SQLWHERE_QUESTION_ARTICLES_WITH_MANUFACTURER_CODE, SQLWHERE_REV_QUESTION_ARTICLES_WITH_MANUFACTURER_CODE,"Replenishment Report by Article "));  
		// The extra true turns on wildcardSearch, so the bin code matches when it contains the
		// quoted text anywhere.
		questionList.add(new Question(QUESTION_ARTICLES_WITH_BIN_LOCATION, new String[]{"article","bin loc"}, PARAM_TYPE_STRING, SQL_QUESTION_ARTICLES_WITH_BIN_LOCATION, SQLWHERE_QUESTION_ARTICLES_WITH_BIN_LOCATION, SQLWHERE_REV_QUESTION_ARTICLES_WITH_BIN_LOCATION,"Replenishment Report by Article ",true));  
		
		questionList.add(new Question(QUESTION_ARTICLES_WITH_BRAND, new String[]{"article","brand"}, PARAM_TYPE_STRING, SQL_QUESTION_ARTICLES_WITH_BRAND, SQLWHERE_QUESTION_ARTICLES_WITH_BRAND, SQLWHERE_REV_QUESTION_ARTICLES_WITH_BRAND,"Replenishment Report by Article "));
		
		questionList.add(new Question(QUESTION_ARTICLES_ENTERED_TWICE, new String[]{"article", "twice"}, PARAM_TYPE_NONE, SQL_QUESTION_ARTICLES_ENTERED_TWICE, SQLWHERE_QUESTION_ARTICLES_ENTERED_TWICE, SQLWHERE_REV_QUESTION_ARTICLES_ENTERED_TWICE,"Replenishment Report by Article ")); 
		

		// The final true marks the question channel-associated, so the inclusion methods collect
		// pairs of article id and channel id from the first two columns.
		questionList.add(new Question(QUESTION_ARTICLES_WITH_FEED_ERROR, new String[]{"article","feed error"}, PARAM_TYPE_CHANNEL_ID, SQL_QUESTION_ARTICLES_WITH_FEED_ERROR, SQLWHERE_QUESTION_ARTICLES_WITH_FEED_ERROR, SQLWHERE_REV_QUESTION_ARTICLES_WITH_FEED_ERROR,"Article Listing", false, true));
		questionList.add(new Question(QUESTION_ARTICLES_WITH_FEED_PENDING, new String[]{"article","feed pending"}, PARAM_TYPE_CHANNEL_ID, SQL_QUESTION_ARTICLES_WITH_FEED_PENDING, SQLWHERE_QUESTION_ARTICLES_WITH_FEED_PENDING, SQLWHERE_REV_QUESTION_ARTICLES_WITH_FEED_PENDING,"Article Listing", false, true));

		questionList.add(new Question(QUESTION_ARTICLES_WITH_VAT_PRICE, new String[]{"price range","vat code"}, PARAM_TYPE_VAT_LIST, SQL_QUESTION_ARTICLES_WITH_VAT_PRICE, SQLWHERE_QUESTION_ARTICLES_WITH_VAT_PRICE, SQLWHERE_REV_QUESTION_ARTICLES_WITH_VAT_PRICE,"Article Listing"));

		questionList.add(new Question(QUESTION_ARTICLES_UPLOADED_TO_CHANNEL, new String[]{"article","uploaded to channel"}, PARAM_TYPE_CHANNEL_ID, SQL_QUESTION_ARTICLES_UPLOADED_TO_CHANNEL, SQLWHERE_QUESTION_ARTICLES_UPLOADED_TO_CHANNEL, SQLWHERE_REV_QUESTION_ARTICLES_UPLOADED_TO_CHANNEL,"Article Listing", false, true));
		
		// Passes false for both flags, so results are single ids from the one column this query
		// returns.
		questionList.add(new Question(QUESTION_ARTICLES_INCLUDED_IN_CHANNEL, new String[]{"article","in the Multichannel Centre"}, PARAM_TYPE_CHANNEL_NAME, SQL_QUESTION_ARTICLES_INCLUDED_IN_CHANNEL, SQLWHERE_QUESTION_ARTICLES_INCLUDED_IN_CHANNEL, SQLWHERE_REV_QUESTION_ARTICLES_INCLUDED_IN_CHANNEL,"Article Listing", false, false));
				
		// The find text for these carries a count just before " Articles between ", then the two
		// dates and a trailing site number.
		questionList.add(new Question(QUESTION_MOST_PROFITABLE, new String[]{"most", "profitable" , "since"}, PARAM_TYPE_TWO_DATE_AND_SITE_AND_STRING, SQL_QUESTION_MOST_PROFITABLE, SQLWHERE_QUESTION_MOST_PROFITABLE, SQLWHERE_REV_QUESTION_MOST_PROFITABLE,"Article League Table"));
		questionList.add(new Question(QUESTION_MOST_REVENUE, new String[]{"most", "revenue", "since"}, PARAM_TYPE_TWO_DATE_AND_SITE_AND_STRING, SQL_QUESTION_MOST_REVENUE, SQLWHERE_QUESTION_MOST_REVENUE, SQLWHERE_REV_QUESTION_MOST_REVENUE,"Article League Table"));
		questionList.add(new Question(QUESTION_MOST_SALES, new String[]{"most", "sales", "since"}, PARAM_TYPE_TWO_DATE_AND_SITE_AND_STRING, SQL_QUESTION_MOST_SALES, SQLWHERE_QUESTION_MOST_SALES, SQLWHERE_REV_QUESTION_MOST_SALES,"Article League Table"));
    }
    
    /**
     * Follows the same first-prefix-match rule as getQuestion.
     */
    public boolean isQuestion(String question)
    {
    	if (getQuestion(question) != null) return true;
    	return false;
    }
    
    /**
     * Returns the display texts in list order, including the blank first entry.
     */
    public Vector getQuestionsAsStrings()
    {
    	Vector stringVector = new Vector();
    	for (int i = 0; i < questionList.size(); i++)
    	{
    		stringVector.add(((Question)questionList.get(i)).getQuestion());
    	}
    	return stringVector;
    }
    
    /**
     * Walks the list in order and returns the first entry whose text, with any trailing "..."
     * removed, begins the given text, ignoring case; for example "Articles in stock at site 'X'"
     * resolves to the in-stock question. Returns null when nothing matches.
     */
    public Question getQuestion(String question)
    {
    	for (int i = 0; i < questionList.size(); i++)
    	{
    		Question theQuestion = (Question)questionList.get(i);
    		String finalQuestion = theQuestion.getQuestion();
    		// The trim is only used for the test; the cut removes the last three characters of the
    		// untrimmed text.
    		if (finalQuestion.trim().endsWith("..."))
    		{
    			finalQuestion = finalQuestion.substring(0,finalQuestion.length()-3);
    		}
    		if (question.toLowerCase().startsWith(finalQuestion.toLowerCase()))
    		{
    			return theQuestion;
    		}
    	}
    	return null;
    }
    
    /**
     * Unlike getQuestion, this needs the whole text, ignoring case. It returns -1 when nothing
     * matches, a value no PARAM_TYPE constant uses.
     */
    public int getQuestionType(String question)
    {
    	for (int i = 0; i < questionList.size(); i++)
    	{
    		Question theQuestion = (Question)questionList.get(i);
    		if (theQuestion.getQuestion().equalsIgnoreCase(question))
    		{
    			return (theQuestion.getParamType());
    		}
    	}
    	return -1;
    } 
    
    /**
     * Returns the list field itself, so any change a caller makes to it changes this object's
     * questions.
     */
    public Vector getQuestions()
    {
    	return questionList;
    }
    
	/**
	 * Non-static inner class, so each instance is created through a Questions object. It holds one
	 * question's SQL pieces and flags, and builds and runs its query.
	 */
	public class Question
	{
		int paramType = 0;
		String question;
		String[] mandatoryKeyWords;
		/**
		 * Start of the query; exactly one of sqlWhere or sqlWhereReverse is appended to it before
		 * its placeholders are filled.
		 */
		String sql;
		String sqlWhere;
		String sqlWhereReverse;
		String defaultReport;
		int siteId;
		/**
		 * Only read by the PARAM_TYPE_STRING branch of genrateSql.
		 */
		boolean wildcardSearch = false;
		/**
		 * Makes the inclusion methods collect two columns per row instead of one.
		 */
		boolean isChannelAssociated = false;

		/**
		 * Defaults wildcardSearch to false.
		 */
		public Question(String question, String[] mandatoryKeyWords, int paramType, String sql, String sqlWhere, String sqlWhereReverse, String defaultReport)
		{
			this(question, mandatoryKeyWords, paramType, sql, sqlWhere, sqlWhereReverse, defaultReport, false) ;
		}

		/**
		 * Defaults isChannelAssociated to false.
		 */
		public Question(String question, String[] mandatoryKeyWords, int paramType, String sql, String sqlWhere, String sqlWhereReverse, String defaultReport, boolean wildcardSearch)
		{
			this(question, mandatoryKeyWords, paramType, sql, sqlWhere, sqlWhereReverse, defaultReport, wildcardSearch , false) ;
		}

		public Question(String question, String[] mandatoryKeyWords, int paramType, String sql, String sqlWhere, String sqlWhereReverse, String defaultReport, boolean wildcardSearch, boolean isChannelAssociated )
		{
			this.question = question;
			this.mandatoryKeyWords = mandatoryKeyWords;
			this.paramType = paramType;
			this.sql = sql;
			this.sqlWhere = sqlWhere;
			this.sqlWhereReverse = sqlWhereReverse;
			this.defaultReport = defaultReport;
			this.wildcardSearch = wildcardSearch;
			this.isChannelAssociated = isChannelAssociated;
		}
        
		public String getQuestion() { return question; }
		public String[] getMandatoryKeyWords() { return mandatoryKeyWords; }
		public int getParamType() { return paramType; }
		public String getDefaultReport() { return defaultReport; }
		public boolean isChannelAssociated() { return isChannelAssociated; }
		/**
		 * Returns Integer ids, or for channel-associated questions two-element Vectors of article
		 * id and channel id. Returns null when building or running the SQL raises SQLException,
		 * for example a non-numeric channel value; a malformed date or count in the find text
		 * surfaces as ParseException instead.
		 */
		public Vector getInclusionVector(PersistenceManager pm, String findStr, boolean reverse) throws ParseException
		{
			Vector list = new Vector();
			try
			{
				String sql = this.sql;
				
				// reverse selects the complementary WHERE clause; placeholders are filled
				// afterwards, so both clauses receive the same values from the find text.
				sql =sql +  (reverse? this.sqlWhereReverse:this.sqlWhere);
				
				sql = genrateSql(pm, findStr, sql);
				// The finally block closes the statement whether the query succeeds or throws.
				Statement stmt = pm.getConnection().createStatement();
				try
				{
					ResultSet rs = stmt.executeQuery(sql);
			        while (rs.next())
			        {
			        	if (!isChannelAssociated)
			        	{
			        	 list.add(new Integer(rs.getInt(1)));
			        	} else
			        	{
			        		Vector vec = new Vector();
			        		vec.add(new Integer(rs.getInt(1)));
			        		vec.add(new Integer(rs.getInt(2)));
			        		list.add(vec);
			        	}	
			        }
			        return list;
				} finally
				{
					if (stmt != null) stmt.close();
				}
			}
			catch (SQLException e)
			{
				return null;
			}
		}
	
		/**
		 * Same steps as getInclusionVector, but the collected Vector goes through
		 * ArrayHelper.convertVectorToArrayInt. On SQLException it returns an empty array, which is
		 * also the result when no rows match.
		 */
		public int[] getInclusionList(PersistenceManager pm, String findStr, boolean reverse) throws ParseException
		{
			Vector list = new Vector();
			try
			{
				String sql = this.sql;
				
				sql =sql +  (reverse? this.sqlWhereReverse:this.sqlWhere);
				System.out.println("L410: " + sql);
				sql = genrateSql(pm, findStr, sql);
				Statement stmt = pm.getConnection().createStatement();
				try
				{
					ResultSet rs = stmt.executeQuery(sql);
			        while (rs.next())
			        {
			        	if (!isChannelAssociated)
			        	{
			        	 list.add(new Integer(rs.getInt(1)));
			        	} else
			        	{
			        		Vector vec = new Vector();
			        		vec.add(new Integer(rs.getInt(1)));
			        		vec.add(new Integer(rs.getInt(2)));
			        		list.add(vec);
			        	}	
			        }
				} finally
				{
					if (stmt != null) stmt.close();
				}
			}
			catch (SQLException e)
			{
				return new int[]{};
			}
			return ArrayHelper.convertVectorToArrayInt(list);
		}
		
		/**
		 * Takes the connection and the default site id from the PersistenceManager.
		 */
		private String genrateSql(PersistenceManager pm, String findStr, String sql) throws ParseException, SQLException
		{
			return genrateSql(pm.getConnection(), findStr, sql, pm.getSiteId());
		}
		
		
		/**
		 * Replaces placeholders in sql with values parsed from findStr. Each branch must remove
		 * every "$" it finds, and for site types every "&". Otherwise the loop runs again on the
		 * same text. SQLException and ParseException are printed and rethrown. Any other
		 * exception, such as an out-of-range substring on short find text, is printed and
		 * rethrown as a ParseException.
		 */
		public String genrateSql(Connection conn, String findStr, String sql, int defaultSiteId) throws ParseException, SQLException
		{
			String sqlPart1;
			String sqlPart2;
			String seperator;
			try
			{
				// The "&" part of the test only applies to the two site-driven types, which may
				// hold "&" with no "$". Other types left with only "&" skip the loop and reach the
				// default-site step at its end.
				while (sql.indexOf("$") > -1 || (sql.indexOf("&") > -1 && (paramType == PARAM_TYPE_SITE_ONLY || paramType == PARAM_TYPE_SITE_AND_STOCKMOVETYPE)))
				{
					System.out.println("L40: " + sql);
					// With neither $1 nor $a present, sqlPart1 stays the whole SQL and sqlPart2
					// empty, so anything a branch writes between the two parts lands at the end.
					sqlPart1 = sql;
					sqlPart2 = "";
					seperator = "";
					// $1 takes priority over $a. The separator later joins a date pair: " and "
					// gives "between 'a' and 'b'" for $1, and ", " gives a function argument pair
					// for $a.
					if (sql.indexOf("$1") > -1)
					{
						sqlPart1 = sql.substring(0,sql.indexOf("$1"));
						sqlPart2 = sql.substring(sql.indexOf("$1") + 2);
						seperator = " and ";
					}
					else if (sql.indexOf("$a") > -1)
					{
						sqlPart1 = sql.substring(0,sql.indexOf("$a"));
						sqlPart2 = sql.substring(sql.indexOf("$a") + 2);
						seperator = ", ";
					}

					// Reads the last ten characters of the find text as dd/MM/yyyy and writes the
					// date as a quoted MM/dd/yyyy literal at the split point.
					if (paramType == PARAM_TYPE_ONE_DATE)
					{
				    	SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
				    	SimpleDateFormat sdf1 = new SimpleDateFormat("MM/dd/yyyy");
				    	Date singleDate = null;
				    	try	
				    	{
				    		singleDate = sdf.parse(findStr.trim().substring(findStr.length()-10));
				    	}
				    	catch (ParseException e)
				    	{
				    		// The new exception keeps the original error offset but replaces the
				    		// message.
				    		throw new ParseException("Invalid date in find text", e.getErrorOffset());
				    	}
						sql = sqlPart1 + "'" + sdf1.format(singleDate) + "' " + sqlPart2;
					}
					else if (paramType == PARAM_TYPE_TWO_DATE_AND_SITE)
					{
				    	SimpleDateFormat sdf1 = new SimpleDateFormat("MM/dd/yyyy");
				    	SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
				    	Calendar c = Calendar.getInstance(); 
						Date fromDate = null;
						Date toDate = null;
						
						// Cuts everything up to and including " between ", nine characters. The
						// rest must start "dd/MM/yyyy and dd/MM/yyyy": the from date takes
						// characters 0 to 9, and the to date 15 to 24, because " and " is five
						// characters.
						findStr = findStr.substring(findStr.indexOf(" between ")+9);
						fromDate = sdf.parse(findStr.substring(0,10));
						String toDateStr = findStr.substring(15,25);
						toDate = sdf.parse(toDateStr);
						c.setTime(toDate); 
						// The to date moves one day forward, so times during the last entered day,
						// later than its midnight, still fall inside the between range.
						c.add(Calendar.DAY_OF_YEAR,1);
						toDate = c.getTime();

						// Everything from five characters after "Site" to the end must be one
						// number, since numericValue rejects anything else with SQLException;
						// "Site 3" gives 3.
						String site = numericValue(findStr.substring(findStr.indexOf("Site") + 5, findStr.length()));
						
						// $1 gets the from date, then $2 the shifted to date, both as quoted
						// MM/dd/yyyy.
						sql = sqlPart1 + " '" + sdf1.format(fromDate) + "' " +  sqlPart2;
						if (sql.indexOf("$2") > -1)
						{
							sqlPart1 = sql.substring(0,sql.indexOf("$2"));
							sqlPart2 = sql.substring(sql.indexOf("$2") + 2);
							sql = sqlPart1 + "'" + sdf1.format(toDate) + "' " +  sqlPart2;
						}
						
						if (sql.indexOf("&") > -1)
						{
							// String.replace changes every "&", so a clause that uses the site
							// twice, as "& = -1 or st.site_id = &", gets the same number in both
							// places.
							sql = sql.replace("&",site);
						}
						
					}
					
					else if (paramType == PARAM_TYPE_TWO_DATE_AND_SITE_AND_STRING)
					{
				    	SimpleDateFormat sdf1 = new SimpleDateFormat("MM/dd/yyyy");
				    	SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
				    	Calendar c = Calendar.getInstance(); 
						Date fromDate = null;
						Date toDate = null;
						
						// Takes the word just before " Articles between ": for "Most Sales 10
						// Articles between ..." the prefix is "Most Sales 10", and the text after
						// its last space is "10". Without that phrase, substring gets -1 and
						// throws, which the outer handler reports as ParseException.
						String numArticles = numericValue(findStr.substring(findStr.substring(0, findStr.indexOf(" Articles between ")).lastIndexOf(" ")+1, findStr.indexOf(" Articles between ")));
						findStr = findStr.substring(findStr.indexOf(" between ")+9);
						fromDate = sdf.parse(findStr.substring(0,10));
						String toDateStr = findStr.substring(15,25);
						toDate = sdf.parse(toDateStr);
						c.setTime(toDate); 
						c.add(Calendar.DAY_OF_YEAR,1);
						toDate = c.getTime();

						// The site is read exactly as in the branch above, from five characters
						// after "Site" to the end.
						int siteIdx = findStr.indexOf("Site") + 5;
						int siteIdxEnd = findStr.length(); 
						String site = numericValue(findStr.substring(siteIdx,siteIdxEnd));
						
						sql = sqlPart1 + " '" + sdf1.format(fromDate) + "' " +  sqlPart2;
						if (sql.indexOf("$2") > -1)
						{
							sqlPart1 = sql.substring(0,sql.indexOf("$2"));
							sqlPart2 = sql.substring(sql.indexOf("$2") + 2);
							sql = sqlPart1 + "'" + sdf1.format(toDate) + "' " +  sqlPart2;
						}
						
						if (sql.indexOf("&") > -1)
						{
							sql = sql.replace("&",site);
						}
					
						// Runs after $1 and $2 are gone, so replacing every remaining "$" only
						// touches the "first $" or "skip $" count; done earlier, it would turn
						// "$1" into the count followed by 1.
						if (sql.indexOf("$") > -1)
						{
							sql = sql.replace("$",numArticles);
						}
						
					}
					else if (paramType == PARAM_TYPE_TWO_DATETIME)
					{
				    	// Both values come from the end of the find text. The from value is read
				    	// from the last 37 characters: two 16-character "dd/MM/yyyy HH:mm" values
				    	// plus five for " and ". Its parse stops after the first 16, and the to
				    	// value is the last 16.
				    	SimpleDateFormat sdf1 = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
						String inputFormat = "dd/MM/yyyy HH:mm";
						SimpleDateFormat sdf = new SimpleDateFormat(inputFormat);
				    	Date fromDate = null;
						Date toDate = null;
						
						
				    	try	
				    	{
				    		fromDate = sdf.parse(findStr.trim().substring(findStr.length()-((inputFormat.length() * 2) + 5)));
				    		toDate = sdf.parse(findStr.trim().substring(findStr.length()-inputFormat.length()));
				    	}
				    	catch (ParseException e)
				    	{
				    		throw new ParseException("Invalid date in find text", e.getErrorOffset());
				    	}
						// The pair is joined with the separator chosen above and written in
						// MM/dd/yyyy HH:mm:ss, so seconds are always :00.
						sql = sqlPart1 + "'" + sdf1.format(fromDate) + "'" + seperator + "'" + sdf1.format(toDate) + "' " + sqlPart2;
					}
					else if (paramType == PARAM_TYPE_TWO_DATE)
					{
						// Same end-of-text reading with ten-character dates, the last 25
						// characters holding "from and to". Unlike the date-and-site branches, the
						// to date is not moved forward here.
						String inputFormat =  "dd/MM/yyyy";
						SimpleDateFormat sdf =  new SimpleDateFormat(inputFormat);
						SimpleDateFormat sdf1 = new SimpleDateFormat("MM/dd/yyyy");
		    			Date fromDate = null;
						Date toDate = null;
						try
						{
							fromDate = sdf.parse(findStr.trim().substring(findStr.length()-((inputFormat.length() * 2) + 5)));
							toDate = sdf.parse(findStr.trim().substring(findStr.length()-inputFormat.length()));
						} catch (ParseException e)
						{
				    		throw new ParseException("Invalid date in find text", e.getErrorOffset());
				    	}
						sql = sqlPart1 + "'" + sdf1.format(fromDate) + "'" + seperator + "'" + sdf1.format(toDate) + "' " + sqlPart2;
					}
					else if (paramType == PARAM_TYPE_STRING)
					{
						// Takes the text between the first two single quotes. A quote at position
						// 0 is not accepted as the opening one, and without a pair the value stays
						// empty and $1 becomes ''.
						String charString = "";
						int firstIndex = 0;
						int secondIndex = 0;
						firstIndex = findStr.indexOf("'");
						if (firstIndex > 0)
						{
							firstIndex++;
							secondIndex = findStr.indexOf("'", firstIndex);
							if (secondIndex > 0)
							{
								charString = findStr.trim().substring(firstIndex, secondIndex);
							}
						}
						// Doubling single quotes keeps the value inside one SQL string literal.
						charString = charString.replace("'", "''");
						if (!isWildcardSearch())
						{
							sql = sqlPart1 + "'" + charString + "'" + sqlPart2;
						} else
						{
							// Wildcard questions match any value containing the text; for example
							// 'A1' becomes '%A1%'.
							sql = sqlPart1 + "'%" + charString + "%'" + sqlPart2;							
						}
					}
					else if (paramType == PARAM_TYPE_DECIMAL)
					{
						String charString = "";
						int firstIndex = 0;
						int secondIndex = 0;
						firstIndex = findStr.indexOf("'");
						if (firstIndex > 0)
						{
							firstIndex++;
							secondIndex = findStr.indexOf("'", firstIndex);
							if (secondIndex > 0)
							{
								charString = findStr.trim().substring(firstIndex, secondIndex);
								try
								{
									// The quoted value goes through Float and is formatted with
									// two decimals to match the DECIMAL(10,2) casts, for example
									// '12.5' becomes 12.50; text that does not parse becomes -1.
									BigDecimal bd = new BigDecimal(Float.parseFloat(charString));
									DecimalFormat d = new DecimalFormat("#0.00");
									charString = d.format(bd);
								} catch (Exception eee)
								{
									charString = "-1";
								}
							}
						}
						// Written without quotes; with no quoted pair in the find text, $1 is
						// replaced by nothing.
						sql = sqlPart1 + charString + sqlPart2;
					}

					else if (paramType == PARAM_TYPE_VAT_LIST)
					{
						// Reads three quoted values in turn, each search starting past the
						// previous closing quote: price from, price to, then VAT code.
						String priceFromString = "";
						int firstIndex = 0;
						int secondIndex = 0;
						firstIndex = findStr.indexOf("'");
						if (firstIndex > 0)
						{
							firstIndex++;
							secondIndex = findStr.indexOf("'", firstIndex);
							if (secondIndex > 0)
							{
								priceFromString = findStr.trim().substring(firstIndex, secondIndex);
							}
						}
						
						String priceToString = "";
						int thirdIndex = secondIndex + 1;
						int fourthIndex = 0;
						// If the first pair was missing, secondIndex is still 0 and this search
						// starts at index 1.
						thirdIndex = findStr.indexOf("'", thirdIndex);
						if (thirdIndex > 0)
						{
							thirdIndex++;
							fourthIndex = findStr.indexOf("'", thirdIndex);
							if (fourthIndex > 0)
							{
								priceToString = findStr.trim().substring(thirdIndex, fourthIndex);
							}
						}
						
						// $1 and $2 are replaced before the loop below, which would otherwise
						// overwrite their "$" with the VAT code.
						sql = sql.substring(0,sql.indexOf("$1"))
							+ numericValue(priceFromString)
							+ sql.substring(sql.indexOf("$1") + 2);
						sql = sql.substring(0,sql.indexOf("$2"))
						+ numericValue(priceToString)
						+ sql.substring(sql.indexOf("$2") + 2);
						
						String vatRateString = "";
						int fifthIndex = fourthIndex + 1;
						int sixthIndex = 0;
						fifthIndex = findStr.indexOf("'", fifthIndex);
						if (fifthIndex > 0)
						{
							fifthIndex++;
							sixthIndex = findStr.indexOf("'", fifthIndex);
							if (sixthIndex > 0)
							{
								vatRateString = findStr.trim().substring(fifthIndex, sixthIndex);
							}
						}
						// numericValue turns a missing or non-numeric VAT value into SQLException,
						// which the inclusion methods report as null or an empty array.
						vatRateString = numericValue(vatRateString);
						
						// Every bare "$" takes the VAT code, so both sides of "$ = -1 or
						// va.vat_code_domain_id = $" agree.
						while (sql.indexOf("$") > -1)
						{
							sql = sql.substring(0,sql.indexOf("$"))
							+ vatRateString
							+ sql.substring(sql.indexOf("$") + 1);
						}
						System.out.println(sql);
					}
					else if (paramType == PARAM_TYPE_SITE_ONLY)
					{
						// '*' as the first quoted value gives -1, which makes every "& = -1 or ...
						// = &" test true for all sites; any other value is passed to
						// Site.getSiteId on the same connection.
						sqlPart1 = sql.substring(0,sql.indexOf("&"));
						sqlPart2 = sql.substring(sql.indexOf("&") + 1);
						
						String charString = "";
						int firstIndex = 0;
						int secondIndex = 0;
						firstIndex = findStr.indexOf("'");
						if (firstIndex > 0)
						{
							firstIndex++;
							secondIndex = findStr.indexOf("'", firstIndex);
							if (secondIndex > 0)
							{
								charString = findStr.trim().substring(firstIndex, secondIndex);
							}
						}
						
						int siteId = 0;
						if (charString.equals("*"))
						{
							siteId = -1;	
						} else
						{
							siteId = Site.getSiteId(conn, charString);							
						}
						
						// Every "&" gets the same site id; these questions have no "$", so the
						// outer loop ends after this pass.
						while (sql.indexOf("&") > -1)
						{
							sql = sql.substring(0,sql.indexOf("&"))
							+ siteId
							+ sql.substring(sql.indexOf("&") + 1);
						}
						
						
					}
					else if (paramType == PARAM_TYPE_CHANNEL_ID)
					{
						// The first "$" is the argument of sp_recurse_build_tree in the base
						// query.
						sqlPart1 = sql.substring(0,sql.indexOf("$"));
						sqlPart2 = sql.substring(sql.indexOf("$") + 1);
						System.out.println(sqlPart1 + sqlPart2);
						
						String charString = "";
						int firstIndex = 0;
						int secondIndex = 0;
						int thirdIndex = 0;
						int lastIndex = 0;
						
						// First quoted value fills the first placeholder
						firstIndex = findStr.indexOf("'");
						if (firstIndex > 0)
						{
							firstIndex++;
							secondIndex = findStr.indexOf("'", firstIndex);
							if (secondIndex > 0)
							{
								charString = findStr.trim().substring(firstIndex, secondIndex);
							}
						}
						
						// numericValue only admits a number, so a non-numeric value fails with
						// SQLException, which the inclusion methods turn into null or an empty
						// array.
						sql = sqlPart1 + numericValue(charString) + sqlPart2;
						
						
						// Second quoted value is the channel filter; "0" means no filter
						sqlPart1 = sql.substring(0,sql.indexOf("$"));
						sqlPart2 = sql.substring(sql.indexOf("$") + 1);
						
						// The search for the second value starts just past the first closing
						// quote. If no second value is found, charString stays "0" and no
						// channel filter is applied.
						charString = "0";
						secondIndex++;
						thirdIndex = findStr.indexOf("'", secondIndex);
						if (thirdIndex > 0)
						{
							thirdIndex++;
							lastIndex = findStr.indexOf("'", thirdIndex);
							if (lastIndex > 0)
							{
								charString = findStr.trim().substring(thirdIndex, lastIndex);
							}
						}
						// The filter extends the left join condition, for example "on
						// sp.vendorarticleid = vac.vendor_article_id and channel_id = 5".
						sql = sqlPart1 + (charString.equals("0") ? "" : "and channel_id = " + numericValue(charString) + "\n") + sqlPart2;

						System.out.println("P349899: " + sql);
					}
					else if (paramType == PARAM_TYPE_CHANNEL_NAME)
					{
						// The only "$" in these queries is the argument of the stored procedure.
						sqlPart1 = sql.substring(0,sql.indexOf("$"));
						sqlPart2 = sql.substring(sql.indexOf("$") + 1);
						System.out.println(sqlPart1 + sqlPart2);
						
						String charString = "";
						int firstIndex = 0;
						int secondIndex = 0;
						
						
						firstIndex = findStr.indexOf("'");
						if (firstIndex > 0)
						{
							firstIndex++;
							secondIndex = findStr.indexOf("'", firstIndex);
							if (secondIndex > 0)
							{
								charString = findStr.trim().substring(firstIndex, secondIndex);
							}
						}
						
						// '0' is sent as 2, the same argument
						// SQLWHERE_QUESTION_WEB_BROCHURE_ARTICLES passes as a constant; any other
						// value must be a number.
						sql = sqlPart1 + (charString.equals("0") ? "2" : numericValue(charString)) + sqlPart2;
						System.out.println("P349900: " + sql);
					}
					
					else if ((paramType == PARAM_TYPE_SITE_AND_STOCKMOVETYPE))
					{
						// Two quoted values: the first gives the site for every "&", the second
						// the stock movement type for every "$". '*' in either gives -1, which
						// switches that filter off.
						sqlPart1 = sql.substring(0,sql.indexOf("&"));
						sqlPart2 = sql.substring(sql.indexOf("&") + 1);
						
						String charString = "";
						int firstIndex = 0;
						int secondIndex = 0;
						firstIndex = findStr.indexOf("'");
						if (firstIndex > 0)
						{
							firstIndex++;
							secondIndex = findStr.indexOf("'", firstIndex);
							if (secondIndex > 0)
							{
								charString = findStr.trim().substring(firstIndex, secondIndex);
							}
						}
						
						int siteId = 0;
						if (charString.equals("*"))
						{
							siteId = -1;	
						} else
						{
							siteId = Site.getSiteId(conn,charString);							
						}
						
						while (sql.indexOf("&") > -1)
						{
							sql = sql.substring(0,sql.indexOf("&"))
							+ siteId
							+ sql.substring(sql.indexOf("&") + 1);
						}
						
						sqlPart1 = sql.substring(0,sql.indexOf("$"));
						sqlPart2 = sql.substring(sql.indexOf("$") + 1);
						
						charString = "";
						// The second value is searched from one past the first closing quote.
						int thirdIndex = secondIndex + 1;
						int fourthIndex = 0;
						thirdIndex = findStr.indexOf("'", thirdIndex);
						if (thirdIndex > 0)
						{
							thirdIndex++;
							fourthIndex = findStr.indexOf("'", thirdIndex);
							if (fourthIndex > 0)
							{
								charString = findStr.trim().substring(thirdIndex, fourthIndex);
							}
						}
						
						int stockMoveId = 0;
						if (charString.equals("*"))
						{
							stockMoveId = -1;	
						} else
						{
							// Values other than '*' are resolved through
							// StockMovement.getStockMovementId on the same connection.
							stockMoveId = StockMovement.getStockMovementId(conn,charString);							
						}
						
						while (sql.indexOf("$") > -1)
						{
							sql = sql.substring(0,sql.indexOf("$"))
							+ stockMoveId
							+ sql.substring(sql.indexOf("$") + 1);
						}
						
						
					}
					else if ((paramType == PARAM_TYPE_SITE_AND_DECIMAL))
					{
						// Same steps as the branch above, including resolving the second value
						// through StockMovement.getStockMovementId. The loop test does not check
						// "&" for this type, so the branch only runs while a "$" remains.
						sqlPart1 = sql.substring(0,sql.indexOf("&"));
						sqlPart2 = sql.substring(sql.indexOf("&") + 1);
						
						String charString = "";
						int firstIndex = 0;
						int secondIndex = 0;
						firstIndex = findStr.indexOf("'");
						if (firstIndex > 0)
						{
							firstIndex++;
							secondIndex = findStr.indexOf("'", firstIndex);
							if (secondIndex > 0)
							{
								charString = findStr.trim().substring(firstIndex, secondIndex);
							}
						}
						
						int siteId = 0;
						if (charString.equals("*"))
						{
							siteId = -1;	
						} else
						{
							siteId = Site.getSiteId(conn, charString);							
						}
						
						while (sql.indexOf("&") > -1)
						{
							sql = sql.substring(0,sql.indexOf("&"))
							+ siteId
							+ sql.substring(sql.indexOf("&") + 1);
						}
						
						sqlPart1 = sql.substring(0,sql.indexOf("$"));
						sqlPart2 = sql.substring(sql.indexOf("$") + 1);
						
						charString = "";
						int thirdIndex = secondIndex + 1;
						int fourthIndex = 0;
						thirdIndex = findStr.indexOf("'", thirdIndex);
						if (thirdIndex > 0)
						{
							thirdIndex++;
							fourthIndex = findStr.indexOf("'", thirdIndex);
							if (fourthIndex > 0)
							{
								charString = findStr.trim().substring(thirdIndex, fourthIndex);
							}
						}
						
						int stockMoveId = 0;
						if (charString.equals("*"))
						{
							stockMoveId = -1;	
						} else
						{
							stockMoveId = StockMovement.getStockMovementId(conn, charString);							
						}
						
						while (sql.indexOf("$") > -1)
						{
							sql = sql.substring(0,sql.indexOf("$"))
							+ stockMoveId
							+ sql.substring(sql.indexOf("$") + 1);
						}
						
						
					}
				}
				
				// Only the first remaining "&" takes defaultSiteId; for example "site_id = &" with
				// a default of 4 becomes "site_id = 4".
				if (sql.indexOf("&") > -1)
				{
					String sqlParta1 = sql.substring(0,sql.indexOf("&"));
					String sqlParta2 = sql.substring(sql.indexOf("&") + 1);
					
					sql = sqlParta1 + defaultSiteId + sqlParta2;
				}
			}
			catch (SQLException sqle){
				sqle.printStackTrace();
				throw sqle;
			} catch (ParseException pe){
				pe.printStackTrace();
				throw pe;
			} catch (Exception ere){
				// Other exceptions are reported as a ParseException, so the caller never
				// receives SQL with placeholders still in it.
				ere.printStackTrace();
				throw new ParseException("Invalid find text", 0);
			}
			System.out.println("Questions: 11239: sql: " + sql);
			return sql;
		}

		/**
		 * Accepts any BigDecimal syntax after trimming and writes it back in plain notation, so "
		 * 1E+2" becomes "100" and only a number reaches the SQL text; anything else becomes
		 * SQLException.
		 */
		private String numericValue(String value) throws SQLException
		{
			try
			{
				return new BigDecimal(value.trim()).toPlainString();
			}
			catch (NumberFormatException e)
			{
				throw new SQLException("Invalid number in find text");
			}
		}

		public boolean isWildcardSearch() {
			return wildcardSearch;
		}

		/**
		 * Changes how PARAM_TYPE_STRING values are written on later genrateSql calls.
		 */
		public void setWildcardSearch(boolean wildcardSearch) {
			this.wildcardSearch = wildcardSearch;
		}

		public String getSql() {
			return sql;
		}

		public String getSqlWhereReverse() {
			return sqlWhereReverse;
		}

		public String getSqlWhere() {
			return sqlWhere;
		}

	}
	

}
