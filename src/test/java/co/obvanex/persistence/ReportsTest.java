/*
 * Runs reports through ReportsHelper.generateReport against local databases. The first test uses
 * the built-in catalogue and runs the mass despatch note for one transaction line. The second runs
 * a report read from an XML file that has column headings and one SQL query but no total-row SQL.
 * Both read the rows from the second element of the returned Pair and check that a PDF file was
 * written.
 */
package co.obvanex.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;

import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.helpers.ReportsHelper;
import co.obvanex.testsupport.TestWorkDir;

public class ReportsTest {

	@Test
	public void catalogueBuildsAndMassDespatchNoteListsTheLines() throws Exception {
		PersistenceManager pm = TestWorkDir.startLocal("reports");
		Hashtable line = new Hashtable();
		// Line values are given as strings: transaction 7001, vendor article 6, quantity 3.
		line.put("transaction_id", "7001");
		line.put("vendor_article_id", "6");
		line.put("quantity", "3");
		pm.getTransactionLine().add(line);
		// The commit makes the line visible to the report query.
		pm.commit();

		Reports reports = new Reports(pm);
		// The catalogue holds more than 40 reports.
		assertTrue(reports.getReportsAsStrings().size() > 40);
		Report report = reports.getReport(Reports.REPORT_MASS_DESPATCH_NOTE);
		// The special value passes transaction id 7001 to the report.
		report.setSpecialValue("7001");
		File pdf = new File("mass-despatch.pdf").getAbsoluteFile();
		Pair result = ReportsHelper.generateReport(report, report.getReport(), false, pdf.getPath());

		// Element 1 of the Pair is the list of rows, and each row is a list of column values.
		List rows = (List) result.get(1);
		assertEquals(1, rows.size());
		List row = (List) rows.get(0);
		// The first column of the single row is the transaction id prefixed with R.
		assertEquals("R7001", row.get(0));
		assertEquals("VOUCHER", row.get(1));
		assertTrue(pdf.length() > 0);
	}

	@Test
	public void aReportFileWithoutTotalRowSqlRuns() throws Exception {
		PersistenceManager pm = TestWorkDir.startLocal("reportfile");
		pm.setReports(new Reports(pm));
		File folder = new File("reportfile");
		folder.mkdirs();
		// The layout gives two headings, two 50 percent column widths and 40 lines per page, and
		// the content has only the main SQL.
		Files.write(new File(folder, "OneRow.xml").toPath(), ("<Report><Layout><ColumnHeadings value=\"Site,Id\"/>"
				+ "<PrecentageColumnWidths value=\"50,50\"/><LinesPerPage value=\"40\"/></Layout>"
				+ "<Content><SQL value=\"select site_name, site_id from site where site_id = 11\"/></Content></Report>").getBytes(StandardCharsets.UTF_8));
		// Reads OneRow.xml from the given folder.
		Report report = new SystemReports(pm).lookupReport("OneRow", folder.getPath());
		File pdf = new File("onerow.pdf").getAbsoluteFile();
		// as the back office runs it: with its criteria (skipParams false), so the total row is queried too
		Pair result = ReportsHelper.generateReport(report, report.getReport(), 0, 0, null, null, null, null, null, "", 0, "", false, false, false,
				false, false, ReportsHelper.REPORT_OUTPUT_PDF, pdf.getPath(), null);

		List rows = (List) result.get(1);
		assertEquals(1, rows.size());
		// Site 11 is named "Shop" in this database.
		assertEquals("Shop", ((List) rows.get(0)).get(0));
		assertTrue(pdf.length() > 0);
	}
}
