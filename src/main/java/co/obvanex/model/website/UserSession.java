package co.obvanex.model.website;

import co.obvanex.model.TransactionManager;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.TagCollection;
import co.obvanex.model.utils.Triplet;
import co.obvanex.model.utils.helpers.HTMLHelper;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.model.website.controller.WebController;
import co.obvanex.model.website.page.PageController;
import co.obvanex.model.website.page.controller.StockDetailPageController;
import co.obvanex.model.website.page.model.StockListingPageModel;
import co.obvanex.model.website.payment.PaymentProvider;
import co.obvanex.model.website.tracking.TrackingController;
import co.obvanex.model.website.utils.Email;
import co.obvanex.model.website.utils.NavigationRefinementSettings;
import co.obvanex.persistence.AddressClsfn;
import co.obvanex.persistence.Currency;
import co.obvanex.persistence.Customer;
import co.obvanex.persistence.Domain;
import co.obvanex.persistence.VendorArticleClsfn;

import java.io.PrintWriter;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * The state of one shopper, held in the http session as "userSession": the site, the basket, the
 * article lookups, the page controller, the currency, the logged in customer with the chosen
 * delivery address, the navigation trail and refinements, and the payment provider. It must be
 * initialised with the site before use.
 */
public class UserSession implements Serializable {

	private static final long serialVersionUID = 1L;

	WebSite webSite;
	ShoppingBasket shoppingBasket;
	ArticleDetail articleDetail;
	WebController webController;
	NavigationRefinementSettings navigationRefinementSettings;
	TrackingController trackingController;
	ThankYouPageAttribs thankYouPageAttribs;
	PaymentProvider currentPaymentProvider;

	// currency
	int currencyId = 0;
	int currencyCode = 0;
	String currencySymbol = "";
	String currencyAbbrev = "";
	float exchangeRate = 1f;
	boolean allowEditCurrency = true;

	// logged in customer
	int loggedInCustomerId = 0;
	Hashtable loggedInCustomerRow = null;
	int deliveryAddressId = 0;
	String lastPostCodeLookup = null;
	int sessionPersistenceId = 0;
	// an add to basket that was refused until the shopper logs in: pid, id, quantity
	int[] pendingLoginRequest = null;

	// navigation
	ArrayList<Pair> trail = new ArrayList<Pair>();
	ArrayList<Integer> recentlyViewed = new ArrayList<Integer>();
	int currentSortOrder = 0;
	int currentDepartmentId = 0;
	int indexLayoutMode = 0;
	TagCollection currentTagSettings = new TagCollection();
	TagCollection currentOptSettings = new TagCollection();
	Hashtable lastTagsCache = new Hashtable();
	Hashtable lastBrandOrOptionsOrPriceCache = new Hashtable();
	Hashtable<String, Hashtable<Integer, ArrayList<Object>>> indexSeqParams = new Hashtable<String, Hashtable<Integer, ArrayList<Object>>>();
	String referer = null;
	String refererCode = null;

	// gift list being browsed
	String giftListCode = null;
	int listClassId = 0;
	int giftListOwnerCustomerId = 0;
	ArrayList<Integer> giftListArticles = new ArrayList<Integer>();

	// browser and page flags
	boolean mobileWebsiteMode = false;
	boolean usingIE = false;
	boolean usingIESet = false;
	boolean javascriptEnabledSet = false;
	boolean robotTestMode = false;
	boolean showOutOfStockItems = false;
	boolean currentlyAddingToBasket = false;
	boolean awaitingSagePayResponse = false;
	boolean logSpeedMode = false;
	StringBuilder logSpeedText = new StringBuilder();

	public UserSession() {
	}

	public void initialise(WebSite webSite) {
		this.webSite = webSite;
		thankYouPageAttribs = new ThankYouPageAttribs(this);
		trackingController = new TrackingController(this);
		navigationRefinementSettings = new NavigationRefinementSettings(this);
		webController = new WebController(this);
		// the fast populate listing lives in ArticleDetail2
		articleDetail = webSite.isUseFastPopulate() ? new ArticleDetail2(this) : new ArticleDetail(this);
		shoppingBasket = new ShoppingBasket(this);
		indexLayoutMode = webSite.getDefaultIndexLayoutMode();
		currentPaymentProvider = webSite.getDefaultPaymentProvider();
		try {
			setCurrencyId(webSite.getDefaultCurrencyId());
		} catch (Exception e) {
			webSite.writeToLog(e);
		}
	}

	/**
	 * As initialise(WebSite), then takes the mobile mode from the browser headers and notes an
	 * outside referer (its host) with the "ref" parameter of the landing page.
	 */
	public void initialise(WebSite webSite, HttpServletRequest request) {
		initialise(webSite);
		if (request == null) return;
		webSite.detectMobileMode(request, this);
		String refererHeader = request.getHeader("referer");
		if (refererHeader != null && refererHeader.indexOf("://") > -1) {
			String host = refererHeader.substring(refererHeader.indexOf("://") + 3);
			if (host.indexOf("/") > -1) host = host.substring(0, host.indexOf("/"));
			if (host.indexOf(":") > -1) host = host.substring(0, host.indexOf(":"));
			if (!host.equalsIgnoreCase(request.getServerName())) {
				referer = StringHelper.removeNonChars(host.replace('.', ' '), true, false);
				refererCode = request.getParameter("ref");
			}
		}
	}

	// ==============================================================================
	// Accessors for the parts of the session

	public WebSite getWebSite() {
		return webSite;
	}

	public ShoppingBasket getShoppingBasket() {
		return shoppingBasket;
	}

	public void setShoppingBasket(ShoppingBasket shoppingBasket) {
		this.shoppingBasket = shoppingBasket;
	}

	public ArticleDetail getArticleDetail() {
		return articleDetail;
	}

	public WebController getWebController() {
		return webController;
	}

	public NavigationRefinementSettings getNavigationRefinementSettings() {
		return navigationRefinementSettings;
	}

	public TrackingController getTrackingController() {
		return trackingController;
	}

	public ThankYouPageAttribs getThankYouPageAttribs() {
		return thankYouPageAttribs;
	}

	public boolean isShoppingBasketEmpty() {
		return shoppingBasket == null || shoppingBasket.getConsoleTableModel().getRowCount() == 0;
	}

	/**
	 * Starts a new, empty basket. The thank you page attributes of the last payment are kept.
	 */
	public void clearShoppingBasket() {
		shoppingBasket = new ShoppingBasket(this);
		trackingController.shoppingBasketUpdated();
	}

	// ==============================================================================
	// Payment provider

	/**
	 * The provider chosen in this session, else the site's default.
	 */
	public PaymentProvider getCurrentPaymentProvider() {
		if (currentPaymentProvider == null) currentPaymentProvider = webSite.getDefaultPaymentProvider();
		return currentPaymentProvider;
	}

	public void setCurrentPaymentProvider(PaymentProvider paymentProvider) {
		this.currentPaymentProvider = paymentProvider;
	}

	/**
	 * Selects one of the site's providers by key; a key the site does not offer is ignored.
	 */
	public void setCurrentPaymentProvider(String paymentProviderKey) {
		if (paymentProviderKey == null) return;
		for (PaymentProvider provider : webSite.getPaymentProviders()) {
			if (provider.getPaymentProviderKey().equalsIgnoreCase(paymentProviderKey.trim())) {
				currentPaymentProvider = provider;
				return;
			}
		}
	}

	// ==============================================================================
	// Currency

	/**
	 * Loads the currency row; 0 or less means the site's default currency. An unknown id leaves
	 * the current currency in place.
	 */
	public void setCurrencyId(int currencyId) throws SQLException {
		if (currencyId <= 0) currencyId = (webSite.getDefaultCurrencyId() > 0 ? webSite.getDefaultCurrencyId() : Currency.DEFAULT_CURRENCY_ID);
		if (currencyId == this.currencyId) return;
		Connection conn = webSite.getConnection();
		try {
			Currency currency = webSite.getPersistenceManager().getCurrency();
			Hashtable row = currency.getRow(conn, currencyId);
			String prefix = currency.getAlias() + ".";
			if (row == null || !row.containsKey(prefix + Currency.CURRENCY_ID)) {
				webSite.writeToLog("UserSession.setCurrencyId: unknown currency " + currencyId);
				return;
			}
			this.currencyId = currencyId;
			currencySymbol = StringHelper.getStringContainingCurrencyCharacters("" + nullToEmpty(row.get(prefix + Currency.SYMBOL)));
			currencyAbbrev = "" + nullToEmpty(row.get(prefix + Currency.ABBREVIATION));
			currencyCode = row.get(prefix + Currency.CURRENCY_CODE) instanceof Number ? ((Number) row.get(prefix + Currency.CURRENCY_CODE)).intValue() : 0;
			float rate = row.get(prefix + Currency.EXCHANGE_RATE) instanceof Number ? ((Number) row.get(prefix + Currency.EXCHANGE_RATE)).floatValue() : 1f;
			exchangeRate = rate > 0 ? rate : 1f;
		} finally {
			webSite.releaseConnection(conn);
		}
	}

	private static Object nullToEmpty(Object value) {
		return value == null ? "" : value;
	}

	public int getCurrencyId() {
		return currencyId;
	}

	public int getCurrencyCode() {
		return currencyCode;
	}

	public String getCurrencyAbbrev() {
		return currencyAbbrev;
	}

	public String getCurrencySymbol() {
		return currencySymbol;
	}

	public String getCurrencySymbol(int currencyId) {
		if (currencyId == this.currencyId) return currencySymbol;
		Connection conn = null;
		try {
			conn = webSite.getConnection();
			return webSite.getPersistenceManager().getCurrency().getCurrencySymbol(conn, currencyId);
		} catch (SQLException e) {
			webSite.writeToLog(e);
			return "";
		} finally {
			if (conn != null) webSite.releaseConnection(conn);
		}
	}

	public float getExchangeRate() {
		return exchangeRate;
	}

	public void setAllowEditCurrency(boolean allowEditCurrency) {
		this.allowEditCurrency = allowEditCurrency;
	}

	/**
	 * A price already in the session currency, with its symbol and two decimals.
	 */
	public String formatPrice(double price) {
		return ArticleDetail.formatPrice(currencySymbol, price);
	}

	/**
	 * A price in the site's base currency, converted to the session currency and formatted.
	 */
	public String convertAndFormatPrice(double price) {
		return formatPrice(price * exchangeRate);
	}

	public String convertAndFormatPrice(Connection conn, double price) {
		return convertAndFormatPrice(price);
	}

	/**
	 * The " (+price)" suffix of an optional extra such as gift wrap; empty when it is free.
	 */
	public String getDomainPriceNarrative(float price) {
		if (price <= 0.001f) return "";
		return " (+" + formatPrice(price) + ")";
	}

	// ==============================================================================
	// Login

	public boolean isLoggedIn() {
		return loggedInCustomerId > 0;
	}

	/**
	 * Logs the customer in: reads the customer row, has the basket recalculate its carriage
	 * region and customer discount, and carries out an add to basket that waited for the login.
	 */
	public void login(Connection conn, int customerId) throws SQLException {
		Customer customer = webSite.getPersistenceManager().getCustomer();
		Hashtable row = customer.getRow(conn, customerId);
		if (row == null || row.isEmpty()) return;
		if (customerId != loggedInCustomerId) {
			deliveryAddressId = 0;
		}
		loggedInCustomerId = customerId;
		loggedInCustomerRow = row;
		if (shoppingBasket != null) {
			shoppingBasket.setRecalcCarraiageRegionOnLogin(true);
			shoppingBasket.recalcDiscountPercentage();
		}
		if (sessionPersistenceId > 0 && shoppingBasket != null) {
			saveSessionInfo(shoppingBasket.getTransactionId());
		}
		if (pendingLoginRequest != null && getWebsiteAccessDomainId() >= Customer.WEB_ACCESS_TYPE_FULL) {
			int[] pending = pendingLoginRequest;
			pendingLoginRequest = null;
			try {
				int clsfnId = VendorArticleClsfn.getVendorArticleClsfnId(conn, pending[0], pending[1], webSite.getRootId());
				StockDetailPageController.addToShoppingBasket(this, pending[0], pending[1], clsfnId, pending[2], 0, 0, "", 0, false, 0f);
			} catch (Exception e) {
				webSite.writeToLog(e);
			}
		}
	}

	/**
	 * Reads the logged in customer's row again, e.g. after the web access type was changed.
	 */
	public void refreshCurrentLogin() {
		if (!isLoggedIn()) return;
		Connection conn = null;
		try {
			conn = webSite.getConnection();
			Hashtable row = webSite.getPersistenceManager().getCustomer().getRow(conn, loggedInCustomerId);
			if (row != null && !row.isEmpty()) loggedInCustomerRow = row;
		} catch (SQLException e) {
			webSite.writeToLog(e);
		} finally {
			if (conn != null) webSite.releaseConnection(conn);
		}
	}

	/**
	 * Keeps the product and quantity of an add to basket that needs a login first.
	 */
	public void storeStockDetailPageRequestPendingLogin(HttpServletRequest request, int parentVendorArticleId, int vendorArticleId) {
		int quantity = 1;
		if (request.getParameter("qty") != null && StringHelper.isNumber(request.getParameter("qty"))) {
			quantity = Integer.parseInt(request.getParameter("qty"));
		}
		pendingLoginRequest = new int[] {parentVendorArticleId, vendorArticleId, quantity};
	}

	private Object getLoggedInCustomerColumn(String column) {
		if (loggedInCustomerRow == null) return null;
		return loggedInCustomerRow.get(webSite.getPersistenceManager().getCustomer().getAlias() + "." + column);
	}

	public int getLoggedInCustomerId() {
		return loggedInCustomerId;
	}

	public Hashtable getLoggedInCustomerRow() {
		return loggedInCustomerRow;
	}

	public String getLoggedInCustomerName() {
		Object name = getLoggedInCustomerColumn(Customer.NAME);
		return name == null ? null : name.toString();
	}

	public String getLoggedInCustomerEmailAddress() {
		Object email = getLoggedInCustomerColumn(Customer.EMAIL_ADDRESS);
		return email == null ? null : email.toString();
	}

	public float getLoggedinCustomerCreditLimit() {
		Object limit = getLoggedInCustomerColumn(Customer.CREDIT_LIMIT);
		return limit instanceof Number ? ((Number) limit).floatValue() : 0f;
	}

	/**
	 * The web access type of the logged in customer (the site's after-login type when the customer
	 * has none), else the site's default for visitors.
	 */
	public int getWebsiteAccessDomainId() {
		if (!isLoggedIn()) return webSite.getDefaultWebsiteAccessDomainId();
		Object access = getLoggedInCustomerColumn(Customer.WEB_ACCESS_TYPE_DOMAIN_ID);
		if (access instanceof Number && ((Number) access).intValue() > 0) return ((Number) access).intValue();
		return webSite.getDefaultWebsiteAccessDomainIdAfterLogin();
	}

	// ==============================================================================
	// Addresses and purchases of the logged in customer

	/**
	 * The customer's billing address row (keys aliased), or null when there is none.
	 */
	public Hashtable getBillingAddress(Connection conn) throws SQLException {
		Vector rows = webSite.getPersistenceManager().getAddress().getAddresses(conn, loggedInCustomerId, AddressClsfn.ADDRESS_TYPE_BILLING, AddressClsfn.ADDRESS_CLSFN_CUSTOMER_ADDRESS);
		if (rows == null || rows.size() == 0) return null;
		return (Hashtable) rows.get(0);
	}

	public int getBillingAddressId() {
		return shoppingBasket.getBillingAddressId();
	}

	/**
	 * The customer's delivery addresses; empty when not logged in.
	 */
	public Vector<Hashtable> getDeliveryAddresses(Connection conn) throws SQLException {
		Vector rows = webSite.getPersistenceManager().getAddress().getAddresses(conn, loggedInCustomerId, AddressClsfn.ADDRESS_TYPE_DELIVERY, AddressClsfn.ADDRESS_CLSFN_CUSTOMER_ADDRESS);
		return rows == null ? new Vector<Hashtable>() : rows;
	}

	/**
	 * The row of the chosen delivery address, or null when none is chosen.
	 */
	public Hashtable getDeliveryAddress(Connection conn) throws SQLException {
		if (deliveryAddressId <= 0) return null;
		Hashtable row = webSite.getPersistenceManager().getAddress().getRow(conn, deliveryAddressId);
		return (row == null || row.isEmpty()) ? null : row;
	}

	public int getDeliveryAddressId() {
		return deliveryAddressId;
	}

	/**
	 * Chooses the delivery address; the basket works out its carriage region from it again.
	 */
	public void setDeliveryAddressId(int deliveryAddressId) {
		this.deliveryAddressId = deliveryAddressId;
		if (shoppingBasket != null) shoppingBasket.setRecalcCarraiageRegionOnLogin(true);
	}

	/**
	 * The customer's web orders, newest first, as transaction_hdr rows with aliased keys.
	 */
	public Vector getPurchases(Connection conn, int customerId) throws SQLException {
		Vector<Hashtable<String, Object>> purchases = new Vector<Hashtable<String, Object>>();
		String alias = webSite.getPersistenceManager().getTransaction().getAlias() + ".";
		String[] columns = {"transaction_id", "transaction_date", "num_items", "transaction_total", "currency_id", "total", "transaction_sub_type_domain_id"};
		PreparedStatement stmt = conn.prepareStatement("select transaction_id, transaction_date, num_items, transaction_total, currency_id, total, transaction_sub_type_domain_id"
				+ " from transaction_hdr where object_id = ? and transaction_type_domain_id = ? and num_items > 0 order by transaction_date desc");
		try {
			stmt.setInt(1, customerId);
			stmt.setInt(2, co.obvanex.persistence.Transaction.TYPE_STANDARD_WEB);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				Hashtable<String, Object> row = new Hashtable<String, Object>();
				for (int i = 0; i < columns.length; i++) {
					Object value = (i == 1) ? rs.getTimestamp(2) : rs.getObject(i + 1);
					if (value != null) row.put(alias + columns[i], value);
				}
				purchases.add(row);
			}
		} finally {
			stmt.close();
		}
		return purchases;
	}

	/**
	 * The carriage regions the shopper may choose, each a Vector of domain id and description.
	 */
	public Vector getCarriageRegions() throws SQLException {
		Vector<Vector<Object>> regions = new Vector<Vector<Object>>();
		Vector rows = articleDetail.getDomainBasedComboList(Domain.CARRIAGE_REGIONS, webSite.getCarriageRegionExclusionList());
		for (int i = 0; i < rows.size(); i++) {
			Hashtable row = (Hashtable) rows.get(i);
			Vector<Object> region = new Vector<Object>();
			region.add(row.get("domain_id"));
			region.add(row.get("domain_description"));
			regions.add(region);
		}
		return regions;
	}

	/**
	 * The carriage regions as select options; with markCurrent the basket's region is selected.
	 */
	public String getCarriageRegionsHTML(boolean markCurrent) {
		StringBuilder html = new StringBuilder();
		try {
			int current = markCurrent ? shoppingBasket.getCarriageRegionId() : 0;
			Vector regions = getCarriageRegions();
			for (int i = 0; i < regions.size(); i++) {
				Vector region = (Vector) regions.get(i);
				String id = "" + region.get(0);
				html.append("<option value=\"" + id + "\"" + (id.equals("" + current) ? " selected=\"selected\"" : "") + ">"
						+ HTMLHelper.prepareAddressLineIn("" + region.get(1)) + "</option>");
			}
		} catch (SQLException e) {
			webSite.writeToLog(e);
		}
		return html.toString();
	}

	public String getLastPostCodeLookup() {
		return lastPostCodeLookup;
	}

	public void setLastPostCodeLookup(String lastPostCodeLookup) {
		this.lastPostCodeLookup = lastPostCodeLookup;
	}

	// ==============================================================================
	// Session persistence of the basket (table session_persistence)

	/**
	 * Records this session's basket and customer, so a lost conversation can be found again.
	 */
	public void saveSessionInfo(int transactionId) {
		Connection conn = null;
		try {
			conn = webSite.getConnection();
			PreparedStatement stmt;
			if (sessionPersistenceId > 0) {
				stmt = conn.prepareStatement("update session_persistence set transaction_id = ?, customer_id = ?, updated_on = ? where session_persistence_id = ?");
				stmt.setInt(4, sessionPersistenceId);
			} else {
				stmt = conn.prepareStatement("insert into session_persistence (transaction_id, customer_id, updated_on) values (?,?,?)", Statement.RETURN_GENERATED_KEYS);
			}
			try {
				stmt.setInt(1, transactionId);
				stmt.setInt(2, loggedInCustomerId);
				stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
				stmt.executeUpdate();
				if (sessionPersistenceId == 0) {
					ResultSet keys = stmt.getGeneratedKeys();
					if (keys.next()) sessionPersistenceId = keys.getInt(1);
				}
			} finally {
				stmt.close();
			}
		} catch (SQLException e) {
			webSite.writeToLog(e);
		} finally {
			if (conn != null) webSite.releaseConnection(conn);
		}
	}

	public void clearSessionInfo() {
		if (sessionPersistenceId <= 0) return;
		Connection conn = null;
		try {
			conn = webSite.getConnection();
			PreparedStatement stmt = conn.prepareStatement("delete from session_persistence where session_persistence_id = ?");
			try {
				stmt.setInt(1, sessionPersistenceId);
				stmt.executeUpdate();
			} finally {
				stmt.close();
			}
			sessionPersistenceId = 0;
		} catch (SQLException e) {
			webSite.writeToLog(e);
		} finally {
			if (conn != null) webSite.releaseConnection(conn);
		}
	}

	// ==============================================================================
	// Payment completion

	public void actionNotification(String paymentProviderKey, BigDecimal amount, Integer cartId, boolean authorised, boolean accepted, String txnId,
			String emailAddress, PrintWriter out, HttpServletRequest request, String description, String resultText, boolean voucherOnlyPayment) throws Exception {
		actionNotification(paymentProviderKey, amount, cartId, authorised, accepted, txnId, emailAddress, out, request, description, resultText, voucherOnlyPayment, null, false);
	}

	public void actionNotification(String paymentProviderKey, BigDecimal amount, Integer cartId, boolean authorised, boolean accepted, String txnId,
			String emailAddress, PrintWriter out, HttpServletRequest request, String description, String resultText, boolean voucherOnlyPayment,
			String cardTypeDescription, boolean noBasketClear) throws Exception {
		Connection conn = webSite.getConnection();
		try {
			actionNotification(conn, paymentProviderKey, amount, cartId, authorised, accepted, txnId, emailAddress, out, request, description, resultText,
					voucherOnlyPayment, null, null, cardTypeDescription, noBasketClear);
		} finally {
			webSite.releaseConnection(conn);
		}
	}

	public void actionNotification(Connection conn, String paymentProviderKey, BigDecimal amount, Integer cartId, boolean authorised, boolean accepted,
			String txnId, String emailAddress, PrintWriter out, HttpServletRequest request, String description, String resultText, boolean voucherOnlyPayment,
			String websiteURL, String orderTrackingLink, String cardTypeDescription, boolean noBasketClear) throws Exception {
		actionNotification(conn, paymentProviderKey, amount, cartId, authorised, accepted, txnId, emailAddress, out, request, description, resultText,
				voucherOnlyPayment, websiteURL, orderTrackingLink, cardTypeDescription, noBasketClear, 3);
	}

	/**
	 * Completes a payment reported by a provider for basket cartId: books the payment, order
	 * tracking and lines (ShoppingBasket.performPostPaymentProcessing), fills the thank you page
	 * attributes, mails the order confirmation to the shopper (the site's BCC address gets a
	 * copy) and clears this session's basket unless noBasketClear. A refused payment only adds a
	 * note to the order. A result line goes to out when one is given.
	 */
	public void actionNotification(Connection conn, String paymentProviderKey, BigDecimal amount, Integer cartId, boolean authorised, boolean accepted,
			String txnId, String emailAddress, PrintWriter out, HttpServletRequest request, String description, String resultText, boolean voucherOnlyPayment,
			String websiteURL, String orderTrackingLink, String cardTypeDescription, boolean noBasketClear, int paymentTypeDomainId) throws Exception {
		int transactionId = (cartId == null ? 0 : cartId.intValue());
		if (transactionId <= 0) {
			webSite.writeToLog("actionNotification: no cart id from " + paymentProviderKey);
			return;
		}
		if (!authorised || !accepted) {
			ShoppingBasket.addTransactionNote(this, "[INFO] " + paymentProviderKey + " payment not accepted: " + resultText, transactionId, false);
			if (out != null) {
				out.println("Payment for order " + transactionId + " was not accepted: " + resultText);
				out.flush();
			}
			return;
		}

		boolean sessionBasket = shoppingBasket != null && shoppingBasket.getTransactionId() == transactionId;
		ShoppingBasket basket = sessionBasket ? shoppingBasket : new ShoppingBasket(this);
		if (amount == null) amount = new BigDecimal(0);
		float authAmount = amount.floatValue();
		int ppTransId = ShoppingBasket.performPostPaymentProcessing(basket, webSite.getPersistenceManager(), conn, transactionId, authAmount, txnId, this,
				voucherOnlyPayment, cardTypeDescription, paymentTypeDomainId);
		conn.commit();

		if (ppTransId > 0) {
			thankYouPageAttribs.setPpTransId(ppTransId);
			thankYouPageAttribs.setAuthorisedAmount(amount.setScale(2, BigDecimal.ROUND_HALF_EVEN));
			sendOrderConfirmation(basket, transactionId, amount, emailAddress, websiteURL, orderTrackingLink);
		}
		if (out != null) {
			out.println(ppTransId > 0 ? "Payment received for order " + transactionId + ", reference P" + ppTransId : "Payment for order " + transactionId + " was already received");
			out.flush();
		}
		if (sessionBasket && !noBasketClear) {
			clearShoppingBasket();
		}
	}

	private void sendOrderConfirmation(ShoppingBasket basket, int transactionId, BigDecimal amount, String emailAddress, String websiteURL, String orderTrackingLink) {
		try {
			if (emailAddress == null || emailAddress.trim().equals("")) emailAddress = getLoggedInCustomerEmailAddress();
			String baseURL = websiteURL != null ? websiteURL : webSite.getWebSiteBaseURL();
			if (baseURL.indexOf(".jsp") > -1) baseURL = baseURL.substring(0, baseURL.lastIndexOf("/"));
			String trackingLink = (orderTrackingLink != null ? orderTrackingLink : baseURL + "/tracking.jsp");
			trackingLink += (trackingLink.indexOf("?") > -1 ? "&" : "?") + "oamnt=" + amount.setScale(2, BigDecimal.ROUND_HALF_EVEN) + "&id=" + transactionId;

			String receiptText = TransactionManager.print(basket, currencyId, false, null, true, false, currencySymbol, 0, 0);
			String receiptHTML = basket.buildHTMLReceipt(transactionId);
			String vatText = webSite.getWebsiteMode() == WebSite.MODE_TRADE ? "All prices are exclusive of VAT." : "";

			String text = "\nOrder Confirmation\n\n" + receiptText + "\n" + vatText + "\n\nTo track your order go to " + trackingLink
					+ "\n\nThank you for your order.\n\n" + webSite.getWebsiteName() + "\n" + baseURL;
			String html = "<font face='sans-serif' style='font.size:14px'><br><b>Order Confirmation</b><br>" + receiptHTML + "<br>" + vatText
					+ "<br><br>To track the progress of your order <a href='" + trackingLink + "'>click here</a>"
					+ "<br><br><b><i>Thank you for your order.</i></b><br><br><a href='" + baseURL + "'>" + webSite.getWebsiteName() + "</a></font>";
			webSite.sendEmail(emailAddress, "Order Confirmation - " + webSite.getWebsiteName(), text, html);
		} catch (Exception e) {
			webSite.writeToLog(e);
		}
	}

	/**
	 * Fills the $ir tokens of a template (payment form, basket xml) from the current basket's
	 * order, as the order e-mails do. The template comes back unchanged when there is no order.
	 */
	public String passTemplate(String template) {
		if (template == null || template.equals("")) return template;
		Triplet text = Email.getEmailText(webSite, this, loggedInCustomerId, shoppingBasket.getTransactionId(), "", template, template, template, "wicutr");
		return text == null ? template : "" + text.get(1);
	}

	// ==============================================================================
	// Gift list being browsed

	public String getGiftListCode() {
		return giftListCode;
	}

	public int getListClassId() {
		return listClassId;
	}

	public ArrayList<Integer> getGiftListArticles() {
		return giftListArticles;
	}

	public boolean hasActiveGiftList() {
		return listClassId > 0;
	}

	public boolean isGiftListOwner() {
		return hasActiveGiftList() && isLoggedIn() && giftListOwnerCustomerId == loggedInCustomerId;
	}

	public boolean isGiftListOwner(String listCode) {
		return listCode != null && listCode.equals(giftListCode) && isGiftListOwner();
	}

	/**
	 * The quantity of the article still wanted on the list: listed less already bought.
	 */
	public int getQuantityRemaining(int vendorArticleId, int listClassId) {
		int remaining = 0;
		Connection conn = null;
		try {
			conn = webSite.getConnection();
			PreparedStatement stmt = conn.prepareStatement("select l.quantity - coalesce((select sum(adj.quantity) from vendor_article_stock_list_adj adj"
					+ " where adj.vendor_article_id = l.object_id and adj.list_class_id = l.list_class_id), 0)"
					+ " from list_class_clsfn l where l.object_id = ? and l.list_class_id = ?");
			try {
				stmt.setInt(1, vendorArticleId);
				stmt.setInt(2, listClassId);
				ResultSet rs = stmt.executeQuery();
				if (rs.next()) remaining = rs.getInt(1);
			} finally {
				stmt.close();
			}
		} catch (SQLException e) {
			webSite.writeToLog(e);
		} finally {
			if (conn != null) webSite.releaseConnection(conn);
		}
		return remaining < 0 ? 0 : remaining;
	}

	// ==============================================================================
	// Navigation state

	public int getCurrentSortOrder() {
		return currentSortOrder;
	}

	public void setCurrentSortOrder(int currentSortOrder) {
		this.currentSortOrder = currentSortOrder;
	}

	public int getCurrentDepartmentId() {
		return currentDepartmentId;
	}

	public void setCurrentDepartmentId(int currentDepartmentId) {
		this.currentDepartmentId = currentDepartmentId;
	}

	public int getIndexLayoutMode() {
		return indexLayoutMode;
	}

	public boolean getMobileWebsiteMode() {
		return mobileWebsiteMode;
	}

	public void setMobileWebsiteMode(boolean mobileWebsiteMode) {
		this.mobileWebsiteMode = mobileWebsiteMode;
	}

	public boolean isRobotTestMode() {
		return robotTestMode;
	}

	public boolean hasSetUsingIE() {
		return usingIESet;
	}

	public boolean isUsingIE() {
		return usingIE;
	}

	public void setUsingIE(boolean usingIE) {
		this.usingIE = usingIE;
		this.usingIESet = true;
	}

	public boolean hasSetJavascriptEnabled() {
		return javascriptEnabledSet;
	}

	public boolean isCurrentlyAddingToBasket() {
		return currentlyAddingToBasket;
	}

	public void setCurrentlyAddingToBasket(boolean currentlyAddingToBasket) {
		this.currentlyAddingToBasket = currentlyAddingToBasket;
	}

	public boolean isAwaitingSagePayResponse() {
		return awaitingSagePayResponse;
	}

	public void setAwaitingSagePayResponse(boolean awaitingSagePayResponse) {
		this.awaitingSagePayResponse = awaitingSagePayResponse;
	}

	/**
	 * Whether this shopper asked to see out of stock items as well. Nothing offers that choice
	 * yet, so the site's setting decides.
	 */
	public Boolean isShowOutOfStockItems() {
		return Boolean.valueOf(showOutOfStockItems);
	}

	public Boolean isShowOutOfStockItems(boolean includeOrderableOnly) {
		return isShowOutOfStockItems();
	}

	/**
	 * True while the page being built is the stock listing's home page.
	 */
	public boolean isHomePage() {
		PageController pageController = webController == null ? null : webController.getCurrentPageController();
		return pageController != null && pageController.getPageModel() instanceof StockListingPageModel
				&& ((StockListingPageModel) pageController.getPageModel()).isHomePage();
	}

	/**
	 * The name of the page being built, e.g. "index" or "detail", used in style names and caches.
	 */
	public String getPageName() {
		return webController == null ? "" : webController.getPageName();
	}

	public void addRecentlyViewed(int vendorArticleId) {
		recentlyViewed.remove(Integer.valueOf(vendorArticleId));
		recentlyViewed.add(0, vendorArticleId);
		while (recentlyViewed.size() > webSite.getNumRecentlyViewedItems()) {
			recentlyViewed.remove(recentlyViewed.size() - 1);
		}
	}

	public ArrayList<Integer> getRecentlyViewed() {
		return recentlyViewed;
	}

	public void setIndexSeqParams(String type, Hashtable<Integer, ArrayList<Object>> params) {
		indexSeqParams.put(type, params);
	}

	public String getReferer() {
		return referer;
	}

	public String getRefererCode() {
		return refererCode;
	}

	// ==============================================================================
	// Tag and option refinements

	public TagCollection getCurrentTagSettings() {
		return currentTagSettings;
	}

	public TagCollection getCurrentOptSettings() {
		return currentOptSettings;
	}

	public void clearCurrentTagSettings() {
		currentTagSettings = new TagCollection();
	}

	public void clearCurrentOptSettings() {
		currentOptSettings = new TagCollection();
	}

	public Hashtable getLastTagsCache() {
		return lastTagsCache;
	}

	public void setLastTagsCache(Hashtable lastTagsCache) {
		this.lastTagsCache = lastTagsCache;
	}

	public Hashtable getLastBrandOrOptionsOrPriceCache() {
		return lastBrandOrOptionsOrPriceCache;
	}

	/**
	 * Sets the tag refinements (tagHdrId<header>=<tag ids>) and option refinements
	 * (optHdrId<header>=<option ids>) from the request and returns them as a key; 0 means any.
	 */
	public String getCurrentTagFiltersFromQueryString(HttpServletRequest request) {
		TagCollection tags = new TagCollection();
		TagCollection opts = new TagCollection();
		StringBuilder key = new StringBuilder();
		for (Enumeration names = request.getParameterNames(); names.hasMoreElements();) {
			String name = (String) names.nextElement();
			TagCollection target = name.startsWith("tagHdrId") ? tags : (name.startsWith("optHdrId") ? opts : null);
			if (target == null || !StringHelper.isNumber(name.substring(8))) continue;
			int hdrId = Integer.parseInt(name.substring(8));
			for (String id : ("" + request.getParameter(name)).split(",")) {
				id = id.trim();
				if (StringHelper.isNumber(id) && Integer.parseInt(id) > 0) {
					target.add(hdrId, Integer.parseInt(id));
					key.append(key.length() == 0 ? "" : "&").append(name).append("=").append(id);
				}
			}
		}
		currentTagSettings = tags;
		currentOptSettings = opts;
		return key.toString();
	}

	// ==============================================================================
	// Trail

	public void resetTrail() {
		trail.clear();
	}

	/**
	 * Adds a page to the trail; going back to a page already on it drops what followed.
	 */
	public void addTrail(String title, String url) {
		for (int i = 0; i < trail.size(); i++) {
			if (("" + trail.get(i).get(1)).equals(url)) {
				while (trail.size() > i) trail.remove(trail.size() - 1);
				break;
			}
		}
		trail.add(new Pair(title, url));
	}

	public static String getFullURL(HttpServletRequest request) {
		String url = "" + request.getRequestURL();
		return request.getQueryString() == null ? url : url + "?" + request.getQueryString();
	}

	/**
	 * The trail of pages added in this session, ending with this page's title.
	 */
	public String getTrailHTML(String title, String url, boolean v2html) {
		ArrayList<Pair> crumbs = new ArrayList<Pair>(trail);
		if (title != null && (crumbs.size() == 0 || !("" + crumbs.get(crumbs.size() - 1).get(1)).equals(url))) {
			crumbs.add(new Pair(title, null));
		}
		return buildTrailHTML(crumbs, v2html, false);
	}

	/**
	 * The trail from the home page down the category menu to the article or category shown, then
	 * any search or price refinement.
	 */
	public String getTrailHTML(HttpServletRequest request, String searchString, float priceTo, String priceDesc, int parentVendorArticleId, int vendorArticleId,
			boolean v2html, boolean mobile) {
		ArticleMenu menu = webSite.getArticleMenu();
		int id = menu.getChildDescription().containsKey(vendorArticleId) || menu.getPageForVendorArticle(vendorArticleId) != null ? vendorArticleId : parentVendorArticleId;
		ArrayList<Pair> crumbs = new ArrayList<Pair>();
		int loop = 0;
		while (id > 0 && id != webSite.getRootId() && loop++ < 20) {
			String desc = menu.getChildDescription().get(id);
			if (desc == null) desc = articleDescription(id);
			crumbs.add(0, new Pair(ArticleDetail.processProductShortDescription(webSite, desc), menu.getPageForVendorArticle(id)));
			id = menu.getParentId(id);
		}
		if (searchString != null && !searchString.trim().equals("")) crumbs.add(new Pair("Search: " + searchString, null));
		if (priceTo > 0 && priceDesc != null) crumbs.add(new Pair(priceDesc, null));
		if (crumbs.size() > 0) crumbs.get(crumbs.size() - 1).set(crumbs.get(crumbs.size() - 1).get(0), null);
		if (mobile && crumbs.size() > 1) {
			// on a phone only the way back up is shown
			Pair up = crumbs.get(crumbs.size() - 2);
			crumbs = new ArrayList<Pair>();
			crumbs.add(up);
		}
		return buildTrailHTML(crumbs, v2html, mobile);
	}

	private String articleDescription(int vendorArticleId) {
		try {
			return articleDetail.getShortDescription(vendorArticleId, webSite.getArticleMenu().getParentId(vendorArticleId));
		} catch (Exception e) {
			return "";
		}
	}

	private String buildTrailHTML(ArrayList<Pair> crumbs, boolean v2html, boolean mobile) {
		StringBuilder html = new StringBuilder(v2html ? "<ul class=\"trail\">" : "<div class=\"trail\">");
		ArrayList<String> items = new ArrayList<String>();
		if (!mobile) items.add("<a href=\"index.jsp\">" + webSite.getText("trail.home", "Home") + "</a>");
		for (Pair crumb : crumbs) {
			String text = HTMLHelper.prepareAddressLineIn("" + crumb.get(0));
			items.add(crumb.get(1) == null ? "<span>" + text + "</span>" : "<a href=\"" + crumb.get(1) + "\">" + text + "</a>");
		}
		for (int i = 0; i < items.size(); i++) {
			html.append(v2html ? "<li>" + items.get(i) + "</li>" : (i > 0 ? " &gt; " : "") + items.get(i));
		}
		html.append(v2html ? "</ul>" : "</div>");
		return html.toString();
	}

	// ==============================================================================
	// Speed logging

	public boolean isLogSpeedMode() {
		return logSpeedMode;
	}

	public void setLogSpeedMode(boolean logSpeedMode) {
		this.logSpeedMode = logSpeedMode;
	}

	/**
	 * In log speed mode notes the time since startTime under label. Returns the time now, so calls
	 * can be chained.
	 */
	public long logSpeed(String label, long startTime) {
		long now = System.currentTimeMillis();
		if (logSpeedMode) {
			synchronized (logSpeedText) {
				logSpeedText.append(label).append(": ").append(now - startTime).append("ms\n");
			}
		}
		return now;
	}

	public void outputLogSpeedAndClear() {
		synchronized (logSpeedText) {
			if (logSpeedMode && logSpeedText.length() > 0) webSite.writeToLog("Speed log:\n" + logSpeedText);
			logSpeedText.setLength(0);
		}
	}
}
