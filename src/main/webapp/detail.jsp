<%@ include file="/WEB-INF/start.jspf" %>
<%
	StockDetailPageController pageController = new StockDetailPageController(userSession.getWebController());
	StockDetailPageModel pageModel = new StockDetailPageModel();
	StockDetailPageView pageView = new StockDetailPageView(userSession);
	String forwardPage = pageController.processPage(request, pageModel, pageView);
	if (forwardPage != null) { response.sendRedirect(forwardPage); return; }
%>
<html><head><title><%= pageModel.getShortDescription() %></title></head><body>
<a href="index.jsp">Home</a> <a href="basket.jsp">Basket</a>
<%= pageView.getTrailHTML(pageModel.getShortDescription(), request) %>
<h1><%= pageModel.getShortDescription() %></h1>
<div class="code"><%= pageModel.getVendorArticleCode() %></div>
<% if (pageModel.getImageBlobStorageId() > 0) { %><img src="remoteRenderer.jsp?id=<%= pageModel.getImageBlobStorageId() %>&vaid=<%= pageModel.getVendorArticleId() %>&maxdim=300" alt="<%= pageModel.getShortDescription() %>"><% } %>
<div class="description"><%= pageModel.getRow().get(ArticleDetail.DESCRIPTION) %></div>
<%= pageView.getPriceHTML() %>
<div class="stock">In stock: <%= (int) pageModel.getStockQuantity() %>, in your basket: <%= pageModel.getQtyInBasket() %></div>
<% if (pageModel.getValidationMessage() != null) { %><div class="validation"><%= pageModel.getValidationMessage() %></div><% } %>
<form method="post" action="detail.jsp">
	<input type="hidden" name="pid" value="<%= pageModel.getParentVendorArticleId() %>">
	<input type="hidden" name="id" value="<%= pageModel.getVendorArticleId() %>">
	<input type="hidden" name="vacid" value="<%= pageModel.getVendorArticleClsfnId() %>">
	<input name="qty" value="1" size="3">
	<input type="submit" name="updbasket" value="<%= website.getAddToBasketText() %>">
</form>
</body></html>
