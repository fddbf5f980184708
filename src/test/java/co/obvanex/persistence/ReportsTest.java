package co.obvanex.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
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
		line.put("transaction_id", "7001");
		line.put("vendor_article_id", "6");
		line.put("quantity", "3");
		pm.getTransactionLine().add(line);
		pm.commit();

		Reports reports = new Reports(pm);
		assertTrue(reports.getReportsAsStrings().size() > 40);
		Report report = reports.getReport(Reports.REPORT_MASS_DESPATCH_NOTE);
		report.setSpecialValue("7001");
		File pdf = new File("mass-despatch.pdf").getAbsoluteFile();
		Pair result = ReportsHelper.generateReport(report, report.getReport(), false, pdf.getPath());

		List rows = (List) result.get(1);
		assertEquals(1, rows.size());
		List row = (List) rows.get(0);
		assertEquals("R7001", row.get(0));
		assertEquals("VOUCHER", row.get(1));
		assertTrue(pdf.length() > 0);
	}
}
