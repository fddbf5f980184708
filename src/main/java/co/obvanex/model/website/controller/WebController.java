package co.obvanex.model.website.controller;

import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.model.website.UserSession;
import co.obvanex.model.website.WebSite;
import co.obvanex.model.website.page.PageController;
import co.obvanex.persistence.AddressClsfn;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

/**
 * One per user session. Each page controller hands its request in here first (see
 * PageController.processPage): the article or category asked for (id, pid, or a page name pName /
 * cName resolved through the site's ArticleMenu) and the page controller in charge are kept for the
 * views. It also files the addresses of a checkout.
 */
public class WebController implements Serializable {

	private static final long serialVersionUID = 1L;

	UserSession userSession;
	int id = 0;
	int pid = 0;
	int paramPid = 0;
	String pageName = "";
	// an id set before the first request (as a test harness does) survives that request
	boolean idPreset = false;
	boolean requestSeen = false;
	transient PageController currentPageController = null;

	public WebController(UserSession userSession) {
		this.userSession = userSession;
	}

	public UserSession getUserSession() {
		return userSession;
	}

	public WebSite getWebsite() {
		return userSession.getWebSite();
	}

	/**
	 * Takes the page's parameters: pid, and id or else the article (pName) or category (cName)
	 * page name. The category listed is id, else pid.
	 */
	public void processRequest(HttpServletRequest request, PageController pageController) {
		this.currentPageController = pageController;
		int requestId = parseInt(request.getParameter("id"));
		if (requestId == 0 && request.getParameter("pName") != null) {
			requestId = getWebsite().getArticleMenu().getPageId("pName=" + request.getParameter("pName"));
		}
		if (requestId == 0 && request.getParameter("cName") != null) {
			requestId = getWebsite().getArticleMenu().getPageId("cName=" + request.getParameter("cName"));
		}
		int requestPid = parseInt(request.getParameter("pid"));
		if (requestId != 0 || requestPid != 0 || !idPreset) {
			id = requestId;
			pid = requestPid;
		}
		paramPid = (id > 0 ? id : pid);
		idPreset = false;
		requestSeen = true;

		String uri = request.getRequestURI();
		if (request.getAttribute("origPageName") != null) uri = "" + request.getAttribute("origPageName");
		if (uri == null || uri.endsWith("/") || uri.indexOf(".irc") > -1) {
			pageName = "index";
		} else if (uri.indexOf(".ir") > -1) {
			pageName = "detail";
		} else {
			pageName = uri.substring(uri.lastIndexOf("/") + 1);
			if (pageName.indexOf(".") > -1) pageName = pageName.substring(0, pageName.indexOf("."));
		}
	}

	private static int parseInt(String value) {
		if (value == null || !StringHelper.isNumber(value.trim())) return 0;
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException nfe) {
			return 0;
		}
	}

	public PageController getCurrentPageController() {
		return currentPageController;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
		if (!requestSeen) idPreset = true;
	}

	public int getPid() {
		return pid;
	}

	public int getParamPid() {
		return paramPid;
	}

	public String getPageName() {
		return pageName;
	}

	/**
	 * Files one of the customer's addresses against the order, replacing the one of that type.
	 * A delivery address also becomes the session's delivery address.
	 */
	public void addTransactionAddress(Connection conn, int customerId, int addressId, int transactionId, int addressTypeDomainId) throws SQLException {
		getWebsite().getPersistenceManager().getAddressClsfn().saveAddressClsfn(conn, transactionId, addressId,
				AddressClsfn.ADDRESS_CLSFN_TRANSACTION_ADDRESS, addressTypeDomainId, true);
		if (addressTypeDomainId == AddressClsfn.ADDRESS_TYPE_DELIVERY) {
			userSession.setDeliveryAddressId(addressId);
		}
	}

	/**
	 * Files the customer's billing address and a delivery address against the order. The
	 * delivery address is deliveryAddressId, else the session's, else the billing address.
	 */
	public void addTransactionAddresses(Connection conn, int customerId, int deliveryAddressId, int transactionId) throws SQLException {
		int billingAddressId = userSession.getShoppingBasket().getBillingAddressId(conn);
		if (billingAddressId > 0) {
			addTransactionAddress(conn, customerId, billingAddressId, transactionId, AddressClsfn.ADDRESS_TYPE_BILLING);
		}
		if (deliveryAddressId <= 0) deliveryAddressId = userSession.getDeliveryAddressId();
		if (deliveryAddressId <= 0) deliveryAddressId = billingAddressId;
		if (deliveryAddressId > 0) {
			addTransactionAddress(conn, customerId, deliveryAddressId, transactionId, AddressClsfn.ADDRESS_TYPE_DELIVERY);
		}
	}

	/**
	 * Looks the address up from post code and house (WebSite.getAddress) and stores it, with name
	 * as contact and the carriage region, as the logged in customer's billing address; it is also
	 * the delivery address until another is chosen. False when nothing was found or nobody is
	 * logged in.
	 */
	public boolean processAddressLookup(UserSession userSession, String postCode, String houseNo, String name, int carriageRegionDomainId) throws SQLException {
		Hashtable address = userSession.getWebSite().getAddress(postCode, houseNo);
		if (!userSession.isLoggedIn() || address.get("address_line1") == null) return false;

		Connection conn = userSession.getWebSite().getConnection();
		try {
			int addressId = userSession.getShoppingBasket().getBillingAddressId(conn);
			boolean newAddress = addressId == 0;
			String[] columns = {"address_line1", "address_line2", "address_line3", "county", "country", "post_code"};
			PreparedStatement stmt;
			if (addressId > 0) {
				stmt = conn.prepareStatement("update address set address_line1 = ?, address_line2 = ?, address_line3 = ?, county = ?, country = ?, post_code = ?,"
						+ " contact = ?, carriage_region_domain_id = ? where address_id = ?");
				stmt.setInt(9, addressId);
			} else {
				stmt = conn.prepareStatement("insert into address (address_line1, address_line2, address_line3, county, country, post_code, contact, carriage_region_domain_id)"
						+ " values (?,?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS);
			}
			try {
				for (int i = 0; i < columns.length; i++) {
					stmt.setString(i + 1, address.get(columns[i]) == null ? "" : "" + address.get(columns[i]));
				}
				stmt.setString(7, name == null ? "" : name);
				stmt.setInt(8, carriageRegionDomainId);
				stmt.executeUpdate();
				if (addressId == 0) {
					ResultSet keys = stmt.getGeneratedKeys();
					if (keys.next()) addressId = keys.getInt(1);
				}
			} finally {
				stmt.close();
			}
			if (newAddress && addressId > 0) {
				userSession.getWebSite().getPersistenceManager().getAddressClsfn().add(conn, userSession.getLoggedInCustomerId(), addressId,
						AddressClsfn.ADDRESS_TYPE_BILLING, AddressClsfn.ADDRESS_CLSFN_CUSTOMER_ADDRESS);
			}
			conn.commit();
			if (userSession.getDeliveryAddressId() == 0 && addressId > 0) {
				userSession.setDeliveryAddressId(addressId);
			}
			return addressId > 0;
		} catch (SQLException e) {
			conn.rollback();
			throw e;
		} finally {
			userSession.getWebSite().releaseConnection(conn);
		}
	}
}
