package co.obvanex.persistence;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps one PreparedStatement per SQL text and thread on a single connection, so that threads
 * sharing the manager never set parameters on or read results of each other's statement.
 */
public class PreparedStatmentManager {
	HashMap<String, PreparedStatement> statmentPool = new HashMap<String, PreparedStatement>();
	Connection conn;
	
	public PreparedStatmentManager(Connection conn)	{
		this.conn = conn;
	}
	
	public PreparedStatement getPreparedStatement(String sql) throws SQLException	{
		// The lock makes the check and the put one step, so the same SQL is never prepared twice
		// for a thread.
		String key = Thread.currentThread().getId() + ":" + sql;
		synchronized(statmentPool)	{
			if (!statmentPool.containsKey(key))	{
				PreparedStatement ps = conn.prepareStatement(sql);
				statmentPool.put(key, ps);
			}
			return statmentPool.get(key);
		}
	}
	
	public void closeStatment()	{
		synchronized(statmentPool)	{
		Iterator it = statmentPool.entrySet().iterator();
	    while (it.hasNext()) {
	        Map.Entry pairs = (Map.Entry)it.next();
	        // A failed close is ignored so the remaining statements still get closed.
	        try {
	        	PreparedStatement ps = (PreparedStatement)pairs.getValue();
				ps.close();
	        } catch (Exception ex){
	        	
	        }
	    }
		}
	}

}
