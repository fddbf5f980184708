/*
 * Loads a local database with one article and sale 700 of two units, then has PluginTillDocuments
 * render the Invoice document listed for TILL into a PDF and reads its text back line by line with
 * PDFBox.
 */
package co.obvanex.model.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.BeforeClass;
import org.junit.Test;

import co.obvanex.persistence.PersistenceManager;
import co.obvanex.testsupport.TestWorkDir;

public class PluginTillDocumentsTest {

	private static PersistenceManager pm;

	@BeforeClass
	public static void start() throws Exception {
		// Document definitions are read from formats, so they are copied in before any call.
		FileUtils.copyDirectory(new File(TestWorkDir.PROJECT, "example/formats"), new File("formats"));
		pm = TestWorkDir.startLocal("tilldocs");
		Statement stmt = pm.getConnection().createStatement();
		stmt.executeUpdate("insert into article (article_id, article_type_domain_id, carriage_band_domain_id) values (101, 1010, 1500)");
		stmt.executeUpdate("insert into vendor_article (vendor_article_id, vendor_id, article_id, vendor_article_code, description, short_description, vat_code_domain_id, preferred_vendor_article_id, price, order_type_domain_id)"
				+ " values (101, 1, 101, 'CODE101', 'Blue Widget', 'Blue Widget', 1061, 101, 12.5, 5050)");
		// Header 700 and its single line, 2 units with 25 received, are what the invoice prints.
		stmt.executeUpdate("insert into transaction_hdr (transaction_id, transaction_date, till_id, transaction_type_domain_id, exchange_rate) values (700, current_timestamp, 11, 1030, 1)");
		stmt.executeUpdate("insert into transaction_line (transaction_line_id, transaction_id, transaction_line_type_domain_id, vendor_article_id, quantity, payment_received_def_currency)"
				+ " values (701, 700, 1000, 101, 2, 25)");
		stmt.close();
		pm.commit();
	}

	@Test
	public void anInvoiceIsWrittenFromItsXmlDefinition() throws Exception {
		assertEquals(Arrays.asList("Invoice"), PluginTillDocuments.getDocumentNames(new java.util.ArrayList<String>(Arrays.asList("TILL"))));
		// Deleted first so the load below reads this run's invoice and not one left over.
		File pdf = new File("reports/Invoice-700-001.pdf");
		pdf.delete();

		new PluginTillDocuments().generateDocument(pm, "Invoice", 700, false, false);

		try (PDDocument doc = PDDocument.load(pdf)) {
			// Splitting on \r?\n makes the lines compare the same whatever line ending the text
			// uses.
			List<String> lines = Arrays.asList(new PDFTextStripper().getText(doc).split("\\r?\\n"));
			assertEquals("Invoice", lines.get(1));
			assertEquals("Code Description Quantity Price", lines.get(2));
			// 25.00 is both 2 × 12.50 and the line's amount received.
			assertEquals("CODE101 Blue Widget 2.00 25.00", lines.get(3));
		}
	}
}
