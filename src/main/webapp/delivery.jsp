<%@ include file="/WEB-INF/start.jspf" %><%@ include file="/WEB-INF/address.jspf" %>
<%
	if (!userSession.isLoggedIn()) { response.sendRedirect("register.jsp"); return; }
	if ("add".equals(request.getParameter("action"))) {
		// a new delivery address, chosen for this order
		Connection conn = website.getConnection();
		try {
			userSession.setDeliveryAddressId(saveAddress(website, conn, request, userSession.getLoggedInCustomerId(), AddressClsfn.ADDRESS_TYPE_DELIVERY));
			conn.commit();
		} finally {
			website.releaseConnection(conn);
		}
	}
%>
<html><head><title>Delivery</title></head><body>
<a href="index.jsp">Home</a> <a href="basket.jsp">Basket</a>
<h2>Deliver to</h2>
<%= HTMLComponents2.getDeliveryAddressList(userSession, "Delivery address", "confirm.jsp", false, false) %>
<h2>Or a new delivery address</h2>
<%= HTMLComponents2.getAddressDetails(request, userSession, "Delivery address", "delivery.jsp", false, null, null, true) %>
<a class="continue" href="confirm.jsp">Continue</a>
</body></html>
