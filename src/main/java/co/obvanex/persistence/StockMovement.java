/*
 * Records stock movements and price-change notices as rows in the stock_movement table. moveStock
 * splits a compound article into its member articles and writes one row for each member. For the
 * two stock-take reason codes it nets the day's IN and OUT stock-take totals into a single row per
 * article, site and day, and rewrites that row if it already exists. The goods-in and goods-out
 * helpers read a transaction's lines, pass each line to StockEditPanel.moveStock, and then commit
 * or roll back the shared connection as one unit. Smaller helpers check whether a vendor article
 * has any movement and map a description to a domain id.
 */
package co.obvanex.persistence;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.Triplet;
import co.obvanex.persistence.utils.PersistenceCalendar;
import co.obvanex.ui.backoffice.stockedit.StockEditPanel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Persistence object bound to stock_movement. The instance methods use the persistence manager's
 * connection, while the static methods take an explicit Connection from the caller.
 */
public class StockMovement extends AbstractPersistenceObject {
	public final static String TABLE_NAME = "stock_movement" ;
	public final static String ID_GENERATOR_NAME = "gen_stock_movement_id" ;
	/**
	 * Column names, also concatenated straight into the SQL text below, so renaming one changes
	 * every query that uses it.
	 */
	public final static String STOCK_MOVEMENT_ID = "stock_movement_id" ;
	public final static String ARTICLE_ID = "article_id" ;
	public final static String QUANTITY_ACCEPTED = "quantity_accepted" ;
	public final static String QUANTITY_REJECTED = "quantity_rejected" ;
	public final static String REASON_CODE_DOMAIN_ID = "reason_code_domain_id" ;
	public final static String SHORT_NOTE = "short_note" ;
	public final static String SITE_ID = "site_id" ;
	public final static String TILL_OPERATOR_ID = "till_operator_id" ;
	public final static String UPDATED_ON = "updated_on" ;
	public final static String CREATED_ON = "created_on" ;
	
	/**
	 * REASON_CODES_PRICE_CHANGE_NOTIFICATION is the value createPriceChangeNotification writes
	 * into reason_code_domain_id.
	 */
	public final static int REASON_CODES_IN = 13;
	public final static int REASON_CODES_OUT = 14;
	public final static int REASON_CODES_PRICE_CHANGE_NOTIFICATION = 49 ;
	
	/**
	 * Of these sub-types, only the clear marker's text is tested in this class, in
	 * createPriceChangeNotification, which compares against the literal rather than the constant.
	 */
	public final static String REASON_CODES_SUB_TYPE_STOCK_MOVEMENT = "0" ;
	public final static String REASON_CODES_SUB_TYPE_LOCAL_REPLENISHMENT = "1" ;
	public final static String REASON_CODES_SUB_TYPE_SITE_PRICE = "2" ;	
	public final static String REASON_CODES_SUB_TYPE_SHORT_NOTE_CLEAR_REPLENISH = "-1:-1:-1" ;	
	
	/**
	 * Codes stored in reason_code_domain_id. The IN and OUT stock-take pair triggers the daily
	 * netting in moveStock, and the purchase and sale codes are used by the goods-in and goods-out
	 * helpers.
	 */
	public final static int REASON_CODE_IN_INCREMENTAL_STOCK_TAKE = 1119 ;
	public final static int REASON_CODE_IN_PURCHASE = 1120 ;
	public final static int REASON_CODE_IN_CUSTOMER_RETURN = 1121 ;
	public final static int REASON_CODE_IN_VENDOR_REPLACEMENT = 1122 ;
	public final static int REASON_CODE_IN_STOCK_TAKE = 1123 ;
	public final static int REASON_CODE_IN_INTERSITE = 1124 ;
	public final static int REASON_CODE_IN_APPROBATION = 1126 ;
	public final static int REASON_CODE_IN_CORRECTION = 1127 ;
	public final static int REASON_CODE_IN_STORE_DAMAGES = 1128 ;
	public final static int REASON_CODE_IN_CUSTOMER_DAMAGES = 1129 ;
	
	public final static int REASON_CODE_OUT_SALE = 1130 ;
	public final static int REASON_CODE_OUT_WASTE = 1131 ;
	public final static int REASON_CODE_OUT_RETURN_TO_VENDOR = 1132 ;
	public final static int REASON_CODE_OUT_VENDOR_REPLACEMENT = 1133 ;
	public final static int REASON_CODE_OUT_STOCK_TAKE = 1134 ;
	public final static int REASON_CODE_OUT_INTERSITE = 1135 ;
	public final static int REASON_CODE_OUT_APPROBATION = 1136 ;
	public final static int REASON_CODE_OUT_CORRECTION = 1137 ;
	public final static int REASON_CODE_OUT_STORE_DAMAGES = 1138 ;
	public final static int REASON_CODE_OUT_CUSTOMER_DAMAGES = 1139 ;
	public final static int REASON_CODE_OUT_THEFT = 1140 ;
	public final static int REASON_CODE_OUT_DAMAGE_ON_DELIVERY = 1141 ;
	
	/**
	 * The column and label arrays are matched by position, so a new column needs its label at the
	 * same index.
	 */
	public StockMovement(PersistenceManager persistenceManager) throws Exception {
		super(persistenceManager) ;
		this.setTableName(TABLE_NAME) ;
		this.setIDGeneratorName(ID_GENERATOR_NAME) ;
		this.setColumnList(new String[] {
				STOCK_MOVEMENT_ID, CREATED_ON, UPDATED_ON, ARTICLE_ID, QUANTITY_ACCEPTED, 
				QUANTITY_REJECTED, REASON_CODE_DOMAIN_ID, SHORT_NOTE, SITE_ID, TILL_OPERATOR_ID}) ;
		this.setColumnLabelsList(new String[] {
				"Stock Movement Id","Created On","Updated On","Article Id","Quantity",
				"Rejected","Reason Code","Short Note","Site Id","Till Operator"}) ;
		this.setPrimaryKeyColumnName(STOCK_MOVEMENT_ID) ;
	}
	
	/**
	 * Create or adjust the stock movement for a given article at a given site. If the
	 * movement is an adjustment of an existing stock movement then update the total.
	 * @param conn
	 * @param tillOperatorId
	 * @param articleId
	 * @param quantityAdjustment
	 * @param reasonCode
	 * @param shortNote
	 * @param siteId
	 * @throws SQLException
	 */
	public static int moveStock(Connection conn, Integer tillOperatorId, int articleId, float quantityAdjustment, 
			int reasonCode, String shortNote, int siteId) throws SQLException{
		// Passes a null stock take date, so a new row omits created_on and updated_on and is
		// written through the plain Statement path.
		return moveStock(conn, tillOperatorId, articleId, quantityAdjustment, reasonCode, shortNote, siteId, null) ;
	}
	
	/**
	 * Create or adjust the stock movement for a given article at a given site. If the
	 * movement is an adjustment of an existing stock movement then update the total.
	 * @param conn
	 * @param tillOperatorId
	 * @param primaryArticleId
	 * @param primaryQuantityAdjustment
	 * @param reasonCode
	 * @param shortNote
	 * @param siteId
	 * @param stockTakeDate
	 * @throws SQLException
	 */
	public static int moveStock(Connection conn, Integer tillOperatorId, int primaryArticleId, float primaryQuantityAdjustment, 
			int reasonCode, String shortNote, int siteId, Date stockTakeDate) throws SQLException{
		// Turns the note into an SQL literal by wrapping it in quotes and doubling any inner
		// quotes, so O'Neil becomes 'O''Neil'. A null note stays null and is concatenated as the
		// bare word null.
		if (shortNote!=null) shortNote = "'"+shortNote.toString().replace("'", "''")+"'" ;
        int newId = 0 ;        
        // Only the magnitude is kept and the reason code gives the direction, so -5 under an OUT
        // code is stored as 5.
        if (primaryQuantityAdjustment<0) primaryQuantityAdjustment *= (-1) ;
        ExceptionManager.writeToAuditLog("moveStock 10 ") ;
        // Check to see whether we are dealing with a compound object.
        Hashtable<Integer, Float> compoundArticleMembersAL = ListClassClsfn.getCompoundArticleMembers(conn, primaryArticleId) ;
        // A null member table is replaced by an empty one, so the plain-article fallback below
        // still applies.
        if (compoundArticleMembersAL==null)
        	compoundArticleMembersAL = new Hashtable<Integer, Float>() ;
      	// A plain article is treated as a one-member compound with one unit per unit. For a
      	// real compound, each member's stored quantity is scaled by
      	// primaryQuantityAdjustment.
      	if (compoundArticleMembersAL.size()==0) compoundArticleMembersAL.put(primaryArticleId, 1f) ;
        Iterator<Integer>iter = compoundArticleMembersAL.keySet().iterator() ;
        // Stock-take netting can rewrite reasonCode for one member, so the caller's code is
        // restored at the start of each iteration.
        final int requestedReasonCode = reasonCode ;
        while (iter.hasNext()) {
        	int articleId = iter.next() ;
        	reasonCode = requestedReasonCode ;
        	// Example: a compound holding 2 of member A, moved by 3, gives A an adjustment of 6.
        	float quantityAdjustment = compoundArticleMembersAL.get(articleId) * primaryQuantityAdjustment ;
            // Reset for each member so the previous member's row is not updated again. The method
            // returns the id from the last member iterated, and Hashtable keys have no defined
            // order.
            newId = 0 ;        
            // One Statement per member, closed in the finally block below even when a query
            // throws.
            Statement stmt = conn.createStatement() ;
            try {
                // For either stock-take code, the day's movements for this article and site are
                // merged into one row instead of adding a new row each time.
                if (reasonCode==StockMovement.REASON_CODE_IN_STOCK_TAKE || reasonCode==StockMovement.REASON_CODE_OUT_STOCK_TAKE) {
                	PersistenceCalendar cal = new PersistenceCalendar() ;
                	cal.setTime(stockTakeDate);
                	// Calculate the START OF DAY
                	cal.set(Calendar.HOUR, 0);
                	cal.set(Calendar.MINUTE, 0);
                	cal.set(Calendar.SECOND, 0);
                	cal.set(Calendar.AM_PM, 0);
                	Date startOfDay = new Date(cal.getTimeInMillis());
                	
                	// Calculate the END OF DAY
                	cal.set(Calendar.HOUR, 11);
                	cal.set(Calendar.MINUTE, 59);
                	cal.set(Calendar.SECOND, 59);
                	cal.set(Calendar.AM_PM, 1);
                	Date endOfDay = new Date(cal.getTimeInMillis());
                	
	                // The same format and day bounds are used in all three queries, so they all
	                // cover the same window.
	                SimpleDateFormat sdf = new SimpleDateFormat ("MM/dd/yyyy HH:mm:ss");
	                float quantityIn = 0 ;
	                // Sum of the IN stock-take quantities already recorded today for this article
	                // at this site.
	                String sql = "select sum(quantity_accepted) from stock_movement where article_id="+articleId+" and " ;
	                		sql += SITE_ID+" = "+siteId+" and " ;
	                		sql += REASON_CODE_DOMAIN_ID+" = "+StockMovement.REASON_CODE_IN_STOCK_TAKE+" and " ;
	                		sql += CREATED_ON+">='"+sdf.format(startOfDay)+"' and " ;
	                		sql += CREATED_ON+"<='"+sdf.format(endOfDay)+"' " ;
	                		ResultSet rs = stmt.executeQuery(sql) ;
	                // SUM over no rows yields SQL NULL, which getFloat reads as 0.
	                if (rs.next()) quantityIn = rs.getFloat(1) ;
	                float quantityOut = 0 ;
	                // Same sum for OUT stock-take rows; both totals are positive because stored
	                // quantities are magnitudes.
	                sql = "select sum(quantity_accepted) from stock_movement where article_id="+articleId+" and " ;
                		sql += SITE_ID+" = "+siteId+" and " ;
                		sql += REASON_CODE_DOMAIN_ID+" = "+StockMovement.REASON_CODE_OUT_STOCK_TAKE+" and " ;
                		sql += CREATED_ON+">='"+sdf.format(startOfDay)+"' and " ;
                		sql += CREATED_ON+"<='"+sdf.format(endOfDay)+"' " ;
	                rs = stmt.executeQuery(sql) ;
	                if (rs.next()) quantityOut = rs.getFloat(1) ;
	                // If the new quantity adjustment is positive add it to the sum of quantityIn
	                if (reasonCode==StockMovement.REASON_CODE_IN_STOCK_TAKE) quantityIn += quantityAdjustment ;
	                // If the new quantity adjustment is negative add it to the sum of quantityOut
	                if (reasonCode==StockMovement.REASON_CODE_OUT_STOCK_TAKE) quantityOut += quantityAdjustment ;

	                // Example: today's IN is 10 and OUT is 4, and a new OUT of 3 gives 10 - 7 = 3,
	                // stored as 3 under the IN code. If OUT had been 15, the result of -5 is
	                // stored as 5 under the OUT code.
	                quantityAdjustment = quantityIn - quantityOut ;
	                if (quantityAdjustment<0) {
	                	quantityAdjustment *= (-1) ;
	                	reasonCode = REASON_CODE_OUT_STOCK_TAKE ;
	                } else {
	                	reasonCode = REASON_CODE_IN_STOCK_TAKE ;
	                }
	                ExceptionManager.writeToAuditLog("moveStock 20 ") ;

	                // Check to see whether there is an adjustment that can be applied to an existing movement
	                sql = "select stock_movement_id from stock_movement where article_id="+articleId+" and " ;
	                sql += SITE_ID+" = "+siteId+" and " ;
	                sql += REASON_CODE_DOMAIN_ID+" in ("+StockMovement.REASON_CODE_IN_STOCK_TAKE+"," ;
	                sql += StockMovement.REASON_CODE_OUT_STOCK_TAKE+") and " ;
	                sql += CREATED_ON+">='"+sdf.format(startOfDay)+"' and " ;
	                sql += CREATED_ON+"<='"+sdf.format(endOfDay)+"' " ;
	                rs = stmt.executeQuery(sql) ;
	                // Takes the first matching row's id, and only that row is rewritten with the
	                // net total.
	                if (rs.next()) newId = rs.getInt(1) ;
	                ExceptionManager.writeToAuditLog("moveStock 30 ") ;
                }
                
                ExceptionManager.writeToAuditLog("moveStock 40 ") ;
                // If we have a non zero quantity adjustment, OR
                // we have a stock movement to adjust
                if (quantityAdjustment>0 || newId>0) {
	                String sql = "" ;
	                // newId of 0 means there is no row to merge into, so a new row is inserted.
	                // Otherwise the existing row is overwritten with the net quantity, which can
	                // be 0 when IN and OUT cancel out.
	                if (newId==0) {
	                    // The id is drawn from the generator before the insert so it can be
	                    // returned to the caller.
	                    newId = getGeneratedId(stmt, ID_GENERATOR_NAME);
	    	            sql = "insert into "+TABLE_NAME+" ("+STOCK_MOVEMENT_ID+","+ARTICLE_ID+","+QUANTITY_ACCEPTED+","+REASON_CODE_DOMAIN_ID+","+SHORT_NOTE+","+SITE_ID+","+TILL_OPERATOR_ID+
	    	            		(stockTakeDate!=null?","+CREATED_ON+","+UPDATED_ON:"")+") " ;
	    	            sql += "values ("+
	    	            		newId+","+
	    	            		articleId+","+
	    	            		quantityAdjustment+","+
	    	            		reasonCode+","+
	    	            		shortNote+","+
	    	            		siteId+","+
	    	            		(tillOperatorId<=0?null:tillOperatorId)+
	    	            		(stockTakeDate!=null?",?,?":"")+
	    	            		")" ;
	                } else {
	                	
        				// created_on is left unchanged, so the merged row stays inside the day
        				// window found above.
        				sql = "update "+TABLE_NAME+" set "+ARTICLE_ID+"="+articleId+
        						","+QUANTITY_ACCEPTED+"="+quantityAdjustment+
        						","+REASON_CODE_DOMAIN_ID+"="+reasonCode+
        						","+SHORT_NOTE+"="+shortNote+
        						","+SITE_ID+"="+siteId+
        						","+TILL_OPERATOR_ID+"="+(tillOperatorId<=0?null:tillOperatorId) +
        						" where "+STOCK_MOVEMENT_ID+" = "+newId ;
	                }
	                ExceptionManager.writeToAuditLog("moveStock 50 ") ;
	                // The presence of a ? placeholder picks the path: without one the text runs on
	                // the plain Statement, and with one a PreparedStatement binds the dates.
	                if (sql.indexOf("?")==-1) {
	                	stmt.executeUpdate(sql);
	                } else {
	                	PreparedStatement pstmt = null ;
	                	try {
	                		pstmt = conn.prepareStatement(sql) ;
	                		// Both date columns get the stock take date as a java.sql.Date.
	                		pstmt.setDate(1, new java.sql.Date(stockTakeDate.getTime())) ;
	                		pstmt.setDate(2, new java.sql.Date(stockTakeDate.getTime())) ;
	                		pstmt.executeUpdate() ;
	                	} catch (SQLException eer) {
	                		eer.printStackTrace() ;
	                		throw eer ;
	                	} finally {
	                		// Errors on close are ignored so the update's own outcome or exception
	                		// stands.
	                		if (pstmt!=null) try { pstmt.close() ; } catch (Exception eer) {}
	                	}
	                }
	                
	            }
                ExceptionManager.writeToAuditLog("moveStock 60 ") ;
            } catch (SQLException sqle) {
            	throw sqle ;
            } finally {
                if (stmt!=null) stmt.close() ;
            }
            ExceptionManager.writeToAuditLog("moveStock 70") ;
        }
        // The id of the row written for the last member handled, or 0 when its quantity was 0 and
        // no row existed to adjust.
        return newId ;
	}
	
	public static int createPriceChangeNotification(Connection conn, Integer tillOperatorId, int articleId, int siteId, float newPrice) throws SQLException {
		// A null note means the new price is always stored.
		return createPriceChangeNotification(conn, tillOperatorId, articleId, siteId, newPrice, null) ;
	}
	
	public static int createPriceChangeNotification(Connection conn, Integer tillOperatorId, int articleId, int siteId, float newPrice, String shortNote) throws SQLException {
		int reasonCode = REASON_CODES_PRICE_CHANGE_NOTIFICATION ;
        int newId = 0 ;        
        
        Statement stmt = conn.createStatement() ;
        try {
        	String price = "null" ;
        	// Only the exact note -1:-1:-1 stores a null price, which clears a price change. Any
        	// other note, or no note, stores newPrice.
        	if (shortNote!=null && shortNote.equals("-1:-1:-1")) {
        		// Clear a change in price
        		price = "null" ;
        	} else {
        		price = newPrice+"";
        	}
            String sql = "" ;
            newId = getGeneratedId(stmt, ID_GENERATOR_NAME);
            // The notice reuses stock_movement: quantity_accepted is 0 and quantity_rejected holds
            // the price, so a new price of 4.5 is written as 4.5.
            sql = "insert into "+TABLE_NAME+" ("+STOCK_MOVEMENT_ID+","+ARTICLE_ID+","+QUANTITY_ACCEPTED+","+QUANTITY_REJECTED+","+REASON_CODE_DOMAIN_ID+","+SHORT_NOTE+","+SITE_ID+","+TILL_OPERATOR_ID+") " ;
            sql += "values ("+
            		newId+","+
            		articleId+","+
            		0+","+			// Quantity accepted.
            		price+","+			// Price in quantity rejected
            		reasonCode+","+
            		(shortNote==null?"null":"'"+shortNote.replace("'", "''")+"'")+","+
            		siteId+","+
            		(tillOperatorId<=0?null:tillOperatorId)+
            		")" ;
            // The new row is not committed here; that is left to the connection's owner.
            stmt.executeUpdate(sql);
        } finally {
            if (stmt!=null) stmt.close() ;
        }
        return newId ;
	}
	
		
	/**
	 * Counts movements for the article behind the given vendor article by joining through
	 * vendor_article, and returns true for any count above zero. The SQL is echoed to standard
	 * output.
	 */
	public boolean hadStockMovement(int vendorArticleId) throws SQLException {
		boolean hadMovement = false ;
        String sql = "" ;
        Statement stmt =  getPersistenceManager().getConnection().createStatement() ;
        try {
        	int movements = 0 ;
        	sql = "SELECT count(sm."+STOCK_MOVEMENT_ID+") FROM "+tableName+" sm, "+"vendor_article"+" va "+" WHERE sm."+ARTICLE_ID+" = va."+"article_id"+" and va."+"vendor_article_id"+" = "+vendorArticleId;
        	System.out.println(sql+"");
            ResultSet rs = stmt.executeQuery(sql) ;
            if (rs.next()) {
            	movements = rs.getInt(1) ;
            }     
            hadMovement = movements>0 ;
        } finally {
            if (stmt!=null) stmt.close() ;
        }
        return hadMovement ;
        
	}

	/**
	 * Get the reason code for the description string. 
	 * @param stockMovementDescription
	 * @return stockMoveId
	 * @throws SQLException
	 */
	public int getStockMovementId(String stockMovementDescription) throws SQLException {
		// Uses the persistence manager's connection, which stays open after the call.
		return getStockMovementId(persistenceManager.getConnection(), stockMovementDescription) ;
	}
	
	
	
	/**
	 * Get the reason code for the description string. 
	 * @param conn
	 * @param stockMovementDescription
	 * @return
	 * @throws SQLException
	 */
	public static int getStockMovementId(Connection conn, String stockMovementDescription) throws SQLException {
		
		// Starts at -1, so no matching description and any failure both return -1.
		int stockMoveId = -1;
		PreparedStatement stmt = null ;
		try {
			// Both the column and the argument are uppercased, so purchase matches PURCHASE. If
			// several descriptions match, only the first row's id is read.
			String sql = "select domain_id from domain_data where upper(domain_description) = ?" ;
			stmt = conn.prepareStatement(sql) ;
			stmt.setString(1, stockMovementDescription.toUpperCase()) ;
			ResultSet rs = stmt.executeQuery() ;
			if (rs.next()) {
				stockMoveId = rs.getInt(1) ;
			}
		} catch (Exception e) {
			// Any exception, including one from a null description, is logged and turned into -1
			// instead of propagating. The finally block still closes the statement.
			ExceptionManager.writeToErrorLog(e) ;
			stockMoveId = -1; //return -1 on error
			return stockMoveId;
		} finally {
			if (stmt!=null) stmt.close() ;
		}
		return stockMoveId;
	}
	
	/**
	 * @param transactionId
	 * @param siteId
	 */
	public static void goodsInAllOnPurchaseOrder(PersistenceManager pm, int transactionId, int siteId) {
		// distinct gives one pair per vendor article, so an item on several lines moves once,
		// using the due-in quantity rather than the line quantities.
		String sql = "select distinct tl.vendor_article_id, va.article_id from transaction_line tl inner join vendor_article va on va.vendor_article_id = tl.vendor_article_id where tl.transaction_id = " + transactionId;
		Connection conn = null ;
		Statement stmt = null ;
		try {
			conn = pm.getConnection() ;
			stmt = conn.createStatement() ;
			// All rows are read into a list before any move runs, so the other calls on this
			// connection start after the query is consumed.
			ArrayList<Pair>vaIds = new ArrayList<Pair>() ;
			ResultSet rs = stmt.executeQuery(sql);
			while(rs.next()) {
				vaIds.add(new Pair (rs.getInt(1), rs.getInt(2))) ;
			}
			for (int i = 0; i < vaIds.size(); i++) {
				Pair pair = vaIds.get(i);
				int vendorArticleId = (Integer)pair.get(0);
				int articleId = (Integer)pair.get(1) ;
				// The quantity moved is whatever VendorArticleSite.getQtyDueIn reports for this
				// site, transaction and vendor article.
				int stockQuantity = VendorArticleSite.getQtyDueIn(conn, siteId, transactionId, vendorArticleId) ;
				int rejectQuantity = 0;
				int tillOperatorId = 0;
				int reasonCode = StockMovement.REASON_CODE_IN_PURCHASE;
				// Goods in are booked with the purchase reason code, no rejects, and operator 0,
				// which moveStock in this class writes as null.
				StockEditPanel.moveStock(pm,pm.getStockMovement(), 2, vendorArticleId, articleId, transactionId, tillOperatorId, new Float(stockQuantity), new Float(rejectQuantity), reasonCode);
				
			}
			// All moves are committed together. Any exception is logged, the whole batch is rolled
			// back, and nothing is rethrown, so callers see no failure.
			conn.commit() ;
		} catch(Exception ee) {
			ExceptionManager.writeToErrorLog(ee) ;
			ee.printStackTrace() ;
			if (conn!=null) {
				try { conn.rollback() ; } catch (Exception e) {}
			}
		} finally {
			// Only the statement is closed here; the connection stays with the persistence
			// manager.
			if (stmt!=null) try { stmt.close() ; } catch (Exception e) {}
		}
	}
	
	/**
	 * @param transactionId
	 * @param siteId
	 */
	public static void goodsOutAllOnSalesOrder(PersistenceManager pm, int transactionId, int siteId) {
		// Each transaction line gives its own movement. Example: two lines of 3 give two movements of 3.
		String sql = "select tl.vendor_article_id, va.article_id, tl.quantity from transaction_line tl inner join vendor_article va on va.vendor_article_id = tl.vendor_article_id where tl.transaction_id = " + transactionId;
		Connection conn = null ;
		Statement stmt = null ;
		try {
			conn = pm.getConnection() ;
			stmt = conn.createStatement() ;
			ArrayList<Pair>vaIds = new ArrayList<Pair>() ;
			ResultSet rs = stmt.executeQuery(sql);
			while(rs.next()) {
				// Each Triplet goes into the Pair list and is read back below, with index 2
				// holding the line quantity.
				vaIds.add(new Triplet (rs.getInt(1),rs.getInt(2),rs.getInt(3) )) ;
			}
			for (int i = 0; i < vaIds.size(); i++) {
				Pair pair = vaIds.get(i);
				int vendorArticleId = (Integer)pair.get(0);
				int articleId = (Integer)pair.get(1) ;
				int stockQuantity = (Integer)pair.get(2) ;
				int rejectQuantity = 0;
				int tillOperatorId = 0;
				int reasonCode = StockMovement.REASON_CODE_OUT_SALE;
				// Each sales line is booked under the sale reason code, with its own quantity and
				// no rejects.
				StockEditPanel.moveStock(pm, pm.getStockMovement(), 3, vendorArticleId, articleId, transactionId, tillOperatorId, new Float(stockQuantity), new Float(rejectQuantity), reasonCode);
				
			}
			// Same all-or-nothing commit as goods in: failures are logged, rolled back, and not
			// rethrown.
			conn.commit() ;
		} catch(Exception ee) {
			ExceptionManager.writeToErrorLog(ee) ;
			ee.printStackTrace() ;
			if (conn!=null) {
				try { conn.rollback() ; } catch (Exception e) {}
			}
		} finally {
			if (stmt!=null) try { stmt.close() ; } catch (Exception e) {}
		}
	}
}
