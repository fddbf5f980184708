/*
 * Holds one vendor article's data for a sales-channel feed, along with the results the channel
 * sends back. The first constructor looks up the batch id, batch item id and listing expiry for a
 * channel through VendorArticleChannel. Both constructors ask the persistence layer for the stock
 * quantity on a site, then hand every value to initialise. Callers then read SKU strings in
 * several channel formats and work out a delivery charge through TransactionManager. After a
 * submission they store the channel's reply as a ReturnedKeyListingValuesType.
 */
package co.obvanex.model.utils.multichannel;

import co.obvanex.model.TransactionManager;
import co.obvanex.model.utils.DefaultSortTableModel;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Triplet;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.VendorArticleChannel;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

public class MultiChannelFeedRecord {
	/**
	 * When true, toString appends every descriptive field instead of only the identifiers.
	 */
	boolean debug = false;
	
	// Persistence Layer
	PersistenceManager pm;
	
	// From m_vendor_article
	int masterVendorArticleId;
	
	// From m_vendor_article_channel
	int vendorArticleClsfnId;
	/**
	 * Stays 0 when the channel lookup in the first constructor finds no row.
	 */
	long batchId;
	long batchItemId; 
	
	// Supplier product data; the channel SKUs are built from the code plus an id
	int vendorArticleId; 
	String vendorArticleCode;		
	
	// from m_vendor_article or m_vendor_article_channel (if exists)
	String shortDescription; 
	
	// from m_vendor_article or m_vendor_article_channel (if exists) 
	double price; 
	
	// From m_vendor_article_channel and magento processing
	int optionId;
	
	//From m_vendor_article_site
	int quantityAvailable; // Calculated from pm
	
	// From the m_vendor_article or magento products if it is pulled back
	// Functionality is based on a per channel basis. Some channels allow this field some don't
	int overrideQuantity;
	
	//From m_vendor_article_channel
	int parentVendorArticleId;
	
	// Blank explode html description from m_vendor_article (full_text field) with a specific channel link
	// or blank to the unique description from m_full_text
	int fullTextBlobStorageId;
	
	// Blank main m_blob_storage_id picture or specific channel picture from m_vendor_article_channel_picture
	int pictureBlobStorageId;
	
	// The item weight
	double weight;
	
	// Not used
	int unusedId;
	
	/**
	 * Null until the setter is called; the setter keeps the caller's list itself, so later changes
	 * to that list show here.
	 */
	private ArrayList<Integer> additionalPictureBlobStorageIds = null;
	
	/**
	 * Filled from the channel lookup by the first constructor; the second constructor always
	 * leaves it null.
	 */
	Timestamp lastSuccessfulSubmitExpires;
	
	/**
	 * These flags start false and change only through their setters, since initialise never
	 * touches them.
	 */
	boolean hasOptions = false;
	boolean wasFailedOptionStockUpdate = false; 
	boolean wasLastOptionToZeroStock = false;
	
	String variationType = null;   // Magento color, trade
	
	/**
	 * Null until a channel reply is stored through one of the two setters.
	 */
	ReturnedKeyListingValuesType returnedKeyListingValuesType = null;
	
	@Override
	public MultiChannelFeedRecord clone() {
		// Passing channelId 0 and siteId 0 makes the new record redo the channel lookup and the
		// stock query with those ids. So batchId, batchItemId, expiry and quantityAvailable are
		// fetched again, not copied. Weight, the option flags, variationType, additional pictures
		// and the returned values are not carried over.
		return new MultiChannelFeedRecord(pm, // dont clone the pm actual record, just get a reference of this an use it
				0, 0, // channelId and siteId of 0
				this.masterVendorArticleId, this.vendorArticleClsfnId,
				this.vendorArticleId, this.vendorArticleCode, this.shortDescription,
				this.price, this.optionId,this.overrideQuantity,
				this.parentVendorArticleId, this.fullTextBlobStorageId, this.pictureBlobStorageId,
				this.unusedId);
	}
	// Initializes itself based on information found on the database for vendor_article_channel
	public MultiChannelFeedRecord(PersistenceManager pm,
			int channelId, int siteId, int masterVendorArticleId,
			int vendorArticleClsfnId, 
			int vendorArticleId, String vendorArticleCode, 
			String shortDescription, double price, 
			int optionId,  int overrideQuantity,
			int parentVendorArticleId, int fullTextBlobStorageId, int pictureBlobStorageId,
			int unusedId) {
		// look up the batchid and expiry date
		long batchId = 0;
		long batchItemId = 0;
		Timestamp lastSuccessfulSubmitExpires = null;
		
		// look up the batchid and batchItemId
		Triplet triplet= VendorArticleChannel.getBatchIdBatchItemIdAndListingExpiry(pm, channelId, vendorArticleClsfnId);
		// A null result leaves batchId and batchItemId at 0 and the expiry at null.
		if (triplet != null) {
			// The triplet is read by position: 0 is batch id (Long), 1 is batch item id (Long), 2
			// is expiry (Timestamp); any other types would fail the casts.
			batchId = (Long)triplet.get(0);
			batchItemId = (Long)triplet.get(1);
			lastSuccessfulSubmitExpires = (Timestamp)triplet.get(2);
		}
		
		// The stock quantity is queried before initialise runs, so it comes from the persistence
		// layer and is never a caller argument.
		initialise(pm, siteId, masterVendorArticleId, 
				vendorArticleClsfnId, batchId, batchItemId, vendorArticleId, vendorArticleCode, shortDescription,
				 price, optionId, getQuantityAvailable(pm, vendorArticleId, siteId), overrideQuantity,
				 parentVendorArticleId, fullTextBlobStorageId, pictureBlobStorageId, 
				 lastSuccessfulSubmitExpires, unusedId);
	}

	/**
	 * Takes the batch ids from the caller instead of looking them up, so the listing expiry is set
	 * to null; stock is still queried for the site.
	 */
	public MultiChannelFeedRecord(PersistenceManager pm, int siteId, int masterVendorArticleId, 
			int vendorArticleClsfnId, long batchId, long batchItemId, 
			int vendorArticleId, String vendorArticleCode, 
			String shortDescription, double price, 
			int optionId,  int overrideQuantity,
			int parentVendorArticleId, int fullTextBlobStorageId, int pictureBlobStorageId,
			int	unusedId) {
		initialise(pm, siteId, masterVendorArticleId, 
				vendorArticleClsfnId, batchId, batchItemId, vendorArticleId, vendorArticleCode, shortDescription,
				 price, optionId, getQuantityAvailable(pm, vendorArticleId, siteId), overrideQuantity,
				 parentVendorArticleId, fullTextBlobStorageId, pictureBlobStorageId, 
				 null, unusedId);
	}

	/**
	 * Overwrites every field it takes, and can be called again to reset a record. Weight, the
	 * option flags, variationType, additional pictures and returned values keep whatever they
	 * held.
	 */
	public void initialise(PersistenceManager pm, int siteId, int masterVendorArticleId, 
			int vendorArticleClsfnId, long batchId, long batchItemId, 
			int vendorArticleId, String vendorArticleCode, 
			String shortDescription, double price, 
			int optionId,  int quantityAvailable, int overrideQuantity,
			int parentVendorArticleId, int fullTextBlobStorageId, int pictureBlobStorageId, 
			Timestamp lastSuccessfulSubmitExpires, 
			int	unusedId) {
		this.pm = pm;
		this.masterVendorArticleId = masterVendorArticleId;
		this.vendorArticleClsfnId = vendorArticleClsfnId;
		this.batchId = batchId;
		this.batchItemId = batchItemId;
		this.vendorArticleId = vendorArticleId;
		this.vendorArticleCode = vendorArticleCode;
		this.shortDescription = shortDescription;
		this.price = price;
		this.optionId = optionId;
		this.quantityAvailable = quantityAvailable;
		this.overrideQuantity = overrideQuantity;
		this.parentVendorArticleId = parentVendorArticleId;
		this.fullTextBlobStorageId = fullTextBlobStorageId;
		this.pictureBlobStorageId = pictureBlobStorageId;
		this.lastSuccessfulSubmitExpires = lastSuccessfulSubmitExpires;
		this.unusedId = unusedId;
	}
	
	
	
	public int getVendorArticleClsfnId() {
		return vendorArticleClsfnId;
	}

	public void setVendorArticleClsfnId(int vendorArticleClsfnId) {
		this.vendorArticleClsfnId = vendorArticleClsfnId;
	}

	public long getBatchId() {
		return batchId;
	}

	public void setBatchId(long batchId) {
		this.batchId = batchId;
	}

	public long getBatchItemId() {
		return batchItemId;
	}

	public void setBatchItemId(long batchItemId) {
		this.batchItemId = batchItemId;
	}

	public int getFullTextBlobStorageId() {
		return fullTextBlobStorageId;
	}


	public void setFullTextBlobStorageId(int fullTextBlobStorageId) {
		this.fullTextBlobStorageId = fullTextBlobStorageId;
	}


	public int getMasterVendorArticleId() {
		return masterVendorArticleId;
	}


	public void setMasterVendorArticleId(int masterVendorArticleId) {
		this.masterVendorArticleId = masterVendorArticleId;
	}


	public int getOptionId() {
		return optionId;
	}


	public void setOptionId(int optionId) {
		this.optionId = optionId;
	}


	public int getOverrideQuantity() {
		return overrideQuantity;
	}


	public void setOverrideQuantity(int overrideQuantity) {
		this.overrideQuantity = overrideQuantity;
	}


	public int getParentVendorArticleId() {
		return parentVendorArticleId;
	}


	public void setParentVendorArticleId(int parentVendorArticleId) {
		this.parentVendorArticleId = parentVendorArticleId;
	}




	public int getPictureBlobStorageId() {
		return pictureBlobStorageId;
	}


	public void setPictureBlobStorageId(int pictureBlobStorageId) {
		this.pictureBlobStorageId = pictureBlobStorageId;
	}


	public double getPrice() {
		return price;
	}


	public void setPrice(double price) {
		this.price = price;
	}


	public int getQuantityAvailable() {
		return quantityAvailable;
	}


	public void setQuantityAvailable(int quantityAvailable) {
		this.quantityAvailable = quantityAvailable;
	}


	public String getShortDescription() {
		return shortDescription;
	}


	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}


	public String getVendorArticleCode() {
		return vendorArticleCode;
	}
 

	public void setVendorArticleCode(String vendorArticleCode) {
		this.vendorArticleCode = vendorArticleCode;
	}


	public int getVendorArticleId() {
		return vendorArticleId;
	}


	public void setVendorArticleId(int vendorArticleId) {
		this.vendorArticleId = vendorArticleId;
	}



	public int getUnusedId() {
		return unusedId;
	}


	public void setUnusedId(int masterParentVendorArticleId) {
		this.unusedId = masterParentVendorArticleId;
	}


	public double getWeight() {
		return weight;
	}


	public void setWeight(double weight) {
		this.weight = weight;
	}

	/**
	 * Builds the SKU from the code and the classification id, for example "AB12" and 905 give
	 * "AB12:905".
	 */
	public String getEbaySKU() {
		return getEbaySKU(vendorArticleCode, vendorArticleClsfnId);
	}
	
	public static String getEbaySKU(String vendorArticleCode, int vendorArticleClsfnId) {
		return vendorArticleCode + ":" + vendorArticleClsfnId;
	}
	
	
	/**
	 * Uses the vendor article id instead of the classification id, for example "AB12" and 57 give
	 * "AB12:57".
	 */
	public String getMagentoSKU() {
		return  vendorArticleCode + ":" + vendorArticleId;
	}

	/**
	 * Reuses the static formatter with the vendor article id, so the result equals getMagentoSKU,
	 * for example "AB12:57".
	 */
	public String getAmazonSKU() {
		return getEbaySKU(vendorArticleCode, vendorArticleId);
	}
	

	/**
	 * SQL concatenation that gives the same format as getAmazonSKU, for queries that alias the
	 * vendor article table as va.
	 */
	public static String getAmazonSKUColumns() {
		return "va.vendor_article_code||':'||va.vendor_article_id";
	}

	/**
	 * SQL form of getEbaySKU; the query must alias the channel table as vac and the vendor article
	 * table as va.
	 */
	public static String getEbaySKUColumns() {
		return "va.vendor_article_code||':'||vac.vendor_article_clsfn_id";
	}
	
	public float calculateDeliveryCharge(PersistenceManager pm) throws SQLException {
		// The charge uses stock minus the override quantity, for example 10 available with an
		// override of 3 prices 7 items; the result can be zero or negative.
		int quantity = quantityAvailable - overrideQuantity;

		// Get total delivery charge
		Vector<Object> dataRows = new Vector<Object>(); 
		Vector<String> dataHdrs = TransactionManager.createConsoleTableHeadings();
		// Builds a one-row console table so the shared delivery routine can price this article as
		// a single-line order; row index 0 is passed to it below.
		DefaultSortTableModel consoleTableModel = new DefaultSortTableModel(dataRows, dataHdrs);
		
		// Calculate the Delivery
		consoleTableModel.addRow(new Vector());
		consoleTableModel.setValueAt(new Integer(vendorArticleId), 0, TransactionManager.COLUMN_VENDOR_ARTICLE_ID);   // only one item here
		consoleTableModel.setValueAt(new Integer(quantity), 0, TransactionManager.COLUMN_ITEMS);	// qty at 2
		
		// Price is narrowed from double to float, and carriage mode and the carriage-paid order
		// amount are read from system options on each call. SQLException is declared for the
		// caller to handle.
		float deliveryCharge = TransactionManager.getDeliveryCharge(
				pm.getConnection(), pm, consoleTableModel, 0,
				new Double(price).floatValue(), 
				// website carriage mode
				pm.getSystemOption().getValue("[ConfigurationOptions, Website, CarriageMode]"),
				// website carriage paid order amount
				(float)pm.getSystemOption().getValueDouble("[ConfigurationOptions, Website, CarriagePaidOrderAmount]"));

		return deliveryCharge;
	}

	
	/**
	 * Reads element 0 of the stock query result as the total quantity. Any exception, including a
	 * failed cast or an empty result, is logged and turns into 0, so callers can't tell a failure
	 * from no stock.
	 */
	public static int getQuantityAvailable(PersistenceManager pm, int vendorArticleId, int siteId) {
		// Get Quantity available  with stocktake force back to true
		int quantityAvailable = 0;
		try {
			quantityAvailable = (Integer)(pm.getVendorArticleSite().getTotalQtyAndMinLastStockTake(vendorArticleId, true, true, siteId).get(0));
		}
		catch (Exception ee) {
			ee.printStackTrace();
			ExceptionManager.writeToErrorLog(ee);
			quantityAvailable = 0;
		}
		return quantityAvailable;
	}

	@Override
	public String toString() {
		String output = "{masterVendorArticleId:" + masterVendorArticleId + ","
		+ "vendorArticleClsfnId:" + vendorArticleClsfnId + ","
		+ "batchId:" + batchId + ","
		+ "batchItemId:" + batchItemId + ","
		+ "vendorArticleId:" + vendorArticleId + ","
		+ "vendorArticleCode:" + vendorArticleCode;
		
		// Only the identifiers are printed unless debug is set, for example
		// "{masterVendorArticleId:1,...,vendorArticleCode:AB12}".
		if (debug) {
			output += ",shortDescription:" + shortDescription + ","	
			+ "price:" + price + ","
			+ "optionId:" + optionId + ","	
			+ "quantityAvailable:" + quantityAvailable + ","
			+ "overrideQuantity:" + overrideQuantity + ","
			+ "parentVendorArticleId:" + parentVendorArticleId + ","
			+ "fullTextBlobStorageId:" + fullTextBlobStorageId + ","	
			+ "pictureBlobStorageId:" + pictureBlobStorageId + ","
			+ "unusedId:" + unusedId;
		}
		
		output += "}";
		
		return output;
	}

	public ReturnedKeyListingValuesType getReturnedKeyListingValuesType() {
		return returnedKeyListingValuesType;
	}

	public void setReturnedKeyListingValuesType(ReturnedKeyListingValuesType returnedKeyListingValuesType) {
		this.returnedKeyListingValuesType = returnedKeyListingValuesType;
	}

	/**
	 * Turns a raw channel reply into a ReturnedKeyListingValuesType. Replies that are null or
	 * don't hold exactly four values leave the current value unchanged, status message included.
	 */
	public void setReturnedKeyListingValuesType(Vector<Object> channelListingKeyValues, String returnedStatusMessage, int responseStatus) {
		// Returned SKU Data
		String returnedSKU = "";

		// Returned BatchItemId
		String returnedBatchItemId = "";
		
		// Returned Expiry Date
		Date listingExpiryDate = null;
		
		// Returned the Cost of the full listing
		BigDecimal totalFee = new BigDecimal(0);

		// Positions are fixed: 0 SKU (String), 1 batch item id (String), 2 expiry (Date), 3 fee
		// (any Number, passed through double into BigDecimal, so a fee of 1.10 may carry binary
		// rounding digits).
		if ((channelListingKeyValues != null) && (channelListingKeyValues.size() == 4)) {
			// Returned SKU Data
			returnedSKU = (String)channelListingKeyValues.get(0);

			// Returned BatchItemId
			returnedBatchItemId = (String)channelListingKeyValues.get(1);
			
			// Returned Expiry Date
			listingExpiryDate = (Date)channelListingKeyValues.get(2);
			
			// Returned the Cost of the full listing
			totalFee = new BigDecimal(((Number)channelListingKeyValues.get(3)).doubleValue());
		
			setReturnedKeyListingValuesType(new ReturnedKeyListingValuesType(true, true, returnedSKU, returnedBatchItemId, 
					listingExpiryDate, totalFee, returnedStatusMessage, responseStatus));
		}
	}

	public Timestamp getLastSuccessfulSubmitExpires() {
		return lastSuccessfulSubmitExpires;
	}

	public void setLastSuccessfulSubmitExpires(Timestamp lastSuccessfulSubmitExpires) {
		this.lastSuccessfulSubmitExpires = lastSuccessfulSubmitExpires;
	}

	public boolean isHasOptions() {
		return hasOptions;
	}

	public void setHasOptions(boolean hasOoption) {
		this.hasOptions = hasOoption;
	}

	public String getVariationType() {
		return variationType;
	}

	public void setVariationType(String variationType) {
		this.variationType = variationType;
	}

	/**
	 * True only for a record that has no options of its own but has a variation type, for example
	 * hasOptions false with variationType "color"; a record with options is never an option
	 * itself.
	 */
	public boolean isOption() {
		if ((hasOptions == false) && (variationType != null)) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isWasFailedOptionStockUpdate() {
		return wasFailedOptionStockUpdate;
	}

	public void setWasFailedOptionStockUpdate(boolean wasFailedOptionStockUpdate) {
		this.wasFailedOptionStockUpdate = wasFailedOptionStockUpdate;
	}

	public boolean isWasLastOptionToZeroStock() {
		return wasLastOptionToZeroStock;
	}

	public void setWasLastOptionToZeroStock(boolean wasLastOptionToZeroStock) {
		this.wasLastOptionToZeroStock = wasLastOptionToZeroStock;
	}
	
	public void setAdditionalPictureBlobStorageIds(ArrayList<Integer> additionalPictureBlobStorageId) {
		this.additionalPictureBlobStorageIds = additionalPictureBlobStorageId;
	}
	
	public ArrayList<Integer> getAdditionalPictureBlobStorageIds() {
		return additionalPictureBlobStorageIds;
	}
}
