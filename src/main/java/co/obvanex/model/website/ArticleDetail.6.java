package co.obvanex.model.website;

import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.Triplet;
import co.obvanex.model.website.utils.NavigationRefinementSettings;
import co.obvanex.persistence.ListClassHdr;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Builds article list rows and navigation refinement tallies. webSite and userSession must be set
 * before any method that uses them.
 */
public class ArticleDetail implements Serializable {
	protected WebSite webSite = null;
	protected UserSession userSession = null;
	
	protected String getOnlyInStockOptionsSql(String tableNo) {
		// Assumes the query already has a table aliased vacopt<tableNo> to join on.
		return getOnlyInStockOptionsSql(tableNo, "vacopt" + tableNo + ".vendor_article_id2");
	}
	
	/**
	 * tableNo becomes part of the alias vaopt<tableNo>, so each join in one query needs a distinct
	 * tableNo. Rows with order type 5054 are dropped, and the rest pass when quantity > 0 or the
	 * order type is above 5050.
	 */
	protected String getOnlyInStockOptionsSql(String tableNo, String joiningTableCol) {
		String sql = " inner join vendor_article vaopt"+tableNo+" on vaopt"+tableNo+".vendor_article_id = " + joiningTableCol + " and vaopt"+tableNo+".order_type_domain_id <> 5054 and (vaopt"+tableNo+".quantity > 0  or vaopt"+tableNo+".order_type_domain_id > 5050) ";
		return sql;
	}
	
	/**
	 * Tallies one article into three refinement tables, keyed by category short description, brand
	 * description and price band id string. The tables are updated in place, and the method
	 * returns the start time whether or not a price was given.
	 */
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
			// The memory string is built only when timings are requested.
			String memString = "" + getMemoryString() + "   " + new Date();
			webSite.writeToLog("BEFORE: nav cats: " + memString);
		}
		long startTime = System.currentTimeMillis();
		// A null featuredArticle throws NullPointerException on unboxing. Featured articles are
		// never counted under categories.
		if (featuredArticle == 0 
				&& nextCategoryShortDescription != null) {
			// The first vaId seen for a category is kept and only the count grows, e.g. "Shoes"
			// (12, 3) becomes (12, 4).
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
			// As with categories, the first brand domain id is kept. The third slot is always "".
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
		// Any price of -1 or below skips price bands. A price can fall into several bands, and
		// each one is counted. The stored description is overwritten by the latest one seen.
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

	/**
	 * Adds elapsed milliseconds per key, so repeated stamps under one key sum. While the local
	 * flag is false, timings is never touched and may be null.
	 */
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
		// This overload fills the image and thumbnail URLs with "" and the media-service flag with
		// false.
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
				pvaBarcode,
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
		// new BigDecimal(double) keeps the exact binary value, e.g. 0.1 becomes
		// 0.1000000000000000055511151231257827…, so set a scale before comparing or displaying.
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
		// The pva_ fields are put only when non-null because Hashtable rejects null values. Every
		// unguarded put in this method throws NullPointerException on a null argument, so callers
		// must pass non-null for those, including image_url, thumb_url, barcode and rrp.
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
	

	/**
	 * Builds a stock-level CASE expression for an outer query that must already alias a, va, mai
	 * and vac. With isForWhereClause it starts with "and" and compares the result with > 0;
	 * otherwise it yields the raw number for a select list. vendorArticleIdColName is spliced in
	 * as raw SQL text.
	 */
	public static String addIsProductCurrentlyVisibleRule(WebSite webSite, String vendorArticleIdColName,
			UserSession userSession, boolean isForWhereClause) {
		boolean isWebsiteShowOutOfStockItems = webSite.isShowOutOfStockItems();
		boolean isSessionShowOutOfStockItems = false;
		// A null session preference counts as false, leaving the site setting in charge.
		if (userSession.isShowOutOfStockItems() != null) {
			isSessionShowOutOfStockItems = userSession.isShowOutOfStockItems().booleanValue();
		} 
		boolean isShowOutOfStockItems = isWebsiteShowOutOfStockItems
				|| isSessionShowOutOfStockItems;
		// Certain article types, order type 5051, or showing out-of-stock items (from the site or
		// the session) all short-circuit to 999, so such rows always count as visible.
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

			// The statement is closed and the connection released in finally, so both happen even
			// when the query throws. Closing the statement also closes its ResultSet.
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
					// If numToShow is zero or negative, ++counter never equals it and every row is
					// read.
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
		// Works on a copy so the removal below leaves the session's list unchanged.
		ArrayList<Integer> vendorArticleIdList = new ArrayList<Integer>(userSession.getRecentlyViewed());
		if (vendorArticleIdList.contains(excludeVendorArticleId)) {
			// Passing an Integer selects remove(Object) rather than remove(int index). Only the
			// first occurrence goes.
			vendorArticleIdList.remove(new Integer(excludeVendorArticleId));
		}
		synchronized (vendorArticleIdList) {
			int sortOrder = userSession.getCurrentSortOrder();
			// Sort order 4 is applied only for this lookup. The caller's order is restored on
			// normal return.
			userSession.setCurrentSortOrder(4);
			Vector v =  this.populateArticleListVector(0, "", vendorArticleIdList, false);
			userSession.setCurrentSortOrder(sortOrder);
			return v;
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
			// When an article has no linked products of its own, the parent's are shown. The same
			// connection is reused and released once.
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
					// The id is read from the second column of the linked-products SQL.
					int vendorArticleId1 = rs.getInt(2);
					// The article itself is never listed as linked to itself.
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
			// Bundle members are appended after linked products, and the counter carries on from
			// the first loop. When members exist, the header becomes the bundle text instead of
			// the site's linked-products text.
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
			// Rebuilds the rows in id order. Ids with no row are dropped, and a row without
			// vendor_article_id is matched as id 0.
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
	
	
}
