package co.obvanex.model.website.utils;

import java.io.Serializable;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * An HTML e-mail, sent through javax.mail by the SMTP host given to send. Subclasses set the
 * sender and recipients (comma separated addresses) in from and to.
 */
public class HtmlMail implements Serializable {

	private static final long serialVersionUID = 1L;

	protected String from = null;
	protected String to = null;
	protected String subject = "";
	protected String htmlBody = "";

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setHtmlBody(String htmlBody) {
		this.htmlBody = htmlBody;
	}

	/**
	 * Returns an empty string when the mail was handed to the host, else the reason it was not.
	 */
	public String send(String smtpHost) {
		Properties properties = new Properties();
		properties.put("mail.smtp.host", smtpHost);
		try {
			MimeMessage message = new MimeMessage(Session.getInstance(properties));
			if (from != null) message.setFrom(new InternetAddress(from));
			if (to != null) message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
			message.setSubject(subject, "UTF-8");
			message.setContent(htmlBody == null ? "" : htmlBody, "text/html; charset=UTF-8");
			Transport.send(message);
			return "";
		} catch (MessagingException e) {
			return "" + e.getMessage();
		}
	}
}
