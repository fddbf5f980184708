package co.obvanex.model.utils.helpers;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.PDFPrintPage;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.ReportCriteriaModel;
import co.obvanex.model.website.WebSite;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.Report;
import co.obvanex.persistence.SystemOption;
import co.obvanex.ui.backoffice.report.ReportOtherCriteriaPanel;
import com.sun.pdfview.PDFFile;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeSupport;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;
import javax.print.PrintService;
import javax.swing.JDialog;

/**
 * Static helpers that run reports either through the hosted report gateway or locally, and that
 * print PDFs and product or customer labels.
 */
public class ReportsHelper {

    /**
     * Shared count of reports in progress, read and changed from the caller, timer and worker
     * threads, and capped at 3 by generateReport.
     */
    public static int reportsPending = 0;

    public static int REPORT_OUTPUT_EXCEL = 1;

    /**
     * A placeholder source object; listeners register here for the "reportsprending" and
     * "prendingreportserror" events.
     */
    public static PropertyChangeSupport propertyChangeSupport  = new PropertyChangeSupport(new Object());


    /**
     * Runs a report either as a hosted request when website is null and hosted reports are on, or
     * locally, with or without a background thread.
     */
    public static Pair generateReport(final Report report, final ReportCriteriaModel reportCriteriaModel,
                                      final int tempRecordsGroupId, final boolean totalRow, final boolean openReport, final WebSite website,
                                      final String reportFilePathAndName, final boolean canUseOwnThread)
            throws Exception, SQLException {
        boolean debug = false;
        System.out.println("generateReport 10: " + reportCriteriaModel.isUseHostedReports());

        if (website == null && reportCriteriaModel.isUseHostedReports()) {
            String config = null;
            try {
                config = FileHelper.readFileToString(new File("configuration.tex"));
            } catch (IOException e) {
                e.printStackTrace();
            }
            String companyName = SystemOption.getConfigToken("name=\"Company Unique Name\"", config);
            String tillName = SystemOption.getConfigToken("name=\"Till Unique Name\"", config);

            try {
                // The same limit of three applies to hosted and locally threaded reports, because
                // both share reportsPending.
                if (reportsPending >= 3) {
                    throw new Exception("You can have up to 3 reports pending at one time.\n\n" +
                            "Please wait until pending reports are completed before submitting further reports.\n\n");
                }

                String reportExt = ".pdf";
                if (reportCriteriaModel.getReportOutputFormat() == REPORT_OUTPUT_EXCEL) {
                    reportExt = ".xls";
                }
                // The millisecond timestamp makes each request's file name distinct, and the poll
                // uses that name as the key to find its output.
                final String nowName = new Date().getTime()+"";
                final String reportFileName = "report-" + StringHelper.replace(companyName, " ", "-") + "-"
                        + StringHelper.replace(tillName, " ", "-") + "-" + nowName + reportExt;
                final String reportName = report.getReport();
                final String reportName1 = reportCriteriaModel == null ? "" :
                        (reportCriteriaModel.getDateHeading() == null ? "" : reportCriteriaModel.getDateHeading());

                String postParams = "IR_REPORT-API-COMPANYNAME=" + companyName;
                postParams += ("&IR_REPORT-API-TILLNAME=" + tillName);
                postParams += ("&IR_REPORT-API-REPORTNAME=" + reportName);
                postParams += ("&IR_REPORT-API-REPORTFILENAME=" + reportFileName);
                postParams += ("&IR_REPORT-API-REPORTTYPE=" + reportCriteriaModel.getReportOutputFormat());
                postParams += ("&IR_REPORT-API-REPORTCRITERIAMODEL=" + reportCriteriaModel.toString());

                StringBuffer sb = submitParamsToURL(postParams, "reportrequest_send.txt");

                // The reply has its newlines stripped by submitParamsToURL, so "OK\n" still
                // matches here, but a trailing "\r" would not.
                if (sb != null && sb.toString().equals("OK")) {
                    // A daemon timer, so an unfinished poll never keeps the JVM alive on exit.
                    final Timer timer = new Timer(true);
                    TimerTask tt = new TimerTask() {
                        public int counter = 0;

                        void cancelTimer() {
                            this.cancel(); // Canceling the timer task
                            if(timer!=null){ timer.cancel(); } // Stoping the timer
                        }
                        public void run() {
                            counter++;
                            // Polling gives up after 240 runs: the first run comes 5 s after
                            // scheduling and the rest every 15 s, so the last poll is at about 5 +
                            // 239 × 15 = 3590 s, roughly an hour.
                            if (counter > 240) {
                                cancelTimer();
                                return;
                            }
                            String postParams = "IR_REPORT-API-REPORTFILENAME=" + reportFileName;
                            StringBuffer sb = null;
                            try {
                                sb = ReportsHelper.submitParamsToURL(postParams, null);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }

                            try {
                                // Any reply that does not start with NOREPORTOUTPUT ends polling
                                // and lowers the pending count once, whichever branch below then
                                // opens a page.
                                if (sb != null && !sb.toString().startsWith("NOREPORTOUTPUT")) {
                                    cancelTimer();
                                    reportsPending--;
                                    propertyChangeSupport.firePropertyChange("reportsprending", reportsPending + 1, reportsPending);

                                    if (sb.toString().startsWith("REPORTERROR")) {
                                        // The substring skips the 11 characters of REPORTERROR
                                        // plus the one separator character after them.
                                        String errorString = sb.toString().substring(12);
                                        String launchURL = "https://www.posvendor.example/reportgateway/emptyreport.jsp?rep=" + reportName + " " + reportName1 + "&err=" + errorString;
                                        // rundll32 with FileProtocolHandler asks Windows to open
                                        // the URL in the default browser.
                                        Runtime.getRuntime().exec(new String[]{"rundll32", "url.dll,FileProtocolHandler", launchURL});
                                    } else if (sb.toString().startsWith("REPORTEMPTY")) {
                                        String launchURL = "https://www.posvendor.example/reportgateway/emptyreport.jsp?rep=" + reportName + " " + reportName1;
                                        Runtime.getRuntime().exec(new String[]{"rundll32", "url.dll,FileProtocolHandler", launchURL});
                                    } else if (sb.toString().equals("REPORTREADY")) {
                                        String launchURL = "https://www.posvendor.example/reportgateway/reports/" + reportFileName;
                                        Runtime.getRuntime().exec(new String[]{"rundll32", "url.dll,FileProtocolHandler", launchURL});
                                    }
                                }
                            } catch (IOException e) {
                                ExceptionManager.handleException(null, e);
                            }
                        }
                    };

                    timer.schedule(tt, 5*1000, 15*1000);

                    // The pending count rises only once the gateway has accepted the request and
                    // polling is scheduled. Any other reply leaves the count unchanged and returns
                    // null.
                    reportsPending++;
                    propertyChangeSupport.firePropertyChange("reportsprending", reportsPending - 1, reportsPending);
                }
            } catch (MalformedURLException ex) {
                // Routing failures are rethrown as they are; every other exception is printed
                // first and then rethrown.
                throw ex;
            } catch (NoRouteToHostException nrth) {
                throw nrth;
            } catch (Exception ex) {
                ex.printStackTrace();
                throw ex;
            }
            // The hosted path always returns null, because its result is shown in the browser once
            // polling finds it.
            return null;
        } else {
            System.out.println("canUseOwnThread: " + canUseOwnThread);
            // Without its own thread, the report runs on the caller's thread and its Pair is
            // returned. The threaded path below always returns null.
            if (!canUseOwnThread) {
                return submitReport(report, reportCriteriaModel,
                        tempRecordsGroupId, totalRow, openReport, website, reportFilePathAndName,
                        false, false);
            } else {
                if (reportsPending >= 3) {
                    throw new Exception("You can only have 3 reports pending at one time.\n\n" +
                            "Please wait until pending reports are completed before submitting further reports.\n\n");
                } else {
                    Thread thread = new Thread(new Runnable() {
                        public void run() {
                            try {
                                // The count rises only when the thread starts running. The finally
                                // block lowers it whether submitReport returns or throws.
                                reportsPending++;
                                propertyChangeSupport.firePropertyChange("reportsprending", reportsPending - 1, reportsPending);

                                // run the report
                                submitReport(report, reportCriteriaModel,
                                        tempRecordsGroupId, totalRow, openReport, website, reportFilePathAndName,
                                        false, true);
                            } catch (Exception ee) {
                                // The caller has already returned by now, so failures reach the UI
                                // only through this event and the error log.
                                propertyChangeSupport.firePropertyChange("prendingreportserror", "", report.getReport() + ": " + ee.getMessage());
                                ee.printStackTrace();
                                ExceptionManager.writeToErrorLog(ee);
                            } finally {
                                reportsPending--;
                                propertyChangeSupport.firePropertyChange("reportsprending", reportsPending + 1, reportsPending);
                            }
                        }
                    });
                    thread.start();
                }
            }
        }

        return null;
    }

    // collects the [DOCNOTE] activity descriptions attached to the given object
    private static String getSpecialInstructionNotes(Statement stmt, int rootId) throws SQLException {
        // rootId is an int, so concatenating it into the SQL cannot add quotes or extra clauses.
        String sql = "select a.description from activity a,activity_clsfn ac\n"
                + " where a.activity_id=ac.activity_id\n"
                + "   and ac.object_id="+rootId+"\n"
                + "   and ac."+"activity_type_domain_id"+"="+1600+"\n"
                + "   and ac."+"activity_clsfn_domain_id"+"="+1702+"\n"
                + "   and a."+"code"+"='[DOCNOTE]'";

        System.out.println("getSpecialInstructionNotes: sql: "+sql);
        ResultSet rs = stmt.executeQuery(sql);
        String resultString = "";
        // Each description is followed by a newline and five spaces. No matching rows gives an
        // empty string.
        while (rs.next()) {
            resultString += rs.getString(1) + "\n     ";
        }
        return resultString;
    }

    private static void printPDF(File f) {
        try {
            // Access file contents
            FileInputStream fis = new FileInputStream(f);
            byte[] pdfContent = new byte[fis.available()];
            fis.read(pdfContent, 0, fis.available());
            fis.close();

            // Parse PDF
            ByteBuffer bb = ByteBuffer.wrap(pdfContent);
            PDFFile pdfFile = new PDFFile(bb);

            PDFPrintPage pages = new PDFPrintPage(pdfFile);
            // Print to printer
            PrinterJob pj = PrinterJob.getPrinterJob();
            if (pj != null) {
                PageFormat pf = new PageFormat();
                Paper paper = new Paper();
                // Paper sizes are in 1/72-inch units; 594 × 841 is close to A4.
                paper.setSize(594, 841);
                paper.setImageableArea(10, 15, 594, 841);
                pf.setPaper(paper);
                pj.setJobName("PDF Report Print");
                Book book = new Book();
                // One Book entry covers every page of the PDF, all with the same page format.
                book.append(pages, pf, pdfFile.getNumPages());
                pj.setPageable(book);
                pj.print();
            } else {
                // With no printer job, the file is opened in its default Windows viewer instead.
                // IO and printer failures below fall back the same way.
                Runtime.getRuntime().exec(new String[]{"rundll32", "url.dll,FileProtocolHandler", f.getAbsoluteFile() + ""});
            }
        } catch (IOException ie) {
            try {
                Runtime.getRuntime().exec(new String[]{"rundll32", "url.dll,FileProtocolHandler", f.getAbsoluteFile() + ""});
            } catch (Exception ee) {
                ee.printStackTrace();
            }
            ie.printStackTrace();
        } catch (PrinterException e) {
            try {
                Runtime.getRuntime().exec(new String[]{"rundll32", "url.dll,FileProtocolHandler", f.getAbsoluteFile() + ""});
            } catch (Exception ee) {
                ee.printStackTrace();
            }
            e.printStackTrace();
        }
    }

    /**
     * Posts form-encoded parameters over HTTPS to the gateway's submitreport.jsp.
     */
    public static StringBuffer submitParamsToURL(String postParams, String logFileName) throws Exception {
        return submitParamsToURL("https://www.posvendor.example/reportgateway/", postParams, "application/x-www-form-urlencoded", logFileName, "submitreport.jsp", true);
    }

    public static StringBuffer submitParamsToURL(String httpsUrl, String postParams, String contentType, String logFileName, String jspPageName, boolean isSecure) throws Exception {
        StringBuffer sb = new StringBuffer();
        HttpURLConnection connection = null;
        try {
            if (isSecure) {
                connection = getHTTPSConnection(httpsUrl, jspPageName);
            } else {
                connection = HTMLHelper.getHTTPConnection(httpsUrl + jspPageName, false, false);
            }
            connection.setRequestProperty("Content-Type", contentType);
            connection.setRequestProperty("Content-Length", "" + postParams.length());

            // A non-null logFileName is overwritten with the request body on every call; polling
            // passes null to skip logging.
            if (logFileName != null) {
                File inputFile = new File(logFileName);
                if (inputFile.exists()) {
                    inputFile.delete();
                }
                inputFile.createNewFile();
                FileWriter fileout = new FileWriter(inputFile);
                fileout.write(postParams);
                fileout.close();
            }

            OutputStream output = connection.getOutputStream();

            PrintStream pout = new PrintStream(output);
            pout.print(postParams);
            pout.close();

            InputStream input = connection.getInputStream();

            BufferedInputStream bufIn = new BufferedInputStream(input);

            // Each byte is read and cast to a char, so only single-byte text comes back unchanged.
            // Newlines are dropped, so a multi-line reply becomes one line.
            while (true) {
                int data = bufIn.read();
                if (data == -1) {
                    break;
                }
                char c = (char) data;
                if (c != '\n') {
                    sb.append(c);
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // The connection is disconnected whether the exchange succeeds or throws.
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
        }
        return sb;
    }

    private static HttpsURLConnection getHTTPSConnection(String baseURL, String pageName) throws MalformedURLException, IOException, ProtocolException {
        URL websiteURL = new URL(baseURL + pageName);

        // The cast fails with a ClassCastException if the URL is not https.
        HttpsURLConnection connection = (HttpsURLConnection) websiteURL.openConnection();

        //allow both input and output, the last is very important since
        //an HTTP POST is done
        connection.setDoInput(true);
        connection.setDoOutput(true);

        // disable caching so a fresh response is always fetched
        connection.setUseCaches(false);

        //an HTTP POST is a POST
        connection.setRequestMethod("POST");

        // A connection must open within one minute. A response may take up to 30 minutes to
        // arrive, which covers slow report generation.
        int ONE_MINUTE = 60000;
        connection.setConnectTimeout(ONE_MINUTE);
        connection.setReadTimeout(30 * ONE_MINUTE);

        return connection;
    }



    public static ArrayList generateProductLabels(JDialog parentWindow, PersistenceManager pm, String labelFormatName, ArrayList rows, int numLabelsToPrint, int startFrom,
                                                   int tempRecordsGroupId, Timestamp dateFrom, Timestamp dateTo,
                                                   ReportOtherCriteriaPanel otherCriteriaPanel, Hashtable otherCriteriaHashtable,
                                                   boolean singleOnly, boolean currentStockQty, boolean goodsInQtySinceLastPrint, boolean goodsInQty, int fixedQty,
                                                   int poTransactionId, boolean copyContentToClipboard, int topMargin, int leftMargin, int density) throws Exception, SQLException {
        // Same as the full overload, with no print service and isExpectedPackQty false.
        return generateProductLabels(parentWindow, pm, labelFormatName, rows, numLabelsToPrint, startFrom,
                tempRecordsGroupId, dateFrom, dateTo,
                otherCriteriaPanel, otherCriteriaHashtable,
                singleOnly, currentStockQty, goodsInQtySinceLastPrint, goodsInQty, fixedQty,
                poTransactionId, copyContentToClipboard, topMargin, leftMargin, density,
                null, false);
    }

    public static ArrayList generateProductLabels(JDialog parentWindow, PersistenceManager pm, String labelFormatName, ArrayList rows, int numLabelsToPrint, int startFrom,
                                                  int tempRecordsGroupId, Timestamp dateFrom, Timestamp dateTo,
                                                  ReportOtherCriteriaPanel otherCriteriaPanel, Hashtable otherCriteriaHashtable,
                                                  boolean singleOnly, boolean currentStockQty, boolean goodsInQtySinceLastPrint, boolean goodsInQty, int fixedQty,
                                                  int poTransactionId, boolean copyContentToClipboard, int topMargin, int leftMargin, int density,
                                                  PrintService printService, boolean isExpectedPackQty) throws Exception, SQLException {
        // Passes true here; the customer-label path passes false.
        return generateLabels(parentWindow, pm, true, labelFormatName, rows, numLabelsToPrint, startFrom,
                tempRecordsGroupId, dateFrom, dateTo,
                otherCriteriaPanel, otherCriteriaHashtable,
                singleOnly, currentStockQty, goodsInQtySinceLastPrint, goodsInQty, fixedQty,
                poTransactionId, copyContentToClipboard, topMargin, leftMargin, density,
                printService, isExpectedPackQty);
    }

    public static ArrayList generateCustomerLabels(JDialog parentWindow, PersistenceManager pm, String labelFormatName, ArrayList rows, int numLabelsToPrint, int startFrom,
                                                   int tempRecordsGroupId, Timestamp dateFrom, Timestamp dateTo,
                                                   ReportOtherCriteriaPanel otherCriteriaPanel, Hashtable otherCriteriaHashtable,
                                                   boolean singleOnly, boolean currentStockQty, boolean goodsInQtySinceLastPrint, boolean goodsInQty, int fixedQty,
                                                   boolean copyContentToClipboard, int topMargin, int leftMargin, int density) throws Exception, SQLException {
        // Same as the full overload, with no print service.
        return generateCustomerLabels(parentWindow, pm, labelFormatName, rows, numLabelsToPrint, startFrom,
                tempRecordsGroupId, dateFrom, dateTo,
                otherCriteriaPanel, otherCriteriaHashtable,
                singleOnly, currentStockQty, goodsInQtySinceLastPrint, goodsInQty, fixedQty,
                copyContentToClipboard, topMargin, leftMargin, density, null);
    }

    public static ArrayList generateCustomerLabels(JDialog parentWindow, PersistenceManager pm, String labelFormatName, ArrayList rows, int numLabelsToPrint, int startFrom,
                                                   int tempRecordsGroupId, Timestamp dateFrom, Timestamp dateTo,
                                                   ReportOtherCriteriaPanel otherCriteriaPanel, Hashtable otherCriteriaHashtable,
                                                   boolean singleOnly, boolean currentStockQty, boolean goodsInQtySinceLastPrint, boolean goodsInQty, int fixedQty,
                                                   boolean copyContentToClipboard, int topMargin, int leftMargin, int density, PrintService printService) throws Exception, SQLException {
        // Customer labels pass 0 as the purchase-order transaction id and false for
        // isExpectedPackQty.
        return generateLabels(parentWindow, pm, false, labelFormatName, rows, numLabelsToPrint, startFrom,
                tempRecordsGroupId, dateFrom, dateTo,
                otherCriteriaPanel, otherCriteriaHashtable,
                singleOnly, currentStockQty, goodsInQtySinceLastPrint, goodsInQty, fixedQty,
                0, copyContentToClipboard, topMargin, leftMargin, density,
                printService, false);
    }

}
