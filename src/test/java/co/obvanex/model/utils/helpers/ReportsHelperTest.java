/*
 * Runs the report machinery against a local database seeded once for the class: two articles from
 * one vendor, both sold today at till 11. The tests cover several paths. The Article League Table
 * is written to PDF and XLS. A period without sales fails with the empty-report message. The
 * scheduler mails the weekly management reports to a GreenMail server. PDFWriter's group totals
 * and page breaks are checked. The weekly margin grid compares this week with a year ago. PDFs are
 * read back as text lines through PDFBox, and pdfLines is also used by the gateway tests in this
 * package.
 */
package co.obvanex.model.utils.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.lowagie.text.PageSize;

import co.obvanex.interconnect.ReportsScheduler;
import co.obvanex.model.utils.PDFWriter;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.ReportCriteriaModel;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.Report;
import co.obvanex.persistence.Reports;
import co.obvanex.testsupport.TestWorkDir;
import co.obvanex.ui.datanavigation.SelectionTable;

public class ReportsHelperTest {

	/**
	 * One day in milliseconds, used to build report periods around the current time.
	 */
	private static final long DAY = 86400000L;

	private static PersistenceManager pm;

	@BeforeClass
	public static void start() throws Exception {
		// the mail server setting, read when MailHelper loads
		System.setProperty("mail.smtp.host", "127.0.0.1");
		// The property is set before the local store starts, because MailHelper reads it when the
		// class loads.
		pm = TestWorkDir.startLocal("reports");
		Statement stmt = pm.getConnection().createStatement();
		// Vendor 2 supplies both test articles, so they stay apart from any vendor the store
		// already holds.
		stmt.executeUpdate("insert into vendor (vendor_id, vendor_code, vendor_description, vat_code_domain_id) values (2, 'ACME', 'Acme Supplies', 1061)");
		for (int id = 101; id <= 102; id++) {
			stmt.executeUpdate("insert into article (article_id, article_type_domain_id, carriage_band_domain_id) values (" + id + ", 1010, 1500)");
			stmt.executeUpdate("insert into vendor_article (vendor_article_id, vendor_id, article_id, vendor_article_code, description, short_description, vat_code_domain_id, preferred_vendor_article_id, price, order_type_domain_id)"
					+ " values (" + id + ", 2, " + id + ", 'CODE" + id + "', 'Widget " + id + "', 'Widget " + id + "', 1061, " + id + ", 12, 5050)");
		}
		// All sales sit in one transaction dated now at till 11, so any period that includes today
		// sees both lines.
		stmt.executeUpdate("insert into transaction_hdr (transaction_id, transaction_date, till_id, transaction_type_domain_id, exchange_rate, till_operator_id) values (900, current_timestamp, 11, 1030, 1, 1)");
		// 2 x CODE101 sold for 24 (20 + 4 VAT) at a cost of 5 each; 1 x CODE102 for 12 (10 + 2 VAT) at a cost of 8
		stmt.executeUpdate("insert into transaction_line (transaction_line_id, transaction_id, transaction_line_type_domain_id, vendor_article_id, quantity, payment_received_def_currency, vat_received_def_currency, purchase_price, discount_amount)"
				+ " values (901, 900, 1000, 101, 2, 24, 4, 5, 0)");
		stmt.executeUpdate("insert into transaction_line (transaction_line_id, transaction_id, transaction_line_type_domain_id, vendor_article_id, quantity, payment_received_def_currency, vat_received_def_currency, purchase_price, discount_amount)"
				+ " values (902, 900, 1000, 102, 1, 12, 2, 8, 0)");
		stmt.close();
		// The seed rows are committed once, so every test in the class reports on the same data.
		pm.commit();
	}

	/** the articles picked in the back office's selection table, handed on as a temp_record_list group */
	private static int selectArticles() throws Exception {
		SelectionTable table = new SelectionTable();
		Vector rows = new Vector();
		for (int id = 101; id <= 102; id++) {
			rows.add(new Vector(Arrays.asList(id)));
		}
		table.populateTable(rows, new Vector(Arrays.asList("VENDOR_ARTICLE_ID")), null);
		// The result is the id of the group under which the picked rows are stored; generateReport
		// receives it as the group to report on.
		return ReportsHelper.buildTempTableInclusionList(pm, table, true, false, false);
	}

	/**
	 * Runs the league table over the two articles for the period from-to, writing the output kinds
	 * chosen by output to file; the Pair holds the report's data, with the rows at index 1.
	 */
	private static Pair runLeagueTable(long from, long to, int output, File file) throws Exception {
		Report report = new Reports(pm).getReport("Article League Table");
		ReportCriteriaModel criteria = new ReportCriteriaModel();
		criteria.setParamDatetime(new Date[] {new Date(from), new Date(to)});
		return ReportsHelper.generateReport(report, report.getReport(), 0, selectArticles(), criteria, null, null, "-1", "-1", "-1", 0,
				"Most Profit for the Period", false, false, false, false, false, output, file.getPath(), null);
	}

	static List<String> pdfLines(File pdf) throws Exception {
		try (PDDocument doc = PDDocument.load(pdf)) {
			// The split accepts both \n and \r\n line endings, so the assertions can compare whole
			// lines.
			return Arrays.asList(new PDFTextStripper().getText(doc).split("\\r?\\n"));
		}
	}

	@Test
	public void articleLeagueTableIsWrittenToPdfAndXls() throws Exception {
		long now = System.currentTimeMillis();
		File pdf = new File("league.pdf").getAbsoluteFile();
		Pair result = runLeagueTable(now - DAY, now + DAY, ReportsHelper.REPORT_OUTPUT_BOTH, pdf);

		// Two rows are expected, one for each article sold in the period.
		assertEquals(2, ((Vector) result.get(1)).size());
		List<String> lines = pdfLines(pdf);
		// Index 1 is the second text line of the PDF, where the title appears.
		assertEquals("Article League Table", lines.get(1));
		// The last column is CODE101's profit of 10 out of the 12 made by both lines: 10 / 12 =
		// 83.33%.
		assertTrue(lines.contains("CODE101 CODE101 Widget 101 2 24.00 20.00 10.00 10.00 0.00 2.40 50 1 2.00 10.00 83.33"));
		// the footer: totals, the markup as sales with VAT over purchase cost (36 / 18), averages of the rest
		assertEquals("3 36.00 30.00 18.00 12.00 0.00 2.00 35.00 1.00 1.50 6.00 99.99", lines.get(lines.indexOf("** END OF REPORT **") - 1));

		// REPORT_OUTPUT_BOTH writes the spreadsheet next to the PDF under the same base name.
		try (FileInputStream in = new FileInputStream("league.xls")) {
			HSSFSheet sheet = new HSSFWorkbook(in).getSheetAt(0);
			assertEquals("Article League Table", sheet.getRow(0).getCell(0).getStringCellValue());
			// In the spreadsheet, row 6 holds CODE102 with its 12.00 of sales including VAT in
			// column 4.
			assertEquals("CODE102", sheet.getRow(6).getCell(0).getStringCellValue());
			assertEquals(12.0, sheet.getRow(6).getCell(4).getNumericCellValue(), 0.001);
			assertEquals(2.0, sheet.getRow(8).getCell(9).getNumericCellValue(), 0.001);
		}
	}

	@Test
	public void aPeriodWithoutSalesGivesAnEmptyReportAndNoFile() throws Exception {
		long now = System.currentTimeMillis();
		File pdf = new File("empty.pdf").getAbsoluteFile();
		try {
			// The window from 30 to 20 days ago holds none of the seeded sales, so the report has
			// no rows.
			runLeagueTable(now - 30 * DAY, now - 20 * DAY, ReportsHelper.REPORT_OUTPUT_PDF, pdf);
			// fail() throws an AssertionError, which the catch of Exception does not take, so a
			// run that completes without throwing still fails the test.
			fail();
		} catch (Exception e) {
			assertEquals(ReportsHelper.REPORT_EMPTY_MESSAGE_STRING, e.getMessage());
		}
		// An empty report must not leave a partial file behind.
		assertFalse(pdf.exists());
	}

	@Test
	public void weeklySummaryReportsAreMailed() throws Exception {
		// This test starts a mail server of its own and stops it in the finally block, whatever
		// the outcome.
		GreenMail smtp = TestWorkDir.startMailServer();
		try {
			// ic.ini names the reports to run and the manager's address that the scheduler mails
			// them to.
			Files.write(new File("ic.ini").toPath(), "Reports=Weekly Sales Report by Region,Weekly Sales Report by Site\nEmail=manager@shop.example\n".getBytes());

			ReportsScheduler.runManagementReports(pm, false);

			// to the manager, and the copy to support
			assertTrue(smtp.waitForIncomingEmail(30000, 1));
			assertEquals(2, smtp.getReceivedMessages().length);
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			smtp.getReceivedMessages()[0].writeTo(raw);
			// The received message is reparsed from its raw bytes, so getContent returns the
			// parsed multipart with its attachments.
			MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(raw.toByteArray()));
			assertTrue(mail.getSubject(), mail.getSubject().matches("Weekly Management Reports for Calendar Week \\d+"));
			// Keeping only the digits of the subject leaves the calendar week number, which
			// appears in the attachment names.
			String week = mail.getSubject().replaceAll("\\D", "");
			MimeMultipart parts = (MimeMultipart) mail.getContent();
			List<String> names = new ArrayList<String>();
			// Part 0 is the text body, so the attachments start at part 1.
			for (int i = 1; i < parts.getCount(); i++) {
				// A numeric suffix is dropped before .pdf, so
				// "weekly_sales_by_region_wk12-123.pdf" becomes "weekly_sales_by_region_wk12.pdf".
				names.add(parts.getBodyPart(i).getFileName().replaceAll("-\\d+\\.pdf", ".pdf"));
			}
			assertEquals(Arrays.asList("weekly_sales_by_region_wk" + week + ".pdf", "weekly_sales_by_site_wk" + week + ".pdf"), names);
			File attached = new File("attached.pdf");
			// Part 2 is the second attachment, the report by site.
			Files.copy(parts.getBodyPart(2).getInputStream(), attached.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			// this week's net sales of the shop, 20 + 10
			assertTrue(pdfLines(attached).contains("No Region Shop 30.00 0.00 0 30.00 0.00 0 30.00 0.00 0"));
			// The text body lists the reports that were run.
			assertTrue(String.valueOf(parts.getBodyPart(0).getContent()).contains("Weekly Sales Report by Site"));
		} finally {
			smtp.stop();
		}
	}

	@Test
	public void theLastGroupOfAGroupedReportGetsItsTotalToTheCent() throws Exception {
		SelectionTable table = new SelectionTable();
		Vector rows = new Vector();
		// Both rows share one region, so the group ends with the last row and its total is
		// 1234567.89 + 1000000.01 = 2234567.90.
		rows.add(new Vector(Arrays.asList("North", new BigDecimal("1234567.89"))));
		rows.add(new Vector(Arrays.asList("North", new BigDecimal("1000000.01"))));
		table.populateTable(rows, new Vector(Arrays.asList("REGION", "AMOUNT")), null);
		PDFWriter writer = new PDFWriter();
		// totals on each change of region, labelled in the region column
		writer.setForceGroupByOnValueChangeForCols(new Integer[] {1});
		HashMap<Integer, Integer> labelColumn = new HashMap<Integer, Integer>();
		labelColumn.put(1, 1);
		writer.setForceGroupByColPositions(labelColumn);

		// writePDF returns the file it wrote, so the text can be read back from it.
		File pdf = writer.writePDF("grouped", table, new String[] {"Sales by Region", "", ""}, false, null, null, new File("grouped.pdf").getAbsolutePath());

		assertTrue(pdfLines(pdf).contains("Totals for North 2234567.90"));
	}

	@Test
	public void aNewPageOnTheChangeOfALaterColumnTakesTheWholeRow() throws Exception {
		SelectionTable table = new SelectionTable();
		Vector rows = new Vector();
		rows.add(new Vector(Arrays.asList("Mug", "North")));
		// Both columns change between the rows, so the break on the region column comes before the
		// second row.
		rows.add(new Vector(Arrays.asList("Bowl", "South")));
		table.populateTable(rows, new Vector(Arrays.asList("ARTICLE", "REGION")), null);
		// a new page on each change of region, the second column
		PDFWriter writer = new PDFWriter(PageSize.A4, 30, 2.3f, new int[] {}, 1);

		File pdf = writer.writePDF("regions", table, new String[] {"Sales by Region", "", ""}, false, null, null, new File("regions.pdf").getAbsolutePath());

		// The whole second row, article and region, must be printed on the new page.
		assertTrue(pdfLines(pdf).toString(), pdfLines(pdf).contains("Bowl South"));
	}

	@Test
	public void theWeeklyMarginChangeHasTheSignOfTheMonthAndYearChanges() throws Exception {
		// the same day of the week a year ago: 1 x CODE101 for 10 net at a cost of 8, a margin of 20% against this week's 40%
		Statement stmt = pm.getConnection().createStatement();
		// Taking 364 days off, exactly 52 weeks, lands on the same weekday one year back.
		stmt.executeUpdate("insert into transaction_hdr (transaction_id, transaction_date, till_id, transaction_type_domain_id, exchange_rate, till_operator_id) values (950, current_timestamp - 364, 11, 1030, 1, 1)");
		stmt.executeUpdate("insert into transaction_line (transaction_line_id, transaction_id, transaction_line_type_domain_id, vendor_article_id, quantity, payment_received_def_currency, vat_received_def_currency, purchase_price, discount_amount)"
				+ " values (951, 950, 1000, 101, 1, 12, 2, 8, 0)");
		pm.commit();
		try {
			// This week's net sales are 20 + 10 = 30 at a cost of 10 + 8 = 18, giving a margin of
			// 12, which is 40% of 30.
			File pdf = ReportsHelper.generateGridSummaryReport(pm, new Vector(Arrays.asList("Weekly Margin Report by Region")), new Vector(), null, 1, false,
					new File("margin.pdf").getAbsolutePath());

			// 40% this week against 20% a year ago is up 100%; no sales in last year's month and year to date
			assertTrue(pdfLines(pdf).contains("No Region 12.00  (40%) 2.00  (20%) 100 12.00  (40%) 0.00  (0%) 0 12.00  (40%) 0.00  (0%) 0"));
		} finally {
			// The year-old sale is removed even if the assertion fails, so the other tests keep
			// the seed data they expect.
			stmt.executeUpdate("delete from transaction_line where transaction_id = 950");
			stmt.executeUpdate("delete from transaction_hdr where transaction_id = 950");
			stmt.close();
			pm.commit();
		}
	}
}
