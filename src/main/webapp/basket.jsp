<%@ include file="/WEB-INF/start.jspf" %><%@ page import="javax.swing.table.TableModel, java.sql.Connection, co.obvanex.model.utils.Triplet, co.obvanex.model.utils.helpers.StringHelper" %>
<%
	ShoppingBasket basket = userSession.getShoppingBasket();
	String message = null;
	if (request.getParameter("remove") != null) {
		// remove=<row>&id=<vendor article id> takes a line out of the basket
		basket.removeItem(Integer.parseInt(request.getParameter("remove")), Integer.parseInt(request.getParameter("id")));
		basket = userSession.getShoppingBasket();
	}
	if (request.getParameter("tlid") != null && StringHelper.isNumber(request.getParameter("qty"))) {
		// a new quantity for the line tlid (a quantity that is no number is ignored, as on the detail page)
		int row = basket.getRow(Integer.parseInt(request.getParameter("tlid")));
		if (row > -1) {
			try {
				basket.incrementTransLineQty(Integer.parseInt(request.getParameter("tlid")), Integer.parseInt(request.getParameter("qty")) - basket.getIntValueAt(row, 2));
			} catch (ShoppingBasket.BasketItemNotEnoughItemsInStockException e) {
				message = e.getMessage();
			}
		}
	}
	if (request.getParameter("vouchercode") != null && basket.getTransactionId() > 0) {
		Connection conn = website.getConnection();
		try {
			message = basket.applyVoucherCode(conn, request.getParameter("vouchercode"), request.getParameter("voucherkey"));
		} finally {
			website.releaseConnection(conn);
		}
	}
	Triplet totals = basket.calcBasketTotals();
	TableModel lines = basket.getConsoleTableModel();
%>
<html><head><title>Basket</title></head><body>
<a href="index.jsp">Home</a>
<h1>Your basket</h1>
<% if (message != null) { %><div class="message"><%= message %></div><% } %>
<table class="basket">
<tr><th>Code</th><th>Description</th><th>Quantity</th><th>Price</th><th>Total</th><th></th></tr>
<% for (int row = 0; row < lines.getRowCount(); row++) { %>
<tr class="line"><td><%= lines.getValueAt(row, 0) %></td><td><%= lines.getValueAt(row, 1) %></td>
	<td><form method="post" action="basket.jsp"><input type="hidden" name="tlid" value="<%= lines.getValueAt(row, 9) %>"><input name="qty" size="3" value="<%= lines.getValueAt(row, 2) %>"><input type="submit" value="Update"></form></td>
	<td><%= userSession.formatPrice(((Number) lines.getValueAt(row, 4)).doubleValue()) %></td><td><%= userSession.formatPrice(((Number) lines.getValueAt(row, 5)).doubleValue()) %></td>
	<td><a href="basket.jsp?remove=<%= row %>&id=<%= lines.getValueAt(row, 6) %>">Remove</a></td></tr>
<% } %>
</table>
<div class="items">Items: <%= basket.getTotalQuantityString() %></div>
<div class="total">Total: <%= basket.getShoppingBasketTotalPriceString() %></div>
<% if (basket.getVouchersRedeemedTotal() > 0) { %><div class="vouchers">Vouchers: <%= userSession.formatPrice(basket.getVouchersRedeemedTotal()) %></div><% } %>
<form method="post" action="basket.jsp">Voucher <input name="vouchercode"> key <input name="voucherkey"> <input type="submit" value="Apply"></form>
<% if (lines.getRowCount() > 0) { %><a class="checkout" href="<%= userSession.isLoggedIn() ? "delivery.jsp" : "register.jsp" %>">Checkout</a> <a class="quickpay" href="quickpay.jsp">Quick pay</a><% } %>
</body></html>
