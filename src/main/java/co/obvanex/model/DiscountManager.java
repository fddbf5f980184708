/*
 * Declares discount operations on indexed rows: checks for discount, voucher and receipt-visible
 * rows, float price helpers, and restoring discounts by a silent sale id, with or without a
 * caller's Connection.
 */
package co.obvanex.model;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

public interface DiscountManager {

	float getQtyPriceIncludingDiscountsSoFar(int i) throws SQLException ;

	void restoreDiscounts(Integer silentSaleId) throws Exception;

	void restoreDiscounts(Connection conn ,Integer silentSaleId) throws Exception;
	
	boolean isDiscountRow(int row);
	
	boolean isVoucherRow(int row);
	
	Hashtable getVisibleSchemesThatOccurOnEveryItem() throws SQLException;

	boolean isDiscountSchemeVisibleOnReceipt(int row) throws SQLException;
	float addToPriceDiscountSchemesNotVisibleOnReceipt(int i,float price) throws SQLException;
	

}
