package co.obvanex.model;

import co.obvanex.model.managers.FeatureManager;
import co.obvanex.persistence.ListClassClsfn;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.VendorArticle;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import javax.swing.table.DefaultTableModel;

/**
 * Model helpers for the till console table: they read its rows and post stock movements and
 * line-status changes for a transaction. All methods are static.
 */
public class TransactionManager implements Serializable {
	
    private static final long serialVersionUID = -7710018215864461262L;

    public static final boolean USE_STD_RATE_VAT_ON_ALL_DELIVERY = true;
	
	/**
	 * Column indexes into the console DefaultTableModel. They must match the model's column order,
	 * because every row read here goes through these indexes.
	 */
	public static final int COLUMN_CODE = 0;
	public static final int COLUMN_DESCRIPTION = 1;
	public static final int COLUMN_ITEMS = 2;
	public static final int COLUMN_IN_STOCK = 3;
	public static final int COLUMN_UNIT_PRICE = 4;
	public static final int COLUMN_QTY_PRICE = 5;
	public static final int COLUMN_VENDOR_ARTICLE_ID = 6;
	public static final int COLUMN_LINE_TYPE = 7;
	public static final int COLUMN_PERCENTAGE_DISCOUNT = 8;
	public static final int COLUMN_TRANSACTION_LINE_ID = 9;
	public static final int COLUMN_DISCOUNT_SCHEME_ID = 10;
	public static final int COLUMN_DISCOUNT_SCHEME_VISIBILITY_ID = 11;
	public static final int COLUMN_ITEMS_USED_ON_SCHEME = 12;
	public static final int COLUMN_ITEMS_USED_ON_TRIAL_SCHEME = 13;
	public static final int COLUMN_VENDOR_ARTICLE_CLSFN_ID = 14;
	public static final int COLUMN_BASE_PRICE = 15;
	public static final int COLUMN_WRAPPING_TYPE_DOMAIN_ID = 16;
    public static final int COLUMN_WRAPPING_PRICE = 17;
    public static final int COLUMN_MESSAGE_TYPE_DOMAIN_ID = 18;
    public static final int COLUMN_MESSAGE_TEXT = 19;
    public static final int COLUMN_MESSAGE_PRICE = 20;
    public static final int COLUMN_VAT_CODE = 21;
    public static final int COLUMN_VAT_AMOUNT = 22;
    public static final int COLUMN_ARTICLE_TYPE = 23;
    public static final int COLUMN_DISCOUNT_TYPE_DOMAIN_ID = 24;
    public static final int COLUMN_DISCOUNT_REASON_DOMAIN_ID = 25;
    public static final int COLUMN_DISCOUNT_REASON_DESCRIPTION = 26;
    public static final int COLUMN_MIN_STATUS_ID = 27;
    public static final int COLUMN_STATUS_DESCRIPTION = 28;
    public static final int COLUMN_EXTRAS_INDICATOR = 29; //flag if extras exist for this article/order line
    public static final int COLUMN_ORIG_VENDOR_ARTICLE_ID = 30;
    public static final int COLUMN_BASKET_INDEX = 31; //which article basket does this belong to
    
    public static Boolean isMysql5 = null;
    
    /**
     * A null cell reads as 0. A non-null cell that is not a Number throws ClassCastException.
     */
    public static float getFloatValueAt(DefaultTableModel consoleTableModel, int row, int col) {
    	
    	float retVal = 0;
    	
    	if (((Number)consoleTableModel.getValueAt(row, col)) != null) {
    		retVal = ((Number)consoleTableModel.getValueAt(row, col)).floatValue();
    	}
    	
    	return retVal;
    }
    
    /**
     * A null cell reads as 0, so a row with no vendor article id is later skipped by the "> 0"
     * checks. Fractional values are truncated by intValue().
     */
    public static int getIntValueAt(DefaultTableModel consoleTableModel, int row, int col) {
    	
    	int retVal = 0;
    	
    	if (((Number)consoleTableModel.getValueAt(row, col)) != null) {
    		retVal = ((Number)consoleTableModel.getValueAt(row, col)).intValue();
    	}
    	
    	return retVal;
    }
    
    /**
     * A null cell reads as "". A non-String cell throws ClassCastException.
     */
    public static String getStringValueAt(DefaultTableModel consoleTableModel, int row, int col) {
    	
    	String retVal = "";
    	
    	if ((String)consoleTableModel.getValueAt(row, col) != null) {
    		retVal = (String)consoleTableModel.getValueAt(row, col);
    	}
    	
    	return retVal;
    }
    
	/**
	 * Posts stock movements for every article in the console table. Lines move from status 5910 to
	 * 5920 afterwards. reAddTransactionsStockQty reverses this and passes the negated quantities.
	 */
	public static void deductTransactionsStockQty(PersistenceManager pm,
								         		  int transactionId, 
								         		  DefaultTableModel consoleTableModel,
								         		  Hashtable stockAllocations,
						                          int tillOperatorId) throws SQLException {
		
		boolean debug = false;
		
		int stockMovementId = 0;
		int quantity;
		int vendorArticleId;
		
		if (debug) {
			System.out.println("deductTransactionsStockQty: 10");
		}
		
//		 Establish the quantity of transaction stock for each article
		Hashtable stockDecrementQuantities = new Hashtable();
		
		for (int row = 0; row < consoleTableModel.getRowCount(); row++) {
			
			quantity = getIntValueAt(consoleTableModel, row, COLUMN_ITEMS);
			
			vendorArticleId = getIntValueAt(consoleTableModel, row, COLUMN_VENDOR_ARTICLE_ID);
			
			if (debug) {
				System.out.println("deductTransactionsStockQty: 20: vendorArticleId: " + vendorArticleId + "  quantity: " + quantity);
			}
			
			// Ids of 0 or below, and article id 6, are never summed and never get stock movements.
			if (vendorArticleId > 0 &&
				vendorArticleId != 6) {
				if (stockDecrementQuantities.containsKey(new Integer(vendorArticleId))) {
					int storedQuantity = (Integer)stockDecrementQuantities.get(new Integer(vendorArticleId));
					stockDecrementQuantities.put(new Integer(vendorArticleId), new Integer(storedQuantity + quantity));
					if (debug) {
						System.out.println("deductTransactionsStockQty: 30:  storedQuantity + quantity: " + (storedQuantity + quantity));
					}
				}
	        	else {
	        		stockDecrementQuantities.put(new Integer(vendorArticleId), new Integer(quantity));
	        		if (debug) {
	        			System.out.println("deductTransactionsStockQty: 40");
	        		}
	        	}
			}
			
		}
		
		if (debug) {
			System.out.println("deductTransactionsStockQty: 50: stockDecrementQuantities: " + stockDecrementQuantities);
		}
		
//		 update the quantity of stock appropriate to the way it is allocated for each article
		for (Iterator iter = stockDecrementQuantities.keySet().iterator(); iter.hasNext(); ) {
			
			Object o = iter.next();
			
			if (o != null) {
				
				int decrementQtyOrig = (Integer)stockDecrementQuantities.get(o);
				int vendorArticleIdOrig = (Integer)o;
				
				boolean compoundArticleOwner = false;
				// The compound-owner lookup runs only when the feature allows compound articles.
				// Otherwise it stays false and line statuses are updated without an article
				// filter.
				if (FeatureManager.allowCompoundArticles(pm)) {
					compoundArticleOwner = ListClassClsfn.isCompoundArticleOwner(pm.getConnection(), vendorArticleIdOrig);
				}
				if (debug) {
					System.out.println(">>>compoundArticleOwner1: " + compoundArticleOwner + "   vaId: " + vendorArticleIdOrig);
				}
				
				// The summed quantity is expanded into member article ids with their quantities.
				// The loop below posts per member, not per owner.
				Hashtable<Integer, Float> compoundMembers = getCompoundMembersAndVaIdsForTransaction(pm, vendorArticleIdOrig, decrementQtyOrig);
				
				if (debug) {
					System.out.println(">>>compoundMembers1: " + compoundMembers);
				}
		
				for (Integer integer : compoundMembers.keySet()) {
					
					int vendorArticleId2 = integer;
					
					// The Float quantity is truncated, so 1.5 becomes 1 and 0.9 becomes 0.
					// Truncation to 0 skips the member.
					int decrementQty = compoundMembers.get(vendorArticleId2).intValue();
					
					if (debug) {
						System.out.println("deductTransactionsStockQty: 60: decrementQty: " + decrementQty + "  vendorArticleId: " + vendorArticleId2);
					}
					
					if (decrementQty != 0 &&
						vendorArticleId2 > 0) {
				
						ArrayList al = null;
						
						// The allocation list is looked up by member id first, then by the owner's
						// id. A member with no allocation of its own therefore uses the owner's
						// site split.
						if (stockAllocations.containsKey(new Integer(vendorArticleId2))) {
							al = (ArrayList)stockAllocations.get(new Integer(vendorArticleId2));
						}
						else if (stockAllocations.containsKey(new Integer(vendorArticleIdOrig))) {
							al = (ArrayList)stockAllocations.get(new Integer(vendorArticleIdOrig));
						}
						
						if (debug) {
							System.out.println("deductTransactionsStockQty: 65: al: " + al + "  decrementQty: " + decrementQty);
						}
						
						// With no allocation, the whole quantity is posted against the persistence
						// manager's own site.
						if (al == null ||
							al.size() == 0) {
							
							System.out.println("deductTransactionsStockQty1122a: vendorArticleId: " + vendorArticleId2);
							stockMovementId = 
								VendorArticle.stockQuantityTillMovement(pm.getConnection(),
																		tillOperatorId,
																		vendorArticleId2,
																		decrementQty,
																		pm.getSiteId(),
																		pm.isHostedApplication());
							System.out.println("deductTransactionsStockQty1122a: stockMovementId: " + stockMovementId);
							
						}
						else {
							
							// With an allocation, one movement is posted per entry, using that
							// entry's site and quantity rather than the summed quantity.
							for (int i = 0; i < al.size(); i++) {
								
								Vector vinner = (Vector)al.get(i);
								
								// Each entry is a Vector indexed as 0 site id, 1 quantity, 2
								// transaction line id, 3 (unused here), 4 stock movement id.
								int siteId 			= ((Number)vinner.get(0)).intValue();
								int qty 			= ((Number)vinner.get(1)).intValue();
								int transLineId 	= ((Number)vinner.get(2)).intValue();
								
								int junkId 			= ((Number)vinner.get(3)).intValue();
								
								stockMovementId 	= ((Number)vinner.get(4)).intValue();
								
								System.out.println("deductTransactionsStockQty1122b: vendorArticleId: " + vendorArticleId2 + "   transLineId: " + transLineId);
								
								stockMovementId = 
									VendorArticle.stockQuantityTillMovement(pm.getConnection(),
																			tillOperatorId,
																			vendorArticleId2,
																			qty,
																			siteId,
																			pm.isHostedApplication());
								
								System.out.println("deductTransactionsStockQty1122b: stockMovementId: " + stockMovementId);
								// A movement id is recorded only when it is positive.
								if (stockMovementId > 0) {   
									// remove(4) and then add() put the new id back at index 4 only
									// while the entry has exactly five elements. This updates the
									// caller's allocation table in place.
									vinner.remove(4);
									vinner.add(new Integer(stockMovementId));
									// For a compound owner, the status update is narrowed to the
									// member article's row on that line.
									if (compoundArticleOwner) {
										setTransactionLineStatusStockMovement(pm, transLineId, siteId, stockMovementId, vendorArticleId2);
									}
									else {
										setTransactionLineStatusStockMovement(pm, transLineId, siteId, stockMovementId);
									}
								}
								
							}
						}
						
						if (debug) {
							System.out.println("deductTransactionsStockQty: 70: stockMovementId: " + stockMovementId);
						}
					}
				}
			}
		}
		
		// This runs after every movement has been posted. If any movement throws SQLException,
		// this step is not reached.
		pm.getTransactionLineStatus().changeTransactionLineStatuses(transactionId, 5910, 5920);
		
	}

	/**
	 * Passes -1 as the article id, so no vendor_article_id condition is added.
	 */
	private static void setTransactionLineStatusStockMovement(PersistenceManager pm, int transactionLineId, int siteId, int stockMovementId) throws SQLException {
		
		setTransactionLineStatusStockMovement(pm, transactionLineId, siteId, stockMovementId, -1);
	}
	
	/**
	 * Sets the stock movement id on the status rows of one transaction line at one site. The
	 * filter on vendor_article_id is added only for positive ids. Only int values are concatenated
	 * into the SQL.
	 */
	private static void setTransactionLineStatusStockMovement(PersistenceManager pm, int transactionLineId, int siteId, int stockMovementId, int vendorArticleId) throws SQLException {
		
		String sql = "update transaction_line_status set stock_movement_id = " + stockMovementId +
				     " where transaction_line_id = " + transactionLineId + 
				     " and site_id = " + siteId;
		
		if (vendorArticleId > 0) {
			sql += " and vendor_article_id = " + vendorArticleId;
		}
		
		Statement stmt = null;
		
		try {
			
			stmt = pm.getConnection().createStatement();
			stmt.executeUpdate(sql);
		}
		catch (SQLException sqle) {
			// The exception is rethrown unchanged. The finally block still closes the statement.
			throw sqle;
		}
		finally {
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	/**
	 * Reverses deductTransactionsStockQty. The order of expanding and summing differs from there:
	 * each row is expanded into compound members first, and then member quantities are summed.
	 */
	public static void reAddTransactionsStockQty(PersistenceManager pm,
	         									 int transactionId, 
	         									 DefaultTableModel consoleTableModel,
	         									 Hashtable stockAllocations,
						                         int tillOperatorId) throws SQLException {
		
	    int stockMovementId = 0;
	    int quantityOrig;
	    int vendorArticleIdOrig;
		
		boolean debug = false;
	
//		 Establish the quantity of transaction stock for each article
		Hashtable stockIncrementQuantities = new Hashtable();
		
		for (int row = 0; row < consoleTableModel.getRowCount(); row++) {
		
			quantityOrig = getIntValueAt(consoleTableModel, row, COLUMN_ITEMS);
			
			vendorArticleIdOrig = getIntValueAt(consoleTableModel, row, COLUMN_VENDOR_ARTICLE_ID);
			
			// Rows with a null or 0 article id still go through the expansion. Their ids are
			// dropped by the check below.
			Hashtable<Integer, Float> compoundMembers = getCompoundMembersAndVaIdsForTransaction(pm, vendorArticleIdOrig, quantityOrig);
			
			// The Float quantity is truncated here as well, before it is summed.
			for (Integer integer : compoundMembers.keySet()) {
				
				int vendorArticleId = integer;
				
				int quantity = compoundMembers.get(vendorArticleId).intValue();
				
				if (vendorArticleId > 0 &&
					vendorArticleId != 6) {
					if (stockIncrementQuantities.containsKey(new Integer(vendorArticleId))) {
						int storedQuantity = (Integer)stockIncrementQuantities.get(new Integer(vendorArticleId));
						stockIncrementQuantities.put(new Integer(vendorArticleId), new Integer(storedQuantity + quantity));
					}
					else {
						stockIncrementQuantities.put(new Integer(vendorArticleId), new Integer(quantity));
					}
				}
				
			}
			
		}
		
		// update the quantity of stock appropriate to the way it is allocated for each article
		for (Iterator iter = stockIncrementQuantities.keySet().iterator(); iter.hasNext(); ) {
			
			Object o = iter.next();
			
			if (o != null) {
				
				int incrementQty = (Integer)stockIncrementQuantities.get(o);
				int vendorArticleId = (Integer)o;
				// The quantity is negated so the movement undoes the deduction. For example, 3
				// items deducted as 3 are re-added as -3.
				incrementQty *= -1;
			
				if (incrementQty != 0 &&
					vendorArticleId > 0) {
					
					ArrayList al = null;
					
					// Unlike the deduction, there is no fallback to the owner's allocation; only
					// the member's own id is looked up.
					if (stockAllocations.containsKey(new Integer(vendorArticleId))) {
						al = (ArrayList)stockAllocations.get(new Integer(vendorArticleId));
					}
					
					if (al == null ||
						al.size() == 0) {
						stockMovementId = 
							VendorArticle.stockQuantityTillMovement(pm.getConnection(),
																	tillOperatorId,
																	vendorArticleId,
																	incrementQty,
																	pm.getSiteId(),
																	pm.isHostedApplication());
					}
					else {
						
						// Each allocation entry's quantity is negated and posted to that entry's
						// site. The stored movement ids and line statuses are left as they are.
						for (int i = 0; i < al.size(); i++) {
							
							Vector vinner = (Vector)al.get(i);
							
							int siteId = ((Number)vinner.get(0)).intValue();
							int qty = ((Number)vinner.get(1)).intValue();
							qty *= -1;
							stockMovementId = 
								VendorArticle.stockQuantityTillMovement(pm.getConnection(),
																		tillOperatorId,
																		vendorArticleId,
																		qty,
																		siteId,
																		pm.isHostedApplication());
						}
					}
				}
			}
		}
		
		// Lines in 5920, 5930 and 5940 are all returned to 5910, the status the deduction starts
		// from.
		pm.getTransactionLineStatus().changeTransactionLineStatuses(transactionId, 5920, 5910);
		
		pm.getTransactionLineStatus().changeTransactionLineStatuses(transactionId, 5930, 5910);
		
		pm.getTransactionLineStatus().changeTransactionLineStatuses(transactionId, 5940, 5910);
		
	}
	
	/**
	 * Delegates with no transaction subtype and a default till id of 0.
	 */
	public static int saveTransaction(Connection conn, 
							  		  PersistenceManager pm, 
                                      int transId, 
                                      Date dateToday,
                                      int customerId,
                                      double paymentExchangeRate,
                                      double changeExchangeRate,
                                      int changeCurrencyId,
                                      int paymentCurrencyId,
                                      Vector paymentDetails,
                                      int tillId,
                                      int tillOperatorId,
                                      int internetPaymentNo,
                                      boolean vatIncluded,
                                      float vatDue,
                                      float vatPercentage,
                                      boolean isTransactionComplete,
                                      int numItems,
                                      float itemsSubTotal,
                                      float vouchersSubTotal,
                                      int discountTypeDomainId,
                                      int discountReasonDomainId,
                                      String discountReasonDesc,
                                      float discountAmount,
                                      int discountPercentage,
                                      int discountSchemeId,
                                      float itemsTotal,
                                      float currencyDeliveryChargeAmount,
                                      float totalAmountDue,
                                      boolean nettPriceMode,
                                      int transactionType,
                                      int sellingBrandDomainId) throws Exception {
	
		return saveTransaction(conn, pm, transId, dateToday, customerId, paymentExchangeRate, changeExchangeRate,
								changeCurrencyId, paymentCurrencyId, paymentDetails, tillId, tillOperatorId, internetPaymentNo,
								vatIncluded, vatDue, vatPercentage, isTransactionComplete, numItems,
			                    itemsSubTotal, vouchersSubTotal, discountTypeDomainId,discountReasonDomainId,discountReasonDesc,
			                    discountAmount, discountPercentage, discountSchemeId, itemsTotal, currencyDeliveryChargeAmount, totalAmountDue,
			                    nettPriceMode, transactionType, sellingBrandDomainId, null, 0);
	}

	/**
	 * Delegates with no payment card description.
	 */
	public static int saveTransaction(Connection conn, 
									  PersistenceManager pm, 
                                      int transId, 
                                      Date dateToday,
                                      int customerId,
                                      double paymentExchangeRate,
                                      double changeExchangeRate,
                                      int changeCurrencyId,
                                      int paymentCurrencyId,
                                      Vector paymentDetails,
                                      int tillId,
                                      int tillOperatorId,
                                      int internetPaymentNo,
                                      boolean vatIncluded,
                                      float vatDue,
                                      float vatPercentage,
                                      boolean isTransactionComplete,
                                      int numItems,
                                      float itemsSubTotal,
                                      float vouchersSubTotal,
                                      int discountTypeDomainId,
                                      int discountReasonDomainId,
                                      String discountReasonDesc,
                                      float discountAmount,
                                      int discountPercentage,
                                      int discountSchemeId,
                                      float itemsTotal,
                                      float currencyDeliveryChargeAmount,
                                      float totalAmountDue,
                                      boolean nettPriceMode,
                                      int transactionType,
                                      int sellingBrandDomainId,
                                      Integer transactionSubType,
                                      int defaultTillId) throws Exception {
		
		return saveTransaction(conn, pm, transId, dateToday, customerId, paymentExchangeRate, changeExchangeRate,
				changeCurrencyId, paymentCurrencyId, paymentDetails, tillId, tillOperatorId, internetPaymentNo,
				vatIncluded, vatDue, vatPercentage, isTransactionComplete, numItems,
	            itemsSubTotal, vouchersSubTotal, discountTypeDomainId,discountReasonDomainId,discountReasonDesc,
	            discountAmount, discountPercentage, discountSchemeId, itemsTotal, currencyDeliveryChargeAmount, totalAmountDue,
	            nettPriceMode, transactionType, sellingBrandDomainId, transactionSubType, null, defaultTillId);
		
	}
	
		/**
		 * Delegates with 0 as the final argument.
		 */
		public static int saveTransaction(Connection conn, 
							  		  PersistenceManager pm, 
                                      int transId, 
                                      Date dateToday,
                                      int customerId,
                                      double paymentExchangeRate,
                                      double changeExchangeRate,
                                      int changeCurrencyId,
                                      int paymentCurrencyId,
                                      Vector paymentDetails,
                                      int tillId,
                                      int tillOperatorId,
                                      int internetPaymentNo,
                                      boolean vatIncluded,
                                      float vatDue,
                                      float vatPercentage,
                                      boolean isTransactionComplete,
                                      int numItems,
                                      float itemsSubTotal,
                                      float vouchersSubTotal,
                                      int discountTypeDomainId,
                                      int discountReasonDomainId,
                                      String discountReasonDesc,
                                      float discountAmount,
                                      int discountPercentage,
                                      int discountSchemeId,
                                      float itemsTotal,
                                      float currencyDeliveryChargeAmount,
                                      float totalAmountDue,
                                      boolean nettPriceMode,
                                      int transactionType,
                                      int sellingBrandDomainId,
                                      Integer transactionSubType,
                                      String paymentCardDescription) throws Exception {
		
		return saveTransaction(conn, pm, transId, dateToday, customerId, paymentExchangeRate, changeExchangeRate,
								changeCurrencyId, paymentCurrencyId, paymentDetails, tillId, tillOperatorId, internetPaymentNo,
								vatIncluded, vatDue, vatPercentage, isTransactionComplete, numItems,
			                    itemsSubTotal, vouchersSubTotal, discountTypeDomainId,discountReasonDomainId,discountReasonDesc,
			                    discountAmount, discountPercentage, discountSchemeId, itemsTotal, currencyDeliveryChargeAmount,
			                    totalAmountDue, nettPriceMode, transactionType, sellingBrandDomainId, transactionSubType,
			                    paymentCardDescription, 0);
		
	}
	
}
