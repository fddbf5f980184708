package co.obvanex.model;

import co.obvanex.drivers.EscPoSPrinter;
import co.obvanex.drivers.HospitalityJavaPosPrinterWithoutCashDrawer;
import co.obvanex.drivers.JavaPosPrinter;
import co.obvanex.drivers.PoSCommPort;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.helpers.JustifyString;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.model.website.ArticleConsoleModel;
import co.obvanex.model.website.ShoppingBasket;
import co.obvanex.persistence.PersistenceManager;

import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TooManyListenersException;
import java.util.Vector;

import javax.comm.PortInUseException;
import javax.comm.UnsupportedCommOperationException;
import javax.swing.table.DefaultTableModel;

import jpos.JposException;

public class TransactionManager implements Serializable {

	
	public static String print(ArticleConsoleModel model, int paymentCurrencyId, boolean giftReceiptRequired, EscPoSPrinter posPrinter, boolean suppressPrinting, boolean isTillCorrection, String currencySymbol, int maxReceiptWidth, int maxAmountWidth) throws SQLException, UnsupportedCommOperationException, TooManyListenersException, PortInUseException, PoSCommPort.AppAlreadyRunningException, IOException
	{
		String printLines = "";
		boolean printedVoucherSpacer = false;
		boolean showArticleCode = false;
		boolean isFromWebSite = model instanceof ShoppingBasket;
		
		try {			
			// If the option cannot be read, the failure is ignored and article codes stay off.
			if(model != null && model.getPersistenceManager()  != null  && model.getPersistenceManager().getSystemOption() != null)				
				showArticleCode = model.getPersistenceManager().getSystemOption().getValueBoolean("[ConfigurationOptions, Printer, ReceiptOptions, ShowArticleCode]");			
		}
		catch (Exception e) { }		
				
		DefaultTableModel consoleTableModel = model.getConsoleTableModel();
		
		DiscountManager discountManager = model.getDiscountManager();
		Hashtable constantDiscountSchemes = discountManager.getVisibleSchemesThatOccurOnEveryItem();
		Vector extras = new Vector();
		
		int transLineId = -1;
		
		for(int i = 0; i < consoleTableModel.getRowCount(); i++) {
			
			// A row with no id in column 9 keeps the previous row's id, so it counts as part of
			// that transaction line when extras are flushed and message text is looked up.
			if(consoleTableModel.getValueAt(i,9) != null)
				transLineId = getIntValueAt(consoleTableModel,i,9);
			int discountSchemeId = getIntValueAt(consoleTableModel,i,10);
		
			boolean printRow = true;
			// Discount rows are left off when their scheme is hidden, when it is a constant scheme
			// (totalled once at the end instead), or on a gift receipt.
			if(discountSchemeId > 0) {
				if(!discountManager.isDiscountSchemeVisibleOnReceipt(discountSchemeId))
					printRow = false;
				if(constantDiscountSchemes != null && constantDiscountSchemes.containsKey(new Integer(discountSchemeId)))				
					printRow = false;
				if(giftReceiptRequired)
					printRow = false;
			}

			
			// On a till correction, row 0 prints as an item and every later row prints as a
			// signature block instead. Both printer paths print the same block: row text, spacing,
			// then a signature line.
			if(isTillCorrection && i > 0) {								

				String formattedUserTextSmall = new JustifyString().left(new Double(model.getPersistenceManager().getSystemOption().getValueInt("[ConfigurationOptions, Printer, MaxPrintWidth]")).intValue(), getStringValueAt(consoleTableModel,i,1));
				
				if(!model.getPersistenceManager().getSystemOption().getValueBoolean("[ConfigurationOptions, ReceiptPrinterSettings, UseJavaPosPrinter]")){
					posPrinter.getPosSerialPort().write(10, 1);
					posPrinter.writeLineWithSpecialCharacters(formattedUserTextSmall).write(10, 3);
					posPrinter.getPosSerialPort().write(10, 3).write("Signed ________________________________").write(10, 3);						
				}
				else{
					try{
						((JavaPosPrinter)posPrinter).getPosPrinter().printNormal(2, JavaPosPrinter.escSequence + "|1" + "lF");
						((JavaPosPrinter)posPrinter).writeLineWithSpecialCharacters(formattedUserTextSmall);
						((JavaPosPrinter)posPrinter).getPosPrinter().printNormal(2, JavaPosPrinter.escSequence + "|2" + "lF");									
						((JavaPosPrinter)posPrinter).getPosPrinter().printNormal(2, "Signed ________________________________");
						((JavaPosPrinter)posPrinter).getPosPrinter().printNormal(2, JavaPosPrinter.escSequence + "|1" + "lF");	
					}
					catch(Exception e){
						ExceptionManager.writeToErrorLog(e);	
					}
				}				
				printRow = false;
			}
										
			String description = "";
			
			if(printRow) 
			{
				if(showArticleCode)
				{
					String code = getStringValueAt(consoleTableModel,i,0);
					if (code != null && code.trim().length() > 0)
						description = code + " ";
				}
				description += getStringValueAt(consoleTableModel,i,1); 								
				
				if(getIntValueAt(consoleTableModel,i,24) == 5263)
					printRow = false;
				
			}				
				
			if(printRow)
			{
				int quantity = getIntValueAt(consoleTableModel,i,2);
				float unitPrice = getFloatValueAt(consoleTableModel,i,4);
				float price = getFloatValueAt(consoleTableModel,i,5);
				int vendorArticleId = getIntValueAt(consoleTableModel,i,6);
											
				// Discounts hidden from the receipt are folded into this row's price, and the unit
				// price is recomputed from that total, e.g. 9.00 over quantity 3 gives 3.00. The
				// last row is never adjusted.
				if (vendorArticleId > 0 && (i+1) < consoleTableModel.getRowCount()) {
					price = discountManager.addToPriceDiscountSchemesNotVisibleOnReceipt(i, price);
					unitPrice = (price / quantity);
				}
				
				// Wrapping and message charges are taken out so the item line shows the article
				// alone; they print later as extra rows. For example, price 25.00 at quantity 2
				// with wrapping 1.50 and message 0.50 becomes 25.00 - 3.00 - 1.00 = 21.00.
				float wrappingPrice1 = quantity * getFloatValueAt(consoleTableModel,i,17);
				float messagePrice1 = quantity * getFloatValueAt(consoleTableModel,i,20);
				price = price - wrappingPrice1 - messagePrice1;

				// The spacer is printed once, before the trailing run of voucher rows. JavaPOS
				// printers skip the feed, but the flag is still set so the end section adds no
				// second spacer.
				if (printedVoucherSpacer == false && remainingLinesAreAllVoucherLines(consoleTableModel, i)) {
					if(posPrinter != null && !(posPrinter instanceof JavaPosPrinter))
						posPrinter.writeLineFeed(2);						
					printedVoucherSpacer = true;
				}
				
				// The currency symbol is resolved only once, and only when some row actually
				// prints.
				if(currencySymbol == null)				
					currencySymbol = model.getPersistenceManager().getCurrency().getCurrencySymbol(paymentCurrencyId);

				printLines += printRow(model.getPersistenceManager(), posPrinter, suppressPrinting, description, quantity, unitPrice, price, currencySymbol, giftReceiptRequired, isFromWebSite, maxReceiptWidth, maxAmountWidth);				
				
				if(consoleTableModel.getValueAt(i,16) != null) {

					float wrappingPrice = 0;
					float messagePrice = 0;
					Object messagePriceObj = null;
					int wrappingTypeId = ((Integer)consoleTableModel.getValueAt(i,16)).intValue();
					int messageTypeId = ((Integer)consoleTableModel.getValueAt(i,18)).intValue();
							
					if(wrappingTypeId > 0 && wrappingTypeId != 100500) {			
						wrappingPrice = ((Number)consoleTableModel.getValueAt(i,17)).floatValue();
						String wrappingType = model.getPersistenceManager().getDomain().getDescription(wrappingTypeId);							
						Vector extraRow = new Vector();
						extraRow.add("   " + wrappingType);
						extraRow.add(new Integer(quantity));
						extraRow.add(new java.math.BigDecimal(wrappingPrice));
						extraRow.add(new java.math.BigDecimal(wrappingPrice * quantity));
						extraRow.add(currencySymbol);
						extras.add(extraRow);
					}			
					if(messageTypeId > 0 && messageTypeId != 100600) {									
												
						String messageText = "";

						// For this message type, the text comes from the stored transaction line,
						// the quantity is zeroed and the unit price is null. The extra row then
						// totals 0, and its price is hidden when printed.
						if(messageTypeId == 100605) {
							Object mess = model.getPersistenceManager().getTransactionLine().getMessageText(transLineId);
							messageText = (mess == null) ? "" : (String)mess;							
							messagePriceObj = null;
							quantity = 0;
						}
						else {
							messagePrice = ((Number)consoleTableModel.getValueAt(i,20)).floatValue();
							messageText = model.getPersistenceManager().getDomain().getDescription(messageTypeId);
							messagePriceObj = new java.math.BigDecimal(messagePrice);
						}
						
						Vector extraRow = new Vector();
						extraRow.add("   " + messageText);
						extraRow.add(new Integer(quantity));
						extraRow.add(messagePriceObj);
						extraRow.add(new java.math.BigDecimal(messagePrice * quantity));
						extraRow.add(currencySymbol);
						extras.add(extraRow);
					}					
				}
			}
			
			// Extras wait until the next row starts a different transaction line (column 9 set to
			// a new id) or the table ends, so wrapping and message rows print after every row of
			// their line, discount rows included. On gift receipts they are collected but never
			// printed.
			if(!giftReceiptRequired && extras != null && extras.size() > 0 && (i >= consoleTableModel.getRowCount() - 1 || (consoleTableModel.getValueAt(i+1,9) != null)) && (i >= consoleTableModel.getRowCount() - 1 || ((Integer)consoleTableModel.getValueAt(i+1,9)).intValue() != transLineId)) {

				for(int i1 = 0; i1 < extras.size(); i1++) {
					Vector extraRow = (Vector)extras.get(i1);
					// A null unit price forces the amount to be hidden, whatever the gift receipt
					// setting.
					printLines += printRow(model.getPersistenceManager(), posPrinter, suppressPrinting, extraRow.get(0) + "", Integer.parseInt(extraRow.get(1) + ""), (extraRow.get(2) == null) ? 0 : ((java.math.BigDecimal)extraRow.get(2)).floatValue(), ((java.math.BigDecimal)extraRow.get(3)).floatValue(), extraRow.get(4) + "", giftReceiptRequired || (extraRow.get(2) == null), isFromWebSite, maxReceiptWidth, maxAmountWidth);
				}
				
				extras = new Vector();
			}
		}
		
		// Each constant scheme prints once, as one line with quantity 1 and its summed amount.
		// Hashtable key order is not defined, so these lines may come out in any order.
		if(!giftReceiptRequired && constantDiscountSchemes != null && constantDiscountSchemes.size() > 0) {
			
			if (printedVoucherSpacer == false) {
				printedVoucherSpacer = true;
				if(posPrinter != null)
					posPrinter.writeLineFeed(1);
			}
			
			Iterator iter = constantDiscountSchemes.keySet().iterator();
			while(iter.hasNext()) {
				
				Integer discountSchemeId = (Integer)iter.next();
				float price = ((Number)constantDiscountSchemes.get(discountSchemeId)).floatValue();
				Hashtable discountSchemeRow = model.getPersistenceManager().getDiscountScheme().getRow(discountSchemeId.intValue());
				
				String aliasPrefix = model.getPersistenceManager().getDiscountScheme().getAlias() + ".";
				String description =  (String)discountSchemeRow.get(aliasPrefix + "description");  
				
				// A description that is null or the literal text "null" suppresses the line.
				if(description != null && !description.equalsIgnoreCase("null"))
				{
					if(currencySymbol == null)				
						currencySymbol = model.getPersistenceManager().getCurrency().getCurrencySymbol(paymentCurrencyId);
					printLines += printRow(model.getPersistenceManager(), posPrinter, suppressPrinting, description, 1, 0, price, currencySymbol, giftReceiptRequired, isFromWebSite, maxReceiptWidth, maxAmountWidth);																		
				}
			}				
		}
		return printLines;
	}
	
	
	/**
	 * Prints a ticket with quantity, description and optional note, but no prices. The printer
	 * must be a HospitalityJavaPosPrinterWithoutCashDrawer, or the casts fail.
	 */
	public static void printToHospitalityPrinter(ArticleConsoleModel model, int paymentCurrencyId, EscPoSPrinter posPrinter) throws JposException, Exception
	{
		String printLines = "";
		boolean showArticleCode = false;
		
		try {			
			if(model != null && model.getPersistenceManager() != null && model.getPersistenceManager().getSystemOption() != null)				
				showArticleCode = model.getPersistenceManager().getSystemOption().getValueBoolean("[ConfigurationOptions, Printer, ReceiptOptions, ShowArticleCode]");			
		}
		catch (Exception e) { }		
				
		DefaultTableModel consoleTableModel = model.getConsoleTableModel();
		
		DiscountManager discountManager = model.getDiscountManager();
		Hashtable constantDiscountSchemes = discountManager.getVisibleSchemesThatOccurOnEveryItem();
		Vector extras = new Vector();
		
		int transLineId = -1;
		
		for(int i = 0; i < consoleTableModel.getRowCount(); i++) {
			
			if(consoleTableModel.getValueAt(i,9) != null)
				transLineId = getIntValueAt(consoleTableModel,i,9);
			int discountSchemeId = getIntValueAt(consoleTableModel,i,10);
		
			boolean printRow = true;

			// print only articles of type 1010 or 1016 that are not classified as "Not to print"
			
			Integer vendorArticleId = getIntValueAt(consoleTableModel,i,6);
			Integer vendorArticleType = getIntValueAt(consoleTableModel,i,23);
			
			if(vendorArticleId != null && vendorArticleId != 0 && (vendorArticleType == 1010 || vendorArticleType == 1016) 
					&& !model.getPersistenceManager().getListClassClsfn().isMember("Hospitality", "Not to print", vendorArticleId)){
				
				String description = getStringValueAt(consoleTableModel,i,1);
				String note = "NOTE: " + getStringValueAt(consoleTableModel,i,19);
				
				int quantity = getIntValueAt(consoleTableModel,i,2);
				
				((HospitalityJavaPosPrinterWithoutCashDrawer)posPrinter).getPosPrinter().printNormal(2, 
					quantity + "  " + "X" + "  " + description + "\n");
				
				// print the note split over several lines, if there is one
				if (getStringValueAt(consoleTableModel, i, 19).trim().length() > 0)
				{
					
					int mod = note.length() % 42;
					int whole = note.length() / 42;
					
					for(int j = 0; j < whole; j++)
					{
						((HospitalityJavaPosPrinterWithoutCashDrawer)posPrinter).getPosPrinter().printNormal(2, 
							note.substring(j * 41, (j + 1) * 41) + "\n");						
					}
					
					((HospitalityJavaPosPrinterWithoutCashDrawer)posPrinter).getPosPrinter().printNormal(2, 
							note.substring(whole * 41, note.length()) + "\n");						
					
				}

				((HospitalityJavaPosPrinterWithoutCashDrawer)posPrinter).getPosPrinter().printNormal(2, "\n");
			}
											
		}
	  
	}
	
	
	/**
	 * Returns true only when every row from row to the end has 6 in column 6. It returns false if
	 * row is already past the end.
	 */
	private static boolean remainingLinesAreAllVoucherLines(DefaultTableModel consoleTableModel, int row)
	{
		boolean retVal = false;
		for(int i = row; i < consoleTableModel.getRowCount(); i++) {
			int vendorArticleId = getIntValueAt(consoleTableModel,i,6);
			if (vendorArticleId == 6)
				retVal = true;
			else
				return false;
		}
		return retVal;
	}
	
	
	/**
	 * Returns the formatted text for one receipt line and prints it as well, unless printing is
	 * suppressed.
	 */
	private static String printRow(PersistenceManager pm, EscPoSPrinter posPrinter, boolean suppressPrinting, String description, int quantity, float unitPrice, float price, String currencySymbol, boolean hidePrice, boolean isFromWebSite, int maxReceiptWidth, int maxAmountWidth) throws UnsupportedCommOperationException, TooManyListenersException, PortInUseException, PoSCommPort.AppAlreadyRunningException, IOException 
	{
		
		boolean wrapDescription = false;
		
		// If the option cannot be read, the failure is ignored and descriptions are cut rather
		// than wrapped.
		try {			
			if(pm != null && pm.getSystemOption() != null)				
				wrapDescription = pm.getSystemOption().getValueBoolean("[ConfigurationOptions, Printer, ReceiptOptions, WrapLongDescriptions]");			
		}
		catch (Exception e) { }		
				

		String line = "";
		// The default width is 46. A positive MaxPrintWidth gives that value minus 9, e.g. 48
		// gives 39. A positive maxReceiptWidth overrides both.
		int maxWidth = 46;
		
		if(pm.getSystemOption() != null && pm.getSystemOption().getValueInt("[ConfigurationOptions, Printer, MaxPrintWidth]") > 0)
			maxWidth = pm.getSystemOption().getValueInt("[ConfigurationOptions, Printer, MaxPrintWidth]") - 9;
		if(maxReceiptWidth > 0)
			maxWidth = maxReceiptWidth;
		
		String quantityString = "";
		// The suffix appears only when quantity is above 1, e.g. " x 3 @ 2.50", or " x 3" when
		// prices are hidden. The unit price is rounded half-even to 2 places.
		if(quantity > 1)
			quantityString = (" x " + quantity + (hidePrice ? "" : (" @ " + new java.math.BigDecimal(unitPrice).setScale(2,java.math.BigDecimal.ROUND_HALF_EVEN))));			
		
		int availableWidth = maxWidth - quantityString.length();
		String retainIndents = "";

		String wrappedDesc = description;
		description = "";
		
		
		// A three-space indent, used by extra rows, is removed before wrapping and then put back
		// on every output line.
		if (wrappedDesc.startsWith("   ")) {
			retainIndents = "   ";
			wrappedDesc = wrappedDesc.substring(3); 
		}
				
		if(wrapDescription) {			
 			 
			description = new JustifyString().left(availableWidth + quantityString.length() - retainIndents.length(), wrappedDesc);
			boolean lastLine = false;
			Object[] lines = StringHelper.convertCommaSeperatedListToVector(description, "\n");
			
			if(lines != null && lines.length > 0) {
				// When printing is suppressed, the ESC/POS path builds the text even if JavaPOS is
				// configured.
				if(suppressPrinting || !pm.getSystemOption().getValueBoolean("[ConfigurationOptions, ReceiptPrinterSettings, UseJavaPosPrinter]")){
					
					for(int i = 0; i < lines.length; i++) {
						if(i == lines.length - 1)
							lastLine = true;					
					
						// Each line is padded with spaces and then cut to width. Earlier lines use
						// the full width and print with the price hidden. Only the last line
						// carries the quantity suffix and the real price.
						String desc = (retainIndents + lines[i] + "                                                                                                    ").substring(0, availableWidth + (lastLine ? 0 : quantityString.length()));
						if(lastLine)				
							desc += quantityString;
						line += EscPoSPrinter.writeItemLine(pm, posPrinter, suppressPrinting, desc, price, currencySymbol, (lastLine ? hidePrice : true));
					}
				}
				else
					line = JavaPosPrinter.writeItemLine(pm, posPrinter, suppressPrinting, price, currencySymbol, hidePrice, line, quantityString, availableWidth, retainIndents, lastLine, lines);							
			}			
		}
		else {

			if(isFromWebSite) {
				description = (retainIndents + wrappedDesc + "                                                                                                    ").substring(0, availableWidth - quantityString.length() * 2);
				description += quantityString;
				line = EscPoSPrinter.getPrintableTextLineForWeb(description, price, currencySymbol, pm, maxReceiptWidth, maxAmountWidth);										
			}
			else {
				description = (retainIndents + wrappedDesc + "                                                                                                    ").substring(0, availableWidth);
				description += quantityString;
				line = EscPoSPrinter.writeItemLine(pm, posPrinter, suppressPrinting, description, price, currencySymbol,  hidePrice);					
			}		
		}		
				
		return line;
	
	}
	
}
