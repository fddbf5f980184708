package co.obvanex.ui.backoffice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

import org.junit.BeforeClass;
import org.junit.Test;

import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.helpers.ReportsHelper;
import co.obvanex.persistence.Cards;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.testsupport.TestWorkDir;
import co.obvanex.ui.backoffice.report.LabelDialog;
import co.obvanex.ui.backoffice.stockedit.MultiChannelAttributesTabPanel;
import co.obvanex.ui.till.PoSFrame;

/**
 * Back office jobs as the menu items run them on the window BOFrame.main opens, with the rows
 * chosen in the dialog the menu item shows.
 */
public class BOFrameTest {

	static BOFrame frame;
	static PersistenceManager pm;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("comm.ports", "COM2"); // the label printer
		TestWorkDir.writeSettings(TestWorkDir.createFirebird("backoffice"));
		TestWorkDir.copyExample("comm", "formats");
		pm = PoSFrame.startPersistenceManager();
		Statement stmt = pm.getConnection().createStatement();
		for (int id = 100; id <= 101; id++) {
			stmt.executeUpdate("insert into article (article_id, article_type_domain_id) values (" + id + ", 1010)");
			stmt.executeUpdate("insert into vendor_article (vendor_article_id, vendor_id, article_id, vendor_article_code, short_description, vat_code_domain_id,"
					+ " preferred_vendor_article_id, price) values (" + id + ", 1, " + id + ", 'CODE" + id + "', 'Product " + id + "', 1061, " + id + ", 4.50)");
			stmt.executeUpdate("insert into vendor_article_clsfn (vendor_article_clsfn_id, vendor_article_id1, vendor_article_id2) values (" + id + ", 1, " + id + ")");
		}
		stmt.executeUpdate("insert into channel (channel_id, channel_name) values (1, 'Amazon')");
		stmt.executeUpdate("insert into customer (customer_id, name, account_ref) values (100, 'Jo Example', 'EX001')");
		stmt.executeUpdate("insert into address (address_id, address_line1, address_line3, post_code) values (100, '1 High Street', 'Newtown', 'NT1 1AA')");
		stmt.executeUpdate("insert into address_clsfn (address_clsfn_id, object_id, address_id, address_type_domain_id, address_clsfn_domain_id) values (100, 100, 100, 1050, 1071)");
		pm.getConnection().commit();
		frame = new BOFrame(pm);
	}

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

		Pair result = frame.runReport("Article Listing", ReportsHelper.REPORT_OUTPUT_PDF, from.getTime(), new Date(), dialog.buildInclusionList(pm),
				pdf.getAbsolutePath());

		assertEquals(2, ((Vector) result.get(1)).size());
		assertTrue(((Vector) result.get(1)).toString(), ((Vector) result.get(1)).toString().contains("CODE101"));
		assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
	}

	@Test
	public void shelfCardsAreMadeForTheChosenProductsOnly() throws Exception {
		LabelDialog dialog = productsDialog();
		dialog.getTable().setRowSelectionInterval(1, 1);

		ArrayList cards = frame.printCards(dialog, new Cards().getCardNames()[0], dialog.buildInclusionList(pm));

		assertEquals(1, cards.size());
		assertEquals("CODE101", ((ArrayList) cards.get(0)).get(1));
	}

	@Test
	public void theAmazonAttributesEditedAreSaved() throws Exception {
		File xsd = new File("formats/channels/Amazon/xsd");
		xsd.mkdirs();
		String schema = "<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">";
		Files.write(new File(xsd, "amzn-base.xsd").toPath(), (schema + "</xsd:schema>").getBytes(StandardCharsets.UTF_8));
		Files.write(new File(xsd, "Product.xsd").toPath(), (schema + "<xsd:element name=\"Product\"><xsd:complexType><xsd:sequence>"
				+ "<xsd:element name=\"Brand\" type=\"xsd:string\"/></xsd:sequence></xsd:complexType></xsd:element></xsd:schema>")
				.getBytes(StandardCharsets.UTF_8));
		MultiChannelAttributesTabPanel attributes = frame.openAmazonAttributes(100, 1);

		for (java.awt.Component row : attributes.getComponents())
			for (java.awt.Component input : ((JPanel) row).getComponents())
				if (input instanceof JTextComponent)
					((JTextComponent) input).setText("Acme");
		attributes.save();

		ResultSet rs = pm.getConnection().createStatement().executeQuery("select dd.domain_description, a.article_attrib_value from vendor_article_chan_attribs a"
				+ " join domain_data dd on dd.domain_id = a.article_attrib_name where a.vendor_article_id = 100 and a.channel_id = 1");
		assertTrue(rs.next());
		assertEquals("Product.Brand", rs.getString(1));
		assertEquals("Acme", rs.getString(2));
	}

	@Test
	public void customerLabelsCarryTheChosenCustomersAddresses() throws Exception {
		File port = new File("comm/COM2.out");
		Files.deleteIfExists(port.toPath());
		LabelDialog dialog = new LabelDialog(frame, "Customers", new JPanel());
		dialog.list(pm, BOFrame.LIST_SQL[1]);

		assertEquals(1, frame.printCustomerLabels(dialog, "Address89x36.", dialog.buildInclusionList(pm), 2).size());

		// each copy: the account reference, the name, the address with its blank lines moved last, then the blank special instructions
		String label = "?\nEX001\nJo Example\n1 High Street\nNewtown\nNT1 1AA\n \n \n \n \n \n \n \nP1\n";
		String sent = new String(Files.readAllBytes(port.toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(sent, sent.startsWith("FK\"GCFORM\"") && sent.endsWith("FR\"GCFORM\"\n" + label + label + "JF\n"));
	}
}
