/*
 * Routes each request by its path relative to the web context. A last segment of "register" goes
 * to the registration JSP. Paths under /Product/ with no dot become a hyphen-joined ".ir"
 * resource. Product paths with a dot are forwarded without the /Product prefix unless
 * isInternalPath flags them. Other names that have a dot, or are empty, pass down the filter
 * chain, and any remaining name is forwarded as name.irs. init and destroy do nothing.
 */
package co.obvanex.model.website.filters;

import co.obvanex.model.website.WebSite;

import java.io.IOException;
import java.net.URLDecoder;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class FileFilter implements Filter
{
	public void init(FilterConfig config) throws ServletException
	{
	}

	public void doFilter (ServletRequest request, ServletResponse response, FilterChain chain)
	throws IOException, ServletException
	{
		HttpServletRequest req = (HttpServletRequest)request;
		
		// Stripping the context path makes routing the same at any deployment root; context "/app"
		// and URI "/app/Product/a/b" give "/Product/a/b".
		String path = req.getRequestURI().substring(req.getContextPath().length());
		String fileName = path;

		WebSite website = (WebSite)req.getSession().getServletContext().getAttribute("website");
		
		if (path.lastIndexOf("/") > -1)
		{
			// fileName is the last segment, so "/Product/a/b" gives "b" and a path ending in "/"
			// gives "".
			fileName = path.substring(path.lastIndexOf("/") + 1);
		}
		
		boolean isProd = false;
		boolean isProdPath = false;
		
		if (path.startsWith("/Product/"))
		{
			if (path.indexOf('.') < 0)
			{
				isProd = true;
			}
			else
			{
				// "/Product/img/x.png" becomes "/img/x.png", which is forwarded as is unless it
				// resolves into an internal folder.
				path = path.substring("/Product".length());
				isProdPath = !isInternalPath(path);
			}
		}

		// The register check comes first, so "/Product/register" also reaches the JSP rather than
		// "/register.ir".
		if (fileName.equals("register"))
		{
			req.getRequestDispatcher("/register.jsp").forward(request, response);
		}
		else if (isProd)
		{
			// For example "/Product/shoes/red" is forwarded to "/shoes-red.ir".
			req.getRequestDispatcher("/" + path.replace("/Product/", "").replace("/", "-") + ".ir").forward(request, response);
		}
		else if (isProdPath)
		{
			req.getRequestDispatcher(path).forward(request, response);
		}
		else if (fileName.indexOf('.') > -1 || fileName.equals(""))
		{
			chain.doFilter(request, response);
		}
		else
		{
			// For example "/about" is forwarded to "/about.irs".
			req.getRequestDispatcher("/" + fileName + ".irs").forward(request, response);
		}
	}
	
	public void destroy()
	{
	}

	/**
	 * Percent-decodes the path, treats backslashes as slashes and drops ";..." parameters from
	 * each segment. It returns true on undecodable input, on any ".." segment, or when the first
	 * non-empty, non-"." segment is WEB-INF or META-INF in any case. For example
	 * "/%57EB-INF/web.xml" decodes to "/WEB-INF/web.xml" and gives true, while "/img;v=1/a.png"
	 * has first segment "img" and gives false.
	 */
	private static boolean isInternalPath(String path)
	{
		String decoded;
		try
		{
			decoded = URLDecoder.decode(path, "UTF-8");
		}
		catch (Exception ee)
		{
			return true;
		}

		String first = null;
		for (String segment : decoded.replace('\\', '/').split("/"))
		{
			int semi = segment.indexOf(';');
			if (semi > -1)
			{
				segment = segment.substring(0, semi);
			}
			if (segment.equals(".."))
			{
				return true;
			}
			if (first == null && segment.length() > 0 && !segment.equals("."))
			{
				first = segment;
			}
		}

		return first != null && (first.equalsIgnoreCase("WEB-INF") || first.equalsIgnoreCase("META-INF"));
	}
}
