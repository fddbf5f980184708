/*
 * Checks the bytes the customer display receives on COM3. Each writeText selects the display with
 * ESC = 2, clears it and sends two 20-column lines, and opening a display sends a welcome screen
 * whose clear command depends on the configured display type.
 */
package co.obvanex.drivers;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import co.obvanex.persistence.PersistenceManager;

public class PoSCustomerDisplayTest {

	static PersistenceManager pm;

	@BeforeClass
	public static void start() throws Exception {
		pm = TillSale.start("display");
	}

	@Before
	public void emptyPort() throws Exception {
		// Both tests compare the whole of COM3.out, so it is deleted before each one to drop bytes
		// left by the other.
		Files.deleteIfExists(new File("comm/COM3.out").toPath());
	}

	static final int[] SELECT_DISPLAY = { 0x1b, 0x3d, 2 }; // ESC = 2

	@Test
	public void twoLinesOfTheTwentyColumnDisplay() throws Exception {
		PoSCustomerDisplay display = new PoSCustomerDisplay(new PoSCommPort(pm, PoSCommPort.TYPE_CUSTOMER_DISPLAY));
		display.writeText("Large Ceramic Coffee Mug x 2", "Total: \u00a39.00");
		// With a float the amount is right-aligned: Tea Towel padded to 13 columns plus 3.25
		// right-aligned in 7 fill the 20.
		display.writeText("Tea Towel", 3.25f);
		display.getSerialPort().close();
		// the default lines on opening, then each line cut or padded to 20 columns and kept to letters,
		// digits, spaces, full stops and commas; a DigiPOS display is cleared by FF (0C)
		assertArrayEquals(new EscPoSPrinterTest.Bytes().b(SELECT_DISPLAY).b(SELECT_DISPLAY).b(0x0c).t("Welcome to          " + "Demo Shop           ")
				.b(SELECT_DISPLAY).b(SELECT_DISPLAY).b(0x0c).t("Large Ceramic Coffee" + "Total 9.00          ")
				.b(SELECT_DISPLAY).b(0x0c).t("Tea Towel    " + "   3.25").toByteArray(), TillSale.sent("COM3"));
	}

	@Test
	public void anEloDisplayIsClearedByItsOwnCommand() throws Exception {
		pm.getSystemOption().setValueForPath("[ConfigurationOptions, CustomerDisplay, UseCustomerDisplay]", "ELO");
		try {
			new PoSCustomerDisplay(new PoSCommPort(pm, PoSCommPort.TYPE_CUSTOMER_DISPLAY));
		} finally {
			// Restored in finally because the options are shared with the other test in this
			// class.
			pm.getSystemOption().setValueForPath("[ConfigurationOptions, CustomerDisplay, UseCustomerDisplay]", "Y");
		}
		assertArrayEquals(new EscPoSPrinterTest.Bytes().b(SELECT_DISPLAY).b(SELECT_DISPLAY).b(0x1f, 0x0c, 0x14, 0x11).t("Welcome to          Demo Shop           ")
				.toByteArray(), TillSale.sent("COM3"));
	}
}
