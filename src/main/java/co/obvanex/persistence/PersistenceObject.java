/*
 * Declares what a table-backed persistence object offers: filtering by column criteria, fetching
 * rows whole, by page or by id, limiting results, describing columns, labels and key, and saving
 * rows.
 */
package co.obvanex.persistence;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

public interface PersistenceObject
{
	public void addCriteria(String columnName, String criteria, String value) throws Exception;

	public void removeAllCriteria();

	public Vector getRows() throws SQLException;

	public Vector getRows(int startIndex, int records) throws SQLException;

	public Vector getRows(String whereClause) throws SQLException;

	public Hashtable getRow(int id) throws SQLException;

	public Vector getColumnList();

	public Vector getColumnLabelsList();

	public String getColumnLabel(String columnName) throws Exception;

	/**
	 * OrderTracking builds its delete and insert statements from this value.
	 */
	public String getTableName();

	public String getPrimaryKeyColumnName();

	public String getAlias();

	public PersistenceManager getPersistenceManager();

	/**
	 * Depending on the values passed, either does an insert or an update.
	 *
	 * @param newValues
	 * @return primary key id
	 * @throws SQLException
	 */

	public int save(Hashtable newValues) throws SQLException;

	public int add(Hashtable newValues) throws SQLException;

	public void update(Hashtable newValues) throws SQLException;

	public int getLastGeneratedPrimaryKeyId();

	/**
	 * OrderTracking's promote puts this value inside a Firebird gen_id call, so it must name a
	 * database generator.
	 */
	public String getIDGeneratorName();

	public void removeLimitClause();

	public void setLimitClause(int offset, int rows);

}
