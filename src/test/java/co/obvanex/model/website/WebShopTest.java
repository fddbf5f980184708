/*
 * Starts one WebShop for the whole class, with Jetty serving the shipped webapp over the database
 * web_shop_t, and drives it as a shopper through HTTP, checking pages, database rows and the mail
 * GreenMail receives. All tests share that server, database, WebSite object and cookie, so most
 * begin with shopper() to drop the previous session. Tests that change the WebSite (payment
 * providers, status, URL, flags) or a static mode put it back in finally, since the next test
 * meets the same site. Rows added by one test (orders, vouchers, articles, stock sold) stay for
 * the tests after it, so checks compare against values read in the same test or use fresh email
 * addresses and voucher codes.
 */
package co.obvanex.model.website;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.servlet.ServletHolder;

import com.icegreen.greenmail.util.GreenMailUtil;

import jakarta.mail.internet.MimeMessage;

import co.obvanex.model.website.test.TestServlet1;
import co.obvanex.persistence.PersistenceManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shopper's jobs through HTTP against the shipped webapp in Jetty, over a fresh web database
 * with the shop's rows (db/mysql/shop.sql): Blue Mug 8.50 (10 in stock, VAT 20%), Red Mug (sold
 * out), Green Tea 4.00 (25, zero rated). The demo payment provider's callback is played by the
 * test, as the provider's form would post it.
 */
public class WebShopTest {

	/**
	 * Created once in start and stopped in stop; every test works through this one instance.
	 */
	static WebShop shop;

	@BeforeClass
	public static void start() throws Exception {
		// The name is both the database name and the working folder the webapp is copied into.
		shop = new WebShop("web_shop_t");
	}

	@AfterClass
	public static void stop() throws Exception {
		shop.stop();
	}

	@Test
	public void browsingListsCategoriesTheirProductsAndSearchResults() throws Exception {
		String home = shop.shopper().get("");
		// The page itself is the assertion message, so a failure prints what was served.
		assertTrue(home, home.contains("href=\"mugs.irc\"") && home.contains("href=\"teas.irc\""));
		String mugs = shop.get("mugs.irc");
		// Products are linked as name.ir with pid for the category and id for the vendor article;
		// the sold out Red Mug is still listed under mugs (101).
		assertTrue(mugs, mugs.contains("blue-mug.ir?pid=101&id=201") && mugs.contains("red-mug.ir?pid=101&id=202"));
		assertFalse(mugs.contains("green-tea.ir"));
		String search = shop.get("index.jsp?searchStr=green");
		assertTrue(search, search.contains("green-tea.ir?pid=102&id=203"));
		assertFalse(search.contains("blue-mug.ir"));
		// The .irs and Product/ paths are further URL forms that must reach their pages.
		assertTrue(shop.get("thankyou.irs").contains("Thank you for your order"));
		assertTrue(shop.get("Product/blue-mug").contains("<h1>Blue Mug</h1>"));
	}

	@Test
	public void detailPageShowsTheProductAndAddsItToTheBasket() throws Exception {
		String detail = shop.shopper().get("blue-mug.ir");
		// Prices are shown after the currency code GBP.
		assertTrue(detail, detail.contains("<h1>Blue Mug</h1>") && detail.contains("MUG-BLUE") && detail.contains("GBP8.50"));
		String basket = shop.addToBasket(101, 201, 2);
		// Two mugs at 8.50 make 17.00.
		assertTrue(basket, basket.contains("<td>MUG-BLUE</td>") && basket.contains("value=\"2\"") && basket.contains("Total: GBP17.00"));
	}

	@Test
	public void theDetailPageShowsTheProductOverAWebDatabaseOf3_01_03() throws Exception {
		shop.shopper().get("");
		// the start sets it when vendor_article_clsfn has no override_short_description
		PersistenceManager.website3_01_03CompatibilityMode = true;
		try {
			String detail = shop.get("blue-mug.ir");
			assertTrue(detail, detail.contains("<h1>Blue Mug</h1>") && detail.contains("GBP8.50"));
		} finally {
			PersistenceManager.website3_01_03CompatibilityMode = false;
		}
	}

	@Test
	public void basketLinesAreUpdatedAndRemoved() throws Exception {
		shop.shopper().addToBasket(101, 201, 1);
		String basket = shop.addToBasket(102, 203, 1);
		// Index 1 picks the second tlid field, the tea's line, added second; at quantity 3 the
		// basket is 8.50 + 3 × 4.00 = 20.50.
		basket = shop.post("basket.jsp", "tlid", WebShop.field(basket, "tlid", 1), "qty", "3");
		assertTrue(basket, basket.contains("Total: GBP20.50"));
		// Removing the mug leaves 3 × 4.00 = 12.00.
		basket = shop.get("basket.jsp?remove=0&id=201");
		assertFalse(basket, basket.contains("MUG-BLUE"));
		assertTrue(basket, basket.contains("TEA-GREEN") && basket.contains("Total: GBP12.00"));
	}

	@Test
	public void aQuantityThatIsNoNumberLeavesTheBasketAsTheDetailPageLeavesIt() throws Exception {
		String basket = shop.shopper().addToBasket(101, 201, 2);
		// An empty and a non-numeric quantity must both give a normal page (200), with the basket
		// still at 2 × 8.50 = 17.00.
		for (String qty : new String[] {"", "two"}) {
			String page = shop.post("basket.jsp", "tlid", WebShop.field(basket, "tlid", 0), "qty", qty);
			assertEquals(200, shop.status);
			assertTrue(page, page.contains("Total: GBP17.00"));
		}
	}

	@Test
	public void theUpgradeFileIsDownloaded() throws Exception {
		byte[] upgrade = new byte[1024];
		// Bytes 0 to 255 repeat, so a shifted, reordered or shortened copy fails the comparison.
		for (int i = 0; i < upgrade.length; i++) upgrade[i] = (byte) i;
		// The file is written into the webapp's folder, where the download request for TILL1 finds
		// it.
		Files.write(new File(shop.dir, "GiftwareConnectUpd.exe").toPath(), upgrade);
		try (InputStream in = new URL(shop.url + "download?id=TILL1").openStream()) {
			assertTrue(Arrays.equals(upgrade, IOUtils.toByteArray(in)));
		}
	}

	@Test
	public void aMissingUpgradeFileIsNotReportedAsAnUpdateCompleted() throws Exception {
		// Deleting a file that is already absent is harmless here; the page must answer 404
		// without the success text.
		new File(shop.dir, "GiftwareConnectUpd.exe").delete();
		String page = shop.get("download?id=TILL1");
		assertEquals(404, shop.status);
		assertFalse(page, page.contains("completed successfully"));
	}

	@Test
	public void anUpgradeFileOverAMegabyteIsDownloadedWhole() throws Exception {
		// 1,100,000 bytes is above one megabyte (1,048,576), and only the length is compared.
		byte[] upgrade = new byte[1100000];
		Files.write(new File(shop.dir, "GiftwareConnectUpd.exe").toPath(), upgrade);
		try (InputStream in = new URL(shop.url + "download?id=TILL1").openStream()) {
			assertEquals(upgrade.length, IOUtils.toByteArray(in).length);
		}
	}

	@Test
	public void theAppletTestServletSendsAnObjectOnGet() throws Exception {
		// The servlet is added to the running context for this test; it is expected to send one
		// serialized empty string.
		shop.context.addServlet(TestServlet1.class, "/servlets/testservlet");
		try (ObjectInputStream in = new ObjectInputStream(new URL(shop.url + "servlets/testservlet").openStream())) {
			assertEquals("", in.readObject());
		}
	}

	@Test
	public void theUrlMonitorFindsTheShopUpWhileItRuns() throws Exception {
		// the shop runs from its first page; the monitor's first pass comes 30 seconds after the
		// start, its passes every 10 seconds
		shop.shopper().get("");
		File status = new File(shop.dir, "urlmonitor.html");
		String site = shop.url.replaceAll("http://(.*)/", "$1") + "</a>;";
		String page = "";
		// Polls up to 600 times every 100 ms, 60 seconds in all, which covers the first pass 30
		// seconds after the start.
		for (int i = 0; i < 600 && !page.contains(site + "OK;"); i++) {
			Thread.sleep(100);
			page = status.exists() ? new String(Files.readAllBytes(status.toPath()), "UTF-8") : "";
		}
		assertTrue(page, page.contains(site + "OK;") && page.contains("GLOBAL STATUS: OK"));

		// a site that is not running pings without the monitor's mark
		shop.website().setWebsiteStatus(WebSite.WEBSITE_STATUS_INVALID);
		// The status must be set back to valid, or the following tests meet a site that is not
		// running.
		try {
			String ping = shop.get("template/components/ping.jsp");
			assertTrue(ping, ping.contains("\nFailed\n") && !ping.contains("<!-- start of template.jsp -->"));
		} finally {
			shop.website().setWebsiteStatus(WebSite.WEBSITE_STATUS_VALID);
		}
	}

	@Test
	public void theShopWritesItsProductFeedOnceStarted() throws Exception {
		shop.shopper().get("");
		String feed = "";
		// The feed is written in the background, so it is polled up to 100 times every 100 ms, ten
		// seconds in all.
		for (int i = 0; i < 100 && !feed.contains("MUG-BLUE"); i++) {
			Thread.sleep(100);
			feed = shop.get("frooglefile.txt");
		}
		// the products with a picture and a full text
		assertTrue(feed, feed.contains(shop.url + "blue-mug.ir?pid=101&id=201&src=froogle\tBlue Mug\tA blue stoneware mug that holds 300ml."));
		assertTrue(shop.get("feedstatus.html").contains("Google Shoppping: 1 rows written"));
	}

	@Test
	public void checkoutWithTheDemoProviderSavesThePaidOrder() throws Exception {
		// Read before ordering, so the later check subtracts the two mugs from whatever stock
		// earlier tests left.
		int stock = shop.stock("blue-mug.ir");
		shop.shopper().addToBasket(101, 201, 2);
		shop.register("ann@localhost");
		// deliveryAddress scrapes the first delivery address id the delivery page offers.
		Map<String, String> payment = shop.checkout("confirm.jsp?del=" + shop.deliveryAddress());
		// The demo provider's form posts back to postpp.jsp, for 2 × 8.50 = 17.00.
		assertEquals("postpp.jsp", payment.get("action"));
		assertEquals("17.00", payment.get("amount"));
		// "Y" is the callback status for a paid order.
		assertTrue(shop.callback(payment, "Y").contains("Thank you for your order"));

		int order = Integer.parseInt(payment.get("cartId"));
		// query joins the columns with spaces: total 17.00, and 1 for a payment_trans_id above
		// zero.
		assertEquals("17.00 1", shop.query("select transaction_total, payment_trans_id > 0 from transaction_hdr where transaction_id = " + order));
		assertEquals("17.00 3", shop.query("select amount_tendered, payment_type_id from transaction_payment where transaction_id = " + order));
		// The three stages come back in ascending order because of "order by 1".
		assertEquals("100110 100120 100130", shop.query("select order_tracking_type_domain_id from order_tracking where transaction_id = " + order + " order by 1"));
		assertFalse(shop.get("basket.jsp").contains("MUG-BLUE"));
		// A new session reads the stock, so the drop by two comes from the database and not from
		// this shopper's basket.
		assertEquals(stock - 2, shop.shopper().stock("blue-mug.ir"));
		MimeMessage mail = shop.mailTo("ann@localhost");
		assertEquals("Order Confirmation - Web Shop", mail.getSubject());
		assertTrue(GreenMailUtil.getBody(mail).contains("tracking.jsp?oamnt=17.00&id=" + order));
	}

	@Test
	public void theCardGatewayIsAskedForTheBasketTotalWhateverAmountTheConfirmFormSends() throws Exception {
		shop.shopper().addToBasket(101, 201, 2);
		// The provider is added to the shared site and removed in the finally, so later checkouts
		// see only the providers they expect.
		shop.website().addPaymentProvider("hsbc", "user", "store", "key");
		try {
			shop.register("hal@localhost");
			String[] form = WebShop.form(shop.get("confirm.jsp?currProvider=hsbc"));
			// form is a flat name, value array, so the value of "amount" sits one place after its
			// name; it is set to 1.00.
			form[Arrays.asList(form).indexOf("amount") + 1] = "1.00";
			String payment = shop.postFromElsewhere("confirm.jsp", form);
			assertTrue(payment, payment.contains("name=\"PurchaseAmount\" value=\"1700\""));
		} finally {
			shop.website().getPaymentProviders().removeIf(p -> p.isHSBC());
		}
	}

	@Test
	public void theStaticPostPaymentFormBooksThePaymentOfTheBasketItIsGiven() throws Exception {
		// The first page starts the site before the session is built from it.
		shop.shopper().get("");
		UserSession session = new UserSession();
		session.initialise(shop.website());
		ShoppingBasket basket = session.getShoppingBasket();
		basket.add(101, 201, 201, 1, 0, 0, "");
		// The connection comes from the site's pool, is committed before it goes back, and the
		// total is then read over a separate connection.
		Connection conn = shop.website().getConnection();
		try {
			assertTrue(ShoppingBasket.performPostPaymentProcessing(basket, shop.website().getPersistenceManager(), conn, basket.getTransactionId(), 8.5f, "T1") > 0);
			conn.commit();
		} finally {
			shop.website().releaseConnection(conn);
		}
		assertEquals("8.50", shop.query("select transaction_total from transaction_hdr where transaction_id = " + basket.getTransactionId()));
	}

	@Test
	public void quickPayWithTheDemoProviderSavesThePaidOrder() throws Exception {
		shop.shopper().register("bob@localhost");
		// Three teas at 4.00 make the 12.00 the payment form must carry.
		shop.addToBasket(102, 203, 3);
		Map<String, String> payment = shop.checkout("quickpay.jsp");
		assertEquals("12.00", payment.get("amount"));
		assertTrue(shop.callback(payment, "Y").contains("Thank you for your order"));
		assertEquals("12.00 1", shop.query("select transaction_total, payment_trans_id > 0 from transaction_hdr where transaction_id = " + payment.get("cartId")));
	}

	@Test
	public void eachProviderIsAskedForTheBasketTotalWhateverAmountTheQuickPayFormSends() throws Exception {
		shop.shopper().register("ida@localhost");
		shop.addToBasket(102, 203, 3);
		// Three providers join the shop's demo provider; the finally removes every provider but
		// the demo one.
		for (String provider : new String[] {"WorldPay", "HSBC", "PayPal"}) shop.website().addPaymentProvider(provider, "user", "store", "key");
		try {
			String[] form = WebShop.form(shop.get("quickpay.jsp"));
			form[Arrays.asList(form).indexOf("amount") + 1] = "1.00";
			String payment = shop.post("quickpay.jsp", form);
			assertTrue(payment, payment.contains("name=\"amount\" value=\"12.00\""));
			// Arrays.copyOf adds four null slots: testMode = 0, then a name of the form provider.x
			// with the value 1, naming the provider whose button was pressed.
			String[] params = Arrays.copyOf(form, form.length + 4);
			params[form.length] = "testMode";
			params[form.length + 1] = "0";
			params[form.length + 3] = "1";
			for (String provider : new String[] {"demo", "WorldPay", "PayPal", "HSBC"}) {
				params[form.length + 2] = provider + ".x";
				payment = shop.postFromElsewhere("quickpay.jsp", params);
				// HSBC takes the amount in pence, 1200, the others as 12.00.
				assertTrue(provider + payment, payment.contains(provider.equals("HSBC") ? "name=\"PurchaseAmount\" value=\"1200\"" : "name=\"amount\" value=\"12.00\""));
			}
		} finally {
			shop.website().getPaymentProviders().removeIf(p -> !p.isDemo());
		}
	}

	@Test
	public void sagePayIsAskedForAndBooksTheBasketTotalWhateverAmountTheQuickPayFormSends() throws Exception {
		// SagePay's stand-in (the site's live server, testmode 0, reached over https through WebShop.https):
		// the payment asks for 3D secure authentication, which then passes
		ArrayList<String> amounts = new ArrayList<String>();
		// The first post (without MD) gets a 3D secure challenge, the second (with MD) an OK; each
		// records the Amount it was sent.
		shop.context.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				amounts.add(req.getParameter("Amount"));
				resp.getWriter().print(req.getParameter("MD") == null ? "Status=3DAUTH\nMD=M1\nACSURL=https://acs.example/\nPAReq=P1\n" : "Status=OK\nVPSTxId=T1\n");
			}
		}), "/gateway/service/*");
		// https routes this JVM's https requests for live.sagepay.com to the Jetty server through
		// a local tunnel with a certificate trusted for that host.
		shop.https("live.sagepay.com");
		shop.shopper().register("jo@localhost");
		shop.addToBasket(102, 203, 3);
		shop.website().addPaymentProvider("protx", "vendor", "", "");
		try {
			String[] form = WebShop.form(shop.get("quickpay.jsp"));
			form[Arrays.asList(form).indexOf("amount") + 1] = "1.00";
			String cartId = form[Arrays.asList(form).indexOf("cartId") + 1];
			String[] params = Arrays.copyOf(form, form.length + 2);
			params[form.length] = "protx.x";
			params[form.length + 1] = "1";
			shop.post("quickpay.jsp", params);
			// Plays the return from 3D secure authentication, again claiming 1.00.
			shop.post("quickpay.jsp", "action", "sendpayment", "auth", "true", "cartId", cartId, "amount", "1.00", "MD", "M1", "PaRes", "R1", "protx.x", "1");
			// The first request carried the basket total 12.00 and the second no Amount at all.
			assertEquals(Arrays.asList("12.00", null), amounts);
			assertEquals("12.00", shop.query("select transaction_total from transaction_hdr where transaction_id = " + cartId));
		} finally {
			shop.website().getPaymentProviders().removeIf(p -> p.isProtx());
		}
	}

	@Test
	public void sagePayGivesNoForwardUrlWhenItsKeysCannotBeSaved() throws Exception {
		// SagePay's stand-in (the show post server) registers the payment, but the shopper's address
		// (91 characters) is longer than the keys' row takes (85), so the keys are not saved
		shop.context.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				// The show post server accepts the registration and hands back a key and a next
				// URL.
				resp.getWriter().print("Status=OK\nVPSTxId=T2\nSecurityKey=K2\nNextURL=https://test.sagepay.com/next\n");
			}
		}), "/showpost/showpost.asp");
		shop.context.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				UserSession userSession = (UserSession) req.getSession().getAttribute("userSession");
				userSession.setCurrentPaymentProvider("protx");
				// Calls registerServerTransaction inside a request, with the shopper's own
				// session; the printed result is expected to be "null" because the keys could not
				// be saved.
				resp.getWriter().print(ProtxHelper.registerServerTransaction(userSession, req));
			}
		}), "/registerservertransaction");
		shop.https("test.sagepay.com");
		shop.shopper().register("shopper.with.an.address.longer.than.the.eighty.five.characters.the.keys.row.takes@localhost");
		shop.addToBasket(102, 203, 3);
		shop.website().addPaymentProvider("protx", "vendor", "", "");
		// Show post mode is switched off again in the finally.
		shop.website().setShowPostMode(true);
		try {
			shop.get("quickpay.jsp");
			assertEquals("null", shop.get("registerservertransaction"));
		} finally {
			shop.website().setShowPostMode(false);
			shop.website().getPaymentProviders().removeIf(p -> p.isProtx());
		}
	}

	@Test
	public void aQuickPayFullyPaidByVoucherBooksTheBasketTotalWhateverAmountTheFormSends() throws Exception {
		// a 20.00 voucher pays the 12.00 basket whole
		shop.update("insert into voucher (voucher_code, voucher_key, amount_def_currency, voucher_type_domain_id, expiry_date) values ('GIFT7', 'KEY7', 20, 1020, date_add(now(), interval 1 month))");
		shop.shopper().register("kay@localhost");
		shop.addToBasket(102, 203, 3);
		shop.post("basket.jsp", "vouchercode", "gift7", "voucherkey", "key7");
		shop.website().addPaymentProvider("protx", "vendor", "", "");
		try {
			String[] form = WebShop.form(shop.get("quickpay.jsp"));
			// Even a negative claimed amount must leave the order booked at the basket total.
			form[Arrays.asList(form).indexOf("amount") + 1] = "-100.00";
			String cartId = form[Arrays.asList(form).indexOf("cartId") + 1];
			String[] params = Arrays.copyOf(form, form.length + 2);
			params[form.length] = "protx.x";
			params[form.length + 1] = "1";
			shop.post("quickpay.jsp", params);
			assertEquals("12.00", shop.query("select transaction_total from transaction_hdr where transaction_id = " + cartId));
		} finally {
			shop.website().getPaymentProviders().removeIf(p -> p.isProtx());
		}
	}

	@Test
	public void quickPayOnAnHttpsSiteLooksTheAddressUpOverHttps() throws Exception {
		shop.shopper().register("gus@localhost");
		shop.addToBasket(102, 203, 1);
		WebSite website = shop.website();
		String siteUrl = website.getWebSiteURL();
		// Only the site's URL turns to https; the finally restores it for later tests.
		website.setWebsiteUrl(siteUrl.replace("http:", "https:"));
		try {
			String page = shop.get("quickpay.jsp");
			assertTrue(page, page.contains("action=\"" + shop.url.replace("http:", "https:") + "quickpay.jsp\""));
		} finally {
			website.setWebsiteUrl(siteUrl);
		}
	}

	@Test
	public void trackingShowsTheOrdersProgressToWhoeverKnowsItsTotal() throws Exception {
		shop.shopper().addToBasket(102, 203, 1);
		shop.register("cat@localhost");
		Map<String, String> payment = shop.checkout("confirm.jsp");
		shop.callback(payment, "Y");
		// A new session with the order's total 4.00 sees its progress; 4.01 must find nothing.
		String tracking = shop.shopper().get("tracking.jsp?id=" + payment.get("cartId") + "&oamnt=4.00");
		assertTrue(tracking, tracking.contains("Submitted For Payment") && tracking.contains("Payment Authorised"));
		assertTrue(shop.get("tracking.jsp?id=" + payment.get("cartId") + "&oamnt=4.01").contains("No order was found"));
	}

	@Test
	public void anUploadHasTheShopLoadItsCatalogueAgain() throws Exception {
		// The new tea is put straight into the database and the upload time moved, but the listing
		// must not show it until createuploadindicator.jsp answers OK.
		shop.update("insert into article (article_id, article_type_domain_id) values (205, 1010)");
		shop.update("insert into vendor_article (vendor_article_id, vendor_id, article_id, vendor_article_code, short_description, vat_code_domain_id, price, order_type_domain_id, quantity)"
				+ " values (205, 1, 205, 'TEA-MINT', 'Mint Tea', 1060, 3.75, 5050, 5)");
		shop.update("insert into vendor_article_clsfn (vendor_article_id1, vendor_article_id2) values (102, 205)");
		shop.update("update last_upload set updated_on = now() where created_by = 'upload'");
		assertFalse(shop.shopper().get("teas.irc").contains("mint-tea.ir"));
		assertEquals("OK", shop.get("createuploadindicator.jsp"));
		assertTrue(shop.shopper().get("teas.irc").contains("mint-tea.ir?pid=102&id=205"));
	}

	@Test
	public void productPicturesAreRenderedFromTheDatabase() throws Exception {
		shop.shopper().get("blue-mug.ir");
		String image = shop.get("remoteRenderer.jsp?id=1&vaid=201&maxdim=100");
		assertEquals(200, shop.status);
		// The body is decoded as UTF-8, so the PNG signature's first byte 0x89, invalid on its own
		// in UTF-8, becomes U+FFFD, followed by "PNG".
		assertTrue(image.startsWith("\uFFFDPNG"));
	}

	@Test
	public void aBlackBoxShopListsItsProductsAndFindsOneByItsBarcode() throws Exception {
		shop.shopper().get("");
		WebSite website = shop.website();
		// Saved so the finally can restore it, along with the two flags turned on here.
		boolean lazyLoadRefine = website.isUseLazyLoadRefine();
		website.setUseFastPopulate(true);
		website.setBlackBox(true);
		try {
			String mugs = shop.shopper().get("mugs.irc");
			assertTrue(mugs, mugs.contains("<div class=\"bb_suppliercode\">MUG-BLUE</div><div class=\"bb_barcode\">5000000000201</div>"));
			// a set's own list is read without the fast index
			String found = shop.get("index.jsp?pid=201&set=1&searchStr=5000000000201");
			assertTrue(found, found.contains("<div class=\"bb_suppliercode\">MUG-BLUE</div><div class=\"bb_barcode\">5000000000201</div>"));
		} finally {
			website.setUseFastPopulate(false);
			website.setUseLazyLoadRefine(lazyLoadRefine);
			website.setBlackBox(false);
		}
	}

	@Test
	public void aListingWhoseIdIsNoNumberShowsTheShopsCategories() throws Exception {
		// A non-numeric id must still give a normal page listing the categories.
		String page = shop.shopper().get("index.jsp?id=mugs");
		assertEquals(200, shop.status);
		assertTrue(page, page.contains("href=\"mugs.irc\""));
	}

	@Test
	public void aFailingPageShowsTheErrorPage() throws Exception {
		// A non-numeric price filter is expected to fail with 500 and the site's error page.
		String page = shop.shopper().get("index.jsp?price1=none");
		assertEquals(500, shop.status);
		assertTrue(page, page.contains("An internal error with the web server has been detected"));
	}

	@Test
	public void soldOutOrShortStockIsNotAddedToTheBasket() throws Exception {
		// The Red Mug (202) is sold out and 99 mugs exceed the stock; the message must quote the
		// stock the detail page shows, and the basket must have no lines.
		String detail = shop.shopper().addToBasket(101, 202, 1);
		assertTrue(detail, detail.contains("not enough items in stock") && detail.contains("(0 in stock)"));
		detail = shop.addToBasket(101, 201, 99);
		assertTrue(detail, detail.contains("not enough items in stock to fulfil your order (" + shop.stock("blue-mug.ir") + " in stock)"));
		assertFalse(shop.get("basket.jsp").contains("<tr class=\"line\">"));
	}

	@Test
	public void aPaymentTheProviderDidNotAuthoriseLeavesTheOrderUnpaid() throws Exception {
		shop.shopper().addToBasket(101, 201, 1);
		shop.register("dan@localhost");
		Map<String, String> payment = shop.checkout("confirm.jsp");
		// "C" is a status other than paid: payment_trans_id stays 0 and the basket keeps its mug.
		assertTrue(shop.callback(payment, "C").contains("Your payment was not accepted"));
		assertEquals("0", shop.query("select payment_trans_id from transaction_hdr where transaction_id = " + payment.get("cartId")));
		assertTrue(shop.get("basket.jsp").contains("MUG-BLUE"));
	}

	@Test
	public void aVatExemptCustomerPaysPricesWithoutVat() throws Exception {
		WebSite website = shop.website();
		website.setremoveVatValuefromNoVatTransaction(true);
		try {
			shop.shopper().register("eve@localhost");
			// The first register creates the customer; after vat_exempt is set, the second call
			// logs in again so the session picks up the exemption.
			shop.update("update customer set vat_exempt = 1 where email_address = 'eve@localhost'");
			shop.register("eve@localhost");
			shop.addToBasket(101, 201, 1);
			// 8.50 / 1.2 = 7.083, shown as 7.08, plus 4.00 makes 11.08.
			String basket = shop.addToBasket(102, 203, 1);
			// 8.50 less its 20% VAT, and the zero rated tea unchanged
			assertTrue(basket, basket.contains("Total: GBP11.08"));
		} finally {
			website.setremoveVatValuefromNoVatTransaction(false);
		}
	}

	@Test
	public void aVoucherThatCoversTheOrderPaysItWithoutTheProvider() throws Exception {
		shop.update("insert into voucher (voucher_code, voucher_key, amount_def_currency, voucher_type_domain_id, expiry_date) values ('GIFT20', 'KEY20', 20, 1020, date_add(now(), interval 1 month))");
		shop.shopper().addToBasket(101, 201, 1);
		shop.register("fay@localhost");
		// The code and key are posted in lower case although stored in upper case, and must still
		// apply.
		String basket = shop.post("basket.jsp", "vouchercode", "gift20", "voucherkey", "key20");
		assertTrue(basket, basket.contains("Voucher applied."));
		// Posting the confirm form straight back thanks the shopper, with no provider involved,
		// because the voucher covers 8.50.
		String page = shop.post("confirm.jsp", WebShop.form(shop.get("confirm.jsp")));
		assertTrue(page, page.contains("Thank you for your order"));
		// Redemption must record a positive payment id on the voucher.
		assertTrue(shop.query("select redeemed_on_trans_payment_id from voucher where voucher_code = 'GIFT20'").matches("[1-9][0-9]*"));
	}

	@Test
	public void confirmingWithoutALoginAsksForOne() throws Exception {
		shop.shopper().addToBasket(101, 201, 1);
		String page = shop.get("confirm.jsp");
		assertTrue(page, page.contains("<h2>Register</h2>"));
		// The registration form offers the country list with GB preselected.
		assertTrue(page, page.contains("<select class=\"inputitem\" name=\"country\"><option selected=\"selected\" value=\"GB\">United Kingdom</option><option value=\"IE\">"));
		// A login for an unknown address must give the not known message.
		page = shop.post("register.jsp", "action", "login", "email", "nobody@localhost", "password", "x");
		assertTrue(page, page.contains("The email address or password is not known."));
	}
}
