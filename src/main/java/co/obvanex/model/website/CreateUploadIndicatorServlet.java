package co.obvanex.model.website;

import co.obvanex.persistence.utils.PersistenceCalendar;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CreateUploadIndicatorServlet extends HttpServlet implements
		Serializable {
	private static final long serialVersionUID = 807299871072457160L;
	String identifier = "unknown";

	String SMTP_HOST;
	String recepient;
	String from;
	boolean active = false;

	/**
	 * Standard init method (does nothing).
	 */
	public void init(ServletConfig servletConfig) throws ServletException {
	}

	/**
	 * doGet method (creates the upload indicator).
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws IOException, ServletException {

		process(req, resp);
	}

	/**
	 * doPost method (creates the upload indicator).
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws IOException, ServletException {

		// POST behaves exactly like GET.
		process(req, resp);
	}

	/**
	 * Creates the upload indicator file if missing and writes OK or the
	 * failure message to the response.
	 * 
	 * @param req
	 * @param resp
	 * @throws IOException
	 */
	private void process(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		try {
			// create upload indicator.
			File fileUploadIndicator = new File(req.getSession()
					.getServletContext().getRealPath("/"), "upload.yes");
			// An existing marker is left untouched, so repeated calls still answer OK without
			// rewriting it.
			if (!fileUploadIndicator.exists()) {
				FileWriter fw = new FileWriter(fileUploadIndicator);
				fw.write("Y");
				fw.flush();
				fw.close();
			}

			resp.setContentType("text/html");
			ServletOutputStream servletOutStream = resp.getOutputStream();
			servletOutStream.print("OK");
		} catch (Exception e) {
			// Any failure is reported in the body as "FAIL - " plus the message, not as an error
			// status.
			resp.setContentType("text/html");
			ServletOutputStream servletOutStream = resp.getOutputStream();
			servletOutStream.print("FAIL - " + e.getMessage());
		}
	}

	/**
	 * this sends a simple email to a recepient configured in error properties
	 * file.
	 * 
	 * @param subject
	 *            - message subject
	 * @param message
	 *            - message
	 * @throws IOException
	 */
	public static void sendSimpleEmail(String subject, StringBuffer message)
			throws IOException {
		// load properties.
		Properties errorProperties = new Properties();
		try (InputStream propertiesStream = CreateUploadIndicatorServlet.class
				.getClassLoader().getResourceAsStream("errors.properties")) {
			errorProperties.load(propertiesStream);
		}
		String SMTP_HOST = errorProperties.getProperty("mail.smtp.host");
		String recepient = errorProperties.getProperty("recepient");
		String from = errorProperties.getProperty("from");
		// Only a value starting with y or Y turns mail on. Appending "" turns a missing property
		// into "null", which starts with n, so a missing or blank "active" gives false. For
		// example, "Yes" gives true and "no" gives false.
		boolean active = (errorProperties.getProperty("active") + "").trim()
				.length() > 0 ? ((errorProperties.getProperty("active") + "")
				.trim().substring(0, 1).equalsIgnoreCase("y")) : false;
		// check recepient.
		if (active && recepient != null && recepient.trim().length() > 0) {
			sendMessage(SMTP_HOST, from, recepient, message, subject);
		}
	}

	/**
	 * Method : Send message on a separate thread.
	 * 
	 * @param host
	 * @param emailFrom
	 * @param emailTo
	 * @param html
	 * @param subject
	 */
	public static void sendMessage(final String host, final String emailFrom,
			final String emailTo, final StringBuffer html,
			final String subject) {
		// Configure JavaMail
		Properties mailProps = new Properties();
		mailProps.put("mail.smtp.host", host);
		Session session = Session.getInstance(mailProps, null);

		// Call upon new thread
		Thread mailSender = new Thread() {
			public void run() {
				try {
					MimeMessage message = new MimeMessage(session);
					message.addFrom(InternetAddress.parse(emailFrom));
					// InternetAddress.parse accepts a comma-separated list, so the recipient
					// property may hold several addresses.
					message.addRecipients(Message.RecipientType.TO,
							InternetAddress.parse(emailTo));
					message.setSubject(subject);
					message.setSentDate(new PersistenceCalendar().getTime());
					message.setContent(html.toString(), "text/html");
					Transport.send(message);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		};
		mailSender.start();
	}
}
