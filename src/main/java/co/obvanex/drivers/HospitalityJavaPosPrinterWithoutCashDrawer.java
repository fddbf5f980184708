/*
 * Drives a JavaPOS receipt printer for a till that has no cash drawer of its own. Receipt text,
 * headers, totals and barcodes go through the POSPrinter field as printNormal strings carrying
 * JavaPOS "ESC|" escape sequences, and writeStamp also writes through the PoSCommPort. Lines with
 * a right-hand amount come from the static getPrintableTextLine overloads, sized to the
 * MaxPrintWidth system option or to 55 columns, and the writeItemLine and writeTotals variants
 * return that text instead of printing it when suppressPrinting is set. The device must be opened
 * by openAndClaimPosPrinter or checkPrinterStatus, and claimed and enabled by
 * openAndClaimPosPrinter or initialise, before printing, and releaseAndClosePrinter undoes this.
 * The posPrinterOpen flag records the open state, and the prefix field carries an alignment or
 * font sequence between methods.
 */
package co.obvanex.drivers;

import co.obvanex.model.utils.helpers.JustifyString;
import co.obvanex.model.utils.helpers.NumberHelper;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.Transaction;
import co.obvanex.persistence.i18n;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TooManyListenersException;
import java.util.Vector;

import javax.comm.PortInUseException;
import javax.comm.UnsupportedCommOperationException;

import jpos.JposException;
import jpos.POSPrinter;

/**
 * Abstract only because displayMessage has to come from a subclass, which receives the
 * communication-failure messages this class reports.
 */
public abstract class HospitalityJavaPosPrinterWithoutCashDrawer extends EscPoSPrinter {

	/**
	 * Every constructor builds a new POSPrinter here, so openAndClaimPosPrinter only reaches its
	 * create-and-claim branch if this field becomes null.
	 */
	private POSPrinter posPrinter;
	/**
	 * Tracks opens made through openAndClaimPosPrinter, checkPrinterStatus and
	 * releaseAndClosePrinter.
	 */
	private boolean posPrinterOpen = false;
	/**
	 * Set to false by the constructors and read back by the two drawer getters; no method in this
	 * class sets it to true.
	 */
	private boolean posCashdrawerOpen = false;
	/**
	 * Mutable and static, so a change is seen by every instance; isCashDrawerPresent returns it.
	 */
	public static boolean cashDrawerPresent = true;

	/**
	 * Logical device name passed to POSPrinter.open; checkPrinterStatus opens the same name as a
	 * literal, so both must match the name configured for the JavaPOS service.
	 */
	public static final String posPrinterName = "IRHospitalityPrinter";

	/**
	 * The single ESC byte that every JavaPOS escape sequence in this class starts with, in the
	 * form escSequence + "|" + code.
	 */
	public static final byte str[] = { 0x1B };

	public static final String escSequence = new String(str);
	public static final String poundSign = "£"; // Pound sign
	public static final String euroSign = "€"; // Euro sign

	/**
	 * Takes a count in front of it, so escSequence + "|" + 2 + feedLine feeds two lines.
	 */
	public static final String feedLine = "lF"; // Feed and return to normal printing
	/**
	 * Sent before each item line so that a size set earlier, such as the double height of the
	 * totals line, does not carry over.
	 */
	public static final String normal = "N"; // reset print to normal size and
	// font
	public static final String singleHeightWidth = "1C"; // Set single height
	// and single width
	public static final String doubleHeight = "3C"; // Set fat double height and
	// original width
	public static final String doubleHeightDoubleWidth = "4C"; // Set double
	// height and
	// double width
	public static final String alignCentre = "cA";
	/**
	 * Used by writeBorderedLine when a line is double width but not double height.
	 */
	public static final String doubleWidthFont = "2C";
	public static final String feedAndCut = "10fP"; // Feed 10 lines then cut
	// the
	// paper
	public static final String underLine = "1uC";
	public static final String embededSeq = escSequence + "|9E";

	public static final String SELECT_9x9 = escSequence + new String(new char[] { 0x1e, 'F', 0 });
	public static final String SELECT_7x9 = escSequence + new String(new char[] { 0x1e, 'F', 1 });
	public static final String SELECT_11x9 = escSequence + new String(new char[] { 0x1e, 'F', 16 });

	/**
	 * Unlike the "|" codes above, these sequences are written as raw bytes to posSerialPort by
	 * writeStamp and not through printNormal.
	 */
	public static final String SELECT_POSITION_CENTRE = escSequence + new String(new char[] { 0x1d, 'a', 0x01, '1' });
	public static final String SELECT_POSITION_LEFT = escSequence + new String(new char[] { 0x1d, 'a', 0x00, '0' });
	public static final String SELECT_POSITION_RIGHT = escSequence + new String(new char[] { 0x1d, 'a', 0x02, '2' });

	public static final boolean VERBOSE = true;
	/**
	 * Width of the right-hand column that holds the currency symbol and amount; "£12345.67" just
	 * fits, and anything longer is printed as "INVALID!".
	 */
	public static final int MAX_AMOUNT_WIDTH_ON_RECEIPT = 9;

	/**
	 * print accepts these style codes but does not use them to change the output.
	 */
	public static final int FONT_STYLE_NORMAL = 0;
	public static final int FONT_STYLE_NARROW = 1;
	public static final int FONT_STYLE_DOUBLE_WIDTH = 2;
	public static final int FONT_STYLE_DOUBLE_HEIGHT = 3;
	public static final int FONT_STYLE_DOUBLE_WIDTH_AND_HEIGHT = 4;

	/**
	 * Size of the arrays filled by getSmallPrint and getRecLineChars; entries after the second in
	 * the printer's line-width list are dropped.
	 */
	public final int MAX_LINE_WIDTHS = 2; // We only want a max of 2 valid sizes.
	/**
	 * Same value as the JavaPOS receipt-station constant, so every printNormal call in this class
	 * targets the receipt station.
	 */
	public static final int PTR_S_RECEIPT = 2;
	public static final String poundStr = Integer.toHexString(0x9C);
	/**
	 * Used by getPrintableTextLine when the MaxPrintWidth option is missing or not positive.
	 */
	public final static int DEFAULT_PRINT_WIDTH = 55;

	public static String SERIAL_DRAWER_KICK = "xyz%%"; // kick using serial
	// port...

	private PoSCommPort posSerialPort;
	/**
	 * May be null; checkPrinterStatus, writeTotals and finalFeedAndCut test for that, but
	 * getPrintableTextLine calls it directly.
	 */
	protected PersistenceManager pm;
	/**
	 * Shared between methods: print clears it, writeTotals sets it to double height or centring,
	 * and lineWrapPrint prepends whatever it holds to every wrapped line.
	 */
	private String prefix = "";

	/**
	 * Passes a null printer to the three-argument constructor, which creates its own POSPrinter
	 * anyway.
	 */
	public HospitalityJavaPosPrinterWithoutCashDrawer(PoSCommPort posSerialPort, PersistenceManager pm) {
		this(posSerialPort, null, pm);
	}

	/**
	 * The assignment to pm reads the field itself, so pm stays null; checkPrinterStatus then
	 * returns true without touching the device, and writeTotals returns an empty string.
	 */
	public HospitalityJavaPosPrinterWithoutCashDrawer() {
		this.posSerialPort = null;
		this.pm = pm; // persistence manager
		posPrinter = new POSPrinter();
		posPrinterOpen = false;
		posCashdrawerOpen = false;
	}

	/**
	 * @param posSerialPort
	 * @param posPrinter
	 *            ignored, a new printer instance is always created
	 * @param pm
	 */
	public HospitalityJavaPosPrinterWithoutCashDrawer(PoSCommPort posSerialPort, POSPrinter posPrinter, PersistenceManager pm) {
		// A new instance is always created, so the posPrinter argument has no effect and two
		// drivers never share a device object.
		this.posPrinter = new POSPrinter();
		this.posSerialPort = posSerialPort;
		this.pm = pm;
		posPrinterOpen = false;
		posCashdrawerOpen = false;
		System.err.println("new posPrinter and cash drawer created");
	}

	/**
	 * Prints the item in place with no centring and the normal style code.
	 */
	public void print(String printItem, boolean lineFeed) throws IOException, PortInUseException,
			UnsupportedCommOperationException, TooManyListenersException, PoSCommPort.AppAlreadyRunningException {
		print(printItem, lineFeed, false, FONT_STYLE_NORMAL);
	}

	/**
	 * 
	 * @param printItem
	 *            Item to be printed
	 * @param lineFeed
	 *            true if you want to add new line, otherwise false
	 * @param centred
	 *            true if you want the content is centred
	 * @param fontStyle
	 *            one of the \u2018*_FONT_STYLE \u2019 constants (not used by this printer)
	 * 
	 * @throws IOException
	 * @throws UnsupportedCommOperationException
	 * @throws PortInUseException
	 * @throws TooManyListenersException
	 * @throws AppAlreadyRunningException
	 */
	public void print(String printItem, boolean lineFeed, boolean centred, int fontStyle) throws IOException,
			UnsupportedCommOperationException, PortInUseException, TooManyListenersException, PoSCommPort.AppAlreadyRunningException {
		// Cleared first so that a double-height or centring prefix left by writeTotals or
		// writeBorderedLine does not end up on this line.
		prefix = "";
		try {
			// The same character set is set again inside the static writer, so every write path
			// sets it before printing.
			posPrinter.setCharacterSet(999);
			if (centred) {
				// ESC|cA centres this line, giving escSequence + "|cA" + printItem.
				prefix += (escSequence + "|" + alignCentre);
			} else {
				prefix = "";
			}
			writeLineWithSpecialCharacters(prefix + printItem);
			if (lineFeed) {
				// Without this ESC|1lF feed the next write carries on along the same printed line,
				// unless printItem itself ends with a newline.
				posPrinter.printNormal(PTR_S_RECEIPT, escSequence + "|" + "1" + feedLine);
				System.out.println("");
			}

		} catch (JposException jpe) {
			// The JposException is only printed to stderr, so the caller cannot tell that nothing
			// was printed; the IO and comm exceptions declared by the method still propagate.
			jpe.printStackTrace();
		}
	}

	/**
	 * Prints a text file one line at a time through print with a line feed, in the chosen
	 * alignment, and echoes each line to standard output.
	 */
	public void writeFileContent(File file, boolean centered) throws IOException, UnsupportedCommOperationException, PortInUseException,
			TooManyListenersException, PoSCommPort.AppAlreadyRunningException {
		BufferedReader input = null;
		try {
			input = new BufferedReader(new FileReader(file));

			String line = null; // not declared within while loop
			/*
			 * readLine is a bit quirky : it returns the content of a line MINUS
			 * the newline. it returns null only for the END of the stream. it
			 * returns an empty String if two newlines appear in a row.
			 */
			int lineCount = 0;
			while ((line = input.readLine()) != null) {
				if (line.equals("")) {
					lineCount++;
				} else {
					lineCount = 0;
				}
				// lineCount is zero only after a non-empty line, so every empty line is dropped,
				// not just the repeated ones, while a line holding only spaces still prints.
				if (lineCount < 1) {
					print(line, true, centered, FONT_STYLE_NORMAL);
					System.out.println(line);
					// Two single-space lines follow such a line and leave blank room under it.
					if (line != null && line.contains("Please Sign Below")) {
						print(" ", true, centered, FONT_STYLE_NORMAL);
						print(" ", true, centered, FONT_STYLE_NORMAL);
					}
				}
			}
		} finally {
			// A failure while closing is ignored, but any exception raised while reading or
			// printing still leaves the method after the reader is closed.
			try {
				if (input != null) {
					// flush and close both "input" and its underlying
					// FileReader
					input.close();
				}
			} catch (IOException ex) {
			}
		}
	}

	/**
	 * Prints the date in the pattern below, the barcode, two feeds, the operator and table lines,
	 * a rule and two more feeds, all through JavaPOS.
	 */
	public void writeHeader(Date receiptDate, String barcodePrefix, int barcodeNumber, String tillOperator, String customerName) throws UnsupportedCommOperationException,
			PortInUseException, PoSCommPort.AppAlreadyRunningException, IOException, TooManyListenersException {

		try {
			SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM d, yyyy HH:mm:ss");
			String today = sdf.format(receiptDate);
			posPrinter.printNormal(PTR_S_RECEIPT, today + "\n");
			// Uses the one-argument writeBarcode, so there is no padding to 10 characters: prefix
			// "T" and number 42 give "T42".
			writeBarcode(barcodePrefix + barcodeNumber);
			posPrinter.printNormal(PTR_S_RECEIPT, escSequence + "|" + 1 + feedLine);
			posPrinter.printNormal(PTR_S_RECEIPT, escSequence + "|" + 1 + feedLine);
			posPrinter.printNormal(PTR_S_RECEIPT, "Served by: " + tillOperator + "\n");
			posPrinter.printNormal(PTR_S_RECEIPT, "Table: " + customerName + "\n");

			String sep = "------------------------------------------------------------------------------";
			// The rule is always 41 dashes, whatever MaxPrintWidth is set to.
			posPrinter.printNormal(PTR_S_RECEIPT, sep.substring(0, 41) + "\n");
			posPrinter.printNormal(PTR_S_RECEIPT, escSequence + "|" + 1 + feedLine);
			posPrinter.printNormal(PTR_S_RECEIPT, escSequence + "|" + 1 + feedLine);
		} catch (JposException jpe) {
			jpe.printStackTrace();
		}
	}

	/**
	 * Prints the amount, because hideAmount is false; the returned text is dropped.
	 */
	@Override
	public void writeItemLine(String desc, float amount, String currencySymbol) throws IOException, PortInUseException, UnsupportedCommOperationException,
			TooManyListenersException, PoSCommPort.AppAlreadyRunningException {
		writeItemLine(desc, amount, currencySymbol, false);
	}

	@Override
	public String writeItemLine(String desc, float amount, String currencySymbol, boolean hideAmount) throws IOException, PortInUseException,
			UnsupportedCommOperationException, TooManyListenersException, PoSCommPort.AppAlreadyRunningException {
		return writeItemLine(false, desc, amount, currencySymbol, hideAmount);
	}

	@Override
	public String writeItemLine(boolean suppressPrinting, String desc, float amount, String currencySymbol, boolean hideAmount) throws IOException, PortInUseException,
			UnsupportedCommOperationException, TooManyListenersException, PoSCommPort.AppAlreadyRunningException {
		// Hands the instance's pm and posPrinter to the static version, which is also the one the
		// multi-line static overload calls for each fragment.
		return writeItemLine(pm, posPrinter, suppressPrinting, desc, amount, currencySymbol, hideAmount);
	}

	/**
	 * Resets the font, builds a padded line with its amount, and prints it indented by two spaces;
	 * the text is returned only when suppressPrinting is true, and otherwise the result is an
	 * empty string.
	 */
	public static String writeItemLine(PersistenceManager pm, POSPrinter posPrinter, boolean suppressPrinting, String desc, float amount, String currencySymbol, boolean hideAmount)
			throws IOException, PortInUseException, UnsupportedCommOperationException, TooManyListenersException, PoSCommPort.AppAlreadyRunningException {
		String line = "";
		try {
			if (!suppressPrinting) {
				// ESC|N returns the printer to normal size and font before the line is printed.
				posPrinter.printNormal(PTR_S_RECEIPT, escSequence + "|" + normal);
			}
			// write currency symbol and amount
			line = getPrintableTextLine(desc, amount, currencySymbol, pm, hideAmount);
			// write current item line to receipt
			line = line + "\n";
			// In suppressed mode nothing at all reaches the printer, not even the font reset.
			if (!suppressPrinting) {

				writeLineWithSpecialCharacters(new PoSCommPort(), "  " + line, posPrinter);
			}
		} catch (JposException jpe) {
			jpe.printStackTrace();
		}
		return suppressPrinting == true ? line : "";
	}

	public void writeLineFeed() throws TooManyListenersException, PortInUseException, PoSCommPort.AppAlreadyRunningException, IOException, UnsupportedCommOperationException {
		writeLineFeed(1);
	}

	/**
	 * The count goes straight into the sequence, so 3 gives ESC|3lF; the value is not checked.
	 */
	public void writeLineFeed(int numOccurances) throws TooManyListenersException, PortInUseException, PoSCommPort.AppAlreadyRunningException, IOException, UnsupportedCommOperationException {

		try {
			posPrinter.printNormal(PTR_S_RECEIPT, escSequence + "|" + numOccurances + feedLine);
		} catch (JposException jpe) {
			jpe.printStackTrace();
		}

	}

	/**
	 * Same as the full version with anyReturnProduct false, so the return-form fields are never
	 * printed.
	 */
	public String writeTotals(boolean suppressPrinting, int numItems, int numVouchers, float itemsSubTotal, int discountReasonDomainId, int discountPercentage, float discountAmount, float itemsTotal,
			float vouchersSubTotal, float deliveryTotal, float vatTotal, String currencySymbol, Vector paymentDetails, Hashtable usedCurrencyLines, String tillOpNickname, boolean giftReceipt,
			boolean nettPriceMode, long loyaltyPointsEarned, long loyaltyPointsBalance) throws UnsupportedCommOperationException, PortInUseException, PoSCommPort.AppAlreadyRunningException, IOException,
			TooManyListenersException {
		return writeTotals(suppressPrinting, numItems, numVouchers, itemsSubTotal, discountReasonDomainId, discountPercentage, discountAmount, itemsTotal, vouchersSubTotal, deliveryTotal, vatTotal,
				currencySymbol, paymentDetails, usedCurrencyLines, tillOpNickname, giftReceipt, nettPriceMode, loyaltyPointsEarned, loyaltyPointsBalance, false);
	}

	/**
	 * Builds the totals block in a fixed order: purchase subtotal, discount with subtotal,
	 * vouchers, delivery, total with VAT or amount due, payments, gross VAT, loyalty points,
	 * exchange rates, return fields, then the served-by line and the terms. Each text line is
	 * appended to totalLines and, unless suppressPrinting is set, also printed, and the text is
	 * returned only in suppressed mode.
	 */
	public String writeTotals(boolean suppressPrinting, int numItems, int numVouchers, float itemsSubTotal, int discountReasonDomainId, int discountPercentage, float discountAmount, float itemsTotal,
			float vouchersSubTotal, float deliveryTotal, float vatTotal, String currencySymbol, Vector paymentDetails, Hashtable usedCurrencyLines, String tillOpNickname, boolean giftReceipt,
			boolean nettPriceMode, long loyaltyPointsEarned, long loyaltyPointsBalance, boolean anyReturnProduct) throws UnsupportedCommOperationException, PortInUseException,
			PoSCommPort.AppAlreadyRunningException, IOException, TooManyListenersException {
		String line = "";
		String totalLines = "";

		// Without options the method returns before anything is printed, so the receipt gets no
		// totals at all.
		if (pm == null || pm.getSystemOption() == null) {
			return "";
		}

		try {
			if (!suppressPrinting) posPrinter.printNormal(PTR_S_RECEIPT, escSequence + "|" + 1 + feedLine);

			// A gift receipt skips every amount, payment and points section and gets only the
			// served-by line and the terms.
			if (!giftReceipt) {
				String sep = "----------------------------------------------------------------------------------------------------------------------";
				// MaxPrintWidth must not exceed the length of these literals, or substring throws
				// StringIndexOutOfBoundsException.
				sep = sep.substring(0, pm.getSystemOption().getValueInt("[ConfigurationOptions, Printer, MaxPrintWidth]"));
				String sep1 = "______________________________________________________________________________________________________________________";
				// The underscore rule goes only into the returned text, while the printed receipt
				// uses the dashed sep.
				sep1 = sep1.substring(0, pm.getSystemOption().getValueInt("[ConfigurationOptions, Printer, MaxPrintWidth]"));
				// The plural follows the count: 1 gives "1 Item Purchased" and 3 gives "3 Items
				// Purchased".
				line = getPrintableTextLine(numItems + " Item" + (numItems == 1 ? "" : "s") + " Purchased", itemsSubTotal,
						currencySymbol, pm);
				totalLines += sep1 + "\n" + line + "\n";
				// write current item line to receipt
				if (!suppressPrinting) {
					posPrinter.printNormal(PTR_S_RECEIPT, "  " + sep + escSequence + "|" + 1 + feedLine);

					writeLineWithSpecialCharacters("  " + line);
					posPrinter.printNormal(PTR_S_RECEIPT, escSequence + "|" + 1 + feedLine);
				}

				// The discount line and a "Sub Total" line of itemsTotal appear together and only
				// when the discount is non-zero, so an undiscounted receipt has no separate
				// subtotal.
				if (!NumberHelper.isFloatZero(discountAmount)) {
					String discountString = "Discount";
					// A positive reason id replaces the label with that domain entry's
					// description; zero or a negative id keeps "Discount".
					if (discountReasonDomainId > 0) {
						discountString = pm.getDomain().getDescription(discountReasonDomainId);
					}
					line = getPrintableTextLine(discountString, discountAmount, currencySymbol, pm);
					totalLines += line + "\n";
					if (!suppressPrinting) {
						// write current item line to receipt
						writeLineWithSpecialCharacters("  " + line);
						posPrinter.printNormal(PTR_S_RECEIPT, escSequence + "|" + 1 + feedLine);
					}
					line = getPrintableTextLine("Sub Total", itemsTotal, currencySymbol, pm);
					totalLines += line + "\n";
					if (!suppressPrinting) {
						// write current item line to receipt
						writeLineWithSpecialCharacters("  " + line);
						posPrinter.printNormal(PTR_S_RECEIPT, escSequence + "|" + 1 + feedLine);
					}
				}

				if (numVouchers > 0) {
					line = getPrintableTextLine(numVouchers + " Voucher" + (numVouchers == 1 ? "" : "s"),
							vouchersSubTotal, currencySymbol, pm);
					totalLines += line + "\n";
					if (!suppressPrinting) {
						// write current item line to receipt
						writeLineWithSpecialCharacters("  " + line);
						posPrinter.printNormal(PTR_S_RECEIPT, escSequence + "|" + 1 + feedLine);
					}
				}

				// Only a positive delivery charge is listed, but deliveryTotal is added into the
				// totals below either way.
				if (deliveryTotal > 0) {
					line = getPrintableTextLine("Delivery", deliveryTotal, currencySymbol, pm);
					totalLines += line + "\n";
					if (!suppressPrinting) {
						// write current item line to receipt
						writeLineWithSpecialCharacters("  " + line);
						posPrinter.printNormal(PTR_S_RECEIPT, escSequence + "|" + 1 + feedLine);
					}
				}

				// write sub total
				totalLines += "\n";
				if (!suppressPrinting) {
					posPrinter.printNormal(PTR_S_RECEIPT, escSequence + "|" + 1 + feedLine);
				}

				// Delivery is added at each use and not here: with items 20.00, vouchers 5.00,
				// delivery 2.50 and nett VAT 4.50, TOTAL is 27.50 and AMOUNT DUE is 32.00.
				float amountDue = itemsTotal + vouchersSubTotal;
				// In nett mode with VAT, TOTAL and the VAT line print in normal size and AMOUNT
				// DUE is left in line for the large print below; otherwise TOTAL is the line left
				// for it.
				if (vatTotal > 0 && nettPriceMode) {
					// write total
					line = getPrintableTextLine("TOTAL", amountDue + deliveryTotal, currencySymbol, pm);
					totalLines += line + "\n";
					if (!suppressPrinting) {
						writeLineWithSpecialCharacters("  " + line);
						posPrinter.printNormal(PTR_S_RECEIPT, escSequence + "|" + 1 + feedLine);
					}
					line = getPrintableTextLine(i18n.getInst().getString("DomainVat.0"), vatTotal, currencySymbol, pm);
					totalLines += line + "\n";
					if (!suppressPrinting) {
						writeLineWithSpecialCharacters("  " + line);
						// Two feeds after the VAT line separate it from the large amount due line.
						posPrinter.printNormal(PTR_S_RECEIPT, escSequence + "|" + 2 + feedLine);
					}
					line = getPrintableTextLine("AMOUNT DUE", amountDue + deliveryTotal + vatTotal, currencySymbol, pm);
					totalLines += line + "\n";
				} else {
					// write total
					line = getPrintableTextLine("TOTAL", amountDue + deliveryTotal, currencySymbol, pm);
					totalLines += line + "\n";
				}

				totalLines += sep1 + "\n";
				if (!suppressPrinting) {
					// Double height applies to this one line, and the ESC|N sent after the feed
					// returns to normal; in suppressed mode prefix keeps its earlier value.
					prefix = escSequence + "|" + doubleHeight;
					writeLineWithSpecialCharacters(prefix + "  " + line);
					posPrinter.printNormal(PTR_S_RECEIPT, escSequence + "|" + 1 + feedLine);
					posPrinter.printNormal(PTR_S_RECEIPT, escSequence + "|" + "N");
					posPrinter.printNormal(PTR_S_RECEIPT, "  " + sep);
					posPrinter.printNormal(PTR_S_RECEIPT, escSequence + "|" + 1 + feedLine);
				}

				// now show amount tendered details
				Iterator iter = paymentDetails.iterator();
				Object obj;
				while (iter.hasNext()) {
					obj = iter.next();
					line = obj + "";
					totalLines += line + "\n";
					if (!suppressPrinting) {
						writeLineWithSpecialCharacters("  " + line);
						posPrinter.printNormal(PTR_S_RECEIPT, escSequence + "|" + 1 + feedLine);
					}
				}

				if (!suppressPrinting) {
					// feedAndClear feeds two lines, so each later section is set apart from the
					// payments.
					feedAndClear();
				}

				totalLines += "\n";
				// if vat mode is 'Gross Price', then include display of the vat
				// total here
				if (vatTotal > 0 && !nettPriceMode) {
					if (!suppressPrinting) {
						feedAndClear();
					}
					line = getPrintableTextLine(i18n.getInst().getString("DomainVat.2"), vatTotal, currencySymbol, pm);
					totalLines += line + "\n";
					if (!suppressPrinting) {
						writeLineWithSpecialCharacters("  " + line);
						posPrinter.printNormal(PTR_S_RECEIPT, escSequence + "|" + 1 + feedLine);
					}
					if (!suppressPrinting) {
						feedAndClear();
					}

					totalLines += "\n";
				}

				// The long is widened to float for the zero test; a negative number of earned
				// points still shows the section, and the balance is shown only with it.
				if (!NumberHelper.isFloatZero(loyaltyPointsEarned)) {
					if (!suppressPrinting) {
						feedAndClear();
					}
					totalLines += "\n";
					line = "*** LOYALTY POINTS ***";
					totalLines += line + "\n";
					if (!suppressPrinting) {
						writeLineWithSpecialCharacters("  " + line);
						posPrinter.printNormal(PTR_S_RECEIPT, escSequence + "|" + 1 + feedLine);
					}

					// The String overload right-aligns "150 pts" in a 10-character column, with no
					// currency symbol and no rounding.
					line = getPrintableTextLine("Earned with this receipt:", loyaltyPointsEarned + " pts", pm);
					totalLines += line + "\n";
					if (!suppressPrinting) {
						writeLineWithSpecialCharacters("  " + line);
						posPrinter.printNormal(PTR_S_RECEIPT, escSequence + "|" + 1 + feedLine);
					}

					line = getPrintableTextLine("Current balance:", loyaltyPointsBalance + " pts", pm);
					totalLines += line + "\n";
					if (!suppressPrinting) {
						writeLineWithSpecialCharacters("  " + line);
						posPrinter.printNormal(PTR_S_RECEIPT, escSequence + "|" + 1 + feedLine);
					}

					if (!suppressPrinting) {
						feedAndClear();
					}

					totalLines += "\n";
				}

				// usedCurrencyLines must not be null; Hashtable has no defined order, so the rate
				// lines come out in hash order.
				if (usedCurrencyLines.size() > 0) {
					if (!suppressPrinting) {
						feedAndClear();
					}

					totalLines += "\n";
					line = "Currency Exchange Rates:";
					totalLines += line + "\n";
					if (!suppressPrinting) {
						writeLineWithSpecialCharacters("  " + line);
						posPrinter.printNormal(PTR_S_RECEIPT, escSequence + "|" + 1 + feedLine);
					}

					iter = usedCurrencyLines.keySet().iterator();

					while (iter.hasNext()) {
						line = usedCurrencyLines.get(iter.next()) + "";
						totalLines += line + "\n";
						if (!suppressPrinting) {
							writeLineWithSpecialCharacters("  " + line);
							posPrinter.printNormal(PTR_S_RECEIPT, escSequence + "|" + 1 + feedLine);
						}
					}

					if (!suppressPrinting) {
						feedAndClear();
					}

					totalLines += "\n";
				}
				// fields for the customer to fill in when products are returned
				if (anyReturnProduct && !suppressPrinting) {
					posPrinter.printNormal(PTR_S_RECEIPT, escSequence + "|" + doubleHeight + "  Name :\n");
					posPrinter.printNormal(PTR_S_RECEIPT, escSequence + "|" + doubleHeight + "  Signature :\n");
					posPrinter.printNormal(PTR_S_RECEIPT, escSequence + "|" + 2 + feedLine);
					posPrinter.printNormal(PTR_S_RECEIPT, escSequence + "|" + doubleHeight + "  E-mail Address :\n");
					posPrinter.printNormal(PTR_S_RECEIPT, escSequence + "|" + 1 + feedLine);
				}
			}

			if (!suppressPrinting) {

				prefix = "";
				if (tillOpNickname != null && tillOpNickname.trim().length() > 0) {
					// Wrapping getValueInt in a Double and calling intValue gives back the same
					// int, so the nickname is formatted at the MaxPrintWidth width, as in the
					// suppressed branch.
					String nickName = new JustifyString().left(new Double(pm.getSystemOption().getValueInt("[ConfigurationOptions, Printer, MaxPrintWidth]")).intValue(), "You were served by " + tillOpNickname);

					posPrinter.printNormal(PTR_S_RECEIPT, nickName);
					posPrinter.printNormal(PTR_S_RECEIPT, escSequence + "|" + 1 + feedLine);
					// The centring and two-line feed come before the terms text.
					posPrinter.printNormal(PTR_S_RECEIPT, escSequence + "|" + alignCentre + escSequence + "|" + 2 + feedLine);
				}

				// print the terms text centred, wrapped to the line width
				prefix = escSequence + "|" + alignCentre;
				String formattedUserTextSmall = pm.getSystemOption().getValue("[ConfigurationOptions, Printer, ReceiptOptions, Terms]");
				// lineWrapPrint wraps at the printer's RecLineChars and not at MaxPrintWidth, so
				// the two widths can differ.
				lineWrapPrint(formattedUserTextSmall);
				posPrinter.printNormal(PTR_S_RECEIPT, escSequence + "|" + 1 + feedLine);

			} else {
				// Suppressed mode adds only the nickname line; the terms text is not part of the
				// returned text.
				if (tillOpNickname != null && tillOpNickname.trim().length() > 0) {
					String nickName = new JustifyString().left(new Double(pm.getSystemOption().getValueInt("[ConfigurationOptions, Printer, MaxPrintWidth]")).intValue(), "You were served by " + tillOpNickname);
					// put nick name in returned string.
					totalLines += nickName + "\n";
				}
			}

		} catch (JposException jpe) {
			jpe.printStackTrace();
		}

		return suppressPrinting == true ? totalLines : "";
	}

	/**
	 * Pads the number on the left with the prefix and zeros to 10 characters: prefix "R" and 4521
	 * give "R00000" + "4521" = "R000004521"; a prefix longer than the gap is cut, and a 10-digit
	 * number drops the prefix.
	 */
	public void writeBarcode(String barcodePrefix, int barcodeNumber) throws UnsupportedCommOperationException, PortInUseException, PoSCommPort.AppAlreadyRunningException, IOException,
			TooManyListenersException {

		String barCode = barcodeNumber + "";
		// make barcode exactly 10 bytes in length, where applicable
		barCode = (barcodePrefix + "000000000000000").substring(0, 10 - barCode.length()) + barCode;
		writeBarcode(barCode);

	}

	public void writeBarcode(String barCode) throws UnsupportedCommOperationException, PortInUseException, PoSCommPort.AppAlreadyRunningException, IOException, TooManyListenersException {

		try {
			// The symbology, height, width, alignment and text position are fixed arguments, so
			// every barcode printed through this method looks alike.
			posPrinter.printBarCode(PTR_S_RECEIPT, barCode, 108, 50, 120, -2, -13);

		} catch (JposException jpe) {
			jpe.printStackTrace();
		}

	}

	/**
	 * 
	 * This will return us a properly formatted constant width line (the
	 * configured print width), which has the total printed against the right
	 * hand side.
	 * 
	 * e.g.
	 * 
	 * Item Description __________________£XX.XX
	 * 
	 * if the description is too long, we'll chop it off, and place the total
	 * appropriately.
	 * 
	 * @param desc
	 * @param amount
	 * @param currencySymbol
	 * @return
	 */
	public static String getPrintableTextLine(String desc, float amount, String currencySymbol, PersistenceManager pm) {
		return getPrintableTextLine(desc, amount, currencySymbol, pm, false);
	}

	/**
	 * Pads desc with spaces and cuts it to maxWidth minus the amount column, then right-aligns
	 * symbol and amount in 9 characters: at width 40, "Latte" and 2.5f with "£" give 31
	 * description characters, 4 spaces and "£2.50". With hideAmount the description fills the full
	 * width.
	 */
	public static String getPrintableTextLine(String desc, float amount, String currencySymbol, PersistenceManager pm, boolean hideAmount) {
		String padding = "                                                                                                                 ";
		// make sure currentItemTotal is trimmed to MAX_AMOUNT_WIDTH_ON_RECEIPT
		// characters right
		// don't forget that the currencySymbol takes up space...

		// try to get the maximum print with from the system options
		int maxWidth = DEFAULT_PRINT_WIDTH;
		// pm must not be null; a missing options object or a width of zero or less falls back to
		// 55.
		if (pm.getSystemOption() != null && pm.getSystemOption().getValueInt("[ConfigurationOptions, Printer, MaxPrintWidth]") > 0) {
			maxWidth = pm.getSystemOption().getValueInt("[ConfigurationOptions, Printer, MaxPrintWidth]");
		}

		String descString = desc + padding;
		// A description longer than the column is cut; maxWidth must be at least 9 when the amount
		// is shown, and no more than desc plus the padding, or substring throws.
		descString = descString.substring(0, maxWidth - (hideAmount ? 0 : MAX_AMOUNT_WIDTH_ON_RECEIPT));
		System.err.println(descString);

		if (!hideAmount) {
			String amountString = "";

			// new BigDecimal takes the exact binary value of the float, so 2.675f, which is
			// 2.67499995..., rounds half-even to "2.67", not "2.68".
			amountString = new BigDecimal(amount).setScale(2, BigDecimal.ROUND_HALF_EVEN).toString();

			// The symbol goes after the minus sign: -3.2f becomes "-£3.20".
			if (amountString.startsWith("-")) {
				amountString = '-' + currencySymbol + amountString.substring(1); // The symbol
				// is
				// displayed
				// after
				// the
				// '-'.
			} else {
				amountString = currencySymbol + amountString;
			}

			// "INVALID!" is 8 characters, so it still gets one space of padding and the line keeps
			// its full width.
			if (amountString.length() > HospitalityJavaPosPrinterWithoutCashDrawer.MAX_AMOUNT_WIDTH_ON_RECEIPT) {
				amountString = "INVALID!";
			}
			// Here is where we are adding the side prices bit...
			descString += padding.substring(0, (HospitalityJavaPosPrinterWithoutCashDrawer.MAX_AMOUNT_WIDTH_ON_RECEIPT - amountString.length()));
			descString += amountString;
		}

		return descString;

	}

	/**
	 * Uses a 10-character right column instead of 9 and prints the amount string as given;
	 * anything longer than 10 becomes "INVALID!". maxWidth must be at least 10.
	 */
	public static String getPrintableTextLine(String desc, String amount, PersistenceManager pm) {
		String padding = "                                                                                                                 ";
		// the amount is right aligned in a 10 character column

		// try to get the maximum print with from the system options
		int maxWidth = DEFAULT_PRINT_WIDTH;
		if (pm.getSystemOption() != null && pm.getSystemOption().getValueInt("[ConfigurationOptions, Printer, MaxPrintWidth]") > 0) {
			maxWidth = pm.getSystemOption().getValueInt("[ConfigurationOptions, Printer, MaxPrintWidth]");
		}

		String descString = desc + padding;
		int lenght = 10;
		descString = descString.substring(0, maxWidth - lenght);
		String amountString = amount;
		if (amountString.length() > lenght) {
			amountString = "INVALID!";
		}
		// Here is where we are adding the side prices bit...
		descString += padding.substring(0, (10 - amountString.length()));
		descString += amountString;
		return descString;
	}

	/**
	 * Claims with a one-second timeout if not already claimed, then enables the device. The device
	 * must already be open, because JavaPOS rejects claim on a closed device, and that failure is
	 * only printed to stderr.
	 */
	public void initialise() throws IOException, UnsupportedCommOperationException, PortInUseException, TooManyListenersException, PoSCommPort.AppAlreadyRunningException {
		try {
			// Check if the printer is claimed.
			if (!posPrinter.getClaimed()) {
				// Claim Device with 1 second timeout.
				posPrinter.claim(1000);
				// Enable Device.
				posPrinter.setDeviceEnabled(true);
			} else {
				// Enable Device
				posPrinter.setDeviceEnabled(true);
			}
		} catch (JposException jpe) {
			jpe.printStackTrace();
		}
	}

	/**
	 * Always false, and no drawer command is sent.
	 */
	public boolean drawerKick() throws IOException, UnsupportedCommOperationException, PortInUseException, TooManyListenersException, PoSCommPort.AppAlreadyRunningException {
		return false;
	} // drawerKick

	/**
	 * Returns at once because there is no drawer to wait for.
	 */
	public void waitForDrawerClose() throws IOException, UnsupportedCommOperationException, PortInUseException, TooManyListenersException, PoSCommPort.AppAlreadyRunningException, InterruptedException,
			PoSCommPort.RequestTimeoutException {
		return;
	} // waitForDrawerClose

	public boolean isAwatingDrawerClose() {
		return false;
	}

	public boolean isDrawerOpen() throws PoSCommPort.RequestTimeoutException, IOException, PoSCommPort.AppAlreadyRunningException, PortInUseException, TooManyListenersException, UnsupportedCommOperationException {
		return false;
	}

	/**
	 * Opens the printer and checks its error level.
	 * 
	 * @throws PrinterErrorException
	 *             if the printer reports an error or cannot be reached
	 */
	public boolean checkPrinterStatus() throws PrinterErrorException {
		// A null pm, or a development setup where pm.isOnDev() is true, returns true without
		// touching any device.
		System.out.println("pm :" + pm);
		if (pm == null || pm.isOnDev()) {
			return true;
		} // skip printer status check in environment where there is no pos printer attached
		else if (pm.getSystemOption().isCashDrawerOnly()) {
			return true;
		} else {
			boolean printerOkay = false;
			{
				System.out.println("pm :" + pm);
				try {
					// The printer is opened only once; the flag is shared with
					// openAndClaimPosPrinter and releaseAndClosePrinter, so neither opens the
					// device a second time.
					if (!posPrinterOpen) {
						posPrinter.open("IRHospitalityPrinter");
						posPrinterOpen = true;
					}
					// 1: no error, 2: recoverable error, 3: unrecoverable error
					if (posPrinter.getErrorLevel() == 1) {
						System.out.println("printer no error" + pm);
						printerOkay = true;
					} else if (posPrinter.getErrorLevel() == 2) {
						System.out.println("printer error" + pm);
						printerOkay = false;
						throw new PrinterErrorException("Please check printer for the following error " + posPrinter.getErrorString());
					} else if (posPrinter.getErrorLevel() == 3) {
						printerOkay = false;
						System.out.println("printer error" + pm);
						throw new PrinterErrorException("The serial printer is reporting an unrecoverable error. Please check." + posPrinter.getErrorString());
					} else {
						System.out.println("Unknown status suppose it works well!");
						printerOkay = true;
					}
				} catch (JposException jpe) {
					jpe.printStackTrace();
					System.out.println("pm :" + pm);
					// A failure to open the printer or read its error level is turned into a
					// PrinterErrorException telling the user how to reset the printer.
					throw new PrinterErrorException(
							"Cannot communicate with the serial printer. Please ensure the paper is correctly loaded and there is no paper jam, then turn the printer off then back on to reset it.");
				}
				System.out.println("pm :" + pm);
			}
			return printerOkay;
		}
	}

	@Override
	public void finalFeedAndCut() throws IOException, UnsupportedCommOperationException, PortInUseException, TooManyListenersException, PoSCommPort.AppAlreadyRunningException {
		try {
			// Feed 4 lines and cut the paper when a cutter is used,
			// otherwise feed 25 lines.
			if (pm != null && pm.getSystemOption() != null && pm.getSystemOption().isPrinterUseCutter()) {
				posPrinter.printNormal(PTR_S_RECEIPT, escSequence + "|" + 4 + feedLine);
				posPrinter.cutPaper(95);
			} else {
				posPrinter.printNormal(PTR_S_RECEIPT, escSequence + "|" + 25 + feedLine);
			}
		} catch (JposException jpe) {
			jpe.printStackTrace();
			// The failure goes to the user through displayMessage instead of being thrown.
			displayMessage("Cannot communicate with the receipt printer, please check and try again.");
		}
	} // finalFeedAndCut

	public void writeAddress(String addressType, String addressContact, String addressLine1, String addressLine2, String addressLine3, String addressCounty, String addressPostCode,
			String addressSpecialInstr) throws IOException, UnsupportedCommOperationException, TooManyListenersException, PoSCommPort.AppAlreadyRunningException, PortInUseException {

	}

	public void writeVoucher(Date issueDate, Date expiryDate, String voucherCode, double value, String voucherKey) throws UnsupportedCommOperationException, PortInUseException, PoSCommPort.AppAlreadyRunningException,
			IOException, TooManyListenersException {

	}

	/**
	 * Wraps text at spaces to the printer's line width and prints each line with the current
	 * prefix. A line is printed once adding a space and the next word would reach the width, so at
	 * 42 characters each line holds at most 41. text must not be null, and repeated spaces count
	 * as one.
	 */
	@SuppressWarnings("unchecked")
	private void lineWrapPrint(String text) throws JposException {
		Vector<String> textVect = new Vector<String>();
		// The prefix escape characters are not counted against this width.
		int max_char_line = posPrinter.getRecLineChars();
		String line = "";
		int index = 0;
		StringTokenizer st = new StringTokenizer(text, " "); // use space as
		// delimiter
		while (st.hasMoreTokens()) textVect.add(st.nextToken()); // convert to
		// Vector

		while (index < textVect.size()) {
			if ((line + " " + textVect.get(index)).length() < max_char_line) // if
			// line
			// is
			// not
			// more
			// than
			// max
			// char
			// line
			{
				if (line.length() != 0) // if is not the first word of the line
				line += (" " + textVect.get(index));
				else
				line = textVect.get(index);
				index++;
			} else if (line.length() == 0) // a word too long for one line is printed on its own
			{
				// A word of at least max_char_line - 1 characters never fits an empty line, so it
				// is printed alone and may overrun the width.
				posPrinter.printNormal(PTR_S_RECEIPT, prefix + textVect.get(index) + "\n");
				index++;
			} else // line length already reach maximum causes line wrap
			{
				// index is not advanced, so the same word is tried again on the now empty line.
				posPrinter.printNormal(PTR_S_RECEIPT, prefix + line + "\n");
				line = "";
			}
		}

		// printer all the rest words that don't reach maximum char line
		// limit
		if (!line.equalsIgnoreCase("")) posPrinter.printNormal(PTR_S_RECEIPT, prefix + line + "\n");
	}

	/**
	 * Returns the first two receipt line widths reported by the printer, such as {42, 56} for
	 * "42,56,30", with 0 in any slot the list does not fill. The list is parsed twice with the
	 * same result, and any non-numeric entry throws NumberFormatException.
	 */
	public int[] getSmallPrint() throws JposException {

		int[] RecLineChars = new int[MAX_LINE_WIDTHS];

		// First fill in the available widths.
		getRecLineChars(RecLineChars);

		String CharLists = posPrinter.getRecLineCharsList();

		String[] aCharList = new String[MAX_LINE_WIDTHS];
		int iCounter = 0;
		StringTokenizer st = new StringTokenizer(CharLists, ",");

		// Tokens after the second are ignored, so no index can go past the array.
		while (st.hasMoreTokens() && iCounter < MAX_LINE_WIDTHS) {
			aCharList[iCounter] = st.nextToken();
			iCounter++;
		}
		// Save the values in the RecLineChar Array
		for (int i = 0; i < iCounter; i++) {
			if (aCharList[i] != null) {
				RecLineChars[i] = Integer.parseInt(aCharList[i]);
			}
		}

		return RecLineChars;
	}

	/**
	 * Fills RecLineChars from the comma list and returns how many slots were set, at most
	 * MAX_LINE_WIDTHS.
	 */
	private long getRecLineChars(int[] RecLineChars) throws JposException {
		long lRecLineChars = 0;
		String[] temp = posPrinter.getRecLineCharsList().split(",");

		// "".split(",") gives one empty element, so an empty list is found by testing temp[0] and
		// gives a count of 0 instead of 1.
		long lCount = temp[0].length() == 0 ? 0 : temp.length;
		if (lCount != 0) {
			if (lCount > MAX_LINE_WIDTHS) {
				lCount = MAX_LINE_WIDTHS;
			}

			// Convert values to Int's
			for (int i = 0; i < lCount; i++) {
				RecLineChars[i] = Integer.parseInt(temp[i]);
			}
			lRecLineChars = lCount;
		} else {
			lRecLineChars = 0;
		}

		return lRecLineChars;

	}

	/**
	 * Feeds two lines; a JavaPOS failure goes to displayMessage.
	 */
	@Override
	public void feedAndClear() throws PortInUseException, PoSCommPort.AppAlreadyRunningException, UnsupportedCommOperationException, IOException, TooManyListenersException {
		try {
			posPrinter.printNormal(PTR_S_RECEIPT, escSequence + "|" + 2 + feedLine);
		} catch (JposException jpe) {
			jpe.printStackTrace();
			displayMessage("Cannot communicate with the receipt printer, please check and try again.");
		}
	}

	/**
	 * Centres text in a field: the width is kept for double-width text and doubled otherwise. At
	 * width 20 in double width, "Hello" gets 7 spaces on each side, 19 characters in all, and is
	 * padded to 20. The gap on each side must not exceed 32, the length of the inset literal.
	 */
	private String getBorderedLine(String text, int width, boolean doubleWidth, boolean doubleHeight) {
		int multiplier = 1;
		width = width * (doubleWidth ? multiplier : 2);
		if (text.length() > width) {
			text = text.substring(0, width);
		}
		String inset = "                                ".substring(0, (width - text.length()) / 2);
		String line = inset + text + inset;
		String spaces = "                                                                                                        ";
		if (line.length() != width) {
			line += spaces;
			line = line.substring(0, width);
		}
		return line;
	}

	/**
	 * The double-width case sets prefix to the font sequence and adds a newline; the normal case
	 * prints the bare line with no prefix and no newline.
	 */
	private void writeBorderedLine(String text, int width, boolean doubleWidth, boolean doubleHeight) throws IOException, UnsupportedCommOperationException, PortInUseException,
			TooManyListenersException, PoSCommPort.AppAlreadyRunningException {
		String line = getBorderedLine(text, width, doubleWidth, doubleHeight);
		try {
			if (doubleWidth) {
				if (doubleHeight) {
					prefix = escSequence + "|" + doubleHeightDoubleWidth;
				} else {
					prefix = escSequence + "|" + doubleWidthFont;
				}
				System.out.println(line);
				writeLineWithSpecialCharacters(prefix + line + "\n");
			} else {
				writeLineWithSpecialCharacters(line);
			}
		} catch (Exception jpe) {
			jpe.printStackTrace();
			displayMessage("Cannot communicate with the receipt printer, please check and try again.");
		}
	}

	/**
	 * Returns the instance's serial port, or null when printing fails with a JposException.
	 */
	public PoSCommPort writeLineWithSpecialCharacters(String line) throws IOException, PortInUseException, UnsupportedCommOperationException, TooManyListenersException,
			PoSCommPort.AppAlreadyRunningException {
		PoSCommPort posCommPort = null;
		try {
			posCommPort = writeLineWithSpecialCharacters(posSerialPort, line, posPrinter);
		} catch (JposException jpe) {
			jpe.printStackTrace();
			displayMessage("Cannot communicate with the receipt printer, please check and try again.");
		}
		return posCommPort;
	}

	/**
	 * Writes the line unchanged after setting the character set, so any escape sequences inside it
	 * take effect on the printer; the port is only passed through.
	 */
	private static PoSCommPort writeLineWithSpecialCharacters(PoSCommPort posSerialPort, String line, POSPrinter posPrinter) throws IOException, PortInUseException,
			UnsupportedCommOperationException, TooManyListenersException, PoSCommPort.AppAlreadyRunningException, JposException {
		posPrinter.setCharacterSet(999);
		posPrinter.printNormal(PTR_S_RECEIPT, line);
		return posSerialPort;
	}

	/**
	 * writeStamp writes straight to this port, so it must be set to a non-null port before a stamp
	 * is printed.
	 */
	public void setSerialPort(PoSCommPort posSerialPort) {
		this.posSerialPort = posSerialPort;

	}

	public PoSCommPort getPosSerialPort() {
		return posSerialPort;
	}

	public static void runTest(String args[]) {

	}

	public static void runTest1(String args[]) {

	}

	public POSPrinter getPosPrinter() {
		return posPrinter;
	}

	/**
	 * Opens the device if the flag says it is closed, claims it with a one-second timeout if not
	 * already claimed, and enables it. The null branch builds a new POSPrinter and claims with
	 * timeout 0, which in JavaPOS returns at once if the claim can't be granted. A JposException
	 * gives false and a displayMessage.
	 */
	public boolean openAndClaimPosPrinter() {
		try {
			if (posPrinter != null) {
				// The flag guards against opening an already open control, which JavaPOS rejects
				// with an exception.
				if (posPrinterOpen == false) {
					posPrinter.open(posPrinterName);
				}
				System.err.println("Printer Opened");
				posPrinterOpen = true;
				System.err.println("Printer Claimed:" + posPrinter.getClaimed());
				if (!posPrinter.getClaimed()) {
					posPrinter.claim(1000);
					posPrinter.setDeviceEnabled(true);
					return true;
				} else {
					// Enable Device
					posPrinter.setDeviceEnabled(true);
					return true;
				}
			} else {
				posPrinter = new POSPrinter();
				// Open POSPrinter
				posPrinter.open(posPrinterName);
				// Claim the printer.
				posPrinter.claim(0);
				// Enable POSPrinter.
				posPrinter.setDeviceEnabled(true);
				posPrinterOpen = true;
				return true;

			}
		} catch (JposException jpe) {
			jpe.printStackTrace();
			displayMessage("Hospitality Printer: " + jpe.getMessage());
			return false;
		}
	}

	public boolean getCashDrawerOpened() {
		return posCashdrawerOpen;
	}

	/**
	 * Prints a description already split into lines, with the quantity and price on the last line
	 * only. Earlier lines are cut to availableWidth + quantityString.length() with the amount
	 * hidden, and the last line is cut to availableWidth with the quantity appended, so at width
	 * 30 with " x2" every line is 33 characters. posPrinter must be a JavaPosPrinter, and a
	 * lastLine passed in as true makes every line a last line.
	 */
	public static String writeItemLine(PersistenceManager pm, EscPoSPrinter posPrinter, boolean suppressPrinting, float price, String currencySymbol, boolean hidePrice, String line,
			String quantityString, int availableWidth, String retainIndents, boolean lastLine, Object[] lines) throws IOException, PortInUseException, UnsupportedCommOperationException,
			TooManyListenersException, PoSCommPort.AppAlreadyRunningException {
		for (int i = 0; i < lines.length; i++) {
			if (i == lines.length - 1) {
				// The flag set here also stays true for the rest of the loop.
				lastLine = true; // on the last line
			}

			String desc = retainIndents + lines[i] + "                                                                                                    ";
			desc = desc.substring(0, (availableWidth + (lastLine ? 0 : quantityString.length())));
			if (lastLine) {
				desc = desc + quantityString; // add the quantity onto the end
				// of the line
			}
			// hidePrice is honoured only on the last line; the returned text builds up only in
			// suppressed mode, since the inner call returns "" otherwise.
			line += writeItemLine(pm, ((JavaPosPrinter) posPrinter).getPosPrinter(), suppressPrinting, desc, price, currencySymbol, (lastLine ? hidePrice : true));
		}
		return line;
	}

	/**
	 * Follows the JavaPOS order of disable, release, close; posPrinterOpen is cleared only when
	 * close succeeds.
	 */
	public void releaseAndClosePrinter() {
		try {
			if (posPrinter != null) {
				// Are we claimed?
				if (posPrinter.getClaimed()) {
					// If so we also must be enabled.
					if (posPrinter.getDeviceEnabled()) {
						posPrinter.setDeviceEnabled(false);
					}
					// Now release
					posPrinter.release();
				}
				posPrinter.close();
				posPrinterOpen = false;
				System.err.println("Release and close pos printer!");
			}
		} catch (JposException e) {
			e.printStackTrace();
			displayMessage("Cannot communicate with the receipt printer, please check and try again.");
		}
	}

	public boolean getPosPrinterOpened() {
		return posPrinterOpen;
	}

	public boolean getPosCashDrawerOpened() {
		return posCashdrawerOpen;
	}

	public boolean isCashDrawerPresent() {
		return cashDrawerPresent;
	};

	// This method should be implemented in the UI Layer
	public abstract void displayMessage(String message);

	/**
	 * 
	 * This will display the main stamp (which is printed in the correct order
	 * whether the 'copy' print is done before or after the 'original' print)
	 * 
	 */
	@Override
	public void writeStamp(Date receiptDate, boolean copy, String barcodePrefix, int barcodeNumber, String promoText, String orderBarcodePrefix, String orderRef, int transactionType)
			throws UnsupportedCommOperationException, PortInUseException, PoSCommPort.AppAlreadyRunningException, IOException, TooManyListenersException {

		// Same date pattern as writeHeader, so header and stamp show the date the same way.
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM d, yyyy HH:mm:ss");
		String today = sdf.format(receiptDate);
		// A till consolidation stamp skips the address, VAT number and promotion text.
		boolean isTillCorrection = transactionType == Transaction.TYPE_TILL_CONOSLIDATION;

		// initialise claims and enables the JavaPOS device, but most of the stamp is then written
		// to posSerialPort, and only the barcode goes through JavaPOS.
		initialise();
		feedAndClear();

		// Without options only the feed above is printed.
		if (pm != null && pm.getSystemOption() != null) {
			boolean hasTextHeader = true;
			// The text header counts as missing only when both heading lines together are blank
			// after trimming.
			if ((pm.getSystemOption().getValue("[ConfigurationOptions, Printer, ReceiptOptions, BoxedHeadingLine1]") + pm.getSystemOption().getValue(
					"[ConfigurationOptions, Printer, ReceiptOptions, BoxedHeadingLine2]")).trim().equals("")) {
				hasTextHeader = false;
			}

			// The padding spaces give the boxed heading a space on each side inside the border.
			String line1 = " " + pm.getSystemOption().getValue("[ConfigurationOptions, Printer, ReceiptOptions, BoxedHeadingLine1]") + " ";

			// a heading starting with "27," is a list of raw printer codes
			if (line1.trim().startsWith("27,") || line1.trim().startsWith("027,")) {
				// In this case the whole line1, padding included, is handed to
				// StringHelper.splitAndConvert and written in place of a text box.
				posSerialPort.write(StringHelper.splitAndConvert(line1, ","));
				posSerialPort.write(SET_LINE_SPACING).write(0x12);
				posSerialPort.write(SELECT_POSITION_CENTRE);
				posSerialPort.write(LINE_FEED);
			} else {
				if (!hasTextHeader) {
					// With no heading text the inherited PRINT_PRINTER_GRAPHIC sequence is written
					// instead of a box.
					posSerialPort.write(PRINT_PRINTER_GRAPHIC);
					posSerialPort.write(SET_LINE_SPACING).write(0x12);
					posSerialPort.write(SELECT_POSITION_CENTRE);
					posSerialPort.write(LINE_FEED);
				} else {
					String line2 = pm.getSystemOption().getValue("[ConfigurationOptions, Printer, ReceiptOptions, BoxedHeadingLine2]");
					// Centres line2 under line1, which already has a space on each side, and adds
					// one space when the difference is odd so both box rows match. For example, "
					// Cafe Rio " (10) and "Pubs!" (5) give 2+5+2+1. A line2 longer than line1 gets no
					// spaces.
					String line2SurroundingSpaces = new String(new char[Math.max(0, (line1.length() - line2.length()) / 2)]).replace('\0', ' ');
					line2 = line2SurroundingSpaces + line2 + line2SurroundingSpaces;
					if (line2.length() < line1.length()) {
						line2 += " ";
					}

					posSerialPort.write(SET_LINE_SPACING).write(0x12);
					posSerialPort.write(SELECT_POSITION_CENTRE);

					posSerialPort.write(SELECT_UNIDIRECTIONAL_PRINTING);
					posSerialPort.write(SELECT_DOUBLE_HEIGHT_DOUBLE_WIDTH_PRINTING);
					// Top line
					posSerialPort.write(218).write(196, line1.length()).write(191).write(LINE_FEED);

					// The top row uses line1.length() for its middle run, so it lines up with this
					// row of line1 between two side bytes.
					posSerialPort.write(179).write(line1).write(179).write(LINE_FEED);
					// The second heading row is printed double width only, and the next sequence
					// switches back to double height and width for the bottom row.
					posSerialPort.write(SELECT_DOUBLE_WIDTH_PRINTING);
					posSerialPort.write(179).write(line2).write(179).write(LINE_FEED);
					posSerialPort.write(SELECT_DOUBLE_HEIGHT_DOUBLE_WIDTH_PRINTING);
					// Bottom line
					posSerialPort.write(192).write(196, line2.length()).write(217);

					// Both the size and the unidirectional mode are cancelled, so the address
					// lines print normally.
					posSerialPort.write(CANCEL_DOUBLE_HEIGHT_DOUBLE_WIDTH_PRINTING);
					posSerialPort.write(CANCEL_UNIDIRECTIONAL_PRINTING);
					posSerialPort.write(LINE_FEED);
				}
			}

			if (!isTillCorrection) {
				posSerialPort.write(pm.getSystemOption().getValue("[ConfigurationOptions, Printer, ReceiptOptions, AddressLine1]")).write(LINE_FEED);
				posSerialPort.write(pm.getSystemOption().getValue("[ConfigurationOptions, Printer, ReceiptOptions, AddressLine2]")).write(LINE_FEED);
				posSerialPort.write(pm.getSystemOption().getValue("[ConfigurationOptions, Printer, ReceiptOptions, AddressLine3]")).write(LINE_FEED).write(LINE_FEED);

				String vatNo = pm.getSystemOption().getValue("[ConfigurationOptions, Printer, ReceiptOptions, VATRegNo]");
				// The VAT line is written only when the registration number is not blank.
				if (vatNo.trim().length() > 0) {
					posSerialPort.write(i18n.getInst().getString("DomainVat.1") + " " + vatNo).write(LINE_FEED);
				}

				posSerialPort.write(LINE_FEED, 4);

				// A null promotion is turned into "" so that the equals test below can pick the
				// default text.
				if (promoText == null) {
					promoText = "";
				}
				// Here MaxPrintWidth is read as a string and parsed with Double, so a value such
				// as "42.0" is accepted and truncated, while a non-numeric value throws
				// NumberFormatException.
				String formattedUserTextLarge = new JustifyString().left(new Double(pm.getSystemOption().getValue("[ConfigurationOptions, Printer, MaxPrintWidth]")).intValue(),
																		 ((promoText.equals("")) ? pm.getSystemOption().getValue(
																				 "[ConfigurationOptions, Printer, ReceiptOptions, DefaultPromotionText]") : promoText));

				posSerialPort.write(SELECT_DOUBLE_HEIGHT_PRINTING);
				posSerialPort.write(formattedUserTextLarge);
				posSerialPort.write(CANCEL_DOUBLE_HEIGHT_PRINTING).write(LINE_FEED, 5);
			}

			posSerialPort.write(today).write(LINE_FEED);

			// An order reference longer than 3 characters prints a reference line and an unpadded
			// order barcode; "A12" or null falls back to the receipt barcode padded to 10
			// characters.
			if (orderRef != null && orderRef.length() > 3) {
				posSerialPort.write(LINE_FEED, 1);
				posSerialPort.write("Order Ref: " + orderRef).write(LINE_FEED);
				writeBarcode(orderBarcodePrefix + orderRef);
			} else {
				writeBarcode(barcodePrefix, barcodeNumber);
			}

			// The closing feed goes through the serial port, after the barcode was printed through
			// JavaPOS.
			posSerialPort.write(LINE_FEED, 4);
		}
	}
}
