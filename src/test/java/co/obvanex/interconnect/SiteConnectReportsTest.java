/*
 * Puts one report in ic.ini for today's weekday at midnight and calls the in-process SiteConnect's
 * scheduled-report run twice against a local SMTP server. The first run must mail the report to
 * the configured recipient. The second run on the same day must add no message.
 */
package co.obvanex.interconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;


import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;

import co.obvanex.testsupport.TestWorkDir;

/**
 * The management reports the back office schedules in ic.ini (reports, weekday, time, e-mail)
 * as the interconnect's timer runs them, mailed through a local SMTP server.
 */
public class SiteConnectReportsTest {

	@Test
	public void dueReportsAreMailedOnceTillTheirNextDay() throws Exception {
		GreenMail smtp = TestWorkDir.startMailServer();
		try {
			// The weekday is formatted in English so that the Day= entry matches today whatever
			// the machine's default language is.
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
			// No mail is expected here, so there is nothing to wait for, and a fixed pause gives a
			// second mail time to arrive before the count is compared.
			Thread.sleep(2000);
			assertEquals(mails, smtp.getReceivedMessages().length);
		} finally {
			smtp.stop();
		}
	}
}
