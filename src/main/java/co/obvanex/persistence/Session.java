/*
 * Maps the session table for tills by configuring AbstractPersistenceObject with its table, id
 * generator, columns, labels and key. It also looks up a till's open session or its latest
 * session, and loads the full row through getRow. A session is open while session_to is null, and
 * an id of 0 means none was found.
 */
package co.obvanex.persistence;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

public class Session extends AbstractPersistenceObject
{
	public static final String TABLE_NAME = "session";
	public static final String ID_GENERATOR_NAME = "gen_session_id";

	public static final String SESSION_ID = "session_id";
	public static final String SESSION_FROM = "session_from";
	public static final String SESSION_TO = "session_to";
	public static final String TILL_ID = "till_id";

	public static final String SESSION_BARCODE_PREFIX = "X";
	
	public Session(PersistenceManager persistenceManager) throws Exception
	{
		super(persistenceManager);
		setTableName(TABLE_NAME);
		setIDGeneratorName(ID_GENERATOR_NAME);
		setColumnList(new String[] { SESSION_ID, SESSION_FROM, SESSION_TO, TILL_ID });
		setColumnLabelsList(new String[] { "Session Id", "From", "To", "Till" });
		setPrimaryKeyColumnName(SESSION_ID);
	}
	
	public int getCurrentSessionId() throws SQLException {
		// Uses the till configured on the persistence manager.
		return getCurrentSessionId(getPersistenceManager().getTillId());
	}
	
	public int getCurrentSessionId(int tillId) throws SQLException {
		int sessionId = 0;
		Statement stmt = getPersistenceManager().getConnection().createStatement();
		try {
			// If several open sessions exist, the id from the last row read is kept; there is no
			// order by. The id stays 0 when no session is open.
			String sql = "select " + Session.SESSION_ID + " from " + Session.TABLE_NAME + " where " + Session.SESSION_TO + " is null and " + Session.TILL_ID + " = " + tillId; 
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) {
				sessionId = rs.getInt(1);
			}
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
		return sessionId;
	}

	/**
	 * Returns null when the till has no open session.
	 */
	public Hashtable getCurrentSession(int tillId) throws SQLException {
		Hashtable row = null;
		int sessionId = getCurrentSessionId(tillId);
		if (sessionId != 0) {
			row = getRow(sessionId);
		}
		return row;
	}

	public int getLastSessionId(int tillId) throws SQLException {
		int sessionId = 0;
		Statement stmt = getPersistenceManager().getConnection().createStatement();
		try {
			// max always yields one row; with no sessions it is NULL, which getInt reads as 0.
			String sql = "select max(" + Session.SESSION_ID + ") from " + Session.TABLE_NAME + " where " + Session.TILL_ID + " = " + tillId; 
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) {
				sessionId = rs.getInt(1);
			}
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
		return sessionId;
	}

	/**
	 * Returns null when the till has never had a session.
	 */
	public Hashtable getLastSession(int tillId) throws SQLException {
		Hashtable row = null;
		int sessionId = getLastSessionId(tillId);
		if (sessionId != 0) {
			row = getRow(sessionId);
		}
		return row;
	}
	
}
