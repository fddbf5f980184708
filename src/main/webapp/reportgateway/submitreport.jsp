<%@ page contentType="text/plain; charset=UTF-8" import="co.obvanex.model.utils.helpers.ReportsHelper" %><%
	// The hosted report gateway of the back office (ReportsHelper.generateReport with hosted reports):
	// a request runs the report on the company's database into the site's reports/ folder
	// (reportgateway/reports/ to the back office), a poll with its file name answers how it stands.
	String realPath = application.getRealPath("/").replace('\\', '/');
	if (!realPath.endsWith("/")) realPath += "/";
%><jsp:useBean id="website" scope="application" class="co.obvanex.model.website.WebSite"><% website.initialise(request.getRequestURL().toString().replace(request.getServletPath(), "/index.jsp"), realPath, 186); %></jsp:useBean><%= ReportsHelper.processRequestInReportGateway(request, website) %>
