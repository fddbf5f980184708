/*
 * Runs the Amazon channel feed end to end and checks new listings, a revised listing, an order
 * imported and its fulfilment sent back, and a rejected product marked with the processing
 * report's error. The channel fixture and one Kitchen category are built once for the class; each
 * test adds its own product and calls runFeed one or more times. runFeed uploads the product feed
 * described by Amazon/Products.xml when that configuration yields elements, then checks for
 * pending batch responses in the same run. The orders client built with the fixture's merchant and
 * marketplace ids is how the tests read listings and place orders.
 */
package co.obvanex.model.utils.multichannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import co.obvanex.persistence.Activity;

import com.amazonservices.mws.orders.MarketplaceWebServiceOrders;
import com.amazonservices.mws.orders.model.Order;

import org.junit.BeforeClass;
import org.junit.Test;

public class AmazonFeedTest {

	static final String MERCHANT = "A1MERCHANTFEEDS";
	static ChannelFixture fx;
	/**
	 * Its merchant and marketplace ids match those the fixture writes to ic.ini.
	 */
	static MarketplaceWebServiceOrders amazon = new MarketplaceWebServiceOrders(MERCHANT, "A1F83G8C2ARO7P");
	static int kitchen;

	@BeforeClass
	public static void start() throws Exception {
		fx = new ChannelFixture("feeds_amazon", "AmazonMwsMerchantId=" + MERCHANT, "AmazonMwsMarketplaceId=A1F83G8C2ARO7P");
		fx.createChannel("Amazon UK", "Amazon.xml");
		// 11052681 is stored as this category's id on the channel.
		kitchen = fx.addCategory(fx.rootId, "Kitchen", 11052681);
	}

	/** The feed run of SiteConnectFeedManager for an Amazon channel, past its licence check. */
	static void runFeed() {
		AmazonFeed amazonFeed = new AmazonFeed();
		amazonFeed.setSiteConnect(fx.siteConnect);
		amazonFeed.getAmazonXMLConfigurationCache().loadFeedDetailsFromXML("Products Feed", "Amazon/Products.xml");
		// If the products configuration yields no elements the upload is skipped, but pending
		// batch responses are still processed.
		if (amazonFeed.getAmazonXMLConfigurationCache().getElementContentVec().size() != 0) {
			amazonFeed.uploadFeed(fx.pm, fx.channelName, "" + fx.channelId, fx.rootId, amazonFeed.getAmazonXMLConfigurationCache().getElementContentVec(),
					amazonFeed.getAmazonXMLConfigurationCache().getSubTypeElementContentMap(), null);
		}
		amazonFeed.checkForAndProcessPendingBatchResponses(fx.pm);
	}

	@Test
	public void feedListsNewProductsWithPriceStockAndPicture() throws Exception {
		int mug = fx.addProduct(kitchen, "MUG1", "Stoneware mug", 7.50, 4);

		runFeed();

		// The channel SKU joins the product code and its vendor article id with a colon, as in
		// MUG1:42 for article 42.
		String sku = "MUG1:" + mug;
		MarketplaceWebServiceOrders.Listing listing = amazon.getListing(sku);
		assertEquals("Stoneware mug", listing.getTitle());
		assertEquals(4, listing.getQuantity());
		assertEquals(7.50, listing.getPrice(), 0.001);
		assertTrue(listing.getImages().get(0).endsWith(".png"));
		// Row columns are batch id, batch item id, SKU, response status and status message; this
		// accepted product is expected to have status "2", the rejected one below "0".
		String[] row = fx.channelRow(mug);
		assertEquals(sku, row[2]);
		assertEquals("2", row[3]);
	}

	@Test
	public void aRevisedListingKeepsItsOnePicture() throws Exception {
		int cup = fx.addProduct(kitchen, "CUP1", "Tea cup", 4.00, 6);
		runFeed();
		fx.update("update vendor_article set short_description = ?, description = ? where vendor_article_id = ?", "China cup", "China cup", cup);
		// The commit makes the new title visible to the second feed run.
		fx.pm.commit();

		runFeed();

		MarketplaceWebServiceOrders.Listing listing = amazon.getListing("CUP1:" + cup);
		assertEquals("China cup", listing.getTitle());
		// Revising must not add the picture again: exactly one image is expected on the listing.
		assertEquals(1, listing.getImages().size());
	}

	@Test
	public void feedImportsAnOrderAsATransactionAndSendsItsFulfilment() throws Exception {
		int bowl = fx.addProduct(kitchen, "BOWL1", "Mixing bowl", 12.00, 3);
		runFeed();
		String orderId = amazon.placeOrder("Cat Buyer", "cat@mail.example", "3 Mill Road", "Hull", "HU1 1AA", "GB", "BOWL1:" + bowl, 2, 3.00);

		// This second run imports the order placed since the first run.
		runFeed();

		int transactionId = Activity.getTransactionId(fx.pm, orderId, "AMAZON");
		assertTrue(transactionId > 0);
		// 2 is the quantity ordered, which picks out the transaction line carrying the bowl.
		assertEquals(bowl, fx.lineArticle(transactionId, 2));

		fx.despatch(transactionId, 8610, "Parcelforce", "PF998877");

		// The third run sends the despatch recorded above as the order's fulfilment.
		runFeed();

		Order order = amazon.listOrders(null).stream().filter(o -> o.getAmazonOrderId().equals(orderId)).findFirst().get();
		assertEquals("Shipped", order.getOrderStatus());
		assertEquals("PF998877", order.getShipperTrackingNumber());
	}

	@Test
	public void productAmazonRejectsIsMarkedWithTheProcessingReportsError() throws Exception {
		// The empty description leaves the product with no title, which the test expects the
		// processing report to reject.
		int jug = fx.addProduct(kitchen, "JUG1", "", 9.00, 2);

		runFeed();

		String[] row = fx.channelRow(jug);
		assertEquals("0", row[3]);
		assertTrue(row[4], row[4].contains("needs a Title"));
	}
}
