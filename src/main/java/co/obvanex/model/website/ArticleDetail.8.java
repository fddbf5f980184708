package co.obvanex.model.website;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.Quad;
import co.obvanex.model.website.page.model.StockListingPageModel;
import co.obvanex.persistence.ListClass;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

public class ArticleDetail implements Serializable {

	protected int acceptedRowCount = 0;
	/**
	 * Stays null until something assigns it.
	 */
	CopyOnWriteArrayList<Integer> acceptedVendorArticleIdList = null;

	protected WebSite webSite;
	protected UserSession userSession;
	
	public int getAcceptedRowCount() {
		return acceptedRowCount;
	}

	public CopyOnWriteArrayList<Integer> getAcceptedVendorArticleIdList() {
		return acceptedVendorArticleIdList;
	}

	/**
	 * Returns null when the lookup fails. The connection is released either way.
	 */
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
			cross_sell_ids = (ArrayList<Integer>) ListClass.getTaggedProductListingIds(conn, tagHdrName,tagSetName ); 
			// Falls back to the given article codes only when the tag set yields no IDs.
			if (cross_sell_ids.size() <= 0) {
				cross_sell_ids = getVendorArticleIdsFromCodes(conn,  webSite,  articleCodeList);
			}
			
			if (debug) userSession.getWebSite().writeToLog("getTaggedProductListing 3063: "+cross_sell_ids);
			// The home page flag is cleared while the listing is built and then set back to its
			// saved value.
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
		
		// A connection is taken and released here only when the caller passed null. A caller's
		// connection is left open for the caller.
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
			if (ownconn && conn != null) webSite.releaseConnection(conn);
		}
		
		
		// If no index row was found, the list holds the ID 0.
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
			installmentTags2 = (ArrayList<String>) ListClass.getTagSetMembers(conn, vendorArticleID, "Website Installment Options");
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
			// Each tag reads "months deposit rate description", e.g. "12 10 1.5 Some text" gives
			// 12 months, deposit 10.0, rate 1.5 and description "Some text". A tag with fewer than
			// three spaces or a non-numeric field throws out of this method.
			int tagMonths = Integer.parseInt(installmentTags.get(i).substring(0,installmentTags.get(i).indexOf(' ')));
			String temp = installmentTags.get(i).substring(installmentTags.get(i).indexOf(' ')+1);
			if (debug) userSession.getWebSite().writeToLog("getInstallmentPaymentOptions :"+temp.substring(0,temp.indexOf(' ')));
			
			double tagDeposit = Float.parseFloat(temp.substring(0,temp.indexOf(' ')));
			temp = temp.substring(temp.indexOf(' ')+1);
			float tagRate = Float.parseFloat(temp.substring(0,temp.indexOf(' ')));
			temp = temp.substring(temp.indexOf(' ')+1);
			String tagDescription = temp;

			// Options with no months or a rate of 0.002 or less are dropped.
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
			// The left join yields a null description when the master article has no
			// classification row. An empty string is returned only when there is no index row.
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

	/**
	 * Returns Pair(0,0) when the article has no index row or the query fails.
	 */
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

	/**
	 * Each Quad holds (reviewer name, tag line), (updated on, review ID), (review text, score) and
	 * (helps, total views). On any error the reviews read so far are returned.
	 */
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
			// Every filter but the root is optional: an article ID of 0 or less matches all
			// articles, and an approval type of -1 matches any approval state.
			if (vendorArticleId > 0) extraSQL += " var.vendor_article_id = " + vendorArticleId ;
			if (startReviewId > 0)
			{
				if (extraSQL.trim().length() > 0) extraSQL += " and ";
				// Only reviews with an ID above startReviewId are returned, so the last ID seen
				// can be passed in to fetch the next page.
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
			// Zero or a negative count means 3 reviews.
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

	/**
	 * Applies the same filters as getReviewDetails, without paging, and returns 0 on any error.
	 */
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
		
		// Single quotes are removed from the name, tag line and text before the insert.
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
	
			// Nothing is inserted and an empty result is returned when the article has no master
			// index row.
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
				// The insert is committed on this connection before the connection is released.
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
		// Only approved reviews count towards the index, scoped to this site's root.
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
			
			// This reuses the statement, which closes the first result set, so count and average
			// must be read before this line.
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
}
