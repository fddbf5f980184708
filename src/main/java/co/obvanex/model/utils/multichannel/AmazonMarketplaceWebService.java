package co.obvanex.model.utils.multichannel;

import co.obvanex.model.utils.ExceptionManager;

import com.amazonservices.mws.orders.MarketplaceWebServiceOrders;
import com.amazonservices.mws.orders.model.Order;

import java.util.Date;

/**
 * The calls an AmazonFeed makes to Amazon Marketplace Web Service: feed submission, the feed
 * processing report, and the order download, which hands each order with its items to a visitor.
 * The merchant and marketplace come from the feed's amazonMwsMerchantId and
 * amazonMwsMarketplaceId.
 */
public class AmazonMarketplaceWebService {

	public static final String FEED_TYPE_PRODUCT = "_POST_PRODUCT_DATA_";
	public static final String FEED_TYPE_INVENTORY = "_POST_INVENTORY_AVAILABILITY_DATA_";
	public static final String FEED_TYPE_PRICE = "_POST_PRODUCT_PRICING_DATA_";
	public static final String FEED_TYPE_IMAGE = "_POST_PRODUCT_IMAGE_DATA_";
	public static final String FEED_TYPE_FULFILMENT = "_POST_ORDER_FULFILLMENT_DATA_";

	static MarketplaceWebServiceOrders getClient(AmazonFeed af, String marketplaceId, String merchantId) {
		return new MarketplaceWebServiceOrders(merchantId, marketplaceId);
	}

	/**
	 * Sends the feed XML and returns its feed submission id, which the feed stores as the batch id.
	 */
	public static long submitFeed(AmazonFeed af, String feedType, String feedXml) throws Exception {
		long feedSubmissionId = getClient(af, af.amazonMwsMarketplaceId, af.amazonMwsMerchantId).submitFeed(feedType, feedXml);
		ExceptionManager.writeToAuditLog("AmazonMarketplaceWebService.submitFeed: " + feedType + " submitted as " + feedSubmissionId, true);
		return feedSubmissionId;
	}

	/**
	 * Returns the processing report of a submitted feed, or null when Amazon has none for that id.
	 */
	public static String getFeedSubmissionResultRequest(AmazonFeed af, long feedSubmissionId, String marketplaceId, String merchantId) {
		try {
			String report = getClient(af, marketplaceId, merchantId).getFeedSubmissionResult(feedSubmissionId);
			System.out.println("getFeedSubmissionResultRequest " + feedSubmissionId + ": " + report);
			return report;
		} catch (Exception e) {
			ExceptionManager.writeToErrorLog(e);
			return null;
		}
	}

	/**
	 * Hands every order updated since the given time, with its items, to the visitor.
	 */
	public static void downloadOrders(AmazonFeed af, Date lastUpdatedAfter, AmazonOrderItemVisitor visitor) {
		MarketplaceWebServiceOrders client = getClient(af, af.amazonMwsMarketplaceId, af.amazonMwsMerchantId);
		for (Order order : client.listOrders(lastUpdatedAfter)) {
			visitor.visit(client, order, client.listOrderItems(order.getAmazonOrderId()));
		}
	}
}
