/*
 * Holds a tag filter as a Hashtable from tag set id to a list of Pairs, each with a tag id at
 * index 0 and a description at index 1, and turns it into display text and SQL fragments. Tags
 * inside one set are alternatives, written as one IN list, while separate sets must all match,
 * each through its own EXISTS, join or extra aliased table. The include-list methods run the query
 * built by buildVendorArticleTagsSQLClause over a JDBC Connection, and the other static methods
 * run single lookups against list_class and list_class_clsfn. Every fragment follows Hashtable key
 * order, which need not match insertion order.
 */
package co.obvanex.model.utils;

import co.obvanex.model.utils.helpers.ArrayHelper;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.persistence.ListClassClsfn;
import co.obvanex.persistence.PersistenceManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class TagCollection extends Hashtable<Integer, ArrayList<Pair>> { // tagSetID, list of child tags

	private static final long serialVersionUID = -7975294012461659286L;

	public boolean add(int tagSetListClassId, int tagListClassId) {
		// Delegates with an empty description, so the duplicate check below treats this tag as
		// distinct from the same id added with a real description.
		return add(tagSetListClassId, tagListClassId, "");
	}

	/**
	 * return true if added.
	 */
	public boolean add(int tagSetListClassId, int tagListClassId, String description) {
		boolean newlyAdded = false;
		ArrayList<Pair> addTagList;

		// A missing set starts a fresh list, which is stored only by the put further down.
		if (this.containsKey(new Integer(tagSetListClassId))) {
			addTagList = this.get(new Integer(tagSetListClassId));
		} else {
			addTagList = new ArrayList<Pair>();
		}

		// only add, if not already
		boolean found = false;
		Pair checkTagPair = new Pair(tagListClassId, description);
		for (Pair tagPair : addTagList) {
			// A duplicate needs both the id and the description to match, so the same tag id with
			// a different description is appended as a second pair.
			if (tagPair.get(0).equals(checkTagPair.get(0)) && tagPair.get(1).equals(checkTagPair.get(1))) {
				found = true;
				break;
			}
		}

		if (!found) {
			addTagList.add(checkTagPair);
			newlyAdded = true;
		}
		// Stores a newly created list; for an existing set it replaces the entry with the same
		// list object. The return is true only when a pair was appended.
		this.put(new Integer(tagSetListClassId), addTagList);
		return newlyAdded;
	}

	public void remove(int tagSetListClassId) {
		if (this.containsKey(new Integer(tagSetListClassId))) {
			Integer classIdInt = new Integer(tagSetListClassId);
			// Passing an Integer makes Java pick Hashtable.remove(Object) over this remove(int)
			// overload, so the call removes the entry instead of recursing.
			this.remove(classIdInt);
		}
	}

	public String getFilterDescription() {
		String filterDesc = "";
		ArrayList<Pair> parentTags;
		Integer parentId;

		// Sets are joined with " & " and tags within a set with ",". For example, {10:
		// [(1,"Red"),(2,"Blue")], 20: [(5,"Large")]} gives "Red,Blue & Large", or the reverse set
		// order, depending on hash order.
		for (Iterator<Integer> parentIds = this.keySet().iterator(); parentIds.hasNext();) {
			parentId = parentIds.next();
			parentTags = this.get(parentId);
			if (!filterDesc.equals("")) {
				filterDesc += " & ";
			}
			String tagNames = "";
			for (int i = 0; i < parentTags.size(); i++) {
				String listClassDescription = parentTags.get(i).get(1) + "";
				if (!tagNames.equals("")) {
					tagNames += ",";
				}
				tagNames += listClassDescription;
			}
			filterDesc += tagNames;

		}
		// An empty collection yields the placeholder text instead of an empty string.
		if (filterDesc.equals("")) {
			filterDesc = "[No Tag Filter]";
		}
		return filterDesc;
	}

	public String buildTagsWhereClause(String tagFilterPrimaryTableAlias, String tagFilterPrimaryKeyColname, int tagFilterListClassClsfn) {
		return buildTagsWhereClause(this, tagFilterPrimaryTableAlias, tagFilterPrimaryKeyColname, tagFilterListClassClsfn);
	}

	/**
	 * Emits one EXISTS subquery per tag set, joined with " and ". For example, sets [1,2] and [5]
	 * give " exists (... lcc.list_class_id in (1,2)) and  exists (... in (5))". The result has no
	 * leading "and", so the caller supplies the connective, and an empty filter yields "".
	 */
	public static String buildTagsWhereClause(TagCollection tagFilter, String tagFilterPrimaryTableAlias, String tagFilterPrimaryKeyColname,
			int tagFilterListClassClsfn) {

		String tagsWhereClause = "";
		ArrayList<Pair> parentTags;
		Integer parentId;
		int listClassId;

		for (Iterator<Integer> parentIds = tagFilter.keySet().iterator(); parentIds.hasNext();) {
			parentId = parentIds.next();
			parentTags = tagFilter.get(parentId);
			if (!tagsWhereClause.equals("")) {
				tagsWhereClause += " and ";
			}
			// The correlation to the outer query is alias.column built from the two string
			// arguments, and the object domain comes from tagFilterListClassClsfn.
			tagsWhereClause += " exists (select 1 from list_class_clsfn lcc where lcc.list_class_type_domain_id in (" + ListClassClsfn.LIST_TYPE_TAG_SET_DOMAIN_ID
					+ "," + ListClassClsfn.LIST_TYPE_SYSTEM_TAG_SET_DOMAIN_ID + ") and lcc.object_id = " + tagFilterPrimaryTableAlias + "."
					+ tagFilterPrimaryKeyColname + " and lcc.list_class_clsfn_domain_id = " + tagFilterListClassClsfn + " and lcc.list_class_id in (";
			String listClasses = "";
			for (int i = 0; i < parentTags.size(); i++) {
				listClassId = (Integer) parentTags.get(i).get(0);
				if (!listClasses.equals("")) {
					listClasses += ",";
				}
				listClasses += listClassId;
			}
			tagsWhereClause += listClasses + "))";
		}
		return tagsWhereClause;
	}

	public static String buildVendorArticleTagsSQLClause(TagCollection tagFilter) {
		return buildVendorArticleTagsSQLClause(tagFilter, false);
	}

	/**
	 * Builds a full select of matching object ids, or null when no set holds a tag id, which
	 * includes an empty collection.
	 */
	public static String buildVendorArticleTagsSQLClause(TagCollection tagFilter, boolean usingArticleDetailV2) {
		boolean debug = false;
		String tagsSQLClause = "select lcc.object_id from list_class_clsfn lcc ";

		// here we are building a subquery.
		if (usingArticleDetailV2) {
			// The V2 form maps each matching article to its visible master article through
			// master_article_index. It keeps only rows whose master entry has
			// cache_is_visible_as_listing above zero, and removes duplicates with distinct.
			tagsSQLClause = "select distinct mai.visible_master_vendor_article_id " + "from list_class_clsfn lcc "
					+ "inner join master_article_index mai on mai.vendor_article_id = lcc.object_id " + "inner join master_article_index mai2 on "
					+ "mai2.vendor_article_id =  mai.visible_master_vendor_article_id and mai2.cache_is_visible_as_listing > 0 ";
		}
		String tagsSQLWhere = " where lcc.list_class_type_domain_id in (" + ListClassClsfn.LIST_TYPE_TAG_SET_DOMAIN_ID + ","
				+ ListClassClsfn.LIST_TYPE_SYSTEM_TAG_SET_DOMAIN_ID + ") and lcc.list_class_clsfn_domain_id = "
				+ ListClassClsfn.LIST_CLSFN_ARTICLE_DOMAIN_ID + " and lcc.list_class_id in (";

		ArrayList<Pair> parentTags;
		Integer parentId;
		int listClassId;
		boolean anyFound = false;
		// Starts at -1, so the pre-increment gives 0 for the first set, which uses the base alias
		// lcc, and 1, 2, … for later sets.
		int count = -1;

		for (Iterator<Integer> parentIds = tagFilter.keySet().iterator(); parentIds.hasNext();) {
			parentId = parentIds.next();
			parentTags = tagFilter.get(parentId);

			if (debug)
				System.out.println("parentId: " + parentId + "  parent" + parentTags);

			// every further tag set joins its own aliased list_class_clsfn on the same object
			if (++count > 0) {
				// For example, with three sets the FROM gains ", list_class_clsfn lcc1 ,
				// list_class_clsfn lcc2", and each new alias is tied to lcc by object_id. An
				// object must therefore carry a tag from every set.
				String alias = "lcc" + count;
				tagsSQLClause += ", list_class_clsfn " + alias + " ";
				tagsSQLWhere += " and " + alias + ".list_class_type_domain_id in (" + ListClassClsfn.LIST_TYPE_TAG_SET_DOMAIN_ID + ","
						+ ListClassClsfn.LIST_TYPE_SYSTEM_TAG_SET_DOMAIN_ID + ") and " + alias 
						+ ".list_class_clsfn_domain_id = " + ListClassClsfn.LIST_CLSFN_ARTICLE_DOMAIN_ID
						+ " and " + alias + ".object_id = lcc.object_id and " + alias + ".list_class_id in (";
			}

			String listClasses = "";
			for (int i = 0; i < parentTags.size(); i++) {
				listClassId = (Integer) parentTags.get(i).get(0);
				if (!listClasses.equals("")) {
					listClasses += ",";
				}
				listClasses += listClassId;
			}
			if (listClasses != null && !listClasses.equals(""))
				anyFound = true;

			// Closes this set's IN list. For the first set this finishes the IN opened in the
			// initial where text, and for later sets the one opened just above.
			tagsSQLWhere += listClasses + ")";
		}
		
		if (debug)
			System.out.println("11221144 tagsSQLWhere: " + tagsSQLWhere);
		
		// A null return tells getVendorArticleIncludeList to skip querying.
		if (anyFound) {
			return tagsSQLClause + tagsSQLWhere;
		}
		return null;
	}

	public static ArrayList<Integer> getVendorArticleIncludeList(PersistenceManager pm, TagCollection tagFilter) {
		return getVendorArticleIncludeList(pm.getConnection(), tagFilter);
	}

	public static String getVendorArticleIncludeListString(Connection conn, TagCollection tagFilter) {
		return getVendorArticleIncludeListString(conn, tagFilter, false);
	}

	public static String getVendorArticleIncludeListString(Connection conn, TagCollection tagFilter, boolean usingArticleDetailV2) {
		// When the helper gives null or an empty string, the fixed id below is used, so the
		// returned list text is never empty.
		String retString = ArrayHelper.convertArrayListToCommaSeperatedList(getVendorArticleIncludeList(conn, tagFilter, usingArticleDetailV2));
		if (retString == null || retString.equals("")) {
			retString = "-9810000";
		}
		return retString;
	}

	public static ArrayList<Integer> getVendorArticleIncludeList(Connection conn, TagCollection tagFilter) {
		return getVendorArticleIncludeList(conn, tagFilter, false);
	}

	/**
	 * Rows are read as the int in column 1, in the order the database returns them.
	 */
	public static ArrayList<Integer> getVendorArticleIncludeList(Connection conn, TagCollection tagFilter, boolean usingArticleDetailV2) {
		String sql = buildVendorArticleTagsSQLClause(tagFilter, usingArticleDetailV2);
		ArrayList<Integer> filterTagArticleList = new ArrayList<Integer>();
		// Null SQL gives an empty list without querying. Errors are rethrown unchecked, so a
		// failure never returns a partial or empty list.
		if (sql != null) {
			Statement stmt = null;
			ResultSet rs;
			try {
				stmt = conn.createStatement();
				rs = stmt.executeQuery(sql);
				while (rs.next()) {
					filterTagArticleList.add(new Integer(rs.getInt(1)));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new RuntimeException(ex);
			} finally {
				// Closing the Statement also closes its ResultSet under JDBC. A failure while
				// closing is ignored.
				if (stmt != null) {
					try {
						stmt.close();
					} catch (SQLException sqlex) {
					}
				}
			}
		}
		return filterTagArticleList;
	}

	/**
	 * Is this vendor article in this particular system tag?
	 * 
	 * @param tagListClassId
	 * @param vendorArticleId
	 * @return true if the article is classified under the tag
	 */
	public static boolean isInSystemTag(Connection conn, int tagListClassId, int vendorArticleId) {
		boolean inTag = false;
		// Matches on tag id and object id only, with no domain filter. Any error is printed and
		// the method returns false.
		String sql = "select 1 from list_class_clsfn lcc where lcc.list_class_id=" + tagListClassId + " and lcc.object_id = " + vendorArticleId;
		ResultSet rs;
		Statement stmt = null;

		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);

			if (rs.next()) {
				inTag = true;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException sqlex) {
				}
			}
		}
		return inTag;
	}

	/**
	 * Index 0 of the pair is read as the system tag set id and index 1 as the override tag set id.
	 * Both must be Integers, or the casts throw before any query runs.
	 */
	public static String getSystemTagNameOrTagOverride(Connection conn, Pair systemTagSetIdAndOverrideId, int vendorArticleId) {
		String tagSetOverrideName = null;
		int systemTagSetId = (Integer) systemTagSetIdAndOverrideId.get(0);
		int overrideTagSetId = (Integer) systemTagSetIdAndOverrideId.get(1);
		String sqlOverride = "select lc.description from list_class lc, list_class_clsfn lcc where lc.list_class_id = lcc.list_class_id and lcc.object_id="
				+ vendorArticleId + " and lc.list_class_hdr_id = " + overrideTagSetId;
		String sqlTagSet = "select lc.description from list_class lc, list_class_clsfn lcc where lc.list_class_id = lcc.list_class_id and lcc.object_id="
				+ vendorArticleId + " and lc.list_class_hdr_id = " + systemTagSetId;
		Statement stmt = null;
		ResultSet rs;
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sqlOverride);
			// A description from the override set wins. Only when it has no row is the system tag
			// set queried on the same statement; re-executing closes the earlier ResultSet. The
			// result is null if neither query matches or an error occurs.
			if (rs.next()) {
				tagSetOverrideName = rs.getString(1);
			} else {
				rs = stmt.executeQuery(sqlTagSet);
				if (rs.next()) {
					tagSetOverrideName = rs.getString(1);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException sqlex) {
				}
			}
		}
		return tagSetOverrideName;
	}

	public static String getPersonalisedFormName(Connection conn, int vendorArticleId, String tagSetIdWebsitePersonalisationForms) {
		String formName = null;
		// The id argument is placed verbatim inside IN (...), so it must be one id or a
		// comma-separated list of ids. Descriptions starting with '+' are excluded, as those
		// belong to the user-defined constants below. Only the first row is used, and the query
		// has no ordering.
		String sql = "select lc.description from list_class_clsfn lcc, list_class lc, list_class_hdr lch where lch.list_class_hdr_id = lc.list_class_hdr_id "
				+ "and lc.list_class_id = lcc.list_class_id and lch.list_class_hdr_id in (" + tagSetIdWebsitePersonalisationForms + ") "
				+ " and lcc.object_id = " + vendorArticleId + " and lc.description not like '+%'";
		Statement stmt = null;
		ResultSet rs;
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			if (rs.next()) {
				formName = rs.getString(1);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException sqlex) {
				}
			}
		}
		return formName;
	}

	public static ArrayList<Pair> getPersonalisationUserDefinedConstants(Connection conn, int vendorArticleId, String tagSetIdWebsitePersonalisationForms) {
		ArrayList<Pair> userDefinedConstants = new ArrayList<Pair>();
		String userDefinedConstant = null;
		// Selects only descriptions starting with '+', the complement of getPersonalisedFormName's
		// query. The leading '+' is not stripped here.
		String sql = "select lc.description from list_class_clsfn lcc, list_class lc, list_class_hdr lch where lch.list_class_hdr_id = lc.list_class_hdr_id "
				+ "and lc.list_class_id = lcc.list_class_id and lch.list_class_hdr_id in (" + tagSetIdWebsitePersonalisationForms + ") "
				+ " and lcc.object_id = " + vendorArticleId + " and lc.description like '+%'";
		Statement stmt = null;
		ResultSet rs;
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				userDefinedConstant = rs.getString(1);
				String[] constantAndValue = StringHelper.split(userDefinedConstant, ":");
				try {
					// A description that splits into fewer than two parts throws on index 1 and is
					// skipped by this catch, so such rows are dropped silently.
					userDefinedConstants.add(new Pair(constantAndValue[0], constantAndValue[1]));
				} catch (Exception nullFieldException) {
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException sqlex) {
				}
			}
		}
		return userDefinedConstants;
	}
	/**
	 * Check if tagId is present in the filter collection
	 * 
	 * @param tagId
	 *            to be searching for within the filter Collection
	 * 
	 * @return true if the tagId exists in this filter, false otherwise.
	 */
	public boolean containsTag(int tagId) {
		// Scans every set and returns on the first pair whose index-0 id equals tagId.
		Iterator keyIterator = keySet().iterator();
		while (keyIterator.hasNext()) {
			int key = (Integer) keyIterator.next();
			ArrayList<Pair> tags = this.get(key);
			Iterator pairIterator = tags.iterator();
			while (pairIterator.hasNext()) {
				Pair pair = (Pair) pairIterator.next();
				int tagListClassId = (Integer) pair.get(0);
				if (tagListClassId == tagId) {
					return true;
				}
			}
		}
		return false;
	}
	
	public ArrayList<Integer> getTagArrayList(){
	
		ArrayList<Integer> taglist = new ArrayList<Integer>();		
		Integer parentId;
		ArrayList<Pair> parentTags;
		
		for (Iterator<Integer> parentIds = this.keySet().iterator(); parentIds.hasNext();) {
			parentId = parentIds.next();
			parentTags = this.get(parentId);
			for (int i = 0; i < parentTags.size(); i++) {
				// Keeps each tag id once, in first-seen order; for example, sets [1,2] and [2,3]
				// give [1,2,3] when visited in that order.
				if (!taglist.contains(((Integer) parentTags.get(i).get(0)))) {
					taglist.add((Integer) parentTags.get(i).get(0));
				}				
			}
			
		}
		return taglist;
		
	}
	
	public ArrayList<Integer> getHdrIds(){
		
		ArrayList<Integer> tagHdrIds = new ArrayList<Integer>();		
		Integer parentId;
		
		for (Iterator<Integer> parentIds = this.keySet().iterator(); parentIds.hasNext();) {
			parentId = parentIds.next();
			tagHdrIds.add(parentId);
		}
		return tagHdrIds;
	
		
	}
	
	public ArrayList<Integer> getTagIds(int HdrID){
		
		ArrayList<Integer> tags = new ArrayList<Integer>();
		ArrayList<Pair> parentTags;
		// The int key is autoboxed, and a set that is not present gives an empty list.
		parentTags = this.get(HdrID);
		
		if (parentTags != null) {		
			for (int i = 0; i < parentTags.size(); i++) {					
						tags.add(((Integer) parentTags.get(i).get(0)));								
			}
			return tags;
		}	
		return tags;			
	}

	public String buildJoinStatements(String joinMAI){
		// The default exclusion is key 0, so a tag set stored under 0 would be left out.
		return buildJoinStatements(joinMAI,0);		
	}
	
	public String buildJoinStatements(String joinMAI, int excludeID){
		ArrayList<Integer> excludedIDs = new ArrayList<Integer>();
		excludedIDs.add(excludeID);
		return buildJoinStatements(joinMAI, excludedIDs);
	}
	
	/**
	 * Writes one inner join per included set, numbered lccz1, lccz2, … over included sets only, so
	 * the aliases stay consecutive. joinMAI must be an alias in the caller's query that has a
	 * vendor_article_id column.
	 */
	public String buildJoinStatements(String joinMAI, ArrayList<Integer> excludedIDs) {
		ArrayList<Pair> parentTags;
		Integer parentId;
		int lccNumber = 1;
		StringBuilder sql = new StringBuilder();
		for (Iterator<Integer> parentIds = this.keySet().iterator(); parentIds.hasNext();) {
			parentId = parentIds.next();
			if (!excludedIDs.contains(parentId)){
				sql.append(" join list_class_clsfn lccz" + lccNumber + " on lccz" + lccNumber + ".object_id = " + joinMAI + ".vendor_article_id and lccz" + lccNumber + ".list_class_id in (");
				parentTags = this.get(parentId);
				for (int i = 0; i < parentTags.size(); i++) {
					if (i > 0){
						sql.append(", ");
					}
					sql.append(parentTags.get(i).get(0));				
				}
				// Compares both domain columns to fixed literal values, unlike the ListClassClsfn
				// constants used by the other builders.
				sql.append(") " + " and lccz" + lccNumber + ".list_class_type_domain_id = 5100 and lccz"
						+ lccNumber + ".list_class_clsfn_domain_id = 5150");
				lccNumber++;
			}		
		}
		return sql.toString();
	}
	
	// use optional tag index to build search criteria
	public String buildOptJoinStatements(String joinMAI) {
		return buildOptJoinStatements(joinMAI,0);		
	}
	
	// use optional tag index to build search criteria. Exclude certain tag groups
	public String buildOptJoinStatements(String joinMAI, int excludeID){
		ArrayList<Integer> excludedIDs = new ArrayList<Integer>();
		excludedIDs.add(excludeID);
		return buildOptJoinStatements(joinMAI, excludedIDs);	
	}
	
	// use optional tag index to build search criteria. Exclude certain tag groups
	public String buildOptJoinStatements(String joinMAI, ArrayList<Integer> excludedIDs) {
		ArrayList<Pair> parentTags;
		Integer parentId;
		int optNumber = 1;
		StringBuilder sql = new StringBuilder();
		for (Iterator<Integer> parentIds = this.keySet().iterator(); parentIds.hasNext();) {
			parentId = parentIds.next();
			if (!excludedIDs.contains(parentId)){
				sql.append(" join master_recursed_opt_index mroiz" + optNumber + " on mroiz" + optNumber + ".vendor_article_id = " + joinMAI + ".vendor_article_id and mroiz" + optNumber + ".opt_id in (");
				parentTags = this.get(parentId);
				for (int i = 0; i < parentTags.size(); i++) {
					if (i > 0){
						sql.append(", ");
					}
					sql.append(parentTags.get(i).get(0));				
				}
				sql.append(") ");
				optNumber++;
			}			
		}
		return sql.toString();
	}
	
	/**
	 * Emits one " and exists (...)" per set with no exclusions and no domain filter, so it must
	 * follow an existing where condition. Aliases lccz1, lccz2, … are local to each subquery.
	 */
	public String buildPopulateExistStatements(String joinMAI) {
		ArrayList<Pair> parentTags;
		Integer parentId;
		int lccNumber = 1;
		StringBuilder sql = new StringBuilder();
		for (Iterator<Integer> parentIds = this.keySet().iterator(); parentIds.hasNext();) {

			// The text is appended before next() is called, which holds because hasNext() was
			// already checked by the loop condition.
			sql.append(" and exists ( select 1 from list_class_clsfn lccz" + lccNumber + " where lccz" + lccNumber + ".object_id = " + joinMAI + ".vendor_article_id"
					+ " and lccz" + lccNumber + ".list_class_id in (");
			parentId = parentIds.next();

			parentTags = this.get(parentId);
			for (int i = 0; i < parentTags.size(); i++) {
				if (i > 0) {
					sql.append(", ");
				}
				sql.append(parentTags.get(i).get(0));
			}
			sql.append(") ) ");			
			lccNumber++;
		}
		return sql.toString();
	}
	
	public String buildPopulateOPTStatements(String joinMAI){
		ArrayList<Pair> parentTags;
		Integer parentId;
		StringBuilder sql = new StringBuilder();
		for (Iterator<Integer> parentIds = this.keySet().iterator(); parentIds.hasNext();) {
			parentId = parentIds.next();
			parentTags = this.get(parentId);
			// build string
			String optString = "";
			for (int i = 0; i < parentTags.size(); i++) {
				if (i > 0) {
					optString += ", ";
				}
				optString += parentTags.get(i).get(0);
			}
			// Each set gets its own subquery, so reusing the alias mroi across sets does not
			// clash.
			sql.append(" and exists( select 1 from master_recursed_opt_index mroi where mroi.opt_id in (" + optString + ") and mroi.vendor_article_id = " + joinMAI + ".vendor_article_id ) ");			
		}
		return sql.toString();
	}

}
