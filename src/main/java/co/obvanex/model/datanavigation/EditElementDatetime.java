/*
 * Field editor for a datetime column: each constructor chains to the longest one, which passes the
 * TYPE_DATETIME code, width 0 and no combo data to the EditElement constructor. The shorter
 * constructors fill in the default value, pattern and label.
 */
package co.obvanex.model.datanavigation;

import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.PersistenceObject;

public class EditElementDatetime extends EditElement {
	
	/**
	 * The default value is whatever PersistenceManager.getTime() returns, and the default pattern
	 * is dd/MM/yyyy HH:mm.
	 */
	public EditElementDatetime(PersistenceObject po, String columnName) throws Exception {
		this(po, columnName, PersistenceManager.getTime(), "dd/MM/yyyy HH:mm", null);		
	}
	
	public EditElementDatetime(PersistenceObject po, String columnName, Object defaultValue) throws Exception {
		this(po, columnName, defaultValue, "dd/MM/yyyy HH:mm", null);		
	}
	
	public EditElementDatetime(PersistenceObject po, String columnName, Object defaultValue, String defaultPattern) throws Exception {
		this(po, columnName, defaultValue, defaultPattern, null);	
	}
	
	public EditElementDatetime(PersistenceObject po, String columnName, Object defaultValue, String defaultPattern, String fieldLabel) throws Exception {
		super(po, columnName, TYPE_DATETIME, 0, defaultValue, defaultPattern, null, null, fieldLabel);
	}

}
