/*
 * Builds the text a query needs from the criteria elements it holds. By default this is a where
 * clause that joins each element's condition with and; when useProcedureParameters is set, it is a
 * parenthesised list of element values for a procedure call. saveElements builds the text, stores
 * it in sqlStatement and fires a sqlwhere property change. getSQLWhereClause rebuilds first unless
 * told not to. A non-empty tag filter appends a clause from TagCollection.buildTagsWhereClause,
 * using the values given to setTagFilterCriteria.
 */
package co.obvanex.model.datanavigation;

import co.obvanex.model.utils.TagCollection;

import java.util.Iterator;

/**
* The Criteria class manages multiple CriteriaElement objects to produce a where clause for an SQL statement. 
* 
* Client code using this class should subclass it with specific CriteriaElements.
* 
* tagFilter can be used by client code to specify a tag filter that will be applied to this criteria once saved.
* 
*/

public class Criteria extends AbstractElementContainer {
	
	public static final String SQLWHERE_PROPERTY = "sqlwhere";

	private boolean useProcedureParameters = false;
	
	private TagCollection tagFilter = null;
	/**
	 * The alias, the key column and tagFilterListClassClsfn are passed unchanged to
	 * TagCollection.buildTagsWhereClause, and they stay null and 0 until setTagFilterCriteria is
	 * called.
	 */
	private String tagFilterPrimaryTableAlias = null;
	private String tagFilterPrimaryKeyColname = null;
	private int tagFilterListClassClsfn = 0;

	//CONSTRUCTOR
	public Criteria() {
		super();
	}
	
	public String getSQLWhereClause() {
		return getSQLWhereClause(true);
	}

	/**
	 * With update false the stored sqlStatement is returned as is, so element edits made since the
	 * last save are not reflected.
	 */
	public String getSQLWhereClause(boolean update) {
		if (update) {
			saveElements(); 
		}
		return sqlStatement;
	}

	@Override
	public int saveElements() {
		
		String sqlClause = null;
		
		if (!isUseProcedureParameters()) {
			sqlClause = saveElementsAsWhereClause();
		} else {
			sqlClause = saveElementsAsProcedureParams();
		}
		sqlStatement = sqlClause;
		// The new value starts with a space, so it never equals the old value "" and
		// PropertyChangeSupport always delivers the event.
		propertyChangeSupport.firePropertyChange(SQLWHERE_PROPERTY, "", " " + sqlStatement);

		return 1;
	}

	private String saveElementsAsWhereClause() {
		// Starting at "(" lets an unchanged "(" mean nothing was added; conditions a.x = 1 and a.y
		// > 2 give (a.x = 1) and (a.y > 2).
		String whereClause = "(";
		Iterator iter = elements.iterator();
		while (iter.hasNext()) {
			CriteriaElement criteriaElement = (CriteriaElement)iter.next();
			if (!criteriaElement.isExcludeFromSave()) {
				String sqlElement = criteriaElement.getSQLElement();
				if (!sqlElement.equals("")) {
					if (!whereClause.equals("(")) {
						whereClause += " and (";
					}
					whereClause += sqlElement + ")";
				}
			}
		}
		
		// When no element contributed, the clause becomes "" and a tag condition below then brings
		// its own where.
		if (!whereClause.equals("()") && !whereClause.equals("(")) {
			whereClause = "where " + whereClause;
		} else {
			whereClause = "";
		}
		
		if ((getTagFilter() != null) && (getTagFilter().size() > 0)) {
			String tagsWhereClause = TagCollection.buildTagsWhereClause(getTagFilter(), tagFilterPrimaryTableAlias, tagFilterPrimaryKeyColname, tagFilterListClassClsfn);  
			if (!tagsWhereClause.equals("")) {
				if (!whereClause.startsWith("where")) {
					tagsWhereClause = " where " + tagsWhereClause;
				} else {
					tagsWhereClause = " and " + tagsWhereClause;
				}
			}
			whereClause += tagsWhereClause;
		}
		
		return whereClause;
	}
	
	private String saveElementsAsProcedureParams() {
		// Empty values become null so every included element keeps its position: 5, empty and 'ab'
		// give (5,null,'ab'), and no included elements give ().
		String paramsClause = "("; 
		Iterator iter = elements.iterator();
		while (iter.hasNext()) {
			CriteriaElement criteriaElement = (CriteriaElement)iter.next();
			if (!criteriaElement.isExcludeFromSave()) {
				String sqlElement = criteriaElement.getSQLElementValue();
				if (sqlElement.equals("")) {
					sqlElement = "null";
				}
				if (!paramsClause.equals("(")) {
					paramsClause += ",";
				}
				paramsClause += sqlElement;
			}
		}
		paramsClause += ")";
		
		if ((getTagFilter() != null) && (getTagFilter().size() > 0)) {
			String tagsWhereClause = TagCollection.buildTagsWhereClause(getTagFilter(), tagFilterPrimaryTableAlias, tagFilterPrimaryKeyColname, tagFilterListClassClsfn);
			if (!tagsWhereClause.equals("")) {
				tagsWhereClause = " where " + tagsWhereClause; 
			}
			paramsClause += tagsWhereClause;
		}
		
		return paramsClause;
	}

	@Override
	public String isChangeMade(int primaryKey) {
		return "";
	}

	public boolean isUseProcedureParameters() {
		return useProcedureParameters;
	}

	public void setUseProcedureParameters(boolean useProcedureParameters) {
		this.useProcedureParameters = useProcedureParameters;
	}
	
	public void setTagFilter(TagCollection tagFilter) {
		this.tagFilter = tagFilter;
	}
	
	public TagCollection getTagFilter() {
		return this.tagFilter;
	}
	
	public void setTagFilterCriteria(String primaryTableAlias, String primaryKeyColname, int listClassClsfn) {
		this.tagFilterPrimaryTableAlias = primaryTableAlias;
		this.tagFilterPrimaryKeyColname = primaryKeyColname;
		this.tagFilterListClassClsfn = listClassClsfn;
	}
}
