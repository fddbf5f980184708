package co.obvanex.drivers;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.helpers.ArrayHelper;
import co.obvanex.model.utils.helpers.FileHelper;
import co.obvanex.model.utils.helpers.JustifyString;
import co.obvanex.model.utils.helpers.NumberHelper;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.Transaction;
import co.obvanex.persistence.i18n;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TooManyListenersException;
import java.util.Vector;

import javax.comm.CommPortIdentifier;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;
import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class EscPoSPrinter implements EscPosConstants {
    
    public static final boolean VERBOSE = true;
    
    /**
     * The column width holds the sign, the currency symbol and the amount. For example,
     * "-£1234.56" is exactly 9 characters.
     */
    public static final int MAX_AMOUNT_WIDTH_ON_RECEIPT = 9;
    
    public static final int FONT_STYLE_NORMAL = 0;
    public static final int FONT_STYLE_NARROW = 1;
    public static final int FONT_STYLE_DOUBLE_WIDTH = 2;
    public static final int FONT_STYLE_DOUBLE_HEIGHT = 3;
    public static final int FONT_STYLE_DOUBLE_WIDTH_AND_HEIGHT = 4;
    /**
     * Used when MaxPrintWidth is unset or not positive.
     */
    public static final int DEFAULT_PRINT_WIDTH = 55;
    public static final int DEFAULT_PRINT_WIDTH_WEB = 100;
    
    /**
     * Sent as-is, instead of ESC/POS commands, when the system is set to cash-drawer only.
     */
    public static String SERIAL_DRAWER_KICK = "xyz%%";
    
    /** Holds the posSerialPort on which the printer is attached, as a PoSCommPort instance */
    private PoSCommPort posSerialPort;
    
    protected PersistenceManager pm;
    
    public static class PrinterErrorException extends Exception {
        private static final long serialVersionUID = -6417573393211951674L;
        public PrinterErrorException(String message) {
            super (message);
        }
    }
    
    /** 
     * Constructor - sets the persistence manager and posSerialPort. */
    public EscPoSPrinter(PoSCommPort posSerialPort, PersistenceManager pm) {
        this.posSerialPort = posSerialPort;
        this.pm = pm;
    }
    
    /**
     * This constructor leaves posSerialPort null, so setSerialPort must be called before any
     * method that writes.
     */
    public EscPoSPrinter() {
        this.posSerialPort = null;
        this.pm = pm;
    }
    
    /** 
     * Generic method for printing an entry to the ESCPOS printer. 
     * @param printItem The item to be printed
     * @param lineFeed Indicates if the entry should be terminated with a line feed.
     */
	public void print(String printItem, boolean lineFeed) throws IOException, PortInUseException, UnsupportedCommOperationException, TooManyListenersException, PoSCommPort.AppAlreadyRunningException {
        print (printItem, lineFeed, false, FONT_STYLE_NORMAL);
    }
    
    /** 
     * Generic method for printing an entry to the ESCPOS printer. 
     * @param printItem The item to be printed
     * @param lineFeed Indicates if the entry should be terminated with a line feed.
     */
	public void print(String printItem, boolean lineFeed, boolean centred, int fontStyle) throws IOException, UnsupportedCommOperationException, PortInUseException, TooManyListenersException, PoSCommPort.AppAlreadyRunningException {
        
        posSerialPort.write(centred ? SELECT_POSITION_CENTRE : SELECT_POSITION_LEFT);
        
        // Only narrow and normal change the font; the other styles leave the current font in
        // place.
        if (fontStyle == FONT_STYLE_NARROW) posSerialPort.write(SELECT_FONT_7x9);
        if (fontStyle == FONT_STYLE_NORMAL) posSerialPort.write(SELECT_FONT_9x9);
        
        writeLineWithSpecialCharacters(printItem);
            
        if (lineFeed) {
            posSerialPort.write(LINE_FEED);
            // Ends the console echo of the line written by writeLineWithSpecialCharacters.
            if (EscPoSPrinter.VERBOSE) System.out.println("");
        }
    }
    
    /** 
     * Prints the content of a text file line by line.
     * @param file The file to be printed
     * @param centered Indicates if the lines should be centred.
     */
	public void writeFileContent(File file, boolean centered) throws IOException, UnsupportedCommOperationException, PortInUseException, TooManyListenersException, PoSCommPort.AppAlreadyRunningException {

        BufferedReader input =  null;
        try {
            //use buffering, reading one line at a time
            //FileReader always assumes default encoding is OK!
            input = new BufferedReader( new FileReader(file) );
            String line = null;

            while (( line = input.readLine()) != null){
                print(line, true, centered, FONT_STYLE_NORMAL);
                // Three blank lines follow the signature prompt to leave room for a signature.
                if (line != null && line.contains("Please Sign Below")) {
                    print(" ", true, centered, FONT_STYLE_NORMAL);
                    print(" ", true, centered, FONT_STYLE_NORMAL);
                    print(" ", true, centered, FONT_STYLE_NORMAL);
                }
            }
        }
        finally {
            try {
                if (input != null) {
                    input.close();
                }
            }
            catch (IOException ex) {
            }
        }
    }
    
    /**************************************************************************
	 * writeStamp
	 *
	 * Write the original receipt header into the printer buffer.
	 *
	 */
	public void writeStamp(Date receiptDate, boolean copy, String barcodePrefix, int barcodeNumber, String promoText, String orderBarcodePrefix, String orderRef, int transactionType) throws UnsupportedCommOperationException, PortInUseException, PoSCommPort.AppAlreadyRunningException, IOException, TooManyListenersException {
				
		// Setup the date display format.
		SimpleDateFormat sdf = new SimpleDateFormat( "EEE, MMM d, yyyy HH:mm:ss" );
		String today = sdf.format( receiptDate );
        
        // 1031 is the till correction transaction type
        boolean isTillCorrection = transactionType == Transaction.TYPE_TILL_CONOSLIDATION;
		
        // The printer is reset before the header so that modes left over from an earlier job do
        // not apply to it.
        initialise();
        feedAndClear();
         
        // When receiptheader.bmp exists, it is sent as one raster bit image (GS v 0 with its size,
        // made by EscPosRenderer), and the method returns. No text header, address, promotion,
        // date or barcode is printed in that case.
        if (new File("receiptheader.bmp").exists()) {
            
            int b;  
            
            ByteArrayOutputStream image = new ByteArrayOutputStream();
            new EscPosRenderer().draw(image, null, new File("receiptheader.bmp"));
            BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(image.toByteArray()));  
            
            ImageIcon ii = new ImageIcon(ImageIO.read(new File("receiptheader.bmp")));
            
            FileWriter fw = new FileWriter("escpos_output.txt");
            
            fw.write(ii.getIconWidth());
            fw.write(ii.getIconHeight());
            while ((b = in.read()) != -1) {  
                String hex = Integer.toString (b, 16);
                
                // Keeps every byte as two hex digits, so 10 becomes "0a" rather than "a".
                if (hex.length() == 1) hex = '0' + hex;

                posSerialPort.writeHex(hex);
                fw.write(hex);
                
            }  
            fw.write(0);
            in.close();
            fw.close();
            
            return;
            
        }
        else {
            
            if (pm != null && pm.getSystemOption() != null) {
                
                boolean hasTextHeader = true;
                
                // Determine if we have a text header and not just an empty graphic and/or empty text header
                if (
                        (pm.getSystemOption().getValue("[ConfigurationOptions, Printer, ReceiptOptions, BoxedHeadingLine1]") +
                         pm.getSystemOption().getValue("[ConfigurationOptions, Printer, ReceiptOptions, BoxedHeadingLine2]")
                        ).trim().equals("")
                   ) {
                    hasTextHeader = false;
                }
                
                String line1 = " " + pm.getSystemOption().getValue("[ConfigurationOptions, Printer, ReceiptOptions, BoxedHeadingLine1]") + " ";

                // If line1 commences with "27," or "027," it holds raw printer commands
                if (line1.trim().startsWith("27,") || line1.trim().startsWith("027,")) {
                    posSerialPort.write(StringHelper.splitAndConvert(line1, ","));
                    posSerialPort.write(SET_LINE_SPACING).write(18);
                    posSerialPort.write(SELECT_POSITION_CENTRE);
                    posSerialPort.write(LINE_FEED); // Line feed
                }
                // Else write the standard boxed heading
                else {
                    
                    // Both heading lines are blank, so the printer's stored graphic is printed
                    // instead of a boxed heading.
                    if (!hasTextHeader) {
                        
                        posSerialPort.write(PRINT_PRINTER_GRAPHIC);
                        posSerialPort.write(SET_LINE_SPACING).write(18);
                        posSerialPort.write(SELECT_POSITION_CENTRE);
                        posSerialPort.write(LINE_FEED); // Line feed
                        
                    }
                    else {
                        
                        // Calculate how many spaces are preceding line 2
                        String line2SurroundingSpaces = new String(new char[Math.max(0, (line1.length() - pm.getSystemOption().getValue("[ConfigurationOptions, Printer, ReceiptOptions, BoxedHeadingLine2]").length()) / 2)]).replace('\0', ' ');
                        
                        String line2 = line2SurroundingSpaces + pm.getSystemOption().getValue("[ConfigurationOptions, Printer, ReceiptOptions, BoxedHeadingLine2]") + line2SurroundingSpaces;

                        // If line2 ends up being less than line1, just append a single space to the end of line2
                        if (line2.length() < line1.length()) line2 = line2 + " ";
                                
                        posSerialPort.write(SET_LINE_SPACING).write(18);
                        posSerialPort.write(SELECT_POSITION_CENTRE);
                        posSerialPort.write(SELECT_UNIDIRECTIONAL_PRINTING);
                        posSerialPort.write(SELECT_DOUBLE_HEIGHT_DOUBLE_WIDTH_PRINTING);
                        posSerialPort.write(218).write(196, line1.length()).write(191).write(LINE_FEED);
                        posSerialPort.write(179).write(line1).write(179).write(LINE_FEED);
                        // Only the first heading row is double height. The second row is double
                        // width only, and double height is switched back on for the bottom edge.
                        posSerialPort.write(SELECT_DOUBLE_WIDTH_PRINTING); // Cancel Double Height
                        posSerialPort.write(179).write(line2).write(179).write(LINE_FEED);
                        posSerialPort.write(SELECT_DOUBLE_HEIGHT_DOUBLE_WIDTH_PRINTING);
                        posSerialPort.write(192).write(196, line2.length()).write(217);
                        posSerialPort.write(CANCEL_DOUBLE_HEIGHT_DOUBLE_WIDTH_PRINTING); // Cancel Double Width
                        posSerialPort.write(CANCEL_UNIDIRECTIONAL_PRINTING);
                        posSerialPort.write(LINE_FEED); // Line feed
                    
                    }
                    
                }
                
                // Till corrections skip the address, VAT number and promotion text. They print
                // only the heading, date and barcode.
                if (!isTillCorrection) {
                    posSerialPort.write(pm.getSystemOption().getValue("[ConfigurationOptions, Printer, ReceiptOptions, AddressLine1]")).write(LINE_FEED);
                    posSerialPort.write(pm.getSystemOption().getValue("[ConfigurationOptions, Printer, ReceiptOptions, AddressLine2]")).write(LINE_FEED);
                    posSerialPort.write(pm.getSystemOption().getValue("[ConfigurationOptions, Printer, ReceiptOptions, AddressLine3]")).write(LINE_FEED).write(LINE_FEED);

                    String vatNo = pm.getSystemOption().getValue("[ConfigurationOptions, Printer, ReceiptOptions, VATRegNo]");
                    
                    // The VAT line is printed only when a non-blank number is configured.
                    if (vatNo.trim().length() > 0) posSerialPort.write(i18n.getInst().getString("DomainVat.1") + " " + vatNo).write(LINE_FEED); 

                    // Four blank lines separate the address block from the promotion text.
                    posSerialPort.write(LINE_FEED, 4);

                    // A null promoText counts as empty, so DefaultPromotionText is printed
                    // instead.
                    if (promoText == null) promoText = "";
                    
                    // MaxPrintWidth is read as a string and parsed through Double, so a fractional
                    // value is truncated to an int.
                    String formattedUserTextLarge = new JustifyString().left(new Double(pm.getSystemOption().getValue("[ConfigurationOptions, Printer, MaxPrintWidth]")).intValue(), promoText.equals("") ? pm.getSystemOption().getValue("[ConfigurationOptions, Printer, ReceiptOptions, DefaultPromotionText]") : promoText);
                    posSerialPort.write(SELECT_DOUBLE_HEIGHT_PRINTING);
                    posSerialPort.write(formattedUserTextLarge);
                    posSerialPort.write(CANCEL_DOUBLE_HEIGHT_PRINTING).write(LINE_FEED, 5);
                }
                
                posSerialPort.write(today).write(LINE_FEED);
                
                // An order reference of 3 characters or fewer counts as no order. In that case the
                // receipt barcode is printed instead of the order barcode.
                if (orderRef != null && orderRef.length() > 3) {
                    posSerialPort.write(LINE_FEED, 1);
                    posSerialPort.write("Order Ref: " + orderRef).write(LINE_FEED);
                    writeBarcode(orderBarcodePrefix + orderRef);
                }
                else {
                    writeBarcode(barcodePrefix, barcodeNumber);
                }
                
                posSerialPort.write(LINE_FEED, 4);

            }
        }
        
    }
    
	/** 
     * Write a line to the posSerialPort point
     * @param desc Description
     * @param amount Amount to be printed at the right edge of the display
     * @param currencySymbol Currency symbol
     */
    public void writeItemLine(String desc, float amount, String currencySymbol) throws IOException, PortInUseException, UnsupportedCommOperationException, TooManyListenersException, PoSCommPort.AppAlreadyRunningException {
        writeItemLine(desc, amount, currencySymbol, false);
    }
    
	/** 
     * Write a line to the posSerialPort point
     * @param desc Description
     * @param amount Amount to be printed at the right edge of the display
     * @param currencySymbol Currency symbol
     * @param hideAmount Indicates whether the amount should be hidden or not
     */
	public String writeItemLine(String desc, float amount, String currencySymbol, boolean hideAmount) throws IOException, PortInUseException, UnsupportedCommOperationException, TooManyListenersException, PoSCommPort.AppAlreadyRunningException {
        return writeItemLine(false, desc, amount, currencySymbol, hideAmount);
    }
    
    /** 
     * Write a line to the posSerialPort point
     * @param suppressPrinting Indiciates if the output should be printed or merely returned
     * @param desc Description
     * @param amount Amount to be printed at the right edge of the display
     * @param currencySymbol Currency symbol
     * @param hideAmount Indicates whether the amount should be hidden or not
     */
	public String writeItemLine(boolean suppressPrinting, String desc, float amount, String currencySymbol, boolean hideAmount) throws IOException, PortInUseException, UnsupportedCommOperationException, TooManyListenersException, PoSCommPort.AppAlreadyRunningException {
        return writeItemLine(pm, this, suppressPrinting, desc, amount, currencySymbol, hideAmount);
    }

    public static String writeItemLine(PersistenceManager pm, EscPoSPrinter posPrinter, boolean suppressPrinting, String desc, float amount, String currencySymbol, boolean hideAmount) throws IOException, PortInUseException, UnsupportedCommOperationException, TooManyListenersException, PoSCommPort.AppAlreadyRunningException {
        
        if (!suppressPrinting) posPrinter.getPosSerialPort().write(SELECT_FONT_9x9).write(SELECT_POSITION_LEFT);
        
        String line = EscPoSPrinter.getPrintableTextLine(pm, desc, amount, currencySymbol, hideAmount);
         
        if (!suppressPrinting) {
            // The two-space indent applies only on paper, not to the returned text.
            EscPoSPrinter.writeLineWithSpecialCharacters(posPrinter.getPosSerialPort(), "  " + line.substring(0, line.length() - 1));
            posPrinter.getPosSerialPort().write(LINE_FEED);
        }
        // Returns the line with a trailing newline only when printing is suppressed; otherwise it
        // returns an empty string.
        return !suppressPrinting ? "" : line;
    }
    
    public static String getPrintableTextLine(PersistenceManager pm, String desc, float amount, String currencySymbol, boolean hideAmount) {
        String line = getPrintableTextLine(desc, amount, currencySymbol, pm, hideAmount);         
        line += "\n";
        return line;
    }
    
    /**
     * Writes a line feed to the printer
     */
	public void writeLineFeed() throws TooManyListenersException, PortInUseException, PoSCommPort.AppAlreadyRunningException, IOException, UnsupportedCommOperationException{
        writeLineFeed(1);
    }
    
    /**
     * Writes line feeds to the printer
     * @param numOccurances Number of occurrences
     */
	public void writeLineFeed(int numOccurances) throws TooManyListenersException, PortInUseException, PoSCommPort.AppAlreadyRunningException, IOException, UnsupportedCommOperationException{
        posSerialPort.write(LINE_FEED, numOccurances);
    }

	/** 
     * Write totals lines
     * @param suppressPrinting True to write to the log only, false to print to the printer
     * @param numItems Number of items for line 1
     * @param numVouchers Number of vouchers for line 1 (to be added to item total)
     * @param itemsSubTotal The total for the "items purchased" line
     * @param discountReasonDomainId dDomain id of the discount reason (optional)
     * @param discountPercentage The discount as a percentage (optional, 0 if absent)
     * @param discountAmount The total discount amount (optional, 0 if absent)
     * @param itemsTotal The total purchase amount (and discount if any) without vouchers
     * @param vouchersSubTotal The total for the "vouchers" line
     * @param deliveryTotal Delivery charge
     * @param vatTotal The VAT total
     * @param currencySymbol The currency string
     * @param paymentDetails A vector of payment summaries
     * @param usedCurrencyLines A hash to hold currency lines (currency - currency amount default amount )
     * @param tillOpNickname The nickname of the till op (may be blank)
     * @param giftReceipt Indicates whether a gift receipt to be printed
     * @param nettPriceMode True to print prices magnitudes as prices excl vat, false to assume prices incl vat
     * @param loyaltyPointsEarned Number of points earned through the transaction
     * @param loyaltyPointsBalance Number of points held or available
     */
    public String writeTotals(boolean suppressPrinting, int numItems, int numVouchers, float itemsSubTotal, int discountReasonDomainId, int discountPercentage, float discountAmount, float itemsTotal, float vouchersSubTotal, float deliveryTotal, float vatTotal, String currencySymbol, Vector paymentDetails, Hashtable usedCurrencyLines, String tillOpNickname, boolean giftReceipt, boolean nettPriceMode, long loyaltyPointsEarned, long loyaltyPointsBalance) throws UnsupportedCommOperationException, PortInUseException, PoSCommPort.AppAlreadyRunningException, IOException, TooManyListenersException {
        return writeTotals(suppressPrinting, numItems, numVouchers, itemsSubTotal, discountReasonDomainId, discountPercentage, discountAmount, itemsTotal, vouchersSubTotal, deliveryTotal, vatTotal, currencySymbol, paymentDetails, usedCurrencyLines, tillOpNickname, giftReceipt, nettPriceMode, loyaltyPointsEarned, loyaltyPointsBalance, false);
    }

	/** 
     * Write totals lines
     * @param suppressPrinting True to write to the log only, false to print to the printer
     * @param numItems Number of items for line 1
     * @param numVouchers Number of vouchers for line 1 (to be added to item total)
     * @param itemsSubTotal The total for the "items purchased" line
     * @param discountReasonDomainId dDomain id of the discount reason (optional)
     * @param discountPercentage The discount as a percentage (optional, 0 if absent)
     * @param discountAmount The total discount amount (optional, 0 if absent)
     * @param itemsTotal The total purchase amount (and discount if any) without vouchers
     * @param vouchersSubTotal The total for the "vouchers" line
     * @param deliveryTotal Delivery charge
     * @param vatTotal The VAT total
     * @param currencySymbol The currency string
     * @param paymentDetails A vector of payment summaries
     * @param usedCurrencyLines A hash to hold currency lines (currency - currency amount default amount )
     * @param tillOpNickname The nickname of the till op (may be blank)
     * @param giftReceipt Indicates whether a gift receipt to be printed
     * @param nettPriceMode True to print prices magnitudes as prices excl vat, false to assume prices incl vat
     * @param loyaltyPointsEarned Number of points earned through the transaction
     * @param loyaltyPointsBalance Number of points held or available
     * @param anyReturnProduct True to print the name, signature and e-mail fields for returns
     */
	public String writeTotals(boolean suppressPrinting, int numItems, int numVouchers, float itemsSubTotal, int discountReasonDomainId, int discountPercentage, float discountAmount, float itemsTotal, float vouchersSubTotal, float deliveryTotal, float vatTotal, String currencySymbol, Vector paymentDetails, Hashtable usedCurrencyLines, String tillOpNickname, boolean giftReceipt, boolean nettPriceMode, long loyaltyPointsEarned, long loyaltyPointsBalance, boolean anyReturnProduct) throws UnsupportedCommOperationException, PortInUseException, PoSCommPort.AppAlreadyRunningException, IOException, TooManyListenersException {
            
        // Without system options there is no print width or text to print, so nothing is printed
        // and an empty string is returned.
        if (pm == null || pm.getSystemOption() == null) return "";
        
        String totalLines = "";
        
        if (!suppressPrinting) feedAndClear();
        
        if (!giftReceipt) {
            
            // Draw line.
            String sep ="----------------------------------------------------------------------------------------------------------------------".substring(0,pm.getSystemOption().getValueInt("[ConfigurationOptions, Printer, MaxPrintWidth]"));
			String sep1="______________________________________________________________________________________________________________________".substring(0,pm.getSystemOption().getValueInt("[ConfigurationOptions, Printer, MaxPrintWidth]"));
            String line = getPrintableTextLine(numItems + " Item" + (numItems == 1 ? "" : "s") + " Purchased", itemsSubTotal, currencySymbol, pm);
            
            totalLines += sep1 + "\n" + line + "\n";
            if (!suppressPrinting) posSerialPort.write("  " + sep).write(LINE_FEED);
            if (!suppressPrinting) writeLineWithSpecialCharacters("  " + line).write(LINE_FEED);
            // The discount and Sub Total lines appear only for a non-zero discount. itemsTotal is
            // then shown as the sub total after the discount.
            if (!NumberHelper.isFloatZero(discountAmount)) {
                
                String discountString = "Discount";
                
                // A positive reason id replaces "Discount" with the domain description.
                if (discountReasonDomainId > 0) discountString = pm.getDomain().getDescription(discountReasonDomainId);
                
                line = getPrintableTextLine(discountString, discountAmount, currencySymbol, pm);
                
                totalLines += line + "\n";
                if (!suppressPrinting) writeLineWithSpecialCharacters("  " + line).write(LINE_FEED);
                line = getPrintableTextLine("Sub Total", itemsTotal, currencySymbol, pm);
                
                totalLines += line + "\n";
                if (!suppressPrinting) writeLineWithSpecialCharacters("  " + line).write(LINE_FEED);
                
            }
            if (numVouchers > 0) {
                line = getPrintableTextLine(numVouchers + " Voucher" + (numVouchers == 1 ? "" : "s"), vouchersSubTotal, currencySymbol, pm);
                
                totalLines += line + "\n";
                if (!suppressPrinting) writeLineWithSpecialCharacters("  " + line).write(LINE_FEED);
            }
            // Only a positive delivery charge gets its own line, but any delivery value is still
            // added to TOTAL.
            if (deliveryTotal > 0) {
                line = getPrintableTextLine("Delivery", deliveryTotal, currencySymbol, pm);
                
                totalLines += line + "\n";
                if (!suppressPrinting) writeLineWithSpecialCharacters("  " + line).write(LINE_FEED);
            }
            
            totalLines += "\n";
            if (!suppressPrinting) posSerialPort.write(LINE_FEED);

            float amountDue = itemsTotal + vouchersSubTotal;
            // In nett-price mode the prices exclude VAT, so TOTAL and AMOUNT DUE differ by
            // vatTotal. For example, itemsTotal 20.00, vouchersSubTotal 5.00, deliveryTotal 3.00
            // and vatTotal 5.60 give TOTAL 28.00, VAT 5.60 and AMOUNT DUE 33.60. A zero vatTotal
            // takes the else branch even in nett mode.
            if (vatTotal > 0 && nettPriceMode) {
                line = getPrintableTextLine("TOTAL", amountDue + deliveryTotal, currencySymbol, pm);
                
                totalLines += line + "\n";
                if (!suppressPrinting) writeLineWithSpecialCharacters("  " + line).write(LINE_FEED);
                line = getPrintableTextLine(i18n.getInst().getString("DomainVat.0"), vatTotal, currencySymbol, pm);
                
                totalLines += line + "\n";
                if (!suppressPrinting) writeLineWithSpecialCharacters("  " + line).write(LINE_FEED, 2);
                line = getPrintableTextLine("AMOUNT DUE", amountDue + deliveryTotal + vatTotal, currencySymbol, pm);
                
                totalLines += line + "\n";
            }
            else {
                // If we are dealing with tendered vouchers, delivery will be zero, so this will work.
                line = getPrintableTextLine("TOTAL", amountDue + deliveryTotal, currencySymbol, pm);
                
                totalLines += line + "\n";
            }
            totalLines += sep1 + "\n";
            
            if (!suppressPrinting) {
                posSerialPort.write(SELECT_UNIDIRECTIONAL_PRINTING).write(SELECT_DOUBLE_HEIGHT_PRINTING);
                // In nett-price mode `line` still holds the AMOUNT DUE text built last, otherwise
                // the TOTAL text, so this double-height write prints whichever of the two was
                // built last. AMOUNT DUE is printed only here, while the nett-mode TOTAL and VAT
                // lines were already written above.
                writeLineWithSpecialCharacters("  " + line).write(LINE_FEED);
                posSerialPort.write(CANCEL_UNIDIRECTIONAL_PRINTING).write(CANCEL_DOUBLE_HEIGHT_PRINTING);
                posSerialPort.write("  " + sep).write(LINE_FEED);
            }
            
            // Write payment details
            for (Iterator iter = paymentDetails.iterator();iter.hasNext();) {
                // Each payment summary is printed using its toString().
                line = "" + iter.next();
                
                totalLines += line + "\n";
                if (!suppressPrinting) {
                    writeLineWithSpecialCharacters("  " + line);
                    posSerialPort.write(LINE_FEED);
                }
            }
            if (!suppressPrinting) feedAndClear();

            totalLines += "\n";
            // Gross mode: prices already include VAT, so VAT is only noted after the payments and
            // is never added to the total.
            if (vatTotal > 0 && !nettPriceMode) {
                if (!suppressPrinting) feedAndClear();
                line = getPrintableTextLine(i18n.getInst().getString("DomainVat.2"), vatTotal, currencySymbol, pm);
                
                totalLines += line + "\n";
                if (!suppressPrinting) writeLineWithSpecialCharacters("  " + line).write(LINE_FEED);
                if (!suppressPrinting) feedAndClear();
                totalLines += "\n";
            }
            
            // Loyalty points earned and balance.  
            if (!NumberHelper.isFloatZero(loyaltyPointsEarned)) {
                
                if (!suppressPrinting) feedAndClear();
                totalLines += "\n";
                
                line = "*** LOYALTY POINTS ***";
                totalLines += line + "\n";
                if (!suppressPrinting) {
                    writeLineWithSpecialCharacters("  " + line);
                    posSerialPort.write(LINE_FEED);
                }
                
                line = getPrintableTextLine("Earned with this receipt:", loyaltyPointsEarned + " pts", pm);
                totalLines += line + "\n";
                if (!suppressPrinting) writeLineWithSpecialCharacters("  " + line).write(LINE_FEED);
                line = getPrintableTextLine("Current balance:", loyaltyPointsBalance + " pts", pm);
                totalLines += line + "\n";
                if (!suppressPrinting) writeLineWithSpecialCharacters("  " + line).write(LINE_FEED);
                
                if (!suppressPrinting) feedAndClear();
                totalLines += "\n";
            }
            
            if (usedCurrencyLines.size() > 0) {
                if (!suppressPrinting) feedAndClear();
                totalLines += "\n";
                line = "Currency Exchange Rates:";
                totalLines += line + "\n";
                if (!suppressPrinting) {
                    writeLineWithSpecialCharacters("  " + line);
                    posSerialPort.write(LINE_FEED);
                }

                // Hashtable iteration order is unspecified, so the currency rate lines can appear
                // in any order.
                for (Iterator iter = usedCurrencyLines.keySet().iterator();iter.hasNext();) {
                    line = "" + usedCurrencyLines.get(iter.next());

                    totalLines += line + "\n";
                    if (!suppressPrinting) {
                        writeLineWithSpecialCharacters("  " + line);
                        posSerialPort.write(LINE_FEED);
                    }
                
                }
                if (!suppressPrinting) feedAndClear();
                totalLines += "\n";
            }
            
        }
        else {
            
            if (!suppressPrinting) {
                feedAndClear();
            }
            totalLines += "\n"; 
        }
        
        if (anyReturnProduct && suppressPrinting) totalLines += "\nName : \nSignature : \n\n\n\nE-mail Address : \n\n\n";
        if (anyReturnProduct && !suppressPrinting) {
            posSerialPort.write(LINE_FEED);
            writeLineWithSpecialCharacters("  Name : ").write(LINE_FEED);
            writeLineWithSpecialCharacters("  Signature : ").write(LINE_FEED);
            writeLineWithSpecialCharacters("  ").write(LINE_FEED);
            writeLineWithSpecialCharacters("  ").write(LINE_FEED);
            posSerialPort.write(LINE_FEED);
            writeLineWithSpecialCharacters("  E-mail Address : ").write(LINE_FEED);
            posSerialPort.write(LINE_FEED).write(LINE_FEED);
        }
        
        // Write customer copy msg.
        if (!suppressPrinting) {
            
            posSerialPort.write(SELECT_POSITION_CENTRE).write(LINE_FEED, 3);
            
            if (tillOpNickname != null && tillOpNickname.trim().length() > 0) {
                // The nickname line is wrapped to the print width like the other footer text.
                String nickName = new JustifyString().left(new Double(pm.getSystemOption().getValueInt("[ConfigurationOptions, Printer, MaxPrintWidth]")).intValue(), "You were served by " + tillOpNickname);
                posSerialPort.write(nickName).write(LINE_FEED);
                posSerialPort.write(SELECT_POSITION_CENTRE).write(LINE_FEED, 2);
            }

            String formattedUserTextSmall = new JustifyString().left(new Double(pm.getSystemOption().getValueInt("[ConfigurationOptions, Printer, MaxPrintWidth]")).intValue(), pm.getSystemOption().getValue("[ConfigurationOptions, Printer, ReceiptOptions, Terms]"));
            posSerialPort.write(formattedUserTextSmall).write(LINE_FEED);
            feedAndClear();
            
        }
        else {
            if (tillOpNickname != null && tillOpNickname.trim().length() > 0) {
                String nickName = new JustifyString().left(new Double(pm.getSystemOption().getValueInt("[ConfigurationOptions, Printer, MaxPrintWidth]")).intValue(), "You were served by " + tillOpNickname);
                totalLines += nickName + "\n";
            }
        }
        // Returns the text only when suppressPrinting is set; when printing, the result is always
        // empty.
        return !suppressPrinting ? "" : totalLines;
    }
	
	/**************************************************************************
	 * @param barcodePrefix
	 * @param barcodeNumber
	 * @throws PortInUseException 
	 * @throws UnsupportedCommOperationException 
	 * @throws PoSCommPort.AppAlreadyRunningException 
	 * @throws IOException 
     * @throws TooManyListenersException 
	 */
	public void writeBarcode(String barcodePrefix, int barcodeNumber) throws UnsupportedCommOperationException, PortInUseException, PoSCommPort.AppAlreadyRunningException, IOException, TooManyListenersException {

		// Pad up the barcode with 0's, if neccessary.
		String barCode = barcodeNumber+"";
		// Builds a 10-character code: the prefix, then zeros, then the number. For example, prefix
		// "V" and 1234 give ("V" + zeros).substring(0, 6) = "V00000", then "V000001234". A prefix
		// longer than 10 minus the digit count is cut short, and a 10-digit number drops the
		// prefix entirely.
		barCode = (barcodePrefix + "000000000000000").substring(0,(10 - barCode.length())) + barCode;
        writeBarcode(barCode);

    }
    /********************************************************************
     * @param barCode
     * @throws PortInUseException 
     * @throws UnsupportedCommOperationException 
     * @throws PoSCommPort.AppAlreadyRunningException 
     * @throws IOException 
     */
    public void writeBarcode(String barCode) throws UnsupportedCommOperationException, PortInUseException, PoSCommPort.AppAlreadyRunningException, IOException, TooManyListenersException { 
        // Finish previous line.

        feedAndClear();
        
        // All barcode settings are written before PRINT_BAR_CODE, so they are in force when it
        // prints. Smoothing is switched off afterwards so later text prints as usual.
        posSerialPort.write(SELECT_SMOOTHING);
        
        posSerialPort.write(SELECT_POSITION_CENTRE);
        
        // Set the barcode height.
        posSerialPort.write(SET_BAR_CODE_HEIGHT).write(35);
        
        // Set the barcode width.
        posSerialPort.write(SET_BAR_CODE_WIDTH).write(2);
        
        // Set where we want the HRI text
        posSerialPort.write(SELECT_HRI_POSITION_CENTRE);   
        
        // Set the HRI font size
        posSerialPort.write(SELECT_HRI_FONT_SMALL);

        // Start constructing the command.
        posSerialPort.write(PRINT_BAR_CODE_STRING_START).write(barCode).write(PRINT_BAR_CODE_STRING_END);
        
        // Print the barcode.
        posSerialPort.write(PRINT_BAR_CODE);

        posSerialPort.write(CANCEL_SMOOTHING);

        posSerialPort.clear(PERIPERAL_DEVICE_PRINTER);
        
    }    
    
    /**
     * Return a string containing a formatted line
     * @param desc Description
     * @param amount Amount to be printed at the right edge of the display
     * @param currencySymbol Currency symbol
     */
    public static String getPrintableTextLine(String desc, float amount, String currencySymbol, PersistenceManager pm){
        return getPrintableTextLine(desc, amount, currencySymbol, pm, false);
    }

    /**
     * Return a string containing a formatted line
     * @param desc Description
     * @param amount Amount to be printed at the right edge of the display
     * @param currencySymbol Currency symbol
     * @param hideAmount Indicates whether the amount should be hidden or not
     */
	public static String getPrintableTextLine(String desc, float amount, String currencySymbol, PersistenceManager pm, boolean hideAmount){
        return getPrintableTextLine(desc, amount, currencySymbol, pm, hideAmount, false, 0, 0);
    }

    /**
     * Return a string containing a formatted line for printing on a website
     * @param desc Description
     * @param amount Amount to be printed at the right edge of the display
     * @param currencySymbol Currency symbol
     * @param maxWidth The line width, or 0 for the default
     * @param maxAmountWidth The amount width, or 0 for the default
     */
	public static String getPrintableTextLineForWeb(String desc, float amount, String currencySymbol, PersistenceManager pm, int maxWidth, int maxAmountWidth){
        String line = getPrintableTextLine(desc, amount, currencySymbol, pm, false, true, maxWidth, maxAmountWidth);
        line += "\n";
        return line;
    }
    
    /**
     * Return a string containing a formatted line
     * @param desc Description
     * @param amount Amount to be printed at the right edge of the display
     * @param currencySymbol Currency symbol
     * @param hideAmount Indicates whether the amount should be hidden or not
     */
	private static String getPrintableTextLine(String desc, float amount, String currencySymbol, PersistenceManager pm, boolean hideAmount, boolean isWebReceipt, int maxWidth, int maxAmountWidth){
		
		String padding = "                                                                                                                 ";
        
        int maxAmountWidthOnReceipt = MAX_AMOUNT_WIDTH_ON_RECEIPT;
        
		//first, pad the line to maxWidth...
		if (maxWidth == 0) {
            maxWidth = DEFAULT_PRINT_WIDTH;
            if (pm.getSystemOption() != null && 
                pm.getSystemOption().getValueInt("[ConfigurationOptions, Printer, MaxPrintWidth]") > 0) 
                    maxWidth = pm.getSystemOption().getValueInt("[ConfigurationOptions, Printer, MaxPrintWidth]");
            // For web receipts, a maxWidth of 0 always means DEFAULT_PRINT_WIDTH_WEB, whatever
            // MaxPrintWidth is set to. An explicit maxWidth is kept as given.
            if (isWebReceipt) maxWidth = DEFAULT_PRINT_WIDTH_WEB;
        }
        if (maxAmountWidth > 0) maxAmountWidthOnReceipt = maxAmountWidth;
        
		// The description is padded or cut to maxWidth minus the amount column. With maxWidth 55
		// and an amount width of 9, the description takes 46 characters. An amount of 12.5 with
		// "£" becomes "£12.50" (6), then 3 spaces of padding are added before it, giving 55 in
		// total.
		String descString = (desc+padding).substring(0, maxWidth - (hideAmount ? 0 : maxAmountWidthOnReceipt));		
        String amountString = "";
        
        if (!hideAmount) {

            //Format the number to 2 dp...
            amountString = new BigDecimal(amount).setScale(2, BigDecimal.ROUND_HALF_EVEN).toString();
            if (amountString.startsWith("-")) {
                // The minus sign is moved in front of the currency symbol, so -3.2 with "£" prints
                // as "-£3.20".
                amountString = "-" + currencySymbol + amountString.substring(1);
            }
            else {
                amountString = currencySymbol + amountString;
            }

            // Just in case we have justified to fill maxPrintWidth...
            if (amountString.length() > maxAmountWidthOnReceipt) amountString = "INVALID!";

            descString += padding.substring(0, maxAmountWidthOnReceipt - amountString.length());
            // Web lines get one extra space before the amount, so they are maxWidth + 1 characters
            // long.
            descString += (isWebReceipt ? " " : "") + amountString;
        }

		return descString;
	}

    /**
     * Return a string containing a formatted line
     * @param desc Description
     * @param amount Amount to be printed at the right edge of the display
     */
	public static String getPrintableTextLine(String desc, String amount, PersistenceManager pm){
		
		String padding = "                                                                                                                 ";
        // Text amounts such as loyalty points get a fixed 10-character column, one wider than
        // monetary amounts.
        int maxAmountWidthOnReceipt = 10;
        
		//first, pad the line to maxWidth...
        int maxWidth = DEFAULT_PRINT_WIDTH;
        if (pm.getSystemOption() != null && 
            pm.getSystemOption().getValueInt("[ConfigurationOptions, Printer, MaxPrintWidth]") > 0)
            maxWidth = pm.getSystemOption().getValueInt("[ConfigurationOptions, Printer, MaxPrintWidth]");
        
		String descString = (desc+padding).substring(0, maxWidth - maxAmountWidthOnReceipt);		
        String amountString = "";
        
        amountString = amount;
        
        // A value too wide for the column is replaced by "INVALID!", so the line stays the same
        // width.
        if (amountString.length() > maxAmountWidthOnReceipt) amountString = "INVALID!";
        

        descString += padding.substring(0, maxAmountWidthOnReceipt - amountString.length());
        descString += amountString;
        
		return descString;
	}
    
    /**
     * Initalise the printer port.
     **/
	public void initialise() throws IOException, UnsupportedCommOperationException, PortInUseException, TooManyListenersException, PoSCommPort.AppAlreadyRunningException {
        
        // The peripheral device is selected first so that the reset and initialise commands reach
        // the printer.
        posSerialPort.write(SET_PERIPHERAL_DEVICE).write(PERIPERAL_DEVICE_PRINTER);
        posSerialPort.write(RESET_PRINTER_AFTER_ERROR);
        posSerialPort.write(INITIALISE_PRINTER);
        
        // Flush failures are ignored, so initialise never fails because of a flush.
        try {
            posSerialPort.flush();
        }
        catch (Exception e) {
            //Ignore any errors flushing the port
        }      
    }
    
    /* Opens the drawer if conditions met.
     * Returns a boolean to indicate if drawer was instructed to open, false otherwise
     **/
	public boolean drawerKick() throws IOException, UnsupportedCommOperationException, PortInUseException, TooManyListenersException, PoSCommPort.AppAlreadyRunningException {
		
        // If config not set, or SystemOptions not set don't bother to drawer kick.
        if (posSerialPort != null && pm != null && pm.getSystemOption() != null) {
        
            // In cash-drawer-only mode, the fixed SERIAL_DRAWER_KICK string is sent instead of the
            // ESC/POS drawer command.
            if (pm.getSystemOption().isCashDrawerOnly()) {
                posSerialPort.write(SERIAL_DRAWER_KICK);
            }
            else {
                boolean useEscPos = pm.getSystemOption().getValueBoolean("[ConfigurationOptions, ReceiptPrinterSettings, UseEscPosPrinter]");
                boolean useJavaPos = pm.getSystemOption().getValueBoolean("[ConfigurationOptions, ReceiptPrinterSettings, UseJavaPosPrinter]");
                boolean useCashDrawer = useEscPos || useJavaPos;
                if (useCashDrawer) {
                    posSerialPort.write(SET_PERIPHERAL_DEVICE).write(PERIPERAL_DEVICE_PRINTER);
                    posSerialPort.write(DRAWER_KICK);
                }
                else {
                    return false;
                }
            }
            // The drawer is marked open and true is returned whenever the port and options exist
            // and a kick was written.
            posSerialPort.setDrawerOpen(true);
            
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * Wait for the drawer to close.
     */
	public void waitForDrawerClose() throws IOException, UnsupportedCommOperationException, PortInUseException, TooManyListenersException, PoSCommPort.AppAlreadyRunningException, InterruptedException, PoSCommPort.RequestTimeoutException {
        // Skip waiting in the development environment
        if (pm.isOnDev()) return;
		posSerialPort.freezeTillDrawerCloses();
    }
    
	public boolean isAwatingDrawerClose() {
        return posSerialPort.isDrawerOpen();
    }
    
	public boolean isDrawerOpen() throws PoSCommPort.RequestTimeoutException, IOException, PoSCommPort.AppAlreadyRunningException, PortInUseException, TooManyListenersException, UnsupportedCommOperationException {
		// Without serial equipment, or on the development environment, the drawer is always
		// reported as closed.
		if (pm.isSerialPortEquipmentInstalled() && !pm.isOnDev()) {
            if (pm.getSystemOption().isCashDrawerOnly() && posSerialPort != null && posSerialPort.commPort != null) {
                
                // This only works for the serial port.
                return posSerialPort.commPort.isRI();
            }
            else {
                // A status of 0 for the drawer-kick request means the drawer is open.
                if (posSerialPort.getStatusAsInt(PoSCommPort.REQUEST_TYPE_OUTSTANDING_DRAWER_KICKED, EscPosConstants.REQUEST_DRAWER_KICK_STATUS) == 0) {
                    return true;
                }
                else {
                    return false;
                }
            }
        }
        return false;
    }
    
    /**
     * Check whether the printer is reporting an error.
     */
	public boolean checkPrinterStatus() throws TooManyListenersException, PoSCommPort.AppAlreadyRunningException, PortInUseException, UnsupportedCommOperationException, IOException, PrinterErrorException {
        
        // If in developer mode or using the USB cash drawer return true
        if (pm == null || pm.isOnDev()) return true;
        if (pm.getSystemOption().isCashDrawerOnly()) return true;
        
        boolean printerOkay = false;
        
        try {
            posSerialPort.write(SET_PERIPHERAL_DEVICE).write(PERIPERAL_DEVICE_PRINTER);
            
            String printerStatus = posSerialPort.getStatusAsBinaryString(PoSCommPort.REQUEST_TYPE_OUTSTANDING_PRINTER_STATUS, EscPosConstants.REQUEST_PRINTER_STATUS);
            
            // A missing status, or one shorter than 6 characters, cannot be checked bit by bit, so
            // the user decides through a modal dialog. Answering No returns false.
            if (printerStatus == null || printerStatus.length() < 6) {
                
               // Unknown status: let the user confirm the printer is okay
               ExceptionManager.writeToErrorLog("Unknown Printer status: " + printerStatus);
                    
                    if (JOptionPane.showConfirmDialog(null,
                            "The printer is reporting an unknown status of: '" + printerStatus + "'\nConfirm that the printer is okay?",
                            "Printer Status",
                            JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)  printerOkay = true;
                 
            }
            else if (printerStatus.substring(4, 5).equals("1")) {

                throw new PrinterErrorException("Cannot communicate with the serial printer. Please ensure the paper is correctly loaded and there is no paper jam, then turn the printer off then back on to reset it.");
                    
            }
            else {
                
                // (Potentially we'd like to just notify if the paper is near end or ended)
                String binaryString = posSerialPort.getStatusAsBinaryString(PoSCommPort.REQUEST_TYPE_OUTSTANDING_PRINTER_ERROR_STATUS, EscPosConstants.REQUEST_PRINTER_ERROR_STATUS);

                // The checks are ordered, so when several bits are set, the first match decides
                // which message the exception carries.
                if (binaryString.substring(5, 6).equals("1")) {

                    throw new PrinterErrorException("The serial printer is reporting a mechanical error. Please check.");
                        
                }
                else if (binaryString.substring(4, 5).equals("1")) {

                    throw new PrinterErrorException("The serial printer is reporting a problem with the auto paper cutter. You can either try fix the problem or turn off the cutter by checking the box below.");
                    
                }
                else if (binaryString.substring(2, 3).equals("1")) {

                    throw new PrinterErrorException("The serial printer is reporting an unrecoverable error. Please check.");
                    
                }
                else {

                    printerOkay = true;
                    
                }
                
            }
            return printerOkay;
        }
        catch (PoSCommPort.RequestTimeoutException e) {
            
            // A timeout is reported with the same message as an offline printer.
            throw new PrinterErrorException("Cannot communicate with the serial printer. Please ensure the paper is correctly loaded and there is no paper jam, then turn the printer off then back on to reset it.");
            
        }
        
    }
    
    /**
     * Feed the paper and cut it if the cutter is enabled.
     */
	public void finalFeedAndCut() throws IOException, UnsupportedCommOperationException, PortInUseException, TooManyListenersException, PoSCommPort.AppAlreadyRunningException {
		
        posSerialPort.write(SET_PERIPHERAL_DEVICE).write(PERIPERAL_DEVICE_PRINTER); // Set enhanced printer mode.
        	
        try {
            posSerialPort.flush();
        }
        catch (Exception e) {
            //Ignore any errors flushing the port
        }
        
        if ( pm != null && pm.getSystemOption() != null && pm.getSystemOption().isPrinterUseCutter()) {        
            posSerialPort.write(FEED_AND_CUT);
        }
        else {
            // Without the cutter, 25 line feeds push the receipt clear of the print head so it can
            // be torn off.
            posSerialPort.write(LINE_FEED, 25);
        }

    }
    
    /**
     * Write an address block on ESCPOS.
     */
	public void writeAddress(String addressType, String addressContact, String addressLine1, String addressLine2, String addressLine3, String addressCounty, String addressPostCode, String addressSpecialInstr) throws IOException, UnsupportedCommOperationException, TooManyListenersException, PoSCommPort.AppAlreadyRunningException, PortInUseException {
		if (pm == null || pm.getSystemOption() == null) return;  // This can occur
        
        feedAndClear();
        posSerialPort.write(LINE_FEED, 10);
        posSerialPort.write(SELECT_POSITION_CENTRE);

        posSerialPort.write("  " + "-------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------".substring(0,pm.getSystemOption().getValueInt("[ConfigurationOptions, Printer, MaxPrintWidth]"))).write(LINE_FEED);
        posSerialPort.write(LINE_FEED, 3);
        posSerialPort.write(SELECT_UNIDIRECTIONAL_PRINTING);
        posSerialPort.write(SELECT_DOUBLE_HEIGHT_PRINTING);
         
        writeLineWithSpecialCharacters(addressType.toUpperCase()).write(LINE_FEED);
        posSerialPort.write(CANCEL_UNIDIRECTIONAL_PRINTING);
        posSerialPort.write(CANCEL_DOUBLE_HEIGHT_PRINTING);
        
        posSerialPort.write(LINE_FEED, 3);
        posSerialPort.write("  " + "-------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------".substring(0,pm.getSystemOption().getValueInt("[ConfigurationOptions, Printer, MaxPrintWidth]"))).write(LINE_FEED);
        posSerialPort.write(LINE_FEED, 5);
        posSerialPort.write(SELECT_POSITION_LEFT);
		posSerialPort.write(SELECT_UNIDIRECTIONAL_PRINTING);
        posSerialPort.write(SELECT_DOUBLE_HEIGHT_DOUBLE_WIDTH_PRINTING);
        
        // The literal string "null" is treated the same as a missing value and is skipped.
        if (addressContact != null && !addressContact.equals("null")){                   
            writeLineWithSpecialCharacters(addressContact).write(LINE_FEED);
        }
        
        if (addressLine1 != null && !addressLine1.equals("null")){                   
            writeLineWithSpecialCharacters(addressLine1).write(LINE_FEED);
        }
        
        if (addressLine2 != null && !addressLine2.equals("null")){                   
            writeLineWithSpecialCharacters(addressLine2).write(LINE_FEED);
        }
        
        if (addressLine3 != null && !addressLine3.equals("null")){                   
            writeLineWithSpecialCharacters(addressLine3).write(LINE_FEED);
        }
        
        if (addressCounty != null && !addressCounty.equals("null")){                   
            writeLineWithSpecialCharacters(addressCounty).write(LINE_FEED);
        }
        
        if (addressPostCode != null && !addressPostCode.equals("null")){                   
            writeLineWithSpecialCharacters(addressPostCode).write(LINE_FEED);
        }
        
        posSerialPort.write(CANCEL_UNIDIRECTIONAL_PRINTING);
        posSerialPort.write(CANCEL_DOUBLE_HEIGHT_DOUBLE_WIDTH_PRINTING);
        posSerialPort.write(LINE_FEED, 5);
        
        // Special instructions are printed only when they are not blank and not the string "null".
        if (addressSpecialInstr != null && !addressSpecialInstr.trim().equals("") && !addressSpecialInstr.trim().equals("null")) {
            
            writeLineWithSpecialCharacters("SPECIAL INSTRUCTIONS:").write(LINE_FEED);
           
             String specialInstructions = new JustifyString().left(new Double(pm.getSystemOption().getValueInt("[ConfigurationOptions, Printer, MaxPrintWidth]")).intValue(), addressSpecialInstr);
            posSerialPort.write(SELECT_POSITION_LEFT);                   
            writeLineWithSpecialCharacters(specialInstructions).write(LINE_FEED);
           
            posSerialPort.write(LINE_FEED, 5);
        }
        
        posSerialPort.write("  " + "-------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------".substring(0,pm.getSystemOption().getValueInt("[ConfigurationOptions, Printer, MaxPrintWidth]"))).write(LINE_FEED);
        
        feedAndClear();
        
        return;
    }

    /**
     * Write a gift voucher
     * @param voucherCode The voucher code, a prefix character followed by the voucher number
     * @param value The monetary value of the voucher
     * @param voucherKey The key to enter when using the voucher on the website
     */
	public void writeVoucher(Date issueDate, Date expiryDate, String voucherCode, double value, String voucherKey) throws UnsupportedCommOperationException, PortInUseException, PoSCommPort.AppAlreadyRunningException, IOException, TooManyListenersException {

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        String expiry = sdf.format(expiryDate);
        // Counted in double-width characters; all top and bottom edges of the voucher boxes use
        // this width.
        int boxWidth = 18;

        feedAndClear();
        
        posSerialPort.write(SET_LINE_SPACING).write(18);
        posSerialPort.write(SELECT_POSITION_CENTRE);
        posSerialPort.write(SELECT_UNIDIRECTIONAL_PRINTING);
        posSerialPort.write(SELECT_DOUBLE_HEIGHT_DOUBLE_WIDTH_PRINTING);
        posSerialPort.write(LINE_FEED).write(218).write(196, boxWidth).write(191).write(LINE_FEED);

        writeBorderedLine("", boxWidth, true, false);
        writeBorderedLine(pm.getSystemOption().getValue("[ConfigurationOptions, Printer, GiftVoucherOptions, Heading]"), boxWidth, true, true);
        
        writeBorderedLine("", boxWidth, true, false);

        posSerialPort.write(SELECT_DOUBLE_HEIGHT_DOUBLE_WIDTH_PRINTING);
        posSerialPort.write(192).write(196, boxWidth).write(217);

        // voucherCode must be one prefix character followed by digits that fit in an int.
        // Otherwise parseInt throws NumberFormatException. The number is then zero-padded to 10
        // characters by writeBarcode.
        writeBarcode(voucherCode.substring(0,1), Integer.parseInt(voucherCode.substring(1)));
        
        posSerialPort.write(SELECT_DOUBLE_HEIGHT_DOUBLE_WIDTH_PRINTING);
        posSerialPort.write(218).write(196, boxWidth).write(191).write(LINE_FEED);

        String voucherOverrideHeader1 = pm.getSystemOption().getValue("[ConfigurationOptions, Printer, GiftVoucherOptions, OverrideHeadingLine1]");
        String voucherOverrideHeader2 = pm.getSystemOption().getValue("[ConfigurationOptions, Printer, GiftVoucherOptions, OverrideHeadingLine2]");
        
        writeBorderedLine("", boxWidth, true, false);
        
        if ((voucherOverrideHeader1 + voucherOverrideHeader2).trim().equals("")) {
            // Without override headings, the voucher repeats the receipt's boxed heading lines.
            writeBorderedLine(pm.getSystemOption().getValue("[ConfigurationOptions, Printer, ReceiptOptions, BoxedHeadingLine1]"), boxWidth, true, false);
            writeBorderedLine(pm.getSystemOption().getValue("[ConfigurationOptions, Printer, ReceiptOptions, BoxedHeadingLine2]"), boxWidth, true, false);
        }
        else {
            writeBorderedLine(voucherOverrideHeader1, boxWidth, true, false);
            writeBorderedLine(voucherOverrideHeader2, boxWidth, true, false);
        }
        
        writeBorderedLine("", boxWidth, true, false);
        
        writeBorderedLine(pm.getSystemOption().getValue("[ConfigurationOptions, Printer, ReceiptOptions, AddressLine1]"), boxWidth, false, false);
        writeBorderedLine(pm.getSystemOption().getValue("[ConfigurationOptions, Printer, ReceiptOptions, AddressLine2]"), boxWidth, false, false);
        writeBorderedLine(pm.getSystemOption().getValue("[ConfigurationOptions, Printer, ReceiptOptions, AddressLine3]"), boxWidth, false, false);
        
        writeBorderedLine("", boxWidth, true, true);
        writeBorderedLine(pm.getCurrency().getDefaultCurrencySymbol() + new BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_EVEN), boxWidth, true, true);
        writeBorderedLine("", boxWidth, true, true);
                
        if (pm.getSystemOption().getValueBoolean("[ConfigurationOptions, Printer, GiftVoucherOptions, AcceptOnWeb]")) {
            String code1 = "Code 1: " + voucherKey;
            String code2 = "Code 2: " + voucherCode;
            
            // Pads code2 to code1's length so both lines centre the same way. For example, "Code
            // 1: ABCDEFGH" (16) and "Code 2: V123" (12) need 4 spaces. voucherKey must be at least
            // as long as voucherCode, and no more than 36 characters longer.
            code2 = code2 + "                                    ".substring(0, code1.length() - code2.length());
            
            writeBorderedLine("To use on our Website proceed to", boxWidth, false, false);
            writeBorderedLine("checkout and when prompted enter:", boxWidth, false, false);
            writeBorderedLine("", boxWidth, false, false);
            writeBorderedLine(code1, boxWidth, false, true);
            writeBorderedLine(code2, boxWidth, false, true);
            
            writeBorderedLine("", boxWidth, true, true);
        }
        
        writeBorderedLine("Expires on", boxWidth, true, false);
        writeBorderedLine(expiry, boxWidth, true, false);
        writeBorderedLine("", boxWidth, true, false);

        posSerialPort.write(SELECT_DOUBLE_HEIGHT_DOUBLE_WIDTH_PRINTING);
        posSerialPort.write(192).write(196, boxWidth).write(217);
        posSerialPort.write(CANCEL_DOUBLE_HEIGHT_DOUBLE_WIDTH_PRINTING);
        posSerialPort.write(CANCEL_UNIDIRECTIONAL_PRINTING);

        String original_string = pm.getSystemOption().getValue("[ConfigurationOptions, Printer, GiftVoucherOptions, Terms]");
        // The terms are wrapped to 18 × 3 - 5 = 49 columns of 7x9 font.
        String formattedTerms = new JustifyString().left(new Double(boxWidth * 3 - 5).intValue(),original_string);

        feedAndClear();        
        
        posSerialPort.write(SELECT_FONT_7x9);
        
        posSerialPort.write(SET_LINE_SPACING).write(18);
        
        posSerialPort.write(SELECT_UNDERLINE_ON_THIN);
        
        posSerialPort.write("Terms and Conditions").write(LINE_FEED);
        
        posSerialPort.write(SELECT_UNDERLINE_OFF);
        
        posSerialPort.write(formattedTerms).write(LINE_FEED, 2);
        
        posSerialPort.write(SELECT_FONT_9x9);
        
        feedAndClear();
    }

    /**
     * Clears and feeds the printer buffer.
     */
	public void feedAndClear() throws PortInUseException, PoSCommPort.AppAlreadyRunningException, UnsupportedCommOperationException, IOException, TooManyListenersException {   
        posSerialPort.feedAndClear(PERIPERAL_DEVICE_PRINTER);
    }
    
        
    /**
     * Returns a bordered line
     * @param text A line of text to write to printer
     * @param width The max in MS-DOS characters (ie not size of page)
     */
    private String getBorderedLine(String text, int width, boolean doubleWidth, boolean doubleHeight) {
        
        int multiplier = 1;
        // Single-width text takes half the space of double-width text, so twice as many characters
        // fill the same box. A boxWidth of 18 holds 18 double-width or 36 single-width characters.
        if (!doubleWidth) multiplier = 2;
        
        width *= multiplier;
        
        // Text longer than the box is cut so the side borders stay in place.
        if (text.length() > width) text = text.substring(0, width); 
        
       // Centres the text with equal insets, and line 1145 pads an odd remainder. For example,
       // width 18 and "ABC" give (18-3)/2 = 7, so 7+3+7 = 17, padded to 18. The inset string holds
       // 32 spaces, so width times multiplier must not exceed 65.
       String inset = "                                ".substring(0, (width - text.length()) / 2);
       
        String line = inset + text + inset;
        
        // Correct any weird amounts
        String spaces = "                                                                                                        ";
        // The spaces string must be at least width characters long for this padding to work.
        if (line.length() != width) line = (line + spaces).substring(0, width);
        
        return line;
    }
    
    /**
     * Writes a line of text as bordered within the width
     * @param text A line of text to write to printer
     * @param width The max in MS-DOS characters (ie not size of page)
     */
    private void writeBorderedLine(String text, int width, boolean doubleWidth, boolean doubleHeight) throws IOException, UnsupportedCommOperationException, PortInUseException, TooManyListenersException, PoSCommPort.AppAlreadyRunningException {


        int borderChar = 179; // "|"
        
        String line = getBorderedLine(text, width, doubleWidth, doubleHeight);
        
        if (doubleWidth) {
            if (doubleHeight) {
                posSerialPort.write(SELECT_DOUBLE_HEIGHT_DOUBLE_WIDTH_PRINTING);
            }
            else {
                posSerialPort.write(SELECT_DOUBLE_WIDTH_PRINTING);
            }
            posSerialPort.write(borderChar);
            writeLineWithSpecialCharacters(line);
            posSerialPort.write(borderChar).write(LINE_FEED);
        }
        else {
            // The side border is printed in double width in both branches, so it lines up with the
            // double-width corners and edges drawn by the callers. Only the text between the
            // borders switches to single width.
            posSerialPort.write(SELECT_DOUBLE_WIDTH_PRINTING).write(borderChar);
            posSerialPort.write(CANCEL_DOUBLE_WIDTH_PRINTING);
            writeLineWithSpecialCharacters(line);
            posSerialPort.write(SELECT_DOUBLE_WIDTH_PRINTING).write(borderChar).write(LINE_FEED);
        }
        
    }
    
    public PoSCommPort writeLineWithSpecialCharacters(String line) throws IOException, PortInUseException, UnsupportedCommOperationException, TooManyListenersException, PoSCommPort.AppAlreadyRunningException  {
        
        return writeLineWithSpecialCharacters(posSerialPort, line);
    
    }
    
    /**
     * Writes a line, converting the pound and euro characters to printer codes.
     * @param posSerialPort A reference to the current serial port device
     * @param line A string containing the characters to write
     */
	private static PoSCommPort writeLineWithSpecialCharacters(PoSCommPort posSerialPort, String line) throws IOException, PortInUseException, UnsupportedCommOperationException, TooManyListenersException, PoSCommPort.AppAlreadyRunningException {
        for (int i=0;i<line.length();i++) {
            
            String c = line.substring(i, i+1);
            
            // The pound sign is sent as printer code 156 and the euro sign as 238. Every other
            // character is written as it is.
            if(c.equals("\u00a3")) {
                posSerialPort.write(156);
            }
            else if(c.equals("\u20ac")) {
                posSerialPort.write(238); // €
            }
            else {
                posSerialPort.write(c);
            }
            
            // Every character is echoed to standard output whatever VERBOSE is set to.
            System.out.print(c);
            
        }
        
        return posSerialPort;
    }
    
    public void setSerialPort(PoSCommPort posSerialPort) {
        this.posSerialPort = posSerialPort;
    }

    public PoSCommPort getPosSerialPort() {
        return posSerialPort;
    }

    /**
     * Prints the list of products to replenish on the shop floor
     */
	public void writeProductsToReplenish(ArrayList<Pair> articleSalesList) throws Exception {
        
        // A JavaPosPrinter must have its device opened and claimed before anything is written.
        if (this instanceof JavaPosPrinter) {
            if (!((JavaPosPrinter)this).getPosPrinterOpened()) {
                ((JavaPosPrinter)this).openAndClaimPosPrinter();
            }
        }
        
        // Pending output is fed and cleared before initialise resets the printer.
        feedAndClear();
        initialise();

        print("          Shop Floor Replenishment        ", true, false, FONT_STYLE_NORMAL);
        print("------------------------------------------", true, false, FONT_STYLE_NORMAL);
        print("                                          ", true, false, FONT_STYLE_NORMAL);

        for (int i = 0; i < articleSalesList.size(); i++) {
            
            // Each Pair must hold a String code, a String description and an Integer sold count at
            // indexes 0 to 2; anything else throws ClassCastException.
            String code = (String)articleSalesList.get(i).get(0);
            String desc = (String)articleSalesList.get(i).get(1);
            Integer sold = (Integer)articleSalesList.get(i).get(2);
            
            print(desc, true, false, FONT_STYLE_NORMAL);
            print(code + "---------------------------Sold: " + sold, true, false, FONT_STYLE_NORMAL);
            print("                                      ", true, false, FONT_STYLE_NORMAL);
            
        }
        finalFeedAndCut();
    }
    
    /**
     * Do not use this - for testing purposes only
     */
    public static void runTest(String[] args) {
        
        SerialPort commPort = null;
        ArrayList<Integer> commandsV = new ArrayList<Integer>();
        
        File file = new File("escpos.txt");
        File fileOut = new File("escpos.out");
        FileWriter fw = null;
        
        try {
            fw = new FileWriter(fileOut);
            
            if (fileOut.exists()) fileOut.delete();
            
            fileOut.createNewFile();
        } 
        catch (IOException e4) {
            e4.printStackTrace();
        }

        try {
            
            String str = FileHelper.readFileToString(file);
            String[] comm = (String[]) null;
            
            comm = StringHelper.split(str, ",");
            
            // escpos.txt holds comma-separated decimal byte values, and entries that cannot be
            // parsed are silently skipped.
            for (int i = 0; i < comm.length; i++) {
                try {
                    commandsV.add(Integer.parseInt(comm[i]));
                }
                catch (Exception e) {}
            }
            
        }
        catch (IOException e1) {
            e1.printStackTrace();
        }

        int[] commands = ArrayHelper.convertVectorToArrayInt(commandsV);
        
        String comPort = "COM3";
        // The port name comes from the second argument, and defaults to COM3.
        if (args.length > 1) comPort = args[1];
        
        try {
            
            CommPortIdentifier portId = null;
            
            Enumeration portList = CommPortIdentifier.getPortIdentifiers();
            while (portList.hasMoreElements()) {
                CommPortIdentifier checkPortId = (CommPortIdentifier) portList.nextElement();
                if (checkPortId.getPortType() == CommPortIdentifier.PORT_SERIAL && checkPortId.getName().equals(comPort)) {
                    portId = checkPortId;
                    System.out.println("Opening: " + comPort);
                    fw.write("Opening: " + comPort);
                }
            }
            
            if (portId != null) {
                
                if (portId == null) return;

                try {
                    commPort = portId.open("Test", 2000);
                    System.out.println("Opened: " + comPort);
                    fw.write("Opened: " + comPort);
                }
                catch (PortInUseException e) {
                    throw e;
                }

                OutputStream outputStream = null;
                
                try {
                    
                    outputStream = commPort.getOutputStream();
                    commPort.setOutputBufferSize(600);
                    
                    // Write the port params if we need to
                    int baudRate = 9600;
                    int dataBits = 8;
                    int stopBits = 1;
                    int portParity = SerialPort.PARITY_NONE;
                
                    if (commPort.getBaudRate() != baudRate || 
                        commPort.getDataBits() != dataBits ||
                        commPort.getStopBits() != stopBits || 
                        commPort.getParity() != portParity) {
                        
                        commPort.setSerialPortParams(
                            baudRate,
                            dataBits,
                            stopBits,
                            portParity
                            );
                            
                        System.out.println("Set port: baudRate: " + baudRate + "  dataBits: " + dataBits + "  stopBits: " + stopBits + "  portParity: " + portParity);
                        outputStream.write(("Set port: baudRate: " + baudRate + "  dataBits: " + dataBits + "  stopBits: " + stopBits + "  portParity: " + portParity).getBytes());
                        
                    }

                    commPort.notifyOnDataAvailable(true);
                    commPort.notifyOnRingIndicator(true);
                    
                    for (int i = 0; i < commands.length; i++) {
                        System.out.println(commands[i]);
                        fw.write(commands[i] + "\n");
                        outputStream.write(commands[i]);
                    }
                    
                }
                catch (UnsupportedCommOperationException e) {
                    commPort.close();
                    throw new UnsupportedCommOperationException("Cannot initialise the device, please check the device is correctly connected and try again.");
                }
                catch (IOException e) {
                    commPort.close();
                    throw e;
                }
                finally {
                    outputStream.close();
                    commPort.close();
                    fw.close();
                }
                
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (fw != null) fw.close();
            }
            catch (IOException e5) {}
        }
    }

    public static void runTest1(String[] args) {

        ArrayList<Integer> commandsV = new ArrayList<Integer>();
        
        File file = new File("escpos.txt");
        File fileOut = new File("escpos.out");
        FileWriter debug = null;
        
        try {
            if (fileOut.exists()) fileOut.delete();
            
            fileOut.createNewFile();
            
            debug = new FileWriter(fileOut);
        } 
        catch (IOException e4) {
            e4.printStackTrace();
        }

        try {
            
            String str = FileHelper.readFileToString(file);
            String[] comm = (String[]) null;
            
            comm = StringHelper.split(str, ",");
            
            System.out.println("comm: " + str);
            
            for (int i = 0; i < comm.length; i++) {
                try {
                    String command = comm[i];
                    
                    System.out.println("command: " + command);
                    
                    // An "h" prefix marks a hex value, so "h1B" is read as 27. Unprefixed entries
                    // are decimal.
                    if (command.startsWith("h") && command.length() > 1) {
                        command = command.substring(1);
                        commandsV.add(Integer.parseInt(command, 16));
                    }
                    else {
                        commandsV.add(Integer.parseInt(command));
                    }
                }
                catch (Exception e) {}
            }

            System.out.println("commandsV: " + commandsV);
            
        }
        catch (IOException e1) {
            try {
                debug.write("ERROR: " + e1.getMessage() + "\n");
            }
            catch (IOException e2) {}
        }

        int[] commands = ArrayHelper.convertVectorToArrayInt(commandsV);
        
        String comPort = "COM3";
        if (args.length > 1) comPort = args[1];

        PoSCommPort port = new PoSCommPort();

        try {

            PersistenceManager pm = new PersistenceManager(false); 
            
            // The port is opened through PoSCommPort, so the test goes through the same write path
            // as real receipts.
            port.initialise(pm, comPort, "EscPosTest", 0, 9600, 1, 8);
            
            port.clear(PERIPERAL_DEVICE_PRINTER);
            port.feedAndClear(PERIPERAL_DEVICE_PRINTER);

            for (int i = 0; i < commands.length; i++) {
                System.out.println(commands[i]);
                port.write(commands[i]);
                debug.write(commands[i]);
            }
            
            // Only if receiptheader.jpg exists is it rendered and sent after the command bytes.
            if (new File("receiptheader.jpg").exists()) {
                
                System.out.println("sending image...");
                debug.write("sending image...\n");

                EscPosRenderer epr = new EscPosRenderer();
                epr.draw(port.getOutputStream(), debug, new File("receiptheader.jpg"));
                
                System.out.println("Image sent...");
                debug.write("Image sent...\n");
            }
            
            port.feedAndClear(PERIPERAL_DEVICE_PRINTER);

            port.flush();

            JOptionPane.showConfirmDialog(null, commands.length + " commands sent to " + comPort);

        }
        catch (Exception e) {
            try {
                debug.write("ERROR: " + e.getMessage() + "\n");
            }
            catch (IOException e2) {}
            
            e.printStackTrace();
        }
        finally {
            try {
                debug.close();
                port.close();
            }
            catch (IOException e2) {
                try {
                    debug.write("ERROR: " + e2.getMessage() + "\n");
                }
                catch (IOException e3) {}
            }
        }

    }

}
