package co.obvanex.persistence;

import co.obvanex.interconnect.SiteConnect;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.multichannel.MultiChannelFeedAdapter;
import co.obvanex.model.utils.multichannel.MultiChannelFeedRecord;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

/**
 * This class holds persistence helpers for vendor article channel records, used when building and
 * stamping multichannel feeds.
 */
public class VendorArticleChannel extends AbstractPersistenceObject {
  /**
   * This builds the inclusion list for one feed type, channel and site. The SQL, its bound
   * parameter and the filtering below all depend on feedTypeId. The group's rows must already be
   * in temp_record_list for the types that join it.
   */
  public static Pair getFeedData(PersistenceManager pm, int rootVendorArticleId, int feedTypeId, int dataTypeId, int vendorArticleClsfnId, int groupId, int channelId, int siteId, Date feedStartedDate) throws SQLException {
    ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords = new ArrayList();
    ArrayList<MultiChannelFeedRecord> multiChannelFeedRecordOptions = new ArrayList();

    PreparedStatement pstmt = null;
    try {
      String sql = "";
      switch (feedTypeId) {
        case 0://single product
          // This is the single row for one clsfn id. The outer joins keep the row even when it has
          // no channel record. FIRST 1 with created_on desc picks the newest channel record when
          // there are several.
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
		   +"    0\n"
           + "  FROM vendor_article_clsfn vacl \n"
		   + "   INNER JOIN vendor_article mva on mva.vendor_article_id = vacl.vendor_article_id2 \n"
           +"   INNER JOIN article ma ON ma.article_id = mva.article_id AND ma.article_type_domain_id IN (1010,1016) \n"
           + "   LEFT OUTER JOIN vendor_article_channel mvac ON mvac.vendor_article_clsfn_id = vacl.vendor_article_clsfn_id and mvac.channel_id = "+ channelId +" " 
		   + "   LEFT OUTER JOIN channel c ON c.channel_id = mvac.channel_id \n"
           + " WHERE vacl.vendor_article_clsfn_id = "+vendorArticleClsfnId+" ORDER BY mvac.created_on desc ";
          break;
        case 6:
          // This selects status 2 records whose expiry differs from feedStartedDate. The left join
          // plus "trl.id is null" drops clsfn ids that are already in this group's
          // temp_record_list.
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
		   + "   0 "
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
          // IN (...) needs a comma-separated list of site ids. It defaults to the given site
          // alone.
          String fulfilmentSiteList = siteId+"";
          try {
            fulfilmentSiteList = pm.getSiteClsfn().getFulfillmentSiteList(siteId, false);
          } catch (Exception eree) {
            eree.printStackTrace();
            ExceptionManager.writeToErrorLog(eree);
            // fall back to the current site alone
            fulfilmentSiteList = siteId+"";
          }
          // Rows are limited to the group's temp_record_list. A row is kept only if a site record,
          // a transaction line status of the given type, or a stock movement at a fulfilment site
          // changed on or after the channel's last_successful_feed_date.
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
		       .append("   0 ")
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
  // This keeps group rows that have no channel record in status 1, 2 or 0, using the join plus the
  // "is null" test. The stock filter for this type is applied later in Java.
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
		   + "   0 "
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
 // These are group rows whose status 2 channel record expires at or before feedStartedDate.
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
		   + "    0 "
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
 // The channel row c is reached only through a status 2 record that expires after feedStartedDate.
 // Without one, every updated_on comparison is unknown and the row is excluded. Otherwise the row
 // is kept when any joined source changed on or after last_successful_feed_date.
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
		   + "   0\n "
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
      // An unknown feed type leaves sql empty. No query runs, and both returned lists are empty.
      if (sql != null && !(sql.equals("") ) ) {
        pstmt = pm.getConnection().prepareStatement(sql);
        // Only feed types 0 and 8 have no "?" in their SQL. Types 6, 7, 9 and 10 each have exactly
        // one, and it is bound to feedStartedDate. If a placeholder is added to or removed from
        // any case, this condition must change too. For the bound types, feedStartedDate must not
        // be null.
        if (feedTypeId != 0 && feedTypeId != 8)
          pstmt.setTimestamp(1, new Timestamp(feedStartedDate.getTime()));
        // The debug message calls feedStartedDate.getTime() for every feed type. With debug on, a
        // null date therefore fails even for types 0 and 8.
        if (SiteConnect.enableMultiChannelDebug) {
          ExceptionManager.writeToAuditLog("Feed Type: start to build inclusion list"+
           "\nSQL:"+sql+"\n"+ "Parameters: "+feedStartedDate.getTime(), true);
        }
        ResultSet rs = pstmt.executeQuery();
        // Every case must keep the same column order, because the row is read by position. Column
        // 2 is the clsfn id, 5 the vendor article id, 6 the code, 7 the description, 8 the price,
        // 9 the option id, 10 the override quantity, 11 vendor_article_id1, 12 and 13 the blob
        // ids, and 14 the weight.
        while (rs.next()) {
          int vaClsfnId = rs.getInt(2);
          int vaId = rs.getInt(5);
          MultiChannelFeedRecord multiChannelFeedRecord = new MultiChannelFeedRecord(pm, channelId, siteId, rs.getInt(1), vaClsfnId, rs.getInt(5), rs.getString(6), rs.getString(7), rs.getDouble(8), rs.getInt(9), rs.getInt(10), rs.getInt(11), rs.getInt(12), rs.getInt(13), rs.getInt(15));
          multiChannelFeedRecord.setWeight(rs.getInt(14));
          // The product's own quantity is not floored at zero, but each option's is. For example,
          // a product with 2 available and override 5 gives -3. Options giving 3 and -2 (floored
          // to 0) bring the total to 0, so feed type 8 drops the product.
          float totalQty = multiChannelFeedRecord.getQuantityAvailable() - multiChannelFeedRecord.getOverrideQuantity();
          String optionsVacIds = "";
          ArrayList<MultiChannelFeedRecord> allOptionsForThisProduct = MultiChannelFeedAdapter.addAllOptions(pm, multiChannelFeedRecord, channelId, siteId);
          for (MultiChannelFeedRecord optionForThisProduct : allOptionsForThisProduct) {
            int qty = (optionForThisProduct.getQuantityAvailable() - optionForThisProduct.getOverrideQuantity());
            if (qty < 0) qty = 0; //negative stock counts as none
            totalQty +=qty;
            // This builds a comma list such as "41,42" for the IN clauses below. When the list is
            // empty there are no options, the lookups are skipped, and
            // optionsAlreadyHaveChannelRecord stays false.
            if (!optionsVacIds.equals("")) optionsVacIds +=",";
               optionsVacIds +=optionForThisProduct.getVendorArticleClsfnId();
          }
          if (feedTypeId != 8  || (feedTypeId == 8 && totalQty > 0) ) { //feed type 8 only takes products that have stock
            boolean optionsAlreadyHaveChannelRecord = false;
            // Each branch counts a different set of statuses as an existing option record. The
            // first counts 1 and 0 but ignores feed type 12 rows, the second counts 1 and 0, and
            // the fallback counts 1, 2 and 0. A channel that passes a check with a non-matching
            // feed type falls through to the fallback.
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
            // For feed types 0 and 7 the option lookup has no effect, and the product is always
            // kept. For 6, 8, 9 and 10 the product and its options are skipped when any option
            // already has a matching channel record.
            if ((feedTypeId != 8 && feedTypeId != 6 && feedTypeId != 10 && feedTypeId != 9) ||  !optionsAlreadyHaveChannelRecord )
            { //keep the options with the product and add the product once per clsfn/vendor article pair
              // Options are appended before the duplicate check. If the query returns the same
              // product twice, its options appear twice in the options list.
              multiChannelFeedRecordOptions.addAll(allOptionsForThisProduct);
              boolean alreadyAdded = false;
              // Products are unique by the clsfn id and vendor article id pair, and the first row
              // seen wins.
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
      // The stack trace is printed and the exception is rethrown to the caller unchanged.
      e.printStackTrace();
      throw e;
    }
    finally {
        // Errors on close are ignored so they cannot hide the result or the original exception.
        try {
            if (pstmt != null) {
                pstmt.close();
                pstmt = null;
            }
        } catch (SQLException sqle) {
        }
    }
    // Both lists are always returned, possibly empty. The first holds products, the second holds
    // their options.
    return new Pair(multiChannelFeedRecords, multiChannelFeedRecordOptions);
  }

  /**
   * This overload wraps a single record in a list and delegates with true as the final argument.
   */
  public static void saveBatchStatus(MultiChannelFeedAdapter multiChannelFeedAdapter, PersistenceManager pm, MultiChannelFeedRecord multiChannelFeedRecord, int feedTypeId, int channelId, Date feedStartedDate, boolean stampResultsIfError, long overrideBatchId) {
    ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords = new ArrayList<MultiChannelFeedRecord>();
    multiChannelFeedRecords.add(multiChannelFeedRecord);
    saveBatchStatus(multiChannelFeedAdapter, pm, multiChannelFeedRecords, feedTypeId, channelId, feedStartedDate, stampResultsIfError, overrideBatchId, true);
  }

  /**
   * This list overload delegates with true as the final argument.
   */
  public static void saveBatchStatus(MultiChannelFeedAdapter multiChannelFeedAdapter, PersistenceManager pm, ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords, int feedTypeId, int channelId, Date feedStartedDate, boolean stampResultsIfError, long overrideBatchId) {
     saveBatchStatus(multiChannelFeedAdapter, pm, multiChannelFeedRecords, feedTypeId, channelId, feedStartedDate,  stampResultsIfError, overrideBatchId, true);
  }

}
