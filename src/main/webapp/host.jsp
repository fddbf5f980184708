<%@ include file="/WEB-INF/start.jspf" %><%@ page import="co.obvanex.model.utils.helpers.HTMLHelper" %>
<%
	// a page of the site (pg: a .jsp or .html file, as ItemDescriptionServlet names them) or a message (txt)
	String pg = request.getParameter("pg");
	String txt = request.getParameter("txt");
%>
<html><head><title><%= HTMLHelper.prepareAddressLineIn(request.getParameter("desc") != null ? request.getParameter("desc") : website.getWebsiteName()) %></title></head><body>
<a href="index.jsp">Home</a> <a href="basket.jsp">Basket</a>
<% if (txt != null) { %><div class="message"><%= HTMLHelper.prepareAddressLineIn(txt) %></div><% } %>
<% if (pg != null && pg.matches("(cust/)?[\\w-]+\\.(jsp|html)")) { %><jsp:include page="<%= pg %>" /><% } %>
</body></html>
