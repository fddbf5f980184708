package co.obvanex.model.website;
import co.obvanex.model.utils.Security;
import co.obvanex.model.utils.helpers.LoggingInterface;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.model.website.XML.XMLParser;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class WebSite implements Serializable, LoggingInterface {

	/**
	 * These are short codes stored in optimisationMode. The legacy reader matches the configured
	 * text against them by prefix.
	 */
	public static String OPTIMISATION_MODE_NONE = "BN";
	public static String OPTIMISATION_MODE_COMPILE_SPEED = "CS";
	public static String OPTIMISATION_MODE_SEARCH_ENGINE = "SE";
	public static int MODE_RETAIL = 0;
	public static int MODE_TRADE = 1;

	String webSitePath = "";

	/* Customizable fields */
	private int rootId = 2;
	private String websiteName = "Online Shop";
	private String primaryColour = "#000000";
	private String backgroundColour = "#FFFFFF";
	private String headerStrapLineColour = "white";
	private String headerStrapLine = "<font color=white style='font.size:18px'></font>";
	private String headerCompanyText = "";
	private float carriagePaidOrderAmount = (float) 40;
	private String carriageMode = "H";
	private String emailFrom = "support@shop.example";
	private String emailBCC = "support@shop.example";
	private boolean showTextUnderGroups = true;
	private boolean offerGiftWrappingService = true;
	private boolean offerWritingService = true;
	private boolean showOutOfStockItems = true;
	private boolean allwaysShowInStock = false;
	private boolean showCategoriesOnHomepage = true;
	private int defaultWebsiteAccessDomainId = 1800;
	private int defaultWebsiteAccessDomainIdAfterLogin = 1810;
	private int websiteMode = MODE_RETAIL;
	private int numStockItemsAcross = 3;
	private int numStockItemsDown = 4;
	private int numGroupItemsAcross = 3;
	private String optimisationMode = OPTIMISATION_MODE_COMPILE_SPEED;
	private String metaDescriptionPrefix = "Buy online from our top selected products including";
	private String metaKeywordPrefix = "";
	private String froogleFTPServer = "hedwig.google.com";
	private String froogleFTPUsername = "";
	private String froogleFTPFilename = "";
	private int groupThumbSize = 100;
	private int stockThumbSize = 80;
	private String pcaAccountCode = null;
	private String pcaLicenseKey = null;
	private boolean metaKeywordSuggest = true;
	private boolean metaDescriptionSuggest = true;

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
			paymentProviderUserId = new String(Security.multiPatformDecrypt(paymentProviderUserId.getBytes()));
		} catch (NumberFormatException nfe) {
			paymentProviderUserId = "";
		}
		try {
			paymentProviderStoreId = parser.getValue("Website/epayment_store_id");
			if(paymentProviderStoreId!=null && paymentProviderStoreId.equals("null")) paymentProviderStoreId = null;
			paymentProviderStoreId = new String(Security.multiPatformDecrypt(paymentProviderStoreId.getBytes()));
		} catch (NumberFormatException nfe) {
			paymentProviderStoreId = "";
		}
		try {
			paymentProviderSecKey = parser.getValue("Website/epayment_security_key");
			if(paymentProviderSecKey!=null && paymentProviderSecKey.equals("null")) paymentProviderSecKey = null;
			// The security key is decoded as UTF-8. The user and store ids use the platform
			// default charset.
			paymentProviderSecKey = new String(Security.multiPatformDecrypt(paymentProviderSecKey.getBytes()), "UTF-8");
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
			defaultWebsiteAccessDomainId = 1810;
		else if (webAccess.equals("P"))
			defaultWebsiteAccessDomainId = 1805;
		else
			defaultWebsiteAccessDomainId = 1800;

		// If the value is not Y, F or P, the after-login access falls back to the default access,
		// so this has to be computed after defaultWebsiteAccessDomainId.
		String webAccessAfterLogin = parser.getValue("Website/customer_access_after_reg").trim().toUpperCase();
		if (webAccessAfterLogin.equals("Y") || webAccessAfterLogin.equals("F"))
			defaultWebsiteAccessDomainIdAfterLogin = 1810;
		else if (webAccessAfterLogin.equals("P"))
			defaultWebsiteAccessDomainIdAfterLogin = 1805;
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
			defaultWebsiteAccessDomainId = 1810;
		else if (webAccess.equals("P"))
			defaultWebsiteAccessDomainId = 1805;
		else
			defaultWebsiteAccessDomainId = 1800;

		String webAccessAfterLogin = parser.getValue("Website/DefaultWebAccessAfterLogin").trim().toUpperCase();
		if (webAccessAfterLogin.equals("Y") || webAccessAfterLogin.equals("F"))
			defaultWebsiteAccessDomainIdAfterLogin = 1810;
		else if (webAccessAfterLogin.equals("P"))
			defaultWebsiteAccessDomainIdAfterLogin = 1805;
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
}
