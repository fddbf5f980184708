package co.obvanex.model.website;

import co.obvanex.model.DiscountManager;
import co.obvanex.persistence.PersistenceManager;

import java.util.ArrayList;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Operations a console view needs to add, void and total sale lines, plus access to its table,
 * discount and persistence collaborators.
 */
public interface ArticleConsoleModel {

	void addToConsole(int vendorArticleId, float price, String description, String code, int quantity, 
					  boolean discountable, int vendorArticleMatrixId, float taxRate, int qtyForcePriceVendorArticleMatrixId);
	
	/**
	 * This overload takes discountable before quantity, the reverse of the first overload, so
	 * arguments must be matched by position with care.
	 */
	void addToConsole(int vendorArticleId,
			float price, String description, String code, boolean discountable, int quantity, float taxRate, int vendorArticleMatrixId);
	
	/**
	 * Same arguments as the previous overload, plus a flag for skipping the console refresh.
	 */
	void addToConsole(int vendorArticleId, float price, String description,
			String code, boolean discountable, int quantity, float taxRate, int vendorArticleMatrixId, boolean suppressConsoleRefresh);
	
	void voidRow(int row);
	
	DefaultTableModel getConsoleTableModel();
	JTable getConsoleTable();
	DiscountManager getDiscountManager();
	PersistenceManager getPersistenceManager();

	int getIntValueAt(int rowNumber, int colIndex);
	float getFloatValueAt(int rowNumber, int colIndex);
	String getStringValueAt(int rowNumber, int colIndex);
	float calculateSubTotal();
	float getSubTotalExcludeProductExcludedFromDiscountScheme();
	
	void showItemOnCustomerDisplay(String description, int quantity, float unitPrice);
	
	double getCurrentPaymentCurrencyExchangeRate();
	
	boolean isTransactionSaved();
	int getCurrentVendorArticleTreeRoot();
	
	public ArrayList getArticleSets(int vendorArticleId);
	public ArrayList getArticleSetMembers(int setVendorArticleId);
}
