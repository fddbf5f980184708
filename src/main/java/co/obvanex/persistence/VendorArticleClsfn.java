/*
 * Reads and writes rows of the vendor_article_clsfn table, where each row links a parent vendor
 * article (vendor_article_id1) to a child (vendor_article_id2) and may carry an option id and
 * override price, quantity, reorder level and short description. Instance methods use the
 * inherited row access (getRow, getRows, update, alias-qualified keys) bound to the
 * PersistenceManager given at construction. Static methods take a Connection or PersistenceManager
 * and build their own SQL by string concatenation. Many methods walk the parent/child graph,
 * recursing one level per query or, in getAllClsfnsToRoot, looping breadth-first. Many lookups
 * catch SQLException, log it and return a sentinel such as 0, -1, false, null or an empty string
 * instead of throwing.
 */
package co.obvanex.persistence;

import co.obvanex.model.datanavigation.QuerySet;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.Triplet;
import co.obvanex.model.utils.multichannel.ArticleOptionsHandler;
import co.obvanex.model.website.WebSite;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * The inherited base supplies tableName, getAlias, getRow, getRows and update to the instance
 * methods; the static methods do not touch any instance and work only on the connection they are
 * given.
 */
public class VendorArticleClsfn extends AbstractPersistenceObject{
	/**
	 * The same table name is used by the inherited row access and by every hand-built SQL string
	 * below, so renaming it here changes both.
	 */
	public static final String TABLE_NAME = "vendor_article_clsfn";
	public static final String ID_GENERATOR_NAME = "gen_vendor_article_clsfn_id";
	
	/**
	 * Column name constants double as SQL identifiers and as bare Hashtable keys; rows read
	 * through getRow come back keyed as alias plus "." plus one of these names.
	 */
	public static final String VENDOR_ARTICLE_CLSFN_ID = "vendor_article_clsfn_id";
	public static final String VENDOR_ARTICLE_ID1 = "vendor_article_id1";
	public static final String VENDOR_ARTICLE_ID2 = "vendor_article_id2";
	public static final String OPTION_ID = "option_id";
	public static final String OVERRIDE_PRICE = "override_price";
	public static final String OVERRIDE_QUANTITY = "override_quantity";
	public static final String OVERRIDE_REORDER_LEVEL = "override_reorder_level";
	public static final String OVERRIDE_SHORT_DESCRIPTION = "override_short_description";

	
	
	
	/**
	 * @param pm The PersistenceManager instance that manages this 
	 * object. It will be used for all subsequent operations on the data
	 * stored by this object.
	 */
	public VendorArticleClsfn(PersistenceManager pm) throws Exception{
		// Table, id generator and primary key are the same in both modes; only the column and
		// label lists depend on the compatibility flag.
		super(pm);			
		setTableName(TABLE_NAME);					
		setIDGeneratorName(ID_GENERATOR_NAME);
		// In compatibility mode override_short_description is left out of both lists, so rows read
		// or written through the base class in that mode carry seven columns. Labels must stay in
		// the same order and count as columns in both branches.
		if(PersistenceManager.website3_01_03CompatibilityMode){
			setColumnList(new String[] {
					VENDOR_ARTICLE_CLSFN_ID, 
					VENDOR_ARTICLE_ID1, 
					VENDOR_ARTICLE_ID2, 
					OPTION_ID,
					OVERRIDE_PRICE,
					OVERRIDE_QUANTITY,
					OVERRIDE_REORDER_LEVEL });
			setColumnLabelsList(new String[] {
					"Vendor Article Clsfn Id",
					"Parent Vendor Article Id",
					"Child Vendor Article Id",
					"Option",
					"override_price",
					"override_quantity",
					"override_reorder_level"});
		} else {
			setColumnList(new String[] {
					VENDOR_ARTICLE_CLSFN_ID, 
					VENDOR_ARTICLE_ID1, 
					VENDOR_ARTICLE_ID2, 
					OPTION_ID,
					OVERRIDE_PRICE,
					OVERRIDE_QUANTITY,
					OVERRIDE_REORDER_LEVEL,
					OVERRIDE_SHORT_DESCRIPTION });
			setColumnLabelsList(new String[] {
					"Vendor Article Clsfn Id",
					"Parent Vendor Article Id",
					"Child Vendor Article Id",
					"Option",
					"override_price",
					"override_quantity",
					"override_reorder_level",
					"override_short_description"});
		}
		// The primary key is vendor_article_clsfn_id, which getRow(int) and update rely on to find
		// a single row.
		setPrimaryKeyColumnName(VENDOR_ARTICLE_CLSFN_ID);		
	}
	
	
	
	
	
	/**
	 * Passing a null owner makes the three-argument overload run the DELETE at once instead of
	 * storing it.
	 */
	public void remove(int parentVendorArticleId, int childvendorArticleId) throws SQLException{
		remove(parentVendorArticleId, childvendorArticleId, null);
	}
	
	/**
	 * Deletes every row with this parent/child pair, so if the pair is stored more than once, all
	 * copies go.
	 */
	public void remove(int parentVendorArticleId, int childvendorArticleId, Integer persistenceThreadOwner) throws SQLException{
		String sql = "DELETE FROM " 
			+ this.tableName 
			+ " WHERE " 
			+ this.VENDOR_ARTICLE_ID1 + " = " + parentVendorArticleId
			+ " AND " + this.VENDOR_ARTICLE_ID2 + " = " + childvendorArticleId;
		// With no owner the statement runs now on the manager's connection and is closed in
		// finally; with an owner the SQL text is handed to the SQL cache under that owner id and
		// is not executed here.
		if(persistenceThreadOwner == null) {
			Statement stmt = getPersistenceManager().getConnection().createStatement();
			try{
				stmt.executeUpdate(sql);
			} finally {
				if(stmt != null)
					stmt.close();
			}
		} else {
			persistenceManager.getSqlCache().addStoredSQLStatement(persistenceThreadOwner, sql);
		}	
	}
	
	/**
	 * Returns -1 when no row has this id; otherwise the parent id is read from the alias-qualified
	 * key that getRow produces.
	 */
	public int getParentVendorArticleId(int vendorArticleClsfnId) throws SQLException{
		Hashtable row = this.getRow(vendorArticleClsfnId);
		if(row == null)
			return -1;
		else
			return (Integer)row.get(this.getAlias() + "." + this.VENDOR_ARTICLE_ID1);
	}

	/**
	 * Uses the manager's current connection; the two-argument form lets a caller supply another
	 * one.
	 */
	public Pair getParentChildVendorArticleId(int vendorArticleClsfnId) throws SQLException{
		return getParentChildVendorArticleId(getPersistenceManager().getConnection(), vendorArticleClsfnId);
	}
	
	/**
	 * Returns a Pair of (parent id, child id) as Integers, or null when the link id has no row.
	 */
	public Pair getParentChildVendorArticleId(Connection conn, int vendorArticleClsfnId) throws SQLException{
		Hashtable row = this.getRow(conn, vendorArticleClsfnId);
		if(row == null)
			return null;
		else{
			Integer parentId = (Integer)row.get(this.getAlias() + "." + this.VENDOR_ARTICLE_ID1);
			Integer childId = (Integer)row.get(this.getAlias() + "." + this.VENDOR_ARTICLE_ID2);
			return new Pair(parentId, childId);
		}
	}
	
	public int getVendorArticleClsfnId(int parentVendorArticleId, int childVendorArticleId) throws SQLException{
		return getVendorArticleClsfnId(getPersistenceManager().getConnection(), parentVendorArticleId, childVendorArticleId);
	}
	
	/**
	 * Looks first for the exact parent/child pair. If none is found it accepts any row whose child
	 * matches, but only when exactly one such row exists. For example, if child 7 sits under
	 * parents 3 and 5 and the caller asks for (9, 7), the fallback finds two rows and -1 is
	 * returned.
	 */
	public int getVendorArticleClsfnId(Connection conn, int parentVendorArticleId, int childVendorArticleId) throws SQLException{
		Vector rows = this.getRows(conn,
				"where " + this.getAlias() + "."  + this.VENDOR_ARTICLE_ID1
				+ " = " + parentVendorArticleId
				+ " AND " + this.getAlias() + "."  + this.VENDOR_ARTICLE_ID2
				+ " = " + childVendorArticleId);
		
		
		if(rows == null || rows.size() == 0){
			// may be this is actually the parent
			rows = this.getRows(conn,
					"where " + this.getAlias() + "."  + this.VENDOR_ARTICLE_ID2
					+ " = " + childVendorArticleId);
					
			// An ambiguous or empty fallback returns -1 at once; a single match falls through and
			// its id is returned below.
			if(rows.size() != 1)
				return -1;
		}
		if(rows == null || rows.size() == 0)
			return -1;
		else {
			Hashtable row = (Hashtable)rows.get(0);
			return (Integer)row.get(this.getAlias() + "." + this.VENDOR_ARTICLE_CLSFN_ID);
		}
	}	
	
	
	
	/**
	 * Works from master_article_index rows for this child under rootVaId. vac is a direct link
	 * from the given parent to the index row's master, and vac1 is the link from that master down
	 * to the child. The CASE prefers vac's id and falls back to vac1's. The ORDER BY puts rows
	 * where vac matched the parent first.
	 */
	public static int getVendorArticleClsfnId(Connection conn,int parentVendorArticleId, int childVendorArticleId,  int rootVaId) throws SQLException{
		int vendorArticleClsfnId = 0;
		String sql = "select case when vac.vendor_article_clsfn_id is not null then vac.vendor_article_clsfn_id else vac1.vendor_article_clsfn_id end  from master_article_index mai "
			+ " left outer join vendor_article_clsfn vac on vac.vendor_article_id1 = " + parentVendorArticleId
			+ " and vac.vendor_article_id2 = mai.master_vendor_article_id "
			+ " left outer join vendor_article_clsfn vac1 on vac1.vendor_article_id1 = mai.master_vendor_article_id and vac1.vendor_article_id2 = mai.vendor_article_id "
			+ " where mai.vendor_article_id = " + childVendorArticleId
			+ " and mai.root_vendor_article_id = " + rootVaId + " "
			+ " order by case when vac.vendor_article_id1 = " + parentVendorArticleId
			+ " then 1 else 0 end desc ";
		Statement stmt = null;
		try{
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			// Only the first row is read. A NULL result reads as 0 under JDBC getInt, the same
			// value returned when there are no rows.
			while(rs.next()){
				vendorArticleClsfnId = rs.getInt(1);
				break;
			}
		} finally {
			try{ if(stmt != null){stmt.close();}}catch(Exception e){}
		}
		return vendorArticleClsfnId;
	}
	
	public static ArrayList<Integer> getVendorArticleClsfnIds(Connection conn,int parentVendorArticleId, int childVendorArticleId,  int rootVaId) throws SQLException{
		return getVendorArticleClsfnIds(conn,parentVendorArticleId, childVendorArticleId,  rootVaId, null);
	}
	
	/**
	 * Differs from the single-result version in two ways. vac's id is chosen only when the index
	 * row has cache_is_leaf = 1. For non-leaf rows, vac1's child condition compares the column
	 * with itself, so it matches any child link of the master.
	 */
	public static ArrayList<Integer> getVendorArticleClsfnIds(Connection conn,int parentVendorArticleId, int childVendorArticleId,  int rootVaId, WebSite website) throws SQLException{
		ArrayList<Integer> clsfnIds = new ArrayList<Integer>();
		int vendorArticleClsfnId = 0;
		String sql = "select case when vac.vendor_article_clsfn_id is not null and mai.cache_is_leaf = 1 then vac.vendor_article_clsfn_id else vac1.vendor_article_clsfn_id end  from master_article_index mai "
			+ " left outer join vendor_article_clsfn vac on vac.vendor_article_id1 = " + parentVendorArticleId
			+ " and vac.vendor_article_id2 = mai.master_vendor_article_id "
			+ " left outer join vendor_article_clsfn vac1 on vac1.vendor_article_id1 = mai.master_vendor_article_id and vac1.vendor_article_id2 = (case when mai.cache_is_leaf = 1 then mai.vendor_article_id else vac1.vendor_article_id2 end)"
			+ " where mai.vendor_article_id = " + childVendorArticleId
			+ " and mai.root_vendor_article_id = " + rootVaId + " "
			+ " order by case when vac.vendor_article_id1 = " + parentVendorArticleId
			+ " then 1 else 0 end desc ";
		Statement stmt = null;
		try{
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			// Every row is scanned and only positive ids are kept, so NULL and 0 results are
			// dropped. Repeated ids are not merged.
			while(rs.next()){
				vendorArticleClsfnId = rs.getInt(1);
				if(vendorArticleClsfnId > 0)
					clsfnIds.add(vendorArticleClsfnId);
			}
		} finally {
			try{ if(stmt != null){stmt.close();}}catch(Exception e){}
		}
		return clsfnIds;
	}
	
	/**
	 * Copies the override and option columns from one link row onto another while keeping the
	 * target's id, parent and child. It returns silently if either row is missing or empty, or if
	 * the target has no id.
	 */
	public  void copyLinkClsfnValues(int sourceVendorArticleClsfnId, int targetVendorArticleClsfnId,  int persistenceThreadOwner) throws SQLException{
		Hashtable sourceRow = getRow(sourceVendorArticleClsfnId);
		Hashtable targetRow = getRow(targetVendorArticleClsfnId);
		if(sourceRow == null || sourceRow.size() == 0 || targetRow == null || targetRow.size() == 0)
			return;
		
		Integer targetClsfnId = (Integer)targetRow.get(this.getAlias() + "." + this.VENDOR_ARTICLE_CLSFN_ID);
		
		if(targetClsfnId == null)
			return;
		
		// The update map holds bare column names, matching what update receives elsewhere, and
		// always includes the target's primary key next to the copied columns.
		Hashtable updateRow = new Hashtable();
		updateRow.put(this.VENDOR_ARTICLE_CLSFN_ID, targetClsfnId);
		boolean changed = false;
		for (Iterator iter = sourceRow.keySet().iterator(); iter.hasNext();) {
			String fullColumn = (String)iter.next();
			// stripAlias turns keys like "alias.override_price" into "override_price", so the skip
			// test and the update map both use bare names.
			String column = QuerySet.stripAlias(fullColumn);

			if( column.equals(this.VENDOR_ARTICLE_CLSFN_ID) ||column.equals(this.VENDOR_ARTICLE_ID1) || column.equals(this.VENDOR_ARTICLE_ID2))
				continue;
			Object sourceObj = sourceRow.get(fullColumn);
			Object targetObj = targetRow.get(fullColumn);
			// This compares references, not values. Two nulls are skipped, but equal non-null
			// values held in separate objects count as a change and are still copied.
			if(sourceObj == targetObj)
				continue;
			else {
				updateRow.put(column, sourceObj);
				changed = true;
			}
		}
		// No update is issued unless at least one column was copied. The owner id is boxed and
		// passed to update.
		if(changed)
			update(updateRow, new Integer(persistenceThreadOwner));
	}
	
	/**
	 * Builds insert data keyed by bare column names. It includes no id, which the generator named
	 * above supplies, and no short description. The three overrides are boxed as Float and the ids
	 * as Integer.
	 */
	public static Hashtable createHashtable(int vendorArticleId1, int vendorArticleId2, float overridePrice, float overrideQuantity, float overideReorderLevel, int optionId){
		Hashtable data = new Hashtable();
		data.put(VENDOR_ARTICLE_ID1, new Integer(vendorArticleId1));
		data.put(VENDOR_ARTICLE_ID2, new Integer(vendorArticleId2));
		data.put(OVERRIDE_PRICE, new Float(overridePrice));
		data.put(OVERRIDE_QUANTITY, new Float(overrideQuantity));
		data.put(OVERRIDE_REORDER_LEVEL, new Float(overideReorderLevel));
		data.put(OPTION_ID, new Integer(optionId));
		return data;
	}
	
	/**
	 * This function is on master vendor article id
	 */
	public boolean hasChildren(int vendorArticleId){
		// Delegates to the static form with this object's manager.
		return hasChildren(getPersistenceManager(), vendorArticleId);
	}
	
	/**
	 * This function is on master vendor article id
	 */
	public static boolean hasChildren(PersistenceManager pm, int vendorArticleId){
		// Counts links whose parent is vendorArticleId and whose child article's type is outside
		// the three listed type ids; any count above zero means true. A query error is printed and
		// reported as false.
		boolean hasChildren = false;
		try{
			String sql = "SELECT count(1) from " + TABLE_NAME + " vac, vendor_article va, article a "
			+ "where vac."+VENDOR_ARTICLE_ID2+" = va.vendor_article_id and va.article_id = a.article_id and a."
			+ "article_type_domain_id not in (1017,1018,1016)"
			+ " and vac." + VENDOR_ARTICLE_ID1 + " = " + vendorArticleId;
			Statement stmt = pm.getConnection().createStatement();
			try{
				ResultSet rs = stmt.executeQuery(sql);
				while(rs.next()) {
					hasChildren = rs.getInt(1) > 0;
				}
			}finally {
				if(stmt != null)
					stmt.close();
			}
			return hasChildren;
		}catch(SQLException e){
			e.printStackTrace();
			return false;
		}
	}
	
	
	/**
	 * vendorArticleId is matched against VENDOR_ARTICLE_ID2; walks up through the parents recursively
	 */
	public static boolean isInArchiveGroup(PersistenceManager pm, int vendorArticleId){
		try{
			// Walks upward. It finds the links whose child is vendorArticleId, together with each
			// parent's article type, and stops when a parent has the archive type.
			String sql = "select vac." + VENDOR_ARTICLE_ID1 + ", a.article_type_domain_id from " + TABLE_NAME + " vac, vendor_article va, article a "
			+ "where va.vendor_article_id = vac."+VENDOR_ARTICLE_ID1+" and va.article_id = a.article_id" 
			+ " and vac." + VENDOR_ARTICLE_ID2 + " = " + vendorArticleId;
			Statement stmt = pm.getConnection().createStatement();
			try{
				ResultSet rs = stmt.executeQuery(sql);
				// Only the first parent row is examined: an archive parent returns true, any other
				// parent recurses into that parent. An article with no parent ends the walk with
				// false.
				while(rs.next()) {
					int parentVendorArticleId = rs.getInt(1);
					int articleType = rs.getInt(2);
					if(articleType == Article.ARTICLE_TYPE_CLASSIFICATION_ARCHIVE)
						return true;
					else
						return isInArchiveGroup(pm, parentVendorArticleId);
				}
			}finally {
				if(stmt != null)
					stmt.close();
			}
				return false;
		}catch(SQLException e){
			e.printStackTrace();
			return false;
		}		
	}
	

	/**
	 * This function is on master vendor article id
	 */
	@Deprecated
	public static boolean isInGroup(PersistenceManager pm, int vendorArticleId, int groupId, Vector<Integer> parentVec){
		try{
            // Same upward walk as isInArchiveGroup, but it matches the parent id against groupId
            // and appends every parent it visits to the caller's parentVec. For example, with
            // chain 10 to 5 to 2 and groupId 2, parentVec gains 5 and then 2, and the result is
            // true.
            String sql = "select vac." + VENDOR_ARTICLE_ID1 + " from " + TABLE_NAME + " vac, vendor_article va, article a "
			+ "where va.vendor_article_id = vac."+VENDOR_ARTICLE_ID1+" and va.article_id = a.article_id" 
			+ " and vac." + VENDOR_ARTICLE_ID2 + " = " + vendorArticleId;
			Statement stmt = pm.getConnection().createStatement();
            try{
				ResultSet rs = stmt.executeQuery(sql);
				while(rs.next()) {
                    int parentVendorArticleId = rs.getInt(1);
                    // The parent is added before the comparison, so when a match is found the
                    // group id itself is the last entry in parentVec.
                    parentVec.add(parentVendorArticleId);
                    if(parentVendorArticleId == groupId)
                        return true;
                    else
                        return isInGroup(pm, parentVendorArticleId, groupId, parentVec);
				}
			}finally {
				if(stmt != null)
					stmt.close();
			}
            return false;
		}catch(SQLException e){
			e.printStackTrace();
			ExceptionManager.writeToErrorLog(e);
			return false;
		}		
	}

    //Store all possible options in ArticleOptionsHandler object.
    public static ArticleOptionsHandler getAllPossibleOptionsForProduct(PersistenceManager pm, int channelId, int masterVendorArticleId) {
        ArticleOptionsHandler articleOptionsHandler = new ArticleOptionsHandler();
        // Starts the recursion at the master with option 0, no inherited option pairs and zero
        // ids; every leaf option found below is added to the returned handler.
        getAllPossibleOptionsForProduct(pm,channelId,masterVendorArticleId,masterVendorArticleId,0, articleOptionsHandler, new ArrayList<Pair>(),0,0,0, 0);
        return articleOptionsHandler;
    }
	
	/**
	 * Each call loads the children linked under vendorArticleId whose article type is 1016. It
	 * recurses into each child that has a positive option id, passing that child's link id,
	 * picture and text ids down. When no such child exists, the current node is recorded as a
	 * leaf.
	 */
	public static void getAllPossibleOptionsForProduct(PersistenceManager pm, int channelId, int vendorArticleId, int masterVendorArticleId, int optionId, ArticleOptionsHandler articleOptionsHandler,
			ArrayList<Pair> parentPairs, int vendorArticleClsfnId, int parentVendorArticleId, int pictureBlobStorageId, int fullTextBlobStorageId){
		Statement stmt = null;
		ResultSet rs = null;
		
		try{
			stmt = pm.getConnection().createStatement();
			String sql = "select vac.vendor_article_id2 ,\n" +
					"       vac.option_id,\n" +
					"       va.vendor_article_code ,\n" +
					"       vac.vendor_article_clsfn_id ,\n" +
					"       a.picture_blob_storage_id ,\n" +
					"       a.full_text_blob_storage_id \n" +
					"  from vendor_article_clsfn vac,\n" +
					"       vendor_article va,\n" +
					"       article a\n" +
					" where vac." + VENDOR_ARTICLE_ID1 + " = " + vendorArticleId + " \n" +
					"   and vac." + VENDOR_ARTICLE_ID2 + " = va.vendor_article_id\n" +
					"   and va.article_id = a.article_id \n" +
					"   and a.article_type_domain_id = 1016 ";
			rs =stmt.executeQuery(sql);
			int vendorArticleIdChild = 0;
			int childCount = 0;
			while(rs.next()){
				// getObject is checked first so that a SQL NULL becomes 0 explicitly before the
				// value is boxed and unboxed.
				vendorArticleIdChild = new Integer(rs.getObject(1) != null ? rs.getInt(1) : 0);								
				int optionIdChild = new Integer(rs.getObject(2) != null ? rs.getInt(2) : 0);
				int vendorArticleClsfnIdChild = new Integer(rs.getObject(4) != null ? rs.getInt(4) : 0);
				int pictureBlobStorageIdChild = new Integer(rs.getObject(5) != null ? rs.getInt(5) : 0);
				int fullTextBlobStorageIdChild = new Integer(rs.getObject(6) != null ? rs.getInt(6) : 0);
				// Children without an option id are neither recursed into nor counted, so a node
				// whose children all lack options is still treated as a leaf.
				if(optionIdChild > 0){
					Pair parentPair = pm.getOption().getOptionHdrDescAndOptionDescPair(optionIdChild);
					// A fresh copy is built for each child so siblings do not see each other's
					// option pairs. The copy also includes this child's own header and description
					// pair, if it has one.
					ArrayList<Pair> parentPairsIncThisChild = new ArrayList<Pair>();
					parentPairsIncThisChild.addAll(parentPairs);
					if(parentPair != null){
						parentPairsIncThisChild.add(parentPair);
					}
					getAllPossibleOptionsForProduct(pm, channelId, vendorArticleIdChild,masterVendorArticleId, optionIdChild, articleOptionsHandler, parentPairsIncThisChild,vendorArticleClsfnIdChild,vendorArticleId,
							pictureBlobStorageIdChild,fullTextBlobStorageIdChild);
										
					childCount++;
				}
			}
			// leaf option (no child options): record it in the handler
			if(childCount == 0 && masterVendorArticleId != vendorArticleId){
				// A node is recorded only when nothing was recursed into from it and it is not the
				// master. A master with no option children therefore yields an empty handler. A
				// missing code is shown as the id in brackets.
				String vaCode = pm.getVendorArticle().getCode(vendorArticleId);
				if(vaCode == null)
					vaCode = "["+vendorArticleId+"]";
				Pair optionHdrDescAndOptionDescPair = pm.getOption().getOptionHdrDescAndOptionDescPair(optionId);

                // Available quantity is the total quantity at the channel's fulfilment site minus
                // this link's override quantity. For example, 12 in stock with an override of 2
                // gives 10. Any exception here is logged, and the quantities keep their values at
                // that point, starting from 0.
                int fulfilmentSiteId= co.obvanex.persistence.ChannelClsfn.getFulfiledSiteIdFromChannelId(pm.getConnection(), channelId);
                int qtyAvailable=0;
                int overrideQty=0;
                Pair pair = null;
                try{
                    pair = pm.getVendorArticleSite().getTotalQtyAndMinLastStockTake(vendorArticleId, true, true, fulfilmentSiteId);
                    overrideQty=getOverrideQty( pm.getConnection(),vendorArticleClsfnId);
                    qtyAvailable = ((Integer)pair.get(0)).intValue()-overrideQty;
                }catch(Exception e){
                    e.printStackTrace();
                    ExceptionManager.writeToErrorLog(e);
                }

				// The price adjustment starts from the value getPriceAdj returns. If the sale
				// price differs from the master price plus that value, it is replaced by the
				// difference. For example, sale 15, master 12 and stored adjustment 2 give 14,
				// which is not 15, so the adjustment becomes 3. The comparison is exact float
				// equality.
				Triplet triplet = VendorArticle.getSalePrice(pm.getConnection(), vendorArticleId,false);
				float salePrice =((BigDecimal)triplet.get(0)).floatValue();
                Double weightChild=Article.getWeight(pm.getConnection(), vendorArticleId);
				Hashtable<String,Object> row = new Hashtable<String,Object>();
				float priceAdj=(float)0.0;
				Triplet masterVaTriplet = VendorArticle.getSalePrice(pm.getConnection(), masterVendorArticleId,false);
				float masterVaSalePrice =((BigDecimal)masterVaTriplet.get(0)).floatValue();
				priceAdj =VendorArticle.getPriceAdj(pm.getConnection(), vendorArticleId);
				System.out.println("Sale Price: "+salePrice+"Master Sale price: "+masterVaSalePrice+"Price Adj: "+priceAdj +" (masterVaSalePrice + priceAdj) "+ (masterVaSalePrice + priceAdj));
				if (salePrice != masterVaSalePrice+priceAdj ) {
					priceAdj = salePrice - masterVaSalePrice;
				}
				System.out.println("Sale Price: "+salePrice+"Master Sale price: "+masterVaSalePrice+"Price Adj: "+priceAdj +" (masterVaSalePrice + priceAdj) "+ (masterVaSalePrice + priceAdj));
                 //~ Let's put the relevent Stock Item information into the articleOptionHandler
				row.put("vendor_article_id", vendorArticleId);
				// The link id, parent id, picture id and text id in this row are the values the
				// parent call passed for this node, not ones read again here.
				row.put("master_vendor_article_id", masterVendorArticleId);
				row.put("vendor_article_clsfn_id",vendorArticleClsfnId);
				row.put("parent_vendor_article_id",parentVendorArticleId);
				row.put("option_id", optionId);
				if(optionHdrDescAndOptionDescPair != null){
					row.put("option_hdr_description", optionHdrDescAndOptionDescPair.get(0));
					row.put("option_description", optionHdrDescAndOptionDescPair.get(1));
				}
				row.put("vendor_article_code", vaCode);
				row.put("qty", qtyAvailable);
				row.put("price",salePrice);
				row.put("price_adj", priceAdj);
				row.put("picture_blob_storage_id",pictureBlobStorageId);
				row.put("full_text_blob_storage_id",fullTextBlobStorageId);
				// parent_pairs already ends with this node's own option pair, because the caller
				// appended it before recursing.
				row.put("parent_pairs", parentPairs);
                // The key is spelled "overide_qty", and readers of the handler must use that exact
                // spelling.
                row.put("overide_qty",overrideQty);
                row.put("weight",weightChild);
                
				articleOptionsHandler.add(row);


			}
			
			
			
		}catch(SQLException e){
			e.printStackTrace();
			ExceptionManager.writeToErrorLog(e);
		}finally{
			try{
				if(stmt != null)
					stmt.close();
				stmt = null;
			} catch (SQLException e){
			}
		}
	}
	
	/**
	 * A leaf is defined as the negation of hasOptions. Because hasOptions answers false on a query
	 * error, a failed query makes the article look like a leaf.
	 */
	public boolean isLeafOption(int vendorArticleId){
		return isLeafOption(getPersistenceManager().getConnection(), vendorArticleId);
	}
	
	public static boolean isLeafOption(Connection conn, int vendorArticleId){
		return ! hasOptions(conn, vendorArticleId);
	}
	
	public boolean hasOptions(int vendorArticleId){
		return hasOptions(getPersistenceManager().getConnection(), vendorArticleId);
	}
	
	/**
	 * Counts child links of vendorArticleId whose article type is outside a different exclusion
	 * list from the one hasChildren uses, so the two methods can disagree for the same article.
	 */
	public static boolean hasOptions(Connection conn, int vendorArticleId){
		boolean hasOptions = false;
		try{
			String sql = "SELECT count(1) from " + TABLE_NAME + " vac, vendor_article va, article a "
			+ "where vac."+VENDOR_ARTICLE_ID2+" = va.vendor_article_id and va.article_id = a.article_id and a."
			+ "article_type_domain_id not in (1017,1018,1013,1014)"
			+ " and vac." + VENDOR_ARTICLE_ID1 + " = " + vendorArticleId;
			Statement stmt = conn.createStatement();
			try{
				ResultSet rs = stmt.executeQuery(sql);
				while(rs.next()) {
					hasOptions = rs.getInt(1) > 0;
				}
			}finally {
				if(stmt != null)
					stmt.close();
			}
			
			return hasOptions;
		}catch(SQLException e){
			e.printStackTrace();
			return false;
		}
	}
    
    /**
     * Returns -1 when the link id has no row. A NULL option reads as 0, and the last row wins if
     * there were several.
     */
    public static int getOptionId(Connection conn, int vendorArticleClsfnId){
        int optionId = -1;
        try{
            String sql = "SELECT option_id from " + TABLE_NAME + " vac where vac.vendor_article_clsfn_id =" + vendorArticleClsfnId;
			Statement stmt = conn.createStatement();
			try{
				ResultSet rs = stmt.executeQuery(sql);
				while(rs.next()) {
					optionId =  rs.getInt(1);
				}
			}finally {
				if(stmt != null)
					stmt.close();
			}
			
			return optionId;
		}catch(SQLException e){
			e.printStackTrace();
        }
        return optionId;
    }
	
	public boolean hasOptionsVac(int vendorArticleClsfnId){
		boolean hasOptions = false;
		try{
			// Works one level below the given link. It takes that link's child
			// (vac1.vendor_article_id2) and counts that child's own links to non-excluded
			// articles. For example, for link 40 joining 3 to 7, it counts links whose parent is
			// 7.
			String sql = "SELECT count(1) from " + TABLE_NAME + " vac, " + TABLE_NAME + " vac1, vendor_article va, article a "
			+ "where vac."+VENDOR_ARTICLE_ID2+" = va.vendor_article_id and va.article_id = a.article_id and a."
			+ "article_type_domain_id not in (1017,1018,1013,1014)"
			+ " and vac." + VENDOR_ARTICLE_ID1 + " = vac1." + VENDOR_ARTICLE_ID2 + " and vac1." +VENDOR_ARTICLE_CLSFN_ID+ " = " + vendorArticleClsfnId;
			Statement stmt = getPersistenceManager().getConnection().createStatement();
			try{
				ResultSet rs = stmt.executeQuery(sql);
				while(rs.next()) {
					hasOptions = rs.getInt(1) > 0;
				}
			}finally {
				if(stmt != null)
					stmt.close();
			}
			
			return hasOptions;
		}catch(SQLException e){
			e.printStackTrace();
			return false;
		}
	}
	
	public int getParentProductVacId(int childVacId){
		int vendorArticleClsfnId = 0;
		Statement stmt = null;
		try{
			// Finds links whose child is the parent of childVacId's link and whose child article
			// is not of an excluded type. The childVacId filter sits in the last join's ON clause;
			// since every join is inner, it still limits the rows. It returns the first row's id,
			// or 0 when there is none or on error.
			String sql = "SELECT vac.vendor_article_clsfn_id from " + TABLE_NAME + " vac"
			+ " inner join "+TABLE_NAME+" vac_child on vac_child."+VENDOR_ARTICLE_ID1+" = vac."+VENDOR_ARTICLE_ID2
			+ " inner join vendor_article va on va.vendor_article_id = vac."+VENDOR_ARTICLE_ID2
			+ " inner join article a on a.article_id = va.article_id and a.article_type_domain_id not in (1017,1018,1013,1014)"
			+ " and vac_child." +VENDOR_ARTICLE_CLSFN_ID+ " = " + childVacId;
			stmt = getPersistenceManager().getConnection().createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			if(rs.next()) {
				vendorArticleClsfnId = rs.getInt(1);
			}
		}catch(SQLException e){
			e.printStackTrace();
			return 0;
		} finally {
			if(stmt != null)
				try {
					stmt.close();
				} catch (SQLException e) {
				}
		}
		return vendorArticleClsfnId;
	}
	
	/**
	 * Returns an empty string when the link has no row or no matching option, and the stored
	 * description as read otherwise, which is null if the column is NULL.
	 */
	public String getOptionDesc(int vendorArticleClsfnId){
		String optionDesc = "";
		Statement stmt = null;
		try{
			String sql = "select opt.description from "+TABLE_NAME+" vac"
			+ " inner join option_data opt on opt.option_id = vac." + OPTION_ID 
			+" where vac." +VENDOR_ARTICLE_CLSFN_ID+ " = " + vendorArticleClsfnId;
			stmt = getPersistenceManager().getConnection().createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			if(rs.next())
				optionDesc = rs.getString(1);
		}catch(SQLException e){
			e.printStackTrace();
			return "";
		} finally {
			if(stmt != null)
				try {
					stmt.close();
				} catch (SQLException e) {
				}
		}
		return optionDesc;
	}
	
	// collects the leaf option ids below this vendor article, recursing into children that have options
	public void findAllPossibleOptionIds(int master_vendor_article_id, Vector<Integer> optionIdsVec){
		// The values collected are child vendor_article_id2 values, not option_data ids. Children
		// that have options are descended into; every other child is appended to optionIdsVec.
		Statement stmt = null;
		ResultSet rs = null;
		String sql = "select " + VENDOR_ARTICLE_ID2
		+ " \n  from " + TABLE_NAME + " vac \n where "+VENDOR_ARTICLE_ID1+"="+master_vendor_article_id;
		try{
			// All child ids are read before any recursion, so this query's result set is finished
			// before hasOptions and the nested calls run their own queries on the same manager.
			Vector<Integer> idsVec = new Vector<Integer>();
			stmt = getPersistenceManager().getConnection().createStatement();
			rs =stmt.executeQuery(sql);
			while(rs.next()){
				idsVec.add(rs.getInt(1));
			}
			for (Iterator iter = idsVec.iterator(); iter.hasNext();) {
				Integer id = (Integer)iter.next();
				if(hasOptions(id.intValue()))
					findAllPossibleOptionIds( id.intValue(), optionIdsVec);
				else {
					optionIdsVec.add(id);
				}
				
			}
		}catch(SQLException e){
			e.printStackTrace();
		}finally{
			try{
				if(stmt != null)
					stmt.close();
				stmt = null;
			}catch(SQLException e){
				e.printStackTrace();
			}
		}
	}
	
	/*
	 * get the child VendorArticleId for this clsfn Id
	 */
	public int getChildVendorArticleId(PersistenceManager pm, int vendorArticleClsfnId){
		// Reads the link's child id using the given manager's connection; see the static overload
		// for the 0 and -1 results.
		return getChildVendorArticleId(pm.getConnection(), vendorArticleClsfnId);
	}
	
	/**
	 * Climbs occurence levels through parents, counting only those that isInMultichannelStockTree
	 * accepts. For example, with occurence 2 and an accepted parent P, it returns the description
	 * of P's first accepted parent. It returns "" when nothing qualifies or when occurence is not
	 * positive.
	 */
	public static String getParentCategoryName(PersistenceManager pm, int vendorArticleId, int occurence){
		Statement stmt = null;
		ResultSet rs = null;
		String sql = "select va.short_description,\n"
		+"       va.vendor_article_id\n"
		+ "  from " + TABLE_NAME + " vac\n"
		+ ",       vendor_article va\n"
		+ " where vac." + VENDOR_ARTICLE_ID2+"="+vendorArticleId+"\n"
		+ "   and vac."+VENDOR_ARTICLE_ID1 + "=va.vendor_article_id";
		
		try {
			stmt = pm.getConnection().createStatement();
			rs = stmt.executeQuery(sql);			
			while (rs.next()) {
				// At the last level, the first parent inside the stock tree supplies the
				// description; parents outside it are skipped and the loop moves on.
				if(Integer.valueOf(occurence).intValue() == 1 ){
					if(VendorArticleClsfn.isInMultichannelStockTree(rs.getInt(2),pm))
						return rs.getString(1);
				}
				else if(Integer.valueOf(occurence).intValue() > 0 ){
					// The pre-decrement passes occurence minus one into the recursive call, and
					// its result is returned whether or not it is empty.
					if(VendorArticleClsfn.isInMultichannelStockTree(rs.getInt(2),pm))
						return getParentCategoryName(pm,rs.getInt(2),--occurence);
				}
			}
		} catch (SQLException e) {
			ExceptionManager.writeToErrorLog(e);
			e.printStackTrace();
		}finally {			
			try {
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
			} catch (SQLException sqle) {
			}
		}
		return "";
	}
	
	/**
	 * Follows parent links upward until it meets one of the two default stock ids: the internet
	 * stock id answers true, the active stock id answers false. If several parents exist, the last
	 * row read is the one followed.
	 */
	public static boolean isInMultichannelStockTree(int vendor_article_id,PersistenceManager pm){
		Statement stmt = null;
		ResultSet rs = null;
		String sql = "select vac." + VENDOR_ARTICLE_ID1+"\n"
		+ "  from " + TABLE_NAME + " vac\n"
		+ " where vac." + VENDOR_ARTICLE_ID2+"="+vendor_article_id+"\n";
		int id = 0;
		try {
			stmt = pm.getConnection().createStatement();
			rs = stmt.executeQuery(sql);			
			while (rs.next()) {
				id = rs.getInt(1);
			}
			// The internet stock id is checked before the active one. Reaching a node with no
			// parent (id 0) or any exception gives false.
			if(id == VendorArticle.DEFAULT_INTERNET_STOCK_ID)
				return true;
			if(id == VendorArticle.DEFAULT_ACTIVE_STOCK_ID)
				return false;
			if(id !=0)
				return isInMultichannelStockTree(id, pm);
			else
				return false;
		} catch (Exception e) {
			e.printStackTrace();
		}finally {			
			try {
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
			} catch (SQLException sqle) {sqle.printStackTrace();}
		}
		return false;
	}
	
	/**
	 * Returns the link's child id, 0 when the link does not exist, and -1 on a SQL error, so
	 * callers can tell those two cases apart.
	 */
	public static int getChildVendorArticleId(Connection conn,int vendorArticleClsfnId){
		int vaId = 0;
		try{
			String sql = "SELECT "+VENDOR_ARTICLE_ID2+" FROM " + TABLE_NAME + " WHERE " + VENDOR_ARTICLE_CLSFN_ID + " = " +  vendorArticleClsfnId + " ";
			
			Statement stmt = null;
			try{
				stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery(sql);
				while(rs.next()) {
					vaId =  rs.getInt(1);
				}
			} finally {
				if (stmt != null)
					stmt.close();
			}
			return vaId;
		}catch(SQLException e){
			return -1;
		}		
	}
	
	/**
	 * Finds a link whose child is this link's parent, which is one step further up the tree. It
	 * returns the first such link id, 0 when there is none and -1 on error.
	 */
	public static int getParentVendorArticleClsfnId(Connection conn,int vendorArticleClsfnId){
		int vacId = 0;
		try{
			String sql = "SELECT vac2."+VENDOR_ARTICLE_CLSFN_ID+" FROM " + TABLE_NAME + " vac1" +
					" inner join "+ TABLE_NAME + " vac2 on vac2."+VENDOR_ARTICLE_ID2+" = vac1."+VENDOR_ARTICLE_ID1+
					" WHERE vac1." + VENDOR_ARTICLE_CLSFN_ID + " = " +  vendorArticleClsfnId + " ";
			Statement stmt = null;
			try{
				stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery(sql);
				if(rs.next()) {
					vacId =  rs.getInt(1);
				}
			}finally {
				if(stmt != null)
					stmt.close();
			}
			
			return vacId;
		}catch(SQLException e){
			e.printStackTrace();
			return -1;
		}
	}
	/**
	 * Returns the parent id of one link, 0 when the link is absent and -1 on a SQL error.
	 */
	public static int getParentVendorArticleId(Connection conn,int vendorArticleClsfnId){
		int parentVaId = 0;
		try{
			String sql = "SELECT vac."+VENDOR_ARTICLE_ID1+" FROM " + TABLE_NAME + " vac" +
					 " WHERE vac." + VENDOR_ARTICLE_CLSFN_ID + " = " +  vendorArticleClsfnId + " ";
			Statement stmt = null;
			try{
				stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery(sql);
				while(rs.next()) {
					parentVaId =  rs.getInt(1);
				}
			}finally {
				if(stmt != null)
					stmt.close();
			}
			
			return parentVaId;
		}catch(SQLException e){
			e.printStackTrace();
			return -1;
		}
	}
	
	/**
	 * True when at least one row joins this exact parent and child. An error is logged and
	 * reported as false.
	 */
	public static boolean isInCategory(Connection conn,int parentVendorArticleId, int vendorArticleId){
		boolean exists = false;
		Statement stmt = null;
		try{
			String sql = "SELECT vac." + VENDOR_ARTICLE_CLSFN_ID+" FROM " + TABLE_NAME + " vac" +
					" WHERE vac." + VENDOR_ARTICLE_ID1 + " = " +  parentVendorArticleId +
					" and vac." + VENDOR_ARTICLE_ID2 + " = " +  vendorArticleId + " ";
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			while(rs.next()){
				exists = true;
			}
		} catch (SQLException e) {
			ExceptionManager.writeToErrorLog(e);
			return false;
		} finally {
			if(stmt != null)
				try {
					stmt.close();
				} catch (SQLException e) {
				}
		}
		return exists;
	}
	
	public static String getTopLevelCategoryName(Connection conn, int vendorArticleId, int channelVaId){
		return getTopLevelCategoryName(conn,vendorArticleId,channelVaId,null);
	}
	
	/**
	 * Searches upward depth-first and tries each parent in turn until one path reaches
	 * channelVaId. It returns the description of the node one level below the channel. For
	 * example, item 50 under category 20 "Shoes" under channel 1 returns "Shoes". If the item's
	 * direct parent is the channel, the null passed by the short overload is returned.
	 */
	public static String getTopLevelCategoryName(Connection conn, int vendorArticleId, int channelVaId,String categoryName){
		String sql = "select va.short_description,\n"
		+"       va.vendor_article_id\n"
		+ "  from " + TABLE_NAME + " vac\n"
		+ ",       vendor_article va\n"
		+ " where vac." + VENDOR_ARTICLE_ID2+" = "+vendorArticleId+"\n"
		+ "   and vac."+VENDOR_ARTICLE_ID1 + " = va.vendor_article_id";
		
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);			
			while (rs.next()) {
				String catName = rs.getString(1);
				int parentVaId = rs.getInt(2);
				// When a parent is the channel, the name carried down from the level below is
				// returned, not this row's own description.
				if(parentVaId == channelVaId){
					return categoryName;
				}else{
					String topLevCat = getTopLevelCategoryName(conn,parentVaId,channelVaId,catName);
					if(topLevCat != null)
						return topLevCat;
				}
			}
		} catch (Exception e) {
			ExceptionManager.writeToErrorLog(e);
			e.printStackTrace();
		}finally {
			if(stmt != null)
				try {
					stmt.close();
				} catch (SQLException e) {
				}		
		}
		return null;
	}
	
	/**
	 * Resolves the master of the article, then the best link for that master under the root, then
	 * that link's parent. If no best link exists, 0 is looked up as a link id.
	 */
	public static int getBestMasterParentVendorArticleId(Connection conn,int vendorArticleId, int rootVendorArticleId) throws Exception{
		
		int masterVendorArticleId = getMasterVendorArticleId(conn, vendorArticleId,null);
		int bestVendorArticeClsfnId = getBestVendorArticleClsfnId(conn,masterVendorArticleId, rootVendorArticleId);
		return getParentVendorArticleId(conn, bestVendorArticeClsfnId);
	}

	
	/**
	 * The classification may have overides or links to other nested products that may go via "soft links" to the master.
	 * This returns the best one. Note is returns the vendor_article_clsfn_id, but the vendor_article_clsfn_id1
	 * may be either the master_parent or a parent_link. The identification of whether it is an override or a link
	 * is determined by looking at the classification's vendor_article_id2 ( VendorArticle.VENDOR_ARTICLE_ID2)
	 * If it equals the master vendor_article_id  then its an override. If it does not be map to classification 
	 * with vendor_article_id2 = master_vendor_article_id
	 * @param vendorArticleId
	 * @return
	 */
	public int getBestVendorArticleClsfnId(int vendorArticleId, int rootVendorArticleId){
		// Uses the manager's connection; the static overload below holds the logic.
		Connection conn = getPersistenceManager().getConnection();
		
		return getBestVendorArticleClsfnId(conn, vendorArticleId, rootVendorArticleId);
		
	}
	
	/**
	 * The classification may have overides or links to other nested products that may go via "soft links" to the master.
	 * This returns the best one. Note is returns the vendor_article_clsfn_id, but the vendor_article_clsfn_id1
	 * may be either the master_parent or a parent_link. The identification of whether it is an override or a link
	 * is determined by looking at the classification's vendor_article_id2 ( VendorArticle.VENDOR_ARTICLE_ID2)
	 * If it equals the master vendor_article_id  then its an override. If it does not be map to classification 
	 * with vendor_article_id2 = master_vendor_article_id
	 * @param vendorArticleId
	 * @return
	 */
	public static int getBestVendorArticleClsfnId(Connection conn,int vendorArticleId, int rootVendorArticleId){
		// Reuses VendorArticle's category subquery for the root, narrows it to this article, and
		// takes the first column of the first row as the link id. It returns 0 when nothing
		// matches or on a SQL error.
		int vendorArticleClsfnId = 0;
		
		String sql;

		Statement stmt = null;
		try{
			// The result depends on the first selected column of this shared subquery being
			// vendor_article_clsfn_id; changing that subquery's select list changes what is
			// returned here.
			sql = VendorArticle.getAllVendorArticleIdsWithinCategorySubSQL(rootVendorArticleId, true,false, true, true, true,null); 
			sql += " and va.vendor_article_id = " + vendorArticleId;
			
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next())
				vendorArticleClsfnId = rs.getInt(1);
		} catch (SQLException e) {
			ExceptionManager.writeToErrorLog(e);
			e.printStackTrace();
			vendorArticleClsfnId = 0;
		}finally {
			if(stmt != null)
				try {
					stmt.close();
				} catch (SQLException e) {
				}		
		}
		return vendorArticleClsfnId;
		
	}
	
	/**
	 * Builds the master lookup from VendorArticle's select and join fragments and returns the
	 * first column of the first row, or 0 when none. Errors go to the site's log when a site is
	 * given, else to the error log, and are then rethrown wrapped.
	 */
	public static int getMasterVendorArticleId(Connection conn, int vendorArticleId,WebSite website) throws Exception{

		
		int masterVendorArticleId = 0;
		
		String sql;

		Statement stmt = null;
		try{
			sql = "select " 
			+ VendorArticle.getMasterArticleSubSQLSelectClause(false, false);
			sql += " from vendor_article mva inner join article ma on ma.article_id = mva.article_id "
			+ VendorArticle.getMasterArticleSubSQL();
			sql += " where mva.vendor_article_id = " + vendorArticleId;
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next())
				masterVendorArticleId = rs.getInt(1);
		} catch(Exception e){
			if(website != null)
				website.writeToLog(e);
			else
				ExceptionManager.writeToErrorLog(e);
			throw new Exception(e);
		}finally {
			if(stmt != null)
				try {
					stmt.close();
				} catch (SQLException e) {
				}		
		}
		return masterVendorArticleId;
		
	}
	/**
	 * Reads override_price on the direct link from the parent to the article's master. The result
	 * is 0 when there is no such link or the value is NULL. Errors from the master lookup or this
	 * query are logged and rethrown wrapped.
	 */
	public static double getMasterVendorArticleOverridePrice(Connection conn, int parentVendorArticleId, int vendorArticleId, WebSite website) throws Exception{

		
		double masterPriceOverride = 0;
		Statement stmt = null;
		try{
			int mvaId = VendorArticleClsfn.getMasterVendorArticleId(conn, vendorArticleId, website);
			String sql = "select vac." + OVERRIDE_PRICE + " "; 

			sql += " from " + TABLE_NAME + " vac ";
			
			sql += " where vac." + VENDOR_ARTICLE_ID1 + " = " + parentVendorArticleId ;
			sql += "   and vac." + VENDOR_ARTICLE_ID2 + " = " + mvaId ;
			
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next())
				masterPriceOverride = rs.getDouble(1);
		} catch(Exception e){
			if(website != null)
				website.writeToLog(e);
			else
				ExceptionManager.writeToErrorLog(e);
			throw new Exception (e);
		}finally {
			if(stmt != null)
				try {
					stmt.close();
				} catch (SQLException e) {
				}		
		}
		return masterPriceOverride;
		
	}

	/**
	 * Lists children of vendorArticleId whose article types are in the three listed ids. Each step
	 * is traced to the site's log when a site is given. Errors are logged and rethrown wrapped.
	 */
	public static ArrayList<Integer> getChildVendorArticleIds(Connection conn, int vendorArticleId, WebSite website) throws Exception{

		
		ArrayList<Integer> childVaIds = new ArrayList<Integer>();
		
		String sql;

		Statement stmt = null;
		try{
			sql = "select vac." + VENDOR_ARTICLE_ID2 + " from " + TABLE_NAME + " vac inner join " 
				+ "vendor_article va on va.vendor_article_id = vac." + VENDOR_ARTICLE_ID2 + " "
				+ "inner join article a on a.article_id = va.article_id"
				+ " and a.article_type_domain_id in (1013,1010,1016)";
			sql += " where vac." + VENDOR_ARTICLE_ID1 + " = " + vendorArticleId;	
			if(website != null)
				website.writeToLog("sql9934383: " + sql);
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()){
				if(website != null)
					website.writeToLog("rsint: " + rs.getInt(1));
				childVaIds.add(rs.getInt(1));
			}
			if(website != null)
				website.writeToLog("childVaIds: " + childVaIds);
		} catch(Exception e){
			if(website != null)
				website.writeToLog(e);
			else
				ExceptionManager.writeToErrorLog(e);
			throw new Exception(e);
		}finally {
			if(stmt != null)
				try {
					stmt.close();
				} catch (SQLException e) {
				}		
		}
		return childVaIds;
		
	}
	/**
	 * Reads the option header description through option_data for a link whose child is this
	 * article; only the first row is used. The result is null when there is no link, no option or
	 * an error.
	 */
	public static String getOptionSetName(Connection conn,int vendorArticleId){
		Statement stmt = null;
		ResultSet rs = null;
		String optionSetName = null;
		String sql = "select oh.description from "
				+ TABLE_NAME + " vac inner join option_data" 
				+ " od on od.option_id = vac." + OPTION_ID + " inner join option_hdr"
				+ " oh on oh.option_hdr_id = od.option_hdr_id where vac." + VENDOR_ARTICLE_ID2 + " = " + vendorArticleId;
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			if (rs.next()) 
				optionSetName = rs.getString(1);
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			ExceptionManager.writeToErrorLog(sqle);
		} finally {			
			try {
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
			} catch (SQLException sqle) {
			}
		}
		return optionSetName;
	}
	
	
	/**
	 * get option set id and name - should just be one set per vac... so only return the first
	 * @param conn
	 * @param vendorArticleId
	 * @return
	 */
	public static Pair getOptionSetIdAndName(Connection conn,int vendorArticleId){
		// On no match or error the result is Pair(0, null), so callers must check both parts.
		Statement stmt = null;
		ResultSet rs = null;
		int optionSetId = 0;
		String optionSetName = null;
		String sql = "select oh.option_hdr_id, oh.description from "
				+ TABLE_NAME + " vac inner join option_data" 
				+ " od on od.option_id = vac." + OPTION_ID + " inner join option_hdr"
				+ " oh on oh.option_hdr_id = od.option_hdr_id where vac." + VENDOR_ARTICLE_ID2 + " = " + vendorArticleId;
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			if (rs.next()){ 
				optionSetId = rs.getInt(1);
				optionSetName = rs.getString(2);
			}
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			ExceptionManager.writeToErrorLog(sqle);
		} finally {			
			try {
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
			} catch (SQLException sqle) {
			}
		}
		return new Pair(optionSetId, optionSetName);
	}
	
	/**
	 * Like getOptionSetIdAndName but one level lower: it returns the option's own id and
	 * description, or Pair(0, null).
	 */
	public static Pair getOptionIdAndName(Connection conn,int vendorArticleId){
		Statement stmt = null;
		ResultSet rs = null;
		int optionId = 0;
		String optionName = null;
		String sql = "select od.option_id, od.description from "
				+ TABLE_NAME + " vac inner join option_data" 
				+ " od on od.option_id = vac." + OPTION_ID + " where vac." + VENDOR_ARTICLE_ID2 + " = " + vendorArticleId;
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			if (rs.next()){ 
				optionId = rs.getInt(1);
				optionName = rs.getString(2);
			}
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			ExceptionManager.writeToErrorLog(sqle);
		} finally {			
			try {
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
			} catch (SQLException sqle) {
			}
		}
		return new Pair(optionId, optionName);
	}
	
	
	/**
	 * Collects every link id on the paths from vendorArticleId up to the top, breadth-first. Each
	 * round queries the links whose child is in the current frontier. Parents outside
	 * master_clsfn_index, or indexed under rootVendorArticleId, are kept. The loop ends once no
	 * unvisited parent is found.
	 */
	public static ArrayList<Integer> getAllClsfnsToRoot(Connection conn,int vendorArticleId, int rootVendorArticleId){
		ArrayList<Integer> allClsfns = new ArrayList<Integer>();
		ArrayList<Integer> articlesToCheck = new ArrayList<Integer>();
		ArrayList<Integer> articlesCheckedArrayList = new ArrayList<Integer>();
		
		Statement stmt = null;
		ResultSet rs = null;
		String mastersql = " SELECT vac.vendor_article_clsfn_id, vac.vendor_article_id1 "
			+ " FROM vendor_article_clsfn vac left outer join master_clsfn_index mci on mci.vendor_article_id = vac.vendor_article_id1 "
			+ " WHERE (mci.root_vendor_article_id is null or root_vendor_article_id = " + rootVendorArticleId + ") ";
		mastersql +=" and vac.vendor_article_id2 in ";
		String sql = "";
		articlesToCheck.add(vendorArticleId);
		try{
			stmt = conn.createStatement();
			while(articlesToCheck.size() > 0) {
				// The list's toString becomes the SQL IN list, so [7, 9] becomes (7, 9). The
				// frontier is moved into the checked list and cleared before the query runs.
				sql = mastersql + articlesToCheck.toString().replace('[', '(').replace(']', ')');	
				articlesCheckedArrayList.addAll(articlesToCheck);
				articlesToCheck.clear();
				rs = stmt.executeQuery(sql);
				while(rs.next()) {
					// Link ids are kept once each, in the order first seen.
					if(!allClsfns.contains(rs.getInt(1)))
						allClsfns.add(rs.getInt(1));
					
					// A parent is queued only if it has not been checked, which stops cycles. The
					// same parent can still be queued twice within one round, and a repeat in the
					// IN list does not change the result.
					if(!articlesCheckedArrayList.contains(rs.getInt(2)))
						articlesToCheck.add(rs.getInt(2));
				}
			}
		
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			ExceptionManager.writeToErrorLog(sqle);
		} finally {			
			try {
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
			} catch (SQLException sqle) {
			}
		}
		return allClsfns;
	}

	
	/**
	 * Returns the link's override_quantity, which is 0 when the link is absent, the value is NULL,
	 * or an error is logged.
	 */
	public static int getOverrideQty(Connection conn,int vendorArticleClsfnId){
		int qty=0;
		Statement stmt = null;
		ResultSet rs = null;
		String sql = "select override_quantity from " + TABLE_NAME + " "
		+ "where " + VENDOR_ARTICLE_CLSFN_ID + " = " + vendorArticleClsfnId + ""
		;
		try{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			while(rs.next()){
				qty=rs.getInt(1);
			}
		} catch (SQLException sqlEx) {
			sqlEx.printStackTrace();
			ExceptionManager.writeToErrorLog(sqlEx);
		} finally {			
			try {
				if (stmt != null) {
					stmt.close();
					stmt=null;
				}
			} catch (SQLException sqlEx) {
			}
		}
		return qty;
		
	}

	/**
	 * Returns "" when the link is absent and null when the column is NULL. Errors are logged to
	 * the site or error log and rethrown wrapped.
	 */
	public static String getOverrideShortDescription(Connection conn,int vendorArticleClsfnId, WebSite website) throws Exception{

		
		String overrideShortDescription = "";
		Statement stmt = null;
		try{
			String sql = "SELECT vac." + OVERRIDE_SHORT_DESCRIPTION + " "; 

			sql += " from " + TABLE_NAME + " vac ";
			
			sql += " where vac." + VENDOR_ARTICLE_CLSFN_ID + " = " + vendorArticleClsfnId ;
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next())
				overrideShortDescription = rs.getString(1);
		} catch(Exception e){
			if(website != null)
				website.writeToLog(e);
			else
				ExceptionManager.writeToErrorLog(e);
			throw new Exception(e);
		}finally {
			if(stmt != null)
				try {
					stmt.close();
				} catch (SQLException e) {
				}		
		}
		
		return overrideShortDescription;
		
	}

	
	/**
	 * True as soon as one row exists for the pair. SQLException is not caught here and reaches the
	 * caller.
	 */
	public static boolean isClsfnExist(Connection conn,int vaid1, int vaid2)throws SQLException{
		Statement stmt = null;
		ResultSet rs = null;
		try{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(
			"select "+VENDOR_ARTICLE_CLSFN_ID+" from "+TABLE_NAME+" where "+VENDOR_ARTICLE_ID1+"="+vaid1+" and "+VENDOR_ARTICLE_ID2+"="+vaid2);
			if(rs.next())
				return true;
		}finally{
			if(rs != null){
				try{rs.close();}catch(Exception e){}
			}
			if(stmt != null){
				try{stmt.close();}catch(Exception e){}
			}
		}
		return false;
	}
    
    /**
     * Like getChildVendorArticleIds but limited to two article types. A SQLException here is
     * neither logged nor wrapped; it propagates unchanged.
     */
    public static ArrayList<Integer> getOptionVendorArticleIds(Connection conn, int vendorArticleId, WebSite website) throws SQLException {
        ArrayList<Integer> childVaIds = new ArrayList<Integer>();
        String sql;
        Statement stmt = null;
        try {
            sql = "select vac." + VENDOR_ARTICLE_ID2 + " from " + TABLE_NAME + " vac inner join vendor_article va on va.vendor_article_id = vac." + VENDOR_ARTICLE_ID2 + " " + "inner join article a on a.article_id = va.article_id and a.article_type_domain_id in (1010,1016)";
            sql += " where vac." + VENDOR_ARTICLE_ID1 + " = " + vendorArticleId;	
			if(website != null)
				website.writeToLog("sql9934383: " + sql);
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
            while (rs.next()){
				if(website != null)
					website.writeToLog("rsint: " + rs.getInt(1));
				childVaIds.add(rs.getInt(1));
            }
			if(website != null)
				website.writeToLog("childVaIds: " + childVaIds);
		} finally {
            if (stmt != null)
                try {
                    stmt.close();
                } catch (SQLException e) {
				}		
		}
		return childVaIds;
	}

	/**
	 * For a leaf, it checks the article's own transactions. Otherwise it walks the tree returned
	 * by sp_recurse_build_tree from the article and stops at the first node of the two listed
	 * types that has transactions. Errors are logged and give false.
	 */
	public boolean isOptionHasSales(int vendorArticleId, boolean isLeaf) {
		boolean isOptionHasSales = false;
		PreparedStatement ps1 = null;
		ResultSet rs = null;
		
		try {
			// The prepared statement comes from the manager's statement manager; this method
			// closes only its result set.
			ps1 = getPersistenceManager().getPreparedStatmentManager().getPreparedStatement("select VENDORARTICLEID from sp_recurse_build_tree(?,0) where ARTICLETYPEDOMAINID in (1010,1016)");
			if(!isLeaf) {
				int vaId = 0;
				ps1.setInt(1, vendorArticleId);
				rs = ps1.executeQuery();
				while(rs.next()) {
					vaId = rs.getInt(1);
					isOptionHasSales = getPersistenceManager().getTransactionLine().isTransactionsExist(vaId); 
					if(isOptionHasSales) {
						break;
					}
				}
			} else {
				isOptionHasSales = getPersistenceManager().getTransactionLine().isTransactionsExist(vendorArticleId);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionManager.writeToErrorLog(e);
			
		}finally 
		{
			if(rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
				}
			}
		} 
		return isOptionHasSales;
	} 
	
	/**
	 * Each Pair holds (vendor article id, link id). For each entry, when the article has options,
	 * every node returned by sp_recurse_build_tree has its vendor_article row and then its link
	 * row deleted. The article and its own link are always deleted last.
	 */
	public void deleteOption(ArrayList<Pair> nodesToDelete) {

		PreparedStatement ps1 = null;
		PreparedStatement ps2 = null;
		PreparedStatement ps3 = null;
		ResultSet rs = null;
		try {
			if(nodesToDelete != null) {
				for(int i = 0; i < nodesToDelete.size(); i++) {
					int parentVendorArticleId = (Integer)nodesToDelete.get(i).get(0);
					int vendorArticleClsfnId = (Integer)nodesToDelete.get(i).get(1);
					// hasOptions answers false on a query error, in which case the subtree is not
					// walked and only the listed node and link are deleted.
					boolean hasChildren = hasOptions(parentVendorArticleId);
					ps1 = getPersistenceManager().getPreparedStatmentManager().getPreparedStatement("select VENDORARTICLEID, VENDORARTICLECLSFNID from sp_recurse_build_tree(?,0)");
					ps2 = getPersistenceManager().getPreparedStatmentManager().getPreparedStatement("delete from vendor_article where vendor_article_id = ?");
					ps3 = getPersistenceManager().getPreparedStatmentManager().getPreparedStatement("delete from vendor_article_clsfn where vendor_article_clsfn_id = ?");
				
					if(hasChildren) {
						int vaId = 0;
						int clsfnId = 0;
						ps1.setInt(1, parentVendorArticleId);
						rs = ps1.executeQuery();
						while(rs.next()) {
							vaId = rs.getInt(1);
							clsfnId = rs.getInt(2);
							ps2.setInt(1, vaId);
							ps3.setInt(1, clsfnId);
							ps2.executeUpdate();
							ps3.executeUpdate();
						}
					 }
					// The listed node's own rows are deleted whether or not it had children, using
					// the same two statements as the subtree loop.
					ps2.setInt(1, parentVendorArticleId);
					ps3.setInt(1, vendorArticleClsfnId);
					ps2.executeUpdate();
					ps3.executeUpdate();
				}
			}
		} catch (Exception e) {
			// On any failure, a rollback is attempted through the manager and its own failure is
			// ignored. The error is logged, not thrown, so callers see no exception.
			try{getPersistenceManager().rollback();}catch(Exception e1){}
			e.printStackTrace();
			ExceptionManager.writeToErrorLog(e);
		} finally {
			if(rs != null)
				try {
					rs.close();
				} catch (Exception e) {
				}
		}
	}
	
}
