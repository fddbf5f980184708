package co.obvanex.model.website;
import co.obvanex.model.utils.helpers.HTMLHelper;
import co.obvanex.model.utils.helpers.LoggingInterface;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.model.website.payment.PaymentProvider;
import co.obvanex.model.website.utils.FtpUpload;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import javax.servlet.http.HttpServletRequest;

/**
 * Site-wide settings and display texts for the shop. Because the class is Serializable, every
 * non-transient field added must itself be serializable.
 */
public class WebSite implements Serializable, LoggingInterface {

	

	String paymentProvider = "protx";
	private String availableToOrderString = "Available To Order";
	/**
	 * This default contains HTML markup, unlike the other two stock texts.
	 */
	private String outOfStockString = "<i>Temporarily out of stock</i>";
	private String inStockString = "In Stock";

	private boolean enableHttpsRedirect = true;

	private boolean showStockEnquiry = true;
	// Stock Enquiry Email Text
	private String stockEnquiryEmailTextBeforeProductDetails = "\nThank you for your enquiry relating to the following product:\n\n";
	private String stockEnquiryEmailTextAfterProductDetails = "\n\n\nWe will get back to you shortly.\n\n";
	// For HTML email
	private String stockEnquiryEmailHTMLBeforeProductDetails = "<br />Thank you for your enquiry relating to the following product:<br /><br />";
	private String stockEnquiryEmailHTMLAfterProductDetails = "<br /><br />We will get back to you shortly.<br /><br />";

	private boolean orderShippingOptions = false;

	private boolean showOrigPriceWithDiscount = false;

	PaymentProvider defaultPaymentProvider = null;

	private String addToBasketText = "Add to Basket";

	private String addToBasketShortText = "Add";

	private String updateBasketText = "Update Basket";

	private String viewOptionsText = "More Options...";

	private String viewMoreText = "View";

	private String alsoBoughtText = "Other customers also bought";
	private String recentlyViewedText = "Recently viewed";
	private String giftwrapText = "Giftwrapping";
	private String handwriteText = "Handwrite Card";

	private boolean showDelivery = true; // defaults to true
	/**
	 * Null by default, unlike the other display texts.
	 */
	private String deliveryTextInConfirmationEmail = null;

	private boolean allowAddToBasketFromIndexPage = false;

	private String checkoutButtonText = "Checkout";

	private String categoryTitleText = "Product Categories";

	private boolean showCategoriesOnHomePage = true;
	private boolean enableGroupImagePadding = false;

	private boolean useCSSJavascriptCreate = false;
	private boolean productPageFixedWidthInCSS = true;

	/**
	 * Null until set; it holds raw lists.
	 */
	private ArrayList<ArrayList> additionalDeliveryOptionsCache = null;

	private boolean buildJavascriptMenu = false;

	private boolean includeOptionsInIndexListing = false;
	private boolean lookForCRtagsInFullText = false;
	private boolean lookForTabDefinitionsInFullText = false;

	private int numFullTextCharsToShowInListMode = 400;

	private boolean showPersonalisationForms = false;

	/**
	 * All of these tables stay null until their setter is called, so callers get null rather than
	 * an empty table.
	 */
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

	/////////////////////////////////////////////////////////////////////////////////////////
	// QuickShop
	/////////////////////////////////////////////////////////////////////////////////////////
	private String quickShopTitle = "Quick Shop";

	/////////////////////////////////////////////////////////////////////////////////////////
	// Checkout - could be delivery or quickpay
	/////////////////////////////////////////////////////////////////////////////////////////
	private int defaultCurrencyId = 1;
	private float standardVATRate = 15f;
	/**
	 * Stays "basket.jsp" until setUseQuickPayCheckout changes the quick pay flag.
	 */
	private String checkoutURL = "basket.jsp";
	private boolean useQuickPayCheckout = false;
	private boolean useV2Checkout = false;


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


	private boolean version2 = false;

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

	long uploadStatus = FtpUpload.WEBSITE_NORMAL_CODE;
	int websiteStatus = 2;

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

	private String analyticsCode = "";

	public String getAnalyticsCode() {
		return analyticsCode;
	}
}
