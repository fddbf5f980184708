package co.obvanex.model.utils.helpers;

import co.obvanex.model.utils.Pair;
import co.obvanex.persistence.PersistenceManager;
import java.io.File;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ReportsHelper {

    /**
     * Moves a report file under the website path into year/month/date folders, taken from the
     * yyyyMMdd prefix of its file name; the prefix and the character after it are dropped from the name.
     * On any failure the original path is returned.
     */
    public static String changeCloudReportsLocationAsDateBased(String reportFilePathAndName) {
        // Null paths and paths outside the website root are returned unchanged.
        if (reportFilePathAndName != null && reportFilePathAndName.startsWith("C:/Program Files/Apache Software Foundation/Tomcat 7.0/webapps/ROOT/")) {
            String theFilePathAndName = reportFilePathAndName;

            if (new java.io.File("C:/Program Files/Apache Software Foundation/Tomcat 7.0/webapps/ROOT/log.txt").exists()) {
                CloudHelper.writeToLog("ReportsHelper887733:11: theFilePathAndName: " + theFilePathAndName + "   CloudHelper.WEBSITE_PATH: " + "C:/Program Files/Apache Software Foundation/Tomcat 7.0/webapps/ROOT/" + "     match: " + theFilePathAndName.startsWith("C:/Program Files/Apache Software Foundation/Tomcat 7.0/webapps/ROOT/"));
            }

            try {
                GregorianCalendar gc = new GregorianCalendar();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                int idx;
                String theFilename;

                // Backslashes are normalised only to find the last separator; the returned path
                // keeps its original separators.
                idx = theFilePathAndName.replace("\\", "/").lastIndexOf("/");
                theFilename = theFilePathAndName.substring(idx + 1);

                String dateStr = theFilename.substring(0, 8);
                System.out.println("dateStr: " + dateStr + "    theFilename: " + theFilename);

                // A prefix that is not a yyyyMMdd number makes parse throw, so the path is left
                // unchanged.
                gc.setTime(sdf.parse(dateStr));
                // Drops the eight-digit prefix and the one separator character after it; a name
                // shorter than nine characters throws here and the original path is returned.
                theFilename = theFilename.substring(9);

                // Calendar.MONTH is zero-based, so CLOUD_FILETREE_MONTH must list the twelve
                // months from January at index 0.
                String extraFolders = gc.get(Calendar.YEAR) + "/" + CloudHelper.CLOUD_FILETREE_MONTH[gc.get(Calendar.MONTH)];

                String folders = "";
                idx = theFilePathAndName.replace("\\", "/").lastIndexOf("/");
                if (idx > -1) {
                    folders = theFilePathAndName.substring(0, idx + 1);
                    folders += extraFolders + "/";
                }

                // Gives year/month-folder/yyyy-MM-dd/ under the file's own directory, followed by
                // the shortened name.
                folders += dateStr.substring(0, 4) + "-" + dateStr.substring(4, 6) + "-" + dateStr.substring(6, 8) + "/";

                theFilePathAndName = folders + theFilename;

                // Only the folders are created here; an existing folder is fine, and the mkdirs
                // result is not checked.
                new java.io.File(folders).mkdirs();
                System.out.println("folders: " + folders);
                System.out.println("theFilename: " + theFilename);
            } catch (Exception ex) {
                ex.printStackTrace();
                theFilePathAndName = reportFilePathAndName;
            }

            return theFilePathAndName;
        } else {
            return reportFilePathAndName;
        }
    }

    /**
     * returns list of articles and quantities sold at the site since the given date, to replenish the shop
     * @param pm persistence manager providing the connection
     * @param dateFrom start of the sales period
     * @param siteId site whose sales are read
     * @param isSortByCategory whether to read the sorted list from sp_till_products_to_replenish
     * @return pairs of vendor article code, short description and quantity sold
     * @throws Exception
     */
    public static ArrayList<Pair> getArticleSalesForShopReplenishment(PersistenceManager pm, Timestamp dateFrom, int siteId,
            boolean isSortByCategory) throws Exception {
        String sql = "";

        if (isSortByCategory) {
            // The Timestamp is inlined through its toString form, yyyy-mm-dd hh:mm:ss.fffffffff.
            sql = " select VENDOR_ARTICLE_CODE, SHORT_DESCRIPTION , QTY_SOLD " + " from sp_till_products_to_replenish('"
                    + dateFrom + "'," + siteId + ") " + " order by FULL_PATH,SHORT_DESCRIPTION ";
        } else {
            // One row per article code and description, summing line quantities from the start
            // date to now.
            sql = " select  va.vendor_article_code, va.short_description , sum(tl.QUANTITY) sold "
                    + " from vendor_article va  inner join vendor_article pva on pva.vendor_article_id = va.preferred_vendor_article_id "
                    + "  inner join article a on va.article_id = a.article_id " + "  inner join transaction_line tl on tl.vendor_article_id = va.vendor_article_id and tl.created_on between '" + dateFrom
                    + "' and  current_timestamp "
                    + " inner join transaction_hdr t on t.transaction_id = tl.transaction_id and t.transaction_type_domain_id < 1035 and t.transaction_type_domain_id = 1030  "
                    + "  inner join till ti on ti.till_id = t.till_id " + " where " + " ti.site_id = " + siteId + " and  " +
                    " a.article_type_domain_id in (1010,1016) " + " " + " " +
                    " and not exists (select 1 from order_tracking ot where ot.transaction_id = t.transaction_id and ot.order_tracking_type_domain_id = 100160)  " + "  group by 1,2  ";
        }

        System.out.println("getArticleSalesForShopReplenishment sql" + sql);

        Statement stmt = null;
        ResultSet rSet = null;
        ArrayList<Pair> articleSales = new ArrayList<Pair>();
        try {
            // The connection belongs to pm and is not closed here.
            stmt = pm.getConnection().createStatement();
            rSet = stmt.executeQuery(sql);

            while (rSet.next()) {
                Pair temp = new Pair(rSet.getString(1), rSet.getString(2), rSet.getInt(3));
                articleSales.add(temp);
            }
        } finally {
            // Closing the statement also closes its result set; close errors are swallowed so they
            // do not replace a query error.
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception ex) {}
            }
        }

        return articleSales;
    }

}
