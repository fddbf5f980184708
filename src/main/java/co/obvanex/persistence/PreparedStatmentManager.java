package co.obvanex.persistence;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps one PreparedStatement per SQL text on a single connection, shared by all callers.
 */
public class PreparedStatmentManager {
	HashMap<String, PreparedStatement> statmentPool = new HashMap<String, PreparedStatement>();
	Connection conn;
	
	public PreparedStatmentManager(Connection conn)	{
		this.conn = conn;
	}
	
	public PreparedStatement getPreparedStatement(String sql) throws SQLException	{
		// The lock makes the check and the put one step, so the same SQL is never prepared twice.
		synchronized(statmentPool)	{
			if (!statmentPool.containsKey(sql))	{
				PreparedStatement ps = conn.prepareStatement(sql);
				statmentPool.put(sql, ps);
			}
			return statmentPool.get(sql);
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
