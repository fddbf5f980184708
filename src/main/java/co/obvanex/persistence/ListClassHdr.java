/*
 * Maps the list_class_hdr table onto the AbstractPersistenceObject base. Each row is a list header
 * with a description, an owning object, a quantity, type, classification, sub-type and
 * sub-classification domain ids, and a status. The constructor registers the table, id generator,
 * columns and primary key with the base class. Lookups find a header id by description, by owning
 * vendor article, or by object plus type and classification, while the add methods build a
 * column-to-value Hashtable and hand it to the inherited add. Two static Hashtables keyed by
 * upper-cased description cache tag-set ids and website visibility; they are filled lazily on
 * first use and then patched by addTagSet and setVisibleOnWebiste. The getLinkedProductsSQL
 * overloads read an article's linked-products header and return a grouped SELECT string for the
 * caller to run.
 */
package co.obvanex.persistence;

import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.Triplet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;

public class ListClassHdr extends AbstractPersistenceObject {
	public static final String TABLE_NAME = "list_class_hdr";
	public static final String ID_GENERATOR_NAME = "gen_list_class_hdr_id";
	
	/**
	 * Built from TABLE_NAME, so this is "list_class_hdr" + "_id" = "list_class_hdr_id"; the four
	 * domain-id column names below use the same table-name prefix.
	 */
	public static final String LIST_CLASS_HDR_ID = TABLE_NAME + "_id";
	public static final String DESCRIPTION = "description";
	public static final String OBJECT_ID = "object_id";	
	public static final String QUANTITY = "quantity";	
	
	public static final String LIST_CLASS_TYPE_DOMAIN_ID = TABLE_NAME + "_type_domain_id";
	public static final String LIST_CLASS_CLSFN_DOMAIN_ID = TABLE_NAME + "_clsfn_domain_id";
	public static final String LIST_CLASS_SUB_TYPE_DOMAIN_ID = TABLE_NAME + "_sub_type_dom_id";
	public static final String LIST_CLASS_SUB_CLSFN_DOMAIN_ID = TABLE_NAME + "_sub_clsfn_dom_id";
	
	public static final String LIST_CLASS_HDR_STATUS_DOM_ID = TABLE_NAME + "_status_dom_id";
	
	public static int DEFAULT_ARTICLE_HOT_LIST_ID = 10;

	// Ids of the system tag set list class headers
	public static int SYSTEM_TAG_SET_WEBSITE_INDICATOR_IMAGES = 20;
	public static int SYSTEM_TAG_SET_WEBSITE_PRODUCT_PERSONALISATION_FORMS = 30;
	public static int SYSTEM_TAG_SET_SPIVS = 40;
	public static int SYSTEM_TAG_SET_EXCLUDE_FROM_DISCOUNT_SCHEME = 60;

	// List status lookup and its domain ids
	public static int LIST_STATUS = 44;           
	/**
	 * addTagSet and addListClassHdr write this status into every header they create.
	 */
	public static int LIST_STATUS_ACTIVE_DOMAIN_ID = 7000;
	public static int LIST_STATUS_INCATIVE_DOMAIN_ID = 7001;
	
	// List sub type lookup and its domain ids
	public static int LIST_SUB_TYPES = 47;
	public static int LIST_SUB_TYPE_STANDARD_DOMAIN_ID = 2300;
	/**
	 * getVisibleOnWebisteCache treats a header as visible on the website only when its sub type
	 * equals this value; addTagSet writes the standard sub type, and setVisibleOnWebiste switches
	 * between the two.
	 */
	public static int LIST_SUB_TYPE_WEBSITE_DOMAIN_ID = 2310;

	// Sub classifications of linked products lists
	public static int LIST_SUB_CLSFN_LINKED_PRODUCTS_EXCLUDE_INBOUND_ALL = 2;
	/**
	 * addPrimaryLinkageSet and the five-argument addPrimaryLinkageSetIfNotExists give every new
	 * linkage header this sub-classification.
	 */
	public static int LIST_SUB_CLSFN_LINKED_PRODUCTS_EXCLUDE_INBOUND_INDIRECT = 1;
    /**
     * The linked-products SQL compares the sub-classification with 0 and with "<= 1". With 0,
     * members of any list shared with the primary product are returned. With 1, lists owned by the
     * candidate product are added to lists owned by the primary. With 2, only lists owned by the
     * primary product count.
     */
    public static int LIST_SUB_CLSFN_LINKED_PRODUCTS_INCLUDE_ALL = 0;
	 
	public static String WEBSITE_PRODUCT_PERSONALISATION_FORMS_NAME = "Website Product Personalisation Forms";
	
	/**
	 * Used when a stored quantity falls outside 1..99 or no header exists. For example, a stored 0
	 * or 150 becomes 12, while 5 is kept.
	 */
	public static int DEFAULT_LINKED_PRODUCTS_NUMBER_TO_SHOW = 12;
	/**
	 * Null until getListClassHdrIdCacheForProduct first runs. Afterwards it maps each upper-cased
	 * description to its header id, and the map is shared by every instance.
	 */
	public static Hashtable<String, Integer> TAG_SET_CACHE_PRODUCT = null;
	/**
	 * Null until getVisibleOnWebisteCache first runs. Afterwards it maps each upper-cased
	 * description to whether the header's sub type is the website sub type.
	 */
	public static Hashtable<String, Boolean> TAG_SET_CACHE_VISIBLEONWEBSITE = null;
	
	public static final String STORE_RANGE_TAG_SET = "Store Range";
	
	/**
	 * Registers table metadata with the base class before any query method can use it.
	 */
	public ListClassHdr(PersistenceManager objectManager) throws Exception {
		super(objectManager);
		
		setTableName(TABLE_NAME);
		setIDGeneratorName(ID_GENERATOR_NAME);
		
		// Nine columns, kept in the same order as the nine labels below, so the label at each
		// index names the column at that index.
		setColumnList(new String[] {
			LIST_CLASS_HDR_ID, 
			DESCRIPTION, 
			OBJECT_ID, 
			QUANTITY,
			LIST_CLASS_TYPE_DOMAIN_ID,
			LIST_CLASS_SUB_TYPE_DOMAIN_ID, 
			LIST_CLASS_CLSFN_DOMAIN_ID,
			LIST_CLASS_SUB_CLSFN_DOMAIN_ID,
			LIST_CLASS_HDR_STATUS_DOM_ID			
		});
		
		setColumnLabelsList(new String[] {
			"List Class Hdr Id", 
			"Description",
			"Object",
			"Qty",
			"Type",
			"Sub Type",
			"Classification",
			"Sub Classification",
			"Status"
				});
		
			// Tells the base class which column holds the row id; getPrimaryKeyColumnName returns
			// this name for the webservice insert paths.
			setPrimaryKeyColumnName(LIST_CLASS_HDR_ID);
	}
	
	/**
	 * Reads the description column of the row with this id through the base helper and casts it to
	 * String.
	 */
	public String getDescription(int listClassHdrId) {
		return (String) getColumnIgnoreExceptions(listClassHdrId, DESCRIPTION);
	}
	
	
	/**
	 * Case-insensitive exact match: the input is trimmed and upper-cased and compared with
	 * UPPER(description), so "  Colours " matches a stored "colours". Type is not filtered, so any
	 * kind of header can match. The first row returned wins. A null tagSet throws
	 * NullPointerException at trim, before any query runs.
	 */
	public int getListClassHdrId(String tagSet) {
		String sql = "select " + LIST_CLASS_HDR_ID + " from " + TABLE_NAME + " where UPPER(" + DESCRIPTION + ") = ?";
		PreparedStatement stmt = null;
		try {
			// The statement is closed in the finally block, which also closes its ResultSet under
			// JDBC rules.
			stmt = getPersistenceManager().getConnection().prepareStatement(sql);
			stmt.setString(1, tagSet.trim().toUpperCase());
			ResultSet rs = stmt.executeQuery();
			if(rs.next()) {
				return rs.getInt(1);
			}
		} catch(SQLException e) {
			e.printStackTrace();
		}
		finally {
			if(stmt != null) try {stmt.close();} catch(SQLException e) {}
		}
		// Reached both when no row matches and after a printed SQLException, so 0 means either
		// case.
		return 0;
	}
	
	/**
	 * Runs no query of its own and answers only from the static product cache. The loader is
	 * called up to three times, but after the first load each call returns the same map.
	 */
	public int getListClassHdrIdForProductTag(String tagSet) {
		// served from the static tag set cache
		if(getListClassHdrIdCacheForProduct(getPersistenceManager()) != null &&
				getListClassHdrIdCacheForProduct(getPersistenceManager()).containsKey(tagSet.trim().toUpperCase())) {
				return getListClassHdrIdCacheForProduct(getPersistenceManager()).get(tagSet.trim().toUpperCase());
	    }
		
		return 0;
	}
	
	/**
	 * Loads once into a static map shared by all instances, keyed by upper-cased description. The
	 * map is published after the query, so a failed load leaves an empty map that is never
	 * refilled. New tag sets reach it only through addTagSet.
	 */
	public static synchronized Hashtable<String, Integer> getListClassHdrIdCacheForProduct(PersistenceManager pm) {
		// The method is synchronized on the class, so two first callers cannot both run the load;
		// the second one sees the published map here.
		if(TAG_SET_CACHE_PRODUCT != null) {
			return TAG_SET_CACHE_PRODUCT;
		}
		
		Hashtable<String, Integer> cache = new Hashtable<String, Integer>();
		
		// Only headers with type domain 5100 and classification domain 5150 are loaded. The key is
		// upper-cased in SQL, so no Java-side case conversion is needed.
		String sql = "select "
        + LIST_CLASS_HDR_ID + ", UPPER(" +
        DESCRIPTION + ") from " +
        TABLE_NAME + "  where " +
        LIST_CLASS_TYPE_DOMAIN_ID + " = 5100 and " +
        LIST_CLASS_CLSFN_DOMAIN_ID + " = 5150  ";
	
        Statement stmt = null; 
        try {       
	        stmt = pm.getConnection().createStatement();
	        ResultSet rs = stmt.executeQuery(sql);
			
			while(rs.next()) {
				// If two rows share an upper-cased description, the later row overwrites the
				// earlier one, so the id kept depends on row order. A null description makes
				// Hashtable.put throw NullPointerException, which is not caught here. In that case
				// the field stays null and the next call loads again.
				cache.put(rs.getString(2), rs.getInt(1));
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}
		finally {
			if(stmt != null) try {stmt.close();} catch(SQLException e) {}        
		}
		TAG_SET_CACHE_PRODUCT = cache;
		return TAG_SET_CACHE_PRODUCT;
	}
	
	/**
	 * Returns the first header whose object_id is this article, of any type, or 0 when none exists
	 * or the query fails. The id is concatenated into the SQL as an int literal.
	 */
	public int getListClassHdrId(int vendorArticleId) {
		String sql = "select "
            + LIST_CLASS_HDR_ID + " from " +
            TABLE_NAME + " where " +
            OBJECT_ID + " = " + vendorArticleId;
	
        Statement stmt = null; 
        try {       
	        stmt = getPersistenceManager().getConnection().createStatement();
	        ResultSet rs = stmt.executeQuery(sql);
			
			if(rs.next()) {
				return rs.getInt(1);
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}
		finally {
			if(stmt != null) try {stmt.close();} catch(SQLException e) {}        
		}

		return 0;
	}
	
	/**
	 * Static and run on the caller's connection. It returns an (id, description) Pair for every
	 * row, in database order. If reading fails partway, the rows already read are kept and
	 * returned.
	 */
	public static ArrayList<Pair> getAllListClassHdrs(Connection conn) {
		ArrayList<Pair> allListCLassHdrs = new ArrayList<Pair>();
	
		String sql = "select " + LIST_CLASS_HDR_ID + "," + DESCRIPTION + " from " + TABLE_NAME;
	
		System.out.println("sql: " + sql);
	    Statement stmt = null; 
	    try {       
	        stmt = conn.createStatement();
	        ResultSet rs = stmt.executeQuery(sql);
	        
	        while(rs.next()) {
	        	allListCLassHdrs.add(new Pair(rs.getInt(1), rs.getString(2)));
	        }
	    } catch (SQLException e) {
	        e.printStackTrace();
	    }
	    finally {
	        if(stmt != null) try {stmt.close();} catch(SQLException e) {}        
	    }

	    return allListCLassHdrs;
	}
	

	/**
	 * Same as the two-argument form with the webservice flag set to false.
	 */
	public int addTagSet(String tagSetDescription) throws SQLException {
		return addTagSet(tagSetDescription, false);
	}
	
	/**
	 * Creates a tag-set header with no owning object or quantity. The description goes into the
	 * map already wrapped in single quotes with embedded quotes doubled, the same literal form as
	 * the 'system' value in addListClassHdr.
	 */
	public int addTagSet(String tagSetDescription, boolean isFromImportWebservice) throws SQLException {
		Hashtable<String, Object> listClassHdr = new Hashtable<String, Object>();
		
		listClassHdr.put(DESCRIPTION, quoteLiteral(tagSetDescription));
		listClassHdr.put(LIST_CLASS_TYPE_DOMAIN_ID, ListClassClsfn.LIST_TYPE_TAG_SET_DOMAIN_ID);
		listClassHdr.put(LIST_CLASS_CLSFN_DOMAIN_ID, ListClassClsfn.LIST_CLSFN_ARTICLE_DOMAIN_ID);
		listClassHdr.put(LIST_CLASS_SUB_TYPE_DOMAIN_ID, LIST_SUB_TYPE_STANDARD_DOMAIN_ID);
		listClassHdr.put(LIST_CLASS_HDR_STATUS_DOM_ID, LIST_STATUS_ACTIVE_DOMAIN_ID);		
		
		// The same flag fills both boolean arguments of the inherited add. Only a positive id is
		// treated as success for the cache updates below.
		int tagSetId = add(listClassHdr, isFromImportWebservice, isFromImportWebservice);
		if(tagSetId > 0) {
			// Loads the cache first if needed, so the put below lands in the shared map. The put
			// writes the new id whether or not the load already picked up the row.
			if(TAG_SET_CACHE_PRODUCT == null) {
				getListClassHdrIdCacheForProduct(getPersistenceManager());
			}
			// The key is upper-cased but not trimmed, whereas getListClassHdrIdForProductTag trims
			// its input before the lookup.
			TAG_SET_CACHE_PRODUCT.put(tagSetDescription.toUpperCase(), tagSetId);
			if(TAG_SET_CACHE_VISIBLEONWEBSITE == null) {
				// loads the cache if it is not loaded yet
				getVisibleOnWebisteCache(getPersistenceManager());
			}
			// A new tag set starts as not visible, which matches the standard sub type written
			// into its row above.
			TAG_SET_CACHE_VISIBLEONWEBSITE.put(tagSetDescription.toUpperCase(), false);

		}
	
		return tagSetId;
	}
	

	/**
	 * The existence check uses getListClassHdrId(int), which ignores type. Any header already
	 * owned by the article, of whatever type, is returned instead of creating a linked-products
	 * header.
	 */
	public int addPrimaryLinkageSetIfNotExists(String linkageSetDescription, int primaryVendorArticleId, int subTypeDomainId) throws SQLException {
		
		// The value is 0 when no header is found and also after a failed query; both cases fall
		// through to the insert.
		int lchId = getListClassHdrId(primaryVendorArticleId); // only one linkage set per primary product
		System.out.println("lchId: " + lchId);
		if(lchId > 0 ) {
			return lchId;
		}
		
		return addPrimaryLinkageSet(linkageSetDescription, primaryVendorArticleId, subTypeDomainId);
	}

	/**
	 * Same as the five-argument form with isFromWebservice set to false.
	 */
	public int addPrimaryLinkageSetIfNotExists(String linkageSetDescription, int primaryVendorArticleId, int subTypeDomainId, int listClassClsfnDomainId) throws SQLException {
		return addPrimaryLinkageSetIfNotExists(linkageSetDescription, primaryVendorArticleId, subTypeDomainId, listClassClsfnDomainId, false);
	}
		
	/**
	 * The listClassClsfnDomainId argument is compared with the type column here and passed as the
	 * type when inserting. A lookup that fails with SQLException leaves lchId at 0, so an insert
	 * is attempted.
	 */
	public int addPrimaryLinkageSetIfNotExists(String linkageSetDescription, int primaryVendorArticleId, int subTypeDomainId, int listClassClsfnDomainId, boolean isFromWebservice) throws SQLException {
		String sql = "select "
            + LIST_CLASS_HDR_ID + " from " +
            TABLE_NAME + " where " +
            OBJECT_ID + " = " + primaryVendorArticleId + " and " +
            LIST_CLASS_TYPE_DOMAIN_ID + " = " + listClassClsfnDomainId;  // matches on both object and type

	    Statement stmt = null; 
	    int lchId = 0;
	    try {       
	        stmt = getPersistenceManager().getConnection().createStatement();
	        ResultSet rs = stmt.executeQuery(sql);
	        
	        if(rs.next()) {
	        	lchId= rs.getInt(1);
	        }
	
	    } catch (SQLException e) {
	        e.printStackTrace();
	    }
	    finally {
	        if(stmt != null) try {stmt.close();} catch(SQLException e) {}        
	    }
	    if(lchId > 0) {
	    	return lchId;
	    }
	    
		// The new header gets sub-classification 1 and the article classification from
		// addListClassHdr.
		return addListClassHdr(linkageSetDescription, primaryVendorArticleId, listClassClsfnDomainId, subTypeDomainId, LIST_SUB_CLSFN_LINKED_PRODUCTS_EXCLUDE_INBOUND_INDIRECT, isFromWebservice);
	}
	


	/**
	 * Inserts without checking for an existing header; the type is always the linked-products type
	 * and the sub-classification is 1.
	 */
	public int addPrimaryLinkageSet(String linkageSetDescription, int primaryVendorArticleId, int subTypeDomainId) throws SQLException {
	
		return addListClassHdr(linkageSetDescription, primaryVendorArticleId, ListClassClsfn.LIST_TYPE_LINKED_PRODUCTS_DOMAIN_ID, subTypeDomainId, LIST_SUB_CLSFN_LINKED_PRODUCTS_EXCLUDE_INBOUND_INDIRECT);
	}
	

	/**
	 * Same as the six-argument form with isFromWebservice set to false.
	 */
	public int addListClassHdr(String linkageSetDescription, int primaryVendorArticleId, int typeDomainId, int subTypeDomainId, int subClsfnDomainId) throws SQLException {
		return addListClassHdr(linkageSetDescription, primaryVendorArticleId, typeDomainId, subTypeDomainId, subClsfnDomainId, false);
	}
	
	/**
	 * Classification is always the article domain, and status is always active. Only on the
	 * webservice path do the primary key, from getNextId, and the three audit columns enter the
	 * map; otherwise these keys are absent.
	 */
	public int addListClassHdr(String linkageSetDescription, int primaryVendorArticleId, int typeDomainId, int subTypeDomainId, int subClsfnDomainId, boolean isFromWebservice) throws SQLException {
		Hashtable<String, Object> listClassHdr = new Hashtable<String, Object>();
		
		listClassHdr.put(DESCRIPTION, quoteLiteral(linkageSetDescription));
		listClassHdr.put(OBJECT_ID, new Integer(primaryVendorArticleId));
		listClassHdr.put(LIST_CLASS_TYPE_DOMAIN_ID, typeDomainId);
		listClassHdr.put(LIST_CLASS_CLSFN_DOMAIN_ID, ListClassClsfn.LIST_CLSFN_ARTICLE_DOMAIN_ID);
		listClassHdr.put(LIST_CLASS_SUB_TYPE_DOMAIN_ID, subTypeDomainId);
		listClassHdr.put(LIST_CLASS_HDR_STATUS_DOM_ID, LIST_STATUS_ACTIVE_DOMAIN_ID);
		listClassHdr.put(LIST_CLASS_SUB_CLSFN_DOMAIN_ID, subClsfnDomainId);
		if(isFromWebservice) {
			listClassHdr.put(getPrimaryKeyColumnName(),getNextId());
			// These values are SQL text rather than Java values: the database timestamp function
			// and a quoted literal.
			listClassHdr.put("UPDATED_ON","CURRENT_TIMESTAMP");
			listClassHdr.put("CREATED_ON","CURRENT_TIMESTAMP");
			listClassHdr.put("CREATED_BY","'system'");
		}
		System.out.println("listClassHdr: " + listClassHdr);
		
		return add(listClassHdr);
	}
	
	/**
	 * Wraps the value in single quotes and doubles any embedded quote, so O'Brien becomes
	 * 'O''Brien'. A null becomes the text null inside quotes, because String.valueOf returns
	 * "null".
	 */
	private static String quoteLiteral(String value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}
	
	/**
	 * Looks up by description across all types. If nothing is found, it inserts a tag-set-type
	 * header with object id 0 and sub-classification 0. Unlike addTagSet, it does not touch either
	 * static cache.
	 */
	public int addListClassHdrIfNotExists(String listClassHdrDescription) throws SQLException {
		
		int lchId = getListClassHdrId(listClassHdrDescription);
		System.out.println("lchId: " + lchId);
		if(lchId > 0 ) {
			return lchId;
		}
		
		return addListClassHdr(listClassHdrDescription, 0, ListClassClsfn.LIST_TYPE_TAG_SET_DOMAIN_ID, LIST_SUB_TYPE_STANDARD_DOMAIN_ID, 0);
	}	

	
	
	/**
	 * Joins the two ids from getSystemTagSetIdAndOverrideId with a comma. For example, ids 25 and
	 * 40 give "25,40", and an id not found appears as 0, giving "25,0".
	 */
	public static String getListClassHdrsString(Connection conn, String tagSetName) {
		String listClassHdrString = "";
		Pair pair = getSystemTagSetIdAndOverrideId(conn, tagSetName);
		
		if(pair != null) {
			if(pair.get(0) != null) {
				listClassHdrString = pair.get(0) + "";	
			}
			if(pair.get(1) != null) {
				listClassHdrString = listClassHdrString + "," + pair.get(1);
			}
		}
		
		return listClassHdrString;	
	}

	/**
	 * Runs two lookups on the trimmed, upper-cased name. The match with the tag-set type goes into
	 * the first slot and the match with the system tag-set type into the second. Each id stays 0
	 * when not found. If the first query throws, the second never runs.
	 */
	public static Pair getSystemTagSetIdAndOverrideId(Connection conn, String tagSetName) {
		int systemTagSetId = 0;
		int overrideTagSetId = 0;
		
		if(tagSetName == null) {
			// Replaces null with fixed placeholder text so the trim calls below do not throw; the
			// placeholder is then matched like any other name.
			tagSetName = "[nullname]";
		}
		
		String sql1 = "select " + LIST_CLASS_HDR_ID + " from " + TABLE_NAME + " where UPPER(" + DESCRIPTION + ") = ? and " +
					  LIST_CLASS_TYPE_DOMAIN_ID + " = " + ListClassClsfn.LIST_TYPE_TAG_SET_DOMAIN_ID;

		String sql2 = "select " + LIST_CLASS_HDR_ID + " from " + TABLE_NAME + " where UPPER(" + DESCRIPTION + ") = ? and " +
		LIST_CLASS_TYPE_DOMAIN_ID + " = " + ListClassClsfn.LIST_TYPE_SYSTEM_TAG_SET_DOMAIN_ID;

		PreparedStatement stmt = null; 
		PreparedStatement stmt2 = null; 
	    try {       
	        stmt = conn.prepareStatement(sql1);
	        stmt.setString(1, tagSetName.trim().toUpperCase());
	        ResultSet rs = stmt.executeQuery();
	        
	        if(rs.next()) {
	        	systemTagSetId = rs.getInt(1);
	        }
	        
	        stmt2 = conn.prepareStatement(sql2);
	        stmt2.setString(1, tagSetName.trim().toUpperCase());
	        rs = stmt2.executeQuery();
	        
	        if(rs.next()) {
	        	overrideTagSetId = rs.getInt(1);
	        }	         
	    } catch (SQLException e) {
	        e.printStackTrace();
	    }
	    finally {
	        if(stmt != null) try {stmt.close();} catch(SQLException e) {}        
	        if(stmt2 != null) try {stmt2.close();} catch(SQLException e) {}        
	    }
	
	    return new Pair(systemTagSetId, overrideTagSetId);
	}

	/**
	 * Returns the sub-classification of the article's linked-products header, or -1 when none
	 * exists or the query fails. A NULL column reads as 0, since ResultSet.getInt returns 0 for
	 * SQL NULL.
	 */
	public int getListClassSubClsfn(int vendorArticleId) {
		String sql = "select "
            + LIST_CLASS_SUB_CLSFN_DOMAIN_ID + " from " +
            TABLE_NAME + " where " +
            OBJECT_ID + " = " + vendorArticleId + " and " +
            LIST_CLASS_TYPE_DOMAIN_ID + " = " + ListClassClsfn.LIST_TYPE_LINKED_PRODUCTS_DOMAIN_ID + " and " +
            LIST_CLASS_CLSFN_DOMAIN_ID + " = " + ListClassClsfn.LIST_CLSFN_ARTICLE_DOMAIN_ID;
	      
	    Statement stmt = null; 
	    try {       
	        stmt = getPersistenceManager().getConnection().createStatement();
	        ResultSet rs = stmt.executeQuery(sql);
	        
	        if(rs.next()) {
	        	return rs.getInt(1);
	        }
	
	    } catch (SQLException e) {
	        e.printStackTrace();
	    }
	    finally {
	        if(stmt != null) try {stmt.close();} catch(SQLException e) {}        
	    }

	    return -1;
	}
	

	/**
	 * Same as the three-argument form with isFromWebservice set to false.
	 */
	public int setListClassSubClsfn(int vendorArticleId, int type) {
		return setListClassSubClsfn(vendorArticleId, type, false);
	}

	/**
	 * Performs an upsert on the manager's connection. It selects the article's linked-products
	 * header, updates it or inserts one, selects again to return the id, and then commits.
	 */
	public int setListClassSubClsfn(int vendorArticleId, int type, boolean isFromWebservice) {
		int listClassHdrId = 0;
		String sql1 = "select "
            + LIST_CLASS_HDR_ID + " from " +
            TABLE_NAME + " where " +
            OBJECT_ID + " = " + vendorArticleId + " and " +
            LIST_CLASS_TYPE_DOMAIN_ID + " = " + ListClassClsfn.LIST_TYPE_LINKED_PRODUCTS_DOMAIN_ID + " and " +
            LIST_CLASS_CLSFN_DOMAIN_ID + " = " + ListClassClsfn.LIST_CLSFN_ARTICLE_DOMAIN_ID;		

        
        String extraInsert1 = "";
        String extraInsert2 = "";
        
        // On the webservice path, getNextId is called before the existence check, so an id is
        // drawn even when the row already exists and the update branch runs.
        if(isFromWebservice) {
        	extraInsert1 = getPrimaryKeyColumnName() + ",";
        	extraInsert2 = getNextId() + ",";
        }
        
        // Writes an empty description plus audit columns. Without the webservice flag, the primary
        // key column is left out of the column list. Quantity, sub type and status are not set by
        // this insert.
        String sql2 = "insert into " + TABLE_NAME + " (" + extraInsert1 + LIST_CLASS_SUB_CLSFN_DOMAIN_ID + "," + OBJECT_ID + "," + LIST_CLASS_TYPE_DOMAIN_ID + "," + 
        		LIST_CLASS_CLSFN_DOMAIN_ID + "," + DESCRIPTION + ",UPDATED_ON,CREATED_ON,CREATED_BY) " + " values (" + extraInsert2 + type + "," + vendorArticleId + "," + 
        		ListClassClsfn.LIST_TYPE_LINKED_PRODUCTS_DOMAIN_ID + "," + ListClassClsfn.LIST_CLSFN_ARTICLE_DOMAIN_ID + ",'',CURRENT_TIMESTAMP,CURRENT_TIMESTAMP,'system')";
        
        // updates the sub classification of an existing linked products header
        String sql3 = "update " + TABLE_NAME + " set " + LIST_CLASS_SUB_CLSFN_DOMAIN_ID + " = " + type + ", UPDATED_ON = CURRENT_TIMESTAMP where " + 
		OBJECT_ID + " = " + vendorArticleId + " and " +
        LIST_CLASS_TYPE_DOMAIN_ID + " = " +
		ListClassClsfn.LIST_TYPE_LINKED_PRODUCTS_DOMAIN_ID + " and " +
		LIST_CLASS_CLSFN_DOMAIN_ID + " = " +
		ListClassClsfn.LIST_CLSFN_ARTICLE_DOMAIN_ID;

	      
	    Statement stmt = null; 
	    Connection conn = null;
	    try {      
	    	
	    	conn = getPersistenceManager().getConnection();

	        stmt = conn.createStatement();
	        ResultSet rs = stmt.executeQuery(sql1);
	        
	        if(rs.next()) { // record already exists
	        	listClassHdrId = rs.getInt(1);
	        	// The update's WHERE clause matches every row for this article, type and
	        	// classification, not only the first row selected.
	        	stmt.executeUpdate(sql3);
	        }
	        else {
	        	stmt.executeUpdate(sql2);
	        }

	        // Selects again so that the insert branch can also return the new row's id, which the
	        // insert itself does not report.
	        rs = stmt.executeQuery(sql1);
	        
	        if(rs.next()) {
	        	listClassHdrId = rs.getInt(1);
	        }
	        
	        // Commits only after both the write and the re-read succeed.
	        conn.commit();
	    } catch (SQLException e) {
	    	// On SQLException the method rolls back and prints the error. It then returns whatever
	    	// id was read before the failure, which is 0 if none was read.
	    	if(conn != null) try {conn.rollback();} catch(SQLException e2) {};
	        e.printStackTrace();
	    }
	    finally {
	        if(stmt != null) try {stmt.close();} catch(SQLException e) {}        
	    }

	    return listClassHdrId;
	}
	
	/**
	 * Returns the stored quantity clamped to 1..99. For example, 5 gives 5, while 0, NULL (read as
	 * 0) or 150 give 12. The result is -1 when no header exists or the query fails.
	 */
	public int getListClassQtyToShow(int vendorArticleId) {
		String sql = "select "
            + QUANTITY + " from " +
            TABLE_NAME + " where " +
            OBJECT_ID + " = " + vendorArticleId + " and " +
            LIST_CLASS_TYPE_DOMAIN_ID + " = " + ListClassClsfn.LIST_TYPE_LINKED_PRODUCTS_DOMAIN_ID + " and " +
            LIST_CLASS_CLSFN_DOMAIN_ID + " = " + ListClassClsfn.LIST_CLSFN_ARTICLE_DOMAIN_ID;
	      
	    Statement stmt = null; 
	    try {       
	        stmt = getPersistenceManager().getConnection().createStatement();
	        ResultSet rs = stmt.executeQuery(sql);
	        
	        if(rs.next()) {
	        	int qtyToShow = rs.getInt(1);
	           	if(qtyToShow <= 0||qtyToShow > 99) { // out of range values fall back to the default
	        		qtyToShow = DEFAULT_LINKED_PRODUCTS_NUMBER_TO_SHOW;
	        	}
	           	
	        	return qtyToShow;
	        }
	
	    } catch (SQLException e) {
	        e.printStackTrace();
	    }
	    finally {
	        if(stmt != null) try {stmt.close();} catch(SQLException e) {}        
	    }

	    return -1;
	}
	

	/**
	 * Follows the same select, update-or-insert, re-select and commit pattern as
	 * setListClassSubClsfn, but writes QUANTITY. It has no webservice id branch and no audit
	 * columns.
	 */
	public int setListClassNumToShow(int vendorArticleId, int numToShow) {
		int listClassHdrId = 0;
		String sql1 = "select "
            + LIST_CLASS_HDR_ID + " from " +
            TABLE_NAME + " where " +
            OBJECT_ID + " = " + vendorArticleId + " and " +
            LIST_CLASS_TYPE_DOMAIN_ID + " = " + ListClassClsfn.LIST_TYPE_LINKED_PRODUCTS_DOMAIN_ID + " and " +
            LIST_CLASS_CLSFN_DOMAIN_ID + " = " + ListClassClsfn.LIST_CLSFN_ARTICLE_DOMAIN_ID;		
        
        String sql2 = "insert into " + TABLE_NAME + " (" + QUANTITY + "," + OBJECT_ID + "," + LIST_CLASS_TYPE_DOMAIN_ID + "," + 
        		LIST_CLASS_CLSFN_DOMAIN_ID + "," + DESCRIPTION + ") "+ " values (" + numToShow + "," + vendorArticleId + "," + 
        		ListClassClsfn.LIST_TYPE_LINKED_PRODUCTS_DOMAIN_ID + "," + ListClassClsfn.LIST_CLSFN_ARTICLE_DOMAIN_ID + ",'')";
        
        String sql3 = "update " + TABLE_NAME + " set " + QUANTITY + " = " + numToShow + " where " + 
		OBJECT_ID + " = " + vendorArticleId + " and " +
        LIST_CLASS_TYPE_DOMAIN_ID + " = " +
		ListClassClsfn.LIST_TYPE_LINKED_PRODUCTS_DOMAIN_ID + " and " +
		LIST_CLASS_CLSFN_DOMAIN_ID + " = " +
		ListClassClsfn.LIST_CLSFN_ARTICLE_DOMAIN_ID;

	      
	    Statement stmt = null; 
	    Connection conn = null;
	    try {      
	    	
	    	conn = getPersistenceManager().getConnection();

	        stmt = conn.createStatement();
	        ResultSet rs = stmt.executeQuery(sql1);
	        
	        if(rs.next()) { // record already exists
	        	listClassHdrId = rs.getInt(1);
	        	stmt.executeUpdate(sql3); // update number of products to show
	        }
	        else {
	        	stmt.executeUpdate(sql2);
	        }

	        rs = stmt.executeQuery(sql1);
	        
	        if(rs.next()) {
	        	listClassHdrId = rs.getInt(1);
	        }
	        
	        conn.commit();
	    } catch (SQLException e) {
	    	if(conn != null) try {conn.rollback();} catch(SQLException e2) {};
	        e.printStackTrace();
	    }
	    finally {
	        if(stmt != null) try {stmt.close();} catch(SQLException e) {}        
	    }

	    return listClassHdrId;
	}
	
	/**
	 * Runs the static lookup on the manager's connection.
	 */
	public Triplet getLinkedProductsListClassHdrId(int ownerVendorArticleId) {
		return getLinkedProductsListClassHdrId(getPersistenceManager().getConnection(), ownerVendorArticleId);
	}
	
	public static Triplet getLinkedProductsListClassHdrId(Connection conn, int ownerVendorArticleId) {
		return getListClassHdrId(conn, ownerVendorArticleId, ListClassClsfn.LIST_TYPE_LINKED_PRODUCTS_DOMAIN_ID, ListClassClsfn.LIST_CLSFN_ARTICLE_DOMAIN_ID);
	}
	
	/**
	 * Reads only the first matching header. It returns (id, sub-classification, quantity), with
	 * the quantity clamped to 1..99 using the default of 12. The result is (-1, -1, -1) when no
	 * header matches or the query fails.
	 */
	public static Triplet getListClassHdrId(Connection conn, int ownerVendorArticleId, int typeId, int clsfnId) {
		String sql = "select "  + LIST_CLASS_HDR_ID + "," + LIST_CLASS_SUB_CLSFN_DOMAIN_ID + "," + QUANTITY + " from " + TABLE_NAME +
		" where " + OBJECT_ID + "=" + ownerVendorArticleId +
		" AND " + LIST_CLASS_TYPE_DOMAIN_ID + " = " + typeId +
		" AND " + LIST_CLASS_CLSFN_DOMAIN_ID + " = " + clsfnId;
		
		Statement stmt = null; 
		try {       
	        stmt = conn.createStatement();
	        
	        ResultSet rs = stmt.executeQuery(sql);
	        
	        if(rs.next()) {
	        	int numToShow = rs.getInt(3);
	           	// An in-range quantity such as 8 is kept; 0 or 100 become 12.
	           	if(numToShow <= 0||numToShow > 99) { // out of range values fall back to the default
	        		numToShow = DEFAULT_LINKED_PRODUCTS_NUMBER_TO_SHOW;
	        	}
	        	
				return new Triplet(rs.getInt(1), rs.getInt(2), numToShow);
			}
		} catch (SQLException e) {
	        e.printStackTrace();
	    }
	    finally {
	        if(stmt != null) try {stmt.close();} catch(SQLException e) {}        
	    }
	    
	    return new Triplet(-1, -1, -1);
	}
		
		/**
		 * previewMode becomes websiteViewMode, and fromWebsite is false, so the row cap uses the
		 * "first n" form.
		 */
		public static String getLinkedProductsSQL(PersistenceManager pm, int primaryKeyId, boolean previewMode) {
			return getLinkedProductsSQL(pm.getConnection(), primaryKeyId, previewMode, false);
		}
		
		/**
		 * displayLevelOnly defaults to true, which leaves out the master_article_index join and
		 * its visibility filter.
		 */
		public static String getLinkedProductsSQL(Connection conn, int primaryKeyId, boolean websiteViewMode, boolean fromWebsite) {
			return getLinkedProductsSQL(conn, primaryKeyId, websiteViewMode, fromWebsite, true);
		}

		/**
		 * lcc1 holds the primary product's list memberships with type 5101 and classification
		 * 5150, and lcc holds the other members of those lists. Column 3 ranks each product: '1'
		 * when the primary owns the list, '2' when the candidate owns it, '3' otherwise. Column 5
		 * takes the member's sequence from lchc, with 99 when absent.
		 */
		public static String getLinkedProductsSQL(Connection conn, int primaryKeyId, boolean websiteViewMode, boolean fromWebsite, boolean displayLevelOnly) {
		    Triplet triplet = getLinkedProductsListClassHdrId(conn, primaryKeyId);

		    // The Triplet unboxes to the header id, the sub-classification and the quantity; all
		    // three are -1 when the article has no linked-products header.
		    int myListClassHdrId = ((Integer) triplet.get(0)).intValue();
		    int myListClassHdrSubClsfnId = ((Integer) triplet.get(1)).intValue();
		    int numToShow = ((Integer) triplet.get(2)).intValue();
		    
			// Because getListClassHdrId already clamps the quantity, only the -1 "no header" value
			// is caught by this check, and it becomes 12.
			numToShow = numToShow < 0 || numToShow > 99 ? DEFAULT_LINKED_PRODUCTS_NUMBER_TO_SHOW : numToShow;
			// Outside website view mode, the cap is always 9999, whatever quantity is stored.
			numToShow = !websiteViewMode ? 9999 : numToShow;
			

			// The cap appears either as "first n" right after select, when fromWebsite is false,
			// or as a trailing "limit n", never both. Columns 10 and 11 are the list owner and
			// membership id, or constant zeros in website view mode.
			String linkedProductsSql = " select " + (fromWebsite ? "" : "first " + numToShow) + " max(case when lcc1.object_id = lch.object_id then lcc.list_class_id else null end), " + 
					"        va.vendor_article_id, " + 
					"        min(case when lcc1.object_id = lch.object_id then '1' else case when va.vendor_article_id = lch.object_id then '2' else '3' end end), " + 
					"        'Lnn', " +
					"        case when lchc.sequence is null then 99 else lchc.sequence end, " +
					"        max(case when lcc1.object_id = lch.object_id then 'List Member' else case when va.vendor_article_id = lch.object_id then 'List Owner' else 'List Member' end end), " +
					"        va.vendor_article_code, " +
					"        va.short_description, " +
					"        case when lchc.quantity is null or lchc.quantity = 0 then 1 else lchc.quantity end, " + 
					(websiteViewMode ? " 0,0, " : " lch.object_id, lcc.list_class_clsfn_id, ") + 
					"        " + myListClassHdrId + " " + 
					" from vendor_article va, " +
					(!displayLevelOnly ? "      master_article_index mai, " : "") +
					"\t\tlist_class_clsfn lcc1, list_class_clsfn lcc " +
					"            left outer join list_class_hdr_clsfn lchc on lchc.list_class_hdr_id = " + myListClassHdrId + " and lchc.object_id = lcc.object_id, " +
					"      list_class lc, list_class_hdr lch " +
					" where lcc.object_id = va.vendor_article_id " + 
					(!displayLevelOnly ? "   and va.vendor_article_id = mai.vendor_article_id " : "") +
					"   and lcc.list_class_type_domain_id = 5101 " +
					"   and lcc.list_class_clsfn_domain_id = 5150 " +
					"   and lcc1.list_class_type_domain_id = 5101 " +
					"   and lcc1.list_class_clsfn_domain_id = 5150 " +
					"   and lcc1.object_id = " + primaryKeyId +
					"   and lc.list_class_id = lcc.list_class_id " +
					"   and lch.list_class_hdr_id = lc.list_class_hdr_id " +
					"   and lcc.list_class_id = lcc1.list_class_id " + // only rows that share a list with the primary product
					"   and ((lcc1.object_id = lch.object_id or " + myListClassHdrSubClsfnId + " = 0 or " + myListClassHdrSubClsfnId + " is null) " +
					"    or (va.vendor_article_id = lch.object_id and " + myListClassHdrSubClsfnId + " <= 1 )) " +
					"   and va.vendor_article_id <> lcc1.object_id ";
			
			// The visibility filter is added only when master_article_index was joined, that is,
			// when displayLevelOnly is false.
			if(!displayLevelOnly) {
				linkedProductsSql += "   and mai.cache_is_visible_as_listing = 1 ";
			}
			
			// The group-by uses column positions, so 10 and 11 are grouped only when they are real
			// columns. Ordering by column 5 first puts products without a sequence, which get 99,
			// after the sequenced ones.
			linkedProductsSql +=  " group by 2,5,7,8,9," + (websiteViewMode ? "" : "10,11,") + "12 " +
					" order by 5,10, 7 asc ";
			
			linkedProductsSql += fromWebsite ? " limit " + numToShow : "";

			return linkedProductsSql;

		}
		
		/**
		 * previewMode becomes websiteViewMode, and fromWebsite is false.
		 */
		public static String getLinkedProductsSQL(PersistenceManager pm, int primaryKeyId, int listClassClsfnId, boolean previewMode) {
			return getLinkedProductsSQL(pm.getConnection(), primaryKeyId, listClassClsfnId, previewMode, false);
		}

		/**
		 * Works like the five-argument form, except that listClassClsfnId selects both the header
		 * type and the membership type instead of 5101. There is no master_article_index join or
		 * visibility filter.
		 */
		public static String getLinkedProductsSQL(Connection conn, int primaryKeyId, int listClassClsfnId, boolean websiteViewMode, boolean fromWebsite) {
		    Triplet triplet = getListClassHdrId(conn, primaryKeyId, listClassClsfnId, ListClassClsfn.LIST_CLSFN_ARTICLE_DOMAIN_ID);

		    int myListClassHdrId = ((Integer) triplet.get(0)).intValue();
		    int myListClassHdrSubClsfnId = ((Integer) triplet.get(1)).intValue();
		    int numToShow = ((Integer) triplet.get(2)).intValue();
		    
			// The only value below zero that reaches here is -1 for a missing header, and it
			// becomes 12.
			numToShow = numToShow < 0 || numToShow > 99 ? DEFAULT_LINKED_PRODUCTS_NUMBER_TO_SHOW : numToShow;
			// Outside website view mode the cap is lifted to 9999.
			numToShow = !websiteViewMode ? 9999 : numToShow;
			
			String linkedProductsSql = " select " + (fromWebsite ? "" : "first " + numToShow) + " max(case when lcc1.object_id = lch.object_id then lcc.list_class_id else null end), " + 
					"        va.vendor_article_id, " + 
					"        min(case when lcc1.object_id = lch.object_id then '1' else case when va.vendor_article_id = lch.object_id then '2' else '3' end end), " + 
					"        'Lnn', " +
					"        case when lchc.sequence is null then 99 else lchc.sequence end, " +
					"        max(case when lcc1.object_id = lch.object_id then 'List Member' else case when va.vendor_article_id = lch.object_id then 'List Owner' else 'List Member' end end), " +
					"        va.vendor_article_code, " +
					"        va.short_description, " +
					"        case when lchc.quantity is null or lchc.quantity = 0 then 1 else lchc.quantity end, " + 
					(websiteViewMode ? " 0,0, " : " lch.object_id, lcc.list_class_clsfn_id, ") + 
					"        " + myListClassHdrId + " " + 
					" from vendor_article va, " +
					"\t\tlist_class_clsfn lcc1, list_class_clsfn lcc  " +
					"           left outer join list_class_hdr_clsfn lchc on lchc.list_class_hdr_id = " + myListClassHdrId + " and lchc.object_id = lcc.object_id, " +
					"      list_class lc, list_class_hdr lch " +
					" where lcc.object_id = va.vendor_article_id " +
					"   and lcc.list_class_type_domain_id = " + listClassClsfnId +
					"   and lcc.list_class_clsfn_domain_id = 5150 " + 
					"   and lcc1.list_class_type_domain_id = " + " " + listClassClsfnId +
					"   and lcc1.list_class_clsfn_domain_id = 5150 " + 
					"   and lcc1.object_id = " + primaryKeyId +
					"   and lc.list_class_id = lcc.list_class_id " +
					"   and lch.list_class_hdr_id = lc.list_class_hdr_id " +
					"   and lcc.list_class_id = lcc1.list_class_id " + // only rows that share a list with the primary product
					"   and ((lcc1.object_id = lch.object_id or " + myListClassHdrSubClsfnId + " = 0 or " + myListClassHdrSubClsfnId + " is null) " +
					"    or (va.vendor_article_id = lch.object_id and " + myListClassHdrSubClsfnId + " <= 1 )) " +
					"   and va.vendor_article_id <> lcc1.object_id " +
					" group by 2,5,7,8,9," + (websiteViewMode ? "" : "10,11,") + "12 " +
					" order by 5,10, 7 asc ";
			
			linkedProductsSql += fromWebsite ? " limit " + numToShow : "";

			return linkedProductsSql;

		}

		
		// Relies on the visible on website cache for the current status
		public void setVisibleOnWebiste(PersistenceManager pm, int tagSetId, String tagSetDesc, boolean visibleOnWebsite) {
			// Loads the visibility cache on demand. A description missing from the cache gives
			// null, so the update below always runs for it.
			Boolean cachedVisible = getVisibleOnWebisteCache(pm).get(tagSetDesc.toUpperCase());
			if(cachedVisible != null && visibleOnWebsite == cachedVisible.booleanValue()) {
				// status not changed
				return;
			}
			
			// Only the row with tagSetId is changed; the description serves solely as the cache
			// key, so it must belong to that same id for the cache to stay in step. No commit is
			// issued here.
			String sql = "update " + TABLE_NAME + " set " + LIST_CLASS_SUB_TYPE_DOMAIN_ID + " = " + 
			(visibleOnWebsite ? LIST_SUB_TYPE_WEBSITE_DOMAIN_ID : LIST_SUB_TYPE_STANDARD_DOMAIN_ID) +
			" where " + LIST_CLASS_HDR_ID + " = " + tagSetId;
			
			    Statement stmt = null; 
		        try {       
			        stmt = pm.getConnection().createStatement();
			        stmt.executeUpdate(sql);
			        // The cache changes only after executeUpdate returns, so a failed update
			        // leaves the cached value as it was.
			        TAG_SET_CACHE_VISIBLEONWEBSITE.remove(tagSetDesc.toUpperCase());
			        TAG_SET_CACHE_VISIBLEONWEBSITE.put(tagSetDesc.toUpperCase(), visibleOnWebsite);

				} catch (SQLException e) {
					e.printStackTrace();
				}
				finally {
					if(stmt != null) try {stmt.close();} catch(SQLException e) {}        
				}	
		}
		
		/**
		 * An instance method that fills the static field. The field is assigned before the query
		 * runs, so after a failed or partial load the empty or partly filled map stays cached and
		 * is returned from then on.
		 */
		public Hashtable<String, Boolean> getVisibleOnWebisteCache(PersistenceManager pm) {
			if(TAG_SET_CACHE_VISIBLEONWEBSITE != null) {
				return TAG_SET_CACHE_VISIBLEONWEBSITE;
			}

			TAG_SET_CACHE_VISIBLEONWEBSITE = new Hashtable<String, Boolean>();
			
			String sql = "select "
		        + LIST_CLASS_SUB_TYPE_DOMAIN_ID + ", UPPER(" +
		        DESCRIPTION + ") from " +
		        TABLE_NAME + "  where " +
		        LIST_CLASS_TYPE_DOMAIN_ID + " = 5100 and " +
		        LIST_CLASS_CLSFN_DOMAIN_ID + " = 5150  ";
		    	
		        Statement stmt = null; 
		        try {       
			        stmt = pm.getConnection().createStatement();
			        ResultSet rs = stmt.executeQuery(sql);
					
					while(rs.next()) {
						// A row is visible only when its sub type equals the website sub type; for
						// example, the standard sub type reads as false.
						boolean visibleOnWebsite = rs.getInt(1) == LIST_SUB_TYPE_WEBSITE_DOMAIN_ID;
						TAG_SET_CACHE_VISIBLEONWEBSITE.put(rs.getString(2), visibleOnWebsite);
					}

				} catch (SQLException e) {
					e.printStackTrace();
				}
				finally {
					if(stmt != null) try {stmt.close();} catch(SQLException e) {}        
				}
				return TAG_SET_CACHE_VISIBLEONWEBSITE;
		}

}
