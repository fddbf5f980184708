/*
 * Loads vendor article data from SQL tables and returns it as Hashtable rows under the string keys
 * declared below, for detail pages, paged listings and searches, related products, gift lists and
 * reviews. getRow fills one detail row and rebuilds the images list, climbing classification links
 * to ancestors when an article lacks text or images of its own. getHTMLArticleList reuses the
 * previous rows while its request key is unchanged and otherwise calls populateArticleListVector.
 * That method reads one query twice, first to count accepted items and then to build a page, and
 * stores refinement tallies in the session. Static helpers read and write reviews, static
 * components and essential-purchase notes.
 */
package co.obvanex.model.website;

import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.helpers.HTMLHelper;
import co.obvanex.persistence.VendorArticle;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import co.obvanex.model.TransactionManager;
import co.obvanex.persistence.Domain;
import co.obvanex.persistence.PersistenceManager;
import java.util.AbstractList;
import co.obvanex.persistence.VendorArticleClsfn;
import java.io.IOException;
import co.obvanex.model.utils.helpers.StringHelper;
import java.text.DecimalFormat;
import java.util.Date;
import co.obvanex.model.utils.TagCollection;
import co.obvanex.model.utils.Triplet;
import co.obvanex.persistence.DiscountScheme;
import java.sql.Timestamp;
import co.obvanex.model.website.utils.NavigationRefinementSettings;
import co.obvanex.persistence.ListClassHdr;
import co.obvanex.model.utils.helpers.ArrayHelper;
import co.obvanex.model.utils.helpers.ImageHelper;
import java.text.NumberFormat;
import java.util.Iterator;
import co.obvanex.model.utils.Quad;
import co.obvanex.model.website.page.model.StockListingPageModel;
import co.obvanex.persistence.ListClass;
import co.obvanex.persistence.Article;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the detail view of one vendor article as a keyed row, and fills the article's images as a
 * side effect. Image lookups fall back to parent articles when the article has none of its own.
 *
 * Looks up short descriptions, prices, stock quantities and order types of vendor articles in the
 * scope of a parent article, using connections from webSite and the basket from userSession.
 *
 * Listing state kept for one user session. The last key, include list and populate counters let a
 * repeated request reuse rows instead of querying again.
 *
// Business to work with a specific item of details held.
 *
 * Builds article list rows and navigation refinement tallies. webSite and userSession must be set
 * before any method that uses them.
 *
 * webSite and userSession must be set through their setters before any instance method that
 * queries. All caches live only as long as this instance.
 */
public class ArticleDetail implements Serializable {


	private static final long serialVersionUID = -1719925003194687726L;
	/**
	 * Keys of the row Hashtables returned by getRow, createArticleListRecord and the gift list and
	 * personal shopper lists. Those methods write the same strings as literals. A value renamed
	 * here must be renamed there too, or callers that read rows through these constants get null.
	 */
	public static final String VENDOR_ARTICLE_ID 		= "vendor_article_id";

	public static final String VENDOR_ARTICLE_CODE 		= "vendor_article_code";
	public static final String SHORT_DESCRIPTION 			= "vendor_article_short_desc";
	public static final String BRAND_DOMAIN_ID	 			= "vendor_article_brand_domain_id";
	public static final String BRAND_DESCRIPTION	 		= "vendor_article_brand_desc";
	public static final String DESCRIPTION	 		= "vendor_article_description";
	public static final String FULL_DESCRIPTION	 		= "vendor_article_full_description";
	public static final String PRICE 					= "price";
	public static final String PRICE_ADJ 				= "price_adj";
	public static final String RRP 						= "rrp";
	public static final String QUANTITY 				= "quantity";
	public static final String MESSAGE 					= "message_text";
	public static final String REMAINING 				= "remaining";
	public static final String BLOB_STORAGE_ID 			= "blob_storage_id";
	public static final String BLOB_STORAGE_CREATED_ON 	= "blob_storage_created_on";
	public static final String ARTICLE_TYPE 			= "article_type_domain_id";
	public static final String ARTICLE_SUB_TYPE 		= "article_sub_type_domain_id";
	public static final String PARENT_VENDOR_ARTICLE_ID = "parent_vendor_article_id";

	public static final String VENDOR_ARTICLE_CLSFN_ID 	= "vendor_article_clsfn_id";
	public static final String VAT_CODE_DOMAIN_ID 		= "vat_code_domain_id";
	public static final String VAT_AMOUNT 		        = "vat_amount";
	public static final String ORDER_TYPE_DOMAIN_ID 	= "order_type_domain_id";
	public static final String IS_FEATURED				= "featured";
	public static final String NEXT_CAT_VA_ID			= "next_category_va_id";
	public static final String NEXT_CAT_SHORT_DESCRIPTION			= "next_category_short_description";
	public static final String NUM_RATINGS			= "num_ratings";
	public static final String AVERAGE_RATING			= "average_rating";

	/**
	 * Always present in listing rows built by createArticleListRecord. The shorter overload stores
	 * empty strings, and the full overload needs non-null URLs because Hashtable rejects null
	 * values.
	 */
	public static final String IMAGE_URL			= "image_url";
	public static final String THUMB_IMAGE_URL			= "thumb_image_url";

	/**
	 * Preferred vendor article fields. getRow fills them only on black box sites outside
	 * compatibility mode. The exception is pva_manufacturer_code, which holds column 23 on every
	 * site: the preferred article's code on black box sites and the article's own manufacturer
	 * code elsewhere. Listing rows always carry these keys, as empty strings or zero when the
	 * values were not read.
	 */
	public static final String PVA_VENDOR_ARTICLE_CODE			= "pva_vendor_article_code";

	public static final String PVA_BARCODE			= "pva_barcode";

	public static final String PVA_MANUFACTURER_CODE			= "pva_manufacturer_code";

	public static final String		PVA_GROUP_CODE			= "pva_group_code";

	public static final String		PVA_PRICE			= "pva_price";

	public static final String	PVA_MIN_QTY_PER_PACK	= "pva_min_qty_per_pack";
	
	/**
	 * The article's own barcode, separate from pva_barcode. getRow leaves it out in compatibility
	 * mode, and listing rows store '' when it is NULL.
	 */
	public static final String  BARCODE = "barcode";
	
	/**
	 * Set only by the full createArticleListRecord overload; the shorter overload stores false.
	 */
	public static final String  BLOB_IS_MEDIA_SERVICE = "blob_is_media_service";

	
	
	/**
	 * formatQuantity(value, true) returns this same markup for a quantity of zero or below.
	 */
	public static final String OUT_OF_STOCK_STRING = "<i>Temporarily out of stock</i>";
	public static final String IN_STOCK_STRING = "In Stock";	
	
	// vendor_article order types
	public static final int ORDER_TYPE_IN_STOCK_ONLY 				= 5050;
	/**
	 * Values of va.order_type_domain_id. getOrderTypeDomainId reports ORDER_TYPE_IN_STOCK_ONLY
	 * when the column is 0 or NULL. The visibility SQL treats 5051, the value of
	 * ORDER_TYPE_IN_AND_OUT_STOCK, as always visible. getOnlyInStockOptionsSql lets any order type
	 * above 5050 pass without stock.
	 */
	public static final int ORDER_TYPE_IN_AND_OUT_STOCK 			= 5051;
	public static final int ORDER_TYPE_ENQUIRIES_ONLY 				= 5052;
	public static final int ORDER_TYPE_ENQUIRIES_ONLY_HIDE_PRICE 	= 5053;
	/**
	 * Articles with order type 5054, this value, are dropped by the listing joins in
	 * populateArticleListVector and by getOnlyInStockOptionsSql. A NULL order type passes the
	 * listing joins.
	 */
	public static final int ORDER_TYPE_DO_NOT_DISPLAY 				= 5054;

	
	/**
	 * Values for the type column of vendor_article_static_component, used by addStaticComponent,
	 * getStaticComponent and removeStaticComponent. Removal stores the negative, so a removed
	 * video has type -1 and a lookup for 1 no longer returns it.
	 */
	public static final int COMPONENT_TYPE_VIDEO = 1;
	public static final int COMPONENT_TYPE_TEXT = 2;
	
	/**
	 * Key of the listing last built by getHTMLArticleList. A built key always contains colons, so
	 * this initial empty string never matches and the first call always queries.
	 */
	protected String lastKey = "";
	/**
	 * Include list given with the last built listing, or null for none. getHTMLArticleList treats
	 * two nulls as equal and otherwise compares with List.equals, so the order of ids matters.
	 */
	protected ArrayList lastIncludeIdsList = null;
	/**
	 * All rows of the last listing, or the rows copied in from the website's per-page cache.
	 * getHTMLArticleList returns them, or a page slice of them, in a new vector.
	 */
	protected Vector rows = new Vector();
	/**
	 * Number of distinct articles accepted by the first pass of populateArticleListVector. It
	 * places the page window and, for a main listing, becomes lastPopulateItemsCount.
	 */
	protected int acceptedRowCount = 0;

	/**
	 * Distinct accepted ids in result order, across all pages. It drives the option tally query
	 * after the second pass and is copied into the website's page rows cache.
	 */
	CopyOnWriteArrayList<Integer> acceptedVendorArticleIdList = null;

	
	/**
	 * Source of every connection. Methods that borrow a connection release it back here; methods
	 * given a connection leave it open.
	 */
	protected WebSite webSite;
	/**
	 * Null when built from a WebSite. Listing, quantity and price methods read it, so such
	 * instances need setUserSession before those calls.
	 */
	protected UserSession userSession;
	/**
	 * Set by a main listing outside refinement navigation that held both categories and products.
	 * getNumPages then reports a single page.
	 */
	protected boolean lastPopulateHadGroupsAndArticlesMix = false;
	/**
	 * The lastPopulate fields are written only when populateArticleListVector runs with
	 * mainPageListing true. getHTMLArticleList restores them from the website cache when it uses
	 * that cache.
	 */
	protected boolean lastPopulateHadArticles = false;
	/**
	 * Accepted item count of the last main listing, the basis of getNumPages.
	 */
	protected int lastPopulateItemsCount = 0;
	protected int lastPopulateFeaturedCount = 0;
	protected int lastPopulateCategoryCount = 0;
	
	/**
	 * Read and written only through its getter and setter here; three by default.
	 */
	protected int numAdditionalImagesAcross = 3;
	
	/**
	 * Images of the article from the latest getRow, primary first when one exists. getRow empties
	 * the list at the start, and ancestor fallbacks append to it. ArticleDetailImage objects are
	 * given this instance.
	 */
	ArrayList<ArticleDetailImage> images = null;

	
	/**
	 * Answers of isInSystemTag by vendor article id, valid only for systemTagCacheListClassId.
	 */
	Hashtable<Integer, Boolean> systemTagCache = new Hashtable<Integer, Boolean>();
	private int systemTagCacheListClassId = 0;
	/**
	 * Tag names keyed by vendor article id, a comma and the string form of the tag set and
	 * override Pair.
	 */
	Hashtable<String, String> systemTagNameCache = new Hashtable<String, String>();
	
	/**
	 * Loaded once by getPersonalisedFormName. It stays null after a failed load, so the next call
	 * tries again.
	 */
	String tagSetIdWebsitePersonalisation = null;
		
	/**
	 * Tag set and override id Pair by tag header name. getSystemTagName fills it only after a
	 * successful lookup.
	 */
	Hashtable<String, Pair> tagSetCache = new Hashtable<String, Pair>();
		
	/**
	 * Largest maxDivHeightRequired among the images added since the last reset. getRow resets it
	 * before adding images.
	 */
	protected int maxImageHeightRequiredForDiv = 0;

	/**
	 * Category being browsed. getItemPrice prices against it before the given parent, and
	 * lookupBestCategoryVendorArticleId overwrites it with each answer, including 0.
	 */
	protected int currentCategoryVendorArticleId = 0;
	/**
	 * One-entry cache of lookupBestCategoryVendorArticleId: a Pair of the last vendor article id
	 * asked for and the category found for it.
	 */
	protected Pair lastBestCategoryLookupCache = null;
	

	/**
	 * Takes the website from the session and starts with an empty image list, so image getters
	 * return nothing before getRow.
	 */
	public ArticleDetail(UserSession userSession) {
		webSite = userSession.getWebSite();
		this.userSession = userSession;
		clearImages();
	}

	/**
	 * Leaves userSession null; see setUserSession.
	 */
	public ArticleDetail(WebSite website) {
		this.webSite = website;
		clearImages();
	}
	
	/**
	 * Returns the field itself rather than a copy.
	 */
	public Vector getRows() {
		return rows;
	}
	
	/**
	 * Pages of the last main listing. A mix of categories and products is shown whole, so it is
	 * one page. Otherwise items per page is across times down: 25 items at 4 across and 3 down
	 * gives 12 per page and 3 pages.
	 */
	public int getNumPages() {
		if (this.lastPopulateHadGroupsAndArticlesMix)
			{
			return 1;
			}
				
		int numItemsPerPage = webSite.getNumStockItemsAcross() * webSite.getNumStockItemsDown();
		return getNumPages(this.lastPopulateItemsCount, numItemsPerPage);
	}
	
	public boolean isLastPopulateHadGroupsAndArticlesMix() {
		return lastPopulateHadGroupsAndArticlesMix;
	}

	public boolean isLastPopulateHadArticles() {
		return lastPopulateHadArticles;
	}

	public int getLastPopulateItemsCount() {
		return lastPopulateItemsCount;
	}

	public void setLastPopulateItemsCount(int lastPopulateItemsCount) {
		this.lastPopulateItemsCount = lastPopulateItemsCount;
	}

	public int getLastPopulateFeaturedCount() {
		return lastPopulateFeaturedCount;
	}

	public void setLastPopulateFeaturedCount(int lastPopulateFeaturedCount) {
		this.lastPopulateFeaturedCount = lastPopulateFeaturedCount;
	}

	public int getLastPopulateCategoryCount() {
		return lastPopulateCategoryCount;
	}

	public void setLastPopulateCategoryCount(int lastPopulateCategoryCount) {
		this.lastPopulateCategoryCount = lastPopulateCategoryCount;
	}

	/**
	 * Ceiling division by way of BigDecimal. 25 / 12 = 2.083 rounds up to 3, 24 / 12 is exactly 2,
	 * and 0 rows give 0 pages. A zero page size makes the double division infinite or NaN, which
	 * new BigDecimal rejects with NumberFormatException.
	 */
	public static int getNumPages(int numRows, int numItemsPerPage) {
		return new BigDecimal((double) numRows / numItemsPerPage).setScale(0, BigDecimal.ROUND_UP).intValue();
	}

	/**
	 * Size of the full rows vector, not of the page handed out.
	 */
	public int getNumItems() {
		return rows.size();
	}

	
	/**
	 * Finds a classification link whose child has this article code and returns the detail row for
	 * that parent and child. The query has no ORDER BY, and with several links only the first row
	 * returned is used. An unknown code returns an empty Hashtable.
	 */
	public Hashtable getRow(String articleCode) throws SQLException {
		Hashtable row = new Hashtable();
		Connection conn = webSite.getConnection();
		// The code is bound as a parameter of the prepared statement.
		PreparedStatement stmt = conn.prepareStatement(new StringBuilder()
					.append("SELECT vac.vendor_article_id1, vac.vendor_article_id2 ")
					.append(" FROM  vendor_article va, vendor_article_clsfn vac ")
					.append(" where va.vendor_article_code = ?")
					.append(" and va.vendor_article_id = vac.vendor_article_id2 ")
					.toString());
		try {
			stmt.setString(1, articleCode);

			ResultSet rs = stmt.executeQuery();

			
			// Only the first matching link is used.
			if (rs.next()) {
				int parentVendorArticleId = rs.getInt(1);
				int vendorArticleId = rs.getInt(2);
				// The nested getRow borrows a second connection from webSite while this one is
				// still held, and it returns null if it fails.
				row = getRow(parentVendorArticleId, vendorArticleId);
			}
		}
		finally {
			// Close errors are ignored so that the connection is still released.
			try{stmt.close();}catch(Exception e){}			
			webSite.releaseConnection(conn);
		}
		return row;
	}

	/**
	 * Takes the first id of the list from VendorArticle.getBestBlackBoxMatchVendorArticleId as a
	 * vendor_article_clsfn id. It then builds that link's detail row, which borrows a second
	 * connection.
	 */
	public Hashtable getRow(String searchString, String vendorBlackBoxRefInclusionList, String vendorBlackBoxRef, boolean searchBeyondMyKnownVendors) throws SQLException{

		Hashtable row = new Hashtable();
		
		Connection conn = webSite.getConnection();
		try{
			int vendorArticleClsfnId = VendorArticle.getBestBlackBoxMatchVendorArticleId(conn, searchString, vendorBlackBoxRefInclusionList, vendorBlackBoxRef, searchBeyondMyKnownVendors).get(0);
			
			row = getRow(vendorArticleClsfnId);
			
		}
		finally{
			webSite.releaseConnection(conn);
		}

		return row;
	}

	
	
	
	/**
	 * Zero parent and article ids make the connection-taking getRow filter by the clsfn id.
	 */
	public Hashtable getRow(int vendorArticleClsfnId) throws SQLException {
		return getRow(0, 0, vendorArticleClsfnId);
	}

	/**
	 * Both ids must be positive to filter on the exact link. With a zero parent the query accepts
	 * any link whose child is vendorArticleId.
	 */
	public Hashtable getRow(int parentVendorArticleId, int vendorArticleId) throws SQLException {
		return getRow(parentVendorArticleId, vendorArticleId, 0);
	}

	
	/**
	 * Passes a null connection, so the three-argument form borrows and releases its own and also
	 * applies HTML.
	 */
	public String getFullText(int vendorArticleId)  throws SQLException{
		return getFullText(null, vendorArticleId);
	}

	public String getFullText(Connection conn, int vendorArticleId)  throws SQLException{
		return getFullText(conn, vendorArticleId, true);
	}

	/**
	 * Reads the article's full-text blob through vendor_article and article and decodes it with
	 * the platform default charset. A missing row leaves ''. A NULL blob makes new String throw,
	 * which is logged and also leaves ''. With applyHTML the result, empty or not, goes through
	 * HTMLHelper.applyHTML. A connection passed in stays open.
	 */
	public String getFullText(Connection conn, int vendorArticleId, boolean applyHTML)  throws SQLException{
		// Only a connection borrowed here is released at the end.
		boolean ownConnection = (conn==null); 
		
		String fullText = "";
		if (ownConnection){
			conn = webSite.getConnection();
		}
		
		Statement stmt = conn.createStatement();
		try {
	
			String sql = "SELECT bs.blob_item " + 
						 "FROM  vendor_article va, article a, blob_storage bs  " +
						 " where bs.blob_storage_id = a.full_text_blob_storage_id " +
						 "and va.article_id = a.article_id " +
						 "and va.vendor_article_id = " + vendorArticleId;
	
			ResultSet rs = stmt.executeQuery(sql);
			if(rs.next()){
				fullText = new String(rs.getBytes(1));
			}
		} catch(Exception ee){
			ee.printStackTrace();
			webSite.writeToLog(ee);
		}
		finally {
			stmt.close();
			if (ownConnection && conn != null){
				webSite.releaseConnection(conn);
			}
		}
		if(applyHTML){
			fullText = HTMLHelper.applyHTML(fullText, false, false, webSite);
		}
		return fullText;
		
	}
	
	/**
	 * Borrows a connection for the four-argument getRow. Any exception, SQLException included, is
	 * logged and null is returned. Callers therefore see null on a database failure and an empty
	 * Hashtable when nothing matched.
	 */
	public Hashtable getRow(int parentVendorArticleId1, int vendorArticleId1, int vendorArticleClsfnId1) throws SQLException {
		Hashtable row = null;
		Connection conn = null;
		try{
			conn = webSite.getConnection();
			
			row = getRow(conn, parentVendorArticleId1, vendorArticleId1, vendorArticleClsfnId1 );

		}
		catch(Exception e1){
			webSite.writeToLog(e1);
			return row;
		}
		finally{
			webSite.releaseConnection(conn);
		}
		return row;
	}





    /**
     * Builds one article's detail row and, as a side effect, rebuilds images and
     * maxImageHeightRequiredForDiv. An SQLException is logged and rethrown. Other exceptions are
     * logged, and the row built so far, possibly empty, is returned.
     */
    public Hashtable getRow(Connection conn, int parentVendorArticleId, int vendorArticleId, int vendorArticleClsfnId) throws SQLException {
        // Cleared first, so a lookup that finds nothing leaves no images from an earlier article.
        clearImages();
        Hashtable<String, Object> row = new Hashtable<String, Object>();
        try {
            Statement stmt = conn.createStatement();
            try {
                String baseSQL = "";
                // There are two query shapes. The compatibility one reads 19 columns. The other
                // adds brand id, preferred vendor article (pva) columns, barcode, price_adj and
                // the link's override description, up to column 29, and every read past column 19
                // below checks compatibilityMode. In both shapes column 5 is the article's
                // full-text blob, stored as vendor_article_description. Column 16, va.description,
                // is stored as vendor_article_full_description.
                if (PersistenceManager.website3_01_03CompatibilityMode) {
                    baseSQL = "SELECT va.vendor_article_id, va.vendor_article_code, va.short_description, "
                        + "dd_brand.domain_description, "
                        + "bs.blob_item, va.price, vac.override_price, "
                        + "case when va.order_type_domain_id = 5056 then 999 else va.quantity end as \"va.quantity\", "
                        + "vac.override_quantity, "
                        + "sum(adj.quantity), a.picture_blob_storage_id, a.article_type_domain_id, a.article_sub_type_domain_id, "
                        + "vac.vendor_article_clsfn_id, vac.vendor_article_id1, va.description, va.vat_code_domain_id,va.order_type_domain_id,va.rrp "
                        + "FROM  vendor_article va left outer join domain_data dd_brand on dd_brand.domain_id = va.brand_domain_id "
                        + "left outer join vendor_article_stock_adj adj on adj.vendor_article_id = va.vendor_article_id, "
                        + "vendor_article_clsfn vac, article a left outer join blob_storage bs on bs.blob_storage_id = a.full_text_blob_storage_id   "
                        + "where va.article_id = a.article_id  and va.vendor_article_id = vac.vendor_article_id2 ";
                } else {
                    // The short description is the link's override when that is non-NULL and
                    // non-empty, else the article's own.
                    baseSQL = "SELECT va.vendor_article_id, va.vendor_article_code, /*va.short_description*/ "
                        + "(case when vac.override_short_description is not null and vac.override_short_description <> '' "
                        + "then vac.override_short_description "
                        + "else va.short_description end), "
                        + "dd_brand.domain_description, "
                        + "bs.blob_item, va.price, vac.override_price, "
                        + "case when va.order_type_domain_id = 5056 then 999 else va.quantity end as \"va.quantity\", "
                        + "vac.override_quantity, "
                        + "sum(adj.quantity), a.picture_blob_storage_id, a.article_type_domain_id, a.article_sub_type_domain_id, "
                        + "vac.vendor_article_clsfn_id, vac.vendor_article_id1, va.description, va.vat_code_domain_id,va.order_type_domain_id,va.rrp, "
                        + "va.brand_domain_id, pva.vendor_article_code, pva.barcode, ";
                    // Column 23 holds the preferred article's manufacturer code on black box sites
                    // and the article's own code elsewhere.
                    if (webSite.isBlackBox()) {
                        baseSQL += "pva.manufacturer_code, ";
                    } else {
                        baseSQL += "va.manufacturer_code, ";
                    }
                    baseSQL += "pva.group_code, pva.price, pva.min_qty_per_pack, va.barcode, "
                         + "va.price_adj, vac.override_short_description ";
                    baseSQL += "FROM  vendor_article va left outer join vendor_article pva on pva.vendor_article_id = va.preferred_vendor_article_id "
                        + "left outer join domain_data dd_brand on dd_brand.domain_id = va.brand_domain_id "
                        + "left outer join vendor_article_stock_adj adj on adj.vendor_article_id = va.vendor_article_id, "
                        + "vendor_article_clsfn vac, article a left outer join blob_storage bs on bs.blob_storage_id = a.full_text_blob_storage_id   "
                        + "where va.article_id = a.article_id  and va.vendor_article_id = vac.vendor_article_id2 ";
                }
                String sql = baseSQL;
                // Link selection by argument: (12, 34, 0) filters on parent 12 and child 34, (0,
                // 0, 56) on link 56, and (0, 34, 0) on any link whose child is 34. A positive
                // clsfn id is ignored when both other ids are positive.
                if (parentVendorArticleId > 0 && vendorArticleId > 0) {
                    sql += " and vac.vendor_article_id1 = " + parentVendorArticleId
                        + " and vac.vendor_article_id2 = " + vendorArticleId;
                } else if (vendorArticleClsfnId > 0) {
                    sql += " and vac.vendor_article_clsfn_id = " + vendorArticleClsfnId;
                } else {
                    sql += " and vac.vendor_article_id2 = " + vendorArticleId;
                }

                // Only articles of types 1010, 1015 and 1016 produce a row.
                sql += " and a.article_type_domain_id in (1010,1015,1016) ";
                // The SUM over stock adjustments needs grouping. Having the clsfn id in the group
                // keeps one row per link, and only the first row is read.
                if (PersistenceManager.website3_01_03CompatibilityMode) {
                    sql += " group by va.vendor_article_id, va.vendor_article_code, va.short_description, dd_brand.domain_description, "
                        + "bs.blob_item, va.price, vac.override_price, va.quantity, "
                        + "vac.override_quantity, a.picture_blob_storage_id, a.article_type_domain_id, a.article_sub_type_domain_id, "
                        + "vac.vendor_article_clsfn_id";
                } else {
                    sql += " group by va.vendor_article_id, va.vendor_article_code, va.short_description, vac.override_short_description, dd_brand.domain_description, "
                        + "bs.blob_item, va.price, vac.override_price, va.quantity, "
                        + "vac.override_quantity, a.picture_blob_storage_id, a.article_type_domain_id, a.article_sub_type_domain_id, "
                        + "vac.vendor_article_clsfn_id, va.brand_domain_id, pva.vendor_article_code, pva.barcode, pva.manufacturer_code, "
                        + "pva.group_code, pva.price, pva.min_qty_per_pack, va.barcode, va.price_adj, vac.override_short_description ";
                }
                ResultSet rs = stmt.executeQuery(sql);
                // gotOne decides between the first query and the fallback; rs then points at
                // whichever one matched.
                boolean gotOne = rs.next();
                // The fallback always filters on vendorArticleId, with type 1016 and any parent. A
                // lookup by clsfn id alone, with vendorArticleId 0, therefore searches child id 0
                // here.
                if (!gotOne) {
                    // fall back to a variant article looked up by its own id only
                    if (PersistenceManager.website3_01_03CompatibilityMode) {
                        sql = baseSQL
                            + " and vac.vendor_article_id2 = " + vendorArticleId
                            + " and a.article_type_domain_id in (1016) "
                            + " group by va.vendor_article_id, va.vendor_article_code, va.short_description, dd_brand.domain_description, "
                            + "bs.blob_item, va.price, vac.override_price, va.quantity, "
                            + "vac.override_quantity, a.picture_blob_storage_id, a.article_type_domain_id, a.article_sub_type_domain_id, "
                            + "vac.vendor_article_clsfn_id";
                    } else {
                        sql = baseSQL
                            + " and vac.vendor_article_id2 = " + vendorArticleId
                            + " and a.article_type_domain_id in (1016) "
                            + " group by va.vendor_article_id, va.vendor_article_code, va.short_description, vac.override_short_description, dd_brand.domain_description, "
                            + "bs.blob_item, va.price, vac.override_price, va.quantity, "
                            + "vac.override_quantity, a.picture_blob_storage_id, a.article_type_domain_id, a.article_sub_type_domain_id, "
                            + "vac.vendor_article_clsfn_id";
                    }
                    rs = stmt.executeQuery(sql);
                    gotOne = rs.next();
                }
                if (gotOne) {
                    // rs.getInt returns 0 for SQL NULL, and non-positive values are also stored as
                    // 0.
                    Integer vendorArticleIdObj = new Integer(rs.getInt(1) > 0 ? rs.getInt(1) : 0);
                    String vendorArticleCode = rs.getString(2);
                    String vendorArticleShortDesc = rs.getString(3);
                    // With prefix-number-dot sorting, everything up to a dot in the first five
                    // characters is cut off. '12. Red Shirt' becomes 'Red Shirt', and 'No. 5
                    // Cologne' becomes '5 Cologne'. Descriptions of five characters or fewer are
                    // kept whole.
                    if (webSite.isAllowPrefixNumberDotSorting()) {
                        if (vendorArticleShortDesc.length() > 5 &&
                            vendorArticleShortDesc.substring(0, 5).indexOf(".") > -1) {
                            vendorArticleShortDesc = vendorArticleShortDesc.substring(vendorArticleShortDesc.substring(0, 5).indexOf(".") + 1).trim();
                        }
                    }
                    String brandDesc = rs.getString(4) == null ? "" : rs.getString(4);
                    // The blob bytes are decoded with the platform default charset; NULL gives ''.
                    String vendorArticleDesc = rs.getString(5) == null ? "" : new String(rs.getBytes(5));
                    // Rounding mode 6 is BigDecimal.ROUND_HALF_EVEN. NULL columns read as 0
                    // through getFloat, and the float is widened before it is rounded to cents.
                    BigDecimal price = new BigDecimal(rs.getFloat(6)).setScale(2, 6);
                    BigDecimal ovPrice = new BigDecimal(rs.getFloat(7)).setScale(2, 6);
                    // Column 8 already reports 999 for order type 5056, so such articles look
                    // stocked.
                    BigDecimal quantity = new BigDecimal(rs.getFloat(8)).setScale(2, 6);
                    BigDecimal ovQuantity = new BigDecimal(rs.getFloat(9)).setScale(2, 6);
                    // The adjustment SUM is NULL when there are no adjustments and reads as 0.
                    BigDecimal stockAdjQuantity = new BigDecimal(rs.getFloat(10)).setScale(2, 6);
                    Integer pictureId = new Integer(rs.getInt(11) > 0 ? rs.getInt(11) : 0);
                    Integer articleTypeDomainId = new Integer(rs.getInt(12) > 0 ? rs.getInt(12) : 0);
                    Integer articleSubTypeDomainId = new Integer(rs.getInt(13) > 0 ? rs.getInt(13) : 0);
                    Integer retVendorArticleClsfnId = new Integer(rs.getInt(14) > 0 ? rs.getInt(14) : 0);
                    Integer retParentVendorArticleId = new Integer(rs.getInt(15) > 0 ? rs.getInt(15) : 0);
                    String vendorArticleFullDesc = rs.getString(16);
                    Integer vatCodeDomainId = new Integer(rs.getInt(17) > 0 ? rs.getInt(17) : 0);
                    Integer orderTypeDomainId = new Integer(rs.getInt(18) > 0 ? rs.getInt(18) : 0);
                    BigDecimal rrp = new BigDecimal(rs.getFloat(19)).setScale(2, 6);
                    // Columns after 19 exist only in the non-compatibility query, and each read
                    // below checks this flag.
                    boolean compatibilityMode = PersistenceManager.website3_01_03CompatibilityMode;
                    Integer brandDomainId = new Integer(!compatibilityMode && rs.getInt(20) > 0 ? rs.getInt(20) : 0);
                    String pvaVendorArticleCode = null;
                    String pvaBarcode = null;
                    String pvaManufacturerCode = compatibilityMode ? null : rs.getString(23);
                    String pvaGroupCode = null;
                    Float pvaPrice = null;
                    Integer pvaMinQtyPerPack = null;
                    // The other preferred article fields are read only on black box sites.
                    // Elsewhere they stay null and are left out of the row.
                    if (webSite.isBlackBox() && !compatibilityMode) {
                        pvaVendorArticleCode = rs.getString(21);
                        pvaBarcode = rs.getString(22);
                        pvaManufacturerCode = rs.getString(23);
                        pvaGroupCode = rs.getString(24);
                        pvaPrice = rs.getFloat(25);
                        pvaMinQtyPerPack = rs.getInt(26);
                    }
                    // barcode, price_adj and the override description stay null in compatibility
                    // mode and are left out of the row.
                    String barcode = compatibilityMode ? null : rs.getString(27);
                    BigDecimal priceAdj = compatibilityMode ? null : new BigDecimal(rs.getFloat(28)).setScale(2, 6);
                    // Any non-null link override suppresses the parent-name rewrite below, even an
                    // empty one.
                    String overRideDesc = compatibilityMode ? null : rs.getString(29);
                    // A non-zero link override replaces the base price: price 10.00 with override
                    // 8.50 gives 8.50, and override 0 or NULL gives 10.00.
                    double priceToUse = ovPrice != null && ovPrice.doubleValue() != 0 ? ovPrice.doubleValue() : price.doubleValue();
                    // A non-zero override quantity is subtracted, not substituted. Stock 20 with
                    // override 5 gives 15, and adjustments summing to -3 then leave 12.
                    double quantityToUse = ovQuantity != null & ovQuantity.doubleValue() != 0 ? quantity.doubleValue() - ovQuantity.doubleValue() : quantity.doubleValue();
                    if (stockAdjQuantity != null && stockAdjQuantity.doubleValue() != 0) {
                        quantityToUse = quantityToUse + stockAdjQuantity.doubleValue();
                    }
                    float vatAmnt = 0;
                    // VAT is computed only when Domain does not report a zero rate and the price
                    // is positive; otherwise vat_amount is 0. Net price mode is on only when a
                    // session exists and its site runs in WebSite.MODE_TRADE.
                    if (!Domain.isZeroVatRate(vatCodeDomainId)) {
                        boolean netPriceMode = (userSession != null &&
                                                userSession.getWebSite().getWebsiteMode() == WebSite.MODE_TRADE);

                        if (priceToUse > 0) {
                            vatAmnt = TransactionManager.calcVat(conn, vendorArticleIdObj.intValue(), vatCodeDomainId.intValue(), (float)priceToUse, netPriceMode, true);
                        }
                    }

                    // An empty va.description is replaced by the first ancestor full text.
                    // populateWithParents only walks from articles of the ARTICLE_TYPE_OPTIONS
                    // type, so other types keep the empty text.
                    if (vendorArticleFullDesc == null || vendorArticleFullDesc.trim().equals("")) {
                        Vector fullTexts = this.populateWithParentsFullText(conn, vendorArticleIdObj, articleTypeDomainId.intValue());
                        if (fullTexts != null && fullTexts.size() > 0) {
                            vendorArticleFullDesc = (String)fullTexts.get(0);
                        }
                    }

                    // For type 1016 with no link override, the text before ':' is replaced by the
                    // parent's override name, and the colon is kept. For example, parent "Shirt"
                    // and "Tee: Red" give "Shirt: Red". A short description without ':' is left
                    // as it is.
                    if (overRideDesc == null && articleTypeDomainId.intValue() == Article.ARTICLE_TYPE_OPTIONS) {
                        String parentOverrideDescription = this.getParentOverrideDisplayName(conn, vendorArticleIdObj.intValue());
                        // The name comes from the first link to the master article for this site's
                        // root. A null or empty name, or a description without ':', leaves the
                        // description unchanged.
                        if (parentOverrideDescription != null && parentOverrideDescription != "" && vendorArticleShortDesc.indexOf(':') > -1) {
                            vendorArticleShortDesc = parentOverrideDescription + vendorArticleShortDesc.substring(vendorArticleShortDesc.indexOf(':')).trim();
                        }
                    }

                    // Keys match the class constants. Values are added only when non-null because
                    // Hashtable.put rejects null.
                    if (retParentVendorArticleId != null) {
                        row.put("parent_vendor_article_id", retParentVendorArticleId);
                    }

                    if (vendorArticleIdObj != null) {
                        row.put("vendor_article_id", vendorArticleIdObj);
                    }

                    if (vendorArticleCode != null) {
                        row.put("vendor_article_code", vendorArticleCode);
                    }

                    if (vendorArticleShortDesc != null) {
                        row.put("vendor_article_short_desc", vendorArticleShortDesc);
                    }

                    if (brandDomainId != null) {
                        row.put("vendor_article_brand_domain_id", brandDomainId);
                    }

                    if (brandDesc != null) {
                        row.put("vendor_article_brand_desc", brandDesc);
                    }

                    if (vendorArticleDesc != null) {
                        row.put("vendor_article_description", vendorArticleDesc);
                    }

                    // The stored price is the override-or-base price before VAT; the VAT part goes
                    // under vat_amount.
                    if (retParentVendorArticleId != null) {
                        row.put("price", new BigDecimal(priceToUse));
                    }

                    // Quantity after override and adjustments; it may be negative.
                    row.put("quantity", new BigDecimal(quantityToUse));

                    if (pictureId != null) {
                        row.put("blob_storage_id", pictureId);
                    }

                    if (articleTypeDomainId != null) {
                        row.put("article_type_domain_id", articleTypeDomainId);
                    }

                    if (articleSubTypeDomainId != null) {
                        row.put("article_sub_type_domain_id", articleSubTypeDomainId);
                    }

                    if (retVendorArticleClsfnId != null) {
                        row.put("vendor_article_clsfn_id", retVendorArticleClsfnId);
                    }

                    if (vendorArticleFullDesc != null) {
                        row.put("vendor_article_full_description", vendorArticleFullDesc);
                    }

                    if (vatCodeDomainId != null) {
                        row.put("vat_code_domain_id", vatCodeDomainId);
                    }

                    if (orderTypeDomainId != null) {
                        row.put("order_type_domain_id", orderTypeDomainId);
                    }

                    row.put("rrp", rrp);

                    // vat_amount is built from a float, so it carries that float's full binary
                    // value.
                    row.put("vat_amount", new BigDecimal(vatAmnt));

                    if (pvaVendorArticleCode != null) {
                        row.put("pva_vendor_article_code", pvaVendorArticleCode);
                    }
                    if (pvaBarcode != null) {
                        row.put("pva_barcode", pvaBarcode);
                    }
                    if (pvaManufacturerCode != null) {
                        row.put("pva_manufacturer_code", pvaManufacturerCode);
                    }
                    if (pvaGroupCode != null) {
                        row.put("pva_group_code", pvaGroupCode);
                    }
                    if (pvaPrice != null) {
                        row.put("pva_price", pvaPrice);
                    }
                    if (pvaMinQtyPerPack != null) {
                        row.put("pva_min_qty_per_pack", pvaMinQtyPerPack);
                    }
                    if (barcode != null) {
                        row.put("barcode", barcode);
                    }
                    if (priceAdj != null) {
                        row.put("price_adj", priceAdj);
                    }
                    // Reset so that the height covers only this article's images.
                    maxImageHeightRequiredForDiv = 0;
                    // The primary image is looked up on the article first, and on ancestors only
                    // when none was added; populatePrimaryImage returns the blob id, or 0 for
                    // none. Additional images are checked separately, so an article may show its
                    // own primary image together with a parent's additional images.
                    int imageId = populatePrimaryImage(conn, vendorArticleIdObj.intValue(),vendorArticleShortDesc);
                    if (imageId == 0) {
                        populateWithParentsPrimaryImage(conn, vendorArticleIdObj, articleTypeDomainId.intValue());
                    }

                    int imageCount = populateAdditionalImages(conn, vendorArticleIdObj);
                    if (imageCount == 0) {
                        populateWithParentsAdditionalImages(conn, vendorArticleIdObj, articleTypeDomainId.intValue());
                    }
                }
            } catch (SQLException ex) {
                // An SQLException is logged here and again by the outer handler before it reaches
                // the caller.
                webSite.writeToLog(ex);
                throw ex;
            } catch (Exception ex) {
                webSite.writeToLog(ex);
            } finally {
                stmt.close();
            }
        } catch (SQLException ex) {
            webSite.writeToLog(ex);
            throw ex;
        } catch (Exception ex) {
            webSite.writeToLog(ex);
        }
        return row;
    }

    /**
     * Modes of populateWithParents: they set what is collected at each ancestor and which list is
     * returned.
     */
    private static int POPULATE_PARENT_TYPE_PRIMARY_IMAGE = 1;
    private static int POPULATE_PARENT_TYPE_ADDITIONAL_IMAGES = 2;
    private static int POPULATE_PARENT_TYPE_LINKED_PRODUCTS = 3;
    private static int POPULATE_PARENT_TYPE_FULL_TEXT = 4;

    /**
     * Images found on an ancestor are appended to images; the returned list is ignored.
     */
    private void populateWithParentsPrimaryImage(Connection conn, Integer vendorArticleId, int articleTypeDomainId) {
       populateWithParents(conn, vendorArticleId, articleTypeDomainId, POPULATE_PARENT_TYPE_PRIMARY_IMAGE, 0);
    }

    /**
     * Additional images from the first ancestor that has any are appended to images.
     */
    private void populateWithParentsAdditionalImages(Connection conn, Integer vendorArticleId, int articleTypeDomainId) {
       populateWithParents(conn, vendorArticleId, articleTypeDomainId, POPULATE_PARENT_TYPE_ADDITIONAL_IMAGES, 0);
    }

    /**
     * Returns null when the article is not of the ARTICLE_TYPE_OPTIONS type or has no qualifying
     * parent. Otherwise it returns a Vector holding at most one text, from the nearest ancestor
     * with non-empty full text, or an empty Vector when no ancestor had any.
     */
    public Vector populateWithParentsFullText(Connection conn, Integer vendorArticleId, int articleTypeDomainId) {

        return (Vector)(populateWithParents(conn, vendorArticleId, articleTypeDomainId, POPULATE_PARENT_TYPE_FULL_TEXT, 0));
    }

    /**
     * The article's own type is read first, because populateWithParents returns null at once for
     * any type but ARTICLE_TYPE_OPTIONS. A failed type lookup leaves 0, which gives the same
     * result.
     */
    private Vector populateWithParentsLinkedProducts(Connection conn, Integer vendorArticleId, int numToShow) {

        int articleTypeDomainId = 0;
        Statement stmt = null;

        try {
            String sql = "select a.article_type_domain_id from article a, vendor_article va where va.article_id = a.article_id and va.vendor_article_id = " + vendorArticleId;
            stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            if (rs.next()) {
                articleTypeDomainId = rs.getInt(1);
            }
        } catch (Exception ex) {
            webSite.writeToLog(ex);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {}
            }
        }

        AbstractList result =  populateWithParents(conn, vendorArticleId, articleTypeDomainId, POPULATE_PARENT_TYPE_LINKED_PRODUCTS, numToShow);

        Vector resultVector = null;
        if (result != null) {
            resultVector = (Vector)result;
        }

        return resultVector;
    }

    // walks up the parent chain of a variant article until the requested data is found
    private AbstractList populateWithParents(Connection conn, Integer vendorArticleId, int articleTypeDomainId, int populateParentType, int numToShow) {
        boolean recursive = true;
        int imageCount = 0;
        AbstractList result = null;
        // The start id is recorded too, so a chain of links that leads back to it stops.
        ArrayList<Integer> visitedIds = new ArrayList<Integer>();
        visitedIds.add(vendorArticleId);

        while (imageCount == 0 && articleTypeDomainId == Article.ARTICLE_TYPE_OPTIONS) {
            // The query has no ORDER BY, so which parent is followed when an article has several
            // depends on the database.
            String sql = "select vac.vendor_article_id1, a.article_type_domain_id from vendor_article_clsfn vac, vendor_article va, article a where vac.vendor_article_id2 = " + vendorArticleId
                       + " and vac.vendor_article_id1 = va.vendor_article_id and a.article_id = va.article_id and a.article_type_domain_id in (1010,1016)";
            Statement stmt = null;
            try {
                stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery(sql);
                boolean foundParent = false;
                // Only the first parent row is read.
                if (rs.next()) {
                    vendorArticleId = rs.getInt(1);
                    articleTypeDomainId = rs.getInt(2);
                    if (articleTypeDomainId == Article.ARTICLE_TYPE_STANDARD_ARTICLE || articleTypeDomainId == Article.ARTICLE_TYPE_OPTIONS) {
                        foundParent = true;
                    }
                }
                rs.close();
                // Having no parent of type 1010 or 1016 ends the walk. Whatever was found at the
                // previous level is returned. Reaching a parent already visited ends it too.
                if (!foundParent || visitedIds.contains(vendorArticleId)) {
                    break;
                }
                visitedIds.add(vendorArticleId);
                // In the image modes imageCount is the blob id or the number of images added, so
                // any image found ends the walk.
                if (populateParentType == POPULATE_PARENT_TYPE_PRIMARY_IMAGE) {
                    imageCount = populatePrimaryImage(conn, vendorArticleId);
                    result = this.images;
                } else if (populateParentType == POPULATE_PARENT_TYPE_ADDITIONAL_IMAGES) {
                    imageCount = populateAdditionalImages(conn, vendorArticleId);
                    result = this.images;
                } else if (populateParentType == POPULATE_PARENT_TYPE_LINKED_PRODUCTS) {
                    // getLinkedProducts(int, int) borrows its own connection. When this parent has
                    // no linked products, it starts its own ancestor walk from that parent.
                    result = getLinkedProducts(vendorArticleId.intValue(), numToShow);
                    imageCount = 0;
                    if (result != null) {
                        imageCount = result.size();
                    }
                } else if (populateParentType == POPULATE_PARENT_TYPE_FULL_TEXT) {
                    // The same Vector is reused across levels. Texts are added only when
                    // non-blank, so blank levels let the walk continue upward.
                    if (result == null) {
                        result = new Vector();
                    }
                    // Read without HTML formatting, unlike getFullText(int).
                    String ft = getFullText(conn, vendorArticleId, false);
                    if (ft != null && !ft.trim().equals("")) {
                        result.add(ft);
                    }
                    imageCount = 0;
                    if (result != null) {
                        imageCount = result.size();
                    }
                }
            } catch (Exception ex) {
                // Any failure ends the walk and keeps whatever earlier levels found.
                webSite.writeToLog(ex);
                break;
            } finally {
                if (stmt != null) {
                    try {
                        stmt.close();
                    } catch (SQLException e) {}
                }
            }
        }
        return result;
    }

    /**
     * Passes a null connection, so the three-argument form borrows its own.
     */
    public String getShortDescription(int vendorArticleId, int parentVendorArticleId) throws SQLException {
        return getShortDescription(null, vendorArticleId, parentVendorArticleId);
    }


	/** Return the short description of the article.
	 * 
	 * @param int vendorArticleId
	 * @return String shortDescription
	 * @exception SQLException
	 */
	public String getShortDescription(Connection conn, int vendorArticleId, int parentVendorArticleId) throws SQLException {
		// The site root id returns the home page name without a query. With a positive parent the
		// link's override wins when it is non-NULL, even if empty. An article not linked under
		// that parent, or an unknown id, returns ''. A NULL short_description returns null.
		boolean isUseOwnConnection = (conn==null);
		String shortDesc = "";
		if (vendorArticleId==webSite.getRootId())
			shortDesc = webSite.getHomePageName();
		else {
			Statement stmt = null;
			try {
				if (isUseOwnConnection)
					conn = webSite.getConnection();
				stmt = conn.createStatement();
				String sql = "SELECT ";
				if (parentVendorArticleId>0)
					sql += "case when vac.override_short_description is null then va.short_description else vac.override_short_description end ";
				else
					sql += "va.short_description";

				sql += " FROM vendor_article va  ";
				if (parentVendorArticleId>0)
					sql += " JOIN vendor_article_clsfn  vac on vac.vendor_article_id2 = va.vendor_article_id and vac.vendor_article_id1 = "+parentVendorArticleId;
				sql += " WHERE va.vendor_article_id = "+vendorArticleId;

				ResultSet rs = stmt.executeQuery(sql);
				if (rs.next())
					shortDesc = rs.getString(1);
			} finally {
				if (stmt!=null)
					try { stmt.close(); } catch (Exception ee) {}
				// Only a connection borrowed here is released.
				if (conn!=null && isUseOwnConnection)
					try { webSite.releaseConnection(conn); } catch (Exception ee2) {}
			}

		}
		return shortDesc;
	}

	/** Return the price for the specified vendorArticleId in the scope of parentVendorArticleId.
	 * 
	 * @param int parentVendorArticleId, 
	 * @param int vendorArticleId
	 * @return double price
	 * @exception SQLException
	 */
	public double getItemPrice(int parentVendorArticleId, int vendorArticleId) throws SQLException
	{
		return this.getItemPrice(null, parentVendorArticleId, vendorArticleId);
	}
	
	/**
	 * Returns a price rounded to cents. The base price or a non-zero override is chosen first. A
	 * brochure price against the current or given category may then replace it. Finally a positive
	 * price adjustment may switch to the master override plus the adjustment. No matching article
	 * of types 1010, 1013 or 1016 gives 0.
	 */
	public double getItemPrice(Connection conn, int parentVendorArticleId, int vendorArticleId) throws SQLException
	{
		boolean ownConnection = (conn==null);
		double priceToUse = 0;
		if (ownConnection)
			conn = webSite.getConnection();

		Statement stmt = conn.createStatement();

		try {

			// Without a parent, the best master parent under the site root is looked up. A failure
			// there is printed and the parent stays as given.
			if (parentVendorArticleId<=0) {
				try {
					parentVendorArticleId = VendorArticleClsfn.getBestMasterParentVendorArticleId(conn, vendorArticleId, webSite.getRootId());
				} catch (Exception pce) {
					pce.printStackTrace();
				}
			}

			// The override comes from the link to the given parent, else from any link whose child
			// is the article (vac1), else 0. The vac1 join can give one row per link, and only the
			// first row is read.
			String sql = "SELECT case when va.price is null then 0 else va.price end, "+
			" case when vac.override_price is null then case when vac1.override_price is null then 0 else vac1.override_price end else vac.override_price end, "+
			" vac.option_id, vac.vendor_article_id1, va.price_adj " +
			" FROM  vendor_article va left outer join vendor_article_clsfn vac on vac.vendor_article_id1 = "+parentVendorArticleId+" and vac.vendor_article_id2 = va.vendor_article_id left outer join vendor_article_clsfn vac1 on vac1.vendor_article_id2 = va.vendor_article_id, article a " +
			" where va.article_id = a.article_id " +
			" and va.vendor_article_id = "+vendorArticleId+
			" and a.article_type_domain_id in (1010,1013,1016) ";

			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next())
			{
				BigDecimal ovPrice = (new BigDecimal(rs.getFloat(2))).setScale(2,BigDecimal.ROUND_HALF_EVEN);
				BigDecimal price = (new BigDecimal(rs.getFloat(1))).setScale(2,BigDecimal.ROUND_HALF_EVEN);

				// Price 10.00 with override 8.50 gives 8.50; a zero override keeps 10.00.
				priceToUse = ((ovPrice!=null) && (ovPrice.doubleValue()!=0)) ? ovPrice.doubleValue() : price.doubleValue();
				int optionId = rs.getInt(3);
				// priceAdj is read before calcWebBrochurePrice runs, because that method executes
				// a new query on the same Statement, which closes rs.
				BigDecimal priceAdj = (new BigDecimal(rs.getFloat(5))).setScale(2,BigDecimal.ROUND_HALF_EVEN);

				// The category being browsed takes precedence over the given parent.
				int parentId = this.getCurrentCategoryVendorArticleId();
				if (parentId<=0) parentId = parentVendorArticleId;
				if (parentId>0)
					priceToUse = calcWebBrochurePrice(stmt, parentId, vendorArticleId, priceToUse);

				// An adjustment above half a cent switches to the master override plus the
				// adjustment when the master override is positive: 20.00 and 2.50 give 22.50,
				// replacing any brochure price. Otherwise the earlier price stands.
				if (priceAdj.doubleValue()>0.005) {
					double overridePrice = 0;
					try {
						overridePrice = VendorArticleClsfn.getMasterVendorArticleOverridePrice(conn, parentVendorArticleId, vendorArticleId, null);
						if (overridePrice>0) {
							priceToUse = overridePrice + priceAdj.doubleValue();
						}
					} catch (Exception ee) {
						ee.printStackTrace();
					}
				}
			}
		} finally {
			stmt.close();
			if (ownConnection && conn!=null)
				webSite.releaseConnection(conn);
		}

		return priceToUse;
	}


	/**
	 * With a positive optionId, looks for the article indexed in master_article_index under a
	 * child of parentId, for this site's root or no root. A match replaces the price with the
	 * article's base price, or with the link override when both are positive: 12.00 and 10.00 give
	 * 10.00, 12.00 and 0 give 12.00, and 0 and 10.00 give 0. The result is rounded to cents in
	 * every case. Executing on stmt closes any result set the caller had open on it.
	 */
	public double calcWebBrochurePrice(Statement stmt, int parentId, int optionId, double priceToUse) throws SQLException
	{
		if (optionId>0) {
			String sql = " SELECT case when va.price is null then 0 else va.price end , case when vac.override_price is null then 0 else vac.override_price end, vac.option_id, vac.vendor_article_id1 " +
			" FROM vendor_article va, article a, vendor_article_clsfn vac, master_article_index mai " +
			" where va.article_id = a.article_id " +
			"   and vac.vendor_article_id1 = "+parentId+
			"   and a.article_type_domain_id in (1010,1016) "+
			"   and mai.master_vendor_article_id = vac.vendor_article_id2 "+
			"   and mai.vendor_article_id = va.vendor_article_id "+
			"   and va.vendor_article_id = "+optionId+
			"   and (mai.root_vendor_article_id = "+webSite.getRootId()+
			"   or mai.root_vendor_article_id is null)";

			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next())
			{
				BigDecimal price = (new BigDecimal(rs.getFloat(1))).setScale(2,BigDecimal.ROUND_HALF_EVEN);
				BigDecimal ovPrice = (new BigDecimal(rs.getFloat(2))).setScale(2,BigDecimal.ROUND_HALF_EVEN);
				priceToUse = price.doubleValue();
				double priceDiff = 0;
				if (ovPrice.doubleValue()>0 && price.doubleValue()>0) {
					priceDiff = ovPrice.subtract(price).setScale(2, BigDecimal.ROUND_HALF_EVEN).doubleValue();
					priceToUse = ovPrice.doubleValue();
				}
			}
		}

		return (new BigDecimal(priceToUse).setScale(2,BigDecimal.ROUND_HALF_EVEN).doubleValue());
	}

	/**
	 * Finds a link whose child is parentId and, when both are positive, adds that link's override
	 * minus its base price to the incoming price. It then passes the sum, with the link's parent
	 * and option id, to calcWebBrochurePrice. Incoming 10.00 with link price 8.00 and override
	 * 9.00 passes 11.00. optionId only gates the lookup.
	 */
	private double calcWebBrochurePrice_DEPRICATED(Statement stmt, int parentId, int optionId, double priceToUse) throws SQLException
	{
		if (optionId>0) {
			String sql = "SELECT case when va.price is null then 0 else va.price end , case when vac.override_price is null then 0 else vac.override_price end, vac.option_id, vac.vendor_article_id1 " +
			" FROM  vendor_article va, article a, vendor_article_clsfn vac left outer join master_article_index mai on mai.master_vendor_article_id = vac.vendor_article_id1 " +
			" where va.article_id = a.article_id " +
			" and vac.vendor_article_id2 = va.vendor_article_id "+
			" and a.article_type_domain_id in (1010,1016) "+
			" and vac.vendor_article_id2 = "+parentId+
			" and (mai.root_vendor_article_id = "+webSite.getRootId()+
			" or mai.root_vendor_article_id is null)";

			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next())
			{
				BigDecimal price = (new BigDecimal(rs.getFloat(1))).setScale(2,BigDecimal.ROUND_HALF_EVEN);
				BigDecimal ovPrice = (new BigDecimal(rs.getFloat(2))).setScale(2,BigDecimal.ROUND_HALF_EVEN);
				double priceDiff = 0;
				if (ovPrice.doubleValue()>0 && price.doubleValue()>0) {
					priceDiff = ovPrice.subtract(price).setScale(2, BigDecimal.ROUND_HALF_EVEN).doubleValue();
				}
				int optionId1 = rs.getInt(3);
				int parentId1 = rs.getInt(4);
				priceToUse = calcWebBrochurePrice(stmt, parentId1, optionId1, priceToUse + priceDiff);
			}
		}

		return (new BigDecimal(priceToUse).setScale(2,BigDecimal.ROUND_HALF_EVEN).doubleValue());
	}


	/** Return quantity available for the specified vendorArticleId in the scope of parentVendorArticleId.
	 * 
	 * @param int parentVendorArticleId, 
	 * @param int vendorArticleId
	 * @return double quantity
	 * @exception SQLException
	 */
	public double getQuantity(int parentVendorArticleId, int vendorArticleId) throws SQLException
	{
		// Always borrows a connection, and always releases it.
		double quantity = 0;
		Connection conn = webSite.getConnection();
		try {
			quantity = getQuantity(conn, parentVendorArticleId, vendorArticleId);
		} finally {
			webSite.releaseConnection(conn);
		}
		return quantity;
	}

	public double getQuantity(int vendorArticleClsfnId) throws SQLException
	{
		double quantity = 0;
		Connection conn = webSite.getConnection();
		try {
			quantity = getQuantity(conn, vendorArticleClsfnId);
		} finally {
			webSite.releaseConnection(conn);
		}
		return quantity;
	}

	/**
	 * Resolves the link to its parent and child ids and reuses the parent-and-child form. A
	 * missing link or a null parent gives 0.
	 */
	public double getQuantity(Connection conn, int vendorArticleClsfnId) throws SQLException
	{
		double quantity = 0;
		Pair parentChildPair = webSite.getPersistenceManager().getVendorArticleClsfn().getParentChildVendorArticleId(conn, vendorArticleClsfnId);
		if (parentChildPair!=null && parentChildPair.get(0)!=null) {
			int parentId = ((Integer)parentChildPair.get(0)).intValue();
			int childId = ((Integer)parentChildPair.get(1)).intValue();
			quantity = getQuantity(conn, parentId, childId);
		}
		return quantity;
	}

	/**
	 * Stock = quantity, minus a non-zero link override quantity, plus the stock adjustments not
	 * made by the session basket's own transaction. Example: 20 in stock, override 5, adjustments
	 * of -4 of which -1 come from this basket: 20 - 5 - 3 = 12. When no link to the given parent
	 * exists, any link of a type 1016 article is used. An SQLException is logged and rethrown;
	 * other failures give 0. userSession must be set for the logging.
	 */
	public double getQuantity(Connection conn, int parentVendorArticleId, int vendorArticleId) throws SQLException
	{
		double quantity = 0;
		Statement stmt = conn.createStatement();

		try {
			int transId = 0;
			// A missing session, basket or transaction leaves transId 0, and then every adjustment
			// counts.
			try {
				transId = userSession.getShoppingBasket().getTransactionId();
			} catch (Exception ee) {}

			// Order type 5056 reports a fixed 999 in place of the stock column.
			String baseSQL = "SELECT va.vendor_article_id, case when va.order_type_domain_id = 5056 then 999 else va.quantity end, vac.override_quantity, sum(adj.quantity) " +
			" FROM  vendor_article va left outer join vendor_article_stock_adj adj on adj.vendor_article_id = va.vendor_article_id"+(transId>0?(" and adj.transaction_id <> "+transId):"")+", article a, vendor_article_clsfn vac "+
			" where va.article_id = a.article_id " +
			" and vac.vendor_article_id2 = va.vendor_article_id ";

			String sql = baseSQL +
			" and a.article_type_domain_id in (1010,1013,1016) "+
			" and vac.vendor_article_id1 = "+parentVendorArticleId +
			" and vac.vendor_article_id2 = "+vendorArticleId+
			" group by va.vendor_article_id, va.quantity, vac.override_quantity ";

			ResultSet rs = stmt.executeQuery(sql);
			boolean gotOne = rs.next();

			if (!gotOne) {
				sql = baseSQL +
				" and vac.vendor_article_id2 = "+vendorArticleId+
				" and a.article_type_domain_id in (1016) "+
				" group by va.vendor_article_id, va.quantity, vac.override_quantity ";
				
				rs = stmt.executeQuery(sql);
				gotOne = rs.next();
			}

			if (gotOne) {
				BigDecimal qty = (new BigDecimal(rs.getFloat(2))).setScale(2,BigDecimal.ROUND_HALF_EVEN);
				BigDecimal ovQty = (new BigDecimal(rs.getFloat(3))).setScale(2,BigDecimal.ROUND_HALF_EVEN);

				quantity = ((ovQty!=null) && (ovQty.doubleValue()!=0)) ? (qty.doubleValue()-ovQty.doubleValue()) : qty.doubleValue();

				BigDecimal adjQty = (new BigDecimal(rs.getFloat(4))).setScale(2,BigDecimal.ROUND_HALF_EVEN);
				// Example: quantity 15 and adjustment -2.5 give 12.5, rounded to cents.
				quantity = (new BigDecimal(quantity + adjQty.doubleValue())).setScale(2,BigDecimal.ROUND_HALF_EVEN).doubleValue();
			}
		} catch (SQLException ee) {
			userSession.getWebSite().writeToLog(ee);
			throw ee;
		} catch (Exception ee2) {
			userSession.getWebSite().writeToLog(ee2);
		} finally {
			stmt.close();
		}

		return quantity;
	}

	/** Return the order type id of the specified vendorArticleId.
	 * 
	 * @param int vendorArticleId
	 * @return int orderTypeDomainId
	 * @exception SQLException
	 */
	public int getOrderType(int vendorArticleId) throws SQLException
	{
		// Goes through getOrderTypeDomainId, so an unset type reads as ORDER_TYPE_IN_STOCK_ONLY.
		return this.getOrderTypeDomainId(null, vendorArticleId);
	}
	/**
	 * A null connection makes it borrow one for the lookup.
	 */
	public int getOrderTypeDomainId(Connection conn, int vendorArticleId) throws SQLException
	{
		boolean ownConnection = (conn==null);
		int orderTypeDomainId = 0;

		if (ownConnection)
			conn = webSite.getConnection();

		try {
			orderTypeDomainId = getOrderType(conn, vendorArticleId);
		} finally {
			if (ownConnection && conn!=null)
				webSite.releaseConnection(conn);
		}

		if (orderTypeDomainId==0) orderTypeDomainId = ORDER_TYPE_IN_STOCK_ONLY; // default order type when none is set

		return orderTypeDomainId;
	}

	/**
	 * Raw column value: 0 for an unknown article or a NULL order type.
	 */
	public int getOrderType(Connection conn, int vendorArticleId) throws SQLException
	{
		int orderTypeDomainId = 0;

		Statement stmt = conn.createStatement();
		try {
			String sql = "SELECT va.order_type_domain_id " +
			"FROM  vendor_article va "+
			"where va.vendor_article_id = "+vendorArticleId;

			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next())
			{
				orderTypeDomainId = rs.getInt(1);
			}
		} finally {
			stmt.close();
		}

		return orderTypeDomainId;
	}

	/** Return a list of html contents for the specified parentVendorArticleId.
	 * 
	 * @param int parentVendorArticleId, int page, String searchString
	 * @return Vector htmlContents
	 * @exception Exception
	 */
	public Vector getHTMLArticleList(int parentVendorArticleId, int page, String searchStr) throws Exception, InstantiationException, ClassNotFoundException, IllegalAccessException, IOException
	{
		// The shorter overloads fill defaults: no include list, article sets not forced first,
		// price bounds of 0 meaning no price filter, limit 0 meaning no limit, null refinements,
		// not a web service call, and discount scheme 0.
		return getHTMLArticleList(parentVendorArticleId, page, searchStr, null, false);
	}

	public Vector getHTMLArticleList(int parentVendorArticleId, int page, String searchStr, ArrayList includeIds, boolean forceArticleSetsFirst) throws Exception, InstantiationException, ClassNotFoundException, IllegalAccessException, IOException
	{
		return getHTMLArticleList(parentVendorArticleId, page, searchStr, includeIds, forceArticleSetsFirst, 0.0F, 0.0F);
	}

	public Vector getHTMLArticleList(int parentVendorArticleId, int page, String searchStr, ArrayList includeIds, boolean forceArticleSetsFirst, float priceFrom, float priceTo) throws Exception
	{
		return getHTMLArticleList(parentVendorArticleId, page, searchStr, includeIds, forceArticleSetsFirst, priceFrom,priceTo, 0);
	}

	public Vector getHTMLArticleList(int parentVendorArticleId, int page, String searchStr, ArrayList includeIds, boolean forceArticleSetsFirst, float priceFrom, float priceTo, int limit) throws Exception
	{
		return getHTMLArticleList(parentVendorArticleId, page, searchStr, includeIds, forceArticleSetsFirst, priceFrom,priceTo,limit, null, null, null, null, null, null, false);
	}

	public Vector getHTMLArticleList(int parentVendorArticleId, int page, String searchStr, ArrayList includeIds, boolean forceArticleSetsFirst, float priceFrom, float priceTo, int limit, String brandDomainId, String optionId1, String optionId2, String optionId3, String priceBandId, String tagFiltersKey, boolean fromWebsevice) throws Exception
	{
		// discountSchemeId 0 means no discount filter.
		return getHTMLArticleList(parentVendorArticleId, page, searchStr, includeIds, forceArticleSetsFirst, priceFrom,priceTo,limit, brandDomainId, optionId1, optionId2, optionId3, priceBandId, tagFiltersKey, fromWebsevice, 0);
	}





    /**
     * Returns the rows of one listing. A key built from every request argument and relevant
     * session setting decides whether the previous rows are reused. Otherwise
     * populateArticleListVector rebuilds them, and a per-page cache on the website may be read or
     * filled. Every exception is printed, logged and swallowed, leaving an empty or partial
     * vector.
     */
    public Vector getHTMLArticleList(int parentVendorArticleId, int page, String searchStr, ArrayList includeIds, boolean forceArticleSetsFirst, float priceFrom, float priceTo, int limit, String brandDomainId, String optionId1, String optionId2, String optionId3, String priceBandId, String tagFiltersKey, boolean fromWebsevice, int discountSchemeId) throws Exception {
        Vector<Hashtable> resultSet = new Vector<Hashtable>();
        boolean debug = false;
        try{
            Hashtable<String, Long> timings = new Hashtable<String, Long>();
            long startTimeGetHTMLArticleList10 = System.currentTimeMillis();
            if(debug) userSession.getWebSite().writeToLog("getHTMLArticleList 10: " + new Date());
            // Two nulls match. A non-null list matches by List.equals, so the same ids in another
            // order force a rebuild.
            boolean incldeListsMatch = false;
            if(includeIds != null){
                incldeListsMatch = includeIds.equals(this.lastIncludeIdsList);
            }else{
                if(this.lastIncludeIdsList == null)
                    incldeListsMatch = true;
            }
            if(debug) userSession.getWebSite().writeToLog("getHTMLArticleList 20: " + new Date());
            // Use the format of the values as part of the key to ensure no precision or price formatting differences
            String formattedPriceFrom = "";
            String formattedPriceTo = "";
            // Bounds enter the key only when one is positive, formatted to two decimals, so 5 and
            // 5.001 both give '5.00' and share rows. These strings are also the bounds passed on.
            if(priceFrom > 0 || priceTo > 0){
                DecimalFormat df = new DecimalFormat("#0.00");
                formattedPriceFrom = df.format(priceFrom);
                formattedPriceTo = df.format(priceTo);
            }
            // A difference between this index and the website's upload timestamp is treated below
            // as a finished upload.
            long uploadIndicatorIndex = webSite.getUploadIndicatorIndex();
            // Example: category 57, null search, no price bounds, limit 0, sort 1, null
            // refinements, page 2, discount 0 and out-of-stock false give
            // '57:null:::0:1:null:null:null:null:null:2:0:false'. Because the page is part of the
            // key, moving to another page rebuilds the listing unless a website page cache
            // applies.
            String thisKey = parentVendorArticleId + ":" + searchStr + ":" + formattedPriceFrom + ":" + formattedPriceTo + ":" + limit + ":" + userSession.getCurrentSortOrder() + ":" + brandDomainId + ":" + optionId1 + ":" + optionId2 + ":" + optionId3 + ":" + priceBandId + ":" + page + ":" + discountSchemeId + ":" + userSession.isShowOutOfStockItems();
            // Active tag settings and, with fast populate, option settings are appended in their
            // string form.
            if(userSession.getCurrentTagSettings() != null && userSession.getCurrentTagSettings().size() > 0) thisKey += ":" + userSession.getCurrentTagSettings();
            if(userSession.getCurrentOptSettings() != null && userSession.getCurrentOptSettings().size() > 0 && userSession.getWebSite().isUseFastPopulate())
                thisKey += ":" + userSession.getCurrentOptSettings();
            if(debug) userSession.getWebSite().writeToLog("getHTMLArticleList 30: " + new Date());
            boolean onlyOnePageLoadedForPerformance = false;
            if(debug) webSite.writeToLog(webSite.getWebSiteURL() + " - debug1   thisKey: " + thisKey + "   lastKey: " + lastKey + "    incldeListsMatch: " + incldeListsMatch);
            // If the current key does not equal the last key then recalc the article list
            boolean usedSameResultSet = false;
            // use a caching mechanism to speed up loading of website home pages
            boolean useHomePageRowsCache = userSession.isHomePage() && webSite.isCacheHomePageRows();
            // The home page is cached under the name 'homepage', whatever its page name.
            String pageName = userSession.getPageName();
            if(userSession.isHomePage()) pageName = "homepage";
            // A cached listing for this page short-circuits every check. Rows and counters are
            // copied from the website's cache even when the key differs, and every cached row is
            // returned.
            if(webSite.isCacheIndexPageRowsForPage(pageName) && webSite.getIndexPageRowsCache(pageName) != null){
                ArticleDetailRowsCache rowsCache = webSite.getIndexPageRowsCache(pageName);
                this.rows = rowsCache.getHomePageRowsCache();
                this.lastKey = rowsCache.getHomeKey();
                this.lastIncludeIdsList = rowsCache.getHomeIncludeIds();
                this.acceptedRowCount = rowsCache.getHomeAcceptedRowCount();
                this.acceptedVendorArticleIdList = rowsCache.getHomeAcceptedVendorArticleIdList();
                this.lastPopulateHadGroupsAndArticlesMix = rowsCache.isHomeLastPopulateHadGroupsAndArticlesMix();
                this.lastPopulateHadArticles = rowsCache.isHomeLastPopulateHadArticles();
                this.lastPopulateItemsCount = rowsCache.getHomeLastPopulateItemsCount();
                this.lastPopulateFeaturedCount = rowsCache.getHomeLastPopulateFeaturedCount();
                this.lastPopulateCategoryCount = rowsCache.getHomeLastPopulateCategoryCount();
                onlyOnePageLoadedForPerformance = true;
            }else{
                // True whenever the two values differ, in either direction.
                boolean uploadComplete = uploadIndicatorIndex != webSite.getUploadTimestampTime(false);
                // Any difference in key, include list or upload state rebuilds; otherwise the
                // previous rows are returned whole.
                if(!thisKey.equals(lastKey) || !incldeListsMatch || uploadComplete){
                    if(debug) webSite.writeToLog("   " + webSite.getWebSiteURL() + " - debug2");
                    // After an upload, hosts containing one of the tempurl prefixes reload the
                    // website and still build the listing in this call. All other hosts set the
                    // website status to 0 and return an empty listing; if that fails, the website
                    // is reloaded and the empty listing is returned. The URL rewriting only feeds
                    // this test and the log lines.
                    if(uploadComplete){
                        webSite.writeToLog(webSite.getWebSiteURL() + " - Detected upload - bouncing website");
                        String websiteURL = webSite.getWebSiteURL();
                        String appFolderName = webSite.getWebSiteRelativeURL();
                        String applicationFolder = "";
                        if(appFolderName != null){
                            applicationFolder = StringHelper.removeChar(appFolderName, '/');
                        }
                        // An empty relative URL maps to the folder name ROOT, which is used only
                        // in log lines.
                        if(applicationFolder.equals("")) applicationFolder = "ROOT";
                        websiteURL = StringHelper.replace(websiteURL, "http://", "");
                        websiteURL = StringHelper.replace(websiteURL, "/index.jsp", "");
                        webSite.writeToLog("websiteURL: " + websiteURL + "    appFolderName: " + appFolderName + "    applicationFolder: " + applicationFolder);
                        if(websiteURL.indexOf("tempurl.") > -1 || websiteURL.indexOf("tempurl1.") > -1 || websiteURL.indexOf("tempurl2.") > -1 || websiteURL.indexOf("tempurl3.") > -1 || websiteURL.indexOf("tempurl4.") > -1 || websiteURL.indexOf("tempurl5.") > -1  || websiteURL.indexOf("tempurl6.") > -1 || websiteURL.indexOf("tempurl7.") > -1 || websiteURL.indexOf("tempurl8.") > -1 || websiteURL.indexOf("tempurl9.") > -1){
                            webSite.loadWebsite();
                        }else{
                            if(webSite.isWebservice()){
                            	webSite.setWebsiteStatus(0);
                                return resultSet;
                            }else{
                                try{
                                    webSite.writeToLog("Restarting website using Tomcat app manager: websiteURL: " + websiteURL + "   applicationFolder: " + applicationFolder);
                                	webSite.setWebsiteStatus(0);
                                    webSite.writeToLog("Tomcat app manager restart complete");
                                    return resultSet;
                                }catch(Exception ee){
                                    webSite.writeToLog(ee);
                                    webSite.loadWebsite();
                                    return resultSet;
                                }
                            }
                        }
                    }
                    if(debug) webSite.writeToLog("ArticleDetail: i220: priceFrom: " + priceFrom + "    priceTo: " + priceTo + "   fromWebsevice: " + fromWebsevice);
                    // In mobile mode without the mobile refine menu, refinement navigation is off.
                    boolean isRefinementNav = webSite.isUsingRefinementSearch();
                    if(userSession.getMobileWebsiteMode() && webSite.getAllowMobileMode() && !webSite.getUseMobileRefineMenu())
                        isRefinementNav = false;
                    // Outside refinement navigation, any price bound replaces the request with a
                    // site-wide price search: parent 0, the '#price$' marker, and no brand or
                    // option filters.
                    if(!isRefinementNav && (priceFrom > 0 || priceTo > 0)){
                        if(debug) userSession.getWebSite().writeToLog("getHTMLArticleList 32: " + new Date());
                        rows = populateArticleListVector(0, "#price$", includeIds, forceArticleSetsFirst, formattedPriceFrom, formattedPriceTo, webSite.isIncludeOptionsInIndexListing(), limit, null, null, null, null, null, false, page, fromWebsevice, true, discountSchemeId);
                        onlyOnePageLoadedForPerformance = true;
                        if(debug) userSession.getWebSite().writeToLog("getHTMLArticleList 34: " + new Date());
                    }else{
                        if(debug) userSession.getWebSite().writeToLog("getHTMLArticleList 36: " + new Date());
                        // Null refinement arguments become the text 'null' through concatenation,
                        // and populateArticleListVector treats 'null' as no value.
                        rows = populateArticleListVector(parentVendorArticleId, searchStr, includeIds, forceArticleSetsFirst, formattedPriceFrom, formattedPriceTo, webSite.isIncludeOptionsInIndexListing(), limit, "" + brandDomainId, "" + optionId1, "" + optionId2, "" + optionId3, "" + priceBandId, isRefinementNav, page, fromWebsevice, true, discountSchemeId, false, thisKey);
                        if(debug) userSession.getWebSite().writeToLog("getHTMLArticleList 38: " + new Date());
                        onlyOnePageLoadedForPerformance = true;
                    }
                    // Key and include list are saved only after a rebuild.
                    lastKey = thisKey;
                    // The caller's list object is kept, not copied, so later changes to it are
                    // seen by the next comparison.
                    lastIncludeIdsList = includeIds;
                    // The website cache is filled only when empty, by whichever session builds
                    // this page first.
                    if(webSite.isCacheIndexPageRowsForPage(pageName) && webSite.getIndexPageRowsCache(pageName) == null){
                        ArticleDetailRowsCache rowsCache = new ArticleDetailRowsCache();
                        rowsCache.setHomePageRowsCache(this.rows);
                        rowsCache.setHomeKey(this.lastKey);
                        rowsCache.setHomeIncludeIds(this.lastIncludeIdsList);
                        rowsCache.setHomeAcceptedRowCount(this.acceptedRowCount);
                        rowsCache.setHomeAcceptedVendorArticleIdList(this.acceptedVendorArticleIdList);
                        rowsCache.setHomeLastPopulateHadGroupsAndArticlesMix(this.lastPopulateHadGroupsAndArticlesMix);
                        rowsCache.setHomeLastPopulateHadArticles(this.lastPopulateHadArticles);
                        rowsCache.setHomeLastPopulateItemsCount(this.lastPopulateItemsCount);
                        rowsCache.setHomeLastPopulateFeaturedCount(this.lastPopulateFeaturedCount);
                        rowsCache.setHomeLastPopulateCategoryCount(this.lastPopulateCategoryCount);
                        webSite.setIndexPageRowsCache(pageName, rowsCache);
                    }
                }else{
                    usedSameResultSet = true;
                }
            }

            if(debug) userSession.getWebSite().writeToLog("getHTMLArticleList 40: rows: " + (rows == null ? "null!" : rows.size()));
            // Page slice example: page 2 with 12 per page copies indexes 12 to 23, capped at the
            // number of rows.
            if(!usedSameResultSet && page > -1 && !lastPopulateHadGroupsAndArticlesMix && !onlyOnePageLoadedForPerformance){
                int numItemsPerPage = webSite.getNumStockItemsAcross() * webSite.getNumStockItemsDown();
                int firstItemOnPage = (page - 1 ) * numItemsPerPage;
                int lastItemOnPage = firstItemOnPage + numItemsPerPage;
                if(lastItemOnPage >= rows.size()) lastItemOnPage = rows.size();

                for(int i = firstItemOnPage; i < lastItemOnPage; i++){
                    Hashtable row = (Hashtable)rows.get(i);
                    resultSet.add(row);
                }
            }else{
                // The returned vector is new, but the row Hashtables inside it are the same
                // objects as in rows.
                for(int i = 0; i < rows.size(); i++){
                    Hashtable row = (Hashtable)rows.get(i);
                    resultSet.add(row);
                }
            }
            if(debug) userSession.getWebSite().writeToLog("getHTMLArticleList 50: " + new Date());
            if(userSession != null && userSession.isLogSpeedMode()){
                stampTimings("getHTMLArticleList10", timings, startTimeGetHTMLArticleList10);
                userSession.getWebSite().writeToLog("getHTMLArticleList timings: " + timings);
                userSession.getWebSite().writeToLog("getHTMLArticleList timings: " + timings);
            }
        }catch(Exception e){
            e.printStackTrace();
            webSite.writeToLog(e);
        }
        return resultSet;
    }

    /**
     * Returns one row per article in the gift list, with the wanted quantity and remaining =
     * quantity minus bought. bought sums the stock list adjustments for this list: wanted 4 and
     * bought 1 leave 3. Without adjustments the SUM is NULL and reads as 0. Failures are logged
     * and the rows read so far are returned.
     */
    public Vector getGiftListArticles(int listId){
        Vector<Hashtable> articleList = new Vector<Hashtable>();
        Connection conn = null;
        Statement stmt = null;
        try{
            conn = webSite.getConnection();
            stmt = conn.createStatement();
            StringBuilder sql = new StringBuilder();
            // The SUM of this list's stock adjustments for each article is the bought count.
            sql.append("select va.vendor_article_id, va.short_description, price, picture_blob_storage_id, l.quantity, sum(adj.quantity) as bought");
            sql.append(" from vendor_article va, article, list_class_clsfn l left outer join vendor_article_stock_list_adj adj on adj.vendor_article_id = l.object_id");
            sql.append(" AND adj.list_class_id = l.list_class_id ");
            sql.append(" where va.vendor_article_id = l.object_id");
            sql.append(" and article.article_id = va.article_id");
            sql.append(" and l.list_class_id = " + listId);
            sql.append(" group by vendor_article_id");
            sql.append(" order by va.short_description asc");
            ResultSet rs = stmt.executeQuery(sql.toString());
            while(rs.next()){
                Integer vendorArticleId = rs.getInt("vendor_article_id");
                String vendorArticleShortDesc = rs.getString("short_description");
                // Goes through the session's ArticleDetail, whose category cache and current
                // category change as a result.
                int bestPid = userSession.getArticleDetail().lookupBestCategoryVendorArticleId(vendorArticleId);
                if(bestPid > 0){
                    vendorArticleShortDesc = userSession.getArticleDetail().getShortDescription(vendorArticleId, bestPid);
                }
                // remove leading numbers and dots used for sorting
                if(webSite.isAllowPrefixNumberDotSorting() && vendorArticleShortDesc.length() > 5 && vendorArticleShortDesc.substring(0,5).indexOf(".") > -1){
                    vendorArticleShortDesc = vendorArticleShortDesc.substring(vendorArticleShortDesc.substring(0,5).indexOf(".")+1).trim();
                }
                // getFloat returns 0 for a NULL price.
                Float price = rs.getFloat("price");
                Integer blobStorageId = rs.getInt("picture_blob_storage_id");
                Integer quantity = rs.getInt("quantity");
                Integer bought = rs.getInt("bought");
                // rs.getInt returns 0 for a NULL SUM, so no adjustments means nothing bought.
                Integer remaining = quantity - bought;
                Hashtable<String, Object> row = new Hashtable<String, Object>();
                row.put("vendor_article_id", vendorArticleId);
                row.put("vendor_article_short_desc", vendorArticleShortDesc);
                row.put("price", price);
                row.put("blob_storage_id", blobStorageId);
                row.put("quantity", quantity);
                row.put("remaining", remaining);
                articleList.add(row);
            }
            return articleList;
        }catch(Exception e){
            webSite.writeToLog(e);
            return articleList;
        }finally{
            if(stmt != null){
                try{
                    stmt.close();
                }catch(Exception e){
                    webSite.writeToLog(e);
                }
            }
            if(conn != null) webSite.releaseConnection(conn);
        }
    }

    /**
     * Lists the lines of one transaction with their message text. The line quantity is stored
     * under 'remaining', and a non-zero link override price replaces the base price. DISTINCT
     * removes only rows equal in every column, so an article on two links with different override
     * prices or descriptions appears twice.
     */
    public Vector getPersonalShopperArticles(int transactionId){
        Vector<Hashtable> articleList = new Vector<Hashtable>();

        StringBuilder sql = new StringBuilder();
        sql.append("select distinct va.vendor_article_id, ");
        sql.append("       case when vac.override_short_description is not null and vac.override_short_description <> '' then vac.override_short_description else va.short_description end, ");
        sql.append("       price, picture_blob_storage_id, tl.quantity, override_price, tl.message_text");
        sql.append(" from transaction_line tl, vendor_article va, article a, vendor_article_clsfn vac");
        sql.append(" where transaction_id = " + transactionId);
        sql.append(" and va.vendor_article_id = tl.vendor_article_id");
        sql.append(" and a.article_id = va.article_id");
        sql.append(" and vac.vendor_article_id2 = va.vendor_article_id");
        Connection conn = null;
        Statement stmt = null;
        try{
            conn = webSite.getConnection();
            stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(sql.toString());
            while(rs.next()){
                Integer vendorArticleId = rs.getInt("vendor_article_id");
                String vendorArticleShortDesc = rs.getString(2);
                // remove leading numbers and dots used for sorting
                if(webSite.isAllowPrefixNumberDotSorting() && vendorArticleShortDesc.length() > 5 && vendorArticleShortDesc.substring(0,5).indexOf(".") > -1){
                    vendorArticleShortDesc = vendorArticleShortDesc.substring(vendorArticleShortDesc.substring(0,5).indexOf(".")+1).trim();
                }
                Float price = rs.getFloat("price");
                Float priceOverride = rs.getFloat("override_price");
                Integer blobStorageId = rs.getInt("picture_blob_storage_id");
                Integer remaining = rs.getInt("quantity");
                String message = rs.getString("message_text");
                // getFloat returns a primitive, so priceOverride is never null and 0 stands for no
                // override.
                if(priceOverride != null && priceOverride != 0){
                    price = priceOverride;
                }
                Hashtable<String, Object> row = new Hashtable<String, Object>();
                row.put("vendor_article_id", vendorArticleId);
                row.put("vendor_article_short_desc", vendorArticleShortDesc);
                row.put("price", price);
                row.put("blob_storage_id", blobStorageId);
                row.put("remaining", remaining);
                row.put("message_text", message);
                articleList.add(row);
            }

            return articleList;
        }catch(Exception e){
            webSite.writeToLog(e);
            return articleList;
        }finally{
            if(stmt != null){
                try{
                    stmt.close();
                }catch(Exception e){
                    webSite.writeToLog(e);
                }
            }
            if(conn != null) webSite.releaseConnection(conn);
        }
    }

    /**
     * These overloads pass mainPageListing false and page 0. Calls through them leave the
     * lastPopulate fields and session refinement tallies untouched and return the first page of
     * accepted items.
     */
    private Vector populateArticleListVector(int parentVendorArticleId, String searchStr, ArrayList inclusionVendorArticleIds, boolean forceArticleSetsFirst) throws Exception, SQLException {
        return populateArticleListVector(parentVendorArticleId, searchStr, inclusionVendorArticleIds, forceArticleSetsFirst, null, null);
    }
    private Vector populateArticleListVector(int parentVendorArticleId, String searchStr, ArrayList inclusionVendorArticleIds, boolean forceArticleSetsFirst, String priceFrom, String priceTo) throws Exception, SQLException {
        return populateArticleListVector(parentVendorArticleId, searchStr, inclusionVendorArticleIds, forceArticleSetsFirst, priceFrom, priceTo, webSite.isIncludeOptionsInIndexListing(), 0, false);
    }
    private Vector populateArticleListVector(int parentVendorArticleId, String searchStr, ArrayList inclusionVendorArticleIds, boolean forceArticleSetsFirst, String priceFrom, String priceTo, boolean includeOptions, int limit, boolean fromWebservice) throws Exception, SQLException {
        return populateArticleListVector(parentVendorArticleId, searchStr, inclusionVendorArticleIds, forceArticleSetsFirst, priceFrom, priceTo, includeOptions, limit, null, null, null, null, null, false, 0, fromWebservice, false);
    }

    public Vector populateArticleListVector(int parentVendorArticleId, String searchStr, ArrayList inclusionVendorArticleIds, boolean forceArticleSetsFirst, String priceFrom, String priceTo, boolean includeOptions, int limit, String brandId, String optionId1, String optionId2, String optionId3, String priceBandId, boolean isRefinementNav, int pageNo, boolean fromWebservice, boolean mainPageListing) throws Exception, SQLException {
        return populateArticleListVector(parentVendorArticleId, searchStr, inclusionVendorArticleIds, forceArticleSetsFirst, priceFrom, priceTo, includeOptions, limit, brandId, optionId1, optionId2, optionId3, priceBandId, isRefinementNav, pageNo, fromWebservice, mainPageListing, 0);
    }

    public Vector populateArticleListVector(int parentVendorArticleId, String searchStr, ArrayList inclusionVendorArticleIds, boolean forceArticleSetsFirst, String priceFrom, String priceTo, boolean includeOptions, int limit, String brandIdCSV, String optionId1CSV, String optionId2CSV, String optionId3CSV, String priceBandIdCSV, boolean isRefinementNav, int pageNo, boolean fromWebservice, boolean mainPageListing, int discountSchemeId) throws Exception, SQLException {
        return populateArticleListVector(parentVendorArticleId, searchStr, inclusionVendorArticleIds, forceArticleSetsFirst, priceFrom, priceTo, includeOptions, limit, brandIdCSV, optionId1CSV, optionId2CSV, optionId3CSV, priceBandIdCSV, isRefinementNav, pageNo, fromWebservice, mainPageListing, discountSchemeId, false, null);
    }




   /**
    * Builds listing rows for a category, an id list, or a text, price, price band, brand or
    * discount search. The filters gathered in sql1 depend on which searches are active. The main
    * query runs once and its result is read twice: the first pass counts accepted items, fills
    * refinement tallies and picks this page's ids, and the second turns only those ids into rows.
    * A final query tallies options for all accepted ids. Only mainPageListing updates the
    * lastPopulate fields and session refinement settings. The second pass rewinds with
    * beforeFirst, so the driver must allow rewinding this result set.
    */
   public Vector populateArticleListVector(int parentVendorArticleId, String searchStr,
         ArrayList inclusionVendorArticleIds, boolean forceArticleSetsFirst,
         String priceFrom, String priceTo, boolean includeOptions, int limit,
         String brandIdCSV, String optionId1CSV, String optionId2CSV, String optionId3CSV,
         String priceBandIdCSV, boolean isRefinementNav, int pageNo, boolean fromWebservice,
         boolean mainPageListing, int discountSchemeId, boolean returnIndividualOptions, String indexKey)
         throws Exception, SQLException
   {
      boolean tagsSetDebug = false;
      boolean getTimings = false;
      // Speed logging mode turns on the memory and time log lines.
      if (userSession != null && userSession.isLogSpeedMode())
         getTimings = true;
      boolean debug = false;
      if (debug)
         webSite.writeToLog("populateArticleListVector TOP");

      if (getTimings)
      {
         String str = getMemoryString();
         str += "   " + new java.util.Date();
         webSite.writeToLog("populateArticleListVector start: " + str);
      }

      Vector<Hashtable> articleList = new Vector();

      if ((searchStr != null) && (searchStr.indexOf("http:") > -1 || searchStr.indexOf("www.") > -1))
         return articleList;

      Hashtable<String, Long> timings = new Hashtable();

      synchronized (articleList)
      {
         // Reset the list for the entire site on the top listing.
         if (mainPageListing)
         {
            // Main listings start the group and article flags fresh; other calls keep the values
            // of the last main listing.
            lastPopulateHadGroupsAndArticlesMix = false;
            lastPopulateHadArticles = false;
         }

         // Determine scenario
         boolean isCatSearch = false;
         boolean isPriceSearch = false;
         boolean isPriceBandSearch = false;
         boolean isTextSearch = false;
         boolean isBrandSearch = false;
         boolean isDiscountSearch = false;
         String searchString = "";
         long startTime = 0;

         // In refinement navigation a zero parent becomes the controller's current id, and then
         // the site root if still zero.
         if (isRefinementNav && parentVendorArticleId == 0)
            parentVendorArticleId = userSession.getWebController().getId();
         if (isRefinementNav && parentVendorArticleId == 0)
            parentVendorArticleId = getWebSite().getRootId();

         // The '#price$' marker, or refinement navigation with both bounds present, turns the
         // request into a price search when either bound is positive and searchStr is not null.
         // Unparsable bounds change nothing. The marker with null bounds, as passed by
         // getArticleInPriceRange, takes the NullPointerException path.
         if ((searchStr != null && searchStr.equals("#price$")) || (isRefinementNav && priceFrom != null && priceTo != null))
         {
            try
            {
               float priceFromNum = Float.parseFloat(priceFrom);
               float priceToNum = Float.parseFloat(priceTo);
               // Bounds of 0 and 0 do not make a price search, and with searchStr null the
               // refinement bounds are ignored.
               if (searchStr != null && (priceFromNum > 0.00f || priceToNum > 0.00f))
               {
                  searchStr = "";
                  isPriceSearch = true;
               }
            }
            catch (NumberFormatException nfe)
            {
            }
            catch (NullPointerException npe)
            {
               // Without bounds the marker carries no search text.
               searchStr = "";
            }
         }
         // Blank text, 'null' and '[no_search_text_specified]' are not text searches.
         if (searchStr != null && !searchStr.trim().equals("") && !searchStr.equals("null")
               && !searchStr.equals("[no_search_text_specified]"))
         {
            isTextSearch = true;
         }

         if (tagsSetDebug)
            userSession.getWebSite().writeToLog("populateArticleListVector.isTextSearch: " + isTextSearch + "   searchStr: " + searchStr);

         // Brand ids may contain only digits, commas and whitespace: '12, 15' qualifies, while
         // '12;15' turns the brand filter off.
         if ((brandIdCSV != null && brandIdCSV.trim().length() > 0 && !brandIdCSV.equals("0") && !brandIdCSV.equals("null")
               && brandIdCSV.matches("[0-9,\\s]+")))
            isBrandSearch = true;

         // Price band ids are not pattern-checked; they are only compared with band positions.
         if ((priceBandIdCSV != null && priceBandIdCSV.trim().length() > 0 && !priceBandIdCSV.equals("0") && !priceBandIdCSV.equals("null")))
            isPriceBandSearch = true;

         if (tagsSetDebug)
            userSession.getWebSite().writeToLog("brandIdCSV: " + brandIdCSV + "    isBrandSearch: " + isBrandSearch);

         if (discountSchemeId > 0)
            isDiscountSearch = true;

         // nav controls
         Hashtable<String, Pair> navigationRefinementCats = new Hashtable<>();
         Hashtable<String, Triplet> navigationRefinementOptions = new Hashtable<>();
         Hashtable<String, Triplet> navigationRefinementBrands = new Hashtable<>();
         Hashtable<String, Triplet> navigationRefinementPrice = new Hashtable<>();

         // Take out the brackets from the ArrayList
         String inclusionList = "";
         // List toString without the brackets: [3, 8, 12] becomes '3, 8, 12', and an empty list
         // gives ''.
         if (inclusionVendorArticleIds != null)
         {
            inclusionList = inclusionVendorArticleIds.toString();
            inclusionList = inclusionList.substring(1, inclusionList.length() - 1);
         }

         // Menu descendants of the parent, used only by refinement navigation.
         ArrayList<Integer> childGroups = webSite.getArticleMenu().getAllChildren(parentVendorArticleId);
         String childGroupsInclusionList = "";
         if (childGroups != null)
         {
            childGroupsInclusionList = childGroups.toString();
            childGroupsInclusionList = childGroupsInclusionList.substring(1, childGroupsInclusionList.length() - 1);
         }

         // The connection is taken with getConnection(true) and returned with
         // releaseConnection(conn, true).
         Connection conn = webSite.getConnection(true);
         Statement stmt = conn.createStatement();
         PreparedStatement searchStmt = null;

         try
         {
            boolean showCategoriesInIndex = webSite.isShowCategoriesInIndex();
            // A single included id that is not a category turns off category rows for this call.
            if (showCategoriesInIndex && inclusionVendorArticleIds != null && inclusionVendorArticleIds.size() == 1)
            {
               if (!VendorArticle.isCategory(conn, (Integer) inclusionVendorArticleIds.get(0)))
                  showCategoriesInIndex = false;
            }

            String sql1 = "";
            ArrayList<String> searchParams = new ArrayList<>();

            searchStr = StringHelper.removeNonSQLFriendlyChars(searchStr);

            // price only search (or else show everything if also doing a text or brand search)
            if (isPriceSearch == true && ((isTextSearch == false && isBrandSearch == false) || isRefinementNav))
            {
               // A price search filters alone unless text or brand searches are active, in which
               // case only refinement navigation keeps it. The price compared is the link override
               // when positive, else the base price.
               sql1 += " and (case when vac.override_price > 0 then vac.override_price else va.price end between " + Float.parseFloat(priceFrom) + " and " + Float.parseFloat(priceTo) + ") ";
            }

            // price band search. Nav can have multiple, so need to encompass entire range of all price bands
            if (tagsSetDebug)
            {
               userSession.getWebSite().writeToLog("populateArticleListVector.isPriceBandSearch: " + isPriceBandSearch + "   priceBandIdCSV: " + priceBandIdCSV);
            }
            // Selected bands collapse into one range from the lowest start to the highest end.
            // Bands 10-20 and 50-100 give 10 to 100, so prices between 20 and 50 also pass. Band
            // ids are 1-based positions in getNavigationRefinementPriceBands, whose entries hold
            // the start at index 1 and the end at index 2. No matching id leaves 9999999 to 0,
            // which matches nothing.
            if (isPriceBandSearch == true && isRefinementNav )
            {

               double lowestPriceFrom = 9999999;
               double highestPriceTo = 0;

               // '1,3' selects the first and third configured bands.
               String[] priceBands = priceBandIdCSV.split(",");
               for (String priceBandId : priceBands)
               {
                  String[][] websitePriceBands = userSession.getWebSite().getNavigationRefinementPriceBands();
                  for (int z = 0; z < websitePriceBands.length; z++)
                  {
                     String websitePriceBandId = z + 1 + "";
                     if (websitePriceBandId.equals(priceBandId))
                     {
                        // grab array
                        try
                        {
                           // A band whose limits do not parse is logged and skipped.
                           double bandPriceFrom = Double.parseDouble(websitePriceBands[z][1] + "");
                           double bandPriceTo = Double.parseDouble(websitePriceBands[z][2] + "");

                           if (bandPriceFrom < lowestPriceFrom)
                              lowestPriceFrom = bandPriceFrom;
                           if (bandPriceTo > highestPriceTo)
                              highestPriceTo = bandPriceTo;

                           if (tagsSetDebug)
                           {
                              userSession.getWebSite().writeToLog("populateArticleListVector.bandPriceFrom: " + bandPriceFrom + "   bandPriceTo: " + bandPriceTo + "   lowestPriceFrom: " + lowestPriceFrom + "   highestPriceTo: " + highestPriceTo);
                           }
                        }
                        catch (Exception ee)
                        {
                           userSession.getWebSite().writeToLog(ee);
                        }
                     }
                  }
               }

               sql1 += " and (case when vac.override_price > 0 then vac.override_price else va.price end between " + lowestPriceFrom + " and " + highestPriceTo + ") ";
            }

            if (tagsSetDebug)
               userSession.getWebSite().writeToLog("populateArticleListVector.isBrandSearch: " + isBrandSearch + "    isPriceSearch: " + isPriceSearch + "    isTextSearch: " + isTextSearch + "    isRefinementNav: " + isRefinementNav + "      if: " + (isBrandSearch && (((isPriceSearch == false && isTextSearch == false) || isRefinementNav))));

            // Brand filter, under the same precedence as the price filter.
            if (isBrandSearch && ((isPriceSearch == false && isTextSearch == false) || isRefinementNav))
            {
               sql1 += " and (va.brand_domain_id in (" + brandIdCSV + ")) ";
               if (tagsSetDebug)
                  userSession.getWebSite().writeToLog("   sql added:  and (va.brand_domain_id in (" + brandIdCSV + ")) ");
            }

            if (tagsSetDebug)
            {
               try
               {
                  throw new Exception("debug");
               }
               catch (Exception ee)
               {
                  userSession.getWebSite().writeToLog(ee);
               }
            }

            if (isDiscountSearch)
            {
               System.out.println("Hit discount search");
               // The discount scheme's web products, read with the listing's connection.
               ArrayList<Integer> discountItems = DiscountScheme.getAllDiscountSchemeProductsForWeb(conn, discountSchemeId);

               // An empty discount product list adds no restriction.
               if (discountItems.size() > 0)
               {
                  sql1 += " and (va.vendor_article_id in " + discountItems.toString().replace('[', '(').replace(']', ')') + ") ";
               }

            }

            boolean blackboxBarcodeLookup = false;

            // pre-check if people are looking for a specific barcode
            if (isTextSearch && ((isPriceSearch == false && isBrandSearch == false) || isRefinementNav))
            {
               // On black box sites, one all-digit word of at least five characters is looked up
               // as a barcode of the article or of its preferred article, and the full-text search
               // is dropped. '12345' qualifies; '1234' and '12a45' do not.
               String[] words = StringHelper.split(searchStr, " ");

               if (webSite.isBlackBox() && words.length == 1
                     && words[0] != null && words[0].length() >= 5 && StringHelper.isPureNumber(words[0]))
               {
                  sql1 += " and (va.barcode = '" + words[0] + "' || pva.barcode = '" + words[0] + "') ";
                  isTextSearch = false;
                  blackboxBarcodeLookup = true;
               }
            }

            // text and price or brand
            if (isTextSearch && ((isPriceSearch == false && isBrandSearch == false) || isRefinementNav) && blackboxBarcodeLookup == false)
            {

               // Each word gets '*' for prefix matching, so 'red shirt' becomes 'red* shirt*'. A
               // word starting with '!' loses the '!', gets no '*', and has '~' turned into
               // spaces, so '!big~red' becomes 'big red'.
               String[] words = StringHelper.split(searchStr, " ");
               for (int y = 0; y < words.length; y++)
               {
                  if (!searchString.equals(""))
                     searchString += " ";
                  String thisWord = words[y];
                  if (thisWord != null && !thisWord.startsWith("!"))
                  {
                     searchString += thisWord + "*";
                  }
                  else
                  {
                     searchString += StringHelper.replace(thisWord.substring(1), "~", " ");
                  }
               }

               sql1 += " and match(fti.body) against (? IN BOOLEAN MODE) and a.article_type_domain_id in (1010,1016) ";
               // The same string is bound again for the relevance sort, matching the two '?'
               // placeholders in order.
               searchParams.add(searchString);

            }

            // category only
            if ((isRefinementNav || (isPriceSearch == false && isTextSearch == false && isBrandSearch == false && isDiscountSearch == false))
                  && blackboxBarcodeLookup == false)
            {
               // Category browsing, used for refinement navigation or when no other search is
               // active. An id list filters by article id, or by master id for individual options,
               // and is not a category search. Otherwise refinement navigation takes the parent
               // and its menu descendants. Plain browsing takes the direct children of the parent
               // unless tag settings are active, in which case the tag filter restricts instead.
               if (inclusionList.trim().equals("") == false)
               {
                  // return individual options
                  if (returnIndividualOptions)
                     sql1 += " and mai.master_vendor_article_id in (" + inclusionList + ") ";
                  else
                     sql1 += " and va.vendor_article_id in (" + inclusionList + ") ";
               }
               else
               {
                  if (isRefinementNav)
                  {
                     if (childGroupsInclusionList != null && !childGroupsInclusionList.equals(""))
                        sql1 += " and vac.vendor_article_id1 in (" + parentVendorArticleId + "," + childGroupsInclusionList + ") ";
                     else
                        sql1 += " and vac.vendor_article_id1   = " + parentVendorArticleId;
                  }
                  else if (userSession.getCurrentTagSettings() == null
                        || userSession.getCurrentTagSettings().size() == 0)
                  {
                     sql1 += " and vac.vendor_article_id1     = " + parentVendorArticleId;
                  }
                  // A category search makes column 18 the link's parent and lets the featured flag
                  // survive.
                  isCatSearch = true;
               }
            }

            // Main query columns: 1 id, 2 code, 3 description, 4 price, 5 override price, 6
            // quantity, 7 override quantity, 8 adjustment sum, 9 picture, 10 type, 11 parent (the
            // master for type 1016), 12 clsfn id, 13 empty text, 14 order type, 15 rrp, 16 picture
            // created_on, 17 featured flag, 18 category id, 19-20 brand id and name, 21 visibility
            // quantity, 22 summed leaf stock, 23-24 ratings, 25 barcode, and 26-31 preferred
            // article fields on black box sites. The compatibility query selects only the first
            // 15.
            String sql = "";

            // The compatibility query's own WHERE ends in a join condition. The conditions
            // appended below start with 'and', and a further 'and' joins the type test.
            if (PersistenceManager.website3_01_03CompatibilityMode)
            {

               sql = "SELECT va.vendor_article_id, va.vendor_article_code, va.short_description "
                     + ", va.price, vac.override_price"
                     + ", va.quantity, vac.override_quantity, sum(adj.quantity)"
                     + ", a.picture_blob_storage_id, a.article_type_domain_id"
                     + ", vac.vendor_article_id1"
                     + ", vac.vendor_article_clsfn_id"
                     + ", va.description"
                     + ", va.order_type_domain_id"
                     + ", va.rrp "
                     + " FROM  vendor_article va "
                     + "   left outer join vendor_article_stock_adj adj on adj.vendor_article_id = va.vendor_article_id "
                     + (searchStr.equals("") ? "" : "left outer join full_text_index fti on fti.vendor_article_id = va.vendor_article_id ")
                     + "   ,article a, vendor_article_clsfn vac, master_article_index mai "
                     + "where va.vendor_article_id = mai.vendor_article_id "
                     + "and va.article_id = a.article_id "
                     + " and vac.vendor_article_id2 = mai.master_vendor_article_id ";

            }
            else
            {

               // start of clause
               sql = "SELECT va.vendor_article_id, va.vendor_article_code, /*va.short_description*/ (case when vac.override_short_description is not null and vac.override_short_description <> '' then vac.override_short_description else va.short_description end) "
                     + ", va.price, vac.override_price"
                     + ", va.quantity, vac.override_quantity, "
                     + " (select sum(adj.quantity) from vendor_article_stock_adj adj where adj.vendor_article_id = va.vendor_article_id), "
                     + " a.picture_blob_storage_id, a.article_type_domain_id, "
                     + " case when a.article_type_domain_id = 1016"
                     + " then mai.master_vendor_article_id else vac.vendor_article_id1 end, "
                     + " case when a.article_type_domain_id = 1016"
                     + " then (select vacii.vendor_article_clsfn_id from vendor_article_clsfn vacii where vacii.vendor_article_id2 = mai.vendor_article_id ) else vac.vendor_article_clsfn_id end, "
                     + " '' /*va.description*/, va.order_type_domain_id, va.rrp, bs.created_on, "
                     + " (case when vac.vendor_article_id1 <> " + parentVendorArticleId + " then null else (select 1 from vendor_article_clsfn vac7 inner join vendor_article va7 on va7.vendor_article_id = vac7.vendor_article_id2 inner join article a7 on a7.article_id = va7.article_id and a7.article_type_domain_id = 1013 where vac7.vendor_article_id1 = " + parentVendorArticleId + " limit 1) end), "
                     + (isCatSearch ? "vac.vendor_article_id1," : "vac.vendor_article_id2,")
                     + " dd_brand.domain_id, dd_brand.domain_description, "
                     + addIsProductCurrentlyVisibleRule(webSite, "mai.master_vendor_article_id", userSession, false) + ", "
                     + " (select sum(case when va9.order_type_domain_id = 5056 then 999 else case when va9.quantity is null then 0 else va9.quantity end end "
                     + " \t\t - (select max(case when vac9.override_quantity is null then 0 else vac9.override_quantity end) "
                     + " \t\t    from vendor_article_clsfn vac9 "
                     + " \t\t    where vac9.vendor_article_id2 = mai9.vendor_article_id "
                     + " \t\t    and (a9.article_type_domain_id = 1016 or vac9.vendor_article_clsfn_id = vac.vendor_article_clsfn_id)) "
                     + " \t\t          + (select case when sum(adj.quantity) is null then 0 else sum(adj.quantity) end "
                     + " \t\t                from vendor_article_stock_adj adj "
                     + " \t\t                where adj.vendor_article_id = mai9.vendor_article_id)) "
                     + " \t\t            from master_article_index mai9 "
                     + " \t\t              inner join vendor_article va9 on va9.vendor_article_id = mai9.vendor_article_id "
                     + " \t\t              inner join article a9 on a9.article_id = va9.article_id "
                     + " \t\t            where mai9.master_vendor_article_id = mai.master_vendor_article_id "
                     + "                     and (a.article_type_domain_id = 1010 or mai9.vendor_article_id = mai.vendor_article_id or (a.article_type_domain_id = 1016 and oh.website_display_mode_domain_id = 7601)) "
                     + " \t\t            and mai9.root_vendor_article_id = " + webSite.getRootId()
                     + " \t\t            and mai9.cache_is_leaf = 1), "
                     + " mai.cache_ratings_count, mai.cache_ratings_average "
                     + " ,va.barcode "
                     + (webSite.isBlackBox() ? ",pva.vendor_article_code,pva.barcode,pva.manufacturer_code,pva.group_code,pva.price,pva.min_qty_per_pack" : "")
                     + "\n\n FROM vendor_article_clsfn vac "
                     + "inner join master_clsfn_index mci0 on mci0.vendor_article_id = vac.vendor_article_id1 and mci0.root_vendor_article_id = " + webSite.getRootId() + " " + (isCatSearch ? " " : "");

               // With categories in the index, the link's child may be a product in
               // master_article_index or a category in master_clsfn_index, and the vendor article
               // is whichever matched. Both join shapes drop vendor article ids up to 100, order
               // type 5054, and prices of zero or below. A NULL price or order type passes.
               if (showCategoriesInIndex)
               {
                  // categories are listed as well as products
                  sql += "        left outer join master_article_index mai on mai.master_vendor_article_id = vac.vendor_article_id2 and mai.root_vendor_article_id = " + webSite.getRootId()
                        + "        left outer join master_clsfn_index mci on mci.vendor_article_id = vac.vendor_article_id2 and mci.root_vendor_article_id = " + webSite.getRootId()
                        + "        inner join vendor_article va on va.vendor_article_id = (case when mai.vendor_article_id is not null then mai.vendor_article_id else mci.vendor_article_id end) and va.vendor_article_id > 100 and (va.order_type_domain_id is null or va.order_type_domain_id <> " + 5054 + ") and (va.price > 0 or va.price is null) ";
               }
               else
               {
                  // normal situation
                  sql += "        inner join master_article_index mai on mai.master_vendor_article_id = vac.vendor_article_id2 and mai.root_vendor_article_id = " + webSite.getRootId()
                        + "        inner join vendor_article va on va.vendor_article_id = mai.vendor_article_id and va.vendor_article_id > 100 and (va.order_type_domain_id is null or va.order_type_domain_id <> " + 5054 + ") and (va.price > 0 or va.price is null) ";
               }

               // Preferred article join for black box sites, matching columns 26 to 31.
               if (webSite.isBlackBox())
               {
                  sql += "        left outer join vendor_article pva on pva.vendor_article_id = va.preferred_vendor_article_id ";
               }

               // The full-text join is added only for text searches. vac1, option_data and
               // option_hdr supply the display mode that lets type 1016 rows list without
               // includeOptions.
               sql += (isTextSearch == false ? "" : "         left outer join full_text_index fti on fti.vendor_article_id = va.vendor_article_id ")
                     + "        left outer join vendor_article_clsfn vac1 on vac1.vendor_article_id2 = va.vendor_article_id "
                     + "        left outer join option_data od on od.option_id = vac1.option_id "
                     + "        left outer join option_hdr oh on oh.option_hdr_id = od.option_hdr_id "
                     + "         inner join article a on a.article_id = va.article_id "
                     + "        left outer join blob_storage bs on bs.blob_storage_id = a.picture_blob_storage_id "
                     + "        left outer join domain_data dd_brand on dd_brand.domain_id = va.brand_domain_id "
                     + "\n\n WHERE ";

            }

            if (PersistenceManager.website3_01_03CompatibilityMode)
               sql += " and mai.root_vendor_article_id = " + webSite.getRootId() + " ";

            if (PersistenceManager.website3_01_03CompatibilityMode)
               sql += "and";

            // includeOptions lists every type 1016 row; otherwise only rows whose option header
            // has display mode 7601 are listed.
            if (includeOptions)
            {
               sql += " a.article_type_domain_id in (1010,1013,1015,1016) ";
            }
            else
            {
               sql += " (a.article_type_domain_id in (1010,1013,1015) or (a.article_type_domain_id = 1016 and oh.website_display_mode_domain_id = 7601)) ";
            }

            // Type 1010 rows then need a picture.
            boolean includeMasterProductsWithImagesOnly = webSite.isIncludeMasterProductsWithImagesOnly();
            if (includeMasterProductsWithImagesOnly)
            {
               sql += " and (a.article_type_domain_id <> 1010 or a.picture_blob_storage_id > 0) ";
            }

            // The compatibility query applies the id, order type and price limits here; the other
            // query puts them in its joins.
            if (PersistenceManager.website3_01_03CompatibilityMode)
            {
               sql += " and (va.price > 0 or va.price is null)";
               sql += " and va.vendor_article_id > 100 ";
               sql += " and (va.order_type_domain_id is null or va.order_type_domain_id <> 5054) ";
            }

            // sql1 holds the search filters collected above, each starting with 'and'.
            sql += sql1;

            // apply current tag filters
            if (userSession.getCurrentTagSettings() != null)
            {
               // Active tag settings restrict the listing to the ids TagCollection derives from
               // them.
               if (userSession.getCurrentTagSettings().size() > 0)
               {
                  sql += " and va.vendor_article_id in (" + TagCollection.getVendorArticleIncludeListString(conn, userSession.getCurrentTagSettings()) + ")";
               }
            }

            // apply product option level searching
            boolean hasOptionId1 = (optionId1CSV != null && optionId1CSV.trim().length() > 0 && !optionId1CSV.equals("0") && !optionId1CSV.equals("null")
                  && optionId1CSV.matches("[0-9,\\s]+"));
            // Option filters use the same digits-and-commas test as brands.
            boolean hasOptionId2 = (optionId2CSV != null && optionId2CSV.trim().length() > 0 && !optionId2CSV.equals("0") && !optionId2CSV.equals("null")
                  && optionId2CSV.matches("[0-9,\\s]+"));
            boolean hasOptionId3 = (optionId3CSV != null && optionId3CSV.trim().length() > 0 && !optionId3CSV.equals("0") && !optionId3CSV.equals("null")
                  && optionId3CSV.matches("[0-9,\\s]+"));
            // Each selected level adds a group of EXISTS tests that look for an option id in the
            // product's option links one, two or three levels deep. Groups for different levels
            // are ANDed and ids inside a level are ORed. '4,5' for level 1 with '9' for level 2
            // therefore needs 4 or 5, plus 9.
            if (hasOptionId1 || hasOptionId2 || hasOptionId3)
            {
               String innerSql = "";

               // Fixed true, so each EXISTS test joins getOnlyInStockOptionsSql on the deepest
               // link's child.
               boolean showInStockOnly = true;

               // an option selected, so do search for that option as being related to this product either directly or indirectly
               if (hasOptionId1)
               {
                  innerSql += " \n(";
                  // Level one: the option is on a direct link of the product.
                  innerSql += " exists (select 1 from vendor_article_clsfn vacopt1 " + (!showInStockOnly ? "" : getOnlyInStockOptionsSql("1")) + " where vacopt1.vendor_article_id1 = vac.vendor_article_id2 and vacopt1.option_id in (" + optionId1CSV + ")) ";
                  // Level two: the option is on the product's link or the next link down.
                  innerSql += " or exists (select 1 from vendor_article_clsfn vacopt1,vendor_article_clsfn vacopt2 " + (!showInStockOnly ? "" : getOnlyInStockOptionsSql("2")) + " where vacopt1.vendor_article_id2 = vacopt2.vendor_article_id1 and vacopt1.vendor_article_id1 = vac.vendor_article_id2 and (vacopt1.option_id in (" + optionId1CSV + ") or vacopt2.option_id in (" + optionId1CSV + "))) ";
                  // Level three: the option is on any of three chained links.
                  innerSql += " or exists (select 1 from vendor_article_clsfn vacopt1,vendor_article_clsfn vacopt2,vendor_article_clsfn vacopt3 " + (!showInStockOnly ? "" : getOnlyInStockOptionsSql("3")) + " where vacopt2.vendor_article_id2 = vacopt3.vendor_article_id1 and vacopt1.vendor_article_id2 = vacopt2.vendor_article_id1 and vacopt1.vendor_article_id1 = vac.vendor_article_id2 and (vacopt1.option_id in (" + optionId1CSV + ") or vacopt2.option_id in (" + optionId1CSV + ") or vacopt3.option_id in (" + optionId1CSV + "))) ";
                  innerSql += ")\n";
               }
               if (hasOptionId2)
               {
                  if (!innerSql.equals(""))
                     innerSql += " and ";
                  innerSql += "\n(";
                  innerSql += " exists (select 1 from vendor_article_clsfn vacopt1 " + (!showInStockOnly ? "" : getOnlyInStockOptionsSql("1")) + " where vacopt1.vendor_article_id1 = vac.vendor_article_id2 and vacopt1.option_id in (" + optionId2CSV + ")) ";
                  innerSql += " or exists (select 1 from vendor_article_clsfn vacopt1,vendor_article_clsfn vacopt2 " + (!showInStockOnly ? "" : getOnlyInStockOptionsSql("2")) + " where vacopt1.vendor_article_id2 = vacopt2.vendor_article_id1 and vacopt1.vendor_article_id1 = vac.vendor_article_id2 and (vacopt1.option_id in (" + optionId2CSV + ") or vacopt2.option_id in (" + optionId2CSV + "))) ";
                  innerSql += " or exists (select 1 from vendor_article_clsfn vacopt1,vendor_article_clsfn vacopt2,vendor_article_clsfn vacopt3 " + (!showInStockOnly ? "" : getOnlyInStockOptionsSql("3")) + " where vacopt2.vendor_article_id2 = vacopt3.vendor_article_id1 and vacopt1.vendor_article_id2 = vacopt2.vendor_article_id1 and vacopt1.vendor_article_id1 = vac.vendor_article_id2 and (vacopt1.option_id in (" + optionId2CSV + ") or vacopt2.option_id in (" + optionId2CSV + ") or vacopt3.option_id in (" + optionId2CSV + "))) ";
                  innerSql += ")\n";
               }
               if (hasOptionId3)
               {
                  if (!innerSql.equals(""))
                     innerSql += " and ";
                  innerSql += "\n(";
                  innerSql += " exists (select 1 from vendor_article_clsfn vacopt1 " + (!showInStockOnly ? "" : getOnlyInStockOptionsSql("1")) + " where vacopt1.vendor_article_id1 = vac.vendor_article_id2 and vacopt1.option_id in (" + optionId3CSV + ")) ";
                  innerSql += " or exists (select 1 from vendor_article_clsfn vacopt1,vendor_article_clsfn vacopt2 " + (!showInStockOnly ? "" : getOnlyInStockOptionsSql("2")) + " where vacopt1.vendor_article_id2 = vacopt2.vendor_article_id1 and vacopt1.vendor_article_id1 = vac.vendor_article_id2 and (vacopt1.option_id in (" + optionId3CSV + ") or vacopt2.option_id in (" + optionId3CSV + "))) ";
                  innerSql += " or exists (select 1 from vendor_article_clsfn vacopt1,vendor_article_clsfn vacopt2,vendor_article_clsfn vacopt3 " + (!showInStockOnly ? "" : getOnlyInStockOptionsSql("3")) + " where vacopt2.vendor_article_id2 = vacopt3.vendor_article_id1 and vacopt1.vendor_article_id2 = vacopt2.vendor_article_id1 and vacopt1.vendor_article_id1 = vac.vendor_article_id2 and (vacopt1.option_id in (" + optionId3CSV + ") or vacopt2.option_id in (" + optionId3CSV + ") or vacopt3.option_id in (" + optionId3CSV + "))) ";
                  innerSql += ")\n ";
               }

               // The level groups are wrapped in a single 'and (...)'.
               sql += (" " + ("and (") + innerSql + ") ");
            }

            // As a WHERE condition, the visibility expression keeps rows with a positive
            // visibility quantity.
            sql += addIsProductCurrentlyVisibleRule(webSite, "mai.master_vendor_article_id", userSession, true);

            if (PersistenceManager.website3_01_03CompatibilityMode)
            {
               // Compatibility grouping collapses adjustment rows for the SUM in column 8.
               sql += " group by  va.vendor_article_id, va.vendor_article_code, va.short_description, va.price, va.rrp, vac.override_price, va.quantity, vac.override_quantity, a.picture_blob_storage_id, a.article_type_domain_id, vac.vendor_article_id1, vac.vendor_article_clsfn_id ";
            }
            else
            {
               sql += " group by  va.vendor_article_id, va.vendor_article_code, va.short_description, vac.override_short_description, va.price, va.rrp, vac.override_price, va.quantity, vac.override_quantity, a.picture_blob_storage_id, a.article_type_domain_id, vac.vendor_article_id1, vac.vendor_article_clsfn_id, mai.cache_ratings_count, mai.cache_ratings_average ";

            }

            // Preferred article columns are grouped as well, matching the select list.
            if (webSite.isBlackBox())
            {
               sql += ",pva.vendor_article_code,pva.barcode,pva.manufacturer_code,pva.group_code,pva.price,pva.min_qty_per_pack";
            }

            // Text searches sort by relevance alone, binding the search text a second time.
            if (isTextSearch)
            {
               sql += " order by match(fti.body) against (? IN BOOLEAN MODE) desc ";
               searchParams.add(searchString);
            }
            else
            {

               // Other listings sort by type descending, ranking 1015 and 1016 as 1010 unless
               // forceArticleSetsFirst keeps 1015 apart. Type 1013 rows then sort by description,
               // and direct children of the category come first.
               if (forceArticleSetsFirst == false)
                  sql += " order by case when a.article_type_domain_id = 1015 or a.article_type_domain_id = 1016 then 1010 else a.article_type_domain_id end desc ";
               else
                  sql += " order by case when a.article_type_domain_id = 1016 then 1010 else a.article_type_domain_id end desc ";

               sql += ", case when a.article_type_domain_id = 1013 then (case when vac.override_short_description is not null and vac.override_short_description <> '' then vac.override_short_description else va.short_description end) else '' end asc";

               // direct children of this category first
               sql += ", case when vac.vendor_article_id1=" + parentVendorArticleId + " then 1 else 0 end desc ";

               // Then comes the session sort: 2 is price ascending, also forced by price searches;
               // 3 is price descending; 1 is description, with or without overrides depending on a
               // site setting; 4 is lines sold in positive-total transactions over the last 31
               // days.
               if (isPriceSearch || userSession.getCurrentSortOrder() == 2)
                  sql += ",(case when vac.override_price > 0 then vac.override_price else va.price end) asc";
               else if (userSession.getCurrentSortOrder() == 3)
                  sql += ",(case when vac.override_price > 0 then vac.override_price else va.price end) desc";
               else if (userSession.getCurrentSortOrder() == 1)
               {
                  if (webSite.isIgnoreOverrideDescriptionsInSortOrder())
                     sql += ", va.short_description asc";
                  else
                     sql += ",(case when vac.override_short_description is not null and vac.override_short_description <> '' then vac.override_short_description else va.short_description end) asc";
               }
               else if (userSession.getCurrentSortOrder() == 4)
               {
                  // sort by popularity
                  sql += ",(select count(*) from transaction_line tl, transaction_hdr th where th.transaction_id = tl.transaction_id and th.transaction_total > 0 and tl.vendor_article_id = va.vendor_article_id and th.transaction_date > (curdate() - INTERVAL 31 DAY)) desc ";
               }
            }

            if (getTimings)
            {
               String str = getMemoryString();
               str += "   " + new java.util.Date();
               webSite.writeToLog("populateArticleListVector beforsql: " + str);
            }

            if (tagsSetDebug)
               webSite.writeToLog("tagDebug: " + sql);

            if (debug)
               webSite.writeToLog("   ArticleDetail 119 sql: " + sql);
            if (debug)
               System.out.println("   ArticleDetail 119 sql: " + sql);

            if (debug)
               userSession.getWebSite().writeToLog("populateArticleListVector 10: " + new java.util.Date() + " " + sql);
            ResultSet rs;
            // Only text searches have parameters, so a plain Statement serves every other query.
            if (searchParams.isEmpty())
               rs = stmt.executeQuery(sql);
            else
            {
               searchStmt = conn.prepareStatement(sql);
               for (int p = 0; p < searchParams.size(); p++)
                  searchStmt.setString(p + 1, searchParams.get(p));
               rs = searchStmt.executeQuery();
            }

            if (debug)
               userSession.getWebSite().writeToLog("populateArticleListVector 20: " + new java.util.Date());
            if (getTimings)
            {
               String str = getMemoryString();
               str += "   " + new java.util.Date();
               webSite.writeToLog("populateArticleListVector aftersql: " + str);
               webSite.writeToLog("populateArticleListVector sql: " + sql);
            }

            boolean foundArticle = false;
            boolean foundGroup = false;
            String robotTestDesc = "Article ";
            int robotTestCount = 0;
            int countItems = 0;
            int countFeatured = 0;
            int countCategories = 0;

            // Page window: pageNo 2 with 4 across and 3 down gives aPage 12, pageTo 24 and
            // pageFrom 13, so accepted items 13 to 24 are taken. pageNo 0 gives pageFrom -11, so
            // the first 12 accepted items are taken.
            int aPage = webSite.getNumStockItemsAcross() * webSite.getNumStockItemsDown();
            int pageTo = aPage * pageNo;
            int pageFrom = (pageTo - aPage) + 1;
            acceptedRowCount = 0;
            // Replaced rather than cleared, so a list handed out earlier or cached on the website
            // keeps its contents.
            acceptedVendorArticleIdList = new CopyOnWriteArrayList<>();

            // Ids chosen for this page, in accepted order.
            ArrayList<Integer> thisPageList = new ArrayList<>();

            // Joins can repeat an article on several rows; only its first row is counted.
            ArrayList<Integer> uniqueVAid = new ArrayList<>();

            // first pass: count accepted rows and pick the items for this page
            while (rs.next())
            {
               // column 1
               Integer vendorArticleId = new Integer(rs.getInt(1));
               // Column 17 is 1 when the link's parent is the listed category and that category
               // has any child of type 1013; otherwise it is NULL, read as 0. Off the home page
               // the flag survives only in a category search, and only after a category row has
               // appeared earlier in the result.
               Integer featuredArticle = new Integer(rs.getInt(17));
               Integer articleType = new Integer(rs.getInt(10) > 0 ? rs.getInt(10) : 0);

               if (!isCatSearch && !userSession.isHomePage())
                  featuredArticle = 0;
               if (!foundGroup && !userSession.isHomePage())
                  featuredArticle = 0;

               // Climbs the menu at most twelve steps from column 18 until the parent equals the
               // listed category, ending on the listed category's child that holds the item. Item
               // in 40, under 30, under listed 20: the parent of 40 is 30, so move to 30; the
               // parent of 30 is 20, so stop at 30.
               int loopCount = 0;
               Integer nextCategoryVaId = new Integer(rs.getInt(18));

               // walk up the menu until the child of the listed category is reached (bounded)
               do
               {
                  int parentId = webSite.getArticleMenu().getParentId(nextCategoryVaId);
                  if (parentId == parentVendorArticleId)
                  {
                     break;
                  }
                  nextCategoryVaId = parentId;
               }
               while (loopCount++ <= 10);

               String nextCategoryShortDescription = null;
               // Null when the menu has no description for that id, which also skips the category
               // tally.
               nextCategoryShortDescription = getWebSite().getArticleMenu().getChildDescription().get(nextCategoryVaId);

               // For page counts and nav refinement, only count this for normal product listing, and not for any webservice call
               if (fromWebservice == false)
                  if (articleType == Article.ARTICLE_TYPE_STANDARD_ARTICLE || articleType == Article.ARTICLE_TYPE_OPTIONS || articleType == Article.ARTICLE_TYPE_CLASSIFICATION_ARTICLE_SET)
                     storeNavigationRefinementInfo(getTimings, timings, navigationRefinementCats,
                           navigationRefinementBrands, navigationRefinementPrice, featuredArticle,
                           nextCategoryVaId, nextCategoryShortDescription,
                           0, null, -1.0);

               // The category tallies above are taken for every result row, repeats included; what
               // follows runs once per article.
               if (uniqueVAid.contains(vendorArticleId) == false)
               {
                  uniqueVAid.add(vendorArticleId);

                  // column 12
                  Integer vendorArticleClsfnId = new Integer(rs.getInt(12));

                  // column 21
                  double quantityToUse = new BigDecimal(rs.getFloat(21)).setScale(2, BigDecimal.ROUND_HALF_EVEN).doubleValue();

                  if (articleType == Article.ARTICLE_TYPE_CLASSIFICATION)
                  {
                     foundGroup = true;
                     countCategories++;
                  }
                  else
                  {
                     foundArticle = true;
                  }

                  boolean includeThisOne = true;
                  // subcategory (or sub category intro)
                  if (fromWebservice == false)
                  {
                     if (articleType == Article.ARTICLE_TYPE_CLASSIFICATION || articleType == Article.ARTICLE_TYPE_CLASSIFICATION_ARCHIVE)
                     {
                        if (userSession.isHomePage() && webSite.isShowCategoriesOnHomepage() == false)
                           includeThisOne = false;
                        else if (webSite.isShowCategoriesInIndex() == false)
                           includeThisOne = false;
                        if (getWebSite().isIncludeOneLevelOfSubCategoryOnly())
                           includeThisOne = VendorArticleClsfn.isInCategory(conn, parentVendorArticleId, vendorArticleId);
                     }
                     else if (userSession.isHomePage() && featuredArticle == 0)
                     {
                        includeThisOne = false;
                     }
                  }

                  if (includeThisOne)
                  {
                     if ((articleType == Article.ARTICLE_TYPE_OPTIONS && includeOptions)
                           || articleType == Article.ARTICLE_TYPE_CLASSIFICATION
                           || articleType == Article.ARTICLE_TYPE_CLASSIFICATION_ARTICLE_SET
                           || userSession.isShowOutOfStockItems()
                           || quantityToUse > 0
                           || userSession.getShoppingBasket().isInMyBasket(vendorArticleId, vendorArticleClsfnId))
                     {
                        acceptedRowCount++;
                        if (acceptedVendorArticleIdList.contains(vendorArticleId) == false)
                        {
                           acceptedVendorArticleIdList.add(vendorArticleId);
                        }

                        // Store vendor article id for this exact page. This may be a subset because a child can have many options, but you can only show X across and Y down. This is the current page.
                        if ((fromWebservice) || ((featuredArticle == 1) && (articleType != Article.ARTICLE_TYPE_CLASSIFICATION)) || (acceptedRowCount >= pageFrom && thisPageList.size() < aPage))
                        {
                           thisPageList.add(vendorArticleId);
                           if (fromWebservice && limit > 0)
                              if (thisPageList.size() >= limit)
                                 break;
                        }

                        // column 19
                        Integer brandDomainId = new Integer(rs.getInt(19));
                        String brandDescription = null;
                        if (rs.getString(20) != null)
                           brandDescription = rs.getString(20);

                        // columns 4 and 5
                        BigDecimal price = new BigDecimal(rs.getFloat(4)).setScale(2, BigDecimal.ROUND_HALF_EVEN);
                        BigDecimal ovPrice = new BigDecimal(rs.getFloat(5)).setScale(2, BigDecimal.ROUND_HALF_EVEN);
                        double priceToUse = (ovPrice != null && ovPrice.doubleValue() != 0.00) ? ovPrice.doubleValue() : (price.doubleValue());

                        if (fromWebservice == false)
                        {
                           if (articleType == Article.ARTICLE_TYPE_STANDARD_ARTICLE || articleType == Article.ARTICLE_TYPE_OPTIONS || articleType == Article.ARTICLE_TYPE_CLASSIFICATION_ARTICLE_SET)
                           {
                              storeNavigationRefinementInfo(getTimings, timings, navigationRefinementCats,
                                    navigationRefinementBrands, navigationRefinementPrice, featuredArticle,
                                    0, null, brandDomainId, brandDescription, priceToUse);
                           }
                        }
                     }
                  }
               }
            }// end of loop 1

            foundArticle = false;
            foundGroup = false;
            countItems = 0;
            countFeatured = 0;
            countCategories = 0;
            uniqueVAid = new ArrayList<>();
            rs.beforeFirst();

            // second pass: build the rows of this page
            while (rs.next())
            {
               if (getTimings)
               {
                  String str = getMemoryString();
                  str += "   " + new java.util.Date();
                  webSite.writeToLog("start of loop: " + str);
               }

               // column 1
               Integer vendorArticleId = new Integer(rs.getInt(1));

               if (!uniqueVAid.contains(vendorArticleId) && thisPageList.contains(vendorArticleId))
               {
                  uniqueVAid.add(vendorArticleId);

                  // column 2
                  String vendorArticleCode = rs.getString(2);

                  // column 3
                  String vendorArticleShortDesc = rs.getString(3);
                  if (userSession.isRobotTestMode())
                  {
                     vendorArticleShortDesc = robotTestDesc + robotTestCount++;
                  }

                  BigDecimal price = new BigDecimal(rs.getFloat(4)).setScale(2, BigDecimal.ROUND_HALF_EVEN);
                  BigDecimal ovPrice = new BigDecimal(rs.getFloat(5)).setScale(2, BigDecimal.ROUND_HALF_EVEN);

                  // column 9
                  Integer pictureId = new Integer(rs.getInt(9) > 0 ? rs.getInt(9) : 0);

                  // column 10
                  Integer articleType = new Integer(rs.getInt(10) > 0 ? rs.getInt(10) : 0);

                  // column 11
                  Integer parVendorArticleId = new Integer(rs.getInt(11));

                  // column 12
                  Integer vendorArticleClsfnId = new Integer(rs.getInt(12));

                  // column 13
                  String vendorArticleFullDesc = rs.getString(13);

                  // column 14
                  Integer orderType = new Integer(rs.getInt(14));

                  // column 15
                  BigDecimal rrp = new BigDecimal(rs.getFloat(15)).setScale(2, BigDecimal.ROUND_HALF_EVEN);

                  // column 16
                  Long blobStorageCreatedOn = null;
                  Timestamp blobStorageCreatedOnTs = null;
                  try
                  {
                     blobStorageCreatedOnTs = rs.getTimestamp(16);
                  }
                  catch (Exception ee)
                  {
                     // do nothing, sometimes these are not initialised, so don't stress over getting it here if null
                  }
                  if (blobStorageCreatedOnTs != null)
                     blobStorageCreatedOn = new Long(blobStorageCreatedOnTs.getTime());

                  // column 17
                  Integer featuredArticle = new Integer(rs.getInt(17));
                  if (!isCatSearch)
                     featuredArticle = 0;
                  if (!foundGroup)
                     featuredArticle = 0;
                  if (articleType == Article.ARTICLE_TYPE_CLASSIFICATION || articleType == Article.ARTICLE_TYPE_CLASSIFICATION_ARCHIVE)
                     featuredArticle = 0;
                  if (featuredArticle == 1)
                  {
                     countFeatured++;
                  }

                  countItems++;

                  // column 18
                  Integer nextCategoryVaId = new Integer(rs.getInt(18));

                  startTime = System.currentTimeMillis();
                  int loopCount = 0;
                  do
                  {
                     int parentId = webSite.getArticleMenu().getParentId(nextCategoryVaId);
                     if (parentId == parentVendorArticleId)
                     {
                        break;
                     }
                     nextCategoryVaId = parentId;
                  }
                  while (loopCount++ <= 10);

                  if (getTimings)
                     timings.put("populate10", System.currentTimeMillis() - startTime);

                  if (getTimings)
                  {
                     String str = getMemoryString();
                     str += "   " + new java.util.Date();
                     webSite.writeToLog("about to get description: " + str);
                  }

                  String nextCategoryShortDescription = null;
                  nextCategoryShortDescription = getWebSite().getArticleMenu().getChildDescription().get(nextCategoryVaId);

                  if (getTimings)
                  {
                     String str = getMemoryString();
                     str += "   " + new java.util.Date();
                     webSite.writeToLog("got description: " + str);
                  }

                  // column 19
                  Integer brandDomainId = new Integer(rs.getInt(19));
                  String brandDescription = null;
                  if (rs.getString(20) != null)
                     brandDescription = rs.getString(20);

                  double priceToUse = (ovPrice != null && ovPrice.doubleValue() != 0.00) ? ovPrice.doubleValue() : (price.doubleValue());

                  // column 21
                  double quantityForVisibilityOnWebsite = new BigDecimal(rs.getFloat(21)).setScale(2, BigDecimal.ROUND_HALF_EVEN).doubleValue();

                  // column 22
                  double quantityToUse = new BigDecimal(rs.getFloat(22)).setScale(2, BigDecimal.ROUND_HALF_EVEN).doubleValue();

                  // column 23
                  Integer cacheNumRatings = new Integer(rs.getInt(23));

                  // column 24
                  Integer cacheAverageRating = new Integer(rs.getInt(24));

                  // column 25
                  String barcode = rs.getString(25);

                  String pvaVendorArticleCode = null;
                  String pvaBarcode = null;
                  String pvaManufacturerCode = null;
                  String pvaGroupCode = null;
                  Float pvaPrice = null;
                  Integer pvaMinQtyPerPack = null;
                  if (webSite.isBlackBox())
                  {
                     pvaVendorArticleCode = rs.getString(26);
                     pvaBarcode = rs.getString(27);
                     pvaManufacturerCode = rs.getString(28);
                     pvaGroupCode = rs.getString(29);
                     pvaPrice = rs.getFloat(30);
                     pvaMinQtyPerPack = rs.getInt(31);
                  }

                  startTime = System.currentTimeMillis();
                  if (articleType == Article.ARTICLE_TYPE_CLASSIFICATION)
                  {
                     foundGroup = true;
                     countCategories++;
                  }
                  else
                  {
                     foundArticle = true;
                  }
                  stampTimings("populate21", timings, startTime);

                  if (getTimings)
                  {
                     String str = getMemoryString();
                     str += "   " + new java.util.Date();
                     webSite.writeToLog("AFTER: nav section: " + str);
                  }

                  startTime = System.currentTimeMillis();

                  boolean includeThisOne = true;

                  // subcategory (or sub category intro)
                  if (fromWebservice == false)
                  {
                     if ((articleType == Article.ARTICLE_TYPE_CLASSIFICATION || articleType == Article.ARTICLE_TYPE_CLASSIFICATION_ARCHIVE) && !webSite.isShowCategoriesInIndex())
                        if (articleType == Article.ARTICLE_TYPE_CLASSIFICATION || articleType == Article.ARTICLE_TYPE_CLASSIFICATION_ARCHIVE)
                           includeThisOne = false;
                  }

                  if (includeThisOne)
                  {
                     if ((articleType == Article.ARTICLE_TYPE_OPTIONS && includeOptions)
                           || articleType == Article.ARTICLE_TYPE_CLASSIFICATION
                           || articleType == Article.ARTICLE_TYPE_CLASSIFICATION_ARTICLE_SET
                           || userSession.isShowOutOfStockItems()
                           || quantityForVisibilityOnWebsite > 0
                           || userSession.getShoppingBasket().isInMyBasket(vendorArticleId, vendorArticleClsfnId))
                     {
                        // reload values, null may have been supplied
                        if (vendorArticleCode == null)
                           vendorArticleCode = "";
                        if (vendorArticleShortDesc == null)
                           vendorArticleShortDesc = "";
                        if (vendorArticleFullDesc == null)
                           vendorArticleFullDesc = "";

                        // populate return structure
                        if (vendorArticleId == null)
                           vendorArticleId = new Integer(0);
                        if (vendorArticleCode == null)
                           vendorArticleCode = "";
                        if (vendorArticleShortDesc == null)
                           vendorArticleShortDesc = "";
                        if (pictureId == null)
                           pictureId = new Integer(0);
                        if (blobStorageCreatedOn == null)
                           blobStorageCreatedOn = new Long(0);
                        if (articleType == null)
                           articleType = new Integer(0);
                        if (parVendorArticleId == null)
                           parVendorArticleId = new Integer(0);
                        if (vendorArticleClsfnId == null)
                           vendorArticleClsfnId = new Integer(0);
                        if (vendorArticleFullDesc == null)
                           vendorArticleFullDesc = "";
                        if (featuredArticle == null)
                           featuredArticle = new Integer(0);
                        if (nextCategoryVaId == null)
                           nextCategoryVaId = new Integer(0);
                        if (nextCategoryShortDescription == null)
                           nextCategoryShortDescription = "";
                        if (brandDomainId == null)
                           brandDomainId = new Integer(0);
                        if (brandDescription == null)
                           brandDescription = "";
                        if (cacheNumRatings == null)
                           cacheNumRatings = new Integer(0);
                        if (cacheAverageRating == null)
                           cacheAverageRating = new Integer(0);

                        if (pvaVendorArticleCode == null)
                           pvaVendorArticleCode = "";
                        if (pvaBarcode == null)
                           pvaBarcode = "";
                        if (pvaManufacturerCode == null)
                           pvaManufacturerCode = "";
                        if (pvaGroupCode == null)
                           pvaGroupCode = "";
                        if (pvaPrice == null)
                           pvaPrice = 0f;
                        if (pvaMinQtyPerPack == null)
                           pvaMinQtyPerPack = 0;

                        if (barcode == null)
                           barcode = "";

                        Hashtable<String, Object> row = createArticleListRecord(vendorArticleId, vendorArticleCode, vendorArticleShortDesc,
                              pictureId, blobStorageCreatedOn, articleType,
                              parVendorArticleId, vendorArticleClsfnId, vendorArticleFullDesc, orderType,
                              priceToUse, quantityToUse, rrp, featuredArticle.intValue(),
                              nextCategoryVaId, nextCategoryShortDescription,
                              brandDomainId, brandDescription,
                              cacheNumRatings.intValue(), cacheAverageRating.intValue(),
                              pvaVendorArticleCode, pvaBarcode, pvaManufacturerCode, pvaGroupCode, pvaPrice, pvaMinQtyPerPack, barcode);
                        articleList.add(row);
                        if (limit > 0 && articleList.size() >= limit)
                        {
                           break;
                        }
                     }
                  }
                  stampTimings("populate40", timings, startTime);
               }

               if (getTimings)
               {
                  String str = getMemoryString();
                  str += "   " + new java.util.Date();
                  webSite.writeToLog("End of loop: " + str);
               }
            }// end of loop 2

            startTime = System.currentTimeMillis();
            String uniqueVAidList = "";
            if (getAcceptedVendorArticleIdList() != null)
            {
               uniqueVAidList = getAcceptedVendorArticleIdList().toString();
               uniqueVAidList = uniqueVAidList.substring(1, uniqueVAidList.length() - 1);
            }
            if (uniqueVAidList.equals("") == false)
            {
               // one sql statement returning all options at all levels
               sql = "select 1, mai.cache_option_id1, mai.cache_option_desc1, mai.vendor_article_id, mai.master_vendor_article_id "
                     + "from master_article_index mai "
                     + getOnlyInStockOptionsSql("", "mai.vendor_article_id")
                     + " where mai.cache_option_id1 is not null "
                     + "and mai.master_vendor_article_id in (" + uniqueVAidList + ") " + "union "
                     + "select 2, mai.cache_option_id2, mai.cache_option_desc2, mai.vendor_article_id, mai.master_vendor_article_id "
                     + "from master_article_index mai "
                     + getOnlyInStockOptionsSql("", "mai.vendor_article_id")
                     + " where mai.cache_option_id2 is not null "
                     + "and mai.master_vendor_article_id in (" + uniqueVAidList + ") " + "union "
                     + "select 3, mai.cache_option_id3, mai.cache_option_desc3, mai.vendor_article_id, mai.master_vendor_article_id "
                     + "from master_article_index mai "
                     + getOnlyInStockOptionsSql("", "mai.vendor_article_id")
                     + " where mai.cache_option_id3 is not null "
                     + "and mai.master_vendor_article_id in (" + uniqueVAidList + ") " + "union "
                     + "select 4, mai.cache_option_id4, mai.cache_option_desc4, mai.vendor_article_id, mai.master_vendor_article_id "
                     + "from master_article_index mai "
                     + getOnlyInStockOptionsSql("", "mai.vendor_article_id")
                     + " where mai.cache_option_id4 is not null "
                     + "and mai.master_vendor_article_id in (" + uniqueVAidList + ") " + "order by 3";

               // Returns: optionLevel, optionId, description, vendorArticleId, masterVendorArticleId
               ArrayList<String> uniqueList = new ArrayList<>();
               rs = stmt.executeQuery(sql);
               while (rs.next())
               {
                  int optionLevel = rs.getInt(1);
                  int optionId = rs.getInt(2);
                  String optionDesc = rs.getString(3);
                  int count = 1;
                  int masterVendorArticleId = rs.getInt(5);

                  String uniqueKey = masterVendorArticleId + ":" + optionId;
                  if (!uniqueList.contains(uniqueKey))
                  {
                     uniqueList.add(uniqueKey);

                     if (navigationRefinementOptions.containsKey(optionDesc))
                     {
                        Triplet triplet = navigationRefinementOptions.get(optionDesc);
                        int qty = (Integer) triplet.get(1);
                        qty = qty + count;
                        navigationRefinementOptions.remove(optionDesc);
                        navigationRefinementOptions.put(optionDesc, new Triplet(optionId, qty, optionLevel));
                        if (tagsSetDebug)
                           userSession.getWebSite().writeToLog("navigationRefinementOptions: replaced: " + optionDesc + "   " + new Triplet(optionId, qty, optionLevel));
                     }
                     else
                     {
                        navigationRefinementOptions.put(optionDesc, new Triplet(optionId, count, optionLevel));
                        if (tagsSetDebug)
                           userSession.getWebSite().writeToLog("navigationRefinementOptions: added: " + optionDesc + "   " + new Triplet(optionId, count, optionLevel));
                     }
                  }
               }
               uniqueList = null;
            }
            stampTimings("populate45", timings, startTime);

            if (getTimings)
            {
               String str = getMemoryString();
               str += "   " + new java.util.Date();
               webSite.writeToLog("Out of loop: " + str);
            }

            if (mainPageListing)
            {
               if (!isRefinementNav)
               {
                  if (foundGroup && foundArticle)
                     lastPopulateHadGroupsAndArticlesMix = true;
               }
               if (foundArticle)
                  lastPopulateHadArticles = true;
               lastPopulateItemsCount = acceptedRowCount;
               lastPopulateFeaturedCount = countFeatured;
               lastPopulateCategoryCount = countCategories;

               userSession.getNavigationRefinementSettings().setRefinementCategoryInfo(navigationRefinementCats);
               userSession.getNavigationRefinementSettings().setRefinementOptionInfo(navigationRefinementOptions);
               userSession.getNavigationRefinementSettings().setRefinementBrandInfo(navigationRefinementBrands);
               userSession.getNavigationRefinementSettings().setRefinementPriceInfo(navigationRefinementPrice);
            }
            uniqueVAidList = null;

         }
         catch (Exception ee)
         {
            webSite.writeToLog(ee);
            throw ee;
         }
         finally
         {
            if (searchStmt != null)
            {
               try
               {
                  searchStmt.close();
               }
               catch (Exception ee)
               {
               }
            }
            if (stmt != null)
            {
               try
               {
                  stmt.close();
               }
               catch (Exception ee)
               {
               }
            }
            webSite.releaseConnection(conn, true);
         }

      } // end synchronized

      return articleList;
   } // end of method

	
	protected String getOnlyInStockOptionsSql(String tableNo) {
		return getOnlyInStockOptionsSql(tableNo, "vacopt" + tableNo + ".vendor_article_id2");
	}
	
	protected String getOnlyInStockOptionsSql(String tableNo, String joiningTableCol) {
		return " inner join vendor_article vaopt"+tableNo+" on vaopt"+tableNo+".vendor_article_id = " + joiningTableCol + " and vaopt"+tableNo+".order_type_domain_id <> 5054 and (vaopt"+tableNo+".quantity > 0  or vaopt"+tableNo+".order_type_domain_id > 5050) ";
	}
	
	protected long storeNavigationRefinementInfo(boolean getTimings,
			Hashtable<String, Long> timings,
			Hashtable<String, Pair> navigationRefinementCats,
			Hashtable<String, Triplet> navigationRefinementBrands,
			Hashtable<String, Triplet> navigationRefinementPrice,
			Integer featuredArticle,
			Integer nextCategoryVaId,
			String nextCategoryShortDescription,
			Integer brandDomainId,
			String brandDescription,
			double price) {
		
		if (getTimings) {
			String memString = "" + getMemoryString() + "   " + new Date();
			webSite.writeToLog("BEFORE: nav cats: " + memString);
		}
		long startTime = System.currentTimeMillis();
		if (featuredArticle == 0 
				&& nextCategoryShortDescription != null) {
			if (navigationRefinementCats.containsKey(nextCategoryShortDescription)) {
				Pair pair = navigationRefinementCats.get(nextCategoryShortDescription);
				int vaId = ((Integer) pair.get(0)).intValue();
				int qty = ((Integer) pair.get(1)).intValue();
				qty++;
				navigationRefinementCats.remove(nextCategoryShortDescription);
				navigationRefinementCats.put(nextCategoryShortDescription, new Pair(vaId, qty));
			} else {
				navigationRefinementCats.put(nextCategoryShortDescription, new Pair(nextCategoryVaId, 1));
			}
		}
		this.stampTimings("populate30 size:" + navigationRefinementCats.size(), timings, startTime);
		if (getTimings) {
			String memString = "" + getMemoryString() + "   " + new Date();
			webSite.writeToLog("BEFORE: nav options: " + memString);
		}
		if (getTimings) {
			String memString = "" + getMemoryString() + "   " + new Date();
			webSite.writeToLog("BEFORE: nav brands: " + memString);
		}
		if (brandDescription != null) {
			if (navigationRefinementBrands.containsKey(brandDescription)) {
				Pair pair = navigationRefinementBrands.get(brandDescription);
				int brandDomId = ((Integer) pair.get(0)).intValue();
				int qty = ((Integer) pair.get(1)).intValue();
				qty++;
				navigationRefinementBrands.remove(brandDescription);
				navigationRefinementBrands.put(brandDescription, new Triplet(brandDomId, qty, ""));
			} else {
				navigationRefinementBrands.put(brandDescription, new Triplet(brandDomainId, 1, ""));
			}
		}
		if (price > -1) {
			ArrayList<Pair> pairs = NavigationRefinementSettings.getPriceBandAndIndexForPrice(userSession.getWebSite(), price);
			for (Pair pair : pairs) {

				String priceBandDescription = (String) pair.get(0);
				String priceBandIdStr = "" + (Integer) pair.get(1);
				if (navigationRefinementPrice.containsKey(priceBandIdStr)) {
					Triplet triplet = navigationRefinementPrice.get(priceBandIdStr);
					int qty = ((Integer) triplet.get(1)).intValue();
					qty++;
					navigationRefinementPrice.remove(priceBandIdStr);
					navigationRefinementPrice.put(priceBandIdStr, new Triplet(priceBandDescription, qty, ""));
				} else {
					navigationRefinementPrice.put(priceBandIdStr, new Triplet(priceBandDescription, 1, ""));	
				}
			}
			return startTime;
		} else {
			return startTime;
		}
	}

	protected void stampTimings(String key, Hashtable<String, Long> timings, long startTime) {
		boolean getTimings = false;
		if (getTimings) {
			if (timings.containsKey(key)) {
				long timeMillis = timings.get(key);
				timeMillis += System.currentTimeMillis() - startTime;
				timings.put(key, timeMillis);
			} else {
				timings.put(key, System.currentTimeMillis() - startTime);
			}
		}
	}

	protected Hashtable<String, Object> createArticleListRecord(
			Integer vendorArticleId,
			String vendorArticleCode,
			String vendorArticleShortDesc,
			Integer blobStorageId,
			Long blobStorageCreatedOn,
			Integer articleTypeDomainId,
			Integer parentVendorArticleId,
			Integer vendorArticleClsfnId,
			String vendorArticleFullDesc,
			Integer orderTypeDomainId,
			double price2seoProduct,
			double quantity2seoProduct,
			BigDecimal rrp,
			int isFeatured,
			Integer nextCategoryVendorArticleId,
			String nextCategoryShortDescription,
			Integer vendorArticleBrandDomainId,
			String vendorArticleBrandDescription,
			int numRatings,
			int averageRating,
			String pvaVendorArticleCode,
			String pvaBarcode,
			String pvaManufacturerCode,
			String pvaGroupCode,
			Float pvaPrice,
			Integer pvaMinQtyPerPack,
			String barcode) {
		return this.createArticleListRecord(
				vendorArticleId,
				vendorArticleCode,
				vendorArticleShortDesc,
				blobStorageId,
				blobStorageCreatedOn,
				articleTypeDomainId,
				parentVendorArticleId,
				vendorArticleClsfnId,
				vendorArticleFullDesc,
				orderTypeDomainId,
				price2seoProduct,
				quantity2seoProduct,
				rrp,
				isFeatured,
				nextCategoryVendorArticleId,
				nextCategoryShortDescription,
				vendorArticleBrandDomainId,
				vendorArticleBrandDescription,
				numRatings,
				averageRating,
				pvaVendorArticleCode,
				pvaBarcode,
				pvaManufacturerCode,
				pvaGroupCode,
				pvaPrice,
				pvaMinQtyPerPack,
				barcode,
				"",
				"",
				false);
	}
	
	protected Hashtable<String, Object> createArticleListRecord(
			Integer vendorArticleId,
			String vendorArticleCode,
			String vendorArticleShortDesc,
			Integer blobStorageId,
			Long blobStorageCreatedOn,
			Integer articleTypeDomainId,
			Integer parentVendorArticleId,
			Integer vendorArticleClsfnId,
			String vendorArticleFullDesc,
			Integer orderTypeDomainId,
			double price2seoProduct,
			double quantity2seoProduct,
			BigDecimal rrp,
			int isFeatured,
			Integer nextCategoryVendorArticleId,
			String nextCategoryShortDescription,
			Integer vendorArticleBrandDomainId,
			String vendorArticleBrandDescription,
			int numRatings,
			int averageRating,
			String pvaVendorArticleCode,
			String pvaBarcode,
			String pvaManufacturerCode,
			String pvaGroupCode,
			Float pvaPrice,
			Integer pvaMinQtyPerPack,
			String barcode,
			String image_url,
			String thumb_url,
			boolean thumb_is_media_service) {
		Hashtable<String, Object> row = new Hashtable<String, Object>();
		row.put("vendor_article_id", vendorArticleId);
		row.put("vendor_article_code", vendorArticleCode);
		row.put("vendor_article_short_desc", vendorArticleShortDesc);
		row.put("price", new BigDecimal(price2seoProduct));
		row.put("quantity", new BigDecimal(quantity2seoProduct));
		row.put("blob_storage_id", blobStorageId);
		row.put("blob_storage_created_on", blobStorageCreatedOn);
		row.put("article_type_domain_id", articleTypeDomainId);
		row.put("parent_vendor_article_id", parentVendorArticleId);
		row.put("vendor_article_clsfn_id", vendorArticleClsfnId);
		row.put("vendor_article_full_description", vendorArticleFullDesc);
		row.put("order_type_domain_id", orderTypeDomainId);
		row.put("rrp", rrp);
		row.put("featured", isFeatured);
		row.put("next_category_va_id", nextCategoryVendorArticleId);
		row.put("next_category_short_description", nextCategoryShortDescription);
		row.put("vendor_article_brand_domain_id", vendorArticleBrandDomainId);
		row.put("vendor_article_brand_desc", vendorArticleBrandDescription);
		row.put("num_ratings", numRatings);
		row.put("average_rating", averageRating);
		row.put("image_url", image_url);
		row.put("thumb_image_url", thumb_url);
		if (pvaVendorArticleCode != null) {
			row.put("pva_vendor_article_code", pvaVendorArticleCode);
		}
		if (pvaBarcode != null) {
			row.put("pva_barcode", pvaBarcode);
		}
		if (pvaManufacturerCode != null) {
			row.put("pva_manufacturer_code", pvaManufacturerCode);
		}
		if (pvaGroupCode != null) {
			row.put("pva_group_code", pvaGroupCode);
		}
		if (pvaPrice != null) {
			row.put("pva_price", pvaPrice);
		}
		if (pvaMinQtyPerPack != null) {
			row.put("pva_min_qty_per_pack", pvaMinQtyPerPack);
		}
		row.put("barcode", barcode);
		row.put("blob_is_media_service", thumb_is_media_service);
		return row;
	}
	

	public static String addIsProductCurrentlyVisibleRule(WebSite webSite, String vendorArticleIdColName,
			UserSession userSession, boolean isForWhereClause) {
		boolean isWebsiteShowOutOfStockItems = webSite.isShowOutOfStockItems();
		boolean isSessionShowOutOfStockItems = false;
		if (userSession.isShowOutOfStockItems() != null) {
			isSessionShowOutOfStockItems = userSession.isShowOutOfStockItems().booleanValue();
		} 
		boolean isShowOutOfStockItems = isWebsiteShowOutOfStockItems
				|| isSessionShowOutOfStockItems;
		String sql = "\n " + (isForWhereClause ? "and " : "") + "(case when a.article_type_domain_id in (1013,1015) or va.order_type_domain_id = 5051 or 1 = " + (isShowOutOfStockItems ? 1 : 0) + " then " +
							"\n\t     999 " +
						  "\n else " +
				"\n    case when a.article_type_domain_id = 1010 and mai.cache_is_leaf = 0 then " +
				  "\n     ( " +
				  "\n     select sum(case when va9.order_type_domain_id = 5051 or va9.order_type_domain_id = 5056 or 1 = " + (isShowOutOfStockItems ? 1 : 0) + 
				  					" then 999 else case when va9.quantity is null then 0 else va9.quantity end end " +
 	          		 "\n     + (select case when sum(adj.quantity) is null then 0 else sum(adj.quantity) end from vendor_article_stock_adj adj where adj.vendor_article_id = mai9.vendor_article_id)) " +
				  "\n     from master_article_index mai9 " +
				  "\n \t    inner join vendor_article va9 on va9.vendor_article_id = mai9.vendor_article_id " +
				  "\n \t    inner join article a9 on a9.article_id = va9.article_id  " +
				  "\n \t  where mai9.master_vendor_article_id = " + vendorArticleIdColName + 
				  		" and mai9.root_vendor_article_id = " + webSite.getRootId() + 
				  		" and mai9.cache_is_leaf = 1 " +
				  "\n \t       ) " +
				"\n  " +
				  "\n    else " +
				  "\n \t     (select sum(case when va9.order_type_domain_id = 5051 or va9.order_type_domain_id = 5056 or 1 = " + (isShowOutOfStockItems ? 1 : 0) + 
				  		" then 999 else case when va9.quantity is null then 0 else va9.quantity end end - " +
								"(select max(case when vac9.override_quantity is null then 0 else vac9.override_quantity end) " +
				  "\n \t       from vendor_article_clsfn vac9 " + 
				  "\n \t      where vac9.vendor_article_id2 = mai9.vendor_article_id " + 
				  "\n           and (a9.article_type_domain_id = 1016 or vac9.vendor_article_clsfn_id = vac.vendor_article_clsfn_id) " +
				  "\n         ) " +
           "\n \t  + (select case when sum(adj.quantity) is null then 0 else sum(adj.quantity) end from vendor_article_stock_adj adj where adj.vendor_article_id = mai9.vendor_article_id)) " +
				  "\n \t      from master_article_index mai9 inner join vendor_article va9 on va9.vendor_article_id = mai9.vendor_article_id inner join article a9 on a9.article_id = va9.article_id " +
				  "\n \t       where mai9.master_vendor_article_id = mai.master_vendor_article_id " +
				  		"and mai9.root_vendor_article_id = " + webSite.getRootId() + 
				  		" and mai9.cache_is_leaf = 1 " +
				  "\n \t       ) " +
			  "\n \t end " +
			  "\n end " +
			  (isForWhereClause ? "> 0" : "") + ") \n";
		return sql;
	}

	public Vector getAlsoBought(int vendorArticleId, int excludeTransactionId, int numToShow)
	throws Exception {
		boolean debug = false;
		ArrayList<Integer> vendorArticleIdList = new ArrayList<Integer>();
		synchronized (vendorArticleIdList) {


			// these queries go off the purchase history to find products that were bought together

			// restricted to this site's root id so orders from other sites are not counted
			String sql = "SELECT tl1.vendor_article_id, count(*) c1 " +
					" FROM " +
					" transaction_line tl1," +
					" transaction_line tl2," +
					" vendor_article va " +
					" inner join master_article_index mai on mai.master_vendor_article_id = va.vendor_article_id and mai.root_vendor_article_id = " + 
					webSite.getRootId() +
					" where tl1.transaction_id = tl2.transaction_id " +
					" and tl1.transaction_id <> "+excludeTransactionId+
					" and tl2.vendor_article_id = "+vendorArticleId+
					" and tl2.vendor_article_id != tl1.vendor_article_id " +
					" and va.vendor_article_id = tl1.vendor_article_id " +
					" and va.quantity > 0 " +
					" GROUP BY tl1.vendor_article_id " +
					" ORDER BY c1 desc ";

			Connection conn = webSite.getConnection();
			Statement stmt = conn.createStatement();
			try {
				if(debug)
					this.userSession.getWebSite().writeToLog("sql 2344y: " + sql);
				ResultSet rs = stmt.executeQuery(sql);
				int counter = 0;
				while (rs.next()) {
					int vendorArticleId1 = rs.getInt(1);
					vendorArticleIdList.add(new Integer(vendorArticleId1));
					if (++counter == numToShow) {
						break;
					}
				}
				if (debug) {
					this.userSession.getWebSite().writeToLog("Debug19932: vendorArticleIdList: " + vendorArticleIdList);
				}
			} finally {
				stmt.close();
				webSite.releaseConnection(conn);
			}
			return this.populateArticleListVector(0, "", vendorArticleIdList, false);
		}
	}

	public Vector getRecentlyViewed(int excludeVendorArticleId, int numToShow)
	throws Exception {
		ArrayList<Integer> vendorArticleIdList = new ArrayList<Integer>(userSession.getRecentlyViewed());
		if (vendorArticleIdList.contains(excludeVendorArticleId)) {
			vendorArticleIdList.remove(new Integer(excludeVendorArticleId));
		}
		synchronized (vendorArticleIdList) {
			int sortOrder = userSession.getCurrentSortOrder();
			// Sort order 4 is applied only for this lookup. The caller's order is restored
			// afterwards, also when the lookup throws.
			userSession.setCurrentSortOrder(4);
			try {
				return this.populateArticleListVector(0, "", vendorArticleIdList, false);
			} finally {
				userSession.setCurrentSortOrder(sortOrder);
			}
		}
	}
	
	

	public Vector getLinkedProducts(int vendorArticleId, int numToShow) throws Exception {
		return getLinkedProducts(vendorArticleId, numToShow, null);
	}

	public Vector getLinkedProducts(int vendorArticleId, int numToShow,
								   ArrayList<String> headerText) throws Exception {
			
		Vector linkedProductsList = new Vector();
		Connection conn = webSite.getConnection();
		try {
			linkedProductsList = getLinkedProducts(conn, vendorArticleId, numToShow, headerText);
			if ((linkedProductsList == null || linkedProductsList.size() == 0)) {
				linkedProductsList = populateWithParentsLinkedProducts(conn, vendorArticleId, numToShow);
			} 
		} finally {
			webSite.releaseConnection(conn);
		}
		return linkedProductsList;
	}
	
	public Vector getLinkedProducts(Connection conn, int vendorArticleId, int numToShow) throws Exception {
		return getLinkedProducts(conn, vendorArticleId, numToShow, null);
	}
	
	
	public Vector getLinkedProducts(Connection conn, int vendorArticleId, int numToShow,
	        ArrayList<String> headerText)
			throws Exception {

		boolean debug = false;
		ArrayList<Integer> vendorArticleIdList = new ArrayList<Integer>();
		synchronized (vendorArticleIdList) {
			String linkedProductsSql = co.obvanex.persistence.ListClassHdr.getLinkedProductsSQL(
					conn, vendorArticleId, true, true, 
					webSite.isShowDisplayLevelLinkedProducts());
			if(debug) {
				webSite.writeToLog("LinkedProductsSQL: " + linkedProductsSql);
				System.out.println("LinkedProductsSQL: " + linkedProductsSql);
			}
			int counter = 0;
			Statement stmt = conn.createStatement();
			try {
				ResultSet rs = stmt.executeQuery(linkedProductsSql);
				while (rs.next()) {
					int vendorArticleId1 = rs.getInt(2);
					if (vendorArticleId != vendorArticleId1) {
						vendorArticleIdList.add(new Integer(vendorArticleId1));
						if (++counter == numToShow) {
							break;
						}
					}
				}
			} finally {
				stmt.close();
			}
			ArrayList<Integer> members = webSite.getArticleMenu().getArticleSetMembers(vendorArticleId);
			if (members != null && members.size() > 0) {
				
				for (int i = 0; i < members.size(); i++) {
					int vendorArticleId1 = members.get(i).intValue();
					if (vendorArticleId != vendorArticleId1) {
						vendorArticleIdList.add(new Integer(vendorArticleId1));
						if (++counter == numToShow) {
							break;
						}
					}
				}
				if (headerText != null) {
					headerText.add("Included In This Bundle");
				}
				
			} else {
				if (headerText != null) {
					headerText.add(webSite.getLinkedProductsText());
				}

			}
			Vector<Hashtable<String, Object>> dataList = this.populateArticleListVector(0, "", vendorArticleIdList, false,
					null, null, true, 0, false);
			if (debug) {
				webSite.writeToLog("vendorArticleIdList12244: " + vendorArticleIdList);
				webSite.writeToLog("dataList12244: " + dataList);
				System.out.println("vendorArticleIdList12244: " + vendorArticleIdList);
				System.out.println("dataList12244: " + dataList);
			}
			// keep the rows in the order the ids were collected
			Vector<Hashtable<String, Object>>  sortedDataList = new Vector<Hashtable<String, Object>>();
			for (int i = 0; i < vendorArticleIdList.size(); i++) {
				int vaId = vendorArticleIdList.get(i).intValue();
				for (int j = 0; j < dataList.size(); j++) {
					Hashtable<String, Object> ht = new Hashtable<String, Object>();
					ht = dataList.get(j);
					int vaId1 = 0;
					Object obj = ht.get("vendor_article_id");
					if (obj != null) {
						vaId1 = ((Integer) obj).intValue();
					}
					if (vaId1 == vaId) {
						sortedDataList.add(ht);
						break;
					}
				}
			}
			if (debug) {
				webSite.writeToLog("sortedDataList12244: " + sortedDataList);
				System.out.println("sortedDataList12244: " + sortedDataList);
			}
			return sortedDataList;
		}
	}

	// ============================================================
	// Fields
	// ============================================================

	// Setup and Access Items

	// Other Information
	

	
	

	// ============================================================
	// Methods
	// ============================================================
	
	public Vector getArticleInPriceRange(String priceFrom, String priceTo, int excludeTransactionId, int numToShow)	throws Exception {
		Vector articleInPriceRange = new Vector(); 
		synchronized (articleInPriceRange) {
			ArrayList vendorArticleIdList = new ArrayList();
			String sql = "SELECT  va.vendor_article_id, count(tl.quantity) c2 " + 
					" FROM  vendor_article va left outer join transaction_line tl on " + 
					" tl.vendor_article_id = va.vendor_article_id  where " ;
			if (priceFrom != null && !priceFrom.equals("") && Float.parseFloat(priceTo) > 0.0f) {
				// prices are parsed as numbers so only numeric values reach the SQL text
				sql += " va.price >= " + new BigDecimal(priceFrom.trim()).toPlainString() + " and va.price <= "
						+ new BigDecimal(priceTo.trim()).toPlainString()
						+ " and va.quantity > 0 ";
			} else {
				sql += " va.quantity > 0 " + " and va.vendor_article_id in ("
						+ ArrayHelper.convertArrayListToCommaSeperatedList(
								webSite.getArticleMenu().getVendorArticleList()) + ")"
						+ " and tl.transaction_id <> " + excludeTransactionId;
			}
			sql += " GROUP BY 1 " + " ORDER BY c2 desc, va.short_description ";

			Connection conn = webSite.getConnection();
			Statement stmt = conn.createStatement();
			try {
				ResultSet rs = stmt.executeQuery(sql);
				int counter = 0;
				while (rs.next()) {
					int vendorArticleId = rs.getInt(1);
					vendorArticleIdList.add(new Integer(vendorArticleId));
					if (++counter >= numToShow)
						break;
				}
			} finally {
				stmt.close();
				webSite.releaseConnection(conn);
			}
			articleInPriceRange = populateArticleListVector(0, "#price$",
					vendorArticleIdList, false);
		}
		return articleInPriceRange;
	}

	public Triplet getArticleSetContentsCountPriceAndQuantity(int vendorArticleId)
			throws Exception {
		int count = 0;
		double qty = 0;
		double minQty = 100000;
		float price = 0;

		Connection conn = webSite.getConnection();
		Statement stmt = conn.createStatement();
		try {
			ArrayList<Integer> setMembers = webSite.getArticleMenu().getArticleSetMembers(vendorArticleId);
			for (int i = 0; i < setMembers.size(); i++) {
				int memberVaId = setMembers.get(i);
				count++;
				qty = getQuantity(vendorArticleId, memberVaId);
				if (qty < minQty)
					minQty = qty;
				Triplet discounts = userSession.getShoppingBasket()
						.getDiscountSchemesForVendorArticle(conn, vendorArticleId,
								memberVaId);
				price += ((BigDecimal) discounts.get(2)).setScale(2,
						BigDecimal.ROUND_HALF_EVEN).floatValue();
			}
		} finally {
			stmt.close();
			webSite.releaseConnection(conn);
		}

		return new Triplet(new Integer(count), new Double(minQty).intValue(),
				new BigDecimal(price));
	}

	public static String formatQuantity(double quantityToUse) {
		return formatQuantity(quantityToUse, false);
	}

	public static String formatQuantity(double quantityToUse, boolean narrate) {
		String quantityString = narrate ? "<i>Temporarily out of stock</i>" : "0";
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(0);
		nf.setParseIntegerOnly(true);
		if (quantityToUse > 0) {
			if (narrate) {
				quantityString = nf.format(quantityToUse) + " in stock";
			} else {
				quantityString = nf.format(quantityToUse);
			}
		}
		return quantityString;
	}

	public static String formatPrice(String currencySymbol, double priceToUse) {
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(2);
		nf.setMinimumFractionDigits(2);
		nf.setMinimumIntegerDigits(1);
		String priceString = (currencySymbol != null ? currencySymbol : "")
				+ nf.format(priceToUse);
		return priceString;
	}

	public byte[] getImage(int blobStorageId) throws Exception, IOException {
		byte[] image = null;

		Connection conn = webSite.getConnection();
		try {
			image = ImageHelper.getImage(conn, blobStorageId, false);
		} finally {
			webSite.releaseConnection(conn);
		}
		return image;
	}

	public Vector getDomainBasedComboList(int domainTypeId) throws SQLException {
		return getDomainBasedComboList(domainTypeId, null);
	}

	public Vector getDomainBasedComboList(int domainTypeId, int[] exclusionList)
			throws SQLException {
		return getDomainBasedComboList(domainTypeId, exclusionList, null);
	}
	
	
	public Vector getDomainBasedComboList(int domainTypeId, int[] exclusionList, @SuppressWarnings("rawtypes") ArrayList inclusionList)
			throws SQLException {
		Hashtable<String, Object> domainRow = null;
		Vector<Hashtable> domainList = new Vector<Hashtable>();
		String sql = "select domain_id, domain_description, "
				+ "case when domain_value is null then 0 else domain_value end from domain_data ";
		String whereClause = " where domain_type_domain_id = " + domainTypeId;
		if (exclusionList != null && exclusionList.length > 0) {
			String exclList = ArrayHelper.convertArrayToVector(exclusionList)
					.toString();
			exclList = exclList.substring(1, exclList.length() - 1);
			whereClause += " and domain_id not in (" + exclList + ")";
		}
		if (inclusionList != null) {
			StringBuilder placeholders = new StringBuilder();
			int numPlaceholders = Math.max(inclusionList.size(), 1);
			for (int i = 0; i < numPlaceholders; i++) {
				placeholders.append(i == 0 ? "?" : ",?");
			}
			whereClause += " and domain_description in (" + placeholders + ")";
		}

		Connection conn = webSite.getConnection();
		PreparedStatement stmt = conn.prepareStatement(sql + whereClause);
		try {
			if (inclusionList != null) {
				if (inclusionList.isEmpty()) {
					stmt.setString(1, "");
				} else {
					for (int i = 0; i < inclusionList.size(); i++) {
						stmt.setString(i + 1, String.valueOf(inclusionList.get(i)));
					}
				}
			}
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				domainRow = new Hashtable<String, Object>();
				domainRow.put("domain_id", rs.getObject(1));
				domainRow.put("domain_description", rs.getObject(2));
				domainRow.put("domain_value", rs.getObject(3));
				domainList.add(domainRow);
			}

			return domainList;
		} finally {
			stmt.close();
			webSite.releaseConnection(conn);
		}
	}




	public float getDomainValue(int domainTypeId) throws SQLException {
		float domainValue = 0;
		String sql = "select domain_value from domain_data ";
		String whereClause = " where domain_id = " + domainTypeId;

		Connection conn = webSite.getConnection();
		Statement stmt = conn.createStatement();
		try {
			ResultSet rs = stmt.executeQuery(sql + whereClause);
			if (rs.next()) {
				domainValue = rs.getFloat(1);
			}
		} finally {
			stmt.close();
			webSite.releaseConnection(conn);
		}
		return domainValue;
	}

	public Hashtable getDomainRow(int domainTypeId) throws SQLException {
		Hashtable<String, Object> domainRow = new Hashtable<String, Object>();
		String sql = "select domain_id, domain_description, domain_value from domain_data ";
		String whereClause = " where domain_id = " + domainTypeId;

		Connection conn = webSite.getConnection();
		Statement stmt = conn.createStatement();
		try {
			ResultSet rs = stmt.executeQuery(sql + whereClause);
			if (rs.next()) {
				domainRow = new Hashtable<String, Object>();
				domainRow.put("domain_id", rs.getObject(1));
				domainRow.put("domain_description", rs.getObject(2));
				if (rs.getObject(3) != null)
					domainRow.put("domain_value", rs.getObject(3));
			}
		} finally {
			stmt.close();
			webSite.releaseConnection(conn);
		}
		return domainRow;
	}

	


	public int getParentVendorArticleId(int vaId) throws SQLException {
		return lookupBestCategoryVendorArticleId(vaId);
	}
	
	public void clearImages() {
		images = new ArrayList<ArticleDetailImage>();
	}

	private int populatePrimaryImage(Connection conn, int vendorArticleId) {
		return populatePrimaryImage(conn, vendorArticleId, null);
	}
	
	
	private int populatePrimaryImage(Connection conn, int vendorArticleId, String shortDescription) {
		int imageId = 0;
		try {
			Hashtable primaryImageDetail = VendorArticle.getPrimaryImage(vendorArticleId, conn, shortDescription);
			imageId =  (Integer) primaryImageDetail.get("blob_storage_id");
			if (imageId > 0) {
				int imageVaId = (Integer) primaryImageDetail.get("vendor_article_id");
				String imageShortDesc = (String) primaryImageDetail.get("short_description");
				long blobStorageCreatedOn = 0;
				try {
					blobStorageCreatedOn = (Long) primaryImageDetail.get("created_on");
				} catch (Exception eer) {
					blobStorageCreatedOn = 0;
				}
				ArticleDetailImage image = new ArticleDetailImage(conn, this, imageId,
						imageVaId, imageShortDesc, true, true, blobStorageCreatedOn);
				images.add(image);
				if (image.maxDivHeightRequired > maxImageHeightRequiredForDiv) {
					maxImageHeightRequiredForDiv = image.maxDivHeightRequired;
				}
			}
			
		} catch (SQLException e) {
			getWebSite().writeToLog(e);
		}
		return imageId;
	}
	
	private int populateAdditionalImages(Connection conn, int vendorArticleId) {
		int numImages = 0;
		Vector additionalImages = null;
		try {
			if (webSite.getLimitAdditionalImages()) {
				additionalImages = VendorArticle.getLimitAdditionalImages(vendorArticleId, conn);
			} else {
				additionalImages = VendorArticle.getAdditionalImages(vendorArticleId, conn);
			}
		} catch (SQLException e) {
			getWebSite().writeToLog(e);
			additionalImages = new Vector();
		}
		
		for (int i = 0; i < additionalImages.size(); i++) {
			Hashtable imageDetail = (Hashtable) additionalImages.get(i);
			int imageId = (Integer) imageDetail.get("blob_storage_id");
			if (imageId > 0) {
				int imageVaId = (Integer) imageDetail.get("vendor_article_id");
				String imageShortDesc = (String) imageDetail.get("short_description");
				long blobStorageCreatedOn = (Long) imageDetail.get("created_on");
				numImages++;
				ArticleDetailImage image = new ArticleDetailImage(conn, this, imageId,
						imageVaId, imageShortDesc, false, false, blobStorageCreatedOn);
				images.add(image);
				if (image.maxDivHeightRequired > maxImageHeightRequiredForDiv) {
					maxImageHeightRequiredForDiv = image.maxDivHeightRequired;
				}
			}
		}
		return numImages;
	}

	protected UserSession getUserSession() {
		return userSession;
	}

	protected WebSite getWebSite() {
		return webSite;
	}

	public void setUserSession(UserSession userSession) {
		this.userSession = userSession;
	}

	public void setWebSite(WebSite webSite) {
		this.webSite = webSite;
	}
	
	public void setCurrentImage(int blobStorageId) {
		if (images == null)
			return;
		
		Iterator iter = images.iterator();
		while (iter.hasNext()) {
			ArticleDetailImage image = (ArticleDetailImage) iter.next();
			if (image.getBlobStorageId() == blobStorageId) {
				image.setCurrentImage(true);
			} else {
				image.setCurrentImage(false);
			}
		}
	}
	
	public ArticleDetailImage getCurrentImage() {
		if (images == null)
			return null;
		
		Iterator iter = images.iterator();
		while (iter.hasNext()) {
			ArticleDetailImage image = (ArticleDetailImage) iter.next();
			if (image.isCurrentImage())
				return image;
		}
		return null;
	}
	
	public ArticleDetailImage getPrimaryImage() {
		if (images == null)
			return null;
		
		Iterator iter = images.iterator();
		while (iter.hasNext()) {
			ArticleDetailImage image = (ArticleDetailImage) iter.next();
			if (image.isPrimaryImage())
				return image;
		}
		return null;
	}
	
	public ArticleDetailImage getArticleDetailImage(int blobStorageId) {
		if (images == null)
			return null;
		
		Iterator iter = images.iterator();
		while (iter.hasNext()) {
			ArticleDetailImage image = (ArticleDetailImage) iter.next();
			if (image.getBlobStorageId() == blobStorageId)
				return image;
		}
		return null;
	}
	
	public int countImages() {
		if (images == null)
			return 0;
		return images.size();
	}

	public int getNumAdditionalImagesAcross() {
		return numAdditionalImagesAcross;
	}

	public void setNumAdditionalImagesAcross(int numAdditionalImagesAcross) {
		this.numAdditionalImagesAcross = numAdditionalImagesAcross;
	}

	public ArrayList<ArticleDetailImage> getImages() {
		return images;
	}

	public boolean isInSystemTag(int tagListClassId, int vendorArticleId) {
		if (systemTagCache != null) {
			// This cache is keyed by vendor article id and holds answers for one tagListClassId
			// at a time; it is emptied when another tagListClassId is asked for. A failed lookup
			// returns false and caches nothing.
			if (systemTagCacheListClassId != tagListClassId) {
				systemTagCache.clear();
				systemTagCacheListClassId = tagListClassId;
			}
			if (systemTagCache.containsKey(new Integer(vendorArticleId))) {
				return systemTagCache.get(new Integer(vendorArticleId)).booleanValue();
			}
		}
		
		boolean inTag = false;
		Connection conn = null;
		try {
			conn = webSite.getConnection();
			inTag = TagCollection.isInSystemTag(conn, tagListClassId, vendorArticleId);
			systemTagCache.put(new Integer(vendorArticleId), new Boolean(inTag));
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			webSite.releaseConnection(conn);
		}
		
		
		return inTag;
	}
	
	public String getSystemTagName(String tagListClassHdrName, int vendorArticleId) {
		return getSystemTagName(null, tagListClassHdrName, vendorArticleId);
	}
	
	public String getSystemTagName(Connection conn, String tagListClassHdrName, int vendorArticleId) {
		boolean ownConnection = conn == null;
		
		Pair systemTagSetIdAndOverrideId = new Pair(0, 0);
		if (tagSetCache != null && tagSetCache.containsKey(tagListClassHdrName)) {
			systemTagSetIdAndOverrideId = tagSetCache.get(tagListClassHdrName);
		} else {
			try {
				if (ownConnection) conn = webSite.getConnection();
				
				systemTagSetIdAndOverrideId = ListClassHdr
						.getSystemTagSetIdAndOverrideId(conn, tagListClassHdrName);
				tagSetCache.put(tagListClassHdrName, systemTagSetIdAndOverrideId);
			} catch (SQLException e1) {
				webSite.writeToLog(e1);
			} finally {
				if (ownConnection && conn != null) webSite.releaseConnection(conn);
			}
		}
		
		String tagName = "";
		if (systemTagNameCache != null && systemTagNameCache.containsKey(vendorArticleId + "," + systemTagSetIdAndOverrideId.toString())) {
			tagName = systemTagNameCache.get(vendorArticleId + "," + systemTagSetIdAndOverrideId.toString());
		} else {
			try {
				if (ownConnection) conn = webSite.getConnection();
				
				tagName = TagCollection.getSystemTagNameOrTagOverride(conn, systemTagSetIdAndOverrideId, vendorArticleId);
				if (systemTagSetIdAndOverrideId != null && tagName != null)
					systemTagNameCache.put(vendorArticleId + "," + systemTagSetIdAndOverrideId.toString(), tagName);
			} catch (SQLException e) {
				webSite.writeToLog(e);
			} finally {
				if (ownConnection && conn != null) webSite.releaseConnection(conn);
			}
		}
		
		return tagName;
	}
	
	public Pair getPersonalisedFormName(int vendorArticleId) {
		if (tagSetIdWebsitePersonalisation == null) {
			Connection conn = null;
			try {
				conn = webSite.getConnection();
				
				tagSetIdWebsitePersonalisation = ListClassHdr.getListClassHdrsString(conn, ListClassHdr.WEBSITE_PRODUCT_PERSONALISATION_FORMS_NAME);
			} catch (SQLException e1) {
				e1.printStackTrace();
			} finally {
				webSite.releaseConnection(conn);
			}
		}
		
		String formName = null;
		ArrayList<Pair> personalisationUserDefinedConstants = null;
		Connection conn = null;
		try {
			conn = webSite.getConnection();
			formName = TagCollection.getPersonalisedFormName(conn, vendorArticleId, tagSetIdWebsitePersonalisation);
			personalisationUserDefinedConstants = TagCollection.getPersonalisationUserDefinedConstants(conn, vendorArticleId, tagSetIdWebsitePersonalisation);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			webSite.releaseConnection(conn);
		}
		return new Pair(formName, personalisationUserDefinedConstants);
	}

	public int getMaxImageHeightRequiredForDiv() {
		return maxImageHeightRequiredForDiv;
	}

	public void setMaxImageHeightRequiredForDiv(int maxImageHeightRequiredForDiv) {
		this.maxImageHeightRequiredForDiv = maxImageHeightRequiredForDiv;
	}

	public int getCurrentCategoryVendorArticleId() {
		return currentCategoryVendorArticleId;
	}

	public void setCurrentCategoryVendorArticleId(int currentCategoryVendorArticleId) {
		this.currentCategoryVendorArticleId = currentCategoryVendorArticleId;
	}

	public int lookupBestCategoryVendorArticleId(int vendorArticleId) {
		if (lastBestCategoryLookupCache != null && (((Integer)lastBestCategoryLookupCache.get(0)).intValue() == vendorArticleId)) {
			return ((Integer)lastBestCategoryLookupCache.get(1)).intValue();
		}
		
		int currentCatVendorArticleId = 0;
		String baseSql = "select vac.vendor_article_id1 " + 
				" from vendor_article va " + 
				" inner join master_article_index mai on mai.vendor_article_id = va.vendor_article_id and mai.root_vendor_article_id = " + webSite.getRootId() + 
				" inner join vendor_article_clsfn vac on vac.vendor_article_id2 = mai.master_vendor_article_id " + 
				" inner join master_clsfn_index mci2 on mci2.vendor_article_id = vac.vendor_article_id1 and mci2.root_vendor_article_id = " + webSite.getRootId() + 
				" where va.vendor_article_id = " + vendorArticleId;
		// first prefer the category currently being browsed
		String checkCatSql = baseSql + " and vac.vendor_article_id1 = " + currentCategoryVendorArticleId + 
				" order by override_price desc limit 1 ";
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = webSite.getConnection();
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(checkCatSql);
			if (rs.next()) {
				currentCatVendorArticleId = rs.getInt(1);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (stmt != null) try { stmt.close(); } catch (SQLException e) {}
			webSite.releaseConnection(conn);
		}
		
		// otherwise fall back to the best matching category
		if (currentCatVendorArticleId == 0) {
			String bestCatMatchSql = baseSql + " order by override_price desc limit 1";
			try {
				conn = webSite.getConnection();
				stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery(bestCatMatchSql);
				if (rs.next()) {
					currentCatVendorArticleId = rs.getInt(1);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				if (stmt != null) try { stmt.close(); } catch (SQLException e) {}
				webSite.releaseConnection(conn);
			}
		}
		
		setCurrentCategoryVendorArticleId(currentCatVendorArticleId);
		lastBestCategoryLookupCache = new Pair(new Integer(vendorArticleId), new Integer(currentCatVendorArticleId));
		return currentCatVendorArticleId;
	}
	
	public static String getMemoryString() {
		Runtime runtime = Runtime.getRuntime();
		int freeMemory = (int)(runtime.freeMemory()/1024/1024);
		int totalMemory = (int)(runtime.totalMemory()/1024/1024);
		int usedMemory = totalMemory - freeMemory;
		return "("+usedMemory+"mb/"+totalMemory+"mb)";
	}


	
	public int getAcceptedRowCount() {
		return acceptedRowCount;
	}

	public CopyOnWriteArrayList<Integer> getAcceptedVendorArticleIdList() {
		return acceptedVendorArticleIdList;
	}

	public ArrayList<String> getTagSetMembers(int vendorarticleid, int tagSethdrid ) {

		ArrayList<String> tagSetMembers = null;

		Connection conn = null;
		try {
			conn = webSite.getConnection();
			tagSetMembers = ListClass.getTagSetMembers(conn, vendorarticleid, tagSethdrid);

		} catch (Exception e) {
			webSite.writeToLog(e);
		} finally {
			webSite.releaseConnection(conn);
		}

		return tagSetMembers;

	}

	public ArrayList<String> getTagSetMembers(int vendorarticleid, String tagSethdr ) {

		ArrayList<String> tagSetMembers = null;

		Connection conn = null;
		try {
			conn = webSite.getConnection();
			tagSetMembers = ListClass.getTagSetMembers(conn, vendorarticleid, tagSethdr);

		} catch (Exception e) {
			webSite.writeToLog(e);
		} finally {
			webSite.releaseConnection(conn);
		}

		return tagSetMembers;

	}
	

	public Vector getTaggedProductListing(Connection conn, String tagHdrName, String tagSetName ) {
		return this.getTaggedProductListing(conn, tagHdrName,tagSetName,"" );
	}
	public Vector getTaggedProductListing(Connection conn, String tagHdrName, String tagSetName, String articleCodeList ) {
		
		boolean debug = false;
		boolean homepagecache = false;

		Vector co_listings = new Vector();	
		if (userSession.getWebController().getCurrentPageController() != null) 
			try { homepagecache =  ((StockListingPageModel)userSession.getWebController().getCurrentPageController().getPageModel()).isHomePage(); } catch (Exception ex) { homepagecache = false; }
		ArrayList<Integer> cross_sell_ids = new ArrayList<Integer>();
		try {
			cross_sell_ids = ListClass.getTaggedProductListingIds(conn, tagHdrName,tagSetName ); 
			if (cross_sell_ids.size() <= 0) {
				cross_sell_ids = getVendorArticleIdsFromCodes(conn,  webSite,  articleCodeList);
			}
			
			if (debug) userSession.getWebSite().writeToLog("getTaggedProductListing 3063: "+cross_sell_ids);
			if (userSession.getWebController().getCurrentPageController() != null) 
				((StockListingPageModel)userSession.getWebController().getCurrentPageController().getPageModel()).setHomePage(false);
			
			co_listings = populateArticleListVector(9,"",cross_sell_ids, false );
			
			if (userSession.getWebController().getCurrentPageController() != null) 	
				((StockListingPageModel)userSession.getWebController().getCurrentPageController().getPageModel()).setHomePage(homepagecache);
		} catch (Exception e) {
			userSession.getWebSite().writeToLog(e);
		}
		if (debug) userSession.getWebSite().writeToLog("getTaggedProductListing 3069: "+co_listings.size());
		return co_listings;		
		
	}

	public Vector getOptionsProductListing(Connection conn, int vendorArticleID ) {
		
	boolean debug = false;
		boolean homepagecache = false;
		
		boolean ownconn = conn == null;
		
		int masterVendorArticleID = 0;
		
		Vector co_listings = new Vector();	
		String sql = "select master_vendor_article_id from master_article_index where vendor_article_id = " + vendorArticleID;
		
		Statement stmt = null;		
		try {

			if (ownconn) conn = webSite.getConnection();
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next()) 
				masterVendorArticleID = rs.getInt(1);
		
		}
		catch (SQLException ex) {
			ex.printStackTrace();
		}
		finally {
			if (stmt != null) try { stmt.close(); } catch (SQLException e) {}
			if (ownconn && conn != null) webSite.releaseConnection(conn);
		}
		
		
		ArrayList<Integer> cross_sell_ids = new ArrayList<Integer>();
		try {
			if (debug) userSession.getWebSite().writeToLog("getTaggedProductListing 3063: "+masterVendorArticleID);
			
			cross_sell_ids.add(masterVendorArticleID);
			
			if (debug) userSession.getWebSite().writeToLog("getTaggedProductListing 3063: "+cross_sell_ids);
			
			co_listings = populateArticleListVector(9,"",cross_sell_ids, false , null, null, webSite.isIncludeOptionsInIndexListing(), 0, null, null, null, null, null, true, 0, false, true, 0, true, null);
			
			
		} catch (Exception e) {
			userSession.getWebSite().writeToLog(e);
		}
		if (debug) userSession.getWebSite().writeToLog("getTaggedProductListing 3069: "+co_listings.size());
		return co_listings;		
		
	}
	
	public static ArrayList<Quad> getInstallmentPaymentOptions(Connection conn, UserSession userSession, int vendorArticleID ) {
		
		boolean debug = false;
		ArrayList<Quad> installmentOptions = new ArrayList<Quad>();

		ArrayList<String> installmentTags = new ArrayList<String>();
		ArrayList<String> installmentTags2 = new ArrayList<String>();

		try {
			installmentTags2 = ListClass.getTagSetMembers(conn, vendorArticleID, "Website Installment Options");
		} catch (Exception e) {
			userSession.getWebSite().writeToLog(e);
		}

		// strip repeats
		for (int u = 0; u < installmentTags2.size(); u++){
			if (!installmentTags.contains(installmentTags2.get(u))) installmentTags.add(installmentTags2.get(u));
		}

		if (debug) userSession.getWebSite().writeToLog("getInstallmentPaymentOptions : "+installmentTags);

		// parse "months deposit rate description" tags into installment options
		for (int i = 0; i < installmentTags.size(); i++) {
			int tagMonths = Integer.parseInt(installmentTags.get(i).substring(0,installmentTags.get(i).indexOf(' ')));
			String temp = installmentTags.get(i).substring(installmentTags.get(i).indexOf(' ')+1);
			if (debug) userSession.getWebSite().writeToLog("getInstallmentPaymentOptions :"+temp.substring(0,temp.indexOf(' ')));
			
			double tagDeposit = Float.parseFloat(temp.substring(0,temp.indexOf(' ')));
			temp = temp.substring(temp.indexOf(' ')+1);
			float tagRate = Float.parseFloat(temp.substring(0,temp.indexOf(' ')));
			temp = temp.substring(temp.indexOf(' ')+1);
			String tagDescription = temp;

			if (tagMonths > 0 && tagRate > 0.002) installmentOptions.add(new Quad(tagMonths, tagDeposit, tagRate, tagDescription ));

		}


		return installmentOptions;
	}

	private String getParentOverrideDisplayName(Connection conn, int vendorArticleId) {
		Statement stmt = null;
		String sql;
		String description = "";
		ResultSet rs;
		try
		{
			sql = "select vac.override_short_description from master_article_index mai "+
					"left join vendor_article_clsfn vac on vac.vendor_article_id2 = mai.master_vendor_article_id "+
					"where mai.vendor_article_id = " + vendorArticleId + " and mai.root_vendor_article_id = " + webSite.getRootId() + " limit 1";
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			if (rs.next())
				description = rs.getString(1);

		}
		catch (Exception ex) {
			webSite.writeToLog(ex);
		}
		finally {
			try {
				if (stmt != null) stmt.close();
			} catch (SQLException e) {
			}
		}
		return description;
	}

	public static Pair getReviewScore(Connection conn, int vendorArticleId) {
		Statement stmt = null;
		String sql;
		Pair reviewScore = new Pair(0,0);
		ResultSet rs;
		try
		{
			
			sql = "SELECT mri.average_review_score, number_of_reviews FROM master_review_index mri WHERE vendor_article_id = " + vendorArticleId + " limit 1" ;
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			if (rs.next()) reviewScore = new Pair(rs.getDouble(1), rs.getInt(2));

		}
		catch (Exception e) {
		}
		finally {
			try {
				if (stmt != null) stmt.close();
			} catch (SQLException e) {
			}
		}
		return reviewScore;
	}

	public static ArrayList<Quad> getReviewDetails(UserSession userSession, int vendorArticleId, int startReviewId, int reviewsToReturn, int approvalType) {
		ArrayList<Quad> results = new ArrayList<Quad>();
		Connection conn = null;
		try {
			conn = userSession.getWebSite().getConnection();
			results = getReviewDetails(conn, userSession.getWebSite().getRootId(), vendorArticleId, startReviewId, reviewsToReturn, approvalType);
		} catch (Exception ex) {
			userSession.getWebSite().writeToLog(ex);
		} finally {
			try { userSession.getWebSite().releaseConnection(conn); } catch (Exception e) {}
		}
		return results;
	}

	public static ArrayList<Quad> getReviewDetails(Connection conn, int rootVendorArticleId, int vendorArticleId, int startReviewId, int reviewsToReturn, int approvalType) {
		Statement stmt = null;
		String sql;
		String extraSQL;
		ArrayList<Quad> reviewDetails = new ArrayList<Quad>();
		ResultSet rs;
		try
		{
			sql = "SELECT var.reviewer_name, var.review_tag_line, var.updated_on, var.review_text, var.review_score,  var.review_helps, var.total_views, var.vendor_article_review_id ";
			sql += "FROM vendor_article_review var ";
			sql += "WHERE ";
			extraSQL = "";
			if (vendorArticleId > 0) extraSQL += " var.vendor_article_id = " + vendorArticleId ;
			if (startReviewId > 0)
			{
				if (extraSQL.trim().length() > 0) extraSQL += " and ";
				extraSQL += " var.vendor_article_review_id > " + startReviewId;
			}
			if (approvalType > -1)
			{
				if (extraSQL.trim().length() > 0) extraSQL += " and ";
				extraSQL += " var.review_approved = " + approvalType;
			}
			
			if (extraSQL.trim().length() > 0) extraSQL += " and ";
			extraSQL += " var.root_vendor_article_id = " + rootVendorArticleId;
			sql += extraSQL;
			if (reviewsToReturn <= 0) reviewsToReturn = 3;
			sql += " limit " + reviewsToReturn;
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			while (rs.next())
			{
				reviewDetails.add(new Quad(
					new Pair(rs.getString(1), rs.getString(2)),
					new Pair(rs.getString(3), rs.getInt(8)),
					new Pair(rs.getString(4), rs.getDouble(5)),
					new Pair(rs.getInt(6), rs.getInt(7))
					));
			}

		}
		catch (Exception ex) {
		
		}
		finally {
			try {
				if (stmt != null) stmt.close();
			} catch (SQLException e) {
			}
		}
		return reviewDetails;
	}

	public static int getReviewTotals(Connection conn, int rootVendorArticleId, int vendorArticleId, int approvalType) {
		Statement stmt = null;
		String sql;
		String extraSQL;
		int totalReviews = 0;
		ResultSet rs;
		try
		{
			sql = "SELECT count(*) from vendor_article_review var WHERE ";
			extraSQL = "";
			if (vendorArticleId > 0) extraSQL += " var.vendor_article_id = " + vendorArticleId ;
			if (approvalType > -1)
			{
				if (extraSQL.trim().length() > 0) extraSQL += " and ";
				extraSQL += " var.review_approved = " + approvalType;
			}
			
			if (extraSQL.trim().length() > 0) extraSQL += " and ";
			extraSQL += " var.root_vendor_article_id = " + rootVendorArticleId;
			sql += extraSQL;
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			if (rs.next()) totalReviews = rs.getInt(1);

		}
		catch (Exception e) {
		}
		finally {
			try {
				if (stmt != null) stmt.close();
			} catch (SQLException e) {
			}
		}
		return totalReviews;
	}
	
	public static String postReview( WebSite webSite, int vendorArticleID, int score, String reviewerName, String reviewTagLine, String review) {
	
		String result = "", sql = "";
	
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs;
		
		int masterVendorArticleId = 0;
		
		reviewerName = reviewerName.replaceAll("'", "");
		reviewTagLine = reviewTagLine.replaceAll("'", "");
		review = review.replaceAll("'", "");
		
		sql = "select master_vendor_article_id from master_article_index where vendor_article_id=" + vendorArticleID;
		
		try {
			conn = webSite.getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			masterVendorArticleId = 0;
			if (rs.next()) { masterVendorArticleId = rs.getInt(1); }
	
			if (masterVendorArticleId > 0) {
				sql = "INSERT into vendor_article_review (root_vendor_article_id,vendor_article_id,master_vendor_article_id,reviewer_name,review_tag_line,review_score,review_text) VALUES (?,?,?,?,?,?,?)";
				PreparedStatement pstmt = conn.prepareStatement(sql);
				try {
					pstmt.setInt(1, webSite.getRootId());
					pstmt.setInt(2, vendorArticleID);
					pstmt.setInt(3, masterVendorArticleId);
					pstmt.setString(4, reviewerName);
					pstmt.setString(5, reviewTagLine);
					pstmt.setInt(6, score);
					pstmt.setString(7, review);
					pstmt.executeUpdate();
				} finally {
					pstmt.close();
				}
				conn.commit();
				result = webSite.getText("review.result","Thanks");
			}
		} catch (Exception e) {
			result = "Oops, something has gone wrong, please try again";
			webSite.writeToLog(e);
		} finally {
			try {
				if (stmt != null) stmt.close(); } catch (SQLException e) {	}
			if (conn != null) webSite.releaseConnection(conn);
		}

		return result;
	}

	public static void recalcReviewIndex(WebSite website, int vendorArticleId, int masterVendorArticleId)
	{
		Connection conn = null;
		Statement stmt = null;
		int count = 0;
		double average = 0;

		String sql = "SELECT count(vendor_article_review_id), sum(review_score) ";
		sql += "FROM vendor_article_review ";
		sql += "WHERE vendor_article_id = " + vendorArticleId + " and root_vendor_article_id = " + website.getRootId() + " and review_approved = 1";
		try
		{
			conn = website.getConnection();
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next()) 
			{ 
				count = rs.getInt(1);
				if (count > 0) 
				{
					// round the average to the nearest half point
					average = new BigDecimal((rs.getFloat(2) / count) * 2).setScale(0, BigDecimal.ROUND_HALF_EVEN).doubleValue();
					average /= 2;
				}
			}
			
			String sqltest = "select master_review_index_id FROM master_review_index where vendor_article_id=" + vendorArticleId;
			rs = stmt.executeQuery(sqltest);
			if (rs.next())
			{
				if (count > 0) sql = "UPDATE master_review_index SET average_review_score = " + average + ", number_of_reviews = " + count + " where master_review_index_id=" + rs.getInt(1);
				else sql = "DELETE from master_review_index WHERE master_review_index_id=" + rs.getInt(1);
			}
			else
				sql = "INSERT into master_review_index (vendor_article_id,master_vendor_article_id,average_review_score,number_of_reviews) " +
					"VALUES (" + vendorArticleId + ", "	+ masterVendorArticleId + ", " + average + ", " + count + ")";
			stmt.executeUpdate(sql);
			conn.commit();
		} catch (Exception e) {
			website.writeToLog(e);
		} finally {
			try {
				if (stmt != null) stmt.close(); } catch (SQLException e) {	}
			if (conn != null) website.releaseConnection(conn);
		}
	}

  
  public static String updateReviewHelp(WebSite website, int reviewId, boolean helped) {
    String html = "";
    Connection conn = null;
    Statement stmt = null;
    String sql = "select review_helps, total_views from vendor_article_review where vendor_article_review_id = " + reviewId;
    
    try {
      conn = website.getConnection();
      stmt = conn.createStatement();      
      ResultSet rs = stmt.executeQuery(sql);
      if (rs.next()) {
        sql = "UPDATE vendor_article_review SET ";
        
        if (helped) {
          sql += "review_helps = " + (rs.getInt(1) + 1) + ", ";
        }
        sql += "total_views =" + (rs.getInt(2) + 1) + " where vendor_article_review_id = " + reviewId;
        
          html = "<div class=\"reviewhelpblock\"><div class=\"helpline\">";
          if (helped) {
            html += (rs.getInt(1) + 1);
          } else {
            html += rs.getInt(1);
          }
          html += " of ";
          html += (rs.getInt(2) + 1) + " found this helpful</div><div class=\"helpquestion\">Thank you</div></div>";
        
        stmt.executeUpdate(sql);
        conn.commit();   
      }
    } catch (Exception e) {
      website.writeToLog(e);    
    } finally {
      if (stmt != null) {
        try { stmt.close(); } catch (SQLException ignore) {}
      }
      if (conn != null){
        website.releaseConnection(conn);
      }
    }  
    return html;
  } 
  
  public static void updateReviewStatus(WebSite webSite, int reviewId, int reviewstatus) {
    Connection conn = null;
    Statement stmt = null;
    
    try {
      conn = webSite.getConnection();
      stmt = conn.createStatement();
      String sql = "UPDATE vendor_article_review SET review_approved = " + reviewstatus + " where vendor_article_review_id = " + reviewId;
      stmt.executeUpdate(sql);
      conn.commit();
      
      sql = "SELECT vendor_article_id, master_vendor_article_id FROM vendor_article_review WHERE vendor_article_review_id = " + reviewId;
      ResultSet rs = stmt.executeQuery(sql);
      if (rs.next()) {
        recalcReviewIndex(webSite, rs.getInt(1), rs.getInt(2));    
      }      
    } catch (Exception e) {
      webSite.writeToLog(e);
    } finally {
      if (stmt != null) {
        try { stmt.close(); } catch (SQLException ignore) {}
      }
      if (conn != null){
        webSite.releaseConnection(conn);
      }
    }
  }
  
  public static int getVendorArticleId(WebSite webSite, String vaCode){
    int vaId = 0;
    
    Connection conn = null;
    try {
      conn = webSite.getConnection();
      vaId = VendorArticle.getVendorArticleId(conn, vaCode);
    } catch (Exception e) {
      webSite.writeToLog(e);
    } finally {
      if (conn != null){
        webSite.releaseConnection(conn);
      }
    }    
    
    return vaId;
  }
  
  public static ArrayList<Integer> getVendorArticleIdsFromCodes(Connection conn, WebSite website, String articleCodes){
    ArrayList<Integer> vendorArticleIds = new ArrayList<Integer>();

    PreparedStatement stmt = null;
    
    if (!articleCodes.trim().equals("")){
      try {
        // articleCodes is a ready-made SQL list, e.g. "('A','B')"
        ArrayList<String> codes = parseCodeList(articleCodes);
        if (!codes.isEmpty()) {
          StringBuilder placeholders = new StringBuilder();
          for (int i = 0; i < codes.size(); i++) {
            placeholders.append(i == 0 ? "?" : ",?");
          }
          String sql = "select vendor_article_id from vendor_article where vendor_article_code in (" + placeholders + ")";
          stmt = conn.prepareStatement(sql);
          for (int i = 0; i < codes.size(); i++) {
            stmt.setString(i + 1, codes.get(i));
          }
          ResultSet rs = stmt.executeQuery();
          while(rs.next()){
            vendorArticleIds.add(rs.getInt(1));
          }
        }
        
      } catch (Exception e) {
        website.writeToLog(e);
      } finally {
        if (stmt != null) {
          try { stmt.close(); } catch (SQLException ignore) {}
        }
      }  
    }
    
    return vendorArticleIds;
    
  }
  
  private static ArrayList<String> parseCodeList(String list) throws SQLException {
    ArrayList<String> values = new ArrayList<String>();
    String s = list.trim();
    if (!s.startsWith("(") || !s.endsWith(")") || s.length() < 2) {
      throw new SQLException("Invalid article code list: " + list);
    }
    int i = 1;
    int end = s.length() - 1;
    while (i < end) {
      char c = s.charAt(i);
      if (Character.isWhitespace(c) || c == ',') {
        i++;
        continue;
      }
      StringBuilder value = new StringBuilder();
      if (c == '\'') {
        i++;
        boolean closed = false;
        while (i < end) {
          char d = s.charAt(i);
          if (d == '\'') {
            if (i + 1 < end && s.charAt(i + 1) == '\'') {
              value.append('\'');
              i += 2;
            } else {
              i++;
              closed = true;
              break;
            }
          } else {
            value.append(d);
            i++;
          }
        }
        if (!closed) {
          throw new SQLException("Invalid article code list: " + list);
        }
        values.add(value.toString());
      } else {
        while (i < end && s.charAt(i) != ',') {
          value.append(s.charAt(i));
          i++;
        }
        values.add(value.toString().trim());
      }
    }
    return values;
  }
  
  public static ArrayList<ArticleDetailImage> getOptionImages(UserSession usersession, int vaId){
    ArrayList<ArticleDetailImage> optionImages = new ArrayList<ArticleDetailImage>();
    Connection conn = null;
    WebSite website = usersession.getWebSite();
    PreparedStatement pstmt = null;    
    
    try {
      conn = website.getConnection(); 
      String sql = " select a.picture_blob_storage_id, va.vendor_article_id, va.short_description, bs.created_on from master_article_index mai  " +
                   " join master_article_index mai2 on mai2.master_vendor_article_id = mai.master_vendor_article_id  " +
                   " join vendor_article va on va.vendor_article_id = mai2.vendor_article_id  " +
                   " join article a on a.article_id = va.article_id  " +
                   " join blob_storage bs on bs.blob_storage_id = a.picture_blob_storage_id  " +
                   " where mai2.cache_is_leaf = 1  " +
                   " and mai2.cache_visible_quantity > 0  " +
                   " and a.article_type_domain_id = ?  " +
                   " and mai.vendor_article_id =  ?  " +
                   " and mai2.root_vendor_article_id = ?  " +
                   " and mai.root_vendor_article_id = ? ";
      pstmt = conn.prepareStatement(sql.toString());
      pstmt.setInt(1, Article.ARTICLE_TYPE_OPTIONS);
      pstmt.setInt(2, vaId);
      pstmt.setInt(3, website.getRootId());
      pstmt.setInt(4, website.getRootId());
      ResultSet rs = pstmt.executeQuery();
      
      while(rs.next()){
        if(rs.getInt(1) > 0){
          Timestamp ts = rs.getTimestamp("created_on");
          Long blobStorageCreatedOn = new Long(0);
          if(ts != null){
            blobStorageCreatedOn = new Long(ts.getTime());
          }
          ArticleDetailImage image = new ArticleDetailImage(conn, usersession.getArticleDetail(), rs.getInt(1), rs.getInt(2), rs.getString(3), false, false, blobStorageCreatedOn.longValue());
          optionImages.add(image);
        }
      }
    } catch (Exception e) {
      website.writeToLog(e);
    } finally {
      if (pstmt != null){
        try { pstmt.close(); } catch (SQLException ignore) {}
      }
      if (conn != null){
        website.releaseConnection(conn);
      }
    }   
    return optionImages;
  }
  
  public static String processProductShortDescription(WebSite website, String shortDescription) {
    if (shortDescription != null) {
      if (shortDescription.length() > 5 && shortDescription.substring(0, 5).indexOf(".") > -1) {
        shortDescription = shortDescription.substring(shortDescription.substring(0, 5).indexOf(".")+1).trim();
      } 
    } else {
      shortDescription = website.getText("Article.DescriptionNotFound", "Information Not Currently Available");
    }
    
    return shortDescription;
  }

  public static String processTagShortDescription(WebSite website, String tagDesc) {
    if (tagDesc != null) {
      if (tagDesc.length() > 4 && tagDesc.substring(0, 4).indexOf(".") > -1) {
        tagDesc = tagDesc.substring(tagDesc.substring(0, 4).indexOf(".")+1).trim();
      } 
    } else {
      tagDesc = website.getText("Tag.DescriptionNotFound", "Information Not Currently Available");
    }
    
    return tagDesc;
  }
  
  public static void addStaticComponent(WebSite website, int vendorArticleId, int masterVendorArticleId, int type, String url){
    Connection conn = null;
    Statement stmt = null;
    url = StringHelper.removeNonSQLFriendlyChars(url);
    String sql = "insert into vendor_article_static_component(root_vendor_article_id,vendor_article_id,master_vendor_article_id,type,url) values (" + website.getRootId() + "," + vendorArticleId + "," + masterVendorArticleId + "," + type + ",'" + url + "')";
    
    try {
      conn = website.getConnection();
      stmt = conn.createStatement();
      stmt.executeUpdate(sql);    
    } catch (Exception e) {
      website.writeToLog(e);
    } finally {
      if (stmt != null)
        try { stmt.close(); } catch (SQLException ignore) {}
      if (conn != null)
        website.releaseConnection(conn);
    }  
  }
  
  public static ArrayList<String> getStaticComponent(WebSite website, int vendorArticlId, int masterVendorArticleId, int type){
    ArrayList<String> urls = new ArrayList<String>();
    Connection conn = null;
    Statement stmt = null;
    String sql = "select url from vendor_article_static_component where root_vendor_article_id = " + website.getRootId() + " and vendor_article_id = " + vendorArticlId + " and master_vendor_article_id = " + masterVendorArticleId + " and type = " + type;
    
    try {
      conn = website.getConnection();
      stmt = conn.createStatement();      
      ResultSet rs = stmt.executeQuery(sql);
      while (rs.next()) {
        urls.add(rs.getString(1));
      }      
    } catch (Exception e) {
      website.writeToLog(e);    
    } finally {
      if (stmt != null) {
        try { stmt.close(); } catch (SQLException ignore) {}
      }
      if (conn != null){
        website.releaseConnection(conn);
      }
    }  
    return urls;
  }
  
  // a component is removed by negating its type
  public static void removeStaticComponent(WebSite website, int vendorArticleId, int masterVendorArticleId, int type, String url){
    Connection conn = null;
    Statement stmt = null;
    url = StringHelper.removeNonSQLFriendlyChars(url);
    String sql = "update vendor_article_static_component set type = " + (type * -1) + " where root_vendor_article_id = " + website.getRootId() + " and " +
    " vendor_article_id = " + vendorArticleId + " and master_vendor_article_id = " + masterVendorArticleId + " and type = " + type + " and url = '" + url + "'";
    
    try {
      conn = website.getConnection();
      stmt = conn.createStatement();
      stmt.executeUpdate(sql);    
    } catch (Exception e) {
      website.writeToLog(e);
    } finally {
      if (stmt != null)
        try { stmt.close(); } catch (SQLException ignore) {}
      if (conn != null)
        website.releaseConnection(conn);
    }      
  }
  
  public static HashMap<Integer, String> parseEssentialPurchaseJSON(Connection conn, WebSite website, String json) {
    HashMap<Integer, String> essentialPurchases = new HashMap<Integer, String>();

    if (json != null && !json.equals("")) {
      PreparedStatement pstmt = null;
      
      try {
        JsonParser parser = new JsonParser();
        JsonElement notes = parser.parse(json);

        // each key is matched against article code, barcode or manufacturer code
        Iterator iter = notes.getAsJsonObject().entrySet().iterator();
        String sql = "select va.vendor_article_id from vendor_article va where va.vendor_article_code = ? or va.barcode = ? or va.manufacturer_code = ?";
        pstmt = conn.prepareStatement(sql);
       while (iter.hasNext()) {
          Map.Entry entry = (Map.Entry) iter.next();
         pstmt.setString(1, entry.getKey() + "");
         pstmt.setString(2, entry.getKey() + "");
         pstmt.setString(3, entry.getKey() + "");

          ResultSet rs = pstmt.executeQuery();
            if (rs.next()){
            essentialPurchases.put(rs.getInt(1), entry.getValue() + "");
           }
        }
      } catch (Exception e) {
        website.writeToLog(e);
      } finally {
        if (pstmt != null){
          try { pstmt.close(); } catch (Exception ignore) {}
        }
      }
    }
    return essentialPurchases;
  }
  
  public Pair getEssetialPurchasesListing(Connection conn, int vendorArticleId) {
    Vector articles = new Vector();
    HashMap<Integer, String> essentialPurchases = parseEssentialPurchaseJSON(conn, userSession.getWebSite(), Article.getNotes(conn, vendorArticleId));
    ArrayList<Integer> keys = new ArrayList<Integer>(essentialPurchases.keySet());
    
    try {
      articles = populateArticleListVector(9,"",keys, false);
    } catch (Exception e) {
      userSession.getWebSite().writeToLog(e);
    }
    return new Pair(essentialPurchases, articles);
  }

}
