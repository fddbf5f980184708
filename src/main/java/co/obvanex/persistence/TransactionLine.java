/*
 * Reads and writes rows of the transaction_line table over plain JDBC, with SQL built by string
 * concatenation from the column-name constants below. The constructor registers the table, ID
 * generator, column list and labels with the base persistence class, and the instance methods run
 * their queries on the persistence manager's connection. The static helpers take an explicit
 * Connection instead, so a caller can run them inside its own transaction. deleteForTransaction
 * returns despatched quantities per vendor article and stock movement ids per line, gathered
 * before the rows are deleted. add either inserts or updates a line, choosing a Firebird-specific
 * ID path when that driver is detected.
 */
package co.obvanex.persistence;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.Triplet;
import co.obvanex.model.utils.helpers.StringHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class TransactionLine extends AbstractPersistenceObject 
{
    private static final long serialVersionUID = 5624641362396743627L; 
	
    public static String TABLE_NAME = "transaction_line";
    
    /**
     * Resolves to "gen_transaction_line_id"; the Firebird insert path in add reads it back through
     * getIDGeneratorName to draw the next key.
     */
    public static final String ID_GENERATOR_NAME = "gen_" + TABLE_NAME + "_id"; 
    
	public static final String TRANSACTION_LINE_ID = "transaction_line_id";
	public static final String TRANSACTION_ID = "transaction_id";
	public static final String TRANSACTION_LINE_TYPE_DOMAIN_ID = "transaction_line_type_domain_id";
	public static final String TRANS_LINE_STATUS_DOMAIN_ID = "trans_line_status_domain_id";
	public static final String TRANS_LINE_STATUS_DATE = "trans_line_status_date";
	public static final String PARENT_VENDOR_ARTICLE_ID = "parent_vendor_article_id";
	public static final String VENDOR_ARTICLE_ID = "vendor_article_id";
	public static final String DESCRIPTION = "description";
	public static final String QUANTITY = "quantity";
	public static final String UNIT_PRICE = "unit_price";
	public static final String QUANTITY_PRICE = "quantity_price";
	public static final String DISCOUNT_AMOUNT = "discount_amount";
	public static final String SALE_PRICE = "sale_price";
	public static final String PAYMENT_RECEIVED = "payment_received";
	public static final String PAYMENT_RECEIVED_DEFAULT_CURRENCY = "payment_received_def_currency";
	public static final String WRAPPING_TYPE_DOMAIN_ID = "wrapping_type_domain_id";
	public static final String WRAPPING_PRICE = "wrapping_price";
	public static final String MESSAGE_TYPE_DOMAIN_ID = "message_type_domain_id";
	public static final String MESSAGE_TEXT = "message_text";
	public static final String MESSAGE_PRICE = "message_price";
	public static final String VAT = "vat";    
	public static final String VAT_RECEIVED = "vat_received";
	public static final String VAT_RECEIVED_DEFAULT_CURRENCY = "vat_received_def_currency";  
	public static final String PURCHASE_PRICE = "purchase_price";
	public static final String PURCHASE_PRICE_VAT = "purchase_price_vat";    
	
	/**
	 * Values stored in transaction_line_type_domain_id; isTransactionsExist counts only sale,
	 * return and purchase lines, so narrative-only lines never make an article count as
	 * transacted.
	 */
	public static final int TYPE_SALE = 1000;
	public static final int TYPE_RETURN = 1001;
	public static final int TYPE_NARRATIVE_ONLY = 1002;
	public static final int TYPE_PURCHASE = 1003; 
	
	public static final int WRAPPING_TYPES = 100001;
	public static final int WRAPPING_TYPE_NO_WRAPPING = 100500;
	public static final int WRAPPING_TYPE_GENERAL_PAPER = 100510;
	public static final int WRAPPING_TYPE_BIRTHDAY_PAPER = 100520;
	public static final int WRAPPING_TYPE_CHRISTMAS_PAPER = 100530;
	public static final int WRAPPING_TYPE_WEDDING = 100540;
	
	public static final int MESSAGE_TYPES = 100002;
	public static final int MESSAGE_TYPE_NO_MESSAGE = 100600;
	public static final int MESSAGE_TYPE_LINE_NOTE = 100605;
	public static final int MESSAGE_TYPE_GIFT_TAG = 100610;
	public static final int MESSAGE_TYPE_INSIDE_CARD = 100620;
	
	public TransactionLine(PersistenceManager pm) throws Exception 
	{
	    super(pm);
	    
	    setTableName(TABLE_NAME);  
	    setIDGeneratorName(ID_GENERATOR_NAME);
	    
		// Lists 24 columns; parent_vendor_article_id is declared above but is not part of this
		// list.
		String columns[] = { TRANSACTION_LINE_ID, TRANSACTION_ID, TRANSACTION_LINE_TYPE_DOMAIN_ID,		// 1,2,3
							 TRANS_LINE_STATUS_DOMAIN_ID, TRANS_LINE_STATUS_DATE,					 	// 4,5
							 VENDOR_ARTICLE_ID, DESCRIPTION, QUANTITY,								 	// 6,7,8
							 UNIT_PRICE, QUANTITY_PRICE, DISCOUNT_AMOUNT, SALE_PRICE, 					// 9,10,11,12
							 PAYMENT_RECEIVED, PAYMENT_RECEIVED_DEFAULT_CURRENCY, WRAPPING_TYPE_DOMAIN_ID,		// 13,14,15
							 WRAPPING_PRICE, MESSAGE_TYPE_DOMAIN_ID, MESSAGE_TEXT, MESSAGE_PRICE, 		// 16,17,18,19
							 VAT, VAT_RECEIVED, VAT_RECEIVED_DEFAULT_CURRENCY, PURCHASE_PRICE,			// 20,21,22,23
							 PURCHASE_PRICE_VAT};    																	// 24   
		
		setColumnList(columns);
		
		// Labels follow the column list position for position, as the trailing index comments
		// show, so an insertion in one array needs the same insertion in the other.
		String columnLabels[] = { "Transaction Line Id", "Transaction Id", "Type", "Status",		// 1,2,3,4	
									 "Status Date",												// 5
									 "Vendor Article Id", "Description", "Quantity",		 	// 6,7,8
									 "Unit Price", "Quantity Price", "Discount Amount", "Sale Price", 	// 9,10,11,12
									 "Received", "Recevied Default Currency", "Wrapping Type",			// 13,14,15
									 "Wrapping Price", "Message Type", "Message Text", "Message Price",	// 16,17,18,19
									 "VAT", "VAT Received", "VAT Received Def.Currency", "Purchase Price",	// 20,21,22,23
									 "Purchase VAT"};																			// 24
		
		setColumnLabelsList(columnLabels);
		
		setPrimaryKeyColumnName(TRANSACTION_LINE_ID);

	}
	
	/**
	 * Statement and maps are created before the try, so a failing createStatement throws before
	 * any cleanup is needed.
	 */
	public static Pair deleteForTransaction(Connection conn, int transactionId, boolean isHosted) throws Exception
	{
		Statement stmt = conn.createStatement();
		Hashtable<Integer, Integer> previousDespatched = new Hashtable<Integer, Integer>();
		Hashtable<Integer, Integer> transLineStockMoveIds = new Hashtable<Integer, Integer>();
		try
		{		
			// Hosted mode removes every line of the transaction in one statement and returns both
			// maps empty; only the non-hosted path inspects status rows.
			if (!isHosted)
			{
				// FIRST FIND OUT WHICH ARE DESPATCH STATUS AND DELETE THE TRANSACTION LINES		
				String sql = "select tl." + TRANSACTION_LINE_ID + ", tls.transaction_line_status_id" + 
							 ", tls.quantity, tls.tran_line_status_type_domain_id" +
							 ", tl." + VENDOR_ARTICLE_ID + ", tls.stock_movement_id" +
							 " from transaction_line tl left outer join transaction_line_status tls on " + 
							 "tls.transaction_line_id = tl." + TRANSACTION_LINE_ID +
							 " where tl." + TRANSACTION_ID + " = " + transactionId;
			
				// The left outer join yields one row per status of a line, or one row with null
				// status columns for a line without status; getInt turns those nulls into 0.
				ResultSet rs = stmt.executeQuery(sql);
				
				// Rows are buffered first because the same Statement is reused for the deletes,
				// and re-executing it would close this ResultSet.
				ArrayList<Triplet> al = new ArrayList<Triplet>();
				while (rs.next())
				{
					Integer transLineId = new Integer(rs.getInt(1)); 
					Integer transLineStatusId = new Integer(rs.getInt(2));
					Integer qty = new Integer(rs.getInt(3));
					Integer statusType = new Integer(rs.getInt(4));
					Integer vendorArticleId = new Integer(rs.getInt(5));
					Integer stockMovementId = new Integer(rs.getInt(6));
					Triplet p = new Triplet(transLineId, transLineStatusId, statusType);
					al.add(p);
					
					/*
					 * I AM CONSIDERING DESPATCHED TRANSACTIONS AND NOT PLACED
					 */
					if (statusType.intValue() == TransactionLineStatus.TYPE_DESPATCHED) // 5940: despatched line status
					{
						// Quantities are summed per vendor article across despatched status rows;
						// for example, two despatched rows for article 7 with quantities 3 and 2
						// leave 7 -> 5 in previousDespatched.
						if (previousDespatched.containsKey(vendorArticleId))
						{
							Integer currQty = previousDespatched.get(vendorArticleId);
							if (currQty == null)
							{
								currQty = new Integer(0);
							}																								
							previousDespatched.put(new Integer(vendorArticleId.intValue()), new Integer(currQty.intValue() + qty.intValue()));
						}
						else
						{
							previousDespatched.put(new Integer(vendorArticleId.intValue()), qty);
						}
					}
					// Keyed by line id, so when a line has several status rows the stock movement
					// id of the last row read is the one kept.
					transLineStockMoveIds.put(new Integer(transLineId.intValue()), new Integer(stockMovementId.intValue()));
				}
				for (int i = 0; i < al.size(); i++)
				{
					Triplet p = al.get(i);
					int transLineId = ((Number)p.get(0)).intValue();
					int transLineStatusId = ((Number)p.get(1)).intValue();
					int statusId = ((Number)p.get(2)).intValue();
					
					// A line with several status rows appears several times in the list, so later
					// deletes for the same id affect no rows.
					stmt.executeUpdate("delete from transaction_line where " + TRANSACTION_LINE_ID + " = " + transLineId);
					
					// Status rows of type despatched are left in place; only non-despatched status
					// rows that actually exist (id above 0, not the 0 from a null join) are
					// deleted.
					if (transLineStatusId > 0 && statusId != TransactionLineStatus.TYPE_DESPATCHED)
					{
						String sql1 = "delete from transaction_line_status where transaction_line_status_id = " + transLineStatusId;
						stmt.executeUpdate(sql1);
					}
				}	
			}
			else
			{
				stmt.executeUpdate("delete from transaction_line where " + TRANSACTION_ID + " = " + transactionId);
			}
		}
		finally
		{
			if (stmt != null)
			{
				stmt.close();
			}
		}
		
		// The caller receives previousDespatched as the first element and the
		// line-to-stock-movement map as the second.
		return new Pair(previousDespatched, transLineStockMoveIds);
	}
	
	/**
	 * A transactionLineId of 0 means insert and returns the new key; any other value updates that
	 * row and returns the same id. Numbers are written into the SQL through Java's default text
	 * form, so 12.5f appears as 12.5.
	 */
	public int add(Connection conn, int transactionLineId, int transactionId, int transactionLineTypeId,
				   int parentVendorArticleId, int vendorArticleId, int quantity, float unitPrice,
				   float quantityPrice, float discountAmount, float salePrice, float paymentReceived, float paymentReceivedDefaultCurrency,
				   int wrappingTypeDomainId, float wrappingPrice, int messageTypeDomainId, String message, float messagePrice, float vat, 
				   float vatReceived, float vatReceivedDefaultCurrency, float purchasePrice, float purchasePriceVAT, Timestamp createdOn  
				   ) throws Exception
	{
		int newId = 0;
		Statement stmt = conn.createStatement();
		PreparedStatement pstmt = null;
		// The message is quoted with embedded single quotes doubled, e.g. O'Neil becomes
		// 'O''Neil'; a null message becomes the unquoted SQL literal null.
		String messageText = "null";
		if (message != null)
		{
			messageText = "'" + message.replace("'", "''") + "'"; 
		}
		try
		{
			if (transactionLineId == 0)
			{
				// Drivers other than Firebird let the database assign the key and report it
				// through getGeneratedKeys; created_on is not written in this branch.
				if (!PersistenceManager.isUsingFirebirdDriver(conn))
				{
					String sql = "insert into transaction_line (" + TRANSACTION_ID + ", " +
					TRANSACTION_LINE_TYPE_DOMAIN_ID + ", " +
					VENDOR_ARTICLE_ID + ", " + QUANTITY + ", " + 
					UNIT_PRICE + ", " + QUANTITY_PRICE + ", " +
					DISCOUNT_AMOUNT + ", " + SALE_PRICE + ", " +
					PAYMENT_RECEIVED + ", " + PAYMENT_RECEIVED_DEFAULT_CURRENCY + ", " +
					WRAPPING_TYPE_DOMAIN_ID + ", " + WRAPPING_PRICE + ", " +
					MESSAGE_TYPE_DOMAIN_ID + ", " + MESSAGE_TEXT + ", " +
					MESSAGE_PRICE + "," + VAT + "," + VAT_RECEIVED + "," + VAT_RECEIVED_DEFAULT_CURRENCY + ","
					+ PURCHASE_PRICE + "," + PURCHASE_PRICE_VAT + ") ";					
					 
					sql += 	"values (" + transactionId + "," +
							transactionLineTypeId + "," +
							vendorArticleId + "," + quantity + "," +
							unitPrice + "," + quantityPrice + "," +
							discountAmount + "," + salePrice + "," +
							paymentReceived + "," + paymentReceivedDefaultCurrency + "," +
							wrappingTypeDomainId + "," + wrappingPrice + "," +
							messageTypeDomainId + ", " + messageText + "," +
							messagePrice + "," + vat + "," + vatReceived + "," + vatReceivedDefaultCurrency + "," + purchasePrice + "," + purchasePriceVAT + ") ";								
		
					stmt.executeUpdate(sql, Statement.RETURN_GENERATED_KEYS);
					
					ResultSet rs1 = stmt.getGeneratedKeys();
					// If several keys came back, the last one read wins; if none, newId stays 0.
					while (rs1.next())
					{		
						newId = rs1.getInt(1);
					}
				}
				else
				{
					// On Firebird the key is drawn from the sequence first and then inserted
					// explicitly; if the query returns no row the insert goes ahead with id 0.
					String sql = "SELECT gen_id(" + getIDGeneratorName() + ",1) FROM RDB$database";								
					ResultSet rs = stmt.executeQuery(sql);
					if (rs.next())
					{		
						newId = rs.getInt(1);
					}						
					
					sql = "insert into transaction_line (" + TRANSACTION_LINE_ID + ", " + TRANSACTION_ID + ", " +
							TRANSACTION_LINE_TYPE_DOMAIN_ID + ", " +
							VENDOR_ARTICLE_ID + ", " + QUANTITY + ", " + 
							UNIT_PRICE + ", " + QUANTITY_PRICE + ", " +
							DISCOUNT_AMOUNT + ", " + SALE_PRICE + ", " +
							PAYMENT_RECEIVED + ", " + PAYMENT_RECEIVED_DEFAULT_CURRENCY + ", " +
							WRAPPING_TYPE_DOMAIN_ID + ", " + WRAPPING_PRICE + ", " +
							MESSAGE_TYPE_DOMAIN_ID + ", " + MESSAGE_TEXT + ", " +
							MESSAGE_PRICE + "," + VAT + "," + VAT_RECEIVED + "," + VAT_RECEIVED_DEFAULT_CURRENCY + ","
							+ PURCHASE_PRICE + "," + PURCHASE_PRICE_VAT + ", created_on) ";					
							 
					sql += 	"values (" + newId + "," + transactionId + "," +
							transactionLineTypeId + "," +
							vendorArticleId + "," + quantity + "," +
							unitPrice + "," + quantityPrice + "," +
							discountAmount + "," + salePrice + "," +
							paymentReceived + "," + paymentReceivedDefaultCurrency + "," +
							wrappingTypeDomainId + "," + wrappingPrice + "," +
							messageTypeDomainId + ", " + messageText + "," +
							messagePrice + "," + vat + "," + vatReceived + "," + vatReceivedDefaultCurrency + "," + purchasePrice + "," + purchasePriceVAT + ",?) ";
					
					// Only created_on is bound as a parameter; all other values are already
					// embedded in the SQL text.
					pstmt = conn.prepareStatement(sql);
					
					// A null createdOn is replaced by the current time, so this path always stores
					// a timestamp.
					if (createdOn == null)
					{
						createdOn = new Timestamp(System.currentTimeMillis());
					}
					
					pstmt.setTimestamp(1, createdOn);
					pstmt.executeUpdate();
				}
			}
			else
			{
				// The update rewrites every value column, including the key itself with its
				// unchanged value, and leaves created_on untouched.
				String sql = 	"update transaction_line set " +  TRANSACTION_LINE_ID + " = " + transactionLineId + ", " +
								TRANSACTION_ID + " = " + transactionId + ", " + TRANSACTION_LINE_TYPE_DOMAIN_ID + " = " + transactionLineTypeId + ", " +
								VENDOR_ARTICLE_ID + " = " + vendorArticleId + ", " + QUANTITY + " = " + quantity + ", " +
								UNIT_PRICE + " = " + unitPrice + ", " + QUANTITY_PRICE + " = " + quantityPrice + ", " + 
								DISCOUNT_AMOUNT + " = " + discountAmount + ", " + SALE_PRICE + " = " + salePrice + ", " +
								PAYMENT_RECEIVED + " = " + paymentReceived + ", " + PAYMENT_RECEIVED_DEFAULT_CURRENCY + " = " + paymentReceivedDefaultCurrency + ", " +
								WRAPPING_TYPE_DOMAIN_ID + " = " + wrappingTypeDomainId + ", " + WRAPPING_PRICE + " = " + wrappingPrice + ", " +
								MESSAGE_TYPE_DOMAIN_ID + " = " + messageTypeDomainId + ", " + MESSAGE_TEXT + " = " + messageText + ", " +
								MESSAGE_PRICE + " = " + messagePrice + "," +
								VAT + "=" + vat + "," +
								VAT_RECEIVED + "=" + vatReceived + "," + 
								VAT_RECEIVED_DEFAULT_CURRENCY + "=" + vatReceivedDefaultCurrency + "," +
								PURCHASE_PRICE + "=" + purchasePrice + ","+
								PURCHASE_PRICE_VAT + "=" + purchasePriceVAT;
						  						 
				sql += 	" where " + TRANSACTION_LINE_ID + " = " + transactionLineId;
				
				stmt.executeUpdate(sql);
				newId = transactionLineId;
			}
		}
		finally
		{
			// Close failures are swallowed so that an exception from the try block is the one that
			// reaches the caller.
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (Exception ex)
				{
					
				}
			}
			
			if (pstmt != null)
			{
				try
				{
					pstmt.close();
				}
				catch (Exception ex)
				{
					
				}
			}
		}
		return newId;
	}
	
	/**
	 * Updates only the wrapping and message columns of one line, leaving prices and quantities as
	 * they are.
	 */
	public void saveTransactionLineNotes(int transLineId,
	                                     int wrappingTypeDomainId, 
				  						 double wrappingPrice, 
										 int messageTypeDomainId, 
										 double messagePrice, 
										 String message) throws SQLException
	{
		Statement stmt = null;
		try
		{
			stmt = getPersistenceManager().getConnection().createStatement();
			// Unlike add, single quotes are removed rather than doubled, so O'Neil is stored as
			// ONeil; the message is always written as a quoted string, never as SQL null.
			message = StringHelper.replace(message, "'", "");
			String sql = 	"update transaction_line set " +
							WRAPPING_TYPE_DOMAIN_ID + " = " + wrappingTypeDomainId + ", " + 
							WRAPPING_PRICE + " = " + wrappingPrice + ", " +
							MESSAGE_TYPE_DOMAIN_ID + " = " + messageTypeDomainId + ", " + MESSAGE_TEXT + " = '" + message + "', " +
							MESSAGE_PRICE + " = " + messagePrice ; 
							
			sql += 	" where " + TRANSACTION_LINE_ID + " = " + transLineId;
				
			stmt.executeUpdate(sql);
		}
		finally
		{
			if (stmt != null)
			{
				stmt.close();
			}
		}
	}
	
	/**
	 * Counts lines of type sale, return or purchase for the article; any count above zero gives
	 * true, and a missing result row leaves false.
	 */
	public boolean isTransactionsExist(int vendorArticleId)throws SQLException
	{
		int transactions = 0;
		boolean exist = false;
		String sql = "";
		Statement stmt = getPersistenceManager().getConnection().createStatement();
		
		try
		{
			sql = "SELECT count(1)" +
				  " FROM " + tableName +
				  " WHERE " + TRANSACTION_LINE_TYPE_DOMAIN_ID +
				  " IN (" + TYPE_SALE + "," + TYPE_RETURN + "," + TYPE_PURCHASE + ")" +
				  " AND " + VENDOR_ARTICLE_ID + " = " + vendorArticleId;
			
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next())
			{
				transactions = rs.getInt(1);
				if (transactions > 0)
				{
					exist = true;
				}
			}
		}
		finally
		{
			if (stmt != null)
			{
				stmt.close();				
			}
		}	
		
		return exist;
	}
	
	/**
	 * Depth-first search over the article and its children as returned by VendorArticleClsfn,
	 * stopping at the first article with a counted transaction line.
	 */
	public boolean isTransactionExistRecursive(int vendorArticleId)throws Exception
	{
		if (isTransactionsExist(vendorArticleId))
		{
			return true;
		}
		
	    ArrayList<Integer> child = VendorArticleClsfn.getChildVendorArticleIds(persistenceManager.getConnection(), vendorArticleId, null);
	    
	    boolean exist = false; 
	    if (child.size() > 0)
	    {
	        for (int i = 0; i < child.size(); i++)
	        {
	        	// The child is checked directly before recursing; the recursive call checks it
	        	// again itself before moving on to its own children.
	        	exist = isTransactionsExist(child.get(i).intValue());
	        	if (exist)
	        	{
	        		return exist;
	        	}
	        	else
	        	{
	        		exist = isTransactionExistRecursive(child.get(i).intValue());
	        		if (exist)
	        		{
	        			return exist;
	        		}
	        	}
	        }
	    }
	    else
	    {
	    	return exist;
	    }
	    
	    return exist;
	}
	
	/**
	 * Returns 0 when no line has the given id.
	 */
	public int getVendorArticleId(int transLineId) throws SQLException
	{
		int vendorArticleId = 0;
		Statement stmt = getPersistenceManager().getConnection().createStatement();
		
		try
		{
			String sql = "SELECT " + VENDOR_ARTICLE_ID +
			      	  " FROM " + tableName +
			      	  " WHERE " + TRANSACTION_LINE_ID +
			      	  " = " + transLineId;
		      
			ResultSet rs = stmt.executeQuery(sql);
		
			if(rs.next()) vendorArticleId = rs.getInt(1);
		}
		finally
		{
			if (stmt != null)
			{
				stmt.close();
			}
		}	
		
		return vendorArticleId;
	}
	
	public String getMessageText(int transactionLineId)
	{
		// The stored value is cast to String; errors are handled inside getColumnIgnoreExceptions
		// rather than thrown here.
		return (String)getColumnIgnoreExceptions(transactionLineId, MESSAGE_TEXT);
	}
	
	/**
	 * Convenience overload that runs the query on the persistence manager's current connection.
	 */
	public static Vector<Integer> getOrderedVendorArticleId(PersistenceManager pm, int transId)
	{
		return getOrderedVendorArticleId(pm.getConnection(), transId);
	}
	
	public static Vector<Integer> getOrderedVendorArticleId(Connection conn, int transId)
	{
		Vector<Integer> idsVec = new Vector<Integer>();
		
		Statement stmt = null;
		ResultSet rs = null;
		// Grouping by vendor_article_id gives each article once per transaction, however many
		// lines reference it; the SQL has no order by clause.
		String sql =  "select tl." + VENDOR_ARTICLE_ID + "\n" +
				 	  "  from " + TABLE_NAME + " tl" + "\n" + 
				 	  " where tl." + TRANSACTION_ID + "="+ transId + "\n" + 
				 	  " group by " + VENDOR_ARTICLE_ID;  
		
		try
		{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			while (rs.next())
			{
				idsVec.add(rs.getInt(1));
			}
		}
		catch (SQLException e)
		{
			// SQL errors are printed and not rethrown, so the caller gets the ids read so far,
			// possibly an empty vector.
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (stmt != null)
				{
					stmt.close();
					stmt = null;
				}
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
		}
		return idsVec;
	}
	
	/**
	 * Follows the line's status row to its stock movement and returns quantity_accepted; only the
	 * first joined row is used when a line has several statuses.
	 */
	public static Integer getStockMovementQtyAcceptedForTransactionLine(Connection conn, int transLineId)
	{
		Integer acceptedQty = 0;
		Statement stmt = null;
		ResultSet rs = null;
		String sql =  "select sm.quantity_accepted from stock_movement sm inner join transaction_line_status tls " + 
					  " on sm.stock_movement_id = tls.stock_movement_id " + 
					  " where tls.transaction_line_id =" + transLineId;
		
		try
		{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			if (rs.next())
			{
				// A null quantity_accepted reads as 0, the same value returned when no row matches
				// or the query fails.
				acceptedQty = rs.getInt(1);
			}
		}
		catch (SQLException e) 
		{
			e.printStackTrace();
			// Failures are logged and swallowed; the caller cannot tell an error from a genuine 0.
			ExceptionManager.writeToErrorLog(e);
		}
		finally
		{
			try
			{
				if (stmt != null)
				{
					stmt.close();
					stmt=null;
				}
			}
			catch (SQLException e)
			{
			}
		}
		
		return acceptedQty;		
	}
	
	/**
	 * Returns the line's quantity, or 0 when the line does not exist or the query fails.
	 */
	public static Integer getQty(Connection conn, int transLineId)
	{
		Integer qty = 0;  
		Statement stmt = null;
		ResultSet rs = null;
		String sql =  "select " + QUANTITY +  
					  " from " + TABLE_NAME + 
					  " where " + TRANSACTION_LINE_ID + " = " + transLineId;
	  
		try
		{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			if (rs.next())
			{
				qty = rs.getInt(1);
			}
		}
		catch (SQLException e) 
		{
			e.printStackTrace();
			// As in the accepted-quantity lookup, the error goes to the log and the default 0 is
			// returned.
			ExceptionManager.writeToErrorLog(e);
		}
		finally
		{
			try
			{
				if (stmt != null)
				{
					stmt.close();
					stmt=null;
				}
			}
			catch (SQLException e)
			{
			}
		}
		
		return qty;		
	}
}
