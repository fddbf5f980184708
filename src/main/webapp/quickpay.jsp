<%@ include file="/WEB-INF/start.jspf" %><%@ page import="co.obvanex.model.utils.helpers.HTMLHelper" %>
<%
	if (!userSession.isLoggedIn()) { response.sendRedirect("register.jsp"); return; }
	QuickPayPageController pageController = new QuickPayPageController(userSession.getWebController());
	QuickPayPageModel pageModel = new QuickPayPageModel();
	QuickPayPageView pageView = new QuickPayPageView(userSession);
	String forwardPage = pageController.processPage(request, pageModel, pageView);
	if (forwardPage != null) { response.sendRedirect(forwardPage); return; }
	if (request.getParameter("cartId") != null) {
%><%@ include file="/WEB-INF/payment.jspf" %><%
		return;
	}
	ShoppingBasket basket = userSession.getShoppingBasket();
%>
<html><head><title>Quick pay</title></head><body>
<a href="index.jsp">Home</a> <a href="basket.jsp">Basket</a>
<%= pageController.getUserMessageHTML() %>
<% if (pageModel.getValidationString() != null && !pageModel.getValidationString().equals("")) { %><div class="message"><%= HTMLHelper.prepareAddressLineIn(pageModel.getValidationString()) %></div><% } %>
<% if (pageModel.isAddressLookupFailed()) { %><div class="message"><%= pageModel.getAddressLookupFailedMessage() %></div><% } %>
<%= pageView.getPostCodeLookupHTML() %>
<%= basket.buildHTMLReceipt(basket.getTransactionId()) %>
<div class="total">Total to pay: <%= pageModel.getFinalTotalString() %></div>
<form method="post" action="quickpay.jsp">
	<input type="hidden" name="action" value="sendpayment">
	<input type="hidden" name="cartId" value="<%= basket.getTransactionId() %>">
	<input type="hidden" name="amount" value="<%= new java.math.BigDecimal(pageModel.getTotalOrderAmount()).setScale(2, java.math.BigDecimal.ROUND_HALF_EVEN) %>">
	<input type="hidden" name="desc" value="<%= website.getWebsiteName() %> order <%= basket.getTransactionId() %>">
	<input type="hidden" name="email" value="<%= HTMLHelper.prepareAddressLineIn(userSession.getLoggedInCustomerEmailAddress()) %>">
	Card holder <input name="CardHolder" value="<%= HTMLHelper.prepareAddressLineIn(pageModel.getCardHolder()) %>">
	Card number <input name="CardNumber"> Expiry (MMYY) <input name="ExpiryDate" size="4"> CV2 <input name="CV2" size="4">
	<input type="submit" value="Pay now">
</form>
</body></html>
