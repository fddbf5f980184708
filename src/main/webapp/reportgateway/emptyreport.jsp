<%@ page contentType="text/html; charset=UTF-8" import="co.obvanex.model.utils.helpers.HTMLHelper" %>
<%-- The gateway's answer for a report without rows (rep) or that failed (err), opened by the back office --%>
<html><head><title>Report</title></head><body>
<h1><%= HTMLHelper.prepareAddressLineIn(request.getParameter("rep")) %></h1>
<p><%= request.getParameter("err") == null ? "The report has no rows for the criteria chosen." : "The report could not be produced: " + HTMLHelper.prepareAddressLineIn(request.getParameter("err")) %></p>
</body></html>
