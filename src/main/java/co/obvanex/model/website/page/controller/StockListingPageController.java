/*
 * Serves the stock listing page. processPageRequest records navigation state on the user session
 * and works out the current department by walking up the article menu. It then calls initialise,
 * which applies sort and department overrides and decides whether this is the home page.
 * populatePageModel is called separately: it reads the listing parameters, queries the session's
 * ArticleDetail and fills the StockListingPageModel. The hasBeenPopulatedInThisRequest flag lets
 * it run once after each initialise. The finally block steps website-wide first and second
 * index-request flags, and sends a single media-service resize request on the second one.
 */
package co.obvanex.model.website.page.controller;

import co.obvanex.model.utils.helpers.ImageHelper;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.model.website.ArticleDetail;
import co.obvanex.model.website.HTMLComponents;
import co.obvanex.model.website.controller.WebController;
import co.obvanex.model.website.page.PageController;
import co.obvanex.model.website.page.model.StockListingPageModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class StockListingPageController extends PageController {

	/**
	 * Set to false by initialise and to true on the first populatePageModel call, so later calls
	 * before the next initialise return at once without querying again.
	 */
	boolean hasBeenPopulatedInThisRequest=false;
	
	public StockListingPageController(WebController webController) {
		super(webController);
	}
	
	
	@Override
	public String processPageRequest(HttpServletRequest request) throws Exception {
		
		// An attribute or parameter equal to "level1" turns speed logging on. Because the next
		// line runs afterwards, any other value in either place turns it back off. For example,
		// attribute "level1" with parameter "x" ends with logging off.
		if((request.getAttribute("logSpeed")!=null && request.getAttribute("logSpeed").equals("level1")) || (request.getParameter("logSpeed")!=null && request.getParameter("logSpeed").equals("level1")) ) this.userSession.setLogSpeedMode(true);
		if((request.getAttribute("logSpeed")!=null && !request.getAttribute("logSpeed").equals("level1")) || (request.getParameter("logSpeed")!=null && !request.getParameter("logSpeed").equals("level1")) ) this.userSession.setLogSpeedMode(false);
		
		String retStr = null;
		try{
		
		long currentTime = System.currentTimeMillis();
		// Each logSpeed call takes the previous timestamp, and its result replaces currentTime for
		// the next checkpoint.
		currentTime = userSession.logSpeed("StockListingPageController.processPageRequest.10", currentTime);
		
		String forwardPage = null;
		
		setValidationMessage(null);
		int paramPid = webController.getPid();
		int paramId = webController.getId();
		String pageName = null;
		// When an origPageName attribute is set, it is used as the page name instead of the
		// request URI.
		if(request.getAttribute("origPageName")!=null){
			pageName = request.getAttribute("origPageName")+"";
		}else{
			pageName = request.getRequestURI();
		}
		userSession.getNavigationRefinementSettings().setCurrentURL(pageName);
		userSession.getNavigationRefinementSettings().setCurrentQueryParams(request.getQueryString());
		userSession.getNavigationRefinementSettings().setLastRequest(request);
		userSession.getNavigationRefinementSettings().setLastCatVaId(paramId);
		// The breadcrumb trail is cleared, so this page becomes its only entry.
		userSession.resetTrail();
		userSession.addTrail(pageName, pageName);
		
		
		if(paramId>0){
			// walk up the menu until a top-level department is reached
			int parentId = paramId;
			int maxLoopCount = 0;
			// The walk stops at id 0, at the root id, or at a top-level menu id. The counter is
			// checked after each lookup and breaks once it passes 10, so at most 12 parent lookups
			// run. If the cap is hit, the id reached so far becomes the department, even if it is
			// not top-level.
			while(parentId>0 && parentId !=website.getRootId() && !website.getArticleMenu().getTopLevelMenuIds().contains(parentId) ){
				parentId = website.getArticleMenu().getParentId(parentId);
				if(maxLoopCount++>10) break;
			}
			userSession.setCurrentDepartmentId(parentId);
			
		}
		
		
		// This reads the home-page flag as it stands before initialise runs. initialise repeats
		// the reset after it may set the flag.
		if(((StockListingPageModel)pageModel).isHomePage()) {
			userSession.setCurrentDepartmentId(0);
		}
		

		
		currentTime = userSession.logSpeed("StockListingPageController.processPageRequest.20", currentTime);
		// initialise returns the forwardPage it is given unchanged, and forwardPage is null here,
		// so this method returns null.
		retStr =  initialise(request, paramPid, paramId, forwardPage);
		
		
		}catch(Exception ee){
			throw ee;
		}finally{
			// This runs even when initialise throws. It is checked before the first-request
			// branch, so the request that moves first to second does not also use up the second;
			// the resize request goes out on the following call, and only while
			// isMediaServicesRequestSent is false.
			if(website!=null && website.isSecondIndexRequest()) {
				
				website.setSecondIndexRequest(false);
				
				if( ! website.isMediaServicesRequestSent() ) {
					ImageHelper.sendMediaServiceBuildResizedImagesRequest(website, request);
					website.setMediaServicesRequestSent( true );
					
				}
			}
			if(website!=null && website.isFirstIndexRequest()){
				website.setFirstIndexRequest(false);
				website.setSecondIndexRequest(true);
			}
		}
		return retStr;
	}

	
	public String initialise(HttpServletRequest request, int paramPid, int paramId, String forwardPage) throws Exception{
		
		
		long currentTime = System.currentTimeMillis();
		currentTime = userSession.logSpeed("StockListingPageController.initialise.10", currentTime);
		
		// A listsort or deptId value that does not parse is logged, and the session value is left
		// as it was.
		if(request.getParameter("listsort")!=null && userSession!=null){
			int currentSortOrder = userSession.getCurrentSortOrder();
			try{
				currentSortOrder = Integer.parseInt(request.getParameter("listsort"));
				userSession.setCurrentSortOrder(currentSortOrder);
			}catch(Exception ee){
				website.writeToLog(ee);
			}
		} 
		// The attribute is applied after the parameter, so when both are present the attribute
		// wins.
		if(request.getAttribute("listsort")!=null && userSession!=null){
			int currentSortOrder = userSession.getCurrentSortOrder();
			try{
				currentSortOrder = Integer.parseInt(request.getAttribute("listsort")+"");
				userSession.setCurrentSortOrder(currentSortOrder);
			}catch(Exception ee){
				website.writeToLog(ee);
			}
		} 
		
		if(request.getParameter("deptId")!=null && userSession!=null){
			int currentDeptId = userSession.getCurrentDepartmentId();
			try{
				currentDeptId = Integer.parseInt(request.getParameter("deptId"));
				userSession.setCurrentDepartmentId(currentDeptId);
			}catch(Exception ee){
				website.writeToLog(ee);
			}
		} 
		// As with listsort, a deptId attribute overrides a deptId parameter.
		if(request.getAttribute("deptId")!=null && userSession!=null){
			int currentDeptId = userSession.getCurrentDepartmentId();
			try{
				currentDeptId = Integer.parseInt(request.getAttribute("deptId")+"");
				userSession.setCurrentDepartmentId(currentDeptId);
			}catch(Exception ee){
				website.writeToLog(ee);
			}
		} 
		
		// The page counts as the home page when there are no parameters at all, when there are
		// exactly the two parameters btn and nls, or when id and pid are both 0 and all quick-shop
		// settings are at their defaults. It also needs more than one site index id. Nothing here
		// sets the flag back to false.
		if(
			request.getParameterMap().size()==0 ||
			(request.getParameterMap().size()==2 && 
					(request.getParameter("btn")!=null && request.getParameter("nls")!=null)
			) || 
		    
			(userSession.getWebController().getId()==0 && 
			  userSession.getWebController().getPid()==0 && 
			  HTMLComponents.isAllQuickShopAndAllDefault(request) )  
			
			
		){
			if(website.getArticleMenu().getSiteIndexIds().size() > 1) {
				((StockListingPageModel)pageModel).setHomePage(true);
			}
		}
		
		if(((StockListingPageModel)pageModel).isHomePage()) {
			userSession.setCurrentDepartmentId(0);
		}

		// Re-arms populatePageModel so this request's model is built afresh.
		hasBeenPopulatedInThisRequest = false;
		
		currentTime = userSession.logSpeed("StockListingPageController.initialise.20", currentTime);
		return forwardPage;
	}

	public void populatePageModel(HttpServletRequest request, int paramPid) throws Exception,InstantiationException, ClassNotFoundException, IllegalAccessException, IOException{
		
		if(hasBeenPopulatedInThisRequest) return;
		hasBeenPopulatedInThisRequest=true;
		
		long currentTime = System.currentTimeMillis();
		currentTime = userSession.logSpeed("StockListingPageController.populatePageModel.10", currentTime);
				
		int paramParentVendorArticleId = paramPid;
		int pageNo=1;
		int paramNumInSet=0;
		int discountScheme=0;
		float price1=0;
		float price2=0;
		String searchString = "";
		String priceDesc = "";
		String tagAction = "";
		int limit=0;
		ArticleDetail articleDetail = userSession.getArticleDetail();
		// A session without an ArticleDetail is initialised lazily before any query runs.
		if(articleDetail==null){
			userSession.initialise(website, request);
			articleDetail = userSession.getArticleDetail();
		}
		
		
		// The id parameter replaces paramPid. A value that is not a number leaves paramPid in
		// place.
		if(request.getParameter("id")!=null){
			try{
				paramParentVendorArticleId = Integer.parseInt(request.getParameter("id"));
			}catch(java.lang.NumberFormatException nfe){
				
			}
		}
		
		// An id of 0 means the home page id when it is positive, otherwise the root id.
		if(paramParentVendorArticleId==0){
			paramParentVendorArticleId=website.getRootId();
			if(website.getHomePageId()>0) paramParentVendorArticleId = website.getHomePageId();
		}
		
		if(request.getParameter("pg") != null){
			try{
				// A pg value that is not a number falls back to page 1. The value is not checked
				// for being positive.
				pageNo = Integer.parseInt(request.getParameter("pg"));
			}catch(java.lang.NumberFormatException nfe){
				pageNo = 1;
			}
		}
		
		currentTime = userSession.logSpeed("StockListingPageController.populatePageModel.20", currentTime);
		
		
		String brandId = request.getParameter("brand");
		String optionIdLev1 = request.getParameter("optIdLev1");
		String optionIdLev2 = request.getParameter("optIdLev2");
		String optionIdLev3 = request.getParameter("optIdLev3");
		String priceBandId = request.getParameter("priceband");
		
		// Brand and option filters are kept only when they pass isStringIDCSV; otherwise they
		// become empty strings before the query.
		if(!StringHelper.isStringIDCSV(optionIdLev1)) optionIdLev1="";
		if(!StringHelper.isStringIDCSV(optionIdLev2)) optionIdLev2="";
		if(!StringHelper.isStringIDCSV(optionIdLev3)) optionIdLev3="";
		if(!StringHelper.isStringIDCSV(brandId)) brandId="";
		
		
		
		if(request.getParameter("searchStr") != null){
			searchString = request.getParameter("searchStr");
			// A blank search string is replaced by a marker value, which tells an empty search
			// apart from having no searchStr parameter (the "" default).
			if((searchString+"").trim().equals("")) searchString="[no_search_text_specified]";
			
		}
		if(request.getParameter("priceDesc") != null){
			priceDesc = request.getParameter("priceDesc");
		}
		if(request.getParameter("set") != null){
			try{
				paramNumInSet = Integer.parseInt(request.getParameter("set"));
			}catch(java.lang.NumberFormatException nfe){
				
			}
		}
		if(request.getParameter("price1") != null){
			String price1Str = request.getParameter("price1")+"";
			// Every ".." is turned into ".", so "12..50" becomes "12.50". Unlike the integer
			// parameters, a parse failure here is not caught and leaves the method as a
			// NumberFormatException.
			if(price1Str.indexOf("..")>-1) price1Str = price1Str.replace("..", ".");
			price1 = Float.parseFloat(price1Str);
		}
		if(request.getParameter("price2") != null){
			String price2Str = request.getParameter("price2")+"";
			if(price2Str.indexOf("..")>-1) price2Str = price2Str.replace("..", ".");
			price2 = Float.parseFloat(price2Str);
		}
		// The mnu parameter clears the trail again after processPageRequest has added this page to
		// it.
		if(request.getParameter("mnu") != null){
			//clear all previous selections
			userSession.resetTrail();
		}
		if(request.getParameter("tag") != null){
			tagAction = request.getParameter("tag");
		}
		if(request.getParameter("limit") != null){
			try{
				limit = Integer.parseInt(request.getParameter("limit"));
			}catch(java.lang.NumberFormatException nfe){
				
			}
		}
		if(request.getParameter("discountScheme") != null){
			try{
				discountScheme = Integer.parseInt(request.getParameter("discountScheme"));
			}catch(java.lang.NumberFormatException nfe){
				
			}
		}
		
		String params = "";
		currentTime = userSession.logSpeed("StockListingPageController.populatePageModel.30", currentTime);
		
		params = userSession.getNavigationRefinementSettings().getRefinementAsQueryString(true, true, true, true, true, true, true, true, false);

		currentTime = userSession.logSpeed("StockListingPageController.populatePageModel.40", currentTime);
		
		Vector resultSet = null;
		Vector resultSet1 = null;
		
		// With no explicit limit, the query fetches every item up to the current page. For
		// example, 4 across, 5 down and page 3 gives 4*5*3 = 60.
		if(limit==0) limit = (website.getNumStockItemsAcross() * website.getNumStockItemsDown()) * pageNo;
		
		
		
		
		resultSet1 = articleDetail.getHTMLArticleList(paramParentVendorArticleId, pageNo,  searchString, null, false, price1, price2, limit, brandId, optionIdLev1, optionIdLev2, optionIdLev3, priceBandId, userSession.getCurrentTagFiltersFromQueryString(request), false, discountScheme);
		currentTime = userSession.logSpeed("StockListingPageController.populatePageModel.50", currentTime);
		ArrayList includeSetInList = null;
		boolean forceArticleSetsFirst=false;
		Vector resultSetAdditional = null;
		// When set is positive, a second query includes the parent id as an article set forced to
		// the front. Its rows come first, and the main results are appended to that same Vector
		// below.
		if (paramNumInSet > 0) {
			includeSetInList = new ArrayList();
			includeSetInList.add(new Integer(paramParentVendorArticleId));
			forceArticleSetsFirst=true;
			resultSetAdditional = articleDetail.getHTMLArticleList(paramParentVendorArticleId, pageNo, searchString, includeSetInList, forceArticleSetsFirst);

			if(resultSetAdditional!=null) resultSet = resultSetAdditional;
		}
		currentTime = userSession.logSpeed("StockListingPageController.populatePageModel.60", currentTime);

		// Without a set query, the main results are used as they are.
		if(resultSet==null) {
			resultSet=resultSet1;
		}else{
			resultSet.addAll(resultSet1);
		}
		currentTime = userSession.logSpeed("StockListingPageController.populatePageModel.70", currentTime);

		// The page count is read from the session's ArticleDetail only after both list queries
		// above have been made.
		this.getModel().setNumPages( userSession.getArticleDetail().getNumPages() );
		this.getModel().setParams(params);
		this.getModel().setSearchString(searchString);
		this.getModel().setPrice1(price1);
		this.getModel().setPrice2(price2);
		this.getModel().setPriceDesc(priceDesc);
		this.getModel().setPageNo(pageNo);
		this.getModel().setParamParentVendorArticleId(paramParentVendorArticleId);
		this.getModel().setParamNumInSet(paramNumInSet);
		
		this.getModel().setResultSet(resultSet);
		
		currentTime = userSession.logSpeed("StockListingPageController.populatePageModel.80", currentTime);
		
		// Writes out and clears the speed checkpoints gathered across processPageRequest,
		// initialise and this method.
		userSession.outputLogSpeedAndClear();
		
		
	}

	
	/**
	 * Casts the inherited page model. It assumes this controller is always paired with a
	 * StockListingPageModel.
	 */
	public StockListingPageModel getModel(){ return (StockListingPageModel)getPageModel(); }
	
}
