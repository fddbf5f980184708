/*
 * Maps the transaction_payment table and provides the reads and writes used for a transaction's
 * payments. The static add method inserts or updates rows, choosing between database-assigned keys
 * and a Firebird generator by driver. It also keeps a companion row in transaction_payment_desc,
 * holding the card type description under the same payment id. The instance and short static
 * overloads of add pass a zero id, so they always insert. The read helpers look up payment types,
 * due amounts, descriptions and the currencies tendered over a date range, while
 * saveTillCorrection writes through the base class save instead.
 */
package co.obvanex.persistence;

import co.obvanex.model.datanavigation.Criteria;
import co.obvanex.model.datanavigation.CriteriaElementDatetime;
import co.obvanex.model.datanavigation.QuerySet;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.persistence.utils.PersistenceCalendar;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class TransactionPayment extends AbstractPersistenceObject {


	public static final String TABLE_NAME = "transaction_payment";	
	public static final String ID_GENERATOR_NAME = "gen_transaction_payment_id";
	
	public static final String TRANSACTION_PAYMENT_ID = "transaction_payment_id";
	public static final String TRANSACTION_ID = "transaction_id";
	public static final String PAYMENT_DATE = "payment_date";
	public static final String PAYMENT_TYPE_ID = "payment_type_id";
	public static final String AMOUNT_TENDERED = "amount_tendered";
	public static final String VAT = "vat";
	public static final String AMOUNT_DUE = "amount_due";
	public static final String AMOUNT_DUE_CURRENCY_ID = "amount_due_currency_id";
	public static final String AMOUNT_DUE_EXCHANGE_RATE = "amount_due_exchange_rate";
	public static final String CURRENCY_AMOUNT_TENDERED = "currency_amount_tendered";
	public static final String CURRENCY_AMOUNT_TENDERED_CURRENCY_ID = "currency_amount_tendered_cur_id";
	public static final String CURRENCY_AMOUNT_TENDERED_EXCHANGE_RATE = "currency_amount_tendered_exrate";
	public static final String TILL_ID = "till_id";
	
	public TransactionPayment(PersistenceManager persistenceManager) throws Exception {
        super(persistenceManager);
        setTableName(TABLE_NAME);
        setIDGeneratorName(ID_GENERATOR_NAME);
        setColumnList(new String[] { TRANSACTION_PAYMENT_ID, 
        		TRANSACTION_ID, 
        		PAYMENT_TYPE_ID, 
        		AMOUNT_TENDERED, 
        		VAT, 
        		AMOUNT_DUE, 
        		AMOUNT_DUE_CURRENCY_ID, 
        		AMOUNT_DUE_EXCHANGE_RATE, 
        		CURRENCY_AMOUNT_TENDERED_CURRENCY_ID, 
        		CURRENCY_AMOUNT_TENDERED, 
        		CURRENCY_AMOUNT_TENDERED_EXCHANGE_RATE,
        		PAYMENT_DATE,
        		TILL_ID
        });
        setColumnLabelsList(new String[] { "Transaction Payment Id", "Transaction Id", "Type", "Amount Tendederd", "VAT", "Amount Due", "Amount Due Currrency", "Amount Due Exchange Rate", "Currency Amount Entered Currency", "Currency Amount Entered", "Currency Amount Entered Exchange Rate", "Payment Date", "Till" });
        setPrimaryKeyColumnName(TRANSACTION_PAYMENT_ID);
    }
	
	
	
	/**
	 * Deletes every payment row for the transaction in one statement. Rows in
	 * transaction_payment_desc for those payments are not removed here.
	 */
	public void deleteForTransaction(int transactionId) throws Exception {
		Statement stmt = getPersistenceManager().getConnection().createStatement();
		try {
			String sql = "delete from "+TABLE_NAME+" where "+TRANSACTION_ID+" = "+transactionId;
			stmt.executeUpdate(sql);
		} finally {
			if(stmt != null) {
				stmt.close();
			}
		}
	}
	
	/**
	 * Uses the persistence manager's connection; the id and date handling are those of the full
	 * static add.
	 */
	public int add( 
		int transactionId,
		int paymentTypeId,
		float amountTendered,
		float amountDue,
		int amountDueCurrencyId,
		double amountDueExchangeRate,
		float currencyAmountTendered,
		int currencyAmountTenderedCurrencyId,
		double currencyAmountTenderedExchangeRate,
		float vat,
		int tillId
	) throws Exception {
		return add(getPersistenceManager().getConnection(), transactionId, paymentTypeId, amountTendered, amountDue, amountDueCurrencyId,
				amountDueExchangeRate, currencyAmountTendered, currencyAmountTenderedCurrencyId, currencyAmountTenderedExchangeRate,
				vat, tillId);
	}
	
	public static int add( 
			Connection conn,
			int transactionId,
			int paymentTypeId,
			float amountTendered,
			float amountDue,
			int amountDueCurrencyId,
			double amountDueExchangeRate,
			float currencyAmountTendered,
			int currencyAmountTenderedCurrencyId,
			double currencyAmountTenderedExchangeRate,
			float vat,
			int tillId
		) throws Exception {
			// Passing 0 as the payment id makes the full add insert. Passing null for the date and
			// description lets add fill in the date and store the description as an empty string.
			return add(conn, 0, transactionId, null, paymentTypeId, amountTendered, amountDue, amountDueCurrencyId,
					amountDueExchangeRate, currencyAmountTendered, currencyAmountTenderedCurrencyId, currencyAmountTenderedExchangeRate,
					vat, tillId, null);
		}
	
	
	/**
	 * With transactionPaymentId 0 a new row is inserted and its key returned; any other value
	 * updates that row and returns the same id. Payment date and till id are written only on
	 * insert, so an update leaves both unchanged. The description is written by a separate
	 * statement inside its own try, so a failure there does not undo or stop the payment write.
	 */
	public static int add( 
		Connection conn,
		int transactionPaymentId, 
		int transactionId,
		Date paymentDate,
		int paymentTypeId,
		float amountTendered,
		float amountDue,
		int amountDueCurrencyId,
		double amountDueExchangeRate,
		float currencyAmountTendered,
		int currencyAmountTenderedCurrencyId,
		double currencyAmountTenderedExchangeRate,
		float vat,
		int tillId,
		String cardTypeDescription
	) throws Exception {

		Statement stmt = conn.createStatement();
		PreparedStatement pstmt = null;
		int newId = 0;
		try {
			if(transactionPaymentId == 0) {
				// Seconds resolution, so any milliseconds in paymentDate are dropped from the
				// stored text.
				SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String today = "";
					
				if(!PersistenceManager.isUsingFirebirdDriver(conn)) {
					if(paymentDate == null) {
						paymentDate = new Date();
					}
					today = sdf.format(paymentDate);
					// Only this path sets updated_on and created_on, using the database's now();
					// the Firebird insert leaves them out.
					String sql = "insert into "+TABLE_NAME+" ("+
							TRANSACTION_ID+","+
							PAYMENT_DATE+","+
							PAYMENT_TYPE_ID+","+
							AMOUNT_TENDERED+","+
							AMOUNT_DUE+","+
							AMOUNT_DUE_CURRENCY_ID+","+
							AMOUNT_DUE_EXCHANGE_RATE+","+
							CURRENCY_AMOUNT_TENDERED_CURRENCY_ID+","+
							CURRENCY_AMOUNT_TENDERED+","+
							CURRENCY_AMOUNT_TENDERED_EXCHANGE_RATE+","+
							VAT+","+
							TILL_ID+", updated_on, created_on) ";
					sql += "values ("+
							transactionId+",'"+
							today+"',"+
							paymentTypeId+","+
							amountTendered+","+
							amountDue+","+
							amountDueCurrencyId+","+
							amountDueExchangeRate+","+
							currencyAmountTenderedCurrencyId+","+
							currencyAmountTendered+","+
							currencyAmountTenderedExchangeRate+","+
							vat+","+
							tillId+", now(), now())";
					// Reads back the key the database assigned; if several are returned, the last
					// one is kept.
					stmt.executeUpdate(sql,Statement.RETURN_GENERATED_KEYS);
					ResultSet rs1 = stmt.getGeneratedKeys();
	
					while(rs1.next()) {
						newId = rs1.getInt(1);
					}
					try {
					// The description row shares the payment's key, so it can be written only once
					// newId is known.
					sql = "insert into transaction_payment_desc (transaction_payment_id, description) ";
					sql += "values ("+
							newId+",?)";
					System.out.println(sql);
					// A null description is stored as an empty string, as on the Firebird path.
					executeDescriptionUpdate(conn, sql, cardTypeDescription == null ? "" : cardTypeDescription);
					}catch (Exception ee) {
					}
					
				} else {
					boolean test = false;
					Date now = new PersistenceCalendar().getTime();
					if(test) {
						if(paymentDate == null) {
							paymentDate = now;
						}
						
					} else {
						// A missing date comes from PersistenceManager.getTimeInMillis rather than
						// the local clock used on the other path.
						if(paymentDate == null) {
							paymentDate = new Date(PersistenceManager.getTimeInMillis());
						}
					}
					
					today = sdf.format(paymentDate);
					// The key is drawn first so it can be written explicitly and reused for the
					// description row.
					String sql = "SELECT gen_id("+ID_GENERATOR_NAME+",1) FROM RDB$database";
				
					ResultSet rs = stmt.executeQuery(sql);
					if(rs.next()){
						newId = rs.getInt(1);
					}
					sql = "insert into "+TABLE_NAME+" ("+TRANSACTION_PAYMENT_ID+","+TRANSACTION_ID+","+PAYMENT_DATE+","+PAYMENT_TYPE_ID+","+AMOUNT_TENDERED+","+AMOUNT_DUE+","+AMOUNT_DUE_CURRENCY_ID+","+AMOUNT_DUE_EXCHANGE_RATE+","+CURRENCY_AMOUNT_TENDERED_CURRENCY_ID+","+
					CURRENCY_AMOUNT_TENDERED+","+CURRENCY_AMOUNT_TENDERED_EXCHANGE_RATE+","+VAT+","+TILL_ID+") ";
					sql += "values ("+newId+","+transactionId+",'"+today+"',"+paymentTypeId+","+amountTendered+","+amountDue+","+amountDueCurrencyId+","+amountDueExchangeRate+","+
							currencyAmountTenderedCurrencyId+","+currencyAmountTendered+","+currencyAmountTenderedExchangeRate+","+vat+","+tillId+")";
					if(!test) {
						stmt.executeUpdate(sql);
					} else {
						pstmt = conn.prepareStatement(sql);
						pstmt.setDate(1,new java.sql.Date(now.getTime()));
					 pstmt.executeUpdate();
					}
					try {
						sql = "insert into transaction_payment_desc (transaction_payment_id, description) ";
						sql += "values ("+
								newId+",?)";
						executeDescriptionUpdate(conn, sql, cardTypeDescription == null ? "" : cardTypeDescription);
						}catch (Exception ee) {
							ee.printStackTrace();
						}
					
				}
			} else {
				// If no row has this id, the update changes nothing and the id is still returned.
				String sql = "update "+TABLE_NAME+" set "+TRANSACTION_ID+"="+transactionId+","+
		        PAYMENT_TYPE_ID+"="+paymentTypeId+","+
		        AMOUNT_TENDERED+"="+amountTendered+","+
		        AMOUNT_DUE+"="+amountDue+","+
		        AMOUNT_DUE_CURRENCY_ID+"="+amountDueCurrencyId+","+
		        AMOUNT_DUE_EXCHANGE_RATE+"="+amountDueExchangeRate+","+
		        CURRENCY_AMOUNT_TENDERED_CURRENCY_ID+"="+currencyAmountTenderedCurrencyId+","+
		        CURRENCY_AMOUNT_TENDERED+"="+currencyAmountTendered+","+
		        CURRENCY_AMOUNT_TENDERED_EXCHANGE_RATE+"="+currencyAmountTenderedExchangeRate+","+
		        VAT+"="+vat;
		        
		        sql += " where "+TRANSACTION_PAYMENT_ID+" = "+transactionPaymentId;
			    stmt.executeUpdate(sql);
			    newId = transactionPaymentId;
			    
			    try {
					// This updates rather than inserts, so a payment without a
					// transaction_payment_desc row does not gain one here.
					sql = "update transaction_payment_desc set description = ? ";
					sql += " where transaction_payment_id = "+transactionPaymentId;
					System.out.println("Transaction Payment: "+sql);
					executeDescriptionUpdate(conn, sql, cardTypeDescription == null ? "" : cardTypeDescription);
			    }catch (Exception ee) {
			    	ee.printStackTrace();
				}
			}
		} finally {
			if(stmt != null) {
				stmt.close();
			}
			if(pstmt != null) {
				pstmt.close();
			}
		}
		return newId;
	}
	
	// Runs an update whose only parameter is the payment description
	private static void executeDescriptionUpdate(Connection conn, String sql, String description) throws SQLException {
		PreparedStatement descStmt = conn.prepareStatement(sql);
		try {
			descStmt.setString(1, description);
			descStmt.executeUpdate();
		} finally {
			descStmt.close();
		}
	}
	
	/**
	 * Collects the distinct tendered-currency ids of payments whose created_on lies between
	 * fromDate and toDate inclusive, sorted ascending. The two foreign columns join each payment
	 * to its transaction by transaction_id. Each row comes back as a Hashtable keyed by table
	 * alias plus column name.
	 */
	public Vector getCurrenciesUsed(Date fromDate, Date toDate) throws Exception {
		Vector currencies = new Vector();

        Criteria transPayments = new Criteria();
        transPayments.addElement(new CriteriaElementDatetime(persistenceManager.getTransactionPayment(),"created_on",">=",fromDate));
        transPayments.addElement(new CriteriaElementDatetime(persistenceManager.getTransactionPayment(),"created_on","<=",toDate));

        QuerySet transPaymentSumQuery = new QuerySet(persistenceManager.getTransactionPayment());

        //Add foreign table columns
        transPaymentSumQuery.addForeignColumn(
        		persistenceManager.getTransactionPayment(), 
        		TRANSACTION_ID,
        		persistenceManager.getTransaction(),
        		TRANSACTION_ID,
        		"transaction_date",
    			false);
        transPaymentSumQuery.addForeignColumn(
        		persistenceManager.getTransactionPayment(), 
        		TRANSACTION_ID,
        		persistenceManager.getTransaction(),
        		TRANSACTION_ID,
        		TRANSACTION_ID,
    			false);
        
        Vector transactionPaymentSum = 
            transPaymentSumQuery.getRows(transPayments.getSQLWhereClause());
        
        for(int tpsRow=0;tpsRow<transactionPaymentSum.size();tpsRow++) {
        	Hashtable transactionPaymentRow = (Hashtable)transactionPaymentSum.get(tpsRow);
        	Integer currencyId = (Integer)transactionPaymentRow.get(persistenceManager.getTransactionPayment().getAlias()+"."+CURRENCY_AMOUNT_TENDERED_CURRENCY_ID);
        	// The contains check makes the vector behave as a set. For example, currencies 2, 1, 2
        	// collect as 2, 1, which the sort below turns into 1, 2.
        	if(!currencies.contains(currencyId)) {
        		currencies.add(currencyId);
        	}
        }
        
        Collections.sort(currencies);
		
        return currencies;
	}
	
	/**
	 * Builds a column-to-value map and hands it to the base class save. Due amount and VAT are
	 * zero, and one currency and rate fill both the due and the tendered fields.
	 * amountTenderedDefaultCurrency goes to amount_tendered, while amountTendered goes to
	 * currency_amount_tendered.
	 */
	public void saveTillCorrection(
		int transactionId, 
		int paymentTypeId,
		Integer currencyId,
		Double exchangeRate,
		Float amountTenderedDefaultCurrency,
		Float amountTendered,
		Timestamp correctionDate,
		int tillId) throws SQLException {
			Hashtable saveRow = new Hashtable();
			saveRow.put(TRANSACTION_ID,new Integer(transactionId));
			saveRow.put(PAYMENT_TYPE_ID,new Integer(paymentTypeId));
			saveRow.put(AMOUNT_TENDERED,amountTenderedDefaultCurrency);
			saveRow.put(AMOUNT_DUE,new Float(0));
			saveRow.put(AMOUNT_DUE_CURRENCY_ID,currencyId);
			saveRow.put(AMOUNT_DUE_EXCHANGE_RATE,exchangeRate);
			saveRow.put(CURRENCY_AMOUNT_TENDERED,amountTendered);
			saveRow.put(CURRENCY_AMOUNT_TENDERED_CURRENCY_ID,currencyId);
			saveRow.put(CURRENCY_AMOUNT_TENDERED_EXCHANGE_RATE,exchangeRate);
			saveRow.put(TILL_ID,new Integer(tillId));
			// The timestamp is wrapped in single quotes as a ready SQL literal, while the other
			// values are passed as number objects.
			saveRow.put(PAYMENT_DATE,"'"+correctionDate+"'");
			saveRow.put(VAT,new Float(0));
			save(saveRow);
		}
	
	/**
	 * Returns the stored description, or null when there is no row for the id or the query throws
	 * an SQLException.
	 */
	public static String getCardDescription(Connection conn, int transactionPaymentId) {
		Statement stmt = null; 
		String desc = null;
		try {
			String sql = "select tpd.description from transaction_payment_desc tpd where "+
					"tpd.transaction_payment_id = "+transactionPaymentId;
			System.out.println(sql);
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			if(rs.next()) {
				desc = rs.getString(1);
			}
		} catch (SQLException e) {
			desc = null;
		}finally {
			try {
				if(stmt != null) {
					stmt.close();
					stmt = null;
				}
			}catch (SQLException e1) {
			}
		}
		return desc;
	}
	
	/**
	 * Lists the payment type of every payment on the transaction, one entry per payment, so
	 * repeated types appear more than once. An SQLException is logged and the entries read so far
	 * are returned.
	 */
	public Vector<Integer> getPaymentType(int transactionId){
		Vector<Integer> paymentTypeVec = new Vector<Integer>();
		Statement stmt = null;
		ResultSet rs = null;
		String sql = " select payment_type_id  from transaction_payment tp "+
		" where transaction_id="+transactionId;		
		try {
			stmt = getPersistenceManager().getConnection().createStatement();
			rs = stmt.executeQuery(sql);
			while(rs.next()) {
				paymentTypeVec.add(rs.getInt(1));
			}
		} catch (SQLException e) {
			ExceptionManager.writeToErrorLog(e);
		}finally {
			try {
				if(stmt != null) {
					stmt.close();
					stmt = null;
				}
			}catch (SQLException e1) {
			}
		}
		return paymentTypeVec;
	}
	/**
	 * True as soon as any payment of the transaction has the on-account type; false when it has no
	 * payments.
	 */
	public boolean isPaymentOnAccount(int transaction_id) {
		Vector<Integer> paymentTypeVec = getPaymentType(transaction_id);
		if(paymentTypeVec!=null && paymentTypeVec.size()>0 ) {
			for(Integer paymentType:paymentTypeVec) {
				if(paymentType==PaymentType.PAYMENT_TYPE_ON_ACCOUNT) {
					return true;
				}
			}
		}
		return false;
		
	}
	/**
	 * True when at least one payment row was read; a query failure before the first row gives
	 * false.
	 */
	public boolean isPaymentExists(int transactionId) {
		Vector<Integer> paymentTypeVec = getPaymentType(transactionId);
		if(paymentTypeVec.size()>0) return true;
		else return false;
	}
	/**
	 * True as soon as one payment of the transaction has a due amount of exactly zero. It is false
	 * when there are no payments or every due amount is non-zero; for example, dues of 5.0 and 0.0
	 * give true.
	 */
	public boolean isTransactionComplete(int transactionId) {
		Vector<Double> amountDueVec = new Vector<Double>();
		Statement stmt = null;
		ResultSet rs = null;
		String sql = " select amount_due  from transaction_payment tp "+
		" where transaction_id="+transactionId;		
		try {
			stmt = getPersistenceManager().getConnection().createStatement();
			rs = stmt.executeQuery(sql);
			while(rs.next()) {
				// amount_due is read as a double, so a stored 0.75 does not count as zero in
				// the check below.
				amountDueVec.add(rs.getDouble(1));
			}
		} catch (SQLException e) {
			ExceptionManager.writeToErrorLog(e);
		}finally {
			try {
				if(stmt != null) {
					stmt.close();
					stmt = null;
				}
			}catch (SQLException e1) {
			}
		}
		if(amountDueVec!=null && amountDueVec.size()>0 ) {
			for(Double amountDue:amountDueVec) {
				if(amountDue==0) {
					return true;
				}
			}
		}
		return false;
	}
}
