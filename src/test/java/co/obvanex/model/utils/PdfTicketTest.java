/*
 * Copies the example formats into the working directory, then checks that PdfTicket writes a gift
 * ticket of one page per item under reports/tickets and returns null for a name with no layout.
 */
package co.obvanex.model.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.BeforeClass;
import org.junit.Test;

import co.obvanex.testsupport.TestWorkDir;

public class PdfTicketTest {

	@BeforeClass
	public static void start() throws Exception {
		FileUtils.copyDirectory(new File(TestWorkDir.PROJECT, "example/formats"), new File("formats"));
	}

	@Test
	public void aGiftTicketIsWrittenOntoItsTemplateOncePerItem() throws Exception {
		// Quantity 2 gives two pages, and the file name joins type, 42, code and customer with
		// underscores.
		String name = PdfTicket.writeTicket("Gift", "CODE101", "Blue Widget", 2, 1234.5f, 42, "Mr J Example");

		assertEquals("Gift_42_CODE101_Mr J Example.pdf", name);
		try (PDDocument doc = PDDocument.load(new File("reports/tickets", name))) {
			assertEquals(2, doc.getNumberOfPages());
			PDFTextStripper stripper = new PDFTextStripper();
			// Only the second copy is read; it shows the description, the price as 1,234.50 and
			// the customer.
			stripper.setStartPage(2);
			assertEquals("Blue Widget\n1,234.50\nMr J Example\n", stripper.getText(doc).replace("\r", ""));
		}
	}

	@Test
	public void aNameWithoutLayoutWritesNoTicket() throws Exception {
		assertNull(PdfTicket.writeTicket("Voucher", "CODE101", "Blue Widget", 1, 5f, 43, null));
	}
}
