/*
 * Runs back office jobs through BOFrame against a Firebird company database that start builds once
 * and shares through the static frame and pm. start seeds two products, CODE100 and CODE101, a
 * channel, and a customer with a billing address. It also sets the properties for the label port
 * and the report gateway. Most tests pick rows in a LabelDialog and pass its buildInclusionList to
 * a BOFrame job, then check the returned rows, the files written, or what local servers
 * (EbayTradingServer, WebShop, BlackBoxServer) received. Rows a test commits stay for the tests
 * that run after it.
 */
package co.obvanex.ui.backoffice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ebay.soap.eBLBaseComponents.ItemType;

import blackbox.BlackBoxServer;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.helpers.ReportsHelper;
import co.obvanex.model.website.WebShop;
import co.obvanex.persistence.Cards;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.utils.StockImporter;
import co.obvanex.testsupport.TestWorkDir;
import co.obvanex.ui.backoffice.report.LabelDialog;
import co.obvanex.ui.backoffice.stockedit.MultiChannelAttributesTabPanel;
import co.obvanex.ui.till.PoSFrame;
import ebaytrading.EbayTradingServer;

/**
 * Back office jobs as the menu items run them on the window BOFrame.main opens, with the rows
 * chosen in the dialog the menu item shows.
 */
public class BOFrameTest {

	/**
	 * Shared by all tests and built only after the seed rows are committed.
	 */
	static BOFrame frame;
	static PersistenceManager pm;

	@BeforeClass
	public static void start() throws Exception {
		// The label printer's output is read back from comm/COM2.out in
		// customerLabelsCarryTheChosenCustomersAddresses.
		System.setProperty("comm.ports", "COM2"); // the label printer
		// the company's database, named as the hosted report gateway finds it: by the company's name
		File company = new File("backoffice/DEMO.FDB").getAbsoluteFile();
		// createFirebird writes backoffice.fdb in the working directory, so the folder must exist
		// before the file is moved into it as DEMO.FDB.
		company.getParentFile().mkdirs();
		// REPLACE_EXISTING lets a second run overwrite the DEMO.FDB left by the first.
		Files.move(TestWorkDir.createFirebird("backoffice").toPath(), company.toPath(), StandardCopyOption.REPLACE_EXISTING);
		TestWorkDir.writeSettings(company);
		// the web server's settings: the gateway's company databases, its site's folder
		System.setProperty("reportgateway.database.url", "jdbc:firebirdsql:localhost/3050:" + company.getParent() + "/");
		// Also the folder that aHostedReportIsRunByTheGatewayOnTheChosenRows serves with
		// WebShop("backoffice_t").
		System.setProperty("cloudreports.website.path", new File("backoffice_t").getAbsolutePath() + "/");
		// comm and formats hold the device settings and label formats the jobs read.
		TestWorkDir.copyExample("comm", "formats");
		pm = PoSFrame.startPersistenceManager();
		Statement stmt = pm.getConnection().createStatement();
		// Two products: for id 101 this inserts code CODE101, description Product 101, price 4.50,
		// preferred supplier row 101 (itself), and a classification row that links it.
		for (int id = 100; id <= 101; id++) {
			stmt.executeUpdate("insert into article (article_id, article_type_domain_id) values (" + id + ", 1010)");
			stmt.executeUpdate("insert into vendor_article (vendor_article_id, vendor_id, article_id, vendor_article_code, short_description, vat_code_domain_id,"
					+ " preferred_vendor_article_id, price) values (" + id + ", 1, " + id + ", 'CODE" + id + "', 'Product " + id + "', 1061, " + id + ", 4.50)");
			stmt.executeUpdate("insert into vendor_article_clsfn (vendor_article_clsfn_id, vendor_article_id1, vendor_article_id2) values (" + id + ", 1, " + id + ")");
			// the ids taken, past the generators the importer draws from
			stmt.executeQuery("select gen_id(gen_article_id, 1), gen_id(gen_vendor_article_id, 1) from rdb$database").next();
		}
		// Channel 1 is the one theAmazonAttributesEditedAreSaved opens and queries.
		stmt.executeUpdate("insert into channel (channel_id, channel_name) values (1, 'Amazon')");
		// Account reference EX001 is the first text line expected on each customer label.
		stmt.executeUpdate("insert into customer (customer_id, name, account_ref) values (100, 'Jo Example', 'EX001')");
		stmt.executeUpdate("insert into address (address_id, address_line1, address_line3, post_code) values (100, '1 High Street', 'Newtown', 'NT1 1AA')");
		// the customer's billing address, as the order importer and the web shop store it
		stmt.executeUpdate("insert into address_clsfn (address_clsfn_id, object_id, address_id, address_type_domain_id, address_clsfn_domain_id) values (100, 100, 100, 1051, 1071)");
		// A single commit for all seed rows, so other connections, such as the report gateway's,
		// can read them.
		pm.getConnection().commit();
		frame = new BOFrame(pm);
	}

	/**
	 * Nothing is selected here, so buildInclusionList covers both products; tests select row 1 to
	 * narrow it to CODE101, since CODE100 lists first.
	 */
	private static LabelDialog productsDialog() throws Exception {
		LabelDialog dialog = new LabelDialog(frame, "Products", new JPanel());
		dialog.list(pm, BOFrame.LIST_SQL[0]);
		return dialog;
	}

	@Test
	public void aReportOfTheCatalogueIsWrittenAsAPdf() throws Exception {
		File pdf = new File("article-listing.pdf");
		Calendar from = Calendar.getInstance();
		from.add(Calendar.MONTH, -1);
		LabelDialog dialog = productsDialog();

		// The last argument false writes the PDF locally and returns the rows; the hosted report
		// test passes true instead.
		Pair result = frame.runReport("Article Listing", ReportsHelper.REPORT_OUTPUT_PDF, from.getTime(), new Date(), dialog.buildInclusionList(pm),
				pdf.getAbsolutePath(), false);

		// Two rows, one per product, because no row was selected.
		assertEquals(2, ((Vector) result.get(1)).size());
		assertTrue(((Vector) result.get(1)).toString(), ((Vector) result.get(1)).toString().contains("CODE101"));
		// ISO_8859_1 maps each byte to one character, so the binary file can be checked for its
		// header as text.
		assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
	}

	@Test
	public void aReportToTodayTakesTodaysSales() throws Exception {
		Statement stmt = pm.getConnection().createStatement();
		// A sale of two of product 100 today; it is committed and stays in the database for later
		// tests.
		stmt.executeUpdate("insert into transaction_hdr (transaction_id, transaction_date, till_id, transaction_type_domain_id, exchange_rate, till_operator_id) values (920, current_timestamp, 11, 1030, 1, 1)");
		stmt.executeUpdate("insert into transaction_line (transaction_line_id, transaction_id, transaction_line_type_domain_id, vendor_article_id, quantity, payment_received_def_currency, vat_received_def_currency, purchase_price, discount_amount)"
				+ " values (921, 920, 1000, 100, 2, 9, 1.50, 2, 0)");
		pm.commit();
		// the dialog's dates, parsed as midnight
		Date today = new java.text.SimpleDateFormat(BOFrame.DATE_FORMAT).parse(new java.text.SimpleDateFormat(BOFrame.DATE_FORMAT).format(new Date()));

		// from and to are both today's midnight, and the report still takes the sale made today;
		// one row is expected.
		Pair result = frame.runReport("Article Sales Report - Summary by Category", ReportsHelper.REPORT_OUTPUT_PDF, today, today, productsDialog().buildInclusionList(pm),
				new File("sales-today.pdf").getAbsolutePath(), false);

		assertEquals(1, ((Vector) result.get(1)).size());
	}

	@Test
	public void shelfCardsAreMadeForTheChosenProductsOnly() throws Exception {
		LabelDialog dialog = productsDialog();
		// Selects only the second row, CODE101.
		dialog.getTable().setRowSelectionInterval(1, 1);

		ArrayList cards = frame.printCards(dialog, new Cards().getCardNames()[0], dialog.buildInclusionList(pm));

		assertEquals(1, cards.size());
		// Element 1 of each card row holds the product code.
		assertEquals("CODE101", ((ArrayList) cards.get(0)).get(1));
	}

	@Test
	public void theAmazonAttributesEditedAreSaved() throws Exception {
		// The minimal schemas give the attribute panel exactly one field, Product.Brand.
		File xsd = new File("formats/channels/Amazon/xsd");
		xsd.mkdirs();
		String schema = "<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">";
		Files.write(new File(xsd, "amzn-base.xsd").toPath(), (schema + "</xsd:schema>").getBytes(StandardCharsets.UTF_8));
		Files.write(new File(xsd, "Product.xsd").toPath(), (schema + "<xsd:element name=\"Product\"><xsd:complexType><xsd:sequence>"
				+ "<xsd:element name=\"Brand\" type=\"xsd:string\"/></xsd:sequence></xsd:complexType></xsd:element></xsd:schema>")
				.getBytes(StandardCharsets.UTF_8));
		// Vendor article 100 on channel 1, as queried below.
		MultiChannelAttributesTabPanel attributes = frame.openAmazonAttributes(100, 1);

		// Sets every text input in every row panel, which here is just the Brand field.
		for (java.awt.Component row : attributes.getComponents())
			for (java.awt.Component input : ((JPanel) row).getComponents())
				if (input instanceof JTextComponent)
					((JTextComponent) input).setText("Acme");
		attributes.save();

		// The attribute name is stored as a domain id, so it is joined to domain_data to read its
		// description.
		ResultSet rs = pm.getConnection().createStatement().executeQuery("select dd.domain_description, a.article_attrib_value from vendor_article_chan_attribs a"
				+ " join domain_data dd on dd.domain_id = a.article_attrib_name where a.vendor_article_id = 100 and a.channel_id = 1");
		assertTrue(rs.next());
		assertEquals("Product.Brand", rs.getString(1));
		assertEquals("Acme", rs.getString(2));
	}

	@Test
	public void customerLabelsCarryTheChosenCustomersAddresses() throws Exception {
		// Deleted first, so the file holds only what this test sends.
		File port = new File("comm/COM2.out");
		Files.deleteIfExists(port.toPath());
		LabelDialog dialog = new LabelDialog(frame, "Customers", new JPanel());
		// LIST_SQL[1] lists customers; with no selection, the one customer is taken.
		dialog.list(pm, BOFrame.LIST_SQL[1]);

		// Two copies of one customer's label give one entry in the list returned.
		assertEquals(1, frame.printCustomerLabels(dialog, "Address89x36.", dialog.buildInclusionList(pm), 2).size());

		// each copy: the account reference, the name, the address with its blank lines moved last, then the blank special instructions
		String label = "?\nEX001\nJo Example\n1 High Street\nNewtown\nNT1 1AA\n \n \n \n \n \n \n \nP1\n";
		String sent = new String(Files.readAllBytes(port.toPath()), StandardCharsets.ISO_8859_1);
		// The output is checked whole: its fixed opening, then the label text twice (once per
		// copy), then the fixed closing.
		assertTrue(sent, sent.startsWith("FK\"GCFORM\"") && sent.endsWith("FR\"GCFORM\"\n" + label + label + "JF\n"));
	}

	@Test(timeout = 120000)
	public void aProductIsListedOnEbayOnceForEachInStockAndItsResultShown() throws Exception {
		// Port 0 picks a free port; ic.ini below points the back office at getUrl().
		EbayTradingServer ebay = EbayTradingServer.start(0);
		Files.write(new File("ic.ini").toPath(), ("EbayApiServerUrl=" + ebay.getUrl()).getBytes(StandardCharsets.UTF_8));
		// The check below expects {ArticleTitle} to become the short description, Product 100.
		Files.write(new File("ebaytemplate.html").toPath(), "<h1>{ArticleTitle}</h1>{ArticleDescription}".getBytes(StandardCharsets.UTF_8));
		// Two in stock at site 11, so two listings of quantity one are expected.
		pm.getConnection().createStatement().executeUpdate("insert into vendor_article_site (vendor_article_site_id, vendor_article_id, site_id, quantity) values (100, 100, 11, 2)");
		pm.commit();
		LabelDialog dialog = productsDialog();
		dialog.getTable().setRowSelectionInterval(0, 0);
		// Written by the user thread and read only after join.
		final Window[] result = new Window[1];
		// listOnEbay blocks on its modal dialogs, so a second thread answers them.
		Thread user = new Thread(() -> {
			try {
				// yes to the listing fee, then More Info on the result
				for (String title : new String[] { "List Items on eBay", "eBay Listing Result" }) {
					// Polls every 100 ms; the test's timeout bounds the wait.
					while ((result[0] = showing(title)) == null)
						Thread.sleep(100);
					Thread.sleep(500); // the pane clears its value when it handles its shown event: answer after that
					Container content = ((JDialog) result[0]).getContentPane();
					// The content pane is either the JOptionPane itself or holds it as its first
					// component.
					final JOptionPane message = (JOptionPane) (content instanceof JOptionPane ? content : content.getComponent(0));
					SwingUtilities.invokeAndWait(() -> {
						// With no custom options the pane has its default buttons, so YES is set
						// as its value; otherwise the first custom button, More Info, is clicked.
						if (message.getOptions() == null)
							message.setValue(JOptionPane.YES_OPTION);
						else
							((JButton) message.getOptions()[0]).doClick();
					});
				}
				// Left holding the results window for the checks after join.
				result[0] = showing("eBay Listing Results");
			} catch (Exception e) {
			}
		});
		user.start();

		// The token must match the one given to getListing, and 45220 is the category checked on
		// each item.
		frame.listOnEbay(dialog, dialog.buildInclusionList(pm), "bo-token", 45220, false);
		user.join();

		// an auction of one for each in stock, at the price, in the category, on the page of the template
		Matcher ids = Pattern.compile("<Id>(\\d+)</Id>").matcher(new String(Files.readAllBytes(new File("ebayReceive.xml").toPath()), StandardCharsets.UTF_8));
		// Exactly two ids: the loop finds two, and assertFalse after it rules out a third.
		for (int i = 0; i < 2; i++) {
			assertTrue(ids.find());
			ItemType item = ebay.getListing("bo-token", ids.group(1));
			assertEquals("Product 100", item.getTitle());
			assertEquals(1, (int) item.getQuantity());
			assertEquals(4.50, item.getStartPrice().getValue(), 0.001);
			assertEquals("45220", item.getPrimaryCategory().getCategoryID());
			assertTrue(item.getDescription(), item.getDescription().startsWith("<h1>Product 100</h1>"));
		}
		assertFalse(ids.find());
		// The results table sits in a scroll pane that is the first child of the window's content
		// pane.
		JTable results = (JTable) ((JScrollPane) ((JPanel) ((EbayResultsFrame) result[0]).getContentPane()).getComponent(0)).getViewport().getView();
		assertEquals(1, results.getRowCount());
		assertEquals("CODE100", results.getValueAt(0, 0));
		// Column 3 holds the quantity listed, the 2 in stock.
		assertEquals("2", results.getValueAt(0, 3).toString());
		assertEquals("Success", results.getValueAt(0, 4));
		ebay.stop();
	}

	@Test(timeout = 180000)
	public void aFullUploadTakesTheImportedCategoriesAndTheirProductsToTheWebShop() throws Exception {
		// the upload's scripts in the working directory, as example/ has them
		TestWorkDir.copyExample("internet_schema_alter.sql", "internet_schema_drop.sql");
		// Named like SoapHost's databases, from the project path's hash, so checkouts on one
		// machine don't share it.
		String web = "bo_web_" + Integer.toHexString(TestWorkDir.PROJECT.getAbsolutePath().hashCode());
		// the web shop over a web database made by create-mysql.sh alone
		WebShop shop = new WebShop(web, false);
		try {
			// Website 1 names the web database, so the upload sends to it.
			pm.getConnection().createStatement().executeUpdate("update website set db_name = '" + web + "' where website_id = 1");
			pm.commit();
			// A tab-separated header and one row: supplier Pot Supplies with code POT-S7 at 9.00,
			// our code POT7 "Tea pot" at 18.00 in category Kitchen, and 3 in stock at site 11.
			new StockImporter().importStock(pm, null, "vendor:vendor_description\tour_supplier:vendor_article_code\tour_supplier:price\tus:vendor_article_code"
					+ "\tus:short_description\tus:price\tus:website_categories\tsite:11:quantity\nPot Supplies\tPOT-S7\t9.00\tPOT7\tTea pot\t18.00\tKitchen\t3\n",
					new JTextArea(), false, new Hashtable<String, Object>());

			// The true argument selects the full upload the comment below relies on.
			frame.uploadToWebsite(1, "obvanex", "obvanex", true);

			// the shop runs on the website row sent: its home page's menu leads through the web shop (9),
			// which the full update keeps, to the category and the product, open without an account
			String page = shop.shopper().get("");
			page = shop.get(menuLink(page, "Web Shop"));
			page = shop.get(menuLink(page, "Kitchen"));
			// Groups 2 and 3 capture the pid and id that addToBasket needs.
			Matcher product = Pattern.compile("href=\"(tea-pot\\.ir\\?pid=(\\d+)&id=(\\d+))\"").matcher(page);
			assertTrue(page, product.find());
			assertTrue(shop.get(product.group(1)).contains("<h1>Tea pot</h1>"));
			// and bought with the demo payment
			shop.addToBasket(Integer.parseInt(product.group(2)), Integer.parseInt(product.group(3)), 1);
			shop.register("new@localhost");
			Map<String, String> payment = shop.checkout("confirm.jsp?del=" + shop.deliveryAddress());
			// 18.00 is the price from the import, for a basket of one.
			assertEquals("18.00", payment.get("amount"));
			assertTrue(shop.callback(payment, "Y").contains("Thank you for your order"));
		} finally {
			// Stopped in finally, so a failed check doesn't leave the shop running.
			shop.stop();
		}
	}

	/** The link of the menu's entry named label. */
	private static String menuLink(String page, String label) {
		// The label is used as regex text, so it matches only while it has no regex
		// metacharacters; the space before ">" matches the markup exactly.
		Matcher link = Pattern.compile("<a class=\"menubutton\" href=\"([^\"]*)\" >" + label + "</a>").matcher(page);
		assertTrue(page, link.find());
		return link.group(1);
	}

	@Test(timeout = 60000)
	public void barcodeConnectLooksABarcodeUpAndImportsTheProductChosenPastItsLicence() throws Exception {
		// the Barcode Connect service's stand-in with the products of example/, reached through http.proxyHost
		TestWorkDir.copyExample("blackbox.txt");
		BlackBoxServer service = new BlackBoxServer(0, new File("blackbox.txt"));
		// The look-ups go through the proxy settings to the local server's port.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + service.getPort());
		try {
			Statement stmt = pm.getConnection().createStatement();
			// Two suppliers; the import below is expected to pick BST001's offer.
			stmt.executeUpdate("insert into vendor (vendor_id, vendor_code, vendor_description, blackbox_ref) values (50, 'ACME', 'Acme Supplies', 'ACM001')");
			stmt.executeUpdate("insert into vendor (vendor_id, vendor_code, vendor_description, blackbox_ref) values (51, 'BEST', 'Best Wholesale', 'BST001')");
			pm.commit();

			// the menu's look-up, through the licence check: this machine holds no licence for it
			frame.blackBox.populateBlackBox(pm, "5012345678900", null, null, false, true);
			// An empty label means the look-up stopped at the licence check.
			assertEquals("", frame.blackBox.getNumberFoundLabel().getText());

			// past the check: each barcode's products are offered, none for an unknown one
			frame.blackBox.buildBlackBoxHTMLPanel(pm, "5012345678917", null, false);
			// 5012345678917 has one product, 5099999999999 none, and 5012345678900 two.
			assertEquals("1 item in Barcode Connect", frame.blackBox.getNumberFoundLabel().getText());
			frame.blackBox.buildBlackBoxHTMLPanel(pm, "5099999999999", null, false);
			assertEquals("0 items in Barcode Connect", frame.blackBox.getNumberFoundLabel().getText());
			frame.blackBox.buildBlackBoxHTMLPanel(pm, "5012345678900", null, false);
			assertEquals("2 items in Barcode Connect", frame.blackBox.getNumberFoundLabel().getText());
			// The results dialog shown by the last look-up, the one with two offers.
			JPanel panel = (JPanel) ((JDialog) showing("Barcode Connect Results")).getContentPane();
			JTable offers = (JTable) ((JScrollPane) panel.getComponent(0)).getViewport().getView();
			assertEquals("Green jug 1 litre", offers.getValueAt(1, 1));

			// Import takes the one chosen, and locks its download for this company's till
			SwingUtilities.invokeAndWait(() -> {
				// Selection and click run on the event thread, and the import starts from the
				// first button of the second panel.
				offers.setRowSelectionInterval(1, 1);
				((JButton) ((JPanel) panel.getComponent(1)).getComponent(0)).doClick();
			});
			// The import ends asynchronously, so this polls until the lock appears; the timeout
			// bounds the wait.
			while (service.getLock("5012345678900", "BST001") == null)
				Thread.sleep(100);
			assertEquals("DEMO\tTILL1", service.getLock("5012345678900", "BST001"));
			// Reads our product JUG9B together with its preferred supplier row and that supplier's
			// reference.
			ResultSet rs = pm.getConnection().createStatement().executeQuery("select us.price, s.price, s.barcode, v.blackbox_ref from vendor_article us"
					+ " join vendor_article s on s.vendor_article_id = us.preferred_vendor_article_id join vendor v on v.vendor_id = s.vendor_id where us.vendor_article_code = 'JUG9B'");
			assertTrue(rs.next());
			// 6.99 is our selling price and 2.95 the supplier's price on the preferred row.
			assertEquals(6.99, rs.getDouble(1), 0.001);
			assertEquals(2.95, rs.getDouble(2), 0.001);
			assertEquals("5012345678900", rs.getString(3));
			assertEquals("BST001", rs.getString(4));
		} finally {
			System.clearProperty("http.proxyHost");
			service.stop();
		}
	}

	/**
	 * Returns the first showing JDialog whose title is exactly title, or null if there is none.
	 */
	private static Window showing(String title) {
		for (Window w : Window.getWindows())
			if (w.isShowing() && w instanceof JDialog && title.equals(((JDialog) w).getTitle()))
				return w;
		return null;
	}

	@Test(timeout = 180000)
	public void aHostedReportIsRunByTheGatewayOnTheChosenRows() throws Exception {
		// Serves the backoffice_t folder set as cloudreports.website.path in start.
		WebShop web = new WebShop("backoffice_t");
		try {
			web.https("www.posvendor.example");
			LabelDialog dialog = productsDialog();
			dialog.getTable().setRowSelectionInterval(1, 1);

			// With the last argument true, the report goes to the gateway and runReport returns
			// null at once.
			assertNull(frame.runReport("Article Listing", ReportsHelper.REPORT_OUTPUT_PDF, new Date(), new Date(), dialog.buildInclusionList(pm), null, true));
			// polled until the gateway has it, then opened from the gateway
			for (int i = 0; i < 900 && ReportsHelper.reportsPending > 0; i++)
				Thread.sleep(100);
			// Up to 900 polls of 100 ms, 90 seconds in all, for reportsPending to reach zero.
			assertEquals(0, ReportsHelper.reportsPending);
			String request = new String(Files.readAllBytes(new File("reportrequest_send.txt").toPath()), StandardCharsets.UTF_8);
			File pdf = new File("hosted.pdf");
			// (?s) lets .* span lines; for "...REPORTFILENAME=abc.pdf&..." the file name taken is
			// "abc.pdf".
			try (InputStream in = new URL("https://www.posvendor.example/reportgateway/reports/" + request.replaceAll("(?s).*REPORTFILENAME=([^&]*)&.*", "$1")).openStream()) {
				Files.copy(in, pdf.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			try (PDDocument doc = PDDocument.load(pdf)) {
				String text = new PDFTextStripper().getText(doc);
				// Only CODE101 appears, because only row 1 was selected.
				assertTrue(text, text.contains("Our Company CODE101 CODE101 4.50 Product 101") && !text.contains("CODE100"));
			}
		} finally {
			web.stop();
		}
	}
}
