/*
 * Declares what a sales console model provides: adding article lines, voiding rows, typed reads of
 * the Swing table behind the console, subtotals, and access to its discount and persistence
 * managers, customer display, exchange rate and article set lookups.
 */
package co.obvanex.model.website;

import co.obvanex.model.DiscountManager;
import co.obvanex.persistence.PersistenceManager;

import java.util.ArrayList;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public interface ArticleConsoleModel {

	/**
	 * Fullest form of the adder, and the only one that takes a basket index; the two shorter
	 * overloads below omit it.
	 */
	void addToConsole(int vendorArticleId, float unitPrice, String articleCode, String articleDescription, int basketIndex, 
					  boolean removeDiscounts, int vatCode, float vatAmount, int articleType);
	
	/**
	 * The first overload without basketIndex.
	 */
	void addToConsole(int vendorArticleId,
			float unitPrice, String articleCode, String articleDescription, boolean removeDiscounts, int vatCode, float vatAmount, int articleType);
	
	/**
	 * Same arguments as the previous overload, plus a flag marking the line as a discount voucher.
	 */
	void addToConsole(int vendorArticleId, float unitPrice, String articleCode,
			String articleDescription, boolean removeDiscounts, int vatCode, float vatAmount, int articleType, boolean isDiscountVoucher);
	
	void voidRow(int row);
	
	DefaultTableModel getConsoleTableModel();
	JTable getConsoleTable();
	DiscountManager getDiscountManager();
	PersistenceManager getPersistenceManager();

	/**
	 * Typed reads of a single console cell, addressed by row and column.
	 */
	int getIntValueAt(int rowNumber, int colIndex);
	float getFloatValueAt(int rowNumber, int colIndex);
	String getStringValueAt(int rowNumber, int colIndex);
	float calculateSubTotal();
	float getSubTotalExcludeProductExcludedFromDiscountScheme();
	
	void showItemOnCustomerDisplay(String description, int quantity, float unitPrice);
	
	double getCurrentPaymentCurrencyExchangeRate();
	
	boolean isTransactionSaved();
	int getCurrentVendorArticleTreeRoot();
	
	/**
	 * Both return a raw ArrayList, so this contract does not fix the element type.
	 */
	public ArrayList getArticleSets(int vendorArticleId);
	public ArrayList getArticleSetMembers(int setVendorArticleId);
}
