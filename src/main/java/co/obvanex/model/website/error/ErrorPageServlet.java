/*
 * Serves as an error page for GET and POST requests. Each request gets an error ID taken from
 * PersistenceManager.getTimeInMillis(). When reporting is active, an HTML report is emailed with
 * the URL, remote host, parameters, request attributes, stack trace and session attributes. The
 * exception is then logged and an apology page showing the same ID is written. init loads
 * errors.properties into the instance fields, falling back to the fixed constants with reporting
 * switched on if loading fails. The static helpers also let other code send plain, error or
 * critical messages, and every mail ends in MailHelper.sendEmailFromWebsite.
 */
package co.obvanex.model.website.error;

import co.obvanex.model.utils.helpers.MailHelper;
import co.obvanex.model.website.utils.Logger;
import co.obvanex.persistence.PersistenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ErrorPageServlet extends HttpServlet implements Serializable {

	private static final long serialVersionUID = 4019237228617217769L;

	// File default global values :
	private static final String FIXED_SMTP_HOST = "smtp.relay.example";
	private static final String FIXED_SMTP_USER = "SMTP_USER";
	private static final String FIXED_SMTP_PASS = "SMTP_PASSWORD";
	private static final String FIXED_SMTP_FROM = "mail@relay.example";
	private static final String FIXED_SMTP_TO = "support@shop.example";

	/**
	 * Set once by init and read per request: sendMail uses all three, and doContent puts recepient
	 * in the page's mailto link.
	 */
	String smtpHost;
	String recepient;
	String from;
	/**
	 * Stays false until init sets it from the "active" property or the fallback.
	 */
	boolean active = false;

	@Override
	public void init(ServletConfig config) throws ServletException {
		try {
			Properties errorProperties = new Properties();
			errorProperties.load(ErrorPageServlet.class.getClassLoader().getResourceAsStream("errors.properties"));
			this.smtpHost = errorProperties.getProperty("mail.smtp.host");
			this.recepient = errorProperties.getProperty("recepient");
			this.from = errorProperties.getProperty("from");
			// Only a value whose trimmed first letter is y or Y turns reporting on, so " Yes"
			// gives true. A missing key is appended as "null" and gives false. An empty value
			// gives false through the length test, which also keeps substring(0, 1) from running
			// on an empty string.
			this.active = new StringBuilder().append(errorProperties.getProperty("active"))
					.toString().trim().length() > 0
					&& new StringBuilder().append(errorProperties.getProperty("active"))
							.toString().trim().substring(0, 1)
							.equalsIgnoreCase("y");
		} catch (Exception e) {
			// Any exception lands here, including Properties.load getting a null stream when
			// errors.properties is not on the classpath; the fixed constants are used and
			// reporting is forced on.
			this.smtpHost = ErrorPageServlet.FIXED_SMTP_HOST;
			this.recepient = ErrorPageServlet.FIXED_SMTP_TO;
			this.from = ErrorPageServlet.FIXED_SMTP_FROM;
			this.active = true;
			Logger.writeToLog("log.txt", e);;
		}
	}
	
	/**
	 * GET and POST both delegate to process, so the page responds whichever method the failing
	 * request used.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException{
		process (request, response);
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException{
		process (request, response);
	}
		
	/**
	 * When reporting is active, the fields loaded by init are used. Otherwise nothing is mailed
	 * and the request's exception is printed to standard error instead.
	 */
	private void sendMail(HttpServletRequest request, String errorID){
		if (this.active){
			sendMail (request, errorID, smtpHost, from, recepient);
		}else{
			Throwable error = (Throwable)request.getAttribute("javax.servlet.error.exception");
			error.printStackTrace();
		}
	}
	
	
	/**
	 * @param subject
	 * 			Subject of the email.
	 * @param message
	 * 			The email message contents.
	 * 
	 * Sends a simple email when error mails are active and a recipient is configured.
	 * 
	 */
	public static void sendSimpleEmail (String subject, StringBuffer message) throws IOException{
		// Reads errors.properties on every call and does not use any servlet instance's fields, so
		// it works before or without init.
		Properties errorProperties = new Properties();
		String SMTP_HOST = null;
		String recepient = null;
		String from = null;
		boolean active = false;
		try {
			// try-with-resources closes the resource stream once the properties are loaded.
			try (InputStream in = ErrorPageServlet.class.getClassLoader().getResourceAsStream("errors.properties")) {
				errorProperties.load(in);
			}
			SMTP_HOST = errorProperties.getProperty("mail.smtp.host");
			recepient = errorProperties.getProperty("recepient");
			from = errorProperties.getProperty("from");
			active = new StringBuilder().append(errorProperties.getProperty("active"))
					.toString().trim().length() > 0
					&& new StringBuilder().append(errorProperties.getProperty("active"))
							.toString().trim().substring(0, 1)
							.equalsIgnoreCase("y");
		} catch (Exception e) {
			SMTP_HOST = ErrorPageServlet.FIXED_SMTP_HOST;
			recepient = ErrorPageServlet.FIXED_SMTP_TO;
			from = ErrorPageServlet.FIXED_SMTP_FROM;
			active = true;
		}
		// When the properties disable reporting or leave the recipient blank, the method returns
		// without sending anything.
		if (active && recepient != null && recepient.trim().length() >0){
			sendMessage(SMTP_HOST, from, recepient, message, subject);
		}
	}
	
	/**
	 * Ignores errors.properties entirely and reports with the fixed constants and an empty error
	 * ID.
	 */
	public static void sendErrorEmail(HttpServletRequest request) {
		String SMTP_HOST = ErrorPageServlet.FIXED_SMTP_HOST;
		String from = ErrorPageServlet.FIXED_SMTP_FROM;
		String recepient = ErrorPageServlet.FIXED_SMTP_TO;
		boolean active = true;
		if (active && recepient != null && recepient.trim().length() >0){
			sendMail(request,"",SMTP_HOST, from, recepient);
		}else{
			Exception error = (Exception)request.getAttribute("javax.servlet.error.exception");
			error.printStackTrace();
		}
		
	}
	
	// Escapes user supplied text before it is placed in the report html; null stays null.
	private static String escapeHtml(Object value){
		if (value == null){
			return null;
		}
		return value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
	/**
	 * Builds the report into one buffer, then sends it only if the request's exception attribute
	 * is an Exception. When the attribute is absent or is an Error, nothing is mailed.
	 */
	private static void sendMail (HttpServletRequest request, String errorID, String host, String emailFrom, String emailTo){
		StringBuffer thehtml = new StringBuffer();
		thehtml.append ("<html>");
		thehtml.append ("<style>");
		thehtml.append (".column-head{ border: 1px solid black; font-family: Arial,Helvetica, sans-serif; padding:3px; font-size:12px; font-weight:bold; text-align: middle; color: #000000; background-color: #BBCEDB;}");
		thehtml.append (".cell{ color: black; font-family: Arial,Helvetica, sans-serif; padding: 3px; font-size:12px; border: 1px solid black;}");
		thehtml.append (".errorTable{ background-color: #F7F7F7; border: 1px solid black; }");
		thehtml.append ("</style>");
		thehtml.append ("<body>");
		// errorID is appended without escaping, unlike every request-derived value below.
		thehtml.append (new StringBuilder().append("<H2> Error ID : ").append(errorID).append("  </H2>").toString());
		thehtml.append ("<br />");
		thehtml.append (new StringBuilder().append("<H2> URL : ").append(escapeHtml(request.getRequestURL())).append("  </H2>").toString());
		thehtml.append ("<br />");
		thehtml.append("<H2> Originating Machine </H2>");
		thehtml.append("<table class=errorTable cellpadding=3 cellspacing=0>");
		thehtml.append("<tr>");
		 thehtml.append("<td class=\"column-head\">");
		  thehtml.append("Host Name : ");
		 thehtml.append("</td>");
		 thehtml.append("<td class=\"cell\">");
		 thehtml.append( escapeHtml(request.getRemoteHost()));
		 thehtml.append("</td>");
		thehtml.append("</tr>");
		thehtml.append("</table>");
		thehtml.append("<br /><br />");
		// List Parameters
		thehtml.append("<H2> Parmeters </H2>");
		thehtml.append("<table class=errorTable cellpadding=3 cellspacing=0>");
		Enumeration enum1 = request.getParameterNames();
		Object key1=null;
		// The post-increment test lets counts 0 through 999999 pass, so at most 1,000,000 entries
		// are listed.
		int maxLoop = 999999; int loopCount = 0;
		while (enum1.hasMoreElements() && loopCount++ <= maxLoop ){
			key1 = enum1.nextElement();
			thehtml.append("<tr>");
			 thehtml.append("<td class=\"column-head\">");
			  thehtml.append(escapeHtml(key1));
			 thehtml.append("</td>");
			 thehtml.append("<td class=\"cell\">");
			  // getParameter returns only the first value, so a parameter sent as a=1&a=2 shows as
			  // 1.
			  thehtml.append(escapeHtml(request.getParameter(key1.toString())));
			 thehtml.append("</td>");
			thehtml.append("</tr>");
		}
		thehtml.append("</table>");
		thehtml.append("<br /><br />");
		thehtml.append("<H2> Request Dump </H2>");
		thehtml.append("<table class=errorTable cellpadding=3 cellspacing=0>");
		Enumeration enum2 = request.getAttributeNames();
		Object key=null;
		maxLoop = 999999; loopCount = 0;
		while (enum2.hasMoreElements() && loopCount++ <= maxLoop ){
			key = enum2.nextElement();
			thehtml.append("<tr>");
			 thehtml.append("<td class=\"column-head\">");
			  thehtml.append(escapeHtml(key));
			 thehtml.append("</td>");
			 thehtml.append("<td class=\"cell\">");
			  // Each attribute is shown through its toString, which includes the
			  // javax.servlet.error.* attributes set by the container.
			  thehtml.append(escapeHtml(request.getAttribute(key.toString())));
			 thehtml.append("</td>");
			thehtml.append("</tr>");
		}
		thehtml.append("</table>");
		thehtml.append("<br />");
		// instanceof is false for null, so a request with no exception attribute skips the stack
		// trace and the mail.
		Object object = request.getAttribute("javax.servlet.error.exception");
		if ( object instanceof Exception ){
			Exception error = (Exception)request.getAttribute("javax.servlet.error.exception");
			if (error != null){
				thehtml.append("<table class=errorTable cellpadding=3 cellspacing=0>");
				thehtml.append("<tr>");
				 thehtml.append("<td class=\"column-head\">");
				  thehtml.append("Stacktrace");
				 thehtml.append("</td>");
				 thehtml.append("</tr>");
				 thehtml.append("<tr>");
				 thehtml.append("<td class=\"cell\">");
				 // The custom PrintStream turns each stack trace line into escaped text ending in
				 // <br />, ready to sit inside the table cell.
				 StackTraceHTMLPrintWriter stacktracePrinter = new StackTraceHTMLPrintWriter ();
				 error.printStackTrace(stacktracePrinter);
				 thehtml.append( stacktracePrinter.getStackTraceString() );
				 thehtml.append("</td>");
				thehtml.append("</tr>");
				thehtml.append("</table>");
			}
			thehtml.append("<br />");
			
			// Clicking the link shows the hidden session div and empties the link's own text.
			thehtml.append("<A id=\"href\" href=\"#sessionDump\" onclick=\"document.getElementById('sessioninfo').style.display='';document.getElementById('href').innerHTML='';\">Show Session Dump</A>");
			thehtml.append ("<A name=\"sessionDump\">");
			thehtml.append ("<div id=\"sessioninfo\" style=\"display:none;\">");
			thehtml.append("<H2>Session Dump </H2>");
			thehtml.append("<table class=errorTable cellpadding=3 cellspacing=0>");
			// The no-argument getSession creates a session if the request had none, so an empty
			// table can still appear.
			enum2 = request.getSession().getAttributeNames();
			key=null;
			maxLoop = 999999; loopCount = 0;;
			while (enum2.hasMoreElements() && loopCount++ <= maxLoop ){
				key = enum2.nextElement();
				thehtml.append("<tr>");
				 thehtml.append("<td class=\"column-head\">");
				  thehtml.append(escapeHtml(key));
				 thehtml.append("</td>");
				 thehtml.append("<td class=\"cell\">");
				  thehtml.append(escapeHtml(request.getSession().getAttribute(key.toString())));
				 thehtml.append("</td>");
				thehtml.append("</tr>");
			}
			thehtml.append("</table>");
			thehtml.append ("</div>");
			thehtml.append ("</body>");
			thehtml.append ("</html>");
			// The subject is "Exception : " followed by the exception's toString, for example
			// "Exception : java.lang.IllegalStateException: closed".
			sendMessage(host, emailFrom, emailTo, thehtml, new StringBuilder().append("Exception : ").append(error).toString());
		}
		
	}
	
	/**
	 * 
	 * @param subject
	 * 			The subject of the message to send.
	 * @param bodyContentText
	 * 			The body text of the message to send
	 * @param bodyContentHTML
	 * 			the body html content of the message to send
	 * @param webSitePath
	 *			the web site path (IF REQUIRED) (ELSE = NULL).
	 */
	public static void sendCriticalMessage (String subject, String bodyContentText, String bodyContentHTML, String webSitePath){
	
		try {
			
			
			// webSitePath is passed through unchanged, and a MessagingException is printed rather
			// than rethrown, so callers never see a send failure.
			MailHelper.sendEmailFromWebsite("websupport@vendor.example", subject, bodyContentText, bodyContentHTML, FIXED_SMTP_FROM, "support@vendor.example", webSitePath);
			
			
		} catch (MessagingException e) {
			e.printStackTrace();
		}
	}
	
	public static void sendMessage(String host, String emailFrom, String emailTo, StringBuffer html, String subject){
		/* host, emailFrom and emailTo are not used; the website mail helper sends to the fixed support address */
		try {
			// The same HTML string is given as both the text and the HTML body. Send failures are
			// printed and swallowed.
			MailHelper.sendEmailFromWebsite("websupport@vendor.example", subject, html.toString(), html.toString(), FIXED_SMTP_FROM, null, null);
		} catch (MessagingException e) {
			e.printStackTrace();
		}
		
	}
		
	private void process (HttpServletRequest request,HttpServletResponse response) throws IOException{
		// The same ID goes into the mail and the page, so a number quoted by a user matches the
		// report.
		String errorID = new StringBuilder().append(PersistenceManager.getTimeInMillis()).toString();
		sendMail(request, errorID);
		Object thrown = request.getAttribute("javax.servlet.error.exception");
		// The logger takes an Exception, so a non-Exception Throwable such as an Error is wrapped
		// in a new Exception. An Exception or null is passed as it is.
		Logger.writeToLog (request.getSession().getServletContext().getRealPath("log.txt"), thrown instanceof Throwable && !(thrown instanceof Exception) ? new Exception((Throwable) thrown) : (Exception) thrown);
		Writer writer = response.getWriter();
		response.setContentType("text/html");
		// The page is written after mailing and logging, so a slow mail send delays the response.
		doContent (writer, errorID);
	}
	
	private  void doContent (Writer writer, String errorID) throws IOException{
	
		writer.write ("<html>");
		writer.write ("<head><title>Internal Server Error</title>");
		writer.write ("<link rel=\"stylesheet\" type=\"text/css\" href=\"cc.css\"/>");
		writer.write ("</head>");
		writer.write ("<body>");
		writer.write ("<div align=\"center\">");
		writer.write ("<h2 align=\"center\"> An internal error with the web server has been detected.  </h2>");
		writer.write ("</div>");
		writer.write ("<br />");
		writer.write ("<div align=\"center\">");
		writer.write ("<p>The site administrator has been notified.<br /><br />Any details you could supply of actions leading up to the error would be very much appreciated.<br /><br />");
		// recepient comes from init; if the property was absent, the link is built with the text
		// "null".
		writer.write (new StringBuilder().append("If you would like to give further details, please include the following error reference number in your email</p><br /><h2>").append(errorID).append("</h2><br /><br /><P>Please send your email to the <A href=\"mailto:").append(this.recepient).append("\">support team</A><br /><br />").toString());
		writer.write ("<h2>Thank you and apologies for the inconvenience caused. </h2>");
		writer.write ("</div>");
		writer.write ("</body>");
		writer.write ("</html>");
	}

}
