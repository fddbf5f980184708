/*
 * Describes the text_override table to the persistence base class and reads override texts from
 * it. The constructor registers the table name, id generator, columns with their labels and the
 * primary key. createTable creates the table if it is absent, holding one row per language domain
 * and key. getOverrideText fetches the text for one key, using language domain 0 when none is
 * given, and getAllOverrideText loads every key of one language domain into a map.
 */
package co.obvanex.persistence;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

public class TextOverride extends AbstractPersistenceObject {
private static final long serialVersionUID = -6447827820163824618L;
public static final String TABLE_NAME = "text_override";
  public static final String ID_GENERATOR_NAME = "gen_text_override_id";

  /**
   * Here we give a name for each column which will double as the column name in the Database.
   */
  public static final String TEXT_OVERRIDE_ID = "text_override_id";
  public static final String LANGUAGE_DOMAIN_ID = "language_domain_id";
  public static final String TEXT_OVERRIDE_KEY = "text_override_key";
  public static final String OVERRIDE_TEXT = "override_text";

  


  /**
   * Constructor for the PersistenceObject.
   */
  public TextOverride(PersistenceManager persistenceManager) throws Exception {
    super(persistenceManager);

    // Specify the tablename
    setTableName(TABLE_NAME);

    // Specify the ID Generator
    setIDGeneratorName(ID_GENERATOR_NAME);



    // Column names and labels are matched by position, so both arrays must keep the same order.
    String [] columnArray = new String[] {
    		TEXT_OVERRIDE_ID, LANGUAGE_DOMAIN_ID, TEXT_OVERRIDE_KEY, OVERRIDE_TEXT
    };

    String [] columnLabelsArray = new String[] {
    		"Text Override Id", "Language", "Text Override Key", "Override Text"		
    };


    // now set these in PersistenceObject
    setColumnList(columnArray);
    setColumnLabelsList(columnLabelsArray);
    setPrimaryKeyColumnName(TEXT_OVERRIDE_ID);

  }
  
  public void createTable(Connection conn) throws SQLException {
		StringBuilder sql = new StringBuilder();
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			// With if not exists this can run on every start without failing once the table
			// exists.
			sql.append("create table if not exists text_override (");
				sql.append("text_override_id int not null PRIMARY KEY auto_increment, ");
				sql.append("language_domain_id int NOT NULL default '0', ");
				sql.append("text_override_key varchar(50) not null, ");
				sql.append("override_text text, ");
				sql.append("updated_on timestamp NOT NULL, ");
				sql.append("created_on timestamp NOT NULL, created_by varchar(20) NOT NULL default 'website', ");
				// Allows at most one text per language domain and key, which is why the single-key
				// lookup reads only the first row.
				sql.append("UNIQUE KEY `ndx_text_override_key` (`language_domain_id`,`text_override_key`)");
			sql.append(") ENGINE=MYISAM");
			
			stmt.executeUpdate((sql.toString()));
		} finally {
			if (stmt != null) stmt.close();
		}
	}
  
  public String getOverrideText(Connection conn, String key) throws Exception {
	  // Uses language domain 0, the column's default value.
	  return getOverrideText(conn, key, 0);
  }
  
  public String getOverrideText(Connection conn, String key, int languageDomainId) throws Exception {
	  // Stays empty when no row matches; a matching row whose override_text is NULL returns null
	  // instead.
	  String overrideText = "";
	  PreparedStatement stmt = null;
	  try {
		  String sql = "select override_text from text_override where language_domain_id = ? and text_override_key = ?";
		  stmt = conn.prepareStatement(sql);
		  stmt.setInt(1, languageDomainId);
		  stmt.setString(2, key);
		  ResultSet rs = stmt.executeQuery();
		
		  if (rs.next()) {
			  overrideText = rs.getString(1);
		  }
	  } catch (Exception e) {
		  overrideText = "";
		  throw e;
	  } finally {
		  // A failure while closing is ignored, so it cannot replace the result or the exception
		  // already being thrown.
		  if (stmt != null) try { stmt.close(); } catch (SQLException e) {} 
	  }
	  return overrideText;
  }
  
  public Hashtable<String, String> getAllOverrideText(Connection conn, int languageDomainId) throws Exception {
	  Hashtable<String, String> overrideText = new Hashtable<String, String>();
	  Statement stmt = null;
	  try {
		  stmt = conn.createStatement();
		  // The language id is an int, so concatenating it puts only digits into the SQL text.
		  String sql = "select text_override_key,override_text from text_override where language_domain_id = " + languageDomainId;
		  ResultSet rs = stmt.executeQuery(sql);
		
		  while (rs.next()) {
			  // Hashtable refuses null values, so a row with NULL override_text is left out and its
			  // key reads as null, as getOverrideText returns for it.
			  String key = rs.getString(1);
			  String text = rs.getString(2);
			  if (text != null) overrideText.put(key, text);
		  }
	  } catch (Exception e) {
		  throw e;
	  } finally {
		  if (stmt != null) try { stmt.close(); } catch (SQLException e) {} 
	  }
	  return overrideText;
  }
  
}
