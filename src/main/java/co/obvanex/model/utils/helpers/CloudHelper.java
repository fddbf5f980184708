/*
 * Static helpers for a reporting web portal that serves several companies. Each company is found
 * through the session's "companyname" attribute and has its own database. Database work follows
 * one path: connectToDatabase opens a connection with auto-commit off, the caller queries, then
 * commits or rolls back, and closeConnection commits and closes in a finally block. The helpers
 * build cached HTML option lists, generate reports and write them into a per-company folder under
 * the web root, list those files, and build dashboard chart XML or HTML tables that are cached in
 * the session. Report generation builds a criteria model and an article inclusion list, runs
 * ReportsHelper on the caller's thread or a new one, and then decrements the session's
 * "pendingreports" count.
 */
package co.obvanex.model.utils.helpers;

import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.ReportCriteriaModel;
import co.obvanex.model.website.flightdeck.FlightDeckModel;
import co.obvanex.model.website.flightdeck.FlightDeckSeries;
import co.obvanex.model.website.utils.Logger;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.SystemOption;
import co.obvanex.persistence.Vendor;
import co.obvanex.persistence.VendorArticle;
import co.obvanex.ui.datanavigation.SelectionTable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpSession;

public class CloudHelper
{
    /**
     * Month folder names, indexed by Calendar.MONTH (0 is January); the bracketed number makes the
     * folders sort by name in calendar order, e.g. in March gc.get(Calendar.MONTH) is 2 and gives
     * "[03]Mar", which outputFileTree matches and then shows as "Mar".
     */
    public static final String[] CLOUD_FILETREE_MONTH = { "[01]Jan", "[02]Feb", "[03]Mar", "[04]Apr", "[05]May", "[06]Jun", "[07]Jul", "[08]Aug", "[09]Sep", "[10]Oct", "[11]Nov", "[12]Dec" } ;

    /** The portal's web root, its companies' databases (URL + company + ".FDB") and their password: the code's hosting unless the settings cloudreports.website.path, cloudreports.database.url and cloudreports.database.password say otherwise */
    public static final String WEBSITE_PATH = System.getProperty("cloudreports.website.path", "C:/Program Files/Apache Software Foundation/Tomcat 7.0/webapps/ROOT/") ;
    /**
     * Both writeToLog overloads write to this file at the web root.
     */
    public static final String LOG_FILENAME = WEBSITE_PATH + "log.txt" ;
    /**
     * Prefix of every company database URL; getDBUrl appends the company name and ".FDB", so
     * company "shop1" gives DATABASE_URL + "shop1.FDB".
     */
    public static final String DATABASE_URL = System.getProperty("cloudreports.database.url", "jdbc:firebirdsql:127.0.0.1/3055:C:/home/datastor/web/") ;

    /**
     * Commits before closing, so any work not already rolled back is kept; every failure,
     * including the exception from a null connection, is logged and not thrown, which lets this
     * sit in finally blocks.
     */
    public static void closeConnection(Connection conn)
    {
        try
        {
            conn.commit();
            conn.close();
        }
        catch (Exception e)
        { writeToLog(e); }
    }

    /**
     * Uses the company's URL from getDBUrl and the password from the system property
     * cloudreports.database.password, falling back to a default when it is unset.
     */
    public static Connection connectToDatabase(String companyName) throws Exception
    {
        return connectToDatabase(companyName, getDBUrl(companyName), System.getProperty("cloudreports.database.password", "<db-password>"));
    }

    /**
     * The user name is fixed. A failure is logged and then rethrown, so the caller's own catch
     * still sees it and conn is never returned half-opened.
     */
    public static Connection connectToDatabase(String companyName, String dbURL, String pwd) throws Exception
    {
        // Set to true to log the driver, URL and user for each connection; the password is written
        // masked.
        boolean debug = false ;
        String className = "org.firebirdsql.jdbc.FBDriver" ;
        String userName = "sysdba" ;
        Connection conn = null ;

        try
        {
            if(debug) { writeToLog("CloudHelper.connectToDatabase 10: className: " + className + "   dbURL: " + dbURL + "   userName: " + userName + "   pwd: ****");  }

            // Load the Firebird JDBC driver.
            Class.forName(className).newInstance();

            // Initiate a connection to the database.
            conn = DriverManager.getConnection(dbURL, userName, pwd);
            // With auto-commit off, nothing is kept until commit or closeConnection runs; rollback
            // discards the work of a failed call.
            conn.setAutoCommit(false);

            if(debug) { writeToLog("CloudHelper.connectToDatabase 20: connected!");  }

            return conn ;
        }
        catch(Exception e)         { writeToLog(e); throw e ; }
    }

    public static Hashtable<String, String[]> getUsers()
    {
        // The users file lives under WEB-INF of the web root.
        return getUsers(new File(WEBSITE_PATH + "WEB-INF/", "cmp_users.txt"));
    }

    /**
     * Each line is split on commas: the first token is the key and the remaining tokens are the
     * value, e.g. "u1,a,b" maps "u1" to ["a","b"]. A later line with the same key replaces the
     * earlier one. A read failure prints a stack trace and returns the entries read so far.
     */
    public static Hashtable<String, String[]> getUsers(File usersFile)
    {
        Hashtable<String, String[]> users = new Hashtable<String, String[]>() ;

        BufferedReader br = null ;
        try
        {
            br = new BufferedReader( new FileReader(usersFile) );
            String thisLine;
            while ((thisLine = br.readLine()) != null)
            {
                String[] tokens = thisLine.split(",");

                // Copies every token after the first; a line with no commas gives an empty array.
                String[] newTokens = new String[tokens.length-1];
                for (int i=1; i < tokens.length; i++)
                { newTokens[i-1] = tokens[i]; }
                users.put(tokens[0], newTokens);
            }
            return users ;
        }
        catch (Exception eer) { eer.printStackTrace(); }
        finally
        { if(br != null) { try { br.close(); } catch (IOException e) {} } }
        return users ;
    }

    private static String getDBUrl(String companyName)
    { return DATABASE_URL + companyName + ".FDB" ; }

    public static void commit(Connection conn) throws SQLException
    {
        conn.commit(); // commit local connection
    }

    /**
     * A failure of the rollback itself is swallowed so that the original exception e is the one
     * that gets logged.
     */
    public static void rollback(Connection conn, Exception e)
    {
        try {
            conn.rollback(); // rollback local connection
        } catch (Exception rbe) {}
        writeToLog(e);
    }

    public static void writeToLog(String text)
    { Logger.writeToInfoLog(LOG_FILENAME, new StringBuffer(text)); }

    public static void writeToLog(Exception e)
    { Logger.writeToLog(LOG_FILENAME, e) ; }
  
    /**
     * Same as the four-argument form with no key suffix, so the cache key is the bare company
     * name.
     */
    private static String getComboList(HttpSession session, Hashtable<String, String> cache, String sql)
    { return getComboList(session, cache, sql, "") ; }

    /**
     * Returns "" when the session has no company. Otherwise it returns the cached HTML for company
     * + keySuffix, or builds the HTML from sql, whose first column must be an int id and whose
     * second column the label. On failure the work is rolled back and logged, and the list built
     * so far is returned without being cached, so the next call queries again.
     */
    private static String getComboList(HttpSession session, Hashtable<String, String> cache, String sql, String keySuffix)
    {
        if(session.getAttribute("companyname") == null)
        { return "" ; }

        String companyName = getCompanyName(session);
        
        if(CloudCache.isCached(cache, companyName + keySuffix))
        { return CloudCache.getCache(cache, companyName + keySuffix) ; }
               
        // The list always starts with a selected "** All **" option of value -1, so an empty
        // result still offers a choice.
        String comboList = "<option value=\"-1\" selected=\"true\"> ** All **</option>";
        Connection conn = null ;
        try
        {
           conn = CloudHelper.connectToDatabase(companyName);

           Statement stmt = conn.createStatement();
           ResultSet rs = stmt.executeQuery(sql) ;
           while(rs.next())
           { comboList += "<option value=\"" + rs.getInt(1) + "\">" + rs.getString(2) + "</option>"; }

           CloudHelper.commit(conn);

           // The list is cached only after the query has fully succeeded and been committed.
           CloudCache.cache(cache, companyName + keySuffix, comboList);

           return comboList ;
        }
        catch(Exception e)
        { CloudHelper.rollback(conn, e) ; }
        finally
        { CloudHelper.closeConnection(conn); }
            
        return comboList ;       
    }
    
    private static String getCompanyName(HttpSession session)
    {
        // Concatenating with "" turns a missing attribute into the string "null" rather than null.
        return session.getAttribute("companyname") + "";
    }
    
    public static String getVendorComboList(HttpSession session)
    { return getComboList(session, CloudCache.VENDOR_COMBO_LIST_CACHE, "select vendor_id, vendor_description from vendor where vendor_id > 1 order by vendor_description asc ") ; }

    public static String getSiteComboList(HttpSession session)
    { return getComboList(session, CloudCache.SITE_COMBO_LIST_CACHE, "select site_id, site_name from site order by site_name asc") ; }

    public static String getTopCategoryComboList(HttpSession session)
    { return getTopCategoryComboList(session, 1) ; }

    /**
     * Lists the classification children of rootVaId. Root 1 keeps the plain company key, and any
     * other root adds "/" + id, so each subtree is cached separately, e.g. root 42 is cached under
     * "company/42".
     */
    public static String getTopCategoryComboList(HttpSession session, int rootVaId)
    { return getComboList(session, CloudCache.CATEGORY_COMBO_LIST_CACHE, "select va.vendor_article_id, va.short_description from vendor_article_clsfn vac inner join vendor_article va on va.vendor_article_id = vac.vendor_article_id2 inner join article a on a.article_id = va.article_id and a.article_type_domain_id = 1013 where vac.vendor_article_id1 = " + rootVaId + " order by short_description asc", rootVaId == 1 ? "" : "/" + rootVaId) ; }
 
    public static String getHotKeyComboList(HttpSession session)
    { return getComboList(session, CloudCache.HOTKEY_COMBO_LIST_CACHE, "select vendor_article_id, short_description from vendor_article where hot_key_code is not null and vendor_article_id < 100 and short_description not like '[Unspecified%' order by short_description asc") ; }

    /**
     * Puts vendorId into the till field of the criteria and uses reportName as the file name.
     * Errors are logged and null is returned.
     */
    public static File generateReport(HttpSession session, String reportName, int siteId, int vendorId)
    {
        final ReportCriteriaModel reportCriteriaModel = new ReportCriteriaModel() ;
        reportCriteriaModel.setSiteId(siteId + "");
        reportCriteriaModel.setTillId(vendorId + "");      

        String reportFileName = reportName ;

        String companyName = getCompanyName(session) ;
        String dbURL = getDBUrl(companyName);
        File report = null ;

        try
        { report = generateReport(session, dbURL, companyName, reportName, reportFileName, reportCriteriaModel); }
        catch(Exception e) { writeToLog(e); }

        return report ;
    }

    /**
     * Builds the criteria for a cloud report. Articles chosen by hot key or category go into an
     * inclusion list through a company connection, and a supplier/category description line is
     * added. The report is then generated, either here (its File is returned) or on a new thread
     * (null is returned). Every error prints a stack trace and yields null, and the connection is
     * always committed and closed.
     */
    public static File generateReport(final HttpSession session, final String companyName, final String reportName, int siteId, int vendorId, int topCatVaId, int topCatSub1VaId, int topCatSub2VaId, int hotKeyId, boolean isPdf, boolean devMode, boolean pdfAndExcel, boolean ownThread)
    {
        File report = null ;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
        Connection conn = null ;
        try
        {
            // File name from the timestamp, the lower-cased report name with spaces as hyphens,
            // and the format, e.g. "Stock Value" as a PDF gives "yyyyMMdd-HHmmss-stock-value.pdf".
            final String reportFileName = sdf.format(new Date()) + "-" + reportName.toLowerCase().replace(" ", "-") + (isPdf ? ".pdf" : ".xls");

            String dbURL1 = DATABASE_URL ;
            // Dev mode uses its own URL prefix, a lower-case ".fdb" suffix and a fixed password.
            // Only the prefix, without the company, is kept in dbURL for ReportsHelper.
            if(devMode) { dbURL1 = "jdbc:firebirdsql:127.0.0.1/3050:C:/home/datastor/web/" ; }
            String dbURL = dbURL1 ;
            if(devMode) { conn = connectToDatabase(companyName, dbURL + companyName + ".fdb", "masterkey" ) ; }
            else        { conn = CloudHelper.connectToDatabase(companyName); }

            final ReportCriteriaModel reportCriteriaModel = new ReportCriteriaModel() ;
            reportCriteriaModel.setSiteId(siteId + "");
            reportCriteriaModel.setStockMoveId(vendorId + "");
            // The root defaults to the active stock; a positive hot key replaces it, 0 sets -1,
            // and a negative hot key leaves the default.
            reportCriteriaModel.setRootId(VendorArticle.DEFAULT_ACTIVE_STOCK_ID + ""); // the active stock, as the back office's Run Report passes it
            if(hotKeyId > 0) { reportCriteriaModel.setRootId(hotKeyId + ""); }
            if(hotKeyId == 0) { reportCriteriaModel.setRootId("-1"); }

            // the run's articles (its report's temp_record_list group), written as the back office's
            // Run Report writes the products chosen: those under the hot key or category chosen, or
            // all the active stock, the imported items' groups included
            int rootVaId = hotKeyId > 0 ? hotKeyId : topCatSub2VaId > 1 ? topCatSub2VaId : topCatSub1VaId > 1 ? topCatSub1VaId : topCatVaId > 1 ? topCatVaId : VendorArticle.DEFAULT_ACTIVE_STOCK_ID;
            // rootVaId is the most specific choice: the hot key, else the deepest category id
            // above 1, else the active stock. For example hotKeyId -1, topCatVaId 5,
            // topCatSub1VaId 7 and topCatSub2VaId 0 give 7. Each row is a one-element Vector
            // holding the article id, the row shape populateTable takes under the single "Id"
            // header.
            Vector articles = new Vector();
            ResultSet rs = conn.createStatement().executeQuery(" SELECT DISTINCT va.vendor_article_id, va.vendor_article_code FROM vendor_article va INNER JOIN article a ON a.article_id = va.article_id AND a.article_type_domain_id IN (1010, 1016) "
                    + VendorArticle.getAllVendorArticleIdsWithinCategorySubSQL(rootVaId, false, false, true) + " order by 2");
            while(rs.next()) { articles.add(new Vector(Arrays.asList(rs.getInt(1)))); }
            SelectionTable table = new SelectionTable();
            table.populateTable(articles, new Vector(Arrays.asList("Id")), null, false);
            // The persistence manager works over this same open connection; the inclusion list is
            // built from the filled table.
            PersistenceManager pm = new PersistenceManager(false);
            pm.setConnection(conn);
            pm.setSystemOption(new SystemOption(WEBSITE_PATH)); // the portal's settings (configuration.tex), if any
            reportCriteriaModel.setInclusionList(conn, ReportsHelper.buildTempTableInclusionList(pm, table, true, false, false));

            String vendorName = "All Suppliers" ;
            // Ids of 1 or less keep "All Suppliers", matching getVendorComboList, which never
            // offers them.
            if(vendorId > 1) { vendorName = Vendor.getVendorName(conn, vendorId) ;}

            String categoryName = "All Categories" ;
            // Category levels are joined with "->", e.g. "Drinks->Soft". A sub-level without a top
            // level gives "All Categories->Soft", and any hot key choice of 0 or more replaces the
            // whole label.
            if(topCatVaId > 1) { categoryName = VendorArticle.getShortDesc(conn, topCatVaId) ; }
            if(topCatSub1VaId > 1) { categoryName +=  "->" + VendorArticle.getShortDesc(conn, topCatSub1VaId); }
            if(topCatSub2VaId > 1) { categoryName +=  "->" + VendorArticle.getShortDesc(conn, topCatSub2VaId); }
            if(hotKeyId > 0) { categoryName = VendorArticle.getShortDesc(conn, hotKeyId); }
            if(hotKeyId == 0) { categoryName = "All Hot Keys" ; }

            // E.g. with no supplier and no category chosen: "All Suppliers / All Categories".
            reportCriteriaModel.setThirdLineDesc(vendorName + " / " + categoryName);

            // pdfAndExcel takes precedence; otherwise Excel is set only when isPdf is false, and
            // for a PDF the model's own default format stays.
            if(pdfAndExcel) { reportCriteriaModel.setReportOutputFormat(ReportsHelper.REPORT_OUTPUT_BOTH); }
            else if(!isPdf) { reportCriteriaModel.setReportOutputFormat(ReportsHelper.REPORT_OUTPUT_EXCEL); }

            // The new thread gets only the URL and the criteria, not conn, so the finally block
            // below can close the connection while the report still runs; the thread's completion
            // is seen only through the files it writes and the pendingreports count.
            if(ownThread)
            {
                new Thread(new Runnable()
                {
                    public void run()
                    { generateTheReport(session, companyName, reportName, reportFileName, dbURL, reportCriteriaModel); }
                }).start();
            }
            else
            {
                System.out.println("CloudHelper: 50aaa1: generating report: reportName" + reportName + "   reportFileName: " + reportFileName + "    companyName: " + companyName);
                report = generateTheReport(session, companyName, reportName, reportFileName, dbURL, reportCriteriaModel);
                System.out.println("CloudHelper: 50aaa2: report: " + (report == null ? "null" : report.getAbsolutePath()));
            }
            System.out.println("30");
        }
        catch(Exception ee)
        { ee.printStackTrace(); }
        finally
        { closeConnection(conn); }

        return report;
    }

    /**
     * Passes the criteria as a string, with "cloud" as the report source, to ReportsHelper, which
     * does the actual generation.
     */
    public static File generateReport(HttpSession session, String dbURL, String companyName, String reportName, String reportFileName, ReportCriteriaModel reportCriteriaModel) throws Exception
    {
        return ReportsHelper.generateReport(session, dbURL , null, companyName, "cloud", reportName, reportFileName, reportCriteriaModel.toString());
    }

    /**
     * Creates the customer folder on each call, so the returned path can be written to at once.
     */
    public static String getReportsPath(HttpSession session, String companyName, String reportFileName)
    {
        new File(WEBSITE_PATH + "reports/" + getReportsCustomerFolderName(session, companyName)).mkdirs();
        return WEBSITE_PATH + "reports/" + getReportsCustomerFolderName(session, companyName) + "/" + reportFileName;
    }

    public static String getReportsCustomerFolderName(HttpSession session, String companyName)
    { return session != null && session.getAttribute("reportpath") != null ? session.getAttribute("reportpath") + "" : companyName ; }

    /**
     * Returns HTML links to the report files under the customer folder and its subfolders, newest
     * first, with rows alternating between the classes reportlistrow0 and reportlistrow1.
     */
    public static StringBuffer getReportsFileList(HttpSession session, String companyName)
    {
        String rootFolder = WEBSITE_PATH + "reports/" + getReportsCustomerFolderName(session, companyName);
        StringBuffer sb = new StringBuffer();

        File rootFile = new File(rootFolder);
        // A missing folder is created so a new customer gets an empty list rather than an error.
        if(!rootFile.exists()) { rootFile.mkdirs(); }


        // sort the report files by name so that the latest is shown first: those of the folder and
        // of its year/month/date folders (ReportsHelper.changeCloudReportsLocationAsDateBased)
        File childFile ;
        ArrayList fileList = new ArrayList();
        addReportFiles(rootFile, "", fileList);

        // Report names begin with a yyyyMMdd-HHmmss stamp and month folders with a bracketed
        // number, so a plain string sort is chronological and the backward loop shows the latest
        // first.
        Collections.sort(fileList);

        int counter = 0 ;
        int cnt = 0;
        for(int i = fileList.size() - 1; i >= 0; i--)
        {
            String childFileName = fileList.get(i) + "" ;
            childFile = new File(rootFile, childFileName);

            counter++;
            // Only the first 50 entries are listed; an entry past that is still shown if it is a
            // directory or no longer exists.
            if((counter <= 50) || childFile.isDirectory() || !childFile.exists())
            {
                String rowClass = "reportlistrow" + cnt ;
                sb.append("<div class=\"" + rowClass + "\">");
                sb.append("<a href=\"" + "/reports/" + getReportsCustomerFolderName(session, companyName) + "/" + childFileName + "\" onClick=\"popup = window.open('" +  "/reports/" + getReportsCustomerFolderName(session, companyName) + "/" + childFileName + "', 'PopupPage','left=500,height=750,width=900,scrollbars=yes,resizable=yes'); return false\" target=\"_blank\">" + childFileName + "</a>");
                sb.append("</div>");
            }

            // cnt flips between 0 and 1 for every entry, including the ones not shown.
            cnt++ ;
            if(cnt == 2) { cnt = 0; }
        }

        return sb;
    }

    /**
     * Walks folders recursively and adds each path relative to the starting folder with "/"
     * separators, e.g. "2024/[03]Mar/x.pdf"; only .pdf, .xls, .txt and .html files are kept.
     */
    private static void addReportFiles(File folder, String path, ArrayList fileList)
    {
        for (File childFile : folder.listFiles())
        {
            if(childFile.isDirectory())
            { addReportFiles(childFile, path + childFile.getName() + "/", fileList); }
            else if(childFile.getName().endsWith(".pdf") || childFile.getName().endsWith(".xls") || childFile.getName().endsWith(".txt") ||  childFile.getName().endsWith(".html"))
            { fileList.add(path + childFile.getName()); }
        }
    }

    public static String getPreviousDay(HttpSession session)
    { return addDay(session.getAttribute("chartdate") + "", -1) ; }

    public static String getNextDay(HttpSession session)
    { return addDay(session.getAttribute("chartdate") + "", 1) ; }

    /**
     * Parses a yyyyMMdd-HHmmss string and shifts it by value days, keeping the time of day; adding
     * to the last day of a year rolls into the next year. Unparseable input, including "null",
     * prints a stack trace and returns the current time unshifted.
     */
    public static String addDay(String dateString, int value)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
        GregorianCalendar gc = new GregorianCalendar();
        try
        {
            gc.setTime(sdf.parse(dateString));
            gc.add(Calendar.DAY_OF_YEAR, value);
        }
        catch (ParseException e)
        { e.printStackTrace(); }
        return sdf.format(gc.getTime());
    }

    /**
     * Builds the day's per-site sales chart XML (graphNotTable true) or HTML table. The day is the
     * session's "chartdate" when set, else today. The result is cached in the session per company
     * and day, but the cache is read only when "chartdate" is set; the first call without it
     * queries and then sets "chartdate", so later calls, and getPreviousDay/getNextDay, use that
     * day.
     */
    public static String getTodayData(String companyName, boolean graphNotTable, HttpSession session) throws Exception
    {
        boolean debug = false ;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd");

        java.sql.Date toDate = new java.sql.Date(System.currentTimeMillis());
        if((session != null) && (session.getAttribute("chartdate") != null))
        {
            String chartDate =  session.getAttribute("chartdate") + "" ;
            Date date = sdf.parse(chartDate + "");
            toDate = new java.sql.Date(date.getTime());
            if(debug) { System.out.println("CloudHelper.getTodayData: 10: toDate set to: " + toDate); }
        }

        // try to retrieve from session
        if(
            (session != null) &&
            (session.getAttribute("chartdate") != null) &&
            (session.getAttribute("todaydataxml" + companyName + sdf1.format(toDate)) != null) &&
            (!(session.getAttribute("todaydataxml" + companyName + sdf1.format(toDate)) + "").trim().equals(""))
          )
        {
            if(debug) { System.out.println("CloudHelper.getTodayData: 20: todaydataxml" + companyName + sdf1.format(toDate)); }
            return (session.getAttribute("todaydataxml" + companyName + sdf1.format(toDate))) + "" ;
        }

        if(session != null) { session.setAttribute("chartdate", sdf.format(toDate)); }
        if(debug) { System.out.println("CloudHelper.getTodayData: 30"); }


        // otherwise, fetch the data
        String strXML = null;
        Connection conn = null;
        try
        {
            conn = connectToDatabase(companyName);

            if(debug) { System.out.println("CloudHelper.getTodayData: 40"); }

            // The query window runs from numDays - 1 days before toDate at 00:00 up to toDate at
            // 23:59, so 1 covers only toDate. Cost of goods is counted only where it is positive
            // and below the net sales of the line; profit is net sales minus that cost. Net sales
            // and the distinct transaction count are returned separately as the two parts of
            // average spend.
            int numDays = 1 ;
            String sql =  "select   s.site_name, " +
                          "       (sum(sp.returns_allocation_gross - sp.returns_allocation_vat) ) net_returns_value, " +
                          "       sum(case when (sp.purchase_price * sp.sales_quantity) > 0 and (sp.purchase_price * sp.sales_quantity) < ((sp.sales_allocation_gross - sp.sales_allocation_vat)) then (sp.purchase_price * sp.sales_quantity) else 0 end) cost_of_goods_sold, " +
                          "       sum(sp.sales_allocation_gross - sp.sales_allocation_vat) - sum(case when (sp.purchase_price * sp.sales_quantity) > 0 and (sp.purchase_price * sp.sales_quantity) < ((sp.sales_allocation_gross - sp.sales_allocation_vat)) then (sp.purchase_price * sp.sales_quantity) else 0 end), " +
                          "       sum(sp.sales_allocation_gross - sp.sales_allocation_vat) ave_cust_spend_part1, " +
                          " count(distinct sp.trans_id) ave_cust_spend_part2 " +
                          " from sp_till_trans_readings((cast('" + toDate + " 00:00' as timestamp)  - " + (numDays - 1) + "), cast('" + toDate + " 23:59' as timestamp), -1, -1, 2,0) sp, " +
                          "site s " +
                          " where s.site_id = sp.trans_site_id " +
                          " group by 1 " +
                          " order by 1 " ;


            if(debug) { System.out.println("CloudHelper.getTodayData: 50: " + sql); }

            // Series follow the query columns after the site name; the average spend series is
            // added with its flag false, unlike the other three.
            ArrayList<FlightDeckSeries> seriesList = new ArrayList<FlightDeckSeries>();
            seriesList.add( new FlightDeckSeries("Returns Value (excl. VAT)", true) );
            seriesList.add( new FlightDeckSeries("Cost Of Goods Sold (excl. VAT)", true) );
            seriesList.add( new FlightDeckSeries("Sales Profit (excl. VAT)", true) );
            seriesList.add( new FlightDeckSeries("Average Customer Spend", false) );

            SimpleDateFormat sdf2 = new SimpleDateFormat("E dd/MM/yyyy");
            FlightDeckModel flightDeckModel = new FlightDeckModel("Store Sales on " + sdf2.format(toDate), "Sales Value (excl. VAT)", "Average Customer Spend (excl. VAT)", seriesList);
            flightDeckModel.populate(null, conn, sql, -1, null, "", false) ;

            if(debug) { System.out.println("CloudHelper.getTodayData: 60"); }

            if(!graphNotTable)
            { strXML = flightDeckModel.toHTMLTableString("/template/flightdeck.css", 1, new int[] { 6 }, new Object[][] { {4, "Total Sales (excl. VAT)" }, {4, "Num Transactions" }}); }
            else
            {
                int palette = 4 ;

                if(debug) { System.out.println("CloudHelper.getTodayData: 70"); }
                // The chart uses palette 4 and the pound sign as the currency symbol, and averages
                // the values in place of adding them.
                strXML = flightDeckModel.toXMLString(palette, "\u00a3", "2", "0", "2", FlightDeckModel.X_AXIS_LABEL_DISPLAY_ROTATE, 1, 0, 1, " use3DLighting='1' showSum='1' bgAlpha='0,0' canvasBgAlpha='0' ", "", FlightDeckModel.MATH_TYPE_AVERAGE);

                if(debug) { System.out.println("CloudHelper.getTodayData: 80: strXML: " + strXML); }
            }

            // Cached under the same company-and-day key the check above reads, so a new chartdate
            // forces a fresh query.
            if(session != null) { session.setAttribute("todaydataxml" + companyName + sdf1.format(toDate), strXML); }
        }
        catch(Exception e)
        { e.printStackTrace(); throw e ; }
        finally
        { closeConnection(conn); }

        return strXML ;
    }


    /**
     * Builds the per-site stock value chart XML or HTML table for today. It is cached per company
     * without a date, so within a session it is computed once per company and returned from the
     * session afterwards.
     */
    public static String getTodayStockBySiteData(String companyName, boolean graphNotTable, HttpSession session) throws Exception
    {
        boolean debug = false ;

        // first try getting from session
        if(
            (session != null) &&
            (session.getAttribute("todaysitestockxml" + companyName) != null) &&
            (!(session.getAttribute("todaysitestockxml" + companyName) + "").trim().equals(""))
          )
        {
            if(debug) { System.out.println("CloudHelper.getTodayStockBySiteData: 20"); }
            return (session.getAttribute("todaysitestockxml" + companyName)) + "" ;
        }

        // otherwise, fetch the data
        if(debug) { System.out.println("CloudHelper.getTodayStockBySiteData: 30"); }
        String strXML = null;
        Connection conn = null;
        try
        {
            conn = connectToDatabase(companyName);
            if(debug) { System.out.println("CloudHelper.getTodayStockBySiteData: 40"); }

            java.sql.Date toDate = new java.sql.Date(System.currentTimeMillis());
            // Stock value per site is quantity in stock times purchase price; rows where that
            // product is null add 0.
            String sql =  " select fdsa.site_name, fdsa.site_name,  sum(case when (fdsa.quantity_in_stock * fdsa.purchase_price) is null then 0 else (fdsa.quantity_in_stock * fdsa.purchase_price) end) quantity_in_stock " +
                          " from sp_fd_stock_analysis('" + toDate + "', '" + toDate + "') fdsa " +
                          " group by 1,2 " +
                          " order by 1,2 ";

            if(debug) { System.out.println("CloudHelper.getTodayStockBySiteData: 50: sql: " + sql); }

            FlightDeckModel flightDeckModel = new FlightDeckModel("Current Inventory Value \u00a3", "Current Stock Value (excl. VAT)", "", new ArrayList<FlightDeckSeries>());
            flightDeckModel.populate(null, conn, sql, 1, null) ;

            if(!graphNotTable)
            { strXML = flightDeckModel.toHTMLTableString("/template/flightdeck.css", 1, new int[] { }, new Object[][] {}); }
            else
            {
                int palette = 4 ;
                // The graph is the series summary, with site values added together; only the XML
                // part of the returned pair is kept.
                Pair pair = flightDeckModel.getSeriesSummaryXMLStringAndTotal(true, FlightDeckModel.MATH_TYPE_ADD, "Current Inventory by Store - Stock Value \u00a3", palette, "\u00a3", "2", "0", "2", FlightDeckModel.X_AXIS_LABEL_DISPLAY_ROTATE, 1, 0, 1, " use3DLighting='1' showSum='1' bgAlpha='0,0' canvasBgAlpha='0' ");
                strXML = (String)pair.get(0);
            }

            if(debug) { System.out.println("CloudHelper.getTodayStockBySiteData: 60"); }

            if(session != null) { session.setAttribute("todaysitestockxml" + companyName, strXML); }
        }
        catch(Exception e)
        { e.printStackTrace(); throw e ; }
        finally
        { closeConnection(conn); }


        return strXML ;
    }


    /**
     * Runs one report and writes a timestamped cloud_message.txt into the date-based report folder
     * when the result is null or the run throws. Either way it then decrements the session's
     * pending report count. It returns the report file, or null.
     */
    private static File generateTheReport(HttpSession session, String companyName, String reportName, String reportFileName, String dbURL, ReportCriteriaModel reportCriteriaModel)
    {
        File report = null ;
        try
        {
            report = generateReport(session, dbURL, companyName, reportName, reportFileName, reportCriteriaModel) ;

            // if report is null, write a message file to disk instead
            if(report == null)
            {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
                String reportFileName1 =  sdf.format(new Date()) + "-" + "cloud_message.txt";
                FileHelper.writeFile(ReportsHelper.changeCloudReportsLocationAsDateBased(getReportsPath(session, companyName, reportFileName1)), "Empty report generated for " + reportName);
            }
        }
        catch(Exception e)
        {
             e.printStackTrace();
             writeToLog(e);

             // write the error message to disk
             SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
             String reportFileName1 =  sdf.format(new Date()) + "-" + "cloud_message.txt";
             FileHelper.writeFile(ReportsHelper.changeCloudReportsLocationAsDateBased(getReportsPath(session, companyName, reportFileName1)), "The following exception occured while running " + reportName + ": " + e.getMessage());
        }

        // Locking on the session keeps concurrent report threads of one session from losing a
        // decrement. A missing or non-numeric count counts as 0 and becomes "-1"; "2" becomes "1".
        if(session != null)
        synchronized(session)
        {
            String numReportsStr1 = session.getAttribute("pendingreports") + "" ;
            System.out.println("currentSession.getAttribute(pendingreports): " + session.getAttribute("pendingreports") + "");
            int numReports1 = 0 ;
            try { numReports1 = Integer.parseInt(numReportsStr1) ; } catch(Exception ee) { numReports1 = 0; }
            System.out.println("(numReports1 - 1): " + (numReports1 - 1));
            session.setAttribute("pendingreports", (numReports1 - 1) + "") ; // decrement the number of pending reports for this session
        }

        return report ;
    }

    /**
     * Returns a nested HTML list for a folder: subfolders first, newest name first, with the
     * current year folder and the current month inside it expanded recursively; then files in
     * ascending name order with popup links. Returns "" for null, for a folder outside the web
     * root, or for a folder that does not exist.
     */
    public static String outputFileTree(String dir) throws UnsupportedEncodingException
    {
        if(dir == null)
        { return "" ; }

        String returnString = "" ;
        //if the string ends with a back slash "\", replace it with "/", otherwise make sure it ends with "/"
        if(dir.charAt(dir.length()-1) == '\\')
        { dir = dir.substring(0, dir.length()-1) + "/" ; }
        else if(dir.charAt(dir.length()-1) != '/')
        { dir += "/" ; }

        // Decoding happens before the web root check, so an encoded path such as one with "%2E%2E"
        // is checked in decoded form.
        dir = URLDecoder.decode(dir,"UTF-8");
        if(!isInsideWebsitePath(dir))
        { return "" ; }
        GregorianCalendar gc = new GregorianCalendar();

        //make sure the dir name exists
        if(new File(dir).exists())
        {
                //create the file array from the directory list, skipping hidden entries
                String[] files = new File(dir).list(new FilenameFilter()
                {
                     // Names starting with "." are hidden from the tree.
                     public boolean accept(File dir, String name)
                     { if (name.charAt(0) != '.') { return true; } else { return false; } }
                });
                Arrays.sort(files, String.CASE_INSENSITIVE_ORDER);
                returnString += "<ul class=\"jqueryFileTree\" style=\"display: none;\">";

                //Loop through the files
                for(int i = files.length - 1; i >= 0; i--) // show latest first
                {
                    String file = files[i] ;
                    if(new File(dir, file).isDirectory()) // make sure we only do directories
                    {
                        String fileDesc = file ;
                        String classControl = "collapsed" ;
                        // A folder named for the current year is always expanded; a month folder
                        // is expanded only when it matches the current month and its parent is the
                        // current year folder.
                        if(file.equals( gc.get(Calendar.YEAR) + ""))
                        { classControl = "expanded" ; }
                        else if(fileDesc.equals(CLOUD_FILETREE_MONTH[gc.get(Calendar.MONTH)]))
                        {
                            // expand the month only if the parent folder is this year's folder
                            File parentFile = new File(dir, file).getParentFile() ;
                            if(parentFile != null && parentFile.exists() && parentFile.isDirectory() && parentFile.getName().equals( gc.get(Calendar.YEAR) + ""))
                            { classControl = "expanded" ; }
                        }

                        // Removes the sort prefix for display, e.g. "[03]Mar" shows as "Mar".
                        fileDesc = fileDesc.replace("[01]", "").replace("[02]", "").replace("[03]", "").replace("[04]", "").replace("[05]", "").replace("[06]", "")
                                           .replace("[07]", "").replace("[08]", "").replace("[09]", "").replace("[10]", "").replace("[11]", "").replace("[12]", "") ;

                        // rel carries the folder path with a trailing "/", the same form this
                        // method takes as dir.
                        returnString += "<li class=\"directory " + classControl + "\"><a href=\"#\" rel=\"" + dir + file + "/\">" + fileDesc + "</a></li>";
                        if(classControl.equals("expanded"))
                        { returnString += outputFileTree(new File(dir, file).getAbsolutePath()); }
                    }
                }
                //Loop again and this time list files
                for (String file : files)
                {
                    //only show files
                    if (new File(dir, file).isDirectory())
                    { continue; }

                    //get the file ext
                    int dotIndex = file.lastIndexOf('.');
                    // Extension after the last dot, e.g. "a.b.pdf" gives "pdf"; a name with no dot
                    // gets "".
                    String ext = dotIndex > 0 ? file.substring(dotIndex + 1) : "";

                    // The link path is the folder path with "webapps/ROOT/" removed, followed by
                    // the file name.
                    String clickClause = "onClick=\"popup = window.open('" + dir.replace("webapps/ROOT/", "") + file + "', 'PopupPage','left=500,height=750,width=900,scrollbars=yes,resizable=yes'); return false\" target=\"_blank\"";
                    returnString += "<li class=\"file ext_" + ext + "\"><a href=\"#\" " + clickClause + " >" + file + "</a></li>";
                }
                returnString += "</ul>";
        }
        return returnString;
    }

    /**
     * Compares canonical paths, so ".." parts and links are resolved first. The target must equal
     * the web root or start with the root plus a separator; the separator stops a sibling such as
     * "ROOT2" from matching the prefix "ROOT". Any I/O error counts as outside.
     */
    private static boolean isInsideWebsitePath(String dir)
    {
        try
        {
            String base = new File(WEBSITE_PATH).getCanonicalPath();
            String target = new File(dir).getCanonicalPath();
            return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        }
        catch (IOException e)
        { return false; }
    }
}
