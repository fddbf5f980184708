/*
 * Sets up a simulated label printer on COM2, copies the example formats and adds one article, then
 * drives ReportsHelper's label and card generators. All but the last test select the article
 * through selectArticle; the last passes its rows directly. Printer output is read back from the
 * captured COM2.out, and A4 labels and cards from the PDFs written under reports.
 */
package co.obvanex.model.utils.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import co.obvanex.persistence.A4Labels;
import co.obvanex.persistence.Cards;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.testsupport.TestWorkDir;
import co.obvanex.ui.datanavigation.SelectionTable;

public class LabelsTest {

	private static PersistenceManager pm;

	@BeforeClass
	public static void start() throws Exception {
		// the label printer on COM2 (example/'s LabelPrinterSettings): it acknowledges the set-up and each printed label, and stores the form
		System.setProperty("comm.ports", "COM2");
		// Cleared so COM2.out holds only this run's output.
		FileUtils.deleteDirectory(new File("comm"));
		new File("comm").mkdirs();
		Files.write(new File("comm/COM2.replies").toPath(), "55 53 31 0A = 06\n46 45 0A = 13 11\n50 31 0A = 06\n".getBytes());
		FileUtils.copyDirectory(new File(TestWorkDir.PROJECT, "example/formats"), new File("formats"));
		pm = TestWorkDir.startLocal("labels");

		Statement stmt = pm.getConnection().createStatement();
		stmt.executeUpdate("insert into vendor (vendor_id, vendor_code, vendor_description, vat_code_domain_id) values (2, 'ACME', 'Acme Supplies', 1061)");
		stmt.executeUpdate("insert into article (article_id, article_type_domain_id, carriage_band_domain_id) values (101, 1010, 1500)");
		stmt.executeUpdate("insert into vendor_article (vendor_article_id, vendor_id, article_id, vendor_article_code, description, short_description, vat_code_domain_id, preferred_vendor_article_id, price, order_type_domain_id)"
				+ " values (101, 2, 101, 'CODE101', 'Blue Widget', 'Blue Widget', 1061, 101, 12.5, 5050)");
		stmt.close();
		pm.commit();
	}

	/**
	 * One selection row for vendor article 101; the int returned is what the generators take as
	 * their selection.
	 */
	private static int selectArticle() throws Exception {
		SelectionTable table = new SelectionTable();
		Vector rows = new Vector();
		rows.add(new Vector(Arrays.asList(101)));
		table.populateTable(rows, new Vector(Arrays.asList("VENDOR_ARTICLE_ID")), null);
		return ReportsHelper.buildTempTableInclusionList(pm, table, true, false, false);
	}

	@Test
	public void productLabelsGoToTheLabelPrinter() throws Exception {
		ArrayList rows = ReportsHelper.generateProductLabels(null, pm, "Shelf38x25.", null, 0, 0, selectArticle(), null, null, null, null,
				false, false, false, false, 2, 0, false, 0, 0, 8);
		assertEquals(1, rows.size());
		// the labels print on their own thread; it records a finished run
		for (int i = 0; i < 100 && !"-1".equals(pm.getSystemPreferences().getValue("LastLabelPrintRunErrorLine")); i++) {
			Thread.sleep(200);
		}
		assertEquals("-1", pm.getSystemPreferences().getValue("LastLabelPrintRunErrorLine"));
		String sent = new String(Files.readAllBytes(new File("comm/COM2.out").toPath()), StandardCharsets.ISO_8859_1);
		// the form is stored and recalled, then two labels with the price, the description and the code
		assertTrue(sent, sent.contains("FE\nFR\"GCFORM\"\n?\n  # 12.50\nBlue Widget         \n"));
		// A limit of −1 keeps a trailing empty piece, so pieces minus one counts every separator,
		// here two labels.
		assertEquals(2, sent.split("\nCODE10\nP1\n", -1).length - 1);
	}

	@Test
	public void a4LabelsAndShelfCardsAreWrittenToPdf() throws Exception {
		ArrayList rows = ReportsHelper.generateA4Labels(null, pm, A4Labels.A4LABELS_NAME[1], "helvetica", 12, 3, 4, 0, 0, 0, null, 0, 0,
				selectArticle(), null, null, null, null, false, false, false, false, 3, false, false, 0, false, false);
		assertEquals(1, rows.size());
		// three labels of code, barcode, description and price
		List<String> lines = ReportsHelperTest.pdfLines(new File("reports/A4Labels1.pdf"));
		// The barcodes draw no text, so each label yields three lines.
		assertEquals(Arrays.asList("CODE101", "Blue Widget", "GBP 12.50", "CODE101", "Blue Widget", "GBP 12.50", "CODE101", "Blue Widget", "GBP 12.50"), lines);

		rows = ReportsHelper.generateCards(null, pm, Cards.CARD_NAME[0], "helvetica", 12, 2, 6, 0, 0, null, 0, 0, selectArticle(), null, null,
				null, null, false, false, false, false, 2, false);
		assertEquals(1, rows.size());
		// two cards side by side
		assertEquals(Arrays.asList("CODE101 CODE101", "Blue Widget Blue Widget", "GBP 12.50 GBP 12.50"), ReportsHelperTest.pdfLines(new File("reports/cards1.pdf")));
	}

	@Test
	public void goodsInCardsSumTheMovementsOfAnArticleAndShowItsSiteStock() throws Exception {
		Statement stmt = pm.getConnection().createStatement();
		// Two accepted movements of 2 and 3, which the card sums to 5.
		stmt.executeUpdate("insert into stock_movement (stock_movement_id, article_id, quantity_accepted, reason_code_domain_id, updated_on) values (1, 101, 2, 1120, current_timestamp)");
		stmt.executeUpdate("insert into stock_movement (stock_movement_id, article_id, quantity_accepted, reason_code_domain_id, updated_on) values (2, 101, 3, 1120, current_timestamp)");
		stmt.executeUpdate("insert into vendor_article_site (vendor_article_site_id, vendor_article_id, site_id, quantity) values (1, 101, " + pm.getSiteId() + ", 4)");
		// Six more at the next site id, which the card must leave out, showing only this site's 4.
		stmt.executeUpdate("insert into vendor_article_site (vendor_article_site_id, vendor_article_id, site_id, quantity) values (2, 101, " + (pm.getSiteId() + 1) + ", 6)");
		// The range runs from the epoch to a day ahead, so movements stamped now fall inside.
		ArrayList rows = ReportsHelper.generateCards(null, pm, Cards.CARD_NAME[1], "helvetica", 12, 2, 6, 0, 0, null, 0, 0, selectArticle(),
				new java.sql.Timestamp(0), new java.sql.Timestamp(System.currentTimeMillis() + 86400000L), null, null, false, false, false, false, 0, false);
		// Rolled back so the movements and site stock do not reach the other tests.
		pm.rollback();
		assertEquals(1, rows.size());
		// Column 0 holds 2 + 3 = 5, and column 4 the price with this site's stock in brackets.
		assertEquals(5, ((Number) ((List) rows.get(0)).get(0)).intValue());
		assertEquals("GBP 12.50  (4)", ((List) rows.get(0)).get(4));
	}

	@Test
	public void theLabelsOfAPartGridRowArePrintedWhenTheLastRowHasNoCopies() throws Exception {
		ArrayList rows = new ArrayList();
		rows.add(new ArrayList(Arrays.asList(2, "CODE101", "Blue Widget")));
		// The second row asks for no copies.
		rows.add(new ArrayList(Arrays.asList(0, "CODE102", "Red Widget")));

		ReportsHelper.generateA4Labels(null, pm, A4Labels.A4LABELS_NAME[1], "helvetica", 12, 3, 4, 0, 0, 0, rows, 0, 0, 0, null, null, null, null,
				false, false, false, false, 0, false, false, 0, false, false);

		// Only the first row's two labels are printed, even though they fill just part of a grid
		// row.
		assertEquals(Arrays.asList("CODE101", "Blue Widget", "CODE101", "Blue Widget"), ReportsHelperTest.pdfLines(new File("reports/A4Labels1.pdf")));
	}
}
