/*
 * Serves store data to web-service callers and accepts completed orders, all through one WebSite
 * object. It returns reference lists, product details and stock, lists of records changed since a
 * date, tag sets and barcode locks. An order sent as delimited strings is split by deserialise and
 * turned into Product and Address objects. The customer is matched by email or inserted, then
 * submitOrderWithPaymentTokens settles the delivery and billing addresses and hands the lines to
 * addToBasket, which saves the basket and, for payment-authorised orders, runs the payment
 * notification. Database methods usually borrow a connection from the website, commit or roll
 * back, and release it in a finally block. Instance state is the website, the lock helper made by
 * initialise and a property table; the static lastTimestamp is shared by every instance for the
 * elapsed-time log lines.
 */
package co.obvanex.model.website;

import co.obvanex.model.TransactionManager;
import co.obvanex.model.utils.DefaultSortTableModel;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.Security;
import co.obvanex.model.utils.Triplet;
import co.obvanex.model.utils.helpers.ArrayHelper;
import co.obvanex.model.utils.helpers.HTMLHelper;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.model.webservice.Address;
import co.obvanex.model.webservice.AddressType;
import co.obvanex.model.webservice.CarriageRegion;
import co.obvanex.model.webservice.Customer;
import co.obvanex.model.webservice.MessageType;
import co.obvanex.model.webservice.Order;
import co.obvanex.model.webservice.PaymentTokens;
import co.obvanex.model.webservice.Product;
import co.obvanex.model.webservice.ProductRequest;
import co.obvanex.model.webservice.StatusCode;
import co.obvanex.model.webservice.WrappingType;
import co.obvanex.model.website.listeners.WebServiceInitialiser;
import co.obvanex.model.website.utils.FtpUpload;
import co.obvanex.model.website.utils.Logger;
import co.obvanex.persistence.AddressClsfn;
import co.obvanex.persistence.Article;
import co.obvanex.persistence.Domain;
import co.obvanex.persistence.ListClassClsfn;
import co.obvanex.persistence.ListClassHdr;
import co.obvanex.persistence.Locks;
import co.obvanex.persistence.OrderTracking;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.Site;
import co.obvanex.persistence.TransactionRef;
import co.obvanex.persistence.VendorArticle;
import co.obvanex.persistence.VendorArticleClsfn;
import co.obvanex.persistence.utils.ComboListCache;

import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Both constructors copy the website, site URL, tracking link and card description from
 * WebServiceInitialiser's static fields, so those must be populated before an instance is built.
 * The address-type arrays and lastTimestamp are static, so every instance in the JVM shares them.
 */
public class WebService
{

    /**
     * Key looked up in the properties table by isUseUnitPriceWhenZeroPrice. Callers set it through
     * setProperty with "1" or "true" (any case) to keep the behaviour; any other value turns it
     * off. Leaving it unset also keeps it on.
     */
    public static final String PROPERTY_REPLACE_ZERO_PRICE_WITH_UNIT_PRICE_WHEN_SUBMITTING_AN_ORDER = "replaceZeroPriceWithUnitPrice";
    /**
     * Thrown by getProducts and by the change-list methods whenever website.getUploadStatus()
     * equals FtpUpload.WEBSITE_CURRENTLY_UPLOADING_CODE, so callers get a readable refusal instead
     * of half-updated catalogue data.
     */
    private static final String EXCEPTION_MESSAGE_CURRENTLY_UPLOADING = "Retailer is currently uploading products to the webservice, please try again later.";
    /**
     * Starts as the initialiser's shared website, the one-argument constructor replaces it with
     * its argument, and getProducts may replace it again with a freshly initialised website when
     * the current one is initialising or has a status other than 1.
     */
    private WebSite website = null;
    /**
     * Wrapping type id that addToBasket substitutes when a submitted product carries wrapping type
     * 0, so every basket line gets a non-zero wrapping type.
     */
    public static final int WRAPPING_TYPE = 100500;
    /**
     * Message type id that addToBasket substitutes when a submitted product carries message type
     * 0, in the same way as WRAPPING_TYPE.
     */
    public static final int MESSAGE_TYPE = 100600;
    /**
     * Log file name passed to Logger.writeToLog by the constructors and by
     * submitOrderWithPaymentTokens; most other failures go to website.writeToLog instead.
     */
    private static String LogFile = "wslog.txt";
    /**
     * Copied from WebServiceInitialiser at construction and passed unchanged to
     * session.actionNotification in addToBasket, together with orderTrackingLink and
     * cardTypeDescription below.
     */
    private String websiteURL = null;
    private String orderTrackingLink = null;
    private String cardTypeDescription = null;
    /**
     * Single-element search list given to getLatestAddressByTypes when the billing address is
     * needed; getLatestAddressByTypes tries the ids in array order.
     */
    private static final Integer[] billingTypes = new Integer[]
    {
        AddressClsfn.ADDRESS_TYPE_BILLING
    };

    /**
     * String settings supplied by callers through setProperty. Hashtable refuses null keys and
     * values, so setProperty with a null name or value throws NullPointerException.
     * isUseUnitPriceWhenZeroPrice is the reader shown here.
     */
    private Hashtable<String, String> properties = new Hashtable<String, String>();

    /**
     * Off by default. getProducts and getProductUsingCodeAndImageFlagAndCodeType load image data
     * only when this is true, even if the request asks for images.
     */
    private boolean allowRetrievalOfImages = false;
    private boolean allowRetrievalOfFullText = true;
    private boolean useUnitPriceWhenZeroPrice = true;
    /**
     * Millisecond time of the previous writeDebugString call from any instance; -1 means no call
     * yet, so the first log line reports 0 ms.
     */
    static long lastTimestamp = -1;
    /**
     * Created in initialise from the website's persistence manager; addBarcodeDownloadLock uses it
     * to add locks, so it must not be null when that method runs.
     */
    Locks lock = null;

    /**
     * Copies the initialiser's values first and then overrides the website with the argument, so
     * the URL, tracking link and card description always come from the initialiser while the
     * website comes from the caller.
     */
    public WebService(WebSite website) throws WebServiceException
    {
        this.website = WebServiceInitialiser.website;
        this.websiteURL = WebServiceInitialiser.websiteURL;
        this.orderTrackingLink = WebServiceInitialiser.orderTrackingLink;
        this.cardTypeDescription = WebServiceInitialiser.cardTypeDescription;
        // The null check comes after this assignment, so a null argument is rejected even when the
        // initialiser holds a website.
        setWebsite(website);
        try
        {
            // This WebServiceException is caught by the catch block below and wrapped a second
            // time, so callers see it as the cause of the outer exception.
            if (website == null)
                throw new WebServiceException("unable to initialise website");
            // initialise dereferences the website, so it must run after the null check; any
            // failure in it is logged to wslog.txt and rethrown as WebServiceException.
            initialise();
        } catch (Exception e)
        {
            Logger.writeToLog(LogFile, e);
            throw new WebServiceException(e);
        }
    }

    private static final Integer[] deliveryTypes = new Integer[]
    {
        AddressClsfn.ADDRESS_TYPE_DEFAULT_DELIVERY, AddressClsfn.ADDRESS_TYPE_DELIVERY
    };

    /**
     * Uses only the initialiser's static website; construction fails with WebServiceException if
     * WebServiceInitialiser has not set one.
     */
    public WebService() throws WebServiceException
    {
        this.website = WebServiceInitialiser.website;
        this.websiteURL = WebServiceInitialiser.websiteURL;
        this.orderTrackingLink = WebServiceInitialiser.orderTrackingLink;
        this.cardTypeDescription = WebServiceInitialiser.cardTypeDescription;
        try
        {
            if (website == null)
                throw new WebServiceException("unable to initialise website");
            initialise();
        } catch (Exception e)
        {
            Logger.writeToLog(LogFile, e);
            throw new WebServiceException(e);
        }
    }

    /**
     * Builds the lock helper on the website's persistence manager; the constructors call this, and
     * callers that swap the website afterwards keep a lock bound to the old one.
     */
    public void initialise() throws Exception
    {
        lock = new Locks(website.getPersistenceManager());
    }

    /**
     * Returns a fixed product without touching the database, which lets a client check
     * serialisation of Product before calling the data methods.
     */
    public co.obvanex.model.webservice.Product getTestProduct()
    {
        return new co.obvanex.model.webservice.Product("TestProductCode", "TestBarCode", 1, (float) 2.99);
    }

    /**
     * Get a list of the available carriage regions
     * 
     * @param mapDelimeter
     * 
     * @return a String array of carriage regions in the format
     *         [carriageRegionId][description][value][value1]
     */
    public String[] getCarriageRegionsMap(String mapDelimeter) throws SQLException, WebServiceException
    {
        // The second filter value 0 adds no extra condition, so every carriage-region domain row
        // is returned in the four-field format built by getDomainDataMap_.
        return getDomainDataMap(Domain.CARRIAGE_REGIONS, mapDelimeter);
    }

    /**
     * Get a list of the available carriage bands
     * 
     * @param mapDelimeter
     * 
     * @return a String array of carriage bands in the format
     *         [carriageBandId][description][weightLower][weightUpper]
     */
    public String[] getCarriageBandsMap(String mapDelimeter) throws SQLException, WebServiceException
    {
        // Same path as getCarriageRegionsMap with the carriage-bands domain type; the third and
        // fourth fields carry the domain_value and domain_value1 columns.
        return getDomainDataMap(Domain.CARRIAGE_BANDS, mapDelimeter);
    }

    /**
     * Get the carriage rates for the given carriage region and band
     * 
     * @param carriageRegionId
     * @param carriageBandId
     * @param mapDelimeter
     * @return
     * @throws SQLException
     * @throws WebServiceException
     */
    public String[] getRegionBandPriceMap(int carriageRegionId, int carriageBandId, String mapDelimeter) throws SQLException, WebServiceException
    {
        // The region id goes in as the domain type and the band id as the secondary type; a
        // positive band adds a domain_type_domain_id1 filter, while 0 or a negative value other
        // than -999998 adds none.
        return getDomainDataMap_(carriageRegionId, carriageBandId, mapDelimeter);
    }

    /**
     * Get the carriage rates for the given carriage region that are not tied
     * to a carriage band
     * 
     * @param carriageRegionId
     * @param mapDelimeter
     * @return
     * @throws SQLException
     * @throws WebServiceException
     */
    public String[] getRegionWeightPriceMap(int carriageRegionId, String mapDelimeter) throws SQLException, WebServiceException
    {
        // -999998 is the marker that getDomainDataMap_ turns into "domain_type_domain_id1 is
        // null", so only region rows without a band are returned.
        return getDomainDataMap_(carriageRegionId, -999998, mapDelimeter);
    }

    /**
     * Generic method to retrieve mapped domain data based on domain_type_id.
     * 
     * @param domainTypeId
     *        The domain_type to use
     * @return
     * @throws SQLException
     * @throws WebServiceException
     */
    public String[] getDomainDataMap(int domainTypeId, String mapDelimeter) throws SQLException, WebServiceException
    {
        // Passing 0 as the secondary type means no condition on domain_type_domain_id1.
        return getDomainDataMap_(domainTypeId, 0, mapDelimeter);
    }

    /**
     * Builds one string per domain_data row as id, description, value and value1 joined by the
     * caller's delimiter. Both values are read with getFloat and printed as Java floats, so a row
     * (5, "Zone", 3, null) with ";" becomes "5;Zone;3.0;0.0", because JDBC getFloat returns 0 for
     * SQL NULL. No matching rows gives an empty array.
     */
    private String[] getDomainDataMap_(int domainTypeId, int domainTypeId1, String mapDelimeter) throws SQLException, WebServiceException
    {
        Vector<String> carriageRegions = new Vector<String>();
        Connection conn = null;
        Statement stmt = null;
        try
        {
            conn = website.getConnection();
            stmt = conn.createStatement();
            String sql = "select domain_id, domain_description, domain_value, domain_value1" + " from domain_data" + " where domain_type_domain_id = " + domainTypeId;
            // Three cases for the secondary type: positive adds an equality filter, -999998
            // requires it to be null, and anything else leaves it unfiltered.
            if (domainTypeId1 > 0)
                sql += " and domain_type_domain_id1=" + domainTypeId1;
            else if (domainTypeId1 == -999998)
                sql += " and domain_type_domain_id1 is null";
            ResultSet rs = stmt.executeQuery(sql);
            while (rs.next())
            {
                // A null description prints as "null", and a delimiter that also occurs inside a
                // description makes the string ambiguous when the caller splits it.
                String carriageRegion = rs.getInt(1) + mapDelimeter + rs.getString(2) + mapDelimeter + rs.getFloat(3) + mapDelimeter + rs.getFloat(4);
                carriageRegions.add(carriageRegion);
            }
            // Commits the read so the connection goes back to the website without an open
            // transaction.
            conn.commit();
        } catch (SQLException e)
        {
            try
            {
                // Rollback errors are ignored so the original SQLException is the one reported,
                // wrapped with a fixed message.
                conn.rollback();
            } catch (Exception ee)
            {
            }
            throw new WebServiceException("unable to retrieve regions using getCarriageRegions", e);
        } finally
        {
            // Closing the statement also closes the ResultSet it produced, under JDBC rules, which
            // is why rs is never closed here.
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                } catch (SQLException e)
                {
                }
            }
            if (conn != null)
            {
                website.releaseConnection(conn);
            }
        }
        // Converts in insertion order, so the array keeps the query's row order.
        return ArrayHelper.convertVectorToArrayString(carriageRegions);
    }

    /**
     * returns the quantities available for the provided vendor_article_id at the shops for this store.
     * The String returned should then be processed using split(",") and ":"
     * @param vendorArticleId The vendor article id to check the quantity for.
     * @return A string map, delimited by commas, of site name then colon then the quantity, e.g. "Oxford:2,Cowley:0"
     */
    public String getSiteQuantityMapUsingId(int vendorArticleId) throws WebServiceException
    {
        // Passes the id with a null code; getSiteQuantityMap skips the code lookup because the id
        // is non-zero.
        return getSiteQuantityMap(vendorArticleId, null);
    }
    /**
     * returns the quantities available for the provided vendor_article_code at the shops for this store.
     * The String returned should then be processed using split(",") and ":"
     * @param vendorArticleCode The vendor article code to check the quantity for.
     * @return A string map, delimited by commas, of site name then colon then the quantity, e.g. "Oxford:2,Cowley:0"
     */
    public String getSiteQuantityMapUsingCode(String vendorArticleCode) throws WebServiceException
    {
        // Passing 0 as the id forces getSiteQuantityMap to resolve the code first; an unknown code
        // resolves to 0 and the site query then finds no rows, giving an empty string.
        return getSiteQuantityMap(0, vendorArticleCode);
    }

    /**
     * Works in two steps: an optional code-to-id lookup through the website's pool, then a stock
     * query on a separate store database reached directly through DriverManager. It joins
     * vendor_article_site to site and builds "site:qty" pairs separated by commas, with an empty
     * string when nothing matches. Any failure is logged, rolled back and rethrown without the
     * original cause attached.
     */
    private String getSiteQuantityMap(int vendorArticleId, String vendorArticleCode) throws WebServiceException
    {
        String siteQuantityMap = "";
        // Only an id of exactly 0 triggers the lookup, so a negative id is queried as given.
        if (vendorArticleId == 0)
            vendorArticleId = convertProductCodeToId(vendorArticleCode);
        Connection conn = null;
        Statement stmt = null;
        try
        {
            // Loading the Firebird JDBC driver class by name registers it with DriverManager
            // before getConnection is called.
            String className = "org.firebirdsql.jdbc.FBDriver";
            Class.forName(className).newInstance();
            // The URL and password come from the ws.store.db.url and ws.store.db.password system
            // properties, with built-in fallbacks; the user name is fixed.
            conn = DriverManager.getConnection(System.getProperty("ws.store.db.url", "jdbc:firebirdsql:db.example/3050:/srv/db/STORE.fdb"),"SYSDBA",System.getProperty("ws.store.db.password", "<DB_PASSWORD>"));
            // Auto-commit is switched off so the commit and rollback below apply to this
            // connection.
            conn.setAutoCommit(false);
            stmt = conn.createStatement();
            String sql = "select s.site_name,vas.quantity from vendor_article_site vas inner join site s on s.site_id = vas.site_id where vas.vendor_article_id = " + vendorArticleId;
            ResultSet rs = stmt.executeQuery(sql);
            while (rs.next())
            {
                String site = rs.getString(1);
                int siteQty = rs.getInt(2);
                // The comma goes before every pair except the first, so rows (A, 5) and (B, 0)
                // give "A:5,B:0".
                if (!siteQuantityMap.equals(""))
                    siteQuantityMap += ",";
                siteQuantityMap += site + ":" + siteQty;
            }
            conn.commit();
            return siteQuantityMap;
        } catch (Exception e)
        {
            // Logged through the website because the exception thrown below carries only the
            // article id.
            website.writeToLog(e);
            try
            {
                if (conn != null)
                    conn.rollback();
            } catch (Exception ee)
            {
            }
            throw new WebServiceException("Could not get specific site stock quantities for productId: " + vendorArticleId + ", see log for further details.");
        } finally
        {
            // This connection came from DriverManager rather than the website's pool, so it is
            // closed here instead of released.
            try
            {
                if (stmt != null)
                    stmt.close();
            } catch (Exception e)
            {
            }
            try
            {
                if (conn != null)
                    conn.close();
            } catch (Exception e)
            {
            }
        }
    }

    /**
     * Reads the carriage-region list through ComboListCache rather than SQL. Each cached row is a
     * Vector whose element 0 is the region id and element 1 its name, and both are turned into
     * strings before use. A non-numeric id throws NumberFormatException, which the generic catch
     * wraps as WebServiceException.
     */
    public CarriageRegion[] getCarriageRegions() throws WebServiceException
    {
        Vector carriageRegionsVector = null;
        CarriageRegion[] carriageRegions = null;
        int domainType = Domain.CARRIAGE_REGIONS;
        try
        {
            Domain domain = new Domain(website.getPersistenceManager());
            carriageRegionsVector = ComboListCache.getDomainBasedComboList(domain, domainType, null);
            carriageRegions = new CarriageRegion[carriageRegionsVector.size()];
            int i = 0;
            for (Object obj : carriageRegionsVector)
            {
                CarriageRegion carriageRegion = new CarriageRegion();
                Vector region = (Vector) obj;
                // Concatenating with "" accepts any element type, including a null, which then
                // fails parseInt and is wrapped.
                carriageRegion.setId(Integer.parseInt(region.get(0) + ""));
                carriageRegion.setName(region.get(1) + "");
                carriageRegions[i] = carriageRegion;
                i++;
            }
        } catch (SQLException e)
        {
            throw new WebServiceException("unable to retrieve the data from the database", e);
        } catch (Exception e1)
        {
            throw new WebServiceException(e1);
        }
        return carriageRegions;
    }

    /**
     * Works out a delivery charge for an Order with a temporary session and basket. It adds one
     * table row per product with only the quantity and product id filled, picks the carriage
     * region from the customer's latest delivery address, and rebuilds the order total from
     * product prices when the order's total is 0. basket.getDeliveryCharge then applies the region
     * and total.
     */
    private float getDeliveryCharge(Order order) throws WebServiceException
    {
        float charge = 0;
        boolean addPrice = false;
        int carriageRegionId = 0;
        Address deliveryAddress = null;
        try
        {
            Product[] products = order.getProducts();
            // A fresh session tied to this website, so the basket works on the website's carriage
            // settings without any logged-in customer.
            UserSession session = new UserSession();
            session.initialise(this.website);
            ShoppingBasket basket = new ShoppingBasket(session);
            basket.buildConsoleTableModel();
            float totalPrice = order.getTotalPrice();
            Customer customer = order.getCustomer();
            if (customer != null)
            {
                deliveryAddress = getLatestAddressByTypes(customer, deliveryTypes);
            }
            if (deliveryAddress != null)
                carriageRegionId = deliveryAddress.getCarriageRegionId();
            // A customer with no delivery address, or an address without a region, falls back to
            // the UK mainland region.
            if (carriageRegionId == 0)
                carriageRegionId = Domain.CARRIAGE_REGION_UK_MAINLAND;
            int productId = 0;
            // A zero order total means none was supplied, so the loop below sums the product lines
            // instead.
            if (totalPrice == 0)
                addPrice = true;
            for (Product product : products)
            {
                // The product code takes precedence; only when the code is empty or unknown does
                // the product's own id apply.
                productId = getProductId(product.getProductCode(), product.getId());
                // Seven-column row with the quantity at index 2 and the product id at index 6; the
                // other slots hold zeros.
                Vector<Integer> row = new Vector<Integer>(7);
                row.add(new Integer(0));
                row.add(new Integer(0));
                row.add(new Integer(product.getQuantity()));
                row.add(new Integer(0));
                row.add(new Integer(0));
                row.add(new Integer(0));
                row.add(new Integer(productId));
                basket.getConsoleTableModel().addRow(row);
                if (addPrice)
                {
                    // With no quantity price the line is unit price times quantity; for example
                    // 2.50 × 3 plus wrapping 1.00 and message 0.50 adds 9.00 to the total.
                    // Otherwise the quantity price already covers the quantity.
                    if (product.getQuantityPrice() == 0)
                    {
                        totalPrice += product.getPrice() * product.getQuantity() + product.getWrappingPrice() + product.getMessagePrice();
                    } else
                        totalPrice += product.getQuantityPrice() + product.getWrappingPrice() + product.getMessagePrice();
                }
            }
            // The basket applies the rebuilt or supplied total together with the chosen region.
            charge = basket.getDeliveryCharge(totalPrice, carriageRegionId);
        } catch (SQLException e)
        {
            throw new WebServiceException("unable to retrieve the data from the database", e);
        }
        return charge;
    }

    /**
     * Reads the domain_data rows of domain type 100001 in id order and maps description, value and
     * id onto WrappingType objects. Returns null rather than an empty array when no rows exist, so
     * callers must check for null.
     */
    public WrappingType[] getWrappingTypes() throws WebServiceException
    {
        WrappingType[] wrappingTypes = null;
        Connection connection = null;
        PreparedStatement pstmt = null;
        List<WrappingType> list = new ArrayList<WrappingType>();
        StringBuffer sql = new StringBuffer();
        sql.append("select domain_id, domain_description, domain_value from domain_data ");
        sql.append("where domain_type_domain_id = 100001 order by domain_id asc");
        try
        {
            connection = this.website.getConnection();
            pstmt = connection.prepareStatement(sql.toString());
            ResultSet rs = pstmt.executeQuery();
            while (rs.next())
            {
                WrappingType type = new WrappingType();
                type.setDescription(rs.getString("domain_description"));
                type.setPrice(rs.getFloat("domain_value"));
                type.setId(rs.getInt("domain_id"));
                list.add(type);
            }
            // Closed only on success; on an exception the statement close in finally releases it.
            rs.close();
        } catch (SQLException e)
        {
            throw new WebServiceException("unable to retrieve the data from the database", e);
        } finally
        {
            if (pstmt != null)
            {
                try
                {
                    pstmt.close();
                } catch (SQLException e)
                {
                    // A failure while closing the statement is thrown from finally as its own
                    // WebServiceException.
                    throw new WebServiceException("unable to close the database connection", e);
                }
            }
            if (connection != null)
            {
                this.website.releaseConnection(connection);
            }
        }
        // Empty results leave wrappingTypes null.
        if (list.size() > 0)
        {
            wrappingTypes = list.toArray(new WrappingType[list.size()]);
        }
        return wrappingTypes;
    }

    /**
     * Returns the calculated delivery charge for the store
     * 
     * @param totalPrice
     * @param productArray
     *        [productCode][barCode][quantity][price][productId]
     * @param carriageRegionId
     * @param productMapDelimeter
     *        (e.g. "-" or ";")
     * @return
     * @throws WebServiceException
     */
    public float getCalculatedDeliveryCharge(float totalPrice, String[] productArray, int carriageRegionId, String productMapDelimeter) throws WebServiceException
    {
        // Each product string is split on the delimiter into code, barcode, quantity, price and an
        // optional id. A missing, empty or "0" id is looked up from the code, and the rows become
        // Product objects and console-table rows. TransactionManager.getDeliveryCharge then works
        // out the charge from those rows, the total, the region and the website's carriage
        // settings. It returns 0 when that call returns null.
        float deliveryCharge = 0f;

        // Region 0 falls back to the UK mainland region, the same default used by
        // getDeliveryCharge and addAddress.
        if (carriageRegionId == 0)
            carriageRegionId = Domain.CARRIAGE_REGION_UK_MAINLAND;

        // A null or empty delimiter becomes ";". split treats the delimiter as a regular
        // expression, so characters such as "|" or "." act as regex operators.
        if (productMapDelimeter == null || productMapDelimeter.equals(""))
        {
            productMapDelimeter = ";";
        }
        Connection conn = null;
        Statement stmt = null;
        try
        {
            conn = website.getConnection();
            stmt = conn.createStatement();

            // Logs every input that affects the charge, so a surprising amount can be traced from
            // the website log.
            website.writeToLog("getCalculatedDeliveryCharge" + ": totalPrice: " + totalPrice + "  carriageRegionId: " + carriageRegionId + "  website.getCarriageMode(): " + website.getCarriageMode() + "   website.getCarriagePaidOrderAmount(): " + website.getCarriagePaidOrderAmount() + "  website.isIncrementalDelivery(): " + website.isIncrementalDelivery());
            
            // The headings and the rows built below come from TransactionManager, so the column
            // layout matches what getDeliveryCharge expects.
            Vector<String> dataHdrs = TransactionManager.createConsoleTableHeadings();

            Vector<Vector<Object>> dataRows = new Vector<Vector<Object>>();

            String[][] productArrayDeserialised = new String[productArray.length][];
            for (int i = 0; i < productArray.length; i++)
            {
                // String.split drops trailing empty strings, so a row with four fields and no id
                // splits to length 4; the test below covers both that case and an explicit empty
                // or "0" id.
                String[] productRow = (productArray[i] + productMapDelimeter + productMapDelimeter + productMapDelimeter + productMapDelimeter + productMapDelimeter + productMapDelimeter).split(productMapDelimeter);
                // For "ABC;123;2;9.99", field 4 is missing, so the id of code ABC is looked up; if
                // it is 42 the row becomes ["ABC","123","2","9.99","42"].
                if (productRow.length == 4 || productRow[4]==null || productRow[4].equals("") || productRow[4].equals("0"))
                {
                    // Holds the numeric id found for the code, as text; an unknown code yields
                    // "0", which getProducts then treats as no id.
                    String productCode = convertProductCodeToId(productRow[0]+"") + "";
                    website.writeToLog("getCalculatedDeliveryCharge" + ": id blank using code: " + productCode);
                    // A four-element array cannot take index 4, so it is copied into a
                    // five-element array before the id is stored.
                    if (productRow.length == 4)
                        productRow = Arrays.copyOf(productRow, 5);
                    productRow[4] = productCode;
                }
                productArrayDeserialised[i] = productRow;
            }
            // getProducts parses quantity (index 2) and price (index 3) and throws
            // WebServiceException on a non-numeric value.
            Product[] products = getProducts(productArrayDeserialised);
            for (Product product : products)
            {
                // TransactionManager builds each row from the Product, so the model has one row
                // per submitted product in input order.
                Vector row = TransactionManager.createConsoleTableSimpleDataRow(product);
                dataRows.add(row);
                website.writeToLog("getCalculatedDeliveryCharge" + ": product row: " + row);
            }

            DefaultSortTableModel consoleTableModel = new DefaultSortTableModel(dataRows, dataHdrs);

            // The connection, the model and the website's carriage mode, free-delivery threshold
            // and incremental flag all go to one call; the first element of the returned Pair is
            // the charge as a Float.
            Pair pair = TransactionManager.getDeliveryCharge(conn, null, consoleTableModel, totalPrice, carriageRegionId, website.getCarriageMode(), website.getCarriagePaidOrderAmount(), website.isIncrementalDelivery(), website);
            // A null Pair leaves the charge at 0.
            if (pair != null)
                deliveryCharge = (Float) pair.get(0);
            
            website.writeToLog("getCalculatedDeliveryCharge" + ": pair: " + pair+"  deliveryCharge: "+deliveryCharge);

            // Commits so any work TransactionManager did on this connection is not left open when
            // the connection is released.
            conn.commit();
        } catch (SQLException e)
        {
            try
            {
                conn.rollback();
            } catch (Exception ee)
            {
            }
            throw new WebServiceException("unable to retrieve the delivery charge using getCalculatedDeliveryCharge", e);
        } finally
        {
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                } catch (SQLException e)
                {
                }
            }
            if (conn != null)
            {
                website.releaseConnection(conn);
            }
        }
        return deliveryCharge;
    }

    /**
     * Same path as getWrappingTypes but for domain type 100002. Columns are read by name, so the
     * different column order in the select does not matter. Returns null when no rows exist.
     */
    public MessageType[] getMessageTypes() throws WebServiceException
    {
        List<MessageType> list = null;
        MessageType[] messageTypes = null;
        Connection connection = null;
        PreparedStatement pstmt = null;
        list = new ArrayList<MessageType>();
        StringBuffer sql = new StringBuffer();
        sql.append("select domain_id, domain_value, domain_description from domain_data ");
        sql.append("where domain_type_domain_id = 100002 order by domain_id asc");
        try
        {
            connection = this.website.getConnection();
            pstmt = connection.prepareStatement(sql.toString());
            ResultSet rs = pstmt.executeQuery();
            while (rs.next())
            {
                MessageType type = new MessageType();
                type.setDescription(rs.getString("domain_description"));
                type.setPrice(rs.getFloat("domain_value"));
                type.setId(rs.getInt("domain_id"));
                list.add(type);
            }
            rs.close();
        } catch (SQLException e)
        {
            throw new WebServiceException("unable to retrieve the data from the database", e);
        } finally
        {
            if (pstmt != null)
            {
                try
                {
                    pstmt.close();
                } catch (SQLException e)
                {
                    throw new WebServiceException("unable to close the database connection", e);
                }
            }
            if (connection != null)
            {
                this.website.releaseConnection(connection);
            }
        }
        if (list.size() > 0)
        {
            // The list keeps query order, which is ascending domain_id.
            messageTypes = list.toArray(new MessageType[list.size()]);
        }
        return messageTypes;
    }

    /**
     * Lists every domain_data row of type 100000 as a StatusCode of id and description, in id
     * order. Returns null when there are none, unlike getOrderHistory, which returns an empty
     * array.
     */
    public StatusCode[] getOrderStatusCodes() throws WebServiceException
    {
        StatusCode[] statusCodes = null;
        Connection connection = null;
        PreparedStatement pstmt = null;
        List<StatusCode> list = new ArrayList<StatusCode>();
        StringBuffer sql = new StringBuffer();
        sql.append("select domain_id, domain_description from domain_data where domain_type_domain_id = 100000 ");
        sql.append("order by domain_id asc");
        try
        {
            connection = this.website.getConnection();
            pstmt = connection.prepareStatement(sql.toString());
            ResultSet rs = pstmt.executeQuery();
            while (rs.next())
            {
                StatusCode code = new StatusCode();
                code.setCode(rs.getInt("domain_id"));
                code.setDescription(rs.getString("domain_description"));
                list.add(code);
            }
            rs.close();
        } catch (SQLException e)
        {
            throw new WebServiceException("unable to retrieve the data from the database", e);
        } finally
        {
            if (pstmt != null)
            {
                try
                {
                    pstmt.close();
                } catch (SQLException e)
                {
                    throw new WebServiceException("unable to close the database connection", e);
                }
            }
            if (connection != null)
            {
                this.website.releaseConnection(connection);
            }
        }
        if (list.size() > 0)
        {
            statusCodes = list.toArray(new StatusCode[list.size()]);
        }
        return statusCodes;
    }

    /**
     * Returns each tracking entry recorded for the transaction as a StatusCode holding the type
     * id, its description and the entry's update time. The query has no ORDER BY, so the order is
     * whatever the database returns. An order with no entries gives an empty array.
     */
    public StatusCode[] getOrderHistory(int orderId) throws WebServiceException
    {
        List<StatusCode> statusCodes = null;
        StringBuilder sql = new StringBuilder();
        Connection connection = null;
        PreparedStatement pstmt = null;
        sql.append("select d.domain_id, d.domain_description,ot.updated_on ");
        sql.append("from order_tracking ot, domain_data d ");
        sql.append("where d.domain_id = ot.order_tracking_type_domain_id ");
        sql.append("and ot.transaction_id = ?");
        try
        {
            connection = this.website.getConnection();
            pstmt = connection.prepareStatement(sql.toString());
            // The order id is bound as a parameter rather than joined into the SQL text.
            pstmt.setInt(1, orderId);
            ResultSet rs = pstmt.executeQuery();
            // Created only after the query succeeds; it is the array source for the return, so an
            // order without entries yields a zero-length array.
            statusCodes = new ArrayList<StatusCode>();
            while (rs.next())
            {
                StatusCode status = new StatusCode();
                status.setCode(rs.getInt("domain_id"));
                status.setDescription(rs.getString("domain_description"));
                // Stored as epoch milliseconds from the tracking row's updated_on.
                status.setLastUpdated(rs.getTimestamp("updated_on").getTime());
                statusCodes.add(status);
            }
        } catch (SQLException e)
        {
            throw new WebServiceException(e);
        } finally
        {
            if (pstmt != null)
            {
                try
                {
                    pstmt.close();
                } catch (SQLException e)
                {
                    throw new WebServiceException("unable to close the database connection", e);
                }
            }
            if (connection != null)
            {
                this.website.releaseConnection(connection);
            }
        }
        return statusCodes.toArray(new StatusCode[statusCodes.size()]);
    }

    /**
     * Returns "description,reference" for the carrier recorded against the order, or null when
     * there are no carrier details. Errors from the lookup are logged and swallowed, so callers
     * also get null when the lookup fails. Only a failure to get a connection surfaces as
     * WebServiceException.
     */
    public String getCarrierDetails(int orderId) throws WebServiceException
    {
        Connection conn = null;
        PreparedStatement pstmt = null;
        String carrierInfo = null;
        try
        {
            conn = website.getConnection();

            try
            {
                // The Hashtable holds the carrier's domain id under "ref_domain_id" and the
                // consignment reference under "ref_code".
                Hashtable<String, Object> carrierDetails = TransactionRef.getCarrierDetails(conn, orderId);
                if (null != carrierDetails && carrierDetails.size() > 0)
                {
                    int carrierDomainId = (Integer) carrierDetails.get("ref_domain_id");
                    // Turns the carrier's domain id into its stored description on the same
                    // connection.
                    String carrierDesc = Domain.getDomainDescription(conn, carrierDomainId);
                    String consignementNo = (String) carrierDetails.get("ref_code");
                    // A description "Next day" and reference "X1" give "Next day,X1"; a comma
                    // inside the description makes the pair ambiguous when split.
                    carrierInfo = carrierDesc + "," + consignementNo;
                }
            } catch (Exception ere)
            {
                website.writeToLog(ere);
            }
        } catch (SQLException e)
        {
            throw new WebServiceException(e);
        } finally
        {
            if (pstmt != null)
            {
                try
                {
                    pstmt.close();
                } catch (SQLException e)
                {
                    throw new WebServiceException("unable to close the database connection", e);
                }
            }
            if (conn != null)
            {
                website.releaseConnection(conn);
            }
        }
        return carrierInfo;
    }

    /**
     * Turns rows of [code, barcode, quantity, price, id] into Product objects in the same order.
     * Quantity and price must parse, or WebServiceException names the article code and barcode.
     * The id is optional: a missing, empty or non-numeric id becomes 0, and the row then builds a
     * product from code and barcode only.
     */
    private Product[] getProducts(String[][] productArray) throws WebServiceException
    {
        Product[] products = new Product[productArray.length];
        // Writes an elapsed-time line tagged with a step label; the tags trace how far the parse
        // got when a submission fails.
        writeDebugString(this.website, "submitCompletedOrderPhP:20");

        for (int i = 0; i < productArray.length; i++)
        {
            // A String[] is also an Object[], so the cast always succeeds.
            Object[] prodctAttribs = (Object[]) productArray[i];
            int quantity = 0;

            try
            {
                // Concatenating with "" turns a null field into "null", which fails parseInt and
                // produces the quantity error.
                quantity = Integer.parseInt(prodctAttribs[2] + "");
            } catch (NumberFormatException ee)
            {
                throw new WebServiceException("the quantity is not valid for article: " + prodctAttribs[0] + " " + prodctAttribs[1]);
            }

            writeDebugString(this.website, "submitCompletedOrderPhP:30");

            float qtyPrice = 0f;

            try
            {
                // The fourth field is parsed as a float and passed to the Product constructors as
                // their last float argument.
                qtyPrice = Float.parseFloat(prodctAttribs[3] + "");
            } catch (NumberFormatException ee)
            {
                throw new WebServiceException("the price is not valid for article: " + prodctAttribs[0] + " " + prodctAttribs[1]);
            }

            writeDebugString(this.website, "submitCompletedOrderPhP:40");
            int productId = 0;
            try
            {
                // Catching Exception also covers a row with only four fields, where index 4 throws
                // ArrayIndexOutOfBoundsException; both cases end as id 0.
                productId = Integer.parseInt(prodctAttribs[4] + "");
            } catch (Exception ee)
            {
                productId = 0;
            }

            writeDebugString(this.website, "submitCompletedOrderPhP:50");

            Product product = null;
            // id 0 or below uses the four-argument constructor; a positive id uses the
            // six-argument one with 0 in the third position and the id last.
            if (productId <= 0)
                product = new Product(prodctAttribs[0] + "", prodctAttribs[1] + "", quantity, qtyPrice);
            else
                product = new Product(prodctAttribs[0] + "", prodctAttribs[1] + "", (float) 0, quantity, qtyPrice, productId);

            products[i] = product;
            writeDebugString(this.website, "submitCompletedOrderPhP:60");

        }
        return products;
    }

    /**
     * Submits a completed order using the default delivery VAT mode and the
     * Charge payment type
     */
    public int submitCompletedOrderUsingDelimeter(float totalPrice, float deliveryCharge, String[] customerArray, String[] addressesArray, String[] productArray, String delimiter) throws WebServiceException
    {
        // Passes 1 as the delivery VAT mode; the method it calls then fixes the payment type at 3.
        return submitCompletedOrderWithDeliveryVatModeUsingDelimeter(totalPrice, deliveryCharge, customerArray, addressesArray, productArray, delimiter, 1);
    }

    /**
     * 
     * @param totalPrice
     * @param deliveryCharge
     * @param customerArray
     * @param addressesArray
     * @param productArray
     * @param paymentTypeDomainId
     *        <ul>
     *        <li>1 Cash</li>
     *        <li>2 Cheque</li>
     *        <li>3 Charge</li>
     *        <li>4 Voucher</li>
     *        <li>5 OnAccount</li>
     *        <li>6 PayPal</li>
     *        </ul>
     */
    public int submitCompletedOrderWithPaymentTypeUsingDelimeter(float totalPrice, float deliveryCharge, String[] customerArray, String[] addressesArray, String[] productArray, int paymentTypeDomainId, String delimiter) throws WebServiceException
    {
        // Range 1 to 6 is checked before any parsing, so a bad payment type fails fast without
        // touching the database.
        if (paymentTypeDomainId < 1 || paymentTypeDomainId > 6)
            throw new WebServiceException("Invalid payment type. Payment types are 1=Cash, 2=Cheque, 3=Charge, 4=Voucher, 5=OnAccount, 6=PayPal");
        // Addresses and products are split into arrays with the same delimiter; the customer array
        // is used as given.
        String[][] addressesesArrayDeserialised = deserialise(addressesArray, delimiter);
        String[][] productArrayDeserialised = deserialise(productArray, delimiter);

        // This entry point always uses delivery VAT mode 1; callers that need another mode use
        // submitCompletedOrderWithDeliveryVatModeUsingDelimeter.
        int deliveryVatMode = 1;

        return submitCompletedOrderPhP(totalPrice, deliveryCharge, customerArray, addressesesArrayDeserialised, productArrayDeserialised, deliveryVatMode, paymentTypeDomainId);
    }

    /**
     * Submits a completed order using the given delivery VAT mode and the
     * Charge payment type
     * 
     * @param deliveryVatMode
     *        The type of delivery vat to calculate (if any).
     */
    public int submitCompletedOrderWithDeliveryVatModeUsingDelimeter(float totalPrice, float deliveryCharge, String[] customerArray, String[] addressesArray, String[] productArray, String delimiter, int deliveryVatMode) throws WebServiceException
    {

        // Deserialise the addressesArray and productArray data Strings using
        // the delimiter
        String[][] addressesesArrayDeserialised = deserialise(addressesArray, delimiter);
        // Addresses and products are split with one shared delimiter, so no field may contain it.
        String[][] productArrayDeserialised = deserialise(productArray, delimiter);

        // Delegate to the method that does the work, using the Charge
        // payment type
        int paymentTypeDomainId = 3;
        // No range check on deliveryVatMode here; it passes through unchanged to submitOrder and
        // then to basket.saveBasket1.
        return submitCompletedOrderPhP(totalPrice, deliveryCharge, customerArray, addressesesArrayDeserialised, productArrayDeserialised, deliveryVatMode, paymentTypeDomainId);
    }

    /**
     * Deserialise the dataArray in the form [first element][subElement][subElement] based on the delimeter for
     * splitting
     */
    private static String[][] deserialise(String[] dataArray, String delimiter)
    {
        // Splits each element with String.split, so the delimiter is a regular expression and
        // trailing empty fields disappear: "a;b;;" gives ["a","b"]. A null element throws
        // NullPointerException.
        String[][] dataArrayDeserialised = new String[dataArray.length][];
        for (int i = 0; i < dataArray.length; i++)
        {
            String[] dataRow = dataArray[i].split(delimiter);
            dataArrayDeserialised[i] = dataRow;
        }
        return dataArrayDeserialised;
    }

    /**
     * Builds the customer, addresses and products from the deserialised data and submits the order
     * 
     * @param paymentTypeDomainId
     *        <ul>
     *        <li>1 Cash</li>
     *        <li>2 Cheque</li>
     *        <li>3 Charge</li>
     *        <li>4 Voucher</li>
     *        <li>5 OnAccount</li>
     *        <li>6 PayPal</li>
     *        </ul>
     * @throws WebServiceException
     */
    private int submitCompletedOrderPhP(float totalPrice, float deliveryCharge, String[] customerArray, String[][] addressesArray, String[][] productArray, int deliveryVatMode, int paymentTypeDomainId) throws WebServiceException
    {
        // Logs every input, builds the Customer from the first two customer fields, the products
        // through getProducts and one Address per seven-field address row, and submits them. Each
        // exception is logged and wrapped once more as WebServiceException.
        int orderId = 0;
        website.writeToLog("submitCompletedOrder" + ": totalPrice: " + totalPrice);
        website.writeToLog("submitCompletedOrder" + ": deliveryCharge: " + deliveryCharge);
        // The arrays are converted to Vectors only so their contents print readably in the log.
        website.writeToLog("submitCompletedOrder" + ": customerArray: " + ArrayHelper.convertArrayToVector(customerArray));
        website.writeToLog("submitCompletedOrder" + ": addressesArray: " + ArrayHelper.convertMultiDimArrayToVectorOfVectors(addressesArray));
        website.writeToLog("submitCompletedOrder" + ": productArray: " + ArrayHelper.convertMultiDimArrayToVectorOfVectors(productArray));
        website.writeToLog("submitCompletedOrder" + ": deliveryVatMode: " + deliveryVatMode);
        website.writeToLog("submitCompletedOrder" + ": paymentTypeDomainId: " + paymentTypeDomainId);

        try
        {
            // Only customerArray[0] and [1] are read; further elements are ignored, and an array
            // shorter than two throws and is wrapped.
            Customer customer = new Customer(customerArray[0] + "", customerArray[1] + "");
            Product[] products = getProducts(productArray);
            // Address rows keep their input order, which matters because
            // submitCompletedOrderWithPaymentTokens treats the first as billing and the second as
            // delivery.
            Address[] addresses = new Address[addressesArray.length];
            for (int i = 0; i < addressesArray.length; i++)
            {
                Object[] addressAttribs = (Object[]) addressesArray[i];
                // Each row needs at least seven fields, taken positionally into the Address
                // constructor; a shorter row throws ArrayIndexOutOfBoundsException, which is
                // wrapped below.
                Address address = new Address(addressAttribs[0] + "", addressAttribs[1] + "", addressAttribs[2] + "", addressAttribs[3] + "", addressAttribs[4] + "", addressAttribs[5] + "", addressAttribs[6] + "");
                addresses[i] = address;
            }
            // Returns the id of the saved transaction, or 0 when submitOrder returns null.
            orderId = submitCompletedOrder(totalPrice, deliveryCharge, customer, addresses, products, deliveryVatMode, paymentTypeDomainId);
        } catch (Exception ee)
        {
            website.writeToLog(ee);
            throw new WebServiceException(ee);
        }
        return orderId;
    }

    /**
     * 
     * @param deliveryVatMode
     *        The type of delivery vat to calculate (if any).
     * @param paymentTypeDomainId
     *        <ul>
     *        <li>1 Cash</li>
     *        <li>2 Cheque</li>
     *        <li>3 Charge</li>
     *        <li>4 Voucher</li>
     *        <li>5 OnAccount</li>
     *        <li>6 PayPal</li>
     *        </ul>
     */
    private int submitCompletedOrder(float totalPrice, float deliveryCharge, Customer customer, Address[] addresses, Product[] products, int deliveryVatMode, int paymentTypeDomainId) throws WebServiceException
    {
        // No payment tokens on this path, so addPaymentTokens is never reached from here.
        return submitCompletedOrderWithPaymentTokens(totalPrice, deliveryCharge, customer, addresses, products, null, deliveryVatMode, paymentTypeDomainId);
    }

    /**
     * 
     * @param deliveryVatMode
     *        The type of delivery vat to calculate (if any).
     * @param paymentTypeDomainId
     *        <ul>
     *        <li>1 Cash</li>
     *        <li>2 Cheque</li>
     *        <li>3 Charge</li>
     *        <li>4 Voucher</li>
     *        <li>5 OnAccount</li>
     *        <li>6 PayPal</li>
     *        </ul>
     */
    private int submitCompletedOrderWithPaymentTokens(float totalPrice, float deliveryCharge, Customer customer, Address[] addresses, Product[] products, PaymentTokens paymentTokens, int deliveryVatMode, int paymentTypeDomainId) throws WebServiceException
    {
        // debug is a local constant set to false, so the website.writeToLog calls guarded by it
        // never run; the writeDebugString lines always do.
        boolean debug = false;
        int orderId = 0;
        if (debug)
            website.writeToLog("submitCompletedOrder" + ": " + 10 + ": customer.getId(): " + customer.getId());
        writeDebugString(this.website, "submitCompletedOrder:" + 10);
        try
        {
            // A new customer (id 0) with an email is first matched to an existing customer by that
            // email, so repeat buyers do not create duplicate customer rows.
            if (customer.getId() == 0)
            {
                if (customer.getEmailAddress() != null && !customer.getEmailAddress().trim().equals(""))
                    try
                    {
                        writeDebugString(this.website, "submitCompletedOrder:" + 20);
                        // Passing false skips the address load; only the id of the existing
                        // customer is needed.
                        Customer existingCustomer = getCustomer(customer.getEmailAddress(), false);
                        writeDebugString(this.website, "submitCompletedOrder:" + 30);
                        if (debug)
                            website.writeToLog("submitCompletedOrder" + ": " + 20 + ": existingCustomer.getId(): " + existingCustomer.getId());
                        // A match copies only the id; the name, gender and date of birth from the
                        // request are kept.
                        if (existingCustomer != null && existingCustomer.getId() > 0)
                        {
                            int id = existingCustomer.getId();
                            customer.setId(id);
                        }
                        writeDebugString(this.website, "submitCompletedOrder:" + 40);
                        // A missing customer makes getCustomer throw WebServiceException, which
                        // this empty catch swallows, leaving the id at 0 for the insert below.
                        existingCustomer = null;
                    } catch (WebServiceException ee)
                    {
                    }
            }
            writeDebugString(this.website, "submitCompletedOrder:" + 50);
            if (debug)
                website.writeToLog("submitCompletedOrder" + ": " + 30 + ": customer.getId(): " + customer.getId());
            // The insert runs on its own connection and is committed at once, so the customer
            // stays saved even if the order later fails.
            if (customer.getId() == 0)
            {
                Connection connection = null;
                try
                {
                    writeDebugString(this.website, "submitCompletedOrder:" + 60);
                    connection = website.getConnection();
                    writeDebugString(this.website, "submitCompletedOrder:" + 70);
                    if (debug)
                        website.writeToLog("submitCompletedOrder" + ": " + 40 + ": adding customer");
                    // addCustomer rejects an empty or already-registered email and also saves any
                    // addresses already attached to the customer.
                    customer = addCustomer(customer, connection);
                    writeDebugString(this.website, "submitCompletedOrder:" + 80);
                    if (debug)
                        website.writeToLog("submitCompletedOrder" + ": " + 50 + ": added customer: " + customer.getId());
                    connection.commit();
                    writeDebugString(this.website, "submitCompletedOrder:" + 90);
                    if (debug)
                        website.writeToLog("submitCompletedOrder" + ": " + 51 + ": commit");
                } catch (WebServiceException ex)
                {
                    writeDebugString(this.website, "submitCompletedOrder:" + 100);
                    try
                    {
                        // Rollback failures are ignored so the original error is rethrown.
                        connection.rollback();
                    } catch (Exception ee)
                    {
                    }
                    throw ex;
                } catch (SQLException e)
                {
                    writeDebugString(this.website, "submitCompletedOrder:" + 110);
                    try
                    {
                        connection.rollback();
                    } catch (Exception ee)
                    {
                    }
                    // Only the message is kept; the SQLException itself is not attached as the
                    // cause.
                    throw new WebServiceException(e.getMessage());
                } finally
                {
                    if (connection != null)
                    {
                        website.releaseConnection(connection);
                    }
                    writeDebugString(this.website, "submitCompletedOrder:" + 120);
                }
            }
            writeDebugString(this.website, "submitCompletedOrder:" + 130);
            if (debug)
                website.writeToLog("submitCompletedOrder" + ": " + 60 + ": setting addresses: " + ArrayHelper.convertArrayToVector(addresses));
            // submitOrderWithPaymentTokens later walks this array; by then the entries saved below
            // carry their new ids, so they are matched by id instead of being inserted again.
            customer.setAddresses(addresses);
            Address address1 = null;
            Address address2 = null;
            // No addresses means no billing or delivery id is set here, and
            // submitOrderWithPaymentTokens must find them among the customer's saved addresses or
            // fail.
            if (addresses == null || addresses.length == 0)
            {
            } else if (addresses != null && addresses.length == 1)
            {
                if (debug)
                    website.writeToLog("submitCompletedOrder" + ": " + 70 + ": setting addresses: " + addresses[0]);
                // Both calls get the same object. The first inserts it and sets its id, so the
                // second sees a non-zero id and only adds classification rows; address1 and
                // address2 are therefore the same Address with one id.
                address1 = addAddress(addresses[0], customer);
                address2 = addAddress(addresses[0], customer);

                // Each addAddress call opens its own connection and commits at once, so these rows
                // persist even if the order submission fails later.
                address1.setAddressType(new AddressType(AddressClsfn.ADDRESS_TYPE_BILLING, "Billing"));
                address2.setAddressType(new AddressType(AddressClsfn.ADDRESS_TYPE_DELIVERY, "Delivery"));
                // Both role ids are set here, so submitOrderWithPaymentTokens matches these
                // addresses by id instead of by type.
                customer.setBillingAddressId(address1.getId());
                customer.setDeliveryAddressId(address2.getId());
            } else if (addresses != null && addresses.length >= 2)
            {
                if (debug)
                    website.writeToLog("submitCompletedOrder" + ": " + 80 + ": setting addresses: " + addresses[0]);
                if (debug)
                    website.writeToLog("submitCompletedOrder" + ": " + 90 + ": setting addresses: " + addresses[1]);
                // Only the first two addresses get roles: the first is billing and the second
                // delivery. Any further entries stay in the customer's address array without role
                // ids.
                address1 = addAddress(addresses[0], customer);
                address2 = addAddress(addresses[1], customer);
                address1.setAddressType(new AddressType(AddressClsfn.ADDRESS_TYPE_BILLING, "Billing"));
                address2.setAddressType(new AddressType(AddressClsfn.ADDRESS_TYPE_DELIVERY, "Delivery"));
                customer.setBillingAddressId(address1.getId());
                customer.setDeliveryAddressId(address2.getId());
            }
            if (debug)
                website.writeToLog("submitCompletedOrder" + ": " + 95 + ": address1.getId(): " + address1.getId() + "    address2.getId(): " + address2.getId());
            writeDebugString(this.website, "submitCompletedOrder:" + 140);
            if (debug)
                website.writeToLog("submitCompletedOrder" + ": " + 100 + ": adding order");
            Order order = new Order();
            order.setCustomer(customer);
            // Marking the order as payment-authorised makes addToBasket run pre-payment processing
            // and the payment notification after saving.
            order.setOrderStatusCode(OrderTracking.TYPE_PAYMENT_AUTHORISED);
            order.setDeliveryCharge(deliveryCharge);
            order.setTotalPrice(totalPrice);
            order.setProducts(products);
            writeDebugString(this.website, "submitCompletedOrder:" + 150);
            if (debug)
                website.writeToLog("submitCompletedOrder" + ": " + 110 + ": submitting order");
            // submitOrder first checks the website's test mode and throws when it does not match.
            Order submittedOrder = submitOrder(order, deliveryVatMode, paymentTypeDomainId);
            writeDebugString(this.website, "submitCompletedOrder:" + 160);
            // The order object comes back with its id set to the saved transaction id.
            if (submittedOrder != null)
                orderId = submittedOrder.getId();
            writeDebugString(this.website, "submitCompletedOrder:" + 170);
            // Tokens are stored on a separate connection after the order is committed, so a token
            // failure does not undo the order.
            if (paymentTokens != null)
            {
                addPaymentTokens(paymentTokens);
            }
            writeDebugString(this.website, "submitCompletedOrder:" + 180);
            if (debug)
                website.writeToLog("submitCompletedOrder" + ": " + 120 + ": done");
        } catch (Exception ee)
        {
            // Logged with the website before wrapping, so the caller sees the message and the log
            // keeps the full trace.
            website.writeToLog(ee);
            writeDebugString(this.website, "submitCompletedOrder:" + 190);
            throw new WebServiceException(ee);
        }
        writeDebugString(this.website, "submitCompletedOrder:" + 200);
        return orderId;
    }

    /**
     * 
     * @param deliveryVatMode
     *        The type of delivery vat to calculate (if any).
     * @param paymentTypeDomainId
     *        <ul>
     *        <li>1 Cash</li>
     *        <li>2 Cheque</li>
     *        <li>3 Charge</li>
     *        <li>4 Voucher</li>
     *        <li>5 OnAccount</li>
     *        <li>6 PayPal</li>
     *        </ul>
     * @throws WebServiceException
     */
    private Order submitOrder(Order order, int deliveryVatMode, int paymentTypeDomainId) throws WebServiceException
    {

        // Continues only when the website's test mode string is exactly "100"; any other value
        // throws before the database is touched. A null test mode throws NullPointerException,
        // which the caller wraps.
        if (!(website.getTestMode().equals("100")))
        {
            throw new WebServiceException("Access denied! Please pass authentication token as first parameter and try again!");
        }

        // Payment tokens are not passed here; submitCompletedOrderWithPaymentTokens stores them
        // itself after this returns.
        return submitOrderWithPaymentTokens(order, null, deliveryVatMode, paymentTypeDomainId);
    }

    /**
     * 
     * @param deliveryVatMode
     *        The type of delivery vat to calculate (if any).
     * @param paymentTypeDomainId
     *        <ul>
     *        <li>1 Cash</li>
     *        <li>2 Cheque</li>
     *        <li>3 Charge</li>
     *        <li>4 Voucher</li>
     *        <li>5 OnAccount</li>
     *        <li>6 PayPal</li>
     *        </ul>
     */
    private Order submitOrderWithPaymentTokens(Order order, PaymentTokens paymentTokens, int deliveryVatMode, int paymentTypeDomainId) throws WebServiceException
    {
        // Saves an order on one connection. It builds a session and basket, makes sure the
        // customer exists, inserts new addresses, and decides the delivery and billing addresses
        // with fallbacks: a new address by type, a saved one by id, the latest by type, and
        // finally the other role's address. It then logs the session in as the customer and hands
        // the products to addToBasket, which commits the basket. Any exception rolls back, is
        // logged to wslog.txt and is rethrown with its message and cause.
        Connection connection = null;
        try
        {
            Customer customer;
            int deliveryAddressId;
            int billingAddressId;
            Address deliveryAddress = null;
            Address billingAddress = null;
            Product[] products;
            int productId;
            String instructions;
            Address[] addresses;
            writeDebugString(this.website, "submitOrder:" + 10);
            UserSession session = new UserSession();
            writeDebugString(this.website, "submitOrder:" + 20);
            // The session must be tied to the website before the basket is built on it.
            session.initialise(this.website);
            writeDebugString(this.website, "submitOrder:" + 30);
            ShoppingBasket basket = new ShoppingBasket(session);
            writeDebugString(this.website, "submitOrder:" + 40);
            // When the order does not ask for automatic calculation, its own delivery charge is
            // fixed on the basket; otherwise no fixed charge is set.
            if (!order.isAutoCalcDeliveryCharge())
            {
                basket.setFixedDeliveryCharge(order.getDeliveryCharge());
                writeDebugString(this.website, "submitOrder:" + 50);
            }
            // The session gets the basket before login and before addToBasket, which receives both
            // objects.
            session.setShoppingBasket(basket);
            writeDebugString(this.website, "submitOrder:" + 60);
            // Prepares the basket's table model before addToBasket adds any item, in the same
            // order getDeliveryCharge uses.
            basket.buildConsoleTableModel();
            writeDebugString(this.website, "submitOrder:" + 70);
            products = order.getProducts();
            writeDebugString(this.website, "submitOrder:" + 80);
            // Products and customer are required; without them the method throws before any
            // connection is opened.
            if (products == null)
            {
                throw new WebServiceException("Product details not provided");
            }

            customer = order.getCustomer();
            writeDebugString(this.website, "submitOrder:" + 90);
            if (customer == null)
            {
                throw new WebServiceException("Customer details not provided");
            }

            writeDebugString(this.website, "submitOrder:" + 100);
            connection = this.website.getConnection();
            writeDebugString(this.website, "submitOrder:" + 110);
            // Same email match as in submitCompletedOrderWithPaymentTokens. Any lookup error,
            // including no match, is swallowed and leaves id 0.
            if (customer.getId() == 0)
            {
                writeDebugString(this.website, "submitOrder:" + 120);
                if (customer.getEmailAddress() != null && !customer.getEmailAddress().trim().equals(""))
                    try
                    {
                        writeDebugString(this.website, "submitOrder:" + 130);
                        Customer existingCustomer = getCustomer(customer.getEmailAddress(), false);
                        writeDebugString(this.website, "submitOrder:" + 140);
                        if (existingCustomer != null && existingCustomer.getId() > 0)
                        {
                            writeDebugString(this.website, "submitOrder:" + 150);
                            int id = existingCustomer.getId();
                            writeDebugString(this.website, "submitOrder:" + 160);
                            customer.setId(id);
                        }
                    } catch (Exception ee)
                    {
                        writeDebugString(this.website, "submitOrder:" + 170);
                    }
            }
            writeDebugString(this.website, "submitOrder:" + 180);
            // Unlike the earlier path, this insert runs on the order connection, so it is
            // committed only with the basket or rolled back with a failed order.
            if (customer.getId() == 0)
            {
                customer = addCustomer(customer, connection);
                writeDebugString(this.website, "submitOrder:" + 190);
            }

            instructions = order.getInstructions();
            writeDebugString(this.website, "submitOrder:" + 200);
            addresses = customer.getAddresses();
            writeDebugString(this.website, "submitOrder:" + 210);
            deliveryAddressId = customer.getDeliveryAddressId();
            billingAddressId = customer.getBillingAddressId();
            writeDebugString(this.website, "submitOrder:" + 220);
            // With no addresses on the customer, the saved ones are loaded; an empty array is used
            // as given and adds nothing.
            if (addresses == null)
            {
                addresses = getAddresses_(customer.getId(), connection);
                writeDebugString(this.website, "submitOrder:" + 230);
            }
            int id;
            // Each address is handled on its own: new ones are inserted and chosen by type, saved
            // ones are matched against the customer's stored role ids.
            for (Address address : addresses)
            {
                id = address.getId();
                writeDebugString(this.website, "submitOrder:" + 240);
                // A new address fills a role only when the customer has no stored id for that
                // role. Because the outer loop keeps going, a later qualifying new address
                // replaces an earlier one.
                if (id == 0)
                {
                    // addAddress sets the generated id on the same object and returns it, so the
                    // array entry gets the new id too.
                    address = addAddress(address, customer, connection);
                    writeDebugString(this.website, "submitOrder:" + 250);
                    if (deliveryAddressId == 0)
                    {
                        for (AddressType type : address.getAddressTypes())
                        {
                            writeDebugString(this.website, "submitOrder:" + 260);
                            // Either the default-delivery or the plain delivery type qualifies an
                            // address for delivery.
                            if (type.getId() == AddressClsfn.ADDRESS_TYPE_DEFAULT_DELIVERY || type.getId() == AddressClsfn.ADDRESS_TYPE_DELIVERY)
                            {
                                deliveryAddress = address;
                                writeDebugString(this.website, "submitOrder:" + 270);
                                break;
                            }
                        }
                    }
                    writeDebugString(this.website, "submitOrder:" + 280);
                    if (billingAddressId == 0)
                    {
                        for (AddressType type : address.getAddressTypes())
                        {
                            boolean isBillingType = type.getId() == AddressClsfn.ADDRESS_TYPE_BILLING;
                            writeDebugString(this.website, "submitOrder:" + 290);
                            if (isBillingType)
                            {
                                billingAddress = address;
                                writeDebugString(this.website, "submitOrder:" + 300);
                                break;
                            }
                        }
                    }
                } else
                {
                    // One saved address may match both stored ids and then fill both roles.
                    writeDebugString(this.website, "submitOrder:" + 310);
                    if (id == deliveryAddressId)
                    {
                        deliveryAddress = address;
                    }
                    if (id == billingAddressId)
                    {
                        billingAddress = address;
                    }
                }
            }

            writeDebugString(this.website, "submitOrder:" + 320);
            // A delivery address chosen by id may lack a delivery type; that case is handled just
            // below.
            if (deliveryAddress != null)
            {
                AddressType[] types = deliveryAddress.getAddressTypes();
                boolean isDelivery = false;
                for (AddressType type : types)
                {
                    writeDebugString(this.website, "submitOrder:" + 340);
                    if (type.getId() == AddressClsfn.ADDRESS_TYPE_DEFAULT_DELIVERY || type.getId() == AddressClsfn.ADDRESS_TYPE_DELIVERY)
                    {
                        writeDebugString(this.website, "submitOrder:" + 350);
                        isDelivery = true;
                        break;
                    }
                }
                writeDebugString(this.website, "submitOrder:" + 360);
                // A missing delivery type is added as DEFAULT_DELIVERY and stored, so the address
                // is classified for delivery in the database too.
                if (!isDelivery)
                {
                    deliveryAddress = addAddressType(customer, deliveryAddress, AddressClsfn.ADDRESS_TYPE_DEFAULT_DELIVERY, connection);
                    writeDebugString(this.website, "submitOrder:" + 370);
                }
            } else
            {
                // Searches customer.getAddresses() in memory; when the addresses came from
                // getAddresses_ into the local array, that list is null here and the result is
                // null, so the billing fallback below applies.
                deliveryAddress = getLatestAddressByTypes(customer, deliveryTypes);
                writeDebugString(this.website, "submitOrder:" + 330);
            }
            writeDebugString(this.website, "submitOrder:" + 380);
            // With no delivery address, the billing address is used for delivery.
            if (deliveryAddress == null)
            {
                deliveryAddress = billingAddress;
            }
            // No delivery and no billing address means the order cannot be placed; the catch below
            // rolls back the customer and address inserts made on this connection.
            if (deliveryAddress == null)
            {
                writeDebugString(this.website, "submitOrder:" + 390);
                throw new WebServiceException("Delivery Address not provided");
            }
            writeDebugString(this.website, "submitOrder:" + 400);
            // Only non-empty instructions become the transaction note.
            if (instructions != null && !instructions.equalsIgnoreCase(""))
            {
                writeDebugString(this.website, "submitOrder:" + 410);
                basket.setTransactionNote(instructions);
            }
            writeDebugString(this.website, "submitOrder:" + 420);
            if (billingAddress != null)
            {
                AddressType[] types = billingAddress.getAddressTypes();
                boolean isBilling = false;
                writeDebugString(this.website, "submitOrder:" + 435);
                for (AddressType type : types)
                {
                    writeDebugString(this.website, "submitOrder:" + 440);
                    if (type.getId() == AddressClsfn.ADDRESS_TYPE_BILLING)
                    {
                        writeDebugString(this.website, "submitOrder:" + 450);
                        isBilling = true;
                        break;
                    }
                }
                // Same repair as for delivery: a billing address chosen by id but not classified
                // as billing gets the billing type added and stored.
                if (!isBilling)
                {
                    billingAddress = addAddressType(customer, billingAddress, AddressClsfn.ADDRESS_TYPE_BILLING, connection);
                    writeDebugString(this.website, "submitOrder:" + 460);
                }
            } else
            {
                // The fallback picks the billing-typed address with the latest classification
                // update time.
                billingAddress = getLatestAddressByTypes(customer, billingTypes);
                writeDebugString(this.website, "submitOrder:" + 430);
            }
            writeDebugString(this.website, "submitOrder:" + 470);
            // With still no billing address, the delivery address also becomes the billing address
            // by adding the billing type to it.
            if (billingAddress == null)
            {
                billingAddress = addAddressType(customer, deliveryAddress, AddressClsfn.ADDRESS_TYPE_BILLING, connection);
                writeDebugString(this.website, "submitOrder:" + 480);
            }
            // Role ids are written back only when they were 0 on entry, so ids supplied by the
            // caller are never overwritten.
            if (deliveryAddressId == 0)
            {
                customer.setDeliveryAddressId(deliveryAddress.getId());
                writeDebugString(this.website, "submitOrder:" + 490);
            }
            if (billingAddressId == 0)
            {
                customer.setBillingAddressId(billingAddress.getId());
                writeDebugString(this.website, "submitOrder:" + 500);
            }
            writeDebugString(this.website, "submitOrder:" + 510);
            int orderStatusCode = order.getOrderStatusCode();
            writeDebugString(this.website, "submitOrder:" + 520);
            // A status of 0 defaults to TYPE_CREATED_SHOPPING_BASKET; addToBasket runs its payment
            // steps only when the status equals TYPE_PAYMENT_AUTHORISED.
            if (orderStatusCode == 0)
            {
                orderStatusCode = OrderTracking.TYPE_CREATED_SHOPPING_BASKET;
            }
            writeDebugString(this.website, "submitOrder:" + 530);
            // Logs the session in as the resolved customer on this connection; the basket saved by
            // addToBasket belongs to that session.
            session.login(connection, customer.getId());
            writeDebugString(this.website, "submitOrder:" + 540);
            // The session's delivery address is the one resolved above, whichever fallback
            // supplied it.
            session.setDeliveryAddressId(deliveryAddress.getId());
            writeDebugString(this.website, "submitOrder:" + 550);
            float deliveryCharge = order.getDeliveryCharge();
            writeDebugString(this.website, "submitOrder:" + 560);
            // addToBasket returns the saved basket's transaction id, held here in productId.
            productId = addToBasket(basket, order.getProducts(), connection, session, order.getTotalPrice(), order.getEmailAddress(), orderStatusCode, deliveryCharge, deliveryVatMode, paymentTypeDomainId);
            writeDebugString(this.website, "submitOrder:" + 570);
            // The order's id becomes that transaction id, which
            // submitCompletedOrderWithPaymentTokens returns to the caller.
            order.setId(productId);
            writeDebugString(this.website, "submitOrder:" + 580);
            if (paymentTokens != null)
            {
                addPaymentTokens(paymentTokens);
                writeDebugString(this.website, "submitOrder:" + 590);
            }
            // addToBasket has already committed the basket; this commit covers the pre-payment
            // processing and notification run on the same connection afterwards.
            connection.commit();
            writeDebugString(this.website, "submitOrder:" + 600);
        } catch (Exception e)
        {
            // Work already committed by addToBasket stays saved; a null connection makes rollback
            // throw, and that is ignored.
            try
            {
                connection.rollback();
            } catch (Exception ee)
            {
            }
            Logger.writeToLog(LogFile, e);
            writeDebugString(this.website, "submitOrder:" + 610);
            // Keeps both the message and the cause, unlike several callers that pass only the
            // message.
            throw new WebServiceException(e.getMessage(), e);
        } finally
        {
            if (connection != null)
            {
                writeDebugString(this.website, "submitOrder:" + 620);
                this.website.releaseConnection(connection);
                writeDebugString(this.website, "submitOrder:" + 630);
            }
        }
        writeDebugString(this.website, "submitOrder:" + 700);
        return order;
    }

    /**
     * Adds the address type with the given addressTypeId to the address and
     * updates the stored address. Returns the address.
     */
    private Address addAddressType(Customer customer, Address address, int addressTypeId, Connection connection) throws WebServiceException
    {
        // Looks up the address type by id among all domain type 6 rows, appends it to a copy of
        // the address's types and saves the change with updateAddress. An id that matches no row
        // leaves the address untouched. For example, an address typed [Billing] given the
        // default-delivery id becomes [Billing, DefaultDelivery], and updateAddress adds the one
        // missing classification row.
        AddressType[] allAddressTypes = getAddressTypes(connection);
        AddressType addressType = null;
        AddressType[] addressTypes = address.getAddressTypes();
        // One slot larger than the current types, for the appended type.
        AddressType[] types = new AddressType[addressTypes.length + 1];

        for (AddressType type : allAddressTypes)
            if (type.getId() == addressTypeId)
            {
                addressType = type;
                break;
            }
        if (addressType != null)
        {
            int i = 0;
            for (AddressType type : addressTypes)
            {
                types[i] = type;
                i++;
            }
            // i equals the old length here, so the new type fills the last slot.
            types[i] = addressType;
            address.setAddressTypes(types);
            // updateAddress compares these types with the stored classifications, adding the new
            // one and removing any stored type no longer listed.
            updateAddress(address, customer, connection);
            return address;
        } else
        {
            return address;
        }
    }

    /**
     * Logs the milliseconds since the previous call from any instance; the first call logs 0. For
     * example, a previous call at 1000 and this one at 1250 log 250. The prefix is always
     * "submitCompletedOrder" whatever the tag, and concurrent requests share lastTimestamp, so a
     * gap can span another request's step.
     */
    private static void writeDebugString(final WebSite website, final String ref)
    {
        long timeToRun = 0;
        long now = System.currentTimeMillis();
        if (lastTimestamp > 0)
        {
            timeToRun = now - lastTimestamp;
        }
        lastTimestamp = now;
        website.writeToLog("submitCompletedOrder" + ": " + ref + ": " + timeToRun);
    }

    private Customer addCustomer(Customer customer, Connection connection) throws WebServiceException
    {
        // Uses this website's persistence manager for the static version.
        return addCustomer(customer, connection, website.getPersistenceManager());
    }

    /**
     * Inserts a customer row and any attached addresses, then sets the billing and delivery ids
     * from the latest address of each type. The email must be non-empty and not already
     * registered. Values go into the Hashtable as quoted SQL literals with single quotes removed
     * by StringHelper. Every failure, including the email check, is rethrown as
     * WebServiceException with the original as cause.
     */
    private static Customer addCustomer(Customer customer, Connection connection, PersistenceManager pm) throws WebServiceException
    {
        int customerId = 0;
        Address billingAddress = null;
        Address deliveryAddress = null;
        String emailAddress = customer.getEmailAddress();
        try
        {
            // Uniqueness is checked on the caller's connection, so it sees customers inserted
            // earlier in the same transaction.
            if (emailAddress == null || emailAddress.equalsIgnoreCase("") || !co.obvanex.persistence.Customer.isUniqueEmailAddress(connection, emailAddress))
                throw new WebServiceException("Email Address was either empty or has already been registered");
            String name = customer.getName();
            Hashtable customerData = new Hashtable();
            customerData.put("email_address", "'" + StringHelper.removeSingleQuotes(emailAddress) + "'");
            customerData.put("name", "'" + StringHelper.removeSingleQuotes(name) + "'");
            // The date of birth is stored only when it is present and does not print as the text
            // "null".
            if (customer.getDateOfBirth() != null && !customer.getDateOfBirth().equals("null"))
                customerData.put("dob", "'" + StringHelper.removeSingleQuotes(customer.getDateOfBirth() + "") + "'");
            customerData.put("gender", "'" + StringHelper.removeSingleQuotes(customer.getGender()) + "'");
            // The web access type and a single-space password are fixed for every customer created
            // through this path.
            customerData.put("web_access_type_domain_id", "'1810'");
            customerData.put("user_password", "' '");
            // The persistence layer returns the new customer id, which must be set before
            // addAddress, since addAddress refuses customer id 0.
            customerId = pm.getCustomer().add(connection, customerData);
            customer.setId(customerId);
            Address[] addresses = customer.getAddresses();
            if (addresses != null)
            {
                for (Address address : addresses)
                {
                    addAddress(address, customer, connection, pm);
                }
            }
            // getLatestAddressByTypes reads only the in-memory addresses and their types, so these
            // ids reflect the addresses just saved.
            billingAddress = getLatestAddressByTypes(customer, billingTypes);
            if (billingAddress != null)
            {
                customer.setBillingAddressId(billingAddress.getId());
            }
            deliveryAddress = getLatestAddressByTypes(customer, deliveryTypes);
            if (deliveryAddress != null)
            {
                customer.setDeliveryAddressId(deliveryAddress.getId());
            }
        } catch (Exception e)
        {
            throw new WebServiceException(e.getMessage(), e);
        }
        return customer;
    }

    /**
     * Runs addAddress on its own connection and commits at once, so the address is saved
     * independently of any order transaction.
     */
    private Address addAddress(Address address, Customer customer) throws WebServiceException
    {
        Connection connection = null;
        try
        {
            connection = website.getConnection();
            address = addAddress(address, customer, connection);
            connection.commit();
        } catch (SQLException e)
        {
            try
            {
                // Rollback errors are ignored so the SQLException is the one rethrown.
                connection.rollback();
            } catch (Exception ee)
            {
            }
            throw new WebServiceException(e.getMessage(), e);
        } finally
        {
            if (connection != null)
            {
                website.releaseConnection(connection);
            }
        }
        return address;
    }

    private Address addAddress(Address address, Customer customer, Connection connection) throws WebServiceException
    {
        // Uses this website's persistence manager for the static version.
        return addAddress(address, customer, connection, website.getPersistenceManager());
    }

    /**
     * Inserts the address row only when its id is 0, then adds one customer-address classification
     * row per address type, or one billing row when it has none. An address with an id therefore
     * only gains classification rows, and repeating a type adds a duplicate row. The customer must
     * already have an id and an email.
     */
    private static Address addAddress(Address address, Customer customer, Connection connection, PersistenceManager pm) throws WebServiceException
    {
        int addressType = 0;
        int addressId = address.getId();
        int carriageRegionId = address.getCarriageRegionId();
        int customerId = customer.getId();
        // Classification rows need the customer id, so callers must save the customer first.
        if (customerId == 0)
            throw new WebServiceException("Customer Id cannot be 0");
        String emailAddress = customer.getEmailAddress();
        if (emailAddress != null && !emailAddress.equals(""))
        {
            // Region 0 defaults to UK mainland; only the insert uses the default, and the caller's
            // Address object keeps 0.
            if (carriageRegionId == 0)
                carriageRegionId = Domain.CARRIAGE_REGION_UK_MAINLAND;
            AddressType[] addressTypes = address.getAddressTypes();
            // Without any types the address is classified as billing.
            if (addressTypes == null || addressTypes.length == 0)
                addressType = AddressClsfn.ADDRESS_TYPE_BILLING;
            Hashtable addressTable = new Hashtable();
            try
            {
                if (addressId == 0)
                {
                    addressTable.put("address_line1", "'" + StringHelper.removeSingleQuotes(address.getLine1()) + "'");
                    addressTable.put("address_line2", "'" + StringHelper.removeSingleQuotes(address.getLine2()) + "'");
                    // The city is stored in the address_line3 column; getAddresses_ reads it back
                    // into the city field.
                    addressTable.put("address_line3", "'" + StringHelper.removeSingleQuotes(address.getCity()) + "'");
                    addressTable.put("county", "'" + StringHelper.removeSingleQuotes(address.getCounty()) + "'");
                    addressTable.put("country", "'" + StringHelper.removeSingleQuotes(address.getCountry()) + "'");
                    addressTable.put("post_code", "'" + StringHelper.removeSingleQuotes(address.getPostCode()) + "'");
                    addressTable.put("telephone", "'" + StringHelper.removeSingleQuotes(address.getTelephone()) + "'");
                    // The region id is stored as a quoted literal like the text columns.
                    addressTable.put("carriage_region_domain_id", "'" + carriageRegionId + "'");

                    // The email and contact name come from the customer, not from the address.
                    addressTable.put("email_address", "'" + StringHelper.removeSingleQuotes(emailAddress) + "'");
                    addressTable.put("contact", "'" + StringHelper.removeSingleQuotes(customer.getName()) + "'");
                    addressTable.put("special_instructions", "'" + StringHelper.removeSingleQuotes(address.getInstructions()) + "'");

                    addressId = pm.getAddress().add(connection, addressTable);
                    // The generated id is set on the caller's object, which is how later code sees
                    // the saved id.
                    address.setId(addressId);
                }
                // Every listed type gets its own row, so an address typed both billing and
                // delivery gets two rows.
                if (addressTypes != null && addressTypes.length > 0)
                {
                    for (AddressType type : addressTypes)
                    {
                        addressType = type.getId();
                        pm.getAddressClsfn().add(connection, customerId, addressId, addressType, AddressClsfn.ADDRESS_CLSFN_CUSTOMER_ADDRESS);
                    }
                } else
                {
                    pm.getAddressClsfn().add(connection, customerId, addressId, addressType, AddressClsfn.ADDRESS_CLSFN_CUSTOMER_ADDRESS);
                }
            } catch (SQLException e)
            {
                throw new WebServiceException(e.getMessage(), e);
            }
        } else
        {
            throw new WebServiceException("Customer Email cannot be empty");
        }
        return address;
    }

    /**
     * Saves an address's fields and brings its customer-address classifications in line with its
     * current types. The address row itself is rewritten only when it has no classification with
     * domain 1072. Then the stored classifications with domain 1071 are compared with the
     * address's types: stored types not listed are deleted by classification id, and listed types
     * not stored are added. For example, stored [Billing] and listed [Billing, Delivery] adds
     * Delivery and deletes nothing.
     */
    private Address updateAddress(Address address, Customer customer, Connection connection) throws WebServiceException
    {
        // The address must already be saved, and the customer must have an email and an id,
        // because both go into the update and the new classification rows.
        if (address.getId() == 0)
            throw new WebServiceException("The address ID supplied is invalid");
        if (customer.getEmailAddress() == null || customer.getEmailAddress().equals(""))
            throw new WebServiceException("The Email Address supplied is invalid");
        if (customer.getId() == 0)
            throw new WebServiceException("The Customer ID supplied is invalid");
        // List.contains uses equals, so the stored type ids compared against this list must come
        // back as Integer to match the ids from AddressType.getId.
        List<Number> addressTypes = new ArrayList<Number>();
        AddressType[] types = address.getAddressTypes();
        if (types != null)
        {
            for (AddressType type : types)
            {
                addressTypes.add(type.getId());
            }
        }
        Hashtable addressData = new Hashtable();
        // The id is stored as a number rather than a quoted literal because it identifies the row
        // to update.
        addressData.put("address_id", address.getId());
        addressData.put("address_line1", "'" + StringHelper.removeSingleQuotes(address.getLine1()) + "'");
        addressData.put("address_line2", "'" + StringHelper.removeSingleQuotes(address.getLine2()) + "'");
        addressData.put("address_line3", "'" + StringHelper.removeSingleQuotes(address.getCity()) + "'");
        addressData.put("carriage_region_domain_id", "'" + address.getCarriageRegionId() + "'");
        addressData.put("special_instructions", "'" + StringHelper.removeSingleQuotes(address.getInstructions()) + "'");
        addressData.put("contact", "'" + StringHelper.removeSingleQuotes(customer.getName()) + "'");
        addressData.put("country", "'" + StringHelper.removeSingleQuotes(address.getCountry()) + "'");
        addressData.put("county", "'" + StringHelper.removeSingleQuotes(address.getCounty()) + "'");
        addressData.put("email_address", "'" + StringHelper.removeSingleQuotes(customer.getEmailAddress()) + "'");
        addressData.put("post_code", "'" + StringHelper.removeSingleQuotes(address.getPostCode()) + "'");
        addressData.put("telephone", "'" + StringHelper.removeSingleQuotes(address.getTelephone()) + "'");
        try
        {
            StringBuilder whereClause = new StringBuilder();
            whereClause.append("where ").append("address_id").append(" = ").append(address.getId());
            whereClause.append(" and ").append("address_clsfn_domain_id").append(" = ");
            whereClause.append(1072);
            Vector addressClsfns = website.getPersistenceManager().getAddressClsfn().getRows(whereClause.toString());
            // The row is left unchanged when any classification with domain 1072 exists for this
            // address.
            if (addressClsfns == null || addressClsfns.size() == 0)
            {
                website.getPersistenceManager().getAddress().update(connection, addressData);
            }
            whereClause.setLength(0);
            whereClause.append("where ").append("address_id").append(" = ").append(address.getId());
            whereClause.append(" and ").append("address_clsfn_domain_id").append(" = ");
            whereClause.append(1071);
            addressClsfns = website.getPersistenceManager().getAddressClsfn().getRows(whereClause.toString());
            List<Number> typesToRemove = new ArrayList<Number>(), typesToAdd;
            // With no stored customer classifications every listed type is added; otherwise only
            // the difference is applied.
            if (addressClsfns.size() > 0)
            {
                List<Number> currentTypes = new ArrayList<Number>();
                typesToAdd = new ArrayList<Number>();
                for (Object obj : addressClsfns)
                {
                    Hashtable clsfn = (Hashtable) obj;
                    if (clsfn != null && clsfn.size() > 0)
                    {
                        String alias = website.getPersistenceManager().getAddressClsfn().getAlias();
                        // Values in the persistence layer's rows are keyed by table alias plus
                        // column name.
                        Number id = (Number) clsfn.get(alias + "." + "address_clsfn_id");
                        Number typeId = (Number) clsfn.get(alias + "." + "address_type_domain_id");
                        if (typeId != null)
                        {
                            currentTypes.add(typeId);
                            if (!addressTypes.contains(typeId))
                            {
                                typesToRemove.add(id);
                            }
                        }
                    }
                }
                for (Number typeId : addressTypes)
                {
                    if (!currentTypes.contains(typeId))
                    {
                        typesToAdd.add(typeId);
                    }
                }
            } else
            {
                typesToAdd = addressTypes;
            }
            // Additions run before deletions; each deletion removes one stored classification row
            // by its id.
            for (Number addressType : typesToAdd)
            {
                website.getPersistenceManager().getAddressClsfn().add(connection, customer.getId(), address.getId(), addressType.intValue(), AddressClsfn.ADDRESS_CLSFN_CUSTOMER_ADDRESS);
            }
            for (Number id : typesToRemove)
            {
                website.getPersistenceManager().getAddressClsfn().delete(id.intValue());
            }
        } catch (SQLException e)
        {
            throw new WebServiceException("unable to update Address, " + e.getMessage(), e);
        }
        return address;
    }

    /**
     * Runs the lookup on its own borrowed connection, which is released even when the lookup
     * throws.
     */
    private Customer getCustomer(String emailAddress, boolean incAddressDetails) throws WebServiceException
    {
        Connection connection = null;
        Customer customer = null;
        try
        {
            connection = website.getConnection();
            customer = getCustomer(emailAddress, incAddressDetails, connection);
        } catch (SQLException e)
        {
            website.writeToLog(e);
            throw new WebServiceException(e.getMessage(), e);
        } finally
        {
            if (connection != null)
            {
                website.releaseConnection(connection);
            }
        }
        return customer;
    }

    /**
     * Reads the first customer row whose email matches and copies its id, name, gender and date of
     * birth, with 0, "", "" and null as defaults for missing columns. No match throws
     * WebServiceException, which the order paths rely on to mean "new customer". With
     * incAddressDetails the saved addresses are loaded and the billing and delivery ids set from
     * the latest address of each type.
     */
    private Customer getCustomer(String emailAddress, boolean incAddressDetails, Connection connection) throws WebServiceException
    {
        Customer customer = new Customer();
        Object temp = null;
        String name = "";
        Date dateOfBirth = null;
        String gender = "";
        Integer customerId = new Integer(0);
        try
        {
            // Single quotes are removed from the email before it is embedded in the where clause,
            // so an email containing one matches only a stored value without it.
            String whereClause = "where email_address = '" + StringHelper.removeSingleQuotes(emailAddress) + "'";
            Vector customers = website.getPersistenceManager().getCustomer().getRows(connection, whereClause);
            // Only the first row is used when several customers share the email.
            if (customers.size() > 0)
            {
                Hashtable customerData = (Hashtable) customers.get(0);
                String alias = website.getPersistenceManager().getCustomer().getAlias();
                temp = customerData.get(alias + "." + "customer_id");
                if (temp != null)
                {
                    customerId = (Integer) temp;
                    temp = null;
                }
                temp = customerData.get(alias + "." + "name");
                if (temp != null)
                {
                    name = (String) temp;
                    temp = null;
                }
                temp = customerData.get(alias + "." + "gender");
                if (temp != null)
                {
                    gender = (String) temp;
                    temp = null;
                }
                temp = customerData.get(alias + "." + "dob");
                if (temp != null)
                {
                    dateOfBirth = (Date) temp;
                    temp = null;
                }
                customer.setId(customerId);
                // The email is copied from the argument rather than from the row.
                customer.setEmailAddress(emailAddress);
                customer.setName(name);
                customer.setGender(gender);
                customer.setDateOfBirth(dateOfBirth);
                if (incAddressDetails)
                {
                    Address[] addresses = null;
                    addresses = getAddresses_(customer.getId(), connection);
                    // getAddresses_ returns an empty array rather than null when nothing is saved,
                    // so the role lookups below then find nothing.
                    if (addresses != null)
                    {
                        customer.setAddresses(addresses);
                        Address billingAddress = getLatestAddressByTypes(customer, billingTypes);
                        if (billingAddress != null)
                        {
                            customer.setBillingAddressId(billingAddress.getId());
                        }
                        Address deliveryAddress = getLatestAddressByTypes(customer, deliveryTypes);
                        if (deliveryAddress != null)
                        {
                            customer.setDeliveryAddressId(deliveryAddress.getId());
                        }
                    }
                }
            } else
            {
                throw new WebServiceException("No customer information found for email address " + emailAddress);
            }
        } catch (SQLException e)
        {
            throw new WebServiceException(e.getMessage(), e);
        }
        return customer;
    }

    /**
     * Returns the first classification id whose child is the product, also requiring the given
     * parent when parentProductId is positive. Without ORDER BY, which row comes first among
     * several is up to the database. Returns 0 when none matches; product id 0 is rejected at
     * once.
     */
    private int getProductClsfnId(int productId, int parentProductId) throws WebServiceException
    {
        int productClsfnId = 0;
        Connection connection = null;
        PreparedStatement pstmt = null;
        if (productId == 0)
            throw new WebServiceException("invalid product ID/Code");
        StringBuffer sql = new StringBuffer();
        sql.append("select vendor_article_clsfn_id from vendor_article_clsfn ");
        sql.append("where vendor_article_id2 = ? ");
        // A parent of 0 or below leaves the parent unconstrained, and the second placeholder is
        // then neither in the SQL nor bound.
        if (parentProductId > 0)
            sql.append("and vendor_article_id1 = ?");
        try
        {
            connection = this.website.getConnection();
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, productId);
            if (parentProductId > 0)
                pstmt.setInt(2, parentProductId);
            ResultSet rs = pstmt.executeQuery();
            if (rs.next())
            {
                productClsfnId = rs.getInt(1);
            }
            rs.close();
        } catch (SQLException e)
        {
            throw new WebServiceException("unable to retrieve the data from the database", e);
        } finally
        {
            if (pstmt != null)
            {
                try
                {
                    pstmt.close();
                } catch (SQLException e)
                {
                    throw new WebServiceException("unable to close the database connection", e);
                }
            }
            if (connection != null)
            {
                this.website.releaseConnection(connection);
            }
        }
        return productClsfnId;
    }

    /**
     * The code wins when it resolves; an empty, null or unknown code falls back to the given id.
     * For example, an unknown code with id 17 returns 17, and with id 0 returns 0.
     */
    private int getProductId(String productCode, int id) throws WebServiceException
    {
        int productId = 0;
        if (productCode != null && !productCode.equals(""))
            productId = convertProductCodeToId(productCode);
        if (productId == 0)
            productId = id;
        return productId;
    }

    /**
     * Resolves a barcode to an id and throws when the barcode is empty or matches nothing, so
     * callers never receive 0.
     */
    private int getProductId(String barCode) throws WebServiceException
    {
        int productId = 0;
        if (barCode != null && !barCode.equals(""))
            productId = convertBarCodeToId(barCode);
        if (productId == 0)
            throw new WebServiceException("Invalid product ID!");
        return productId;
    }

    /**
     * When several articles share the barcode the loop keeps the last row's id; no match returns
     * 0. The connection is closed directly here, not released through the website.
     */
    private int convertBarCodeToId(String barCode) throws WebServiceException
    {
        int productId = 0;

        String sql = "Select " + "va.vendor_article_id" + " " + "from vendor_article va " + "where va.barcode" + " = ?";
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try
        {
            conn = website.getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, barCode);
            rs = pstmt.executeQuery();
            while (rs.next())
            {
                productId = rs.getInt(1);
            }
        } catch (SQLException sqe)
        {
            throw new WebServiceException("Unable to retrieve the Id for the barcode '" + barCode + "'", sqe);
        }
        finally
        {
            try
            {
                if (conn != null)
                {
                    conn.close();
                    conn = null;
                }
                if (pstmt != null)
                {
                    pstmt.close();
                    pstmt = null;
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return productId;
    }

    /**
     * Returns the tracking status for the order whose domain_value sorts highest, with its id and
     * description. The sort is descending on domain_value and only the first row is read. An order
     * without tracking rows gives an empty StatusCode; an id of 0 or below is rejected.
     */
    private StatusCode trackOrder(int orderId) throws WebServiceException
    {
        StatusCode code = new StatusCode();
        Connection connection = null;
        try
        {
            if (orderId <= 0)
                throw new WebServiceException("Order ID must be greater than 0");
            connection = this.website.getConnection();
            Statement stmt = connection.createStatement();
            try
            {
                String sql = new StringBuilder("select d.domain_id,d.domain_description,d.domain_value ").append("from order_tracking ot, domain_data d ").append("where d.domain_id = ot.order_tracking_type_domain_id ").append("and ot.transaction_id = ").append(orderId + " ORDER BY " + "d." + "domain_value").append(" desc").toString();
                ResultSet rs = stmt.executeQuery(sql);
                if (rs.next())
                {
                    code.setCode(rs.getInt(1));
                    code.setDescription(rs.getString(2));
                }
            } finally
            {
                // The inner finally closes the statement before the outer finally releases the
                // connection.
                stmt.close();
            }
        } catch (Exception e)
        {
            throw new WebServiceException(e.getMessage(), e);
        } finally
        {
            if (connection != null)
            {
                this.website.releaseConnection(connection);
            }
        }
        return code;
    }

    /**
     * Looks up an id by exact vendor_article_code and returns 0 when there is none. A null code
     * binds SQL NULL, which matches nothing under "=", so it also yields 0. With several matches
     * the first row returned is used.
     */
    private int convertProductCodeToId(String productCode) throws WebServiceException
    {

        int id = 0;
        Connection conn = null;
        PreparedStatement pstmt = null;
        try
        {
            String sql = "select vendor_article_id from vendor_article where vendor_article_code = ?";
            conn = this.website.getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, productCode);
            ResultSet rs = pstmt.executeQuery();
            if (rs.next())
            {
                id = rs.getInt(1);
            }
        } catch (SQLException e)
        {
            throw new WebServiceException("Unable to retrieve the Id for the product code '" + productCode + "'", e);
        } finally
        {
            if (pstmt != null)
            {
                try
                {
                    pstmt.close();
                } catch (SQLException e)
                {
                    throw new WebServiceException("unable to close the database connection", e);
                }
            }
            if (conn != null)
            {
                this.website.releaseConnection(conn);
            }
        }
        return id;
    }

    public co.obvanex.model.webservice.Product[] getProducts() throws WebServiceException
    {
        // 99999 is the row cap passed down to the listing and recursion.
        return getProducts(null, 99999);
    }

    public co.obvanex.model.webservice.Product[] getProductsLimitedTo(int limit) throws WebServiceException
    {
        // The limit reaches both the listing calls and the recursive size checks.
        return getProducts(null, limit);
    }

    public co.obvanex.model.webservice.Product[] getProductsUsingRequest(ProductRequest request) throws WebServiceException
    {
        // A non-null request turns on the filter path, so with allLevels set the tree is walked
        // recursively.
        return getProducts(request, 99999);
    }

    /**
     * Lists catalogue rows as Product objects. It refuses during an upload, forces two listing
     * flags on the shared website, fills a default request when none is given and re-initialises
     * the website when it is not ready. Rows come from a recursive walk when a caller request has
     * allLevels set, otherwise from one flat listing, and are filtered by type unless allLevels is
     * set. Each kept row gets extra lookups on its own connection plus a discount-adjusted price
     * from a session basket. Errors are logged and rethrown as WebServiceException.
     */
    private co.obvanex.model.webservice.Product[] getProducts(ProductRequest request, int limit) throws WebServiceException
    {
        List<co.obvanex.model.webservice.Product> products = null;

        // Check if website is uploading
        website.writeToLog("website.getUploadStatus(): " + website.getUploadStatus() + "  -  " + (website.getUploadStatus() == FtpUpload.WEBSITE_CURRENTLY_UPLOADING_CODE));
        // The upload check comes before any website setting is changed.
        if (website.getUploadStatus() == FtpUpload.WEBSITE_CURRENTLY_UPLOADING_CODE)
            throw new WebServiceException(EXCEPTION_MESSAGE_CURRENTLY_UPLOADING);
        try
        {
            // These setters change the shared website object, so out-of-stock items and options
            // stay included for every later caller of that website.
            if (!website.isShowOutOfStockItems())
                website.setShowOutOfStockItems(true);
            if (!website.isIncludeOptionsInIndexListing())
                website.setIncludeOptionsInIndexListing(true);
            List productList = null;
            boolean filterCriteriaPassed = true;
            // The default request lists all products priced 0 to 100000000 from the root, and
            // because filterCriteriaPassed becomes false the flat listing is used and every
            // returned row is kept.
            if (request == null)
            {
                filterCriteriaPassed = false;
                request = new ProductRequest();
                request.setIncCategories(false);
                request.setIncProducts(true);
                request.setIncImage(false);
                request.setIncSets(false);
                request.setFromPrice(0);
                request.setToPrice(100000000);
                request.setAllLevels(true);
                request.setSearchString("");
                request.setParentId(0);
            }
            // A website that is initialising or reports any status other than 1 is replaced by a
            // freshly initialised one before the session is built.
            if (this.website == null || this.website != null && (this.website.isInitialising() || this.website.getWebsiteStatus() != 1))
            {
                if (this.website == null)
                {
                    Logger.writeToLog("log.txt", new Exception("UserSession cannot initialise as website object is null."));
                } else
                {
                    // The replacement belongs to this instance only; other instances keep the
                    // website they were built with.
                    this.website = WebServiceInitialiser.initialiseWebsite(null);
                    this.website.writeToLog("WEBSERVICE RE-INITIALISED");
                }
            }
            UserSession session = new UserSession();
            session.initialise(this.website);
            ShoppingBasket basket = new ShoppingBasket(session);

            ArticleDetail articleDetail = new ArticleDetail(session);
            try
            {
                int requestParentId = request.getParentId();
                boolean incProducts = request.isIncProducts();
                boolean incCategories = request.isIncCategories();
                boolean incSets = request.isIncSets();
                boolean allLevels = request.isAllLevels();
                // Parent 0 means the website's root.
                if (requestParentId == 0)
                {
                    requestParentId = this.website.getRootId();
                }
                // Only a caller request with allLevels set uses the recursive walk, which applies
                // the type filters while collecting rows.
                if (filterCriteriaPassed && allLevels)
                {
                    productList = getProductsRecursively(requestParentId, request.getSearchString(), request.getFromPrice(), request.getToPrice(), articleDetail, incProducts, incCategories, incSets, limit);
                } else
                {
                    productList = new ArrayList(articleDetail.getHTMLArticleList(requestParentId, -1, request.getSearchString(), null, true, request.getFromPrice(), request.getToPrice(), limit, null, null, null, null, null, null, true));
                }
                if (productList != null)
                {
                    products = new ArrayList<Product>();
                    for (Object obj : productList)
                    {
                        Integer itemCount = new Integer(1);
                        boolean addProduct = false;
                        Product product = new Product();
                        Hashtable row = (Hashtable) obj;
                        Integer productType = (Integer) row.get("article_type_domain_id");
                        // With allLevels every collected row is kept, because the recursive walk
                        // has already filtered by type and the default request wants all rows.
                        if (allLevels)
                        {
                            addProduct = true;
                        } else
                        {
                            if (productType.intValue() == Article.ARTICLE_TYPE_CLASSIFICATION && incCategories)
                            {
                                addProduct = true;
                            }
                            if (productType.intValue() == Article.ARTICLE_TYPE_CLASSIFICATION_ARTICLE_SET && incSets)
                            {
                                addProduct = true;
                            }
                            // Standard articles and option articles both count as products.
                            if ((productType.intValue() == Article.ARTICLE_TYPE_STANDARD_ARTICLE || productType.intValue() == Article.ARTICLE_TYPE_OPTIONS) && incProducts)
                            {
                                addProduct = true;
                            }
                        }
                        if (addProduct)
                        {
                            Integer productId = (Integer) row.get("vendor_article_id");
                            String productCode = (String) row.get("vendor_article_code");
                            String shortDesc = (String) row.get("vendor_article_short_desc");
                            String longDesc = (String) row.get("vendor_article_description");
                            int masterProductId = 0;
                            boolean isVariation = false;
                            int optionSetId = 0;
                            String optionSetName = null;
                            int optionId = 0;
                            String optionName = null;
                            Connection connection = null;
                            Integer[] childVendorArticleIds = null;
                            String[] fullPaths = null;
                            // Master, children, option and path lookups share one borrowed
                            // connection per product. Any failure is logged, and the product keeps
                            // whatever values were set before it, with the child ids cleared.
                            try
                            {
                                connection = website.getConnection();
                                // The product's row id decides the master, the child list and
                                // whether it is an option.
                                masterProductId = VendorArticleClsfn.getMasterVendorArticleId(connection, productId, null);
                                ArrayList<Integer> childVaIds = VendorArticleClsfn.getChildVendorArticleIds(connection, productId, null);
                                if (childVaIds != null)
                                {
                                    childVendorArticleIds = new Integer[childVaIds.size()];
                                    int count = 0;
                                    for (Integer childVaId : childVaIds)
                                    {
                                        childVendorArticleIds[count++] = childVaId;
                                    }
                                }
                                isVariation = VendorArticle.isOption(connection, productId.intValue());
                                Pair pair = VendorArticleClsfn.getOptionSetIdAndName(connection, productId);
                                if (pair != null)
                                {
                                    try
                                    {
                                        // The pair holds the option set's id and name; an
                                        // unparsable id falls back to 0 with a null name.
                                        optionSetId = Integer.parseInt(pair.get(0) + "");
                                        optionSetName = pair.get(1) + "";
                                    } catch (Exception ee)
                                    {
                                        ee.printStackTrace();
                                        website.writeToLog(ee);
                                        optionSetId = 0;
                                        optionSetName = null;
                                    }
                                }
                                pair = VendorArticleClsfn.getOptionIdAndName(connection, productId);
                                if (pair != null)
                                {
                                    try
                                    {
                                        optionId = Integer.parseInt(pair.get(0) + "");
                                        optionName = pair.get(1) + "";
                                    } catch (Exception ee)
                                    {
                                        ee.printStackTrace();
                                        website.writeToLog(ee);
                                        optionId = 0;
                                        optionName = null;
                                    }
                                }
                                // One path string per chain of parent classifications, built by
                                // getProductFullPath.
                                ArrayList<String> fullPathsAl = getProductFullPath(connection, productId.intValue());
                                if (fullPathsAl != null)
                                {
                                    fullPaths = new String[fullPathsAl.size()];
                                    int count = 0;
                                    for (String fullPath : fullPathsAl)
                                    {
                                        fullPaths[(count++)] = fullPath;
                                    }
                                }
                            } catch (Exception eer)
                            {
                                ExceptionManager.writeToErrorLog(eer);
                                childVendorArticleIds = null;
                            } finally
                            {
                                try
                                {
                                    // releaseConnection errors, including for a connection never
                                    // obtained, are ignored so the product is still built.
                                    website.releaseConnection(connection);
                                } catch (Exception e)
                                {
                                }
                            }
                            BigDecimal basePrice = (BigDecimal) row.get("price");
                            BigDecimal rrp = (BigDecimal) row.get("rrp");
                            BigDecimal quantity = (BigDecimal) row.get("quantity");
                            Integer vendorArticleClsfnId = (Integer) row.get("vendor_article_clsfn_id");
                            Integer imageId = (Integer) row.get("blob_storage_id");
                            Integer parentId = (Integer) row.get("parent_vendor_article_id");
                            // Listing rows without a barcode column give an empty barcode rather
                            // than null.
                            String barCode = row.containsKey("barcode") ? (String) row.get("barcode") : "";
                            Integer orderTypeDomainId = (Integer) row.get("order_type_domain_id");
                            // For article sets the row's quantity and price are replaced with
                            // values worked out from the set's contents, and the item count comes
                            // from there too.
                            if (productType.intValue() == Article.ARTICLE_TYPE_CLASSIFICATION_ARTICLE_SET)
                            {
                                Triplet triplet = articleDetail.getArticleSetContentsCountPriceAndQuantity(productId);
                                Number quant = (Number) triplet.get(1);
                                itemCount = (Integer) triplet.get(0);
                                quantity = new BigDecimal(quant.intValue());
                                basePrice = ((BigDecimal) triplet.get(2));
                            }
                            if (productType.intValue() == Article.ARTICLE_TYPE_CLASSIFICATION_ARTICLE_SET)
                            {
                                Triplet triplet = articleDetail.getArticleSetContentsCountPriceAndQuantity(productId);
                                Integer quant = (Integer) triplet.get(1);
                                itemCount = (Integer) triplet.get(0);
                                quantity = new BigDecimal(quant.intValue());
                                basePrice = (BigDecimal) triplet.get(2);
                            }
                            // The discount lookup takes the product id, 1, the base price twice
                            // and the classification id; element 2 of the returned Triplet becomes
                            // the price.
                            Triplet discount = basket.getDiscountSchemesForVendorArticle(productId.intValue(), 1, basePrice.floatValue(), basePrice.floatValue(), vendorArticleClsfnId.intValue());
                            BigDecimal price = (BigDecimal) discount.get(2);
                            product.setId(productId.intValue());
                            product.setProductCode(productCode);
                            product.setShortDescription(shortDesc);
                            product.setLongDescription(longDesc);
                            product.setProductType(productType);
                            // Images load only when both the instance flag and the request allow
                            // them.
                            if ((this.allowRetrievalOfImages) && (request.isIncImage()))
                            {
                                product.setImage(articleDetail.getImage(imageId));
                            }
                            product.setParentProductId(parentId.intValue());
                            // setScale(2, 6) rounds to two decimals with
                            // BigDecimal.ROUND_HALF_EVEN, so 10.125 becomes 10.12 and 10.135
                            // becomes 10.14.
                            product.setPrice(price.setScale(2, 6).floatValue());
                            product.setRrp(rrp.setScale(2, 6).floatValue());
                            product.setQuantity(quantity.intValue());
                            product.setItemCount(itemCount.intValue());
                            product.setBarCode(barCode);
                            if (orderTypeDomainId != null)
                            {
                                product.setOrderType(orderTypeDomainId.intValue());
                            }
                            if (imageId != null)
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
            } catch (Exception e)
            {
                try
                {
                    if (this.website != null)
                    {
                        this.website.writeToLog(e);
                    }
                } catch (Exception ee)
                {
                }
                throw e;
            }
        } catch (Exception ee)
        {
            try
            {
                if (this.website != null)
                {
                    this.website.writeToLog(ee);
                }
            } catch (Exception e)
            {
            }
            throw new WebServiceException(ee.getMessage(), ee);
        }
        // Products keep the listing order, and an empty listing gives an empty array.
        return products.toArray(new co.obvanex.model.webservice.Product[products.size()]);
    }

    /**
     * Walks the catalogue depth-first from parentId, adding each row the flags allow and
     * descending into classifications and article sets, so a parent row comes before its
     * descendants. The size checks run only after a whole subtree has been added, so the result
     * can exceed the limit. For example, with limit 2 a subtree of five rows ends the loop with at
     * least five rows.
     */
    private List getProductsRecursively(int parentId, String searchStr, float fromPrice, float toPrice, ArticleDetail articleDetail, boolean incProducts, boolean incCategories, boolean incSets, int limit) throws InstantiationException, ClassNotFoundException, IllegalAccessException, IOException, Exception
    {
        List results = new ArrayList();

        // Every level runs its own listing query with the same search, price range and limit.
        Vector current = articleDetail.getHTMLArticleList(parentId, -1, searchStr, null, true, fromPrice, toPrice, limit, null, null, null, null, null, null, true);
        List list = new ArrayList();
        // The listing is copied into a new list before the loop walks it.
        list.addAll(current);
        for (Object obj : list)
        {
            Hashtable row = (Hashtable) obj;
            Number productType = (Number) row.get("article_type_domain_id");
            Number productId = (Number) row.get("vendor_article_id");
            if (productType.intValue() == Article.ARTICLE_TYPE_CLASSIFICATION)
            {
                if (incCategories)
                {
                    results.add(row);
                }
                // Classifications are searched into whether or not they are included themselves.
                results.addAll(getProductsRecursively(productId.intValue(), searchStr, fromPrice, toPrice, articleDetail, incProducts, incCategories, incSets, limit));
            }
            if (results.size() > limit)
            {
                break;
            }
            if (productType.intValue() == Article.ARTICLE_TYPE_CLASSIFICATION_ARTICLE_SET)
            {
                if (incSets)
                {
                    results.add(row);
                }
                // Article sets are also searched into, so the products inside a set can be listed.
                results.addAll(getProductsRecursively(productId.intValue(), searchStr, fromPrice, toPrice, articleDetail, incProducts, incCategories, incSets, limit));
            }
            if (results.size() > limit)
            {
                break;
            }
            if (productType.intValue() == Article.ARTICLE_TYPE_STANDARD_ARTICLE || productType.intValue() == Article.ARTICLE_TYPE_OPTIONS)
            {
                if (incProducts)
                {
                    results.add(row);
                }
            }
            if (results.size() > limit)
            {
                break;
            }
        }

        return results;
    }

    /**
     * Reads every domain type 6 row as an AddressType of id and description, in id order, on the
     * caller's connection. It neither commits nor releases that connection. Returns null when no
     * types exist.
     */
    private AddressType[] getAddressTypes(Connection connection) throws WebServiceException
    {
        AddressType[] types = null;
        PreparedStatement pstmt = null;
        List<AddressType> list = new ArrayList<AddressType>();
        StringBuffer sql = new StringBuffer();
        sql.append("select domain_id, domain_description from domain_data where domain_type_domain_id = 6 ");
        sql.append("order by domain_id asc");
        try
        {
            pstmt = connection.prepareStatement(sql.toString());
            ResultSet rs = pstmt.executeQuery();
            while (rs.next())
            {
                AddressType type = new AddressType();
                type.setId(rs.getInt("domain_id"));
                type.setDescription(rs.getString("domain_description"));
                list.add(type);
            }
            rs.close();
        } catch (SQLException e)
        {
            throw new WebServiceException("unable to retrieve the data from the database", e);
        } finally
        {
            if (pstmt != null)
            {
                try
                {
                    pstmt.close();
                } catch (SQLException e)
                {
                    throw new WebServiceException("unable to close the database statement", e);
                }
            }
        }
        if (list.size() > 0)
        {
            types = list.toArray(new AddressType[list.size()]);
        }
        return types;
    }

    public co.obvanex.model.webservice.Product getProductUsingCode(String productCode) throws Exception
    {
        // Images are off on this path.
        return getProductUsingCodeAndImageFlag(productCode, false);
    }

    public co.obvanex.model.webservice.Product getProductUsingCodeAndImageFlag(String productCode, boolean incImage) throws Exception
    {
        co.obvanex.model.webservice.Product product = null;
        try
        {
            int productId = 0;
            // With 0 as the fallback id, only the code can supply a product.
            productId = getProductId(productCode, productId);
            if (productId == 0)
            {
                // An unknown code is reported as "Cannot find product", logged and rethrown to the
                // caller.
                throw new Exception("Cannot find product for " + productCode);
            }
            product = getProductUsingIdAndImageFlag(productId, incImage);
        } catch (Exception ee)
        {
            this.website.writeToLog(ee);
            throw ee;
        }
        return product;
    }

    /**
     * 
     * @param code
     * @param incImage
     * @param isBarcode
     *        if isBarcode == true then code is a barcode otherwise is product
     *        code
     * @return
     * @throws Exception
     */
    public co.obvanex.model.webservice.Product getProductUsingCodeAndImageFlagAndCodeType(String code, boolean incImage, boolean isBarcode) throws Exception
    {
        // The instance flag overrides the argument, so images never load when retrieval is
        // disallowed.
        if (this.allowRetrievalOfImages == false)
            incImage = false;
        co.obvanex.model.webservice.Product product = null;
        String sql = "";
        if (isBarcode)
        {
            // A null or empty barcode skips the lookup and returns null without an error.
            if (code != null && !code.equals(""))
            {
                sql = "select vendor_article_id from vendor_article where barcode = ?";
                Connection connection = null;
                PreparedStatement pstmt = null;
                ResultSet rs = null;
                try
                {
                    connection = this.website.getConnection();
                    pstmt = connection.prepareStatement(sql);
                    pstmt.setString(1, code);
                    rs = pstmt.executeQuery();
                    int id = 0;
                    // With several articles on the barcode the last row's id is used.
                    while (rs.next())
                    {
                        id = rs.getInt(1);
                    }
                    if (id == 0)
                    {
                        throw new WebServiceException("Cannot find product for " + code);
                    }
                    product = getProductUsingIdAndImageFlag(id, incImage);
                } catch (Exception e)
                {
                    throw e;
                }
            }
        } else
        {
            // Product codes go through getProductUsingCodeAndImageFlag with the image flag already
            // restricted above.
            product = getProductUsingCodeAndImageFlag(code, incImage);
        }
        return product;
    }

    public co.obvanex.model.webservice.Product getProductUsingId(int productId) throws Exception
    {
        // No image and no discount calculation.
        return getProductUsingIdAndImageFlag(productId, false);
    }

    public co.obvanex.model.webservice.Product getProductUsingIdAndImageFlag(int productId, boolean incImage) throws Exception
    {
        // Discounts are off on this path, so the stored price is returned.
        return getProductUsingIdAndImageFlagAndCalcDiscFlag(productId, incImage, false);
    }

    /**
     * Builds a full Product for one id. With discounts on, it chooses the product's best
     * classification under the website root, falling back to the first classification row, and
     * prices the product through a session basket. The article row comes from ArticleDetail; a
     * missing row, or a SQLException reading it, ends in "Cannot find product". Article sets take
     * quantity, item count and price from their contents, and a zero RRP copies the price.
     */
    public co.obvanex.model.webservice.Product getProductUsingIdAndImageFlagAndCalcDiscFlag(int productId, boolean incImage, boolean calculateDiscounts) throws Exception
    {
        int productClassification = 0;
        ShoppingBasket basket = null;
        co.obvanex.model.webservice.Product product = new co.obvanex.model.webservice.Product();
        product.setId(productId);

        // A session and basket are built only when discounts are calculated; basket stays null
        // otherwise, which skips the discount lookup below.
        if (calculateDiscounts)
        {
            UserSession session = null;
            session = new UserSession();
            session.initialise(this.website);
            basket = new ShoppingBasket(session);
        }
        ArticleDetail articleDetail = new ArticleDetail(getWebsite());
        if (calculateDiscounts)
        {
            Connection conn = null;
            try
            {
                conn = website.getConnection();
                // The best classification is picked relative to the website root; any error falls
                // back to the first classification row for the product.
                productClassification = VendorArticleClsfn.getBestVendorArticleClsfnId(conn, productId, this.website.getRootId());
            } catch (Exception eer)
            {
                ExceptionManager.writeToErrorLog(eer);
                productClassification = getProductClsfnId(productId, 0);
            } finally
            {
                try
                {
                    website.releaseConnection(conn);
                } catch (Exception ere)
                {
                    // A failure releasing the connection resets the classification to 0, so getRow
                    // and the discount then work without one.
                    productClassification = 0;
                }
            }
        }
        Hashtable productData;
        try
        {
            // A SQLException here is treated like a missing product rather than reported as a
            // database error.
            productData = articleDetail.getRow(0, productId, productClassification);
        } catch (SQLException e)
        {
            productData = null;
        }
        // An empty row map is handled the same as null and falls through to the "Cannot find
        // product" exception.
        if ((productData != null) && (productData.size() > 0))
            try
            {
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
                int optionSetId = 0;
                int optionId = 0;
                String optionSetName = null;
                String optionName = null;
                Connection connection = null;
                Integer[] childVendorArticleIds = null;
                String[] fullPaths = null;
                Number brandId = 0;
                String barcode = null;
                Number vatCodeDomainId = new Integer(0);
                try
                {
                    // Same per-product lookups as in getProducts, on one borrowed connection; a
                    // failure logs and clears only the child ids.
                    connection = website.getConnection();
                    masterProductId = VendorArticleClsfn.getMasterVendorArticleId(connection, productId, null);
                    ArrayList<Integer> childVaIds = VendorArticleClsfn.getChildVendorArticleIds(connection, productId, null);
                    if (childVaIds != null)
                    {
                        childVendorArticleIds = new Integer[childVaIds.size()];
                        int count = 0;
                        for (Integer childVaId : childVaIds)
                        {
                            childVendorArticleIds[count++] = childVaId;
                        }
                    }
                    isVariation = VendorArticle.isOption(connection, productId);
                    Pair pair = VendorArticleClsfn.getOptionSetIdAndName(connection, productId);
                    if (pair != null)
                    {
                        try
                        {
                            optionSetId = Integer.parseInt(pair.get(0) + "");
                            optionSetName = pair.get(1) + "";
                        } catch (Exception ee)
                        {
                            ee.printStackTrace();
                            website.writeToLog(ee);
                            optionSetId = 0;
                            optionSetName = null;
                        }
                    }
                    pair = VendorArticleClsfn.getOptionIdAndName(connection, productId);
                    if (pair != null)
                    {
                        try
                        {
                            optionId = Integer.parseInt(pair.get(0) + "");
                            optionName = pair.get(1) + "";
                        } catch (Exception ee)
                        {
                            ee.printStackTrace();
                            website.writeToLog(ee);
                            optionId = 0;
                            optionName = null;
                        }
                    }

                    // When discounts are calculated, restrict the full path
                    // to the chosen classification
                    ArrayList<String> fullPathsAl;
                    // A classification id of 0 means no discount classification was chosen, and
                    // the unrestricted path query runs instead.
                    if (calculateDiscounts)
                        fullPathsAl = getProductFullPath(connection, productId, productClassification);
                    else
                        fullPathsAl = getProductFullPath(connection, productId);
                    if (fullPathsAl != null)
                    {
                        fullPaths = new String[fullPathsAl.size()];
                        int count = 0;
                        for (String fullPath : fullPathsAl)
                        {
                            fullPaths[(count++)] = fullPath;
                        }
                    }
                } catch (Exception eer)
                {
                    ExceptionManager.writeToErrorLog(eer);
                    childVendorArticleIds = null;
                } finally
                {
                    try
                    {
                        website.releaseConnection(connection);
                    } catch (Exception e)
                    {
                    }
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
                // Rows without a barcode column give an empty barcode, as in getProducts.
                barcode = productData.containsKey("barcode") ? (String) productData.get("barcode") : "";
                vatCodeDomainId = (Number) productData.get("vat_code_domain_id");
                // Article sets replace the row's quantity, item count and price with figures from
                // their contents.
                if (productType.intValue() == Article.ARTICLE_TYPE_CLASSIFICATION_ARTICLE_SET)
                {
                    Triplet triplet = articleDetail.getArticleSetContentsCountPriceAndQuantity(productId);
                    Number quant = (Number) triplet.get(1);
                    itemCount = (Number) triplet.get(0);
                    quantity = new BigDecimal(quant.intValue());
                    price = (BigDecimal) triplet.get(2);
                }
                BigDecimal discountPrice;
                if (basket != null)
                {
                    Triplet discount = basket.getDiscountSchemesForVendorArticle(productId, 1, price.floatValue(), price.floatValue(), productClassification);
                    discountPrice = ((BigDecimal) discount.get(2));
                } else
                {
                    discountPrice = price;
                }
                // Only the whole-number part is tested, so an RRP of 0.99 is replaced by the
                // price, just as 0 is.
                if (rrp.intValue() == 0)
                {
                    rrp = new BigDecimal(price.floatValue());
                }
                // A discount price replaces the price only when its whole-number part is non-zero:
                // 4.50 replaces it, 0.80 does not.
                if (discountPrice.intValue() != 0)
                {
                    price = discountPrice;
                }
                product.setQuantity(quantity.intValue());
                product.setLongDescription(longDescription);
                product.setParentProductId(parentId.intValue());
                product.setPrice(price.floatValue());
                product.setRrp(rrp.floatValue());
                product.setItemCount(itemCount.intValue());
                product.setProductType(productType.intValue());
                product.setProductCode(articleCode);
                product.setShortDescription(shortDescription);
                if (orderTypeDomainId != null)
                {
                    product.setOrderType(orderTypeDomainId.intValue());
                }
                if (imageId != null)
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
                product.setBrandId(brandId != null ? brandId.intValue() : 0);
                product.setBarCode(barcode);
                product.setVatCodeDomainId(vatCodeDomainId != null ? vatCodeDomainId.intValue() : 0);
                // The image loads whenever incImage is true; the allowRetrievalOfImages gate is
                // applied only by callers that check it.
                if (incImage == true)
                {
                    product.setImage(articleDetail.getImage(imageId.intValue()));
                }
                return product;
            } catch (Exception e)
            {
                throw e;
            }
        throw new Exception("Cannot find product for id " + productId);
    }

    /**
     * Returns the quantity of the product based on its internal productid
     * 
     * @param vendorArticleId
     * @return
     * @throws WebServiceException
     */
    public int getProductQuantityUsingId(int vendorArticleId) throws WebServiceException
    {
        // An id of 0 or below would make getProductQuantity_ use the empty code instead.
        return getProductQuantity_("", false, vendorArticleId);
    }

    /**
     * Returns the quantity of the product based on its code
     * 
     * @param productCode
     * @return
     * @throws WebServiceException
     */
    public int getProductQuantity(String productCode) throws WebServiceException
    {
        // Looks up by product code with id 0, so the code parameter is bound.
        return getProductQuantity_(productCode, false, 0);
    }

    /**
     * Returns the quantity of the product with the given barcode
     * 
     * @param barcode
     */
    public int getProductQuantityUsingBarcode(String barcode, boolean isBarcode) throws WebServiceException
    {
        // The barcode flag passed on is always true; the query matches on the barcode column.
        return getProductQuantity_(barcode, true, 0);
    }

    /**
     * Works out available stock as the article's quantity plus the sum of its stock adjustments.
     * The sum is reduced by the largest override quantity on any classification where the article
     * is the child, and the result is truncated to an int. For example, quantity 10 with
     * adjustments +3 and -1 gives 12, and an override of 2.5 gives 9.5, returned as 9. An article
     * that cannot be found throws WebServiceException.
     */
    private int getProductQuantity_(String code, boolean isBarcode, int vendorArticleId) throws WebServiceException
    {
        int quantity = 0;
        String sql = "";
        // The left join with CASE turns a missing adjustment into 0, so an article with no
        // adjustments still returns its base quantity.
        sql = "select va.quantity + sum(case when adj.quantity is null then 0 else adj.quantity end), va.vendor_article_id " + " from vendor_article va  " + " left outer join vendor_article_stock_adj adj on adj.vendor_article_id = va.vendor_article_id " + " where ";
        boolean codeParameter = false;
        // A positive id goes straight into the SQL; otherwise the code or barcode is bound as the
        // one parameter.
        if (vendorArticleId > 0)
        {
            sql += " va.vendor_article_id = " + vendorArticleId;
        } else
        {
            codeParameter = true;
            if (isBarcode)
                sql += " va.barcode = ?";
            else
                sql += " va.vendor_article_code = ?";
        }
        // Grouping by id and base quantity gives one row per article; when a code matches several
        // articles only the first row is read.
        sql += " group by va.vendor_article_id, va.quantity";
        Connection connection = null;
        Statement stmt = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try
        {
            connection = this.website.getConnection();
            stmt = connection.createStatement();
            // The plain statement is kept for the override query, while the prepared statement
            // runs the stock query.
            pstmt = connection.prepareStatement(sql);
            if (codeParameter)
                pstmt.setString(1, code);
            rs = pstmt.executeQuery();
            if (rs.next())
            {
                quantity = rs.getInt(1);
                vendorArticleId = rs.getInt(2);
            } else
            {
                throw new WebServiceException("product could not be found");
            }
            rs.close();
            if (vendorArticleId > 0)
            {
                BigDecimal overrideQuantity = new BigDecimal(0);
                String sql2 = "select max(vac.override_quantity) " + " from vendor_article_clsfn vac " + " where vac.vendor_article_id2 = " + vendorArticleId;
                rs = stmt.executeQuery(sql2);
                double quantityToUse = 0;
                if (rs.next())
                {
                    // MAX returns NULL when no classification exists; getFloat turns that into 0,
                    // which counts as no override. The value is rounded half-even to two places
                    // first.
                    overrideQuantity = new BigDecimal(rs.getFloat(1)).setScale(2, 6);
                }
                if (overrideQuantity != null & overrideQuantity.doubleValue() != 0)
                {
                    quantityToUse = quantity - overrideQuantity.doubleValue();
                } else
                {
                    quantityToUse = quantity;
                }
                // The cast truncates toward zero, so a fractional result is rounded down when
                // positive.
                quantity = (int) quantityToUse;
            }
        } catch (Exception e)
        {
            throw new WebServiceException(e.getMessage(), e);
        } finally
        {
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                } catch (SQLException e)
                {
                }
            }
            if (pstmt != null)
            {
                try
                {
                    pstmt.close();
                } catch (SQLException e)
                {
                }
            }
            // Released even when no connection was obtained; releaseConnection receives null in
            // that case.
            this.website.releaseConnection(connection);
        }
        return quantity;
    }

    public long getLastUpdated() throws WebServiceException
    {
        long lastUpdated = 0;
        try
        {
            // Returns the website's upload time in milliseconds; database errors become
            // WebServiceException.
            lastUpdated = this.website.getUploadTimestampTime();
        } catch (SQLException e)
        {
            throw new WebServiceException("unable to retrieve the data from the database", e);
        }
        return lastUpdated;
    }

    /**
     * Picks, among the customer's in-memory addresses, the one holding any listed type with the
     * greatest last-updated time. One running maximum is shared across all the listed types, and
     * ">=" lets later matches win ties. For example, A typed default-delivery at 100 and B typed
     * delivery at 200 give B for deliveryTypes. Returns null when the customer has no addresses or
     * none carries a listed type.
     */
    private static Address getLatestAddressByTypes(Customer customer, Integer[] addressTypes)
    {
        Address address = null;
        long lastModified = 0;
        Address[] addresses = customer.getAddresses();
        if (addresses != null)
        {
            for (int addressType : addressTypes)
            {

                for (Address thisAddress : addresses)
                {
                    AddressType[] types = thisAddress.getAddressTypes();
                    if (types != null)
                    {
                        for (AddressType thisAddressType : types)
                        {
                            if (thisAddressType.getId() == addressType)
                            {
                                // A type with last-updated 0 still matches, because the running
                                // maximum starts at 0.
                                if (thisAddressType.getLastUpdated() >= lastModified)
                                {
                                    lastModified = thisAddressType.getLastUpdated();
                                    address = thisAddress;
                                }
                            }
                        }
                    }
                }
            }
        }
        return address;
    }

    /**
     * Borrows a connection just for getAddresses_ and releases it afterwards.
     */
    private Address[] getAddresses(int customerId) throws WebServiceException
    {
        Connection connection = null;
        Address[] addresses = null;
        try
        {
            connection = this.website.getConnection();
            addresses = getAddresses_(customerId, connection);
        } catch (SQLException e)
        {
            throw new WebServiceException(e.getMessage(), e);
        } finally
        {
            if (connection != null)
            {
                this.website.releaseConnection(connection);
            }
        }
        return addresses;
    }

    /**
     * Reads the customer's classification rows with domain 1071 and groups them by address id, so
     * each Address carries one AddressType per classification row. The first row for an address
     * loads the address's fields; later rows only append their type. Rows with address id 0 are
     * skipped, and an empty result gives a zero-length array rather than null.
     */
    private Address[] getAddresses_(int customerId, Connection connection) throws WebServiceException
    {
        Map<Number, Address> addresses = null;
        try
        {
            StringBuilder whereClause = new StringBuilder();
            whereClause.append("where ").append("object_id").append(" = ").append(customerId);
            whereClause.append(" and ").append("address_clsfn_domain_id").append(" = ");
            whereClause.append(1071);
            AddressClsfn addressClsfn = new AddressClsfn(this.website.getPersistenceManager());
            Vector columnList = addressClsfn.getColumnList();
            Vector columnListLabels = addressClsfn.getColumnLabelsList();
            // Adds updated_on to this AddressClsfn instance's column list so each type gets the
            // last-updated time that getLatestAddressByTypes compares.
            columnList.add(addressClsfn.getAlias() + ".updated_on");
            columnListLabels.add("Updated On");
            Vector addressDataSet = addressClsfn.getRows(connection, whereClause.toString());
            if (addressDataSet.size() > 0)
            {
                addresses = new HashMap<Number, Address>();
                AddressType[] addressTypes = getAddressTypes(connection);
                Map<Integer, AddressType> addressTypeMap = new HashMap<Integer, AddressType>();
                for (AddressType type : addressTypes)
                {
                    // The map is keyed by Integer, so the type id read from a row must also be an
                    // Integer to be found; an unknown type id leaves the lookup null and the
                    // method fails with WebServiceException.
                    addressTypeMap.put(new Integer(type.getId()), type);
                }
                for (Object obj : addressDataSet)
                {
                    Address address = new Address();
                    Hashtable addressClsfnData = (Hashtable) obj;
                    if (addressClsfnData != null)
                    {
                        Object temp = null;
                        String alias = addressClsfn.getAlias();
                        Number addressId = new Integer(0);
                        Number addressTypeId = new Integer(0);
                        // A missing updated_on becomes time 0, which getLatestAddressByTypes still
                        // accepts as a match.
                        Timestamp addressTypeUpdatedOn = new Timestamp(0);
                        temp = addressClsfnData.get(alias + "." + "address_id");
                        if (temp != null)
                        {
                            addressId = (Number) temp;
                            temp = null;
                        }
                        temp = addressClsfnData.get(alias + "." + "address_type_domain_id");
                        if (temp != null)
                        {
                            addressTypeId = (Number) temp;
                            temp = null;
                        }
                        temp = addressClsfnData.get(alias + ".updated_on");
                        if (temp != null)
                        {
                            addressTypeUpdatedOn = (Timestamp) temp;
                            temp = null;
                        }
                        AddressType tempAddressType = addressTypeMap.get(addressTypeId);
                        // A new AddressType per row, so the time set on it belongs to this
                        // classification alone and not to the shared lookup entry.
                        AddressType addressType = new AddressType();
                        addressType.setDescription(tempAddressType.getDescription());
                        addressType.setId(tempAddressType.getId());
                        addressType.setLastUpdated(addressTypeUpdatedOn.getTime());
                        if (addressId.intValue() > 0)
                        {
                            // The address row is read once per address id; the following branch
                            // only extends the types of the Address already built.
                            if (!addresses.containsKey(addressId))
                            {
                                Hashtable addressData = this.website.getPersistenceManager().getAddress().getRow(connection, addressId.intValue());
                                String line1 = "";
                                String line2 = "";
                                String city = "";
                                String county = "";
                                String country = "";
                                String postCode = "";
                                String telephone = "";
                                String instructions = "";
                                Number carriageRegion = new Integer(0);
                                if (addressData != null)
                                {
                                    alias = this.website.getPersistenceManager().getAddress().getAlias();
                                    temp = addressData.get(alias + "." + "address_line1");
                                    if (temp != null)
                                    {
                                        line1 = (String) temp;
                                        temp = null;
                                    }
                                    temp = addressData.get(alias + "." + "address_line2");
                                    if (temp != null)
                                    {
                                        line2 = (String) temp;
                                        temp = null;
                                    }
                                    temp = addressData.get(alias + "." + "address_line3");
                                    if (temp != null)
                                    {
                                        city = (String) temp;
                                        temp = null;
                                    }
                                    temp = addressData.get(alias + "." + "county");
                                    if (temp != null)
                                    {
                                        county = (String) temp;
                                        temp = null;
                                    }
                                    temp = addressData.get(alias + "." + "country");
                                    if (temp != null)
                                    {
                                        country = (String) temp;
                                        temp = null;
                                    }
                                    temp = addressData.get(alias + "." + "telephone");
                                    // A missing column keeps the empty-string default, and a
                                    // missing carriage region keeps 0.
                                    if (temp != null)
                                    {
                                        telephone = (String) temp;
                                        temp = null;
                                    }
                                    temp = addressData.get(alias + "." + "carriage_region_domain_id");
                                    if (temp != null)
                                    {
                                        carriageRegion = (Number) temp;
                                        temp = null;
                                    }
                                    temp = addressData.get(alias + "." + "post_code");
                                    if (temp != null)
                                    {
                                        postCode = (String) temp;
                                        temp = null;
                                    }
                                    temp = addressData.get(alias + "." + "special_instructions");
                                    if (temp != null)
                                    {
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
                                address.setAddressTypes(new AddressType[]
                                                {
                                                    addressType
                                                });
                                addresses.put(addressId, address);
                            } else
                            {
                                address = addresses.get(addressId);
                                AddressType[] types = address.getAddressTypes();
                                // The array grows by one to append the new type, keeping the
                                // earlier types in order.
                                AddressType[] newTypes = new AddressType[types.length + 1];
                                for (int j = 0; j < types.length; j++)
                                {
                                    AddressType type = types[j];
                                    newTypes[j] = type;
                                }
                                newTypes[types.length] = addressType;
                                address.setAddressTypes(newTypes);
                            }
                        }
                    }
                }
            }
        } catch (Exception e)
        {
            this.website.writeToLog(e);
            throw new WebServiceException(e);
        }
        if (addresses == null)
            return new Address[0];
        // HashMap values come back in no particular order, so callers must not rely on address
        // order.
        return addresses.values().toArray(new Address[addresses.values().size()]);
    }

    /**
     * Stores a transaction's payment tokens in the description of an activity linked to it. When a
     * linked activity exists its description is updated, encrypted only if the system option asks
     * for it. Otherwise a new activity is inserted with the tokens always encrypted and then
     * linked to the transaction. Everything runs on one borrowed connection, and SQL failures are
     * rethrown as WebServiceException.
     */
    public void addPaymentTokens(PaymentTokens p_tokens) throws WebServiceException
    {
        Connection connection = null;
        Statement stmt = null;
        PreparedStatement pstmt = null;
        String sql = null;
        try
        {
            connection = this.website.getConnection();
            // The fixed classification and activity type ids identify the link between an activity
            // and a transaction; the transaction id is joined into the SQL text.
            sql = "select ac.activity_id from activity_clsfn ac where activity_clsfn_domain_id=" + 1702 + " and activity_type_domain_id=" + 1603 + " and object_id=" + p_tokens.getTransactionId();
            stmt = connection.createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            if (rs.next())
            {
                sql = "update activity set description = ? where activity_id = " + rs.getInt(1);
                pstmt = connection.prepareStatement(sql);
                // Encryption on this branch depends on the named system option; the insert branch
                // below encrypts regardless.
                if (website.getPersistenceManager().getSystemOption().getValueBoolean("[ConfigurationOptions, Security, AllowWebOrderProtxEncrypt]"))
                {
                    String str = null;
                    try
                    {
                        // The encrypted bytes are turned back into a String with the platform's
                        // default charset before storing.
                        str = new String(Security.multiPlatformEncrypt(p_tokens.getPaymentTokens().getBytes()));
                    } catch (Exception e)
                    {
                        throw new WebServiceException("unable to encrypt the payment tokens", e);
                    }
                    if (str != null)
                    {
                        pstmt.setString(1, str);
                    }
                } else
                {
                    pstmt.setString(1, p_tokens.getPaymentTokens());
                }
                pstmt.executeUpdate();
            } else
            {
                int activity_id = 0;
                // New activities are recorded against the default internet site.
                sql = "insert into activity(site_id,description) values (" + Site.DEFAULT_INTERNET_SITE_ID + ", ? )";

                pstmt = connection.prepareStatement(sql);

                String str = null;
                try
                {
                    str = new String(Security.multiPlatformEncrypt(p_tokens.getPaymentTokens().getBytes()));
                } catch (Exception e)
                {
                    throw new WebServiceException("unable to encrypt the payment tokens", e);
                }
                if (str != null)
                {
                    pstmt.setString(1, str);
                }
                pstmt.executeUpdate();

                // LAST_INSERT_ID() returns the id generated by the preceding insert on the same
                // connection, so this insert must follow the activity insert directly on this
                // connection.
                sql = "insert into activity_clsfn (activity_id,object_id,activity_type_domain_id,activity_clsfn_domain_id)" + "values (" + "LAST_INSERT_ID()," + p_tokens.getTransactionId() + "," + 1603 + "," + 1702 + ")";
                stmt.executeUpdate(sql);
            }
        } catch (SQLException e)
        {
            throw new WebServiceException("unable to store the payment tokens", e);
        } finally
        {
            try
            {
                if (stmt != null)
                    stmt.close();
                if (pstmt != null)
                    pstmt.close();
            } catch (SQLException e)
            {
                e.printStackTrace();
            }
            if (connection != null)
                this.website.releaseConnection(connection);
        }

    }

    private WebSite getWebsite()
    {
        // Used where an ArticleDetail must be built from the website rather than from a session.
        return this.website;
    }

    private void setWebsite(WebSite website)
    {
        this.website = website;
    }

    public boolean isAllowRetrievalOfImages()
    {
        return allowRetrievalOfImages;
    }

    public void setAllowRetrievalOfImages(boolean allowRetrievalOfImages)
    {
        this.allowRetrievalOfImages = allowRetrievalOfImages;
    }

    public boolean isAllowRetrievalOfFullText()
    {
        return allowRetrievalOfFullText;
    }

    public void setAllowRetrievalOfFullText(boolean allowRetrievalOfFullText)
    {
        this.allowRetrievalOfFullText = allowRetrievalOfFullText;
    }

    public String helloWorld()
    {
        // Needs no database, so it confirms the service answers before data calls are tried.
        return "Hello World, the time is now " + new java.util.Date();
    }

    /**
     * Returns the codes of up to two in-stock articles that have a code. One matching row is
     * returned twice, no rows give [null, null], and a database error is logged and gives null.
     */
    public String[] getPairTestProducts()
    {

        String[] pair = null;

        Connection conn = null;
        Statement stmt = null;
        try
        {
            conn = this.website.getConnection();
            String sql = "select vendor_article_code from vendor_article where vendor_article_code is not null and quantity > 0 limit 2";
            stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(sql);

            String code1 = null;
            String code2 = null;

            if (rs.next())
            {
                code1 = rs.getString(1);
                // Starting code2 as code1 means a single row still fills both slots.
                code2 = code1;
            }
            if (rs.next())
            {
                code2 = rs.getString(1);
            }
            pair = new String[]
            {
                code1, code2
            };
        } catch (Exception ee)
        {
            website.writeToLog(ee);
        } finally
        {
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                } catch (SQLException e)
                {
                }
            }
            this.website.releaseConnection(conn);
        }

        return pair;
    }

    private Date getLastRequestDate()
    {
        // "ws_lastrequest" keeps the stamp shared by the product id and product code change lists.
        return getLastRequestDate("ws_lastrequest");
    }

    /**
     * Reads the stored time for the given token from last_upload. With no row, a null timestamp or
     * any error, it returns the current moment with the year set to a fixed past year, so a first
     * request reports every change since then.
     */
    private Date getLastRequestDate(String createdByToken)
    {

        GregorianCalendar gc = new GregorianCalendar();
        gc.set(GregorianCalendar.YEAR, 2001);
        Date lastDate = new Date(gc.getTimeInMillis());

        Connection conn = null;
        Statement stmt = null;
        try
        {
            conn = this.website.getConnection();
            // The token is joined into the SQL text; callers pass only the fixed tokens used in
            // this class.
            String sql = "select updated_on from last_upload where created_by = '" + createdByToken + "'";
            stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(sql);

            Timestamp ts = null;

            if (rs.next())
            {
                ts = rs.getTimestamp(1);
                // A null updated_on throws NullPointerException, which the catch logs, leaving the
                // default date.
                lastDate = new Date(ts.getTime());
            }
        } catch (Exception ee)
        {
            website.writeToLog(ee);
        } finally
        {
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                } catch (SQLException e)
                {
                }
            }
            this.website.releaseConnection(conn);
        }

        return lastDate;
    }

    private void setLastRequestDate(Date lastRequestDate)
    {
        // Writes the same token that getLastRequestDate reads.
        setLastRequestDateUsingToken(lastRequestDate, "ws_lastrequest");
    }

    /**
     * Upserts the stored time for the token: it checks for an existing row, then updates it or
     * inserts a new one. Any error is rolled back and logged but not thrown, so a failed save
     * silently leaves the old stamp in place.
     */
    private void setLastRequestDateUsingToken(Date lastRequestDate, String createdByToken)
    {

        Connection conn = null;
        Statement stmt = null;
        PreparedStatement pstmt = null;
        try
        {
            conn = this.website.getConnection();
            String sql = "select updated_on from last_upload where created_by = '" + createdByToken + "'";
            stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(sql);

            boolean exists = false;
            if (rs.next())
            {
                exists = true;
            }

            if (exists)
            {
                sql = "update last_upload set updated_on = ? where created_by = '" + createdByToken + "'";
            } else
            {
                sql = "insert into last_upload (updated_on,created_by) values (?,'" + createdByToken + "')";
            }

            pstmt = conn.prepareStatement(sql);
            // The Date is converted to a SQL Timestamp with millisecond precision.
            pstmt.setTimestamp(1, new Timestamp(lastRequestDate.getTime()));
            pstmt.executeUpdate();
            conn.commit();
        } catch (Exception ee)
        {
            try
            {
                conn.rollback();
            } catch (Exception e)
            {
            }
            website.writeToLog(ee);
        } finally
        {
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                } catch (SQLException e)
                {
                }
            }
            if (pstmt != null)
            {
                try
                {
                    pstmt.close();
                } catch (SQLException e)
                {
                }
            }
            this.website.releaseConnection(conn);
        }
    }

    /**
     * 
     * @return a comma separated list of vendor_article_id's that have changed since last check
     */
    public String getProductIdsChangedSinceLastRequest() throws WebServiceException
    {
        // The full-catalogue variant; leafOnly false includes every article.
        return getProductIdsChangedSinceLastRequestForType(false);
    }
    /**
     * 
     * @return a comma separated list of vendor_article_id's that have changed since last check
     */
    public String getProductIdsChangedSinceLastRequestForType(boolean leafOnly) throws WebServiceException
    {
        // The current time is taken before the query runs, so a change made during the query falls
        // after the saved stamp and is reported again next time rather than missed. If the query
        // throws, the stamp is not advanced.
        Date lastDate = getLastRequestDate();
        Date nowDate = new Date();
        String csvProductIds = getProductIdsChangedSinceDateForType(lastDate, leafOnly);
        setLastRequestDate(nowDate);
        return csvProductIds;
    }

    /**
     * 
     * @param   lastRequestDateStr The last checked date as a String
     *                             formatted as "dd/MM/yyyy HH:mm (e.g. 23/07/2009 12:20)"
     * 
     * @return a comma separated list of product ids that have changed since date provided
     */
    public String getProductIdsChangedSinceDateStr(String lastRequestDateStr) throws WebServiceException
    {
        // Parses the caller's date and lists changed ids for all articles.
        return getProductIdsChangedSinceDateStrForType(lastRequestDateStr, false);
    }
    /**
     * 
     * @param   lastRequestDateStr The last checked date as a String
     *                             formatted as "dd/MM/yyyy HH:mm (e.g. 23/07/2009 12:20)"
     * 
     * @return a comma separated list of product ids that have changed since date provided
     */
    public String getProductIdsChangedSinceDateStrForType(String lastRequestDateStr, boolean leafOnly) throws WebServiceException
    {
        // SimpleDateFormat is lenient by default, so an out-of-range day or month rolls over into
        // a later date instead of failing; only text that does not fit the pattern is rejected.
        Date lastRequestDate = null;
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        try
        {
            lastRequestDate = sdf.parse(lastRequestDateStr);
        } catch (ParseException e)
        {
            lastRequestDate = null;
            try
            {
                this.website.writeToLog(e);
            } catch (Exception ee)
            {
            }
        }
        if (lastRequestDate == null)
            throw new WebServiceException("Invalid date format, use dd/MM/yyyy HH:mm (e.g. \"23/07/2009 12:20\")");
        return getProductIdsChangedSinceDateForType(lastRequestDate, leafOnly);
    }
    /**
     * 
     * @return a comma separated list of product ids that have changed since date provided
     */
    public String getProductIdsChangedSinceDate(Date lastRequestDate) throws WebServiceException
    {
        // leafOnly false selects from vendor_article alone.
        return getProductIdsChangedSinceDateForType(lastRequestDate, false);
    }
    /**
     * 
     * @return a comma separated list of product ids that have changed since date provided
     */
    public String getProductIdsChangedSinceDateForType(Date lastRequestDate, boolean leafOnly) throws WebServiceException
    {
        // Check if website is uploading
        if (website.getUploadStatus() == FtpUpload.WEBSITE_CURRENTLY_UPLOADING_CODE)
            throw new WebServiceException(EXCEPTION_MESSAGE_CURRENTLY_UPLOADING);
        // Lists ids of articles whose updated_on is strictly after the date, comma-separated, or
        // an empty string when there are none. With leafOnly the join keeps only articles flagged
        // as leaves in master_article_index. A null date throws inside the try and is rethrown as
        // WebServiceException.
        String csvProductIds = "";
        Connection conn = null;
        Statement stmt = null;
        PreparedStatement pstmt = null;
        try
        {
            conn = this.website.getConnection();
            String sql = "select va.vendor_article_id from vendor_article va where va.updated_on > ?";
            if (leafOnly)
            {
                sql = "select va.vendor_article_id from vendor_article va, master_article_index mai where mai.vendor_article_id = va.vendor_article_id and mai.cache_is_leaf = 1 and va.updated_on > ?";
            }

            pstmt = conn.prepareStatement(sql);
            // The comparison is strict, so a change stamped exactly at the given time is excluded.
            pstmt.setTimestamp(1, new Timestamp(lastRequestDate.getTime()));
            ResultSet rs = pstmt.executeQuery();
            while (rs.next())
            {
                // A comma goes before every id except the first.
                if (!csvProductIds.equals(""))
                    csvProductIds += ",";
                csvProductIds += rs.getInt(1);
            }
            conn.commit();
        } catch (Exception ee)
        {
            try
            {
                conn.rollback();
            } catch (Exception e)
            {
            }
            this.website.writeToLog(ee);
            throw new WebServiceException(ee.getMessage());
        } finally
        {
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                } catch (SQLException e)
                {
                }
            }
            if (pstmt != null)
            {
                try
                {
                    pstmt.close();
                } catch (SQLException e)
                {
                }
            }
            this.website.releaseConnection(conn);
        }
        return csvProductIds;
    }

    /**
     * 
     * @return a comma separated list of product codes that have changed since last check
     */
    public String getProductCodesChangedSinceLastRequest() throws WebServiceException
    {
        // Codes counterpart of getProductIdsChangedSinceLastRequest, sharing the same
        // "ws_lastrequest" stamp; calling either one moves the stamp for both.
        return getProductCodesChangedSinceLastRequestForType(false);
    }
    /**
     * 
     * @return a comma separated list of product codes that have changed since last check
     */
    public String getProductCodesChangedSinceLastRequestForType(boolean leafOnly) throws WebServiceException
    {
        // Same ordering as the id variant: now is captured before the query and saved only after
        // it succeeds.
        Date lastDate = getLastRequestDate();
        Date nowDate = new Date();
        String csvProductCodes = getProductCodesChangedSinceDateForType(lastDate, leafOnly);
        setLastRequestDate(nowDate);
        return csvProductCodes;
    }

    /**
     * 
     * @param   lastRequestDateStr The last checked date as a String
     *                             formatted as "dd/MM/yyyy HH:mm (e.g. 23/07/2009 12:20)"
     * 
     * @return a comma separated list of product codes that have changed since date provided
     */
    public String getProductCodesChangedSinceDateStr(String lastRequestDateStr) throws WebServiceException
    {
        // Parses the caller's date and lists changed codes for all articles.
        return getProductCodesChangedSinceDateStrForType(lastRequestDateStr, false);
    }
    /**
     * 
     * @param   lastRequestDateStr The last checked date as a String
     *                             formatted as "dd/MM/yyyy HH:mm (e.g. 23/07/2009 12:20)"
     * 
     * @return a comma separated list of product codes that have changed since date provided
     */
    public String getProductCodesChangedSinceDateStrForType(String lastRequestDateStr, boolean leafOnly) throws WebServiceException
    {
        // Same lenient parsing and error message as the id variant.
        Date lastRequestDate = null;
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        try
        {
            lastRequestDate = sdf.parse(lastRequestDateStr);
        } catch (ParseException e)
        {
            lastRequestDate = null;
            try
            {
                this.website.writeToLog(e);
            } catch (Exception ee)
            {
            }
        }
        if (lastRequestDate == null)
            throw new WebServiceException("Invalid date format, use dd/MM/yyyy HH:mm (e.g. \"23/07/2009 12:20\")");
        return getProductCodesChangedSinceDateForType(lastRequestDate, leafOnly);
    }
    /**
     * 
     * @return a comma separated list of product codes that have changed since date provided
     */
    public String getProductCodesChangedSinceDate(Date lastRequestDate) throws WebServiceException
    {
        // leafOnly false selects from vendor_article alone.
        return getProductCodesChangedSinceDateForType(lastRequestDate, false);
    }
    /**
     * 
     * @return a comma separated list of product codes that have changed since date provided
     */
    public String getProductCodesChangedSinceDateForType(Date lastRequestDate, boolean leafOnly) throws WebServiceException
    {
        // Check if website is uploading
        if (website.getUploadStatus() == FtpUpload.WEBSITE_CURRENTLY_UPLOADING_CODE)
            throw new WebServiceException(EXCEPTION_MESSAGE_CURRENTLY_UPLOADING);
        // Same query as the id variant but returning vendor_article_code. A null code prints as
        // "null", and a code containing a comma splits into two entries on the caller's side.
        String csvProductCodes = "";
        Connection conn = null;
        Statement stmt = null;
        PreparedStatement pstmt = null;
        try
        {
            conn = this.website.getConnection();
            String sql = "select va.vendor_article_code from vendor_article va where va.updated_on > ?";
            if (leafOnly)
            {
                sql = "select va.vendor_article_code from vendor_article va, master_article_index mai where mai.vendor_article_id = va.vendor_article_id and mai.cache_is_leaf = 1 and va.updated_on > ?";
            }
            pstmt = conn.prepareStatement(sql);
            // Logs the SQL and the date both as text and in milliseconds, to check which bound
            // timestamp was used.
            website.writeToLog("sql23232: " + sql);
            website.writeToLog("   lastRequestDate: " + lastRequestDate);
            website.writeToLog("   lastRequestDate: " + lastRequestDate.getTime());
            pstmt.setTimestamp(1, new Timestamp(lastRequestDate.getTime()));
            ResultSet rs = pstmt.executeQuery();
            while (rs.next())
            {
                if (!csvProductCodes.equals(""))
                    csvProductCodes += ",";
                csvProductCodes += rs.getString(1);
            }
            conn.commit();
        } catch (Exception ee)
        {
            try
            {
                conn.rollback();
            } catch (Exception e)
            {
            }
            this.website.writeToLog(ee);
            throw new WebServiceException(ee.getMessage());
        } finally
        {
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                } catch (SQLException e)
                {
                }
            }
            if (pstmt != null)
            {
                try
                {
                    pstmt.close();
                } catch (SQLException e)
                {
                }
            }
            this.website.releaseConnection(conn);
        }
        return csvProductCodes;
    }

    /**
     * 
     * @return a comma separated list of product ids AND additional information that have changed since last check
     */
    public String getProductCategoryStructureChangedSinceLastRequest() throws WebServiceException
    {
        // "ws_lastcatrequest" keeps this stamp separate from the product change lists, so the two
        // kinds of request do not reset each other.
        Date lastDate = getLastRequestDate("ws_lastcatrequest");
        Date nowDate = new Date();
        String csvProductIds = getProductCategoryStructureChangedSinceDate(lastDate);
        setLastRequestDateUsingToken(nowDate, "ws_lastcatrequest");
        return csvProductIds;
    }

    /**
     * 
     * @param   lastRequestDateStr The last checked date as a String
     *                             formatted as "dd/MM/yyyy HH:mm (e.g. 23/07/2009 12:20)"
     * 
     * @return a comma separated list of product ids AND additional information that have changed since date provided
     */
    public String getProductCategoryStructureChangedSinceDateStr(String lastRequestDateStr) throws WebServiceException
    {
        // Same lenient parsing and error message as the other date-string methods.
        Date lastRequestDate = null;
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        try
        {
            lastRequestDate = sdf.parse(lastRequestDateStr);
        } catch (ParseException e)
        {
            lastRequestDate = null;
            try
            {
                this.website.writeToLog(e);
            } catch (Exception ee)
            {
            }
        }
        if (lastRequestDate == null)
            throw new WebServiceException("Invalid date format, use dd/MM/yyyy HH:mm (e.g. \"23/07/2009 12:20\")");
        return getProductCategoryStructureChangedSinceDate(lastRequestDate);
    }

    /**
     * 
     * @return a comma separated list of product ids AND additional information that have changed since date provided
     */
    public String getProductCategoryStructureChangedSinceDate(Date lastRequestDate) throws WebServiceException
    {
        // Returns one record per article and parent path where any of the first nine
        // classification links above the article changed after the date. Each record is
        // "id::code::type::path", records are separated by commas, and commas inside codes and
        // paths become spaces so the separator stays unambiguous. For example, article 12 with
        // code "AB,1", type 5 and path "Shoes->Boots" gives "12::AB 1::5::Shoes->Boots".
        boolean debug = false;
        // Check if website is uploading
        if (website.getUploadStatus() == FtpUpload.WEBSITE_CURRENTLY_UPLOADING_CODE)
            throw new WebServiceException(EXCEPTION_MESSAGE_CURRENTLY_UPLOADING);
        String csvCategoryStructure = "";
        Connection conn = null;
        Statement stmt = null;
        PreparedStatement pstmt = null;
        if (debug)
            website.writeToLog("getProductCategoryStructureChangedSinceDate " + 10 + ": " + this.website.databaseUrl);
        try
        {
            conn = this.website.getConnection();

            // The query climbs up to nine parent levels through vendor_article_clsfn left joins
            // and joins the short descriptions from the top level down to the article with "->".
            // Levels beyond the ninth are not in the path, and an article with several parents
            // yields one row per chain.
            String sql = "select va.vendor_article_id, case when va.vendor_article_code is null then '' else va.vendor_article_code end, a1.article_type_domain_id,  \tCONCAT(      case when va9.short_description is null then '' else CONCAT(va9.short_description, '->') end,      case when va8.short_description is null then '' else CONCAT(va8.short_description, '->') end,       case when va7.short_description is null then '' else CONCAT(va7.short_description, '->') end,       case when va6.short_description is null then '' else CONCAT(va6.short_description, '->') end,       case when va5.short_description is null then '' else CONCAT(va5.short_description, '->') end,       case when va4.short_description is null then '' else CONCAT(va4.short_description, '->') end,       case when va3.short_description is null then '' else CONCAT(va3.short_description, '->') end,       case when va2.short_description is null then '' else CONCAT(va2.short_description, '->') end,       case when va1.short_description is null then '' else CONCAT(va1.short_description, '->') end,     va.short_description )  from vendor_article va inner join article a1 on a1.article_id = va.article_id  left outer join vendor_article_clsfn vac1 on vac1.vendor_article_id2 = va.vendor_article_id left outer join vendor_article va1 on va1.vendor_article_id = vac1.vendor_article_id1  left outer join vendor_article_clsfn vac2 on vac2.vendor_article_id2 = vac1.vendor_article_id1 left outer join vendor_article va2 on va2.vendor_article_id = vac2.vendor_article_id1  left outer join vendor_article_clsfn vac3 on vac3.vendor_article_id2 = vac2.vendor_article_id1 left outer join vendor_article va3 on va3.vendor_article_id = vac3.vendor_article_id1  left outer join vendor_article_clsfn vac4 on vac4.vendor_article_id2 = vac3.vendor_article_id1 left outer join vendor_article va4 on va4.vendor_article_id = vac4.vendor_article_id1  left outer join vendor_article_clsfn vac5 on vac5.vendor_article_id2 = vac4.vendor_article_id1 left outer join vendor_article va5 on va5.vendor_article_id = vac5.vendor_article_id1  left outer join vendor_article_clsfn vac6 on vac6.vendor_article_id2 = vac5.vendor_article_id1 left outer join vendor_article va6 on va6.vendor_article_id = vac6.vendor_article_id1  left outer join vendor_article_clsfn vac7 on vac7.vendor_article_id2 = vac6.vendor_article_id1 left outer join vendor_article va7 on va7.vendor_article_id = vac7.vendor_article_id1  left outer join vendor_article_clsfn vac8 on vac8.vendor_article_id2 = vac7.vendor_article_id1 left outer join vendor_article va8 on va8.vendor_article_id = vac8.vendor_article_id1  left outer join vendor_article_clsfn vac9 on vac9.vendor_article_id2 = vac8.vendor_article_id1 left outer join vendor_article va9 on va9.vendor_article_id = vac9.vendor_article_id1  where (vac1.updated_on > ?)   or (vac2.updated_on > ?)  or (vac3.updated_on > ?)  or (vac4.updated_on > ?)  or (vac5.updated_on > ?)  or (vac6.updated_on > ?)  or (vac7.updated_on > ?)  or (vac8.updated_on > ?)  or (vac9.updated_on > ?) ";
            pstmt = conn.prepareStatement(sql);
            // The same timestamp is bound to all nine placeholders, one per classification level.
            pstmt.setTimestamp(1, new Timestamp(lastRequestDate.getTime()));
            pstmt.setTimestamp(2, new Timestamp(lastRequestDate.getTime()));
            pstmt.setTimestamp(3, new Timestamp(lastRequestDate.getTime()));
            pstmt.setTimestamp(4, new Timestamp(lastRequestDate.getTime()));
            pstmt.setTimestamp(5, new Timestamp(lastRequestDate.getTime()));
            pstmt.setTimestamp(6, new Timestamp(lastRequestDate.getTime()));
            pstmt.setTimestamp(7, new Timestamp(lastRequestDate.getTime()));
            pstmt.setTimestamp(8, new Timestamp(lastRequestDate.getTime()));
            pstmt.setTimestamp(9, new Timestamp(lastRequestDate.getTime()));

            if (debug)
                website.writeToLog("getProductCategoryStructureChangedSinceDate " + 20 + "\n" + sql);
            ResultSet rs = pstmt.executeQuery();
            while (rs.next())
            {
                int vaId = rs.getInt(1);
                String vaCode = rs.getString(2);
                int articleTypeDomainId = rs.getInt(3);
                String fullPath = rs.getString(4);
                // The code column is never null here because the CASE turns null into an empty
                // string.
                vaCode = vaCode.replace(",", " ");
                fullPath = fullPath.replace(",", " ");
                String record = vaId + "::" + vaCode + "::" + articleTypeDomainId + "::" + fullPath;
                if (!csvCategoryStructure.equals(""))
                    csvCategoryStructure += ",";
                csvCategoryStructure += record;
                if (debug)
                    website.writeToLog("getProductCategoryStructureChangedSinceDate " + 30 + ": " + record);
            }
            conn.commit();
            if (debug)
                website.writeToLog("getProductCategoryStructureChangedSinceDate " + 40);
        } catch (Exception ee)
        {
            try
            {
                conn.rollback();
            } catch (Exception e)
            {
            }
            this.website.writeToLog(ee);
            throw new WebServiceException(ee.getMessage());
        } finally
        {
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                } catch (SQLException e)
                {
                }
            }
            if (pstmt != null)
            {
                try
                {
                    pstmt.close();
                } catch (SQLException e)
                {
                }
            }
            this.website.releaseConnection(conn);
        }
        if (debug)
            website.writeToLog("getProductCategoryStructureChangedSinceDate " + 50 + " \n\n" + csvCategoryStructure);
        return csvCategoryStructure;
    }

    private ArrayList<String> getProductFullPath(Connection conn, int vendorArticleId) throws WebServiceException
    {
        // Classification 0 means no restriction, so every parent chain is returned.
        return getProductFullPath(conn, vendorArticleId, 0);
    }
    
    /**
     * Runs the nine-level path query for one article and returns the path string from each row,
     * one per parent chain. A positive vendorArticleClsfnId1 keeps only the chain whose
     * first-level classification has that id. It uses the caller's connection without committing
     * or releasing it. On failure it rolls that connection back, undoing the caller's uncommitted
     * work, before throwing.
     */
    private ArrayList<String> getProductFullPath(Connection conn, int vendorArticleId, int vendorArticleClsfnId1) throws WebServiceException
    {
        ArrayList<String> fullPaths = new ArrayList<String>();
        Statement stmt = null;
        try
        {
            String sql = "select va.vendor_article_id, case when va.vendor_article_code is null then '' else va.vendor_article_code end, a1.article_type_domain_id,  \tCONCAT(      case when va9.short_description is null then '' else CONCAT(va9.short_description, '->') end,      case when va8.short_description is null then '' else CONCAT(va8.short_description, '->') end,       case when va7.short_description is null then '' else CONCAT(va7.short_description, '->') end,       case when va6.short_description is null then '' else CONCAT(va6.short_description, '->') end,       case when va5.short_description is null then '' else CONCAT(va5.short_description, '->') end,       case when va4.short_description is null then '' else CONCAT(va4.short_description, '->') end,       case when va3.short_description is null then '' else CONCAT(va3.short_description, '->') end,       case when va2.short_description is null then '' else CONCAT(va2.short_description, '->') end,       case when va1.short_description is null then '' else CONCAT(va1.short_description, '->') end,     va.short_description )  from vendor_article va inner join article a1 on a1.article_id = va.article_id  left outer join vendor_article_clsfn vac1 on vac1.vendor_article_id2 = va.vendor_article_id left outer join vendor_article va1 on va1.vendor_article_id = vac1.vendor_article_id1  left outer join vendor_article_clsfn vac2 on vac2.vendor_article_id2 = vac1.vendor_article_id1 left outer join vendor_article va2 on va2.vendor_article_id = vac2.vendor_article_id1  left outer join vendor_article_clsfn vac3 on vac3.vendor_article_id2 = vac2.vendor_article_id1 left outer join vendor_article va3 on va3.vendor_article_id = vac3.vendor_article_id1  left outer join vendor_article_clsfn vac4 on vac4.vendor_article_id2 = vac3.vendor_article_id1 left outer join vendor_article va4 on va4.vendor_article_id = vac4.vendor_article_id1  left outer join vendor_article_clsfn vac5 on vac5.vendor_article_id2 = vac4.vendor_article_id1 left outer join vendor_article va5 on va5.vendor_article_id = vac5.vendor_article_id1  left outer join vendor_article_clsfn vac6 on vac6.vendor_article_id2 = vac5.vendor_article_id1 left outer join vendor_article va6 on va6.vendor_article_id = vac6.vendor_article_id1  left outer join vendor_article_clsfn vac7 on vac7.vendor_article_id2 = vac6.vendor_article_id1 left outer join vendor_article va7 on va7.vendor_article_id = vac7.vendor_article_id1  left outer join vendor_article_clsfn vac8 on vac8.vendor_article_id2 = vac7.vendor_article_id1 left outer join vendor_article va8 on va8.vendor_article_id = vac8.vendor_article_id1  left outer join vendor_article_clsfn vac9 on vac9.vendor_article_id2 = vac8.vendor_article_id1 left outer join vendor_article va9 on va9.vendor_article_id = vac9.vendor_article_id1  where va.vendor_article_id = " + vendorArticleId;
           // The filter is on the first-level link, vac1, which is the classification directly
           // above the article.
           if (vendorArticleClsfnId1 > 0)
               sql += " and vac1.vendor_article_clsfn_id = " + vendorArticleClsfnId1;
            stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            while (rs.next())
            {
                String fullPath = rs.getString(4);
                fullPaths.add(fullPath);
            }
        } catch (Exception ee)
        {
            try
            {
                conn.rollback();
            } catch (Exception e)
            {
            }
            this.website.writeToLog(ee);
            throw new WebServiceException(ee.getMessage());
        } finally
        {
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                } catch (SQLException e)
                {
                }
            }
        }
        return fullPaths;
    }
    
    public String getOrderPaymentRef(int orderId) throws WebServiceException
    {
        String paymentRef = "";
        // Returns the transaction's payment_trans_id prefixed with "P"; no row gives "", and a
        // null payment_trans_id makes CONCAT return NULL, so the result is null.
        String sql = "select concat('P',payment_trans_id) from transaction_hdr where transaction_id = " + orderId;
        Connection conn = null;
        Statement stmt = null;
        try
        {
            conn = this.website.getConnection();
            stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            if (rs.next())
            {
                paymentRef = rs.getString(1);
            }
            rs.close();
        } catch (SQLException e)
        {
            throw new WebServiceException("unable to retrieve the payment_trans_id from the database", e);
        } finally
        {
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                } catch (SQLException e)
                {
                    throw new WebServiceException("unable to close the database connection", e);
                }
            }
            if (conn != null)
            {
                this.website.releaseConnection(conn);
            }
        }
        return paymentRef;
    }

    /**
     * Returns the weight of the product based on its code
     * 
     * @param productCode
     * @return
     * @throws WebServiceException
     */
    public float getProductWeightUsingCode(String productCode) throws WebServiceException
    {
        // An unknown code resolves to 0, which matches no article and gives weight 0.
        return getProductWeightUsingId(this.convertProductCodeToId(productCode));
    }

    /**
     * Returns the weight of the product based on its productId
     * 
     * @param productId
     * @return
     * @throws WebServiceException
     */
    public float getProductWeightUsingId(int productId) throws WebServiceException
    {
        float weight = 0;
        // The CASE turns a null weight into 0, and a missing article also leaves 0, so callers
        // cannot tell the two apart.
        String sql = "SELECT case when a.weight is null then 0 else a.weight end   FROM vendor_article va, article a  WHERE va.article_id = a.article_id   and va.vendor_article_id = " + productId;
        Connection conn = null;
        Statement stmt = null;
        try
        {
            conn = this.website.getConnection();
            stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            if (rs.next())
            {
                weight = rs.getFloat(1);
            }
            rs.close();
        } catch (SQLException e)
        {
            throw new WebServiceException("unable to retrieve the product weight from the database using getProductWeightUsingId", e);
        } finally
        {
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                } catch (SQLException e)
                {
                    throw new WebServiceException("unable to close the database connection", e);
                }
            }
            if (conn != null)
            {
                this.website.releaseConnection(conn);
            }
        }
        return weight;
    }

    /**
     * Returns the carriage band of the product based on its product code.
     * 
     * @param productCode
     * @return
     * @throws WebServiceException
     */
    public float getProductCarriageBandUsingCode(String productCode) throws WebServiceException
    {
        // An unknown code resolves to 0 and yields band 0.
        return getProductCarriageBandUsingId(this.convertProductCodeToId(productCode));
    }

    /**
     * Returns the carriage band of the product based on its product id.
     * 
     * @param productId
     * @return
     * @throws WebServiceException
     */
    public int getProductCarriageBandUsingId(int productId) throws WebServiceException
    {
        int carriageBandId = 0;
        // A null carriage_band_domain_id reads as 0 through getInt, the same as a missing article.
        String sql = "SELECT a.carriage_band_domain_id   FROM vendor_article va, article a  WHERE va.article_id = a.article_id   and va.vendor_article_id = " + productId;
        Connection conn = null;
        Statement stmt = null;
        try
        {
            conn = this.website.getConnection();
            stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            if (rs.next())
            {
                carriageBandId = rs.getInt(1);
            }
            rs.close();
        } catch (SQLException e)
        {
            throw new WebServiceException("unable to retrieve the carriage band id from the database in getProductCarriageBandUsingId", e);
        } finally
        {
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                } catch (SQLException e)
                {
                    throw new WebServiceException("unable to close the database connection", e);
                }
            }
            if (conn != null)
            {
                this.website.releaseConnection(conn);
            }
        }
        return carriageBandId;
    }

    /**
     * Get the website settings relating to carriage. The settings are
     * seperated by a delimiter. The format of the return String is:<br>
     * carriageMode(delimiter)carriagePaidOrderAmount(delimiter)incrementalDelivery
     * 
     * @param delimiter
     *        The delimiter to use for splitting up the data, e.g. |, :, etc
     * @return A String in the following format:-
     *         [carriageMode](delimiter)[carriagePaidOrderAmount
     *         ](delimiter)[incrementalDelivery]
     */
    public String getWebsiteSettings(String delimiter)
    {
        // With "|" the result looks like "mode|amount|true"; the last field is the
        // incremental-delivery flag printed as a boolean.
        return this.website.getCarriageMode() + delimiter + this.website.getCarriagePaidOrderAmount() + delimiter + this.website.isIncrementalDelivery();
    }

    /**
     * 
     * @param searchString
     * @param vendorBlackBoxRefInclusionList
     * @param vendorBlackBoxRef
     * @param searchBeyondMyKnownVendors
     * @param currencyAbbreviation
     * @return
     * @throws Exception
     */
    public String getBlackBoxStringForImport(String searchString, String vendorBlackBoxRefInclusionList, String vendorBlackBoxRef, boolean searchBeyondMyKnownVendors, String currencyAbbreviation) throws Exception
    {
        // Single-record variant with the sales price included.
        return getAllBlackBoxStringForImport(searchString, vendorBlackBoxRefInclusionList, vendorBlackBoxRef, searchBeyondMyKnownVendors, currencyAbbreviation, false, true);
    }

    /**
     * 
     * @param searchString
     * @param vendorBlackBoxRefInclusionList
     * @param vendorBlackBoxRef
     * @param searchBeyondMyKnownVendors
     * @param currencyAbbreviation
     * @param returnMultipleRecords
     * @param includeSalesPrice
     * @return
     * @throws Exception
     */
    public String getAllBlackBoxStringForImport(String searchString, String vendorBlackBoxRefInclusionList, String vendorBlackBoxRef, boolean searchBeyondMyKnownVendors, String currencyAbbreviation, boolean returnMultipleRecords, boolean includeSalesPrice) throws Exception
    {
        // The fixed base URL goes to WebSite.getBlackBoxStringForImport with every search
        // argument.
        String baseURL = "http://catalogue.example/";
        String importString = null;
        Connection conn = null;
        Statement stmt = null;
        try
        {
            conn = this.website.getConnection();
            if ((vendorBlackBoxRefInclusionList == null || vendorBlackBoxRefInclusionList.equals("")) && (vendorBlackBoxRef == null || vendorBlackBoxRef.equals("")) && searchBeyondMyKnownVendors == false)
            {
                // With no inclusion list or vendor ref, use a non-existent
                // vendor so that not all records are returned
                vendorBlackBoxRef = "XXXXX";
            }
            // The lookup runs on the borrowed connection without a commit; the connection is
            // released in finally.
            importString = WebSite.getBlackBoxStringForImport(conn, searchString, baseURL, vendorBlackBoxRefInclusionList, vendorBlackBoxRef, searchBeyondMyKnownVendors, currencyAbbreviation, returnMultipleRecords, includeSalesPrice);
        } catch (SQLException e)
        {
            throw new WebServiceException("unable to retrieve the import string in method getBlackBoxStringForImport", e);
        } finally
        {
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                } catch (SQLException e)
                {
                    throw new WebServiceException("unable to close the database connection", e);
                }
            }
            if (conn != null)
            {
                this.website.releaseConnection(conn);
            }
        }
        return importString;
    }

    /**
     * Checks who if anyone is used the barcode for downloading and gets the
     * siteTillName
     * 
     * @param barcode
     * @param vendorBlackBoxRef
     * @param companyName
     * @return
     * @throws WebServiceException
     */
    public String getBarcodeDownloadLockedBy(String barcode, String vendorBlackBoxRef, String companyName) throws WebServiceException
    {
        // Returns the site/till name recorded for the barcode lock of the given vendor reference
        // and company; addBarcodeDownloadLock treats a null result as unlocked.
        String lockedBy = null;
        Connection conn = null;
        Statement stmt = null;
        try
        {
            conn = this.website.getConnection();
            lockedBy = Locks.getBarcodeDownloadLockSiteTillName(conn, barcode, vendorBlackBoxRef, companyName, this.website);
            // Committed so the read leaves no open transaction on the released connection.
            conn.commit();
        } catch (SQLException e)
        {
            try
            {
                conn.rollback();
            } catch (Exception ee)
            {
            }
            throw new WebServiceException("unable to add a download vendor article lock in method addDownloadVendorArticleLock", e);
        } finally
        {
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                } catch (SQLException e)
                {
                    throw new WebServiceException("unable to close the database connection", e);
                }
            }
            if (conn != null)
            {
                this.website.releaseConnection(conn);
            }
        }
        return lockedBy;
    }

    /**
     * Locks the barcode for an import at the specified site/till indicating who
     * has it. If barcode is locked already then does nothing.
     * 
     * @param barcode
     * @param vendorBlackBoxRef
     * @param companyName
     * @param siteTillName
     * @return
     * @throws WebServiceException
     */
    public int addBarcodeDownloadLock(String barcode, String vendorBlackBoxRef, String companyName, String siteTillName) throws WebServiceException
    {
        // Checks for an existing lock and adds one only when none is recorded, both on one
        // connection committed together. Returns the new lock id, or 0 when the barcode was
        // already locked. lock must have been created by initialise.
        int newId = 0;
        Connection conn = null;
        Statement stmt = null;
        try
        {
            conn = this.website.getConnection();
            // Check someone doesn't have it already and if not, then lock it
            // for the given user
            String siteTillName1 = Locks.getBarcodeDownloadLockSiteTillName(conn, barcode, vendorBlackBoxRef, companyName, this.website);
            if (siteTillName1 == null)
            {
                // The lock records the caller's site/till name, which getBarcodeDownloadLockedBy
                // returns afterwards.
                newId = this.lock.addBarcodeDownloadLock(conn, barcode, vendorBlackBoxRef, companyName, siteTillName, this.website);
            }
            conn.commit();
        } catch (SQLException e)
        {
            try
            {
                conn.rollback();
            } catch (Exception ee)
            {
            }
            throw new WebServiceException("unable to add a download vendor article lock in method addDownloadVendorArticleLock", e);
        } finally
        {
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                } catch (SQLException e)
                {
                    throw new WebServiceException("unable to close the database connection", e);
                }
            }
            if (conn != null)
            {
                this.website.releaseConnection(conn);
            }
        }
        return newId;
    }

    /**
     * Removes lock for the barcode and given company
     * 
     * @param barcodeCommaSepList
     * @param companyName
     * @return
     * @throws WebServiceException
     */
    public int removeBarcodeDownloadLock(String barcodeCommaSepList, String companyName) throws WebServiceException
    {
        // The returned value stays 0; failures show only as WebServiceException.
        int newId = 0;
        Connection conn = null;
        Statement stmt = null;
        try
        {
            conn = this.website.getConnection();
            // Removes the download-barcode locks on vendor articles for each barcode in the
            // comma-separated list, for the given company.
            Locks.removeLock(conn, barcodeCommaSepList, companyName, Locks.LOCKS_TYPE_DOWNLOAD_BARCODE, Locks.LOCKS_CLSFN_VENDOR_ARTICE, this.website);
            conn.commit();
        } catch (SQLException e)
        {
            try
            {
                conn.rollback();
            } catch (Exception ee)
            {
            }
            throw new WebServiceException("unable to remove a download vendor article lock in method removeBarcodeDownloadLock", e);
        } finally
        {
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                } catch (SQLException e)
                {
                    throw new WebServiceException("unable to close the database connection", e);
                }
            }
            if (conn != null)
            {
                this.website.releaseConnection(conn);
            }
        }
        return newId;
    }

    /**
     * Adds the products to the basket, saves it and, for orders awaiting
     * processing, runs the payment notification.
     * 
     * @param basket
     * @param products
     * @param connection
     * @param session
     * @param totalPrice
     * @param emailAddress
     * @param orderStatusCode
     * @param deliveryCharge
     * @param deliveryVatMode
     *        The type of delivery vat to calculate (if any).
     * @param paymentTypeDomainId
     * @throws Exception
     */
    private int addToBasket(ShoppingBasket basket, Product[] products, java.sql.Connection connection, co.obvanex.model.website.UserSession session, float totalPrice, String emailAddress, int orderStatusCode, float deliveryCharge, int deliveryVatMode, int paymentTypeDomainId) throws Exception
    {
        // Adds one basket line per product and saves the basket. Each line's id comes from the
        // product's id field, then its code or id, then its barcode, and its price from the unit
        // price or the quantity price. After saving and committing, a payment-authorised order
        // runs pre-payment processing and the payment notification with the total plus delivery.
        // Returns the basket's transaction id.
        int cartId = 0;
        int itemCount = 0;
        boolean addPrice = false;
        // A zero total means none was supplied, so the loop rebuilds it from the lines.
        if (totalPrice == 0)
            addPrice = true;
        for (Product product : products)
        {
            // Sums quantities, not lines, for the notification description; three of one product
            // and one of another give 4.
            itemCount += product.getQuantity();
            int productId = product.getProductId();
            // The barcode lookup is tried only after both the id field and the code/id pair fail,
            // and it throws when the barcode also fails.
            if (productId == 0)
            {
                productId = getProductId(product.getProductCode(), product.getId());
            }
            if (productId == 0)
            {
                productId = getProductId(product.getBarCode());
            }
            // Without a parent code or id the parent is 0, and getProductClsfnId then takes any
            // classification of the product.
            int parentProductId = getProductId(product.getParentProductCode(), product.getParentProductId());
            int productClsfnId = getProductClsfnId(productId, parentProductId);
            String message = product.getMessage();
            if (message == null)
                message = "";
            int wrappingType = product.getWrappingType();
            // Zero wrapping and message types are replaced with this class's defaults before the
            // line is added.
            if (wrappingType == 0)
                wrappingType = WebService.WRAPPING_TYPE;
            int messageType = product.getMessageType();
            if (messageType == 0)
                messageType = WebService.MESSAGE_TYPE;
            float unitPrice = product.getPrice();
            // With no unit price the line falls back to the article's main price, if
            // isUseUnitPriceWhenZeroPrice allows, or to the quantity price divided by the
            // quantity.
            if (unitPrice == 0)
            {
                if (product.getQuantityPrice() == 0)
                {
                    // When the setting is off the unit price stays 0 and the line is added at
                    // zero.
                    if(this.isUseUnitPriceWhenZeroPrice())
                        unitPrice = VendorArticle.getMainPrice(connection, productId).floatValue();
                } else
                {
                    // The quantity price is rounded half-even to two places, divided by the
                    // quantity and rounded again; 10.00 over 3 gives 3.33. A quantity of 0 gives
                    // an infinite float, which new BigDecimal rejects with NumberFormatException.
                    unitPrice = new BigDecimal(new BigDecimal(product.getQuantityPrice()).setScale(2, 6).floatValue() / product.getQuantity()).setScale(2, 6).floatValue();
                }

            }
            // Each line is added with id -1, the resolved parent, classification and product ids,
            // the quantity, the unit price, 0, the wrapping and message details, and false.
            basket.addItem(-1, parentProductId, productClsfnId, productId, product.getQuantity(), unitPrice, 0, wrappingType, product.getWrappingPrice(), messageType, message, product.getMessagePrice(), false);

            if (addPrice)
            {
                if (product.getQuantityPrice() == 0)
                {
                    // Line totals round each part half-even to two places before adding; for
                    // example unit price 3.33 × 3 plus wrapping 1.00 adds 10.99.
                    totalPrice += (new BigDecimal(unitPrice).setScale(2, 6).floatValue()) * product.getQuantity() + (new BigDecimal(product.getWrappingPrice()).setScale(2, 6).floatValue()) + (new BigDecimal(product.getMessagePrice()).setScale(2, 6).floatValue());
                } else
                {
                    totalPrice += (new BigDecimal(product.getQuantityPrice()).setScale(2, 6).floatValue()) + (new BigDecimal(product.getWrappingPrice()).setScale(2, 6).floatValue()) + (new BigDecimal(product.getMessagePrice()).setScale(2, 6).floatValue());
                }
            }
        }
        try
        {
            // Saving and committing here also commits the customer and address inserts the caller
            // made on this connection.
            basket.saveBasket1(connection, deliveryVatMode);
            connection.commit();
        } catch (Exception e)
        {
            // A failed save rolls back the caller's uncommitted work on this connection and
            // rethrows to submitOrderWithPaymentTokens.
            connection.rollback();
            throw e;
        }
        // The transaction id exists only after saveBasket1, so it is read after the save.
        cartId = basket.getTransactionId();
        // Only payment-authorised orders trigger the pre-payment and notification steps; other
        // statuses just leave the saved basket.
        if (orderStatusCode == OrderTracking.TYPE_PAYMENT_AUTHORISED)
        {
            basket.performPrePaymentProcessing(connection, cartId, false);
            // A quantity of 1 gives "1 item from <name>", 2 gives "2 items from <name>", and 0
            // gives "0 item from <name>".
            String description = itemCount + " item" + (itemCount > 1 ? "s" : "") + " from " + this.website.getWebsiteName();
            // The amount is the rebuilt or supplied total plus the delivery charge. The cart id
            // goes in both as an Integer and as text, and the PrintWriter writes to System.out.
            session.actionNotification(connection, "protx", new BigDecimal(totalPrice + deliveryCharge), new Integer(cartId), true, true, new Integer(cartId).toString(), emailAddress, new PrintWriter(System.out), HTMLHelper.getRequest(website), description, null, false, this.websiteURL, this.orderTrackingLink, this.cardTypeDescription, true, paymentTypeDomainId);
        }
        return cartId;
    }

    /**
     * Sets the selling brand id.
     * 
     * @param sellingBrandId
     */
    public void setSellingBrandId(int sellingBrandId)
    {
        // Changes the shared website object, so the selling brand applies to every caller using
        // that website.
        this.website.setSellingBrandId(sellingBrandId);
    }

    /**
     * <p>
     * Gets a list of the selling brands in String format.
     * </p>
     * <p>
     * Each selling brand is seperated by a colon :
     * </p>
     * <p>
     * Each selling brand contains 3 parts; id (sellingBrandId), desc (selling
     * description), and img (image filename) each seperated by a comma ,
     * </p>
     * 
     * @return A String in the format [id],[desc],[img]
     * @throws WebServiceException
     */
    public String getSellingBrands() throws WebServiceException
    {
        // Joins each selling brand as "id,description,image" and separates brands with colons; for
        // example two brands give "1,Main,a.png:2,Outlet,b.png". A comma or colon inside a
        // description makes the string ambiguous to split.
        String sellingBrands = "";
        Connection conn = null;
        try
        {
            conn = this.website.getConnection();
            Vector<java.util.Vector> sbVector = Domain.getSellingBrandList(conn);
            // Committed right after the read; the string is built afterwards from the returned
            // rows.
            conn.commit();
            for (java.util.Vector row : sbVector)
            {
                String sellingBrandId = row.get(0) + "";
                String sellingBrandDesc = row.get(1) + "";
                String imageFilename = row.get(2) + "";
                if (!sellingBrands.equals(""))
                    sellingBrands += ":";
                sellingBrands += sellingBrandId + "," + sellingBrandDesc + "," + imageFilename;
            }
            return sellingBrands;
        } catch (SQLException e)
        {
            try
            {
                conn.rollback();
            } catch (Exception ee)
            {
            }
            throw new WebServiceException("Unable to get a list of the selling brands", e);
        } finally
        {
            if (conn != null)
                this.website.releaseConnection(conn);
        }
    }

    /**
     * Checks if properties hashtable contains property for replaceZeroPriceWithUnitPrice and if yes checks the value.
     */
    public boolean isUseUnitPriceWhenZeroPrice()
    {
        // True when the property is unset, or its trimmed value is "1" or "true" in any case; any
        // other value, such as "0" or "yes", returns false.
        if(properties.get(PROPERTY_REPLACE_ZERO_PRICE_WITH_UNIT_PRICE_WHEN_SUBMITTING_AN_ORDER) == null ||
           properties.get(PROPERTY_REPLACE_ZERO_PRICE_WITH_UNIT_PRICE_WHEN_SUBMITTING_AN_ORDER).trim().equals("1") ||
           properties.get(PROPERTY_REPLACE_ZERO_PRICE_WITH_UNIT_PRICE_WHEN_SUBMITTING_AN_ORDER).trim().toLowerCase().equals("true"))
                return true;
        return false;
    }
    
    /**
     * Used to set properties on webservice. Example usage for PROPERTY_REPLACE_ZERO_PRICE_WITH_UNIT_PRICE_WHEN_SUBMITTING_AN_ORDER.
     * @param name
     * @param value
     */
    public void setProperty(String  name, String value)
    {
        // Hashtable rejects null names and values with NullPointerException, so callers must pass
        // both.
        this.properties.put(name, value);
    }
    
    /**
     * Get all the active Tag Sets where the sub type is website
     * Returns an String[] in the format list_class_hdr_id; list_class_hdr.description, list_class_id, description
     * @param mapDelimeter
     * @return
     * @throws SQLException
     * @throws WebServiceException
     */
    public String[] getTagSetMap(String mapDelimeter) throws SQLException, WebServiceException
    {
        // Returns one string per list class in an active website tag-set header, as header id,
        // header description, class id and class description joined by the delimiter. The header
        // fields repeat for every class under that header.
        Vector<String> tagSets = new Vector();
        Connection conn = null;
        Statement stmt = null;
        try
        {
            conn = this.website.getConnection();
            stmt = conn.createStatement();
            // The two domain id constants are joined into the SQL text; there are no caller values
            // in this query.
            String sql = "select lch.list_class_hdr_id, lch.description, lc.list_class_id, lc.description from list_class lc inner join list_class_hdr lch on lch.list_class_hdr_id = lc.list_class_hdr_id  where lch.list_class_hdr_sub_type_dom_id = " + ListClassHdr.LIST_SUB_TYPE_WEBSITE_DOMAIN_ID + 
                            " and lch.list_class_hdr_status_dom_id = " +  ListClassHdr.LIST_STATUS_ACTIVE_DOMAIN_ID;
            ResultSet rs = stmt.executeQuery(sql);
            while (rs.next())
            {
                String tagSet = rs.getInt(1) + mapDelimeter + rs.getString(2)  + mapDelimeter + rs.getInt(3)  + mapDelimeter + rs.getString(4);
                tagSets.add(tagSet);
            }
            conn.commit();
        } catch (SQLException e)
        {
            try
            {
                conn.rollback();
            } catch (Exception ee)
            {
            }
            throw new WebServiceException("unable to retrieve tag sets using getTagSetMap", e);
        } finally
        {
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                } catch (SQLException e)
                {
                }
            }
            if (conn != null)
            {
                this.website.releaseConnection(conn);
            }
        }
        return ArrayHelper.convertVectorToArrayString(tagSets);
    }
    
    /**
     * Get the Tag Sets  and System Tag Sets where the type is website where the vendor_article_id = productId
     * @param productId ID of the vendor article used to link tag set to product.
     * @param mapDelimeter
     * @return String[] in the format list_class_hdr_id; list_class_hdr.description, list_class_id, description
     * @throws SQLException
     * @throws WebServiceException
     */
    public String[] getTagSetsMapUsingProductId(int productId,  String mapDelimeter) throws SQLException, WebServiceException
    {
        // Sends both the tag-set and system tag-set type ids as a bracketed list, which
        // getListClassesMapUsingProductId strips and splits again.
        return getListClassesMapUsingProductId(productId,  mapDelimeter, 
                "(" + ListClassClsfn.LIST_TYPE_TAG_SET_DOMAIN_ID + "," + ListClassClsfn.LIST_TYPE_SYSTEM_TAG_SET_DOMAIN_ID + ") ",
                ListClassClsfn.LIST_CLSFN_ARTICLE_DOMAIN_ID);
    }
    
    /** 
     * @param productId
     * @param mapDelimeter
     * @return String[] in the format list_class_hdr_id; list_class_hdr.description, list_class_id, description
     * @throws SQLException
     * @throws WebServiceException
     */
    public String[] getLinkedProductsId(int productId,  String mapDelimeter) throws SQLException, WebServiceException
    {
        // Returns the same four-field header/class strings as the tag-set lookup, limited to the
        // linked-products list type.
        return getListClassesMapUsingProductId(productId,  mapDelimeter, 
                "(" + ListClassClsfn.LIST_TYPE_LINKED_PRODUCTS_DOMAIN_ID + ") ",
                ListClassClsfn.LIST_CLSFN_ARTICLE_DOMAIN_ID);
    }
    
    /**
     * 
     * @param productId ID of the vendor article used to link tag set to product.
     * @param mapDelimeter
     * @param listClassClsfnType A bracketed, comma seperated list of List Class Clsfn types
     * @param listClassClsfnClass The type of material to get list classes for
     * @return
     * @throws SQLException
     * @throws WebServiceException
     */
    public String[] getListClassesMapUsingProductId(int productId,  String mapDelimeter, String listClassClsfnType, int listClassClsfnClass) throws SQLException, WebServiceException
    {
        // Parses the bracketed type list into ints, builds one "?" per type and binds the product
        // id, each type id and the classification class in that order. For example "(5, 7)"
        // becomes [5, 7] and "(?,?)". A null or empty list splits into one empty string, which
        // fails parseInt and throws "invalid list class type list".
        Vector<String> tagSets = new Vector();
        String typeList = listClassClsfnType == null ? "" : listClassClsfnType.trim();
        // Only one pair of outer brackets is removed, and only when both ends are present.
        if (typeList.startsWith("(") && typeList.endsWith(")"))
            typeList = typeList.substring(1, typeList.length() - 1);
        String[] typeIds = typeList.split(",");
        int[] listClassTypes = new int[typeIds.length];
        StringBuilder placeholders = new StringBuilder("(");
        for (int i = 0; i < typeIds.length; i++)
        {
            try
            {
                // Each id is trimmed before parsing, so spaces after commas are accepted.
                listClassTypes[i] = Integer.parseInt(typeIds[i].trim());
            } catch (NumberFormatException e)
            {
                throw new WebServiceException("invalid list class type list: " + listClassClsfnType);
            }
            if (i > 0)
                placeholders.append(",");
            placeholders.append("?");
        }
        // The placeholder count matches the parsed type count, keeping the parameter indexes below
        // in step.
        placeholders.append(")");
        Connection conn = null;
        Statement stmt = null;
        try
        {
            conn = this.website.getConnection();
            String sql = "select lch.list_class_hdr_id, lch.description, lc.list_class_id, lc.description  from list_class_clsfn lcc     inner join list_class lc on lc.list_class_id = lcc.list_class_id     inner join list_class_hdr lch on lch.list_class_hdr_id = lc.list_class_hdr_id  where lcc.object_id = ?" + 
                            " and lch.list_class_hdr_sub_type_dom_id = " + ListClassHdr.LIST_SUB_TYPE_WEBSITE_DOMAIN_ID + 
                            " and lch.list_class_hdr_status_dom_id = " +  ListClassHdr.LIST_STATUS_ACTIVE_DOMAIN_ID + " " + 
                            "   and lcc.list_class_type_domain_id in " + placeholders + " " + 
                            "   and lcc.list_class_clsfn_domain_id = ?";
            PreparedStatement pstmt = conn.prepareStatement(sql);
            // Held as stmt so the finally block closes the prepared statement.
            stmt = pstmt;
            int paramIndex = 1;
            // Parameter order follows the SQL: object id first, then each type id, then the
            // classification class.
            pstmt.setInt(paramIndex++, productId);
            for (int listClassType : listClassTypes)
                pstmt.setInt(paramIndex++, listClassType);
            pstmt.setInt(paramIndex, listClassClsfnClass);
            ResultSet rs = pstmt.executeQuery();
            while (rs.next())
            {
                // Same four-field format as getTagSetMap, with one string per linked list class.
                String tagSet = rs.getInt(1) + mapDelimeter + rs.getString(2)  + mapDelimeter + rs.getInt(3)  + mapDelimeter + rs.getString(4);
                tagSets.add(tagSet);
            }
            conn.commit();
        } catch (SQLException e)
        {
            try
            {
                conn.rollback();
            } catch (Exception ee)
            {
            }
            throw new WebServiceException("unable to retrieve tag sets using getTagSetsMapUsingProductId", e);
        } finally
        {
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                } catch (SQLException e)
                {
                }
            }
            if (conn != null)
            {
                this.website.releaseConnection(conn);
            }
        }
        return ArrayHelper.convertVectorToArrayString(tagSets);
    }
 
}
