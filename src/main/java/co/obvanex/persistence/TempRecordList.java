package co.obvanex.persistence;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Rows with the same group_id form one temporary list of ids, and each build call starts a new
 * group.
 */
public class TempRecordList extends AbstractPersistenceObject {
  public static final String TABLE_NAME = "temp_record_list";
  public static final String ID_GENERATOR_NAME = "gen_temp_record_list_id";

  /**
   * Here we give a name for each column which will double as the column name in the Database.
   */
  public static final String GROUP_ID = "group_id";
  public static final String PARENT_ID = "parent_id";
  public static final String ID = "id";

	public static final String SEQ = "seq";
  public static final String CLSFN = "clsfn";
  

  /**
   * Constructor for the PersistenceObject.
   */
  public TempRecordList(PersistenceManager persistenceManager) throws Exception {
    super(persistenceManager);

    // Specify the tablename
    setTableName(TABLE_NAME);

    // Specify the ID Generator
    setIDGeneratorName(ID_GENERATOR_NAME);



    String [] columnArray = new String[] {
    		GROUP_ID, PARENT_ID, ID, SEQ, CLSFN
    };

    String [] columnLabelsArray = new String[] {
    		"Group Id", "Parent Id", "Id", "Seq", "Clsfn"		
    };


    // now set these in PersistenceObject
    setColumnList(columnArray);
    setColumnLabelsList(columnLabelsArray);
    // Every row of a list shares this value, so it names a list rather than a single row.
    setPrimaryKeyColumnName(GROUP_ID);

  }

  

  /**
   * saveCurrentVACIdsToTempRecordList
   * @param conn
   * @param rootVendorArticleId
   * @return the new group id, or 0 if none was generated
   */  
	public static int saveCurrentVACIdsToTempRecordList(Connection conn, int rootVendorArticleId) {
		int groupId = 0;
		// Draws the next value from the gen_temp_record_list generator as the new group id.
		String sql = "SELECT gen_id(gen_temp_record_list,1) FROM RDB$database";
		Statement stmt = null;
		
		try {
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next())
				groupId = rs.getInt(1);
			// With no positive id, nothing is inserted and 0 is returned.
			if (groupId > 0) {
				sql = "insert into temp_record_list (group_id, parent_id, id, seq, clsfn) ";
				// Select list handed to the sub-query. Parent, seq and clsfn are fixed at 0, and
				// id comes from vac1.vendor_article_clsfn_id.
				String sqlCols = groupId + ",0,vac1.vendor_article_clsfn_id,0,0";
				sql += VendorArticle.getAllVendorArticleIdsWithinCategorySubSQL(rootVendorArticleId, true, false, false, true, true, sqlCols);
				stmt.executeUpdate(sql);
			}
			// Commits everything pending on the caller's connection, not only this insert.
			conn.commit();
		} catch (Exception ex) {
			// Failures are swallowed. A rolled-back insert returns 0, so no id is handed out
			// without rows behind it.
			groupId = 0;
			try { conn.rollback(); } catch (Exception e) { }
		} finally {
			try { stmt.close(); } catch (Exception e) { }
		}
		
		return groupId;
	}
	
	/**
	* buildListForStockTransferRequest
	* @param conn
	* @return the new group id, or 0 if none was generated
	*/
	public static int buildListForStockTransferRequest(Connection conn) {
		int groupId = 0;
		String sql = "SELECT gen_id(gen_temp_record_list,1) FROM RDB$database";
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next())
				groupId = rs.getInt(1);
			if (groupId > 0) {
				sql = "insert into temp_record_list (group_id,id) ";
				// Distinct, so each article appears once per group even if the tree lists it more
				// than once. Only articles with replenish 1 or 2 and a positive vendor id are
				// included.
				sql += " select distinct " + groupId + ", va.vendor_article_id ";
				sql += "from sp_recurse_build_tree(1,1) sp, vendor_article va ";
				sql += "where va.vendor_article_id = sp.vendorarticleid and va.replenish in (1,2) ";
				sql += " and sp.vendorid > 0";
				stmt.executeUpdate(sql);
			}
			conn.commit();
		} catch (Exception eer) {
			groupId = 0;
			try { conn.rollback(); } catch (Exception e) { }
		} finally {
			try { stmt.close(); } catch (Exception e) { }
		}
		return groupId;
	}
  
  /**
   * clearTempRecordsGroupId
   * @param conn
   * @param tempRecordsGroupId
   * @throws SQLException
   */
  public static void clearTempRecordsGroupId(Connection conn, int tempRecordsGroupId) throws SQLException {
    // Ids of 0 or below do nothing.
    if (tempRecordsGroupId > 0) {
      PreparedStatement ps = conn.prepareStatement("delete from " + TABLE_NAME + " where " + GROUP_ID + " = ?");
      try {
        ps.setInt(1, tempRecordsGroupId);
        ps.executeUpdate();
      } finally {
        ps.close();
      }
    }
  }
}
