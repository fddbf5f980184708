package co.obvanex.persistence;
import co.obvanex.persistence.utils.PersistenceCalendar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Vector;

public class Reports {
    ArrayList reportList = new ArrayList();
    public PersistenceManager pm;

    private String[] getReplenReportMonthColumnNames(String[] staticColumnNames,String reportName) {
        // The caller's array is filled in place and the same reference is returned, so the
        // caller's copy changes too.
        String[] replenColNames = staticColumnNames;
        PersistenceCalendar cal = new PersistenceCalendar();
        String[] monthHdrs = new String[] {"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};
        // The match is exact and case-sensitive, including the trailing space in the second name.
        if( reportName.equals("Article Sales Report - 12 Month Purchases over Sales") ||
                reportName.equals("Replenishment Report by Article ") ) {
            // The fifteen columns from length-30 to length-16 get month labels, newest first. For
            // a 40-column array that is indices 10 to 24. The array needs at least 30 entries.
            for( int i = replenColNames.length - 30; i < replenColNames.length - 15; i++ ) {
                // monthHdrs is indexed by the MONTH field, so the field must run from 0 to 11.
                int index = cal.get(Calendar.MONTH);
                String month = monthHdrs[index];
                String year = ""+cal.get(Calendar.YEAR);
                replenColNames[i] = year+" "+month;
                // Stepping back one month per column rolls the year back after January.
                cal.add(Calendar.MONTH,-1);
            }
            return replenColNames;
        }
        // Six columns, length-7 to length-2, get labels, and the last column is left as it was.
        // The array needs at least 7 entries.
        for( int i = replenColNames.length - 7; i < replenColNames.length - 1; i++ ) {
            int index = cal.get(Calendar.MONTH);
            String month = monthHdrs[index];
            String year = ""+cal.get(Calendar.YEAR);
            replenColNames[i] = year+" "+month;
            cal.add(Calendar.MONTH,-1);
        }
        return replenColNames;
    }

    private String[] getSupplierAveSpendReportMonthColumnNames(String[] staticColumnNames) {
        String[] aveSpendColNames = staticColumnNames;
        PersistenceCalendar cal = new PersistenceCalendar();
        String[] monthHdrs = new String[] {"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};
        // Each month fills two columns 12 apart. For a 30-column array these are indices 6 to 17
        // and 18 to 29. The array needs at least 24 entries.
        for( int i = aveSpendColNames.length - 24; i < aveSpendColNames.length - 12; i++ ) {
            int index = cal.get(Calendar.MONTH);
            String month = monthHdrs[index];
            String year = ""+cal.get(Calendar.YEAR);
            aveSpendColNames[i] = year+" "+month;
            aveSpendColNames[i+12] = year+" "+month;
            cal.add(Calendar.MONTH,-1);
        }
        return aveSpendColNames;
    }

    public boolean isReport(String question) {
        if(getReport(question) != null) 
        	return true;
        else 
        	return false;
    }

    public static Vector getReportsAsStrings(ArrayList reportList) {
        Vector stringVector = new Vector();

        for( int i = 0; i < reportList.size(); i++ ) {
            stringVector.add(((Report)reportList.get(i)).getReport());
        }
        return stringVector;
    }

    public Vector getReportsAsStrings() {
        return Reports.getReportsAsStrings(reportList);
    }

    // matches when the question starts with the report name (a trailing "..." is ignored)
    public Report getReport(String question) {
        Report theReport = null;
        // The first report in list order whose name prefixes the question wins, so a shorter name
        // added earlier shadows a longer one.
        for( int i = 0; i < reportList.size(); i++ ) {
            theReport = (Report)reportList.get(i);
            String finalReport = theReport.getReport();
            if( finalReport.trim().endsWith("...")) finalReport = finalReport.substring(0,finalReport.length()-3);
            if( question.toLowerCase().startsWith(finalReport.toLowerCase()) ) {
                return theReport;
            }
        }
        return null;
    }

    public void addReport(Report report) {
        reportList.add(report);
    }

    /**
     * The live list is returned, so changes to it change this object.
     */
    public ArrayList getReportList() {
        return reportList;
    }

    public int getReportType(String question) {
        Report theQuestion = null;
        for( int i = 0; i < reportList.size(); i++ ) {
            theQuestion = (Report)reportList.get(i);
            if( theQuestion.getReport().equalsIgnoreCase(question) ) {
                return theQuestion.getParamPeriodType();
            }
        }
        // -1 means no exact, case-insensitive name match.
        return -1;
    }

    public Report lookupReport(String reportName) {
        // find the specific report in the list
        System.out.println("Reports.lookupReport:10: "+reportName+"   in   "+reportList);
        for( int i = 0; i < reportList.size(); i++ ) {
            Report report = (Report)reportList.get(i);
            System.out.println("Reports.lookupReport:20: "+reportName+" vs "+report.getReport());
            if( report.getReport().equalsIgnoreCase(reportName)) {
                System.out.println("    selected: "+report.getReport());
                return report;
            }
        }
        return null;
    }

    // false when no persistence manager or system options are available
    private boolean getSystemOptionValueBoolean(String key) {
        if( pm != null && pm.getSystemOption() != null ) {
            return pm.getSystemOption().getValueBoolean(key);
        }
        return false;
    }
}
