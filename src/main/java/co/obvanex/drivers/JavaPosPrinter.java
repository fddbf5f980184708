/*
 * Drives a JavaPOS receipt printer and cash drawer for a till, turning receipt sections (header
 * stamp, item lines, totals, delivery address, gift voucher, text files) into JavaPOS
 * escape-sequence text sent through printNormal on the receipt station. The printer must be
 * opened, claimed and enabled, through openAndClaimPosPrinter or initialise, before any print
 * method runs. Every drawer method opens and claims the drawer, acts, then releases it in a
 * finally block, which also discards the CashDrawer object. State shared across calls is the
 * device handles, their open flags, the static cashDrawerPresent flag and the prefix string that
 * several methods set and lineWrapPrint reads. The static getPrintableTextLine helpers build
 * fixed-width lines, and a suppressPrinting flag lets callers get receipt text back without
 * printing it.
 */
package co.obvanex.drivers;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.helpers.JustifyString;
import co.obvanex.model.utils.helpers.NumberHelper;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.Transaction;
import co.obvanex.persistence.i18n;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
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

import jpos.CashDrawer;
import jpos.JposException;
import jpos.POSPrinter;

/**
 * Abstract only because displayMessage has no body here; subclasses supply it, and the printing
 * methods call it to show operator messages when the device stops responding.
 */
public abstract class JavaPosPrinter extends EscPoSPrinter {
	/**
	 * Receipt-station device that every print call goes through; openAndClaimPosPrinter replaces
	 * it only when it finds it null.
	 */
	private POSPrinter posPrinter;
	/**
	 * Set to null by releaseAndCloseCashdrawer after each drawer operation, so the next
	 * openAndClaimCashDrawer takes its else branch, builds a new CashDrawer and claims it with a
	 * zero timeout.
	 */
	private CashDrawer cashDrawer;
	/**
	 * Records that open(posPrinterName) has been done, so openAndClaimPosPrinter does not open the
	 * device twice; releaseAndClosePrinter clears it.
	 */
	private boolean posPrinterOpen = false;
	/**
	 * releaseAndCloseCashdrawer does nothing unless this is true, so it must be set whenever the
	 * drawer is opened, or the device would stay claimed.
	 */
	private boolean posCashdrawerOpen = false;
	/**
	 * Static, so one failed open or claim on any instance hides the drawer from every instance
	 * until a later drawerKick succeeds in opening and claiming it.
	 */
	public static boolean cashDrawerPresent = true;
	/**
	 * Logical device names passed to open() on the drawer and the printer.
	 */
	public static final String cashDrawerName = "IRCashdrawer";
	public static final String posPrinterName = "IRPrinter";
	/**
	 * A single ESC byte; every JavaPOS escape built here has the form escSequence + "|" + code.
	 */
	public static final byte[] str = {0x1b}; // ESCAPE byte
	public static final String escSequence = new String(str);
	public static final String poundSign = "\u00a3";
	public static final String euroSign = "\u20ac";
	/**
	 * Used as ESC|<n>lF with the line count in front, so escSequence + "|" + 2 + feedLine feeds
	 * two lines.
	 */
	public static final String feedLine = "lF";
	public static final String normal = "N";
	public static final String singleHeightWidth = "1C";
	public static final String doubleHeight = "3C";
	public static final String doubleHeightDoubleWidth = "4C";
	public static final String alignCentre = "cA";
	public static final String doubleWidthFont = "2C";
	public static final String feedAndCut = "10fP";
	public static final String underLine = "1uC";
	/**
	 * Prefix that writeVoucher sends before the SELECT_ strings on printers flagged as star
	 * printers.
	 */
	public static final String embededSeq = escSequence+"|9E";
	/**
	 * Raw byte strings sent after embededSeq: writeVoucher sends SELECT_7x9 before the small-print
	 * terms and SELECT_9x9 after them.
	 */
	public static final String SELECT_9x9 = escSequence + (char)30 + 'F' + (char)0;
	public static final String SELECT_7x9 = escSequence + (char)30 + 'F' + (char)1;
	public static final String SELECT_11x9 = escSequence + (char)30 + 'F' + (char)16;
	public static final String SELECT_POSITION_CENTRE = escSequence + (char)29+'a'+(char)1+'1';
	public static final String SELECT_POSITION_LEFT = escSequence + (char)29+'a'+(char)0+'0';
	public static final String SELECT_POSITION_RIGHT = escSequence + (char)29+'a'+(char)2+'2';
	
	public static final boolean VERBOSE = true;//used to stop debug print statements being executed
	/**
	 * Width of the right-hand amount column in getPrintableTextLine; a formatted amount longer
	 * than this prints as "INVALID!".
	 */
	public static final int MAX_AMOUNT_WIDTH_ON_RECEIPT = 9;
	public static final int FONT_STYLE_NORMAL = 0;
	public static final int FONT_STYLE_NARROW = 1;
	public static final int FONT_STYLE_DOUBLE_WIDTH = 2;
	public static final int FONT_STYLE_DOUBLE_HEIGHT = 3;
	public static final int FONT_STYLE_DOUBLE_WIDTH_AND_HEIGHT = 4;
	/**
	 * Size of the width arrays in getSmallPrint and the cap on entries read from the device's
	 * width list, so only the first two listed widths are ever used.
	 */
	public final int MAX_LINE_WIDTHS = 2;
	/**
	 * Station argument passed to every printNormal, printBitmap and printBarCode call.
	 */
	public static final int PTR_S_RECEIPT = 2;
	public static final String poundStr = Integer.toHexString(0x9C);
	/**
	 * Line width used by getPrintableTextLine when the MaxPrintWidth option is missing or not
	 * above zero.
	 */
	public static final int DEFAULT_PRINT_WIDTH = 55;
	
	
	public static String SERIAL_DRAWER_KICK = "xyz%%";
	
	/**
	 * Stored and handed back by writeLineWithSpecialCharacters and getPosSerialPort; the text
	 * itself goes out through posPrinter.
	 */
	private PoSCommPort posSerialPort;
	protected PersistenceManager pm;
	/**
	 * Mutable state shared between methods: print, writeTotals, writeAddress, writeVoucher and
	 * writeBorderedLine set it, and lineWrapPrint puts it in front of every wrapped line, so it
	 * must hold the wanted alignment before lineWrapPrint is called.
	 */
	private String prefix = "";
	
	
	/**
	 * Passes null as the printer; the three-argument constructor builds its own device objects in
	 * either case.
	 */
	public JavaPosPrinter(PoSCommPort posSerialPort, PersistenceManager pm) {
		this(posSerialPort, null, pm);
	}
	
	/**
	 * Constructor
	 */
	public JavaPosPrinter(PoSCommPort posSerialPort, POSPrinter posPrinter, PersistenceManager pm) {
		// New device objects start closed and unclaimed, so printing needs openAndClaimPosPrinter,
		// or an open plus initialise, before any other call.
		this.posPrinter = new POSPrinter();
		this.cashDrawer = new CashDrawer();
		this.posSerialPort = posSerialPort;
		this.pm = pm;
		posPrinterOpen = false;
		posCashdrawerOpen = false;
		if(VERBOSE) System.err.println("new posPrinter and cash drawer created");

	}
	
	
	   //print item line
    @Override
    public void print(String printItem, boolean lineFeed) throws IOException,PortInUseException,UnsupportedCommOperationException,TooManyListenersException, PoSCommPort.AppAlreadyRunningException
    {
       // Left-aligned, normal style; the font style argument goes on to the four-argument
       // overload.
       print(printItem, lineFeed,false,FONT_STYLE_NORMAL);
    }
    
    @Override
    public void print(String printItem, boolean lineFeed, boolean centred, int fontStyle) throws IOException,UnsupportedCommOperationException,PortInUseException,TooManyListenersException, PoSCommPort.AppAlreadyRunningException
    {
    	
    	// Cleared at the start so alignment left in prefix by earlier methods cannot leak into
    	// this line.
    	prefix = "";
        try
        {
        	posPrinter.setCharacterSet(999);
        	
	    	// Centring is done by putting ESC|cA in front of the text, so it applies to this
	    	// printNormal call only.
	    	if (centred ==true){//set up the start of the String to print out a font that is centrally aligned
	    		prefix += escSequence + "|" + alignCentre;	//set the aligment in line for the start of the print command.
	    	}else{
	    		prefix = "";
	    	}
	    
	    	writeLineWithSpecialCharacters(prefix+printItem);
            if (lineFeed){
            	// ESC|1lF feeds one line; with lineFeed false the next call's text follows
            	// straight on from this text.
            	posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  "1" + feedLine);
                System.out.println("");
            }
        } catch (JposException jpe)
        { 
        	// The failure is only logged, so the caller sees a normal return and later lines still
        	// try to print.
        	jpe.printStackTrace(); 
      		ExceptionManager.writeToErrorLog(jpe);
        }
    }
    
    
   @Override
   public void writeFileContent(File file, boolean centered) throws IOException,
             UnsupportedCommOperationException,PortInUseException,TooManyListenersException, PoSCommPort.AppAlreadyRunningException
{
	BufferedReader input = null;
	InputStreamReader inputStreamReader = null;
	try
	{
		// Decoded as UTF-8 so that multi-byte characters such as the pound and euro signs arrive
		// as single characters.
		inputStreamReader = new InputStreamReader(new FileInputStream(file),"UTF-8");
		input = new BufferedReader(inputStreamReader);
	  String line = null; //not declared within while loop
	  int lineCount = 0;
      // lineCount counts consecutive empty lines; for lines "A", "", "", "B" it goes 0, 1, 2, 0,
      // so A, one blank line and B are printed.
      while (( line = input.readLine()) != null){
          if (line.equals("")){
              lineCount ++;
          }
          else{
              lineCount = 0;
          }
          // A run of empty lines is printed as a single empty line; the rest of the run is
          // skipped. Lines made only of spaces always reach the printer.
          if (lineCount < 2){//Avoid multiple blank lines.
          	print(line,true,centered,JavaPosPrinter.FONT_STYLE_NORMAL);
          	System.out.println(line);
          	// A line that mentions the signature prompt is followed by two more blank lines, which
          	// leaves space to sign under it.
          	if (line!=null&&line.contains("Please Sign Below")){
          		print(" ",true,centered,FONT_STYLE_NORMAL);
          		print(" ",true,centered,FONT_STYLE_NORMAL);
          	}
          }
      }
	}

    finally
    {
	    // Each close is attempted separately and its IOException ignored, so a failure on one does
	    // not stop the other.
	    try
	    {
	    	if (inputStreamReader != null) inputStreamReader.close();
	    }
	    catch(IOException e){}
	
	    try
	    {            
	    	if (input != null) input.close();
	    }
	    catch(IOException e){}
    }
	
}

// TODO find out how to call java methods instead of ESC sequences
   //print the receipt stamp bar code
	 @Override
	 public void writeStamp(Date receiptDate, boolean copy, String barcodePrefix, int barcodeNumber, String promoText, String orderBarcodePrefix, String orderRef, int transactionType) throws UnsupportedCommOperationException,
   PortInUseException,PoSCommPort.AppAlreadyRunningException,IOException,TooManyListenersException{

		 try{
			
			 // The pattern gives abbreviated weekday and month, day, four-digit year and 24-hour
			 // time, using the JVM's default locale.
			 SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM d, yyyy HH:mm:ss");
			 String today = sdf.format(receiptDate);
			 // A till-correction receipt skips the address, VAT and promotion block but still gets
			 // the date, the barcode and the feeds.
			 boolean isTillCorrection = transactionType==Transaction.TYPE_TILL_CONOSLIDATION;//till correction transaction type
			 
				 //Can we open the receipt-header.bmp file
		         File imageFile = new File("images/print/receipt-header.bmp");
		         // Path is relative to the working directory; when the bitmap exists it is printed
		         // centred and the text heading is skipped.
		         boolean hasHeaderImage =  imageFile.exists();
				 if (hasHeaderImage){
					 String filename = "images/print/receipt-header.bmp";
					 int width =-11;
					 int alignment = -2;//center
					 posPrinter.printBitmap(PTR_S_RECEIPT,filename,width,alignment);
					 posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  "1" + feedLine);
					
				 }else if(pm != null && pm.getSystemOption()!=null){
					 // Text heading path, taken only when no bitmap exists and system options are
					 // available.
					 boolean hasTextHeader = true;
					 if ((pm.getSystemOption().getValue("[ConfigurationOptions, Printer, ReceiptOptions, BoxedHeadingLine1]") + pm.getSystemOption().getValue("[ConfigurationOptions, Printer, ReceiptOptions, BoxedHeadingLine2]")).trim().equals("")){
						 hasTextHeader = false;
					 }			
					 
					 String line1 = " " + pm.getSystemOption().getValue("[ConfigurationOptions, Printer, ReceiptOptions, BoxedHeadingLine1]") + " ";
					 
					 String line2SurroundingSpaces =new String(new char[Math.max(0, (line1.length() - pm.getSystemOption().getValue("[ConfigurationOptions, Printer, ReceiptOptions, BoxedHeadingLine2]").length() ) / 2 )]).replace('\0', ' ');
					 String line2 = line2SurroundingSpaces +
					 			pm.getSystemOption().getValue("[ConfigurationOptions, Printer, ReceiptOptions, BoxedHeadingLine2]") +
					 			line2SurroundingSpaces;
					 // Integer halving drops one space when the difference is odd: line1 " Shop "
					 // (6) and "Abc" (3) give one space a side, " Abc " (5), and this step makes
					 // it " Abc  " (6).
					 if(line2.length() < line1.length()) {
						 line2 += " ";
					 }
					 // Both heading lines are sent centred in double height, each ending with its
					 // own newline.
					 posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|"+alignCentre+escSequence + "|"+doubleHeight+line1+"\n");
					 posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|"+alignCentre+escSequence + "|"+doubleHeight+line2+"\n");
					 
					 posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  "2" + feedLine);
				 }
					 // Everything in this block is left off till-correction receipts.
					 if (!isTillCorrection){
						 System.err.println("till Correction"+isTillCorrection);
					//Print Manufactures Information
					 
			      	 posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  "cA" + pm.getSystemOption().getValue("[ConfigurationOptions, Printer, ReceiptOptions, AddressLine1]") + "\n");
			      	 // Address lines are printed even when blank, so an empty option still takes a
			      	 // line.
			      	 posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  "cA" + pm.getSystemOption().getValue("[ConfigurationOptions, Printer, ReceiptOptions, AddressLine2]") + "\n");
			      	 posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  "cA" + pm.getSystemOption().getValue("[ConfigurationOptions, Printer, ReceiptOptions, AddressLine3]") + "\n");
			      	 
			      	 //Detect if a VAT Reg No is configured in 'ReceiptOptions.VATRegNo'  - only print 'VAT Reg No' line is reg number is actually configured.
			      	 String vatNo = pm.getSystemOption().getValue("[ConfigurationOptions, Printer, ReceiptOptions, VATRegNo]");			
			      	// The VAT line is printed only when the configured number has at least one
			      	// non-space character.
			      	if (vatNo.trim().length() > 0){
			      		posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  "cA" + i18n.getInst().getString("DomainVat.1") + " " + vatNo + "\n");
			      	 }
				      posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  "2" + feedLine);
				      // A null or empty promotion text falls back to the DefaultPromotionText
				      // option.
				      if (promoText==null)//use configured default
				      	promoText = "";
				      //now print promotion text
				      String formattedUserTextLarge=  new JustifyString().left((new Double(pm.getSystemOption().getValue("[ConfigurationOptions, Printer, MaxPrintWidth]"))).intValue(), promoText.equals("") ? (pm.getSystemOption().getValue("[ConfigurationOptions, Printer, ReceiptOptions, DefaultPromotionText]")) : promoText);
				      // The MaxPrintWidth option is parsed through Double, so a value such as
				      // "42.0" is accepted, and truncated to an int for JustifyString.left.
				      posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  "cA"+escSequence + "|" +  doubleHeight+formattedUserTextLarge+"\n");
				      posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  "1" + feedLine);
				      
					}
			      // The formatted date is printed centred after the optional blocks, for every
			      // transaction type.
			      posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  "cA" + today+"\n");
				  posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  "1" + feedLine);
				  // An order reference longer than three characters replaces the receipt barcode:
				  // "AB12" prints the order barcode, while "123" or null prints the padded receipt
				  // barcode.
				  if(orderRef != null && orderRef.length()>3) {
				  		posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  "cA" + "Order Ref: " + orderRef+"\n");
				  		posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  "1" + feedLine);
				  		// The order barcode is the prefix and reference joined as they are, with
				  		// no padding to ten characters.
				  		writeBarcode(orderBarcodePrefix + orderRef);
				  } else {
				  	// The receipt barcode goes through writeBarcode(String, int), which pads it to
				  	// ten characters.
				  	writeBarcode(barcodePrefix, barcodeNumber);
				  }
				  posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  "1" + feedLine);					
			     					

			}catch (JposException jpe)
			{ 
				jpe.printStackTrace(); 
		  		ExceptionManager.writeToErrorLog(jpe);
			}
		
	 }
	
	 
		//print item line
	    @Override
	    public void writeItemLine(String desc, float amount, String currencySymbol) throws IOException,PortInUseException,UnsupportedCommOperationException,TooManyListenersException, PoSCommPort.AppAlreadyRunningException
	    {
	    	writeItemLine(desc, amount, currencySymbol, false);
	    }
	    	
	    //print item line
	    @Override
	    public String writeItemLine(String desc, float amount, String currencySymbol, boolean hideAmount) throws IOException,PortInUseException,UnsupportedCommOperationException,TooManyListenersException, PoSCommPort.AppAlreadyRunningException
	    {
	    	return writeItemLine(false, desc, amount, currencySymbol, hideAmount);
	    }
	    
	    @Override
	    public String writeItemLine(boolean suppressPrinting, String desc, float amount, String currencySymbol, boolean hideAmount) throws IOException,PortInUseException,UnsupportedCommOperationException,TooManyListenersException, PoSCommPort.AppAlreadyRunningException
	    {
	    	// Every instance overload ends in the static version using this instance's pm and
	    	// posPrinter.
	    	return writeItemLine(pm, posPrinter, suppressPrinting, desc, amount, currencySymbol, hideAmount);
	    }
	    //print item line

		public static String writeItemLine(PersistenceManager pm, POSPrinter posPrinter, boolean suppressPrinting, String desc, float amount, String currencySymbol, boolean hideAmount) throws IOException,PortInUseException,UnsupportedCommOperationException,TooManyListenersException, PoSCommPort.AppAlreadyRunningException {
	    	// Returns the formatted line only when suppressPrinting is true, otherwise an empty
	    	// string; the static form lets the multi-line overload at the end of the class reuse
	    	// it.
	    	String line = "";
			try{
				// ESC|N resets any double-size or underline style left by an earlier line before
				// the item is printed.
				if (!suppressPrinting) posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  normal);
	        	line = getPrintableTextLine(desc, amount, currencySymbol, pm, hideAmount);
	        	line +="\n";
	        	// Printed lines get a two-space indent that the returned text does not have; the
	        	// new PoSCommPort is only passed through and returned.
	        	if (!suppressPrinting) writeLineWithSpecialCharacters(new PoSCommPort(), "  " + line,posPrinter);
	        	
			}catch (JposException jpe)
			{ 
				jpe.printStackTrace(); 
		  		ExceptionManager.writeToErrorLog(jpe);
			}
			return suppressPrinting ? line : "";
		}
	    
	    // call receipt printer to write a single line feed
		@Override
		public void writeLineFeed() throws TooManyListenersException,PortInUseException,PoSCommPort.AppAlreadyRunningException,IOException,UnsupportedCommOperationException{
			// Same as writeLineFeed(1).
			writeLineFeed(1);
		}
		
		@Override
		public void writeLineFeed(int numOccurances) throws TooManyListenersException,PortInUseException,PoSCommPort.AppAlreadyRunningException,IOException,UnsupportedCommOperationException{
			try{
				// The count goes straight into the escape: 3 sends ESC|3lF and feeds three lines.
				posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  numOccurances + feedLine);
			}catch (JposException jpe){
				jpe.printStackTrace();
		  		ExceptionManager.writeToErrorLog(jpe);
			}
		}
			
		@Override
		public String writeTotals (boolean suppressPrinting, int numItems, int numVouchers, float itemsSubTotal, int discountReasonDomainId, int discountPercentage, float discountAmount, float itemsTotal, float vouchersSubTotal, float deliveryTotal, float vatTotal, String currencySymbol, Vector paymentDetails, Hashtable usedCurrencyLines, String tillOpNickname, boolean giftReceipt, boolean nettPriceMode, long loyaltyPointsEarned, long loyaltyPointsBalance) throws UnsupportedCommOperationException, PortInUseException, PoSCommPort.AppAlreadyRunningException, IOException, TooManyListenersException {
		     // Same as the full overload with no returned products, so no name and signature block
		     // is printed.
		     return writeTotals(suppressPrinting, numItems, numVouchers, itemsSubTotal, discountReasonDomainId, discountPercentage, discountAmount, itemsTotal, vouchersSubTotal, deliveryTotal, vatTotal, currencySymbol, paymentDetails, usedCurrencyLines, tillOpNickname, giftReceipt, nettPriceMode,loyaltyPointsEarned, loyaltyPointsBalance, false);
		}
		
		@Override
		public String writeTotals (boolean suppressPrinting, int numItems, int numVouchers, float itemsSubTotal, int discountReasonDomainId, int discountPercentage, float discountAmount, float itemsTotal, float vouchersSubTotal, float deliveryTotal, float vatTotal, String currencySymbol, Vector paymentDetails, Hashtable usedCurrencyLines, String tillOpNickname, boolean giftReceipt, boolean nettPriceMode, long loyaltyPointsEarned, long loyaltyPointsBalance, boolean anyReturnProduct) throws UnsupportedCommOperationException, PortInUseException, PoSCommPort.AppAlreadyRunningException, IOException, TooManyListenersException {
		     // Without a persistence manager and system options nothing is printed and an empty
		     // string is returned, even when suppressPrinting is set.
		     if(pm != null && pm.getSystemOption()!=null){
			    
		    	String totalLines = "";
				try{
					// The leading feed goes to the printer only; the returned text starts with the
					// separator.
					if (!suppressPrinting) posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  1 + feedLine);
					// A gift receipt leaves out every amount, so only the served-by line and the
					// terms that follow are produced.
					if (!giftReceipt) {
						// Both separators are cut to MaxPrintWidth, so that option must not be
						// larger than the literal's length or substring throws.
						String sep = "----------------------------------------------------------------------------------------------------------------------".substring(0, pm.getSystemOption().getValueInt("[ConfigurationOptions, Printer, MaxPrintWidth]"));
						String sep1 = "______________________________________________________________________________________________________________________".substring(0, pm.getSystemOption().getValueInt("[ConfigurationOptions, Printer, MaxPrintWidth]"));
						// Plural is chosen by count: 1 gives "1 Item Purchased", 0 or 3 gives "0
						// Items Purchased" or "3 Items Purchased".
						String line = getPrintableTextLine(numItems + " Item" + ((numItems == 1) ? "" : "s") + " Purchased", itemsSubTotal, currencySymbol, pm);
						
						// The returned text uses the underscore separator while the printer gets
						// the dash one, each cut to the same width.
						totalLines += sep1+"\n";
						totalLines += line + "\n";
						if (!suppressPrinting){
							// The separator and the escape share one printNormal call, so the feed
							// comes straight after the dashes.
							posPrinter.printNormal(PTR_S_RECEIPT,"  "+sep+escSequence + "|" +  1 + feedLine);
							writeLineWithSpecialCharacters("  "+line);
							posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  1 + feedLine);
						}
						
						//only write Receipt discount if the amount is not zero
						if(! NumberHelper.isFloatZero(discountAmount)){
							// Discount and Sub Total lines appear only when the discount is
							// non-zero; otherwise the items line stands as the subtotal.
							String discountString = "Discount";
							// A positive reason id replaces the word Discount with that reason's
							// domain description.
							if (discountReasonDomainId > 0){//discount reason passed, so use that as the line 1 String
								discountString = pm.getDomain().getDescription(discountReasonDomainId);
							}
						 	line = getPrintableTextLine(discountString, discountAmount, currencySymbol, pm);
							totalLines += line + "\n";
							if (!suppressPrinting) {
								writeLineWithSpecialCharacters("  "+line);
								posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  1 + feedLine);
							}
					
							line = getPrintableTextLine("Sub Total", itemsTotal, currencySymbol, pm);
							totalLines += line + "\n";
							if (!suppressPrinting) {
								writeLineWithSpecialCharacters("  "+line);
								posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  1 + feedLine);
							}
						}
						// The voucher line, with its pluralised count, appears only when at least
						// one voucher was used.
						if (numVouchers > 0){
							line = getPrintableTextLine(numVouchers + " Voucher" + ((numVouchers==1) ? "" : "s"), vouchersSubTotal, currencySymbol, pm);
							totalLines += line + "\n";
							if (!suppressPrinting) 	{
								writeLineWithSpecialCharacters("  "+line);
								posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  1 + feedLine);
							}
							
						}
						// Delivery appears only when strictly positive; zero or negative delivery
						// is still added to TOTAL below.
						if (deliveryTotal > 0.0f){
							line = getPrintableTextLine("Delivery", deliveryTotal, currencySymbol, pm);
							totalLines += line + "\n";
							if (!suppressPrinting) 	{
								writeLineWithSpecialCharacters("  "+line);
								posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  1 + feedLine);
							}
						}
						
						totalLines += "\n";
						if (!suppressPrinting)	posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  1 + feedLine);
						
						// Voucher subtotal is added to the items total as passed in, so a
						// reduction must arrive as a negative number.
						float amountDue = itemsTotal + vouchersSubTotal;
						// In nett-price mode VAT is added on top: items 10.00, vouchers -2.00,
						// delivery 3.00 and VAT 2.20 give TOTAL 11.00, a VAT line of 2.20 and
						// AMOUNT DUE 13.20.
						if (vatTotal > 0.0f && nettPriceMode){
							line = getPrintableTextLine("TOTAL", amountDue + deliveryTotal, currencySymbol, pm);
							totalLines += line + "\n";
							if (!suppressPrinting) {
								writeLineWithSpecialCharacters("  "+line);
								posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  1 + feedLine);
							}
							line = getPrintableTextLine(i18n.getInst().getString("DomainVat.0"), vatTotal, currencySymbol, pm);
							totalLines += line + "\n";
							if (!suppressPrinting) {
								writeLineWithSpecialCharacters("  "+line);
								posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  2 + feedLine);
							}
							// In nett mode this last line, not TOTAL, is the one printed in double
							// height below.
							line = getPrintableTextLine("AMOUNT DUE", amountDue + deliveryTotal + vatTotal, currencySymbol, pm);
							totalLines += line + "\n";
						}else{
							// Without VAT or outside nett mode the single TOTAL line is the amount
							// due, with any VAT shown later as an included amount.
							line = getPrintableTextLine("TOTAL", amountDue + deliveryTotal, currencySymbol, pm);
							totalLines += line + "\n";
						}
						
						totalLines += sep1+"\n";
						if (!suppressPrinting) {
							//write total in double height followed by separator line
							prefix = escSequence + "|" +  doubleHeight;
							// Whichever line was built last, TOTAL or AMOUNT DUE, is printed in
							// double height; the feed and ESC|N that follow return to normal size
							// before the dash separator.
							writeLineWithSpecialCharacters(prefix+"  "+line);
							posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  1 + feedLine);
							posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  normal);
							posPrinter.printNormal(PTR_S_RECEIPT,"  "+sep);
							posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  1 + feedLine);
						}
						
						//now write all payment lines
						Iterator iter = paymentDetails.iterator();
						// Each payment entry is printed through its toString, so a null element
						// prints as "null".
						while (iter.hasNext()){
							line = "" + iter.next();
							totalLines += line + "\n";
							if (!suppressPrinting) {
								writeLineWithSpecialCharacters("  "+line);
								posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  1 + feedLine);
							}
						}
						if (!suppressPrinting) feedAndClear();
						totalLines += "\n";
						
						// Outside nett mode VAT is listed after the payments under the DomainVat.2
						// label, since it is already inside the total.
						if (vatTotal > 0.0f && !nettPriceMode){
							if (!suppressPrinting) feedAndClear();
							line = getPrintableTextLine(i18n.getInst().getString("DomainVat.2"), vatTotal, currencySymbol, pm);
							totalLines += line + "\n";
							if (!suppressPrinting) {
								writeLineWithSpecialCharacters("  "+line);
								posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  1 + feedLine);
							}
							if (!suppressPrinting) feedAndClear();
							totalLines += "\n";
						}
						
						//loyalty points
						if (!NumberHelper.isFloatZero(loyaltyPointsEarned)){
							// The earned count is widened to float for the zero test; the points
							// lines use the ten-character text column of the string overload.
							if (!suppressPrinting) feedAndClear();
							totalLines += "\n";
							line = "*** LOYALTY POINTS ***";
							totalLines += line + "\n";
							if (!suppressPrinting) {
								writeLineWithSpecialCharacters("  "+line);
								posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  1 + feedLine);
							}
							// Point counts go in a ten-character right-hand column: "120 pts" gets
							// three spaces in front of it.
							line = getPrintableTextLine("Earned with this receipt:", loyaltyPointsEarned + " pts", pm);
							totalLines += line + "\n";
							if (!suppressPrinting) {
								writeLineWithSpecialCharacters("  "+line);
								posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  1 + feedLine);
							}
							line = getPrintableTextLine("Current balance:", loyaltyPointsBalance + " pts", pm);
							totalLines += line + "\n";
							if (!suppressPrinting) {
								writeLineWithSpecialCharacters("  "+line);
								posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  1 + feedLine);
							}
							if (!suppressPrinting) feedAndClear();
							totalLines += "\n";
						}
						
						//currency exchange rates used
						if (usedCurrencyLines.size() > 0){
							// Hashtable gives no fixed key order, so the exchange-rate lines can
							// come out in any order.
							if (!suppressPrinting) feedAndClear();
							totalLines += "\n";
							line = "Currency Exchange Rates:";
							totalLines += line + "\n";
							if (!suppressPrinting) {
								writeLineWithSpecialCharacters("  "+line);
								posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  1 + feedLine);
							}
							iter = usedCurrencyLines.keySet().iterator();
							while (iter.hasNext()){
								line = "" + usedCurrencyLines.get(iter.next());
								totalLines += line + "\n";
								if (!suppressPrinting) {
									writeLineWithSpecialCharacters("  "+line);
									posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  1 + feedLine);
								}
							}
							if (!suppressPrinting) feedAndClear();
							totalLines += "\n";
						}
						
						//space for the customer's details on returns
						if (anyReturnProduct && !suppressPrinting){
							// Blank lines for the customer's name, signature and e-mail are
							// printed only, never added to the returned text.
							posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  doubleHeight + "  Name :\n");
							posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  doubleHeight + "  Signature :\n");
							posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  2 + feedLine);
							posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  doubleHeight + "  E-mail Address :\n");
							posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  1 + feedLine);
						}
					}
					// When printing, the served-by line and the wrapped terms follow every
					// receipt, gift receipts included.
					if (! suppressPrinting){
						//write sales per teller
						prefix = "";
						// The served-by line is skipped for a null or blank nickname.
						if (tillOpNickname!=null && tillOpNickname.trim().length()>0){
							String nickName = new JustifyString().left((new Double(pm.getSystemOption().getValueInt("[ConfigurationOptions, Printer, MaxPrintWidth]"))).intValue(), "You were served by "+ tillOpNickname);
							posPrinter.printNormal(PTR_S_RECEIPT,nickName);
							posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  1 + feedLine);					
							posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  alignCentre + escSequence + "|" +  2 + feedLine);
							
						}
						// The centring set here is what lineWrapPrint puts in front of each
						// wrapped terms line.
						prefix = escSequence + "|" +  alignCentre;
						//print receipt terms
						String formattedUserTextSmall =  pm.getSystemOption().getValue("[ConfigurationOptions, Printer, ReceiptOptions, Terms]");
						// The terms wrap at the printer's current line width as reported by
						// getRecLineChars.
						lineWrapPrint (formattedUserTextSmall);
						posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  1 + feedLine);					
						
					}else{
						// In suppressed mode only the served-by line is added; the terms are not
						// part of the returned text.
						if (tillOpNickname!=null && tillOpNickname.trim().length()>0){
							String nickName = new JustifyString().left((new Double(pm.getSystemOption().getValueInt("[ConfigurationOptions, Printer, MaxPrintWidth]"))).intValue(), "You were served by "+ tillOpNickname);
							totalLines += nickName + "\n";
						}
					}
					
					

				}
				catch (JposException jpe)
				{
					jpe.printStackTrace(); 
			  		ExceptionManager.writeToErrorLog(jpe);
				}
				// Text is returned only when printing was suppressed; when printing, an empty
				// string is returned.
				return suppressPrinting ? totalLines : "";
		     } else {
		     	return "";
		     }
		}
	    
	    //print barcode
		@Override
		public void writeBarcode(String barcodePrefix,	int barcodeNumber) throws UnsupportedCommOperationException,	PortInUseException,	PoSCommPort.AppAlreadyRunningException,IOException,	TooManyListenersException{
	    
			// The number is zero-padded to ten characters behind the prefix: prefix "R" and 1234
			// give "R000001234". A prefix too long for the room left is cut, so "ABCDEFGHIJ" with
			// 12 gives "ABCDEFGH12".
			String barCode = ""+barcodeNumber;
			barCode = ((barcodePrefix+"000000000000000").substring(0,10-barCode.length()))+barCode;
			writeBarcode(barCode);
		}
		
		@Override
		public void writeBarcode(String barCode) throws UnsupportedCommOperationException,	PortInUseException,	PoSCommPort.AppAlreadyRunningException,IOException,	TooManyListenersException{
	    
			  try
		        { 
			  		// Arguments after the data follow JavaPOS order: symbology, height, width,
			  		// alignment and text position, with height and width in the device's map-mode
			  		// units.
			  		posPrinter.printBarCode(PTR_S_RECEIPT, barCode, 108, 50,
		                                  120, -2, -13);//centred, text below
		         } 
				catch (JposException jpe)
		         { 
		     		jpe.printStackTrace(); 
		    		ExceptionManager.writeToErrorLog(jpe);
		         }
	    }
		
		
	/**
	 * Shows the amount; the same as passing hideAmount false.
	 */
	public static String getPrintableTextLine(String desc, float amount, String currencySymbol, PersistenceManager pm){
	    return getPrintableTextLine (desc, amount, currencySymbol, pm, false);
	}
	
	/**
	 * Builds one fixed-width line: the description is padded or cut on the left and a
	 * right-aligned amount fills the last nine characters, so the result is always maxWidth long.
	 */
	public static String getPrintableTextLine(String desc, float amount, String currencySymbol, PersistenceManager pm, boolean hideAmount){
		// The description is cut from desc plus this padding, so maxWidth minus the amount column
		// must not exceed their combined length.
		String padding = "                                                                                                                 ";
		int maxWidth = DEFAULT_PRINT_WIDTH;//set to appropriate value from config file db.
		// A configured width above zero replaces the default of 55.
		if (pm.getSystemOption() != null && pm.getSystemOption().getValueInt("[ConfigurationOptions, Printer, MaxPrintWidth]")>0){
			maxWidth = pm.getSystemOption().getValueInt("[ConfigurationOptions, Printer, MaxPrintWidth]");
		}
		// With width 55 the description gets 46 characters and the amount 9; with hideAmount it
		// gets all 55 and no amount follows.
		String descString = (desc+	padding).substring(0,maxWidth-(hideAmount? 0 : MAX_AMOUNT_WIDTH_ON_RECEIPT));
		System.err.println(descString);
		if (!hideAmount){
			String amountString = "";	
			// Rounded to two places with half-even rounding; the float is widened exactly before
			// rounding.
			amountString = new BigDecimal(amount).setScale(2,BigDecimal.ROUND_HALF_EVEN).toString();
			//Put the currency symbol after the negative sign on negative numbers.
			if (amountString.startsWith("-")){
				// The sign goes in front of the symbol: -3.5 with "£" gives "-£3.50", padded to "
				// -£3.50".
				amountString = "-" + currencySymbol + amountString.substring(1);
			}else{
				amountString = currencySymbol +amountString; 
			}
			
			// An amount wider than nine characters, such as a large value or a long currency code,
			// is replaced so the column width holds.
			if (amountString.length() > MAX_AMOUNT_WIDTH_ON_RECEIPT){
					amountString = "INVALID!";
			}
			descString += padding.substring(0,MAX_AMOUNT_WIDTH_ON_RECEIPT - amountString.length());
			descString += amountString;
		}
		
		return descString;
	}
	
	/**
	 * Same layout for an already formatted value, with a ten-character value column and the
	 * description given maxWidth minus 10.
	 */
	public static String getPrintableTextLine(String desc, String amount, PersistenceManager pm){
	    String padding = "                                                                                                                 ";
		int maxWidth = DEFAULT_PRINT_WIDTH;//set to appropriate value from config file db.
		if (pm.getSystemOption() != null && pm.getSystemOption().getValueInt("[ConfigurationOptions, Printer, MaxPrintWidth]")>0){
		maxWidth = pm.getSystemOption().getValueInt("[ConfigurationOptions, Printer, MaxPrintWidth]");
		}
		// With width 55 the description gets 45 characters.
		String descString = (desc+padding).substring(0,maxWidth-10);
		String amountString = amount;
		// A value longer than ten characters is replaced by "INVALID!", which keeps the width
		// fixed.
		if (amountString.length() > 10){
			  amountString = "INVALID!";
		}
		descString += padding.substring(0,10 - amountString.length());
		descString += amountString;
		return descString;
	 }
		
	     //initialise the printer
		@Override
		public void initialise() throws IOException,UnsupportedCommOperationException,PortInUseException,TooManyListenersException, PoSCommPort.AppAlreadyRunningException
		   {
			try{
				
			 // Claims with a one-second timeout only when not already claimed, then enables in
			 // both cases; the device must already be open.
			 if(!posPrinter.getClaimed()){
				 posPrinter.claim(1000);
				 posPrinter.setDeviceEnabled(true);
			 }else{
				 posPrinter.setDeviceEnabled(true);
			 }
			}catch (JposException jpe)
			{ 
					jpe.printStackTrace(); 
			  		ExceptionManager.writeToErrorLog(jpe);
			}
		   }

		 //open the cash drawer
		@Override
		public boolean drawerKick() throws IOException,UnsupportedCommOperationException,PortInUseException,TooManyListenersException, PoSCommPort.AppAlreadyRunningException
		   {
			// Returns true only when openDrawer was called without an exception; a null printer
			// returns false before the drawer is touched, and the finally block still releases it.
			boolean open = false;
			try{
				
				if (posPrinter == null)
					return false;
				// A successful open and claim marks the drawer present again, undoing an earlier
				// failure on any instance.
				if (openAndClaimCashDrawer()) cashDrawerPresent = true;
			    // cashDrawerPresent is static, so it is shared by every instance. Any failed open
			    // or claim clears it, after which openDrawer is skipped; a successful open and
			    // claim here sets it true again.
			    if (isCashDrawerPresent()){
			    	// Only after openDrawer succeeds is open set true.
			    	cashDrawer.openDrawer();
			    	open = true;
			    	cashDrawerPresent = true;
			    }else{
			    	open = false;
			    }
				
			}catch (JposException jpe)
			{ 
				// A failed openDrawer hides the drawer from later calls until a kick opens and
				// claims it again.
				cashDrawerPresent = false;
				ExceptionManager.writeToErrorLog(jpe);
			} finally{
				// Releasing in finally means the drawer is never held between calls; the next call
				// builds a new CashDrawer.
				releaseAndCloseCashdrawer();
			}
			return open;
		   }
		
		
		@Override
		public void waitForDrawerClose() throws IOException,UnsupportedCommOperationException,PortInUseException,TooManyListenersException, PoSCommPort.AppAlreadyRunningException, InterruptedException, PoSCommPort.RequestTimeoutException
		{
			try{
				
				// When open or claim fails the method returns at once without waiting.
				if (openAndClaimCashDrawer()){
					// Blocks in the JavaPOS waitForDrawerClose call until the drawer shuts; the
					// four numbers are its beep timeout, frequency, duration and delay.
					cashDrawer.waitForDrawerClose(1000, 100, 100, 1000);
				}
				
			}catch (JposException jpe)
			{ 
		  		jpe.printStackTrace(); 
			  	try {
					// If the blocking wait fails, the drawer state is polled every 200 ms until it
					// reads closed; a failure while polling ends the loop and logs the first
					// exception.
					while(cashDrawer.getDrawerOpened()){
						Thread.sleep(200);
					}
				} catch (JposException e) {
					e.printStackTrace();
					ExceptionManager.writeToErrorLog(jpe);
				}
			} finally{
				releaseAndCloseCashdrawer();
			}
		}

		@Override
		public boolean isAwatingDrawerClose(){
			// Same check as isDrawerOpen but without the printer null test and without printing
			// the stack trace; returns false when the drawer is absent or the read fails.
			boolean debug = false; 
			boolean open = false;
			try{
				
				// The result is not tested because a failed open or claim has already cleared
				// cashDrawerPresent, which the next line checks.
				openAndClaimCashDrawer();
			    if (isCashDrawerPresent()){
			    	open = cashDrawer.getDrawerOpened();
			    	
			    }else{
			    	open = false;
			    }
				
			}catch (JposException jpe)
			{ 
					ExceptionManager.writeToErrorLog(jpe);
			} finally{
				if (debug)ExceptionManager.writeToErrorLog("isAwatingDrawerClose 10");
				releaseAndCloseCashdrawer();
				if (debug)ExceptionManager.writeToErrorLog("isAwatingDrawerClose 20");
			}
	
			return open;
		   }
		
		   //check to see if cash drawer is open or closed
		@Override
		public boolean isDrawerOpen() throws PoSCommPort.RequestTimeoutException, IOException,PoSCommPort.AppAlreadyRunningException, PortInUseException, TooManyListenersException, UnsupportedCommOperationException
		   {
			// Reports the sensor state: false when the printer handle is null, the drawer is
			// absent or the read throws.
			boolean open = false;
			try{
				if (posPrinter == null)
					return false;
				openAndClaimCashDrawer();
			    if (isCashDrawerPresent()){
			    	open = cashDrawer.getDrawerOpened();
			    }else{
			    	open = false;
			    }
				
			}catch (JposException jpe)
			{ 
					jpe.printStackTrace(); 
			  		ExceptionManager.writeToErrorLog(jpe);
			} finally{
				releaseAndCloseCashdrawer();
			}
			return open;
		   }

		//check to see if printer error!
		@Override
		public boolean checkPrinterStatus() throws PrinterErrorException
		   {
			System.out.println("pm :" + pm);
			// No device check when there is no persistence manager, in a development setup or with
			// a cash-drawer-only configuration; those cases return true.
			if(pm == null || pm.isOnDev()) return true;
			if (pm.getSystemOption().isCashDrawerOnly()){
				return true;
			}
			boolean printerOkay = false;
			System.out.println("pm :" + pm);
			try{
				// Level 1 is no error, 2 recoverable, 3 fatal; levels 2 and 3 throw
				// PrinterErrorException with the device's error string, and any other value is
				// treated as working.
				if (posPrinter.getErrorLevel()==1){//no error
					//All is a okay
					System.out.println("printer no error" + pm);
					printerOkay = true;
				}else if (posPrinter.getErrorLevel()==2){//recoverable error
					// A printer error has occurred. The printer was able to recover itself without having to be reset and, generally, the paper doesn't have to be replaced.
					System.out.println("printer error" + pm);
					printerOkay = false;
				    throw new PrinterErrorException("Please check printer for the following error " + posPrinter.getErrorString());
				}else if (posPrinter.getErrorLevel()==3){//fatal error
					printerOkay = false;
					System.out.println("printer error" + pm);
					throw new PrinterErrorException("The serial printer is reporting an unrecoverable error. Please check."+ posPrinter.getErrorString());
				}else{
					//the status is not checked, so assume ok.
					System.out.println("Unknown status suppose it works well!");
					printerOkay = true;
				}
			
			}catch (JposException jpe)
			{ 
		    	jpe.printStackTrace(); 
		    	System.out.println("pm :" + pm);
		  		ExceptionManager.writeToErrorLog(jpe);
				// A failure to read the error level becomes a PrinterErrorException that asks the
				// operator to check the paper and power-cycle the printer.
				throw new PrinterErrorException("Cannot communicate with the serial printer. Please ensure the paper is correctly loaded and there is no paper jam, then turn the printer off then back on to reset it.");
			}
			System.out.println("pm :" + pm);
			return printerOkay;
			
		   }
		
		public boolean checkPaperStatus() throws JposException{
			// Returns false when the receipt station reports no paper; device errors propagate as
			// JposException.
			if (posPrinter.getRecEmpty()){
				return false;//no paper
			}else{
				return true;//paper is present
			}
		}
		
		
		/**
		 * Feed again discards current line and cuts most off. Final receipt printing
		 * method
		 */
		@Override
		public void finalFeedAndCut() throws IOException,
		UnsupportedCommOperationException,PortInUseException,TooManyListenersException, PoSCommPort.AppAlreadyRunningException
		{
			try{
				// With the cutter option on, four lines are fed so the text clears the blade and
				// then the paper is cut at 95%; without it 25 lines are fed so the receipt can be
				// torn off.
				if (pm != null && pm.getSystemOption()!=null && pm.getSystemOption().isPrinterUseCutter()){
					//write out a feed then cut.
					posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  "4"+feedLine); 
					posPrinter.cutPaper(95);//95% cut
				}else{
					posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  25+feedLine); 
				}
			}catch (JposException jpe)
			{ 
				jpe.printStackTrace(); 
		  		ExceptionManager.writeToErrorLog(jpe);
		  		displayMessage("Cannot communicate with the receipt printer, please check and try again.");
			}
		}

		/**
		 * Called with an operator-facing message whenever a print path catches a device failure.
		 */
		public abstract void displayMessage(String message);

		
		
				@Override
				public void writeAddress(String addressType, String addressContact, String addressLine1, String addressLine2, String addressLine3, String addressCounty, String addressPostCode, String addressSpecialInstr) throws IOException,UnsupportedCommOperationException,TooManyListenersException, PoSCommPort.AppAlreadyRunningException, PortInUseException
				{
			       // Nothing is printed without system options.
			       if(pm != null && pm.getSystemOption()!=null){
						try
				        {
							posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  1 + feedLine);
				        	//Bordered line
				        	prefix = escSequence + "|"  + alignCentre;
				        	// The separator is cut from a 59-character literal, so MaxPrintWidth
				        	// above 59 makes substring throw.
				        	posPrinter.printNormal(PTR_S_RECEIPT,prefix + "  "+ "-----------------------------------------------------------".substring(0,pm.getSystemOption().
					        		getValueInt("[ConfigurationOptions, Printer, MaxPrintWidth]"))+'\n');
				        	//above changed to print out max possible line
				        	posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  2 + feedLine);
				        
					        //order details.
					        posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  alignCentre + escSequence + "|" +  underLine + escSequence + "|" +  doubleHeight + addressType.toUpperCase() + '\n');
					        //leaving a gap of two lines
				        	posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  2 + feedLine);
				        
				        	posPrinter.printNormal(PTR_S_RECEIPT,prefix + "  "+ "-----------------------------------------------------------".substring(0,pm.getSystemOption().
					        		getValueInt("[ConfigurationOptions, Printer, MaxPrintWidth]"))+'\n');
				        	//above changed to print out max possible line
				        	posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  2 + feedLine);

					         //MAIN BODY OF RECEIPT
					        //user details
					        String prefix = escSequence + "|" +  alignCentre  + escSequence + "|" +  doubleHeightDoubleWidth;
					        // Fields that are null or hold the literal text "null" are skipped;
					        // each printed field is centred in double height and width.
					        if (addressContact!=null && !addressContact.equals("null")) writeLineWithSpecialCharacters(prefix +addressContact + '\n');
					        if (addressLine1 !=null && !addressLine1.equals("null")) writeLineWithSpecialCharacters(prefix +addressLine1 + '\n');
					        if (addressLine2 !=null && !addressLine2.equals("null")) writeLineWithSpecialCharacters(prefix +addressLine2 + '\n');
					        if (addressLine3 !=null && !addressLine3.equals("null")) writeLineWithSpecialCharacters(prefix +addressLine3 + '\n');
					        if (addressCounty !=null && !addressCounty.equals("null")) writeLineWithSpecialCharacters(prefix +addressCounty+ '\n');
					        if (addressPostCode !=null && !addressPostCode.equals("null")) writeLineWithSpecialCharacters(prefix +addressPostCode+ '\n');
					        posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  1 + feedLine);
					        
					        // Special instructions print only when they are neither blank nor the
					        // text "null", justified to MaxPrintWidth.
					        if(addressSpecialInstr!=null && !addressSpecialInstr.trim().equals("") && !addressSpecialInstr.trim().equals("null")){
					        	writeLineWithSpecialCharacters("SPECIAL INSTRUCTIONS:"+ '\n');
					        	String specialInstructions = new JustifyString().left((new Double(pm.getSystemOption().
						        		getValueInt("[ConfigurationOptions, Printer, MaxPrintWidth]"))).intValue(), addressSpecialInstr);
					        	writeLineWithSpecialCharacters(specialInstructions + '\n');
						        posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  2 + feedLine);
					        }

				        	posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  "cA" + "  " + "-----------------------------------------------------------".substring(0,pm.getSystemOption().
					        		getValueInt("[ConfigurationOptions, Printer, MaxPrintWidth]"))+'\n');
				        	//above changed to print out max possible line
				        	
				        	//Leave a clean gap before next print out
					        posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  1 + feedLine);
					        // Leaves a two-line gap so the next printout starts clear of this one.
					        feedAndClear();
				        } 
				        catch (JposException jpe)
				        { 
				        	jpe.printStackTrace(); 
				  			ExceptionManager.writeToErrorLog(jpe);
				  			displayMessage("Cannot communicate with the receipt printer, please check and try again.");
				        }
			       }
				}
		

				@Override
				public void writeVoucher(Date issueDate, Date expiryDate, String voucherCode, double value, String voucherKey) throws UnsupportedCommOperationException, PortInUseException, PoSCommPort.AppAlreadyRunningException, IOException, TooManyListenersException {
					
					// Expiry date is printed as day/month/four-digit year.
					SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
					String expiry = sdf.format(expiryDate);
				
					// The star-printer flag chooses between raw font escapes and line-width
					// changes for the small print further down.
					boolean starPrinter = pm.getSystemJavaPos().isStarPrinter();

						
				try
				{
					
				// Two single feeds separate the voucher from whatever was printed before it.
				posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  1 + feedLine);
				posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  1 + feedLine);
				
				 //Can we open the gift-voucher-header.bmp file
		         File imageFile = new File("images/print/gift-voucher-header.bmp");
		         boolean hasHeaderImage =  imageFile.exists();
						 // Same bitmap rule as the receipt stamp; without the file the configured
						 // voucher heading is printed in double height and width.
						 if (hasHeaderImage){
							 String filename = "images/print/gift-voucher-header.bmp";
							 int width =-11;
							 int alignment = -2;//center
							 posPrinter.printBitmap(PTR_S_RECEIPT,filename,width,alignment);
						 }else{
							prefix = escSequence + "|"  + alignCentre + escSequence + "|"+doubleHeightDoubleWidth;
							posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  1 + feedLine);
							posPrinter.printNormal(PTR_S_RECEIPT,prefix + pm.getSystemOption().getValue("[ConfigurationOptions, Printer, GiftVoucherOptions, Heading]")+'\n');
							posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  1 + feedLine);
						}
				
				// The first character is the barcode prefix and the rest must parse as an int:
				// "V123" prints "V000000123". An empty code or a non-numeric tail throws before
				// anything else on the voucher prints.
				writeBarcode(voucherCode.substring(0,1), Integer.parseInt(voucherCode.substring(1)));
				posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  1 + feedLine);
				
				 //REceipt header
				
				prefix = escSequence + "|"  + alignCentre;
				   // Heading and address lines are centred through prefix and printed even when
				   // blank.
				   posPrinter.printNormal(PTR_S_RECEIPT,prefix + pm.getSystemOption().getValue("[ConfigurationOptions, Printer, ReceiptOptions, BoxedHeadingLine1]")+'\n');
				   posPrinter.printNormal(PTR_S_RECEIPT,prefix + pm.getSystemOption().getValue("[ConfigurationOptions, Printer, ReceiptOptions, BoxedHeadingLine2]")+'\n');				
				   posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  1 + feedLine);
				   
				   //print contact details.
				   posPrinter.printNormal(PTR_S_RECEIPT,prefix +  pm.getSystemOption().getValue("[ConfigurationOptions, Printer, ReceiptOptions, AddressLine1]") +'\n');
				   posPrinter.printNormal(PTR_S_RECEIPT,prefix +  pm.getSystemOption().getValue("[ConfigurationOptions, Printer, ReceiptOptions, AddressLine2]") +'\n');
				   posPrinter.printNormal(PTR_S_RECEIPT,prefix +  pm.getSystemOption().getValue("[ConfigurationOptions, Printer, ReceiptOptions, AddressLine3]")+'\n');
				   posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  1 + feedLine);
				   
				//now voucher value
					prefix = escSequence + "|" + alignCentre + escSequence + "|"  + doubleHeightDoubleWidth;
					// Value is shown with the default currency symbol and two places rounded
					// half-even, for example 25.0 as "£25.00" when that is the symbol.
					writeLineWithSpecialCharacters(prefix+pm.getCurrency().getDefaultCurrencySymbol()+new BigDecimal(value).setScale(2,BigDecimal.ROUND_HALF_EVEN)+"\n");
					posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  1 + feedLine);
				//now write keys
					if (pm.getSystemOption().getValueBoolean("[ConfigurationOptions, Printer, GiftVoucherOptions, AcceptOnWeb]")){
						//accept online
						String code1 = "Code 1: "+voucherKey;
						String code2 = "Code 2: "+voucherCode;
						// Code 2 is padded to the length of code 1 so the two centred lines start
						// in the same column; key "ABCDEF" (14 chars) and code "V123" (12) add two
						// spaces. Code 2 must not be longer than code 1, and the difference cannot
						// exceed 36.
						code2 = code2+("                                    ").substring(0,code1.length()-code2.length());
						prefix = escSequence + "|"  + alignCentre;
						posPrinter.printNormal(PTR_S_RECEIPT,prefix + "To use on our Website proceed to"+'\n');
						posPrinter.printNormal(PTR_S_RECEIPT,prefix + "checkout and when prompted enter:"+'\n');
						posPrinter.printNormal(PTR_S_RECEIPT,prefix + code1+'\n');
						posPrinter.printNormal(PTR_S_RECEIPT,prefix + code2+'\n');			
					    posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  2 + feedLine);
					}
				
			    //now expiry date
				prefix = escSequence + "|"  + alignCentre + escSequence + "|"  + doubleHeightDoubleWidth+escSequence + "|"  + underLine;
				   // Expiry prompt and date are centred, double height and width, underlined.
				   posPrinter.printNormal(PTR_S_RECEIPT, prefix + "Expires on"+'\n');
				   posPrinter.printNormal(PTR_S_RECEIPT, prefix+ expiry +'\n');
				   
				//now terms and conditions in small print
				String original_string = pm.getSystemOption().getValue("[ConfigurationOptions, Printer, GiftVoucherOptions, Terms]");
				// A two-line gap is fed before the small print begins.
				feedAndClear();
				if (starPrinter){
					// Star printers switch to the smaller font with an embedded escape; the others
					// narrow the print through setRecLineChars.
					posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|9E" +escSequence + (char)30 + 'F' + (char)1);//receipt-sized text
				}else{
					// Uses the device's listed widths, which getSmallPrint reads on each call.
					int[] RecLineChars = getSmallPrint();
					// Small print uses the last slot of the two-entry width array, or slot 0 when
					// only one width is listed, and slot 0 restores the normal width afterwards,
					// so the list the device reports decides both widths.
					posPrinter.setRecLineChars(RecLineChars[RecLineChars.length - 1] > 0 ? RecLineChars[RecLineChars.length - 1] : RecLineChars[0]);//use the last listed line width
				}	
				prefix = escSequence + "|"  + alignCentre;
				posPrinter.printNormal(PTR_S_RECEIPT,prefix + "Terms and Conditions:");
				posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  1 + feedLine);				
				if (starPrinter){
					// The smaller font is sent again after the heading and feed, ahead of the
					// wrapped terms.
					posPrinter.printNormal(PTR_S_RECEIPT,embededSeq +SELECT_7x9);//receipt-sized text
				}
				// Terms wrap at whatever line width the device now reports, so the narrower
				// setting above yields more words per line.
				lineWrapPrint(original_string);
			    posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  1 + feedLine);
			    // Restores the normal font on star printers or the first listed width on the
			    // others, so later receipts are not printed small.
			    if (starPrinter){
			    	posPrinter.printNormal(PTR_S_RECEIPT,embededSeq +SELECT_9x9);//back to normal text
			    }else{
			    	int[] RecLineChars = getSmallPrint();
					posPrinter.setRecLineChars(RecLineChars[0]);//back to the first listed line width
				}
				}// end a try 
		        catch (JposException jpe)
		        { 
		        	jpe.printStackTrace(); 
		  			ExceptionManager.writeToErrorLog(jpe);
		  			displayMessage("Cannot communicate with the receipt printer, please check and try again.");
		        }
		    // Outside the try, so the final gap is fed even after a device failure has been
		    // reported.
		    feedAndClear();    
		  }
		
		/**
		 * Splits text into words on spaces and prints greedy lines no longer than the device's
		 * line width less one, each preceded by the current prefix.
		 */
		private void lineWrapPrint(String text) throws JposException{
			Vector<String> textVect = new Vector<String>();
			// Taken from the device each call, so it reflects any setRecLineChars made just
			// before; the prefix's escape characters are not counted.
			int max_char_line=posPrinter.getRecLineChars(); 
			String line = "";
			int index=0;
			// using StringTokenizer to split text into words
			StringTokenizer st = new StringTokenizer(text," ");
			// Runs of spaces make no empty words; empty text gives no words and prints nothing.
			while (st.hasMoreTokens()) {
				textVect.add(st.nextToken());
			}

			// A word is added while the joined line stays strictly under the width. With width 10
			// and "aa bbb cccc", adding "cccc" would make 11, so "aa bbb" prints and "cccc" starts
			// the next line.
			while(index < textVect.size()){
				// append words to a line until line reach print line character; a word too long for a line goes on its own
			if (line.length() == 0 || ((line + " " + textVect.get(index)).length()) < max_char_line ) {
				// An empty line always takes the next word, so a word longer than the width is
				// printed whole on its own line instead of looping forever.
				if (line.length() != 0) line =  line+ " " + textVect.get(index);
				else line =  textVect.get(index);
				index++;
			}else {
				// print line
				posPrinter.printNormal(PTR_S_RECEIPT,prefix + line+'\n');
				// The index is not advanced, so the word that did not fit is tried again on the
				// fresh line.
				line="";
				}
			}
		
		// Words still held after the loop are printed as the last line.
		if (line.equalsIgnoreCase("") == false) {
			// remaining words

			posPrinter.printNormal(PTR_S_RECEIPT,prefix + line+'\n');
			}
		}
		
		/**
		 * Returns the first two receipt line widths the device lists, parsed from its
		 * comma-separated list: "42,56" gives {42, 56}, "42" gives {42, 0} and an empty list {0,
		 * 0}.
		 */
		public int[] getSmallPrint() throws JposException{
			int[] RecLineChars;
			RecLineChars=new int[MAX_LINE_WIDTHS];
			// Fills the array from the same list; the tokenizer pass below then writes the same
			// values again.
			getRecLineChars(RecLineChars);
			String CharLists = posPrinter.getRecLineCharsList();
			String[] aCharList = new String[MAX_LINE_WIDTHS];
			int iCounter=0;
			//Get widths
			StringTokenizer st = new StringTokenizer(CharLists,",");
			// Reading stops after MAX_LINE_WIDTHS entries, so a third listed width is never used.
			while (st.hasMoreTokens() && iCounter < MAX_LINE_WIDTHS) {
				aCharList[iCounter] = st.nextToken();
				iCounter++;
			}
			for (int i=0;i<iCounter;i++) {
				if (aCharList[i] != null){
					RecLineChars[i] = Integer.parseInt(aCharList[i]);
				}
			}
			return RecLineChars;
		}
		
		/**
		 * Parses up to two widths into the array and returns how many it filled; each entry must
		 * be plain digits, since a space in "42, 56" makes parseInt throw.
		 */
		private long getRecLineChars(int[] RecLineChars) throws JposException{
			long lRecLineChars=0;
			String[] temp; 
			temp = posPrinter.getRecLineCharsList().split(",");
			// Splitting an empty list gives one empty string, so this test is what makes an empty
			// list count as zero widths.
			long lCount = temp[0].length() == 0 ? 0 : temp.length;//number of widths in the list
			if (lCount != 0) {
				if (lCount>MAX_LINE_WIDTHS) lCount=MAX_LINE_WIDTHS;
				//Allocate
				for (int i=0;i<lCount;i++) {
					RecLineChars[i] = Integer.parseInt(temp[i]);
				}
				lRecLineChars=lCount;
			} 
			else lRecLineChars=0;
			return lRecLineChars;
		}
		
		
		
		@Override
		public void feedAndClear() throws PortInUseException, PoSCommPort.AppAlreadyRunningException,	UnsupportedCommOperationException, IOException, TooManyListenersException
		{
				try
				{
					// Feeds two lines.
					posPrinter.printNormal(PTR_S_RECEIPT,escSequence + "|" +  2 + feedLine);
				} catch (JposException jpe)
				{ 
					jpe.printStackTrace(); 
					ExceptionManager.writeToErrorLog(jpe);
					displayMessage("Cannot communicate with the receipt printer, please check and try again."); 
				}
		}
		
	
		/**
		 * centre the text within the given width
		 */
		private String getBorderedLine(String text, int width, boolean doubleWidth, boolean doubleHeight){
			// Centres text in a field; the width is doubled when doubleWidth is false, since each
			// normal character takes half the space of a double-width one, and the result is
			// always exactly that width.
			String line;
			
			int multiplier = 1;
			
			if (!doubleWidth){
				multiplier = 2;
			}
			width = width * multiplier;
			
			// Text longer than the field is cut from the right.
			if (text.length() > width){
				text = text.substring(0,width);
			}
			
			//center text
			String inset = "                                ".substring(0,(width - text.length())/2);
			// The inset comes from a 32-space literal, so half the spare width must not exceed 32.
			// With width 10 and "abc" the inset is 3, giving 9 characters, and the next step pads
			// it to 10.
			line = inset + text + inset;
			String spaces = "                                                                                                        ";
			// Odd spare widths leave the line one short, so spaces are added and the line cut back
			// to exactly the width.
			if (line.length() != width){
				line += spaces;
				line = line.substring(0,width);
			}
			
			return line;
			
		}
		
		
		/**
		 * Prints a line from getBorderedLine; the double-width path picks a width or
		 * width-and-height escape and adds a newline, while the normal path prints the line bare,
		 * with no newline.
		 */
		private void writeBorderedLine(String text, int width, boolean doubleWidth, boolean doubleHeight) throws IOException,UnsupportedCommOperationException,PortInUseException,TooManyListenersException, PoSCommPort.AppAlreadyRunningException{
		    String line = getBorderedLine(text,width,doubleWidth,doubleHeight);
		    try
	            {
		    	if (doubleWidth){
		    		if (doubleHeight){
		    			prefix = escSequence + "|"  + doubleHeightDoubleWidth;
		    		}else{
		    			prefix = escSequence + "|"  + doubleWidthFont;
		    		}
		    		System.out.println(line);
		    		writeLineWithSpecialCharacters(prefix+line+"\n");
		    	}else{
		    		// Without a newline, the next text continues straight after this line.
		    		writeLineWithSpecialCharacters(line);
		    	}
		    }
		    catch (Exception jpe){ 
				jpe.printStackTrace(); 
		  		ExceptionManager.writeToErrorLog(jpe);
		  		displayMessage("Cannot communicate with the receipt printer, please check and try again.");
			}
		}
		
		/**
	     * Prints a line of text with special characters e.g Pound signs
	     * @param line
	     */
	    @Override
	    public PoSCommPort writeLineWithSpecialCharacters(String line) throws IOException,PortInUseException,UnsupportedCommOperationException,TooManyListenersException,PoSCommPort.AppAlreadyRunningException {
	    	// Returns null when the device throws, after logging and telling the operator;
	    	// otherwise it returns posSerialPort.
	    	PoSCommPort posCommPort = null;
	    	try{
	    		posCommPort = writeLineWithSpecialCharacters(posSerialPort, line, posPrinter);
	    	}catch(JposException jpe){ 
			jpe.printStackTrace(); 
	  		ExceptionManager.writeToErrorLog(jpe);
	  		displayMessage("Cannot communicate with the receipt printer, please check and try again.");
			}
	    	return posCommPort;
	    }
	
	    /**
	     * Prints a line of text with special characters e.g Pound signs
	     * @param line
	     */
	    private static PoSCommPort writeLineWithSpecialCharacters(PoSCommPort posSerialPort, String line, POSPrinter posPrinter) throws IOException,PortInUseException,UnsupportedCommOperationException,TooManyListenersException,PoSCommPort.AppAlreadyRunningException, JposException {
	    		
	    	// Sets the character set again before every line so special characters such as the
	    	// pound sign print the same whichever call came before.
	    	posPrinter.setCharacterSet(999);
	    	posPrinter.printNormal(PTR_S_RECEIPT, line);
	    	
	    	// The port is handed back unchanged.
	    	return posSerialPort;
	    }
	    
		@Override
		public void setSerialPort(PoSCommPort posSerialPort) {
			// Only swaps the port that writeLineWithSpecialCharacters hands back; print output
			// still goes through posPrinter.
			this.posSerialPort = posSerialPort;
		}
		
		
		@Override
		public PoSCommPort getPosSerialPort() {
			return posSerialPort;
		}
			
		
		
	    public static void runTest(String[] args){
	       }
	    
	    public static void runTest1(String[] args)
	    { 
	    }

		public POSPrinter getPosPrinter() {
			return posPrinter;
		}


		public CashDrawer getCashDrawer() {
			return cashDrawer;
		}
		
				
		/**
		 * Opens the device once, claims it with a one-second timeout if not already claimed, and
		 * enables it. Returns true on success; any JposException is logged, shown to the operator
		 * and returns false.
		 */
		public boolean openAndClaimPosPrinter(){
			try{
				if (posPrinter != null){	
					// posPrinterOpen is set after the open succeeds, so a failed open leaves it
					// false and the next call tries again.
					if(!posPrinterOpen) posPrinter.open(posPrinterName);
					if(VERBOSE) System.err.println("Printer Opened");
					posPrinterOpen = true;
					if(VERBOSE) System.err.println("Printer Claimed:"+posPrinter.getClaimed());
					if (!posPrinter.getClaimed()){
						posPrinter.claim(1000); 
						posPrinter.setDeviceEnabled(true);
						return true;
					}else{
						posPrinter.setDeviceEnabled(true);
						return true;
					}
				}else{
					// With no handle a new device is built, opened and claimed with a zero
					// timeout.
					posPrinter = new POSPrinter();
					posPrinter.open(posPrinterName);
					posPrinter.claim(0);
					posPrinter.setDeviceEnabled(true);
					posPrinterOpen = true;
					return true;
				}
			}catch (JposException jpe) { 
				jpe.printStackTrace(); 
			  	ExceptionManager.writeToErrorLog(jpe);
			  	displayMessage("Cannot communicate with the receipt printer, please check and try again.");
				return false;
			}
		}
		
		/**
		 * Opens, claims and enables the drawer, returning false and clearing cashDrawerPresent on
		 * any failure; callers release it afterwards through releaseAndCloseCashdrawer.
		 */
		public boolean openAndClaimCashDrawer(){
			try{
				if (cashDrawer != null){
					// The open flag is set straight after open(), so releaseAndCloseCashdrawer
					// closes the device even if the claim below fails.
					if(!posCashdrawerOpen){
						cashDrawer.open(cashDrawerName);
						posCashdrawerOpen = true;
					}
					if (!cashDrawer.getClaimed()){
						cashDrawer.claim(1000); 
						cashDrawer.setDeviceEnabled(true);
						return true;
					}else{
						cashDrawer.setDeviceEnabled(true);
						return true;
					}
				}else{
					if(VERBOSE) System.err.println("posCashdrawerOpen "+posCashdrawerOpen);
					// After a release the handle is null, so this branch runs on most calls: a
					// fresh drawer opened and claimed with a zero timeout.
					cashDrawer = new CashDrawer();
					cashDrawer.open(cashDrawerName);
					posCashdrawerOpen = true;
					cashDrawer.claim(0);
					cashDrawer.setDeviceEnabled(true);
					posCashdrawerOpen = true;
					return true;
				}
			}catch (JposException jpe) { 
				if(VERBOSE) System.err.println("Cash Drawer error!");
				// One failure here hides the drawer from every instance until drawerKick succeeds
				// again.
				cashDrawerPresent = false;
			  	ExceptionManager.writeToErrorLog(jpe);
				return false;
			}
		}
		
		/**
		 * Returns the same flag as getPosCashDrawerOpened; it is true only between an open and the
		 * release that follows.
		 */
		public boolean getCashDrawerOpened(){
			return posCashdrawerOpen;
		}
		
		/**
		 * Same sensor read as isDrawerOpen, except that it does not test the printer handle.
		 */
		public boolean getCashDrawerKicked(){
			boolean isKicked = false;
			try{
				openAndClaimCashDrawer();
			    if (isCashDrawerPresent()){
			    	isKicked = cashDrawer.getDrawerOpened();
			    }else{
			    	isKicked = false;
			    }
				
			}catch (JposException jpe)
			{ 
				jpe.printStackTrace(); 
				ExceptionManager.writeToErrorLog(jpe);
			}finally{
				releaseAndCloseCashdrawer();
			}
			return isKicked;	
		}
		
		/**
		 * Prints a description that has been split into rows: every row but the last hides the
		 * price, and the last row takes hidePrice and gets the quantity text appended. Returns the
		 * text gathered from each row, which is non-empty only when suppressPrinting is set.
		 */
		public static String writeItemLine(PersistenceManager pm, EscPoSPrinter posPrinter, boolean suppressPrinting, float price, String currencySymbol, boolean hidePrice, String line, String quantityString, int availableWidth, String retainIndents, boolean lastLine, Object[] lines) throws IOException, PortInUseException, UnsupportedCommOperationException, TooManyListenersException, PoSCommPort.AppAlreadyRunningException {
			String desc;
			for (int i=0;i<lines.length;i++){	
				// Passing lastLine true makes every row behave as the last one.
				if (i==lines.length-1){
					lastLine = true;
				}
				// Earlier rows fill availableWidth plus the quantity length and the last fills
				// availableWidth before the quantity is added, so every row is equally wide. With
				// width 30 and " x2", each earlier row is 33 characters and the last row is 30
				// characters plus " x2".
				desc = (retainIndents+lines[i]+"                                                                                                    ").substring(0,availableWidth + (lastLine?0:quantityString.length()));
				if(lastLine) desc += quantityString;
				// posPrinter must be a JavaPosPrinter, or the cast throws ClassCastException.
				line += JavaPosPrinter.writeItemLine(pm, ((JavaPosPrinter) posPrinter).getPosPrinter(), suppressPrinting, desc,	price, currencySymbol,  lastLine ? hidePrice : true);
			}
			return line;
		}
		
		/**
		 * Disables, releases and closes in that order, each step only when its state needs it; the
		 * handle is kept so openAndClaimPosPrinter can reopen it.
		 */
		public void releaseAndClosePrinter(){
			try{
				if (posPrinter!=null){
					if (posPrinter.getClaimed()){
						if (posPrinter.getDeviceEnabled()){
							posPrinter.setDeviceEnabled(false);
						}
						posPrinter.release();
					}
					// Closing happens whether or not the device was claimed; posPrinterOpen is
					// cleared only when close succeeds.
					posPrinter.close();
					posPrinterOpen = false;
					if(VERBOSE) System.err.println("Release and close pos printer!");
				}
			}catch (JposException e) {
				e.printStackTrace();
				ExceptionManager.writeToErrorLog(e);
				displayMessage("Cannot communicate with the receipt printer, please check and try again.");
			}
		}
		
		/**
		 * Undoes openAndClaimCashDrawer: disable, release, close, then drop the handle. Any
		 * exception is logged and swallowed, so callers in finally blocks never fail here.
		 */
		public void releaseAndCloseCashdrawer(){
			boolean debug = false; 
	        try {
	        	if (debug)ExceptionManager.writeToErrorLog("releaseAndCloseCashdrawer 10");
	            if (cashDrawer != null) {
	            if (debug)ExceptionManager.writeToErrorLog("releaseAndCloseCashdrawer 20");
	                // Nothing is released unless this instance recorded opening the drawer.
	                if (posCashdrawerOpen) {
	                    if (debug)ExceptionManager.writeToErrorLog("releaseAndCloseCashdrawer 30");    
	                    if (cashDrawer.getClaimed()) {
	                    	if (debug)ExceptionManager.writeToErrorLog("releaseAndCloseCashdrawer 40");
	                        if (cashDrawer.getDeviceEnabled()) {
	                            if (debug)ExceptionManager.writeToErrorLog("releaseAndCloseCashdrawer 50");
	                            cashDrawer.setDeviceEnabled(false);                    
	                        }
	                        cashDrawer.release();
	                    }
	                    if (debug)ExceptionManager.writeToErrorLog("releaseAndCloseCashdrawer 60");
	                    cashDrawer.close();
	                    posCashdrawerOpen = false;
	                    // Dropping the handle makes the next openAndClaimCashDrawer create and
	                    // claim a new CashDrawer.
	                    cashDrawer = null;
	                    if (debug)ExceptionManager.writeToErrorLog("releaseAndCloseCashdrawer 70");
	                    if(VERBOSE) System.err.println("posCashdrawerOpen"+posCashdrawerOpen);
	                    if(VERBOSE) System.err.println("cash drawer closed and released");
	                }                
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	            ExceptionManager.writeToErrorLog(e);
	            if (debug)ExceptionManager.writeToErrorLog("releaseAndCloseCashdrawer 80");
	        }
	        if (debug)ExceptionManager.writeToErrorLog("releaseAndCloseCashdrawer 90");
		}
		
		public boolean getPosPrinterOpened(){
			return posPrinterOpen;
		}
		
		public boolean getPosCashDrawerOpened(){
			return posCashdrawerOpen;
		}
		
		/**
		 * Reads the static flag, so it reflects the last drawer success or failure on any
		 * instance.
		 */
		public boolean isCashDrawerPresent(){
			return cashDrawerPresent;
		}
}
