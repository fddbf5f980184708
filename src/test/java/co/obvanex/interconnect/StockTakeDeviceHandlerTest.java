/*
 * Builds a till database with an operator card code and two barcoded articles, then starts
 * SiteConnect's handheld server on a free port. The tests drive that server over sockets the way
 * stock-take devices would: staff card, site, menu and barcode scans. They then query the database
 * for the stock take counts, site stock levels and stock movements the scans wrote. Other tests
 * count a set, whose members move by their quantity in the set, and log one device out while
 * another keeps its console. All tests share one server and one database, so rows written by
 * earlier tests remain.
 */
package co.obvanex.interconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

import co.obvanex.testsupport.TestWorkDir;

/**
 * A handheld stock-take device talking to the interconnect's device server: it sends
 * "{ip:value:command}" (command 1 enter, 2 escape, F first screen) and gets back the next screen
 * of example/formats/stocktakedevice, 8 lines of 16 characters and the screen's settings.
 */
public class StockTakeDeviceHandlerTest {

	/**
	 * Shared across tests: the one SiteConnect whose local connection the assertions query, next
	 * to the port its handheld server listens on.
	 */
	static SiteConnect sc;
	static int port;

	@BeforeClass
	public static void start() throws Exception {
		TillDir.write(TestWorkDir.createFirebird("IR"), "DEMO");
		TestWorkDir.copyExample("formats");
		sc = new SiteConnect(false, null);
		sc.open();
		Statement stmt = sc.connLocal.createStatement();
		// Operator 1 gets the card code that the devices send as their staff card.
		stmt.executeUpdate("update till_operator set swipe_code = '1234' where till_operator_id = 1");
		stmt.executeUpdate("insert into article (article_id, article_type_domain_id, carriage_band_domain_id) values (100, 1010, 1500)");
		stmt.executeUpdate("insert into vendor_article (vendor_article_id, vendor_id, article_id, vendor_article_code, barcode, description, short_description,"
				+ " vat_code_domain_id, preferred_vendor_article_id, price, order_type_domain_id) values (100, 1, 100, 'MUG', '5012345678900', 'Blue Mug',"
				+ " 'Blue Mug', 1061, 100, 4.5, 5050)");
		stmt.executeUpdate("insert into article (article_id, article_type_domain_id, carriage_band_domain_id) values (101, 1010, 1500)");
		stmt.executeUpdate("insert into vendor_article (vendor_article_id, vendor_id, article_id, vendor_article_code, barcode, description, short_description,"
				+ " vat_code_domain_id, preferred_vendor_article_id, price, order_type_domain_id) values (101, 1, 101, 'BOWL', '5012345678917', 'Red Bowl',"
				+ " 'Red Bowl', 1061, 101, 6.5, 5050)");
		sc.connLocal.commit();
		// Port 0 lets the system pick a free port; the server is handed over already listening,
		// and tests connect to it by number.
		ServerSocket server = new ServerSocket(0);
		port = server.getLocalPort();
		sc.startHandheldServer(server);
	}

	@Test
	public void aDeviceCountsArticlesIntoTheShopsStock() throws Exception {
		try (Socket device = new Socket("127.0.0.1", port)) {
			// The IP inside the request, not the socket, names the device; the logout test drives
			// two IPs over one socket.
			assertTrue(send(device, "10.0.0.5::F").contains("SCAN STAFF CARD"));
			assertTrue(send(device, "10.0.0.5:1234:1").contains("SCAN SITE CODE"));
			// An unknown site code is refused and the screen stays at site entry. The empty enter
			// that follows takes the default site, which the later query shows is 11.
			assertTrue(send(device, "10.0.0.5:NOSUCH:1").contains("Unknown"));
			assertTrue(send(device, "10.0.0.5::1").contains("1 STOCK TAKE"));
			// Menu choice 1 picks stock take and moves the device to barcode scanning.
			assertTrue(send(device, "10.0.0.5:1:1").contains("SCAN BARCODE"));
			// A scan shows the article's description padded to 16 columns before its code; the
			// value sent with the next enter is the count for it, 7 here.
			String article = send(device, "10.0.0.5:5012345678900:1");
			assertTrue(article, article.contains("Blue Mug        MUG"));
			assertTrue(send(device, "10.0.0.5:7:1").contains("SCAN BARCODE"));
			assertTrue(send(device, "10.0.0.5:5012345678917:1").contains("Red Bowl"));
			assertTrue(send(device, "10.0.0.5:3:1").contains("SCAN BARCODE"));
			// an unknown code (retried without its leading zeros) is named, not the article counted before
			String notFound = send(device, "10.0.0.5:0000000000000:1");
			// The padded form shows the unknown code was echoed at full width: 13 digits plus 3
			// spaces fill the 16-column line.
			assertTrue(notFound, notFound.contains("NOT FOUND") && notFound.contains("0000000000000   "));
			// An empty enter on the not-found screen returns to scanning without counting
			// anything.
			assertTrue(send(device, "10.0.0.5::1").contains("SCAN BARCODE"));
			article = send(device, "10.0.0.5:5012345678900:1");
			// Scanning the mug again shows the stock just recorded, proving the count of 7 was
			// stored for the site.
			assertTrue(article, article.contains("STOCK 7 "));
		}
		// The count must sit in a stock take for site 11, the default taken earlier.
		ResultSet rs = sc.connLocal.createStatement().executeQuery("select sta.stock_take_quantity, st.site_id from stock_take_article sta"
				+ " join stock_take st on st.stock_take_id = sta.stock_take_id where sta.article_id = 100");
		assertTrue(rs.next());
		assertEquals(7, rs.getInt(1));
		assertEquals(11, rs.getInt(2));
		// Each counted article's site stock equals its count and has one matching movement, all
		// with the same reason code: 7 for the mug and 3 for the bowl.
		rs = sc.connLocal.createStatement().executeQuery("select vas.vendor_article_id, vas.quantity, sm.quantity_accepted, sm.reason_code_domain_id"
				+ " from vendor_article_site vas join stock_movement sm on sm.article_id = vas.vendor_article_id and sm.site_id = vas.site_id"
				+ " where vas.site_id = 11 order by 1");
		for (int[] count : new int[][] {{100, 7}, {101, 3}}) {
			assertTrue(rs.next());
			assertEquals(count[0], rs.getInt(1));
			assertEquals(count[1], rs.getInt(2));
			assertEquals(count[1], rs.getInt(3));
			assertEquals(1123, rs.getInt(4));
		}
		// No third row, so the unknown code moved no stock.
		assertFalse(rs.next());
		// a count at the site chosen on the device (the web site, 10) is that site's, the shop's stays
		try (Socket device = new Socket("127.0.0.1", port)) {
			send(device, "10.0.0.6::F");
			send(device, "10.0.0.6:1234:1");
			// WEB is accepted as a site code and selects site 10, so this stock take is kept apart
			// from the shop's.
			assertTrue(send(device, "10.0.0.6:WEB:1").contains("1 STOCK TAKE"));
			send(device, "10.0.0.6:1:1");
			// Site 10 shows no mug stock yet, even though site 11 now holds 7.
			assertTrue(send(device, "10.0.0.6:5012345678900:1").contains("STOCK 0 "));
			send(device, "10.0.0.6:4:1");
			assertTrue(send(device, "10.0.0.6:5012345678900:1").contains("STOCK 4 "));
		}
		// One stock take per site, each with its own site stock and movement: 4 at site 10 and 7
		// still at site 11.
		rs = sc.connLocal.createStatement().executeQuery("select st.site_id, sta.stock_take_quantity, vas.quantity, sm.quantity_accepted"
				+ " from stock_take_article sta join stock_take st on st.stock_take_id = sta.stock_take_id"
				+ " join vendor_article_site vas on vas.vendor_article_id = 100 and vas.site_id = st.site_id"
				+ " join stock_movement sm on sm.article_id = 100 and sm.site_id = st.site_id where sta.article_id = 100 order by 1");
		for (int[] count : new int[][] {{10, 4}, {11, 7}}) {
			assertTrue(rs.next());
			assertEquals(count[0], rs.getInt(1));
			assertEquals(count[1], rs.getInt(2));
			assertEquals(count[1], rs.getInt(3));
			assertEquals(count[1], rs.getInt(4));
		}
		assertFalse(rs.next());
	}

	@Test
	public void countingASetMovesEachOfItsArticlesByItsQuantityInTheSetTimesTheCount() throws Exception {
		Statement stmt = sc.connLocal.createStatement();
		// a set (102) of two cups (103) and a saucer (104)
		for (int id = 102; id <= 104; id++) {
			stmt.executeUpdate("insert into article (article_id, article_type_domain_id, carriage_band_domain_id) values (" + id + ", 1010, 1500)");
			stmt.executeUpdate("insert into vendor_article (vendor_article_id, vendor_id, article_id, vendor_article_code, barcode, description, short_description,"
					+ " vat_code_domain_id, preferred_vendor_article_id, price, order_type_domain_id) values (" + id + ", 1, " + id + ", 'A" + id + "', '50123456" + id + "00',"
					+ " 'Item " + id + "', 'Item " + id + "', 1061, " + id + ", 3, 5050)");
		}
		// Header 900 ties the list to set article 102. The classification rows below make 103 and
		// 104 its members, with quantities 2 and 1 in the header-classification rows.
		stmt.executeUpdate("insert into list_class_hdr (list_class_hdr_id, object_id) values (900, 102)");
		stmt.executeUpdate("insert into list_class (list_class_id, list_class_hdr_id) values (900, 900)");
		for (int[] member : new int[][] {{103, 2}, {104, 1}}) {
			stmt.executeUpdate("insert into list_class_clsfn (list_class_id, object_id, list_class_type_domain_id, list_class_clsfn_domain_id) values (900, " + member[0] + ", 5102, 5150)");
			stmt.executeUpdate("insert into list_class_hdr_clsfn (list_class_hdr_clsfn_id, list_class_hdr_id, object_id, quantity) values (" + member[0] + ", 900, " + member[0] + ", " + member[1] + ")");
		}
		sc.connLocal.commit();
		try (Socket device = new Socket("127.0.0.1", port)) {
			send(device, "10.0.0.9::F");
			send(device, "10.0.0.9:1234:1");
			send(device, "10.0.0.9:WEB:1");
			send(device, "10.0.0.9:1:1");
			// The set's own barcode, built from the pattern above: 50123456 then 102 then 00.
			String article = send(device, "10.0.0.9:5012345610200:1");
			assertTrue(article, article.contains("Item 102"));
			// This count of 3 for the set is what each member's quantity is multiplied by: 2 × 3
			// and 1 × 3.
			assertTrue(send(device, "10.0.0.9:3:1").contains("SCAN BARCODE"));
		}
		// three sets: six cups and three saucers
		ResultSet rs = sc.connLocal.createStatement().executeQuery("select article_id, quantity_accepted, reason_code_domain_id from stock_movement"
				+ " where site_id = 10 and article_id in (103, 104) order by 1");
		for (int[] moved : new int[][] {{103, 6}, {104, 3}}) {
			assertTrue(rs.next());
			assertEquals(moved[0], rs.getInt(1));
			assertEquals(moved[1], rs.getInt(2));
			assertEquals(1123, rs.getInt(3));
		}
		// No other member movements at site 10, so each member was moved exactly once.
		assertFalse(rs.next());
	}

	@Test
	public void aDeviceLoggingOutLeavesTheOtherDevicesConsole() throws Exception {
		try (Socket device = new Socket("127.0.0.1", port)) {
			send(device, "10.0.0.7::F");
			send(device, "10.0.0.8::F");
			send(device, "10.0.0.7:1234:1");
			assertTrue(send(device, "10.0.0.7::2").contains("LOGGED OUT"));
		}
		HandheldScannerConsole other = null;
		// The console list must no longer hold the logged-out IP, while the other device's console
		// is still there and displayable.
		for (HandheldScannerConsole console : sc.stocktakeConsole) {
			assertFalse(console.getIpAddress().equals("10.0.0.7"));
			if (console.getIpAddress().equals("10.0.0.8"))
				other = console;
		}
		assertTrue(other != null && other.isDisplayable());
	}

	/** Sends one request and reads the screen sent back, "{:" + padded ip + ":" + screen + settings + "}". */
	private static String send(Socket device, String request) throws Exception {
		OutputStream out = device.getOutputStream();
		out.write(("{" + request + "}").getBytes());
		out.flush();
		InputStream in = device.getInputStream();
		StringBuilder screen = new StringBuilder();
		// Reads byte by byte up to the closing brace, which is not kept; each byte becomes one
		// char, so the screen is taken as single-byte text.
		for (int c = in.read(); c != '}'; c = in.read())
			screen.append((char) c);
		// Each reply ends with a carriage return after the brace, which must be consumed before
		// the next reply is read.
		assertEquals('\r', in.read());
		// The reply opens with "{:" and the padded ip, so the first ':' found from index 2 ends
		// the ip. After it come 8 × 16 = 128 screen characters and 10 of settings. For example, an
		// ip colon at index 17 in a 156-character buffer gives 156 − 17 − 1 − 10 = 128.
		assertEquals(16 * 8, screen.length() - screen.indexOf(":", 2) - 1 - 10);
		return screen.toString();
	}
}
