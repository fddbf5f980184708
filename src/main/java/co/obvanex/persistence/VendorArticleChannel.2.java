package co.obvanex.persistence;

import co.obvanex.interconnect.SiteConnect;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.helpers.HTMLHelper;
import co.obvanex.model.utils.multichannel.MagentoFeed;
import co.obvanex.model.utils.multichannel.MultiChannelFeedAdapter;
import co.obvanex.model.utils.multichannel.MultiChannelFeedRecord;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

public class VendorArticleChannel extends AbstractPersistenceObject {

	// Builds the inclusion lists of multi-channel feed records and their options for a given feed type,
	// using SQL chosen by feed type and channel, then filters the results.
	public static Pair getFeedDataV2(PersistenceManager pm, int rootVendorArticleId, int feedTypeId, int dataTypeId, int vendorArticleClsfnId, int groupId
			, int channelId, int siteId, Date feedStartedDate, boolean includeOutOfStockProducts, String channelCodeIdentifier) throws SQLException {

		ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords = new ArrayList<MultiChannelFeedRecord>();
		ArrayList<MultiChannelFeedRecord> multiChannelFeedRecordOptions = new ArrayList<MultiChannelFeedRecord>();

		// It is declared outside the try so the finally block can close it however the try ends.
		PreparedStatement pstmt = null;
		// Extra joins so that tag changes also include the product in the update feed
		String tagListSql = "";
		String tagListSqlWhereClause = "";
		// tagListSql and tagListSqlWhereClause are spliced only into the type 10 query and must be
		// set together, because the WHERE fragment names the lcc and er aliases that only these
		// joins define. The fragment starts with " or " because it goes right after the first
		// condition inside the WHERE parentheses. channelCodeIdentifier must be non-null whenever
		// feedTypeId is 10.
		if(feedTypeId == 10){
			if(channelCodeIdentifier.equals("EBAY")) {
				tagListSql = "  LEFT OUTER JOIN list_class_clsfn lcc on lcc.object_id = leafva.vendor_article_id and lcc.updated_on >= c.last_successful_feed_date "
						+ "  LEFT OUTER JOIN list_class lc on lcc.list_class_id = lc.list_class_id "
						+ "  LEFT OUTER JOIN list_class_hdr lch on lc.list_class_hdr_id = lch.list_class_hdr_id and upper(lch.description) in ('EBAY SHOP CUSTOM CATEGORIES','EBAY LISTING TEMPLATES', 'EBAY POSTAGE DISCOUNT RULES') ";
				tagListSqlWhereClause = " or lcc.list_class_clsfn_id is not null ";	
			}
			else if(channelCodeIdentifier.equals("MAGENTO")) {
				String tagSetValues = MagentoFeed.getTagSetsToSync(pm);
				// The tag set string goes straight into an IN list, so it must already be a
				// comma-separated list of SQL literals. When it is empty, the tag joins are left
				// out, and tag changes alone do not put a "MAGENTO" product in the update feed.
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

			// Every case must select the same 15 columns in the same order, because the loop below
			// reads them by position: 1 master vendor article, 2 classification id, 5 leaf vendor
			// article, 6 code, 7 description, 8 price, 9 option, 10 override quantity, 11 master
			// id, 12 and 13 blob ids, 14 weight, 15 status. Columns 3 and 4 are never read here. A
			// feedTypeId with no case leaves sql empty, so no query runs and both lists come back
			// empty.
			String sql = "";
			switch(feedTypeId){
			case 0:
				// FIRST 1 with ORDER BY created_on desc keeps a single row for the classification,
				// the one with the newest channel record. Both channel joins are outer, so a
				// classification with no channel record still yields its row.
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
				// Each of the 12 joins climbs one parent: vacN.vendor_article_id2 matches the
				// parent id held in the previous level's vendor_article_id1. A missing level
				// compares as -1, so it matches only when rootVendorArticleId is -1. A row is kept
				// when it has no classification, or when no level up to 12 has rootVendorArticleId
				// as its parent. For a chain leaf to A to root, the level 2 parent is root, so the
				// row is dropped. Ancestors above level 12 are not checked.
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
				// This defaults to siteId alone, and the catch restores that value, so a failure
				// building the list narrows the type 7 feed to the selected site instead of
				// aborting it. The list goes into five IN clauses, so it must be comma-separated
				// numeric ids.
				String fulfilmentSiteList = siteId + "";
				try {
					fulfilmentSiteList = pm.getSiteClsfn().getFulfillmentSiteList(siteId, false);
				}
				catch(Exception ex) {
					ex.printStackTrace();
					ExceptionManager.writeToErrorLog(ex);
					fulfilmentSiteList = siteId + ""; // if there is any error generating fulfill sites list, just use the selected site id
				}
				// Type 7 lists leaf products whose site record, status line or stock movement at a
				// fulfilment site changed since the channel's last successful feed. It also lists
				// products whose option override quantity changed, and products that share a list
				// with a product whose stock moved.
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
				// Type 8 returns only products whose master classification has no record for this
				// channel in status 0, 1 or 2 from a type 8 or type 10 feed. A product that
				// already has such a record is not returned again. The loop then applies the stock
				// and picture checks.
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
				// Type 9 returns only products whose status 2 channel record has a
				// last_successful_submit_expires at or before the feed start time bound as
				// parameter 1.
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

			// Type 10 covers only products with a status 2 channel record still valid after the
			// feed start time. A row qualifies when any of the outer joins filtered on updated_on
			// >= last_successful_feed_date finds a match, or when the tag fragment does.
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

			// Type 12 walks two levels below each leaf, limited to article types 1017 and 1018. It
			// keeps rows whose second-level picture blob changed since the last successful feed,
			// and it always returns 0 in the quantity column.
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
				// Only the type 9 and type 10 queries contain a ? placeholder, so the feed start
				// time is bound only for them. Type 9 picks records whose last submit expired at
				// or before that time, and type 10 picks those still valid after it. A placeholder
				// added to another case means taking that type out of this list, and a new type
				// without one must be added to it. feedStartedDate must be non-null for types 9
				// and 10.
				if(feedTypeId != 7
						&& feedTypeId != 8
						&& feedTypeId != 6
						&& feedTypeId != 0
						&& feedTypeId != 12) {

					pstmt.setTimestamp(1, new Timestamp(feedStartedDate.getTime()));
				}

				// With debug on, this dereferences feedStartedDate for every feed type, so it must
				// then be non-null even for types that bind no parameter.
				if(SiteConnect.enableMultiChannelDebug){
					ExceptionManager.writeToAuditLog("Feed Type: start to build inclusion list\n" +  
							"SQL:" + sql + "\n" + 
							"Parameters: " + feedStartedDate.getTime(), true);
				}

				ResultSet rs = pstmt.executeQuery();

				boolean isUseSelfHostedImages = false;
				// This is worked out once per call, not per row. Self-hosted image URLs apply only
				// where isAmazonChannel is true and the system option is on, and the result is
				// used only by the picture check.
				if(MultiChannelFeedAdapter.isAmazonChannel(channelId, pm.getConnection())
						&& pm.getSystemOption().getValueBoolean("[ConfigurationOptions, Channel, UseSelfHostedImageUrls]")) {
					isUseSelfHostedImages = true;
				}

				while(rs.next()) {

					int vaClsfnId = rs.getInt(2);
					int vaId = rs.getInt(5);
					MultiChannelFeedRecord multiChannelFeedRecord = new MultiChannelFeedRecord(pm, channelId, siteId, rs.getInt(1)/*vendorArticleId*/, vaClsfnId, rs.getInt(5)/*leafVendorArticleId*/, 
							rs.getString(6)/*vendorArticleCode*/, rs.getString(7)/* shortDescription*/, rs.getDouble(8)/* price*/, rs.getInt(9)/* optionId*/, 
							rs.getInt(10)/* overrideQuantity*/, rs.getInt(11)/* masterVendorArticleId*/, rs.getInt(12)/* fullTextBlobStorageId*/, rs.getInt(13)/* picturePrimaryBlobStorageId*/
							, rs.getInt(15));
					multiChannelFeedRecord.setWeight(rs.getFloat(14));	// weight

					if(feedTypeId == 8
							|| feedTypeId == 10
							|| feedTypeId == 9) {

						// Additional images are loaded only for types 8, 9 and 10.
						MultiChannelFeedAdapter.addAdditionalImages(pm, multiChannelFeedRecord);
					}

					// The master's own quantity is not clamped, but each option's is. For example,
					// a master with 3 available and override 1 gives 2. Options of 5 minus 2 = 3
					// and 1 minus 4 = -3, clamped to 0, add 3, so totalQty is 5. Only type 8 uses
					// totalQty, to drop out-of-stock products.
					float totalQty = multiChannelFeedRecord.getQuantityAvailable() - multiChannelFeedRecord.getOverrideQuantity();

					String optionsVacIds = "";
					ArrayList<MultiChannelFeedRecord> allOptionsForThisProduct = MultiChannelFeedAdapter.addAllOptions(pm, multiChannelFeedRecord, channelId, siteId);
					for(MultiChannelFeedRecord optionForThisProduct : allOptionsForThisProduct) {

						int qty = optionForThisProduct.getQuantityAvailable() - optionForThisProduct.getOverrideQuantity();
						// Clamping stops an option whose override exceeds its stock from lowering
						// the product total.
						if(qty < 0) qty = 0;
						totalQty += qty;

						if(!optionsVacIds.equals("")) optionsVacIds += ",";
						optionsVacIds += optionForThisProduct.getVendorArticleClsfnId();
					}

					// Only type 8 is filtered here. An out-of-stock product is dropped unless
					// includeOutOfStockProducts is set. Otherwise, on channels where
					// isMagentoChannel is false, the product also needs a picture blob for the
					// leaf id from column 5. A missing blob, a null Pair or a failed pingURL drops
					// it.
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
						// Which option channel records block the product depends on the channel.
						// The isAmazonChannel branch checks only type 10, ignores records from
						// feed type 12 and counts statuses 0 and 1; for type 6 the flag stays
						// false. The isEbayShop branch for type 10 and the isMagentoChannel branch
						// for types 6, 8 and 10 count statuses 0 and 1. Every other combination
						// falls to the last branch, which also counts status 2. An empty option
						// list never sets the flag.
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
			// The exception is rethrown after printing, so callers never receive partial lists.
			throw e;
		}
		finally {

			// Only the prepared statement is closed here; under JDBC, closing it also closes its
			// ResultSet. Close errors are ignored so they cannot replace an exception already
			// leaving the try.
			try {
				if(pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
			}
			catch(SQLException e) {}
		}

		// Callers rely on this order: product records first, options second.
		Pair pair = new Pair(multiChannelFeedRecords, multiChannelFeedRecordOptions);

		return pair;
	}

}
