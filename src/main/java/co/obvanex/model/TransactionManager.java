/*
 * Turns the till's console table, a DefaultTableModel whose cells are addressed through the
 * COLUMN_ constants, into saved transaction data and back again. It also derives the money, VAT,
 * stock and delivery figures that go with that data. A save runs in a fixed order: saveTransaction
 * writes the header and its payment rows, then saveTransactionLines reads that header back,
 * deletes and re-inserts the lines with shares of the received amount and VAT, writes the new line
 * ids into the table and relinks stock allocations. openTransaction goes the other way and appends
 * rows in the same column layout. deductTransactionsStockQty and reAddTransactionsStockQty post
 * stock movements per vendor article, expanding compound articles into their members. The print
 * methods render the table as receipt or hospitality lines, and getDeliveryCharge, calcVat and
 * calcDeliveryVat supply charges and tax, with all state passed in by the caller.
 */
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
import co.obvanex.model.utils.helpers.NumberHelper;
import co.obvanex.persistence.TransactionPayment;
import co.obvanex.persistence.Till;
import co.obvanex.persistence.PaymentType;
import java.math.BigDecimal;
import java.sql.Timestamp;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.website.utils.Logger;
import co.obvanex.persistence.Domain;
import co.obvanex.persistence.DiscountScheme;
import co.obvanex.persistence.TransactionLine;
import java.util.HashMap;
import co.obvanex.model.utils.helpers.HTMLHelper;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.persistence.TransactionLineDiscount;
import co.obvanex.persistence.Customer;
import co.obvanex.persistence.Transaction;
import co.obvanex.persistence.TransactionLineStatus;
import java.text.SimpleDateFormat;
import javax.swing.JButton;
import co.obvanex.drivers.EscPoSPrinter;
import co.obvanex.drivers.PoSCommPort;
import co.obvanex.model.utils.PdfTicket;
import co.obvanex.model.webservice.Product;
import co.obvanex.model.website.ArticleConsoleModel;
import co.obvanex.model.website.WebSite;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.GregorianCalendar;
import java.util.TooManyListenersException;
import javax.comm.PortInUseException;
import javax.comm.UnsupportedCommOperationException;
import co.obvanex.drivers.HospitalityJavaPosPrinterWithoutCashDrawer;
import co.obvanex.drivers.JavaPosPrinter;
import co.obvanex.model.utils.helpers.JustifyString;
import co.obvanex.model.website.ShoppingBasket;
import jpos.JposException;
import co.obvanex.persistence.Article;

/**
 * Model helpers for the till console table: they read its rows and post stock movements and
 * line-status changes for a transaction. All methods are static.
 *
 * Static helpers for saving transaction lines and splitting VAT between items and delivery.
 */
public class TransactionManager implements Serializable {

	
    private static final long serialVersionUID = -7710018215864461262L;

    public static final boolean USE_STD_RATE_VAT_ON_ALL_DELIVERY = true;
	
	/**
	 * Column indexes into a console table row. They must match the header order in
	 * createConsoleTableHeadings and the row vectors built by openTransaction and
	 * createConsoleTableSimpleDataRow, because every reader in this class indexes rows by these
	 * numbers alone. Index 0 holds the article code, or the voucher code for voucher rows.
	 */
	public static final int COLUMN_CODE = 0;
	public static final int COLUMN_DESCRIPTION = 1;
	/**
	 * Signed item count. Negative values mark return rows, which
	 * actionDistributedAmountForEachLine saves in a separate first pass and
	 * getReturnsTableModelDataRows collects.
	 */
	public static final int COLUMN_ITEMS = 2;
	public static final int COLUMN_IN_STOCK = 3;
	public static final int COLUMN_UNIT_PRICE = 4;
	public static final int COLUMN_QTY_PRICE = 5;
	/**
	 * A value of 0 or less (a null cell reads as 0) marks a row without an article, such as a
	 * discount row. The stock, delivery and ticket loops skip these rows.
	 */
	public static final int COLUMN_VENDOR_ARTICLE_ID = 6;
	public static final int COLUMN_LINE_TYPE = 7;
	public static final int COLUMN_PERCENTAGE_DISCOUNT = 8;
	/**
	 * Holds the persisted transaction_line id. saveTransactionLines overwrites it with the id of
	 * the newly inserted line, and print groups wrapping and message extras by it.
	 */
	public static final int COLUMN_TRANSACTION_LINE_ID = 9;
	public static final int COLUMN_DISCOUNT_SCHEME_ID = 10;
	public static final int COLUMN_DISCOUNT_SCHEME_VISIBILITY_ID = 11;
	public static final int COLUMN_ITEMS_USED_ON_SCHEME = 12;
	public static final int COLUMN_ITEMS_USED_ON_TRIAL_SCHEME = 13;
	public static final int COLUMN_VENDOR_ARTICLE_CLSFN_ID = 14;
	/**
	 * Unit price before any exchange rate is applied. openTransaction fills it with unit_price
	 * divided by the rate, and the line writer uses it as the value of a new voucher.
	 */
	public static final int COLUMN_BASE_PRICE = 15;
	public static final int COLUMN_WRAPPING_TYPE_DOMAIN_ID = 16;
    public static final int COLUMN_WRAPPING_PRICE = 17;
    public static final int COLUMN_MESSAGE_TYPE_DOMAIN_ID = 18;
    public static final int COLUMN_MESSAGE_TEXT = 19;
    public static final int COLUMN_MESSAGE_PRICE = 20;
    /**
     * VAT code domain id. actionDistributedAmountForEachLine uses it to find the last VAT-able row
     * and to price each line's VAT through calcVat.
     */
    public static final int COLUMN_VAT_CODE = 21;
    public static final int COLUMN_VAT_AMOUNT = 22;
    public static final int COLUMN_ARTICLE_TYPE = 23;
    public static final int COLUMN_DISCOUNT_TYPE_DOMAIN_ID = 24;
    public static final int COLUMN_DISCOUNT_REASON_DOMAIN_ID = 25;
    public static final int COLUMN_DISCOUNT_REASON_DESCRIPTION = 26;
    /**
     * Filled by openTransaction with the line status id, or 0 for hotkeys and for tables loaded
     * without a till panel.
     */
    public static final int COLUMN_MIN_STATUS_ID = 27;
    public static final int COLUMN_STATUS_DESCRIPTION = 28;
    public static final int COLUMN_EXTRAS_INDICATOR = 29; //flag if extras exist for this article/order line
    public static final int COLUMN_ORIG_VENDOR_ARTICLE_ID = 30;
    public static final int COLUMN_BASKET_INDEX = 31; //which article basket does this belong to
    
    public static Boolean isMysql5 = null;
    
    /**
     * Returns the cell as a float, or 0 when the cell is null, so empty numeric cells count as
     * zero in all the totals here. A non-numeric cell, such as a String, throws ClassCastException
     * on the cast.
     */
    public static float getFloatValueAt(DefaultTableModel consoleTableModel, int row, int col) {
    	
    	float retVal = 0;
    	
    	if (((Number)consoleTableModel.getValueAt(row, col)) != null) {
    		retVal = ((Number)consoleTableModel.getValueAt(row, col)).floatValue();
    	}
    	
    	return retVal;
    }
    
    /**
     * Same as getFloatValueAt but truncates through intValue, so a BigDecimal of 2.7 gives 2. A
     * null cell gives 0, which callers rely on to treat a missing vendor article id as no article.
     */
    public static int getIntValueAt(DefaultTableModel consoleTableModel, int row, int col) {
    	
    	int retVal = 0;
    	
    	if (((Number)consoleTableModel.getValueAt(row, col)) != null) {
    		retVal = ((Number)consoleTableModel.getValueAt(row, col)).intValue();
    	}
    	
    	return retVal;
    }
    
    /**
     * Returns an empty string for a null cell, so callers can trim or test prefixes without null
     * checks. A cell that is not a String throws ClassCastException.
     */
    public static String getStringValueAt(DefaultTableModel consoleTableModel, int row, int col) {
    	
    	String retVal = "";
    	
    	if ((String)consoleTableModel.getValueAt(row, col) != null) {
    		retVal = (String)consoleTableModel.getValueAt(row, col);
    	}
    	
    	return retVal;
    }
    
	/**
	 * Posts till stock movements that take the table's quantities out of stock, then asks for the
	 * transaction's line statuses to move from stock-allocated to picked. stockAllocations maps a
	 * vendor article id to an ArrayList of Vectors laid out as site id, quantity, line id, status
	 * and stock movement id. When an entry exists the movement follows it site by site and the new
	 * movement id is written back into element 4; otherwise the whole quantity moves at the
	 * persistence manager's own site.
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
		
		// Rows of the same vendor article are merged first. For example, rows of 3 and 2 for
		// article 42 give one entry 42 -> 5, and a return row of -1 for the same article lowers
		// that to 4.
		for (int row = 0; row < consoleTableModel.getRowCount(); row++) {
			
			quantity = getIntValueAt(consoleTableModel, row, COLUMN_ITEMS);
			
			vendorArticleId = getIntValueAt(consoleTableModel, row, COLUMN_VENDOR_ARTICLE_ID);
			
			if (debug) {
				System.out.println("deductTransactionsStockQty: 20: vendorArticleId: " + vendorArticleId + "  quantity: " + quantity);
			}
			
			// The default voucher article is left out because it is not a stocked item.
			if (vendorArticleId > 0 &&
				vendorArticleId != VendorArticle.DEFAULT_VOUCHER_ID) {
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
				// The owner test only runs when the compound article feature is on. Its result
				// later decides whether the line status update is narrowed to the member's vendor
				// article.
				if (FeatureManager.allowCompoundArticles(pm)) {
					compoundArticleOwner = ListClassClsfn.isCompoundArticleOwner(pm.getConnection(), vendorArticleIdOrig);
				}
				if (debug) {
					System.out.println(">>>compoundArticleOwner1: " + compoundArticleOwner + "   vaId: " + vendorArticleIdOrig);
				}
				
				// Expands the merged quantity into member vendor articles. A plain article comes
				// back as one entry of itself, while a compound owner with members at 2 and 1 per
				// unit, sold 3 times, gives entries of 6 and 3.
				Hashtable<Integer, Float> compoundMembers = getCompoundMembersAndVaIdsForTransaction(pm, vendorArticleIdOrig, decrementQtyOrig);
				
				if (debug) {
					System.out.println(">>>compoundMembers1: " + compoundMembers);
				}
		
				for (Integer integer : compoundMembers.keySet()) {
					
					int vendorArticleId2 = integer;
					
					// Member quantities are floats and are truncated here, so a computed 1.5 posts
					// as 1.
					int decrementQty = compoundMembers.get(vendorArticleId2).intValue();
					
					if (debug) {
						System.out.println("deductTransactionsStockQty: 60: decrementQty: " + decrementQty + "  vendorArticleId: " + vendorArticleId2);
					}
					
					if (decrementQty != 0 &&
						vendorArticleId2 > 0) {
				
						ArrayList al = null;
						
						// A member's own allocations are preferred. Otherwise the owner's
						// allocations are used, so stock allocated against a compound article
						// still drives a movement for each of its members.
						if (stockAllocations.containsKey(new Integer(vendorArticleId2))) {
							al = (ArrayList)stockAllocations.get(new Integer(vendorArticleId2));
						}
						else if (stockAllocations.containsKey(new Integer(vendorArticleIdOrig))) {
							al = (ArrayList)stockAllocations.get(new Integer(vendorArticleIdOrig));
						}
						
						if (debug) {
							System.out.println("deductTransactionsStockQty: 65: al: " + al + "  decrementQty: " + decrementQty);
						}
						
						// With no allocation list, or an empty one, the full quantity moves in one
						// call at the persistence manager's site. No line status is linked on this
						// path, because there is no line id to link it to.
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
							
							// Each allocation entry moves its own quantity at its own site, so the
							// allocations, not decrementQty, decide how much leaves each site.
							for (int i = 0; i < al.size(); i++) {
								
								Vector vinner = (Vector)al.get(i);
								
								// The casts assume the fixed element order of an allocation entry.
								// A different layout throws ClassCastException or
								// ArrayIndexOutOfBoundsException here.
								int siteId 			= ((Number)vinner.get(0)).intValue();
								int qty 			= ((Number)vinner.get(1)).intValue();
								int transLineId 	= ((Number)vinner.get(2)).intValue();
								
								int status 			= ((Number)vinner.get(3)).intValue();
								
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
								// Only a positive id counts as a posted movement. Removing element
								// 4 and appending keeps the new id at index 4 only while it is the
								// last element of the entry; the status row for the line and site
								// is then linked to it.
								if (stockMovementId > 0) {   
									vinner.remove(4);
									vinner.add(new Integer(stockMovementId));
									// For a compound owner the status update also filters on the
									// member's vendor article id, so only that member's status row
									// for the line and site is changed.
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
		
		// Runs once after all articles, even when no movement was posted.
		pm.getTransactionLineStatus().changeTransactionLineStatuses(transactionId, TransactionLineStatus.TYPE_STOCK_ALLOCATED, TransactionLineStatus.TYPE_PICKED);
		
	}

	/**
	 * Passes -1 as the vendor article, which leaves the vendor_article_id condition out of the
	 * update.
	 */
	private static void setTransactionLineStatusStockMovement(PersistenceManager pm, int transactionLineId, int siteId, int stockMovementId) throws SQLException {
		
		setTransactionLineStatusStockMovement(pm, transactionLineId, siteId, stockMovementId, -1);
	}
	
	/**
	 * Sets stock_movement_id on the transaction_line_status rows for one line and site, with the
	 * SQL built by concatenating int values. A vendor article condition is added only for a
	 * positive id. The statement is closed in finally, and an SQLException is rethrown unchanged.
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
			throw sqle;
		}
		finally {
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	/**
	 * Reverses deductTransactionsStockQty: it sums quantities per vendor article, negates them,
	 * and posts movements that put the stock back. It then returns picked, packed and despatched
	 * line statuses to stock-allocated. Unlike the deduct path, compound expansion happens for
	 * each row before summing, and only an article's own allocation entry is consulted.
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
			
			// Because expansion happens per row, the members of several compound rows, and plain
			// rows of the same vendor article, all add into one entry. For example, a member sold
			// alone once and inside a compound twice sums to 3.
			Hashtable<Integer, Float> compoundMembers = getCompoundMembersAndVaIdsForTransaction(pm, vendorArticleIdOrig, quantityOrig);
			
			for (Integer integer : compoundMembers.keySet()) {
				
				int vendorArticleId = integer;
				
				int quantity = compoundMembers.get(vendorArticleId).intValue();
				
				if (vendorArticleId > 0 &&
					vendorArticleId != VendorArticle.DEFAULT_VOUCHER_ID) {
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
				// Negating turns the sold quantity into a returning movement. For example, 5 sold
				// becomes -5, the opposite sign of what the deduct path sends for the same table.
				incrementQty *= -1;
			
				if (incrementQty != 0 &&
					vendorArticleId > 0) {
					
					ArrayList al = null;
					
					// There is no fallback to the compound owner's allocations here, unlike the
					// deduct path.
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
						
						// Each allocation entry's quantity is negated and posted at its own site.
						// The entries and the status rows are not updated on this path.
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
		
		// The three status changes run in this order and unconditionally, so any line that had
		// reached picked, packed or despatched ends up stock-allocated.
		pm.getTransactionLineStatus().changeTransactionLineStatuses(transactionId, TransactionLineStatus.TYPE_PICKED, TransactionLineStatus.TYPE_STOCK_ALLOCATED);
		
		pm.getTransactionLineStatus().changeTransactionLineStatuses(transactionId, TransactionLineStatus.TYPE_PACKED, TransactionLineStatus.TYPE_STOCK_ALLOCATED);
		
		pm.getTransactionLineStatus().changeTransactionLineStatuses(transactionId, TransactionLineStatus.TYPE_DESPATCHED, TransactionLineStatus.TYPE_STOCK_ALLOCATED);
		
	}
	
	/**
	 * Shortest overload. It forwards with no transaction sub type and a trailing 0, and like every
	 * other overload it ends in the full version that takes a default till id.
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
	 * Forwards with a null card description to the longer overloads.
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
		 * Overload with a card description. It forwards with 0 in the last int position.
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

	/**
	 * Saves a single transaction
	 * @param conn a connection to the database
	 * @param pm used for persistence of current transaction
	 * @param transId the id of the transaction
	 * @param dateToday the transaction date
	 * @param paymentExchangeRate the exchange rate used to calculate the total amount at time of sale
	 * @param changeExchangeRate the exchange rate used to calculate the change given
	 * @param changeCurrencyId the currency used for giving change
	 * @param paymentCurrencyId the currency id the payment was taken in
	 * @param paymentDetails the payment rows, as built by addPayment
	 * @param tillId the id of the till/cash register the order was paid in
	 * @param tillOperatorId the id of the operator/staff member on the till at the time the order was paid
	 * @param internetPaymentNo the number used for the payment on the internet
	 * @param vatIncluded whether the vat was included in the stored price
	 * @param vatDue the vat due
	 * @param vatPercentage the vat percentage on this transaction
	 * @param isTransactionComplete whether the whole order was paid for
	 * @param numItems the number of items on the order
	 * @param itemsSubTotal the subtotal for the items
	 * @param vouchersSubTotal the subtotal for the vouchers sold
	 * @param discountTypeDomainId the discount type id
	 * @param discountReasonDomainId the id of the reason for the discount
	 * @param discountPercentage the discount percentage on this transaction
	 * @param discountAmount the discount amount
	 * @param totalAmountDue the amount due for the order before payment
	 * @param nettPriceMode whether we are in nett price mode
	 * @param transactionType the type of transaction
	 * @param transactionSubType the subtype of transaction - put null if not applicable
	 * @param paymentCardDescription if card payment this is the description of the card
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
			float totalAmountDue, boolean nettPriceMode, 
			int transactionType,
			int sellingBrandDomainId, Integer transactionSubType,
			String paymentCardDescription, int shoppingBasketVoucherId) throws Exception {
		// Passes 0 for the trailing ints, so any change payment goes to the persistence manager's
		// default till.
		return saveTransaction(conn, pm, transId, dateToday, customerId, paymentExchangeRate,
				changeExchangeRate, changeCurrencyId, paymentCurrencyId, paymentDetails,
				tillId, tillOperatorId, internetPaymentNo, vatIncluded, vatDue, vatPercentage,
				isTransactionComplete, numItems, itemsSubTotal, vouchersSubTotal, discountTypeDomainId,
				discountReasonDomainId, discountReasonDesc, discountAmount, discountPercentage,
				discountSchemeId, itemsTotal, currencyDeliveryChargeAmount, totalAmountDue, nettPriceMode,
				transactionType, sellingBrandDomainId, transactionSubType, paymentCardDescription, 0, 0);
	}
	
	/**
	 * Saves a single transaction
	 * @param conn a connection to the database
	 * @param pm used for persistence of current transaction
	 * @param transId the id of the transaction
	 * @param dateToday the transaction date
	 * @param paymentExchangeRate the exchange rate used to calculate the total amount at time of sale
	 * @param changeExchangeRate the exchange rate used to calculate the change given
	 * @param changeCurrencyId the currency used for giving change
	 * @param paymentCurrencyId the currency id the payment was taken in
	 * @param paymentDetails the payment rows, as built by addPayment
	 * @param tillId the id of the till/cash register the order was paid in
	 * @param tillOperatorId the id of the operator/staff member on the till at the time the order was paid
	 * @param internetPaymentNo the number used for the payment on the internet
	 * @param vatIncluded whether the vat was included in the stored price
	 * @param vatDue the vat due
	 * @param vatPercentage the vat percentage on this transaction
	 * @param isTransactionComplete whether the whole order was paid for
	 * @param numItems the number of items on the order
	 * @param itemsSubTotal the subtotal for the items
	 * @param vouchersSubTotal the subtotal for the vouchers sold
	 * @param discountTypeDomainId the discount type id
	 * @param discountReasonDomainId the id of the reason for the discount
	 * @param discountPercentage the discount percentage on this transaction
	 * @param discountAmount the discount amount
	 * @param totalAmountDue the amount due for the order before payment
	 * @param nettPriceMode whether we are in nett price mode
	 * @param transactionType the type of transaction
	 * @param transactionSubType the subtype of transaction - put null if not applicable
	 * @param paymentCardDescription if card payment this is the description of the card
	 * @param defaultTillId till used for the change payment; when not positive the default till is used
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
			float totalAmountDue, boolean nettPriceMode, 
			int transactionType,
			int sellingBrandDomainId, Integer transactionSubType,
			String paymentCardDescription, int shoppingBasketVoucherId, int defaultTillId) throws Exception {
		// Writes or updates the transaction header from the given totals, saves each payment row,
		// and may add a cash row for change handed back; it returns the transaction id used.
		// Header figures are rounded half-even to two places through BigDecimal before being
		// stored as floats. saveTransactionLines later reads these stored values back, so this
		// must run first.
		int returnTransId = transId;
		
		float totalPaymentReceived = 0;
		float changeGiven = 0;
		float changeGivenDefaultCurrency = 0;
		
		// remove any existing payments of type 5 for this transaction
		Statement stmt = null;
		// Payment rows with type id 5 for this transaction are deleted before anything is written,
		// so each save writes them afresh. Other rows carry their own payment ids into
		// savePayment.
		try {
			stmt = conn.createStatement();
			String sql = "delete from transaction_payment where transaction_id = " + transId 
				+ " and payment_type_id = " + 5;
			stmt.executeUpdate(sql);
		}
		finally {
			// The statement is closed even when the delete fails. The exception then propagates,
			// and no header is written.
			if (null!=stmt) stmt.close();
		}
		
		// First pass over the payment rows: the tendered amounts are summed in the payment
		// currency through getCurrencyTenderedAmount.
		for( int i=0; i<paymentDetails.size(); i++ ) {
			Vector paymentLine = (Vector)paymentDetails.get(i);
			
			totalPaymentReceived += getCurrencyTenderedAmount(paymentLine, paymentExchangeRate, paymentCurrencyId);
			
			// Only the last row's amount due is taken as the change: index 2 in the payment
			// currency and index 9 in the default currency.
			if( i == paymentDetails.size()-1) {
				changeGiven =  ((BigDecimal)paymentLine.get(2)).floatValue();
                changeGivenDefaultCurrency = ((BigDecimal) paymentLine.get(9)).floatValue();
			}
		}

		// The total is received plus change, and change is negative when money is handed back. For
		// example, 50.00 received with -12.50 change gives 37.50, and dividing by a rate of 1.25
		// gives 30.00 in the default currency.
		float transactionTotal = new BigDecimal(totalPaymentReceived+changeGiven).setScale(2,BigDecimal.ROUND_HALF_EVEN).floatValue();
		float transactionTotalDefaultCurrency =  new BigDecimal(transactionTotal/paymentExchangeRate).setScale(2,BigDecimal.ROUND_HALF_EVEN).floatValue();

		// When VAT is not included, vatDue is stored as given. When it is included, vatDue is
		// converted to the default currency by dividing by the payment exchange rate.
		float vatAmount = 0;
		if( !vatIncluded ) {
			vatAmount = vatDue;
		} else {
			vatAmount = new BigDecimal(vatDue/paymentExchangeRate).setScale(2,BigDecimal.ROUND_HALF_EVEN).floatValue();
		}

		// subTotal is items plus vouchers minus discount, each rounded first. For example, 100.00
		// + 20.00 - 5.00 = 115.00.
		float subTotal = new BigDecimal(itemsSubTotal).setScale(2,BigDecimal.ROUND_HALF_EVEN)
			.add(new BigDecimal(vouchersSubTotal).setScale(2,BigDecimal.ROUND_HALF_EVEN)
				.subtract(new BigDecimal(discountAmount).setScale(2,BigDecimal.ROUND_HALF_EVEN))
				).setScale(2,BigDecimal.ROUND_HALF_EVEN).floatValue();
		
		// The total adds the rounded delivery charge, for example 115.00 + 4.95 = 119.95.
		float total = new BigDecimal(subTotal).setScale(2,BigDecimal.ROUND_HALF_EVEN)
			.add(new BigDecimal(currencyDeliveryChargeAmount).setScale(2,BigDecimal.ROUND_HALF_EVEN))
				.setScale(2,BigDecimal.ROUND_HALF_EVEN).floatValue();

		// An id of 0 inserts a new header and takes its generated id. Any other id updates that
		// header and keeps the id.
		if( transId == 0 ) {
			returnTransId = pm.getTransaction().add(conn,
					dateToday,
					customerId,
					numItems,
					itemsSubTotal,
					discountTypeDomainId,
					discountReasonDomainId,
					discountReasonDesc,
					discountPercentage,
					discountSchemeId,
					discountAmount,
					vouchersSubTotal,
					subTotal,
					total,
					totalPaymentReceived,
					changeGiven,
					transactionType,
					paymentCurrencyId,
					paymentExchangeRate,
					transactionTotal,
					transactionTotalDefaultCurrency,
					new BigDecimal(currencyDeliveryChargeAmount).setScale(2,BigDecimal.ROUND_HALF_EVEN).floatValue(),
							tillId, tillOperatorId, internetPaymentNo, vatAmount,nettPriceMode, transactionSubType, sellingBrandDomainId);
		} else {
			// The update passes fewer fields than the insert: till id, internet payment number and
			// selling brand are not rewritten on an existing header.
			pm.getTransaction().update(conn,
					transId,
					dateToday,
					customerId,
					numItems,
					itemsSubTotal,
					discountTypeDomainId,
					discountReasonDomainId,
					discountReasonDesc,
					discountPercentage,
					discountSchemeId,
					discountAmount,
					vouchersSubTotal,
					subTotal,
					total,
					totalPaymentReceived,
					changeGiven,
					transactionType,
					paymentCurrencyId,
					paymentExchangeRate,
					transactionTotal,
					transactionTotalDefaultCurrency,
					new BigDecimal(currencyDeliveryChargeAmount).setScale(2,BigDecimal.ROUND_HALF_EVEN).floatValue(),
					vatAmount, nettPriceMode, tillOperatorId, transactionSubType);
			returnTransId = transId;
		}

		// A change row is due only when change is negative and the amount due is not negative. On
		// a return (totalAmountDue < 0) no extra cash row is written.
		boolean changePaymentToBeAdded = false;
		boolean isReturn = totalAmountDue<0;
		if( changeGiven < 0 && !isReturn ) {
				changePaymentToBeAdded = true;
		}
		boolean notFullyPaid = !isTransactionComplete;
		boolean hadOnAccountPayment = false;
		
		// VAT in the default currency still waiting to be assigned. Each savePayment call takes
		// its row's share off this amount and returns what is left, so the last row can take the
		// remainder.
		BigDecimal reducingVatDefaultCurrency =  new BigDecimal(vatDue/paymentExchangeRate).setScale(2,BigDecimal.ROUND_HALF_EVEN);
		for(int i=0; i<paymentDetails.size(); i++) {
			Vector paymentLine = (Vector)paymentDetails.get(i);
			// The row is read in the layout built by addPayment. A row holding other types at
			// these indexes throws ClassCastException.
			int paymentType = ((Integer)paymentLine.get(0)).intValue();
			float amountTendered = ((BigDecimal)paymentLine.get(1)).floatValue();
			float amountDue = ((BigDecimal)paymentLine.get(2)).floatValue();
			int voucherId = ((Integer)paymentLine.get(3)).intValue();
			int currencyAmountTenderedCurrencyId = ((Integer)paymentLine.get(4)).intValue();
			float currencyTenderedAmount = ((BigDecimal)paymentLine.get(5)).floatValue();
			double currencyAmountTenderedExchangeRate = ((BigDecimal)paymentLine.get(6)).doubleValue();
			int transPaymentId = ((Integer)paymentLine.get(10)).intValue();
			// On-account rows are always saved as new rows with id 0. Their presence also stops
			// the change row from being added after the loop.
			if( paymentType == PaymentType.PAYMENT_TYPE_ON_ACCOUNT ) {
				hadOnAccountPayment = true;
				transPaymentId = 0;
			}
			
			// Uses the row's own date when index 11 holds a Date, and the transaction date
			// otherwise.
			Date paymentDate = null;
			if( paymentLine.get(11) != null && paymentLine.get(11) instanceof Date ) {
				paymentDate = (Date)paymentLine.get(11);
			}
			
			if( paymentDate == null ) {
				paymentDate = dateToday;
			}
			
			// rows may lack the card type description column
			String cardTypeDescription = null;
			try {
				// A row of exactly 12 elements passes the size check but has no index 12. The
				// resulting ArrayIndexOutOfBoundsException is caught, and the description stays
				// null.
				if (paymentLine.size()>11) {
					if( paymentLine.get(12) != null 
							&& (paymentLine.get(12) instanceof String) ) {
						cardTypeDescription = (String)paymentLine.get(12);
					}
				}
			}
			catch (ArrayIndexOutOfBoundsException e) {
				
			}
			
			// Every row is saved with the transaction's payment exchange rate as its display rate,
			// not with the row's own rate at index 6.
			double displayExchangeRate = paymentExchangeRate;
			boolean lastRow = (i == paymentDetails.size()-1);
			// The remaining VAT is threaded through the rows: each call returns what is left for
			// the next row.
			reducingVatDefaultCurrency = savePayment(conn,
					pm,
					paymentDate,
					paymentCurrencyId, vatPercentage,
					returnTransId, changePaymentToBeAdded, notFullyPaid,
					reducingVatDefaultCurrency, paymentType, amountTendered,
					amountDue, voucherId,
					currencyAmountTenderedCurrencyId,
					currencyTenderedAmount,
					currencyAmountTenderedExchangeRate,
					transPaymentId,
					displayExchangeRate,
					customerId,
					tillId, lastRow,
					cardTypeDescription, transactionType);
		}
		
		// The change is written as a cash row in the change currency. A change rate of exactly 1.0
		// uses the default-currency change as the currency amount; otherwise the amount is change
		// / payment rate * change rate, for example -12.50 / 1.25 * 1.10 = -11.00. The VAT left
		// over from the payment rows goes on this row.
		if( changePaymentToBeAdded && !hadOnAccountPayment ) {
			float currencyAmountTendered = 0;
			if (changeExchangeRate == 1.0) {
				currencyAmountTendered = changeGivenDefaultCurrency;
			}
			else {
				currencyAmountTendered =
					new BigDecimal(changeGiven/paymentExchangeRate*changeExchangeRate)
						.setScale(2,BigDecimal.ROUND_HALF_EVEN).floatValue();
			}
			// The till is defaultTillId when it is positive, and the persistence manager's default
			// till otherwise; a null default till there would throw NullPointerException on
			// unboxing.
			TransactionPayment.add(conn, returnTransId, PaymentType.PAYMENT_TYPE_CASH, 
					changeGivenDefaultCurrency, 0,
					changeCurrencyId, 
					changeExchangeRate, currencyAmountTendered,
					changeCurrencyId, changeExchangeRate,
					reducingVatDefaultCurrency.floatValue(), defaultTillId > 0 ? defaultTillId : pm.getDefaultTillId().intValue());
		}
		
		
		return returnTransId;
	}
	
	/**
	 * Passes 0 as the transaction type, which then takes part in the loyalty points test in the
	 * full version.
	 */
	private static BigDecimal savePayment(Connection conn, PersistenceManager pm, Date dateToday,
			int paymentCurrencyId, float vatPercentage, int returnTransId,
			boolean changePaymentToBeAdded, boolean notFullyPaid, BigDecimal vatDefaultCurrency,
			int paymentType, float amountTendered, float amountDue, int voucherId,
			int currencyAmountTenderedCurrencyId, float currencyTenderedAmount,
			double currencyAmountTenderedExchangeRate, int transPaymentId,
			double displayExchangeRate, int customerId, int transactionTillId,
			boolean lastRow, String cardTypeDescription) throws Exception, SQLException {
		return savePayment(conn, pm, dateToday,
				paymentCurrencyId, vatPercentage, returnTransId,
				changePaymentToBeAdded, notFullyPaid, vatDefaultCurrency,
				paymentType, amountTendered,
				amountDue, voucherId, currencyAmountTenderedCurrencyId,
				currencyTenderedAmount, currencyAmountTenderedExchangeRate,
				transPaymentId, displayExchangeRate, customerId,
				transactionTillId, lastRow, cardTypeDescription, 0);
	}
	
	/**
	 * Saves one payment row and returns the VAT still to be assigned. With a non-zero rate, the
	 * last row of a fully paid transaction with no change row to follow takes the whole remainder.
	 * Any other row has its VAT back-calculated from the tendered amount, and that VAT is
	 * subtracted from the remainder.
	 */
	private static BigDecimal savePayment(Connection conn, PersistenceManager pm, Date dateToday,
			int paymentCurrencyId, float vatPercentage, int returnTransId,
			boolean changePaymentToBeAdded, boolean notFullyPaid, BigDecimal vatDefaultCurrency,
			int paymentType, float amountTendered, float amountDue, int voucherId,
			int currencyAmountTenderedCurrencyId, float currencyTenderedAmount,
			double currencyAmountTenderedExchangeRate, int transPaymentId,
			double displayExchangeRate, int customerId, int transactionTillId, boolean lastRow,
			String cardTypeDescription, int transactionType) throws Exception, SQLException {
		float vatDefCurr = 0;
		if( vatPercentage != 0 ) {
			if( lastRow && !changePaymentToBeAdded && !notFullyPaid ) {
				vatDefCurr = new BigDecimal(vatDefaultCurrency.floatValue()).setScale(2,BigDecimal.ROUND_HALF_EVEN).floatValue();
			} else {
				// vatPercentage is a fraction here, so 0.2 gives a reverseFactor of 120. A 60.00
				// payment then carries 60 - 60/120*100 = 10.00 of VAT.
				float reverseFactor = 100 + vatPercentage * 100;
				float vatCalc = amountTendered - ((amountTendered/reverseFactor) * 100);
				vatDefCurr = new BigDecimal(vatCalc).setScale(2,BigDecimal.ROUND_HALF_EVEN).floatValue();
				vatDefaultCurrency = vatDefaultCurrency.subtract(new BigDecimal(vatDefCurr).setScale(2,BigDecimal.ROUND_HALF_EVEN)).setScale(2,BigDecimal.ROUND_HALF_EVEN);
			}
		}
		// Payments go to the default till, or to WEBSITE_TILL_ID when there is none. A negative
		// amount on a website-till transaction stays on the website till.
		Integer tillTempId = pm.getDefaultTillId();
		int tillId = tillTempId==null?Till.WEBSITE_TILL_ID:tillTempId.intValue();
		if( tillId != transactionTillId && transactionTillId == Till.WEBSITE_TILL_ID && amountTendered < 0 ) {
			tillId = transactionTillId;
		}
		// A positive incoming id means the row already exists. It is captured here because the add
		// call replaces transPaymentId with the id it returns.
		boolean doUpdate = transPaymentId > 0;
		
		transPaymentId = TransactionPayment.add(conn, transPaymentId, returnTransId, dateToday, paymentType, 
				amountTendered,
				amountDue, 
				paymentCurrencyId, 
				displayExchangeRate, currencyTenderedAmount,
				currencyAmountTenderedCurrencyId, currencyAmountTenderedExchangeRate, vatDefCurr, tillId, cardTypeDescription);
		// Loyalty points are added only for new cash, cheque or charge rows of a non-purchase
		// transaction that has a customer. The value is the tendered amount plus any negative
		// amount due, so 50.00 tendered with -12.50 due gives 37.50, while a due of 0 or more adds
		// nothing.
		if( transactionType != Transaction.TYPE_STANDARD_PURCHASE
				&& customerId > 0 && !doUpdate
				&& (paymentType == PaymentType.PAYMENT_TYPE_CASH || paymentType == PaymentType.PAYMENT_TYPE_CHEQUE || paymentType == PaymentType.PAYMENT_TYPE_CHARGE) ) {
			
			pm.getCustomerSite().incrementLoyaltyPoints(conn,
					customerId,
					pm.getDefaultSiteId(),
					NumberHelper.roundMonetaryValue(
							NumberHelper.roundMonetaryValue(amountTendered)
							+(amountDue<0?NumberHelper.roundMonetaryValue(amountDue):0)));
			
		}
		// The voucher update runs for every row, whatever its voucher id.
		pm.getVoucher().update(conn, voucherId, transPaymentId, dateToday);
		return vatDefaultCurrency;
	}
	
	/**
	 * Row layout read by saveTransaction: 0 type, 1 tendered in default currency, 2 amount due in
	 * payment currency, 3 voucher id, 4 tendered currency id, 5 amount in that currency, 6 its
	 * rate, 7 due currency id, 8 its rate, 9 amount due in default currency, 10 payment id, 11
	 * date, 12 card description. The row is also appended to paymentDetails.
	 */
	public static Vector addPayment(Vector paymentDetails,
			int paymentType,
			float tenderedAmount,
			float currencyAmountDue, int amountDueCurrencyId,
			double amountDueExchangeRate,
			int voucherId,
			int currencyTenderedAmountCurrencyId,
			float currencyTenderedAmount,
			double currencyTenderedAmountExchangeRate, int transactionPaymentId, Date paymentDate, String cardTypeDescription) {
		// Amount due converted to the default currency and stored at index 9. For example, 25.00
		// at a rate of 1.25 gives 20.00.
		float amountDue = (float) (currencyAmountDue / amountDueExchangeRate);
		Vector paymentRow = new Vector();
		paymentRow.add(new Integer(paymentType));
		paymentRow.add(new BigDecimal(tenderedAmount).setScale(2,BigDecimal.ROUND_HALF_EVEN));
		paymentRow.add(new BigDecimal(currencyAmountDue).setScale(2,BigDecimal.ROUND_HALF_EVEN));
		paymentRow.add(new Integer(voucherId));
		paymentRow.add(new Integer(currencyTenderedAmountCurrencyId));
		paymentRow.add(new BigDecimal(currencyTenderedAmount).setScale(2,BigDecimal.ROUND_HALF_EVEN));
		// The exchange rates at indexes 6 and 8 are stored as unrounded BigDecimals, unlike the
		// amounts.
		paymentRow.add(new BigDecimal(currencyTenderedAmountExchangeRate));
		paymentRow.add(new Integer(amountDueCurrencyId));
		paymentRow.add(new BigDecimal(amountDueExchangeRate));
		paymentRow.add(new BigDecimal(amountDue).setScale(2,BigDecimal.ROUND_HALF_EVEN));
		paymentRow.add(new Integer(transactionPaymentId));
		paymentRow.add( paymentDate );
		// A null description, or the literal text "null", is stored as an empty string, so index
		// 12 always holds a String.
		paymentRow.add( cardTypeDescription != null && !cardTypeDescription.equals("null")? cardTypeDescription : "");
		// The same Vector is appended and returned, so later changes through the returned
		// reference show up in paymentDetails.
		paymentDetails.add(paymentRow);
		return paymentRow;
	}
	
	/**
	 * If the currency id for this line matches the overall display
	 * currency id then the amount as tendered in that currency is used.
	 * Otherwise the default currency amount is converted using the
	 * display exchange rate.
	 * @param paymentRow
	 * @param displayExchangeRate
	 * @param displayCurrencyId
	 * @return the amount rounded to two decimal places
	 */
	
	public static float getCurrencyTenderedAmount(Vector paymentRow,
			double displayExchangeRate, int displayCurrencyId) {
		
		float tenderedAmount = ((BigDecimal) paymentRow.get(1)).floatValue(); 
		//amount in default currency
		
		float currencyTenderedAmount = ((BigDecimal) paymentRow.get(5)).floatValue(); 
		//amount as was put in (i.e. in selected tendered amount currency)
		
		float amountToDeduct = 0;
		int currencyId = ((Integer) paymentRow.get(4)).intValue();

		// A row tendered in the display currency returns its own amount, for example 30.00. A row
		// tendered in another currency with 24.00 in the default currency returns 24.00 * 1.25 =
		// 30.00 at a display rate of 1.25.
		if (currencyId == displayCurrencyId)
			amountToDeduct = currencyTenderedAmount;
		else
			amountToDeduct = (float) (tenderedAmount * displayExchangeRate);

		return new BigDecimal(amountToDeduct).setScale(2,
				BigDecimal.ROUND_HALF_EVEN).floatValue();
	}

	/**
	 * Saves all transaction lines for the current sales transaction,
	 * using the current time as the transaction date
	 * @param conn connection
	 * @param pm persistence manager
	 * @param consoleTableModel
	 * @param discountManager
	 * @param transactionId id of the transaction
	 * @param autoDeductStockQty whether to deduct stock
	 * @param applyCurrency whether currency needs to be converted
	 * @param stockAllocations lookup for the earlier generated allocation of a line id
	 * @param tillOperatorId signed in operator id
	 * @param forceIgnoreAddStockAllocations required to force the use of stock allocations even if type is add waste, transfers etc to ensure that transaction line
	 * updates with correct allocations
	 */
	public static boolean saveTransactionLines(Connection conn, PersistenceManager pm,
			DefaultTableModel consoleTableModel, DiscountManager discountManager, int transactionId, boolean autoDeductStockQty,
			boolean applyCurrency, Hashtable stockAllocations, int tillOperatorId, boolean forceIgnoreAddStockAllocations) throws Exception {
		
		// Every line saved by this call shares the same timestamp, and the full version is called
		// with forceUpdateNotInsert set to false.
		Timestamp transactionDate = new Timestamp(System.currentTimeMillis());
		return 
			saveTransactionLines(conn, pm, consoleTableModel, discountManager, transactionId,
					autoDeductStockQty, applyCurrency, stockAllocations, tillOperatorId, 
					forceIgnoreAddStockAllocations, transactionDate, false); 
	}

    /**
     * Rebuilds all lines of a transaction from the console table. It deletes the existing lines
     * and reads the saved header, so saveTransaction must have run first. It splits delivery VAT
     * off the header VAT, hands the item share of the payment and VAT out over the lines, and
     * inserts the lines and their discounts. Finally it writes the new line ids into the table,
     * relinks allocations and serial numbers, and updates allocation statuses. The return value is
     * true when a multi-unit voucher row was split.
     */
    public static boolean saveTransactionLines(Connection conn, PersistenceManager pm, DefaultTableModel consoleTableModel,
                                               DiscountManager discountManager,
                                               int transactionId,
                                               boolean autoDeductStockQty, boolean applyCurrency,
                                               Hashtable stockAllocations, int tillOperatorId,
                                               boolean forceIgnoreAddStockAllocations,
                                               Timestamp transactionDate, boolean forceUpdateNotInsert) throws Exception {
        boolean debug = false;
        String debugLogFile = pm.getHeavyweightTransferableAttribute() + "debug.txt";
        
        ExceptionManager.writeToAuditLog("saveTransactionLines 10");
        boolean redrawRequired = false;

        // Any connection that is not using the Firebird driver counts as hosted. Serial number
        // relinking and allocation saving below run only when not hosted.
        boolean isHosted = !PersistenceManager.isUsingFirebirdDriver(conn);

        Hashtable stockDecrementQuantities = new Hashtable(); // key: vendorArticle.vendor_article_id value: total cumulative quantity of items either added or removed

        ExceptionManager.writeToAuditLog("saveTransactionLines 20");
        // serial numbers. Re-attach any serial numbers if possible
        HashMap serialNos = new HashMap();
        // Records each non-discount row's current line id by row index before the lines are
        // replaced; a null id is stored as well.
        for (int row = 0; row < consoleTableModel.getRowCount(); row++) {
            if (discountManager.isDiscountRow(row)) {
                continue;
            }
            serialNos.put(new Integer(row), (Integer)consoleTableModel.getValueAt(row, COLUMN_TRANSACTION_LINE_ID));
        }

        ExceptionManager.writeToAuditLog("saveTransactionLines 30");
        // get existing transaction lines
        Pair pair = null;
        Hashtable<Integer, Integer> currentDespatchCount = new Hashtable();
        Hashtable<Integer, Integer> transLinePrevStockMoveIds = new Hashtable(); 
        // The first element is read below as the quantity already despatched per vendor article
        // id. The second is handed to the line writer.
        pair = TransactionLine.deleteForTransaction(conn, transactionId, isHosted); // note, the only thing being deleted here is transaction lines WITHIN the database. Other tables will need to be tidied up using transaction_line_id
        currentDespatchCount = (Hashtable)pair.get(0);
        transLinePrevStockMoveIds = (Hashtable)pair.get(1);
        ExceptionManager.writeToAuditLog("saveTransactionLines 40");

        int numItems = 0;
        // Counts the non-discount rows, return rows included. The line writer compares this count
        // with the lines allocated so far to decide when to hand out the remainder.
        for (int row = 0; row < consoleTableModel.getRowCount(); row++) {
            if (discountManager.isDiscountRow(row)) {
                continue;
            }
            numItems++;
        }

        ExceptionManager.writeToAuditLog("saveTransactionLines 50");
        // All totals below come from the stored header, not from the table.
        Hashtable transactionRow = pm.getTransaction().getRow(conn, transactionId);

        String aliasPrefix = new StringBuilder().append(pm.getTransaction().getAlias()).append(".").toString();

        ExceptionManager.writeToAuditLog("saveTransactionLines 60");

        // Amounts read here are rounded half-up to two places, unlike the half-even rounding used
        // when the header was written.
        float exchangeRate = ((Number)transactionRow.get(aliasPrefix + "exchange_rate")).floatValue();
        float subTotal = new BigDecimal(((Number)transactionRow.get(aliasPrefix +"sub_total")).floatValue()).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
        float transactionDiscountAmount = new BigDecimal(((Number)transactionRow.get(aliasPrefix + "discount_amount")).floatValue()).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
        float vatAmount = new BigDecimal(((Number)transactionRow.get(aliasPrefix + "vat")).floatValue()).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
        // Unrounded VAT, used only to derive the effective VAT rates.
        float absoluteVatAmount = new BigDecimal(((Number)transactionRow.get(aliasPrefix + "vat")).floatValue()).floatValue();        
        int nettPriceMode = ((Number)transactionRow.get(aliasPrefix + "nett_price_mode")).intValue();
        float totalTransactionAmount = new BigDecimal(((Number)transactionRow.get(aliasPrefix + "total")).floatValue()).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
        float totalTransactionAmountDefaultCurrency = new BigDecimal(totalTransactionAmount / exchangeRate).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
        float totalPaymentReceived = new BigDecimal(((Number)transactionRow.get(aliasPrefix + "total_payment_received")).floatValue()).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
        float paymentOutstanding = new BigDecimal(((Number)transactionRow.get(aliasPrefix + "change_given")).floatValue()).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();

        // For example, 100.00 received with -20.00 outstanding leaves 80.00 received.
        if (paymentOutstanding < 0) {
            // payment outstanding is a negative number, so adding it will in reality subtract its value
            totalPaymentReceived += new BigDecimal(paymentOutstanding).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
        }

        ExceptionManager.writeToAuditLog("saveTransactionLines 70");

        // Default-currency payment received, derived by dividing by the header's exchange rate
        // after the outstanding amount is taken off.
        float totalPaymentReceivedDefaultCurrency = new BigDecimal(totalPaymentReceived / exchangeRate).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
        float deliveryCharge = new BigDecimal(((Number)transactionRow.get(aliasPrefix + "delivery_charge")).floatValue()).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();

        float deliveryChargeDefaultCurrency = new BigDecimal(deliveryCharge / exchangeRate).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();

        float vatPercentageIncludingDelievery = 0;

        Logger.writeToDebugLog(debugLogFile, "     totalTransactionAmount: " + totalTransactionAmount);
        Logger.writeToDebugLog(debugLogFile, "     absoluteVatAmount: " + absoluteVatAmount);
        Logger.writeToDebugLog(debugLogFile, "     nettPriceMode: " + nettPriceMode);

        // Effective VAT rate over the whole total, delivery included, as a fraction.
        vatPercentageIncludingDelievery = calcVatPercentage(totalTransactionAmount, absoluteVatAmount, nettPriceMode);

        Logger.writeToDebugLog(debugLogFile, "     vatPercentageIncludingDelievery: " + vatPercentageIncludingDelievery);

        float vatAmountDefaultCurrency = new BigDecimal(vatAmount / exchangeRate).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();

        // In nett mode the stored total excludes VAT, so the header VAT is added to get the gross
        // divisor.
        float divisor = totalTransactionAmount + (nettPriceMode == 1 ? vatAmount : 0);

        float deliveryChargeReceived = 0;
        
        // Delivery received is the delivery charge times the paid fraction. For example, 5.00 of
        // delivery with 60.00 paid on 120.00 gives 2.50. A zero divisor or a non-positive total
        // leaves it at 0.
        if (divisor != 0) deliveryChargeReceived = deliveryCharge * (totalTransactionAmount > 0 ? totalPaymentReceived / divisor : 0);

        ExceptionManager.writeToAuditLog("saveTransactionLines 80");

        float deliveryChargeReceivedDefCurr = new BigDecimal(deliveryChargeReceived / exchangeRate).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();

        ExceptionManager.writeToAuditLog("saveTransactionLines 90");

        // VAT on the delivery received, in both currencies. calcDeliveryVat uses the standard rate
        // whatever rate is passed.
        pair = calcDeliveryVat(conn, deliveryChargeReceived, deliveryChargeReceivedDefCurr, nettPriceMode, vatPercentageIncludingDelievery);

        ExceptionManager.writeToAuditLog("saveTransactionLines 100");

        float deliveryChargeVATReceived = ((BigDecimal)pair.get(0)).floatValue(); 
        float deliveryChargeVATReceivedDefCurr = ((BigDecimal)pair.get(1)).floatValue();

        // In nett mode the delivery VAT is added to the delivery received, so that subtracting it
        // from the payment below also removes its VAT.
        if (nettPriceMode == 1) {
            // the lines include the VAT in them, so we need to add it on to the amount received, so it is not taken into account in the vat
            deliveryChargeReceived = new BigDecimal(deliveryChargeReceived + deliveryChargeVATReceived).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
            deliveryChargeReceivedDefCurr = new BigDecimal(deliveryChargeReceivedDefCurr + deliveryChargeVATReceivedDefCurr).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
        }

        ExceptionManager.writeToAuditLog("saveTransactionLines 110");

        // Second call, for the full delivery charge. Its VAT is taken off the header VAT to leave
        // the VAT that belongs to the items.
        pair = calcDeliveryVat(conn, deliveryCharge, deliveryChargeDefaultCurrency, nettPriceMode, vatPercentageIncludingDelievery);

        ExceptionManager.writeToAuditLog("saveTransactionLines 120");

        float deliveryVat = ((BigDecimal)pair.get(0)).floatValue(); 
        float deliveryVatDefCurr = ((BigDecimal)pair.get(1)).floatValue(); 
                
        // For example, 24.00 of VAT with 1.00 of delivery VAT leaves 23.00 for the items.
        float itemVatAmount = new BigDecimal(vatAmount - deliveryVat).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();

        // Rate for the items alone, with delivery taken out of both the total and the VAT.
        float vatPercentageExcludeDelievery = calcVatPercentage(totalTransactionAmount - deliveryCharge, absoluteVatAmount - deliveryVat, nettPriceMode);                            

        // Takes delivery's share out of the payment, so the lines share only what was paid for
        // items.
        if (totalPaymentReceived != 0) {
            totalPaymentReceived = new BigDecimal(totalPaymentReceived - deliveryChargeReceived).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
            totalPaymentReceivedDefaultCurrency = new BigDecimal(totalPaymentReceivedDefaultCurrency - deliveryChargeReceivedDefCurr).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
        }

        float itemVatReceived = 0;
        // The VAT inside the item payment is back-calculated at a rate, and the 0.005 threshold
        // skips amounts that round to zero. For example, 120.00 received at 0.2 gives 120 -
        // 120/120*100 = 20.00.
        if (totalPaymentReceived > 0.005) {

            // The website setting chooses the rate. When distribution is on, the rate that
            // includes delivery is used for the items as well.
            if (distributeDelieveryVatAcrossLines(pm)){
                itemVatReceived = new BigDecimal(totalPaymentReceived
                                                 - (totalPaymentReceived / (100 + (vatPercentageIncludingDelievery * 100)) * 100)).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
            } else{
                itemVatReceived = new BigDecimal(totalPaymentReceived
                                                 - (totalPaymentReceived / (100 + (vatPercentageExcludeDelievery * 100)) * 100)).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
            }            
        }

        // Same calculation on the default-currency payment, with the same rate choice.
        float itemVatReceivedDefaultCurrency = 0;
        if (totalPaymentReceived > 0.005) {
            
            if (distributeDelieveryVatAcrossLines(pm)){                
                itemVatReceivedDefaultCurrency = new BigDecimal(totalPaymentReceivedDefaultCurrency
                                                                - (totalPaymentReceivedDefaultCurrency / (100 + (vatPercentageIncludingDelievery * 100)) * 100)).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
            } else{
                itemVatReceivedDefaultCurrency = new BigDecimal(totalPaymentReceivedDefaultCurrency
                                                                - (totalPaymentReceivedDefaultCurrency / (100 + (vatPercentageExcludeDelievery * 100)) * 100)).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();                
            }
        }

        // When the payment is not positive but the items carry VAT, the received VAT is scaled by
        // payment over total instead. For example, -30.00 on a 120.00 total scales 23.00 of VAT by
        // -0.25 to -5.75.
        if (totalPaymentReceived < 0.001 && itemVatAmount > 0.001 && totalTransactionAmount != 0) {
            float vatReveivedFactor = totalPaymentReceived / totalTransactionAmount;
            itemVatReceived = itemVatAmount * vatReveivedFactor;
            itemVatReceivedDefaultCurrency = new BigDecimal(itemVatReceived / exchangeRate).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
        }

        // for matching up stock allocations with the new TransLineId's, if they are negative in the first place
        Hashtable transLineConversion = new Hashtable();

        ExceptionManager.writeToAuditLog("saveTransactionLines 130");

        ExceptionManager.writeToAuditLog("saveTransactionLines 140 subTotal: " + subTotal + "   numItems: " + numItems);            

        if (debug) {
            System.out.println("saveTransactionLines 140 subTotal: " + subTotal + "   numItems: " + numItems); 
        }

        // The caller passes the item payment received where the writer expects a total, so the
        // lines share what was paid. stockDecrementQuantities and transLineConversion (old line id
        // to new line id) are filled as side effects, and redrawRequired goes in as the voucher
        // flag that is returned.
        redrawRequired = 
            actionDistributedAmountForEachLine(conn, pm, consoleTableModel, discountManager, transactionId, transactionDate, debugLogFile, redrawRequired,
                                               stockDecrementQuantities, numItems, subTotal, transactionDiscountAmount,
                                               totalPaymentReceived, exchangeRate,
                                               totalPaymentReceivedDefaultCurrency, itemVatAmount, itemVatReceived,
                                               itemVatReceivedDefaultCurrency, nettPriceMode, applyCurrency,   
                                               transLineConversion, transLinePrevStockMoveIds);
                                                                                                                        
        ExceptionManager.writeToAuditLog("saveTransactionLines 150");
        
        ExceptionManager.writeToAuditLog("saveTransactionLines 160");

        if (debug) {
            System.out.println(">>>> change status allocation: " + stockAllocations + "    transLineConversion: " + transLineConversion);
        }
        // Rewrites the line ids inside stockAllocations through transLineConversion, so the
        // allocations point at the newly inserted lines.
        pm.getTransactionLineStatus().convertStockAllocationTransLineIds(stockAllocations, transLineConversion);
        if (debug) {
            System.out.println(">>>> change status allocation: " + stockAllocations + "    transLineConversion: " + transLineConversion);
        }
        
        ExceptionManager.writeToAuditLog("saveTransactionLines 170");
        // Serial numbers are moved from each row's old line id to the new one. The table already
        // holds the new ids because the line writer stored them there.
        if (!isHosted) {

            ExceptionManager.writeToAuditLog("saveTransactionLines 180");
            // serial numbers. Re-attach any serial numbers to the new transaction line id
            for (int row = 0; row < consoleTableModel.getRowCount(); row++) {
                if (discountManager.isDiscountRow(row)) {
                    continue;
                }

                // Rows whose old or new id is null are left alone.
                if (serialNos.containsKey(new Integer(row))) {

                    Integer oldTransLineId = (Integer)serialNos.get(new Integer(row));
                    Integer newTransLineId = (Integer)consoleTableModel.getValueAt(row, COLUMN_TRANSACTION_LINE_ID);

                    if (oldTransLineId != null && newTransLineId != null) {
                        String sql = "update transaction_line_serial set transaction_line_id = " + newTransLineId + " where transaction_line_id = " + oldTransLineId;
                        Statement stmt = null;

                        try {
                            stmt = pm.getConnection().createStatement();
                            stmt.executeUpdate(sql);
                        } finally {
                            stmt.close();
                        }
                    }
                }
            }
            ExceptionManager.writeToAuditLog("saveTransactionLines 190");
        }

        ArrayList<Integer> newlyDespatched = null;
        ExceptionManager.writeToAuditLog("saveTransactionLines 200");
	
        // Runs only when stock is deducted automatically and at least one article quantity was
        // collected by the line writer.
        if (autoDeductStockQty && stockDecrementQuantities.size() > 0) {

            ExceptionManager.writeToAuditLog("saveTransactionLines 210");
            
            if (debug)
                System.out.println("20");
            
            Iterator iter = stockDecrementQuantities.keySet().iterator();
            while (iter.hasNext()) {
                Object o = iter.next();

                if (o != null) {

                    if (debug)
                        System.out.println("40");
                    
                    int decrementQty = (Integer)stockDecrementQuantities.get(o);
                    int vendorArticleId = (Integer)(o);

                    ExceptionManager.writeToAuditLog("saveTransactionLines 220 vendorArticleId: " + vendorArticleId);

		    if (debug)
			System.out.println("50    decrementQty: " + decrementQty + "   vendorArticleId: " + vendorArticleId);

                    // if it's not a hotkey, do subtract the number of items that have already been despatched
                    if (!pm.getVendorArticle().isVendorArticleAHotKey(vendorArticleId) && !isHosted) {

                        // For non-hotkey articles on a non-hosted site, the quantity already
                        // despatched is subtracted. For example, 5 on the lines with 3 despatched
                        // leaves 2.
                        Integer alreadyDespatchedQty = currentDespatchCount.get(new Integer(vendorArticleId));
                        
                        if (debug)
                            System.out.println("     alreadyDespatchedQty: " + alreadyDespatchedQty + "    decrementQty: " + decrementQty);

                        if (alreadyDespatchedQty != null) {
                            decrementQty -= alreadyDespatchedQty.intValue();
                        }
                    }

		    if (debug)
			System.out.println("60  vendorArticleId: " + vendorArticleId + "  decrementQty: " + decrementQty);

                    ExceptionManager.writeToAuditLog("saveTransactionLines 230");
                    if (decrementQty != 0 && vendorArticleId > 0) {

			if (debug)
			    System.out.println("70");
                    }
                }
            }
            ExceptionManager.writeToAuditLog("saveTransactionLines 240");
    	    if (debug)
	        System.out.println(">>>> change status allocation: " + stockAllocations + "    newlyDespatched: " + newlyDespatched);
            // Moves the allocations from stock-allocated to despatched and keeps the returned list
            // for saveStockAllocation below.
            newlyDespatched = pm.getTransactionLineStatus().changeStockAllocationStatuses(stockAllocations, 
                TransactionLineStatus.TYPE_STOCK_ALLOCATED, TransactionLineStatus.TYPE_DESPATCHED);
            ExceptionManager.writeToAuditLog("saveTransactionLines 250");
	}

        ExceptionManager.writeToAuditLog("saveTransactionLines 260");
	if (debug)
	    System.out.println("isHosted: " + isHosted
			   + "   forceIgnoreAddStockAllocations: " + forceIgnoreAddStockAllocations);

        // newlyDespatched is still null here when the despatch step above did not run.
        if (!isHosted  && !forceIgnoreAddStockAllocations) { // stock allocations are only saved for non-hosted sites

	    if (debug)
		System.out.println(">>>> about to saveAllocation: " + stockAllocations + "    newlyDespatched: " + newlyDespatched);

            ExceptionManager.writeToAuditLog("saveTransactionLines 270");
            pm.getTransactionLineStatus().saveStockAllocation(stockAllocations, newlyDespatched, tillOperatorId);
        }
        ExceptionManager.writeToAuditLog("saveTransactionLines 280");
        return redrawRequired;
    }
    
    /**
     * Uses the website's setting when a website is present and true otherwise. Any exception while
     * reading the setting also gives true.
     */
    private static boolean distributeDelieveryVatAcrossLines(PersistenceManager pm){

        boolean distributeDelieveryVatAcrossLines = true;

        try{
            if (pm.getWebsite() != null){
                distributeDelieveryVatAcrossLines = pm.getWebSite().settings().isDistributeDeliveryVatAcrossLines();
            }
        } catch(Exception e){
            
        	distributeDelieveryVatAcrossLines = true;
        }

        return  distributeDelieveryVatAcrossLines;
    }

    /**
     * VAT on a delivery charge at the standard rate read from the database; the vatPercentage
     * argument is replaced before use. In nett mode the VAT is added on top, so 5.00 at 20 gives
     * 1.00. Otherwise it is taken out of the gross, so 6.00 gives 6 - 6/120*100 = 1.00. Both
     * elements of the returned pair hold the same value.
     */
    public static Pair calcDeliveryVat(Connection conn, float deliveryCharge, 
                                              float deliveryChargeDefaultCurrency, 
                                              int nettPriceMode, float vatPercentage){
        
        // delivery VAT is always calculated at the standard rate
        float deliveryVat1 = 0;
        
        // The stored standard rate is divided by 100, so a stored 20 becomes 0.2.
        vatPercentage = Domain.getStandardRateVAT(conn) / 100.0F;
        
        // A zero charge gives zero VAT.
        if (deliveryCharge != 0) {
            if (nettPriceMode == 1) {
                deliveryVat1 = new BigDecimal(deliveryCharge * vatPercentage).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
            } else {  
                float reverseFactor = 100 + (vatPercentage * 100);
                deliveryVat1 = new BigDecimal(deliveryCharge - (deliveryCharge / reverseFactor * 100)).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
            }
        }

        float deliveryVat2 = deliveryVat1;
        return new Pair(new BigDecimal(deliveryVat1), new BigDecimal(deliveryVat2));
    }
    
    /**
     * Returns VAT as a fraction of the net amount, or 0 when the total is not positive. In nett
     * mode the total is net, so 24 of VAT on 120 gives 0.2. Otherwise the total is gross, so 20 of
     * VAT on 120 gives 20 / 100 = 0.2.
     */
    public static float calcVatPercentage(float totalTransactionAmount, float absoluteVatAmount, int nettPriceMode){

        float vatPercentage = 0;
        
        if (totalTransactionAmount > 0) {

            if (nettPriceMode == 1) {
                // VAT is excluded, so the % is calculated as ..
                vatPercentage = absoluteVatAmount / totalTransactionAmount;
            } else {
                // price includes the VAT within it in the displayed price              
                // VAT is included, so we can calculate the VAT %
                vatPercentage = absoluteVatAmount / (totalTransactionAmount - absoluteVatAmount);
            }
        }
        
        return vatPercentage;
    }

    /**
     * Writes one transaction line per table row in two passes: first every return row, then every
     * other non-discount row. Returns keep their own prices, with any negative transaction
     * discount shared over them. Sales take shares of what remains of the payment and VAT in
     * proportion to price, and the last line takes the remainder so the lines add up. Each line's
     * discounts come from the discount rows beneath it, and the new id is written into the table.
     */
    private static boolean actionDistributedAmountForEachLine(Connection conn, PersistenceManager pm, DefaultTableModel consoleTableModel, DiscountManager mainFrameDiscountsManager, int transactionId, Timestamp transactionDate, String transactionDebugLogFile, boolean anyVoucher, Hashtable stockDecrementQuantities, int numItems, float subTotal, float transactionDiscountAmount, float totalTransactionAmount, float transactionExchangeRate, float totalTransactionAmountDefaultCurrency, float totalVatAmount, float totalVatReceived, float totalVatReceivedDefaultCurrency, int nettPriceMode, boolean foreignCurrSelected, Hashtable transLineConversion, Hashtable transLinePrevStockMoveId) throws SQLException, Exception {
        int numItemsAllocated = 0;
        float absoluteAmountAllocated = 0f;
        float absoluteAmountAllocatedDefaultCurrency = 0;
        float absoluteVATAllocated = 0f;
        float absoluteVATAllocatedDefaultCurrency = 0;
        float absoluteVATReceived = 0;
        float absoluteVATReceivedDefaultCurrency = 0;
        float totalVATAmountDefaultCurrency = 0;
        // Header VAT converted to the default currency at the transaction rate.
        totalVATAmountDefaultCurrency = new BigDecimal(totalVatAmount / transactionExchangeRate).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
        // Index of the last row whose VAT code is not zero-rated. The return pass sets it while
        // scanning every row, and the sale pass gives that row the VAT remainder.
        int lastVatableRow = 0;

        //first total the amounts of the returned items
        float absoluteReturnDiscount = 0;
        int numReturns = 0;
        BigDecimal returnTotal = new BigDecimal(0);
        // if transactionDiscountAmount is negative then at least last row is a discount
        // and at least there is one item being returned, hence no need for numReturns > 0 condition here.
        if (transactionDiscountAmount < 0) {
            // A negative transaction discount is spread over the return lines as a positive
            // amount.
            absoluteReturnDiscount = transactionDiscountAmount * -1;
        }
        // Sums the discounted prices of the return rows. Each return's share of the return
        // discount is its price over this sum.
        for (int i = 0; i < consoleTableModel.getRowCount(); i++) {
            //total the refund amount as that is the actual amount to refund
            if (getIntValueAt(consoleTableModel, i, COLUMN_ITEMS) < 0) {
                numReturns++;
                BigDecimal itemSalePrice = new BigDecimal(mainFrameDiscountsManager.getQtyPriceIncludingDiscountsSoFar(i)).setScale(2, BigDecimal.ROUND_HALF_EVEN);
                returnTotal = returnTotal.add(itemSalePrice);
            }
        }

        int rowCount = 0;

        // First pass. Besides writing return lines, it updates lastVatableRow for every row.
        for (int i = 0; i < consoleTableModel.getRowCount(); i++) {
            int vatCodeDomainId = getIntValueAt(consoleTableModel, i, COLUMN_VAT_CODE);
            if (!Domain.isZeroVatRate(vatCodeDomainId)) {
                lastVatableRow = i;
            }

            //add all returns as a new trans line with negative quantity
            if (getIntValueAt(consoleTableModel, i, COLUMN_ITEMS) < 0) {
                rowCount++;
                int transLineId = 0;
                int prevTransLineId = getIntValueAt(consoleTableModel, i, COLUMN_TRANSACTION_LINE_ID);
                int quantity = getIntValueAt(consoleTableModel, i, COLUMN_ITEMS);
                float unitPrice = getFloatValueAt(consoleTableModel, i, COLUMN_UNIT_PRICE);
                float qtyPrice = getFloatValueAt(consoleTableModel, i, COLUMN_QTY_PRICE);
                int vendorArticleId = getIntValueAt(consoleTableModel, i, COLUMN_VENDOR_ARTICLE_ID);
                int lineTypeId = getIntValueAt(consoleTableModel, i, COLUMN_LINE_TYPE);
                int wrappingTypeId = getIntValueAt(consoleTableModel, i, COLUMN_WRAPPING_TYPE_DOMAIN_ID);
                if (wrappingTypeId == 0) wrappingTypeId = TransactionLine.WRAPPING_TYPE_NO_WRAPPING;
                float wrappingPrice = getFloatValueAt(consoleTableModel, i, COLUMN_WRAPPING_PRICE);
                int messageTypeId = getIntValueAt(consoleTableModel, i, COLUMN_MESSAGE_TYPE_DOMAIN_ID);
                if (messageTypeId == 0) messageTypeId = TransactionLine.MESSAGE_TYPE_NO_MESSAGE;
                float messagePrice = getFloatValueAt(consoleTableModel, i, COLUMN_MESSAGE_PRICE);
                String message = null;
                if (consoleTableModel.getValueAt(i, COLUMN_MESSAGE_TEXT) != null)
                    message = consoleTableModel.getValueAt(i, COLUMN_MESSAGE_TEXT) + "";
                float vatAmount = getFloatValueAt(consoleTableModel, i, COLUMN_VAT_AMOUNT);
                getIntValueAt(consoleTableModel, i, COLUMN_ARTICLE_TYPE);
                float itemSalePrice = mainFrameDiscountsManager.getQtyPriceIncludingDiscountsSoFar(i);
                // Wrapping and message charges are taken out of the quantity price, so the
                // discount is measured on the article alone. For example, 30.00 with 2.00 of
                // wrapping and 1.00 of message gives 27.00, and a discounted price of 24.30 makes
                // a discount of 2.70.
                qtyPrice = qtyPrice - wrappingPrice - messagePrice;
                float accumulatedDiscountAmount = qtyPrice - itemSalePrice;
                float vatAmountDefaultCurrency = 0;
                float unitPriceDefaultCurrency = 0;


                // With a foreign currency selected, the table holds default-currency values that
                // are converted at the transaction rate and rounded. Otherwise the table holds
                // transaction-currency values, and the default-currency copies are derived by
                // dividing.
                if (foreignCurrSelected) {

                    unitPriceDefaultCurrency = unitPrice;
                    unitPrice = new BigDecimal(unitPrice * transactionExchangeRate).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                    itemSalePrice = new BigDecimal(new BigDecimal(itemSalePrice).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue() * transactionExchangeRate).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                    messagePrice = new BigDecimal(messagePrice * transactionExchangeRate).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                    wrappingPrice = new BigDecimal(wrappingPrice * transactionExchangeRate).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                    qtyPrice = new BigDecimal(qtyPrice * transactionExchangeRate).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();

                    vatAmountDefaultCurrency = vatAmount;
                    vatAmount = new BigDecimal(vatAmount * transactionExchangeRate).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                    accumulatedDiscountAmount = new BigDecimal(accumulatedDiscountAmount * transactionExchangeRate).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                    // The sale price is recomputed from the converted values, so quantity price
                    // minus discount still equals sale price after rounding.
                    itemSalePrice = new BigDecimal(qtyPrice - accumulatedDiscountAmount).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                } else { //in defaultCurrency
                    unitPriceDefaultCurrency = unitPrice / transactionExchangeRate;
                    vatAmountDefaultCurrency = vatAmount / transactionExchangeRate;
                }

                // A return line's paid amount starts as its own discounted price; it is not a
                // share of the payment.
                float itemPricePaid = itemSalePrice;
                float itemPricePaidDefaultCurrency = new BigDecimal(itemPricePaid / transactionExchangeRate).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();

                // When nettPriceMode is 1 and the amount paid is negative, the line's VAT is
                // added to it.
                if (nettPriceMode == 1 && itemPricePaid < 0) { //apply vat when purchase is negative
                    itemPricePaid = itemPricePaid + vatAmount;
                    itemPricePaidDefaultCurrency = itemPricePaidDefaultCurrency + vatAmountDefaultCurrency;
                }

                // percentageAlloc is the row's share of the return total, so -10.00 of -40.00
                // gives 0.25. The line's VAT is rescaled afterwards by the ratio of VAT to price
                // it had before the discount was added.
                if (absoluteReturnDiscount > 0) {
                    //now reallocate
                    float percentageAlloc = (new BigDecimal(itemSalePrice).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue()) / (returnTotal.setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue());
                    float percentageAllocVat = vatAmount / itemPricePaid;

                    // Every return but the last gets its rounded share of the discount, and the
                    // last gets what is left, so the shares add up to the whole.
                    if (rowCount < numReturns) {
                        float returnDiscAmount = new BigDecimal(transactionDiscountAmount * -1 * percentageAlloc).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                        itemPricePaid = itemPricePaid + returnDiscAmount;
                        absoluteReturnDiscount = absoluteReturnDiscount - returnDiscAmount;
                    } else {
                        float returnDiscAmount = new BigDecimal(absoluteReturnDiscount).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                        itemPricePaid = itemPricePaid + returnDiscAmount;
                    }
                    itemPricePaidDefaultCurrency = new BigDecimal(itemPricePaid / transactionExchangeRate).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                    //now change vat calc
                    vatAmount = itemPricePaid * percentageAllocVat;
                    vatAmountDefaultCurrency = itemPricePaidDefaultCurrency * percentageAllocVat;
                }

                float purchasePrice = 0;
                float purchasePriceVAT = 0;

                // Quantities are accumulated per vendor article, and return quantities are
                // negative, so they offset sales of the same article in stockDecrementQuantities.
                if (vendorArticleId > 0 && vendorArticleId != VendorArticle.DEFAULT_VOUCHER_ID) {
                    if (stockDecrementQuantities.containsKey(new Integer(vendorArticleId))) {
                        int storedQuantity = (Integer) stockDecrementQuantities.get(new Integer(vendorArticleId));
                        stockDecrementQuantities.put(new Integer(vendorArticleId), new Integer(storedQuantity + quantity));
                    } else {
                        stockDecrementQuantities.put(new Integer(vendorArticleId), new Integer(quantity));
                    }

                    // Purchase prices are only looked up on a Firebird connection; on any other
                    // connection they stay 0.
                    if (PersistenceManager.isUsingFirebirdDriver(conn)) {
                        Pair pair = VendorArticle.getPurchasePrice(conn, vendorArticleId);
                        if (pair != null) {
                            try {
                                // Each value is parsed from its text form, and an unparsable value
                                // leaves the price at 0.
                                purchasePrice = new BigDecimal(Float.parseFloat(pair.get(0) + "")).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                            } catch (NumberFormatException ex) {
                            }
                            try {
                                purchasePriceVAT = new BigDecimal(Float.parseFloat(pair.get(1) + "")).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                            } catch (NumberFormatException ex) {
                            }
                        }

                        try {
                            if (purchasePrice == 0 && pm.getVendorArticle().isVendorArticleAHotKey(vendorArticleId)) {
                                // A hotkey with no purchase price gets half its net unit price.
                                // For example, a unit price of 12.00 with 2.00 of VAT gives 5.00,
                                // and its VAT is the gross half of 6.00 minus 5.00, which is 1.00.
                                purchasePrice = new BigDecimal((unitPriceDefaultCurrency - vatAmountDefaultCurrency) / 2).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                                float purchasePriceGross = new BigDecimal(unitPriceDefaultCurrency / 2).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                                purchasePriceVAT = new BigDecimal(purchasePriceGross).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue() - new BigDecimal(purchasePrice).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                            }
                        } catch (Exception ex) {
                        }
                    }
                }

                // Each return line's amounts are taken off the running totals, so the sale pass
                // shares out only what remains.
                totalVatAmount = totalVatAmount - (new BigDecimal(vatAmount).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue());
                totalVATAmountDefaultCurrency = totalVATAmountDefaultCurrency - (new BigDecimal(vatAmountDefaultCurrency).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue());
                totalVatReceived = totalVatReceived - (new BigDecimal(vatAmount).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue());
                totalVatReceivedDefaultCurrency = totalVatReceivedDefaultCurrency - (new BigDecimal(vatAmountDefaultCurrency).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue());
                totalTransactionAmount = totalTransactionAmount - (new BigDecimal(itemPricePaid).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue());
                totalTransactionAmountDefaultCurrency = totalTransactionAmountDefaultCurrency - (new BigDecimal(itemPricePaidDefaultCurrency).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue());
                subTotal = subTotal - (new BigDecimal(itemPricePaid).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue());
   
                // Passes 0 as the line id. The returned id is stored in the row's line id cell and
                // mapped from the row's previous id for allocation relinking.
                int transactionLineId = pm.getTransactionLine().add(conn, transLineId, transactionId, lineTypeId, 0, vendorArticleId, quantity, unitPrice, qtyPrice, accumulatedDiscountAmount, itemSalePrice,
                        itemPricePaid, itemPricePaidDefaultCurrency,
                        wrappingTypeId, wrappingPrice, messageTypeId, message, messagePrice, vatAmount, vatAmount, vatAmountDefaultCurrency,
                        purchasePrice, purchasePriceVAT, transactionDate);
                //got trans line id so store discounts applied
                saveTransactionLineDiscounts(conn, pm, consoleTableModel, mainFrameDiscountsManager, i, transactionLineId, 0, foreignCurrSelected ? transactionExchangeRate : 1);
                consoleTableModel.setValueAt(new Integer(transactionLineId), i, COLUMN_TRANSACTION_LINE_ID);
                transLineConversion.put(new Integer(prevTransLineId), new Integer(transactionLineId));
            }
        }

        // True when the remaining payment differs at two places from the remaining subtotal plus
        // transaction discount. Only then are sale prices replaced by shares of the payment;
        // otherwise each line keeps its own discounted price.
        boolean totalSalesAmountNot0 = new BigDecimal(totalTransactionAmount - (subTotal + transactionDiscountAmount)).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue() != 0;
        //now add all non-returns
        for (int i = 0; i < consoleTableModel.getRowCount(); i++) {
            // Discount rows are skipped here; their amounts reach the lines through
            // saveTransactionLineDiscounts.
            if (!mainFrameDiscountsManager.isDiscountRow(i) && getIntValueAt(consoleTableModel, i, COLUMN_ITEMS) >= 0) {
                int transLineId = 0;
                int prevTransLineId = getIntValueAt(consoleTableModel, i, COLUMN_TRANSACTION_LINE_ID);
                int quantity = getIntValueAt(consoleTableModel, i, COLUMN_ITEMS);
                float unitPrice = getFloatValueAt(consoleTableModel, i, COLUMN_UNIT_PRICE);
                float qtyPrice = getFloatValueAt(consoleTableModel, i, COLUMN_QTY_PRICE);

                String description = getStringValueAt(consoleTableModel, i, COLUMN_DESCRIPTION);
                int vendorArticleId = getIntValueAt(consoleTableModel, i, COLUMN_VENDOR_ARTICLE_ID);
                int lineTypeId = getIntValueAt(consoleTableModel, i, COLUMN_LINE_TYPE);
                int discountSchemeId = getIntValueAt(consoleTableModel, i, COLUMN_DISCOUNT_SCHEME_ID);
                int wrappingTypeId = getIntValueAt(consoleTableModel, i, COLUMN_WRAPPING_TYPE_DOMAIN_ID);
                if (wrappingTypeId == 0) wrappingTypeId = TransactionLine.WRAPPING_TYPE_NO_WRAPPING;
                float wrappingPrice = getFloatValueAt(consoleTableModel, i, COLUMN_WRAPPING_PRICE);
                int messageTypeId = getIntValueAt(consoleTableModel, i, COLUMN_MESSAGE_TYPE_DOMAIN_ID);
                if (messageTypeId == 0) messageTypeId = TransactionLine.MESSAGE_TYPE_NO_MESSAGE;
                float messagePrice = getFloatValueAt(consoleTableModel, i, COLUMN_MESSAGE_PRICE);
                String message = null;
                if (consoleTableModel.getValueAt(i, COLUMN_MESSAGE_TEXT) != null)
                    message = consoleTableModel.getValueAt(i, COLUMN_MESSAGE_TEXT) + "";
                int vatCodeDomainId = getIntValueAt(consoleTableModel, i, COLUMN_VAT_CODE);
                float vatAmount = getFloatValueAt(consoleTableModel, i, COLUMN_VAT_AMOUNT);
                getIntValueAt(consoleTableModel, i, COLUMN_ARTICLE_TYPE);

                float itemSalePrice = mainFrameDiscountsManager.getQtyPriceIncludingDiscountsSoFar(i);
                qtyPrice = qtyPrice - wrappingPrice - messagePrice;
                float accumulatedDiscountAmount = qtyPrice - itemSalePrice;


                float vatAmountDefaultCurrency = 0;
                float unitPriceDefaultCurrency = 0;
                float qtyPriceDefaultCurrency = 0;

                // Same currency handling as in the return pass, and it also keeps a
                // default-currency quantity price.
                if (foreignCurrSelected) {

                    unitPriceDefaultCurrency = unitPrice;
                    unitPrice = new BigDecimal(unitPrice * transactionExchangeRate).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                    itemSalePrice = new BigDecimal(new BigDecimal(itemSalePrice).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue() * transactionExchangeRate).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                    messagePrice = new BigDecimal(messagePrice * transactionExchangeRate).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                    wrappingPrice = new BigDecimal(wrappingPrice * transactionExchangeRate).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                    qtyPriceDefaultCurrency = qtyPrice;
                    qtyPrice = new BigDecimal(qtyPrice * transactionExchangeRate).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();

                    vatAmountDefaultCurrency = vatAmount;
                    vatAmount = new BigDecimal(vatAmount * transactionExchangeRate).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                    accumulatedDiscountAmount = new BigDecimal(accumulatedDiscountAmount * transactionExchangeRate).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                    itemSalePrice = new BigDecimal(qtyPrice - accumulatedDiscountAmount).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                } else { //in defaultCurrency
                    unitPriceDefaultCurrency = unitPrice / transactionExchangeRate;
                    vatAmountDefaultCurrency = vatAmount / transactionExchangeRate;
                    qtyPriceDefaultCurrency = qtyPrice / transactionExchangeRate;

                }


                // Starts as the line's own discounted price. The allocation below replaces it only
                // when totalSalesAmountNot0 is set.
                float itemPricePaid = itemSalePrice;

                float newVatAmount = 0;
                float newVatAmountDefaultCurrency = 0;
                float newVatReceived = 0;
                float newVatReceivedDefaultCurrency = 0;

                float itemPricePaidDefaultCurrency = 0;

                float purchasePrice = 0;
                float purchasePriceVAT = 0;

                // Sale quantities add to the same per-article totals as the returns, so the total
                // is net.
                if (vendorArticleId > 0 && vendorArticleId != VendorArticle.DEFAULT_VOUCHER_ID) {
                    if (stockDecrementQuantities.containsKey(new Integer(vendorArticleId))) {
                        int storedQuantity = (Integer) stockDecrementQuantities.get(new Integer(vendorArticleId));
                        stockDecrementQuantities.put(new Integer(vendorArticleId), new Integer(storedQuantity + quantity));
                    } else {
                        //add new entry
                        stockDecrementQuantities.put(new Integer(vendorArticleId), new Integer(quantity));
                    }

                    if (PersistenceManager.isUsingFirebirdDriver(conn)) {
                        Pair pair = VendorArticle.getPurchasePrice(conn, vendorArticleId);
                        if (pair != null) {
                            try {
                                purchasePrice = new BigDecimal(Float.parseFloat(pair.get(0) + "")).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                            } catch (NumberFormatException ex) {
                            }
                            try {
                                purchasePriceVAT = new BigDecimal(Float.parseFloat(pair.get(1) + "")).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                            } catch (NumberFormatException ex) {
                            }
                        }

                        try {
                            // For a hotkey article with no purchase price, half the unit price is
                            // used. With nettPriceMode 1 that half is the purchase price.
                            // Otherwise the VAT is taken out of it first.
                            if (purchasePrice == 0 && pm.getVendorArticle().isVendorArticleAHotKey(vendorArticleId)) {
                                //for hotkey item assume 50% margin
                                float purchaseUnitPrice = new BigDecimal(unitPriceDefaultCurrency / 2).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                                purchasePriceVAT = new BigDecimal(calcVat(pm, vendorArticleId, purchaseUnitPrice, nettPriceMode == 1)).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();

                                if (nettPriceMode == 1) {
                                    purchasePrice = purchaseUnitPrice;
                                } else {
                                    purchasePrice = new BigDecimal(purchaseUnitPrice - purchasePriceVAT).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                                }
                            }
                        } catch (Exception ex1) {
                        }
                    }
                }

                // Each line but the last gets (price + wrapping + message) / (subtotal +
                // transaction discount) of the remaining payment. For example, a 30.00 line in
                // 120.00 of goods with 96.00 paid gets 0.25 * 96.00 = 24.00.
                numItemsAllocated++;
                if (numItemsAllocated < numItems) {
                    float shareOfTotalPrice = 0;
                    // The share is 0 when the remaining subtotal rounds to zero.
                    if (new BigDecimal(subTotal).setScale(2, BigDecimal.ROUND_HALF_EVEN).doubleValue() != 0)
                        shareOfTotalPrice = (itemPricePaid + wrappingPrice + messagePrice) / (subTotal + transactionDiscountAmount);
                    else
                        shareOfTotalPrice = 0;

                    // When nettPriceMode is 585, VAT received is taken out before sharing. For
                    // example, a total of 120.00 with 20.00 VAT received and a share of 0.25 gives
                    // 25.00.
                    itemPricePaidDefaultCurrency = new BigDecimal((totalTransactionAmountDefaultCurrency - (nettPriceMode == 585 ? totalVatReceivedDefaultCurrency : 0)) * shareOfTotalPrice).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();

                    if (totalSalesAmountNot0) {
                        itemPricePaid = new BigDecimal((totalTransactionAmount - (nettPriceMode == 585 ? totalVatReceived : 0)) * shareOfTotalPrice).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                    }
                } else {
                    // The last line takes whatever is left, so rounding differences end up on it.
                    // For example, 96.00 paid with 71.99 already allocated gives 24.01.
                    itemPricePaidDefaultCurrency = new BigDecimal(totalTransactionAmountDefaultCurrency - absoluteAmountAllocatedDefaultCurrency).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                    if (totalSalesAmountNot0) {
                        itemPricePaid = new BigDecimal(totalTransactionAmount - absoluteAmountAllocated).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                    }
                }

                // Running totals of what has been handed out, used by the remainder branch.
                absoluteAmountAllocated += new BigDecimal(itemPricePaid).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                absoluteAmountAllocatedDefaultCurrency += new BigDecimal(itemPricePaidDefaultCurrency).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();

                // Rows before the last VAT-able row get a proportional VAT share. That row and any
                // row after it take whatever VAT has not yet been allocated.
                if (i < lastVatableRow) { //not the last vatable row
                    //use pencentage allocation of total vat
                    //we need to get the percentage that this vat amount takes up of the total vat
                    float shareOfVAT = 0;
                    // The share stays 0 unless both the line's VAT and the remaining total VAT are
                    // positive.
                    shareOfVAT = 0;

                    // VAT the line would carry on its own price including extras, at its VAT code
                    // through calcVat with the margin scheme allowed.
                    float absoluteVatAmount = calcVat(conn, vendorArticleId, vatCodeDomainId, itemSalePrice + wrappingPrice + messagePrice, nettPriceMode == 1, true);

                    // The share is the line's VAT over the VAT on the undiscounted subtotal. For
                    // example, 20.00 of VAT on a 100.00 subtotal with 20.00 of discount gives 0.2
                    // * 120.00 = 24.00, so a line with 6.00 of VAT has a share of 0.25.
                    if (absoluteVatAmount > 0 && totalVatAmount > 0) {
                        float transVATPerc = totalVatAmount / subTotal;
                        float totalVatAmountExclTransDiscount = (subTotal + transactionDiscountAmount) * transVATPerc;
                        shareOfVAT = absoluteVatAmount / totalVatAmountExclTransDiscount;
                    }

                    newVatAmountDefaultCurrency = new BigDecimal(totalVATAmountDefaultCurrency * shareOfVAT).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                    newVatAmount = new BigDecimal(totalVatAmount * shareOfVAT).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();

                    //share of vat received, scaled by the ratio of vat received to total vat
                    float percVatRec = totalVatReceived / totalVatAmount;
                    float shareOfVATReceived = 0;
                    // The received share is the same share scaled by received VAT over total VAT.
                    // It is 0 for zero-rated codes or when any factor is zero.
                    if (!Domain.isZeroVatRate(vatCodeDomainId) && !NumberHelper.isFloatZero(absoluteVatAmount) && !NumberHelper.isFloatZero(totalVatAmount) && !NumberHelper.isFloatZero(percVatRec)) {
                        float transVATPerc = totalVatAmount / subTotal;
                        float totalVatAmountExclTransDiscount = (subTotal + transactionDiscountAmount) * transVATPerc;
                        shareOfVATReceived = (absoluteVatAmount / totalVatAmountExclTransDiscount) * percVatRec;
                    } else {
                        shareOfVATReceived = 0.0f;
                    }

                    newVatReceivedDefaultCurrency = new BigDecimal(totalVATAmountDefaultCurrency * shareOfVATReceived).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                    newVatReceived = new BigDecimal(totalVatAmount * shareOfVATReceived).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                } else {
                    newVatAmountDefaultCurrency = new BigDecimal(totalVATAmountDefaultCurrency - absoluteVATAllocatedDefaultCurrency).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                    newVatReceivedDefaultCurrency = new BigDecimal(totalVatReceivedDefaultCurrency - absoluteVATReceivedDefaultCurrency).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                    newVatAmount = new BigDecimal(totalVatAmount - absoluteVATAllocated).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                    newVatReceived = new BigDecimal(totalVatReceived - absoluteVATReceived).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                }

                // Running VAT totals for the remainder branch, kept in both currencies.
                absoluteVATAllocated += new BigDecimal(newVatAmount).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                absoluteVATAllocatedDefaultCurrency += new BigDecimal(newVatAmountDefaultCurrency).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                absoluteVATReceived += new BigDecimal(newVatReceived).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                absoluteVATReceivedDefaultCurrency += new BigDecimal(newVatReceivedDefaultCurrency).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();

                // A failed lookup is logged and the row is treated as not a voucher.
                boolean isVoucher = false;
                try {
                    isVoucher = getArticleType(conn, pm, vendorArticleId) == Article.ARTICLE_TYPE_CREDIT_VOUCHER;
                } catch (Exception ee) {
                    Logger.writeToLog("log.txt", ee);
                }

                int transactionLineId = 0;
                // A voucher row of several units becomes one line per unit, each with its own
                // voucher record. Every amount is split with splitAmount, so the pieces add back
                // to the row's totals. This branch does not write a line id back into the table
                // row.
                if (isVoucher && quantity > 1) {
                    //split this into one transaction line per voucher
                    float[] splitDiscountAmount = splitAmount(accumulatedDiscountAmount, quantity);
                    float[] splitSalePrice = splitAmount(itemSalePrice, quantity);
                    float[] splitPricePaid = splitAmount(itemPricePaid, quantity);
                    float[] splitPricePaidDefaultCurrency = splitAmount(itemPricePaidDefaultCurrency, quantity);
                    float[] splitVAT = splitAmount(newVatAmount, quantity);
                    float[] splitVATReceived = splitAmount(newVatReceived, quantity);
                    float[] splitVATReceivedDefCurr = splitAmount(newVatReceivedDefaultCurrency, quantity);

                    for (int transactionLine = 0; transactionLine < quantity; transactionLine++) {
                        transactionLineId = pm.getTransactionLine().add(conn, transLineId, transactionId, lineTypeId, 0, vendorArticleId, 1, unitPrice, unitPrice, splitDiscountAmount[transactionLine], splitSalePrice[transactionLine],
                                splitPricePaid[transactionLine], splitPricePaidDefaultCurrency[transactionLine],
                                wrappingTypeId, wrappingPrice, messageTypeId, message, messagePrice,
                                splitVAT[transactionLine], splitVATReceived[transactionLine], splitVATReceivedDefCurr[transactionLine], 0, 0, transactionDate);
                        // Each unit's discounts are saved with its negated split discount as the
                        // override amount. A split discount of 0 makes
                        // saveTransactionLineDiscounts read the amounts from the discount rows
                        // instead.
                        pm.getVoucher().add(conn, transactionLineId, discountSchemeId);
                        //apply discounts to this voucher
                        saveTransactionLineDiscounts(conn, pm, consoleTableModel, mainFrameDiscountsManager, i, transactionLineId, -1 * splitDiscountAmount[transactionLine], 1);
                    }
                    // Becomes the method's return value, which the caller reports as
                    // redrawRequired.
                    anyVoucher = true;
                } else {
                    Logger.writeToDebugLog(transactionDebugLogFile, "C50 Adding trans line for row: " + i + "   " + transactionId + " , " + lineTypeId + " , " + 0 + " , " + vendorArticleId + " , " + quantity + " , " + unitPrice + " , " + qtyPrice + " , " + accumulatedDiscountAmount + " , " + itemSalePrice + " , " + itemPricePaid + " , " + itemPricePaidDefaultCurrency +
                            " , " + wrappingTypeId + " , " + wrappingPrice + " , " + messageTypeId + " , " + message + " , " + messagePrice);

                    try {
                        // The message is unescaped from HTML, and both quote characters become
                        // backticks before saving. A failure keeps the message as it was.
                        message = StringHelper.replace(StringHelper.replace(HTMLHelper.revertHTML(message, false, true), "\"", "`"), "'", "`");
                    } catch (Exception ex) {
                    }

                    transactionLineId = pm.getTransactionLine().add(conn, transLineId, transactionId, lineTypeId, 0, vendorArticleId, quantity, unitPrice, qtyPrice, accumulatedDiscountAmount, itemSalePrice,
                            itemPricePaid, itemPricePaidDefaultCurrency,
                            wrappingTypeId, wrappingPrice, messageTypeId, message, messagePrice,
                            newVatAmount, newVatReceived, newVatReceivedDefaultCurrency, purchasePrice, purchasePriceVAT, transactionDate);
                    //got trans line id so store discounts applied
                    saveTransactionLineDiscounts(conn, pm, consoleTableModel, mainFrameDiscountsManager, i, transactionLineId, 0, foreignCurrSelected ? transactionExchangeRate : 1);
                    consoleTableModel.setValueAt(new Integer(transactionLineId), i, COLUMN_TRANSACTION_LINE_ID);
                    transLineConversion.put(new Integer(prevTransLineId), new Integer(transactionLineId));
                    //process voucher stuff
                    if (isVoucher) {
                        // Only vouchers whose description starts with "Voucher: " and ends with
                        // "Loyalty Points" record the points needed to generate a voucher.
                        long points = 0;
                        if (description.startsWith("Voucher: ") && description.endsWith("Loyalty Points")) {
                            points = pm.getCustomerSite().getPointsToGenerateVoucher();
                        }
                        // The base price column gives the voucher's value.
                        double voucherValue = getFloatValueAt(consoleTableModel, i, COLUMN_BASE_PRICE);
                        String voucherCode = null;
                        try {
                            // Reads the code cell directly from the data vector. A missing row or
                            // a non-String cell falls back to null.
                            voucherCode = (String) ((Vector) consoleTableModel.getDataVector().elementAt(i)).elementAt(COLUMN_CODE);
                        } catch (Exception ee) {
                            voucherCode = null;
                        }
                        // A null code creates a new voucher. Otherwise every "V" is removed and
                        // the rest is parsed as the existing voucher id, so "V123" gives 123 and
                        // that voucher is moved onto the new line.
                        if (voucherCode == null) { //new voucher
                            int voucherId = pm.getVoucher().add(conn, transactionLineId, discountSchemeId, points, (float) voucherValue);
                            voucherCode = pm.getVoucher().getVoucherCode(conn, voucherId);
                        } else { //old voucher
                            int voucherId = Integer.parseInt(voucherCode.replace("V", ""));
                            pm.getVoucher().updateTransLineId(conn, voucherId, transactionLineId);
                        }

                        // Writing the code back means a later save of the same table treats this
                        // voucher as an existing one.
                        consoleTableModel.setValueAt(voucherCode, i, COLUMN_CODE); //record voucher code on console
                    }
                }
            }
        }
        return anyVoucher;
    }

	
	/**
	 * Finds the article type through the vendor article's article id, and returns 0 when the
	 * vendor article has no article id. A null type in the article row throws NullPointerException
	 * on unboxing.
	 */
	public static int getArticleType(Connection conn, PersistenceManager pm, int vendorArticleId) throws SQLException {
		Hashtable vendorArticleRow = pm.getVendorArticle().getRow(conn, vendorArticleId);
		String aliasPrefixVA = pm.getVendorArticle().getAlias()+".";
		Object artIdObj = vendorArticleRow.get(aliasPrefixVA+"article_id");
		int articleId = 0;
		int articleType = 0;
		if (artIdObj != null) {
			articleId = (Integer) artIdObj;
			Hashtable articleRow = pm.getArticle().getRow(conn, articleId);
			String aliasPrefixA = pm.getArticle().getAlias()+".";
			articleType = (Integer) articleRow.get(aliasPrefixA+"article_type_domain_id");
		}
		return articleType;
	}

	/**
	 * An override of 0 makes each discount row supply its own amount.
	 */
	public static void saveTransactionLineDiscounts(Connection conn, PersistenceManager pm, DefaultTableModel consoleTableModel, DiscountManager discountManager, int row, int transactionLineId) throws Exception {
		// apply the discount rows below this one to this transaction line
		saveTransactionLineDiscounts(conn, pm, consoleTableModel, discountManager, row, transactionLineId, 0.0F);
	}

	/**
	 * Uses an exchange rate of 1, so table amounts are saved unconverted.
	 */
	public static void saveTransactionLineDiscounts(Connection conn, PersistenceManager pm, DefaultTableModel consoleTableModel, DiscountManager discountManager, int row, int transactionLineId, float overrideDiscountAmount) throws Exception {
		// apply the discount rows below this one to this transaction line
		saveTransactionLineDiscounts(conn, pm, consoleTableModel, discountManager, row, transactionLineId, overrideDiscountAmount, 1.0F);
	}
	
	/**
	 * Saves one discount record for each discount row directly below the given row, stopping at
	 * the first non-discount row or at the end of the table. The amount is the override when it is
	 * non-zero; otherwise it is each row's quantity price times exchangeRate, rounded, so -2.00 at
	 * 1.25 gives -2.50. Type, reason and description carry over from an earlier discount row when
	 * a later one leaves them null, because these variables are not reset in the loop.
	 */
	public static void saveTransactionLineDiscounts(Connection conn, PersistenceManager pm, DefaultTableModel consoleTableModel, DiscountManager discountManager, int row, int transactionLineId, float overrideDiscountAmount, float exchangeRate) throws Exception {		
		// apply the discount rows below this one to this transaction line
		String debugLogFile = pm.getHeavyweightTransferableAttribute() + "debug.txt";
		Logger.writeToDebugLog(debugLogFile, "D10 In saveTransactionLineDiscounts for row: "+row+"   transactionLineId: "+transactionLineId);
		float discountPercentage = 0;
		float discountAmount = overrideDiscountAmount;
		int discountSchemeId = 0;
		int discountTypeDomainId = 0;
		int discountReasonDomainId = 0;
		String discountReasonDesc = null;
		int maxLoop = 999999;
		int loopCount = 0;
		int discountRow = row + 1;
		// loopCount puts a fixed upper bound on the number of discount rows read.
		while (discountRow < consoleTableModel.getRowCount() && discountManager.isDiscountRow(discountRow) && loopCount++ <= maxLoop) {
			// Read as an int, so a fractional percentage is truncated.
			discountPercentage = getIntValueAt(consoleTableModel, discountRow, COLUMN_PERCENTAGE_DISCOUNT);
			if (overrideDiscountAmount == 0) {
				discountAmount = getFloatValueAt(consoleTableModel, discountRow, COLUMN_QTY_PRICE);
				discountAmount = new BigDecimal(discountAmount * exchangeRate).setScale(2,BigDecimal.ROUND_HALF_EVEN).floatValue();
			}
			discountSchemeId = getIntValueAt(consoleTableModel, discountRow, COLUMN_DISCOUNT_SCHEME_ID);
			if (consoleTableModel.getValueAt(discountRow, COLUMN_DISCOUNT_TYPE_DOMAIN_ID) != null) {
				discountTypeDomainId = (Integer) consoleTableModel.getValueAt(discountRow, COLUMN_DISCOUNT_TYPE_DOMAIN_ID);
			}
			if (consoleTableModel.getValueAt(discountRow, COLUMN_DISCOUNT_REASON_DOMAIN_ID) != null) {
				discountReasonDomainId = (Integer) consoleTableModel.getValueAt(discountRow, COLUMN_DISCOUNT_REASON_DOMAIN_ID);
			}
			if (consoleTableModel.getValueAt(discountRow, COLUMN_DISCOUNT_REASON_DESCRIPTION) != null) {
				discountReasonDesc = (String) consoleTableModel.getValueAt(discountRow, COLUMN_DISCOUNT_REASON_DESCRIPTION);
			}
			
			Logger.writeToDebugLog(debugLogFile, "D20 ADDING discount row: "+discountRow+"   discountPercentage: "+discountPercentage+"   discountSchemeId: "+discountSchemeId+"   discountAmount: "+discountAmount);
			TransactionLineDiscount.add(conn, transactionLineId, discountSchemeId, discountPercentage, discountAmount, discountTypeDomainId, discountReasonDomainId, discountReasonDesc);				
			discountRow++;
		}		
	}
		
    /**
     * Splits an amount into equal rounded parts, with the last part taking the rest so the parts
     * sum to the amount rounded to two places. For example, 10.00 into 3 gives 3.33, 3.33 and
     * 3.34. A splitInto of 0 makes amount / 0 infinite or NaN, and new BigDecimal then throws
     * NumberFormatException.
     */
    public static float[] splitAmount(float amount, int splitInto) {
        float[] splitAmounts = null;
        splitAmounts = new float[splitInto];
        BigDecimal initialAmount = new BigDecimal(amount).setScale(2, BigDecimal.ROUND_HALF_EVEN);

        BigDecimal splitAmount = new BigDecimal(amount / splitInto).setScale(2, BigDecimal.ROUND_HALF_EVEN);
        BigDecimal accumulatedAmount = new BigDecimal(0).setScale(2, BigDecimal.ROUND_HALF_EVEN);
        for (int i = 0; i < splitInto; i++) {
            // The last part is the rounded total minus the parts so far, computed at six places
            // with ceiling rounding and then rounded half-even to two.
            if (i == splitInto - 1) {
                // it is the last split. have to make sure the amount is not below or over. so, calculated it.
                splitAmount = new BigDecimal(initialAmount.doubleValue() - accumulatedAmount.doubleValue()).setScale(6, BigDecimal.ROUND_CEILING);
            }
            splitAmounts[i] = splitAmount.setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
            accumulatedAmount = accumulatedAmount.add(splitAmount.setScale(2, BigDecimal.ROUND_HALF_EVEN));
        }
        return splitAmounts;
    }

	/**
	 * Opens without a forced VAT recalculation.
	 */
	public static int openTransaction(Connection conn, PersistenceManager pm, DefaultTableModel consoleTableModel, DiscountManager discountManager, TillPanelModelInterface tillPanel, int transactionId) throws Exception {
		return openTransaction(conn, pm, consoleTableModel, discountManager, tillPanel, transactionId, false, null);
	}

	/**
	 * Appends a saved transaction's lines to the console table. When a till panel is given it also
	 * sets the panel's price mode, sell mode, currency and delivery date from the header. Each
	 * line becomes one row in the column layout above, possibly followed by a description row for
	 * correction-bin articles and a redeemed-date row for vouchers, with discounts restored
	 * through the discount manager. Existing rows are not cleared. Returns the header's object_id,
	 * or 0 when that is not a number.
	 */
	public static int openTransaction(
		Connection conn,
		PersistenceManager pm,
		DefaultTableModel consoleTableModel,
		DiscountManager discountManager,
		TillPanelModelInterface tillPanel,
		int transactionId,
		boolean forceVATRecalc,
		BigDecimal forcedVATRate
	) throws Exception {
    	
		String debugLogFile = pm.getHeavyweightTransferableAttribute() + "debug.txt";
    	
		Logger.writeToDebugLog(debugLogFile, "E10 IN openTransaction():  " +
			 "transactionId: " + transactionId + "   " +
			 "discountManager: " + discountManager
		);
    	
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    	
		Hashtable transactionRow = pm.getTransaction().getRow(conn, transactionId);
    	
		Logger.writeToDebugLog(debugLogFile,
			"E20 transactionRow: " + transactionRow
		);
    	
		String aliasPrefix = pm.getTransaction().getAlias() + ".";
    	
		int transactionTypeId = 0;
		if (transactionRow.get(aliasPrefix + "transaction_type_domain_id") != null) {
			transactionTypeId = ((Integer)transactionRow.get(aliasPrefix + "transaction_type_domain_id")).intValue();
		}
		int transactionSubTypeId = 0;
		if (transactionRow.get(aliasPrefix + "transaction_sub_type_domain_id") != null) {
			transactionSubTypeId = ((Integer)transactionRow.get(aliasPrefix + "transaction_sub_type_domain_id")).intValue();
		}
		int tillOperatorId = 0;
		if (transactionRow.get(aliasPrefix + "till_operator_id") != null) {
			tillOperatorId = ((Integer)transactionRow.get(aliasPrefix + "till_operator_id")).intValue();
		}
		// The currency stays 1 when the header has none or does not hold an Integer.
		int currencyId = 1;
		try {
			currencyId = ((Integer)transactionRow.get(aliasPrefix + "currency_id")).intValue();
		} catch (Exception dontCare) { }
    	
    	
		// Nett price mode
		boolean netPriceMode = false;
		// The value is accepted as "Y" or "1", in any case and with surrounding spaces.
		if (transactionRow.get(aliasPrefix + "nett_price_mode") != null) {
			String netPriceModeStr = transactionRow.get(aliasPrefix + "nett_price_mode") + "";
			if (netPriceModeStr.trim().equalsIgnoreCase("Y") || netPriceModeStr.trim().equalsIgnoreCase("1")) {
				netPriceMode = true;
			} else {
				netPriceMode = false;
			}
		}
		if (tillPanel != null) {
			tillPanel.setNetPriceMode(netPriceMode);
		}
    	
    	
		// Sell mode for purchase orders, quotes and stock transfer requests
		boolean isPurchaseOrder = false;
		// Purchase-type transactions put the panel into stock transfer or purchase order mode.
		// They also switch off VAT exemption, and their VAT code comes from the vendor.
		if (transactionTypeId == Transaction.TYPE_STANDARD_PURCHASE) {
			isPurchaseOrder = true;
			if (tillPanel != null) {
				if (transactionSubTypeId == Transaction.SUB_TYPE_TRANSACTION_STOCK_TRANSFER ||
					transactionSubTypeId == Transaction.SUB_TYPE_TRANSACTION_STOCK_TRANSFER_REQUEST) {
					tillPanel.setSellMode(TillPanelModelInterface.MODE_STOCK_TRANSFER, true);
				} else {
					tillPanel.setSellMode(TillPanelModelInterface.MODE_PURCHASE_ORDER, true);
				}
			}
		}
		// A stock transfer request overrides the sell mode set above.
		boolean isStockTransferRequest = Transaction.isStockTransferRequest(conn, transactionId);
		if (isStockTransferRequest && tillPanel != null) {
			tillPanel.setSellMode(TillPanelModelInterface.MODE_STOCK_TRANSFER_REQUEST, false);
		}
    	
    	
		int customerOrVendorId = 0;
		try {
			// A missing object_id becomes the text "null", which fails to parse and leaves 0.
			customerOrVendorId = Integer.parseInt("" + transactionRow.get(aliasPrefix + "object_id"));
		} catch (NumberFormatException dontCare) { }
    	
		boolean customerVatExempt = false;
		// VAT exemption is checked only for customers, never for the vendor of a purchase order.
		if (customerOrVendorId > 0 && ! isPurchaseOrder) {
			customerVatExempt = Customer.isCustomerVatExempt(pm, customerOrVendorId);
		}
    	
    	
		// The rate starts from the panel's current rate, or 1 without a panel, and is replaced by
		// the header's rate when there is one. Base prices below are divided by it.
		double exchangeRate = 1;
		if (tillPanel != null) {
			exchangeRate = tillPanel.getExchangeRate();
		}
		Logger.writeToDebugLog(debugLogFile, "E30 " +
			 "currencyId: " + currencyId + "   " +
			 "exchangeRate1: " + exchangeRate
		);
		if (transactionRow.get(aliasPrefix + "exchange_rate") != null) {
			exchangeRate = ((Number)transactionRow.get(aliasPrefix + "exchange_rate")).floatValue();
		}
		if (tillPanel != null) {
			tillPanel.changeCurrency(currencyId, exchangeRate);
		}
    	
    	
    	
		// Criteria are cleared first, so filters left on this object by earlier queries do not
		// narrow the line query.
		pm.getTransactionLine().removeAllCriteria();
		pm.getTransactionLine().addCriteria("transaction_id", "=", transactionId + "");
		// From here on aliasPrefix refers to transaction line columns, not the header.
		aliasPrefix = pm.getTransactionLine().getAlias() + ".";
		Vector transactionItems = pm.getTransactionLine().getRows(conn);
		for (int i=0; i < transactionItems.size(); i++) {
			
			Logger.writeToDebugLog(debugLogFile,
				"E40 processing transaction row: " + i
			);
			
			Hashtable rowData = (Hashtable)transactionItems.get(i);
			
			Vector tableRow = new Vector();
			int vendorArticleId = ((Integer)rowData.get(aliasPrefix + "vendor_article_id")).intValue();
			Integer vendorArticleClsfnId = null;
			// Without a till panel the classification id is looked up by vendor_article_id2. With
			// a panel the column is left null.
			if (tillPanel == null) {
				StringBuilder sb = new StringBuilder();
				sb.append("where ").append("vendor_article_id2");
				sb.append(" = ").append(vendorArticleId);
				Vector vacRowVector = pm.getVendorArticleClsfn().getRows(conn, sb.toString());
				if (vacRowVector.size() > 0) {
					Hashtable vacRow = (Hashtable)vacRowVector.get(0);
					Object vacObj = vacRow.get(pm.getVendorArticleClsfn().getAlias() + "." + "vendor_article_clsfn_id");
					if (vacObj != null) {
						vendorArticleClsfnId = (Integer)vacObj;
					}
				}
			}
			Integer wrappingTypeDomainId = new Integer(TransactionLine.WRAPPING_TYPE_NO_WRAPPING);
			Float wrappingPrice = new Float(0);
			Integer messageTypeDomainId = new Integer(TransactionLine.MESSAGE_TYPE_NO_MESSAGE);
			Float messagePrice = new Float(0);
			String messageText = "";
			if (rowData.get(aliasPrefix + "wrapping_type_domain_id") != null) {
				wrappingTypeDomainId = new Integer(((Number)rowData.get(aliasPrefix + "wrapping_type_domain_id")).intValue());
			}
			if (rowData.get(aliasPrefix + "wrapping_price") != null) {
				wrappingPrice = new Float(((Number)rowData.get(aliasPrefix + "wrapping_price")).floatValue());
			}
			if (rowData.get(aliasPrefix + "message_type_domain_id") != null) {
				messageTypeDomainId = new Integer(((Number)rowData.get(aliasPrefix + "message_type_domain_id")).intValue());
			}
			if (rowData.get(aliasPrefix + "message_text") != null) {
				messageText = (String)rowData.get(aliasPrefix + "message_text");
			}
			if (rowData.get(aliasPrefix + "message_price") != null) {
				messagePrice = new Float(((Number)rowData.get(aliasPrefix + "message_price")).floatValue());
			}
			Integer quantity = new Integer(((Number)rowData.get(aliasPrefix + "quantity")).intValue());
			Number unitPrice = (Number)rowData.get(aliasPrefix + "unit_price");
			Number qtyPrice = (Number)rowData.get(aliasPrefix + "quantity_price");
			// For example, a unit price of 12.50 at a rate of 1.25 gives a base price of 10.00.
			Float basePrice = new Float(unitPrice.floatValue() / exchangeRate);
			Number vatAmount = (Number)rowData.get(aliasPrefix + "vat");
			if (vatAmount == null) {
				vatAmount = new java.math.BigDecimal(0);
			}
			Integer transLineId = (Integer)rowData.get(aliasPrefix + "transaction_line_id");
			Integer transLineTypeDomainId = (Integer)rowData.get(aliasPrefix + "transaction_line_type_domain_id");
			Number discountAmount = (Number)rowData.get(aliasPrefix + "discount_amount");
			String lineDesc = "";
			if (rowData.get(aliasPrefix + "description") != null) {
				lineDesc += (String)rowData.get(aliasPrefix + "description");
			}
			// Till consolidation lines are prefixed with the operator's nickname and the sub
			// type's description, as in "nick: sub: line text". A failed nickname lookup prints
			// its stack trace and leaves the nickname out.
			if (transactionTypeId == Transaction.TYPE_TILL_CONOSLIDATION) {
				String extraText = "";
				if (tillOperatorId > 0) {
					try {
						extraText = "" + ((Hashtable)pm.getTillOperator().getRows(
							conn, "WHERE " + pm.getTillOperator().getAlias() + "." + "till_operator_id" + "=" + tillOperatorId
						).get(0)).get(pm.getTillOperator().getAlias() + "." + "nickname");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (transactionSubTypeId > 0) {
					if (extraText != null && extraText.trim().length() > 0) {
						extraText += ": ";
					}
					extraText += pm.getDomain().getDescription(conn, transactionSubTypeId);
				}
				if (extraText.trim().length() > 0 && lineDesc != null && lineDesc.trim().length() > 0) {
					lineDesc = extraText + ": " + lineDesc;
				} else if (extraText.trim().length() > 0) {
					lineDesc = extraText;
				}
			}
    		
			String indent = "";
			Integer discountSchemeId = new Integer(0);
			Hashtable vendorArticleData = pm.getVendorArticle().getRow(conn, vendorArticleId);
			String vendorArticleAliasPrefix = pm.getVendorArticle().getAlias() + ".";
			String articleCode = (String)vendorArticleData.get(vendorArticleAliasPrefix + "vendor_article_code");
			String articleDesc = (String)vendorArticleData.get(vendorArticleAliasPrefix + "short_description");
			Integer vatCode = (Integer)vendorArticleData.get(vendorArticleAliasPrefix + "vat_code_domain_id");
			Integer articleId = (Integer)vendorArticleData.get(vendorArticleAliasPrefix + "article_id");
			// A VAT-exempt customer forces code T7, and a purchase order takes the vendor's VAT
			// code instead of the article's.
			if (customerVatExempt) {
				vatCode = new Integer(Domain.VAT_CODE_T7);
			} else if (isPurchaseOrder) {
				vatCode = pm.getVendor().getVendorVatCodeDomainId(customerOrVendorId);
			}
			// A forced recalculation takes VAT out of the gross quantity price at the code's rate,
			// or at forcedVATRate for T1 when one is given. The rate is a percentage here, so
			// 120.00 at 20 gives 120 - 120/120*100 = 20.00.
			if (forceVATRecalc) {
				float vatRate = Domain.getDomainValue(conn, vatCode.intValue());
				if (vatCode.intValue() == Domain.VAT_CODE_T1) {
					if (forcedVATRate != null) {
						vatRate = forcedVATRate.floatValue();
					}
				}
				vatAmount = qtyPrice.floatValue() - qtyPrice.floatValue() / (100 + vatRate) * 100;
			}
			if (articleId == null) {
				articleId = new Integer(0);
			}
			Hashtable articleData = pm.getArticle().getRow(conn, articleId.intValue());
			String articleAliasPrefix = pm.getArticle().getAlias() + ".";
			Integer articleTypeDomainId = (Integer)articleData.get(articleAliasPrefix + "article_type_domain_id");
			// Return lines are prefixed with the description of the return line type.
			if (transLineTypeDomainId.intValue() == TransactionLine.TYPE_RETURN) {
				articleDesc = pm.getDomain().getDescription(conn, TransactionLine.TYPE_RETURN) +
					": " + articleDesc;
			}
			Vector additionalRow = null; // Used to display additional info about the voucher e.g. date/time redeemed
			// A credit voucher shows its voucher code in place of the article code. Its
			// description gets the scheme description, replaced by the redeemed points when there
			// are any. When the voucher was redeemed, the date is appended to a plain description
			// or shown on an extra row under a scheme description.
			if (articleTypeDomainId != null && articleTypeDomainId.intValue() == Article.ARTICLE_TYPE_CREDIT_VOUCHER) {
				// Get the voucher
				pm.getVoucher().removeAllCriteria();
				pm.getVoucher().addCriteria("transaction_line_id", "=", transLineId + "");
				Vector voucherRows = pm.getVoucher().getRows(conn);
				String voucherAliasPrefix = pm.getVoucher().getAlias() + ".";
				if (voucherRows.size() > 0) {
					Hashtable voucherRow = (Hashtable)voucherRows.get(0);
					articleCode = (String)voucherRow.get(voucherAliasPrefix + "voucher_code");
					String discountSchemeDesc = "";
					if (voucherRow.get(voucherAliasPrefix + "discount_scheme_id") != null) {
						discountSchemeId = (Integer)voucherRow.get(voucherAliasPrefix + "discount_scheme_id");
						if (discountSchemeId.intValue() > 0) {
							Hashtable discountSchemeRow = pm.getDiscountScheme().getRow(conn, discountSchemeId.intValue());
							int activationType = ((Integer)discountSchemeRow.get(pm.getDiscountScheme().getAlias() + "." + "activation_type_domain_id")).intValue();
							// Vouchers from schemes not activated by transaction price are
							// indented by three spaces; printRow keeps such indents when it wraps
							// lines.
							if (activationType != DiscountScheme.ACTIVATION_TYPE_TRANSACTION_PRICE) {
								indent = "   ";
							}
							discountSchemeDesc = (String)discountSchemeRow.get(pm.getDiscountScheme().getAlias() + "." + "description");
							discountSchemeDesc = ": " + discountSchemeDesc;
						}
					}
					int redeemedLoyaltyPoints = 0;
					Object redeemedPointsObj = voucherRow.get(voucherAliasPrefix + "redeemed_points");
					if (redeemedPointsObj != null) {
						try {
							redeemedLoyaltyPoints = Integer.parseInt("" + redeemedPointsObj);
						} catch (NumberFormatException nfe) {
							// Not a number; leave as 0
						}
					}
					// Redeemed points replace the scheme text when both are present.
					if (redeemedLoyaltyPoints > 0) {
						discountSchemeDesc = ": " + redeemedLoyaltyPoints + " Loyalty Points";
					}
					if (voucherRow.get(voucherAliasPrefix + "redeemed_date") != null) {
						String redeemedOn = "" + sdf.format((Date)voucherRow.get(voucherAliasPrefix + "redeemed_date"));
						if (! redeemedOn.equals("")) {
							if (discountSchemeDesc.equals("")) {
								articleDesc = articleDesc + " (redeemed " + redeemedOn + ")";
							} else {
								articleDesc = articleDesc + discountSchemeDesc;
								// The extra row has only nine cells, with the text in the
								// description column and no vendor article.
								additionalRow = new Vector();
								additionalRow.add(null);
								additionalRow.add("   (redeemed " + redeemedOn + ")");
								additionalRow.add(null);
								additionalRow.add(null);
								additionalRow.add(null);
								additionalRow.add(null);
								additionalRow.add(null);
								additionalRow.add(null);
								additionalRow.add(null);
							}
						}
					} else {
						articleDesc = articleDesc + discountSchemeDesc;
					}
				}
			}
			Integer schemeVisibilityDomainId = null;
			// The visibility is looked up only for a positive scheme id, which only a voucher sets
			// here.
			if (discountSchemeId != null && discountSchemeId.intValue() > 0) {
				Hashtable discountSchemeRow = pm.getDiscountScheme().getRow(conn, discountSchemeId.intValue());
				Object schemeVisibilityObj = discountSchemeRow.get(pm.getDiscountScheme().getAlias() + "." + "scheme_visibility_domain_id");
				if (schemeVisibilityObj != null && schemeVisibilityObj instanceof Integer) {
					schemeVisibilityDomainId = (Integer)schemeVisibilityObj;
				}
			}
    		
			// Apply transaction line level charges
    		
			qtyPrice = new BigDecimal(qtyPrice.floatValue()).setScale(2, BigDecimal.ROUND_HALF_EVEN)
			    .add(
					new BigDecimal(wrappingPrice.floatValue()).setScale(2, BigDecimal.ROUND_HALF_EVEN)
				 ).add(
					new BigDecimal(messagePrice.floatValue()).setScale(2, BigDecimal.ROUND_HALF_EVEN)
				);
				
    		
			// Stock shown: hotkeys stay at 0. With a panel, sales show the total across sites, and
			// purchase orders show the delivery site's total when one is set. Without a panel the
			// vendor article's quantity in stock is shown.
			int inStock = 0;
			// No need to get stock levels for hot keys
			if (! pm.getVendorArticle().isVendorArticleAHotKey(vendorArticleId)) {
				if (tillPanel != null) {
					if (! isPurchaseOrder) {
						Pair totalQtyAndMinLastStockTake = pm.getVendorArticleSite().getTotalQtyAndMinLastStockTake(
							vendorArticleId, true, false
						);
						if (totalQtyAndMinLastStockTake != null) {
							inStock = ((Integer)totalQtyAndMinLastStockTake.get(0)).intValue();
						}
					} else {
						Integer siteId = pm.getAddressClsfn().getPurchaseOrderDeliverySiteId(transactionId);
						Pair totalQtyAndMinLastStockTake = null;
						if (siteId != null) {
							totalQtyAndMinLastStockTake = pm.getVendorArticleSite().getTotalQtyAndMinLastStockTake(
								vendorArticleId, true, true, siteId.intValue() // At specified site only
							);
						} else {
							totalQtyAndMinLastStockTake = pm.getVendorArticleSite().getTotalQtyAndMinLastStockTake(
								vendorArticleId, true, true
							);
						}
						if (totalQtyAndMinLastStockTake != null) {
							inStock = ((Integer)totalQtyAndMinLastStockTake.get(0)).intValue();
						}
					}
				} else {
					inStock = pm.getVendorArticle().getQuantityInStock(conn, vendorArticleId);
				}
			}
    		
    		
			// Transaction line status
    		
			String lineStatusDesc = null;
			// Without a panel, or for hotkeys, the status stays 0 with no description.
			int lineStatusId = 0;
			
    		
			// Don't need to populate status for hot keys, but we do need the
			// column because we may have other rows with a status
			
			if (! pm.getVendorArticle().isVendorArticleAHotKey(vendorArticleId)) {
				
				if (tillPanel != null) {
		            
					Pair pair = TransactionLineStatus.getTransactionLineStatus(pm, transLineId);
					lineStatusId = (Integer)pair.get(0);
					lineStatusDesc = (String)pair.get(1);
					
				} else {
					lineStatusId = 0;
					lineStatusDesc = null;
				}
			}
    		
    		    		
								
			// Cells are added in column order from COLUMN_CODE to COLUMN_STATUS_DESCRIPTION. The
			// quantity price here includes the wrapping and message charges added above, while the
			// unit price does not.
			tableRow.add(articleCode);
			tableRow.add(indent + articleDesc);
			tableRow.add(quantity);
			tableRow.add(new Integer(inStock));
			tableRow.add(new BigDecimal(unitPrice.floatValue()).setScale(2, BigDecimal.ROUND_HALF_EVEN));
			tableRow.add(new BigDecimal(qtyPrice.floatValue()).setScale(2, BigDecimal.ROUND_HALF_EVEN));
			tableRow.add(new Integer(vendorArticleId));
			tableRow.add(transLineTypeDomainId);
			// The percentage discount column starts at 0. Discount detail comes back as separate
			// discount rows from restoreDiscounts.
			tableRow.add(new BigDecimal(0));
			tableRow.add(transLineId);
			tableRow.add(discountSchemeId);
			tableRow.add(schemeVisibilityDomainId);
			tableRow.add(null);
			tableRow.add(null);
			tableRow.add(vendorArticleClsfnId);
			tableRow.add(new BigDecimal(basePrice.floatValue()).setScale(2, BigDecimal.ROUND_HALF_EVEN));
			tableRow.add(wrappingTypeDomainId);
			tableRow.add(new BigDecimal(wrappingPrice.floatValue()).setScale(2, BigDecimal.ROUND_HALF_EVEN));
			tableRow.add(messageTypeDomainId);
			tableRow.add(messageText);
			tableRow.add(new BigDecimal(messagePrice.floatValue()).setScale(2, BigDecimal.ROUND_HALF_EVEN));
			tableRow.add(vatCode);
			tableRow.add(new BigDecimal(vatAmount.floatValue()).setScale(2, BigDecimal.ROUND_HALF_EVEN));
			tableRow.add(articleTypeDomainId);
			tableRow.add(null);
			tableRow.add(null);
			tableRow.add(null);
			tableRow.add(new Integer(lineStatusId));
			tableRow.add(lineStatusDesc);
    		
			// With a panel, the light button fills the extras column, so rows have 30 cells with a
			// panel and 29 without.
			if (tillPanel != null) {
				JButton lightButton = tillPanel.buildLightButton(wrappingTypeDomainId, messageTypeDomainId, false);
				tableRow.add(lightButton);
			}
			Logger.writeToDebugLog(debugLogFile,
				"E60 " +
				 "adding row to model: " + tableRow
			);
			consoleTableModel.addRow(tableRow);
    		
			// A correction-bin article gets a second row that carries the line description and
			// line type but no vendor article, so the stock and delivery loops skip it.
			if (articleTypeDomainId != null && articleTypeDomainId.intValue() == Article.ARTICLE_TYPE_CORRECTION_BIN) {
				tableRow = new Vector();
				tableRow.add(null);
				tableRow.add(lineDesc);
				tableRow.add(null);
				tableRow.add(null);
				tableRow.add(null);
				tableRow.add(null);
				tableRow.add(null);
				tableRow.add(transLineTypeDomainId);
				tableRow.add(null);
				consoleTableModel.addRow(tableRow);
			}
    		
			Logger.writeToDebugLog(debugLogFile,
				"E70 " +
				 "about to restore discounts: " + " " +
				 "discountAmount: " + discountAmount + "  " +
				 "transLineId: " + transLineId
			);
    		
			// Discounts are restored only for lines with a non-zero discount amount. A failure
			// shows a message when there is a panel and is otherwise dropped.
			if (discountAmount.floatValue() != 0f) {
				Logger.writeToDebugLog(debugLogFile,
					"E80 " +
					 "IN about to restore discounts: " + " " +
					 "conn == null?: " + (conn == null)
				);
				Logger.writeToDebugLog(debugLogFile,
					"E80 " +
					 "IN about to restore discounts: " + " " +
					 "discountManager: " + discountManager
				);
				try {
					discountManager.restoreDiscounts(conn, transLineId);
				} catch (Exception ee) {
					if (tillPanel != null) {
						ExceptionManager.handleMessageOnlyException(tillPanel.getTopLevelAncestor(), new Exception("Failed to restore discounts"));
					}
				}
			} 
			// The redeemed-date row is added after the restored discounts.
			if (additionalRow != null) {
				consoleTableModel.addRow(additionalRow);
			}
    		
		}
    	
		// With a panel, the delivery date is set from the schedule and the view is refreshed, then
		// the first row is selected.
		if (tillPanel != null) {
			tillPanel.setDeliveryDate(getTransactionDeliveryDate(conn, transactionId));
			tillPanel.recalcRowHeights();
			tillPanel.calculateSubTotal();
			tillPanel.scrollToAndSelectRow(0);
		}
    	
		return customerOrVendorId;
		
		
	}

	/**
	 * Returns the schedule_date of the first schedule row for the transaction, or null when there
	 * is none. The ResultSet closes with its statement.
	 */
	public static Date getTransactionDeliveryDate(Connection conn, int transactionId) throws SQLException {
		Statement stmt = conn.createStatement();
		Date deliveryDate = null;
		try {
			String sql;
			sql = "select schedule_date from schedule where " + //
					"transaction_id = " + transactionId;
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next()) {
				deliveryDate = rs.getDate(1);
			}
		} finally {
			stmt.close();
		}
		return deliveryDate;
	}
	
	/**
	 * Keeps the rows with payment_type_id 4, does not log, and uses no website for retries.
	 */
	public static void deleteTransactionSubEntities(Connection conn, int transactionId) throws Exception {
		deleteTransactionSubEntities(conn, transactionId, false, null);
	}
	
	/**
	 * Deletes a transaction's line discounts, lines, payment descriptions and payments in that
	 * order, child rows first, one id at a time through performDeleteRows with commits off. Rows
	 * with payment_type_id 4, and their descriptions, are kept unless removeVoucherPayments is
	 * true. There are up to four attempts: an exception whose message contains "deadlock" rolls
	 * back, waits one second and retries, while any other exception is rethrown after the
	 * rollback.
	 */
	public static void deleteTransactionSubEntities(Connection conn, int transactionId, boolean removeVoucherPayments, WebSite website) throws Exception {
		// Deletes from 4 tables, children first, taking care of foreign keys
		Statement stmt = null;
		int loopCount = 0;
		while (loopCount <= 3) {
			loopCount++;
			try {
				stmt = conn.createStatement();
				String sql;
				
				sql = "select tld.transaction_line_discount_id from transaction_line_discount tld, transaction_line tl where " + //
						"tl.transaction_line_id = tld.transaction_line_id " + //
						"and tl.transaction_id = " + transactionId;
				String delSql = "delete from transaction_line_discount where transaction_line_discount_id = ";
				performDeleteRows(stmt, sql, delSql, website, false);
	
				sql =  "select tl.transaction_line_id from transaction_line tl where " + //
						"tl.transaction_id = " + transactionId;
				delSql = "delete from transaction_line where transaction_line_id = ";
				performDeleteRows(stmt, sql, delSql, website, false);
				
				// A failure while deleting payment descriptions is ignored, and the payments are
				// still deleted.
				try {
					sql = "select tpd.transaction_payment_desc_id from transaction_payment tp, transaction_payment_desc tpd where " + //
							"tp.transaction_payment_id = tpd.transaction_payment_id and " + //
							"tp.transaction_id = " + transactionId;
					if (! removeVoucherPayments) {
						sql += " and tp.payment_type_id <> 4";
					}
					delSql = "delete from transaction_payment_desc where transaction_payment_desc_id = ";
					performDeleteRows(stmt, sql, delSql, website, false);
				} catch (Exception e) {
				}
				
				sql = "select tp.transaction_payment_id from transaction_payment tp where " + //
						"tp.transaction_id = " + transactionId;
				if (! removeVoucherPayments) {
					sql += " and tp.payment_type_id <> 4";
				}
				delSql = "delete from transaction_payment where transaction_payment_id = ";
				performDeleteRows(stmt, sql, delSql, website, false);
				// Setting the counter past the limit ends the loop after a successful pass.
				loopCount = 99;
			} catch (Exception ee) {
				if (website != null) {
					website.writeToLog("  ");
					website.writeToLog("Exception with retry follows. Retry loop counter: " + loopCount);
					website.writeToLog(ee);
				}
				try {conn.rollback();} catch (Exception e) {}
				// The fourth failure is rethrown whatever its message.
				if (loopCount > 3) {
					throw ee;
				} else {
					if (ee.getMessage() == null || ee.getMessage().indexOf("deadlock") == -1) {
						throw ee;	//	only deadlocks are retried
					} else {
						try {Thread.sleep(1000);} catch (InterruptedException e) {} // wait and then retry
					}
				}
			} finally {
				// A new statement is created on every attempt and closed here.
				stmt.close();
			}
		}
	}
	
	/**
	 * Commits are allowed and no website is used for logging retries.
	 */
	public static void performDeleteRows(Statement stmt, String sql, String delSql) throws Exception {
		TransactionManager.performDeleteRows(stmt, sql, delSql, null, true);
	}

	/**
	 * Deletes one id per statement.
	 */
	public static void performDeleteRows(Statement stmt, String sql, String delSql, WebSite website, boolean allowCommit) throws Exception {
		TransactionManager.performDeleteRows(stmt, sql, delSql, website, allowCommit, false);
	}
	
	/**
	 * Runs the select, collects the first column as ints, then runs delSql with each id appended,
	 * through WebSite.RetryAdapter with three tries. All ids are read before any delete, because
	 * running another statement on the same Statement closes its open ResultSet. In chunked mode
	 * delSql must accept a list such as "(1, 2, 3)", since ids are joined with the list's toString
	 * and its brackets swapped for parentheses.
	 */
	public static void performDeleteRows(Statement stmt, String sql, String delSql, WebSite website, boolean allowCommit, boolean chunked) throws Exception {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		int id;
		String thisSQL;
		int chunkcount;
		ArrayList<Integer> idList;
		ResultSet rs = stmt.executeQuery(sql);
		while (rs.next()) {
			id = rs.getInt(1);
			ids.add(id);
		}
		if (chunked) {
			chunkcount = 0;
			idList = new ArrayList<Integer>();
			for (int i = 0; i < ids.size(); i++) {
				id = ids.get(i);
				idList.add(id);
				chunkcount = chunkcount + 1;
				// A batch is sent at 100 ids or at the end of the list, so 250 ids give deletes of
				// 100, 100 and 50.
				if (chunkcount <= 99 && i != ids.size() - 1) {	// not at end of list
					//	keep adding ids
				} else {	//	delete this bunch
					thisSQL = delSql + idList.toString().replace("[", "(").replace("]", ")");
					new WebSite.RetryAdapter(website, stmt, thisSQL, "Controlled exception deleting rows: " + thisSQL, 3, allowCommit);
					chunkcount = 0;
					idList.clear();
				}
			}
		} else {
			for (int i = 0; i < ids.size(); i ++) {
				id = ids.get(i);
				thisSQL = delSql + id;
				new WebSite.RetryAdapter(website, stmt, thisSQL, "Controlled exception deleting rows: " + thisSQL, 3, allowCommit);
			}
		}
	}
	
	/**
	 * Variant that deletes with IN lists on a single Statement, without retries. Discounts and
	 * lines are deleted only when the transaction has lines, and a failure on payment descriptions
	 * is printed and ignored.
	 */
	public static void deleteTransactionSubEntities_deprecated(Connection conn, int transactionId, boolean removeVoucherPayments) throws SQLException {
		Statement stmt = conn.createStatement();
		String transLineIds;
		String sql;
		ResultSet rs;
		int sqlRes = 0;
		try {
			transLineIds = "";
			sql = "select transaction_line_id from transaction_line where " + //
					"transaction_id = " + transactionId;
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				if (! transLineIds.equals("")) {
					transLineIds += ",";
				}
				transLineIds += rs.getInt(1);
			}
			if (! transLineIds.equals("")) {
				sql = "delete from transaction_line_discount where transaction_line_id in (" + transLineIds + ")";
				sqlRes = stmt.executeUpdate(sql);
				
				sql = "delete from transaction_line where transaction_id = " + transactionId;
				sqlRes = stmt.executeUpdate(sql);
			}
			
			String transPaymentIds = "";
			sql = "select transaction_payment_id from transaction_payment where " +
					"transaction_id = " + transactionId;
			if (! removeVoucherPayments) {
				sql += " and payment_type_id <> 4";
			}
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				if (! transPaymentIds.equals("")) {
					transPaymentIds += ",";
				}
				transPaymentIds += rs.getInt(1);
			}
			if (! transPaymentIds.equals("")) {
				try {
					sql = "delete from transaction_payment_desc where transaction_payment_id in (" + transPaymentIds + ")";
					sqlRes = stmt.executeUpdate(sql);
				} catch (Exception ee) {
					ee.printStackTrace();
				}
				sql = "delete from transaction_payment where transaction_id =" + transactionId;
				sqlRes = stmt.executeUpdate(sql);
			}
		} finally {
			stmt.close();
		}
	}

	/**
	 * Clears the master_* link ids on a transaction's line discounts, lines, payment descriptions
	 * and payments, and sets master_created_on to a fixed early timestamp. Each SQL text is
	 * written to the error log before it runs. A failure on payment descriptions is printed and
	 * the payments are still updated.
	 */
	public static void resetDownloadTransactionSubEntities(Connection internetConn, int transactionId) throws SQLException {
		Statement stmt = internetConn.createStatement();
		String transLineIds;
		String sql;
		ResultSet rs;
		PreparedStatement pstmt = null;
		try {
			transLineIds = "";
			sql = "select transaction_line_id from transaction_line where " + //
					"transaction_id = " + transactionId;
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				if (! transLineIds.equals("")) {
					transLineIds += ",";
				}
				transLineIds += rs.getInt(1);
			}
			// GregorianCalendar counts months from 0, so the month argument 1 is the second month.
			Timestamp startTime = new Timestamp(new GregorianCalendar(2001, 1, 1).getTimeInMillis());
			if (! transLineIds.equals("")) {
				sql = "update transaction_line_discount set master_transaction_line_discount_id = null, master_created_on = ? where " +
						"transaction_line_id in (" + transLineIds + ")";
				ExceptionManager.writeToErrorLog(sql);
				pstmt = internetConn.prepareStatement(sql);
				pstmt.setTimestamp(1, startTime);
				pstmt.executeUpdate();
				
				sql = "update transaction_line set master_transaction_line_id = null, master_created_on = ? where transaction_id = " + transactionId;
				ExceptionManager.writeToErrorLog(sql);
				// Each PreparedStatement is closed before the next SQL is prepared. The last one
				// is closed in finally.
				pstmt.close();
				pstmt = internetConn.prepareStatement(sql);
				pstmt.setTimestamp(1, startTime);
				pstmt.executeUpdate();
			}
			
			String transPaymentIds = "";
			sql = "select transaction_payment_id from transaction_payment where " +
					"transaction_id = " + transactionId;
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				if (! transPaymentIds.equals("")) {
					transPaymentIds += ",";
				}
				transPaymentIds += rs.getInt(1);
			}
			if (! transPaymentIds.equals("")) {
				try {
					sql = "update transaction_payment_desc set master_transaction_payment_desc_id = null, master_created_on = ? where " +
							"transaction_payment_id in (" + transPaymentIds + ")";
					ExceptionManager.writeToErrorLog(sql);
					if (pstmt != null) {
						pstmt.close();
					}
					pstmt = internetConn.prepareStatement(sql);
					pstmt.setTimestamp(1, startTime);
					pstmt.executeUpdate();
				} catch (Exception ee) {
					ee.printStackTrace();
				}
				sql = "update transaction_payment set master_transaction_payment_id = null, master_created_on = ? where transaction_id =" + transactionId;
				ExceptionManager.writeToErrorLog(sql);
				if (pstmt != null) {
					pstmt.close();
				}
				pstmt = internetConn.prepareStatement(sql);
				pstmt.setTimestamp(1, startTime);
				pstmt.executeUpdate();
			}
		} finally {
			if (stmt != null) {
				stmt.close();
			}
			if (pstmt != null) {
				pstmt.close();
			}
		}
	}

	/**
	 * Copies every cell into new row Vectors; the cell objects themselves are shared with the
	 * model, not copied.
	 */
	public static Vector getTableModelDataRows(DefaultTableModel tableModel) {
		Vector dataRows = new Vector();
		for (int row = 0; row < tableModel.getRowCount(); row++) {
			Vector dataRow = new Vector();
			for (int col = 0; col < tableModel.getColumnCount(); col++) {
				dataRow.add(tableModel.getValueAt(row, col));
			}
			dataRows.add(dataRow);
		}
		return dataRows;
	}

	/**
	 * Collects the rows with a negative item count. With removeRow set, each such row is also
	 * removed and the index steps back, so the row that shifts up is not skipped. An items cell
	 * that is not an Integer throws ClassCastException.
	 */
	public static Vector getReturnsTableModelDataRows(DefaultTableModel tableModel, boolean removeRow) {
		Vector dataRows = new Vector();
		Object itemsObj;
		for (int row = 0; row < tableModel.getRowCount(); row++) {
			itemsObj = tableModel.getValueAt(row, COLUMN_ITEMS);
			if (itemsObj != null && ((Integer)itemsObj).intValue() < 0) {
				Vector dataRow = new Vector();
				for (int col = 0; col < tableModel.getColumnCount(); col++) {
					dataRow.add(tableModel.getValueAt(row, col));
				}
				dataRows.add(dataRow);
				if (removeRow) {
					tableModel.removeRow(row);
					row = row - 1; // must stay on same row until next row has shifted up
				}
			}
		}
		return dataRows;
	}

	/**
	 * Header names in COLUMN_ order, 32 entries from Code to Basket Index. A new column needs both
	 * a constant and a header here, in the same position.
	 */
	public static Vector createConsoleTableHeadings() {
		Vector dataHdrs = new Vector();
		dataHdrs.add("Code");
		dataHdrs.add("Description");
		dataHdrs.add("Items");
		dataHdrs.add("In Stock");
		dataHdrs.add("Unit Price");
		dataHdrs.add("Qty Price");
		dataHdrs.add("VendorArticleId");
		dataHdrs.add("Type");
		dataHdrs.add("Discount %");
		dataHdrs.add("TransactionLineId");
		dataHdrs.add("DiscountSchemeId");
		dataHdrs.add("DiscountSchemeVisibilityId");
		dataHdrs.add("ItemsUsedOnScheme");
		dataHdrs.add("ItemsUsedOnTrialScheme");
		dataHdrs.add("VendorArticleClsfnId");
		dataHdrs.add("Base Unit Price (no exchange rate applied)");
		dataHdrs.add("Wrapping");
		dataHdrs.add("Wrap Price");
		dataHdrs.add("Message");
		dataHdrs.add("Message Text");
		dataHdrs.add("Message Price");
		dataHdrs.add("Vat Code");
		dataHdrs.add("Vat Amount");
		dataHdrs.add("Article Type");
		dataHdrs.add("Discount Type");
		dataHdrs.add("Discount Reason Code");
		dataHdrs.add("Discount Reason");
		dataHdrs.add("Status Id");
		dataHdrs.add("Status");
		dataHdrs.add("Extras");
		dataHdrs.add("Orig VendorArticleId");
		dataHdrs.add("Basket Index");
		return dataHdrs;
	}

	/**
	 * Builds a 32-cell row from a web service product. Code, description, quantity, unit price,
	 * quantity price and vendor article id go in their columns, and every other cell is null.
	 */
	public static Vector createConsoleTableSimpleDataRow(Product product) {
		Vector dataHdrs = new Vector();
		dataHdrs.add(product.getParentProductCode());
		dataHdrs.add(product.getShortDescription());
		dataHdrs.add(Integer.valueOf(product.getQuantity()));
		dataHdrs.add(null);
		dataHdrs.add(Float.valueOf(product.getPrice()));
		dataHdrs.add(Float.valueOf(product.getQuantityPrice()));
		dataHdrs.add(Integer.valueOf(product.getProductId()));
		dataHdrs.add(null);
		dataHdrs.add(null);
		dataHdrs.add(null);
		dataHdrs.add(null);
		dataHdrs.add(null);
		dataHdrs.add(null);
		dataHdrs.add(null);
		dataHdrs.add(null);
		dataHdrs.add(null);
		dataHdrs.add(null);
		dataHdrs.add(null);
		dataHdrs.add(null);
		dataHdrs.add(null);
		dataHdrs.add(null);
		dataHdrs.add(null);
		dataHdrs.add(null);
		dataHdrs.add(null);
		dataHdrs.add(null);
		dataHdrs.add(null);
		dataHdrs.add(null);
		dataHdrs.add(null);
		dataHdrs.add(null);
		dataHdrs.add(null);
		dataHdrs.add(null);
		dataHdrs.add(null);
		return dataHdrs;
	}

	/**
	 * For each row with a vendor article, reads the code of its preferred vendor article. A code
	 * starting with "[" names a ticket, and a PDF ticket is written with the row's description,
	 * quantity and unit price. When the query returns several rows, the last one is used.
	 */
	public static void printTickets(Connection conn, ArticleConsoleModel model, int transactionId, String customerName) throws SQLException {
		DefaultTableModel consoleTableModel = model.getConsoleTableModel();
		for (int i = 0; i < consoleTableModel.getRowCount(); i++) {
			if (consoleTableModel.getValueAt(i, COLUMN_VENDOR_ARTICLE_ID) != null) {
				int vaId = TransactionManager.getIntValueAt(consoleTableModel, i, COLUMN_VENDOR_ARTICLE_ID);
				String supplierCode = null;
				String code = null;
				String sql = "select va2.vendor_article_code, va1.vendor_article_code from vendor_article va1, vendor_article va2 where " + //
						"va1.preferred_vendor_article_id = va2.vendor_article_id " + //
						"and va1.vendor_article_id = " + vaId;
				Statement stmt = null;
				try {
					stmt = conn.createStatement();
					ResultSet rs = stmt.executeQuery(sql);
					while (rs.next()) {
						supplierCode = rs.getString(1);
						code = rs.getString(2);
					}
				} finally {
					stmt.close();
				}
				// Every bracket is removed and the result trimmed, so "[ Gate A ]" becomes "Gate
				// A".
				if (supplierCode != null && supplierCode.startsWith("[")) { // contains print name
					String ticketName = StringHelper.replace(supplierCode, "[", "");
					ticketName = StringHelper.replace(ticketName, "]", "");
					ticketName = ticketName.trim();
					String desc = TransactionManager.getStringValueAt(consoleTableModel, i, COLUMN_DESCRIPTION);
					int qty = TransactionManager.getIntValueAt(consoleTableModel, i, COLUMN_ITEMS);
					float price = TransactionManager.getFloatValueAt(consoleTableModel, i, COLUMN_UNIT_PRICE);
					new PdfTicket();
					PdfTicket.writeTicket(ticketName, code, desc, qty, price, transactionId, customerName);
				}
			}
		}
	}

	/**
	 * No currency symbol is given, so it is looked up, and widths of 0 keep the printer's
	 * configured widths.
	 */
	public static String print(ArticleConsoleModel model, int paymentCurrencyId, boolean giftReceiptRequired, EscPoSPrinter posPrinter, boolean suppressPrinting, boolean isTillCorrection) throws SQLException, UnsupportedCommOperationException, TooManyListenersException, PortInUseException, PoSCommPort.AppAlreadyRunningException, IOException {
		return print(model, paymentCurrencyId, giftReceiptRequired, posPrinter, suppressPrinting, isTillCorrection, null, 0, 0);
	}

	
	/**
	 * Builds receipt text for each printable row and, unless suppressPrinting is set, sends it to
	 * posPrinter through printRow; it returns the concatenated text. Scheme rows are skipped when
	 * the scheme is hidden on receipts, applies to every item, or the receipt is a gift receipt.
	 * Price override discounts are not printed. Wrapping and message extras are printed after the
	 * last row of their line, and each every-item scheme is printed once at the end.
	 */
	public static String print(ArticleConsoleModel model, int paymentCurrencyId, boolean giftReceiptRequired, EscPoSPrinter posPrinter, boolean suppressPrinting, boolean isTillCorrection, String currencySymbol, int maxReceiptWidth, int maxAmountWidth) throws SQLException, UnsupportedCommOperationException, TooManyListenersException, PortInUseException, PoSCommPort.AppAlreadyRunningException, IOException
	{
		String printLines = "";
		boolean printedVoucherSpacer = false;
		boolean showArticleCode = false;
		boolean isFromWebSite = model instanceof ShoppingBasket;
		
		// A failure reading the option leaves article codes hidden.
		try {			
			if(model != null && model.getPersistenceManager()  != null  && model.getPersistenceManager().getSystemOption() != null)				
				showArticleCode = model.getPersistenceManager().getSystemOption().getValueBoolean("[ConfigurationOptions, Printer, ReceiptOptions, ShowArticleCode]");			
		}
		catch (Exception e) { }		
				
		DefaultTableModel consoleTableModel = model.getConsoleTableModel();
		
		DiscountManager discountManager = model.getDiscountManager();
		Hashtable constantDiscountSchemes = discountManager.getVisibleSchemesThatOccurOnEveryItem();
		Vector extras = new Vector();
		
		// Rows without a line id, such as discount rows, keep the last id seen, so their extras
		// stay grouped under the article row above.
		int transLineId = -1;
		
		for(int i = 0; i < consoleTableModel.getRowCount(); i++) {
			
			if(consoleTableModel.getValueAt(i,COLUMN_TRANSACTION_LINE_ID) != null)
				transLineId = getIntValueAt(consoleTableModel,i,COLUMN_TRANSACTION_LINE_ID);
			int discountSchemeId = getIntValueAt(consoleTableModel,i,COLUMN_DISCOUNT_SCHEME_ID);
		
			boolean printRow = true;
			if(discountSchemeId > 0) {
				if(!discountManager.isDiscountSchemeVisibleOnReceipt(discountSchemeId))
					printRow = false;
				if(constantDiscountSchemes != null && constantDiscountSchemes.containsKey(new Integer(discountSchemeId)))				
					printRow = false;
				if(giftReceiptRequired)
					printRow = false;
			}

			
			// For a till correction, each row after the first prints its description followed by a
			// signature line and is not printed as an item. The ESC/POS path writes through the
			// serial port, and the JavaPOS path uses escape feed sequences and logs any failure.
			if(isTillCorrection && i > 0) {								

				String formattedUserTextSmall = new JustifyString().left(new Double(model.getPersistenceManager().getSystemOption().getValueInt("[ConfigurationOptions, Printer, MaxPrintWidth]")).intValue(), getStringValueAt(consoleTableModel,i,COLUMN_DESCRIPTION));
				
				if(!model.getPersistenceManager().getSystemOption().getValueBoolean("[ConfigurationOptions, ReceiptPrinterSettings, UseJavaPosPrinter]")){
					posPrinter.getPosSerialPort().write(10, 1);
					posPrinter.writeLineWithSpecialCharacters(formattedUserTextSmall).write(10, 3);
					posPrinter.getPosSerialPort().write(10, 3).write("Signed ________________________________").write(10, 3);						
				}
				else{
					try{
						((JavaPosPrinter)posPrinter).getPosPrinter().printNormal(JavaPosPrinter.PTR_S_RECEIPT, JavaPosPrinter.escSequence + "|1" + "lF");
						((JavaPosPrinter)posPrinter).writeLineWithSpecialCharacters(formattedUserTextSmall);
						((JavaPosPrinter)posPrinter).getPosPrinter().printNormal(JavaPosPrinter.PTR_S_RECEIPT, JavaPosPrinter.escSequence + "|2" + "lF");									
						((JavaPosPrinter)posPrinter).getPosPrinter().printNormal(JavaPosPrinter.PTR_S_RECEIPT, "Signed ________________________________");
						((JavaPosPrinter)posPrinter).getPosPrinter().printNormal(JavaPosPrinter.PTR_S_RECEIPT, JavaPosPrinter.escSequence + "|1" + "lF");	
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
					String code = getStringValueAt(consoleTableModel,i,COLUMN_CODE);
					if (code != null && code.trim().length() > 0)
						description = code + " ";
				}
				description += getStringValueAt(consoleTableModel,i,COLUMN_DESCRIPTION); 								
				
				// Price override discount rows are not printed.
				if(getIntValueAt(consoleTableModel,i,COLUMN_DISCOUNT_TYPE_DOMAIN_ID) == Domain.DISCOUNT_TYPE_PRICE_OVERRIDE)
					printRow = false;
				
			}				
				
			if(printRow)
			{
				int quantity = getIntValueAt(consoleTableModel,i,COLUMN_ITEMS);
				float unitPrice = getFloatValueAt(consoleTableModel,i,COLUMN_UNIT_PRICE);
				float price = getFloatValueAt(consoleTableModel,i,COLUMN_QTY_PRICE);
				int vendorArticleId = getIntValueAt(consoleTableModel,i,COLUMN_VENDOR_ARTICLE_ID);
											
				// For an article row that has a following row, discounts from schemes hidden on
				// the receipt are folded into the price, and the unit price is recomputed from it.
				// A quantity of 0 would make the float unit price infinite.
				if (vendorArticleId > 0 && (i+1) < consoleTableModel.getRowCount()) {
					price = discountManager.addToPriceDiscountSchemesNotVisibleOnReceipt(i, price);
					unitPrice = (price / quantity);
				}
				
				// Extras are multiplied by quantity and taken out of the printed price, because
				// they print on rows of their own.
				float wrappingPrice1 = quantity * getFloatValueAt(consoleTableModel,i,COLUMN_WRAPPING_PRICE);
				float messagePrice1 = quantity * getFloatValueAt(consoleTableModel,i,COLUMN_MESSAGE_PRICE);
				price = price - wrappingPrice1 - messagePrice1;

				// A feed is printed once before a trailing run of voucher rows, and only on
				// non-JavaPOS printers.
				if (printedVoucherSpacer == false && remainingLinesAreAllVoucherLines(consoleTableModel, i)) {
					if(posPrinter != null && !(posPrinter instanceof JavaPosPrinter))
						posPrinter.writeLineFeed(2);						
					printedVoucherSpacer = true;
				}
				
				if(currencySymbol == null)				
					currencySymbol = model.getPersistenceManager().getCurrency().getCurrencySymbol(paymentCurrencyId);

				printLines += printRow(model.getPersistenceManager(), posPrinter, suppressPrinting, description, quantity, unitPrice, price, currencySymbol, giftReceiptRequired, isFromWebSite, maxReceiptWidth, maxAmountWidth);				
				
				// Extras are collected only when the wrapping cell is set. The message cell is
				// then read as an Integer too.
				if(consoleTableModel.getValueAt(i,COLUMN_WRAPPING_TYPE_DOMAIN_ID) != null) {

					float wrappingPrice = 0;
					float messagePrice = 0;
					Object messagePriceObj = null;
					int wrappingTypeId = ((Integer)consoleTableModel.getValueAt(i,COLUMN_WRAPPING_TYPE_DOMAIN_ID)).intValue();
					int messageTypeId = ((Integer)consoleTableModel.getValueAt(i,COLUMN_MESSAGE_TYPE_DOMAIN_ID)).intValue();
							
					if(wrappingTypeId > 0 && wrappingTypeId != TransactionLine.WRAPPING_TYPE_NO_WRAPPING) {			
						wrappingPrice = ((Number)consoleTableModel.getValueAt(i,COLUMN_WRAPPING_PRICE)).floatValue();
						String wrappingType = model.getPersistenceManager().getDomain().getDescription(wrappingTypeId);							
						Vector extraRow = new Vector();
						extraRow.add("   " + wrappingType);
						extraRow.add(new Integer(quantity));
						extraRow.add(new java.math.BigDecimal(wrappingPrice));
						extraRow.add(new java.math.BigDecimal(wrappingPrice * quantity));
						extraRow.add(currencySymbol);
						extras.add(extraRow);
					}			
					if(messageTypeId > 0 && messageTypeId != TransactionLine.MESSAGE_TYPE_NO_MESSAGE) {									
												
						String messageText = "";

						// A line note prints its saved text with no price: the price cell is null
						// and the quantity is 0, which later hides the price.
						if(messageTypeId == TransactionLine.MESSAGE_TYPE_LINE_NOTE) {
							Object mess = model.getPersistenceManager().getTransactionLine().getMessageText(transLineId);
							messageText = (mess == null) ? "" : (String)mess;							
							messagePriceObj = null;
							quantity = 0;
						}
						else {
							messagePrice = ((Number)consoleTableModel.getValueAt(i,COLUMN_MESSAGE_PRICE)).floatValue();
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
			
			// Flushes the collected extras when the receipt is not a gift receipt and the next row
			// either does not exist or belongs to a different line. A next row with a null line id
			// keeps the extras waiting.
			if(!giftReceiptRequired && extras != null && extras.size() > 0 && (i >= consoleTableModel.getRowCount() - 1 || (consoleTableModel.getValueAt(i+1,COLUMN_TRANSACTION_LINE_ID) != null)) && (i >= consoleTableModel.getRowCount() - 1 || ((Integer)consoleTableModel.getValueAt(i+1,COLUMN_TRANSACTION_LINE_ID)).intValue() != transLineId)) {

				for(int i1 = 0; i1 < extras.size(); i1++) {
					Vector extraRow = (Vector)extras.get(i1);
					// An extra with a null unit price is printed with its price hidden.
					printLines += printRow(model.getPersistenceManager(), posPrinter, suppressPrinting, extraRow.get(0) + "", Integer.parseInt(extraRow.get(1) + ""), (extraRow.get(2) == null) ? 0 : ((java.math.BigDecimal)extraRow.get(2)).floatValue(), ((java.math.BigDecimal)extraRow.get(3)).floatValue(), extraRow.get(4) + "", giftReceiptRequired || (extraRow.get(2) == null), isFromWebSite, maxReceiptWidth, maxAmountWidth);
				}
				
				extras = new Vector();
			}
		}
		
		// Every-item schemes are printed once each, as quantity 1 with the scheme's summed price,
		// after a feed if no voucher feed was printed.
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
				
				// A null description, or the text "null", is not printed.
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
	 * Prints an order slip to a hospitality JavaPOS printer. Each standard or options article that
	 * is not in the "Hospitality"/"Not to print" class gets a "qty  X  description" line, then its
	 * message as a note in 41-character pieces, then a blank line. posPrinter must be a
	 * HospitalityJavaPosPrinterWithoutCashDrawer, or the casts throw.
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
			
			if(consoleTableModel.getValueAt(i,COLUMN_TRANSACTION_LINE_ID) != null)
				transLineId = getIntValueAt(consoleTableModel,i,COLUMN_TRANSACTION_LINE_ID);
			int discountSchemeId = getIntValueAt(consoleTableModel,i,COLUMN_DISCOUNT_SCHEME_ID);
		
			boolean printRow = true;

			// print only articles of type 1010 or 1016 that are not classified as "Not to print"
			
			Integer vendorArticleId = getIntValueAt(consoleTableModel,i,COLUMN_VENDOR_ARTICLE_ID);
			Integer vendorArticleType = getIntValueAt(consoleTableModel,i,COLUMN_ARTICLE_TYPE);
			
			if(vendorArticleId != null && vendorArticleId != 0 && (vendorArticleType == Article.ARTICLE_TYPE_STANDARD_ARTICLE || vendorArticleType == Article.ARTICLE_TYPE_OPTIONS) 
					&& !model.getPersistenceManager().getListClassClsfn().isMember("Hospitality", "Not to print", vendorArticleId)){
				
				String description = getStringValueAt(consoleTableModel,i,COLUMN_DESCRIPTION);
				String note = "NOTE: " + getStringValueAt(consoleTableModel,i,COLUMN_MESSAGE_TEXT);
				
				int quantity = getIntValueAt(consoleTableModel,i,COLUMN_ITEMS);
				
				((HospitalityJavaPosPrinterWithoutCashDrawer)posPrinter).getPosPrinter().printNormal(HospitalityJavaPosPrinterWithoutCashDrawer.PTR_S_RECEIPT, 
					quantity + "  " + "X" + "  " + description + "\n");
				
				// print the note split over several lines, if there is one
				if (getStringValueAt(consoleTableModel, i, COLUMN_MESSAGE_TEXT).trim().length() > 0)
				{
					
					// A 90-character note prints as 41, 41 and 8 characters. A length that is an
					// exact multiple of 41 ends with an empty line.
					int mod = note.length() % 41;
					int whole = note.length() / 41;
					
					for(int j = 0; j < whole; j++)
					{
						((HospitalityJavaPosPrinterWithoutCashDrawer)posPrinter).getPosPrinter().printNormal(HospitalityJavaPosPrinterWithoutCashDrawer.PTR_S_RECEIPT, 
							note.substring(j * 41, (j + 1) * 41) + "\n");						
					}
					
					((HospitalityJavaPosPrinterWithoutCashDrawer)posPrinter).getPosPrinter().printNormal(HospitalityJavaPosPrinterWithoutCashDrawer.PTR_S_RECEIPT, 
							note.substring(whole * 41, note.length()) + "\n");						
					
				}

				((HospitalityJavaPosPrinterWithoutCashDrawer)posPrinter).getPosPrinter().printNormal(HospitalityJavaPosPrinterWithoutCashDrawer.PTR_S_RECEIPT, "\n");
			}
											
		}
	  
	}
	
	
	/**
	 * True only when the given row and every row after it hold the default voucher article. Any
	 * other row gives false, and so does a start at or past the end of the table.
	 */
	private static boolean remainingLinesAreAllVoucherLines(DefaultTableModel consoleTableModel, int row)
	{
		boolean retVal = false;
		for(int i = row; i < consoleTableModel.getRowCount(); i++) {
			int vendorArticleId = getIntValueAt(consoleTableModel,i,COLUMN_VENDOR_ARTICLE_ID);
			if (vendorArticleId == VendorArticle.DEFAULT_VOUCHER_ID)
				retVal = true;
			else
				return false;
		}
		return retVal;
	}
	
	
	/**
	 * Formats one receipt line from a description, quantity text and price, prints it unless
	 * suppressed, and returns the text produced. The width defaults to 46, or to the configured
	 * max print width minus 9, and a positive maxReceiptWidth overrides both. A quantity above 1
	 * adds " x n @ price", without the price when it is hidden.
	 */
	private static String printRow(PersistenceManager pm, EscPoSPrinter posPrinter, boolean suppressPrinting, String description, int quantity, float unitPrice, float price, String currencySymbol, boolean hidePrice, boolean isFromWebSite, int maxReceiptWidth, int maxAmountWidth) throws UnsupportedCommOperationException, TooManyListenersException, PortInUseException, PoSCommPort.AppAlreadyRunningException, IOException 
	{
		
		boolean wrapDescription = false;
		
		// A failure reading the option leaves wrapping off.
		try {			
			if(pm != null && pm.getSystemOption() != null)				
				wrapDescription = pm.getSystemOption().getValueBoolean("[ConfigurationOptions, Printer, ReceiptOptions, WrapLongDescriptions]");			
		}
		catch (Exception e) { }		
				

		String line = "";
		int maxWidth = 46;
		
		if(pm.getSystemOption() != null && pm.getSystemOption().getValueInt("[ConfigurationOptions, Printer, MaxPrintWidth]") > 0)
			maxWidth = pm.getSystemOption().getValueInt("[ConfigurationOptions, Printer, MaxPrintWidth]") - 9;
		if(maxReceiptWidth > 0)
			maxWidth = maxReceiptWidth;
		
		String quantityString = "";
		if(quantity > 1)
			quantityString = (" x " + quantity + (hidePrice ? "" : (" @ " + new java.math.BigDecimal(unitPrice).setScale(2,java.math.BigDecimal.ROUND_HALF_EVEN))));			
		
		int availableWidth = maxWidth - quantityString.length();
		String retainIndents = "";

		String wrappedDesc = description;
		description = "";
		
		
		// A leading three-space indent is set aside and added back to each output line, so
		// indented rows stay indented after wrapping.
		if (wrappedDesc.startsWith("   ")) {
			retainIndents = "   ";
			wrappedDesc = wrappedDesc.substring(3); 
		}
				
		// The description is justified to the width less the indent and split at newlines. The
		// ESC/POS path prints one item line per piece, with the quantity text and price only on
		// the last piece. The JavaPOS path hands the pieces to JavaPosPrinter.writeItemLine.
		if(wrapDescription) {			
 			 
			description = new JustifyString().left(availableWidth + quantityString.length() - retainIndents.length(), wrappedDesc);
			boolean lastLine = false;
			Object[] lines = StringHelper.convertCommaSeperatedListToVector(description, "\n");
			
			if(lines != null && lines.length > 0) {
				if(suppressPrinting || !pm.getSystemOption().getValueBoolean("[ConfigurationOptions, ReceiptPrinterSettings, UseJavaPosPrinter]")){
					
					for(int i = 0; i < lines.length; i++) {
						if(i == lines.length - 1)
							lastLine = true;					
					
						// Padding with spaces and cutting to width lines up the price column.
						// Pieces before the last also use the width taken by the quantity text.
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

			// Web receipts cut the description to the width less twice the length of the quantity
			// text, and format the line through getPrintableTextLineForWeb.
			if(isFromWebSite) {
				description = (retainIndents + wrappedDesc + "                                                                                                    ").substring(0, availableWidth - quantityString.length() * 2);
				description += quantityString;
				line = EscPoSPrinter.getPrintableTextLineForWeb(description, price, currencySymbol, pm, maxReceiptWidth, maxAmountWidth);										
			}
			else {
				// For till printing the description is cut to the available width, followed by the
				// quantity text.
				description = (retainIndents + wrappedDesc + "                                                                                                    ").substring(0, availableWidth);
				description += quantityString;
				if(suppressPrinting || !pm.getSystemOption().getValueBoolean("[ConfigurationOptions, ReceiptPrinterSettings, UseJavaPosPrinter]"))
					line = EscPoSPrinter.writeItemLine(pm, posPrinter, suppressPrinting, description, price, currencySymbol,  hidePrice);					
				else
					line = JavaPosPrinter.writeItemLine(pm, ((JavaPosPrinter) posPrinter).getPosPrinter(), suppressPrinting, description, price, currencySymbol, hidePrice);
			}		
		}		
				
		return line;
	
	}

   
  
    /**
     * Resolves the carriage region from the delivery address and returns only the charge from the
     * pair, without per-quantity increments.
     */
    public static float getDeliveryCharge(Connection conn, PersistenceManager pm, DefaultTableModel consoleTableModel, int 
    		deliveryAddressId, float totPrice, String carriageMode, float carriagePaidOrderAmount) 
    		throws SQLException {
            int crid = getCarriageRegionId(conn, pm, deliveryAddressId);
    	    Pair pair = getDeliveryCharge(conn, pm, consoleTableModel, totPrice, crid, carriageMode, 
    	    		carriagePaidOrderAmount, false);
    	    return ((Float) pair.get(0)).floatValue();
    }
    
    
    /**
     * Runs without a website, so tracing is off.
     */
    public static Pair getDeliveryCharge(Connection conn, PersistenceManager pm, DefaultTableModel consoleTableModel, float totPrice, 
    		int carriageRegionDomainId, String carriageMode, float carriagePaidOrderAmount, boolean incrementDeliveryByQuantity) 
			throws SQLException {
    	return TransactionManager.getDeliveryCharge(conn, pm, consoleTableModel, totPrice, carriageRegionDomainId, carriageMode, 
    			carriagePaidOrderAmount, incrementDeliveryByQuantity, null);
    }
    
    
    /**
     * Computes a delivery charge from the table's rows for a carriage mode. "W" uses the total
     * weight looked up in the region's weight bands, "H" the highest band charge of any article,
     * and "B" the sum of band charges; any other mode gives 0. Returns a pair of the charge and
     * the total weight, which is 0 unless the mode is W. The charge is also 0 when no row has a
     * positive quantity, when the order total is 0, or when the total reaches
     * carriagePaidOrderAmount in the UK mainland region.
     */
    public static Pair getDeliveryCharge(Connection conn, PersistenceManager pm, DefaultTableModel consoleTableModel, float totPrice, 
    		int carriageRegionDomainId, String carriageMode, float carriagePaidOrderAmount, boolean incrementDeliveryByQuantity,
    		WebSite website) 
    throws SQLException {
    	
    	// Tracing is on whenever a website is passed.
    	boolean debug = website != null;
    	
	      String idList = "";
	      int cardCount = 0;
	      int giftCount = 0;
	      int totalQty = 0;
	      float totalWeight = 0;    	      
	  	  float deliveryPrice = 0;            
	      String sql = "";
	      Statement stmt = null;
	      PreparedStatement pstmt = null;
	      
	      try {
	         if (debug) {
	        	 System.out.println("getDeliveryCharge:10");
	         }
	
			 // Per-article quantity totals, collected only for modes other than W. With
			 // incrementDeliveryByQuantity set, a band charge is multiplied by the article's
			 // total.
			 Hashtable quantities = new Hashtable();
			 if (!carriageMode.equalsIgnoreCase("W")) {
			     
			     if (debug) {
			    	 System.out.println("getDeliveryCharge:30");
			    	 if (website != null)
			    		 website.writeToLog("getDeliveryCharge:30");
			     }
			     
			     for (int row = 0; row < consoleTableModel.getRowCount(); row++) {
			         int vendorArticleId = getIntValueAt(consoleTableModel, row, COLUMN_VENDOR_ARTICLE_ID);
			         int quantity = getIntValueAt(consoleTableModel, row, COLUMN_ITEMS);
			         
			         if (website != null)
			        	 website.writeToLog("getDeliveryCharge:32:row: " + row + "  vendorArticleId: " + vendorArticleId + "  quantity: " 
			        	     + quantity);
			         
			         if (vendorArticleId > 0) {
			             if (quantities.containsKey(new Integer(vendorArticleId))) {
			                 quantities.put(new Integer(vendorArticleId)
			                       , new Integer(((Integer) quantities.get(new Integer(vendorArticleId))).intValue() + quantity));
			             } else {    
			                 quantities.put(new Integer(vendorArticleId), new Integer(quantity));
			             }
			         }
			     
			     }
			     
				 if (debug) {
					 System.out.println("getDeliveryCharge:40");
					 if (website != null)
						 website.writeToLog("getDeliveryCharge:40: quantities: " + quantities);
				 }
			             
			} else {
			   // In weight mode the weight query is prepared once and reused for every row.
			   sql =  "SELECT case when a.weight is null then 0 else a.weight end "
			    + "  FROM vendor_article va, article a "
			    + " WHERE va.article_id = a.article_id "
			    + "  and va.vendor_article_id = ? ";
			   pstmt = conn.prepareStatement(sql);   
			   
			   if (debug) {
				   System.out.println("getDeliveryCharge:20: " + sql);
				   if (website != null)
					   website.writeToLog("getDeliveryCharge:20: " + sql);
			   }
			    
			}
			
			if (debug) {
				System.out.println("getDeliveryCharge:50");
				if (debug && website != null)
					 website.writeToLog("getDeliveryCharge:50");				
			}
	          
	      for (int row = 0; row < consoleTableModel.getRowCount(); row++) {
	        int vendorArticleId = getIntValueAt(consoleTableModel, row, COLUMN_VENDOR_ARTICLE_ID);
	        int quantity = getIntValueAt(consoleTableModel, row, COLUMN_ITEMS);
	         
	        if (debug) {
	        	  System.out.println("getDeliveryCharge:60"); 
	        	  if (debug && website != null)
		    		 website.writeToLog("getDeliveryCharge:60"); 						
			}
	        
	        // Only rows with a positive quantity count, so returns and discount rows add nothing.
	        if (quantity > 0) {       
	        
	          totalQty = totalQty + quantity;  
	          
	          if (! idList.equals("") ) {
	            idList = idList + ",";
	          }
	          
	          idList = idList + vendorArticleId;
	          
	          if (carriageMode.equalsIgnoreCase("W")) {  
	              pstmt.setInt(1,vendorArticleId);
	              
	              if (debug) {
	            	  System.out.println("getDeliveryCharge:70");
	            	  if (debug && website != null)
	    		    		 website.writeToLog("getDeliveryCharge:70"); 						
				  }
	              
	              ResultSet rs = pstmt.executeQuery();
	              
	              if (debug) {
	            	  System.out.println("getDeliveryCharge:80");
	    	        	  if (debug && website != null)
	    		    		 website.writeToLog("getDeliveryCharge:80"); 						
				  }
	              
	              if (rs.next()) {
	                  // The unit weight is rounded to two places and multiplied by quantity, so
	                  // 0.25 times 4 adds 1.00. A null or non-positive weight adds nothing.
	                  if (rs.getFloat(1) > 0) {
	                       totalWeight = totalWeight 
	                        + new BigDecimal(rs.getFloat(1))
	                               .setScale(2,BigDecimal.ROUND_HALF_EVEN)
	                               .multiply(new BigDecimal(quantity)).setScale(2,BigDecimal.ROUND_HALF_EVEN).floatValue();
	                  }    
	              }
	              rs.close();
	              
		          if (debug) {
		        	  System.out.println("getDeliveryCharge:90"); 
		        	  if (debug && website != null)
		    		   website.writeToLog("getDeliveryCharge:90"); 	    		  		 
				  }
	              
	                         
	          } else {  
	         
	             // Reads the article's carriage band value for the region, or the value of a
	             // fallback domain_data row when the region has none, as both max and sum for this
	             // one article.
	             sql = "SELECT  max(case when d.domain_value is not null then d.domain_value else d1.domain_value end)"
	             + ", sum(case when d.domain_value is not null then d.domain_value else d1.domain_value end)"
	             + "   FROM vendor_article va "
	             + "          inner join article a on va.article_id = a.article_id "
	             + "          left outer join domain_data d on d.domain_type_domain_id1 = a.carriage_band_domain_id"
	            + " and d.domain_type_domain_id = " + carriageRegionDomainId + " "    
	             + "          inner join domain_data d1 on d1.domain_type_domain_id1 = 1500 and d1.domain_type_domain_id = 1200 "
	             + "where va.vendor_article_id = " + vendorArticleId + " "; 
	              
	              if (debug) {
	            	  System.out.println("getDeliveryCharge:100:" + sql); 
	            	  if (debug && website != null)
		    		   website.writeToLog("getDeliveryCharge:100:" + sql); 
			  }
	              
	              // The plain statement is created on first use and reused for every row and for
	              // the weight lookup below.
	              if (stmt == null) {
	                stmt = conn.createStatement();
	              }
	              
	              ResultSet rs = stmt.executeQuery(sql);
	              
		          if (debug) {
		        	  System.out.println("getDeliveryCharge:110"); 
		        	  if (debug && website != null)
		    		   website.writeToLog("getDeliveryCharge:110"); 
				  }
	              
	              if (rs.next()) {
	                 float delPrice = 0f;
	                 // Keeps the largest charge seen, rounded half-down, so bands of 3.00 and 5.00
	                 // give 5.00.
	                 if (carriageMode.equalsIgnoreCase("H")) {
	                     if (debug && website != null) {
	                    	 website.writeToLog("getDeliveryCharge:112: rs.getFloat(1): " + rs.getFloat(1)); 
	                     } 	
	                     if (rs.getFloat(1) > 0) {
	                          int quantity1 = 1;
	                          if (incrementDeliveryByQuantity) {
	                              quantity1 = ((Integer) quantities.get(new Integer(vendorArticleId))).intValue();  
	                          } 
	                          delPrice = new BigDecimal(rs.getFloat(1)).setScale(2,BigDecimal.ROUND_HALF_DOWN).floatValue() 
	                          * quantity1;
	                          if (debug && website != null) {
	                        	  website.writeToLog("getDeliveryCharge:114: delPrice: " 
	                        	      + delPrice + "   quantity1: " + quantity1); 
	                      	  } 	                            
	                     }
	             	     if (delPrice > deliveryPrice) {
	        			    deliveryPrice = delPrice; 
	        		     }	                     
	                 } else if (carriageMode.equalsIgnoreCase("B")) {         
	                    if (rs.getFloat(2) > 0) {
	                        int quantity1 = 1;
	                        if (incrementDeliveryByQuantity) {
	                             quantity1 = ((Integer) quantities.get(new Integer(vendorArticleId))).intValue();  
	                        } 	                           
	                        delPrice = new BigDecimal(rs.getFloat(2)).setScale(2,BigDecimal.ROUND_HALF_DOWN).floatValue()   
	                                 * quantity1;  
	                    }
	                    deliveryPrice += delPrice;
	                 }
	              }
		          if (debug) {
		        	  System.out.println("getDeliveryCharge:120"); 
		        	  if (debug && website != null)
		    		     website.writeToLog("getDeliveryCharge:120:deliveryPrice: " + deliveryPrice); 
				  }
	               
	          } 
	        } 
	        
	       }    
	               
	        if (debug) {
	   		    System.out.println("getDeliveryCharge:130");
	   		    if (debug && website != null)
	   		        website.writeToLog("getDeliveryCharge:130: deliveryPrice: " + deliveryPrice); 
		     }
	         
	         // A table with rows but no positive quantity gives a charge of 0.
	         if (consoleTableModel.getRowCount() > 0 && totalQty > 0) {
	             
	     		 if (stmt == null) {
	               stmt = conn.createStatement();
	             }
	             
	             if (debug) {
	            	 System.out.println("getDeliveryCharge:140");
	            	 if (debug && website != null)
	            	     website.writeToLog("getDeliveryCharge:140");   
			     }
	             
	         	 if (carriageMode.equalsIgnoreCase("W")) { 
	         	     
			         if (debug) {
			        	 System.out.println("getDeliveryCharge:150");
			        	 if (debug && website != null)
			        	     website.writeToLog("getDeliveryCharge:150");   
				     }

        	         // Finds the smallest band value at or above the total weight, or the largest
        	         // band when the weight is above them all. The charge is then read from the
        	         // band row whose value matches within 0.001, since the values are floats.
        	         float weightCategory = 0f;
	         	     sql = new String("SELECT case when min(d.domain_value) is null then max(d2.domain_value) else min(d.domain_value) end ")
		       		 + "  FROM domain_data d2"
		       		 + " left outer join domain_data d on d.domain_id = d2.domain_id and d.domain_value >= " + totalWeight
		       		 + " WHERE d2.domain_type_domain_id = " + carriageRegionDomainId;
	         	     sql = sql + " and d2.domain_value1 is not null ";
	         	     sql = sql + " and d2.domain_type_domain_id1 is null";
	         	     
				     if (debug) {
					    System.out.println("getDeliveryCharge:160:" + sql);
					    if (debug && website != null)
				    	    website.writeToLog("getDeliveryCharge:160:" + sql);   
					 }
					     
		         	 ResultSet rs = stmt.executeQuery(sql);
		       		 if (rs.next()) {
		       		     if (rs.getFloat(1) > 0) {
		       		         weightCategory = rs.getFloat(1);
		       		         rs.close();
			         	     sql = new String("select d1.domain_value1 ")
					       		 + " from domain_data d1 " 
					       		 + " WHERE d1.domain_type_domain_id = " + carriageRegionDomainId + " "
					       		 + "  and d1.domain_value1 is not null "
					       		 + "  and d1.domain_value between " + (weightCategory - 0.001) + " and " + (weightCategory + 0.001);
					       		 rs = stmt.executeQuery(sql);
					       	     if (rs.next()) {
					       	        if (rs.getFloat(1) > 0) {
							            deliveryPrice = rs.getFloat(1);
					                }
					             }    	 
		       		     }
		       		 }
		       		if (debug) {
		        	    System.out.println("getDeliveryCharge:170");
		        	    if (debug && website != null)
		        	        website.writeToLog("getDeliveryCharge:170");   
					 }
	         	   
	         	 } 
	         	 
	           } else {
	              deliveryPrice = 0f;
	           } 
	         
	       } finally {

	         if (stmt != null) {
	           stmt.close();
	         }
	         if (pstmt != null) {
	           pstmt.close();
	         }
	         
	       }
	       // free delivery
	       if (debug) {
	      	System.out.println("getDeliveryCharge:200");
	          if (debug && website != null)
	          	website.writeToLog("getDeliveryCharge:200: delivery before free delivery " + deliveryPrice + "   "
	          	    + "carriagePaidOrderAmount: " + carriagePaidOrderAmount);   
			}
	       // Free delivery is checked after every mode: an order total at or above
	       // carriagePaidOrderAmount in the UK mainland region, or a total of 0.
	       if (totPrice >= carriagePaidOrderAmount && carriageRegionDomainId == Domain.CARRIAGE_REGION_UK_MAINLAND) {
		        deliveryPrice = 0;               
	       } else if (totPrice == 0) {
		        deliveryPrice = 0;               
	       }
	       if (debug) {
		      System.out.println("getDeliveryCharge:210");
	          if (debug && website != null)
		          website.writeToLog("getDeliveryCharge:210 delivery after free delivery " 
		           + deliveryPrice + "   totalWeight: " + totalWeight );   
		   }
	       return new Pair(new Float(deliveryPrice), new Float(totalWeight));
    }
       
    
    /**
     * Sums the unit weight, rounded to two places, times quantity over rows with a positive
     * quantity, using the same query as weight-mode delivery. Rows whose weight is null or not
     * positive add nothing.
     */
    public static float getTotalWeight(Connection conn, PersistenceManager pm, DefaultTableModel consoleTableModel) 
    throws SQLException {

		      int totalQty = 0;
		      float totalWeight = 0;
		  	  float deliveryPrice = 0;
		      PreparedStatement pstmt = null;
		      
		      try {

		         String sql =  "SELECT case when a.weight is null then 0 else a.weight end "
		                        + "  FROM vendor_article va, article a "
		                        + " WHERE va.article_id = a.article_id "
		                          + "  and va.vendor_article_id = ? ";
		         	    pstmt = conn.prepareStatement(sql);    
		           
		         for (int row = 0; row < consoleTableModel.getRowCount(); row++) {
		            int vendorArticleId = getIntValueAt(consoleTableModel, row, COLUMN_VENDOR_ARTICLE_ID);
		            int quantity = getIntValueAt(consoleTableModel, row, COLUMN_ITEMS);
		 
		            if (quantity > 0) {        
			            totalQty = totalQty + quantity;          
			            pstmt.setInt(1,vendorArticleId);
			            ResultSet rs = pstmt.executeQuery();
			            if (rs.next()) {
			               if (rs.getFloat(1) > 0) {
			                   totalWeight = totalWeight 
			                          + new BigDecimal(rs.getFloat(1)).setScale(2,BigDecimal.ROUND_HALF_EVEN)
			                              .multiply(new BigDecimal(quantity)).setScale(2,BigDecimal.ROUND_HALF_EVEN).floatValue();
			               }    
			            }
			            rs.close();   
		            }
		         }
			       
		       } finally {

		         if (pstmt != null) {
		           pstmt.close();
		         }
		         
		       }
	       
	           return totalWeight;
	           
    }       
            
    
    /**
     * Treats the caller as logged in with no preset region, so the address decides.
     */
    public static int getCarriageRegionId(Connection conn, PersistenceManager pm, int deliveryAddressId) throws SQLException {
        return TransactionManager.getCarriageRegionId(conn, pm, true, 0, deliveryAddressId);
    }         
        
    
    /**
     * When logged in with a positive address id, the region comes from the address, and a missing
     * address or region gives UK mainland. Otherwise the given region is kept. A resulting 0
     * always becomes UK mainland.
     */
    public static int getCarriageRegionId(Connection conn, PersistenceManager pm, boolean isLoggedIn, int carriageRegionId, int deliveryAddressId) 
    throws SQLException {
        int crid = carriageRegionId;
        if (isLoggedIn) {
			if (deliveryAddressId > 0) {             
		        String addressPrefix = pm.getAddress().getAlias() + ".";
		        Hashtable ht = pm.getAddress().getRow(conn,deliveryAddressId);
		 	    if (ht != null) {
		 	        if (ht.get(addressPrefix + "carriage_region_domain_id") != null) {
		 		        // The value is parsed from its text form, so a non-integer value throws
		 		        // NumberFormatException.
		 		        crid = Integer.parseInt("" + (ht.get(addressPrefix + "carriage_region_domain_id")));
		 	        } else {
			 	        crid = Domain.CARRIAGE_REGION_UK_MAINLAND;
			 	    }
		        } else {
		         	crid = Domain.CARRIAGE_REGION_UK_MAINLAND;
		        }
		    }    	           
	    }    
	    if (crid == 0) {
	        crid = Domain.CARRIAGE_REGION_UK_MAINLAND;
	    }     
	    return crid;
    }
            
    /**
     * Reads nett price mode from the till preferences option before calculating.
     */
    public static float calcVat(PersistenceManager pm, int vendorArticleId, int vatCode, float amount) {
        boolean netPriceMode = pm.getSystemOption().getValueBoolean("[ConfigurationOptions, TillPreferences, NettPriceMode]");
        return TransactionManager.calcVat(pm, vendorArticleId, vatCode, amount, netPriceMode);
        
    }
      
    
    /**
     * Allows the margin scheme.
     */
    public static float calcVat(PersistenceManager pm, int vendorArticleId, int vatCode, float amount, boolean netPriceMode) {
        return calcVat(pm.getConnection(), vendorArticleId, vatCode, amount, netPriceMode, true);
    }


    /**
     * Takes the VAT code from the vendor article and allows the margin scheme.
     */
    public static float calcVat(PersistenceManager pm, int vendorArticleId, float amount, boolean netPriceMode) {
        return calcVat(pm.getConnection(), vendorArticleId, pm.getVendorArticle().getVatCodeDomainId(vendorArticleId), amount
                , netPriceMode, true);
    }


    /**
     * Returns the VAT in an amount at the VAT code's rate, which is a percentage rounded to two
     * places here. In nett mode the VAT is added on top, so 100.00 at 20 gives 20.00; otherwise it
     * is taken out of a gross amount, so 120.00 gives 20.00. For T11 with the margin scheme
     * allowed, only the margin over the purchase price is taxed, so 120.00 sold on a 60.00
     * purchase gives 60 - 60/120*100 = 10.00. A zero amount, a rate of 0 or less outside that
     * case, or a logged exception gives 0.
     */
    public static float calcVat(Connection conn, int vendorArticleId, int vatCode, float amount, boolean netPriceMode
    , boolean allowMarginScheme) {

        float vatDue = 0;
        if (amount == 0) return vatDue;   
        try {
            float vatPerc = new BigDecimal(Domain.getDomainValue(conn, vatCode)).setScale(2,BigDecimal.ROUND_HALF_EVEN).floatValue();
            // The first branch covers T11 under the margin scheme and any rate that is not
            // positive. Only T11 can give a non-zero result there.
            if (vatCode == Domain.VAT_CODE_T11 && allowMarginScheme || ! (vatPerc > 0)) {  
                if (allowMarginScheme) {
                    if (vatCode == Domain.VAT_CODE_T11) {  
                        Pair pair = VendorArticle.getPurchasePrice(conn, vendorArticleId);
                        float purchasePrice = ((BigDecimal)pair.get(0)).floatValue();
                        float purchaseVat = ((BigDecimal)pair.get(1)).floatValue();
                        float margin = amount - purchasePrice;
                        if (netPriceMode) {
                            vatDue = margin * vatPerc / 100;
                        } else {
                            float reverseFactor = 100 + vatPerc;
                            vatDue = margin - (margin / reverseFactor * 100); 
                        }
                        Logger.writeToDebugLog("debug.txt", "  MARGINSCHEME   vatDue: " + vatDue
                            + "      netPriceMode: " + netPriceMode);
                    }
                }
                // otherwise return zero for zero vatPerc                
            } else {
                if (netPriceMode) {
                    vatDue = amount * vatPerc / 100;
                } else {
                    float reverseFactor = 100 + vatPerc;
                    vatDue = amount - (amount / reverseFactor * 100); 
                }
                Logger.writeToDebugLog("debug.txt", "     vatDue: " + vatDue
                       + "      netPriceMode: " + netPriceMode);
            }
        } catch (Exception e) {
            ExceptionManager.writeToErrorLog(e);
        }
        Logger.writeToDebugLog("debug.txt", "     final vatDue: " + vatDue);
        return vatDue;

    }
         
    
    
	/**
	 * Returns a map of vendor article id to quantity. For a compound owner, which is only checked
	 * when the feature is on, each member article's vendor article maps to its per-unit quantity
	 * times the transaction quantity. Any other article maps to itself with the transaction
	 * quantity, so callers can always loop over the result.
	 */
	public static Hashtable<Integer, Float> getCompoundMembersAndVaIdsForTransaction(PersistenceManager pm, int vendorArticleIdOrig, 
			int transactionQuantity) throws SQLException {
		
		boolean compoundArticleOwner = false;
		boolean debug = false;
		
		if (FeatureManager.allowCompoundArticles(pm)) {
			compoundArticleOwner = ListClassClsfn.isCompoundArticleOwner(pm.getConnection(), vendorArticleIdOrig);
		}
		if (debug) {
			System.out.println(">>>compoundArticleOwner1: " + compoundArticleOwner + "   vaId: " + vendorArticleIdOrig);
		}
		Hashtable <Integer, Float> compoundMembers = new Hashtable <Integer, Float> ();
		if (compoundArticleOwner) {
			Hashtable <Integer, Float> compoundMembers1 = ListClassClsfn.getCompoundArticleMembers(pm.getConnection(), 
					pm.getVendorArticle().getArticleId(vendorArticleIdOrig));
			Iterator iter = compoundMembers1.keySet().iterator();
			while (iter.hasNext()) {
				Integer articleId = (Integer) iter.next(); 
				Float qty = compoundMembers1.get(articleId);
				int vaIdMember = Article.getVendorArticleId(pm.getConnection(), articleId.intValue());
				// calc final quantity for member
				compoundMembers.put(vaIdMember, new Float(qty.floatValue() * transactionQuantity));
				
			}
			return compoundMembers;
		} else {
			compoundMembers.put(vendorArticleIdOrig, new Float(transactionQuantity));
			return compoundMembers;
		}	
	}

}
