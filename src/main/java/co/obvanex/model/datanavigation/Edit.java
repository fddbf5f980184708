/*
 * Saves the elements of one edited record, which may span several persistence objects.
 * saveElements gathers the distinct objects of the included elements in order, then saves each one
 * with a column-to-value table. It returns the key from the object given to the constructor.
 * isChangeMade lists the changed fields when the main primary key element holds the given key.
 */
package co.obvanex.model.datanavigation;

import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.persistence.PersistenceObject;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * An Edit is used to edit POs in the DB.
 * 
 * <br><br>
 * Usage:<br>
 * The Edit is loaded with specific EditElements. Each EditElement belongs to a PersistenceObject.
 */

public class Edit extends AbstractElementContainer {
	
	public static final String SQLSTATEMENT_PROPERTY = "sqlstatement";
	
	PersistenceObject persistenceObject;
	/**
	 * Zero marks a new record, so mandatory fields are saved even when they are unchanged.
	 */
	int primaryKeyId;
	
	//CONSTRUCTOR
	public Edit(PersistenceObject persistenceObject, int primaryKeyId) {
		super();
		this.persistenceObject = persistenceObject;
		this.primaryKeyId = primaryKeyId;
	}
	
	public String getSQLStatement() throws SQLException {
		return getSQLStatement(true);
	}

	public String getSQLStatement(boolean update) throws SQLException {
		if (update) {
			saveElements(); 
		}
		return sqlStatement;
	}
	
	@Override
	public int saveElements() throws SQLException {
		
		Vector uniquePOList = new Vector();
		Iterator iter = elements.iterator();
		while (iter.hasNext()) {
			Element element = (Element)iter.next();
			if (!element.isExcludeFromSave()) {
				PersistenceObject po = element.getPersistenceObject();
				// Vector.contains uses equals, so each object is saved once however many elements
				// share it.
				if (!uniquePOList.contains(po)) {
					uniquePOList.add(po);
				}
			}
		}
		
		Iterator poListIter = uniquePOList.iterator();
		int key = 0;
		int mainGeneratedKey = 0;
		while (poListIter.hasNext()) {
			PersistenceObject po = (PersistenceObject)poListIter.next();
			key = saveElements(po);
			
			// Identity, not equals, picks the main object's key; if none of its elements is
			// included, the result stays 0.
			if (po == persistenceObject) {
				mainGeneratedKey = key;
			}
		}
		
		return mainGeneratedKey;
	}
	
	@Override
	public int saveElements(PersistenceObject po) throws SQLException {

		Hashtable data = new Hashtable();
		Vector savedElements = new Vector();
		Iterator iter = elements.iterator();
		while (iter.hasNext()) {
			Element element = (Element)iter.next();
			if (!element.isExcludeFromSave()) {
				if (element.getPersistenceObject() == po) {
					// Primary keys always go in to identify the row; with primaryKeyId 0, an
					// unchanged mandatory field goes in too but is not added to savedElements.
					if (element.isPrimaryKey() || (element.isSQLChanged())
							|| ((primaryKeyId == 0) && element.isMandatory())) {
						// Hashtable rejects null keys and values, so a null column name or value
						// makes put throw NullPointerException.
						data.put(element.getColumnName(), element.getSQLElementValue(true));
						if (element.isSQLChanged()) {
							savedElements.add(element);
						}
					}
				}
			}
		}
		
		int key = po.save(data);
		Iterator savedIter = savedElements.iterator();
		while (savedIter.hasNext()) {
			Element element = (Element)savedIter.next();
			// This is reached only when save returns; if save throws, the initial values keep
			// their old contents.
			element.setInitialValue(element.getValue());
		}
		return key;
	}
	
	@Override
	public String isChangeMade(int primaryKey) {
		String changeList = "";
		
		boolean continueWithCheckForChanges = false;
		
		// check that the edited record has the given primary key
		Iterator iter = elements.iterator();
		while (iter.hasNext()) {
			Element element = (Element)iter.next();
			if (element.getPersistenceObject() == persistenceObject) {
				if (element.isPrimaryKey()) {
					// The key value must be numeric and equal primaryKey; otherwise no list is
					// built and "" is returned.
					if ((element.getValue() != null) 
							&& StringHelper.isNumber(element.getValue() + "") 
								&& (Integer.parseInt(element.getValue() + "") == primaryKey))
					{
						continueWithCheckForChanges = true;
					}  
				}
			}
		}

		// Check which fields have changed
		if (continueWithCheckForChanges) {
			iter = elements.iterator();
			while (iter.hasNext()) {
				Element element = (Element)iter.next();
				if (!element.isExcludeFromSave()) {
					if (element.isSQLChanged()) {
						if (!changeList.equals("")) {
							changeList += ", ";
						}
						// Labels are joined with a comma and a space, e.g. Name, Date; changed
						// elements of every persistence object count, and excluded ones never do.
						changeList += element.getLabelText();
					}
				}
			}
		}

		return changeList;
	}
}
