/*
 * Builds tab-separated product feed files for one website and keeps an HTML status page,
 * feedstatus.html, up to date while it runs. launch starts buildFeedFiles on a background thread
 * and uses the running flag so that only one launched build runs at a time; buildFeedFiles clears
 * that flag when it finishes. A build first reads the custom Google column names and writes the
 * file headers. If enabled, it then writes the channel file from its own query. Finally one main
 * query supplies every row for the Google Shopping file and, when enabled, the Amazon file. The
 * option setters must be called before a build starts, because the build reads them while it runs.
 */
package co.obvanex.model.website;

import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.helpers.HTMLHelper;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.persistence.BlobStorage;
import co.obvanex.persistence.Domain;
import co.obvanex.persistence.VendorArticleClsfn;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * One instance serves one WebSite. Its boolean options decide which files and which optional
 * columns a build writes.
 */
public class FeedBuilder
{
  /**
   * The flag is volatile so that the worker thread's final reset to false is visible to callers of
   * launch on other threads. It stays true from launch until buildFeedFiles ends, whether the
   * build succeeds or fails.
   */
  volatile boolean running = false;
  WebSite website = null;
  
  /**
   * When false, the main query adds the filter va.quantity > 0. The channel query never applies
   * this filter.
   */
  private boolean includeZeroStockProducts = false;
  /**
   * When true, an extra trailing "barcode" column goes into the Google header and into every
   * Google row.
   */
  private boolean includeBarcodeInGoogleShoppingFeed = false;
  /**
   * Either this flag or the includeAmazon argument of a build turns on the Amazon file.
   */
  private boolean includeAmazonFeed = false;

  
  /**
   * Turns on the channel file. channelFeedCDNContainerName becomes part of that file's image URLs.
   */
  private boolean includeChannelFeed = false;
  private String channelFeedCDNContainerName = null;
  
  public FeedBuilder(WebSite website) {
    this.website = website;
    running = false;
  }

  
  /**
   * Starts buildFeedFiles on a new thread and returns at once. It does nothing while running is
   * true; running is set here before the new thread is started.
   */
  public synchronized void launch(final boolean includeAmazon) {
    // The method is synchronized, so checking and setting the flag happen together for concurrent
    // launch callers. Calling buildFeedFiles directly skips this check.
    if ( running )
      return;
    running = true;
    
    new Thread(new Runnable(){
      public void run(){
        buildFeedFiles(includeAmazon);
      }
    }).start();
  }
  
  /**
   * Runs on the caller's thread and throws nothing; every exception is logged. count holds the
   * rows since the last progress log and resets at 500, while counter holds the running total for
   * the current file.
   */
  public void buildFeedFiles(boolean includeAmazon)
  {
    int count = 0, counter=0;
    boolean debug = false;
    
    try
    {
      running= true;
      website.writeToLog("buildfeedfiles start");
      {
        String froogleFTPFilename = website.getFroogleFTPFilename();
        // An empty configured name falls back to frooglefile.txt, and every file link in the
        // status page uses this name.
        if ( "".equals(froogleFTPFilename) )
        froogleFTPFilename = "frooglefile.txt";
        // Formats prices with at least one integer digit and exactly two decimals, for example 5
        // becomes "5.00" and 0.5 becomes "0.50".
        DecimalFormat df = new DecimalFormat("#0.00");
        String delim = "\t";
        String cr = "\n";
        
        // Result columns: 1 is the lowest parent classification id, used as pid in fallback URLs.
        // 2 is the article id and 3 the short description. 4 is the full text, taken from the
        // variant article and otherwise from the master. 5 is the price, the cached price unless
        // it is null or zero. 6 is the picture id. 7 is the description. 8 is stock: quantity
        // minus the override plus stock adjustments. 9 is the code and 10 the classification id.
        // 11 to 13 are barcode, brand and manufacturer code. 14 and 15 are the exclusion counts,
        // and 16 is the condition. Custom columns follow from 17.
        String sqlStart =   " SELECT MIN(vac.vendor_article_id1), va.vendor_article_id, va.short_description, " +
                            " case when COALESCE(a.full_text_blob_storage_id,0)  = 0 then (select bs.blob_item from blob_storage bs " +
                            " where bs.blob_storage_id = ma.full_text_blob_storage_id) else (select bs1.blob_item from blob_storage bs1 " +
                            " where bs1.blob_storage_id = a.full_text_blob_storage_id) " +
                            " end, " +
                            " case when COALESCE(mai.cache_price, 0) = 0 then va.price else mai.cache_price end,  " +
                            " case when COALESCE(a.picture_blob_storage_id,0) = 0 then ma.picture_blob_storage_id else a.picture_blob_storage_id end, " +
                            " va.description, (COALESCE(va.quantity,0) - COALESCE(mai.cache_override_quantity,0) + COALESCE((select sum(quantity) from vendor_article_stock_adj adj where adj.vendor_article_id = va.vendor_article_id),0)), " +
                            " va.vendor_article_code, MIN(vac.vendor_article_clsfn_id), case when va.barcode is null then '' else va.barcode end, " +
                            " case when dd.domain_description is null then '' else dd.domain_description end, case when va.manufacturer_code is null then '' else va.manufacturer_code end " +
                            " ," + getCountFeedExclusionsSQL("Google Shopping") + " " +
                            " ," + getCountFeedExclusionsSQL("Amazon") + " " +
                            // Condition comes from the GoogleProductsCondition list class, defaulting to 'new'
                            " , COALESCE((select  lc.description from list_class_clsfn lcc" +
                            " left join list_class lc on lcc.list_class_id = lc.list_class_id and lcc.list_class_type_domain_id = 5100 and list_class_clsfn_domain_id = 5150" +
                            " join list_class_hdr lch on lch.list_class_hdr_id = lc.list_class_hdr_id where lch.description = 'GoogleProductsCondition' and lcc.object_id = va.vendor_article_id limit 1), 'new') ";
        
        
        // Keeps only leaf rows under this site's root with a positive price and vendor_id 1, where
        // either the variant or the master article has a picture and full text. Columns 1 and 10
        // are MIN aggregates, so GROUP BY lists the non-aggregate positions by number.
        String sqlEnd = " FROM master_clsfn_index mci " +
                        " inner join vendor_article_clsfn vac on vac.vendor_article_id1 = mci.vendor_article_id " + 
                        " inner join master_article_index mai on vac.vendor_article_id2 = mai.master_vendor_article_id and mai.root_vendor_article_id = " +  website.getRootId() +  
                        " inner join vendor_article va on va.vendor_article_id = mai.vendor_article_id " + 
                        " inner join vendor_article mva on mva.vendor_article_id = mai.master_vendor_article_id and va.vendor_id = 1 " + 
                        " inner join article a on a.article_id = va.article_id and a.article_type_domain_id in (1010,1016) " +
                        " inner join article ma on ma.article_id = mva.article_id and ma.article_type_domain_id in (1010,1016) " +
                        " left outer join domain_data dd on dd.domain_id = va.brand_domain_id " +
                        " where COALESCE(mai.cache_price, va.price) > 0 and mai.cache_is_leaf = 1 " + 
                        " and ((ma.picture_blob_storage_id > 0 or a.picture_blob_storage_id > 0) and (ma.full_text_blob_storage_id > 0 or a.full_text_blob_storage_id > 0)) " +
                        " and mci.root_vendor_article_id = " + website.getRootId();
        
        
        
        // This filters on raw va.quantity, not on the adjusted stock in column 8.
        if (!this.isIncludeZeroStockProducts()){
          sqlEnd += " and va.quantity > 0 ";
        }
        
        sqlEnd += " GROUP BY 2,3,4,5,6,7,8,9,11,12,13,14,15";

        // Each header whose description starts with "GoogleProductFeed " becomes an extra Google
        // column. Its name is the remainder after the prefix, so "GoogleProductFeed gender" gives
        // the column "gender".
        String sqlGoogleTagHdr = "SELECT list_class_hdr_id , description FROM list_class_hdr WHERE description like 'GoogleProductFeed %'";
  
        String fullDesc = "", shortDesc = "", url = "", desc = "", price = "", imageURL = "", category = "", vaCode ="", barcode = "", brandDesc = "", manufacturerCode = "", condition = "";
        int vendorArticleId = 0, quantity = 0;
        boolean isExcludedFromGoogleShopping = false;
        boolean isExcludedFromAmazon = false;
  
        String baseURL = website.getWebSiteURL();
        // Keeps everything up to and including the last slash, so "a/b/index.jsp" becomes "a/b/".
        // With no slash, lastIndexOf returns -1 and the base becomes the empty string.
        baseURL = baseURL.substring(0,baseURL.lastIndexOf("/") + 1);
        
        
        Statement stmt = null;
        File statusFile = new File(website.getWebSitePath(),"feedstatus.html");

        File amazonFile = new File(website.getWebSitePath(),"amazonfile.txt");
        // Feed file for Google Shopping
        File froogleFile = new File(website.getWebSitePath(), froogleFTPFilename);
        // Feed file for Channel Advisor
        String channelAdvisorFilename = froogleFTPFilename.replace("frooglefile", "channeladvisor");
        if (channelAdvisorFilename.equals(froogleFTPFilename))
          channelAdvisorFilename = "channeladvisor_" + froogleFTPFilename;
        File channelAdvisorFile = new File(website.getWebSitePath(), channelAdvisorFilename);

        FileWriter fw = null; 
        FileWriter fw1 = null;
        FileWriter fw2 = null;
        Connection conn = null;
        ResultSet rs=null;
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        
        String statusHead = "<title>" + website.getWebsiteName() + "</title>\n";
               statusHead = statusHead + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\" />\n";
               statusHead = statusHead + "<meta name=\"keywords\" content=\"\" /> \n";
               statusHead = statusHead + "<meta name=\"description\" content=\"\" /> \n";
               statusHead = statusHead + "<meta HTTP-EQUIV=\"PRAGMA\" content=\"NO-CACHE\"> \n";
               statusHead = statusHead + "<meta HTTP-EQUIV=\"CACHE-CONTROL\" content=\"NO-CACHE\"> \n";
               statusHead = statusHead + "<meta HTTP-EQUIV=\"EXPIRES\" content=\"Mon, 22 Jul 2002 11:12:01 GMT\"> \n";
               statusHead = statusHead + "<meta NAME=\"ROBOTS\" content=\"NONE\">  \n";

        String statusFooter = "</body>\n<head>\n";
               statusFooter = statusFooter + "<meta HTTP-EQUIV=\"PRAGMA\" content=\"NO-CACHE\"> \n";
               statusFooter = statusFooter + "<meta HTTP-EQUIV=\"CACHE-CONTROL\" content=\"NO-CACHE\"> \n";
               statusFooter = statusFooter + "<meta HTTP-EQUIV=\"EXPIRES\" content=\"Mon, 22 Jul 2002 11:12:01 GMT\"> \n";
               statusFooter = statusFooter + "<meta NAME=\"ROBOTS\" content=\"NONE\">  \n";       
               statusFooter = statusFooter + "</head>\n</html>";

        // The start time is captured once here, and every status rewrite shows this same time.
        String statusBodyStart =  "Feed build started at " + sdf.format(new Date()) + "<br /><br />";
        String statusBodyContent = "";
        String statusBodyEnd = "";
        
        // Each Pair holds a list_class_hdr_id and a column name. The list order fixes both the
        // header columns and the order of the sqlMiddle subqueries, so the i-th element appears as
        // result column 17 + i.
        ArrayList<Pair> customGoogleElements = new ArrayList<Pair>();
         
        try
        {
          conn = website.getConnection();

          // Create the Google Shopping feed file
          froogleFile.createNewFile();
          fw = new FileWriter(froogleFile);
          // One Statement runs all three queries. Under JDBC, a new executeQuery on the same
          // Statement closes that Statement's previous ResultSet.
          stmt = conn.createStatement();
          rs = stmt.executeQuery(sqlGoogleTagHdr);
          while (rs.next()){
            customGoogleElements.add(new Pair(rs.getInt(1), rs.getString(2).replaceFirst("GoogleProductFeed ", "")));
          }
          rs.close();
          if (debug) website.writeToLog("customGoogleElements " + customGoogleElements.get(0).get(1));
          
          // This column order must match the row written below. The custom columns and then the
          // optional barcode column follow it.
          fw.write("gtin" + delim + "brand" + delim + "mpn" + delim + "product_url" + delim + "title" + delim + "description" + delim + "image_url" + delim + "category" + delim + "price" + delim + "offer_id" + delim + "condition" + delim + "availability" + delim + "shipping");

          if (customGoogleElements.size() > 0){
            for (int i = 0; i < customGoogleElements.size(); i++){
              fw.write(delim + customGoogleElements.get(i).get(1));
            }
          }
          
          fw.write((isIncludeBarcodeInGoogleShoppingFeed() ? delim + "barcode" : "") + cr);

          // If the Amazon file is not enabled, fw1 stays null, and that null is what skips Amazon
          // rows in the main loop.
          if (includeAmazon || isIncludeAmazonFeed()) {
            fw1 = new FileWriter(amazonFile);
            fw1.write("item-is-marketplace" + delim + "product-id" + delim + "product-id-type" + delim + "item-condition" + delim + "price" + delim + "sku" + delim + "item-name" + delim + "item-description" + delim + "category1" + delim + "quantity" + delim + "item-note" + cr);
          }
          
          // The status page is written before any row, so it exists as soon as the build has its
          // connection and header.
          writeStatusUpdate(statusFile, statusHead, statusBodyStart, statusBodyContent, statusBodyEnd, statusFooter);
          
          if (isIncludeChannelFeed()) {
            // Without a configured container name, this placeholder text appears inside every
            // channel image URL.
            String cdnContainerName = "[no ChannelFeedCDNContainerName set]";
            if (getChannelFeedCDNContainerName() != null) {
              cdnContainerName = getChannelFeedCDNContainerName();
            }
            // Columns: 1 id, 2 master short description, 3 full text blob, 4 constant 0 for trade
            // price, 5 price rounded to two places, 6 RRP, 7 image URL ending in the picture id
            // and ".png", 8 adjusted stock, 9 barcode, 10 code, 11 option descriptions, 12
            // created_on. Column 11 walks up to three parent classification levels and joins the
            // non-null option descriptions with commas, so "Red", null and "Large" give
            // "Red,Large".
            String channelAdvisorSql = "SELECT distinct  " +
              "  va.vendor_article_id,  " +
              "  mva.short_description, " +
              "  bs.blob_item, " + 
              "  0,  " +
              "  round(COALESCE(mai.cache_price, va.price),2),  " +
              "  va.RRP,  " +
              "  CONCAT('" + website.settings().getCDNURL() + "/" + cdnContainerName + "/',COALESCE(a.picture_blob_storage_id,ma.picture_blob_storage_id), '.png')," +
              "   (COALESCE(va.quantity,0) - COALESCE(mai.cache_override_quantity,0) + COALESCE((select sum(quantity) from vendor_article_stock_adj adj where adj.vendor_article_id = va.vendor_article_id),0))," +
              "   case when va.barcode is not null then va.barcode else '' end," + 
              "   case when va.vendor_article_code is not null then va.vendor_article_code else '' end," +
              "   concat(case when odc1.description is null then '' else odc1.description end," +
              "        case when odc2.description is null then '' else concat(',',odc2.description) end," +
              "        case when odc3.description is null then '' else concat(',',odc3.description) end)," +
              "   va.created_on " +
              " FROM  vendor_article_clsfn vac " +
              "  inner join vendor_article va on va.vendor_article_id = vac.vendor_article_id2 and va.vendor_id = 1 " +
              "  inner join master_article_index mai on mai.vendor_article_id = va.vendor_article_id and mai.root_vendor_article_id =  " + website.getRootId() +
              "  inner join vendor_article mva on mva.vendor_article_id = mai.master_vendor_article_id and va.vendor_id = 1 " +
              "  inner join article a on a.article_id = va.article_id and a.article_type_domain_id in (1010,1016) and a.picture_blob_storage_id > 0 " +
              "  inner join article ma on ma.article_id = mva.article_id and ma.article_type_domain_id in (1010,1016) and ma.picture_blob_storage_id > 0 " +
              "  inner join blob_storage bs on bs.blob_storage_id = COALESCE(a.full_text_blob_storage_id,ma.full_text_blob_storage_id) " +
              "  left outer join vendor_article_clsfn vacc1 on vacc1.vendor_article_id2 = va.vendor_article_id  " +
              "  left outer join vendor_article_clsfn vacc2 on vacc2.vendor_article_id2 = vacc1.vendor_article_id1 " +
              "  left outer join vendor_article_clsfn vacc3 on vacc3.vendor_article_id2 = vacc2.vendor_article_id1  " +
              "  left outer join option_data odc1 on odc1.option_id = vacc1.option_id  " +
              "  left outer join option_data odc2 on odc2.option_id = vacc2.option_id  " +
              "  left outer join option_data odc3 on odc3.option_id = vacc3.option_id  " +
              " where COALESCE(mai.cache_price, va.price) > 0 and mai.cache_is_leaf = 1 ";
            
            fw2 = new FileWriter(channelAdvisorFile);
            fw2.write("product-id" + delim + "title" + delim + "long-description" + delim + "trade-price" + delim + "our-price" + delim + "rrp" + delim + "url-of-product" + delim + "product-image-url" + delim + "stock-level" + delim +  "barcode" + delim +  "sku" + delim +  "product-details" + delim + "uploaded-date" + cr);
            website.writeToLog(channelAdvisorSql);
            ResultSet rs1 = stmt.executeQuery(channelAdvisorSql);
            rs1.getFetchSize();
            Blob reportBlob;
            // Rows are buffered and written in blocks of 500. Each block also logs and refreshes
            // the status page. With 1234 rows, blocks are written at 500 and 1000, and the
            // remaining 234 are written after the loop.
            StringBuilder sb = new StringBuilder();
            while (rs1.next()) {
              reportBlob = rs1.getBlob(3);
              String fullText = "" + BlobStorage.convertBlobToString(reportBlob);
              // Tabs would split a column, so they become " - ". Line breaks become "<br />" so
              // that each article stays on one line.
              fullText = fullText.replace(delim, " - ");
              fullText = fullText.replace("\r", "");
              fullText = fullText.replace("\n", "<br />");
              vendorArticleId = rs1.getInt(1);
              // Uses the menu page when there is one and otherwise a detail.jsp link by id. Both
              // are prefixed with getWebSiteBaseURL, not with the trimmed baseURL.
              String pageLink = website.getArticleMenu().getPageForVendorArticle(vendorArticleId);
              if (pageLink == null) {
                pageLink = "detail.jsp?id=" + rs1.getInt(1);
              }
              pageLink = "" + website.getWebSiteBaseURL() + "/" + pageLink;
              
              // getString values are joined with string concatenation, so a null column appears as
              // the text "null".
              sb.append(vendorArticleId + delim + rs1.getString(2) + delim + fullText + delim + rs1.getString(4) + delim + rs1.getString(5) + delim + rs1.getString(6) + delim + pageLink + delim + rs1.getString(7) + delim + rs1.getString(8) + delim + rs1.getString(9) + delim + rs1.getString(10) + delim + rs1.getString(11) + delim + rs1.getString(12) + cr);

              count++;
              counter++;
              if ( count >= 500 ) {
                fw2.write(sb.toString());
                count = 0;
                sb = new StringBuilder();
                website.writeToLog("buildFroogleFile:channeladvisorfile " + counter + " rows written");
                statusBodyContent  = statusBodyContent + "Channel Advisor: " + counter + " rows written so far.<br />";
                statusBodyContent = statusBodyContent + "<br />Please wait...";
                writeStatusUpdate(statusFile, statusHead, statusBodyStart, statusBodyContent, statusBodyEnd, statusFooter);
              }
            }
            
            if (count > 0) {
              fw2.write(sb.toString());
            }
            
            website.writeToLog("buildfrooglefile " + counter + " rows written");
            statusBodyContent  = statusBodyContent + "Channel Advisor: " + counter + " rows written.<br />";
            writeStatusUpdate(statusFile, statusHead, statusBodyStart, statusBodyContent, statusBodyEnd, statusFooter);
            // Both counters reset here so that the Google counts start from zero.
            count=0;
            counter=0;
            rs1.close();
          }
          
          String sqlMiddle = "";
          if (customGoogleElements.size() > 0){
            for (int i = 0; i < customGoogleElements.size(); i++){
              // One scalar subquery per custom element, in list order. Each returns the first
              // matching list class description for the article, or null when there is none.
              sqlMiddle+=", (select  lc.description from list_class_clsfn lcc" +
                         " left join list_class lc on lcc.list_class_id = lc.list_class_id and lcc.list_class_type_domain_id = 5100 and list_class_clsfn_domain_id = 5150" +
                         " where lc.list_class_hdr_id = " + customGoogleElements.get(i).get(0) + 
                         " and object_id = va.vendor_article_id limit 1) ";  
            } 
          }
          
          String sql = sqlStart + sqlMiddle + sqlEnd;
          website.writeToLog("Feed Build sql: " + sql);
          
          ResultSet rs1 = stmt.executeQuery(sql);
          rs1.getFetchSize();
          
          while ( rs1.next() ) {
            running = true;
            // The menu's full description is used as the category path, and it falls back to the
            // short description below.
            fullDesc = website.getArticleMenu().getFullDescription(rs1.getInt(2));
            if ( fullDesc == null ) 
              fullDesc = "";
            
            {
              vendorArticleId = rs1.getInt(2);

              // An override short description found by classification id (column 10) takes
              // precedence over column 3.
              shortDesc = VendorArticleClsfn.getOverrideShortDescription(conn, rs1.getInt(10), website);
              if(shortDesc == null || shortDesc.isEmpty()) {
                  shortDesc = rs1.getString(3);
              }
              if (shortDesc == null)
                shortDesc = "";
              // A dot within the first five characters drops everything up to the first dot. "12.
              // Blue mug" becomes "Blue mug". Text of five characters or fewer is left untouched.
              if (shortDesc.length() > 5 && shortDesc.substring(0,5).indexOf(".") > -1) {
                shortDesc = shortDesc.substring(shortDesc.indexOf(".") + 1).trim();
              }
              if (fullDesc.equals(""))
                fullDesc = shortDesc;
              
              url = website.getArticleMenu().getPageForVendorArticle(vendorArticleId);
              if (url == null) {
                // Built from columns 1 and 2, for example "detail.jsp?pid=7&id=42".
                url = "detail.jsp?pid=" + rs1.getInt(1) + "&id=" + rs1.getInt(2);
              }
              
              if (url != null) {
                // If there are already other parameters then we just add another but if there are no other parameters then we need to add the first
                url += (url.contains("?") ? "&src=froogle" : "?src=froogle");
                url = baseURL + url ;
                
                // NB. This might be HTML
                desc = "";
                if (rs1.getString(4) != null) {
                  // HTML is stripped and line breaks and tabs are removed so that the full text
                  // fits in one tab-separated cell.
                  desc = HTMLHelper.removeHTML(rs1.getString(4));
                  desc = StringHelper.removeChar(desc, '\n');
                  desc = StringHelper.removeChar(desc, '\t');
                  desc = StringHelper.removeChar(desc, '\r');
                }
                price = df.format(rs1.getDouble(5));
                // Builds the image link from the picture id in column 6, using the site's
                // remoteRenderer.jsp page.
                imageURL = baseURL + "remoteRenderer.jsp?id=" + rs1.getInt(6);
                category = fullDesc;
                // The spaced variants are replaced first so that each comma becomes exactly one
                // separator. "A , B,C" becomes "A > B,C" and then "A > B > C".
                category = StringHelper.replace(category, " , ", " > ");
                category = StringHelper.replace(category, ", ", " > ");
                category = StringHelper.replace(category, " ,", " > ");
                category = StringHelper.replace(category, ",", " > ");
                vaCode = rs1.getString(9) + ""; 
                barcode = rs1.getString(11) + "";
                quantity = rs1.getInt(8);
                brandDesc = rs1.getString(12) + "";
                manufacturerCode = rs1.getString(13) + "";
                // A positive exclusion count leaves the article out of that one feed only. The row
                // is still counted.
                isExcludedFromGoogleShopping = rs1.getInt(14) > 0 ? true : false;
                isExcludedFromAmazon = rs1.getInt(15) > 0 ? true : false;
                condition = rs1.getString(16);
                
                // Counted for every row, including excluded ones. Only a log line happens every
                // 500 rows; the Google file is written row by row, not in batches.
                count++;
                counter++;
                if ( count >= 500 ) {
                  count = 0;
                  website.writeToLog("buildfrooglefile " + counter + " rows written");
                }
                
                if ( fw != null ) {
                  if (isExcludedFromGoogleShopping) {
                    website.writeToLog("    ...buildfrooglefile excluded vendorArticleId: " + vendorArticleId);
                  } else {
                    // Shipping is priced by building a fresh session and basket for each row. The
                    // basket holds this one article at the column 5 price, and the delivery charge
                    // is computed for the UK mainland region.
                    UserSession us = new UserSession();
                    us.initialise(website);
                    ShoppingBasket sBasket = new ShoppingBasket(us);
                    sBasket.buildConsoleTableModel();
                    sBasket.addToConsole(vendorArticleId, Float.parseFloat(rs1.getString(5)), "Test", "Test", 0, 0, 0f, 0);
                    String shipping = "GB:::" + sBasket.getDeliveryCharge(Float.parseFloat(rs1.getString(5)), Domain.CARRIAGE_REGION_UK_MAINLAND);
                    
                    // The value order follows the header written earlier: barcode as gtin, brand,
                    // mpn, URL, title, description, image, category, price, code as offer id,
                    // condition, then a fixed availability and shipping.
                    fw.write(
                        barcode + delim + 
                        brandDesc + delim +
                        manufacturerCode + delim +
                        url + delim + 
                        shortDesc + delim + 
                        desc + delim + 
                        imageURL + delim + 
                        category + delim + 
                        price + delim + 
                        vaCode + delim + 
                        condition + delim + 
                        "in stock" + delim + 
                        shipping
                    );
                    
                    // The delimiter is always written, and a null value leaves an empty cell, so
                    // custom column i (result column 17 + i) stays aligned with its header.
                    if (customGoogleElements.size() > 0){
                      for (int i = 0; i < customGoogleElements.size(); i++){
                        fw.write(delim);
                        if (rs1.getString(16 + (i + 1)) != null) {
                          fw.write (rs1.getString(16 + (i + 1)));
                        }
                      }
                    }
                    fw.write((isIncludeBarcodeInGoogleShoppingFeed() ? delim + barcode : ""));
     
                    fw.write(cr);
                    // This text is replaced rather than appended, so the page shows only the
                    // latest count.
                    statusBodyContent = "Google Shoppping: " + counter + " rows written so far.<br />";
                  }
                }
                
                if ( fw1 != null ) {
                  if (isExcludedFromAmazon) {
                    website.writeToLog("    ...buildamazonfile excluded vendorArticleId: " + vendorArticleId);
                  } else {
                    // Columns follow the Amazon header. The first, third and fourth are fixed
                    // literals, category1 stays empty, quantity is the adjusted stock, and the
                    // description is repeated as the item note.
                    fw1.write("y" + delim + barcode + delim + "1" + delim + "11" + delim + price + delim + vaCode + delim + shortDesc + delim + desc + delim + delim + quantity + delim + desc + cr);
                    statusBodyContent = statusBodyContent + "Amazon Shoppping: " + counter + " rows written so far.<br />";
                  }
                }
                statusBodyContent = statusBodyContent + "<br />Please wait...";
                // The status file is rewritten once for every row.
                writeStatusUpdate(statusFile, statusHead, statusBodyStart, statusBodyContent, statusBodyEnd, statusFooter);
              }
            }
          }
        }
        catch ( Exception e )
        {
          // The files are still closed and the connection released, and the final status page is
          // written after this catch.
          website.writeToLog(e);
        }
        finally
        {
          try{ if ( stmt != null ) stmt.close(); } catch (SQLException se){}
          if ( fw != null ) { try {  fw.close(); } catch ( Exception e ) {}}
          if ( fw1 != null ) { try {  fw1.close(); } catch ( Exception e ) {}}
          if ( fw2 != null ) { try {  fw2.close(); } catch ( Exception e ) {}}
          
          if ( conn != null ) website.releaseConnection(conn);
        }
        website.writeToLog("buildfeedfiles end");
        
        statusHead = "<title>" + website.getWebsiteName() + "</title>\n";
        statusHead = statusHead + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\" />\n";
        statusHead = statusHead + "<meta name=\"keywords\" content=\"\" /> \n";
        statusHead = statusHead + "<meta name=\"description\" content=\"\" /> \n";
        statusHead = statusHead + "<meta HTTP-EQUIV=\"PRAGMA\" content=\"NO-CACHE\"> \n";
        statusHead = statusHead + "<meta HTTP-EQUIV=\"CACHE-CONTROL\" content=\"NO-CACHE\"> \n";
        statusHead = statusHead + "<meta HTTP-EQUIV=\"EXPIRES\" content=\"Mon, 22 Jul 2002 11:12:01 GMT\"> \n";
        statusHead = statusHead + "<meta NAME=\"ROBOTS\" content=\"NONE\">  \n";

        // Both summary lines use the main loop's counter, which includes excluded rows, so the
        // Google and Amazon counts are always the same.
        statusBodyContent = "Google Shoppping: " + counter + " rows written at <a href=\"" + website.getWebSiteBaseURL() + "/" + froogleFTPFilename + "\">" + froogleFTPFilename + "</a><br />";
        if (includeAmazon || isIncludeAmazonFeed()) {
          statusBodyContent = statusBodyContent + "Amazon Shoppping: " + counter + " rows written at <a href=\"" + website.getWebSiteBaseURL() + "/amazonfile.txt\">amazonfile.txt</a><br />";
        }
        writeStatusUpdate(statusFile, statusHead, statusBodyStart, statusBodyContent, "<br />Feed build completed at " + sdf.format(new Date()), statusFooter);
      }
      
    }
    catch ( Exception e )
    {
      website.writeToLog(e);
    }
    finally
    {
      // Cleared even after an error so that a later launch can start a new build.
      running= false;
    }
  }
  
  /**
   * Returns a correlated subquery that counts the "Feed Exclusions" list entries named channelName
   * for the current row's article. It relies on the alias va from the enclosing query.
   */
  private String getCountFeedExclusionsSQL(String channelName) {

    String sql = "(SELECT count(*) FROM list_class_hdr lch " +
        "inner join list_class lc on lc.list_class_hdr_id = lch.list_class_hdr_id " +
        "inner join list_class_clsfn lcc on lcc.list_class_id = lc.list_class_id " +
        "where lcc.object_id = va.vendor_article_id and lch.description = 'Feed Exclusions' " +
        "and lc.description = '" + channelName + "')";
    return sql;
  }
  
  /**
   * Overwrites the status file each time (append is false) with a full page. An IOException
   * reaches the caller's catch.
   */
  private void writeStatusUpdate(File statusFile, String statusHead, String statusBodyStart, String statusBodyContent, String statusBodyEnd, String statusFooter) throws IOException {
    FileWriter fw2 = new FileWriter(statusFile, false);
    fw2.write("<html><head>\n" +
        statusHead +
        "</head><body>" +
        statusBodyStart +
        statusBodyContent +
        statusBodyEnd +
        statusFooter);
    fw2.close();
  }


  /**
   * Read only while the main query is built, so a change during a build does not affect that
   * build.
   */
  public boolean isIncludeZeroStockProducts() {
    return includeZeroStockProducts;
  }


  public void setIncludeZeroStockProducts(boolean includeZeroStockProducts) {
    this.includeZeroStockProducts = includeZeroStockProducts;
  }


  /**
   * Read for the header and again for every Google row.
   */
  public boolean isIncludeBarcodeInGoogleShoppingFeed() {
    return includeBarcodeInGoogleShoppingFeed;
  }


  public void setIncludeBarcodeInGoogleShoppingFeed(
      boolean includeBarcodeInGoogleShoppingFeed) {
    this.includeBarcodeInGoogleShoppingFeed = includeBarcodeInGoogleShoppingFeed;
  }


  /**
   * Combined with the includeAmazon argument, which can also turn the file on for a single build.
   */
  public boolean isIncludeAmazonFeed() {
    return includeAmazonFeed;
  }


  public void setIncludeAmazonFeed(boolean includeAmazonFeed) {
    this.includeAmazonFeed = includeAmazonFeed;
  }


  public boolean isIncludeChannelFeed() {
    return includeChannelFeed;
  }


  public void setIncludeChannelFeed(boolean includeChannelFeed) {
    this.includeChannelFeed = includeChannelFeed;
  }


  /**
   * While this is null, channel image URLs contain placeholder text instead of a container name.
   */
  public String getChannelFeedCDNContainerName() {
    return channelFeedCDNContainerName;
  }


  public void setChannelFeedCDNContainerName(String channelFeedCDNContainerName) {
    this.channelFeedCDNContainerName = channelFeedCDNContainerName;
  }


}
