/*
 * Maps the list_class table, whose rows are named tags (the description column) grouped under a
 * header row in list_class_hdr, and answers lookups between tag names, tag ids, header ids and the
 * objects linked to tags through list_class_clsfn rows. The constructor registers the table name,
 * id generator, columns, labels and primary key with the base class, which the inherited add and
 * getColumnIgnoreExceptions calls rely on. Instance methods take their connection from the
 * PersistenceManager, while the static variants use a caller-supplied Connection and need no
 * instance. Some methods print and swallow SQLExceptions and return 0, null or a possibly partial
 * list, while others rethrow to the caller.
 */
package co.obvanex.persistence;

import co.obvanex.model.utils.ExceptionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class ListClass extends AbstractPersistenceObject {

	public static final String TABLE_NAME = "list_class";
	/**
	 * Name of the id generator handed to the base class; getNextId in addPrimaryLinkage draws the
	 * next primary key from it.
	 */
	public static final String ID_GENERATOR_NAME = "gen_list_class_id";
	

	public static final String LIST_CLASS_ID = "list_class_id";
	public static final String LIST_CLASS_HDR_ID = "list_class_hdr_id";
	public static final String DESCRIPTION = "description";
	public static final String ZOOM_OBJECT_ID = "zoom_object_id";
	public static final String FILTER_STRING = "filter_string";
	public static final String FILTER_VENDOR_ID = "filter_vendor_id";
	public static final String FILTER_CHECKED = "filter_checked";

	public ListClass(PersistenceManager pm) throws Exception {
		super(pm);
		setTableName(TABLE_NAME);
		setIDGeneratorName(ID_GENERATOR_NAME);
		// Columns and labels are given in the same order, so label i describes column i;
		// zoom_object_id is therefore labelled "Root".
		setColumnList(new String[] {LIST_CLASS_ID,
								   	LIST_CLASS_HDR_ID ,
								   	DESCRIPTION,
								   	ZOOM_OBJECT_ID,
								   	FILTER_STRING,
								   	FILTER_VENDOR_ID,
								   	FILTER_CHECKED
					  				});
		setColumnLabelsList(new String[]{
										"List Class Id",
										"List Class Hdr Id",
										"Description",
										"Root",
										"Filter String",
										"Filter Vendor",
										"Filter Checked"
										});
		
		// addPrimaryLinkage reads this name back through getPrimaryKeyColumnName when it supplies
		// an explicit id.
		setPrimaryKeyColumnName(LIST_CLASS_ID);
		
	}

	/**
	 * Looks the row up by primary key through the base class helper and casts the description
	 * value to String.
	 */
	public String getDescription(int listClassId) {
		return (String) getColumnIgnoreExceptions(listClassId, DESCRIPTION);
	}
	
	/**
	 * Delegates to the ListClassClsfn object held by the persistence manager; this class runs no
	 * query of its own here.
	 */
	public Vector getVendorArticlesInList(int vendorArticleListId) throws Exception {
	
		return getPersistenceManager().getListClassClsfn().getVendorArticleIdsInList(vendorArticleListId);

	}
	

	@Deprecated 
	public int getListClassId(String desc) {
		// Matching ignores case and surrounding spaces, because the column is upper-cased in SQL
		// and the argument is trimmed and upper-cased, so " red " finds "Red"; the first matching
		// row wins across all headers.
		String sql = "select " + LIST_CLASS_ID + " from " + TABLE_NAME
			+ " where UPPER(" + DESCRIPTION + ") = ?";
			
		PreparedStatement stmt = null;
		try {
			stmt = getPersistenceManager().getConnection().prepareStatement(sql);
			// A null desc throws NullPointerException here, which is not caught because the catch
			// handles only SQLException.
			stmt.setString(1, desc.trim().toUpperCase());
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getInt(1);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			// Under JDBC, closing the statement also closes the ResultSet it produced; errors
			// raised while closing are ignored.
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
				}
			}
		}
		// Reached when no row matched or a SQLException was printed, so 0 serves as the "not
		// found" value.
		return 0;

	}
	
	/**
	 * Same case-insensitive, trimmed match as above, limited to one header; the header id is an
	 * int concatenated straight into the SQL text.
	 */
	public int getListClassId(String desc, int listClassHdrId) {
		String sql = "select " + LIST_CLASS_ID + " from " + TABLE_NAME
		+ " where UPPER(" + DESCRIPTION + ") = ? and " + LIST_CLASS_HDR_ID + " = " + listClassHdrId ;
		
		PreparedStatement stmt = null;
		try {
			stmt = getPersistenceManager().getConnection().prepareStatement(sql);
			stmt.setString(1, desc.trim().toUpperCase());
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getInt(1);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
				}
			}
		}
		return 0;
	}
	
	/**
	 * Uses the manager's connection and returns the untyped list of Integer ids from the static
	 * overload.
	 */
	public ArrayList getListClassIds(int listClassHdrId) {
		return getListClassIds(getPersistenceManager().getConnection() , listClassHdrId);
	}
				
	/**
	 * Collects the id of every tag under the header in the order the database returns them; a
	 * header with no tags yields an empty list.
	 */
	public static ArrayList<Integer> getListClassIds(Connection conn, int listClassHdrId) {
		
		ArrayList<Integer> res = new ArrayList<Integer>();
		
		String sql = "select " + LIST_CLASS_ID + " from " + TABLE_NAME
		+ " where " + LIST_CLASS_HDR_ID + " = " + listClassHdrId ;
		
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) {
				res.add(rs.getInt(1));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
				}
			}
		}
		return res;
		
	}
	
	/**
	 * Returns the description for one tag id, or null when no row exists or the query fails.
	 */
	public static String getListClassName(Connection conn, int listClassId) {
		
		String listClassName = null;
		
		String sql = "select " + DESCRIPTION + " from " + TABLE_NAME
		+ " where " + LIST_CLASS_ID + " = " + listClassId ;
		
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			// Each row overwrites the previous value, so if several rows came back the last one
			// would be returned.
			while (rs.next()) {
				listClassName = rs.getString(1);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			// Besides printing the trace, the failure is recorded through ExceptionManager before
			// null is returned.
			ExceptionManager.writeToErrorLog(e);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
				}
			}
		}
		return listClassName;
		
	}
	
	/**
	 * Uses the manager's connection; despite the name, the static overload returns tag
	 * descriptions rather than ids.
	 */
	public ArrayList<String> getListClassIds(String listClassHdrName) throws Exception{
		return  ListClass.getListClassIds(getPersistenceManager().getConnection() , listClassHdrName);
	}

	public static ArrayList<String> getListClassIds(Connection conn, String listClassHdrName) throws Exception{
		
		ArrayList<String> res = new ArrayList<String>();
		
		// Joins each tag to its header and keeps the tags whose header description equals the
		// argument ignoring case; only upper-casing is applied, not trimming.
		String sql = "select lc." + DESCRIPTION + " from " + TABLE_NAME + " lc, list_class_hdr lch "
		+ " where lc." + LIST_CLASS_HDR_ID + " = lch.list_class_hdr_id and UPPER(lch.description) = ?" ;
		
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, listClassHdrName.toUpperCase());
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				res.add(rs.getString(1));
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
				}
			}
		}
		return res;
		
	}
	
	public int addTag(String description, int listClassHdrId) throws SQLException {
		return addTag(description, listClassHdrId, false);
	}
	
	/**
	 * The description is wrapped in single quotes with each embedded quote doubled, so O'Neil
	 * becomes 'O''Neil' and add receives a ready SQL literal; the header id is stored as an
	 * Integer.
	 */
	public int addTag(String description, int listClassHdrId, boolean addCreatedByAndDates) throws SQLException {
		
		Hashtable<String, Object> listClass = new Hashtable<String, Object>();
		listClass.put(DESCRIPTION, "'" + description.replace("'", "''") + "'");
		listClass.put(LIST_CLASS_HDR_ID, listClassHdrId);
		
		
		return add(listClass, addCreatedByAndDates, addCreatedByAndDates);
		
	}
	
	public int addPrimaryLinkage(int primaryVendorArticleId, String vaCode, int subTypeDomainId, int subClsfnDomainId) throws SQLException {
		return addPrimaryLinkage(primaryVendorArticleId,  vaCode,  subTypeDomainId,  subClsfnDomainId,  false);
	}
	
	/**
	 * First asks ListHdrClass.setListClassSubClsfn for a header id, then adds a tag under it whose
	 * description is the article id as text, for example 42 gives "42".
	 */
	public int addPrimaryLinkage(int primaryVendorArticleId, String vaCode, int subTypeDomainId, int subClsfnDomainId, boolean addCreatedByAndDates) throws SQLException {
		
		int listClassHdrId = this.persistenceManager.getListHdrClass().setListClassSubClsfn(primaryVendorArticleId, subClsfnDomainId, addCreatedByAndDates);
		
		Hashtable<String, Object> listClass = new Hashtable<String, Object>();
		listClass.put(DESCRIPTION, primaryVendorArticleId +  "");
		listClass.put(LIST_CLASS_HDR_ID, listClassHdrId);
		
		// With the flag set, the primary key and audit columns are filled here as SQL expressions
		// (CURRENT_TIMESTAMP unquoted, 'system' quoted), and add is called with false as its
		// second argument; without it, neither is added.
		if (addCreatedByAndDates){
			listClass.put(this.getPrimaryKeyColumnName(), this.getNextId());

			listClass.put("UPDATED_ON","CURRENT_TIMESTAMP");
			listClass.put("CREATED_ON","CURRENT_TIMESTAMP");
			listClass.put("CREATED_BY","'system'");

		}

		return add(listClass, false, addCreatedByAndDates);

	}
	
	/**
	 * Sets zoom_object_id on every tag in the header whose description equals listClassName
	 * exactly, case included; the statement is printed to standard output and failures are
	 * rethrown.
	 */
	public void updateTagsReturnedEbayCategoryId(String listClassName, long zoomObjectId, int listClassHdrId) throws Exception {
		
		String sql = "update list_class set zoom_object_id = " + zoomObjectId + " where description = ?" + " and list_class_hdr_id = " + listClassHdrId;
		System.out.println("sql1532: " + sql);
		
		PreparedStatement stmt = null;
		try {
			stmt = this.getPersistenceManager().getConnection().prepareStatement(sql);
			stmt.setString(1, listClassName);
			stmt.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
				}
			}
		}
		
	}
	
	/**
	 * Reads zoom_object_id for one tag; the result stays 0 when no row exists, and JDBC getLong
	 * also gives 0 for a SQL NULL.
	 */
	public long getEbayCategoryId(int listClassId) throws Exception {
		
		long ebayCatId = 0 ;
		String sql = "select zoom_object_id from list_class where list_class_id = " + listClassId; 
		System.out.println("sql1533: " + sql);
		
		Statement stmt = null;
		
		try {
			stmt = this.getPersistenceManager().getConnection().createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next()) {
				ebayCatId = rs.getLong(1);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
				}
			}
		}
		
		return ebayCatId;
		
	}
	
	/**
	 * Returns the descriptions of tags under header tagSethdrid that are linked to the given
	 * object id through list_class_clsfn rows.
	 */
	public static ArrayList<String> getTagSetMembers(Connection conn, int vendorarticleid, int tagSethdrid) throws SQLException {
		ArrayList<String> tagArrayList = new ArrayList<String>();
		
		String sql = "select lc.description "; 
		sql += " from " + TABLE_NAME + " lc, list_class_clsfn lcc ";
		sql += " where lc.list_class_id = lcc.list_class_id and lc.list_class_hdr_id = " + tagSethdrid + " and lcc.object_id = " + vendorarticleid;
		
		Statement stmt = null;
		
		try {
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) {
				tagArrayList.add(rs.getString(1));
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
				}
			}
		}
		
		return tagArrayList;
		
	}
	
	/**
	 * Like the overload above, but the header is chosen by exact, case-sensitive description
	 * through a join with list_class_hdr.
	 */
	public static ArrayList<String> getTagSetMembers(Connection conn, int vendorarticleid, String tagSetHdrName) throws SQLException {
		
		ArrayList<String> tagArrayList = new ArrayList<String>();
		
		String sql = "select lc.description "; 
		sql += " from list_class_clsfn lcc ";
		sql += " JOIN "+ TABLE_NAME +" lc on lcc.list_class_id = lc.list_class_id";
		sql += " JOIN list_class_hdr lch on lch.list_class_hdr_id = lc.list_class_hdr_id";
		sql += " where lch.description = ? and lcc.object_id = " + vendorarticleid;
		
		PreparedStatement stmt = null;
		
		try {
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, tagSetHdrName);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				tagArrayList.add(rs.getString(1));
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
				}
			}
		}
		
		return tagArrayList;
		
	}
	
	/**
	 * Finds a tag id from its header description and tag description, both matched exactly; -1
	 * means no match.
	 */
	public static int getTagSetIdFromName(Connection conn, String tagHdrName, String tagSetName) throws Exception {
		
		boolean debug = false;
		int tagSetId = -1;
		PreparedStatement stmt = null;
		
		String sql = "SELECT lc.list_class_id ";
		// Because the WHERE clause tests lch.description, tags without a matching header row are
		// filtered out despite the LEFT JOIN.
		sql += "FROM " + ListClass.TABLE_NAME + " lc LEFT JOIN list_class_hdr lch on lc.list_class_hdr_id = lch.list_class_hdr_id ";
		sql += "WHERE  lch.description = ? and lc.description = ? ";
		
		
		if (debug){
			System.out.print("ListClass 218 getProductListingTag(): " + sql);

		}
		
		try {
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, tagHdrName);
			stmt.setString(2, tagSetName);
			ResultSet rs = stmt.executeQuery();
			
			// only the first matching row is used
			if (rs.next()) {
				tagSetId = rs.getInt(1);
			}
			
		} catch (Exception e) {
			throw e;	
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
				}
			}
		}
		
		return tagSetId;
		
	}
	
	/**
	 * Lists the ids of objects linked to the named tag, passing the fixed article and tag-set
	 * domain constants and three nulls to ListClassClsfn.
	 */
	public static ArrayList<Integer> getTaggedProductListingIds(Connection conn, String tagHdrName, String tagSetName) throws Exception {
		boolean debug = false;
		Vector taggedProductList = new Vector();
		ArrayList<Integer> taggedProductIds = new ArrayList<Integer>();
		
		int tagSetId = -1;
		
		//find the listclass id
		tagSetId = ListClass.getTagSetIdFromName(conn, tagHdrName, tagSetName);
		if (debug){
			System.out.print("ListClass 235 getProductListingTag(): " + tagSetId +"\n");
		}
		
		// The test also skips an id of 0, and the -1 "not found" result from the lookup leads to
		// an empty list.
		if (tagSetId > 0){
			taggedProductList = ListClassClsfn.getVendorArticleIdsInList(conn, tagSetId, ListClassClsfn.LIST_CLSFN_ARTICLE_DOMAIN_ID, ListClassClsfn.LIST_TYPE_TAG_SET_DOMAIN_ID, null, null, null);
			if (taggedProductList != null && taggedProductList.size() > 0){
				for (int i = 0; i < taggedProductList.size(); i++) {
					// Each element is cast to Integer, so any other element type would throw
					// ClassCastException.
					taggedProductIds.add((Integer) taggedProductList.get(i));
				}
			}
		}
		
		if (debug){
			System.out.print("ListClass 246 getProductListingTag(): " + taggedProductIds + "\n");
		}


		return taggedProductIds;
		
	}
	
	/**
	 * True when at least one link row ties objectId to the tag named tagName under the header
	 * named tagSetName, both compared exactly.
	 */
	public static boolean isObjectTagged(Connection conn, int objectId, String tagSetName, String tagName) throws Exception {
		
		boolean tagged = false;
		
		PreparedStatement stmt = null;
		
		String sql = "SELECT lc.list_class_id ";
				sql += " FROM " + ListClass.TABLE_NAME + " lc";
				sql += " join list_class_clsfn lcc on lcc.list_class_id = lc.list_class_id ";
				sql += " join list_class_hdr lch on lch.list_class_hdr_id = lc.list_class_hdr_id ";
				sql += " WHERE lcc.object_id = " + objectId;
				sql += " and lc.description = ? ";
				sql += " and lch.description = ? ";

		try {
			stmt = conn.prepareStatement(sql);
			// The bind order follows the SQL text, where the tag description appears before the
			// header description.
			stmt.setString(1, tagName);
			stmt.setString(2, tagSetName);
			ResultSet rs = stmt.executeQuery();
			
			if (rs.next()) {
				tagged = true;
			}
			
		} catch (Exception e) {
			throw e;
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
				}
			}
		}
		
		return tagged;
	
	}
	
	/**
	 * Joins the descriptions of tags linked to the object, limited to tag-set links in the given
	 * classification domain, each row prefixed with the delimiter.
	 */
	public static String getDelimiterSeparatedTagValues(Connection conn, int vendorarticleid, String delimiter, int listClassClsfnId) throws SQLException {
		
		// With delimiter ", " and rows "red" and "blue" the loop builds ", red, blue", and the
		// return trims it to "red, blue"; with no rows the empty string is returned.
		String tagsList = "";
		
			Statement stmt = null;
			ResultSet rs = null;
		
			String sql = "select lc.description ";
			sql += " from list_class_clsfn lcc ";
			sql += " JOIN "+ TABLE_NAME +" lc on lcc.list_class_id = lc.list_class_id";
			sql += " JOIN list_class_hdr lch on lch.list_class_hdr_id = lc.list_class_hdr_id";
			sql += " where lcc.object_id = " + vendorarticleid;
			sql += " and lcc.list_class_type_domain_id = " + ListClassClsfn.LIST_TYPE_TAG_SET_DOMAIN_ID;
			sql += " and lcc.list_class_clsfn_domain_id =" + listClassClsfnId;
		
			try {
				stmt =conn.createStatement();
				rs = stmt.executeQuery(sql);
				while (rs.next()) {
					tagsList += delimiter + rs.getString(1);
				}
			} catch (SQLException e) {
				throw e;
			} finally {
				 if (rs != null) {
					 try {
						 rs.close();
					 } catch (SQLException e) {
					 }
				 }
				 if (stmt != null) {
					 try {
						 stmt.close();
					 } catch (SQLException e) {
					 }
				 }
			}
			
			// drop the leading delimiter
			return tagsList != "" ? tagsList.substring(delimiter.length()) : tagsList;

		
	}
	
	/**
	 * Returns the object ids linked to any of the given tag ids through tag-set, article-domain
	 * links; an object linked to several of the tags appears once per link.
	 */
	public ArrayList<Integer> getVendorArticlesIncludedinTagList(ArrayList<Integer> listClassIdsList) throws Exception {
		
		Statement stmt = null;
		ResultSet rs = null;
		ArrayList<Integer> vaList = new ArrayList<Integer>();
		String tagList = "";
		
		// For ids [3, 7, 9] this builds "3,7,9," and the next step removes the trailing comma; an
		// empty input list skips the query and returns an empty list.
		for (int tagId : listClassIdsList) {
			tagList += tagId + ",";
		}
		
		if (tagList.length() > 0) {
			tagList = tagList.substring(0, tagList.length() -1);
		}
		
		if (!tagList.trim().equals("")) {
			
		String sql = "select lcc.object_id ";
		sql += " from list_class_clsfn lcc ";
		sql += " JOIN " + ListClass.TABLE_NAME +" lc on lcc.list_class_id = lc.list_class_id";
		sql += " JOIN list_class_hdr lch on lch.list_class_hdr_id = lc.list_class_hdr_id";
		sql += " where lc.list_class_id in (" + tagList + ")";
		sql += " and lcc.list_class_type_domain_id = " + ListClassClsfn.LIST_TYPE_TAG_SET_DOMAIN_ID;
		sql += " and lcc.list_class_clsfn_domain_id =" + ListClassClsfn.LIST_CLSFN_ARTICLE_DOMAIN_ID;
		
	
		// There is no catch block, so query failures reach the caller after both resources are
		// closed.
		try {
			stmt = getPersistenceManager().getConnection().createStatement();
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				vaList.add(rs.getInt(1));
			}
		} finally {
			 if (rs != null) {
				 try {
					 rs.close();
				 } catch (SQLException e) {
				 }
			 }
			 if (stmt != null) {
				 try {
					 stmt.close();
				 } catch (SQLException e) {
				 }
			 }
		}
		
	} 
		return vaList;
		
	}
	
	/**
	 * Returns vendor article ids for the fixed vendor and article types that have no link to any
	 * tag whose header description matches tagSetName.
	 */
	public ArrayList<Integer> getVendorArticlesNotIncludedinTagSet(String tagSetName) throws Exception {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Integer> vaList = new ArrayList<Integer>();
		
		String sql = " select va.vendor_article_id ";
		sql += " from vendor_article va "; 
		sql += " inner join article a on va.article_id = a.article_id " ;
		// The subquery restricts the outer join to links into matching headers, so "lcc.object_id
		// is null" below keeps only articles with no such link.
		sql += " left outer JOIN list_class_clsfn lcc on lcc.object_id = va.vendor_article_id and lcc.list_class_id in (select lc2.list_class_id from " + ListClass.TABLE_NAME + " lc2 join list_class_hdr lch2 on lch2.list_class_hdr_id = lc2.list_class_hdr_id where upper(lch2.description) like ?) ";
		sql += " left outer JOIN " + ListClass.TABLE_NAME +" lc on lcc.list_class_id = lc.list_class_id ";
		sql += " left outer JOIN list_class_hdr lch on lch.list_class_hdr_id = lc.list_class_hdr_id and upper(lch.description) like ?";
		sql += " where a.article_type_domain_id in (" + 1010 + "," + 1016 +" ) ";
		sql += " and va.vendor_id = " + 1;
		sql += " and lcc.object_id is null ";

		
	
		try {
			stmt = getPersistenceManager().getConnection().prepareStatement(sql);
			// The upper-cased name is used as a LIKE pattern in both placeholders, so % or _ in it
			// act as wildcards.
			stmt.setString(1, tagSetName.toUpperCase());
			stmt.setString(2, tagSetName.toUpperCase());
			rs = stmt.executeQuery();
			while (rs.next()) {
				vaList.add(rs.getInt(1));
			}
		} finally {
			 if (rs != null) {
				 try {
					 rs.close();
				 } catch (SQLException e) {
				 }
			 }
			 if (stmt != null) {
				 try {
					 stmt.close();
				 } catch (SQLException e) {
				 }
			 }
		}
		
		return vaList;	
		
	}
	
	/**
	 * Finds the ids of tags under one header whose descriptions match any of the given names,
	 * ignoring case but not surrounding spaces.
	 */
	public ArrayList<Integer> getListClassIds(String[] tagNames, int listClassHdrId) throws Exception {
		
		ArrayList<Integer> listClassIds = new ArrayList<Integer>();
		String tagList = "";
		for (int i = 0; i < tagNames.length; i++) {
			// One placeholder per name, so three names give "?,?,?," and the trailing comma is
			// removed next; an empty array skips the query.
			tagList += "?" + ",";
		}
		
		if (tagList.length() > 0) {
			tagList = tagList.substring(0, tagList.length() - 1);
		}
		
		if (!tagList.trim().equals("")) {
		
			String sql = "select list_class_id from " + TABLE_NAME + " where  UPPER(" + DESCRIPTION + ") in (" + tagList + ") and " + LIST_CLASS_HDR_ID + " = " + listClassHdrId;
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				stmt = getPersistenceManager().getConnection().prepareStatement(sql);
				for (int i = 0; i < tagNames.length; i++) {
					// Placeholders are 1-based, so name i binds to index i + 1 after being
					// upper-cased to match the UPPER() column.
					stmt.setString(i + 1, tagNames[i].toUpperCase());
				}
				rs = stmt.executeQuery();
				while (rs.next()) {
					listClassIds.add(rs.getInt(1));
				}
				
			} finally {
				 if (rs != null) {
					 try {
						 rs.close();
					 } catch (SQLException e) {
					 }
				 }
				 if (stmt != null) {
					 try {
						 stmt.close();
					 } catch (SQLException e) {
					 }
				 }
			}
			
		}
		
		// Names with no matching tag add nothing, so the list may be shorter than tagNames and
		// follows the database's order, not the input's.
		return listClassIds;
		
	}
	
}
