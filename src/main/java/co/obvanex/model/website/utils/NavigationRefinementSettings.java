/*
 * Keeps one shopper's category-refinement state between requests and turns it into counting
 * queries, selection lists and URLs. A session-bound instance holds the last request, the last
 * category id and the filter values given to setLastPopulateSettings. The populate methods use
 * those values to run full-text, tag, option, brand and price filtered counts, and store the
 * results in hashtables keyed by processed descriptions. The static methods read the live request,
 * or in lazy-load mode the parameters saved by setAJAXlastRequest, to list the current selections
 * and to build a URL that drops one of them. setLastCatVaId also keeps the page name and a
 * page-name cache, which it resets when the shopper leaves the current branch of the category
 * menu.
 */
package co.obvanex.model.website.utils;

import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.Triplet;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.model.website.ArticleDetail;
import co.obvanex.model.website.HTMLComponents;
import co.obvanex.model.website.UserSession;
import co.obvanex.model.website.WebSite;
import co.obvanex.persistence.Domain;
import co.obvanex.persistence.ListClass;
import co.obvanex.persistence.Option;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

/**
 * Each instance is tied to one UserSession at construction. The static methods reach that
 * session's instance through userSession.getNavigationRefinementSettings() rather than taking it
 * as a parameter.
 */
public class NavigationRefinementSettings {
    /**
     * Type markers passed to getRefinementDeselectPageUrl. For price, brand, option and list, the
     * same three letters are written into the URL's tag parameter, with the header suffix appended
     * for options and lists. The category and search markers are not written into the tag
     * parameter here.
     */
    public final static String REFINEMENT_TYPE_CATEGORY_TAG = "qsc";
    public final static String REFINEMENT_TYPE_PRICE_TAG = "qsp";
    public final static String REFINEMENT_TYPE_BRAND_TAG = "qsb";
    public final static String REFINEMENT_TYPE_OPTION_TAG = "qso";
    public final static String REFINEMENT_TYPE_LIST_TAG = "qsl";
    public final static String REFINEMENT_TYPE_SEARCH_TAG = "qss";

    /**
     * Owning session. The populate methods read the website, root id and the current tag and
     * option settings through it, and setLastCatVaId reads the article menu through it.
     */
    UserSession userSession;
    /**
     * left side list : category description - the name of the shortcut
     * right side list : vendorArticleId,count
     */
    Hashtable<String,Pair> refinementCategoryInfo=null;
    /**
     * left side list : option list description - the name of the shortcut
     * right side list : optionId,count,option group header description
     */
    Hashtable<String,Triplet> refinementOptionInfo=null;
    /**
     * left side list : brand description - the name of the shortcut
     * right side list : brandId,count
     */
    Hashtable<String,Triplet> refinementBrandInfo=null;
    /**
     * Price counterpart of the brand table, reached only through its getter and setter; none of
     * the populate methods here fill it.
     */
    Hashtable<String,Triplet> refinementPriceInfo=null;
    /**
     * left side list : tag header description - the name of the shortcut
     * right side list : tagHdr_id, list of tagId,tag description,count
     */
    Hashtable<String,Pair> refinementTagInfo=null;
    /**
     * left side list : option header description - the name of the shortcut
     * right side list : option header id, list of optionId,option description,count
     */
    Hashtable<String,Pair> refinementOptionInfo2=null;
    /**
     * Request whose parameters getRefinementAsQueryString copies; while it is null, that method
     * returns an empty string.
     */
    HttpServletRequest lastRequest=null;
    /**
     * this is the current URL for the page as the shopper would type into the URL bar
     */
    String currentURL=null;
    /**
     * this is the current query parameter for what has been passed in the URL, without the cName parameter
     */
    String currentQueryParams=null;
    /**
     * the previous URL, kept when the current URL is replaced
     */
    String lastURL=null;
    /**
     * The value that currentQueryParams held before the latest setCurrentQueryParams call.
     */
    String lastQueryParams=null;
    /**
     * Category id of the current page, where 0 means none yet. setLastCatVaId treats 0 on either
     * side as outside any branch, so a change to or from 0 never clears the cache.
     */
    int lastCatVaId=0;
    /**
     * the last page name we used
     */
    String lastPageName="index.jsp";
    /**
     * the Hashtable that will be used by Navigation to find the page name of the current wizard selection
     * the key will be the CSV parameter string
     * the sequence will be in the order of the parameters, so that the parameters do not move around in the CSV
     */
    Hashtable<String,String> currentRefinementPageNameCache=new Hashtable<String,String>();
    /**
     * Order of the keys added to the page-name cache, kept by callers through the accessors.
     * clearCurrentRefinementPageNameCache resets it together with the cache.
     */
    ArrayList<String> currentRefinementPageNameSeq = new ArrayList<String>();
    /**
     * set to true by getRefinementAsQueryString when the last request carries refinement parameters
     */
    private boolean hasRefinementNavigation = false;
    /**
     * these are required settings for us to perform the lazy load of refinement search
     */
    int parentVendorArticleId;
    /**
     * Filter switches for the populate queries. Each true flag adds its clause and consumes the
     * matching value below: text search uses searchStr, brand uses brandIdCSV, and price uses
     * priceFrom and priceTo.
     */
    boolean isCatSearch;
    boolean isPriceSearch;
    boolean isBrandSearch;
    boolean isTextSearch;
    /**
     * Comma-separated brand ids; brandIdPlaceholders binds each trimmed entry as its own string
     * parameter.
     */
    String brandIdCSV;
    /**
     * Price bounds bound with setString to a BETWEEN clause, which includes both ends.
     */
    String priceFrom;
    String priceTo;
    /**
     * Copy of the parameters saved by setAJAXlastRequest. When it is non-null and the site uses
     * lazy-load refinement, the static selection and deselect methods read it instead of the live
     * request.
     */
    HashMap<String,String> AJAXlastRequestParams=null;
    /**
     * Page name taken from the request's origPageName attribute in setAJAXlastRequest, used as the
     * deselect URL base in lazy-load mode.
     */
    String orginalPageName=null;
    /**
     * Raw search text, which searchPlaceholder runs through the article menu's processSearchString
     * before binding.
     */
    String searchStr;
    
    /**
     * The session must not be null for setLastCatVaId, the populate methods or the placeholder
     * helpers, which dereference it without checks; only clearCurrentRefinementPageNameCache tests
     * it for null.
     */
    public NavigationRefinementSettings(UserSession userSession){
        super();
        this.userSession=userSession;
    }
    /**
     * Records the filters that the next populate and setAJAXlastRequest calls use.
     * parentVendorArticleId is the category whose contents are counted and the id written into the
     * saved AJAX parameters, so this call has to come first.
     */
    public void setLastPopulateSettings(int parentVendorArticleId, boolean isCatSearch,boolean isPriceSearch, boolean isBrandSearch, 
            String brandIdCSV,String priceFrom, String priceTo, boolean isTextSearch, String searchStr){
        this.parentVendorArticleId=parentVendorArticleId;
        this.isCatSearch=isCatSearch;
        this.isPriceSearch=isPriceSearch;
        this.isBrandSearch=isBrandSearch;
        this.isTextSearch=isTextSearch;
        this.brandIdCSV=brandIdCSV;
        this.priceFrom=priceFrom;
        this.priceTo=priceTo;
        this.searchStr=searchStr;
    }
    /**
     * Rebuilds the string from lastRequest on every call and resets hasRefinementNavigation first,
     * so the flag reflects only this call's request. For example, with includeCategory and
     * includeBrand, lastCatVaId 42 and brand=5, the result is id=42&brand=5, or &id=42&brand=5
     * when a preceding ampersand is requested.
     */
    public String getRefinementAsQueryString(boolean includeCategory, boolean includeBrand, boolean includePrice, boolean includeTags, boolean includeSearchStr, boolean includeOptionLevel1, boolean includeOptionLevel2, boolean includeOptionLevel3, boolean includePreceedingAmpersandIfNonBlank){
        this.hasRefinementNavigation=false;
        String params="";
        /**
         * this will build up the refinement query string from the parameters of the last request and return it
         */
        if (lastRequest==null)
            return params;
        String tagPart=null;
        // Any exception from HTMLComponents.getTagParams is swallowed and treated as no tag part.
        // The leading-ampersand flag is passed through to that call unchanged.
        try{
            tagPart=HTMLComponents.getTagParams(this.lastRequest, includePreceedingAmpersandIfNonBlank,true);
        }catch(Exception ee){
            tagPart=null;
        }
        if (includeTags && tagPart!=null )
            params+=tagPart;
        // The category id is added whenever it is asked for, even when lastCatVaId is 0, and
        // adding it does not set hasRefinementNavigation.
        if (includeCategory)
            params+=(params.equals("")?"":"&") + "id=" + this.getLastCatVaId();
        if (includePrice ){
            // The fixed price range is copied only when price1, price2 and priceDesc are all
            // present. priceband is checked on its own, so both can appear together.
            if (lastRequest.getParameter("price1") !=null && lastRequest.getParameter("price2") !=null && lastRequest.getParameter("priceDesc") !=null){    
                params+=(params.equals("")?"":"&") + "price1=" + lastRequest.getParameter("price1");
                params+="&"+ "price2=" + lastRequest.getParameter("price2");
                params+="&"+ "priceDesc=" + lastRequest.getParameter("priceDesc");
                this.setHasRefinementNavigation(true);
            }
            if (lastRequest.getParameter("priceband")!=null){
                params+=(params.equals("")?"":"&") +"priceband=" + lastRequest.getParameter("priceband");
                this.setHasRefinementNavigation(true);
            }
        }
        
        // Brand and the three option levels treat an empty value or "0" the same as an absent one,
        // so neither ever reaches the string.
        if (includeBrand && lastRequest.getParameter("brand") != null && !lastRequest.getParameter("brand").equals("0") && !lastRequest.getParameter("brand").equals("")){    
            params+=(params.equals("")?"":"&") + "brand=" + lastRequest.getParameter("brand");
            this.setHasRefinementNavigation(true);
        }
        if (includeOptionLevel1 && lastRequest.getParameter("optIdLev1") !=null && !lastRequest.getParameter("optIdLev1").equals("0") && !lastRequest.getParameter("optIdLev1").equals("")){
            params+=(params.equals("")?"":"&") + "optIdLev1=" + lastRequest.getParameter("optIdLev1");
            this.setHasRefinementNavigation(true);
        }
        if (includeOptionLevel2 && lastRequest.getParameter("optIdLev2") !=null && !lastRequest.getParameter("optIdLev2").equals("0") && !lastRequest.getParameter("optIdLev2").equals("")){
            params+=(params.equals("")?"":"&") + "optIdLev2=" + lastRequest.getParameter("optIdLev2");
            this.setHasRefinementNavigation(true);
        }
        if (includeOptionLevel3 && lastRequest.getParameter("optIdLev3") !=null && !lastRequest.getParameter("optIdLev3").equals("0") && !lastRequest.getParameter("optIdLev3").equals("")){
            params+=(params.equals("")?"":"&") + "optIdLev3=" + lastRequest.getParameter("optIdLev3");
            this.setHasRefinementNavigation(true);
        }
        // Unlike brand and options, searchStr is copied and counts as refinement even when its
        // value is empty.
        if (includeSearchStr && lastRequest.getParameter("searchStr") !=null ){
            params+=(params.equals("")?"":"&") + "searchStr=" + lastRequest.getParameter("searchStr");
            this.setHasRefinementNavigation(true);
        }
        // A positive numeric id on the request marks refinement navigation even when the category
        // was not included; a non-numeric id is ignored.
        try{
            if (lastRequest.getParameter("id")!=null && Integer.parseInt(lastRequest.getParameter("id")+"")>0)
                this.setHasRefinementNavigation(true);
        }catch(NumberFormatException nfe){
        }
        // A cName or qs parameter also marks the page as refinement navigation, whatever its
        // value.
        if (lastRequest.getParameter("cName")!=null || lastRequest.getParameter("qs")!=null)
            this.setHasRefinementNavigation(true);
        // Adds the ampersand only when nothing, such as a tag part, has already put one at the
        // front, so a second one is not added.
        if (params!=null && !params.equals("") && !params.startsWith("&") && includePreceedingAmpersandIfNonBlank)
            params="&"+params;
        return params;
    }
    public String getCurrentRefinementSelection(){
        String htmlOutput="";
        if (lastRequest==null)
            return htmlOutput;
        String tagParams="";
        for (Enumeration names=lastRequest.getParameterNames(); names.hasMoreElements();  ) {
            String attrib  = (String)names.nextElement();
            if (attrib.startsWith("tagHdrId")){
                if (!tagParams.equals(""))
                    tagParams+="&";
                tagParams+=attrib + "=" + lastRequest.getParameter(attrib);
            }
        }
        return htmlOutput;
    }
    public HttpServletRequest getLastRequest() {
        return lastRequest;
    }
    /**
     * Stores the request that later getRefinementAsQueryString calls read their parameters from.
     */
    public void setLastRequest(HttpServletRequest lastRequest) {
        this.lastRequest = lastRequest;
    }
    public int getLastCatVaId() {
        return lastCatVaId;
    }
    public void setLastCatVaId(int lastCatVaId) {
        // Does nothing when the id is unchanged, so the page name and cache survive repeated calls
        // for the same category.
        if (this.lastCatVaId!=lastCatVaId){
            // new part in refinement selection
            if (this.userSession.getWebSite().isNavigationRefinementAllowMultiChoicesWithinHeader()){
                // moving to a category that is neither an ancestor nor a descendant of the last one clears the cache
                if (!this.userSession.getWebSite().getArticleMenu().getAllChildren(this.lastCatVaId).contains(lastCatVaId)
                        && this.lastCatVaId!=0 && lastCatVaId!=0 &&
                        !this.userSession.getWebSite().getArticleMenu().getAllChildren(lastCatVaId).contains(this.lastCatVaId))
                    this.clearCurrentRefinementPageNameCache();
            }
            this.lastCatVaId = lastCatVaId;
            // The page name is cut just after .irc: red_shoes.irc?x=1 becomes red_shoes.irc. A
            // name without .irc, or a category with no page, falls back to index.jsp.
            String pageName=userSession.getWebSite().getArticleMenu().getPageForVendorArticle(lastCatVaId);
            if (pageName!=null){
                int idx = pageName.indexOf(".irc");
                if (idx>-1){
                    pageName=pageName.substring(0,idx+4);
                    setLastPageName(pageName);
                }else{
                    setLastPageName("index.jsp");
                }
            }else{
                setLastPageName("index.jsp");
            }
        }
    }
    public String getLastPageName() {
        return lastPageName;
    }
    private void setLastPageName(String lastPageName) {
        this.lastPageName = lastPageName;
    }
    public String getCurrentQueryParams() {
        return currentQueryParams;
    }
    public void setCurrentQueryParams(String currentQueryParams) {
        // Removes the first cName=value pair together with its trailing &, so a=1&cName=x&b=2
        // becomes a=1&b=2, while a=1&cName=x becomes a=1&. replace drops every occurrence of that
        // same text.
        if (currentQueryParams!=null && currentQueryParams.indexOf("cName=")>-1){
            // strip the cName parameter before storing the query parameters
            int idxCNameStart = currentQueryParams.indexOf("cName=");
            String cnamePhrase=null;
            if (currentQueryParams.indexOf("&",idxCNameStart+1)>-1){
                cnamePhrase = currentQueryParams.substring(idxCNameStart, currentQueryParams.indexOf("&",idxCNameStart+1)+1);
            }else{
                cnamePhrase = currentQueryParams.substring(idxCNameStart);
            }
            currentQueryParams=currentQueryParams.replace(cnamePhrase,"");
        }
        // The old value moves to lastQueryParams before the new one is stored; swapping these two
        // lines would leave both fields holding the new value.
        lastQueryParams=this.currentQueryParams;
        this.currentQueryParams = currentQueryParams;
    }
    public String getCurrentURL() {
        return currentURL;
    }
    public void setCurrentURL(String currentURL) {
        this.lastURL=this.currentURL; // the current URL becomes the last URL
        this.currentURL = currentURL;
    }
    public String getLastQueryParams() {
        return lastQueryParams;
    }
    public String getLastURL() {
        return lastURL;
    }
    public Hashtable<String, Pair> getRefinementCategoryInfo() {
        return refinementCategoryInfo;
    }
    public void setRefinementCategoryInfo(
            Hashtable<String, Pair> refinementCategoryInfo) {
        this.refinementCategoryInfo = refinementCategoryInfo;
    }
    public Hashtable<String, Triplet> getRefinementOptionInfo() {
        return refinementOptionInfo;
    }
    public void setRefinementOptionInfo(
            Hashtable<String, Triplet> refinementOptionInfo) {
        this.refinementOptionInfo = refinementOptionInfo;
    }
    public Hashtable<String, Triplet> getRefinementBrandInfo() {
        return refinementBrandInfo;
    }
    public Hashtable<String, Pair> getRefinementTagInfo() {
        return refinementTagInfo;
    }
    public Hashtable<String, Pair> getRefinementOptionInfo2() {
        return refinementOptionInfo2;
    }
    public void setRefinementBrandInfo(
            Hashtable<String, Triplet> refinementBrandInfo) {
        this.refinementBrandInfo = refinementBrandInfo;
    }
    public Hashtable<String, Triplet> getRefinementPriceInfo() {
        return refinementPriceInfo;
    }
    public void setRefinementPriceInfo(
            Hashtable<String, Triplet> refinementPriceInfo) {
        this.refinementPriceInfo = refinementPriceInfo;
    }
    /**
     * Returns the live table, so a caller's puts go straight into the cache.
     */
    public Hashtable<String, String> getCurrentRefinementPageNameCache() {
        return currentRefinementPageNameCache;
    }
    /**
     * Only the cache map is touched here; currentRefinementPageNameSeq has to be kept in step
     * through its own accessor.
     */
    public void addCurrentRefinementPageNameCache(String cacheKey, String pageName) {
        this.currentRefinementPageNameCache.put(cacheKey,pageName);
    }
    public void setCurrentRefinementPageNameCache(Hashtable<String, String> currentRefinementPageNameCache) {
        this.currentRefinementPageNameCache = currentRefinementPageNameCache;
    }
    /**
     * Installs new objects instead of clearing the old ones in place, so a table or list obtained
     * earlier through the getters keeps its old entries. The session's tag selections, option
     * selections and tags cache are reset as well, but only on sites that allow several choices
     * within one header.
     */
    public void clearCurrentRefinementPageNameCache() {
        this.currentRefinementPageNameCache = new Hashtable<String,String>();
        this.currentRefinementPageNameSeq = new ArrayList<String>();
        if (this.userSession!=null && this.userSession.getWebSite().isNavigationRefinementAllowMultiChoicesWithinHeader()){
            this.userSession.clearCurrentTagSettings();
            this.userSession.clearCurrentOptSettings();
            this.userSession.setLastTagsCache(new Hashtable<>());
        }
    }
    public ArrayList<String> getCurrentRefinementPageNameSeq() {
        return currentRefinementPageNameSeq;
    }
    public void setCurrentRefinementPageNameSeq(ArrayList<String> currentRefinementPageNameSeq) {
        this.currentRefinementPageNameSeq = currentRefinementPageNameSeq;
    }
    public boolean isHasRefinementNavigation() {
        return hasRefinementNavigation;
    }
    /**
     * Written by getRefinementAsQueryString; callers read it after that call to learn whether the
     * request carried refinement parameters.
     */
    public void setHasRefinementNavigation(boolean hasRefinementNavigation) {
        this.hasRefinementNavigation = hasRefinementNavigation;
    }
    public UserSession getUserSession() {
        return userSession;
    }
    /**
     * to provide a list of suitable price bands for a product, given its price
     * a product can fit into more than one price band, since every band whose range
     * contains the price is returned
     * the index starts at 1, not zero
     * input double price
     */
    public static ArrayList<Pair> getPriceBandAndIndexForPrice( WebSite website, double price ){
        // Bands include both ends, so a price on a boundary matches two bands. With the defaults,
        // 25 gives band 2 (10-25) and band 3 (25-50), each as a pair of description and 1-based
        // index. A negative price gives an empty list.
        ArrayList<Pair> priceBandsSupported = new ArrayList<Pair> ();
        // These five defaults apply only when no website is given; a website's own bands replace
        // them entirely.
        String[][] priceBands=new String[][]{{"up to &pound10","0","10"},
                {"&pound10 - &pound25","10","25"},
                {"&pound25 - &pound50","25","50"},
                {"&pound50 - &pound100","50","100"},
                {"over &pound100","100","99999"}};
        if (website!=null)
            priceBands = website.getNavigationRefinementPriceBands();
        /**
         * format
         * PriceBandDescription,PriceFrom,PriceTo
         */
        // check that the price is between from and to
        for (int i =0; i< priceBands.length;i++){
            String priceBandDesc=null;
            String priceFromStr=null;
            String priceToStr=null;
            // Each row is parsed on its own. A short row or a non-numeric bound throws, is logged
            // when a website exists, and is skipped while the later rows are still checked.
            try{
                priceBandDesc=priceBands[i][0];
                priceFromStr=priceBands[i][1];
                priceToStr=priceBands[i][2];
                double priceFrom = Double.parseDouble(priceFromStr);
                double priceTo = Double.parseDouble(priceToStr);
                if (price >= priceFrom && price <=priceTo)
                    priceBandsSupported.add(new Pair(priceBandDesc,i+1));
            }catch(Exception ee){
                // most likely it is a parse Error - so we log it and keep going
                if (website!=null)
                    website.writeToLog("Error parsing navigation refinement price band: " + priceBandDesc + "," + priceFromStr+","+priceToStr);
                if (website!=null)
                    website.writeToLog(ee);
            }
        }
        return priceBandsSupported;
    }
    /**
     * Returns one pair of description and deselect URL per selected value, with the category
     * first. Each URL is built by getRefinementDeselectPageUrl for that single value.
     */
    public static ArrayList<Pair> getRefinementCurrentSelection(HttpServletRequest request, UserSession userSession){
        ArrayList<Pair> currentSelection=new ArrayList<Pair> ();
        /**
         * getRefinementCurrentSelection(request,userSession) will dissect the request and populate the arraylist
         * tags, options, brand, search, price, category
         * in the case of category, only the last level category will be selectable
         * left side: Description right side: URL
         */
        Connection conn = null;
        // In lazy-load mode, names come from a clone of the saved AJAX map, and their values are
        // taken from that clone further down, so the live request's own parameters are not listed.
        Enumeration names=request.getParameterNames();
        HashMap<String,String> ajaxHashMap=null;
        if (userSession.getWebSite().isUseLazyLoadRefine() && userSession.getNavigationRefinementSettings().getAJAXlastRequestParams()!=null){
            ajaxHashMap=(HashMap<String,String>)userSession.getNavigationRefinementSettings().getAJAXlastRequestParams().clone();
            names=Collections.enumeration(ajaxHashMap.keySet());
        }
        try{
            int vaId = userSession.getNavigationRefinementSettings().getLastCatVaId();
            // The category entry is added only when the last category id is above 9; its URL comes
            // from the category branch of getRefinementDeselectPageUrl.
            if (vaId>9){
                String desc= userSession.getWebSite().getArticleMenu().getChildDescription().get(vaId);
                String url=getRefinementDeselectPageUrl(request,  userSession,  REFINEMENT_TYPE_CATEGORY_TAG,"","","" );
                currentSelection.add(new Pair(desc,url));
            }
            // One connection taken from the website serves every description lookup in the loop
            // and is released in the finally block.
            conn=userSession.getWebSite().getConnection();
            while (names.hasMoreElements()){
                String paramName=names.nextElement().toString();
                String param=request.getParameter(paramName);
                if (ajaxHashMap!=null)
                    param=ajaxHashMap.get(paramName);
                String tagDesc="";
                String tagIdString="";
                String tagType="";
                // A name is classified by substring, and later checks win: a name containing both
                // brand and searchStr is treated as search.
                if (paramName.indexOf("tagHdrId")>-1)
                    tagType=REFINEMENT_TYPE_LIST_TAG;
                if (paramName.indexOf("brand")>-1)
                    tagType=REFINEMENT_TYPE_BRAND_TAG;
                if (paramName.indexOf("optIdLev")>-1 ||paramName.indexOf("optHdrId")>-1)
                    tagType=REFINEMENT_TYPE_OPTION_TAG;
                if (paramName.indexOf("searchStr")>-1)
                    tagType=REFINEMENT_TYPE_SEARCH_TAG;
                if (!tagType.trim().equals("")){
                    // Each comma-separated value becomes its own entry. List, brand and option
                    // values must parse as integers; a value that does not throws, which ends the
                    // whole loop, so only the entries built so far are returned.
                    for (String tagIdStr:param.split(",")){
                        if (tagType==REFINEMENT_TYPE_LIST_TAG){
                            int tagId = Integer.parseInt(tagIdStr);
                            tagDesc= ListClass.getListClassName(conn,tagId);
                        }
                        if (tagType==REFINEMENT_TYPE_BRAND_TAG){
                            int tagId = Integer.parseInt(tagIdStr);
                            tagDesc= Domain.getDomainDescription(conn,tagId);
                        }
                        if (tagType==REFINEMENT_TYPE_OPTION_TAG){
                            int tagId = Integer.parseInt(tagIdStr);
                            tagDesc= Option.getOptionHdrDescAndOptionDescPair(conn,tagId).get(1).toString(); // only the 2nd element
                        }
                        if (tagType==REFINEMENT_TYPE_SEARCH_TAG){
                            tagDesc= "Search: " + tagIdStr;
                        }
                        // The description is shortened first, then passed through
                        // StringHelper.removeNonChars and lowercased. getRefinementDeselectPageUrl
                        // strips the result from the page name as _token; search entries use the
                        // fixed token search instead.
                        tagDesc=ArticleDetail.processTagShortDescription(userSession.getWebSite(),tagDesc);
                        tagIdString=StringHelper.removeNonChars(tagDesc,true,false).toLowerCase().trim();
                        if (tagType==REFINEMENT_TYPE_SEARCH_TAG){
                            tagIdString="search";
                        }
                        String url=getRefinementDeselectPageUrl(request,  userSession,  tagType,paramName, tagIdStr,tagIdString );
                        currentSelection.add(new Pair(tagDesc,url));
                    }
                }
                // priceDesc is handled apart from the typed parameters. The entry shows the raw
                // parameter value, and its URL drops all three price parameters.
                if (paramName.indexOf("priceDesc")>-1){
                    tagType=REFINEMENT_TYPE_PRICE_TAG;
                    tagDesc=param;
                    String url=getRefinementDeselectPageUrl(request,  userSession,  tagType,"", "","");
                    currentSelection.add(new Pair(tagDesc,url));
                }
            } 
        }catch(Exception e){
            // Errors raised inside the try are logged rather than thrown, so the caller gets
            // whatever entries were collected before the failure.
            userSession.getWebSite().writeToLog(e);
        }finally{
            try{
                userSession.getWebSite().releaseConnection(conn);
            }catch(Exception ee){}
        }
        return currentSelection;
    }
    /**
     * Starts from a copy of the request's parameters and removes the one selection named by
     * tagType, tag and queryId. It then records the refinement type in the tag parameter and
     * returns an absolute URL built on WebSite.getBaseURL.
     */
    public static String getRefinementDeselectPageUrl(HttpServletRequest request, UserSession userSession, String tagType, String tag, String queryId, String tagDesc){
        /**
         * getRefinementDeselectPageUrl(request,userSession, selectionType) will return the new Category page 
         * URL when the shopper clicks on the the deselect wizard items
         * note: there is only 1 category that can be de-selected at this point (parent category on the page)
         * tags and options can be deselected independently
         * @param tag could be tag Id, or option header Id
         * @param queryId could be optID, or tagId
         */
        String URL = "";
        String baseUrl = "";
        // paramMap is a private copy, so edits here never change the request. The saved AJAX map
        // is cloned below for the same reason.
        HashMap<String,String> paramMap=new HashMap<String,String>();
        Enumeration names=request.getParameterNames();
        while (names.hasMoreElements()){
            String paramName=names.nextElement().toString();
            String param=request.getParameter(paramName);
            paramMap.put(paramName, param);
        }
        // The request's origPageName attribute takes precedence over the request URI as the page
        // to return to.
        if (request.getAttribute("origPageName")!=null){
            baseUrl = request.getAttribute("origPageName")+"";
        }else{
            /**
             * the part of the original URL string that does not have parameters
             */
            baseUrl = request.getRequestURI();
        }
        // In lazy-load mode, both the parameters and the page come from the saved AJAX state and
        // replace what was read from the request above.
        if (userSession.getWebSite().isUseLazyLoadRefine() && userSession.getNavigationRefinementSettings().getAJAXlastRequestParams()!=null){
            paramMap=(HashMap<String,String>)userSession.getNavigationRefinementSettings().getAJAXlastRequestParams().clone();
            baseUrl = userSession.getNavigationRefinementSettings().getOrginalPageName();
        }
        
        // Deselecting the category moves one level up. id is dropped; when the parent id is
        // positive, the page becomes the parent's page cut after .irc and id is set to the parent.
        // Any exception, such as a category missing from the parent table, leaves id removed and
        // the page unchanged.
        if (tagType==REFINEMENT_TYPE_CATEGORY_TAG){
            try{
                if (paramMap.containsKey("id"))
                    paramMap.remove("id");
                int vaId = userSession.getNavigationRefinementSettings().getLastCatVaId();
                String desc= userSession.getWebSite().getArticleMenu().getChildDescription().get(vaId);
                int parentVaId=userSession.getWebSite().getArticleMenu().getChildParentGroups().get(vaId);
                if (parentVaId>0 ){
                    baseUrl=userSession.getWebSite().getArticleMenu().getPageForVendorArticle(parentVaId);
                    if (baseUrl==null)
                        baseUrl="";
                    int idx = baseUrl.indexOf(".irc");
                    if (idx>-1){
                        baseUrl=baseUrl.substring(0,idx+4);
                    }
                    paramMap.put("id",parentVaId+"");
                }
            }catch(Exception e){
            }
        }else{
            // for everything else, i.e. tags, options, price, brand
            // must remove any default CSV selection first
            if (paramMap.containsKey("tag"))
                paramMap.remove("tag");
            // Price deselection removes price1, price2 and priceDesc; a priceband parameter is
            // left in place.
            if (tagType ==REFINEMENT_TYPE_PRICE_TAG){
                if (paramMap.containsKey("priceDesc"))
                    paramMap.remove("priceDesc");
                if (paramMap.containsKey("price2"))
                    paramMap.remove("price2");
                if (paramMap.containsKey("price1"))
                    paramMap.remove("price1");
            }else{
                // brand, option, tag
                String param=paramMap.get(tag);
                // the CSV of the remaining selections, without the deselected one
                String newParam="";
                // Rebuilds the CSV without the deselected value, trimming entries and skipping
                // blanks: 3,7,9 with queryId 7 gives 3,9. If nothing remains, the parameter is
                // removed rather than left empty.
                if (param !=null && !param.equals("")){
                    for (String tagIdStr:param.split(",")){
                        if (!tagIdStr.equals(queryId) && !tagIdStr.equals("")){
                            if (!newParam.trim().equals(""))
                                newParam+=",";
                            newParam+=tagIdStr.trim();
                        }
                    }
                }
                paramMap.remove(tag);
                if (newParam!=null && !newParam.equals(""))
                    paramMap.put(tag,newParam);
            }
        }
        // Records which kind of refinement was removed. Search deselection sets no tag value.
        if (tagType ==REFINEMENT_TYPE_PRICE_TAG){
            paramMap.put("tag","qsp");
        }
        if (tagType ==REFINEMENT_TYPE_BRAND_TAG){
            paramMap.put("tag","qsb");
        }
        if (tagType ==REFINEMENT_TYPE_OPTION_TAG){
            // tag.substring(8) keeps what follows the first eight characters of the parameter
            // name, so optIdLev2 gives qso2 and tagHdrId15 gives qsl15.
            paramMap.put("tag","qso" + tag.substring(8));
        }
        if (tagType ==REFINEMENT_TYPE_LIST_TAG){
            paramMap.put("tag","qsl" + tag.substring(8));
        }
        //ensure that the cName is removed from final string
        if (paramMap.containsKey("cName"))
            paramMap.remove("cName");
        // For example, the page shoes_red.irc with tagDesc red becomes shoes.irc; every occurrence
        // of _red is removed.
        if (tagDesc!=null && !tagDesc.trim().equals("")){
            // the tag description is already covered by the parameters, so remove it from the page name
            baseUrl=baseUrl.replace("_" + tagDesc,"");
        }
        if (baseUrl == null)
            baseUrl = "";
        String paramString="";
        // A query string is built only when at least two parameters remain; with one or none, the
        // URL carries no query string. Parameter order follows HashMap iteration and is not fixed.
        if (paramMap.size()>1){
            /**
             * builds ?name=value&name=value... when there is more than one parameter
             */
            Iterator paramNames = paramMap.keySet().iterator();
            while (paramNames.hasNext()){
                if (paramString.trim().equals(""))
                    paramString+="?";
                else
                    paramString+="&";
                String paramURLentry=paramNames.next()+"";
                // Values are URL-encoded as UTF-8; names are written as they are.
                paramString+=paramURLentry+"="+encodeParam(paramMap.get(paramURLentry));
            } 
        }
        try{
            // If building the base URL throws, the stack trace is printed and an empty string is
            // returned.
            URL=WebSite.getBaseURL(request)+"/" + baseUrl  + paramString;
        }catch(Exception erere){
            erere.printStackTrace();
        }
        return URL;
    }
    /**
     * Overload that lets the method open and release its own connection.
     */
    public void populateRefinementCategoryInfo(){
        populateRefinementCategoryInfo(null);
    }
    /**
     * The count honours the current text, tag, option, brand and price filters. The results
     * replace the table's contents as processed description mapped to a pair of child id and
     * count.
     */
    public void populateRefinementCategoryInfo(Connection conn){
        /**
         * populateRefinementCategoryInfo will prepare a hashtable of the child categories of the parent category,
         * their articleId, description (which would be shortcutDescription), and a count of the visible
         * articles below each of them
         */
        PreparedStatement stmt=null;
        // A connection passed in belongs to the caller and is not released here; only a connection
        // taken from the website is released in finally.
        boolean isOwnConn=(conn==null);
        // Placeholder values are appended in the same left-to-right order as their ? marks appear
        // in the SQL, because bindParams numbers them by list position. Reordering the
        // concatenation would bind values to the wrong marks.
        ArrayList<String> sqlParams=new ArrayList<String>();
        String sql=" select max(mci.cache_short_description),mci.vendor_article_id, count(distinct mai.visible_master_vendor_article_id) " +
            " from master_clsfn_index mci " +
            " join master_recursed_article_index mrai on mrai.category_vendor_article_id = mci.vendor_article_id " +
            " join master_article_index mai on mai.vendor_article_id = mrai.vendor_article_id and mai.root_vendor_article_id = " 
            + userSession.getWebSite().getRootId() + " join vendor_article va on mai.vendor_article_id = va.vendor_article_id " ;
        // Text search joins the full-text index in boolean mode and binds the processed search
        // string.
        if (this.isTextSearch)
            sql+=" join full_text_index fti on fti.vendor_article_id = va.vendor_article_id " +
                " and match(fti.body) against ("+searchPlaceholder(sqlParams) + " IN BOOLEAN MODE)";
        // Tag joins hang off the mrai alias here; the brand query passes vats and the tag query
        // passes mai to buildJoinStatements.
        if (userSession.getCurrentTagSettings()!=null && userSession.getCurrentTagSettings().size()>0){
            sql+=" join vendor_article vats on vats.vendor_article_id = mai.visible_master_vendor_article_id ";
            sql+=userSession.getCurrentTagSettings().buildJoinStatements("mrai");
        }
        // When options are selected, a second master_article_index alias, maiOPT, is joined on the
        // visible master article. The option conditions for that alias are appended after the
        // where clause.
        if (userSession.getCurrentOptSettings()!=null && userSession.getCurrentOptSettings().size()>0){
            sql+=" join master_article_index maiOPT on maiOPT.visible_master_vendor_article_id = va.vendor_article_id " +
                " and maiOPT.cache_is_leaf = 1 and maiOPT.cache_article_type_domain_id = 1016 and maiOPT.cache_visible_quantity > 0 ";
        }
        // parentVendorArticleId and the root id are concatenated as ints; only the search, brand
        // and price values go through placeholders.
        sql+=  " where mci.parent_vendor_article_id = " + this.parentVendorArticleId +
            " and mai.cache_is_visible_as_listing = 1 " +
            " and  mai.cache_visible_quantity > 0 "+
            (this.isBrandSearch? " and va.brand_domain_id in (" + brandIdPlaceholders(sqlParams) + ") " : "") +
            (this.isPriceSearch? " and mai.cache_price between " + pricePlaceholders(sqlParams) + " " :"");
        if (userSession.getCurrentOptSettings()!=null && userSession.getCurrentOptSettings().size()>0){
            sql+=userSession.getCurrentOptSettings().buildPopulateOPTStatements("maiOPT");
        }
        // One row per child category, sorted by the first column, the description.
        sql+=
            " group by mci.vendor_article_id " +
            " order by 1 ";
        try{
            if (isOwnConn)
                conn=userSession.getWebSite().getConnection();
            stmt=conn.prepareStatement(sql);
            bindParams(stmt,sqlParams);
            ResultSet rs=stmt.executeQuery();
            // The table is filled only if setRefinementCategoryInfo has installed one; with a null
            // field, the query runs but nothing is stored. Children whose processed descriptions
            // coincide share a key, and the later row wins.
            if (this.refinementCategoryInfo!=null){
                this.refinementCategoryInfo.clear();
                while(rs.next()){
                    this.refinementCategoryInfo.put
                    (ArticleDetail.processProductShortDescription(userSession.getWebSite(),rs.getString(1)), 
                            new Pair(rs.getInt(2),rs.getInt(3)));
                }
            }
        }catch(Exception e){
            userSession.getWebSite().writeToLog(e);
        }finally{
            if (stmt!=null)
                try{stmt.close();}catch(Exception e){}
                if (conn!=null && isOwnConn)
                    userSession.getWebSite().releaseConnection(conn);
        }
    }
    /**
     * Overload that lets the method open and release its own connection.
     */
    public void populateRefinementBrandInfo(){
        populateRefinementBrandInfo(null);
    }
    /**
     * Filters like the category counts, except that the brand filter itself is not applied, so
     * brands outside the current brand selection are counted too.
     */
    public void populateRefinementBrandInfo(Connection conn){
        /**
         * populateRefinementBrandInfo will prepare a hashtable of the Brand under the category menu node, 
         * their brandId, description , and a count of the visible articles under the node in question
         * 
         */
        PreparedStatement stmt=null;
        boolean isOwnConn=(conn==null);
        ArrayList<String> sqlParams=new ArrayList<String>();
        String sql= " select dd.domain_description, dd.domain_id, count(distinct mai.visible_master_vendor_article_id) " +
            " from master_recursed_article_index mrai " +
            " join master_article_index mai on mai.vendor_article_id = mrai.vendor_article_id and mai.root_vendor_article_id = " 
            + userSession.getWebSite().getRootId() 
            + " join vendor_article va on va.vendor_article_id = mai.vendor_article_id " +
            " join domain_data dd on dd.domain_id = va.brand_domain_id ";
        if (this.isTextSearch)
            sql+=" join full_text_index fti on fti.vendor_article_id = va.vendor_article_id " +
                " and match(fti.body) against ("+searchPlaceholder(sqlParams) + " IN BOOLEAN MODE)";
        if (userSession.getCurrentTagSettings()!=null && userSession.getCurrentTagSettings().size()>0){
            sql+=" join vendor_article vats on vats.vendor_article_id = mai.visible_master_vendor_article_id ";
            sql+=userSession.getCurrentTagSettings().buildJoinStatements("vats");
        }
        if (userSession.getCurrentOptSettings()!=null && userSession.getCurrentOptSettings().size()>0){
            sql+=" join master_article_index maiOPT on maiOPT.visible_master_vendor_article_id = va.vendor_article_id " +
                " and maiOPT.cache_is_leaf = 1 and maiOPT.cache_article_type_domain_id = 1016 and maiOPT.cache_visible_quantity > 0 ";
        }
        sql+=  " where mrai.category_vendor_article_id = " + this.parentVendorArticleId +
            " and mai.cache_is_visible_as_listing = 1 " +
            " and  mai.cache_visible_quantity > 0 "+
            (this.isPriceSearch? " and mai.cache_price between " + pricePlaceholders(sqlParams) + " " :"");
        if (userSession.getCurrentOptSettings()!=null && userSession.getCurrentOptSettings().size()>0){
            sql+=userSession.getCurrentOptSettings().buildPopulateOPTStatements("maiOPT");
        }
        sql+=
            " group by dd.domain_id, dd.domain_description " ;
        try{
            if (isOwnConn)
                conn=userSession.getWebSite().getConnection();
            stmt=conn.prepareStatement(sql);
            bindParams(stmt,sqlParams);
            ResultSet rs=stmt.executeQuery();
            // As with categories, rows are stored only into an existing table, each as a Triplet
            // of brand id, count and an empty string.
            if (this.refinementBrandInfo!=null){
                this.refinementBrandInfo.clear();
                while(rs.next()){
                    this.refinementBrandInfo.put
                    (ArticleDetail.processProductShortDescription(userSession.getWebSite(),rs.getString(1)), 
                            new Triplet(rs.getInt(2),rs.getInt(3),""));
                }
            }
        }catch(Exception e){
            userSession.getWebSite().writeToLog(e);
        }finally{
            if (stmt!=null)
                try{stmt.close();}catch(Exception e){}
                if (conn!=null && isOwnConn)
                    userSession.getWebSite().releaseConnection(conn);
        }
    }
    /**
     * Overload that lets the method open and release its own connection.
     */
    public void populateRefinementTagInfo(){
        populateRefinementTagInfo(null);
    }
    /**
     * Builds entries of header description mapped to a pair of header id and a list of (tag id,
     * tag description, count). Unlike the category and brand tables, this table is created here
     * when it is missing.
     */
    public void populateRefinementTagInfo(Connection conn){
        /**
         * populateRefinementTagInfo will prepare a hashtable of the all Tags under the category menu node, 
         * their HdrId and HdrDesc, then for each header, count under each Tag description
         * the refinementTagInfo, creates a data structure showing these
         */
        if (refinementTagInfo==null)
            this.refinementTagInfo = new Hashtable<String,Pair>();
        PreparedStatement stmt=null;
        ArrayList<String> sqlParams=new ArrayList<String>();
        boolean isOwnConn=(conn==null);
        String sql="";
        // For each header the shopper already filters on, a separate sub-query counts that
        // header's tags, passing the header id to buildJoinStatements. Each sub-query is followed
        // by UNION, so the closing query below completes the statement.
        if (userSession.getCurrentTagSettings()!=null && userSession.getCurrentTagSettings().size()>0){
            ArrayList<Integer> tagHdrIds = userSession.getCurrentTagSettings().getHdrIds();
            for (int i =0 ;i< tagHdrIds.size(); i++){
                sql+= " select max(lch.description),lch.list_class_hdr_id, lc.list_class_id, max(lc.description), count(distinct mai.visible_master_vendor_article_id) " +
                    " from master_recursed_article_index mrai " +
                    " join master_article_index mai on mai.vendor_article_id = mrai.vendor_article_id and mai.root_vendor_article_id = " 
                    + userSession.getWebSite().getRootId()
                    + (this.isBrandSearch? " join vendor_article va on va.vendor_article_id = mai.vendor_article_id " :"")
                    + " join list_class_clsfn lcc on lcc.object_id = mai.vendor_article_id " +
                    " join list_class lc on lc.list_class_id = lcc.list_class_id " +
                    " join list_class_hdr lch on lch.list_class_hdr_id = lc.list_class_hdr_id" +
                    " and lch.list_class_hdr_type_domain_id = 5100" +
                    " and lch.list_class_hdr_clsfn_domain_id = 5150" + 
                    " and lch.list_class_hdr_sub_type_dom_id = 2310 ";
                if (this.isTextSearch)
                    sql+=" join full_text_index fti on fti.vendor_article_id = mai.vendor_article_id " +
                        " and match(fti.body) against ("+searchPlaceholder(sqlParams) + " IN BOOLEAN MODE)";
                if (userSession.getCurrentTagSettings()!=null && userSession.getCurrentTagSettings().size()>0){
                    sql+=userSession.getCurrentTagSettings().buildJoinStatements("mai",tagHdrIds.get(i).intValue());
                }
                if (userSession.getCurrentOptSettings()!=null && userSession.getCurrentOptSettings().size()>0){
                    sql+=" join master_article_index maiOPT on maiOPT.visible_master_vendor_article_id = mai.vendor_article_id " +
                        " and maiOPT.cache_is_leaf = 1 and maiOPT.cache_article_type_domain_id = 1016 and maiOPT.cache_visible_quantity > 0 ";
                }
                // Every sub-query adds its own placeholder values, so sqlParams grows per header
                // in the same order as the UNION parts.
                sql+=  " where mrai.category_vendor_article_id =  " + this.parentVendorArticleId +
                    " and lch.list_class_hdr_id = " + tagHdrIds.get(i) +
                    " and mai.cache_is_visible_as_listing = 1 " +
                    " and  mai.cache_visible_quantity > 0 "+
                    (this.isPriceSearch? " and mai.cache_price between " + pricePlaceholders(sqlParams) + " " :"") +
                    (this.isBrandSearch? " and va.brand_domain_id in (" + brandIdPlaceholders(sqlParams) + ") " : "");
                if (userSession.getCurrentOptSettings()!=null && userSession.getCurrentOptSettings().size()>0){
                    sql+=userSession.getCurrentOptSettings().buildPopulateOPTStatements("maiOPT");
                }
                sql+=
                    " group by lc.list_class_id, lch.list_class_hdr_id ";
                sql+=" UNION ";
            }
        }
        // The closing query covers every tag header not yet selected; when nothing is selected, it
        // is the only query.
        sql+=
            " select max(lch.description),lch.list_class_hdr_id, lc.list_class_id, max(lc.description), count(distinct mai.visible_master_vendor_article_id) " +
            " from master_recursed_article_index mrai " +
            " join master_article_index mai on mai.vendor_article_id = mrai.vendor_article_id and mai.root_vendor_article_id = " 
            + userSession.getWebSite().getRootId()
            + (this.isBrandSearch? " join vendor_article va on va.vendor_article_id = mai.vendor_article_id " :"")
            + " join list_class_clsfn lcc on lcc.object_id = mai.vendor_article_id " +
            " join list_class lc on lc.list_class_id = lcc.list_class_id " +
            " join list_class_hdr lch on lch.list_class_hdr_id = lc.list_class_hdr_id" +
            " and lch.list_class_hdr_type_domain_id = 5100" +
            " and lch.list_class_hdr_clsfn_domain_id = 5150" + 
            " and lch.list_class_hdr_sub_type_dom_id = 2310 ";
        if (this.isTextSearch)
            sql+=" join full_text_index fti on fti.vendor_article_id = mai.vendor_article_id " +
                " and match(fti.body) against ("+searchPlaceholder(sqlParams) + " IN BOOLEAN MODE)";
        if (userSession.getCurrentTagSettings()!=null && userSession.getCurrentTagSettings().size()>0){
            // The selected header ids come from the list's toString, so [3, 8] becomes (3, 8). The
            // clause is appended directly after the conditions of the last join added before it.
            sql+=" and lch.list_class_hdr_id not in " + userSession.getCurrentTagSettings().getHdrIds().toString().replace("[","(").replace("]",") ");
            sql+=userSession.getCurrentTagSettings().buildJoinStatements("mai");
        }
        if (userSession.getCurrentOptSettings()!=null && userSession.getCurrentOptSettings().size()>0){
            sql+=" join master_article_index maiOPT on maiOPT.visible_master_vendor_article_id = mai.vendor_article_id " +
                " and maiOPT.cache_is_leaf = 1 and maiOPT.cache_article_type_domain_id = 1016 and maiOPT.cache_visible_quantity > 0 ";
        }
        sql+=  " where mrai.category_vendor_article_id =  " + this.parentVendorArticleId +
            " and mai.cache_is_visible_as_listing = 1 " +
            " and  mai.cache_visible_quantity > 0 "+
            (this.isPriceSearch? " and mai.cache_price between " + pricePlaceholders(sqlParams) + " " :"") +
            (this.isBrandSearch? " and va.brand_domain_id in (" + brandIdPlaceholders(sqlParams) + ") " : "");
        if (userSession.getCurrentOptSettings()!=null && userSession.getCurrentOptSettings().size()>0){
            sql+=userSession.getCurrentOptSettings().buildPopulateOPTStatements("maiOPT");
        }
        sql+=
            " group by lc.list_class_id, lch.list_class_hdr_id ";
        try{
            if (isOwnConn)
                conn=userSession.getWebSite().getConnection();
            stmt=conn.prepareStatement(sql);
            bindParams(stmt,sqlParams);
            ResultSet rs=stmt.executeQuery();
            // UNION removes duplicate rows across the parts; the remaining rows are then grouped
            // here by header description.
            this.refinementTagInfo.clear();
            while(rs.next()){
                String desc = ArticleDetail.processTagShortDescription(userSession.getWebSite(),rs.getString(1));
                // A row whose processed header description is already a key adds its tag to that
                // header's list in place, and the pair is put back with the header id of the first
                // row seen. Two headers with the same processed description are therefore merged.
                if (this.refinementTagInfo.containsKey(desc)){
                    Pair tagHdrPair= this.refinementTagInfo.get(desc); // this will return existing key,value in shortcut profile
                    ArrayList<Triplet> tags=(ArrayList<Triplet>)tagHdrPair.get(1);
                    tags.add(new Triplet(rs.getInt(3),rs.getString(4),rs.getInt(5)));
                    this.refinementTagInfo.remove(desc);
                    this.refinementTagInfo.put(desc, new Pair(tagHdrPair.get(0),tags));
                }else{
                    ArrayList<Triplet> tags=new ArrayList<Triplet>();
                    tags.add(new Triplet(rs.getInt(3),rs.getString(4),rs.getInt(5)));
                    this.refinementTagInfo.put(desc, new Pair(rs.getInt(2),tags));
                }
            }
        }catch(Exception e){
            userSession.getWebSite().writeToLog(e);
        }finally{
            if (stmt!=null)
                try{stmt.close();}catch(Exception e){}
                if (conn!=null && isOwnConn)
                    userSession.getWebSite().releaseConnection(conn);
        }
    }
    /**
     * Overload that lets the method open and release its own connection.
     */
    public void populateRefinementOptionInfo(){
        populateRefinementOptionInfo(null);
    }
    /**
     * Option counterpart of the tag method. It fills refinementOptionInfo2 with header description
     * mapped to a pair of option header id and a list of (option id, description, count). It
     * counts only leaf rows that meet the same article-type condition as the maiOPT joins.
     */
    public void populateRefinementOptionInfo(Connection conn){
        /**
         * populateRefinementOptionInfo will prepare a hashtable of the all Options under the category menu node, 
         * their HdrId and HdrDesc, then for each header, count under each option description
         * the refinementOptionInfo2, creates a data structure showing these
         */
        if (refinementOptionInfo2==null)
            this.refinementOptionInfo2 = new Hashtable<String,Pair>();
        PreparedStatement stmt=null;
        ArrayList<String> sqlParams=new ArrayList<String>();
        boolean isOwnConn=(conn==null);
        String sql="";
        // For each option header already selected, a sub-query counts that header's options,
        // passing the header id to buildOptJoinStatements. The closing query then covers the
        // headers not selected.
        if (userSession.getCurrentOptSettings()!=null && userSession.getCurrentOptSettings().size()>0){
            ArrayList<Integer> optHdrIds = userSession.getCurrentOptSettings().getHdrIds();
            for (int i =0 ;i< optHdrIds.size(); i++){
                sql+=" select max(oh.description), max(oh.option_hdr_id), od.option_id, od.description, " +
                    "count(distinct mai.visible_master_vendor_article_id) " +
                    " from master_recursed_article_index mrai " +
                    " join master_article_index mai on mai.vendor_article_id = mrai.vendor_article_id and mai.root_vendor_article_id = " 
                    + userSession.getWebSite().getRootId()
                    + (this.isBrandSearch? " join vendor_article va on va.vendor_article_id = mai.visible_master_vendor_article_id" :"")
                    + " join master_recursed_opt_index mroi on mroi.vendor_article_id = mai.vendor_article_id " +
                    " join option_data od on od.option_id = mroi.opt_id " +
                    " join option_hdr oh on oh.option_hdr_id = od.option_hdr_id ";
                if (this.isTextSearch)
                    sql+=" join full_text_index fti on fti.vendor_article_id = mai.vendor_article_id " +
                        " and match(fti.body) against ("+searchPlaceholder(sqlParams) + " IN BOOLEAN MODE)";
                if (userSession.getCurrentTagSettings()!=null && userSession.getCurrentTagSettings().size()>0){
                    sql+=userSession.getCurrentTagSettings().buildJoinStatements("mrai");
                }
                if (userSession.getCurrentOptSettings()!=null && userSession.getCurrentOptSettings().size()>0){
                    sql+=userSession.getCurrentOptSettings().buildOptJoinStatements("mai",optHdrIds.get(i).intValue());
                }
                sql+=  " where mrai.category_vendor_article_id = " + this.parentVendorArticleId  
                    + " and mai.cache_article_type_domain_id = 1016 " +
                    " and mai.cache_is_leaf = 1 " +
                    " and mai.cache_visible_quantity > 0 ";
                if (userSession.getCurrentOptSettings()!=null && userSession.getCurrentOptSettings().size()>0){
                    sql+= " and oh.option_hdr_id = " + optHdrIds.get(i) + " ";
                }
                // The brand filter here joins vendor_article on the visible master article,
                // whereas the tag query joins on the article itself.
                sql+=(this.isBrandSearch? "and va.brand_domain_id in(" + brandIdPlaceholders(sqlParams) + ")":"");
                sql+=    " group by od.option_id, od.description, od.option_hdr_id ";
                sql+=" UNION ";
            }
        }
        sql+=" select max(oh.description), max(oh.option_hdr_id), od.option_id, od.description, " +
            "count(distinct mai.visible_master_vendor_article_id) " +
            " from master_recursed_article_index mrai " +
            " join master_article_index mai on mai.vendor_article_id = mrai.vendor_article_id and mai.root_vendor_article_id = " 
            + userSession.getWebSite().getRootId()
            + (this.isBrandSearch? " join vendor_article va on va.vendor_article_id = mai.visible_master_vendor_article_id" :"")
            + " join master_recursed_opt_index mroi on mroi.vendor_article_id = mai.vendor_article_id " +
            " join option_data od on od.option_id = mroi.opt_id " +
            " join option_hdr oh on oh.option_hdr_id = od.option_hdr_id ";
        if (this.isTextSearch)
            sql+=" join full_text_index fti on fti.vendor_article_id = mai.vendor_article_id " +
                " and match(fti.body) against ("+searchPlaceholder(sqlParams) + " IN BOOLEAN MODE)";
        if (userSession.getCurrentTagSettings()!=null && userSession.getCurrentTagSettings().size()>0){
            sql+=userSession.getCurrentTagSettings().buildJoinStatements("mrai");
        }
        if (userSession.getCurrentOptSettings()!=null && userSession.getCurrentOptSettings().size()>0){
            sql+=userSession.getCurrentOptSettings().buildOptJoinStatements("mai");
        }  
        sql+=  " where mrai.category_vendor_article_id = " + this.parentVendorArticleId  
            + " and mai.cache_article_type_domain_id = 1016 " +
            " and mai.cache_is_leaf = 1 " +
            " and mai.cache_visible_quantity > 0 ";
        if (userSession.getCurrentOptSettings()!=null && userSession.getCurrentOptSettings().size()>0){
            // Excludes the headers handled by the per-header parts, so [2, 5] becomes (2, 5).
            sql+= " and oh.option_hdr_id not in " + userSession.getCurrentOptSettings().getHdrIds().toString().replace("[","(").replace("]",") ");
        }
        sql+=(this.isBrandSearch? "and va.brand_domain_id in(" + brandIdPlaceholders(sqlParams) + ")":"");
        sql+=    " group by od.option_id, od.description, od.option_hdr_id ";
        try{
            if (isOwnConn)
                conn=userSession.getWebSite().getConnection();
            stmt=conn.prepareStatement(sql);
            bindParams(stmt,sqlParams);
            ResultSet rs=stmt.executeQuery();
            // Rows are merged by processed header description as in populateRefinementTagInfo,
            // keeping the first header id seen for a shared description.
            this.refinementOptionInfo2.clear();
            while(rs.next()){
                String desc = ArticleDetail.processTagShortDescription(userSession.getWebSite(),rs.getString(1));
                if (this.refinementOptionInfo2.containsKey(desc)){
                    Pair tagHdrPair= this.refinementOptionInfo2.get(desc); // this will return existing key,value in shortcut profile
                    ArrayList<Triplet> tags=(ArrayList<Triplet>)tagHdrPair.get(1);
                    tags.add(new Triplet(rs.getInt(3),rs.getString(4),rs.getInt(5)));
                    this.refinementOptionInfo2.remove(desc);
                    this.refinementOptionInfo2.put(desc, new Pair(tagHdrPair.get(0),tags));
                }else{
                    ArrayList<Triplet> tags=new ArrayList<Triplet>();
                    tags.add(new Triplet(rs.getInt(3),rs.getString(4),rs.getInt(5)));
                    this.refinementOptionInfo2.put(desc, new Pair(rs.getInt(2),tags));
                }
            }
        }catch(Exception e){
            userSession.getWebSite().writeToLog(e);
        }finally{
            if (stmt!=null)
                try{stmt.close();}catch(Exception e){}
                if (conn!=null && isOwnConn)
                    userSession.getWebSite().releaseConnection(conn);
        }
    }
    /**
     * Snapshots the request's parameters for lazy-load mode and overrides id with
     * parentVendorArticleId, so setLastPopulateSettings must run first for the id to match the
     * category being refined. A repeated parameter keeps only its first value, because
     * getParameter returns the first.
     */
    public void setAJAXlastRequest(HttpServletRequest request){
        /**
         * this method will store the current request into a hashMap AJAXlastRequestParams, which is used
         * to generate the CSV URL to browse to the deselect shortcuts
         */
        this.AJAXlastRequestParams = new HashMap<String,String>();
        Enumeration names=request.getParameterNames();
        while (names.hasMoreElements()){
            String paramName=names.nextElement().toString();
            String param=request.getParameter(paramName);
            this.AJAXlastRequestParams.put(paramName, param);
        }
        this.AJAXlastRequestParams.remove("id");
        this.AJAXlastRequestParams.put("id",this.parentVendorArticleId +"");
        // orginalPageName changes only when the attribute is present; otherwise the page from an
        // earlier call is kept.
        if (request.getAttribute("origPageName")!=null)
            this.orginalPageName=request.getAttribute("origPageName").toString();
    }
    public HashMap<String, String> getAJAXlastRequestParams() {
        return AJAXlastRequestParams;
    }
    public String getRefinementQueryString(String paramToRemove) {
        // Works on a clone, so the saved map is unchanged. setAJAXlastRequest must have run first,
        // and paramToRemove must not be null. A blank name removes nothing, but cName is dropped
        // in every case.
        HashMap<String, String> params = (HashMap<String,String>)this.AJAXlastRequestParams.clone();
        if (!paramToRemove.trim().equals(""))
            params.remove(paramToRemove);
	    params.remove("cName");
	    return hashMapToQueryString(params);
    }
    /**
     * Every entry is written with a leading &, so {a=1, b=2} yields &a=1&b=2 in HashMap order, and
     * an empty map yields an empty string. Values are not URL-encoded here.
     */
    public static String hashMapToQueryString(HashMap<String,String> queryMap){
    	ArrayList alist= new ArrayList(queryMap.keySet());
    	String queryString="";
    	for (int i =0; i< alist.size(); i++){
    		queryString+="&" + alist.get(i) + "=" + queryMap.get(alist.get(i));
    	}
    	return queryString;
    }
    public String getOrginalPageName() {
        return orginalPageName;
    }
    /**
     * Adds the processed search string to sqlParams and returns one ?. Each call adds a value, so
     * a UNION with several text-search joins binds the string once per join.
     */
    private String searchPlaceholder(ArrayList<String> sqlParams){
        sqlParams.add(String.valueOf(userSession.getWebSite().getArticleMenu().processSearchString(this.searchStr)));
        return "?";
    }
    /**
     * Adds both bounds in order, matching the two ? marks of BETWEEN ? and ?.
     */
    private String pricePlaceholders(ArrayList<String> sqlParams){
        sqlParams.add(this.priceFrom);
        sqlParams.add(this.priceTo);
        return "? and ?";
    }
    /**
     * Brand ids 4, 9 give ?,? with 4 and 9 bound. A null CSV gives the literal null, and in (null)
     * matches no row.
     */
    private String brandIdPlaceholders(ArrayList<String> sqlParams){
        StringBuilder placeholders=new StringBuilder();
        if (this.brandIdCSV!=null){
            for (String brandId:this.brandIdCSV.split(",")){
                if (placeholders.length()>0)
                    placeholders.append(",");
                placeholders.append("?");
                sqlParams.add(brandId.trim());
            }
        }
        if (placeholders.length()==0)
            return "null";
        return placeholders.toString();
    }
    /**
     * Used for deselect URL values; null passes through unchanged. The fallback branch returns the
     * raw value, but Java guarantees UTF-8 support.
     */
    private static String encodeParam(String value){
        if (value==null)
            return value;
        try{
            return URLEncoder.encode(value,"UTF-8");
        }catch(UnsupportedEncodingException e){
            return value;
        }
    }
    /**
     * Binds every value with setString at 1-based positions, so the list order must match the
     * order of the ? marks in the SQL.
     */
    private static void bindParams(PreparedStatement stmt, ArrayList<String> sqlParams) throws SQLException{
        for (int i=0; i<sqlParams.size(); i++)
            stmt.setString(i+1, sqlParams.get(i));
    }
}
