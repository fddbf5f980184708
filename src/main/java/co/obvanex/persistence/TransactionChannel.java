/*
 * Keeps one channel id per transaction in transaction_channel. addOrUpdateChannelId looks for a
 * row with the transaction id, then updates it or inserts one, and getChannelId reads it back.
 * Both run on the caller's connection without committing, so the caller owns the transaction, and
 * SQL errors propagate.
 */
package co.obvanex.persistence;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class TransactionChannel extends AbstractPersistenceObject {

	public static String TABLE_NAME = "transaction_channel";
	/**
	 * Built once at class load from TABLE_NAME, giving gen_transaction_channel_id.
	 */
	public static final String ID_GENERATOR_NAME = "gen_"+TABLE_NAME+"_id";	

	public static final String TRANSACTION_CHANNEL_ID = "transaction_channel_id";
	public static final String TRANSACTION_ID = "transaction_id";
	public static final String CHANNEL_ID = "channel_id";

	public TransactionChannel(PersistenceManager persistenceManager) throws Exception {
		super(persistenceManager);
		setTableName(TABLE_NAME);
		setIDGeneratorName(ID_GENERATOR_NAME);
		setColumnList(new String[] { TRANSACTION_CHANNEL_ID, CHANNEL_ID });
	    setColumnLabelsList( new String[] { "Transaction Channel Id", "Channel Id" });
	    setPrimaryKeyColumnName(TRANSACTION_CHANNEL_ID);
	}

	public static void addOrUpdateChannelId(Connection conn, int transactionId, int channelId) throws java.sql.SQLException {
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			String sql = "select "+CHANNEL_ID+" from "+TABLE_NAME+" where "+TRANSACTION_ID+"="+transactionId;
			boolean exists = false;
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next()) {
				exists = true;
			}
			if (exists) {
				// If several rows share the transaction id, the update changes all of them.
				sql = "update "+TABLE_NAME+" set "+CHANNEL_ID+"="+channelId+" where "+TRANSACTION_ID+"="+transactionId;
			} else {
				sql = "insert into "+TABLE_NAME+ " ("+ TRANSACTION_ID+","+CHANNEL_ID+") values"
					+" ("+transactionId+","+channelId+")";
			}
			// Running the second SQL on the same Statement closes the earlier ResultSet.
			stmt.executeUpdate(sql);
		} catch (SQLException ee) {
			throw ee;
		} finally {
			if (stmt != null) { try { stmt.close();} catch (Exception e) {}	}
		}
	}

	public static int getChannelId(Connection conn, int transactionId) throws SQLException {
		int channelId = 0;

		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			String sql = "select "+CHANNEL_ID+" from "+TABLE_NAME+" where "+TRANSACTION_ID+"="+transactionId;
			ResultSet rs = stmt.executeQuery(sql);
			// Only the first row is read; no row gives 0.
			if (rs.next()) {
				channelId = rs.getInt(1);
			}
		} catch (SQLException ee) {
			throw ee;
		} finally {
			if (stmt != null) { try { stmt.close();} catch (Exception e) {}	}
		}
		return channelId;
	}

}
