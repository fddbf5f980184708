package co.obvanex.persistence;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Triplet;
import co.obvanex.model.utils.multichannel.MultiChannelFeedAdapter;
import co.obvanex.model.utils.multichannel.MultiChannelFeedRecord;
import co.obvanex.model.utils.multichannel.ReturnedKeyListingValuesType;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Static helpers that read and write vendor_article_channel rows through the connection held by
 * the given PersistenceManager.
 */
public class VendorArticleChannel extends AbstractPersistenceObject {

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

		java.sql.Statement stmt = null;
		java.sql.PreparedStatement pstmt = null;
		java.sql.ResultSet rs = null;
		java.sql.Date sqlDate = new java.sql.Date(dateTimeUpdated.getTime());

		int submitType = 1;
		// Type 6 sets submit type 2, which takes the update path below. Every other type uses
		// submit type 1 and inserts rows, and only those rows are found by
		// getBatchIdForAllFeedPendingProducts.
		if (productTypeId == 6) {
			submitType = 2;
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

				batchId = multiChannelFeedRecord.getBatchId();
				// Only a positive override replaces the batch id; zero or a negative value keeps
				// the record's own batch id.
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
				int responseStatus = -1;

				ReturnedKeyListingValuesType returnedKeyListingVariables = multiChannelFeedRecord
						.getReturnedKeyListingValuesType();

				// With no returned values, responseStatus stays -1, so neither insert branch runs
				// for submit type 1. The end-listing update and the zero-stock step still apply.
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
					// When the reply carries no expiry, the record's previous successful expiry is
					// kept.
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
						// For quantity feeds an empty or null reply status is replaced by the
						// quantity fed as text, so a quantity of 12 is stored as "12".
						lastSubmitStatus = "" + multiChannelFeedRecord.getQuantityAvailable();
					}
				}
				
				
				// The returned fee may be null; zero keeps the floatValue call in the inserts from
				// throwing.
				if (fee == null) {
					fee = new BigDecimal(0);
				}

				// The returned batch item id replaces the record's only when checkIsSubmitted is
				// set, the value is numeric and it parses to more than 0. A parse failure is
				// printed and the record's id is kept.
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

				if (submitType == 2) {

					// The where clause filters only on the classification id, so every row of that
					// classification is updated, whatever its channel or batch.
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

					// An id is drawn from the generator before the status is checked, so one is
					// used up even when no branch below inserts a row.
					id = getGeneratedId(stmt,
							"gen_vendor_article_channel_id");

					// Statuses 0 and 1 record only last_submit; the successful-submit and expiry
					// columns are written as null.
					if (responseStatus == 1
							|| responseStatus == 0) {
						if (vendorArticleId == 1825){
							// deliberately prints a stack trace for this article
							try {
								throw new Exception();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// The fee is inlined after rounding its float value, so it is rounded
						// twice, once to float and once by roundMonetaryValue.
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
						// Null strings are stored as empty and single quotes are removed before
						// binding.
						pstmt.setString(2, lastSubmitStatus == null ? "" : co.obvanex.model.utils.helpers.StringHelper
								.removeSingleQuotes(lastSubmitStatus));
						pstmt.setString(3, channelSKU == null ? "" : co.obvanex.model.utils.helpers.StringHelper
								.removeSingleQuotes(channelSKU));
						pstmt.executeUpdate();

					} else if (responseStatus == 2) {
						// Status 2 writes the submit date as both last_submit and
						// last_successful_submit, plus the listing expiry, which may be null.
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
					// Zero-stock handling runs only for quantity feeds (type 7) with an adapter
					// and a quantity of 0 or less. Options and parents that have options are
					// skipped.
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
			// Nothing here commits. On an SQL error the whole transaction is rolled back and the
			// exception is not rethrown, so the caller cannot see the failure, and later records
			// are not processed.
			e.printStackTrace();
			try {
				pm.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}

		} finally {
			// close statement
			try {
				// The prepared statement is reassigned for every record, so only the last one is
				// closed here.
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
	 * Sets the response status of every row in one batch on one channel and commits at once. On
	 * failure it rolls back and logs the error.
	 */
	public static void updateBatchStatusAndCommit(PersistenceManager pm,
			int channeId, long batchId,
			int responseStatus) {
		java.sql.Statement stmt = null;

		// Values are concatenated into the SQL, so only numeric arguments reach it.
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

		// Each inner vector holds batchId (Long), submitType (Integer) and feed type (Integer) in
		// that order. The outer vector is empty when nothing matches or the query fails.
		java.util.Vector<java.util.Vector> batchIdVec = null;

		Statement stmt = null;
		ResultSet rs = null;

		batchIdVec = new java.util.Vector<java.util.Vector>();
		String sql = "";

		// Only submit type 1 rows are returned, so batches ended through type 6 are never listed.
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

		// Takes the newest row by created_on on this channel. Under SQL's three-valued logic, "<>
		// 3" also drops rows whose response_status is null.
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

			// The triplet stays null when no row matches or the query fails, so callers must check
			// for null.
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

	public static long getChannelSpecificCategoryId(PersistenceManager pm, int vendorArticleClsfnId, int channelId){
		// Returns 0 when no level of the chain has a batch item on this channel.
		return getChannelSpecificClsfnData(pm, vendorArticleClsfnId, channelId, true);
	}
	
	public static int getParentGroupVaIdForChannel(PersistenceManager pm, int vendorArticleClsfnId, int channelId){
		// Narrows the long vendor article id to int.
		return (int) getChannelSpecificClsfnData(pm, vendorArticleClsfnId, channelId, false);
	}
	
	//follows the classification chain (up to nine levels) from the given record
	//and, from the first level that has a batch item on this channel,
	//returns either its batch item id or its vendor article id.
	private static long getChannelSpecificClsfnData(PersistenceManager pm, int vendorArticleClsfnId, int channelId, boolean returnBatchItemIdElseVID) {
		long vid = 0;
		long batchItemId = 0;
		Statement stmt = null;
		ResultSet rs = null;

		// Each level joins the classification whose vendor_article_id2 equals the previous level's
		// vendor_article_id1. Channel rows count only when their response_status is null. The
		// where clause keeps chains with a batch item at some level, and the descending order puts
		// the highest level-one batch item first.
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

			// Only the first row is read; the other column is ignored.
			if (rs.next()) {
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

		// Both values start at 0, so no match or any exception returns 0.
		if (returnBatchItemIdElseVID){
			return batchItemId;
		} else {
			return vid;
		}
	}
	
	
}
