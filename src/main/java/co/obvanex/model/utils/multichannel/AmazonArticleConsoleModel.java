/*
 * Keeps an in-memory table of console lines for orders from the Amazon channel, in the shape the
 * website article console uses. The addToConsole overloads fill in missing arguments and pass
 * control down to the longest one. That overload appends a row, writes the code, description,
 * quantity, rounded unit price, ids, gift fields and a zero discount, then derives the line total.
 * The typed cell readers pull values back out, and the total calculation depends on them finding
 * the exact Integer and BigDecimal types written earlier. The article tree root is looked up
 * through the persistence manager's connection and cached.
 */
package co.obvanex.model.utils.multichannel;

import co.obvanex.model.DiscountManager;
import co.obvanex.model.TransactionManager;
import co.obvanex.model.utils.DefaultSortTableModel;
import co.obvanex.model.website.ArticleConsoleModel;
import co.obvanex.model.website.WebDiscountManager;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.TransactionLine;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class AmazonArticleConsoleModel implements ArticleConsoleModel{
	/**
	 * Multiplies every unit price before it is stored; at 1 the stored price equals the argument.
	 */
	private int exchangeRate=1;
	private DefaultSortTableModel consoleTableModel;
	private WebDiscountManager discountManager ;
	private PersistenceManager pm;
	/**
	 * Zero means not yet looked up; getCurrentVendorArticleTreeRoot fills it on first use.
	 */
	private int vendorArticleTreeRoot=0;
	
	public AmazonArticleConsoleModel(PersistenceManager pm){
		this.pm=pm;
		// The discount manager receives this model before buildConsoleTableModel runs, so
		// consoleTableModel is still null while the WebDiscountManager constructor executes.
		this.discountManager = new WebDiscountManager(this);
		buildConsoleTableModel();
	}
	
	public void buildConsoleTableModel(){
	      // Starts with no rows; the headings come from TransactionManager, so the column index
	      // constants used below must match that list.
	      Vector dataRows = new Vector(); 
	      Vector dataHdrs = TransactionManager.createConsoleTableHeadings();
	      this.consoleTableModel = new DefaultSortTableModel(dataRows,dataHdrs);
	}

	
	@Override
	public void addToConsole(int vendorArticleId, float unitPrice,
			String articleCode, String articleDescription,
			boolean resetDiscounts, int vatCodeId, float vatRate,
			int lineTypeId) {
		// Fills the gaps with classification id 0, applyDiscountOnFly false, gift wrap and message
		// type 0 and an empty message, then calls the full overload.
		addToConsole(vendorArticleId, 0, unitPrice, articleCode, articleDescription,
				resetDiscounts, false, vatCodeId, vatRate, lineTypeId,0,0,"");
	}

	@Override
	public void addToConsole(int vendorArticleId, float unitPrice,
			String articleCode, String articleDescription,
			boolean applyDiscountOnFly, int vatCodeId, float vatRate,
			int lineTypeId, boolean resetDiscounts) {

	}


	@Override
	public float calculateSubTotal() {
		return 0;
	}

	@Override
	public float getSubTotalExcludeProductExcludedFromDiscountScheme() {
		return 0;
	}

	@Override
	public ArrayList getArticleSetMembers(int vendorArticleId) {
		return null;
	}

	@Override
	public ArrayList getArticleSets(int vendorArticleId) {
		return null;
	}

	@Override
	public JTable getConsoleTable() {
		return null;
	}

	@Override
	public DefaultTableModel getConsoleTableModel() {
		return consoleTableModel;
	}

	@Override
	public double getCurrentPaymentCurrencyExchangeRate() {
		return 1;
	}

	@Override
	public int getCurrentVendorArticleTreeRoot() {
		
		// Zero doubles as the not-loaded marker, so if the query finds no row the database is
		// queried again on every call.
		if (vendorArticleTreeRoot==0){
			vendorArticleTreeRoot=getAmazonVendorArticleTreeRoot();
		}
		
		return vendorArticleTreeRoot;
	}
	
	private int getAmazonVendorArticleTreeRoot(){
			int result=0;
	   		Statement stmt = null;
	   		ResultSet rs=null;
	        // Joins vendor_article_clsfn to vendor_article to get the vendor_article ids linked
	        // from one fixed vendor_article_id1.
	        String sql="select va.vendor_article_id \n" + 
		"  from vendor_article_clsfn vac,\n" + 
		"       vendor_article va\n" + 
		" where vac.vendor_article_id1 = 2\n" + 
		"   and vac.vendor_article_id2 = va.vendor_article_id";
			try {								
				stmt = pm.getConnection().createStatement();
				rs = stmt.executeQuery(sql);
				// When several rows match, each overwrites result, so the last row returned wins;
				// with no rows, 0 is returned.
				while ( rs.next() ) {
					result=rs.getInt(1);					
				}			
		   } catch (SQLException e) {
			   // A failed query is only printed; the method then returns whatever result held,
			   // which is 0 if nothing was read.
			   e.printStackTrace();
		   } finally {
		   		try {
					if (stmt!=null){
						// Under the JDBC contract, closing the Statement also closes its
						// ResultSet, so rs needs no separate close.
						stmt.close();
						stmt=null;
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
		    }
		return result;
	}

	@Override
	public DiscountManager getDiscountManager() {
		return this.discountManager;
	}



	@Override
	public float getFloatValueAt(int row, int col) {
		  float retVal=0;
		  // Returns 0 for an empty cell or for one holding anything but a BigDecimal, such as the
		  // Float written to the wrapping price column.
		  if ( (getConsoleTableModel().getValueAt(row, col)!=null) &&
			   (getConsoleTableModel().getValueAt(row,col) instanceof BigDecimal)){
			 
			 retVal=((BigDecimal)((getConsoleTableModel().getValueAt(row,col)))).floatValue();
		  }
	      return retVal;
	}

	@Override
	public int getIntValueAt(int row, int col) {
		  int retVal=0;
		  // Only an Integer cell yields a value; anything else reads as 0.
		  if ( (getConsoleTableModel().getValueAt(row, col)!=null) &&
				(getConsoleTableModel().getValueAt(row, col) instanceof Integer)){
			  retVal = (Integer)getConsoleTableModel().getValueAt(row, col);
		  }
	      return retVal;
	}

	@Override
	public PersistenceManager getPersistenceManager() {
		return null;
	}

	@Override
	public String getStringValueAt(int row, int col) {
		  String retVal=null;
		  // Empty or non-String cells give null rather than an empty string.
		  if  ( (getConsoleTableModel().getValueAt(row, col)!=null) &&
				(getConsoleTableModel().getValueAt(row, col) instanceof String)){
			  retVal = (String)getConsoleTableModel().getValueAt(row, col);
		  }
	      return retVal;
	}

	@Override
	public boolean isTransactionSaved() {
		return false;
	}

	@Override
	public void showItemOnCustomerDisplay(String description, int quantity,
			float pricePerUnit) {

	}

	@Override
	public void voidRow(int row) {

	}

	
	public void addToConsole(int vendorArticleId, float unitPrice,
			String articleCode, String articleDescription,
			int vatCodeId, float vatRate, 
			int lineTypeId , int articleGiftWrapTypeId,
			int articleGiftMessageTypeId, 
			String articleGiftMessage){
			// Adds classification id 0 and continues down the overload chain.
			addToConsole (vendorArticleId, 0, unitPrice, articleCode, articleDescription,
					vatCodeId, vatRate,
					lineTypeId , articleGiftWrapTypeId,
					articleGiftMessageTypeId, 
					articleGiftMessage);
	}
	
	public void addToConsole(int vendorArticleId, int vendorArticleClsfnId, float unitPrice,
			String articleCode, String articleDescription,
			int vatCodeId, float vatRate, 
			int lineTypeId , int articleGiftWrapTypeId,
			int articleGiftMessageTypeId, 
			String articleGiftMessage){
			// Passes resetDiscounts true, so this path calls removeAllDiscountRows before adding
			// the line.
			addToConsole (vendorArticleId, vendorArticleClsfnId, unitPrice, articleCode,  articleDescription,
	            	 true, vatCodeId,  vatRate, 
	            	 lineTypeId, articleGiftWrapTypeId,
	            	 articleGiftMessageTypeId, articleGiftMessage); 
	}
	
	public void addToConsole(int vendorArticleId, int vendorArticleClsfnId, float unitPrice,
			String articleCode, String articleDescription,
			boolean resetDiscounts, int vatCodeId, float vatRate, 
			int lineTypeId , int articleGiftWrapTypeId,
			int articleGiftMessageTypeId, 
			String articleGiftMessage){
			// Passes applyDiscountOnFly true into the full overload.
			addToConsole (vendorArticleId, vendorArticleClsfnId, unitPrice, articleCode,  articleDescription,
					resetDiscounts, true, vatCodeId,  vatRate, 
					lineTypeId, articleGiftWrapTypeId,
					articleGiftMessageTypeId, articleGiftMessage);
	}

	/**
	 * Every line gets quantity 1 and sale line type 1000, and the unitPrice argument is stored as
	 * the per-unit price. Columns used: 0 code, 1 description, 2 quantity, 4 unit price, 5 total,
	 * 6 article id, 7 line type, 14 classification id, 16-19 gift wrap and message, 20 discount.
	 */
	public void addToConsole(int vendorArticleId, int vendorArticleClsfnId, float unitPrice,
			String articleCode, String articleDescription,
			boolean resetDiscounts, boolean applyDiscountOnFly, int vatCodeId, float vatRate, 
			int lineTypeId , int articleGiftWrapTypeId,
			int articleGiftMessageTypeId, 
			String articleGiftMessage){
		int itemQuantity=1,itemLineTypeId=TransactionLine.TYPE_SALE; //sale
		float itemPricePerUnit=unitPrice;
		// Runs before the new row is appended.
		if (resetDiscounts){
			discountManager.removeAllDiscountRows();
		}
		int lastConsoleRowIndex=consoleTableModel.getRowCount()-1;
		consoleTableModel.addRow(new Vector());
		// Recomputed after addRow so that the index points at the new row: with 3 rows already
		// present it becomes 3.
		lastConsoleRowIndex=consoleTableModel.getRowCount()-1;
		 //detect and adjust item line return [-ve quantity and/or -ve item price]
		 if ((itemQuantity<0) || (itemPricePerUnit<0)){
			 if (itemQuantity>0){ //returned quantity is negative
				 itemQuantity*=-1; 
			 }
			 if (itemPricePerUnit<0){
				 itemPricePerUnit*=-1;
			 }
			 itemLineTypeId=TransactionLine.TYPE_RETURN ; //line return 
			 //Description override 
			 articleDescription=pm.getDomain().getDescription(TransactionLine.TYPE_RETURN)+": "+articleDescription;
		 }
		 float itemPricePerUnitBase=itemPricePerUnit; 
		 // exchangeRate is an int, so the price is scaled by a whole number and is unchanged at 1.
		 // The stored unit price then goes through new BigDecimal(float) and is rounded to 2
		 // places half-even, so 19.99f, held as 19.9899997..., is stored as 19.99.
		 itemPricePerUnit=itemPricePerUnit*exchangeRate;
		 //article code
		 consoleTableModel.setValueAt(articleCode, lastConsoleRowIndex,TransactionManager.COLUMN_CODE); 
		 //article description
		 consoleTableModel.setValueAt(articleDescription, lastConsoleRowIndex,TransactionManager.COLUMN_DESCRIPTION);
		 //quantity
		 consoleTableModel.setValueAt(new Integer(itemQuantity), lastConsoleRowIndex,TransactionManager.COLUMN_ITEMS);
		 //per unit price
		 consoleTableModel.setValueAt( new BigDecimal(itemPricePerUnit).setScale(2,BigDecimal.ROUND_HALF_EVEN),
				 				       lastConsoleRowIndex,TransactionManager.COLUMN_UNIT_PRICE);
		 consoleTableModel.setValueAt(new Integer(vendorArticleId), lastConsoleRowIndex, TransactionManager.COLUMN_VENDOR_ARTICLE_ID);
		 consoleTableModel.setValueAt(new Integer(vendorArticleClsfnId), lastConsoleRowIndex, TransactionManager.COLUMN_VENDOR_ARTICLE_CLSFN_ID);
		 //line type
		 consoleTableModel.setValueAt(new Integer(itemLineTypeId), lastConsoleRowIndex, TransactionManager.COLUMN_LINE_TYPE);
		 consoleTableModel.setValueAt(new Integer(articleGiftWrapTypeId), lastConsoleRowIndex, TransactionManager.COLUMN_WRAPPING_TYPE_DOMAIN_ID);
		 //gift wrap price
		 consoleTableModel.setValueAt(new Float(0), lastConsoleRowIndex, TransactionManager.COLUMN_WRAPPING_PRICE);
		 consoleTableModel.setValueAt(new Integer(articleGiftMessageTypeId), lastConsoleRowIndex,
				 TransactionManager.COLUMN_MESSAGE_TYPE_DOMAIN_ID);
		 consoleTableModel.setValueAt(articleGiftMessage, lastConsoleRowIndex,
				 TransactionManager.COLUMN_MESSAGE_TEXT);
		 //discount
		 consoleTableModel.setValueAt(new Float(0), lastConsoleRowIndex, TransactionManager.COLUMN_MESSAGE_PRICE);
		 // Must run after the quantity and unit price cells are set, since the total is read back
		 // from them.
		 calculateComputedColumns(lastConsoleRowIndex);
		 lastConsoleRowIndex=consoleTableModel.getRowCount()-1;
	}
	
	//total price = quantity * per unit price
	private void calculateComputedColumns(int row){
		// Reads quantity as an Integer and unit price as a BigDecimal through the typed readers,
		// so a cell of another type counts as 0; 1 × 19.99 gives 19.99 after rounding to 2 places
		// half-even.
		BigDecimal totPrice = new BigDecimal(getIntValueAt(row,TransactionManager.COLUMN_ITEMS)*getFloatValueAt(row,TransactionManager.COLUMN_UNIT_PRICE));
		this.getConsoleTableModel().setValueAt(totPrice.setScale(2,BigDecimal.ROUND_HALF_EVEN),row, TransactionManager.COLUMN_QTY_PRICE);
	}

	
	

	@Override
	public void addToConsole(int vendorArticleId, float unitPrice,
			String articleCode, String articleDescription, int basketIndex,
			boolean applyDiscountOnFly, int vatCodeId, float vatRate,
			int lineTypeId) {
		// not implemented
	}
	
}
