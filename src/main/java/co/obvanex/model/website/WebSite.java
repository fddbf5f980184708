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
import co.obvanex.model.utils.helpers.FileHelper;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.persistence.Domain;
import co.obvanex.persistence.MetaTag;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.helpers.HTMLHelper;
import co.obvanex.model.website.error.ErrorPageServlet;
import co.obvanex.persistence.Website;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.GregorianCalendar;
import co.obvanex.persistence.TextOverride;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Random;
import co.obvanex.model.TransactionManager;
import co.obvanex.model.website.XML.XMLParser;
import java.io.FilenameFilter;
import java.sql.Timestamp;
import co.obvanex.model.utils.Security;
import java.io.UnsupportedEncodingException;
import co.obvanex.persistence.utils.exception.DBConnectionPoolTimeout;
import co.obvanex.persistence.utils.exception.DBConnectionPoolTooManyConnections;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.Date;
import javax.naming.Context;
import javax.naming.InitialContext;
import co.obvanex.model.utils.helpers.MailHelper;
import co.obvanex.model.website.payment.PaymentProviderFactory;
import co.obvanex.persistence.Address;
import co.obvanex.persistence.CountryCode;
import co.obvanex.persistence.PostCodeAnywhere;
import java.net.HttpURLConnection;
import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import co.obvanex.model.utils.helpers.ArrayHelper;
import co.obvanex.model.website.tracking.Feefo;
import co.obvanex.model.utils.helpers.NumberHelper;
import co.obvanex.persistence.CurrencyAmount;
import co.obvanex.persistence.ListClass;
import co.obvanex.persistence.ListClassHdr;
import co.obvanex.persistence.VendorArticle;
import co.obvanex.persistence.Article;
import co.obvanex.persistence.Customer;

/**
 * One hosted website: resolves its install path, instance name and cache folder, loads it once,
 * and records it in shared files under /home/public.
 *
 * Holds one website's configuration, caches and log files, and rebuilds its static data on load.
 *
 * Builds the per-root category indexes in master_clsfn_index and master_clsfn_and_options_index,
 * after tidying the links in vendor_article_clsfn that those indexes are read from.
 *
 * Builds the master_article_index rows for the root returned by getRootId(). Every statement here
 * is scoped to that root, and each one is logged before it runs.
 *
 * Holds one site's database access: a container DataSource with an optional replication mirror, or
 * a local DBConnectionPool when the container one can't be used. It also writes the shopping feed
 * files and the site log.
 *
 * Per-site shop settings plus helpers that build HTML option lists, look up addresses, resolve
 * image paths, hold payment providers and write to the site log.
 *
 * Per-site display text, form rules and image sizes, with the defaults below. Also holds caches of
 * override text, indicator images and default swatch options, filled by the build methods.
 *
 * Site-wide settings and display texts for the shop. Because the class is Serializable, every
 * non-transient field added must itself be serializable.
 *
 * Holds per-site display, delivery, caching and tracking settings, and also keeps the once-only
 * state used by request handling and background caching.
 *
 * Holds per-site display, checkout and import settings, plus a cache of index page rows keyed by
 * page name.
 *
 * This contains information for a specific web site. It reads and stores
 * config setting for the web site.
 *
 */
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

	private int defaultWebsiteAccessDomainId = Customer.WEB_ACCESS_TYPE_NONE;
	private int defaultWebsiteAccessDomainIdAfterLogin = Customer.WEB_ACCESS_TYPE_FULL;

	private int defaultCustomerTypeDomainId = Customer.CUSTOMER_TYPE_GENERAL_PUBLIC;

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

	/**
	 * Holds templates loaded with type 1. The custom map takes precedence over this one on lookup.
	 */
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

	
	
	
	
	


	

	
	
	
	
	/**
	 * This method is for convenience, see the other initialise method for details.
	 * 
	 * @param websiteURL
	 * @param newWebSitePath
	 * @param newMenuWidth
	 * @throws WebSiteError 
	 */
	public synchronized void initialise(String websiteURL, String newWebSitePath, int newMenuWidth) throws WebSiteError {
		initialise(websiteURL, newWebSitePath, newMenuWidth, false);
	}
	

	/**
	 * This method is for convenience, see the other initialise method for details.
	 * 
	 * @param websiteURL
	 * @param newWebSitePath
	 * @param newMenuWidth
	 * @param fromDatasourceInitiliaser
	 * @throws WebSiteError 
	 */
	public synchronized void initialise(String websiteURL, String newWebSitePath, int newMenuWidth, boolean fromDatasourceInitiliaser) throws WebSiteError {
		initialise(websiteURL, newWebSitePath, 170, fromDatasourceInitiliaser, false);
	}
	
	/**
	 * This method is for convenience, see the other initialise method for details.
	 * 
	 * @param websiteURL
	 * @param newWebSitePath
	 * @param newMenuWidth
	 * @param fromDatasourceInitiliaser
	 * @param fromWebService
	 * @throws WebSiteError 
	 */
	public void initialise(String websiteURL, String newWebSitePath, int newMenuWidth, boolean fromDatasourceInitiliaser, boolean fromWebService) throws WebSiteError {
		initialise(websiteURL, newWebSitePath, 170, fromDatasourceInitiliaser, fromWebService, false);
	}
	
		/**
		 * Start up method for website model
		 * 
		 * @param websiteURL
		 * @param newWebSitePath
		 * @param newMenuWidth
		 * @param fromDatasourceInitiliaser
		 * @param fromWebService
		 * @param fromBarcodeCloud
		 */
		public void initialise(String websiteURL, String newWebSitePath, int newMenuWidth, 
				boolean fromDatasourceInitiliaser, boolean fromWebService, boolean fromBarcodeCloud) throws WebSiteError {
			
			// Same monitor as the synchronized overloads, which already hold it when they delegate
			// here; Java monitors are reentrant.
			synchronized (this) {
				// Status 1 is set after any completed run, also one where loadWebsite found
				// nothing. After a load exception the status is 2, so the next call runs
				// initialisation again.
				if (getWebsiteStatus()== 1) {
					return; // website initialised, initialisation skipped
				}
					
				// The whole body holds this object's monitor, so another thread only gets here
				// once the running initialisation has ended and reset the flag. The flag stops a
				// nested call on the same thread while it is set.
				if (initialising) {
					writeToLog("Warning: Initialisation for DataSourceInitialiser cancelled because an initialisation is alread underway. A request must have got in first.");
					return;   // if initliasing can return
				}
				
				long startTime = System.currentTimeMillis();
				
				
				
				boolean success = false; // success of initialisation
			
				setInitialising(true);
				
				try {
				
					setWebservice(fromWebService);
					
					webSitePath = newWebSitePath;
					
					feedBuilder = new FeedBuilder(this);
					
					writeToLog("Using log file " + this.getLogName());
					
					String tomcatCachePart = "[unknown]";
					if (newWebSitePath.toLowerCase().startsWith("/home/all/")) {
						
						// Probes inst0 to inst49 and takes the first whose copy of the path holds
						// index.jsp, e.g. "/home/all/shop/webapps/ROOT/" becomes
						// "/home/inst3/shop/webapps/ROOT/" with cache part "tomcat3". With no
						// match the path stays under /home/all/, instanceName keeps its value
						// (initially "unknown") and the cache part stays "[unknown]".
						for (int i=0; i<50; i++) {
							String pathReplacement = "inst" + i;
							String modifiedWebsitePath = newWebSitePath.replace("/all/", "/" + pathReplacement + "/");
							File testFile = new File(modifiedWebsitePath + "index.jsp");
							if (testFile.exists()) {
								newWebSitePath = modifiedWebsitePath;
								webSitePath = modifiedWebsitePath;
								
								setInstanceName("inst" + i);
								
								tomcatCachePart = "tomcat"+i; 
								break;
							}
						}
					
						writeToLog("Website path modified to: " + webSitePath);
						
					}
					
					
					long logFileLen=0;
					try {
						if (new File(getLogName()).exists()) {
							logFileLen = new File(getLogName()).length();
							// Integer division to whole megabytes of 1,000,000 bytes, e.g.
							// 2,500,000 bytes reports 2.
							if (logFileLen>0) logFileLen = logFileLen / 1000000;
						}
					} catch (Exception ee) {
						writeToLog(ee);
					}
					
					writeToLog(getLogName() + " maximum size set to " + 100L + " MB, current size is " + logFileLen + " MB");
					
					String cachePrefix=null;
		
					
					
					// newWebSitePath must be non-empty and end with a separator, as its last
					// character is dropped. An empty path throws into the outer catch, which
					// counts a failure without setting status 2.
					String path = newWebSitePath.substring(0, newWebSitePath.length()-1);
					
					try {
						// Takes the segment between "/<instanceName>/" and "/webapps", e.g.
						// "/home/inst3/shop_test/webapps/ROOT" gives "shop_test". If a marker is
						// missing this can throw; the error is logged and path keeps the whole
						// trimmed path.
						path = path.substring(path.indexOf("/" + instanceName + "/") + ("/" + instanceName + "/").length(),path.indexOf("/webapps"));
					} catch (Exception ee) {
						writeToLog(ee);
					}
					
					String owner = StringHelper.replace(path, "_test", "");
							
						String cacheFolder = adjustPaths(newWebSitePath, tomcatCachePart, cachePrefix, owner);
		
						

					String path1 = getWebSitePath().substring(0, getWebSitePath().length()-1);
					if (path1 != null && path1.indexOf("d:\\workspace") > -1) {
						cacheFolder = "d:\\workspace\\website\\cache";
					}

					File redirectFile = new File(getWebSitePath() + "template/redirectcache.txt");
					// The file content replaces the computed folder only when it ends with a
					// slash; it is taken unchanged, otherwise the computed folder stays.
					if (redirectFile.exists()) {
						// tests for possible cache folder name in redirect file
						StringBuffer sb = null;
						try {
							sb = FileHelper.readFileIntoString(redirectFile);
						} catch (IOException e) {
							writeToLog(e);
						}
						if (sb!=null) {						
							String folder = sb.toString();
							if (folder.endsWith("/")) {						
								cacheFolder = folder;
							} 
						}
					}
					
					setWebSiteCacheFolder(cacheFolder);
					
					writeToLog("WebSite cache folder set to: " + cacheFolder);
					
					writeToPublicLog(instanceName + ", " + websiteURL + " initialising");
					
					checkPublicSettings();
					setSecurePages();
					
					if (!websiteURL.endsWith("index.jsp")) {
						websiteURL = websiteURL.substring(0,websiteURL.lastIndexOf("/")+1) + "index.jsp";
						websiteURL = StringHelper.replace(websiteURL, "template/components/", "");
						websiteURL = StringHelper.replace(websiteURL, "template/", "");
					}		
					
					if (websiteURL.indexOf("https:") > -1) {
						// force to http URLs
						websiteURL = StringHelper.replace(websiteURL, "https:", "http:");
					}
					
					boolean debug=false;
					
					String websiteURL1 = websiteURL;
					
					if (debug) { writeToLog("debug10:websiteURL: " + websiteURL + "  " + websiteURL.length()); }
					// Longer tokens go first: removing "/;&nb/" before "/;&nb/images/" would leave
					// "images/" in the URL.
					websiteURL = websiteURL.replace("/;&nb/images/", "/");   // strip stray tokens from malformed URL
					if (debug) { writeToLog("debug20:websiteURL: " + websiteURL); }
					websiteURL = websiteURL.replace("/;nb/images/", "/");    // strip stray tokens from malformed URL
					if (debug) { writeToLog("debug30:websiteURL: " + websiteURL); }
					websiteURL = websiteURL.replace("/;&nb/", "/");   // strip stray tokens from malformed URL
					if (debug) { writeToLog("debug40:websiteURL: " + websiteURL); }
					websiteURL = websiteURL.replace("/;nb/", "/");   // strip stray tokens from malformed URL
					if (debug) { writeToLog("debug50:websiteURL: " + websiteURL); }
						
					if (!websiteURL.equals(websiteURL1)) {
						writeToLog("WARNING: Found unusual tokens in the Website URL, tried to clean these up. The URL was: '" + websiteURL1 + "' is now: '" + websiteURL + "'");
					}
					
					webSiteURL = websiteURL;
					
					path1 = getWebSitePath().substring(0, getWebSitePath().length()-1); // path has trailing slash
						
					// Outside local setups only the last path segment is kept, with "ROOT"
					// removed: ".../webapps/ROOT" gives "/" and ".../webapps/shop" gives "/shop",
					// which gets its trailing slash below. Local paths keep the full directory.
					if (path1 != null && path1.indexOf("localhost")==-1 && path1.indexOf("d:\\workspace")==-1) {
						try {
							path1 = StringHelper.replace(path1.substring(path1.lastIndexOf("/")),"ROOT",""); // remove ROOT from the last path segment
						} catch (Exception ee) {
							writeToLog(ee);
						}
					} 
					
					if (path1 != null && !path1.endsWith("/")) {
						path1 = path1 + '/'; // ensure trailing slash!
					}
					
					this.setWebSiteRelativeURL(path1); // context path of the site, followed by a slash
						
					writeToLog("webSiteRelativeURL: " + getWebSiteRelativeURL() + "    websiteURL: " + websiteURL + "   webSitePath: " + webSitePath);
						
					File file = new File(getWebSitePath() + "version_model.txt");
									
					FileOutputStream fs = null;
					
					try {
					
						if(file.exists()) {
							file.delete();
						}				
						
						fs = new FileOutputStream(file);
						fs.write(WebSite.getCurrentRelease().getBytes());
					
					} catch (Exception e) {
						writeToLog(e);
					} finally {
						// If close() throws, the exception reaches the outer catch and the whole
						// initialisation counts as failed.
						if (fs!=null) fs.close();
					}
					
					menuWidth = 170;	
					
					try {
						// false means no products: the site is still marked initialised, but
						// scripts, meta tags and the selling brand are skipped. An exception
						// instead waits six seconds, sets status 2, raises both counters and
						// returns; the finally still runs and no URL logs are written.
						boolean initialised = loadWebsite(fromWebService, fromBarcodeCloud);
						if (!initialised) {
							writeToLog("Could not initialise website for " + getWebSiteBaseURL() + ". Exiting.");
							noProducts=true;
						}
					} catch (Exception ee) {
						ee.printStackTrace();  // prominent as most serious error
						writeToLog(ee);
						
						try {						
							Thread.sleep(6 * 1000);
							writeToLog("Error detected during intialisation, setting as uninitialised.");
							this.setWebsiteStatus(2);
							setReloadRequestCount(getReloadRequestCount() + 1); // count incremented
							setFailedInitialisations(getFailedInitialisations() + 1);
							setInitialising(false);
							
							return;
						} catch (Exception e  ) {
							// do not display exception
						}
						
					}
					
					if (!noProducts) {
						initialiseScripts();
		
						metaController = new MetaController(this);
						
						try {
							checkDynamicTables();
							
							if (isMetaTagTable()) {
								Connection conn=null;
								try {				
									conn = getConnection();
									
									getMetaController().setGlobalPolicies(MetaTag.getGlobalPolicies(conn, getRootId()));
				
								} catch (Exception ee) {
									writeToLog(ee);
								} finally {
									releaseConnection(conn);				
								}   
							}   
						} catch (Exception e1) {
							Logger.writeToLog("log.txt",e1); // mandatory to see error here	
							writeToLog(e1);					
						}  
						Connection conn=null;
						
						try {				
							conn = getConnection();
							
							Vector<Vector> sellingBrandList = Domain.getSellingBrandList(conn);
							
							if (sellingBrandList!=null && sellingBrandList.size()>0) {
								// Only the first row is used: column 0 cast to Integer as the id,
								// column 2 as the image name.
								setSellingBrandId((Integer)sellingBrandList.get(0).get(0));
								setSellingBrandImageName(sellingBrandList.get(0).get(2) + "");
							}
						} catch (Exception ee) {
							writeToLog(ee);
						} finally {
							releaseConnection(conn);				
						}   			
					}
					
					// Also reached when no products were found.
					setWebsiteStatus(1); // website initialised
					setReloadRequestCount(0); // count reset
					setFailedInitialisations(0); // count reset
					
					long endTime = System.currentTimeMillis();
					
					writeToLog("Website startup took " + ((endTime - startTime) / 1000.0F) + " seconds.");
					
					success=true;
					
				} catch (Exception e) {
					e.printStackTrace();  // prominent as most serious error
					writeToLog(e);  
					// Static counter, shared by every WebSite object; this path leaves the status
					// unchanged.
					failedInitialisations++;  // has failed to initialise
				} finally {
					setInitialising(false);  // get out of initialisation
				}

				if (success) {  // only write if initialised ok
					// the shop's product feeds (not the web services' copy of it) from the indexes just built
					if (!fromWebService) feedBuilder.launch(false);

					String baseURL = getWebSiteBaseURL();
					
					if (baseURL.indexOf("http://www.") > -1) { // only log www addresses
						
						writeToMyURLLog(baseURL);
						
						writeToFeedsLog(baseURL);  
						
						writeToInstanceRegisterLog(); // if not registered yet, make an entry in list of active instances
						
						writeToActiveInstanceLog(baseURL); // log this URL against the instance name
					}
				}
				
			}
			
		}
		
			
		private String adjustPaths(String newWebSitePath, String tomcatCachePart, String cachePrefix, String owner) {
		

			
			
			// owner and cachePrefix are reassigned only locally. A non-null cachePrefix skips the
			// default derivation below; tempurl paths search the instN folders, webservi paths are
			// rebuilt from the last path segment.
			if (newWebSitePath.toLowerCase().startsWith("/home/webservice/tempurl")) {
				
				String path = newWebSitePath.substring(0, newWebSitePath.length()-1);
				path = path.substring(path.lastIndexOf("/")+1);
				owner = StringHelper.replace(path, "_test", "");
				
				cachePrefix = "/home/webservice/_logs/work/tomcat_ws/tempurl";
				
				// attempt auto configure path 
				
				for (int i=0; i<50; i++) {
					String pathReplacement = "inst" + i;
					String modifiedWebsitePath = "/home/" + pathReplacement + "/" + owner + "/webapps/ROOT/";
					File testFile = new File(modifiedWebsitePath + "index.jsp");
					if (testFile.exists()) {
						newWebSitePath = modifiedWebsitePath;
						webSitePath = modifiedWebsitePath;
						
						setInstanceName("inst" + i);
						break;
					}
				} // assuming 50 instances never exceeded...
				
				writeToLog("Website path modified to: " + webSitePath);
				
			} else	if (newWebSitePath.toLowerCase().startsWith("/home/webservice/webservi/")) {	
				
				String path = newWebSitePath.substring(0, newWebSitePath.length()-1);
				path = path.substring(path.lastIndexOf("/")+1);
				owner = StringHelper.replace(path, "_test", "");
				
				cachePrefix = "/home/webservice/_logs/work/tomcat_ws/webservi";
				
				// attempt auto configure path 
				
				String pathReplacement = "webservice";
				String modifiedWebsitePath = "/home/" + pathReplacement + "/" + owner + "/webapps/" + path + "/";
				
				writeToLog("Website path modified to: " + modifiedWebsitePath);
				webSitePath = modifiedWebsitePath;
				
				
				
			} else	if (newWebSitePath.toLowerCase().startsWith("/home/instsvc1/tempurl")) {
				
				String path = newWebSitePath.substring(0, newWebSitePath.length()-1);
				path = path.substring(path.lastIndexOf("/")+1);
				owner = StringHelper.replace(path, "_test", "");
				
				cachePrefix = "/home/instsvc1/_logs/work/tomcat_ws/tempurl";
				
				// attempt auto configure path 
				
				for (int i=0; i<50; i++) {
					String pathReplacement = "inst" + i;
					String modifiedWebsitePath = "/home/" + pathReplacement + "/" + owner + "/webapps/ROOT/";
					File testFile = new File(modifiedWebsitePath + "index.jsp");
					if (testFile.exists()) {
						newWebSitePath = modifiedWebsitePath;
						webSitePath = modifiedWebsitePath;
						
						setInstanceName("inst" + i);
						break;
					}
				} // assuming 50 instances never exceeded...
				
				writeToLog("Website path modified to: " + webSitePath);
				
			} else	if (newWebSitePath.toLowerCase().startsWith("/home/instsvc1/webservi/")) {	
				
				String path = newWebSitePath.substring(0, newWebSitePath.length()-1);
				path = path.substring(path.lastIndexOf("/")+1);
				owner = StringHelper.replace(path, "_test", "");
				
				cachePrefix = "/home/instsvc1/_logs/work/tomcat_ws/webservi";
				
				// attempt auto configure path 
				
				String pathReplacement = "instsvc1";
				String modifiedWebsitePath = "/home/" + pathReplacement + "/" + owner + "/webapps/" + path + "/";
				
				writeToLog("Website path modified to: " + modifiedWebsitePath);
				webSitePath = modifiedWebsitePath;
				
				
				
			} 
			
			String cacheFolder="";
			if (cachePrefix==null) {  // use default		
				cacheFolder = webSitePath.substring(webSitePath.indexOf(owner)+owner.length());
								
				cacheFolder = webSitePath.substring(webSitePath.indexOf(owner)+owner.length());
				// The folder is derived in three steps, and every occurrence of owner in the path
				// is rewritten. Example: "/home/inst3/shop/webapps/ROOT/" with owner "shop"
				// becomes "/home/inst3/_logs/shop/webapps/ROOT/", is cut after "_logs/shop", then
				// gets "/work/tomcat3" inserted, giving "/home/inst3/_logs/work/tomcat3/shop".
				cacheFolder = webSitePath.replace(owner, "_logs/" + owner);
				cacheFolder = cacheFolder.substring(0,cacheFolder.indexOf("_logs/" + owner)+("_logs/" + owner).length());
				
				cacheFolder = cacheFolder.replace("/" + owner, "/work/"+ tomcatCachePart + "/"+owner);	
			} else {
				cacheFolder = cachePrefix;
			}
			
			// Example: a path ending in "/ROOT/" yields "_", so the folder becomes
			// ".../tomcat3/shop/_".
			String path1a = newWebSitePath.substring(0, newWebSitePath.length()-1);
			path1a = path1a.substring(path1a.lastIndexOf("/")+1);  // last path segment, ROOT mapped to "_"
			if (path1a.equalsIgnoreCase("ROOT")) path1a="_"; 
			
			cacheFolder = cacheFolder + "/" + path1a; // if more than one context must have different cache folder
			
			return cacheFolder;
		}

		public static void writeToPublicLog(String content) {
			try {
				// Errors are swallowed, so a missing /home/public directory silently turns this
				// log off.
				if(!new File("/home/public/restart.log").exists()) {
					new File("/home/public/restart.log").createNewFile();
				}							
				if(new File("/home/public/restart.log").exists() ) {
					Logger.writeToInfoLog("/home/public/restart.log", new StringBuffer(content));
				}   
			} catch (Exception e) {
			}
		}

		public void setSecurePages() {
			if(new File("/home/public/secure_page_index.txt").exists() ) {
				
				BufferedReader file = null;
				try {
					file = new BufferedReader(new FileReader("/home/public/secure_page_index.txt" ));
					String line;
					while ((line = file.readLine()) != null) {
						// Each line is matched as a substring, so a blank line matches every path.
						// Lines are appended, so a repeated initialisation adds them again.
						securePages.add(line);
					}
					writeToLog("secure pages found and stored from /home/public as " + securePages);
				} catch (Exception ee) {
					writeToLog(ee);
				} finally {
					if (file != null) {
						try {
							file.close();
						} catch (IOException e) {
						}
					}
				}
			
			}				
			
		}
		
		
		public boolean isSecurePage(String filepath) {
			
			boolean debug=false;

			if (debug) { writeToLog("securepagecheck:top:securePages:" + securePages); }
			
			// filepath must not be null; this check runs outside the try. Any https address counts
			// as secure.
			if (filepath.startsWith("https")) {
				return true;
			}
			
			
			try {
				for (Iterator<String> iterator = securePages.iterator(); iterator.hasNext();) {
					String securePage = iterator.next();
					
					if (debug) writeToLog("securepagecheck: " + filepath + ".indexOf(" + securePage +")");
					
					// Matches anywhere in the path, not only at its start.
					if (filepath.indexOf(securePage)>-1) {
						return true;
					}

				}

			} catch (Exception ee) {
				writeToLog(ee);
			}
			if (debug) { writeToLog("securepagecheck:end"); }
			return false;
		}

		public void checkPublicSettings() {
			try {  
				if(new File("/home/public/allowUntrustedCerts.set").exists() ) {
					// Only the marker file's presence is checked; the setting is read during
					// initialisation.
					setAllowUntrustedConnections(true);
					writeToLog("untrusted https connection allowed (remove /home/public/allowUntrustedCerts.set to disallow)");
				}   
			} catch (Exception ee) {
				writeToLog(ee);
			}
			
		}
		
		public static void writeToPublicLog(Exception e) {
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			
			String newLine = "\n";
			
			String file2 = "/home/public/restart.log";
			
			try {
				if(!new File(file2).exists()) {
					new File(file2).createNewFile();
				}			
				
				if(new File(file2).exists()) {
					
					FileOutputStream fo = new FileOutputStream(new File(file2),true);
					
					// Each entry: timestamp, message, class with localized message, one "at" line
					// per stack frame, then a line holding a single space.
					fo.write((sdf.format(PersistenceManager.getTime())+newLine+ e.getMessage()+ newLine).getBytes()); 					
					
					StackTraceElement []stackTraceElements  = e.getStackTrace();

					fo.write((e.getClass() + ": " + e.getLocalizedMessage() + newLine).getBytes()); 

					for (int i = 0; i < stackTraceElements.length; i++) {
						StackTraceElement ste = stackTraceElements[i];
						fo.write(("   at " + ste.getClassName() + "." + ste.getMethodName() + "(" + ste.getFileName() + ":" + ste.getLineNumber() + ")" + newLine).getBytes()); 

					}


					fo.write((" " + newLine).getBytes());

					fo.flush();
					fo.close();

					
				}
			} catch (IOException e1) {}
		}
		
		public void writeToFeedsLog(String content) {
		    
			// Skipped while instanceName is still "unknown", i.e. no instN folder was picked for
			// this site.
			if (instanceName!=null && instanceName.equals("unknown")) {
				return; 
			}
			
			try {
				String publicFilename = "/home/public/nightly_feeds.txt";
				File publicFile = new File(publicFilename );
				if(!publicFile.exists()) {
					publicFile.createNewFile();
				}							
				if(publicFile.exists() ) {
					
					StringBuffer sb = FileHelper.readFileIntoString(publicFile);
					
					// The entry is skipped if its text appears anywhere in the file, also inside a
					// longer entry.
					if (sb!=null && sb.indexOf(content)==-1) { // if does not contain this entry
						
						Logger.writeToFeedsPublicLog(publicFilename, content);
					} 	
					
				}   
			} catch (Exception ee) {
				writeToLog(ee);
			}
		}
			
			public void writeToActiveInstanceLog(String content) {
			    
				if (instanceName!=null && instanceName.equals("unknown")) {
					return; 
				}
					try {
					String publicFilename = "/home/public/instance_"+instanceName+".txt";
					File publicFile = new File(publicFilename );
					if(!publicFile.exists()) {
						publicFile.createNewFile();
					}							
					if(publicFile.exists() ) {
						
						StringBuffer sb = FileHelper.readFileIntoString(publicFile);
						
						if (sb!=null && sb.indexOf(content)==-1) { // if does not contain this entry
							
							Logger.writeToFeedsPublicLog(publicFilename, content);
						} 	
						
					}   
				} catch (Exception ee) {
					writeToLog(ee);
				}
		}	

			public void writeToInstanceRegisterLog() {
			    String content = instanceName;
				if (instanceName!=null && instanceName.equals("unknown")) {
					return; 
				}
					try {
					String publicFilename = "/home/public/instance_index.txt";
					File publicFile = new File(publicFilename );
					if(!publicFile.exists()) {
						publicFile.createNewFile();
					}							
					if(publicFile.exists() ) {
						
						StringBuffer sb = FileHelper.readFileIntoString(publicFile);
						
						if (sb!=null && sb.indexOf(content)==-1) { // if does not contain this entry
							
							Logger.writeToFeedsPublicLog(publicFilename, content);
						} 	
						
					}   
				} catch (Exception ee) {
					writeToLog(ee);
				}
		}	
			
		public void writeToMyURLLog(String content) {

		    String myUrlFilename = getWebSitePath()+"myurl.txt";
			File myUrlFile = new File(myUrlFilename);
			try {
				if (myUrlFile.exists()) {
					
					StringBuffer sb = FileHelper.readFileIntoString(myUrlFile);
					
					// "[no-auto-initialise]" leaves myurl.txt untouched. Otherwise the file is
					// deleted and recreated, so it holds only the latest URL. The thrown
					// exceptions only carry the warning to the log.
					if (sb==null || sb.indexOf("[no-auto-initialise]")!=-1) { // if don't initialise
						throw new Exception("Warning: Auto intialise disabled, muurl.txt not written");
					}
					
					boolean b = myUrlFile.delete();  // keep updating content on initialisation
					if (!b) {
						throw new Exception("Warning: Failed to delete myurl.txt");
					}
					
				}
				myUrlFile.createNewFile();
				Logger.writeToFeedsPublicLog(myUrlFilename, content);
			} catch (Exception ee) {
				writeToLog(ee);
			}
		}









	
	private void initialiseScripts() {
		
		String websitePath = getWebSitePath();
		
		File baseRootDir = new File(websitePath, "js");
		File baseTemplateDir = new File(websitePath, "template" + File.separator + "js");
		
        File rootDir = new File(baseRootDir, "pageDetail");
        File templateDir = new File(baseTemplateDir, "pageDetail");
		// Each page type gets its own map, so a script in one page folder does not appear in
		// another page's list.
		setJsDetailPage(initialiseScriptForFolder(rootDir, templateDir, new Hashtable<String,String>()));
		
        rootDir = new File(baseRootDir, "allPages");
        templateDir = new File(baseTemplateDir, "allPages");
		setJsAllPages(initialiseScriptForFolder(rootDir, templateDir, new Hashtable<String,String>()));
		
        rootDir = new File(baseRootDir, "pageCheckout");
        templateDir = new File(baseTemplateDir, "pageCheckout");
		setJsCheckoutPage(initialiseScriptForFolder(rootDir, templateDir, new Hashtable<String,String>()));
		
        rootDir = new File(baseRootDir, "pageHome");
        templateDir = new File(baseTemplateDir, "pageHome");
		setJsHomePage(initialiseScriptForFolder(rootDir, templateDir, new Hashtable<String,String>()));
		
        rootDir = new File(baseRootDir, "pageIndex");
        templateDir = new File(baseTemplateDir, "pageIndex");
		setJsIndexPage(initialiseScriptForFolder(rootDir, templateDir, new Hashtable<String,String>()));
		
        rootDir = new File(baseRootDir, "pageBasket");
        templateDir = new File(baseTemplateDir, "pageBasket");
		setJsBasketPage(initialiseScriptForFolder(rootDir, templateDir, new Hashtable<String,String>()));
		
        rootDir = new File(baseRootDir, "postPayment");
        templateDir = new File(baseTemplateDir, "postPayment");
		setJsPostPayment(initialiseScriptForFolder(rootDir, templateDir, new Hashtable<String,String>()));
		
	}
	
	/**
	 * Collects script files, keyed by bare file name, into map and returns the same map. Files in
	 * the root folder come first, and the template tree only adds names the root lacks. Because
	 * keys drop the directory, two files with the same name in different subfolders keep only one
	 * path. A missing folder gives null from listFiles() and is skipped, and an error on one file
	 * is logged without stopping the rest.
	 */
	private Hashtable<String,String> initialiseScriptForFolder(File rootFolder, File templateFolder, Hashtable<String,String> map) {
		
		File[] rootList = rootFolder.listFiles();
		File[] templateList = templateFolder.listFiles();
		
		if (rootList != null && rootList.length > 0) {
			for (int i = 0; i < rootList.length; i++) {
				try {
					
					File file = rootList[i];
					String fileName = file.getName();
					
					if (file.isDirectory()) {
						File childTemplateFolder = new File(templateFolder, fileName);
						initialiseScriptForFolder(file, childTemplateFolder, map);
					} else {
						
						String ext = "";
						// The extension keeps its dot, so "a.min.js" gives ".js", and a name with
						// no dot gets "" and is ignored.
						boolean hasExt = fileName.lastIndexOf(".") > -1;
						if (hasExt) {
							ext = fileName.substring(fileName.lastIndexOf("."));
						}
						
						if (".js".equals(ext) || ".gzip".equals(ext) || ".gz".equals(ext)) {
							
							String filePath = file.getAbsolutePath();
							map.put(fileName, filePath);
							
						}
					}
					
				} catch (Exception e) {
					writeToLog(e);
				}
			}
		}

		// Template scripts only fill in names not already provided by the root folder
		if (templateList != null && templateList.length > 0) {
			for (int i = 0; i < templateList.length; i++) {
				try {
					
					File file = templateList[i];
					String fileName = file.getName();
					
					if (file.isDirectory()) {
						// This recursion may pass a root subfolder that does not exist. Its
						// listing is then null, so only template files are added.
						File childRootFolder = new File(rootFolder, fileName);
						initialiseScriptForFolder(childRootFolder, file, map);
					} else if (!map.containsKey(fileName)) {
						
						String ext = "";
						boolean hasExt = fileName.lastIndexOf(".") > -1;
						if (hasExt) {
							ext = fileName.substring(fileName.lastIndexOf("."));
						}
						
						if (".js".equals(ext) || ".gzip".equals(ext) || ".gz".equals(ext)) {
							
							map.put(fileName, file.getAbsolutePath());
							
						}
					}
					
				} catch (Exception e) {
					writeToLog(e);
				}
			}
			
			return map;
		}
		
		return map;

	}
	
	/**
	 * Index 0 only pads the array so that Calendar.DAY_OF_WEEK (1 to 7) can index it directly,
	 * Sunday to Saturday.
	 */


	public String getLogName() {

		return getLogName(getWebSitePath());

	}

	public static String getLogName(String websitePath) {

		String logName = "";
		int dayOfWeek = 0;

		GregorianCalendar cal = new GregorianCalendar();
		dayOfWeek = cal.get(GregorianCalendar.DAY_OF_WEEK);
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so index 0 is never chosen here.
		// Tuesday is 3, giving log_tue.txt, and the file deleted below is index 4, log_wed.txt.
		logName = logFileNames[dayOfWeek];

		// Delete tomorrow's log file so it starts fresh; Saturday wraps to Sunday
		if (dayOfWeek == 7)
			dayOfWeek = 0;

		File tomorrows = new File(websitePath, logFileNames[dayOfWeek + 1]);

		if (tomorrows.exists())
			tomorrows.delete();

		return new File(websitePath, logName).getAbsolutePath();

	}

	/**
	 * Synchronized so concurrent callers cannot both see upload.yes and rebuild twice. The marker
	 * is renamed before loading, so a failed load is not retried on every check. webSitePath is
	 * joined by plain concatenation and must end with a separator.
	 */
	public synchronized void performChecks() {

		// An upload.yes marker triggers a rebuild; it is renamed to upload.no first

		if (new File(webSitePath + "upload.yes").exists()) {

			if (new File(webSitePath + "upload.no").exists())
				new File(webSitePath + "upload.no").delete();

			new File(webSitePath + "upload.yes").renameTo(new File(webSitePath
					+ "upload.no"));

			try {
				loadWebsite();

				ErrorPageServlet
						.sendSimpleEmail(
								"Website rebuilt",
								new StringBuffer(
										getWebSitePath()
												+ " - Website static data has been rebuilt following an upload"));
			} catch (Exception ex) {

				writeToLog(ex);
			}
		}
	}

	/**
	 * Loads the website.
	 */
	public void loadWebsite() throws Exception {

		loadWebsite(false);

	}

	/**
	 * Loads the website.
	 */
	public boolean loadWebsite(boolean fromWebService) throws Exception {

		return loadWebsite(fromWebService, false);

	}

	public boolean loadWebsite(boolean fromWebService,
			boolean fromBarcodeCloud) throws Exception {

		boolean initialised = false;

		writeToLog("Initialising");

		writeToLog("   load database configuration");

		loadDatabaseConfiguration();

		if (fromWebService)
			testMode = "100";

		writeToLog("   load database pool");
		loadPooler();

		loadStagingLiveService();

		WebsiteInitialiser.loadMediaService(this);

		Statement stmt = null;
		Connection conn = null;

		try {

			conn = getConnection(true);
			stmt = conn.createStatement();

			boolean websiteTableExists = Website.isTableExists(stmt, "website");

			int websiteId = 0;
			if (websiteTableExists)
				websiteId = Website.getWebsiteId(this, stmt, databaseUrl,
						databaseUsername);

			// A website row for this database makes the database config win. It is first written
			// to website_db.xml, then read back like the file config.
			if (websiteTableExists && websiteId > 0) {

				writeToLog("   load website configuration from database");
				Website.writeSectionToXMLFile(conn, websiteId, "Website",
						new File(webSitePath, "website_db.xml"));
				loadWebsiteConfiguration("website_db.xml");

			} else {
				if (!websiteTableExists) {
					try {
						// A failed schema creation is only logged, and loading continues from
						// website.xml.
						Website.createSchema(conn, 2);
					} catch (Exception ex) {
						writeToLog(ex);
					}
				}

				writeToLog("   load website configuration from file");
				loadWebsiteConfiguration("website.xml");

			}
		} catch (Exception ex) {

			writeToLog(ex);
			// The connection is still released in finally before the exception reaches the caller.
			throw ex;
		} finally {

			if (stmt != null) {

				try {

					stmt.close();

				} catch (Exception exi) {
				}

			}

			releaseConnection(conn, true);

		}

		conn = null;
		stmt = null;

		// Nothing to initialise without vendor articles; otherwise flag the website as initialising
		try {

			conn = getConnection();
			stmt = conn.createStatement();

			String sql = "select count(*) from vendor_article";
			ResultSet rs = stmt.executeQuery(sql);

			// With no vendor articles the method returns false before the initialising flag is set
			// or any index is built.
			if (!rs.next())
				return initialised;

			if (rs.getInt(1) == 0)
				return initialised;

			Domain.setWebsiteInitialising(this, stmt, true);
			conn.commit();

		} catch (Exception ex) {

			writeToLog(ex);

			try {
				conn.rollback();
			} catch (Exception exi) {
			}

			// On failure the transaction is rolled back and false is returned, so the caches are
			// not built.
			return initialised;
		} finally {

			if (stmt != null) {

				try {
					stmt.close();
				} catch (Exception ex) {
				}
			}

			releaseConnection(conn);

		}

		WebsiteInitialiser.rebuildDatabaseCache(this);

		conn = null;
		stmt = null;

		try {

			conn = getConnection();

			float stdVATRate = Domain.getStandardRateVAT(conn);
			setStandardVATRate(stdVATRate);

			writeToLog("   standard VAT Rate set to: " + stdVATRate);

		} catch (Exception ex) {

			// A failure reading the VAT rate aborts the load and is not caught here.
			throw ex;
		} finally {

			releaseConnection(conn);
		}

		persistenceManager = new PersistenceManager(this);

		setUploadTimeStampTime();
		uploadIndicatorIndex = getUploadTimestampTime();

		articleMenu = new ArticleMenu(this, webSitePath, menuWidth);

		boolean quickRestart = true;

		// A full restart is needed after an upload in the last 24 hours or when a
		// discount starts or expires today, unless the database cache is already built
		long oneMinute = (60 * 1000);
		long oneHour = oneMinute * 60;
		long oneDay = oneHour * 24;

		if (uploadIndicatorIndex > System.currentTimeMillis() - oneDay)
			quickRestart = false;

		if (quickRestart && getAnyDiscountStartsOrExpiresToday())
			quickRestart = false;

		// Example: an upload 2 hours ago forces a full restart, but a database cache that needs no
		// rebuild turns it back into a quick one.
		if (!quickRestart && !isDatabaseCacheNeedsRebuilding())
			quickRestart = true;
		
		setLastIniatialiseQuickRestart(quickRestart);
		setLastIniatialiseFromBarcodeCloud(fromBarcodeCloud);

		int retryCount = 0;
		// There are up to 5 attempts, 10 seconds apart, so at most 40 seconds of waiting. The
		// exception from the fifth failure is rethrown.
		while (retryCount < 5) {
			try {
				retryCount++;
				if (quickRestart && !fromWebService) {
					writeToLog("   performing quick restart as "
							+ (isDatabaseCacheNeedsRebuilding() ? "no upload in past 24 hours"
									: "the database cache has already been built since the upload")
							+ " and no discount expiry today");

					clearCacheFolder(quickRestart);

					if (isUseIntelligentCaching())
						WebsiteInitialiser.buildMasterArticleIndex(this,
								fromWebService, fromBarcodeCloud, quickRestart);

				} else {
					writeToLog("   clearing cache folder");
					clearCacheFolder(quickRestart);

					if (fromBarcodeCloud)
						writeToLog("   DETECTED BARCODE CONNECT IMPLEMENTATION");

					writeToLog("   building master article index: isUseIntelligentCaching(): "
							+ isUseIntelligentCaching());

					if (!isUseIntelligentCaching()) {
						buildMasterArticleIndexOld();
					} else {

						WebsiteInitialiser.buildMasterArticleIndex(this,
								fromWebService, fromBarcodeCloud);

					}

					WebsiteInitialiser.buildMasterImageIndex(this);
				}

				break; // stop loop

			} catch (Exception ex) {

				if (retryCount >= 5)
					throw ex;

				ExceptionManager
						.writeToErrorLog("Controlled exception building master_article_index (retry in 10 seconds): "
								+ ex.getMessage());

				Thread.sleep(1000 * 10);

			}
		}

		// Call media service to upload files
		if (isUseMediaService() && !fromBarcodeCloud && !fromWebService) {

			boolean forceOverwite = false;

			File mediaServiceFilesFile = new File(getWebSitePath()
					+ "mediaservice.files");

			// The fallback file name asks the media service to overwrite files it already holds.
			if (!mediaServiceFilesFile.exists()) {
				mediaServiceFilesFile = new File(getWebSitePath()
						+ "mediaservice!.files");
				forceOverwite = true;
			}

			if (mediaServiceFilesFile.exists()) {
				BufferedReader br = null;

				try {

					br = new BufferedReader(new FileReader(
							mediaServiceFilesFile));
					String line;

					while ((line = br.readLine()) != null) {

						if (line != null && !line.trim().equals(""))
							cloudHostedFiles.add(line);

					}

					if (cloudHostedFiles != null && cloudHostedFiles.size() > 0)
						writeToLog("   Using media service hosted files: "
								+ cloudHostedFiles);

					// The files are only pushed to the media service on a full restart while the
					// database cache still needs rebuilding. Each URL failure is logged and the
					// next file is still tried.
					if (!quickRestart && isDatabaseCacheNeedsRebuilding()) {

						for (String filePath : cloudHostedFiles) {

							String requestURL = "http://mediaservice.example:8080/IRMediaService/ima/uploadFileUrl?c="
									+ getMediaServiceCompanyName()
									+ "&url="
									+ filePath;

							if (forceOverwite)
								requestURL += "&overwrite=true";

							try {

								writeToLog("      Calling " + requestURL);
								HTMLHelper
										.fetchHttpURLAsIeSB(requestURL, 10000,
												true);

							} catch (Exception ex) {

								writeToLog(ex);
							}

						}
					}
				} finally {
					if (br != null) {
						try {
							br.close();
						} catch (Exception exi) {
						}
					}
				}
			}
		}

		// Skip the menu for web service implementations (except tempurl)
		if (!fromBarcodeCloud
				&& (getWebSitePath().indexOf("home/webservice") == -1 || getWebSitePath()
						.indexOf("home/webservice/tempurl") > -1)) {

			writeToLog("   building menu");

			if (articleMenu != null)
				articleMenu.buildMenu();

			writeToLog("   building menu complete");
		}

		// Clear aged records

		if (!fromBarcodeCloud && isAllowAutoClearAgedEmptyBaskets()) {

			WebsiteInitialiser.clearAgedRecords(this);

		}

		// Build text override cache
		writeToLog("   building Override Text Cache");
		buildTextOverride();

		writeToLog("   building Indicator Image Cache");
		buildIndicatorImageTagCache();
		
		buildDefaultSwatchOptions();

		// Build email templates
		try {
			setEmailTemplates(1);
			setEmailTemplates(2);
		} catch (Exception ex) {

			writeToLog(ex);
		}

		WebsiteInitialiser.buildRecurseTables(this);

		if (!quickRestart) {
			writeToLog("   building full text search");
			WebsiteInitialiser.buildFullTextSeachIndex(this);
			writeToLog("   building session information");
			WebsiteInitialiser.buildSessionInfo(this);

			writeToLog("   initialising top selling items");
			if (getWebSitePath().indexOf("home/webservice") == -1)
				initialiseTopSellingItems();
		}

		conn = getConnection();
		try {
			getPersistenceManager().getCountryCode()
					.bulidCountryListFromDatabase(conn);
		} finally {
			releaseConnection(conn);
		}

		writeToLog("Website initialised");

		stmt = null;
		try {

			conn = getConnection();
			stmt = conn.createStatement();

			// Removing any initialising flag
			writeToLog("Remove initialise flag");

			// A failure clearing the flag is only logged, and the method still returns true.
			Domain.setWebsiteInitialising(this, stmt, false);
			conn.commit();

		} catch (Exception ex) {

			writeToLog(ex);

			try {
				conn.rollback();
			} catch (Exception exi) {
			}

		} finally {

			if (stmt != null) {

				try {
					stmt.close();
				} catch (Exception exi) {
				}
			}

			releaseConnection(conn);

		}

		// If we are not doing a quick restart and we are doing intelligent
		// caching, then rebuild the ArticleMenu prices
		// in a separate thread
		if (!quickRestart && isUseIntelligentCaching()
				&& getWebSitePath().indexOf("blackbox/webapps") == -1) {
			
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {

					int myParentHashcode = getArticleMenu().hashCode();
					long myTime = System.currentTimeMillis();

					// The 2 second pause happens before any work starts. A restart inside that
					// window is still caught by the checks in the loop.
					try {Thread.sleep(2000); } catch (InterruptedException e) { }
					
					writeToLog("Caching price information started");

					try {

						getArticleMenu().clearPriceListCache();
						Connection conn = null;
						Statement stmt = null;

						String sql = "select va.vendor_article_id from article a "
								+ "  inner join vendor_article va on va.article_id = a.article_id "
								+ " inner join master_article_index mai on mai.vendor_article_id = va.vendor_article_id and mai.root_vendor_article_id = "
								+ getRootId()
								+ " "
								+ "where a.article_type_domain_id in (1010,1015,1016) "
								+ "and (mai.cache_price is null or mai.cache_price = 0) ";

						writeToLog("sql300543: prices to cache sql: " + sql);

						ArrayList<Integer> al = new ArrayList<Integer>();
						
						try {

							conn = getConnection();
							stmt = conn.createStatement();

							ResultSet rs = stmt.executeQuery(sql);

							while (rs.next()) {

								int vendorArticleId = rs.getInt(1);

								al.add(vendorArticleId);

							}
						} catch (Exception ex) {

							writeToLog(ex);
						} finally {

							try {

								if (stmt != null) {

									stmt.close();

								}
							} catch (Exception exi) {
							}

							releaseConnection(conn);

						}

						long checkFileLastMod = 0;
						try {
							File checkFile = new File(getWebSitePath() + "version_model.txt");
							checkFileLastMod = checkFile.lastModified();
						} catch (Exception ex) {
							writeToLog("Could not get version_model_txt last modified date, reason: " + ex.getMessage());
						}
						
						// Inside this Runnable an unqualified hashCode() is the Runnable's own, so
						// each log line names this caching thread. The "myparent" value is the
						// menu's hash from when the thread started.
						writeToLog("Thread" + hashCode()
								+ " myparent " + myParentHashcode + " vs "
								+ getArticleMenu().hashCode() + " mytime "
										+ myTime + " vs " + checkFileLastMod
								+ ": found " + al.size()
								+ " prices to cache:");

						UserSession session = new UserSession();
						session.initialise(WebSite.this);

						ShoppingBasket tempShoppingBasket = new ShoppingBasket(
								session);
						
						boolean aborted = false;
						int count = 0;
						int count1 = 0;
						
						int allcount = 0;
						conn = null;
						stmt = null;
						
						try {

							conn = getConnection();
							stmt = conn.createStatement();
							
							for (int i = 0; i < al.size(); i++) {

								int vendorArticleId = al.get(i);

								checkFileLastMod = 0;
								try {
									// lastModified() returns 0 when version_model.txt is missing,
									// so a missing file never triggers the restart abort below.
									File checkFile = new File(getWebSitePath() + "version_model.txt");
									checkFileLastMod = checkFile.lastModified();
								} catch (Exception ex) {
									writeToLog("Could not get version_model_txt last modified date, reason: " + ex.getMessage());
								}
								
								if (isInitialising() || checkFileLastMod > myTime) { // Detect any restart of initialiser
									
									writeToLog("Thread" + hashCode()
										+ " myparent " + myParentHashcode + " vs "
										+ getArticleMenu().hashCode()
										+ " mytime "
											+ myTime + " vs " + checkFileLastMod + ":"
										+ "Restart detected! price caching aborted at "
										+ allcount + " prices cached");

									aborted = true;
									break;
									
								}
								
								// A null result is treated as a restart and ends the loop, as is a
								// set initialising flag or a newer version_model.txt.
								Pair pair = getArticleMenu()
										.addDiscountPriceAndDescToCache(conn,
												vendorArticleId,
												tempShoppingBasket);

								if (pair == null) {

									writeToLog("Thread" + hashCode()
											+ " myparent " + myParentHashcode
											+ " vs "
											+ getArticleMenu().hashCode()
											+ ":"
											+ "Restart detected! price caching aborted at "
											+ allcount + " prices cached");

									aborted = true;
									break;
									
								}

								count++;
								allcount++;
								if (count >= 500
										|| (initialising && count >= 100))	 { // Log progress more often while initialising
									count = 0;
									writeToLog("Thread" + hashCode()
											+ " myparent " + myParentHashcode
											+ " vs "
											+ getArticleMenu().hashCode()
											+ " mytime "
											+ myTime + " vs " + checkFileLastMod + ":"
											+ "  " + allcount + " prices cached "
											+ al.size());
									
								}
								
								count1++;
								// The database flag is polled every 50 articles rather than every
								// one, which limits the extra queries on long lists.
								if (count1 >= 50) {
									
									count1 = 0;
									
									// Detect initialising (from other servlet/thread)
									boolean isDbInitialising = Domain
											.isWebsiteInitialising(stmt);

									if (isDbInitialising) {
										writeToLog("Thread" + hashCode()
												+ " myparent "
												+ myParentHashcode
												+ " vs "
												+ getArticleMenu().hashCode()
												+ ":"
												+ "Restart detected! price caching aborted at "
												+ allcount + " prices cached");
										aborted = true;
										break;
									}
								}
								
								// One basket is reused for every article, so its rows must be
								// cleared before the next price is computed.
								tempShoppingBasket.removeAllConsoleTableRows();
								
							}

							al = null;
							session = null;
							tempShoppingBasket = null;	
							
						} catch (Exception ex) {
							writeToLog(ex);
						} finally {
							try {
								if (stmt != null) {
									stmt.close();
								}
							} catch (Exception exi) {
							}
							releaseConnection(conn);
						}
						
						if (!aborted)

							writeToLog("Thread" + hashCode() + ":"
									+ "Caching price information completed");
						
					} catch (Exception ex) {

						writeToLog(ex);
						writeToLog("Thread" + hashCode() + ":"
								+ "Caching price information aborted due to previous exception");
						
					}
				}

			});
			t.start();
		}

		initialised = true;
		return initialised;
	}

	/**
	 * These are set to true in checkDynamicTables when the matching redirects are cached.
	 */

	private void loadStagingLiveService()
	{
		try
		{
			File stagingLiveServiceKeyFile = new File(getWebSitePath() + "stagingliveservice.key");
			if ( stagingLiveServiceKeyFile.exists() && getWebSiteURL() != null)
			{
				if (getWebSiteURL().toLowerCase().replace("https://", "").replace("http://", "").startsWith("staging"))
				{
					this.stagingLiveServiceStagingSite = true;
					this.stagingLiveServiceLiveSite = false;
					writeToLog("   staging site detected within staging/live setup" );
				}
				else
				{
					this.stagingLiveServiceStagingSite = false;
					this.stagingLiveServiceLiveSite = true;
					writeToLog("   live site detected within staging/live setup");
				};
			};
		}
		catch(Exception e) { writeToLog(e); };
		// This runs even after an exception, so a failed check is also logged as not detected.
		if (! isStagingLiveServiceLiveSite() && ! isStagingLiveServiceStagingSite() )
		{
			writeToLog("   staging/live configuration not detected");
		};
	};

	public void checkDynamicTables()
	throws Exception
	{

	  Connection connection = null;
	  Statement statement = null;
	  try
	  {
		  connection = getConnection();
		  statement = connection.createStatement();
		  //Get all tables name
		  ResultSet rs = statement.executeQuery("show tables");

		  // The flags are only ever set to true here, never reset to false.
		  while(rs.next()){
		    String tableName = rs.getString(1);
		    if ("meta_tag".equalsIgnoreCase(tableName))
		    	setMetaTagTable(true);
		    if ("text_override".equalsIgnoreCase(tableName))
		    	setTextOverrideTable(true);
		    if ("meta_redirect".equalsIgnoreCase(tableName))
		    	setMetaRedirectTable(true);
		  };
			boolean usingLatestTableSchema = false;
			if ( isMetaTagTable())
			{
				try
				{
					String sql = null;
					sql = "show columns from meta_tag like 'root_vendor_article_id'";
					rs = statement.executeQuery(sql);
					usingLatestTableSchema = rs.next();
					rs.close();
				}
				catch(Exception ee)
				{
					writeToLog("Could not check latest schema for table meta_tag. Reason: " + ee.getMessage());
				};

				// Added with DEFAULT 2, then every row is set to getRootId() in a second
				// statement. Each step commits on its own, so a failure after the ALTER leaves the
				// column holding 2. Errors are logged and not thrown.
				if ( ! usingLatestTableSchema)
				{
					String sql = "";
					try
					{
						sql = "ALTER TABLE `meta_tag` ADD COLUMN `root_vendor_article_id` INTEGER DEFAULT 2 AFTER `title_status`";
						statement.executeUpdate(sql);
						connection.commit();
						writeToLog("  Added column root_vendor_article_id to table meta_tag");
						sql = "update meta_tag set root_vendor_article_id = " + getRootId();
						statement.executeUpdate(sql);
						connection.commit();
						writeToLog("  Update column root_vendor_article_id with " + getRootId());
					}
					catch(Exception ee)
					{
						writeToLog(sql);
						writeToLog("Could not alter table meta_tag. Reason: " + ee.getMessage());
					};
				};
			}
			if ( ! isTextOverrideTable())
			{
				TextOverride textOverride = getPersistenceManager().getTextOverride();
				// The flag is set so that later checks skip creating the table.
				textOverride.createTable(connection);
				setTextOverrideTable(true);
			};

			// This runs before the redirect counts below, which read meta_redirect.
			if ( ! isMetaRedirectTable())
				buildMetaRedirectInfo();

			usingLatestTableSchema = false;
			try
			{
				String sql = null;
				sql = "show columns from transaction_info like 'basket_total'";
				rs = statement.executeQuery(sql);
				usingLatestTableSchema = rs.next();
				rs.close();
			}
			catch(Exception ee)
			{
				writeToLog("Could not check latest schema for table transaction_info. Reason: " + ee.getMessage());
			};

			// basket_total is the last of the five columns added below, so its presence is taken
			// to mean all of them exist. If the check itself fails, the flag stays false and the
			// ALTERs are tried anyway.
			if ( ! usingLatestTableSchema)
			{
				try
				{
					// Each ALTER swallows its own error, so a column that already exists does not
					// stop the rest. The order matters because later columns are placed AFTER
					// earlier ones. payment_gateway_txn_id also goes after transaction_id, so it
					// ends up ahead of payment_gateway_security_key.
					String sql = "ALTER TABLE `transaction_info` ADD COLUMN `payment_gateway_security_key` VARCHAR(55) DEFAULT null AFTER `transaction_id`";
					try{ statement.executeUpdate(sql);}catch(Exception e) {};
					sql = "ALTER TABLE `transaction_info` ADD COLUMN `payment_gateway_txn_id` VARCHAR(55) DEFAULT null AFTER `transaction_id`";
					try{ statement.executeUpdate(sql);}catch(Exception e) {};
					sql = "ALTER TABLE `transaction_info` ADD COLUMN `primary_email_address` VARCHAR(85) DEFAULT null AFTER `payment_gateway_security_key`";
					try{ statement.executeUpdate(sql);}catch(Exception e) {};
					sql = "ALTER TABLE `transaction_info` ADD COLUMN `basket_description` VARCHAR(255) DEFAULT null AFTER `primary_email_address`";
					try{ statement.executeUpdate(sql);}catch(Exception e) {};
					sql = "ALTER TABLE `transaction_info` ADD COLUMN `basket_total` float DEFAULT null AFTER `basket_description`";
					try{ statement.executeUpdate(sql);}catch(Exception e) {};

					connection.commit();
					writeToLog("  Added column payment_gateway_txn_id and payment_gateway_security_key to table transaction_info");
					// An index that already exists makes this fail, and the error is ignored.
					sql = "create index ndx_trans_info_pg_txn_id ON transaction_info (payment_gateway_txn_id)";
					try{ statement.executeUpdate(sql);}catch(Exception e) {};
					connection.commit();
					writeToLog("  Created index on table transaction_info for payment_gateway_txn_id");
				}
				catch(Exception ee)
				{
					writeToLog(ee);
					throw ee;
				};
			};
			try
			{
				rs = null;
				String sql1 = "select count(*) from meta_redirect where oldURL like '%.irc'";
				rs = statement.executeQuery(sql1);
				if ( rs.next())
				{
					if ( rs.getInt(1) > 0)
					{
						this.setIrcRedirectsExist(true);
						writeToLog("irc page redirects enabled");
						this.metaRedirectCacheIRC = true;
						this.setMetaRedirects(1, statement);
					};
				};
				sql1 = "select count(*) from meta_redirect where oldURL like '%.ir'";
				rs = statement.executeQuery(sql1);
				if ( rs.next())
				{
					if ( rs.getInt(1) > 0)
					{
						this.setIrRedirectsExist(true);
						// only cache the ir redirects when there are few of them
						if ( rs.getInt(1) < 200)
						{
							metaRedirectCacheIR = true;
							this.setMetaRedirects(2, statement);
						};
						writeToLog("ir page redirects enabled");
					};
				};
			}
			catch(Exception ee) { writeToLog(ee); };
	  }
	  finally
	  {
		  if ( statement != null )
			  statement.close();
		  if ( connection != null )
		  	releaseConnection(connection);
	  };
	};

	public static class RetryAdapter
	{
		public RetryAdapter(WebSite website, Statement stmt, String sql, String exceptionMassagePrefix, int numRetries) throws SQLException
		{
			this(website, stmt, sql, exceptionMassagePrefix, numRetries, true);
		};

		public RetryAdapter(WebSite website, Statement stmt, String sql, String exceptionMassagePrefix, int numRetries, boolean allowCommit) throws SQLException
		{
			int retryCount = 0;
			// The retry loop runs inside the constructor, so building the object performs the
			// update. numRetries is the total number of attempts: with 3, the statement runs up to
			// three times and sleeps twice. With 0 or less it never runs and nothing is thrown.
			while (retryCount < numRetries)
			{
				try
				{
					retryCount++;
					stmt.executeUpdate(sql);
					if (allowCommit)
						stmt.getConnection().commit();
					break;
				}
				catch( SQLException ere )
				{
					// The last failure is rethrown without being logged; only the earlier failures
					// reach the log. Only SQLException is retried, and any other exception leaves
					// at once.
					if ( retryCount >= numRetries )
						throw ere;
					if ( website != null )
						website.writeToLog( exceptionMassagePrefix + ": " + ere.getMessage() + " sql: " + sql);
					try
					{
						// Each wait is 10000 to 11999 ms, so three attempts can spend about 24 s
						// waiting before the final exception. The random part keeps callers that
						// fail together from retrying in step. An interrupted sleep is ignored and
						// the retry goes on.
						Random generator = new Random();
						int randomNum = generator.nextInt(2000);
						Thread.sleep(10000 + randomNum); // delay on retry
					}
					catch(Exception eee) { };
				};
			};
		};

		/**
		 * Same retry rules as the Statement form, but it always commits and does not log the SQL
		 * text.
		 */
		public RetryAdapter(WebSite website, PreparedStatement pstmt, String exceptionMassagePrefix, int numRetries) throws SQLException
		{
			int retryCount = 0;
			while (retryCount < numRetries)
			{
				try
				{
					retryCount++;
					pstmt.executeUpdate();
					pstmt.getConnection().commit();
					break;
				}
				catch( SQLException ere )
				{
					if ( retryCount >= numRetries )
						throw ere;
					if ( website != null )
						website.writeToLog( exceptionMassagePrefix + ": " + ere.getMessage());
					try
					{
						Random generator = new Random();
						int randomNum = generator.nextInt(2000);
						Thread.sleep(10000 + randomNum); // delay on retry
					}
					catch(Exception eee) { };
				};
			};
		};
	};

	public String getMasterArticleIndexQuantitUpdateSQL(String additionalWhereClause, String createdBy)
	{
	  // createdBy and additionalWhereClause are pasted into the SQL text as given. The clause
	  // follows the last join. On a duplicate key only the three cache columns are overwritten.
	  // Per leaf the value is quantity - max override + adjustments, for example 10 - 3 + (-1) =
	  // 6, with null quantities counted as 0.
	  String sql = "" +
				"\n INSERT INTO master_article_index (vendor_article_id,root_vendor_article_id,created_by,cache_visible_quantity, cache_quantity, cache_reserved_quantity) " +
			    "\n select distinct mai.vendor_article_id, mai.root_vendor_article_id, '" + createdBy + "', " + // fixed quantity of 999 for the non-stock article and order types
		    	"\n\t\t case when a.article_type_domain_id in (1013,1015) or va.order_type_domain_id in (5051,5056) then " +
		    	"\n\t\t\t     999  " +
		    	"\n\t\t else   " + // START master/options case
		    	"\n\t\t    /* CASE1: master article with options, get the options qty */ " +
		    	"\n\t\t    case when a.article_type_domain_id = 1010 and mai.cache_is_leaf = 0 then " +
		    	"\n\t\t     (  " +
		    	"\n\t\t     select sum(case when va9.order_type_domain_id = 5051 or va9.order_type_domain_id = 5056 then 999 else case when va9.quantity is null then 0 else va9.quantity end end \n\t\t     + (select case when sum(adj.quantity) is null then 0 else sum(adj.quantity) end from vendor_article_stock_adj adj where adj.vendor_article_id = mai9.vendor_article_id)) " +
		    	"\n\t\t     from master_article_index mai9  " +
		    	"\n\t\t \t    inner join vendor_article va9 on va9.vendor_article_id = mai9.vendor_article_id " +
		    	"\n\t\t \t    inner join article a9 on a9.article_id = va9.article_id   " +
		    	"\n\t\t \t  where mai9.master_vendor_article_id = mai.master_vendor_article_id and mai9.root_vendor_article_id = mai.root_vendor_article_id and mai9.cache_is_leaf = 1 " +
		    	"\n\t\t \t       ) " +
		    	"\n" +
				"\n\t\t    else  " +
				"\n\t\t\t/* CASE2: either option or leaf article, just get the quantity */ " +
		    	"\n\t\t \t     (select sum(case when va9.order_type_domain_id = 5051 or va9.order_type_domain_id = 5056 then 999 else case when va9.quantity is null then 0 else va9.quantity end end - (select max(case when vac9.override_quantity is null then 0 else vac9.override_quantity end) " +
		    	"\n\t\t \t       from vendor_article_clsfn vac9  " +
		    	"\n\t\t \t      where vac9.vendor_article_id2 = mai9.vendor_article_id " +
		    	"\n\t\t         )  " +
		    	"\n\t\t \t  + (select case when sum(adj.quantity) is null then 0 else sum(adj.quantity) end from vendor_article_stock_adj adj where adj.vendor_article_id = mai9.vendor_article_id))  " +
		    	"\n\t\t \t      from master_article_index mai9 inner join vendor_article va9 on va9.vendor_article_id = mai9.vendor_article_id inner join article a9 on a9.article_id = va9.article_id " +
		    	"\n\t\t \t       where mai9.visible_master_vendor_article_id = mai.visible_master_vendor_article_id and mai9.root_vendor_article_id = mai.root_vendor_article_id and mai9.cache_is_leaf = 1 " +
		    	"\n\t\t \t       ) " +
		    	"\n\t\t \t end  " +
		    	"\n\t\t end, " +
	    		"\n " +
		    	"\n      (select sum(case when va9.order_type_domain_id = 5056 then 999 else case when va9.quantity is null then 0 else va9.quantity end end " +
		    		"\n            \t\t \t\t - (select max(case when vac9.override_quantity is null then 0 else vac9.override_quantity end) " +
		    		"\n            \t\t \t\t    from vendor_article_clsfn vac9  " +
		    		"\n            \t\t \t\t    where vac9.vendor_article_id2 = mai9.vendor_article_id  " +
		    		"\n            \t\t \t\t    and (a9.article_type_domain_id = 1016"
		    		+ " or vac9.vendor_article_clsfn_id = vac.vendor_article_clsfn_id)) " +
		    "\n " +
		    "\n            \t\t \t\t          + (select case when sum(adj.quantity) is null then 0 else sum(adj.quantity) end " +
		    "\n            \t\t \t\t                from vendor_article_stock_adj adj  " +
		    "\n            \t\t \t\t                where adj.vendor_article_id = mai9.vendor_article_id)) " +
		    "\n " +
	    		"\n            \t\t \t\t            from master_article_index mai9  " +
	    		"\n            \t\t \t\t              inner join vendor_article va9 on va9.vendor_article_id = mai9.vendor_article_id " +
	    		"\n            \t\t \t\t              inner join article a9 on a9.article_id = va9.article_id  " +
                "\n            \t\t \t\t            where mai9.visible_master_vendor_article_id = mai.visible_master_vendor_article_id " +
                "\n                                       and mai9.root_vendor_article_id = mai.root_vendor_article_id " +
            	"\n                                            and (mai9.cache_is_visible_as_listing = 1 or mai9.cache_website_display_mode_domain_id <> 7601 or va9.vendor_article_id = va.vendor_article_id or exists(select 1 from vendor_article_clsfn vac9 where vac9.vendor_article_id2 = va9.vendor_article_id and vac9.vendor_article_id1 = va.vendor_article_id) or exists(select 1 from vendor_article_clsfn vac9 inner join vendor_article_clsfn vac9a on vac9a.vendor_article_id2 = vac9.vendor_article_id1 where vac9.vendor_article_id2 = va9.vendor_article_id and vac9a.vendor_article_id1 = va.vendor_article_id)) " +
            	"\n           \t\t \t\t                   and mai9.cache_is_leaf = 1), " +
            	"\n      coalesce((select sum(adj.quantity) from vendor_article_stock_adj adj where adj.vendor_article_id = mai.vendor_article_id),0)  " +
	    		"\n from vendor_article_clsfn vac inner join vendor_article va on va.vendor_article_id = vac.vendor_article_id2  inner join master_article_index mai on mai.vendor_article_id = va.vendor_article_id inner join article a on a.article_id = va.article_id " + additionalWhereClause +
	    		"\n FOR UPDATE  " +
	    		"\n ON DUPLICATE KEY UPDATE cache_visible_quantity=VALUES(cache_visible_quantity), cache_quantity=VALUES(cache_quantity), cache_reserved_quantity=VALUES(cache_reserved_quantity) ";

      return sql;
	};

	public String getMasterArticleIndexQuantitUpdateSQLPart1(boolean fromTrigger)
	{
        // Parts 1 to 4 run in order: create, fill, upsert from, drop. fromTrigger adds a "t" so
        // the trigger path uses its own table name. IF NOT EXISTS keeps an existing table and its
        // rows, so Part 4 must run before the next Part 2 or the insert can meet duplicate keys.
	    return "CREATE TEMPORARY TABLE IF NOT EXISTS `temp_inclusion_list3" + (fromTrigger ? "t" : "") + "` (`root_vendor_article_id` int(11) default '0', `visible_master_vendor_article_id` int(11) default '0',  `quantity` int(11) NULL default NULL, `visible_quantity` int(11) NULL default NULL, `clsfn_override_quantity` int(11) NULL default NULL, `reserved_quantity` int(11) NULL default NULL, PRIMARY KEY  (`visible_master_vendor_article_id`,`root_vendor_article_id`) )";
	};

	public String getMasterArticleIndexQuantitUpdateSQLPart2(String additionalWhereClause, boolean fromTrigger)
	{
	    // One row per (root, visible master), matching the temp table's primary key. quantity
	    // counts 999 for types 1013/1015 or order type 5051, while visible_quantity counts 999
	    // only for 5056. reserved_quantity sums adjustments over every article sharing the visible
	    // master.
	    String sql = "insert into temp_inclusion_list3" + (fromTrigger ? "t" : "") + " (`root_vendor_article_id`, `visible_master_vendor_article_id` ,`quantity`, `visible_quantity`,`clsfn_override_quantity` ,`reserved_quantity`)" +
		    	"\n select distinct root_vendor_article_id, visible_master_vendor_article_id, " +
		    	"\n  sum(case when a.article_type_domain_id in (1013,1015) or va.order_type_domain_id = 5051 then 999 else case when va.quantity is null then 0 else va.quantity end end), " +
		    	"\n  sum(case when va.order_type_domain_id = 5056 then 999 else case when va.quantity is null then 0 else va.quantity end end), " +
		    	"\n  coalesce((select max(case when vac9.override_quantity is null then 0 else vac9.override_quantity end) from vendor_article_clsfn vac9  where vac9.vendor_article_id2 = mai.vendor_article_id) ,0), " +
				"\n  coalesce((select sum(case when adj.quantity is null then 0 else adj.quantity end) from vendor_article_stock_adj adj inner join master_article_index mai9c on mai9c.vendor_article_id = adj.vendor_article_id where mai9c.visible_master_vendor_article_id = mai.visible_master_vendor_article_id),0) " +
		    	"\n from master_article_index mai inner join vendor_article va on va.vendor_article_id = mai.vendor_article_id " + additionalWhereClause + " inner join article a on a.article_id = va.article_id " +
		    	"\n where visible_master_vendor_article_id is not null " +
		    	"\n group by root_vendor_article_id, visible_master_vendor_article_id ";
		    return sql;
    };

	public String getMasterArticleIndexQuantitUpdateSQLPart3(String additionalWhereClause, String createdBy, boolean fromTrigger)
	{
		String sql = "INSERT INTO master_article_index (vendor_article_id,root_vendor_article_id,created_by,cache_visible_quantity, cache_quantity, cache_reserved_quantity) " +
				"\n select distinct mai.vendor_article_id, mai.root_vendor_article_id, 'websiteupd', " +
				" \n case when a.article_type_domain_id in (1013,1015) or va.order_type_domain_id in (5051,5056) then 999 else ";

		// Each value is quantity - override + reserved, for example 40 - 5 + (-3) = 32. A hidden
		// leaf of type 1016 uses its own va.quantity instead, for example 8 - 5 - 3 = 0, and a
		// null quantity gives 0.
		sql = sql +
				"\n  case when mai.cache_is_visible_as_listing = 0 and mai.cache_is_leaf = 1 and a.article_type_domain_id = 1016 then " +
				"\n   case when va.quantity is null then 0 else va.quantity - til3.clsfn_override_quantity + til3.reserved_quantity end  " +
				"\n  else " +
				" \n   til3.quantity - til3.clsfn_override_quantity + til3.reserved_quantity " +
				"\n  end " +
				"\n end, " +
				"\n case when va.order_type_domain_id = 5056 then 999 else ";

		sql = sql +
				"\n  case when mai.cache_is_visible_as_listing = 0 and mai.cache_is_leaf = 1 and a.article_type_domain_id = 1016 then " +
				"\n   case when va.quantity is null then 0 else va.quantity - til3.clsfn_override_quantity + til3.reserved_quantity end  " +
				"\n  else " +
				" \n   case when til3.visible_quantity is null then 0 else til3.visible_quantity - til3.clsfn_override_quantity + til3.reserved_quantity end " +
				"\n  end " +
				"\n end, " +
				"\n til3.reserved_quantity " +
				"\n from vendor_article_clsfn vac inner join vendor_article va on va.vendor_article_id = vac.vendor_article_id2 " +
				" inner join master_article_index mai on mai.vendor_article_id = va.vendor_article_id " +
				"inner join temp_inclusion_list3" + (fromTrigger ? "t" : "") + " til3 on til3.root_vendor_article_id = mai.root_vendor_article_id and til3.visible_master_vendor_article_id = mai.visible_master_vendor_article_id " +
				"inner join article a on a.article_id = va.article_id " + additionalWhereClause +
				"\n FOR UPDATE " +
				"\n ON DUPLICATE KEY UPDATE cache_visible_quantity=VALUES(cache_visible_quantity), cache_quantity=VALUES(cache_quantity), cache_reserved_quantity=VALUES(cache_reserved_quantity) ";
		return sql;
	};

	public String getMasterArticleIndexQuantitUpdateSQLPart4(boolean fromTrigger)
	{
        // There is no IF EXISTS, so this fails unless Part 1 ran on the same connection.
	    return "DROP TABLE `temp_inclusion_list3" + (fromTrigger ? "t" : "") + "`";
	};

	public String getMasterListClassIndexSQLPart1()
	{
		String sql =
				"\n INSERT INTO master_list_class_index (root_vendor_article_id, list_class_clsfn_domain_id, list_class_type_domain_id, list_class_hdr_id, list_class_id, description, member_count, visible_member_count)  " +
						"\n select " +
						"\n  mai.root_vendor_article_id, " +
						"\n  lcc.list_class_clsfn_domain_id,  lcc.list_class_type_domain_id , lc.list_class_hdr_id, " +
						"\n  lc.list_class_id, lc.description, count(distinct mai.visible_master_vendor_article_id), " +
						"\n  count(distinct case when mai.cache_visible_quantity > 0 then mai.visible_master_vendor_article_id else null end) " +
						"\n  from list_class lc " +
						"\n  inner join list_class_clsfn lcc on lcc.list_class_id = lc.list_class_id " +
						"\n  inner join master_article_index mai on mai.vendor_article_id = lcc.object_id " +
						"\n  inner join vendor_article va on va.vendor_article_id = lcc.object_id inner join article a on a.article_id = va.article_id " +
						"\n  group by lcc.list_class_clsfn_domain_id,  lcc.list_class_type_domain_id , lc.list_class_hdr_id, lc.list_class_id, lc.description " +
						"\n  FOR UPDATE " +
						"\n  ON DUPLICATE KEY UPDATE description=VALUES(description), member_count=VALUES(member_count), visible_member_count=VALUES(visible_member_count) ";
		return sql;
	}

	/**
	 * This expects an alias vacd<num> to be joined earlier; with "2" it joins ds2 on vacd2. The
	 * outer join keeps rows with no matching scheme, and only offers strictly between offer_start
	 * and offer_end count.
	 */
	private static String getDSSubClause(String num) {
		String result = "\n      left outer join discount_scheme ds" + num + " on ds" + num + ".discount_scheme_id = vacd" + num + ".discount_scheme_id and ds" + num + ".scheme_type_domain_id = 1080" +
				" and ds"+num+".activation_type_domain_id not in (1093,1094) and ds" + num + ".offer_start < now() and ds" + num + ".offer_end > now() ";
		return result;
	};

	// Builds the SQL that fills the non-discount cached price in the master article index
	// for rows whose cached price is still empty or zero.
	static String getMasterArticleIndexNonDiscountPriceCacheSQL(int root_vendor_article_id) {
		// A positive override (above 0.003) wins only when a classification index row matched. The
		// adjustment is added to it, with a null adjustment counted as 0. Otherwise the vendor
		// price is used. Both are cast to decimal(11,2). Example: override 10.00 with adjustment
		// 1.50 gives 11.50, while an override of 0.002 falls back to va.price.
		String priceShift = "case when vac.override_price is null or vac.override_price <= 0.003 or mci.vendor_article_id is null then cast(va.price as decimal(11,2)) else cast(vac.override_price+coalesce(va.price_adj,0) as decimal(11,2)) end";

		// The vac..vac12 joins walk up to 13 classification levels through vendor_article_id1 ->
		// vendor_article_id2. Each level joins its discount rows through getDSSubClause. The
		// HAVING counts require no ds description at any level, so any article reaching a discount
		// on any path is left out. Grouping keeps the lowest price across all paths. Only types
		// 1010, 1015 and 1016 with a positive price are taken, and types other than 1016 also need
		// a matching classification index row. The id is an int joined into the text directly, so
		// it needs no quoting. Existing rows with an empty or zero cache are overwritten by ON
		// DUPLICATE KEY, and their discount description is reset to ''.
		String insertSQL = "INSERT INTO master_article_index (vendor_article_id,root_vendor_article_id, cache_price, cache_discount_desc) \n select va.vendor_article_id, mai.root_vendor_article_id, min("+priceShift+"), '' "+
				"\n from article a "+
				" \n inner join vendor_article va on va.article_id = a.article_id "+
				"\n inner join master_article_index mai on mai.vendor_article_id = va.vendor_article_id and mai.root_vendor_article_id = "+root_vendor_article_id+" "+
				"\n inner join vendor_article_clsfn vac on vac.vendor_article_id2 = mai.master_vendor_article_id "+
				"\n left outer join master_clsfn_index mci on mci.vendor_article_id = vac.vendor_article_id1 and mci.root_vendor_article_id = "+root_vendor_article_id+" "+
				"\n  left outer join vendor_article_clsfn_discount vacd on vacd.vendor_article_clsfn_id = vac.vendor_article_clsfn_id  "+getDSSubClause("")+
				"\n  left outer join vendor_article_clsfn vac1 on vac1.vendor_article_id2 = vac.vendor_article_id1 "+
				" left outer join vendor_article_clsfn_discount vacd1 on vacd1.vendor_article_clsfn_id = vac1.vendor_article_clsfn_id "+getDSSubClause("1")+
				"\n  left outer join vendor_article_clsfn vac2 on vac2.vendor_article_id2 = vac1.vendor_article_id1 "+
				" left outer join vendor_article_clsfn_discount vacd2 on vacd2.vendor_article_clsfn_id = vac2.vendor_article_clsfn_id  "+getDSSubClause("2")+
				"\n  left outer join vendor_article_clsfn vac3 on vac3.vendor_article_id2 = vac2.vendor_article_id1 "+
				" left outer join vendor_article_clsfn_discount vacd3 on vacd3.vendor_article_clsfn_id = vac3.vendor_article_clsfn_id  "+getDSSubClause("3")+
				"\n  left outer join vendor_article_clsfn vac4 on vac4.vendor_article_id2 = vac3.vendor_article_id1 "+
				" left outer join vendor_article_clsfn_discount vacd4 on vacd4.vendor_article_clsfn_id = vac4.vendor_article_clsfn_id  "+getDSSubClause("4")+
				"\n  left outer join vendor_article_clsfn vac5 on vac5.vendor_article_id2 = vac4.vendor_article_id1 "+
				" left outer join vendor_article_clsfn_discount vacd5 on vacd5.vendor_article_clsfn_id = vac5.vendor_article_clsfn_id  "+getDSSubClause("5")+
				"\n  left outer join vendor_article_clsfn vac6 on vac6.vendor_article_id2 = vac5.vendor_article_id1 "+
				" left outer join vendor_article_clsfn_discount vacd6 on vacd6.vendor_article_clsfn_id = vac6.vendor_article_clsfn_id  "+getDSSubClause("6")+
				"\n  left outer join vendor_article_clsfn vac7 on vac7.vendor_article_id2 = vac6.vendor_article_id1 "+
				" left outer join vendor_article_clsfn_discount vacd7 on vacd7.vendor_article_clsfn_id = vac7.vendor_article_clsfn_id  "+getDSSubClause("7")+
				"\n  left outer join vendor_article_clsfn vac8 on vac8.vendor_article_id2 = vac7.vendor_article_id1 "+
				" left outer join vendor_article_clsfn_discount vacd8 on vacd8.vendor_article_clsfn_id = vac8.vendor_article_clsfn_id  "+getDSSubClause("8")+
				"\n  left outer join vendor_article_clsfn vac9 on vac9.vendor_article_id2 = vac8.vendor_article_id1 "+
				" left outer join vendor_article_clsfn_discount vacd9 on vacd9.vendor_article_clsfn_id = vac9.vendor_article_clsfn_id  "+getDSSubClause("9")+
				"\n  left outer join vendor_article_clsfn vac10 on vac10.vendor_article_id2 = vac9.vendor_article_id1 "+
				" left outer join vendor_article_clsfn_discount vacd10 on vacd10.vendor_article_clsfn_id = vac10.vendor_article_clsfn_id "+getDSSubClause("10")+
				"\n  left outer join vendor_article_clsfn vac11 on vac11.vendor_article_id2 = vac10.vendor_article_id1 "+
				" left outer join vendor_article_clsfn_discount vacd11 on vacd11.vendor_article_clsfn_id = vac11.vendor_article_clsfn_id  "+getDSSubClause("11")+
				"\n  left outer join vendor_article_clsfn vac12 on vac12.vendor_article_id2 = vac11.vendor_article_id1 "+
				" left outer join vendor_article_clsfn_discount vacd12 on vacd12.vendor_article_clsfn_id = vac12.vendor_article_clsfn_id  "+getDSSubClause("12")+"\n where a.article_type_domain_id in (1010,1015,1016) and va.price > 0 and (a.article_type_domain_id = 1016 or mci.vendor_article_id is not null)" +
				" and (mai.cache_price is null or mai.cache_price = 0) \n group by va.vendor_article_id, mai.root_vendor_article_id \n  having  count(ds.description) = 0         and count(ds1.description) = 0         and count(ds2.description) = 0         and count(ds3.description) = 0         and count(ds4.description) = 0         and count(ds5.description) = 0         and count(ds6.description) = 0         and count(ds7.description) = 0         and count(ds8.description) = 0         and count(ds9.description) = 0         and count(ds10.description) = 0         and count(ds11.description) = 0         and count(ds12.description) = 0 \n FOR UPDATE ON DUPLICATE KEY UPDATE cache_price=VALUES(cache_price),cache_discount_desc=VALUES(cache_discount_desc)";

		
		return insertSQL;
		
	}

   
    /**
     * Root vendor_article_id that every statement below is restricted to.
     */
    
    /**
     * Clears this root's rows from both index tables and commits, repairs vendor_article_clsfn
     * links, then inserts menu levels 1 to 7, the root at level 0, and the options index. Every
     * step runs on the caller's statement and commits on its connection.
     */
    void addCategoriesToMasterClsfnIndex(Statement stmt) throws Exception {
        // Set to true to log numbered checkpoints; the unguarded writeToLog calls run either way.
        boolean debug = false;
        if (debug) {
            writeToLog("addCategoriesToMasterClsfnIndex:10");
        }

        //Delete any categories from this root in master_clsfn_index
        String sql = "select vendor_article_id from master_clsfn_index where root_vendor_article_id = " + getRootId();
        // The delete text stops after "in ", so it is only complete once a list of ids is appended
        // to it.
        String delSql = "delete from master_clsfn_index where root_vendor_article_id = " + getRootId() + " and vendor_article_id in ";
        TransactionManager.performDeleteRows(stmt, sql, delSql, 
            null,
            true,
            true
        );
        if (debug) {
            writeToLog("addCategoriesToMasterClsfnIndex:20");
        }
        // Each clear is committed on its own, so if a later step throws, master_clsfn_index holds
        // no rows for this root until the method runs again.
        stmt.getConnection().commit();
        if (debug) {
            writeToLog("addCategoriesToMasterClsfnIndex:30");
        }
        
        //Delete any categories from this root in master_clsfn_and_options_index
        sql = "select vendor_article_id from master_clsfn_and_options_index where root_vendor_article_id = " + getRootId();
        delSql = "delete from master_clsfn_and_options_index where root_vendor_article_id = " + getRootId() + " and vendor_article_id in ";
        TransactionManager.performDeleteRows(stmt, sql, delSql, 
            null,
            true,
            true
        );
        if (debug) {
            writeToLog("addCategoriesToMasterClsfnIndex:40");
        }
        stmt.getConnection().commit();
        if (debug) {
            writeToLog("addCategoriesToMasterClsfnIndex:50");
        }

        boolean loop=true;
        int counter = 0;
        while (loop) {
            //Fix any duplicate category links
            sql = 
                "select min(vac.vendor_article_clsfn_id),va.vendor_article_id " +
                "from vendor_article va, article a, vendor_article_clsfn vac " +
                "where a.article_id=va.article_id and a.article_type_domain_id = 1013 " +
                "and vac.vendor_article_id2 = va.vendor_article_id " +
                "group by va.vendor_article_id " +
                "having count(*) > 1 ";

            ResultSet rs = stmt.executeQuery(sql);
            // Every id is read before any delete runs, since executing another statement on stmt
            // closes the ResultSet it still has open.
            ArrayList<Integer> al = new ArrayList<Integer>();
            while (rs.next()) {
                al.add(rs.getInt(1));
                writeToLog("CATEGORY WITH DUPLICATE PARENT CATEGORY DETECTED: deleting vendor_article_clsfn for vendor_article_clsfn_id = " + rs.getInt(1) + " for vendor_article_id: " + rs.getInt(2) + "   sql: " + sql);
            }        
            for (int i=0; i < al.size(); i++) {
                sql = 
                    "delete from vendor_article_clsfn " +
                    "where vendor_article_clsfn_id = " + al.get(i);
                // RetryAdapter is constructed only for what its constructor does; the instance is
                // not kept.
                new RetryAdapter(
                    null,
                    stmt,
                    sql,
                    "Controlled exception building master_clsfn_index (retry in 10 seconds)",
                    3
                );
            }
            // One pass deletes only the lowest vendor_article_clsfn_id per child. A child with
            // three parent links (ids 5, 8 and 12) loses 5 on the first pass and 8 on the second,
            // and the third pass finds nothing, leaving only 12. The counter allows at most 52
            // passes even if rows keep turning up.
            if (counter++ > 50 || al.size() <= 0 ) {
               loop = false;
            }
        }
        
        
        if (debug) {
            writeToLog("addCategoriesToMasterClsfnIndex:60");
        }
        loop=true;
        counter = 0;
        while (loop) {
            //Delete any categories that have an article as the parent category
            sql = 
                "select vac.vendor_article_clsfn_id " +
                " from vendor_article_clsfn vac " +
                " inner join vendor_article va1 on va1.vendor_article_id = vac.vendor_article_id1 " +
                " inner join article a1 on a1.article_id = va1.article_id and a1.article_type_domain_id = 1010 " +
                " inner join vendor_article va2 on va2.vendor_article_id = vac.vendor_article_id2 " +
                " inner join article a2 on a2.article_id = va2.article_id and a2.article_type_domain_id = 1013 ";
            ResultSet rs = stmt.executeQuery(sql);
            ArrayList<Integer> al = new ArrayList<Integer>();
            while (rs.next()) {
                al.add(rs.getInt(1));
                writeToLog("CATEGORY WITH ARTICLE AS PARENT DETECTED: deleting vendor_article_clsfn for vendor_article_clsfn_id = " + rs.getInt(1) + "   sql: " + sql);
            }        
            for (int i=0; i < al.size(); i++) {
                sql = 
                    "delete from vendor_article_clsfn " +
                    "where vendor_article_clsfn_id = " + al.get(i);
                new RetryAdapter(
                    null,
                    stmt,
                    sql,
                    "Controlled exception building master_clsfn_index (retry in 10 seconds)",
                    3
                );
            }
            // Each pass removes every link the query found, so the next pass normally finds none
            // and ends the loop. The same 52-pass limit applies.
            if (counter++ > 50 || al.size() <= 0 ) {
               loop = false;
            }
        }
        
        if (debug) {
            writeToLog("addCategoriesToMasterClsfnIndex:70");
        }
        

        //Find orphaned categories (not part of the web brochure) that have an override price
        //and clear that price
        sql = 
            "select vac.vendor_article_clsfn_id, va2.vendor_article_code " +
            "from vendor_article_clsfn vac " +
            " left outer join vendor_article va1 on va1.vendor_article_id = vac.vendor_article_id1 " +
            " left outer join vendor_article va2 on va2.vendor_article_id = vac.vendor_article_id2 " +
            " left outer join article a2 on a2.article_id = va2.article_id " +
            "where (va1.vendor_article_id is null or va2.vendor_article_id is null) " +
            "and a2.article_type_domain_id = 1010 " +
            "and vac.override_price is not null";
        // This has to run before the negation step below. Both queries reach article through va2,
        // and once vendor_article_id2 is negated va2 no longer joins, so those rows would not be
        // found here.
        ResultSet rs = stmt.executeQuery(sql);
        ArrayList<Integer> al = new ArrayList<Integer>();
        while (rs.next()) {
            al.add(rs.getInt(1));
            writeToLog("ORPHANED CATEGORY (NOT PART OF WEB BROCHURE) WITH OVERRIDE PRICE DETECTED: setting the override price to null: " + rs.getString(2) + "   sql: " + sql);
        }        
        for (int i=0; i < al.size(); i++) {
            sql = 
                "update vendor_article_clsfn " +
                "set override_price = null " +
                "where vendor_article_clsfn_id = " + al.get(i);
            new RetryAdapter(
                null,
                stmt,
                sql,
                "Controlled exception building master_clsfn_index (retry in 10 seconds)",
                3
            );
        }

        
        if (debug) {
            writeToLog("addCategoriesToMasterClsfnIndex:75");
        }

        //Find orphaned categories (not part of the web brochure) and negate their vendor_article_id2
        //Rows with vendor_article_clsfn.vendor_article_id1 = 9 are left unchanged
        sql = 
            "select vac.vendor_article_clsfn_id, va2.vendor_article_code " +
            "from vendor_article_clsfn vac " +
            "  left outer join vendor_article va1 on va1.vendor_article_id = vac.vendor_article_id1 " +
            "  left outer join vendor_article va2 on va2.vendor_article_id = vac.vendor_article_id2 " +
            "  left outer join article a2 on a2.article_id = va2.article_id " +
            " where va1.vendor_article_id is null " +
            "   and va2.vendor_article_id is not null " +
            "   and a2.article_type_domain_id = 1010 " +
            "   and vac.vendor_article_id1 <> 9 ";
        rs = stmt.executeQuery(sql);
        al = new ArrayList<Integer>();
        while (rs.next()) {
            al.add(rs.getInt(1));
            writeToLog("ORPHANED CATEGORY (NOT PART OF WEB BROCHURE) DETECTED: setting the vac.vendor_article_id2 to negative (* -1) for: " + rs.getString(2) + "  vendor_article_clsfn_id: " + rs.getInt(1) + "  sql: " + sql);
        }        
        for (int i=0; i < al.size(); i++) {
            // Multiplying by -1 makes vendor_article_id2 stop matching its vendor_article row, so
            // 345 becomes -345 and the link drops out of every join below. Multiplying by -1 again
            // restores it.
            sql = 
                "update vendor_article_clsfn " +
                "set vendor_article_id2 = (vendor_article_id2 * -1) " +
                "where vendor_article_clsfn_id = " + al.get(i);
            new RetryAdapter(
                null,
                stmt,
                sql,
                "Controlled exception removing orphaned categories (retry in 10 seconds)",
                3
            );
        }
        
        if (debug) {
            writeToLog("addCategoriesToMasterClsfnIndex:80");
        }
        //Collect the categories below the root, down to seven menu levels
        String delim = "";
        // Each union branch follows a chain of one to seven links down from the root. It stores
        // the last link's parent as parent_vendor_article_id and the chain length as menu_level,
        // and only the final node must have article_type_domain_id 1013. Level 1 joins on the
        // child, not the parent, so a child the root links to also gets a row for each of its
        // other parents. Union drops only rows equal in every column, so a node reachable at two
        // depths gets a row for each depth.
        sql = 
            "insert into master_clsfn_index (menu_level, root_vendor_article_id, parent_vendor_article_id, vendor_article_id, cache_short_description) " + delim +
            "select distinct 1, vac1.vendor_article_id1, vac2.vendor_article_id1, va2.vendor_article_id, va2.short_description " + delim +
            " from vendor_article_clsfn vac1 " + delim +
            "   inner join vendor_article_clsfn vac2 on vac2.vendor_article_id2 = vac1.vendor_article_id2 " + delim +
            "   inner join vendor_article va2 on va2.vendor_article_id = vac2.vendor_article_id2 " + delim +
            "   inner join article a2 on a2.article_id = va2.article_id and a2.article_type_domain_id = 1013 " + delim + 
            "where vac1.vendor_article_id1 = " + getRootId() + " " + delim + 
            "union " + delim +
            "select distinct 2, vac1.vendor_article_id1, vac2.vendor_article_id1, va2.vendor_article_id, va2.short_description " + delim +
            " from vendor_article_clsfn vac1 " + delim +
            "   inner join vendor_article_clsfn vac2 on vac2.vendor_article_id1 = vac1.vendor_article_id2 " + delim + 
            "   inner join vendor_article va2 on va2.vendor_article_id = vac2.vendor_article_id2 " + delim + 
            "   inner join article a2 on a2.article_id = va2.article_id and a2.article_type_domain_id = 1013 " + delim +  
            "where vac1.vendor_article_id1 = " + getRootId() + " " + delim +  
            "union " + delim +
            "select distinct 3, vac1.vendor_article_id1, vac2.vendor_article_id1, va2.vendor_article_id, va2.short_description " + delim +
            " from vendor_article_clsfn vac1 " + delim +
            "   inner join vendor_article_clsfn vac3 on vac3.vendor_article_id1 = vac1.vendor_article_id2 " + delim +
            "   inner join vendor_article_clsfn vac2 on vac2.vendor_article_id1 = vac3.vendor_article_id2 " + delim +
            "   inner join vendor_article va2 on va2.vendor_article_id = vac2.vendor_article_id2 " + delim +
            "   inner join article a2 on a2.article_id = va2.article_id and a2.article_type_domain_id = 1013 " + delim +
            "where vac1.vendor_article_id1 = " + getRootId() + " " + delim +
            "union " + delim +
            "select distinct 4, vac1.vendor_article_id1, vac2.vendor_article_id1, va2.vendor_article_id, va2.short_description " + delim +
            " from vendor_article_clsfn vac1 " + delim +
            "   inner join vendor_article_clsfn vac4 on vac4.vendor_article_id1 = vac1.vendor_article_id2 " + delim +
            "   inner join vendor_article_clsfn vac3 on vac3.vendor_article_id1 = vac4.vendor_article_id2 " + delim +
            "   inner join vendor_article_clsfn vac2 on vac2.vendor_article_id1 = vac3.vendor_article_id2 " + delim +
            "   inner join vendor_article va2 on va2.vendor_article_id = vac2.vendor_article_id2 " + delim +            
            "   inner join article a2 on a2.article_id = va2.article_id and a2.article_type_domain_id = 1013 " + delim +
            "where vac1.vendor_article_id1 = " + getRootId() + " " + delim +
            "union " + delim +
            "select distinct 5, vac1.vendor_article_id1, vac2.vendor_article_id1, va2.vendor_article_id, va2.short_description " + delim +
            " from vendor_article_clsfn vac1 " + delim +
            "   inner join vendor_article_clsfn vac5 on vac5.vendor_article_id1 = vac1.vendor_article_id2 " + delim +
            "   inner join vendor_article_clsfn vac4 on vac4.vendor_article_id1 = vac5.vendor_article_id2 " + delim +
            "   inner join vendor_article_clsfn vac3 on vac3.vendor_article_id1 = vac4.vendor_article_id2 " + delim +
            "   inner join vendor_article_clsfn vac2 on vac2.vendor_article_id1 = vac3.vendor_article_id2 " + delim +
            "   inner join vendor_article va2 on va2.vendor_article_id = vac2.vendor_article_id2 " + delim +            
            "   inner join article a2 on a2.article_id = va2.article_id and a2.article_type_domain_id = 1013 " + delim +
            "where vac1.vendor_article_id1 = " + getRootId() + " " + delim +
            "union " + delim +
            "select distinct 6, vac1.vendor_article_id1, vac2.vendor_article_id1, va2.vendor_article_id, va2.short_description " + delim +
            " from vendor_article_clsfn vac1 " + delim +
            "   inner join vendor_article_clsfn vac6 on vac6.vendor_article_id1 = vac1.vendor_article_id2 " + delim +
            "   inner join vendor_article_clsfn vac5 on vac5.vendor_article_id1 = vac6.vendor_article_id2 " + delim +
            "   inner join vendor_article_clsfn vac4 on vac4.vendor_article_id1 = vac5.vendor_article_id2 " + delim +
            "   inner join vendor_article_clsfn vac3 on vac3.vendor_article_id1 = vac4.vendor_article_id2 " + delim +
            "   inner join vendor_article_clsfn vac2 on vac2.vendor_article_id1 = vac3.vendor_article_id2 " + delim +
            "   inner join vendor_article va2 on va2.vendor_article_id = vac2.vendor_article_id2 " + delim +            
            "   inner join article a2 on a2.article_id = va2.article_id and a2.article_type_domain_id = 1013 " + delim +
            "where vac1.vendor_article_id1 = " + getRootId() + " " + delim +
            "union " + delim +
            "select distinct 7, vac1.vendor_article_id1, vac2.vendor_article_id1, va2.vendor_article_id, va2.short_description " + delim +
            " from vendor_article_clsfn vac1 " + delim +
            "   inner join vendor_article_clsfn vac7 on vac7.vendor_article_id1 = vac1.vendor_article_id2 " + delim +
            "   inner join vendor_article_clsfn vac6 on vac6.vendor_article_id1 = vac7.vendor_article_id2 " + delim +
            "   inner join vendor_article_clsfn vac5 on vac5.vendor_article_id1 = vac6.vendor_article_id2 " + delim +
            "   inner join vendor_article_clsfn vac4 on vac4.vendor_article_id1 = vac5.vendor_article_id2 " + delim +
            "   inner join vendor_article_clsfn vac3 on vac3.vendor_article_id1 = vac4.vendor_article_id2 " + delim +
            "   inner join vendor_article_clsfn vac2 on vac2.vendor_article_id1 = vac3.vendor_article_id2 " + delim +
            "   inner join vendor_article va2 on va2.vendor_article_id = vac2.vendor_article_id2 " + delim +            
            "   inner join article a2 on a2.article_id = va2.article_id and a2.article_type_domain_id = 1013 " + delim +
            "where vac1.vendor_article_id1 = " + getRootId() + " " + delim;
        writeToLog("Building master_clsfn_index");
        writeToLog(sql);
        if (debug) {
            writeToLog("addCategoriesToMasterClsfnIndex:90");
        }
        // An exception from this insert is logged and committed rather than thrown, so the root
        // row and the options index are still added even if the category rows are missing.
        try {
            new RetryAdapter(
                this,
                stmt,
                sql,
                "Controlled exception building master_clsfn_index (retry in 10 seconds)",
                3
            );
        } catch (Exception ee) {
            //Don't fail on the exception, just commit and log it
            stmt.getConnection().commit();
            writeToLog(ee);
        }

        //Add the root category itself at menu level 0
        try {
            // The root gets menu level 0 with parent 0 and a null description, inserted after the
            // other rows. A failure here is also logged and committed instead of thrown.
            sql = "insert into master_clsfn_index (menu_level, root_vendor_article_id, parent_vendor_article_id, vendor_article_id, cache_short_description) ";
            sql += " values (0," + getRootId() + ",0," + getRootId() + ",null) ";
            writeToLog(" build mci: additional sql: " + sql);
            new RetryAdapter(
                null,
                stmt,
                sql,
                "Controlled exception building master_clsfn_index addCategoriesToMasterClsfnIndex (retry in 10 seconds)",
                3
            );
        } catch (Exception ee) {
            //Don't fail on the exception, just commit and log it
            stmt.getConnection().commit();
            writeToLog(ee);
        }
        writeToLog(" build mci: additional sql complete");

        //Index for options
        writeToLog(" build mci: master_clsfn_and_options_index start");

        // This walks upward from each link: vac1 is the link to the item and vac2 to vac16 are
        // successive parent links. An item is kept if any of up to 16 links above it starts at the
        // root. For item under A under B under root, vac1 is (A, item), vac2 is (B, A) and vac3 is
        // (root, B), so vac3 matches. Items deeper than 16 links are not indexed, and no article
        // type is filtered here. This statement reads the field rootId where the others call
        // getRootId().
        sql = " insert into master_clsfn_and_options_index (root_vendor_article_id, vendor_article_id) " + 
            " select distinct " + rootId + ", vac1.vendor_article_id2 " +
            " from vendor_article_clsfn vac1  " +
            " left outer join vendor_article_clsfn vac2 on vac2.vendor_article_id2 = vac1.vendor_article_id1 " + 
            " left outer join vendor_article_clsfn vac3 on vac3.vendor_article_id2 = vac2.vendor_article_id1 " + 
            " left outer join vendor_article_clsfn vac4 on vac4.vendor_article_id2 = vac3.vendor_article_id1 " + 
            " left outer join vendor_article_clsfn vac5 on vac5.vendor_article_id2 = vac4.vendor_article_id1 " + 
            " left outer join vendor_article_clsfn vac6 on vac6.vendor_article_id2 = vac5.vendor_article_id1 " + 
            " left outer join vendor_article_clsfn vac7 on vac7.vendor_article_id2 = vac6.vendor_article_id1 " + 
            " left outer join vendor_article_clsfn vac8 on vac8.vendor_article_id2 = vac7.vendor_article_id1 " + 
            " left outer join vendor_article_clsfn vac9 on vac9.vendor_article_id2 = vac8.vendor_article_id1 " + 
            " left outer join vendor_article_clsfn vac10 on vac10.vendor_article_id2 = vac9.vendor_article_id1 " + 
            " left outer join vendor_article_clsfn vac11 on vac11.vendor_article_id2 = vac10.vendor_article_id1 " + 
            " left outer join vendor_article_clsfn vac12 on vac12.vendor_article_id2 = vac11.vendor_article_id1 " + 
            " left outer join vendor_article_clsfn vac13 on vac13.vendor_article_id2 = vac12.vendor_article_id1 " + 
            " left outer join vendor_article_clsfn vac14 on vac14.vendor_article_id2 = vac13.vendor_article_id1 " + 
            " left outer join vendor_article_clsfn vac15 on vac15.vendor_article_id2 = vac14.vendor_article_id1 " + 
            " left outer join vendor_article_clsfn vac16 on vac16.vendor_article_id2 = vac15.vendor_article_id1 " + 
            " where vac16.vendor_article_id1 = " + rootId + 
            " or vac15.vendor_article_id1 = " + rootId + 
            " or vac14.vendor_article_id1 = " + rootId + 
            " or vac13.vendor_article_id1 = " + rootId + 
            " or vac12.vendor_article_id1 = " + rootId + 
            " or vac11.vendor_article_id1 = " + rootId + 
            " or vac10.vendor_article_id1 = " + rootId + 
            " or vac9.vendor_article_id1 =  " + rootId + 
            " or vac8.vendor_article_id1 =  " + rootId + 
            " or vac7.vendor_article_id1 =  " + rootId + 
            " or vac6.vendor_article_id1 =  " + rootId + 
            " or vac5.vendor_article_id1 =  " + rootId + 
            " or vac4.vendor_article_id1 =  " + rootId + 
            " or vac3.vendor_article_id1 =  " + rootId + 
            " or vac2.vendor_article_id1 =  " + rootId + 
            " or vac1.vendor_article_id1 =  " + rootId;

        writeToLog(" build mci: master_clsfn_and_options_index sql: " + sql);

        // Unlike the two inserts above, a failure here is not caught and leaves the method with
        // the exception.
        new RetryAdapter(
            null,
            stmt,
            sql,
            "Controlled exception building master_clsfn_and_options_index in addCategoriesToMasterClsfnIndex (retry in 10 seconds)",
            3
        );
        writeToLog(" build mci: master_clsfn_and_options_index complete");
    }

	/**
	 * Indexes each article of type 1016 under this root that is not indexed yet, walking up to
	 * four classification levels through vendor_article_id1. It runs only where the nearest type
	 * 1010 ancestor is already indexed for this root, so addAllArticlesForThisRootId must have run
	 * first.
	 */
	void addAllOptionsForMasterArticlesWithinRootId(Statement stmt)
			throws SQLException {
		String sql;
		//add the options only for the master article level, not for the sizes themselves
		sql = " insert into master_article_index (vendor_article_id,root_vendor_article_id,master_vendor_article_id,visible_master_vendor_article_id,\n" +
				" cache_is_leaf,cache_option_id1,cache_option_id2,cache_option_id3,cache_option_id4,\n" +
				" cache_option_desc1,cache_option_desc2,cache_option_desc3,cache_option_desc4,cache_website_display_mode_domain_id,cache_override_quantity, cache_article_type_domain_id) \n" +
				" select va.vendor_article_id, "+getRootId()+","+
				"\n          case when a1.article_type_domain_id = 1010 then va1.vendor_article_id else "+
				"\n            case when a2.article_type_domain_id = 1010 then va2.vendor_article_id else "+
				"\n              case when a3.article_type_domain_id = 1010 then va3.vendor_article_id else "+
				"\n                case when a4.article_type_domain_id = 1010 then va4.vendor_article_id else "+
				"\n                    null "+
				"\n                end "+
				"\n              end "+
				"\n            end "+
				"\n          end master_vendor_article_id, "+
				"\n          case when a.article_type_domain_id = 1010 or (a.article_type_domain_id = 1016 and oh1.website_display_mode_domain_id = "+7601+") then va.vendor_article_id else "+
				"\n            case when a1.article_type_domain_id = 1010 or (a1.article_type_domain_id = 1016 and oh2.website_display_mode_domain_id = "+7601+") then va1.vendor_article_id else "+
				"\n              case when a2.article_type_domain_id = 1010 or (a2.article_type_domain_id = 1016 and oh3.website_display_mode_domain_id = "+7601+") then va2.vendor_article_id else "+
				"\n                case when a3.article_type_domain_id = 1010 or (a3.article_type_domain_id = 1016 and oh4.website_display_mode_domain_id = "+7601+") then va3.vendor_article_id else "+
				"\n                    null "+
				"\n                end "+
				"\n              end "+
				"\n            end "+
				"\n          end visible_master_vendor_article_id, "+
				"\n          case when a.article_type_domain_id = 1016 and (select count(*) from vendor_article_clsfn vac5, vendor_article va5, article a5 where vac5.vendor_article_id1 = va.vendor_article_id and va5.vendor_article_id = vac5.vendor_article_id2 and a5.article_id = va5.article_id and a5.article_type_domain_id = 1016) = 0 then 1 else 0 end, "+
				"\n          od1.option_id, od2.option_id, od3.option_id, od4.option_id, "+
				"\n          od1.description, od2.description, od3.description, od4.description, "+
				"\n          oh1.website_display_mode_domain_id website_display_mode_domain_id, "+
				"\n          max(case when vac1.override_quantity is null then 0 else vac1.override_quantity end+ "+
				"\n            case when vac2.override_quantity is null then 0 else vac2.override_quantity end+ "+
				"\n            case when vac3.override_quantity is null then 0 else vac3.override_quantity end+ "+
				"\n            case when vac4.override_quantity is null then 0 else vac4.override_quantity end) override_quantity, "+
				"\n          a.article_type_domain_id "+
				"\n from vendor_article va left outer join master_article_index mai on mai.vendor_article_id = va.vendor_article_id and mai.root_vendor_article_id = "+getRootId()+" "+
				"\n      inner join article a on a.article_id = va.article_id and a.article_type_domain_id = 1016 "+
				"\n      inner join vendor_article_clsfn vac1 on vac1.vendor_article_id2 = va.vendor_article_id "+
				"\n      left outer join option_data od1 on od1.option_id = vac1.option_id "+
				"\n      left outer join option_hdr oh1 on oh1.option_hdr_id = od1.option_hdr_id "+
				"\n      left outer join vendor_article va1 on va1.vendor_article_id = vac1.vendor_article_id1 "+
				"\n      left outer join article a1 on a1.article_id = va1.article_id and a1.article_type_domain_id = 1010 "+
				"\n      left outer join vendor_article_clsfn vac2 on vac2.vendor_article_id2 = vac1.vendor_article_id1 "+
				"\n      left outer join option_data od2 on od2.option_id = vac2.option_id "+
				"\n      left outer join option_hdr oh2 on oh2.option_hdr_id = od2.option_hdr_id "+
				"\n      left outer join vendor_article va2 on va2.vendor_article_id = vac2.vendor_article_id1 "+
				"\n      left outer join article a2 on a2.article_id = va2.article_id and a2.article_type_domain_id = 1010 "+
				"\n      left outer join vendor_article_clsfn vac3 on vac3.vendor_article_id2 = vac2.vendor_article_id1 "+
				"\n      left outer join option_data od3 on od3.option_id = vac3.option_id "+
				"\n      left outer join option_hdr oh3 on oh3.option_hdr_id = od3.option_hdr_id "+
				"\n      left outer join vendor_article va3 on va3.vendor_article_id = vac3.vendor_article_id1 "+
				"\n      left outer join article a3 on a3.article_id = va3.article_id and a3.article_type_domain_id = 1010 "+
				"\n      left outer join vendor_article_clsfn vac4 on vac4.vendor_article_id2 = vac3.vendor_article_id1 "+
				"\n      left outer join option_data od4 on od4.option_id = vac4.option_id "+
				"\n      left outer join option_hdr oh4 on oh4.option_hdr_id = od4.option_hdr_id "+
				"\n      left outer join vendor_article va4 on va4.vendor_article_id = vac4.vendor_article_id1 "+
				"\n      left outer join article a4 on a4.article_id = va4.article_id and a4.article_type_domain_id = 1010 "+
				"\n where mai.vendor_article_id is null and (select count(*) from master_article_index mai where mai.root_vendor_article_id = "+getRootId()+
				"\n        and mai.vendor_article_id = "+
				"\n         case when a1.article_type_domain_id = 1010 then va1.vendor_article_id else "+
				"\n            case when a2.article_type_domain_id = 1010 then va2.vendor_article_id else "+
				"\n               case when a3.article_type_domain_id = 1010 then va3.vendor_article_id else "+
				"\n                  case when a4.article_type_domain_id = 1010 then va4.vendor_article_id else "+
				"\n                     null "+
				"\n                  end "+
				"\n               end "+
				"\n            end "+
				"\n          end "+
				"\n       ) > 0 "+
				"\n  and (a1.article_type_domain_id = 1010 or a2.article_type_domain_id = 1010 or a3.article_type_domain_id = 1010 or a4.article_type_domain_id = 1010) "+
				"\n group by 1,2,3,4,5,6,7,8,9,10,11,12,13,14,16 ";

		writeToLog("sql23434: "+sql);

		// getRootId() is concatenated straight into this statement, as it is in every statement
		// here.
		new RetryAdapter(this, stmt, sql, "Controlled exception building master_article_index addAllOptionsForMasterArticlesWithinRootId (retry in 10 seconds)",5);
	}
	

	/**
	 * Copies the option tags of option articles to their visible master article.
	 */
	private void addAllOptionsTagsToMasterArticle(Statement stmt, boolean fromWebService)
			throws SQLException {
		// Copies only list_class_clsfn rows with domain 5150 from type 1016 articles whose option
		// header display mode is not 7601. The join to lcc_to_master skips tags the visible master
		// already has, and distinct stops one insert from adding the same tag twice.
		String sql = "insert into list_class_clsfn (list_class_id, object_id, list_class_type_domain_id, list_class_clsfn_domain_id, created_by) "+
		" select distinct lcc.list_class_id, mai.visible_master_vendor_article_id, lcc.list_class_type_domain_id, lcc.list_class_clsfn_domain_id, 'webinit' "+
		" FROM vendor_article va  "+
		" inner join master_article_index mai on mai.vendor_article_id = va.vendor_article_id "+
		" inner join article a on a.article_id = va.article_id "+
		" inner join vendor_article_clsfn vac on vac.vendor_article_id2 = va.vendor_article_id "+
		" inner join option_data od on od.option_id = vac.option_id  "+
		" inner join option_hdr oh on oh.option_hdr_id = od.option_hdr_id  "+
		" inner join list_class_clsfn lcc on lcc.object_id = va.vendor_article_id "+
		" left outer join list_class_clsfn lcc_to_master on lcc_to_master.list_class_id = lcc.list_class_id and lcc_to_master.object_id = mai.visible_master_vendor_article_id "+
		" where a.article_type_domain_id = 1016 "+
        " and oh.website_display_mode_domain_id <> 7601 "+
        " and lcc.list_class_clsfn_domain_id = 5150 "+
        " and lcc_to_master.list_class_id is null";

		writeToLog("sql782887: "+sql);

		new RetryAdapter(this, stmt, sql, "Controlled exception building master_article_index addAllOptionsTagsToMasterArticle (retry in 10 seconds)",5);
	}
	
	
	/**
	 * MySQL REPLACE deletes any existing row that clashes on a primary or unique key before
	 * inserting, so rerunning for the same root overwrites rows instead of failing on them.
	 * cache_is_leaf is 1 only for types 1010 and 1016 that have no child of type 1016.
	 */
	void addAllArticlesForThisRootId(Statement stmt, boolean fromWebService)
			throws SQLException {
		String sql;
		
		sql = 
		"replace into master_article_index (vendor_article_id, root_vendor_article_id, master_vendor_article_id, visible_master_vendor_article_id, cache_is_leaf, cache_override_quantity, cache_article_type_domain_id, cache_picture_blob_storage_id, cache_picture_bs_created_on) "+
		"select distinct case when mai.vendor_article_id is null then va.vendor_article_id else 1 end, "+getRootId()+", case when mai.vendor_article_id is null then va.vendor_article_id else 1 end, case when mai.vendor_article_id is null then va.vendor_article_id else 1 end, "+
		"case when a.article_type_domain_id in (1010,1016) "+
		" and (select count(*) from vendor_article_clsfn vac5, vendor_article va5, article a5 where vac5.vendor_article_id1 = va.vendor_article_id and va5.vendor_article_id = vac5.vendor_article_id2 and a5.article_id = va5.article_id and a5.article_type_domain_id = 1016) = 0 then 1 else 0 end, "+
		" vac.override_quantity, a.article_type_domain_id, a.picture_blob_storage_id,bsp.created_on "+
		" from vendor_article va "+
		" left outer join master_article_index mai on mai.vendor_article_id = va.vendor_article_id and mai.master_vendor_article_id = va.vendor_article_id and mai.root_vendor_article_id = "+getRootId()+
		" inner join vendor_article_clsfn vac on vac.vendor_article_id2 = va.vendor_article_id "+
		" left outer join vendor_article_clsfn vac1 on vac1.vendor_article_id2 = vac.vendor_article_id1 "+
		" inner join article a on a.article_id = va.article_id "+
		" left outer join blob_storage bsp on bsp.blob_storage_id = a.picture_blob_storage_id";
		
		// Outside the web service path, rows are limited to classifications under this root or its
		// master_clsfn_index entries, with types 1010 and 1015. The web service path takes every
		// type 1010 article and applies no root filter.
		if (!fromWebService){		
			//restrict to articles classified under the root id
			sql +=
			" where (vac.vendor_article_id1 in (select mci.vendor_article_id from master_clsfn_index mci where mci.root_vendor_article_id = "+getRootId()+") "+
			"    or vac.vendor_article_id1 = "+getRootId();	
			// This piece closes the bracket opened in the previous append. Both pieces have to
			// change together to keep the where clause balanced.
			sql +=
			"    or (vac1.vendor_article_id1 is null or vac1.vendor_article_id1 in (select mci.vendor_article_id from master_clsfn_index mci where mci.root_vendor_article_id = "+getRootId()+")) "+
			" )";
						
			sql += " and a.article_type_domain_id in (1010,1015) ";
		} else {
			sql += " where a.article_type_domain_id = 1010 ";
		}
		
		writeToLog("sql782888: "+sql);

		new RetryAdapter(this, stmt, sql, "Controlled exception building master_article_index addAllArticlesForThisRootId (retry in 10 seconds)",5);
	}

	/**
	 * The order matters. All rows are reset to hidden, then type 1016 rows are set, then the
	 * snapshot is taken, then stand-alone type 1010 rows are shown only if their master is not
	 * already visible. Reordering these steps changes which rows end up listed.
	 */
	void updateAllArticlesVisible(Statement stmt)
			throws SQLException {
		String sql;
		//default all articles of this root to being hidden
		sql = "update master_article_index set cache_is_visible_as_listing = 0 where root_vendor_article_id = "+getRootId();
		
		writeToLog(sql);
		
		new RetryAdapter(this, stmt, sql, "Controlled exception building master_article_index (retry in 10 seconds)",5);
		
		//set option leaf nodes to being visible
		if (isSkipMarkArticleWithOptionNotAsIndividualArticles())
			writeToLog("isSkipMarkArticleWithOptionNotAsIndividualArticles set to true, so support for articel as individual options is turned off");
		
		// When the skip flag is set, type 1016 rows stay hidden after the reset above, and only
		// the stand-alone step below can make rows visible.
		if (!isSkipMarkArticleWithOptionNotAsIndividualArticles())
		{	
	        sql = "update master_article_index as mai_target \n" +
	        		" inner join \n" +
	        		" \t\t\t\t( \n"+
	        		"                  select  mai.vendor_article_id, mai.root_vendor_article_id, oh.option_hdr_id, mai.cache_is_leaf, \n"+
					" \t\t\t\t (a.article_type_domain_id = 1010   \n" +
					" \t\t\t\t        or (a.article_type_domain_id = 1016 and oh.website_display_mode_domain_id = "+7601+") \n" +
					" \t\t\t\t       ) as visible  \n"+
					" \t\t\t\t from master_article_index mai \n" +
					" \t\t\t\t inner join vendor_article va on va.vendor_article_id = mai.vendor_article_id \n" +
					" \t\t\t\t inner join article a on a.article_id = va.article_id   \n" +
					" \t\t\t\t  \n" +
					" \t\t\t\t left outer join vendor_article_clsfn vac1 on vac1.vendor_article_id2 = va.vendor_article_id \n" +
					" \t\t\t\t left outer join option_data od on od.option_id = vac1.option_id   \n" +
					" \t\t\t\t left outer join option_hdr oh on oh.option_hdr_id = od.option_hdr_id \n" +
					" \t\t\t\t  \n" +
					" \t\t\t\t where mai.root_vendor_article_id = "+getRootId()+" and a.article_type_domain_id = 1016 "+
					"\n                    ) "+
					"\n as mai_source on mai_source.vendor_article_id = mai_target.vendor_article_id and mai_source.root_vendor_article_id = mai_target.root_vendor_article_id "+
					"\n SET mai_target.cache_is_visible_as_listing = mai_source.visible ";
			writeToLog(sql);
			new RetryAdapter(this, stmt, sql, "Controlled exception building master_article_index (retry in 10 seconds)",5);
		}
		
		//get temp table list with master items already visible
			sql = "CREATE TEMPORARY TABLE IF NOT EXISTS `temp_inclusion_list2` (`master_vendor_article_id` int(11) NOT NULL  default '0',  PRIMARY KEY  (`master_vendor_article_id`) ) ";

			// Rows that were hidden by the reset are not copied, so the table holds only masters
			// with at least one listing already visible.
			sql += " as select distinct master_vendor_article_id from master_article_index where root_vendor_article_id = "+getRootId()+" and cache_is_visible_as_listing = 1 ";
			writeToLog(sql);
			new RetryAdapter(this, stmt, sql, "Controlled exception building master_article_index (retry in 10 seconds)",5);
			

			//turn cache_is_visible_as_listing on for stand alone articles whose master is not already visible
			sql = 
				" update master_article_index as mai_target \n"+
				" inner join \n"+
				"           (select  distinct mai.vendor_article_id, mai.root_vendor_article_id,1 as visible \n"+
				" \t\t\t from master_article_index mai   \n"+
				" \t\t\t inner join vendor_article va on va.vendor_article_id = mai.vendor_article_id \n"+
				" \t\t\t inner join article a on a.article_id = va.article_id \n"+
				" \t\t\t  \n"+
				" \t\t\t where mai.root_vendor_article_id = "+getRootId()+" and a.article_type_domain_id = 1010  ";
	               // Excludes stand-alone articles whose master already has a visible listing, so
	               // each master shows up at most once through this step.
	               sql +=
	               "\n               and mai.master_vendor_article_id not in (select til2.master_vendor_article_id from temp_inclusion_list2 til2) ";
	            sql +=            
	               "\n ) \n"+ 
	               "  \n"+
	               " as mai_source on mai_source.vendor_article_id = mai_target.vendor_article_id and mai_source.root_vendor_article_id = mai_target.root_vendor_article_id \n"+
	            " SET mai_target.cache_is_visible_as_listing = mai_source.visible ";
			writeToLog(sql);
			new RetryAdapter(this, stmt, sql, "Controlled exception building master_article_index (retry in 10 seconds)",5);

			
			
		// Drops the snapshot so the next call's CREATE IF NOT EXISTS builds a fresh one. Without
		// the drop, that CREATE would keep the old table and its stale ids.
		sql = "DROP TABLE `temp_inclusion_list2` ";

		writeToLog(sql);

		new RetryAdapter(this, stmt, sql, "Controlled exception building master_article_index updateAllArticlesVisible (retry in 10 seconds)",5);

	}
	
	void deleteMasterArticlesWithOptionsSetAsMaster(Statement stmt, int MySQLMaxLimit)
		throws SQLException
	{
		// When true, the delete and update statements are only logged and never executed.
		boolean debug = false;
		String sql, idList;

		String idList1;
		
		sql  = "select master_vendor_article_id from master_article_index where cache_website_display_mode_domain_id = 7601 and root_vendor_article_id = "+getRootId();
		writeToLog("deleted master article index rows 21a: "+sql);
		// The query and the deletes below share one Statement, and running another statement on it
		// closes this ResultSet, so every id is read into idLists before any delete or update is
		// issued.
		ResultSet rs = stmt.executeQuery(sql);
		if (debug)
			writeToLog("deleted master article index rows 21a: "+sql);
		
		idList = "";
		Vector<String> idLists = new Vector<String>();
		int counter = 0;
		
		while (rs.next())
		{
			if (!idList.equals(""))
				idList += ",";
			idList += rs.getInt(1);
			counter++;
			// Closes a chunk a little below MySQLMaxLimit. For example, a limit of 1000 gives
			// chunks of 990 ids. With a limit of 10 or less, every chunk holds a single id.
			if (counter >=MySQLMaxLimit-10) //split the ids into chunks to stay below the mysql limit
			{
				counter = 0;
				idLists.add(idList);
				idList = "";
			}
		}
		
		// Keeps the last partial chunk. If the query returned no ids, idLists stays empty and no
		// delete or update is run.
		if (!idList.equals(""))
			idLists.add(idList);
		
		for (int i = 0; i < idLists.size(); i++)
		{
			idList1 = idLists.get(i);
			if ((idList1!=null) && (!idList1.equals("")))
			{
				// The index is deleted first, and the update that follows then repoints every row
				// of this root that still names one of these ids as its visible master.
				sql = "delete from master_article_index where vendor_article_id in ("+idList1+") and root_vendor_article_id = "+getRootId();

				if (debug)
					writeToLog("deleted master article index rows 21b: "+sql);
				writeToLog("deleted master article index rows 21b: "+sql);
				if (!debug)
				{
					new RetryAdapter(this, stmt, sql, "Controlled exception building master_article_index (retry in 10 seconds)",5);
				}
				//reassign the visible master of rows that pointed at the deleted masters
				sql = "update master_article_index \n"+
				" set visible_master_vendor_article_id = (select distinct case when oh1.option_hdr_id is not null then vac1.vendor_article_id2 else case when oh2.option_hdr_id is not null then vac2.vendor_article_id2 else null end end \n"+
                                         "                                         from vendor_article_clsfn vac1   \n"+
                  						("                  \t\t\t\t\t\tleft outer join option_data od1 on od1.option_id = vac1.option_id \n"+
                  						"                  \t\t\t\t\t\tleft outer join option_hdr oh1 on oh1.option_hdr_id = od1.option_hdr_id and oh1.website_display_mode_domain_id = 7601 \n"+
                  						"                  \t\t\t\t\t\tleft outer join vendor_article_clsfn vac2 on vac2.vendor_article_id2 = vac1.vendor_article_id1 \n"+
                  						"                  \t\t\t\t\t\tleft outer join option_data od2 on od2.option_id = vac2.option_id \n"+
                  						"                  \t\t\t\t\t\tleft outer join option_hdr oh2 on oh2.option_hdr_id = od2.option_hdr_id and oh2.website_display_mode_domain_id = 7601 \n"+
                  						"               \t\t\t\t\t\t\twhere case when oh1.option_hdr_id is not null then vac1.vendor_article_id2 else case when oh2.option_hdr_id is not null then vac2.vendor_article_id2 else null end end is not null \n")+
 						 				(" \t\t\t\t\t\t\t\t\t\tand vac1.vendor_article_id2 = master_article_index.vendor_article_id   ) \n")+
						" where visible_master_vendor_article_id in ("+idList1+") and root_vendor_article_id = "+getRootId();
				// Rows whose visible master was just deleted get the first id that has option
				// header display mode 7601, checked first on the row's own classification and then
				// one level up. If neither matches, the subquery yields null.
				if (debug)
					writeToLog("deleted master article index rows 21b1: "+sql);
				writeToLog("cleared visible master rows 21b1: "+sql);
				if (!debug)
				{
					new RetryAdapter(this, stmt, sql, "Controlled exception building master_article_index (retry in 10 seconds)",5);
				}
			}
		}
	}

	

	private long buildMasterArticleIndexOld()
	throws SQLException
	{
	    Connection internetConn = null;
	    Statement stmt = null;
	    PreparedStatement pstmt = null;
	    PreparedStatement pstmt1 = null;
	    PreparedStatement pstmt2 = null;
	    
    	try
    	{
    		// The collection's toString() looks like "[12, 15]". Stripping the first and last
    		// character leaves "12, 15". An empty collection gives "".
    		String siteGroups = getArticleMenu().getSiteIndexIds().toString();
    		siteGroups = siteGroups.substring(1, siteGroups.length()-1);
    		
    		internetConn = getConnection();
    		stmt = internetConn.createStatement();
    		// The IN list is joined into the SQL text, not bound, and this statement is only used
    		// when the root id is not 2.
    		pstmt = internetConn.prepareStatement("select count(*) from vendor_article_clsfn vac where vac.vendor_article_id2 = ? and vac.vendor_article_id1 in "+
				"("+siteGroups+")");
    		pstmt1 = internetConn.prepareStatement("select count(*) from master_article_index where vendor_article_id = ?");
    		pstmt2 = internetConn.prepareStatement("insert into master_article_index (vendor_article_id, root_vendor_article_id, master_vendor_article_id) values (?,?,?)");
			String sql;
			boolean usingLatestTableSchema = false;
			
			// Check for latest table schema. If not found then drop and recreate table
			try
			{
				// The root_vendor_article_id column marks the current schema. If the check throws,
				// the table is treated as outdated, so it is dropped and all rows are lost.
				sql = "show columns from master_article_index like 'root_vendor_article_id'";
				ResultSet rs = stmt.executeQuery(sql);
				usingLatestTableSchema = rs.next();
				rs.close();
			}
			catch (Exception ee)
			{			
				writeToLog("Could not check latest schema for table master_article_index. Reason: " + ee.getMessage());
			}
			
			if (!usingLatestTableSchema)
			{
				// Drop table
				try
				{
					// A failed drop is only logged. If the table still exists, the CREATE below
					// throws, and the outer catch rolls back and rethrows.
					sql = "DROP TABLE `master_article_index`";
					stmt.executeUpdate(sql);
					internetConn.commit();
				}
				catch (Exception ee)
				{
					writeToLog("Could not drop table master_article_index. Reason: " + ee.getMessage());		
				}
	
				// Recreate table	
				sql = "CREATE TABLE `master_article_index` ( "+
				"`vendor_article_id` int(11) NOT NULL  default '0', "+
				" `root_vendor_article_id` int(11) NOT NULL  default '2', "+
				" `master_vendor_article_id` int(11) NOT NULL  default '0', "+
				" PRIMARY KEY  (`vendor_article_id`,`root_vendor_article_id`)"+
				" ) ENGINE=InnoDB";
				// In MySQL, DROP and CREATE TABLE commit implicitly, so the rollback below cannot
				// undo them.
				stmt.executeUpdate(sql);
		
				writeToLog("Updated schema for table master_article_index");
			}
			
			// Delete existing rows
    		sql = "delete from master_article_index where root_vendor_article_id = "+getRootId();
    		stmt.executeUpdate(sql);
    			
			// populate non-optionsets
    		sql = "insert into master_article_index (vendor_article_id, root_vendor_article_id, master_vendor_article_id) select distinct vendor_article_id, "+getRootId()+", vendor_article_id from vendor_article va, vendor_article_clsfn vac "+
    			"where vac.vendor_article_id2 = va.vendor_article_id";
			// Without site groups, every classified article is indexed. The size check keeps an
			// empty list from adding "in ()".
			if (getArticleMenu().getSiteIndexIds().size() > 0)
			{
				sql += " and vac.vendor_article_id1 in ("+siteGroups+")";
			}
			stmt.executeUpdate(sql);

    		// Each row is an optionset (type 1016) with one of its parents. When the parent is
    		// itself an optionset, the loop walks further up to find the product.
    		sql = "select va2.vendor_article_id, va1.vendor_article_id, a1.article_type_domain_id "+
    			"from vendor_article va1, article a1, vendor_article_clsfn vac, vendor_article va2, article a2 "+
    			"where vac.vendor_article_id2 = va2.vendor_article_id and vac.vendor_article_id1 = va1.vendor_article_id "+
    			"and va1.article_id = a1.article_id and va2.article_id = a2.article_id and a2.article_type_domain_id = 1016";

    		ResultSet rs = stmt.executeQuery(sql);
    		while (rs.next())
    		{
    			int optionId = rs.getInt(1);
    			int possibleMasterId = rs.getInt(2);
    			int possibleMasterTypeId = rs.getInt(3);
    			int masterVendorArticleId = 0;
    			
    			if (possibleMasterTypeId == Article.ARTICLE_TYPE_OPTIONS)
    			{
    				// Optionset in site. Trawl up parent classifications until we find products
    				masterVendorArticleId = articleMenu.getOptionSet(optionId);
    				
    				// A result of 0 from the in-memory lookup falls back to searching through the
    				// database connection.
    				if (masterVendorArticleId == 0)
    				{
        				masterVendorArticleId = getArticleMenu().findOptionSet(internetConn, optionId);
    				}
    			}
    			else
    			{
    				masterVendorArticleId = possibleMasterId;
    			}
    			
    			// Options whose master cannot be resolved (id 0) are skipped.
    			if (optionId > 0 && masterVendorArticleId > 0)
    			{
		    		// Determine if chosen master vendor article id belongs to a site
			    	try
			    	{
			    		boolean withinRootId = false;
				    	// Root 2 is the default root, so every master counts as inside it and the
				    	// group count is not queried.
				    	if (getRootId() == 2)
				    	{
				    		withinRootId = true;
				    	}
				    	else
				    	{
				    		pstmt.setInt(1, masterVendorArticleId);
							ResultSet rs1 = pstmt.executeQuery();
							withinRootId = rs1.next() && rs1.getInt(1) > 0;
							rs1.close();
				    	}

					    if (withinRootId)
				    	{
					    	// Check if optionset belonging directly to root site
					    	boolean exists = false;
					    	// This lookup has no root filter, so an option already indexed under
					    	// any root, including the rows inserted above, is not added again.
					    	pstmt1.setInt(1, optionId);
					    	ResultSet rs1 = pstmt1.executeQuery();
					    	exists = rs1.next() && rs1.getInt(1) > 0;
					    	rs1.close();
					    	
					    	// If not, populate the master_article_index
					    	if (!exists)
					    	{
						    	pstmt2.setInt(1, optionId);
						    	pstmt2.setInt(2, getRootId());
						    	pstmt2.setInt(3, masterVendorArticleId);
						    	pstmt2.addBatch();
					    	}
					    }
			    	}
			    	catch (Exception ee)
			    	{
			    		writeToLog("Could not build master_article_index for optionVendorArticleId: "+optionId+"  masterVendorArticleId: "+masterVendorArticleId+
						". Reason: " + ee.getMessage());
			    		
			    	}
    			}
    		}
    		
    		// The batched inserts go out in one call, before the commit. A failure here rolls back
    		// the delete and the inserts together.
    		pstmt2.executeBatch();
    		
    		internetConn.commit();
    	}
    	catch (SQLException e)
    	{
            try { internetConn.rollback(); } catch (SQLException e1) {}
    		writeToLog("Could not populate table master_article_index. Reason: " + e.getMessage());
    		throw e;
    	}
    	finally
    	{
    		try { if (stmt != null) stmt.close(); } catch (SQLException e) {}
    		try { if (pstmt != null) pstmt.close(); } catch (SQLException e) {}
    		try { if (pstmt1 != null) pstmt1.close(); } catch (SQLException e) {}
    		try { if (pstmt2 != null) pstmt2.close(); } catch (SQLException e) {}
    		if (internetConn != null) releaseConnection(internetConn);
    	}
		// The return value is always 0.
		return 0;
	}
	
	/**
	 * The flag is set before the thread starts and is never cleared here, so later calls return at
	 * once. The build runs in the background, and its errors are only logged.
	 */
	private void buildMetaRedirectInfo()
    {
		if (isMetaRedirectTable())
		{
			return;
		}
				
		synchronized (this)
		{
        	setMetaRedirectTable(true);
    		Thread t = new Thread(new Runnable()
    		{
    			public void run()
    			{
    				try
    				{ 
    					_buildMetaRedirectInfo();
    				}
    				catch (Exception e)
    				{
    					writeToLog(e);
    				}
        		}
        	});
    		t.start();
		}
    }
	
	private long _buildMetaRedirectInfo()
	throws SQLException
	{
	    Connection internetConn = null;
	    Statement stmt = null;
	    
    	try
    	{
    		long startTime = 0, endTime = 0;
			startTime = System.currentTimeMillis();
			writeToLog("Build meta_redirect info start");
			
    		internetConn = getConnection();
    		stmt = internetConn.createStatement();

			String sql;
			boolean usingLatestTableSchema = false;
			
			// Check for latest table schema. If not found then drop and recreate table
			try
			{
				sql = "show columns from meta_redirect like 'meta_redirect_id'";
				ResultSet rs = stmt.executeQuery(sql);
				usingLatestTableSchema = rs.next();
				rs.close();
			}
			catch (Exception ee)
			{
				writeToLog("Could not check latest schema for table meta_redirect. Reason: " + ee.getMessage());
			}
			
			if (!usingLatestTableSchema)
			{
				// Drop table
				try
				{
					sql = "DROP TABLE `meta_redirect`";
					stmt.executeUpdate(sql);
					internetConn.commit();
				}
				catch (Exception ee)
				{
					writeToLog("Could not drop table meta_redirect. Reason: " + ee.getMessage());		
				}
	
				// Recreate table	
				sql = "CREATE TABLE `meta_redirect` ( "+
				"`meta_redirect_id` int(11) NOT NULL auto_increment, "+
				" `oldURL` varchar(255) NULL default NULL, "+
				" `newURI` varchar(255) NULL default NULL, "+
				" `updated_on` timestamp NOT NULL, "+
				" PRIMARY KEY  (`meta_redirect_id`), "+
				" KEY `ndx_meta_redirect_old_url` (`oldURL`)"+
				") ENGINE=InnoDB";
				
				stmt.executeUpdate(sql);
		
				writeToLog("Updated schema for table meta_redirect");
				
				// These hosts are only checked when the table has just been recreated.
				if (getWebSiteBaseURL() != null && (getWebSiteBaseURL().indexOf("localhost") > -1 || getWebSiteBaseURL().indexOf("127.0.0.1") > -1 || getWebSiteBaseURL().indexOf("webdesign.example") > -1))
				{
					writeToLog("Build meta_redirect not supported for localhost or webdesign server");
				}
				else
				{
					try
					{
						// Population is disabled. This try only logs, so its catch cannot run.
						writeToLog("Automatic historic redirect population currently turned off");
		    		}
		    		catch (Exception ee)
		    		{
		    			try { internetConn.rollback(); } catch (SQLException e) {}
		    			writeToLog("Could not populate the table meta_redirect. Reason: " + ee.getMessage());
		    		}
				}
			}
			
			internetConn.commit();
			
			endTime = System.currentTimeMillis();
			// Elapsed milliseconds divided by 1000, e.g. 2500 ms logs "2.5 seconds".
			writeToLog("Build meta_redirect info took " + ((endTime - startTime)/1000.0F) + " seconds.");
    	}
    	catch (SQLException e)
    	{
            try { internetConn.rollback(); } catch (SQLException e1) {}
    		writeToLog("Could not build table meta_redirect. Reason: " + e.getMessage());
    		throw e;
    	}
    	finally
    	{
    		if (stmt != null) stmt.close();
    		if (internetConn != null) releaseConnection(internetConn);
    	}
		return 0;
	}
	
	/**
	 * Only the first 'upload' row is read. With no row, the previous value stays. An SQL error
	 * resets it to 0.
	 */
	public void setUploadTimeStampTime()
    {
		Connection internetConn = null;
		Statement stmt = null;
		try
		{
			internetConn = getConnection();
			stmt = internetConn.createStatement();
			String sql = "select updated_on from last_upload where created_by = 'upload'";
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next())
			{
				Timestamp lastUpload = rs.getTimestamp(1);
				lastUploadTimeStamp = lastUpload.getTime();
			}
		}
		catch (SQLException e)
		{
			lastUploadTimeStamp = 0;
			writeToLog(e);
		}
		finally
		{
			if (stmt != null) try { stmt.close(); } catch (Exception e) {}
			if (logConnectionTimes) writeToLog("Upload Time Thread");
			if (internetConn != null) releaseConnection(internetConn);
		}        	
    }    

	/**
	 * Returns the value cached now. A recalculation runs on its own thread, so only later calls
	 * see its result. Its exceptions are swallowed, leaving the old value.
	 */
	public boolean isWebsiteInitialising(boolean recalculate)
    {
		if (recalculate)
		{
			new Thread(new Runnable()
			{
				public void run()
				{
					Connection conn = null; 
					Statement stmt = null;
					try
					{
						conn = getConnection(true);
						stmt = conn.createStatement();
						isWebsiteDomainInitialising = Domain.isWebsiteInitialising(stmt);
					}
					catch (Exception e)
					{
						
					}
					finally
					{
						try
						{
							stmt.close();
						}
						catch (Exception e1)
						{
							writeToLog(e1);
						}
						releaseConnection(conn, true);			        			
					}						
				}
			}).start();
		}
		return isWebsiteDomainInitialising;
    }

	public long getUploadTimestampTime()
	throws SQLException
	{
		return getUploadTimestampTime(true);
	}
	
	/**
	 * Same pattern: the previous value is returned, so the first call returns 0 even when
	 * recalculating.
	 */
	public long getUploadTimestampTime(boolean recalculate)
	throws SQLException
	{
    	if (recalculate)
    	{
	    	new Thread(new Runnable()
	    			{
	    				public void run()
	    				{
	    					setUploadTimeStampTime();
	    				}
	    		    }).start();
    	}
    	return lastUploadTimeStamp;
	}

    public boolean getAnyDiscountStartsOrExpiresToday()
	throws SQLException
	{
	    Connection internetConn = null;
	    Statement stmt = null;
	    
	    try
		{
	    	internetConn = getConnection();
	    	stmt = internetConn.createStatement();

	    	// The bounds are yesterday 00:00 and tomorrow 00:00, both exclusive. For DATE columns
	    	// only today matches. DATETIME values after midnight yesterday match too.
	    	String sql = "select 1 from discount_scheme "+
    			" where " +
				"(offer_end > date_sub(curdate(), INTERVAL 1 DAY) and offer_end < date_add(curdate(), INTERVAL 1 DAY)) " +	
				" or " +
				"(offer_start > date_sub(curdate(), INTERVAL 1 DAY) and offer_start < date_add(curdate(), INTERVAL 1 DAY)) ";

			writeToLog("getAnyDiscountStartsOrExpiresToday:sql:"+sql);
			// The result set is closed along with the statement in the finally block.
			ResultSet rs = stmt.executeQuery(sql);

			if (!rs.next())
			{
				return false;
			}			
		}
		finally
		{
			if (stmt != null) stmt.close();
			if (internetConn != null) releaseConnection(internetConn);
		}
		
		return true;
	}
	
	/**
	 * Deletes files directly in the folder whose names end in "-.jsp", ignoring case. The count
	 * includes files whose delete() returned false. A missing folder, or one that is not a
	 * directory, yields 0.
	 */
	public static int clearStaticPages(String applicationPath)
    {
        int numPagesDeleted = 0;
        
		File webFolder = new File(applicationPath);
		FilenameFilter fnf = 
			new FilenameFilter()
	    {
	        public boolean accept(File dir, String name)
	        {
                if (name.toLowerCase().endsWith("-.jsp")) return true;
                return false;        	            	
	        }
	    };
	    
	    File[] fileList = webFolder.listFiles(fnf);
	    if (fileList == null)
	    {
	    	return numPagesDeleted;
	    }
	    for (int i=0; i<fileList.length; i++)
	    {
	    	fileList[i].delete();
	    	numPagesDeleted++;
	    }
	    return numPagesDeleted;		
    }

	private void clearCacheFolder(boolean quickRestart)
	throws InterruptedException
	{
		int count = 0;
		String prefix = "";
		File[] possibleCacheFolder = null;
		
		// Paths containing "tempurl" have ten instance candidates. Other paths have the local
		// cache plus the first instance.
		if (getWebSitePath().indexOf("tempurl") > -1)
		{
			possibleCacheFolder = new File[]{new File("/home/inst1"+getWebSitePath()+"webapps/ROOT/cache"), 
		    								 new File("/home/inst2"+getWebSitePath()+"webapps/ROOT/cache"), 
		    								 new File("/home/inst3"+getWebSitePath()+"webapps/ROOT/cache"), 
		    								 new File("/home/inst4"+getWebSitePath()+"webapps/ROOT/cache"), 
		    								 new File("/home/inst5"+getWebSitePath()+"webapps/ROOT/cache"), 
		    								 new File("/home/inst6"+getWebSitePath()+"webapps/ROOT/cache"), 
		    								 new File("/home/inst7"+getWebSitePath()+"webapps/ROOT/cache"), 
		    								 new File("/home/inst8"+getWebSitePath()+"webapps/ROOT/cache"), 
		    								 new File("/home/inst9"+getWebSitePath()+"webapps/ROOT/cache"), 
		    								 new File("/home/inst10"+getWebSitePath()+"webapps/ROOT/cache")
												};
		}
		else
		{
			possibleCacheFolder = new File[]{new File(getWebSitePath()+"cache"), new File("/home/inst1"+getWebSitePath()+"webapps/ROOT/cache")};
		}
		
		for (int i=0; i<possibleCacheFolder.length; i++)
		{
			// A quick restart skips the deletion but still makes sure the cache folders exist.
			if (!quickRestart)
			{
				if (possibleCacheFolder[i].exists())
				{
					boolean deleteSuccess = FileHelper.deleteDir(possibleCacheFolder[i]);
					// The count is shared across all candidates, so there are at most 100 retries
					// in total, about 10 seconds of sleeping.
					while (!deleteSuccess && count < 100)
					{
						deleteSuccess = FileHelper.deleteDir(possibleCacheFolder[i]);
						Thread.yield();
						Thread.sleep(100);
						Thread.yield();
						count++;
					}
				
					if (!deleteSuccess)
					{
						writeToLog(new Exception("Could not delete the cache folder " + prefix + getWebSitePath()+"cache"+" when building the website"));
						try
						{
							ErrorPageServlet.sendSimpleEmail("Could not delete cache folder", new StringBuffer("Could not delete the cache folder " + prefix + getWebSitePath()+"cache"+" when building the website"));
						}
						// Ignore error, just cannot send email
						catch (IOException e) { }
					}
				}
			}
			
			(new File(prefix + getWebSitePath()+"cache")).mkdir();
			(new File(prefix + getWebSitePath()+"cache/fulltext")).mkdir();	            	
		}
		
		// create the images library folder
		String imageLibFolder = "images/_lib/";
		File intelligentCache = new File(prefix+getWebSitePath() + imageLibFolder);
		if (!intelligentCache.exists())
		{
			try
			{
				intelligentCache.mkdir();
			}
			catch (Exception e)
			{
				// could not create
			}
			writeToLog("Created image libary folder " + intelligentCache.getAbsolutePath());
		}
		if (!intelligentCache.exists())
		{
			writeToLog(new Exception("Could not create image libary folder " + intelligentCache.getAbsolutePath() + 
					" (" + prefix+getWebSitePath() + "images/_lib/" + ") when building the website"));
		}
		
		// The file content is used exactly as read. A trailing newline or space after the final
		// "/" makes it ignored, and the default "images/_lib/" stays.
		File redirectFile = new File(prefix+getWebSitePath() + "template/redirectimagelib.txt");
		if (redirectFile.exists())
		{
			StringBuffer sb = null;
			try
			{
				sb = FileHelper.readFileIntoString(redirectFile);
			}
			catch (IOException e)
			{
				writeToLog(e);
			}
			if (sb != null)
			{
				String folder = sb.toString();
				if (folder.endsWith("/"))
					imageLibFolder = folder;
			}
		}

		setImageLibCacheFolder(imageLibFolder);
		writeToLog("Image lib cache folder set to: " + imageLibFolder);
	}

	public String getWebSitePath() { return webSitePath; }
	public String getWebSiteURL() { return webSiteURL; }
	
	public String getWebSiteCacheFolder() {return webSiteCacheFolder;}
	public void setWebSiteCacheFolder(String webSiteCacheFolder) {
		this.webSiteCacheFolder = webSiteCacheFolder;
	}
	public String getImageLibCacheFolder() {return imageLibCacheFolder;}
	public void setImageLibCacheFolder(String imageLibCacheFolder) {
		this.imageLibCacheFolder = imageLibCacheFolder;
	}
	
	/**
	 * Return the website url up to (not including) its last slash.
	 * When a request is given and it came over https, the protocol is switched to https.
	 */
	public String getWebSiteBaseURL()
	{
		return getWebSiteBaseURL(null);
	}
	public String getWebSiteBaseURL(HttpServletRequest request)
	{
		String baseURL = getWebSiteURL();
		
		if (request != null)
		{
			StringBuffer sb = request.getRequestURL();
			if (sb != null && sb.toString().startsWith("https"))
			{
				// if the request is HTTPS then the baseURL must be of type https
				baseURL = StringHelper.replace(baseURL, "http:", "https:");
			}
		}
		
		String baseURL1 = "";
		try
		{
			baseURL1 = baseURL.substring(0, baseURL.lastIndexOf("/"));
		}
		catch (Exception ee)
		{
			// ignore error
			baseURL1 = "";
		}
		return baseURL1;
	}
	public String getWebSiteRelativeURL() {return webSiteRelativeURL;}
	public void setWebSiteRelativeURL(String webSiteRelativeURL) {
		this.webSiteRelativeURL = webSiteRelativeURL;
	}
	
	/**
	 * All file names are resolved against webSitePath. The password entry names a file whose bytes
	 * become the password. A blank entry leaves username and password unchanged.
	 */
	void loadDatabaseConfiguration()
	throws Exception, IOException
	{
		try
		{
			XMLParser parser = new XMLParser();
			if (!parser.parseFile(webSitePath+"database.xml"))
			{
				WebSiteError websiteError = new WebSiteError("Database information missing, please setup database. " + new File(webSitePath+"database.xml").getAbsolutePath());
				writeToLog(websiteError);
				throw websiteError;
			}
			
			databaseDriver = parser.getValue("database/driver");
			databaseUrl = parser.getValue("database/url");
			databaseUsername = parser.getValue("database/username");
			String databasePasswordFile = parser.getValue("database/password");
			if (databasePasswordFile != null && !databasePasswordFile.trim().equals(""))
			{
				if ((new File(webSitePath+databasePasswordFile)).exists())
				{
					databasePassword = FileHelper.readSmallFile(new File(webSitePath+databasePasswordFile));
				}
				else
				{
					writeToLog("      no database password file found, using temporary credentials.");
					databaseUsername = "DB_USERNAME_PLACEHOLDER";
					databasePassword = "DB_PASSWORD_PLACEHOLDER".getBytes();
				}
			}
			try
			{
				poolSize = Integer.parseInt(parser.getValue("database/poolersize"));
			}
			catch (Exception ee)
			{
				// A missing or non-numeric poolersize gives 0, not the field default of 10.
				poolSize = 0;
			}
			
			testMode = parser.getValue("database/testmode");
			
			int theRootId = 0;
			try
			{
				theRootId = Integer.parseInt(parser.getValue("database/rootid"));
			}
			catch (Exception e) {}

			// Only a positive rootid replaces the default of 2.
			if (theRootId > 0)
			{
				rootId = theRootId;
			}
	        writeToLog("      databaseUrl: "+databaseUrl);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// The log includes driver, url and username, but never the password.
			writeToLog(new Exception("Error Connecting to Database - Reason: " + e.getMessage() + "\n" +
					"databaseDriver: "+databaseDriver+"  databaseUrl: "+databaseUrl+"   databaseUsername: "+databaseUsername));
			throw e;
		}
	}

	/**
	 * These are short codes stored in optimisationMode. The legacy reader matches the configured
	 * text against them by prefix.
	 */


	/* Customizable fields */

	/**
	 * The file name is resolved against webSitePath. Any failure is logged and rethrown to the
	 * caller.
	 */
	void loadWebsiteConfiguration(String fileName) throws Exception {
		XMLParser parser = null;
		try {
			parser = new XMLParser();
			if (!parser.parseFile(this.webSitePath + fileName)) {
				WebSiteError we = new WebSiteError(
						"Website information missing, please setup the website properties file.");
				this.writeToLog(we);
				throw we;
			}

			// Parse website information from configuration file
			websiteName = parser.getValue("Website/WebsiteName");

			// An empty or missing legacy WebsiteName tag means the file uses the current format,
			// so the presence of that one tag decides which reader runs.
			if (websiteName == null
					|| websiteName.trim().compareToIgnoreCase("") == 0)
				readWebsiteConfigFile(parser);
			else
				readLegacyWebsiteConfigFile(parser);

		} catch (Exception e) {
			this.writeToLog(e);
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Reads the current configuration format, which has lowercase tag names and "1" for true
	 * flags. Optional values that are absent keep the defaults set in the field declarations.
	 */
	private void readWebsiteConfigFile(XMLParser parser) throws Exception, UnsupportedEncodingException {

		websiteName = parser.getValue("Website/website_title");
		// A stored literal "null" string is treated as an empty title.
		if(websiteName!=null &&  websiteName.equals("null")) websiteName = "";
		// Escaping here also affects the keyword check further down, so a name "A&B" is searched
		// for as "A&amp;B".
		websiteName = StringHelper.replace(websiteName, '&', "&amp;");

		try {
			carriagePaidOrderAmount = Float.parseFloat(parser.getValue("Website/carriage_paid_order_value"));
		} catch (NumberFormatException nfe) {
			// A value that is not a number gives 9999999 here, whereas the legacy reader falls
			// back to 100.
			carriagePaidOrderAmount = 9999999;
		}

		carriageMode = parser.getValue("Website/carriage_mode").toUpperCase().trim();

		String paymentProviderKey;
		try {
			paymentProviderKey = parser.getValue("Website/epayment_services_provider");
		} catch (NumberFormatException nfe) {
			paymentProviderKey = "";
		}

		String paymentProviderUserId;
		String paymentProviderStoreId;
		String paymentProviderSecKey;
		try {
			paymentProviderUserId = parser.getValue("Website/epayment_user_id");
			if(paymentProviderUserId!=null && paymentProviderUserId.equals("null")) paymentProviderUserId = null;
			paymentProviderUserId = (paymentProviderUserId == null) ? "" : new String(Security.multiPatformDecrypt(paymentProviderUserId.getBytes()));
		} catch (NumberFormatException nfe) {
			paymentProviderUserId = "";
		}
		try {
			paymentProviderStoreId = parser.getValue("Website/epayment_store_id");
			if(paymentProviderStoreId!=null && paymentProviderStoreId.equals("null")) paymentProviderStoreId = null;
			paymentProviderStoreId = (paymentProviderStoreId == null) ? "" : new String(Security.multiPatformDecrypt(paymentProviderStoreId.getBytes()));
		} catch (NumberFormatException nfe) {
			paymentProviderStoreId = "";
		}
		try {
			paymentProviderSecKey = parser.getValue("Website/epayment_security_key");
			if(paymentProviderSecKey!=null && paymentProviderSecKey.equals("null")) paymentProviderSecKey = null;
			// The security key is decoded as UTF-8. The user and store ids use the platform
			// default charset.
			paymentProviderSecKey = (paymentProviderSecKey == null) ? "" : new String(Security.multiPatformDecrypt(paymentProviderSecKey.getBytes()), "UTF-8");
		} catch (NumberFormatException nfe) {
			paymentProviderSecKey = "";
		}
		// The current format selects the provider as well as registering it, while the legacy
		// reader only registers it.
		this.setPaymentProvider(paymentProviderKey);
		this.addPaymentProvider(paymentProviderKey, paymentProviderUserId, paymentProviderStoreId, paymentProviderSecKey);

		emailFrom = parser.getValue("Website/email_to_customers_from");

		emailBCC = parser.getValue("Website/email_to_customers_bcc");

		showTextUnderGroups = parser.getValue("Website/show_text_on_groups").toUpperCase().trim().equals("1");

		offerGiftWrappingService = parser.getValue("Website/offer_gift_wrapping").toUpperCase().trim().equals("1");

		offerWritingService = parser.getValue("Website/offer_hand_writing").toUpperCase().trim().equals("1");

		// This is overwritten only when the tag has a non-empty value. Otherwise the field default
		// of true stays.
		if (parser.getValue("Website/show_out_of_stock_items") != null && !parser.getValue("Website/show_out_of_stock_items").equals(""))
			showOutOfStockItems = parser.getValue("Website/show_out_of_stock_items").toUpperCase().trim().equals("1");

		if (parser.getValue("Website/show_categories_on_homepage") != null && !parser.getValue("Website/show_categories_on_homepage").equals(""))
			showCategoriesOnHomepage = parser.getValue("Website/show_categories_on_homepage").toUpperCase().trim().equals("1");

		if (parser.getValue("Website/allways_show_in_stock") != null && !parser.getValue("Website/allways_show_in_stock").equals(""))
			allwaysShowInStock = parser.getValue("Website/allways_show_in_stock").toUpperCase().trim().equals("1");

		// Any value starting with "T", after trimming and ignoring case, means trade. Everything
		// else, including empty, means retail.
		websiteMode = (parser.getValue("Website/website_mode").trim().toUpperCase().startsWith("T") ? MODE_TRADE : MODE_RETAIL);

		String webAccess = parser.getValue("Website/default_customer_access").trim().toUpperCase();
		// Both "Y" and "F" map to 1810, "P" maps to 1805, and anything else, including empty, maps
		// to 1800.
		if (webAccess.equals("Y") || webAccess.equals("F"))
			defaultWebsiteAccessDomainId = Customer.WEB_ACCESS_TYPE_FULL;
		else if (webAccess.equals("P"))
			defaultWebsiteAccessDomainId = Customer.WEB_ACCESS_TYPE_NO_PRICES;
		else
			defaultWebsiteAccessDomainId = Customer.WEB_ACCESS_TYPE_NONE;

		// If the value is not Y, F or P, the after-login access falls back to the default access,
		// so this has to be computed after defaultWebsiteAccessDomainId.
		String webAccessAfterLogin = parser.getValue("Website/customer_access_after_reg").trim().toUpperCase();
		if (webAccessAfterLogin.equals("Y") || webAccessAfterLogin.equals("F"))
			defaultWebsiteAccessDomainIdAfterLogin = Customer.WEB_ACCESS_TYPE_FULL;
		else if (webAccessAfterLogin.equals("P"))
			defaultWebsiteAccessDomainIdAfterLogin = Customer.WEB_ACCESS_TYPE_NO_PRICES;
		else
			defaultWebsiteAccessDomainIdAfterLogin = defaultWebsiteAccessDomainId;

		try {
			numStockItemsAcross = Integer.parseInt(parser.getValue("Website/num_stock_items_across"));
			numStockItemsDown = Integer.parseInt(parser.getValue("Website/num_stock_items_down"));
		} catch (Exception e) {
			// Both values are reset if either one fails to parse. Across "4" with down "x" ends up
			// as 3 by 5, not 4 by 5. Note this fallback height differs from the field default of
			// 4.
			numStockItemsAcross = 3;
			numStockItemsDown = 5;
		}

		// Group columns always follow the stock column count.
		numGroupItemsAcross = numStockItemsAcross;

		try {
			groupThumbSize = Integer.parseInt(parser.getValue("Website/group_image_size"));
			stockThumbSize = Integer.parseInt(parser.getValue("Website/stock_image_size"));
		} catch (Exception e) {
			groupThumbSize = 100;
			stockThumbSize = 80;
		}

		// The current format has no optimisation tag, so compile speed is always used.
		optimisationMode = OPTIMISATION_MODE_COMPILE_SPEED;

		try {
			metaKeywordSuggest = parser.getValue("Website/auto_suggest_meta_keywords").toUpperCase().trim().equals("1");
		} catch (Exception e) {
			metaKeywordSuggest = true;
		}
		try {
			metaDescriptionSuggest = parser.getValue("Website/auto_suggest_meta_desc").toUpperCase().trim().equals("1");
		} catch (Exception e) {
			metaDescriptionSuggest = true;
		}

		// An empty value or the literal "null" keeps the previous prefix.
		String metaDescPrefix = parser.getValue("Website/meta_desc_prefix").trim();
		if (!metaDescPrefix.equals("null") && !metaDescPrefix.equals(""))
			metaDescriptionPrefix = metaDescPrefix;
		
		if(this.metaDescriptionPrefix!=null && this.metaDescriptionPrefix.equals("null")) this.metaDescriptionPrefix = null;

		String metaKeyPrefix = parser.getValue("Website/meta_keyword_prefix").trim();
		if (!metaKeyPrefix.equals("null") && !metaKeyPrefix.equals(""))
			metaKeywordPrefix = metaKeyPrefix;
		
		if(this.metaKeywordPrefix!=null && this.metaKeywordPrefix.equals("null")) this.metaKeywordPrefix = null;

		// This must run after websiteName has been read and escaped. The site name is put in front
		// unless the prefix already contains it, ignoring case. For example, name "Acme" with
		// prefix "gifts" gives "Acme,gifts", while prefix "acme toys" is left unchanged.
		if (metaKeywordPrefix.toLowerCase().indexOf(websiteName.toLowerCase()) == -1)
			metaKeywordPrefix = websiteName + "," + metaKeywordPrefix;

		pcaAccountCode = parser.getValue("Website/address_lookup_account_code").trim();
		pcaLicenseKey = parser.getValue("Website/address_lookup_license_key").trim();
		
		if(this.pcaAccountCode!=null && this.pcaAccountCode.equals("null")) this.pcaAccountCode = null;
		if(this.pcaLicenseKey!=null && this.pcaLicenseKey.equals("null")) this.pcaLicenseKey = null;
		
		// Only a positive parsed id replaces rootId. Zero, a negative value or one that cannot be
		// parsed keeps the existing value, 2 by default.
		int theRootId = 0;
		try {
			theRootId = Integer.parseInt(parser.getValue("Website/root_vendor_article_id"));
		}catch (Exception e) {
			// keep the default root id
		}
		
		if(theRootId>0)
			rootId = theRootId;
	}

	/**
	 * Reads the older configuration format, which has CamelCase tag names and flags that count as
	 * true when they start with "Y". It also reads colours, strap line and feed settings that the
	 * current format does not set.
	 */
	private void readLegacyWebsiteConfigFile(XMLParser parser) throws Exception, UnsupportedEncodingException {

		websiteName = parser.getValue("Website/WebsiteName");
		websiteName = StringHelper.replace(websiteName, '&', "&amp;");

		primaryColour = parser.getValue("Website/PrimaryColour");
		backgroundColour = parser.getValue("Website/BackgroundColour");

		headerStrapLineMarquee = parser.getValue("Website/HeaderStrapLineMarquee");
		headerStrapLine = parser.getValue("Website/HeaderStrapLine");
		headerStrapLineColour = parser.getValue("Website/HeaderStrapLineColour");

		headerCompanyText = parser.getValue("Website/HeaderCompanyText");

		try {
			carriagePaidOrderAmount = Float.parseFloat(parser.getValue("Website/CarriagePaidOrderAmount"));
		} catch (NumberFormatException nfe) {
			carriagePaidOrderAmount = 100;
		}

		carriageMode = parser.getValue("Website/CarriageMode").toUpperCase().trim();

		String paymentProviderKey;
		try {
			paymentProviderKey = parser.getValue("Website/PaymentProvider");
		} catch (NumberFormatException nfe) {
			paymentProviderKey = "";
		}

		String paymentProviderUserId;
		String paymentProviderStoreId;
		String paymentProviderSecKey;
		try {
			paymentProviderUserId = parser.getValue("Website/PaymentProviderUserId");
			paymentProviderUserId = new String(Security.multiPatformDecrypt(paymentProviderUserId.getBytes()));
		} catch (NumberFormatException nfe) {
			paymentProviderUserId = "";
		}
		try {
			paymentProviderStoreId = parser.getValue("Website/PaymentProviderStoreId");
			paymentProviderStoreId = new String(Security.multiPatformDecrypt(paymentProviderStoreId.getBytes()));
		} catch (NumberFormatException nfe) {
			paymentProviderStoreId = "";
		}
		try {
			paymentProviderSecKey = parser.getValue("Website/PaymentProviderSecKey");
			paymentProviderSecKey = new String(Security.multiPatformDecrypt(paymentProviderSecKey.getBytes()), "UTF-8");
		} catch (NumberFormatException nfe) {
			paymentProviderSecKey = "";
		}
		this.addPaymentProvider(paymentProviderKey, paymentProviderUserId, paymentProviderStoreId, paymentProviderSecKey);

		emailFrom = parser.getValue("Website/EmailFrom");
		emailBCC = parser.getValue("Website/EmailBCC");

		showTextUnderGroups = parser.getValue("Website/ShowTextUnderGroups").toUpperCase().trim().startsWith("Y");

		offerGiftWrappingService = parser.getValue("Website/OfferGiftWrappingService").toUpperCase().trim().startsWith("Y");

		offerWritingService = parser.getValue("Website/OfferWritingService").toUpperCase().trim().startsWith("Y");

		showOutOfStockItems = parser.getValue("Website/ShowOutOfStockItems").toUpperCase().trim().startsWith("Y");

		websiteMode = (parser.getValue("Website/WebsiteMode").trim().toUpperCase().startsWith("T") ? MODE_TRADE : MODE_RETAIL);

		String webAccess = parser.getValue("Website/DefaultWebAccess").trim().toUpperCase();
		if (webAccess.equals("Y") || webAccess.equals("F"))
			defaultWebsiteAccessDomainId = Customer.WEB_ACCESS_TYPE_FULL;
		else if (webAccess.equals("P"))
			defaultWebsiteAccessDomainId = Customer.WEB_ACCESS_TYPE_NO_PRICES;
		else
			defaultWebsiteAccessDomainId = Customer.WEB_ACCESS_TYPE_NONE;

		String webAccessAfterLogin = parser.getValue("Website/DefaultWebAccessAfterLogin").trim().toUpperCase();
		if (webAccessAfterLogin.equals("Y") || webAccessAfterLogin.equals("F"))
			defaultWebsiteAccessDomainIdAfterLogin = Customer.WEB_ACCESS_TYPE_FULL;
		else if (webAccessAfterLogin.equals("P"))
			defaultWebsiteAccessDomainIdAfterLogin = Customer.WEB_ACCESS_TYPE_NO_PRICES;
		else
			defaultWebsiteAccessDomainIdAfterLogin = defaultWebsiteAccessDomainId;

		try {
			numStockItemsAcross = Integer.parseInt(parser.getValue("Website/NumStockItemsAcross"));
			numStockItemsDown = Integer.parseInt(parser.getValue("Website/NumStockItemsDown"));
		} catch (Exception e) {
			// The legacy fallback grid is 2 by 4, which differs from the current-format fallback
			// of 3 by 5.
			numStockItemsAcross = 2;
			numStockItemsDown = 4;
		}

		numGroupItemsAcross = numStockItemsAcross;

		try {
			groupThumbSize = Integer.parseInt(parser.getValue("Website/GroupImageSize"));
			stockThumbSize = Integer.parseInt(parser.getValue("Website/StockThumbImageSize"));
		} catch (Exception e) {
			groupThumbSize = 100;
			stockThumbSize = 80;
		}

		// Values are matched by prefix, SE first and then CS, so "se-friendly" becomes SE.
		// Anything else becomes BN.
		String optMode = parser.getValue("Website/OptimisationMode").toUpperCase().trim();
		if (optMode.trim().toUpperCase().startsWith(OPTIMISATION_MODE_SEARCH_ENGINE.toUpperCase()))
			optimisationMode = OPTIMISATION_MODE_SEARCH_ENGINE;
		else if (optMode.trim().toUpperCase().startsWith(OPTIMISATION_MODE_COMPILE_SPEED.toUpperCase()))
			optimisationMode = OPTIMISATION_MODE_COMPILE_SPEED;
		else
			optimisationMode = OPTIMISATION_MODE_NONE;

		try {
			metaKeywordSuggest = parser.getValue("Website/MetaKeywordSuggest").toUpperCase().trim().startsWith("Y");
		} catch (Exception e) {
			metaKeywordSuggest = true;
		}
		try {
			metaDescriptionSuggest = parser.getValue("Website/MetaDescriptionSuggest").toUpperCase().trim().startsWith("Y");
		} catch (Exception e) {
			metaDescriptionSuggest = true;
		}

		String metaDescPrefix = parser.getValue("Website/MetaDescriptionPrefix").trim();
		if (!metaDescPrefix.equals("null") && !metaDescPrefix.equals(""))
			metaDescriptionPrefix = metaDescPrefix;

		String metaKeyPrefix = parser.getValue("Website/MetaKeywordPrefix").trim();
		if (!metaKeyPrefix.equals("null") && !metaKeyPrefix.equals(""))
			metaKeywordPrefix = metaKeyPrefix;

		if (metaKeywordPrefix.toLowerCase().indexOf(websiteName.toLowerCase()) == -1)
			metaKeywordPrefix = websiteName + "," + metaKeywordPrefix;

		// The server is replaced only by a non-empty value that is not "null". Otherwise the
		// built-in host stays.
		String froogleServer = parser.getValue("Website/FroogleFTPServer").trim();
		if(!froogleServer.equals("null") && !froogleServer.equals(""))
			this.froogleFTPServer = froogleServer;

		froogleFTPUsername = parser.getValue("Website/FroogleFTPUsername").trim();
		froogleFTPFilename = parser.getValue("Website/FroogleFTPFilename").trim();

		pcaAccountCode = parser.getValue("Website/PCAAccountCode").trim();
		pcaLicenseKey = parser.getValue("Website/PCALicenseKey").trim();
	}

	/**
	 * Counts of connections obtained and not yet released, one per pool. Each rises after a
	 * connection is obtained and falls only when close or release succeeds. max_num_connections is
	 * updated only in logPoolConnectionUsage.
	 */
	
	
    /**
     * Kept encrypted and decrypted with Security.multiPatformDecrypt only when the local pool is
     * created.
     */
 
	

	/**
	 * Set once the log file reaches 100,000,000 bytes, and cleared again when the file is back
	 * under that size.
	 */
	
	/**
	 * Chooses the connection source. Container pooling is tried first. If any step fails, or the
	 * site is on a tempurl address, the primary DataSource is left null and a local pool is built
	 * instead. The method throws only if that local pool can't be created.
	 */
	public void loadPooler() throws WebSiteError {      	
		// container pooling is not used for tempurl addresses
		String websiteURL = getWebSiteBaseURL();
		// Any base URL containing one of these substrings skips the container lookup entirely.
		if(websiteURL.indexOf("tempurl.") == -1
		&& websiteURL.indexOf("tempurl1.") == -1 
		&& websiteURL.indexOf("tempurl2.") == -1 
		&& websiteURL.indexOf("tempurl3.") == -1    
		&& websiteURL.indexOf("tempurl4.") == -1 
		&& websiteURL.indexOf("tempurl5.") == -1    
		&& websiteURL.indexOf("tempurl6.") == -1
		&& websiteURL.indexOf("tempurl7.") == -1
		&& websiteURL.indexOf("tempurl8.") == -1 
		&& websiteURL.indexOf("tempurl9.") == -1){
			// attempt to get the jdbc container connection pool ("jdbc/" + database name)
			// from the container's naming context

			try{				
				//  Step 1 of 3: Extract the database name, i.e. everything after the last forward slash in the JDBC URL
				int ndx = databaseUrl.lastIndexOf("/") + 1;
				// ndx is lastIndexOf plus one, so it is at least 0. With no slash in the URL, the
				// whole URL becomes the name. For example, a URL ending in "/shop" gives "shop"
				// and the lookup name "jdbc/shop".
				if(ndx > -1){
					String localdbname = databaseUrl.substring(ndx);
	
					//  Step 2 of 3: get the initial context to allow for a container datasource lookup 
					Context initCtx = new InitialContext();    	
					Context envCtx = (Context) initCtx.lookup("java:comp/env");	    	
					if (envCtx != null)
					{		        		
						//  Step 3 of 3:  If we got the context, then we can do the lookup
						String contextName = "jdbc/"+localdbname;										
						writeToLog("      Using context lookup: " + contextName);	

						//  get the primary container pool connection
						containerPoolDataSource = (DataSource) envCtx.lookup(contextName);							
						// test the connection
						Connection conn = null;
						try{
							// get a conn, else will throw exception
							conn = containerPoolDataSource.getConnection();		
							// Container connections run with autocommit off. releaseConnection
							// commits their work.
							conn.setAutoCommit(false);	
							num_connections ++;
							try{
								conn.close();num_connections --;
							}catch(SQLException e){}	
						}catch(Exception ee){
							// oops, failed 
							writeToLog(ee);
							// A connection test that fails nulls the primary source, so the local
							// pool is built further down.
							containerPoolDataSource = null;
						}
						
						if(containerPoolDataSource != null) {
							writeToLog("      "+getWebSiteURL() +" initialised with container db pooling");
							System.out.println(getWebSiteURL() +" initialised with container db pooling");							
						}						
						// get the DB replication pool if any, Mirror1
						boolean isHealthy = false;
						String healthStats = "";
						conn = null;
						try{								
							// The mirror name is the primary name plus a suffix, e.g.
							// "jdbc/shop[MIRROR1]".
							String contextNameMirror1 = "jdbc/"+localdbname + "[MIRROR1]";										
							writeToLog("      Using mirror1 context lookup: " + contextNameMirror1);	
							//  get the Mirror1 container pool connection
							containerPoolDataSourceMirror1 = (DataSource) envCtx.lookup(contextNameMirror1);							
							// test the connection using a simple query to display slave status
							// the slave must return with a zero Errno and have a number of seconds 
							// behind master below 30 secs, otherwise the mirror is not used
							conn = containerPoolDataSourceMirror1.getConnection();	
							conn.setAutoCommit(false);		
							num_connections_mirror1 ++;
							Statement stmt = null;
							try{
								long secsBehindMaster = 9999;
								long lastErrno = 9999;
								String lastErrMsg = "[No message]";
								stmt = conn.createStatement();
								ResultSet rs = stmt.executeQuery("show slave status");
								// If "show slave status" returns no row, isHealthy stays false and
								// the mirror is dropped.
								if (rs.next()) {
						            try{

										secsBehindMaster = rs.getLong("Seconds_Behind_Master");
										lastErrno = rs.getLong("Last_Errno");
										lastErrMsg = rs.getString("Last_Error");
								    	// The mirror is kept only when it is under 30 seconds
								    	// behind and its last errno is 0. For example, 29 seconds
								    	// with errno 0 keeps it, while 30 seconds drops it.
								    	isHealthy = (secsBehindMaster < 30 && lastErrno == 0 );
								    	//e.g. (Errno:0, secsBehindMaster:8369)
								    	healthStats = "(Errno:" + lastErrno + ", secsBehindMaster:" + secsBehindMaster + ")"; 	
								    	if(!isHealthy){
								    		writeToLog("Mirror not used due to reported slave error: " + lastErrMsg + " " + healthStats);
								    	}
					    	  		}catch(Exception eree){
					    	  			isHealthy = false;
					    	  			// Rethrown so the catch below logs it.
					    	  			throw eree;								
									}      		
								}            									   
							}catch(Exception ee){		
				    	  		// if any error at all then the mirror isn't healthy
								isHealthy = false;	    			
								writeToLog(ee);
							}finally{
				    			if(stmt != null)try{stmt.close();}catch(Exception e){}
							}	
							
							try{
								// Runs whether or not the health query succeeded. The counter
								// falls only if close succeeds.
								conn.close();num_connections_mirror1 --;
							}catch(SQLException e){}
							// all done, now set the bar 
							if(!isHealthy){containerPoolDataSourceMirror1 = null;	}
						}catch(Exception ee){
							// oops, failed, must be unhealthy! 
							containerPoolDataSourceMirror1 = null;
						}
						
						if(containerPoolDataSourceMirror1 != null) {							
							writeToLog("      "+getWebSiteURL() +" initialised with Mirror1 container db pooling " + healthStats);
							System.out.println(getWebSiteURL() +" initialised with  Mirror1 container db pooling " + healthStats);	
						}else{
							writeToLog("      "+getWebSiteURL() +" no Mirror1 container db pooling found");
							System.out.println(getWebSiteURL() +" no Mirror1 container db pooling found");							
						}						
					}
				}
			}catch(Exception e){
				// Only primary-side failures reach here. The mirror lookup catches its own errors,
				// so the mirror can still be set while the local pool is in use. getConnection
				// checks the local pool first, so the mirror is then never used.
				writeToLog("      Could not use container db pooling, using local pool instead. Reason: " + e.getMessage());
				containerPoolDataSource = null;
			}
		}else{
			writeToLog("      Could not use container db pooling, using local pool instead. Reason: container pooling not supported for tempurl prefixed addresses.");
			containerPoolDataSource = null;
		}
	      
	        if(containerPoolDataSource == null){
	            // test connection, will throw an exception if there is a problem
		        try {
		        	// if exists, release any current connections
		        	if(pool != null){
		        		// Releases the previous pool before replacing it, so calling loadPooler
		        		// again doesn't leave the old pool's connections open.
		        		pool.release();
		        	}
		        	// create the pool
		        	pool = new DBConnectionPool(
	        		  "GC-online", 
	        		  databaseDriver, 
	        		  databaseUrl, 
	        		  databaseUsername, 
	        		  new String(Security.multiPatformDecrypt(databasePassword)), 
	        		  poolSize);
	        	}catch(Exception e){
		        	WebSiteError websiteError = new WebSiteError("Unable to create database connection pool, please check the installation. Details: '" + e.getMessage()+"'");
		        	writeToLog(websiteError);
		        	throw websiteError;
		        }
	        }
	}
	
	/**
	 * Only builds the feed files. The returned file is not used here.
	 */
	public void buildAndSendFroogleFeed(){
        buildFroogleFeed();
	}

	public File buildFroogleFeed() {
		// A fresh session, so discounts are worked out the way they would be for a new visitor.
		UserSession userSession = new UserSession();
		userSession.initialise(this);			
		return buildFroogleFeed(userSession);
	}
	/**
	 * Writes a tab-separated Froogle feed and an Amazon feed in one pass. The query returns only
	 * leaf articles under getRootId() that have a positive price, stock, a picture and full text.
	 * The loop reads columns 1 to 10. Columns 1, 3 and 10 are aggregated with MIN; the other read
	 * columns are grouped.
	 */
	public File buildFroogleFeed(UserSession userSession) {
		DecimalFormat df = new DecimalFormat("#0.00");
        String delim = "\t";
        String cr = "\n";


		// Froogle fields:
	    //    product_url  - URL to web page for the product (goes to landing page)
	    //    name - Product name
	    //    description - Product description
	    //    image_url - URL to web image
	    //    category - product type (name separator ">")
	    //    price - Price
	    //    offer_id - the vendor article code
	
	    String sql = "SELECT MIN(vac.vendor_article_id1), "
	        + "va.vendor_article_id, "
	        + "MIN((case when vac.override_short_description is not null " +
	        	"and vac.override_short_description <> '' " +
	        	"then vac.override_short_description " +
	        	"else va.short_description end)), "
	        + "case when COALESCE(a.full_text_blob_storage_id,0)  = 0 "
	        +     "then (select bs.blob_item "
	        +     "from blob_storage bs "
	        +     "where bs.blob_storage_id = ma.full_text_blob_storage_id) "
	        +     "else (select bs1.blob_item "
	        +     "from blob_storage bs1 "
	        +     "where bs1.blob_storage_id = a.full_text_blob_storage_id) "
	        + " end, "
	        + " case when COALESCE(mai.cache_price, 0) = 0 then va.price else mai.cache_price end,  "            
	        + " case when COALESCE(a.picture_blob_storage_id,0) = 0 "
	        +     "then ma.picture_blob_storage_id "
	        +     "else a.picture_blob_storage_id end, "
	        + " va.description, "
	        + " (COALESCE(va.quantity,0) - "
	        +     "COALESCE(mai.cache_override_quantity,0) + "
	        +     "COALESCE((select sum(quantity) "
	        +         "from vendor_article_stock_adj adj "
	        +         "where adj.vendor_article_id = va.vendor_article_id),0)), "
	        + " va.vendor_article_code, "
	        + " MIN(vac.vendor_article_clsfn_id), "
	        + " case when va.barcode is null then '' else va.barcode end, "
	        + " case when dd.domain_description is null then '' else dd.domain_description end, "
	        + " case when va.manufacturer_code is null then '' else va.manufacturer_code end "
	        + " ,(SELECT count(*) FROM list_class_hdr lch "
	        + "		inner join list_class lc on lc.list_class_hdr_id = lch.list_class_hdr_id "
	        + "		inner join list_class_clsfn lcc on lcc.list_class_id = lc.list_class_id "
	        + " 	where lcc.object_id = va.vendor_article_id "
	        + " 	and lch.description = 'Feed Exclusions' "
	        + " 	and lc.description = 'Google Shopping') "
	        + " ,(SELECT count(*) FROM list_class_hdr lch "
	        + "		inner join list_class lc on lc.list_class_hdr_id = lch.list_class_hdr_id "
	        + "		inner join list_class_clsfn lcc on lcc.list_class_id = lc.list_class_id "
	        + " 	where lcc.object_id = va.vendor_article_id "
	        + " 	and lch.description = 'Feed Exclusions' "
	        + " 	and lc.description = 'Amazon') "
	        + " , COALESCE((select  lc.description from list_class_clsfn lcc "
	        + "		left join list_class lc on lcc.list_class_id = lc.list_class_id and lcc.list_class_type_domain_id = 5100 and list_class_clsfn_domain_id = 5150 "
	        + "		join list_class_hdr lch on lch.list_class_hdr_id = lc.list_class_hdr_id "
	        + " 	where lch.description = 'GoogleProductsCondition' "
	        + " 	and lcc.object_id = va.vendor_article_id limit 1), 'new') "
	        + " , (select  lc.description from list_class_clsfn lcc "
	        + "		left join list_class lc on lcc.list_class_id = lc.list_class_id and lcc.list_class_type_domain_id = 5100 and list_class_clsfn_domain_id = 5150 "
	        + " 	where lc.list_class_hdr_id = 12000135 "
	        + " 	and object_id = va.vendor_article_id limit 1) "
	        + " FROM master_clsfn_index mci "
	        + " inner join vendor_article_clsfn vac on vac.vendor_article_id1 = mci.vendor_article_id "
	        + " inner join master_article_index mai on vac.vendor_article_id2 = mai.master_vendor_article_id "
	        + " and mai.root_vendor_article_id = " + getRootId() + " " 
	        + " inner join vendor_article va on va.vendor_article_id = mai.vendor_article_id " 
	        + " inner join vendor_article mva on mva.vendor_article_id = mai.master_vendor_article_id and va.vendor_id = 1 "           
	        + " inner join article a on a.article_id = va.article_id and a.article_type_domain_id in (1010,1016) "
	        + " inner join article ma on ma.article_id = mva.article_id and ma.article_type_domain_id in (1010,1016) "
	        + " left outer join domain_data dd on dd.domain_id = va.brand_domain_id "
	        + " where COALESCE(mai.cache_price, va.price) > 0 "
	        + " and mai.cache_is_leaf = 1 "
	        + " and ((ma.picture_blob_storage_id > 0 or a.picture_blob_storage_id > 0) " 
	        +   "and (ma.full_text_blob_storage_id > 0 or a.full_text_blob_storage_id > 0)) "
	        + " and va.quantity > 0 "
	        + " and mci.root_vendor_article_id = " + getRootId() + " "
	        + " GROUP BY 2,4,5,6,7,8,9,11,12,13,14,15 ";

	    Statement stmt = null;
	    File amazonFile = new File(webSitePath + "amazonfeed.txt"); 
	    File froogleFile = new File(webSitePath + froogleFTPFilename); 
	    FileWriter fw = null;
	    FileWriter fw1 = null;
	 
	    Connection conn = null;
	    try{
	    	// get a connection from the primary pool, not the mirror
	    	conn = getConnection();
	    	// FileWriter truncates an existing file anyway, so the result of createNewFile doesn't
	    	// matter.
	    	froogleFile.createNewFile();
	    	fw = new FileWriter(froogleFile);
	    	fw.write("product_url" + delim + "name" + delim + "description" + delim + "image_url" + delim + "category" + delim + "price" + delim + 
	    			"offer_id" + delim + "instock" + cr);
	    	
	    	fw1 = new FileWriter(amazonFile);
	    	fw1.write("item-is-marketplace"
	 			       + delim
	 			       + "product-id" 
	    			   + delim
	    			   + "product-id-type"
	    			   + delim
	    			   + "item-condition"
	    			   + delim
	    			   + "price"
	    			   + delim
	    			   + "sku"
	    			   + delim
	    			   + "item-name"
	    			   + delim
	    			   + "item-description"
	    			   + delim
	    			   + "category1"
	    			   + delim
	    			   + "quantity"
	    			   + delim
	    			   + "item-note"
	    			   + cr);	    	

	
	    	String baseURL = getWebSiteURL();
	    	// Keeps everything up to and including the last slash. A URL ending in
	    	// "/store/index.jsp" leaves a base ending in "/store/".
	    	baseURL = baseURL.substring(0, baseURL.lastIndexOf("/") + 1);
            stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            while (rs.next()) {

                String fullDesc = rs.getString(7);
                String shortDesc = rs.getString(3);		    
                String pid = "?pid="+rs.getInt(1)+"&id="+rs.getInt(2)+"&src=froogle";
                String val = "";
                
			    // product_url
			    val = baseURL + ArticleMenu.getPageName(this, shortDesc, true) + pid; 
			    String productURL = val;

				// name    
			    val = rs.getString(3);
			    String name = val;
			    
                // description
			    String desc = "";
			    if (rs.getString(4) != null) {
				    val = rs.getString(4);
				    // Tabs and newlines are stripped because tab separates fields and newline ends
				    // a row. Either one left in would shift or split the row.
				    val = HTMLHelper.removeHTML(val);
				    val = StringHelper.removeChar(val, '\n');
				    val = StringHelper.removeChar(val, '\t');
				    desc = val;
			    }
			    

				// price    
			    val = df.format(rs.getDouble(5));
				String price = val;
				
                // image_url
			    val = baseURL + "remoteRenderer.jsp?id="+rs.getInt(6);
			    String imageURL = val;
			    
			    // category
			    val = fullDesc;
			    // The spaced forms must be replaced first. If plain "," ran first, "Toys, Games"
			    // would become "Toys >  Games" with two spaces.
			    val = StringHelper.replace(val, " , ", " > ");
			    val = StringHelper.replace(val, ", ", " > ");
			    val = StringHelper.replace(val, " ,", " > ");
			    val = StringHelper.replace(val, ",", " > ");
			    String category = val;

                // offer_id
			    val = rs.getString(9) + "";
			    String vaCode = val;

			    
			    // instock
                String inStock = (rs.getInt(8) > 0) ? "Y" : "N";
                
	    		// The Amazon product-id field carries the vendor article id.
	    		String barcode = rs.getInt(2) + "";				    
                int quantity = rs.getInt(8);

		    	// apply brand group and other promotion discounts to the price
                int vendorArticleId = rs.getInt(2);
                int vendorArticleClsfnId = rs.getInt(10);
                float unitPrice = (float)rs.getDouble(5);
                float unitAppliedManualDiscount = unitPrice;
                Triplet discounts = userSession.getShoppingBasket().getDiscountSchemesForVendorArticle(vendorArticleId,
 		                                                                                             1, 
 		                                                                                             unitPrice, 
 		                                                                                             unitAppliedManualDiscount, 
 		                                                                                             vendorArticleClsfnId);
			    // Element 0 is the list of applied schemes and element 2 is the discounted unit
			    // price. The price changes only when at least one scheme applies, and the same
			    // price goes into both feeds.
			    if (((ArrayList)discounts.get(0)).size() > 0) {
			    	val = df.format(((BigDecimal)discounts.get(2)).floatValue());
			        price = val;
			    }
			    
                
		    	fw.write(productURL + delim + 
                    	 name + delim + 
                    	 desc + delim + 
                         imageURL + delim + 
                         category + delim + 
                         price + delim + 
                         vaCode + delim + 
                         inStock + cr);	

	    		// desc fills both item-description and item-note, and category1 is left empty.
	    		fw1.write("y"
	    			   + delim
	    			   + barcode
	    			   + delim
	    			   + "1"
	    			   + delim
	    			   + "11"
	    			   + delim
	    			   + price
	    			   + delim
	    			   + vaCode
	    			   + delim
	    			   + name
	    			   + delim
	    			   + desc
	    			   + delim
	    			   + ""
	    			   + delim
	    			   + quantity
	    			   + delim
	    			   + desc
	    			   + cr);
            }
	    }catch(Exception e){
	    	// Any failure ends the loop. Rows already written stay in the files, and the Froogle
	    	// file is still returned.
	    	e.printStackTrace();
	    }finally{
            try {
                if (stmt != null) stmt.close();
            } catch (SQLException e) {}
            if (fw != null) {
                try {
                	fw.close();
                } catch (IOException e) {}
            }
            if (fw1 != null) {
                try {
                	fw1.close();
                } catch (IOException e) {}
            }
	    	if(conn != null){
	    		// The connection goes back last, after the statement and both writers are closed.
	    		// That release also commits.
	    		releaseConnection(conn);
	    	}
	    }
	    
	    // Returned whether or not the build succeeded.
	    return froogleFile;
	}
	
	// gets connection from pool, the mirror is only used if requested and available
    public Connection getConnection() throws SQLException {
    	return getConnection(false);
    }
    /**
     * The local pool always wins. The mirror is used only when no local pool exists, it was asked
     * for, and its DataSource is set. If the local pool times out or has too many connections, the
     * call returns null rather than throwing.
     */
    public Connection getConnection(boolean useMirror) throws SQLException {
        Connection conn = null;
        if(pool != null){
	        try {
	        	conn = pool.getConnection(10000L);
	        	num_connections ++;
	        } catch (DBConnectionPoolTimeout ecpt) {
	        	writeToLog("Timeout getting connection from the connection pool for " + getWebsiteName() + ". Reason: " + ecpt.getMessage());
	        } catch (DBConnectionPoolTooManyConnections ecptmc) {
	        	writeToLog("Too many connections getting connection from the connection pool for " + getWebsiteName() + ". Reason: " + ecptmc.getMessage());
	        } catch (Exception ee) {
	    		writeToLog(ee);
	    		ee.printStackTrace();
	        }
        }else{        
		    if(useMirror && containerPoolDataSourceMirror1 != null){
				try{
					conn = containerPoolDataSourceMirror1.getConnection();
					conn.setAutoCommit(false);
					num_connections_mirror1 ++;
		    	}catch(Exception ee){
		    		writeToLog(ee);
		    		ee.printStackTrace();
		    		
		    		// if the mirror pool is exhausted then fall back to the primary pool
		    		if(ee.getMessage() != null &&
		    		   ee.getMessage().indexOf("pool exhausted") > -1){
		    			System.out.println("MIRROR1 POOL EXHAUSTED FOR " + getWebSiteBaseURL() + " (" + getWebsiteName() + ") - USING PRIMARY POOL");
		    			writeToLog("MIRROR1 POOL EXHAUSTED FOR " + getWebSiteBaseURL() + " (" + getWebsiteName() + ") - USING PRIMARY POOL");
		    			writeToPublicLog("MIRROR1 POOL EXHAUSTED FOR " + getWebSiteBaseURL() + " (" + getWebsiteName() + ") - USING PRIMARY POOL");
		    		}
		    		conn = getPrimaryPoolConnection(conn);
		    	}
	        }else{
		        // if the container pool has not been created then this is
		    	// an error condition
		        if (containerPoolDataSource != null) {
			    	conn = getPrimaryPoolConnection(conn);	        	
		        }else{ 
		        	// Thrown when loadPooler hasn't run or nothing was set up.
		        	throw new SQLException("Connection pool has not been created, please correct");
		        }        	
	        }
        }
        return conn;
    }
    /**
     * The passed-in conn is overwritten and serves only as the variable to return. Every failure
     * is logged and rethrown as SQLException.
     */
    public Connection getPrimaryPoolConnection(Connection conn) throws SQLException{
    	try {
			conn = containerPoolDataSource.getConnection();     	
			conn.setAutoCommit(false);	
			num_connections ++;
		}catch(Exception ee){
    		writeToLog(ee);
    		ee.printStackTrace();
    		
    		// if pools are exhausted then restart website
    		if(ee.getMessage() != null &&
    		   ee.getMessage().indexOf("pool exhausted") > -1){
    			System.out.println("POOL EXHAUSTED FOR " + getWebSiteBaseURL() + " (" + getWebsiteName() + ") - RESTARTING WEBSITE");
    			writeToLog("POOL EXHAUSTED FOR " + getWebSiteBaseURL() + " (" + getWebsiteName() + ") - RESTARTING WEBSITE");
    			writeToPublicLog("POOL EXHAUSTED FOR " + getWebSiteBaseURL() + " (" + getWebsiteName() + ") - RESTARTING WEBSITE");
    			// Pool exhaustion also changes the site status, and the caller still gets the
    			// exception below.
    			setWebsiteStatus(2);
    		}
			throw new SQLException("Failed to get a connection from the container database connection pool for " + getWebsiteName());				
		}
    	return conn;
    }
    
    /**
     * Keeps a single marker file per site whose name carries the current and peak counts. For
     * example, 7 open connections with a peak of 12 for host "shop" gives
     * "cur-007--max-12--shop.txt". The previous marker is deleted first. The directory is relative
     * to the working directory.
     */
    private void logPoolConnectionUsage(){
    	if(num_connections > max_num_connections){
    		max_num_connections = num_connections;
    	}
    	DecimalFormat df = new DecimalFormat("000");
    	SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    	try{
    		File f = new File("_log_mysql_connections");
    		if(!f.exists()){
    			f.mkdir();
    		}
    		FilenameFilter filter = new FilenameFilter(){
    			@Override
	    		public boolean accept(File dir, String name){
	    			if (name.toLowerCase().endsWith("-" + getWebSiteBaseURL() + ".txt")) { return true; }
	    			return false;
	    		}
    		};
    		if(currentConnectionsFile != null && currentConnectionsFile.exists()){
    			currentConnectionsFile.delete();
    		}
    		// The name uses the part after "://". Without "://", indexOf gives -1 and the first
    		// two characters are cut.
    		currentConnectionsFile = new File("_log_mysql_connections/cur-" + df.format(num_connections) + "--" + "max-" + max_num_connections + "--" + getWebSiteBaseURL().substring(getWebSiteBaseURL().indexOf("://") + 3) + ".txt"); 	    	
        	FileOutputStream fos = null;
        	PrintStream ps = null;
    		try{
    			fos = new FileOutputStream(currentConnectionsFile, true);
	        	ps = new PrintStream(fos);
	        	ps.println(sdf.format(new Date()) + "");
    		}catch(FileNotFoundException e1){
    		}finally{
    			try{if(ps != null){ps.flush();ps.close();}}catch(Exception e1){}
    			try{if(fos != null){fos.close();}}catch(Exception e2){}
    		}
    	}catch(Exception e){
    		writeToLog(e);
    	}
    }
    
    public void releaseConnection(Connection conn){
    	releaseConnection(conn,false);
    }
    /**
     * Every connection is committed before it is returned or closed. A failed commit is logged,
     * and the connection is still released. useMirror must name the pool that actually supplied
     * the connection, otherwise the wrong counter falls. After getConnection falls back, that pool
     * is the primary.
     */
    public void releaseConnection(Connection conn, boolean useMirror){
    	if(conn == null) return;
    	if(pool != null){
	        try{
	        	conn.commit(); 
		    } catch (SQLException e) {
	    		writeToLog(e);
	        }
	      	pool.releaseConnection(conn);
	    	num_connections --;
    	}else{
    		try{
	        	conn.commit(); 
		    } catch (SQLException e) {
	    		writeToLog(e);
	        }
    		try{
    			conn.close();
    			if(useMirror){
    				num_connections_mirror1 --;
    			}else{
    				num_connections --;
    			}
    		} catch (SQLException e) {
	    		writeToLog(e);
	        }
    	}
    }
	
	
	@Override
	public void writeToLog(Exception e){
		if(logger != null){
			logger.write(e);
		}else{
			// get the default log
			String logName = getLogName();
			
			// Do not log if log is over 100MB
			if(!loggingCancelled){
				// The limit is 100,000,000 bytes. The info log notes the size in KB, so
				// 100,500,000 bytes shows as 100500 KB.
				if(new File(logName).length() >= 100000000){
					loggingCancelled = true;
					Logger.writeToInfoLog(getLogName(), new StringBuffer(getLogName() + " size is " + (new File(logName).length() / 1000) + " KB. This exceeds maximum size, logging cancelled."));
				}
			}

			if(!loggingCancelled){
				Logger.writeToLog(logName, e);
			}
			
			// Logging resumes by itself once the file has been shrunk or replaced.
			if(loggingCancelled && new File(logName).length() < 100000000){
				loggingCancelled = false;
			}
		}
	}



	
	
		
	
	
	
	@Override
	public void writeToLog(String s)
	{
		// Uses the attached logger when there is one; otherwise writes to the info log file named
		// by getLogName(), with a size cap of 100,000,000 bytes.
		if(logger != null) // Use the attached logger if there is one
		{
			logger.writeLine(s);
		}
		else
		{
			String logName = getLogName();
			
			// The first call that finds the file at or over the cap writes one notice and stops
			// further writes. The notice gives the size in KB, so 100,000,000 bytes is reported as
			// 100000 KB.
			if(!loggingCancelled && new File(logName).length() >= 100000000) 
			{
				loggingCancelled = true;
				Logger.writeToInfoLog(getLogName(), new StringBuffer(logName + " size is " + new File(logName).length() / 1000 + " KB. This exceeds maximum size, logging cancelled.")); 
			}
			
			if(!loggingCancelled)
				Logger.writeToInfoLog(getLogName(), new StringBuffer(s));
			
			// Once the file is under the cap again, the flag is cleared and the next call writes
			// normally.
			if(loggingCancelled && new File(logName).length() < 100000000) loggingCancelled = false;
		}
	}
	
	public PersistenceManager getPersistenceManager() 
	{
		return persistenceManager;
	}

	public ArticleMenu getArticleMenu() 
	{
		return articleMenu;
	}
	
	public String getPrimaryColour() 
	{
		return primaryColour;
	}

	public String getHeaderStrapLine() 
	{
		return headerStrapLine;
	}

	public String getHeaderCompanyText() 
	{
		return headerCompanyText;
	}

	public String getBackgroundColour() 
	{
		return backgroundColour;
	}
	
	public float getCarriagePaidOrderAmount()
	{
		return carriagePaidOrderAmount;
	}

	public String getWebsiteName()
	{
		return websiteName;
	}

	public String getHeaderStrapLineMarquee() 
	{
		return headerStrapLineMarquee;
	}

	public boolean isOfferWritingService()
	{
		return offerWritingService;
	}
	
	public boolean isShowTextUnderGroups()
	{
		return showTextUnderGroups;
	}

	public boolean isOfferGiftWrappingService()
	{
		return offerGiftWrappingService;
	}

	public boolean isShowTellAFriend() 
	{
		return showTellAFriend;
	}

	public void setShowTellAFriend(boolean showTellAFriend) 
	{
		this.showTellAFriend = showTellAFriend;
	}

	public String getEmailFrom() 
	{
		return emailFrom;
	}

	public String getEmailBCC() 
	{
		return emailBCC;
	}

	public int getMenuWidth() 
	{
		return menuWidth;
	}

	public void setMenuWidth(int menuWidth) 
	{
		this.menuWidth = menuWidth;
	}
	
	public void setMenuWidthAndRebuildMenu(int menuWidth) throws SQLException 
	{
		this.menuWidth = menuWidth;
		// Unlike setMenuWidth, this replaces the menu and builds it at the new width.
		articleMenu = new ArticleMenu(this, webSitePath, menuWidth);
		articleMenu.buildMenu();
	}

	public void sendEmail(String emailAddress, String subject, String bodyContentText, String bodyContentHTML) throws MessagingException 
	{
		// A null or empty recipient sends the mail to the BCC address instead.
		if (emailAddress == null || emailAddress.equals("")) 
		{
			emailAddress = getEmailBCC();
		}
		
		MailHelper.sendEmailFromWebsite(emailAddress, subject, bodyContentText, bodyContentHTML, emailFrom, emailBCC, webSitePath, this);
	}
	
	public static BodyPart getFileBodyPart(String filename) throws MessagingException 
	{
		BodyPart bp = new MimeBodyPart();
		bp.setDataHandler(new DataHandler(new FileDataSource(filename)));
		return bp;
	}

	public static String decryptPassword(String encryptedPassword) throws Exception
	{
		// getBytes() and new String() use the platform default charset, so encrypting and
		// decrypting must run under the same default charset.
		return new String(Security.decrypt(encryptedPassword.getBytes()));
	}

	public static String decryptPassword(byte[] encryptedPassword) throws Exception
	{
		return new String(Security.decrypt(encryptedPassword));
	}

	public static byte[] encryptPassword(String unEncryptedPassword) throws Exception
	{
		return Security.encrypt(unEncryptedPassword.getBytes());
	}

	public String getHeaderStrapLineColour() 
	{
		return headerStrapLineColour;
	}
	
	public long getUploadIndicatorIndex() {
		return uploadIndicatorIndex;
	}

	public void setUploadIndicatorIndex(long uploadIndicatorIndex) 
	{
		this.uploadIndicatorIndex = uploadIndicatorIndex;
	}

	public boolean isShowOutOfStockItems() 
	{
		return showOutOfStockItems;
	}

	public void setShowOutOfStockItems(boolean showOutOfStock) 
	{
		this.showOutOfStockItems = showOutOfStock;
	}

	public boolean isAllwaysShowInStock() 
	{
		return allwaysShowInStock;
	}

	public void setAllwaysShowInStock(boolean allwaysShowInStock) 
	{
		this.allwaysShowInStock = allwaysShowInStock;
	}

	public boolean isAllwaysAllowSalesOfOutOfStockItems() 
	{
		return allwaysAllowSalesOfOutOfStockItems;
	}

	public void setAllwaysAllowSalesOfOutOfStockItems(boolean allwaysAllowSalesOfOutOfStockItems) 
	{
		this.allwaysAllowSalesOfOutOfStockItems = allwaysAllowSalesOfOutOfStockItems;
	}

	public boolean isShowCategoriesOnHomepage() 
	{
		return showCategoriesOnHomepage;
	}

	public void setShowCategoriesOnHomepage(boolean showCategoriesOnHomepage) 
	{
		this.showCategoriesOnHomepage = showCategoriesOnHomepage;
	}

	public boolean isShowFeaturedItemsOnHomepage() 
	{
		return showFeaturedItemsOnHomepage;
	}

	public void setShowFeaturedItemsOnHomepage(boolean showFeaturedItemsOnHomepage) 
	{
		this.showFeaturedItemsOnHomepage = showFeaturedItemsOnHomepage;
	}

	public String getTestMode() 
	{
		return testMode;
	}

	public String getCarriageMode() 
	{
		return carriageMode;
	}

	public void setCarriageMode(String carriageMode) 
	{
		this.carriageMode = carriageMode;
	}
	
	public int getDefaultWebsiteAccessDomainId() 
	{
		return defaultWebsiteAccessDomainId;
	}

	public int getDefaultWebsiteAccessDomainIdAfterLogin() 
	{
		return defaultWebsiteAccessDomainIdAfterLogin;
	}
	
	public int getDefaultCustomerTypeDomainId() 
	{
		return defaultCustomerTypeDomainId;
	}

	public void setDefaultCustomerTypeDomainId(int defaultCustomerTypeDomainId) 
	{
		this.defaultCustomerTypeDomainId = defaultCustomerTypeDomainId;
	}

	public int getNumStockItemsAcross() 
	{
		return numStockItemsAcross;
	}

	public void setNumStockItemsAcross(int imagesAcross) 
	{
		this.numStockItemsAcross = imagesAcross;
	}
	
	public int getNumGroupItemsAcross() 
	{
		return numGroupItemsAcross;
	}

	public void setNumGroupItemsAcross(int imagesAcross) 
	{
		this.numGroupItemsAcross = imagesAcross;
	}

	public int getNumStockItemsDown() 
	{
		return numStockItemsDown;
	}

	public void setNumStockItemsDown(int imagesDown) 
	{
		this.numStockItemsDown = imagesDown;
	}

	public int getNumAlsoBoughtItems() 
	{
		return numAlsoBoughtItems;
	}

	public void setNumAlsoBoughtItems(int numAlsoBoughtItems)
	{
		this.numAlsoBoughtItems = numAlsoBoughtItems;
	}
	
	public int getNumRecentlyViewedItems() 
	{
		return numRecentlyViewedItems;
	}

	public void setNumRecentlyViewedItems(int numRecentlyViewedItems)
	{
		this.numRecentlyViewedItems = numRecentlyViewedItems;
	}

	public String getMetaDescriptionPrefix() {
		return metaDescriptionPrefix;
	}
	
	public String getMetaKeywordPrefix() {
		return metaKeywordPrefix;
	}
	
	public String getOptimisationMode() 
	{
		return optimisationMode;
	}
	
	public int getWebsiteMode()
	{
		return websiteMode;
	}
	
	public int getRootId() 
	{
		return rootId;
	}

	public void setRootId(int rootId) 
	{
		this.rootId = rootId;
	}
 
	public String getCountryList(String selectedCountryCode)
	{
		String countryComboList = null;
		
		// A null or empty code selects CountryCode.DEFAULT_COUNTRY_CODE.
		if(selectedCountryCode == null || selectedCountryCode.equals("")) selectedCountryCode = CountryCode.DEFAULT_COUNTRY_CODE;
		
		try
		{
			countryComboList = getCountryList(getPersistenceManager(), selectedCountryCode);
		}
		catch(Exception e)
		{
			// Returns null when the list cannot be built, so callers must handle null.
			writeToLog(e);
			e.printStackTrace();
		}
		
		return countryComboList;
	}
	
	public static String getCountryList(PersistenceManager pm, String selectedCountryCode) throws Exception
	{
		StringBuilder countryList = new StringBuilder();
		
		Vector countries = pm.getCountryCode().getCountryList();
		
		for(int i=0; i<countries.size(); i++)
		{
			// Each country row is a Vector holding the description at index 0 and the code at
			// index 1. The code is matched case-insensitively.
			String code = ((Vector) countries.get(i)).get(1) + "";
			String selected = "";
			
			if(selectedCountryCode != null && code.equalsIgnoreCase(selectedCountryCode)) selected = " selected=\"selected\"";
			
			String desc = ((Vector) countries.get(i)).get(0) + "";
			// Descriptions over 20 characters are cut to 17 plus "...", so a 25-character name
			// becomes exactly 20 characters.
			if(desc.length() > 20) desc = desc.substring(0,17) + "...";
			
			countryList.append("<option").append(selected).append(" value=\"").append(code).append("\">");
			countryList.append(desc);
			countryList.append("</option>");				
		}
		
		return countryList.toString();
	}

	public String getMarketingSourceList(int domainTypeId, String selectedSource)
	{
		Connection conn = null;
		String sourceList = null;
		
		try
		{
			conn = getConnection();
			sourceList = getMarketingSourceList(conn, domainTypeId, selectedSource);
		}
		catch (Exception e)
		{
			writeToLog(e);
			e.printStackTrace();
		}
		finally
		{
			if(conn != null) releaseConnection(conn);
		}
		
		return sourceList;
	}
	
	public static String getMarketingSourceList(PersistenceManager pm, int domainTypeId, String selectedSource) throws Exception
	{
		return getMarketingSourceList(pm.getConnection(), domainTypeId, selectedSource);		
	}

	public static String getMarketingSourceList(Connection conn, int domainTypeId, String selectedSource) throws Exception
	{
		String sourceList = "";
		
		Statement stmt = null;
		
		try
		{
			stmt = conn.createStatement();
			
			ResultSet rs = stmt.executeQuery("select domain_id, domain_description from domain_data where domain_type_domain_id = " + domainTypeId);
			
			while(rs.next())
			{
				int id = rs.getInt(1);
				String desc = rs.getString(2);
				String code = id + "";
				String selected = "";
				
				// The selection compares the text form of domain_id, so selectedSource must be the
				// numeric id as a string.
				if(selectedSource != null && code.equalsIgnoreCase(selectedSource)) selected = " selected=\"selected\"";
				
				// Descriptions over 30 characters are cut to 27 plus "...", which keeps each
				// option at 30 characters.
				if(desc.length() > 30) desc = desc.substring(0,27) + "...";
				
				sourceList += "<option" + selected + " value='" + code + "'>" + desc + "</option>";
			}
		}
		catch(Exception ex)
		{
			throw ex;
		}
		finally
		{
			try{ if(stmt != null) stmt.close(); } catch(Exception e) {}
		}
		
		return sourceList;
	}
	
	public String getCurrencyList(int selectedCurrencyId)
	{
		Connection conn = null;
		String countryComboList = null;
		
		// An id of 0 is treated as currency id 1.
		if(selectedCurrencyId == 0) selectedCurrencyId = 1;
		
		try
		{
			conn = getConnection();
			countryComboList = getCurrencyList(conn, selectedCurrencyId);
		}
		catch(Exception e)
		{
			writeToLog(e);
			e.printStackTrace();
		}
		finally
		{
			if(conn != null) releaseConnection(conn);
		}
		
		return countryComboList;
	}
	
	public static String getCurrencyList(PersistenceManager pm, int selectedCurrencyId) throws Exception
	{
		return getCurrencyList(pm.getConnection(), selectedCurrencyId);
	}

	public static String getCurrencyList(Connection conn, int selectedCurrencyId) throws Exception
	{
		String currencyList = "";
		
		Statement stmt = null;
		
		try
		{
			stmt = conn.createStatement();
			
			ResultSet rs = stmt.executeQuery("select currency_id, description from currency");
			
			while(rs.next())
			{
				int id = rs.getInt(1);
				String desc = rs.getString(2);
				
				String selected = "";
				
				// A non-positive id selects no option.
				if(selectedCurrencyId > 0 && id == selectedCurrencyId) selected = " selected=\"selected\"";
				
				if(desc.length() > 20) desc = desc.substring(0,17) + "...";
				
				currencyList += "<option" + selected + " value='" + id + "'>" + desc + "</option>";
			}
		}
		catch(Exception ex)
		{
			throw ex;
		}
		finally
		{
			try{ if(stmt != null) stmt.close(); } catch(Exception e) {}
		}
		
		return currencyList;
	}
	
	public Hashtable getAddress(String postCode, String buildingNumOrName)
	{
		Hashtable<String, String> address = new Hashtable<String, String>();
		
		try
		{
			// A post code of "AB12CD" (spaces and case ignored) or "test" returns a fixed sample
			// address without calling the lookup service.
			if(postCode != null && (StringHelper.removeChar(postCode, ' ').toUpperCase().equals("AB12CD") || postCode.trim().toLowerCase().equals("test")))
			{
				address.put("address_line1", "1 Example House");
				address.put("address_line2", "2 Sample Road");
				address.put("address_line3", "Testtown");
				address.put("county", "Testshire");
				address.put("country", "GB");
				address.put("post_code", "AB1 2CD");
			}
			else
			{
				StringBuffer sb = null;
				// Spaces are removed from both the building and the post code before the lookup
				// URL is built.
				String fullURL = PostCodeAnywhere.getFullUrl(pcaAccountCode, pcaLicenseKey, StringHelper.removeChar(buildingNumOrName, ' '), StringHelper.removeChar(postCode, ' '));
				HttpURLConnection connection = null;
				
				try
				{
					sb = HTMLHelper.readHostedHTMLFile(fullURL);
				}
				catch(Exception e)
				{
					writeToLog(e);
				}
				finally
				{
					if(connection != null)
					{
						connection.disconnect();
						connection = null;
					}
				}
				
				String addressLine = "";

				if(sb.indexOf("<Item id=") >= 0 && sb.indexOf("</Data>") >= 0)
				{
					// Keeps the text from the first "<Item id=" up to four characters before
					// "</Data>". If either marker is absent, an empty line is parsed.
					addressLine = sb.substring(sb.indexOf("<Item id="), sb.indexOf("</Data>") - 4);
				}

				Hashtable ht = StringHelper.convertDataLineToHashtable(addressLine);

				String line1 = (String)ht.get("line1");
				String l2 = "";
				String l3 = "";
				String l4 = "";
				String l5 = "";
				if(ht.get("line2") != null) l2 = (String)ht.get("line2");
				if(ht.get("line3") != null) l3 = (String)ht.get("line3");
				if(ht.get("line4") != null) l4 = (String)ht.get("line4");
				if(ht.get("line5") != null) l5 = (String)ht.get("line5");
				// Result lines 2 to 5 are merged into the single address_line2 value.
				String line2 = Address.combineAddressLines(l2,l3,l4,l5,null,null);
				String line3 = (String)ht.get("post_town");
				String county = (String)ht.get("county");
				String country = (String)ht.get("country_name");
				String resultPostCode = (String)ht.get("postcode");

				// The literal string "null" counts as absent here. A missing line1 or postcode
				// falls back to the caller's own building value or post code.
				if(line1 != null && !line1.equals("null")) address.put("address_line1", line1); else if(buildingNumOrName != null && !buildingNumOrName.equals("null")) address.put("address_line1", buildingNumOrName);
				if(line2 != null && !line2.equals("null")) address.put("address_line2", line2);
				if(line3 != null && !line3.equals("null")) address.put("address_line3", line3);
				if(county != null && !county.equals("null")) address.put("county", county);
				if(country != null && !country.equals("null")) address.put("country", country);
				if(resultPostCode != null && !resultPostCode.equals("null")) address.put("post_code", resultPostCode); else if(postCode != null && !postCode.equals("null")) address.put("post_code", postCode);
			}
		} 
		catch (Exception e)
		{
			writeToLog(e);
		}
		
		// Any exception is logged and whatever fields were already filled are returned, possibly
		// none.
		return address;
	}
	
	public String getImagePath(String imageName)
	{
		// spacer.gif is matched case-insensitively and its path is cached after the first lookup.
		// Later changes to the site path or URL are not reflected for it.
		if(spacerImageCache != null && imageName.equalsIgnoreCase("spacer.gif"))
		{
			return spacerImageCache;
		}
		
		String websitePath = getWebSitePath(); 
		String websiteURL = getWebSiteURL();
		
		String folderName = "";
		websiteURL = websiteURL.substring(0, websiteURL.lastIndexOf('/'));
		String imagePath = "/template/images/" + imageName;
		
		char sep;
		
		// The separator is '/' if the site path contains any '/', otherwise a backslash.
		if(websitePath.contains("/"))
		{
			sep = '/';
		}
		else
		{
			sep = '\\';
		}
		
		File designerFile = new File(websitePath + sep + "images" + sep + imageName);
		
		// An image in the site's own images folder takes precedence over the template image of the
		// same name.
		if(designerFile.exists())
		{
			imagePath = "/images/" + imageName;
		}
		
		folderName = getWebSiteURL().substring(0, getWebSiteURL().lastIndexOf("/") + 1);
		if(folderName.indexOf("http://") > -1)
		{
			folderName = folderName.substring(folderName.indexOf("http://") + 7);
		}
		if(folderName.indexOf("https://") > -1)
		{
			folderName = folderName.substring(folderName.indexOf("https://") + 8);
		}
		
		if(folderName.indexOf("/") != folderName.lastIndexOf("/"))
		{				
			folderName = folderName.substring(folderName.indexOf("/"), folderName.lastIndexOf("/"));	
		}
		else
		{
			folderName = "";
		}
		
		imagePath = folderName + imagePath;
		
		if(spacerImageCache == null && imageName.equalsIgnoreCase("spacer.gif"))
		{
			spacerImageCache = imagePath;
		}
			
		return imagePath;
	}
	
	// Payments
	public void addPaymentProvider(String paymentProviderKey, String userId, String storeId, String securityKey){
		
		// Duplicates are found through PaymentProvider.equals. When contains reports a match, the
		// new credentials are discarded and the existing entry is kept.
		PaymentProvider paymentProvider = PaymentProviderFactory.createPaymentProvider(paymentProviderKey);
		
		if(!paymentProviders.contains(paymentProvider)){
		
			paymentProvider.setUserId(userId);
			paymentProvider.setStoreId(storeId);
			paymentProvider.setSecurityKey(securityKey);
			
			paymentProviders.add(paymentProvider);
			
			// The first provider added becomes the default.
			if(getDefaultPaymentProvider() == null){
				setDefaultPaymentProvider(paymentProvider);
			}
		}
	}
	
	public ArrayList<PaymentProvider> getPaymentProviders(){
			// Returns the live list, so changes made by callers affect this site.
			return paymentProviders;
	}

	public void clearPaymentProviders(){
	
		paymentProviders.clear();
		// The default is cleared as well, so the next provider added becomes the default.
		setDefaultPaymentProvider(null);
	}
	
	public void initialiseTopSellingItems()
	{
		// Top sellers are fetched only once. Calling setTopSellingItems(null) makes the next call
		// fetch them again.
		if(topSellingItems != null) return;
		
		topSellingItems =  getArticleMenu().getTopSellers(getTopSellingItemsNumToShow(), getTopSellingItemsImageSize());
	}
	
	public ArrayList<String[]> getTopSellingItems()
	{
		return topSellingItems;
	}
	
	public void setTopSellingItems(ArrayList<String[]> topSellingItems)
	{
		this.topSellingItems = topSellingItems;
	}

	public int getGroupThumbSize()
	{
		return groupThumbSize;
	}

	public void setGroupThumbSize(int groupThumbSize)
	{
		this.groupThumbSize = groupThumbSize;
	}

	public int getStockThumbSize()
	{
		return stockThumbSize;
	}

	public void setStockThumbSize(int stockThumbSize)
	{
		// Writes a log line only when the size actually changes.
		if(this.stockThumbSize != stockThumbSize)
			writeToLog("Website stockThumbSize changed to: " + stockThumbSize);
		this.stockThumbSize = stockThumbSize;
	}

	public int getLinkedProductsStockThumbSize()
	{
		return linkedProductsStockThumbSize;
	}

	public void setLinkedProductsStockThumbSize(int linkedProductsStockThumbSize)
	{
		if(this.linkedProductsStockThumbSize != linkedProductsStockThumbSize)
			writeToLog("Website linkedProductsStockThumbSize changed to: " + linkedProductsStockThumbSize);
		this.linkedProductsStockThumbSize = linkedProductsStockThumbSize;
	}

	public int getAlsoBoughtStockThumbSize()
	{
		return alsoBoughtStockThumbSize;
	}





































	/**
	 * Replaced as a whole by buildTextOverride, not updated entry by entry.
	 */


	/**
	 * option_id to swatch file name, filled by buildDefaultSwatchOptions.
	 */

	/**
	 * The size setters log only when the value actually changes.
	 */
	public void setAlsoBoughtStockThumbSize(int alsoBoughtStockThumbSize)
	{
		if (this.alsoBoughtStockThumbSize != alsoBoughtStockThumbSize)
		{
			writeToLog("Website alsoBoughtStockThumbSize changed to: " + alsoBoughtStockThumbSize);
		}

		this.alsoBoughtStockThumbSize = alsoBoughtStockThumbSize;
	}

	public int getRecentlyViewedStockThumbSize()
	{
		return recentlyViewedStockThumbSize;
	}

	public void setRecentlyViewedStockThumbSize(int recentlyViewedStockThumbSize)
	{
		if (this.recentlyViewedStockThumbSize != recentlyViewedStockThumbSize)
		{
			writeToLog("Website recentlyViewedStockThumbSize changed to: " + recentlyViewedStockThumbSize);
		}

		this.recentlyViewedStockThumbSize = recentlyViewedStockThumbSize;
	}

	public String getPcaAccountCode()
	{
		return pcaAccountCode;
	}

	public void setPcaAccountCode(String pcaAccountCode)
	{
		this.pcaAccountCode = pcaAccountCode;
	}

	public String getPcaLicenseKey()
	{
		return pcaLicenseKey;
	}

	public int getImageResizeScaleType() {
		return imageResizeScaleType;
	}

	public void setImageResizeScaleType(int imageResizeScaleType) {
		this.imageResizeScaleType = imageResizeScaleType;
	}

	public boolean isMetaDescriptionSuggest() {
		return metaDescriptionSuggest;
	}

	public boolean isMetaKeywordSuggest() {
		return metaKeywordSuggest;
	}

	public boolean isMetaTagTable() {
		return metaTagTable;
	}

	public void setMetaTagTable(boolean metaTagTable) {
		this.metaTagTable = metaTagTable;
	}

	public boolean isTextOverrideTable()
	{
		return textOverrideTable;
	}

	public void setTextOverrideTable(boolean textOverrideTable)
	{
		this.textOverrideTable = textOverrideTable;
	}

	public boolean isMetaRedirectTable() {
		return metaRedirectTable;
	}

	public void setMetaRedirectTable(boolean metaRedirectTable) {
		this.metaRedirectTable = metaRedirectTable;
	}

	public int getExpandToMenuLevel()
	{
		return expandToMenuLevel;
	}

	public void setExpandToMenuLevel(int expandToMenuLevel)
	{
		this.expandToMenuLevel = expandToMenuLevel;
	}

	public String getFroogleFTPFilename()
	{
		return froogleFTPFilename;
	}

	public void setFroogleFTPFilename(String froogleFTPFilename)
	{
		this.froogleFTPFilename = froogleFTPFilename;
	}

	public int getBasketThumbSize() {
		return basketThumbSize;
	}

	public void setBasketThumbSize(int basketThumbSize) {
		this.basketThumbSize = basketThumbSize;
	}

	public boolean isAllowChequePayment()
	{
		return allowChequePayment;
	}

	public void setAllowChequePayment(boolean allowChequePayment)
	{
		this.allowChequePayment = allowChequePayment;
	}

	public String getShoppingBasketName()
	{
		return shoppingBasketName;
	}

	public void setShoppingBasketName(String shoppingBasketName)
	{
		this.shoppingBasketName = shoppingBasketName;
	}

	public boolean isShowBasketThumbnail()
	{

		return showBasketThumbnail;
	}

	public void setShowBasketThumbnail(boolean showBasketThumbnail)
	{
		this.showBasketThumbnail = showBasketThumbnail;
	}

	public boolean isShowGiftLists()
	{
		return showGiftLists;
	}

	public void setShowGiftLists(boolean showGiftLists)
	{
		this.showGiftLists = showGiftLists;
	}

	public String getGiftListPageURL()
	{
		return giftListPageURL;
	}

	public void setGiftListPageURL(String giftListPageURL)
	{
		this.giftListPageURL = giftListPageURL;
	}

	public String getPersonalShopperPageURL()
	{
		return personalShopperPageURL;
	}

	public void setPersonalShopperPageURL(String personalShopperPageURL)
	{
		this.personalShopperPageURL = personalShopperPageURL;
	}

	public boolean isShowPersonalShopper()
	{
		return showPersonalShopper;
	}

	public void setShowPersonalShopper(boolean showPersonalShopper)
	{
		this.showPersonalShopper = showPersonalShopper;
	}


	public String getLargerImageText()
	{
		return largerImageText;
	}

	public void setLargerImageText(String largerImageText)
	{
		this.largerImageText = largerImageText;
	}

	public String getZoomableImageText()
	{
		return zoomableImageText;
	}

	public void setZoomableImageText(String zooomableImageText)
	{
		this.zoomableImageText = zooomableImageText;
	}

	/**
	 * Returns whether the current page's name is one of the comma-separated names in pages. Names
	 * are trimmed and compared case-insensitively, and "paysecure" and "quickpay" match each
	 * other. Any exception, such as a null request or null pages, yields false.
	 */
	public static boolean isThisPageInList(HttpServletRequest request, String pages)
	{
		boolean onPage = false;
		try
		{
			// A numeric pg is ignored and the name is taken from the URI instead. A pg with an
			// extension is cut at its first dot, so "about.jsp" becomes "about".
			String pageName = request.getParameter("pg");
			if (pageName != null && StringHelper.isNumber(pageName))
			{
				pageName = null;
			}
			String requestURI = request.getRequestURI();
			if (pageName == null)
			{
				// A URI ending in "/" counts as "index". ".irc" is tested before ".ir" because
				// every ".irc" URI also contains ".ir"; swapping the tests would send those pages
				// to "detail". Otherwise the name lies between the last slash and the last dot, so
				// "/shop/catalogue.jsp" gives "catalogue". A URI with no dot after its last slash
				// throws there and so returns false.
				if (requestURI.length()-1 == requestURI.lastIndexOf("/"))
				{
					pageName = "index";
				}
				else if (requestURI.indexOf(".irc") > -1)
				{
					pageName = "index";
				}
				else if (requestURI.indexOf(".ir") > -1)
				{
					pageName = "detail";
				}
				else
					pageName = requestURI.substring(requestURI.lastIndexOf("/")+1, requestURI.lastIndexOf("."));
			}
			else if (pageName.indexOf(".") > -1)
			{
				pageName = pageName.substring(0, pageName.indexOf("."));
			}

			String[] allowedPages = pages.split(",");

			for (int i = 0; i < allowedPages.length; i++)
			{
				String page = allowedPages[i];
				page = page.trim();
				if (pageName.equalsIgnoreCase(page))
				{
					onPage = true;
					break;
				}
				else if (page.equalsIgnoreCase("paysecure") && pageName.equalsIgnoreCase("quickpay"))
				{
					onPage = true;
					break;
				}
				else if (page.equalsIgnoreCase("quickpay") && pageName.equalsIgnoreCase("paysecure"))
				{
					onPage = true;
					break;
				}
			}
		}
		catch (Exception e)
		{
			//silent error
		}

		return onPage;
	}

	public boolean isOnLocalhost(HttpServletRequest request)
	{
		boolean onLocalhost = false;

		if (request.getRemoteHost().indexOf("192.168") > -1
				|| request.getRemoteHost().indexOf("127.0.0.1") > -1
				|| request.getRemoteHost().indexOf("localhost") > -1)
		{
			onLocalhost = true;
		}

		return onLocalhost;
	}

	public String[] getScriptIncludes(Hashtable<String, String> includeMap)
	{
		return getScriptIncludes(null, includeMap);
	}

	/**
	 * Builds one script tag per value in includeMap, in the order ArrayHelper.getSortedValues
	 * returns them. The array is sized to the map, so each value must yield exactly one tag. A
	 * blank base URL falls back from the request to getWebSiteBaseURL and then to getWebSiteURL.
	 */
	public String[] getScriptIncludes(HttpServletRequest request, Hashtable<String, String> includeMap)
	{
		String[] includeLinks = new String[includeMap.size()];
		String baseUrl = getBaseURL(request);

		if (baseUrl == null || baseUrl.trim().equals(""))
		{
			baseUrl = getWebSiteBaseURL();
		}

		if (baseUrl == null || baseUrl.trim().equals(""))
		{
			baseUrl = getWebSiteURL();
		}

		String prefix1 = "<script";
		String prefix2 = " type=\"text/javascript\" src=\"";
		String suffix = "\" ></script>";

		StringBuilder code = new StringBuilder();
		int i = 0;

		for (String link : (Vector<String>) ArrayHelper.getSortedValues(includeMap))
		{
			// Backslashes from file-system paths become forward slashes for use in a URL.
			link = link.replace('\\', '/');

			String defer = " ";
			// "[DEFER]" markers and names containing "2-qty" or "fly-to-basket" get defer.
			// "[ASYC]" is checked afterwards, so it wins with async.
			if (link.indexOf("[DEFER]") > -1 || link.indexOf("2-qty") > -1 || link.indexOf("fly-to-basket") > -1)
				defer = " defer=\"defer\"";

			if (link.indexOf("[ASYC]") > -1)
				defer = " async ";

			link = link.substring(getWebSitePath().length());

			String webUrl = baseUrl;
			if (webUrl == null)
				webUrl = "";
			else
				webUrl += "/";

			String filepath = webUrl + link;

			filepath = getComponentUrl(request, filepath);

			code.append(prefix1);
			code.append(defer);
			code.append(prefix2);
			code.append(filepath);
			code.append(suffix);

			includeLinks[i] = code.toString();

			// A fresh builder per link keeps each array entry to a single tag.
			code = new StringBuilder();

			i++;
		}

		return includeLinks;
	}

	public int getTopSellingItemsImageSize()
	{
		return topSellingItemsImageSize;
	}

	public void setTopSellingItemsImageSize(int topSellingItemsImageSize)
	{
		if (this.topSellingItemsImageSize != topSellingItemsImageSize)
		{
			writeToLog("Website topSellingItemsImageSize changed to: " + topSellingItemsImageSize);
		}

		this.topSellingItemsImageSize = topSellingItemsImageSize;
	}

	public int getTopSellingItemsNumToShow()
	{
		return topSellingItemsNumToShow;
	}

	public void setTopSellingItemsNumToShow(int topSellingItemsNumToShow)
	{
		this.topSellingItemsNumToShow = topSellingItemsNumToShow;
	}

	public int getAdditionalImageSize()
	{
		return additionalImageSize;
	}

	public void setAdditionalImageSize(int additionalImageSize)
	{
		if (this.additionalImageSize != additionalImageSize)
		{
			writeToLog("Website additionalImageSize changed to: " + additionalImageSize);
		}

		this.additionalImageSize = additionalImageSize;
	}

	public String getBasketLoginMsg()
	{
		return basketLoginMsg;
	}

	public void setBasketLoginMsg(String basketLoginMsg)
	{
		this.basketLoginMsg = basketLoginMsg;
	}

	public String getStockListingLoginMsg() {
		return stockListingLoginMsg;
	}

	public void setStockListingLoginMsg(String stockListingLoginMsg) {
		this.stockListingLoginMsg = stockListingLoginMsg;
	}

	public boolean isInitialising()
	{
		return initialising;
	}

	public void setInitialising(boolean initialising)
	{
		this.initialising = initialising;
	}

	public String getRegisterConfirmDetails()
	{
		return registerConfirmDetails;
	}

	public void setRegisterConfirmDetails(String registerConfirmDetails)
	{
		this.registerConfirmDetails = registerConfirmDetails;
	}

	public String getRegisterExistingCustomerHeader()
	{
		return registerExistingCustomerHeader;
	}

	public void setRegisterExistingCustomerHeader(String registerExistingCustomerHeader)
	{
		this.registerExistingCustomerHeader = registerExistingCustomerHeader;
	}

	public String getRegisterExistingCustomerText()
	{
		return registerExistingCustomerText;
	}

	public void setRegisterExistingCustomerText(String registerExistingCustomerText)
	{
		this.registerExistingCustomerText = registerExistingCustomerText;
	}

	public String getFeaturedItemsText()
	{
		return featuredItemsText;
	}

	public void setFeaturedItemsText(String featuredItemsText)
	{
		this.featuredItemsText = featuredItemsText;
	}

	public String getLinkedProductsText()
	{
		return linkedProductsText;
	}

	public void setLinkedProductsText(String linkedProductsText)
	{
		this.linkedProductsText = linkedProductsText;
	}

	public String getMarketingSourceText()
	{
		return marketingSourceText;
	}

	public void setMarketingSourceText(String marketingSourceText)
	{
		this.marketingSourceText = marketingSourceText;
	}

	public int getLinkedProductsNumArticlesAcross()
	{
		return linkedProductsNumArticlesAcross;
	}

	public void setLinkedProductsNumArticlesAcross(int linkedProductsNumArticlesAcross)
	{
		this.linkedProductsNumArticlesAcross = linkedProductsNumArticlesAcross;
	}

	public String getRegisterNewCustomerHeader()
	{
		return registerNewCustomerHeader;
	}

	public void setRegisterNewCustomerHeader(String registerNewCustomerHeader)
	{
		this.registerNewCustomerHeader = registerNewCustomerHeader;
	}

	public String getRegisterNewCustomerText()
	{
		return registerNewCustomerText;
	}

	public void setRegisterNewCustomerText(String registerNewCustomerText)
	{
		this.registerNewCustomerText = registerNewCustomerText;
	}

	public boolean isShowNonMandatoryAccountFields()
	{
		return showNonMandatoryAccountFields;
	}

	public void setShowNonMandatoryAccountFields(boolean showNonMandatoryAccountFields)
	{
		this.showNonMandatoryAccountFields = showNonMandatoryAccountFields;
	}

	public boolean isMarketingSourceCompulsory()
	{
		return marketingSourceCompulsory;
	}

	public void setMarketingSourceCompulsory(boolean marketingSourceCompulsory)
	{
		this.marketingSourceCompulsory = marketingSourceCompulsory;
	}

	public boolean isShowDOB()
	{
		return showDOB;
	}

	public void setShowDOB(boolean showDOB)
	{
		this.showDOB = showDOB;
	}

	public boolean isDeclarationRequiredPriorToSiteAccess()
	{
		return declarationRequiredPriorToSiteAccess;
	}

	public void setDeclarationRequiredPriorToSiteAccess(boolean over18only)
	{
		this.declarationRequiredPriorToSiteAccess = over18only;
	}

	public boolean isTelephoneCompulsory() {
		return telephoneCompulsory;
	}

	public void setTelephoneCompulsory(boolean telephoneCompulsory) {
		this.telephoneCompulsory = telephoneCompulsory;
	}

	public boolean isAskForTelephoneAndEmailWithAddress()
	{
		return askForTelephoneAndEmailWithAddress;
	}

	public void setAskForTelephoneAndEmailWithAddress(
			boolean askForTelephoneAndEmailWithAddress)
	{
		this.askForTelephoneAndEmailWithAddress = askForTelephoneAndEmailWithAddress;
	}

	public boolean isTelephoneOrEmailMandatoryWithinAddress() {
		return telephoneOrEmailMandatoryWithinAddress;
	}

	public void setTelephoneOrEmailMandatoryWithinAddress(
			boolean telephoneOrEmailMandatoryWithinAddress) {
		this.telephoneOrEmailMandatoryWithinAddress = telephoneOrEmailMandatoryWithinAddress;
	}

	public boolean isEmailMandatoryWithinAddress() {
		return emailMandatoryWithinAddress;
	}

	public void setEmailMandatoryWithinAddress(boolean emailMandatoryWithinAddress) {
		this.emailMandatoryWithinAddress = emailMandatoryWithinAddress;
	}

	/**
	 * Same flag as telephoneCompulsory, so setting either one changes both.
	 */
	public boolean isTelephoneMandatoryWithinAddress()
	{
		return isTelephoneCompulsory();
	}

	public void setTelephoneMandatoryWithinAddress(boolean telephoneMandatoryWithinAddress)
	{
		this.setTelephoneCompulsory(telephoneMandatoryWithinAddress);
	}

	public void setPostCodeMandatory(boolean postCodeMandatoryWithinAddress) {
		this.postCodeMandatoryWithinAddress = postCodeMandatoryWithinAddress;
	}

	public boolean isPostCodeMandatory() {
		return postCodeMandatoryWithinAddress;
	}

	public boolean isShowOverrideAsDiscount() {
		return showOverrideAsDiscount;
	}

	public void setShowOverrideAsDiscount(boolean showOverrideAsDiscount) {
		this.showOverrideAsDiscount = showOverrideAsDiscount;
	}

	public boolean isShowFooterTrail() {
		return showFooterTrail;
	}

	public void setShowFooterTrail(boolean showFooterTrail) {
		this.showFooterTrail = showFooterTrail;
	}

	public String getText(String key, String defaultText)
	{
		return getText(null, key, defaultText);
	}

	/**
	 * conn is not used. Text comes only from the in-memory cache filled by buildTextOverride, with
	 * defaultText returned when the key is absent. A null key throws, as Hashtable does not accept
	 * null.
	 */
	public String getText(Connection conn, String key, String defaultText)
	{
		//rather than doing a db call on each request the overrides are read through to a hashtable in memory

		return overrideTextCache.containsKey(key) ? overrideTextCache.get(key) : defaultText;
	}

	public void buildTextOverride()
	{
		Connection conn = null;
		int languageDomainId = 0;

		try
		{
			conn = getConnection();
			// The cache is replaced as a whole only when the lookup succeeds; on an exception the
			// previous overrides stay. Language domain 0 is always used.
			overrideTextCache = getPersistenceManager().getTextOverride().getAllOverrideText(conn, languageDomainId);
		}
		catch (Exception e)
		{
			writeToLog(e);
		}
		finally
		{
			releaseConnection(conn);
		}
	}

	/**
	 * Maps each object_id classified under "Website Indicator Images" to one description, the
	 * smallest by min() when several apply. Entries are added to the existing cache and never
	 * removed, so a rebuild keeps ids that are no longer classified.
	 */
	public void buildIndicatorImageTagCache()
	{
		Connection conn = null;
		Statement stmt = null;

		try
		{
			conn = getConnection();
			stmt = conn.createStatement();

			String sql = "select lcc.object_id, min(lc.description) ";

			sql += " from list_class_clsfn lcc ";
			sql += " join list_class lc on lc.list_class_id = lcc.list_class_id ";
			sql += " join list_class_hdr lch on lch.list_class_hdr_id = lc.list_class_hdr_id ";

			sql += " where lch.description = 'Website Indicator Images' ";

			sql += " group by lcc.object_id;";

			ResultSet rs = stmt.executeQuery(sql);

			while (rs.next())
			{
				indicatorImageTagCache.put(rs.getInt(1), rs.getString(2));
			}
		}
		catch (Exception e)
		{
			writeToLog(e);
		}
		finally
		{
			try
			{
				if (stmt != null)
				{
					// Closing the statement also closes its ResultSet.
					stmt.close();
				}
			}
			catch (Exception e)
			{
			}

			releaseConnection(conn);
		}
	}
	/**
	 * Fills defaultSwatchOptions (option_id to swatch file name) with the options of each option
	 * header whose options all have a swatch image on disk. A header with even one missing file
	 * contributes nothing. Rows are ordered by header id, so each header's rows arrive together.
	 * The map is merged into, not cleared, and a failure part way keeps the headers already
	 * committed.
	 */
	public void buildDefaultSwatchOptions()
	{
		Connection conn = null;
		Statement stmt = null;
		int currentID = 0;
		HashMap<Integer, String> tempRecords = new HashMap<Integer, String>();
		try
		{
			conn = getConnection();
			stmt = conn.createStatement();

			Vector<Integer> rejectedHdrIds = new Vector<Integer>();

			String sql = " select oh.option_hdr_id, oh.description,od.description,od.option_id";
			sql = sql + " from master_article_index mai";
			sql = sql + " join option_data od on mai.cache_option_id1 = od.option_id";
			sql = sql + " join option_hdr oh on oh.option_hdr_id = od.option_hdr_id";
			sql = sql + " group by 1 ,2 ,3 order by 1 desc";

			ResultSet rs = stmt.executeQuery(sql);

			while (rs.next())
			{
				// The first row seeds currentID, so no commit is attempted before any header has
				// been read.
				if (currentID <= 0)
					currentID = rs.getInt(1);

				// Once a header is rejected, its remaining rows are skipped. currentID stays on
				// the rejected id, so the commit check below adds nothing when the next header
				// starts.
				if (rejectedHdrIds.contains(rs.getInt(1)))
				{
					continue;
				}

				// new record id and is not a rejected header id then add previous list to permanent collection
				// before continuing
				if ((currentID != rs.getInt(1)) && (!rejectedHdrIds.contains(currentID)))
				{
					defaultSwatchOptions.putAll(tempRecords);
					tempRecords.clear();
				}
				currentID = rs.getInt(1);
				String filename = rs.getString(2) + "-" + rs.getString(3);
				// Header "Colour" with option "Navy Blue, Dark" gives
				// "colour-navy_blue__dark.png", since spaces, commas, percent signs, dots and
				// ampersands all become underscores.
				filename = filename.toLowerCase().replaceAll(" ", "_").replaceAll(",", "_").replaceAll("%", "_").replaceAll("\\.", "_").replaceAll("&", "_");
				filename += ".png";

				File swatchFile = new File(getWebSitePath() + "images/_swatch", filename);

				if (swatchFile.exists())
				{
					tempRecords.put(rs.getInt(4), filename);
				}
				else
				{
					// A missing file rejects the whole header. The options already gathered for it
					// are dropped, and its later rows are skipped above.
					rejectedHdrIds.add(rs.getInt(1));
					tempRecords.clear();
					continue;
				}

			}

			// the last header's list has no following header to trigger it being added
			defaultSwatchOptions.putAll(tempRecords);
		}
		catch (Exception e)
		{
			writeToLog(e);
		}
		finally
		{
			try
			{
				if (stmt != null)
				{
					stmt.close();
				}
			}
			catch (Exception e)
			{
			}

			releaseConnection(conn);
		}
	}
	/**
	 * Returns null when the id has no indicator image.
	 */
	public String getIndicatorImageFromCache(int vendorArticleId)
	{
		return (indicatorImageTagCache.containsKey(vendorArticleId) ? indicatorImageTagCache.get(vendorArticleId) : null);
	}

	public int getProductPageImageSize()
	{
		return productPageImageSize;
	}

	public void setProductPageImageSize(int productPageImageSize)
	{
		if (this.productPageImageSize != productPageImageSize)
		{
			writeToLog("Website productPageImageSize changed to: " + productPageImageSize);
		}

		this.productPageImageSize = productPageImageSize;
	}

	public boolean isShowStockEnquiry() {
		return showStockEnquiry;
	}

	

	/**
	 * This default contains HTML markup, unlike the other two stock texts.
	 */


	// Stock Enquiry Email Text
	// For HTML email










 // defaults to true
	/**
	 * Null by default, unlike the other display texts.
	 */






	/**
	 * Null until set; it holds raw lists.
	 */





	/**
	 * All of these tables stay null until their setter is called, so callers get null rather than
	 * an empty table.
	 */





	/////////////////////////////////////////////////////////////////////////////////////////
	// QuickShop
	/////////////////////////////////////////////////////////////////////////////////////////

	/////////////////////////////////////////////////////////////////////////////////////////
	// Checkout - could be delivery or quickpay
	/////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Stays "basket.jsp" until setUseQuickPayCheckout changes the quick pay flag.
	 */


	public void setShowStockEnquiry(boolean showStockEnquiry) {
		this.showStockEnquiry = showStockEnquiry;
	}

	public String getStockEnquiryEmailTextBeforeProductDetails() {
		return this.stockEnquiryEmailTextBeforeProductDetails;
	}

	public boolean isProductPageFixedWidthInCSS() {
		return productPageFixedWidthInCSS;
	}

	public void setProductPageFixedWidthInCSS(boolean productPageFixedWidthInCSS) {
		this.productPageFixedWidthInCSS = productPageFixedWidthInCSS;
	}

	public void setStockEnquiryEmailTextBeforeProductDetails(
			String stockEnquiryEmailTextBeforeProductDetails) {
		this.stockEnquiryEmailTextBeforeProductDetails = stockEnquiryEmailTextBeforeProductDetails;
	}

	public String getStockEnquiryEmailTextAfterProductDetails() {
		return this.stockEnquiryEmailTextAfterProductDetails;
	}

	public void setStockEnquiryEmailTextAfterProductDetails(
			String stockEnquiryEmailTextAfterProductDetails) {
		this.stockEnquiryEmailTextAfterProductDetails = stockEnquiryEmailTextAfterProductDetails;
	}

	public String getStockEnquiryEmailHTMLBeforeProductDetails() {
		return stockEnquiryEmailHTMLBeforeProductDetails;
	}

	public void setStockEnquiryEmailHTMLBeforeProductDetails(
			String stockEnquiryEmailHTMLBeforeProductDetails) {
		this.stockEnquiryEmailHTMLBeforeProductDetails = stockEnquiryEmailHTMLBeforeProductDetails;
	}

	public String getStockEnquiryEmailHTMLAfterProductDetails() {
		return stockEnquiryEmailHTMLAfterProductDetails;
	}

	public void setStockEnquiryEmailHTMLAfterProductDetails(
			String stockEnquiryEmailHTMLAfterProductDetails) {
		this.stockEnquiryEmailHTMLAfterProductDetails = stockEnquiryEmailHTMLAfterProductDetails;
	}

	public boolean isBuildJavascriptMenu() {
		return buildJavascriptMenu;
	}

	public void setBuildJavascriptMenu(boolean buildJavascriptMenu) {
		this.buildJavascriptMenu = buildJavascriptMenu;
	}

	public boolean isShowDelivery() {
		return showDelivery;
	}

	public void setShowDelivery(boolean showDelivery) {
		this.showDelivery = showDelivery;
	}

	public String getDeliveryTextInConfirmationEmail() {
		return deliveryTextInConfirmationEmail;
	}

	public void setDeliveryTextInConfirmationEmail(
			String deliveryTextInConfirmationEmail) {
		this.deliveryTextInConfirmationEmail = deliveryTextInConfirmationEmail;
	}

	public boolean isAllowAddToBasketFromIndexPage() {
		return allowAddToBasketFromIndexPage;
	}

	public void setAllowAddToBasketFromIndexPage(
			boolean allowAddToBasketFromIndexPage) {
		this.allowAddToBasketFromIndexPage = allowAddToBasketFromIndexPage;
	}

	public String getCheckoutButtonText() {
		return checkoutButtonText;
	}

	public void setCheckoutButtonText(String checkoutButtonText) {
		this.checkoutButtonText = checkoutButtonText;
	}

	public boolean isOrderShippingOptions() {
		return orderShippingOptions;
	}

	public void setOrderShippingOptions(boolean orderShippingOptions) {
		this.orderShippingOptions = orderShippingOptions;
	}

	public Hashtable<String, String> getJsDetailPage() {
		return jsDetailPage;
	}

	public void setJsDetailPage(Hashtable<String, String> jsDetailPage) {
		this.jsDetailPage = jsDetailPage;
	}

	public Hashtable<String, String> getJsIndexPage() {
		return jsIndexPage;
	}

	public void setJsIndexPage(Hashtable<String, String> jsIndexPage) {
		this.jsIndexPage = jsIndexPage;
	}

	public Hashtable<String, String> getJsBasketPage() {
		return jsBasketPage;
	}

	public void setJsBasketPage(Hashtable<String, String> jsBasketPage) {
		this.jsBasketPage = jsBasketPage;
	}

	public Hashtable<String, String> getJsHomePage() {
		return jsHomePage;
	}

	public void setJsHomePage(Hashtable<String, String> jsHomePage) {
		this.jsHomePage = jsHomePage;
	}

	public Hashtable<String, String> getJsCheckoutPage() {
		return jsCheckoutPage;
	}

	public void setJsCheckoutPage(Hashtable<String, String> jsCheckoutPage) {
		this.jsCheckoutPage = jsCheckoutPage;
	}

	public Hashtable<String, String> getJsAllPages() {
		return jsAllPages;
	}

	public void setJsAllPages(Hashtable<String, String> jsAllPages) {
		this.jsAllPages = jsAllPages;
	}

	public Hashtable<String, String> getJsPostPayment() {
		return jsPostPayment;
	}

	public void setJsPostPayment(Hashtable<String, String> jsPostPayment) {
		this.jsPostPayment = jsPostPayment;
	}

	public String getAvailableToOrderString() {
		return availableToOrderString;
	}

	public void setAvailableToOrderString(String availableToOrderString) {
		this.availableToOrderString = availableToOrderString;
	}


	public String getOutOfStockString() {
		return outOfStockString;
	}

	public void setOutOfStockString(String outOfStockString) {
		this.outOfStockString = outOfStockString;
	}


	public String getInStockString() {
		return inStockString;
	}

	public void setInStockString(String inStockString) {
		this.inStockString = inStockString;
	}


	public boolean isShowOrigPriceWithDiscount() {
		return showOrigPriceWithDiscount;
	}

	public void setShowOrigPriceWithDiscount(boolean showOrigPriceWithDiscount) {
		this.showOrigPriceWithDiscount = showOrigPriceWithDiscount;
	}

	public boolean isEnableHttpsRedirect() {
		return enableHttpsRedirect;
	}

	public void setEnableHttpsRedirect(boolean enableHttpsRedirect) {
		this.enableHttpsRedirect = enableHttpsRedirect;
	}


	public boolean isIncludeOptionsInIndexListing() {
		return includeOptionsInIndexListing;
	}

	public void setIncludeOptionsInIndexListing(boolean includeOptionsInIndexListing) {
		this.includeOptionsInIndexListing = includeOptionsInIndexListing;
	}

	public boolean isLookForCRtagsInFullText() {
		return lookForCRtagsInFullText;
	}

	public void setLookForCRtagsInFullText(boolean lookForCRtagsInFullText) {
		this.lookForCRtagsInFullText = lookForCRtagsInFullText;
	}

	public boolean isLookForTabDefinitionsInFullText() {
		return lookForTabDefinitionsInFullText;
	}

	public void setLookForTabDefinitionsInFullText(
			boolean lookForTabDefinitionsInFullText) {
		this.lookForTabDefinitionsInFullText = lookForTabDefinitionsInFullText;
	}


	public int getNumFullTextCharsToShowInListMode() {
		return numFullTextCharsToShowInListMode;
	}

	public void setNumFullTextCharsToShowInListMode(
			int numFullTextCharsToShowInListMode) {
		this.numFullTextCharsToShowInListMode = numFullTextCharsToShowInListMode;
	}


	public String getPaymentProvider() {
		return paymentProvider;
	}
	public void setPaymentProvider(String provider) {
		paymentProvider = provider;

	}

	public static String getCurrentRelease() {
		String buildDesc = "5.21.00";
		int versionNo = 11521;
		int buildNo = 908;

		// Each value sits between its own pair of markers, giving "$11521$^5.21.00^*908*".
		return "$" + versionNo + "$^" + buildDesc + "^*" + buildNo + "*";
	}


	public boolean isPlaceOrderMode() {
		return placeOrderMode;
	}

	public void setPlaceOrderMode(boolean placeOrderMode) {
		this.placeOrderMode = placeOrderMode;
	}
	public boolean isShowPersonalisationForms() {
		return showPersonalisationForms;
	}

	public void setShowPersonalisationForms(boolean showPersonalisationForms) {
		this.showPersonalisationForms = showPersonalisationForms;
	}


	public String getAddToBasketText() {
		return addToBasketText;
	}

	public void setAddToBasketText(String addToBasketText) {
		this.addToBasketText = addToBasketText;
	}

	public String getAddToBasketShortText() {
		return addToBasketShortText;
	}

	public void setAddToBasketShortText(String addToBasketShortText) {
		this.addToBasketShortText = addToBasketShortText;
	}

	public String getUpdateBasketText() {
		return updateBasketText;
	}

	public void setUpdateBasketText(String updateBasketText) {
		this.updateBasketText = updateBasketText;
	}

	public String getViewOptionsText() {
		return viewOptionsText;
	}

	public void setViewOptionsText(String viewOptionsText) {
		this.viewOptionsText = viewOptionsText;
	}


	public String getViewMoreText() {
		return viewMoreText;
	}

	public void setViewMoreText(String viewMoreText) {
		this.viewMoreText = viewMoreText;
	}

	public ArrayList<ArrayList> getAdditionalDeliveryOptionsCache() {
		return additionalDeliveryOptionsCache;
	}

	public void setAdditionalDeliveryOptionsCache(
			ArrayList<ArrayList> additionalDeliveryOptionsCache) {
		this.additionalDeliveryOptionsCache = additionalDeliveryOptionsCache;
	}


	public String getCardPaymentExcludeList() {
		return cardPaymentExcludeList;
	}

	public void setCardPaymentExcludeList(String cardPaymentExcludeList) {
		this.cardPaymentExcludeList = cardPaymentExcludeList;
	}

	public boolean isShowCustomersAlsoBoughtList() {
		return showCustomersAlsoBoughtList;
	}

	public void setShowCustomersAlsoBoughtList(boolean showCustomersAlsoBoughtList) {
		this.showCustomersAlsoBoughtList = showCustomersAlsoBoughtList;
	}

	public boolean isShowCustomersRecentlyViewedList() {
		return showCustomersRecentlyViewedList;
	}

	public void setShowCustomersRecentlyViewedList(
			boolean showCustomersRecentlyViewedList) {
		this.showCustomersRecentlyViewedList = showCustomersRecentlyViewedList;
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	// QuickShop
	/////////////////////////////////////////////////////////////////////////////////////////
	public String getQuickShopTitle() {
		return quickShopTitle;
	}

	public void setQuickShopTitle(String quickShopTitle) {
		this.quickShopTitle = quickShopTitle;
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	// Page flags are maintaned here (eg are we on the home page etc)
	/////////////////////////////////////////////////////////////////////////////////////////

	public boolean isHomePage(UserSession userSession) {
		return userSession.isHomePage();
	}



	public boolean isVersion2() {
		return version2;
	}

	public void setVersion2(boolean version2) {
		this.version2 = version2;
	}

	public String getAlsoBoughtText() {
		return alsoBoughtText;
	}

	public void setAlsoBoughtText(String alsoBoughtText) {
		this.alsoBoughtText = alsoBoughtText;
	}

	public String getRecentlyViewedText() {
		return recentlyViewedText;
	}

	public void setRecentlyViewedText(String recentlyViewedText) {
		this.recentlyViewedText = recentlyViewedText;
	}


	public String getGiftwrapText() {
		return giftwrapText;
	}

	public void setGiftwrapText(String giftwrapText) {
		this.giftwrapText = giftwrapText;
	}

	public String getHandwriteText() {
		return handwriteText;
	}

	public void setHandwriteText(String handwriteText) {
		this.handwriteText = handwriteText;
	}


	public PaymentProvider getDefaultPaymentProvider() {
		return defaultPaymentProvider;
	}

	public void setDefaultPaymentProvider(PaymentProvider defaultPaymentProvider) {
		this.defaultPaymentProvider = defaultPaymentProvider;
	}

	public String getCategoryTitleText() {
		return categoryTitleText;
	}

	public void setCategoryTitleText(String categoryTitleText) {
		this.categoryTitleText = categoryTitleText;
	}

	public boolean isEnableGroupImagePadding() {
		return enableGroupImagePadding;
	}

	public void setEnableGroupImagePadding(boolean enableGroupImagePadding) {
		this.enableGroupImagePadding = enableGroupImagePadding;
	}

	public boolean isShowCategoriesOnHomePage() {
		return showCategoriesOnHomePage;
	}

	public void setShowCategoriesOnHomePage(boolean showCategoriesOnHomePage) {
		this.showCategoriesOnHomePage = showCategoriesOnHomePage;
	}

	public void setUseCSSJavascriptCreate(boolean useCSSJavascriptCreate) {
		this.useCSSJavascriptCreate = useCSSJavascriptCreate;
	}

	public boolean isUseCSSJavascriptCreate() {
		return useCSSJavascriptCreate;
	}

	public int getDefaultCurrencyId() {
		return defaultCurrencyId;
	}

	public void setDefaultCurrencyId(int defaultCurrencyId) {
		this.defaultCurrencyId = defaultCurrencyId;
	}

	public float getStandardVATRate() {
		return standardVATRate;
	}

	public void setStandardVATRate(float standardVATRate) {
		this.standardVATRate = standardVATRate;
	}

	public String getCheckoutURL() {
		return checkoutURL;
	}

	public void setCheckoutURL(String checkoutURL) {
		this.checkoutURL = checkoutURL;
	}

	public boolean isUseQuickPayCheckout() {
		return useQuickPayCheckout;
	}

	public void setUseQuickPayCheckout(boolean useQuickPayCheckout) {
		// The URL is rewritten only when the flag actually changes. Calling this with false on a
		// fresh object therefore keeps the default "basket.jsp" rather than switching to
		// "delivery.jsp".
		if (this.useQuickPayCheckout != useQuickPayCheckout) {
			this.useQuickPayCheckout = useQuickPayCheckout;
			if (useQuickPayCheckout) {
				setCheckoutURL("https" + getWebSiteURL().substring((getWebSiteURL().startsWith("http:") ? 4 : 5), getWebSiteURL().lastIndexOf("/") + 1) + "quickpay.jsp");
			}else {
				// Turning quick pay off points checkout at "delivery.jsp", not back at the initial
				// "basket.jsp".
				setCheckoutURL("delivery.jsp");
			}
		}
	}

	public boolean isUseV2Checkout() {
		return useV2Checkout;
	}

	public void setUseV2Checkout(boolean useV2Checkout) {
		this.useV2Checkout = useV2Checkout;
	}

	/**
	 * Runs before a page renders. It makes sure the site and session are loaded, records IE,
	 * steers between http and https, tracks the basket page and applies currency changes. It
	 * returns markup for the page to emit.
	 */
	public static String prePageLoadChecks(HttpServletRequest request, WebSite website, UserSession userSession, String realPath) {
		String outputHTML = "";


		/////////////////////////////////////////////////////////////////////////////
		// If for some reason article menu is not loaded, then preload
		/////////////////////////////////////////////////////////////////////////////
		if ((website == null) || (website.getArticleMenu() == null)) {
			try {
				website.initialise(request.getRequestURL().toString(), realPath, 143);
			} catch (Exception e) {
				website.writeToLog(e);
			}
			userSession.initialise(website, request);
		}
		//if this is still null then reload user session
		if (userSession.getArticleDetail() == null) {
			userSession.initialise(website, request);
		}

		// Detect Internet Explorer from the user agent
		if ((!(userSession.hasSetUsingIE()))){
			String agent = request.getHeader("USER-AGENT");
			if (agent != null && agent.indexOf("MSIE") != -1) {
				if ((!(userSession.isUsingIE()))){
					userSession.setUsingIE(true);
				}
			}
		}

		userSession.hasSetJavascriptEnabled();

		/////////////////////////////////////////////////////////////////////////////
		// if current page is ssl page (eg delivery.jsp etc), and redirect is enabled, then redirect back to http - unless the page is one of the secure pages listed
		/////////////////////////////////////////////////////////////////////////////
		if (website.isEnableHttpsRedirect()) {
			// Only https requests are sent back to http, and only when the page is not one of the
			// secure pages named here. host.jsp counts as secure only when its pg parameter is
			// thankyou.html or thankyou.jsp. Prefixing "" turns a missing pg into the text "null",
			// so equals never receives a null.
			if ((request.getRequestURL().toString().startsWith("https")) && (!request.getRequestURL().toString().trim().endsWith("paysecure.jsp")) && (!request.getRequestURL().toString().trim().endsWith("quickpay.jsp")) && (!request.getRequestURL().toString().trim().endsWith("register.jsp")) && (!request.getRequestURL().toString().trim().endsWith("myaccount.jsp")) && (!request.getRequestURL().toString().trim().endsWith("welcome.jsp")) && (!request.getRequestURL().toString().trim().endsWith("changepwd.jsp")) && (!request.getRequestURL().toString().trim().endsWith("delivery.jsp")) && (!request.getRequestURL().toString().trim().endsWith("confirm.jsp")) && (!request.getRequestURL().toString().trim().endsWith("changeaddr.jsp")) && (!request.getRequestURL().toString().trim().endsWith("tracking.jsp")) && (!((request.getRequestURL().toString().trim().endsWith("host.jsp")) && (("" + request.getParameter("pg")).equals("thankyou.html")))) && (!((request.getRequestURL().toString().trim().endsWith("host.jsp")) && (("" + request.getParameter("pg")).equals("thankyou.jsp"))))) {
				// redirect back to the http version (because on an ssl page and ssl redirect is enabled.)
				String nextURL = StringHelper.replace(request.getRequestURL().toString(), "https:", "http:");
				// The query string goes through validateStringforWeb before it is written into the
				// redirect markup.
				String requestStr = request.getQueryString() != null ? ("?" + HTMLHelper.validateStringforWeb(request.getQueryString())) : "";
				if (requestStr != null) {
					nextURL += requestStr;
				}

				if ((nextURL != null) && (nextURL.length() > 5)) {

					// This is a zero-second meta refresh, so the redirect happens only if the
					// caller writes the returned markup into the page.
					outputHTML = "<meta http-equiv=\"REFRESH\" content=\"0;url=" + nextURL + "\">";

				}

			}else {
				// This branch is reached for http requests and for https pages on the list above.
				// Pages accepted by isSecurePage get no script.
				if (!website.isSecurePage(request.getRequestURL().toString())) {
					String nextURL = StringHelper.replace(request.getRequestURL().toString(), "https:", "http:");
					String requestStr = request.getQueryString() != null ? ("?" + HTMLHelper.validateStringforWeb(request.getQueryString())) : "";
					if (requestStr != null) {
						nextURL += requestStr;
					}
					// redirect back to the http version (because  NOT on an ssl page and ssl redirect is enabled.)
					if ((nextURL != null) && (nextURL.length() > 5)) {
						// The browser checks its own protocol before replacing the location, so a
						// page already served over http does not reload itself.
						outputHTML = "<script language=\"javascript\"><!--\n" + "	if (window.location.protocol != \"http:\") { \n" + "	   window.location.replace(\"" + nextURL + "\") " + "\n" + "	} " + "\n" + "    //--></script> ";
					}
				}
			}
		}

		/////////////////////////////////////////////////////////////////////////////
		// Update the basket with the page just viewed...
		/////////////////////////////////////////////////////////////////////////////
		if((!userSession.isShoppingBasketEmpty()) && !(website.isUseQuickPayCheckout())){
			if (userSession.getShoppingBasket().getTransactionId() > 0) {
				Connection conn = null;
				try {
					conn = website.getConnection();
					// The commit sits between the two calls, so whatever the payment check wrote
					// is kept even if registerPage then throws. Any failure is only logged, and
					// the connection is always released.
					userSession.getShoppingBasket().ensureTransactionNotHadPaymentProcessed(conn);
					conn.commit();
					userSession.getShoppingBasket().registerPage(conn, request.getRequestURL().toString());
				} catch (Exception ee) {
					website.writeToLog(ee);
				} finally {
					website.releaseConnection(conn);
				}
				// the checks above may have reset the transaction; if so clear the basket
				if (userSession.getShoppingBasket().getTransactionId() == 0) {
					if (userSession.getWebSite().getExtendedDebug()) userSession.getWebSite().writeToLog("Extended Debug: Clear basket id" + userSession.getShoppingBasket().getTransactionId() + " | reason: updateRegistrationInfo");
					userSession.clearShoppingBasket();
				}
			}
		}

		/////////////////////////////////////////////////////////////////////////////
		// by default allow edit, but if user is in transaction then don't allow any changes
		/////////////////////////////////////////////////////////////////////////////
		userSession.setAllowEditCurrency(true);
		// Currency can be changed on any page except the checkout and payment pages listed here.
		if ((WebSite.isThisPageInList(request, "delivery,confirm,paysecure,quickpay,thankyou"))){
			userSession.setAllowEditCurrency(false);
		}

		int currencyId = userSession.getCurrencyId();
		// A currid parameter replaces the session currency. If saving it fails, the error is
		// logged and the page still renders.
		if (request.getParameter("currid") != null) {
			try {
				currencyId = Integer.parseInt(request.getParameter("currid"));
			} catch (NumberFormatException nfe) {
				// Invalid number: fall back to 0.
				currencyId = 0;
			}
			try {
				userSession.setCurrencyId(currencyId);
			} catch (SQLException e) {
				website.writeToLog(e);
			}
		}

		// The result is empty when no redirect is needed; otherwise it is a meta refresh tag or a
		// script that the page must output.
		return outputHTML;
	}


	public long getUploadStatus() {
		return uploadStatus;
	}

	public void setUploadStatus(long uploadStatus) {
		this.uploadStatus = uploadStatus;
	}

	public int getWebsiteStatus() {
		return websiteStatus;
	}

	public void setWebsiteStatus(int websiteStatus) {
		this.websiteStatus = websiteStatus;
	}


	public String getAnalyticsCode() {
		return analyticsCode;
	}


	public boolean isUseIntelligentCaching() {
		return useIntelligentCaching;
	}

	public void setUseIntelligentCaching(boolean useIntelligentCaching) {
		this.useIntelligentCaching = useIntelligentCaching;
	}


	public void setAnalyticsCode(String analyticsCode) {
		this.analyticsCode = analyticsCode;
	}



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

	public static int getFailedInitialisations() {
		return failedInitialisations;
	}

	public static void setFailedInitialisations(int failedInitialisations) {
		WebSite.failedInitialisations = failedInitialisations;
	}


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



	public boolean isUseShortNamesOnProductTabs() {
		return useShortNamesOnProductTabs;
	}

	public void setUseShortNamesOnProductTabs(boolean useShortNamesOnProductTabs) {
		this.useShortNamesOnProductTabs = useShortNamesOnProductTabs;
	}



	public boolean isUseTableFriendlyMargins() {
		return useTableFriendlyMargins;
	}

	public void setUseTableFriendlyMargins(boolean useTableFriendlyMargins) {
		this.useTableFriendlyMargins = useTableFriendlyMargins;
	}


	public String getHomePageName() {
		return homePageName;
	}

	public void setHomePageName(String homePageName) {
		this.homePageName = homePageName;
	}



	public int getSellingBrandId() {
		return sellingBrandId;
	}

	public void setSellingBrandId(int sellingBrandId) {
		this.sellingBrandId = sellingBrandId;
	}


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


	public boolean isFirstRequest() {
		return firstRequest;
	}

	public void setFirstRequest(boolean firstRequest) {
		this.firstRequest = firstRequest;
	}


	public boolean isSecondRequest() {
		return secondRequest;
	}

	public void setSecondRequest(boolean secondRequest) {
		this.secondRequest = secondRequest;
	}


	public boolean isFirstIndexRequest() {
		return firstIndexRequest;
	}

	public void setFirstIndexRequest(boolean firstIndexRequest) {
		this.firstIndexRequest = firstIndexRequest;
	}


	public boolean isSecondIndexRequest() {
		return secondIndexRequest;
	}

	public void setSecondIndexRequest(boolean secondIndexRequest) {
		this.secondIndexRequest = secondIndexRequest;
	}


	public boolean isMediaServicesRequestSent() {
		return mediaServicesRequestSent;
	}

	public void setMediaServicesRequestSent(boolean mediaServicesRequestSent) {
		this.mediaServicesRequestSent = mediaServicesRequestSent;
	}



	public int[] getCarriageRegionExclusionList() {
		return carriageRegionExclusionList;
	}

	public void setCarriageRegionExclusionList(int[] carriageRegionExclusionList) {
		this.carriageRegionExclusionList = carriageRegionExclusionList;
	}


	public float getFixedDeliveryCharge() {
		return fixedDeliveryCharge;
	}

	public void setFixedDeliveryCharge(float fixedDeliveryCharge) {
		this.fixedDeliveryCharge = fixedDeliveryCharge;
	}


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


	public boolean isInPageZoom() {
		return inPageZoom;
	}

	public void setInPageZoom(boolean inPageZoom) {
		this.inPageZoom = inPageZoom;
	}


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



	public boolean isAlwaysShowPricesInEmailEnquiry() {
		return alwaysShowPricesInEmailEnquiry;
	}

	public void setAlwaysShowPricesInEmailEnquiry(boolean alwaysShowPricesInEmailEnquiry) {
		this.alwaysShowPricesInEmailEnquiry = alwaysShowPricesInEmailEnquiry;
	}


	public boolean isShowWebsiteNameInEmailFooter() {
		return showWebsiteNameInEmailFooter;
	}

	public void setShowWebsiteNameInEmailFooter(boolean showWebsiteNameInEmailFooter) {
		this.showWebsiteNameInEmailFooter = showWebsiteNameInEmailFooter;
	}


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


	public boolean isFullPageAuditLogging() {
		return fullPageAuditLogging;
	}

	public void setFullPageAuditLogging(boolean fullPageAuditLogging) {
		this.fullPageAuditLogging = fullPageAuditLogging;
	}



	public FeedBuilder getFeedBuilder() {
		return feedBuilder;
	}

	public void setFeedBuilder(FeedBuilder feedBuilder) {
		this.feedBuilder = feedBuilder;
	}


	public Pair getWebserviceTestProducts() {
		return webserviceTestProducts;
	}

	public void setWebserviceTestProducts(Pair webserviceTestProducts) {
		this.webserviceTestProducts = webserviceTestProducts;
	}



	public String getInstanceName() {
		return instanceName;
	}

	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}


	public int getOverrideStockImageWidth() {
		return overrideStockImageWidth;
	}

	public void setOverrideStockImageWidth(int overrideStockImageWidth) {
		this.overrideStockImageWidth = overrideStockImageWidth;
	}


	public int getOverrideStockImageHeight() {
		return overrideStockImageHeight;
	}

	public void setOverrideStockImageHeight(int overrideStockImageHeight) {
		this.overrideStockImageHeight = overrideStockImageHeight;
	}


	public boolean isUseInMemoryMenuCache() {
		return useInMemoryMenuCache;
	}

	public void setUseInMemoryMenuCache(boolean useInMemoryMenuCache) {
		this.useInMemoryMenuCache = useInMemoryMenuCache;
	}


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
							Triplet triplet = ((Feefo)userSession.getTrackingController().feefo).getFeefoRating(vendorArticleId);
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





	public Triplet getNavigationRefinementOptionsTitles() {
		return navigationRefinementOptionsTitles;
	}

	public void setNavigationRefinementOptionsTitles(String option1Title, String option2Title, String option3Title) {
		setNavigationRefinementOptionsTitles(new Triplet(option1Title, option2Title, option3Title));
	}


	public void setNavigationRefinementOptionsTitles(Triplet navigationRefinementOptionsTitles) {
		this.navigationRefinementOptionsTitles = navigationRefinementOptionsTitles;
	}



	public int getDefaultSortOrderInIndex() {
		return defaultSortOrderInIndex;
	}

	public void setDefaultSortOrderInIndex(int defaultSortOrderInIndex) {
		this.defaultSortOrderInIndex = defaultSortOrderInIndex;
	}



	public boolean isAllowFullTextChangeOnAdditionalImageMouseOver() {
		return allowFullTextChangeOnAdditionalImageMouseOver;
	}

	public void setAllowFullTextChangeOnAdditionalImageMouseOver(boolean allowFullTextChangeOnAdditionalImageMouseOver) {
		this.allowFullTextChangeOnAdditionalImageMouseOver = allowFullTextChangeOnAdditionalImageMouseOver;
	}



	public boolean isUsingRefinementSearch() {
		return usingRefinementSearch;
	}

	public void setUsingRefinementSearch(boolean usingRefinementSearch) {
		this.usingRefinementSearch = usingRefinementSearch;
	}


	public String getNoArticlesFoundMessage() {
		return noArticlesFoundMessage;
	}

	public void setNoArticlesFoundMessage(String noArticlesFoundMessage) {
		this.noArticlesFoundMessage = noArticlesFoundMessage;
	}



	public boolean isIgnoreOverrideDescriptionsInSortOrder() {
		return ignoreOverrideDescriptionsInSortOrder;
	}

	public void setIgnoreOverrideDescriptionsInSortOrder(boolean ignoreOverrideDescriptionsInSortOrder) {
		this.ignoreOverrideDescriptionsInSortOrder = ignoreOverrideDescriptionsInSortOrder;
	}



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

    

    
    

    
    /**
     * Static, so one value is shared by every WebSite instance in the JVM. It is also left out of
     * serialization, so a deserialized site sees whatever the current static value is.
     */
    
    
    
    

    


    
    /**
     * Each band is {label, lower bound, upper bound}, with bounds kept as strings. The last band
     * uses 99999 as its upper bound so it stays open in practice.
     */
    
    
    
    /**
     * Only ever appended to; see setValidVATCountries.
     */
    
    
    
    
 
    
    
    
    
    
    
    

    

    



    /**
     * A key with a null value means the page is registered for caching but has no rows stored yet.
     */
    
    
    /**
     * Builds a tab-separated import text: one header line, then one line per matched vendor
     * article row. The header and every data line must have the same number of fields, so the
     * header here and the column loop below have to change together.
     */
    public static String getBlackBoxStringForImport(Connection conn, String searchString, String baseURL, String vendorBlackBoxRefInclusionList, String vendorBlackBoxRef, boolean searchBeyondMyKnownVendors, String currencyAbbreviation, boolean returnMultipleRecords, boolean includeSalesPrice) throws Exception{
                
        
        // Fourteen fixed fields, in the same order as result columns 2 to 15 of the query below.
        // us:price lines up with column 9.
        String importString = "vendor:vendor_description\t!vendor:blackbox_ref\tour_supplier:vendor_article_code\tus:description\tour_supplier:short_description\tus:short_description\tData_storage:full_text\tus:price\tour_supplier:price\tour_supplier:vendor_article_code\t!our_supplier:barcode\tour_supplier:group_code\tour_supplier:min_qty_per_pack\tdata_storage:image_filename";
        // Without the sales price the header drops us:price, and the column loop skips column 9 to
        // match.
        if(!includeSalesPrice){
            importString = "vendor:vendor_description\t!vendor:blackbox_ref\tour_supplier:vendor_article_code\tus:description\tour_supplier:short_description\tus:short_description\tData_storage:full_text\tour_supplier:price\tour_supplier:vendor_article_code\t!our_supplier:barcode\tour_supplier:group_code\tour_supplier:min_qty_per_pack\tdata_storage:image_filename";
        }
        Statement stmt = null;
        
        try{

            ArrayList<Pair> allListClassHdrs = ListClassHdr.getAllListClassHdrs(conn);
            
            // One extra header field per list class header. Each data line gets a matching field
            // in the same order.
            for(Pair pair: allListClassHdrs){
                
                importString += "\t" + (String)pair.get(1);
            }
            
            importString += "\n";
            
            String[] searchStrings;
            // A comma-separated search string is treated as several barcodes, searched one after
            // another. Matches for all of them are appended to the same text.
            if(searchString.indexOf(",") > -1){
                searchStrings = searchString.split(",");
                
            }else {
                searchStrings = new String[]{searchString};
            }
            for(String barcode: searchStrings) {
                
                ArrayList<Integer> vendorArticleClsfnId = VendorArticle.getBestBlackBoxMatchVendorArticleId(conn, barcode, vendorBlackBoxRefInclusionList, vendorBlackBoxRef , searchBeyondMyKnownVendors);
                String vendorArticleClsfnWhereClause = "";
                // The ids are pasted straight into the SQL IN list, e.g. [12, 40, 7] becomes
                // "12,40,7".
                if(returnMultipleRecords) {
                    for(int k=0; k< vendorArticleClsfnId.size(); k++) {

                        vendorArticleClsfnWhereClause += ""+ vendorArticleClsfnId.get(k).toString();
                        if(k< (vendorArticleClsfnId.size()-1)) {
                            vendorArticleClsfnWhereClause += ",";
                        }
                    }
                }else {
                    // Only the best match is used. If no match is returned, get(0) throws
                    // IndexOutOfBoundsException.
                    vendorArticleClsfnWhereClause = ""+vendorArticleClsfnId.get(0).toString();
                }
         
                // The description column prefixes up to six ancestor short descriptions, outermost
                // first, each followed by a comma. They are found by walking the
                // vendor_article_clsfn chain through vendor_article_id1. The supplier price column
                // becomes a per-unit price when it exceeds 90% of the article price and a pack
                // quantity is set. For example, price 10, supplier price 24, pack 12 gives 24 > 9,
                // so 24 / 12 = 2.
                String sql = "SELECT   va.vendor_article_id, v.vendor_description, "+
                "   v.blackbox_ref, "+
                "   va.vendor_article_code,"+
                "  concat(    " +
                "    case when va5.vendor_article_id is not null then concat(va5.short_description,',') else '' end, "+
                "    case when va4.vendor_article_id is not null then concat(va4.short_description,',') else '' end, "+
                "    case when va3.vendor_article_id is not null then concat(va3.short_description,',') else '' end, "+
                "    case when va2.vendor_article_id is not null then concat(va2.short_description,',') else '' end, "+
                "    case when va1.vendor_article_id is not null then concat(va1.short_description,',') else '' end, "+
                "    case when va0.vendor_article_id is not null then concat(va0.short_description,',') else '' end, "+
                "    (case when vac.override_short_description is not null and vac.override_short_description <> '' then vac.override_short_description else va.short_description end) "+
                "   ), "+
                "   (case when vac.override_short_description is not null and vac.override_short_description <> '' then vac.override_short_description else va.short_description end), "+
                "   (case when vac.override_short_description is not null and vac.override_short_description <> '' then vac.override_short_description else va.short_description end), "+
                "   case when bsft.blob_item is not null then bsft.blob_item else '' end, "+
                "   round(case when vac.override_price is not null and vac.override_price <> 0 then vac.override_price else va.price end,2), "+ 
                " case when pva.price > (va.price * 0.9) and pva.min_qty_per_pack > 0 then (pva.price / pva.min_qty_per_pack) else pva.price end, "+
                "   pva.vendor_article_code, "+
                "   pva.barcode, "+
                "   pva.group_code,  "+
                "   pva.min_qty_per_pack, "+
                "   case when a.picture_blob_storage_id > 0 then concat(?, '/remoteRenderer.jsp?id=',a.picture_blob_storage_id) else null end "+
                "FROM  vendor_article va " +
                " inner join vendor_article pva on pva.vendor_article_id = va.preferred_vendor_article_id " +
                " inner join vendor v on v.vendor_id = pva.vendor_id " +
                " inner join article a on a.article_id = va.article_id  " +
                " left outer join blob_storage bsft on bsft.blob_storage_id = a.full_text_blob_storage_id   " +
                " left outer join vendor_article_clsfn vac on vac.vendor_article_id2 = va.vendor_article_id  " +
                " left outer join vendor_article_clsfn vac1 on vac1.vendor_article_id2 = vac.vendor_article_id1  " +
                " left outer join vendor_article_clsfn vac2 on vac2.vendor_article_id2 = vac1.vendor_article_id1  " +
                " left outer join vendor_article_clsfn vac3 on vac3.vendor_article_id2 = vac2.vendor_article_id1  " +
                " left outer join vendor_article_clsfn vac4 on vac4.vendor_article_id2 = vac3.vendor_article_id1  " +
                " left outer join vendor_article_clsfn vac5 on vac5.vendor_article_id2 = vac4.vendor_article_id1  " +
                " left outer join vendor_article va0 on va0.vendor_article_id = vac.vendor_article_id1  " +
                " left outer join vendor_article va1 on va1.vendor_article_id = vac1.vendor_article_id1  " +
                " left outer join vendor_article va2 on va2.vendor_article_id = vac2.vendor_article_id1  " +
                " left outer join vendor_article va3 on va3.vendor_article_id = vac3.vendor_article_id1  " +
                " left outer join vendor_article va4 on va4.vendor_article_id = vac4.vendor_article_id1  " +
                " left outer join vendor_article va5 on va5.vendor_article_id = vac5.vendor_article_id1  " +
                " WHERE vac.vendor_article_clsfn_id in ( "+vendorArticleClsfnWhereClause +")";
                
                // stmt is reassigned for every barcode. The previous one is closed first, and the
                // finally block closes whatever it points to last.
                if(stmt != null){
                    try{stmt.close();}catch(Exception e){}
                }
                PreparedStatement preparedStmt = conn.prepareStatement(sql);
                stmt = preparedStmt;
                // Fills the single placeholder, the base URL in the image link. String.valueOf
                // turns a null baseURL into the text "null".
                preparedStmt.setString(1, String.valueOf(baseURL));
                ResultSet rs = preparedStmt.executeQuery();
                boolean articleFound = false;
                while(rs.next()){
                    
                    articleFound = true;
                    
                    // Column 1 is only used as the key for the price and tag lookups. It is never
                    // written to the output.
                    int vendorArticleId = rs.getInt(1);
                    
                    // column 9 holds the sales price and is only written when includeSalesPrice is set
                    for(int column=2; column< 16; column++){
                        
                        // A tab goes before every written field except the first (column 2).
                        // Column 9 gets no tab when it is itself skipped.
                        if( (column > 2 && column != 9) || (column == 9 && includeSalesPrice) ){
                            
                            importString += "\t";
                        }
                        String value = rs.getString(column);
                        // Both a SQL NULL and the literal text "null" are written as an empty
                        // field.
                        if(value == null){
                            
                            value = "";
                        }
                        if(value.equals("null")){
                            
                            value = "";
                        }
                        // With a currency given, the database prices are replaced by
                        // currency-specific prices. Column 9 is the retail price and column 10 is
                        // the supplier price.
                        if(currencyAbbreviation != null){
                         
                            if(column == 9){
                                
                                float price = CurrencyAmount.getRetailPrice(conn, vendorArticleId,  currencyAbbreviation);
                                // A looked-up price of 0.0005 or less counts as none, and the
                                // value from the query is kept.
                                if(price > 0.0005){

                                    value = NumberHelper.formatPrice(null, price, false);
                                }
                                
                            }else if(column == 10){
                                
                                float price = CurrencyAmount.getSupplierPrice(conn, vendorArticleId,  currencyAbbreviation);
                                if(price > 0.0005){
                                    value = NumberHelper.formatPrice(null, price, false);
                                }
                            }
                        }

                        if((column != 9) || (column == 9 && includeSalesPrice)){
                            importString += (value == null ? "" : value);
                        }
                    }

                    // Always writes one tab per list class header, so the field count stays fixed
                    // even when an article has no tag.
                    for(Pair pair: allListClassHdrs){

                        int listClassHdrId = (Integer) pair.get(0);
                        ArrayList<String> tagDescription = ListClass.getTagSetMembers(conn, vendorArticleId, listClassHdrId);
                        importString += "\t";
                        // When several tag set members exist, only the last one in the list is
                        // written.
                        if(tagDescription.size() > 0){

                            importString += tagDescription.get(tagDescription.size() -1);
                        }
                    }

                    importString += "\n";                    
                }
            }
            
            // Commits on the caller's connection even though this method only reads.
            conn.commit();
        }catch(Exception ee){
            
            throw ee;
        
        }finally{;
            if(stmt != null){
                try{stmt.close();}catch(Exception e){}
            }
        }

        return importString;
    }

    public boolean isShowPostMode() {
        return showPostMode;
    }

    public void setShowPostMode(boolean showPostMode) {
        this.showPostMode = showPostMode;
    }

    public boolean isIrcRedirectsExist() {
        return ircRedirectsExist;
    }

    public void setIrcRedirectsExist(boolean ircRedirectsExist) {
        this.ircRedirectsExist = ircRedirectsExist;
    }

    public boolean isIrRedirectsExist() {
        return irRedirectsExist;
    }

    public void setIrRedirectsExist(boolean irRedirectsExist) {
        this.irRedirectsExist = irRedirectsExist;
    }

    public boolean isAllowUntrustedConnections() {
        return allowUntrustedConnections;
    }

    public void setAllowUntrustedConnections(boolean allowUntrustedConnections) {
        this.allowUntrustedConnections = allowUntrustedConnections;
    }

    public boolean isUseSecureRegistration() {
        return useSecureRegistration;
    }

    public void setUseSecureRegistration(boolean useSecureRegistration) {
        this.useSecureRegistration = useSecureRegistration;
    }    

    public int getDefaultCarriageRegionDomainId() {
        return defaultCarriageRegionDomainId;
    }

    public void setDefaultCarriageRegionDomainId(int defaultCarriageRegionDomainId) {
        this.defaultCarriageRegionDomainId = defaultCarriageRegionDomainId;
    }

    public boolean isIncludeOneLevelOfSubCategoryOnly() {
        return includeOneLevelOfSubCategoryOnly;
    }

    public void setIncludeOneLevelOfSubCategoryOnly(boolean includeOneLevelOfSubCategoryOnly) {
        this.includeOneLevelOfSubCategoryOnly = includeOneLevelOfSubCategoryOnly;
    }

    public void setShowQuantityAvailable(boolean showQunatityAvailable){
        
        this.showQuantityAvailable = showQunatityAvailable;
    }
    public boolean getShowQuantityAvailable(){
        
        return showQuantityAvailable;
    }
    public boolean isAllowFullTextHTMLMarkup() {
        return allowFullTextHTMLMarkup;
    }

    public void setAllowFullTextHTMLMarkup(boolean allowHTMLMarkup) {
        this.allowFullTextHTMLMarkup = allowHTMLMarkup;
    }

    

    /**
     * Static accessors: a change here affects every site at once.
     */
    public static float getImageWatermarkAlpha() {
        return imageWatermarkAlpha;
    }

    public static void setImageWatermarkAlpha(float alpha) {
        imageWatermarkAlpha = alpha;
    }    

    public void setOveridePrimaryTabName(String overidePrimaryTabName){
        
        this.overidePrimaryTabName = overidePrimaryTabName;
    }
    
    public String getOveridePrimaryTabName(){
        
        return overidePrimaryTabName;
    }




    public void setNavigationRefinementShowBrand(boolean navigationRefinementShowBrand){
        
        this.navigationRefinementShowBrand = navigationRefinementShowBrand;
    }
    
    public boolean getNavigationRefinementShowBrand(){
        
        return navigationRefinementShowBrand;
    }
    
    public void setNavigationRefinementShowCategory(boolean navigationRefinementShowCategory){
        
        this.navigationRefinementShowCategory = navigationRefinementShowCategory;
    }
    
    public boolean getNavigationRefinementShowCategory(){
        
        return navigationRefinementShowCategory;
    }

    public void setChargeDeliveryOnZeroValueTransactions(boolean chargeDeliveryOnZeroValueTransactions){
        
        this.chargeDeliveryOnZeroValueTransactions = chargeDeliveryOnZeroValueTransactions;
    }
    
    public boolean getChargeDeliveryOnZeroValueTransactions(){
        
        return chargeDeliveryOnZeroValueTransactions;
    }

    public boolean isNoProducts() {
        return noProducts;
    }

    public void setNoProducts(boolean noProducts) {
        this.noProducts = noProducts;
    }

    public boolean isNavigationRefinementAllowMultiChoicesWithinHeader() {
        return navigationRefinementAllowMultiChoicesWithinHeader;
    }

    public void setNavigationRefinementAllowMultiChoicesWithinHeader(boolean navigationRefinementAllowMultiChoicesWithinHeader) {
        this.navigationRefinementAllowMultiChoicesWithinHeader = navigationRefinementAllowMultiChoicesWithinHeader;
    }

    /**
     * Returns the internal array itself, so changes made by the caller alter this site's bands.
     */
    public String[][] getNavigationRefinementPriceBands() {
        return navigationRefinementPriceBands;
    }

    public void setNavigationRefinementPriceBands(String[][] priceBands) {
        this.navigationRefinementPriceBands = priceBands;
    }

    public boolean isMaximiseProductPagePrimaryImageQuality() {
        return maximiseProductPagePrimaryImageQuality;
    }

    public void setMaximiseProductPagePrimaryImageQuality(boolean maximiseProductPagePrimaryImageQuality) {
        this.maximiseProductPagePrimaryImageQuality = maximiseProductPagePrimaryImageQuality;
    }

    public boolean isAllowPrefixNumberDotSorting() {
        return allowPrefixNumberDotSorting;
    }

    public void setAllowPrefixNumberDotSorting(boolean allowPrefixNumberDotSorting) {
        this.allowPrefixNumberDotSorting = allowPrefixNumberDotSorting;
    }

    public void setRemoveVouchers(boolean removeVouchers){
        
        this.removeVouchers = removeVouchers;
    }
    
    public boolean getRemoveVouchers(){
        
        return this.removeVouchers;
    }

    public void setremoveVatValuefromNoVatTransaction(boolean removeVatValuefromNoVatTransaction){
        
        // Passes the flag as "enabled" for the "WebsiteRemoveVAT" component before keeping the
        // local copy.
        HashMap<String, Object> removeVatHash = new HashMap<String, Object>();
        removeVatHash.put("enabled", removeVatValuefromNoVatTransaction);
        setWebSiteComponentAttribs("WebsiteRemoveVAT", removeVatHash);
        this.removeVatValuefromNoVatTransaction = removeVatValuefromNoVatTransaction;
    }

    public boolean getremoveVatValuefromNoVatTransaction(){
        
        return this.removeVatValuefromNoVatTransaction;
    }
    
    
    /**
     * Adds to the existing list rather than replacing it. Calling this twice keeps the older
     * entries and can create duplicates. A null array throws NullPointerException.
     */
    public void setValidVATCountries(String[] validVATCountries){
        
        
        for(int i =0; i< validVATCountries.length; i++){
            this.validVATCountries.add(validVATCountries[i]);
        }
    }
    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<String> getValidVATCountries(){

        return validVATCountries;
    }
    
    public void setZoomImageSettings(String zoomImageSettings){
        
        this.zoomImageSettings = zoomImageSettings;
    }
    
    public String getZoomImageSettings(){
        
        return zoomImageSettings;
    }
    
    public void setSupportMultiLevelIndividualProducts(boolean supportMultiLevelIndividualProducts){
        
        this.supportMultiLevelIndividualProducts = supportMultiLevelIndividualProducts;
    }
    
    public boolean getSupportMultiLevelIndividualProducts(){
        
        return supportMultiLevelIndividualProducts;
    }

    public void setAllowMobileMode(boolean allowMobileMode){
        
        // Passes the flag as "enabled" for the "WebsiteMobile" component before keeping the local
        // copy.
        HashMap<String, Object> mobileHash = new HashMap<String, Object>();
        mobileHash.put("enabled", allowMobileMode);
        setWebSiteComponentAttribs("WebsiteMobile", mobileHash);
        this.allowMobileMode = allowMobileMode;
    }
    
    public boolean getAllowMobileMode(){
        
        return allowMobileMode;
    }

    public boolean isWebservice() {
        return webservice;
    }

    public void setWebservice(boolean webservice) {
        this.webservice = webservice;
    }

    /**
     * Only ever switches the session into mobile mode, never out of it. That happens only when
     * mobile mode is allowed and the user-agent and Accept headers identify an iPhone-tier device
     * or a BlackBerry.
     */
    public void detectMobileMode(HttpServletRequest request, UserSession userSession){
        
         BrowserDetection mobiledetect = new BrowserDetection(request.getHeader("user-agent"),request.getHeader("Accept"));
        
        if((mobiledetect.getIsTierIphone() || mobiledetect.detectBlackBerry()) && getAllowMobileMode()){


            userSession.setMobileWebsiteMode(true);
        }
    }

    public void setUseSelectablePageNumbers(boolean useSelectablePageNumbers){
        
        this.useSelectablePageNumbers = useSelectablePageNumbers;
    }

    public boolean getuseSelectablePageNumbers(){
        
        return this.useSelectablePageNumbers;
    }

    public void setUseInstallmentOptions(boolean useInstallmentOptions){
        
        this.useInstallmentOptions = useInstallmentOptions;
    }

    public boolean getUseInstallmentOptions(){
        
        return this.useInstallmentOptions;
    }

    public void setStockDetalMoreInfo(boolean stockDetalMoreInfo){
        
        this.stockDetalMoreInfo = stockDetalMoreInfo;
    }

    public boolean getStockDetalMoreInfo(){
        
        return this.stockDetalMoreInfo;
    }

    public boolean getShowBasketRelatedItems(){
        
        return this.showBasketRelatedItems;
    }

    public void setShowBasketRelatedItems(boolean showBasketRelatedItems){
        
        this.showBasketRelatedItems = showBasketRelatedItems;
    }
    public void setShowPageListingModeOptions(boolean showPageListingModeOptions){
        
        this.showPageListingModeOptions = showPageListingModeOptions;
    }

    public boolean getShowPageListingModeOptions(){
        
        return this.showPageListingModeOptions;
    }

    public void setWebsiteProductDescriptionLength(int websiteProductDescriptionLength){
        
        this.websiteProductDescriptionLength = websiteProductDescriptionLength;
    }
    public int getWebsiteProductDescriptionLength(){
        
        return this.websiteProductDescriptionLength;
    }

    public boolean isUseArticleDetailVersion2() {
        return useArticleDetailVersion2;
    }

    public void setUseArticleDetailVersion2(boolean useArticleDetailVersion2) {
        this.useArticleDetailVersion2 = useArticleDetailVersion2;
    }

    public boolean isCacheHomePageRows() {
        return cacheHomePageRows;
    }

    public void setCacheHomePageRows(boolean cacheHomePageRows) {
        this.cacheHomePageRows = cacheHomePageRows;
        // Registers the homepage for row caching whether the flag is being set to true or false.
        cacheIndexPageRowsForPage("homepage");
    }

    /**
     * Adds a null placeholder only if the page is not already present, so rows that are already
     * cached are not discarded.
     */
    public void cacheIndexPageRowsForPage(String pageName){

        if(!this.indexPageRowsCache.containsKey(pageName)){

            this.indexPageRowsCache.put(pageName, null);
        }
    }

    /**
     * True once a page is registered, even before any rows are stored.
     */
    public boolean isCacheIndexPageRowsForPage(String pageName){

        if(indexPageRowsCache ==null){
            return false;
        }
        return indexPageRowsCache.containsKey(pageName);
    }

    /**
     * Returns null both for an unregistered page and for a registered page with no rows yet.
     */
    public ArticleDetailRowsCache getIndexPageRowsCache(String pageName) {

        if(indexPageRowsCache ==null){
            return null;
        }
        return indexPageRowsCache.get(pageName);
    }

    /**
     * Replaces any rows already stored for the page, and registers the page if it was not present.
     */
    public void setIndexPageRowsCache(String pageName, ArticleDetailRowsCache indexPageRowsCache) {
        this.indexPageRowsCache.put(pageName, indexPageRowsCache);
        writeToLog("Cached rows for page: "+pageName);
        
    }

    public void setSortCarriageRegions(boolean sortCarriageRegions) {
        this.sortCarriageRegions = sortCarriageRegions;
    }

    public boolean getSortCarriageRegions() {
        return sortCarriageRegions;
    }

    public void setUseLowProfileSagePay(boolean useLowProfileSagePay) {
        this.useLowProfileSagePay = useLowProfileSagePay;
    }

    public boolean getUseLowProfileSagePay() {
        return useLowProfileSagePay;
    }

    public int getNumberOfLinkedProducts() {
        return numberOfLinkedProducts;
    }

    public void setNumberOfLinkedProducts(int numberOfLinkedProducts) {
        this.numberOfLinkedProducts = numberOfLinkedProducts;
    }

    public boolean isAllowAutoClearAgedEmptyBaskets() {
        return allowAutoClearAgedEmptyBaskets;
    }

    public void setAllowAutoClearAgedEmptyBaskets(boolean allowAutoClearAgedEmptyBaskets) {
        this.allowAutoClearAgedEmptyBaskets = allowAutoClearAgedEmptyBaskets;
    }

    public void setAllowDepositPayments(boolean allowDepositPayments) {
        this.allowDepositPayments = allowDepositPayments;
    }

	/**
	 * Defaults to "src" until setSrcParamName replaces it.
	 */














 //DONT Apply the image css class 
















    
    
    public boolean isAllowDepositPayments() { return allowDepositPayments; }
	
	public boolean isShowFromPrice() { return showFromPrice; }
	public void setShowFromPrice(boolean showFromPrice) { this.showFromPrice = showFromPrice; }

	public boolean isForceAllFields() { return forceAllFields; }
	public void setForceAllFields(boolean forceAllFields) { this.forceAllFields = forceAllFields; }

	public boolean getAllowPlaceOrderCreditLimits() { return allowPlaceOrderCreditLimits; }
	public void setAllowPlaceOrderCreditLimits(boolean allowPlaceOrderCreditLimits) { 
		this.allowPlaceOrderCreditLimits = allowPlaceOrderCreditLimits; 
	}

	public void setAllowReviews(boolean allowReviews) { 
		// The enabled flag is pushed to the WebsiteReviews component attributes before the field
		// is stored. Both are kept in step only when this setter is used.
		HashMap<String, Object> reviewsHash = new HashMap<>();
		reviewsHash.put("enabled", allowReviews);
		setWebSiteComponentAttribs("WebsiteReviews", reviewsHash);
		this.allowReviews = allowReviews; 
	}
	public boolean getAllowReviews() { return allowReviews; }

	public boolean getGenerateLoyaltyVouchers() {  return generateLoyaltyVouchers; }
	public void setGenerateLoyaltyVouchers(boolean generateLoyaltyVouchers) { 
		this.generateLoyaltyVouchers = generateLoyaltyVouchers; 
	}

	
	
	public boolean getOnlyLoginTaggedUsers() { return this.onlyLoginTaggedUsers;  }
	public void setOnlyLoginTaggedUsers(boolean onlyLoginTaggedUsers) { this.onlyLoginTaggedUsers = onlyLoginTaggedUsers;}


	public void setDontApplyImageCSS(boolean dontApplyImageCSS) { this.dontApplyImageCSS = dontApplyImageCSS;}
	public boolean getDontApplyImageCSS() { return dontApplyImageCSS;}

	public boolean getLimitAdditionalImages() { return limitAdditionalImages;}
	public void setlimitAdditionalImages(boolean limitAdditionalImages) { this.limitAdditionalImages = limitAdditionalImages;}

	public boolean isSkipMarkArticleWithOptionNotAsIndividualArticles() { return skipMarkArticleWithOptionNotAsIndividualArticles;}
	public void setSkipMarkArticleWithOptionNotAsIndividualArticles(boolean skipMarkArticleWithOptionNotAsIndividualArticles) { this.skipMarkArticleWithOptionNotAsIndividualArticles = skipMarkArticleWithOptionNotAsIndividualArticles;}

	public void setUsePayPalSandBox(boolean usePayPalSandBox){this.usePayPalSandBox = usePayPalSandBox;}	
	public boolean getUsePayPalSandBox(){return this.usePayPalSandBox;}

	public void setUseMobileRefineMenu(boolean useMobileRefineMenu){this.useMobileRefineMenu = useMobileRefineMenu;}	
	public boolean getUseMobileRefineMenu(){return this.useMobileRefineMenu;}

	public String getSrcParamName() {return srcParamName;}
	public void setSrcParamName(String srcParamName) { this.srcParamName = srcParamName; }

	public boolean isEnableDiscountCalculations() { return enableDiscountCalculations; }
	public void setEnableDiscountCalculations(boolean enableDiscountCalculations) { this.enableDiscountCalculations = enableDiscountCalculations; }

	public String getMediaServiceCompanyName() { return mediaServiceCompanyName; }
	public void setMediaServiceCompanyName(String mediaServiceCompanyName) { this.mediaServiceCompanyName = mediaServiceCompanyName; }
	
	public boolean isUseMediaService() { return useMediaService; }
	public void setUseMediaService(boolean useMediaService) { this.useMediaService = useMediaService; }

	public boolean isUseImageService() { return useImageService; }
	public void setUseImageService(boolean useImageService) { this.useImageService = useImageService; }

	public int[] getMediaServiceSizes() { return mediaServiceSizes; }
	/**
	 * The field starts as null, so callers must handle null until sizes are set.
	 */
	public void setMediaServiceSizes(int[] mediaServiceSizes) { this.mediaServiceSizes = mediaServiceSizes; }
	
	public boolean isShowDisplayLevelLinkedProducts() { return showDisplayLevelLinkedProducts; }
	public void setShowDisplayLevelLinkedProducts(boolean showDisplayLevelLinkedProducts) { this.showDisplayLevelLinkedProducts = showDisplayLevelLinkedProducts; }
	
	public boolean isLastIniatialiseFromBarcodeCloud() { return lastIniatialiseFromBarcodeCloud;}
	public void setLastIniatialiseFromBarcodeCloud(boolean lastIniatialiseFromBarcodeCloud) {this.lastIniatialiseFromBarcodeCloud = lastIniatialiseFromBarcodeCloud;	}
	
	public boolean isLastIniatialiseQuickRestart() { return lastIniatialiseQuickRestart;}
	public void setLastIniatialiseQuickRestart(boolean lastIniatialiseQuickRestart) { this.lastIniatialiseQuickRestart = lastIniatialiseQuickRestart;}
	
	public boolean isUseV2DeferredImageLoading() { return useV2DeferredImageLoading; }
	public void setUseV2DeferredImageLoading(boolean useV2DeferredImageLoading) { this.useV2DeferredImageLoading = useV2DeferredImageLoading;}

	public ArrayList<String> getCloudHostedFiles() { return cloudHostedFiles;}
	/**
	 * Stored by reference, so the caller's list and this site's list are the same object.
	 */
	public void setCloudHostedFiles(ArrayList<String> cloudHostedFiles) { this.cloudHostedFiles = cloudHostedFiles;}

	/**
	 * Stays null until this is called. Each call replaces the whole triplet.
	 */
	public void setPaymentProviderCurrency(int currencyCode, String currencyAbbrev, float exchangeRate){
		PaymentProviderCurrency = new Triplet(currencyCode, currencyAbbrev, exchangeRate);
	}
	public Triplet getPaymentProviderCurrency() {return PaymentProviderCurrency;}

	public void setExtendedDebug(boolean extendedDebug) {
		this.extendedDebug = extendedDebug;
	}
	public boolean getExtendedDebug() {
		return extendedDebug;
	}


	public boolean isDatabaseCacheNeedsRebuilding() {
		return databaseCacheNeedsRebuilding;
	}
	public void setDatabaseCacheNeedsRebuilding(boolean databaseCacheNeedsRebuilding) {
		this.databaseCacheNeedsRebuilding = databaseCacheNeedsRebuilding;
	}
	
	public boolean isIncludeBasketQtyWhenDisplayingOutOfStockMsg() {
		return includeBasketQtyWhenDisplayingOutOfStockMsg; 
	}
	public void setIncludeBasketQtyWhenDisplayingOutOfStockMsg(boolean includeBasketQtyWhenDisplayingOutOfStockMsg) {
		this.includeBasketQtyWhenDisplayingOutOfStockMsg = includeBasketQtyWhenDisplayingOutOfStockMsg;
	}	
	
	/**
	 * Both maps are stored by reference. Later changes by the caller show up here, and a null
	 * argument replaces the empty default.
	 */
	public void setMenuComponents(HashMap<Integer, String> menuComponentsPreCat, HashMap<Integer, String> menuComponentsPostCat){
		this.menuComponentsPreCat = menuComponentsPreCat;
		this.menuComponentsPostCat = menuComponentsPostCat;
	}
	public HashMap<Integer, String> getMenuComponentsPreCat(){
		return this.menuComponentsPreCat;
	}
	public HashMap<Integer, String> getMenuComponentsPostCat(){
		return this.menuComponentsPostCat;
	}
	
	/**
	 * Stored by reference. A null argument replaces the empty default map.
	 */
	public void setDefaultSwatchOptions(HashMap<Integer, String> defaultSwatchOptions) {
		this.defaultSwatchOptions = defaultSwatchOptions;
	}
	public HashMap<Integer, String> getDefaultSwatchOptions(){
		return defaultSwatchOptions;
	}
	
	public void setAllowSwatching(boolean allowSwatching) {
		this.allowSwatching = allowSwatching;
	}
	public boolean isAllowSwatching() {
		return allowSwatching;
	}
	
	public boolean isTradeSitePlusVat() {
		return tradeSitePlusVat;
	}
	public void setTradeSitePlusVat(boolean tradeSitePlusVat) {
		this.tradeSitePlusVat = tradeSitePlusVat;
	}

	public void setUsePNGindicatorImages(boolean usePNGindicatorImages) {
		this.usePNGindicatorImages = usePNGindicatorImages;
	}
	public boolean isUsePNGindicatorImages(){
		return usePNGindicatorImages;
	}
	
	
	/***
	 * Load the email templates - type 1 loads the default templates from template/emailTemplates, any other type the custom ones from editor/emailTemplates
	 */
	public void setEmailTemplates(int type){
		
		File rootFile = null;
		if(type ==1){
			rootFile = new File(getWebSitePath() + "template/emailTemplates");
		} else {
			rootFile = new File(getWebSitePath() + "editor/emailTemplates");
		}
		
		File[] childFiles = rootFile.listFiles();
		if(childFiles == null){
			return; //Folder missing or unreadable
		}
		for(int i=0;i<childFiles.length;i++){
			File childFile = childFiles[i];
			if((childFile.exists()) && (childFile.isFile())){
				// Files of 50000 bytes or more are skipped without a log entry.
				if(childFile.length()<50000L){ //Only do this for files less than 50kB in size
					// Every field starts empty, so a missing tag leaves that part of the template
					// as "".
					String content = "", templatename="", templatesubject="", templatehtmlbody="", templateplaintext="", templatesupports="";
					try{
						content = FileHelper.readFileToString(childFile);
						if((content.indexOf("</Name")>-1) && (content.indexOf("<Name")>-1)){
							// The offset 6 is the length of "<Name>", so the opening tag must have
							// no attributes or spaces. Only the first occurrence of each tag is
							// read. If the closing tag comes before the end of the opening tag,
							// substring throws, the rest of the file is skipped and any fields
							// read so far are kept.
							templatename = content.substring(content.indexOf("<Name")+6, content.indexOf("</Name"));
						}
						if((content.indexOf("</Subject")>-1) && (content.indexOf("<Subject")>-1)){
							// The offset 9 is the length of "<Subject>".
							templatesubject = content.substring(content.indexOf("<Subject")+9, content.indexOf("</Subject"));
						}
						if((content.indexOf("</Htmltext")>-1) && (content.indexOf("<Htmltext")>-1)){
							// The offset 10 is the length of "<Htmltext>".
							templatehtmlbody = content.substring(content.indexOf("<Htmltext")+10, content.indexOf("</Htmltext"));
						}
						if((content.indexOf("</Plaintext")>-1) && (content.indexOf("<Plaintext")>-1)){
							// The offset 11 is the length of "<Plaintext>".
							templateplaintext = content.substring(content.indexOf("<Plaintext")+11, content.indexOf("</Plaintext"));
						}
						if((content.indexOf("</Support")>-1) && (content.indexOf("<Support")>-1)){
							// The offset 9 is the length of "<Support>".
							templatesupports = content.substring(content.indexOf("<Support")+9, content.indexOf("</Support"));
						}
					}catch(Exception e){
						writeToLog(e);
					}
					// A file with no usable Name section is skipped. Two files with the same name
					// overwrite each other, and listFiles gives no fixed order for which one wins.
					if((templatename.equals("")) || (templatename== null)){
						//Ignore if template name not set
					} else {
						// Type 1 fills the default map and any other type fills the custom map.
						// Neither map is cleared first, so names from earlier loads stay.
						if(type==1){
							defaultEmailTemplates.put(templatename, new Quad(templatesubject, templatehtmlbody, templateplaintext, templatesupports));
						} else {
							emailTemplates.put(templatename, new Quad(templatesubject, templatehtmlbody, templateplaintext, templatesupports));
						}
					}
				}				
			}
		}
	}
	
	/**
	 * A custom template with the same name hides the default one. Returns null when neither map
	 * has the name.
	 */
	public Quad getEmailTemplate(String templateName){
		if(emailTemplates.containsKey(templateName)){
			return emailTemplates.get(templateName);
		} else {
			return defaultEmailTemplates.get(templateName);
		}
	}
	
	public void setCustomPaymentProvider(String providerName){
		// Each provider name is loaded at most once. A name whose file is missing or incomplete is
		// tried again on every call.
		if(!customPaymentTemplates.containsKey(providerName)){
			FileWriter fw = null;
			File rootFile = null;
			try{
				rootFile = new File(getWebSitePath() + "editor/paymentTemplates/" + providerName +".xml");
				if(rootFile.exists()){
					String content = FileHelper.readFileToString(rootFile);
					String request="", responce="";
					if((content.indexOf("</Request")>-1) && (content.indexOf("<Request")>-1)){
						// The offset 9 is the length of "<Request>". Only the first Request
						// section is used.
						request = content.substring(content.indexOf("<Request")+9, content.indexOf("</Request"));
					}
					if((content.indexOf("</Responce")>-1) && (content.indexOf("<Responce")>-1)){
						// The offset 10 is the length of "<Responce>". The tag is spelled this way
						// in the template files.
						responce = content.substring(content.indexOf("<Responce")+10, content.indexOf("</Responce"));
					}
					// Both sections must be non-empty. Otherwise nothing is cached, and the next
					// call reads the file again.
					if((!request.equals("")) && (!responce.equals(""))){
						// The provider is cached before its JSP is written. From then on, later
						// calls skip both the read and the write for this name.
						customPaymentTemplates.put(providerName, new Pair(request, responce));
						// The JSP name uses the lower-cased provider name, while the map key keeps
						// the case the caller passed. Two names differing only in case therefore
						// share one file.
						File responceFile = new File(getWebSitePath() + "postpp_" + providerName.toLowerCase() + ".jsp");
						if(responceFile.exists()){
							FileHelper.deleteFileFromWebsite(this, "/postpp_" + providerName.toLowerCase() + ".jsp");
							responceFile = new File(getWebSitePath() + "postpp_" + providerName.toLowerCase() + ".jsp");
						}
						fw = new FileWriter(responceFile);
						responce = "<jsp:useBean id=\"userSession\" scope=\"session\" class=\"co.obvanex.model.website.UserSession\"><%userSession.initialise(website);%></jsp:useBean>\n" + responce;
						// This is prepended after the userSession line, so it ends up first in the
						// file. The userSession bean's initialiser uses website, so website has to
						// be declared before it.
						responce = "<jsp:useBean id=\"website\" scope=\"application\" class=\"co.obvanex.model.website.WebSite\"><%website.initialise(request.getRequestURL().toString(), application.getRealPath(\"/\"), 186);%></jsp:useBean>\n" + responce;
						fw.write(responce);
						try {fw.close();}catch(Exception e){writeToLog(e);}
					}
				}
			}catch(Exception e){
				writeToLog(e);
			}
		}
	}
	
	/**
	 * The live map is returned, so changes made by the caller alter this site's cached providers.
	 */
	public HashMap<String, Pair> getCustomPaymentProviders(){
		return customPaymentTemplates;
	}



	/***
	 * Store the meta redirects
	 * @param type - 1 to fill the IRC redirects, 2 to fill the IR redirects
	 * @param stmt
	 * @throws SQLException
	 */
	public void setMetaRedirects(int type, Statement stmt) throws SQLException{
		// Type 1 runs this query, type 2 runs the one below, and any other type runs this query
		// but stores nothing.
		String sql = "select oldurl, newURI from meta_redirect where oldURL like '%.irc'";
		if(type==2){
			sql = "select oldurl, newURI from meta_redirect where oldURL like '%.ir'";
		}
		ResultSet rs = stmt.executeQuery(sql);
		// Rows are added to the existing map without clearing it. A repeated oldurl keeps the last
		// row read.
		while(rs.next()){
			if(type==1){
				metaredirectsIRC.put(rs.getString(1), rs.getString(2));
			} else if(type==2){
				metaredirectsIR.put(rs.getString(1), rs.getString(2));
			}
		}
	}

	/**
	 * Returns null when the URL has no redirect. Callers must treat null as no redirect.
	 */
	public String getIRMetaRedirectURL(String oldURL){
		String newURI = null;
		if(metaredirectsIR.containsKey(oldURL)){
			newURI = metaredirectsIR.get(oldURL);
		}
		return newURI;
	}
	/**
	 * Returns null when the URL has no redirect.
	 */
	public String getIRCMetaRedirectURL(String oldURL){
		String newURI = null;
		if(metaredirectsIRC.containsKey(oldURL)){
			newURI = metaredirectsIRC.get(oldURL);
		}
		return newURI;
	}

	public boolean isIRmetaRedirectCached(){
		return metaRedirectCacheIR;
	}
	public boolean isIRCmetaRedirectCached(){
		return metaRedirectCacheIRC;
	}

	/* 
	 * ****************************************************************************************************** 
	 * V2 CODE *****************************************
	 * ******************************************************************************************************
	 */




	/**
	 * Passing false leaves lazy loading of the refine menu as it was. Switching fast populate off
	 * does not switch lazy loading off.
	 */
	public void setUseFastPopulate(boolean useFastPopulate) { 
		//Fast populate also switches on lazy loading of the refine menu
		if(useFastPopulate){
			setUseLazyLoadRefine(true);
		}
		this.useFastPopulate = useFastPopulate;	
	}
	public boolean isUseFastPopulate() { return useFastPopulate; }

	public boolean isAllowGiftAid() { return allowGiftAid; }

	public boolean isUseLazyLoadRefine() {
		return useLazyLoadRefine;
	}
	public void setUseLazyLoadRefine(boolean useLazyLoadRefine) {
		this.useLazyLoadRefine = useLazyLoadRefine;
	}
	public void setAllowGiftAid(boolean allowGiftAid) { this.allowGiftAid = allowGiftAid; }


	public void setStockInBasketString(String stockInBasketString) { this.stockInBasketString = stockInBasketString; }

	public void setUseV2basket(boolean useV2basket) { this.useV2basket = useV2basket; }
	public void setHideShareBtn(boolean hideShareBtn) { this.hideShareBtn = hideShareBtn; } 
	/**
	 * This sets the same field as setUseToggleGiftwarpBtn below. Either setter may be used.
	 */
	public void setUseToggleGiftwrapBtn(boolean useToggleGiftwarpBtn) { this.useToggleGiftwrapBtn = useToggleGiftwarpBtn; } 

	public void setUseSingleVoucherCode(boolean useSingleVoucherCode) { this.useSingleVoucherCode = useSingleVoucherCode; }

	public String getStockInBasketString() { return stockInBasketString; }
	public boolean isUseV2basket() { return useV2basket;	}
	@Deprecated
	public boolean isUseV2checkout() { return useV2Checkout; }
	/**
	 * This writes the same field that isUseV2checkout reads.
	 */
	@Deprecated
	public void  setUseV2checkout(boolean useV2checkout) { useV2Checkout = useV2checkout; }
	public boolean isHideShareBtn() { return hideShareBtn; } 
	public boolean isUseToggleGiftwrapBtn() { return useToggleGiftwrapBtn; } 
	/**
	 * This sets the same field as setUseToggleGiftwrapBtn above.
	 */
	public void setUseToggleGiftwarpBtn(boolean useToggleGiftwrapBtn) { this.useToggleGiftwrapBtn = useToggleGiftwrapBtn; }

	public boolean isUseSingleVoucherCode()  { return useSingleVoucherCode; } 


	public boolean isNavigationRefinementShowOptions() {
		return navigationRefinementShowOptions;
	}
	public void setNavigationRefinementShowOptions(boolean navigationRefinementShowOptions) {
		this.navigationRefinementShowOptions = navigationRefinementShowOptions;
	}


	


	/**
	 * This is a relative path, defaulting to the bundled lazy-loading image.
	 */


	public boolean isStagingLiveServiceLiveSite(){
		return stagingLiveServiceLiveSite;
	}

	public boolean isStagingLiveServiceStagingSite(){
		return stagingLiveServiceStagingSite;
	}

	/**
	 * A null URL is ignored, so the URL cannot be cleared here. Setting "" on a new object also
	 * skips the reload, because "" is the starting value.
	 */
	public void setWebsiteUrl(String websiteURL){ 
		//Reload the staging/live settings only when the URL changes
		if((websiteURL!=null) && (!websiteURL.equals(this.webSiteURL))){
			this.webSiteURL=websiteURL;
			loadStagingLiveService();
		}
	}

	public void setUseProductVideos(boolean useProductVideos) { this.useProductVideos = useProductVideos; }
	public boolean isUseProductVideos() { return useProductVideos; }

	public String getV2DeferredImage() { return v2DeferredImage; }
	public void setV2DeferredImage(String v2DeferredImage) { this.v2DeferredImage = v2DeferredImage; }

	public boolean isUseEssentialProducts() { return useEssentialProducts; }
	public void setUseEssentialProducts(boolean useEssentialProducts) { this.useEssentialProducts = useEssentialProducts; }

	public boolean isUseProductImageGallery() { return useProductImageGallery; }
	public void setUseProductImageGallery(boolean useProductImageGallery) { this.useProductImageGallery = useProductImageGallery; }

}
