/*
 * Checks the JavaPOS printing path by reading the call records that the devices leave in text
 * files named after each logical device, one call per line. One test claims the cash drawer from a
 * second control, so the printer's first drawerKick returns false and a later one succeeds once
 * the drawer is released. The other test prints the shared example sale and compares the printer's
 * and the drawer's whole call sequences, from open and claim through to release and close. Both
 * tests override displayMessage to throw, so any message the printer tries to show fails the test.
 */
package co.obvanex.drivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import jpos.CashDrawer;

import co.obvanex.persistence.PersistenceManager;

public class JavaPosPrinterTest {

	static PersistenceManager pm;

	@BeforeClass
	public static void start() throws Exception {
		pm = TillSale.start("javapos");
		// Set once for the whole class before any test runs; nothing here resets it.
		pm.getSystemOption().setValueForPath("[ConfigurationOptions, ReceiptPrinterSettings, UseJavaPosPrinter]", "Y");
	}

	static List<String> calls(String device) throws Exception {
		// Read as UTF-8 so the pound sign in the amounts compares as a single character.
		return Files.readAllLines(new File(device + ".txt").toPath(), StandardCharsets.UTF_8);
	}

	/** a printNormal call on the receipt station (2) as the device's record shows it, ESC as \x1b */
	static String print(String data) {
		// For example, print("ESC|2lF") gives printNormal(2, "\x1b|2lF"), and a trailing newline
		// shows as \x0a inside the quotes.
		return "printNormal(2, \"" + data.replace("ESC", "\\x1b").replace("\n", "\\x0a") + "\")";
	}

	static String line(String text, String amount) {
		// Unlike the ESC/POS test's line, no newline is added; callers append one where the
		// printer sends it, so TOTAL is padded to 31 columns and the amount right-aligned in 9
		// with nothing after.
		return String.format("  %-31s%9s", text, amount);
	}

	@Test
	public void theDrawerIsKickedAgainOnceAnotherControlHasReleasedIt() throws Exception {
		// No serial port is passed, so this drawerKick is expected to work through the JavaPOS
		// cash drawer alone.
		JavaPosPrinter printer = new JavaPosPrinter(null, pm) {
			public void displayMessage(String message) {
				throw new AssertionError(message);
			}
		};
		// Deleting the drawer's record first means the later contains check sees only calls made
		// in this test.
		Files.deleteIfExists(new File("IRCashdrawer.txt").toPath());
		CashDrawer other = new CashDrawer();
		other.open("IRCashdrawer");
		// While this second control holds the claim, the printer's first kick finds the drawer
		// taken.
		other.claim(0);
		try {
			assertFalse(printer.drawerKick()); // claimed by the other control for a moment
		} finally {
			// Released and closed in finally, so a failing assertion does not leave the drawer
			// claimed for the next kick or the other test.
			other.release();
			other.close();
		}
		try {
			assertTrue(printer.drawerKick());
			assertTrue(calls("IRCashdrawer").contains("openDrawer()"));
		} finally {
			// cashDrawerPresent is static and shared by every JavaPosPrinter, so it is set back to
			// true for the other test in this class.
			JavaPosPrinter.cashDrawerPresent = true;
			Files.deleteIfExists(new File("IRCashdrawer.txt").toPath());
		}
	}

	@Test
	public void theReceiptOfASmallSaleAsJavaPosCalls() throws Exception {
		JavaPosPrinter printer = new JavaPosPrinter(new PoSCommPort(pm, PoSCommPort.TYPE_RECEIPT_PRINTER), pm) {
			public void displayMessage(String message) {
				throw new AssertionError(message);
			}
		};
		// Opening and claiming before printing, and releasing after, give the open, claim(1000)
		// and enable entries at the start of the record and the disable, release and close at its
		// end.
		printer.openAndClaimPosPrinter();
		TillSale.printReceipt(pm, printer);
		printer.releaseAndClosePrinter();
		printer.getPosSerialPort().close();

		String dashes = "----------------------------------------";
		// In the expected sequence, this call comes before each item, total and payment line.
		String charset = "setCharacterSet(999)";
		assertEquals(Arrays.asList("open(\"IRPrinter\")", "claim(1000)", "setDeviceEnabled(true)",
				// the header: ESC|cA centres, ESC|3C is double height, ESC|nlF feeds n lines
				print("ESC|cAESC|3C DEMO SHOP \n"), print("ESC|cAESC|3C  Retail   \n"), print("ESC|2lF"),
				print("ESC|cA1 High Street\n"), print("ESC|cANewtown\n"), print("ESC|cANT1 1AA\n"), print("ESC|2lF"),
				print("ESC|cAESC|3CThank you for shopping with us\n"), print("ESC|1lF"),
				print("ESC|cAFri, Jul 14, 2017 02:40:00\n"), print("ESC|1lF"),
				// CODE39 (108), 50 dots high, 120 wide, centred (-2), its text below (-13)
				"printBarCode(2, \"R000000042\", 108, 50, 120, -2, -13)", print("ESC|1lF"),
				// the lines in the normal font (ESC|N)
				print("ESC|N"), charset, print(line("Blue Mug             x 2 @ 4.50", "\u00a39.00") + "\n"),
				print("ESC|N"), charset, print(line("Tea Towel", "\u00a33.25") + "\n"),
				// the totals
				print("ESC|1lF"), print("  " + dashes + "ESC|1lF"), charset, print(line("3 Items Purchased", "\u00a312.25")), print("ESC|1lF"),
				print("ESC|1lF"), charset, print("ESC|3C" + line("TOTAL", "\u00a312.25")), print("ESC|1lF"), print("ESC|N"),
				print("  " + dashes), print("ESC|1lF"), charset, print(line("Cash", "\u00a320.00")), print("ESC|1lF"), print("ESC|2lF"),
				print("ESC|2lF"), charset, print(line("Incl. VAT", "\u00a32.04")), print("ESC|1lF"), print("ESC|2lF"),
				// the terms wrapped to the 42 characters of a receipt line, centred
				print("ESC|cAGoods may be returned within 28 days with\n"), print("ESC|cAthis receipt\n"), print("ESC|1lF"),
				// feed 4 lines and cut 95% across
				print("ESC|4lF"), "cutPaper(95)", "setDeviceEnabled(false)", "release()", "close()"), calls("IRPrinter"));
		// The drawer keeps its own record with its own open, claim, enable, openDrawer, disable,
		// release and close, separate from the printer's.
		assertEquals(Arrays.asList("open(\"IRCashdrawer\")", "claim(1000)", "setDeviceEnabled(true)", "openDrawer()", "setDeviceEnabled(false)", "release()",
				"close()"), calls("IRCashdrawer"));
	}
}
