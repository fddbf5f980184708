<%@ page contentType="text/plain; charset=UTF-8" import="co.obvanex.model.website.WebSite" %><%
	// read by HTMLHelper.pingURL (URLMonitor, FtpUpload): the server's name, the site's status, the
	// site's folder and the exception (none), one a line, then, while the site runs, the mark
	// URLMonitor looks for
	WebSite website = (WebSite) application.getAttribute("website");
	boolean running = website != null && website.getWebsiteStatus() == WebSite.WEBSITE_STATUS_VALID;
	String status = website == null ? "Not started" : running ? "Running" : website.isInitialising() ? "Initialising" : "Failed";
	out.print(java.net.InetAddress.getLocalHost().getHostName() + "\n" + status + "\n" + (website == null ? "" : website.getWebSitePath()) + "\n\n" + (running ? "<!-- start of template.jsp -->\n" : ""));
%>
