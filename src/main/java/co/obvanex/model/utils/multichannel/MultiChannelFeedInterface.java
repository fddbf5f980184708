/*
 * Sets out what each sales channel feed provides: downloading orders and acknowledging fulfilment,
 * a step run before feeds, one method for each of new listing, revising, relisting and delisting,
 * and stock, price and image updates that return a list of feed records. Every feed method is
 * given the PersistenceManager for database work, the feed records to process and a flag saying
 * whether results are stamped. getChannelCodeIdentifier returns the channel's code, and
 * processZeroStockFeedComplete receives the classification, article and channel ids of one article
 * for zero-stock handling.
 */
package co.obvanex.model.utils.multichannel;

import co.obvanex.persistence.PersistenceManager;

import java.sql.Timestamp;
import java.util.ArrayList;

public interface MultiChannelFeedInterface {

	/**
	 * UTF-8 XML declaration for implementations that write XML feeds.
	 */
	public final static String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	/**
	 * Name of an ini file, given without a directory.
	 */
	public final static String authDetail = "aadi.ini";

	public abstract void downloadOrders(PersistenceManager pm, int channelId, int siteId);

	public abstract void sendFulfilmentAcknowledge(PersistenceManager pm,
			Timestamp lastSuccessfulFeedDate);

	public abstract void preFeedProcessing(PersistenceManager pm)
			throws Exception;

	public abstract void performFeedNewListing(PersistenceManager pm,
			ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords,
			boolean stampResults) throws Exception;

	public abstract void performFeedRevise(PersistenceManager pm,
			ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords,
			boolean stampResults) throws Exception;

	public abstract void performFeedRelisting(PersistenceManager pm,
			ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords,
			boolean stampResults) throws Exception;

	public abstract void performFeedDelist(PersistenceManager pm,
			ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords,
			boolean stampResults) throws Exception;

	public abstract ArrayList<MultiChannelFeedRecord> performFeedStockUpdate(
			PersistenceManager pm,
			ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords,
			boolean stampResults) throws Exception;

	public abstract ArrayList<MultiChannelFeedRecord> performFeedPriceUpdate(
			PersistenceManager pm,
			ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords,
			boolean stampResults) throws Exception;

	public abstract ArrayList<MultiChannelFeedRecord> performFeedImageUpdate(
			PersistenceManager pm,
			ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords,
			boolean stampResults) throws Exception;

	public abstract String getChannelCodeIdentifier();

	public abstract void processZeroStockFeedComplete(PersistenceManager pm,
			int vendorArticleClsfnId, int vendorArticleId, int channelId);

}
