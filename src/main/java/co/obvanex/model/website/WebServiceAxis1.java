package co.obvanex.model.website;

import co.obvanex.model.TransactionManager;
import co.obvanex.model.utils.DefaultSortTableModel;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.helpers.ArrayHelper;
import co.obvanex.model.webservice.Address;
import co.obvanex.model.webservice.CarriageRegion;
import co.obvanex.model.webservice.Customer;
import co.obvanex.model.webservice.MessageType;
import co.obvanex.model.webservice.Order;
import co.obvanex.model.webservice.Product;
import co.obvanex.model.webservice.StatusCode;
import co.obvanex.model.webservice.WrappingType;
import co.obvanex.model.website.listeners.WebServiceInitialiser;
import co.obvanex.model.website.utils.Logger;
import co.obvanex.persistence.Domain;
import co.obvanex.persistence.Locks;
import co.obvanex.persistence.utils.ComboListCache;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class WebServiceAxis1 {

	public static final String PROPERTY_REPLACE_ZERO_PRICE_WITH_UNIT_PRICE_WHEN_SUBMITTING_AN_ORDER = "replaceZeroPriceWithUnitPrice";

	private WebSite website = WebServiceInitialiser.website;

	public static final int WRAPPING_TYPE = 100500;

	public static final int MESSAGE_TYPE = 100600;

	private static String LogFile = "wslog.txt";

	private String websiteURL = WebServiceInitialiser.websiteURL;

	private String orderTrackingLink = WebServiceInitialiser.orderTrackingLink;

	private String cardTypeDescription = WebServiceInitialiser.cardTypeDescription;

	private static final Integer[] billingTypes = { 1051 };

	private Hashtable<String, String> properties = new Hashtable<String, String>();

	private boolean allowRetrievalOfImages = false;

	private boolean allowRetrievalOfFullText = true;

	private boolean useUnitPriceWhenZeroPrice = true;

	static long lastTimestamp = -1L;

	Locks lock = null;

	private static final Integer[] deliveryTypes = { 1053, 1052 };

	public WebServiceAxis1(WebSite site) throws WebServiceException {
		// The site is stored before the null check, so initialise works on it. Any failure,
		// including a null site, is logged to wslog.txt and rethrown wrapped in a
		// WebServiceException.
		setWebsite(site);
		try {

			if (site == null) {
				throw new WebServiceException("unable to initialise website");
			}
			initialise();
		} catch (Exception e) {
			Logger.writeToLog(LogFile, e);
			throw new WebServiceException(e);
		}
	}

	/**
	 * Uses the website held by WebServiceInitialiser; fails the same way as the other constructor
	 * when it is null.
	 */
	public WebServiceAxis1() throws WebServiceException {
		try {

			if (website == null) {
				throw new WebServiceException("unable to initialise website");
			}
			initialise();
		} catch (Exception e) {
			Logger.writeToLog(LogFile, e);
			throw new WebServiceException(e);
		}
	}

	/**
	 * Needs website set first, because Locks is built from its persistence manager.
	 */
	public void initialise() throws Exception {
		lock = new Locks(website.getPersistenceManager());
	}

	public String[] getCarriageRegionsMap(String mapDelimeter)
			throws SQLException, WebServiceException {
		// Domain type 19 is also the type getCarriageRegions reads through the combo cache.
		return getDomainDataMap(19, mapDelimeter);
	}

	public String[] getCarriageBandsMap(String mapDelimeter)
			throws SQLException, WebServiceException {
		return getDomainDataMap(18, mapDelimeter);
	}

	public String[] getRegionBandPriceMap(int carriageRegionId,
			int carriageBandId, String mapDelimeter) throws SQLException,
			WebServiceException {
		// A band id of 0 or below adds no band filter and returns every row for the region.
		return getDomainDataMap_(carriageRegionId, carriageBandId, mapDelimeter);
	}

	public String[] getRegionWeightPriceMap(int carriageRegionId,
			String mapDelimeter) throws SQLException, WebServiceException {
		// The -999998 sentinel limits the result to rows with no second domain id.
		return getDomainDataMap_(carriageRegionId, -999998, mapDelimeter);
	}

	public String[] getDomainDataMap(int domainTypeId, String mapDelimeter)
			throws SQLException, WebServiceException {
		// A second id of 0 means only the domain type filters the rows.
		return getDomainDataMap_(domainTypeId, 0, mapDelimeter);
	}

	private String[] getDomainDataMap_(int domainTypeId, int domainTypeId1,
			String mapDelimeter) throws SQLException, WebServiceException {
		Vector<String> carriageRegions = new Vector<String>();

		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;

		try {
			String carriageRegion;
			conn = website.getConnection();
			stmt = conn.createStatement();
			String sql = "select domain_id, domain_description, domain_value, domain_value1 "+
				"from domain_data "+
				"where domain_type_domain_id = " + domainTypeId;

			// The second id has three modes: a positive value adds an equality filter, -999998
			// selects rows with no second id, and 0 or any other negative value adds no filter.
			if(domainTypeId1 > 0){
				sql += " and domain_type_domain_id1=" + domainTypeId1;
			}else if(domainTypeId1 == -999998){
				sql += " and domain_type_domain_id1 is null";
			}

			rs = stmt.executeQuery(sql);

			while (rs.next()) {
				// Each row becomes id, description, value and value1 joined by the delimiter, e.g.
				// "5;North;2.5;0.0" for ";". getFloat returns 0.0 for a SQL NULL.
				carriageRegion = rs.getInt(1) + mapDelimeter + rs.getString(2)
						+ mapDelimeter + rs.getFloat(3)+ mapDelimeter + rs.getFloat(4);
				carriageRegions.add(carriageRegion);
			}
			// The read is committed so its transaction ends before the connection is released.
			conn.commit();
		} catch (SQLException e) {
			try {
				conn.rollback();
			} catch (Exception e1) {
			}
			throw new WebServiceException(
					"unable to retrieve regions using getCarriageRegions", e);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException se) {
					// ignore
				}
			}
			if (conn != null) {
				website.releaseConnection(conn);
			}
		}
		return ArrayHelper.convertVectorToArrayString(carriageRegions);
	}

	public String getSiteQuantityMapUsingId(int vendorArticleId)
			throws WebServiceException {
		return getSiteQuantityMap(vendorArticleId, null);
	}

	public String getSiteQuantityMapUsingCode(String vendorArticleCode)
			throws WebServiceException {
		return getSiteQuantityMap(0, vendorArticleCode);
	}

	private String getSiteQuantityMap(int vendorArticleId,
			String vendorArticleCode) throws WebServiceException {

		String siteQuantityMap = "";
		String site;
		int siteQty;

		// An id of 0 means the product is looked up by its code instead.
		if (vendorArticleId == 0) {
			vendorArticleId = convertProductCodeToId(vendorArticleCode);
		}
		Connection conn = null;
		Statement stmt = null;
		try {

			String className = "org.firebirdsql.jdbc.FBDriver";
			Class.forName(className).newInstance();

			// This method opens its own connection through DriverManager instead of taking one
			// from the website, so it is not handed back with releaseConnection.
			conn = DriverManager
					.getConnection(
							"jdbc:firebirdsql:db.example/3050:/data/store.fdb",
							"SYSDBA", "<password>");
			conn.setAutoCommit(false);
			stmt = conn.createStatement();

			String sql = "select s.site_name,vas.quantity "
					+ "from vendor_article_site vas " + "inner join site s on "
					+ "s.site_id = vas.site_id "
					+ "where vas.vendor_article_id = " + vendorArticleId;

			ResultSet rs = stmt.executeQuery(sql);

			while (rs.next()) {
				site = rs.getString(1);
				siteQty = rs.getInt(2);

				// Builds "site:qty" pairs separated by commas, e.g. "Shop:3,Store:0". The result
				// is an empty string when the article has no site rows.
				if (!siteQuantityMap.equals("")) {
					siteQuantityMap += ",";
				}
				siteQuantityMap += site + ":" + siteQty;

			} // end while

			conn.commit();
		} catch (Exception ex) {
			website.writeToLog(ex);

			if (conn != null) {
				try {
					conn.rollback();
				} catch (Exception e) {
				}
			}
			throw new WebServiceException(
					"Could not get specific site stock quantities for productId: "
							+ vendorArticleId + ", see log for further details.");
		}
		finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
				}
			}
		}

		return siteQuantityMap;
	}

	public CarriageRegion[] getCarriageRegions() throws WebServiceException {

		Vector carriageRegionsVector = null;
		CarriageRegion[] carriageRegions = null;

		int domainType = 19;
		CarriageRegion carriageRegion;
		Vector region;
		int i;

		try {
			Domain domain = new Domain(website.getPersistenceManager());

			carriageRegionsVector = ComboListCache.getDomainBasedComboList(
					domain, domainType, null);

			carriageRegions = new CarriageRegion[carriageRegionsVector.size()];
			i = 0;
			for (Object obj : carriageRegionsVector) {

				carriageRegion = new CarriageRegion();
				region = (Vector) obj;

				// Each cached entry is a Vector holding the id at index 0 and the name at index 1.
				// A non-numeric id throws NumberFormatException, which the general catch wraps.
				carriageRegion.setId(Integer.parseInt(region.get(0) + ""));
				carriageRegion.setName(region.get(1) + "");
				carriageRegions[i] = carriageRegion;
				i++;

			}

			return carriageRegions;
		} catch (SQLException e) {
			throw new WebServiceException(
					"unable to retrieve the data from the database", e);
		} catch (Exception e) {
			throw new WebServiceException(e);
		}
	}

	public float getDeliveryCharge(Order order) throws WebServiceException {

		Product[] products;
		float charge = 0;

		Product product;
		int productId;
		boolean addPrice = false;
		Vector<Integer> row;
		int carriageRegionId = 0;

		Customer customer;
		Address deliveryAddress = null;

		try {

			products = order.getProducts();

			UserSession session = new UserSession();
			session.initialise(website);

			ShoppingBasket basket = new ShoppingBasket(session);
			basket.buildConsoleTableModel();

			float totalPrice = order.getTotalPrice();

			customer = order.getCustomer();
			if (customer != null) {

				// Delivery addresses are searched by both types in deliveryTypes.
				deliveryAddress = getLatestAddressByTypes(customer,
						deliveryTypes);

			}

			if (deliveryAddress != null) {
				carriageRegionId = deliveryAddress.getCarriageRegionId();
			}
			// With no customer, no delivery address or a region id of 0, region 1200 is used.
			// getCalculatedDeliveryCharge uses the same fallback.
			if (carriageRegionId == 0) {
				carriageRegionId = 1200;
			}

			// A total of exactly 0 makes the loop add each product's price into the total.
			if (totalPrice == 0) {
				addPrice = true;
			}

			for (Product orderedProduct : products) {

				product = orderedProduct;
				productId = getProductId(product.getProductCode(), product
						.getId());

				// Basket rows have seven Integer columns. Only index 2 (quantity) and index 6
				// (product id) carry data; the rest stay 0.
				row = new Vector<Integer>(7);
				row.add(new Integer(0));
				row.add(new Integer(0));
				row.add(new Integer(product.getQuantity()));
				row.add(new Integer(0));
				row.add(new Integer(0));
				row.add(new Integer(0));
				row.add(new Integer(productId));

				basket.getConsoleTableModel().addRow(row);

				// The products are priced only when the order arrives with a total of 0. Otherwise
				// the supplied total is used as is and the products just fill the basket.
				if (addPrice) {

					// A non-zero quantity price replaces price times quantity. E.g. price 2.50,
					// quantity 3, wrapping 1.00 and message 0.50 add 7.50 + 1.00 + 0.50 = 9.00.
					if (product.getQuantityPrice() == 0) {
						totalPrice = totalPrice
								+ (product.getPrice() * product.getQuantity())
								+ product.getWrappingPrice()
								+ product.getMessagePrice();
					} else {

						totalPrice = totalPrice + product.getQuantityPrice()
								+ product.getWrappingPrice()
								+ product.getMessagePrice();

					}
				}

			} // end for

			charge = basket.getDeliveryCharge(totalPrice, carriageRegionId);

		} catch (SQLException e) {
			throw new WebServiceException(
					"unable to retrieve the data from the database", e);
		}
		return charge;
	}

	public WrappingType[] getWrappingTypes() throws WebServiceException {

		WrappingType wrappingType, wrappingTypes[] = null;
		Connection connection = null;
		PreparedStatement pstmt = null;

		List<WrappingType> list = new ArrayList<WrappingType>();

		StringBuffer sql = new StringBuffer();
		sql.append("select domain_id, domain_description, domain_value ");
		sql.append("from domain_data ");
		sql.append("where domain_type_domain_id = "
				+ 100001
				+ " order by domain_id asc");

		try {
			connection = website.getConnection();
			pstmt = connection.prepareStatement(sql.toString());
			ResultSet rs = pstmt.executeQuery();
			while (rs.next()) {
				wrappingType = new WrappingType();
				wrappingType.setDescription(rs.getString("domain_description"));
				wrappingType.setPrice(rs.getFloat("domain_value"));
				wrappingType.setId(rs.getInt("domain_id"));
				list.add(wrappingType);
			}
			rs.close();
		} catch (SQLException e) {
			throw new WebServiceException(
					"unable to retrieve the data from the database", e);
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException e) {
					throw new WebServiceException(
							"unable to close the database connection", e);
				}
			}
			if (connection != null) {
				website.releaseConnection(connection);
			}
		}

		// With no rows this returns null, not an empty array. getMessageTypes and
		// getOrderStatusCodes behave the same way.
		if (list.size() > 0) {
			wrappingTypes = list.toArray(new WrappingType[list.size()]);
		}

		return wrappingTypes;
	}

	/**
	 * Retrieves delivery charges based on total product price and carriage region
	 * @param totalPrice
	 * @param productArray  Array of products, each entry's fields separated by productMapDelimeter
	 * @param carriageRegionId
	 * @param productMapDelimeter
	 * @return
	 * @throws WebServiceException
	 */
	public float getCalculatedDeliveryCharge(float totalPrice,
			String[] productArray, int carriageRegionId,
			String productMapDelimeter) throws WebServiceException {
		float deliveryCharge = 0;

		Connection conn = null;
		Statement stmt = null;

		if (carriageRegionId == 0) {
			carriageRegionId = 1200;
		}

		// A null or empty delimiter falls back to ";".
		if (productMapDelimeter == null || productMapDelimeter.equals("")) {
			productMapDelimeter = ";";
		}


		try {

			conn = website.getConnection();
			stmt = conn.createStatement();

			// Logs the inputs and the website carriage settings that feed the calculation below.
			website.writeToLog("getCalculatedDeliveryCharge: totalPrice: "+totalPrice+"  carriageRegionId: "+carriageRegionId+"  website.getCarriageMode(): "+website.getCarriageMode()+"   website.getCarriagePaidOrderAmount(): "+website.getCarriagePaidOrderAmount()+"  website.isIncrementalDelivery(): "+website.isIncrementalDelivery());

			Vector<String> dataHdrs= TransactionManager.createConsoleTableHeadings();
			Vector<Vector<Object>> dataRows = new Vector<Vector<Object>>();
			String productArrayDeserialised[][] = new String[productArray.length][];
			String productCode;
			Vector row;
			for (int i = 0; i < productArray.length; i++) {
				//convert string to array
				String[] productRow = (productArray[i] + productMapDelimeter+ productMapDelimeter+ productMapDelimeter+ productMapDelimeter+ productMapDelimeter+ productMapDelimeter).split(productMapDelimeter);
				if (productRow.length == 4 || productRow[4]==null || productRow[4].equals("") || productRow[4].equals("0")){
					//no id supplied: look it up from the product code in the first member and append it
					productCode = convertProductCodeToId(productRow[0]) + "";
					website.writeToLog("getCalculatedDeliveryCharge: id blank using code: "+productCode);
					// For a four-field row the looked-up id becomes the fifth field; e.g.
					// "ABC1;2;3.5;1" with id 57 becomes "ABC1;2;3.5;1;57".
					productRow = (productArray[i] + productMapDelimeter+ productCode).split(productMapDelimeter);
				}
				productArrayDeserialised[i] = productRow;
			}

			Product[] products =getProducts(productArrayDeserialised);


			for (Product product : products){

				row = TransactionManager.createConsoleTableSimpleDataRow(product);
				dataRows.add(row);
				website.writeToLog("getCalculatedDeliveryCharge: product row: "+row);
			}

			DefaultSortTableModel consoleTableModel = new DefaultSortTableModel(dataRows,dataHdrs);
			Pair pair = TransactionManager.getDeliveryCharge(conn,null,consoleTableModel,totalPrice,carriageRegionId,website.getCarriageMode(),website.getCarriagePaidOrderAmount(),website.isIncrementalDelivery(),website);

			// A null pair leaves the charge at 0. Otherwise element 0 must be a Float or the cast
			// fails.
			if (pair!=null){
				deliveryCharge = (Float)pair.get(0);
			}

			website.writeToLog("getCalculatedDeliveryCharge: pair: "+pair+ "  deliveryCharge: "+deliveryCharge);

			conn.commit();

		} catch (SQLException e) {
			try {
				conn.rollback();
			} catch (Exception e1) {
			}
			throw new WebServiceException("unable to retrieve the delivery charge using getCalculatedDeliveryCharge",e);

		}  finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException se) {
					// ignore
				}
			}
			if (conn != null) {
				website.releaseConnection(conn);
			}
		}

		return deliveryCharge;
	}


	public MessageType[] getMessageTypes() throws WebServiceException {

		List<MessageType> list = null;
		MessageType messageType, messageTypes[] = null;
		Connection connection = null;
		PreparedStatement pstmt = null;

		list = new ArrayList<MessageType>();

		StringBuffer sql = new StringBuffer();
		sql
				.append("select domain_id, domain_value, domain_description from domain_data ");
		sql.append("where domain_type_domain_id = "
				+ 100002 + " order by domain_id asc");

		try {
			connection = website.getConnection();
			pstmt = connection.prepareStatement(sql.toString());
			ResultSet rs = pstmt.executeQuery();
			while (rs.next()) {
				messageType = new MessageType();
				messageType.setDescription(rs.getString("domain_description"));
				messageType.setPrice(rs.getFloat("domain_value"));
				messageType.setId(rs.getInt("domain_id"));
				list.add(messageType);
			}
			rs.close();
		} catch (SQLException e) {
			throw new WebServiceException(
					"unable to retrieve the data from the database", e);
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException e) {
					throw new WebServiceException(
							"unable to close the database connection", e);
				}
			}
			if (connection != null) {
				website.releaseConnection(connection);
			}
		}

		if (list.size() > 0) {
			messageTypes = list.toArray(new MessageType[list.size()]);
		}

		return messageTypes;
	}

	/**
	 * Retrieve the list of all available status codes
	 *
	 * @return array of StatusCode objects, null if no codes available
	 * @throws WebServiceException
	 *             a Custom Exception class created to handle all Exceptions
	 *             relating to the Web Service
	 */
	public StatusCode[] getOrderStatusCodes() throws WebServiceException {
		StatusCode statusCode, statusCodes[] = null;
		Connection connection = null;
		PreparedStatement pstmt = null;

		List<StatusCode> list = new ArrayList<StatusCode>();

		StringBuffer sql = new StringBuffer();
		sql
				.append("select domain_id, domain_description from domain_data where domain_type_domain_id = "
						+ 100000
						+ " order by domain_id asc");

		try {
			connection = website.getConnection();
			pstmt = connection.prepareStatement(sql.toString());
			ResultSet rs = pstmt.executeQuery();
			while (rs.next()) {
				statusCode = new StatusCode();
				statusCode.setCode(rs.getInt("domain_id"));
				statusCode.setDescription(rs.getString("domain_description"));
				list.add(statusCode);
			}
			rs.close();
		} catch (SQLException e) {
			throw new WebServiceException(
					"unable to retrieve the data from the database", e);
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException e) {
					throw new WebServiceException(
							"unable to close the database connection", e);
				}
			}
			if (connection != null) {
				website.releaseConnection(connection);
			}
		}

		if (list.size() > 0) {
			statusCodes = list.toArray(new StatusCode[list.size()]);
		}

		return statusCodes;
	}

	public StatusCode[] getOrderHistory(int orderId)
	throws WebServiceException {
		StatusCode statusCode;
		List<StatusCode> statusCodes = null;
		StringBuilder sql = new StringBuilder();
		Connection connection = null;
		PreparedStatement pstmt = null;

		sql.append("select d.domain_id, d.domain_description,ot.updated_on ");
		sql.append("from order_tracking ot, domain_data d ");
		sql.append("where d.domain_id = ot.order_tracking_type_domain_id ");
		// The order id is bound as a parameter. The other queries here build their ids into the
		// SQL text.
		sql.append("and ot.transaction_id = ?");

		try {
			connection = website.getConnection();
			pstmt = connection.prepareStatement(sql.toString());

			pstmt.setInt(1, orderId);
			ResultSet rs = pstmt.executeQuery();
			statusCodes = new ArrayList<StatusCode>();
			while (rs.next()) {
				statusCode = new StatusCode();
				statusCode.setCode(rs.getInt("domain_id"));
				statusCode.setDescription(rs.getString("domain_description"));
				statusCode.setLastUpdated(rs.getTimestamp("updated_on").getTime());
				statusCodes.add(statusCode);
			}
		} catch (SQLException e) {
			throw new WebServiceException(e);
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException e) {
					throw new WebServiceException(
							"unable to close the database connection", e);
				}
			}
			if (connection != null) {
				website.releaseConnection(connection);
			}
		}

		// Unlike the type lookups, this returns an empty array when the order has no tracking
		// rows. The rows come back in no set order.
		return statusCodes.toArray(new StatusCode[statusCodes.size()]);
	}
}
