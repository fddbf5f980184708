package co.obvanex.model.website;

import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.Quad;
import co.obvanex.model.utils.Triplet;
import co.obvanex.model.utils.helpers.LoggingInterface;
import co.obvanex.model.website.controller.MetaController;
import co.obvanex.model.website.payment.PaymentProvider;
import co.obvanex.model.website.utils.FtpUpload;
import co.obvanex.model.website.utils.Logger;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.utils.DBConnectionPool;
import java.io.File;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

public class WebSite implements Serializable, LoggingInterface
{
	private static final long serialVersionUID = 4500309934658486325L;

	private static final long KB = 1000;
	private static final long MB = 1000000;
	private static final long MAXIMUM_LOG_FILE_ALLOWED = 100 * MB;

	private String srcParamName = "src";

	public int num_connections = 0;
	public int max_num_connections = 0;

	public int num_connections_mirror1 = 0;
	public int max_num_connections_MIRROR1 = 0;

	File currentConnectionsFile = null;

	public static final boolean CRASH_TEST = false;

	public static final String PAYMENT_PROVIDER_PAYPAL = "PayPal";
	public static final String PAYMENT_PROVIDER_WORLDPAY = "WorldPay";
	public static final String PAYMENT_PROVIDER_HSBC = "HSBC";
	public static final String PAYMENT_PROVIDER_PROTX = "protx";
	public static final String PAYMENT_PROVIDER_DEMO = "demo";

	public final static String DEFAULT_IMAGE_FORMAT = "jpg";

	public static final int WEBSITE_STATUS_VALID = 1;
	public static final int WEBSITE_STATUS_INVALID = 0;
	public static final int WEBSITE_STATUS_UNINTIALISED = 2;
	public static final int WEBSITE_STATUS_NOPRODUCTS = 3;

	public static String OPTIMISATION_MODE_NONE = "BN";
	public static String OPTIMISATION_MODE_COMPILE_SPEED = "CS";
	public static String OPTIMISATION_MODE_COMPILE_SPEED_PLUS_FROOGLE = "CS+";
	public static String OPTIMISATION_MODE_SEARCH_ENGINE = "SE";
	public static String OPTIMISATION_MODE_SEARCH_ENGINE_PLUS_FROOGLE = "SE+";

	public static int MODE_RETAIL = 0;
	public static int MODE_TRADE = 1;

	public static final String PCA_ADDRESS_LINE_0 = "building_name_or_number";
	public static final String PCA_ADDRESS_LINE_1 = "line1";
	public static final String PCA_ADDRESS_LINE_2 = "line2";
	public static final String PCA_ADDRESS_LINE_3 = "line3";
	public static final String PCA_ADDRESS_LINE_4 = "line4";
	public static final String PCA_ADDRESS_LINE_5 = "line5";
	public static final String PCA_TOWN = "post_town";
	public static final String PCA_COUNTY = "county";
	public static final String PCA_POST_CODE = "postcode";
	public static final String PCA_COUNTRY_CODE = "country_code";
	public static final String PCA_COUNTRY_NAME = "country_name";

	public final static boolean WRITE_STATS = false;

	public boolean useIntelligentCaching = true;
	String webSitePath = "";
	String instanceName = "unknown";
	String webSiteCacheFolder = "";
	String imageLibCacheFolder = "";
	String paymentProvider = PAYMENT_PROVIDER_PROTX;

	private String availableToOrderString = "Available To Order";
	private String outOfStockString = "<i>Temporarily out of stock</i>";
	private String inStockString = "In Stock";

	private boolean enableHttpsRedirect = true; // default to true

	String webSiteURL = "";
	String webSiteRelativeURL = "";

	private ArrayList<String[]> topSellingItems = null;

	public String databaseUrl;
	public String databaseDriver;
	public String databaseUsername;
	public byte[] databasePassword;

	public int poolSize = 10;
	
	/** an advanced loggin class */
	public Logger logger = null;
	
	private ArticleMenu articleMenu;
	
	private PersistenceManager persistenceManager;

	// db connection pool
	private DBConnectionPool pool = null;

	DataSource containerPoolDataSource = null;
	DataSource containerPoolDataSourceMirror1 = null;

	private String testMode = null;

	private String largerImageText = "[+] view larger image";
	private String zoomableImageText = "[+] view zoomable image";

	private String basketLoginMsg = "This is a trade only site, please <a href=\"register.jsp\">login/register</a>.";
	private String stockListingLoginMsg = "Please login or register before browsing our products.";

	private String registerNewCustomerHeader = "Welcome new customers!";

	private boolean showStockEnquiry = true;
	private String stockEnquiryEmailTextBeforeProductDetails = "\nThank you for your enquiry relating to the following product:\n\n";
	private String stockEnquiryEmailTextAfterProductDetails = "\n\n\nWe will get back to you shortly.\n\n";

	private String stockEnquiryEmailHTMLBeforeProductDetails = "<br />Thank you for your enquiry relating to the following product:<br /><br />";
	private String stockEnquiryEmailHTMLAfterProductDetails = "<br /><br />We will get back to you shortly.<br /><br />";

	private String registerNewCustomerText = "If you are a new customer, simply enter your details below and click  Next.";
	private String registerExistingCustomerHeader = "Returning customers login here";
	private String registerExistingCustomerText = "Please fill in your email address and password in the boxes below and click Login.";
	private String registerConfirmDetails = "Please confirm your details";
	private String featuredItemsText = "Featured Items";

	private String linkedProductsText = "Related Products";
	private String marketingSourceText = "Where did you hear about us";

	private int linkedProductsNumArticlesAcross = 2;

	private boolean orderShippingOptions = false;

	private boolean showNonMandatoryAccountFields = true;

	private boolean marketingSourceCompulsory = false;

	private boolean showDOB = true;

	private boolean declarationRequiredPriorToSiteAccess = false;

	private boolean showOverrideAsDiscount = false;

	private boolean showFooterTrail = false;

	private boolean askForTelephoneAndEmailWithAddress = true;

	private boolean telephoneCompulsory = false;

	private boolean telephoneOrEmailMandatoryWithinAddress = true;

	private boolean emailMandatoryWithinAddress = false;

	private boolean postCodeMandatoryWithinAddress = true;

	private boolean showOrigPriceWithDiscount = false;

	private int rootId = 2;
	private String websiteName = "Online Shop";
	private String primaryColour = "#000000"; // default to a black product name.
	private String backgroundColour = "#FFFFFF";
	private String headerStrapLineMarquee = "<font color=white style='font.size:14px'><b>Free delivery on all orders over £40&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Next day delivery on all orders before midday&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;We offer a complete gift service.&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;You can send a card direct to a recipient, we`ll write it and post it for you. Delivery charge is the price of a stamp.&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;We can wrap a gift for you and attach a gift tag with a handwritten message.&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;...or you can send a complete wrapped gift and handwritten card straight to the recipient the next working day.&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;We are a town centre shop run by friendly staff with a passion for gifts. We are available to answer any questions.&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Please enjoy shopping with us...</b></font></a>";
	private String headerStrapLineColour = "white";
	private String headerStrapLine = "<font color=white style='font.size:18px'></font>";
	private String headerCompanyText = "";

	private float carriagePaidOrderAmount = (float) 40.00;

	private String carriageMode = "H";

	private final ArrayList<PaymentProvider> paymentProviders = new ArrayList<PaymentProvider>();

	PaymentProvider defaultPaymentProvider = null;

	private String emailFrom = "support@mailhost.example";
	private String emailBCC = "support@mailhost.example";

	private boolean showTextUnderGroups = true;

	private boolean offerGiftWrappingService = true;
	private boolean offerWritingService = true;
	private boolean showTellAFriend = true;

	private boolean showOutOfStockItems = true;
	private boolean allwaysShowInStock = false;
	private boolean allwaysAllowSalesOfOutOfStockItems = false;

	private boolean showCategoriesOnHomepage = true;

	private String addToBasketText = "Add to Basket";
	private String addToBasketShortText = "Add";

	private String updateBasketText = "Update Basket";

	private String viewOptionsText = "More Options...";
	private String viewMoreText = "View";
	private String alsoBoughtText = "Other customers also bought";
	private String recentlyViewedText = "Recently viewed";

	private String giftwrapText = "Giftwrapping";
	private String handwriteText = "Handwrite Card";

	private boolean showFeaturedItemsOnHomepage = true;

	private int defaultWebsiteAccessDomainId = 1800;
	private int defaultWebsiteAccessDomainIdAfterLogin = 1810;

	private int defaultCustomerTypeDomainId = 2100;

	private int websiteMode = MODE_RETAIL;

	// default to 3 by 4 grid app
	private int numStockItemsAcross = 3;
	private int numStockItemsDown = 4;

	private int numGroupItemsAcross = 3;
	private int numAlsoBoughtItems = 6;
	private int numRecentlyViewedItems = 20;

	private String optimisationMode = OPTIMISATION_MODE_COMPILE_SPEED;

	private String metaDescriptionPrefix = "Buy online from our top selected products including";
	private String metaKeywordPrefix = "";

	private String froogleFTPServer = "hedwig.google.com";
	private String froogleFTPUsername = "";
	private String froogleFTPFilename = "";

	private int menuWidth;

	private long uploadIndicatorIndex = 0;

	// group thumb image size
	private int groupThumbSize = 100;
	// Image sizes.
	private int stockThumbSize = 80;
	private int linkedProductsStockThumbSize = 80;
	private int alsoBoughtStockThumbSize = 142;
	private int recentlyViewedStockThumbSize = 142;
	private int basketThumbSize = 40;

	// scaling hint used when resizing images
	private int imageResizeScaleType = 4;

	private String pcaAccountCode = null;
	private String pcaLicenseKey = null;

	private boolean initialising = false;

	private boolean metaKeywordSuggest = true;
	private boolean metaDescriptionSuggest = true;

	// These two values are toggles that are applied to all pages if the user
	// does not include their own values, the can however override pages.
	private boolean metaTagTable = false;
	private boolean metaRedirectTable = false;

	private boolean textOverrideTable = false;

	private int expandToMenuLevel = 0;

	private boolean allowChequePayment = false;

	String shoppingBasketName = "Shopping Basket";

	private boolean showBasketThumbnail = true;

	private boolean showGiftLists = false;
	private String giftListPageURL = "giftList.jsp";

	private boolean showPersonalShopper = false;

	private String personalShopperPageURL = "templateOrders.jsp";

	private boolean showDelivery = true;

	private String deliveryTextInConfirmationEmail = null;

	private boolean allowAddToBasketFromIndexPage = false;

	private String checkoutButtonText = "Checkout";

	private String categoryTitleText = "Product Categories";
	private boolean showCategoriesOnHomePage = true;

	private boolean enableGroupImagePadding = false;

	private boolean useCSSJavascriptCreate = false;

	private int topSellingItemsImageSize = 40;
	private int additionalImageSize = 60;

	private int topSellingItemsNumToShow = 10;

	private int productPageImageSize = 225;

	private boolean productPageFixedWidthInCSS = true;

	private boolean productPageImageFixedWidth = true; // this is the display
														// space allocated to
														// the thumbnail.

	private boolean productPageImageFixedHeight = false;

	private Hashtable<String, String> overrideTextCache = new Hashtable<String, String>();

	private ArrayList<ArrayList> additionalDeliveryOptionsCache = null;

	private String spacerImageCache = null;

	private String httpsBaseURLCache = null;

	private boolean buildJavascriptMenu = false;

	private static final String[] logFileNames = { "log.txt", "log_sun.txt", "log_mon.txt", "log_tue.txt",
			"log_wed.txt", "log_thu.txt", "log_fri.txt", "log_sat.txt" };

	private boolean includeOptionsInIndexListing = false;
	private boolean lookForCRtagsInFullText = false;
	private boolean lookForTabDefinitionsInFullText = false;
	private int numFullTextCharsToShowInListMode = 400;

	/**
	 * If true adds cgpersonalisation javascript to all forms and triggers the
	 * hook to ask for customisations to various form elements.
	 */
	private boolean showPersonalisationForms = false;

	private Hashtable<String, String> jsDetailPage;
	private Hashtable<String, String> jsIndexPage;
	private Hashtable<String, String> jsBasketPage;
	private Hashtable<String, String> jsHomePage;
	private Hashtable<String, String> jsCheckoutPage;
	private Hashtable<String, String> jsAllPages;

	private Hashtable<String, String> jsPostPayment;

	private String cardPaymentExcludeList = "";

	private boolean showCustomersAlsoBoughtList = true;
	private boolean showCustomersRecentlyViewedList = true;

	private boolean placeOrderMode = false;

	private String quickShopTitle = "Quick Shop";

	private int defaultCurrencyId = 1; // 1 = pounds, 2 = dollars, 3 = euros.

	private float standardVATRate = 15.0f;

	private String checkoutURL = "basket.jsp";

	private boolean useQuickPayCheckout = false;

	private boolean useV2Checkout = false;

	private String analyticsCode = "";

	private boolean showProductOnSitemap = true;

	long uploadStatus = FtpUpload.WEBSITE_NORMAL_CODE;
	int websiteStatus = WEBSITE_STATUS_UNINTIALISED;

	int reloadRequestCount = 0;

	static int failedInitialisations = 0;

	MetaController metaController = null;

	private int defaultIndexLayoutMode = 0;

	private boolean useShortNamesOnProductTabs = false;

	private boolean useTableFriendlyMargins = false;

	private int sellingBrandId = 0;

	private String sellingBrandImageName = "EmailHeaderPane.jpg";

	private String homePageName = "Home";

	/**
	 * list of carriage regions (ID of ck_carriageregion listed_order) that are
	 * to be excluded from the carriage city navigation option.
	 */
	private int[] carriageRegionExclusionList = null;

	/**
	 * amount to charge for delivery regardless of weight for every order. If
	 * used as well as the fixedRegionDeliveryCharge then they will both be
	 * charged.
	 */
	private float fixedDeliveryCharge = 0;

	/**
	 * Ability to set the price of postage for a specified region and have that
	 * region to use this fixed rate instead of the standard postage rate. Only
	 * one satellite times will be costed with this fixedDeliveryCharge, but the
	 * fixedDeliveryCharge will still be applied. Key is the carriage region id
	 * (ck_carriageregion listed_order) Value is delivery cost.
	 */
	private Hashtable<Integer, BigDecimal> fixedRegionDeliveryCharge = new Hashtable<Integer, BigDecimal>();

	/**
	 * Key is the carriage region id (ck_carriageregion listed_order) value is
	 * the Carriage name to use. If this option is to be used with the
	 * fixedRegionDeliveryCharge then both options must be set.
	 */
	private Hashtable<Integer, String> fixedCarriageModeForRegion = new Hashtable<Integer, String>();

	private boolean firstRequest = true;
	private boolean secondRequest = false;

	private boolean firstIndexRequest = true;
	private boolean secondIndexRequest = false;

	// flag to check if media service request has already been sent. This is
	// because the method might be called by JSP tag but that tag might be
	// called mnultiple times by a single request.
	private boolean mediaServicesRequestSent = false;

	/**
	 * when generateing index should they strip out all product without
	 * images. The main use for this is when supplying a feed. If there is not
	 * image for the product then we except the client NOT to want to accept
	 * those images. Loading images into the PBO on request is a relatively
	 * complex process and we dont call this for webservices.
	 */
	private boolean includeMasterProductsWithImagesOnly = false;

	private int homePageId = 0;

	/**
	 * Flag for displaying zoomable product images inline. Mostly this is for
	 * JpowerZoom. <br/>
	 * There are a number of things that effect this: checking for the zoom
	 * settings in the PBO, the VM size and the template (768).
	 */
	private boolean inPageZoom = true;

	/**
	 * Relates to the user signature modal dialog in sagepay. True, means the
	 * ACCEPTDEFERREDANDAUTH = 0, otherwise this should be set to 1.
	 */
	private boolean useDeferredPayments = false;

	/**
	 * Setting this to true stops a customer being able to have
	 * multiple delivery dates. The customer can still note the desired delivery
	 * date, but that will be applied to the whole order, not just certain
	 * items.
	 */
	private boolean incrementalDelivery = false;

	/**
	 * Flag to decide wether to always show prices on email enquiry
	 * form. Note this is only of use where the notion of get reward points was
	 * possible as when reward points are on they always show prices regardless
	 * of this flag.
	 */
	private boolean alwaysShowPricesInEmailEnquiry = false;

	private boolean showWebsiteNameInEmailFooter = true;

	private boolean fullPageAuditLogging = false;

	private FeedBuilder feedBuilder = null;

	Pair webserviceTestProducts = null;

	/*
	 * Websie level overrides for image reading and overlay. A value of zero
	 * indicates that no override has been set at the website level.
	 */
	int overrideStockImageWidth = 0;
	int overrideStockImageHeight = 0;

	/**
	 * turn on in memory caching. This needs further work to get it to store in
	 * memory rather reload itself on major cret.
	 */
	boolean useInMemoryMenuCache = false;

	private boolean showCategoriesInIndex = true;
	private boolean showRecursedArticlesInIndex = false;

	private int defaultSortOrderInIndex = 1;

	private Hashtable<Integer, ArrayList> allowedPostCodesByCarriageRegionId = new Hashtable();

	/**
	 * when generating the refine menu on the index page, the lables on the
	 * three sections refer to the original values for option type, option
	 * category and sub category. This should allow the text of these labels to
	 * be overriden.
	 */
	private Triplet navigationRefinementOptionsTitles = new Triplet("Article Option Type", "Article Option Category",
			"Article Option Sub Category");

	private boolean reviewCachingInitialised = false;

	/**
	 * Allows the full descriptions to change when mousing over an additional
	 * image in ADP.
	 */
	private boolean allowFullTextChangeOnAdditionalImageMouseOver = true;

	private boolean usingRefinementSearch = false;

	private String noArticlesFoundMessage = "No articles found.";

	/**
	 * This means that if for example we are sorting by price then any
	 * overridding display names will not be taken into account. If, for
	 * example, we are sorting by full text then the override text will be
	 * included in the sort.
	 */
	private boolean ignoreOverrideDescriptionsInSortOrder = false;

	/**
	 * If there has been an error during log event, stop the logging itself from
	 * endlessly trying to write out to log.
	 */
	private boolean loggingCancelled = false;

	private boolean blackBox = false;

	private boolean showPostMode = false;

	private boolean ircRedirectsExist = false;

	private boolean irRedirectsExist = false;

	/**
	 * Flag to indicate the use of untrusted certificates. For example if CPS
	 * has been mistakenly loaded in staging as a component with a wildcard
	 * certificate then if you try and access the website via overrided website
	 * the wildcard certificate does not match the alias. Only used in log in
	 * staging at the moment.
	 */
	private boolean allowUntrustedConnections = false;

	private boolean useSecureRegistration = true;

	private int defaultCarriageRegionDomainId = 0;

	private boolean version2 = false;

	private boolean includeOneLevelOfSubCategoryOnly = false;

	private boolean showQuantityAvailable = false;

	private boolean allowFullTextHTMLMarkup = false;

	/* overrideded image watermarking specifics */
	private static float imageWatermarkAlpha = (float) 0.20;

	/**
	 * used by the taglib control to override any title link that has the
	 * current website name as its text. This may effectively lead to override
	 * of city / categories etc.
	 */
	private String overidePrimaryTabName = "";

	private boolean navigationRefinementShowBrand = true;
	private boolean navigationRefinementShowCategory = true;

	// ability to turn off display of options in the refine panel while still
	// allowing the filters in the URL to be applied.
	private boolean navigationRefinementShowOptions = true;

	/**
	 * allow for multi choice of brands. If set to false either only a
	 * single brand, category or option will be shown per refinement.
	 */
	private boolean navigationRefinementAllowMultiChoicesWithinHeader = false;

	private boolean chargeDeliveryOnZeroValueTransactions = false;

	private boolean noProducts = false;

	/**
	 * This flag stops the customer from being able to add vouchers.
	 */
	private boolean removeVouchers = false;

	private String[][] navigationRefinementPriceBands = { { "up to &pound10", "0", "10" },
			{ "&pound10 - &pound25", "10", "25" }, { "&pound25 - &pound50", "25", "50" },
			{ "&pound50 - &pound100", "50", "100" }, { "over &pound100", "100", "99999" } };

	private boolean maximiseProductPagePrimaryImageQuality = false;

	/**
	 * If true will prevent sorting out articles by a string with a number
	 * prefix if there i a space between the number and the dot.
	 */
	private boolean allowPrefixNumberDotSorting = true;

	private boolean removeVatValuefromNoVatTransaction = false;

	private ArrayList<String> validVATCountries = new ArrayList<String>();

	/**
	 * Used to apply to the zoom image all zoom settings except image location
	 * and title.
	 */
	private String zoomImageSettings = "";

	private boolean supportMultiLevelIndividualProducts = true;

	/**
	 * Default “Page” number layout in product listing mode 1 at the
	 * bottom of page
	 */
	private boolean useSelectablePageNumbers = false;

	/**
	 * Installments javascript should be added but not rendered
	 * unless product name contains text “Installment”.
	 */
	private boolean useInstallmentOptions = false;

	/**
	 * changes to ADP for a better end fitting.
	 */
	private boolean stockDetalMoreInfo = false;

	/**
	 * related items to be shown in the basket.
	 */
	private boolean showBasketRelatedItems = false;

	private boolean showPageListingModeOptions = true;

	private int websiteProductDescriptionLength = 0;

	private boolean allowMobileMode = false;

	/**
	 * setting this to true should make active carriage regions listed_order
	 * lowest down the list at the bottom.
	 */
	private boolean sortCarriageRegions = false;

	private boolean useLowProfileSagePay = true;

	private boolean webservice = false;

	/**
	 * use the reworked article detail pages.
	 */
	private boolean useArticleDetailVersion2 = true;
	private boolean cacheHomePageRows = false;

	private int numberOfLinkedProducts = 20;

	/**
	 * Changes the way in which the basket persistence manager handles
	 * accounts with no orders or other associated objects.
	 */
	private boolean allowAutoClearAgedEmptyBaskets = true;

	private boolean allowDepositPayments = false;

	private boolean showFromPrice = false;

	private boolean forceAllFields = false;

	private boolean allowPlaceOrderCreditLimits = false;

	private boolean allowReviews = false;

	private boolean generateLoyaltyVouchers = false;

	private boolean onlyLoginTaggedUsers = false;

	private boolean dontApplyImageCSS = false;

	private boolean limitAdditionalImages = false;

	/**
	 * Rather than show all products that fall underneath the current category
	 * the results of the linked products will be shown.
	 */
	private boolean showDisplayLevelLinkedProducts = false;

	/**
	 * to get products with options 2 and 3 not to appear in the listing.
	 */
	private boolean skipMarkArticleWithOptionNotAsIndividualArticles = false;

	private Hashtable<Integer, String> indicatorImageTagCache = new Hashtable();

	/**
	 * paypal changes tracks new element available to the PM that flags
	 * transaction to be handled by sandbox or real paypal site. If true uses
	 * sandbox
	 */
	private boolean usePayPalSandBox = false;

	private HashMap<String, ArticleDetailRowsCache> indexPageRowsCache = new HashMap();

	private WebSiteComponentAttribs webSiteComponentAttribs = new WebSiteComponentAttribs();

	private boolean enableDiscountCalculations = true;

	private boolean useMobileRefineMenu = false;

	private boolean useImageService = true;

	private boolean useMediaService = false;
	private String mediaServiceCompanyName = "";

	private int[] mediaServiceSizes = null;

	private boolean useV2DeferredImageLoading = true;

	private boolean lastIniatialiseFromBarcodeCloud = false;
	private boolean lastIniatialiseQuickRestart = false;

	private ArrayList<String> cloudHostedFiles = new ArrayList();

	private Vector<String> securePages = new Vector<>();

	private Triplet PaymentProviderCurrency = null;

	private boolean extendedDebug = false;

	private boolean databaseCacheNeedsRebuilding = false;

	private boolean includeBasketQtyWhenDisplayingOutOfStockMsg = true;

	private HashMap<Integer, String> menuComponentsPostCat = new HashMap<>();
	private HashMap<Integer, String> menuComponentsPreCat = new HashMap<>();

	private HashMap<Integer, String> defaultSwatchOptions = new HashMap<>();

	private boolean allowSwatching = false;

	private boolean tradeSitePlusVat = false;

	private boolean usePNGindicatorImages = false;

	/**
	 * Same as attribute 45293
	 */
	private HashMap<String, Quad> emailTemplates = new HashMap<>();

	private HashMap<String, Quad> defaultEmailTemplates = new HashMap<>();

	// Not persisted this is so that the email validation parsing has something
	// to look for.
	// This is created at the start of initialisation some time
	private HashMap<String, Pair> customPaymentTemplates = new HashMap<>();

	private long lastUploadTimeStamp = 0;

	private boolean metaRedirectCacheIR = false;
	private boolean metaRedirectCacheIRC = false;

	private HashMap<String, String> metaredirectsIR = new HashMap<String, String>();
	private HashMap<String, String> metaredirectsIRC = new HashMap<String, String>();

	/**
	 * Flag to enable the logging of connection times. This occurs in the
	 * doGetConnection method of this class. This will incur a time and CPU
	 * penalty and should therefore be disabled on live systems.
	 */
	private boolean logConnectionTimes = false;

	private HashMap<Connection, Long> connectionTimeHash = new HashMap<>();

	private boolean useFastPopulate = false;

	private boolean useLazyLoadRefine = false;

	boolean isWebsiteDomainInitialising = false;

	/**
	 * As well as allowing use of the newer sagepayments module this flag will
	 * also ensure the use of token management. Consequently, turning this
	 * functionality on or off should be done carefully, co-ordinating both the
	 * tokens themselves and this flag. This is a fundemental change to the way
	 * we deal with cards.
	 *
	 */
	private boolean useV3SagePay = false;
	private boolean allowGiftAid = false;
	private String sagePayDesc = "";

	private float voucherChangeLimit = new Float(0.01);

	private WebsiteSettings settings = new WebsiteSettings();

	private String stockInBasketString = "All stock in basket";

	private boolean useV2basket = false;

	private boolean hideShareBtn = false;
	private boolean useToggleGiftwrapBtn = false;

	private boolean useSingleVoucherCode = false;

	/* enable teh new essential products functionality. */
	private boolean useEssentialProducts = false;

	/* turn on product videos inline with the image rather than j-power zoom */
	private boolean useProductVideos = false;

	private String v2DeferredImage = "template/js/allPages/lazyloading.gif";

	private boolean useProductImageGallery = false;

	private boolean stagingLiveServiceLiveSite = false;

	private boolean stagingLiveServiceStagingSite = false;

	/**
	 * returns the attributes for all the components that are in websitecomponents 
	 * loaded from the ck_websitecomponent table.
	 * @return
	 */
	public WebSiteComponentAttribs getWebSiteComponentAttribs()
	{
		return webSiteComponentAttribs;
	
	}
	
	public WebsiteSettings settings()
	{
		return settings;
	}
	
	/**
	 * returns the attributes for the named component. This looks into the settings for all the components that are in webstiecomponents 
	 * loaded from the ck_websitecomponent table.
	 * Note that this will return components that are not currently selected
	 * @return
	 */
	public HashMap<String,Object> getWebSiteComponentAttribs(String componentName)
	{
		return (HashMap) webSiteComponentAttribs.get(componentName);
	}
	
	/**
	 * sets the attributes for the named component. This sets  the settings for all the components that are in webstiecomponents 
	 * loaded from the ck_websitecomponent table.
	 */
	public void setWebSiteComponentAttribs(String componentName, HashMap<String,Object> componentAttribs)
	{
		webSiteComponentAttribs.put(componentName,componentAttribs);
		
	}

	/**
	 * Utitlity method to retrieve the base URL from the supplied HttpServletRequest.
	 * For example retruns http://203.0.113.43/TheApp
	 * @param request
	 */
	public static String getBaseURL(HttpServletRequest request){
		if (request != null && (request.getRequestURL() != null) && (request.getRequestURI() != null)){
			String base = request.getRequestURL().substring(0, request.getRequestURL().length() - request.getRequestURI().length());
			return base + request.getContextPath();
		} else {
			return null;
		}
		
	}
	
	/**
	 * a centralised plgace ot construct the URL for things like images included in a component.
	 * This will take into account the fact that the user may be hitting a partial https site.
	 * 
	 * @param request
	 * @param filepath
	 * @return
	 */
	public String getComponentUrl(HttpServletRequest request,String filepath){
		/*
		 * by default we expect the url to contain the path as it is uploaded in opm
		 */
		String url = null;

		/*
		 * some notes on how this method / function should be used. If no
		 * request passed to it we will not be able to examine if the request
		 * is being made into a secured area. When the media services are in
		 * place here we may need to do some further work. For now it may be
		 * best at the very least to strip out the stock images where we are
		 * indexing the website at the moment.
		 */
		boolean isSecure = false;
		if (request != null){
			isSecure = isSecurePage(request.getRequestURL() + "");
		}

		if (
				(!isSecure) &&
				isUseMediaService() &&
				(cloudHostedFiles != null) &&
				(cloudHostedFiles.size() > 0) &&
				cloudHostedFiles.contains(filepath)
		){
			int idx = filepath.lastIndexOf("/") + 1;
			String fileName = filepath.substring(idx);

			String baseUrl = "http://images.mediahost.example/";

			url = baseUrl + getMediaServiceCompanyName() + "/" + fileName;

		} else {

			/*
			 * if the media service isnt enabled then default back to using the
			 * filepath.
			 */
			if (url == null){
				url = filepath;
			}

			if (isSecure){
				url = url.replace("http:", "https:");
			}
		}

		return url;
	}

}
