package co.obvanex.drivers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Enumeration;

import javax.comm.CommPortIdentifier;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import co.obvanex.persistence.PersistenceManager;

public class EscPoSPrinterTest {

	static PersistenceManager pm;

	@BeforeClass
	public static void start() throws Exception {
		pm = TillSale.start("escpos");
	}

	@Before
	public void emptyPort() throws Exception {
		Files.deleteIfExists(new File("comm/COM1.out").toPath());
	}

	/** Bytes as a printer receives them: ints as bytes, text as its characters with the pound sign as code 156. */
	static class Bytes extends ByteArrayOutputStream {
		Bytes b(int... bytes) {
			for (int x : bytes)
				write(x);
			return this;
		}

		Bytes t(String text) {
			for (char c : text.toCharArray())
				write(c == '\u00a3' ? 156 : c);
			return this;
		}

		Bytes n(int x, int times) {
			for (int i = 0; i < times; i++)
				write(x);
			return this;
		}
	}

	/** a line of the 40 column receipt: two spaces, the text, the amount right-aligned in 9 columns */
	static String line(String text, String amount) {
		return String.format("  %-31s%9s\n", text, amount);
	}

	static final int[] SELECT_PRINTER = { 0x1b, 0x3d, 1 }; // ESC = 1
	static final int[] FEED_AND_CLEAR = { 0x1b, 0x4a, 35, 0x1b, 0x3d, 1 }; // ESC J 35, then the port is reopened and the printer selected

	@Test
	public void receiptOfASmallSale() throws Exception {
		EscPoSPrinter printer = new EscPoSPrinter(new PoSCommPort(pm, PoSCommPort.TYPE_RECEIPT_PRINTER), pm);
		TillSale.printReceipt(pm, printer);
		printer.getPosSerialPort().close();

		String dashes = "----------------------------------------";
		Bytes expected = new Bytes().b(SELECT_PRINTER).b(0x10, 0x05, 2, 0x1b, 0x40) // DLE ENQ 2 clears an error, ESC @ resets
				.b(FEED_AND_CLEAR)
				// the boxed heading: line spacing 18, centred, unidirectional, double height and width
				.b(0x1b, 0x33, 18, 0x1b, 0x61, 1, 0x1b, 0x55, 1, 0x1b, 0x21, 0x30)
				.b(0xda).n(0xc4, 11).b(0xbf, 10)
				.b(0xb3).t(" DEMO SHOP ").b(0xb3, 10)
				.b(0x1b, 0x21, 0x20, 0xb3).t("  Retail   ").b(0xb3, 10) // double width only
				.b(0x1b, 0x21, 0x30, 0xc0).n(0xc4, 11).b(0xd9)
				.b(0x1b, 0x21, 0, 0x1b, 0x55, 0, 10)
				.t("1 High Street\nNewtown\nNT1 1AA\n\n").n(10, 4)
				.b(0x1b, 0x21, 0x10).t("Thank you for shopping with us").b(0x1b, 0x21, 0).n(10, 5) // promotion, double height
				.t("Fri, Jul 14, 2017 02:40:00\n")
				// the document's barcode: smoothing, centred, height 35, width 2, text below in the small font, CODE39
				.b(FEED_AND_CLEAR).b(0x1d, 0x62, 1, 0x1b, 0x61, 1, 0x1d, 0x68, 35, 0x1d, 0x77, 2, 0x1d, 0x48, 2, 0x1d, 0x66, 1)
				.b(0x1d, 0x6b, 4).t("R000000042").b(0, 0x1b, 0x0c, 0x1d, 0x62, 0).b(SELECT_PRINTER).n(10, 4)
				// the lines, in the 9x9 font from the left
				.b(0x1b, 0x21, 0, 0x1b, 0x61, 0).t(line("Blue Mug             x 2 @ 4.50", "\u00a39.00"))
				.b(0x1b, 0x21, 0, 0x1b, 0x61, 0).t(line("Tea Towel", "\u00a33.25"))
				// the totals
				.b(FEED_AND_CLEAR).t("  " + dashes + "\n").t(line("3 Items Purchased", "\u00a312.25")).b(10)
				.b(0x1b, 0x55, 1, 0x1b, 0x21, 0x10).t(line("TOTAL", "\u00a312.25")).b(0x1b, 0x55, 0, 0x1b, 0x21, 0).t("  " + dashes + "\n")
				.t(line("Cash", "\u00a320.00")).b(FEED_AND_CLEAR)
				.b(FEED_AND_CLEAR).t(line("Incl. VAT", "\u00a32.04")).b(FEED_AND_CLEAR)
				.b(0x1b, 0x61, 1).n(10, 3).t("Goods may be returned within 28 days\nwith this receipt\n").b(FEED_AND_CLEAR)
				.b(SELECT_PRINTER).b(0x1b, 0x70, 0, 25, 250) // ESC p 0: pulse the drawer pin 50 ms on, 500 ms off
				.b(SELECT_PRINTER).b(0x1d, 0x56, 0x42, 0); // GS V 66 0: feed and cut
		assertArrayEquals(expected.toByteArray(), TillSale.sent("COM1"));
	}

	@Test
	public void aSecondHeadingLineLongerThanTheFirstIsPrinted() throws Exception {
		String heading2 = "[ConfigurationOptions, Printer, ReceiptOptions, BoxedHeadingLine2]";
		String retail = pm.getSystemOption().getValue(heading2);
		pm.getSystemOption().setValueForPath(heading2, "Retail and Gifts");
		EscPoSPrinter printer = new EscPoSPrinter(new PoSCommPort(pm, PoSCommPort.TYPE_RECEIPT_PRINTER), pm);
		try {
			printer.writeStamp(TillSale.WHEN, false, "R", 42, null, null, null, 1030);
		} finally {
			pm.getSystemOption().setValueForPath(heading2, retail);
			printer.getPosSerialPort().close();
		}
		assertTrue(new String(TillSale.sent("COM1"), "ISO-8859-1").contains("\u00b3Retail and Gifts\u00b3\n"));
	}

	/** The bytes writeStamp sends with receiptheader.bmp holding the image */
	static byte[] headerSent(BufferedImage image) throws Exception {
		Files.deleteIfExists(new File("comm/COM1.out").toPath());
		File bmp = new File("receiptheader.bmp");
		ImageIO.write(image, "bmp", bmp);
		EscPoSPrinter printer = new EscPoSPrinter(new PoSCommPort(pm, PoSCommPort.TYPE_RECEIPT_PRINTER), pm);
		try {
			printer.writeStamp(TillSale.WHEN, false, "R", 42, null, null, null, 1030);
		} finally {
			bmp.delete();
			printer.getPosSerialPort().close();
		}
		return TillSale.sent("COM1");
	}

	/** the printer reset (SELECT_PRINTER, DLE ENQ 2, ESC @, FEED_AND_CLEAR), then GS v 0 0 with the size xL xH (bytes a row) yL yH (rows) */
	static Bytes rasterImage(int bytesARow, int rows) {
		return new Bytes().b(SELECT_PRINTER).b(0x10, 0x05, 2, 0x1b, 0x40).b(FEED_AND_CLEAR).b(0x1d, 0x76, 0x30, 0, bytesARow % 256, bytesARow / 256, rows % 256, rows / 256);
	}

	@Test
	public void aReceiptHeaderBitmapIsPrintedAsARasterImage() throws Exception {
		BufferedImage image = new BufferedImage(10, 2, BufferedImage.TYPE_INT_RGB);
		image.getGraphics().fillRect(0, 0, 10, 2); // white
		image.setRGB(0, 0, 0);
		image.setRGB(9, 1, 0);
		assertArrayEquals(rasterImage(2, 2).b(0x80, 0, 0, 0x40).toByteArray(), headerSent(image)); // rows padded to whole bytes
	}

	@Test
	public void aOneBitOrGrayscaleLogoIsPrinted() throws Exception {
		BufferedImage logo = new BufferedImage(8, 1, BufferedImage.TYPE_BYTE_BINARY); // one band, samples 0 (black) and 1 (white)
		logo.getRaster().setSample(1, 0, 0, 1);
		logo.getRaster().setSample(2, 0, 0, 1);
		assertArrayEquals(rasterImage(1, 1).b(0x9f).toByteArray(), headerSent(logo));
		BufferedImage gray = new BufferedImage(8, 1, BufferedImage.TYPE_BYTE_GRAY); // one band, 0 black to 255 white
		gray.getRaster().setSample(0, 0, 0, 255);
		assertArrayEquals(rasterImage(1, 1).b(0x7f).toByteArray(), headerSent(gray));
	}

	@Test
	public void aLogo300DotsTallIsSentAs300Rows() throws Exception {
		BufferedImage image = new BufferedImage(8, 300, BufferedImage.TYPE_INT_RGB);
		image.getGraphics().fillRect(0, 0, 8, 300);
		assertArrayEquals(rasterImage(1, 300).n(0, 300).toByteArray(), headerSent(image)); // yL 44, yH 1
	}

	@Test
	public void aTextTheDeviceFailsToTakeIsReportedAsAnError() throws Exception {
		EscPoSPrinter printer = new EscPoSPrinter(new PoSCommPort(pm, PoSCommPort.TYPE_RECEIPT_PRINTER), pm);
		printer.getPosSerialPort().setOutputStream(new OutputStream() {
			public void write(int b) throws IOException {
				throw new IOException("the device took nothing");
			}
		});
		try {
			printer.writeLineWithSpecialCharacters("Blue Mug");
			fail("the text the device did not take was taken as sent");
		} catch (IOException e) {
			// the caller learns the receipt was not printed
		} finally {
			printer.getPosSerialPort().close();
		}
	}

	@Test
	public void aPrinterPortHeldByAnotherApplicationIsReported() throws Exception {
		SerialPort held = null;
		for (Enumeration<?> e = CommPortIdentifier.getPortIdentifiers(); e.hasMoreElements();) {
			CommPortIdentifier port = (CommPortIdentifier) e.nextElement();
			if (port.getName().equals("COM1"))
				held = port.open("Another application", 0);
		}
		try {
			new PoSCommPort(pm, PoSCommPort.TYPE_RECEIPT_PRINTER);
			fail("the receipt printer's port was taken while another application held it");
		} catch (PortInUseException e) {
			// the till shows it and offers to retry (ExceptionManager.handleSerialPrinterException)
		} finally {
			held.close();
		}
	}

	@Test
	public void drawerKickThenWaitUntilThePrinterReportsItShut() throws Exception {
		EscPoSPrinter printer = new EscPoSPrinter(new PoSCommPort(pm, PoSCommPort.TYPE_RECEIPT_PRINTER), pm);
		assertTrue(printer.drawerKick());
		assertTrue(printer.isAwatingDrawerClose());
		printer.waitForDrawerClose(); // the printer's drawer status (GS r 2) is 00, open, then 01, shut
		assertFalse(printer.isAwatingDrawerClose());
		printer.getPosSerialPort().close();
		assertArrayEquals(new Bytes().b(SELECT_PRINTER).b(0x1b, 0x70, 0, 25, 250).b(0x1d, 0x72, 2).b(0x1d, 0x72, 2).toByteArray(), TillSale.sent("COM1"));
	}

	@Test
	public void printerStatusErrors() throws Exception {
		File replies = new File("comm/COM1.replies");
		byte[] example = Files.readAllBytes(replies.toPath());
		try {
			// online (DLE EOT 1 gives 12), but the error status (DLE EOT 3) has bit 3 set: the auto cutter
			Files.write(replies.toPath(), "10 04 01 = 12\n10 04 03 = 1A\n".getBytes());
			assertPrinterError("auto paper cutter");
			// no answer within 3 s: the printer is offline
			Files.write(replies.toPath(), new byte[0]);
			assertPrinterError("Cannot communicate with the serial printer");
		} finally {
			Files.write(replies.toPath(), example);
		}
	}

	static void assertPrinterError(String message) throws Exception {
		EscPoSPrinter printer = new EscPoSPrinter(new PoSCommPort(pm, PoSCommPort.TYPE_RECEIPT_PRINTER), pm);
		try {
			printer.checkPrinterStatus();
			fail("no printer error");
		} catch (EscPoSPrinter.PrinterErrorException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		} finally {
			printer.getPosSerialPort().close();
		}
	}
}
