package co.obvanex.persistence;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;

/**
 * Persists stock_take rows, matched by site and calendar day.
 */
public class StockTake extends AbstractPersistenceObject {

	public final static String TABLE_NAME = "stock_take" ;
	public final static String ID_GENERATOR_NAME = "gen_stock_take_id" ;
	public final static String STOCK_TAKE_ID = "stock_take_id" ;
	public final static String STOCK_TAKE_DATE = "stock_take_date" ;
	public final static String SITE_ID = "site_id" ;
	
	public StockTake(PersistenceManager persistenceManager) throws Exception {
		super(persistenceManager) ;
		this.setTableName(TABLE_NAME) ;
		this.setIDGeneratorName(ID_GENERATOR_NAME) ;
		this.setColumnList(new String[] {STOCK_TAKE_ID, STOCK_TAKE_DATE, SITE_ID}) ;
		this.setColumnLabelsList(new String[] {"Stock Take Id","Date of Stock Take","Site"}) ;
		this.setPrimaryKeyColumnName(STOCK_TAKE_ID) ;
	}
	
	/**
	 * Gets the date of a given incremental stock take id.
	 * @param stockTakeId
	 * @return
	 */
	public Date getStockTakeDate(int stockTakeId) throws SQLException { 
		// Stays null when the id has no row.
		Date stockTakeDate = null ;
		String sql = "select "+STOCK_TAKE_DATE+" from "+TABLE_NAME+" where "+STOCK_TAKE_ID+"="+stockTakeId ;
		Statement stmt = getPersistenceManager().getConnection().createStatement() ;
		try {
			ResultSet rs = stmt.executeQuery(sql) ;
			if (rs.next()) {
				stockTakeDate = rs.getDate(1) ;
			}
		} finally {
			if (stmt!=null) stmt.close() ;
		}
		return stockTakeDate ;
	}
	
	/**
	 * Obtains an incremental stock take id for an existing stock take date.
	 * Calls getStockTakeId(stockTakeDate, siteId)
	 * @param stockTakeDate
	 * @return
	 */
	public int getStockTakeId(Date stockTakeDate) throws SQLException {
		// Site comes from getStockMoveSiteId here, while createStockTake(Date) uses getSiteId.
		return getStockTakeId(stockTakeDate, getPersistenceManager().getStockMoveSiteId()) ;
	}
	
	
	/**
	 * Obtains an incremental stock take id for an existing stock take date.
	 * Calls getStockTakeId(conn, stockTakeDate, siteId)
	 * @param stockTakeDate
	 * @param siteId
	 * @return
	 */
	public int getStockTakeId(Date stockTakeDate, int siteId) throws SQLException {
		return getStockTakeId(getPersistenceManager().getConnection(), stockTakeDate, siteId) ;
	}

	
	/**
	 * Obtains an incremental stock take id for an existing stock take date.
	 * Returns 0 if none exists.
	 * @param stockTakeDate
	 * @param siteId
	 * @return
	 */
	public static int getStockTakeId(Connection conn, Date stockTakeDate, int siteId) throws SQLException {
		// Only the day part of the date is compared, so any time of day maps to the same take. It
		// returns the first match, or 0 when none exists.
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy") ;
		int stockTakeId = 0 ;
		String sql = "select "+STOCK_TAKE_ID+" from "+TABLE_NAME+" where "+SITE_ID+"="+siteId ;
		sql += " and "+STOCK_TAKE_DATE+"= '"+sdf.format(stockTakeDate)+"'" ;
		Statement stmt = conn.createStatement() ;
		try {
			ResultSet rs = stmt.executeQuery(sql) ;
			if (rs.next()) {
				stockTakeId = rs.getInt(1) ;
			}
		} finally {
			if (stmt!=null) stmt.close() ;
		}
		return stockTakeId ;
	}
	
	
	/**
	 * Creates an incremental stock take record. Obtains siteId from persistence manager.
	 * @param stockTakeDate
	 * @return
	 */
	public int createStockTake(Date stockTakeDate) throws SQLException {
		return createStockTake(stockTakeDate, getPersistenceManager().getSiteId()) ;
	}
	
	
	/**
	 * Creates an incremental stock take record. Obtains the connection from persistence manager.
	 * @param stockTakeDate
	 * @param siteId
	 * @return
	 * @throws SQLException
	 */
	public int createStockTake(Date stockTakeDate, int siteId) throws SQLException {
		return createStockTake(getPersistenceManager().getConnection(), stockTakeDate, siteId) ;
	}
	
	
	/**
	 * Creates an incremental stock take record, then calls getStockTakeId(conn, stockTakeDate, siteId) 
	 * and returns the id selected.
	 * @param conn
	 * @param stockTakeDate
	 * @param siteId
	 * @return
	 * @throws SQLException
	 */
	public static int createStockTake(Connection conn, Date stockTakeDate, int siteId) throws SQLException {
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy") ;
		int stockTakeId = 0 ;
		// No id is supplied in the insert. The id is read back by site and date, so if that day
		// already has a take for the site, whichever row the lookup meets first is returned.
		String sql = "insert into "+TABLE_NAME+" ("+STOCK_TAKE_DATE+","+SITE_ID+") values ('"+sdf.format(stockTakeDate)+"',"+siteId+")" ;
		Statement stmt = conn.createStatement() ;
		try {
			System.out.println(sql+"") ;
			stmt.executeUpdate(sql) ;
			stockTakeId = getStockTakeId(conn, stockTakeDate, siteId) ;
		} finally {
			if (stmt!=null) stmt.close() ;
		}
		return stockTakeId ;
	}
	
}
