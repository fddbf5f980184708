<%@ page contentType="text/html; charset=UTF-8" import="co.obvanex.model.utils.helpers.CloudHelper, co.obvanex.model.utils.helpers.StringHelper" %><%
	// The company's reports: a report run on its own thread into the company's report folder, which
	// counts the session's pending reports down when written; the filters; the reports written
	if (session.getAttribute("companyname") == null) {
		response.sendRedirect("index.jsp");
		return;
	}
	String company = session.getAttribute("companyname") + "";
	if (request.getParameter("report") != null) {
		synchronized (session) {
			session.setAttribute("pendingreports", (session.getAttribute("pendingreports") == null ? 1 : Integer.parseInt(session.getAttribute("pendingreports") + "") + 1) + "");
		}
		CloudHelper.generateReport(session, company, request.getParameter("report"), id(request, "site"), id(request, "vendor"),
				id(request, "topcat"), -1, -1, id(request, "hotkey"), !"xls".equals(request.getParameter("format")), false, false, true);
	}
%><%!
	// the id chosen in a list, or -1 (all) where the field holds no number
	int id(HttpServletRequest request, String name) {
		return StringHelper.isNumber(request.getParameter(name)) ? Integer.parseInt(request.getParameter(name)) : -1;
	}
%><html><head><title><%= company %> Reports</title></head><body>
<h1><%= company %></h1>
<p><a href="chart.jsp">Sales by site</a>
<% if (session.getAttribute("chartdate") != null) { %>(<a href="chart.jsp?chartdate=<%= CloudHelper.getPreviousDay(session) %>">day before</a>, <a href="chart.jsp?chartdate=<%= CloudHelper.getNextDay(session) %>">day after</a>)<% } %>
<a href="chart.jsp?chart=stock">Stock by site</a></p>
<form method="post" action="reports.jsp">Report <input name="report">
Site <select name="site"><%= CloudHelper.getSiteComboList(session) %></select>
Supplier <select name="vendor"><%= CloudHelper.getVendorComboList(session) %></select>
Category <select name="topcat"><%= CloudHelper.getTopCategoryComboList(session) %></select>
Hot key <select name="hotkey"><%= CloudHelper.getHotKeyComboList(session) %></select>
<select name="format"><option value="pdf">PDF</option><option value="xls">Excel</option></select> <input type="submit" value="Run"></form>
<p>Reports pending: <%= session.getAttribute("pendingreports") == null ? "0" : session.getAttribute("pendingreports") %></p>
<%= CloudHelper.getReportsFileList(session, company) %>
</body></html>
