package co.obvanex.model.utils.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.JDialog;

import org.junit.BeforeClass;
import org.junit.Test;

import co.obvanex.drivers.PoSCommPort;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.testsupport.TestWorkDir;

public class PrintLabelThreadTest {

	static PersistenceManager pm;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("comm.ports", "COM1,COM2,COM3");
		TestWorkDir.copyExample("comm", "formats");
		// a wide form: its description field holds 46 characters
		String shelf = new String(Files.readAllBytes(new File("formats/labels/Shelf38x25.epl2").toPath()), "ISO-8859-1");
		Files.write(new File("formats/labels/Wide.epl2").toPath(), shelf.replace("V01,20", "V01,46").getBytes("ISO-8859-1"));
		pm = TestWorkDir.startLocal("labelrun");
	}

	static ArrayList rows() {
		Hashtable row = new Hashtable();
		row.put("DESCRIPTION", "Blue Mug");
		row.put("CODE", "MUG001");
		row.put("PRICE", 4.5f);
		row.put("NUM_LABELS", 2);
		ArrayList rows = new ArrayList();
		rows.add(row);
		return rows;
	}

	/**
	 * Runs the label printing thread that PoSCommPort.printLabels starts to its end, closing the
	 * message it shows on an error; what it sent to the label printer.
	 */
	static String printLabels() throws Exception {
		return printLabels("Shelf38x25.");
	}

	static String printLabels(String labelFormatName) throws Exception {
		Files.deleteIfExists(new File("comm/COM2.out").toPath());
		PoSCommPort.printLabels(null, pm, labelFormatName, rows(), 2, 0, null, 0, 0, 10);
		for (Thread t : Thread.getAllStackTraces().keySet())
			while (t instanceof PrintLabelThread && t.isAlive()) {
				t.join(200);
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing())
						w.dispose();
			}
		return new String(Files.readAllBytes(new File("comm/COM2.out").toPath()), "ISO-8859-1");
	}

	static final String SETUP = "FK\"GCFORM\"\nFK\"GCFORM\"\n" // delete the form
			+ "US1\n\nN\nI7,1,044\nD10\nS3\n" // status reporting on (answered by ACK), clear the buffer, UK characters, density, speed
			// the form, its x (?) and y (!) positions at 203 dpi, 203/300 of those written for 300 dpi
			+ "FS\"GCFORM\"\nV00,9,N,\"Price\"\nV01,20,N,\"Description1\"\nV02,20,N,\"Description2\"\nV03,2,N,\"CodePrefix\"\n"
			+ "V04,20,N,\"Code\"\nV05,20,N,\"Barcode\"\nV06,12,N,\"PriceAgain\"\nV07,20,N,\"Description1\"\nV08,20,N,\"Description2\"\n"
			+ "V09,4,N,\"CodePrefix\"\nV10,20,N,\"Code\"\nV11,20,N,\"CodeShort\"\n"
			+ "A6,3,0,2,1,1,N,V01\nA6,16,0,2,1,1,N,V02\nB6,33,0,1,2,4,50,N,V05\nA6,74,0,1,1,1,N,V04\nA101,74,0,4,1,1,N,V00\nFE\nFR\"GCFORM\"\n";

	/** a label's 12 variables (the description cut at the form's 20 characters, # is the printer's pound sign), then P1 */
	static final String LABEL = "?\n   # 4.50\nBlue Mug            \n                    \nMU\nG001\nMUG001\n# 4.50\n"
			+ "Blue Mug            \n                    \n  MU\nG001\nMUG001\nP1\n";

	@Test
	public void eachLabelIsAcknowledged() throws Exception {
		assertEquals(SETUP + LABEL + LABEL + "JF\n", printLabels());
		assertEquals("-1", pm.getSystemPreferences().getValue("LastLabelPrintRunErrorLine"));
	}

	@Test
	public void aWideFormPrintsAShortDescription() throws Exception {
		String sent = printLabels("Wide.");
		assertEquals("-1", pm.getSystemPreferences().getValue("LastLabelPrintRunErrorLine"));
		// the description fills its two lines of 46 characters
		assertTrue(sent, sent.contains("\n" + String.format("%-46s", "Blue Mug") + "\n" + String.format("%46s", "") + "\n"));
	}

	@Test
	public void aLabelNotAcknowledgedStopsTheRunWhereItCanResume() throws Exception {
		File replies = new File("comm/COM2.replies");
		byte[] example = Files.readAllBytes(replies.toPath());
		try {
			// the printer acknowledges its first label, then answers NAK
			Files.write(replies.toPath(), "55 53 31 0A = 06\n46 45 0A = 13 11\n50 31 0A = 06 | 15\n".getBytes());
			// the printer is reset (^@) and the run ended (JF); the next run resumes after the one label confirmed
			assertEquals(SETUP + LABEL + LABEL + "^@\nJF\n", printLabels());
			assertEquals("1", pm.getSystemPreferences().getValue("LastLabelPrintRunErrorLine"));
		} finally {
			Files.write(replies.toPath(), example);
		}
	}
}
