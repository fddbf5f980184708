package co.obvanex.model.website;
import co.obvanex.model.utils.helpers.StringHelper;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listing state kept for one user session. The last key, include list and populate counters let a
 * repeated request reuse rows instead of querying again.
 */
public class ArticleDetail implements java.io.Serializable {
    protected String lastKey = "";
    protected ArrayList lastIncludeIdsList = null;

    protected Vector rows = new Vector();
    protected int acceptedRowCount = 0;
    CopyOnWriteArrayList<Integer> acceptedVendorArticleIdList = null;

    protected WebSite webSite;
    protected UserSession userSession;

    /**
     * These counters describe the last populate. They are saved to and restored from the page
     * cache together with rows.
     */
    protected boolean lastPopulateHadGroupsAndArticlesMix = false;
    protected boolean lastPopulateHadArticles = false;
    protected int lastPopulateItemsCount = 0;
    protected int lastPopulateFeaturedCount = 0;
    protected int lastPopulateCategoryCount = 0;

    public Vector getHTMLArticleList(int parentVendorArticleId, int page, String searchStr, ArrayList includeIds, boolean forceArticleSetsFirst, float priceFrom, float priceTo, int limit, String brandDomainId, String optionId1, String optionId2, String optionId3, String priceBandId, String tagFiltersKey, boolean fromWebsevice, int discountSchemeId) throws Exception {
        // The returned vector is new, but it holds the same row Hashtables as rows. Changing a
        // returned row changes the kept rows too.
        Vector<Hashtable> resultSet = new Vector<Hashtable>();
        boolean debug = false;
        try{
            Hashtable<String, Long> timings = new Hashtable<String, Long>();
            long startTimeGetHTMLArticleList10 = System.currentTimeMillis();
            if(debug) userSession.getWebSite().writeToLog("getHTMLArticleList 10: " + new Date());
            boolean incldeListsMatch = false;
            // ArrayList.equals compares elements in order. A null include list matches only a null
            // previous list.
            if(includeIds != null){
                incldeListsMatch = includeIds.equals(this.lastIncludeIdsList);
            }else{
                if(this.lastIncludeIdsList == null)
                    incldeListsMatch = true;
            }
            if(debug) userSession.getWebSite().writeToLog("getHTMLArticleList 20: " + new Date());
            // Use the format of the values as part of the key to ensure no precision or price formatting differences
            String formattedPriceFrom = "";
            String formattedPriceTo = "";
            // Prices go into the key only when a bound is positive, formatted to two decimals. For
            // example, 5.5 and 0 give "5.50" and "0.00". With no price filter both parts stay
            // empty, so small float differences never change the key.
            if(priceFrom > 0 || priceTo > 0){
                DecimalFormat df = new DecimalFormat("#0.00");
                formattedPriceFrom = df.format(priceFrom);
                formattedPriceTo = df.format(priceTo);
            }
            long uploadIndicatorIndex = webSite.getUploadIndicatorIndex();
            // The key joins every input that changes the listing, including page and sort order,
            // so each page is populated separately. For example, parent 12, search "tea", no price
            // filter and limit 0 give "12:tea:::0:..." with the remaining fields following.
            String thisKey = parentVendorArticleId + ":" + searchStr + ":" + formattedPriceFrom + ":" + formattedPriceTo + ":" + limit + ":" + userSession.getCurrentSortOrder() + ":" + brandDomainId + ":" + optionId1 + ":" + optionId2 + ":" + optionId3 + ":" + priceBandId + ":" + page + ":" + discountSchemeId + ":" + userSession.isShowOutOfStockItems();
            if(userSession.getCurrentTagSettings() != null && userSession.getCurrentTagSettings().size() > 0) thisKey += ":" + userSession.getCurrentTagSettings();
            if(userSession.getCurrentOptSettings() != null && userSession.getCurrentOptSettings().size() > 0 && userSession.getWebSite().isUseFastPopulate())
                thisKey += ":" + userSession.getCurrentOptSettings();
            if(debug) userSession.getWebSite().writeToLog("getHTMLArticleList 30: " + new Date());
            boolean onlyOnePageLoadedForPerformance = false;
            if(debug) webSite.writeToLog(webSite.getWebSiteURL() + " - debug1   thisKey: " + thisKey + "   lastKey: " + lastKey + "    incldeListsMatch: " + incldeListsMatch);
            // If the current key does not equal the last key then recalc the article list
            boolean usedSameResultSet = false;
            // use a caching mechanism to speed up loading of website home pages
            boolean useHomePageRowsCache = userSession.isHomePage() && webSite.isCacheHomePageRows();
            String pageName = userSession.getPageName();
            // The home page is always cached under "homepage", whatever its page name.
            if(userSession.isHomePage()) pageName = "homepage";
            // A shared per-page cache on the website, when filled, replaces all of this object's
            // listing state. The key comparison and the upload check are skipped entirely in this
            // branch.
            if(webSite.isCacheIndexPageRowsForPage(pageName) && webSite.getIndexPageRowsCache(pageName) != null){
                ArticleDetailRowsCache rowsCache = webSite.getIndexPageRowsCache(pageName);
                this.rows = rowsCache.getHomePageRowsCache();
                this.lastKey = rowsCache.getHomeKey();
                this.lastIncludeIdsList = rowsCache.getHomeIncludeIds();
                this.acceptedRowCount = rowsCache.getHomeAcceptedRowCount();
                this.acceptedVendorArticleIdList = rowsCache.getHomeAcceptedVendorArticleIdList();
                this.lastPopulateHadGroupsAndArticlesMix = rowsCache.isHomeLastPopulateHadGroupsAndArticlesMix();
                this.lastPopulateHadArticles = rowsCache.isHomeLastPopulateHadArticles();
                this.lastPopulateItemsCount = rowsCache.getHomeLastPopulateItemsCount();
                this.lastPopulateFeaturedCount = rowsCache.getHomeLastPopulateFeaturedCount();
                this.lastPopulateCategoryCount = rowsCache.getHomeLastPopulateCategoryCount();
                // This marks the rows as already holding only the wanted page, so they are
                // returned whole rather than sliced.
                onlyOnePageLoadedForPerformance = true;
            }else{
                // An upload is detected when the upload indicator index read above no longer
                // matches the site's current upload timestamp. Any mismatch forces a rebuild even
                // when the key and include list are unchanged.
                boolean uploadComplete = uploadIndicatorIndex != webSite.getUploadTimestampTime(false);
                if(!thisKey.equals(lastKey) || !incldeListsMatch || uploadComplete){
                    if(debug) webSite.writeToLog("   " + webSite.getWebSiteURL() + " - debug2");
                    if(uploadComplete){
                        webSite.writeToLog(webSite.getWebSiteURL() + " - Detected upload - bouncing website");
                        String websiteURL = webSite.getWebSiteURL();
                        String appFolderName = webSite.getWebSiteRelativeURL();
                        String applicationFolder = "";
                        if(appFolderName != null){
                            applicationFolder = StringHelper.removeChar(appFolderName, '/');
                        }
                        // An empty or missing relative URL means the application sits in "ROOT".
                        if(applicationFolder.equals("")) applicationFolder = "ROOT";
                        websiteURL = StringHelper.replace(websiteURL, "http://", "");
                        websiteURL = StringHelper.replace(websiteURL, "/index.jsp", "");
                        webSite.writeToLog("websiteURL: " + websiteURL + "    appFolderName: " + appFolderName + "    applicationFolder: " + applicationFolder);
                        // Hosts containing one of these prefixes reload the website in place and
                        // then carry on to populate. All other hosts set status 0 and return an
                        // empty list.
                        if(websiteURL.indexOf("tempurl.") > -1 || websiteURL.indexOf("tempurl1.") > -1 || websiteURL.indexOf("tempurl2.") > -1 || websiteURL.indexOf("tempurl3.") > -1 || websiteURL.indexOf("tempurl4.") > -1 || websiteURL.indexOf("tempurl5.") > -1  || websiteURL.indexOf("tempurl6.") > -1 || websiteURL.indexOf("tempurl7.") > -1 || websiteURL.indexOf("tempurl8.") > -1 || websiteURL.indexOf("tempurl9.") > -1){
                            webSite.loadWebsite();
                        }else{
                            if(webSite.isWebservice()){
                            	webSite.setWebsiteStatus(0);
                                // These returns leave lastKey unchanged. The caller gets an empty
                                // vector for this request, and the next call runs the upload check
                                // again.
                                return resultSet;
                            }else{
                                try{
                                    webSite.writeToLog("Restarting website using Tomcat app manager: websiteURL: " + websiteURL + "   applicationFolder: " + applicationFolder);
                                	webSite.setWebsiteStatus(0);
                                    webSite.writeToLog("Tomcat app manager restart complete");
                                    return resultSet;
                                }catch(Exception ee){
                                    webSite.writeToLog(ee);
                                    webSite.loadWebsite();
                                    return resultSet;
                                }
                            }
                        }
                    }
                    if(debug) webSite.writeToLog("ArticleDetail: i220: priceFrom: " + priceFrom + "    priceTo: " + priceTo + "   fromWebsevice: " + fromWebsevice);
                    boolean isRefinementNav = webSite.isUsingRefinementSearch();
                    // Mobile mode disables refinement navigation unless the site uses the mobile
                    // refine menu.
                    if(userSession.getMobileWebsiteMode() && webSite.getAllowMobileMode() && !webSite.getUseMobileRefineMenu())
                        isRefinementNav = false;
                    // Price filtering without refinement navigation ignores the parent, search
                    // text, brand and option filters. It lists from parent 0 with the "#price$"
                    // search marker instead.
                    if(!isRefinementNav && (priceFrom > 0 || priceTo > 0)){
                        if(debug) userSession.getWebSite().writeToLog("getHTMLArticleList 32: " + new Date());
                        rows = populateArticleListVector(0, "#price$", includeIds, forceArticleSetsFirst, formattedPriceFrom, formattedPriceTo, webSite.isIncludeOptionsInIndexListing(), limit, null, null, null, null, null, false, page, fromWebsevice, true, discountSchemeId);
                        onlyOnePageLoadedForPerformance = true;
                        if(debug) userSession.getWebSite().writeToLog("getHTMLArticleList 34: " + new Date());
                    }else{
                        if(debug) userSession.getWebSite().writeToLog("getHTMLArticleList 36: " + new Date());
                        rows = populateArticleListVector(parentVendorArticleId, searchStr, includeIds, forceArticleSetsFirst, formattedPriceFrom, formattedPriceTo, webSite.isIncludeOptionsInIndexListing(), limit, "" + brandDomainId, "" + optionId1, "" + optionId2, "" + optionId3, "" + priceBandId, isRefinementNav, page, fromWebsevice, true, discountSchemeId, false, thisKey);
                        if(debug) userSession.getWebSite().writeToLog("getHTMLArticleList 38: " + new Date());
                        onlyOnePageLoadedForPerformance = true;
                    }
                    // The key and include list are stored only after populate returns. If populate
                    // throws, the catch below logs it and keeps the old key, so the next call with
                    // the same inputs rebuilds again.
                    lastKey = thisKey;
                    lastIncludeIdsList = includeIds;
                    // The shared cache is filled only when empty for this page name, so the first
                    // populate for a page stays cached. Later populates with other keys do not
                    // replace it.
                    if(webSite.isCacheIndexPageRowsForPage(pageName) && webSite.getIndexPageRowsCache(pageName) == null){
                        ArticleDetailRowsCache rowsCache = new ArticleDetailRowsCache();
                        rowsCache.setHomePageRowsCache(this.rows);
                        rowsCache.setHomeKey(this.lastKey);
                        rowsCache.setHomeIncludeIds(this.lastIncludeIdsList);
                        rowsCache.setHomeAcceptedRowCount(this.acceptedRowCount);
                        rowsCache.setHomeAcceptedVendorArticleIdList(this.acceptedVendorArticleIdList);
                        rowsCache.setHomeLastPopulateHadGroupsAndArticlesMix(this.lastPopulateHadGroupsAndArticlesMix);
                        rowsCache.setHomeLastPopulateHadArticles(this.lastPopulateHadArticles);
                        rowsCache.setHomeLastPopulateItemsCount(this.lastPopulateItemsCount);
                        rowsCache.setHomeLastPopulateFeaturedCount(this.lastPopulateFeaturedCount);
                        rowsCache.setHomeLastPopulateCategoryCount(this.lastPopulateCategoryCount);
                        webSite.setIndexPageRowsCache(pageName, rowsCache);
                    }
                }else{
                    usedSameResultSet = true;
                }
            }

            if(debug) userSession.getWebSite().writeToLog("getHTMLArticleList 40: rows: " + (rows == null ? "null!" : rows.size()));
            // Pages are numbered from 1. With 4 items across and 3 down, page 2 covers rows 12 to
            // 23, and the end is clamped to the row count.
            if(!usedSameResultSet && page > -1 && !lastPopulateHadGroupsAndArticlesMix && !onlyOnePageLoadedForPerformance){
                int numItemsPerPage = webSite.getNumStockItemsAcross() * webSite.getNumStockItemsDown();
                int firstItemOnPage = (page - 1 ) * numItemsPerPage;
                int lastItemOnPage = firstItemOnPage + numItemsPerPage;
                if(lastItemOnPage >= rows.size()) lastItemOnPage = rows.size();

                for(int i = firstItemOnPage; i < lastItemOnPage; i++){
                    Hashtable row = (Hashtable)rows.get(i);
                    resultSet.add(row);
                }
            }else{
                // When the previous result is reused or rows hold a single page, every row is
                // returned.
                for(int i = 0; i < rows.size(); i++){
                    Hashtable row = (Hashtable)rows.get(i);
                    resultSet.add(row);
                }
            }
            if(debug) userSession.getWebSite().writeToLog("getHTMLArticleList 50: " + new Date());
            if(userSession != null && userSession.isLogSpeedMode()){
                stampTimings("getHTMLArticleList10", timings, startTimeGetHTMLArticleList10);
                userSession.getWebSite().writeToLog("getHTMLArticleList timings: " + timings);
                userSession.getWebSite().writeToLog("getHTMLArticleList timings: " + timings);
            }
        }catch(Exception e){
            e.printStackTrace();
            webSite.writeToLog(e);
        }
        return resultSet;
    }

    public Vector getGiftListArticles(int listId){
        Vector<Hashtable> articleList = new Vector<Hashtable>();
        Connection conn = null;
        Statement stmt = null;
        try{
            conn = webSite.getConnection();
            stmt = conn.createStatement();
            StringBuilder sql = new StringBuilder();
            sql.append("select va.vendor_article_id, va.short_description, price, picture_blob_storage_id, l.quantity, sum(adj.quantity) as bought");
            // The outer join keeps articles with no stock adjustment rows. For them sum() is NULL,
            // and getInt reads NULL as 0.
            sql.append(" from vendor_article va, article, list_class_clsfn l left outer join vendor_article_stock_list_adj adj on adj.vendor_article_id = l.object_id");
            sql.append(" AND adj.list_class_id = l.list_class_id ");
            sql.append(" where va.vendor_article_id = l.object_id");
            sql.append(" and article.article_id = va.article_id");
            sql.append(" and l.list_class_id = " + listId);
            sql.append(" group by vendor_article_id");
            sql.append(" order by va.short_description asc");
            ResultSet rs = stmt.executeQuery(sql.toString());
            while(rs.next()){
                Integer vendorArticleId = rs.getInt("vendor_article_id");
                String vendorArticleShortDesc = rs.getString("short_description");
                // A positive best category id selects the category-specific short description.
                int bestPid = userSession.getArticleDetail().lookupBestCategoryVendorArticleId(vendorArticleId);
                if(bestPid > 0){
                    vendorArticleShortDesc = userSession.getArticleDetail().getShortDescription(vendorArticleId, bestPid);
                }
                // remove leading numbers and dots used for sorting
                if(webSite.isAllowPrefixNumberDotSorting() && vendorArticleShortDesc.length() > 5 && vendorArticleShortDesc.substring(0,5).indexOf(".") > -1){
                    vendorArticleShortDesc = vendorArticleShortDesc.substring(vendorArticleShortDesc.substring(0,5).indexOf(".")+1).trim();
                }
                Float price = rs.getFloat("price");
                Integer blobStorageId = rs.getInt("picture_blob_storage_id");
                Integer quantity = rs.getInt("quantity");
                Integer bought = rs.getInt("bought");
                // Remaining is the list quantity minus the quantity already bought. For example, 3
                // wanted and 1 bought leaves 2.
                Integer remaining = quantity - bought;
                Hashtable<String, Object> row = new Hashtable<String, Object>();
                row.put("vendor_article_id", vendorArticleId);
                row.put("vendor_article_short_desc", vendorArticleShortDesc);
                row.put("price", price);
                row.put("blob_storage_id", blobStorageId);
                row.put("quantity", quantity);
                row.put("remaining", remaining);
                articleList.add(row);
            }
            return articleList;
        }catch(Exception e){
            webSite.writeToLog(e);
            return articleList;
        }finally{
            if(stmt != null){
                try{
                    stmt.close();
                }catch(Exception e){
                    webSite.writeToLog(e);
                }
            }
            // The connection is released in finally, so it goes back even after an error. Closing
            // the statement also closes its ResultSet.
            if(conn != null) webSite.releaseConnection(conn);
        }
    }

    public Vector getPersonalShopperArticles(int transactionId){
        Vector<Hashtable> articleList = new Vector<Hashtable>();

        StringBuilder sql = new StringBuilder();
        sql.append("select distinct va.vendor_article_id, ");
        // The CASE column has no alias, so it is read by position 2 below. An override description
        // is used only when it is non-null and not empty.
        sql.append("       case when vac.override_short_description is not null and vac.override_short_description <> '' then vac.override_short_description else va.short_description end, ");
        sql.append("       price, picture_blob_storage_id, tl.quantity, override_price, tl.message_text");
        sql.append(" from transaction_line tl, vendor_article va, article a, vendor_article_clsfn vac");
        sql.append(" where transaction_id = " + transactionId);
        sql.append(" and va.vendor_article_id = tl.vendor_article_id");
        sql.append(" and a.article_id = va.article_id");
        sql.append(" and vac.vendor_article_id2 = va.vendor_article_id");
        Connection conn = null;
        Statement stmt = null;
        try{
            conn = webSite.getConnection();
            stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(sql.toString());
            while(rs.next()){
                Integer vendorArticleId = rs.getInt("vendor_article_id");
                String vendorArticleShortDesc = rs.getString(2);
                // remove leading numbers and dots used for sorting
                if(webSite.isAllowPrefixNumberDotSorting() && vendorArticleShortDesc.length() > 5 && vendorArticleShortDesc.substring(0,5).indexOf(".") > -1){
                    vendorArticleShortDesc = vendorArticleShortDesc.substring(vendorArticleShortDesc.substring(0,5).indexOf(".")+1).trim();
                }
                Float price = rs.getFloat("price");
                Float priceOverride = rs.getFloat("override_price");
                Integer blobStorageId = rs.getInt("picture_blob_storage_id");
                // Here "remaining" holds the transaction line quantity.
                Integer remaining = rs.getInt("quantity");
                String message = rs.getString("message_text");
                // getFloat reads a NULL override as 0, so a zero or missing override keeps the
                // list price.
                if(priceOverride != null && priceOverride != 0){
                    price = priceOverride;
                }
                Hashtable<String, Object> row = new Hashtable<String, Object>();
                row.put("vendor_article_id", vendorArticleId);
                row.put("vendor_article_short_desc", vendorArticleShortDesc);
                row.put("price", price);
                row.put("blob_storage_id", blobStorageId);
                row.put("remaining", remaining);
                row.put("message_text", message);
                articleList.add(row);
            }

            return articleList;
        }catch(Exception e){
            webSite.writeToLog(e);
            return articleList;
        }finally{
            if(stmt != null){
                try{
                    stmt.close();
                }catch(Exception e){
                    webSite.writeToLog(e);
                }
            }
            if(conn != null) webSite.releaseConnection(conn);
        }
    }

    /**
     * Each overload fills defaults for the arguments it omits: null prices, the site's
     * include-options setting, limit 0, page 0, no refinement, discount scheme 0, and false and
     * null for the last two.
     */
    private Vector populateArticleListVector(int parentVendorArticleId, String searchStr, ArrayList inclusionVendorArticleIds, boolean forceArticleSetsFirst) throws Exception, SQLException {
        return populateArticleListVector(parentVendorArticleId, searchStr, inclusionVendorArticleIds, forceArticleSetsFirst, null, null);
    }
    private Vector populateArticleListVector(int parentVendorArticleId, String searchStr, ArrayList inclusionVendorArticleIds, boolean forceArticleSetsFirst, String priceFrom, String priceTo) throws Exception, SQLException {
        return populateArticleListVector(parentVendorArticleId, searchStr, inclusionVendorArticleIds, forceArticleSetsFirst, priceFrom, priceTo, webSite.isIncludeOptionsInIndexListing(), 0, false);
    }
    private Vector populateArticleListVector(int parentVendorArticleId, String searchStr, ArrayList inclusionVendorArticleIds, boolean forceArticleSetsFirst, String priceFrom, String priceTo, boolean includeOptions, int limit, boolean fromWebservice) throws Exception, SQLException {
        return populateArticleListVector(parentVendorArticleId, searchStr, inclusionVendorArticleIds, forceArticleSetsFirst, priceFrom, priceTo, includeOptions, limit, null, null, null, null, null, false, 0, fromWebservice, false);
    }

    public Vector populateArticleListVector(int parentVendorArticleId, String searchStr, ArrayList inclusionVendorArticleIds, boolean forceArticleSetsFirst, String priceFrom, String priceTo, boolean includeOptions, int limit, String brandId, String optionId1, String optionId2, String optionId3, String priceBandId, boolean isRefinementNav, int pageNo, boolean fromWebservice, boolean mainPageListing) throws Exception, SQLException {
        return populateArticleListVector(parentVendorArticleId, searchStr, inclusionVendorArticleIds, forceArticleSetsFirst, priceFrom, priceTo, includeOptions, limit, brandId, optionId1, optionId2, optionId3, priceBandId, isRefinementNav, pageNo, fromWebservice, mainPageListing, 0);
    }

    public Vector populateArticleListVector(int parentVendorArticleId, String searchStr, ArrayList inclusionVendorArticleIds, boolean forceArticleSetsFirst, String priceFrom, String priceTo, boolean includeOptions, int limit, String brandIdCSV, String optionId1CSV, String optionId2CSV, String optionId3CSV, String priceBandIdCSV, boolean isRefinementNav, int pageNo, boolean fromWebservice, boolean mainPageListing, int discountSchemeId) throws Exception, SQLException {
        return populateArticleListVector(parentVendorArticleId, searchStr, inclusionVendorArticleIds, forceArticleSetsFirst, priceFrom, priceTo, includeOptions, limit, brandIdCSV, optionId1CSV, optionId2CSV, optionId3CSV, priceBandIdCSV, isRefinementNav, pageNo, fromWebservice, mainPageListing, discountSchemeId, false, null);
    }
}
