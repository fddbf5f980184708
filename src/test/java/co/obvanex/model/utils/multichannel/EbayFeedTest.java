/*
 * Runs the eBay channel feed against a local eBay Trading API server and checks listings with
 * variations and a store category, order import and despatch, how the feed reacts to listings
 * changed on eBay, the scheduler's licence check, and the feed data queries behind them. Setup
 * starts the server on a free port, builds one channel fixture whose ic.ini points the API at it,
 * stores an encrypted seller token on site 10 and adds a Hats category mapped to eBay category
 * 45220. Each test adds its own products and calls runFeed, which uploads the channel from its
 * root article. Tests that change a listing on eBay by hand go through the SDK with sellerContext.
 * Products of earlier tests stay in the shared database and on the server, so each test reads back
 * only its own rows and listings.
 */
package co.obvanex.model.utils.multichannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import co.obvanex.interconnect.SiteConnectFeedManager;
import co.obvanex.model.utils.Security;
import co.obvanex.model.utils.ebay.IREbayCall;
import co.obvanex.persistence.Activity;
import co.obvanex.persistence.VendorArticleChannel;

import com.ebay.sdk.ApiContext;
import com.ebay.sdk.call.AddFixedPriceItemCall;
import com.ebay.sdk.call.ReviseFixedPriceItemCall;
import com.ebay.soap.eBLBaseComponents.AddressType;
import com.ebay.soap.eBLBaseComponents.AmountType;
import com.ebay.soap.eBLBaseComponents.CategoryType;
import com.ebay.soap.eBLBaseComponents.CurrencyCodeType;
import com.ebay.soap.eBLBaseComponents.ItemType;
import com.ebay.soap.eBLBaseComponents.OrderType;
import com.ebay.soap.eBLBaseComponents.VariationType;
import com.ebay.soap.eBLBaseComponents.VariationsType;

import ebaytrading.EbayTradingServer;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

public class EbayFeedTest {

	static final String TOKEN = "shop-seller-token";
	static EbayTradingServer ebay;
	static ChannelFixture fx;
	static int hats;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the server pick a free port; getUrl gives the address that is then written
		// to ic.ini.
		ebay = EbayTradingServer.start(0);
		fx = new ChannelFixture("feeds_ebay", "EbayApiServerUrl=" + ebay.getUrl());
		fx.createChannel("eBay Shop", "eBay.xml");
		// The token is stored encrypted, and its expiry is set a year ahead: 86400000 ms is one
		// day, times 365.
		fx.update("update site set ebay_token = ?, ebay_token_expires = ? where site_id = 10",
				new String(Security.multiPlatformEncrypt(TOKEN.getBytes())), new Timestamp(System.currentTimeMillis() + 86400000L * 365));
		fx.pm.commit();
		hats = fx.addCategory(fx.rootId, "Hats", 45220);
	}

	/** The feed run of SiteConnectFeedManager for an eBay channel, past its licence check. */
	static void runFeed() {
		EbayFeed feed = new EbayFeed();
		feed.setSiteConnect(fx.siteConnect);
		// The three configuration arguments are null here, where the Amazon run passes the element
		// lists it loaded.
		feed.uploadFeed(fx.pm, fx.channelName, "" + fx.channelId, fx.rootId, null, null, null);
	}

	static String itemId(int vendorArticleId) throws Exception {
		// Column 1 of the channel row, the batch item id, holds the listing's item id on eBay;
		// when no unexpired listing row exists channelRow answers null and this throws
		// NullPointerException.
		return fx.channelRow(vendorArticleId)[1];
	}

	@Test
	public void feedListsNewProductsWithTheirVariationsAndStoreCategory() throws Exception {
		int hat = fx.addProduct(hats, "HAT1", "Felt hat", 9.99, 5);
		// The cap itself has no stock; its two size options carry 2 and 3 and are expected to
		// become the listing's variations, in the order they are added.
		int cap = fx.addProduct(hats, "CAP1", "Cotton cap", 12.50, 0);
		int small = fx.addOption(cap, "Size", "S", "CAP1S", 12.50, 2);
		fx.addOption(cap, "Size", "M", "CAP1M", 12.50, 3);
		// A list class under a header named for the channel's custom categories and linked to the
		// hat is what the test expects the feed to send as the eBay store category.
		int tagSet = fx.insert("list_class_hdr", "description", "eBay Shop Custom Categories");
		int winter = fx.insert("list_class", "list_class_hdr_id", tagSet, "description", "Winter");
		fx.insert("list_class_clsfn", "list_class_id", winter, "object_id", hat, "list_class_type_domain_id", 5100, "list_class_clsfn_domain_id", 5150);
		fx.pm.commit();

		runFeed();

		String[] row = fx.channelRow(hat);
		ItemType item = ebay.getListing(TOKEN, row[1]);
		assertEquals("Felt hat", item.getTitle());
		assertEquals(5, (int) item.getQuantity());
		assertEquals(9.99, item.getStartPrice().getValue(), 0.001);
		assertEquals("45220", item.getPrimaryCategory().getCategoryID());
		// On eBay the SKU joins the code with the classification id, not the vendor article id
		// used in the Amazon SKU.
		assertEquals("HAT1:" + fx.clsfnId(hat), item.getSKU());
		assertEquals(item.getSKU(), row[2]);
		assertEquals("2", row[3]);
		// scalar answers 0 when there is no row or the column is null, so the check below 0 fails
		// if the feed stored no store category id.
		long storeCategory = fx.scalar("select zoom_object_id from list_class where list_class_id = " + winter);
		assertTrue(storeCategory > 0);
		assertEquals(storeCategory, (long) item.getStorefront().getStoreCategoryID());

		VariationType[] variations = ebay.getListing(TOKEN, itemId(cap)).getVariations().getVariation();
		assertEquals(2, variations.length);
		// Variations are compared by position: index 0 is size S, the first option added.
		assertEquals("CAP1S:" + fx.clsfnId(small), variations[0].getSKU());
		assertEquals(2, (int) variations[0].getQuantity());
		assertEquals(12.50, variations[0].getStartPrice().getValue(), 0.001);
	}

	@Test
	public void productWithoutOptionsIsListedWhereItsCategoryAsksForASize() throws Exception {
		// eBayMandatoryItemSpecifics.txt asks listings under Clothing for a Brand and a Size
		int clothing = fx.addCategory(fx.rootId, "Clothing", 11450);
		int coat = fx.addProduct(clothing, "COAT1", "Wax coat", 89.00, 1);

		runFeed();

		ItemType item = ebay.getListing(TOKEN, itemId(coat));
		assertNotNull(item);
		assertEquals("Wax coat", item.getTitle());
	}

	@Test
	public void feedImportsAnOrderAsATransactionAndSendsItsDespatch() throws Exception {
		int scarf = fx.addProduct(hats, "SCARF1", "Wool scarf", 15.00, 4);
		runFeed();
		String orderId = ebay.placeOrder(TOKEN, "buyer1", "buyer1@mail.example", address("Ann Buyer", "1 Long Lane", "Leeds", "LS1 1AA"),
				itemId(scarf), null, 1, true);

		runFeed();

		int transactionId = Activity.getTransactionId(fx.pm, orderId, "EBAY");
		assertTrue(transactionId > 0);
		assertEquals(scarf, fx.lineArticle(transactionId, 1));
		assertEquals(fx.channelId, fx.scalar("select channel_id from transaction_channel where transaction_id = " + transactionId));
		// Multiplying by 100 and casting to integer compares the money total exactly in
		// hundredths: 1795 stands for 17.95.
		assertEquals(1795, fx.scalar("select cast(total_payment_received * 100 as integer) from transaction_hdr where transaction_id = " + transactionId));

		// despatch records the carrier and tracking number against the order and promotes its
		// status, so the next run has a despatch to send.
		fx.despatch(transactionId, 8600, "Royal Mail", "RM123456GB");

		runFeed();

		OrderType order = ebay.getOrder(TOKEN, orderId);
		assertNotNull(order.getShippedTime());
		assertEquals("RM123456GB", order.getShippingDetails().getShipmentTrackingDetails()[0].getShipmentTrackingNumber());
		assertEquals("Royal Mail", order.getShippingDetails().getShipmentTrackingDetails()[0].getShippingCarrierUsed());
	}

	@Test
	public void listingThatSoldOutOnEbayIsForgottenWhenItsStockRunsOut() throws Exception {
		int beret = fx.addProduct(hats, "BERET1", "Beret", 8.00, 2);
		runFeed();
		String itemId = itemId(beret);
		ebay.placeOrder(TOKEN, "buyer2", "buyer2@mail.example", address("Bob Buyer", "2 Short Street", "York", "YO1 1AA"), itemId, null, 2, true);
		// Buying both units ends the listing on the server before the feed runs.
		assertFalse(EbayTradingServer.isActive(ebay.getListing(TOKEN, itemId)));

		// the order takes the last two in stock, and ending the listing answers 1047
		runFeed();

		// No row means no unexpired listing row remains for the beret.
		assertNull(fx.channelRow(beret));
	}

	@Test
	public void listingEndedOnEbayIsListedAgainWhenItsStockChanges() throws Exception {
		int bonnet = fx.addProduct(hats, "BONNET1", "Bonnet", 11.00, 3);
		runFeed();
		String oldItemId = itemId(bonnet);
		// The listing is ended on the server outside the feed, then the stock change gives the
		// next run an update to send.
		new IREbayCall().endItem(TOKEN, 3, bonnet, oldItemId, new StringBuffer());
		fx.setStock(bonnet, 6);

		// the stock update answers 21916333 (ended), so the product gets a new listing
		runFeed();

		String newItemId = itemId(bonnet);
		assertNotEquals(oldItemId, newItemId);
		ItemType item = ebay.getListing(TOKEN, newItemId);
		assertTrue(EbayTradingServer.isActive(item));
		assertEquals(6, (int) item.getQuantity());
		// The new listing's row is back at response status "2".
		assertEquals("2", fx.channelRow(bonnet)[3]);
	}

	@Test
	public void variationRemovedOnEbayIsSentAgainWhenItsStockChanges() throws Exception {
		int glove = fx.addProduct(hats, "GLOVE1", "Gloves", 6.00, 0);
		fx.addOption(glove, "Size", "S", "GLOVE1S", 6.00, 3);
		int medium = fx.addOption(glove, "Size", "M", "GLOVE1M", 6.00, 2);
		runFeed();
		String itemId = itemId(glove);
		// the seller takes size M off the listing on eBay
		ItemType changes = new ItemType();
		changes.setItemID(itemId);
		VariationsType variations = new VariationsType();
		variations.setVariation(new VariationType[] {ebay.getListing(TOKEN, itemId).getVariations().getVariation()[0]});
		changes.setVariations(variations);
		ReviseFixedPriceItemCall revise = new ReviseFixedPriceItemCall(sellerContext());
		revise.setItemToBeRevised(changes);
		revise.reviseFixedPriceItem();
		fx.setStock(medium, 5);

		// the stock update of M answers 21916799 (unknown SKU), so the listing is revised with it
		runFeed();

		VariationType[] listed = ebay.getListing(TOKEN, itemId).getVariations().getVariation();
		assertEquals(2, listed.length);
		// After the run, size M is back at index 1 with its new stock of 5.
		assertEquals("GLOVE1M:" + fx.clsfnId(medium), listed[1].getSKU());
		assertEquals(5, (int) listed[1].getQuantity());
	}

	@Test
	public void orderForAnItemListedOutsideTheShopIsImportedAsTheChannelProduct() throws Exception {
		// An article with code CHANNEL is added; the test expects the order line for an SKU the
		// shop does not hold to point at it.
		int channelProduct = fx.addArticle(1, 1010, "CHANNEL", "Channel Product", 0, 0);
		// the seller lists an item on eBay by hand
		ItemType item = new ItemType();
		item.setTitle("Hand listed trilby");
		item.setSKU("MANUAL-1");
		item.setQuantity(2);
		item.setCurrency(CurrencyCodeType.GBP);
		AmountType price = new AmountType();
		price.setValue(30.00);
		price.setCurrencyID(CurrencyCodeType.GBP);
		item.setStartPrice(price);
		CategoryType category = new CategoryType();
		category.setCategoryID("45220");
		item.setPrimaryCategory(category);
		AddFixedPriceItemCall add = new AddFixedPriceItemCall(sellerContext());
		add.setItem(item);
		add.addFixedPriceItem();
		String orderId = ebay.placeOrder(TOKEN, "buyer3", "buyer3@mail.example", address("Cy Buyer", "6 New Road", "Derby", "DE1 1AA"),
				add.getReturnedItemID(), null, 1, true);

		runFeed();

		int transactionId = Activity.getTransactionId(fx.pm, orderId, "EBAY");
		assertTrue(transactionId > 0);
		// The line is found by its message text, which carries the eBay SKU and title, rather than
		// by quantity.
		assertEquals(channelProduct, fx.scalar("select vendor_article_id from transaction_line where transaction_id = " + transactionId
				+ " and message_text = 'SKU:MANUAL-1   Product:Hand listed trilby'"));
	}

	@Test
	public void schedulerRefusesTheFeedWithoutALicenceForThisMachine() throws Exception {
		int sock = fx.addProduct(hats, "SOCK1", "Socks", 3.00, 9);
		// The scheduler status preference for this channel is set to true, so scheduleReached has
		// the channel to consider; the test expects it to upload nothing and leave no row.
		fx.pm.getSystemPreferences().setValue("MultiChannelSchedulerStatus" + fx.channelName, "true");

		new SiteConnectFeedManager(fx.siteConnect, fx.pm).scheduleReached(false);

		assertNull(fx.channelRow(sock));
	}

	@Test
	public void feedDataOfOneProductIsRead() throws Exception {
		int boater = fx.addProduct(hats, "BOATER1", "Straw boater", 20.00, 4);

		// The first element of the result holds the feed records; the classification id narrows
		// them to the boater and 11 is the shop's stock site.
		ArrayList<MultiChannelFeedRecord> records = (ArrayList<MultiChannelFeedRecord>) VendorArticleChannel.getFeedData(fx.pm, fx.rootId, 0, 0,
				fx.clsfnId(boater), 0, fx.channelId, 11, new Date()).get(0);

		assertEquals(1, records.size());
		assertEquals("BOATER1", records.get(0).getVendorArticleCode());
	}

	@Test
	public void newOptionPicturesAreListedWithTheirBlobAndCode() throws Exception {
		// feedStarted is a minute back so the articles created below fall after it.
		Date feedStarted = new Date(System.currentTimeMillis() - 60000);
		int trilby = fx.addProduct(hats, "TRILBY1", "Trilby", 25.00, 0);
		int picture = fx.insert("blob_storage", "blob_item", ChannelFixture.PNG);
		// Type 1016 makes the black option under the trilby with its own picture; a 1017 article
		// under it and a 1018 article under that carry the additional picture.
		int black = fx.addArticle(trilby, 1016, "TRILBY1B", "Black", 25.00, picture);
		int set = fx.addArticle(black, 1017, "TRILBY1BSET", "Additional Images", 0, 0);
		int more = fx.insert("blob_storage", "blob_item", ChannelFixture.PNG);
		fx.addArticle(set, 1018, "TRILBY1BSIDE", "Side", 0, more);

		// Each query answers a list of maps keyed by column name; get(0) takes the first match.
		HashMap<String, String> main = VendorArticleChannel.getOptionsMainPictureBlobDetailsToSend(fx.pm, feedStarted, fx.channelId).get(0);
		HashMap<String, String> additional = VendorArticleChannel.getOptionsAdditionalPictureBlobDetailsToSend(fx.pm, feedStarted, fx.channelId).get(0);

		assertEquals("" + picture, main.get("blob_storage_id"));
		assertEquals("TRILBY1B", main.get("vendor_article_code"));
		assertEquals("" + more, additional.get("blob_storage_id"));
		assertEquals("TRILBY1BSIDE", additional.get("vendor_article_code"));
	}

	/** The SDK's context of the seller working on eBay by hand. */
	static ApiContext sellerContext() {
		// Only the token differs from the context IREbayCall sets up, so calls made with it act as
		// the seller.
		ApiContext context = new IREbayCall().getApiContextAndInitialise();
		context.getApiCredential().seteBayToken(TOKEN);
		return context;
	}

	/**
	 * Every address is in the United Kingdom; only name, street, city and post code vary.
	 */
	static AddressType address(String name, String street, String city, String postCode) {
		AddressType address = new AddressType();
		address.setName(name);
		address.setStreet1(street);
		address.setCityName(city);
		address.setPostalCode(postCode);
		address.setCountryName("United Kingdom");
		return address;
	}
}
