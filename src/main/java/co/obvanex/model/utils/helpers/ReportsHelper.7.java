package co.obvanex.model.utils.helpers;
import co.obvanex.model.utils.PDFWriter;
import co.obvanex.persistence.Currency;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.Report;
import co.obvanex.persistence.Reports;
import co.obvanex.persistence.i18n;

import com.lowagie.text.PageSize;
import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Vector;

/**
 * Builds the weekly grid reports as PDFs and emails a selection of them together with an HTML
 * legend table.
 */
public class ReportsHelper {
	/**
	 * Runs, in the fixed order below, every report whose exact title is in reportsToRun;
	 * Vector.contains compares with equals, so titles must match character for character. A
	 * generated report is queued for email when it also passes the reportsToEmail check.
	 * finYearStartMonth goes into the sales procedures. openReports and reportPathAndFilename are
	 * passed to generateReport unchanged. Any exception is printed and swallowed. Reports finished
	 * before it stay on disk, but nothing is emailed.
	 */
	public static File generateGridSummaryReport(PersistenceManager pm, Vector reportsToRun, Vector reportsToEmail, String emailAddress, int finYearStartMonth, boolean openReports, String reportPathAndFilename)
	{
		// This holds only reports that were generated, exist on disk and pass the reportsToEmail
		// check.
		Vector emailQueue = new Vector();
		// The legend is one HTML table built across the whole run. It is closed only just before
		// sending.
		StringBuilder emailLegend = new StringBuilder();
		emailLegend.append("<table>");
		
		Vector emailCatsUsed = new Vector();
		Report report = null;
		File reportFile = null;
        
		// weekDesc and monthDesc are read before any report runs. Every report uses them for its
		// headers, its second line and its file name, so this query must come first.
		String weekDesc = "";
		String monthDesc = "";

		try 
		{
			/******** Get this week & this months description ***********/
			String sql = new StringBuilder("select max(month_desc), max(week_desc) ") 
				.append("from SP_MR_WEEKLY_SALES(CURRENT_TIMESTAMP, ").append(finYearStartMonth).append(", 1)").toString();
			
			// max() collapses the procedure's rows into one, so a single rs.next() is enough. The
			// third argument is 1 here and 0 in the report queries.
			Statement stmt = null;
			
			try
			{
		        stmt = pm.getConnection().createStatement();
		        // The ResultSet is not closed on its own. Closing the statement in the finally
		        // block closes its current ResultSet as well.
		        ResultSet rs = stmt.executeQuery(sql.toString());
		        
		        // An aggregate with no group by always returns exactly one row in SQL. So this
		        // branch runs even when the procedure has no rows, and both descriptions then
		        // become null. String.valueOf turns a null description into the text "null" in
		        // headers, and substring(5) on it throws.
		        if (rs.next())
		        {
		        	monthDesc = rs.getString(1);
		        	weekDesc = rs.getString(2);
		        }
			} finally {
				if (stmt != null)
					stmt.close();
				// stmt is reused for the last transaction query near the end.
				stmt = null;
			}
				
			/********** Start generating report *************/
	        PDFWriter document = new PDFWriter(PageSize.A4.rotate(), 32);
	    	// This applies to every report written on this document, so repeated values in the
	    	// first column are not printed again. It stays in force until the detailed stock
	    	// report replaces the writer.
	    	document.setSuppressRepeatingValueForCol(0);
	    	
	    	/* Alternate rows of the email legend are styled differently. */
			boolean alternate = true; 
	    	
	    	/******************************************************************/
	    	/**** 
	    	 * Weekly Sales reports
	    	 */
	    	
	    	if (reportsToRun.contains("Weekly Sales Report by Region")) 
	    	{
	    		// cols lines up one to one with this select list, 13 entries each. Each '      '
	    		// literal is a blank spacer column matched by a " " header, so a column added or
	    		// removed here needs the same change in cols. The COL1 to COL9 aliases do not
	    		// follow display order.
	    		sql = new StringBuilder("select ") 
		        .append("REGION, '      ', ") 
		        .append("sum(WTD_SALES_NET_THIS) COL7, ") 
		        .append("sum(WTD_SALES_NET_LAST) COL8, ") 
		        .append(getPercentageDiffCalc("WTD")).append(" COL9, '      ', ") 
				.append("sum(MTD_SALES_NET_THIS) COL4, ") 
			    .append("sum(MTD_SALES_NET_LAST) COL5, ") 
			    .append(getPercentageDiffCalc("MTD")).append(" COL6, '      ', ") 
			    .append("sum(YTD_SALES_NET_THIS) COL1, ") 
		        .append("sum(YTD_SALES_NET_LAST) COL2, ")
		        .append(getPercentageDiffCalc("YTD")).append(" COL3 ")  
		        .append(" from SP_MR_WEEKLY_SALES(CURRENT_TIMESTAMP, ").append(finYearStartMonth).append(",0) sp ") 
		        .append(" group by 1 ").toString();
	    	
			    String[] cols = 
			    {
			    	"Region", " ",
			    	new StringBuilder(String.valueOf(weekDesc)).append(" This Yr").toString(), 
			    	new StringBuilder(String.valueOf(weekDesc)).append(" Last Yr").toString(), 
			    	"% +/-", " ",
			    	new StringBuilder(String.valueOf(monthDesc)).append(" This Yr").toString(), 
			    	new StringBuilder(String.valueOf(monthDesc)).append(" Last Yr").toString(), 
			    	"% +/-", " ",
			    	new StringBuilder("This YTD").toString(), 
			    	new StringBuilder("Last YTD").toString(), 
			    	"% +/-"			    		
			    };
			        			    
			    report = new Report(new Reports(pm), "Weekly Sales Report by Region", 0, 0, sql, cols, new String[][] {
			            				new String[] {}
			            			}, new float[] {}, document); 
			    
			    report.setSecondLineDesc(new StringBuilder("Calendar ").append(weekDesc).toString());
			    // The file name is a fixed prefix plus weekDesc with its first five characters
			    // dropped. Every report below does the same. A weekDesc shorter than five
			    // characters, including the initial empty value, throws here. So does a null one.
			    // Either exception ends the whole run in the outer catch, so no later report is
			    // generated and no email is sent.
			    report.setFileName(new StringBuilder("weekly_sales_by_region_wk")
			    	.append(weekDesc.substring(5)).toString());

			    // generateReport returns a list, and only its first element is used. If no later
			    // report runs, this file is also the method's return value.
			    reportFile = (File)generateReport(report, report.getReport(), openReports, reportPathAndFilename).get(0);
			    // A report is attached only if its file was created and still exists on disk, and
			    // report.getReport() is in reportsToEmail. A failed write therefore queues nothing
			    // for that report.
			    if (reportFile != null && reportFile.exists() && reportsToEmail.contains(report.getReport())) {
			    	// The flag is flipped before each add. Because it starts at true, the first
			    	// queued report gets false and rows alternate from there. Only reports that
			    	// are actually queued flip it.
			    	alternate = !alternate;
			    	// All five sales reports pass this category. The margin, stock and sales order
			    	// sections each pass their own.
			    	addReportToEmailQueue(emailQueue, emailLegend, emailCatsUsed, report, "Net Sales Reports", reportFile, alternate);
			    }
	    	}
	    	
	    	if (reportsToRun.contains("Weekly Sales Report by Site")) 
	    	{
		    	sql = new StringBuilder("select ")
		    	.append("REGION, SITE_NAME, '      ', ")
		    	.append("sum(WTD_SALES_NET_THIS) COL7, ")
		    	.append("sum(WTD_SALES_NET_LAST) COL8, ")
		    	.append(getPercentageDiffCalc("WTD")).append(" COL9, '      ', ")
		    	.append("sum(MTD_SALES_NET_THIS) COL4, ")
		    	.append("sum(MTD_SALES_NET_LAST) COL5, ")
		    	.append(getPercentageDiffCalc("MTD")).append(" COL6, '      ', ")
		    	.append("sum(YTD_SALES_NET_THIS) COL1, ")
		    	.append("sum(YTD_SALES_NET_LAST) COL2, ")
		    	.append(getPercentageDiffCalc("YTD")).append(" COL3 ")
		    	.append(" from SP_MR_WEEKLY_SALES(CURRENT_TIMESTAMP, ").append(finYearStartMonth).append(",0) sp ")
		    	.append(" group by 1,2 ").toString();

		    	String[] cols = 
		    	{
		    		"Region", "Site", " ",
		    		new StringBuilder(String.valueOf(weekDesc)).append(" This Yr").toString(),
		    		new StringBuilder(String.valueOf(weekDesc)).append(" Last Yr").toString(),
		    		"% +/-", " ",
		    		new StringBuilder(String.valueOf(monthDesc)).append(" This Yr").toString(),
		    		new StringBuilder(String.valueOf(monthDesc)).append(" Last Yr").toString(),
		    		"% +/-", " ",
		    		new StringBuilder("This YTD").toString(),
		    		new StringBuilder("Last YTD").toString(),
		    		"% +/-"
		    	};
		    		        			    
		    	report = new Report(new Reports(pm), "Weekly Sales Report by Site", 0, 0, sql, cols, new String[][] {
		    			new String[] {}
		    	}, new float[] {}, document); 
		    		    
		    	report.setSecondLineDesc(new StringBuilder("Calendar ").append(weekDesc).toString());
		    	report.setFileName(new StringBuilder("weekly_sales_by_site_wk")
		    		.append(weekDesc.substring(5)).toString());
	
		    	reportFile = (File)generateReport(report, report.getReport(), openReports, reportPathAndFilename).get(0);
			    if (reportFile != null && reportFile.exists() && reportsToEmail.contains(report.getReport())) {
			    	alternate = !alternate;
			    	addReportToEmailQueue(emailQueue, emailLegend, emailCatsUsed, report, "Net Sales Reports", reportFile, alternate);
			    }
	    	}
	    	
	    	// The category reports read SP_MR_WEEKLY_SALES_BY_CAT instead of SP_MR_WEEKLY_SALES
	    	// and sort by their grouping columns.
	    	if (reportsToRun.contains("Weekly Sales Report by Category")) 
	    	{
		    	sql = new StringBuilder("select ")
		    	.append("cat_desc, '      ', ")
		    	.append("sum(WTD_SALES_NET_THIS) COL7, ")
		    	.append("sum(WTD_SALES_NET_LAST) COL8, ")
		    	.append(getPercentageDiffCalc("WTD")).append(" COL9, '      ', ")
		    	.append("sum(MTD_SALES_NET_THIS) COL4, ")
		    	.append("sum(MTD_SALES_NET_LAST) COL5, ")
		    	.append(getPercentageDiffCalc("MTD")).append(" COL6, '      ', ")
		    	.append("sum(YTD_SALES_NET_THIS) COL1, ")
		    	.append("sum(YTD_SALES_NET_LAST) COL2, ")
		    	.append(getPercentageDiffCalc("YTD")).append(" COL3 ")
		    	.append(" from SP_MR_WEEKLY_SALES_BY_CAT(CURRENT_TIMESTAMP, ").append(finYearStartMonth).append(",0) sp ")
		    	.append(" group by 1 order by 1").toString();

		    	String[] cols = 
		    	{
		    			"Category", " ",
		    			new StringBuilder(String.valueOf(weekDesc)).append(" This Yr").toString(),
		    			new StringBuilder(String.valueOf(weekDesc)).append(" Last Yr").toString(),
		    			"% +/-", " ",
		    			new StringBuilder(String.valueOf(monthDesc)).append(" This Yr").toString(),
		    			new StringBuilder(String.valueOf(monthDesc)).append(" Last Yr").toString(),
		    			"% +/-", " ",
		    			new StringBuilder("This YTD").toString(),
		    			new StringBuilder("Last YTD").toString(),
		    			"% +/-"
		    	};
		    		        			    
		    	report = new Report(new Reports(pm), "Weekly Sales Report by Category", 0, 0, sql, cols, new String[][] {
		    			new String[] {}
		    	}, new float[] {}, document); 
		    	
		    	report.setSecondLineDesc(new StringBuilder("Calendar ").append(weekDesc).toString());
		    	report.setFileName(new StringBuilder("weekly_sales_by_cat_wk")
		    		.append(weekDesc.substring(5)).toString());
	
		    	reportFile = (File)generateReport(report, report.getReport(), openReports, reportPathAndFilename).get(0);
			    if (reportFile != null && reportFile.exists() && reportsToEmail.contains(report.getReport())) {
			    	alternate = !alternate;
			    	addReportToEmailQueue(emailQueue, emailLegend, emailCatsUsed, report, "Net Sales Reports", reportFile, alternate);
			    }
	    	}
		    	
	    	// The three grouping columns make 15 columns, so cols starts with Category, Region and
	    	// Site.
	    	if (reportsToRun.contains("Weekly Sales Report by Category (Site Drilldown)")) 
	    	{
		    	sql = new StringBuilder("select ")
		    	.append("cat_desc, REGION, SITE_NAME, '      ', ")
		    	.append("sum(WTD_SALES_NET_THIS) COL7, ")
		    	.append("sum(WTD_SALES_NET_LAST) COL8, ")
		    	.append(getPercentageDiffCalc("WTD")).append(" COL9, '      ', ")
		    	.append("sum(MTD_SALES_NET_THIS) COL4, ")
		    	.append("sum(MTD_SALES_NET_LAST) COL5, ")
		    	.append(getPercentageDiffCalc("MTD")).append(" COL6, '      ', ")
		    	.append("sum(YTD_SALES_NET_THIS) COL1, ")
		    	.append("sum(YTD_SALES_NET_LAST) COL2, ")
		    	.append(getPercentageDiffCalc("YTD")).append(" COL3 ")
		    	.append(" from SP_MR_WEEKLY_SALES_BY_CAT(CURRENT_TIMESTAMP, ").append(finYearStartMonth).append(",0) sp ")
		    	.append(" group by 1,2,3 order by 1,2,3").toString();

		    	String[] cols = 
		    	{
		    			"Category", "Region", "Site", " ",
		    			new StringBuilder(String.valueOf(weekDesc)).append(" This Yr").toString(),
		    			new StringBuilder(String.valueOf(weekDesc)).append(" Last Yr").toString(),
		    			"% +/-", " ",
		    			new StringBuilder(String.valueOf(monthDesc)).append(" This Yr").toString(),
		    			new StringBuilder(String.valueOf(monthDesc)).append(" Last Yr").toString(),
		    			"% +/-", " ",
		    			new StringBuilder("This YTD").toString(),
		    			new StringBuilder("Last YTD").toString(),
		    			"% +/-"
		    	};
		    		        			    
		    	report = new Report(new Reports(pm), "Weekly Sales Report by Category (Site Drilldown)", 0, 0, sql, cols, new String[][] {
		    			new String[] {}
		    	}, new float[] {}, document); 
		
		    	report.setSecondLineDesc(new StringBuilder("Calendar ").append(weekDesc).toString());
		    	report.setFileName(new StringBuilder("weekly_sales_by_cat_and_site_wk")
		    		.append(weekDesc.substring(5)).toString());
	
		    	reportFile = (File)generateReport(report, report.getReport(), openReports, reportPathAndFilename).get(0);
			    if (reportFile != null && reportFile.exists() && reportsToEmail.contains(report.getReport())) {
			    	alternate = !alternate;
			    	addReportToEmailQueue(emailQueue, emailLegend, emailCatsUsed, report, "Net Sales Reports", reportFile, alternate);
			    }
	    	}
	
	    	// This report groups by SITE_NAME without REGION, so sites sharing a name in different
	    	// regions fall into one row. It has 14 columns.
	    	if (reportsToRun.contains("Weekly Sales Report by Site (Category Drilldown)")) 
	    	{
		    	sql = new StringBuilder("select ")
		    	.append("SITE_NAME, cat_desc, '      ', ")
		    	.append("sum(WTD_SALES_NET_THIS) COL7, ")
		    	.append("sum(WTD_SALES_NET_LAST) COL8, ")
		    	.append(getPercentageDiffCalc("WTD")).append(" COL9, '      ', ")
		    	.append("sum(MTD_SALES_NET_THIS) COL4, ")
		    	.append("sum(MTD_SALES_NET_LAST) COL5, ")
		    	.append(getPercentageDiffCalc("MTD")).append(" COL6, '      ', ")
		    	.append("sum(YTD_SALES_NET_THIS) COL1, ")
		    	.append("sum(YTD_SALES_NET_LAST) COL2, ")
		    	.append(getPercentageDiffCalc("YTD")).append(" COL3 ")
		    	.append(" from SP_MR_WEEKLY_SALES_BY_CAT(CURRENT_TIMESTAMP, ").append(finYearStartMonth).append(",0) sp ")
		    	.append(" group by 1,2 order by 1,2").toString();

		    	String[] cols = 
		    	{
		    			"Site", "Category", " ",
		    			new StringBuilder(String.valueOf(weekDesc)).append(" This Yr").toString(),
		    			new StringBuilder(String.valueOf(weekDesc)).append(" Last Yr").toString(),
		    			"% +/-", " ",
		    			new StringBuilder(String.valueOf(monthDesc)).append(" This Yr").toString(),
		    			new StringBuilder(String.valueOf(monthDesc)).append(" Last Yr").toString(),
		    			"% +/-", " ",
		    			new StringBuilder("This YTD").toString(),
		    			new StringBuilder("Last YTD").toString(),
		    			"% +/-"
		    	};
		    		        			    
		    	report = new Report(new Reports(pm), "Weekly Sales Report by Site (Category Drilldown)", 0, 0, sql, cols, new String[][] {
		    			new String[] {}
		    	}, new float[] {}, document); 
		    		    
		    	report.setSecondLineDesc(new StringBuilder("Calendar ").append(weekDesc).toString());
		    	report.setFileName(new StringBuilder("weekly_sales_by_site_and_cat_wk")
		    		.append(weekDesc.substring(5)).toString());
	
		    	reportFile = (File)generateReport(report, report.getReport(), openReports, reportPathAndFilename).get(0);
			    if (reportFile != null && reportFile.exists() && reportsToEmail.contains(report.getReport())) {
			    	alternate = !alternate;
			    	addReportToEmailQueue(emailQueue, emailLegend, emailCatsUsed, report, "Net Sales Reports", reportFile, alternate);
			    }		    	
	    	}
	    	    	
	    	/******************************************************************/
	    	/**** 
	    	 * Weekly Margin reports
	    	 */
	    	
	    	if (reportsToRun.contains("Weekly Margin Report by Region")) 
	    	{
	    		// For each period, the select list has the profit sum, a text column built as '
	    		// (' || margin || '%)' that shows next to it, and a percentage difference. The
	    		// case returns 0 when last year's cast margin equals 0, so the division by the
	    		// uncast form only runs otherwise. For the month and year columns, a margin of 30
	    		// this year and 25 last year gives (30 / 25 * 100) - 100 = 20 after the cast to
	    		// integer. The select list has 19 columns.
	    		sql = new StringBuilder("select ")
	    		.append("REGION, '      ', ")
	    		.append("sum(WTD_PROFIT_THIS) COL7, '  ('||").append(getMarginCalc("WTD", "THIS")).append("||'%)' COL7a, ")
	    		.append("sum(WTD_PROFIT_LAST) COL8, '  ('||").append(getMarginCalc("WTD", "LAST")).append("||'%)' COL8a, ") 
	    		.append("cast(case when (").append(getMarginCalc("WTD", "LAST")).append(") = 0 then 0 ")    		
	    		        .append("else 100-((").append(getMarginCalcNoCast("WTD", "THIS")).append(") / (").append(getMarginCalcNoCast("WTD", "LAST")).append(")")
	    		            .append(" * 100) end as integer) COL9, '      ', ")
	    		.append("sum(MTD_PROFIT_THIS) COL4, '  ('||").append(getMarginCalc("MTD", "THIS")).append("||'%)' COL4a, ") 
	    		.append("sum(MTD_PROFIT_LAST) COL5, '  ('||").append(getMarginCalc("MTD", "LAST")).append("||'%)' COL5a, ")
	    		.append("cast(case when (").append(getMarginCalc("MTD", "LAST")).append(") = 0 then 0 ")
	    		        .append("else (").append(getMarginCalcNoCast("MTD", "THIS")).append(" / ").append(getMarginCalcNoCast("MTD", "LAST"))
	    		            .append(" * 100) - 100 end as INTEGER) COL6, '      ', ")
	    		.append("sum(YTD_PROFIT_THIS) COL1, '  ('||").append(getMarginCalc("YTD", "THIS")).append("||'%)' COL1a, ")
	    		.append("sum(YTD_PROFIT_LAST) COL2, '  ('||").append(getMarginCalc("YTD", "LAST")).append("||'%)' COL2a, ")
	    		.append("cast (case when (").append(getMarginCalc("YTD", "LAST")).append(") = 0 then 0 ")
	    		        .append("else (").append(getMarginCalcNoCast("YTD", "THIS")).append(" / ").append(getMarginCalcNoCast("YTD", "LAST")).append(" * 100) - 100 end as INTEGER) COL3 ")
	    		.append(" from SP_MR_WEEKLY_SALES(CURRENT_TIMESTAMP, ").append(finYearStartMonth).append(",0) sp ")
	    		.append(" group by 1 ").toString();

	    		// There are 19 headers. The " " after each margin header labels that margin's
	    		// "(n%)" text column.
	    		String[] cols = 
	    		{
	    				"Region", " ",
	    				new StringBuilder("Margin ").append(weekDesc).append(" This Yr").toString(),
	    				" ",
	    				new StringBuilder("Margin ").append(weekDesc).append(" Last Yr").toString(),
	    				" ", "% +/-", " ",
	    				new StringBuilder("Margin ").append(monthDesc).append(" This Yr").toString(),
	    				" ",
	    				new StringBuilder("Margin ").append(monthDesc).append(" Last Yr").toString(),
	    				" ", "% +/-", " ",
	    				"Margin This YTD",
	    				" ",
	    				"Margin Last YTD",
	    				" ", "% +/-"
	    		};
	    		
			    report = new Report(new Reports(pm), "Weekly Margin Report by Region", 0, 0, sql, cols, new String[][] {
	        			new String[] {}
	        		}, new float[] {}, document); 

	        	report.setSecondLineDesc(new StringBuilder("Calendar ").append(weekDesc).toString());
			    report.setFileName(new StringBuilder("weekly_margin_by_region_wk")
			    .append(weekDesc.substring(5)).toString());

			    reportFile = (File)generateReport(report, report.getReport(), openReports, reportPathAndFilename).get(0);
			    if (reportFile != null && reportFile.exists() && reportsToEmail.contains(report.getReport())) {
			    	alternate = !alternate;
			    	addReportToEmailQueue(emailQueue, emailLegend, emailCatsUsed, report, "Margin Reports", reportFile, alternate);
			    }
	    	}
	    	
	    	if (reportsToRun.contains("Weekly Margin Report by Site")) 
	    	{
	    		// This uses the same layout as the region margin report with SITE_NAME added: 20
	    		// columns and 20 headers.
	    		sql = new StringBuilder("select ")
	    		.append("REGION, SITE_NAME, '      ', ")
	    		.append("sum(WTD_PROFIT_THIS) COL7, '  ('||").append(getMarginCalc("WTD", "THIS")).append("||'%)' COL7a, ")
	    		.append("sum(WTD_PROFIT_LAST) COL8, '  ('||").append(getMarginCalc("WTD", "LAST")).append("||'%)' COL8a, ") 
	    		.append("cast(case when (").append(getMarginCalc("WTD", "LAST")).append(") = 0 then 0 ")    		
	    		        .append("else 100-((").append(getMarginCalcNoCast("WTD", "THIS")).append(") / (").append(getMarginCalcNoCast("WTD", "LAST")).append(")")
	    		            .append(" * 100) end as integer) COL9, '      ', ")
	    		.append("sum(MTD_PROFIT_THIS) COL4, '  ('||").append(getMarginCalc("MTD", "THIS")).append("||'%)' COL4a, ") 
	    		.append("sum(MTD_PROFIT_LAST) COL5, '  ('||").append(getMarginCalc("MTD", "LAST")).append("||'%)' COL5a, ")
	    		.append("cast(case when (").append(getMarginCalc("MTD", "LAST")).append(") = 0 then 0 ")
	    		        .append("else (").append(getMarginCalcNoCast("MTD", "THIS")).append(" / ").append(getMarginCalcNoCast("MTD", "LAST"))
	    		            .append(" * 100) - 100 end as INTEGER) COL6, '      ', ")
	    		.append("sum(YTD_PROFIT_THIS) COL1, '  ('||").append(getMarginCalc("YTD", "THIS")).append("||'%)' COL1a, ")
	    		.append("sum(YTD_PROFIT_LAST) COL2, '  ('||").append(getMarginCalc("YTD", "LAST")).append("||'%)' COL2a, ")
	    		.append("cast (case when (").append(getMarginCalc("YTD", "LAST")).append(") = 0 then 0 ")
	    		        .append("else (").append(getMarginCalcNoCast("YTD", "THIS")).append(" / ").append(getMarginCalcNoCast("YTD", "LAST")).append(" * 100) - 100 end as INTEGER) COL3 ")
	    		.append(" from SP_MR_WEEKLY_SALES(CURRENT_TIMESTAMP, ").append(finYearStartMonth).append(",0) sp ")
	    		.append(" group by 1,2 ").toString();

	    		String[] cols = 
	    		{
	    				"Region", "Site", " ",
	    				new StringBuilder("Margin ").append(weekDesc).append(" This Yr").toString(),
	    				" ",
	    				new StringBuilder("Margin ").append(weekDesc).append(" Last Yr").toString(),
	    				" ", "% +/-", " ",
	    				new StringBuilder("Margin ").append(monthDesc).append(" This Yr").toString(),
	    				" ",
	    				new StringBuilder("Margin ").append(monthDesc).append(" Last Yr").toString(),
	    				" ", "% +/-", " ",
	    				"Margin This YTD",
	    				" ",
	    				"Margin Last YTD",
	    				" ", "% +/-"
	    		};
	    		
			    report = new Report(new Reports(pm), "Weekly Margin Report by Site", 0, 0, sql, cols, new String[][] {
	        			new String[] {}
	        		}, new float[] {}, document); 

	        	report.setSecondLineDesc(new StringBuilder("Calendar ").append(weekDesc).toString());
			    report.setFileName(new StringBuilder("weekly_margin_by_site_wk")
			    .append(weekDesc.substring(5)).toString());

			    reportFile = (File)generateReport(report, report.getReport(), openReports, reportPathAndFilename).get(0);
			    if (reportFile != null && reportFile.exists() && reportsToEmail.contains(report.getReport())) {
			    	alternate = !alternate;
			    	addReportToEmailQueue(emailQueue, emailLegend, emailCatsUsed, report, "Margin Reports", reportFile, alternate);
			    }
	    	}
	    	
	    	if (reportsToRun.contains("Weekly Margin Report by Category")) 
	    	{
		    	sql = new StringBuilder("select ")
		    	.append("cat_desc, '      ', ")
		    	.append("sum(WTD_PROFIT_THIS) COL7, '  ('||").append(getMarginCalc("WTD", "THIS")).append("||'%)' COL7a, ")
		    	.append("sum(WTD_PROFIT_LAST) COL8, '  ('||").append(getMarginCalc("WTD", "LAST")).append("||'%)' COL8a, ") 
		    	.append("cast(case when (").append(getMarginCalc("WTD", "LAST")).append(") = 0 then 0 ")    		
		                .append("else 100-((").append(getMarginCalcNoCast("WTD", "THIS")).append(") / (").append(getMarginCalcNoCast("WTD", "LAST")).append(")")
		                    .append(" * 100) end as integer) COL9, '      ', ")
		    	.append("sum(MTD_PROFIT_THIS) COL4, '  ('||").append(getMarginCalc("MTD", "THIS")).append("||'%)' COL4a, ") 
		    	.append("sum(MTD_PROFIT_LAST) COL5, '  ('||").append(getMarginCalc("MTD", "LAST")).append("||'%)' COL5a, ")
		    	.append("cast(case when (").append(getMarginCalc("MTD", "LAST")).append(") = 0 then 0 ")
		                .append("else (").append(getMarginCalcNoCast("MTD", "THIS")).append(" / ").append(getMarginCalcNoCast("MTD", "LAST"))
		                    .append(" * 100) - 100 end as INTEGER) COL6, '      ', ")
		    	.append("sum(YTD_PROFIT_THIS) COL1, '  ('||").append(getMarginCalc("YTD", "THIS")).append("||'%)' COL1a, ")
		    	.append("sum(YTD_PROFIT_LAST) COL2, '  ('||").append(getMarginCalc("YTD", "LAST")).append("||'%)' COL2a, ")
		    	.append("cast (case when (").append(getMarginCalc("YTD", "LAST")).append(") = 0 then 0 ")
		                .append("else (").append(getMarginCalcNoCast("YTD", "THIS")).append(" / ").append(getMarginCalcNoCast("YTD", "LAST")).append(" * 100) - 100 end as INTEGER) COL3 ")
		    	.append(" from SP_MR_WEEKLY_SALES_BY_CAT(CURRENT_TIMESTAMP, ").append(finYearStartMonth).append(",0) sp ")
		    	.append(" group by 1 order by 1").toString();

		    	String[] cols = 
		    	{
		    			"Category", " ",
		    			new StringBuilder("Margin ").append(weekDesc).append(" This Yr").toString(),
		    			" ",
		    			new StringBuilder("Margin ").append(weekDesc).append(" Last Yr").toString(),
		    			" ", "% +/-", " ",
		    			new StringBuilder("Margin ").append(monthDesc).append(" This Yr").toString(),
		    			" ",
		    			new StringBuilder("Margin ").append(monthDesc).append(" Last Yr").toString(),
		    			" ", "% +/-", " ",
		    			"Margin This YTD",
		    			" ",
		    			"Margin Last YTD",
		    			" ", "% +/-"
		    	};
		    		        			    
		    	report = new Report(new Reports(pm), "Weekly Margin Report by Category", 0, 0, sql, cols, new String[][] {
		    			new String[] {}
		    	}, new float[] {}, document); 
		
		    	report.setSecondLineDesc(new StringBuilder("Calendar ").append(weekDesc).toString());
		    	report.setFileName(new StringBuilder("weekly_margin_by_cat_wk")
		    		.append(weekDesc.substring(5)).toString());
	
		    	reportFile = (File)generateReport(report, report.getReport(), openReports, reportPathAndFilename).get(0);
			    if (reportFile != null && reportFile.exists() && reportsToEmail.contains(report.getReport())) {
			    	alternate = !alternate;
			    	addReportToEmailQueue(emailQueue, emailLegend, emailCatsUsed, report, "Margin Reports", reportFile, alternate);
			    }
	    	}
	    	
	    	if (reportsToRun.contains("Weekly Margin Report by Category (Site Drilldown)")) 
	    	{
		    	// The three grouping columns make 21 columns here, matched by 21 headers starting
		    	// with Category, Region and Site.
		    	sql = new StringBuilder("select ")
		    	.append("cat_desc, REGION, SITE_NAME, '      ', ")
		    	.append("sum(WTD_PROFIT_THIS) COL7, '  ('||").append(getMarginCalc("WTD", "THIS")).append("||'%)' COL7a, ")
		    	.append("sum(WTD_PROFIT_LAST) COL8, '  ('||").append(getMarginCalc("WTD", "LAST")).append("||'%)' COL8a, ") 
		    	.append("cast(case when (").append(getMarginCalc("WTD", "LAST")).append(") = 0 then 0 ")    		
		                .append("else 100-((").append(getMarginCalcNoCast("WTD", "THIS")).append(") / (").append(getMarginCalcNoCast("WTD", "LAST")).append(")")
		                    .append(" * 100) end as integer) COL9, '      ', ")
		    	.append("sum(MTD_PROFIT_THIS) COL4, '  ('||").append(getMarginCalc("MTD", "THIS")).append("||'%)' COL4a, ") 
		    	.append("sum(MTD_PROFIT_LAST) COL5, '  ('||").append(getMarginCalc("MTD", "LAST")).append("||'%)' COL5a, ")
		    	.append("cast(case when (").append(getMarginCalc("MTD", "LAST")).append(") = 0 then 0 ")
		                .append("else (").append(getMarginCalcNoCast("MTD", "THIS")).append(" / ").append(getMarginCalcNoCast("MTD", "LAST"))
		                    .append(" * 100) - 100 end as INTEGER) COL6, '      ', ")
		    	.append("sum(YTD_PROFIT_THIS) COL1, '  ('||").append(getMarginCalc("YTD", "THIS")).append("||'%)' COL1a, ")
		    	.append("sum(YTD_PROFIT_LAST) COL2, '  ('||").append(getMarginCalc("YTD", "LAST")).append("||'%)' COL2a, ")
		    	.append("cast (case when (").append(getMarginCalc("YTD", "LAST")).append(") = 0 then 0 ")
		                .append("else (").append(getMarginCalcNoCast("YTD", "THIS")).append(" / ").append(getMarginCalcNoCast("YTD", "LAST")).append(" * 100) - 100 end as INTEGER) COL3 ")
		    	.append(" from SP_MR_WEEKLY_SALES_BY_CAT(CURRENT_TIMESTAMP, ").append(finYearStartMonth).append(",0) sp ")
		    	.append(" group by 1,2,3 order by 1,2,3").toString();

		    	String[] cols = 
		    	{
		    			"Category", "Region", "Site", " ",
		    			new StringBuilder("Margin ").append(weekDesc).append(" This Yr").toString(),
				    	" ",
		    			new StringBuilder("Margin ").append(weekDesc).append(" Last Yr").toString(),
		    			" ", "% +/-", " ",
		    			new StringBuilder("Margin ").append(monthDesc).append(" This Yr").toString(),
				    	" ",
		    			new StringBuilder("Margin ").append(monthDesc).append(" Last Yr").toString(),
		    			" ", "% +/-", " ",
		    			"Margin This YTD",
		    			" ",
		    			"Margin Last YTD",
		    			" ", "% +/-"
		    	};
		    		        			    
		    	report = new Report(new Reports(pm), "Weekly Margin Report by Category (Site Drilldown)", 0, 0, sql, cols, new String[][] {
		    			new String[] {}
		    	}, new float[] {}, document); 
		
		    	report.setSecondLineDesc(new StringBuilder("Calendar ").append(weekDesc).toString());
		    	report.setFileName(new StringBuilder("weekly_margin_by_cat_and_site_wk")
		    		.append(weekDesc.substring(5)).toString());
	
		    	reportFile = (File)generateReport(report, report.getReport(), openReports, reportPathAndFilename).get(0);
			    if (reportFile != null && reportFile.exists() && reportsToEmail.contains(report.getReport())) {
			    	alternate = !alternate;
			    	addReportToEmailQueue(emailQueue, emailLegend, emailCatsUsed, report, "Margin Reports", reportFile, alternate);
			    }
	    	}
	
	    	if (reportsToRun.contains("Weekly Margin Report by Site (Category Drilldown)")) 
	    	{
		    	sql = new StringBuilder("select ")
		    	.append("SITE_NAME, cat_desc, '      ', ")
		    	.append("sum(WTD_PROFIT_THIS) COL7, '  ('||").append(getMarginCalc("WTD", "THIS")).append("||'%)' COL7a, ")
		    	.append("sum(WTD_PROFIT_LAST) COL8, '  ('||").append(getMarginCalc("WTD", "LAST")).append("||'%)' COL8a, ") 
		    	.append("cast(case when (").append(getMarginCalc("WTD", "LAST")).append(") = 0 then 0 ")    		
		                .append("else 100-((").append(getMarginCalcNoCast("WTD", "THIS")).append(") / (").append(getMarginCalcNoCast("WTD", "LAST")).append(")")
		                    .append(" * 100) end as integer) COL9, '      ', ")
		    	.append("sum(MTD_PROFIT_THIS) COL4, '  ('||").append(getMarginCalc("MTD", "THIS")).append("||'%)' COL4a, ") 
		    	.append("sum(MTD_PROFIT_LAST) COL5, '  ('||").append(getMarginCalc("MTD", "LAST")).append("||'%)' COL5a, ")
		    	.append("cast(case when (").append(getMarginCalc("MTD", "LAST")).append(") = 0 then 0 ")
		                .append("else (").append(getMarginCalcNoCast("MTD", "THIS")).append(" / ").append(getMarginCalcNoCast("MTD", "LAST"))
		                    .append(" * 100) - 100 end as INTEGER) COL6, '      ', ")
		    	.append("sum(YTD_PROFIT_THIS) COL1, '  ('||").append(getMarginCalc("YTD", "THIS")).append("||'%)' COL1a, ")
		    	.append("sum(YTD_PROFIT_LAST) COL2, '  ('||").append(getMarginCalc("YTD", "LAST")).append("||'%)' COL2a, ")
		    	.append("cast (case when (").append(getMarginCalc("YTD", "LAST")).append(") = 0 then 0 ")
		                .append("else (").append(getMarginCalcNoCast("YTD", "THIS")).append(" / ").append(getMarginCalcNoCast("YTD", "LAST")).append(" * 100) - 100 end as INTEGER) COL3 ")
		    	.append(" from SP_MR_WEEKLY_SALES_BY_CAT(CURRENT_TIMESTAMP, ").append(finYearStartMonth).append(",0) sp ")
		    	.append(" group by 1,2 order by 1,2").toString();

		    	String[] cols = 
		    	{
		    			"Site", "Category", " ",
		    			new StringBuilder("Margin ").append(weekDesc).append(" This Yr").toString(),
		    			" ",
		    			new StringBuilder("Margin ").append(weekDesc).append(" Last Yr").toString(),
		    			" ", "% +/-", " ",
		    			new StringBuilder("Margin ").append(monthDesc).append(" This Yr").toString(),
		    			" ",
		    			new StringBuilder("Margin ").append(monthDesc).append(" Last Yr").toString(),
		    			" ", "% +/-", " ",
		    			"Margin This YTD",
		    			" ",
		    			"Margin Last YTD",
		    			" ", "% +/-"
		    	};
		    		        			    
		    	report = new Report(new Reports(pm), "Weekly Margin Report by Site (Category Drilldown)", 0, 0, sql, cols, new String[][] {
		    			new String[] {}
		    	}, new float[] {}, document); 
		    		    
		    	report.setSecondLineDesc(new StringBuilder("Calendar ").append(weekDesc).toString());
		    	report.setFileName(new StringBuilder("weekly_margin_by_site_and_cat_wk")
		    		.append(weekDesc.substring(5)).toString());
	
		    	reportFile = (File)generateReport(report, report.getReport(), openReports, reportPathAndFilename).get(0);
			    if (reportFile != null && reportFile.exists() && reportsToEmail.contains(report.getReport())) {
			    	alternate = !alternate;
			    	addReportToEmailQueue(emailQueue, emailLegend, emailCatsUsed, report, "Margin Reports", reportFile, alternate);
			    }		    	
	    	}	    	
	    	
	    	/******************************************************************/
	    	/**** 
	    	 * Weekly Stock Position reports
	    	 */
	    	if (reportsToRun.contains("Weekly Stock Position by Site - Summary")) 
	    	{
		    	// The query returns one row per site, only for sites whose type is in this list.
		    	// Holdings with sales_price_vat of zero or less are left out before summing. Each
		    	// sum is cast to integer, so values show without fractions. Cost of on-hand stock
		    	// is cost minus fully paid minus deposit allocations, e.g. 1000 - 300 - 200 = 500.
		    	// The select list has 12 columns, matched by the 12 headers below.
		    	sql = "select sh.site_code, sh.site_name, "
	            + "cast (sum(sh.qty_in_stock) as integer), "
	            + "cast (sum(sh.sales_price_vat) as integer) price_vat, "
	            + "cast (sum(sh.sales_price) as integer) price, "
	            + "cast (sum(sh.discounted_sales_price_vat) as integer) discounted_price_vat, "
	            + "cast (sum(sh.discounted_sales_price) as integer) discounted_price, "
	            + "cast (sum(sh.purchase_price) as integer) cost, "
	            + "cast(sum(fullypaid_allocated) as integer) fully_paid, "
	            + "cast(sum(deposit_allocated) as integer) deposit_paid, "
	            + "cast (sum(deposit_allocated_balance_due) as integer) balance_due, "
	            + "cast (sum(sh.purchase_price - fullypaid_allocated - deposit_allocated) as integer) cost_stock_avail "
	            + " from sp_stock_holding(CURRENT_TIMESTAMP,-1) sh, site s where sh.site_id = s.site_id "
	            + "and s.site_type_domain_id in (6000,6020,6050,6060) "
	    	    + " and sh.sales_price_vat > 0 "
	            + " group by sh.site_code, sh.site_name ";
		    		        			    
		    	// A "\n" inside a header splits it over two lines. The currency symbol is read
		    	// through the connection for each money header.
		    	String[] cols = {
		    			new StringBuilder("Site Code").toString(),
		    			new StringBuilder("Site Name").toString(),
		    			new StringBuilder("Qty in Stock").toString(),
		    			new StringBuilder("Retail Value\n")
		    				.append("inc.VAT (")
		    				.append(Currency.getDefaultCurrencySymbol(pm.getConnection()))
		    				.append(")")
		    				.toString(), 
		    			new StringBuilder("Retail Value\n")
		    				.append("excl.VAT (")
		    				.append(Currency.getDefaultCurrencySymbol(pm.getConnection()))
		    				.append(")")
		    				.toString(), 
		    			new StringBuilder("Retail Value with\n") 
		    				.append("Discounts inc.VAT (")
		    				.append(Currency.getDefaultCurrencySymbol(pm.getConnection()))
		    				.append(")")
		    				.toString(),
		    			new StringBuilder("Retail Value with\n") 
		    				.append("Discounts excl.VAT (")
		    				.append(Currency.getDefaultCurrencySymbol(pm.getConnection()))
		    				.append(")")
		    				.toString(),
		    			new StringBuilder("Cost of\nTotal Stock (")
		    				.append(Currency.getDefaultCurrencySymbol(pm.getConnection()))
		    				.append(")")
		    				.toString(),
		    			new StringBuilder("Cost of Fully\nPaid/Allocated (")
		    				.append(Currency.getDefaultCurrencySymbol(pm.getConnection()))
		    				.append(")")
		    				.toString(), 
		    			new StringBuilder("Cost of Deposit\nPaid/Allocated (")
		    				.append(Currency.getDefaultCurrencySymbol(pm.getConnection()))
		    				.append(")")
		    				.toString(),
		    			new StringBuilder("Balances\nDue (")
		    				.append(Currency.getDefaultCurrencySymbol(pm.getConnection()))
		    				.append(")")
		    				.toString(), 
		    			new StringBuilder("Cost of\nOn-hand Stock (")
		    				.append(Currency.getDefaultCurrencySymbol(pm.getConnection()))
		    				.append(")")
		    				.toString()
		    	};
		    		        			    
		    	report = new Report(new Reports(pm), "Weekly Stock Position by Site - Summary", 0, 0, sql, cols, new String[][] {
		    			new String[] {}
		    	}, new float[] {}, document); 
		    		    
		    	report.setSecondLineDesc(new StringBuilder("Calendar ").append(weekDesc).toString());
		    	report.setFileName(new StringBuilder("weekly_stock_position_by_site_wk")
		    		.append(weekDesc.substring(5)).toString());
	
		    	reportFile = (File)generateReport(report, report.getReport(), openReports, reportPathAndFilename).get(0);
			    if (reportFile != null && reportFile.exists() && reportsToEmail.contains(report.getReport())) {
			    	alternate = !alternate;
			    	addReportToEmailQueue(emailQueue, emailLegend, emailCatsUsed, report, "Stock Reports", reportFile, alternate);
			    }
	    	}
	    	
	    	if (reportsToRun.contains("Weekly Stock Position by Site - Detailed")) 
	    	{
	    		/* For this particular report, we don't want to suppress any values on the 
	    		 * final PDF.  Therefore we create a new instance of the document 
	    		 * writer before starting and do NOT call setSuppressRepeatingValueForCol
	    		 */
	    		document = new PDFWriter(PageSize.A4.rotate(), 31);
		    	
	    	    // There is no group by here: one row per stock holding line, ordered by site code,
	    	    // article code and description. The join to vendor_article is an inner join, so
	    	    // holdings with no matching article row do not appear. The select list has 13
	    	    // columns.
	    	    sql = "select sh.site_code, va.vendor_article_code, va.short_description, "
		    		+ "cast(sh.qty_in_stock as integer), "
		    		+ "cast ((sh.sales_price_vat) as integer) price_vat, "
		    		+ "cast ((sh.sales_price) as integer) price, "
		    		+ "cast ((sh.discounted_sales_price_vat) as integer) discounted_price_vat, "
		    		+ "cast ((sh.discounted_sales_price) as integer) discounted_price, "
		    		+ "cast ((sh.purchase_price) as integer) cost, "
		    		+ "cast((fullypaid_allocated) as integer) fully_paid, "
		    		+ "cast((deposit_allocated) as integer) deposit_paid, "
		    		+ "cast ((deposit_allocated_balance_due) as integer) balance_due, "
		    		+ "cast ((sh.purchase_price - fullypaid_allocated - deposit_allocated) as integer) cost_stock_avail " 
	    	        + " from sp_stock_holding(CURRENT_TIMESTAMP,-1) sh, vendor_article va, site s "
	    	        + " where sh.site_id = s.site_id "
	    	        + "and s.site_type_domain_id in (6000,6020,6050,6060) "
	    	        + " and va.vendor_article_id = sh.vendor_article_id "
	    	        + " and sh.sales_price_vat > 0 "
	    	        + " order by 1,2,3";
		    		        			    
		    	String[] cols = {
		    			new StringBuilder("Site Code").toString(),
		    			new StringBuilder("Article Code").toString(),
		    			new StringBuilder("Description").toString(),
		    			new StringBuilder("Qty in Stock").toString(),
		    			new StringBuilder("Retail Value\n")
		    				.append("inc.VAT (")
		    				.append(Currency.getDefaultCurrencySymbol(pm.getConnection()))
		    				.append(")")
		    				.toString(), 
		    			new StringBuilder("Retail Value\n")
		    				.append("excl.VAT (")
		    				.append(Currency.getDefaultCurrencySymbol(pm.getConnection()))
		    				.append(")")
		    				.toString(), 
		    			new StringBuilder("Retail Value with\n") 
		    				.append("Discounts inc.VAT (")
		    				.append(Currency.getDefaultCurrencySymbol(pm.getConnection()))
		    				.append(")")
		    				.toString(),
		    			new StringBuilder("Retail Value with\n") 
		    				.append("Discounts excl.VAT (")
		    				.append(Currency.getDefaultCurrencySymbol(pm.getConnection()))
		    				.append(")")
		    				.toString(),
		    			new StringBuilder("Cost of\nTotal Stock (")
		    				.append(Currency.getDefaultCurrencySymbol(pm.getConnection()))
		    				.append(")")
		    				.toString(),
		    			new StringBuilder("Cost of Fully\nPaid/Allocated (")
		    				.append(Currency.getDefaultCurrencySymbol(pm.getConnection()))
		    				.append(")")
		    				.toString(), 
		    			new StringBuilder("Cost of Deposit\nPaid/Allocated (")
		    				.append(Currency.getDefaultCurrencySymbol(pm.getConnection()))
		    				.append(")")
		    				.toString(),
		    			new StringBuilder("Balances\nDue (")
		    				.append(Currency.getDefaultCurrencySymbol(pm.getConnection()))
		    				.append(")")
		    				.toString(), 
		    			new StringBuilder("Cost of\nOn-hand Stock (")
		    				.append(Currency.getDefaultCurrencySymbol(pm.getConnection()))
		    				.append(")")
		    				.toString()
		    	};
		    		        			    
		    	// This report uses the writer created above, without suppression. The document
		    	// variable stays reassigned, so the sales orders report below is written with this
		    	// writer too.
		    	report = new Report(new Reports(pm), "Weekly Stock Position by Site - Detailed", 0, 0, sql, cols, new String[][] {
		    			new String[] {}
		    	}, new float[] {}, document); 
		    		    
		    	report.setSecondLineDesc(new StringBuilder("Calendar ").append(weekDesc).toString());
		    	report.setFileName(new StringBuilder("weekly_detailed_stock_position_by_site_wk")
		    		.append(weekDesc.substring(5)).toString());
	
		    	reportFile = (File)generateReport(report, report.getReport(), openReports, reportPathAndFilename).get(0);
			    if (reportFile != null && reportFile.exists() && reportsToEmail.contains(report.getReport())) {
			    	alternate = !alternate;
			    	addReportToEmailQueue(emailQueue, emailLegend, emailCatsUsed, report, "Stock Reports", reportFile, alternate);
			    }
	    	}	    	
	    	
	    	
	    	/******************************************************************/
	    	/**** 
	    	 * Weekly Sales Orders Report
	    	 */
	    	if (reportsToRun.contains("Weekly Sales Orders Report by Category")) 
	    	{
	    		// Every nullable amount is wrapped in a case that turns null into 0. In SQL, gross
	    		// minus a null VAT is null, and sum() skips nulls, so without the case that line
	    		// would drop out of the net total. For example, an order of 120 with null VAT
	    		// counts as 120 net instead of vanishing. The where clause keeps rows whose
	    		// tracking type is null explicitly, because a comparison with <> on null is not
	    		// true and would exclude them. Lines with breakdown_id 0 add nothing to
	    		// GROSS_PROFIT. Otherwise profit is net order minus purchase price, e.g. 100 - 60
	    		// = 40. If either order total is null, the net part is taken as 0. The group by
	    		// includes BREAKDOWN_SEQUENCE, so two breakdowns with the same description but
	    		// different sequences stay on separate rows. The select list has 15 columns.
	    		sql = "select BREAKDOWN_DESC, "
	            + " cast(sum(case when QUOTE_TOTAL is null then 0 else QUOTE_TOTAL end) as float) QUOTE_TOTAL_GROSS,"
	            + " cast(sum(case when QUOTE_TOTAL is null then 0 else QUOTE_TOTAL end - case when QUOTE_TOTAL_VAT is null then 0 else QUOTE_TOTAL_VAT end) as float) QUOTE_TOTAL_NETT,"
	            + " sum(SALES_QUANTITY),"
	            + " sum(RETURNS_QUANTITY),"
	            + " cast(sum(case when ORDER_TOTAL is null then 0 else ORDER_TOTAL end) as float) ORDER_TOTAL_GROSS,"
	            + " cast(sum(case when ORDER_TOTAL is null then 0 else ORDER_TOTAL end - case when ORDER_TOTAL_VAT is null then 0 else ORDER_TOTAL_VAT end) as float) ORDER_TOTAL_NETT,"
	            + " cast(sum(case when PURCHASE_PRICE is null then 0 else case when TRANSACTION_LINE_TYPE_ID = 1001 then PURCHASE_PRICE else PURCHASE_PRICE end end) as float) PURCHASE_COST,"
	            + " cast(sum(case when breakdown_id = 0 then 0 else"
	            + " case when (ORDER_TOTAL - ORDER_TOTAL_VAT) is null then 0 else (ORDER_TOTAL - ORDER_TOTAL_VAT) end - case when PURCHASE_PRICE is null then 0 else case when TRANSACTION_LINE_TYPE_ID = 1001 then PURCHASE_PRICE else PURCHASE_PRICE end end"
	            + " end) as float) GROSS_PROFIT,"
	            + " cast(sum(case when TRANSACTION_DISCOUNT is null then 0 else TRANSACTION_DISCOUNT end + case when TRANSACTION_LINE_DISCOUNT is null then 0 else TRANSACTION_LINE_DISCOUNT end) as float) DISCOUNTS_GIVEN,"
	            + " cast(sum(case when INVOICE_TOTAL is null then 0 else INVOICE_TOTAL end) as float) INVOICE_TOTAL_GROSS,"
	            + " cast(sum(case when INVOICE_TOTAL is null then 0 else INVOICE_TOTAL end - case when INVOICE_TOTAL_VAT is null then 0 else INVOICE_TOTAL_VAT end) as float) INVOICE_TOTAL_NETT,"
	            + " cast(sum(SALES_ALLOCATION_GROSS+RETURNS_ALLOCATION_GROSS) as float) PAYMENT_GROSS,"
	            + " cast(sum(SALES_ALLOCATION_VAT+RETURNS_ALLOCATION_VAT) as float) PAYMENT_VAT,"
	            + " cast(sum((SALES_ALLOCATION_GROSS+RETURNS_ALLOCATION_GROSS) - (SALES_ALLOCATION_VAT+RETURNS_ALLOCATION_VAT)) as float) PAYMENT_NETT"
	    	    + " from sp_till_trans_readings(CURRENT_TIMESTAMP - 7, CURRENT_TIMESTAMP,-1,-1,2,0) sp"
	            + " where (MAX_ORDER_TRACKING_TYPE is null or MAX_ORDER_TRACKING_TYPE <> 100160)"
	            + " group by BREAKDOWN_SEQUENCE,BREAKDOWN_DESC ";
	    		
	    		// There are 15 headers, one per selected column. The localized string for key
	    		// ReportsHelper.0 appears in the four gross headers and alone labels the
	    		// PAYMENT_VAT column.
	    		String[] cols = {
	    				new StringBuilder("Category").toString(),
	    				new StringBuilder("Quotes +")
	    					.append(i18n.getInst().getString("ReportsHelper.0"))
	    					.append("(")
		    				.append(Currency.getDefaultCurrencySymbol(pm.getConnection()))
	    					.append(")")
	    					.toString(),
	    				new StringBuilder("Quotes (")
		    				.append(Currency.getDefaultCurrencySymbol(pm.getConnection()))
		    				.append(")")
		    				.toString(), 
	    				new StringBuilder("Sales").toString(),
	    				new StringBuilder("Returns").toString(),
	    				new StringBuilder("Orders + ")
	    					.append(i18n.getInst().getString("ReportsHelper.0"))
	    					.append(" (")
		    				.append(Currency.getDefaultCurrencySymbol(pm.getConnection()))
		    				.append(")")
		    				.toString(), 
	    				new StringBuilder("Orders (")
	    					.append(Currency.getDefaultCurrencySymbol(pm.getConnection()))
	    					.append(")").toString(),
	    				new StringBuilder("Purchase Cost (")
	    					.append(Currency.getDefaultCurrencySymbol(pm.getConnection()))
	    					.append(")")
	    					.toString(),
	    				new StringBuilder("Profit (")
	    					.append(Currency.getDefaultCurrencySymbol(pm.getConnection()))
	    					.append(")").toString(),
	    				new StringBuilder("Discounts Given (")
	    					.append(Currency.getDefaultCurrencySymbol(pm.getConnection()))
	    					.append(")").toString(),
	    				new StringBuilder("Invoiced + ")
	    					.append(i18n.getInst().getString("ReportsHelper.0"))
	    					.append(" (")
	    					.append(Currency.getDefaultCurrencySymbol(pm.getConnection()))
	    					.append(")")
	    					.toString(), 
	    				new StringBuilder("Invoiced (")
	    					.append(Currency.getDefaultCurrencySymbol(pm.getConnection()))
	    					.append(")").toString(),
	    				new StringBuilder("Payments Received + ")
	    					.append(i18n.getInst().getString("ReportsHelper.0"))
	    					.append(" (")
	    					.append(Currency.getDefaultCurrencySymbol(pm.getConnection()))
	    					.append(")").toString(),
	    				new StringBuilder(String.valueOf(i18n.getInst().getString("ReportsHelper.0")))
	    					.append(" Received (")
	    					.append(Currency.getDefaultCurrencySymbol(pm.getConnection()))
	    					.append(")")
	    					.toString(),
	    				new StringBuilder("Payments Received (")
	    					.append(Currency.getDefaultCurrencySymbol(pm.getConnection()))
	    					.append(")").toString()
	    		};
	    		        			    
	    		report = new Report(new Reports(pm), "Weekly Sales Orders Report by Category", 0, 0, sql, cols, new String[][] {
	            			new String[] {}
	            		}, new float[] {}, document); 
	        	
	    		report.setSecondLineDesc(new StringBuilder("Calendar ").append(weekDesc).toString());
	        	report.setFileName(new StringBuilder("weekly_sales_order_report_by_category_wk")
	        		.append(weekDesc.substring(5)).toString());
	    	
	        	reportFile = (File)generateReport(report, report.getReport(), openReports, reportPathAndFilename).get(0);
			    if (reportFile != null && reportFile.exists() && reportsToEmail.contains(report.getReport())) {
			    	alternate = !alternate;
			    	addReportToEmailQueue(emailQueue, emailLegend, emailCatsUsed, report, "Sales Order Reports", reportFile, alternate);
			    }
	    			
	    	}	    	
	    	
	    	// Add a spacer row before the closing info
	    	emailLegend.append("<tr><td><br /></td></tr>");
	    	// The flag is reset so the closing rows start with the same styling however many
	    	// reports were queued.
	    	alternate = true;
	    
	    	// Last Recorded Transaction by Site
	    	sql = "select s.site_code, s.site_name, max(th.transaction_date) last_transaction "
				+ " from transaction_hdr th, site s, till t "
				+ " where th.till_id = t.till_id "
				+ " and s.site_id = t.site_id "
				+ " group by s.site_code, s.site_name";

	    	// This finds each site's latest transaction over all of its tills, shown as
	    	// day/month/year hours:minutes.
	    	SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	    	// The connection belongs to pm and is not closed here; only the statement is.
	    	Connection conn = pm.getConnection();
	        stmt = null;
	        
	        try {
	        	
	            stmt = conn.createStatement();
	            ResultSet rs = stmt.executeQuery(sql);
	            					            
	            while (rs.next()){
	            	// Each row is labelled "code - name". String.valueOf keeps a null site code as
	            	// the text "null" instead of failing.
	            	String desc = new StringBuilder(String.valueOf(rs.getString(1))).append(" - ").append(rs.getString(2)).toString();
					alternate = !alternate;
	    			addEmailRow(emailLegend, emailCatsUsed, desc, sdf.format(rs.getDate(3)), "Last Recorded Transaction by Site", alternate);
	    		}
	            
	        } catch (Exception ee) {
	            // The exception is printed and rethrown, so the outer catch also skips the email;
	            // the stack trace is printed twice.
	            ee.printStackTrace();
	            throw ee;
	        } finally {
	            if (stmt != null) {
	                stmt.close();
	            }
	        }  
	    	
	        // Close off the legend table and send the report
	    	emailLegend.append("</table>");
	        if (emailQueue != null) {
	        	// This is called once per run, after the legend table is closed, whenever the run
	        	// gets this far, even if no report was queued.
	        	MailHelper.sendReportsByEmail(emailAddress, emailQueue, emailLegend, weekDesc);
	        }
		}
		catch (Exception e){
			// Nothing reaches the caller except the returned file, which may be null or come from
			// an earlier report.
			e.printStackTrace();
		}
		
		// This is the file of the last report generated, or null when none ran.
		return reportFile;
	}
}
