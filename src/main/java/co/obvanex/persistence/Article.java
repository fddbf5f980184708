/*
 * Maps the article table onto the generic persistence base and adds article-specific reads and
 * writes. The constructor sets the table name, id generator, column list, matching labels and
 * primary key. The ASIN column is left out of the column list when the compatibility flag is set.
 * New and updated articles are built as column-keyed Hashtables and passed to the inherited add
 * and update. Most static lookups join article to vendor_article by vendor_article_id and read one
 * column, giving 0 when no row matches and -1 on an SQLException. Descriptions and codes come from
 * the manager's vendor article object.
 */
package co.obvanex.persistence;

import co.obvanex.model.utils.ExceptionManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

public class Article extends AbstractPersistenceObject
{
  /**
   * Used both by the constructor and as the table name in the static SQL, so a rename must keep
   * the two in step.
   */
  public static final String TABLE_NAME = "article";
  public static final String[] ALT_TABLE_NAME = {"article"};
  public static final String ID_GENERATOR_NAME = "gen_article_id";
  public static final String ARTICLE_ID = "article_id";
  
  public static final String ARTICLE_TYPE_DOMAIN_ID = "article_type_domain_id";
  public static final String ARTICLE_SUB_TYPE_DOMAIN_ID = "article_sub_type_domain_id";
  public static final String CARRIAGE_BAND_DOMAIN_ID = "carriage_band_domain_id";
  public static final String WEIGHT = "weight";
  public static final String PICTURE_BLOB_STORAGE_ID = "picture_blob_storage_id";
  public static final String FULL_TEXT_BLOB_STORAGE_ID = "full_text_blob_storage_id";
  public static final String NOTES_BLOB_STORAGE_ID = "notes_blob_storage_id";
  public static final String ASIN_CODE = "asin_code";

  public static final int ARTICLE_TILL_CONSOLIDATION_ID = 5;
  public static final int ARTICLE_VOUCHER_ID = 6;
  
  /**
   * Type domain ids: addStandardArticle writes only 1010 or 1016, updateArticleUpdatedOn touches
   * only those two types, and isStandardProduct accepts only 1010.
   */
  public static final int ARTICLE_TYPE_STANDARD_ARTICLE = 1010;
  public static final int ARTICLE_TYPE_CREDIT_VOUCHER = 1011;
  public static final int ARTICLE_TYPE_CORRECTION_BIN = 1012;
  public static final int ARTICLE_TYPE_CLASSIFICATION = 1013;
  public static final int ARTICLE_TYPE_CLASSIFICATION_ARCHIVE = 1014;
  public static final int ARTICLE_TYPE_CLASSIFICATION_ARTICLE_SET = 1015;
  public static final int ARTICLE_TYPE_OPTIONS = 1016;
  public static final int ARTICLE_TYPE_IMAGE_SET = 1017;
  public static final int ARTICLE_TYPE_IMAGE = 1018;

  public static final int ARTICLE_SUB_TYPES = 15; 
  /**
   * Every article created through addStandardArticle gets this sub type.
   */
  public static final int ARTICLE_SUB_TYPE_STANDARD_GIFT = 1150; 
  public static final int ARTICLE_SUB_TYPE_STANDARD_CARD = 1151; 

  public static final int CARRIAGE_BANDS = 18; 
  /**
   * Every article created through addStandardArticle starts in this carriage band.
   */
  public static final int DEFAULT_CARRIAGE_BAND = 1500; 
  
  public Article ( PersistenceManager persistenceManager ) throws Exception
  {
    super ( persistenceManager );
    setTableName ( TABLE_NAME );
    setIDGeneratorName ( ID_GENERATOR_NAME );
    // With the flag set, the list has seven columns and no ASIN code; otherwise it has eight.
    if ( PersistenceManager.website2_40_07CompatibilityMode )
    {
      setColumnList ( new String []
         { ARTICLE_ID
         , ARTICLE_TYPE_DOMAIN_ID
         , ARTICLE_SUB_TYPE_DOMAIN_ID
         , CARRIAGE_BAND_DOMAIN_ID
         , WEIGHT
         , PICTURE_BLOB_STORAGE_ID
         , FULL_TEXT_BLOB_STORAGE_ID
         });
      // Labels line up with the column list by index, so a new column needs a label at the same
      // position.
      setColumnLabelsList (new String []
         { "Article Id"
        ,  "Article Type"
        ,  "Article Sub Type"
        ,  "Carriage Band"
        ,  "Weight"
        ,  "Picture"
        ,  "Text"
         });
    }
    else
    {
      setColumnList ( new String []
         { ARTICLE_ID
         , ARTICLE_TYPE_DOMAIN_ID
         , ARTICLE_SUB_TYPE_DOMAIN_ID
         , CARRIAGE_BAND_DOMAIN_ID
         , WEIGHT
         , PICTURE_BLOB_STORAGE_ID
         , FULL_TEXT_BLOB_STORAGE_ID
         , ASIN_CODE
         });
      setColumnLabelsList (new String []
         { "Article Id"
        ,  "Article Type"
        ,  "Article Sub Type"
        ,  "Carriage Band"
        ,  "Weight"
        ,  "Picture"
        ,  "Text"
        ,  "ASIN Code"
         });
    }
    setPrimaryKeyColumnName ( ARTICLE_ID );
  }

  
  /**
   * Passes the article id unchanged to the vendor article object and returns its default
   * description.
   */
  public String getDescription ( int articleId )
  {
    return persistenceManager.getVendorArticle().getDefaultDescription ( articleId );
  }

  public String getCode ( int articleId )
  {
    return persistenceManager.getVendorArticle().getDefaultCode ( articleId );
  }

  
  /**
   * Zero blob ids mean no picture or text column is written; weight is 0.0, the type is standard
   * and the call is not treated as an import.
   */
  public int addStandardArticle () throws SQLException
  {
    return addStandardArticle ( 0, 0, false, 0 );
  }
  public int addStandardArticle ( int pictureBlobStorageId, int fullTextBlobStorageId, boolean isOption, float weight ) throws SQLException
  {
    return addStandardArticle ( pictureBlobStorageId, fullTextBlobStorageId, isOption, weight, false );
  }
  /**
   * The returned int is whatever the inherited add returns for the built row.
   */
  public int addStandardArticle ( int pictureBlobStorageId
                                , int fullTextBlobStorageId
                                , boolean isOption
                                , float weight
                                , boolean isFromImportWebservice
                                ) throws SQLException
  {
    Hashtable <String, Object> data = new Hashtable <> ();
    // Domain ids are stored as strings while blob ids are stored as Integer objects; for example,
    // isOption true puts "1016" and false puts "1010".
    data.put ( ARTICLE_TYPE_DOMAIN_ID, isOption ? "" + ARTICLE_TYPE_OPTIONS : "" + ARTICLE_TYPE_STANDARD_ARTICLE );
    data.put ( ARTICLE_SUB_TYPE_DOMAIN_ID, "" + ARTICLE_SUB_TYPE_STANDARD_GIFT );
    data.put ( CARRIAGE_BAND_DOMAIN_ID, "" + DEFAULT_CARRIAGE_BAND );
    // Only positive ids are put, so zero or a negative id leaves that column out of the map handed
    // to add.
    if ( pictureBlobStorageId > 0 ) data.put ( Article.PICTURE_BLOB_STORAGE_ID, new Integer ( pictureBlobStorageId ) );
    if ( fullTextBlobStorageId > 0 ) data.put ( Article.FULL_TEXT_BLOB_STORAGE_ID, new Integer ( fullTextBlobStorageId ) );
    // The float is turned into text by concatenation, so 2.5f becomes "2.5".
    data.put ( WEIGHT, weight + "" );

    // The import flag is passed as both boolean arguments of the inherited add.
    return add ( data, isFromImportWebservice, isFromImportWebservice );
  }
  /**
   * The primary key in the map selects the row, and only positive blob ids are included, so
   * passing 0 leaves that column out of the update map.
   */
  public void updateStandardArticle ( int articleId
                                    , int pictureBlobStorageId
                                    , int fullTextBlobStorageId
                                    ) throws SQLException
  {
    Hashtable <String, Object> data = new Hashtable <> ();
    data.put ( Article.ARTICLE_ID, articleId + "");
    if ( pictureBlobStorageId > 0 ) data.put ( Article.PICTURE_BLOB_STORAGE_ID, new Integer ( pictureBlobStorageId ) );
    if ( fullTextBlobStorageId > 0 ) data.put ( Article.FULL_TEXT_BLOB_STORAGE_ID, new Integer ( fullTextBlobStorageId ) );
    update ( data );
  }
  /**
   * Sets updated_on for standard and option articles behind the vendor articles in one
   * temp_record_list group that are tagged for the given list class. A group id of 0 or less does
   * nothing. SQL errors are printed and logged but not thrown, so the caller gets no signal of
   * failure.
   */
  public void updateArticleUpdatedOn(int tempRecordListGroupId, int listClassId)
  {
	  if(tempRecordListGroupId > 0)
	  {
		  Statement stmt = null;
		  try
		  {
			  // The subquery keeps only temp_record_list rows of the group whose vendor article
			  // has a list_class_clsfn row of the tag-set type and article classification, with
			  // object_id equal to the vendor article id and the given list class.
			  String sql = "update article set updated_on = CURRENT_TIMESTAMP where article_type_domain_id in ( " 
			  		+ Article.ARTICLE_TYPE_STANDARD_ARTICLE + "," + Article.ARTICLE_TYPE_OPTIONS + ") and article_id in ( \n "
			  		+ "select va.article_id from temp_record_list trl \n"
					+ " left join vendor_article va on trl.id = va.vendor_article_id \n"
					+ " inner join list_class_clsfn lcc on lcc.list_class_type_domain_id  = "
					+ ListClassClsfn.LIST_TYPE_TAG_SET_DOMAIN_ID
					+ " and lcc.list_class_clsfn_domain_id = "
					+ ListClassClsfn.LIST_CLSFN_ARTICLE_DOMAIN_ID
					+ " and lcc.object_id = va.vendor_article_id"
					+ " and lcc.list_class_id = "
					+ listClassId
					+ " \n where trl.group_id = "
					+ tempRecordListGroupId
					+ ")";
			  stmt = persistenceManager.getConnection ().createStatement ();
			  stmt.executeUpdate ( sql );
			  // The commit is on the manager's shared connection, so it also commits any earlier
			  // uncommitted work on that connection.
			  persistenceManager.getConnection().commit();
		  }
		  catch (SQLException sqle)
		  {
	  			sqle.printStackTrace();
	  			ExceptionManager.writeToErrorLog( sqle);
		  }
		  finally
		  {
			// Failures while closing are ignored so they cannot hide the update's own outcome.
			if (stmt != null)
			{
				try
				{
	  				stmt.close();
	  			}
	  			catch ( SQLException sqle ) {}
			}
		  }
	  }
  }
  
  
  /**
   * Instance form of the static lookup, using the manager's connection.
   */
  public int getArticleTypeDomainId ( int vendorArticleId )
  {
    return getArticleTypeDomainId ( getPersistenceManager ().getConnection (), vendorArticleId );
  }
  /**
   * Returns the type domain id of the article linked to a vendor article, so a vendor article on a
   * standard article gives 1010. It returns 0 when no vendor article matches and -1 on an
   * SQLException.
   */
  public static int getArticleTypeDomainId (Connection conn, int vendorArticleId ) {
	  int articleTypeDomainId = 0;
	  try {
		  String sql = "SELECT a." + ARTICLE_TYPE_DOMAIN_ID  + " FROM " + TABLE_NAME + " a, vendor_article va ";
		  sql += " WHERE va.article_id = a." + ARTICLE_ID + " and va.vendor_article_id = " + vendorArticleId;
		  Statement stmt = conn.createStatement ();
		  try
		  {
			  ResultSet rs = stmt.executeQuery ( sql );
			  // Only the first row is read, and an SQL NULL gives 0 from getInt, the same as no
			  // row.
			  if ( rs.next () ) articleTypeDomainId = rs.getInt ( 1 );
		  }
		  finally
		  {
			  if ( stmt != null ) stmt.close ();
		  }
		  return articleTypeDomainId;
	  } catch ( SQLException se ) {
		  return -1;
	  }
  }
  
	/**
	 * Returns the full-text blob id of the article behind a vendor article, with 0 for no row or
	 * NULL and -1 on an SQLException.
	 */
	public static int getFullTextBlobStorageId (Connection conn, int vendorArticleId ) 
	{
		int fullTextBlobStorageId = 0;
		try 
		{
			String sql = "SELECT a." + FULL_TEXT_BLOB_STORAGE_ID + " FROM " + TABLE_NAME + " a, vendor_article va ";
			sql += " WHERE va.article_id = a." + ARTICLE_ID 
				 + " and va.vendor_article_id = " + vendorArticleId;

			Statement stmt = conn.createStatement ();
			
			try
			{
				ResultSet rs = stmt.executeQuery ( sql );
				if ( rs.next () ) fullTextBlobStorageId = rs.getInt ( 1 );
			}
			finally
			{
				if ( stmt != null ) stmt.close ();
			}
			return fullTextBlobStorageId;
		} 
		catch ( SQLException se ) 
		{
			return -1;
		}
	}
  
  /**
   * Same pattern as the full-text lookup, but reads the picture blob id.
   */
  public static int getPictureBlobStorageId (Connection conn, int vendorArticleId ) 
  {
	  int pictureBlobStorageId = 0;
	  try 
	  {
		  String sql = "SELECT a." + PICTURE_BLOB_STORAGE_ID + " FROM " + TABLE_NAME + " a, vendor_article va ";
		  sql += " WHERE va.article_id = a." + ARTICLE_ID 
			+ " and va.vendor_article_id = " + vendorArticleId;
		  
		Statement stmt = conn.createStatement ();
		try
		{
			ResultSet rs = stmt.executeQuery ( sql );
			if ( rs.next () ) pictureBlobStorageId = rs.getInt ( 1 );
		}
		finally
		{
			if ( stmt != null ) stmt.close ();
		}
		return pictureBlobStorageId;
	  } 
	  catch ( SQLException se ) 
	  {
		  return -1;
	  }
  }
  	/**
  	 * Picks one vendor article id for an article where vendor_id is 1 and
  	 * preferred_vendor_article_id is set. "first 1" limits the result to one row, and with no
  	 * ORDER BY the row chosen among several is not fixed. It returns 0 when none match and -1 on
  	 * an SQLException.
  	 */
  	public static int getVendorArticleId (Connection conn, int articleId ) 
  	{
	  	int vaId = 0;
	  	String sql = null;
	  	try
	  	{
	  		sql = "SELECT first 1 vendor_article_id FROM vendor_article";
	  		sql += " WHERE preferred_vendor_article_id is not null and vendor_id";
	  		sql += " = 1 and article_id = " + articleId;
	  		
	  		Statement stmt = null;
	  		
	  		try
	  		{
	  			stmt = conn.createStatement ();
	  			ResultSet rs = stmt.executeQuery ( sql );
	  			if ( rs.next () ) vaId = rs.getInt ( 1 );
	  		}
	  		finally
	  		{
	  			if ( stmt != null )
	  			{
	  				stmt.close ();
	  			}
	  		}
	  		return vaId;
	  	}
	  	catch ( SQLException se ) 
	  	{
	  		return -1;
	  	}
  	}
  	/**
  	 * Sets one column to updateValues, spliced in as written. andClause follows the id directly,
  	 * so it must start with a space, e.g. "weight", "2.5", "" on id 7 gives "update article set
  	 * weight = 2.5 where article_id = 7". No commit is issued here, and SQL errors are rethrown
  	 * unchecked.
  	 */
  	public static void addSpecifiedField(PersistenceManager pm, int ArticleId, String specifiedField, String andClause, String updateValues)
  	{
  		Statement stmt = null;
  		try
  		{
  			stmt = pm.getConnection().createStatement();
  			String sql = "update article " + "set " + specifiedField
  				+ " = " + updateValues + " where " + ARTICLE_ID + " = "
  				+ ArticleId + andClause;
  			// Prints the full statement to standard output on every call.
  			System.out.println(sql);
  			stmt.executeUpdate(sql);
  		} 
  		catch (SQLException e) 
  		{
  			e.printStackTrace();
  			throw new RuntimeException(e);
  		}
  		finally
  		{
  			try 
  			{
  				if (stmt != null) stmt.close();
  			}
  			catch (SQLException e) 
  			{
  				e.printStackTrace();
  			}
  		}
  	}
  	/**
  	 * True only when a row with that id has type 1010, so option articles (1016) and other types
  	 * give false. An SQLException is printed and also gives false.
  	 */
  	public boolean isStandardProduct(int article_id,PersistenceManager pm)
  	{
  		Statement stmt=null;
  		ResultSet rs=null;
  		String sql = "select " +ARTICLE_ID+
  					 " from article where " + ARTICLE_ID + 
  					 "="+ article_id+" and " + ARTICLE_TYPE_DOMAIN_ID +"="+ARTICLE_TYPE_STANDARD_ARTICLE  ;
  		try
  		{
  			stmt=pm.getConnection().createStatement();
  			rs=stmt.executeQuery(sql);
  			if(rs.next())	return true;
  		}
  		catch(SQLException se){se.printStackTrace();}
  		finally
  		{
  			try 
  			{
  				if (stmt != null)
  				{
  					stmt.close();
  					stmt=null;
  				}
  			}
  			catch (SQLException e) 
  			{
  				e.printStackTrace();
  			}
  		}
  		return false;
  	}

	
  	/**
  	 * Returns the weight of the article behind a vendor article, or 0.0 when no row matches.
  	 * getDouble turns SQL NULL into 0.0, and SQL errors are rethrown as RuntimeException.
  	 */
  	public static double getWeight (Connection conn, int vendorArticleId ) {
	  
  		Statement stmt=null;
  		ResultSet rs=null;
  		Double weight=0.0;
	  
  		try
  		{
  			String sql = "SELECT a." + WEIGHT + " FROM " + TABLE_NAME + " a, vendor_article va ";
  			sql += " WHERE va.article_id = a." + ARTICLE_ID + " and va.vendor_article_id = " + vendorArticleId;

  			stmt = conn.createStatement ();
			  
  			rs = stmt.executeQuery ( sql );
  			if ( rs.next () )
  			{
  				weight = rs.getDouble ( 1 );
  				if(weight == null)
  					weight=0.0;
  			}
  		}
  		catch(SQLException se){se.printStackTrace(); throw new RuntimeException(se);}
  		finally
  		{
  			try
  			{
  				// The ResultSet is closed before its Statement, and close failures are ignored.
  				if(rs!=null)	rs.close();
					
  			}
  			catch(SQLException se){}
  			try{if(stmt!=null)stmt.close();}catch(SQLException se){}

  		}
  		return weight;
  	}
  	/**
  	 * Reads the notes blob as UTF-8 text cast to at most 10000 characters. The inner joins give no
  	 * row when the article has no notes blob or no vendor article matches, and then, as on any
  	 * exception, the empty string is returned.
  	 */
  	public static String getNotes(Connection conn,int vendorArticleId)
  	{
  		String notes="";
  		Statement stmt=null;
  		ResultSet rs=null;
  		String sql= "";
  		try
  		{
  			sql = 
  				" SELECT CAST( bs.blob_item AS CHAR(10000) CHARACTER SET utf8) as 'Notes'"
  				+"   FROM article a "
  				+ " JOIN blob_storage bs on bs.blob_storage_id = a.notes_blob_storage_id "
  				+ " JOIN vendor_article va on va.article_id = a.article_id "
  				+ " where va.vendor_article_id = "+vendorArticleId;
  			stmt=conn.createStatement();
  			rs= stmt.executeQuery(sql);
  			if(rs.next())
  			{
  				notes=rs.getString(1);
  			}
  		}
  		catch(Exception se){se.printStackTrace();}
  		finally
  		{
  			try{if(rs!=null)rs.close();}catch(SQLException se){}
  			try{if(stmt!=null)stmt.close();}catch(SQLException se){}
  		}
  		return notes;
  	}

}
