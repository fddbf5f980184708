/*
 * Maps the till_operator table for the persistence base class and looks up an operator's nickname,
 * id by swipe code, name and site. getNickname reads a row through the PersistenceManager. The
 * static helpers run one query on the caller's Connection, close the statement, and log failures
 * instead of throwing them, returning -1, "" or 0.
 */
package co.obvanex.persistence;

import co.obvanex.model.utils.ExceptionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class TillOperator extends AbstractPersistenceObject {
	public static final String TABLE_NAME = "till_operator";
	public static final String ID_GENERATOR_NAME = "gen_till_operator_id";

	public static final String TILL_OPERATOR_ID = "till_operator_id";
	public static final String TILL_OPERATOR_NAME = "till_operator_name";
	public static final String NICKNAME = "nickname";
	public static final String SITE_ID = "site_id";
	public static final String SWIPE_CODE = "swipe_code";
	public static final String STATUS_DOMAIN_ID = "status_domain_id";
	public static final String BIO_BLOB_STORAGE_ID = "bio_blob_storage_id";
	
	public static final int WEBSITE_TILL_ID = 10;
	public static final int STATUS_DOMAIN_ID_PARENT = 17;
	
	public static final int STATUS_DOMAIN_ID_STAFF = 1170;
    public static final int STATUS_DOMAIN_ID_LEFT = 1171;
	
	public TillOperator(PersistenceManager persistenceManager)throws Exception{
		super(persistenceManager);
		setTableName(TABLE_NAME);
		setIDGeneratorName(ID_GENERATOR_NAME);
		// Labels pair with columns by position; each array has seven entries.
		setColumnList(new String[]{TILL_OPERATOR_ID, TILL_OPERATOR_NAME, NICKNAME, SITE_ID, SWIPE_CODE, STATUS_DOMAIN_ID, BIO_BLOB_STORAGE_ID});
		setColumnLabelsList(new String[]{"Till Operator Id", "Name", "Nickname", "Site", "Swipe Code", "Status", "BIO Image Id"});
		setPrimaryKeyColumnName(TILL_OPERATOR_ID);
	}	
	
	public String getNickname(int tillOperatorId)throws java.sql.SQLException{
		// Goes through the PersistenceManager's TillOperator instance rather than this one, and
		// casts the nickname value to String.
		return (String)getPersistenceManager().getTillOperator().getRow(tillOperatorId).get
			(getPersistenceManager().getTillOperator().getAlias()+"."+NICKNAME);
	}
	
	/**
	 * Gives 0 when no operator has the swipe code and -1 on any error, so callers can tell not
	 * found from failure. Only the first match is used.
	 */
	public static int getTillOperatorId(Connection conn, String swipeCode) {
		int tillOperatorId = 0;
		try {
			String sql = "SELECT till_operator_id FROM till_operator WHERE swipe_code= ?";
	
			PreparedStatement stmt = conn.prepareStatement(sql);
			try {
				stmt.setString(1, swipeCode);
				ResultSet rs = stmt.executeQuery();
				System.out.println("   10");
				if (rs.next()) {
					System.out.println("   20");
					tillOperatorId = rs.getInt(1);
					System.out.println("   30: "+tillOperatorId);
				}
			} catch (Exception ee) {
				// Rethrowing lets finally close the statement first; the outer catch then logs the
				// error and sets -1.
				throw ee;
			} finally {
				if (stmt != null) { stmt.close(); }
			}
		} catch (Exception e) {
			ExceptionManager.writeToErrorLog(e);
			tillOperatorId = -1;
		}
		return tillOperatorId;
	}

	public static String getTillOperatorName(Connection conn, int tillOperatorId) {
		String tillOperatorName = "";
		try {
			String sql = "SELECT till_operator_name FROM till_operator WHERE till_operator_id="+tillOperatorId;
			System.out.println("sql: "+sql);
			Statement stmt = conn.createStatement();
			try {
				ResultSet rs = stmt.executeQuery(sql);
				if (rs.next()) {
					// A SQL NULL name is returned as null, not "". No row or an error gives "".
					tillOperatorName = rs.getString(1);
				}
			} catch (Exception ee) {
				throw ee;
			} finally {
				if (stmt != null) { stmt.close(); }
			}
		} catch (Exception e) {
			ExceptionManager.writeToErrorLog(e);
			tillOperatorName = "";
		}
		return tillOperatorName;
	}
	
	/**
	 * Gives 0 when the operator has no row or the query fails. Only a failed close in finally can
	 * throw SQLException out.
	 */
	public static int getSiteId(Connection conn, int tillOperatorId) throws SQLException {
        int siteId = 0;
        Statement stmt = null;

        try { 
            stmt = conn.createStatement();
            String sql = "select site_id from till_operator where till_operator_id = "+tillOperatorId;
            ResultSet rs = stmt.executeQuery(sql);
            if(rs.next()) {
                siteId = rs.getInt(1);
            }
        } catch(Exception e) {
            e.printStackTrace();
            ExceptionManager.writeToErrorLog(e);
            siteId = 0;
        } finally {
            if (stmt != null) { stmt.close(); }
        }

        return siteId;
    }
	
}
