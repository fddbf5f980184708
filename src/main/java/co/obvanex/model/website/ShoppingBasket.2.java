package co.obvanex.model.website;

import co.obvanex.model.TransactionManager;
import co.obvanex.model.utils.DefaultSortTableModel;
import co.obvanex.model.utils.Triplet;
import co.obvanex.model.website.utils.Logger;
import co.obvanex.persistence.Domain;
import co.obvanex.persistence.VendorArticleClsfn;
import co.obvanex.persistence.utils.PersistenceCalendar;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

public class ShoppingBasket implements ArticleConsoleModel, Serializable {

	UserSession userSession;
	int transactionId = 0;
	WebDiscountManager discountManager;
	DefaultSortTableModel consoleTableModel;
	int discountPercentage = 0;
	private int discountSchemeId = 0;
	private float discountAmount = 0.0F;
	private int voucherId = 0;
	private Vector<Vector<Object>> paymentDetails = new Vector<>();
		
	private boolean vatFreeBasket = false;
	private boolean vatFreeBasketReverse = false;
	
	public Triplet getDiscountSchemesForVendorArticle(int vendorArticleId) throws Exception {		
		Triplet triplet = null;
		Connection conn = null;
		try {
			conn = userSession.getWebSite().getConnection();
			triplet = getDiscountSchemesForVendorArticle(conn, vendorArticleId);			 
		}
		finally {
			userSession.getWebSite().releaseConnection(conn);
		}
		return triplet;
	}
	/**
	 * A parent id of -1 means the article is priced without a parent.
	 */
	public Triplet getDiscountSchemesForVendorArticle(Connection conn, int vendorArticleId) throws Exception {
		return getDiscountSchemesForVendorArticle(conn, -1, vendorArticleId);
	}
	
	public Triplet getDiscountSchemesForVendorArticle(int parentVendorArticleId, int vendorArticleId) throws Exception {	
		Triplet triplet = null;
		Connection conn = null;
		try {
			conn = userSession.getWebSite().getConnection();
			triplet = getDiscountSchemesForVendorArticle(conn, parentVendorArticleId, vendorArticleId);			 
		}
		finally {
			userSession.getWebSite().releaseConnection(conn);
		}
		return triplet;
	}
	
	public Triplet getDiscountSchemesForVendorArticle(Connection conn, int parentVendorArticleId, int vendorArticleId) throws Exception {
		float unitPrice = 0;
		float basePrice = 0;
		int vendorArticleClsfnId = 0;

		// Quantity and exchange rate are both 1, so the result is for a single unit in base
		// currency.
		unitPrice = (float) (userSession.getArticleDetail().getItemPrice(conn, parentVendorArticleId, vendorArticleId));						
		basePrice = unitPrice;
		
		vendorArticleClsfnId = VendorArticleClsfn.getVendorArticleClsfnId(conn, parentVendorArticleId, vendorArticleId, userSession.getWebSite().getRootId());
		
		return getDiscountSchemesForVendorArticle(conn, vendorArticleId, 1, unitPrice, 
																	   basePrice, vendorArticleClsfnId, 1);

	}

	
	
	/**
	 * The price read by the query is replaced by getItemPrice further down. Only the
	 * classification id from the query is used.
	 */
	public Triplet getDiscountSchemesForVendorArticle_OLD_DEPRECATED(Connection conn, int parentVendorArticleId, int vendorArticleId) throws Exception {
		float unitPrice = 0;
		float basePrice = 0;
		int vendorArticleClsfnId = 0;
		Statement stmt = null;
		try {
			String sql = " SELECT distinct va.price,"+
									   " vac.override_price,"+
									   " vac.vendor_article_clsfn_id " +												
										" FROM  vendor_article va  "+
										" inner join article a on a.article_id = va.article_id "+
										" inner join master_article_index mai on mai.vendor_article_id = va.vendor_article_id and mai.root_vendor_article_id = "+userSession.getWebSite().getRootId()+
										" inner join vendor_article_clsfn vac on vac.vendor_article_id2 = mai.master_vendor_article_id    "+

										"";
										
			if (parentVendorArticleId > 0) {
				sql += " and vac.vendor_article_id1 = "+parentVendorArticleId;
			}
			else {
				sql += " inner join master_clsfn_index mci on mci.vendor_article_id = vac.vendor_article_id1 "+
									" and mci.root_vendor_article_id = "+userSession.getWebSite().getRootId()+
									" where va.vendor_article_id = "+vendorArticleId;
	 
			}
			
			stmt = conn.createStatement();
			
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next()) {
				BigDecimal price = new BigDecimal(rs.getFloat(1)).setScale(2, 6);
				BigDecimal ovPrice = new BigDecimal(rs.getFloat(2)).setScale(2, 6);
				// A non-zero override price takes precedence over the article price.
				unitPrice = (ovPrice != null && ovPrice.doubleValue() != 0.0) ? ovPrice.floatValue() : price.floatValue();
				basePrice = unitPrice;
				vendorArticleClsfnId  = rs.getInt(3);						

			}
		}
		catch(Exception ee) {
			ee.printStackTrace();
			throw ee;
		}
		finally {
			try { stmt.close(); } catch (Exception e) {}
		}
	
		System.out.println("unitPriceBEFORE: "+unitPrice);
		
		unitPrice = (float) (userSession.getArticleDetail().getItemPrice(parentVendorArticleId, vendorArticleId));
		basePrice = unitPrice;		
		
		System.out.println("unitPriceAFTER: "+unitPrice);

		
		return getDiscountSchemesForVendorArticle(conn, vendorArticleId, 1, unitPrice, 
																	   basePrice, vendorArticleClsfnId, 1);

	}
	
	/**
	 * Uses an exchange rate of 1.
	 */
	public Triplet getDiscountSchemesForVendorArticle(int vendorArticleId, int quantity,
	   		  																															float unitPrice,
	   		  																															float basePrice,
	   		  																															int vendorArticleClsfnId) throws Exception {
		return getDiscountSchemesForVendorArticle(vendorArticleId, quantity, unitPrice, 
				  													 basePrice, vendorArticleClsfnId, 1);
	}
	
	public Triplet getDiscountSchemesForVendorArticle(int vendorArticleId, int quantity,
	  		  																					float unitPrice,
	  		  																					float basePrice,
	  		  																					int vendorArticleClsfnId,
	  		  																					float currExchangeRate) throws Exception {
		// Passing null makes the callee borrow and release its own connection.
		return getDiscountSchemesForVendorArticle(null, vendorArticleId, quantity, unitPrice, 
				  													 basePrice, vendorArticleClsfnId, currExchangeRate);
	}
	
	/**
	 * Probes the discounts for one article on its own. The current basket rows are captured first,
	 * the basket is emptied a row at a time from the end, the single item is added, all schemes
	 * are applied, and the captured rows are put back before returning. A null conn means a
	 * connection is borrowed here and released in finally.
	 */
	public Triplet getDiscountSchemesForVendorArticle(Connection conn, int vendorArticleId, int quantity,
	  																					float unitPrice,
	  																					float basePrice,
	  																					int vendorArticleClsfnId,
	  																					float currExchangeRate) throws Exception {
		Triplet discountDetails = null;
		boolean useMyOwnConn = false;
		if (conn == null) useMyOwnConn = true;
		try {
		
			if (useMyOwnConn) {
				conn = userSession.getWebSite().getConnection();
			}
			
			//
			// save virtual basket
			//
			Vector dataRows = TransactionManager.getTableModelDataRows(getConsoleTableModel());	
			Vector dataHdrs = TransactionManager.createConsoleTableHeadings();
				
			int maxLoop = 999999;
			int loopCount = 0;
			while (true) {
				if (getConsoleTableModel().getRowCount() <= 0) {
					// Once the basket is empty, the probed item is the only item row, so the
					// schemes see it with no other items.
					addItem(-1, 0, vendorArticleClsfnId, vendorArticleId, quantity, unitPrice, 0, 0.0F, 0, "", 0.0F, false);
					discountManager.applyAllDiscountSchemes(conn);
					// A target row of -1 accepts any row holding this article.
					discountDetails = getDiscountDetails(conn, vendorArticleId, -1, currExchangeRate);
					// restore virtual basket
					getConsoleTableModel().setDataVector(dataRows, dataHdrs);
					return discountDetails;
				}
				else {									
					getConsoleTableModel().removeRow(getConsoleTableModel().getRowCount()-1);
				}
				if (loopCount++ > maxLoop) throw new Exception("MAX LOOP REACHED ShoppingBasket.getDiscountSchemesForVendorArticle()");
			}
		}
		catch (Exception ere) {
			throw ere;
		}
		finally {
			if (useMyOwnConn) {
				try { userSession.getWebSite().releaseConnection(conn); } catch (Exception e) {}
			}
		}

	}
	
	public Triplet getDiscountDetails(int vendorArticleId, int targetRow) throws Exception {
		return getDiscountDetails(vendorArticleId, targetRow, 1);
	}
	
	public Triplet getDiscountDetails(int vendorArticleId, int targetRow, float currExchangeRate) throws Exception {
		return getDiscountDetails(null, vendorArticleId, targetRow, currExchangeRate);
	}
	
	/**
	 * Walks the basket for item rows matching the article (-1 means any) and the row (-1 means
	 * any). For each match it collects the discount rows directly after it. Column 10 of a
	 * discount row holds its scheme id. The price is overwritten on every match, so the last
	 * matching row's price is returned.
	 */
	public Triplet getDiscountDetails(Connection conn, int vendorArticleId, int targetRow, float currExchangeRate) throws Exception {
		boolean iOwnConnection = (conn == null);
		
		ArrayList<Integer> discountSchemeIds = new ArrayList<Integer>(); 
		ArrayList<String> discountSchemeDescs = new ArrayList<String>();
		float price = 0;
		
		int outerMaxLoop = 999999;
		int outerLoopCount = 0;
		for (int row = 0; row < consoleTableModel.getRowCount(); row++) {
			
			if  (!discountManager.isDiscountRow(row)) {
			
				int rowVendorArticleId = ((Integer)consoleTableModel.getValueAt(row, 6)).intValue();
				
				if (vendorArticleId == -1 || rowVendorArticleId == vendorArticleId) {							
					if (targetRow == -1 || row == targetRow) {

						price = discountManager.getQtyPriceIncludingDiscountsSoFar(row, currExchangeRate);
						
						// collect the discount rows that follow this item row
						int maxLoop = 999999;
						int loopCount = 0;
						while (row < consoleTableModel.getRowCount() -1) {
							row++;
							if	(!discountManager.isDiscountRow(row)) break;
							int currDiscountSchemeId =  ((Integer)consoleTableModel.getValueAt(row, 10)).intValue();
							
							// The connection is only opened and released here when none was passed
							// in. A caller's connection is left open.
							if (conn == null && iOwnConnection) conn = userSession.getWebSite().getConnection();							
							try {																		
								String desc = userSession.getWebSite().getPersistenceManager().getDiscountScheme().getDescription(conn, currDiscountSchemeId);
								discountSchemeIds.add(new Integer(currDiscountSchemeId));
								discountSchemeDescs.add(desc);
								
							}
							finally {
								if (conn != null && iOwnConnection) {
									userSession.getWebSite().releaseConnection(conn);
									conn = null;
								}
							}
							
							if (loopCount++ > maxLoop) throw new Exception("MAX LOOP REACHED1 ShoppingBasket.getDiscountDetails()");
						}
					}
				}			
			}
			if (outerLoopCount++ > outerMaxLoop) throw new Exception("MAX LOOP REACHED2 ShoppingBasket.getDiscountDetails()");
		}
		
		// Rounding mode 6 is half-even to two places; 12.345 becomes 12.34.
		Triplet retVal = new Triplet(discountSchemeIds, discountSchemeDescs, new BigDecimal(price).setScale(2, 6));
													
		return retVal;

		
	}
	
	/**
	 * Returns the first row whose column 9 matches the line id, or -1.
	 */
	public int getRow(int transLineId) {
		for	(int row = 0; row < getConsoleTableModel().getRowCount(); row++) {
			int rowTransLineId = getIntValueAt(row, 9);						
			if (transLineId == rowTransLineId) {
				return row;
			}
		}
		return -1;
	}
		
	public void updateExtras(int transLineId, 					
																				 		   int parentVendorArticleId, 
																				 		   int vendorArticleId, 
																				 		   int vendorArticleClsfnId,
																				 		   int wrappingTypeDomainId,
																				 		   int messageTypeDomainId,
																				 		   String message) throws Exception {
																				 			   
			// The message price comes from the domain value of the message type.
			float messagePrice = userSession.getArticleDetail().getDomainValue(messageTypeDomainId);																				 			   																				 			   																														  			   
			updateExtras(transLineId, parentVendorArticleId, vendorArticleId, vendorArticleClsfnId, 
									  wrappingTypeDomainId, messageTypeDomainId, message, messagePrice);
  }
	
	public void updateExtras(int transLineId, 					
				   									 int parentVendorArticleId, 
				   									 int vendorArticleId, 
				   									 int vendorArticleClsfnId,
				   									 int wrappingTypeDomainId,
				   									 int messageTypeDomainId,
				   									 String message,
				   									 float messagePrice) throws Exception {		
		// The wrapping price comes from the domain value of the wrapping type.
		float wrappingPrice = userSession.getArticleDetail().getDomainValue(wrappingTypeDomainId);		
		updateExtras(transLineId, parentVendorArticleId, vendorArticleId, vendorArticleClsfnId, 
							  wrappingTypeDomainId, wrappingPrice, messageTypeDomainId, message, messagePrice);
	}

	public void updateExtras(int transLineId, 					
											 				   int parentVendorArticleId, 
											 				   int vendorArticleId, 
											 				   int vendorArticleClsfnId,
											 				   int wrappingTypeDomainId,
											 				   float wrappingPrice,
											 				   int messageTypeDomainId,
											 				   String message,
											 				   float messagePrice) throws Exception {

		// Extras can only be changed once a transaction exists.
		if (transactionId == 0) {
			throw new Exception("No shopping basket");						
		}
																						 				
		for	(int row = 0; row < getConsoleTableModel().getRowCount(); row++) {
			
			int rowTransLineId = getIntValueAt(row, 9);
			int quantity       = getIntValueAt(row, 2);
			float itemPrice = getFloatValueAt(row, 4);
			
			// The VAT-exempt check is re-evaluated on every row. vatFreeBasketReverse is set when
			// the basket was VAT free and no longer is.
			if (userSession.getWebSite().getremoveVatValuefromNoVatTransaction() && userSession.getWebSite().getPersistenceManager().getCustomer().isCustomerVatExempt(userSession.getLoggedInCustomerId())) {
				vatFreeBasket = true;
			}
			else {
				if(vatFreeBasket){
					vatFreeBasketReverse = true;
				}
				vatFreeBasket = false;
			}
			
			// For a VAT-exempt customer, the VAT part is taken out of the wrapping and message
			// prices, only on the target line. The 0.002 threshold leaves zero prices alone.
			if(vatFreeBasket && transLineId == rowTransLineId){
				int vatCode = 1061; // TODO - get rid of magic number
				Connection conn = userSession.getWebSite().getConnection();
				try {
					if(wrappingPrice > 0.002){
						wrappingPrice -= TransactionManager.calcVat(conn, vendorArticleId, vatCode, wrappingPrice, false, true);
					}
					if(messagePrice > 0.002){
						messagePrice -= TransactionManager.calcVat(conn, vendorArticleId, vatCode, messagePrice, false, true);
					}
				} finally {
					userSession.getWebSite().releaseConnection(conn);
				}
			}
			
			// Row total is quantity times unit price plus extras. For example, 2 x 4.50 plus
			// wrapping 1.25 plus message 0.75 gives 9.00 + 2.00 = 11.00.
			BigDecimal extrasPrice = new BigDecimal(wrappingPrice).setScale(2, 6).
							add(new BigDecimal(messagePrice).setScale(2, 6));
			BigDecimal qtyPrice    = new BigDecimal(quantity * itemPrice).setScale(2, 6).
																 add(extrasPrice);																 		
																 		 
			// The total is computed for every row but only written to the row whose column 9
			// matches.
			if (transLineId != rowTransLineId) continue;
			
			getConsoleTableModel().setValueAt(qtyPrice, row, 5);				
			
			//
			//	wrapping
			//
			getConsoleTableModel().setValueAt(new Integer(wrappingTypeDomainId), row, 16);
			getConsoleTableModel().setValueAt(new BigDecimal(wrappingPrice).setScale(2, 6), row, 17);
			//
			// message
			//
			getConsoleTableModel().setValueAt(new Integer(messageTypeDomainId), row, 18);				
			getConsoleTableModel().setValueAt(new BigDecimal(messagePrice).setScale(2, 6), row, 20);
			getConsoleTableModel().setValueAt(message, row, 19);
			
			// The save is committed on success and rolled back on any failure. The loop then stops
			// at the first matching line.
			Connection conn = userSession.getWebSite().getConnection();
			try {
				saveBasket(conn);				
				conn.commit();
			}
			catch (Exception e) {
				conn.rollback();
				throw e;
			}
			finally {
				userSession.getWebSite().releaseConnection(conn);
			}
			
			break;
		}
	}

	public int createOrUpdateTransaction(Connection conn) throws Exception {
		return createOrUpdateTransaction(conn, 1);	
	}
	
	/**
	 * deliveryVatMode 1 applies the standard VAT rate to delivery and 0 applies none. Any other
	 * value takes the else branch, where delivery is added before VAT is charged on the whole
	 * total.
	 */
	public int createOrUpdateTransaction(Connection conn, int deliveryVatMode) throws Exception {
		
		int newId = 0; // transactionId
		float exchageRate = userSession.getExchangeRate();
		PersistenceCalendar cal = new PersistenceCalendar();
		Date dateToday = cal.getTime();
		
		boolean vatIncluded = userSession.getWebSite().getWebsiteMode() != WebSite.MODE_TRADE;
		
		// Must run before getBasketTotals. Index 0 is the item count and index 1 is the items
		// total.
		setBasketTotals(exchageRate);
		int items = ((Integer)getBasketTotals().get(0)).intValue();
		float itemsTotal = ((BigDecimal)getBasketTotals().get(1)).floatValue();
		
		// Adds discountAmount back onto the items total. For example, 45.00 plus a discount of
		// 5.00 gives 50.00.
		float subTotalItems = new BigDecimal(itemsTotal).setScale(2, 6).add(new BigDecimal(discountAmount).setScale(2, 6)).floatValue();									
		float subTotalVouchers = 0;
		
		float deliveryCharge = 0;
		float currExchangeRate = userSession.getExchangeRate();
		
		float total = new BigDecimal(subTotalVouchers + itemsTotal).setScale(2, 6).floatValue();
		
		float vatPercentage = 0;			
		float vatAmount = 0;			
		if (deliveryVatMode == 1 || 
				deliveryVatMode == 0) {
			
			Logger.writeToDebugLog("debut.txt", "         total: "+total);

			// Index 2 is a fraction, not a percent, since it is later multiplied by 100; 20% is
			// 0.20.
			vatPercentage = ((BigDecimal)calcBasketTotals(currExchangeRate).get(2)).floatValue();
			
			Logger.writeToDebugLog("debut.txt", "         vatPercentage: "+vatPercentage);
			
			boolean netPriceMode = userSession.getWebSite().getWebsiteMode() == WebSite.MODE_TRADE;
			// In trade mode prices are net, so VAT is added on top: 100 x 0.20 = 20.00. Otherwise
			// VAT is extracted from a gross total: 120 - 120 / 120 x 100 = 20.00.
			if (netPriceMode)
				vatAmount = new BigDecimal(total * vatPercentage).setScale(2, 6).floatValue();
			else
				vatAmount = new BigDecimal(total - total / (100.0F + vatPercentage * 100.0F) * 100.0F).setScale(2, 6).floatValue();
		
			Logger.writeToDebugLog("debut.txt", "         vatAmount: "+vatAmount);
			
			// The charge is looked up in base currency and converted back. At rate 1.2, a total of
			// 60 is 50 base; a charge of 5 becomes 6.00.
			deliveryCharge = getDeliveryCharge(total / userSession.getExchangeRate());				
			deliveryCharge = new BigDecimal(deliveryCharge * currExchangeRate).setScale(2, 6).floatValue();
		
			Logger.writeToDebugLog("debut.txt", "         deliveryCharge: "+deliveryCharge);
			
			
			
			float deliveryChargeVATRate = vatPercentage;
			if (deliveryVatMode == 1) {
				// The standard rate is stored as a percent and divided to match the fraction used
				// for items.
				deliveryChargeVATRate = Domain.getStandardRateVAT(conn) / 100.0F;
			}
			else if (deliveryVatMode == 0) { 
				deliveryChargeVATRate = 0;
			}
			
			Logger.writeToDebugLog("debut.txt", "         deliveryChargeVATRate: "+deliveryChargeVATRate);
			
			float deliveryChargeVAT = deliveryCharge * deliveryChargeVATRate;
			if (deliveryVatMode == 0) {
				deliveryChargeVAT = 0;
			}
			else if (vatIncluded) deliveryChargeVAT = deliveryCharge - deliveryCharge / (100.0F + deliveryChargeVATRate * 100.0F) * 100.0F;
		
			Logger.writeToDebugLog("debut.txt", "         deliveryChargeVAT: "+deliveryChargeVAT);
			
			
			//
			// a VAT-exempt customer pays no VAT on the delivery charge
			//
			if (userSession.getWebSite().getremoveVatValuefromNoVatTransaction() && userSession.getWebSite().getPersistenceManager().getCustomer().isCustomerVatExempt(userSession.getLoggedInCustomerId())) {
				vatFreeBasket = true;
			}
			else {
				if(vatFreeBasket){
					vatFreeBasketReverse = true;
				}
				vatFreeBasket = false;
			}
			
			if(vatFreeBasket){
				deliveryChargeVAT = 0.0F;
			}
						
			total += deliveryCharge;
			vatAmount += deliveryChargeVAT;
			vatAmount = new BigDecimal(vatAmount).setScale(2, 6).floatValue();
			
			Logger.writeToDebugLog("debut.txt", "         total: "+total+"    vatAmount: "+vatAmount);
			
			
		}
		else {
			deliveryCharge = getDeliveryCharge(total / currExchangeRate);
			deliveryCharge = new BigDecimal(deliveryCharge * currExchangeRate).setScale(2, 6).floatValue();
			total += deliveryCharge;
			vatPercentage = ((BigDecimal)calcBasketTotals(currExchangeRate).get(2)).floatValue();
			vatAmount = new BigDecimal(total * vatPercentage).setScale(2, 6).floatValue();
		}
		
		int currencyId = userSession.getCurrencyId();		
		
		// If the existing transaction was already paid, its id is reset to 0, so a new transaction
		// is saved instead.
		if (transactionId > 0)
			ensureTransactionNotHadPaymentProcessed(conn);

		int internetPaymentNo = 0;
		boolean transactionComplete = false;
		int customerId = userSession.getLoggedInCustomerId();
		newId = TransactionManager.saveTransaction(conn, 
				userSession.getWebSite().getPersistenceManager(), 
				transactionId, dateToday, customerId, currExchangeRate, 
				currExchangeRate, currencyId, currencyId, paymentDetails,										
				10, /*paymentModeDomainId*/
				0,	/* cardIssueNo */								
				internetPaymentNo,					
				vatIncluded, 
				vatAmount,
				vatPercentage,
				transactionComplete,				
				items, subTotalItems, 
				subTotalVouchers, 
				5261, 0, null,
				discountAmount, discountPercentage, discountSchemeId, 
				itemsTotal, deliveryCharge, total, 
				userSession.getWebSite().getWebsiteMode() == WebSite.MODE_TRADE, 
				1032, 
				userSession.getWebSite().getSellingBrandId(),
				new Integer(getTransactionSubType()),
				null,
				voucherId);
				
		// Only a newly created transaction is promoted in order tracking; an existing id is
		// returned unchanged.
		if (transactionId == 0)	{		
			userSession.getWebSite().getPersistenceManager().getOrderTracking().promote(conn, newId, 100110);
		}
		else {
		  newId = transactionId;
		}
		userSession.saveSessionInfo(newId);
				
		return newId;
	}
	
	
  /**
   * Keeps transactionId only while payment_trans_id is null or 0; otherwise sets it to 0.
   */
  public void ensureTransactionNotHadPaymentProcessed(Connection conn) throws SQLException { 
  	java.sql.Statement stmt = conn.createStatement();
  	try {
			ResultSet rs = stmt.executeQuery("select transaction_id from transaction_hdr where (payment_trans_id is null or payment_trans_id = 0) and transaction_id = "+transactionId);
			if (rs.next()) { // payment hasn't processed yet
				transactionId = rs.getInt(1);
			}
			else {
				transactionId = 0;
			}
		}
		finally {
			stmt.close();
		}
	}

	public void registerPage(Connection conn, String pageName) {;}
	
	public void registerInfo(Connection conn, java.sql.Statement stmt, String pageName) throws SQLException {
		
	}
	
	public Triplet calcBasketTotals() throws SQLException { 
		return calcBasketTotals(userSession.getExchangeRate());
	}
}
