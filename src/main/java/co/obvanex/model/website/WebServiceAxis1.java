/*
 * Serves a connecting web site with catalogue, stock, delivery-charge, customer, address, order
 * and change-feed operations. Each operation runs SQL over a connection borrowed from the shared
 * WebSite object and hands it back in a finally block. Orders arrive as delimited strings, nested
 * string arrays or objects and pass through submitCompletedOrderWithPaymentTokens and
 * submitOrderWithPaymentTokens, which resolve or insert the customer and addresses before
 * addToBasket saves a ShoppingBasket as the transaction. Product reads combine an ArticleDetail
 * row with per-article lookups for parents, children, options and category paths. Instances share
 * the website reference, which getProducts may replace, a properties table read by
 * isUseUnitPriceWhenZeroPrice, the Locks helper that initialise builds for addBarcodeDownloadLock,
 * and a static timestamp used by writeDebugString for elapsed-time logging.
 */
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
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import co.obvanex.model.webservice.AccountHistory;
import co.obvanex.model.webservice.AddressType;
import co.obvanex.model.webservice.PaymentTokens;
import co.obvanex.persistence.TransactionRef;
import java.util.Date;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.model.webservice.ProductRequest;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Triplet;
import co.obvanex.persistence.VendorArticle;
import co.obvanex.persistence.VendorArticleClsfn;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Iterator;
import co.obvanex.model.webservice.SimpleProduct;
import co.obvanex.persistence.AddressClsfn;
import co.obvanex.persistence.Article;
import co.obvanex.persistence.OrderTracking;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import co.obvanex.model.utils.Security;
import co.obvanex.model.utils.helpers.HTMLHelper;
import co.obvanex.persistence.Site;
import java.io.File;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

/**
 * Product lookups for the web service, built from ArticleDetail rows plus extra per-article data
 * read over a website connection. Images are only fetched when allowRetrievalOfImages is true, and
 * nothing in this class sets it to true.
 *
 * Implements the web service so that the connecting web site may
 * add products to a basket, store payment tokens and retrieve the
 * products changed since a given time.
 */
public class WebServiceAxis1 {


	/**
	 * Key under which setProperty stores the switch read by isUseUnitPriceWhenZeroPrice; that
	 * method spells the same text literally, so changing this constant alone would not change
	 * which property it reads.
	 */
	public static final String PROPERTY_REPLACE_ZERO_PRICE_WITH_UNIT_PRICE_WHEN_SUBMITTING_AN_ORDER = "replaceZeroPriceWithUnitPrice";

	/**
	 * Copied from the initialiser's static when the instance is built; the WebSite constructor
	 * overwrites it, and getProducts replaces it when the site reports a status other than 1, so
	 * later calls on the same instance use the reinitialised site.
	 */
	private WebSite website = WebServiceInitialiser.website;

	/**
	 * Wrapping type id that addToBasket substitutes for any product whose wrapping type is 0.
	 */
	public static final int WRAPPING_TYPE = 100500;

	/**
	 * Message type id that addToBasket substitutes for any product whose message type is 0.
	 */
	public static final int MESSAGE_TYPE = 100600;

	/**
	 * Log file that the constructors and submitOrderWithPaymentTokens pass to Logger.writeToLog;
	 * most other failures go to the site's own log through website.writeToLog.
	 */
	private static String LogFile = "wslog.txt";

	/**
	 * Handed to the payment notification that addToBasket sends for payment-authorised orders.
	 */
	private String websiteURL = WebServiceInitialiser.websiteURL;

	/**
	 * Also handed to that payment notification, next to websiteURL.
	 */
	private String orderTrackingLink = WebServiceInitialiser.orderTrackingLink;

	/**
	 * Third site setting forwarded to the payment notification; it is copied once when the
	 * instance is created, so later changes in the initialiser are not seen here.
	 */
	private String cardTypeDescription = WebServiceInitialiser.cardTypeDescription;

	/**
	 * Single-element type list given to getLatestAddressByTypes when a billing address is wanted.
	 */
	private static final Integer[] billingTypes = { AddressClsfn.ADDRESS_TYPE_BILLING };

	/**
	 * Per-instance string settings filled by setProperty; isUseUnitPriceWhenZeroPrice is the
	 * reader in this class. Hashtable is synchronised, so concurrent setProperty calls do not
	 * corrupt it.
	 */
	private Hashtable<String, String> properties = new Hashtable<String, String>();

	/**
	 * Gates image loading in getProducts and in getProductUsingCodeAndImageFlagAndCodeType; only
	 * setAllowRetrievalOfImages changes it, so an instance keeps images off until that setter is
	 * called with true.
	 */
	private boolean allowRetrievalOfImages = false;

	private boolean allowRetrievalOfFullText = true;

	private boolean useUnitPriceWhenZeroPrice = true;

	/**
	 * Static, so one value is shared by every instance and thread; writeDebugString logs the
	 * milliseconds since the previous call from anywhere in the process, and -1 makes the very
	 * first call log 0.
	 */
	static long lastTimestamp = -1L;

	/**
	 * Built by initialise from the site's persistence manager; addBarcodeDownloadLock calls
	 * through it, so it must be set before that method runs.
	 */
	Locks lock = null;

	/**
	 * Both delivery type ids; getLatestAddressByTypes scans them in this order against one shared
	 * timestamp, so the order only decides ties between equally recent addresses.
	 */
	private static final Integer[] deliveryTypes = { AddressClsfn.ADDRESS_TYPE_DEFAULT_DELIVERY, AddressClsfn.ADDRESS_TYPE_DELIVERY };

	/**
	 * setWebsite runs before the null check, so the field is overwritten even when site is null;
	 * the WebServiceException thrown for null is caught below, logged and wrapped in a second
	 * WebServiceException.
	 */
	public WebServiceAxis1(WebSite site) throws WebServiceException {
		setWebsite(site);
		try {

			if (site == null) {
				throw new WebServiceException("unable to initialise website");
			}
			// initialise reads the site's persistence manager, which is why the null check has to
			// come first.
			initialise();
		} catch (Exception e) {
			Logger.writeToLog(LogFile, e);
			throw new WebServiceException(e);
		}
	}

	/**
	 * Relies on the website the field initialiser copied from WebServiceInitialiser; if that was
	 * null the constructor fails here instead of on the first service call.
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
	 * Builds the lock helper against whichever site the website field holds at the time; both
	 * constructors call it last, after the field is set.
	 */
	public void initialise() throws Exception {
		lock = new Locks(website.getPersistenceManager());
	}

	/**
	 * Rows of domain type CARRIAGE_REGIONS, formatted by getDomainDataMap_ with no second filter.
	 */
	public String[] getCarriageRegionsMap(String mapDelimeter)
			throws SQLException, WebServiceException {
		return getDomainDataMap(Domain.CARRIAGE_REGIONS, mapDelimeter);
	}

	/**
	 * Rows of domain type CARRIAGE_BANDS in the same id, description, value, value1 format.
	 */
	public String[] getCarriageBandsMap(String mapDelimeter)
			throws SQLException, WebServiceException {
		return getDomainDataMap(Domain.CARRIAGE_BANDS, mapDelimeter);
	}

	/**
	 * The region id is used as the domain type and the band id as domain_type_domain_id1, so only
	 * price rows tied to that band come back; a band id of 0 or below adds no band filter at all.
	 */
	public String[] getRegionBandPriceMap(int carriageRegionId,
			int carriageBandId, String mapDelimeter) throws SQLException,
			WebServiceException {
		return getDomainDataMap_(carriageRegionId, carriageBandId, mapDelimeter);
	}

	/**
	 * -999998 is the value getDomainDataMap_ turns into "domain_type_domain_id1 is null", which
	 * selects the region's rows that are not tied to any band, as opposed to
	 * getRegionBandPriceMap.
	 */
	public String[] getRegionWeightPriceMap(int carriageRegionId,
			String mapDelimeter) throws SQLException, WebServiceException {
		return getDomainDataMap_(carriageRegionId, -999998, mapDelimeter);
	}

	/**
	 * Passing 0 as the second id leaves domain_type_domain_id1 out of the query.
	 */
	public String[] getDomainDataMap(int domainTypeId, String mapDelimeter)
			throws SQLException, WebServiceException {
		return getDomainDataMap_(domainTypeId, 0, mapDelimeter);
	}

	/**
	 * Builds one string per domain_data row: id, description, value and value1 joined by
	 * mapDelimeter. For example with "|" a row (3, "North", 2.5, null) gives "3|North|2.5|0.0",
	 * because getFloat returns 0 for SQL null and Java prints floats with a decimal part. Rows
	 * come back in database order because no ORDER BY is given, and an empty result gives an array
	 * built from an empty Vector.
	 */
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
			// Both ids are ints, so only digits and a minus sign can reach the query text through
			// this concatenation.
			String sql = "select domain_id, domain_description, domain_value, domain_value1 "+
				"from domain_data "+
				"where domain_type_domain_id = " + domainTypeId;

			// Any positive second id filters on it; -999998 asks for rows without one; every other
			// value, including 0 and other negatives, leaves the column unfiltered.
			if(domainTypeId1 > 0){
				sql += " and domain_type_domain_id1=" + domainTypeId1;
			}else if(domainTypeId1 == -999998){
				sql += " and domain_type_domain_id1 is null";
			}

			rs = stmt.executeQuery(sql);

			while (rs.next()) {
				carriageRegion = rs.getInt(1) + mapDelimeter + rs.getString(2)
						+ mapDelimeter + rs.getFloat(3)+ mapDelimeter + rs.getFloat(4);
				carriageRegions.add(carriageRegion);
			}
			// The read runs inside a transaction on the pooled connection, so it is committed
			// before the connection goes back.
			conn.commit();
		} catch (SQLException e) {
			try {
				// conn is null when getConnection itself threw; the resulting NullPointerException
				// is swallowed by the empty catch, and the original SQLException is still wrapped
				// below.
				conn.rollback();
			} catch (Exception e1) {
			}
			// The message names getCarriageRegions for every domain type this helper serves, so it
			// does not identify which public method failed.
			throw new WebServiceException(
					"unable to retrieve regions using getCarriageRegions", e);
		} finally {
			// Closing the statement also closes its result set under JDBC rules, which is why rs
			// is not closed separately.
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
		// Passing no code means a vendorArticleId of 0 would send a null code to
		// convertProductCodeToId.
		return getSiteQuantityMap(vendorArticleId, null);
	}

	public String getSiteQuantityMapUsingCode(String vendorArticleCode)
			throws WebServiceException {
		// An id of 0 tells getSiteQuantityMap to resolve the id from this code first.
		return getSiteQuantityMap(0, vendorArticleCode);
	}

	/**
	 * Lists stock per site as "siteName:quantity" pairs joined by commas, for example
	 * "Shop:4,Warehouse:12". A code that matches nothing resolves to id 0, which matches no rows,
	 * so the result is "". This method opens its own driver connection instead of borrowing one
	 * from the website pool.
	 */
	private String getSiteQuantityMap(int vendorArticleId,
			String vendorArticleCode) throws WebServiceException {

		String siteQuantityMap = "";
		String site;
		int siteQty;

		// The code lookup runs before the try block, so its WebServiceException reaches the caller
		// without being logged here.
		if (vendorArticleId == 0) {
			vendorArticleId = convertProductCodeToId(vendorArticleCode);
		}
		Connection conn = null;
		Statement stmt = null;
		try {

			// Loads and instantiates the JDBC driver class so DriverManager can find a driver for
			// the URL below.
			String className = "org.firebirdsql.jdbc.FBDriver";
			Class.forName(className).newInstance();

			// The URL and password are read from the system properties ws.store.db.url and
			// ws.store.db.password, falling back to built-in defaults when those are unset.
			conn = DriverManager
					.getConnection(
							System.getProperty("ws.store.db.url", "jdbc:firebirdsql:db.example/3050:/data/store.fdb"),
							"SYSDBA", System.getProperty("ws.store.db.password", "<password>"));
			// Auto-commit is switched off so the read runs in an explicit transaction ended by the
			// commit or rollback below.
			conn.setAutoCommit(false);
			stmt = conn.createStatement();

			// The article id is an int, so the concatenated condition holds only digits and a
			// possible minus sign.
			String sql = "select s.site_name,vas.quantity "
					+ "from vendor_article_site vas " + "inner join site s on "
					+ "s.site_id = vas.site_id "
					+ "where vas.vendor_article_id = " + vendorArticleId;

			ResultSet rs = stmt.executeQuery(sql);

			while (rs.next()) {
				site = rs.getString(1);
				siteQty = rs.getInt(2);

				// A comma goes between pairs only, so the first pair is written without one.
				if (!siteQuantityMap.equals("")) {
					siteQuantityMap += ",";
				}
				siteQuantityMap += site + ":" + siteQty;

			} // end while
			rs.close();

			conn.commit();
		} catch (Exception ex) {
			// Every failure, driver loading included, is logged and replaced by one
			// WebServiceException that names the id but carries no cause.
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
			// This connection belongs to this method alone, so it is closed rather than passed to
			// releaseConnection.
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
				}
			}
		}

		return siteQuantityMap;
	}

	/**
	 * Turns the cached combo list for CARRIAGE_REGIONS into CarriageRegion objects; each entry is
	 * a Vector whose first element is the id and second the name. No regions give a zero-length
	 * array, unlike getWrappingTypes and getMessageTypes, which return null when empty.
	 */
	public CarriageRegion[] getCarriageRegions() throws WebServiceException {

		Vector carriageRegionsVector = null;
		CarriageRegion[] carriageRegions = null;

		int domainType = Domain.CARRIAGE_REGIONS;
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

				// The id is parsed from the element's text, so a non-numeric entry raises
				// NumberFormatException, which the general catch below wraps.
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

	/**
	 * Estimates the delivery charge for an order by loading its lines into a fresh basket and
	 * asking the basket for the charge in a region. The region comes from the customer's most
	 * recent delivery-typed address among the addresses already on the Customer object, not from
	 * the database; no address, or a region of 0, falls back to UK mainland.
	 */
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

			// The order and its product array must be non-null; neither is checked before use.
			products = order.getProducts();

			// A new session on the shared site gives the basket its own context, separate from any
			// visitor's basket.
			UserSession session = new UserSession();
			session.initialise(website);

			ShoppingBasket basket = new ShoppingBasket(session);
			basket.buildConsoleTableModel();

			float totalPrice = order.getTotalPrice();

			customer = order.getCustomer();
			if (customer != null) {

				deliveryAddress = getLatestAddressByTypes(customer,
						deliveryTypes);

			}

			if (deliveryAddress != null) {
				carriageRegionId = deliveryAddress.getCarriageRegionId();
			}
			if (carriageRegionId == 0) {
				carriageRegionId = Domain.CARRIAGE_REGION_UK_MAINLAND;
			}

			// A zero order total means the total is rebuilt from the lines in the loop below
			// before the charge is looked up.
			if (totalPrice == 0) {
				addPrice = true;
			}

			for (Product orderedProduct : products) {

				product = orderedProduct;
				// A product code that resolves wins; otherwise the supplied id is used, as
				// getProductId does everywhere in this class.
				productId = getProductId(product.getProductCode(), product
						.getId());

				// Seven cells per row with the quantity at index 2 and the product id at index 6;
				// every other cell is 0, so the basket sees only quantities and products, not
				// prices.
				row = new Vector<Integer>(7);
				row.add(new Integer(0));
				row.add(new Integer(0));
				row.add(new Integer(product.getQuantity()));
				row.add(new Integer(0));
				row.add(new Integer(0));
				row.add(new Integer(0));
				row.add(new Integer(productId));

				basket.getConsoleTableModel().addRow(row);

				if (addPrice) {

					// Without a quantity price a line costs price times quantity: 2.50 x 3 = 7.50,
					// plus wrapping 1.00 and message 0.50, adds 9.00. With a quantity price of
					// 6.00 the same line adds 6.00 + 1.00 + 0.50 = 7.50.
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

			// The rebuilt or supplied total decides the charge together with the region, so a
			// wrong total changes the band the basket applies.
			charge = basket.getDeliveryCharge(totalPrice, carriageRegionId);

		} catch (SQLException e) {
			// Only SQLException is wrapped; a WebServiceException from the id lookups propagates
			// as thrown.
			throw new WebServiceException(
					"unable to retrieve the data from the database", e);
		}
		return charge;
	}

	/**
	 * Lists wrapping options from domain type 100001 in id order, each with its description and a
	 * price taken from domain_value. Returns null, not an empty array, when there are none, so
	 * callers must check for null.
	 */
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
					// An exception thrown from this finally block replaces any exception already
					// leaving the try block.
					throw new WebServiceException(
							"unable to close the database connection", e);
				}
			}
			if (connection != null) {
				website.releaseConnection(connection);
			}
		}

		// The array is created only when rows were found; otherwise the null set at declaration is
		// returned.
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
		// Calculates a delivery charge from serialised product lines. Each entry is split into
		// code, description, quantity, quantity price and an optional product id; when the id is
		// missing, empty or "0" it is looked up from the code. The lines become console rows, and
		// TransactionManager.getDeliveryCharge applies the site's carriage mode, carriage-paid
		// threshold and incremental setting for the region.
		float deliveryCharge = 0;

		Connection conn = null;
		Statement stmt = null;

		// A region of 0 falls back to UK mainland before any lookup, matching getDeliveryCharge.
		if (carriageRegionId == 0) {
			carriageRegionId = Domain.CARRIAGE_REGION_UK_MAINLAND;
		}

		// The delimiter is used as a regular expression by String.split, so characters such as "|"
		// or "." have to be escaped by the caller to split literally; an empty or null delimiter
		// becomes ";".
		if (productMapDelimeter == null || productMapDelimeter.equals("")) {
			productMapDelimeter = ";";
		}


		try {

			conn = website.getConnection();
			stmt = conn.createStatement();

			website.writeToLog("getCalculatedDeliveryCharge: totalPrice: "+totalPrice+"  carriageRegionId: "+carriageRegionId+"  website.getCarriageMode(): "+website.getCarriageMode()+"   website.getCarriagePaidOrderAmount(): "+website.getCarriagePaidOrderAmount()+"  website.isIncrementalDelivery(): "+website.isIncrementalDelivery());

			// Column headings from TransactionManager; every row built below must line up with
			// them for getDeliveryCharge to read the right cells.
			Vector<String> dataHdrs= TransactionManager.createConsoleTableHeadings();
			Vector<Vector<Object>> dataRows = new Vector<Vector<Object>>();
			String productArrayDeserialised[][] = new String[productArray.length][];
			String productCode;
			Vector row;
			// The six delimiters appended to each entry do not lengthen short rows, because
			// String.split drops trailing empty fields: "ABC;Mug;2;7.50" plus ";;;;;;" still
			// splits into four fields. A row with fewer than four fields therefore fails on
			// productRow[4] with ArrayIndexOutOfBoundsException, which is not caught here.
			for (int i = 0; i < productArray.length; i++) {
				//convert string to array
				String[] productRow = (productArray[i] + productMapDelimeter+ productMapDelimeter+ productMapDelimeter+ productMapDelimeter+ productMapDelimeter+ productMapDelimeter).split(productMapDelimeter);
				// With four fields the array is grown to five; otherwise the existing fifth field
				// is overwritten. Example: "ABC;Mug;2;7.50" with code ABC mapping to 42 becomes
				// ["ABC","Mug","2","7.50","42"]. A code that matches nothing stores "0", and
				// getProducts then builds that product without an id.
				if (productRow.length == 4 || productRow[4]==null || productRow[4].equals("") || productRow[4].equals("0")){
					//no id supplied: look it up from the product code in the first member and append it
					productCode = convertProductCodeToId(productRow[0]) + "";
					website.writeToLog("getCalculatedDeliveryCharge: id blank using code: "+productCode);
					if (productRow.length == 4) {
						productRow = Arrays.copyOf(productRow, 5);
					}
					productRow[4] = productCode;
				}
				productArrayDeserialised[i] = productRow;
			}

			// Parses quantity and quantity price per row; a non-numeric value raises
			// WebServiceException, which the SQLException handler below does not catch.
			Product[] products =getProducts(productArrayDeserialised);


			for (Product product : products){

				// TransactionManager turns each Product into the simple console row layout that
				// getDeliveryCharge expects.
				row = TransactionManager.createConsoleTableSimpleDataRow(product);
				dataRows.add(row);
				website.writeToLog("getCalculatedDeliveryCharge: product row: "+row);
			}

			DefaultSortTableModel consoleTableModel = new DefaultSortTableModel(dataRows,dataHdrs);
			// conn is passed so the charge is worked out inside this method's transaction, with
			// the site's carriage mode, carriage-paid order amount and incremental-delivery flag
			// supplied from the current website.
			Pair pair = TransactionManager.getDeliveryCharge(conn,null,consoleTableModel,totalPrice,carriageRegionId,website.getCarriageMode(),website.getCarriagePaidOrderAmount(),website.isIncrementalDelivery(),website);

			// The returned Pair holds the charge as a Float in element 0; a null Pair leaves the
			// charge at 0.
			if (pair!=null){
				deliveryCharge = (Float)pair.get(0);
			}

			website.writeToLog("getCalculatedDeliveryCharge: pair: "+pair+ "  deliveryCharge: "+deliveryCharge);

			// Committed although nothing is written here, so that the pooled connection goes back
			// without an open transaction.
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


	/**
	 * Lists message options from domain type 100002 in id order, each with a price read from
	 * domain_value. Returns null when there are none.
	 */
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
					// As in getWrappingTypes, a close failure thrown here replaces any exception
					// leaving the try block.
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
		// Each status is the domain id of a domain type 100000 row with its description; sorting
		// by id keeps the list in the same order between calls.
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
		// Returns one StatusCode per tracking row of the order, carrying the status id, its
		// description and the row's updated_on time in milliseconds. No ORDER BY is given, so the
		// sequence is whatever the database returns, and an order without tracking rows yields an
		// empty array.
		StatusCode statusCode;
		List<StatusCode> statusCodes = null;
		StringBuilder sql = new StringBuilder();
		Connection connection = null;
		PreparedStatement pstmt = null;

		sql.append("select d.domain_id, d.domain_description,ot.updated_on ");
		sql.append("from order_tracking ot, domain_data d ");
		sql.append("where d.domain_id = ot.order_tracking_type_domain_id ");
		sql.append("and ot.transaction_id = ?");

		try {
			connection = website.getConnection();
			pstmt = connection.prepareStatement(sql.toString());

			// The order id is bound as a parameter rather than written into the SQL.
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
			// SQL errors are wrapped without an added message.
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

		return statusCodes.toArray(new StatusCode[statusCodes.size()]);
	}

	
	
	
	public String getCarrierDetails(int orderId) throws WebServiceException{
		// Returns "carrier description,consignment number" for an order, or null when no carrier
		// details exist. Any failure while reading the details is logged and also yields null;
		// only a failure to obtain a connection reaches the caller.
		Connection conn = null;
		PreparedStatement pstmt = null;
		String carrierInfo = null;
		
		try{
			conn = website.getConnection();
			try {
				Hashtable<String, Object> carrierDetails = TransactionRef.getCarrierDetails(conn, orderId);
				if (carrierDetails != null && carrierDetails.size() > 0) {
				  // ref_domain_id must arrive as an Integer and ref_code as a String; other types
				  // fail these casts, which the inner catch logs, leaving the result null.
				  int carrierDomainId = ((Integer) carrierDetails.get("ref_domain_id")).intValue();
				  String carrierDesc = Domain.getDomainDescription(conn, carrierDomainId);
				  String consignementNo = (String) carrierDetails.get("ref_code");
				  
				  carrierInfo = carrierDesc + "," + consignementNo;
				}
			} catch(Exception ere) {
				website.writeToLog(ere);
			}
		} catch(SQLException e) {
			throw(new WebServiceException(e));
		}finally{
			if(pstmt != null){
				try {
					pstmt.close();
				}catch(SQLException e) {
					throw(new WebServiceException("unable to close the database connection", e));
				}
			}
			
			if(conn != null){
				website.releaseConnection(conn);
			}
		}
		
		return carrierInfo;
	}

	/**
	 * @param int orderId
	 * @return Order
	 * @throws WebServiceException
	 */
	public Order getOrder(int orderId) throws WebServiceException{
		// Rebuilds an order from its header, customer, tracking and line tables; each result row
		// is one product line that also repeats the order total and customer. The status is the
		// highest tracking type id recorded for the order. An unknown order id still returns an
		// Order with that id, total 0, status 0, no products and a customer with id 0 and an empty
		// email.
		Connection connection = null;
		PreparedStatement pstmt = null;
		List<Product> products = new ArrayList<Product>();
		
		Order order = new Order();
		
		// retrieve the order from the db. 
		StringBuilder sql = new StringBuilder();
		sql.append("select th.total as total_price, max(ot.order_tracking_type_domain_id) as status, ");
		sql.append("c.customer_id, c.email_address, tl.vendor_article_id, va.vendor_article_code, tl.sale_price, ");
		sql.append("tl.quantity, tl.quantity_price, tl.wrapping_price, tl.wrapping_type_domain_id, tl.message_text, ");
		sql.append("tl.message_type_domain_id, tl.message_price ");
		sql.append("from transaction_hdr th, customer c, order_tracking ot, transaction_line tl, vendor_article va ");
		sql.append("where th.transaction_id = ? ");
		sql.append("and c.customer_id = th.object_id ");
		sql.append("and ot.transaction_id = th.transaction_id ");
		sql.append("and tl.transaction_id = th.transaction_id ");
		sql.append("and va.vendor_article_id = tl.vendor_article_id ");
		// Grouping by total, email and article collapses the rows the tracking join multiplies, so
		// each article appears once.
		sql.append("group by total, email_address, vendor_article_id");
		
		try {
			connection = website.getConnection();
			pstmt = connection.prepareStatement(sql.toString());
			pstmt.setInt(1, orderId);
	        ResultSet rs = pstmt.executeQuery();
	        
	        
	        /*** 
	         * The query above will produce a table with columns as follows:
	         * 		total_price, status, customer_id, email_address
	         * 		vendor_article_id, vendor_article_code, sale_price, quantity, quantity_price
	         * 		wrapping_price, wrapping_type_domain_id, message_text, message_type_domain_id, message_price
	         * So there will be a row for each product, but will also contain the details for the Order (total, status)
	         * and the details for the Customer (email address, customer id).
	         * 
	         * Each row is parsed to pull out each of these.
	         */
	        order.setId(orderId);
	        
	        boolean set = false;
	        
	        float totalPrice = 0.0f;
	        int status = 0;
	        Customer customer = new Customer();
	        String email = "";
	        int customerId = 0;
	        
	        while(rs.next()){
	        	// Header and customer values repeat on every row, so they are read from the first
	        	// row only.
	        	if (!set) {
		        	totalPrice = rs.getFloat("total_price");
        			status = rs.getInt("status");
		        	email = rs.getString("email_address");
		        	customerId = rs.getInt("customer_id");
		        	set = true;
	        	}
	        	
	        	// Create a new product for this row and add it to the list
	        	Product product = new Product();
	        	// Each row becomes one Product whose price is the stored sale price, with
	        	// quantity, quantity price, wrapping and message details copied as recorded on the
	        	// line.
	        	product.setId(rs.getInt("vendor_article_id"));
	        	product.setPrice(rs.getFloat("sale_price"));
	        	product.setQuantity(rs.getInt("quantity"));
	        	product.setQuantityPrice(rs.getFloat("quantity_price"));
	        	product.setWrappingPrice(rs.getFloat("wrapping_price"));
	        	product.setWrappingType(rs.getInt("wrapping_type_domain_id"));
	        	product.setMessage(rs.getString("message_text"));
	        	product.setMessageType(rs.getInt("message_type_domain_id"));
	        	product.setMessagePrice(rs.getFloat("message_price"));
	        	
	        	products.add(product);
	        }
	        
	    	// now set the fields in customer and order
	    	customer.setEmailAddress(email);
	    	customer.setId(customerId);
	    	
	    	order.setTotalPrice(totalPrice);
	    	order.setOrderStatusCode(status);
	    	// An order with no lines gets a zero-length product array rather than null.
	    	order.setProducts(products.toArray(new Product[products.size()]));
	    	
	        order.setCustomer(customer);
	        
		} catch(SQLException e) {
			throw(new WebServiceException(e));
		}finally{
			if(pstmt != null){
				try {
					pstmt.close();
				}catch(SQLException e) {
					throw(new WebServiceException("unable to close the database connection", e));
				}
			}
			
			if(connection != null){
				website.releaseConnection(connection);
			}
		}
		
		return order;
	}
	
	/**
	 * This method will retrieve the account history for the customer that has been specified by the
	 * customer ID.
	 * @param int customerId
	 * 
	 * @pre customerId is a valid id for a customer in the database.
	 * 
	 * @return AccountHistory[]
	 * @throws WebServiceException
	 */
	public AccountHistory[] getAccountHistory(int customerId) throws WebServiceException{
		
		// Builds one AccountHistory per purchase returned by UserSession.getPurchases, reading
		// values stored under "alias.column" keys with the transaction table alias. Missing values
		// default to 0 and the current time. Each entry then receives its latest status from
		// trackOrder, which opens a separate connection per order.
		List<AccountHistory> history = new ArrayList<AccountHistory>();
		
		Connection connection = null;
		Vector dataSet = null;
		UserSession session = new UserSession();
		session.initialise(website);
		
		try{
			connection = website.getConnection();
			
			dataSet = session.getPurchases(connection, customerId);
			
			// The alias comes from the site's persistence manager and must match the keys
			// getPurchases puts into each Hashtable.
			String alias = session.getWebSite().getPersistenceManager().getTransaction().getAlias();
			
			if(dataSet != null && dataSet.size() > 0){
				for (Object obj : dataSet){
					Object temp = null;
					// Defaults for absent columns; an order id left at 0 makes trackOrder throw
					// below, which fails the whole call.
					Number orderId = 0;
					Date orderDate = new Date();
					Number numItems = 0;
					Number orderTotal = 0.0f;
					
					AccountHistory hist = new AccountHistory();
					
					Hashtable accHistory = (Hashtable) obj;

					temp = accHistory.get(alias + "." + "transaction_id");
					if (temp != null) {
						orderId = (Number) temp;
						temp = null;
					}

					temp = accHistory.get(alias + "." + "transaction_date");
					if (temp != null){
						orderDate = (Date) temp;
						temp = null;
					}

					temp = accHistory.get(alias + "." + "num_items");
					if (temp != null){
						numItems = (Number) temp;
						temp = null;
					}

					temp = accHistory.get(alias + "." + "transaction_total");
					if (temp != null){
						orderTotal = (Number) temp;
						temp = null;
					}
					
					hist.setCustomerId(customerId);
					// Number values are narrowed: the item count and id through intValue, the
					// total through floatValue.
					hist.setNumItems(numItems.intValue());
					hist.setOrderDate(orderDate);
					hist.setOrderId(orderId.intValue());
					hist.setOrderTotal(orderTotal.floatValue());
					
					history.add(hist);
				}	
			}
	
			for (AccountHistory accHist : history) {
				// trackOrder leaves the status code as constructed for an order without tracking
				// rows; its WebServiceException propagates unwrapped, because only SQLException is
				// caught here.
				StatusCode status = this.trackOrder(accHist.getOrderId());
				accHist.setOrderStatus(status.getCode());
	 		}
		} catch(SQLException e) {
			throw(new WebServiceException(e));
		} finally {		
			if(connection != null){
				website.releaseConnection(connection);
			}
		}
		
		return history.toArray(new AccountHistory[history.size()]);
	}

	/**
	 * Gives an address one extra type and saves the change. The type must be one of the domain
	 * type 6 address types; if it is not, the address comes back unchanged and nothing is written.
	 * Otherwise the type is appended to the address's current types, which must be non-null, and
	 * updateAddress reconciles the stored classification rows with the new list.
	 */
	private Address addAddressType(Customer customer, Address address,
			int addressTypeId, Connection connection)
			throws WebServiceException {
		AddressType[] allAddressTypes = getAddressTypes(connection);
		AddressType addressType = null;
		AddressType[] addressTypes = address.getAddressTypes();
		// The new array is one longer so the found type fits after the copied ones: [Billing] plus
		// Delivery gives [Billing, Delivery].
		AddressType[] types = new AddressType[addressTypes.length + 1];

		for (AddressType type : allAddressTypes) {
			if (type.getId() == addressTypeId) {
				addressType = type;
				break;
			}
		}

		if (addressType != null) {
			int i = 0;

			for (AddressType type : addressTypes) {
				types[i] = type;
				i++;
			}

			types[i] = addressType;
			address.setAddressTypes(types);

			// updateAddress writes through the caller's connection and does not commit, so the
			// caller's commit makes the change durable.
			updateAddress(address, customer, connection);
		}

		return address;
	}

	/**
	 * Logs the label with the milliseconds since the previous call of this method anywhere in the
	 * process, always under the "submitCompletedOrder:" prefix whichever method calls. Because
	 * lastTimestamp is a plain static, concurrent requests interleave, and a reading measures the
	 * gap to whichever call happened last.
	 */
	private static void writeDebugString(WebSite website, String ref) {
		long timeToRun = 0;
		long now = System.currentTimeMillis();
		if (lastTimestamp > 0) {
			timeToRun = (now - lastTimestamp);
		}

		lastTimestamp = now;

		website.writeToLog("submitCompletedOrder: " + ref + ": "
				+ timeToRun);
	}

	/**
	 * This method will submit a complete order with the data that is passed in.
	 * The difference between this method and submitOrder is that the
	 * submitCompletedOrder will insert a new customer and address if the details
	 * do not exist in the database. If the customer and/or address exists in
	 * the database an update will be performed to associate them with the newly
	 * inserted order. The deciding factor for this if within the email address
	 * of the customer.
	 * 
	 * @param totalPrice
	 * @param deliveryCharge
	 * @param customerArray
	 * @param addressesArray
	 * @param productArray
	 * @param delimiter
	 * @return the order id
	 * @throws WebServiceException
	 */
	public int submitCompletedOrderUsingDelimeter(float totalPrice,
			float deliveryCharge,
			String[] customerArray,
			String[] addressesArray,
			String[] productArray,
			String delimiter) throws WebServiceException {
		
		// Splits each address and product string into fields. String.split treats delimiter as a
		// regular expression and drops trailing empty fields, so "a;b;;" gives two fields.
		// submitCompletedOrderPhP reads seven address fields and at least four product fields, so
		// shorter rows fail there and reach the caller as WebServiceException.
		String[][] addressesesArrayDeserialised = new String[addressesArray.length][];
		String[][] productArrayDeserialised = new  String[productArray.length][];
		
		int i = 0;
		
		for (i = 0; i < addressesArray.length; i ++) {
			String addressesString = addressesArray[i];
			String[] addressRow = addressesString.split(delimiter);
			
			addressesesArrayDeserialised[i] = addressRow;
		}

		for (i = 0; i < productArray.length; i ++) {
			String productString = productArray[i];
			String[] productRow = productString.split(delimiter);
			
			productArrayDeserialised[i] = productRow;
		}
		
		// Hands the parsed arrays to the two-dimensional entry point; customerArray is passed
		// through unsplit.
		return submitCompletedOrderPhP(
				    totalPrice,
				    deliveryCharge,
				    customerArray,
				    addressesesArrayDeserialised,
				    productArrayDeserialised);
	}
	
	/**
	 * This method will submit a complete order with the data that is passed in.
	 * The difference between this method and submitOrder is that the
	 * submitCompletedOrder will insert a new customer and address if the details
	 * do not exist in the database. If the customer and/or address exists in
	 * the database an update will be performed to associate them with the newly
	 * inserted order. The deciding factor for this if within the email address
	 * of the customer.
	 * 
	 * @param totalPrice
	 * @param deliveryCharge
	 * @param customerArray
	 * @param addressesArray
	 * @param productArray
	 * @return the order id
	 * @throws WebServiceException
	 */
	public int submitCompletedOrderPhP(float totalPrice,
			float deliveryCharge,
			String[] customerArray,
			String[][]addressesArray,
			String[][] productArray
			) throws WebServiceException {
		
		// Converts the array form into objects and submits them: elements 0 and 1 of customerArray
		// become the two Customer constructor arguments, each address row supplies seven
		// constructor arguments in order, and product rows are parsed by getProducts. Each element
		// is joined to "", so a null element becomes the text "null".
		int orderId = 0;
		
		writeDebugString(website, "submitCompletedOrderPhP:10");
		
		website.writeToLog("submitCompletedOrder: totalPrice: " + totalPrice);
		website.writeToLog("submitCompletedOrder: deliveryCharge: " + deliveryCharge);
		// The logged values contain every customer, address and product field passed in.
		website.writeToLog("submitCompletedOrder: customerArray: " + ArrayHelper.convertArrayToVector(customerArray));
		website.writeToLog("submitCompletedOrder: addressesArray: " + ArrayHelper.convertMultiDimArrayToVectorOfVectors(addressesArray));
		website.writeToLog("submitCompletedOrder: productArray: " + ArrayHelper.convertMultiDimArrayToVectorOfVectors(productArray));
		
		try{
			Customer customer = new Customer("" + customerArray[0], "" + customerArray[1]);
			// Product parsing happens before any database work, so a bad quantity or price rejects
			// the order before a customer is looked up.
			Product[] products = getProducts(productArray);	
			
			writeDebugString(website, "submitCompletedOrderPhP:70");
			
			Address[] addresses = new Address[addressesArray.length];
			
			int i = 0;
			
			for(i = 0; i < addressesArray.length; i++){
				Object [] addressAttribs = addressesArray[i];
				// Reading addressAttribs[6] requires seven fields; a shorter row throws
				// ArrayIndexOutOfBoundsException, which the catch below wraps.
				Address address = new Address("" + addressAttribs[0],
							        "" + addressAttribs[1],
									"" + addressAttribs[2],
									"" + addressAttribs[3],
									"" + addressAttribs[4],
									"" + addressAttribs[5],
									"" + addressAttribs[6]);
				addresses[i] = address;
			}
		
			writeDebugString(website, "submitCompletedOrderPhP:80");
			
			orderId = submitCompletedOrder(totalPrice,
											deliveryCharge,
											customer,
											addresses,
											products);
			
			writeDebugString(website, "submitCompletedOrderPhP:90");
		}catch(Exception ee){
			website.writeToLog(ee);
			// Every failure, including a WebServiceException from getProducts or
			// submitCompletedOrder, is logged and wrapped in a new WebServiceException built from
			// it.
			throw (new WebServiceException(ee));
		}
		
		return orderId;
	}

	private Product[] getProducts(String[][] productArray)
			throws WebServiceException {
		// Builds Products from rows of code, second field, quantity, quantity price and optional
		// id. Example: {"ABC","Mug","2","7.50"} gives a Product with quantity 2 and quantity price
		// 7.50 and no id; adding "42" gives id 42 with a unit price of 0.0. The debug labels
		// logged here carry submitCompletedOrderPhP names whichever method calls.
		Product[] products = new Product[productArray.length];
		
		writeDebugString(website, "submitCompletedOrderPhP:20");
		
		for(int i = 0; i < productArray.length; i++){
			Object[] prodctAttribs = productArray[i];
			
			int quantity = 0;
			
			try{
				// Joining to "" turns a null element into "null", which fails the parse and is
				// reported with the first two fields of the row.
				quantity = Integer.parseInt("" + prodctAttribs[2]);
			}catch(NumberFormatException ee){
				throw(new WebServiceException("the quantity is not valid for article: " + "" + prodctAttribs[0] + " " + prodctAttribs[1]));
			}
			
			writeDebugString(website, "submitCompletedOrderPhP:30");
			
			float qtyPrice = 0;
			
			try{
				qtyPrice = Float.parseFloat("" + prodctAttribs[3]);
			}catch(NumberFormatException ee){
				throw(new WebServiceException("the price is not valid for article: " + prodctAttribs[0] + " " + prodctAttribs[1]));
			}		
			
			writeDebugString(website, "submitCompletedOrderPhP:40");
			
			int productId = 0;
			
			// Catching Exception also covers a missing fifth element,
			// ArrayIndexOutOfBoundsException, as well as non-numeric text; both leave productId at
			// 0.
			try {
				productId = Integer.parseInt("" + prodctAttribs[4]);
			} catch(Exception ee) {
				productId = 0;
			}
			
			writeDebugString(website, "submitCompletedOrderPhP:50");
			
			Product product = null;
			
			// A zero or negative id selects the constructor without an id, so addToBasket later
			// identifies the product by code or barcode.
			if (productId <= 0) {
				product = new Product("" + prodctAttribs[0],
				        "" + prodctAttribs[1],
						quantity, qtyPrice);
			} else {
				// The unit price is passed as 0.0f, which lets addToBasket derive the price from
				// the quantity price or the catalogue.
				product = new Product("" + prodctAttribs[0],
				        "" + prodctAttribs[1],
				        0.0f, quantity, qtyPrice, productId);
			}
				
			products[i] = product;
			
			writeDebugString(website, "submitCompletedOrderPhP:60");
		}
		
		return products;
	}

	/**
	 * This method will submit a complete order with the data that is passed in.
	 * The difference between this method and submitOrder is that the
	 * submitCompletedOrder will insert a new customer and address if the details
	 * do not exist in the database. If the customer and/or address exists in
	 * the database an update will be performed to associate them with the newly
	 * inserted order. The deciding factor for this if within the email address
	 * of the customer.
	 * 
	 * @param totalPrice
	 * @param deliveryCharge
	 * @param customer
	 * @param addresses
	 * @param products
	 * @return the order id
	 * @throws WebServiceException
	 */
	public int submitCompletedOrder(float totalPrice, float deliveryCharge,
			Customer customer, Address[] addresses,
			Product[] products)
			throws WebServiceException {
		// Same path with no payment tokens.
		return submitCompletedOrderWithPaymentTokens(totalPrice, deliveryCharge,
				customer, addresses, products, null);
	}
	
	/**
	 * This method will submit a complete order with the data that is passed in.
	 * The difference between this method and submitOrder is that the
	 * submitCompletedOrder will insert a new customer and address if the details
	 * do not exist in the database. If the customer and/or address exists in
	 * the database an update will be performed to associate them with the newly
	 * inserted order. The deciding factor for this if within the email address
	 * of the customer.
	 * 
	 * @param totalPrice
	 * @param deliveryCharge
	 * @param customer
	 * @param addresses
	 * @param products
	 * @param paymentTokens
	 * @return the order id
	 * @throws WebServiceException
	 */
	public int submitCompletedOrderWithPaymentTokens(float totalPrice,
			float deliveryCharge,
			Customer customer,
			Address[] addresses,
			Product[] products, PaymentTokens paymentTokens)
			throws WebServiceException {
		// Submits an order, creating what is missing. When the customer id is 0 it is taken from
		// an existing customer with the same email; if still 0 the customer is inserted on its own
		// connection and committed. Addresses are then inserted and typed, the order is built as
		// payment authorised and passed to submitOrder, and finally any payment tokens are stored.
		// With debug fixed to false, the guarded log lines never run.
		boolean debug = false;
		
		int orderId = 0;
		
		if (debug) {
			website.writeToLog("submitCompletedOrder: 10: customer.getId(): "
					+ customer.getId());
		}
		
		writeDebugString(website, "submitCompletedOrder:10");
		
		try{
			// check to see if this user has been added to the server dbase. If he has, he will have an id > 0
			if (customer.getId() == 0 && customer.getEmailAddress() != null &&
					!customer.getEmailAddress().trim().equals("")) {
				// getCustomer throws when no customer has the email; that case is swallowed, so
				// the customer stays at id 0 and is inserted below.
				try {
					writeDebugString(website, "submitCompletedOrder:20");
					
					Customer existingCustomer = getCustomer(customer.getEmailAddress(), false);

					writeDebugString(website, "submitCompletedOrder:30");
					
					if (debug) {
						website.writeToLog("submitCompletedOrder: 20: existingCustomer.getId(): " + existingCustomer.getId());
					}
					
					// Only a positive id from the lookup is adopted.
					if (existingCustomer != null &&
						existingCustomer.getId() > 0){
						
						int id = existingCustomer.getId();
						
						customer.setId(id);
					}
					
					writeDebugString(website, "submitCompletedOrder:40");

					existingCustomer = null;
				}catch(WebServiceException e){
					// do nothing
				}
			}
			
			writeDebugString(website, "submitCompletedOrder:50");
			
			if (debug) {
				website.writeToLog("submitCompletedOrder: 30: customer.getId(): " + customer.getId());
			}
			
			// at this point if customer has not added to the server dbase, the id = 0, so we add him.
			if(customer.getId() == 0){			
				// Reached for new emails and for customers without an email; addCustomer rejects
				// an empty or already registered email with WebServiceException, which is rolled
				// back and rethrown.
				Connection connection = null;
				try{
					writeDebugString(website, "submitCompletedOrder:60");
					
					connection = website.getConnection();

					writeDebugString(website, "submitCompletedOrder:70");
					
					if (debug) {
						website.writeToLog("submitCompletedOrder: 40: adding customer");
					}
					
					// add the customer to the database
					customer = addCustomer(customer, connection);

					writeDebugString(website, "submitCompletedOrder:80");
					
					if (debug) {
						website.writeToLog("submitCompletedOrder: 50: added customer: " + customer.getId());
					}
					
					// Committing here makes the customer, and any addresses already on the
					// Customer that addCustomer inserted, durable before the order steps, so a
					// later failure leaves them in place.
					connection.commit();
					
					writeDebugString(website, "submitCompletedOrder:90");
					
					if (debug) {
						website.writeToLog("submitCompletedOrder: 51: commit");
					}				
				}catch(WebServiceException ex){
					writeDebugString(website, "submitCompletedOrder:100");
					try{
						connection.rollback();
					}catch(Exception e){}
					
					throw(ex);
				}catch(SQLException e){
					writeDebugString(website, "submitCompletedOrder:110");
					try{
						connection.rollback();
					}catch(Exception e1){}
					
					// SQL errors keep only their message here; the cause is dropped.
					throw(new WebServiceException(e.getMessage()));
				}finally{
					if(connection != null){
						website.releaseConnection(connection);
					}
					writeDebugString(website, "submitCompletedOrder:120");
				}
			}
			
			writeDebugString(website, "submitCompletedOrder:130");
			
			if (debug) {
				website.writeToLog("submitCompletedOrder: 60: setting addresses: " + ArrayHelper.convertArrayToVector(addresses));
			}
			
			// The given array replaces the customer's addresses, and submitOrderWithPaymentTokens
			// later walks this array to pick the delivery and billing addresses.
			customer.setAddresses(addresses);
			
			Address address1 = null;
			Address address2 = null;
			
			// There are two possible scenarios for the addresses. Either a single address or two addresses
			// when there is no addresses simply ignore
			if (addresses == null || (addresses != null && addresses.length == 0)) {
				// do nothing
			} 
			// when only one address needs to be inserted
			else if (addresses == null || (addresses != null && addresses.length == 1)) {
				
				if (debug) {
					website.writeToLog("submitCompletedOrder: 70: setting addresses: " + addresses[0]);
				}
				
				// add the addresses to the database and retrieve them
				// uses the same address for each (i.e., a single address used for both billing and delivery)
				address1 = addAddress(addresses[0], customer);
				// The first call inserts the row and writes the new id into addresses[0], so this
				// second call sees a non-zero id, skips the insert and only adds classification
				// rows for the object's types; address1 and address2 therefore refer to the same
				// object. Each call uses and commits its own connection.
				address2 = addAddress(addresses[0], customer);
				
				// allocate the customer address types
				address1.setAddressType(new AddressType(AddressClsfn.ADDRESS_TYPE_BILLING, "Billing"));
				// Both setters act on that one object, so its single id becomes both the billing
				// and the delivery id below.
				address2.setAddressType(new AddressType(AddressClsfn.ADDRESS_TYPE_DELIVERY, "Delivery"));
								
				// now set the billing and delivery address in the customer.
				customer.setBillingAddressId(address1.getId());
				customer.setDeliveryAddressId(address2.getId());
			}
			// there should be two addresses
			else if (addresses != null && addresses.length >= 2) {
				if (debug) {
					website.writeToLog("submitCompletedOrder: 80: setting addresses: " + addresses[0]);
				}
				
				if (debug) {
					website.writeToLog("submitCompletedOrder: 90: setting addresses: " + addresses[1]);
				}
				
				// The first address becomes billing and the second delivery; further addresses are
				// not inserted here but stay on the customer, and submitOrderWithPaymentTokens
				// inserts any that still have id 0.
				address1 = addAddress(addresses[0], customer);
				address2 = addAddress(addresses[1], customer);
				
				// allocate the customer address types
				address1.setAddressType(new AddressType(AddressClsfn.ADDRESS_TYPE_BILLING, "Billing"));
				address2.setAddressType(new AddressType(AddressClsfn.ADDRESS_TYPE_DELIVERY, "Delivery"));
				
				// now set the billing and delivery address in the customer.
				// In this version of the method, both addresses passed in will be used.
				customer.setBillingAddressId(address1.getId());
				customer.setDeliveryAddressId(address2.getId());
			}

			
			if (debug) {
				website.writeToLog("submitCompletedOrder: 95: address1.getId(): " + address1.getId()
						+ "    address2.getId(): " + address2.getId());
			}
			
			writeDebugString(website, "submitCompletedOrder:140");
			
			if (debug) {
				website.writeToLog("submitCompletedOrder: 100: adding order");
			}
			
			// The payment-authorised status makes addToBasket run pre-payment processing and send
			// the payment notification after the basket is saved.
			Order order = new Order();
			order.setCustomer(customer);
			order.setOrderStatusCode(OrderTracking.TYPE_PAYMENT_AUTHORISED);
			// The delivery charge travels with the order; submitOrderWithPaymentTokens fixes it on
			// the basket unless the order asks for automatic calculation.
			order.setDeliveryCharge(deliveryCharge);
			order.setTotalPrice(totalPrice);
			order.setProducts(products);

			writeDebugString(website, "submitCompletedOrder:150");
			
			if (debug) {
				website.writeToLog("submitCompletedOrder: 110: submitting order");
			}				
			
			// submit the order
			Order submittedOrder = submitOrder(order);
			
			writeDebugString(website, "submitCompletedOrder:160");
			
			// submitOrder returns the same Order object with the new transaction id set as its id.
			if (submittedOrder != null)
				orderId = submittedOrder.getId();
		
			writeDebugString(website, "submitCompletedOrder:170");
			
			// add the payment tokens if they have been supplied
			if(paymentTokens != null){
				// Tokens are stored on a separate connection after the order has been committed,
				// so a failure here leaves the order saved while this call reports an error.
				addPaymentTokens(paymentTokens);
			}
			
			writeDebugString(website, "submitCompletedOrder:180");
			
			if (debug) {
				website.writeToLog("submitCompletedOrder: 120: done");
			}
		} catch(Exception ee){
			// The exception is logged and wrapped again whatever its type.
			website.writeToLog(ee);
			writeDebugString(website, "submitCompletedOrder:190");
			throw(new WebServiceException(ee));
		}
		
		writeDebugString(website, "submitCompletedOrder:200");
		return orderId;
	}
	
	/**
	 *  Submits the order without payment tokens. Only allowed while the website is in test mode.
	 *  
	 * @param order
	 * @return Order
	 * @throws WebServiceException
	 */
	public Order submitOrder(Order order)throws WebServiceException{
		
	//Determine if this is a test run or not.
	//if not we quit instantly.
	//Otherwise we continue as normal

		if (! website.getTestMode().equals("100"))
		{
			// Any test mode other than "100" is refused before any session or connection is
			// created; getTestMode must not return null.
			throw (new WebServiceException("Access denied! Please pass authentication token as first parameter and try again!"));
		}
		
		// Same path as the token variant, with no tokens.
		return submitOrderWithPaymentTokens(order, null);
	}

	
	
	// Address type ids treated as billing addresses
	
	// Address type ids treated as delivery addresses
	
    public Order submitOrderWithPaymentTokens(Order order, PaymentTokens p_tokens) throws WebServiceException
    {
    	// Saves an order through a ShoppingBasket on one pooled connection. The customer is
    	// matched by email or inserted; addresses are inserted or matched to the customer's preset
    	// delivery and billing ids; each chosen address is given the delivery or billing type it
    	// is used as; and addToBasket fills and saves the basket. Work done on this connection
    	// before addToBasket's own commit is committed there, so the final commit covers only
    	// later steps and the rollback on failure reaches only uncommitted work.
    	Connection connection = null;
   	
    	try
    	{
    		Customer customer;
    		Address deliveryAddress = null;
    		Address billingAddress = null;
    		
			writeDebugString(website, "submitOrder:10");
			
    		UserSession session = new UserSession();
    		
    		writeDebugString(website, "submitOrder:20");
    		
    		session.initialise(website);
    		
    		writeDebugString(website, "submitOrder:30");
    		
    		ShoppingBasket basket = new ShoppingBasket(session);
    		
    		writeDebugString(website, "submitOrder:40");
    		
    		// Without automatic calculation the order's own delivery charge is fixed on the
    		// basket.
    		if(!order.isAutoCalcDeliveryCharge())
    		{
    			basket.setFixedDeliveryCharge(order.getDeliveryCharge());
    			
    			writeDebugString(website, "submitOrder:50");
    		}
    		
    		session.setShoppingBasket(basket);
    		
    		writeDebugString(website, "submitOrder:60");
    		
        	basket.buildConsoleTableModel();
        	
        	writeDebugString(website, "submitOrder:70");
        	
        	Product products[] = order.getProducts();
        	
        	writeDebugString(website, "submitOrder:80");
        	
        	// Products and customer are checked before a connection is taken, so these two
        	// failures need no rollback.
        	if(products == null)
        	{
        		throw new WebServiceException("Product details not provided");
        	}
        	
        	customer = order.getCustomer();
        	
        	writeDebugString(website, "submitOrder:90");
        	
        	if(customer == null)
        	{
        		throw new WebServiceException("Customer details not provided");
        	}
        	
        	writeDebugString(website, "submitOrder:100");
        	
            // This connection carries the customer and address inserts, the basket save and the
            // final commit.
            connection = website.getConnection();	
            
            writeDebugString(website, "submitOrder:110");
            
            if (customer.getId() == 0)
            {            
        	    writeDebugString(website, "submitOrder:120");
    	
        	    // Matching by email goes through getCustomer on its own pooled connection; a
        	    // missing customer throws and is ignored, leaving id 0.
        	    if (customer.getEmailAddress() != null && !customer.getEmailAddress().trim().equals(""))
        	    {
        	    	try
        	    	{
        	    		writeDebugString(website, "submitOrder:130");
        	    	    Customer existingCustomer = this.getCustomer(customer.getEmailAddress(), false);
        	    	
        	    	    writeDebugString(website, "submitOrder:140");
        	    	
   		                if (existingCustomer != null && existingCustomer.getId() > 0)
		                {
        	                writeDebugString(website, "submitOrder:150");
        	    	
        	                int id = existingCustomer.getId();
    		            
        	                writeDebugString(website, "submitOrder:160");
    		            
        	                customer.setId(id);
        	            }
        	    	}
        	    	catch(Exception ee)
        	    	{
        	    		writeDebugString(website, "submitOrder:170");
        	    	}
        	    }       	    	       	
            }
            
            writeDebugString(website, "submitOrder:180");
        
            // Inserted on this connection without a commit here; addCustomer also inserts any
            // addresses already on the customer, writes their new ids into them and sets the
            // billing and delivery ids from them.
            if (customer.getId() == 0)
            {
            	customer = addCustomer(customer, connection);
        	
            	writeDebugString(website, "submitOrder:190");
            }
        
            String instructions = order.getInstructions();
            
            writeDebugString(website, "submitOrder:200");
            // The addresses and the two preset ids are read after a possible insert, so ids set by
            // addCustomer count as preset below.
            Address[] addresses = customer.getAddresses();
            
            writeDebugString(website, "submitOrder:210");
            
            int deliveryAddressId = customer.getDeliveryAddressId();
            int billingAddressId = customer.getBillingAddressId();
            
            writeDebugString(website, "submitOrder:220");
        
            // With no addresses on the object they are loaded from the database, which also stamps
            // each type with its updated time.
            if(addresses == null)
            {
        	    addresses = this.getAddresses_(customer.getId(), connection);
        	
        	    writeDebugString(website, "submitOrder:230");
            }
    
            // Each new address is inserted and, when no delivery or billing id was preset, becomes
            // the candidate for that role if it carries a matching type; a later matching address
            // replaces an earlier one. Existing addresses are chosen only by matching the preset
            // ids.
            for(Address address : addresses)
            {
        	    int id = address.getId();
        	
        	    writeDebugString(website, "submitOrder:240");
	        
        	    if(id == 0)
        	    {
        	    	// Inserted on this connection; the returned object is the same instance, now
        	    	// carrying its new id.
        	    	address = addAddress(address, customer, connection);
        		
        	    	writeDebugString(website, "submitOrder:250");
            
    		        if(deliveryAddressId == 0)
        		    {
                	    for(AddressType type : address.getAddressTypes())
                        {
                            writeDebugString(website, "submitOrder:260");
                    
		                    if(type.getId() == AddressClsfn.ADDRESS_TYPE_DEFAULT_DELIVERY ||
                               type.getId() == AddressClsfn.ADDRESS_TYPE_DELIVERY)
	                        {
        		                deliveryAddress = address;
        		                
        		                writeDebugString(website, "submitOrder:270");
		
        		                break;
	                        }
                        }
        		    }
            
        		    writeDebugString(website, "submitOrder:280");
        		    
        		    if(billingAddressId == 0)
        		    {
    			        for(AddressType type : address.getAddressTypes())
        		        {
                            writeDebugString(website, "submitOrder:290");
                    
                	        if(type.getId() == AddressClsfn.ADDRESS_TYPE_BILLING)
	                        {
        		                billingAddress = address;
        		                
        		                writeDebugString(website, "submitOrder:300");
		
        		                break;
                	        }
                        }
        		    }
        	    }
        	    else
        	    {
                    writeDebugString(website, "submitOrder:310");
        		
        	    	// An address can match both preset ids and then serves as delivery and
        	    	// billing.
        	    	if(id == deliveryAddressId)
        		    {
        		        deliveryAddress = address;
        		    }
        		
        	    	if(id == billingAddressId)
        		    {
        		        billingAddress = address;
        		    }
        	    }
            }

            writeDebugString(website, "submitOrder:320");

            // A chosen delivery address that lacks a delivery type gets DEFAULT_DELIVERY added
            // through addAddressType, so its stored classification matches its use.
            if (deliveryAddress != null)
            {
        	    boolean isDelivery = false;
        	
        	    for(AddressType type : deliveryAddress.getAddressTypes())
                {
        	    	writeDebugString(website, "submitOrder:340");
                    
                    if(type.getId() == AddressClsfn.ADDRESS_TYPE_DEFAULT_DELIVERY ||
                       type.getId() == AddressClsfn.ADDRESS_TYPE_DELIVERY)
	                {
    	                writeDebugString(website, "submitOrder:350");

    	            	isDelivery = true;	
    	                break;
	                }
                }

                writeDebugString(website, "submitOrder:360");
                
  	            if(!isDelivery)
                {
  	            	deliveryAddress = addAddressType(customer, deliveryAddress, AddressClsfn.ADDRESS_TYPE_DEFAULT_DELIVERY, connection);
    	
  	            	writeDebugString(website, "submitOrder:370");
      	        }
            }
            else
            {
        	    // Otherwise the most recently updated delivery-typed address on the Customer
        	    // object is used, with ties going to the address scanned last.
        	    deliveryAddress = getLatestAddressByTypes(customer, deliveryTypes);
        	    
        	    writeDebugString(website, "submitOrder:330");
            }
        
            writeDebugString(website, "submitOrder:380");
            
            // The billing address stands in when no delivery address was found; with neither, the
            // order is rejected.
            if(deliveryAddress == null)
            {
                deliveryAddress = billingAddress;
            }
        
            if(deliveryAddress == null)
            {
        	    writeDebugString(website, "submitOrder:390");
            	
        	    throw new WebServiceException("Delivery Address not provided");
            }
        
            writeDebugString(website, "submitOrder:400");
        
            // Blank instructions leave the basket note unset.
            if(instructions != null && !instructions.equalsIgnoreCase(""))
            {
            	writeDebugString(website, "submitOrder:410");
            
            	basket.setTransactionNote(instructions);
            }

            writeDebugString(website, "submitOrder:420");
        
            // A chosen billing address that lacks the billing type gets it added, mirroring the
            // delivery check above.
            if(billingAddress != null)
            {
        	    boolean isBilling = false;
                        
                writeDebugString(website, "submitOrder:435");
            
	            for(AddressType type : billingAddress.getAddressTypes())
            	{
            	    writeDebugString(website, "submitOrder:440");
    	        
                	if(type.getId() == AddressClsfn.ADDRESS_TYPE_BILLING)
	                {
    	            	writeDebugString(website, "submitOrder:450");
    	                isBilling = true;
    		            
    	                break;
        	        }
            	}
        	
        	    if(!isBilling)
        	    {
        		    billingAddress = addAddressType(customer, billingAddress, AddressClsfn.ADDRESS_TYPE_BILLING, connection);
        		
        		    writeDebugString(website, "submitOrder:460");
        	    }
            }
            else
            {
        	    // Falls back to the most recently updated billing-typed address held on the
        	    // Customer object.
        	    billingAddress = getLatestAddressByTypes(customer, billingTypes);
        	    
        	    writeDebugString(website, "submitOrder:430");
            }
        
        	writeDebugString(website, "submitOrder:470");
        
        	// With no billing address at all, the delivery address is given the billing type and
        	// used for both roles.
        	if(billingAddress == null)
        	{
        		billingAddress = addAddressType(customer, deliveryAddress, AddressClsfn.ADDRESS_TYPE_BILLING, connection);
        		
        		writeDebugString(website, "submitOrder:480");
        	}
        	
        	// Preset ids are kept; only missing ones are filled from the addresses chosen here.
        	if(deliveryAddressId == 0)
        	{
        		customer.setDeliveryAddressId(deliveryAddress.getId());
        		
        		writeDebugString(website, "submitOrder:490");
        	}
        	
        	if(billingAddressId == 0)
        	{
        		customer.setBillingAddressId(billingAddress.getId());
        		
        		writeDebugString(website, "submitOrder:500");
        	}
        
        	writeDebugString(website, "submitOrder:510");
        
        	int orderStatusCode = order.getOrderStatusCode();
        	
        	writeDebugString(website, "submitOrder:520");
        	
        	// An order without a status is saved as a created shopping basket, which skips the
        	// payment steps in addToBasket.
        	if(orderStatusCode == 0)
        	{
        		orderStatusCode = OrderTracking.TYPE_CREATED_SHOPPING_BASKET;
        	}
        	
        	writeDebugString(website, "submitOrder:530");

        	// The session is logged in as this customer on the same connection before the basket
        	// is saved.
        	session.login(connection, customer.getId());
        	
        	writeDebugString(website, "submitOrder:540");
        	
        	// The chosen delivery address is recorded on the session before addToBasket runs.
        	session.setDeliveryAddressId(deliveryAddress.getId());
        	
        	writeDebugString(website, "submitOrder:550");
        
        	float deliveryCharge = order.getDeliveryCharge();
        	
        	writeDebugString(website, "submitOrder:560");
        	
        	// addToBasket saves the basket, commits this connection and returns the new
        	// transaction id, which becomes the order id.
        	int orderId = addToBasket(basket, order.getProducts(), connection, session, order.getTotalPrice(), order.getEmailAddress(), orderStatusCode, deliveryCharge);
        	
        	writeDebugString(website, "submitOrder:570");
        	
        	order.setId(orderId);
        	
        	writeDebugString(website, "submitOrder:580");
        	
        	// Tokens go through their own pooled connection and are committed there, independent
        	// of this connection's commit.
        	if(p_tokens != null)
        	{
        		addPaymentTokens(p_tokens);
        		
        		writeDebugString(website, "submitOrder:590");
        	}
        	                
        	connection.commit();
        	
        	writeDebugString(website, "submitOrder:600");
    	}
    	catch(Exception e)
    	{
    		try
    		{
    			// connection is null when the failure came before getConnection; the
    			// NullPointerException is swallowed.
    			connection.rollback();
    		}
    		catch(Exception ee)
    		{
    			
    		}
    		
    		Logger.writeToLog(LogFile, e);
    		
    		writeDebugString(website, "submitOrder:610");
    		
    		// The original exception is kept as the cause and its message reused.
    		throw new WebServiceException(e.getMessage(), e);
    	}
    	finally
    	{
    		if(connection != null)
    		{
    			writeDebugString(website, "submitOrder:620");
    			
    			website.releaseConnection(connection);
    	
    			writeDebugString(website, "submitOrder:630");
    		}
    	}

    	writeDebugString(website, "submitOrder:700");
    	
        return order;
    }
    
    /**
     * Inserts a customer through a pooled connection; no commit or rollback is issued in this
     * method before the connection is released.
     */
    public Customer addCustomer(Customer customer) throws WebServiceException
    {
    	Connection connection = null;
    	
    	try
    	{
    		connection = website.getConnection();	
    	
    		customer = addCustomer(customer, connection);
    	}
    	catch(SQLException e)
    	{
    		throw new WebServiceException(e.getMessage(), e);
    	}
    	finally
    	{
    		if(connection != null)
    		{
    			website.releaseConnection(connection);
    		}
    	}
    	
    	return customer;
    }
    
    private Customer addCustomer(Customer customer, Connection connection)
        throws WebServiceException
    {
        // Instance bridge that supplies the current site's persistence manager.
        return addCustomer(customer, connection, website.getPersistenceManager());
    }
    
    /**
     * Inserts a customer row and its addresses. The email must be non-empty and not yet
     * registered, or WebServiceException is thrown; that exception and every other is rewrapped by
     * the catch with its message kept. Text values are sent as pre-quoted literals with single
     * quotes removed, so O'Neil is stored as ONeil. After the addresses are inserted, the latest
     * billing-typed and delivery-typed ones become the customer's default ids.
     */
    private static Customer addCustomer(Customer customer, Connection connection, PersistenceManager pm)
        throws WebServiceException
    {
    	int customerId = 0;
    	Address billingAddress = null;
    	Address deliveryAddress = null;
    	
        String emailAddress = customer.getEmailAddress();
        
        try
        {
            if(emailAddress != null && !emailAddress.equalsIgnoreCase("") && co.obvanex.persistence.Customer.isUniqueEmailAddress(connection, emailAddress))
            {
        	    String name = customer.getName();
	            Hashtable customerData = new Hashtable();
            
	            customerData.put("email_address", "'" + StringHelper.removeSingleQuotes(emailAddress) + "'");
	            customerData.put("name", "'" + StringHelper.removeSingleQuotes(name) + "'");
            
	            // The date of birth is skipped when null or when it is the text "null"; otherwise
	            // its string form is stored.
	            if(customer.getDateOfBirth() != null && !customer.getDateOfBirth().equals("null"))
	            {
	            	customerData.put("dob", "'" + StringHelper.removeSingleQuotes(customer.getDateOfBirth() + "") + "'");
	            }
            
	            customerData.put("gender", "'" + StringHelper.removeSingleQuotes(customer.getGender()) + "'");
            
	            // The same access type and a one-space password are written for every customer
	            // added through the service.
	            customerData.put("web_access_type_domain_id", "'1810'");
	            customerData.put("user_password", "' '");
            
                // The persistence layer returns the new customer id, which the address inserts
                // below require.
                customerId = pm.getCustomer().add(connection, customerData);
            
                customer.setId(customerId);
            
                Address[] addresses = customer.getAddresses();
            
                if(addresses != null)
                {
                    for(Address address : addresses)
                    {
                	    // Each address is inserted with this customer's id and email and gets one
                	    // classification row per type, or a single billing row when it has none.
                	    addAddress(address, customer, connection, pm);
                    }
                }
            
	            // Picks among the addresses held on the Customer object; with no addresses both
	            // defaults stay unset.
	            billingAddress = getLatestAddressByTypes(customer, billingTypes);
	    
        	    if(billingAddress != null)
	            {
        	        customer.setBillingAddressId(billingAddress.getId());
	            }
	    
        	    deliveryAddress = getLatestAddressByTypes(customer, deliveryTypes);
	    
        	    if(deliveryAddress != null)
        	    {
        		    customer.setDeliveryAddressId(deliveryAddress.getId());
        	    }
            }
            else
            {
            	throw new WebServiceException("Email Address was either empty or has already been registered");
            }                        
        }
        catch(Exception e)
        {
        	throw new WebServiceException(e.getMessage(), e);
        }
        
        return customer;
    }
    
    /**
     * Inserts one address on its own pooled connection and commits it. The inner method turns its
     * SQL errors into WebServiceException, so the SQLException handler here catches only a failing
     * connection or commit.
     */
    public Address addAddress(Address address, Customer customer)
        throws WebServiceException
    {
    	Connection connection = null;
    	
    	try
    	{
            connection = website.getConnection();
            address = addAddress(address, customer, connection);
            connection.commit();
    	}
        catch(SQLException e)
        {
        	try
        	{
        		connection.rollback();
        	}
        	catch(Exception ee)
        	{
        		
        	}
            throw new WebServiceException(e.getMessage(), e);
        }
    	finally
    	{
    		if(connection != null)
    		{
    			website.releaseConnection(connection);
    		}
    	}
        
        return address;
    }
    
    private Address addAddress(Address address, Customer customer, Connection connection)
        throws WebServiceException
    {
    	// Instance bridge that supplies the current site's persistence manager.
    	return addAddress(address, customer, connection, website.getPersistenceManager());
    }
    
    /**
     * Inserts an address when its id is 0 and records its classifications. Customer id and email
     * must be set, and a region of 0 is stored as UK mainland. The new id is written back into the
     * passed Address, so calling again with the same object adds classification rows only.
     */
    private static Address addAddress(Address address, Customer customer, Connection connection, PersistenceManager pm)
        throws WebServiceException
    {
        int addressType = 0;
        int addressId = address.getId();
        int carriageRegionId = address.getCarriageRegionId();
        int customerId = customer.getId();
        
        if(customerId == 0)
        {
        	throw new WebServiceException("Customer Id cannot be 0");
        }
        
        String emailAddress = customer.getEmailAddress();
        
        if(emailAddress == null || emailAddress.equals(""))
        {
        	throw new WebServiceException("Customer Email cannot be empty");
        }
        
        if(carriageRegionId == 0)
        {
        	carriageRegionId = Domain.CARRIAGE_REGION_UK_MAINLAND;
        }
        
        AddressType[] addressTypes = address.getAddressTypes();
        
        // Addresses without any type are classified as billing addresses
        if(addressTypes == null || addressTypes.length == 0)
        {
        	// An address without types is classified once as billing.
        	addressType = AddressClsfn.ADDRESS_TYPE_BILLING;
        }
        
        Hashtable addressTable = null;
        
        try
        {
        	if(addressId == 0)
        	{
        		addressTable = new Hashtable();
	            
        		addressTable.put("address_line1", "'" + StringHelper.removeSingleQuotes(address.getLine1()) + "'");
        		addressTable.put("address_line2", "'" + StringHelper.removeSingleQuotes(address.getLine2()) + "'");
        		// The city is stored in address_line3, which getAddresses_ reads back as the city.
        		addressTable.put("address_line3", "'" + StringHelper.removeSingleQuotes(address.getCity()) + "'");
        		addressTable.put("county", "'" + StringHelper.removeSingleQuotes(address.getCounty()) + "'");
        		addressTable.put("country", "'" + StringHelper.removeSingleQuotes(address.getCountry()) + "'");
        		// Values have their single quotes removed and are wrapped in quotes, so "St John's
        		// Rd" is stored as St Johns Rd.
        		addressTable.put("post_code", "'" + StringHelper.removeSingleQuotes(address.getPostCode()) + "'");
        		addressTable.put("telephone", "'" + StringHelper.removeSingleQuotes(address.getTelephone()) + "'");
    		
        		addressTable.put("carriage_region_domain_id", "'" + carriageRegionId + "'");
        		// The address takes the customer's email and, as contact, the customer's name
        		// rather than fields of the Address.
        		addressTable.put("email_address", "'" + StringHelper.removeSingleQuotes(emailAddress) + "'");
	
        		addressTable.put("contact", "'" + StringHelper.removeSingleQuotes(customer.getName()) + "'");
        		addressTable.put("special_instructions", "'" + StringHelper.removeSingleQuotes(address.getInstructions()) + "'");
	    
        		addressId = pm.getAddress().add(connection, addressTable);
	    
        		// Writing the id back is what lets a caller reuse the object without inserting a
        		// second row.
        		address.setId(addressId);
        	}
	
        	if(addressTypes != null && addressTypes.length > 0)
        	{            
		        for(AddressType type : addressTypes)
        		{
		        	addressType = type.getId();
		    
		        	// One customer-address classification row per type, each linking this customer
		        	// to this address.
		        	pm.getAddressClsfn().add(connection, customerId, addressId, addressType, AddressClsfn.ADDRESS_CLSFN_CUSTOMER_ADDRESS);
        		}
        	}
        	else
        	{        		
        		// addressType holds the billing default set above for the no-type case.
        		pm.getAddressClsfn().add(connection, customerId, addressId, addressType, AddressClsfn.ADDRESS_CLSFN_CUSTOMER_ADDRESS);
        	}
        }
        catch(SQLException e)
        {
            throw new WebServiceException(e.getMessage(), e);
        }
        
        return address;
    }

    /**
     * Updates an address through a pooled connection; no commit is issued before release.
     */
    public Address updateAddress(Address address, Customer customer) throws WebServiceException
    {
    	Connection connection = null;
    	
    	try
    	{
    		connection = website.getConnection();
    		
    		address = updateAddress(address, customer, connection);
    	}
    	catch(SQLException e)
    	{
    		throw new WebServiceException(e.getMessage(), e);
    	}
    	finally
    	{
    		if(connection != null)
    		{
    			website.releaseConnection(connection);
    		}
    	}
    	
    	return address;
    }


	// quotes are doubled so each value stays a single SQL literal
	private static String quoted(Object value) {
		// String.valueOf turns null into the literal 'null', so a null county is written as the
		// text null, and numbers are quoted as well: 7 becomes '7'.
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	/**
	 * Rewrites an address and brings its type classifications in line with
	 * address.getAddressTypes(). Address id, customer email and customer id must be set.
	 * Classification rows of domain 1071 are compared with the requested types: missing types are
	 * added and rows for types no longer requested are deleted.
	 */
	private Address updateAddress(Address address, Customer customer, Connection connection) throws WebServiceException {
		if(address.getId() == 0) {
			throw new WebServiceException("The address ID supplied is invalid");
		}
		if (customer.getEmailAddress() == null	||  customer.getEmailAddress().equals("")) {
			throw new WebServiceException("The Email Address supplied is invalid");
		}
		if (customer.getId() == 0) {
			throw new WebServiceException("The Customer ID supplied is invalid");
		}
		// Null types give an empty request, which makes every stored type row obsolete and deleted
		// below.
		List<Number> addressTypes = new ArrayList<Number>();
		AddressType[] types = address.getAddressTypes();
		if (types != null) {
			for(AddressType type : types) {
				addressTypes.add(type.getId());	
			}
		}

		Hashtable addressData = new Hashtable();
		// address_id is the only value not passed through quoted.
		addressData.put("address_id", address.getId());
		addressData.put("address_line1",  quoted(address.getLine1()));
		addressData.put("address_line2",  quoted(address.getLine2()));
		addressData.put("address_line3",  quoted(address.getCity()));
		addressData.put("carriage_region_domain_id", quoted(address.getCarriageRegionId()));
		addressData.put("special_instructions", quoted(address.getInstructions()));
		addressData.put("contact", quoted(customer.getName()));
		addressData.put("country",  quoted(address.getCountry()));
		addressData.put("county",   quoted(address.getCounty()));
		addressData.put("email_address", quoted(customer.getEmailAddress()));
		addressData.put("post_code",  quoted(address.getPostCode()));
		addressData.put("telephone", quoted(address.getTelephone()));

		try {

			// update the address
			StringBuilder whereClause = new StringBuilder();
			// The address id is an int, so only digits reach these where clauses.
			whereClause.append("where ").append("address_id").append(" = ")
			.append(address.getId());
			whereClause.append(" and ").append("address_clsfn_domain_id").append(" = ")
			.append(1072);

			// the address row is only updated when it has no classification of domain 1072
			Vector addressClsfns = website.getPersistenceManager().getAddressClsfn().getRows(whereClause.toString());
			if (addressClsfns == null || addressClsfns.size() == 0) {
				website.getPersistenceManager().getAddress().update(connection, addressData);
			}

			whereClause.setLength(0);
			whereClause.append("where ").append("address_id").append(" = ")
			.append(address.getId());
			whereClause.append(" and ").append("address_clsfn_domain_id").append(" = ")
			.append(1071);

			// retrieve the address types
			addressClsfns = website.getPersistenceManager().getAddressClsfn().getRows(whereClause.toString());

			// Example: stored types {Billing, Delivery} and requested {Delivery, Default delivery}
			// remove the Billing row and add Default delivery. With no stored rows every requested
			// type is added, and a type listed twice in the request and not yet stored is added
			// twice.
			List<Number> typesToRemove = new ArrayList<Number>();
			List<Number> typesToAdd;
			
			if (addressClsfns.size() > 0) {
				List<Number> currentTypes = new ArrayList<Number>();
				typesToAdd = new ArrayList<Number>();

				// Look through the addressClslfn rows & work out which types are obsolite
				for (Object obj : addressClsfns) {
					Hashtable clsfn = (Hashtable)obj;
					if (clsfn != null && clsfn.size() > 0) {
						String alias = website.getPersistenceManager().getAddressClsfn().getAlias();

						// The row id is what delete needs, while the type id is what is compared
						// against the request.
						Number id = (Number)clsfn.get(alias + "." + "address_clsfn_id");
						Number typeId = (Number)clsfn.get(alias + "." + "address_type_domain_id");

						if (typeId != null) {
							currentTypes.add(typeId);
							if (!addressTypes.contains(typeId)) {
								typesToRemove.add(id);
							}
						}
					}
				}

				// work out wich of the types we need to add to the db as an addressClsfn
				for (Number typeId : addressTypes) {
					if (!currentTypes.contains(typeId)) {
						typesToAdd.add(typeId);
					}
				}

			} else {
				typesToAdd = addressTypes; 		
			}

			// add the relevant rows
			for (Number addressType : typesToAdd) {
				// Inserts use the given connection and are committed by whoever owns it.
				website.getPersistenceManager().getAddressClsfn().add(connection, customer.getId(), address.getId(), addressType.intValue(), AddressClsfn.ADDRESS_CLSFN_CUSTOMER_ADDRESS);
			}

			// delete the obsolite addressClfsn rows
			for (Number id : typesToRemove) {
				// Deletes go through the persistence layer by row id without the connection passed
				// in.
				website.getPersistenceManager().getAddressClsfn().delete(id.intValue());
			}

		} catch(SQLException e) {
			throw new WebServiceException("unable to update Address, " + e.getMessage(),e);
		}
		return address;
	}


	/**
	 * Rewrites a customer's email, date of birth, gender and name by id. Each value goes through
	 * quoted, so an absent date of birth or gender is written as the text 'null'. The update runs
	 * on a pooled connection that is released without a commit in this method.
	 */
	public Customer updateCustomer(Customer customer) throws WebServiceException {
		Connection conn = null;
		if (customer.getId() == 0) {
			throw new WebServiceException("Customer Id provided is invalid");
		}
		if (customer.getEmailAddress() == null	||  customer.getEmailAddress().equals("")) {
			throw new WebServiceException("Customer Email Address provided is invalid");
		}

		Hashtable customerData = new Hashtable();
		customerData.put("customer_id", quoted(customer.getId()));
		customerData.put("email_address",  quoted(customer.getEmailAddress()));
		customerData.put("dob", quoted(customer.getDateOfBirth()));		
		customerData.put("gender", quoted(customer.getGender()));	
		customerData.put("name", quoted(customer.getName()));	

		try{
			conn = website.getConnection();
			website.getPersistenceManager().getCustomer().update(conn, customerData);
		}catch (SQLException e) {
			throw new WebServiceException(e);
		} finally {
			if (conn != null) {
				website.releaseConnection(conn);
			}
		}
		return customer;
	}


	/**
	 * Looks up a customer by email on its own pooled connection; a missing customer surfaces as
	 * WebServiceException from the inner method.
	 */
	public Customer getCustomer(String emailAddress, boolean incAddressDetails) throws WebServiceException {

		Connection connection = null;
		Customer customer = null;

		try {

			connection = website.getConnection();
			customer = getCustomer(emailAddress, incAddressDetails, connection);

		} catch (SQLException e) {
			website.writeToLog(e);
			throw new WebServiceException(e.getMessage(), e);
		} finally {
			if (connection != null) {
				website.releaseConnection(connection);
			}
		}

		return customer;
	}

	/**
	 * Reads the first customer row with exactly this email and fills id, name, gender and date of
	 * birth, leaving defaults for absent columns. With incAddressDetails the stored addresses are
	 * loaded and the most recently classified billing and delivery addresses become the default
	 * ids; a billing type updated at time 11 on one address beats one updated at time 10 on
	 * another.
	 */
	private Customer getCustomer(String emailAddress, boolean incAddressDetails, Connection connection) throws WebServiceException {

		Customer customer = new Customer();
		Object temp = null;
		String name = "";
		Date dateOfBirth =null;
		String gender="";
		Integer customerId= new Integer(0);

		try {

			// quotes are doubled so the address stays a single SQL literal
			String whereClause = "where email_address = " + "'" + String.valueOf(emailAddress).replace("'", "''") + "'";
			// With several customers sharing an email, the first row returned decides.
			Vector customers = website.getPersistenceManager().getCustomer().getRows(connection, whereClause);
			if (customers.size() > 0) {

				Hashtable customerData = (Hashtable)customers.get(0);
				String alias = website.getPersistenceManager().getCustomer().getAlias();

				temp = customerData.get(alias + "." + "customer_id");
				if (temp != null) {
					// customer_id must arrive as an Integer; another numeric type fails this cast.
					customerId = (Integer)temp;
					temp = null;
				}

				temp = customerData.get(alias + "." + "name");
				if (temp != null) {
					name = (String)temp;
					temp = null;
				}

				temp = customerData.get(alias + "." + "gender");
				if (temp != null) {
					gender = (String)temp;
					temp = null;
				}

				temp = customerData.get(alias + "." + "dob");
				if (temp != null) {
					dateOfBirth = (Date)temp;
					temp = null;
				}
			} else {
				// Thrown inside the try, but only SQLException is caught below, so it reaches the
				// caller unchanged.
				throw new WebServiceException("No customer information found for email address " + emailAddress);
			}

			customer.setId(customerId);
			customer.setEmailAddress(emailAddress);
			customer.setName(name);
			customer.setGender(gender);
			customer.setDateOfBirth(dateOfBirth);

			if (incAddressDetails) {
				Address[] addresses = null;
				// getAddresses_ returns an empty array rather than null for a customer without
				// addresses, so the null check does not skip that case.
				addresses = getAddresses_(customer.getId(), connection);
				if (addresses != null) {
					customer.setAddresses(addresses);

					Address billingAddress = WebServiceAxis1.getLatestAddressByTypes(customer, billingTypes);
					if (billingAddress != null) {
						customer.setBillingAddressId(billingAddress.getId());
					}
					Address deliveryAddress = WebServiceAxis1.getLatestAddressByTypes(customer, deliveryTypes);
					if (deliveryAddress != null) {
						customer.setDeliveryAddressId(deliveryAddress.getId());
					}
				}
			}
		} catch (SQLException e) {
			throw new WebServiceException(e.getMessage(), e);
		}

		return customer;
	}

	/**
	 * @return the address types ordered by type ascending
	 * @throws WebServiceException
	 */
	public AddressType[] getAddressTypes() throws WebServiceException{
		// Pooled-connection wrapper around the private lookup.
		AddressType[] types = null;
		Connection connection = null;
		try {
			connection = website.getConnection();
			types = getAddressTypes(connection);
		} catch (SQLException e) {
			throw new WebServiceException(e.getMessage(), e);
		} finally {
			if (connection != null) {
				website.releaseConnection(connection);
			}
		}
		return types;
	}

	/**
	 * @param connection
	 * @return the address types ordered by type ascending
	 * @throws WebServiceException
	 */
	private AddressType[] getAddressTypes(Connection connection) throws WebServiceException{
		// Address types are the domain type 6 rows in id order. Null is returned when there are
		// none, and callers that iterate the result, such as addAddressType and getAddresses_,
		// need at least one row.
		AddressType[] types = null;
		PreparedStatement pstmt = null;
		List<AddressType> list = new ArrayList<AddressType>();

		StringBuffer sql = new StringBuffer();
		sql.append("select domain_id, domain_description from domain_data where domain_type_domain_id = 6 ");
		sql.append("order by domain_id asc");
		try {
			pstmt = connection.prepareStatement(sql.toString());
			ResultSet rs = pstmt.executeQuery();
			while (rs.next()) {
				// store the address type data based on the row provided
				AddressType type = new AddressType();
				type.setId(rs.getInt("domain_id"));
				type.setDescription(rs.getString("domain_description"));
				list.add(type);
			}
			rs.close();

		} catch (SQLException e) {
			throw new WebServiceException("unable to retrieve the data from the database", e);
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException e) {
					throw new WebServiceException("unable to close the database statement", e);
				}
			}
		}
		if (list.size() > 0) {
			types = list.toArray(new AddressType[list.size()]);
		}
		return types;
	}	

	/**
	 * Finds the classification row linking a product to a parent. With a parent id only that link
	 * matches; with 0 any link of the product can match, and since there is no ORDER BY the
	 * database decides which. A result of 0 means no link; a product id of 0 is rejected.
	 */
	private int getProductClsfnId(int productId, int parentProductId) throws WebServiceException {
		// retrieve the product class fcn ID

		int productClsfnId = 0;
		Connection connection = null;
		PreparedStatement pstmt = null;

		if (productId == 0) {
			throw new WebServiceException("invalid product ID/Code");
		}

		StringBuffer sql = new StringBuffer();
		sql.append("select vendor_article_clsfn_id from vendor_article_clsfn ");
		sql.append("where vendor_article_id2 = ? ");
		// The parent condition and its parameter are added together, so the placeholder count
		// always matches the bound values.
		if (parentProductId > 0) {
			sql.append("and vendor_article_id1 = ?");
		}

		try {
			connection = website.getConnection();
			pstmt = connection.prepareStatement(sql.toString());
			pstmt.setInt(1, productId);
			if (parentProductId > 0) {
				pstmt.setInt(2, parentProductId);
			}

			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {
				productClsfnId = rs.getInt(1);
			}

			rs.close();
		} catch (SQLException e) {
			throw new WebServiceException("unable to retrieve the data from the database", e);
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException e) {
					throw new WebServiceException("unable to close the database connection", e);
				}
			}
			if (connection != null) {
				website.releaseConnection(connection);
			}
		}
		return productClsfnId;
	}	

	/**
	 * Code first: a code that resolves wins, otherwise the given id is used. Code "ABC" unknown
	 * with id 17 gives 17; an empty code with id 0 gives 0.
	 */
	private int getProductId(String productCode, int id) throws WebServiceException {
		int productId = 0;
		if ((productCode != null) && (!productCode.equals(""))) { 
			productId = convertProductCodeToId(productCode);
		}

		if (productId == 0) {
			productId = id;
		}

		return productId;
	}

	/**
	 * Barcode lookup that treats no match as an error, so addToBasket fails when neither id, code
	 * nor barcode identifies a product.
	 */
	private int getProductId(String barCode) throws WebServiceException {
		int productId = 0;
		if ((barCode != null) && (!barCode.equals(""))) { 
			productId = convertBarCodeToId(barCode);
		}
        if (productId == 0)
        	throw new WebServiceException("Invalid product ID!");
		return productId;
	}

	/**
	 * The loop keeps the last matching row, so with duplicate barcodes the id from the final row
	 * wins. The connection is closed directly rather than passed to releaseConnection, and close
	 * errors are only printed.
	 */
	private int convertBarCodeToId(String barCode) throws WebServiceException {

		int productId = 0;
		String sql = "Select va.vendor_article_id from vendor_article va where va.barcode = ?";

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = website.getConnection();

			stmt = conn.prepareStatement(sql);
			stmt.setString(1, barCode);
			rs = stmt.executeQuery();

			while (rs.next()) {
				productId = rs.getInt(1);
			}
		}catch (SQLException se) {
			throw new WebServiceException("Unable to retrieve the Id for the barcode '" + barCode + "'", se);
		} finally {
			try {
				if (conn != null) {
					conn.close();
					conn = null;
				}
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return productId;
	}

	/**
	 * Reports an order's most advanced status: tracking rows are joined to their domain data and
	 * sorted by domain_value descending, and the first row gives code and description. An order
	 * with no tracking rows returns the StatusCode as constructed.
	 */
	public StatusCode trackOrder(int orderId) throws WebServiceException {

		StatusCode code = new StatusCode();

		Connection connection = null;

		try {

		      // Ids of 0 or below are refused before a connection is taken; the exception is
		      // rewrapped by the catch with its message kept.
		      if (orderId <= 0) {
		          throw new WebServiceException("Order ID must be greater than 0");
		        }
		        connection = website.getConnection();

		        Statement stmt = connection.createStatement();
		        try {
		          StringBuilder sql = new StringBuilder();

		          // The order id is an int, so only digits reach the concatenated condition.
		          sql.append("select d.domain_id,d.domain_description,d.domain_value").append(" from ").append("order_tracking").append(" ot, ").append("domain_data").append(" d where d.domain_id = ot.order_tracking_type_domain_id").append(" and ot.transaction_id = ").append(orderId).append(" ORDER BY d.").append("domain_value").append(" desc");

		          ResultSet rs = stmt.executeQuery(sql.toString());
		          if (rs.next()) {
		            code.setCode(rs.getInt(1));
		            code.setDescription(rs.getString(2));
		        }
			      	// Returning inside the inner try still runs the inner finally, which closes
			      	// the statement, and the outer finally, which releases the connection.
			      	return code;
		        }
		        finally
		        {
		          stmt.close();
		        }
		      }
		      catch (Exception e) {
		        throw new WebServiceException(e.getMessage(), e);
		      } finally {
		        if (connection != null)
		          website.releaseConnection(connection);
		      }
	}

	/**
	 * @param productCode the product code
	 * @return the product ID or zero if the product code cannot be matched
	 * @throws WebServiceException
	 */
	private int convertProductCodeToId(String productCode) throws WebServiceException{

		// Returns the first matching row's id, or 0 when the code matches nothing; a null code
		// matches nothing either.
		int id =0;
		Connection conn = null;
		PreparedStatement stmt = null;

		try {

			String sql = "select vendor_article_id from vendor_article where vendor_article_code = ?"; 

			conn = website.getConnection();

			stmt = conn.prepareStatement(sql);
			stmt.setString(1, productCode);
			ResultSet rs = stmt.executeQuery();

			if (rs.next()) {
				id = rs.getInt(1);
			} 

		} catch (SQLException e){
			throw new WebServiceException("Unable to retrieve the Id for the product code '" + productCode + "'", e);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					throw new WebServiceException("unable to close the database connection", e);
				}
			}
			if (conn != null) {
				website.releaseConnection(conn);
			}
		}
		return id;
	}

	public Product[] getProducts() throws WebServiceException {
		// No request means the default filter built in getProducts, with 99999 as the row limit.
		return getProducts(null, 99999);
	}

	public Product[] getProductsLimitedTo(int limit) throws WebServiceException {
		// The limit goes to getHTMLArticleList or to each level of the recursive walk.
		return getProducts(null, limit);
	}

	public Product[] getProductsUsingRequest(ProductRequest request) throws WebServiceException {
		// Passing a request switches getProducts into filtered mode, where allLevels selects the
		// recursive walk.
		return getProducts(request, 99999);
	}



	/**
	 * Get a list of all of the product details
	 * 
	 * @param request
	 * @param limit
	 * @return a list of product details
	 * @throws WebServiceException
	 */
	private Product[] getProducts(ProductRequest request, int limit) throws WebServiceException
	{
		// Lists products as Product objects. Rows come either from one getHTMLArticleList call or,
		// for a caller's request with allLevels, from getProductsRecursively. Each kept row is
		// enriched with master, child, option and category-path data over its own connection,
		// priced through the basket's discount schemes and copied into a Product.
		List<Product> products = null;
		
		try
		{
			// Make sure that we support out of stock items
			// for the web service request.
			if(website.isShowOutOfStockItems() == false)
			{
				// These flags are set on the shared WebSite and not restored, so they stay on for
				// everything else using that site.
				website.setShowOutOfStockItems(true);
			}
			
			if(website.isIncludeOptionsInIndexListing() == false)
			{
				website.setIncludeOptionsInIndexListing(true);
			}
			
			List productList = null;
			
			boolean filterCriteriaPassed = true;
			
			if(request == null)
			{
				// filterCriteriaPassed stays false for the default request, which sends it down
				// the single-call branch even though allLevels is true.
				filterCriteriaPassed = false;
				// Make up the request object ...
				request = new ProductRequest();
				request.setIncCategories(false);
				request.setIncProducts(true);
				request.setIncImage(false);
				request.setIncSets(false);
				request.setFromPrice(0);
				request.setToPrice(100000000f);
				request.setAllLevels(true);
				request.setSearchString("");
				request.setParentId(0);
			}

			// A site whose status is not 1 is replaced by a fresh one from the initialiser, and
			// this instance keeps using the replacement.
			if(website == null || !(website.getWebsiteStatus() == 1))
			{
				if(website == null)
				{
					Logger.writeToLog("log.txt", new Exception("UserSession cannot initialise as website object is null."));
				}
				else
				{
					website = WebServiceInitialiser.initialiseWebsite(null);
					website.writeToLog("WEBSERVICE RE-INITIALISED");
				}
			}

			UserSession session = new UserSession();
			session.initialise(website);

			ShoppingBasket basket = new ShoppingBasket(session);

			ArticleDetail ad = new ArticleDetail(session);

			try
			{
				int parentId = request.getParentId();
				boolean incProducts = request.isIncProducts();
				boolean incCategories = request.isIncCategories();
				boolean incSets = request.isIncSets();
				boolean allLevels = request.isAllLevels();

				// If the parent is zero (0), this indicates
				// the root classification ...
				if(parentId == 0)
				{
					// A parent of 0 means the site's root classification.
					parentId = website.getRootId();
				}

				if(filterCriteriaPassed && allLevels)
				{
					productList =
						this.getProductsRecursively (
								parentId, // parent
								request.getSearchString(), // search string
								request.getFromPrice(), // from price
								request.getToPrice(), // to price
								ad,
								incProducts, // inc products?
								incCategories, // inc categories?
								incSets, // inc sets?
								limit);
				}
				else
				{
					// The flat branch passes the request's search text, price range and limit
					// straight to getHTMLArticleList and copies the returned Vector into a list.
					productList =
						new ArrayList<Object>(ad.getHTMLArticleList(
							parentId, // parent
							-1,
							request.getSearchString(), // search string
							null,
							true,
							request.getFromPrice(), // from price
							request.getToPrice(), // to price
							limit,
							null,
							null,
							null,
							null,
							null,
							null,
							true));
				}

				if (productList != null)
				{
					products = new ArrayList<Product>();
					Iterator i = productList.iterator();
					
					Hashtable data_row = null;
					
					Product product = null;
					while (i.hasNext())
					{
						// Item count starts at 1 for every row and changes only for article sets
						// below.
						Integer itemCount = new Integer(1);
						boolean addProduct = false;
						product = new Product();
						
						data_row = (Hashtable) i.next ();
						
						Integer productTypeInt = (Integer) data_row.get ("article_type_domain_id");
						
						// With allLevels every row is kept, since the recursive walk already
						// filtered by type; the default request also has allLevels set, so its
						// flat list is kept unfiltered. Without allLevels a row is kept only when
						// its type matches an include flag.
						if(allLevels)
						{
							addProduct = true;
						}
						else
						{
							if(productTypeInt.intValue() == Article.ARTICLE_TYPE_CLASSIFICATION
									&&
								incCategories)
							{
								addProduct = true;
							}
							
							if(productTypeInt.intValue() == Article.ARTICLE_TYPE_CLASSIFICATION_ARTICLE_SET
									&&
								incSets)
							{
								addProduct = true;
							}
							
							if((productTypeInt.intValue() == Article.ARTICLE_TYPE_STANDARD_ARTICLE
										||
									productTypeInt.intValue() == Article.ARTICLE_TYPE_OPTIONS)
									&&
								incProducts)
							{
								addProduct = true;
							}
						}

						if(addProduct)
						{
			                // Primary data
			                Integer productId = (Integer) data_row.get ("vendor_article_id");
			                String productCode = (String) data_row.get ("vendor_article_code");
			                String shortDesc = (String) data_row.get ("vendor_article_short_desc");
			                String longDesc = (String) data_row.get ("vendor_article_description");
			                int masterProductId = 0;
			                boolean isVariation = false;
			                int optionSetId = 0;
			                String optionSetName = null;
			                int optionId = 0;
			                String optionName = null;
			                Connection conn = null;
			                Integer[] childVendorArticleIds = null;
			                String[] fullPaths = null;
			                try
			                {
			                	// Failures in these lookups are logged, child ids are cleared, and
			                	// the product is still returned with whatever was gathered before
			                	// the failure.
			                	conn = website.getConnection();
			                	masterProductId = VendorArticleClsfn.getMasterVendorArticleId(conn, productId, null);
			                	ArrayList<Integer> childVaIds = VendorArticleClsfn.getChildVendorArticleIds(conn, productId, null);
			                	if(childVaIds != null)
			                	{
			                		childVendorArticleIds = new Integer[(childVaIds.size())];
			                		int count = 0;
			                		for(Integer childVaId : childVaIds)
			                		{
			                			childVendorArticleIds[count++] = childVaId;
			                		}
			                	}
			                	isVariation = VendorArticle.isOption(conn, productId.intValue());
			                	// The option set id and name.
			                	Pair p = VendorArticleClsfn.getOptionSetIdAndName(conn, productId);
			                	if(p != null)
			                	{
			                		try
			                		{
			                			// Option set and option ids arrive as Pair elements and
			                			// are parsed from their text; a bad value is logged and
			                			// reset to 0 with a null name.
			                			optionSetId = Integer.parseInt((p.get(0) + ""));
			                			optionSetName = p.get(1) + "";
			                		}
			                		catch(Exception ee)
			                		{
			                			ee.printStackTrace();
			                			website.writeToLog(ee);
				                		optionSetId = 0;
			                			optionSetName = null;
			                		}
			                	}
			                	
			                	// The option id and name.
			                	p = VendorArticleClsfn.getOptionIdAndName(conn, productId);
			                	if(p != null)
			                	{
			                		try
			                		{
			                			optionId = Integer.parseInt((p.get(0) + ""));
			                			optionName = p.get(1) + "";
			                		}
			                		catch(Exception ee)
			                		{
			                			ee.printStackTrace();
			                			website.writeToLog(ee);
			                			optionId = 0;
			                			optionName = null;
			                		}
			                	}
			                	
			                	// Category paths for the product, one per classification chain, in
			                	// the "->" format of getProductFullPath.
			                	ArrayList<String> fullPathsAl = getProductFullPath(conn, productId);

			                	if(fullPathsAl != null)
			                	{
			                		fullPaths = new String[(fullPathsAl.size())];
			                		int count = 0;
			                		for(String fullPath : fullPathsAl)
			                		{
			                			fullPaths[count++] = fullPath;
			                		}
			                	}
			                }
			                catch(Exception eer)
			                {
			                	ExceptionManager.writeToErrorLog(eer);
			                	childVendorArticleIds = null;
			                }
			                finally
			                {
			                	try
			                	{
				                	website.releaseConnection(conn);
			                	}
			                	catch(Exception ee)
			                	{
			                		
			                	}
			                }
			                
			                // Secondary data
			                BigDecimal stdPrice = (BigDecimal) data_row.get ("price");
			                // price, rrp and vendor_article_clsfn_id must be present in the row,
			                // as they are dereferenced below without null checks.
			                BigDecimal rrp = (BigDecimal) data_row.get ("rrp");
			                BigDecimal quantity = (BigDecimal) data_row.get ("quantity");
			                Integer vendorArticleClsfnId = (Integer) data_row.get ("vendor_article_clsfn_id");
			                Integer imageId = (Integer) data_row.get ("blob_storage_id");
			                Integer parentId2 = (Integer) data_row.get ("parent_vendor_article_id");
			                String barCode = data_row.containsKey("barcode") ? ((String) data_row.get ("barcode")) : "";
			                Integer orderType = (Integer) data_row.get ("order_type_domain_id");
			                
			                // For an article set, item count, quantity and price are replaced by
			                // the count, total quantity and price of its contents.
			                if(productTypeInt.intValue() == Article.ARTICLE_TYPE_CLASSIFICATION_ARTICLE_SET)
			                {
			                	// Get the total quantity of the articles in the set ...
			                	Triplet t = ad.getArticleSetContentsCountPriceAndQuantity(productId);
			                	Number qTemp = (Number) t.get(1);
			                	itemCount = (Integer) t.get(0);
			                	quantity = new BigDecimal(qTemp.intValue ());
			                	stdPrice = (BigDecimal) t.get(2);
			                }

			                if(productTypeInt.intValue() == Article.ARTICLE_TYPE_CLASSIFICATION_ARTICLE_SET)
			                {
			                	// Get the total quantity of the articles in the set ...
			                	Triplet t = ad.getArticleSetContentsCountPriceAndQuantity(productId);
			                	Integer qTemp = (Integer) t.get(1);
			                	itemCount = (Integer) t.get(0);
			                	quantity = new BigDecimal(qTemp.intValue ());
			                	stdPrice = (BigDecimal) t.get(2);
			                }

			                BigDecimal discountPrice = null;

			             	// Discounts are evaluated for quantity 1 with the standard price as
			             	// both prices; element 2 of the Triplet is the discounted price that
			             	// becomes the product's price.
			             	Triplet t =
			                	basket.getDiscountSchemesForVendorArticle(
			                			productId.intValue(),
			                			1, // we always use 1
			                			stdPrice.floatValue(),
			                			stdPrice.floatValue(),
			                			vendorArticleClsfnId.intValue());

			             	discountPrice = (BigDecimal) t.get(2);

			            	product.setId(productId.intValue());
			            	product.setProductCode(productCode);
			                product.setShortDescription(shortDesc);
			                product.setLongDescription(longDesc);
			                product.setProductType(productTypeInt);
				            
			                // Both the instance switch and the request flag must be on for image
			                // data to be fetched; the image id is copied either way.
			                if(allowRetrievalOfImages && request.isIncImage())
			                {
			                	product.setImage(ad.getImage(imageId));
			                }
			                product.setParentProductId(parentId2);
			                // Half-even rounding to two places: 3.145 becomes 3.14 and 3.155
			                // becomes 3.16 when the BigDecimal holds those values exactly.
			                product.setPrice(discountPrice.setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue());
			                product.setRrp(rrp.setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue());
			                product.setQuantity(quantity.intValue ());
			                product.setItemCount(itemCount.intValue ());
			                product.setBarCode(barCode);
			                if(orderType != null)
			                {
			                	product.setOrderType(orderType);
			                }
			                if(imageId != null)
			                {
			                	product.setImageId(imageId.intValue());
			                }
			                
			                product.setMasterProductId(masterProductId);
			                product.setChildProductIds(childVendorArticleIds);
			                product.setVariation(isVariation);
			                product.setOptionSetId(optionSetId);
			                product.setOptionSetName(optionSetName);
			                product.setOptionId(optionId);
			                product.setOptionName(optionName);
			                product.setFullProductPathsArray(fullPaths);
			                products.add(product);
						}
					}
				}
			}
			catch (Exception e)
			{
				try
				{
					if(website != null)
					{
						website.writeToLog(e);
					}
				}
				catch(Exception eer)
				{
					
				}
				// Logged here and again by the outer catch before being wrapped.
				throw e;
			}
		}
		catch(Exception ee)
		{
			try
			{
				if(website != null)
				{
					website.writeToLog(ee);
				}
			}
			catch(Exception eer)
			{
				
			}
			throw new WebServiceException(ee.getMessage(), ee);
		}

		return products.toArray (new Product[products.size()]);
	}

	/**
	 * Get products recursively
	 * 
	 * @param parentId
	 * @param searchStr
	 * @param fromPrice
	 * @param toPrice
	 * @param ad
	 * @param incProducts
	 * @param incCategories
	 * @param incSets
	 * @param limit
	 * @return a list of products
	 * @throws InstantiationException
	 * @throws ClassNotFoundException
	 * @throws IllegalAccessException
	 * @throws IOException
	 * @throws Exception
	 */
	private List getProductsRecursively (
			int parentId,
			String searchStr,
			float fromPrice,
			float toPrice,
			ArticleDetail ad,
			boolean incProducts,
			boolean incCategories,
			boolean incSets,
			int limit)
			throws
			InstantiationException,
			ClassNotFoundException,
			IllegalAccessException,
			IOException,
			Exception
	{
		// Walks the category tree depth first from parentId. Category and set rows are added when
		// their flag is set and their children are then listed recursively; standard and option
		// articles are added when incProducts is set. A level stops once it holds more than limit
		// entries, and each recursive call gets the full limit, so results can exceed it: with
		// limit 2, a parent holding two rows that appends three child rows ends with five.
		List results = new ArrayList ();

		Vector current =
			ad.getHTMLArticleList(
				parentId, // parent
				-1,
				searchStr, // search string
				null,
				true,
				fromPrice, // from price
				toPrice, // to price
				limit,
				null,
				null,
				null,
				null,
				null,
				null,
				true);

		Iterator i;
		Hashtable data_row = null;

		List list = new ArrayList ();
		list.addAll (current);

		i = list.iterator ();

		while (i.hasNext ())
		{
			data_row = (Hashtable) i.next ();

			Number productTypeInt = (Number) data_row.get ("article_type_domain_id");

			Number productId =
				(Number) data_row.get ("vendor_article_id");

			// A row can match only one of the three type tests, so each row is added at most once.
			if(productTypeInt.intValue() == Article.ARTICLE_TYPE_CLASSIFICATION)
			{
				if(incCategories)
				{
					results.add (data_row);
				}
				results.addAll
				(
					getProductsRecursively (
						productId.intValue (), // parent
						searchStr, // search string
						fromPrice, // from price
						toPrice, // to price
						ad,
						incProducts,
						incCategories,
						incSets,
						limit));
			}

			// The limit is checked after each kind of addition, so a category's whole subtree is
			// appended before the check.
			if(results.size () > limit)
			{
				break;
			}

			if(productTypeInt.intValue() == Article.ARTICLE_TYPE_CLASSIFICATION_ARTICLE_SET)
			{
				if(incSets)
				{
					results.add (data_row);
				}
				results.addAll
				(
					getProductsRecursively (
						productId.intValue (), // parent
						searchStr, // search string
						fromPrice, // from price
						toPrice, // to price
						ad,
						incProducts,
						incCategories,
						incSets,
						limit));
			}

			if(results.size () > limit)
			{
				break;
			}

			if(
					(
					productTypeInt.intValue() == Article.ARTICLE_TYPE_STANDARD_ARTICLE
					||
					productTypeInt.intValue() == Article.ARTICLE_TYPE_OPTIONS
					)
					&&
					incProducts)
			{
				// Standard articles and option articles are both treated as products.
				results.add (data_row);
			}

			if(results.size () > limit)
			{
				break;
			}
		}

		return results;
	}

	public Product getProductUsingCode(String productCode) throws Exception
	{
		// Images are not requested on this path.
		return getProductUsingCodeAndImageFlag(productCode, false);
	}

	/**
	 * Get the product using the code
	 * 
	 * @param productCode
	 * @param incImage
	 * @return the product
	 * @throws Exception
	 */
	public Product getProductUsingCodeAndImageFlag(String productCode, boolean incImage) throws Exception
	{
		// Resolves the code with getProductId and loads by id; an unknown code gives id 0 and an
		// exception. Failures are logged and rethrown unchanged. On this path incImage is not
		// checked against allowRetrievalOfImages.
		Product p = null;
		try
		{
			int id = 0;
			id = getProductId(productCode, id);

			if(id == 0)
			{
				throw new Exception("Cannot find product for " + productCode);
			}

			p = getProductUsingIdAndImageFlag(id, incImage);
		}
		catch(Exception ee)
		{
			website.writeToLog(ee);
			throw ee;
		}

		return p;
	}
	
	/**
	 * Forces incImage off unless allowRetrievalOfImages is set, then loads by barcode or by code.
	 * An empty or null barcode returns null, duplicate barcodes resolve to the last matching row,
	 * and no match throws WebServiceException. The code path passes the already-restricted flag
	 * on.
	 */
	public Product getProductUsingCodeAndImageFlagAndCodeType(String code, boolean incImage, boolean isBarcode) throws Exception
	{
		// Do not show product images
		// in any circumstances unless
		// we have ALLOWED this behaviour
		// explicitly.
		if(!allowRetrievalOfImages)
		{
			incImage = false;
		}
		
		Product p = null;
		String sql = "";
		if(isBarcode == true)
		{
			if(code == null || code.equals(""))
			{
				return p;
			}
			sql = "select vendor_article_id from vendor_article where barcode = ?";
			Connection connection = null;
			PreparedStatement stmt = null;
			ResultSet rs = null;

			try
			{
				connection = website.getConnection();
				stmt = connection.prepareStatement (sql);
				stmt.setString(1, code);
				rs = stmt.executeQuery ();
				int id = 0;
				while (rs.next())
				{
					id = rs.getInt(1);
				}
				
				if(id == 0)
				{
					throw new WebServiceException("Cannot find product for " + code);
				}

				p = getProductUsingIdAndImageFlag(id, incImage);
			}
			catch(Exception e)
			{
				throw e;
			}
			finally
			{
				try { if(rs != null) rs.close(); } catch(Exception ee) { }
				try { if(stmt != null) stmt.close(); } catch(Exception ee) { }
				// releaseConnection is attempted even when connection is null; any error from it
				// is ignored.
				try { website.releaseConnection(connection); } catch(Exception ee) { }
			}
		}
		else
		{
			p = this.getProductUsingCodeAndImageFlag(code, incImage);
		}

		return p;
	}

	public Product getProductUsingId (int productId) throws Exception
	{
		// Images are not requested and discounts are not calculated on this path.
		return getProductUsingIdAndImageFlag(productId, false);
	}

	/**
	 * Get the product using its id
	 * 
	 * @param productId
	 * @param incImage
	 * @return the product
	 * @throws Exception
	 */
	public Product getProductUsingIdAndImageFlag(int productId, boolean incImage) throws Exception
	{
		// Discounts are off, so the price comes straight from the article row.
		return this.getProductUsingIdAndImageFlagAndCalcDiscFlag (productId, incImage, false);
	}
	/**
	 * Get the product using its id
	 * 
	 * @param productId
	 * @param incImage
	 * @param calculateDiscounts
	 * @return the product
	 * @throws Exception
	 */
	public Product getProductUsingIdAndImageFlagAndCalcDiscFlag(int productId, boolean incImage, boolean calculateDiscounts) throws Exception
	{
		// Loads one product by id into a Product. With calculateDiscounts a basket is built and
		// the product's first classification id is found; otherwise classification 0 is used. A
		// missing row, or an SQL error while reading it, ends in "Cannot find product".
		int productClassification = 0;
		ShoppingBasket basket = null;
		Product p = new Product();
		
		p.setId(productId);
		
		if(calculateDiscounts)
		{		
			UserSession session = null;
			session = new UserSession();
			session.initialise(website);
			basket = new ShoppingBasket(session);
		}
		
		// ArticleDetail is created from the site directly, without a session.
		ArticleDetail ad = new ArticleDetail(this.getWebsite());
		
		Hashtable data_row = null;
		
		if(calculateDiscounts)
		{
			productClassification = getProductClsfnId(productId, 0);
		}

		try
		{
			data_row = ad.getRow (0, productId, productClassification);
		}
		catch (SQLException e1)
		{
			data_row = null;
		}

		if (data_row != null && data_row.size () > 0)
		{

			try
			{
				BigDecimal quantity = new BigDecimal (0);
				Number parentId = new Integer (0);
				String articleCode = "";
				String shortDescription = "";
				String longDescription = "";
				BigDecimal price = new BigDecimal (0);
				BigDecimal rrp = new BigDecimal (0);
				Number imageId = new Integer (0);
				Number productType = new Integer (0);
				Number itemCount = new Integer (1);
				Number orderType = new Integer (0);
				int masterProductId = 0;
                boolean isVariation = false;
                String optionSetName = null;
                Connection conn = null;
                Integer[] childVendorArticleIds = null;
                String[] fullPaths = null;
                Number brandId = 0;
                String barcode = null;
                Number vatCodeDomainId = new Integer (0);
                try
                {
                	// A second pooled connection supplies master, child, option-set and path data;
                	// failures there are logged and the product is still built from the row.
                	conn = website.getConnection();
                	masterProductId = VendorArticleClsfn.getMasterVendorArticleId(conn, productId, null);
                	ArrayList<Integer> childVaIds = VendorArticleClsfn.getChildVendorArticleIds(conn, productId, null);
                	if(childVaIds != null)
                	{
                		childVendorArticleIds = new Integer[(childVaIds.size())];
                		int count = 0;
                		for(Integer childVaId : childVaIds)
                		{
                			childVendorArticleIds[count++] = childVaId;
                		}
                	}
                	isVariation = VendorArticle.isOption(conn, productId);
                	optionSetName = VendorArticleClsfn.getOptionSetName(conn, productId);

                	ArrayList<String> fullPathsAl = getProductFullPath(conn, productId);

                	if(fullPathsAl != null)
                	{
                		fullPaths = new String[(fullPathsAl.size())];
                		int count = 0;
                		for(String fullPath : fullPathsAl)
                		{
                			fullPaths[count++] = fullPath;
                		}
                	}
                }
                catch(Exception eer)
                {
                	ExceptionManager.writeToErrorLog(eer);
                	childVendorArticleIds = null;
                }
                finally
                {
                	try
                	{
	                	website.releaseConnection(conn);
                	}
                	catch(Exception ee)
                	{
                		
                	}
                }
				
				parentId = (Number) data_row.get ("parent_vendor_article_id");

				articleCode = (String) data_row.get ("vendor_article_code");

				quantity = (BigDecimal) data_row.get ("quantity");

				shortDescription = (String) data_row.get ("vendor_article_short_desc");

				longDescription = (String) data_row.get ("vendor_article_description");

				imageId = (Number) data_row.get ("blob_storage_id");

				productType = (Number) data_row.get ("article_type_domain_id");

				price = (BigDecimal) data_row.get ("price");

				orderType = (Number) data_row.get ("order_type_domain_id");

				rrp = (BigDecimal) data_row.get ("rrp");
				
				brandId = (Number) data_row.get ("vendor_article_brand_domain_id");
				
				barcode = data_row.containsKey("barcode") ? ((String) data_row.get ("barcode")) : "";
				
				vatCodeDomainId = (Number) data_row.get ("vat_code_domain_id");
				
				// For an article set, item count, quantity and rrp come from its contents; the
				// price stays the row's own.
				if(productType.intValue() == Article.ARTICLE_TYPE_CLASSIFICATION_ARTICLE_SET)
				{
					// Get the total quantity of the articles in the set ...
					Triplet t = ad.getArticleSetContentsCountPriceAndQuantity(productId);
					Number qTemp = (Number) t.get(1);
					itemCount = (Number) t.get(0);
					quantity = new BigDecimal(qTemp.intValue ());
					rrp = (BigDecimal) t.get(2);
				}
				
				// The discount is computed from rrp at quantity 1, before rrp gets its fallback
				// below, so an rrp of 0 is discounted as 0.
				BigDecimal discountPrice;
				if(basket != null)
				{
					Triplet t =
							basket.getDiscountSchemesForVendorArticle (
									productId,
									1, // we always use 1
									rrp.floatValue(),
									rrp.floatValue(),
									productClassification);
						
					discountPrice = (BigDecimal) t.get(2);
				}
				else
				{
					discountPrice = price;
				}

				// intValue truncates, so any rrp below 1, such as 0.80, counts as zero and is
				// replaced by the price. new BigDecimal(float) keeps the float's binary expansion,
				// so 12.1 becomes 12.1000003814..., which setRrp turns back into a float.
				if(rrp.intValue() == 0)
				{
					rrp = new BigDecimal(price.floatValue());
				}

				// The same truncation applies: a discounted price of 0.75 is ignored and the list
				// price kept, while 9.50 replaces it. Without a basket discountPrice is the price
				// itself.
				if(discountPrice.intValue() != 0)
				{
					price = discountPrice;
				}

					p.setQuantity(quantity.intValue ());
					p.setLongDescription(longDescription);
					p.setParentProductId(parentId
							.intValue ());
					p.setPrice(price.floatValue ());
					p.setRrp(rrp.floatValue ());
					p.setItemCount(itemCount.intValue ());
					p.setProductType (productType.intValue ());
					p.setProductCode(articleCode);
					p.setShortDescription (shortDescription);
					if(orderType != null)
					{
						p.setOrderType(orderType.intValue());
					}
					if(imageId != null)
					{
						p.setImageId(imageId.intValue());
					}
					
					p.setMasterProductId(masterProductId);
	                p.setChildProductIds(childVendorArticleIds);
	                p.setVariation(isVariation);
	                p.setOptionSetName(optionSetName);
	                p.setFullProductPathsArray(fullPaths);
	                // Missing brand and VAT code ids are reported as 0.
	                p.setBrandId(brandId != null ? brandId.intValue () : 0);
	                p.setBarCode(barcode);
	                p.setVatCodeDomainId(vatCodeDomainId != null ? vatCodeDomainId.intValue () : 0);
					
					// imageId must be non-null when incImage is set, as it is unboxed here.
					if(incImage)
					{
			            p.setImage(ad.getImage(imageId.intValue()));
					}
			}
			catch (Exception e)
			{
				throw e;
			}
		}
		else
		{
			throw new Exception("Cannot find product for id " + productId);
		}
		
		return p;
	}


	public SimpleProduct getSimpleProductUsingIdAndImageFlagAndCalcDiscFlag(int productId, boolean incImage, boolean calculateDiscounts) throws Exception {
		// Follows the lookup and pricing rules of getProductUsingIdAndImageFlagAndCalcDiscFlag but
		// fills only the fields a SimpleProduct carries: id, quantity, descriptions, parent,
		// price, rrp, code, image id and barcode.
		int productClassification = 0;
		ShoppingBasket basket = null;

		SimpleProduct product = new SimpleProduct();
		product.setId(productId);

		if (calculateDiscounts) {
			UserSession session = null;
			session = new UserSession();
			session.initialise(website);
			basket = new ShoppingBasket(session);
		}

		ArticleDetail articleDetail = new ArticleDetail(getWebsite());

		if (calculateDiscounts) productClassification = getProductClsfnId(productId, 0);
		Hashtable productData;
		try {
			productData = articleDetail.getRow(0, productId, productClassification);
		} catch (SQLException e1) {
			productData = null;
		}

		if (productData != null && productData.size() > 0) {
			try {
				BigDecimal quantity = new BigDecimal(0);
				Number parentId = new Integer(0);
				String articleCode = "";
				String shortDescription = "";
				String longDescription = "";
				BigDecimal price = new BigDecimal(0);
				BigDecimal rrp = new BigDecimal(0);
				Number imageId = new Integer(0);
				Number productType = new Integer(0);
				Number itemCount = new Integer(1);
				Number orderTypeDomainId = new Integer(0);
				int masterProductId = 0;
				boolean isVariation = false;
				String optionSetName = null;
				Connection connection = null;
				Integer[] childVendorArticleIds = null;
				String[] fullPaths = null;
				Number brandId = 0;
				String barcode = null;
				Number vatCodeDomainId = new Integer(0);
				try {
					connection = website.getConnection();
					masterProductId = VendorArticleClsfn.getMasterVendorArticleId(connection, productId, null);
					ArrayList<Integer> childVaIds = VendorArticleClsfn.getChildVendorArticleIds(connection, productId,
							null);
					if (childVaIds != null) {
						childVendorArticleIds = new Integer[childVaIds.size()];
						int count = 0;
						for (Integer childVaId : childVaIds) {
							childVendorArticleIds[count++] = childVaId;
						}
					}
					isVariation = VendorArticle.isOption(connection, productId);
					optionSetName = VendorArticleClsfn.getOptionSetName(connection, productId);
					ArrayList<String> fullPathsAl = getProductFullPath(connection, productId);
					if (fullPathsAl != null) {
						fullPaths = new String[fullPathsAl.size()];
						int count = 0;
						for (String fullPath : fullPathsAl) {
							fullPaths[count++] = fullPath;
						}
					}
				} catch (Exception eer) {
					ExceptionManager.writeToErrorLog(eer);

					childVendorArticleIds = null;
				} finally {
					try {
						website.releaseConnection(connection);
					} catch (Exception e) {}
				}

				parentId = (Number) productData.get("parent_vendor_article_id");
				articleCode = (String) productData.get("vendor_article_code");
				quantity = (BigDecimal) productData.get("quantity");
				shortDescription = (String) productData.get("vendor_article_short_desc");
				longDescription = (String) productData.get("vendor_article_description");
				imageId = (Number) productData.get("blob_storage_id");
				productType = (Number) productData.get("article_type_domain_id");
				price = (BigDecimal) productData.get("price");
				orderTypeDomainId = (Number) productData.get("order_type_domain_id");
				rrp = (BigDecimal) productData.get("rrp");
				brandId = (Number) productData.get("vendor_article_brand_domain_id");
				barcode = productData.containsKey("barcode") ? (String) productData.get("barcode") : "";
				vatCodeDomainId = (Number) productData.get("vat_code_domain_id");

				if (productType.intValue() == Article.ARTICLE_TYPE_CLASSIFICATION_ARTICLE_SET) {
					Triplet triplet = articleDetail.getArticleSetContentsCountPriceAndQuantity(productId);
					Number quant = (Number) triplet.get(1);
					itemCount = (Number) triplet.get(0);
					quantity = new BigDecimal(quant.intValue());
					rrp = (BigDecimal) triplet.get(2);
				}

				BigDecimal discountPrice;
				if (basket != null) {
					Triplet discount = basket.getDiscountSchemesForVendorArticle(productId, 1, rrp.floatValue(),
							rrp.floatValue(), productClassification);
					discountPrice = (BigDecimal) discount.get(2);
				} else {
					discountPrice = price;
				}
				// Prices below 1 count as zero here too, through intValue truncation.
				if (rrp.intValue() == 0) {
					rrp = new BigDecimal(price.floatValue());
				}
				if (discountPrice.intValue() != 0) {
					price = discountPrice;
				}

				product.setQuantity(quantity.intValue());
				product.setLongDescription(longDescription);
				product.setParentProductId(parentId.intValue());
				product.setPrice(price.floatValue());
				product.setRrp(rrp.floatValue());
				product.setProductCode(articleCode);
				product.setShortDescription(shortDescription);

				if (imageId != null) product.setImageId(imageId.intValue());

				product.setBarCode(barcode);

				return product;
			} catch (Exception e) {
				throw e;
			}
		}
		// Reached when the row is missing or empty.
		throw new Exception("Cannot find product for id " + productId);
	}

	/**
	 * Gets the quantity of the product using the id
	 * @param vendorArticleId The id of the product to retrieve
	 * @return The quantity available
	 */
	public int getProductQuantityUsingId(int vendorArticleId) throws WebServiceException {
		// An id above 0 selects by id, so the empty code is never bound.
		return getProductQuantity_("", false, vendorArticleId);
	}

	public int getProductQuantity(String productCode) throws WebServiceException {
		return getProductQuantity_(productCode, false, 0);
	}

	/**
	 * Looks up by barcode whatever isBarcode holds.
	 */
	public int getProductQuantityUsingBarcode(String barcode, boolean isBarcode) throws WebServiceException {
		return getProductQuantity_(barcode, true, 0);
	}

	private int getProductQuantity_(String code, boolean isBarcode, int vendorArticleId) throws WebServiceException {
		// Computes available stock as the stored quantity plus all stock adjustments, minus the
		// largest override quantity among the article's classifications when that is non-zero.
		// Example: quantity 10 with adjustments +5 and -3 gives 12; an override of 2.5 leaves 9.5,
		// truncated to 9. No matching article throws "product could not be found".
		int quantity = 0;
		String sql = "";
		// The left join keeps articles without adjustments: their single row has a null
		// adjustment, counted as 0, so the sum is 0.
		sql = "select va.quantity + sum(case when adj.quantity is null then 0 else adj.quantity end), va.vendor_article_id  from vendor_article va   left outer join vendor_article_stock_adj adj on adj.vendor_article_id = va.vendor_article_id  where ";

		// The id is written into the SQL only when positive; otherwise one string parameter is
		// added for barcode or code.
		if (vendorArticleId > 0) {
			sql = sql + " va.vendor_article_id = " + vendorArticleId;
		} else {
			if (isBarcode) {
				sql = sql + " va.barcode = ?";
			} else {
				sql = sql + " va.vendor_article_code = ?";
			}
		}
		sql = sql + " group by va.vendor_article_id, va.quantity";

		Connection connection = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			connection = website.getConnection();
			stmt = connection.prepareStatement(sql);
			// the barcode or product code is bound as a parameter
			if (vendorArticleId <= 0) {
				stmt.setString(1, code);
			}

			rs = stmt.executeQuery();
			if (rs.next()) {
				quantity = rs.getInt(1);
				// The id read back lets code and barcode lookups reach the override query too.
				vendorArticleId = rs.getInt(2);
			} else {
				throw new WebServiceException("product could not be found");
			}
			rs.close();

			if (vendorArticleId > 0) {
				BigDecimal overrideQuantity = new BigDecimal(0);
				String sql2 = "select max(vac.override_quantity) " + " from vendor_article_clsfn vac "
						+ " where vac.vendor_article_id2 = " + vendorArticleId;

				stmt.close();
				stmt = connection.prepareStatement(sql2);
				rs = stmt.executeQuery();
				if (rs.next()) {
					// A null maximum comes back as 0 from getFloat and is then ignored. The second
					// argument 6 is BigDecimal.ROUND_HALF_EVEN.
					overrideQuantity = new BigDecimal(rs.getFloat(1)).setScale(2, 6);
					boolean useQuantity = (overrideQuantity != null) & (overrideQuantity.doubleValue() != 0.0D);
					double quantityToUse = useQuantity ? quantity - overrideQuantity.doubleValue() : quantity;
					quantity = (int) quantityToUse;
				}
			}
		} catch (Exception e) {
			throw new WebServiceException(e.getMessage(), e);
		} finally {
			if (stmt != null) try {
					stmt.close();
				} catch (SQLException e) {}
			// releaseConnection is called even when getConnection failed and connection is null.
			website.releaseConnection(connection);
		}

		return quantity;
	}

	public Product[] searchByProductCode(String productCode, boolean incImage) throws Exception {
		// Wraps searchByProductCode_ in a pooled connection and rethrows failures unchanged.
		Connection connection = null;
		Product[] products = null;

		try {
			connection = website.getConnection();
			products = searchByProductCode_(productCode, incImage, connection);
		} catch (Exception e) {
			throw e;
		} finally {
			if (connection != null) website.releaseConnection(connection);
		}

		return products;
	}

	private Product[] searchByProductCode_(String productCode, boolean incImage, Connection connection)
			throws Exception {
		// Finds every article whose code contains productCode and loads each fully. The text is
		// wrapped in % for LIKE, so % and _ inside it act as wildcards: "A_1" matches "AB1". A
		// failure loading any one product aborts the whole search; no match gives an empty array.
		String sql = "select vendor_article_id from vendor_article where vendor_article_code like ?";
		Product[] prodArray;
		List<Product> products;

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			List<Integer> productIds = new ArrayList<Integer>();
			try {
				stmt = connection.prepareStatement(sql);
				stmt.setString(1, "%" + productCode + "%");
				rs = stmt.executeQuery();
				while (rs.next()) {
					productIds.add(rs.getInt(1));
				}
			} finally {
				if (rs != null) try {
						rs.close();
					} catch (SQLException e) {}
				if (stmt != null) try {
						stmt.close();
					} catch (SQLException e) {}
			}

			products = new ArrayList<Product>();
			for (Integer id : productIds) {
				// Each load opens its own pooled connection, separate from the one passed in.
				Product product = getProductUsingIdAndImageFlag(id, incImage);
				products.add(product);
			}
		} catch (SQLException e) {
			throw new WebServiceException("unable to retrieve the data from the database", e);
		}
		prodArray = products.toArray(new Product[products.size()]);
		return prodArray;
	}

	/**
	 * Gets the last number of milliseconds since January 1, 1970, 00:00:00 GMT upon which data was updated in the database
	 * @return The number of milliseconds since January 1, 1970, 00:00:00 GMT upon  data was updated in the database
	 * @throws WebServiceException If an error occurs getting the updated time
	 */
	public long getLastUpdated() throws WebServiceException {
		// Delegates to the site's upload timestamp; only SQL errors are wrapped.
		long lastUpdated = 0L;
		try {
			lastUpdated = website.getUploadTimestampTime();
		} catch (SQLException e) {
			throw new WebServiceException("unable to retrieve the data from the database", e);
		}
		return lastUpdated;
	}

	private static Address getLatestAddressByTypes(Customer customer, Integer[] addressTypes) {
		// Returns the customer's address whose matching type has the latest update time, across
		// all listed types with one shared maximum. Comparison uses >=, so on equal times the
		// address scanned last wins: with A default-delivery at 5 and B delivery at 5, B is
		// returned because the delivery type is scanned second. Null address or type arrays are
		// skipped, and null is returned when nothing matches.
		Address address = null;
		// Starting at 0 lets types whose update time is 0 still match.
		long lastModified = 0L;
		Address[] addresses = customer.getAddresses();

		if (addresses != null) {
			for (Integer type : addressTypes) {
				int addressType = type;
				for (Address thisAddress : addresses) {
					AddressType[] thisTypes = thisAddress.getAddressTypes();
					if (thisTypes != null) {
						for (AddressType thisAddressType : thisTypes) {
							if ((thisAddressType.getId() == addressType)
									&& (thisAddressType.getLastUpdated() >= lastModified)) {
								lastModified = thisAddressType.getLastUpdated();
								address = thisAddress;
							}
						}
					}
				}
			}
		}
		return address;
	}

	/**
	 * Gets an array of addresses for the supplied id
	 * @param customerId The id of the customer to get
	 * @return An array of Addresses found
	 */
	public Address[] getAddresses(int customerId) throws WebServiceException {
		// Pooled-connection wrapper around getAddresses_.
		Connection connection = null;
		Address[] addresses = null;

		try {
			connection = website.getConnection();
			addresses = getAddresses_(customerId, connection);
		} catch (SQLException e) {
			throw new WebServiceException(e.getMessage(), e);
		} finally {
			if (connection != null) website.releaseConnection(connection);
		}
		return addresses;
	}

	private Address[] getAddresses_(int customerId, Connection connection) throws WebServiceException {
		// Builds each address once from its customer-address classification rows, collecting all
		// its types: rows (7, Billing), (7, Delivery), (9, Delivery) give two addresses, 7 with
		// both types and 9 with one. Each type carries the classification row's updated_on so
		// getLatestAddressByTypes can rank them. The HashMap leaves the order of the returned
		// array undefined.
		Map<Number, Address> addresses = null;
		try {
			StringBuilder whereClause = new StringBuilder();
			whereClause.append("where ");
			whereClause.append("object_id").append(" = ").append(customerId);
			whereClause.append(" and ");
			whereClause.append("address_clsfn_domain_id").append(" = ");
			whereClause.append(1071);

			AddressClsfn addressClsfn = new AddressClsfn(website.getPersistenceManager());

			Vector columnList = addressClsfn.getColumnList();
			Vector columnListLabels = addressClsfn.getColumnLabelsList();
			// updated_on is added to the column list so getRows returns it under alias +
			// ".updated_on".
			columnList.add(addressClsfn.getAlias() + ".updated_on");
			columnListLabels.add("Updated On");

			Vector addressDataSet = addressClsfn.getRows(connection, whereClause.toString());

			if (addressDataSet.size() > 0) {
				addresses = new HashMap<Number, Address>();

				AddressType[] addressTypes = getAddressTypes(connection);
				Map<Integer, AddressType> addressTypeMap = new HashMap<Integer, AddressType>();
				for (AddressType type : addressTypes) {
					addressTypeMap.put(type.getId(), type);
				}

				for (Object obj : addressDataSet) {
					Hashtable addressClsfnData = (Hashtable) obj;
					Address address = new Address();
					if (addressClsfnData != null) {
						Object temp = null;

						String alias = addressClsfn.getAlias();

						Number addressId = new Integer(0);
						Number addressTypeId = new Integer(0);
						Timestamp addressTypeUpdatedOn = new Timestamp(0L);

						temp = addressClsfnData.get(alias + "." + "address_id");
						if (temp != null) {
							addressId = (Number) temp;
							temp = null;
						}
						temp = addressClsfnData.get(alias + "." + "address_type_domain_id");
						if (temp != null) {
							addressTypeId = (Number) temp;
							temp = null;
						}
						temp = addressClsfnData.get(alias + ".updated_on");
						if (temp != null) {
							addressTypeUpdatedOn = (Timestamp) temp;
							temp = null;
						}
						// The type id must be among the domain type 6 types; otherwise
						// tempAddressType is null and the failure is logged and rethrown wrapped.
						AddressType tempAddressType = addressTypeMap.get(addressTypeId);
						AddressType addressType = new AddressType();
						addressType.setDescription(tempAddressType.getDescription());
						addressType.setId(tempAddressType.getId());
						addressType.setLastUpdated(addressTypeUpdatedOn.getTime());

						// Rows without an address id are skipped.
						if (addressId.intValue() > 0) {
							if (!addresses.containsKey(addressId)) {

								Hashtable addressData = website.getPersistenceManager().getAddress()
										.getRow(connection, addressId.intValue());
								String line1 = "";
								String line2 = "";
								String city = "";
								String county = "";
								String country = "";
								String postCode = "";
								String telephone = "";
								String instructions = "";
								Number carriageRegion = new Integer(0);
								if (addressData != null) {
									alias = website.getPersistenceManager().getAddress().getAlias();

									temp = addressData.get(alias + "." + "address_line1");
									if (temp != null) {
										line1 = (String) temp;
										temp = null;
									}
									temp = addressData.get(alias + "." + "address_line2");
									if (temp != null) {
										line2 = (String) temp;
										temp = null;
									}
									// address_line3 is read back as the city, matching how
									// addAddress stores it.
									temp = addressData.get(alias + "." + "address_line3");
									if (temp != null) {
										city = (String) temp;
										temp = null;
									}
									temp = addressData.get(alias + "." + "county");
									if (temp != null) {
										county = (String) temp;
										temp = null;
									}
									temp = addressData.get(alias + "." + "country");
									if (temp != null) {
										country = (String) temp;
										temp = null;
									}
									temp = addressData.get(alias + "." + "telephone");
									if (temp != null) {
										telephone = (String) temp;
										temp = null;
									}
									temp = addressData.get(alias + "." + "carriage_region_domain_id");
									if (temp != null) {
										carriageRegion = (Number) temp;
										temp = null;
									}
									temp = addressData.get(alias + "." + "post_code");
									if (temp != null) {
										postCode = (String) temp;
										temp = null;
									}
									temp = addressData.get(alias + "." + "special_instructions");
									if (temp != null) {
										instructions = (String) temp;
										temp = null;
									}

								}

								address.setId(addressId.intValue());
								address.setLine1(line1);
								address.setLine2(line2);
								address.setCity(city);
								address.setCountry(country);
								address.setCounty(county);
								address.setPostCode(postCode);
								address.setCarriageRegionId(carriageRegion.intValue());
								address.setTelephone(telephone);
								address.setInstructions(instructions);
								address.setAddressTypes(new AddressType[] { addressType });

								addresses.put(addressId, address);
							} else {
								// Later rows for the same address append their type to the array
								// already stored.
								address = addresses.get(addressId);
								AddressType[] existingTypes = address.getAddressTypes();
								AddressType[] newTypes = new AddressType[existingTypes.length + 1];
								for (int j = 0; j < existingTypes.length; j++) {
									AddressType type = existingTypes[j];
									newTypes[j] = type;
								}
								newTypes[existingTypes.length] = addressType;
								address.setAddressTypes(newTypes);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Every failure is logged and wrapped, including a WebServiceException from
			// getAddressTypes.
			website.writeToLog(e);
			throw new WebServiceException(e);
		}

		// a customer without addresses yields an empty array
		if (addresses == null) {
			return new Address[0];
		}
		return addresses.values().toArray(new Address[addresses.values().size()]);
	}

	/**
	 * Updates an order status
	 * @param orderId The id of the order
	 * @param statusCode The new status code to use to update
	 */
	public void updateOrder(int orderId, int statusCode) throws WebServiceException {
		// Promotes an order to a status through OrderTracking on a pooled connection; no commit is
		// issued in this method. Both ids must be non-zero, while negative values pass this check.
		Connection connection = null;
		try {
			connection = website.getConnection();
			if ((orderId == 0) || (statusCode == 0)) {
				throw new WebServiceException("Order Id and status Code must be greater than 0");
			}
			OrderTracking ot = new OrderTracking(website.getPersistenceManager());
			ot.promote(connection, orderId, statusCode);
		} catch (Exception e) {
			throw new WebServiceException(e);
		} finally {
			if (connection != null) website.releaseConnection(connection);
		}
	}

    
    
    
    
    
    
    
    /**
     * Add a products order to this shopping basket and save.
     * @param basket
     * @param products
     * @param connection
     * @param emailAddress
     * @return the id of the shopping basket as a reference number
     * @throws Exception
     */
    private int addToBasket(ShoppingBasket basket, Product[] products, Connection connection,
    		UserSession userSession, float totalPrice, String emailAddress, int orderStatus, float deliveryCharge)
    throws Exception
    {
    	// Adds each product as a basket line, saves and commits the basket, and for
    	// payment-authorised orders runs pre-payment processing and sends the payment
    	// notification. A product is identified by its productId, then by code or id, then by
    	// barcode, which throws when nothing matches. Zero wrapping and message types default to
    	// WRAPPING_TYPE and MESSAGE_TYPE.
    	float price = 0F;
    	int pid = 0;
    	int parentPid = 0;
    	int lineType = 0;
    	String message = "";
    	int quantity = 0;
    	int wrappingType = 0;
    	int messageType = 0;
    	boolean isPriceIncreased = false;
    	writeDebugString(this.website, "addToBasket:10");
    	
    	
    	// set boolean values to indicate whether price should be calculated in shopping basket
    	if(totalPrice == 0F){
    		// A zero total is rebuilt from the lines below, and the rebuilt total plus the
    		// delivery charge is the amount in the payment notification.
    		isPriceIncreased = true;
    	}
    		
    	writeDebugString(this.website, "addToBasket:20");
    	// step through all products in this order and add them 
    	// to the shopping basket
    	for (Product product : products)
    	{
    		writeDebugString(this.website, "addToBasket:30");
    		// Quantities are summed across lines for the notification's description.
    		quantity += product.getQuantity();
    		writeDebugString(this.website, "addToBasket:40");
    		
    		// try the product id supplied directly
    		pid = product.getProductId();
    		
    		writeDebugString(this.website, "addToBasket:50");
    		
    		if (pid == 0) {
    			pid = this.getProductId(product.getProductCode(), product.getId());
    			writeDebugString(this.website, "addToBasket:60");
    		}
    		
    		if (pid == 0) {
    			pid = this.getProductId(product.getBarCode());
    			writeDebugString(this.website, "addToBasket:70");
    		}
    		
    		// With no parent code or id the parent is 0, which lets getProductClsfnId accept any
    		// link of the product.
    		parentPid = getProductId(product.getParentProductCode(), product.getParentProductId());
    		writeDebugString(this.website, "addToBasket:80");
    		
    		// getProductClsfnId opens its own connection and throws for a product id of 0.
    		lineType = getProductClsfnId(pid,parentPid);
    		writeDebugString(this.website, "addToBasket:90");
    		
    		message = product.getMessage();
    		writeDebugString(this.website, "addToBasket:100");
    		
    		if (message == null) {
    			message = "";
    		}
    		writeDebugString(this.website, "addToBasket:110");
    		
    		wrappingType = product.getWrappingType();
    		writeDebugString(this.website, "addToBasket:120");
    		
    		if (wrappingType == 0) {
    			wrappingType = WRAPPING_TYPE;
    		}
    		messageType =  product.getMessageType();
    		writeDebugString(this.website, "addToBasket:130");
    		
    		if (messageType == 0) {
    			messageType  = MESSAGE_TYPE;
    		}
    			
    		price = product.getPrice();
    		writeDebugString(this.website, "addToBasket:140");
    		
    		// we have a price of zero for a product so find the price and use this instead
    		if (price == 0f) {
    			// no quantity price either
    			if (product.getQuantityPrice() == 0f) {
    				// retail price from database if the site definition permits it
    				if (isUseUnitPriceWhenZeroPrice()) {
    					// Catalogue price, used only when both supplied prices are 0 and
    					// isUseUnitPriceWhenZeroPrice allows it; otherwise the line is added at 0.
    					price = VendorArticle.getMainPrice(connection, pid).floatValue();
            			writeDebugString(this.website, "addToBasket:150");
    				}
    			}
    			// externally provided price of zero, but quantity price in place, so use that ..
    			else {
    				// A quantity price is spread over the quantity and rounded half-even: 10.00
    				// for 3 gives 3.33. A quantity of 0 makes the float division infinite, which
    				// new BigDecimal rejects with NumberFormatException.
    				price = new BigDecimal(
    						new BigDecimal(product.getQuantityPrice()).setScale(2,BigDecimal.ROUND_HALF_EVEN).floatValue() / product.getQuantity()
    						).setScale(2,BigDecimal.ROUND_HALF_EVEN).floatValue();
        			writeDebugString(this.website, "addToBasket:160");
    			}
    		}
    		writeDebugString(this.website, "addToBasket:170");
    		
    		  // The line receives the unit price worked out above together with the wrapping and
    		  // message types, prices and text of the product.
    		  basket.addItem(-1, 
			  		 parentPid,
			  		 lineType, 
			  		 pid, //id 
			         product.getQuantity(), 
		  			 price,
		  			 0F, 
		  			 wrappingType, // wrapping type
		  			 product.getWrappingPrice(), // wrapping price
		  			 messageType, // type of message
		  			 message, 
		  			 product.getMessagePrice(), 
		  			 false
		  			 );
    		  
    		writeDebugString(this.website, "addToBasket:180");
			  
    		// The rebuilt total rounds each part to two places first: price 3.33 x 3 + wrapping
    		// 1.00 + message 0.50 adds 10.49.
    		if(isPriceIncreased){
    			if(product.getQuantityPrice() == 0){
    				totalPrice = totalPrice + ( new BigDecimal(price).setScale(2,BigDecimal.ROUND_HALF_EVEN).floatValue() * product.getQuantity() + new BigDecimal(product.getWrappingPrice()).setScale(2,BigDecimal.ROUND_HALF_EVEN).floatValue()  
    							+ new BigDecimal(product.getMessagePrice()).setScale(2,BigDecimal.ROUND_HALF_EVEN).floatValue());
    				writeDebugString(this.website, "addToBasket:190");
    			}else{
    				totalPrice = totalPrice + (new BigDecimal(product.getQuantityPrice()).setScale(2,BigDecimal.ROUND_HALF_EVEN).floatValue() + new BigDecimal(product.getWrappingPrice()).setScale(2,BigDecimal.ROUND_HALF_EVEN).floatValue()  
	    							+ new BigDecimal(product.getMessagePrice()).setScale(2,BigDecimal.ROUND_HALF_EVEN).floatValue());
    					writeDebugString(this.website, "addToBasket:200");
    			}
    		}
    	}
    	// now save the basket and end this transaction 
    	try {
	    	// The basket is saved and committed before the payment steps, so those steps act on a
	    	// stored transaction; on failure the rollback runs and the error is rethrown.
	    	basket.saveBasket1(connection);
	    	writeDebugString(this.website, "addItemAndSave:30");
	    	connection.commit();
	    	writeDebugString(this.website, "addItemAndSave:40");
    	}
    	catch (Exception ee) {
    		connection.rollback();
    		throw ee;
    	}
    	writeDebugString(this.website, "addToBasket:210");
    	
    	// The transaction id becomes the order id returned to submitOrderWithPaymentTokens.
    	int transactionId = basket.getTransactionId();
    	writeDebugString(this.website, "addToBasket:220");
    	
    	// Only payment-authorised orders get the payment steps; other statuses return straight
    	// after the save.
    	if (orderStatus == OrderTracking.TYPE_PAYMENT_AUTHORISED) {
    		basket.performPrePaymentProcessing(connection,transactionId);
    		writeDebugString(this.website, "addToBasket:230");
            
            // Three items give "3 items from" followed by the site name; one gives "1 item from".
            String description = quantity + " item" + (quantity > 1 ? "s" : "") + " from " + this.website.getWebsiteName();
            writeDebugString(this.website, "addToBasket:240");
            // The notification gets total plus delivery charge as its amount, the transaction id
            // as its reference, the customer email and the site, tracking and card-type settings;
            // its output goes to standard output.
            userSession.actionNotification(connection, "protx", (new BigDecimal(totalPrice + deliveryCharge)), transactionId, true, true, String.valueOf(transactionId), emailAddress, new PrintWriter(System.out),HTMLHelper.getRequest(WebServiceAxis1.this.website),description,null,false, this.websiteURL,this.orderTrackingLink, this.cardTypeDescription, true);

    		writeDebugString(this.website, "addToBasket:250");
    	}

    	writeDebugString(this.website, "addToBasket:260");
    	return transactionId;
    }

    public void addPaymentTokens(PaymentTokens paymentTokens) throws WebServiceException 
    {
    	// Stores payment tokens as the description of an activity linked to a transaction. If an
    	// activity is already classified for the transaction with the fixed domain ids, its
    	// description is replaced; otherwise a new activity is inserted and classified through
    	// LAST_INSERT_ID(), the MySQL function returning the id just generated on this connection.
    	// Both paths commit on the method's own pooled connection.
    	Connection connection  = null;
    	Statement stmt = null;
    	PreparedStatement pstmt = null;
    	String sql = null; 
    	
    	try {
    		connection = website.getConnection();
    		sql = "select ac.activity_id from activity_clsfn ac where activity_clsfn_domain_id=1702 and activity_type_domain_id=1603 and object_id="
    		+paymentTokens.getTransactionId();
    		
    		stmt = connection.createStatement();
    		ResultSet rs = stmt.executeQuery(sql);
    		if(rs.next()){
    			//activity_clsfn exists
    			sql = "update activity set description = ? where activity_id = ?";
    			pstmt = connection.prepareStatement(sql);
    			pstmt.setInt(2, rs.getInt(1));
    			// On the update path the system option decides between encrypted and plain text.
    			if (website.getPersistenceManager().getSystemOption().getValueBoolean(
					"[ConfigurationOptions, Security, AllowWebOrderProtxEncrypt]")) {
    				String encryptedToken = null;
    				try{
    				encryptedToken = new String(Security.multiPlatformEncrypt(paymentTokens.getPaymentTokens().getBytes()));
    				}catch (Exception e) {e.printStackTrace();}
    				// If encryption fails the parameter is left unbound before executeUpdate runs.
    				if(encryptedToken!=null)
    				pstmt.setString(1,encryptedToken);
    			}else{
    				pstmt.setString(1,paymentTokens.getPaymentTokens());
    			}
    			pstmt.executeUpdate();
    		}else{
    			//activity_clsfn does not exist
    			int activity_id =0;
    			sql = "insert into activity(site_id,description) values ("+Site.DEFAULT_INTERNET_SITE_ID+", ? )";
    			pstmt = connection.prepareStatement(sql);
    			
    			String encryptedToken  = null;
    			try{
    				// The insert path encrypts whatever the system option says.
    				encryptedToken = new String(Security.multiPlatformEncrypt(paymentTokens.getPaymentTokens().getBytes()));
    			}catch (Exception e) {e.printStackTrace();}
    				if(encryptedToken!=null)
    				pstmt.setString(1,encryptedToken);
    			
    			pstmt.executeUpdate();
    			
    			// Must run right after the activity insert on the same connection, because
    			// LAST_INSERT_ID() refers to the most recent id generated on this connection.
    			sql = "insert into activity_clsfn "+
    			"(activity_id,object_id,activity_type_domain_id,activity_clsfn_domain_id)"+
    				"values (LAST_INSERT_ID(),"+paymentTokens.getTransactionId()+","+
    			1603+","+
    			1702+
    			")";
    			stmt.executeUpdate(sql);
    		
    		}
    		
    		
    		connection.commit();
    	}catch (SQLException ee) {
			// Only SQLException is rolled back and wrapped; other exceptions propagate.
			try { connection.rollback(); } catch (Exception e) {}
			throw new WebServiceException(ee.getMessage(), ee);
		}finally{
			try{
    		if(stmt!=null){
    			stmt.close();
    		}
    		if(pstmt!=null){
    			pstmt.close();
    		}
			}catch (SQLException ee) {
				ee.printStackTrace();
			}
			if(connection != null){
				website.releaseConnection(connection);
			}
    	}
    	

    }
    
    /**
     * @return the web site this service works against.
     */
    private WebSite getWebsite()
    {
        return this.website;
    }

    private void setWebsite(WebSite website)
    {
        this.website = website;
    }

    
    /**
     * Verify the key used. 
     * 
     * Determine if a key file exists for the client auth.
     * 
     * @param clientKey
     * @return true if the key is valid, false otherwise.
     * @throws WebServiceException
     */
    private boolean clientAuthenticate(String clientKey)
    throws WebServiceException 
    {
    	// Accepts any key in test mode "100". Otherwise a key is valid when a file named after it
    	// with ".key" exists in ../key, relative to the process's working directory.
    	File keyFile = null;
    	
    	try {
    		
    		if (this.website.getTestMode().equals("100")) {
    			return true;
    		}
    		
    		keyFile = new File("../key/" + clientKey + ".key" );
    		
    		this.website.writeToLog(this.website.getTestMode() + "  key for: " +
    				keyFile.getAbsoluteFile().getParent() + "   " +
    				this.website.getWebSitePath());

    		// Canonical paths keep a key such as "../other" from resolving outside the key
    		// directory, and the appended separator stops a sibling such as ../keyring from
    		// passing the prefix test.
    		String keyDirPath = new File("../key").getCanonicalPath() + File.separator;
    		if (!keyFile.getCanonicalPath().startsWith(keyDirPath)) {
    			return false;
    		}

    		// The double negation equals keyFile.exists().
    		return !(! keyFile.exists());
   	
    	} catch (Exception e) {
    		throw new WebServiceException("Access denied. No key for: " +
    				keyFile.getAbsolutePath() + "   " +
    				this.website.getWebSitePath(),
    				e );
    	}
    }

    
    
    /**
	 * @return the allowRetrievalOfImages
	 */
    public boolean isAllowRetrievalOfImages()
	{
		return allowRetrievalOfImages;
	}

	/**
	 * @param allowRetrievalOfImages the allowRetrievalOfImages to set
	 */
	public void setAllowRetrievalOfImages(boolean allowRetrievalOfImages)
	{
		this.allowRetrievalOfImages = allowRetrievalOfImages;
	}

	/**
	 * @return the allowRetrievalOfFullText
	 */
	public boolean isAllowRetrievalOfFullText()
	{
		return allowRetrievalOfFullText;
	}

	/**
	 * @param allowRetrievalOfFullText the allowRetrievalOfFullText to set
	 */
	public void setAllowRetrievalOfFullText(boolean allowRetrievalOfFullText)
	{
		this.allowRetrievalOfFullText = allowRetrievalOfFullText;
	}

	/**
	 * Return a simple greeting timestamped, to show 
	 * that the server is alive/up as the client sees it.
	 * 
	 * @return the greeting together with the time stamp
	 */
    public String helloWorld()
    {
        // Date.toString prints the server's local time zone.
        return "Hello World, the time is now " + new Date();
    }


    /**
     * Returns two codes of articles in stock for test orders. One match is returned twice, none
     * gives {null, null}, and a failure is logged and gives null. "limit 2" is MySQL syntax, and
     * without ORDER BY the database picks which two.
     */
    public String[] getPairTestProducts()
    {
    	String[] pair = null;
    	Connection conn = null;
    	Statement stmt = null;

        try {
    		conn = this.website.getConnection();

    		String sql = "select vendor_article_code from vendor_article where vendor_article_code is not null and quantity > 0 limit 2";

    		stmt = conn.createStatement();
    		ResultSet rs = stmt.executeQuery(sql);

    		String code1 = null;
    		String code2 = null;
    		if (rs.next()) {
    			code1 = rs.getString(1);
    			code2 = code1;
    		}
    		if (rs.next()) {
    			code2 = rs.getString(1);
    		}
   			pair = new String[] {code1,code2};   			

    	}
    	catch (Exception ee) {
    		this.website.writeToLog(ee);
    	}
    	finally {
    		if (stmt != null) {
    			try {
    				stmt.close();
    			}
    			catch (SQLException ee){}
    		}
    		this.website.releaseConnection(conn);
    	}
    	
    	return pair;
    }
    
    private Date getLastRequestDate()
    {
    	// Bookmark shared by the product id and product code change feeds.
    	return getLastRequestDate("ws_lastrequest");
    }
    /**
     * Reads the last_upload row for a token. Without a row, or on failure, the result is the
     * current moment with its year set to 2001, so a first request returns every article updated
     * since then.
     */
    private Date getLastRequestDate(String createdByToken)
    {
    	GregorianCalendar gc = new GregorianCalendar();
    	gc.set(GregorianCalendar.YEAR, 2001);
    	Date lastDate = new Date(gc.getTimeInMillis());
    	
    	Connection conn = null;
    	Statement stmt = null;

        try {
    		conn = this.website.getConnection();

    		String sql = "select updated_on from last_upload where created_by = '" + createdByToken + "'";

    		stmt = conn.createStatement();
    		ResultSet rs = stmt.executeQuery(sql);

    		Timestamp ts = null;
    		if (rs.next()) {
    			ts = rs.getTimestamp(1);
   				lastDate = new Date(ts.getTime());
    		}
    	}
    	catch (Exception ee) {
    		this.website.writeToLog(ee);
    	}
    	finally {
    		if (stmt != null) {
    			try {
    				stmt.close();
    			}
    			catch (SQLException ee){}
    		}
    		this.website.releaseConnection(conn);
    	}
    	
    	return lastDate;
    
    }

    private void setLastRequestDate(Date lastRequestDate)
    {
    	// Stores the bookmark shared by the product id and code feeds.
    	setLastRequestDateUsingToken(lastRequestDate, "ws_lastrequest");
    }
    /**
     * Upserts the last_upload row: an existing row is updated, otherwise one is inserted. Failures
     * are rolled back, logged and not reported to the caller.
     */
    private void setLastRequestDateUsingToken(Date lastRequestDate, String createdByToken)
    {
    	Connection conn = null;
    	Statement stmt = null;
    	PreparedStatement pstmt = null;

        try {
    		conn = this.website.getConnection();

    		String sql = "select updated_on from last_upload where created_by = '" + createdByToken + "'";

    		stmt = conn.createStatement();
    		ResultSet rs = stmt.executeQuery(sql);

    		boolean exists = false;
    		if (rs.next()) {
    			exists = true;
    		}

    		if (exists) {
    			sql = "update last_upload set updated_on = ? where created_by = '" + createdByToken + "'";
    		}
    		else {
    			sql = "insert into last_upload (updated_on,created_by) values (?,'" + createdByToken + "')";
    		}
    		pstmt = conn.prepareStatement(sql);
   			pstmt.setTimestamp(1, new Timestamp(lastRequestDate.getTime()));
   			pstmt.executeUpdate();
   			conn.commit();
    	}
    	catch (Exception ee) {
    		try {
    			conn.rollback();
    		}
    		catch (Exception eee) {}
    		this.website.writeToLog(ee);
    	}
    	finally {
    		if (stmt != null) {
    			try {
    				stmt.close();
    			}
    			catch (SQLException ee){}
    		}
    		if (pstmt != null) {
    			try {
    				pstmt.close();
    			}
    			catch (SQLException ee){}
    		}
    		this.website.releaseConnection(conn);
    	}
    	
    }


	public String getProductIdsChangedSinceLastRequest() throws WebServiceException
    {        
        // Feed over every article, not only leaves.
        return getProductIdsChangedSinceLastRequestForType(false);
    }        
    
    @SuppressWarnings("unused")
    public String getProductIdsChangedSinceLastRequestForType(boolean leafOnly) throws WebServiceException
    {        
        Date lastDate = getLastRequestDate();
        Date nowDate = new Date();
            
    	String csvProductIds = getProductIdsChangedSinceDateForType(lastDate, leafOnly);

    	setLastRequestDate(nowDate);

    	return csvProductIds;
    }        

    public String getProductIdsChangedSinceDateStr(String lastRequestDateStr) throws WebServiceException
    {
        // Feed over every article, not only leaves.
        return getProductIdsChangedSinceDateStrForType(lastRequestDateStr,false);
    }
        
    /**
     * SimpleDateFormat is lenient by default and parse stops at the end of the pattern, so
     * trailing text is ignored and out-of-range fields roll over. A null string raises
     * NullPointerException, which is not caught here.
     */
    public String getProductIdsChangedSinceDateStrForType(String lastRequestDateStr, boolean leafOnly) throws WebServiceException
    {        
        Date lastRequestDate = null;
        SimpleDateFormat sdf = new SimpleDateFormat ("dd/MM/yyyy HH:mm");
        try {
        	lastRequestDate = sdf.parse(lastRequestDateStr);
        }
        catch (ParseException pe) {
        	lastRequestDate = null;
        	try {
        		this.website.writeToLog(pe);
        	} catch (Exception ee) {}
        }
                
        if (lastRequestDate == null) {
        	throw new WebServiceException("Invalid date format, use dd/MM/yyyy HH:mm (e.g. \"23/07/2009 12:20\")");
        }
         
        return getProductIdsChangedSinceDateForType(lastRequestDate,leafOnly);
    }


    public String getProductIdsChangedSinceDate(Date lastRequestDate) throws WebServiceException
    {        
    	// Feed over every article, not only leaves.
    	return getProductIdsChangedSinceDateForType(lastRequestDate, false);
    }
    /**
     * Returns comma-separated ids of articles updated strictly after the date, such as "12,15,40",
     * or "" when none. leafOnly keeps only articles flagged as leaves in master_article_index. The
     * read is committed; any failure is rolled back, logged and wrapped without its cause.
     */
    public String getProductIdsChangedSinceDateForType(Date lastRequestDate, boolean leafOnly) throws WebServiceException
    {        
    	String csvProductIds = "";
    	Connection conn = null;
    	Statement stmt = null;
    	PreparedStatement pstmt = null;

        try {
    		conn = this.website.getConnection();

    		String sql = "select va.vendor_article_id from vendor_article va where va.updated_on > ?";
    		if (leafOnly) {
        		sql = "select va.vendor_article_id from vendor_article va, master_article_index mai where mai.vendor_article_id = va.vendor_article_id and mai.cache_is_leaf = 1 and va.updated_on > ?";
    		}

    		pstmt = conn.prepareStatement(sql);
   			// The date becomes a Timestamp with millisecond precision, so an article updated
   			// exactly at it is excluded by the strict comparison.
   			pstmt.setTimestamp(1, new Timestamp(lastRequestDate.getTime()));

    		ResultSet rs = pstmt.executeQuery();

    		while (rs.next()) {
    			if (! csvProductIds.equals("")) {
    				csvProductIds += ",";
    			}

    			csvProductIds += rs.getInt(1);
    		}
   			conn.commit();
    	}
    	catch (Exception ee) {
    		try {
    			conn.rollback();
    		}
    		catch (Exception eee) {}
    		this.website.writeToLog(ee);
    		throw new WebServiceException(ee.getMessage());
    	}
    	finally {
    		if (stmt != null) {
    			try {
    				stmt.close();
    			}
    			catch (SQLException ee){}
    		}
    		if (pstmt != null) {
    			try {
    				pstmt.close();
    			}
    			catch (SQLException ee){}
    		}
    		this.website.releaseConnection(conn);
    	}

    	return csvProductIds;
    }


    public String getProductCodesChangedSinceLastRequest() throws WebServiceException
    {        
        // Feed over every article, not only leaves.
        return getProductCodesChangedSinceLastRequestForType(false);
    }
            
    /**
     * Uses the same bookmark as the id feed, so calling either feed moves it for both.
     */
    public String getProductCodesChangedSinceLastRequestForType(boolean leafOnly) throws WebServiceException
    {        
        Date lastDate = getLastRequestDate();
        Date nowDate = new Date();
            
    	String csvProductCodes = getProductCodesChangedSinceDateForType(lastDate, leafOnly);

    	setLastRequestDate(nowDate);

    	return csvProductCodes;
    }
    
    public String getProductCodesChangedSinceDateStr(String lastRequestDateStr) throws WebServiceException
    {
        // Same date format rules as the id variant.
        return getProductCodesChangedSinceDateStrForType(lastRequestDateStr, false);
    }
        
    public String getProductCodesChangedSinceDateStrForType(String lastRequestDateStr, boolean leafOnly) throws WebServiceException
    {        
        Date lastRequestDate = null;
        SimpleDateFormat sdf = new SimpleDateFormat ("dd/MM/yyyy HH:mm");
        try {
        	lastRequestDate = sdf.parse(lastRequestDateStr);
        }
        catch (ParseException pe) {
        	lastRequestDate = null;
        	try {
        		this.website.writeToLog(pe);
        	} catch (Exception ee) {}
        }
                
        if (lastRequestDate == null) {
    		throw new WebServiceException("Invalid date format, use dd/MM/yyyy HH:mm (e.g. \"23/07/2009 12:20\")");
    	}
         
        return getProductCodesChangedSinceDateForType(lastRequestDate,leafOnly);
    }


    public String getProductCodesChangedSinceDate(Date lastRequestDate) throws WebServiceException
    {        
    	return getProductCodesChangedSinceDateForType(lastRequestDate, false);
    }
    /**
     * Works like the id feed but returns codes; a null code appears as "null" through string
     * concatenation.
     */
    public String getProductCodesChangedSinceDateForType(Date lastRequestDate, boolean leafOnly) throws WebServiceException
    {        
    	String csvProductCodes = "";
    	Connection conn = null;
    	Statement stmt = null;
    	PreparedStatement pstmt = null;

        try {
    		conn = this.website.getConnection();

    		String sql = "select va.vendor_article_code from vendor_article va where va.updated_on > ?";
    		if (leafOnly) {
        		sql = "select va.vendor_article_code from vendor_article va, master_article_index mai where mai.vendor_article_id = va.vendor_article_id and mai.cache_is_leaf = 1 and va.updated_on > ?";
    		}
    		pstmt = conn.prepareStatement(sql);
        	// The SQL and the date are logged on every call.
        	this.website.writeToLog("sql23232: " + sql);
        	this.website.writeToLog("   lastRequestDate: " + lastRequestDate);
        	this.website.writeToLog("   lastRequestDate: " + lastRequestDate.getTime());
   			pstmt.setTimestamp(1, new Timestamp(lastRequestDate.getTime()));

    		ResultSet rs = pstmt.executeQuery();

    		while (rs.next()) {
    			if (! csvProductCodes.equals("")) {
    				csvProductCodes += ",";
    			}

    			csvProductCodes += rs.getString(1);
    		}
   			conn.commit();
    	}
    	catch (Exception ee) {
    		try {
    			conn.rollback();
    		}
    		catch (Exception eee) {}
    		this.website.writeToLog(ee);
    		throw new WebServiceException(ee.getMessage());
    	}
    	finally {
    		if (stmt != null) {
    			try {
    				stmt.close();
    			}
    			catch (SQLException ee){}
    		}
    		if (pstmt != null) {
    			try {
    				pstmt.close();
    			}
    			catch (SQLException ee){}
    		}
    		this.website.releaseConnection(conn);
    	}

    	return csvProductCodes;
    }


    

    
    /**
     * Uses its own token, ws_lastcatrequest, so category structure changes are tracked apart from
     * the product feeds, with the same bookmark rules.
     */
    public String getProductCategoryStructureChangedSinceLastRequest() throws WebServiceException
    {        
        Date lastDate = getLastRequestDate("ws_lastcatrequest");
        Date nowDate = new Date();
            
    	String csvProductIds = getProductCategoryStructureChangedSinceDate(lastDate);

    	setLastRequestDateUsingToken(nowDate,"ws_lastcatrequest");

    	return csvProductIds;
    }



    /**
     * Parses the same dd/MM/yyyy HH:mm format as the product feeds.
     */
    public String getProductCategoryStructureChangedSinceDateStr(String lastRequestDateStr) throws WebServiceException {
        Date lastRequestDate = null;
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        try{
            lastRequestDate = sdf.parse(lastRequestDateStr);	
        }catch (ParseException e) {
            lastRequestDate = null;
            try{website.writeToLog(e);}catch (Exception ee) {}
        }

        if(lastRequestDate == null)
            throw new WebServiceException("Invalid date format, use dd/MM/yyyy HH:mm (e.g. \"23/07/2009 12:20\")");

        return getProductCategoryStructureChangedSinceDate(lastRequestDate);
    }

    public String getProductCategoryStructureChangedSinceDate(Date lastRequestDate) throws WebServiceException{
        // Lists articles whose classification links changed after the date as
        // id::code::typeId::path records joined by commas. The path names up to nine ancestors,
        // most distant first, each followed by "->", then the article's own short description,
        // such as "Home->Kitchen->Mugs". An article with several parents yields a record per path,
        // and a record appears when any link on its chain changed.
        String csvCategoryStructure = "";
        String record = "";

        Connection conn = null;
        Statement stmt = null;
        PreparedStatement pstmt = null;
        try{
            conn = website.getConnection();
            String sql = "select va.vendor_article_id, "+
            "case when va.vendor_article_code is null then '' else va.vendor_article_code end, "+
            "a1.article_type_domain_id,  "+
            "	CONCAT(  "+ 
            "     case when va9.short_description is null then '' else CONCAT(va9.short_description, '->') end,  "+  
            "     case when va8.short_description is null then '' else CONCAT(va8.short_description, '->') end,   "+
            "     case when va7.short_description is null then '' else CONCAT(va7.short_description, '->') end,   "+
            "     case when va6.short_description is null then '' else CONCAT(va6.short_description, '->') end,   "+
            "     case when va5.short_description is null then '' else CONCAT(va5.short_description, '->') end,   "+
            "     case when va4.short_description is null then '' else CONCAT(va4.short_description, '->') end,   "+
            "     case when va3.short_description is null then '' else CONCAT(va3.short_description, '->') end,   "+
            "     case when va2.short_description is null then '' else CONCAT(va2.short_description, '->') end,   "+
            "     case when va1.short_description is null then '' else CONCAT(va1.short_description, '->') end, "+ 
            "    va.short_description "+
            " )  "+
            "from vendor_article va "+
            "inner join article a1 on a1.article_id = va.article_id  "+
            "left outer join vendor_article_clsfn vac1 on vac1.vendor_article_id2 = va.vendor_article_id " +
            "left outer join vendor_article va1 on va1.vendor_article_id = vac1.vendor_article_id1  "+
            "left outer join vendor_article_clsfn vac2 on vac2.vendor_article_id2 = vac1.vendor_article_id1 " +
            "left outer join vendor_article va2 on va2.vendor_article_id = vac2.vendor_article_id1  "+
            "left outer join vendor_article_clsfn vac3 on vac3.vendor_article_id2 = vac2.vendor_article_id1 " +
            "left outer join vendor_article va3 on va3.vendor_article_id = vac3.vendor_article_id1  "+
            "left outer join vendor_article_clsfn vac4 on vac4.vendor_article_id2 = vac3.vendor_article_id1 " +
            "left outer join vendor_article va4 on va4.vendor_article_id = vac4.vendor_article_id1  "+
            "left outer join vendor_article_clsfn vac5 on vac5.vendor_article_id2 = vac4.vendor_article_id1 " +
            "left outer join vendor_article va5 on va5.vendor_article_id = vac5.vendor_article_id1  "+
            "left outer join vendor_article_clsfn vac6 on vac6.vendor_article_id2 = vac5.vendor_article_id1 " +
            "left outer join vendor_article va6 on va6.vendor_article_id = vac6.vendor_article_id1  "+
            "left outer join vendor_article_clsfn vac7 on vac7.vendor_article_id2 = vac6.vendor_article_id1 " +
            "left outer join vendor_article va7 on va7.vendor_article_id = vac7.vendor_article_id1  "+
            "left outer join vendor_article_clsfn vac8 on vac8.vendor_article_id2 = vac7.vendor_article_id1 " +
            "left outer join vendor_article va8 on va8.vendor_article_id = vac8.vendor_article_id1  "+
            "left outer join vendor_article_clsfn vac9 on vac9.vendor_article_id2 = vac8.vendor_article_id1 " +
            "left outer join vendor_article va9 on va9.vendor_article_id = vac9.vendor_article_id1  "+
            "where (vac1.updated_on > ?)  " + 
            " or (vac2.updated_on > ?) "+
            " or (vac3.updated_on > ?) "+
            " or (vac4.updated_on > ?) "+
            " or (vac5.updated_on > ?) "+
            " or (vac6.updated_on > ?) "+
            " or (vac7.updated_on > ?) "+
            " or (vac8.updated_on > ?) "+
            " or (vac9.updated_on > ?) ";
            pstmt = conn.prepareStatement(sql);
            // The same date fills all nine placeholders, one per ancestor link.
            pstmt.setTimestamp(1, new java.sql.Timestamp(lastRequestDate.getTime()));
            pstmt.setTimestamp(2, new java.sql.Timestamp(lastRequestDate.getTime()));
            pstmt.setTimestamp(3, new java.sql.Timestamp(lastRequestDate.getTime()));
            pstmt.setTimestamp(4, new java.sql.Timestamp(lastRequestDate.getTime()));
            pstmt.setTimestamp(5, new java.sql.Timestamp(lastRequestDate.getTime()));
            pstmt.setTimestamp(6, new java.sql.Timestamp(lastRequestDate.getTime()));
            pstmt.setTimestamp(7, new java.sql.Timestamp(lastRequestDate.getTime()));
            pstmt.setTimestamp(8, new java.sql.Timestamp(lastRequestDate.getTime()));
            pstmt.setTimestamp(9, new java.sql.Timestamp(lastRequestDate.getTime()));
            ResultSet rs = pstmt.executeQuery();
            while(rs.next()){
                int vaId = rs.getInt(1);
                String vaCode = rs.getString(2);
                int articleTypeDomainId = rs.getInt(3);
                String fullPath = rs.getString(4);

                // Commas in code and path become spaces so they cannot be mistaken for the record
                // separator.
                vaCode = vaCode.replace(",", " ");
                fullPath = fullPath.replace(",", " ");

                record = vaId+"::"+vaCode+"::"+articleTypeDomainId+"::"+fullPath;
                if(!csvCategoryStructure.equals(""))
                    csvCategoryStructure += ",";
                csvCategoryStructure += record;
            }

            conn.commit();
            return csvCategoryStructure;
        }catch(Exception ee){
            try{conn.rollback();}catch(Exception e){}
            website.writeToLog(ee);
            throw new WebServiceException(ee.getMessage());
        }finally{
            if(stmt != null)
                try{stmt.close();}catch(SQLException e){}
            if(pstmt != null)
                try{pstmt.close();}catch(SQLException e){}
            website.releaseConnection(conn);
        }
    }

    /**
     * Returns the category paths of one article, one per classification chain, built with the same
     * nine-level joins and "->" format as getProductCategoryStructureChangedSinceDate; deeper
     * ancestors are cut off. On failure the caller's connection is rolled back, which discards any
     * uncommitted work on it.
     */
    private ArrayList<String> getProductFullPath(Connection conn, int vendorArticleId) throws WebServiceException{
        ArrayList<String> fullPaths = new ArrayList<String>();

        String sql = "";
        Statement stmt = null;
        try{
            sql = "select va.vendor_article_id, "+
            "case when va.vendor_article_code is null then '' else va.vendor_article_code end, "+
            "a1.article_type_domain_id,  "+
            "	CONCAT(  "+ 
            "     case when va9.short_description is null then '' else CONCAT(va9.short_description, '->') end,  "+  
            "     case when va8.short_description is null then '' else CONCAT(va8.short_description, '->') end,   "+
            "     case when va7.short_description is null then '' else CONCAT(va7.short_description, '->') end,   "+
            "     case when va6.short_description is null then '' else CONCAT(va6.short_description, '->') end,   "+
            "     case when va5.short_description is null then '' else CONCAT(va5.short_description, '->') end,   "+
            "     case when va4.short_description is null then '' else CONCAT(va4.short_description, '->') end,   "+
            "     case when va3.short_description is null then '' else CONCAT(va3.short_description, '->') end,   "+
            "     case when va2.short_description is null then '' else CONCAT(va2.short_description, '->') end,   "+
            "     case when va1.short_description is null then '' else CONCAT(va1.short_description, '->') end, "+ 
            "    va.short_description "+
            " )  "+
            "from vendor_article va "+
            "inner join article a1 on a1.article_id = va.article_id  "+
            "left outer join vendor_article_clsfn vac1 on vac1.vendor_article_id2 = va.vendor_article_id " +
            "left outer join vendor_article va1 on va1.vendor_article_id = vac1.vendor_article_id1  "+
            "left outer join vendor_article_clsfn vac2 on vac2.vendor_article_id2 = vac1.vendor_article_id1 " +
            "left outer join vendor_article va2 on va2.vendor_article_id = vac2.vendor_article_id1  "+
            "left outer join vendor_article_clsfn vac3 on vac3.vendor_article_id2 = vac2.vendor_article_id1 " +
            "left outer join vendor_article va3 on va3.vendor_article_id = vac3.vendor_article_id1  "+
            "left outer join vendor_article_clsfn vac4 on vac4.vendor_article_id2 = vac3.vendor_article_id1 " +
            "left outer join vendor_article va4 on va4.vendor_article_id = vac4.vendor_article_id1  "+
            "left outer join vendor_article_clsfn vac5 on vac5.vendor_article_id2 = vac4.vendor_article_id1 " +
            "left outer join vendor_article va5 on va5.vendor_article_id = vac5.vendor_article_id1  "+
            "left outer join vendor_article_clsfn vac6 on vac6.vendor_article_id2 = vac5.vendor_article_id1 " +
            "left outer join vendor_article va6 on va6.vendor_article_id = vac6.vendor_article_id1  "+
            "left outer join vendor_article_clsfn vac7 on vac7.vendor_article_id2 = vac6.vendor_article_id1 " +
            "left outer join vendor_article va7 on va7.vendor_article_id = vac7.vendor_article_id1  "+
            "left outer join vendor_article_clsfn vac8 on vac8.vendor_article_id2 = vac7.vendor_article_id1 " +
            "left outer join vendor_article va8 on va8.vendor_article_id = vac8.vendor_article_id1  "+
            "left outer join vendor_article_clsfn vac9 on vac9.vendor_article_id2 = vac8.vendor_article_id1 " +
            "left outer join vendor_article va9 on va9.vendor_article_id = vac9.vendor_article_id1  "+
            "where va.vendor_article_id = "+vendorArticleId;
            stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            while(rs.next())
                fullPaths.add(rs.getString(4));
            return fullPaths;
        }catch(Exception ee){
            try{conn.rollback();}catch(Exception e){}
            website.writeToLog(ee);
            throw new WebServiceException(ee.getMessage());
        }finally{
            if(stmt != null)
                try{stmt.close();}catch(SQLException e){}
        }
    }

    /**
     * Builds the payment reference as "P" followed by payment_trans_id, so 1234 gives "P1234". An
     * unknown order gives "", and a null payment id gives null because MySQL's CONCAT returns null
     * when any argument is null.
     */
    public String getOrderPaymentRef(int orderId) throws WebServiceException{
        String paymentRef = "";
        String sql = "select concat('P',payment_trans_id) from transaction_hdr where transaction_id = "+orderId;
        Connection conn = null;
        Statement stmt = null;
        try{
            conn = website.getConnection();
            stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            if(rs.next()){
                paymentRef = rs.getString(1);
            }
            rs.close();
        }catch(SQLException e){
            throw new WebServiceException("unable to retrieve the payment_trans_id from the database", e);
        }finally{
            if(stmt != null)
                try{stmt.close();}catch(SQLException e){throw new WebServiceException("unable to close the database connection", e);}
            if(conn != null)
                website.releaseConnection(conn);
        }
        return paymentRef;
    }

    public float getProductWeightUsingCode(String productCode) throws WebServiceException{
        // A code that matches nothing becomes id 0, which matches no article and gives weight 0.
        return getProductWeightUsingId(convertProductCodeToId(productCode));
    }
    /**
     * Weight of the article behind a vendor article; 0 when the weight is null or the article is
     * not found.
     */
    public float getProductWeightUsingId(int productId) throws WebServiceException{
        float weight = 0.00f;
        String sql = "SELECT case when a.weight is null then 0 else a.weight end "+ 
        "  FROM vendor_article va, article a "+
        " WHERE va.article_id = a.article_id  "+ 
        "  and va.vendor_article_id = "+productId;
        Connection conn = null;
        Statement stmt = null;
        try{
            conn = website.getConnection();
            stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            if(rs.next()){
                weight = rs.getFloat(1);
            }
            rs.close();
        }catch(SQLException e){
            throw new WebServiceException("unable to retrieve the product weight from the database using getProductWeightUsingId", e);
        }finally{
            if(stmt != null)
                try{stmt.close();}catch(SQLException e){throw new WebServiceException("unable to close the database connection", e);}
            if(conn != null)
                website.releaseConnection(conn);
        }
        return weight;
    }

    public float getProductCarriageBandUsingCode(String productCode) throws WebServiceException{
        // Returns the band id widened to float.
        return getProductCarriageBandUsingId(convertProductCodeToId(productCode));
    }

    /**
     * 0 when the article is missing or has no band, since getInt returns 0 for SQL null.
     */
    public int getProductCarriageBandUsingId(int productId) throws WebServiceException{
        int carriageBandId = 0;
        String sql = "SELECT a.carriage_band_domain_id "+ 
        "  FROM vendor_article va, article a "+
        " WHERE va.article_id = a.article_id  "+ 
        "  and va.vendor_article_id = "+productId;
        Connection conn = null;
        Statement stmt = null;
        try{
            conn = website.getConnection();
            stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            if(rs.next()){
                carriageBandId = rs.getInt(1);
            }
            rs.close();
        }catch(SQLException e){
            throw new WebServiceException("unable to retrieve the carriage band id from the database in getProductCarriageBandUsingId", e);
        }finally{
            if(stmt != null)
                try{stmt.close();}catch(SQLException e){throw new WebServiceException("unable to close the database connection", e);}
            if(conn != null)
                website.releaseConnection(conn);
        }
        return carriageBandId;
    }

    /**
     * Joins carriage mode, carriage-paid order amount and the incremental delivery flag, so with
     * "|" the result reads mode|amount|true or false.
     */
    public String getWebsiteSettings(String delimiter){
        String settings = "";
        settings = website.getCarriageMode()+delimiter+website.getCarriagePaidOrderAmount()+delimiter+website.isIncrementalDelivery();
        return settings;
    }


    public String getBlackBoxStringForImport(String searchString, String vendorBlackBoxRefInclusionList, String vendorBlackBoxRef, boolean searchBeyondMyKnownVendors, String currencyAbbreviation)  throws Exception{
        return getAllBlackBoxStringForImport(searchString, vendorBlackBoxRefInclusionList, vendorBlackBoxRef, searchBeyondMyKnownVendors, currencyAbbreviation, false, true);
    }

    /**
     * Delegates to WebSite.getBlackBoxStringForImport with a fixed base address on a pooled
     * connection; only SQLException is wrapped and other exceptions propagate.
     */
    public String getAllBlackBoxStringForImport(String searchString, String vendorBlackBoxRefInclusionList, String vendorBlackBoxRef, boolean searchBeyondMyKnownVendors, String currencyAbbreviation, boolean returnMultipleRecords, boolean includeSalesPrice)  throws Exception{
        String baseURL = "http://blackbox.example/";
        String importString = null;
        java.sql.Connection conn = null;
        Statement stmt = null;
        try{
            conn = website.getConnection();
            if(
                    ((vendorBlackBoxRefInclusionList == null) || (vendorBlackBoxRefInclusionList.equals("")))
                    &&((vendorBlackBoxRef == null) || (vendorBlackBoxRef.equals("")))
                    &&(searchBeyondMyKnownVendors == false)
            ){
                vendorBlackBoxRef = "XXXXX";// no vendor has this reference, so no entries are returned
            }
            importString = WebSite.getBlackBoxStringForImport(conn, searchString, baseURL, vendorBlackBoxRefInclusionList, vendorBlackBoxRef, searchBeyondMyKnownVendors, currencyAbbreviation, returnMultipleRecords, includeSalesPrice);
        }catch (SQLException e) {
            throw new WebServiceException("unable to retrieve the import string in method getBlackBoxStringForImport", e);
        } finally {
            if(stmt != null)
                try{stmt.close();}catch(SQLException e){throw new WebServiceException("unable to close the database connection", e);}
            if(conn != null)
                website.releaseConnection(conn);
        }
        return importString;
    }

    /**
     * Returns the site-and-till name holding a barcode download lock, or null when none holds it;
     * the read is committed. The error message names addDownloadVendorArticleLock for this lookup.
     */
    public String getBarcodeDownloadLockedBy(String barcode, String vendorBlackBoxRef, String companyName) throws WebServiceException{
        String lockedBy = null;
        java.sql.Connection conn = null;
        Statement stmt = null;

        try{
            conn = website.getConnection();
            lockedBy = Locks.getBarcodeDownloadLockSiteTillName(conn, barcode, vendorBlackBoxRef, companyName, website);
            conn.commit();
        }catch (SQLException e) {
            try{conn.rollback();}catch(Exception ee){}
            throw new WebServiceException("unable to add a download vendor article lock in method addDownloadVendorArticleLock", e);
        } finally {
            if(stmt != null)
                try{stmt.close();}catch(SQLException e){throw new WebServiceException("unable to close the database connection", e);}
            if(conn != null)
                website.releaseConnection(conn);
        }	

        return lockedBy;
    }

    /**
     * Adds a lock only when none exists for the barcode, vendor and company, returning the new id
     * or 0 when one already exists. The check and the insert share one connection and transaction,
     * but nothing here stops two callers from both seeing no lock before either inserts.
     */
    public int addBarcodeDownloadLock(String barcode, String vendorBlackBoxRef, String companyName, String siteTillName) throws WebServiceException{
        int newId = 0;
        java.sql.Connection conn = null;
        Statement stmt = null;

        try{
            conn = website.getConnection();
            String siteTillName1 = Locks.getBarcodeDownloadLockSiteTillName(conn, barcode, vendorBlackBoxRef, companyName, website);
            if(siteTillName1 == null){	
                // Goes through the lock field, so initialise must have run on this instance.
                newId = lock.addBarcodeDownloadLock(conn, barcode, vendorBlackBoxRef, companyName, siteTillName, website);
            }
            conn.commit();
        }catch (SQLException e) {
            try{conn.rollback();}catch(Exception ee){}
            throw new WebServiceException("unable to add a download vendor article lock in method addDownloadVendorArticleLock", e);
        } finally {
            if(stmt != null)
                try{stmt.close();}catch(SQLException e){throw new WebServiceException("unable to close the database connection", e);}
            if(conn != null)
                website.releaseConnection(conn);
        }	
        return newId;
    }

    /**
     * Removes download-barcode locks for a comma-separated barcode list and company and commits;
     * the returned value stays 0.
     */
    public int removeBarcodeDownloadLock(String barcodeCommaSepList, String companyName) throws WebServiceException{
        int newId = 0;
        java.sql.Connection conn = null;
        Statement stmt = null;

        try{
            conn = website.getConnection();
            Locks.removeLock(conn, barcodeCommaSepList, companyName, Locks.LOCKS_TYPE_DOWNLOAD_BARCODE, Locks.LOCKS_CLSFN_VENDOR_ARTICE, website);
            conn.commit();
        }catch (SQLException e) {
            try{conn.rollback();}catch(Exception ee){}
            throw new WebServiceException("unable to remove a download vendor article lock in method removeBarcodeDownloadLock", e);
        } finally {
            if(stmt != null)
                try{stmt.close();}catch(SQLException e){throw new WebServiceException("unable to close the database connection", e);}
            if(conn != null)
                website.releaseConnection(conn);
        }	
        return newId;
    }

    public void setSellingBrandId(int sellingBrandId){
        // Changes the shared site, so it affects every caller using the same WebSite object.
        website.setSellingBrandId(sellingBrandId);
    }

    public String getSellingBrands() throws WebServiceException {
        // Formats selling brands as id,description,image entries joined by ":", such as
        // "1,Own,own.png:2,Other,other.png". Values go through string concatenation, so nulls
        // appear as "null".
        String sellingBrands = "";

        java.sql.Connection conn = null;
        try{
            conn = website.getConnection();
            Vector<Vector> sbVector = Domain.getSellingBrandList(conn);
            // The brand list is read and committed before formatting, so the connection holds no
            // open transaction while the string is built.
            conn.commit();

            for(Vector row:sbVector){
                String sellingBrandId = ""+row.get(0);
                String sellingBrandDesc = ""+row.get(1);
                String imageFilename = ""+row.get(2);
                if(!sellingBrands.equals(""))
                    sellingBrands = sellingBrands+":";
                sellingBrands = sellingBrands + sellingBrandId+","+sellingBrandDesc+","+imageFilename;
            }

        }catch (SQLException e) {
            try{conn.rollback();}catch(Exception ee){}
            throw new WebServiceException("Unable to get a list of the selling brands", e);
        } finally {
            if(conn != null)
                website.releaseConnection(conn);
        }

        return sellingBrands;
    }

    public boolean isUseUnitPriceWhenZeroPrice(){
        // Unset means true; "1" or "true" in any case, with surrounding spaces trimmed, means
        // true; any other value, such as "yes", means false.
        if(properties.get("replaceZeroPriceWithUnitPrice") == null)
            return true;
        if(properties.get("replaceZeroPriceWithUnitPrice").trim().equals("1") || properties.get("replaceZeroPriceWithUnitPrice").trim().toLowerCase().equals("true"))
            return true;
        return false;
    }

    public void setProperty(String name, String value){
        // Hashtable rejects a null name or value with NullPointerException.
        properties.put(name,  value);
    }

}
