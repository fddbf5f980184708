<%@ include file="/WEB-INF/start.jspf" %><%@ page import="java.util.Hashtable, co.obvanex.model.utils.helpers.HTMLHelper" %>
<%
	ConfirmPageController pageController = new ConfirmPageController(userSession.getWebController());
	ConfirmPageModel pageModel = new ConfirmPageModel();
	ConfirmPageView pageView = new ConfirmPageView(userSession);
	String forwardPage = pageController.processPage(request, pageModel, pageView);
	if (forwardPage != null) { response.sendRedirect(forwardPage); return; }
	if (request.getParameter("cartId") != null) {
%><%@ include file="/WEB-INF/payment.jspf" %><%
		return;
	}
	String prefix = pageModel.getAddressPrefix();
	Hashtable billing = pageModel.getBillingAddressRow() == null ? new Hashtable() : pageModel.getBillingAddressRow();
	Hashtable delivery = pageModel.getDeliveryAddressRow() == null ? billing : pageModel.getDeliveryAddressRow();
	ShoppingBasket basket = userSession.getShoppingBasket();
%>
<html><head><title>Confirm your order</title></head><body>
<a href="index.jsp">Home</a> <a href="basket.jsp">Basket</a> <a href="delivery.jsp">Delivery</a>
<%= pageController.getUserMessageHTML() %>
<h1>Confirm your order</h1>
<%= basket.buildHTMLReceipt(basket.getTransactionId()) %>
<div class="total">Total to pay: <%= pageModel.getFinalTotalString() %></div>
<form method="post" action="confirm.jsp">
	<input type="hidden" name="cartId" value="<%= basket.getTransactionId() %>">
	<input type="hidden" name="amount" value="<%= new java.math.BigDecimal(pageModel.getTotalOrderAmount()).setScale(2, java.math.BigDecimal.ROUND_HALF_EVEN) %>">
	<input type="hidden" name="desc" value="<%= website.getWebsiteName() %> order <%= basket.getTransactionId() %>">
	<input type="hidden" name="testMode" value="<%= website.getTestMode() %>">
	<input type="hidden" name="email" value="<%= HTMLHelper.prepareAddressLineIn(userSession.getLoggedInCustomerEmailAddress()) %>">
	<input type="hidden" name="name" value="<%= HTMLHelper.prepareAddressLineIn("" + billing.get(prefix + "contact")) %>">
	<% String[][] fields = {{"address1", "address_line1"}, {"address2", "address_line2"}, {"address3", "address_line3"}, {"county", "county"}, {"country", "country"}, {"postcode", "post_code"}, {"tel", "telephone"}};
	   for (String[] field : fields) { %><input type="hidden" name="<%= field[0] %>" value="<%= HTMLHelper.prepareAddressLineIn("" + billing.get(prefix + field[1])) %>">
	<input type="hidden" name="delv<%= Character.toUpperCase(field[0].charAt(0)) + field[0].substring(1) %>" value="<%= HTMLHelper.prepareAddressLineIn("" + delivery.get(prefix + field[1])) %>">
	<% } %>
	<input type="hidden" name="delvName" value="<%= HTMLHelper.prepareAddressLineIn("" + delivery.get(prefix + "contact")) %>">
	Notes <textarea name="notes"><%= pageModel.getNotes() == null ? "" : pageModel.getNotes() %></textarea>
	<input type="submit" name="<%= userSession.getCurrentPaymentProvider().getPaymentProviderKey() %>" value="Pay now">
</form>
</body></html>
