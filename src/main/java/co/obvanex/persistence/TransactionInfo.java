/*
 * Records payment gateway details for a transaction in transaction_info and reads them back by the
 * gateway's transaction id. saveSagePayKeys inserts the row with transaction_completed 0, and
 * updateSagePayKeysAsPaymentCompleted later sets it to 1. getSavedTransactionIdAndSecurityKey
 * returns the stored values plus the card holder's name in a map. All three take a connection from
 * the WebSite and write their SQL and errors to its log. Only the save rethrows errors; the other
 * two log them and carry on.
 */
package co.obvanex.persistence;

import co.obvanex.model.utils.helpers.NumberHelper;
import co.obvanex.model.website.WebSite;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;

public class TransactionInfo extends AbstractPersistenceObject {
	private static final long serialVersionUID = 1256007769404405376L;
	public static final String TABLE_NAME = "transaction_info";
	public static final String ID_GENERATOR_NAME = "gen_transaction_info_id";

	public static final String TRANSACTION_INFO_ID = "transaction_info_id";
	public static final String TRANSACTION_ID = "transaction_id";
	public static final String PAYMENT_GATEWAY_TXN_ID = "payment_gateway_txn_id";
	public static final String PAYMENT_GATEWAY_SECURITY_KEY = "payment_gateway_security_key";
	public static final String TRANSACTION_COMPLETED = "transaction_completed";
	public static final String PRIMARY_EMAIL_ADDRESS = "primary_email_address";
	public static final String BASKET_DESCRIPTION = "basket_description";
	public static final String BASKET_TOTAL = "basket_total";
	
	public TransactionInfo(PersistenceManager persistenceManager)throws Exception{
		super(persistenceManager);
		setTableName(TABLE_NAME);
		setIDGeneratorName(ID_GENERATOR_NAME);
		// Only five columns are registered with the base class. Email, basket description, basket
		// total and num_payment_attempts are written and read only by the SQL in the static
		// methods.
		setColumnList(new String[]{
			TRANSACTION_INFO_ID,
			TRANSACTION_ID,
			PAYMENT_GATEWAY_TXN_ID,
			PAYMENT_GATEWAY_SECURITY_KEY,
			TRANSACTION_COMPLETED
		});
		setColumnLabelsList(new String[]{
			"Transaction Info Id", 
			"Transaction Id", 
			"Payment Gateway Txn Id", 
			"Payment Gateway Security Key",
			"Transaction Completed",
		});
		setPrimaryKeyColumnName(TRANSACTION_INFO_ID);
	}
	
	public static void saveSagePayKeys(co.obvanex.model.website.WebSite website, int transactionId, String txnId, String securityKey, String email, String basketDescription, float basketTotal) throws Exception {
		// Defaults the attempt count to 0.
		saveSagePayKeys(website, transactionId, txnId, securityKey, email, basketDescription, basketTotal, 0);
	}

	public static void saveSagePayKeys(co.obvanex.model.website.WebSite website, int transactionId, String txnId, String securityKey, String email, String basketDescription, float basketTotal, int attempts) throws Exception {
		// text values are bound as parameters, so the logged sql holds no security key
		String sql = "insert into transaction_info (transaction_id, payment_gateway_txn_id, payment_gateway_security_key,primary_email_address,basket_description,basket_total,transaction_completed,num_payment_attempts) values ("+transactionId+",?,?,?,?,"+NumberHelper.roundMonetaryValue(basketTotal)+",0,"+attempts+")";
		website.writeToLog("TransactionInfo.saveSagePayKeys: sql: "+sql);
		
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			// Each call takes a pooled connection, commits on success, rolls back on failure and
			// always releases it. An error is logged and thrown to the caller.
			conn = website.getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, txnId);
			stmt.setString(2, securityKey);
			stmt.setString(3, email);
			stmt.setString(4, basketDescription);
			stmt.executeUpdate();
			conn.commit();
		} catch(Exception e) {
			// If getConnection failed, conn is null and the NullPointerException from rollback is
			// swallowed here, so the original error is still logged and rethrown.
			try{conn.rollback();}catch(Exception e1){}
			website.writeToLog(e);
			throw e;
		} finally {
			if (stmt != null) {
				try {stmt.close();} catch(Exception e1) {website.writeToLog(e1);}
			}
			if (conn != null) {website.releaseConnection(conn);}
		}
	}

	public static void updateSagePayKeysAsPaymentCompleted(co.obvanex.model.website.WebSite website, int transactionId) {
		// Marks every row for the transaction; with no row nothing changes and no error arises.
		String sql = "update transaction_info set transaction_completed = 1 where transaction_id = "+transactionId;
		website.writeToLog("TransactionInfo.updateSagePayKeysAsPaymentCompleted: sql: "+sql);
		
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = website.getConnection();
			stmt = conn.createStatement();
			stmt.executeUpdate(sql);
			conn.commit();
		} catch(Exception e) {
			try{conn.rollback();}catch(Exception e1){}
			// Errors are logged but not thrown, so the caller cannot tell whether the flag was
			// set.
			website.writeToLog(e);
		} finally {
			if (stmt != null) {
				try {stmt.close();} catch(Exception e1) {website.writeToLog(e1);}
			}
			if (conn != null) {website.releaseConnection(conn);}
		}
	}

	/**
	 * With no matching row the map holds transaction_id 0, empty strings and a basket_total of
	 * 0.0. If the query fails before the puts, the map comes back empty.
	 */
	public static Hashtable<String, Object> getSavedTransactionIdAndSecurityKey(co.obvanex.model.website.WebSite website, String txnId) {
		Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
		int transactionId = 0;
		String securityKey = "";
		String primaryEmailAddress = "";
		String basketDescription = "";
		float basketTotal = (float)0.0;
		
		String sql = "select transaction_id, payment_gateway_security_key, primary_email_address, basket_description, basket_total from transaction_info where payment_gateway_txn_id = ?";
		website.writeToLog("TransactionInfo.getSavedTransactionIdAndSecurityKey: sql: "+sql);
		
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = website.getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, txnId);
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				transactionId = rs.getInt(1);
				securityKey = rs.getString(2);
				primaryEmailAddress = rs.getString(3);
				basketDescription = rs.getString(4);
				// Read as float; the map value is built from the float's shortest decimal string,
				// so 10.1 stays 10.1.
				basketTotal = rs.getFloat(5);
			}
			hashtable.put("transaction_id",transactionId);
			// Nulls become "" because a Hashtable refuses null values.
			hashtable.put("payment_gateway_security_key",securityKey == null ? "" : securityKey);
			hashtable.put("primary_email_address",primaryEmailAddress == null ? "" : primaryEmailAddress);
			hashtable.put("basket_description",basketDescription == null ? "" : basketDescription);
			hashtable.put("basket_total",new java.math.BigDecimal(Float.toString(basketTotal)));
			try{
				// Looks up the customer by the stored email on the same connection. Any failure,
				// including a null name that Hashtable refuses, stores "" so the rest of the map
				// is kept.
				hashtable.put("card_holder",Customer.getCustomerName(conn, Customer.getCustomerId(conn, primaryEmailAddress)));
			}catch(Exception eer){
				website.writeToLog(eer);
				hashtable.put("card_holder","");
			}
			// Commits to end the read transaction before the connection is released.
			conn.commit();
		} catch(Exception e) {
			try{conn.rollback();}catch(Exception e1){}
			website.writeToLog(e);
		} finally {
			if (stmt != null) {
				try {stmt.close();} catch(Exception e1) {website.writeToLog(e1);}
			}
			if (conn != null) {website.releaseConnection(conn);}
		}
		
		return hashtable;
	}
}
