package co.obvanex.model.website;
import co.obvanex.model.utils.Pair;
import co.obvanex.persistence.VendorArticleClsfn;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Looks up short descriptions, prices, stock quantities and order types of vendor articles in the
 * scope of a parent article, using connections from webSite and the basket from userSession.
 */
public class ArticleDetail implements Serializable {
	protected WebSite webSite;
	protected UserSession userSession;

	/** Return the short description of the article.
	 * 
	 * @param int vendorArticleId
	 * @return String shortDescription
	 * @exception SQLException
	 */
	public String getShortDescription(Connection conn, int vendorArticleId, int parentVendorArticleId) throws SQLException {
		// A null connection means one is borrowed from webSite and released here. A connection
		// supplied by the caller is never closed.
		boolean isUseOwnConnection = (conn==null);
		String shortDesc = "";
		// The root article uses the site's home page name without querying.
		if (vendorArticleId==webSite.getRootId())
			shortDesc = webSite.getHomePageName();
		else {
			Statement stmt = null;
			try {
				if (isUseOwnConnection)
					conn = webSite.getConnection();
				stmt = conn.createStatement();
				String sql = "SELECT ";
				// With a parent, a non-null override description on that classification wins. The
				// inner join returns no row when the article is not under that parent, leaving "".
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
				// Close errors are swallowed so they cannot hide an exception from the query.
				if (stmt!=null)
					try { stmt.close(); } catch (Exception ee) {}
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
	
	public double getItemPrice(Connection conn, int parentVendorArticleId, int vendorArticleId) throws SQLException
	{
		boolean ownConnection = (conn==null);
		double priceToUse = 0;
		if (ownConnection)
			conn = webSite.getConnection();

		Statement stmt = conn.createStatement();

		try {

			// A parent of 0 or less is resolved to the best master parent. If that lookup fails,
			// the error is printed and the parent stays at 0 or less, so the vac join matches
			// nothing and vac1 alone supplies the override.
			if (parentVendorArticleId<=0) {
				try {
					parentVendorArticleId = VendorArticleClsfn.getBestMasterParentVendorArticleId(conn, vendorArticleId, webSite.getRootId());
				} catch (Exception pce) {
					pce.printStackTrace();
				}
			}

			// The override from the classification under this parent comes first, then an override
			// from any classification where this article is the child (vac1). Only the first
			// returned row is read.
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

				// The override wins only when it is nonzero; the query maps a NULL override to 0,
				// so an override of 0 falls back to the base price. Both values come through
				// getFloat and are rounded to 2 places, half-even.
				priceToUse = ((ovPrice!=null) && (ovPrice.doubleValue()!=0)) ? ovPrice.doubleValue() : price.doubleValue();
				int optionId = rs.getInt(3);
				BigDecimal priceAdj = (new BigDecimal(rs.getFloat(5))).setScale(2,BigDecimal.ROUND_HALF_EVEN);

				// The current category takes precedence over the parent passed in. The brochure
				// price below replaces the price chosen above whenever its query finds a row.
				int parentId = this.getCurrentCategoryVendorArticleId();
				if (parentId<=0) parentId = parentVendorArticleId;
				if (parentId>0)
					priceToUse = calcWebBrochurePrice(stmt, parentId, vendorArticleId, priceToUse);

				// This runs only when the adjustment rounds to at least 0.01. It then replaces
				// every earlier price with the master override plus the adjustment, e.g. override
				// 10.00 and adjustment 1.50 give 11.50. A failed lookup, or an override of 0 or
				// less, keeps the earlier price.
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


	public double calcWebBrochurePrice(Statement stmt, int parentId, int optionId, double priceToUse) throws SQLException
	{
		// An option id of 0 or less returns the incoming price unchanged apart from rounding. A
		// matching row sets the price to the row's base price, or to its override when both the
		// override and the base price are above 0.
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

		// new BigDecimal(double) keeps the exact binary value before rounding, so 2.675 becomes
		// 2.67 rather than 2.68.
		return (new BigDecimal(priceToUse).setScale(2,BigDecimal.ROUND_HALF_EVEN).doubleValue());
	}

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

	public double getQuantity(Connection conn, int vendorArticleClsfnId) throws SQLException
	{
		double quantity = 0;
		Pair parentChildPair = webSite.getPersistenceManager().getVendorArticleClsfn().getParentChildVendorArticleId(conn, vendorArticleClsfnId);
		// Returns 0 when the classification has no pair or no parent. Both entries are expected to
		// be Integers.
		if (parentChildPair!=null && parentChildPair.get(0)!=null) {
			int parentId = ((Integer)parentChildPair.get(0)).intValue();
			int childId = ((Integer)parentChildPair.get(1)).intValue();
			quantity = getQuantity(conn, parentId, childId);
		}
		return quantity;
	}

	public double getQuantity(Connection conn, int parentVendorArticleId, int vendorArticleId) throws SQLException
	{
		double quantity = 0;
		Statement stmt = conn.createStatement();

		try {
			int transId = 0;
			// Any failure reading the basket leaves transId at 0, so all adjustments are counted.
			try {
				transId = userSession.getShoppingBasket().getTransactionId();
			} catch (Exception ee) {}

			// A va row with order_type_domain_id 5056 reports quantity 999. Stock adjustments are
			// summed, leaving out those under the basket's own transaction when it has one.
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

			// If no row exists under the given parent, retry with any classification of this
			// article, limited to type 1016.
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

				// A nonzero override quantity is subtracted from the stock quantity. The summed
				// adjustment is then added: stock 20, override 5 and adjustments -3 give 12. A
				// NULL sum reads as 0.
				quantity = ((ovQty!=null) && (ovQty.doubleValue()!=0)) ? (qty.doubleValue()-ovQty.doubleValue()) : qty.doubleValue();

				BigDecimal adjQty = (new BigDecimal(rs.getFloat(4))).setScale(2,BigDecimal.ROUND_HALF_EVEN);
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
		return this.getOrderTypeDomainId(null, vendorArticleId);
	}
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

		// getOrderType returns 0 both when no row exists and when the column is NULL.
		if (orderTypeDomainId==0) orderTypeDomainId = 5050; // default order type when none is set

		return orderTypeDomainId;
	}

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
		return getHTMLArticleList(parentVendorArticleId, page, searchStr, includeIds, forceArticleSetsFirst, priceFrom,priceTo,limit, brandDomainId, optionId1, optionId2, optionId3, priceBandId, tagFiltersKey, fromWebsevice, 0);
	}

}
