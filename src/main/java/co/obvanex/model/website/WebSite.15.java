package co.obvanex.model.website;

import co.obvanex.interconnect.NumberHelper;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.helpers.LoggingInterface;
import co.obvanex.persistence.CurrencyAmount;
import co.obvanex.persistence.ListClass;
import co.obvanex.persistence.ListClassHdr;
import co.obvanex.persistence.VendorArticle;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import javax.servlet.http.HttpServletRequest;

/**
 * Holds per-site display, checkout and import settings, plus a cache of index page rows keyed by
 * page name.
 */
public class WebSite implements Serializable, LoggingInterface{
    

    private boolean showPostMode = false;
    
    private boolean ircRedirectsExist = false;
    private boolean irRedirectsExist = false;
    private boolean allowUntrustedConnections = false;
    private boolean useSecureRegistration = true;
    
    private int defaultCarriageRegionDomainId = 0;
    private boolean includeOneLevelOfSubCategoryOnly = false;

    private boolean allowFullTextHTMLMarkup = false;
    
    /**
     * Static, so one value is shared by every WebSite instance in the JVM. It is also left out of
     * serialization, so a deserialized site sees whatever the current static value is.
     */
    private static float imageWatermarkAlpha = 0.20f;
    
    private String overidePrimaryTabName = "";
    
    
    private boolean navigationRefinementShowBrand = true;
    
    private boolean navigationRefinementShowCategory = true;

    private boolean chargeDeliveryOnZeroValueTransactions = false;
    
    private boolean noProducts = false;

    private boolean navigationRefinementAllowMultiChoicesWithinHeader = false;

    
    /**
     * Each band is {label, lower bound, upper bound}, with bounds kept as strings. The last band
     * uses 99999 as its upper bound so it stays open in practice.
     */
    private String [][] navigationRefinementPriceBands = {{"up to &pound10", "0", "10"}, {"&pound10 - &pound25", "10", "25"}, {"&pound25 - &pound50", "25", "50"}, {"&pound50 - &pound100", "50", "100"}, {"over &pound100", "100", "99999"}};
    
    private boolean maximiseProductPagePrimaryImageQuality = false;
    
    private boolean allowPrefixNumberDotSorting = true;
    
    private boolean removeVatValuefromNoVatTransaction = false;
    /**
     * Only ever appended to; see setValidVATCountries.
     */
    private ArrayList<String> validVATCountries  = new ArrayList<String>();
    
    private boolean removeVouchers = false;
    
    private String zoomImageSettings ="";
    
    private boolean supportMultiLevelIndividualProducts = true;
    private boolean useSelectablePageNumbers = false;
    
    private boolean useInstallmentOptions = false;
    private boolean stockDetalMoreInfo = false; 
    
    private boolean showBasketRelatedItems = false;
    
    private boolean showPageListingModeOptions = true;
    
    private int websiteProductDescriptionLength = 0;
    
    private boolean allowMobileMode = false;
    
    private boolean sortCarriageRegions = false;
    
    private boolean useLowProfileSagePay = true;
    
    private boolean webservice = false;

    private boolean useArticleDetailVersion2 = true;
    
    private boolean cacheHomePageRows = false;

    private int numberOfLinkedProducts = 20;
    
    private boolean allowAutoClearAgedEmptyBaskets = true;

    private boolean allowDepositPayments = false;


    /**
     * A key with a null value means the page is registered for caching but has no rows stored yet.
     */
    private HashMap<String, ArticleDetailRowsCache> indexPageRowsCache = new HashMap<String, ArticleDetailRowsCache>();
    
    
    /**
     * Builds a tab-separated import text: one header line, then one line per matched vendor
     * article row. The header and every data line must have the same number of fields, so the
     * header here and the column loop below have to change together.
     */
    public static String getBlackBoxStringForImport(Connection conn, String searchString, String baseURL, String vendorBlackBoxRefInclusionList, String vendorBlackBoxRef, boolean searchBeyondMyKnownVendors, String currencyAbbreviation, boolean returnMultipleRecords, boolean includeSalesPrice) throws Exception{
                
        
        // Fourteen fixed fields, in the same order as result columns 2 to 15 of the query below.
        // us:price lines up with column 9.
        String importString = "vendor:vendor_description\t!vendor:blackbox_ref\tour_supplier:vendor_article_code\tus:description\tour_supplier:short_description\tus:short_description\tData_storage:full_text\tus:price\tour_supplier:price\tour_supplier:vendor_article_code\t!our_supplier:barcode\tour_supplier:group_code\tour_supplier:min_qty_per_pack\tdata_storage:image_filename";
        // Without the sales price the header drops us:price, and the column loop skips column 9 to
        // match.
        if(!includeSalesPrice){
            importString = "vendor:vendor_description\t!vendor:blackbox_ref\tour_supplier:vendor_article_code\tus:description\tour_supplier:short_description\tus:short_description\tData_storage:full_text\tour_supplier:price\tour_supplier:vendor_article_code\t!our_supplier:barcode\tour_supplier:group_code\tour_supplier:min_qty_per_pack\tdata_storage:image_filename";
        }
        Statement stmt = null;
        
        try{

            ArrayList<Pair> allListClassHdrs = ListClassHdr.getAllListClassHdrs(conn);
            
            // One extra header field per list class header. Each data line gets a matching field
            // in the same order.
            for(Pair pair: allListClassHdrs){
                
                importString += "\t" + (String)pair.get(1);
            }
            
            importString += "\n";
            
            String[] searchStrings;
            // A comma-separated search string is treated as several barcodes, searched one after
            // another. Matches for all of them are appended to the same text.
            if(searchString.indexOf(",") > -1){
                searchStrings = searchString.split(",");
                
            }else {
                searchStrings = new String[]{searchString};
            }
            for(String barcode: searchStrings) {
                
                ArrayList<Integer> vendorArticleClsfnId = VendorArticle.getBestBlackBoxMatchVendorArticleId(conn, barcode, vendorBlackBoxRefInclusionList, vendorBlackBoxRef , searchBeyondMyKnownVendors);
                String vendorArticleClsfnWhereClause = "";
                // The ids are pasted straight into the SQL IN list, e.g. [12, 40, 7] becomes
                // "12,40,7".
                if(returnMultipleRecords) {
                    for(int k=0; k< vendorArticleClsfnId.size(); k++) {

                        vendorArticleClsfnWhereClause += ""+ vendorArticleClsfnId.get(k).toString();
                        if(k< (vendorArticleClsfnId.size()-1)) {
                            vendorArticleClsfnWhereClause += ",";
                        }
                    }
                }else {
                    // Only the best match is used. If no match is returned, get(0) throws
                    // IndexOutOfBoundsException.
                    vendorArticleClsfnWhereClause = ""+vendorArticleClsfnId.get(0).toString();
                }
         
                // The description column prefixes up to six ancestor short descriptions, outermost
                // first, each followed by a comma. They are found by walking the
                // vendor_article_clsfn chain through vendor_article_id1. The supplier price column
                // becomes a per-unit price when it exceeds 90% of the article price and a pack
                // quantity is set. For example, price 10, supplier price 24, pack 12 gives 24 > 9,
                // so 24 / 12 = 2.
                String sql = "SELECT   va.vendor_article_id, v.vendor_description, "+
                "   v.blackbox_ref, "+
                "   va.vendor_article_code,"+
                "  concat(    " +
                "    case when va5.vendor_article_id is not null then concat(va5.short_description,',') else '' end, "+
                "    case when va4.vendor_article_id is not null then concat(va4.short_description,',') else '' end, "+
                "    case when va3.vendor_article_id is not null then concat(va3.short_description,',') else '' end, "+
                "    case when va2.vendor_article_id is not null then concat(va2.short_description,',') else '' end, "+
                "    case when va1.vendor_article_id is not null then concat(va1.short_description,',') else '' end, "+
                "    case when va0.vendor_article_id is not null then concat(va0.short_description,',') else '' end, "+
                "    (case when vac.override_short_description is not null and vac.override_short_description <> '' then vac.override_short_description else va.short_description end) "+
                "   ), "+
                "   (case when vac.override_short_description is not null and vac.override_short_description <> '' then vac.override_short_description else va.short_description end), "+
                "   (case when vac.override_short_description is not null and vac.override_short_description <> '' then vac.override_short_description else va.short_description end), "+
                "   case when bsft.blob_item is not null then bsft.blob_item else '' end, "+
                "   round(case when vac.override_price is not null and vac.override_price <> 0 then vac.override_price else va.price end,2), "+ 
                " case when pva.price > (va.price * 0.9) and pva.min_qty_per_pack > 0 then (pva.price / pva.min_qty_per_pack) else pva.price end, "+
                "   pva.vendor_article_code, "+
                "   pva.barcode, "+
                "   pva.group_code,  "+
                "   pva.min_qty_per_pack, "+
                "   case when a.picture_blob_storage_id > 0 then concat(?, '/remoteRenderer.jsp?id=',a.picture_blob_storage_id) else null end "+
                "FROM  vendor_article va " +
                " inner join vendor_article pva on pva.vendor_article_id = va.preferred_vendor_article_id " +
                " inner join vendor v on v.vendor_id = pva.vendor_id " +
                " inner join article a on a.article_id = va.article_id  " +
                " left outer join blob_storage bsft on bsft.blob_storage_id = a.full_text_blob_storage_id   " +
                " left outer join vendor_article_clsfn vac on vac.vendor_article_id2 = va.vendor_article_id  " +
                " left outer join vendor_article_clsfn vac1 on vac1.vendor_article_id2 = vac.vendor_article_id1  " +
                " left outer join vendor_article_clsfn vac2 on vac2.vendor_article_id2 = vac1.vendor_article_id1  " +
                " left outer join vendor_article_clsfn vac3 on vac3.vendor_article_id2 = vac2.vendor_article_id1  " +
                " left outer join vendor_article_clsfn vac4 on vac4.vendor_article_id2 = vac3.vendor_article_id1  " +
                " left outer join vendor_article_clsfn vac5 on vac5.vendor_article_id2 = vac4.vendor_article_id1  " +
                " left outer join vendor_article va0 on va0.vendor_article_id = vac.vendor_article_id1  " +
                " left outer join vendor_article va1 on va1.vendor_article_id = vac1.vendor_article_id1  " +
                " left outer join vendor_article va2 on va2.vendor_article_id = vac2.vendor_article_id1  " +
                " left outer join vendor_article va3 on va3.vendor_article_id = vac3.vendor_article_id1  " +
                " left outer join vendor_article va4 on va4.vendor_article_id = vac4.vendor_article_id1  " +
                " left outer join vendor_article va5 on va5.vendor_article_id = vac5.vendor_article_id1  " +
                " WHERE vac.vendor_article_clsfn_id in ( "+vendorArticleClsfnWhereClause +")";
                
                // stmt is reassigned for every barcode, and the finally block closes whatever it
                // points to last.
                PreparedStatement preparedStmt = conn.prepareStatement(sql);
                stmt = preparedStmt;
                // Fills the single placeholder, the base URL in the image link. String.valueOf
                // turns a null baseURL into the text "null".
                preparedStmt.setString(1, String.valueOf(baseURL));
                ResultSet rs = preparedStmt.executeQuery();
                boolean articleFound = false;
                while(rs.next()){
                    
                    articleFound = true;
                    
                    // Column 1 is only used as the key for the price and tag lookups. It is never
                    // written to the output.
                    int vendorArticleId = rs.getInt(1);
                    
                    // column 9 holds the sales price and is only written when includeSalesPrice is set
                    for(int column=2; column< 16; column++){
                        
                        // A tab goes before every written field except the first (column 2).
                        // Column 9 gets no tab when it is itself skipped.
                        if( (column > 2 && column != 9) || (column == 9 && includeSalesPrice) ){
                            
                            importString += "\t";
                        }
                        String value = rs.getString(column);
                        // Both a SQL NULL and the literal text "null" are written as an empty
                        // field.
                        if(value == null){
                            
                            value = "";
                        }
                        if(value.equals("null")){
                            
                            value = "";
                        }
                        // With a currency given, the database prices are replaced by
                        // currency-specific prices. Column 9 is the retail price and column 10 is
                        // the supplier price.
                        if(currencyAbbreviation != null){
                         
                            if(column == 9){
                                
                                float price = CurrencyAmount.getRetailPrice(conn, vendorArticleId,  currencyAbbreviation);
                                // A looked-up price of 0.0005 or less counts as none, and the
                                // value from the query is kept.
                                if(price > 0.0005){

                                    value = NumberHelper.formatPrice(null, price, false);
                                }
                                
                            }else if(column == 10){
                                
                                float price = CurrencyAmount.getSupplierPrice(conn, vendorArticleId,  currencyAbbreviation);
                                if(price > 0.0005){
                                    value = NumberHelper.formatPrice(null, price, false);
                                }
                            }
                        }

                        if((column != 9) || (column == 9 && includeSalesPrice)){
                            importString += (value == null ? "" : value);
                        }
                    }

                    // Always writes one tab per list class header, so the field count stays fixed
                    // even when an article has no tag.
                    for(Pair pair: allListClassHdrs){

                        int listClassHdrId = (Integer) pair.get(0);
                        ArrayList<String> tagDescription = ListClass.getTagSetMembers(conn, vendorArticleId, listClassHdrId);
                        importString += "\t";
                        // When several tag set members exist, only the last one in the list is
                        // written.
                        if(tagDescription.size() > 0){

                            importString += tagDescription.get(tagDescription.size() -1);
                        }
                    }

                    importString += "\n";                    
                }
            }
            
            // Commits on the caller's connection even though this method only reads.
            conn.commit();
        }catch(Exception ee){
            
            throw ee;
        
        }finally{;
            if(stmt != null){
                try{stmt.close();}catch(Exception e){}
            }
        }

        return importString;
    }

    public boolean isShowPostMode() {
        return showPostMode;
    }

    public void setShowPostMode(boolean showPostMode) {
        this.showPostMode = showPostMode;
    }

    public boolean isIrcRedirectsExist() {
        return ircRedirectsExist;
    }

    public void setIrcRedirectsExist(boolean ircRedirectsExist) {
        this.ircRedirectsExist = ircRedirectsExist;
    }

    public boolean isIrRedirectsExist() {
        return irRedirectsExist;
    }

    public void setIrRedirectsExist(boolean irRedirectsExist) {
        this.irRedirectsExist = irRedirectsExist;
    }

    public boolean isAllowUntrustedConnections() {
        return allowUntrustedConnections;
    }

    public void setAllowUntrustedConnections(boolean allowUntrustedConnections) {
        this.allowUntrustedConnections = allowUntrustedConnections;
    }

    public boolean isUseSecureRegistration() {
        return useSecureRegistration;
    }

    public void setUseSecureRegistration(boolean useSecureRegistration) {
        this.useSecureRegistration = useSecureRegistration;
    }    

    public int getDefaultCarriageRegionDomainId() {
        return defaultCarriageRegionDomainId;
    }

    public void setDefaultCarriageRegionDomainId(int defaultCarriageRegionDomainId) {
        this.defaultCarriageRegionDomainId = defaultCarriageRegionDomainId;
    }

    public boolean isIncludeOneLevelOfSubCategoryOnly() {
        return includeOneLevelOfSubCategoryOnly;
    }

    public void setIncludeOneLevelOfSubCategoryOnly(boolean includeOneLevelOfSubCategoryOnly) {
        this.includeOneLevelOfSubCategoryOnly = includeOneLevelOfSubCategoryOnly;
    }

    private boolean showQuantityAvailable = false;
    public void setShowQuantityAvailable(boolean showQunatityAvailable){
        
        this.showQuantityAvailable = showQunatityAvailable;
    }
    public boolean getShowQuantityAvailable(){
        
        return showQuantityAvailable;
    }
    public boolean isAllowFullTextHTMLMarkup() {
        return allowFullTextHTMLMarkup;
    }

    public void setAllowFullTextHTMLMarkup(boolean allowHTMLMarkup) {
        this.allowFullTextHTMLMarkup = allowHTMLMarkup;
    }

    

    /**
     * Static accessors: a change here affects every site at once.
     */
    public static float getImageWatermarkAlpha() {
        return imageWatermarkAlpha;
    }

    public static void setImageWatermarkAlpha(float alpha) {
        imageWatermarkAlpha = alpha;
    }    

    public void setOveridePrimaryTabName(String overidePrimaryTabName){
        
        this.overidePrimaryTabName = overidePrimaryTabName;
    }
    
    public String getOveridePrimaryTabName(){
        
        return overidePrimaryTabName;
    }




    public void setNavigationRefinementShowBrand(boolean navigationRefinementShowBrand){
        
        this.navigationRefinementShowBrand = navigationRefinementShowBrand;
    }
    
    public boolean getNavigationRefinementShowBrand(){
        
        return navigationRefinementShowBrand;
    }
    
    public void setNavigationRefinementShowCategory(boolean navigationRefinementShowCategory){
        
        this.navigationRefinementShowCategory = navigationRefinementShowCategory;
    }
    
    public boolean getNavigationRefinementShowCategory(){
        
        return navigationRefinementShowCategory;
    }

    public void setChargeDeliveryOnZeroValueTransactions(boolean chargeDeliveryOnZeroValueTransactions){
        
        this.chargeDeliveryOnZeroValueTransactions = chargeDeliveryOnZeroValueTransactions;
    }
    
    public boolean getChargeDeliveryOnZeroValueTransactions(){
        
        return chargeDeliveryOnZeroValueTransactions;
    }

    public boolean isNoProducts() {
        return noProducts;
    }

    public void setNoProducts(boolean noProducts) {
        this.noProducts = noProducts;
    }

    public boolean isNavigationRefinementAllowMultiChoicesWithinHeader() {
        return navigationRefinementAllowMultiChoicesWithinHeader;
    }

    public void setNavigationRefinementAllowMultiChoicesWithinHeader(boolean navigationRefinementAllowMultiChoicesWithinHeader) {
        this.navigationRefinementAllowMultiChoicesWithinHeader = navigationRefinementAllowMultiChoicesWithinHeader;
    }

    /**
     * Returns the internal array itself, so changes made by the caller alter this site's bands.
     */
    public String[][] getNavigationRefinementPriceBands() {
        return navigationRefinementPriceBands;
    }

    public void setNavigationRefinementPriceBands(String[][] priceBands) {
        this.navigationRefinementPriceBands = priceBands;
    }

    public boolean isMaximiseProductPagePrimaryImageQuality() {
        return maximiseProductPagePrimaryImageQuality;
    }

    public void setMaximiseProductPagePrimaryImageQuality(boolean maximiseProductPagePrimaryImageQuality) {
        this.maximiseProductPagePrimaryImageQuality = maximiseProductPagePrimaryImageQuality;
    }

    public boolean isAllowPrefixNumberDotSorting() {
        return allowPrefixNumberDotSorting;
    }

    public void setAllowPrefixNumberDotSorting(boolean allowPrefixNumberDotSorting) {
        this.allowPrefixNumberDotSorting = allowPrefixNumberDotSorting;
    }

    public void setRemoveVouchers(boolean removeVouchers){
        
        this.removeVouchers = removeVouchers;
    }
    
    public boolean getRemoveVouchers(){
        
        return this.removeVouchers;
    }

    public void setremoveVatValuefromNoVatTransaction(boolean removeVatValuefromNoVatTransaction){
        
        // Passes the flag as "enabled" for the "WebsiteRemoveVAT" component before keeping the
        // local copy.
        HashMap<String, Object> removeVatHash = new HashMap<String, Object>();
        removeVatHash.put("enabled", removeVatValuefromNoVatTransaction);
        setWebSiteComponentAttribs("WebsiteRemoveVAT", removeVatHash);
        this.removeVatValuefromNoVatTransaction = removeVatValuefromNoVatTransaction;
    }

    public boolean getremoveVatValuefromNoVatTransaction(){
        
        return this.removeVatValuefromNoVatTransaction;
    }
    
    
    /**
     * Adds to the existing list rather than replacing it. Calling this twice keeps the older
     * entries and can create duplicates. A null array throws NullPointerException.
     */
    public void setValidVATCountries(String[] validVATCountries){
        
        
        for(int i =0; i< validVATCountries.length; i++){
            this.validVATCountries.add(validVATCountries[i]);
        }
    }
    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<String> getValidVATCountries(){

        return validVATCountries;
    }
    
    public void setZoomImageSettings(String zoomImageSettings){
        
        this.zoomImageSettings = zoomImageSettings;
    }
    
    public String getZoomImageSettings(){
        
        return zoomImageSettings;
    }
    
    public void setSupportMultiLevelIndividualProducts(boolean supportMultiLevelIndividualProducts){
        
        this.supportMultiLevelIndividualProducts = supportMultiLevelIndividualProducts;
    }
    
    public boolean getSupportMultiLevelIndividualProducts(){
        
        return supportMultiLevelIndividualProducts;
    }

    public void setAllowMobileMode(boolean allowMobileMode){
        
        // Passes the flag as "enabled" for the "WebsiteMobile" component before keeping the local
        // copy.
        HashMap<String, Object> mobileHash = new HashMap<String, Object>();
        mobileHash.put("enabled", allowMobileMode);
        setWebSiteComponentAttribs("WebsiteMobile", mobileHash);
        this.allowMobileMode = allowMobileMode;
    }
    
    public boolean getAllowMobileMode(){
        
        return allowMobileMode;
    }

    public boolean isWebservice() {
        return webservice;
    }

    public void setWebservice(boolean webservice) {
        this.webservice = webservice;
    }

    /**
     * Only ever switches the session into mobile mode, never out of it. That happens only when
     * mobile mode is allowed and the user-agent and Accept headers identify an iPhone-tier device
     * or a BlackBerry.
     */
    public void detectMobileMode(HttpServletRequest request, UserSession userSession){
        
         BrowserDetection mobiledetect = new BrowserDetection(request.getHeader("user-agent"),request.getHeader("Accept"));
        
        if((mobiledetect.getIsTierIphone() || mobiledetect.detectBlackBerry()) && getAllowMobileMode()){


            userSession.setMobileWebsiteMode(true);
        }
    }

    public void setUseSelectablePageNumbers(boolean useSelectablePageNumbers){
        
        this.useSelectablePageNumbers = useSelectablePageNumbers;
    }

    public boolean getuseSelectablePageNumbers(){
        
        return this.useSelectablePageNumbers;
    }

    public void setUseInstallmentOptions(boolean useInstallmentOptions){
        
        this.useInstallmentOptions = useInstallmentOptions;
    }

    public boolean getUseInstallmentOptions(){
        
        return this.useInstallmentOptions;
    }

    public void setStockDetalMoreInfo(boolean stockDetalMoreInfo){
        
        this.stockDetalMoreInfo = stockDetalMoreInfo;
    }

    public boolean getStockDetalMoreInfo(){
        
        return this.stockDetalMoreInfo;
    }

    public boolean getShowBasketRelatedItems(){
        
        return this.showBasketRelatedItems;
    }

    public void setShowBasketRelatedItems(boolean showBasketRelatedItems){
        
        this.showBasketRelatedItems = showBasketRelatedItems;
    }
    public void setShowPageListingModeOptions(boolean showPageListingModeOptions){
        
        this.showPageListingModeOptions = showPageListingModeOptions;
    }

    public boolean getShowPageListingModeOptions(){
        
        return this.showPageListingModeOptions;
    }

    public void setWebsiteProductDescriptionLength(int websiteProductDescriptionLength){
        
        this.websiteProductDescriptionLength = websiteProductDescriptionLength;
    }
    public int getWebsiteProductDescriptionLength(){
        
        return this.websiteProductDescriptionLength;
    }

    public boolean isUseArticleDetailVersion2() {
        return useArticleDetailVersion2;
    }

    public void setUseArticleDetailVersion2(boolean useArticleDetailVersion2) {
        this.useArticleDetailVersion2 = useArticleDetailVersion2;
    }

    public boolean isCacheHomePageRows() {
        return cacheHomePageRows;
    }

    public void setCacheHomePageRows(boolean cacheHomePageRows) {
        this.cacheHomePageRows = cacheHomePageRows;
        // Registers the homepage for row caching whether the flag is being set to true or false.
        cacheIndexPageRowsForPage("homepage");
    }

    /**
     * Adds a null placeholder only if the page is not already present, so rows that are already
     * cached are not discarded.
     */
    public void cacheIndexPageRowsForPage(String pageName){

        if(!this.indexPageRowsCache.containsKey(pageName)){

            this.indexPageRowsCache.put(pageName, null);
        }
    }

    /**
     * True once a page is registered, even before any rows are stored.
     */
    public boolean isCacheIndexPageRowsForPage(String pageName){

        if(indexPageRowsCache ==null){
            return false;
        }
        return indexPageRowsCache.containsKey(pageName);
    }

    /**
     * Returns null both for an unregistered page and for a registered page with no rows yet.
     */
    public ArticleDetailRowsCache getIndexPageRowsCache(String pageName) {

        if(indexPageRowsCache ==null){
            return null;
        }
        return indexPageRowsCache.get(pageName);
    }

    /**
     * Replaces any rows already stored for the page, and registers the page if it was not present.
     */
    public void setIndexPageRowsCache(String pageName, ArticleDetailRowsCache indexPageRowsCache) {
        this.indexPageRowsCache.put(pageName, indexPageRowsCache);
        writeToLog("Cached rows for page: "+pageName);
        
    }

    public void setSortCarriageRegions(boolean sortCarriageRegions) {
        this.sortCarriageRegions = sortCarriageRegions;
    }

    public boolean getSortCarriageRegions() {
        return sortCarriageRegions;
    }

    public void setUseLowProfileSagePay(boolean useLowProfileSagePay) {
        this.useLowProfileSagePay = useLowProfileSagePay;
    }

    public boolean getUseLowProfileSagePay() {
        return useLowProfileSagePay;
    }

    public int getNumberOfLinkedProducts() {
        return numberOfLinkedProducts;
    }

    public void setNumberOfLinkedProducts(int numberOfLinkedProducts) {
        this.numberOfLinkedProducts = numberOfLinkedProducts;
    }

    public boolean isAllowAutoClearAgedEmptyBaskets() {
        return allowAutoClearAgedEmptyBaskets;
    }

    public void setAllowAutoClearAgedEmptyBaskets(boolean allowAutoClearAgedEmptyBaskets) {
        this.allowAutoClearAgedEmptyBaskets = allowAutoClearAgedEmptyBaskets;
    }

    public void setAllowDepositPayments(boolean allowDepositPayments) {
        this.allowDepositPayments = allowDepositPayments;
    }

}
