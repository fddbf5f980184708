/*
 * Stores and checks gift vouchers in the voucher table. It creates voucher rows tied to a
 * transaction line, works out their expiry and face value, gives each a ten-character code, and
 * later checks and records redemption. Creation runs through a chain of add overloads that fill in
 * defaults and end in the full add. That method inserts the row, then sets code and amount in a
 * second update, because the value lookup joins on the saved row. canRedeem and the code-and-key
 * getValue throw NonRedeemableException with a message for the customer, while update and
 * clearRedeem set and reset the redeemed date and payment id that canRedeem reads.
 */
package co.obvanex.persistence;

import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.helpers.NumberHelper;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.model.website.WebSite;
import co.obvanex.persistence.utils.PersistenceCalendar;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

public class Voucher extends AbstractPersistenceObject 
{
    public static final String TABLE_NAME = "voucher";
    public static final String ID_GENERATOR_NAME = "gen_voucher_id";
    public static final String VOUCHER_ID = "voucher_id";
    public static final String VOUCHER_CODE = "voucher_code";
    public static final String VOUCHER_KEY = "voucher_key";
    public static final String AMOUNT_DEF_CURRENCY = "amount_def_currency";
    public static final String EXPIRY_DATE = "expiry_date";
    public static final String VOUCHER_TYPE_DOMAIN_ID = "voucher_type_domain_id";
    public static final String TRANSACTION_LINE_ID = "transaction_line_id";
    public static final String DISCOUNT_SCHEME_ID = "discount_scheme_id";
    public static final String REDEEMED_DATE = "redeemed_date";
    public static final String REDEEMED_ON_TRANSACTION_PAYMENT_ID = "redeemed_on_trans_payment_id";
    public static final String REDEEMED_POINTS = "redeemed_points";

    //Constants for voucher types
    public static final int VOUCHER_TYPE_STANDARD_VOUCHER = 1020;
    public static final int VOUCHER_TYPE_DISCOUNT_SCHEME_VOUCHER = 1021;
    public static final int VOUCHER_TYPE_LOYALTY_POINTS_VOUCHER = 1022;

    public static final String VOUCHER_BARCODE_PREFIX = "V";
    /**
     * Default validity in months, used when no discount scheme is given. On Firebird it can be
     * replaced by a system option.
     */
    public static final int VOUCHER_NUM_MONTHS_TO_EXPIRY = 6;

    //Constants for redeemed flag
    public static final int REEDEMED_NO = 0;
    public static final int REEDEMED_YES = 1;
    
	/**
	 * Thrown by canRedeem and by the code-and-key getValue. The message is written to be shown as
	 * is, for example "This voucher has no value.".
	 */
	public static class NonRedeemableException extends Exception
	{
		public NonRedeemableException(final String message){
			super(message);
		}
	}
    
    /**
     * The column list and label list match by position, ten entries each. AMOUNT_DEF_CURRENCY is
     * not in the list; this class reads and writes it only through its own SQL.
     */
    public Voucher(final PersistenceManager aPersistenceManager) throws Exception {
		super(aPersistenceManager);
		setTableName(TABLE_NAME);
		setIDGeneratorName(ID_GENERATOR_NAME);
		setColumnList(new String[] {VOUCHER_ID, VOUCHER_CODE, VOUCHER_KEY, EXPIRY_DATE, VOUCHER_TYPE_DOMAIN_ID, TRANSACTION_LINE_ID, DISCOUNT_SCHEME_ID, REDEEMED_DATE, REDEEMED_ON_TRANSACTION_PAYMENT_ID, REDEEMED_POINTS});
		setColumnLabelsList(new String[] {"Voucher Id", "Code", "Key", "Expiry", "Type", "Transaction Line Id", "Discount Scheme Id", "Redeemed Date", "Redeemed On", "Redeemed Points"});
	    setPrimaryKeyColumnName(VOUCHER_ID);
	}
    
    /**
     * Create a Standard Voucher
     */
    public int add(final int aTransactionLineId, final int aDiscountSchemeId ) throws Exception{
    	// Takes the connection from the PersistenceManager. The other defaults come from the
    	// overloads below: no loyalty points, value from the line, generated key, no duplicate
    	// check, no logging.
    	return add(getPersistenceManager().getConnection(), aTransactionLineId, aDiscountSchemeId);
    }
    /**
     * Create a Standard Voucher
     */
    public int add(final Connection aConnection, final int aTransactionLineId, final int aDiscountSchemeId) throws Exception {
    	return add(aConnection, aTransactionLineId, aDiscountSchemeId, 0);
    }
    /**
     * Creates a Loyalty points voucher (if loyaltyPoints > 0), otherwise creates a standard voucher
     */
    public int add(final Connection aConnection, final int aTransactionLineId, final int aDiscountSchemeId, final long aLoyaltyPoints) throws Exception {
    	// A value of -1 tells the full add to read the face value from the transaction line after
    	// the row exists.
    	return add(aConnection, aTransactionLineId, aDiscountSchemeId, aLoyaltyPoints, -1);
   }
    /**
     * Adds a voucher with the specified value (-1 to take the value from the transaction line)
     */
    public int add(final Connection aConnection, final int aTransactionLineId, final int aDiscountSchemeId, final long aLoyaltyPoints, final float aValue) throws Exception {
        return add(aConnection, aTransactionLineId, aDiscountSchemeId, aLoyaltyPoints, aValue, null);
    }
    /**
     * Adds a voucher with the specified value and key (a unique key is generated if none is given)
     */
    public int add(final Connection aConnection, final int aTransactionLineId, final int aDiscountSchemeId, final long aLoyaltyPoints, final float aValue, final String aVoucherKey) throws Exception {
        return  add(aConnection, aTransactionLineId, aDiscountSchemeId, aLoyaltyPoints, aValue, aVoucherKey, false, null);
    }

    /**
     * Returns the new voucher id, or 0 when isReturnIfIdenticalVoucherExists finds a matching
     * unredeemed voucher. The expiry is counted from PersistenceManager's clock, not the JVM
     * clock. The row is inserted with amount 0 and later updated, because getValue finds the price
     * through this voucher's own id.
     */
    public int add(final Connection aConnection, final int aTransactionLineId, final int aDiscountSchemeId, final long aLoyaltyPoints, final float aValue, final String aVoucherKey, final boolean isReturnIfIdenticalVoucherExists, WebSite website) throws Exception {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        int voucherId = 0;

        Calendar expires = new PersistenceCalendar();
        expires.setTime(new Date(PersistenceManager.getTimeInMillis()));

        int voucherType = VOUCHER_TYPE_STANDARD_VOUCHER;

        //Discount scheme vouchers take their validity period from the discount scheme
        if (aDiscountSchemeId > 0){
            voucherType = VOUCHER_TYPE_DISCOUNT_SCHEME_VOUCHER;
            Hashtable discountRow = getPersistenceManager().getDiscountScheme().getRow(aConnection, aDiscountSchemeId);
            // The row from getRow is keyed by alias-qualified column names, so the lookup key is
            // the discount scheme alias, a dot, and voucher_valid_period_months.
            int monthsToExpiry = ((Number)discountRow.get(getPersistenceManager().getDiscountScheme().getAlias() + "." + "voucher_valid_period_months")).intValue();
            // Calendar.add clamps to the end of a shorter month. One month after the 31st of a
            // 31-day month lands on the last day of the next month.
            expires.add(Calendar.MONTH, monthsToExpiry);
        }else{
            //Default voucher is standard voucher type
            if (aLoyaltyPoints > 0) {
                voucherType = VOUCHER_TYPE_LOYALTY_POINTS_VOUCHER;
            }

            //On Firebird the validity period is read from the system options.
            int monthsToExpiry = VOUCHER_NUM_MONTHS_TO_EXPIRY;
            // If the option cannot be read, the stack trace is printed and the six-month default
            // stays in place. Creating the voucher goes on.
            try {
                if (PersistenceManager.isUsingFirebirdDriver(aConnection)){
                    monthsToExpiry = getPersistenceManager().getSystemOption().getValueInt("[ConfigurationOptions, Printer, GiftVoucherOptions, DefaultValidityPeriod]");
                }
            }catch(Exception e){
                e.printStackTrace();
            }

            expires.add(Calendar.MONTH, monthsToExpiry);   //add the validity period onto todays date.
        }

        String uniqueVoucherKeyCode = null;
        // A caller-supplied key is used unchanged; otherwise NextCode supplies one. The key is
        // bound as a parameter in both insert paths.
        if (aVoucherKey != null) {
            uniqueVoucherKeyCode = aVoucherKey;
        } else {
            uniqueVoucherKeyCode = NextCode.getUniqueKeyCode(getPersistenceManager());
        }
        //The Def Currency amount is the same as the unit price of the line.
        //Because the voucher has not had a chance to be redeemed.
        float voucherValueDefCurrency = 0;

        Statement stmt = aConnection.createStatement();
        try
        {
            // Firebird takes the id from the generator first and inserts it explicitly. Other
            // drivers let the database assign the id and read it back through getGeneratedKeys.
            if (PersistenceManager.isUsingFirebirdDriver(aConnection)) {
                String sql = "SELECT gen_id(" + getIDGeneratorName() + ",1) FROM RDB$database";
                ResultSet rs = stmt.executeQuery(sql);
                // If the generator query returns no row, voucherId stays 0. The insert and the
                // later update then use 0.
                if (rs.next()) {
                    voucherId = rs.getInt(1);
                }
                sql = "insert into " + TABLE_NAME
                        + " (" + VOUCHER_ID
                        + ", " + TRANSACTION_LINE_ID
                        + ", " + EXPIRY_DATE
                        + ", " + VOUCHER_TYPE_DOMAIN_ID
                        + ", " + DISCOUNT_SCHEME_ID
                        + ", " + REDEEMED_POINTS
                        + ", " + VOUCHER_KEY
                        + "," + AMOUNT_DEF_CURRENCY + ") ";
                sql += "values ("
                        + voucherId
                        + "," + aTransactionLineId
                        + ", '" + sdf.format(expires.getTime()) + "'"
                        + "," + voucherType
                        + "," + aDiscountSchemeId
                        + ", " + aLoyaltyPoints
                        + ", ?"
                        + "," + NumberHelper.formatNumber(voucherValueDefCurrency) + ")";

                PreparedStatement insertStmt = aConnection.prepareStatement(sql);
                try {
                    insertStmt.setString(1, uniqueVoucherKeyCode);
                    insertStmt.executeUpdate();
                } finally {
                    insertStmt.close();
                }
            } else {
                // The duplicate check runs only on this non-Firebird path. It matches key, amount
                // (compared against aValue), type, line and scheme, and counts a voucher as
                // unredeemed when its redeemed date is null and its payment id is null or 0, which
                // is the state clearRedeem leaves.
                if(isReturnIfIdenticalVoucherExists) {
                    final String sqlCheck = "select 1"
                            + " from " + Voucher.TABLE_NAME
                            + " where " + Voucher.VOUCHER_KEY + " = ?"
                            + " and " + Voucher.AMOUNT_DEF_CURRENCY + " = " + NumberHelper.formatNumber(aValue)
                            + " and " + Voucher.VOUCHER_TYPE_DOMAIN_ID + " = " + voucherType
                            + " and " + Voucher.TRANSACTION_LINE_ID + " = " + aTransactionLineId
                            + " and " + Voucher.DISCOUNT_SCHEME_ID + " = " + aDiscountSchemeId
                            + " and " + Voucher.REDEEMED_DATE + " is null"
                            + " and (" + Voucher.REDEEMED_ON_TRANSACTION_PAYMENT_ID + " is null or "  + Voucher.REDEEMED_ON_TRANSACTION_PAYMENT_ID + " = 0)";

                    if(website != null) {
                        website.writeToLog("Voucher add: sqlCheck: " + sqlCheck);
                    }

                    PreparedStatement checkStmt = aConnection.prepareStatement(sqlCheck);
                    try {
                        checkStmt.setString(1, uniqueVoucherKeyCode);
                        ResultSet rs = checkStmt.executeQuery();
                        if(rs.next()) {
                            if(website != null) {
                                website.writeToLog("Voucher add: FOUND IDENTICAL VOUCHER, EXITING");
                            }
                            // Returning here skips the insert and the code update. The caller gets
                            // 0, not the id of the matching voucher.
                            return 0;
                        }
                    } finally {
                        checkStmt.close();
                    }
                }

                String sql = "insert into " + TABLE_NAME
                        + " (" + TRANSACTION_LINE_ID
                        + ", " + EXPIRY_DATE
                        + ", " + VOUCHER_TYPE_DOMAIN_ID
                        + ", " + DISCOUNT_SCHEME_ID
                        + ", " + REDEEMED_POINTS
                        + ", " + VOUCHER_KEY
                        + "," + AMOUNT_DEF_CURRENCY + ") ";
                sql += "values ("
                        + aTransactionLineId
                        + ", '" + sdf.format(expires.getTime()) + "'"
                        + "," + voucherType
                        + "," + aDiscountSchemeId
                        + ", " + aLoyaltyPoints
                        + ", ?"
                        + "," + NumberHelper.formatNumber(voucherValueDefCurrency) + ")";

                PreparedStatement insertStmt = aConnection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                try {
                    insertStmt.setString(1, uniqueVoucherKeyCode);
                    insertStmt.executeUpdate();
                    ResultSet rs = insertStmt.getGeneratedKeys();
                    // The loop keeps the last generated key. For a one-row insert that is the new
                    // voucher id.
                    while (rs.next()) {
                        voucherId = rs.getInt(1);
                    }
                } finally {
                    insertStmt.close();
                }
            }

            // -1 is the sentinel from the shorter overloads. Any other value, including 0, is
            // stored as given.
            if (aValue == -1) {
                voucherValueDefCurrency = getValue(aConnection, voucherId);
            } else {
                voucherValueDefCurrency = aValue;
            }

            //Generate the Voucher Code here = the number left padded with "V" and zeros to 10 characters
            String voucherBarcode = "" + voucherId;
            String voucherPrefix =  "V0000000000";
            // The prefix is cut so the result is ten characters. For id 42, "42" has length 2, so
            // substring(0, 8) gives "V0000000" and the code is "V000000042". An id of nine digits
            // keeps just the "V".
            voucherBarcode = voucherPrefix.substring(0, 10 - voucherBarcode.length()) + voucherBarcode;

            // The formatted amount has its commas removed by StringHelper.removeChar before it
            // goes into the SQL. Code and amount are written in one statement.
            String sql = "update " + TABLE_NAME
                    + " set " + VOUCHER_CODE + " = '" + voucherBarcode + "'"
                    + ", " + AMOUNT_DEF_CURRENCY + " = " + StringHelper.removeChar(NumberHelper.formatNumber(voucherValueDefCurrency), ',')
                    + " where " + VOUCHER_ID + " = " + voucherId;
            System.out.println(""+sql);

            //Update the voucher row with the amount
            stmt.executeUpdate(sql);
        }finally{
        	if (stmt != null)
        		stmt.close();
        }
        
        return voucherId;
    }

    public boolean canRedeem(final int aVoucherId) throws Exception {
    	return canRedeem(getPersistenceManager().getConnection(), aVoucherId);
    }

    /**
     * Returns true if the specified voucher can be redeemed.
     * Throws NonRedeemableException if the voucher cannot be redeemed.
	 */
	public boolean canRedeem(final Connection aConnection, final int aVoucherId) throws Exception{
		// sdf formats the redeemed timestamp with its time in the message; sdf1 formats the expiry
		// date only.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		SimpleDateFormat sdf1 = new SimpleDateFormat("dd/MM/yyyy");
		Calendar nowCal = new PersistenceCalendar();
        Calendar expiryCal = new PersistenceCalendar();

        // Both calendars start from PersistenceManager's clock. expiryCal is reset to the stored
        // expiry once the row is read.
        Date nowDate = new Date(PersistenceManager.getTimeInMillis());
        nowCal.setTime(nowDate);
        expiryCal.setTime(nowDate);

		Statement stmt = aConnection.createStatement();
		try{
	        stmt.execute("select " + REDEEMED_DATE
					+ ", " + EXPIRY_DATE
					+ ", " + REDEEMED_ON_TRANSACTION_PAYMENT_ID
					+ " from " + TABLE_NAME
					+ " where " + VOUCHER_ID + " = " + aVoucherId);
	
			ResultSet rs = stmt.getResultSet();
			// No row for the id means the voucher is unknown. The caller gets an exception, not
			// false. No path in this method returns false: it returns true or throws.
			if (!rs.next()){
				throw new NonRedeemableException("This voucher has not been issued by this store");
			}else{
				// The same column is read twice. The timestamp keeps the time for the message, and
				// the date is tested for null to decide whether the voucher was redeemed.
				Date redeemedDatetime = rs.getTimestamp(1);
				Date redeemedDate  = rs.getDate(1);
				Date expiryDate = rs.getDate(2);
                // JDBC getInt gives 0 for SQL NULL, so an unredeemed voucher looks up payment id
                // 0.
                int transPaymentId = rs.getInt(3);
				
                //A payment whose highest order tracking type is 100160 can always be redeemed
                Pair pair = getPersistenceManager().getOrderTracking().getHighestTypeForTransPayment(aConnection, transPaymentId);
                // This check comes before the expiry and redeemed checks. A match returns true
                // even for an expired or already redeemed voucher.
                if (pair != null && pair.get(0) != null && ((Integer)pair.get(0)).intValue() == OrderTracking.TYPE_CANCELLED){
                    return true;
                }
				//Note: when checking dates, we want to include today even if the time componemt is slighlty behind the expiry date time.
				//So we need to roll back the time to 00:00 so we dont clash.
				expiryCal.setTime(expiryDate);
		        expiryCal.set(Calendar.HOUR_OF_DAY, 0);
		        expiryCal.set(Calendar.MINUTE, 0);
		        expiryCal.set(Calendar.SECOND, 0);
		        expiryCal.set(Calendar.MILLISECOND, 0);
		
		        nowCal.set(Calendar.HOUR_OF_DAY, 0);
		        nowCal.set(Calendar.MINUTE, 0);
		        nowCal.set(Calendar.SECOND, 0);
		        nowCal.set(Calendar.MILLISECOND, 0);
		
                // Both sides are at midnight, so a voucher expiring today passes all day and fails
                // from the next day on. Expiry is checked before redemption, so a voucher that is
                // both expired and redeemed reports the expiry.
                if (expiryCal.getTimeInMillis() < nowCal.getTimeInMillis()){
                    throw new NonRedeemableException("This voucher expired on " + sdf1.format(expiryCal.getTimeInMillis()));
                }else if (redeemedDate != null){
                    throw new NonRedeemableException("This voucher has already been used. It was redeemed on " + sdf.format(redeemedDatetime));
                }
	        }
		}catch(Exception e){
			throw e;
		}finally{
        	if (stmt != null)
        		stmt.close();
        }
		return true;
	}

    public float getValue(final int aVoucherId) throws SQLException{
        return getValue(getPersistenceManager().getConnection(), aVoucherId);
    }

    /**
	 * Gets the face value for the specified voucher.
	 * 
	 * This is done by looking at the unit price of the transaction line recorded against the voucher,
	 * converted back into the default currency. 
	 */
	public float getValue(final Connection aConnection, final int aVoucherId) throws SQLException{
		Statement stmt = aConnection.createStatement();
		try{
			stmt.execute("select tl.unit_price"
					+ ", t.exchange_rate"
					+ " from " + TABLE_NAME + " v"
					+ ", transaction_line tl"
					+ ", transaction_hdr t"
					+ " where v." + TRANSACTION_LINE_ID + " = tl.transaction_line_id"
					+ " and t.transaction_id = tl.transaction_id"
					+ " and v." + VOUCHER_ID + " = " + aVoucherId);
			
			ResultSet rs = stmt.getResultSet();
			if (!rs.next()){
				return 0;
			}else{
				// The unit price is rounded to two places first. The quotient is then rounded
				// again. For example, 25.00 at exchange rate 1.25 gives 20.00 in the default
				// currency.
				BigDecimal payment = new BigDecimal(rs.getFloat(1));
				payment = payment.setScale(2, BigDecimal.ROUND_HALF_EVEN);
				float exchangeRate = rs.getFloat(2);
				
				//Work out value in def currency.
				payment = new BigDecimal(payment.doubleValue() / exchangeRate);
				payment = payment.setScale(2, BigDecimal.ROUND_HALF_EVEN);
                return payment.floatValue();
			}
		}finally{
        	if (stmt != null)
        		stmt.close();
        }
	}
	
	/**
	 * Updates the specified voucher to indicated that it has been redeemed.
	 */
	public void update(final int aVoucherId, final int aTransPaymentId, final Date aDateToday) throws SQLException{
		update(getPersistenceManager().getConnection(), aVoucherId, aTransPaymentId, aDateToday);
	}
	/**
	 * Updates the specified voucher to indicated that it has been redeemed.
	 */
	public void update(final Connection aConnection, final int aVoucherId, final int aTransPaymentId, final Date aDateToday) throws SQLException{
		// Id 0 is treated as no voucher, so the call does nothing. getVoucherId returns 0 when no
		// voucher was redeemed on a payment.
		if (aVoucherId == 0)
			return;
		
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The date is written with its time. canRedeem later shows that time in its "already been
        // used" message.
        String today = sdf.format(aDateToday);



		Statement stmt = aConnection.createStatement();
		try{
	        String sql = "update " + TABLE_NAME
					+ " set " + REDEEMED_DATE + " = '" + today + "'"
					+ ", " + REDEEMED_ON_TRANSACTION_PAYMENT_ID + " = " + aTransPaymentId
					+ " where " + VOUCHER_ID + " = " + aVoucherId;
	        stmt.executeUpdate(sql);
		}finally{
        	if (stmt != null)
        		stmt.close();
        }
	}

	/**
	 * Clears the specified voucher to indicated that it has NOT been redeemed.
	 */
	public void clearRedeem(final Connection aConnection, final int aVoucherId) throws SQLException{
		Statement stmt = aConnection.createStatement();
		try{
	        String sql = "update " + TABLE_NAME
					+ " set " + REDEEMED_DATE + " = null"
					+ ", " + REDEEMED_ON_TRANSACTION_PAYMENT_ID + " = 0"
					+ " where " + VOUCHER_ID + " = " + aVoucherId;
	        stmt.executeUpdate(sql);
		}finally{
        	if (stmt != null)
        		stmt.close();
        }
	}

    /**
     * returns the voucher code (bar code) for this voucher. 
     */
    public String getVoucherCode(final int aVoucherId)
    {
    	// String concatenation turns a null column value into the text "null", not an empty
    	// string.
    	return ""+getColumnIgnoreExceptions(aVoucherId, VOUCHER_CODE);
	}

    /**
     * returns the voucher code (bar code) for this voucher. 
     */
    public String getVoucherCode(final Connection aConnection, final int aVoucherId)
    {
    	return ""+getColumnIgnoreExceptions(aConnection, aVoucherId, VOUCHER_CODE);
	}
    
    /**
     * returns the expiry date for this voucher. 
     */
    public Date getExpiryDate(final int aVoucherId)
    {
    	// Returns null when the column is null or the lookup gives nothing; otherwise the value is
    	// cast to Date.
    	Object obj = getColumnIgnoreExceptions(aVoucherId, EXPIRY_DATE);
    	if (obj != null)
    		return (Date)obj;
    	return null;
	}
    
    /**
     * returns the key for this voucher. 
     */
    public String getVoucherKey(final int aVoucherId)
    {
    	Object obj = getColumnIgnoreExceptions(aVoucherId, VOUCHER_KEY);
    	if (obj != null)
    		return (String)obj;
    	return null;
	}
    
    /**
     * returns the key for this voucher. 
     */
    public String getVoucherKey(final Connection aConnection, final int aVoucherId)
    {
    	Object obj = getColumnIgnoreExceptions(aConnection, aVoucherId, VOUCHER_KEY);
    	if (obj != null)
    		return (String)obj;
    	return null;
	}
    
    /**
     * returns the voucher id if the voucher was redeemed on the specified trans ayment id
     * otherwise returns 0
     */
    public int getVoucherId(final int aTransactionPaymentId)
    {
    	// Looks up the voucher by the payment it was redeemed on, not by voucher id. A missing row
    	// gives 0.
    	Object obj = getColumnIgnoreExceptions(REDEEMED_ON_TRANSACTION_PAYMENT_ID, aTransactionPaymentId, VOUCHER_ID);
    	if (obj != null)
    		return ((Integer)obj).intValue();
    	
    	return 0;
	}
	
	/**
	 * Checks that specified code and key pair exists as a voucher.
	 * Returns the voucher id and the voucher value associated with this code and key.
	 */
	public Pair getValue(final Connection pConn, final String pVoucherCode, final String pVoucherKey) throws Exception{
		// Missing input gives the same "cannot be found" message as a code and key that do not
		// match any row.
		if (pVoucherCode == null || pVoucherKey == null)
			throw new NonRedeemableException("Voucher cannot be found.");
		
		int voucherId = 0;
	 	float voucherValue = 0;
	 	
	 	PreparedStatement stmt = pConn.prepareStatement("select " + Voucher.VOUCHER_ID
				+ ", " + Voucher.AMOUNT_DEF_CURRENCY
				+ " from " + Voucher.TABLE_NAME
				+ " where " + Voucher.VOUCHER_CODE + " = ?"
				+ " and " + Voucher.VOUCHER_KEY + " = ?"
			);
	 	try{
	 		// Both values are upper-cased before matching. This fits the generated codes, which
	 		// start with an upper-case "V".
	 		stmt.setString(1, pVoucherCode.toUpperCase());
	 		stmt.setString(2, pVoucherKey.toUpperCase());
	 		ResultSet rs = stmt.executeQuery();

	 		// Only the first matching row is read. An id of 0 left from no match is caught by the
	 		// check below.
	 		if (rs.next()){
	 			voucherId = rs.getInt(1);
	 			voucherValue = rs.getFloat(2);
	 		}
	 	}finally{
	 		stmt.close();
	 	}
		
		if (voucherId <= 0)
			throw new NonRedeemableException("Voucher cannot be found.");
		
		// The stored amount must be positive. A voucher still holding the 0 written at insert,
		// before its update ran, is refused here.
		if (voucherValue <= 0)
			throw new NonRedeemableException("This voucher has no value.");
		
        //Voucher can be redeemed if the vocuher has not expired, hasnt already been redeemed and its amount is positive
		canRedeem(pConn, voucherId);
		
		// The value comes back as a BigDecimal built from the float, paired with the id as an
		// Integer.
		return new Pair(new Integer(voucherId), new BigDecimal(voucherValue));
	}
	
	/**
	 * Updates the trans_line_id field on the specified voucher.
	 */
	public void updateTransLineId(final Connection pConn, final int pVoucherId, final int pTransLineId) throws SQLException
	{
		Statement stmt = pConn.createStatement();
		try
		{
	        String sql = "update " + Voucher.TABLE_NAME
					+ " set " + Voucher.TRANSACTION_LINE_ID + " = " + pTransLineId
					+ " where " + Voucher.VOUCHER_ID + " = " + pVoucherId;
	        stmt.executeUpdate(sql);
		}finally{
        	if (stmt != null)
        		stmt.close();
        }
	}

	/**
	 * Returns the voucher code associated with the specified voucher key.
	 * 
	 * If the voucher key is not found, then a blank code is returned.
	 */
	public String getVoucherCodeForKey(final Connection pConn, final String pVoucherKey) throws SQLException
	{
		String voucherCode = "";
		Statement stmt = pConn.createStatement();
		try
		{
			// Only keys of letters and digits are queried. Any other key, including an empty one,
			// returns "" without touching the database. A null key throws NullPointerException.
			if (pVoucherKey.matches("[a-zA-Z0-9]+"))
			{
                String sql = "select " + Voucher.VOUCHER_CODE
                        + " from " + Voucher.TABLE_NAME
                        + " where " + Voucher.VOUCHER_KEY + " = '" + pVoucherKey + "'"
                        + " order by " + Voucher.REDEEMED_ON_TRANSACTION_PAYMENT_ID + " asc";

                ResultSet rs = stmt.executeQuery(sql);
                if (rs.next())
                    voucherCode = rs.getString(1);
			}
		}finally{
        	if (stmt != null)
        		stmt.close();
        }
		
		return voucherCode;
	}
}
