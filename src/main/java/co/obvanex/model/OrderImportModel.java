/*
 * Builds an order basket in memory as a sortable table and saves it as a transaction header plus
 * transaction lines. Callers create it with a persistence manager and a list of product string
 * arrays, set a till, then add one row per item through addItem; each row carries quantity,
 * prices, wrapping and message extras, VAT code and VAT amount. saveTransaction then works out the
 * basket totals, which also rewrites every row's VAT amount. It derives VAT, delivery charge and
 * payment, and writes the header through TransactionManager while the default till is switched for
 * the duration. Last, it writes the lines against the new header id. The table, the delivery
 * charge and delivery VAT fields, the till id and the cached basket totals are the state these
 * steps share.
 */
package co.obvanex.model;

import co.obvanex.model.utils.DefaultSortTableModel;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.Triplet;
import co.obvanex.model.utils.data.DataTable;
import co.obvanex.model.utils.helpers.FileHelper;
import co.obvanex.model.website.ArticleConsoleModel;
import co.obvanex.model.website.utils.Logger;
import co.obvanex.persistence.Article;
import co.obvanex.persistence.Currency;
import co.obvanex.persistence.Domain;
import co.obvanex.persistence.PaymentType;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.SystemOption;
import co.obvanex.persistence.Till;
import co.obvanex.persistence.Transaction;
import co.obvanex.persistence.Vendor;
import co.obvanex.persistence.VendorArticle;
import co.obvanex.persistence.utils.PersistenceCalendar;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Implements the console-model contract so TransactionManager's shared save routines can read the
 * basket from getConsoleTableModel and getPersistenceManager, without a visible console table.
 */
public class OrderImportModel implements ArticleConsoleModel {

	/**
	 * Holds the basket rows, one per addItem call, with columns laid out by TransactionManager's
	 * COLUMN_ constants and headings; calcBasketTotals writes back into its VAT amount column.
	 */
	DefaultSortTableModel consoleTableModel;

	/**
	 * Product rows supplied at construction; only element 0 of the first entry is read, parsed as
	 * a vendor article id, when a transaction is saved with objectId -1.
	 */
	ArrayList<String[]> products = null;
	/**
	 * Quantity, basket total and VAT fraction from the last setBasketTotals call; stays null until
	 * createOrUpdateTransaction has run.
	 */
	Triplet basketTotals = null;
    /**
     * Delivery charge in base currency; zero means none set, which lets createOrUpdateTransaction
     * treat an overpayment as the delivery charge and store it here.
     */
    private float deliveryCharge = 0;
    /**
     * Delivery VAT fixed by the caller; null means it is derived from the standard VAT rate at
     * save time.
     */
    private Float deliveryVat = null;
    private PersistenceManager pm = null;
	/**
	 * Till the transaction is saved against for purchase and till transaction types; set through
	 * setTillId or setTillAndSiteId before saving.
	 */
	private int tillId;
	/**
	 * Transaction type used only by addItem to choose net or gross VAT calculation; null makes
	 * addItem work in gross mode.
	 */
	private Integer transactionTypeDomainId = null;
	
	/**
	 * Constructor.
	 * @param pm
	 * @param products
	 */
	public OrderImportModel(PersistenceManager pm, ArrayList products) {
		// A null transaction type here means addItem computes line VAT with netPriceMode false.
		this(pm, null, products);
	}	
	
	/**
	 * Constructor.
	 * @param pm
	 * @param transactionTypeDomainId
	 * @param products
	 */
	public OrderImportModel(PersistenceManager pm, Integer transactionTypeDomainId, ArrayList products) {
		this.pm 							= pm;
		this.transactionTypeDomainId 		= transactionTypeDomainId;
		this.products 						= products;

		// The table must exist before addItem or any value getter is called, since they all read
		// consoleTableModel directly.
		buildConsoleTableModel();
	}
	
	public void setSiteId(int siteId) {
		setTillId(siteId);
	}
	
	/**
	 * Resolves the site's back-office till through the till persistence object, falling back to
	 * the site's first till when the lookup gives 0.
	 */
	public void setTillId(int siteId) {

		boolean debug = false;
		if (debug) {
			ExceptionManager.writeToErrorLog("OrderImportModel:10:setTillId:" + siteId);
		}

		this.tillId = pm.getTill().getBackOfficeTillId(siteId);
		if (debug) {
			ExceptionManager.writeToErrorLog("OrderImportModel:20:getBackOfficeTillId:tillId:" + tillId);
		}
		
		// 0 is the "no back-office till" result; if the fallback also yields 0, tillId stays 0.
		if (tillId==0) {
			this.tillId = pm.getTill().getFirstTillId(siteId);
		}	
		if (debug) {
			ExceptionManager.writeToErrorLog("OrderImportModel:20:getFirstTillId:tillId:" + tillId);
		}
	}

	/**
	 * Stores the till id as given; siteId has no effect on the stored state.
	 */
	public void setTillAndSiteId(int tillId, int siteId) {
		this.tillId = tillId;
	}	

	public int getTillId() {
		return tillId;
	}
	

	/**
	 * Build the console table model.
	 */
	public void buildConsoleTableModel() {

		Vector<Object> dataRows = new Vector<Object>();
		// Headings come from TransactionManager so column positions match the COLUMN_ constants
		// used by addItem and the getters; getVatTotal also finds columns by these heading names.
		Vector<String> dataHdrs = TransactionManager.createConsoleTableHeadings();
	
		this.consoleTableModel = new DefaultSortTableModel(dataRows,dataHdrs);
	}
	
	public void addToConsole(int vendorArticleId, float unitPrice, String articleCode, 
			String articleDescription, int basketIndex, boolean removeDiscounts,
			int vatCode, float vatAmount, int articleType) {
	}	

	public void addToConsole(int vendorArticleId, float unitPrice, String articleCode, 
			String articleDescription, boolean removeDiscounts,
			int vatCode, float vatAmount, int articleType) {
	}	
	
	public void addToConsole(int vendorArticleId, float unitPrice, String articleCode, 
			String articleDescription, boolean removeDiscounts,
			int vatCode, float vatAmount, int articleType, boolean isDiscountVoucher) {
	}	
	
	/**
	 * Calculate the sub-total of the consoleTable. Note: this method calls the calculateSubTotal(boolean autoRecalcPayments) method with true.
	 * @return float: subTotal
	 */
	public float calculateSubTotal() {
		return calculateSubTotal(true);
	}
	
	public float getSubTotalExcludeProductExcludedFromDiscountScheme() {
		return calculateSubTotal();
	}	
	
	/**
	 * Calculate the sub-total of the consoleTable. 
	 * @param autoRecalcPayments
	 * @return float: subTotal
	 */
	public float calculateSubTotal(boolean autoRecalcPayments) {
		// Walks every row and splits it by vendor article id: rows with
		// VendorArticle.DEFAULT_VOUCHER_ID go to the voucher tallies, all others to the item
		// tallies. Only the item Qty Price sum is returned. For example, an item row of 12.50, an
		// item row of 7.50 and a voucher row of 5.00 give 20.00.
		float itemsSubTotal = 0, vouchersSubTotal = 0;
		int items = 0, vouchers = 0;

		for (int i=0; i<consoleTableModel.getRowCount(); i++) {
        	int vendorArticleId = getIntValueAt(i, TransactionManager.COLUMN_VENDOR_ARTICLE_ID);	
        	//Only include items in list of non-voucher items.
        	if (vendorArticleId==VendorArticle.DEFAULT_VOUCHER_ID) {
        		if (getIntValueAt(i, TransactionManager.COLUMN_ITEMS)>0) vouchers += getIntValueAt(i, TransactionManager.COLUMN_ITEMS);
        		vouchersSubTotal+=getFloatValueAt(i,TransactionManager.COLUMN_QTY_PRICE);
        	}
        	else {
        		if (getIntValueAt(i, TransactionManager.COLUMN_ITEMS)>0) items += getIntValueAt(i, TransactionManager.COLUMN_ITEMS);
        		itemsSubTotal+=getFloatValueAt(i,TransactionManager.COLUMN_QTY_PRICE);
        	}
		}

		return itemsSubTotal;
	}

	public DefaultTableModel getConsoleTableModel() {
		return this.consoleTableModel;
	}  

	public void setConsoleTableModel(DefaultSortTableModel consoleTableModel) {
		this.consoleTableModel = consoleTableModel;
	}
	
	
	public PersistenceManager getPersistenceManager() {
		return this.pm;
	}
	
	
	public ArrayList getArticleSetMembers(int setVendorArticleId) {
		return null;
	}
	
	
	public ArrayList getArticleSets(int vaId) {
		return null;
	}	

	
	public JTable getConsoleTable() {
		return null;
	}


	public double getCurrentPaymentCurrencyExchangeRate() {
		return 0;
	}

	
	public int getCurrentVendorArticleTreeRoot() {
		return 0;
	}	

	
	public DiscountManager getDiscountManager() {
		return null;
	}	
	

    /**
     * Returns 0 for an empty cell and for a cell holding anything other than an Integer, so a
     * missing quantity or id reads as 0 instead of throwing.
     */
    public int getIntValueAt(int row, int col) {

    	int retVal = 0;
    	
    	if ((getConsoleTableModel().getValueAt(row,col)!=null) && (getConsoleTableModel().getValueAt(row,col) instanceof Integer)) {
    		retVal = ((Integer)getConsoleTableModel().getValueAt(row,col)).intValue();
    	}
    	
    	return retVal;
    }
  
    
    /**
     * Accepts any Number, such as the BigDecimal prices addItem stores, and returns 0 for an empty
     * cell; a non-numeric value throws ClassCastException.
     */
    public float getFloatValueAt(int row, int col) {
    	
    	float retVal = 0;
    	
    	if (getConsoleTableModel().getValueAt(row,col)!=null) {
    		retVal = ((Number)getConsoleTableModel().getValueAt(row,col)).floatValue();
    	}
    	
    	return retVal;
    }	
    

    /**
     * Returns the String value at row,col.
     * @param row
     * @param col
     * @return
     */
    public String getStringValueAt(int row, int col) {
    	
    	// Returns null for empty or non-String cells, never a converted value.
    	String retVal = null;
    	
    	if ((getConsoleTableModel().getValueAt(row,col)!=null) && (getConsoleTableModel().getValueAt(row,col) instanceof String)) {
    		retVal = (String) getConsoleTableModel().getValueAt(row,col);
    	}
    	
    	return retVal;
    }
        
    
    /**
     * Returns whether the transaction has been saved to the database. Default behaviour: true.
     * @return boolean
     */
    public boolean isTransactionSaved() {
        return true;
    }	
    
    
    /**
     * Show item on customer screen.
     * @param description
     * @param quantity
     * @param unitPrice
     */
    public void showItemOnCustomerDisplay(String description, int quantity, float unitPrice) {
    }
    
    
    public void voidRow(int selectedRow) {
    }
    

	/**
	 * Add the specified item to the consolTableModel.
	 * 
	 * @param index
	 * @param parentVendorArticleId
	 * @param vendorArticleClsfnId
	 * @param vendorArticleId
	 * @param quantity
	 * @param itemPrice
	 * @param wrappingTypeDomainId
	 * @param wrappingPrice
	 * @param messageTypeDomainId
	 * @param message
	 * @param messagePrice
	 * @param transactionLineId
	 * @param transLineType
	 * @param addDescriptions
	 * @return int
	 */
	public int addItem(	int index,
						int parentVendorArticleId,
						int vendorArticleClsfnId,
						int vendorArticleId,
						int quantity, 
						float itemPrice, 
						float fixedQtyPrice,
						int wrappingTypeDomainId,
						float wrappingPrice,
						int messageTypeDomainId, 
						String message, 
						float messagePrice, 
						int transactionLineId, 
						int transLineType, 
						boolean addDescriptions)  
						throws Exception {
		
		return addItem(	index,
						parentVendorArticleId,
						vendorArticleClsfnId,
						vendorArticleId,
						quantity, 
						itemPrice, 
						fixedQtyPrice,
						wrappingTypeDomainId,
						wrappingPrice,
						messageTypeDomainId, 
						message, 
						messagePrice, 
						transactionLineId, 
						transLineType, 
						addDescriptions,
						false);
	}			
			
	/**
	 * Add the specified item to the consolTableModel.
	 * 
	 * @param index
	 * @param parentVendorArticleId
	 * @param vendorArticleClsfnId
	 * @param vendorArticleId
	 * @param quantity
	 * @param itemPrice
	 * @param wrappingTypeDomainId
	 * @param wrappingPrice
	 * @param messageTypeDomainId
	 * @param message
	 * @param messagePrice
	 * @param transactionLineId
	 * @param transLineType
	 * @param addDescriptions
	 * @param isVatFree
	 * @return int
	 */
	public int addItem(	int index,
						int parentVendorArticleId,
						int vendorArticleClsfnId,
						int vendorArticleId,
						int quantity, 
						float itemPrice, 
						float fixedQtyPrice,
						int wrappingTypeDomainId,
						float wrappingPrice,
						int messageTypeDomainId, 
						String message, 
						float messagePrice, 
						int transactionLineId, 
						int transLineType, 
						boolean addDescriptions,
						boolean isVatFree)   
	throws Exception {
		
    // Builds one row vector in column order and appends it, so the result always lands at the end
    // of the table regardless of sorting. Money values are stored as BigDecimal rounded to two
    // places, half-even; the description path looks the vendor article up and computes VAT, while
    // the other path leaves code, description and VAT empty.
    int newRow 					= -1;
    Vector<Object> dataRow 			= new Vector<Object>();
    // Wrapping and message prices are rounded separately before being added; for example, 1.50 and
    // 0.75 give 2.25.
    BigDecimal extrasPrice 		= (new BigDecimal(wrappingPrice)).setScale(2,BigDecimal.ROUND_HALF_EVEN).add(new BigDecimal(messagePrice).setScale(2, BigDecimal.ROUND_HALF_EVEN));
    BigDecimal qtyPrice 		= (new BigDecimal(fixedQtyPrice)).setScale(2,BigDecimal.ROUND_HALF_EVEN);
    
    // A fixed quantity price below 0.002 counts as "not given". The line price is then quantity
    // times unit price plus extras: 3 x 4.99 rounds to 14.97, plus 2.25 of extras, gives 17.22.
    if (fixedQtyPrice<0.002) {
    	qtyPrice = (new BigDecimal(quantity*itemPrice)).setScale(2,BigDecimal.ROUND_HALF_EVEN).add(extrasPrice);
    }
    
    double vatAmnt = 0;
    Integer articleType = new Integer(Article.ARTICLE_TYPE_STANDARD_ARTICLE);
    Integer vatCodeDomainId = new Integer(0);
	
	// Only this path touches the database. Code, description, VAT code, article type and VAT
	// amount come from the vendor article and article records.
	if (addDescriptions) {

		String vaCode = getPersistenceManager().getVendorArticle().getCode(vendorArticleId);
		if (vaCode==null) {
			vaCode = "";
		}
		
		// Vector.add(index, value) inserts at that position, so each column constant must be no
		// greater than the number of values already added; the adds must stay in ascending column
		// order to line up with the headings.
		dataRow.add(TransactionManager.COLUMN_CODE,vaCode);
		dataRow.add(TransactionManager.COLUMN_DESCRIPTION,getPersistenceManager().getVendorArticle().getShortDescription(vendorArticleId));
		vatCodeDomainId = getPersistenceManager().getVendorArticle().getVatCodeDomainId(vendorArticleId);
		
		if (vaCode==null) {
			throw new Exception("vendor article "+vendorArticleId+" not found");
		}
		
		articleType = getPersistenceManager().getArticle().getArticleTypeDomainId(vendorArticleId);
		// VAT base: the computed line price when no fixed price was given, otherwise the fixed
		// price plus wrapping plus message. For example, fixed 10.00 with 1.00 wrapping and 0.50
		// message gives 11.50, although the row's Qty Price stays 10.00.
		float priceToUse = fixedQtyPrice<0.002 ? qtyPrice.floatValue() : (qtyPrice.setScale(2,BigDecimal.ROUND_HALF_EVEN).add(new BigDecimal(wrappingPrice).setScale(2,BigDecimal.ROUND_HALF_EVEN)).add(new BigDecimal(messagePrice).setScale(2,BigDecimal.ROUND_HALF_EVEN)).floatValue());
		
    	// Net mode applies to standard purchases; other types read the net-of-VAT display option
    	// from configuration.tex, and with no transaction type the mode stays gross.
    	boolean netPriceMode = false;
    	if (transactionTypeDomainId!=null) {
    		if (transactionTypeDomainId.intValue()==Transaction.TYPE_STANDARD_PURCHASE) {
    			netPriceMode = true;
    		}
    		else {
            	// A relative File resolves against the process working directory, so this read
            	// depends on where the application was started.
            	String config = FileHelper.readFileToString(new File("configuration.tex"));
            	netPriceMode = SystemOption.isShowPricesNetOfVat(config);
    		}
    	} 			
		
		Connection conn = getPersistenceManager().getConnection(); 
    	
    	// VAT-free lines keep a VAT amount of 0 while still recording the article's VAT code.
    	if (!isVatFree) {
    		vatAmnt = TransactionManager.calcVat(conn, vendorArticleId, vatCodeDomainId.intValue(), priceToUse, netPriceMode, true);
    	}
	}
	else {
		// Without descriptions the row keeps VAT code 0, VAT amount 0 and the standard article
		// type set above.
		dataRow.add(TransactionManager.COLUMN_CODE,"");
		dataRow.add(TransactionManager.COLUMN_DESCRIPTION,"");	
	}
	
	dataRow.add(TransactionManager.COLUMN_ITEMS,new Integer(quantity));
	dataRow.add(TransactionManager.COLUMN_IN_STOCK,new Integer(0)); //nbr of items (before pick in picklist bo)
	dataRow.add(TransactionManager.COLUMN_UNIT_PRICE,(new BigDecimal(itemPrice)).setScale(2,BigDecimal.ROUND_HALF_EVEN));
	dataRow.add(TransactionManager.COLUMN_QTY_PRICE,qtyPrice);
	dataRow.add(TransactionManager.COLUMN_VENDOR_ARTICLE_ID,new Integer(vendorArticleId));
	dataRow.add(TransactionManager.COLUMN_LINE_TYPE,new Integer(transLineType));
	dataRow.add(TransactionManager.COLUMN_PERCENTAGE_DISCOUNT,null);
	// Ids of 0 or less are stored as null, which the line-saving code can take as a line with no
	// existing id.
	dataRow.add(TransactionManager.COLUMN_TRANSACTION_LINE_ID,(transactionLineId>0 ? new Integer(transactionLineId) : null));
	dataRow.add(TransactionManager.COLUMN_DISCOUNT_SCHEME_ID,null);
	dataRow.add(TransactionManager.COLUMN_DISCOUNT_SCHEME_VISIBILITY_ID,null);
	dataRow.add(TransactionManager.COLUMN_ITEMS_USED_ON_SCHEME,null);
	dataRow.add(TransactionManager.COLUMN_ITEMS_USED_ON_TRIAL_SCHEME,null);
	dataRow.add(TransactionManager.COLUMN_VENDOR_ARTICLE_CLSFN_ID,new Integer(vendorArticleClsfnId));
	dataRow.add(TransactionManager.COLUMN_BASE_PRICE,(new BigDecimal(itemPrice)).setScale(2,BigDecimal.ROUND_HALF_EVEN)); //unit price
	dataRow.add(TransactionManager.COLUMN_WRAPPING_TYPE_DOMAIN_ID,new Integer(wrappingTypeDomainId));
	dataRow.add(TransactionManager.COLUMN_WRAPPING_PRICE,(new BigDecimal(wrappingPrice)).setScale(2,BigDecimal.ROUND_HALF_EVEN));
	dataRow.add(TransactionManager.COLUMN_MESSAGE_TYPE_DOMAIN_ID,new Integer(messageTypeDomainId));
	dataRow.add(TransactionManager.COLUMN_MESSAGE_TEXT,message);
	dataRow.add(TransactionManager.COLUMN_MESSAGE_PRICE,(new BigDecimal(messagePrice)).setScale(2,BigDecimal.ROUND_HALF_EVEN));  
	dataRow.add(TransactionManager.COLUMN_VAT_CODE,vatCodeDomainId);
	// Unrounded here; calcBasketTotals later overwrites this cell with a two-place value when the
	// transaction is saved.
	dataRow.add(TransactionManager.COLUMN_VAT_AMOUNT,(new BigDecimal(vatAmnt))); //vatAmount
	dataRow.add(TransactionManager.COLUMN_ARTICLE_TYPE,articleType); 
	dataRow.add(TransactionManager.COLUMN_DISCOUNT_TYPE_DOMAIN_ID,null);
	dataRow.add(TransactionManager.COLUMN_DISCOUNT_REASON_DOMAIN_ID,null);
	dataRow.add(TransactionManager.COLUMN_DISCOUNT_REASON_DESCRIPTION,null);
	dataRow.add(TransactionManager.COLUMN_MIN_STATUS_ID,null);
	dataRow.add(TransactionManager.COLUMN_STATUS_DESCRIPTION,null);
	dataRow.add(TransactionManager.COLUMN_EXTRAS_INDICATOR,null);
	dataRow.add(TransactionManager.COLUMN_ORIG_VENDOR_ARTICLE_ID, new Integer(vendorArticleId));
	// Keeps the caller's basket position, since the row's table position can change if the table
	// is sorted.
	dataRow.add(TransactionManager.COLUMN_BASKET_INDEX, new Integer(index));
	
	//Add the data vector to the consoleTableModel
	consoleTableModel.addRow(dataRow);

	// Row count after the append, that is the one-based position of the new row; adding to an
	// empty table returns 1.
	newRow = consoleTableModel.getRowCount();
	
	return newRow;

	}
	
/**
 * Prints every cell with its column heading to standard output, row by row.
 */
private void outConsoleTableModel() {
	for (int i=0;i<consoleTableModel.getRowCount();i++) {
		for (int c=0;c<consoleTableModel.getColumnCount();c++) {
			System.out.println("consoleTableModel: " + consoleTableModel.getColumnName(c) + ":" + consoleTableModel.getValueAt(i, c));
		}
	}
}

/**
 * Sums VAT over all rows. In net mode it recomputes each line from the VAT code's domain value as
 * a percentage of Qty Price, otherwise it sums the stored VAT amounts. For example, Qty Price
 * 20.00 with a domain value of 20 adds 4.00 in net mode.
 */
public float getVatTotal(boolean netPriceMode) throws SQLException {

	float vatTotal =0;
	for (int i=0;i<consoleTableModel.getRowCount();i++) {
		float qtyPrice = 0;
		float vatAmount = 0;
		int vatCode = 0;
		for (int c=0;c<consoleTableModel.getColumnCount();c++) {
			// Columns are matched by heading text, so renaming these headings in
			// TransactionManager would make the values silently stay 0. The amount cells must hold
			// BigDecimal for the casts to succeed.
			if (consoleTableModel.getColumnName(c).equals("Vat Amount")) {
				Object value = consoleTableModel.getValueAt(i, c);
				if (value!=null) {
					vatAmount = ((BigDecimal) value).floatValue();
				}
			}
			if (consoleTableModel.getColumnName(c).equals("Vat Code")) {
				Object value = consoleTableModel.getValueAt(i, c);
				if (value!=null) {
					vatCode = Integer.parseInt(value+"");
				}
			}	
			if (consoleTableModel.getColumnName(c).equals("Qty Price")) {
				Object value = consoleTableModel.getValueAt(i, c);
				if (value!=null) {
					qtyPrice = ((BigDecimal) value).floatValue();
				}
			}			
		}
		
		// One domain lookup per row through the manager's connection; a vat code of 0, from an
		// empty cell, is looked up as well.
		float vatPerc = co.obvanex.persistence.Domain.getDomainValue(pm.getConnection(), vatCode);
		float vatAmountTrade = qtyPrice * vatPerc / 100;
		if (netPriceMode) { 
			vatTotal += vatAmountTrade;
		} else {
			vatTotal += vatAmount;
		}
	}
	return vatTotal;
}

	/**
	 * Header and lines are written on one connection and committed together; any exception rolls
	 * back both and is rethrown to the caller.
	 */
	public int saveTransaction() throws Exception {
		int transactionId = 0;
		Connection conn = null;
		try {
			conn = getPersistenceManager().getConnection();
			transactionId = saveTransaction(conn);
			conn.commit();
		} catch (Exception e) {
			if (conn != null) conn.rollback();
			throw e;
		}
		return transactionId;
	}

	/**
	 * Same as saveTransaction(), but saves against the given object id instead of resolving one
	 * from the first product.
	 */
	public int saveTransaction(int objectId) throws Exception {
		int transactionId = 0;
		Connection conn = null;
		try {
			conn = getPersistenceManager().getConnection();
			transactionId = saveTransaction(conn, objectId);
			conn.commit();
		} catch (Exception e) {
			if (conn != null) conn.rollback();
			throw e;
		}
	
		return transactionId;
	}

	/**
	 * @param conn
	 * @return	See createOrUpdateTransaction()
	 */
	public int saveTransaction(Connection conn) throws Exception {
		// -1 asks createOrUpdateTransaction to take the object id from the vendor of the first
		// product.
		return saveTransaction(conn, -1);
	}

	/**
	 * @param conn
	 * @param objectId
	 * @return	See createOrUpdateTransaction()
	 */
	public int saveTransaction(Connection conn, int objectId) throws Exception {
		// Defaults for an imported order: a standard purchase, amount paid derived from the
		// totals, paid on account, marked as paid, and no discount or payment details.
		return saveTransaction(conn,
							   objectId,
							   Transaction.TYPE_STANDARD_PURCHASE,
							   null,
							   PaymentType.PAYMENT_TYPE_ON_ACCOUNT,
							   true,
							   0,
							   0,
							   null,
							   0,
							   null,
							   null);
	}

	public int saveTransaction(	Connection conn,
								int objectId,
  	                            int transactionTypeDomainId,
								java.math.BigDecimal amountPaid,
								int paymentTypeDomainId,
								boolean markAsPaid,
								double transactionLevelDiscountAmount,
								int transactionLevelDiscountDomainId,
								String discountReasonDescription,
								Vector paymentDetails)
	throws Exception {
	    	
		// Adds selling brand 0 and no payment currency, so the base currency with rate 1 is used.
		return saveTransaction(	conn,
								objectId,
								transactionTypeDomainId,
								amountPaid,
								paymentTypeDomainId,
								markAsPaid,
								transactionLevelDiscountAmount,
								transactionLevelDiscountDomainId,
								discountReasonDescription,
								0,
								paymentDetails,
								null);
		}

     	public int saveTransaction(	Connection conn,
			 						int objectId,
			 	                    int transactionTypeDomainId,
			 						java.math.BigDecimal amountPaid,
			 						int paymentTypeDomainId,
			 						boolean markAsPaid,
			 						double transactionLevelDiscountAmount,
			 						int transactionLevelDiscountDomainId,
			 						String discountReasonDescription,
									int sellingBrandId,
			 						Vector paymentDetails,
			 						Integer paymentCurrencyId) 
    	throws Exception {
	    	
		// Adds no transaction date, which becomes the current time, and sub-type 0.
		return saveTransaction(	conn,
								objectId,
								transactionTypeDomainId,
								amountPaid,
								paymentTypeDomainId,
								markAsPaid,
								transactionLevelDiscountAmount,
								transactionLevelDiscountDomainId,
								discountReasonDescription,
								sellingBrandId,
								paymentDetails,
								paymentCurrencyId,
								null,
								0);
    	}
			
      	
     	public int saveTransaction(	Connection conn,
			 						int objectId,
			 	                    int transactionTypeDomainId,
			 						java.math.BigDecimal amountPaid,
			 						int paymentTypeDomainId,
			 						boolean markAsPaid,
			 						double transactionLevelDiscountAmount,
			 						int transactionLevelDiscountDomainId,
			 						String discountReasonDescription,
									int sellingBrandId,
			 						Vector paymentDetails,
			 						Integer paymentCurrencyId,
			 						Date transactionDate,
			 						int transSubTypeDomainId) 
    	throws Exception {

	    	
			// The header must be saved first, because the lines are written against the id it
			// returns.
			int transactionId = createOrUpdateTransaction(	conn,
															objectId,
															transactionTypeDomainId,
															amountPaid,
															paymentTypeDomainId,
															markAsPaid,
															transactionLevelDiscountAmount,
															transactionLevelDiscountDomainId,
															discountReasonDescription,
															sellingBrandId,
															paymentDetails,
															paymentCurrencyId,
															transactionDate,
															transSubTypeDomainId);

			// false means lines are inserted, not forced to update existing rows.
			saveTransactionLines(conn, transactionId, false);
	
			return transactionId;		
    	}

	

/**
 * Delegates line writing to TransactionManager with this model as the row source and a minimal
 * discount manager. The transaction id must come from an earlier header save on the same
 * connection.
 */
public void saveTransactionLines(Connection conn, int transactionId, boolean forceUpdateNotInsert) throws Exception {

	// Its overrides print exceptions, apply no transaction-level discount, report no transaction
	// id and return an empty discount-scheme table for every lookup.
	AbstractDiscountManager discountManager = new AbstractDiscountManager(this) {
		@Override
		public void handleException(Exception e) {			
			e.printStackTrace();
		}		
		@Override
		protected void applyTransactionDiscount() {
		}	
		@Override
		protected Integer getTransactionId() {
			return null;
		}
		@Override
		protected DataTable getApplicableDiscountV2Schemes(	Connection conn,
															int brochureTreeRootVendorArticleId,
															int vendorArticleId,
															int discountSchemeTypeDomainId,
															ArrayList<Pair> activationTypeIdAndOfferTypeIdPairs)
		throws Exception {
			return new DataTable();
		}
		
    };	
    
    // Lines are stamped with the current time, independent of any transactionDate given to the
    // header.
    Timestamp transactionDate = new Timestamp(System.currentTimeMillis());
    
	TransactionManager.saveTransactionLines(
			conn, 
			getPersistenceManager(),
			getConsoleTableModel(),
			discountManager,
			transactionId,
			false, 
			false,
			null,
			0,
			false,
			transactionDate,
			forceUpdateNotInsert);
}	
	
	/**
	 * @param conn
	 * @param objectId
	 * @param transactionTypeDomainId
	 * @param amountPaid
	 * @param paymentTypeDomainId
	 * @param markAsPaid
	 * @param transactionLevelDiscountAmount
	 * @param transactionLevelDiscountDomainId
	 * @param discountReasonDescription
	 * @return	the id of the saved transaction
	 */
    public int createOrUpdateTransaction(	Connection conn,
											int objectId,
											int transactionTypeDomainId,
											BigDecimal amountPaid,
											int paymentTypeDomainId,
											boolean markAsPaid,	
											double transactionLevelDiscountAmount,
											int transactionLevelDiscountDomainId,
											String discountReasonDescription)
	throws Exception {
    	
    	// Supplies an empty payment-details vector, so with markAsPaid a single payment is
    	// generated later.
    	return createOrUpdateTransaction(	conn,
											objectId,
											transactionTypeDomainId,
											amountPaid,
											paymentTypeDomainId,
											markAsPaid,
											transactionLevelDiscountAmount,
											transactionLevelDiscountDomainId,
											discountReasonDescription,
											new Vector());
	}
    
    
	public int createOrUpdateTransaction(	Connection conn,
											int objectId,
											int transactionTypeDomainId,
											BigDecimal amountPaid,
											int paymentTypeDomainId,
											boolean markAsPaid,
											double transactionLevelDiscountAmount,
											int transactionLevelDiscountDomainId,
											String discountReasonDescription,
											Vector paymentDetails) 
	throws Exception {

    	// Fills in selling brand 0, no payment currency, today's date and sub-type 0.
    	return createOrUpdateTransaction(	conn,
												objectId,
												transactionTypeDomainId,
												amountPaid,
												paymentTypeDomainId,
												markAsPaid,
												transactionLevelDiscountAmount,
												transactionLevelDiscountDomainId,
												discountReasonDescription,
												0,
												paymentDetails,
												null,
												null,
												0);
	}
	


    
	/**
	 * @param objectId
	 * @param transactionTypeDomainId
	 * @param amountPaid
	 * @param paymentTypeDomainId
	 * @param markAsPaid
	 * @param transactionLevelDiscountAmount
	 * @param transactionLevelDiscountDomainId
	 * @param discountReasonDescription
	 * @param sellingBrandId
	 * @param paymentDetails
	 * @param paymentCurrencyId
	 * @param transactionDate
	 * @param transactionSubTypeDomainId
	 * @return	the id of the saved transaction
	 */
	public int createOrUpdateTransaction(	Connection conn,
											int objectId,
											int transactionTypeDomainId,
											BigDecimal amountPaid,
											int paymentTypeDomainId,
											boolean markAsPaid,
											double transactionLevelDiscountAmount,
											int transactionLevelDiscountDomainId,
											String discountReasonDescription,
											int sellingBrandId,
											Vector paymentDetails,
											Integer paymentCurrencyId,
											Date transactionDate,
											int transactionSubTypeDomainId
			)
	throws Exception {
		
		// Computes the header figures from the basket and saves them. The steps are: basket totals
		// and a VAT fraction, VAT by net or gross mode, a delivery charge with its VAT, VAT zeroed
		// for zero-rated vendors or exempt customers, amount paid recomputed, currency and payment
		// set up, then the discount offset against delivery and the save under the chosen till.
		boolean debug = false;

        int newTransactionId = 0;        	
        float discountAmount = (float) transactionLevelDiscountAmount;
        	
    	// Null payment details and a null date are replaced so later code can call size() and pass
    	// a date without checks.
    	if (paymentDetails==null) {
    		paymentDetails = new Vector();
    	}
    	
    	if (transactionDate==null) {
    		transactionDate = new PersistenceCalendar().getTime();
    	}
    	
        // Also rewrites each row's VAT amount; items is the total quantity and itemsTotal the
        // rounded sum of line prices.
        setBasketTotals(1);
        int items 		= ((Integer) getBasketTotals().get(0)).intValue();
        float itemsTotal	= ((BigDecimal) getBasketTotals().get(1)).floatValue();
        // The subtotal before discount, because itemsTotal is taken as already discounted:
        // itemsTotal 90.00 with discount 10.00 gives 100.00.
        float subTotalItems = (new BigDecimal(itemsTotal)).setScale(2, BigDecimal.ROUND_HALF_EVEN).add(new BigDecimal(discountAmount).setScale(2, BigDecimal.ROUND_HALF_EVEN)).floatValue();
        float subTotalVouchers		= 0;
        float deliveryCharge			= 0;
        
        float currExchangeRate = 1; 

		boolean vatIncluded = true;
		// Vouchers are 0 here, so the total is itemsTotal minus discount: 90.00 - 10.00 gives
		// 80.00.
		float total = (new BigDecimal(subTotalVouchers + itemsTotal)).subtract(new BigDecimal(discountAmount)).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
		float vatPercentage = 0;
		float vatAmount = 0;
		boolean netPriceMode = true;
		if (debug) System.out.println("OrderImportModel.createOrUpdateTransaction: transactionTypeDomainId: " + transactionTypeDomainId);
		// Standard purchases are always net; other types follow the till preference option.
		if (transactionTypeDomainId!=Transaction.TYPE_STANDARD_PURCHASE) {
			netPriceMode = pm.getSystemOption().getValueBoolean("[ConfigurationOptions, TillPreferences, NettPriceMode]");
			if (debug) System.out.println("OrderImportModel.createOrUpdateTransaction: netPriceMode: " + netPriceMode);
		}
		
		if (debug) System.out.println("TransactionManager.USE_STD_RATE_VAT_ON_ALL_DELIVERY: " + true);

		Logger.writeToDebugLog("debut.txt", "         total: " + total);
		
		if (debug) ExceptionManager.writeToErrorLog("total: " + total);
		// Recomputes the basket, writing the row VAT amounts again, and keeps only the VAT
		// fraction, which is VAT over net price; for example 0.2 at a 20% rate.
		vatPercentage = ((BigDecimal) calcBasketTotals(currExchangeRate).get(2)).floatValue();
		if (debug) System.out.println("vatPercentage: " + vatPercentage +"     vatAmount: " + vatAmount);
		
		Logger.writeToDebugLog("debut.txt", "         vatPercentage: " + vatPercentage);
			
		// Net mode adds VAT on top: 80.00 x 0.2 gives 16.00.
		if (netPriceMode) {
			vatAmount	= (new BigDecimal(total*vatPercentage)).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
		}
		else{
			// Gross mode extracts the VAT already inside the total: 80.00 - 80.00 / 120 x 100
			// gives 13.33.
			vatAmount = (new BigDecimal(total - total / (100.0f + vatPercentage*100.0f) * 100.0f)).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
		}

		
		Logger.writeToDebugLog("debut.txt", "         vatAmount: " + vatAmount + "      netPriceMode: " + netPriceMode);
		
		if (debug) System.out.println("oim:10:total: " + total + "    vatAmount: " + vatAmount + "   amountPaid: " + amountPaid + "   deliveryCharge: " + deliveryCharge);
		float totalIncVat = total;
		if (netPriceMode) {
			totalIncVat = total + vatAmount; 
		}
		// A caller-supplied amount is used only for the overpayment test below; amountPaid is
		// recomputed from the final totals further down.
		if (amountPaid==null) {
			amountPaid = new BigDecimal(totalIncVat);
		}

		// an overpayment is taken as the delivery charge
		if (getDeliveryCharge()==0 && (amountPaid.floatValue() > totalIncVat + 0.004)) {
			// Applies only when no delivery charge was set: paid 101.00 against 96.00 including
			// VAT stores 5.00 as the delivery charge. The 0.004 margin keeps rounding noise from
			// creating a charge.
			deliveryCharge = amountPaid.floatValue()-totalIncVat;
			setDeliveryCharge(deliveryCharge);
		}
		
		if (debug) System.out.println("oim:20:total: " + total + "    vatAmount: " + vatAmount + "   amountPaid: " + amountPaid.floatValue() + "   deliveryCharge: " + deliveryCharge);
		
		deliveryCharge = getDeliveryCharge();
		// The exchange rate is still 1 here, so this only rounds the charge to two places.
		deliveryCharge = (new BigDecimal(deliveryCharge*currExchangeRate)).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
		
		Logger.writeToDebugLog("debut.txt", "         deliveryCharge: " + deliveryCharge);

  		float deliveryChargeVAT = 0;

  		// A caller-set delivery VAT takes precedence over the rate-based calculation.
  		if (this.deliveryVat!=null) {
  			deliveryChargeVAT = getDeliveryChargeVat();
  		}
  		else {
	  		float deliveryChargeVATRate = vatPercentage;
	  		
	  		// Delivery is taxed at the standard rate, turned into a fraction, not at the basket's
	  		// average rate.
	  		deliveryChargeVATRate = (Domain.getStandardRateVAT(conn)) / 100f;
	  		
	  		Logger.writeToDebugLog("debut.txt", "         deliveryChargeVATRate: " + deliveryChargeVATRate);
	  		
	  		deliveryChargeVAT = deliveryCharge * deliveryChargeVATRate;
	  		if (vatIncluded) {
	  			// vatIncluded is true, so the charge is treated as gross: 5.00 at 0.2 gives 5.00 -
	  			// 5.00 / 120 x 100, which is 0.83.
	  			deliveryChargeVAT = deliveryCharge - deliveryCharge / (100.0f + deliveryChargeVATRate*100.0f) * 100.0f;
	  		}
  		}
  		
  		Logger.writeToDebugLog("debut.txt", "         deliveryChargeVAT: " + deliveryChargeVAT);
  		
		// Delivery joins the total and its VAT joins the VAT amount: 80.00 + 5.00 gives 85.00 and
		// 16.00 + 0.83 gives 16.83.
		total		+= deliveryCharge;
		vatAmount	+= deliveryChargeVAT;

		
		vatAmount = (new BigDecimal(vatAmount)).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
		
		if (debug) System.out.println("total: " + total + "     vatAmount: " + vatAmount + "      netPriceMode: " + netPriceMode);
		
		if (debug) ExceptionManager.writeToErrorLog("zztotal: " + total + "     vatAmount: " + vatAmount + "      netPriceMode: " + netPriceMode + " deliveryCharge:" + deliveryCharge + " deliveryChargeVAT:" + deliveryChargeVAT);
		
		Logger.writeToDebugLog("debut.txt", "         total: " + total + "    vatAmount: " + vatAmount);
		
		if (debug) ExceptionManager.writeToErrorLog("zztotal1: " + total + "     vatAmount: " + vatAmount + "      netPriceMode: " + netPriceMode + " deliveryCharge:" + deliveryCharge + " deliveryChargeVAT:" + getDeliveryChargeVat());

		int currencyId 			= 1;
		int internetPaymentNo 	= 0;
		boolean transactionComplete = false;

		// With no object id given, the vendor of the first product becomes the object, and a
		// vendor whose VAT code has a domain value below 0.01 makes the whole transaction
		// VAT-free.
		if (objectId==-1 && products!=null && products.size()>0) {
			
			String[] firstProduct = products.get(0);
			int firstVendorArticleId = Integer.parseInt(firstProduct[0]+"");
			objectId = getPersistenceManager().getVendorArticle().getObjectId(firstVendorArticleId);
			if (Domain.getDomainValue(conn, Vendor.getVendorVatCodeDomainId(pm, objectId))<0.01) {
				vatAmount = 0;
			}
		}
		
		// Till and web sales to a VAT-exempt customer also carry no VAT.
		if ((transactionTypeDomainId==Transaction.TYPE_STANDARD_TILL || transactionTypeDomainId==Transaction.TYPE_STANDARD_WEB) && pm.getCustomer().isCustomerVatExempt(objectId)) {
			vatAmount = 0;
		}
		
		int discountPercentage 	= 0;
		int discountSchemeId 	= transactionLevelDiscountDomainId;
		
		if (debug) System.out.println("oim:30:total: " + total + "    vatAmount: " + vatAmount + "   amountPaid: " + amountPaid + "   deliveryCharge: " + deliveryCharge);
		
			// Amount paid is rebuilt from the final total and VAT: net mode gives 85.00 + 16.83,
			// which is 101.83. Any VAT zeroing above therefore lowers the payment too.
			totalIncVat = total;
			if (netPriceMode) {
				totalIncVat = total + vatAmount; 
			}
		amountPaid = new BigDecimal(totalIncVat);
		
		
		if (debug) System.out.println("oim:40:total: " + total + "    vatAmount: " + vatAmount + "   amountPaid: " + amountPaid.floatValue() + "   deliveryCharge: " + deliveryCharge);
	
		if (debug) ExceptionManager.writeToErrorLog("OrderImportModel.createOrUpdateTransaction:10:tillId:" + getTillId());
		// 0 stands for "no default till" and is what the finally block restores in that case.
		int prevTillId = pm.getDefaultTillId()==null ? 0 : pm.getDefaultTillId().intValue();
		
		if (debug) ExceptionManager.writeToErrorLog("OrderImportModel.createOrUpdateTransaction:20:prevTillId:" + prevTillId);
		
		// Purchases and till sales use this model's till, and every other type is saved against
		// the website till.
		int tillId = Till.WEBSITE_TILL_ID;
		if (transactionTypeDomainId==Transaction.TYPE_STANDARD_PURCHASE || transactionTypeDomainId==Transaction.TYPE_STANDARD_TILL) {
			tillId = getTillId();
		}
		
		if (debug) ExceptionManager.writeToErrorLog("OrderImportModel.createOrUpdateTransaction:30:tillId:" + tillId);


      	// A payment currency other than base currency 1 switches the currency id and the exchange
      	// rate; null or non-positive ids keep the base currency.
      	if (paymentCurrencyId!=null && paymentCurrencyId!=currencyId && paymentCurrencyId>0) {
      		currencyId = paymentCurrencyId;
      		currExchangeRate = Currency.getExchangeRate(conn, paymentCurrencyId);
      	}
      	if (debug) System.err.println("tenderedAmount: " + amountPaid + "   markAsPaid: " + markAsPaid);
		// Explicit payment details win, and only an empty list gets one generated payment of the
		// full amount, converted by the exchange rate.
		if (markAsPaid && paymentDetails.size()==0) {
				
			TransactionManager.addPayment(paymentDetails, paymentTypeDomainId, amountPaid.floatValue()/currExchangeRate, 0, currencyId, currExchangeRate, 0, currencyId, amountPaid.floatValue(), currExchangeRate, 0, new java.util.Date(), null);
		}
		if (debug) System.out.println("tenderedAmount: " + paymentDetails);

		if (debug) ExceptionManager.writeToErrorLog("OrderImportModel.createOrUpdateTransaction:40:tillId:" + tillId);
		// the transaction is saved against this till; the previous default till is restored afterwards
		pm.setDefaultTillId(tillId);
		try {
		if (debug) ExceptionManager.writeToErrorLog("OrderImportModel.createOrUpdateTransaction:50:pm.getDefaultTillId():" + pm.getDefaultTillId());
		if (debug) ExceptionManager.writeToErrorLog("OrderImportModel.createOrUpdateTransaction:60:pm.getTillId():" + pm.getTillId());

		// A discount covering all items is first set against delivery. Discount 3.00 with delivery
		// 5.00 leaves delivery 2.00 and clears the discount, reason and scheme; discount 8.00 with
		// delivery 5.00 leaves discount 3.00 and delivery 0.
		if (discountAmount>=itemsTotal) {
			if (discountAmount<=deliveryCharge) {
				deliveryCharge-=discountAmount;
				discountAmount = 0;
				discountReasonDescription = null;	
				discountSchemeId = 0;
			}
			else {
				discountAmount-=deliveryCharge;
				deliveryCharge=0;
			}
		}
		// The test uses the discount as passed in, not as adjusted above, so a discount absorbed
		// by delivery is still saved as monetary with a zero amount.
		if (Math.abs(transactionLevelDiscountAmount)>=0.01) {
			newTransactionId = TransactionManager.saveTransaction(	conn,
																	getPersistenceManager(),
																	0,
																	transactionDate,
																	objectId,
																	currExchangeRate,
																	currExchangeRate,
																	currencyId,
																	currencyId,
																	paymentDetails,
																	tillId, 
																	0, 
																	internetPaymentNo, 
																	vatIncluded, 
																	vatAmount, 
																	vatPercentage,
																	transactionComplete, 
																	items, 
																	subTotalItems, 
																	subTotalVouchers, 
																	Domain.DISCOUNT_TYPE_MONETARY, 
																	0, 
																	discountReasonDescription,
																	discountAmount, 
																	discountPercentage,
																	discountSchemeId, 
																	itemsTotal, 
																	deliveryCharge, 
																	total,	
																	netPriceMode,
																	transactionTypeDomainId,
																	sellingBrandId,
																	Integer.valueOf(transactionSubTypeDomainId),
																	null,
																	0,
																	tillId);
		}
		else {
			// Without a transaction-level discount the header is saved as percentage type with no
			// reason text.
			newTransactionId = TransactionManager.saveTransaction(	conn,
																	getPersistenceManager(),
																	0,
																	transactionDate,
																	objectId,
																	currExchangeRate,
																	currExchangeRate,
																	currencyId,
																	currencyId,
																	paymentDetails,
																	tillId, 
																	0, 
																	internetPaymentNo, 
																	vatIncluded, 
																	vatAmount, 
																	vatPercentage,
																	transactionComplete, 
																	items, 
																	subTotalItems, 
																	subTotalVouchers, 
																	Domain.DISCOUNT_TYPE_PERCENT, 
																	0,
																	null,
																	discountAmount, 
																	discountPercentage,
																	discountSchemeId, 
																	itemsTotal, 
																	deliveryCharge, 
																	total,	
																	netPriceMode,
																	transactionTypeDomainId,
																	sellingBrandId,
																	Integer.valueOf(transactionSubTypeDomainId),
																	null,
																	0,
																	tillId);
		}
		if (debug) ExceptionManager.writeToErrorLog("OrderImportModel.createOrUpdateTransaction:70:pm.getDefaultTillId():" + pm.getDefaultTillId());
		if (debug) ExceptionManager.writeToErrorLog("OrderImportModel.createOrUpdateTransaction:80:pm.getTillId():" + pm.getTillId());
		} finally {
		pm.setDefaultTillId(prevTillId);
		}

		if (debug) ExceptionManager.writeToErrorLog("OrderImportModel.createOrUpdateTransaction:90:pm.getDefaultTillId():" + pm.getDefaultTillId());
		if (debug) ExceptionManager.writeToErrorLog("OrderImportModel.createOrUpdateTransaction:100:pm.getTillId():" + pm.getTillId());

		return newTransactionId;

	}
	
	public float getDeliveryCharge() {
		return deliveryCharge;
	}

	public void setDeliveryCharge(float deliveryCharge) {
		this.deliveryCharge = deliveryCharge;
	}
	
	/**
	 * Unboxes the stored value, so calling it before setDeliveryChargeVat throws
	 * NullPointerException.
	 */
	public float getDeliveryChargeVat() {
		return this.deliveryVat;
	}

	public void setDeliveryChargeVat(float deliveryChargeVat) {
		this.deliveryVat = deliveryChargeVat;
	}

	/**
	 * Base-currency form of calcBasketTotals.
	 */
	@Deprecated
	private Triplet calcBasketTotals() throws SQLException {
		return calcBasketTotals(1.0f);
	}
	/**
	 * Get the basket price totals and write each line's vat amount into the console table.
	 * @return
	 * 		Triplet: 0 - total items
	 * 				 1 - basket total
	 * 				 2 - vat percentage
	 */
	private Triplet calcBasketTotals(float currExchangeRate) throws SQLException {
	    	
		// Walks the rows from last to first and prices each line as unit price rounded to two
		// places times quantity, plus quantity times the wrapping and message prices. It computes
		// VAT in net mode, writes the rounded VAT back into the row and sums quantity, price and
		// VAT. The returned fraction is total VAT over total price. An empty basket gives 0, 0.00
		// and 0.
		boolean debug = false;
        int totalQuantity = 0;
        float totalPrice = 0;
        float totalPriceCurrency = 0;
        float vatPercentage = 0;
        boolean netPriceMode =true;
		float vatAmount = 0;
        for (int row=getConsoleTableModel().getRowCount()-1; row>=0; row--) {
 		
            //qty
        	int quantity = getIntValueAt(row,TransactionManager.COLUMN_ITEMS);

            float unitPrice = getFloatValueAt(row, TransactionManager.COLUMN_UNIT_PRICE);

			int vendorArticleId = getIntValueAt(row, TransactionManager.COLUMN_VENDOR_ARTICLE_ID);	
        	
            // Rounding happens before multiplying: 4.995 rounds to 5.00, then x 3 gives 15.00.
            float salePrice = (new BigDecimal(unitPrice)).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue() * quantity;

            float wrappingPrice = getFloatValueAt(row, TransactionManager.COLUMN_WRAPPING_PRICE);
            float messagePrice 	= getFloatValueAt(row, TransactionManager.COLUMN_MESSAGE_PRICE);
            //add wrapping and message price if present
            float linePrice = salePrice + (quantity * wrappingPrice) + (quantity * messagePrice);

            //price for entire line
            float qtyPrice = linePrice;
            
            if (debug) System.out.println("salePrice: " + salePrice + "    unitPrice: " + unitPrice + "    quantity: " + quantity + "    vendorArticleId: " + vendorArticleId);
            
            //calculate line vat amount
            float qtyPriceCurrency = qtyPrice;
            double vatAmnt = 0;
            int vatCode = getIntValueAt(row, TransactionManager.COLUMN_VAT_CODE);
            float priceToUse = 0;
            if (debug) System.out.println("vatCode: " + vatCode + "  Domain.isZeroVatRate(vatCode): " + Domain.isZeroVatRate(vatCode));
            // When Domain.isZeroVatRate(vatCode) is false, the whole line price is the VAT base;
            // otherwise only the extras are taxed, under Domain.VAT_CODE_T1.
            if (!Domain.isZeroVatRate(vatCode)) {
            	priceToUse = qtyPrice;
            }
            else {
            	// zero-rated article: only wrapping and message are taxed
            	priceToUse = (quantity * wrappingPrice) + (quantity * messagePrice);
            	vatCode = Domain.VAT_CODE_T1;
            }
            
            if (debug) System.out.println("priceToUse: " + priceToUse + "  qtyPrice: " + qtyPrice);
            
            // Lines with no taxable amount skip the calculation and get a VAT amount of 0.00.
            if (priceToUse>0) {
    			Connection conn = getPersistenceManager().getConnection(); 
    			vatAmnt = TransactionManager.calcVat(conn, vendorArticleId, vatCode, priceToUse, netPriceMode, true);
    		}
            if (debug) System.out.println("priceToUse: " + priceToUse + "  qtyPrice: " + qtyPrice);
            
            // Overwrites the VAT amount set by addItem, so the saved lines carry these rounded
            // values.
            getConsoleTableModel().setValueAt(new BigDecimal(vatAmnt).setScale(2, BigDecimal.ROUND_HALF_EVEN), row, TransactionManager.COLUMN_VAT_AMOUNT);
            
            vatAmount+=vatAmnt;

            totalQuantity += quantity;
            totalPrice += qtyPrice;
            totalPriceCurrency += qtyPriceCurrency;
           
        }  
        if (debug) System.out.println("totalPrice: " + totalPriceCurrency + "   vatAmount: " + vatAmount);
        vatPercentage 		= 0;
        Logger.writeToDebugLog("debug.txt", "     1. totalPrice: " + totalPrice + "     netPriceMode: " + netPriceMode + "    vatPercentage: " + vatPercentage);
        // netPriceMode is always true here, so the fraction is VAT over price: lines of 50.00 with
        // 10.00 VAT and 50.00 with 0 VAT give 10 / 100, which is 0.1. A zero total leaves the
        // fraction 0 and avoids dividing by zero.
        if (totalPrice>0) {
        	if (netPriceMode) {
        		vatPercentage 		= vatAmount / totalPrice;
        		Logger.writeToDebugLog("debug.txt", "     a. vatAmount: " + vatAmount + "   totalPrice: " + totalPrice + "   vatPercentage: " + vatPercentage);
        	}
        	else {
        		vatPercentage 		= vatAmount / (totalPrice - vatAmount);
        		Logger.writeToDebugLog("debug.txt", "     b. vatAmount: " + vatAmount + "   totalPrice: " + totalPrice + "   vatPercentage: " + vatPercentage);
        	}
        }
        Logger.writeToDebugLog("debug.txt", "     2. totalPrice: " + totalPrice + "     netPriceMode: " + netPriceMode + "    vatPercentage: " + vatPercentage);
        // Element 1 is rounded to two places; element 2 is the unrounded fraction.
        return (new Triplet(new Integer(totalQuantity), new BigDecimal(totalPriceCurrency).setScale(2, BigDecimal.ROUND_HALF_EVEN), new BigDecimal(vatPercentage)));
    }    
	
	/**
	 * Caches the totals that getBasketTotals returns and rewrites the rows' VAT amounts as a side
	 * effect.
	 */
	private void setBasketTotals(float exchangeRate) throws SQLException {
		this.basketTotals = calcBasketTotals(exchangeRate);
	}
	
	/**
     * Returns the basketTotals.
     * @return Triplet
     * 			0: totalItems
     * 			1: totalPrice
     * 			2: vat percentage
     */
    public Triplet getBasketTotals () {
        // Null until setBasketTotals has run during a save.
        return this.basketTotals;
    }
    
	
}
