/*
 * Sends an update executable from the web application's root folder to a request that carries an
 * id parameter, and records the start and end in the upgrade log and by email. GET and POST both
 * go through process. Without an id it writes an HTML notice and stops. Otherwise it logs and
 * mails the start, copies the file to the response byte by byte, and then, in a finally block,
 * mails and logs completion and answers 404 if nothing was sent. Mail settings come from
 * errors.properties on the classpath: init loads them into fields, and the static sendSimpleEmail
 * loads them again on every call.
 */
package co.obvanex.model.website.error;

import co.obvanex.model.utils.helpers.MailHelper;
import co.obvanex.model.website.utils.Logger;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.ui.till.PoSFrame;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DownloadServlet extends HttpServlet {
	
	String 			identifier			= "unknown";
	String			SMTP_HOST;
	String			recepient;
	String			from;
	boolean			active              = false;
	
    /**
     * Any failure while reading the properties is rethrown as ServletException, so the servlet
     * does not start. This includes a missing resource, because Properties.load throws on a null
     * stream.
     */
    public void init(ServletConfig config) throws ServletException {
    	try {
	    	Properties errorProperties = new Properties();
			errorProperties.load(DownloadServlet.class.getClassLoader().getResourceAsStream("errors.properties"));
			SMTP_HOST=errorProperties.getProperty("mail.smtp.host");
			recepient=errorProperties.getProperty("recepient");
			from=errorProperties.getProperty("from");
			// active is true only when the trimmed value starts with y or Y: "Yes" gives true and
			// "no" gives false. A missing key is appended as the text "null", which is non-empty
			// but starts with n, so the result is false.
			active = new StringBuilder().append(errorProperties.getProperty("active")).toString().trim().length()>0 &&
			         new StringBuilder().append(errorProperties.getProperty("active")).toString().trim().substring(0,1).equalsIgnoreCase("y");

    	} catch (Exception e) {

    		throw new ServletException(e);
    	}
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        process(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        process(request, response);
    }

    /**
     * Send a basic email with a plain text body.
     * 
     * @param subject
     *            - The subject of the email
     * @param message
     *            - The body of the email
     * @throws IOException 
     */
    public static void sendSimpleEmail(String subject, StringBuffer message) throws IOException {
    	
    	// The settings are reloaded from errors.properties on each call instead of using the
    	// fields set by init, so this static method needs no servlet instance.
    	Properties errorProperties = new Properties();
		try (InputStream propertiesStream = DownloadServlet.class.getClassLoader().getResourceAsStream("errors.properties")) {
			errorProperties.load(propertiesStream);
		}
		String SMTP_HOST=errorProperties.getProperty("mail.smtp.host");
		String recepient=errorProperties.getProperty("recepient");
		String from=errorProperties.getProperty("from");
		boolean active = new StringBuilder().append(errorProperties.getProperty("active")).toString().trim().length()>0 &&
		new StringBuilder().append(errorProperties.getProperty("active")).toString().trim().substring(0,1).equalsIgnoreCase("y");
	
	// Mail goes out only when active is true and the recipient is non-blank; otherwise the call
	// does nothing.
	if (active && recepient!=null && recepient.trim().length()>0) {
		MailHelper.sendMessage(SMTP_HOST, from, recepient, message, subject);
	}
    }

	private void process(HttpServletRequest request, HttpServletResponse response)
    throws IOException
    {
		
		// Formats the current time as day/month/year with a 24-hour hour:minute, for both log and
		// mail text.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");

    	// Without an id, nothing is logged or mailed and no file is sent.
    	if (request.getParameter("id")==null) {
    		Writer writer = response.getWriter();
    		doMissingIdContent(writer);
    		return;
    	}
    	
    	
    	// This local variable shadows the identifier field, so the messages below carry the
    	// request's value.
    	String identifier = request.getParameter("id");
    	
    	Logger.writeToInfoLog("upgrade.log", new StringBuffer("The upgrade servlet has started for "+identifier+" at "+sdf.format(new java.util.Date(PersistenceManager.getTimeInMillis()))));
    	
    	// If this mail throws, the IOException leaves process before the try block. No file is
    	// sent, and neither the completion mail nor the 404 follows.
    	sendSimpleEmail("Upgrade servlet start - "+identifier, new StringBuffer("The upgrade servlet has started for "+identifier+" at "+sdf.format(new java.util.Date(PersistenceManager.getTimeInMillis()))));
    	request.getSession().getServletContext().getRealPath("/");
    	
    	// Records whether the response output stream was taken; the finally block checks it to
    	// decide on the 404.
    	boolean streamed = false;
    	try {
    		// Each file name is resolved against the application's deployed root folder.
    		String remotePath = 	request.getSession().getServletContext().getRealPath("/");
    		String fileName[] = {"GiftwareConnectUpd.exe"};
    		for (int i =0; i < fileName.length; i++){
	    	    File targetFile = new File(remotePath, fileName[i]);
	    		// A missing file throws FileNotFoundException here, before streamed is set, which
	    		// leads to the error mail and then the 404.
	    		InputStream inputStream = new BufferedInputStream(new FileInputStream(targetFile));
	    		try {
	    		response.setContentType("application/octet-stream");
	    		// The header carries the file name, so the client is offered the same name when
	    		// saving.
	    		response.setHeader("Content-Disposition", new StringBuilder().append("filename=\"").append(fileName[i]).append("\"").toString());
	    		ServletOutputStream servletOutStream = response.getOutputStream();
	    		// This is set as soon as the output stream is obtained, before any byte is copied.
	    		// A failure in the middle of the copy therefore does not call sendError on a
	    		// response that has already begun.
	    		streamed = true;
	    		// loopCount is checked after each read against maxLoop, the largest int, so the
	    		// whole file is sent.
	    		int maxLoop = Integer.MAX_VALUE;
	    		int loopCount = 0;
	    		int charInput;
	    		// read returns one byte as a value from 0 to 255, or -1 at end of file. Each byte
	    		// is passed to print as a char.
	    		while (((charInput = inputStream.read()) != -1) && (loopCount++ <= maxLoop)) {
	    		    servletOutStream.print((char) charInput);
	    		}
	    		} finally {
	    		// Closes the file whether the copy finished or failed.
	    		inputStream.close();
	    		}
    		}
    	} catch (Exception e) {

    		// After this error mail, the finally block still sends the completion mail and, when
    		// no file went out (none in the site's folder), answers with an error.
    		sendSimpleEmail("Upgrade servlet complete - "+identifier, new StringBuffer("The upgrade servlet had an error:  "+e.getMessage()+" at "+sdf.format(new java.util.Date(PersistenceManager.getTimeInMillis()))));
    		
    	} finally {
    		sendSimpleEmail("Upgrade servlet complete - "+identifier, new StringBuffer("The upgrade servlet has completed for "+identifier+" at "+sdf.format(new java.util.Date(PersistenceManager.getTimeInMillis()))));
    		Logger.writeToInfoLog("upgrade.log", new StringBuffer("The upgrade servlet has completed for "+identifier+" at "+sdf.format(new java.util.Date(PersistenceManager.getTimeInMillis()))));
    		// no file went out: the update did not complete
    		if (!streamed) response.sendError(HttpServletResponse.SC_NOT_FOUND, "The upgrade file could not be sent. This update has NOT completed.");
    	}
    }
    
    
    private void doContent(Writer writer) throws IOException {
		writer.write("<html>");
		writer.write("<head><title>"+PoSFrame.APPLICATION_NAME+"</title>");
		writer.write("<link rel=\"stylesheet\" type=\"text/css\" href=\"cc.css\"/>");
		writer.write("</head>");
		writer.write("<body>");
		writer.write("<div align=\"center\">");
		writer.write("<h2 align=\"center\"> The update completed successfully!</h2>");
		writer.write("</div>");
		writer.write("<br />");
		writer.write("<div align=\"center\">");
		writer.write("<P>You may now close your browser and continue using "+PoSFrame.APPLICATION_NAME+". <br /><br />");
		writer.write("</div>");
		writer.write("</body>");
		writer.write("</html>");
    }
    
    /**
     * Writes the page returned when the id parameter is absent, using the application name from
     * PoSFrame as its title.
     */
    private void doMissingIdContent(Writer writer) throws IOException {
		writer.write("<html>");
		writer.write("<head><title>"+PoSFrame.APPLICATION_NAME+"</title>");
		writer.write("<link rel=\"stylesheet\" type=\"text/css\" href=\"cc.css\"/>");
		writer.write("</head>");
		writer.write("<body>");
		writer.write("<div align=\"center\">");
		writer.write("<h2 align=\"center\"> You must pass the appropriate parameters. This update has NOT complete.</h2>");
		writer.write("</div>");
		writer.write("<br />");
		writer.write("</body>");
		writer.write("</html>");
    }
}
