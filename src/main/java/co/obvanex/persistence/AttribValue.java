/*
 * Abstract base for attribute-value tables that each hold an object id, attribute id,
 * classification type and value. The constructor derives the id generator name and key column from
 * the table name, so "attrib_value_int" gives "gen_attrib_value_int_id" and "attrib_value_int_id".
 * The static helpers first ask Attrib which value table holds an attribute, then query or delete
 * its rows there.
 */
package co.obvanex.persistence;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Pair;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public abstract class AttribValue extends AbstractPersistenceObject
{

  public static final String OBJECT_ID = "object_id";
  public static final String ATTRIB_ID = "attrib_id";
  public static final String ATTRIB_CLSFN_TYPE_DOMAIN_ID = "attrib_clsfn_type_domain_id";
  public static final String ATTRIB_VALUE = "attrib_value";

  public static final int ATTRIB_CLSFN_VENDOR = 200001;

  public AttribValue ( PersistenceManager persistenceManager, String tableName )  throws Exception
  {
      super ( persistenceManager );
      setTableName ( tableName );
      setIDGeneratorName ( "gen_" + tableName + "_id" );
      // The five labels match these columns by position.
      setColumnList ( new String []
          { tableName + "_id"
              , OBJECT_ID
              , ATTRIB_ID
              , ATTRIB_CLSFN_TYPE_DOMAIN_ID
              , ATTRIB_VALUE
          });
      setColumnLabelsList (new String []{ "Attrib Value Id", "Owner", "Attrib Id","Attrib Clsfn", "Attrib Value"});
      setPrimaryKeyColumnName ( tableName + "_id" );
  }

  /**
   * Returns the object id of every row for the named attribute, keeping duplicates. The list is
   * empty when the Attrib lookup returns null or no rows match. SQL errors are logged and rethrown
   * unchecked.
   */
  public static ArrayList <Integer> getObjectIdsList (Connection conn, String attribName )
  {
    Statement stmt = null;
    ResultSet rs = null;
    Pair pair = Attrib.getIdAndAttribValueTableName ( conn, attribName );
    ArrayList <Integer> objectList = new ArrayList ();
    if(pair != null)
    {
      // pair holds the attrib id (0) and its value table name (1)
      String sql = "select " + OBJECT_ID + "  from " + pair.get ( 1 ) + " where ";
      sql += ATTRIB_ID + " = " + pair.get ( 0 ) ;
      try
      {
        stmt = conn.createStatement ();
        rs =  stmt.executeQuery ( sql );
        while ( rs.next() )
        {
          objectList.add ( rs.getInt( 1 ));
        }
      }
      catch ( SQLException sqle )
      {
        sqle.printStackTrace();
        ExceptionManager.writeToErrorLog ( sqle );
        throw new RuntimeException ( sqle );
      }
      finally
      {
        try
        {
          if ( stmt != null )
          {
            stmt.close ();
            stmt = null;
          }
        }
        catch ( SQLException sqle ) {}
      }
    }
    return objectList;
  }

  /**
   * Deletes every row for the attribute and object from the value table that Attrib names for that
   * attribute. Matching no rows is not an error, no commit is issued, and SQL errors are logged
   * and rethrown unchecked.
   */
  public static void deleteRow(Connection conn,int attribId,int objectId)
  {
    Statement stmt = null;
    String tableName = Attrib.getAttribValueTableName ( conn, attribId );
    String sql  = "delete from " + tableName + " where " + ATTRIB_ID + " = " + attribId 
      + " and " + OBJECT_ID + " = " + objectId ;
    try
    {
      stmt = conn.createStatement ();
      stmt.executeUpdate ( sql );
    }
    catch ( SQLException sqle )
    {
      sqle.printStackTrace();
      ExceptionManager.writeToErrorLog ( sqle );
      throw new RuntimeException ( sqle );
    }
    finally
    {
      try
      {
        if ( stmt != null )
        {
          stmt.close ();
          stmt = null;
        }
      }
      catch ( SQLException sqle ) {}
    }
  }
}
