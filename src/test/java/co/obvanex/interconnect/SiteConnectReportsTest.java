package co.obvanex.interconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;

import org.junit.Test;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import co.obvanex.testsupport.TestWorkDir;

/**
 * The management reports the back office schedules in ic.ini (reports, weekday, time, e-mail)
 * as the interconnect's timer runs them, mailed through a local SMTP server.
 */
public class SiteConnectReportsTest {

	@Test
	public void dueReportsAreMailedOnceTillTheirNextDay() throws Exception {
		GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort()).withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		smtp.start();
		try {
			// the test server's jars register their own mail handlers; the program sends through the javax ones
			MailcapCommandMap mailcap = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
			mailcap.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
			mailcap.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
			System.setProperty("mail.smtp.host", "127.0.0.1");
			System.setProperty("mail.smtp.port", "" + smtp.getSmtp().getPort());
			String today = new SimpleDateFormat("EEEE", Locale.ENGLISH).format(new Date());
			TillDir.write(TestWorkDir.createFirebird("IR"), "DEMO", "Reports=Weekly Sales Report by Site", "Day=" + today, "Time=0000",
					"Email=manager@shop.example");
			SiteConnect sc = new SiteConnect(false, null);
			sc.open();

			sc.runScheduledReports();
			assertTrue(smtp.waitForIncomingEmail(30000, 1));
			int mails = smtp.getReceivedMessages().length;
			assertEquals("manager@shop.example", smtp.getReceivedMessages()[0].getAllRecipients()[0].toString());
			assertTrue(smtp.getReceivedMessages()[0].getSubject().startsWith("Weekly Management Reports"));

			sc.runScheduledReports();
			Thread.sleep(2000);
			assertEquals(mails, smtp.getReceivedMessages().length);
		} finally {
			smtp.stop();
		}
	}
}
