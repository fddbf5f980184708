package co.obvanex.model.utils.helpers;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.ReportCriteriaModel;
import co.obvanex.model.website.WebSite;
import co.obvanex.model.website.utils.Logger;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.Report;
import co.obvanex.persistence.Reports;
import co.obvanex.persistence.SystemOption;
import co.obvanex.persistence.SystemReports;
import co.obvanex.persistence.TempRecordList;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Vector;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class ReportsHelper {

	private static void addReportToEmailQueue(final Vector emailQueue, final StringBuilder emailLegend, final Vector emailCatsUsed, final Report report, final String cat, final File reportFile, final boolean highlightRow) {
		emailQueue.add(reportFile);
		addEmailRow(emailLegend, emailCatsUsed, report.getReport(), reportFile.getName(), cat, highlightRow);
	}

	private static void addEmailRow(final StringBuilder emailLegend, final Vector emailCatsUsed, final String col1desc, final String col2desc, final String cat, final boolean highlightRow) {
		if (emailCatsUsed.contains(cat) == false) {
			emailLegend.append("<tr><td>&nbsp;</td></tr>");
			emailLegend.append("<tr><td colspan=2><b>").append(cat).append("</b></td></tr>");
			emailCatsUsed.add(cat);
		}
		String highlight = "bgcolor='f1f1f1'";
		if (highlightRow)
			highlight = "";

		emailLegend.append("<tr><td ").append(highlight).append(">").append(col1desc).append("</td><td ").append(highlight).append(">&nbsp;&nbsp;</td><td ").append(highlight).append(">").append(col2desc)
				.append("</td></tr>");
	}

	private static File reportFile(final String websitePath, final String name) throws IOException {
		final File dir = new File(websitePath, "reports").getCanonicalFile();
		final File file = new File(dir, String.valueOf(name)).getCanonicalFile();
		if (!file.toPath().startsWith(dir.toPath()))
			throw new IOException("Invalid report file name: " + name);
		return file;
	}

	private static String getMarginCalcNoCast(final String when, final String thisLast) {
		final String MARGIN_CALC = "case when sum($_SALES_NET_@) <= 0 then 0 else sum($_PROFIT_@)/sum($_SALES_NET_@)*100 end";
		return StringHelper.replace((StringHelper.replace(MARGIN_CALC, "$", when)), "@", thisLast);
	}

	private static String getMarginCalc(final String when, final String thisLast) {
		final String MARGIN_CALC = "cast(case when sum($_SALES_NET_@) <= 0 then 0 else sum($_PROFIT_@)/sum($_SALES_NET_@)*100 end as integer)";
		return StringHelper.replace((StringHelper.replace(MARGIN_CALC, "$", when)), "@", thisLast);
	}

	private static String getPercentageDiffCalc(final String when) {
		// percentages outside -999..999 are reported as 0
		final String PERC_CALC1 = "case when sum($_SALES_NET_LAST) = 0 then 0 else (sum($_SALES_NET_THIS) / sum($_SALES_NET_LAST) * 100) - 100 end";
		final String PERC_CALC2 = "case when (" + PERC_CALC1 + ") between -999 and 999 then (" + PERC_CALC1 + ") else 0 end";
		final String PERC_CALC3 = "cast(" + PERC_CALC2 + " as INTEGER)";

		return StringHelper.replace(PERC_CALC3, "$", when);
	}

	public static void main(final String args[]) {
		try {
			final Vector reportsToRun = new Vector();
			reportsToRun.add("Weekly Stock Position by Site - Summary");
			final int finYearStartMonth = new SystemOption().getValueInt("[ConfigurationOptions, CompanySettings, FinYearStartMonth]");
			System.out.println("finYearStartMonth: " + finYearStartMonth);
			generateGridSummaryReport(new PersistenceManager(true), reportsToRun, reportsToRun, "reports@mail.example", finYearStartMonth, true);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	public static void createWorkbook(final String fileName) throws IOException {
		final HSSFWorkbook wb = new HSSFWorkbook();
		final HSSFSheet s = wb.createSheet();
		final HSSFCellStyle cs = wb.createCellStyle();
		final HSSFDataFormat df = wb.createDataFormat();
		final HSSFFont f = wb.createFont();

		f.setFontHeightInPoints((short) 10);
		cs.setFont(f);
		cs.setDataFormat(df.getFormat("#,##0.0"));

		wb.setSheetName(0, "Sheet Name");

		for (short rownum = 0; rownum < 30; rownum++) {
			final HSSFRow r = s.createRow(rownum);

			for (short cellnum = 0; cellnum < 10; cellnum += 2) {
				final HSSFCell c = r.createCell(cellnum);
				c.setCellValue("Test");
				c.setCellStyle(cs);
				s.setColumnWidth((short) (cellnum + 1), (short) ((50 * 8) / ((double) 1 / 20)));
			}
		}

		final FileOutputStream out = new FileOutputStream(fileName);
		wb.write(out);
		out.close();
	}

	public static File generateReport(final String dbURL, final WebSite website, final HttpServletRequest request) throws Exception {
		final String companyName = request.getParameter("IR_REPORT-API-COMPANYNAME");
		final String tillName = request.getParameter("IR_REPORT-API-TILLNAME");
		final String reportName = request.getParameter("IR_REPORT-API-REPORTNAME");
		final String reportFileName = request.getParameter("IR_REPORT-API-REPORTFILENAME");
		final String criteriaModel = request.getParameter("IR_REPORT-API-REPORTCRITERIAMODEL");
		return generateReport(null, dbURL, website, companyName, tillName, reportName, reportFileName, criteriaModel);
	}

	public static File generateReport(final HttpSession session, String dbURL, final WebSite website, final String companyName, final String tillName, final String reportName,
			final String reportFileName, final String criteriaModel) throws Exception {

		final boolean debug = false;
		ReportCriteriaModel reportModel = new ReportCriteriaModel();
		try {
			reportModel.deserialise(criteriaModel, website);
		} catch (Exception ee) {
			if (website != null)
				website.writeToLog(criteriaModel);
			if (website != null)
				website.writeToLog(ee);
			else
				ee.printStackTrace();
		}

		dbURL = dbURL + companyName + ".FDB";
		final boolean useVirtualHo = dbURL.indexOf("/3055:") > -1; // e.g. "jdbc:firebirdsql:reportgateway.example/3055:C:/home/datastor/web/company.FDB";
		File generatedFile = null;
		final String className = "org.firebirdsql.jdbc.FBDriver";
		final String userName = "sysdba";
		final String pwd = useVirtualHo ? "<VIRTUAL_HO_DB_PASSWORD>" : PersistenceManager.localDBpassword;
		int tempRecordsGroupId = 0;
		Connection conn = null;

		try {
			if (debug && website != null)
				website.writeToLog("reporttest 10: " + "useVirtualHo: " + useVirtualHo + "   className: " + className + "   dbURL: " + dbURL + "   userName: " + userName + "   pwd: ****");

			final PersistenceManager pm = new PersistenceManager(false);
			if (debug && website != null)
				website.writeToLog("reporttest 20");

			java.lang.Class.forName(className).newInstance();
			conn = DriverManager.getConnection(dbURL, userName, pwd);
			conn.setAutoCommit(false);
			if (debug && website != null)
				website.writeToLog("reporttest 20");

			pm.setConnection(conn);
			if (pm.getReports() == null) {
				if (debug && website != null)
					website.writeToLog("reporttest 22");

				try {
					final Reports reports = new Reports(pm, website);
					if (debug && website != null)
						website.writeToLog("reporttest 23");

					pm.setReports(reports);
				} catch (Exception eee) {
					if (debug && website != null)
						website.writeToLog(eee);
				}
				if (debug && website != null)
					website.writeToLog("reporttest 24");

			}

			if (debug && website != null)
				website.writeToLog("reporttest 25");

			tempRecordsGroupId = reportModel.writeInclusionList(conn, website, tillName);
			if (debug && website != null)
				website.writeToLog("reporttest 26");

			if (tempRecordsGroupId > 0) {

				if (debug && website != null)
					website.writeToLog("reporttest 30: " + "tempRecordsGroupId: " + tempRecordsGroupId);

				if (pm.getReports() == null) {
					final Reports reports = new Reports(pm);
					pm.setReports(reports);
				}

				Report report = pm.getReports().lookupReport(reportName);
				System.out.println("ReportsHelper.generateReport: 10: report: " + report);

				if (report == null) {
					if (useVirtualHo) {
						try {
							report = new SystemReports(pm).lookupReport(reportName, "/home/inst1/intellig/webapps/reportgateway/formats/reports");
						} catch (Exception ee) {
							if (website != null)
								website.writeToLog(ee);
						}

						System.out.println("ReportsHelper.generateReport: 20: report: " + report);
						if (report == null) {
							try {
								report = new SystemReports(pm).lookupReport(reportName, "C:/Program Files/Apache Software Foundation/Tomcat 7.0/webapps/ROOT/formats/reports");
							} catch (final Exception ee) {
								CloudHelper.writeToLog(ee);
							}
						}

						System.out.println("ReportsHelper.generateReport: 30: report: " + report);
						if (report == null) {
							final Vector<String> reportsToRun = new Vector<String>();
							reportsToRun.add(reportName);
							final int finYearStartMonth = 1;
							generatedFile = generateGridSummaryReport(pm, reportsToRun, new Vector(), null, finYearStartMonth, false, CloudHelper.getReportsPath(session, companyName, reportFileName));
						}

						System.out.println("ReportsHelper.generateReport: 40: report: " + report);
					} else {
						System.out.println("ReportsHelper.generateReport: 50: report: " + report);

						report = new SystemReports(pm).lookupReport(reportName);
					}
				}
				System.out.println("ReportsHelper.generateReport: 60: report: " + report + "   generatedFile: " + (generatedFile == null ? "null" : generatedFile.getAbsolutePath()));

				if (debug && website != null)
					website.writeToLog("reporttest 40");

				if (generatedFile == null) {
					String websitePath = CloudHelper.getReportsPath(session, companyName, reportFileName);
					if (website != null)
						websitePath = reportFile(website.getWebSitePath(), reportFileName).getPath();

					if (reportModel.getThirdLineDesc() != null)
						report.setThirdLineDesc(reportModel.getThirdLineDesc());

					final Pair pair = generateReport(report, reportModel, tempRecordsGroupId, false, false, website, websitePath, false);

					if (debug && website != null)
						website.writeToLog("reporttest 80");

					if (pair != null && pair.get(0) != null)
						generatedFile = (File) pair.get(0);

					if (debug && website != null)
						website.writeToLog("reporttest 90");

				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
			if (website != null)
				website.writeToLog(e);
			else
				Logger.writeToLog("log.txt", e);
		} finally {
			if (conn != null) {
				try {
					conn.commit();
				} catch (SQLException e) {
				}
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}

			final int tempRecordsGroupId1 = tempRecordsGroupId;
			final String dbURL1 = dbURL;

			// clear the temporary inclusion records on a separate connection
			(new Thread(new Runnable() {
				@Override
				public void run() {
					Connection conn = null;
					try {
						final String className = "org.firebirdsql.jdbc.FBDriver";
						final String userName = "sysdba";
						final String pwd = useVirtualHo ? "<VIRTUAL_HO_DB_PASSWORD>" : PersistenceManager.localDBpassword;
						java.lang.Class.forName(className).newInstance();
						conn = DriverManager.getConnection(dbURL1, userName, pwd);
						conn.setAutoCommit(false);
						TempRecordList.clearTempRecordsGroupId(conn, tempRecordsGroupId1);
					} catch (final Exception e) {
						e.printStackTrace();
						if (website != null)
							website.writeToLog(e);
						else
							Logger.writeToLog("log.txt", e);
					}
					if (conn != null) {
						try {
							conn.commit();
						} catch (SQLException e) {
						}
						try {
							conn.close();
						} catch (SQLException e) {
						}
					}
				}
			})).start();
		}

		return generatedFile;
	}

	public static final String processRequestInReportGateway(final HttpServletRequest request, WebSite website) {
		String retString = "";
		final WebSite website1 = website;

		final String reportName = request.getParameter("IR_REPORT-API-REPORTNAME");
		final String reportFileName = request.getParameter("IR_REPORT-API-REPORTFILENAME");

		final String reportType = request.getParameter("IR_REPORT-API-REPORTTYPE");
		if (reportType == null) {
			String output = "NOREPORTOUTPUT";
			try {
				final File errorFile = reportFile(website.getWebSitePath(), reportFileName + "-error");
				if (errorFile.exists()) {
					String errorString = "Unknown error";
					try {
						errorString = FileHelper.readFileToString(errorFile);
					} catch (final IOException e) {
					}
					output = "REPORTERROR:" + errorString;
				}

				if (reportFile(website.getWebSitePath(), reportFileName + "-empty").exists())
					output = "REPORTEMPTY";

				if (reportFile(website.getWebSitePath(), reportFileName).exists())
					output = "REPORTREADY";
			} catch (final IOException e) {
				website.writeToLog(e);
			}

			retString = output;
		} else {
			final String companyName = request.getParameter("IR_REPORT-API-COMPANYNAME");
			final String tillName = request.getParameter("IR_REPORT-API-TILLNAME");
			final String criteriaModel = request.getParameter("IR_REPORT-API-REPORTCRITERIAMODEL");

			(new Thread(new Runnable() {
				@Override
				public void run() {
					FileOutputStream fos = null;
					try {
						final File file = generateReport(null, "jdbc:firebirdsql:reportgateway.example/3055:C:/home/datastor/web/", website1, companyName, tillName, reportName, reportFileName,
								criteriaModel);
						if (file == null) {
							final File destFile = reportFile(website1.getWebSitePath(), reportFileName + "-empty");
							fos = new FileOutputStream(destFile);
							fos.write(reportName.getBytes());
						} else
							website1.writeToLog(file.getAbsolutePath());
					} catch (final Exception e) {
						website1.writeToLog(e);
						try {
							final File destFile = reportFile(website1.getWebSitePath(), reportFileName + "-error");
							fos = new FileOutputStream(destFile);
							fos.write((reportName + " failed with " + e.getMessage()).getBytes());
						} catch (final Exception e1) {
						}
					} finally {
						if (fos != null)
							try {
								fos.close();
							} catch (IOException eeee) {
							}
					}
				}
			})).start();
			retString = "OK";
		}

		return retString;
	}

	public static Connection connectToVirtualHost(final PersistenceManager pm) {
		try {
			pm.connectToVirtualHO();
			return pm.getVirtualHostConnection();
		} catch (final Exception ee) {
			ExceptionManager.handleException(null, ee);
			return null;
		}
	}

	public static void disconnectVirtualHost(final PersistenceManager pm) {
		if (SystemOption.isUseVirtualHeadOffice(pm)) {
			if (pm.getVirtualHostConnection() != null) {
				try {
					pm.getVirtualHostConnection().close();
				} catch (Exception e) {
				}

				try {
					pm.setVirtualHostConnection(null);
				} catch (Exception e) {
				}
			}
		}
	}

}
