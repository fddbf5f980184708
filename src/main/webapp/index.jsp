<%@ include file="/WEB-INF/start.jspf" %>
<%
	StockListingPageController pageController = new StockListingPageController(userSession.getWebController());
	StockListingPageModel pageModel = new StockListingPageModel();
	StockListingPageView pageView = new StockListingPageView(userSession);
	String forwardPage = pageController.processPage(request, pageModel, pageView);
	if (forwardPage != null) { response.sendRedirect(forwardPage); return; }
	pageController.populatePageModel(request, userSession.getWebController().getParamPid());
%>
<html><head><title><%= website.getWebsiteName() %></title></head><body>
<form action="index.jsp"><input name="searchStr"> <input type="submit" value="Search"></form> <a href="basket.jsp">Basket</a>
<%= pageView.getTrailHTML(website.getWebsiteName(), request) %>
<%= pageView.getMobileMenu(userSession) %>
<%= pageView.getArticleListHTML(request, pageModel.getResultSet(), website.getNumStockItemsAcross() * website.getNumStockItemsDown(), pageModel.getSearchString(), pageModel.getPrice2(),
		website.getCategoryTitleText(), "Featured", pageModel.getParamNumInSet(), pageModel.isHomePage(), website.isShowCategoriesOnHomepage(), website.isShowFeaturedItemsOnHomepage(), false) %>
</body></html>
