package co.obvanex.model.website;

import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.Triplet;
import co.obvanex.model.utils.helpers.ImageHelper;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.persistence.Article;
import co.obvanex.persistence.ListClassHdr;
import co.obvanex.persistence.ListClassClsfn;

import java.io.File;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.swing.ImageIcon;

/**
 * The site's category tree, read once by buildMenu from vendor_article_clsfn below the site's root
 * (vendor_article_id1 is the parent, vendor_article_id2 the child), with the lookups the pages
 * need on it: parents, children, descriptions, page names (name.irc for a category, name.ir for an
 * article), options and article sets. It also keeps the site-wide caches: discounted prices, quick
 * shop tags, meta keywords, top sellers and image heights.
 */
public class ArticleMenu implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final int TYPE_ARTICLE = Article.ARTICLE_TYPE_STANDARD_ARTICLE;
	private static final int TYPE_CATEGORY = Article.ARTICLE_TYPE_CLASSIFICATION;
	private static final int TYPE_CATEGORY_ARCHIVE = Article.ARTICLE_TYPE_CLASSIFICATION_ARCHIVE;
	private static final int TYPE_ARTICLE_SET = Article.ARTICLE_TYPE_CLASSIFICATION_ARTICLE_SET;
	private static final int TYPE_OPTION = Article.ARTICLE_TYPE_OPTIONS;

	WebSite website;
	String webSitePath;
	int menuWidth;

	// the tree below the root
	Hashtable<Integer, ArrayList<Integer>> children = new Hashtable<Integer, ArrayList<Integer>>();
	Hashtable<Integer, ArrayList<Integer>> parents = new Hashtable<Integer, ArrayList<Integer>>();
	Hashtable<Integer, Integer> articleTypes = new Hashtable<Integer, Integer>();
	Hashtable<Integer, String> descriptions = new Hashtable<Integer, String>();
	Hashtable<Integer, String> childDescription = new Hashtable<Integer, String>();
	Hashtable<Integer, Integer> childParentGroups = new Hashtable<Integer, Integer>();
	Hashtable<String, Integer> pageIds = new Hashtable<String, Integer>();
	ArrayList<Integer> topLevelMenuIds = new ArrayList<Integer>();
	ArrayList<Integer> siteIndexIds = new ArrayList<Integer>();
	ArrayList<Integer> vendorArticleList = new ArrayList<Integer>();
	ArrayList<Pair> topLevelTags = new ArrayList<Pair>();

	// caches
	Hashtable<Integer, Pair> priceListCache = new Hashtable<Integer, Pair>();
	Hashtable<Integer, String> metaCache = new Hashtable<Integer, String>();
	Hashtable<Integer, ArrayList> quickShopTagCache = new Hashtable<Integer, ArrayList>();
	StringBuilder homePageQuickShopHtmlCache = null;
	ArrayList<String[]> topSellers = null;
	boolean topSellersInitialising = false;
	/** The tallest image of each article seen so far, by vendor article id. */
	public Hashtable<Integer, Integer> maxHeightCache = new Hashtable<Integer, Integer>();
	// basket of a session of its own, used to work out discounted prices for the cache
	transient ShoppingBasket priceBasket = null;

	public ArticleMenu(WebSite website, String webSitePath, int menuWidth) {
		this.website = website;
		this.webSitePath = webSitePath;
		this.menuWidth = menuWidth;
	}

	/**
	 * Reads the tree below the site's root and the website refinement tag headers, and empties
	 * the caches built on the old tree.
	 */
	public void buildMenu() throws SQLException {
		Hashtable<Integer, ArrayList<int[]>> links = new Hashtable<Integer, ArrayList<int[]>>();
		Hashtable<Integer, String> allDescriptions = new Hashtable<Integer, String>();
		ArrayList<Pair> tags = new ArrayList<Pair>();
		Connection conn = website.getConnection();
		Statement stmt = conn.createStatement();
		PreparedStatement tagStmt = null;
		try {
			ResultSet rs = stmt.executeQuery("select vac.vendor_article_id1, vac.vendor_article_id2, a.article_type_domain_id, va.short_description"
					+ " from vendor_article_clsfn vac"
					+ " inner join vendor_article va on va.vendor_article_id = vac.vendor_article_id2"
					+ " inner join article a on a.article_id = va.article_id"
					+ " order by vac.vendor_article_id1, va.short_description, vac.vendor_article_id2");
			while (rs.next()) {
				int parentId = rs.getInt(1);
				if (!links.containsKey(parentId)) links.put(parentId, new ArrayList<int[]>());
				links.get(parentId).add(new int[] {rs.getInt(2), rs.getInt(3)});
				if (rs.getString(4) != null) allDescriptions.put(rs.getInt(2), rs.getString(4));
			}
			tagStmt = conn.prepareStatement("select list_class_hdr_id, description from list_class_hdr where list_class_hdr_type_domain_id = ?"
					+ " and list_class_hdr_clsfn_domain_id = ? and list_class_hdr_sub_type_dom_id = ? order by description");
			tagStmt.setInt(1, ListClassClsfn.LIST_TYPE_TAG_SET_DOMAIN_ID);
			tagStmt.setInt(2, ListClassClsfn.LIST_CLSFN_ARTICLE_DOMAIN_ID);
			tagStmt.setInt(3, ListClassHdr.LIST_SUB_TYPE_WEBSITE_DOMAIN_ID);
			rs = tagStmt.executeQuery();
			while (rs.next()) {
				tags.add(new Pair(rs.getInt(1), rs.getString(2)));
			}
		} finally {
			stmt.close();
			if (tagStmt != null) tagStmt.close();
			website.releaseConnection(conn);
		}

		Hashtable<Integer, ArrayList<Integer>> newChildren = new Hashtable<Integer, ArrayList<Integer>>();
		Hashtable<Integer, ArrayList<Integer>> newParents = new Hashtable<Integer, ArrayList<Integer>>();
		Hashtable<Integer, Integer> newTypes = new Hashtable<Integer, Integer>();
		Hashtable<Integer, String> newChildDescription = new Hashtable<Integer, String>();
		Hashtable<Integer, Integer> newChildParentGroups = new Hashtable<Integer, Integer>();
		Hashtable<String, Integer> newPageIds = new Hashtable<String, Integer>();
		ArrayList<Integer> newTopLevel = new ArrayList<Integer>();
		ArrayList<Integer> newSiteIndex = new ArrayList<Integer>();
		ArrayList<Integer> newArticles = new ArrayList<Integer>();

		int rootId = website.getRootId();
		newSiteIndex.add(rootId);
		HashSet<Integer> expanded = new HashSet<Integer>();
		LinkedList<Integer> queue = new LinkedList<Integer>();
		queue.add(rootId);
		expanded.add(rootId);
		while (!queue.isEmpty()) {
			int parentId = queue.removeFirst();
			ArrayList<int[]> childLinks = links.get(parentId);
			if (childLinks == null) continue;
			ArrayList<Integer> childIds = new ArrayList<Integer>();
			newChildren.put(parentId, childIds);
			for (int[] link : childLinks) {
				int childId = link[0];
				int type = link[1];
				childIds.add(childId);
				if (!newParents.containsKey(childId)) newParents.put(childId, new ArrayList<Integer>());
				newParents.get(childId).add(parentId);
				if (!expanded.add(childId)) continue;
				queue.add(childId);
				newTypes.put(childId, type);
				String desc = allDescriptions.get(childId);
				String name = desc == null ? "" : pageName(desc);
				if (type == TYPE_CATEGORY || type == TYPE_CATEGORY_ARCHIVE || type == TYPE_ARTICLE_SET) {
					if (desc != null) newChildDescription.put(childId, desc);
					newChildParentGroups.put(childId, parentId);
					if (!name.equals("") && !newPageIds.containsKey("cName=" + name)) newPageIds.put("cName=" + name, childId);
				}
				if (type == TYPE_CATEGORY) {
					newSiteIndex.add(childId);
					if (parentId == rootId) newTopLevel.add(childId);
				}
				if (type == TYPE_ARTICLE || type == TYPE_ARTICLE_SET || type == TYPE_OPTION) newArticles.add(childId);
				if (type == TYPE_ARTICLE && !name.equals("") && !newPageIds.containsKey("pName=" + name)) newPageIds.put("pName=" + name, childId);
			}
		}

		children = newChildren;
		parents = newParents;
		articleTypes = newTypes;
		descriptions = allDescriptions;
		childDescription = newChildDescription;
		childParentGroups = newChildParentGroups;
		pageIds = newPageIds;
		topLevelMenuIds = newTopLevel;
		siteIndexIds = newSiteIndex;
		vendorArticleList = newArticles;
		topLevelTags = tags;
		clearMetaCache();
		quickShopTagCache = new Hashtable<Integer, ArrayList>();
		homePageQuickShopHtmlCache = null;
		topSellers = null;
		website.writeToLog("Menu built: " + childDescription.size() + " categories, " + vendorArticleList.size() + " articles");
	}

	// ==============================================================================
	// Tree lookups

	public int getParentId(int vendorArticleId) {
		ArrayList<Integer> parentIds = parents.get(vendorArticleId);
		return (parentIds == null || parentIds.size() == 0) ? 0 : parentIds.get(0);
	}

	/**
	 * Every category below the given one, at any depth.
	 */
	public ArrayList<Integer> getAllChildren(int vendorArticleId) {
		ArrayList<Integer> result = new ArrayList<Integer>();
		LinkedList<Integer> queue = new LinkedList<Integer>();
		queue.add(vendorArticleId);
		while (!queue.isEmpty()) {
			ArrayList<Integer> childIds = children.get(queue.removeFirst());
			if (childIds == null) continue;
			for (Integer childId : childIds) {
				if (isType(childId, TYPE_CATEGORY) && !result.contains(childId)) {
					result.add(childId);
					queue.add(childId);
				}
			}
		}
		return result;
	}

	public ArrayList<Integer> getTopLevelMenuIds() {
		return topLevelMenuIds;
	}

	/**
	 * The root and every category of the site.
	 */
	public ArrayList<Integer> getSiteIndexIds() {
		return siteIndexIds;
	}

	/**
	 * The descriptions of the site's categories and article sets, by vendor article id.
	 */
	public Hashtable<Integer, String> getChildDescription() {
		return childDescription;
	}

	/**
	 * The parent of each category and article set.
	 */
	public Hashtable<Integer, Integer> getChildParentGroups() {
		return childParentGroups;
	}

	/**
	 * The articles, article sets and options of the site.
	 */
	public ArrayList<Integer> getVendorArticleList() {
		return vendorArticleList;
	}

	private boolean isType(Integer vendorArticleId, int type) {
		Integer articleType = articleTypes.get(vendorArticleId);
		return articleType != null && articleType.intValue() == type;
	}

	// ==============================================================================
	// Page names

	private static String pageName(String description) {
		if (description.length() > 5 && description.substring(0, 5).indexOf(".") > -1) {
			description = description.substring(description.indexOf(".") + 1).trim();
		}
		return StringHelper.removeNonChars(description, true, false);
	}

	/**
	 * The page name of an article (name.ir) or a category (name.irc), made from its description:
	 * lower case, words joined by "-", sort numbering dropped. For example "12. Red Shoes" gives
	 * "red-shoes.ir". Without a usable description it is detail.jsp or index.jsp.
	 */
	public static String getPageName(WebSite website, String description, boolean isArticle) {
		String name = description == null ? "" : pageName(description);
		if (name.equals("")) return isArticle ? "detail.jsp" : "index.jsp";
		return name + (isArticle ? ".ir" : ".irc");
	}

	/**
	 * The vendor article id for "cName=<category page>" or "pName=<article page>", or 0.
	 */
	public int getPageId(String pageKey) {
		Integer id = pageIds.get(pageKey);
		return id == null ? 0 : id;
	}

	/**
	 * The page of a category (name.irc) or of an article (name.ir?pid=&id=); an option leads to
	 * its article. Null when the id is not in the menu.
	 */
	public String getPageForVendorArticle(int vendorArticleId) {
		Integer type = articleTypes.get(vendorArticleId);
		String desc = descriptions.get(vendorArticleId);
		if (type == null || desc == null) return null;
		if (type == TYPE_OPTION) {
			int articleId = getOptionSet(vendorArticleId);
			return articleId > 0 ? getPageForVendorArticle(articleId) : null;
		}
		if (type == TYPE_CATEGORY || type == TYPE_CATEGORY_ARCHIVE || type == TYPE_ARTICLE_SET) {
			return getPageName(website, desc, false);
		}
		return getPageName(website, desc, true) + "?pid=" + getParentId(vendorArticleId) + "&id=" + vendorArticleId;
	}

	public String getURLforCatId(int vendorArticleId) {
		String page = getPageForVendorArticle(vendorArticleId);
		if (page == null) page = "index.jsp";
		return page + (page.indexOf("?") > -1 ? "&" : "?") + "id=" + vendorArticleId;
	}

	/**
	 * The categories below the one being shown (the top level ones on other pages) as pairs of
	 * description and link, for the phone menu.
	 */
	public ArrayList<Pair> getMobileMenuPairs(UserSession userSession) {
		int id = userSession.getWebController().getId();
		ArrayList<Integer> childIds = children.get(id);
		ArrayList<Pair> menu = new ArrayList<Pair>();
		if (childIds != null) {
			for (Integer childId : childIds) {
				if (isType(childId, TYPE_CATEGORY)) menu.add(new Pair(ArticleDetail.processProductShortDescription(website, childDescription.get(childId)), getURLforCatId(childId)));
			}
		}
		if (menu.size() == 0) {
			for (Integer childId : topLevelMenuIds) {
				menu.add(new Pair(ArticleDetail.processProductShortDescription(website, childDescription.get(childId)), getURLforCatId(childId)));
			}
		}
		return menu;
	}

	/**
	 * The categories of an article or category from the top level down, e.g. "Clothing > Shirts".
	 * Null when the id is not in the menu.
	 */
	public String getFullDescription(int vendorArticleId) {
		if (!articleTypes.containsKey(vendorArticleId)) return null;
		String fullDescription = "";
		int id = isType(vendorArticleId, TYPE_CATEGORY) ? vendorArticleId : getParentId(vendorArticleId);
		int loop = 0;
		while (id > 0 && id != website.getRootId() && loop++ < 20) {
			String desc = childDescription.get(id);
			if (desc != null) fullDescription = ArticleDetail.processProductShortDescription(website, desc) + (fullDescription.equals("") ? "" : " > " + fullDescription);
			id = getParentId(id);
		}
		return fullDescription;
	}

	public String getMetaKeyword(int vendorArticleId, HttpServletRequest request) {
		return getMetaKeyword(null, vendorArticleId, request);
	}

	/**
	 * The keywords of a page: for a category its name and its sub-categories, for an article the
	 * categories above it. Kept until clearMetaCache.
	 */
	public String getMetaKeyword(Connection conn, int vendorArticleId, HttpServletRequest request) {
		String keywords = metaCache.get(vendorArticleId);
		if (keywords != null) return keywords;
		ArrayList<Integer> ids = new ArrayList<Integer>();
		if (isType(vendorArticleId, TYPE_CATEGORY) || vendorArticleId == website.getRootId()) {
			ids.add(vendorArticleId);
			ArrayList<Integer> childIds = children.get(vendorArticleId);
			if (childIds != null) ids.addAll(childIds);
		} else {
			int id = getParentId(vendorArticleId);
			int loop = 0;
			while (id > 0 && id != website.getRootId() && loop++ < 20) {
				ids.add(id);
				id = getParentId(id);
			}
		}
		StringBuilder sb = new StringBuilder();
		for (Integer id : ids) {
			String desc = childDescription.get(id);
			if (desc == null) continue;
			sb.append(sb.length() == 0 ? "" : ",").append(ArticleDetail.processProductShortDescription(website, desc));
		}
		keywords = sb.toString();
		metaCache.put(vendorArticleId, keywords);
		return keywords;
	}

	public void clearMetaCache() {
		metaCache = new Hashtable<Integer, String>();
	}

	// ==============================================================================
	// Options and article sets

	public boolean isOption(int vendorArticleId) {
		return isType(vendorArticleId, TYPE_OPTION);
	}

	/**
	 * The options of an article that can be bought: the options below it with no options below
	 * them in turn.
	 */
	public ArrayList<Integer> getOptions(int vendorArticleId) {
		ArrayList<Integer> options = new ArrayList<Integer>();
		LinkedList<Integer> queue = new LinkedList<Integer>();
		queue.add(vendorArticleId);
		int loop = 0;
		while (!queue.isEmpty() && loop++ < 10000) {
			ArrayList<Integer> childIds = children.get(queue.removeFirst());
			if (childIds == null) continue;
			for (Integer childId : childIds) {
				if (!isType(childId, TYPE_OPTION)) continue;
				boolean hasSubOptions = false;
				ArrayList<Integer> subIds = children.get(childId);
				if (subIds != null) {
					for (Integer subId : subIds) {
						if (isType(subId, TYPE_OPTION)) hasSubOptions = true;
					}
				}
				if (hasSubOptions) queue.add(childId);
				else if (!options.contains(childId)) options.add(childId);
			}
		}
		return options;
	}

	/**
	 * The article an option belongs to, found by climbing past the option levels; 0 if none.
	 */
	public int getOptionSet(int optionId) {
		int id = optionId;
		int loop = 0;
		while (id > 0 && isType(id, TYPE_OPTION) && loop++ < 20) {
			id = getParentId(id);
		}
		return id == optionId ? 0 : id;
	}

	/**
	 * As getOptionSet, but climbing through the database, for options outside the menu.
	 */
	public int findOptionSet(Connection conn, int optionId) throws SQLException {
		PreparedStatement stmt = conn.prepareStatement("select vac.vendor_article_id1, a.article_type_domain_id from vendor_article_clsfn vac"
				+ " inner join vendor_article va on va.vendor_article_id = vac.vendor_article_id1"
				+ " inner join article a on a.article_id = va.article_id where vac.vendor_article_id2 = ?");
		try {
			int id = optionId;
			for (int loop = 0; loop < 20; loop++) {
				stmt.setInt(1, id);
				ResultSet rs = stmt.executeQuery();
				if (!rs.next()) return 0;
				id = rs.getInt(1);
				if (rs.getInt(2) != TYPE_OPTION) return id;
			}
		} finally {
			stmt.close();
		}
		return 0;
	}

	/**
	 * The members of an article set; empty for anything else.
	 */
	public ArrayList<Integer> getArticleSetMembers(int setVendorArticleId) {
		ArrayList<Integer> members = new ArrayList<Integer>();
		if (isType(setVendorArticleId, TYPE_ARTICLE_SET) && children.get(setVendorArticleId) != null) {
			members.addAll(children.get(setVendorArticleId));
		}
		return members;
	}

	/**
	 * The article sets an article is a member of.
	 */
	public ArrayList<Integer> getArticleSets(int vendorArticleId) {
		ArrayList<Integer> sets = new ArrayList<Integer>();
		ArrayList<Integer> parentIds = parents.get(vendorArticleId);
		if (parentIds != null) {
			for (Integer parentId : parentIds) {
				if (isType(parentId, TYPE_ARTICLE_SET) && !sets.contains(parentId)) sets.add(parentId);
			}
		}
		return sets;
	}

	// ==============================================================================
	// Tags

	/**
	 * The website refinement tag headers as pairs of header id and description.
	 */
	public ArrayList<Pair> getTopLevelTags() {
		return topLevelTags;
	}

	/**
	 * All tags of a header with their product counts, as for the home page quick shop.
	 */
	public ArrayList<Triplet> getTags(int tagHdrId) {
		return ArticleDetail2.getTags(website, tagHdrId, null, true);
	}

	/**
	 * The tags of a header counted against the shopper's current listing.
	 */
	public ArrayList<Triplet> getTags(int tagHdrId, UserSession userSession) {
		return ArticleDetail2.getTags(website, tagHdrId, userSession, false);
	}

	public ArrayList<Triplet> getTags(int tagHdrId, UserSession userSession, boolean forceShowAll, boolean sortByDesc) {
		return ArticleDetail2.getTags(website, tagHdrId, userSession, forceShowAll, sortByDesc);
	}

	public ArrayList getQuickShopTagCache(Integer tagHdrId) {
		return quickShopTagCache.get(tagHdrId);
	}

	public void addQuickShopTagCache(Integer tagHdrId, ArrayList tags) {
		if (tags != null) quickShopTagCache.put(tagHdrId, tags);
	}

	public StringBuilder getHomePageQuickShopHtmlCache() {
		return homePageQuickShopHtmlCache;
	}

	public void setHomePageQuickShopHtmlCache(StringBuilder homePageQuickShopHtmlCache) {
		this.homePageQuickShopHtmlCache = homePageQuickShopHtmlCache;
	}

	/**
	 * Turns what a shopper typed into a full text boolean mode search: each word matches as a
	 * prefix ("red" becomes "red*"); a word starting with "!" is taken as it is, with "~" for
	 * spaces. Quotes and backslashes are dropped.
	 */
	public String processSearchString(String searchString) {
		if (searchString == null) return "";
		searchString = searchString.replace("'", " ").replace("\"", " ").replace("\\", " ");
		StringBuilder result = new StringBuilder();
		String[] words = StringHelper.split(searchString, " ");
		for (int i = 0; i < words.length; i++) {
			String word = words[i];
			if (word == null || word.trim().equals("")) continue;
			if (result.length() > 0) result.append(" ");
			if (word.startsWith("!")) result.append(StringHelper.replace(word.substring(1), "~", " "));
			else result.append(word).append("*");
		}
		return result.toString();
	}

	// ==============================================================================
	// Discounted prices

	public Hashtable<Integer, Pair> getPriceListCache() {
		return priceListCache;
	}

	public void clearPriceListCache() {
		priceListCache = new Hashtable<Integer, Pair>();
	}

	/**
	 * Works out the price of one unit after the discount schemes that apply on their own, with
	 * the schemes' descriptions, and caches both. Null when it cannot be worked out.
	 */
	public Pair addDiscountPriceAndDescToCache(Connection conn, int vendorArticleId, ShoppingBasket shoppingBasket) {
		try {
			Triplet discounts;
			synchronized (shoppingBasket) {
				discounts = shoppingBasket.getDiscountSchemesForVendorArticle(conn, vendorArticleId);
			}
			StringBuilder desc = new StringBuilder();
			for (Object schemeDesc : (ArrayList) discounts.get(1)) {
				if (schemeDesc != null) desc.append(desc.length() == 0 ? "" : ", ").append(schemeDesc);
			}
			Pair pair = new Pair(((java.math.BigDecimal) discounts.get(2)).floatValue(), desc.toString());
			priceListCache.put(vendorArticleId, pair);
			return pair;
		} catch (Exception e) {
			website.writeToLog(e);
			return null;
		}
	}

	/**
	 * The discounted price of one unit in the base currency; 0 when it cannot be worked out.
	 */
	public float getDiscountPrice(Connection conn, int vendorArticleId) throws Exception {
		Pair pair = priceListCache.get(vendorArticleId);
		if (pair == null) pair = addDiscountPriceAndDescToCache(conn, vendorArticleId, getPriceBasket());
		return pair == null ? 0f : ((Number) pair.get(0)).floatValue();
	}

	/**
	 * The descriptions of the schemes in the cached discounted price; empty when none apply.
	 */
	public String getDiscountDescription(int vendorArticleId) {
		Pair pair = priceListCache.get(vendorArticleId);
		return pair == null ? "" : "" + pair.get(1);
	}

	/**
	 * As getDiscountDescription(int), working the discount out on conn when it is not cached.
	 */
	public String getDiscountDescription(int vendorArticleId, Connection conn) throws Exception {
		if (!priceListCache.containsKey(vendorArticleId)) getDiscountPrice(conn, vendorArticleId);
		return getDiscountDescription(vendorArticleId);
	}

	private synchronized ShoppingBasket getPriceBasket() {
		if (priceBasket == null) {
			UserSession session = new UserSession();
			session.initialise(website);
			priceBasket = session.getShoppingBasket();
		}
		return priceBasket;
	}

	// ==============================================================================
	// Images

	/**
	 * The file, under the site, that holds an image at one size: in the site's cache folder
	 * (cache/ by default), named after the description, blob, size and blob date.
	 */
	public String getCachedImageName(String shortDescription, int blobStorageId, int size, long blobStorageCreatedOn) {
		String folder = website.getWebSiteCacheFolder();
		if (folder == null || folder.equals("")) folder = "cache/";
		if (!folder.endsWith("/")) folder += "/";
		String name = shortDescription == null ? "" : pageName(shortDescription);
		if (name.equals("")) name = "img";
		return folder + name + "_" + blobStorageId + "_" + size + (blobStorageCreatedOn > 0 ? "_" + blobStorageCreatedOn : "") + ".jpg";
	}

	/**
	 * The cached picture of a category at the given size, made from its blob when missing. Empty
	 * when the category has no picture.
	 */
	public String getGroupImageName(int vendorArticleId, int size) throws Exception {
		int blobStorageId = 0;
		String desc = null;
		Connection conn = website.getConnection();
		try {
			PreparedStatement stmt = conn.prepareStatement("select a.picture_blob_storage_id, va.short_description from vendor_article va"
					+ " inner join article a on a.article_id = va.article_id where va.vendor_article_id = ?");
			try {
				stmt.setInt(1, vendorArticleId);
				ResultSet rs = stmt.executeQuery();
				if (rs.next()) {
					blobStorageId = rs.getInt(1);
					desc = rs.getString(2);
				}
			} finally {
				stmt.close();
			}
			if (blobStorageId <= 0) return "";
			String name = getCachedImageName(desc, blobStorageId, size, 0L);
			File file = (name.startsWith("/") || name.startsWith("\\")) ? new File(name) : new File(website.getWebSitePath(), name);
			if (!file.exists()) {
				byte[] image = ImageHelper.getImage(conn, blobStorageId, false);
				if (image == null) return "";
				file.getParentFile().mkdirs();
				ImageIO.write(ImageHelper.resize(new ImageIcon(image).getImage(), size, null, website.getImageResizeScaleType()), "jpg", file);
			}
			return name;
		} finally {
			website.releaseConnection(conn);
		}
	}

	// ==============================================================================
	// Top sellers

	public boolean isTopSellersInitialising() {
		return topSellersInitialising;
	}

	public ArrayList<String[]> getTopSellers(int numToShow, int imageSize) {
		return getTopSellers(numToShow, imageSize, false, 31);
	}

	/**
	 * The articles most bought on the site in the last numberOfDays days, each as image URL, page
	 * and description. Worked out once, or again when reset is true.
	 */
	public synchronized ArrayList<String[]> getTopSellers(int numToShow, int imageSize, boolean reset, int numberOfDays) {
		if (topSellers != null && !reset) return topSellers;
		topSellersInitialising = true;
		ArrayList<String[]> items = new ArrayList<String[]>();
		Connection conn = null;
		try {
			conn = website.getConnection();
			PreparedStatement stmt = conn.prepareStatement("select tl.vendor_article_id, sum(tl.quantity) from transaction_line tl"
					+ " inner join transaction_hdr th on th.transaction_id = tl.transaction_id"
					+ " where th.transaction_type_domain_id = ? and th.payment_trans_id > 0 and th.transaction_date > ?"
					+ " group by tl.vendor_article_id order by 2 desc");
			PreparedStatement pictureStmt = conn.prepareStatement("select a.picture_blob_storage_id from vendor_article va"
					+ " inner join article a on a.article_id = va.article_id where va.vendor_article_id = ?");
			try {
				stmt.setInt(1, co.obvanex.persistence.Transaction.TYPE_STANDARD_WEB);
				stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis() - numberOfDays * 24L * 60L * 60L * 1000L));
				ResultSet rs = stmt.executeQuery();
				ArrayList<Integer> added = new ArrayList<Integer>();
				while (rs.next() && items.size() < numToShow) {
					int id = rs.getInt(1);
					if (isOption(id)) id = getOptionSet(id);
					if (!isType(id, TYPE_ARTICLE) || added.contains(id)) continue;
					added.add(id);
					String desc = descriptions.get(id);
					pictureStmt.setInt(1, id);
					ResultSet pictures = pictureStmt.executeQuery();
					int blobStorageId = pictures.next() ? pictures.getInt(1) : 0;
					String image = blobStorageId > 0
							? "remoteRenderer.jsp?id=" + blobStorageId + "&maxdim=" + imageSize + "&vaid=" + id + "&desc=" + (desc == null ? "" : pageName(desc))
							: website.getImagePath("ImageDefaultArticleThumb.jpg");
					items.add(new String[] {image, getPageForVendorArticle(id), desc});
				}
			} finally {
				stmt.close();
				pictureStmt.close();
			}
			topSellers = items;
		} catch (SQLException e) {
			website.writeToLog(e);
		} finally {
			if (conn != null) website.releaseConnection(conn);
			topSellersInitialising = false;
		}
		return topSellers;
	}
}
