/*
 * Checks that contact messages from the website are mailed through a local GreenMail SMTP server,
 * which the class starts once before its test and stops afterwards, and that of two messages sent
 * only the one without an HTML link in its body arrives.
 */
package co.obvanex.model.utils.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import co.obvanex.testsupport.TestWorkDir;

public class MailHelperTest {

	private static GreenMail smtp;

	@BeforeClass
	public static void start() {
		smtp = TestWorkDir.startMailServer();
	}

	@AfterClass
	public static void stop() {
		smtp.stop();
	}

	@Test
	public void aContactMessageFromTheWebsiteIsSentAndSpamIsDropped() throws Exception {
		MailHelper.sendEmailFromWebsite("shop@shop.example", "Spam", "buy", "Question: <a href='x'>buy</a>", "spammer@mail.example", null, null);
		MailHelper.sendEmailFromWebsite("shop@shop.example", "Opening hours", "When do you open?", "When do you open?", "customer@mail.example", null, null);

		assertTrue(smtp.waitForIncomingEmail(20000, 1));
		// Waiting after the first delivery gives a second message time to arrive, so the count of
		// one also shows that the link message was not sent a moment later.
		Thread.sleep(1000);
		assertEquals(1, smtp.getReceivedMessages().length);
		assertEquals("Opening hours", smtp.getReceivedMessages()[0].getSubject());
		// The sender is the visitor's address passed to sendEmailFromWebsite, not the shop's
		// address.
		assertEquals("customer@mail.example", smtp.getReceivedMessages()[0].getFrom()[0].toString());
		assertTrue(GreenMailUtil.getBody(smtp.getReceivedMessages()[0]).contains("When do you open?"));
	}
}
