package co.obvanex.model.website;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.Triplet;
import co.obvanex.model.utils.helpers.LoggingInterface;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.model.website.controller.MetaController;
import co.obvanex.model.website.tracking.Feefo;
import co.obvanex.model.website.utils.Logger;
import co.obvanex.persistence.MetaTag;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import javax.servlet.http.HttpServletRequest;

/**
 * Holds per-site display, delivery, caching and tracking settings, and also keeps the once-only
 * state used by request handling and background caching.
 */
public class WebSite implements Serializable, LoggingInterface
{
	public boolean useIntelligentCaching = true;
	private boolean initialising = false;
	private boolean productPageImageFixedHeight = false;
	private boolean productPageImageFixedWidth = true;
    private int defaultIndexLayoutMode = 0;
	private int homePageId = 0;
	private boolean incrementalDelivery = false;
	private boolean includeMasterProductsWithImagesOnly = false;
	private boolean showRecursedArticlesInIndex = false;
	int reloadRequestCount = 0;

	public boolean isUseIntelligentCaching() {
		return useIntelligentCaching;
	}

	public void setUseIntelligentCaching(boolean useIntelligentCaching) {
		this.useIntelligentCaching = useIntelligentCaching;
	}

	private String analyticsCode = "";

	public void setAnalyticsCode(String analyticsCode) {
		this.analyticsCode = analyticsCode;
	}


	private boolean showProductOnSitemap = true;

	public boolean isShowProductOnSitemap() {
		return showProductOnSitemap;
	}

	public void setShowProductOnSitemap(boolean showProductOnSitemap) {
		this.showProductOnSitemap = showProductOnSitemap;
	}

	public int getReloadRequestCount() {
		return reloadRequestCount;
	}

	public void setReloadRequestCount(int reloadRequestCount) {
		this.reloadRequestCount = reloadRequestCount;
	}

	/**
	 * Shared by every WebSite instance in the JVM, not counted per site.
	 */
	static int failedInitialisations = 0;

	public static int getFailedInitialisations() {
		return failedInitialisations;
	}

	public static void setFailedInitialisations(int failedInitialisations) {
		WebSite.failedInitialisations = failedInitialisations;
	}

	MetaController metaController = null;

	public MetaController getMetaController() {
		return metaController;
	}

	public void setMetaController(MetaController metaController) {
		this.metaController = metaController;
	}

	public Hashtable<String, String> getMeta(HttpServletRequest request) {
		Hashtable<String, String> meta = new Hashtable<String, String>();
		isMetaTagTable();
		return meta;
	}

	/**
	 * The article menu's meta cache is cleared first. Global policies are then reloaded only when
	 * a meta controller is set. Connection and reload failures are logged through this site's log;
	 * a failure reaching the menu goes to log.txt instead.
	 */
	public void clearMetaCache() {
		try {
			getArticleMenu().clearMetaCache();
			if (getMetaController() != null) {
				Connection conn = null;
				try {
					conn = getConnection();
					getMetaController().setGlobalPolicies(MetaTag.getGlobalPolicies(conn, getRootId()));
				} catch (Exception ex) {
					writeToLog(ex);
				} finally {
					releaseConnection(conn);
				}
			}
		} catch (Exception ex) {
			Logger.writeToLog("log.txt", ex);
		}
	}

	public int getDefaultIndexLayoutMode() {
		return defaultIndexLayoutMode;
	}

	public void setDefaultIndexLayoutMode(int defaultIndexLayoutMode) {
		this.defaultIndexLayoutMode = defaultIndexLayoutMode;
	}


	private boolean useShortNamesOnProductTabs = false;

	public boolean isUseShortNamesOnProductTabs() {
		return useShortNamesOnProductTabs;
	}

	public void setUseShortNamesOnProductTabs(boolean useShortNamesOnProductTabs) {
		this.useShortNamesOnProductTabs = useShortNamesOnProductTabs;
	}


	private boolean useTableFriendlyMargins = false;

	public boolean isUseTableFriendlyMargins() {
		return useTableFriendlyMargins;
	}

	public void setUseTableFriendlyMargins(boolean useTableFriendlyMargins) {
		this.useTableFriendlyMargins = useTableFriendlyMargins;
	}

	private String homePageName = "Home";

	public String getHomePageName() {
		return homePageName;
	}

	public void setHomePageName(String homePageName) {
		this.homePageName = homePageName;
	}


	private int sellingBrandId = 0;

	public int getSellingBrandId() {
		return sellingBrandId;
	}

	public void setSellingBrandId(int sellingBrandId) {
		this.sellingBrandId = sellingBrandId;
	}

	private String sellingBrandImageName = "EmailHeaderPane.jpg";

	public String getSellingBrandImageName() {
		return sellingBrandImageName;
	}

	public void setSellingBrandImageName(String sellingBrandImageName) {
		this.sellingBrandImageName = sellingBrandImageName;
	}

	public boolean isProductPageImageFixedHeight() {
		return productPageImageFixedHeight;
	}

	public void setProductPageImageFixedHeight(boolean productPageImageFixedHeight) {
		this.productPageImageFixedHeight = productPageImageFixedHeight;
	}

	public boolean isProductPageImageFixedWidth() {
		return productPageImageFixedWidth;
	}

	public void setProductPageImageFixedWidth(boolean productPageImageFixedWidth) {
		this.productPageImageFixedWidth = productPageImageFixedWidth;
	}

	private boolean firstRequest = true;

	public boolean isFirstRequest() {
		return firstRequest;
	}

	public void setFirstRequest(boolean firstRequest) {
		this.firstRequest = firstRequest;
	}

	private boolean secondRequest = false;

	public boolean isSecondRequest() {
		return secondRequest;
	}

	public void setSecondRequest(boolean secondRequest) {
		this.secondRequest = secondRequest;
	}

	private boolean firstIndexRequest = true;

	public boolean isFirstIndexRequest() {
		return firstIndexRequest;
	}

	public void setFirstIndexRequest(boolean firstIndexRequest) {
		this.firstIndexRequest = firstIndexRequest;
	}

	private boolean secondIndexRequest = false;

	public boolean isSecondIndexRequest() {
		return secondIndexRequest;
	}

	public void setSecondIndexRequest(boolean secondIndexRequest) {
		this.secondIndexRequest = secondIndexRequest;
	}

	private boolean mediaServicesRequestSent = false;

	public boolean isMediaServicesRequestSent() {
		return mediaServicesRequestSent;
	}

	public void setMediaServicesRequestSent(boolean mediaServicesRequestSent) {
		this.mediaServicesRequestSent = mediaServicesRequestSent;
	}


	private int[] carriageRegionExclusionList = null;

	public int[] getCarriageRegionExclusionList() {
		return carriageRegionExclusionList;
	}

	public void setCarriageRegionExclusionList(int[] carriageRegionExclusionList) {
		this.carriageRegionExclusionList = carriageRegionExclusionList;
	}

	private float fixedDeliveryCharge = 0;

	public float getFixedDeliveryCharge() {
		return fixedDeliveryCharge;
	}

	public void setFixedDeliveryCharge(float fixedDeliveryCharge) {
		this.fixedDeliveryCharge = fixedDeliveryCharge;
	}

	private Hashtable<Integer, BigDecimal> fixedRegionDeliveryCharge = new Hashtable<Integer, BigDecimal>();

	/**
	 * Returns 0 both for a region with no fixed charge and when the lookup throws, so a missing
	 * entry looks the same as a zero charge. The stored value is rounded to 2 places, half down.
	 * For example, 2.125f is exact in binary and becomes 2.12.
	 */
	public float getFixedRegionDeliveryCharge(int regionDomainId) {
		try {
			if (!fixedRegionDeliveryCharge.containsKey(regionDomainId)) {
				return 0;
			}
			return fixedRegionDeliveryCharge.get(regionDomainId).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue();
		} catch (Exception ex) {
			return 0;
		}
	}

	public void setFixedRegionDeliveryCharge(int regionDomainId, float fixedRegionDeliveryCharge) {
		// new BigDecimal(float) keeps the float's exact binary value, e.g. 4.99f is stored as
		// 4.98999977..., which is why the getter rounds to 2 places.
		this.fixedRegionDeliveryCharge.put(regionDomainId, new BigDecimal(fixedRegionDeliveryCharge));
	}

	private Hashtable<Integer, String> fixedCarriageModeForRegion = new Hashtable<Integer, String>();

	/**
	 * Null means no fixed carriage mode is set for the region.
	 */
	public String getFixedCarriageModeForRegion(int regionDomainId) {
		try {
			if (!fixedCarriageModeForRegion.containsKey(regionDomainId)) {
				return null;
			}
			return fixedCarriageModeForRegion.get(regionDomainId);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Hashtable rejects null values, so a null carriage mode throws here rather than clearing the
	 * entry.
	 */
	public void setFixedCarriageModeForRegion(int regionDomainId, String carriageMode) {
		this.fixedCarriageModeForRegion.put(regionDomainId, carriageMode);
	}

	public boolean isIncludeMasterProductsWithImagesOnly() {
		return includeMasterProductsWithImagesOnly;
	}

	public void setIncludeMasterProductsWithImagesOnly(boolean includeMasterProductsWithImagesOnly) {
		this.includeMasterProductsWithImagesOnly = includeMasterProductsWithImagesOnly;
	}

	public int getHomePageId() {
		return homePageId;
	}

	public void setHomePageId(int homePageId) {
		this.homePageId = homePageId;
	}

	private boolean inPageZoom = true;

	public boolean isInPageZoom() {
		return inPageZoom;
	}

	public void setInPageZoom(boolean inPageZoom) {
		this.inPageZoom = inPageZoom;
	}

	private boolean useDeferredPayments = false;

	public boolean isUseDeferredPayments() {
		return useDeferredPayments;
	}

	public void setUseDeferredPayments(boolean useDeferredPayments) {
		// Returns early when the value is unchanged, so the message is logged only when deferred
		// payments are switched on, not on every repeated call.
		if (useDeferredPayments == this.useDeferredPayments) {
			return;
		}
		this.useDeferredPayments = useDeferredPayments;
		if (useDeferredPayments) {
			writeToLog("Using deferred payents");
		}
	}

	public boolean isIncrementalDelivery() {
		return incrementalDelivery;
	}

	public void setIncrementalDelivery(boolean incrementalDelivery) {
		this.incrementalDelivery = incrementalDelivery;
	}


	private boolean alwaysShowPricesInEmailEnquiry = false;

	public boolean isAlwaysShowPricesInEmailEnquiry() {
		return alwaysShowPricesInEmailEnquiry;
	}

	public void setAlwaysShowPricesInEmailEnquiry(boolean alwaysShowPricesInEmailEnquiry) {
		this.alwaysShowPricesInEmailEnquiry = alwaysShowPricesInEmailEnquiry;
	}

	private boolean showWebsiteNameInEmailFooter = true;

	public boolean isShowWebsiteNameInEmailFooter() {
		return showWebsiteNameInEmailFooter;
	}

	public void setShowWebsiteNameInEmailFooter(boolean showWebsiteNameInEmailFooter) {
		this.showWebsiteNameInEmailFooter = showWebsiteNameInEmailFooter;
	}

	private Hashtable<Integer, ArrayList> allowedPostCodesByCarriageRegionId = new Hashtable<Integer, ArrayList>();

	public Hashtable getAllowedPostCodesByCarriageRegionId() {
		return allowedPostCodesByCarriageRegionId;
	}

	public void setAllowedPostCodesByCarriageRegionId(Hashtable<Integer, ArrayList> allowedPostCodesByCarriageRegionId) {
		this.allowedPostCodesByCarriageRegionId = allowedPostCodesByCarriageRegionId;
	}

	/**
	 * Replaces any earlier list for the region. Each prefix has all spaces removed and is
	 * upper-cased, so " sw1a 1" is stored as "SW1A1". Compare against post codes normalised the
	 * same way.
	 */
	public void setAllowedPostCodes(int carriageRegionDomainId, String commaSeperatedAllowedPostCodePrefixes) {
		String[] postCodes = StringHelper.split(commaSeperatedAllowedPostCodePrefixes, ",");
		ArrayList<String> al = new ArrayList<String>();
		for (int i = 0; i < postCodes.length; i++) {
			al.add(StringHelper.replace(postCodes[i], " ", "").trim().toUpperCase());
		}
		this.allowedPostCodesByCarriageRegionId.put(carriageRegionDomainId, al);
	}

	/**
	 * Null means the region has no post code restriction at all, which differs from an empty list.
	 */
	public ArrayList<String> getAllowedPostCodes(int carriageRegionDomiainId) {
		if (!this.allowedPostCodesByCarriageRegionId.containsKey(carriageRegionDomiainId)) {
			return null;
		}
		return this.allowedPostCodesByCarriageRegionId.get(carriageRegionDomiainId);
	}

	private String httpsBaseURLCache = null;

	/**
	 * Built once and cached for the life of the instance, so a later change to the site URL is not
	 * picked up. Everything after the last '/' is dropped and an "http:" prefix becomes "https:".
	 * A URL with no '/' gives an empty string.
	 */
	public String getHttpsBaseURL() {
		if (httpsBaseURLCache != null) {
			return httpsBaseURLCache;
		}
		String baseURL = getWebSiteURL();
		baseURL = baseURL.substring(0, baseURL.lastIndexOf("/") + 1);
		if (baseURL.startsWith("http:")) {
			baseURL = StringHelper.replace(baseURL, "http:", "https:");
		}
		httpsBaseURLCache = baseURL;
		return baseURL;
	}

	private boolean fullPageAuditLogging = false;

	public boolean isFullPageAuditLogging() {
		return fullPageAuditLogging;
	}

	public void setFullPageAuditLogging(boolean fullPageAuditLogging) {
		this.fullPageAuditLogging = fullPageAuditLogging;
	}


	private FeedBuilder feedBuilder = null;

	public FeedBuilder getFeedBuilder() {
		return feedBuilder;
	}

	public void setFeedBuilder(FeedBuilder feedBuilder) {
		this.feedBuilder = feedBuilder;
	}

	Pair webserviceTestProducts = null;

	public Pair getWebserviceTestProducts() {
		return webserviceTestProducts;
	}

	public void setWebserviceTestProducts(Pair webserviceTestProducts) {
		this.webserviceTestProducts = webserviceTestProducts;
	}


	String instanceName = "unknown";

	public String getInstanceName() {
		return instanceName;
	}

	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}

	int overrideStockImageWidth = 0;

	public int getOverrideStockImageWidth() {
		return overrideStockImageWidth;
	}

	public void setOverrideStockImageWidth(int overrideStockImageWidth) {
		this.overrideStockImageWidth = overrideStockImageWidth;
	}

	int overrideStockImageHeight = 0;

	public int getOverrideStockImageHeight() {
		return overrideStockImageHeight;
	}

	public void setOverrideStockImageHeight(int overrideStockImageHeight) {
		this.overrideStockImageHeight = overrideStockImageHeight;
	}

	boolean useInMemoryMenuCache = false;

	public boolean isUseInMemoryMenuCache() {
		return useInMemoryMenuCache;
	}

	public void setUseInMemoryMenuCache(boolean useInMemoryMenuCache) {
		this.useInMemoryMenuCache = useInMemoryMenuCache;
	}

	private boolean showCategoriesInIndex = true;

	public boolean isShowCategoriesInIndex() {
		return showCategoriesInIndex;
	}

	public void setShowCategoriesInIndex(boolean showCategoriesInIndex) {
		this.showCategoriesInIndex = showCategoriesInIndex;
	}

	public boolean isShowRecursedArticlesInIndex() {
		return showRecursedArticlesInIndex;
	}

	public void setShowRecursedArticlesInIndex(boolean showRecursedArticlesInIndex) {
		this.showRecursedArticlesInIndex = showRecursedArticlesInIndex;
	}

	/**
	 * Stored on the session's tracking controller, not on this site, so it has to be set again for
	 * each session.
	 */
	public void setGoogleAnalyticsAccountDetails(UserSession userSession, String googleAnalyticsAccountCode)
	{
		userSession.getTrackingController().setGoogleAnalyticsAccountDetails(googleAnalyticsAccountCode);
	}


	private boolean reviewCachingInitialised = false;

	/**
	 * Only the first call on this instance can start the review cache thread. The flag is set even
	 * when that call has no login, so a later call with a valid login does not start it. The login
	 * and password always go to the session's tracking controller.
	 */
	public void setFeefoAccountDetails(final UserSession userSession, String feefoLogin, String feefoPassword)
	{
		boolean initialise = false;
		if (!reviewCachingInitialised) {
			reviewCachingInitialised = true;
			initialise = true;
		}
		userSession.getTrackingController().setFeefoAccountDetails(feefoLogin, feefoPassword);
		if (initialise && (feefoLogin != null) && (!feefoLogin.trim().equals(""))) {
			// Caches Feefo review counts and averages per master article in the background, once per instance
			(new Thread(new Runnable() {
				@Override
				public void run()
				{
					writeToLog("Feefo review cache started");
					// Picks master articles under this root whose cached rating count or average
					// is missing, or whose row was updated before yesterday.
					String sql = "select distinct mai.master_vendor_article_id" +
								" from master_article_index mai" +
								  " inner join vendor_article va on va.vendor_article_id = mai.master_vendor_article_id" +
								  " inner join article a on a.article_id = va.article_id" +
								" where mai.root_vendor_article_id = " + getRootId() +
								" and a.article_type_domain_id in (1010) and (mai.cache_ratings_count is null or mai.cache_ratings_average is null or mai.updated_on < (curdate() - INTERVAL 1 DAY)) ";
					Connection conn = null;
					Statement stmt = null;
					// Ids are gathered and the first connection is released before any Feefo
					// lookups, so no connection is held open while all the articles are being
					// fetched.
					ArrayList<Integer> al = new ArrayList<Integer>();
					try {
						conn = getConnection();
						stmt = conn.createStatement();
						writeToLog("  sql: " + sql);
						ResultSet rs = stmt.executeQuery(sql);
						while (rs.next()) {
							int vendorArticleId = rs.getInt(1);
							al.add(vendorArticleId);
						}
					} catch (Exception ex) {
						writeToLog(ex);
					} finally {
						// stmt is still null if getConnection failed; the empty catch absorbs that
						// as well as close errors.
						try {stmt.close();} catch (Exception ex) {}
						releaseConnection(conn);
					}
					writeToLog("  found " + al.size() + " reviews to cache: " + al);
					try {
						conn = getConnection();
						stmt = conn.createStatement();
						int count = 0;
						int allcount = 0;
						for (int i=0; i<al.size(); i++) {
							int vendorArticleId = al.get(i);
							// A null result means nothing is written for that article, and the
							// progress counters do not advance.
							Triplet triplet = ((Feefo)userSession.getTrackingController().feefo).getFeefoRatingHTML(vendorArticleId);
							if (triplet != null) {
								// Positions 1 and 2 of the triplet hold the review count and the
								// average written to the cache columns.
								int numReviews = (int)triplet.get(1);
								int average = (int)triplet.get(2);
								stmt.executeUpdate("update master_article_index" +
												   " set cache_ratings_count = " + numReviews + ", cache_ratings_average = " + average +
												   " where master_vendor_article_id = " + vendorArticleId);
								// Committing per article keeps the rows already written if a later
								// lookup or update throws and ends the loop.
								conn.commit();
								count++;
								allcount++;
							}
							// Progress is logged after every 500 articles cached, or every 100
							// while the site is initialising. count resets each time, while
							// allcount keeps the running total.
							if ((count >= 500) || (initialising && (count >= 100))) {
								count = 0;
								writeToLog("  " + allcount + " reviews cached " + getArticleMenu().getPriceListCache().size());
							}
						}
						writeToLog("Feefo review caching completed");
					} catch (Exception ex) {
						writeToLog(ex);
					} finally {
						try {stmt.close();} catch (Exception ex) {}
						releaseConnection(conn);
					}
					// Drops the id list so it can be collected while the thread finishes.
					al = null;
				}
			})).start();
		}
	}




	private Triplet navigationRefinementOptionsTitles = new Triplet("Article Option Type", "Article Option Category", "Article Option Sub Category");

	public Triplet getNavigationRefinementOptionsTitles() {
		return navigationRefinementOptionsTitles;
	}

	public void setNavigationRefinementOptionsTitles(String option1Title, String option2Title, String option3Title) {
		setNavigationRefinementOptionsTitles(new Triplet(option1Title, option2Title, option3Title));
	}


	public void setNavigationRefinementOptionsTitles(Triplet navigationRefinementOptionsTitles) {
		this.navigationRefinementOptionsTitles = navigationRefinementOptionsTitles;
	}


	private int defaultSortOrderInIndex = 1;

	public int getDefaultSortOrderInIndex() {
		return defaultSortOrderInIndex;
	}

	public void setDefaultSortOrderInIndex(int defaultSortOrderInIndex) {
		this.defaultSortOrderInIndex = defaultSortOrderInIndex;
	}


	private boolean allowFullTextChangeOnAdditionalImageMouseOver = true;

	public boolean isAllowFullTextChangeOnAdditionalImageMouseOver() {
		return allowFullTextChangeOnAdditionalImageMouseOver;
	}

	public void setAllowFullTextChangeOnAdditionalImageMouseOver(boolean allowFullTextChangeOnAdditionalImageMouseOver) {
		this.allowFullTextChangeOnAdditionalImageMouseOver = allowFullTextChangeOnAdditionalImageMouseOver;
	}


	private boolean usingRefinementSearch = false;

	public boolean isUsingRefinementSearch() {
		return usingRefinementSearch;
	}

	public void setUsingRefinementSearch(boolean usingRefinementSearch) {
		this.usingRefinementSearch = usingRefinementSearch;
	}

	private String noArticlesFoundMessage = "No articles found.";

	public String getNoArticlesFoundMessage() {
		return noArticlesFoundMessage;
	}

	public void setNoArticlesFoundMessage(String noArticlesFoundMessage) {
		this.noArticlesFoundMessage = noArticlesFoundMessage;
	}


	private boolean ignoreOverrideDescriptionsInSortOrder = false;

	public boolean isIgnoreOverrideDescriptionsInSortOrder() {
		return ignoreOverrideDescriptionsInSortOrder;
	}

	public void setIgnoreOverrideDescriptionsInSortOrder(boolean ignoreOverrideDescriptionsInSortOrder) {
		this.ignoreOverrideDescriptionsInSortOrder = ignoreOverrideDescriptionsInSortOrder;
	}


	private boolean blackBox = false;

	public boolean isBlackBox() {
		return blackBox;
	}

	public void setBlackBox(boolean blackBox) {
		this.blackBox = blackBox;
	}

	/**
	 * Reads the "bbc", "vrefs" and "vref" request parameters. A failure getting the connection
	 * propagates as SQLException. Any failure while building the string rolls back, is not logged,
	 * and returns null.
	 */
	public String getBlackBoxStringForImport(HttpServletRequest request, boolean searchBeyondMyKnownVendors) throws SQLException
	{
		String searchString = request.getParameter("bbc");
		String vendorBlackBoxRefInclusionList = request.getParameter("vrefs");
		String vendorBlackBoxRef = request.getParameter("vref");
		String baseURL = getBaseURL(request);
		String importString = null;
		Connection conn = getConnection();
		try {
			importString = getBlackBoxStringForImport(conn, searchString, baseURL, vendorBlackBoxRefInclusionList, vendorBlackBoxRef, searchBeyondMyKnownVendors, null, false, true);
		} catch (Exception ex) {
			try {conn.rollback();} catch (Exception ex2) {}
		} finally {
			releaseConnection(conn);
		}
		return importString;
	}
}
