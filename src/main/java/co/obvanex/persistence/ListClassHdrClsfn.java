/*
 * Stores links from a list class header to an object in the list_class_hdr_clsfn table, each with
 * a sequence and a quantity. It registers the table's layout with the base class and adds one
 * insert-or-update call that returns the link's key.
 */
package co.obvanex.persistence;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class ListClassHdrClsfn extends AbstractPersistenceObject {
	public static final String TABLE_NAME = "list_class_hdr_clsfn";

	public static final String ID_GENERATOR_NAME = "gen_list_class_hdr_clsfn_id";

	public static final String LIST_CLASS_HDR_CLSFN_ID = "list_class_hdr_clsfn_id";
	public static final String LIST_CLASS_HDR_ID = "list_class_hdr_id";
	public static final String OBJECT_ID = "object_id";
	public static final String SEQUENCE = "sequence";
	public static final String QUANTITY = "quantity";


	public ListClassHdrClsfn(PersistenceManager persistenceManager) throws Exception {
		super(persistenceManager);
		setTableName(TABLE_NAME);
		setIDGeneratorName(ID_GENERATOR_NAME);
		// Columns and labels are parallel arrays matched by position, so OBJECT_ID is shown as
		// "List Class Clsfn Id"; keep both arrays in step when adding a column.
		setColumnList(new String[] {LIST_CLASS_HDR_CLSFN_ID,LIST_CLASS_HDR_ID,OBJECT_ID,SEQUENCE,QUANTITY});
		setColumnLabelsList(new String[] {"List Class Hdr Clsfn Id","List Class Hdr Id","List Class Clsfn Id","Seq","Qty"});
		setPrimaryKeyColumnName(LIST_CLASS_HDR_CLSFN_ID);
	}
	
	public int addOrUpdate(int listClassHdrId, int objectId, int seq, int qty) {
		int listClassHdrClsfnId = 0;
		String sql1 = "select "+LIST_CLASS_HDR_CLSFN_ID+" from "+TABLE_NAME+" where "+LIST_CLASS_HDR_ID+" = " + listClassHdrId + " AND "+OBJECT_ID+" = " + objectId;
		// The insert leaves out the key column, so the key read back afterwards depends on the
		// database generating it.
		String sql2 = "insert into "+TABLE_NAME+" ("+LIST_CLASS_HDR_ID+","+OBJECT_ID+","+SEQUENCE+","+QUANTITY+")  values ("+listClassHdrId+","+objectId+","+seq+","+qty+")";
		String sql3 = "update "+TABLE_NAME+" set "+SEQUENCE+"="+seq+","+QUANTITY+"="+qty+" where "+LIST_CLASS_HDR_ID+" = " + listClassHdrId + " AND "+OBJECT_ID+" = " + objectId;
		Statement stmt = null;
		Connection conn = null;
		try {
			conn = getPersistenceManager().getConnection();
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql1);
			if (rs.next()) {
				listClassHdrClsfnId = rs.getInt(1);
				stmt.executeUpdate(sql3);
			} else {
				stmt.executeUpdate(sql2);
			}
			// Querying again after the write also finds the key of a newly inserted row. If
			// several rows share the header and object pair, the first row returned is used, and 0
			// is returned when none is found.
			rs = stmt.executeQuery(sql1);
			if (rs.next()) {
				listClassHdrClsfnId = rs.getInt(1);
			}
			// The commit happens only after the lookup and the write both succeed; any
			// SQLException rolls back and is rethrown unchecked.
			conn.commit();
		} catch (SQLException e) {
			try {
				if (conn!=null)
					conn.rollback();
			} catch (SQLException e1) {
			}
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			try {
				if (stmt!=null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
		return listClassHdrClsfnId;
	}
}
