/*
 * Base class for marketplace channel adapters: it runs one listing synchronisation cycle for a
 * channel and turns downloaded channel orders into local transactions. uploadFeed first sets
 * per-run state on the instance (channel id, fulfilling site, root vendor article, feed start
 * time, last successful feed date). It then downloads orders and works through the delist, revise,
 * new listing, stock, price and image phases in a fixed order, then sends the fulfilment
 * acknowledgement and stamps the success date. For each phase, getFeedData selects the batch and a
 * subclass's perform* method sends it. processResponse then saves the batch status and commits.
 * Static helpers tell channel kinds apart by reading the channel-cate-type of a channel's master
 * XML file, cache positive answers in static tables, and resolve suggested attribute values from
 * the database. submitOrder resolves SKUs, customer and addresses, saves the transaction, tags it
 * with the channel and selling brand, and auto-allocates stock.
 */
package co.obvanex.model.utils.multichannel;

import co.obvanex.interconnect.SiteConnect;
import co.obvanex.interconnect.SiteConnectFeedManager;
import co.obvanex.model.OrderImportModel;
import co.obvanex.model.TransactionManager;
import co.obvanex.model.dataexchange.service.RackSpaceCloudHelper;
import co.obvanex.model.dndtree.DnDTreeNode;
import co.obvanex.model.managers.StockManager;
import co.obvanex.model.utils.DefaultSortTableModel;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.Triplet;
import co.obvanex.model.utils.helpers.FileHelper;
import co.obvanex.model.utils.helpers.MailHelper;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.model.website.XML.XMLParseHelper;
import co.obvanex.persistence.Activity;
import co.obvanex.persistence.Address;
import co.obvanex.persistence.AddressClsfn;
import co.obvanex.persistence.Channel;
import co.obvanex.persistence.ChannelClsfn;
import co.obvanex.persistence.Customer;
import co.obvanex.persistence.OrderTracking;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.Site;
import co.obvanex.persistence.SystemOption;
import co.obvanex.persistence.TempRecordList;
import co.obvanex.persistence.Transaction;
import co.obvanex.persistence.TransactionChannel;
import co.obvanex.persistence.TransactionLine;
import co.obvanex.persistence.TransactionLineStatus;
import co.obvanex.persistence.VendorArticle;
import co.obvanex.persistence.VendorArticleChannel;
import co.obvanex.persistence.VendorArticleClsfn;
import co.obvanex.persistence.VendorArticleSite;
import co.obvanex.persistence.utils.StockImporter;
import co.obvanex.persistence.utils.XMLTree;
import co.obvanex.ui.action.popuponly.DeleteNodeAction;
import co.obvanex.ui.till.TillButtonPanel;

import com.ebay.soap.eBLBaseComponents.SiteCodeType;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.ImageIcon;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Only getSKUColumns is declared abstract here, yet the class calls performFeedDelist,
 * downloadOrders, preFeedProcessing, sendFulfilmentAcknowledge and getChannelCodeIdentifier; the
 * language requires these to come from MultiChannelFeedInterface, so each concrete channel
 * subclass supplies them.
 */
public abstract class MultiChannelFeedAdapter implements MultiChannelFeedInterface {
    /**
     * Public static and not final, so any code may reassign these channel feed identifiers for
     * every adapter at once.
     */
    public static String AMAZON_FEED_CHANNEL = "amazon_order";
    public static String EBAY_FEED_CHANNEL = "ebay_order";
    public static String PLAY_FEED_CHANNEL = "play_order";
    public static final String FEED_RESPONSE_DIR = "feed/response/";
    /**
     * Feed type passed only by getFeedDataForSingleProduct, which selects one product rather than
     * a batch of changes.
     */
    public static final int FEED_TYPE_SINGLE_PRODUCT = 0;
    /**
     * Data type codes; uploadFeed and getFeedData only ever pass DATA_TYPE_PRODUCT.
     * DATA_TYPE_CATEGORY shares the value 6 with FEED_TYPE_REQUIRES_DELIST, so a data type and a
     * feed type must never be passed in each other's argument position.
     */
    public static final int DATA_TYPE_PRODUCT = 1;
    public static final int DATA_TYPE_INVENTORY = 2;
    public static final int DATA_TYPE_PRICE = 3;
    public static final int DATA_TYPE_IMAGE = 4;
    public static final int DATA_TYPE_RELATION = 5;
    public static final int DATA_TYPE_CATEGORY = 6;
    public static final int DATA_TYPE_ORDER_ACK = 50;
    public static final int DATA_TYPE_FULFIL_ACK = 51;
    /**
     * Feed type codes name the phase a batch belongs to; getFeedDataV2 uses them to pick which
     * listings need that action, and saveBatchStatus records them against the result.
     */
    public static final int FEED_TYPE_REQUIRES_DELIST = 6;
    public static final int FEED_TYPE_REQUIRES_STOCK_UPDATE = 7;
    public static final int FEED_TYPE_REQUIRES_NEW_LISTING = 8;
    public static final int FEED_TYPE_REQUIRES_RELIST = 9;
    public static final int FEED_TYPE_REQUIRES_REVISE = 10;
    public static final int FEED_TYPE_REQUIRES_PRICE_UPDATE = 11;
    public static final int FEED_TYPE_REQUIRES_IMAGE_UPDATE = 12;
    public static final int FEED_TYPE_REQUIRES_ORDER_ACK = 13;
    public static final int FEED_TYPE_REQUIRES_FULFIL_ACK = 14;
    /**
     * Per-instance channel description with defaults that subclasses change through the setters
     * below; the numeric defaults are stored as given and are not interpreted by this class.
     */
    public boolean channelTypePrivate = true;
    public int channelFulfilType      = 6000;
    public int channelRegionType      = 6520;
    public String channelCode         = "AM";
    public String channelCateType     = "Amazon";

    /**
     * Display labels for each FEED_TYPE_REQUIRES_* code; getFeedTypes copies these pairs into a
     * lookup table keyed by the code.
     */
    public static final Pair[] FEED_TYPES = {
        new Pair(FEED_TYPE_REQUIRES_DELIST,          "Delist"),
        new Pair(FEED_TYPE_REQUIRES_STOCK_UPDATE,    "Stock Update"),
        new Pair(FEED_TYPE_REQUIRES_NEW_LISTING,     "New Listing"),
        new Pair(FEED_TYPE_REQUIRES_RELIST,          "Relist"),
        new Pair(FEED_TYPE_REQUIRES_REVISE,          "Revise"),
        new Pair(FEED_TYPE_REQUIRES_PRICE_UPDATE,    "Price Update"),
        new Pair(FEED_TYPE_REQUIRES_IMAGE_UPDATE,    "Image Update"),
        new Pair(FEED_TYPE_REQUIRES_ORDER_ACK,       "Order Ack."),
        new Pair(FEED_TYPE_REQUIRES_FULFIL_ACK,      "Fulfil Ack.")
    };
    /**
     * Built lazily by getFeedTypes on first call; setFeedTypes can replace it, and setting it to
     * null makes the next getFeedTypes rebuild it from FEED_TYPES.
     */
    private  static Hashtable<Integer, String> feedTypes = null;
    public static String article_element_id = "";
    /**
     * Suggest prefix that getSuggestText treats as a request for the id of the product's parent
     * category in categoryTree.
     */
    public static String PARENT_CATEGORY_ID = "parent_cate_id";
    /**
     * Static and shared by all adapters; while null, every parent-category suggestion resolves to
     * an empty string.
     */
    public static XMLTree categoryTree = null;
    public SiteConnect siteConnect = null;
    /**
     * Pattern used only for console messages about the feed start time.
     */
    static final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    /**
     * Set at construction and overwritten at the top of uploadFeed. It is the cut-off handed to
     * getFeedDataV2 and saveBatchStatus, the date used to expire aged listings, and the value
     * stamped as the channel's last successful feed date.
     */
    private java.util.Date feedStartedDate = new java.util.Date();
    /**
     * Loaded from the channel at the start of uploadFeed and defaulted to 120 days ago when the
     * channel has never had a successful feed.
     */
    private Timestamp lastSuccessfulFeedDate = null;
    protected int channelId = 0;
    private String channelName = null;
    /**
     * Fulfilling site of the channel; package-private so uploadFeed reads it directly as well as
     * through getSiteId, and getInStockQuantity and getFeedData depend on it being set first.
     */
    int siteId = 0;
    private String ebayToken = null;
    private SiteCodeType siteCode = null;
    private int rootVendorArticleId = 0;
    /**
     * Attribute name to raw suggest expression, loaded once per uploadFeed by
     * getProductsXMLValues; null for channels detected as Amazon or by isMagentoChannel.
     */
    Hashtable<String, String> productsXMLValues = null;
    /**
     * Static cache of isWebsiteChannel answers, created on first store; unlike channelType it
     * keeps both true and false results.
     */
    private static Hashtable<Integer, Boolean> websiteChannelCache = null;
    PersistenceManager persistenceManager = null;
    /**
     * When true, uploadFeed skips downloadOrders but still runs every listing phase.
     */
    private boolean skipDownloadOrders = false;

    /**
     * Static cache of channel id to "ebay" or "amazon"; only positive detections are stored, so a
     * channel that is neither is looked up again from its master file on every call.
     */
    private static ConcurrentHashMap<Integer, String> channelType =
                                       new ConcurrentHashMap<Integer, String>();
    /**
     * Column list handed to saveDefaultAttributeValuesToDatabaseIfNotExist before each phase that
     * creates or changes listings.
     */
    public abstract String getSKUColumns() ;

    public long uploadFeed(PersistenceManager pm,
                           String channelName,
                           String channelId,
                           int rootVendorArticleId,
                           Vector<VendorArticleChannelAttributesXMLDocElement> elementContentVec,
                           HashMap<String, Vector<VendorArticleChannelAttributesXMLDocElement>> subTypeElementContentMap,
                           File file)
    {
        // Convenience overload that leaves out-of-stock products out of every phase.
        return uploadFeed(pm, channelName, channelId, rootVendorArticleId, elementContentVec, subTypeElementContentMap, file, false);
    }

    /**
     * Runs the whole synchronisation for one channel. Per-run fields must be set before
     * preFeedProcessing and the phases run, because getFeedData, getInStockQuantity and
     * processResponse read them. Batches are committed phase by phase inside processResponse, so a
     * failure in a later phase leaves earlier phases saved while skipping the success stamp. Every
     * path, success or failure, returns 0, so the result gives no success signal.
     */
    public long uploadFeed(PersistenceManager pm,
                           String channelName,
                           String channelId,
                           int rootVendorArticleId,
                           Vector<VendorArticleChannelAttributesXMLDocElement> elementContentVec,
                           HashMap<String, Vector<VendorArticleChannelAttributesXMLDocElement>> subTypeElementContentMap,
                           File file,
                           boolean includeOutOfStockProducts)
    {
        // Local switch fixed at false; it only guards the extra diagnostic prints below.
        boolean debug = false;

        if (debug) {
            System.out.println("MultiChannelFeedAdapter.UploadFeed:10:TOP");
        }
        try {
            try {
                // Swaps the tray icon to show a feed is running; any failure here is printed and
                // ignored so an icon problem never stops the feed, and the finally block restores
                // the idle icon.
                siteConnect.trayIcon.setImage(new ImageIcon("images/sc2.gif").getImage(), 16, 16);
            } catch (Exception ee) {
                ee.printStackTrace();
            }
            long timeTop = (new java.util.Date()).getTime();
            this.setFeedStartedDate(new java.util.Date(timeTop));
            // channelId arrives as a string and must parse as an integer; a bad value throws here,
            // which the outer catch logs, followed by a rollback and a return of 0 before any
            // phase runs.
            setSiteId(ChannelClsfn.getFulfiledSiteIdFromChannelId(pm.getConnection(), Integer.valueOf(channelId)));
            setChannelId(Integer.valueOf(channelId));
            setRootVendorArticleId(rootVendorArticleId);
            // Loaded before preFeedProcessing so the hook can see the previous success date.
            setLastSuccessfulFeedDate(Channel.getLastSuccessfulFeedDate(pm, channelId));
            setChannelName(channelName);
            System.out.println(">>>>>>> siteId2201: 10: " + getSiteId() + "     siteId: " + siteId + "     rootVendorArticleId: " + rootVendorArticleId);
            if (debug) {
                System.out.println("MultiChannelFeedAdapter.UploadFeed:20");
            }

            // Subclass hook that runs after all per-run fields are set and before the date
            // defaults below are applied.
            preFeedProcessing(pm);
            System.out.println(">>>>>>> siteId2201: 20: " + getSiteId() + "     siteId: " + siteId);
            if (debug) {
                System.out.println("MultiChannelFeedAdapter.UploadFeed:30");
            }
            // A channel with no recorded success is treated as last synchronised 120 days ago; for
            // a feed started on 31 May that is 31 January of the same year.
            if (getLastSuccessfulFeedDate() == null) {
                java.util.GregorianCalendar gc = new java.util.GregorianCalendar();
                gc.add(gc.DATE, -120);
                setLastSuccessfulFeedDate(new java.sql.Timestamp(gc.getTimeInMillis()));
            }
            // feedStartedDate was set a few lines above, so this only fires if preFeedProcessing
            // cleared it; it is then rebuilt from the same start instant.
            if (this.getFeedStartedDate() == null) {
                this.setFeedStartedDate(new java.sql.Timestamp(timeTop));
            }
            //Now create a hashtable of base values by attribute name.
            productsXMLValues = getProductsXMLValues(pm, Integer.parseInt(channelId));
            System.out.println("MultiChannelFeedAdapter.UploadFeed: productsXMLValues: " + productsXMLValues);
            this.siteConnect.console("UploadFeed start at " + sdf.format(this.getFeedStartedDate()));
            if (debug) {
                System.out.println("MultiChannelFeedAdapter.UploadFeed:40:END");
            }
            if (debug) {
                System.out.println("UploadFeed 10");
            }
            this.siteConnect.console("Downloading transactions");
            // Orders are downloaded before any listing phase; when skipDownloadOrders is set this
            // step is skipped and the log still reports the download as complete.
            if ( ! this.skipDownloadOrders)
                this.downloadOrders(pm, getChannelId(), siteId);
            this.siteConnect.console("Transaction download complete");

            System.out.println(">>>>>>> siteId2201: 30: " + getSiteId() + "     siteId: " + siteId);
            if (debug) {
                System.out.println("UploadFeed 20");
            }

            // Reused for every phase's batch; each getFeedData call replaces the previous phase's
            // list.
            ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords = null;
            if (debug) {
                System.out.println("UploadFeed 30");
            }

            if (debug) {
                System.out.println("allAttributesAndBaseValues: " + productsXMLValues);
            }

            this.siteConnect.console("Saving current product to trl for " + rootVendorArticleId);

            this.siteConnect.console("Saving current product to trl complete");
            // Every phase is fetched with group id 0.
            int groupId = 0;
            // Any exception inside this block abandons the remaining phases and the success stamp;
            // it is logged and the outer method carries on to the completion message without
            // rolling back batches already committed.
            try {
                // lessThanStartedTime is the feed start minus two seconds; a feed started at
                // 10:00:00 gives 09:59:58, which is passed to
                // saveDefaultAttributeValuesToDatabaseIfNotExist in every phase that saves
                // defaults.
                java.util.GregorianCalendar gc = new java.util.GregorianCalendar();
                gc.setTime(this.getFeedStartedDate());
                gc.add(GregorianCalendar.SECOND, -2);
                java.sql.Timestamp lessThanStartedTime = new java.sql.Timestamp(gc.getTimeInMillis());
                System.out.println(">>>>>>> siteId2201: 40: " + getSiteId() + "     siteId: " + siteId);

                this.siteConnect.console("Processing Delist");

                // Delist runs first, before aged listings are expired and before any revise or new
                // listing is sent.
                multiChannelFeedRecords =
                    getFeedData(pm, rootVendorArticleId,
                                FEED_TYPE_REQUIRES_DELIST,
                                DATA_TYPE_PRODUCT,
                                groupId, includeOutOfStockProducts);

                if (debug) {
                    this.siteConnect.console("PROCESS FEED_TYPE_REQUIRES_DELIST: " +
                                             multiChannelFeedRecords);
                }
                // The true flag is passed to every perform* call in this method; processResponse
                // then saves each record's outcome under the same feed type and commits.
                performFeedDelist(pm, multiChannelFeedRecords, true);
                processResponse(pm, multiChannelFeedRecords,
                                FEED_TYPE_REQUIRES_DELIST,
                                DATA_TYPE_PRODUCT,
                                true, 0);
                // Only writes a file when the system is in test mode; the file name is fixed per
                // phase and overwritten on each run.
                writeTestOutput(pm, "ebay_output_delist.txt",
                                multiChannelFeedRecords);

                this.siteConnect.console("Setting aged listings as expired");
                // Marks listings whose end has passed, judged against the feed start, as expired;
                // it runs after delisting and before the revise and new listing phases.
                pm.getVendorArticleChannel().updateAgedListingsAsExpired(getChannelId(), this.getFeedStartedDate());
                this.siteConnect.console("Setting aged listings complete");

                this.siteConnect.console("Processing Revise");
                // Revise batch; default attribute values are saved for these records before they
                // are sent so the channel request has every required value.
                multiChannelFeedRecords =
                    getFeedData(pm, rootVendorArticleId,
                                FEED_TYPE_REQUIRES_REVISE,
                                DATA_TYPE_PRODUCT,
                                groupId,
                                includeOutOfStockProducts);

                if (debug) {
                    this.siteConnect.console("PROCESS FEED_TYPE_REQUIRES_REVISE: " +
                                             multiChannelFeedRecords);
                }
                // Fills in missing per-product attribute values from productsXMLValues, using the
                // SKU columns and channel code of the concrete adapter; the same call precedes the
                // new listing, relist, price and image phases.
                VendorArticleChannel.saveDefaultAttributeValuesToDatabaseIfNotExist(pm, channelId,
                    multiChannelFeedRecords,
                    productsXMLValues,
                    lessThanStartedTime,
                    this.getSKUColumns(),
                    this.getChannelCodeIdentifier());
                performFeedRevise(pm, multiChannelFeedRecords, true);

                processResponse(pm, multiChannelFeedRecords,
                                FEED_TYPE_REQUIRES_REVISE,
                                DATA_TYPE_PRODUCT,
                                true, 0);
                writeTestOutput(pm, "ebay_output_revise.txt",
                                multiChannelFeedRecords);

                this.siteConnect.console("Processing New");
                // New listing batch, handled the same way as revise: save defaults, send, record
                // status, write test output.
                multiChannelFeedRecords =
                    getFeedData(pm, rootVendorArticleId,
                                FEED_TYPE_REQUIRES_NEW_LISTING,
                                DATA_TYPE_PRODUCT,
                                groupId,
                                includeOutOfStockProducts);

                if (debug) {
                    this.siteConnect.console("PROCESS FEED_TYPE_REQUIRES_NEW_LISTING: " +
                                             multiChannelFeedRecords);
                }
                VendorArticleChannel.saveDefaultAttributeValuesToDatabaseIfNotExist(pm, channelId,
                    multiChannelFeedRecords,
                    productsXMLValues,
                    lessThanStartedTime,
                    this.getSKUColumns(),
                    this.getChannelCodeIdentifier());
                performFeedNewListing(pm, multiChannelFeedRecords, true);

                processResponse(pm, multiChannelFeedRecords,
                                FEED_TYPE_REQUIRES_NEW_LISTING,
                                DATA_TYPE_PRODUCT,
                                true, 0);
                writeTestOutput(pm, "ebay_output_newlisting.txt",
                                multiChannelFeedRecords);

                this.siteConnect.console("Processing Stock Update");
                System.out.println(">>>>>>> siteId2201: 20: " + getSiteId() + "     siteId: " + siteId);

                // Stock update batch; unlike the other phases no defaults are saved before
                // sending, because stock changes only alter quantities on existing listings.
                multiChannelFeedRecords =
                    getFeedData(pm, rootVendorArticleId,
                                FEED_TYPE_REQUIRES_STOCK_UPDATE,
                                DATA_TYPE_PRODUCT,
                                groupId,
                                includeOutOfStockProducts);
                if (debug) {
                    this.siteConnect.console("PROCESS FEED_TYPE_REQUIRES_STOCK_UPDATE: " +
                                             multiChannelFeedRecords);
                }
                // performFeedStockUpdate returns the records it could not update in place and that
                // need listing again; a null result means none.
                ArrayList<MultiChannelFeedRecord> multiChannelFeedRecordsRequireList =
                    performFeedStockUpdate(pm, multiChannelFeedRecords, true);
                processResponse(pm, multiChannelFeedRecords,
                                FEED_TYPE_REQUIRES_STOCK_UPDATE,
                                DATA_TYPE_PRODUCT,
                                true, 0);
                writeTestOutput(pm, "ebay_output_stockupdate.txt",
                                multiChannelFeedRecords);
                if (debug) {
                    this.siteConnect.console("PROCESS FEED_TYPE_REQUIRES_LIST: " +
                                             multiChannelFeedRecordsRequireList);
                }
                // Records returned for listing get defaults saved first, because they are now sent
                // as full listings rather than stock changes.
                if(multiChannelFeedRecordsRequireList != null){
                    //We need to create a 'new' listing for these.
                    //Ensure the required attributes have been created.
                    VendorArticleChannel.saveDefaultAttributeValuesToDatabaseIfNotExist(pm, channelId,
                       multiChannelFeedRecordsRequireList,
                       productsXMLValues,
                       lessThanStartedTime,
                       this.getSKUColumns(),
                       this.getChannelCodeIdentifier());

                    // For the channel whose code identifier is "EBAY", records are split. A record
                    // whose option stock update failed is sent as a revise of its existing
                    // listing; every other record is sent as a new listing. Both groups are
                    // recorded under the matching feed type.
                    if (this.getChannelCodeIdentifier().equals("EBAY"))
                    {
                        ArrayList<MultiChannelFeedRecord> multiChannelFeedRecordsRequireListProducts = new ArrayList();
                        ArrayList<MultiChannelFeedRecord> multiChannelFeedRecordsRequireListOptions = new ArrayList();

                        for (MultiChannelFeedRecord mcfr : multiChannelFeedRecordsRequireList)
                        {
                            if (mcfr.isWasFailedOptionStockUpdate())
                            {
                                multiChannelFeedRecordsRequireListOptions.add(mcfr);
                            }
                            else
                            {
                                multiChannelFeedRecordsRequireListProducts.add(mcfr);
                            }
                        }
                        // The combined list is no longer needed once split; only the two sublists
                        // are sent below.
                        multiChannelFeedRecordsRequireList = null;
                        if (multiChannelFeedRecordsRequireListProducts != null && multiChannelFeedRecordsRequireListProducts.size() > 0)
                        {
                            performFeedNewListing(pm, multiChannelFeedRecordsRequireListProducts, true);

                            processResponse(pm, multiChannelFeedRecordsRequireListProducts,
                                            FEED_TYPE_REQUIRES_NEW_LISTING,
                                            DATA_TYPE_PRODUCT,
                                            true, 0);

                        }

                        // Option records are revised rather than listed anew, and recorded under
                        // FEED_TYPE_REQUIRES_REVISE so their status matches the request actually
                        // sent.
                        if (multiChannelFeedRecordsRequireListOptions != null && multiChannelFeedRecordsRequireListOptions.size() > 0)
                        {
                            performFeedRevise(pm, multiChannelFeedRecordsRequireListOptions, true);

                            processResponse(pm, multiChannelFeedRecordsRequireListOptions,
                                            FEED_TYPE_REQUIRES_REVISE,
                                            DATA_TYPE_PRODUCT,
                                            true, 0);

                        }
                    }
                    else
                    {
                        // Other channels list every returned record as a new listing.
                        performFeedNewListing(pm, multiChannelFeedRecordsRequireList, true);

                        processResponse(pm, multiChannelFeedRecordsRequireList,
                                        FEED_TYPE_REQUIRES_NEW_LISTING,
                                        DATA_TYPE_PRODUCT,
                                        true, 0);
                    }
                    writeTestOutput(pm, "ebay_output_list_from_zero_stock.txt",
                                    multiChannelFeedRecords);
                }

                this.siteConnect.console("Processing Price Update");
                // Price update batch, with defaults saved before sending as in revise.
                multiChannelFeedRecords = getFeedData(pm, rootVendorArticleId,
                    FEED_TYPE_REQUIRES_PRICE_UPDATE,
                    DATA_TYPE_PRODUCT,
                    groupId, includeOutOfStockProducts);

                if (debug) {
                    this.siteConnect.console("PROCESS FEED_TYPE_REQUIRES_PRICE_UPDATE: " +
                                             multiChannelFeedRecords);
                }
                VendorArticleChannel.saveDefaultAttributeValuesToDatabaseIfNotExist(pm, channelId,
                    multiChannelFeedRecords,
                    productsXMLValues,
                    lessThanStartedTime,
                    this.getSKUColumns(),
                    this.getChannelCodeIdentifier());
                performFeedPriceUpdate(pm, multiChannelFeedRecords, true);

                processResponse(pm, multiChannelFeedRecords,
                                FEED_TYPE_REQUIRES_PRICE_UPDATE,
                                DATA_TYPE_PRODUCT,
                                true, 0);
                writeTestOutput(pm, "amazon_output_price_update.txt",
                                multiChannelFeedRecords);

                this.siteConnect.console("Processing Image Update");
                // Image update batch, the last listing phase before acknowledgements.
                multiChannelFeedRecords = getFeedData(pm, rootVendorArticleId,
                    FEED_TYPE_REQUIRES_IMAGE_UPDATE,
                    DATA_TYPE_PRODUCT,
                    groupId, includeOutOfStockProducts);

                if (debug) {
                    this.siteConnect.console("PROCESS FEED_TYPE_REQUIRES_IMAGE_UPDATE: " +
                                             multiChannelFeedRecords);
                }
                VendorArticleChannel.saveDefaultAttributeValuesToDatabaseIfNotExist(pm, channelId,
                    multiChannelFeedRecords,
                    productsXMLValues,
                    lessThanStartedTime,
                    this.getSKUColumns(),
                    this.getChannelCodeIdentifier());
                performFeedImageUpdate(pm, multiChannelFeedRecords, true);

                processResponse(pm, multiChannelFeedRecords,
                                FEED_TYPE_REQUIRES_IMAGE_UPDATE,
                                DATA_TYPE_PRODUCT,
                                true, 0);
                writeTestOutput(pm, "amazon_output_image_update.txt",
                                multiChannelFeedRecords);

                this.siteConnect.console("Sending Order Fulfilment Acknowledge");
                // The acknowledgement is given the last successful feed date read from the channel
                // before it is replaced, so it covers orders since the previous success rather
                // than since this run started.
                sendFulfilmentAcknowledge(pm, pm.getChannel().getLastSuccessfullFeedDate(getChannelId()));
                this.siteConnect.console("Stamping last successful feed date");
                //Stamp the last successful date only if everything above has worked.
                Channel.stampLastSuccessfulFeedDate(pm, channelId,
                                                    this.getFeedStartedDate());
                this.siteConnect.console("Stamped last successful feed date " +
                                         sdf.format(this.getFeedStartedDate()));

            } catch (Exception ee) {
                // Inner failure: printed, shown on the console and logged, with no rollback here
                // because earlier phases already committed their own batches.
                ee.printStackTrace();
                this.siteConnect.console(
                    "An exception has occurred: " + ee.getMessage() +
                    ". See log for details.");
                ExceptionManager.writeToErrorLog(ee);

            }
            this.siteConnect.console("Listing synchronisation complete");


        } catch (Exception e) {
            // Reached only by failures outside the phase block, mainly during setup; the pending
            // work is rolled back, a rollback failure is ignored, and the method returns 0.
            e.printStackTrace();

            this.siteConnect.console(
                "An exception has occurred: " + e.getMessage() +
                ". See log for details.");
            ExceptionManager.writeToErrorLog(e);
            try {
                pm.getConnection().rollback();
            } catch (Exception e1) {
            }
            return 0;
        }
        finally
        {
            try {
                // Restores the idle tray icon on every exit path, including the early return from
                // the outer catch.
                siteConnect.trayIcon.setImage(new ImageIcon("images/sc1.gif").getImage(), 16, 16);
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Reads stock at the adapter's current siteId, so it reflects the right site only after
     * uploadFeed or setSiteId has set it.
     */
    public float getInStockQuantity(PersistenceManager pm, int vendorArticleId) {
        return VendorArticleSite.getInStockQuantity(pm, vendorArticleId,
                getSiteId());
    }

    /**
     * Overload with no element list and an occurs value of -1, which getSuggestText only passes on
     * to the parent-category lookup.
     */
    public static String getSuggestText(int vendor_article_id,
                                        String suggest,
                                        PersistenceManager pm,
                                        int channelId)
    {
        return getSuggestText(pm, vendor_article_id, suggest, channelId, null, -1 /* articleElementsList, occurs*/);

    }

    /**
     * Resolves a suggest expression to a value for one product, choosing a source by the first
     * part from StringHelper.split on ".". "us" reads a vendor_article column or brand
     * description. "our_supplier" reads the same from the preferred vendor article. "calculate"
     * returns price plus delivery charge, and "channel_site" returns stock at the channel's
     * fulfilling site. PARENT_CATEGORY_ID returns the parent category id. Any other non-empty
     * first part is returned as literal text, so an expression with no dot, such as a fixed
     * condition word, is its own value.
     */
    public static String getSuggestText(PersistenceManager pm, int vendor_article_id,
                                        String suggest, int channelId,
                                        NodeList articleElementsList, int occurs) {
        // A null or empty expression resolves to an empty string without touching the database.
        if (suggest == null || suggest.equals("")) {
            return "";
        }
        Connection conn = null;
        String text = "";
        // The "us" and "our_supplier" branches read strs[1], so those prefixes need a second part
        // naming a column or "brand".
        String[] strs = StringHelper.split(suggest, ".");
        Statement stmt = null;
        ResultSet rs = null;
        String sql = null;
        try {
            conn = pm.getConnection();
            // Example: "us.brand" returns the description of the product's brand domain entry,
            // while "us.weight" returns the weight column of the product's own vendor_article row,
            // or "" when that column is null.
            if (strs[0].equals("us")) {
                if (strs[1].equals("brand")) {
                    sql = "select d.domain_description\n" +
                        "  from domain_data d,\n" +
                        "       vendor_article va\n" +
                        " where d.domain_id= va.brand_domain_id\n" +
                        "   and va.vendor_article_id=?";
                } else {
                    // The column name is taken from the second part and trimmed, then read by
                    // label from the result set, so it must match a real vendor_article column or
                    // getObject throws an SQLException.
                    sql = "select * from " + "vendor_article" + " where " +
                        "vendor_article_id" + " = ?";
                }
                PreparedStatement pstmt = conn.prepareStatement(sql);
                stmt = pstmt;
                pstmt.setInt(1, vendor_article_id);
                rs = pstmt.executeQuery();
                // The loop keeps the last row's value; no row leaves text as "".
                while (rs.next()) {
                    Object value = strs[1].equals("brand") ? rs.getObject(1) : rs.getObject(strs[1].trim());
                    text = value == null ? "" : value.toString();
                }
            }
            else if (strs[0].equals("our_supplier")) {
                // Same lookups as "us" but against the product's preferred vendor article, joined
                // on preferred_vendor_article_id.
                if (strs[1].equals("brand")) {
                    sql = "select d.domain_description\n" +
                        "  from domain_data d,\n" +
                        "       vendor_article va\n" +
                        "        left join vendor_article pva on\n" +
                        "        va.preferred_vendor_article_id = pva.vendor_article_id\n" +
                        " where d.domain_id=pva.brand_domain_id\n" +
                        "   and va.vendor_article_id=?";
                } else {
                    // The left join still returns a row when there is no preferred vendor article,
                    // with null columns, which resolves to "".
                    sql = "select pva.* from " + "vendor_article" + " va \n " +
                        "        left join " + "vendor_article" + " pva on\n" +
                        "        va." + "preferred_vendor_article_id" + " = pva." +
                        "vendor_article_id" + "\n" +
                        " where va." + "vendor_article_id" + " = ?";
                }
                PreparedStatement pstmt = conn.prepareStatement(sql);
                stmt = pstmt;
                pstmt.setInt(1, vendor_article_id);
                rs = pstmt.executeQuery();
                while (rs.next()) {
                    Object value = strs[1].equals("brand") ? rs.getObject(1) : rs.getObject(strs[1].trim());
                    text = value == null ? "" : value.toString();
                }

            }
            else if (strs[0].equals("calculate"))
            {
                //Do a calculation using some features of the transaction manager.
                Vector<Object> dataRows = new Vector();
                // Builds a one-row console table model so TransactionManager.getDeliveryCharge can
                // price delivery as if this product were a till line.
                Vector<String> dataHdrs = TransactionManager.createConsoleTableHeadings();
                DefaultSortTableModel consoleTableModel = new DefaultSortTableModel(dataRows, dataHdrs);

                consoleTableModel.addRow(new Vector());
                // Row 0 is the only row; the vendor article id and the stock quantity below are
                // the only columns filled.
                consoleTableModel.setValueAt(new Integer(vendor_article_id), 0, TransactionManager.COLUMN_VENDOR_ARTICLE_ID);


                // Stock is read at the site that fulfils this channel, not at the adapter's siteId
                // field, because this method is static.
                int siteId = ChannelClsfn.getFulfiledSiteIdFromChannelId(pm.getConnection(), channelId);
                sql = "select sp.QTY_IN_STOCK  from SP_STOCK_AVAILABILITY(" + siteId +
                                                           "," + vendor_article_id +
                                                            ",null,null,null,null) sp\n";
                stmt = conn.createStatement();
                rs = stmt.executeQuery(sql);
                int quantity = 0;
                while (rs.next())
                {
                    quantity = rs.getInt(1);
                }

                float price = 0;
                // The same statement is reused for the price query, which replaces the stock
                // result set held in rs.
                sql  = "select price from vendor_article va where va.vendor_article_id = " + vendor_article_id;
                rs = stmt.executeQuery(sql);
                while (rs.next())
                {
                    price = rs.getFloat(1);
                }
                // The line's item count is set to the available stock, so the delivery charge is
                // priced for that quantity.
                consoleTableModel.setValueAt(new Integer(quantity), 0, TransactionManager.COLUMN_ITEMS);

                // Carriage mode and carriage-paid order amount come from the website configuration
                // options.
                float deliveryCharge = TransactionManager.getDeliveryCharge(conn,
                                                              pm,
                                                              consoleTableModel,
                                                              0, /*r*/
                                                              price /*totalCost2*/,
                                                              pm.getSystemOption().getValue("[ConfigurationOptions, Website, CarriageMode]"),
                                                              (float)pm.getSystemOption().getValueDouble("[ConfigurationOptions, Website, CarriagePaidOrderAmount]"));
                // The two floats are added before the string join because + is evaluated left to
                // right; a price of 10.5 and a delivery charge of 2.5 give "13.0".
                text = price + deliveryCharge + "";
            }
            else if (strs[0].equals("channel_site"))
            {

                // Unlike "calculate", the stock procedure gets 1, 0, 0 for three of its
                // parameters, and the quantity itself is the result, as a string.
                int siteId = ChannelClsfn.getFulfiledSiteIdFromChannelId(conn, channelId);
                sql = "select sp.QTY_IN_STOCK  from SP_STOCK_AVAILABILITY(" + siteId +
                                                           "," + vendor_article_id +
                                                            ",1,0,0,null) sp\n";

                stmt = pm.getConnection().createStatement();
                rs = stmt.executeQuery(sql);
                int quantity = 0;
                while (rs.next())
                {
                    quantity = rs.getInt(1);
                }
                text = quantity + "";

            }
            else if (strs[0].equals(PARENT_CATEGORY_ID))
            {
               // occurs picks which parent category name is looked up and is passed through
               // unchanged from the caller.
               String parentCateName = VendorArticleClsfn.getParentCategoryName(pm, vendor_article_id, occurs);
               if(categoryTree != null)
               {
                   DnDTreeNode root = (DnDTreeNode) categoryTree.getRootNode();
                   // getCategoryId returns 0 when no node matches, and only a positive id is used;
                   // otherwise the result is "".
                   int cate_id = getCategoryId(root, parentCateName);
                   if(cate_id > 0)
                       text = cate_id + "";
                   else
                       text = "";
               }
               else
                   text = "";
            }
            else {
                // Literal fallback: for "Used" the text is "Used"; an empty first part leaves text
                // as "".
                if (!strs[0].equals("")) {
                    text = strs[0];
                }
            }
        } catch (SQLException e) {
            // A database error is printed and whatever text was set so far, usually "", is
            // returned instead of throwing.
            e.printStackTrace();
        } finally {
            // Only the last result set and statement are closed here.
            if (rs != null) try { rs.close(); } catch (SQLException e) {}
            if (stmt != null) try { stmt.close(); } catch (SQLException e) {}
        }
        return text;
    }

    /**
     * Depth-first, pre-order search for the first node whose display text equals parentCateName;
     * it returns that node's "key" attribute, which must be an Integer. Example: with Root > Home
     * > Garden, searching "Garden" checks Root, then Home, then Garden and returns Garden's key. A
     * child search that yields 0 or less moves on to the next child, and 0 means no match.
     */
    public static int getCategoryId(DnDTreeNode node, String parentCateName)
    {
        int id = 0;
        if(node.toString().equals(parentCateName))
        {
            return (Integer)node.getAttributeValue("key");
        }
        for(int i = 0; i < node.getChildCount(); i++)
        {
            id = getCategoryId((DnDTreeNode)node.getChildAt(i), parentCateName);
            System.out.println("Node:" + node.getChildAt(i).toString() + " id :" + id);
            if(id > 0)
                return id;
        }
        return 0;
    }

    /**
     * Returns the path and filename of the master file for the specified vendor
     * article id.
     *
     * @param document
     * @param vendor_article_id
     * @param conn
     * @return
     */
    public static String getMasterFileName(Document document, Integer vendor_article_id, Connection conn)
    throws ParserConfigurationException, SAXException,
    IOException
    {
        // Uses the given document when supplied, otherwise parses the vendor article's own XML. It
        // returns "" when no document is available and null when the document has no "static"
        // element. Callers treat both as "no master file".
        String fileName = null;
        boolean debug = false;
        Document doc = null;
        if (document == null)
            doc = XMLParseHelper.getParsedXmlDocument(null, vendor_article_id, conn);
        else
            doc = document;
        if (debug)
            ExceptionManager.writeToErrorLog("getMasterFileName 10: doc: " + doc);
        if (doc == null)
            return "";
        // Only the first "static" element is read.
        NodeList channelStaticAttribute = doc.getElementsByTagName("static");
        Element channelStaticElement = (Element) channelStaticAttribute.item(0);

        if (channelStaticElement != null)
        {
            fileName = XMLParseHelper.getXmlNodeString(channelStaticElement, "channel-master-file-location")  ;
        }

        return fileName;
    }

    /**
     * Checks if the specified channel is a Play channel.
     *
     * @param channel_id
     * @param conn
     * @return
     */
    public static boolean isPlayChannel(int channel_id, Connection conn)
    {
        // Resolves the channel's vendor article first; a channel with no positive vendor article
        // id is reported as not being of this kind.
        int vendor_article_id = ChannelClsfn.getVendorArticleIdFromChannelId(channel_id,
                                                                             conn);
        if(vendor_article_id > 0)
        {
            return isPlayChannel(null, vendor_article_id, conn);
        }
        else
            return false;
    }

    /**
     * Checks if this is a Play channel.
     *
     * @param document
     * @param vendor_article_id
     * @param conn
     * @return
     */
    public static boolean isPlayChannel(Document document,
                                         Integer vendor_article_id,
                                         Connection conn)
    {
        // Delegates with isMasterFile false, so the document is treated as a channel document that
        // names its master file.
        return isPlayChannel(document, vendor_article_id, conn, false);
    }

    /**
     * Checks if this is a Play channel.
     *
     * @param document
     * @param vendor_article_id
     * @param conn
     * @return
     */
    public static boolean isPlayChannel(Document document,
                                         Integer vendor_article_id,
                                         Connection conn, boolean isMasterFile)
    {
        return false;
    }

    /**
     * A cached type answers at once: "ebay" gives true and "amazon" gives false without reading
     * any file. Only a positive detection is cached, so a channel that is not an eBay shop is
     * checked from its master file on each call.
     */
    public static boolean isEbayShop(int channel_id, Connection conn)
    {
        if (channelType.containsKey(channel_id))
            if(channelType.get(channel_id).equals("ebay"))
                return true;
            else
                return false;
        // The channel's vendor article id locates the XML document that names the master file; 0
        // or less means the channel has none and the answer is false.
        int vendor_article_id = ChannelClsfn.getVendorArticleIdFromChannelId(channel_id,
                                                                             conn);
        if(vendor_article_id > 0)
        {
            if(isEbayShop(null, vendor_article_id, conn))
            {
                // Stores the positive result so later calls, such as each submitOrder for this
                // channel, skip the file read.
                if (! channelType.containsKey(channel_id))
                    channelType.put(channel_id, "ebay");
                return true;
            }
            else
                return false;
        }
        else
            return false;
    }

    /**
     * Checks if this is an ebay shop.
     *
     * @param document
     * @param rootVendorArticleId
     * @param conn
     * @return
     */
    public static boolean isEbayShop(Document document,
                                     Integer rootVendorArticleId,
                                     Connection conn)
    {
        // Delegates with isMasterFile false, so the master file is located from the channel
        // document.
        return isEbayShop(document, rootVendorArticleId, conn, false);
    }
    /**
     * Checks if this is an ebay shop.
     *
     * @param document
     * @param rootVendorArticleId
     * @param conn
     * @return
     */
    public static boolean isEbayShop(Document document,
                                     Integer rootVendorArticleId,
                                     Connection conn, boolean isMasterFile)
    {
        // With isMasterFile false, the master file named in the channel document is read from
        // disk; with true, the given document is already the master. The test is a
        // case-insensitive match of the first "channel" element's channel-cate-type against
        // "ebay". Any exception from locating, parsing or reading is printed and reported as
        // false.
        try
        {
            String fileName = "";
            Document masterDoc = null;
            if(! isMasterFile)
            {
                // An empty or null file name means the channel document names no master file, so
                // the channel cannot be classified and the answer is false.
                fileName = getMasterFileName(document, rootVendorArticleId, conn);
                if(fileName == null || fileName.equals(""))
                    return false;//No such file.
                masterDoc = XMLParseHelper.readXMLFile(fileName);
            }
            else
                masterDoc = document;
            if(masterDoc == null)
                return false;
            NodeList channelAttribute = masterDoc.getElementsByTagName("channel");

            Element channelElement = (Element) channelAttribute.item(0);
            String channel_cate_type = XMLParseHelper.getXmlNodeString(channelElement, "channel-cate-type");
            if(channel_cate_type == null)
                return false;
            return channel_cate_type.equalsIgnoreCase("ebay");
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return false;

        }
    }

    /**
     * Same caching as isEbayShop, keyed by the same table: a cached "amazon" gives true and a
     * cached "ebay" gives false.
     */
    public static boolean isAmazonChannel(int channel_id, Connection conn)
    {
        if (channelType.containsKey(channel_id))
            if(channelType.get(channel_id).equals("amazon"))
                return true;
            else
                return false;
        int vendor_article_id = ChannelClsfn.getVendorArticleIdFromChannelId(channel_id,
                                                                             conn);
        if(vendor_article_id > 0)
        {
            if(isAmazonChannel(null, vendor_article_id, conn))
            {
                if (! channelType.containsKey(channel_id))
                    channelType.put(channel_id, "amazon");
                return true;
            }
            else
                return false;
        }
        else
            return false;
    }

    /**
     * No cache here, so every call reads the vendor article and its master file.
     */
    public static boolean isMagentoChannel(int channel_id, Connection conn)
    {
        int vendor_article_id = ChannelClsfn.getVendorArticleIdFromChannelId(channel_id,
                                                                             conn);
        if(vendor_article_id > 0)
        {
            return isMagentoChannel(null, vendor_article_id, conn);
        }
        else
            return false;
    }
    public static boolean isMagentoChannel(Document document,
                                           Integer vendor_article_id,
                                           Connection conn)
    {
        boolean debug = false;
        try
        {
            String fileName = "";
            Document masterDoc = null;
            // Fixed to false, so the master file is always located from the document or vendor
            // article; unlike the eBay and Amazon checks, failures are also written to the error
            // log.
            Boolean isMasterFile = false;
            if(! isMasterFile)
            {
                if (debug)
                    ExceptionManager.writeToErrorLog("isMagentoChannel 10: vaid: " + vendor_article_id + "  xmlDoc: " + document);
                fileName = getMasterFileName(document, vendor_article_id, conn);
                if (debug)
                    ExceptionManager.writeToErrorLog("Magento Master File Name: " + fileName);
                if(fileName == null || fileName.equals(""))
                    return false;//No such file.
                masterDoc = XMLParseHelper.readXMLFile(fileName);
            }
            else
                masterDoc = document;
            if(masterDoc == null)
                return false;
            NodeList channelAttribute = masterDoc.getElementsByTagName("channel");

            Element channelElement = (Element) channelAttribute.item(0);
            String channel_cate_type = XMLParseHelper.getXmlNodeString(channelElement, "channel-cate-type");
            if(channel_cate_type == null)
                return false;
            return channel_cate_type.equalsIgnoreCase("magento");
        }
        catch(Exception e)
        {
            e.printStackTrace();
            ExceptionManager.writeToErrorLog(e);
            return false;

        }
    }

    /**
     * Checks if this is an Amazon channel.
     *
     * @param document
     * @param vendor_article_id
     * @param conn
     * @return
     */
    public static boolean isAmazonChannel(Document document,
                                          Integer vendor_article_id,
                                          Connection conn)
    {
        // Delegates with isMasterFile false.
        return isAmazonChannel(document, vendor_article_id, conn, false);
    }
    /**
     * Checks if this is an Amazon channel.
     *
     * @param document
     * @param vendor_article_id
     * @param conn
     * @return
     */
    public static boolean isAmazonChannel(Document document,
                                          Integer vendor_article_id,
                                         Connection conn, boolean isMasterFile)
    {

        // Same steps as the eBay check, matching channel-cate-type against "amazon"
        // case-insensitively.
        try
        {
            String fileName = "";
            Document masterDoc = null;
            if(! isMasterFile)
            {
                fileName = getMasterFileName(document, vendor_article_id, conn);
                if(fileName == null || fileName.equals(""))
                    return false;//No such file.
                masterDoc = XMLParseHelper.readXMLFile(fileName);
            }
            else
                masterDoc = document;
            if(masterDoc == null)
                return false;
            NodeList channelAttribute = masterDoc.getElementsByTagName("channel");

            Element channelElement = (Element) channelAttribute.item(0);
            String channel_cate_type = XMLParseHelper.getXmlNodeString(channelElement, "channel-cate-type");
            if(channel_cate_type == null)
                return false;
            return channel_cate_type.equalsIgnoreCase("amazon");
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return false;

        }
    }

    /**
     * Checks whether the specified channel is a type of 'Auction' channel.
     *
     * @param channel_id
     * @param conn
     * @return
     */
    public static boolean isEbayAuction(int channel_id, Connection conn)
    {
        // Resolves the channel's vendor article and checks its own document, not the master file.
        int vendor_article_id = ChannelClsfn.getVendorArticleIdFromChannelId(channel_id,
                                                                             conn);
        if(vendor_article_id > 0)
        {
            return isEbayAuction(null, vendor_article_id, conn);
        }
        else
            return false;
    }

    /**
     * Checks whether the specified Vendor Article channel is a type of 'Auction' channel.
     *
     * @param document If null, one will be created.
     * @param vendor_article_id
     * @param conn
     * @return
     */
    public static boolean isEbayAuction(Document document,
                                        Integer vendor_article_id,
                                        Connection conn) {
       // Reads the first "channel-data" element of the vendor article document and reports an
       // auction only when channel-selling-mode is exactly "1"; a missing value or any exception
       // gives false.
       try
       {
            Document doc = null;
            if(document == null)
                doc = XMLParseHelper.getParsedXmlDocument(null, vendor_article_id, conn);
            else
                doc = document;
            if(doc == null)
                return false;
           NodeList channelAttribute = doc.getElementsByTagName("channel-data");

           Element channelElement = (Element) channelAttribute.item(0);
           String channel_selling_mode = XMLParseHelper.getXmlNodeString(channelElement, "channel-selling-mode");
           if(channel_selling_mode == null)
               return false;
           return channel_selling_mode.equalsIgnoreCase("1");
       }
       catch(Exception e)
       {
           e.printStackTrace();
           return false;

       }
    }

    /**
     * Case-insensitive suffix test on the site name: "Store_afn" and "STORE_AFN" give true,
     * "AFN_Store" gives false; the name must not be null.
     */
    public static boolean isAmazonAFNSite(PersistenceManager pm,
                                          String siteName) {
        if (siteName.toUpperCase().endsWith("_AFN"))
            return true;
        else
            return false;
    }
    /**
     * Test whether the available sites for this installation have an amazon
     * company site.
     * @param conn
     * @return
     * @throws SQLException
     */
    public boolean isExistsAmazonAFNSite(Connection conn) throws SQLException {
        // Looks for a site named after this adapter's channelName with an "_AFN" suffix, first
        // upper case then lower case: channelName "UK" tries "UK_AFN" then "UK_afn". Other casings
        // are not tried, and channelName must already be set, as uploadFeed does.
        boolean exists = false;
        int siteId = 0;
        siteId = Site.getSiteIdFromSiteName(conn, this.channelName + "_" + "AFN");
        if (siteId <= 0)
            siteId = Site.getSiteIdFromSiteName(conn, this.channelName + "_" + "AFN".toLowerCase());
        if (siteId > 0)
            exists = true;
        return exists;
    }

    /**
     * Selects one phase's batch for this adapter's channel, site and feed start, so uploadFeed's
     * state must be set first. getFeedDataV2 returns a pair of product records and option records.
     * Both go to the postGetFeedData hook, but only the product records are returned. The hook is
     * always given DATA_TYPE_PRODUCT as its data type.
     */
    public ArrayList<MultiChannelFeedRecord> getFeedData(PersistenceManager pm,
                                                        int rootVendorArticleId,
                                                        int feedTypeId,
                                                        int dataTypeId,
                                                        int groupId,
                                                        boolean includeOutOfStockProducts) throws
        SQLException {

            // The literal 0 fills the vendor article classification slot, the position
            // getFeedDataForSingleProduct uses to pick one product, so a batch is not limited to
            // one classification.
            Pair pair = VendorArticleChannel.getFeedDataV2(pm, rootVendorArticleId,
                                                           feedTypeId, dataTypeId,0, groupId,
                                                           getChannelId(),
                                                           getSiteId(),
                                                           getFeedStartedDate(),
                                                           includeOutOfStockProducts, this.getChannelCodeIdentifier());
            ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords = (ArrayList) pair.get(0);
            ArrayList<MultiChannelFeedRecord> multiChannelFeedRecordOptions = (ArrayList) pair.get(1);

            postGetFeedData(pm, rootVendorArticleId, feedTypeId, DATA_TYPE_PRODUCT, groupId, multiChannelFeedRecords, multiChannelFeedRecordOptions);
            return multiChannelFeedRecords;

    }

    /**
     * Dummy method for additional processing onto the main feed based on this initial
     * data.
     *
     * @param pm
     * @param rootVendorArticleId
     * @param feedTypeId
     * @param dataTypeId
     * @param groupId
     * @param multiChannelFeedRecords
     * @param multiChannelFeedRecordOptions
     */
    public void postGetFeedData(PersistenceManager pm, int rootVendorArticleId,
                                                        int feedTypeId,
                                                        int dataTypeId,
                                                        int groupId,
                                                        ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords,
                                                        ArrayList<MultiChannelFeedRecord> multiChannelFeedRecordOptions)
    {
        //Subclasses implement this method to do some post processing.
    }

    /**
     * Returns only the option records for one product: the product is added so the list overload
     * can expand it, then removed again. A product with three options yields a list of three.
     */
    public static ArrayList<MultiChannelFeedRecord> addAllOptions(PersistenceManager pm, MultiChannelFeedRecord multiChannelFeedRecord, int channelId, int siteId)
    {
        ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords = new ArrayList<MultiChannelFeedRecord>();
        multiChannelFeedRecords.add(multiChannelFeedRecord);
        addAllOptions(pm, multiChannelFeedRecords, channelId, siteId);
        multiChannelFeedRecords.remove(multiChannelFeedRecord);
        return multiChannelFeedRecords;
    }

    /**
     * Option records are gathered in a separate list and appended after the loop, because adding
     * to the list being iterated would throw ConcurrentModificationException; the appended records
     * are not expanded again.
     */
    public static void addAllOptions(PersistenceManager pm, ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords, int channelId, int siteId)
    {
        ArrayList<MultiChannelFeedRecord> multiChannelFeedRecordsAllOptions = new ArrayList<MultiChannelFeedRecord>();
        for (MultiChannelFeedRecord multiChannelFeedRecord : multiChannelFeedRecords)
        {
            ArticleOptionsHandler articleOptionsHandler = VendorArticleClsfn.getAllPossibleOptionsForProduct(pm, channelId, multiChannelFeedRecord.getVendorArticleId());
            // Products without options are left as they are, and their hasOptions flag is not
            // changed here.
            boolean hasOptions = articleOptionsHandler != null && articleOptionsHandler.size() > 0;
            if (hasOptions)
            {
                multiChannelFeedRecordsAllOptions.addAll(addOptions(pm, multiChannelFeedRecord, channelId, siteId, articleOptionsHandler));
            }
        }
        multiChannelFeedRecords.addAll(multiChannelFeedRecordsAllOptions);
    }

    /**
     * Copies the blob storage ids of a product's additional images onto the record; with no
     * additional images the record's list is left untouched, and any failure is logged rather than
     * thrown.
     */
    public static void addAdditionalImages(PersistenceManager pm, MultiChannelFeedRecord multiChannelFeedRecord)
    {
        try
        {
            Vector<Hashtable> additionalImagesVector = VendorArticle.getAdditionalImages(multiChannelFeedRecord.getVendorArticleId(), pm.getConnection());
            if (additionalImagesVector.size() > 0)
            {
                ArrayList<Integer> images = new ArrayList<Integer>();
                for (Hashtable<Object, Object> imageDetails : additionalImagesVector)
                {
                    // Each image row must carry an Integer under "blob_storage_id"; a different
                    // type throws, which the catch below logs.
                    images.add((Integer)imageDetails.get("blob_storage_id"));
                }
                multiChannelFeedRecord.setAdditionalPictureBlobStorageIds(images);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            ExceptionManager.writeToErrorLog(e);
        }
    }

    /**
     * Builds one feed record per option row, each priced from the parent. A parent price of 20.0
     * with a price_adj of -2.5 gives 17.5. The quantity is the row's override quantity, and
     * additional images are attached to each option. Every listed column must be present with the
     * cast type, or unboxing throws. The parent is marked as having options whenever at least one
     * row exists.
     */
    public static ArrayList<MultiChannelFeedRecord> addOptions(PersistenceManager pm, MultiChannelFeedRecord multiChannelFeedRecord, int channelId, int siteId, ArticleOptionsHandler articleOptionsHandler)
    {
        ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords = new ArrayList<MultiChannelFeedRecord>();
        if (articleOptionsHandler == null || articleOptionsHandler.size() == 0) return multiChannelFeedRecords;
        for (Hashtable<String, Object> row : articleOptionsHandler)
        {
            int vaId = (Integer)row.get("vendor_article_id");
            int masterVaId = (Integer)row.get("master_vendor_article_id");
            int vacId = (Integer)row.get("vendor_article_clsfn_id");
            String vaCode = (String)row.get("vendor_article_code");
            int vaQty = (Integer)row.get("overide_qty");
            float vaPrice =(float) (multiChannelFeedRecord.price + (Float)row.get("price_adj"));
            String shortDesc = VendorArticle.getShortDesc(pm.getConnection(), vaId, vacId);
            int optionId = (Integer)row.get("option_id");
            int parentVendorArticleId = (Integer)row.get("parent_vendor_article_id");
            int fullTextBlobStorageId = (Integer)row.get("full_text_blob_storage_id");
            int pictureBlobStorageId = (Integer)row.get("picture_blob_storage_id");
            double weight = ((Double)row.get("weight"));

            // The option record uses the row's master vendor article id, classification and parent
            // id, not the parent record's own ids, with 0 as the final argument.
            MultiChannelFeedRecord multiChannelFeedRecordOption = new MultiChannelFeedRecord(pm, channelId, siteId, masterVaId, vacId, vaId, vaCode, shortDesc, vaPrice, optionId, vaQty, parentVendorArticleId, fullTextBlobStorageId, pictureBlobStorageId, 0);
            multiChannelFeedRecordOption.setWeight(weight);
            addAdditionalImages(pm, multiChannelFeedRecordOption);
            multiChannelFeedRecords.add(multiChannelFeedRecordOption);
        }
        multiChannelFeedRecord.setHasOptions(true);
        return multiChannelFeedRecords;
    }

    /**
     * Fetches the single product identified by vendorArticleClsfnId for this adapter's channel and
     * site, using the rootVendorArticleId field, group 0 and no out-of-stock products. Unlike
     * getFeedData it skips the postGetFeedData hook. It returns null when no pair comes back, and
     * the option records are dropped.
     */
    public ArrayList<MultiChannelFeedRecord> getFeedDataForSingleProduct(PersistenceManager pm,
                                                        int vendorArticleClsfnId
                                                       ) throws
        SQLException {
            Pair pair = VendorArticleChannel.getFeedDataV2(pm, rootVendorArticleId,
                                                           FEED_TYPE_SINGLE_PRODUCT,
                                                           DATA_TYPE_PRODUCT,
                                                           vendorArticleClsfnId,
                                                           0,
                                                           getChannelId(),
                                                           getSiteId(),
                                                           getFeedStartedDate(),
                                                           false, this.getChannelCodeIdentifier());
            if (pair == null)
                return null;
            return (ArrayList) pair.get(0);

    }

  /**
   * Writes the latest category version to the vendor article xml file.
   *
   * @param latestVersion
   * @param channelName
   * @param pm
   * @param vendor_article_id
   */
  public static void writeLatestCateVersionToXml(int latestVersion, String channelName, PersistenceManager pm, int vendor_article_id)
  {
      // Updates or adds channel-cate-version under the first "data" element of the channel's
      // vendor article XML, then saves the whole document back to the blob with empty lines
      // removed. Any failure is printed and swallowed, leaving the stored XML unchanged.
      try
      {
          Document document = XMLParseHelper.getParsedXmlDocument(channelName, vendor_article_id, pm.getConnection());
          NodeList channelList = document.getElementsByTagName("data");
          Element channelElement = (Element) channelList.item(0);

          // The existing version element is the first one anywhere in the document, not
          // necessarily a direct child of the data element.
          NodeList channelCateVersionList =
              document.getElementsByTagName("channel-cate-version");
          Element channelCateVersionElement =
              (Element) channelCateVersionList.item(0);
          Element newChannelCateVersionElement =
              document.createElement("channel-cate-version");
          newChannelCateVersionElement.setTextContent(latestVersion + "");

          if (channelCateVersionElement != null) {
              // replaceChild throws when the old element is not a direct child of the data
              // element; the fallback then tries removeChild, which can fail for the same reason,
              // and the finally block appends the new element either way.
              try {
                  channelElement.replaceChild(newChannelCateVersionElement,
                                              channelCateVersionElement);
              } catch (Exception e) {
                  //If the above fails then attempt to remove the node and append it to the
                  //end.
                  e.printStackTrace();
                  try {
                      channelElement.removeChild(channelCateVersionElement);
                  } catch (Exception ee) {
                      ee.printStackTrace();
                  } finally {
                      channelElement.appendChild(newChannelCateVersionElement);
                  }

              }

          } else {
              channelElement.appendChild(newChannelCateVersionElement);

          }

          String xmlString = XMLParseHelper.transformXmlDocToString(document);
          //Make sure that there are no empty lines between the elements
          xmlString = StringHelper.removeEmptyLines(xmlString);
          XMLParseHelper.writeXMLStringToBlob(pm.getConnection(), vendor_article_id, xmlString);

      }
      catch(Exception e)
      {
          e.printStackTrace();
      }


  }

  /**
   * Writes the latest category version to the vendor article xml file.
   *
   * @param latestVersion
   * @param channelName
   * @param pm
   */
   public static void writeLatestCateVersionToXml(int latestVersion, String channelName, PersistenceManager pm)
  {
      // Looks up the channel's vendor article id by channel name and then updates that article's
      // XML.
      int vendor_article_id =
          DeleteNodeAction.getChannelVendorArticleId(pm, channelName);
       writeLatestCateVersionToXml(latestVersion,  channelName,  pm,  vendor_article_id);
  }


    /**
     * Saves the outcome of one record for the given feed type against this adapter's channel and
     * feed start, then commits at once so the result survives a later failure. A commit error is
     * logged after a rollback attempt and not rethrown, so the caller keeps going. dataType is
     * accepted but not passed on.
     */
    public void processResponse(PersistenceManager pm,
                                MultiChannelFeedRecord multiChannelFeedRecord,
                                int feedTypeId,
                                int dataType,
                                boolean stampResultsIfError,
                                long overrideBatchId)
                                {
        VendorArticleChannel.saveBatchStatus(this, pm, multiChannelFeedRecord, feedTypeId, getChannelId(),
                                             this.getFeedStartedDate(),
                                             stampResultsIfError, overrideBatchId);
        try
        {
            pm.commit();
        } catch (SQLException e) {
           try{ pm.rollback();
           }catch(Exception e1)
           {
               //something failed.
           }
           ExceptionManager.writeToErrorLog(e);
           e.printStackTrace();
        }
                                }

    /**
     * Batch form that uses the listing key values returned by the channel when saving status.
     */
    public void processResponse(PersistenceManager pm,
                                ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords,
                                int feedTypeId,
                                int dataType,
                                boolean stampResultsIfError,
                                long overrideBatchId) {
        processResponse(pm, multiChannelFeedRecords,
                        feedTypeId,
                        dataType,
                        stampResultsIfError,
                        overrideBatchId, true);
    }

    /**
     * Saves every record's status in one call and commits once for the whole batch; on an SQL
     * error the batch's changes are rolled back, logged and not rethrown.
     */
    public void processResponse(PersistenceManager pm,
                                ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords,
                                int feedTypeId,
                                int dataType,
                                boolean stampResultsIfError,
                                long overrideBatchId, boolean useReturnedKeyListingValues)
                                {
        VendorArticleChannel.saveBatchStatus(this, pm, multiChannelFeedRecords, feedTypeId, getChannelId(),
                                             this.getFeedStartedDate(),
                                             stampResultsIfError, overrideBatchId, useReturnedKeyListingValues);
        try
        {
            pm.commit();
        } catch (SQLException e) {
           try{ pm.rollback();
           }catch(Exception e1)
           {
               //something failed.
           }
           ExceptionManager.writeToErrorLog(e);
           e.printStackTrace();
        }
                                }

        /**
         * Packs the values a channel returns for a new or revised listing in a fixed order: SKU at
         * 0, item id at 1, end time at 2 and total fee at 3, autoboxed to Float. Readers must use
         * the same positions; listingDuration is not placed in the vector.
         */
        public Vector<Object> populateReturnedSKUItemAndEndTimeVector(String SKU, String itemId, Date returnedEndTime, float totalFee, String listingDuration) {
            Vector<Object> channelListingKeyValues = new Vector();
            channelListingKeyValues.add(SKU);
            channelListingKeyValues.add(itemId);
            channelListingKeyValues.add(returnedEndTime);
            channelListingKeyValues.add(totalFee); //fees stamped to confirm cost.
            System.out.println("populateReturnedSKUItemAndEndTimeVector: channelListingKeyValues: " + channelListingKeyValues);
            return channelListingKeyValues;
        }
    /**
     * @return the feedStartedDate
     */
    public java.util.Date getFeedStartedDate() {
        return feedStartedDate;
    }

    /**
     * @param feedStartedDate the feedStartedDate to set
     */
    public void setFeedStartedDate(java.util.Date feedStartedDate) {
        this.feedStartedDate = feedStartedDate;
    }

    /**
     * @param value the lastSuccessfulFeedDate to set
     */
    public void setLastSuccessfulFeedDate(Timestamp value) {
        this.lastSuccessfulFeedDate = value;
    }

    /**
     * @return the lastSuccessfulFeedDate
     */
    public Timestamp getLastSuccessfulFeedDate() {
        return lastSuccessfulFeedDate;
    }

    /**
     * @return the channelId
     */
    public int getChannelId() {
        return channelId;
    }

    /**
     * @param channelId the channelId to set
     */
    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    /**
     * @return the siteId
     */
    public int getSiteId() {
        return siteId;
    }

    /**
     * @param siteId the siteId to set
     */
    public void setSiteId(int siteId) {
        this.siteId = siteId;
    }

    /**
     * @return the ebayToken
     */
    public String getEbayToken() {
        return ebayToken;
    }

    /**
     * @param ebayToken the ebayToken to set
     */
    public void setEbayToken(String ebayToken) {
        this.ebayToken = ebayToken;
    }

    /**
     * @return the siteCode
     */
    public SiteCodeType getSiteCode() {
        return siteCode;
    }

    /**
     * @param siteCode the siteCode to set
     */
    public void setSiteCode(SiteCodeType siteCode) {
        this.siteCode = siteCode;
    }

    /**
     * @return the rootVendorArticleId
     */
    public int getRootVendorArticleId() {
        return rootVendorArticleId;
    }

    /**
     * @param rootVendorArticleId the rootVendorArticleId to set
     */
    public void setRootVendorArticleId(int rootVendorArticleId) {
        this.rootVendorArticleId = rootVendorArticleId;
    }

    /**
     * Returns a handle to the Site Connect Manager Object.
     */
    public SiteConnect getSiteConnect() {
        return siteConnect;
    }

    /**
     * Sets the Site Connect Manager Object.
     *
     * @param siteConnect
     */
    public void setSiteConnect(SiteConnect siteConnect) {
        // Also adopts the connector's persistence manager, but only when none has been set, so a
        // manager set earlier through setPersistenceManager is kept.
        this.siteConnect = siteConnect;
        if (this.getPersistenceManager() == null)
            this.setPersistenceManager(siteConnect.pm);
    }

    /**
     * Some Children require a pm not passed here but provided via the site connect object.
     *
     * @return
     */
    public PersistenceManager getPersistenceManager() {
        return persistenceManager;
    }

    /**
     * Some Children require a pm not passed here but provided via the site connect object.
     * @param pm
     */
    public void setPersistenceManager(PersistenceManager pm) {
        this.persistenceManager = pm;
    }


    /**
     * This method serializes a Vector of Integer arrays of {
     * vendor_article_id,
     * vendor_article_clsfn_id,
     * price,
     * parent_vendor_id
     *
     * @param vendorArticles
     * @return
     */
    public static String serialiseVendorArticleVectorMap(Vector<Integer[]> vendorArticles)
    {
        // Joins each entry as a leading space followed by id, classification id, price and master
        // id separated by colons. Entries {5,7,12,3} and {8,9,4,0} give " 5:7:12:3 8:9:4:0"; an
        // empty vector gives "". Every array needs at least four elements.
        String retString = "";

        for(int i = 0; i < vendorArticles.size(); i++)
        {
            //vendor article id
            retString += " " + vendorArticles.get(i)[0] + ":";
            //vendor article clsfn id
            retString += vendorArticles.get(i)[1] + ":";
            //vendor price
            retString += vendorArticles.get(i)[2] + ":";

            //This is the master vendor article id
            retString += vendorArticles.get(i)[3] + "";
        }
        return retString;
    }


    public static Hashtable<Integer, String> getFeedTypes()
    {
        // Built on first call from FEED_TYPES, so it maps code 6 to "Delist" through code 14 to
        // "Fulfil Ack.".
        if(feedTypes == null)
        {
            feedTypes = new Hashtable();
            for(int i = 0; i < FEED_TYPES.length; i++)
            {
                Pair pair = FEED_TYPES[i];
                feedTypes.put((Integer)pair.get(0), (String)pair.get(1));
            }
        }
        return feedTypes;
    }

    public static void setFeedTypes(Hashtable<Integer, String> newFeedTypes) {
        feedTypes = newFeedTypes;
    }

    /**
     * Creates some test output.
     * 
     * @param pm
     * @param fileName
     * @param multiChannelFeedRecords
     * @throws IOException
     */
    protected void writeTestOutput(PersistenceManager pm,
                                    String fileName,
                                    ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords) throws IOException {
        // Only in test mode: overwrites fileName in the working directory with the records' vendor
        // article ids separated by commas. Ids 12 and 15 give "12,15", and an empty batch gives an
        // empty file.
        if (pm.getSystemOption().isOnTestMode()) {
            FileWriter fw = new FileWriter(fileName, false);
            boolean empty = true;
            for(MultiChannelFeedRecord multiChannelFeedRecord : multiChannelFeedRecords) {
                int vendorArticleId = multiChannelFeedRecord.getVendorArticleId();
                if (!empty)
                    fw.write(",");
                fw.write(vendorArticleId + "");
                empty = false;
            }
            fw.flush();
            fw.close();
        }
    }

    /**
     * @return the channelName
     */
    public String getChannelName() {
        return channelName;
    }

    /**
     * @param channelName the channelName to set
     */
    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public static boolean isWebsiteChannel(Connection conn, int channelId)
    {
        // Both answers are cached for the life of the process, so a channel whose master file
        // changes kind keeps its first classification until restart.
        if (websiteChannelCache != null && websiteChannelCache.containsKey(channelId))
        {
            //If cached return now from our statically stored values.
            return websiteChannelCache.get(channelId);
        }
        boolean isWebsite = false;
        // A channel counts as a website only when none of the five checks matches; the auction
        // check reads the vendor article document and the others read the master file, unless an
        // eBay or Amazon answer is already cached.
        if ( ! isEbayAuction(channelId, conn) &&
            ! isEbayShop(channelId, conn) &&
            ! isAmazonChannel(channelId, conn) &&
            ! isMagentoChannel(channelId, conn) &&
            ! isPlayChannel(channelId, conn))
        {
            isWebsite = true;
        }
        if (websiteChannelCache == null)
        {
            websiteChannelCache = new Hashtable();
        }
        websiteChannelCache.put(channelId, isWebsite);
        return isWebsite;
    }


   /**
    * Clears the temp records that have this temp records group id.
    *
    * @param conn
    * @param tempRecordsGroupId
    */
   public static void clearCurrentVACIdsFromTempRecordList(Connection conn,
      int tempRecordsGroupId) {
      // Deletes the temporary record rows tagged with the group id; an SQL error is logged and not
      // rethrown.
      try {
          TempRecordList.clearTempRecordsGroupId(conn,
                                              tempRecordsGroupId);

    } catch (SQLException e) {
       ExceptionManager.writeToErrorLog(e);
        e.printStackTrace();

    }
  }

  /**
   * Returns null for channels detected as Amazon or by isMagentoChannel. For any other channel it
   * follows the master file's first channel-feed-map map path to a products XML file and maps each
   * element's name to its suggest expression, or to its alt-suggest when suggest is empty or
   * "null", or to "". The stored values are raw expressions, not resolved through getSuggestText.
   * A missing products file gives an empty table, and an exception returns whatever was collected
   * before it.
   */
  public static Hashtable<String, String> getProductsXMLValues(PersistenceManager pm, int channelId)
  {
        boolean debug = false;
        Hashtable<String, String> allAttributes = new Hashtable();
        try {
            if (MultiChannelFeedAdapter.isAmazonChannel(channelId, pm.getConnection()))
                return null;
            if (MultiChannelFeedAdapter.isMagentoChannel(channelId, pm.getConnection()))
                return null;
            int channelVendorArticleId = pm.getChannelClsfn().getChannelVendorArticleIdFromChannelId(channelId, pm.getConnection());
            String masterFileName = getMasterFileName(null, channelVendorArticleId, pm.getConnection());
            // Both the master file name and the products path are resolved relative to the
            // multi-channel directory.
            File xmlFile = new File(SiteConnectFeedManager.MULTI_CHANNELS_DIR + masterFileName);
            if(debug)
                System.out.println("getAttributesAndBaseValues: 10: xmlFile(masterFileName).getAbsolutePath(): " + xmlFile.getAbsolutePath());
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            // do not resolve external entities or DTDs
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // The features must be set on the factory before the builder is created; the same
            // builder then parses both the master file and the products file.
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            Document document = docBuilder.parse(xmlFile);

            // normalize text representation
            document.getDocumentElement().normalize();

            NodeList listOfArticleAttribute = document.getElementsByTagName("channel-feed-map");
            // A master file with no channel-feed-map or map element fails here, and the catch
            // returns an empty table.
            Element pathElement = (Element)listOfArticleAttribute.item(0);

            NodeList attributeList = pathElement.getElementsByTagName("map");
            Node labelNode = attributeList.item(0);
            Element labelElement = (Element)labelNode;
            String productsXmlPath = XMLParseHelper.getXmlNodeString(labelElement, "path");

            File file = new File(SiteConnectFeedManager.MULTI_CHANNELS_DIR + productsXmlPath);
            if(debug)
                System.out.println("getAttributesAndBaseValues: 10: xmlFile(productsXmlPath).getAbsolutePath(): " + xmlFile.getAbsolutePath());
            // A products path that does not exist yields an empty table rather than an error.
            if(file.exists())
            {
               //Load the products file into a DOM for parsing.
               Document doc = docBuilder.parse(file);

               // normalize text representation
               doc.getDocumentElement().normalize();

               NodeList articleElementsList =
                        doc.getElementsByTagName("element");

               for (int i = 0; i < articleElementsList.getLength(); i++) {
                   Node elementNode = articleElementsList.item(i);
                   Element elementElement = (Element)elementNode;


                   String name = XMLParseHelper.getXmlNodeString(elementElement, "name");
                   if(debug)
                        System.out.println("getAttributesAndBaseValues: 10: name: " + name);
                   if(name != null)
                   {
                       String suggest = XMLParseHelper.getXmlNodeString(elementElement, "suggest");
                       String altSuggest = XMLParseHelper.getXmlNodeString(elementElement, "alt-suggest");
                       if(debug)
                            System.out.println("getAttributesAndBaseValues: 20: suggest: " + suggest + "   altSuggest: " + altSuggest);
                       String value = "";
                        // Example: suggest "" and alt-suggest "us.brand" store "us.brand"; suggest
                        // "null" counts as empty, so the alt-suggest is used.
                        if(suggest  != null && !suggest.equals("") && ! suggest.equals("null"))
                        {
                           value = suggest;
                       }
                       else if(altSuggest != null && !altSuggest.equals("") && ! altSuggest.equals("null"))
                        {
                           value = altSuggest;
                       }
                       else
                       {
                           value = "";
                       }
                       if(debug)
                            System.out.println("getAttributesAndBaseValues: 30: value: " + value);
                       // Element names are keys, so a later element with the same name replaces
                       // the earlier value.
                       allAttributes.put(name, value);
                   }
               }
               if(debug)
                    System.out.println("getAttributesAndBaseValues: 40: allAttributes: " + allAttributes);
            }
        }
        catch(Exception ee)
        {
            ee.printStackTrace();
            ExceptionManager.writeToErrorLog(ee);
        }
      return allAttributes;
  }

  /**
   * @return the productsXMLValues
   */
  public Hashtable<String, String> getProductsXMLValues() {
        return productsXMLValues;
    }

    /**
     * @return the channelCateType
     */
    public String getChannelCateType() {
        return channelCateType;
    }

    /**
     * @param channelCateType the channelCateType to set
     */
    public void setChannelCateType(String channelCateType) {
        this.channelCateType = channelCateType;
    }

    /**
     * @return the channelCode
     */
    public String getChannelCode() {
        return channelCode;
    }

    /**
     * @param channelCode the channelCode to set
     */
    public void setChannelCode(String channelCode) {
        this.channelCode = channelCode;
    }

    /**
     * @return the channelFulfilType
     */
    public int getChannelFulfilType() {
        return channelFulfilType;
    }

    /**
     * @param channelFulfilType the channelFulfilType to set
     */
    public void setChannelFulfilType(int channelFulfilType) {
        this.channelFulfilType = channelFulfilType;
    }

    /**
     * @return the channelRegionType
     */
    public int getChannelRegionType() {
        return channelRegionType;
    }
    /**
     * @param channelRegionType the channelRegionType to set
     */
    public void setChannelRegionType(int channelRegionType) {
        this.channelRegionType = channelRegionType;
    }

    /**
     * @return the channelTypePrivate
     */
    public boolean isChannelTypePrivate() {
        return channelTypePrivate;
    }

    /**
     * @param channelTypePrivate the channelTypePrivate to set
     */
    public void setChannelTypePrivate(boolean channelTypePrivate) {
        this.channelTypePrivate = channelTypePrivate;
    }

    /**
     * @param productsXMLValues the productsXMLValues to set
     */
    public void setProductsXMLValues(Hashtable<String, String> productsXMLValues) {
        this.productsXMLValues = productsXMLValues;
    }

  /**
   * Finds a value for one product attribute by trying sources in order. First the product's saved
   * value. Then, only when vendorArticleClsfnId is 0, a saved template value stored under vendor
   * article -1. Then suggest and altSuggest, when suggestions are allowed. Then the mandatory
   * read-only cache by full attribute id, and then by last name part. A value taken from the
   * template is saved onto the product. The result is cut to length characters when length is
   * given, and vendorArticleId 0 returns the saved value without any fallback.
   */
  public static String getXmlValueAnDValidateLabelText(PersistenceManager pm,
      int vendorArticleId,
      int vendorArticleClsfnId,
      String attributeId,
      String length,
      String suggest,
      String altSuggest,
      String mandatory,
      int occurs,
      int channelId,
      boolean isAllowSuggestions) {
    boolean debug = false;
    if (length == null)
      length = "";
    if (mandatory == null)
      mandatory = "";
    if (suggest == null)
      suggest = "";
    if (altSuggest == null)
      altSuggest = "";

    //First attempt to get a hold of a previously saved value in the database
    // if it exists
    Connection conn = pm.getConnection();

    // The saved value for this product and channel always comes first; the later sources are
    // consulted only while the value is blank by isBlank.
    String labelText = VendorArticleChannel.getSavedValue(conn, vendorArticleId,
         attributeId, channelId);
    // Dots become colons before splitting, so "Item.Details:Parentage" splits into three parts and
    // lastNamePart is "Parentage", the key tried second in the mandatory cache.
    String[] nameParts = attributeId.replace(".", ":").split(":");
    String lastNamePart = "[n/a]";
    if (nameParts.length > 0)
        lastNamePart = nameParts[nameParts.length -1 ];
    boolean gotFromTemplate = false;
    boolean gotFromMandatoryValuesCache = false;
    boolean gotFromSuggest = false;
    // A product id of 0 skips every fallback, so the template value is never copied onto a product
    // with id 0.
    if (vendorArticleId != 0) {
        //See if any previously selected template value is present.
        if ((vendorArticleClsfnId == 0) &&
            ((labelText == null) || labelText.equals("")))
        {
         //Look for stored values with a vendor_article_id of -1 representing an application default.
         labelText =
             VendorArticleChannel.getSavedValue(conn, -1,
                                                attributeId, channelId);
         // Only a non-blank template value sets the flag that later copies it onto the product.
         if(! isBlank(labelText)) {
             gotFromTemplate = true;
             gotFromMandatoryValuesCache = false;
             gotFromSuggest = false;
         }
        }

        //Set to blank if not available.
        if (labelText == null)
          labelText = "";
        if (suggest == null)
          suggest = "";
        if (altSuggest == null)
          altSuggest = "";

        if(debug && (attributeId + "").endsWith(".Parentage"))
        {
            System.out.println("getXmlValueAnDValidateLabelText2:10: " + attributeId + "   savedValue: " + labelText + "    vendorArticleId: " + vendorArticleId + "  vendorArticleClsfnId: " + vendorArticleClsfnId + "    suggest: " + suggest + "   altSuggest: " + altSuggest);
        }
        // When suggestions are not allowed the value stays blank and the flags are unchanged, so
        // the next source is tried.
        if (isBlank(labelText) && ! suggest.equals("")) {
          if (isAllowSuggestions)
                labelText = getSuggestText(pm, vendorArticleId, suggest, channelId,
                                     null, occurs);
            if (! isBlank(labelText)) {
                gotFromTemplate = false;
                gotFromMandatoryValuesCache = false;
                gotFromSuggest = true;
            }

        }
        if(debug && (attributeId + "").endsWith(".Parentage"))
        {
            System.out.println("getXmlValueAnDValidateLabelText2:20: " + attributeId + "   savedValue: " + labelText + "    vendorArticleId: " + vendorArticleId + "  vendorArticleClsfnId: " + vendorArticleClsfnId + "    suggest: " + suggest + "   altSuggest: " + altSuggest);
        }

        // altSuggest is tried only when suggest produced nothing usable.
        if (isBlank(labelText) && ! altSuggest.equals("")) {
            if (isAllowSuggestions)
                labelText =
                getSuggestText(pm, vendorArticleId, altSuggest, channelId, null,
                                   occurs);
            if (! isBlank(labelText)) {
                gotFromTemplate = false;
                gotFromMandatoryValuesCache = false;
                gotFromSuggest = true;
            }

        }
        if(debug && (attributeId + "").endsWith(".Parentage"))
        {
            System.out.println("getXmlValueAnDValidateLabelText2:30: " + attributeId + "   savedValue: " + labelText + "    vendorArticleId: " + vendorArticleId + "  vendorArticleClsfnId: " + vendorArticleClsfnId + "    suggest: " + suggest + "   altSuggest: " + altSuggest);
        }
        //Fall back to values from the mandatory read-only values cache,
        //first by the full attribute id, then by its last name part.
        if (isBlank(labelText) && VendorArticleChannel.mandatoryReadOnlyValuesCache != null)
        {
            // The full attribute id is checked first; the last name part is tried only when the
            // full id is absent, not when it is present with a blank value.
            if (VendorArticleChannel.mandatoryReadOnlyValuesCache.containsKey(attributeId))
            {
                labelText = VendorArticleChannel.mandatoryReadOnlyValuesCache.get(attributeId);
                if (! isBlank(labelText)) {
                    gotFromTemplate = false;
                    gotFromMandatoryValuesCache = true;
                    gotFromSuggest = false;
                }
                if(debug && (attributeId + "").endsWith(".Parentage"))
                {
                    System.out.println("getXmlValueAnDValidateLabelText2:40: " + attributeId + "   savedValue: " + labelText + "    vendorArticleId: " + vendorArticleId + "  vendorArticleClsfnId: " + vendorArticleClsfnId + "    suggest: " + suggest + "   altSuggest: " + altSuggest);
                }
            } else if (VendorArticleChannel.mandatoryReadOnlyValuesCache.containsKey(lastNamePart))
            {
                   labelText = VendorArticleChannel.mandatoryReadOnlyValuesCache.get(lastNamePart);
                   if (! isBlank(labelText)) {
                      gotFromTemplate = false;
                      gotFromMandatoryValuesCache = true;
                      gotFromSuggest = false;
                   }
                   if(debug && (attributeId + "").endsWith(".Parentage"))
                   {
                       System.out.println("getXmlValueAnDValidateLabelText2:50: " + attributeId + "   savedValue: " + labelText + "    vendorArticleId: " + vendorArticleId + "  vendorArticleClsfnId: " + vendorArticleClsfnId + "    suggest: " + suggest + "   altSuggest: " + altSuggest);
                   }
            }
        }
    }
    // Only a template value is written to the product's saved values; values from suggestions or
    // the mandatory cache are returned without being stored.
    if (gotFromTemplate) {
        //Transfer this value into the database for the specific product.
        VendorArticleChannel.updateVendorArticleChannelValues(conn,
            vendorArticleId,
            attributeId,
            labelText,
            channelId);
    }
    if(debug && (attributeId + "").endsWith(".Parentage"))
    {
        System.out.println("getXmlValueAnDValidateLabelText2:60: " + attributeId + "   savedValue: " + labelText + "    vendorArticleId: " + vendorArticleId + "  vendorArticleClsfnId: " + vendorArticleClsfnId + "    suggest: " + suggest + "   altSuggest: " + altSuggest);
    }
    if (!length.equals("")) {
      // A value longer than length is cut to length characters. Example: length "10" and
      // a 12-character value give the first 10 characters. A value of 10 characters or fewer is
      // returned whole. length must parse as an integer.
      return labelText.length() > Integer.valueOf(length).intValue() ?
          labelText.substring(0,
                              Integer.valueOf(length).intValue()
          ) : labelText; //We use this as it will silently truncate.
    } else {
      return labelText;
    }
  }

  /**
   * Blank means null, whitespace only, or exactly "null"; " null" with a leading space is not
   * blank, because only the empty check trims.
   */
  private static boolean isBlank(String labelText) {
    return (labelText == null || labelText.trim().equals("") || labelText.equals("null"));

  }
        /**
		 * Returns the Master file
                 * @return
		 */
		public static Document getMasterDocument(String channelName) {
                    // Reads the channel's licence file, channelName plus ".xml", from the licence
                    // directory, follows its static channel-master-file-location, and parses that
                    // file. The lookup path is written to the error log on every call, and any
                    // failure is logged and returns null.
                    Document masterDoc = null;
                    try
                    {
                        File file = new File(SiteConnectFeedManager.MULTI_CHANNELS_LICENSE_DIR, channelName + ".xml");
                        ExceptionManager.writeToErrorLog("getMasterDocument.file: " + file.getAbsolutePath() + "  exists: " + file.exists());
                        Document doc = XMLParseHelper.readXMLFile(file);
                        NodeList staticAttribute = doc.getElementsByTagName("static");
                        Element staticElement = (Element)staticAttribute.item(0);
                        String masterChannelFileName = XMLParseHelper.getXmlNodeString(staticElement, "channel-master-file-location");
                        masterDoc = XMLParseHelper.readXMLFile(masterChannelFileName);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                        ExceptionManager.writeToErrorLog(e);

                    }
                    return masterDoc;
            }

    /**
     * Returns a pair of base URL and picture URL for an image. Self-hosted images take the picture
     * URL from blob storage and leave the base URL null. Otherwise both are built from the company
     * unique name in the configuration file, the picture URL through the cloud image helper. On
     * failure, whatever was set before the exception is returned and the rest stays null.
     */
    public static Pair  getImageBasePathAndURL(PersistenceManager pm, int imageBlobStorageId, boolean isUseSelfHosted)
    {
        String imageServerBaseURL = null;
        String pictureURL = null;
        try {

            if (isUseSelfHosted) {
                pictureURL = pm.getBlobStorage().getImageURL(imageBlobStorageId);
            }
             else {
                    // The configuration file is read from the working directory on each call.
                    String config = FileHelper.readFileToString(new File("configuration.tex"));
                    String companyName = SystemOption.getConfigToken("name=\"Company Unique Name\"", config);
                    imageServerBaseURL =   "http://images.pos-vendor.example/" + companyName + "/";
                    pictureURL = RackSpaceCloudHelper.getIrImageUrl(companyName, imageBlobStorageId);
                    System.out.println("pictureURL: " + pictureURL);
            }

        } catch (Exception ee) {
            ExceptionManager.writeToErrorLog(ee);
            ee.printStackTrace();
        }
        return new Pair(imageServerBaseURL, pictureURL);
    }

    public int submitOrder(PersistenceManager pm,
			String channelsTransactionId, int siteId, int customerId, String billingEmail, double amountPaid
		, Hashtable<String, Object> customerValues, Hashtable<String, Object> addressValuesOriginal, ArrayList<Hashtable<String, Object>> productValues
                , boolean isUseVendorArticleClsfnInSKU, int paymentType, Float deliveryCharge, Integer paymentCurrencyId) throws Exception
    {
        // Forwards to the overload with a delivery charge VAT parameter, passing null VAT and zero
        // discount; that overload in turn passes no separate delivery address, so delivery uses
        // the billing address.
        return submitOrder(pm,
                    channelsTransactionId,
                    siteId,
                    customerId,
                    billingEmail,
                    amountPaid,
                    customerValues,
                    addressValuesOriginal,
                    productValues,
                    isUseVendorArticleClsfnInSKU,
                    paymentType,
                    deliveryCharge,
                    null,
                    0.0, paymentCurrencyId);
    }

    public int submitOrder(PersistenceManager pm,
			String channelsTransactionId, int siteId, int customerId, String billingEmail, double amountPaid
		, Hashtable<String, Object> customerValues, Hashtable<String, Object> addressValuesOriginal, ArrayList<Hashtable<String, Object>> productValues
                , boolean isUseVendorArticleClsfnInSKU, int paymentType, Float deliveryCharge, double discountAmount, Integer paymentCurrencyId) throws Exception
    {
        // Forwards with no separate delivery address and no delivery charge VAT.
        return submitOrder(pm,
                    channelsTransactionId,
                    siteId,
                    customerId,
                    billingEmail,
                    amountPaid,
                    customerValues,
                    addressValuesOriginal,
                    null,
                    productValues,
                    isUseVendorArticleClsfnInSKU,
                    paymentType,
                    deliveryCharge,
                    null,
                    discountAmount, paymentCurrencyId);
    }

    public int submitOrder(PersistenceManager pm,
			String channelsTransactionId, int siteId, int customerId, String billingEmail, double amountPaid
		, Hashtable<String, Object> customerValues, Hashtable<String, Object> addressValuesOriginal, ArrayList<Hashtable<String, Object>> productValues
                , boolean isUseVendorArticleClsfnInSKU, int paymentType, Float deliveryCharge, Float deliveryChargeVat, double discountAmount, Integer paymentCurrencyId) throws Exception
    {
        // Forwards with no separate delivery address, so the billing address is also used for
        // delivery.
        return submitOrder(pm,
                    channelsTransactionId,
                    siteId,
                    customerId,
                    billingEmail,
                    amountPaid,
                    customerValues,
                    addressValuesOriginal,
                    null,
                    productValues,
                    isUseVendorArticleClsfnInSKU,
                    paymentType,
                    deliveryCharge,
                    deliveryChargeVat,
                    discountAmount, paymentCurrencyId);
    }

    /**
     * Imports one channel order and returns the new transaction id, or -1 when the order is
     * skipped. SKUs are resolved twice: first to build the product list and apply the skip rule
     * before anything is saved, then per line to add items. Customer, addresses, transaction,
     * selling brand, channel link and activity are written next. Stock allocation and order item
     * descriptions then run in a block whose failure rolls back, may send an alert, and restarts
     * the connector.
     */
    public int submitOrder(PersistenceManager pm,
			String channelsTransactionId, int siteId, int customerId, String billingEmail, double amountPaid
		, Hashtable<String, Object> customerValues, Hashtable<String, Object> addressValuesOriginal
                , Hashtable<String, Object> delieveryAddressValues, ArrayList<Hashtable<String, Object>> productValues
                , boolean isUseVendorArticleClsfnInSKU, int paymentType, Float deliveryCharge, Float deliveryChargeVat, double discountAmount, Integer paymentCurrencyId) throws Exception
    {
        // Fixed to true, so every call writes its progress markers to the error log.
        boolean debug = true;
        if(debug)
            ExceptionManager.writeToErrorLog("submitOrder: 10");
        ArrayList<Integer> productList = new ArrayList();
        int vendorArticleId = 0;
        int vendorArticleClsfnId = 0;
        // A SKU is split on ":" and its second part, when all digits, is a classification id or a
        // vendor article id depending on isUseVendorArticleClsfnInSKU. With the flag set,
        // "AB:1234" means classification 1234 and its child vendor article; without it, "AB:1234"
        // means vendor article 1234 and its best classification under the root vendor article.
        for (Hashtable<String, Object> productRow : productValues)
        {
            String SKU = (String)productRow.get("SellerSKU");
            String[] strs = StringHelper.split(SKU, ":");
            vendorArticleId = 0;
            vendorArticleClsfnId = 0;
            // A second part with any non-digit, such as "12a", or a SKU without ":" leaves both
            // ids at 0.
            if (strs.length > 1 && strs[1].matches("\\d+"))
            {
               if (isUseVendorArticleClsfnInSKU)
               {
                   vendorArticleClsfnId = Integer.valueOf(strs[1]);
                   vendorArticleId = pm.getVendorArticleClsfn().getChildVendorArticleId(pm, vendorArticleClsfnId);
               }
               else
               {
                  vendorArticleId = Integer.valueOf(strs[1]);
                  vendorArticleClsfnId = pm.getVendorArticleClsfn().getBestVendorArticleClsfnId(vendorArticleId, this.getRootVendorArticleId());
               }
            }
            productList.add(vendorArticleId);
            //Skip the whole order if non-connect products must not be downloaded.
            if (pm.getDomain().isDoNotDownloadNonConnectChannelOrders() && !(vendorArticleId > 0 && vendorArticleClsfnId > 0))
            {
                // Returning before anything is written means a skipped order leaves no partial
                // customer or transaction behind.
                return -1;
            }
        }
        // The product list may hold zeros for unresolved SKUs, in the same order as productValues.
        OrderImportModel oim = new OrderImportModel(pm, productList);
        if (deliveryCharge != null)
        {
            oim.setDeliveryCharge(deliveryCharge);
        }
        if (deliveryChargeVat != null)
        {
            oim.setDeliveryChargeVat(deliveryChargeVat);
        }
        // The customer is resolved from the given id, then the account reference, then the billing
        // email; an account reference is attached to a customer found by email if it is not
        // already stored.
        if (customerId == 0 && customerValues.containsKey("account_ref"))
        {
            customerId = Customer.getCustomerIdByAccountRef(pm.getConnection(), (String)customerValues.get("account_ref"));
        }
        if (customerId == 0)
        {
            customerId = Customer.getCustomerId(pm.getConnection(), billingEmail);
            if (customerId > 0)
            {
                if (customerValues.containsKey("account_ref"))
                {
                    Customer.addCustomerAccountRefIfNotExist(pm.getConnection(), customerId, (String)customerValues.get("account_ref"));
                }
            }
        }
        int billingAddressId = -1;
        int deliveryAddressId = -1;
        if(debug)
            ExceptionManager.writeToErrorLog("submitOrder: 20");
        // Works on sanitised copies, so the caller's address tables are not changed; each String
        // value in them must arrive wrapped in quotes.
        Hashtable<String, Object> addressValues = removeUnFriendlySqlChars(addressValuesOriginal);
        Hashtable<String, Object> delAddressValues = delieveryAddressValues == null ? null : removeUnFriendlySqlChars(delieveryAddressValues);
        if(debug)
            ExceptionManager.writeToErrorLog("submitOrder: 30");
        addressValuesOriginal = null;
        // Existing customer: the billing address is matched or added and classified as billing if
        // not already; the delivery address is the billing address when no delivery values are
        // given, otherwise matched or added, and classified as delivery.
        if (customerId > 0)
        {
           billingAddressId = getAddressId(pm, customerId, customerValues, addressValues);
           if(debug)
            ExceptionManager.writeToErrorLog("submitOrder: 40");
           if (! pm.getAddressClsfn().addressSiteClsfnExists(pm.getConnection(), customerId, AddressClsfn.ADDRESS_CLSFN_CUSTOMER_ADDRESS, AddressClsfn.ADDRESS_TYPE_BILLING, billingAddressId))
           {
               pm.getAddressClsfn().saveAddressClsfn(pm.getConnection(), customerId, billingAddressId, AddressClsfn.ADDRESS_CLSFN_CUSTOMER_ADDRESS, AddressClsfn.ADDRESS_TYPE_BILLING, true);
           }
           if(debug)
            ExceptionManager.writeToErrorLog("submitOrder: 50");
           deliveryAddressId = delieveryAddressValues == null ? billingAddressId : getAddressId(pm, customerId, customerValues, delAddressValues);
           if (! pm.getAddressClsfn().addressSiteClsfnExists(pm.getConnection(), customerId, AddressClsfn.ADDRESS_CLSFN_CUSTOMER_ADDRESS, AddressClsfn.ADDRESS_TYPE_DELIVERY, deliveryAddressId))
           {
               pm.getAddressClsfn().saveAddressClsfn(pm.getConnection(), customerId, deliveryAddressId, AddressClsfn.ADDRESS_CLSFN_CUSTOMER_ADDRESS, AddressClsfn.ADDRESS_TYPE_DELIVERY, false);
           }
        }
        else
        {
            // New customer: the importer creates the customer and both addresses and returns their
            // ids in the order customer, billing, delivery.
            Triplet custDetailsTriplet = StockImporter.processCustomer(pm, customerValues, addressValues, delieveryAddressValues);
            customerId = (Integer)custDetailsTriplet.get(0);
            billingAddressId = (Integer)custDetailsTriplet.get(1);
            deliveryAddressId = (Integer)custDetailsTriplet.get(2);
        }
        if(debug)
            ExceptionManager.writeToErrorLog("submitOrder: 60");
        int defaultTillId = 0;
        int defaultSiteId = 0;
        Hashtable<Integer, String> vaIdOrderItemIdMap = new Hashtable();
        if(debug)
            ExceptionManager.writeToErrorLog("submitOrder: 70");
        // Second pass over the same rows to add transaction lines; Quantity must be an Integer,
        // while the two prices may be any Number.
        for (Hashtable<String, Object> productRow : productValues)
        {
            String orderItemId = (String)productRow.get("OrderItemId");
            String SKU = (String)productRow.get("SellerSKU");
            int quantity = (Integer)productRow.get("Quantity");
            float unitPrice = ((Number)productRow.get("UnitPrice")).floatValue();
            float qtyPrice = ((Number)productRow.get("QtyPrice")).floatValue();
            String overrideDescription = null;
            String lineNote = null;
            BigDecimal unitPriceForChannel = null;
            float messagePrice = 0;
            String lineNoteMessage = null;
            if(productRow.containsKey("Description"))
            {
                overrideDescription = productRow.get("Description").toString();
            }
            if(productRow.containsKey("LineNote"))
            {
                lineNote = productRow.get("LineNote").toString();
            }
            System.out.println ("downloadTransactions: customerId: " + customerId + "    SKU: " + SKU + "   orderItemId: " + orderItemId + "   productRow: " + productRow);
            String[] strs = StringHelper.split(SKU, ":");
            vendorArticleId = 0;
            vendorArticleClsfnId = 0;
            if (strs.length > 1 && strs[1].matches("\\d+"))
            {
               if (isUseVendorArticleClsfnInSKU)
               {
                   vendorArticleClsfnId = Integer.valueOf(strs[1]);
                   vendorArticleId = pm.getVendorArticleClsfn().getChildVendorArticleId(pm, vendorArticleClsfnId);
               }
               else
               {
                  vendorArticleId = Integer.valueOf(strs[1]);
                  vendorArticleClsfnId = pm.getVendorArticleClsfn().getBestVendorArticleClsfnId(vendorArticleId, this.getRootVendorArticleId());
               }
            }
            // A SKU that did not resolve to both ids is booked against the product whose short
            // description is "Channel Product", trying lower case if needed; its classification id
            // stays as resolved, possibly 0.
            if (vendorArticleId == 0 || vendorArticleClsfnId == 0)
            {
                vendorArticleId = pm.getVendorArticle().getVendorArticleIdByShortDescription("Channel Product");
                if (vendorArticleId <= 0)
                {
                   vendorArticleId = pm.getVendorArticle().getVendorArticleIdByShortDescription("channel product");
                }
            }
            // Keyed by vendor article id, so two lines for the same product, including several
            // falling back to the channel product, keep only the last order item id.
            if (orderItemId != null)
                vaIdOrderItemIdMap.put(vendorArticleId, orderItemId); //Add this to the map for later processing.
            System.out.println("downloadTransactions: vendorArticleId: " + vendorArticleId + "    productList: " + productList + "    vendorArticleClsfnId: " + vendorArticleClsfnId  + "   isUseVendorArticleClsfnInSKU: " + isUseVendorArticleClsfnInSKU);
            if(debug)
                ExceptionManager.writeToErrorLog("submitOrder: 90   vendorArticleId: " + vendorArticleId + "    productList: " + productList + "    vendorArticleClsfnId: " + vendorArticleClsfnId  + "   isUseVendorArticleClsfnInSKU: " + isUseVendorArticleClsfnInSKU);
            // With a line note, the unit price becomes the channel price and the extra paid is
            // attached to the note: qtyPrice 25.0, channel price 10.0 and quantity 2 give a
            // message price of 5.0 and a message of the note followed by "@5.0".
            if (lineNote != null)
            {
                unitPriceForChannel =
                    VendorArticleChannel.getVendoArticlePriceForChannel(pm.getConnection(), vendorArticleId, this.channelId);
                unitPrice = unitPriceForChannel.floatValue();
                //Adjust the value for this more expensive message.
                lineNoteMessage = lineNote + "@" + (qtyPrice - (unitPriceForChannel.floatValue() * quantity));
                messagePrice = qtyPrice - (unitPriceForChannel.floatValue() * quantity);
            }
            // The till is looked up for every line; without a till name the error is logged and
            // till and site stay 0, which later goes into the activity record.
            String tillName = pm.getSystemOption().getValue("[ConfigurationOptions, TillPreferences, TillUniqueName]");
            if (tillName == null || tillName.equals(""))
            {
                ExceptionManager.writeToErrorLog(new Exception("This workstation has no unique name. Please register this workstation before continuing."));
            }
            else
            {
               defaultTillId = pm.getTill().getTillId(tillName);

               defaultSiteId = pm.getSite().getSiteForTill(defaultTillId);
               oim.setTillId(defaultTillId);
                oim.setSiteId(defaultSiteId);
            }
            if(debug)
                ExceptionManager.writeToErrorLog("submitOrder: 100: overrideDescription: " + overrideDescription);
            // When an override description is used, it becomes the line note message at price 0,
            // and any line note price adjustment for that line is not applied.
            String productShortDescription = VendorArticle.getShortDesc(pm.getConnection(), vendorArticleId);
            //Only use the override description when it differs from the product's own description.
            if (overrideDescription != null && ! overrideDescription.equals("") && ! productShortDescription.equalsIgnoreCase(overrideDescription))
            {
                oim.addItem(0, 0, vendorArticleClsfnId, vendorArticleId, quantity, unitPrice, qtyPrice, TransactionLine.WRAPPING_TYPE_NO_WRAPPING, 0, TransactionLine.MESSAGE_TYPE_LINE_NOTE, overrideDescription, 0, 0, TransactionLine.TYPE_SALE, true);
            }
            else
            {
                oim.addItem(0, 0, vendorArticleClsfnId, vendorArticleId, quantity, unitPrice, qtyPrice, TransactionLine.WRAPPING_TYPE_NO_WRAPPING, 0, lineNote != null ? TransactionLine.MESSAGE_TYPE_LINE_NOTE : TransactionLine.MESSAGE_TYPE_NO_MESSAGE, lineNoteMessage, messagePrice, 0, TransactionLine.TYPE_SALE, true);
            }
            if(debug)
                ExceptionManager.writeToErrorLog("submitOrder: 110");

        }
        if(debug)
            ExceptionManager.writeToErrorLog("submitOrder: 120");
        // The order counts as paid when amountPaid exceeds 0.001. A discount is applied only when
        // its size is at least 0.01, together with its fixed domain value and the "Channel
        // Discount" label. A discount of 0.004 passes 0, 0 and null instead.
        int newTransactionId = oim.saveTransaction(pm.getConnection(), customerId, Transaction.TYPE_STANDARD_WEB, new BigDecimal(amountPaid), paymentType, (amountPaid > .001), Math.abs(discountAmount) >= 0.01 ? discountAmount : 0, Math.abs(discountAmount) >= 0.01 ? 5300 : 0, Math.abs(discountAmount) >= 0.01 ? "Channel Discount" : null, 0, null, paymentCurrencyId);

        if(debug)
            ExceptionManager.writeToErrorLog("submitOrder: 130");
        // Selling brand follows the channel kind: Amazon, then eBay, otherwise the brand named
        // after this adapter's channel name.
        if (isAmazonChannel(this.getChannelId(), pm.getConnection()))
        {
            pm.getTransaction().saveSellingBrand(newTransactionId,
                                                 pm.getDomain().getSellingBrandDomainId("Amazon"));

        }
        else if (isEbayShop(this.getChannelId(), pm.getConnection()))
        {
            pm.getTransaction().saveSellingBrand(newTransactionId,
                                                 pm.getDomain().getSellingBrandDomainId("Ebay"));

        }
        else
        {
            pm.getTransaction().saveSellingBrand(newTransactionId,
                                                 pm.getDomain().getSellingBrandDomainId(this.getChannelName()));
        }
        if(debug)
            ExceptionManager.writeToErrorLog("submitOrder: 140");
        // Links the new transaction to this adapter's channel.
        TransactionChannel.addOrUpdateChannelId(pm.getConnection(),
                                                newTransactionId,
                                                this.getChannelId());
        if(debug)
            ExceptionManager.writeToErrorLog("submitOrder: 150");

        // Transaction addresses are saved only when a billing address exists; the delivery address
        // falls back to billing when it has no positive id.
        if (billingAddressId > 0)
        {
            pm.getAddressClsfn().saveAddressClsfn(pm, newTransactionId, billingAddressId, AddressClsfn.ADDRESS_CLSFN_TRANSACTION_ADDRESS, AddressClsfn.ADDRESS_TYPE_BILLING, false);
            pm.getAddressClsfn().saveAddressClsfn(pm, newTransactionId, deliveryAddressId > 0 ? deliveryAddressId : billingAddressId, AddressClsfn.ADDRESS_CLSFN_TRANSACTION_ADDRESS, AddressClsfn.ADDRESS_TYPE_DELIVERY, false);
        }

        System.out.println("downloadTransactions: newTransactionId: " + newTransactionId);
        if(debug)
            ExceptionManager.writeToErrorLog("submitOrder: 160    newTransactionId: " + newTransactionId);
        
        //Stamp the activity table
        if (newTransactionId > 0)
        {
            // The AFN test uses the siteId parameter, while the activity records use the till's
            // site; AFN orders get a second activity record with the extra true flag.
            Activity.createTransactionChannelActivity(pm, channelsTransactionId, newTransactionId, defaultSiteId, this.getChannelCodeIdentifier());
            OrderTracking.updateOrderTrackingStatus(pm, newTransactionId, defaultTillId);
            if (isAmazonAFNSite(pm, pm.getSite().getSiteName(siteId)))
            {
                Activity.createTransactionChannelActivity(pm, channelsTransactionId, newTransactionId, defaultSiteId, this.getChannelCodeIdentifier(), true);
            }
        }
        if(debug)
            ExceptionManager.writeToErrorLog("submitOrder: 170");
        // Allocation runs before the first commit so the transaction and its allocation are
        // committed together. Any failure in this block rolls back what is uncommitted, and sends
        // an alert when the message mentions a closed connection. The finally block restarts the
        // connector on every failure.
        try
        {
            //Now autoAllocate orders for which we have enough stock.
            autoAllocatedOrder(pm, siteId, oim, newTransactionId);
            if(debug)
                ExceptionManager.writeToErrorLog("submitOrder: 180");
            pm.commit();
            if(debug)
                ExceptionManager.writeToErrorLog("submitOrder: 190");
            // Each line's description is replaced with the channel's order item id for its vendor
            // article, so every line of that product in the transaction gets the same text; an SQL
            // error is logged and rethrown into the outer catch.
            if (vaIdOrderItemIdMap != null && vaIdOrderItemIdMap.size() > 0)
            {
                //We need to update the amazon id.
                PreparedStatement stmt = null;
                try
                {
                    Connection conn = pm.getConnection();
                    String sql =
                        "update transaction_line tl set tl.description = ?" +
                        " where tl.transaction_id = ?" +
                        " and tl.vendor_article_id = ?";
                    stmt = conn.prepareStatement(sql);

                    for (int mapVaId : vaIdOrderItemIdMap.keySet())
                    {
                        String description = vaIdOrderItemIdMap.get(mapVaId);
                        System.out.println("sql2321113:" + sql + " [" + description + ", " + newTransactionId + ", " + mapVaId + "]");
                        stmt.setString(1, description);
                        stmt.setInt(2, newTransactionId);
                        stmt.setInt(3, mapVaId);
                        stmt.executeUpdate();

                    }
                }
                catch(java.sql.SQLException ee)
                {
                    ExceptionManager.writeToErrorLog(ee);
                    throw ee;
                }
                finally
                {
                    if( stmt != null)
                    {
                        try
                        {
                            stmt.close();
                        }
                        catch(Exception ev){}
                    }
                }
            }
            if(debug)
                ExceptionManager.writeToErrorLog("submitOrder: 200");
            pm.commit();
            if(debug)
                ExceptionManager.writeToErrorLog("submitOrder: 210");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            ExceptionManager.writeToErrorLog(e);
            try
            {
                pm.rollback();
            }
            catch(Exception e1){}
            try {
                // A null exception message makes this test throw; the catch below logs it and the
                // restart in finally still runs.
                if (e.getMessage().toLowerCase().contains("closed connection")) {
                    ExceptionManager.writeToErrorLog("Closed connection exception detected, restarting interconnect...");
                    String config = FileHelper.readFileToString(new File("configuration.tex"));

                    MailHelper.sendMail("alerts@pos-vendor.example", SystemOption.getConfigToken("name=\"Company Unique Name\"", config) + ":" + SystemOption.getConfigToken("name=\"Till Unique Name\"", config) + " - Closed connection exception detected", " Closed connection exception detected, restarting interconnect \n" + e.getMessage(), false);
                }
           } catch (Exception ee)
           {
               ExceptionManager.writeToErrorLog(ee);
           }finally
           {
                try
                {
                    siteConnect.restart();
                }
                catch(Exception ee){}
           }
        }
        if(debug)
            ExceptionManager.writeToErrorLog("submitOrder: 220");
        return newTransactionId;
    }

    /**
     * Copies the table, stripping the first and last character of every String value, making the
     * inner text SQL-compatible and re-wrapping it in single quotes; other values are copied as
     * they are. Each String must be at least two characters long, or substring throws. For example
     * "'O'Brien'" becomes O'Brien before StringHelper.getSqlCompatibleString is applied.
     */
    private Hashtable<String, Object> removeUnFriendlySqlChars(Hashtable<String, Object> addressValuesOriginal) {
        Hashtable<String, Object> addressValues = new Hashtable();
        for (Iterator<Map.Entry<String, Object>> it = addressValuesOriginal.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry<String, Object> entry = it.next();
            if (entry.getValue() instanceof String)
            {
                String value = entry.getValue().toString();
                //The string is quoted here remove these
                value = value.substring(1,value.length()-1);

                addressValues.put(entry.getKey(), "'" + StringHelper.getSqlCompatibleString(value) + "'");
            }
            else
                addressValues.put(entry.getKey(), entry.getValue());

        }
        return addressValues;
    }

    /**
     * Returns the id of a matching address for the customer, or adds a new one. Before adding,
     * when the address contact equals the customer name ignoring case, as with "Jo Smith" and "JO
     * SMITH", neither being blank or "null", and no contact usage is set, the contact usage is set
     * to the override value. That change is made in the passed table itself.
     */
    private int getAddressId(PersistenceManager pm, int customerId,
            Hashtable<String, Object> customerValues,
            Hashtable<String, Object> addressValues) throws Exception,
            SQLException {
        int addressId = Customer.getAddressIdForMatchedAddress(pm.getConnection(), customerId, addressValues);
           if (addressId <= 0) {
               if (addressValues.containsKey("contact") &&
                   addressValues.containsKey("contact") &&
                       !(addressValues.get("contact") + "").equals("") &&
                       !(addressValues.get("contact") + "").equals("null") &&
                       customerValues.containsKey("name") &&
                       !(customerValues.get("name") + "").equals("") &&
                       !(customerValues.get("name") + "").equals("null") &&
                       (customerValues.get("name") + "").equalsIgnoreCase(addressValues.get("contact") +
                      "") &&
                       (!addressValues.containsKey("contact_usage_domain_id") ||
                       (addressValues.get("contact_usage_domain_id") + "").equals("") ||
                       (addressValues.get("contact_usage_domain_id") + "").equals("null"))

                      ) {
                       addressValues.put("contact_usage_domain_id", new Integer(Address.CONTACT_USAGE_OVERRIDE));
                   }
               addressId = pm.getAddress().add(addressValues);
           }
        return addressId;
    }

	public static Hashtable autoAllocatedOrder(PersistenceManager pm, int siteId, OrderImportModel oim, int transactionId) throws Exception
	{
		// Overload with inclusion type 0 and no forced despatch.
		return autoAllocatedOrder(pm, siteId, oim, transactionId, 0, false);
	}

	/**
	 * Returns null when the transaction does not exist. Otherwise it asks StockManager to allocate
	 * stock for every line of the order model at siteId, and saves and promotes the order only
	 * when every line is fulfilled. A fully allocated order moves to stock-allocated, then to
	 * despatched when forced or when the site is an AFN site. A partly fulfilled order saves
	 * nothing, but its allocations are still returned.
	 */
	public static Hashtable autoAllocatedOrder(PersistenceManager pm, int siteId, OrderImportModel oim, int transactionId, int inclusionType, boolean forceMarkAsDespatched) throws Exception
	{
	//Now autoAllocate orders for which we have enough stock.
        if (! Transaction.isTransactionExists(pm.getConnection(), transactionId)) return null;
	int orderTypeDomainId = OrderTracking.TYPE_STOCK_ALLOCATED;
	int tillOperatorId = 0;
	int tillMode = 1;
	boolean wasOriginallyATillSale = false;
	Hashtable stockAllocations = new Hashtable();
	int orderStatus = TransactionLineStatus.TYPE_STOCK_ALLOCATED;

        StockManager stockManager = new StockManager(pm,
                oim.getConsoleTableModel(),
                stockAllocations,
                transactionId,
                true, orderStatus,
                orderTypeDomainId,
                inclusionType, siteId, null, null);
        // Site guessing when two sites can supply is switched on either by forced despatch or by
        // the fulfilment configuration option.
        if (forceMarkAsDespatched || pm.getSystemOption().getValueBoolean("[ConfigurationOptions, Fulfilment, GuessSiteDuringAutoAllocate]"))
        {
            stockManager.setGuessWhenTwoSitesAvailDuringAutoAllocate(true);
        }
        boolean allFulfilled = stockManager.addStockAllocations();

        stockAllocations = stockManager.getStockAllocations();

        if (allFulfilled)
        {
                                TransactionLineStatus.saveStockAllocation(pm, stockAllocations, null, tillOperatorId);
				TillButtonPanel.promote(pm, orderTypeDomainId, transactionId, tillOperatorId, tillMode, false, wasOriginallyATillSale, oim.getConsoleTableModel(), stockAllocations);
				if (forceMarkAsDespatched || MultiChannelFeedAdapter.isAmazonAFNSite(pm, pm.getSite().getSiteName(siteId)))
                                {
                                    //We need to mark this order as despatched within our software.
                                    TillButtonPanel.promote(pm, OrderTracking.TYPE_DESPATCHED, transactionId, tillOperatorId, tillMode, false, wasOriginallyATillSale, oim.getConsoleTableModel(), stockAllocations);
                                }

        }
        // The returned table is the StockManager's final allocation map, whether or not it was
        // saved.
        return stockAllocations;
   }

}
