package co.obvanex.model.website;

import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.TagCollection;
import co.obvanex.model.utils.Triplet;
import co.obvanex.model.utils.helpers.ArrayHelper;
import co.obvanex.model.utils.helpers.ImageHelper;
import co.obvanex.persistence.ListClassHdr;
import co.obvanex.persistence.VendorArticle;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * webSite and userSession must be set through their setters before any instance method that
 * queries. All caches live only as long as this instance.
 */
public class ArticleDetail implements Serializable {

	// ============================================================
	// Fields
	// ============================================================

	// Setup and Access Items
	protected WebSite webSite;
	protected UserSession userSession;

	// Other Information
	protected int numAdditionalImagesAcross = 3;
	
	ArrayList<ArticleDetailImage> images = null;

	Hashtable<Integer, Boolean> systemTagCache = new Hashtable<Integer, Boolean>();
	Hashtable<String, String> systemTagNameCache = new Hashtable<String, String>();
	String tagSetIdWebsitePersonalisation = null;
	/**
	 * Maps a tag header name to its tag set id and override id pair.
	 */
	Hashtable<String, Pair> tagSetCache = new Hashtable<String, Pair>();
	
	protected int maxImageHeightRequiredForDiv = 0;
	
	protected int currentCategoryVendorArticleId = 0;
	/**
	 * Holds (vendorArticleId, categoryVendorArticleId) for the most recent lookup.
	 */
	protected Pair lastBestCategoryLookupCache = null;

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
			// The price filter is used only when priceFrom is non-empty and priceTo parses above
			// zero. Otherwise the list is limited to the menu's articles and to lines outside
			// excludeTransactionId.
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
			// Column 1 is vendor_article_id. Articles with the most non-null transaction line
			// quantities come first, with ties broken by description.
			sql += " GROUP BY 1 " + " ORDER BY c2 desc, va.short_description ";

			Connection conn = webSite.getConnection();
			Statement stmt = conn.createStatement();
			try {
				ResultSet rs = stmt.executeQuery(sql);
				int counter = 0;
				while (rs.next()) {
					int vendorArticleId = rs.getInt(1);
					vendorArticleIdList.add(new Integer(vendorArticleId));
					// The counter is incremented before the comparison, so a numToShow of zero or
					// less still returns one row.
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
		// The minimum starts at 100000, so an empty set returns count 0, quantity 100000 and price
		// 0.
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
				// Each member price is rounded half-even to 2 places before it is summed as a
				// float, for example 1.005 becomes 1.00 and 1.015 becomes 1.02.
				price += ((BigDecimal) discounts.get(2)).setScale(2,
						BigDecimal.ROUND_HALF_EVEN).floatValue();
			}
		} finally {
			stmt.close();
			webSite.releaseConnection(conn);
		}

		// The minimum quantity is truncated to an int, so 2.9 becomes 2.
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
		// Zero or negative quantities keep the default text. Otherwise the value is rounded to a
		// whole number with locale grouping, for example 1234.6 becomes "1,235".
		if (quantityToUse > 0) {
			if (narrate) {
				quantityString = nf.format(quantityToUse) + " in stock";
			} else {
				quantityString = nf.format(quantityToUse);
			}
		}
		return quantityString;
	}

	/**
	 * The value is always shown with exactly two decimals and at least one integer digit, so ("$",
	 * 0.5) gives "$0.50". A null symbol gives "0.50".
	 */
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
		byte[] image = (byte[]) null;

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
		// A null domain_value comes back as 0, so the domain_value key is always present in each
		// row.
		String sql = "select domain_id, domain_description, "
				+ "case when domain_value is null then 0 else domain_value end from domain_data ";
		String whereClause = " where domain_type_domain_id = " + domainTypeId;
		if (exclusionList != null && exclusionList.length > 0) {
			String exclList = ArrayHelper.convertArrayToVector(exclusionList)
					.toString();
			// Vector.toString gives "[3, 7]", and stripping the brackets leaves "3, 7" for the NOT
			// IN list.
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
				// An empty list still gets one placeholder, bound to an empty string, so the SQL
				// never contains "in ()". Such a call matches only descriptions equal to that
				// value.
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
		// This matches on domain_id despite the parameter name. The method returns 0 when no row
		// exists or the value is NULL.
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
		// When no row matches, the result is an empty table, never null.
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
				// Hashtable rejects null values, so a null domain_value leaves the key absent
				// rather than mapping it to null.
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
					// A missing created_on unboxes a null and throws, which falls back to 0.
					blobStorageCreatedOn = (Long) primaryImageDetail.get("created_on");
				} catch (Exception eer) {
					blobStorageCreatedOn = 0;
				}
				ArticleDetailImage image = new ArticleDetailImage(conn, this, imageId,
						imageVaId, imageShortDesc, true, true, blobStorageCreatedOn);
				// images must already exist, through clearImages, before either populate method
				// runs.
				images.add(image);
				// This keeps a running maximum over every image added since the field was last
				// set.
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
			// On a query failure the loop sees an empty list, so the method returns 0.
			additionalImages = new Vector();
		}
		
		for (int i = 0; i < additionalImages.size(); i++) {
			Hashtable imageDetail = (Hashtable) additionalImages.get(i);
			int imageId = (Integer) imageDetail.get("blob_storage_id");
			if (imageId > 0) {
				int imageVaId = (Integer) imageDetail.get("vendor_article_id");
				String imageShortDesc = (String) imageDetail.get("short_description");
				// Unlike the primary image, a missing created_on is not caught here.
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
		// Exactly the images whose id matches are flagged. If none match, every flag is cleared.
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
			// This cache is keyed by vendor article id only, so after the first call for an
			// article, any tagListClassId gets that first cached answer. A failed lookup returns
			// false and caches nothing.
			if (systemTagCache.containsKey(new Integer(vendorArticleId))) {
				return ((Boolean)systemTagCache.get(new Integer(vendorArticleId))).booleanValue();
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
		// The pair is cached per header name only when the lookup succeeds. After a failure the
		// default (0, 0) pair is used for this call and the lookup is retried next time.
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
				// A connection passed in by the caller is never released here; only one obtained
				// by this method is.
				if (ownConnection && conn != null) webSite.releaseConnection(conn);
			}
		}
		
		String tagName = "";
		// The name cache key joins the article id and the pair's text, for example "42," followed
		// by the pair's toString.
		if (systemTagNameCache != null && systemTagNameCache.containsKey(vendorArticleId + "," + systemTagSetIdAndOverrideId.toString())) {
			tagName = systemTagNameCache.get(vendorArticleId + "," + systemTagSetIdAndOverrideId.toString());
		} else {
			try {
				if (ownConnection) conn = webSite.getConnection();
				
				tagName = TagCollection.getSystemTagNameOrTagOverride(conn, systemTagSetIdAndOverrideId, vendorArticleId);
				// A null name is not cached (Hashtable rejects null), so it is looked up again on
				// the next call.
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
		// The tag set id is fetched once per instance. If that fetch fails it stays null and is
		// tried again on the next call.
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
		// Either element may be null if the queries fail.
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
		// This is a single-entry cache. Asking again for the same article returns the stored
		// category even if the current category has since changed through the setter.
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
		try {
			conn = webSite.getConnection();
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(checkCatSql);
			if (rs.next()) {
				currentCatVendorArticleId = rs.getInt(1);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			webSite.releaseConnection(conn);
		}
		
		// otherwise fall back to the best matching category
		if (currentCatVendorArticleId == 0) {
			String bestCatMatchSql = baseSql + " order by override_price desc limit 1";
			try {
				conn = webSite.getConnection();
				Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery(bestCatMatchSql);
				if (rs.next()) {
					currentCatVendorArticleId = rs.getInt(1);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				webSite.releaseConnection(conn);
			}
		}
		
		// This is a side effect: the found category becomes the current one and is preferred by
		// the next lookup. When nothing matches, the current category is reset to 0.
		setCurrentCategoryVendorArticleId(currentCatVendorArticleId);
		lastBestCategoryLookupCache = new Pair(new Integer(vendorArticleId), new Integer(currentCatVendorArticleId));
		return currentCatVendorArticleId;
	}
	
	public static String getMemoryString() {
		Runtime runtime = Runtime.getRuntime();
		// Values are truncated to whole megabytes. Used memory is total minus free, for example
		// 512 - 300 gives "(212mb/512mb)".
		int freeMemory = (int)(runtime.freeMemory()/1024/1024);
		int totalMemory = (int)(runtime.totalMemory()/1024/1024);
		int usedMemory = totalMemory - freeMemory;
		String mem = "("+usedMemory+"mb/"+totalMemory+"mb)";
		return mem;
	}
}
