/*
 * Defines a servlet that, on start-up, checks that a fixed Tomcat web-app folder exists and
 * refuses to load if it does not; each POST then replies with a fixed plain-text line.
 */
package co.obvanex.model.website.test;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TestServlet extends HttpServlet {
	private File dir;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// The path is hard-coded rather than read from the servlet config, so init only succeeds
		// on a host where this exact Windows directory exists.
		String dirName = "C:\\Program Files\\Apache Group\\Tomcat 4.1\\webapps\\simplyPoS";
		dir = new File(dirName);
		// Throwing ServletException from init stops the container from putting the servlet into
		// service.
		if(!dir.isDirectory()) {
			throw new ServletException(
					"Supplied uploadDir " + dirName + " is invalid");
		}
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		PrintWriter out = response.getWriter();
		response.setContentType("text/plain");

		System.out.println("Demo Parser Upload Servlet");
		out.println("Demo Parser Upload Servlet");
	}

}
