/*
 * Sends email over an authenticated SMTP session using JavaMail, and each send runs on a newly
 * started background thread, so callers return before delivery and never see a delivery failure.
 * Every sender builds Properties that fall back to the JVM system properties, overrides the SMTP
 * host, turns on auth, and supplies the fixed user and password through an Authenticator. The
 * senders differ in the message they assemble. One sends a single HTML body with address
 * fallbacks, one sends a plain-text/HTML alternative with optional inline header and footer
 * images, and two send an HTML notice followed by file attachments. sendMail reads a local
 * configuration file to build its subject and an optional config dump, stamps a log, then hands
 * off to sendMessage.
 */
package co.obvanex.model.utils.helpers;

import co.obvanex.model.website.WebSite;
import co.obvanex.persistence.SystemOption;
import co.obvanex.persistence.utils.PersistenceCalendar;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Properties;
import java.util.Vector;

import javax.activation.CommandMap;
import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.activation.MailcapCommandMap;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Suppresses the warning for the raw Vector parameter taken by sendReportsByEmail.
 */
@SuppressWarnings("rawtypes")
public class MailHelper implements Serializable {

	private static final long serialVersionUID = 915586089213156285L;

	/** the mail server; the JavaMail setting mail.smtp.host (and mail.smtp.port) of the JVM points it elsewhere */
	public static final String FIXED_SMTP_HOST = System.getProperty("mail.smtp.host", "smtp.vendor.example");
	public static final String FIXED_SMTP_USER = "SMTP_USER_PLACEHOLDER";
	public static final String FIXED_SMTP_PASS = "SMTP_PASSWORD_PLACEHOLDER";
	public static final String FIXED_SMTP_FROM = "mail@vendor.example";
	public static final String FIXED_SMTP_TO = "websupport@vendor.example";
	public static final String FIXED_SMTP_TO1 = "support@vendor.example";
	
	/**
	 * Set only by the constructor; the static senders take any WebSite they need as a parameter
	 * instead.
	 */
	WebSite website = null;

	public MailHelper(WebSite w) {
		website = w;
	}
	
	/**
	 * Short form that sends through the default host and sender to FIXED_SMTP_TO1.
	 */
	public static void sendMessage(final StringBuffer html, final String subject) {
		sendMessage(FIXED_SMTP_HOST, FIXED_SMTP_FROM, FIXED_SMTP_TO1, html, subject);
	}

	/**
	 * A null or blank host, sender or recipient falls back to FIXED_SMTP_HOST, FIXED_SMTP_FROM and
	 * FIXED_SMTP_TO respectively. The method returns as soon as the thread starts, and any error
	 * is only printed to stderr.
	 */
	public static void sendMessage(String host, final String emailFrom, final String emailTo, final StringBuffer html,
			final String subject) {
		if (host == null || host.trim().equals("")) {
			host = FIXED_SMTP_HOST;
		}

		// The system properties act as defaults, so other mail.* settings of the JVM still reach
		// the session. The two puts below override only the host and auth.
		Properties mailProps = new Properties(System.getProperties());

		mailProps.put("mail.smtp.host", host);
		mailProps.put("mail.smtp.auth", "true");

		Authenticator auth = new Authenticator() {
			@Override
			public PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(FIXED_SMTP_USER, FIXED_SMTP_PASS);
			}
		};

		// A new Session is created on every call rather than being shared between sends.
		final Session session = Session.getInstance(mailProps, auth);

		Thread mailSender = new Thread() {
			@Override
			public void run() {
				try {
					MimeMessage message = new MimeMessage(session);

					String from = emailFrom;
					String to = emailTo;

					// The address defaults are resolved inside the thread, just before parsing.
					if (emailFrom == null || emailFrom.trim().equals("")) {
						from = FIXED_SMTP_FROM;
					}

					if (emailTo == null || emailTo.trim().equals("")) {
						to = FIXED_SMTP_TO;
					}

					message.addFrom(InternetAddress.parse(from));
					message.addRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
					message.setSubject(subject);
					message.setSentDate(new PersistenceCalendar().getTime());

					message.setContent(html.toString(), "text/html");

					// Throwable is caught below, so even errors raised here end the thread after
					// printing its stack trace, and nothing reaches the caller.
					Transport.send(message);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		};
		mailSender.start();
	}

	public static void sendEmailFromWebsite(final String emailAddress, final String subject, final String bodyContentText, final String bodyContentHTML,
			final String emailFrom, final String emailBCC, final String webSitePath) throws MessagingException {
		sendEmailFromWebsite(emailAddress, subject, bodyContentText, bodyContentHTML, emailFrom, emailBCC, webSitePath, null);
	}
	
	public static void sendEmailFromWebsite(final String emailAddress, final String subject, final String bodyContentText, final String bodyContentHTML,
			final String emailFrom, final String emailBCC, final String webSitePath, final WebSite website) throws MessagingException {

		// All four tests must hold before the mail is dropped. A body with a link like <a
		// href=...> but no "Question:" text is still sent. A dropped mail returns silently, and it
		// is logged only when a website is given.
		if (bodyContentHTML != null && bodyContentHTML.indexOf("href") > -1
				&& bodyContentHTML.indexOf("<") > -1 && bodyContentHTML.indexOf(">") > -1
				&& bodyContentHTML.indexOf("Question:") > -1) {
			if (website != null) website.writeToLog("Spam detected in contactus page, email cancelled: " + bodyContentHTML);
			return;
		}

		// Everything from here runs on the new thread, so the declared MessagingException is never
		// thrown by this method. Failures are caught and logged inside run.
		Thread mailSender = new Thread() {
			@Override
			public void run() {
				try {
					String smtpHost = FIXED_SMTP_HOST;

					Properties props = new Properties(System.getProperties());
					props.put("mail.smtp.host", smtpHost);
					props.put("mail.smtp.auth", "true");
					
					Authenticator auth = new Authenticator() {
						@Override
						public PasswordAuthentication getPasswordAuthentication() {
							return new PasswordAuthentication(FIXED_SMTP_USER, FIXED_SMTP_PASS);
						}
					};

					Session session = Session.getInstance(props, auth);

					// create a message
					MimeMessage msg = new MimeMessage(session);

					// set the from and to address
					InternetAddress from = new InternetAddress(emailFrom);
					// Each of these constructors takes one address, unlike the parse calls in
					// sendMessage.
					InternetAddress to = new InternetAddress(emailAddress);

					msg.setFrom(from);
					msg.addRecipient(Message.RecipientType.TO, to);

					if (emailBCC != null && !emailBCC.equals(emailAddress)) {
						InternetAddress bcc = new InternetAddress(emailBCC);
						msg.addRecipient(Message.RecipientType.BCC, bcc);
					}

					msg.setSubject(subject);

					Multipart mp = new MimeMultipart("alternative");

					String imageHdrTag = "";
					String text = bodyContentText;
					String imageFtrTag = "";

					// to adjust image header path and name : change file name exists and name section of html at imageHdrTag
					String imageHdrfile = webSitePath + "EmailHeaderPane.jpg";
					String imageFtrfile = webSitePath + "EmailFooterPane.jpg";

					// An img tag is emitted only for an image file that exists. Its cid must match
					// the Content-ID set on the matching inline part below, or the mail client
					// cannot resolve the image.
					if (webSitePath != null) {
						if ((new File(imageHdrfile)).exists()) {
							imageHdrTag = "<img src='cid:image.part.1@x.org' />";
						}
						if ((new File(imageFtrfile)).exists()) {
							imageFtrTag = "<img src='cid:image.part.2@x.org' />";
						}
					}

					String htmlString = "<html><head></head>"
							// html has an <img> tag referencing 1st image inserted into email
							+ "<body>"
							+ imageHdrTag
							+ "<br />"
							+ bodyContentHTML
							+ "<br />"
							+ imageFtrTag
							+ "</body></html>";

					// The HTML page and its inline images are grouped in a multipart/related, so
					// that the cid references resolve within the group.
					Multipart html_mp = new MimeMultipart("related");

					BodyPart bp3 = new MimeBodyPart();
					bp3.setContent(htmlString, "text/html");

					html_mp.addBodyPart(bp3);

					BodyPart bp4 = new MimeBodyPart();
					bp4.setText(text);

					// The plain-text part goes into the alternative first and the related HTML
					// group last, because MIME clients prefer the last alternative they can
					// render.
					mp.addBodyPart(bp4);

					// These existence checks repeat the earlier ones, so an image part is added
					// exactly when its tag was put into the HTML.
					if (webSitePath != null) {
						if ((new File(imageHdrfile)).exists()) {
							String cid = "image.part.1@x.org"; // some unique ID
							MimeBodyPart rel_bpi = new MimeBodyPart();
							FileDataSource ifds = new FileDataSource(imageHdrfile);
							rel_bpi.setFileName(ifds.getName());
							rel_bpi.setText("Image Header");
							rel_bpi.setDataHandler(new DataHandler(ifds));
							// The angle brackets are part of the Content-ID header syntax; the
							// cid: URL in the HTML omits them.
							rel_bpi.setHeader("Content-ID", "<" + cid + ">");
							rel_bpi.setDisposition("inline");
							html_mp.addBodyPart(rel_bpi);
						}

						if ((new File(imageFtrfile)).exists()) {
							String cid = "image.part.2@x.org"; // some unique ID
							MimeBodyPart rel_bpi = new MimeBodyPart();
							FileDataSource ifds = new FileDataSource(imageFtrfile);
							rel_bpi.setFileName(ifds.getName());
							rel_bpi.setText("Image Footer");
							rel_bpi.setDataHandler(new DataHandler(ifds));
							rel_bpi.setHeader("Content-ID", "<" + cid + ">");
							rel_bpi.setDisposition("inline"); // try also attachment
							html_mp.addBodyPart(rel_bpi);
						}
					}

					BodyPart alt_bp2 = new MimeBodyPart();
					alt_bp2.setContent(html_mp);
					mp.addBodyPart(alt_bp2);
					msg.setContent(mp);

					// Registers JavaMail's content handlers for these MIME types in the
					// process-wide default command map, so DataHandler can find a writer for the
					// text and multipart contents when the message is serialized during send.
					MailcapCommandMap mc = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
					mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
					mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
					mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
					mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
					mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
					CommandMap.setDefaultCommandMap(mc);

					if (website != null) {
						// The sender and recipient arrays are turned into Vectors only so they
						// print readably in the log line.
						website.writeToLog("Sending email titled '" + msg.getSubject() + "' from " + ArrayHelper.convertArrayToVector(msg.getFrom()) + " to " + 
								ArrayHelper.convertArrayToVector(msg.getAllRecipients()) + " using " + smtpHost);
					}
					
					Transport.send(msg);
					
					if (website != null) website.writeToLog("Email sent.");
					
				} catch (Exception e) {
					// The HTML body goes to stdout on failure, which lets the content of a lost
					// message be recovered from the console.
					System.out.println("email content: " + bodyContentHTML);
					e.printStackTrace();
					if (website != null) {
						website.writeToLog(e);
					}
				}
			}
		};
		mailSender.start();
	}

	/**
	 * Sends the HTML notice to emailAddress and blind-copies FIXED_SMTP_TO1. Each element of
	 * emailQueue must be a File; any other element causes a ClassCastException that is caught and
	 * printed, and the mail is not sent.
	 */
	public static void sendReportsByEmail(final String emailAddress, final Vector emailQueue, final StringBuilder emailLegend, final String weekDesc) {
		
		Thread mailSender = new Thread() {
			@Override
			public void run() {
				Transport transport = null;
				String smtpHost = FIXED_SMTP_HOST;
				
				try {
					Properties mailProps = new Properties(System.getProperties());

					mailProps.put("mail.smtp.host", smtpHost);
					mailProps.put("mail.smtp.auth", "true");
					
					Authenticator auth = new Authenticator() {
						@Override
						public PasswordAuthentication getPasswordAuthentication() {
							return new PasswordAuthentication(FIXED_SMTP_USER, FIXED_SMTP_PASS);
						}
					};

					Session session = Session.getInstance(mailProps, auth);
					
					MimeMessage message = new MimeMessage(session);
	
					message.setFrom(new InternetAddress(FIXED_SMTP_FROM));
					message.addRecipient(Message.RecipientType.TO, new InternetAddress(emailAddress));
					message.addRecipient(Message.RecipientType.BCC, new InternetAddress(FIXED_SMTP_TO1));
					// weekDesc is used both in the subject and in the body text.
					message.setSubject("Weekly Management Reports for Calendar " + weekDesc);
					
					String style = "<style type='text/css'>body {  font-family: Arial, Arial Greek, Helvetica, sans-serif; font-size: 11px; font-style: normal; line-height: 15px; font-weight: normal; color: #000000}</style>";
					String confid = "Confidentiality: This e-mail transmission is strictly confidential and intended solely for the addressee. "
							+ "It may contain privileged and confidential information and if you are not the intended recipient, "
							+ "you must not distribute or copy it. If you have received this e-mail in error please notify the sender and delete it immediately.";
					String foot = "Powered by Sample Vendor.";
					
					// create the message part 
					BodyPart messageBodyPart = new MimeBodyPart();
					
					// emailLegend is inserted as raw HTML, so any markup in it is rendered.
					messageBodyPart.setContent("<html><head>" + style +
							"</head><body>This is an automated email. Attached are your weekly management reports for Calendar " + weekDesc + 
							". Reports you have chosen to include are described below.<br />" +
							emailLegend + "<br /><br /><i>" + foot + "</i><br /><br /><br />" + confid + "</body></html>", "text/html");
					
					//Create a multipar message
					Multipart multipart = new MimeMultipart();
					
					//Set text message part
					multipart.addBodyPart(messageBodyPart);
					
					//Part two is attachment
					for (int i = 0; i < emailQueue.size(); i++) {
						
						// Attachments keep the order of emailQueue, and each is named by its
						// file's base name.
						messageBodyPart = new MimeBodyPart();
						DataSource source = new FileDataSource((File)emailQueue.get(i));
						messageBodyPart.setDataHandler(new DataHandler(source));
						messageBodyPart.setFileName(((File)emailQueue.get(i)).getName());
						multipart.addBodyPart(messageBodyPart);
					}
					//Send the compiled part
					message.setContent(multipart);
					Transport.send(message);
	            } catch(Exception me) {
	            	me.printStackTrace();
	            } finally {
	            	try {
					    if (null != transport)
					        transport.close();
					    } catch (MessagingException msge) {
					    }
	            }
			}
		};
		mailSender.start();
	}
	
	public static void sendEmailWithAttachment(String emailAddress, Vector<File> attachments, String subject, StringBuilder messageBody) {
		sendEmailWithAttachment(emailAddress, attachments, subject, messageBody, null);
	}
			
	/**
	 * Like sendReportsByEmail, but it takes a typed list of files and a caller-given subject. The
	 * BCC goes to the website's configured address when a website is given, and otherwise to
	 * FIXED_SMTP_TO1.
	 */
	public static void sendEmailWithAttachment(final String emailAddress, final Vector<File> attachments, final String subject, final StringBuilder messageBody, final WebSite website) {
		
		Thread mailSender = new Thread() {
			@Override
			public void run() {
				Transport transport = null;
				String smtpHost = FIXED_SMTP_HOST;
				
				try {
					Properties mailProps = new Properties(System.getProperties());

					mailProps.put("mail.smtp.host", smtpHost);
					mailProps.put("mail.smtp.auth", "true");
					
					Authenticator auth = new Authenticator() {
						@Override
						public PasswordAuthentication getPasswordAuthentication() {
							return new PasswordAuthentication(FIXED_SMTP_USER, FIXED_SMTP_PASS);
						}
					};

					Session session = Session.getInstance(mailProps, auth);
					
					MimeMessage message = new MimeMessage(session);
	
					message.setFrom(new InternetAddress(FIXED_SMTP_FROM));
					message.addRecipient(Message.RecipientType.TO, new InternetAddress(emailAddress));

					if (website == null) {
						message.addRecipient(Message.RecipientType.BCC, new InternetAddress(FIXED_SMTP_TO1));
					} else {
						message.addRecipient(Message.RecipientType.BCC, new InternetAddress(website.getEmailBCC()));
					}

					message.setSubject(subject);
					
					String style = "<style type='text/css'>body {  font-family: Arial, Arial Greek, Helvetica, sans-serif; font-size: 11px; font-style: normal; line-height: 15px; font-weight: normal; color: #000000}</style>";
					String confid = "Confidentiality: This e-mail transmission is strictly confidential and intended solely for the addressee. "
							+ "It may contain privileged and confidential information and if you are not the intended recipient, "
							+ "you must not distribute or copy it. If you have received this e-mail in error please notify the sender and delete it immediately.";
					String foot = "Powered by Sample Vendor.";
					
					// create the message part 
					BodyPart messageBodyPart = new MimeBodyPart();
					
					// messageBody is inserted as raw HTML between the automated-email line and the
					// footer.
					messageBodyPart.setContent("<html><head>" + style +
							"</head><body>This is an automated email.<br /><br />" +
							messageBody + "<br /><br /><i>" + foot + "</i><br /><br /><br />" + confid + "</body></html>", "text/html");
										
					//Create a multipar message
					Multipart multipart = new MimeMultipart();
					
					//Set text message part
					multipart.addBodyPart(messageBodyPart);
					
					//Part two is attachments
					for (File attachment: attachments) {
						messageBodyPart = new MimeBodyPart();
						DataSource source = new FileDataSource(attachment);
						messageBodyPart.setDataHandler(new DataHandler(source));
						messageBodyPart.setFileName(attachment.getName());
						multipart.addBodyPart(messageBodyPart);
					}
					//Send the compiled part
					message.setContent(multipart);
					Transport.send(message);
					
					// Success is logged only after Transport.send returns without throwing.
					if (website != null) {
						website.writeToLog("Email message sent to " + emailAddress);
					}
					
	            } catch(Exception me) {
	            	me.printStackTrace();
	            	if (website != null) {
	            		website.writeToLog(me);
	            	}
	            } finally {
	            	try {
					    if (null != transport)
					        transport.close();
					    } catch (MessagingException msge) {
					    }
	            }
			}
		};
		mailSender.start();
	}
	
	/**
	 * Stamps the customer log by default; use the five-argument form with noLog set to true to
	 * skip that.
	 */
	public static void sendMail(final String emailTo, final String subjectPrefix, final String content, final boolean includeConfig) throws IOException {
		sendMail(emailTo, subjectPrefix, content, includeConfig, false);
	}
	
	public static void sendMail(final String emailTo, final String subjectPrefix, String content, final boolean includeConfig, final boolean noLog) throws IOException {
		// The file is read from the working directory, so an IOException reaches the caller
		// synchronously, before anything is logged or sent.
		String configFile = FileHelper.readFileToString(new File("configuration.tex"));
		
		if (includeConfig) {
			// append the config file as a HTML text block
			String config = HTMLHelper.applyHTML(configFile.replace('<', '[').replace('>', ']'));
			content += "<br /><br /><b>Config:</b><br />";
			content += config;
		}
		
		// Both tokens come from the same config text. For example, with a prefix of "Error", a
		// company token of "ShopA" and a till token of "T1", the subject is "Error - ShopA / T1",
		// and the log file at the next line is "ShopA-T1.log".
		String subject = subjectPrefix + " - " + SystemOption.getConfigToken("name=\"Company Unique Name\"", configFile) + " / " + SystemOption.getConfigToken("name=\"Till Unique Name\"", configFile);
		String fileName = SystemOption.getConfigToken("name=\"Company Unique Name\"", configFile) + "-" + SystemOption.getConfigToken("name=\"Till Unique Name\"", configFile) + ".log";
		
		if (!noLog) {
			try {
				// A logging failure is printed but does not stop the email from being sent.
				FileHelper.stampCustomerLog(fileName, subject, content, null, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// content can be null here only when includeConfig is false, because the appends above
		// would otherwise turn it into a string starting with "null". A blank emailTo falls back
		// to FIXED_SMTP_TO inside sendMessage.
		MailHelper.sendMessage(MailHelper.FIXED_SMTP_HOST, MailHelper.FIXED_SMTP_FROM, emailTo, new StringBuffer(content == null ? "[no content]" : content), subject);
	}
	
}
