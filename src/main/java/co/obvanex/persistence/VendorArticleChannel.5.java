package co.obvanex.persistence;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.multichannel.MultiChannelFeedRecord;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Reads and writes per-channel attribute values of vendor articles in vendor_article_chan_attribs.
 * Attribute names are stored as domain ids and resolved through domain_data.
 */
public class VendorArticleChannel extends AbstractPersistenceObject {
    
    
    
    
    
    /*******************************************************************************************************************
     * STATIC CLASS VARIABLES
     *******************************************************************************************************************/
    
    //PERFORMANCE - This is a cache of the saved attributes and values of the most recently read multi-channel record
    private static Hashtable <Integer, Hashtable<String, String>> multiChannelAttributesCache = new Hashtable<Integer, Hashtable<String, String>>();
    
    /**
     * Public and static, so the list is shared by every caller of
     * saveDefaultAttributeValuesToDatabaseIfNotExist.
     */
    public static ArrayList <String> excludeFromSaveCache = new ArrayList<String>();
    
    
    
    
    
    
    
    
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
        // Cache entries are keyed by vendor article alone, and a hit returns without touching the
        // database.
        if (multiChannelAttributesCache.containsKey(vendorArticleId)) {
            Hashtable <String, String> attribValues = multiChannelAttributesCache.get(vendorArticleId);
            if (attribValues.containsKey(articleElementName)) {
                return attribValues.get(articleElementName);
            } else {
                return null;
            }
        }
        String savedValue = "";
        // Loads every saved value of the article on this channel at once, so later lookups for
        // other names can be served from the cache.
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
            if (count == 0) {
                // Marker entry, so an article with no saved rows still gets a cache entry. Later
                // lookups for it then return null from the cache without querying again.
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
        // Reads back from what the loop cached. When the query failed and nothing was cached, this
        // falls through to return null.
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
            // A name seen twice for the same article keeps the value from the last row read.
            if (attribValues.containsKey(attribName)) {
                attribValues.remove(attribName);
            }
            attribValues.put(attribName, savedValue);
        }
    }
    
    /**
     * Writes default attribute values for each feed record where none exist yet. Records are
     * processed in list order.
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
                    // For AMAZON, each record's map is filled from the mandatory read-only values
                    // of its own classification. Null or empty keys are skipped, and keys already
                    // present are not overwritten.
                    mandatoryReadOnlyValues = getMandatoryReadOnlyValues(pm, vendorArticleClsfnId, Integer.parseInt(channelId), channelSKUColumns);
                    for (String key : mandatoryReadOnlyValues.keySet()) {
                        if (key != null && key.equals("") == false && allAttributesAndBaseValues.containsKey(key) == false) {
                            allAttributesAndBaseValues.put(key, mandatoryReadOnlyValues.get(key));
                        }
                    }
                }
                if (debug) System.out.println ("  " + vendorArticleId + "  allAttributesAndBaseValues: " + allAttributesAndBaseValues);
                // Drops the cached values for this article before inserting, so the next
                // getSavedValue reads the new rows from the database.
                removeFromAttributesCache (vendorArticleId);
                for (String attributeAndBaseValueKey : allAttributesAndBaseValues.keySet()) {
                    if (debug) System.out.println ("    " + vendorArticleId + "  attributeAndBaseValueKey: " + attributeAndBaseValueKey);
                    // Attribute keys listed here are never written by this method.
                    if (excludeFromSaveCache != null) {
                        if (excludeFromSaveCache.contains(attributeAndBaseValueKey)) {
                            continue;
                        }
                    }
                    String attributeAndBaseValue = allAttributesAndBaseValues.get(attributeAndBaseValueKey);
                    // The stored Parentage value comes from whether the record has options, never
                    // from the map. Under Home product data the key becomes Home.Parentage with
                    // variation-parent or base-product. Otherwise the value is parent or child.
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
                    // Appending spaces before substring(0, 10) keeps values shorter than 10
                    // characters from throwing. A null value prints as "null".
                    if (debug) System.out.println ("    " + vendorArticleId + "  attributeAndBaseValue: " + (attributeAndBaseValue + "            ").substring(0, 10));
                    if (attributeAndBaseValue  == null) {
                        continue ;
                    }
                    if (attributeAndBaseValue.equals("")) {
                        continue ;
                    }
                    // The literal text "null" is treated the same as no value and is never saved.
                    if (attributeAndBaseValue.equals("null")) {
                        continue ;
                    }
                    // The attribute id is bound as text in both statements.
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
                    // Only missing rows are inserted. An attribute already stored for this article
                    // and channel keeps its current value.
                    if (attribKeyValuePairExistInDatabase == false) {
                        psInsert.setInt(1, vendorArticleId);
                        psInsert.setString(2, channelId);
                        psInsert.setString(3, attribId);
                        psInsert.setString(4, attributeAndBaseValue);
                        // A newly inserted row gets the same timestamp for updated_on and
                        // created_on.
                        psInsert.setTimestamp(5, createdOn);
                        psInsert.setTimestamp(6, createdOn);
                        psInsert.executeUpdate();
                        if (debug) System.out.println ("   UPDATED: vendorArticleId: " + vendorArticleId + "   channelId: " + channelId + "  attributeAndBaseValueKey: " + attributeAndBaseValueKey + "    attributeAndBaseValue: " + attributeAndBaseValue);
                    } 
                }
                // Commits once per record, so records finished before a failure stay saved. Any
                // exception rolls back the current record, is logged rather than rethrown, and
                // skips every remaining record.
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
     * Splits on commas, trims each token, skips empty tokens, and re-renders each id as a long, so
     * only numbers reach the IN list. For example, " 12, ,007 " gives "12,7". A null input returns
     * null, and a non-numeric token throws NumberFormatException.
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
    
    private static void removeFromAttributesCache (int vendorArticleId) {
        if (multiChannelAttributesCache.containsKey(vendorArticleId)) {
            multiChannelAttributesCache.remove(vendorArticleId);
        }
    }
    
    
    public static ArrayList <Pair> getAttributeValuePairs (PersistenceManager pm, int channelId, int vendorArticleId) {
        ArrayList <Pair> attribValuePairs = new ArrayList <Pair> (); 
        // Only attribute names of domain type 80 are returned. Errors are swallowed after a
        // rollback, so the list may be empty or partial.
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
    
    
    public static Hashtable <Integer, String> getAttributeVaIdAndValue (PersistenceManager pm, String articleAttribName, int channelId, String vaIdInlcusionList) {
        Hashtable <Integer, String> attribValuePairs = new Hashtable <Integer, String> ();
        // The id list is built before the try, so a non-numeric id throws to the caller instead of
        // returning an empty map. If several rows share an article id, the last row read wins.
        String sql = "select vacha.vendor_article_id, vacha.article_attrib_value from vendor_article_chan_attribs vacha inner join domain_data dd on dd.domain_id = vacha.article_attrib_name and dd.domain_type_domain_id = 80 where dd.domain_description = ? and vacha.channel_id = " + channelId + " and vacha.vendor_article_id in (" + toIdList(vaIdInlcusionList) + ")";
        PreparedStatement stmt = null;
        try {
            stmt = pm.getConnection().prepareStatement(sql);
            stmt.setString(1, articleAttribName);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                attribValuePairs.put(rs.getInt(1), rs.getString(2));
            }
            // The commit ends the read transaction opened on the shared connection.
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
    
    
    public static HashMap <String, String> getAttributeValueForVaIdAndValueList (PersistenceManager pm, ArrayList <String> articleAttribNameList, int channelId, int vendorArticleId) {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        HashMap <String, String> attribValueList = new HashMap <String, String> ();
        try {
            // Runs one query per requested name. Every name processed gets a key, which is null
            // when no row matches, and only the first row found is used. A SQLException stops the
            // loop, leaving the names read so far.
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
    
    
    public static Hashtable <Integer, String> addMandatoryAttributeSKUVaIdValue (PersistenceManager pm, String vaIdInlcusionList, Hashtable <Integer, String> attribValuePairs) {
        String sql = "select va.vendor_article_id, " + MultiChannelFeedRecord.getAmazonSKUColumns() + " from vendor_article_clsfn vac inner join vendor_article va on va.vendor_article_id  in (" + toIdList(vaIdInlcusionList) + ")";
        Statement stmt = null;
        try {
            stmt = pm.getConnection().createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            while (rs.next()) {
                // Unlike the generic helper, this put overwrites any value already in the map for
                // the same article.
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
    
    
    public static Hashtable <Integer, String> addMandatoryAttributeDescripitonVaIdValue (PersistenceManager pm, String vaIdInlcusionList, Hashtable <Integer, String> attribValuePairs) {
        // Only the first 1999 characters of the full text are returned.
        String sql = "select va.vendor_article_id, substring(bs.blob_item from 1 FOR 1999) from vendor_article va inner join article a on a.article_id = va.article_id inner join blob_storage bs on bs.blob_storage_id = a.full_text_blob_storage_id where va.vendor_article_id  in (" + toIdList(vaIdInlcusionList) + ")";
        return getMandatoryAttributeGenericStringVaIdValuePairsForSQL (pm, vaIdInlcusionList, sql, attribValuePairs);
    }
    
    private static Hashtable <Integer, String> getMandatoryAttributeGenericStringVaIdValuePairs (PersistenceManager pm, String vaIdInlcusionList, String columnSQL, Hashtable <Integer, String> attribValuePairs) {
        // columnSQL is placed into the select list as-is, and the vendor_article table is aliased
        // us for it.
        String sql = "select us.vendor_article_id, " + columnSQL + " from vendor_article us where us.vendor_article_id in (" + toIdList(vaIdInlcusionList) + ")";
        return getMandatoryAttributeGenericStringVaIdValuePairsForSQL (pm, vaIdInlcusionList, sql, attribValuePairs);
    }
    
    private static Hashtable <Integer, String> getMandatoryAttributeGenericStringVaIdValuePairsForSQL (PersistenceManager pm, String vaIdInlcusionList, String sql, Hashtable <Integer, String> attribValuePairs) {
        Statement stmt = null;
        int vendorArticleId;
        try {
            stmt = pm.getConnection().createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            while (rs.next()) {
                vendorArticleId = rs.getInt(1);
                // Only fills articles not yet in the map, so values placed there earlier take
                // precedence over this query.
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
    
    
    public static Hashtable <Integer, String> addMandatoryAttributeTitleVaIdValue (PersistenceManager pm, String vaIdInlcusionList, Hashtable <Integer, String> attribValuePairs) {
        String sql = "select va.vendor_article_id, case when vac.override_short_description is null or override_short_description = '' then va.short_description else vac.override_short_description end from vendor_article va inner join vendor_article_clsfn vac  on va.vendor_article_id = vac.vendor_article_id2 where va.vendor_article_id in (" + toIdList(vaIdInlcusionList) + ")";
        Statement stmt = null;
        try {
            stmt = pm.getConnection().createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            while (rs.next()) {
                // This overwrites any value already held for the article, like the SKU variant.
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
    
}
