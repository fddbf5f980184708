/*
 * Describes the meta_tag table, which holds keyword, description and title text per page and root
 * vendor article, each with a status. It can create the table with its index, and can list the
 * bracketed page entries for one root id. Both operations work on a connection the caller
 * supplies; createTable commits or rolls back on it.
 */
package co.obvanex.persistence;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

public class MetaTag extends AbstractPersistenceObject {


private static final long serialVersionUID = -6447827820163824618L;

public static final String TABLE_NAME = "meta_tag";

public static final String ID_GENERATOR_NAME = "gen_meta_tag_id";

public static final String META_TAG_ID = "meta_tag_id";
public static final String ROOT_VENDOR_ARTICLE_ID = "root_vendor_article_id";
public static final String PAGE = "page";
public static final String KEY = "meta_key";
public static final String KEY_STATUS = "key_status";
public static final String DESCRIPTION = "description";
public static final String DESC_STATUS = "desc_status";
public static final String TITLE = "title";
public static final String TITLE_STATUS = "title_status";

/**
 * These are the values for the three status columns; the table defaults each status to 1, which is
 * STATUS_APPEND.
 */
public static final int STATUS_DISABLED=0;
public static final int STATUS_APPEND=1;
public static final int STATUS_OVERRIDE=2;
public static final int STATUS_PREFIX=3;



public MetaTag(PersistenceManager persistenceManager) throws Exception {
	super(persistenceManager);
	setTableName(TABLE_NAME);
	setIDGeneratorName(ID_GENERATOR_NAME);
	setColumnList(new String[] {META_TAG_ID,ROOT_VENDOR_ARTICLE_ID,PAGE,KEY,KEY_STATUS, DESCRIPTION, DESC_STATUS, TITLE, TITLE_STATUS});
	setColumnLabelsList(new String[] {"Meta Tag Id", "Root Vendor Article Id","Page", "Meta Key", "Meta Key Status", "Meta Description", "Meta Description Status", "Meta Title", "Meta Title Status"});
	setPrimaryKeyColumnName(META_TAG_ID);
}


public void createTable(Connection connection) throws SQLException {
	Statement statement = null;
	StringBuilder sql = new StringBuilder();
	try {
		statement = connection.createStatement();
		// "if not exists" makes the create step do nothing when the table is already there, but
		// the alter step that follows always runs.
		sql.append("create table if not exists ").append(TABLE_NAME).append(" (");
		sql.append(META_TAG_ID).append(" INT NOT NULL PRIMARY KEY auto_increment, ");
		sql.append(ROOT_VENDOR_ARTICLE_ID).append(" int not null default '2', ");
		sql.append(PAGE).append(" varchar(255) NOT NULL, ");
		sql.append(KEY).append(" text, ");
		sql.append(KEY_STATUS).append(" int not null default '1', ");
		sql.append(DESCRIPTION).append(" text, ");
		sql.append(DESC_STATUS).append(" int not null default '1', ");
		sql.append(TITLE).append(" text, ");
		sql.append(TITLE_STATUS).append(" int not null default '1', ");
		sql.append("updated_on timestamp NOT NULL, ");
		sql.append("created_on timestamp NOT NULL, created_by varchar(20) NOT NULL default 'website'");
		// The auto_increment column and the MYISAM engine are MySQL syntax. MySQL commits table
		// DDL implicitly, so the rollback below cannot undo a table that was already created.
		sql.append(") ENGINE=MYISAM");
		statement.executeUpdate(sql.toString());
		
		sql = new StringBuilder();
		// The index leads with page and then the root id, matching lookups that filter on both,
		// such as getGlobalPolicies.
		sql.append("alter table ").append(TABLE_NAME).append(" add index ndx_meta_tag_page_root_va_id (").append(PAGE).append(",").append(ROOT_VENDOR_ARTICLE_ID).append(")");
		statement.executeUpdate(sql.toString());
		
		connection.commit();
	} catch (SQLException ee) {
		try {
			connection.rollback();
		} catch (Exception e) {
		}
		// The original SQLException is rethrown after the rollback attempt, and any error from the
		// rollback itself is dropped.
		throw ee;
	} finally {
		if (statement != null)
			try {
				statement.close();
			} catch (Exception e) {
			}
	}
}

public static Hashtable<String, Integer> getGlobalPolicies(Connection conn, int rootId) throws SQLException {
	Hashtable<String, Integer> policies = new Hashtable<String, Integer>();
    try {
		// like '[%' keeps pages whose text starts with a bracket. "not like '[home]'" has no
		// wildcard, so it drops exactly that one page. For pages "[home]", "[product]" and
		// "about", only "[product]" is returned.
		String sql = "select "+META_TAG_ID+", "+PAGE+" from "+TABLE_NAME+" where "+PAGE+" like '[%' and "+PAGE+" not like '[home]' and "+ROOT_VENDOR_ARTICLE_ID+" = " + rootId;

		Statement stmt = null;
		try {
		    stmt = conn.createStatement();
		    ResultSet rs = stmt.executeQuery(sql);
		    while (rs.next()) {
		    	int metaTagId = rs.getInt(1);
		    	String page = rs.getString(2);
		    	// Null pages are skipped because Hashtable rejects null keys. If two rows share a
		    	// page, the later row read overwrites the earlier id.
		    	if (page!=null)
		    		policies.put(page, new Integer(metaTagId));
		    }
		} finally {
		    // The statement is closed even when the query throws, and the outer catch passes the
		    // SQLException on unchanged.
		    if (stmt != null) {
		    	stmt.close();
		    }
		}		
	} catch (SQLException e) {
		throw e;
	}
	return policies;
}


}
