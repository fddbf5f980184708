<%@ page contentType="text/html; charset=UTF-8" import="co.obvanex.model.utils.helpers.CloudHelper" %><%
	// The cloud reports portal's login: the company's line of WEB-INF/cmp_users.txt
	// (company,password,role,name,report folder) under the portal's folder (cloudreports.website.path)
	String company = request.getParameter("company");
	if (company != null) {
		String[] user = CloudHelper.getUsers().get(company);
		if (user != null && user[0].equals(request.getParameter("password"))) {
			session.setAttribute("companyname", company);
			session.setAttribute("reportpath", user[3]);
			response.sendRedirect("reports.jsp");
			return;
		}
	}
%><html><head><title>Cloud Reports</title></head><body>
<% if (company != null) { %><p>Unknown company or password.</p><% } %>
<form method="post" action="index.jsp">Company <input name="company"> Password <input type="password" name="password"> <input type="submit" value="Log in"></form>
</body></html>
