/*
 * Drives the Magento channel feed end to end against the shop at SHOP_URL. The class setup builds
 * one channel, its website row and a Garden category article on a ChannelFixture database. runFeed
 * then builds a MagentoFeed from that row and from ic.ini, and calls uploadFeed followed by
 * afterFeedOperation. Each test adds products or changes rows, runs the feed one or more times,
 * and checks the outcome through a separate ApiFactory client on the shop side. The fixture, the
 * client and the garden article are static, so articles and orders from earlier tests remain for
 * later ones.
 */
package co.obvanex.model.utils.multichannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import co.channelapi.magento.ApiFactory;
import co.channelapi.magento.dataentity.AddressEntity;
import co.channelapi.magento.dataentity.ProductEntity;
import co.channelapi.magento.dataentity.SalesOrder;
import co.obvanex.model.utils.Security;
import co.obvanex.persistence.Activity;
import co.obvanex.persistence.Website;

import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

public class MagentoFeedTest {

	static final String SHOP_URL = "http://shop.magento.example/";
	static ChannelFixture fx;
	static ApiFactory shop;
	/**
	 * Article id of the Garden category under the fixture root; every test's products are added
	 * below it.
	 */
	static int garden;

	@BeforeClass
	public static void start() throws Exception {
		// runFeed reads these three keys back from ic.ini and passes them through
		// multiPatformDecrypt, so they are stored here already encrypted.
		fx = new ChannelFixture("feeds_magento", "MagentoDBPassword=" + encrypted("dbsecret"), "MagentoWebserviceUsername=" + encrypted("feeds"),
				"MagentoWebservicePassword=" + encrypted("wssecret"));
		fx.createChannel("Magento Shop", "Magento.xml");
		// runFeed finds this website row through the channel id and reads url, title, database
		// fields and application_folder from it. show_text_on_groups is inserted as an int because
		// runFeed casts it to Integer, and application_folder matches the version given to the
		// test's own ApiFactory.
		fx.insert("website", "description", "Magento Shop", "website_url", SHOP_URL, "website_title", "base", "db_ip_address", "127.0.0.1",
				"db_name", "magento", "db_user_name", "magento", "application_folder", "1.9", "show_text_on_groups", 2, "root_vendor_article_id",
				fx.rootId);
		fx.pm.commit();
		garden = fx.addArticle(fx.rootId, 1013, "Garden", "Garden", 0, 0);
		// A client of the test's own on the same shop, used only to read products and categories
		// and to place and list orders.
		shop = new ApiFactory("1.9", SHOP_URL, "customer", "checkout", null, null, null, null, null);
	}

	static String encrypted(String value) throws Exception {
		// ISO-8859-1 maps every byte to exactly one char, so the encrypted bytes survive as a
		// string of the same length.
		return new String(Security.multiPlatformEncrypt(value.getBytes()), "ISO-8859-1");
	}

	/** The feed run of SiteConnectFeedManager for a Magento channel, past its licence check. */
	static void runFeed() throws Exception {
		// getRow keys each column as the table alias, a dot and the column name, which is why the
		// prefix is built next and used in every lookup below.
		Hashtable<?, ?> websiteRow = fx.pm.getWebsite().getRow(Website.getWebsiteRecordIdFromChannelId(fx.pm.getConnection(), fx.channelId));
		String alias = fx.pm.getWebsite().getAlias() + ".";
		Properties icIni = new Properties();
		FileInputStream in = new FileInputStream("ic.ini");
		icIni.load(in);
		in.close();
		MagentoFeed feed = new MagentoFeed((String) websiteRow.get(alias + "application_folder"), (String) websiteRow.get(alias + "website_url"),
				(String) websiteRow.get(alias + "website_title"), (Integer) websiteRow.get(alias + "show_text_on_groups"),
				new String(Security.multiPatformDecrypt(icIni.getProperty("MagentoWebserviceUsername").getBytes())),
				new String(Security.multiPatformDecrypt(icIni.getProperty("MagentoWebservicePassword").getBytes())),
				(String) websiteRow.get(alias + "db_ip_address"), (String) websiteRow.get(alias + "db_name"), (String) websiteRow.get(alias + "db_user_name"),
				new String(Security.multiPatformDecrypt(icIni.getProperty("MagentoDBPassword").getBytes())), false, false, false);
		feed.setSiteConnect(fx.siteConnect);
		feed.setChannelId(fx.channelId);
		// afterFeedOperation runs after uploadFeed on the same PersistenceManager and root
		// article.
		feed.uploadFeed(fx.pm, fx.channelName, "" + fx.channelId, fx.rootId, null, null, null, true);
		feed.afterFeedOperation(fx.pm, fx.rootId);
	}

	@Test
	public void feedCreatesTheCategoriesAndListsTheProducts() throws Exception {
		int spade = fx.addProduct(garden, "SPADE1", "Garden spade", 24.99, 6);

		runFeed();

		String[] row = fx.channelRow(spade);
		assertEquals("2", row[3]);
		// Shop SKUs are the article code, a colon and the article id, as in SPADE1:<id>.
		ProductEntity product = shop.getProductProcessor().info("SPADE1:" + spade);
		assertEquals("Garden spade", product.getName());
		assertEquals(24.99, product.getPrice(), 0.001);
		assertEquals(6, product.getQty());
		// channel_sku of the Garden article's feed_type_id 6 channel row is expected to hold the
		// shop's category id, found both among the categories under base and as the product's
		// first category.
		int category = fx.scalar("select channel_sku from vendor_article_channel where feed_type_id = 6 and vendor_article_id = " + garden);
		assertTrue(shop.getCategoryProcessor().listAllCategoryIds("base").contains(category));
		assertEquals(Integer.valueOf(category), product.getCategoryIds().get(0));
	}

	@Test
	public void aListedProductsPriceChangeIsRevised() throws Exception {
		int trowel = fx.addProduct(garden, "TROWEL1", "Hand trowel", 27.40, 3);
		runFeed();
		// Only the price changes between the two runs, and the commit makes it visible to the
		// second run; the shop must then show 25.00 in place of 27.40.
		fx.update("update vendor_article set price = ? where vendor_article_id = ?", 25.00, trowel);
		fx.pm.commit();

		runFeed();

		assertEquals(25.00, shop.getProductProcessor().info("TROWEL1:" + trowel).getPrice(), 0.001);
	}

	@Test
	public void feedImportsAnOrderAsATransactionAndShipsIt() throws Exception {
		int rake = fx.addProduct(garden, "RAKE1", "Leaf rake", 14.00, 5);
		runFeed();
		// Placed on the shop only after the first run has listed the rake, for two units with 4.50
		// as the last argument.
		String orderId = shop.getOrderProcessor().placeOrder("dan@mail.example",
				new AddressEntity("Dan", "Buyer", "4 Park Lane", null, "Bath", "Somerset", "BA1 1AA", "GB", "01225 000000"), "RAKE1:" + rake, 2, 4.50);

		runFeed();

		// The second run must have imported the order as a transaction found by the shop's order
		// id and the MAGENTO code.
		int transactionId = Activity.getTransactionId(fx.pm, orderId, "MAGENTO");
		assertTrue(transactionId > 0);
		assertEquals(rake, fx.lineArticle(transactionId, 2));
		// Payment received is 2 × 14.00 + 4.50 = 32.50; multiplying by 100 and casting to integer
		// gives 3250, so the comparison is exact.
		assertEquals(3250, fx.scalar("select cast(total_payment_received * 100 as integer) from transaction_hdr where transaction_id = " + transactionId));

		// The despatch's carrier and tracking number are what the third run must push back to the
		// shop.
		fx.despatch(transactionId, 8620, "DPD", "DPD445566");

		runFeed();

		// listOrders(null) is expected to return all orders, so the one placed above is picked by
		// increment id; get() fails the test when it is absent.
		SalesOrder order = shop.getOrderProcessor().listOrders(null).stream().filter(o -> o.getIncrementId().equals(orderId)).findFirst().get();
		assertEquals("complete", order.getStatus());
		assertEquals("DPD445566", order.getTrackingNumber());
	}
}
