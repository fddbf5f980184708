/*
 * Reads and writes transaction header rows in transaction_hdr and fills a Swing table model with
 * lists of till transactions. Inserts and full updates put almost every argument straight into the
 * SQL text; the discount reason is the only bound parameter. Most getters and setters run one
 * query keyed by transaction id. The list loaders build a query and pass it to
 * loadDataIntoTableFromSQL, which reads the rows, picks an icon for each, refills the model and
 * returns item, amount and transaction totals. Those loaders share rowCache, lastWhereClause,
 * cacheNotInList, cachedTotals and pstmtCache across calls, while static helpers take an explicit
 * Connection and several of them commit or roll back themselves.
 */
package co.obvanex.persistence;

import co.obvanex.model.TransactionManager;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.helpers.ArrayHelper;
import co.obvanex.model.utils.helpers.ImageHelper;
import co.obvanex.model.utils.multichannel.MultiChannelOrderFulfilDetails;
import co.obvanex.persistence.utils.PersistenceCalendar;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

/**
 * Instance methods use the connection of the PersistenceManager given to the constructor, and
 * static methods use the caller's Connection. The cache fields below are mutable, unsynchronised
 * state shared by every list-loading call on the same object.
 */
public class Transaction extends AbstractPersistenceObject {
	
    private static final long serialVersionUID = 3011510734882692673L;
    
    /**
     * Table and id generator names registered with the base class; add also reads the generator
     * name back when it draws ids with gen_id.
     */
    public final static String TABLE_NAME = "transaction_hdr";
    public final static String ID_GENERATOR_NAME = "gen_transaction_hdr_id";
    /**
     * Column names of transaction_hdr. They are the keys in the row Hashtables passed to save, and
     * the column labels read from the ResultSet in
     * updateDeliveryChargeForUnpaidVatableTransaction.
     */
    public final static String TRANSACTION_ID = "transaction_id";
    public final static String TRANSACTION_DATE = "transaction_date";
    public final static String OBJECT_ID = "object_id";
    public final static String NUM_ITEMS = "num_items";
    public final static String SUB_TOTAL_ITEMS = "sub_total_items";
    public final static String DISCOUNT_TYPE_DOMAIN_ID = "discount_type_domain_id";
    public final static String DISCOUNT_REASON_DOMAIN_ID = "discount_reason_domain_id";
    public final static String DISCOUNT_REASON_DESCRIPTION = "discount_reason_description";
    public final static String DISCOUNT_PERCENTAGE = "discount_percentage";
    public final static String DISCOUNT_SCHEME_ID = "discount_scheme_id";
    public final static String DISCOUNT_AMOUNT = "discount_amount";
    public final static String SUB_TOTAL_VOUCHERS = "sub_total_vouchers";
    public final static String SUB_TOTAL = "sub_total";
    public final static String TOTAL = "total";
    public final static String VAT = "vat";
    public final static String NETT_PRICE_MODE = "nett_price_mode";
    public final static String TOTAL_PAYMENT_RECEIVED = "total_payment_received";
    public final static String CHANGE_GIVEN = "change_given";
    public final static String TRANSACTION_TOTAL = "transaction_total";
    public final static String TRANSACTION_TOTAL_DEFAULT_CURRENCY = "transaction_total_def_currency";
    public final static String TRANSACTION_TYPE_DOMAIN_ID = "transaction_type_domain_id";
    public final static String TRANSACTION_SUB_TYPE_DOMAIN_ID = "transaction_sub_type_domain_id";
    public final static String SESSION_ID = "session_id";
    public final static String CURRENCY_ID = "currency_id";
    public final static String EXCHANGE_RATE = "exchange_rate";
    public final static String DELIVERY_CHARGE = "delivery_charge";
    public final static String TILL_ID = "till_id";
    public final static String TILL_OPERATOR_ID = "till_operator_id";
    public final static String SELLING_BRAND_DOMAIN_ID = "selling_brand_domain_id";
    /**
     * Names the payment_trans_id column, which add fills from paymentTransId and
     * getTransactionIdsForPaymentRef searches on.
     */
    public final static String WORLDPAY_TRANS_ID = "payment_trans_id";
    
    public static final String TRANSACTION_BARCODE_PREFIX = "R";
    
    public static final String TRANSACTION_PURCHASE_ORDER_PREFIX = "PO"; 
    public static final String TRANSACTION_STOCK_TRANSFERS_PREFIX = "TR";
    public static final String TRANSACTION_STOCK_TRANSFER_REQUEST_PREFIX = "STR";
    public static final String TRANSACTION_PAYMENT_REF_BARCODE_PREFIX = "P";
    
    /**
     * Keys of the totals Hashtable returned by the list loaders: the item count as Integer, the
     * amount as BigDecimal and the transaction count as Integer.
     */
    public static final String TOTAL_ITEMS = "total items";
    public static final String TOTAL_AMOUNT = "total amount";
    public static final String TOTAL_TRANSACTIONS = "total transactions";
 

    /**
     * Values of transaction_type_domain_id. TYPE_TILL_CONOSLIDATION marks rows written by
     * saveTillCorrection and forces the correction icon in the list.
     */
    public static final int TYPE_STANDARD_TILL = 1030;
    public static final int TYPE_TILL_CONOSLIDATION = 1031;
    public static final int TYPE_STANDARD_WEB = 1032;
    
    /**
     * Purchase type. Website-till listings leave it out, and getVendorName repeats its value 1035
     * as a literal.
     */
    public static final int TYPE_STANDARD_PURCHASE = 1035;
    public static final int SUB_TYPE_CORRECTION_TYPES = 29;
    public static final int SUB_TYPE_TRANSACTION_TYPES = 46;
    
    /**
     * Sub types stored in transaction_sub_type_domain_id. The two personal shopping values add the
     * _sow suffix to some list icons. The stock transfer values are the ones tested by
     * isStockTransfer and isStockTransferRequest.
     */
    public static final int SUB_TYPE_TRANSACTION_PERSONAL_SHOPPING_TEMPLATE = 2200;
    public static final int SUB_TYPE_TRANSACTION_PERSONAL_SHOPPING = 2210;
    
    public static final int SUB_TYPE_TRANSACTION_STOCK_TRANSFER = 2230;
    public static final int SUB_TYPE_TRANSACTION_STOCK_TRANSFER_REQUEST = 2240;

	/**
	 * Display rows built by the latest list load. loadDataIntoTableFromSQL fills it and empties it
	 * again once the rows are copied into the table model. The loaders replace it with a new
	 * Vector whenever the query changes.
	 */
	Vector rowCache = null;
	
	/**
	 * Query text of the previous list load. It is compared with the next query to decide whether
	 * to keep the cache state or reset it.
	 */
	String lastWhereClause = "";
	/**
	 * Comma-separated transaction ids to leave out of a repeated query. When it is non-empty and
	 * the query is unchanged, the loaders add a not in filter built from it.
	 */
	String cacheNotInList = "";	
	/**
	 * Totals returned by list loads. When a query returns no rows this keeps whatever it held
	 * before that call.
	 */
	Hashtable cachedTotals = new Hashtable();
	DefaultTableModel cacheModel = null;
	
	/**
	 * Prepared statements keyed by their full SQL text, all on the persistence manager's
	 * connection. Once more than 10 are held, the next new entry first closes and drops all of
	 * them.
	 */
	Hashtable pstmtCache = new Hashtable();
	
	/**
	 * Plain value read and written only through the two accessors at the end of the class.
	 */
	private int stockTrasferRequestSentToSite;
	
    /**
     * Registers the table, generator, columns, labels and primary key with the base class. The
     * column and label arrays line up by index. In compatibility mode both arrays leave out the
     * selling brand entry, giving 29 columns instead of 30, which matches the compatibility insert
     * in add.
     */
    public Transaction(PersistenceManager persistenceManager) throws Exception {
        super(persistenceManager);
        setTableName(TABLE_NAME);
        setIDGeneratorName(ID_GENERATOR_NAME);
        if (PersistenceManager.website3_01_05CompatibilityMode) {
            setColumnList(new String[]{TRANSACTION_ID,TRANSACTION_DATE,OBJECT_ID,NUM_ITEMS,SUB_TOTAL_ITEMS,DISCOUNT_TYPE_DOMAIN_ID,DISCOUNT_REASON_DOMAIN_ID,DISCOUNT_REASON_DESCRIPTION,DISCOUNT_PERCENTAGE,DISCOUNT_SCHEME_ID,DISCOUNT_AMOUNT,SUB_TOTAL_VOUCHERS,SUB_TOTAL,TOTAL,VAT,NETT_PRICE_MODE,TOTAL_PAYMENT_RECEIVED,CHANGE_GIVEN,TRANSACTION_TOTAL,TRANSACTION_TOTAL_DEFAULT_CURRENCY,TRANSACTION_TYPE_DOMAIN_ID,TRANSACTION_SUB_TYPE_DOMAIN_ID,SESSION_ID,CURRENCY_ID,EXCHANGE_RATE,TILL_ID,TILL_OPERATOR_ID,DELIVERY_CHARGE,WORLDPAY_TRANS_ID});        
            setColumnLabelsList(new String[]{"Transaction Id","Date","Object","Num Items","Sub Total Items","Discount Type","Discount Reason Code","Discount Reason","Discount %","Discount Scheme","Discount Amount","Sub Total Vouchers","Sub Total","Total","Vat","Prices exclude VAT","Received","Change Given","Transaction Total","Transaction Total Default Currency","Transaction Type","Transaction Sub Type","Session","Currency","Exchange Rate","Till","Operator","Delivery","Payment Ref"});
        } else {
            setColumnList(new String[]{TRANSACTION_ID,TRANSACTION_DATE,OBJECT_ID,NUM_ITEMS,SUB_TOTAL_ITEMS,DISCOUNT_TYPE_DOMAIN_ID,DISCOUNT_REASON_DOMAIN_ID,DISCOUNT_REASON_DESCRIPTION,DISCOUNT_PERCENTAGE,DISCOUNT_SCHEME_ID,DISCOUNT_AMOUNT,SUB_TOTAL_VOUCHERS,SUB_TOTAL,TOTAL,VAT,NETT_PRICE_MODE,TOTAL_PAYMENT_RECEIVED,CHANGE_GIVEN,TRANSACTION_TOTAL,TRANSACTION_TOTAL_DEFAULT_CURRENCY,TRANSACTION_TYPE_DOMAIN_ID,TRANSACTION_SUB_TYPE_DOMAIN_ID,SESSION_ID,CURRENCY_ID,EXCHANGE_RATE,TILL_ID,TILL_OPERATOR_ID,SELLING_BRAND_DOMAIN_ID,DELIVERY_CHARGE,WORLDPAY_TRANS_ID});        
            setColumnLabelsList(new String[]{"Transaction Id","Date","Object","Num Items","Sub Total Items","Discount Type","Discount Reason Code","Discount Reason","Discount %","Discount Scheme","Discount Amount","Sub Total Vouchers","Sub Total","Total","Vat","Prices exclude VAT","Received","Change Given","Transaction Total","Transaction Total Default Currency","Transaction Type","Transaction Sub Type","Session","Currency","Exchange Rate","Till","Operator","Selling Brand","Delivery","Payment Ref"});
        }
        setPrimaryKeyColumnName(TRANSACTION_ID);
    }

	/**
	 * Inserts numRecordsToCreate synthetic till sales through save and commits once at the end.
	 * The fixed seed 10000 makes the amounts the same on every run. Timestamps step 100000 ms from
	 * the current time before each row, so the first row is 100 seconds ahead and the third 300
	 * seconds ahead. Each row records amount plus 10 received and 10 change, so an amount of 0.25
	 * gives 10.25 received.
	 */
	private void generateTestData(PersistenceManager persistenceManager, int numRecordsToCreate) throws SQLException
	{
		int sessionId = persistenceManager.getSession().getCurrentSessionId(20);
		Random random = new Random(10000);
		
		PersistenceCalendar cal = new PersistenceCalendar();
		long longTime = cal.getTimeInMillis();
				
		for (int i=0;i<numRecordsToCreate;i++)
		{
			float amount = random.nextFloat();
			longTime += 100000;
			
			Hashtable newRow = new Hashtable();
			java.sql.Timestamp ts = new java.sql.Timestamp(longTime);
			// The timestamp goes in as a pre-quoted string, the same way saveTillCorrection stores
			// its date.
			newRow.put(TRANSACTION_DATE,"'"+ts+"'");
			newRow.put(Transaction.NUM_ITEMS,new Integer(1));
			
			newRow.put(Transaction.SUB_TOTAL,new Float(amount));
			newRow.put(Transaction.DISCOUNT_PERCENTAGE,new Integer(0));
			
			newRow.put(Transaction.TOTAL,new Float(amount));
			newRow.put(Transaction.TOTAL_PAYMENT_RECEIVED,new Float(amount+10.0F));
			newRow.put(Transaction.CHANGE_GIVEN,new Float(10.0));
			newRow.put(Transaction.TRANSACTION_TYPE_DOMAIN_ID,new Integer(TYPE_STANDARD_TILL));
			newRow.put(Transaction.SESSION_ID,new Integer(sessionId));
			
			save(newRow);
		}
		
		persistenceManager.commit();
	}

	/**
	 * Shorter form of add that passes a null sub type and selling brand 0, so the new row gets SQL
	 * NULL in transaction_sub_type_domain_id.
	 */
	public int add (
			Connection conn,
			Date dateToday,
			int objectId,
			int items,
			float subTotalItems,
			int discountTypeDomainId,
			int discountReasonDomainId,
			String discountReasonDesc,
			int discountPercentage,
			int discountSchemeId,
			float discountAmount,
			float subTotalVouchers,
			float subTotal,
			float total,
			float totalPaymentReceived,
			float changeGiven,
			int transactionTypeDomainId,
			int currencyId,
			double exchangeRate,
			float transactionTotal,
			float transactionTotalDefaultCurrency, 
			float deliveryCharge, 
			int tillId, 
			int tillOperatorId,
			int paymentTransId, 
			float vat, 
			boolean nettPriceMode) throws Exception {
		return add(conn, dateToday, objectId, items, subTotalItems, discountTypeDomainId, discountReasonDomainId, discountReasonDesc,  discountPercentage, discountSchemeId, discountAmount, subTotalVouchers, subTotal, total, totalPaymentReceived, changeGiven, transactionTypeDomainId, currencyId, exchangeRate, transactionTotal, transactionTotalDefaultCurrency, deliveryCharge, tillId, tillOperatorId, paymentTransId, vat, nettPriceMode, null, 0);
	}
	
	/**
	 * Inserts one header row and returns its id, or 0 when no id comes back. Every value except
	 * the discount reason is written into the SQL text; the reason is the only ? placeholder and
	 * is bound as parameter 1. A null transactionSubType concatenates as the text null, which
	 * stores SQL NULL. The caller owns conn and its commit; this method never commits.
	 */
	public int add (
		Connection conn,
		Date dateToday,
		int objectId,
		int items,
		float subTotalItems,
		int discountTypeDomainId,
		int discountReasonDomainId,
		String discountReasonDesc,
		int discountPercentage,
		int discountSchemeId,
		float discountAmount,
		float subTotalVouchers,
		float subTotal,
		float total,
		float totalPaymentReceived,
		float changeGiven,
		int transactionTypeDomainId,
		int currencyId,
		double exchangeRate,
		float transactionTotal,
		float transactionTotalDefaultCurrency, 
		float deliveryCharge, 
		int tillId, 
		int tillOperatorId,
		int paymentTransId, 
		float vat, 
		boolean nettPriceMode,
		Integer transactionSubType,
		int sellingBrandDomainId)
	throws Exception
	{
		int newId = 0;
		
		// A reason longer than 250 characters keeps only its first 250, so a 300-character text
		// keeps characters 0 to 249.
		if ((discountReasonDesc != null)&&(discountReasonDesc.length() > 250))
		{
			discountReasonDesc = discountReasonDesc.substring(0,250);
		}
		
		// The date is written as a quoted yyyy-MM-dd HH:mm:ss literal, so seconds are kept and
		// milliseconds dropped.
		java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String today = sdf.format(dateToday);
			
		// This Statement is only used on the generator path, but it is created on both paths and
		// closed in the outer finally.
		Statement stmt = conn.createStatement();
		
		try
		{
			// When isUsingFirebirdDriver is false, the database assigns the id and it is read back
			// through generated keys. Otherwise the id is drawn from the named generator first and
			// written explicitly into the insert.
			if (!PersistenceManager.isUsingFirebirdDriver(conn)) {
				String sql = null;
	            // Compatibility mode leaves selling_brand_domain_id out of both the column list
	            // and the values, so sellingBrandDomainId has no effect there.
	            if (PersistenceManager.website3_01_05CompatibilityMode) {
		            sql = "insert into transaction_hdr (transaction_date, object_id, num_items, sub_total_items, discount_type_domain_id, discount_reason_domain_id, discount_reason_description, discount_percentage, discount_scheme_id, discount_amount, sub_total_vouchers, sub_total, total, total_payment_received, change_given, transaction_total, transaction_total_def_currency, transaction_type_domain_id, transaction_sub_type_domain_id, currency_id, exchange_rate, delivery_charge, till_id, till_operator_id, payment_trans_id, vat,nett_price_mode) ";
					sql += "values (";
					sql += "'" + today + "'"; //transaction date
					sql += "," + objectId;
					sql += "," + items;
					sql += "," + subTotalItems;
					sql += "," + discountTypeDomainId;
					sql += "," + discountReasonDomainId;
					sql += ",?";
					sql += "," + discountPercentage;
					sql += "," + discountSchemeId;
					// The discount amount is rounded half-even to two decimals before it is
					// written, so 1.237 becomes 1.24. The other float amounts are written as their
					// plain float text.
					sql += "," + (new BigDecimal(discountAmount).setScale(2,BigDecimal.ROUND_HALF_EVEN));
					sql += "," + subTotalVouchers;
					sql += "," + subTotal;
					sql += "," + total;
					sql += "," + totalPaymentReceived;
					sql += "," + changeGiven;
					sql += "," + transactionTotal;
					sql += "," + transactionTotalDefaultCurrency;
					sql += "," + transactionTypeDomainId;
					sql += "," + transactionSubType;	
	                sql += "," + currencyId;
	                sql += "," + exchangeRate;
					sql += "," + deliveryCharge;
					sql += "," + tillId;
					sql += "," + tillOperatorId;
	                sql += "," + paymentTransId;
					sql += "," + vat;
	                sql += "," + (nettPriceMode ? 1 : 0);
		            sql += ")";
	            } else {
		            sql = "insert into transaction_hdr (transaction_date, object_id, num_items, sub_total_items, discount_type_domain_id, discount_reason_domain_id, discount_reason_description, discount_percentage, discount_scheme_id, discount_amount, sub_total_vouchers, sub_total, total, total_payment_received, change_given, transaction_total, transaction_total_def_currency, transaction_type_domain_id, transaction_sub_type_domain_id, currency_id, exchange_rate, delivery_charge, till_id, till_operator_id, selling_brand_domain_id, payment_trans_id, vat,nett_price_mode) ";
					sql += "values (";
					sql += "'" + today + "'"; //transaction date
					sql += "," + objectId;
					sql += "," + items;
					sql += "," + subTotalItems;
					sql += "," + discountTypeDomainId;
					sql += "," + discountReasonDomainId;
					sql += ",?";
					sql += "," + discountPercentage;
					sql += "," + discountSchemeId;
					sql += "," + (new BigDecimal(discountAmount).setScale(2,BigDecimal.ROUND_HALF_EVEN));
					sql += "," + subTotalVouchers;
					sql += "," + subTotal;
					sql += "," + total;
					sql += "," + totalPaymentReceived;
					sql += "," + changeGiven;
					sql += "," + transactionTotal;
					sql += "," + transactionTotalDefaultCurrency;
					sql += "," + transactionTypeDomainId;
					sql += "," + transactionSubType;	
	                sql += "," + currencyId;
	                sql += "," + exchangeRate;
					sql += "," + deliveryCharge;
					sql += "," + tillId;
					sql += "," + tillOperatorId;
					sql += "," + sellingBrandDomainId;
	                sql += "," + paymentTransId;
					sql += "," + vat;
	                sql += "," + (nettPriceMode ? 1 : 0);
		            sql += ")";
	            }
		
	            // RETURN_GENERATED_KEYS asks the driver for the new key. The loop keeps the last
	            // key row it reads, normally the only one.
	            PreparedStatement pstmt = conn.prepareStatement(sql,Statement.RETURN_GENERATED_KEYS);
	            try
	            {
	            	pstmt.setString(1, discountReasonDesc);
	            	pstmt.executeUpdate();
	            	ResultSet rs1 = pstmt.getGeneratedKeys();
	            
	            	while(rs1.next())
	            	{
	            		newId = rs1.getInt(1);
	            	}
	            }
	            finally
	            {
	            	pstmt.close();
	            }

			} else {
				
				// gen_id with a step of 1 advances the generator and returns the new value, which
				// becomes the explicit transaction_id below.
				String sql = "SELECT gen_id("+getIDGeneratorName()+",1) FROM RDB$database";
				ResultSet rs = stmt.executeQuery(sql);
				// If the generator query returns no row, newId stays 0 and the insert still runs
				// with id 0.
				if (rs.next()) {
					newId = rs.getInt(1);
				}
				// This path always writes selling_brand_domain_id, whatever the compatibility
				// setting.
				sql = "insert into transaction_hdr (transaction_id, transaction_date, object_id, num_items, sub_total_items, discount_type_domain_id, discount_reason_domain_id, discount_reason_description, discount_percentage, discount_scheme_id, discount_amount, sub_total_vouchers, sub_total, total, total_payment_received, change_given, transaction_total, transaction_total_def_currency, transaction_type_domain_id, transaction_sub_type_domain_id, currency_id, exchange_rate, delivery_charge, till_id, till_operator_id, selling_brand_domain_id, payment_trans_id, vat,nett_price_mode) ";
				sql += "values ("+newId+", ";
				sql += "'" + today + "'"; //transaction date
				sql += "," + objectId;
				sql += "," + items;
				sql += "," + subTotalItems;
				sql += "," + discountTypeDomainId;
				sql += "," + discountReasonDomainId;
				sql += ",?";
				sql += "," + discountPercentage;
				sql += "," + discountSchemeId;
				sql += "," + (new BigDecimal(discountAmount).setScale(2,BigDecimal.ROUND_HALF_EVEN));
				sql += "," + subTotalVouchers;
				sql += "," + subTotal;
				sql += "," + total;
				sql += "," + totalPaymentReceived;
				sql += "," + changeGiven;
				sql += "," + transactionTotal;
				sql += "," + transactionTotalDefaultCurrency;
				sql += "," + transactionTypeDomainId;
				sql += "," + transactionSubType;	
                sql += "," + currencyId;
                sql += "," + exchangeRate;
				sql += "," + deliveryCharge;
				sql += "," + tillId;
				sql += "," + tillOperatorId;
				sql += "," + sellingBrandDomainId;
                sql += "," + paymentTransId;
				sql += "," + vat;
                sql += "," + (nettPriceMode ? 1 : 0);
	            sql += ")";

				PreparedStatement pstmt = conn.prepareStatement(sql);
				try
				{
					pstmt.setString(1, discountReasonDesc);
					pstmt.executeUpdate();
				}
				finally
				{
					pstmt.close();
				}
				
			}
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}

		return newId;
	}	

	/**
	 * Rewrites most columns of one header row from the arguments. till_id, session_id,
	 * selling_brand_domain_id and payment_trans_id are not in the SET list, so they keep their
	 * stored values. No commit is issued. An id with no matching row updates nothing and raises no
	 * error.
	 */
	public void update(
		Connection conn,
		int transactionId,
		Date dateToday,
		int objectId,
		int items,
		float subTotalItems,
		int discountTypeDomainId,
		int discountReasonDomainId,
		String discountReasonDesc,
		int discountPercentage,
		int discountSchemeId,
		float discountAmount,
		float subTotalVouchers,
		float subTotal,
		float total,
		float totalPaymentReceived,
		float changeGiven,
		int transactionTypeDomainId,
		int currencyId,
		double exchangeRate,
		float transactionTotal,
		float transactionTotalDefaultCurrency, 
		float deliveryCharge, 
		float vat, 
		boolean nettPriceMode,
		int tillOperatorId,
		Integer transactionSubType)
	throws Exception
	{
		java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String today = sdf.format(dateToday);
		
		// Same 250-character cut as in add, so both writers keep the description within the same
		// length.
		if ((discountReasonDesc != null)&&(discountReasonDesc.length() > 250))
		{
			discountReasonDesc = discountReasonDesc.substring(0,250);
		}

		PreparedStatement stmt = null;
			
		try
		{
			String sql = "update transaction_hdr set transaction_date='" + today + "'";
			sql += ",object_id=" + objectId;
			sql += ",num_items=" + items;
			sql += ",sub_total_items=" + subTotalItems;
			sql += ",sub_total_vouchers=" + subTotalVouchers;
			sql += ",sub_total=" + subTotal;
			sql += ", transaction_total=" + transactionTotal;
			sql += ", transaction_total_def_currency=" + transactionTotalDefaultCurrency;
			sql += ", delivery_charge = " + deliveryCharge;
			sql += ",till_operator_id=" + tillOperatorId;
			sql += " ";
			sql += ",discount_amount=" + (new BigDecimal(discountAmount).setScale(2,BigDecimal.ROUND_HALF_EVEN));
			sql += ",discount_type_domain_id=" + discountTypeDomainId;
			sql += ",discount_reason_domain_id=" + discountReasonDomainId;
			sql += ",discount_reason_description=?";
			sql += ",discount_percentage=" + discountPercentage;
			sql += ", discount_scheme_id=" + discountSchemeId;
			sql += ",total="+total;
			sql += ",total_payment_received="+ totalPaymentReceived;
			sql += ",change_given="+changeGiven;
			sql += ",transaction_type_domain_id="+ transactionTypeDomainId;
			sql += ", transaction_sub_type_domain_id="+ transactionSubType;
			sql += ", currency_id="+ currencyId;
			sql += ", exchange_rate="+ exchangeRate;
			sql += ", vat=" + vat;
			// nett_price_mode stores the boolean as 1 or 0. add writes the same encoding, and
			// updateDeliveryChargeForUnpaidVatableTransaction reads it back with getShort.
			sql += ", " + NETT_PRICE_MODE +"=" + (nettPriceMode ? 1 : 0);
			sql += " where transaction_id = " + transactionId;

			stmt = conn.prepareStatement(sql);
			stmt.setString(1, discountReasonDesc);
			stmt.executeUpdate();
			
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
	}	

	/**
	 * Loads a single transaction through the generic where-clause loader with till 0; for example,
	 * id 42 becomes the condition transaction_id = 42.
	 */
	public Hashtable loadDataIntoTable(DefaultTableModel tableModel, int transactionId) throws Exception
	{
		String recordSelectionWhereClause = " transaction_id = "+ transactionId;
		
		return loadDataIntoTable(tableModel, recordSelectionWhereClause, 0, false);
	}

	/**
	 * Lists transactions for a date range and a till through the sp_till_trans_list stored
	 * procedure and returns the totals from loadDataIntoTableFromSQL. Dates reach the procedure as
	 * quoted literals, and a null date becomes the bare text null. For the website till with
	 * showRequireActionOnly set, both dates are cleared, so the list is not limited by date.
	 */
	public Hashtable loadDataIntoTable(DefaultTableModel tableModel, Date dateFrom, Date dateTo, int tillId, boolean showRequireActionOnly) throws Exception
	{
		java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String recordSelectionWhereClause = "";
		
		if ((showRequireActionOnly)&&(tillId == Till.WEBSITE_TILL_ID))
		{
			dateFrom = null;
			dateTo = null;
		}
		
		// A null date formats as an empty string inside the quotes. Only the clause for a date
		// that is actually set gets chosen below.
		String whereClauseLeft = "transaction_date >= '" + (dateFrom == null ? "" : sdf.format(dateFrom)) + "'";
		String whereClauseRight = "transaction_date <= '" + (dateTo == null ? "" : sdf.format(dateTo)) + "'";

		String whereClauseLeft2 = "paymenttransaction_date >= '" + (dateFrom == null ? "" : sdf.format(dateFrom)) + "'";
		String whereClauseRight2 = "transaction_date <= '" + (dateTo == null ? "" : sdf.format(dateTo)) + "'";
		
		// A one-sided range uses only the bound that is present; when both are present they are
		// joined with and.
		if ((dateFrom != null)||(dateTo != null)) {
			if (dateFrom == null)
			{
				recordSelectionWhereClause = whereClauseRight;
			}
			else if (dateTo == null)
			{
				recordSelectionWhereClause = whereClauseLeft;
			}
			else
			{
				recordSelectionWhereClause = whereClauseLeft + " and " + whereClauseRight;
			}
		}

		if (tillId > 0)
		{
			// For the website till in require-action mode the dates were cleared above, so the
			// clause is still empty here and no and is needed.
			if ((!showRequireActionOnly)||(tillId != Till.WEBSITE_TILL_ID))
			{
				if (!recordSelectionWhereClause.trim().equals(""))
				{
					recordSelectionWhereClause += " and ";
				}
			}
			recordSelectionWhereClause += "till_id = "+ tillId;
		}
		
		
		// Require-action listing for the website till keeps only transactions that have no
		// order_tracking row with a type above 100145.
		if ((showRequireActionOnly)&&(tillId == Till.WEBSITE_TILL_ID)) {
			
			recordSelectionWhereClause += " and not exists (select * from order_tracking ot where ot.transaction_id = transaction_hdr.transaction_id and ot.order_tracking_type_domain_id > 100145) ";
		}
		
		String dateFromStr = null;
		String dateToStr = null;
		if (dateFrom != null)
			dateFromStr = "'"+sdf.format(dateFrom)+"'";
		if (dateTo != null)
			dateToStr = "'"+sdf.format(dateTo)+"'";
		String newsql = "select trans_id, transaction_date, num_items, payment_received_def_currency, transaction_type_domain_id, till_id1, transaction_total_def_currency, max_order_tracking_type, transaction_sub_type_domain_id";
		// For example, till 3 with no dates and the flag off gives from
		// sp_till_trans_list(null,null,3,0).
		newsql = newsql+" from sp_till_trans_list("+dateFromStr+","+dateToStr+","+tillId+","+(showRequireActionOnly ? 1 : 0)+")";
		String whereClause1 = "";
		// If the procedure call is unchanged and the exclusion list is non-empty, the cache state
		// is kept and the listed ids are filtered out. Any other call starts a fresh row cache,
		// exclusion list and totals.
		if ((lastWhereClause.equals(newsql))&&(!cacheNotInList.equals("")))
		{
			whereClause1 = " where trans_id not in ("+cacheNotInList+")";
		}
		else
		{
			rowCache = new Vector();						
			cacheNotInList = "";
			cachedTotals = new Hashtable();
		}
		// Website-till listings also drop purchase transactions. The check for an existing where
		// decides whether this filter starts with where or with and.
		if (tillId == Till.WEBSITE_TILL_ID) {
			if (whereClause1.indexOf("where") == -1) {
				whereClause1 = whereClause1 + " where ";
			} else {
				whereClause1 = whereClause1 + " and ";
			}
			whereClause1 = whereClause1 + "transaction_type_domain_id <> "+TYPE_STANDARD_PURCHASE+" ";
			
		} 
        // order by 2 sorts on the second selected column, transaction_date. The final query is
        // also printed to standard output.
        System.out.println("    sql: "+newsql + whereClause1 + " order by 2 ");
		Hashtable retVal = loadDataIntoTableFromSQL(tableModel, newsql + whereClause1 + " order by 2 ", tillId);
		
		// Stored after the load so that the next call can tell whether it repeats this procedure
		// call.
		lastWhereClause = newsql;
		return retVal;
	}
	
	/**
	 * Lists transactions from transaction_hdr that match a caller-supplied condition, ordered by
	 * id. Column 8 is the constant -1, which makes loadDataIntoTableFromSQL look up each row's
	 * highest order tracking type separately. The amounts are divided by exchange_rate in the
	 * query.
	 */
	public Hashtable loadDataIntoTable(DefaultTableModel tableModel, String recordSelectionWhereClause, int tillId, boolean showRequireActionOnly) throws Exception
	{
		String sql = "select t.transaction_id, t.transaction_date, t.num_items, t.total_payment_received / exchange_rate, t.transaction_type_domain_id, t.till_id, t.total / exchange_rate, -1, transaction_sub_type_domain_id from transaction_hdr t ";		

		String whereClause = "";
		
		// A non-empty condition gets where in front of it unless it starts with a comma. A leading
		// comma lets the caller add extra from-list entries before its own where.
		if (recordSelectionWhereClause != "") 
		{
			if (!recordSelectionWhereClause.trim().toLowerCase().startsWith(","))
			{
				whereClause += "where ";
			}			
			whereClause += recordSelectionWhereClause;
		}
		
		String whereClause1 = "";
		// Cache reuse here compares only the where clause. The exclusion is added with and, so it
		// depends on a where clause already being present.
		if ((lastWhereClause.equals(whereClause))&&(!cacheNotInList.equals("")))
		{
			whereClause1 = " and t.transaction_id not in ("+cacheNotInList+")";
		}
		else
		{
			rowCache = new Vector();						
			cacheNotInList = "";
			cachedTotals = new Hashtable();
		}
		String orderByClause = " ORDER BY t.transaction_id ";

		String finalSQL = sql + whereClause + whereClause1 + orderByClause;
		
		Hashtable retVal = loadDataIntoTableFromSQL(tableModel, finalSQL, tillId);

		lastWhereClause = whereClause;
		return retVal;
	}
	
	/**
	 * Runs the query, turns each row into a display row, replaces the table model's contents and
	 * returns the totals. It works in two passes: the ResultSet is first copied into plain lists,
	 * so the per-row order tracking lookups run only after it has been fully read. Each display
	 * row holds the date text, item count, amount as a two-decimal BigDecimal, transaction id,
	 * type id, tracking type or 0, and an icon.
	 */
	public Hashtable loadDataIntoTableFromSQL(DefaultTableModel tableModel, String sql, int tillId) throws Exception
	{
		// Display pattern for the date column: short month name, day, weekday and 24-hour time.
		java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("MMM d, EEE  HH:mm");
		Statement stmt = null;
		PreparedStatement pstmt = null;
		try
		{
			// Statements are reused only for identical SQL text, so two queries that differ just
			// in spacing get separate entries.
			if (pstmtCache.containsKey(sql))
			{
				pstmt = (PreparedStatement)pstmtCache.get(sql);
			}
			else
			{
				pstmt = getPersistenceManager().getConnection().prepareStatement(sql);
				// When more than 10 statements are held, every cached statement is closed and the
				// map is emptied before the new one is stored, so the cache starts again with one
				// entry.
				if (pstmtCache.size() > 10)
				{
					Iterator iter = pstmtCache.keySet().iterator();
					while (iter.hasNext())
					{
						String key = (String)iter.next();
						PreparedStatement pstmt1 = (PreparedStatement)pstmtCache.get(key);
						pstmt1.close();
					}
					pstmtCache.clear();					
					for (int i=0;i<pstmtCache.size();i++)
					{
						pstmtCache.get(sql);
					}
				}
				pstmtCache.put(sql,pstmt);
			}
			// Set once any row is processed. With no rows the model is still cleared, but
			// cachedTotals keeps its earlier contents.
			boolean somethingChanged = false;
			ResultSet rs1 = pstmt.executeQuery();

			int rowCount = 0;
			java.util.ArrayList<ArrayList> rows = new java.util.ArrayList<ArrayList>();
			while(rs1.next()) {
				rowCount++;
				ArrayList<Object> row = new ArrayList<Object>();
				int transactionId = rs1.getInt(1);
				// The date text is fixed in the first pass, so the second pass never reads the
				// Timestamp.
				String datetime = sdf.format(rs1.getTimestamp(2));
				Integer numItems = new Integer(rs1.getInt(3));
				double amount = rs1.getDouble(4);
				int typeId = rs1.getInt(5);
				int rowTillId = rs1.getInt(6);
				// The order total is read as a float and rounded half-even to two decimals, so
				// 19.999 becomes 20.00.
				double totalOrderAmount = new BigDecimal(rs1.getFloat(7)).setScale(2,BigDecimal.ROUND_HALF_EVEN).doubleValue();
				int highOrderTrackType = rs1.getInt(8);
				int transactionSubType = rs1.getInt(9);
				row.add(Integer.valueOf(transactionId));
				row.add(datetime);
				row.add(numItems);
				row.add(Double.valueOf(amount));
				row.add(Integer.valueOf(typeId));
				row.add(Integer.valueOf(rowTillId));
				row.add(Double.valueOf(totalOrderAmount));
				row.add(Integer.valueOf(highOrderTrackType));
				row.add(Integer.valueOf(transactionSubType));
				rows.add(row);
			}	
			
			for (rowCount = 0; rowCount < rows.size(); rowCount++) {
				somethingChanged = true;
				Vector dataRow = new Vector();
				ArrayList row = rows.get(rowCount);
				int transactionId = ((Integer)row.get(0));
				String dateTimeString = (String)row.get(1);
				
				int numItems = ((Integer)row.get(2)).intValue();
				double amount = ((Double)row.get(3)).doubleValue();
				int typeId = ((Integer)row.get(4)).intValue();
				int rowTillId = ((Integer)row.get(5)).intValue();
				double totalOrderAmount = new BigDecimal(((Double)row.get(6)).doubleValue()).setScale(2,BigDecimal.ROUND_HALF_EVEN).doubleValue();
				int highOrderTrackType = ((Integer)row.get(7)).intValue();
				int transactionSubType = ((Integer)row.get(8)).intValue();
				// A query value of -1 or lower triggers a lookup through
				// OrderTracking.getHighestType. A null result, or a pair whose first element is
				// null, gives 0.
				if (highOrderTrackType <= -1) {
					Pair highestOrderTrackType = null;
						highestOrderTrackType = getPersistenceManager().getOrderTracking().getHighestType(transactionId);
					    if (highestOrderTrackType == null || highestOrderTrackType.get(0) == null) {
							highOrderTrackType = 0;
	
					    } else {
						    
								if (highestOrderTrackType != null) {
									highOrderTrackType = (Integer)highestOrderTrackType.get(0);
								}
						    
					    }
					   
				}

				dataRow.add(dateTimeString);
				dataRow.add(Integer.valueOf(numItems));
				dataRow.add(new BigDecimal(amount).setScale(2,BigDecimal.ROUND_HALF_EVEN));
				dataRow.add(new Integer(transactionId));
				dataRow.add(new Integer(typeId));
				
                // Personal shopping sub types start with the show-on-web icon and set the _sow
                // suffix, which the requires-pick and picked icons below receive.
                String icon = "";
                String showOnWebInd = "";
                if ((transactionSubType == Transaction.SUB_TYPE_TRANSACTION_PERSONAL_SHOPPING_TEMPLATE)||(transactionSubType == Transaction.SUB_TYPE_TRANSACTION_PERSONAL_SHOPPING)) {
                    icon = "images/button_till_showonweb.gif";
                    showOnWebInd = "_sow";
                    
                } 

				// Shows the part-paid icon when there is an order total, the rounded total exceeds
				// the rounded amount received by more than 0.004, and the amount received is not
				// zero. With a total of 50.00 and 20.00 received, 49.996 > 20.00 and 20.00 >
				// 0.009, so the row is part-paid. With 0.00 received the last test fails.
				if ((totalOrderAmount > 0.0)&&(new BigDecimal(totalOrderAmount).setScale(2,BigDecimal.ROUND_HALF_EVEN).floatValue()-0.004 > new BigDecimal(amount).setScale(2,BigDecimal.ROUND_HALF_EVEN).floatValue()&&(Math.abs(new BigDecimal(amount).setScale(2,BigDecimal.ROUND_HALF_EVEN).floatValue()) > 0.009)))
				{
					icon = "images/button_till_partpaid.gif";
				}

				// Corrections override any earlier icon. The branch below excludes them, so they
				// never show a tracking state.
				if (typeId == TYPE_TILL_CONOSLIDATION) {
					icon = "images/button_till_correction.gif";
				}
				
				// Rows with a tracking state store that type and an 18-pixel icon; other rows
				// store 0 and a 23-pixel icon. Each later test replaces the icon chosen before it,
				// so the tracking state wins over part-paid or show-on-web.
				if ((highOrderTrackType > 0)&&(typeId != TYPE_TILL_CONOSLIDATION))
				{
					dataRow.add(new Integer(highOrderTrackType));
					if (highOrderTrackType > 0) {
						// The bands are tested in ascending order of the OrderTracking constants:
						// below TYPE_PICKED the icon depends on the exact stage, and each later
						// test covers values from the previous bound up to the next. A value that
						// passes none of the tests keeps the icon chosen earlier.
						if (highOrderTrackType < OrderTracking.TYPE_PICKED) {
							if (highOrderTrackType == OrderTracking.TYPE_STOCK_ALLOCATED)
							{
								icon = "images/button_till_commitorder.gif";
							} else if (highOrderTrackType == OrderTracking.TYPE_PAYMENT_CANCELLED)
							{
								icon = "images/button_till_void_payment.gif";	
							} else if (highOrderTrackType >= OrderTracking.TYPE_SUBMITTED_FOR_PAYMENT)
							{
								icon = "images/button_till_requirespick.gif";
                                icon = addToImageName(icon,showOnWebInd);
							}
						} else if (highOrderTrackType < OrderTracking.TYPE_PACKED) //picked
						{
							icon = "images/button_till_picked.gif";
                            icon = addToImageName(icon,showOnWebInd);
						} else if (highOrderTrackType < OrderTracking.TYPE_GOODS_DESPATCHED) //packed
						{
							icon = "images/button_till_packed.gif";
						} else if (highOrderTrackType < OrderTracking.TYPE_GOODS_RECEIVED) //despatched
						{
							icon = "images/button_till_despatched.gif";
						} else if (highOrderTrackType < OrderTracking.TYPE_DESPATCHED) //returned
						{
							icon = "images/button_till_returned.gif";
						} else if (highOrderTrackType == OrderTracking.TYPE_DESPATCHED) //despatched, or returned for negative amounts
						{
							// Zero received counts as despatched here; only a negative amount
							// shows the returned icon.
							icon = (amount >= 0 ? "images/button_till_despatched.gif" : "images/button_till_returned.gif");
						} else if (highOrderTrackType == OrderTracking.TYPE_CANCELLED) //voided
						{
							icon = "images/button_till_void.gif";
						} 
					}
					else
					{
						highOrderTrackType = OrderTracking.TYPE_SUBMITTED_FOR_PAYMENT;
					}
					// The icon path may still be the empty string when no rule matched; it is
					// passed to ImageHelper.getIcon unchanged.
					dataRow.add(ImageHelper.getIcon(icon,18,18)); 
				}
				else
				{
					dataRow.add(new Integer(0));
					dataRow.add(ImageHelper.getIcon(icon,23,23));
				}

				// Display rows collect in rowCache before the model is touched, so the model is
				// emptied only after every row has been built.
				rowCache.add(dataRow);
			}

			rows.clear();
			rows = null;
			
			// Changing the model's data vector directly fires no table-model events, so views
			// learn of the new rows only when an event is fired elsewhere.
			while (tableModel.getRowCount()>0) {
				tableModel.getDataVector().removeElementAt(0);
			}
			
			int totalItems = 0;
			double totalAmount = 0.0;
			int totalTransactions = 0;
			Vector dataRow = new Vector();
			// Totals come from display-row positions 1 and 2, the item count and the rounded
			// amount, so any change to the row layout above must change these indexes too. Rows of
			// 2 items at 10.00 and 3 items at 5.50 give 5 items, 15.50 and 2 transactions.
			for (int i=0;i<rowCache.size();i++)
			{
				dataRow = (Vector)rowCache.get(i);
				tableModel.getDataVector().addElement(dataRow);
				if (somethingChanged){
					totalItems += ((Integer)dataRow.get(1)).intValue();
					totalAmount += ((BigDecimal)dataRow.get(2)).doubleValue();
					totalTransactions++;
				}
			}
			// rowCache is left empty after every successful load, while the model keeps references
			// to the same row Vectors.
			rowCache.clear();

			if (somethingChanged)
			{
				cachedTotals = new Hashtable();
				cachedTotals.put(TOTAL_ITEMS,new Integer(totalItems));
				cachedTotals.put(TOTAL_AMOUNT,new BigDecimal(totalAmount));
				cachedTotals.put(TOTAL_TRANSACTIONS,new Integer(totalTransactions));
			}
					
		}
		catch (Exception e)
		{
			// Failures are printed and then rethrown unchanged.
			e.printStackTrace();
			throw e;
		}
		finally
		{
			if (stmt != null) {
				stmt.close();
			}
		}
		// The same Hashtable object stays in cachedTotals, so callers share it with later loads
		// until one of them replaces it.
		return cachedTotals;
	}
	
    /**
     * Inserts token before the last four characters, which must be the dot and the extension.
     * images/button_till_picked.gif with _sow becomes images/button_till_picked_sow.gif, and an
     * empty token leaves the name unchanged. A name shorter than four characters throws
     * StringIndexOutOfBoundsException.
     */
    private String addToImageName(String imageName, String token)
    {
        return imageName.substring(0,imageName.length()-4)+token+imageName.substring(imageName.length()-4);
    }

	
	/**
	 * Returns the id of every header whose payment_trans_id equals id, as Integers in query order;
	 * the Vector is empty when none match.
	 */
	public Vector getTransactionIdsForPaymentRef(int id)
	throws SQLException
	{
		Vector retVal = new Vector();
		
		Statement stmt = getPersistenceManager().getConnection().createStatement();
		
		try
		{
			String sql = "select transaction_id from transaction_hdr where payment_trans_id = " + id;
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) {
				retVal.add(new Integer(rs.getInt(1)));
			}
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}

		return retVal;
	}
	
	
	/**
	 * Drops the row cache reference. Loaders that reset the cache create a new Vector.
	 */
	public void clearRowCache()
	{
		rowCache = null;
	}
	
	/**
	 * True when at least one order_tracking row references the transaction; only the first row is
	 * read.
	 */
	public boolean hasOrderTrackingRows(int transactionId) throws SQLException
	{
		boolean hasTrackingRows = false;
		
		Statement stmt = null;
		try
		{
			stmt = getPersistenceManager().getConnection().createStatement();		
			String sql = "select order_tracking_id from order_tracking where transaction_id = " + transactionId;
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next())
			{
				hasTrackingRows = true;
			}
		}
		finally
		{
			if (stmt != null)
			{
				stmt.close();
			}
		}
	
		return hasTrackingRows;
	}
	
	/**
	 * Returns the stored vat column, or 0 when no row matches or the column is NULL, since
	 * getFloat returns 0 for SQL NULL.
	 */
	public float getVatAmount(int transactionId) throws SQLException
	{
		float vatAmount = 0.0F;
		
		Statement stmt = null;
		try
		{
			stmt = getPersistenceManager().getConnection().createStatement();		
			String sql = "select vat from transaction_hdr where transaction_id = " + transactionId;
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next())
			{
				vatAmount = rs.getFloat(1);
			}
		}
		finally
		{
			if (stmt != null)
			{
				stmt.close();
			}
		}
	
		return vatAmount;
	}
	
	/**
	 * Starts at true and becomes false only when the id query finds no row. A failing query throws
	 * rather than returning a value.
	 */
	public static boolean isTransactionExists(Connection conn, int transactionId) throws SQLException
	{
		Statement stmt = null;
		boolean retVal = true;
		try
		{
			stmt = conn.createStatement();		
			String sql = "select transaction_id from transaction_hdr where transaction_id = " + transactionId;
			ResultSet rs = stmt.executeQuery(sql);
			if (!rs.next())
			{
				retVal = false;
			}
		}
		finally
		{
			if (stmt != null)
			{
				stmt.close();
			}
		}
		
		return retVal;
	}
	
	/**
	 * Returns null when no header has this id.
	 */
	public java.sql.Timestamp getTransactionDate(int transactionId) throws SQLException
	{
		java.sql.Timestamp transDate = null;
		
		Statement stmt = null;
		try
		{
			stmt = getPersistenceManager().getConnection().createStatement();		
			String sql = "select transaction_date from transaction_hdr where transaction_id = " + transactionId;
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next())
			{
				transDate = rs.getTimestamp(1);
			}
		}
		finally
		{
			if (stmt != null)
			{
				stmt.close();
			}
		}
	
		return transDate;
	}
	
	/**
	 * Returns 0 when no header matches, which callers cannot tell apart from a stored 0.
	 */
	public int getTransactionType(int transactionId) throws SQLException
	{
		int transType = 0;
		
		Statement stmt = null;
		try
		{
			stmt = getPersistenceManager().getConnection().createStatement();		
			String sql = "select transaction_type_domain_id from transaction_hdr where transaction_id = " + transactionId;
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next())
			{
				transType = rs.getInt(1);
			}
		}
		finally
		{
			if (stmt != null)
			{
				stmt.close();
			}
		}
	
		return transType;
	}
	
	/**
	 * Returns 0 when no header matches or till_id is NULL.
	 */
	public int getTillId(int transactionId) throws SQLException
	{
		int tillId = 0;
		
		Statement stmt = null;
		try
		{
			stmt = getPersistenceManager().getConnection().createStatement();		
			String sql = "select till_id from transaction_hdr where transaction_id = " + transactionId;
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next())
			{
				tillId = rs.getInt(1);
			}
		}
		finally
		{
			if (stmt != null)
			{
				stmt.close();
			}
		}
	
		return tillId;
	}
	
	
	/**
	 * Returns 0 when no header matches or the column is NULL. getSubTypeId wraps this call with
	 * error logging.
	 */
	public static int getTransactionSubType(Connection conn, int transactionId) throws SQLException
	{
		int transSubType = 0;
		
		Statement stmt = null;
		try
		{
			stmt = conn.createStatement();		
			String sql = "select transaction_sub_type_domain_id from transaction_hdr where transaction_id = " + transactionId;
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next())
			{
				transSubType = rs.getInt(1);
			}
		}
		finally
		{
			if (stmt != null)
			{
				stmt.close();
			}
		}
	
		return transSubType;
	}
	
	//2230 Site to site transfer
	public static boolean isStockTransfer(Connection conn, int transactionId)
	{
		if (getSubTypeId(conn, transactionId) == SUB_TYPE_TRANSACTION_STOCK_TRANSFER)
		{
			return true;
		}
		return false;
	}
	
	//2240 Stock Transfer Request
	public static boolean isStockTransferRequest(Connection conn, int transactionId)
	{
		if (getSubTypeId(conn, transactionId) == SUB_TYPE_TRANSACTION_STOCK_TRANSFER_REQUEST)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Errors are printed and logged instead of thrown, giving 0, so isStockTransfer and
	 * isStockTransferRequest return false when the lookup fails.
	 */
	public static int getSubTypeId(Connection conn, int transactionId)
	{
		int transSubType = 0;
		try
		{
			transSubType = getTransactionSubType(conn, transactionId);
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			ExceptionManager.writeToErrorLog(e);
		}
		return transSubType;
	}
	
	/**
	 * Returns 0 for a missing row as well as for a NULL or zero brand.
	 */
	public int getSellingBrand(int transId) throws SQLException
	{
		Statement stmt = null;
		try
		{
			stmt = getPersistenceManager().getConnection().createStatement();		
			String sql = "select selling_brand_domain_id from transaction_hdr where transaction_id = " + transId;
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next())
			{
				return rs.getInt(1);
			}
		}
		finally
		{
			if (stmt != null)
			{
				stmt.close();
			}
		}
		return 0;
	}
	
	/**
	 * Updates only the brand column and leaves the commit to the caller.
	 */
	public void saveSellingBrand(int transId, int sellingBrandDomainId) throws SQLException
	{
		Statement stmt = null;
		try
		{
			stmt = getPersistenceManager().getConnection().createStatement();		
			String sql = "update transaction_hdr set "+SELLING_BRAND_DOMAIN_ID+" = " + sellingBrandDomainId + " where transaction_id = " + transId;
			stmt.executeUpdate(sql);
		}
		finally
		{
			if (stmt != null)
			{
				stmt.close();
			}
		}
		return;
	}
	
	/**
	 * Sets till_id to the literal 10 for one header, with no commit here.
	 */
	public void saveTransactionForWeb(int transId) throws SQLException
	{
		Statement stmt = null;
		try
		{
			stmt = getPersistenceManager().getConnection().createStatement();		
			String sql = "update transaction_hdr set "+TILL_ID+" = 10 where transaction_id = " + transId;
			stmt.executeUpdate(sql);
		}
		finally
		{
			if (stmt != null)
			{
				stmt.close();
			}
		}
		return;
	}
	
	/**
	 * Writes a correction header plus one narrative line and returns the header id. Every amount
	 * on both rows is the given total, with zero VAT, zero change and exchange rate 1 in the
	 * default currency. object_id and the sub type are written only when positive; zero or
	 * negative values leave those columns out of the row. Neither save is committed here.
	 */
	public int saveTillCorrection(String reasonsForCorrection, int sessionId, int customerId, double total, Timestamp correctionDate, int tillId, int tillOperatorId, int subType) throws SQLException
	{
		Hashtable saveRow = new Hashtable();
		// The timestamp is stored as a pre-quoted literal string, as in generateTestData.
		saveRow.put(TRANSACTION_DATE,"'"+correctionDate+"'");
		if (customerId > 0)
		{
			saveRow.put(OBJECT_ID,new Integer(customerId));
		}
		
		saveRow.put(NUM_ITEMS,new Integer(0));
		saveRow.put(Transaction.SUB_TOTAL_ITEMS,new Float(total));
		saveRow.put(Transaction.SUB_TOTAL,new Float(total));
		saveRow.put(Transaction.DISCOUNT_PERCENTAGE,new Float(0));
		saveRow.put(Transaction.TOTAL,new Float(total));
		saveRow.put(Transaction.TOTAL_PAYMENT_RECEIVED,new Float(total));
		saveRow.put(Transaction.CHANGE_GIVEN,new Float(0));
		saveRow.put(Transaction.TRANSACTION_TOTAL,new Float(total));
		saveRow.put(Transaction.TRANSACTION_TOTAL_DEFAULT_CURRENCY,new Float(total));
		saveRow.put(Transaction.EXCHANGE_RATE,new Float(1.0));
        saveRow.put(Transaction.CURRENCY_ID,SystemOption.getDefaultCurrencyId());
		saveRow.put(Transaction.VAT,new Float(0.0));
		// Nett price mode follows the till preference option at the time of saving and is stored
		// as 1 or 0.
		boolean nettPriceMode = getPersistenceManager().getSystemOption().getValueBoolean("[ConfigurationOptions, TillPreferences, NettPriceMode]");
		saveRow.put(Transaction.NETT_PRICE_MODE,new Integer(nettPriceMode ? 1 : 0));
		saveRow.put(Transaction.TRANSACTION_TYPE_DOMAIN_ID,new Integer(Transaction.TYPE_TILL_CONOSLIDATION));
		if (subType > 0)
		{
			saveRow.put(Transaction.TRANSACTION_SUB_TYPE_DOMAIN_ID,new Integer(subType));
		}
		saveRow.put(Transaction.SESSION_ID,new Integer(sessionId));
		saveRow.put(Transaction.TILL_ID, new Integer(tillId));
		saveRow.put(Transaction.TILL_OPERATOR_ID, new Integer(tillOperatorId));
		// The saved header id is the transaction_id of the narrative line below, so the header has
		// to be saved first.
		int transactionId = getPersistenceManager().getTransaction().save(saveRow);
		
		saveRow = new Hashtable();
		saveRow.put("transaction_id",new Integer(transactionId));
		saveRow.put("transaction_line_type_domain_id",new Integer(TransactionLine.TYPE_NARRATIVE_ONLY));
		saveRow.put("vendor_article_id",new Integer(5));
		// Single quotes in the reasons are doubled and the whole text is quoted, so it's becomes
		// 'it''s'. A null reason becomes the quoted text null.
		saveRow.put("description","'"+String.valueOf(reasonsForCorrection).replace("'", "''")+"'");
		saveRow.put("quantity",new Integer(1));
		saveRow.put("unit_price",new Float(total));
		saveRow.put("quantity_price",new Float(total));
		saveRow.put("discount_amount",new Float(0));
		saveRow.put("sale_price",new Float(total));
		saveRow.put("payment_received",new Float(total));
		saveRow.put("payment_received_def_currency",new Float(total));
		saveRow.put("vat",new Float(0));
		saveRow.put("vat_received",new Float(0));
		saveRow.put("vat_received_def_currency",new Float(0));
		getPersistenceManager().getTransactionLine().save(saveRow);
		
		return transactionId;
	}

	/**
	 * Moves a header to another till and commits at once, unlike the other single-column setters
	 * here. transaction_payment rows are not touched, whereas passOwnership moves both.
	 */
	public void stealTransaction(int transactionId, int tillId) throws SQLException
	{
		Statement stmt = null;
		try
		{
			stmt = getPersistenceManager().getConnection().createStatement();
			String sql = "update transaction_hdr set till_id = "+ tillId +" where transaction_id = " + transactionId;
			stmt.executeUpdate(sql);
			getPersistenceManager().getConnection().commit();
		} finally {
			if (stmt != null)
			{
				stmt.close();
			}
		}
	}
	
	
	/**
	 * Undoes the stock effects of a transaction. It deletes the stock_movement and
	 * transaction_line_status rows whose movement reason falls in the chosen domain types and
	 * removes the matching order_tracking rows. It then recalculates stock for each article at
	 * each affected site and commits. Any failure is rolled back, printed and logged but not
	 * rethrown, so callers cannot tell success from failure.
	 */
	public static void removeAllStockMovementsAndLineStatuses(Connection conn, int transactionId, boolean includeGoodsIn, boolean includeGoodsOut)
	{
        Statement stmt = null;
        
        try
        {
        	stmt = conn.createStatement();
        	
        	// The flags choose which of domain types 13 and 14 match, and -9999 fills a disabled
        	// slot so the in list always has two entries. Sites, movement ids and status ids are
        	// all read before any delete, because the deletes remove the rows these joins pass
        	// through.
        	String sql = "select distinct sm.site_id from transaction_line tl"+
        		" inner join transaction_line_status tls on tls.transaction_line_id = tl.transaction_line_id "+
        		"  inner join stock_movement sm on sm.stock_movement_id = tls.stock_movement_id "+
        		"  inner join domain_data dd on dd.domain_id = sm.reason_code_domain_id "+
        		" where dd.domain_type_domain_id in ("+(includeGoodsIn ? "13" : "-9999")+","+(includeGoodsOut ? "14" : "-9999")+")  "+
        		"   and tl.transaction_id = " + transactionId;
        	
        	ArrayList<Integer> sites = ArrayHelper.getIdsList(stmt, sql);
       	
        	sql = "select tls.stock_movement_id from transaction_line tl "+
	        		"  inner join transaction_line_status tls on tls.transaction_line_id = tl.transaction_line_id "+
	        		"  inner join stock_movement sm on sm.stock_movement_id = tls.stock_movement_id "+
	        		"  inner join domain_data dd on dd.domain_id = sm.reason_code_domain_id "+
	        		" where dd.domain_type_domain_id in ("+(includeGoodsIn ? "13" : "-9999")+","+(includeGoodsOut ? "14" : "-9999")+")  "+
	        		"   and tl.transaction_id = " + transactionId;

			ArrayList<Integer> stockMovements = ArrayHelper.getIdsList(stmt, sql);
			
			sql = "select tls.transaction_line_status_id from transaction_line tl "+
        		"  inner join transaction_line_status tls on tls.transaction_line_id = tl.transaction_line_id "+
        		"  inner join stock_movement sm on sm.stock_movement_id = tls.stock_movement_id "+
        		"  inner join domain_data dd on dd.domain_id = sm.reason_code_domain_id "+
        		" where dd.domain_type_domain_id in ("+(includeGoodsIn ? "13" : "-9999")+","+(includeGoodsOut ? "14" : "-9999")+")  "+
        		"   and tl.transaction_id = " + transactionId;
			
			ArrayList<Integer> transLinesStatuses = ArrayHelper.getIdsList(stmt, sql);

        	
			// Movements are deleted first, then statuses. Both id lists were captured above, so
			// each loop still has its targets.
			for (int stockMovementId : stockMovements)
			{
				stmt.executeUpdate("delete from stock_movement where stock_movement_id = "+stockMovementId);
			}
			stockMovements = null;
			
			for (int transListStatusId : transLinesStatuses)
			{
				stmt.executeUpdate("delete from transaction_line_status where transaction_line_status_id = "+transListStatusId);
			}
			transLinesStatuses = null;
        	
        	
			//	manage order tracking
        	//	goods in and goods out use different tracking types
        	if (includeGoodsOut) {
        		// Tracking rows are removed per direction: type 100146 when goods out is included,
        		// type 100147 when goods in is included.
        		stmt.executeUpdate("delete from order_tracking where transaction_id = "+transactionId+" and order_tracking_type_domain_id = "+100146);
        	}
        	if (includeGoodsIn) {
        		stmt.executeUpdate("delete from order_tracking where transaction_id = "+transactionId+" and order_tracking_type_domain_id = "+100147);
        	}
	        
        	// Articles come from every line of the transaction with vendor_article_id above 100,
        	// not only from lines whose movements were deleted.
        	sql = "select distinct va.article_id from transaction_line tl"+
        		" inner join vendor_article va on va.vendor_article_id = tl.vendor_article_id"+
        		" where tl.transaction_id = " + transactionId + " and tl.vendor_article_id > 100 ";
        	ArrayList<Integer> articles = ArrayHelper.getIdsList(stmt, sql);
        	
        	// Each article is recalculated at each captured site, so 3 articles over 2 sites make
        	// 6 adjustStockQuantity calls. With no sites, nothing is recalculated.
        	for (int articleId : articles)
        	{
           		for (Integer i : sites)
           		{
           			int siteId = i.intValue();
           			VendorArticleSite.adjustStockQuantity(conn, articleId, siteId);	
           		}
        	}
        	articles = null;
        	sites = null;
		
			// One commit covers all the deletes and stock adjustments above.
			conn.commit();
        }
        catch (Exception eere)
        {
        	try
        	{
        		conn.rollback();
        	}
        	catch (Exception e2)
        	{
        		
        	}
        	eere.printStackTrace();
			ExceptionManager.writeToErrorLog(eere);
        }
        finally
        {
        	if (stmt != null)
        	{
        		try
        		{
        			stmt.close();
        		}
        		catch (Exception ex2)
        		{
        			
        		}
        	}
        }
	}
	
	/**
	 * True as soon as one matching stock movement site exists for the transaction. It uses the
	 * same joins and domain-type choice as removeAllStockMovementsAndLineStatuses, with first 1
	 * limiting the read. When nothing is found the connection is committed before false is
	 * returned. Errors also give false, after a rollback and logging.
	 */
	public static boolean hasStockMovements(Connection conn, int transactionId, boolean includeGoodsIn, boolean includeGoodsOut)
	{
        Statement stmt = null;
        
        try
        {
        	stmt = conn.createStatement();
        	
        	String sql = "select first 1 sm.site_id from transaction_line tl"+
        		" inner join transaction_line_status tls on tls.transaction_line_id = tl.transaction_line_id "+
        		"  inner join stock_movement sm on sm.stock_movement_id = tls.stock_movement_id "+
        		"  inner join domain_data dd on dd.domain_id = sm.reason_code_domain_id "+
        		" where dd.domain_type_domain_id in ("+(includeGoodsIn ? "13" : "-9999")+","+(includeGoodsOut ? "14" : "-9999")+")  "+
        		"   and tl.transaction_id = " + transactionId;
        	
        	ArrayList<Integer> sites = ArrayHelper.getIdsList(stmt, sql);
       	
			if (sites.size() > 0)
			{
				// Returning true here skips the commit below.
				return true;
			}
			
			sites = null;
			conn.commit();
        }
        catch (Exception eere)
        {
        	try
        	{
        		conn.rollback();
        	}
        	catch (Exception e2)
        	{
        		
        	}
        	eere.printStackTrace();
			ExceptionManager.writeToErrorLog(eere);
        }
        finally
        {
        	if (stmt != null)
        	{
        		try
        		{
        			stmt.close();
        		}
        		catch (Exception ex2)
        		{
        			
        		}
        	}
        }
        return false;
    }
	
	/**
	 * The from-site is read through the billing address classification. Both this and the to-site
	 * lookup return 0 when nothing is found.
	 */
	public static int getStockTransferSiteIdFrom(Connection conn, int transactionId)
	{
		return getStockTransferSiteId(conn, transactionId, AddressClsfn.ADDRESS_TYPE_BILLING);
	}
	
	public static int getStockTransferSiteIdTo(Connection conn, int transactionId)
	{
		return getStockTransferSiteId(conn, transactionId, AddressClsfn.ADDRESS_TYPE_DELIVERY);
	}
	
	/**
	 * Finds the site that shares an address with the transaction's address classification of the
	 * given type, matching the fixed classification ids 1072 and 1073 and address type 1052.
	 * Returns the first such site, or 0 when there is none or an error occurs. Errors roll back
	 * and are logged; the no-row case commits first.
	 */
	public static int getStockTransferSiteId(Connection conn, int transactionId, int addressType)
	{
		
        Statement stmt = null;
        
        try
        {
        	stmt = conn.createStatement();
        	
        	String sql = "select first 1 s.site_id"+
        		" from address_clsfn ac"+
        		" inner join address_clsfn ac1 on ac1.address_id = ac.address_id"+
        		" and ac1.address_type_domain_id = 1052"+
        		" and ac1.address_clsfn_domain_id = 1073"+
        		" inner join site s on site_id = ac1.object_id"+
        		" where ac.address_type_domain_id = " + addressType +
        		" and ac.address_clsfn_domain_id = " + 1072 +
        		" and ac.object_id = " + transactionId;

        	ArrayList<Integer> sites = ArrayHelper.getIdsList(stmt, sql);
        	
			if (sites.size() > 0)
			{
				return sites.get(0);
			}
			
			sites = null;
			conn.commit();
        }
        catch (Exception eere)
        {
        	try
        	{
        		conn.rollback();
        	}
        	catch (Exception e2)
        	{
        		
        	}
        	eere.printStackTrace();
			ExceptionManager.writeToErrorLog(eere);
        }
        finally
        {
        	if (stmt != null)
        	{
        		try
        		{
        			stmt.close();
        		}
        		catch (Exception ex2)
        		{
        			
        		}
        	}
        }
        return 0;
	}
	
	/**
	 * Moves the header and its transaction_payment rows to a till under one commit. An
	 * SQLException rolls back and is rethrown, so either both updates are committed or neither is.
	 */
	public static void passOwnership(Connection conn, int transId, int tillId) throws SQLException {

		String sql = "update transaction_hdr set till_id = "+ tillId + " where transaction_id = " + transId;
		String sql1 = "update transaction_payment set till_id = "+ tillId + " where transaction_id = " + transId;

		Statement stmt = null;
        try {
            stmt = conn.createStatement();        	
            stmt.executeUpdate(sql);
            stmt.executeUpdate(sql1);
            conn.commit();
        } catch (SQLException sqle) {
            try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
            throw sqle;           
        } finally {
        	try {
        		stmt.close();
        	} catch (SQLException se) {
        	}
        }    	    
		
	}
	
	/**
	 * Returns object_id, or 0 when no header has this id.
	 */
	public int getCustomerOrVendorId(int transactionId) throws SQLException
	{
		int customerOrVendorId = 0;
		
		Statement stmt = null;
		try
		{
			stmt = getPersistenceManager().getConnection().createStatement();		
			String sql = "select object_id from transaction_hdr where transaction_id = " + transactionId;
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next())
			{
				customerOrVendorId = rs.getInt(1);
			}
		}
		finally
		{
			if (stmt != null)
			{
				stmt.close();
			}
		}
	
		return customerOrVendorId;
	}
	
	/**
	 * Replaces the delivery charge of a transaction with nett price mode off and adjusts its VAT
	 * and total to match. The row is left alone when the new charge is within 0.01 of the stored
	 * one or nett price mode is on. The given amount is divided by the row's exchange rate and
	 * rounded to two decimals, so 12.00 at rate 1.2 gives 10.00. The change goes through update on
	 * the same connection without a commit; SQL errors roll back and are rethrown.
	 */
	public void updateDeliveryChargeForUnpaidVatableTransaction(int transactionId, double deliveryAmount) throws Exception 	{
	    
	    
	    String sql = "select * from transaction_hdr where transaction_id = " + transactionId;

		Statement stmt = null;
		ResultSet rs = null;
		Connection conn = null;
        try {
            
            conn = getPersistenceManager().getConnection();
            stmt = conn.createStatement();        	
            rs = stmt.executeQuery(sql);
            if (rs.next()) {
                float deliveryChargeReceivedDefCurr = new BigDecimal(deliveryAmount / rs.getFloat(EXCHANGE_RATE)).setScale(2,BigDecimal.ROUND_HALF_EVEN).floatValue();
                
                float currentDelivery = rs.getFloat(DELIVERY_CHARGE);
                
                if ((java.lang.Math.abs(currentDelivery - deliveryChargeReceivedDefCurr) >= 0.01)&&
                    (rs.getShort(NETT_PRICE_MODE) == 0)) {
                    
                    
                    // VAT on the old charge uses the standard rate as a fraction, so 20 becomes
                    // 0.20, and is taken from the first element of the calcDeliveryVat result.
                    double originalVat = Double.parseDouble(TransactionManager.calcDeliveryVat(conn, rs.getFloat(DELIVERY_CHARGE),  rs.getFloat(DELIVERY_CHARGE), 0, (Domain.getStandardRateVAT(conn)/100.0F)).get(0).toString());

                    double newVat = Double.parseDouble(TransactionManager.calcDeliveryVat(conn, deliveryChargeReceivedDefCurr,  deliveryChargeReceivedDefCurr, 0, (Domain.getStandardRateVAT(conn)/100.0F)).get(0).toString());
                    
                    // The VAT on the old charge is swapped for the VAT on the new charge, and the
                    // old charge for the new one in the total. A total of 59.50 with delivery 9.50
                    // and a new delivery of 10.00 gives 60.00.
                    double newOrderVat = rs.getFloat(Transaction.VAT) - originalVat + newVat;
                    double newTotal = rs.getFloat(Transaction.TOTAL) - rs.getFloat(Transaction.DELIVERY_CHARGE) + deliveryChargeReceivedDefCurr;
                    
                    // Every other column is passed back as read, so update rewrites it with its
                    // current value. The getObject check keeps a NULL sub type as NULL.
                    this.update(
                            getPersistenceManager().getConnection(),
                            transactionId,
                            rs.getTimestamp(Transaction.TRANSACTION_DATE),
                            rs.getInt(Transaction.OBJECT_ID),
                            rs.getInt(Transaction.NUM_ITEMS),
                            rs.getFloat(Transaction.SUB_TOTAL_ITEMS),
                            rs.getInt(Transaction.DISCOUNT_TYPE_DOMAIN_ID),
                            rs.getInt(Transaction.DISCOUNT_REASON_DOMAIN_ID),
                            rs.getString(Transaction.DISCOUNT_REASON_DESCRIPTION),
                            rs.getInt(Transaction.DISCOUNT_PERCENTAGE),
                            rs.getInt(Transaction.DISCOUNT_SCHEME_ID),
                            rs.getFloat(Transaction.DISCOUNT_AMOUNT),
                            rs.getFloat(Transaction.SUB_TOTAL_VOUCHERS),
                            rs.getFloat(Transaction.SUB_TOTAL),
                            (float)newTotal,
                            rs.getFloat(Transaction.TOTAL_PAYMENT_RECEIVED),
                            rs.getFloat(Transaction.CHANGE_GIVEN),
                            rs.getInt(Transaction.TRANSACTION_TYPE_DOMAIN_ID),
                            rs.getInt(Transaction.CURRENCY_ID),
                            rs.getFloat(Transaction.EXCHANGE_RATE),
                            rs.getFloat(Transaction.TRANSACTION_TOTAL),
                            rs.getFloat(Transaction.TRANSACTION_TOTAL_DEFAULT_CURRENCY),
                            deliveryChargeReceivedDefCurr,
                            (float)newOrderVat,
                            (rs.getShort(Transaction.NETT_PRICE_MODE) == 1),
                            rs.getInt(Transaction.TILL_OPERATOR_ID),
                            (rs.getObject(Transaction.TRANSACTION_SUB_TYPE_DOMAIN_ID) == null ? null : new Integer(rs.getInt(Transaction.TRANSACTION_SUB_TYPE_DOMAIN_ID))));
                    
                    
                }
            }
            
        } catch (SQLException sqle) {
            try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
            throw sqle;           
        } finally {
        	try {
        		stmt.close();
        	} catch (SQLException se) {
        	}
        }    
        
        
    }
	
	/**
	 * Sets the payment received and copies total into both transaction total columns of one
	 * header, then commits. SQL errors roll back and are rethrown.
	 */
	public void updateEbayTransactionTotal(int transactionId, double totalPaymentRecieved) throws Exception 	{
	    
		String sql = "update transaction_hdr tr " +
		"set total_payment_received = "+totalPaymentRecieved+", "+TRANSACTION_TOTAL+"=tr."+TOTAL+", "+TRANSACTION_TOTAL_DEFAULT_CURRENCY+" = tr."+TOTAL+" "+
		"where "+TRANSACTION_ID+" = "+transactionId;

		Statement stmt = null;
		Connection conn = null;
        try {
            
            conn = getPersistenceManager().getConnection();
            stmt = conn.createStatement();        	
            stmt.executeUpdate(sql);
            conn.commit();
            
        } catch (SQLException sqle) {
            try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
            throw sqle;           
        } finally {
        	try {
        		stmt.close();
        	} catch (SQLException se) {
        	}
        }    
        
        
    }
	
	/**
	 * Collects channel orders that meet all of these conditions: highest tracking type at least
	 * 100150, positive payment received, tracking created after the cutoff, and no transaction_ref
	 * of the listed types. Each matching row becomes a MultiChannelOrderFulfilDetails. SQL errors
	 * are logged, and the list built so far is returned.
	 */
	public ArrayList<MultiChannelOrderFulfilDetails> getMultichannelOrdersToDespatch(int channelId, String channelType, Timestamp lastFeedTime) {
		
		  String sql = new StringBuilder(" select  a.code , tc.transaction_id, dd.domain_description, tr.ref_code, max(ot.order_tracking_type_domain_id) "+
				 " from transaction_channel tc \n"+
				 " left join transaction_hdr th on tc.TRANSACTION_ID = th.TRANSACTION_ID \n"+
				 " left join activity_clsfn ac on ac.object_id = th.TRANSACTION_ID and ac.activity_type_domain_id = 1604 and ac.activity_clsfn_domain_id = 1702 \n"+
				 " left join activity a on a.activity_id = ac.activity_id \n"+
				 " left join order_tracking ot on th.TRANSACTION_ID = ot.TRANSACTION_ID \n"+
				 " left join transaction_ref tr on tr.TRANSACTION_ID = th.transaction_id \n"+
				 " left join transaction_ref tr1 on th.TRANSACTION_ID = tr1.TRANSACTION_ID and tr1.ref_type_domain_id in (7870,7871) \n"+
                 " left join domain_data dd on dd.domain_id =tr.ref_domain_id \n"+
				 " where  tc.channel_id = ").append(channelId).append(" and th.total_payment_received > 0 "+
				" "+
				 " and ot.created_on > ?  and tr1.transaction_ref_id is null \n" +
				 " "+
				 " group by  1,2,3,4 \n").append(" having max(ot.order_tracking_type_domain_id) >= 100150").toString();
		
		 // The cutoff is one day before lastFeedTime, so orders tracked during the day before the
		 // last feed are picked up again.
		 Calendar time = Calendar.getInstance();
		 time.setTimeInMillis(lastFeedTime.getTime());
		 time.add(Calendar.DAY_OF_MONTH, -1);

		  // The query text is written to the error log on every call, and the result list is
		  // logged after reading.
		  ExceptionManager.writeToErrorLog(sql);
		  ArrayList<MultiChannelOrderFulfilDetails> ordersToDespatch = new ArrayList<MultiChannelOrderFulfilDetails>();
	        
		  PreparedStatement ps =null;
		  Connection conn = null;
		  ResultSet rs = null;
		  
		  try { 
			  conn = getPersistenceManager().getConnection(); 
			  ps = conn.prepareStatement(sql);
			  ps.setTimestamp(1, new Timestamp(time.getTimeInMillis()));
			  rs=ps.executeQuery(); 
		  
		  while (rs.next()) { 
			  
			  // The code has the upper-cased channel type followed by || removed, so type shop
			  // with code SHOP||123 gives 123. A null description or reference becomes an empty
			  // string.
			  MultiChannelOrderFulfilDetails details = new MultiChannelOrderFulfilDetails(rs.getString(1).replace(channelType.toUpperCase()+"||", ""),
					  rs.getInt(2), rs.getString(3) != null? rs.getString(3) : "", rs.getString(4) != null? rs.getString(4) : "", rs.getInt(5));
			  
			  ordersToDespatch.add(details); 
	         } 
			  
			  
		  
			 ExceptionManager.writeToErrorLog("Multichannel Order To Despatch: "+ordersToDespatch.toString());
			 
		  } catch (SQLException sqle) {
	            ExceptionManager.writeToErrorLog(sqle);
		  }	finally {
	        	try {
	        		rs.close();
	        	} catch (Exception se) {
	        	}
	        	try {
	        		ps.close();
	        	} catch (SQLException se) {
	        	}
	        } 
			  
			 
		  return ordersToDespatch;
	}
	
	/**
	 * Writes only delivery_charge. VAT and totals are not recalculated, and no commit is issued.
	 */
	public void setDeliveryCharge(float deliveryCharge, int transactionId) throws SQLException
	{
    	Statement stmt = persistenceManager.getConnection().createStatement();

        try {
	        String sql = "update transaction_hdr set delivery_charge="+ deliveryCharge +" where transaction_id = " + transactionId;
	        stmt.executeUpdate(sql);
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
	}
	
    /**
     * Returns the object_id of another classification on the same address as the transaction's
     * classification of the given type, excluding object id 1, or 0 when there is none. The
     * statement is always closed, and close errors are ignored.
     */
    public static int getSTRequestSiteIdByAddressType(Connection conn, int transactionId, int addressType) throws Exception
    {
    	Statement stmt = null;
        try
        {
            stmt = conn.createStatement(); 
            String sql = "select ac1.object_id "+
            	"from transaction_hdr th "+
            	"inner join address_clsfn ac on th.transaction_id = ac.object_id "+
            	"inner join address a on ac.address_id = a.address_id "+
            	"inner join address_clsfn ac1 on ac.address_id = ac1.address_id "+
            	"where transaction_id = " + transactionId +
            	" and ac.address_clsfn_domain_id="+1072+
            	" and ac.address_type_domain_id="+addressType+
            	" and ac1.address_clsfn_domain_id="+1073 +
            	" and ac1.object_id <> 1";
            
            ResultSet rs = stmt.executeQuery(sql); 
            if (rs.next())
            {
            	return rs.getInt(1);
            }
            return 0;
        }
        finally
        {
        	if (stmt != null)
        	{
        		try
        		{
        			stmt.close();
        		}
        		catch (SQLException se) 
        		{    			
        		}
        	}
        }
    }
	
	/**
	 * Returns the address classification id and the address id of the transaction's address of the
	 * given type, or null when it has none.
	 */
	private Pair getAddressDetails(int transactionId, int addressType) throws Exception
	{
		Statement stmt = null;
		Pair addressDetails = null;
		try
		{
			stmt = persistenceManager.getConnection().createStatement();
			String sql = "select ac.address_clsfn_id, a.address_id "+
				"from transaction_hdr th "+
				"inner join address_clsfn ac on th.transaction_id = ac.object_id "+
				"inner join address a on ac.address_id = a.address_id "+
				"where transaction_id = " + transactionId +
				" and ac.address_clsfn_domain_id="+1072+
				" and ac.address_type_domain_id="+addressType;
			
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next())
			{
				addressDetails = new Pair(Integer.valueOf(rs.getInt(1)), Integer.valueOf(rs.getInt(2)));
			}
		}
		finally
		{
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (SQLException se)
				{
				}
			}
		}
		return addressDetails;
	}
	
	
	/**
	 * Changes the sub type to stock transfer, then swaps the addresses of the billing and delivery
	 * classifications, and commits once at the end. Billing on address 5 and delivery on address 9
	 * become billing 9 and delivery 5. When either classification is missing, only the sub type
	 * changes.
	 */
	public void convertStockTransferRequestToStockTransfer(int transactionId) throws Exception
	{
		Statement stmt = null;
		try
		{
			Connection conn = persistenceManager.getConnection();
			stmt = persistenceManager.getConnection().createStatement();
			
			String sql = "update transaction_hdr set "+
				"transaction_sub_type_domain_id="+SUB_TYPE_TRANSACTION_STOCK_TRANSFER+
				" where transaction_id = " + transactionId;
			
			System.out.println(sql+"");
			
			stmt.executeUpdate(sql);
			
			// Both address pairs are read before either is changed, so the second update still
			// uses the original billing address.
			Pair createdSiteDetails = getAddressDetails(transactionId, AddressClsfn.ADDRESS_TYPE_BILLING);	
			Pair sentToSiteDetails = getAddressDetails(transactionId, AddressClsfn.ADDRESS_TYPE_DELIVERY);
			
			if ((createdSiteDetails != null)&&(sentToSiteDetails != null))
			{
				
				int addressClsfnId1 = ((Integer)createdSiteDetails.get(0)).intValue();
				int createdSiteAddressId = ((Integer)createdSiteDetails.get(1)).intValue();
				
				int addressClsfnId2 = ((Integer)sentToSiteDetails.get(0)).intValue();
				int sentToSiteAddressId = ((Integer)sentToSiteDetails.get(1)).intValue();
				
				persistenceManager.getAddressClsfn().updateAddressClsfn(conn, addressClsfnId1, sentToSiteAddressId);
				persistenceManager.getAddressClsfn().updateAddressClsfn(conn, addressClsfnId2, createdSiteAddressId);
			}
			
			conn.commit();
		}
		finally
		{
			if (stmt != null) {
				try
				{
					stmt.close();
				}
				catch (SQLException ex) 
				{
				}
			}
		}
	}

	/**
	 * Plain setter. The value is kept only on this instance and is not written to the database.
	 */
	public void setStockTrasferRequestSentToSite(int stockTrasferRequestedFromSite)
	{
		this.stockTrasferRequestSentToSite = stockTrasferRequestedFromSite;
	}
	
	public int getStockTrasferrRequestSentToSite()
	{
		return this.stockTrasferRequestSentToSite;
	}
	
	/**
	 * Returns the vendor description for a purchase header, joined on object_id. The literal 1035
	 * equals TYPE_STANDARD_PURCHASE. Returns an empty string when the header is not a purchase or
	 * is not found.
	 */
	public static String getVendorName(Connection conn, int transactionId) throws SQLException {
		
		Statement stmt = null;
        try {
            stmt = conn.createStatement();        	
            String sql = "select vendor_description from transaction_hdr inner join vendor on object_id = vendor_id where transaction_type_domain_id = 1035 and transaction_id = "+transactionId;	
            ResultSet rs = stmt.executeQuery(sql);
            if (rs.next())
            {
            	return rs.getString(1);
            }
            return "";
        } finally {
            if (stmt != null) {
            	stmt.close();
            }
        }	
	}


}
