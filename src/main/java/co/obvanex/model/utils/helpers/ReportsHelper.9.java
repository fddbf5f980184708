package co.obvanex.model.utils.helpers;
import co.obvanex.model.utils.ExcelWriter;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.PDFWriterLetterHead;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.ReportCriteriaModel;
import co.obvanex.persistence.AbstractPersistenceObject;
import co.obvanex.persistence.Report;
import co.obvanex.persistence.utils.DebugLevel;
import co.obvanex.persistence.utils.DebuggableStatement;
import co.obvanex.persistence.utils.PersistenceCalendar;
import co.obvanex.persistence.utils.StatementFactory;
import co.obvanex.ui.datanavigation.SelectionTable;
import java.io.File;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Vector;
import javax.swing.JComboBox;

public class ReportsHelper {
	public static boolean FORCE_WRITE_FORMAT_BOTH = false;
	public static int REPORT_OUTPUT_PDF = 0;
	public static int REPORT_OUTPUT_EXCEL = 1;
	public static int REPORT_OUTPUT_BOTH = 2;
	public static boolean PDFPrint = false;
	public static int transaction_id = 0;
	
	public static Pair submitReport(Report report, ReportCriteriaModel reportCriteriaModel, int tempRecordsGroupId, boolean totalRow, boolean openReport, LoggingInterface logger, String reportFilePathAndName, boolean debug, boolean runningInOwnThread) throws Exception {
		Vector rows = new Vector();
		File pdfFile = null;
		String sql = null;
		int reportHdrCnt = 0;
		String[] reportHeading;
		
		Connection sqlConn = null;
		if(runningInOwnThread) {
			try{

				sqlConn = report.reports.pm.connectToDatabase();
			}catch(Exception ee){
				ee.printStackTrace();
				ExceptionManager.writeToErrorLog(ee);
				sqlConn = null;
			}
		}
		reportHeading = new String[4];
		if(reportCriteriaModel.isSkipParams() || !totalRow) {
			String finalReportHeading = report.getReport();
			System.out.println("finalReportHeading: " + finalReportHeading);
			if(finalReportHeading.trim().endsWith("...")){
				finalReportHeading = finalReportHeading.substring(0, finalReportHeading.length()-3);
			}
			reportHeading[reportHdrCnt] = finalReportHeading;
			reportHdrCnt++;
			reportHeading[reportHdrCnt] =  ((reportCriteriaModel == null) ? "" : reportCriteriaModel.getDateHeading() == null ? "" :
									reportCriteriaModel.getDateHeading());
			if(report.getSecondLineDesc() != null){
				reportHeading[reportHdrCnt] =  report.getSecondLineDesc();
			}
			reportHdrCnt++;
			if(report.getThirdLineDesc() != null){
				reportHeading[reportHdrCnt] =  report.getThirdLineDesc();
				reportHdrCnt++;
			}
			finalReportHeading += (reportCriteriaModel == null ? "" : " " + reportCriteriaModel.getDateHeading());
			String location = "";
			String siteId = reportCriteriaModel.getSiteId();
			String tillId = reportCriteriaModel.getTillId();
			if(siteId != null && tillId == null) {
				tillId = "-1"; // point to roll up all tills
			}
			if(siteId != null && tillId != null) {
				if(siteId.equals("-1") && tillId.equals("-1")) {
					// do nothing; don't show site and till
				}else{
					if(!tillId.equals("-1")) {
						String siteDesc = "";
						String tillDesc = "";
						String sql1 = "select s.site_name, t.till_name from site s, till t where s.site_id = t.site_id and t.till_id = " + Integer.parseInt(tillId);
						Connection conn = sqlConn == null ? 
								report.reports.pm.getConnection() : sqlConn;

						Statement stmt = null;
						try{
							stmt = conn.createStatement();
							ResultSet rs = stmt.executeQuery(sql1);
							if(rs.next()) {
								siteDesc = rs.getString(1);
								tillDesc = rs.getString(2);
							}
						}catch(Exception ee) {
							if(debug && logger != null) {
								logger.writeToLog(ee);
							}
						}finally{
							if(stmt != null) {
								try{
									stmt.close();
								}catch(Exception ee){
									; // do nothing
								}
							}
						}
						location = siteDesc + " / " + tillDesc;
					}else{
						if(!siteId.equals("-1")) {
							String siteDesc = "";
							if(debug && logger != null) {
								logger.writeToLog(siteId);
							}
							String sql1 = "select s.site_name from site s where s.site_id = " + Integer.parseInt(siteId);
							Connection conn = sqlConn == null ?
									report.reports.pm.getConnection() : sqlConn;

							Statement stmt = null;
							try{
								stmt = conn.createStatement();
								ResultSet rs = stmt.executeQuery(sql1);
								if(rs.next()) {
									siteDesc = rs.getString(1);
								}
							}catch(Exception ee) {
								if(debug && logger != null) {
									logger.writeToLog(ee);
								}
							}finally{
								if(stmt != null) {
									try{
										stmt.close();
									}catch(Exception ee){
										; // do nothing
									}
								}
							}
							location = siteDesc;
						}
					}
				}
			}else if(siteId != null) {
				String siteDesc = "";
				String sql1 = "select s.site_name from site s where s.site_id = " + Integer.parseInt(siteId);
				Connection conn = sqlConn == null ? 
						report.reports.pm.getConnection() : sqlConn;

				Statement stmt = null;
				try{
					stmt = conn.createStatement();
					ResultSet rs = stmt.executeQuery(sql1);
					if(rs.next()) {
						siteDesc = rs.getString(1);
					}
				}catch(Exception ee) {
					if(debug && logger != null) {
						logger.writeToLog(ee);
					}
				}finally{
					if(stmt != null) {
						try{
							stmt.close();
						}catch(Exception ee){
							; // do nothing
						}
					}
				}
				location = siteDesc;
			}
			if(location == null || location.equals("null")) {
				location = "";
			}
			String sortOrder = reportCriteriaModel.getSortOrder();
			if(sortOrder != null && !sortOrder.equals("") && !sortOrder.equalsIgnoreCase("natural order")) {
				reportHeading[reportHdrCnt] = location + (location.equals("") ? " O" : " o") + "rdered by TABLE_TYPE".replace("TABLE_TYPE", sortOrder);
			}else{
				reportHeading[reportHdrCnt] = location;
			}
			reportHdrCnt++;
			String sortPhrase = "";
			for(int i = 0; i < report.getSortArrays()[0].length; i++) {
				if(report.getSortArrays()[0][i].equals(sortOrder) && !report.getSortArrays()[1][i].equals("")) {
					sortPhrase = " order by TABLE_TYPE".replace("TABLE_TYPE", report.getSortArrays()[1][i]);
				}
			}
			sql = report.getSql() + sortPhrase;
		}else{
			sql = report.getTotalSQL();
		}
		System.out.println("reporttest.generateReport 20");
		if(debug && logger != null) {
			logger.writeToLog("reporttest.generateReport 20");
		}
		
		// merge in the tempRecordsGroupId parameter
		while(sql.indexOf("$") >= 0) {
			sql = sql.substring(0, sql.indexOf("$")) + tempRecordsGroupId + sql.substring(sql.indexOf("$") + 1);
		}
		// merge in rootid
		while(sql.indexOf("@") >= 0) {
			sql = sql.substring(0, sql.indexOf("@")) + reportCriteriaModel.getRootId() + sql.substring(sql.indexOf("@") + 1);
		}
		// merge in siteId
		while(sql.indexOf("&") >= 0) {
			sql = sql.substring(0, sql.indexOf("&")) + reportCriteriaModel.getSiteId() + sql.substring(sql.indexOf("&") + 1);
		}
		// merge in tillId
		while(sql.indexOf("£") >= 0) {
			sql = sql.substring(0, sql.indexOf("£")) + reportCriteriaModel.getTillId() + sql.substring(sql.indexOf("£") + 1);
		}
		// merge in any report specific values
		while(sql.indexOf("\\") >= 0) {
			sql = sql.substring(0, sql.indexOf("\\")) + report.getSpecialValue() + sql.substring(sql.indexOf("\\") + 1);
		}
		while(sql.indexOf("#") >= 0) {
			sql = sql.substring(0, sql.indexOf("#")) + report.getSpecialValue1() + sql.substring(sql.indexOf("#") + 1);
		}
		while(sql.indexOf("~") >= 0) {
			sql = sql.substring(0, sql.indexOf("~")) + (reportCriteriaModel.isNetPriceMode() ? "1" : "0") + sql.substring(sql.indexOf("~") + 1);
		}
		while(sql.indexOf("{") >= 0) {
			sql = sql.substring(0, sql.indexOf("{")) + reportCriteriaModel.getStockMoveId() + sql.substring(sql.indexOf("{") + 1);
		}
		while(sql.indexOf("}") >= 0) {
			sql = sql.substring(0, sql.indexOf("}")) + reportCriteriaModel.getTagListId() + sql.substring(sql.indexOf("}") + 1);
		}
		while(sql.indexOf("`") >= 0) {
			sql = sql.substring(0, sql.indexOf("`")) + reportCriteriaModel.getVariationLevel() + sql.substring(sql.indexOf("`") + 1);
		}
		// merge in any report specific values
		while(sql.indexOf("[") >= 0) {
			sql = sql.substring(0, sql.indexOf("[")) + report.getSpecialValue() + sql.substring(sql.indexOf("[") + 1);
		}
		if(reportCriteriaModel.getFirstNRowsValue() > 0) {
			int pos = sql.toLowerCase().indexOf("select");
			sql = sql.substring(0, pos + 6) + " FIRST " + reportCriteriaModel.getFirstNRowsValue() + " " + sql.substring(pos + 7);
		}
		System.out.println("reporttest.generateReport 30");
		if(reportCriteriaModel.getOtherCriteriaObject() != null) {
			for(int i = 0; i < reportCriteriaModel.getOtherCriteriaObject().size(); i++) {
				String token = "^" + i;
				String value = ""; 
				if (report.paramPeriodType == 4){
					if(reportCriteriaModel.getOtherCriteriaObject().get(i) instanceof JComboBox){
						String monthValue = ((JComboBox)reportCriteriaModel.getOtherCriteriaObject().get(i)).getSelectedItem().toString().substring(0,1);
						value = "required_order_qty_" + monthValue + "_month" ; 
					}else{
						String monthValue = reportCriteriaModel.getOtherCriteriaObject().get(i).toString().substring(0,1);
						value = "required_order_qty_" + monthValue + "_month" ; 
					}
				
				}
				while(sql.indexOf(token) >= 0) { 
					sql = sql.substring(0, sql.indexOf(token)) + value + sql.substring(sql.indexOf(token)+token.length());
				}
			}
		}else if(reportCriteriaModel.getOtherCriteriaHashtable() != null){
			String value = "";
			String ends = "";
			Iterator iter = reportCriteriaModel.getOtherCriteriaHashtable().keySet().iterator(); 
			while(iter.hasNext()){
				int vendorId = (Integer) iter.next();
				int monthValue = (Integer)reportCriteriaModel.getOtherCriteriaHashtable().get(new Integer(vendorId));
				if(iter.hasNext()){
					value = value + "case when v.vendor_id = " + vendorId + " then " + (monthValue == 0? "0":"required_order_qty_" + (monthValue < 0? monthValue * -1 : monthValue) + "_" + (monthValue < 0? "week":"month")) + " else ";
					ends = ends + " end ";
				}else{
					value = value + "case when v.vendor_id = " + vendorId + " then " + (monthValue == 0? "0":"required_order_qty_" + (monthValue < 0? monthValue * -1 : monthValue) + "_" + (monthValue < 0? "week":"month")) + " else 0 ";
					ends = ends + " end ";
				}
			}
			value = value + ends;
			String token = "^0";
			while(sql.indexOf(token) >= 0) { 
				sql = sql.substring(0, sql.indexOf(token)) + value + sql.substring(sql.indexOf(token)+token.length());
			}
		}
		if(debug && logger != null) {
			logger.writeToLog("reporttest.generateReport 30");
		}
		System.out.println("T32: " + sql);
		
		DebuggableStatement ps = null;
		Statement stmt = null;
		ResultSet rs = null;
		if(debug && logger != null) {
			logger.writeToLog("reporttest.generateReport 31");
		}
		try {
			if(sql.indexOf("?") > -1) {
				if(debug && logger != null) {
					logger.writeToLog("reporttest.generateReport 32");
				}
				Connection conn = sqlConn == null ? 
					report.reports.pm.getConnection() : sqlConn;
				
				ps = (DebuggableStatement)StatementFactory.getStatement(conn, sql, DebugLevel.ON);
				if(debug && logger != null) {
					logger.writeToLog("reporttest.generateReport 33");
				}
				if(reportCriteriaModel != null) {
					if(debug && logger != null) {
						logger.writeToLog("reporttest.generateReport 34");
					}
					int numQuestMarks = StringHelper.countOccurences("?", sql);
					int numJspQuestMarks = StringHelper.countOccurences("jsp?", sql, "jsp?".length());
					numQuestMarks = numQuestMarks - numJspQuestMarks;
					if(debug && logger != null) {
						logger.writeToLog("reporttest.generateReport 35: " + numQuestMarks);
					}
					for(int i=0; i<numQuestMarks; i++) {
						if(debug && logger != null) {
							logger.writeToLog("reporttest.generateReport 36");
						}
						if(reportCriteriaModel.paramDatetime != null && reportCriteriaModel.paramDatetime.length == 2 && reportCriteriaModel.paramDatetime[1] != null) {
							if(debug && logger != null) {
								logger.writeToLog("reporttest.generateReport 37a");
							}
							SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
							System.out.println("reporttest.generateReport 30 40 " + new java.sql.Date(reportCriteriaModel.paramDatetime[1].getTime()) + "    " + sdf.format(reportCriteriaModel.paramDatetime[1].getTime()));
							ps.setDate(i+1, new java.sql.Date(reportCriteriaModel.paramDatetime[0].getTime()));
							i++;
							try{
								if(reportCriteriaModel != null && reportCriteriaModel.paramDatetime[1] != null) {
									ps.setDate(i+1, new java.sql.Date(reportCriteriaModel.paramDatetime[1].getTime()));
								}
							}catch(Exception ee1) {
								if(logger != null) {
									logger.writeToLog(ee1);
								}
							}
							if(debug && logger != null) {
								logger.writeToLog("reporttest.generateReport 38a");
							}
							if(debug && logger != null) {
								logger.writeToLog("reporttest.generateReport 39a: ");
							}
						}else if(reportCriteriaModel.paramDate != null && reportCriteriaModel.paramDate[0] != null){
							if(debug && logger != null) {
								logger.writeToLog("reporttest.generateReport 37b");
							}
							PersistenceCalendar cal = new PersistenceCalendar();
							cal.setTime(reportCriteriaModel.paramDate[0]);
							cal.set(Calendar.HOUR_OF_DAY, (int)23);
							cal.set(Calendar.MINUTE, (int)59);
							cal.set(Calendar.SECOND, (int)59);
							java.sql.Date date = new java.sql.Date(cal.getTimeInMillis());
							if(debug && logger != null) {
								logger.writeToLog("reporttest.generateReport 38b");
							}
							ps.setDate(i+1, date);
							if(debug && logger != null) {
								logger.writeToLog("reporttest.generateReport 38b: ");
							}
						}else {
							ps.setDate(i+1, null);
						}
					}
				}else{
					ps.setDate(1, null);
					ps.setDate(2, null);
				}
				if(logger != null) {
					logger.writeToLog("ReportsHelper.generateReport: " + reportHeading[0]+ "," + reportHeading[1]+ "," + reportHeading[2]+ "," + reportHeading[3]);
				}
				if(logger != null) {
					logger.writeToLog("    " + ps.toString());
				}
				System.out.println("reporttest.generateReport 50: " + ps.toString());
				rs = ps.ps.executeQuery();
				if(debug && logger != null) {
					logger.writeToLog("reporttest.generateReport 39.1");
				}
			}else{
				if(debug && logger != null) {
					logger.writeToLog("reporttest.generateReport 39.2");
				}
				Connection conn = sqlConn == null ? 
					report.reports.pm.getConnection() : sqlConn;
				stmt = conn.createStatement();
				if(logger != null) {
					logger.writeToLog("    " + sql);
				}
				System.out.println("reporttest.generateReport 60: " + sql);
				rs = stmt.executeQuery(sql);
				System.out.println("reporttest.generateReport 61: ");
				if(debug && logger != null) {
					logger.writeToLog("reporttest.generateReport 39.3");
				}
			}
			if(debug && logger != null) {
				logger.writeToLog("reporttest.generateReport 40: ");
			}
			
			
			Vector headings = ArrayHelper.convertArrayToVector(report.getColHeadings());
			Vector columns = new Vector();
			Vector row;
			boolean firstRow = true;
		
			while(rs.next()) {
				row = new Vector();
				for(int col=0; col<rs.getMetaData().getColumnCount(); col++) {
					if(firstRow) {
						columns.add(rs.getMetaData().getColumnName(col + 1));
					}
					if(rs.getMetaData().getColumnType(col+1) == Types.LONGVARBINARY) {
						Blob blob = rs.getBlob(col + 1);
						String fullText = null;
						if (blob != null) {
							fullText = new String(ImageHelper.convertToByteArray(blob));
						}
						row.add(fullText);
					}else if(rs.getMetaData().getColumnType(col+1) == Types.VARCHAR){
						if(rs.getObject(col + 1) != null) {
							row.add(AbstractPersistenceObject.replaceHtmlCode(rs.getObject(col + 1) + ""));
						}else {
							row.add(rs.getObject(col + 1));
						}
					}else {
						row.add(rs.getObject(col + 1));
					}
				}
				rows.add(row);
				firstRow = false;
			}
			if(debug && logger != null) {
				logger.writeToLog("reporttest.generateReport 50: " + rows);
			}
			System.out.println("reporttest.generateReport 62: " + sql);
			if(totalRow) {
				// do nothing
			}else{
				if(!runningInOwnThread) {
					if(rows.size() > 0) {
						// do nothing, this is ok
					}else {
						throw new Exception("Empty report generated");
					}
				}
				
				if(debug && logger != null) {
					logger.writeToLog("reporttest.generateReport 60");
				}
				SelectionTable table = new SelectionTable();
				table.setShowTotalRow(true);
				if(debug && logger != null) {
					logger.writeToLog("reporttest.generateReport 70");
				}
				
				if(report.getTotalRowUseAverageForCols() != null 
						&& report.getTotalRowUseAverageForCols().size() > 0) {
					
					for(Integer col : report.getTotalRowUseAverageForCols()) {
						table.setFooterTotalToAverage("$colnum" + col, false);
					}
					report.getPdfWriter().setTotalRowUseAverageForCols(report.getTotalRowUseAverageForCols());
				}
				formatReportTable(report.getReport(), table);
				if(debug && logger != null) {
					logger.writeToLog("reporttest.generateReport 80");
				}
				Vector totalRows = null;
				if(rows.size() > 0) {
					table.populateTable(rows, columns, headings);
					if(debug && logger != null) {
						logger.writeToLog("reporttest.generateReport 90");
					}
					if(report.getTotalSQL() != null) {
						int vaRootId = 0;
						try{
							vaRootId = Integer.parseInt(reportCriteriaModel.getRootId());
						}catch(Exception eeref){
							vaRootId = 0;
						}
						totalRows = (Vector)generateReport(
								report, 
								report.getReport(),  
								vaRootId, 
								tempRecordsGroupId, 
								reportCriteriaModel, 
								reportCriteriaModel.getOtherCriteriaObject(), 
								null, 
								reportCriteriaModel.getSiteId(), 
								reportCriteriaModel.getTillId(), 
								"-1", 
								reportCriteriaModel.getFirstNRowsValue(),
								reportCriteriaModel.getSortOrder(),
								reportCriteriaModel.isCopyContentToClipboard(), 
								true, 
								reportCriteriaModel.isNetPriceMode(), 
			                    reportCriteriaModel.isSkipParams(),
			                    true,
			                    reportCriteriaModel.getReportOutputFormat()).get(1);
					}
				}
				if(debug && logger != null) {
					logger.writeToLog("reporttest.generateReport 100");
				}
				if(new File("C:/Program Files/Apache Software Foundation/Tomcat 7.0/webapps/ROOT/log.txt").exists()) {
					try{CloudHelper.writeToLog("ReportsHelper" + "887733:10: FORCE_WRITE_FORMAT_BOTH: " + FORCE_WRITE_FORMAT_BOTH + "   reportCriteriaModel.getReportOutputFormat(): " + reportCriteriaModel.getReportOutputFormat());}catch(Exception eeee){;}
				}
				String theFilePathAndName = changeCloudReportsLocationAsDateBased(reportFilePathAndName);
				
				if(FORCE_WRITE_FORMAT_BOTH || reportCriteriaModel.getReportOutputFormat() == REPORT_OUTPUT_PDF 
								|| reportCriteriaModel.getReportOutputFormat() == REPORT_OUTPUT_BOTH) {
					if(debug && logger != null) {
						logger.writeToLog("reporttest.generateReport 110");
					}
					if(stmt == null) {
						Connection conn = 
							sqlConn == null ? 
								report.reports.pm.getConnection() : sqlConn;

						stmt = conn.createStatement();
					}
					String docNote = "";
					try{
						if(report.getSpecialValue1() != null){
							docNote = getSpecialInstructionNotes(stmt, Integer.valueOf(report.getSpecialValue1()));
						}else if(transaction_id != 0){
							docNote = getSpecialInstructionNotes(stmt, transaction_id);
						}
					}catch(Exception eerw){
						eerw.printStackTrace();
						docNote = "";
					}
					if(report.getPdfWriter() instanceof PDFWriterLetterHead){
						((PDFWriterLetterHead)report.getPdfWriter()).setInstructionNotes(" ");
						if(docNote != null && !docNote.equals("")){
							((PDFWriterLetterHead)report.getPdfWriter()).setInstructionNotes(docNote);
						}
					}
					
					if(new File("C:/Program Files/Apache Software Foundation/Tomcat 7.0/webapps/ROOT/log.txt").exists()) {
						try{CloudHelper.writeToLog("ReportsHelper" + "887733:30: writing PDF: " + reportFilePathAndName.replace(".xls", ".pdf"));}catch(Exception eeee){;}
					}
					if(theFilePathAndName != null){
						theFilePathAndName = theFilePathAndName.replace(".xls", ".pdf");
					}
					
					System.out.println("reportHeading: " + ArrayHelper.convertArrayToVector(reportHeading) + "     report.Mode(): " + report.getSellingMode());
					
					if(table.getRowCount()>0){
						pdfFile = report.getPdfWriter().writePDF(report.getFileName().replace(".xls", ".pdf"), table, reportHeading, reportCriteriaModel.isCopyContentToClipboard(), report.overrideColWidthPercs, totalRows,theFilePathAndName,report.getSellingMode());
					}
					else{
						throw new Exception("Empty report generated");
					}
					if(new File("C:/Program Files/Apache Software Foundation/Tomcat 7.0/webapps/ROOT/log.txt").exists()) {
						try{CloudHelper.writeToLog("ReportsHelper" + "887733:40: written PDF: " + (pdfFile == null ? "null" : pdfFile.getAbsolutePath()));}catch(Exception eeee){;}
					}
					if(PDFPrint) {
						printPDF(pdfFile);
					}
					if(debug && logger != null) {
						logger.writeToLog("reporttest.generateReport 120");
					}
				}
				if(new File("C:/Program Files/Apache Software Foundation/Tomcat 7.0/webapps/ROOT/log.txt").exists()) {
					try{CloudHelper.writeToLog("ReportsHelper" + "887733:50: FORCE_WRITE_FORMAT_BOTH: " + FORCE_WRITE_FORMAT_BOTH + "   reportCriteriaModel.getReportOutputFormat(): " + reportCriteriaModel.getReportOutputFormat());}catch(Exception eeee){;}
				}
				if(FORCE_WRITE_FORMAT_BOTH || reportCriteriaModel.getReportOutputFormat() == REPORT_OUTPUT_EXCEL 
					|| reportCriteriaModel.getReportOutputFormat() == REPORT_OUTPUT_BOTH) {
					if(new File("C:/Program Files/Apache Software Foundation/Tomcat 7.0/webapps/ROOT/log.txt").exists()) {
						try{CloudHelper.writeToLog("ReportsHelper" + "887733:60: writing XLS: " + reportFilePathAndName.replace(".pdf", ".xls"));}catch(Exception eeee){;}
					}
					if(debug && logger != null) {
						logger.writeToLog("reporttest.generateReport 130");
					}
					
					if(theFilePathAndName != null){
						theFilePathAndName = theFilePathAndName.replace(".pdf", ".xls");
					}
					pdfFile = new ExcelWriter().writePDF(report.getFileName().replace(".pdf", ".xls"), table, reportHeading, reportCriteriaModel.isCopyContentToClipboard(), report.overrideColWidthPercs, totalRows,theFilePathAndName);
					if(debug && logger != null) {
						logger.writeToLog("reporttest.generateReport 140");
					}
					if(new File("C:/Program Files/Apache Software Foundation/Tomcat 7.0/webapps/ROOT/log.txt").exists()) {
						try{CloudHelper.writeToLog("ReportsHelper" + "887733:70: written XLS: " + (pdfFile == null ? "null" : pdfFile.getAbsolutePath()));}catch(Exception eeee){;}
					}
				}
				if(debug && logger != null) {
					logger.writeToLog("reporttest.generateReport 150");
				}
				if(logger == null && openReport) {
					if(debug && logger != null) {
						logger.writeToLog("reporttest.generateReport 160");
					}
					if(!PDFPrint) {
						System.out.println("pdfFile: " + pdfFile);
						if(pdfFile != null) {
							System.out.println("pdfFile: " + pdfFile.getAbsoluteFile());
						}
						Runtime.getRuntime().exec(new String[] {"rundll32","url.dll,FileProtocolHandler", pdfFile.getAbsoluteFile() + ""});
					}
				}
				if(debug && logger != null) {
					logger.writeToLog("reporttest.generateReport 170");
				}
			}
		}catch(Exception ee) {
			ExceptionManager.writeToErrorLog(ee);
			ee.printStackTrace();
			if("Empty report generated".equals(ee.getMessage()))
				throw ee;
			else
				throw new Exception("Exception occured and please check log for more details");
		}finally{
			if(ps != null) {
				try{
					ps.close();
				}catch(Exception ee) {
					; // do nothing
				}
			}
			if(stmt != null) {
				try{
					stmt.close();
				}catch(Exception ee) {
					; // do nothing
				}
			}
		}
		if(debug && logger != null) {
			logger.writeToLog("reporttest.generateReport 180");
		}
		return new Pair(pdfFile, rows);
		
	}
	
}
