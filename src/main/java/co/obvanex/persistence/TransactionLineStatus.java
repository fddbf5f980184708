/*
 * Stores and changes the per-site statuses of transaction lines (allocated, picked, packed,
 * despatched) in transaction_line_status. getTransactionSiteAllocations loads a transaction's rows
 * into an in-memory map keyed by vendor article id, with one five-element vector per entry. The
 * status-change, line-id conversion and removal methods rewrite that map in place, and
 * saveStockAllocation inserts it back as rows, creating a stock movement for each despatched
 * entry. Status moves, saves and deletes also stamp vendor_article_site.updated_on for each vendor
 * article and site they touch, using one timestamp per call. getTransactionLineStatus sums a
 * line's rows into either a lowest status id with a text description, or a quantity total.
 */
package co.obvanex.persistence;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.helpers.ArrayHelper;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Binds the generic persistence base to transaction_line_status. Instance methods use the
 * connection of the owning PersistenceManager, while the static variants take a PersistenceManager
 * argument so they can run without an instance.
 */
public class TransactionLineStatus extends AbstractPersistenceObject 
{
	private static final long serialVersionUID = 1503409515783665213L;
	
	public static final String TABLE_NAME = "transaction_line_status";
	public static final String ID_GENERATOR_NAME = "gen_transaction_line_status_id";
	
	public static final String TRANSACTION_LINE_STATUS_ID = "transaction_line_status_id";
	/**
	 * Holds the status type, compared against the TYPE_ codes below.
	 */
	public static final String TRANSACTION_LINE_STATUS_TYPE_DOMAIN_ID = "tran_line_status_type_domain_id";
	
	/**
	 * VENDOR_ARTICLE_ID is used both as tl.vendor_article_id and as tls.vendor_article_id; the
	 * status row's own value is read only for compound articles.
	 */
	public static final String TRANSACTION_LINE_ID = "transaction_line_id";
	public static final String VENDOR_ARTICLE_ID = "vendor_article_id";
	public static final String SITE_ID = "site_id";
	public static final String QUANTITY = "quantity";
	
	/**
	 * Id of the stock movement created when an entry is despatched, or 0 when there is none.
	 */
	public static final String STOCK_MOVEMENT_ID = "stock_movement_id";
	
	public static final int TRANSACTION_LINE_STATUS_TYPES = 39;
	
	/**
	 * These codes are also compared by size: removeStockAllocationTransLineId treats any status >=
	 * TYPE_STOCK_ALLOCATED as allocated or later, so their numeric order matters.
	 */
	public static final int TYPE_REQUIRE_ORDER = 5900;
	
	public static final int TYPE_ORDER_PLACED = 5905;

	public static final int TYPE_STOCK_ALLOCATED = 5910;
	
	public static final int TYPE_PICKED = 5920;
	
	public static final int TYPE_PACKED = 5930;
	
	public static final int TYPE_DESPATCHED = 5940;

	public static final String TYPE_STOCK_ALLOCATED_CODE = "ALC";
	public static final String TYPE_PICKED_CODE = "PIK";
	public static final String TYPE_PACKED_CODE = "PAK";
	public static final String TYPE_DESPATCHED_CODE = "DSP";
	
	public static final int TYPE_TEMPORARY_ALLOCATED_PENDING = 4040;
	
    /**
     * Registers the table, the id generator and the column metadata with the base class. The label
     * array lines up with the column array by position, six entries each, so the two arrays must
     * change together.
     */
    public TransactionLineStatus(PersistenceManager persistenceManager) throws Exception 
    {
        super(persistenceManager);        
        setTableName(TABLE_NAME);
        setIDGeneratorName(ID_GENERATOR_NAME);
        setColumnList(new String[]{TRANSACTION_LINE_STATUS_ID,
                           TRANSACTION_LINE_STATUS_TYPE_DOMAIN_ID,
                           TRANSACTION_LINE_ID,
                           SITE_ID,
                           QUANTITY,
                           STOCK_MOVEMENT_ID
                           });
        setColumnLabelsList(new String[]{"Trans Line Alloc Id","Status","Transaction Line","Site","Quantity","Stock Movement Id"});
        
        setPrimaryKeyColumnName(TRANSACTION_LINE_STATUS_ID);
    }
    
    // -------------------------------------------------------
    //
    // Move all site transaction_line_status rows of a transaction from one status to another
    //
	public void changeTransactionLineStatuses(int transactionId, int statusFrom, int statusTo)
		throws SQLException {
		
		// Defaults autoMode to false, so vendor_article_site.updated_on is also stamped for every
		// moved row.
		changeTransactionLineStatuses(transactionId, statusFrom, statusTo, false /* auto mode */);
		
	}
	
	/**
	 * Reads all matching rows first and updates them in a second pass, so the select's result set
	 * is fully consumed before any update runs on the same connection. Only rows with site_id > 0
	 * are moved; rows at site 0 keep statusFrom.
	 */
	public void changeTransactionLineStatuses(int transactionId, int statusFrom, int statusTo, boolean autoMode)
    throws SQLException {
		
		// EG find all Site's Orders for this order with current Status:
		String sql = "select tls." + TRANSACTION_LINE_STATUS_ID 
                + ", tl." + VENDOR_ARTICLE_ID + ", tls." + SITE_ID
                + " from " + TABLE_NAME + " tls, transaction_line tl"
                + " where tl.transaction_line_id = tls." + TRANSACTION_LINE_ID 
                + " and tl.transaction_id = " + transactionId + " and tls.site_id > 0 "
                + " and tls." + TRANSACTION_LINE_STATUS_TYPE_DOMAIN_ID + " = " + statusFrom;
		
		// statusTo is concatenated into the SQL, while the timestamp and row id are bound per row.
		// created_on is overwritten, so after the call it holds the time of this change.
		String sql1 = "update " + TABLE_NAME + " set " + TRANSACTION_LINE_STATUS_TYPE_DOMAIN_ID + "=" + statusTo
                + ", created_on=? where " + TRANSACTION_LINE_STATUS_ID + "=?";
		
		// Runs once per moved row, so a vendor article and site pair that appears on several rows
		// is stamped several times with the same time.
		String sql2 = "update vendor_article_site set updated_on = ? where vendor_article_id=? and site_id=? ";

		 Statement stmt1 = null;
		 PreparedStatement pstmt1 = null;
		 PreparedStatement pstmt2 = null;
		 try 
		 {
			 stmt1 = this.getPersistenceManager().getConnection().createStatement();
			 pstmt1 = this.getPersistenceManager().getConnection().prepareStatement(sql1);
			 
			 if (!autoMode) { // vendor_article_site is only touched outside auto mode
				 pstmt2 = this.getPersistenceManager().getConnection().prepareStatement(sql2);
			 }
			 
			 ResultSet rs = stmt1.executeQuery(sql);
			 Vector tlsIds = new Vector();
			 Vector tlsVaAndSiteIds = new Vector();
			 
			 while(rs.next()) 
			 {
				 int transactionLineStatusId = rs.getInt(1);
				 int vaId = rs.getInt(2);
				 int siteId = rs.getInt(3);
				 tlsIds.add(new Integer(transactionLineStatusId));
				 // tlsIds and tlsVaAndSiteIds are filled together, so index i refers to the same row in
				 // both.
				 tlsVaAndSiteIds.add(new Pair(new Integer(vaId), new Integer(siteId)));
			 }
			 
			 // One timestamp for the whole batch, so every row moved in this call gets identical
			 // created_on and updated_on values.
			 Timestamp batchDate = new Timestamp(PersistenceManager.getTimeInMillis());
			 
			 for (int i = 0; i < tlsIds.size(); i++) 
			 {
				 int transLineStatusId = ((Integer)tlsIds.get(i)).intValue();
				 
				 pstmt1.setTimestamp(1, batchDate);
				 pstmt1.setInt(2, transLineStatusId);
				 pstmt1.executeUpdate();
				 
				 // A failure stamping vendor_article_site is swallowed for that row only; the
				 // status update has already run and the loop continues.
				 if (!autoMode) {
					 try {
						 int vaId = ((Integer) ((Pair) tlsVaAndSiteIds.get(i)).get(0)).intValue();
						 int siteId = ((Integer) ((Pair) tlsVaAndSiteIds.get(i)).get(1)).intValue();
						 
						 pstmt2.setTimestamp(1, batchDate);
						 pstmt2.setInt(2, vaId);
						 pstmt2.setInt(3, siteId);
						 pstmt2.executeUpdate();
					 } catch (Exception ee) { }
				 }
			 }
		 } finally {
			 try { stmt1.close(); } catch (SQLException ee32) { }
			 try { pstmt1.close(); } catch (SQLException ee32) { }
			 // pstmt2 is created only when autoMode is false, so it is closed only under the same
			 // condition.
			 if (!autoMode) {
			 	try { pstmt2.close(); } catch (SQLException ee32) { }
			 }
		 }
  }

	
	
	// ==================================================
	//
	// Site allocations of a transaction, keyed by vendor article id
	// 
	public Hashtable getTransactionSiteAllocations(int transactionId, boolean includeItemsOnOrder)
		throws SQLException
	{
		
		String sql = "select tl.transaction_line_id, tls."
				+ SITE_ID + ", sum(tls." + QUANTITY + "), tls." + TRANSACTION_LINE_STATUS_TYPE_DOMAIN_ID 
				+ ", tl." + VENDOR_ARTICLE_ID  
				+ ", tls." + VENDOR_ARTICLE_ID 
				+ ", tls." + STOCK_MOVEMENT_ID 
				+ "  from " + TABLE_NAME + " tls, transaction_line tl " 
				+ " where tl.transaction_line_id = tls." + TRANSACTION_LINE_ID 
				+ " and tl.transaction_id = " + transactionId
				+ (includeItemsOnOrder ? "" : " and tls." + SITE_ID + " > 0 ")
				+ " group by 1,2,4,5,6,7";
        
		// Maps an Integer vendor article id to an ArrayList of Vectors [site id, quantity as
		// BigDecimal, line id, status, stock movement id]. Every other allocation method reads
		// this layout by index, so the element order must not change.
		Hashtable h = new Hashtable();
		
		int transLineId = 0;
		int siteId = 0;
		float qty = 0;
		int status = 0;
		int vendorArticleId = 0;
		int stockMovementId = 0;
		
		Statement stmt1 = this.getPersistenceManager().getConnection().createStatement();
		try {
			ResultSet rs = stmt1.executeQuery(sql);
			
			while(rs.next()) {

				transLineId = rs.getInt(1);
				siteId = rs.getInt(2);
				// Quantity is read as a float. A float such as 0.1 is not exact in binary, so the
				// setScale(2, HALF_EVEN) below rounds it to 0.10.
				qty = rs.getFloat(3);
				status = rs.getInt(4);
				vendorArticleId = rs.getInt(5);
				// compound article: use the vendor article saved on the status row
				if (ListClassClsfn.isCompoundArticleOwner(this.getPersistenceManager().getConnection(), vendorArticleId)) {
					// Column 6 is tls.vendor_article_id. For other articles the line's own vendor
					// article stays the key.
					vendorArticleId = rs.getInt(6);
				}
				stockMovementId = rs.getInt(7);
				
				Vector vinner = new Vector();
				vinner.add(new Integer(siteId));
				vinner.add((new BigDecimal(qty)).setScale(2, BigDecimal.ROUND_HALF_EVEN));
				vinner.add(new Integer(transLineId));
				vinner.add(new Integer(status));
				vinner.add(new Integer(stockMovementId));
				
				ArrayList al;
				// Entries for the same vendor article, coming from different lines, sites or
				// statuses, accumulate in one list.
				if (h.containsKey(new Integer(vendorArticleId))) {
					al = (ArrayList) h.get(new Integer(vendorArticleId));
				} else {
					al = new ArrayList();
				}
				al.add(vinner);
				
				// save against vendor article
				h.remove(new Integer(vendorArticleId));
				h.put(new Integer(vendorArticleId), al);
					
			}
			
		} finally {
			try { stmt1.close(); } catch (SQLException ee32) { }
		}
		// Prints the loaded map to standard output before returning it.
		debugOutStockAllocation(h);
		return h;
	}


	/**
	 * Saves every entry, with no line filter and a till operator of 0.
	 */
	public void saveStockAllocation(Hashtable stockAllocations)
		throws Exception {
    	
    	saveStockAllocation(stockAllocations, null, 0);
    	
	}

	/**
	 * Delegates to the static form, using this object's persistence manager.
	 */
	public void saveStockAllocation(Hashtable stockAllocations, ArrayList includeTransLineIds, int tillOperatorId)
		throws Exception
	{

		saveStockAllocation(this.getPersistenceManager(), stockAllocations, includeTransLineIds,
				tillOperatorId);
	} 
	
	/**
	 * Inserts one transaction_line_status row per kept entry and stamps vendor_article_site for
	 * each one. Existing rows are not deleted here.
	 */
	public static void saveStockAllocation(PersistenceManager pm, Hashtable stockAllocations, ArrayList includeTransLineIds, int tillOperatorId)
		throws Exception
	{
		
		// A null map is a no-op; an empty map inserts nothing.
		if (stockAllocations == null) {
			return;
		}
		
		// This is a constant false, so every debug branch below is skipped. Setting it to true
		// traces progress to the audit log and to standard output.
		final boolean debug = false;
		
		if (debug) ExceptionManager.writeToAuditLog("saveStockAllocation 10", true);
		
		// The vendor article is looked up through the transaction line inside the update. This
		// stamps the line's own vendor article, not the compound substitution made further down.
		String sql2 = "update vendor_article_site set updated_on = ? where vendor_article_id = (select tl.vendor_article_id from transaction_line tl where tl.transaction_line_id = ?) and site_id=? ";
		
		PreparedStatement pstmt2 = null;
		
		try {
			
			// One timestamp is shared by every entry saved in this call.
			Timestamp batchDate = new Timestamp(System.currentTimeMillis()); 
			
			if (debug) ExceptionManager.writeToAuditLog("saveStockAllocation 20", true);
			
			pstmt2 = pm.getConnection().prepareStatement(sql2);
			
			
			if (debug) ExceptionManager.writeToAuditLog("saveStockAllocation 30: " + sql2, true);
			
			// each entry: SITE_ID, QUANTITY, TRANS_LINE_ID, STATUS, STOCK_MOVEMENT_ID
			 
			Enumeration en = stockAllocations.keys();
			while (en.hasMoreElements()) {
				Object key = en.nextElement();
			
				ArrayList al = (ArrayList) stockAllocations.get(key);
				
				if (debug) ExceptionManager.writeToAuditLog("saveStockAllocation 40", true);
					
				for (int i=0; i < al.size(); i++) {
					Vector vinner = (Vector) al.get(i);
					int siteId = ((Number) vinner.get(0)).intValue();
					float qty = ((Number) vinner.get(1)).floatValue();
					int transLineId = ((Number) vinner.get(2)).intValue();
					int status = ((Number) vinner.get(3)).intValue();
					
					int currentStockMoveId = ((Number) vinner.get(4)).intValue();
					
					if (debug) ExceptionManager.writeToAuditLog("saveStockAllocation 50", true);
					
					if (debug) {
						System.out.println("saveStockAllocation 50: includeTransLineIds: " + includeTransLineIds + "   status: " + status + "    transLineId: " + transLineId);
					}
					
					if (includeTransLineIds != null
							&& (status == TransactionLineStatus.TYPE_DESPATCHED
							&& !includeTransLineIds.contains(new Integer(transLineId)))
							) {
						continue;
					}
					
					// already despatched with a stock move: don't recreate a stock move
					int stockMovementId = 0;
					// Skipped entries are not inserted either, so a despatched entry that already
					// carries a stock movement id produces no row here.
					if (status == TransactionLineStatus.TYPE_DESPATCHED
							&& currentStockMoveId > 0) {
						if (debug) System.out.println("saveStockAllocation 51: existing stock move: " + stockMovementId);
						continue;
					}
					
					if (debug) {
						ExceptionManager.writeToAuditLog("saveStockAllocation 60", true);
					}
					if (debug) System.out.println("saveStockAllocation 60");
					
					// Stays 0 if the transaction line is not found.
					int vendorArticleId = 0;
					
					// transLineId is concatenated into the SQL. Only column 2, vendor_article_id,
					// is used.
					String sql = "select tl.transaction_id"
						+ ", tl.vendor_article_id"
						+ " from transaction_line tl"
						+ " where tl.transaction_line_id = " + transLineId;
					
					Statement stmt = null;
					
					try {
						stmt = pm.getConnection().createStatement();
						if (debug) {
							ExceptionManager.writeToAuditLog("saveStockAllocation 70", true);
						}
						if (debug) System.out.println("saveStockAllocation 70: sql: " + sql);
						
						ResultSet rs = stmt.executeQuery(sql);
						if (debug) {
							ExceptionManager.writeToAuditLog("saveStockAllocation 80", true);
						}
						
						if (rs.next()) {
							if (debug) {
								ExceptionManager.writeToAuditLog("saveStockAllocation 90", true);
							}
							vendorArticleId = rs.getInt(2);
							if (debug) System.out.println("saveStockAllocation 90: vendorArticleId: " + vendorArticleId);
						}
						// compound: allocate against the allocation key's vendor article
						if (ListClassClsfn.isCompoundArticleOwner(pm.getConnection(), vendorArticleId)) {
							// getTransactionSiteAllocations stores compound articles under
							// tls.vendor_article_id, and that key is used here. key+"" turns the
							// key into text for parsing, so a non-numeric key throws
							// NumberFormatException.
							vendorArticleId = Integer.parseInt(key+"");
						}
					} 
					catch(Exception e) { throw e; }
					finally 
					{ 
						if (stmt != null) { stmt.close(); }
					}

					
					if (debug) ExceptionManager.writeToAuditLog("saveStockAllocation 100  status: " + status, true);
					
					if (debug) System.out.println("saveStockAllocation 105: status: " + status);
					// Only despatched entries create a stock movement. stockMovementId is still 0
					// here, because entries that already had a movement were skipped above.
					if (status == TransactionLineStatus.TYPE_DESPATCHED) {
						stockMovementId = createStockMovement1(pm, tillOperatorId, vinner, siteId, qty, stockMovementId,
								vendorArticleId);
						
					}
					
					if (debug) ExceptionManager.writeToAuditLog("saveStockAllocation 110", true);
					
					if (debug) System.out.println("saveStockAllocation 110: status: " + status);
					
					// The row's values are keyed by column name. The stock movement id stays 0 for
					// entries that are not despatched and for allocation-only sites. The quantity
					// is rebuilt from the float, so 1.50 from the map is stored as 1.5.
					Hashtable newRow = new Hashtable();
					newRow.put(TRANSACTION_LINE_ID, new Integer(transLineId));
					newRow.put(SITE_ID, new Integer(siteId));
					newRow.put(QUANTITY, new BigDecimal(qty));
					newRow.put(TRANSACTION_LINE_STATUS_TYPE_DOMAIN_ID, new Integer(status));
					newRow.put(VENDOR_ARTICLE_ID, new Integer(vendorArticleId));
					newRow.put(STOCK_MOVEMENT_ID, new Integer(stockMovementId));
					// Inserts through the table object held by pm rather than through this, which
					// is why the static form works without an instance.
					pm.getTransactionLineStatus().add(newRow);
					
					if (debug) System.out.println("saveStockAllocation 120: newRow: " + newRow);
					
					if (debug) ExceptionManager.writeToAuditLog("saveStockAllocation 120  newRow: " + newRow, true);
					
					
					// touch the site's vendor_article_site updated_on for this allocation
					pstmt2.setTimestamp(1, batchDate);
					pstmt2.setInt(2, transLineId);
					pstmt2.setInt(3, siteId);
					if (debug) ExceptionManager.writeToAuditLog("saveStockAllocation 130", true);
					pstmt2.executeUpdate();
					
					if (debug) ExceptionManager.writeToAuditLog("saveStockAllocation 140", true);
					
				}
			}
		} finally {
			try { pstmt2.close(); } catch (SQLException ee32) { }
		}
		if (debug) ExceptionManager.writeToAuditLog("saveStockAllocation 150", true);
		
	}

	/**
	 * Creates a till stock movement for a despatched entry and returns its id, unless the site
	 * type is one of the two allocation-only types; in that case the incoming stockMovementId is
	 * returned unchanged. The quantity is cast to int, so 2.7 moves 2. On success the new id
	 * replaces the last element of vinner, so the caller's map entry carries it too.
	 */
	private static int createStockMovement1(PersistenceManager pm, int tillOperatorId, Vector vinner, int siteId,
			float qty, int stockMovementId, int vendorArticleId) throws SQLException {
		
		// Traces every call to standard error, including calls for allocation-only sites.
		System.err.println("createStockMovement1: 10: tillOperatorId: " + tillOperatorId
				+ "  siteId: " + siteId
				+ "   stockMovementId: " + stockMovementId
				+ "   vendorArticleId: " + vendorArticleId
				+ "    vinner: " + vinner);
		int siteType = pm.getSite().getSiteTypeDomainId(siteId);
		
		if (siteType == Site.SITE_TYPE_ALLOW_STOCK_ALLOCATION_ONLY 
				|| siteType == Site.SITE_TYPE_ALLOW_STOCK_ALLOCATION_ALLWAYS ) {
			// allocation-only sites: no stock movement
		} else {
			// decrement stock level:
			boolean calcStockQtyOnFly = true;
			// If the option can't be read, the stock level falls back to being calculated on the
			// fly.
			try {
				calcStockQtyOnFly = pm.getSystemOption().getValueBoolean(
						"[ConfigurationOptions, TillPreferences, CalcStockLevelOnFly]");
			} catch (Exception ee32) { calcStockQtyOnFly = true; }
			
			stockMovementId = VendorArticle.stockQuantityTillMovement(
					pm.getConnection(),
					tillOperatorId, 
					vendorArticleId,
					(int) qty,
					siteId,
					pm.isHostedApplication(),
					calcStockQtyOnFly
				);
			
			
			System.err.println("createStockMovement1: 20: tillOperatorId: " + tillOperatorId
					+ "  siteId: " + siteId
					+ "   stockMovementId: " + stockMovementId
					+ "   vendorArticleId: " + vendorArticleId
					+ "    vinner: " + vinner);
			
			// replace the stock movement id in the allocation entry:
			vinner.remove(4);
			vinner.add(new Integer(stockMovementId));
			
		}
		return stockMovementId;
		
	}


	public void convertStockAllocationTransLineIds(Hashtable stockAllocations, Hashtable transLineConversion)
		throws SQLException
	{
		// A null map is a no-op.
		if (stockAllocations == null) {
			return;
		}
		
		Enumeration en = stockAllocations.keys();
		while (en.hasMoreElements()) {
			Object key = en.nextElement();
		
			// each entry: SITE_ID, QUANTITY, TRANS_LINE_ID, STATUS, STOCK_MOVEMENT_ID
			ArrayList alnew = new ArrayList();
			ArrayList al = (ArrayList) stockAllocations.get(key);
			for (int i=0; i < al.size(); i++) {
				Vector vinner = (Vector) al.get(i);
				int siteId = ((Number) vinner.get(0)).intValue();
				float qty = ((Number) vinner.get(1)).floatValue();
				int transLineId = ((Number) vinner.get(2)).intValue();
				int status = ((Number) vinner.get(3)).intValue();
				int stockMoveId = ((Number) vinner.get(4)).intValue();
				
				// Prints every entry and the whole conversion map to standard output.
				System.out.println("    transLineConversion: " + transLineConversion
						+ "   transLineId: " + transLineId);
				
				if (transLineConversion.containsKey(new Integer(transLineId))) {
					
					int convertedTransLineId = ((Number) transLineConversion.get(new Integer(transLineId))).intValue();
					
					Vector vinnernew = ArrayHelper.convertArrayToVector(new Object[]{
							new Integer(siteId),
							new BigDecimal(qty),
							new Integer(convertedTransLineId),
							new Integer(status),
							new Integer(stockMoveId)
					});
					
					alnew.add(vinnernew);
					System.out.println("status: " + status + "   vinnernew: " + vinnernew);
					
					if (status == TransactionLineStatus.TYPE_DESPATCHED) {
						
						System.out.println("Converted: " + transLineId + " to " + convertedTransLineId);
						
						// Updates every status row of the old line id, not only the row for this
						// entry's site.
						String sql = "update " + TransactionLineStatus.TABLE_NAME 
								+ " set " + TRANSACTION_LINE_ID + " = " + convertedTransLineId
								+ " where " + TRANSACTION_LINE_ID + " = " + transLineId;
						
						Statement stmt = null;
						try {
							stmt = this.getPersistenceManager().getConnection().createStatement();
							stmt.executeUpdate(sql);
							System.out.println("sql9948339: " + sql);
						} finally {
							stmt.close();
						}
					}
					
				} else {
					alnew.add(vinner);
				}
			}
			
			stockAllocations.remove(key);
			stockAllocations.put(key, alnew);
		}
	}
	
	/**
	 * Moves in-memory entries from statusFrom to statusTo and returns the line id of each changed
	 * entry, once per entry. A line with two changed site entries therefore appears twice. Entries
	 * at the two allocation-only site types keep statusFrom. Nothing is written to the database;
	 * the map must be saved for the change to persist.
	 */
	public ArrayList<Integer> changeStockAllocationStatuses(Hashtable stockAllocations, int statusFrom, int statusTo)
		throws SQLException
	{
		// This is a constant false, so the trace output below is skipped.
		final boolean debug = false;
		
		ArrayList<Integer> changed = new ArrayList<Integer>();
		
		if (debug) {
			System.out.println("changeStockAllocationStatuses: convertStockAllocationTransLineIds: " + stockAllocations
					+ "    statusFrom: " + statusFrom + "  statusTo: " + statusTo);
		}
		
		// A null map returns an empty list, not null.
		if (stockAllocations == null) {
			return changed;
		}
		
		Enumeration en = stockAllocations.keys();
		while (en.hasMoreElements()) {
			Object key = en.nextElement();
		
			// each entry: SITE_ID, QUANTITY, TRANS_LINE_ID, STATUS, STOCK_MOVEMENT_ID
			ArrayList<Vector> alnew = new ArrayList<Vector>();
			ArrayList al = (ArrayList) stockAllocations.get(key);
			for (int i=0; i < al.size(); i++) {
				Vector vinner = (Vector) al.get(i);
				int siteId = ((Number) vinner.get(0)).intValue();
				float qty = ((Number) vinner.get(1)).floatValue();
				int transLineId = ((Number) vinner.get(2)).intValue();
				int status = ((Number) vinner.get(3)).intValue();
				int stockMoveId = ((Number) vinner.get(4)).intValue();
				if (debug) {
					System.out.println("changeStockAllocationStatuses:status: " + status + "    statusFrom: " + statusFrom + "  statusTo: " + statusTo);
				}
				if (status == statusFrom) {
					
					boolean allowChange = true;
					if (getPersistenceManager().getSite().getSiteTypeDomainId(siteId) == Site.SITE_TYPE_ALLOW_STOCK_ALLOCATION_ONLY
							|| getPersistenceManager().getSite().getSiteTypeDomainId(siteId) == Site.SITE_TYPE_ALLOW_STOCK_ALLOCATION_ALLWAYS) {
						// allocation-only sites keep their status
						allowChange = false;
					}
					if (debug) {
						System.out.println("changeStockAllocationStatuses:allowChange: " + allowChange + "    statusFrom: " + statusFrom + "  statusTo: " + statusTo);
					}
					
					if (allowChange) {
						
						// The quantity is rebuilt from the float, so the scale of 2 set by
						// getTransactionSiteAllocations becomes 1.5 instead of 1.50.
						Vector vinnernew = ArrayHelper.convertArrayToVector(new Object[]{
								new Integer(siteId),
								new BigDecimal(qty),
								new Integer(transLineId),
								new Integer(statusTo),
								new Integer(stockMoveId),
						});
						alnew.add(vinnernew);
						changed.add(new Integer(transLineId));
					} else {
						alnew.add(vinner);		
					}
					
				} else {
					alnew.add(vinner);
				}
				
				if (debug) {
					System.out.println("changeStockAllocationStatuses:alnew: " + alnew);
				}
			}
			
			stockAllocations.remove(key);
			stockAllocations.put(key, alnew);
		}
		
		if (debug) {
			System.out.println("changeStockAllocationStatuses:stockAllocations: " + stockAllocations + "  changed: " + changed);
		}
		
		return changed;
		
	}

	/**
	 * @return non-removed qty (not able to be removed)
	 */
	public int removeStockAllocationTransLineId(Hashtable stockAllocations, int transactionLineId, int qtyToRemove)
		throws SQLException
	{
		// Accumulates the quantities of kept entries, each one truncated to int before it is
		// added.
		int qtyNotRemoved = 0;
		if (stockAllocations == null) {
			return qtyNotRemoved;
		}
		
		Enumeration en = stockAllocations.keys();
		while (en.hasMoreElements()) {
			Object key = en.nextElement();
		
			// each entry: SITE_ID, QUANTITY, TRANS_LINE_ID, STATUS, STOCK_MOVEMENT_ID
			ArrayList alnew = new ArrayList();
			ArrayList al = (ArrayList) stockAllocations.get(key);
			for (int i=0; i < al.size(); i++) {
				Vector vinner = (Vector) al.get(i);
				int siteId = ((Number) vinner.get(0)).intValue();
				float qty = ((Number) vinner.get(1)).floatValue();
				int transLineId = ((Number) vinner.get(2)).intValue();
				int status = ((Number) vinner.get(3)).intValue();
				// Only entries on the given line are considered for removal; entries on every
				// other line are kept untouched.
				if (transactionLineId == transLineId) {
					
					// An entry is kept when three conditions all hold: its status is allocated or
					// later, Site.isBackOrder is false for its site, and it is either past
					// allocation or at a site type other than the two allocation-only types.
					// Example: TYPE_PICKED at an ordinary site is kept and its quantity counts.
					// TYPE_STOCK_ALLOCATED at an allocation-only site is dropped. Any status below
					// TYPE_STOCK_ALLOCATED, such as TYPE_ORDER_PLACED, is dropped.
					if (status >= TransactionLineStatus.TYPE_STOCK_ALLOCATED
							&& !Site.isBackOrder(getPersistenceManager().getConnection(), siteId)
							&& (status != TransactionLineStatus.TYPE_STOCK_ALLOCATED
								|| (getPersistenceManager().getSite().getSiteTypeDomainId(siteId) != Site.SITE_TYPE_ALLOW_STOCK_ALLOCATION_ONLY
									&& getPersistenceManager().getSite().getSiteTypeDomainId(siteId) != Site.SITE_TYPE_ALLOW_STOCK_ALLOCATION_ALLWAYS)
								)
							) {
						// allocation can't be removed: keep it
						alnew.add(vinner);
						// The cast truncates, so a quantity of 2.5 adds 2.
						qtyNotRemoved += (int) qty;
						continue;
					}
					
					// don't keep this trans line id (-> removed)
					
				} else {
					alnew.add(vinner);
				}
			}
			
			stockAllocations.remove(key);
			stockAllocations.put(key, alnew);
		}
		
		return qtyNotRemoved;
	}

	
	/**
	 * Delete all status entries for specified transId
	 */
	public void deleteForTransaction(int transactionId)
	throws Exception
	{
		// A null filter deletes every status row of the transaction.
		deleteForTransaction(transactionId,null);

	}

	public void deleteForTransaction(int transactionId, ArrayList includeVendorArticleIds)
	throws Exception
	{
		
		deleteForTransaction(this.getPersistenceManager(), transactionId, 
				includeVendorArticleIds);

	}
	
	/**
	 * The include list is matched against tl.vendor_article_id. List.toString with the brackets
	 * stripped turns [3, 7] into "3, 7". A null or empty list deletes every status row of the
	 * transaction.
	 */
	public static void deleteForTransaction(PersistenceManager pm, int transactionId, ArrayList includeVendorArticleIds)
		throws Exception
	{

		Statement stmt = null;
		
		PreparedStatement pstmt2 = null;
		
		try {
			
			String includeList = null;
			if (includeVendorArticleIds != null
					&& includeVendorArticleIds.size() > 0) {
				includeList = includeVendorArticleIds.toString()
				.substring(1, includeVendorArticleIds.toString().length()-1);
			}
			
			// Rows at site 0 are included here, unlike in changeTransactionLineStatuses.
			String sql = "select tls." + TRANSACTION_LINE_STATUS_ID 
			+ ", tl." + VENDOR_ARTICLE_ID + ", tls." + SITE_ID
			+ " from transaction_line tl, " + TABLE_NAME + " tls"
			+ " where tls." 
			+ TRANSACTION_LINE_ID + " = tl.transaction_line_id"
			+ " and tl.transaction_id = " + transactionId;
			
			if (includeList != null) {
				sql += " and tl." + VENDOR_ARTICLE_ID + " in (" + includeList + ") ";
			}
			
			String sql2 = "update vendor_article_site set updated_on = ? where vendor_article_id=? and site_id=? ";
			
			stmt = pm.getConnection().createStatement();
			pstmt2 = pm.getConnection().prepareStatement(sql2);
			
			ResultSet rs = stmt.executeQuery(sql);
			ArrayList al = new ArrayList();
			// Filled together with al, so index i names the same row in both lists.
			Vector tlsVaAndSiteIds = new Vector();
			
			while (rs.next()) {
				al.add(new Integer(rs.getInt(1)));
				int vaId = rs.getInt(2);
				int siteId = rs.getInt(3);
				tlsVaAndSiteIds.add(new Pair(new Integer(vaId), new Integer(siteId)));
			}
			
			Timestamp batchDate = new Timestamp(PersistenceManager.getTimeInMillis()); 
			
			// Deletes reuse stmt. Re-executing a JDBC Statement closes its open result set, which
			// is why all the rows are read into lists first.
			for (int i=0; i < al.size(); i++) {
				int transLineStatusId = ((Number) al.get(i)).intValue();
				String delSql = "delete from " + TABLE_NAME + " where " + TRANSACTION_LINE_STATUS_ID
					+ " = " + transLineStatusId;
				
				stmt.executeUpdate(delSql);
				
				// touch the site's vendor_article_site updated_on for the deleted allocation
				try {
					int vaId = ((Integer) ((Pair) tlsVaAndSiteIds.get(i)).get(0)).intValue();
					int siteId = ((Integer) ((Pair) tlsVaAndSiteIds.get(i)).get(1)).intValue();
					
					pstmt2.setTimestamp(1, batchDate);
					pstmt2.setInt(2, vaId);
					pstmt2.setInt(3, siteId);
					pstmt2.executeUpdate();
				} catch (Exception ee) { ee.printStackTrace(); }
			}
			al = null;
		
		} finally {
			
			if (stmt != null) {
				stmt.close();
			}
			try { if (pstmt2 != null) { pstmt2.close(); } } catch (SQLException ee32) { }
		}

	}


	/**
	 * Prints each entry's site, its quantity truncated to int, its line id and its status; the
	 * stock movement id is not printed. A null map prints nothing.
	 */
	public static void debugOutStockAllocation(Hashtable stockAllocations) {
		if (stockAllocations != null) {
			Enumeration en = stockAllocations.keys();
			while (en.hasMoreElements()) {
				Object key = en.nextElement();
				ArrayList al = (ArrayList) stockAllocations.get(key);
				for (int i=0; i < al.size(); i++) {
					Vector vinner = (Vector) al.get(i);
					System.out.println("   siteId: " + ((Number) vinner.get(0)).intValue()
						+ "   qtyAvail: " + ((Number) vinner.get(1)).intValue()
						+ "   Idx: " + ((Number) vinner.get(2))
						+ "   Status: " + ((Number) vinner.get(3))
						);
				}
			}
		}
	}
	
	/**
	 * @return qty of items in trans line (Ordered, StockAllocated etc) - saved in TransactionLineStatus
	 */
	public static int getTransactionListStatusQty(PersistenceManager pm, Integer transLineId)
		throws SQLException
	{
		// A non-null qty switches getTransactionLineStatus into quantity mode, which returns
		// (total, total). BigDecimal is immutable, so the total comes back through the pair and
		// not through this variable.
		BigDecimal qty = new BigDecimal(0);
		Pair pair = getTransactionLineStatus(pm, transLineId, qty);
		qty = (BigDecimal) pair.get(0);
		return qty.intValue();
	}

	public static Pair getTransactionLineStatus(PersistenceManager pm, Integer transLineId)
		throws SQLException
	{
		// A null qty selects the (status id, description) result.
		return getTransactionLineStatus(pm, transLineId, null);
	}

	/**
	 * @param transLineId
	 * @return Pair of (status id, status description), or (qty, qty) when qty is given
	 * @throws SQLException
	 */
	public static Pair getTransactionLineStatus(PersistenceManager pm, Integer transLineId, BigDecimal qty)
		throws SQLException
	{
		// Column 3 adds a row's quantity when no stock movement reason type is joined, or when
		// that type equals 14 for transaction types other than 1035 and 13 for 1035. Otherwise it
		// subtracts the quantity. Rows at site type 6070 collapse to status -1. The left outer
		// joins keep rows that have no stock movement. Results are grouped by columns 1, 2 and 4
		// and ordered by status id.
		String sql = "select " 
		// special order sites report as -1 / 'ORD'
		+ "case when s.site_type_domain_id = 6070"
		+ " then -1 else tls." + TransactionLineStatus.TRANSACTION_LINE_STATUS_TYPE_DOMAIN_ID + " end"
		
		+ ", \t\t" 
		
		+ "case when s.site_type_domain_id = 6070"
		+ " then 'ORD'"
		+ " else"
		
		+ " case tls." + TransactionLineStatus.TRANSACTION_LINE_STATUS_TYPE_DOMAIN_ID
		+ " when " + TransactionLineStatus.TYPE_STOCK_ALLOCATED	
		+ " then s.site_code"
	
		+ " when " + TransactionLineStatus.TYPE_PICKED + " then 'PCK'"
		+ " when " + TransactionLineStatus.TYPE_PACKED + " then 'PCK'"
	
		+ " when " + TransactionLineStatus.TYPE_DESPATCHED
		// refunds:
		+ " then case when th.transaction_type_domain_id is null or th.transaction_type_domain_id <> 1035"
		
		+ " then 'DSP'"
		+ " else"
		// sale returns:
		+ " case when th.transaction_sub_type_domain_id = 2230"
		+ " and (dd.domain_type_domain_id is null or dd.domain_type_domain_id = 14)"
		+ " then 'OUT'"
		+ " else"
		+ " 'RCD'" 
		+ " end"
		+ " end"	
		+ " else null"
		+ " end end"
	
		+ ", \t\t"
		// quantity is negated for stock moves whose reason code doesn't match the transaction type
		+ "sum(case when dd.domain_type_domain_id"
			+ " is null or dd.domain_type_domain_id"
			+ " = (case when th.transaction_type_domain_id <> 1035"
			+ " then 14"
			+ " else 13 end)"
			+ " then tls." + TransactionLineStatus.QUANTITY 
			+ " else tls." + TransactionLineStatus.QUANTITY + " * -1 end)"
			+ ",        case when th.transaction_sub_type_domain_id = 2230"
			+ " then dd.domain_type_domain_id"
			+ " else 0 end"
			
		+ "  from transaction_line tl, transaction_hdr th, "
		+ "\t site s, "
		+ "\t " + TABLE_NAME + " tls "
		+ "\t \tleft outer join stock_movement sm on sm.stock_movement_id = tls." + STOCK_MOVEMENT_ID 
		+ " \t \tleft outer join domain_data dd on dd.domain_id = sm.reason_code_domain_id"
		+ "  where tl.transaction_id = th.transaction_id"
		+ " and tl.transaction_line_id = tls." + TransactionLineStatus.TRANSACTION_LINE_ID 
		
		+ "   and tl.transaction_line_id = " + transLineId
		+ "  and s.site_id = tls." + TransactionLineStatus.SITE_ID + " "
		
		+ " group by 1,2,4"
		+ "  order by 1,2,3 ";

		// Stays null if every row sums to zero.
		String lineStatusDesc = null;
		int lineStatusId = 0;
		
		System.out.println("sql2: " + sql);
		Statement stmt = null;
		try {
			stmt = pm.getConnection().createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) {
				int quantity = rs.getInt(3);
				if (quantity != 0) {
				
					// Keeps the smallest status id among rows with a quantity. Example: rows at
					// 5940 and 5910 give 5910. Because -1 is below every TYPE_ code, a row at site
					// type 6070 wins.
					if (rs.getInt(1) < lineStatusId || (lineStatusId == 0)) {
						lineStatusId = rs.getInt(1);
					}
					
					// Descriptions are joined with ", ".
					if (lineStatusDesc == null) {
						lineStatusDesc = "";
					} else {
						lineStatusDesc += ", ";
					}
					String descLine = "";
					// The sign flip stays in quantity, so quantity mode below also adds the
					// absolute value.
					if (quantity < 0) {
						quantity = quantity * -1;
					}
					// A count of 1 is left out of the text. Example: 2 picked and 1 despatched
					// give "2 PCK, DSP".
					if (quantity > 1) {
						descLine += quantity + " ";	
					}
					
					System.out.println("rs.getString(2): " + rs.getString(2) + "   quantity: " + quantity);
					descLine += (rs.getString(2) == null ? "" : rs.getString(2));
					
					lineStatusDesc += descLine;
				}
				if (qty != null) {
					qty = qty.add(new BigDecimal(quantity));
				}
			}
			
			System.out.println("lineStatusDesc: " + lineStatusDesc);
		} catch (Exception eere) {
			eere.printStackTrace();
			ExceptionManager.writeToErrorLog(eere);
			throw new SQLException(eere);
		} finally {
			stmt.close();
		}

		// Quantity mode puts the same total in both slots of the pair.
		if (qty != null) {
			return new Pair(qty, qty);
		} else {
			return new Pair(new Integer(lineStatusId), lineStatusDesc);
		}
	}
	
	/**
	 * Returns the distinct line ids of a transaction that have a row with status 5910, the value
	 * of TYPE_STOCK_ALLOCATED, at a site whose type is SITE_TYPE_ALLOW_STOCK_ALLOCATION_ALLWAYS.
	 * The result can be limited to lines whose vendor article is in the include list.
	 */
	public static ArrayList<Integer> getBackOrderTransactionLineIds(PersistenceManager pm, int transactionId, ArrayList vendorArticleIncludeList)
		throws SQLException
	{
		
		ArrayList<Integer> al = new ArrayList();
		
		String includeList = null;
		// A null or empty include list applies no vendor article filter. Otherwise the list's
		// toString without its brackets forms the IN clause.
		if (vendorArticleIncludeList != null
				&& vendorArticleIncludeList.size() > 0) {
			includeList = vendorArticleIncludeList.toString()
			.substring(1, vendorArticleIncludeList.toString().length()-1);
		}
		
		String sql = " select distinct tls." + TRANSACTION_LINE_ID +
			"  from " + TABLE_NAME + " tls,  transaction_line tl, site s" +
			"  where tls.tran_line_status_type_domain_id = 5910  " +
			"  and tls." + SITE_ID + " = s.site_id" +
			"  and tls." + TRANSACTION_LINE_ID + " = tl.transaction_line_id" +
			"  and s.site_type_domain_id = " + Site.SITE_TYPE_ALLOW_STOCK_ALLOCATION_ALLWAYS +
			" " +
			" and tl.transaction_id = " + transactionId
			+ " ";
		
		if (includeList != null) {
			sql += " and tl.vendor_article_id in (" + includeList + ")";
		}
		
		Statement stmt = null;
		try {
			stmt = pm.getConnection().createStatement();
			
			ResultSet rs = stmt.executeQuery(sql);
			while(rs.next()) {
				int transLineId = rs.getInt(1);
				al.add(Integer.valueOf(transLineId));
			}
		} finally {
			stmt.close();
		}
		
		return al;
	}



	
}
