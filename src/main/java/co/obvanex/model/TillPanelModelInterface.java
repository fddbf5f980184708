package co.obvanex.model;

import java.awt.Component;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;

public interface TillPanelModelInterface {
	
	/**
	 * Different modes for the various transactions that reside within the tillpanel.
	 */

	public static final int MODE_OVER_COUNTER = 0;
		
	public static final int MODE_SALES_ORDER = 1;
	
	public static final int MODE_PURCHASE_ORDER = 2;	
	
	public static final int MODE_STOCK_TRANSFER = 3;

	public static final int MODE_STOCK_TRANSFER_REQUEST = 4;
	
	
	/**
	 * Transaction modes, each with an id and a document prefix.
	 * 
	 * There are five possible modes. 
	 */

	public enum TransactionSellingMode{
		/** Over counter */
		OverCounter{
			@Override
			public int getId(){
				return 0;
			}

			@Override
			public String getRealPrefix() {
				return "R";
			}

			@Override
			public boolean isPurchaseOrderDescendant(){
				return false;
			}
		},
		/** Sales Order */
		SalesOrder{
			@Override
			public int getId(){
				return 1;
			}

			@Override
			public String getRealPrefix() {
				// Shares the "R" prefix with OverCounter, so a barcode lookup resolves sales
				// orders to OverCounter.
				return "R";
			}

			@Override
			public boolean isPurchaseOrderDescendant(){
				return false;
			}
		},
		/** Purchase Order */
		PurchaseOrder{
			@Override
			public int getId(){
				return 2;
			}

			@Override
			public String getRealPrefix() {
				return "PO";
			}
		},
		/** Stock Transfer */
		StockTransfer{
			@Override
			public int getId(){
				return 3;
			}

			@Override
			public String getRealPrefix() {
				return "TR";
			}
		},
		StockTransferRequest{
			@Override
			public int getId(){
				return 4;
			}

			@Override
			public String getRealPrefix() {
				return "STR";
			}
		}
		;
	
	public abstract int getId();
	abstract String getRealPrefix();
	
	final static Pattern SALES_PATTERN;
	final static Pattern PO_PATTERN;
	final static Pattern ST_PATTERN;
	final static Pattern STR_PATTERN;
	final static Pattern TYPE_PATTERN;
	
	static{
		// Static block runs after the constants exist, so getRealPrefix is usable here. Sales
		// numbers take no slash: "R1234" gives 1234, while "R/1234" matches nothing.
		SALES_PATTERN = 
				Pattern.compile("(?<=^"+OverCounter.getRealPrefix()+")\\d+$");
		PO_PATTERN = 
				Pattern.compile("(?<=^"+PurchaseOrder.getRealPrefix()+"/?)\\d+$");
		// Anchored at the start, so "STR/1234" is not read as a transfer. The slash is optional
		// here.
		ST_PATTERN = 
				Pattern.compile("(?<=^"+StockTransfer.getRealPrefix()+"/?)\\d+$");
		STR_PATTERN = 
				Pattern.compile("(?<=^"+StockTransferRequest.getRealPrefix()+"/?)\\d+$");
		// Letters, an optional slash, then 4 to 9 digits: "PO/12345" gives "PO", while "R123" has
		// too few digits and gives no type.
		TYPE_PATTERN = 
				Pattern.compile("^[A-Z]+(?=/?\\d{4,9}$)");
	}

	/**
	 * Ids equal the MODE_ constants 0 to 4. Any other id returns null.
	 */
	public static TransactionSellingMode getModeById(int id){
		for(TransactionSellingMode i : TransactionSellingMode.values()){
			if(i.getId()==id){
				return i;
			}
		}
		return null;
	}

	/**
	 * Prefix that appears before document numbers.
	 * 
	 * Note that the forward slash is appended except in the case of Sales.
	 * 
	 * @return the prefix used on documents
	 */
	public String getPrefixForDocuments(){
		String prefix = getRealPrefix();
		
		// Compared with OverCounter's prefix, so SalesOrder gets no slash either: "R", "PO/",
		// "TR/", "STR/".
		if(!prefix.equals(TransactionSellingMode.OverCounter.getRealPrefix())){
			prefix += "/";
		}
		
		return prefix;
	}
	
	/**
	 * 
	 * Check the barcode against the patterns of all mode types and return the
	 * transaction id, or 0 if none matches.
	 * 
	 * @param barcode
	 * @return the transaction id, or 0
	 */
	public static int getTransactionId(String barcode){
		// Upper-casing lets "po/12" match. A null barcode throws NullPointerException.
		String barcodeUpperCase = barcode.toUpperCase().trim();
		
		Integer transId;
		
		// Each pattern is anchored on a different first letter, so at most one matches. Unlike
		// TYPE_PATTERN, the digit count is unbounded here.
		transId= getTransactionIdFromBarocde(SALES_PATTERN,barcodeUpperCase);
		if(transId!=null){
			return transId;
		}

		transId= getTransactionIdFromBarocde(PO_PATTERN,barcodeUpperCase);
		if(transId!=null){
			return transId;
		}

		transId= getTransactionIdFromBarocde(ST_PATTERN,barcodeUpperCase);
		if(transId!=null){
			return transId;
		}

		transId= getTransactionIdFromBarocde(STR_PATTERN,barcodeUpperCase);
		if(transId!=null){
			return transId;
		}
		
		// A document number of 0, such as "R0", cannot be told apart from no match.
		return 0;
	}
	
	private static Integer getTransactionIdFromBarocde(Pattern pattern, String barcode){
		Matcher matcher = pattern.matcher(barcode);
		if(matcher.find()){
			// A digit run beyond int range throws NumberFormatException.
			return Integer.parseInt(matcher.group(0)+"");
		}
		
		return null;		
	}
	
	public static TransactionSellingMode getTypeFromBarocde(String barcode){
		String barcodeUpperCase = barcode.toUpperCase().trim();
		
		Matcher matcher = TYPE_PATTERN.matcher(barcodeUpperCase);
		String prefix = null;
		if(matcher.find()){
			prefix = matcher.group(0);
		}	
		
		if(prefix!=null){
			// Modes are tried in declaration order, so "R" always yields OverCounter, never
			// SalesOrder.
			for(TransactionSellingMode i : TransactionSellingMode.values()){
				if(i.getRealPrefix().equals(prefix)){
					return i;
				}
			}
		}else{
			return null;
		}
		
		return null;
	}
	
	
	/**
	 * Whether the mode belongs to the purchase order family; false for over counter
	 * and sales orders.
	 */
	public boolean isPurchaseOrderDescendant(){
		// Default for PurchaseOrder, StockTransfer and StockTransferRequest. Only OverCounter and
		// SalesOrder override it to false.
		return true;
	}

	};

	 

	 
	/**
	 * 
	 * You guessed it, the exchange rate
	 */

	public double getExchangeRate() ;
	
	 /**
	  * 
	  * get a total of the transaction in user end.
	  */
	 
	 public void calculateSubTotal();
	 
	/**
	 * 
	 * this is for setting particular transaction ie sell order PO for sal ; purchase
	 * or basket etc
	 * @param transactionType
	 */
	 public void setSellMode(int transactionType,boolean hidePreviousDocumentButton);
	 
	 /**
	  * 
	  * this sets the date for later entry
	  */
	public void setDeliveryDate(Date deliveryDate);
	
	/**
	 * 
	 * Builds a button for the given wrapping type.
	 * @param wrappingTypeDomainId
	 */
	
	public JButton buildLightButton(Integer wrappingTypeDomainId,Integer messageTypeDomainId, boolean enforceColor);

	/**
	 * 
	 * recalc heights for modifiers and lines.
	 */
	 public void recalcRowHeights();



	 public void extrasButtonClicked(boolean syncUnsynced);



	public void changeCurrency(int id, double rate);


	public void setNetPriceMode(boolean netMode);

	void scrollToAndSelectRow(int lastRow);

	public Component getTopLevelAncestor();
}
