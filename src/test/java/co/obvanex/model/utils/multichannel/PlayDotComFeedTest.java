/*
 * Tests the Play channel feed against the PlayTradeApi server running on this machine. Each test
 * fills that server's reports, batches or error logs, calls UploadFeed once or twice, and checks
 * the transactions, activities and channel rows left in the fixture database. PlayTradeApi is
 * built in the class setup before any feed runs, because its constructor points HTTPS at the local
 * server. Its maps and the fixture are static, so reports and batches added by one test are still
 * served in the runs of later tests.
 */
package co.obvanex.model.utils.multichannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import co.obvanex.persistence.Activity;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayDotComFeedTest {

	static ChannelFixture fx;
	static PlayTradeApi play;
	static int toys;

	@BeforeClass
	public static void start() throws Exception {
		fx = new ChannelFixture("feeds_play");
		// Must exist before the first feed run: its constructor sets the proxy properties and the
		// default SSL socket factory that the feed's HTTPS calls then use.
		play = new PlayTradeApi();
		fx.createChannel("Play", "");
		toys = fx.addArticle(fx.rootId, 1013, "Toys", "Toys", 0, 0);
	}

	static void uploadFeed() throws Exception {
		PlayDotComFeed feed = new PlayDotComFeed();
		feed.setSiteConnect(fx.siteConnect);
		feed.UploadFeed(fx.channelName, fx.rootId, null, null, null, fx.pm, null, "" + fx.channelId, null, null);
	}

	static String reportRow(String orderId, String sku, String price) {
		// One order report row with the header's 15 columns: the price fills both GBP columns, the
		// euro columns and the second address line stay empty, and the exchange rate is 1.
		return String.join("\t", "17/12/2026 09:30:00", orderId, sku, "eve@mail.example", "Eve Buyer", "5 Quay Street", "", "Bristol", "BS1 1AA",
				"United Kingdom", price, "", price, "", "1");
	}

	@Test
	public void feedImportsTheOrderReportOnceAsTransactions() throws Exception {
		int kite = fx.addProduct(toys, "KITE1", "Box kite", 19.99, 3);
		// The report's first line is its header, and the SKU is the article code, an underscore
		// and the article id.
		play.reports.put("7001", Arrays.asList("purchase-date\torder-id\tsku\tbuyer-email\trecipient-name\tship-address-1\tship-address-2"
				+ "\tship-city\tship-postcode\tship-country\tdelivered-price-gbp\tdelivered-price-euro\tsale-value-gbp\tsale-value-euro\texchange-rate",
				reportRow("880011", "KITE1_" + kite, "19.99")));

		// Two runs over the same report must still leave a single activity coded PLAY||880011, so
		// the order is imported once.
		uploadFeed();
		uploadFeed();

		int transactionId = Activity.getTransactionId(fx.pm, "880011", "PLAY");
		assertTrue(transactionId > 0);
		assertEquals(kite, fx.scalar("select vendor_article_id from transaction_line where transaction_id = " + transactionId
				+ " and vendor_article_id is not null"));
		assertEquals(1, fx.scalar("select count(*) from activity where code = 'PLAY||880011'"));
	}

	@Test
	public void uploadedItemsAreStampedWithTheirBatchAndPlaysErrors() throws Exception {
		int ball = fx.addProduct(toys, "BALL1", "Beach ball", 4.99, 10);
		int yoyo = fx.addProduct(toys, "YOYO1", "Yo-yo", 2.50, 10);
		for (int article : new int[] {ball, yoyo}) {
			// Both items start at response_status 1; after the run both must carry batch 5001 and
			// status 2.
			fx.insert("vendor_article_channel", "vendor_article_id", article, "channel_id", fx.channelId, "response_status", "1", "feed_type_id", 1,
					"submit_type", 1);
		}
		fx.pm.commit();
		// A batch status line is space-separated key=value pairs, served unchanged by GetStatus;
		// here one item is activated and one is not.
		play.batches.put(5001L, "batchid=5001 status=Complete dateandtime=17/12/2026 10:00:00 activateditems=1 numberofwarnings=0 itemsnotactivated=1");
		// Error log rows are record number, SKU, error type and message; the yoyo's message must
		// reach its last_submit_status in the {Error|| ||message} form.
		play.errorLogs.put(5001L, Arrays.asList("1\tYOYO1_" + yoyo + "\tData Error\tThe delivered price is below the minimum"));

		uploadFeed();

		assertEquals(2, fx.scalar("select count(*) from vendor_article_channel where batch_id = '5001' and response_status = '2'"));
		assertEquals(1, fx.scalar("select count(*) from vendor_article_channel where vendor_article_id = " + yoyo
				+ " and last_submit_status = '{Error|| ||The delivered price is below the minimum}'"));
	}

	@Test
	public void anOrderWhoseSkuNamesNoArticleDoesNotStopTheOrdersAfterIt() throws Exception {
		int bat = fx.addProduct(toys, "BAT1", "Cricket bat", 29.99, 2);
		// The first order's SKU lacks the underscore and id, so it names no article; the second
		// order in the same report must still become a transaction.
		play.reports.put("7002", Arrays.asList("header", reportRow("880021", "BAT1", "29.99"), reportRow("880022", "BAT1_" + bat, "29.99")));

		uploadFeed();

		assertTrue(Activity.getTransactionId(fx.pm, "880022", "PLAY") > 0);
	}

	@Test
	public void aBatchWhoseErrorLogNamesNoItemStillStampsItsItems() throws Exception {
		int drum = fx.addProduct(toys, "DRUM1", "Toy drum", 9.99, 5);
		fx.insert("vendor_article_channel", "vendor_article_id", drum, "channel_id", fx.channelId, "response_status", "1", "feed_type_id", 1, "submit_type", 1);
		fx.pm.commit();
		// Batch 5002 has no error log entry, so DownloadErrorLog answers with only its two header
		// lines, and the drum must still get the batch id.
		play.batches.put(5002L, "batchid=5002 status=Complete dateandtime=17/12/2026 11:00:00 activateditems=0 numberofwarnings=0 itemsnotactivated=1");

		uploadFeed();

		assertEquals(1, fx.scalar("select count(*) from vendor_article_channel where batch_id = '5002' and vendor_article_id = " + drum));
	}
}
