/*
 * Keeps an in-memory, sortable table of console lines for multichannel orders and supplies the
 * typed cell readers and the discount manager that the console interface asks for. The constructor
 * creates a WebDiscountManager bound to this model, then an empty table whose headings come from
 * TransactionManager. The delegating addToConsole overloads fill in defaults one step at a time
 * and end in the fifteen-argument version. That version appends one row, turns a negative quantity
 * or price into a return line, writes each column, and then derives the quantity total. The vendor
 * article tree root is read from the database on first use and cached in a field.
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

public class MultichannelArticleConsoleModel implements ArticleConsoleModel {

	/**
	 * Backing table for the console, with one row per article line; it is replaced by an empty
	 * table each time buildConsoleTableModel runs.
	 */
	private DefaultSortTableModel consoleTableModel;
	private WebDiscountManager discountManager;
	private PersistenceManager pm;
	/**
	 * Integer multiplier applied to each unit price before it is stored; at 1 the stored price
	 * equals the price passed in.
	 */
	private int exchangeRate=1;
	/**
	 * Cached tree root id; 0 means it has not been found yet, so getCurrentVendorArticleTreeRoot
	 * queries again.
	 */
	private int vendorArticleTreeRoot=0;

	/**
	 *
	 * Creates a new MultichannelArticleConsoleModel object.
	 *
	 * @param pm  the persistence manager
	 */
	public MultichannelArticleConsoleModel(PersistenceManager pm)
	{
		this.pm = pm;
		// The discount manager receives this model before buildConsoleTableModel runs, so
		// consoleTableModel is still null while the manager is being constructed.
		this.discountManager = new WebDiscountManager(this);
		buildConsoleTableModel();
	}
	
	
	
	/**
	 * Discards any existing rows: the new model starts with no data rows and the standard console
	 * headings, and getConsoleTableModel returns it from then on.
	 */
	public void buildConsoleTableModel()
	{
		Vector dataRows = new Vector();
		Vector dataHdrs = TransactionManager.createConsoleTableHeadings();
		this.consoleTableModel = new DefaultSortTableModel(dataRows, dataHdrs);
	}
	
	@Override
	public void addToConsole(int vendorArticleId,
    		float unitPrice,
            String articleCode,
            String articleDescription,
            boolean removeDiscounts,
            int vatCode,
            float vatAmount,
            int articleType){
		
		// Delegates with classification id 0, allowApplyDiscountOnFly false, wrap and message type
		// 0, empty message text, quantity 1 and stock quantity 0. The row's total therefore equals
		// the unit price.
		this.addToConsole(vendorArticleId,
    		0,
    		unitPrice,
            articleCode,
            articleDescription,
            removeDiscounts,
            false,
            vatCode,
            vatAmount,
            articleType,
            0,
            0,
            "",
            1,
            0);
		
		
		
	}

	@Override
	public void addToConsole(int vendorArticleId, float unitPrice,
			String articleCode, String articleDescription, int basketIndex,
			boolean removeDiscounts, int vatCode, float vatAmount,
			int articleType) {
		
		
		

		
	}

	@Override
	public void addToConsole(int vendorArticleId, float unitPrice,
			String articleCode, String articleDescription,
			boolean removeDiscounts, int vatCode, float vatAmount,
			int articleType, boolean isDiscountVoucher) {

		
		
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
	public ArrayList getArticleSetMembers(int setVendorArticleId) {
		return null;
	}
	
	@Override
	public ArrayList getArticleSets(int vaId){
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
		return 1.0;
	}

	@Override
	public int getCurrentVendorArticleTreeRoot() {
		// A lookup that finds no row leaves the field at 0, so the query is repeated on every
		// later call until one returns an id.
		if( vendorArticleTreeRoot == 0){
			vendorArticleTreeRoot = this.getAmazonVendorArticleTreeRoot();
		}
		
		return vendorArticleTreeRoot;
	}
	
	
	/**
	 * Looks up the vendor article classified under vendor article 2.
	 * @return the vendor article id, or 0 if none is found
	 */
	private int getAmazonVendorArticleTreeRoot(){
		// Stays 0 when the query returns no rows or throws.
		int result = 0;
		Statement stmt = null;
		ResultSet rs = null;
		String sql = "select va.vendor_article_id \n" +
				"  from vendor_article_clsfn vac,\n" +
				"       vendor_article va\n" +
				" where vac.vendor_article_id1 = 2\n" +
				"   and vac.vendor_article_id2 = va.vendor_article_id";
		try{
			stmt = pm.getConnection().createStatement();
			rs = stmt.executeQuery(sql);
			// When several rows match, the last one read wins; the query has no ORDER BY, so which
			// row that is depends on the database.
			while(rs.next()){
				result = rs.getInt(1);
			}
		}catch (SQLException e) {
			// The error is only printed; the caller gets 0 and cannot tell a failure from an empty
			// result.
			e.printStackTrace();
		}
		finally{
			// Only the statement is closed here, which under JDBC also closes its result set; the
			// connection obtained from pm is not closed by this method.
			try {
				if (stmt != null){
					stmt.close();
					stmt = null;
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}

	@Override
	public DiscountManager getDiscountManager() {
		return discountManager;
	}

	/**
	 * Any cell that does not hold a BigDecimal reads as 0; for example, the wrapping and message
	 * price cells hold Float objects, so they read as 0 here.
	 */
	@Override
	public float getFloatValueAt(int row, int col) {
		float retVal = 0;
		if (
				(this.getConsoleTableModel().getValueAt(row,col)!=null) &&
				(this.getConsoleTableModel().getValueAt(row,col) instanceof BigDecimal)
		){
			retVal = ((BigDecimal)(this.getConsoleTableModel().getValueAt(row,col))).floatValue();
		}
		return retVal;
	}

	@Override
	public int getIntValueAt(int row, int col) {
		int retVal =0;

		if (
			(this.getConsoleTableModel().getValueAt(row,col)!=null) &&
			(this.getConsoleTableModel().getValueAt(row,col) instanceof Integer)
		){
			retVal = ((Integer)(this.getConsoleTableModel().getValueAt(row,col))).intValue();
		}
		return retVal;
	}

	@Override
	public PersistenceManager getPersistenceManager() {
		return null;
	}

	@Override
	public String getStringValueAt(int row, int col) {
		String retVal = null;
		if (
			(this.getConsoleTableModel().getValueAt(row,col)!=null) &&
			(this.getConsoleTableModel().getValueAt(row,col) instanceof String)
		){
			retVal = (String)(this.getConsoleTableModel().getValueAt(row,col));
		}
		return retVal;
	}

	@Override
	public boolean isTransactionSaved() {
		return false;
	}

	@Override
	public void showItemOnCustomerDisplay(String description, int quantity,
			float unitPrice) {

	}

	@Override
	public void voidRow(int selectedRow) {

	}
	


	/**
	 * Passes classification id 0; the overloads that follow set removeDiscounts and
	 * allowApplyDiscountOnFly to true, so a call through here clears the discount rows first.
	 */
	public void addToConsole(	int vendorArticleId,
	        						float unitPrice,
	        						String articleCode,
	        						String articleDescription,
	        						int vatCode,
	        						float vatAmount,
	        						int articleType,
	        						int wrapTypeId,
	        						int messageTypeId,
	        						String messageText,
	        						int quantity,
	        						int inStaockQuantity )
	{
		this.addToConsole(vendorArticleId,
							0,
							unitPrice,
							articleCode,
							articleDescription,
							vatCode,
							vatAmount,
							articleType,
							wrapTypeId,
							messageTypeId,
							messageText,
							quantity,
							inStaockQuantity);
	}

	/**
	 * Fixes removeDiscounts to true.
	 */
	public void addToConsole(	int vendorArticleId,
								int vendorArticleClsfnId,
								float unitPrice,
								String articleCode,
								String articleDescription,
								int vatCode,
								float vatAmount,
								int articleType,
								int wrapTypeId,
								int messageTypeId,
								String messageText,
								int quantity,
								int inStaockQuantity )
	{
		this.addToConsole(	vendorArticleId,
							vendorArticleClsfnId,
							unitPrice,
							articleCode,
							articleDescription,					
							true,
							vatCode,
							vatAmount,
							articleType,
							wrapTypeId,
							messageTypeId,
							messageText,
							quantity,
							inStaockQuantity);

	}

	
	/**
	 * Fixes allowApplyDiscountOnFly to true and hands over to the overload that writes the row.
	 */
	public void addToConsole(	int vendorArticleId,
    		int vendorArticleClsfnId,
    		float unitPrice,
            String articleCode,
            String articleDescription,
            boolean removeDiscounts,
            int vatCode,
            float vatAmount,
            int articleType,
            int wrapTypeId,
            int messageTypeId,
            String messageText,
            int quantity,
            int inStaockQuantity){
		this.addToConsole(	vendorArticleId,
    		vendorArticleClsfnId,
    		unitPrice,
            articleCode,
            articleDescription,
            removeDiscounts,
            true,
            vatCode,
            vatAmount,
            articleType,
            wrapTypeId,
            messageTypeId,
            messageText,
            quantity,
            inStaockQuantity);
	}

	/**
	 * Writes one console row in this order: optional discount removal, the new row, its cells,
	 * then the derived total. The row is appended at the end, so lastRow is the new row's index.
	 */
	public void addToConsole(	int vendorArticleId,
	        							int vendorArticleClsfnId,
	        							float unitPrice,
	        							String articleCode,
	        							String articleDescription,
	        							boolean removeDiscounts,
	        							boolean allowApplyDiscountOnFly,
	        							int vatCode,
	        							float vatAmount,
	        							int articleType,
	        							int wrapTypeId,
	        							int messageTypeId,
	        							String messageText,
	        							int quantity,
	        							int inStaockQuantity )
	{
		int lineTypeId=TransactionLine.TYPE_SALE;// article line

		// Runs before the new row is appended, so the removal only sees rows that already existed.
		if (removeDiscounts) this.discountManager.removeAllDiscountRows();

		//get last row
		int lastRow = consoleTableModel.getRowCount() - 1;
		// Appended with an empty vector; its cells are filled in below.
		consoleTableModel.addRow(new Vector());

		//and recompute the row numbers
		lastRow = consoleTableModel.getRowCount() - 1;

		//a negative quantity or unit price marks a void line:
		//the quantity is made negative and the unit price positive
		if ((quantity < 0) || (unitPrice < 0)){
			if (quantity > 0){
				quantity = quantity * -1;
			}
			if (unitPrice < 0){
				unitPrice = unitPrice * -1;
			}
			lineTypeId = TransactionLine.TYPE_RETURN;// article void line

			// The return type's domain description followed by ": " is put in front of the article
			// description.
			articleDescription = this.pm.getDomain().getDescription(TransactionLine.TYPE_RETURN) + ": " + articleDescription;
		}

		float calcBaseUnitPrice = unitPrice;
		float calcUnitPrice = unitPrice;
		// Multiplies by exchangeRate; with the field at 1 the price is unchanged.
		calcUnitPrice= calcUnitPrice * this.exchangeRate;
		consoleTableModel.setValueAt(articleCode, lastRow, TransactionManager.COLUMN_CODE);
		consoleTableModel.setValueAt(articleDescription, lastRow, TransactionManager.COLUMN_DESCRIPTION);

		consoleTableModel.setValueAt(new Integer(quantity), lastRow, TransactionManager.COLUMN_ITEMS);
		// new BigDecimal(float) takes the exact binary value, so 19.99f becomes 19.9899997711...,
		// and setScale(2, HALF_EVEN) stores 19.99.
		consoleTableModel.setValueAt(new BigDecimal(calcUnitPrice).setScale(2, BigDecimal.ROUND_HALF_EVEN), lastRow, TransactionManager.COLUMN_UNIT_PRICE);
		consoleTableModel.setValueAt(new Integer(vendorArticleId), lastRow, TransactionManager.COLUMN_VENDOR_ARTICLE_ID);
		consoleTableModel.setValueAt(new Integer(vendorArticleClsfnId), lastRow, TransactionManager.COLUMN_VENDOR_ARTICLE_CLSFN_ID);
		consoleTableModel.setValueAt(new Integer(lineTypeId), lastRow, TransactionManager.COLUMN_LINE_TYPE);
		
		consoleTableModel.setValueAt(new Integer(wrapTypeId), lastRow, TransactionManager.COLUMN_WRAPPING_TYPE_DOMAIN_ID);
		// Wrapping and message prices are stored as Float 0, not as BigDecimal.
		consoleTableModel.setValueAt(new Float(0), lastRow, TransactionManager.COLUMN_WRAPPING_PRICE);
		// *********MESSAGE**************/
		consoleTableModel.setValueAt(new Integer(messageTypeId), lastRow, TransactionManager.COLUMN_MESSAGE_TYPE_DOMAIN_ID);
		consoleTableModel.setValueAt(messageText, lastRow, TransactionManager.COLUMN_MESSAGE_TEXT);

		consoleTableModel.setValueAt(new Float(0), lastRow, TransactionManager.COLUMN_MESSAGE_PRICE);
		consoleTableModel.setValueAt(new Integer(inStaockQuantity), lastRow, TransactionManager.COLUMN_IN_STOCK);

		//compute derived columns
		this.calculateComputedColumns(lastRow);

		lastRow = consoleTableModel.getRowCount() - 1;
	}
	
	/**
	 * Multiplies the stored quantity by the already rounded unit price in float and stores the
	 * product at scale 2. Quantity 3 at 19.99 gives 59.97, and a return line of -2 at 5.00 gives
	 * -10.00.
	 */
	private void calculateComputedColumns(int row){
		// total price = quantity * unit price
		BigDecimal totPrice = new BigDecimal( this.getIntValueAt(row,TransactionManager.COLUMN_ITEMS)* this.getFloatValueAt(row,TransactionManager.COLUMN_UNIT_PRICE));
		this.consoleTableModel.setValueAt(totPrice.setScale(2, BigDecimal.ROUND_HALF_EVEN), row, TransactionManager.COLUMN_QTY_PRICE);
	}
}
