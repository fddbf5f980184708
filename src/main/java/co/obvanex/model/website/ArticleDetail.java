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

public class ArticleDetail implements Serializable {

	private static final long serialVersionUID = -1719925003194687726L;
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

	public static final String IMAGE_URL			= "image_url";
	public static final String THUMB_IMAGE_URL			= "thumb_image_url";

	public static final String PVA_VENDOR_ARTICLE_CODE			= "pva_vendor_article_code";

	public static final String PVA_BARCODE			= "pva_barcode";

	public static final String PVA_MANUFACTURER_CODE			= "pva_manufacturer_code";

	public static final String		PVA_GROUP_CODE			= "pva_group_code";

	public static final String		PVA_PRICE			= "pva_price";

	public static final String	PVA_MIN_QTY_PER_PACK	= "pva_min_qty_per_pack";
	
	public static final String  BARCODE = "barcode";
	
	public static final String  BLOB_IS_MEDIA_SERVICE = "blob_is_media_service";

	
	
	/**
	 * Holds HTML markup, unlike IN_STOCK_STRING, which is plain text.
	 */
	public static final String OUT_OF_STOCK_STRING = "<i>Temporarily out of stock</i>";
	public static final String IN_STOCK_STRING = "In Stock";	
	
	// vendor_article order types
	public static final int ORDER_TYPE_IN_STOCK_ONLY 				= 5050;
	public static final int ORDER_TYPE_IN_AND_OUT_STOCK 			= 5051;
	public static final int ORDER_TYPE_ENQUIRIES_ONLY 				= 5052;
	public static final int ORDER_TYPE_ENQUIRIES_ONLY_HIDE_PRICE 	= 5053;
	public static final int ORDER_TYPE_DO_NOT_DISPLAY 				= 5054;

	
	public static final int COMPONENT_TYPE_VIDEO = 1;
	public static final int COMPONENT_TYPE_TEXT = 2;
	
	protected String lastKey = "";
	protected ArrayList lastIncludeIdsList = null;
	protected Vector rows = new Vector();
	protected int acceptedRowCount = 0;

	CopyOnWriteArrayList<Integer> acceptedVendorArticleIdList = null;

	
	protected WebSite webSite;
	protected UserSession userSession;
	protected boolean lastPopulateHadGroupsAndArticlesMix = false;
	protected boolean lastPopulateHadArticles = false;
	protected int lastPopulateItemsCount = 0;
	protected int lastPopulateFeaturedCount = 0;
	protected int lastPopulateCategoryCount = 0;
	
	protected int numAdditionalImagesAcross = 3;
	
	ArrayList<ArticleDetailImage> images = null;

	
	Hashtable<Integer, Boolean> systemTagCache = new Hashtable<Integer, Boolean>();
	Hashtable<String, String> systemTagNameCache = new Hashtable<String, String>();
	
	String tagSetIdWebsitePersonalisation = null;
		
	Hashtable<String, Pair> tagSetCache = new Hashtable<String, Pair>();
		
	protected int maxImageHeightRequiredForDiv = 0;

	protected int currentCategoryVendorArticleId = 0;
	protected Pair lastBestCategoryLookupCache = null;
	

	public ArticleDetail(UserSession userSession) {
		webSite = userSession.getWebSite();
		this.userSession = userSession;
		clearImages();
	}

	/**
	 * Built this way, the object has no user session; userSession stays null.
	 */
	public ArticleDetail(WebSite website) {
		this.webSite = website;
		clearImages();
	}
	
	public Vector getRows() {
		return rows;
	}
	
	public int getNumPages() {
		// A page that mixes groups and articles is never split into pages. Only a result of one
		// kind is paged by the site's across-by-down grid size.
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
	 * Rounds the quotient up, so a part-filled last page still counts: 10 rows at 4 per page gives
	 * 2.5, which becomes 3 pages. 0 rows gives 0 pages. numItemsPerPage must be non-zero: dividing
	 * by zero gives Infinity or NaN, which BigDecimal will not accept.
	 */
	public static int getNumPages(int numRows, int numItemsPerPage) {
		return new BigDecimal((double) numRows / numItemsPerPage).setScale(0, BigDecimal.ROUND_UP).intValue();
	}

	public int getNumItems() {
		return rows.size();
	}

	
	public Hashtable getRow(String articleCode) throws SQLException {
		Hashtable row = new Hashtable();
		Connection conn = webSite.getConnection();
		PreparedStatement stmt = conn.prepareStatement(new StringBuilder()
					.append("SELECT vac.vendor_article_id1, vac.vendor_article_id2 ")
					.append(" FROM  vendor_article va, vendor_article_clsfn vac ")
					.append(" where va.vendor_article_code = ?")
					.append(" and va.vendor_article_id = vac.vendor_article_id2 ")
					.toString());
		try {
			stmt.setString(1, articleCode);

			ResultSet rs = stmt.executeQuery();

			
			// Only the first classification row is used. If none matches, the empty table from
			// above is returned.
			if (rs.next()) {
				// Column 1 holds the parent id and column 2 the article's own id, in the order
				// getRow(int, int) expects.
				int parentVendorArticleId = rs.getInt(1);
				int vendorArticleId = rs.getInt(2);
				row = getRow(parentVendorArticleId, vendorArticleId);
			}
		}
		finally {
			// Errors on close are swallowed so that the connection is still released.
			try{stmt.close();}catch(Exception e){}			
			webSite.releaseConnection(conn);
		}
		return row;
	}

	public Hashtable getRow(String searchString, String vendorBlackBoxRefInclusionList, String vendorBlackBoxRef, boolean searchBeyondMyKnownVendors) throws SQLException{

		Hashtable row = new Hashtable();
		
		Connection conn = webSite.getConnection();
		try{
			// Only the first entry of the best-match list is used; it is cast to Integer and
			// treated as a classification id.
			int vendorArticleClsfnId = (Integer)(VendorArticle.getBestBlackBoxMatchVendorArticleId(conn, searchString, vendorBlackBoxRefInclusionList, vendorBlackBoxRef, searchBeyondMyKnownVendors).get(0));
			
			row = getRow(vendorArticleClsfnId);
			
		}
		finally{
			webSite.releaseConnection(conn);
		}

		return row;
	}

	
	
	
	public Hashtable getRow(int vendorArticleClsfnId) throws SQLException {
		return getRow(0, 0, vendorArticleClsfnId);
	}

	public Hashtable getRow(int parentVendorArticleId, int vendorArticleId) throws SQLException {
		return getRow(parentVendorArticleId, vendorArticleId, 0);
	}

	
	public String getFullText(int vendorArticleId)  throws SQLException{
		return getFullText(null, vendorArticleId);
	}

	public String getFullText(Connection conn, int vendorArticleId)  throws SQLException{
		return getFullText(conn, vendorArticleId, true);
	}

	public String getFullText(Connection conn, int vendorArticleId, boolean applyHTML)  throws SQLException{
		// Only a connection opened here is released here. A connection passed in by the caller
		// stays open for the caller to release.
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
	
			// Only the first matching blob is read. If nothing matches, or the query fails, the
			// text stays empty; the error is logged, not thrown.
			ResultSet rs = stmt.executeQuery(sql);
			if(rs.next()){
				// Bytes are decoded with the platform default charset.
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
		// HTML is applied after the connection is released, and also to empty text.
		if(applyHTML){
			fullText = HTMLHelper.applyHTML(fullText, false, false, webSite);
		}
		return fullText;
		
	}
	
	/**
	 * Each caller passes 0 for the ids it does not know. Any exception is logged and null is
	 * returned. The getRow overloads that take a code or a search string return an empty table
	 * when nothing matches.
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

}
