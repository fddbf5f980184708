/*
 * Reads and writes per-site rows of vendor articles (site price, quantity, replenishment settings
 * and last stock take date) through SQL strings and stored procedures such as
 * sp_stock_availability, sp_update_stock_qty and sp_cascade_price. Instance methods take the
 * connection or site from the inherited persistence manager and delegate to static versions that
 * take an explicit Connection. adjustStockQuantity is the central path: it walks article/site
 * entries in the order of their sorted index keys, recalculates stock through sp_update_stock_qty,
 * may push a type 49 price to the vendor 1 master record, and writes replenishment values parsed
 * from each entry's note. Apart from getStockAvailPrepStmt, whose returned statement is left to
 * the caller, the methods close the statements they create.
 */
package co.obvanex.persistence;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.Quad;
import co.obvanex.model.utils.helpers.ArrayHelper;
import co.obvanex.model.utils.helpers.NumberHelper;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Table metadata is set on the base class in the constructor; the static methods need no instance
 * and work only on the Connection they are given.
 */
public class VendorArticleSite extends AbstractPersistenceObject {
    
    public static final String TABLE_NAME                = "vendor_article_site";
    
    /**
     * These constants feed both the base-class metadata and the SQL built below, though some
     * queries (add, sql2 in adjustStockQuantity) spell column names out literally and would not
     * follow a renamed constant.
     */
    public static final String ID_GENERATOR_NAME         = "gen_vendor_article_site_id";
    public static final String VENDOR_ARTICLE_SITE_ID    = "vendor_article_site_id";
    public static final String VENDOR_ARTICLE_ID         = "vendor_article_id";
    public static final String SITE_ID                   = "site_id";
    public static final String PRICE                     = "price";
    public static final String QUANTITY                  = "quantity";
    public static final String LAST_STOCK_TAKE_DATE      = "last_stock_take_date";
        
	// ctor
	public VendorArticleSite(PersistenceManager persistenceManager) throws Exception {
		super(persistenceManager);
		setTableName(TABLE_NAME);
		setIDGeneratorName(ID_GENERATOR_NAME);
		// The column list and the label list are matched by position, so both arrays must keep the
		// same order and length when a column is added.
		setColumnList(new String[] {VENDOR_ARTICLE_SITE_ID, VENDOR_ARTICLE_ID, SITE_ID, PRICE, QUANTITY, LAST_STOCK_TAKE_DATE});
		setColumnLabelsList(new String[] {"Vendor Article Site Id", "Vendor Article", "Site", "Price", "Quantity", "Last Stock Take Date"});
		setPrimaryKeyColumnName(VENDOR_ARTICLE_SITE_ID);
	}

    
	/**
	 * get the vendor_article_site id for the given vendor article and site,
	 * 0 if there is none
	 * 
	 * @param vendorArticleId
	 * @param siteId
	 * @return
	 */
	public int getVendorArticleSiteId(int vendorArticleId, int siteId) throws SQLException {
		// Uses the manager's current connection; the static version does the lookup.
		return getVendorArticleSiteId(getPersistenceManager().getConnection(), vendorArticleId, siteId);
	}
	public static int getVendorArticleSiteId(Connection conn, int vendorArticleId, int siteId) throws SQLException {	
		// Only the first matching row is read, and 0 stays the result when nothing matches, which
		// add and addOrUpdate use as their not-present test.
		int vendorArticleSiteId = 0;
		String sql = "select vas."+VENDOR_ARTICLE_SITE_ID+" from "+TABLE_NAME+" vas where vas."+VENDOR_ARTICLE_ID+"="
			+vendorArticleId+" AND vas."+SITE_ID+"="+siteId;	
		Statement stmt = conn.createStatement();
		try {
			ResultSet rs = stmt.executeQuery(sql);
			if(rs.next())
				vendorArticleSiteId = rs.getInt(1);		
		} finally {
			if(stmt != null)
				stmt.close();
		}	
		return vendorArticleSiteId;
	}
    
	/**
	 * get the price of the vendor article at this site
	 * as pair - a - site price, b - always zero
	 * 
	 * @param conn
	 * @param vendorArticleId
	 * @return
	 */
	public Pair getOverridePrice(Connection conn, int vendorArticleId) throws SQLException{
		// The site is the manager's default site, not its current site.
		return getOverridePrice(conn, getPersistenceManager().getDefaultSiteId(), vendorArticleId);
	}
	public static Pair getOverridePrice(Connection conn, int siteId, int vendorArticleId) throws SQLException{
		float vasPrice = 0;
		float vaPrice  = 0;
		
		String sql = "select vas."+PRICE+", va.price from "+TABLE_NAME+" vas, vendor_article va "+
		             "where va.vendor_article_id = vas."+VENDOR_ARTICLE_ID+" and vas."+
		             VENDOR_ARTICLE_ID+"="+vendorArticleId+" AND vas."+SITE_ID+"="+siteId;	

		Statement stmt = conn.createStatement();
		try {
			ResultSet rs = stmt.executeQuery(sql);
			if(rs.next()) {
				// Only the first row's site price is taken; with no matching row the price stays 0
				// and is returned as 0.00.
				vasPrice = rs.getFloat(1);
			}
		} finally {
			if(stmt != null)
				stmt.close();
		}
		// Building a BigDecimal from a float carries the float's binary error, which the
		// two-decimal half-even rounding removes for ordinary prices.
		return new Pair(new BigDecimal(vasPrice).setScale(2, BigDecimal.ROUND_HALF_EVEN), new BigDecimal(vaPrice).setScale(2, BigDecimal.ROUND_HALF_EVEN));
	}
	
	/**
	 * The primary site is the manager's current site.
	 */
	public Pair getTotalQtyAndMinLastStockTake(int vendorArticleId, boolean includePrimary, boolean includeSecondary) throws Exception{
		return getTotalQtyAndMinLastStockTake(vendorArticleId, includePrimary, includeSecondary, getPersistenceManager().getSiteId());
	}
	/**
	 * Same totals, with the internet default site as primary site.
	 */
	public Pair getWebsiteTotalQtyAndMinLastStockTake(int vendorArticleId, boolean includePrimary, boolean includeSecondary) throws Exception{
		return getTotalQtyAndMinLastStockTake(vendorArticleId, includePrimary, includeSecondary, Site.DEFAULT_INTERNET_SITE_ID);
	}
	
	public Pair getTotalQtyAndMinLastStockTake(int vendorArticleId, boolean includePrimary, boolean includeSecondary, int primarySiteId) throws Exception{		
				
		// Arguments to sp_stock_availability are primary site, vendor article, the include-primary
		// and include-secondary flags as 1 or 0, and two trailing zeros; the seventh column
		// selected is stock minus allocated.
		String sql = "select site_id, site_name, site_code, "
					+VendorArticleSite.LAST_STOCK_TAKE_DATE+", "
					+"qty_in_stock, qty_allocated, (qty_in_stock - qty_allocated)"
					+" from sp_stock_availability("
					+primarySiteId
					+","+vendorArticleId
					+","+(includePrimary?"1":"0")
					+","+(includeSecondary?"1":"0")
					+",0,0)";		
		Statement stmt = null;
		Integer qtyAvailable = null;
		Timestamp minLastStockTake = null;
		try{	
			Vector stockList = new Vector();
			
			stmt = getPersistenceManager().getConnection().createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			Float qtyAvail = 0F;
			while(rs.next()){
				// Keeps the latest non-null last stock take date among the returned rows; rows
				// with a null date are ignored, and if all are null the date in the result is
				// null.
				Timestamp ts = rs.getTimestamp(4);//last stock take date				
				if(ts != null
					&& (minLastStockTake == null
						|| ts.getTime() > minLastStockTake.getTime()))
					minLastStockTake = ts;
				// Available quantities are summed as float and truncated by intValue, so rows of
				// 2.5 and 3.0 give 5.5 and then 5; no rows give 0.
				qtyAvail += rs.getFloat(7);//qty available
			}
			qtyAvailable = new Integer(qtyAvail.intValue());

		}finally{
			if(stmt != null)
				stmt.close();
		}
		if(qtyAvailable == null)
			return null;
		// The Pair holds the Integer total first and the Timestamp second.
		return new Pair(qtyAvailable, minLastStockTake);
	}
	/**
	 * add a vendor article at a particular site
	 * 
	 * @param vendorArticleId
	 * @param siteId
	 */
	public void add(int vendorArticleId, int siteId) throws SQLException{
		// Passing 0 as id makes the static add leave the key column out of the insert.
		add(getPersistenceManager().getConnection(), 0, vendorArticleId, siteId);
	}
	public static void add(Connection conn, int vendorArticleSiteId, int vendorArticleId, int siteId) throws SQLException{
		// An existing row is left untouched, so adding the same article and site twice inserts
		// only one row.
		if(getVendorArticleSiteId(conn, vendorArticleId, siteId)>0)
			return;
	
		// New rows start with quantity 0; price and last stock take date are not set here.
		String sql = "insert into "+TABLE_NAME+" (vendor_article_id, site_id, quantity) values ("
		              +vendorArticleId+","+siteId+",0)";
		
		// A positive id is written explicitly, together with updated_on and created_on set to the
		// current timestamp and created_by set to 'audit'.
		if(vendorArticleSiteId > 0)
			sql = "insert into "+TABLE_NAME+" (vendor_article_site_id, vendor_article_id, site_id, quantity, updated_on, created_on, created_by) values ("
			+vendorArticleSiteId+","+vendorArticleId+","+siteId+",0, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, 'audit')";
		
		Statement stmt = conn.createStatement();
		try {
			stmt.executeUpdate(sql);
		} finally {
			if(stmt != null)
				stmt.close();
		}
	}
	
	/**
	 * update the vendor article site qty, adding the 
	 * record where necessary.
	 * 
	 * @param conn
	 * @param vendorArticleId
	 * @param siteId
	 * @param quantity
	 */
	public static void addOrUpdate(Connection conn, int vendorArticleId, int siteId, int quantity) throws SQLException{
		String sql = null;
		Statement stmt = null;
		
		
		// Lookup then write: an existing row gets its quantity overwritten with the given value,
		// not incremented; otherwise a new row is inserted with that quantity.
		int vasId = getVendorArticleSiteId(conn, vendorArticleId, siteId);
		if(vasId > 0){
			sql = "update "+TABLE_NAME+" set "+QUANTITY+" ="+quantity+" where "+VENDOR_ARTICLE_SITE_ID+" ="+vasId;
		}else{
			sql = "insert into "+TABLE_NAME+" ("+VENDOR_ARTICLE_ID+", "+SITE_ID+", "+QUANTITY+") values ("
            +vendorArticleId+","+siteId+","+quantity+")";
		}
		stmt = conn.createStatement();
		try {
			stmt.executeUpdate(sql);
		} finally {
			if(stmt != null)
				stmt.close();
		}
	}

    /**
     * adjust the article stock availabilities
     * 
     * @param articleId
     * @param siteId
     * @throws SQLException
     */
    public BigDecimal adjustStockQuantity(int articleId, int siteId) throws SQLException{
    	return adjustStockQuantity(getPersistenceManager().getConnection(), articleId, siteId);
    }
	public static BigDecimal adjustStockQuantity(Connection conn, int articleId, int siteId) throws SQLException{  
        //build a hashtable with aticle site pairs that had their stock levels adjusted
    	String key = articleId+","+siteId;
        Hashtable<String, Quad> changedSiteQtys = new Hashtable<String, Quad>();
        // Wraps the single pair in the two tables the general method expects: key
        // "articleId,siteId" mapped to a Quad with no price and type 0, listed at order index 0.
        changedSiteQtys.put(key, new Quad(articleId, siteId, null, 0));
        Hashtable<Integer, String> changedSiteQtysOrder = new Hashtable<Integer, String>();
        changedSiteQtysOrder.put(new Integer(0), key);
        // pm is null, so the master price step never runs, and the flag is false, so no
        // transaction log rows are removed.
        return adjustStockQuantity(null, conn, changedSiteQtys, changedSiteQtysOrder, false);
	}
    /**
     * refresh the stock qty in the database and return the last
     * stock qty that was calculated
     * 
     * @param pm
     * @param conn
     * @param changedSiteQtys the article site entries to refresh
     * @param changedSiteQtysOrder the order in which to refresh them
     * @param onlyUpdateLocalDatabaseWithNoUpload
     * @return
     * @throws SQLException
     */
    public static BigDecimal adjustStockQuantity(PersistenceManager pm, Connection conn, Hashtable<String, Quad> changedSiteQtys, Hashtable<Integer, String> changedSiteQtysOrder, boolean onlyUpdateLocalDatabaseWithNoUpload) throws SQLException{  
        boolean debug = false;
        BigDecimal stockQty = null;
        // Run once per processed entry with article, site and optional price; the first column of
        // each row is taken as the stock quantity.
        String sql1 = "select stock_quantity, last_stock_take_date, last_stock_take_id from sp_update_stock_qty(?,?,?)";
        // Replenishment settings go to the vendor_article_site row of the resolved vendor article
        // at that site.
        String sql2 = "update vendor_article_site set replenish = ?, reorder_level = ?, max_order_level = ? where vendor_article_id = ? and site_id = ?";
        PreparedStatement ps1 = null;
        PreparedStatement ps2 = null;
        
        /**
         * When only the local database is to be updated the transaction
         * log entries written by this update should not be synced. The way
         * to identify these entries is to get the startLocalTransLogId at
         * the beginning and then get the last transactionLogId, if they are
         * different delete these entries from the transaction_log table.
         */
        int startLocalTransLogId = 0;
        int endLocalTransLogId = 0;
        // Reads the next transaction log id before any update; gen_id with step 1 also advances
        // the generator. On failure the connection is rolled back, the error is swallowed and the
        // start id stays 0, which later turns the log clean-up off.
        if(onlyUpdateLocalDatabaseWithNoUpload){
        	Statement stmt = null;
        	try{
				stmt = conn.createStatement();
				String idSql = "SELECT gen_id(GEN_TRANSACTION_LOG_ID,1) FROM RDB$database";
				System.out.println("VendorArticleSite:76543:idSql: "+idSql);
				ResultSet rs = stmt.executeQuery(idSql);
				if (rs.next()) {
					startLocalTransLogId = rs.getInt(1);
				}
				System.out.println("VendorArticleSite:76543:startLocalTransLogId: "+startLocalTransLogId);
        	}catch(Exception ex){
                try{
                	conn.rollback();
                }catch(Exception ee2){
                	ee2.printStackTrace();
                }            		
        	}finally{
        		try{
        			stmt.close();
        		}catch(Exception ee3){
        			ee3.printStackTrace();
        		}
        	}
        }
        try{            
            ps1 = conn.prepareStatement(sql1);
            ps2 = conn.prepareStatement(sql2);
            // The containsKey check skips any sorted index that does not map to a key.
            Vector<Integer> keys = ArrayHelper.getSortedKeys(changedSiteQtysOrder);
            for(int i=0; i<keys.size(); i++){            
                int nextKeyIndex = keys.get(i);
                if(changedSiteQtysOrder.containsKey(nextKeyIndex)){
                	String key = changedSiteQtysOrder.get(nextKeyIndex);
                	String split[] = key.split(",", 100);
                	String keyType = "0";
                	if(split.length >= 3){
                		keyType = split[2];
                	}
                	// Quad positions 0 to 3 hold article id, site id, optional price and type id;
                	// the key string only locates the Quad.
                	Quad quad = changedSiteQtys.get(key);                
                	int articleId = (Integer)quad.get(0);
                	int siteId = (Integer)quad.get(1);
                	// Sites whose name Vendor.isBlackBoxRefAndIfSyncsQty accepts are skipped
                	// entirely: no stock recalculation, price push or replenishment update for
                	// that entry.
                	if(Vendor.isBlackBoxRefAndIfSyncsQty(conn, Site.getSiteName(conn, siteId)))
                		continue;//blackbox does not get this treatment
                	BigDecimal sitePrice = null;
                	// A given price is rounded to two decimals first, so both the master price
                	// step and sp_update_stock_qty see the rounded value.
                	if(quad.get(2) != null)
                		sitePrice = ((BigDecimal)quad.get(2)).setScale(2, BigDecimal.ROUND_HALF_EVEN);
                	// The ±0.009 bounds below test for a non-zero price after rounding to cents:
                	// 0.01 passes, 0.004 becomes 0.00 and fails; type must be 49 and pm non-null,
                	// so the single-pair overload never reaches updateMasterVAPriceIfDifferent.
                	int typeId = (Integer)quad.get(3);

                	//if a non zero price is given for type 49 then also set it
                	//on the main vendor_article if different
	                if(sitePrice != null 
	                		&& (sitePrice.doubleValue() > 0.009 || sitePrice.doubleValue() < -0.009)	                		
	                		&& typeId == 49
								&& pm != null){
	                	System.out.println(">>>> updateMasterVAPriceIfDifferent: sitePrice: "+sitePrice+"   siteId1: "+siteId+"   articleId1: "+articleId);
	                	updateMasterVAPriceIfDifferent(pm, conn, articleId, siteId, sitePrice);
	                }
                            
                	// The procedure is queried for every entry that is not skipped, with or
                	// without a price.
                	ps1.setInt(1, articleId);
                	ps1.setInt(2, siteId);
                	ps1.setBigDecimal(3, sitePrice);
	                System.out.println("adjustStockQuantity 40: "+articleId+", "+siteId+", "+sitePrice);
	                ResultSet rs = ps1.executeQuery();
	                int ctr=0;
	                // When the procedure returns several rows the last one wins, and each entry
	                // overwrites stockQty, so the method returns the value from the last entry
	                // processed; it stays null if every entry is skipped or no rows come back.
	                while(rs.next()){
	                	stockQty = new BigDecimal(rs.getInt(1));
	                	ctr++;
	                }
	                if(debug) System.out.println("VendorArticleSite:adjustStockQuantity:quad.getNote(): "+quad.getNote());
	                // A note carries replenishment settings as replenish:reorder:max; a null or
	                // empty note leaves those columns as they are.
	                if(quad.getNote() != null
	                		&& !quad.getNote().equals("")){
	                	// The note applies to the vendor article Article.getVendorArticleId
	                	// returns for the article; 0 or less skips the update.
	                	int vendorArticleId = Article.getVendorArticleId(conn, articleId);
	                	if(debug) System.out.println("VendorArticleSite:adjustStockQuantity:vendorArticleId1: "+vendorArticleId+"   articleId: "+articleId);
	                	if(vendorArticleId > 0){
	                		String shortNote = quad.getNote();
	                		// The exact note -1:-1:-1 clears all three settings to NULL.
	                		if(shortNote != null && shortNote.equals("-1:-1:-1")){
	                			ps2.setNull(1, Types.NULL);
	                			ps2.setNull(2, Types.NULL);
	                			ps2.setNull(3, Types.NULL);
	                		}else{	                		
		                		// Each part is parsed on its own and falls back to 0 on a bad
		                		// number or a missing part: 2:10.5:40 gives 2, 10.5 and 40, while
		                		// 3:x gives 3, 0 and 0; the two levels then pass through
		                		// NumberHelper.roundMonetaryValue.
		                		String replenValues[] = shortNote.split(":");
		                		if(debug) System.out.println("VendorArticleSite:adjustStockQuantity:shortNote: "+shortNote);
		                		if(debug) System.out.println("VendorArticleSite:adjustStockQuantity:replenValues: "+replenValues);
		                		int replenishment = 0;
		                		float reorderLevel = 0F;
		                		float maxOrderLevel = 0F;
		                		try{
		                			replenishment = Integer.parseInt(""+replenValues[0]);
		                		}catch(Exception nfe){
		                			replenishment = 0;
		                		}
		                		try{
		                			reorderLevel = Float.parseFloat(""+replenValues[1]);
		                		}catch(Exception nfe){
		                			reorderLevel = 0F;
		                		}
		                		try{
		                			maxOrderLevel = Float.parseFloat(""+replenValues[2]);
		                		}catch(Exception nfe){
		                			maxOrderLevel = 0F;
		                		}
		                		if(debug) System.out.println("VendorArticleSite:adjustStockQuantity:replenishment: "+replenishment+"  reorderLevel: "+reorderLevel+"   maxOrderLevel: "+maxOrderLevel);
		                		ps2.setInt(1, replenishment);
		                		ps2.setFloat(2, NumberHelper.roundMonetaryValue(reorderLevel));
		                		ps2.setFloat(3, NumberHelper.roundMonetaryValue(maxOrderLevel));
	                		}
	                		ps2.setInt(4, vendorArticleId);
	                		ps2.setInt(5, siteId);
	                		ps2.executeUpdate();
	                	}
	                }
                }
            }
            // Runs only when a start id was read; the next id is read the same way and, if it has
            // moved past the start, every transaction_log row above the start id is deleted.
            if(onlyUpdateLocalDatabaseWithNoUpload
            		&& startLocalTransLogId > 0){
            	Statement stmt = null;
            	try{
					stmt = conn.createStatement();
					String idSql = "SELECT gen_id(GEN_TRANSACTION_LOG_ID,1) FROM RDB$database";
					System.out.println("VendorArticleSite:76543:idSql: "+idSql);
					ResultSet rs = stmt.executeQuery(idSql);
					if (rs.next()) {
						endLocalTransLogId = rs.getInt(1);
					}
					System.out.println("VendorArticleSite:76543:endLocalTransLogId: "+endLocalTransLogId);
					if(endLocalTransLogId > startLocalTransLogId){
						idSql = "delete from transaction_log where transaction_log_id > "+startLocalTransLogId+"";
						System.out.println("VendorArticleSite:76543a:idSql: "+idSql);
						stmt.executeUpdate(idSql);
					}
            	}catch(Exception ex){
                    // A failure here rolls back the connection and is swallowed, so the method can
                    // still return normally after its updates were rolled back.
                    try{
                    	conn.rollback();
                    }catch(Exception ee2){
                    	ee2.printStackTrace();
                    }            		
            	}finally{
            		try{
            			stmt.close();
            		}catch(Exception ee3){
            			ee3.printStackTrace();
            		}
            	}
            }
        }catch(SQLException eee){
            // SQL errors from the main loop are printed and rethrown, after the finally block has
            // closed both prepared statements.
            eee.printStackTrace();
            throw eee;
        }finally{
        	if(ps1 != null)
        		ps1.close();
        	if(ps2 != null)
        		ps2.close();
        }
    	// Written only on normal completion, since a thrown exception leaves before this line.
    	ExceptionManager.writeToAuditLog("adjustStockQuantity 60");
		return stockQty;
    }
    /**
     * if the price is adjusted at the default site or globally then
     * make sure that the price is also changed on the preferred
     * vendor_article of vendor 1 and cascade it.
     * 
     * @param pm
     * @param conn
     * @param articleId
     * @param siteId
     * @param sitePrice
     * @throws SQLException
     */
    private static void updateMasterVAPriceIfDifferent(PersistenceManager pm, Connection conn, int articleId, int siteId, BigDecimal sitePrice) throws SQLException{
			//only execute this at the default site or for a global change and 
			//always take the article only from vendor 1.
			if(siteId == pm.getDefaultSiteId() 
				|| siteId == 0){ //zero indicates a global change so also update the main_vendor_article				
				Statement stmt = null;
				try{
					stmt = conn.createStatement();
					int vendorArticleId = 0;
					BigDecimal origBasePrice = null;
					// Takes the first vendor 1 vendor_article of the article that has a
					// preferred_vendor_article_id; with no such row vendorArticleId stays 0 and no
					// update follows.
					String sql = "select first 1 va.vendor_article_id,va.price from vendor_article va where va.article_id = "+articleId+
								  " and va.vendor_id = 1 and va.preferred_vendor_article_id is not null";
					ResultSet rs = stmt.executeQuery(sql);
					if(rs.next()){
						vendorArticleId = rs.getInt(1);
						origBasePrice = rs.getBigDecimal(2);
					}
					// cont decides whether the master price changes: a global call with price 0
					// stops, and a global non-zero call also stops when the default site's sync
					// level is not 1 and its own vendor_article_site price for that vendor 1
					// article is non-zero.
					boolean cont = true;
					if(siteId == 0 //zero has been passed as site therefore this is a global change
									//to which we may want to ignore updating the price
						&& sitePrice.doubleValue() == 0D){
						cont = false;
					}else if(siteId == 0 //zero has been passed as site therefore this is a global change
						&& sitePrice.doubleValue() != 0D 
						&& pm.getSite().getSiteSyncLevel(conn, pm.getDefaultSiteId()) != 1){ //skip if the default site has its own override price
							sql = "select first 1 vas.vendor_article_id,vas.price from vendor_article va, vendor_article_site vas where vas.vendor_article_id = va.vendor_article_id and vas.site_id = "+pm.getDefaultSiteId()+
					        	" and va.article_id = "+articleId+" and va.vendor_id = 1 and va.preferred_vendor_article_id is not null";
							rs = stmt.executeQuery(sql);
							if(rs.next()){
								BigDecimal localOverridePrice = rs.getBigDecimal(2);
								if(localOverridePrice != null && localOverridePrice.doubleValue() != 0D){ //a zero override price still updates the main_vendor_article price
									cont = false;
								}
							}
					}
					
					// Both prices are scaled to two decimals before equals because
					// BigDecimal.equals also compares scale: 12.5 against 12.50 would otherwise
					// count as different and cause an update.
					if(cont
							&& vendorArticleId > 0 
								&& origBasePrice != null 
									&& !sitePrice.setScale(2, BigDecimal.ROUND_HALF_EVEN).equals(origBasePrice.setScale(2, BigDecimal.ROUND_HALF_EVEN))){
						// The new price is written with created_by set to 'MSC', and the statement
						// is logged before the cascade.
						sql = "update vendor_article set price = "+sitePrice.setScale(2, BigDecimal.ROUND_HALF_EVEN)+", created_by = 'MSC' where vendor_article_id = "+vendorArticleId+"";
						stmt.executeUpdate(sql);
			    		ExceptionManager.writeToErrorLog(sql);
					
						// sp_cascade_price gets the vendor article, the default site, the rounded
						// price and the default site's sync level; its rows are fetched in a loop,
						// and any failure is logged and swallowed, so the master price update
						// above stays in place.
						sql = "select sp.vendor_article_id, sp.actual_price from sp_cascade_price("+vendorArticleId+","+pm.getDefaultSiteId()+","+sitePrice.setScale(2, BigDecimal.ROUND_HALF_EVEN)+","+Site.getSyncLevel(conn, pm.getDefaultSiteId())+") sp";
			    		PreparedStatement pstmt = null;
			    		try{
			    			pstmt = conn.prepareStatement(sql);
			    			ExceptionManager.writeToErrorLog(sql);   			
			    			ResultSet rs1 = pstmt.executeQuery();
			    			while(rs1.next()){
			    				int vendorArticleId3 = rs1.getInt(1);
			    			}    			
			    		}catch(Exception ex){
			    			ex.printStackTrace();
			    			ExceptionManager.writeToErrorLog(ex);
			    		}finally{
			    			if(pstmt != null)
			    				pstmt.close();
			    		}
					}
				}catch(SQLException ee){
					// Errors from the lookups or the update are printed and not rethrown, so the
					// caller's entry loop goes on.
					ee.printStackTrace();
				}finally{
					if(stmt != null)
						stmt.close();
				}
		}
    }
    /**
     * returns the quantity due in on purchase order and / or stock transfer
     * 
     * @param siteId
     * @param transaction_id
     * @param vendorArticleId
     * @return
     * @throws SQLException
     */
    public int getQtyDueIn(int siteId, int transaction_id, int vendorArticleId) throws SQLException{
    	return getQtyDueIn(getPersistenceManager().getConnection(), siteId, transaction_id, vendorArticleId);
    }
	public static int getQtyDueIn(Connection conn, int siteId, int transaction_id, int vendorArticleId) throws SQLException{
		
		// Whether the transaction is a stock transfer is read from the transaction itself, and the
		// goods-in flag is passed as off.
		return getQtyDueIn(conn, siteId, transaction_id, vendorArticleId, Transaction.isStockTransfer(conn, transaction_id), false);
		
	}
	public static int getQtyDueIn(Connection conn, int siteId, int transaction_id, int vendorArticleId, boolean isStockTransfer, boolean isStockTransferGoodsIn) throws SQLException{
		int dueIn = 0;
		// transaction_id -1 combines both sources, purchase-order quantities here plus
		// stock-transfer quantities below with goods-in forced on; any other id queries only one
		// source, chosen by isStockTransfer.
		if(transaction_id == -1 || !isStockTransfer){
			String sql = "select sum(sp.oustanding_qty) from sp_quantity_on_purchase_order("+siteId+", "+transaction_id+", "+vendorArticleId+") sp";
			// Reachable only with transaction_id -1 and isStockTransfer true, in which case both
			// queries read sp_quantity_on_stock_transfer, first with the caller's goods-in flag,
			// then with 1.
			if(isStockTransfer){
				sql = "select sum(sp.oustanding_qty) from sp_quantity_on_stock_transfer("+
						siteId+", "+transaction_id+", "+vendorArticleId+", "+(isStockTransferGoodsIn?"1":"0")+") sp";
			}
			Statement stmt = conn.createStatement();
			try {
				ResultSet rs = stmt.executeQuery(sql);
				// A NULL sum, as when nothing is outstanding, reads as 0 through getInt.
				if(rs.next())
					dueIn = dueIn + rs.getInt(1);
			} finally {
				if(stmt != null)
					stmt.close();
			}
		}
		if(transaction_id == -1 || isStockTransfer){
			if(transaction_id == -1){
				isStockTransferGoodsIn = true;
			}
			String sql = "select sum(sp.oustanding_qty) from sp_quantity_on_stock_transfer("+
					siteId+", "+transaction_id+", "+vendorArticleId+", "+(isStockTransferGoodsIn?"1":"0")+") sp";
			Statement stmt = conn.createStatement();
			try {
				ResultSet rs = stmt.executeQuery(sql);
				if(rs.next())
					dueIn = dueIn + rs.getInt(1);
			} finally {
				if(stmt != null)
					stmt.close();
			}		
		}
		return dueIn;
	}
	
	public PreparedStatement getStockAvailPrepStmt() throws SQLException{
		return getStockAvailPrepStmt(false);
	}
	/**
	 * Both locals start null on every call, so each call prepares a new statement on the manager's
	 * connection, which the caller must close; with a site name the query takes a seventh
	 * parameter for site_name after the six sp_stock_availability arguments.
	 */
	public PreparedStatement getStockAvailPrepStmt(boolean debug, String siteName) throws SQLException{
		PreparedStatement stockAvailPrepStmt = null;
		PreparedStatement stockAvailPrepStmtForGivenSite = null;
		if(debug
				|| stockAvailPrepStmt == null
				|| siteName != null
			){
			
			if(siteName != null
					&& stockAvailPrepStmtForGivenSite == null){
				String sql = "select site_id, site_name, site_code, "+
				                    VendorArticleSite.LAST_STOCK_TAKE_DATE+", "+
				                    "qty_in_stock, qty_allocated, (qty_in_stock - qty_allocated), site_type_domain_id "+
				                    "from sp_stock_availability(?,?,?,?,?,?) where site_name = ?";
				stockAvailPrepStmtForGivenSite = getPersistenceManager().getConnection().prepareStatement(sql);
			}else{
				String sql =  "select site_id, site_name, site_code, "+	
				VendorArticleSite.LAST_STOCK_TAKE_DATE+", "+
				"qty_in_stock, qty_allocated, (qty_in_stock - qty_allocated), site_type_domain_id "+
				"from sp_stock_availability(?,?,?,?,?,?)";
				if(debug) System.out.println("getStockAvailPrepStmt: 10: sql: "+sql);
				stockAvailPrepStmt = getPersistenceManager().getConnection().prepareStatement(sql);
			}
		}
				
		return siteName==null?stockAvailPrepStmt:stockAvailPrepStmtForGivenSite;
	}
	public PreparedStatement getStockAvailPrepStmt(boolean debug) throws SQLException{
		return getStockAvailPrepStmt(debug, null);
	}
	public PreparedStatement getStockAvailPrepStmt(String siteName) throws SQLException{
		return getStockAvailPrepStmt(false, siteName);
	}
	
	public static float getInStockQuantity(PersistenceManager pm, int vendorArticleId, int siteId){		
		float qtyInStock = 0F;
		Statement stmt = null;
		// Asks sp_stock_availability for the given site as primary with both include flags on,
		// summing stock minus allocated over every site it returns.
		String sql = "select sum(QTY_IN_STOCK - QTY_ALLOCATED) from sp_stock_availability("
                +siteId			// primary
                +","+vendorArticleId
                +",1"
                +",1"
                +",0,0) sp";				
		
		try {
			stmt = pm.getConnection().createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			if(rs.next()) {
				qtyInStock = rs.getFloat(1);
			}
		} catch (SQLException e) {
    		// Errors are logged and swallowed, giving 0 as if nothing were available; a NULL sum
    		// also reads as 0.
    		ExceptionManager.writeToErrorLog(e);
			e.printStackTrace();
		} finally {
			try {
				if(stmt != null){
					stmt.close();
				}
			} catch (SQLException e) {}
		}
		
		return qtyInStock;
	}
    
	/**
	 * adjust the last stock take date
	 * 
	 * @param conn
	 * @param stockTakeArticleId
	 * @throws Exception
	 */
	public static void adjustLastStockTakeDate(Connection conn, int stockTakeArticleId) throws Exception{
		try{
			// Finds the row for the stock take article's article and site whose stored date
			// differs from that pair's latest stock take date; a null stored date is compared as
			// CURRENT_DATE - 1500, so it counts as different unless the latest stock take falls on
			// that day, and with no stock takes no row matches.
			String sql = " select vas.vendor_article_site_id, (select max(st.stock_take_date) from stock_take st, stock_take_article sta"
				+" where st.stock_take_id = sta.stock_take_id and sta.article_id = va.article_id and st.site_id = vas.site_id) " 
				+" from vendor_article_site vas, vendor_article va "
				+" where va.vendor_article_id = vas.vendor_article_id "  
				+"   and case when vas.last_stock_take_date is null then (CURRENT_DATE - 1500) else vas.last_stock_take_date end <> " 
				+"   (select max(st.stock_take_date) from stock_take st, stock_take_article sta " 
				+"     where st.stock_take_id = sta.stock_take_id and sta.article_id = va.article_id and st.site_id = vas.site_id) " 
				+"   and va.article_id = "
				+"(select sta2.article_id from stock_take_article sta2 where sta2.stock_take_article_id = "+stockTakeArticleId+") "  
				+"   and vas.site_id = "
				+"(select st3.site_id from stock_take_article sta3, stock_take st3 where st3.stock_take_id = sta3.stock_take_id and sta3.stock_take_article_id = "+stockTakeArticleId+") ";

			
			// Only last_stock_take_date is changed, keyed by the row id found by the query.
			String sqlupd = "update "+TABLE_NAME+" set "+LAST_STOCK_TAKE_DATE+"=? where "+VENDOR_ARTICLE_SITE_ID+" = ?";
			ExceptionManager.writeToErrorLog("Adjust Stock Take Date SQL: "+sql);
			Date lastStockTakeDate = null;
			int vendorArticleSiteId = 0;
			Statement stmt = conn.createStatement();
			try{
				ResultSet rs = stmt.executeQuery(sql);
				// Only the first row is used; no row or a null date leaves the table unchanged.
				if(rs.next()){
					vendorArticleSiteId = rs.getInt(1);
					lastStockTakeDate = rs.getDate(2);
				}
			}finally{
				if(stmt != null)
					stmt.close();
			}
			if(lastStockTakeDate != null && vendorArticleSiteId > 0){
		        PreparedStatement pstmt = null;
		        try{
		            pstmt = conn.prepareStatement(sqlupd);
		            pstmt.setDate(1, lastStockTakeDate);
		            pstmt.setInt(2, vendorArticleSiteId);
		            pstmt.executeUpdate();
		            // Committing here also commits any other pending work on the same connection.
		            conn.commit();
		            ExceptionManager.writeToErrorLog("debug112322: vendor_article_site_id: "+vendorArticleSiteId+" set to "+lastStockTakeDate);
		        }finally{
		        	if(pstmt != null)
		        		pstmt.close();
		        }
			}
		}catch(Exception ee2){
			// Errors are logged and then rethrown to the caller.
			ExceptionManager.writeToErrorLog(ee2);
			throw ee2;
		}
	}    
}
