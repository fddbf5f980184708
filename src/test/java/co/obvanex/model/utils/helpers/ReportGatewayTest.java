package co.obvanex.model.utils.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.jfree.data.category.DefaultCategoryDataset;
import org.junit.BeforeClass;
import org.junit.Test;

import co.obvanex.model.utils.ReportCriteriaModel;
import co.obvanex.model.website.WebSite;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.Report;
import co.obvanex.persistence.ReportsFlightDeck;
import co.obvanex.testsupport.TestWorkDir;
import co.obvanex.ui.datanavigation.SelectionTable;

/**
 * The hosted report gateway and the cloud reports portal, run by the web server over a company's
 * database (here DEMO.FDB of the working directory), and the flight deck's chart data.
 */
public class ReportGatewayTest {

	private static PersistenceManager pm;
	private static final File WEB = new File("website").getAbsoluteFile();

	@BeforeClass
	public static void start() throws Exception {
		File db = TestWorkDir.createFirebird("gateway");
		File company = new File("DEMO.FDB").getAbsoluteFile();
		company.delete();
		assertTrue(db.renameTo(company));
		TestWorkDir.writeSettings(company);
		// the web server's settings: the gateway's and the portal's company databases are in this directory
		String databases = "jdbc:firebirdsql:localhost/3050:" + company.getParent() + "/";
		System.setProperty("reportgateway.database.url", databases);
		System.setProperty("cloudreports.database.url", databases);
		System.setProperty("cloudreports.database.password", "masterkey");
		new File(WEB, "reports").mkdirs();

		pm = new PersistenceManager(true);
		Statement stmt = pm.getConnection().createStatement();
		stmt.executeUpdate("insert into article (article_id, article_type_domain_id, carriage_band_domain_id) values (101, 1010, 1500)");
		stmt.executeUpdate("insert into vendor_article (vendor_article_id, vendor_id, article_id, vendor_article_code, description, short_description, vat_code_domain_id, preferred_vendor_article_id, price, order_type_domain_id)"
				+ " values (101, 1, 101, 'CODE101', 'Blue Widget', 'Blue Widget', 1061, 101, 12, 5050)");
		stmt.executeUpdate("insert into transaction_hdr (transaction_id, transaction_date, till_id, transaction_type_domain_id, exchange_rate, till_operator_id) values (900, current_timestamp, 11, 1030, 1, 1)");
		stmt.executeUpdate("insert into transaction_line (transaction_line_id, transaction_id, transaction_line_type_domain_id, vendor_article_id, quantity, payment_received_def_currency, vat_received_def_currency, purchase_price, discount_amount)"
				+ " values (901, 900, 1000, 101, 2, 24, 4, 5, 0)");
		stmt.close();
		pm.commit();
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, final Map<String, Object> values) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				if (method.getName().startsWith("set")) {
					values.put((String) args[0], args[1]);
				}
				return args != null && args.length > 0 ? values.get(args[0]) : null;
			}
		});
	}

	@Test
	public void theGatewayWritesTheRequestedReportForTheBackOffice() throws Exception {
		// the back office's request: its criteria with the rows picked there
		SelectionTable table = new SelectionTable();
		Vector rows = new Vector();
		rows.add(new Vector(Arrays.asList(101)));
		table.populateTable(rows, new Vector(Arrays.asList("VENDOR_ARTICLE_ID")), null);
		ReportCriteriaModel criteria = new ReportCriteriaModel();
		criteria.setInclusionList(pm.getConnection(), ReportsHelper.buildTempTableInclusionList(pm, table, true, false, false));
		criteria.setParamDatetime(new Date[] {new Date(System.currentTimeMillis() - 86400000L), new Date(System.currentTimeMillis() + 86400000L)});
		criteria.setSiteId("-1");
		criteria.setTillId("-1");
		String fileName = "report-DEMO-TILL1-1.pdf";
		Map<String, Object> request = new HashMap<String, Object>();
		request.put("IR_REPORT-API-COMPANYNAME", "DEMO");
		request.put("IR_REPORT-API-TILLNAME", "TILL1");
		request.put("IR_REPORT-API-REPORTNAME", "Article League Table");
		request.put("IR_REPORT-API-REPORTFILENAME", fileName);
		request.put("IR_REPORT-API-REPORTTYPE", "" + ReportsHelper.REPORT_OUTPUT_PDF);
		request.put("IR_REPORT-API-REPORTCRITERIAMODEL", criteria.toString());
		WebSite website = new WebSite() {
			public String getWebSitePath() {
				return WEB.getPath() + "/";
			}
		};

		assertEquals("OK", ReportsHelper.processRequestInReportGateway(proxy(HttpServletRequest.class, request), website));

		// the back office polls with the file's name until the report is ready
		Map<String, Object> poll = new HashMap<String, Object>();
		poll.put("IR_REPORT-API-REPORTFILENAME", fileName);
		String answer = "";
		for (int i = 0; i < 150 && !(answer = ReportsHelper.processRequestInReportGateway(proxy(HttpServletRequest.class, poll), website)).equals("REPORTREADY"); i++) {
			Thread.sleep(200);
		}
		assertEquals("REPORTREADY", answer);
		// the file is named ready as soon as it is begun; the browser fetches it once written
		List<String> lines = null;
		for (int i = 0; i < 50 && lines == null; i++) {
			try {
				lines = ReportsHelperTest.pdfLines(new File(WEB, "reports/" + fileName));
			} catch (IOException unfinished) {
				Thread.sleep(200);
			}
		}
		assertTrue(String.valueOf(lines), lines.contains("CODE101 CODE101 Blue Widget 2 24.00 20.00 10.00 10.00 0.00 2.40 50 1 2.00 10.00 100.00"));
	}

	@Test
	public void thePortalChartsTodaysSalesBySite() throws Exception {
		HttpSession session = proxy(HttpSession.class, new HashMap<String, Object>());
		String xml = CloudHelper.getTodayData("DEMO", true, session);
		assertTrue(xml, xml.contains("<category name='Shop' />"));
		// one sale of 20 net: the average customer spend
		assertTrue(xml, xml.matches("(?s).*<dataset seriesName='Average Customer Spend' parentYAxis='S'  >\\s*<set value='20.00' />.*"));
		// kept in the session for the day
		assertEquals(xml, CloudHelper.getTodayData("DEMO", true, session));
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
