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

public class VendorArticleChannel extends AbstractPersistenceObject {
    public static String TABLE_NAME = "vendor_article_channel";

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
     * These codes are also written into SQL as numbers, including a literal 3 in
     * updateAgedListingsAsExpired. Changing a value here requires matching changes there.
     */
    public static final int RESPONSE_STATUS_ERROR = 0;
    public static final int RESPONSE_STATUS_PENDING = 1;
    public static final int RESPONSE_STATUS_COMPLETE = 2;
    public static final int RESPONSE_STATUS_EXPIRED = 3;
    public static final int SUBMIT_TYPE_UPDATE = 1;
    public static final int SUBMIT_TYPE_DELETE = 2;
    public static final int SUBMIT_TYPE_PARTIALUPDATE = 3;

    private static Hashtable<Integer, Hashtable<String, String>> multiChannelAttributesCache = new Hashtable<Integer, Hashtable<String, String>>();
    public static Hashtable<String, String> mandatoryReadOnlyValuesCache = new Hashtable<String, String>();
    /**
     * Resolves to "gen_vendor_article_channel_id".
     */
    public final static String ID_GENERATOR_NAME = new StringBuilder("gen_").append(TABLE_NAME).append("_id").toString();

    public static ArrayList<String> excludeFromSaveCache = new ArrayList<String>();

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
     * Returns batch_item_id for the article on the channel, or 0 when no row matches. Only the
     * first row is read, and the long value is narrowed to int.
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
            stmt = getPersistenceManager().getConnection().createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            System.out.println(new StringBuilder().append("sql121211212121: ").append(sql).toString());
            if (rs.next()) {
                channelSpecificCategoryId = (int) rs.getLong(1);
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
        return channelSpecificCategoryId;
    }


    /**
     * Returns the first matching vendor_article_channel_id, or 0 when none exists.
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
     * Marks this channel's error, pending and complete rows as expired (3,
     * RESPONSE_STATUS_EXPIRED) once last_successful_submit_expires is at or before
     * feedStartedDate. Rows already expired are left alone. feedStartedDate must be non-null.
     * There is no commit; a failure rolls back the whole connection.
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
     * Replaces the shared exclusion list rather than adding to it, so only the most recently built
     * channel's list applies, for every caller.
     */
    public static void buildAmazonExcludeFromSaveCache() {
        excludeFromSaveCache = new ArrayList<String>();
        excludeFromSaveCache.add("Product.SKU");
        excludeFromSaveCache.add("Product.DescriptionData.Title");
        excludeFromSaveCache.add("Product.DescriptionData.RecommendedBrowseNode[0]");
    }

    /**
     * An empty list means nothing is excluded for this channel.
     */
    public static void buildEbayExcludeFromSaveCache() {
        excludeFromSaveCache = new ArrayList<String>();
    }

    /**
     * Copies every channel attribute of the template vendor article onto each vendor article in
     * the temp_record_list group. Nothing is committed here; the caller owns the transaction on
     * stmt's connection.
     */
    public static void updateMultichannelAttributesTemplate(
            Statement stmt, int tempRecordsGroupId, MultiChannelAttributesTabPanel multiChannelAttributesTabPanel, int templateVaId) throws SQLException {
        updateMultichannelAttributesTemplate(stmt, tempRecordsGroupId, multiChannelAttributesTabPanel.channelId, templateVaId);
    }

    public static void updateMultichannelAttributesTemplate(
            Statement stmt, int tempRecordsGroupId, int channelId, int templateVaId) throws SQLException {
        System.out.println(">>>>>>>VendorArticleChannel.updateMultichannelAttributesTemplate");
        removeFromAttributesCache(templateVaId);
        String sql = new StringBuilder().append("select vacha.article_attrib_name, vacha.article_attrib_value from vendor_article_chan_attribs vacha ")
                .append("where vacha.vendor_article_id = ").append(templateVaId).append(" and vacha.channel_id = ").append(channelId).toString();
        ResultSet rs = stmt.executeQuery(sql);
        ArrayList<Pair> attribValuePairs = new ArrayList<Pair>();
        while (rs.next()) {
            attribValuePairs.add(new Pair(rs.getString(1), rs.getString(2)));
        }
        System.out.println(new StringBuilder().append("attribValuePairs: ").append(attribValuePairs).toString());
        // A template with no attributes on this channel leaves the targets untouched instead of
        // wiping their rows.
        if (attribValuePairs.isEmpty()) {
            return;
        }
        sql = new StringBuilder().append("select trl.id ")
                .append(" from temp_record_list trl inner join vendor_article va on va.vendor_article_id = trl.id ")
                .append("inner join article a on a.article_id = va.article_id where a.article_type_domain_id in (")
                .append(1010)
                .append(",").append(1016)
                .append(") and trl.group_id = ").append(tempRecordsGroupId)
                .toString();
        // Target ids are read in full before stmt runs another query, because re-executing a
        // Statement closes its previous ResultSet.
        ArrayList<Long> targetIds = new ArrayList<Long>();
        rs = stmt.executeQuery(sql);
        while (rs.next()) {
            targetIds.add(rs.getLong(1));
        }
        // The delete uses the same group and article_type_domain_id filter as the target query, so
        // only the rows about to be rewritten are removed.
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
        Connection conn = stmt.getConnection();
        PreparedStatement deleteStmt = null;
        PreparedStatement insertStmt = null;
        try {
            deleteStmt = conn.prepareStatement(deleteSql);
            insertStmt = conn.prepareStatement(insertSql);
            // Per attribute name: one delete across the whole group, then one insert per target.
            // If the template is itself in the group, its rows are deleted and rebuilt from
            // attribValuePairs held in memory, so its values survive.
            for (Pair attribValuePair : attribValuePairs) {
                String attribName = (String) attribValuePair.get(0);
                String attribValue = (String) attribValuePair.get(1);
                String attribId = attribName;
                //first delete
                deleteStmt.setString(1, attribId);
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
     * Saves one channel attribute value for one article. Errors are rolled back, logged and
     * swallowed, so the caller is never told of a failure.
     */
    public static void updateVendorArticleChannelValues(Connection conn, int vendorArticleId, String articleElementName, String fieldValue, int channelId) {
        // Names in excludeFromSaveCache are never stored, whichever build method filled the list
        // last.
        if (excludeFromSaveCache != null) {
            if (excludeFromSaveCache.contains(articleElementName)) return;
        }
        // The description is skipped only when it equals its mandatory read-only value; other
        // mandatory names are still saved.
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
            // Writes only when the value changed. An equal value causes no write but still commits
            // and clears the article's cache entry. A null fieldValue is stored as the text "null"
            // by String.valueOf.
            if ((originalFieldValue != null) && !originalFieldValue.equals(fieldValue)) {
                sql = new StringBuilder().append("update VENDOR_ARTICLE_CHAN_ATTRIBS \n")
                        .append("   set ARTICLE_ATTRIB_VALUE = ?,\n")
                        .append("       last_upload = ?\n")
                        .append(" where channel_id = ").append(channelId).append("\n")
                        .append("   and vendor_article_id = ").append(vendorArticleId).append("\n")
                        .append("   and article_attrib_name = '")
                        .append(attribId).append("'").toString();
                pstmt = conn.prepareStatement(sql);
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
            // Commits the caller's connection, including any work it had pending.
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
     * Removes every attribute row of the article on the channel and commits. The cache entry is
     * dropped only after a successful commit.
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
     * Lists distinct batches with pending full-update submissions on the channel. Partial updates
     * and deletes are not included. On error the list comes back empty or partly filled instead of
     * throwing.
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
            // Commits after the read so the connection's transaction is ended.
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

}
