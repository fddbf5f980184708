package co.obvanex.model.utils.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.jfree.data.category.DefaultCategoryDataset;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import co.obvanex.model.utils.ReportCriteriaModel;
import co.obvanex.model.website.WebShop;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.Report;
import co.obvanex.persistence.Reports;
import co.obvanex.persistence.ReportsFlightDeck;
import co.obvanex.persistence.utils.StockImporter;
import co.obvanex.testsupport.TestWorkDir;
import co.obvanex.ui.datanavigation.SelectionTable;

/**
 * The hosted report gateway and the cloud reports portal, served by the webapp in Jetty (the
 * gateway also over https as the back office's www.posvendor.example) over a company's database
 * (here DEMO.FDB of the working directory, the back office's own), and the flight deck's chart data.
 */
public class ReportGatewayTest {

	private static PersistenceManager pm;
	private static WebShop web;

	@BeforeClass
	public static void start() throws Exception {
		File db = TestWorkDir.createFirebird("gateway");
		File company = new File("DEMO.FDB").getAbsoluteFile();
		company.delete();
		assertTrue(db.renameTo(company));
		TestWorkDir.writeSettings(company);
		// the web server's settings: the gateway's and the portal's company databases are in this
		// directory; the portal's web root is the webapp's
		String databases = "jdbc:firebirdsql:localhost/3050:" + company.getParent() + "/";
		System.setProperty("reportgateway.database.url", databases);
		System.setProperty("cloudreports.database.url", databases);
		System.setProperty("cloudreports.database.password", "masterkey");
		System.setProperty("cloudreports.website.path", new File("portal_t").getAbsolutePath() + "/");

		pm = new PersistenceManager(true);
		Statement stmt = pm.getConnection().createStatement();
		stmt.executeUpdate("insert into article (article_id, article_type_domain_id, carriage_band_domain_id) values (101, 1010, 1500)");
		stmt.executeUpdate("insert into vendor_article (vendor_article_id, vendor_id, article_id, vendor_article_code, description, short_description, vat_code_domain_id, preferred_vendor_article_id, price, order_type_domain_id)"
				+ " values (101, 1, 101, 'CODE101', 'Blue Widget', 'Blue Widget', 1061, 101, 12, 5050)");
		// in the active stock
		stmt.executeUpdate("insert into vendor_article_clsfn (vendor_article_clsfn_id, vendor_article_id1, vendor_article_id2) values (101, 1, 101)");
		stmt.executeUpdate("insert into transaction_hdr (transaction_id, transaction_date, till_id, transaction_type_domain_id, exchange_rate, till_operator_id) values (900, current_timestamp, 11, 1030, 1, 1)");
		stmt.executeUpdate("insert into transaction_line (transaction_line_id, transaction_id, transaction_line_type_domain_id, vendor_article_id, quantity, payment_received_def_currency, vat_received_def_currency, purchase_price, discount_amount)"
				+ " values (901, 900, 1000, 101, 2, 24, 4, 5, 0)");
		// past the ids taken above, the importer's stock: 4 and 10 at the shop, filed under the
		// categories Kitchen and Tableware in its ~Imported Items groups
		stmt.executeQuery("select gen_id(gen_article_id, 1000), gen_id(gen_vendor_article_id, 1000), gen_id(gen_vendor_article_clsfn_id, 1000) from rdb$database").next();
		stmt.close();
		pm.commit();
		new StockImporter().importStock(pm, null, "vendor:vendor_description\tour_supplier:vendor_article_code\tour_supplier:price\tus:vendor_article_code\tus:short_description\tus:description\tus:price\tsite:11:quantity\n"
				+ "Acme Supplies\tACM-1\t2.50\tMUG1\tBlue mug\tKitchen, Blue mug\t6.00\t4\nAcme Supplies\tACM-2\t3.00\tMUG2\tRed mug\tTableware, Red mug\t7.20\t10\n", null);

		web = new WebShop("portal_t");
		// none of the reports a run of the webapp in place may have left in its folder
		FileUtils.deleteDirectory(new File(web.dir, "reports"));
		web.https("www.posvendor.example");
	}

	@AfterClass
	public static void stop() throws Exception {
		web.stop();
	}

	@Test
	public void theBackOfficeGetsItsHostedReportThroughTheGateway() throws Exception {
		// the back office's report with the rows picked there, to be run by the gateway
		SelectionTable table = new SelectionTable();
		Vector rows = new Vector();
		rows.add(new Vector(Arrays.asList(101)));
		table.populateTable(rows, new Vector(Arrays.asList("VENDOR_ARTICLE_ID")), null);
		ReportCriteriaModel criteria = new ReportCriteriaModel();
		criteria.setInclusionList(pm.getConnection(), ReportsHelper.buildTempTableInclusionList(pm, table, true, false, false));
		criteria.setParamDatetime(new Date[] {new Date(System.currentTimeMillis() - 86400000L), new Date(System.currentTimeMillis() + 86400000L)});
		criteria.setSiteId("-1");
		criteria.setTillId("-1");
		criteria.setUseHostedReports(true);
		Report report = new Reports(pm).getReport("Article League Table");

		assertNull(ReportsHelper.generateReport(report, criteria, 0, false, false, null, null, false));
		assertEquals(1, ReportsHelper.reportsPending);
		// it polls the gateway with the file's name until the report is there
		for (int i = 0; i < 600 && ReportsHelper.reportsPending > 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(0, ReportsHelper.reportsPending);
		String request = new String(Files.readAllBytes(new File("reportrequest_send.txt").toPath()), StandardCharsets.UTF_8);
		String fileName = request.replaceAll("(?s).*IR_REPORT-API-REPORTFILENAME=([^&]*)&.*", "$1");

		// the report the back office opens
		File pdf = new File(fileName);
		List<String> lines = null;
		for (int i = 0; i < 50 && lines == null; i++) {
			try (InputStream in = new URL("https://www.posvendor.example/reportgateway/reports/" + fileName).openStream()) {
				Files.copy(in, pdf.toPath(), StandardCopyOption.REPLACE_EXISTING);
				lines = ReportsHelperTest.pdfLines(pdf);
			} catch (IOException unfinished) {
				Thread.sleep(200);
			}
		}
		assertTrue(String.valueOf(lines), lines != null && lines.contains("CODE101 CODE101 Blue Widget 2 24.00 20.00 10.00 10.00 0.00 2.40 50 1 2.00 10.00 100.00"));
	}

	@Test
	public void theGatewayRunsNoReportForACompanyNameWithASlash() throws Exception {
		new File(web.dir, "reports").mkdirs(); // as the gateway's reports make it
		String file = "report-Smith-Jones-TILL1-1.pdf";
		assertEquals("OK", web.post("reportgateway/submitreport.jsp", "IR_REPORT-API-COMPANYNAME", "Smith/Jones", "IR_REPORT-API-TILLNAME", "TILL1", "IR_REPORT-API-REPORTNAME",
				"Article League Table", "IR_REPORT-API-REPORTFILENAME", file, "IR_REPORT-API-REPORTTYPE", "0", "IR_REPORT-API-REPORTCRITERIAMODEL", "").trim());
		String answer = "NOREPORTOUTPUT";
		for (int i = 0; i < 100 && answer.equals("NOREPORTOUTPUT"); i++) {
			Thread.sleep(100);
			answer = web.post("reportgateway/submitreport.jsp", "IR_REPORT-API-REPORTFILENAME", file).trim();
		}
		// its database would be Jones.FDB of a folder Smith, not a file of the gateway's folder
		assertEquals("REPORTERROR:Article League Table failed with Invalid company name: Smith/Jones", answer);
	}

	@Test
	public void theGatewayStoresThePickedRowsForATillWhoseNameHasAnApostrophe() throws Exception {
		ReportCriteriaModel criteria = new ReportCriteriaModel();
		criteria.setInclusionList(new ArrayList(Arrays.asList("1,101,1,101")));

		int groupId = criteria.writeInclusionList(pm.getConnection(), null, "Bob's Till");
		PreparedStatement ps = pm.getConnection().prepareStatement("select id from temp_record_list where group_id = ?");
		ps.setInt(1, groupId);
		ResultSet rs = ps.executeQuery();
		assertTrue(rs.next());
		assertEquals(101, rs.getInt(1));
		ps.close();
	}

	@Test
	public void thePortalChartsTodaysSalesAndRunsTheCompanysReports() throws Exception {
		web.shopper().get("cloudreports/chart.jsp");
		assertEquals(403, web.status);
		assertTrue(web.post("cloudreports/index.jsp", "company", "DEMO", "password", "wrong").contains("Unknown company or password"));
		String page = web.post("cloudreports/index.jsp", "company", "DEMO", "password", "demo");
		assertTrue(page, page.contains("<select name=\"site\"><option value=\"-1\" selected=\"true\"> ** All **</option><option value=\"11\">Shop</option>"));

		String xml = web.get("cloudreports/chart.jsp");
		assertTrue(xml, xml.contains("<category name='Shop' />"));
		// one sale of 20 net: the average customer spend
		assertTrue(xml, xml.matches("(?s).*<dataset seriesName='Average Customer Spend' parentYAxis='S'  >\\s*<set value='20.00' />.*"));

		// the league table of the active stock over all time
		List<String> lines = runInPortal("Article League Table", "-1", "-article-league-table.pdf");
		assertTrue(String.valueOf(lines), lines.contains("CODE101 CODE101 Blue Widget 2 24.00 20.00 10.00 10.00 0.00 2.40 50 1 2.00 10.00 100.00"));

		// the imported stock as the back office's Run Report has it: a row for each of its categories,
		// 4 in stock bought for 10 (12 with VAT) and sold for 24 with VAT, 10 for 30 (36) and 72,
		// then the totals
		List<String> rows = Arrays.asList("Kitchen 4 10 2 12 20 4 24 2.40", "Tableware 10 30 6 36 60 12 72 2.40", ". . . . . . . . .", "14 40 8 48 80 16 96 2.40");
		lines = runInPortal("Stock Holding - Summary by Category", "-1", "-stock-holding---summary-by-category.pdf");
		assertEquals(String.valueOf(lines), rows, lines.subList(lines.indexOf("Ave. Markup") + 1, lines.indexOf("** END OF REPORT **")));
		lines = runInBackOffice("Stock Holding - Summary by Category", "");
		assertEquals(String.valueOf(lines), rows, lines.subList(lines.indexOf("Ave. Markup") + 1, lines.indexOf("** END OF REPORT **")));

		// the imported stock's sales 40 days ago (before the flight deck's days): 2 Kitchen mugs for 12
		// (10 + 2 VAT) at a cost of 2.50 each and a Tableware one for 7.20 (6 + 1.20) at 3.00; a row for
		// each category, and one without a category for the widget, which is in none
		Statement stmt = pm.getConnection().createStatement();
		stmt.executeUpdate("insert into transaction_hdr (transaction_id, transaction_date, till_id, transaction_type_domain_id, exchange_rate, till_operator_id) values (910, dateadd(-40 day to current_timestamp), 11, 1030, 1, 1)");
		stmt.executeUpdate("insert into transaction_line (transaction_line_id, transaction_id, transaction_line_type_domain_id, vendor_article_id, quantity, payment_received_def_currency, vat_received_def_currency, purchase_price, discount_amount)"
				+ " select 911, 910, 1000, vendor_article_id, 2, 12, 2, 2.50, 0 from vendor_article where vendor_article_code = 'MUG1'");
		stmt.executeUpdate("insert into transaction_line (transaction_line_id, transaction_id, transaction_line_type_domain_id, vendor_article_id, quantity, payment_received_def_currency, vat_received_def_currency, purchase_price, discount_amount)"
				+ " select 912, 910, 1000, vendor_article_id, 1, 7.20, 1.20, 3, 0 from vendor_article where vendor_article_code = 'MUG2'");
		pm.commit();
		lines = runInPortal("Article Sales Report - Summary by Category", "-1", "-article-sales-report---summary-by-category.pdf");
		assertEquals(String.valueOf(lines), Arrays.asList("2 24 20 10 10 0 2.40 1 2.00 10.00 55.55", "Kitchen 2 12 10 5 5 0 2.40 1 2.00 5.00 27.77",
				"Tableware 1 7 6 3 3 0 2.40 1 1.00 3.00 16.66", ". . . . . . . . . . . .", "5 43 36 18 18 0 2.40 1.00 1.67 6.00 99.98"),
				lines.subList(lines.indexOf("Profit (%)") + 1, lines.indexOf("** END OF REPORT **")));
		lines = runInBackOffice("Article Sales Report - Summary by Category", " and va.vendor_article_code like 'MUG%'");
		assertEquals(String.valueOf(lines), Arrays.asList("Kitchen 2 12 10 5 5 0 2.40 100 0.02 0.05 62.50", "Tableware 1 7 6 3 3 0 2.40 100 0.01 0.03 37.50",
				". . . . . . . . . . . .", "3 19 16 8 8 0 2.40 100.00 0.02 0.04 100.00"), lines.subList(lines.indexOf("Profit (%)") + 1, lines.indexOf("** END OF REPORT **")));

		// the articles of a category (Kitchen's blue mug) as Run Report lists them: their path from the
		// active stock, their price and its total
		ResultSet rs = pm.getConnection().createStatement().executeQuery("select vendor_article_id from vendor_article where short_description = 'Kitchen'");
		rs.next();
		lines = runInPortal("Article Listing", rs.getString(1), "-article-listing.pdf");
		List<String> listed = runInBackOffice("Article Listing", " and va.vendor_article_code = 'MUG1'");
		assertEquals(String.valueOf(listed), "6.00", listed.get(listed.indexOf("** END OF REPORT **") - 1));
		assertEquals(listed.subList(listed.indexOf("Article Description"), listed.size()), lines.subList(lines.indexOf("Article Description"), lines.size()));
	}

	/**
	 * Runs the report over the products (of the back office's list of them, those of the condition)
	 * as the back office's Run Report runs it: the active stock its root, the shop its site, the
	 * last 100 days its period.
	 */
	private List<String> runInBackOffice(String report, String condition) throws Exception {
		Vector products = new Vector();
		ResultSet rs = pm.getConnection().createStatement().executeQuery("select va.vendor_article_id from vendor_article va, article a"
				+ " where a.article_id = va.article_id and a.article_type_domain_id in (1010, 1016)" + condition);
		while (rs.next()) {
			products.add(new Vector(Arrays.asList(rs.getInt(1))));
		}
		SelectionTable table = new SelectionTable();
		table.populateTable(products, new Vector(Arrays.asList("Id")), null);
		ReportCriteriaModel criteria = new ReportCriteriaModel();
		criteria.setParamDate(new Date[] {new Date(), new Date()});
		Calendar from = Calendar.getInstance();
		from.add(Calendar.DATE, -100);
		criteria.setParamDatetime(new Date[] {from.getTime(), new Date()});
		File pdf = new File("backoffice.pdf").getAbsoluteFile();
		ReportsHelper.generateReport(new Reports(pm).getReport(report), report, 1, ReportsHelper.buildTempTableInclusionList(pm, table, true, false, false), criteria,
				null, null, "11", "-1", "-1", 0, "", false, false, false, false, false, ReportsHelper.REPORT_OUTPUT_PDF, pdf.getPath(), null);
		return ReportsHelperTest.pdfLines(pdf);
	}

	/**
	 * Runs the report for all sites and suppliers and the category topcat (-1: all; a site field
	 * left empty runs it for all sites, as its list's first choice does); once written, the report
	 * the portal lists, by its link, filed in the company's folder for the day.
	 */
	private List<String> runInPortal(String report, String topcat, String fileSuffix) throws Exception {
		String page = web.post("cloudreports/reports.jsp", "report", report, "site", "", "vendor", "-1", "topcat", topcat, "hotkey", "-1", "format", "pdf");
		assertEquals(200, web.status);
		for (int i = 0; i < 300 && !page.contains("Reports pending: 0"); i++) {
			Thread.sleep(100);
			page = web.get("cloudreports/reports.jsp");
		}
		assertTrue(page, page.contains("Reports pending: 0"));
		Calendar today = Calendar.getInstance();
		Matcher link = Pattern.compile("<a href=\"(/reports/DEMO/" + today.get(Calendar.YEAR) + "/" + Pattern.quote(CloudHelper.CLOUD_FILETREE_MONTH[today.get(Calendar.MONTH)]) + "/"
				+ new SimpleDateFormat("yyyy-MM-dd").format(today.getTime()) + "/[0-9]{6}" + Pattern.quote(fileSuffix) + ")\"").matcher(page);
		assertTrue(page, link.find());
		File pdf = new File("portal" + fileSuffix);
		try (InputStream in = new URL(new URL(web.url), link.group(1)).openStream()) {
			Files.copy(in, pdf.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return ReportsHelperTest.pdfLines(pdf);
	}

	@Test
	public void theFlightDeckGraphsTodaysRevenue() throws Exception {
		Report report = new ReportsFlightDeck(pm).getReport(ReportsFlightDeck.REPORT_SALES_REVENUE);
		DefaultCategoryDataset data = ReportsHelper.generateGraph(report, report.getReport(), new Date(), ReportsFlightDeck.PARAM_TYPE_WHEN_DAY, 11, "" + ReportsFlightDeck.PARAM_TYPE_WHO_ALL, 0, "");
		// the last 12 days at the shop, today's column holding today's takings
		assertEquals(12, data.getColumnCount());
		assertEquals(24.0, data.getValue(0, 11).doubleValue(), 0.001);
		assertEquals(0.0, data.getValue(0, 10).doubleValue(), 0.001);
	}
}
