/*
 * Maps the till table for the shared persistence base class and answers lookups on it: till ids by
 * name or site, till names, a site-and-till label, an id-name list per site and a count of tills
 * with no generator start id. Instance methods pass a WHERE clause built on getAlias() to getRows
 * and read the first row's Hashtable under keys like alias.column. Static methods run their own
 * SQL on a given PersistenceManager or Connection.
 */
package co.obvanex.persistence;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Pair;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class Till extends AbstractPersistenceObject {
	public static final String TABLE_NAME = "till";
	public static final String ID_GENERATOR_NAME = "gen_till_id";

	public static final String TILL_ID = "till_id";
	public static final String TILL_NAME = "till_name";
	public static final String SITE_ID = "site_id";
	public static final String GENERATORS_START_ID = "generators_start_id";
	public static final String ARTICLE_CODE_PREFIX = "article_code_prefix";
	
	public static final int WEBSITE_TILL_ID = 10;
	
	/**
	 * Labels pair with columns by position, so both arrays must keep the same length and order.
	 */
	public Till(PersistenceManager persistenceManager)throws Exception{
		super(persistenceManager);
		setTableName(TABLE_NAME);
		setIDGeneratorName(ID_GENERATOR_NAME);
		setColumnList(new String[]{TILL_ID, TILL_NAME, SITE_ID});
		setColumnLabelsList(new String[]{"Till Id", "Till", "Site"});
		setPrimaryKeyColumnName(TILL_ID);
	}
	
	@Deprecated
	public int getTillId(String tillName) throws java.sql.SQLException {
		// quotes are doubled so the name stays a single SQL literal
		Vector rows = getRows(" where " + getAlias() + "." + TILL_NAME + " = " + "'"+String.valueOf(tillName).replace("'", "''")+"'");
		if(rows.size()==0){
			return 0;
		}else{
			// Concatenating with "" lets any numeric type the row holds be parsed, as long as its
			// text is a plain integer. Only the first row counts when names repeat.
			return Integer.parseInt(""+((Hashtable)rows.get(0)).get(getAlias()+"."+TILL_ID));
		}
	}
	
	public int getFirstTillId(int siteId) {
		boolean debug = false;
		Vector rows = null;
		
		try {
			// A SQLException is logged and leaves rows null, which gives 0 below. The clause sets
			// no ordering, so which till comes first is left to the database.
			rows = getRows(" where " + getAlias() + "." + SITE_ID + " = " + siteId, debug);
		} catch(SQLException sqle) {
			sqle.printStackTrace();
			ExceptionManager.writeToErrorLog(sqle);
		}
		
		if(debug){
			ExceptionManager.writeToErrorLog("Till.getBackOfficeTillId:rows:"+rows);
		}
			
		if(rows == null || rows.size()==0){
			return 0;
		}else{
			return Integer.parseInt(""+((Hashtable)rows.get(0)).get(getAlias()+"."+TILL_ID));
		}
	}
	
	public int getBackOfficeTillId(int siteId) {
		boolean debug = false;
		Vector rows = null;
		
		try {
			// upper() with like '%BACK OFFICE%' matches the phrase anywhere in the name and in any
			// case, so "Main back office 2" qualifies.
			rows = getRows(" where " + getAlias() + "." + SITE_ID + " = " + siteId + " and upper(" + getAlias() + "." + TILL_NAME + ") like '%BACK OFFICE%'", debug);
		} catch(SQLException sqle) {
			sqle.printStackTrace();
			ExceptionManager.writeToErrorLog(sqle);
		}
		
		if(debug){
			ExceptionManager.writeToErrorLog("Till.getBackOfficeTillId:rows:"+rows);
		}	

		if(rows == null || rows.size()==0){
			return 0;
		}else{
			return Integer.parseInt(""+((Hashtable)rows.get(0)).get(getAlias()+"."+TILL_ID));
		}
	}
	
	public String getTillName(int tillId) throws SQLException {
		Vector rows = getRows(" where " + getAlias() + "." + TILL_ID + " = " +  tillId);
		if(rows.size()==0){
			return null;
		}else{
			// A missing or null name value comes back as the text "null" because of the
			// concatenation.
			return ""+((Hashtable)rows.get(0)).get(getAlias()+"."+TILL_NAME);
		}
	}
	
	public static boolean isInMasterSlaveEnvironment(PersistenceManager pm) {
		boolean enable = false;
		Statement stmt = null;
		
		try {	
			stmt = pm.getConnection().createStatement();
    		// Counts the default site's tills whose generators_start_id is null or 0. Only a count
    		// above one, such as 2, makes the result true.
    		String sql = "select count(*) from till t where (t.generators_start_id is null or t.generators_start_id = 0) and t.site_id = "+pm.getDefaultSiteId();

			ResultSet rs = stmt.executeQuery(sql);
    		if(rs.next()) {
    			int tillsCount = rs.getInt(1);
    		
    			if(tillsCount > 1) {
    				enable = true;
    			}
    		}

			// Commits to end the read transaction. Any failure rolls back and leaves the result
			// false.
			pm.getConnection().commit();
		} catch(Exception ee) {
			try{pm.getConnection().rollback();}catch(SQLException sqle){sqle.printStackTrace();}
			ee.printStackTrace();
		} finally {
			if (stmt != null) {try {stmt.close();} catch (SQLException e){e.printStackTrace();}}
		}

		return enable;
	}
	
	public static String getSiteAndTillDescription(PersistenceManager pm, int ownerTillId) throws SQLException {
		String siteCode = "";
		String tillName = "";
		String key = "";
		
		Hashtable ht = pm.getSite().getRow(pm.getSite().getSiteForTill(ownerTillId));
		key = pm.getSite().getAlias()+"."+"site_code";

		if(ht !=null && ht.containsKey(key)) {
			siteCode = ""+ht.get(key);
		}
		
		ht = pm.getTill().getRow(ownerTillId);
		key = pm.getTill().getAlias()+"."+TILL_NAME;
		
		if(ht != null && ht.containsKey(key)) {
			tillName = ""+ht.get(key);
		}
		
		// The check also covers the text "null" that ""+null yields. Code "LON" and till "Till 1"
		// give "LON - Till 1", while no code gives just "Till 1".
		if(siteCode!=null && !(siteCode.equals("")) && !(siteCode.equals("null"))){
			siteCode = siteCode+" - ";
		}
		
		return siteCode+tillName;
	}

	public ArrayList<Pair> getTillNameAndIdsMap(int siteId) {
		ArrayList<Pair> tillMap = new ArrayList<Pair>();
		Statement stmt = null;

		try {	
			stmt = getPersistenceManager().getConnection().createStatement();
    		// order by 2 sorts on the second selected column, the till name. On an error the pairs
    		// read so far are still returned.
    		String sql = 
    			"select t.till_id, t.till_name from till t "
 				+ "where t.site_id = "+siteId+" order by 2";
    		
			ResultSet rs = stmt.executeQuery(sql);
    		while(rs.next()) {
    			tillMap.add(new Pair(rs.getInt(1), rs.getString(2)));
    		}
    	} catch(Exception ee) {
    		ee.printStackTrace();
    		ExceptionManager.writeToErrorLog(ee);
    	} finally {
    		if (stmt != null) {try {stmt.close();} catch (SQLException e){}}
    	}
    	return tillMap;		
	}

	public static int getTillId(Connection conn, String tillName) throws SQLException {
		int tillId = 0;
		PreparedStatement stmt = null;
		
		try {	
    		String sql = 
     			"select t.till_id from till t "
     			+" where t.till_name = ?";
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, tillName);
     		
			ResultSet rs = stmt.executeQuery();
			// With repeated names the loop keeps the last row's id, unlike the instance getTillId,
			// which takes the first. Errors are logged and give 0.
			while(rs.next()) {
				tillId = rs.getInt(1);
			}
		} catch(Exception ee) {
			ExceptionManager.writeToErrorLog(ee);
		} finally {
			if (stmt != null) {	try{stmt.close();}catch(SQLException e1){} }
		}

		return tillId;
	}
}
