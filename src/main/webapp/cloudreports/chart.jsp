<%@ page contentType="text/xml; charset=UTF-8" import="co.obvanex.model.utils.helpers.CloudHelper" %><%
	// The chart data (FlightDeck XML) of the company logged in: the sales by site of the day charted
	// (chartdate, yyyyMMdd-HHmmss, kept in the session; today at first) or, with chart=stock, the stock by site
	if (session.getAttribute("companyname") == null) {
		response.sendError(HttpServletResponse.SC_FORBIDDEN);
		return;
	}
	String company = session.getAttribute("companyname") + "";
	if (request.getParameter("chartdate") != null) session.setAttribute("chartdate", request.getParameter("chartdate"));
%><%= "stock".equals(request.getParameter("chart")) ? CloudHelper.getTodayStockBySiteData(company, true, session) : CloudHelper.getTodayData(company, true, session) %>
