<%@ include file="/WEB-INF/start.jspf" %><%@ include file="/WEB-INF/address.jspf" %><%@ page import="co.obvanex.persistence.Customer" %>
<%
	// login (email, password) or registration (name, email, password and the billing address)
	String message = null;
	String action = request.getParameter("action");
	if ("login".equals(action) || "register".equals(action)) {
		String email = value(request, "email");
		String password = value(request, "password");
		Connection conn = website.getConnection();
		try {
			int customerId = Customer.getCustomerId(conn, email);
			if ("login".equals(action)) {
				PreparedStatement stmt = conn.prepareStatement("select user_password from customer where customer_id = ?");
				stmt.setInt(1, customerId);
				ResultSet rs = stmt.executeQuery();
				if (customerId > 0 && rs.next() && java.util.Arrays.equals(rs.getBytes(1), WebSite.encryptPassword(password))) userSession.login(conn, customerId);
				else message = "The email address or password is not known.";
				stmt.close();
			} else if (customerId > 0) {
				message = "The email address is registered already, please log in.";
			} else if (email.equals("") || password.equals("") || value(request, "surname").equals("") || value(request, "address1").equals("")) {
				message = "Please enter all values marked with a *.";
			} else {
				customerId = Customer.add(conn, value(request, "firstnames") + " " + value(request, "surname"), email, WebSite.encryptPassword(password),
						website.getDefaultWebsiteAccessDomainIdAfterLogin());
				int addressId = saveAddress(website, conn, request, customerId, AddressClsfn.ADDRESS_TYPE_BILLING);
				conn.commit();
				Customer.updateRegistrationInfo(conn, customerId, addressId, value(request, "telephone"), value(request, "gender"), value(request, "dob1"),
						value(request, "dob2"), value(request, "dob3"), value(request, "marketingsource"), value(request, "optin"));
				userSession.login(conn, customerId);
			}
			conn.commit();
		} catch (Exception e) {
			conn.rollback();
			throw e;
		} finally {
			website.releaseConnection(conn);
		}
		if (userSession.isLoggedIn()) {
			response.sendRedirect(request.getParameter("prodid") != null ? "detail.jsp?id=" + Integer.parseInt(request.getParameter("prodid")) : "delivery.jsp");
			return;
		}
	}
	// the product the shopper came from (StockDetailPageView's login link) is shown after the login
	String back = request.getParameter("prodid") == null ? "" : "<input type=\"hidden\" name=\"prodid\" value=\"" + Integer.parseInt(request.getParameter("prodid")) + "\">";
	// the values entered are shown again
	for (java.util.Enumeration names = request.getParameterNames(); names.hasMoreElements();) {
		String name = (String) names.nextElement();
		request.setAttribute(name, request.getParameter(name));
	}
%>
<html><head><title>Login or register</title></head><body>
<a href="index.jsp">Home</a> <a href="basket.jsp">Basket</a>
<% if (message != null) { %><div class="message"><%= message %></div><% } %>
<h2>Login</h2>
<form method="post" action="register.jsp"><input type="hidden" name="action" value="login"><%= back %>
	Email <input name="email"> Password <input type="password" name="password"> <input type="submit" value="Login"></form>
<h2>Register</h2>
<form method="post" action="register.jsp"><input type="hidden" name="action" value="register"><%= back %>
	Email* <input name="email"> Password* <input type="password" name="password">
	<%= HTMLComponents2.getAddressDetails(request, userSession, false) %>
	<%= HTMLComponents2.getAccountDetails(request, userSession) %>
	<input type="submit" value="Register"></form>
</body></html>
