/*
 * Reads and writes the channel listing rows of vendor articles (vendor_article_channel) and their
 * per-channel attribute values (vendor_article_chan_attribs), mostly through static methods over a
 * PersistenceManager or Connection. Feed runs call getFeedData or getFeedDataV2 to pick the
 * products and options to send, then saveBatchStatus and the updatePending and updateBatch methods
 * to stamp what the channel returned. Attribute reads go through a one-article static cache, which
 * updateVendorArticleChannelValues, deleteRows and saveDefaultAttributeValuesToDatabaseIfNotExist
 * clear for the article they write. Two more static tables, mandatoryReadOnlyValuesCache and
 * excludeFromSaveCache, must be filled before attribute saves consult them. Some methods commit or
 * roll back the shared connection themselves; others leave that to the caller.
 */
package co.obvanex.persistence;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Pair;
import co.obvanex.ui.backoffice.stockedit.MultiChannelAttributesTabPanel;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import co.obvanex.interconnect.SiteConnect;
import co.obvanex.model.utils.helpers.HTMLHelper;
import co.obvanex.model.utils.multichannel.MagentoFeed;
import co.obvanex.model.utils.multichannel.MultiChannelFeedAdapter;
import co.obvanex.model.utils.multichannel.MultiChannelFeedRecord;
import co.obvanex.model.utils.Triplet;
import co.obvanex.model.utils.multichannel.ReturnedKeyListingValuesType;
import java.math.BigDecimal;
import java.util.Iterator;
import java.util.HashMap;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.model.utils.multichannel.AmazonFeed;
import co.obvanex.model.utils.multichannel.AmazonFeedSchemaHelper;
import co.obvanex.model.utils.data.DataTable;
import java.math.RoundingMode;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * This class holds persistence helpers for vendor article channel records, used when building and
 * stamping multichannel feeds.
 *
 * Static helpers that read and write vendor_article_channel rows through the connection held by
 * the given PersistenceManager.
 *
 * Reads and writes per-channel attribute values of vendor articles in vendor_article_chan_attribs.
 * Attribute names are stored as domain ids and resolved through domain_data.
 *
 * Builds the read-only channel attribute values for a product and its parents, and records batch
 * submit results on vendor_article_channel.
 *
 * Static helpers over vendor_article_channel rows, which tie a vendor article to a channel with a
 * channel SKU, feed type and submit status. Methods taking a Connection never commit, and the
 * insert and delete helpers leave the commit to the caller.
 */
public class VendorArticleChannel extends AbstractPersistenceObject {

    /**
     * Passed to the base class as the table name and concatenated into the SQL of the two instance
     * queries. ID_GENERATOR_NAME is built from its value when the class loads, giving
     * gen_vendor_article_channel_id, so reassigning this public field later leaves the generator
     * name as it was.
     */
    public static String TABLE_NAME = "vendor_article_channel";

    /**
     * Column names used for the base class's column list and in the instance SQL. CHANNEL_SKU also
     * serves as a node map key in the category tree, and its upper-case form as the DataTable
     * column name there. VENDOR_ARTICLE_CLSFN_ID and CHANNEL_SKU are not among the eleven columns
     * registered in the constructor.
     */
    public static String VENDOR_ARTICLE_CHANNEL_ID = "vendor_article_channel_id";
    public static String VENDOR_ARTICLE_ID = "vendor_article_id";
    public static String VENDOR_ARTICLE_CLSFN_ID = "vendor_article_clsfn_id";
    public static String CHANNEL_SKU = "channel_sku";
    public static String CHANNEL_ID = "channel_id";
    public static String BATCH_ID = "batch_id";
    public static String BATCH_ITEM_ID = "batch_item_id";
    public static String LAST_SUCCESSFUL_SUBMIT = "last_successful_submit";
    public static String LAST_SUBMIT = "last_submit";
    public static String LAST_SUBMIT_STATUS = "last_submit_status";
    public static String SUBMIT_TYPE = "submit_type"; //1 update, 2 delete, 3 partial update
    public static String RESPONSE_STATUS = "response_status";  //0 err; 1 pending; 2 success; 3 expired
    public static String FEED_TYPE_ID = "feed_type_id";

    /**
     * Values of response_status. updateAgedListingsAsExpired moves rows in states 0, 1 and 2 to 3,
     * saveBatchStatus inserts rows only for returned states 0, 1 and 2, and
     * getBatchIdBatchItemIdAndListingExpiry ignores state 3. Several SQL strings below use the
     * bare numbers rather than these names, so a search for the names alone does not find every
     * use.
     */
    public static final int RESPONSE_STATUS_ERROR = 0;
    public static final int RESPONSE_STATUS_PENDING = 1;
    public static final int RESPONSE_STATUS_COMPLETE = 2;
    public static final int RESPONSE_STATUS_EXPIRED = 3;
    /**
     * Values of submit_type. saveBatchStatus writes DELETE when its productTypeId is 6 and UPDATE
     * otherwise; getPendingBatchIds and getBatchIdForAllFeedPendingProducts select only UPDATE
     * rows.
     */
    public static final int SUBMIT_TYPE_UPDATE = 1;
    public static final int SUBMIT_TYPE_DELETE = 2;
    public static final int SUBMIT_TYPE_PARTIALUPDATE = 3;

    /**
     * Per-article attribute cache: vendor article id to a map from attribute description to saved
     * value, filled by getSavedValue. addToAttributesCache drops one other article each time it
     * adds a new one, so it holds a single article at a time. The key ignores the channel, so an
     * entry reflects whichever channel getSavedValue was asked for when it filled the entry, until
     * removeFromAttributesCache clears it.
     */
    private static Hashtable<Integer, Hashtable<String, String>> multiChannelAttributesCache = new Hashtable<Integer, Hashtable<String, String>>();
    /**
     * Mandatory values of the product last passed to cacheMandatoryReadOnlyValues, keyed by feed
     * element path such as Product.DescriptionData.Title. updateVendorArticleChannelValues
     * compares incoming descriptions against it, and recurseGetMandatoryReadOnlyValues falls back
     * to its Product.ProductData entry.
     */
    public static Hashtable<String, String> mandatoryReadOnlyValuesCache = new Hashtable<String, String>();
    /**
     * saveBatchStatus passes this same name as a literal to getGeneratedId, so both must stay
     * equal.
     */
    public final static String ID_GENERATOR_NAME = new StringBuilder("gen_").append(TABLE_NAME).append("_id").toString();

    /**
     * Feed element paths that attribute saves skip. The two build methods replace the list;
     * getMandatoryReadOnlyValues appends VariationTheme and Parentage to whichever list is
     * current, so those names stay excluded, possibly listed more than once, until the next build
     * call.
     */
    public static ArrayList<String> excludeFromSaveCache = new ArrayList<String>();

    /**
     * Registers this table's metadata with AbstractPersistenceObject: table, id generator, eleven
     * columns with eleven labels in the same order, and the primary key column.
     */
    public VendorArticleChannel(PersistenceManager persistenceManager) throws Exception {
        super(persistenceManager);
        setTableName(TABLE_NAME);
        setIDGeneratorName(ID_GENERATOR_NAME);

        setColumnList(new String[]{VENDOR_ARTICLE_CHANNEL_ID, VENDOR_ARTICLE_ID, CHANNEL_ID, BATCH_ID, BATCH_ITEM_ID, LAST_SUCCESSFUL_SUBMIT,
                LAST_SUBMIT, LAST_SUBMIT_STATUS, RESPONSE_STATUS, FEED_TYPE_ID, SUBMIT_TYPE});
        setColumnLabelsList(new String[]{"Vendor Article Channel Id", "Vendor Article Id", "Channel Id", "Batch Id", "Batch Item Id", "Last Successful Submit",
                "Last Submit", "Last Submit Status", "Response Status", "Feed Type Id", "Submit Type"});
        setPrimaryKeyColumnName(VENDOR_ARTICLE_CHANNEL_ID);
    }

    /**
     * Returns batch_item_id of a row for this vendor article and channel through the manager's
     * connection, or 0 when none matches; with several matches the first row the database returns
     * is used, as the query has no ORDER BY. The static getChannelSpecificCategoryId below walks
     * the classification chain instead of reading one row.
     */
    public int getChannelSpecificCategoryId(int channelId, int vendorArticleId) throws SQLException {
        int channelSpecificCategoryId = 0;
        Statement stmt = null;
        String sql = new StringBuilder().append("select ").append(BATCH_ITEM_ID)
                .append(" from ")
                .append(TABLE_NAME)
                .append(" where ").append(VENDOR_ARTICLE_ID).append("=").append(vendorArticleId)
                .append(" and ").append(CHANNEL_ID).append("=").append(channelId).toString();
        try {
            // Closing the statement in finally also closes its ResultSet, as JDBC requires, so rs
            // needs no close of its own.
            stmt = getPersistenceManager().getConnection().createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            System.out.println(new StringBuilder().append("sql121211212121: ").append(sql).toString());
            if (rs.next()) {
                channelSpecificCategoryId = (int) rs.getLong(1);
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
            // The error is printed and rethrown, so callers see every SQL failure; a close error
            // in finally is swallowed so it cannot replace it.
            throw ex;
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }
            } catch (SQLException exception) {
            }
        }
        return channelSpecificCategoryId;
    }


    /**
     * Same lookup keyed by classification record: returns vendor_article_channel_id of a row for
     * vendorArticleClsfnId on channelId, 0 when none, rethrowing SQL errors.
     */
    public int getVendorArticleChannelId(int channelId, int vendorArticleClsfnId) throws SQLException {
        int vendorArticleChannelId = 0;
        Statement stmt = null;
        String sql = new StringBuilder().append("select ").append(VENDOR_ARTICLE_CHANNEL_ID)
                .append(" from ")
                .append(TABLE_NAME)
                .append(" where ").append(VENDOR_ARTICLE_CLSFN_ID).append("=").append(vendorArticleClsfnId)
                .append(" and ").append(CHANNEL_ID).append("=").append(channelId).toString();
        try {
            stmt = getPersistenceManager().getConnection().createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            if (rs.next()) {
                vendorArticleChannelId = rs.getInt(1);
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }
            } catch (SQLException exception) {
            }
        }
        return vendorArticleChannelId;
    }

    /**
     * Marks as expired (3) every row of the channel in state 0, 1 or 2 whose
     * last_successful_submit_expires is at or before feedStartedDate; a row with a null expiry
     * never matches, since a comparison with NULL is not true in SQL. Example: expiry yesterday,
     * feed started today, status 2 becomes 3. Nothing is committed here.
     */
    public void updateAgedListingsAsExpired(int channelId, Date feedStartedDate) throws SQLException {
        String sql = new StringBuilder().append("UPDATE vendor_article_channel vac")
                .append(" set vac.response_status = 3 WHERE vac.response_status in ")
                .append("(").append(RESPONSE_STATUS_COMPLETE).append(", ").append(RESPONSE_STATUS_ERROR).append(", ").append(RESPONSE_STATUS_PENDING).append(")")
                .append(" AND vac.last_successful_submit_expires <= ? ")
                .append(" AND vac.channel_id = ").append(channelId).toString();
        Connection conn = null;
        PreparedStatement pstmt = null;
        try {
            conn = getPersistenceManager().getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setTimestamp(1, new Timestamp(feedStartedDate.getTime()));
            System.out.println(new StringBuilder().append("updateAgedListingsAsExpired: sql: ").append(sql).toString());
            pstmt.executeUpdate();
        } catch (SQLException ex) {
            ex.printStackTrace();
            try {
                // Rollback discards all uncommitted work on the shared connection, not just this
                // update, before the exception is rethrown.
                conn.rollback();
            } catch (SQLException sqle) {
            }
            throw ex;
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                    pstmt = null;
                }
            } catch (SQLException exception) {
            }
        }
    }
    /**
     * These three paths are among the values recurseGetMandatoryReadOnlyValues derives from
     * product data, so excluding them keeps the derived SKU, title and browse node from being
     * stored as channel attributes. The description is not listed;
     * updateVendorArticleChannelValues skips it only while it equals the derived value.
     */
    public static void buildAmazonExcludeFromSaveCache() {
        excludeFromSaveCache = new ArrayList<String>();
        excludeFromSaveCache.add("Product.SKU");
        excludeFromSaveCache.add("Product.DescriptionData.Title");
        excludeFromSaveCache.add("Product.DescriptionData.RecommendedBrowseNode[0]");
    }

    /**
     * An empty list excludes nothing, but getMandatoryReadOnlyValues may still append to it later.
     */
    public static void buildEbayExcludeFromSaveCache() {
        excludeFromSaveCache = new ArrayList<String>();
    }

    /**
     * Delegates with the panel's channelId field; nothing else of the panel is read.
     */
    public static void updateMultichannelAttributesTemplate(
            Statement stmt, int tempRecordsGroupId, MultiChannelAttributesTabPanel multiChannelAttributesTabPanel, int templateVaId) throws SQLException {
        updateMultichannelAttributesTemplate(stmt, tempRecordsGroupId, multiChannelAttributesTabPanel.channelId, templateVaId);
    }

    /**
     * Copies a template article's attributes on a channel to the vendor articles listed in
     * temp_record_list under tempRecordsGroupId. For each template attribute the matching rows of
     * all targets are deleted, then one row per target is inserted, so attributes the template
     * lacks are left as they were. Example: 2 template attributes and 3 targets give 2 deletes and
     * 6 inserts. Work runs on stmt's connection and is not committed here; an empty template
     * returns before any change.
     */
    public static void updateMultichannelAttributesTemplate(
            Statement stmt, int tempRecordsGroupId, int channelId, int templateVaId) throws SQLException {
        System.out.println(">>>>>>>VendorArticleChannel.updateMultichannelAttributesTemplate");
        removeFromAttributesCache(templateVaId);
        String sql = new StringBuilder().append("select vacha.article_attrib_name, vacha.article_attrib_value from vendor_article_chan_attribs vacha ")
                .append("where vacha.vendor_article_id = ").append(templateVaId).append(" and vacha.channel_id = ").append(channelId).toString();
        // All template pairs are read into a list first, because executing the next query on the
        // same Statement closes this ResultSet.
        ResultSet rs = stmt.executeQuery(sql);
        ArrayList<Pair> attribValuePairs = new ArrayList<Pair>();
        while (rs.next()) {
            attribValuePairs.add(new Pair(rs.getString(1), rs.getString(2)));
        }
        System.out.println(new StringBuilder().append("attribValuePairs: ").append(attribValuePairs).toString());
        if (attribValuePairs.isEmpty()) {
            return;
        }
        // Only group members whose article type domain id is 1010 or 1016 become targets; other
        // members of the group are neither deleted from nor written.
        sql = new StringBuilder().append("select trl.id ")
                .append(" from temp_record_list trl inner join vendor_article va on va.vendor_article_id = trl.id ")
                .append("inner join article a on a.article_id = va.article_id where a.article_type_domain_id in (")
                .append(1010)
                .append(",").append(1016)
                .append(") and trl.group_id = ").append(tempRecordsGroupId)
                .toString();
        // Target ids are collected before any deletes; the delete's subquery repeats the same
        // filter, so the rows removed and the rows reinserted cover the same articles.
        ArrayList<Long> targetIds = new ArrayList<Long>();
        rs = stmt.executeQuery(sql);
        while (rs.next()) {
            targetIds.add(rs.getLong(1));
        }
        String deleteSql = new StringBuilder().append("delete from vendor_article_chan_attribs where article_attrib_name = ? and channel_id = ")
                .append(channelId)
                .append(" and vendor_article_id in (select trl.id from temp_record_list trl inner join vendor_article va on va.vendor_article_id = trl.id ")
                .append("inner join article a on a.article_id = va.article_id where a.article_type_domain_id in (")
                .append(1010)
                .append(",").append(1016)
                .append(") and trl.group_id = ").append(tempRecordsGroupId)
                .append(")").toString();
        String insertSql = new StringBuilder().append("insert into vendor_article_chan_attribs (article_attrib_name, article_attrib_value, channel_id, vendor_article_id) ")
                .append("values (?, ?, ").append(channelId).append(", ?)")
                .toString();
        // The prepared statements come from stmt's connection so they share the caller's
        // transaction.
        Connection conn = stmt.getConnection();
        PreparedStatement deleteStmt = null;
        PreparedStatement insertStmt = null;
        try {
            deleteStmt = conn.prepareStatement(deleteSql);
            insertStmt = conn.prepareStatement(insertSql);
            for (Pair attribValuePair : attribValuePairs) {
                String attribId = (String) attribValuePair.get(0);
                String attribValue = (String) attribValuePair.get(1);
                //first delete
                deleteStmt.setString(1, attribId);
                // Deleting first means running the template copy again replaces the targets' rows
                // rather than adding a second copy of each.
                deleteStmt.executeUpdate();

                //then add
                for (Long targetId : targetIds) {
                    insertStmt.setString(1, attribId);
                    insertStmt.setString(2, attribValue);
                    insertStmt.setLong(3, targetId);
                    insertStmt.executeUpdate();
                }
            }
        } finally {
            try {
                if (deleteStmt != null) {
                    deleteStmt.close();
                }
            } catch (SQLException exception) {
            }
            try {
                if (insertStmt != null) {
                    insertStmt.close();
                }
            } catch (SQLException exception) {
            }
        }
    }

    /**
     * Saves one attribute value of a vendor article on a channel and commits conn. Names in
     * excludeFromSaveCache are ignored, and Product.DescriptionData.Description is ignored while
     * it equals the cached mandatory description, so a derived description is not stored as an
     * override. Failures are rolled back, logged and not rethrown, so callers get no signal that
     * the save failed.
     */
    public static void updateVendorArticleChannelValues(Connection conn, int vendorArticleId, String articleElementName, String fieldValue, int channelId) {
        if (excludeFromSaveCache != null) {
            if (excludeFromSaveCache.contains(articleElementName)) return;
        }
        if (mandatoryReadOnlyValuesCache.containsKey(articleElementName)) {
            if (mandatoryReadOnlyValuesCache.get(articleElementName).equals(fieldValue)) {
                if (articleElementName.equalsIgnoreCase("Product.DescriptionData.Description")) {
                    return;
                }
            }
        }
        String originalFieldValue = null;
        Statement stmt = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            String sql;
            stmt = conn.createStatement();
            // Attribute names are stored as the domain id from Domain.getChannelAttributeId,
            // written as quoted text in the SQL below.
            int attribId = Domain.getChannelAttributeId(stmt, articleElementName);
            sql = new StringBuilder().append("select vac.ARTICLE_ATTRIB_VALUE from VENDOR_ARTICLE_CHAN_ATTRIBS vac\n")
                    .append(" where vendor_article_id = ").append(vendorArticleId).append("\n ")
                    .append("   and channel_id = ").append(channelId).append("\n")
                    .append("   and article_attrib_name = '").append(attribId).append("'")
                    .toString();
            System.out.println(new StringBuilder().append("sql4354l: ").append(sql).toString());
            rs = stmt.executeQuery(sql);
            if (rs.next()) {
                originalFieldValue = rs.getString(1);
            }
            // Only a row found with a different value is updated; when the select finds no value
            // the insert branch runs, and an equal value falls through to the commit without
            // writing. String.valueOf turns a null fieldValue into the text null.
            if ((originalFieldValue != null) && !originalFieldValue.equals(fieldValue)) {
                sql = new StringBuilder().append("update VENDOR_ARTICLE_CHAN_ATTRIBS \n")
                        .append("   set ARTICLE_ATTRIB_VALUE = ?,\n")
                        .append("       last_upload = ?\n")
                        .append(" where channel_id = ").append(channelId).append("\n")
                        .append("   and vendor_article_id = ").append(vendorArticleId).append("\n")
                        .append("   and article_attrib_name = '")
                        .append(attribId).append("'").toString();
                pstmt = conn.prepareStatement(sql);
                // last_upload gets the current time on both the update and the insert.
                Timestamp timeStamp = new Timestamp(new Date().getTime());
                pstmt.setString(1, String.valueOf(fieldValue));
                pstmt.setTimestamp(2, timeStamp);
                pstmt.executeUpdate();
            } else if (originalFieldValue == null) {
                sql = new StringBuilder().append("insert into VENDOR_ARTICLE_CHAN_ATTRIBS \n")
                        .append("(VENDOR_ARTICLE_CHAN_ATTRIB_ID, vendor_article_id, channel_id,ARTICLE_ATTRIB_NAME,ARTICLE_ATTRIB_VALUE,last_upload)\n")
                        .append("values (NULL,").append(vendorArticleId).append(",").append(channelId).append(",'").append(attribId)
                        .append("',?,?)").toString();
                pstmt = conn.prepareStatement(sql);
                Timestamp timeStamp = new Timestamp(new Date().getTime());
                pstmt.setString(1, String.valueOf(fieldValue));
                pstmt.setTimestamp(2, timeStamp);
                pstmt.executeUpdate();
            }
            // The commit runs even when nothing was written, so it also commits any earlier
            // uncommitted work on conn; the cache entry is then dropped so getSavedValue rereads
            // the article.
            conn.commit();
            removeFromAttributesCache(vendorArticleId);
        } catch (Exception e) {
            try {
                conn.rollback();
            } catch (Exception ex) {
            }
            e.printStackTrace();
            ExceptionManager.writeToErrorLog(e);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Deletes every attribute row of a vendor article on a channel, commits, and drops the article
     * from the attribute cache; a failure is logged and rolled back rather than thrown.
     */
    public static void deleteRows(PersistenceManager pm, int vendor_article_id, int channelId) {
        String sql = new StringBuilder().append("delete from VENDOR_ARTICLE_CHAN_ATTRIBS vac\n")
                .append(" where vendor_article_id = ").append(vendor_article_id).append("\n ")
                .append("   and channel_id = ").append(channelId).toString();
        Statement stmt = null;
        try {
            stmt = pm.getConnection().createStatement();
            stmt.executeUpdate(sql);
            pm.commit();
            removeFromAttributesCache(vendor_article_id);
        } catch (SQLException e) {
            e.printStackTrace();
            ExceptionManager.writeToErrorLog(e);
            try {
                pm.rollback();
            } catch (SQLException sqle) {
            }
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }
            } catch (SQLException e) {
            }
        }
    }

    /**
     * Returns the distinct batch ids on a channel that have update rows still pending (submit type
     * 1, status 1); on failure the ids read before it are returned and the error logged.
     */
    public static ArrayList<Long> getPendingBatchIds(PersistenceManager pm, int channelId) {
        ArrayList<Long> pendingBatchIds = new ArrayList<Long>();
        String sql = new StringBuilder().append("select distinct batch_id from vendor_article_channel where submit_type = ").append(SUBMIT_TYPE_UPDATE).append(" ")
                .append("and response_status = ").append(RESPONSE_STATUS_PENDING).append(" and channel_id = ").append(channelId).toString();
        Statement stmt = null;
        try {
            stmt = pm.getConnection().createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            while (rs.next()) {
                pendingBatchIds.add(rs.getLong(1));
            }
            // Committing after a read ends the transaction on the shared connection, which also
            // commits any writes still open on it.
            pm.commit();
        } catch (SQLException e) {
            e.printStackTrace();
            ExceptionManager.writeToErrorLog(e);
            try {
                pm.rollback();
            } catch (SQLException sqle) {
            }
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }
            } catch (SQLException e) {
            }
        }
        return pendingBatchIds;
    }

	// Builds the inclusion lists of multi-channel feed records and their options for a given feed type,
	// using SQL chosen by feed type and channel, then filters the results.
	public static Pair getFeedDataV2(PersistenceManager pm, int rootVendorArticleId, int feedTypeId, int dataTypeId, int vendorArticleClsfnId, int groupId
			, int channelId, int siteId, Date feedStartedDate, boolean includeOutOfStockProducts, String channelCodeIdentifier) throws SQLException {

		// The two result lists: products, one per classification record and vendor article pair,
		// and their options, appended for every accepted product row. They are returned as
		// elements 0 and 1 of the Pair and stay empty for a feed type the switch does not handle.
		ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords = new ArrayList<MultiChannelFeedRecord>();
		ArrayList<MultiChannelFeedRecord> multiChannelFeedRecordOptions = new ArrayList<MultiChannelFeedRecord>();

		PreparedStatement pstmt = null;
		// Extra joins so that tag changes also include the product in the update feed
		String tagListSql = "";
		// Only feed type 10 uses these; they stay empty otherwise. For EBAY they add a product
		// whose list class entry in one of three named tag sets changed since the channel's last
		// successful feed. For MAGENTO the tag sets come from MagentoFeed.getTagSetsToSync and are
		// spliced in as returned, and a product with an external_ref row of type 1304 but no
		// changed tag entry is also added. channelCodeIdentifier must not be null for type 10, as
		// equals is called on it.
		String tagListSqlWhereClause = "";
		if(feedTypeId == 10){
			if(channelCodeIdentifier.equals("EBAY")) {
				tagListSql = "  LEFT OUTER JOIN list_class_clsfn lcc on lcc.object_id = leafva.vendor_article_id and lcc.updated_on >= c.last_successful_feed_date "
						+ "  LEFT OUTER JOIN list_class lc on lcc.list_class_id = lc.list_class_id "
						+ "  LEFT OUTER JOIN list_class_hdr lch on lc.list_class_hdr_id = lch.list_class_hdr_id and upper(lch.description) in ('EBAY SHOP CUSTOM CATEGORIES','EBAY LISTING TEMPLATES', 'EBAY POSTAGE DISCOUNT RULES') ";
				tagListSqlWhereClause = " or lcc.list_class_clsfn_id is not null ";	
			}
			else if(channelCodeIdentifier.equals("MAGENTO")) {
				String tagSetValues = MagentoFeed.getTagSetsToSync(pm);
				if(!tagSetValues.equals("")) {
					tagListSql = "  LEFT OUTER JOIN list_class_clsfn lcc on lcc.object_id = leafva.vendor_article_id and lcc.updated_on >= c.last_successful_feed_date "
							+ "  LEFT OUTER JOIN list_class lc on lcc.list_class_id = lc.list_class_id "
							+ "  LEFT OUTER JOIN list_class_hdr lch on lc.list_class_hdr_id = lch.list_class_hdr_id and lch.description in (" + tagSetValues + ") "
							+ "  LEFT OUTER JOIN external_ref er on er.object_id = leafva.vendor_article_id and er.object_type_domain_id = " + 1304;					

					tagListSqlWhereClause = " or lcc.list_class_clsfn_id is not null or (er.object_id is not null and lcc.list_class_clsfn_id is null) ";
				}
			}
		}
		try {

			String sql = "";
			// Each case builds a query of 15 columns in the order read below by position; a type
			// without a case leaves sql empty, so no query runs and both lists come back empty.
			switch(feedTypeId){
			case 0:
				// Case 0 reads one classification record by id. The left join to this channel's
				// rows can repeat it, and FIRST 1 with ORDER BY created_on desc keeps the row
				// joined to the newest channel record.
				sql = " SELECT FIRST 1 mva.vendor_article_id,"
						+ "    vacl.vendor_article_clsfn_id,\n"
						+ "    0,"
						+ "    0,"
						+ "    mva.vendor_article_id,\n"
						+ "    mva.vendor_article_code,\n"
						+ "    case when vacl.override_short_description is not null then vacl.override_short_description else mva.short_description end,\n"
						+ "    case when vacl.override_price is not null then vacl.override_price else mva.price end,\n"
						+ "    vacl.option_id,\n"
						+ "    vacl.override_quantity,\n" // override quantity
						+ "   vacl.vendor_article_id1,\n" // master vendor_article_id
						+ "    ma.full_text_blob_storage_id,\n"
						+ "    ma.picture_blob_storage_id,\n"
						+ " \tcase when ma.weight > 0 then ma.weight else 0 end," // product weight
						+ "   0\n" // clsfn_status
						+ "  FROM vendor_article_clsfn vacl \n"
						+ "   INNER JOIN vendor_article mva on mva.vendor_article_id = vacl.vendor_article_id2 \n"
						+ "   INNER JOIN article ma ON ma.article_id = mva.article_id AND ma.article_type_domain_id IN (1010,1016) \n"
						+ "   LEFT OUTER JOIN vendor_article_channel mvac ON mvac.vendor_article_clsfn_id = vacl.vendor_article_clsfn_id and mvac.channel_id = " + channelId + " "
						+ "   LEFT OUTER JOIN channel c ON c.channel_id = mvac.channel_id \n"
						+ " WHERE vacl.vendor_article_clsfn_id = " + vendorArticleClsfnId + " ORDER BY mvac.created_on desc ";
				break;

			case 6:
				// Case 6 picks status-2 rows on the channel for articles of type domain 1010 whose
				// classification chain, followed up to twelve parent levels, never reaches
				// rootVendorArticleId. A missing level becomes -1, which no real id equals.
				// Example: parents 50 then 7; root 7 excludes the row, root 99 keeps it. Ancestors
				// beyond twelve levels are not checked.
				sql = "select distinct  va.vendor_article_id,  vach.vendor_article_clsfn_id,  0,  0,  va.vendor_article_id,  va.vendor_article_code,"
						+ "  null short_description,  0 price,  0 option_id,  0 override_quantity,  0 vendor_article_id1,  a.full_text_blob_storage_id,"
						+ "  a.picture_blob_storage_id,  case when a.weight > 0 then a.weight else 0 end, 0 "
						+ " from vendor_article_channel vach "
						+ "            INNER JOIN vendor_article va on va.vendor_article_id = vach.vendor_article_id "
						+ "            INNER JOIN article a ON a.article_id = va.article_id AND a.article_type_domain_id = 1010 "
						// Records whose parent chain does not contain rootVendorArticleId are exported;
						// records below rootVendorArticleId are excluded.
						+ "            LEFT OUTER JOIN vendor_article_clsfn vac1 ON vac1.vendor_article_clsfn_id = vach.vendor_article_clsfn_id " // level 1
						+ "            LEFT OUTER JOIN vendor_article_clsfn vac2 ON vac2.vendor_article_id2 = vac1.vendor_article_id1 "	// level 2
						+ "            LEFT OUTER JOIN vendor_article_clsfn vac3 ON vac3.vendor_article_id2 = vac2.vendor_article_id1 "	// level 3
						+ "            LEFT OUTER JOIN vendor_article_clsfn vac4 ON vac4.vendor_article_id2 = vac3.vendor_article_id1 "	// level 4
						+ "            LEFT OUTER JOIN vendor_article_clsfn vac5 ON vac5.vendor_article_id2 = vac4.vendor_article_id1 "	// level 5
						+ "            LEFT OUTER JOIN vendor_article_clsfn vac6 ON vac6.vendor_article_id2 = vac5.vendor_article_id1 "	// level 6
						+ "            LEFT OUTER JOIN vendor_article_clsfn vac7 ON vac7.vendor_article_id2 = vac6.vendor_article_id1 "	// level 7
						+ "            LEFT OUTER JOIN vendor_article_clsfn vac8 ON vac8.vendor_article_id2 = vac7.vendor_article_id1 "	// level 8
						+ "            LEFT OUTER JOIN vendor_article_clsfn vac9 ON vac9.vendor_article_id2 = vac8.vendor_article_id1 "	// level 9
						+ "            LEFT OUTER JOIN vendor_article_clsfn vac10 ON vac10.vendor_article_id2 = vac9.vendor_article_id1 "	// level 10
						+ "            LEFT OUTER JOIN vendor_article_clsfn vac11 ON vac11.vendor_article_id2 = vac10.vendor_article_id1 "	// level 11
						+ "            LEFT OUTER JOIN vendor_article_clsfn vac12 ON vac12.vendor_article_id2 = vac11.vendor_article_id1 "	// level 12
						+ " where vach.response_status = " + 2 + "  AND vach.channel_id = " + channelId
						+ "  AND " + "  (vac1.vendor_article_clsfn_id is null "
						+ "   OR " + "   ( "
						+ "    (case when vac1.vendor_article_id1 is null then -1 else vac1.vendor_article_id1 end <> " + rootVendorArticleId + ") and "
						+ "    (case when vac2.vendor_article_id1 is null then -1 else vac2.vendor_article_id1 end <> " + rootVendorArticleId + ") and "
						+ "    (case when vac3.vendor_article_id1 is null then -1 else vac3.vendor_article_id1 end <> " + rootVendorArticleId + ") and "
						+ "    (case when vac4.vendor_article_id1 is null then -1 else vac4.vendor_article_id1 end <> " + rootVendorArticleId + ") and "
						+ "    (case when vac5.vendor_article_id1 is null then -1 else vac5.vendor_article_id1 end <> " + rootVendorArticleId + ") and "
						+ "    (case when vac6.vendor_article_id1 is null then -1 else vac6.vendor_article_id1 end <> " + rootVendorArticleId + ") and "
						+ "    (case when vac7.vendor_article_id1 is null then -1 else vac7.vendor_article_id1 end <> " + rootVendorArticleId + ") and "
						+ "    (case when vac8.vendor_article_id1 is null then -1 else vac8.vendor_article_id1 end <> " + rootVendorArticleId + ") and "
						+ "    (case when vac9.vendor_article_id1 is null then -1 else vac9.vendor_article_id1 end <> " + rootVendorArticleId + ") and "
						+ "    (case when vac10.vendor_article_id1 is null then -1 else vac10.vendor_article_id1 end <> " + rootVendorArticleId + ") and "
						+ "    (case when vac11.vendor_article_id1 is null then -1 else vac11.vendor_article_id1 end <> " + rootVendorArticleId + ") and "
						+ "    (case when vac12.vendor_article_id1 is null then -1 else vac12.vendor_article_id1 end <> " + rootVendorArticleId + ")"
						+ "   ) "
						+ "  ) ";
				break;

			case 7:
				// Case 7 selects leaves of the root's tree with stock activity at any fulfilment
				// site since the channel's last successful feed: a vendor_article_site update, a
				// status of type 5910, a stock movement, a changed leaf override quantity, or a
				// stock movement on an article of the same list class. The site list is spliced
				// into the SQL as returned; if building it fails, only siteId is used.
				String fulfilmentSiteList = siteId + "";
				try {
					fulfilmentSiteList = pm.getSiteClsfn().getFulfillmentSiteList(siteId, false);
				}
				catch(Exception ex) {
					ex.printStackTrace();
					ExceptionManager.writeToErrorLog(ex);
					fulfilmentSiteList = siteId + ""; // if there is any error generating fulfill sites list, just use the selected site id
				}
				sql = " select distinct"
						+ "   masterva.vendor_article_id,"
						+ "   mastervac.vendor_article_clsfn_id,"
						+ "   0,"
						+ "   0,"
						+ "   leafva.vendor_article_id,"
						+ "   leafva.vendor_article_code,"
						+ "   case when mastervac.override_short_description is not null then mastervac.override_short_description else leafva.short_description end,"
						+ "   case when mastervac.override_price is not null then mastervac.override_price else leafva.price end,"
						+ "   mastervac.option_id,"
						// Export option quantity first (if no option quantity then export style quantity)
						+ "   case when leafvac.override_quantity is not null then leafvac.override_quantity else mastervac.override_quantity end override_quantity," // override qty
						+ " \n  mastervac.vendor_article_id1,"	// master vendor_article_id
						+ "   case when leafa.full_text_blob_storage_id is not null then leafa.full_text_blob_storage_id else mastera.full_text_blob_storage_id end,"
						+ "   case when leafa.picture_blob_storage_id is not null then leafa.picture_blob_storage_id else mastera.picture_blob_storage_id end,"
						+ " \tcase when leafa.weight > 0 then leafa.weight else 0 end," // product weight
						+ "  0" // clsfn_status
						+ " "
						+ " from SP_QUICK_TREE(" + rootVendorArticleId + ",1) sp "
						+ "  inner join vendor_article masterva on masterva.vendor_article_id = sp.master_vendor_article_id "
						+ "  inner join vendor_article_clsfn mastervac on mastervac.vendor_article_clsfn_id = sp.master_vendor_article_clsfn_id "
						+ "  inner join article mastera on mastera.article_id = masterva.article_id "
						+ "  inner join vendor_article leafva on leafva.vendor_article_id = sp.leaf_vendor_article_id "
						+ "  inner join article leafa on leafa.article_id = leafva.article_id "
						+ "  inner join channel c on c.channel_id = " + channelId
						// Export option quantity first (if no option quantity then export style quantity)
						+ "  LEFT OUTER JOIN vendor_article_clsfn leafvac on leafvac.vendor_article_id2 = leafva.vendor_article_id \n"
						+ "  LEFT OUTER JOIN vendor_article_site mvas ON mvas.vendor_article_id = leafva.vendor_article_id AND mvas.site_id in (" + fulfilmentSiteList + ") AND mvas.updated_on >= c.last_successful_feed_date "
						+ "  LEFT OUTER JOIN transaction_line_status mtls ON mtls.vendor_article_id = leafva.vendor_article_id AND mtls.site_id in (" + fulfilmentSiteList + ") AND mtls.tran_line_status_type_domain_id = " + 5910
						+ " AND mtls.updated_on >= c.last_successful_feed_date "
						+ "  LEFT OUTER JOIN list_class_hdr lch on  lch.object_id = leafva.vendor_article_id and lch.list_class_hdr_type_domain_id = 5101 and lch.list_class_hdr_clsfn_domain_id = 5150"
						+ " "
						+ "  LEFT OUTER JOIN list_class lc on lc.list_class_hdr_id = lch.list_class_hdr_id "
						+ "  LEFT OUTER JOIN list_class_clsfn lcc on lcc.list_class_id = lc.list_class_id and lcc.object_id = leafva.vendor_article_id "
						+ " and lcc.list_class_type_domain_id = 5102 and lcc.list_class_clsfn_domain_id=5150 "
						+ "  LEFT OUTER JOIN transaction_line tl on tl.vendor_article_id = lcc.object_id "
						+ "  LEFT OUTER JOIN transaction_line_status tls on tls.transaction_line_id = tl.transaction_line_id and tls.tran_line_status_type_domain_id = 5910 and tls.site_id in (" + fulfilmentSiteList + ") AND tls.updated_on >= c.last_successful_feed_date "
						+ " WHERE (mvas.vendor_article_site_id is not null or mtls.transaction_line_status_id is not null or exists(select 1 from stock_movement sm where sm.article_id = leafa.article_id and sm.updated_on >= c.last_successful_feed_date and sm.site_id in (" + fulfilmentSiteList + "))) \n"
						// Export option quantity first (if no option quantity then export style quantity)
						+ " or (leafvac.override_quantity is not null and leafvac.updated_on>=c.last_successful_feed_date) "
						// include the product when stock of another product in the same list moved since the last successful feed
						+ " or (lcc.object_id is not null and exists (select 1 from list_class_clsfn lcc1 inner join vendor_article cva on lcc1.object_id = cva.vendor_article_id "
						+ "  inner join article  ca on cva.article_id = ca.article_id"
						+ "  inner join stock_movement sm on sm.article_id = ca.article_id "
						+ " where lcc1.list_class_id = lcc.list_class_id and sm.updated_on >= c.last_successful_feed_date "
						+ " and sm.site_id in (" + fulfilmentSiteList + ")))"
						+ " ";
				break;

			case 8:
				// Case 8 takes the root's tree (SP_QUICK_TREE with 0) and keeps master
				// classification records with no row on this channel in state 1, 2 or 0 under feed
				// type 8 or 10; it has no placeholder.
				sql = " select distinct"
						+ "   masterva.vendor_article_id,"
						+ "   mastervac.vendor_article_clsfn_id,"
						+ "   0,"
						+ "   0,"
						+ "   leafva.vendor_article_id,"
						+ "   leafva.vendor_article_code,"
						+ "   case when mastervac.override_short_description is not null then mastervac.override_short_description else leafva.short_description end,"
						+ "   case when mastervac.override_price is not null then mastervac.override_price else leafva.price end,"
						+ "   mastervac.option_id,"
						+ "   mastervac.override_quantity,"
						+ "   mastervac.vendor_article_id1,"	// master vendor_article_id
						+ "   case when leafa.full_text_blob_storage_id is not null then leafa.full_text_blob_storage_id else mastera.full_text_blob_storage_id end,"
						+ "   case when leafa.picture_blob_storage_id is not null then leafa.picture_blob_storage_id else mastera.picture_blob_storage_id end,"
						+ " \tcase when leafa.weight > 0 then leafa.weight else 0 end," // product weight
						+ "  0" // clsfn_status
						+ " "
						+ " from SP_QUICK_TREE(" + rootVendorArticleId + ",0) sp "
						+ "  inner join vendor_article masterva on masterva.vendor_article_id = sp.master_vendor_article_id "
						+ "  inner join vendor_article_clsfn mastervac on mastervac.vendor_article_clsfn_id = sp.master_vendor_article_clsfn_id "
						+ "  inner join article mastera on mastera.article_id = masterva.article_id "
						+ "  inner join vendor_article leafva on leafva.vendor_article_id = sp.leaf_vendor_article_id "
						+ "  inner join article leafa on leafa.article_id = leafva.article_id "
						+ "  inner join channel c on c.channel_id = " + channelId
						+ "  LEFT OUTER JOIN vendor_article_channel mvac ON mvac.vendor_article_clsfn_id = mastervac.vendor_article_clsfn_id "
						+ "                                              AND mvac.channel_id = " + channelId
						+ "\t                                            AND mvac.response_status in (" + 1 + "," + 2 + "," + 0 +") "
						+ "                                              AND mvac.feed_type_id in (" + 8 + "," + 10 + ") "
						// only products without a channel record for an addition or update feed
						+ " WHERE mvac.vendor_article_channel_id is null \n";
				break;

			case 9:
				// Case 9 keeps tree records whose status-2 row on the channel expires at or before
				// the bound feed start time.
				sql = " select distinct"
						+ "   masterva.vendor_article_id,"
						+ "   mastervac.vendor_article_clsfn_id,"
						+ "   0,"
						+ "   0,"
						+ "   leafva.vendor_article_id,"
						+ "   leafva.vendor_article_code,"
						+ "   case when mastervac.override_short_description is not null then mastervac.override_short_description else leafva.short_description end,"
						+ "   case when mastervac.override_price is not null then mastervac.override_price else leafva.price end,"
						+ "   mastervac.option_id,"
						+ "   mastervac.override_quantity,"
						+ "   mastervac.vendor_article_id1,"	// master vendor_article_id
						+ "   case when leafa.full_text_blob_storage_id is not null then leafa.full_text_blob_storage_id else mastera.full_text_blob_storage_id end,"
						+ "   case when leafa.picture_blob_storage_id is not null then leafa.picture_blob_storage_id else mastera.picture_blob_storage_id end,"
						+ " \tcase when leafa.weight > 0 then leafa.weight else 0 end," // product weight
						+ "  0" // clsfn_status
						+ " "
						+ " from SP_QUICK_TREE(" + rootVendorArticleId + ",0) sp "
						+ "  inner join vendor_article masterva on masterva.vendor_article_id = sp.master_vendor_article_id "
						+ "  inner join vendor_article_clsfn mastervac on mastervac.vendor_article_clsfn_id = sp.master_vendor_article_clsfn_id "
						+ "  inner join article mastera on mastera.article_id = masterva.article_id "
						+ "  inner join vendor_article leafva on leafva.vendor_article_id = sp.leaf_vendor_article_id "
						+ "  inner join article leafa on leafa.article_id = leafva.article_id "
						+ "  inner join channel c on c.channel_id = " + channelId
						+ "  INNER JOIN vendor_article_channel mvac ON mvac.vendor_article_clsfn_id = mastervac.vendor_article_clsfn_id "
						+ "                                         AND mvac.channel_id = " + channelId
						+ "                                         AND mvac.response_status = " + 2
						+ "                                         AND mvac.last_successful_submit_expires <= ? ";
				break;

			case 10:
				// Only products whose classification, channel attributes, blobs, vendor article or article
				// changed since the last successful feed are included.
				sql = "  select distinct   masterva.vendor_article_id,"
						+ "    mastervac.vendor_article_clsfn_id,"
						+ "   0,"
						+ "   0,"
						+ "   masterva.vendor_article_id,"
						+ "   masterva.vendor_article_code,"
						+ "   case when mastervac.override_short_description is not null then mastervac.override_short_description else masterva.short_description end,"
						+ "   case when mastervac.override_price is not null then mastervac.override_price else masterva.price end,"
						+ "   mastervac.option_id,"
						+ "   mastervac.override_quantity,"
						+ "   mastervac.vendor_article_id1,"	// master vendor_article_id
						+ "   mastera.full_text_blob_storage_id,"
						+ "   mastera.picture_blob_storage_id,"
						+ "   case when mastera.weight > 0 then mastera.weight else 0 end," // product weight
						+ "  0 " // clsfn_status
						+ "  from SP_QUICK_TREE(" + rootVendorArticleId + ",1) sp "
						+ "  inner join vendor_article masterva on masterva.vendor_article_id = sp.master_vendor_article_id "
						+ "  inner join vendor_article_clsfn mastervac on mastervac.vendor_article_clsfn_id = sp.master_vendor_article_clsfn_id "
						+ "  inner join article mastera on mastera.article_id = masterva.article_id  "
						+ "  inner join vendor_article leafva on leafva.vendor_article_id = sp.leaf_vendor_article_id "
						+ "  inner join article leafa on leafa.article_id = leafva.article_id "
						+ "  inner join vendor_article_channel mvac ON mvac.vendor_article_clsfn_id = mastervac.vendor_article_clsfn_id and mvac.channel_id = " + channelId + " AND mvac.last_successful_submit_expires > ? AND mvac.response_status = " + 2 + " "
						+ "  inner join channel c on c.channel_id = mvac.channel_id "
						+ "  LEFT OUTER JOIN vendor_article_clsfn mvacc ON mvacc.vendor_article_clsfn_id = mastervac.vendor_article_clsfn_id AND mvacc.updated_on >= c.last_successful_feed_date "
						// option of the style
						+ "  LEFT OUTER JOIN vendor_article_chan_attribs mvaca ON mvaca.vendor_article_id = leafva.vendor_article_id AND mvaca.updated_on >= c.last_successful_feed_date "
						+ "  LEFT OUTER JOIN blob_storage bsft ON bsft.blob_storage_id = leafa.full_text_blob_storage_id AND bsft.updated_on >= c.last_successful_feed_date "
						+ "  LEFT OUTER JOIN blob_storage bsi ON bsi.blob_storage_id = leafa.full_text_blob_storage_id AND bsi.updated_on >= c.last_successful_feed_date "
						// top level products
						+ "  LEFT OUTER JOIN blob_storage bsftm ON bsftm.blob_storage_id = mastera.full_text_blob_storage_id AND bsftm.updated_on >= c.last_successful_feed_date "
						+ "  LEFT OUTER JOIN blob_storage bsim ON bsim.blob_storage_id = mastera.full_text_blob_storage_id AND bsim.updated_on >= c.last_successful_feed_date "
						+ "  LEFT OUTER JOIN vendor_article m1va ON m1va.vendor_article_id = leafva.vendor_article_id AND m1va.updated_on >= c.last_successful_feed_date "
						+ "  LEFT OUTER JOIN article m1a ON m1a.article_id = leafa.article_id AND m1a.updated_on >= c.last_successful_feed_date "
						+ tagListSql
						+ "  WHERE (mvacc.vendor_article_clsfn_id is not null "
						+ tagListSqlWhereClause
						+ " or "
						// option of the style
						+ "          mvaca.vendor_article_chan_attrib_id is not null or bsft.blob_storage_id is not null or "
						+ "          bsi.blob_storage_id is not null or bsftm.blob_storage_id is not null or "
						+ "          bsim.blob_storage_id is not null or m1va.vendor_article_id is not null or m1a.article_id is not null) "
						+ "";	
				break;

			case 12:
				// Products whose option pictures changed since the last successful feed
				sql = "select     distinct masterva.vendor_article_id,\n"
						+ " mastervac.vendor_article_clsfn_id, \n"
						+ " 0,\n"
						+ " 0, \n"
						+ " leafva.vendor_article_id, \n" // leaf article
						+ " leafva.vendor_article_code, \n"
						+ " case when mastervac.override_short_description is not null then mastervac.override_short_description else leafva.short_description end, \n"
						+ " case when mastervac.override_price is not null then mastervac.override_price else leafva.price end, \n"
						+ " mastervac.option_id, \n"
						+ " 0, \n"
						+ "mastervac.vendor_article_id1, \n"	// master vendor_article_id
						+ " case when leafa.full_text_blob_storage_id is not null then leafa.full_text_blob_storage_id else mastera.full_text_blob_storage_id end, \n"
						+ " case when leafa.picture_blob_storage_id is not null then leafa.picture_blob_storage_id else mastera.picture_blob_storage_id end, \n"
						+ " case when leafa.weight > 0 then leafa.weight else 0 end,\n" // product weight
						+ " 0 \n" // clsfn_status
						+ " from SP_QUICK_TREE(" + rootVendorArticleId + ",1) sp \n "
						+ "inner join vendor_article masterva on masterva.vendor_article_id = sp.master_vendor_article_id \n "
						+ "inner join vendor_article_clsfn mastervac on mastervac.vendor_article_clsfn_id = sp.master_vendor_article_clsfn_id \n "
						+ "inner join article mastera on mastera.article_id = masterva.article_id \n "
						+ "inner join vendor_article leafva on leafva.vendor_article_id = sp.leaf_vendor_article_id \n "
						+ "inner join article leafa on leafa.article_id = leafva.article_id \n "
						+ "inner join channel c on c.channel_id =" + channelId + "\n "
						+ "left outer join vendor_article_clsfn leafvac1 on leafvac1.vendor_article_id1 =  leafva.vendor_article_id \n "
						+ "left outer join vendor_article leafva1 on leafva1.vendor_article_id = leafvac1.vendor_article_id2 \n "
						+ "left outer join article leafa1 on leafa1.article_id = leafva1.article_id and leafa1.article_type_domain_id = " + 1017 + "\n "
						+ "left outer join vendor_article_clsfn leafvac2 on leafvac2.vendor_article_id1 =  leafvac1.vendor_article_id2 \n "
						+ "left outer join vendor_article leafva2 on leafva2.vendor_article_id = leafvac2.vendor_article_id2 \n "
						+ "left outer join article leafa2 on leafa2.article_id = leafva2.article_id and leafa2.article_type_domain_id = " + 1018 + "\n "
						+ "left outer join blob_storage leafb on leafb.blob_storage_id = leafa2.picture_blob_storage_id \n "
						+ " where (leafb.blob_storage_id is not null and leafb.updated_on >= c.last_successful_feed_date)";
				break;
			}


			if(sql != null && !sql.equals("")) {

				pstmt = pm.getConnection().prepareStatement(sql);
				// Among these queries only types 9 and 10 contain a ? placeholder, and they are
				// the types not excluded here, so the feed start time is bound exactly where a
				// parameter exists. A new case with a placeholder must be kept off this list, and
				// one without must be added to it.
				if(feedTypeId != 7
						&& feedTypeId != 8
						&& feedTypeId != 6
						&& feedTypeId != 0
						&& feedTypeId != 12) {

					pstmt.setTimestamp(1, new Timestamp(feedStartedDate.getTime()));
				}

				// With multi-channel debug on, the SQL and feed start time go to the audit log
				// here, and the list sizes after the loop.
				if(SiteConnect.enableMultiChannelDebug){
					ExceptionManager.writeToAuditLog("Feed Type: start to build inclusion list\n" +  
							"SQL:" + sql + "\n" + 
							"Parameters: " + feedStartedDate.getTime(), true);
				}

				ResultSet rs = pstmt.executeQuery();

				// Self-hosted image URLs are used only for Amazon channels with the system option
				// on; the flag matters only to the picture check of type 8.
				boolean isUseSelfHostedImages = false;
				if(MultiChannelFeedAdapter.isAmazonChannel(channelId, pm.getConnection())
						&& pm.getSystemOption().getValueBoolean("[ConfigurationOptions, Channel, UseSelfHostedImageUrls]")) {
					isUseSelfHostedImages = true;
				}

				while(rs.next()) {

					// vaId is column 5, the leaf vendor article; together with vaClsfnId it keys
					// the duplicate check and the picture lookup below, while column 1 is what the
					// record receives as its vendor article id.
					int vaClsfnId = rs.getInt(2);
					int vaId = rs.getInt(5);
					MultiChannelFeedRecord multiChannelFeedRecord = new MultiChannelFeedRecord(pm, channelId, siteId, rs.getInt(1)/*vendorArticleId*/, vaClsfnId, rs.getInt(5)/*leafVendorArticleId*/, 
							rs.getString(6)/*vendorArticleCode*/, rs.getString(7)/* shortDescription*/, rs.getDouble(8)/* price*/, rs.getInt(9)/* optionId*/, 
							rs.getInt(10)/* overrideQuantity*/, rs.getInt(11)/* masterVendorArticleId*/, rs.getInt(12)/* fullTextBlobStorageId*/, rs.getInt(13)/* picturePrimaryBlobStorageId*/
							, rs.getInt(15));
					multiChannelFeedRecord.setWeight(rs.getFloat(14));	// weight

					// Only types 8, 9 and 10 fetch additional images before the record is used.
					if(feedTypeId == 8
							|| feedTypeId == 10
							|| feedTypeId == 9) {

						MultiChannelFeedAdapter.addAdditionalImages(pm, multiChannelFeedRecord);
					}

					// totalQty starts from the product's own available minus override quantity,
					// which may be negative, then adds each option's available minus override,
					// floored at 0. Example: product 0 - 0 with options 5 - 2 and 1 - 4 gives 0 +
					// 3 + 0 = 3.
					float totalQty = multiChannelFeedRecord.getQuantityAvailable() - multiChannelFeedRecord.getOverrideQuantity();

					String optionsVacIds = "";
					// addAllOptions returns this product's option records; their quantities feed
					// totalQty and their classification ids build optionsVacIds, a comma list such
					// as 101,102 used in the IN clauses below.
					ArrayList<MultiChannelFeedRecord> allOptionsForThisProduct = MultiChannelFeedAdapter.addAllOptions(pm, multiChannelFeedRecord, channelId, siteId);
					for(MultiChannelFeedRecord optionForThisProduct : allOptionsForThisProduct) {

						int qty = optionForThisProduct.getQuantityAvailable() - optionForThisProduct.getOverrideQuantity();
						if(qty < 0) qty = 0;
						totalQty += qty;

						if(!optionsVacIds.equals("")) optionsVacIds += ",";
						optionsVacIds += optionForThisProduct.getVendorArticleClsfnId();
					}

					// For type 8, a product with totalQty at or below 0 gets include false unless
					// includeOutOfStockProducts is set. Any other type-8 product on a non-Magento
					// channel needs a picture blob whose URL, element 1 of getImageBasePathAndURL,
					// passes HTMLHelper.pingURL with the arguments given; otherwise include is set
					// to false. Other feed types are not filtered here.
					boolean include = true;

					// Remove out of stock products unless they are to be included
					if(feedTypeId == 8 && totalQty<=0 && !includeOutOfStockProducts) include = false;
					else if(feedTypeId == 8 && !MultiChannelFeedAdapter.isMagentoChannel(channelId, pm.getConnection())) {
						// Skip products without a reachable picture
						int pictureBlobStorageId = Article.getPictureBlobStorageId(pm.getConnection(), vaId);
						if(pictureBlobStorageId <= 0) include = false;
						else {
							Pair pair = MultiChannelFeedAdapter.getImageBasePathAndURL(pm, pictureBlobStorageId, isUseSelfHostedImages);
							String pictureURL = "";
							if(pair!=null) {
								pictureURL = "" + pair.get(1);
								if(!HTMLHelper.pingURL(pictureURL, 5, "\u2030PNG", null,-1,-1,null, false)) include = false;
							}
							else {
								include = false;
							}
						}
					}
					
					if(System.getProperty("user.dir").equalsIgnoreCase("d:\\workspace\\connect")){
						// force to include
						include = true;
					}

					if(include) {

						// Check whether the options already have a channel record
						boolean optionsAlreadyHaveChannelRecord = false;
						// Checks whether any option already has a channel row, with statuses
						// chosen by channel: Amazon checks only type 10, statuses 1 and 0,
						// ignoring feed type 12 rows (for type 6 the flag stays false); eBay shop
						// type 10 and Magento types 6, 8 and 10 check statuses 1 and 0; every
						// other combination checks 1, 2 and 0. When the flag is set, types 6, 8, 9
						// and 10 skip the product and its options; other types add them
						// regardless.
						if(MultiChannelFeedAdapter.isAmazonChannel(channelId, pm.getConnection()) && (feedTypeId == 6 || feedTypeId == 10)) {

							if(feedTypeId == 10 && !optionsVacIds.equals("")) {

								String sql1 = "select 1 from vendor_article_channel mvac where mvac.vendor_article_clsfn_id in (" + optionsVacIds + ") and mvac.channel_id = " + channelId 
										+ " AND mvac.response_status in (" + 1 + "," + 0 + ") "
										+ "and mvac.feed_type_id not in (" + 12 + ")";	
								Statement stmt = pm.getConnection().createStatement();
								ResultSet rs1 = stmt.executeQuery(sql1);
								if(rs1.next()) optionsAlreadyHaveChannelRecord = true;
							}
						}
						else if(MultiChannelFeedAdapter.isEbayShop(channelId, pm.getConnection()) && feedTypeId == 10) {

							if(!optionsVacIds.equals("")) {

								String sql1 = "select 1 from vendor_article_channel mvac where mvac.vendor_article_clsfn_id in (" + optionsVacIds + ") and mvac.channel_id = " + channelId 
										+ " AND mvac.response_status in (" + 1 + "," + 0 + ") ";
								Statement stmt = pm.getConnection().createStatement();
								ResultSet rs1 = stmt.executeQuery(sql1);
								if(rs1.next()) optionsAlreadyHaveChannelRecord = true;
							}
						}
						else if(MultiChannelFeedAdapter.isMagentoChannel(channelId, pm.getConnection()) && (feedTypeId == 6 || feedTypeId == 10 || feedTypeId == 8)) {

							if(!optionsVacIds.equals("")) {

								String sql1 = "select 1 from vendor_article_channel mvac where mvac.vendor_article_clsfn_id in (" + optionsVacIds + ") and mvac.channel_id = " + channelId 
										+ " AND mvac.response_status in (" + 1 + "," + 0 + ") ";
								Statement stmt = pm.getConnection().createStatement();
								ResultSet rs1 = stmt.executeQuery(sql1);
								if(rs1.next()) optionsAlreadyHaveChannelRecord = true;
							}
						}
						else {

							if(!optionsVacIds.equals("")) {

								String sql1 = "select 1 from vendor_article_channel mvac where mvac.vendor_article_clsfn_id in (" + optionsVacIds + ") and mvac.channel_id = " + channelId 
										+ " AND mvac.response_status in (" + 1 + "," + 2 + "," + 0 + ") ";
								Statement stmt = pm.getConnection().createStatement();
								ResultSet rs1 = stmt.executeQuery(sql1);
								if(rs1.next()) optionsAlreadyHaveChannelRecord = true;
							}
						}

						// If all its options are OK then add this listing and options
						if((feedTypeId != 8 && feedTypeId != 6 && feedTypeId != 10 && feedTypeId != 9) || !optionsAlreadyHaveChannelRecord) {

							// add all the products and options into list
							multiChannelFeedRecordOptions.addAll(allOptionsForThisProduct);

							// A product row is added once per classification id and vaId, checked
							// by a linear scan of the list; its options were appended just before,
							// on every accepted row.
							boolean alreadyAdded = false;
							for(MultiChannelFeedRecord multiChannelFeedRecord2 : multiChannelFeedRecords) {
								if(multiChannelFeedRecord2.getVendorArticleClsfnId() == vaClsfnId 
										&& multiChannelFeedRecord2.getVendorArticleId() == vaId) {
									alreadyAdded = true;
									break;
								}
							}
							if(!alreadyAdded) {
								multiChannelFeedRecords.add(multiChannelFeedRecord);	
							}
						}
					}
				}
			}

			if(SiteConnect.enableMultiChannelDebug){
				ExceptionManager.writeToAuditLog("Feed Type: complete to build inclusion list\n" +  
						"Number of Records in the list: " + multiChannelFeedRecords.size() + "  " +  
						"Number of Options in the list: " + multiChannelFeedRecordOptions.size(), true);
			}
		}
		catch(SQLException e) {
			e.printStackTrace();
			throw e;
		}
		finally {

			try {
				if(pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
			}
			catch(SQLException e) {}
		}

		return new Pair(multiChannelFeedRecords, multiChannelFeedRecordOptions);
	}

  /**
   * Variant of getFeedDataV2 without tag joins, picture checks or the out-of-stock option. Except
   * for type 0, classification records come from temp_record_list rows of groupId, which type 6
   * excludes and the other types require, rather than from the root's tree. Column 1 comes from
   * VendorArticle.getMasterArticleSubSQLSelectClause in types 6, 7, 8 and 10.
   */
  public static Pair getFeedData(PersistenceManager pm, int rootVendorArticleId, int feedTypeId, int dataTypeId, int vendorArticleClsfnId, int groupId, int channelId, int siteId, Date feedStartedDate) throws SQLException {
    ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords = new ArrayList();
    ArrayList<MultiChannelFeedRecord> multiChannelFeedRecordOptions = new ArrayList();

    PreparedStatement pstmt = null;
    try {
      String sql = "";
      switch (feedTypeId) {
        case 0://single product
          sql =" SELECT FIRST 1 "
           +"mva.vendor_article_id,"
           +"    vacl.vendor_article_clsfn_id,\n"
           +"    0,"
           +"    0,"
           +"    mva.vendor_article_id,\n"
           +"    mva.vendor_article_code,\n"
           +"    case when vacl.override_short_description is not null then vacl.override_short_description else mva.short_description end,\n"
           +"    case when vacl.override_price is not null then vacl.override_price else mva.price end,\n"
           +"    vacl.option_id,\n"
           +"    vacl.override_quantity,\n"
           +"   vacl.vendor_article_id1,\n"
           +"    ma.full_text_blob_storage_id,\n"
           +"    ma.picture_blob_storage_id,\n"
		   +"    0, 0\n"
           + "  FROM vendor_article_clsfn vacl \n"
		   + "   INNER JOIN vendor_article mva on mva.vendor_article_id = vacl.vendor_article_id2 \n"
           +"   INNER JOIN article ma ON ma.article_id = mva.article_id AND ma.article_type_domain_id IN (1010,1016) \n"
           + "   LEFT OUTER JOIN vendor_article_channel mvac ON mvac.vendor_article_clsfn_id = vacl.vendor_article_clsfn_id and mvac.channel_id = "+ channelId +" " 
		   + "   LEFT OUTER JOIN channel c ON c.channel_id = mvac.channel_id \n"
           + " WHERE vacl.vendor_article_clsfn_id = "+vendorArticleClsfnId+" ORDER BY mvac.created_on desc ";
          break;
        case 6:
          // Case 6 keeps status-2 rows on the channel whose expiry differs from the bound time and
          // whose classification id is not in the group; the left join plus trl.id is null does
          // that exclusion.
          sql =" SELECT DISTINCT "+VendorArticle.getMasterArticleSubSQLSelectClause(false, true)+",\n "
           + "   mvac.vendor_article_clsfn_id,\n "
           + "   0, "
           + "   0, "
           + "   mva.vendor_article_id,\n "
           + "   mva.vendor_article_code,\n "
           + "   null short_description,\n "
           + "   0 price,\n "
           + "   0 option_id,\n "
           + "   0 override_quantity,\n"
           + "   0 vendor_article_id1,\n "
           + "   ma.full_text_blob_storage_id,\n "
           + "   ma.picture_blob_storage_id,\n "
		   + "   0, 0 "
		   + " FROM vendor_article_channel mvac \n"
		   + "   INNER JOIN vendor_article mva ON mva.vendor_article_id = mvac.vendor_article_id \n"
           +"   INNER JOIN article ma ON ma.article_id = mva.article_id AND ma.article_type_domain_id = 1010 \n"
		   + "   LEFT OUTER JOIN temp_record_list trl on trl.id = mvac.vendor_article_clsfn_id and trl.group_id = "+groupId+" \n"
                   +VendorArticle.getMasterArticleSubSQL()
           + " WHERE mvac.response_status = "+ 2 +" \n"
           + " AND mvac.last_successful_submit_expires <> ? \n"
           + " AND mvac.channel_id = "+ channelId +" AND trl.id is null ";
          break;
        case 7:
        {
          // Case 7: if the fulfilment site list cannot be built, only siteId is used. Group
          // records qualify when their vendor article had a site update, a type 5910 status or a
          // stock movement at those sites since the channel's last successful feed; short
          // description and price are blank and the override quantity is the classification's.
          String fulfilmentSiteList = siteId+"";
          try {
            fulfilmentSiteList = pm.getSiteClsfn().getFulfillmentSiteList(siteId, false);
          } catch (Exception eree) {
            eree.printStackTrace();
            ExceptionManager.writeToErrorLog(eree);
            // fall back to the current site alone
            fulfilmentSiteList = siteId+"";
          }
          sql = new StringBuilder(" SELECT DISTINCT "+VendorArticle.getMasterArticleSubSQLSelectClause(false, true)+", \n" +
           "   vacl.vendor_article_clsfn_id,\n ")
           .append("   0, ")
           .append("   0, ")
           .append("   mva.vendor_article_id,\n ")
           .append("   mva.vendor_article_code,\n ")
           .append("   '' short_description,\n ")
           .append("   0 price,\n ")
           .append("   0 option_id,\n ")
           .append("   vacl.override_quantity,\n")
           .append("   0 vendor_article_id1,\n ")
           .append("   ma.full_text_blob_storage_id,\n ")
           .append("   ma.picture_blob_storage_id,\n ")
		       .append("   0, 0 ")
           .append(" FROM vendor_article mva\n  ")
           .append("   INNER JOIN article ma ON ma.article_id = mva.article_id AND ma.article_type_domain_id IN (1010,1016)\n ")
           .append("   INNER JOIN channel c ON c.channel_id = ").append(channelId).append("\n ")
           .append(VendorArticle.getMasterArticleSubSQL())
           .append("   INNER JOIN vendor_article_clsfn vacl on vacl.vendor_article_id2 = "+VendorArticle.getMasterArticleSubSQLSelectClause(false, false)+" \n")
           .append("   INNER JOIN vendor_article mastva on mastva.vendor_article_id = vacl.vendor_article_id2 \n")
		   .append("   INNER JOIN temp_record_list trl on trl.id = vacl.vendor_article_clsfn_id and trl.group_id = "+groupId+" \n")
           .append("   LEFT OUTER JOIN vendor_article_channel mvach ON mvach.vendor_article_clsfn_id = vacl.vendor_article_clsfn_id AND mvach.channel_id = ").append(channelId).append(" AND mvach.response_status = ").append(2).append(" AND mvach.last_successful_submit_expires > ? \n")
           .append("   LEFT OUTER JOIN vendor_article_site mvas ON mvas.vendor_article_id = mva.vendor_article_id AND mvas.site_id in (").append(fulfilmentSiteList).append(") AND mvas.updated_on >= c.last_successful_feed_date \n")
           .append("   LEFT OUTER JOIN transaction_line_status mtls ON mtls.vendor_article_id = mva.vendor_article_id AND mtls.site_id in (").append(fulfilmentSiteList).append(") AND mtls.tran_line_status_type_domain_id = ").append(5910).append(" AND mtls.updated_on >= c.last_successful_feed_date  \n")
           .append(" WHERE (mvas.vendor_article_site_id is not null or mtls.transaction_line_status_id is not null or exists(select 1 from stock_movement sm where sm.article_id = ma.article_id and sm.updated_on >= c.last_successful_feed_date and sm.site_id in (").append(fulfilmentSiteList).append("))) \n")
                     .toString();
          break;
        }
        case 8:
  // Case 8 keeps group classification records whose article type domain is 1010 and that have no
  // row on the channel in state 1, 2 or 0; it has no placeholder.
  sql =" SELECT DISTINCT "+VendorArticle.getMasterArticleSubSQLSelectClause(false, true)+",\n "
           + "   vacl.vendor_article_clsfn_id,\n "
           + "   0, "
           + "   0, "
           + "   mva.vendor_article_id,\n "
           + "   mva.vendor_article_code,\n "
           + "   case when vacl.override_short_description is not null then vacl.override_short_description else mva.short_description end,\n "
           + "   case when vacl.override_price is not null then vacl.override_price else mva.price end,\n "
           + "   vacl.option_id,\n "
           + "   vacl.override_quantity,\n"
           + "   vacl.vendor_article_id1,\n "
           + "   ma.full_text_blob_storage_id,\n "
           + "   ma.picture_blob_storage_id,\n "
		   + "   0, 0 "
           + " FROM vendor_article mva \n"
           +"   INNER JOIN article ma ON ma.article_id = mva.article_id AND ma.article_type_domain_id IN ("+1010+") \n"
           + "   INNER JOIN vendor_article_clsfn vacl on vacl.vendor_article_id2 = mva.vendor_article_id \n"
           +"   LEFT OUTER JOIN vendor_article_channel mvac ON mvac.vendor_article_clsfn_id = vacl.vendor_article_clsfn_id AND mvac.channel_id = "+ channelId +" \n"
		   + "		   AND mvac.response_status in ("+ 1 +","+ 2 +","+ 0 +") \n"
		   + "   INNER JOIN temp_record_list trl on trl.id = vacl.vendor_article_clsfn_id and trl.group_id = "+groupId+" \n"
                   +VendorArticle.getMasterArticleSubSQL()
           + " WHERE mvac.vendor_article_channel_id is null \n";
          break;
        case 9:
 // Case 9 keeps group records whose vendor article has a status-2 row on the channel that expired
 // at or before the bound time.
 sql = " SELECT DISTINCT mva.vendor_article_id,\n"
           +"   vacl.vendor_article_clsfn_id,\n"
           + "    0,"
           + "    0,"
           + "    mva.vendor_article_id,\n"
           + "    mva.vendor_article_code,\n"
           + "    case when vacl.override_short_description is not null then vacl.override_short_description else mva.short_description end,\n"
           + "    case when vacl.override_price is not null then vacl.override_price else mva.price end,\n"
           + "    vacl.option_id,\n"
           + "    vacl.override_quantity,\n"
           + "   vacl.vendor_article_id1,\n"
           + "    ma.full_text_blob_storage_id,\n"
           + "    ma.picture_blob_storage_id,\n"
		   + "    0, 0 "
           + " FROM vendor_article_channel mvac "
           +"   INNER JOIN vendor_article mva ON mva.vendor_article_id = mvac.vendor_article_id "
           +"   INNER JOIN article ma ON ma.article_id = mva.article_id AND ma.article_type_domain_id IN ("+1010+") "
           + "   INNER JOIN vendor_article_clsfn vacl on vacl.vendor_article_id2 = mva.vendor_article_id "
		   + "   INNER JOIN temp_record_list trl on trl.id = vacl.vendor_article_clsfn_id and trl.group_id = "+groupId+" \n"
           + " WHERE mvac.response_status = "+ 2 +" "
           + "  AND mvac.channel_id = "+ channelId +" "
           + "  AND mvac.last_successful_submit_expires <= ? ";
          break;
        case 10:
 // Case 10 keeps group records whose classification, channel attributes, text or picture blob,
 // vendor article, article or eBay shop list entry changed since the channel's last successful
 // feed. The channel date comes through the left-joined status-2 row that expires after the bound
 // time, so a record without such a row matches none of the change tests.
 sql =" SELECT DISTINCT "+VendorArticle.getMasterArticleSubSQLSelectClause(false, true)+", "
           +"   vacl.vendor_article_clsfn_id,\n "
           + "   0, "
           + "   0, "
           + "   mastva.vendor_article_id,\n "
           + "   mastva.vendor_article_code,\n "
           + "   case when vacl.override_short_description is not null then vacl.override_short_description else mastva.short_description end,\n "
           + "   case when vacl.override_price is not null then vacl.override_price else mastva.price end,\n "
           + "   vacl.option_id,\n "
           + "   vacl.override_quantity,\n"
           + "   vacl.vendor_article_id1,\n "
           + "   ma.full_text_blob_storage_id,\n "
           + "   ma.picture_blob_storage_id,\n "
		   + "   0, 0\n "
		   + " FROM vendor_article mva \n"
		   + "   LEFT OUTER JOIN article ma ON ma.article_id = mva.article_id AND ma.article_type_domain_id IN ("+1010+","+1016+") \n"
                 +VendorArticle.getMasterArticleSubSQL()
           + "   INNER JOIN vendor_article_clsfn vacl on vacl.vendor_article_id2 = "+VendorArticle.getMasterArticleSubSQLSelectClause(false, false)+" \n"
           + "   INNER JOIN vendor_article mastva on mastva.vendor_article_id = vacl.vendor_article_id2 "
		   + "   INNER JOIN temp_record_list trl on trl.id = vacl.vendor_article_clsfn_id and trl.group_id = "+groupId+" \n"
                   +"   LEFT OUTER JOIN vendor_article_channel mvac ON mvac.vendor_article_clsfn_id = vacl.vendor_article_clsfn_id and channel_id = "+channelId+" AND mvac.last_successful_submit_expires > ? AND mvac.response_status = "+ 2 +" "
		   + "   LEFT OUTER JOIN channel c ON c.channel_id = mvac.channel_id \n"
		   + "   LEFT OUTER JOIN vendor_article_clsfn mvacc ON mvacc.vendor_article_clsfn_id = vacl.vendor_article_clsfn_id AND mvacc.updated_on >= c.last_successful_feed_date \n"
           + "   LEFT OUTER JOIN vendor_article_chan_attribs mvaca ON mvaca.vendor_article_id = mva.vendor_article_id AND mvaca.updated_on >= c.last_successful_feed_date \n"
           + "   LEFT OUTER JOIN blob_storage bsft ON bsft.blob_storage_id = ma.full_text_blob_storage_id AND bsft.updated_on >= c.last_successful_feed_date \n"
           + "   LEFT OUTER JOIN blob_storage bsi ON bsi.blob_storage_id = ma.picture_blob_storage_id AND bsi.updated_on >= c.last_successful_feed_date \n"
           + "   LEFT OUTER JOIN vendor_article m1va ON m1va.vendor_article_id = mva.vendor_article_id AND m1va.updated_on >= c.last_successful_feed_date \n"
           + "   LEFT OUTER JOIN article m1a ON m1a.article_id = ma.article_id AND m1a.updated_on >= c.last_successful_feed_date \n"
                   +"   LEFT OUTER JOIN list_class_hdr lch on upper(lch.description) in ('EBAY SHOP CUSTOM CATEGORIES','EBAY LISTING TEMPLATES') \n"
                   +"   LEFT OUTER JOIN list_class lc on lc.list_class_hdr_id = lch.list_class_hdr_id \n"
                   +"   LEFT OUTER JOIN list_class_clsfn lcc on lcc.list_class_id = lc.list_class_id and lcc.object_id = mva.vendor_article_id and lcc.updated_on >= c.last_successful_feed_date \n"
			+" WHERE (mvacc.vendor_article_clsfn_id is not null or  lcc.list_class_clsfn_id is not null or \n"
           + "       mvaca.vendor_article_chan_attrib_id is not null or bsft.blob_storage_id is not null or bsi.blob_storage_id is not null or \n"
           + "       m1va.vendor_article_id is not null or m1a.article_id is not null) \n"
		   .toString();
          break;
        default:
          break;
      }
      if (sql != null && !(sql.equals("") ) ) {
        pstmt = pm.getConnection().prepareStatement(sql);
        // Types 6, 7, 9 and 10 each contain one placeholder and get the feed start time; types 0
        // and 8 have none.
        if (feedTypeId != 0 && feedTypeId != 8)
          pstmt.setTimestamp(1, new Timestamp(feedStartedDate.getTime()));
        if (SiteConnect.enableMultiChannelDebug) {
          ExceptionManager.writeToAuditLog("Feed Type: start to build inclusion list"+
           "\nSQL:"+sql+"\n"+ "Parameters: "+feedStartedDate.getTime(), true);
        }
        ResultSet rs = pstmt.executeQuery();
        // Every case must keep the same column order, because the row is read by position. Column
        // 2 is the clsfn id, 5 the vendor article id, 6 the code, 7 the description, 8 the price,
        // 9 the option id, 10 the override quantity, 11 vendor_article_id1, 12 and 13 the blob
        // ids, 14 the weight and 15 the status.
        while (rs.next()) {
          int vaClsfnId = rs.getInt(2);
          int vaId = rs.getInt(5);
          MultiChannelFeedRecord multiChannelFeedRecord = new MultiChannelFeedRecord(pm, channelId, siteId, rs.getInt(1), vaClsfnId, rs.getInt(5), rs.getString(6), rs.getString(7), rs.getDouble(8), rs.getInt(9), rs.getInt(10), rs.getInt(11), rs.getInt(12), rs.getInt(13), rs.getInt(15));
          // getInt truncates the weight to a whole number; every query in this method returns 0
          // for columns 14 and 15 anyway.
          multiChannelFeedRecord.setWeight(rs.getInt(14));
          // Same quantity sum as in getFeedDataV2: the product's available minus override, plus
          // each option's floored at 0.
          float totalQty = multiChannelFeedRecord.getQuantityAvailable() - multiChannelFeedRecord.getOverrideQuantity();
          String optionsVacIds = "";
          ArrayList<MultiChannelFeedRecord> allOptionsForThisProduct = MultiChannelFeedAdapter.addAllOptions(pm, multiChannelFeedRecord, channelId, siteId);
          for (MultiChannelFeedRecord optionForThisProduct : allOptionsForThisProduct) {
            int qty = (optionForThisProduct.getQuantityAvailable() - optionForThisProduct.getOverrideQuantity());
            if (qty < 0) qty = 0; //negative stock counts as none
            totalQty +=qty;
            if (!optionsVacIds.equals("")) optionsVacIds +=",";
               optionsVacIds +=optionForThisProduct.getVendorArticleClsfnId();
          }
          // Type 8 needs totalQty above 0; other types go straight to the option check. Unlike
          // getFeedDataV2, Amazon also checks options for type 6 here, and Magento has no branch
          // of its own, so it uses statuses 1, 2 and 0.
          if (feedTypeId != 8  || (feedTypeId == 8 && totalQty > 0) ) { //feed type 8 only takes products that have stock
            boolean optionsAlreadyHaveChannelRecord = false;
            if (MultiChannelFeedAdapter.isAmazonChannel(channelId, pm.getConnection()) && (feedTypeId == 6 || feedTypeId == 10)) {
                if (!optionsVacIds.equals("")) {
                  String sql1="select 1 from vendor_article_channel mvac where mvac.vendor_article_clsfn_id in ("+optionsVacIds+")" +
                    " and mvac.channel_id = " + channelId + " AND mvac.response_status in ("+ 1 +","+ 0 +") and mvac.feed_type_id not in ("+ 12 +")";
                  Statement stmt = pm.getConnection().createStatement();
                  ResultSet rs1 = stmt.executeQuery(sql1);
                  if (rs1.next()) optionsAlreadyHaveChannelRecord = true;
                }
            } else if (MultiChannelFeedAdapter.isEbayShop(channelId, pm.getConnection()) && feedTypeId == 10) {
              if (!optionsVacIds.equals("")) {
                  String sql1="select 1 from vendor_article_channel mvac where mvac.vendor_article_clsfn_id in ("+optionsVacIds+")" +
                    " and mvac.channel_id = " + channelId + " AND mvac.response_status in ("+ 1 +","+ 0 +") ";
                  Statement stmt = pm.getConnection().createStatement();
                  ResultSet rs1 = stmt.executeQuery(sql1);
                  if (rs1.next()) optionsAlreadyHaveChannelRecord = true;
                }
            } else {
              if (!optionsVacIds.equals("")) {
                  String sql1="select 1 from vendor_article_channel mvac where mvac.vendor_article_clsfn_id in ("+optionsVacIds+")" +
                    " and mvac.channel_id = " + channelId + " AND mvac.response_status in ("+ 1 +","+ 2 +","+ 0 +") ";
                  Statement stmt = pm.getConnection().createStatement();
                  ResultSet rs1 = stmt.executeQuery(sql1);
                  if (rs1.next()) optionsAlreadyHaveChannelRecord = true;
                }
            }
            if ((feedTypeId != 8 && feedTypeId != 6 && feedTypeId != 10 && feedTypeId != 9) ||  !optionsAlreadyHaveChannelRecord )
            { //keep the options with the product and add the product once per clsfn/vendor article pair
              multiChannelFeedRecordOptions.addAll(allOptionsForThisProduct);
              boolean alreadyAdded = false;
              for (MultiChannelFeedRecord multiChannelFeedRecord2:multiChannelFeedRecords) {
                if (multiChannelFeedRecord2.getVendorArticleClsfnId() == vaClsfnId && multiChannelFeedRecord2.getVendorArticleId() == vaId ) {
                  alreadyAdded = true;
                  break;
                }
              }
              if (!alreadyAdded) multiChannelFeedRecords.add(multiChannelFeedRecord);
            }
          }
        }
      }
      if (SiteConnect.enableMultiChannelDebug) {
        ExceptionManager.writeToAuditLog("Feed Type: complete to build inclusion list"+
         "\nNumber of Records in the list: "+multiChannelFeedRecords.size()
         +"  Number of Options in the list: "+multiChannelFeedRecordOptions.size(), true);
      }
    }
    catch (SQLException e) {
      e.printStackTrace();
      throw e;
    }
    finally {
        try {
            if (pstmt != null) {
                pstmt.close();
                pstmt = null;
            }
        } catch (SQLException sqle) {
        }
    }
    return new Pair(multiChannelFeedRecords, multiChannelFeedRecordOptions);
  }

  /**
   * Convenience form for one record; wraps it in a list and passes checkIsSubmitted as true.
   */
  public static void saveBatchStatus(MultiChannelFeedAdapter multiChannelFeedAdapter, PersistenceManager pm, MultiChannelFeedRecord multiChannelFeedRecord, int feedTypeId, int channelId, Date feedStartedDate, boolean stampResultsIfError, long overrideBatchId) {
    ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords = new ArrayList<MultiChannelFeedRecord>();
    multiChannelFeedRecords.add(multiChannelFeedRecord);
    saveBatchStatus(multiChannelFeedAdapter, pm, multiChannelFeedRecords, feedTypeId, channelId, feedStartedDate, stampResultsIfError, overrideBatchId, true);
  }

  /**
   * List form that passes checkIsSubmitted as true.
   */
  public static void saveBatchStatus(MultiChannelFeedAdapter multiChannelFeedAdapter, PersistenceManager pm, ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords, int feedTypeId, int channelId, Date feedStartedDate, boolean stampResultsIfError, long overrideBatchId) {
     saveBatchStatus(multiChannelFeedAdapter, pm, multiChannelFeedRecords, feedTypeId, channelId, feedStartedDate,  stampResultsIfError, overrideBatchId, true);
  }

	/**
	 * @param productTypeId
	 *            6 ends the listing (update); any other value inserts a record
	 * @param overideBatchId
	 *            when positive, replaces the batch id of every record
	 */
	public static void saveBatchStatus(
			MultiChannelFeedAdapter multiChannelFeedAdapter,
			PersistenceManager pm,
			ArrayList<MultiChannelFeedRecord> mcfra, int productTypeId,
			int channelId, Date dateTimeUpdated, boolean dontUpdate,
			long overideBatchId, boolean checkIsSubmitted) {

		// Walks the records in order. For productTypeId 6 it updates the existing rows of each
		// record's classification; for any other type it inserts a new row whose contents follow
		// the returned response status. Nothing is committed here; a SQLException rolls back the
		// connection's uncommitted work, skips the remaining records and is printed, not rethrown.
		java.sql.Statement stmt = null;
		java.sql.PreparedStatement pstmt = null;
		java.sql.ResultSet rs = null;
		// last_submit and last_successful_submit are bound through this java.sql.Date with
		// setDate, while the expiry is bound as a Timestamp that keeps its time of day.
		java.sql.Date sqlDate = new java.sql.Date(dateTimeUpdated.getTime());

		int submitType = SUBMIT_TYPE_UPDATE;
		if (productTypeId == 6) {
			submitType = SUBMIT_TYPE_DELETE;
		}

		String sql = "";

		try {
			stmt = pm.getConnection().createStatement();

			// insert/update entries in vendor_article_channel
			int id = 0;
			long batchId;

			for (Iterator iterator1 = mcfra.iterator(); iterator1.hasNext();) {

				MultiChannelFeedRecord multiChannelFeedRecord = (MultiChannelFeedRecord) iterator1
						.next();

				// A positive overideBatchId replaces every record's batch id, e.g. 42 stamps all
				// rows with batch 42; 0 or below keeps each record's own.
				batchId = multiChannelFeedRecord.getBatchId();
				if (overideBatchId > 0){
					batchId = overideBatchId;
				}

				long batchItemId = multiChannelFeedRecord.getBatchItemId();

				// data which will get populated from the
				// ReturnedKeyListingValuesType values
				boolean isSubmitted = false;
				String channelSKU = "";
				String returnedBatchItemId = "";
				java.util.Date returnedExpiryDate = null;
				BigDecimal fee = new BigDecimal(0);
				String lastSubmitStatus = "";
				// -1 stands for no returned values; neither insert branch matches it, nor status
				// 3, so such a record leaves no row.
				int responseStatus = -1;

				ReturnedKeyListingValuesType returnedKeyListingVariables = multiChannelFeedRecord
						.getReturnedKeyListingValuesType();

				if (returnedKeyListingVariables != null) {
					isSubmitted = returnedKeyListingVariables.isSubmitted();
					channelSKU = returnedKeyListingVariables.getReturnedSKU();
					returnedBatchItemId = returnedKeyListingVariables
							.getReturnedBatchItemId();
					returnedExpiryDate = returnedKeyListingVariables
							.getListingExpiryDate();
					fee = returnedKeyListingVariables.getTotalFee();
					lastSubmitStatus = returnedKeyListingVariables
							.getReturnedStatusMessage();
					responseStatus = returnedKeyListingVariables
							.getResponseStatus();
					// A missing returned expiry falls back to the one already held on the record.
					if (returnedExpiryDate == null) {
						returnedExpiryDate = multiChannelFeedRecord
								.getLastSuccessfulSubmitExpires();
					}
				}

				int vendorArticleId = multiChannelFeedRecord.getVendorArticleId();
				int vendorArticleClsfnId = multiChannelFeedRecord
						.getVendorArticleClsfnId();

				//special case: quantity requires actual qty fed, not reply.
				if (productTypeId == 7) {
					//override the reply status value with the qty fed
					if (lastSubmitStatus == null || lastSubmitStatus.equals("")) {
						int fedQuantity = multiChannelFeedRecord.getQuantityAvailable();
						// For quantity feeds (type 7) an empty status message is replaced by the
						// quantity fed, e.g. 12 becomes the text 12, so the row records what was
						// sent.
						lastSubmitStatus = "" + multiChannelFeedRecord.getQuantityAvailable();
					}
				}
				
				
				// getTotalFee may return null; the fee then defaults to 0 so the insert can round
				// it.
				if (fee == null) {
					fee = new BigDecimal(0);
				}

				// When checkIsSubmitted is set, a numeric returned batch item id above 0 replaces
				// the record's, e.g. 77 replaces it and 0 keeps it; a parse failure is printed and
				// ignored.
				if (co.obvanex.model.utils.helpers.StringHelper.isNumber(returnedBatchItemId) &&
						checkIsSubmitted) {
					try {
						if (Long.parseLong(returnedBatchItemId) > 0) {
							batchItemId = Long.parseLong(returnedBatchItemId);
						}		
					} catch (Exception eee){
						eee.printStackTrace();
					}			
				}

				if (submitType == SUBMIT_TYPE_DELETE) {

					// Ending a listing writes the given time as the expiry of the classification's
					// rows instead of inserting, and overwrites last_submit_status with Ended
					// early.
					sql = "update vendor_article_channel vac"
							+ "    set vac.last_successful_submit_expires = ?,"
							+ "        vac.last_submit_status = 'Ended early'" // override
																				// last_submit_status
																				// with
																				// "ended
																				// early"
							+ "    where vac.vendor_article_clsfn_id = "
							+ vendorArticleClsfnId;

					pstmt = pm.getConnection().prepareStatement(sql);

					pstmt.setTimestamp(1, new Timestamp(dateTimeUpdated
							.getTime()));

					pstmt.executeUpdate();

				} else {

					// A new id is drawn from the generator for every non-delete record, before the
					// status decides whether a row is inserted.
					id = getGeneratedId(stmt,
							"gen_vendor_article_channel_id");

					if (responseStatus == RESPONSE_STATUS_PENDING
							|| responseStatus == RESPONSE_STATUS_ERROR) {
						if (vendorArticleId == 1825){
							// deliberately prints a stack trace for this article
							try {
								throw new Exception();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// Pending or error: last_successful_submit and the expiry stay null.
						// Message and SKU are bound with single quotes removed, and the fee is
						// rounded by NumberHelper.roundMonetaryValue and written into the SQL
						// text.
						sql = "insert into vendor_article_channel " +
								" (vendor_article_channel_id, vendor_article_id, " +
								"vendor_article_clsfn_id, channel_id, batch_id, batch_item_id, last_submit, " +
								"last_successful_submit, last_successful_submit_expires, response_status, " +
								"feed_type_id, submit_type, last_submit_status, channel_sku, fee) " +
								" values " +
								" (" + id + "," + vendorArticleId
								+ "," + vendorArticleClsfnId + "," + channelId + "," + batchId + ","
								+ batchItemId + ",?,null,null,"
								+ responseStatus + "," + productTypeId
								+ "," + submitType + ",?,?,"
								+ co.obvanex.model.utils.helpers.NumberHelper
										.roundMonetaryValue(fee.floatValue())
								+ ")";

						pstmt = pm.getConnection().prepareStatement(sql);

						pstmt.setDate(1, sqlDate);
						pstmt.setString(2, lastSubmitStatus == null ? "" : co.obvanex.model.utils.helpers.StringHelper
								.removeSingleQuotes(lastSubmitStatus));
						pstmt.setString(3, channelSKU == null ? "" : co.obvanex.model.utils.helpers.StringHelper
								.removeSingleQuotes(channelSKU));
						pstmt.executeUpdate();

					} else if (responseStatus == RESPONSE_STATUS_COMPLETE) {
						// Complete: last_submit and last_successful_submit both get the batch
						// date, and the expiry is the returned date or the record's fallback.
						sql = "insert into vendor_article_channel "
								+ " (vendor_article_channel_id, vendor_article_id, "
								+ "vendor_article_clsfn_id, channel_id, batch_id, batch_item_id, last_submit, "
								+
								"last_successful_submit, last_successful_submit_expires, response_status, "
								+
								"feed_type_id, submit_type, last_submit_status, channel_sku, fee) "
								+ " values "
								+ " ("
								+ id
								+ ","
								+ vendorArticleId
								+ ","
								+ vendorArticleClsfnId
								+ ","
								+ channelId
								+ ","
								+ batchId
								+ ","
								+ batchItemId
								+ ",?,?,?,"
								+ responseStatus
								+ ","
								+ productTypeId
								+ ","
								+ submitType
								+ ",?,?,"
								+ co.obvanex.model.utils.helpers.NumberHelper
										.roundMonetaryValue(fee.floatValue())
								+ ")";

						pstmt = pm.getConnection().prepareStatement(sql);

						pstmt.setDate(1, sqlDate);

						pstmt.setDate(2, sqlDate);
						// With no expiry from either source the column is written as null.
						if (returnedExpiryDate == null) {
							pstmt.setTimestamp(3, null);
						} else {
							pstmt.setTimestamp(3, new Timestamp(
									returnedExpiryDate.getTime()));
						}
						pstmt.setString(4, lastSubmitStatus == null ? ""
								: co.obvanex.model.utils.helpers.StringHelper.removeSingleQuotes(lastSubmitStatus));
						pstmt.setString(5, channelSKU == null ? ""
								: co.obvanex.model.utils.helpers.StringHelper.removeSingleQuotes(channelSKU));

						pstmt.executeUpdate();
					}

				}


				// mark instocks
				if (multiChannelFeedAdapter != null &&
						productTypeId == 7 &&
						multiChannelFeedRecord.getQuantityAvailable() <= 0) {
					// For quantity feeds with an adapter given, a record with 0 or less available
					// goes to processZeroStockFeedComplete, but only when the article is neither
					// an option nor has options.
					VendorArticle ma = pm.getVendorArticle();
					boolean isoption = ma.isOption(pm, vendorArticleId);
					boolean parent =
						pm.getVendorArticleClsfn().hasOptions(vendorArticleId);

					//if the vclsfn has options, 
					//or if it's an option, then do not mark as instock
					if (!parent && !isoption) {

						multiChannelFeedAdapter.processZeroStockFeedComplete(
								pm, vendorArticleClsfnId, vendorArticleId,
								channelId);
					}
				}
			}

		} catch (SQLException e) {
			// The rollback undoes whatever this call left uncommitted on the connection, including
			// rows of records processed earlier in the loop.
			e.printStackTrace();
			try {
				pm.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}

		} finally {
			// close statement
			try {
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Sets response_status for every row of one batch on a channel, then commits; failures are
	 * rolled back and logged, not rethrown. The status is written as given, without checking it
	 * against the constants.
	 */
	public static void updateBatchStatusAndCommit(PersistenceManager pm,
			int channeId, long batchId,
			int responseStatus) {
		java.sql.Statement stmt = null;

		String sql = " update vendor_article_channel "
				+ "   set response_status = " + responseStatus
				+ " where channel_id = " +channeId + " "
				+ "   and batch_id = " + batchId;

		try {
			stmt = pm.getConnection().createStatement();
			stmt.executeUpdate(sql);
			pm.commit();

		} catch (SQLException e) {
			try {
				pm.rollback();
			} catch (SQLException e1) {
			}
			ExceptionManager.writeToErrorLog(e);
			e.printStackTrace();
		} finally {
			// close statement
			try {
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
			} catch (SQLException e) {
			}
		}
	}

	// data must be in this order
	// 0 batchId
	// 1 submitType
	// 2 productTypeId
	public static java.util.Vector<java.util.Vector> getBatchIdForAllFeedPendingProducts(
			PersistenceManager pm, int channelId) {

		// The query does not test response_status: it returns each distinct batch id, submit type
		// and feed type among the channel's submit-type-1 rows, whatever their state. Each inner
		// Vector holds a Long and two Integers; on error the rows read so far are returned and the
		// error logged.
		java.util.Vector<java.util.Vector> batchIdVec = null;

		Statement stmt = null;
		ResultSet rs = null;

		batchIdVec = new java.util.Vector<java.util.Vector>();
		String sql = "";

		sql = "select distinct batch_id, " +
				" submit_type, feed_type_id " +
				" from vendor_article_channel vac " +
				" where channel_id = " + channelId  + " " +
				"   and submit_type = " + 1 + " ";

		try {
			System.out.println("sql12122339:" + sql);
			stmt = pm.getConnection().createStatement();
			rs = stmt.executeQuery(sql);

			while (rs.next()) {
				java.util.Vector record = new java.util.Vector();
				record.add(rs.getLong(1));
				record.add(rs.getInt(2));
				record.add(rs.getInt(3));
				batchIdVec.add(record);
			}

		} catch (SQLException e) {
			ExceptionManager.writeToErrorLog(e);
			e.printStackTrace();
		} finally {
			// close statement
			try {
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
			} catch (SQLException e) {
			}
		}

		return batchIdVec;
	}

	
	/**
	 * Returns batch id, batch item id and listing expiry (Long, Long, Timestamp or null) from the
	 * newest row of a classification record on a channel that is not in state 3; a row with a null
	 * status also fails the <> test. Returns null when no row matches or the query fails.
	 * created_on sits in the GROUP BY so the ORDER BY on it is allowed.
	 */
	public static Triplet getBatchIdBatchItemIdAndListingExpiry(
			PersistenceManager pm, int channelId, int vendorArticleClsfnId
	) {

		Triplet triplet = null;
		long batchId = 0;
		long batchItemId = 0;
		java.sql.Timestamp listingExpiry = null;

		Statement stmt = null;
		ResultSet rs = null;

		String sql = "";

		sql = "SELECT FIRST 1 mvac.batch_id, mvac.batch_item_id, mvac.last_successful_submit_expires " +
				"FROM vendor_article_channel mvac " +
				"WHERE mvac.vendor_article_clsfn_id = " + vendorArticleClsfnId + " " +
				"  AND mvac.channel_id = " + channelId + " " +
				"  AND mvac.response_status <> " + 3 + " " +
				"GROUP BY 1,2,3,mvac.created_on " +
				"ORDER BY mvac.created_on desc";

		try {
			stmt = pm.getConnection().createStatement();
				rs = stmt.executeQuery(sql);

			if (rs.next()) {
				batchId = rs.getLong(1);
				batchItemId = rs.getLong(2);
				listingExpiry = rs.getTimestamp(3);
				
				triplet = new Triplet(batchId, batchItemId, listingExpiry);
			}

		} catch (SQLException e) {
			ExceptionManager.writeToErrorLog(e);
			e.printStackTrace();
		} finally {
			// close statement
			try {
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
			} catch (SQLException e) {
			}
		}
		
		return triplet;
	}

	/**
	 * Batch item id of the nearest level of the classification chain that has a qualifying channel
	 * row; 0 when none.
	 */
	public static long getChannelSpecificCategoryId(PersistenceManager pm, int vendorArticleClsfnId, int channelId){
		return getChannelSpecificClsfnData(pm, vendorArticleClsfnId, channelId, true);
	}
	
	/**
	 * Parent vendor article id (vendor_article_id1) of that same nearest level, narrowed to int; 0
	 * when none.
	 */
	public static int getParentGroupVaIdForChannel(PersistenceManager pm, int vendorArticleClsfnId, int channelId){
		return (int) getChannelSpecificClsfnData(pm, vendorArticleClsfnId, channelId, false);
	}
	
	//follows the classification chain (up to nine levels) from the given record
	//and, from the first level that has a batch item on this channel,
	//returns either its batch item id or its vendor article id.
	private static long getChannelSpecificClsfnData(PersistenceManager pm, int vendorArticleClsfnId, int channelId, boolean returnBatchItemIdElseVID) {
		// vac1 is the given record and each next level is the record whose child is the previous
		// level's parent. At each level only channel rows on this channel with a null
		// response_status count, and the first level with a batch item supplies both values.
		// Example: no row at level 1, batch item 555 at level 2, gives 555 or vac2's
		// vendor_article_id1. No match over nine levels, or an error, gives 0; several rows are
		// ordered by batch item id descending, level by level.
		long vid = 0;
		long batchItemId = 0;
		Statement stmt = null;
		ResultSet rs = null;

		String sql = "" +
				"select \n" +
				"case when mvac1.batch_item_id is not null then vac1.vendor_article_id1 else \n" +
				"case when mvac2.batch_item_id is not null then vac2.vendor_article_id1 else \n" +
				"case when mvac3.batch_item_id is not null then vac3.vendor_article_id1 else \n" +
				"case when mvac4.batch_item_id is not null then vac4.vendor_article_id1 else \n" +
				"case when mvac5.batch_item_id is not null then vac5.vendor_article_id1 else \n" +
				"case when mvac6.batch_item_id is not null then vac6.vendor_article_id1 else \n" +
				"case when mvac7.batch_item_id is not null then vac7.vendor_article_id1 else \n" +
				"case when mvac8.batch_item_id is not null then vac8.vendor_article_id1 else \n" +
				"case when mvac9.batch_item_id is not null then vac9.vendor_article_id1 else \n" +
				"null end end end end end end end end end, \n" +
				"\n" +
				"case when mvac1.batch_item_id is not null then mvac1.batch_item_id else \n" +
				"case when mvac2.batch_item_id is not null then mvac2.batch_item_id else \n" +
				"case when mvac3.batch_item_id is not null then mvac3.batch_item_id else \n" +
				"case when mvac4.batch_item_id is not null then mvac4.batch_item_id else \n" +
				"case when mvac5.batch_item_id is not null then mvac5.batch_item_id else \n" +
				"case when mvac6.batch_item_id is not null then mvac6.batch_item_id else \n" +
				"case when mvac7.batch_item_id is not null then mvac7.batch_item_id else \n" +
				"case when mvac8.batch_item_id is not null then mvac8.batch_item_id else \n" +
				"case when mvac9.batch_item_id is not null then mvac9.batch_item_id else \n" +
				"null end end end end end end end end end \n" +
				"\n" +
				"from vendor_article_clsfn vac1 \n" +
				"left outer join vendor_article_clsfn vac2 on vac2.vendor_article_id2 = vac1.vendor_article_id1 \n" +
				"left outer join vendor_article_clsfn vac3 on vac3.vendor_article_id2 = vac2.vendor_article_id1 \n" +
				"left outer join vendor_article_clsfn vac4 on vac4.vendor_article_id2 = vac3.vendor_article_id1 \n" +
				"left outer join vendor_article_clsfn vac5 on vac5.vendor_article_id2 = vac4.vendor_article_id1 \n" +
				"left outer join vendor_article_clsfn vac6 on vac6.vendor_article_id2 = vac5.vendor_article_id1 \n" +
				"left outer join vendor_article_clsfn vac7 on vac7.vendor_article_id2 = vac6.vendor_article_id1 \n" +
				"left outer join vendor_article_clsfn vac8 on vac8.vendor_article_id2 = vac7.vendor_article_id1 \n" +
				"left outer join vendor_article_clsfn vac9 on vac9.vendor_article_id2 = vac8.vendor_article_id1 \n" +
				"left outer join  vendor_article_channel mvac1 on mvac1.vendor_article_clsfn_id = vac1.vendor_article_clsfn_id and mvac1.channel_id = " + channelId + " and mvac1.response_status is null " +
				"\nleft outer join  vendor_article_channel mvac2 on mvac2.vendor_article_clsfn_id = vac2.vendor_article_clsfn_id and mvac2.channel_id = " + channelId + " and mvac2.response_status is null " +
				"\nleft outer join  vendor_article_channel mvac3 on mvac3.vendor_article_clsfn_id = vac3.vendor_article_clsfn_id and mvac3.channel_id = " + channelId + " and mvac3.response_status is null " +
				"\nleft outer join  vendor_article_channel mvac4 on mvac4.vendor_article_clsfn_id = vac4.vendor_article_clsfn_id and mvac4.channel_id = " + channelId + " and mvac4.response_status is null " +
				"\nleft outer join  vendor_article_channel mvac5 on mvac5.vendor_article_clsfn_id = vac5.vendor_article_clsfn_id and mvac5.channel_id = " + channelId + " and mvac5.response_status is null " +
				"\nleft outer join  vendor_article_channel mvac6 on mvac6.vendor_article_clsfn_id = vac6.vendor_article_clsfn_id and mvac6.channel_id = " + channelId + " and mvac6.response_status is null " +
				"\nleft outer join  vendor_article_channel mvac7 on mvac7.vendor_article_clsfn_id = vac7.vendor_article_clsfn_id and mvac7.channel_id = " + channelId + " and mvac7.response_status is null " +
				"\nleft outer join  vendor_article_channel mvac8 on mvac8.vendor_article_clsfn_id = vac8.vendor_article_clsfn_id and mvac8.channel_id = " + channelId + " and mvac8.response_status is null " +
				"\nleft outer join  vendor_article_channel mvac9 on mvac9.vendor_article_clsfn_id = vac9.vendor_article_clsfn_id and mvac9.channel_id = " + channelId + " and mvac9.response_status is null " +
				"\n" +
				"\nwhere vac1.vendor_article_clsfn_id =  " + vendorArticleClsfnId  + " " +
				"\n  and case when mvac1.batch_item_id is not null then mvac1.batch_item_id else " +
				"\ncase when mvac2.batch_item_id is not null then mvac2.batch_item_id else " +
				"\ncase when mvac3.batch_item_id is not null then mvac3.batch_item_id else " +
				"\ncase when mvac4.batch_item_id is not null then mvac4.batch_item_id else " +
				"\ncase when mvac5.batch_item_id is not null then mvac5.batch_item_id else " +
				"\ncase when mvac6.batch_item_id is not null then mvac6.batch_item_id else " +
				"\ncase when mvac7.batch_item_id is not null then mvac7.batch_item_id else " +
				"\ncase when mvac8.batch_item_id is not null then mvac8.batch_item_id else " +
				"\ncase when mvac9.batch_item_id is not null then mvac9.batch_item_id else " +
				"\nnull end end end end end end end end end is not null " +
				"\n" +
				"\norder by " +
				"\nmvac1.batch_item_id desc, " +
				"\nmvac2.batch_item_id desc, " +
				"\nmvac3.batch_item_id desc, " +
				"\nmvac4.batch_item_id desc, " +
				"\nmvac5.batch_item_id desc, " +
				"\nmvac6.batch_item_id desc, " +
				"\nmvac7.batch_item_id desc, " +
				"\nmvac8.batch_item_id desc, " +
				"\nmvac9.batch_item_id desc";

		try {
			stmt = pm.getConnection().createStatement();
			rs = stmt.executeQuery(sql);

			if (rs.next()) {
				// Both columns come from the same first row; the flag only picks which one is kept
				// and returned.
				if (returnBatchItemIdElseVID){
					batchItemId = rs.getLong(2);
				} else {
					vid = rs.getLong(1);
				}
			}

		} catch (Exception e) {
			ExceptionManager.writeToErrorLog(e);
			e.printStackTrace();
		} finally {
			// close statement
			try {
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
			} catch (Exception e) {
			}
		}

		if (returnBatchItemIdElseVID){
			return batchItemId;
		} else {
			return vid;
		}
	}

    
    
    
    
    
    /*******************************************************************************************************************
     * STATIC CLASS VARIABLES
     *******************************************************************************************************************/
    
    //PERFORMANCE - This is a cache of the saved attributes and values of the most recently read multi-channel record
    
    
    
    
    
    
    
    
    
    /*******************************************************************************************************************
     * 
     * CLASS METHODS
     *******************************************************************************************************************/

    
    /**
     * Returns the saved value of an attribute of a vendor article on a channel. On a cache miss all saved
     * values of the article are read from the database and cached.
     * @param conn
     * @param vendorArticleId
     * @param articleElementName
     * @param channelId
     * @return the saved value, or null if there is none
     */
    public static String getSavedValue (Connection conn, int vendorArticleId, String articleElementName, int channelId) {
        // A cached article answers directly, with the value or null for an attribute it lacks,
        // without querying; the channel argument is used only when the cache is filled.
        if (multiChannelAttributesCache.containsKey(vendorArticleId)) {
            Hashtable <String, String> attribValues = multiChannelAttributesCache.get(vendorArticleId);
            if (attribValues.containsKey(articleElementName)) {
                return attribValues.get(articleElementName);
            } else {
                return null;
            }
        }
        String savedValue = "";
        String sql = "select dd.domain_description, vacha.ARTICLE_ATTRIB_VALUE from VENDOR_ARTICLE_CHAN_ATTRIBS vacha inner join domain_data dd on dd.domain_id = vacha.ARTICLE_ATTRIB_NAME where vacha.VENDOR_ARTICLE_ID = " + vendorArticleId + " and vacha.channel_id = " + channelId;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.createStatement();
            String attribName;
            rs = stmt.executeQuery(sql);
            int count = 0;
            while (rs.next()) {
                count++;
                attribName = rs.getString(1);
                savedValue = rs.getString(2);
                addToAttributesCache (vendorArticleId, attribName, savedValue);
            }
            // An article with no rows still gets an entry, under the [nosavedvalues] marker, so
            // later calls for it stop querying and return null.
            if (count == 0) {
                addToAttributesCache (vendorArticleId, "[nosavedvalues]", "");
            }
        } catch (SQLException e) {
            e.printStackTrace();
            ExceptionManager.writeToErrorLog(e);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }
            } catch (SQLException e) {
            }
        }
        // After filling, the lookup repeats on the cache; when the query failed before anything
        // was cached, null is returned.
        if (multiChannelAttributesCache.containsKey(vendorArticleId)) {
            Hashtable <String, String> attribValues = multiChannelAttributesCache.get(vendorArticleId);
            if (attribValues.containsKey(articleElementName)) {
                return attribValues.get(articleElementName);
            } else {
                return null;
            }
        }
        return null;
    }
    
    /**
     * Creates the article's table on first use and then evicts the first other article found,
     * keeping the cache to one article; for a known article the value replaces any old one.
     * Breaking right after the removal means the key-set iterator is not advanced after the map
     * changed.
     */
    private static void addToAttributesCache (int vendorArticleId, String attribName, String savedValue) {
        if (multiChannelAttributesCache.containsKey(vendorArticleId) == false) {
            Hashtable <String, String> attribValues = new Hashtable <String, String>();
            attribValues.put(attribName, savedValue);
            multiChannelAttributesCache.put(vendorArticleId, attribValues);
            // evict one other article so the cache stays small
            for (Integer vaId : multiChannelAttributesCache.keySet()) {
                if (vaId.equals(vendorArticleId)) {
                    continue ;
                } else {
                    multiChannelAttributesCache.remove(vaId);
                    break;
                }
            }
        } else {
            Hashtable <String, String> attribValues = multiChannelAttributesCache.get(vendorArticleId);
            if (attribValues.containsKey(attribName)) {
                attribValues.remove(attribName);
            }
            attribValues.put(attribName, savedValue);
        }
    }
    
    /**
     * Inserts, for each record, the attribute values the article has no row for on the channel;
     * existing rows are never changed. For AMAZON the given map is ignored and each record uses
     * its own mandatory read-only values, which also extends excludeFromSaveCache; other channels
     * apply the same map to every record. Each record is committed on its own, so a failure rolls
     * back only the current record, is logged, and stops the rest.
     */
    public static void saveDefaultAttributeValuesToDatabaseIfNotExist (PersistenceManager pm, String channelId, ArrayList <MultiChannelFeedRecord> multiChannelFeedRecords, Hashtable <String, String> allAttributesAndBaseValues, Timestamp createdOn, String channelSKUColumns, String channelCodeIdentifier) {
        boolean debug = false;
        if (debug) System.out.println (">>>>>>>VendorArticleChannel.saveDefaultAttributeValuesToDatabaseIfNotExist");
        String sqlAlreadyExist = "select 1 from vendor_article_chan_attribs vaca where vendor_article_id = ? and article_attrib_name = ? and channel_id = ? ";
        String sqlInsert = "insert into vendor_article_chan_attribs (vendor_article_id, channel_id, article_attrib_name, article_attrib_value, updated_on, created_on) values (?,?,?,?,?,?) ";
        if (debug) System.out.println("sql1123288: " + sqlAlreadyExist);
        if (debug) System.out.println("sql1123288: " + sqlInsert);
        PreparedStatement pstmt = null;
        PreparedStatement psInsert = null;
        int vendorArticleId;
        int vendorArticleClsfnId;
        Hashtable <String, String> mandatoryReadOnlyValues;
        try {
            pstmt = pm.getConnection().prepareStatement(sqlAlreadyExist);
            psInsert = pm.getConnection().prepareStatement(sqlInsert);
            for (MultiChannelFeedRecord multiChannelFeedRecord : multiChannelFeedRecords) {
                vendorArticleId = multiChannelFeedRecord.getVendorArticleId();
                vendorArticleClsfnId = multiChannelFeedRecord.getVendorArticleClsfnId();
                if (debug) System.out.println ("  vendorArticleId: " + vendorArticleId + "   vendorArticleClsfnId: " + vendorArticleClsfnId);
                if (debug) System.out.println ("  allAttributesAndBaseValues: " + allAttributesAndBaseValues);
                if (channelCodeIdentifier.equals("AMAZON")) {
                    allAttributesAndBaseValues = null;
                    if (allAttributesAndBaseValues == null) {
                        allAttributesAndBaseValues = new Hashtable <String, String> ();
                    }
                    // The Amazon map starts empty for each record, so only the non-empty keys from
                    // getMandatoryReadOnlyValues reach it.
                    mandatoryReadOnlyValues = getMandatoryReadOnlyValues(pm, vendorArticleClsfnId, Integer.parseInt(channelId), channelSKUColumns);
                    for (String key : mandatoryReadOnlyValues.keySet()) {
                        if (key != null && key.equals("") == false && allAttributesAndBaseValues.containsKey(key) == false) {
                            allAttributesAndBaseValues.put(key, mandatoryReadOnlyValues.get(key));
                        }
                    }
                }
                if (debug) System.out.println ("  " + vendorArticleId + "  allAttributesAndBaseValues: " + allAttributesAndBaseValues);
                // Cached attributes are dropped before the writes so later reads see the inserted
                // defaults.
                removeFromAttributesCache (vendorArticleId);
                for (String attributeAndBaseValueKey : allAttributesAndBaseValues.keySet()) {
                    if (debug) System.out.println ("    " + vendorArticleId + "  attributeAndBaseValueKey: " + attributeAndBaseValueKey);
                    // Keys in excludeFromSaveCache are skipped, which for Amazon includes the
                    // names getMandatoryReadOnlyValues has just added.
                    if (excludeFromSaveCache != null) {
                        if (excludeFromSaveCache.contains(attributeAndBaseValueKey)) {
                            continue;
                        }
                    }
                    String attributeAndBaseValue = allAttributesAndBaseValues.get(attributeAndBaseValueKey);
                    // Parentage is written under a name that depends on Product.ProductData: for
                    // Home it becomes Home.Parentage with variation-parent or base-product,
                    // otherwise it keeps its name with parent or child; records with options get
                    // the first of each pair. Example: ProductData Home and no options give
                    // Home.Parentage = base-product.
                    if (attributeAndBaseValueKey.equals("Parentage")) {
                        String productData = allAttributesAndBaseValues.get("Product.ProductData");
                        if (productData != null && productData.equals("Home")) {
                            attributeAndBaseValueKey = "Home.Parentage";
                            if (multiChannelFeedRecord.isHasOptions()) {
                                attributeAndBaseValue = "variation-parent";
                            } else {
                                attributeAndBaseValue = "base-product";
                            }
                        } else {
                            if (multiChannelFeedRecord.isHasOptions()) {
                                attributeAndBaseValue = "parent";
                            } else {
                                attributeAndBaseValue = "child";
                            }
                        }
                    }
                    if (debug) System.out.println ("    " + vendorArticleId + "  attributeAndBaseValue: " + (attributeAndBaseValue + "            ").substring(0, 10));
                    // Null values, empty strings and the text null are not saved.
                    if (attributeAndBaseValue  == null) {
                        continue ;
                    }
                    if (attributeAndBaseValue.equals("")) {
                        continue ;
                    }
                    if (attributeAndBaseValue.equals("null")) {
                        continue ;
                    }
                    // The existence check and the insert use the domain id resolved from the
                    // possibly renamed key, as text.
                    String attribId = "" + Domain.getChannelAttributeId(pm, attributeAndBaseValueKey);
                    if (debug) System.out.println("      GOTONE: attributeAndBaseValue: " + attributeAndBaseValue);
                    boolean attribKeyValuePairExistInDatabase = false;
                    ResultSet rs;
                    pstmt.setInt(1, vendorArticleId);
                    pstmt.setString(2, attribId);
                    pstmt.setString(3, channelId);
                    if (debug) System.out.println ("   GOTONE: attributeAndBaseValue: " + attributeAndBaseValue);
                    rs = pstmt.executeQuery();
                    if (rs.next()) {
                        attribKeyValuePairExistInDatabase = true;
                    } 
                    if (debug) System.out.println ("   GOTONE: attribKeyValuePairExistInDatabase: " + attribKeyValuePairExistInDatabase);
                    if (attribKeyValuePairExistInDatabase == false) {
                        psInsert.setInt(1, vendorArticleId);
                        psInsert.setString(2, channelId);
                        psInsert.setString(3, attribId);
                        psInsert.setString(4, attributeAndBaseValue);
                        psInsert.setTimestamp(5, createdOn);
                        psInsert.setTimestamp(6, createdOn);
                        psInsert.executeUpdate();
                        if (debug) System.out.println ("   UPDATED: vendorArticleId: " + vendorArticleId + "   channelId: " + channelId + "  attributeAndBaseValueKey: " + attributeAndBaseValueKey + "    attributeAndBaseValue: " + attributeAndBaseValue);
                    } 
                }
                // Committing per record keeps the records already handled when a later one fails.
                pm.commit();
            }
        } catch (Exception e) {
            ExceptionManager.writeToErrorLog(e);
            try { pm.rollback(); } catch (Exception x) {}
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                    pstmt = null;
                }
            } catch (Exception e) {}
            try {
                if (psInsert != null) {
                    psInsert.close();
                    psInsert = null;
                }
            } catch (Exception e) {}
        }
    }
    
    /**
     * Normalises a comma list of ids for an IN clause: tokens are trimmed, empty ones dropped, and
     * each parsed as a long, so anything non-numeric throws NumberFormatException. Example: a list
     * of 12, a blank and +7 gives 12,7. null gives null, and a list with no ids gives an empty
     * string.
     */
    private static String toIdList (String vaIdInlcusionList) {
        if (vaIdInlcusionList == null) {
            return null;
        }
        StringBuilder ids = new StringBuilder();
        for (String id : vaIdInlcusionList.split(",")) {
            String token = id.trim();
            if (token.isEmpty()) {
                continue;
            }
            if (ids.length() > 0) {
                ids.append(",");
            }
            ids.append(Long.parseLong(token));
        }
        return ids.toString();
    }
    
    /**
     * Drops an article's cached attributes so the next getSavedValue reads the database.
     */
    private static void removeFromAttributesCache (int vendorArticleId) {
        if (multiChannelAttributesCache.containsKey(vendorArticleId)) {
            multiChannelAttributesCache.remove(vendorArticleId);
        }
    }
    
    
    /**
     * Returns the description and value pairs of an article's attributes on a channel whose domain
     * rows have domain type 80, then commits; on failure it rolls back and returns the pairs read
     * so far. The close sits in its own try, so a statement that was never created does not raise.
     */
    public static ArrayList <Pair> getAttributeValuePairs (PersistenceManager pm, int channelId, int vendorArticleId) {
        ArrayList <Pair> attribValuePairs = new ArrayList <Pair> (); 
        String sql = "select dd.domain_description, vacha.article_attrib_value from vendor_article_chan_attribs vacha inner join domain_data dd on dd.domain_id = vacha.article_attrib_name and dd.domain_type_domain_id = 80 where vacha.vendor_article_id = " + vendorArticleId + " and vacha.channel_id = " + channelId;
        Statement stmt = null;
        try {
            stmt = pm.getConnection().createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            while (rs.next()) {
                attribValuePairs.add (new Pair (rs.getString(1), rs.getString(2)));
            }
            pm.commit();
        } catch (Exception e) {
            try { pm.rollback(); } catch (Exception x) {}
        } finally {
            try {
                stmt.close();
            } catch (Exception e) {}
        }
        return attribValuePairs;
    }
    
    
    /**
     * Maps each listed vendor article to its value for one attribute description (domain type 80)
     * on a channel; the name is bound and the ids pass through toIdList. If an article has several
     * rows, the last one read wins. Commits after reading; failures roll back and return what was
     * read.
     */
    public static Hashtable <Integer, String> getAttributeVaIdAndValue (PersistenceManager pm, String articleAttribName, int channelId, String vaIdInlcusionList) {
        Hashtable <Integer, String> attribValuePairs = new Hashtable <Integer, String> ();
        String sql = "select vacha.vendor_article_id, vacha.article_attrib_value from vendor_article_chan_attribs vacha inner join domain_data dd on dd.domain_id = vacha.article_attrib_name and dd.domain_type_domain_id = 80 where dd.domain_description = ? and vacha.channel_id = " + channelId + " and vacha.vendor_article_id in (" + toIdList(vaIdInlcusionList) + ")";
        PreparedStatement stmt = null;
        try {
            stmt = pm.getConnection().prepareStatement(sql);
            stmt.setString(1, articleAttribName);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                attribValuePairs.put(rs.getInt(1), rs.getString(2));
            }
            pm.commit();
        } catch (Exception e) {
            try { pm.rollback(); } catch (Exception x) {}
        } finally {
            try {
                stmt.close();
            } catch (Exception e) {}
        }
        return attribValuePairs;
    }
    
    
    /**
     * Looks up each name with its own query and maps it to the article's value on the channel, or
     * to null when there is none, which HashMap allows. Nothing is committed; a SQL error is
     * logged and the map built so far returned.
     */
    public static HashMap <String, String> getAttributeValueForVaIdAndValueList (PersistenceManager pm, ArrayList <String> articleAttribNameList, int channelId, int vendorArticleId) {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        HashMap <String, String> attribValueList = new HashMap <String, String> ();
        try {
            for (int i = 0; i < articleAttribNameList.size(); i++) {
                String sql = "select  vacha.article_attrib_value from vendor_article_chan_attribs vacha inner join domain_data dd on dd.domain_id = vacha.article_attrib_name and dd.domain_type_domain_id = 80 where dd.domain_description = ? and vacha.channel_id = " + channelId + " and vacha.vendor_article_id = " + vendorArticleId; 
                stmt = pm.getConnection().prepareStatement(sql);
                stmt.setString(1, articleAttribNameList.get(i));
                rs = stmt.executeQuery();
                attribValueList.put(articleAttribNameList.get(i), (rs.next() ? rs.getString(1) :  null));
            }
        } catch (SQLException e) {
            ExceptionManager.writeToErrorLog(e);
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (SQLException e) {}
            try {
                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }
            } catch (SQLException e) {}
        }
        return attribValueList;
    }
    
    
    /**
     * Puts each listed article's SKU, computed by the columns from
     * MultiChannelFeedRecord.getAmazonSKUColumns, into attribValuePairs, replacing values already
     * there. The same table is returned after a commit, or after a rollback on failure.
     */
    public static Hashtable <Integer, String> addMandatoryAttributeSKUVaIdValue (PersistenceManager pm, String vaIdInlcusionList, Hashtable <Integer, String> attribValuePairs) {
        String sql = "select va.vendor_article_id, " + MultiChannelFeedRecord.getAmazonSKUColumns() + " from vendor_article_clsfn vac inner join vendor_article va on va.vendor_article_id  in (" + toIdList(vaIdInlcusionList) + ")";
        Statement stmt = null;
        try {
            stmt = pm.getConnection().createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            while (rs.next()) {
                attribValuePairs.put(rs.getInt(1), rs.getString(2));
            }
            pm.commit();
        } catch (Exception e) {
            try { pm.rollback(); } catch (Exception x) {}
        } finally {
            try {
                stmt.close();
            } catch (Exception e) {}
        }
        return attribValuePairs;
    }
    
    
    /**
     * Fills in the first 1999 characters of each listed article's full-text blob as its
     * description, through the helper that leaves existing entries alone.
     */
    public static Hashtable <Integer, String> addMandatoryAttributeDescripitonVaIdValue (PersistenceManager pm, String vaIdInlcusionList, Hashtable <Integer, String> attribValuePairs) {
        String sql = "select va.vendor_article_id, substring(bs.blob_item from 1 FOR 1999) from vendor_article va inner join article a on a.article_id = va.article_id inner join blob_storage bs on bs.blob_storage_id = a.full_text_blob_storage_id where va.vendor_article_id  in (" + toIdList(vaIdInlcusionList) + ")";
        return getMandatoryAttributeGenericStringVaIdValuePairsForSQL (pm, vaIdInlcusionList, sql, attribValuePairs);
    }
    
    /**
     * Wraps columnSQL into a query over the listed vendor articles and passes it to the same
     * helper.
     */
    private static Hashtable <Integer, String> getMandatoryAttributeGenericStringVaIdValuePairs (PersistenceManager pm, String vaIdInlcusionList, String columnSQL, Hashtable <Integer, String> attribValuePairs) {
        String sql = "select us.vendor_article_id, " + columnSQL + " from vendor_article us where us.vendor_article_id in (" + toIdList(vaIdInlcusionList) + ")";
        return getMandatoryAttributeGenericStringVaIdValuePairsForSQL (pm, vaIdInlcusionList, sql, attribValuePairs);
    }
    
    /**
     * Runs a query returning vendor article id and value, and adds a value only for articles the
     * table does not yet hold, so earlier entries win; commits after reading and rolls back on
     * failure.
     */
    private static Hashtable <Integer, String> getMandatoryAttributeGenericStringVaIdValuePairsForSQL (PersistenceManager pm, String vaIdInlcusionList, String sql, Hashtable <Integer, String> attribValuePairs) {
        Statement stmt = null;
        int vendorArticleId;
        try {
            stmt = pm.getConnection().createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            while (rs.next()) {
                vendorArticleId = rs.getInt(1);
                if (attribValuePairs.containsKey(vendorArticleId) == false) {
                    attribValuePairs.put(vendorArticleId, rs.getString(2));
                }
            }
            pm.commit();
        } catch (Exception e) {
            try { pm.rollback(); } catch (Exception x) {}
        } finally {
            try {
                stmt.close();
            } catch (Exception e) {}
        }
        return attribValuePairs;
    }
    
    
    /**
     * Puts each listed article's title: the classification's override short description unless it
     * is null or empty, else the article's short description. Existing entries are replaced, and
     * with several classification rows the last one read wins.
     */
    public static Hashtable <Integer, String> addMandatoryAttributeTitleVaIdValue (PersistenceManager pm, String vaIdInlcusionList, Hashtable <Integer, String> attribValuePairs) {
        String sql = "select va.vendor_article_id, case when vac.override_short_description is null or override_short_description = '' then va.short_description else vac.override_short_description end from vendor_article va inner join vendor_article_clsfn vac  on va.vendor_article_id = vac.vendor_article_id2 where va.vendor_article_id in (" + toIdList(vaIdInlcusionList) + ")";
        Statement stmt = null;
        try {
            stmt = pm.getConnection().createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            while (rs.next()) {
                attribValuePairs.put(rs.getInt(1), rs.getString(2));
            }
            pm.commit();
        } catch (Exception e) {
            try { pm.rollback(); } catch (Exception x) {}
        } finally {
            try {
                stmt.close();
            } catch (Exception e) {}
        }
        return attribValuePairs;
    }

    // A cache of the mandatory read-only values for amazon for this product.
    
    // A list of attributes that are in the mandatoryReadOnlyValuesCache, but should not be included in the
    // database save.
   
    public static Hashtable<Integer,String> addMandatoryAttributeRecommendedBrowseNodeVaIdValue(final PersistenceManager pm, final String vacIdInlcusionList, final int channelId, Hashtable<Integer,String> attribValuePairs) {

        // Unlike the helpers above, this list holds classification record ids. Each id's channel
        // category from AmazonFeed.getChannelSpecificCategoryId is stored under the child vendor
        // article of that record, skipping results that print as empty or null; concatenating with
        // an empty string turns a null into the text null, hence that test. A token that is not a
        // number is logged and skipped. The list itself must not be null.
        String[] vacIds = vacIdInlcusionList.split(",");
        for (String vacIdStr:vacIds) {
            try {
                if (vacIdStr != null && ! vacIdStr.equals("")) {
                    int vendorArticleClsfnId = Integer.parseInt(vacIdStr);
                    String recommendedBrowseNode = ""+AmazonFeed.getChannelSpecificCategoryId(pm, vendorArticleClsfnId, channelId);
                    if (recommendedBrowseNode != null && !recommendedBrowseNode.equals("") && !recommendedBrowseNode.equals("null")) {
                        int vendorArticleId = pm.getVendorArticleClsfn().getChildVendorArticleId(pm, vendorArticleClsfnId);
                        attribValuePairs.put(vendorArticleId, recommendedBrowseNode);
                    }
                }
            }
            catch (NumberFormatException nfe) {
                ExceptionManager.writeToErrorLog(nfe);
            }
        }

        return attribValuePairs;
    }

    /**
     * Replaces the shared cache with the values of one classification record. The new table is
     * assigned only after it is fully built, so the Product.ProductData fallback inside the
     * computation still reads the previous product's values.
     */
    public static void cacheMandatoryReadOnlyValues(final PersistenceManager pm, final int vendorArticleClsfnId, final int channelId, final String channelSKUColumns) {

        mandatoryReadOnlyValuesCache = getMandatoryReadOnlyValues(pm, vendorArticleClsfnId, channelId, channelSKUColumns);

    }

    /**
     * Marks VariationTheme as not to be saved when the record has a parent product or is
     * standalone (no options, no parent), and Parentage for standalone products only; a top-level
     * product with options keeps both saveable. Then collects the values starting from this
     * record, passing whether its child vendor article is a leaf option.
     */
    public static Hashtable<String,String> getMandatoryReadOnlyValues(final PersistenceManager pm, final int vendorArticleClsfnId, final int channelId, final String channelSKUColumns) {

        Hashtable<String,String> mandatoryValuesCache = new Hashtable<String,String>();
        boolean isLeafOption = pm.getVendorArticleClsfn().isLeafOption(pm.getVendorArticleClsfn().getChildVendorArticleId(pm, vendorArticleClsfnId));
        final int parentVacId = pm.getVendorArticleClsfn().getParentProductVacId(vendorArticleClsfnId);
        final boolean hasOptions = pm.getVendorArticleClsfn().hasOptionsVac(vendorArticleClsfnId);
        if (parentVacId > 0 || (!hasOptions && parentVacId==0)) {
            excludeFromSaveCache.add("VariationTheme");
        }
        if (!hasOptions && parentVacId==0) {
            excludeFromSaveCache.add("Parentage");
        }

        return recurseGetMandatoryReadOnlyValues(pm, vendorArticleClsfnId, channelId, mandatoryValuesCache, false, isLeafOption, vendorArticleClsfnId, channelSKUColumns);
    }

    /**
     * Ancestors are processed first, so the recursion climbs to the top product before any SQL
     * runs, and each lower level's values overwrite its parents'; e.g. parent title A and child
     * title B leave B. parentSearch is true only on ancestor calls, and origVendorArticleClsfnId
     * stays the record the walk began from.
     */
    public static Hashtable<String,String> recurseGetMandatoryReadOnlyValues(final PersistenceManager pm, final int vendorArticleClsfnId, final int channelId, Hashtable<String,String> mandatoryValuesCache, final boolean parentSearch, final boolean isLeafOption, final int origVendorArticleClsfnId, final String channelSKUColumns) {

        final boolean debug = false;
        try {
            if (debug) ExceptionManager.writeToErrorLog("recurseGetMandatoryReadOnlyValues:10");
        
            // A parentVacId of 0 or less ends the climb at this level.
            int parentVacId = pm.getVendorArticleClsfn().getParentProductVacId(vendorArticleClsfnId);
            if (parentVacId > 0) {
                recurseGetMandatoryReadOnlyValues(pm, parentVacId, channelId, mandatoryValuesCache, true, isLeafOption, origVendorArticleClsfnId, channelSKUColumns);
            }

            if (debug) ExceptionManager.writeToErrorLog("recurseGetMandatoryReadOnlyValues:20");
        
            // Don't forget to add the attribute-name to the excludeFromSaveCache, as well as highlightColumn list,
            // if it is added below but is editable by the user (such as VariationTheme and Parentage).
            String sql = " select "+channelSKUColumns+" SKU, "+
                         "              case when pva.barcode is null or pva.barcode = '' then va.barcode else pva.barcode end BARCODE, "+
                         "              case when vac.override_short_description is null or vac.override_short_description = '' then va.short_description else vac.override_short_description end TITLE, "+
                         "              substring(bs.blob_item from 1 FOR 1999) DESCRIPTION, "+
                         "              dd.domain_description BRAND, "+
                         "              v.vendor_description MANUFACTURER, "+
                         "              a.weight PACKAGEWEIGHT "+
                         " from vendor_article_clsfn vac "+
                         "          inner join vendor_article va on va.vendor_article_id = vac.vendor_article_id2 "+
                         "          inner join vendor_article pva on pva.vendor_article_id = va.preferred_vendor_article_id "+
                         "          inner join vendor v on v.vendor_id = pva.vendor_id "+
                         "          inner join article a on a.article_id = va.article_id "+
                         "          left outer join domain_data dd on dd.domain_id = pva.brand_domain_id "+
                         "          left outer join blob_storage bs on bs.blob_storage_id = a.full_text_blob_storage_id "+
                         " where vac.vendor_article_clsfn_id = "+vendorArticleClsfnId;

            if (debug) ExceptionManager.writeToErrorLog("recurseGetMandatoryReadOnlyValues:30");

            Statement stmt = null;
            try {
                stmt = pm.getConnection().createStatement();
                if (debug) ExceptionManager.writeToErrorLog("recurseGetMandatoryReadOnlyValues:31");
                ResultSet rs = stmt.executeQuery(sql);
                if (debug) ExceptionManager.writeToErrorLog("recurseGetMandatoryReadOnlyValues:32");
                if (rs.next()) {
                    if (debug) ExceptionManager.writeToErrorLog("recurseGetMandatoryReadOnlyValues:33");
                    String sku = rs.getString(1);
                    String barcode = rs.getString(2);
                    String title = rs.getString(3);
                    String description = rs.getString(4);
                    String brand = rs.getString(5);
                    String manufacturer = rs.getString(6);
                    String weight = rs.getString(7);
                    if (debug) ExceptionManager.writeToErrorLog("recurseGetMandatoryReadOnlyValues:34");
                    
                    // Each value here is cached only when non-empty, so a child lacking, say, a
                    // SKU keeps the one its parent put.
                    if (sku != null && ! sku.equals("")) {
                        cacheMandatoryReadOnlyValue(mandatoryValuesCache, "Product.SKU", sku);
                    }
                    // A barcode is always paired with the literal type EAN.
                    if (barcode != null && ! barcode.equals("")) {
                        cacheMandatoryReadOnlyValue(mandatoryValuesCache, "Product.StandardProductID.Type", "EAN");
                        cacheMandatoryReadOnlyValue(mandatoryValuesCache, "Product.StandardProductID.Value", barcode);
                    }

                    if (debug) ExceptionManager.writeToErrorLog("recurseGetMandatoryReadOnlyValues:35");

                    if (title != null && ! title.equals("")) {
                        cacheMandatoryReadOnlyValue(mandatoryValuesCache, "Product.DescriptionData.Title", title);
                    }
                    if (description != null && ! description.equals("")) {
                        cacheMandatoryReadOnlyValue(mandatoryValuesCache, "Product.DescriptionData.Description", description);
                    }
                    // Fall back to the manufacturer when no brand is set.
                    if (brand == null || brand.equals("")) {
                        brand = manufacturer;
                    }                        
                    if (brand != null && ! brand.equals("")) {
                        cacheMandatoryReadOnlyValue(mandatoryValuesCache, "Product.DescriptionData.Brand", brand);
                    }
                    if (manufacturer != null && ! manufacturer.equals("")) {
                        cacheMandatoryReadOnlyValue(mandatoryValuesCache, "Product.DescriptionData.Manufacturer", manufacturer);
                    }
                    // Weight is included only in weight carriage mode, when numeric and above 0,
                    // with a ||KG suffix; e.g. 1.5 becomes 1.5||KG.
                    if (weight != null && ! weight.equals("") && pm.getSystemOption().isCarriageModeWeight() && StringHelper.isNumber(weight)) {
                        try {
                            if (Float.parseFloat(weight) > 0) {
                                cacheMandatoryReadOnlyValue(mandatoryValuesCache, "Product.DescriptionData.PackageWeight", weight+"||KG");
                            }
                        }
                        catch (Exception ee) {
                            ee.printStackTrace();
                        }

                    }

                    if (debug) ExceptionManager.writeToErrorLog("recurseGetMandatoryReadOnlyValues:36");

                    // Product.ProductData comes from the top-level category name of the nearest
                    // channel-listed parent group under the channel's vendor article, mapped by
                    // AmazonFeedSchemaHelper.
                    int channelVaId = ChannelClsfn.getVendorArticleIdFromChannelId(channelId, pm.getConnection());

                    if (debug) ExceptionManager.writeToErrorLog("recurseGetMandatoryReadOnlyValues:36a");

                    int parentGroupVaId = getParentGroupVaIdForChannel(pm, vendorArticleClsfnId, channelId);

                    if (debug) ExceptionManager.writeToErrorLog("recurseGetMandatoryReadOnlyValues:36b");

                    String topLevelCategory = VendorArticleClsfn.getTopLevelCategoryName(pm.getConnection(), parentGroupVaId, channelVaId);

                    if (debug) ExceptionManager.writeToErrorLog("recurseGetMandatoryReadOnlyValues:36c");

                    String categoryVariationName = AmazonFeedSchemaHelper.getCategorySpecificVariationName(topLevelCategory);

                    if (debug) ExceptionManager.writeToErrorLog("recurseGetMandatoryReadOnlyValues:37");

                    if (categoryVariationName != null && ! categoryVariationName.equals("")) {
                        cacheMandatoryReadOnlyValue(mandatoryValuesCache, "Product.ProductData", categoryVariationName);
                    }

                    if (debug) ExceptionManager.writeToErrorLog("recurseGetMandatoryReadOnlyValues:38");


                }

                if (debug) ExceptionManager.writeToErrorLog("recurseGetMandatoryReadOnlyValues:40");


            }
            catch (Exception ere) {
                ExceptionManager.writeToErrorLog(ere);
                ere.printStackTrace();
            }
            finally {
                try {stmt.close();} catch (Exception e) {}
            }

            if (debug) ExceptionManager.writeToErrorLog("recurseGetMandatoryReadOnlyValues:50");

            System.out.println(">>>>>>parentSearch: "+parentSearch);

            if (parentSearch) {
                
                if (debug) ExceptionManager.writeToErrorLog("recurseGetMandatoryReadOnlyValues:60");

                // ProductType is read from ancestors only; its values go straight into the table
                // and the return value is not used.
                getVendorArticleChannelValue(pm, mandatoryValuesCache, vendorArticleClsfnId, "ProductType");
            }
            if (debug) ExceptionManager.writeToErrorLog("recurseGetMandatoryReadOnlyValues:70");

            // VariationTheme values of this level are cached, and the last one found drives the
            // option walk below.
            String variationTheme = getVendorArticleChannelValue(pm, mandatoryValuesCache, vendorArticleClsfnId, "VariationTheme");
            if (debug) ExceptionManager.writeToErrorLog("recurseGetMandatoryReadOnlyValues:80");
            boolean hasOptions = pm.getVendorArticleClsfn().hasOptionsVac(vendorArticleClsfnId);
            if (debug) ExceptionManager.writeToErrorLog("recurseGetMandatoryReadOnlyValues:90");
            
            try {
                // A channel category that prints as empty or null is not cached.
                String recommendedBrowseNode = ""+AmazonFeed.getChannelSpecificCategoryId(pm, vendorArticleClsfnId, channelId);
                if (recommendedBrowseNode != null && !recommendedBrowseNode.equals("") && !recommendedBrowseNode.equals("null")) {
                    cacheMandatoryReadOnlyValue(mandatoryValuesCache, "Product.DescriptionData.RecommendedBrowseNode[0]", recommendedBrowseNode);
                }
            }
            catch (Exception ee) {
                ee.printStackTrace();
                if (debug) ExceptionManager.writeToErrorLog(ee);
            }

            if (debug) ExceptionManager.writeToErrorLog("recurseGetMandatoryReadOnlyValues:100");
            

            try {
                String parentage = "child";
                if (hasOptions){
                    parentage = "parent";
                }

                if (debug) ExceptionManager.writeToErrorLog("recurseGetMandatoryReadOnlyValues:110");
                
                // ProductData is read without caching (null table); when absent it falls back to
                // the shared cache's Product.ProductData. Home gives variation-parent or
                // base-product, anything else parent or child, by whether the record has options.
                String productData = getVendorArticleChannelValue(pm, null, vendorArticleClsfnId, "ProductData");
                if ((productData == null || productData.equals("") || productData.equals("null")) && mandatoryReadOnlyValuesCache.containsKey("Product.ProductData")) {
                    productData = mandatoryReadOnlyValuesCache.get("Product.ProductData");
                }

                if (debug) ExceptionManager.writeToErrorLog("recurseGetMandatoryReadOnlyValues:120");

                if (productData != null && productData.equals("Home")) {
                    if (hasOptions) {
                        parentage = "variation-parent";
                    }
                    else {
                        parentage = "base-product";
                    }
                }
                else if (hasOptions){
                    parentage = "parent";
                }
                else {
                    parentage = "child";
                }

                if (debug) ExceptionManager.writeToErrorLog("recurseGetMandatoryReadOnlyValues:130");

                cacheMandatoryReadOnlyValue(mandatoryValuesCache, "Parentage", parentage);

                if (debug) ExceptionManager.writeToErrorLog("recurseGetMandatoryReadOnlyValues:140");

                // Attributes set here that the user can edit are highlighted.
                MultiChannelAttributesTabPanel.highlightColumnCache.add("Parentage");
                // highlightColumnCache is a static list on the panel; Parentage is added on every
                // call and VariationTheme when the record has options.
                if (hasOptions) {
                    MultiChannelAttributesTabPanel.highlightColumnCache.add("VariationTheme");
                }

                if (debug) ExceptionManager.writeToErrorLog("recurseGetMandatoryReadOnlyValues:150");

                // Add the option description fields for child products below, walking up from the original
                // vendor_article_clsfn_id one option level per variation component.
                System.out.println("isLeafOption: "+isLeafOption+"   variationTheme: "+variationTheme);
                // The theme splits on dashes, SizeColor maps to Color then Size, and a single word
                // becomes one component. Components are matched from last to first against the
                // original record and then each parent in turn; e.g. Color-Size on a leaf option
                // stores the leaf's option description as Size and its parent's as Color. This
                // runs at each level where a VariationTheme is found, always starting from the
                // original record.
                if (isLeafOption && variationTheme != null && ! variationTheme.equals("")) {
                    String[] variationComponents = null;
                    if (variationTheme.contains("-")) {
                        variationComponents = variationTheme.split("-");
                    } 
                    else if (variationTheme.equals("SizeColor")) {
                        variationComponents = new String[2];
                        variationComponents[0] = "Color";
                        variationComponents[1] = "Size";
                    }
                    else {
                        variationComponents = variationTheme.split("-");
                    }
                    // optionVacId climbs one parent per component, so the number of components
                    // sets how far up the option chain the walk reaches.
                    int optionVacId = origVendorArticleClsfnId;
                    for (int i = (variationComponents.length-1) ; i >= 0; i--) {
                        String variationComponent = variationComponents[i];
                        System.out.println(">>>>>>variationComponent: "+variationComponent);
                        MultiChannelAttributesTabPanel.highlightColumnCache.add(variationComponent);
                        String optionDesc = pm.getVendorArticleClsfn().getOptionDesc(optionVacId);
                        System.out.println(">>>>>>optionDesc: "+optionDesc);
                        if (optionDesc != null && ! optionDesc.equals("")) {
                            cacheMandatoryReadOnlyValue(mandatoryValuesCache, variationComponent, optionDesc);
                            System.out.println(">>>>>>optionDesc SET!  mandatoryValuesCache: "+mandatoryValuesCache);
                        }
                        optionVacId = pm.getVendorArticleClsfn().getParentProductVacId(optionVacId);
                    }
                }
                
                if (debug) ExceptionManager.writeToErrorLog("recurseGetMandatoryReadOnlyValues:160");
                
            }
            catch (Exception ee) {
                ExceptionManager.writeToErrorLog(ee);
                ee.printStackTrace();
            }        
        }
        catch (Exception ere) {
            ExceptionManager.writeToErrorLog(ere);
        }

        if (debug) ExceptionManager.writeToErrorLog("recurseGetMandatoryReadOnlyValues:170");
        
        return mandatoryValuesCache;
    }

    /**
     * Finds attribute rows of the classification record's child vendor article whose description
     * ends with a dot and the pattern, across all channels; e.g. VariationTheme matches
     * Product.VariationTheme. Non-empty pairs go into mandatoryValuesCache when one is given. The
     * returned value is that of the last row read, even if empty; null when nothing matched or the
     * query failed. A % or _ in the pattern acts as a LIKE wildcard.
     */
    private static String getVendorArticleChannelValue(final PersistenceManager pm, Hashtable<String,String> mandatoryValuesCache, int vendorArticleClsfnId, String attribNamePattern) {
        // Search the vendor_article_chan_attribs table for attributes whose name ends with the given pattern,
        // caching each found value and returning the last one.

        String attribName = null;
        String attribValue = null;
        
        PreparedStatement stmt = null;
        try {
            String sql = "select dd.domain_description, mvaca.article_attrib_value from vendor_article_clsfn vac, "+
                         "vendor_article_chan_attribs mvaca inner join domain_data dd on dd.domain_id = mvaca.article_attrib_name and "+
                         "dd.domain_type_domain_id = 80 where vac.vendor_article_id2 = mvaca.vendor_article_id and "+
                         "dd.domain_description like ?"+
                         " and vac.vendor_article_clsfn_id = "+vendorArticleClsfnId;
            System.out.println("sql92338: "+sql);
            stmt = pm.getConnection().prepareStatement(sql);
            stmt.setString(1, "%."+attribNamePattern);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                attribName = rs.getString(1);
                attribValue = rs.getString(2);
                System.out.println("   attribName: "+attribName+"   attribValue: "+attribValue);                        
                if (mandatoryValuesCache != null && attribName != null && ! attribName.equals("") && attribValue != null && ! attribValue.equals("")) {
                    cacheMandatoryReadOnlyValue(mandatoryValuesCache, attribName, attribValue);
                }
            }
        }
        catch (Exception ere) {
            ExceptionManager.writeToErrorLog(ere);
            ere.printStackTrace();
        }
        finally {
            try {stmt.close();} catch (Exception e) {}
        }

        return attribValue;
    }

    /**
     * The parameter shadows the static field of the same name. The null check matters because
     * Hashtable.put throws NullPointerException for a null value; an empty string is stored.
     */
    public static void cacheMandatoryReadOnlyValue(Hashtable<String,String> mandatoryReadOnlyValuesCache, String attribute, String valueToCache) {

        // Add the value to the cache, if not null.
        if (valueToCache != null) {
            mandatoryReadOnlyValuesCache.put(attribute, valueToCache);
        }
    }

    /**
     * Marks a batch on a channel as failed: status 0, the message with single quotes removed, and
     * last_successful_submit cleared. A batchItemId of 0 or less targets the whole batch, e.g. 0
     * updates every item and 17 only item 17. Commits; failures, including a null message, are
     * rolled back and logged.
     */
    public static void updatePendingBatchItemAsError(final PersistenceManager pm, final int channelId, long batchId, long batchItemId, String errorMessage) {

        PreparedStatement stmt = null;
        try {
            String sql = "update vendor_article_channel vac "+
                         "   set vac.last_submit_status = ?, "+
                         "       vac.response_status = "+0+", "+
                         "       vac.last_successful_submit = null "+
                         " where vac.batch_id = "+batchId+(batchItemId > 0 ? " and vac.batch_item_id = "+batchItemId : "")+
                         " and vac.channel_id = "+channelId;
            System.out.println("sql153312: "+sql);
            
            stmt = pm.getConnection().prepareStatement(sql);
            stmt.setString(1, errorMessage.replace("'", ""));
            stmt.executeUpdate();
            pm.commit();
        }
        catch (Exception er) {
            try {pm.rollback();} catch (Exception e) {}
            ExceptionManager.writeToErrorLog(er);
            er.printStackTrace();
        }
        finally {
            try {stmt.close();} catch (Exception e) {}
        }

    }
    
    /**
     * Same targeting as updatePendingBatchItemAsError, but only the message is written; status and
     * last_successful_submit are left alone.
     */
    public static void updatePendingBatchItemAsWarning(final PersistenceManager pm, final int channelId, long batchId, long batchItemId, String errorMessage) {

        PreparedStatement stmt = null;
        try {
            String sql = "update vendor_article_channel vac "+
                         "   set vac.last_submit_status = ? "+
                         " where vac.batch_id = "+batchId+(batchItemId > 0 ? " and vac.batch_item_id = "+batchItemId : "")+
                         " and vac.channel_id = "+channelId;
            System.out.println("sql1533124: "+sql);
            
            stmt = pm.getConnection().prepareStatement(sql);
            stmt.setString(1, errorMessage.replace("'", ""));
            stmt.executeUpdate();
            pm.commit();
        }
        catch (Exception er) {
            try {pm.rollback();} catch (Exception e) {}
            ExceptionManager.writeToErrorLog(er);
            er.printStackTrace();
        }
        finally {
            try {stmt.close();} catch (Exception e) {}
        }

    }

  // Attributes for channel publications

  /**
   * Marks the channel rows of a batch on a channel as successfully submitted.
   * Rows of feed type 7 keep their last submit status; all others have it cleared.
   */
  public static void updatePendingBatchAsComplete(PersistenceManager persistenceManager, int channelId,
      long batchId) {

    // Every row of the batch, whatever its state, becomes status 2, with last_submit copied to
    // last_successful_submit and the expiry set to the current timestamp plus 365 * 100 (36500) in
    // the database's timestamp arithmetic, so the update feed queries treat it as live. Commits;
    // failures roll back and are logged.
    Statement s = null;

    try {

      s = persistenceManager.getConnection().createStatement();

      String sql = "update vendor_article_channel vac " + "    set vac.response_status = "
          + 2 + ", "
          + "        vac.last_successful_submit = vac.last_submit, "
          + "        vac.last_successful_submit_expires = (CURRENT_TIMESTAMP + (365 * "
          + 100 + ")), "
          + "        vac.last_submit_status = case when vac.feed_type_id = "
          + 7 + " then vac.last_submit_status else null end "
          + " where vac.batch_id = " + batchId + " " + "and vac.channel_id = " + channelId;

      System.out.println("sql153312a: " + sql);
      s.executeUpdate(sql);
      persistenceManager.commit();

    } catch (Exception er) {

      try {
        persistenceManager.rollback();
      } catch (Exception e) {
      }
      ExceptionManager.writeToErrorLog(er);
      er.printStackTrace();

    } finally {

      try {
        s.close();
      } catch (Exception er2) {
      }
    }
  }

  /* Search all the children and return true if all of them are out of stock */
  public static boolean isAllOptionsOutOfStock(PersistenceManager persistenceManager, int rootId, int parentId,
      int siteId) {
    // Returns false at the first leaf under parentId in the root's tree whose available quantity
    // at siteId minus its override quantity (the leaf's, else the master's) is above 0, and true
    // when none is; e.g. 3 available with override 3 counts as out of stock. No leaves also gives
    // true. Errors give false, and only the true path commits.
    Statement s = null;
    ResultSet rs = null;
    try {

      s = persistenceManager.getConnection().createStatement();

      // The leaf's override quantity is used; if it has none, the master vendor article's is used instead
      String sql = "select  sp.leaf_vendor_article_id, \n"
          + "case when leafvac.override_quantity is not null then leafvac.override_quantity else mastervac.override_quantity end override_quantity  "
          + "from SP_QUICK_TREE(" + rootId + ",1) sp \n"
          + "inner join vendor_article masterva on masterva.vendor_article_id = sp.master_vendor_article_id \n"
          + "inner join vendor_article_clsfn mastervac on mastervac.vendor_article_clsfn_id = sp.master_vendor_article_clsfn_id \n"
          + "left outer join vendor_article_clsfn leafvac on leafvac.vendor_article_id2 = sp.leaf_vendor_article_id \n"
          + "where master_vendor_article_id = " + parentId;

      rs = s.executeQuery(sql);
      while (rs.next()) {
        // A null override quantity reads as 0 through getInt, so the full available quantity
        // counts.
        if (MultiChannelFeedRecord.getQuantityAvailable(persistenceManager, rs.getInt(1), siteId) - rs.getInt(2) > 0) {
          return false;
        }

      }

      /* if we reach here, then all options are out of stock */
      persistenceManager.commit();
      return true;
    } catch (Exception er) {
      ExceptionManager.writeToErrorLog(er);
      er.printStackTrace();
      return false;
    } finally {
      try {
        s.close();
      } catch (Exception e) {
      }
    }
  }

  /**
   * Lists blobs created after feedStartDate that are pictures of articles of type domain 1016,
   * with the code of vendor 1's vendor article for each, as maps keyed blob_storage_id and
   * vendor_article_code. A missing code shows as the text null. Returns null, not an empty list,
   * when the query fails.
   */
  public static ArrayList<HashMap<String, String>> getOptionsMainPictureBlobDetailsToSend(
      PersistenceManager persistenceManager, Date feedStartDate, int channelId) {
    PreparedStatement ps = null;
    ResultSet rs = null;
    ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
    try {

      String sql = "select b.blob_storage_id, va.vendor_article_code "
          + " from blob_storage b \n"
          + "inner join article a on a.picture_blob_storage_id = b.blob_storage_id and a.article_type_domain_id = 1016 \n"
          + "left join vendor_article va on va.article_id = a.article_id and va.vendor_id = "
          + 1
          + " \nleft outer join vendor_article_channel vac on vac.vendor_article_id = va.vendor_article_id and vac.response_status = "
          + 2 + " and vac.feed_type_id = "
          + 8 + "and vac.channel_id = " + channelId + " \n"
          + "where b.created_on > ? \tgroup by  1,2 ";

      ps = persistenceManager.getConnection().prepareStatement(sql);
      ps.setTimestamp(1, new Timestamp(feedStartDate.getTime()));
      rs = ps.executeQuery();
      while (rs.next()) {
        HashMap<String, String> record = new HashMap<String, String>();
        record.put("blob_storage_id", rs.getInt(1) + "");
        record.put("vendor_article_code", rs.getString(2) + "");
        list.add(record);
      }

      persistenceManager.commit();
      return list;
    } catch (Exception er) {
      ExceptionManager.writeToErrorLog(er);
      er.printStackTrace();
      return null;
    } finally {
      try {
        ps.close();
      } catch (Exception e) {
      }
    }
  }

  /**
   * Same shape for pictures of type-1018 articles of vendor 1 whose grandparent in the
   * classification chain is an article of type domain 1016; returns null on failure.
   */
  public static ArrayList<HashMap<String, String>> getOptionsAdditionalPictureBlobDetailsToSend(
      PersistenceManager persistenceManager, Date feedStartDate, int channelId) {
    PreparedStatement ps = null;
    ResultSet rs = null;
    ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
    try {

      String sql = "select b.blob_storage_id, va.vendor_article_code from blob_storage b \n"
          + "inner join article a on a.picture_blob_storage_id = b.blob_storage_id and a.article_type_domain_id = 1018 \n"
          + "inner join vendor_article va on va.article_id = a.article_id and va.vendor_id = "
          + 1
          + " \n"
          + "inner join vendor_article_clsfn vacls1 on vacls1.vendor_article_id2 = va.vendor_article_id \n"
          + "inner join vendor_article_clsfn vacls2 on vacls2.vendor_article_id2 = vacls1.vendor_article_id1 \n"
          + "inner join vendor_article ova on ova.vendor_article_id = vacls2.vendor_article_id1 \n"
          + "inner  join article a1 on a1.article_id = ova.article_id and a1.article_type_domain_id = 1016 \n"
          + "left outer join vendor_article_channel vac on vac.vendor_article_id = ova.vendor_article_id and vac.response_status = "
          + 2 + " and vac.feed_type_id = "
          + 8 + "and vac.channel_id = " + channelId + " \n"
          + "where b.created_on > ? " + "group by  1,2 ";

      ps = persistenceManager.getConnection().prepareStatement(sql);
      ps.setTimestamp(1, new Timestamp(feedStartDate.getTime()));
      rs = ps.executeQuery();
      while (rs.next()) {
        HashMap<String, String> record = new HashMap<String, String>();
        record.put("blob_storage_id", rs.getInt(1) + "");
        record.put("vendor_article_code", rs.getString(2) + "");
        list.add(record);
      }

      persistenceManager.commit();
      return list;
    } catch (Exception er) {
      ExceptionManager.writeToErrorLog(er);
      er.printStackTrace();
      return null;
    } finally {
      try {
        ps.close();
      } catch (Exception e) {
      }
    }
  }

  /**
   * Returns a DataTable of the child classification rows under vendorArticleId with VAT code
   * domain 1069 whose article changed after the channel's last successful feed, or after
   * 1900-01-01 when the channel has no feed date, with the child's channel SKU where one exists.
   */
  public static DataTable getChildCategoryByVendorArticleId(PersistenceManager persistenceManager, int vendorArticleId,
      int channelId) throws Exception {

    String sql = "select vac.vendor_article_id1,vac.vendor_article_id2, vach.channel_sku, va.short_description"
        + " from vendor_article_clsfn vac" + " left join vendor_article va on vac.vendor_article_id2=va.vendor_article_id"
        + " left join vendor_article_channel vach on vach.vendor_article_id = vac.vendor_article_id2 and vach.channel_id = "
        + channelId + " \n" + "where vac.vendor_article_id1 = " + vendorArticleId
        + "  and va.vat_code_domain_id= 1069 \n "
        + "and va.updated_on > (select case  when (last_successful_feed_date is null) then '1900-01-01' else last_successful_feed_date end from channel where channel_id =  "
        + channelId + ")";

    return new DataTable(sql, persistenceManager.getConnection());
  }

  /**
   * Returns the channel SKUs of feed type 6 rows whose vendor article is no longer a child in any
   * classification record; each SKU is read as an Integer, so they must be numeric.
   */
  public static ArrayList<Integer> getRemovedCategoryChannelSkus(PersistenceManager persistenceManager, int channelId)
      throws Exception {

    String sql = "select channel_sku" + " from vendor_article_channel vach"
        + " left join vendor_article_clsfn vac on vach.vendor_article_id = vac.vendor_article_id2"
        + " where vach.feed_type_id = 6"
        + " and vac.vendor_article_id1 is null ";

    DataTable dt = new DataTable(sql, persistenceManager.getConnection());

    ArrayList<Integer> channelSkus = new ArrayList<Integer>();
    for (int i = 0; i < Integer.parseInt(dt.getRowCount() + ""); i++) {
      if (SiteConnect.enableMultiChannelDebug) {
        ExceptionManager
            .writeToAuditLog(
                "Channel sku to be removed "
                    + " For Magento: " + dt.getRow(i).getItemAsInteger(0),
                true);
      }
      channelSkus.add(dt.getRow(i).getItemAsInteger(0));
    }
    return channelSkus;
  }

  /**
   * Builds the category tree below rootVendorArticleId; the returned root node carries no user
   * object, and each descendant's is a map of vendor_article_id, channel_sku and
   * short_description.
   */
  public static DefaultMutableTreeNode getCategoryTreeStructure(PersistenceManager persistenceManager,
      int rootVendorArticleId, int channelId) throws Exception {
    DefaultMutableTreeNode root = new DefaultMutableTreeNode();
    VendorArticleChannel.iterateCreateCategoryTreeStructure(persistenceManager, rootVendorArticleId, channelId, root);

    return root;
  }

  /**
   * Adds a node for each child of type domain 1013 under vendorArticleId and recurses into it
   * depth-first, one query per node. DataTable exposes column names in upper case, hence the
   * toUpperCase calls.
   */
  private static void iterateCreateCategoryTreeStructure(PersistenceManager persistenceManager, int vendorArticleId,
      int channelId, DefaultMutableTreeNode parentNode) throws Exception {
    boolean debug = false;
    String sql = "select vac.vendor_article_id1,vac.vendor_article_id2, vach.channel_sku, va.short_description"
        + " from vendor_article_clsfn vac"
        + " inner join vendor_article va on vac.vendor_article_id2=va.vendor_article_id inner join article a on a.article_id = va.article_id"
        + " left join vendor_article_channel vach on vach.vendor_article_id = vac.vendor_article_id2 and vach.channel_id = "
        + channelId + " \n" + "where a.article_type_domain_id = 1013"
        + " and vac.vendor_article_id1 = " + vendorArticleId;

    if (debug) {
      ExceptionManager.writeToAuditLog("iterateCreateCategoryTreeStructure SQL: " + sql, true);
    }

    DataTable dt = new DataTable(sql, persistenceManager.getConnection());
    for (int i = 0; i < Integer.parseInt(dt.getRowCount() + ""); i++) {
      DefaultMutableTreeNode child = new DefaultMutableTreeNode();
      HashMap<String, String> nodeAttributes = new HashMap<String, String>();
      if (debug) {
        ExceptionManager.writeToAuditLog("SHORT_DESCRIPTION: "
            + dt.getRow(i).getItemAsString("short_description".toUpperCase()), true);
        ExceptionManager.writeToAuditLog(
            "CHANNEL_SKU: " + dt.getRow(i).getItemAsString(CHANNEL_SKU.toUpperCase()), true);
      }
      nodeAttributes.put("vendor_article_id",
          dt.getRow(i).getItemAsString("vendor_article_id2".toUpperCase()));
      nodeAttributes.put(CHANNEL_SKU,
          dt.getRow(i).getItemAsString(CHANNEL_SKU.toUpperCase()));
      nodeAttributes.put("short_description", dt.getRow(i)
          .getItemAsString("short_description".toUpperCase()));
      // The node object holds the information needed to build the tree of child categories
      child.setUserObject(nodeAttributes);
      parentNode.add(child);
      iterateCreateCategoryTreeStructure(persistenceManager,
          dt.getRow(i).getItemAsInteger("vendor_article_id2".toUpperCase()), channelId,
          child);
    }

  }

  /**
   * Deletes the channel's feed type 6 rows with each given SKU, bound as text. Nothing is
   * committed and errors propagate; the statement is closed either way.
   */
  public static void removeCategoryChannelSku(PersistenceManager persistenceManager, ArrayList<Integer> channelSkus,
      int channelId) throws Exception {
    String sql = "delete from vendor_article_channel " + "where channel_id = " + channelId + " and feed_type_id = "
        + 6 + " and channel_sku = ?";

    PreparedStatement ps = null;
    try {
      ps = persistenceManager.getConnection().prepareStatement(sql);

      for (int i = 0; i < channelSkus.size(); i++) {
        ps.setString(1, channelSkus.get(i).toString());
        ps.execute();
      }
    } catch (Exception e) {
      throw e;
    } finally {
      if (ps != null) {
        ps.close();
      }
    }

  }

  /**
   * Inserts a feed type 6 row tying a category vendor article to its channel SKU, stamped with the
   * current time; no id or status is given here. Not committed; on failure the connection is
   * rolled back and the error rethrown.
   */
  public static void stampCategoryChannelSku(PersistenceManager persistenceManager, int vendorArticleId, int channelId,
      int channelSku)
      throws Exception {

    String sql = "insert into vendor_article_channel (vendor_article_id, channel_sku,channel_id, last_successful_submit, feed_type_id) values("
        + vendorArticleId + "," + channelSku + "," + channelId + ",?, " + 6
        + ")";

    PreparedStatement pstmt = null;
    try {
      pstmt = persistenceManager.getConnection().prepareStatement(sql);
      pstmt.setTimestamp(1, new Timestamp(new Date().getTime()));
      pstmt.executeUpdate();
    } catch (SQLException e) {
      e.printStackTrace();
      try {
        persistenceManager.rollback();
      } catch (SQLException e1) {
      }
      throw e;
    } finally {
      try {
        if (pstmt != null) {
          pstmt.close();
          pstmt = null;
        }
      } catch (SQLException ex) {
      }
    }

  }

  /**
   * SKUs on the channel of the parent of one classification record; the subquery compared with =
   * must return at most one row.
   */
  public static DataTable getParentCategoryChannelSkus(PersistenceManager persistenceManager, int vendorArticleClsfnId,
      int channelId) throws Exception {

    String sql = "select vach.channel_sku"
        + " from vendor_article_channel vach where vach.vendor_article_id = (select vac.vendor_article_id1 from vendor_article_clsfn vac where vac.vendor_article_clsfn_id = "
        + vendorArticleClsfnId + ")" + " and vach.channel_id = " + channelId;

    return new DataTable(sql, persistenceManager.getConnection());
  }

  /**
   * SKUs on the channel of every parent the vendor article has in any classification record.
   */
  public static DataTable getAllParentCategoryChannelSkus(PersistenceManager persistenceManager, int vendorArticleId,
      int channelId) throws Exception {

    String sql = "select vach.channel_sku"
        + " from vendor_article_channel vach where vach.vendor_article_id in (select vac.vendor_article_id1 from vendor_article_clsfn vac where vac.vendor_article_id2 = "
        + vendorArticleId + ")" + " and vach.channel_id = " + channelId;

    return new DataTable(sql, persistenceManager.getConnection());
  }

  /**
   * Returns the first row's SKU, or null when the article has no row on the channel.
   */
  public static String getProductChannelSkus(PersistenceManager persistenceManager, int vendorArticleId, int channelId)
      throws Exception {

    String sql = "select channel_sku" + " from vendor_article_channel " + " where  vendor_article_id  = " + vendorArticleId
        + " and channel_id = " + channelId;

    DataTable dt = new DataTable(sql, persistenceManager.getConnection());
    if (dt.getRowCount() > 0) {
      return dt.getRow(0).getItemAsString(0);

    } else {
      return null; //The product has not been sent to the channel
    }

  }

  /**
   * True when the article has a row on the channel with feed type 8 or 10 and status 2; false when
   * it has none or the query fails.
   */
  public static boolean isListedOnChannel(Connection conn, int vendorArticleId, int channelId) {

    Statement s = null;
    ResultSet rs = null;
    boolean exists = false;

    try {
      s = conn.createStatement();
      String sql = "select first 1 1 from vendor_article_channel vac where  vac.vendor_article_id = "
          + vendorArticleId + " and vac.channel_id = " + channelId + " and vac." + VendorArticleChannel.FEED_TYPE_ID
          + " in (" + 8 + "," + 10 + ") "
          + " and vac.response_status=" + 2;
      System.out.println("sql153313: " + sql);
      rs = s.executeQuery(sql);
      if (rs.next()) {
        exists = true;
      }

    } catch (Exception er) {
      ExceptionManager.writeToErrorLog(er);
      er.printStackTrace();

    } finally {
      try {
        s.close();
      } catch (Exception er2) {
      }
    }
    return exists;
  }

  /**
   * Returns the article's price on the channel, taking the classification's override price when one is set.
   * For an option the option's price adjustment is added to its master's price.
   */
  public static BigDecimal getVendoArticlePriceForChannel(Connection conn, int vendorArticleId, int channelId) {

    // Price comes from the article's own channel row, or for an option from its master's, with the
    // option's adjustment added as a literal; e.g. master override 20.00 plus 2.5 gives 22.50.
    // GROUP BY 1 collapses equal prices; with differing ones the first row returned wins. No row
    // or an error gives 0.00.
    Statement s = null;
    ResultSet rs = null;
    float price = 0;
    int mvaId = 0;
    float price_adj = 0;
    String sql = null;

    try {
      s = conn.createStatement();

      mvaId = VendorArticleClsfn.getMasterVendorArticleId(conn, vendorArticleId, null);
      if (mvaId != vendorArticleId) {
        price_adj = VendorArticle.getPriceAdj(conn, vendorArticleId);

        sql = "select (case when vc.override_price is null then va.price else vc.override_price end) + " + price_adj + "\n"
            + "from vendor_article_channel vac \n"
            + "inner join vendor_article_clsfn vc on vac.vendor_article_clsfn_id = vc.vendor_article_clsfn_id \n"
            + "inner join vendor_article va on vac.vendor_article_id = va.vendor_article_id \n"
            + "where va.vendor_article_id = " + mvaId + " and vac.channel_id = " + channelId + "\n"
            + "group by 1";
        System.out.println("sql153314a: " + sql);

      } else {
        sql = "select (case when vc.override_price is null then va.price else vc.override_price end) \n"
            + "from vendor_article_channel vac \n"
            + "inner join vendor_article_clsfn vc on vac.vendor_article_clsfn_id = vc.vendor_article_clsfn_id \n"
            + "inner join vendor_article va on vac.vendor_article_id = va.vendor_article_id \n"
            + "where va.vendor_article_id = " + vendorArticleId + " and vac.channel_id = " + channelId + "\n"
            + "group by 1";
        System.out.println("sql153314b: " + sql);
      }

      rs = s.executeQuery(sql);

      if (rs.next()) {
        price = rs.getFloat(1);
      }

    } catch (Exception er) {
      ExceptionManager.writeToErrorLog(er);
      er.printStackTrace();

    } finally {
      try {
        s.close();
      } catch (Exception er2) {
      }
      try {
        rs.close();
      } catch (Exception er2) {
      }
    }
    // new BigDecimal(float) keeps the float's binary value, e.g. 19.99 becomes 19.9899997711...,
    // which HALF_EVEN at scale 2 brings back to 19.99.
    return new java.math.BigDecimal(price).setScale(2, RoundingMode.HALF_EVEN);

  }

  /**
   * True when the vendor article was updated, or one of its classification rows as child was
   * created, after the channel's last successful feed; a null feed date makes both tests unknown,
   * giving false. Errors also give false.
   */
  public static boolean isCategoryChanged(Connection conn, int channelId, int vaId) {
    Statement s = null;
    ResultSet rs = null;
    String sql = null;
    boolean isCategoryVaIdUpdated = false;

    try {
      s = conn.createStatement();
      sql = "select 1 from vendor_article va "
          + " inner join vendor_article_clsfn vac on va.vendor_article_id = vac.vendor_article_id2, channel c "
          + " where c.channel_id = " + channelId + " and va.vendor_article_id = " + vaId
          + "and (va.updated_on > c.last_successful_feed_date or vac.created_on > c.last_successful_feed_date)";

      System.out.println("sql153314a: " + sql);
      rs = s.executeQuery(sql);

      if (rs.next()) {
        isCategoryVaIdUpdated = true;
      }

    } catch (Exception er) {
      ExceptionManager.writeToErrorLog(er);
      er.printStackTrace();

    } finally {
      try {
        rs.close();
      } catch (Exception er2) {
      }
      try {
        s.close();
      } catch (Exception er2) {
      }
    }
    return isCategoryVaIdUpdated;
  }

  /**
   * Channel SKUs of every feed type 6 row on the channel; an error is logged and the SKUs read so
   * far are returned.
   */
  public static ArrayList<String> getExistingCategories(Connection conn, int channelId) {
    Statement s = null;
    ResultSet rs = null;
    String sql = null;
    ArrayList<String> existingCategories = new ArrayList<String>();

    try {
      s = conn.createStatement();
      sql = "select channel_sku from vendor_article_channel vach "
          + " inner join channel c on vach.channel_id = c.channel_id "
          + " where vach.feed_type_id = " + 6 + " and c.channel_id = " + channelId;

      rs = s.executeQuery(sql);

      while (rs.next()) {
        existingCategories.add(rs.getString(1));
      }

    } catch (Exception er) {
      ExceptionManager.writeToErrorLog(er);
      er.printStackTrace();

    } finally {
      try {
        rs.close();
      } catch (Exception er2) {
      }
      try {
        s.close();
      } catch (Exception er2) {
      }
    }
    return existingCategories;
  }

}
