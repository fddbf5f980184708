/*
 * Connects the shared multi-channel feed to eBay: it pushes new listings, revisions, relistings,
 * stock changes and delistings through IREbayCall and APIListItems, and records each outcome on
 * the MultiChannelFeedRecord as a ReturnedKeyListingValuesType. getReturnedStatusMessage turns the
 * Error elements in eBay's XML into one status string, and a null string counts as success.
 * preFeedProcessing has to run first so that the static token and the site code are set before the
 * per-record calls read them. Order download fetches orders from a time window, groups them by
 * eBay order id, and creates or updates local transactions, payments and addresses, committing
 * once per order id. A separate pass tells eBay about despatched orders.
 */
package co.obvanex.model.utils.multichannel;

import co.obvanex.interconnect.SiteConnect;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.Security;
import co.obvanex.model.utils.ebay.APIListItems;
import co.obvanex.model.utils.ebay.IREbayCall;
import co.obvanex.model.utils.helpers.NumberHelper;
import co.obvanex.model.utils.helpers.ReportsHelper;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.model.website.XML.XMLParseHelper;
import co.obvanex.persistence.Activity;
import co.obvanex.persistence.ActivityClsfn;
import co.obvanex.persistence.AddressClsfn;
import co.obvanex.persistence.BlobStorage;
import co.obvanex.persistence.Currency;
import co.obvanex.persistence.Customer;
import co.obvanex.persistence.OrderTracking;
import co.obvanex.persistence.PaymentType;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.Site;
import co.obvanex.persistence.Till;
import co.obvanex.persistence.TransactionPayment;
import co.obvanex.persistence.TransactionRef;
import co.obvanex.persistence.VendorArticle;
import co.obvanex.persistence.VendorArticleChannel;
import co.obvanex.persistence.utils.PersistenceCalendar;
import co.obvanex.ui.action.ClearListingErrorsAndAttemptRelistAction;
import co.obvanex.ui.action.MarkAsExpiredAndAttemptRelistAction;

import com.ebay.sdk.ApiContext;
import com.ebay.sdk.ApiException;
import com.ebay.sdk.SdkException;
import com.ebay.sdk.TimeFilter;
import com.ebay.soap.eBLBaseComponents.AddressType;
import com.ebay.soap.eBLBaseComponents.AmountType;
import com.ebay.soap.eBLBaseComponents.BuyerPaymentMethodCodeType;
import com.ebay.soap.eBLBaseComponents.CheckoutStatusType;
import com.ebay.soap.eBLBaseComponents.CurrencyCodeType;
import com.ebay.soap.eBLBaseComponents.ItemType;
import com.ebay.soap.eBLBaseComponents.OrderType;
import com.ebay.soap.eBLBaseComponents.PaymentStatusCodeType;
import com.ebay.soap.eBLBaseComponents.TransactionArrayType;
import com.ebay.soap.eBLBaseComponents.TransactionType;
import com.ebay.soap.eBLBaseComponents.VATStatusCodeType;
import com.ebay.soap.eBLBaseComponents.VariationType;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EbayFeed  extends MultiChannelFeedAdapter {
	
	/**
	 * Static and shared by every instance. getEbayToken(pm) assigns it directly on each call, so
	 * it holds whatever the last lookup produced. That can be the decrypted token, the stored text
	 * when the token is expired, or the text "null".
	 */
	public static String ebayToken;
	
	/**
	 * Passed as the listing duration to addItem for every new listing, revision and relisting.
	 */
	public static final int DEFAULT_EBAY_STORE_LISTING_DAYS = 30;
	
	/**
	 * Stands in for the name, the first address line and the post code when eBay sends no address.
	 * The existing-order path compares post_code against it to tell whether a real address has
	 * arrived yet.
	 */
	private static final String EBAY_PENDING_ADDRESS = "Pending";
	
	/**
	 * Fixes this channel's category, code, fulfilment and region type ids, which the base adapter
	 * reads. The numeric ids are passed as they stand.
	 */
	public EbayFeed() {
		this.setChannelCateType("Ebay");
		this.setChannelCode("EBT");
		this.setChannelFulfilType(6000);
		this.setChannelRegionType(6520);
		this.setChannelTypePrivate(false);
	}
	
	/**
	 * Caches the token and the site code, puts both into the API context, and syncs the seller's
	 * custom store categories. The account on the credential is set to null, which leaves the
	 * token as the only credential. Feed methods that call getEbayToken() or getSiteCode() depend
	 * on this having run first.
	 */
	public void preFeedProcessing(PersistenceManager pm) throws Exception {

		setEbayToken(getEbayToken(pm));
		setSiteCode(IREbayCall.SITE_CODE);
		
		IREbayCall call = new IREbayCall();
		ApiContext apiContext = call.getApiContextAndInitialise();
		
		apiContext.getApiCredential().seteBayAccount(null);
		apiContext.getApiCredential().seteBayToken(this.getEbayToken());
		apiContext.setSite(this.getSiteCode());
		APIListItems.syncCustomCategory(pm, this.getEbayToken());
	}

	
	/**
	 * Does nothing for a list of records. The per-record calls in this class pass a single
	 * MultiChannelFeedRecord, so they resolve to another processResponse overload rather than to
	 * this one.
	 */
	@Override
	public void processResponse(PersistenceManager pm, ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords, int feedTypeId, 
									int documentTypeId, boolean stampResultsIfError, long overrideBatchId) {
		
	}
	
	
	/**
	 * Ends each listing and then stamps that record's result before moving to the next one. A null
	 * or empty list does nothing.
	 */
	@Override
	public void performFeedDelist(PersistenceManager pm, ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords, boolean stampResults) throws Exception {
		
		if(multiChannelFeedRecords != null && multiChannelFeedRecords.size() > 0) {
			siteConnect.console("Ending listing for " + multiChannelFeedRecords.size() + " removed article" + (multiChannelFeedRecords.size() == 1?"":"s"));
			for(MultiChannelFeedRecord multiChannelFeedRecord : multiChannelFeedRecords) {
				delistItem(pm, multiChannelFeedRecord);
				processResponse(pm, multiChannelFeedRecord, FEED_TYPE_REQUIRES_DELIST, DATA_TYPE_PRODUCT, true, 0);
			}
		}
	}
	
	/**
	 * Ends the eBay listing whose item id is the record's batch item id. Return code 1047 with a
	 * positive item id means the listing is already gone on eBay. In that case this channel's
	 * local rows for the item are deleted and committed, and no result is set on the record. Any
	 * other outcome parses the response XML: the result is COMPLETE when there is no error text
	 * and ERROR with that text otherwise.
	 */
	private void delistItem(PersistenceManager pm, MultiChannelFeedRecord multiChannelFeedRecord) {
		int vendorArticleId = multiChannelFeedRecord.getVendorArticleId();
		long batchItemId = multiChannelFeedRecord.getBatchItemId();
		String vendorArticleCode = multiChannelFeedRecord.getVendorArticleCode();
		
		System.out.println("delistItem: batchItemId: " + batchItemId + "    vendorArticleCode: " + vendorArticleCode + "   vendorArticleId: " + vendorArticleId);
		// endItem receives this buffer to fill with a return code, which is read below.
		StringBuffer returnCode = new StringBuffer();
		
		System.out.println("processRequiresDelist: 10: vendorArticleId: " + vendorArticleId + "   vendorArticleCode: " + vendorArticleCode + "  returnCode: " + returnCode);
		StringBuffer returnedContent = new IREbayCall().endItem(
				getEbayToken(),
				getSiteId(), 
				vendorArticleId, 
				batchItemId + "", 
				returnCode);
		
		System.out.println("processRequiresDelist: 20: returnCode: " + returnCode);
		boolean alreadyEnded = false;
		// Only a non-empty code with a known item id is examined. A non-numeric code parses to 0,
		// does not match 1047, and goes down the normal response path.
		if(!returnCode.toString().trim().equals("") && batchItemId > 0) {
			int retCode = 0;
			try {
				retCode = Integer.parseInt(returnCode + "");
			}catch(NumberFormatException nfe) {
				retCode = 0;
			}
			if(retCode == 1047) {
				//	Listing already deleted on ebay so delete references here..
				Connection conn = pm.getConnection();
				Statement stmt = null;
				try {
					stmt = conn.createStatement();
					// Deletes every row of this channel that refers to the ended eBay item.
					stmt.executeUpdate("delete from vendor_article_channel where channel_id = " + this.getChannelId() 
											+ " and batch_item_id = " + batchItemId);
					pm.commit();
					alreadyEnded = true;
				}catch (Exception ee) {
					try {
						pm.rollback();
					}catch(Exception e) { }
					ee.printStackTrace();
				}finally {
					if(stmt != null) {
						try {
							stmt.close();
						}catch(Exception e) {}
					}
				}
			}
		}
		if(alreadyEnded) {
			siteConnect.console("   Already Ended: " + vendorArticleCode + " (ebay ItemId: " + batchItemId + ")");
		}else {
			// Batch id 0 is passed. A null message means no Error element was found.
			String returnedStatusMessage = getReturnedStatusMessage(pm, 0, returnedContent.toString());
			int responseStatus = ((returnedStatusMessage == null) ? VendorArticleChannel.RESPONSE_STATUS_COMPLETE : VendorArticleChannel.RESPONSE_STATUS_ERROR);
			
			// A delist carries no item id or price, so those fields are blank or zero.
			multiChannelFeedRecord.setReturnedKeyListingValuesType(new ReturnedKeyListingValuesType(true, true, "", "",
					null, new BigDecimal(0), returnedStatusMessage, responseStatus));
			siteConnect.console("   Ended: " + vendorArticleCode + " (ebay ItemId: " + batchItemId + ")");
		}
	}

	@Override
	public void performFeedNewListing(PersistenceManager pm, ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords, boolean stampResults) throws Exception {
		// Lists every record; stampResults is not read.
		listItems(pm, multiChannelFeedRecords);
	}
	
	@Override
	public void performFeedRevise(PersistenceManager pm, ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords, boolean stampResults) throws Exception {
		// Revises every record; stampResults is not read.
		reviseItems(pm, multiChannelFeedRecords);
		
	}
	
	@Override
	public void performFeedRelisting(PersistenceManager pm, ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords, boolean stampResults) throws Exception {
		// Relists every record; stampResults is not read.
		relistItems(pm, multiChannelFeedRecords);
	}

	
	
	/**
	 * Sends a stock update for each record and collects the records that updateStock reports must
	 * be listed again. A record is stamped here only while that collected list is still empty.
	 * When the record was the last option to reach zero stock, its listing errors are also
	 * cleared, it is marked expired for this channel, and those changes are committed. A failed
	 * commit is rolled back and logged, and the loop carries on.
	 */
	@Override
	public ArrayList<MultiChannelFeedRecord> performFeedStockUpdate(PersistenceManager pm, ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords,
			boolean stampResults) throws Exception {
		
		ArrayList<MultiChannelFeedRecord> multiChannelFeedRecordsRequireRevise = new ArrayList<MultiChannelFeedRecord>();
		
		if(multiChannelFeedRecords != null && multiChannelFeedRecords.size() != 0) {
			siteConnect.console("Sending stock update for " + multiChannelFeedRecords.size() + " article" + (multiChannelFeedRecords.size() == 1?"":"s"));
			for(MultiChannelFeedRecord multiChannelFeedRecord : multiChannelFeedRecords) {
						
				multiChannelFeedRecordsRequireRevise.addAll(updateStock(pm, multiChannelFeedRecord));
				// This test reads the list accumulated across the whole batch, not the outcome of
				// this single record.
				if(multiChannelFeedRecordsRequireRevise == null || multiChannelFeedRecordsRequireRevise.size() == 0) {
					if(multiChannelFeedRecord.isWasLastOptionToZeroStock()) {
						processResponse(pm, multiChannelFeedRecord, FEED_TYPE_REQUIRES_STOCK_UPDATE, DATA_TYPE_PRODUCT, true, 0);
						ClearListingErrorsAndAttemptRelistAction.clearListingErrors(pm.getConnection(), 
								multiChannelFeedRecord.getVendorArticleClsfnId(), this.getChannelId());
						MarkAsExpiredAndAttemptRelistAction.markAsExpired(pm, this.getChannelId(), 
								multiChannelFeedRecord.getVendorArticleClsfnId());
						
						try {
							pm.commit();
						}catch (SQLException e) {
							try {
								pm.rollback();
							}catch (Exception ee){ }
							ExceptionManager.writeToErrorLog(e);
							e.printStackTrace();
						}
					}else {
						processResponse(pm, multiChannelFeedRecord, FEED_TYPE_REQUIRES_STOCK_UPDATE, DATA_TYPE_PRODUCT, true, 0);
					}
				}
			}
		}
		return multiChannelFeedRecordsRequireRevise;
	}
	
	@Override
	public ArrayList<MultiChannelFeedRecord> performFeedPriceUpdate(PersistenceManager pm, ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords,
			boolean stampResults) throws Exception {
		// Price updates are not sent for this channel; null is returned instead of a list.
		return null;
	}
	
	@Override
	public ArrayList<MultiChannelFeedRecord> performFeedImageUpdate(PersistenceManager pm, ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords,
			boolean stampResults) throws Exception {
		// Image updates are not sent for this channel; null is returned instead of a list.
		return null;
	}
	
	private void listItems(PersistenceManager pm, ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords) throws ApiException, SdkException, Exception {
		for(MultiChannelFeedRecord multiChannelFeedRecord : multiChannelFeedRecords) {
			// The classification is marked expired for this channel before the new listing request
			// goes out. After the request, the record's result is stamped.
			MarkAsExpiredAndAttemptRelistAction.markAsExpired(pm, this.getChannelId(), 
					multiChannelFeedRecord.getVendorArticleClsfnId());
			listItem(pm, multiChannelFeedRecord);
			processResponse(pm, multiChannelFeedRecord, FEED_TYPE_REQUIRES_NEW_LISTING, DATA_TYPE_PRODUCT, true, 0);
		}
	}
	
	private void reviseItems(PersistenceManager pm, ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords) throws ApiException, SdkException, Exception {
		for(MultiChannelFeedRecord multiChannelFeedRecord : multiChannelFeedRecords) {
			reviseItem(pm, multiChannelFeedRecord);
			processResponse(pm, multiChannelFeedRecord, FEED_TYPE_REQUIRES_REVISE, DATA_TYPE_PRODUCT, true, 0);
		}
	}
	
	private void relistItems(PersistenceManager pm, ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords) throws ApiException, SdkException, Exception {
		// Unlike listing and revising, relisted records are not passed to processResponse here.
		for(MultiChannelFeedRecord multiChannelFeedRecord : multiChannelFeedRecords) {
			relistItem(pm, multiChannelFeedRecord);
		}
	}

	/**
	 * Any exception becomes an ERROR result that carries the exception message, so one bad record
	 * does not stop the loop in listItems.
	 */
	private void listItem(PersistenceManager pm, MultiChannelFeedRecord multiChannelFeedRecord) throws Exception, SQLException {

		try{
			sendItemRequest(pm, multiChannelFeedRecord, FEED_TYPE_REQUIRES_NEW_LISTING);
		}catch(Exception ee) {
			multiChannelFeedRecord.setReturnedKeyListingValuesType(new ReturnedKeyListingValuesType(ee.getMessage(), VendorArticleChannel.RESPONSE_STATUS_ERROR));
			ExceptionManager.writeToErrorLog(ee);
			ee.printStackTrace();
		}
	}
	
	/**
	 * Same error handling as listItem, but sends a revise request.
	 */
	private void reviseItem(PersistenceManager pm, MultiChannelFeedRecord multiChannelFeedRecord) throws Exception, SQLException {
		try{
			sendItemRequest(pm, multiChannelFeedRecord, FEED_TYPE_REQUIRES_REVISE);
		}catch(Exception ee) {
			multiChannelFeedRecord.setReturnedKeyListingValuesType(new ReturnedKeyListingValuesType(ee.getMessage(), VendorArticleChannel.RESPONSE_STATUS_ERROR));
			ExceptionManager.writeToErrorLog(ee);
			ee.printStackTrace();
		}
	}
	
	/**
	 * Same error handling as listItem, but sends a relist request.
	 */
	private void relistItem(PersistenceManager pm, MultiChannelFeedRecord multiChannelFeedRecord) throws Exception, SQLException {
		try{
			sendItemRequest(pm, multiChannelFeedRecord, FEED_TYPE_REQUIRES_RELIST);
		}catch(Exception ee) {
			multiChannelFeedRecord.setReturnedKeyListingValuesType(new ReturnedKeyListingValuesType(ee.getMessage(), VendorArticleChannel.RESPONSE_STATUS_ERROR));
			ExceptionManager.writeToErrorLog(ee);
			ee.printStackTrace();
		}
	}

	
	private ArrayList<MultiChannelFeedRecord> updateStock(PersistenceManager pm, MultiChannelFeedRecord multiChannelFeedRecord) throws SQLException, Exception {
		// The three allow flags are passed as true, but the longer overload never reads them.
		return updateStock(pm, multiChannelFeedRecord, true, true, true);
		
	}
	
	/**
	 * For each single item or option, this chooses between ending the item, ending the parent
	 * listing, and revising quantity and price. An item that is not an option and has no stock is
	 * ended. An option whose siblings are all out of stock ends the parent listing through a
	 * synthetic record. Otherwise reviseItemInventory sets the SKU's quantity. If eBay says the
	 * SKU is unknown or the item has ended, fresh feed rows for the master are returned so they
	 * can be listed again. Exceptions are logged, and whatever has been collected so far is
	 * returned.
	 */
	private ArrayList<MultiChannelFeedRecord> updateStock(PersistenceManager pm, MultiChannelFeedRecord multiChannelFeedRecord, boolean allowRelist, 
			boolean allowRevise, boolean allowList) throws SQLException, Exception {
		ArrayList<MultiChannelFeedRecord> multiChannelFeedRecordsRequireList = new ArrayList<MultiChannelFeedRecord>();
		
		try {

			int vendorArticleId = multiChannelFeedRecord.getVendorArticleId();
			int masterVendorArticleClsfnId = multiChannelFeedRecord.getVendorArticleClsfnId();
			// The SKU is built from the best classification id for the article. That id can differ
			// from the record's master classification id, which is the one used when relisting
			// below.
			int vendorArticleClsfnId = pm.getVendorArticleClsfn().getBestVendorArticleClsfnId(vendorArticleId, getRootVendorArticleId());
			String vendorArticleCode = multiChannelFeedRecord.getVendorArticleCode();
			String channelSKU = MultiChannelFeedRecord.getEbaySKU(vendorArticleCode, vendorArticleClsfnId);
			
			int masterVendorArticleId = multiChannelFeedRecord.getMasterVendorArticleId();
			// For an option this is the eBay item id of the parent listing that holds all the
			// variations.
			Long masterItemId = multiChannelFeedRecord.getBatchItemId();
			
			System.out.println(">>>>>> updateStock: vendorArticleId: " + vendorArticleId + "    vendorArticleClsfnId: " + vendorArticleClsfnId + "   vendorArticleCode: " + vendorArticleCode + "   masterItemId: " + masterItemId + "      masterVendorArticleId: " + masterVendorArticleId);
			boolean isOption = VendorArticle.isOption(pm, vendorArticleId);
			boolean hasOptions =  pm.getVendorArticleClsfn().hasOptions(vendorArticleId);
			// The stock is truncated to an int and the override is taken off. For example, 5 in
			// stock with an override of 2 gives 3. Stock of 1 with an override of 2 gives -1,
			// which is clamped to 0 below.
			int qtyInStock = (new Double(getInStockQuantity(pm, vendorArticleId))).intValue() - multiChannelFeedRecord.getOverrideQuantity();
			double price = multiChannelFeedRecord.getPrice();
			
			boolean allOptionsOutOfStock = false;
			// Only options look at sibling stock; for any other article the flag stays false.
			if(isOption) {
				allOptionsOutOfStock = VendorArticleChannel.isAllOptionsOutOfStock(pm, getRootVendorArticleId(), masterVendorArticleId, getSiteId());			
			}
			
			if(qtyInStock < 0) qtyInStock = 0;

			System.out.println(">>>>>> updateStock: vendorArticleId: " + vendorArticleId + "   hasOptions: " + hasOptions);
			
			// Articles that have their own options are skipped here. For them no call is made,
			// nothing is stamped, and the returned list stays empty.
			if(!hasOptions) {
				// An option at zero stock does not take this branch. It is revised down to 0
				// below, unless every option is out of stock.
				if(qtyInStock <= 0 && !isOption) {														//	This item is out of stock
					delistItem(pm, multiChannelFeedRecord);
					
				}else if(allOptionsOutOfStock){
					// Tells performFeedStockUpdate to clear listing errors and mark the
					// classification expired once the record is stamped.
					multiChannelFeedRecord.setWasLastOptionToZeroStock(true);
					
					MultiChannelFeedRecord fakeMasterMultiChannelFeedRecord = getFakeMasterMultiChannelFeedRecordForDelistOnly(pm, masterVendorArticleClsfnId,	
							vendorArticleCode, masterVendorArticleId, masterItemId);
					
					delistItem(pm, fakeMasterMultiChannelFeedRecord);
					
				}else{
					StringBuffer returnCode = new StringBuffer();

					System.out.println("updateStock: batchItemId: " + masterItemId + "    vendorArticleCode: " + vendorArticleCode + "   vendorArticleId: " + vendorArticleId);
				
					System.out.println("processRequiresStockUpdate: 10: returnCode: " + returnCode);
					new IREbayCall().reviseItemInventory(
							getEbayToken(), 
							getSiteId(), 
							vendorArticleId, 
							masterItemId,
							channelSKU,
							qtyInStock,
							price,
							returnCode);
					System.out.println("processRequiresStockUpdate: 20: returnCode: " + returnCode);
					
					// A missing or non-numeric code counts as 0, which is treated as success.
					int retCode = 0;
					try {
						retCode = Integer.parseInt(returnCode + "");
					}catch(NumberFormatException nfe) {
						retCode = 0;
					}
					
					System.out.println(">>>>>>updateStock returnCode: " + returnCode + "    vendorArticleId: " + vendorArticleId + "    vendorArticleCode: " + vendorArticleCode);
					boolean masterRequiresDelist  = false;
					boolean requiresRelist = false;
					
					int responseStatus = VendorArticleChannel.RESPONSE_STATUS_COMPLETE;
					// Any positive code is an error. For example, 17 gives ERROR with the
					// not-accessible message.
					if(retCode > 0) {
						responseStatus = VendorArticleChannel.RESPONSE_STATUS_ERROR;
					}
					
					String retMessage = "";
					if(retCode == 21916799) {
						retMessage = "SKU could not be found";
					}else if(retCode ==  21916333) {
						retMessage = "Fixed price item has ended";
					}else if(retCode == 17){
						retMessage = "Item could not be accessed as it has been deleted or you are not the seller";
					}else if(retCode == 942 | retCode == 21916620){
						 retMessage = ""
						 		+ "At least one of the variations associated with this listing must have a quantity greater than 0";
						masterRequiresDelist = true;
					}else if(retCode > 0){
						retMessage = "Unkown error code " + retCode + " returned from ebay";
					}
				
					// Reset before branching, so only the path that ends the parent leaves the
					// flag true.
					multiChannelFeedRecord.setWasLastOptionToZeroStock(false);
					// For an item that is not an option, masterRequiresDelist changes nothing. It
					// falls into the else branch and is stamped as an error carrying the
					// variations message.
					if(isOption && masterRequiresDelist) {
						if(isOption) {
							multiChannelFeedRecord.setWasLastOptionToZeroStock(true);
							
							MultiChannelFeedRecord fakeMasterMultiChannelFeedRecord = getFakeMasterMultiChannelFeedRecordForDelistOnly(pm, masterVendorArticleClsfnId,	
									vendorArticleCode, masterVendorArticleId, masterItemId);
							
							delistItem(pm, fakeMasterMultiChannelFeedRecord); 
							System.out.println("masterVendorArticleClsfnId: " + masterVendorArticleClsfnId);
						}
					}else {
						if(!returnCode.toString().trim().equals("")) {
							// For these two codes, fresh feed rows for the master classification
							// are queued for listing, and this record is left unstamped. Option
							// rows are flagged as failed option stock updates so later steps can
							// tell them apart.
							if(retCode == 21916799 || retCode == 21916333) {
								ArrayList<MultiChannelFeedRecord> multiChannelFeedRecordsToRelist = getFeedDataForSingleProduct(pm, masterVendorArticleClsfnId);
								for(MultiChannelFeedRecord mcfr : multiChannelFeedRecordsToRelist) {
									if(isOption) {
										mcfr.setWasFailedOptionStockUpdate(true);
									}
									multiChannelFeedRecordsRequireList.add(mcfr);
								}
								
								requiresRelist = true;
							}
						}
						if(!requiresRelist) {
							// Stamps the result against the existing item id, with retMessage
							// empty when the update succeeded.
							multiChannelFeedRecord.setReturnedKeyListingValuesType(new ReturnedKeyListingValuesType(true, true, null,
									multiChannelFeedRecord.getBatchItemId() + "", 
									 null, new BigDecimal(0), retMessage, responseStatus));
						}
						// Printed for both success and error results in this branch.
						siteConnect.console("   Set: " + vendorArticleCode + " (ebay SKU/ItemId: " + channelSKU + "/" + masterItemId + ") to " + qtyInStock + " in stock");
					}
				}
			}
		}catch(Exception ee) {
			ExceptionManager.writeToErrorLog(ee);
			ee.printStackTrace();
		}

				
		return multiChannelFeedRecordsRequireList;
	}
	
	/**
	 * Builds a minimal record for the parent listing so that delistItem can end the whole listing
	 * of variations. It carries only the ids, the article code, a fixed description and the master
	 * eBay item id; price, quantities and the other numbers are zero.
	 */
	private MultiChannelFeedRecord getFakeMasterMultiChannelFeedRecordForDelistOnly(PersistenceManager pm, int masterVendorArticleClsfnId, 
			String vendorArticleCode, int masterVendorArticleId, Long masterItemId) {
		MultiChannelFeedRecord fakeMasterMultiChannelFeedRecord = new MultiChannelFeedRecord(
				pm, 
				this.getChannelId(), 
				this.getSiteId(), 
				masterVendorArticleId, 
				masterVendorArticleClsfnId, 
				masterVendorArticleId, 
				vendorArticleCode, 
				"To Delist", 
				0.0, 
				0, 
				0, 
				0, 
				0, 
				0, 
				0 
			);
		fakeMasterMultiChannelFeedRecord.setBatchItemId(masterItemId);
		return fakeMasterMultiChannelFeedRecord;
	}
	

	/**
	 * Sends one item request for a new listing, a revision or a relisting; feedType tells
	 * APIListItems which. Title and description both start as the short description. Non-empty
	 * full text from blob storage replaces the description. Channel attributes are merged with
	 * product XML values, and the channel value wins when a key appears in both. Any result
	 * APIListItems reports is then stamped on the record.
	 */
	private void sendItemRequest(PersistenceManager pm, MultiChannelFeedRecord multiChannelFeedRecord, int feedType) throws Exception, SQLException {
		
		int vendorArticleId = multiChannelFeedRecord.getVendorArticleId();
		int vendorArticleClsfnId = multiChannelFeedRecord.getVendorArticleClsfnId();
		String vendorArticleCode = multiChannelFeedRecord.getVendorArticleCode();
		String title = multiChannelFeedRecord.getShortDescription();
		String description = multiChannelFeedRecord.getShortDescription();
		int fullTextBlobStorageId = multiChannelFeedRecord.getFullTextBlobStorageId();
		int pictureBlobStorageId = multiChannelFeedRecord.getPictureBlobStorageId();
		String fullText = BlobStorage.getFullText(pm, fullTextBlobStorageId);
		

		// The description is cut at the first tab marker. For example, full text
		// "Intro<IR:TAB:Specs>" gives "Intro", and full text that begins with the marker gives an
		// empty description.
		if(!(fullText == null || fullText.equals(""))) {
			if(!fullText.contains("<IR:TAB:")) {
				description = fullText;
			}else {
				description = fullText.substring(0, fullText.indexOf("<IR:TAB:"));
			}
		}
		double price = multiChannelFeedRecord.getPrice();

		// Available quantity minus the override; unlike updateStock, this is not clamped at zero.
		int quantity = multiChannelFeedRecord.getQuantityAvailable() - multiChannelFeedRecord.getOverrideQuantity();
		int cateId =  multiChannelFeedRecord.getParentVendorArticleId();
		// The category comes from the parent article and is mapped to this channel's category id.
		int channelSpecificCategoryId = pm.getVendorArticleChannel().getChannelSpecificCategoryId(this.getChannelId(), cateId);
		float deliveryCharge = multiChannelFeedRecord.calculateDeliveryCharge(pm);
		long batchItemId = multiChannelFeedRecord.getBatchItemId();		
		String SKU = multiChannelFeedRecord.getEbaySKU();
		
		// Element 0 of each Pair is the attribute name, which the merge below uses to spot
		// duplicates.
		ArrayList<Pair> attribValuePairs = VendorArticleChannel.getAttributeValuePairs(pm, this.getChannelId(), vendorArticleId);
		
		ArrayList<String> al=new ArrayList<String>();
		for (Pair attribValue:attribValuePairs)
		{
			al.add((String)attribValue.get(0));
		}
		System.out.println("al:"+al);
		
		//	add the product XML values whose attribute is not already set for the channel
		for(String allAttributesKey : this.getProductsXMLValues().keySet()) {
			System.out.println("allAttributesKey:"+allAttributesKey);
			if(!al.contains(allAttributesKey))
			attribValuePairs.add(
					new Pair(
								allAttributesKey, 
								this.getProductsXMLValues().get(allAttributesKey)
							)
			);
			
		}
		System.out.println("attribValuePairs:"+attribValuePairs);
		
		Vector returnData      = new Vector();
					
		try {
			int numDays = DEFAULT_EBAY_STORE_LISTING_DAYS;
			
			int condition = 1000;	// new item
			int maxDespatchDays = 1;
			// addItem receives this vector to fill. When it comes back empty, only the status
			// message and status are stamped.
			Vector channelListingKeyValues = new Vector();
			StringBuffer returnedContent = APIListItems.addItem(
					pm, 
					this.getChannelId(),
					false,
					ebayToken, 																
					title, 
					description, 															
					channelSpecificCategoryId, 
					pictureBlobStorageId,
					0, 																		//reserveSumValue
					(new Double(price)).floatValue(), 										//buyNowPrice
					quantity, 																//quantity
					numDays, 																
					false,																	//reserve price is being used
					false,                        								  			//quantity > 1,
					deliveryCharge, 
					deliveryCharge, 
					maxDespatchDays, 
					condition, 
					true,																	//Is Buy Now Item
					vendorArticleCode, 
					vendorArticleId,
					vendorArticleClsfnId,
					SKU,
					batchItemId,
					feedType,
					channelListingKeyValues,
					attribValuePairs
				);
			
			// Any Error element in the response, whatever its SeverityCode, gives a non-null
			// message and so an ERROR status.
			String returnedStatusMessage = getReturnedStatusMessage(pm, 0, returnedContent.toString());
			int responseStatus = ((returnedStatusMessage == null) ? VendorArticleChannel.RESPONSE_STATUS_COMPLETE : VendorArticleChannel.RESPONSE_STATUS_ERROR);
			
			if(channelListingKeyValues != null && channelListingKeyValues.size() > 0) {
				multiChannelFeedRecord.setReturnedKeyListingValuesType(channelListingKeyValues, returnedStatusMessage, responseStatus);
			}else {
				multiChannelFeedRecord.setReturnedKeyListingValuesType(new ReturnedKeyListingValuesType(returnedStatusMessage, responseStatus));
			}
			
		}catch (Exception ee) {
			System.out.println("HERE!!!!! 98765456: " + ee.getMessage());
			ee.printStackTrace();
			ExceptionManager.writeToErrorLog(ee);
			// Builds a summary row that goes only to the error log and the console.
			Vector v = ReportsHelper.parseReturnValues(
					null,
					vendorArticleCode,
					0,
					(new Double(price)).floatValue(),
					quantity
			);
			if(v != null){
				returnData.add(v);
			}
			ExceptionManager.writeToErrorLog(returnData.toString());
	
			if(siteConnect != null) {
				siteConnect.console("   " + returnData.toString());
			}
			
			String returnedContent = ee.getMessage();
			String returnedStatusMessage = getReturnedStatusMessage(pm, 0, returnedContent.toString());
			System.out.println("HERE!!!!! 98765456: returnedStatusMessage: " + returnedStatusMessage + "    returnedContent: " + returnedContent);
			
			int responseStatus = ((returnedStatusMessage == null) ? VendorArticleChannel.RESPONSE_STATUS_COMPLETE : VendorArticleChannel.RESPONSE_STATUS_ERROR);
			
			// Unlike the success path, the stored text is the raw exception message rather than
			// the parsed error string.
			multiChannelFeedRecord.setReturnedKeyListingValuesType(new ReturnedKeyListingValuesType(returnedContent, responseStatus));
		}
		System.out.println(returnData);
	}
	
	/**
	 * Parses an XML string and reads the text of the Id child of the first eBay element as the
	 * item id. Unparsable XML, or an id that is not a number, gives 0.
	 */
	public long getBatchItemIdFromReturnedContent(String returnContent) {
		String itemId = null;
		long batchItemId = 0;
		
		Document doc = null;
		try {
			doc = XMLParseHelper.readXMLFileFromString(returnContent);
			System.out.println("     writeFeedResultsToDatabaseAndCommit 40: " + doc.toString());
		}catch (Exception erer) {
			erer.printStackTrace();
			doc= null;
		}
		
		if(doc != null) {			 
			NodeList ebayAttribute = doc.getElementsByTagName("eBay");
			Element ebayElement = (Element) ebayAttribute.item(0);
			itemId = XMLParseHelper.getXmlNodeString(ebayElement, "Id");
			System.out.println("     writeFeedResultsToDatabaseAndCommit 50: itemId: " + itemId);
			try {
				batchItemId = Long.parseLong(itemId);
			}catch (Exception ee) {
				batchItemId = 0;
			}
			System.out.println("     writeFeedResultsToDatabaseAndCommit 55: batchItemId: " + batchItemId);
		}
		System.out.println("     writeFeedResultsToDatabaseAndCommit 60");
		return batchItemId;
	}
	
	/**
	 * Reads the token and its expiry from the default internet site row, with keys made of the
	 * site alias and a column name. The token is decrypted only when an expiry exists, lies in the
	 * future, and the value is non-empty. Otherwise the stored text is returned as it is. In
	 * sandbox mode a fixed token replaces it. Exceptions are printed and the value reached so far
	 * is returned.
	 */
	public static String getEbayToken(PersistenceManager pm) {
		
		Timestamp ebayTokenExpires = null;
		
		ebayToken=null;
		boolean isExpired = false;
		
		try {
			Hashtable siteRow = pm.getSite().getRow(Site.DEFAULT_INTERNET_SITE_ID);
			
			// Concatenating "" turns a missing column into the text "null", which the decryption
			// check below treats as no token.
			ebayToken = siteRow.get(pm.getSite().getAlias() + "." + "ebay_token") + "";
			
			Object ebayTokenExpiresValue = siteRow.get(pm.getSite().getAlias() + "." + "ebay_token_expires");
			if(ebayTokenExpiresValue != null) {
				ebayTokenExpires = (Timestamp) ebayTokenExpiresValue;
			}
			
			// A missing expiry counts as expired.
			if(ebayTokenExpires == null || ebayTokenExpires.getTime() < (new PersistenceCalendar()).getTimeInMillis()) {
				isExpired = true;
			}
			
			if(!isExpired && ebayToken != null && !ebayToken.equalsIgnoreCase("null") && !ebayToken.equals("")) {
				ebayToken = new String(Security.multiPatformDecrypt(ebayToken.getBytes()));
			}
			
			if(IREbayCall.isUseSandboxMode()) {
				ebayToken="EBAY_SANDBOX_TOKEN_PLACEHOLDER";
			}
		}catch(Exception e) {
			e.printStackTrace();
		}

		return ebayToken;
	}
	
    /**
     * Downloads eBay orders changed between a start time and now and imports them. The start is 20
     * minutes before the last successful feed date, so it overlaps the previous run; repeats are
     * dropped by the duplicate check in processOrdersByOrderId. Orders are grouped by order id,
     * and each group is imported in two passes. Any exception stops the rest of the download and
     * is logged.
     */
    @Override
    public void downloadOrders(PersistenceManager pm, int channelId, int siteId){
    	
    	boolean testing = false;
    	System.out.println("downloadTransactions top");
    	siteConnect.console("Getting orders from ebay");
		try{
			String ebayToken = getEbayToken(pm);
		
			Calendar last_order_time=Calendar.getInstance();
			Calendar current_time = Calendar.getInstance();
			
			Calendar.getInstance();
			Timestamp lastSuccessfulFeedDate = null;
			
			if(!testing) {
				lastSuccessfulFeedDate = pm.getChannel().getLastSuccessfullFeedDate(this.getChannelId());
			}
			
			if(lastSuccessfulFeedDate == null){
				// With no feed date, both ends of the window are the same calendar object, so the
				// window is empty.
				last_order_time  = current_time;
			}else{
				last_order_time.setTimeInMillis(lastSuccessfulFeedDate.getTime());
				last_order_time.add(Calendar.MINUTE,-20);
			}
			if(SiteConnect.enableMultiChannelDebug) {
				ExceptionManager.writeToAuditLog("EbayFeed.downloadOrders 10: download ebay orders from " + last_order_time.getTime().toString(), true);
			}
			
			TimeFilter timeFilter = new TimeFilter(last_order_time, current_time);
			OrderType[] transactions =  APIListItems.getOrders(ebayToken, timeFilter);
			
			HashMap<String,ArrayList<OrderType>> orderIdAndOrderTypMap = new HashMap<String,ArrayList<OrderType>>();
			
			/***
			 * Group the orders returned from ebay by order id.
			 */
			for(OrderType transaction : transactions){
				TransactionType[] tps = transaction.getTransactionArray().getTransaction(); 
				String email="";
				String billingEmail="";
				for(TransactionType tp : tps){
					 if(tp.getBuyer()!=null){
						 email=tp.getBuyer().getEmail()==null?"":tp.getBuyer().getEmail();
						 billingEmail=tp.getBuyer().getBillingEmail()==null?email:tp.getBuyer().getBillingEmail();
					 }            
				}
				/**
				 *  Ensure this order has a buyer email address
				 */
				if(billingEmail.contains("@")){
					if(orderIdAndOrderTypMap.containsKey(transaction.getOrderID())) {
						orderIdAndOrderTypMap.get(transaction.getOrderID()).add(transaction);
					} else {
						ArrayList<OrderType> orders = new ArrayList<OrderType>();
						orders.add(transaction);
						orderIdAndOrderTypMap.put(transaction.getOrderID(), orders);
					}
					if(SiteConnect.enableMultiChannelDebug) {
						ExceptionManager.writeToAuditLog("EbayFeed.downloadOrders 20: ebay call returns order id " + transaction.getOrderID() 
								+ " contains the following transaction ids"
								, true);
						for(int i=0; i<transaction.getTransactionArray().getTransactionLength(); i++) {
							ExceptionManager.writeToAuditLog(
									transaction.getTransactionArray().getTransaction(i).getTransactionID()
									, true);
						}
					}
				}
			}
			Iterator it = orderIdAndOrderTypMap.entrySet().iterator();
			
			//	orders whose id contains "-" are processed before the others
			it = orderIdAndOrderTypMap.entrySet().iterator();			
			// HashMap iteration order is not defined, so the ordering rule needs two separate
			// passes over the map.
			while(it.hasNext()) {
				Map.Entry pairs = (Map.Entry) it.next();
				String ebayOrderId = pairs.getKey().toString();
				if(ebayOrderId.contains("-")) {
					ArrayList<OrderType> orders = (ArrayList<OrderType>) pairs.getValue();
					processOrdersByOrderId( pm, siteId, ebayToken, ebayOrderId, orders);
				}
			}
			
			it = orderIdAndOrderTypMap.entrySet().iterator();			
			while(it.hasNext()) {
				Map.Entry pairs = (Map.Entry) it.next();
				String ebayOrderId = pairs.getKey().toString();
				if(!ebayOrderId.contains("-")) {
					ArrayList<OrderType> orders = (ArrayList<OrderType>) pairs.getValue();
					processOrdersByOrderId( pm, siteId, ebayToken, ebayOrderId, orders);
				}
			}
			
			// The count covers every order returned, including those skipped for a missing email
			// or as duplicates.
			siteConnect.console(transactions.length + " orders synchronised");

		}catch(Exception ee1){
			ee1.printStackTrace();
			ExceptionManager.writeToErrorLog(ee1);
	 	}
	}

	/**
	 * Imports the orders grouped under one eBay order id. The import is skipped when a line item
	 * is already imported, or when a combined order has no buyer on its first transaction yet. For
	 * a combined order, earlier local orders for its line items that have not passed stock
	 * allocation are cancelled. A new transaction is then created, or an existing
	 * unpaid-but-now-paid one gets its address, delivery charge and payment updated. The buyer's
	 * checkout message is added once, and everything is committed together.
	 */
	private void processOrdersByOrderId(PersistenceManager pm, int siteId,
			String ebayToken, String ebayOrderId, ArrayList<OrderType> orders) throws Exception,
			SQLException {

		boolean testing = false;
		
		OrderType firstOrder = orders.get(0);
		boolean debug = false;
		if(debug) {
			System.out.println(ebayOrderId);
		}
		
		for(OrderType order : orders) {
			TransactionType[] trans = firstOrder.getTransactionArray().getTransaction();
			for(TransactionType tp : trans) {
				// The part after the first "-" is looked up as an already imported transaction;
				// "123-456" gives "456". A match returns before anything is written or committed.
				int startIndx = tp.getOrderLineItemID().indexOf("-") + 1;
				String orderLineItemId = tp.getOrderLineItemID().substring(startIndx, tp.getOrderLineItemID().length());
				if(debug) {
					System.out.println(tp.getOrderLineItemID());
				}
				if(debug) {
					System.out.println(orderLineItemId);
				}
				
				int connectTransactionId = Activity.getTransactionId(pm, orderLineItemId, this.getChannelCodeIdentifier());
				if(connectTransactionId != 0) {
					if(SiteConnect.enableMultiChannelDebug) {
						ExceptionManager.writeToAuditLog("EbayFeed.downloadOrders 30: ebay transaction has been ignored to avoid duplicate orders transaction id " + tp.getTransactionID(), true);
					}
					return;
				}
			}
		}
		
		// Order ids without "-" are combined orders. With more than one transaction and no buyer
		// on the first, the order is treated as incomplete and ignored for now.
		if(!ebayOrderId.contains("-") && firstOrder.getTransactionArray().getTransaction().length > 1 && 
				firstOrder.getTransactionArray().getTransaction()[0].getBuyer() == null) {
			if(SiteConnect.enableMultiChannelDebug) {
				ExceptionManager.writeToAuditLog("EbayFeed.downloadOrders 30: ebay transaction has been ignored as an incompleted combined payment order transaction id " + 
						firstOrder.getTransactionArray().getTransaction()[0].getTransactionID(), true);
			}
			return;
		}
		
		int customerId = 0;
		
		/**
		 * mark the existing orders of the combined order's line items as failed
		 */
		if(!ebayOrderId.contains("-") && firstOrder.getTransactionArray().getTransaction().length > 1) {
			TransactionType[] trans = firstOrder.getTransactionArray().getTransaction();
			for(TransactionType tp : trans) {
				
				// This lookup uses the full OrderLineItemID, not the suffix used in the duplicate
				// check above.
				int connectTransactionId = Activity.getTransactionId(pm, tp.getOrderLineItemID(), this.getChannelCodeIdentifier());
				
				if(connectTransactionId != 0) {
					Integer orderTrackingStatus = Integer.parseInt(pm.getOrderTracking().getHighestType(connectTransactionId).get(0) + "");
					// Only orders at or below stock allocation that are not already cancelled are
					// affected. Their line statuses are deleted before they are promoted to
					// cancelled.
					if(orderTrackingStatus <= OrderTracking.TYPE_STOCK_ALLOCATED && orderTrackingStatus != OrderTracking.TYPE_CANCELLED) {
						
						pm.getTransactionLineStatus().delete(connectTransactionId);					
						pm.getOrderTracking().promote(pm.getConnection(), connectTransactionId, OrderTracking.TYPE_CANCELLED, false);
					}
				}
			}
		
		}
			
		// The eBay order id itself is the key that links to a local transaction. A value of 0 or
		// less means none exists yet.
		int transactionId = Activity.getTransactionId(pm, ebayOrderId, this.getChannelCodeIdentifier());
		if(testing) {
			if(transactionId == 6001981) {
				transactionId = 0;
			}
		}
		
		
		boolean isPaid = false;
		
		CheckoutStatusType transactionStatus = orders.get(0).getCheckoutStatus();
		PaymentStatusCodeType paymentStatusCode = transactionStatus.getEBayPaymentStatus();

		// isPaid needs NO_PAYMENT_FAILURE and a non-null paid time that passes the date comparison
		// below.
		if(paymentStatusCode.equals(PaymentStatusCodeType.NO_PAYMENT_FAILURE)){
			Calendar paidTime = orders.get(0).getPaidTime();
			if(paidTime != null) {
				Calendar cal = new GregorianCalendar();
			    cal.set(Calendar.YEAR, -1);			    
				
				if(paidTime.getTimeInMillis() > cal.getTimeInMillis()){
					isPaid = true;
				}
			}
		}
		
		if(debug) {
			System.out.println("downloadTransactions: isPaid: " + isPaid + "     paymentStatusCode: " + paymentStatusCode);
		}
				
    	double shipCost = 0;
    	
		// Defaults to charge. It switches to PayPal only when the order is paid, the till option
		// is on, and the first order lists a payment method whose value is paypal.
		int paymentType = PaymentType.PAYMENT_TYPE_CHARGE;
		if(isPaid){				
			boolean isUsePaypal = pm.getSystemOption().getValueBoolean("[ConfigurationOptions, TillPreferences, UsePaypalPaymentType]");
			if(isUsePaypal) {
				for(BuyerPaymentMethodCodeType payMethod : firstOrder.getPaymentMethods()) {
					if(payMethod.value().equalsIgnoreCase("paypal")) {
						paymentType = PaymentType.PAYMENT_TYPE_PAYPAL;
						break;
					}
				}
			}
		}
		
		if(transactionId <= 0) {
			String email="";
			String billingEmail="";
			AddressType shippingAddress  = firstOrder.getShippingAddress();
			IREbayCall ebayCall = new IREbayCall();

			// The buyer's VAT status is fetched but only printed, and only when debugging.
			VATStatusCodeType vatType = ebayCall.getUserVatStatus(ebayToken, firstOrder.getBuyerUserID());
			String ebayUserId = firstOrder.getBuyerUserID();
			if(debug) {
				System.out.println("downloadTransactions: vatType: " + vatType);
			}

			Hashtable<String, Object> addressValues = getAddressValue(shippingAddress);
			
			
			AmountType transactionAmountPaid = firstOrder.getAmountPaid();
			ArrayList<Hashtable<String,Object>> productValues = new ArrayList<Hashtable<String,Object>>();
			double amountPaid = 0;
			
			// Only the first order's AmountPaid is used, and only when paid. An unpaid order is
			// submitted with 0.
			if(isPaid && transactionAmountPaid != null && transactionAmountPaid.getValue() > 0) {
				amountPaid += transactionAmountPaid.getValue();
			}
			int paymentCurrencyId = 1;
			Double totalAmountAdjustment = (double) 0;
			Double itemTotal = (double) 0;
			
			// Shipping and adjustment are summed over all grouped orders. For example, shipping of
			// 3.50 and 2.00 gives a shipCost of 5.50.
			for(OrderType order : orders) {
				shipCost += order.getShippingServiceSelected().getShippingServiceCost().getValue();
				TransactionArrayType tr = order.getTransactionArray();
				TransactionType[] tps = tr.getTransaction();  
				totalAmountAdjustment += order.getAdjustmentAmount().getValue();
				CurrencyCodeType currencyCode = order.getTotal().getCurrencyID();
				System.out.println("totalAmountAdjustment" + totalAmountAdjustment + "currencyCode" + currencyCode);
				for(TransactionType tp : tps){
						 if(tp.getBuyer()!=null){
							 email=tp.getBuyer().getEmail()==null?"":tp.getBuyer().getEmail();
							 billingEmail=tp.getBuyer().getBillingEmail()==null?email:tp.getBuyer().getBillingEmail();
						 }           
						ItemType item=tp.getItem(); 
						int quantity = tp.getQuantityPurchased();
						double unitPrice = tp.getTransactionPrice().getValue();

						// The line total is rounded as money after a float conversion. For
						// example, a unit price of 9.99 times 3 gives 29.97.
						double qtyPrice = NumberHelper.roundMonetaryValue((float) (unitPrice * quantity));						
						itemTotal = itemTotal + qtyPrice;			
						
						String SKU = null;
						// The variation SKU is preferred over the item SKU, and a missing SKU
						// becomes "".
						if(tp.getVariation() !=null && tp.getVariation().getSKU() != null){
							VariationType vt = tp.getVariation();
							SKU = vt.getSKU();
						}else{
							SKU = item.getSKU();
						}
						if(SKU == null) {
							SKU = "";
						}
						
							if(debug) {
								System.out.println("downloadTransactions: amountPaid: " + amountPaid);
							}
							Hashtable<String,Object> productRow = new Hashtable<String,Object>();
							productRow.put("SellerSKU", SKU);
							productRow.put("Quantity", quantity);
							productRow.put("UnitPrice", unitPrice);
							productRow.put("QtyPrice", qtyPrice);
							productValues.add(productRow);
							
							// A SKU whose second ":"-separated part is numeric is read as a
							// classification id and resolved to an article. When no article is
							// found, the eBay item is fetched and its title is stored in a
							// Description entry for the row.
							String[] strs = StringHelper.split(SKU, ":");
							int vendorArticleId = 0;
							if(strs.length > 1 && strs[1].matches("\\d+")) {
								int vendorArticleClsfnId = Integer.valueOf(strs[1]);
								vendorArticleId = pm.getVendorArticleClsfn().getChildVendorArticleId(pm, vendorArticleClsfnId);
							}
							
							if(vendorArticleId == 0) {
								ItemType it = APIListItems.getItem(ebayToken, item.getItemID());
								productRow.put("Description", "SKU:" + SKU + "   " + "Product:" + it.getTitle());
							}

							if(debug) {
								System.out.println("downloadTransactions: marked as paid");
							}
				}

				// A currency different from the default overwrites paymentCurrencyId, so the last
				// such order in the group decides. The id stays 1 when all orders use the default.
				String defaultCurrencyAbbreviation = Currency.getDefaultCurrencyAbbreviation(pm.getConnection());
				if(!defaultCurrencyAbbreviation.equalsIgnoreCase(String.valueOf(currencyCode))) {
					pm.getCurrency();
					paymentCurrencyId = Currency.getCurrencyId(pm.getConnection(), String.valueOf(currencyCode));
				}
			}

			Hashtable<String, Object> customerValues = new Hashtable<String, Object>();
			
			// Values are wrapped in single quotes and escaped for SQL. The name falls back to the
			// pending text.
			String name = shippingAddress.getName()==null?EBAY_PENDING_ADDRESS:shippingAddress.getName();
			if(!(name == null || name.equals("")))
				customerValues.put("name", "'" + StringHelper.getSqlCompatibleString(name) + "'");
			else
				customerValues.put("name", "'" + EBAY_PENDING_ADDRESS + "'");
			customerValues.put("email_address", "'" + StringHelper.getSqlCompatibleString(billingEmail) + "'");
			if(!(ebayUserId == null || ebayUserId.equals("")))
				customerValues.put("account_ref", "'" + StringHelper.getSqlCompatibleString(ebayUserId) + "'");
			// customerId is still 0 in this branch, so vat_exempt is written as 0.
			customerValues.put("vat_exempt", (customerId > 0 && Customer.isCustomerVatExempt(pm, customerId)?1:0));
			if(debug) {
				System.out.println("downloadTransactions: addressValues: " + addressValues);
			}
			if(debug) {
				System.out.println("downloadTransactions: customerValues: " + customerValues);
			}

			int lastId = 0;
			// Adjustments smaller than 0.01 either way count as none. Larger ones are passed with
			// their sign flipped, so an adjustment of -2.50 is passed as 2.50.
			if(Math.abs(totalAmountAdjustment) >= 0.01) {
				// If adjustment amount has some value, then pass it on with the order
				lastId = submitOrder(pm, ebayOrderId, siteId, customerId, billingEmail, amountPaid, customerValues, addressValues, productValues, true, paymentType, (float) shipCost,totalAmountAdjustment*-1,paymentCurrencyId);
				
			} else {
				lastId = submitOrder(pm, ebayOrderId, siteId, customerId, billingEmail, amountPaid, customerValues, addressValues, productValues, true, paymentType, (float) shipCost,0d,paymentCurrencyId);
			}
			
			// A result of 0 or less returns without adding the checkout note and without
			// committing.
			if(lastId > 0){
				transactionId = lastId;
			}else{
				return;
			}
		}else {
			/**
			 * Order already exists: update its address if ebay sends a different one, then record the payment.
			 */
				
			int orderStatus = Integer.parseInt(pm.getOrderTracking().getHighestType(transactionId).get(0) + "");
			
			// Runs only once an order is paid and has no payment yet. Address changes are applied
			// only before despatch.
			if(isPaid && !pm.getTransactionPayment().isPaymentExists(transactionId)) {
				if(orderStatus < OrderTracking.TYPE_DESPATCHED) {
					
					Vector<Hashtable<String, Object>> connectTransactionAddress = pm.getAddress().getAddresses(transactionId, AddressClsfn.ADDRESS_TYPE_DELIVERY, AddressClsfn.ADDRESS_CLSFN_TRANSACTION_ADDRESS);
					if(connectTransactionAddress.size() > 0) {
						Hashtable<String, Object> connectAddressDetails = connectTransactionAddress.get(0);

						AddressType shippingAddress  = firstOrder.getShippingAddress();
						Hashtable<String, Object> ebayAddressValues = getAddressValue(shippingAddress);
						// The stored map values are quoted, so the quotes are removed before
						// comparing with the pending text. A still-pending eBay address is never
						// copied.
						if(!ebayAddressValues.get("post_code").toString().replace("'", "").equals(EBAY_PENDING_ADDRESS)){
							boolean isAddressSame = true;
							Iterator<Map.Entry<String, Object>> it = ebayAddressValues.entrySet().iterator();
							while(it.hasNext()) {
								Map.Entry<String, Object> entry = it.next();
								String columnName = entry.getKey();
								if(!(entry.getValue() instanceof String)) {
									continue;
								}
								String value = (String) entry.getValue();
									// Strips the quotes added by getAddressValue before comparing
									// with the stored columns. Values that are not strings are
									// skipped, and a column missing from the stored address counts
									// as a difference.
									value = value.substring(1, value.length() - 1);
									if(!(connectAddressDetails.containsKey(columnName) && connectAddressDetails.get(columnName).equals(value))){
										isAddressSame = false;
										break;
									}
								
							}
							if(!isAddressSame) {

								// customerId is still 0 when this lookup runs; it is read from the
								// transaction on the lines that follow.
								int billingAddressId = Customer.getAddressIdForMatchedAddress(pm.getConnection(), customerId, ebayAddressValues);
								if(billingAddressId <= 0) {
									billingAddressId = pm.getAddress().add(ebayAddressValues);
								}

								customerId = pm.getTransaction().getCustomerOrVendorId(transactionId);
								if(customerId > 0) {
									// The one address is linked as both billing and delivery,
									// first to the customer and then to the transaction. Each link
									// is saved only when it does not already exist.
									if(!pm.getAddressClsfn().addressSiteClsfnExists(pm.getConnection(), customerId,
											AddressClsfn.ADDRESS_CLSFN_CUSTOMER_ADDRESS, AddressClsfn.ADDRESS_TYPE_BILLING, billingAddressId)) {
										pm.getAddressClsfn().saveAddressClsfn(pm.getConnection(), customerId, billingAddressId, AddressClsfn.ADDRESS_CLSFN_CUSTOMER_ADDRESS,
												AddressClsfn.ADDRESS_TYPE_BILLING, true);
									}
									if(!pm.getAddressClsfn().addressSiteClsfnExists(pm.getConnection(), customerId,
											AddressClsfn.ADDRESS_CLSFN_CUSTOMER_ADDRESS, AddressClsfn.ADDRESS_TYPE_DELIVERY, billingAddressId)) {
										pm.getAddressClsfn().saveAddressClsfn(pm.getConnection(), customerId, billingAddressId, AddressClsfn.ADDRESS_CLSFN_CUSTOMER_ADDRESS,
												AddressClsfn.ADDRESS_TYPE_DELIVERY, false);
									}	

									Customer.updateRegistrationDetails(pm.getConnection(), customerId, shippingAddress.getName(), null, null);
								}
								
								if(!pm.getAddressClsfn().addressSiteClsfnExists(pm.getConnection(), transactionId,
										AddressClsfn.ADDRESS_CLSFN_TRANSACTION_ADDRESS, AddressClsfn.ADDRESS_TYPE_BILLING, billingAddressId)) {
									pm.getAddressClsfn().saveAddressClsfn(pm.getConnection(), transactionId, billingAddressId, AddressClsfn.ADDRESS_CLSFN_TRANSACTION_ADDRESS,
											AddressClsfn.ADDRESS_TYPE_BILLING, true);
								}
								if(!pm.getAddressClsfn().addressSiteClsfnExists(pm.getConnection(), transactionId,
										AddressClsfn.ADDRESS_CLSFN_TRANSACTION_ADDRESS, AddressClsfn.ADDRESS_TYPE_DELIVERY, billingAddressId)) {
									pm.getAddressClsfn().saveAddressClsfn(pm.getConnection(), transactionId, billingAddressId, AddressClsfn.ADDRESS_CLSFN_TRANSACTION_ADDRESS,
											AddressClsfn.ADDRESS_TYPE_DELIVERY, true);
								}
							}
						}
					}
				}
				
				// Uses the first order's shipping cost only, unlike the sum built for a new order.
				pm.getTransaction().updateDeliveryChargeForUnpaidVatableTransaction(transactionId, orders.get(0).getShippingServiceSelected().getShippingServiceCost().getValue());
				
				
				// The payment amount is summed from the AmountPaid of all grouped orders.
				markAsPaidAndSetStatus(pm, orders, transactionId, paymentType);
			}
		}
		
		String buyerCheckoutMessage = firstOrder.getBuyerCheckoutMessage();
		// Added only once per transaction, tagged with this channel's identifier.
		if(!(buyerCheckoutMessage == null || buyerCheckoutMessage.equals("")) && !Activity.isBuyerCheckoutMessageExist(pm, transactionId)) {
			pm.getActivity().addTransactionNote(transactionId, "Buyer Checkout Message: " + buyerCheckoutMessage, 
					ActivityClsfn.ACTIVITY_TYPE_GENERAL_ACTIVITY, true, 
					this.getChannelCodeIdentifier());
		}
		// The single commit for this order id; each early return above skips it.
		pm.commit();
	}
	
	private Hashtable<String, Object> getAddressValue(AddressType shippingAddress) {
		String addressLine1=shippingAddress.getStreet()==null?"":StringHelper.getSqlCompatibleString(shippingAddress.getStreet());
		String addressLine2=shippingAddress.getStreet1()==null?"":StringHelper.getSqlCompatibleString(shippingAddress.getStreet1());
		String addressLine3=shippingAddress.getStreet2()==null?"":StringHelper.getSqlCompatibleString(shippingAddress.getStreet2());
		
		if(addressLine1.equals("")) {
			addressLine1 = addressLine2;
			addressLine2 = addressLine3;
			addressLine3 = "";
		}
		
		String city=shippingAddress.getCityName()==null?"":StringHelper.getSqlCompatibleString(shippingAddress.getCityName());
		String county=(shippingAddress.getCounty()==null || shippingAddress.getCounty().equals(""))?(shippingAddress.getStateOrProvince()==null?"":StringHelper.getSqlCompatibleString(shippingAddress.getStateOrProvince())):StringHelper.getSqlCompatibleString(shippingAddress.getCounty());
		String country=shippingAddress.getCountryName()==null?"":StringHelper.getSqlCompatibleString(shippingAddress.getCountryName());
		String postCode=shippingAddress.getPostalCode()==null?"":StringHelper.getSqlCompatibleString(shippingAddress.getPostalCode());
		String name=shippingAddress.getName()==null?"":StringHelper.getSqlCompatibleString(shippingAddress.getName());
		String phone=shippingAddress.getPhone()==null?"":StringHelper.getSqlCompatibleString(shippingAddress.getPhone());
		String mobile=shippingAddress.getPhone2()==null?"":StringHelper.getSqlCompatibleString(shippingAddress.getPhone2());
		System.out.println(addressLine1);
		System.out.println(addressLine2);
		// the below is to make address pending if address isn't present
		if(addressLine1.equals("") && addressLine2.equals("") && addressLine3.equals("") && postCode.equals("")) {
			addressLine1 = EBAY_PENDING_ADDRESS;
			postCode = EBAY_PENDING_ADDRESS;
			name = EBAY_PENDING_ADDRESS;
		}
		
		Hashtable<String, Object> addressValues = new Hashtable<String, Object>();					
		addressValues.put("address_line1", "'" + addressLine1 + "'");
		addressValues.put("address_line2", "'" + addressLine2 + "'");
		addressValues.put("address_line3", "'" + (addressLine3.equals("")?city:(addressLine3 + (!city.equals("")?", " + city:""))) + "'");
		addressValues.put("county", "'" + county + "'");
		addressValues.put("country", "'" + country + "'");
		addressValues.put("post_code", "'" + postCode + "'");
		addressValues.put("contact", "'" + name + "'");
		addressValues.put("telephone", "'" + phone + "'");
		addressValues.put("mobile", "'" + mobile + "'");
		return addressValues;
	}

	/**
	 * Sums AmountPaid over all orders as a float and records a payment only when the total is
	 * positive. The currency comes from the first order. For currency id 1 the amount is kept; for
	 * any other it is divided by the exchange rate, so 20.00 at a rate of 1.25 gives 16.00. The
	 * transaction total is set and a payment is added on the website till together with the
	 * transaction's VAT amount.
	 */
	private void markAsPaidAndSetStatus(PersistenceManager pm, ArrayList<OrderType> orders, int newTransactionId, int paymentTypeId) throws Exception, SQLException {
		float amountPaid=0;
		for(OrderType order:orders){
			amountPaid += order.getAmountPaid().getValue();
		}
		if(amountPaid > 0) {
			CurrencyCodeType cct = orders.get(0).getAmountPaid().getCurrencyID();
			String currencyAbbreviation = cct.name();
			float exchangeRate = pm.getCurrency().getCurrencyExchangeRate(pm.getConnection(), currencyAbbreviation);
			int currencyId= Currency.getCurrencyId(pm.getConnection(), currencyAbbreviation);
			
			float amountTendered = 0;
			if(currencyId==1){
				amountTendered = NumberHelper.roundFloat(amountPaid);
			}
			else{
				amountTendered = NumberHelper.roundFloat(amountPaid/exchangeRate);
			}
			float amountDue=0;
			int amountTenderedCurrencyId=currencyId;
			float currencyAmountTendered = 0;
			if (currencyId==1){
				currencyAmountTendered = NumberHelper.roundFloat(amountPaid);
			}else{
				currencyAmountTendered = NumberHelper.roundFloat(amountPaid/exchangeRate);
			}
			float amountTenderedExchangeRate = exchangeRate;
			int amountDueCurrencyId = 0;
			float amountDueExchangeRate = 0;
			int tillId = Till.WEBSITE_TILL_ID;
			int siteId = Site.DEFAULT_INTERNET_SITE_ID;
			
			pm.getTransaction().updateEbayTransactionTotal(newTransactionId, amountTendered);
			
			TransactionPayment.add(pm.getConnection(), newTransactionId, paymentTypeId, amountTendered, amountDue, amountDueCurrencyId, amountDueExchangeRate,
					currencyAmountTendered, amountTenderedCurrencyId, amountTenderedExchangeRate, pm.getTransaction().getVatAmount(newTransactionId), tillId);
		}
	}

	@Override
	public void setSiteConnect(SiteConnect siteConnect) {
		this.siteConnect = siteConnect;
	}
	
	/**
	 * Parses the XML and builds "{Code||SeverityCode||ShortMessage:LongMessage}" for each Error
	 * under Errors, appending the parts in the order the children appear. For example, 17, Error,
	 * X and Y give "{17||Error||X:Y}". When LongMessage is the first field found, "0||0||" is put
	 * before it. Returns null when there is no Error element or the XML cannot be read.
	 */
	public String getReturnedStatusMessage(PersistenceManager pm, long batchId, String returnedContent) {
		String responseString = null;
		
		Document doc = null;
		ByteArrayInputStream bais = null;
		InputStream sbis = null;
		try{
			bais = new ByteArrayInputStream(returnedContent.getBytes("UTF8"));
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// A document with a DOCTYPE fails to parse, which leads to a null result.
			docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			doc = docBuilder.parse(bais);
			doc.getDocumentElement().normalize();
		}catch(Exception ee) {
			ee.printStackTrace();
		}finally {
			try {
				if(sbis != null) {
					sbis.close();
				}
			}catch(Exception eee) {}
		}

		try {
			NodeList errorsNodeList 			= doc.getElementsByTagName("Errors");

			for(int j = 0; j < errorsNodeList.getLength(); j++){
				Node errorsNode = errorsNodeList.item(j);
				Element errorsElement = (Element) errorsNode;

				NodeList errorNodeList = errorsElement.getElementsByTagName("Error");
				
				for(int k = 0; k < errorNodeList.getLength(); k++){
					Node errorNode = errorNodeList.item(k);					
					// Error elements with no children add nothing to the result.
					if(errorNode.hasChildNodes()){
						String responseElement="{" ;
						for(int m = 0; m < errorNode.getChildNodes().getLength(); m++){
							Node errorField = errorNode.getChildNodes().item(m);							
							if(errorField.getNodeName().equals("Code"))
								responseElement+=errorField.getTextContent();
							else if(errorField.getNodeName().equals("SeverityCode"))
								responseElement+="||"+errorField.getTextContent();
							else if(errorField.getNodeName().equals("ShortMessage"))
								responseElement+="||"+errorField.getTextContent()+":";
							else if(errorField.getNodeName().equals("LongMessage")){
								if(responseElement.equals("{")){
									responseElement+="0||0||";
								}
								responseElement+=errorField.getTextContent();
							}
								
						}
						responseElement+="}";
						if(responseString==null){
							responseString="";
						}
						responseString+=responseElement;
					}								
				}
			}

			System.out.println("responseString: " + responseString);
			return responseString;
		}catch (Exception ee3r) {
			ee3r.printStackTrace();
		}

		return responseString;
	}

	@Override
	public String getChannelCodeIdentifier() {
		// The identifier used to find imported transactions and to tag notes.
		return "EBAY";
	}

	@Override
	public void processZeroStockFeedComplete(PersistenceManager pm,
			int vendorArticleClsfnId, int vendorArticleId, int channelId) {
		// When a zero-stock feed completes, the classification is marked expired for the given
		// channel.
		MarkAsExpiredAndAttemptRelistAction.markAsExpired(pm, channelId, vendorArticleClsfnId);
	}

	@Override
	public String getSKUColumns() {
		return MultiChannelFeedRecord.getEbaySKUColumns();
	}
	
    /**
     * Does nothing when no feed date is given. Otherwise it fetches the channel's orders to
     * despatch since that date. For those with DESPATCHED status, it sends the tracking number and
     * carrier to eBay and records a despatch-notified reference. An exception stops the remaining
     * orders and is logged.
     */
    @Override
    public void sendFulfilmentAcknowledge(PersistenceManager pm, Timestamp lastSuccessfulFeedDate) {
    	try {
    		if(lastSuccessfulFeedDate != null) {
    			IREbayCall call =  new IREbayCall();
    			ArrayList<MultiChannelOrderFulfilDetails> ebayOrderDetails = pm.getTransaction().getMultichannelOrdersToDespatch(
    																			this.getChannelId(), this.getChannelCateType(), lastSuccessfulFeedDate);
    			for(MultiChannelOrderFulfilDetails orderDetails:ebayOrderDetails) {
        			String orderId = orderDetails.getChannelOrderId();
        			String carrier = orderDetails.getCarrier();
        			String trackingNumber = orderDetails.getTrackingNumber();
        			
    				if(orderDetails.getOrderStatus() == OrderTracking.TYPE_DESPATCHED) {
    					// The token is looked up again for each order, which also updates the
    					// static field.
    					call.sendFulfilmentAcknowledge(this.getEbayToken(pm), this.getSiteId(), orderId, trackingNumber, carrier);
    					pm.getTransactionRef().saveChannelOrderAcklowedgeInfo(orderDetails.getConnectOrderId(), TransactionRef.TRANSACTION_REF_TYPE_DESPATCH_NOTIFIED, null);
    				}
    			}
    		}
    	}catch(Exception e) {
    		e.printStackTrace();
    		ExceptionManager.writeToErrorLog(e);
    	}
    }
}
