package co.obvanex.persistence;

import co.obvanex.model.datanavigation.Criteria;
import co.obvanex.model.datanavigation.CriteriaElementString;
import co.obvanex.model.datanavigation.QuerySet;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.helpers.ArrayHelper;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.model.website.utils.Logger;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Adds more methods to the QuerySet class, making it easier to retrieve/update table-based records
 */
public abstract class AbstractPersistenceObject implements PersistenceObject, Serializable {
	
	//THESE FIELD TYPE IDs ARE ASSOCIATED WITH THOSE USED IN FIREBIRD
	public static final int FIREBIRD_STRING_FIELD_TYPE_ID = 		37;
	public static final int FIREBIRD_SMALLINT_FIELD_TYPE_ID = 	7;
	public static final int FIREBIRD_INTEGER_FIELD_TYPE_ID = 	8;
	public static final int FIREBIRD_FLOAT = 					10;
	public static final int SCHEMA_TYPE_FIREBIRD = 				1;
	public static final int SCHEMA_TYPE_MYSQL = 					2;
	public static final boolean WRITE_TRANSACTION_LOG = false;

	Criteria criteria = new Criteria();
	public QuerySet querySet;

	String 		tableName 					= "";
	String 		idGeneratorName 			= "";
	String 		primaryKeyColumnName 	= "";
	static int 	uniqueAlias	= 0;			//static so that when a table is joined to itself, each of the aliases on the table are unique
	String 		alias 		= getNextAlias();
	Hashtable 	currentRow 	= new Hashtable();
	int 			lastGeneratedPrimaryKeyId = 0;
	PersistenceManager persistenceManager;
	private String			limitClause = "";
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public AbstractPersistenceObject(){}
	
	public AbstractPersistenceObject(PersistenceManager persistenceManager){
		this.persistenceManager = persistenceManager;
		if(persistenceManager != null){
			querySet = new QuerySet(getPersistenceManager());
		}
	}

	/**
	 * Get the persistence manager
	*/
	public PersistenceManager getPersistenceManager(){
		return this.persistenceManager;
	}

	/**
	 * get the descriptive labels of the columns
	 */
	public Vector getColumnLabelsList(){
		return querySet.getColumnLabelsList();
	}

	public void setColumnLabelsList(String[] columnLabelsList) throws Exception {
		this.setColumnLabelsList(QuerySet.convertArraytoVector(columnLabelsList));
	}

	/**
	 * set the list of labels that will be associated with the columns in the columnLabelsList
	 */
	public void setColumnLabelsList(Vector columnLabelsList) throws Exception {
		querySet.setColumnLabelsList(columnLabelsList);
	}

	public String getColumnLabel(String columnName) throws Exception {
		return querySet.getColumnLabel(columnName);
	}

	/**
	 * get the list of columns (using an alias to the table) in the form of "t3.col1, t3.col2, t4.col1, t4.otherCol"
	 */
	public Vector getColumnList(){
		return querySet.getColumnList();
	}

	public void setColumnList(String[] columnList) {
		this.setColumnList(QuerySet.convertArraytoVector(columnList));
	}

	/**
	 * set the list of columns (without using an alias in their definition) in the form of "col1, col2"... the aliases will be automatically created based on the alias of the table the columns are associated with
	 * @param columnList	a Vector of non-aliased columns to be set for this object. The Vector contains Strings, one for each column that is to be a part of this object.
	 */
	public void setColumnList(Vector columnList) {
		querySet.setColumnList(this, columnList);
	}

	public String getTableName(){
		return tableName;
	}

	public void setTableName(String tableName){
		this.tableName = tableName;
	}

	public String getIDGeneratorName(){
		return idGeneratorName;
	}

	public void setIDGeneratorName(String idGeneratorName){
		this.idGeneratorName = idGeneratorName;
	}

	public String getPrimaryKeyColumnName(){
		return primaryKeyColumnName;
	}

	public void setPrimaryKeyColumnName(String primaryKeyColumnName){
		this.primaryKeyColumnName = primaryKeyColumnName;
	}

	public int getLastGeneratedPrimaryKeyId(){
		return lastGeneratedPrimaryKeyId;
	}

	/**
	 * remove the limit clause associated with each query result (number of rows to be returned, and what record to start at)
	 */
	public void removeLimitClause(){
		limitClause = "";
	}

	/**
	 * add to the retrieval the start and number of rows requested by the calling method that is to be used in the limit clause of the query
	 */
	public void setLimitClause(int startingRow, int numberOfRows){
		limitClause = " LIMIT " + startingRow + "," + numberOfRows;
	}

	/**
	 * get a subset of the criteria rows starting at startingRow and getting numberOfRows beyond that starting point
	 */
	public Vector getRows(int startingRow, int numberOfRows) throws SQLException {
		setLimitClause(startingRow, numberOfRows);
		try {
			return getRows();
		} finally {
			removeLimitClause();
		}
	}

	/**
	 * get all rows (within a previously set criteria) from the table and contain them in a Vector with each element containing a row
	 */
	public Vector getRows(Connection connection) throws SQLException {
		return querySet.getRows(connection, criteria.getSQLWhereClause() + limitClause);
	}
	
	public Vector getRows() throws SQLException {
		return querySet.getRows(criteria.getSQLWhereClause() + limitClause);
	}

	/**
	 * get all rows (within a previously set criteria) from the table and contain them in a vertical Vector of Columns (overriding the way the data look into a horizontal set of rows) in a Vector with each element containing a Vector representing the column of data
	 */
	public Vector getRowsAsTableData() throws SQLException {
		return getRowsAsTableData(criteria.getSQLWhereClause());
	}

	/**
	 * get all rows from the table and contain them in a vertical Vector of Columns (overriding the way the data look into a horizontal set of rows) in a Vector with each element containing a Vector representing the column of data
	 *
	 * @param	String		extraCriteria	an SQL WHERE clause that (in addition to any other query criteria that is associated with this class object) is added to refine the data that is to be returned to the caller
	 */
	public Vector getRowsAsTableData(String extraCriteria) throws SQLException {
		return querySet.getRowsAsTableData(extraCriteria + limitClause);
	}

	public Hashtable getRow(int primaryKey) throws SQLException {
		this.currentRow = querySet.getRow(this, getPrimaryKeyColumnName(), primaryKey);
		return this.currentRow;
	}

	public Hashtable getRow(Connection connection, int primaryKey) throws SQLException {
		this.currentRow = querySet.getRow(connection, this, getPrimaryKeyColumnName(), primaryKey);
		return this.currentRow;
	}

	public int save(Hashtable columnList) throws SQLException {
		return save(this.getPersistenceManager().getConnection(), columnList);
	}

	public int save(Connection connection, Hashtable nonAliasedColumnList) throws SQLException {
		lastGeneratedPrimaryKeyId = 0;
		if(nonAliasedColumnList.size() == 1){
			return 0;
		}
		if(primaryKeyColumnName == null || nonAliasedColumnList == null){
			return 0;
		} else {
			//primary key (id) already in list?... if so... we're updating... if not... we're adding
			if(nonAliasedColumnList.containsKey(primaryKeyColumnName)){
				Object primaryKey = nonAliasedColumnList.get(primaryKeyColumnName);
				if(primaryKey != null && !(primaryKey + "").equals("") && !(primaryKey + "").equals("null") && !(primaryKey + "").equals("'null'") && Integer.parseInt((primaryKey + "")) > 0){
					update(connection, nonAliasedColumnList);
					return 0;
				} else {
					nonAliasedColumnList.remove(primaryKeyColumnName);
				}
			}
			lastGeneratedPrimaryKeyId = add(connection, nonAliasedColumnList);
			return lastGeneratedPrimaryKeyId;
		}
	}

	/**
	 * inserts a new record into the database(based on the information contained in the Hashtable) and assigns the table_id (primary unique id) value based on the value generated from the table's associated IDGenerator
	 *
	 * @param	Hashtable		columnList		a Hashtable that contains a key pair list with the name of the column (as the key) and the value (as the data) that is to be inserted into the table... NOTE: The columns should not be aliased, the aliasing method will deal with that correctly
	 *
	 * @return	int	generatedId	the id that is generated to be associated with the table and set in the database
	 */
	public int add(Hashtable columnList) throws SQLException {
		return add(columnList, false, false);
	}
	
	public int add(Hashtable columnList, boolean addCreatedOnAndUpdatedOn, boolean appendTransactionLogEntry) throws SQLException {
		if(addCreatedOnAndUpdatedOn && columnList != null){
			if(!columnList.containsKey("created_on")){
				columnList.put("created_on", "'"+dateFormat.format(new Date(System.currentTimeMillis()))+"'");
			}
			if(!columnList.containsKey("updated_on")){
				columnList.put("updated_on", "'"+dateFormat.format(new Date(System.currentTimeMillis()))+"'");
			}
			if(!columnList.containsKey("created_by")){
				columnList.put("created_by", "'wmiimp'");
			}
		}
			
		int generatedKey = add(getPersistenceManager().getConnection(), columnList, null);
		if(appendTransactionLogEntry){
			this.addTransactionLogEntry(generatedKey);
		}
		return generatedKey;
	}
	
	public void addTransactionLogEntry(int tableId) throws SQLException {
		this.addTransactionLogEntry(tableId, 1);	//default to an add
	}
	
	public void addTransactionLogEntry(int tableId, int modificationType) throws SQLException {
		this.addTransactionLogEntry(this.getTableName(), tableId, modificationType);
	}
	
	//does nothing by default; subclasses may override to record transaction log entries
	public void addTransactionLogEntry(String tableName, int tableId, int modificationType) throws SQLException {
	}
	
	/**
	 * inserts a new record into the database(based on the information contained in the Hashtable) and assigns the table_id (primary unique id) value based on the value generated from the table's associated IDGenerator
	 *
	 * @param	Hashtable		columnList		a Hashtable that contains a key pair list with the name of the column (as the key) and the value (as the data) that is to be inserted into the table... NOTE: The columns should not be aliased, the aliasing method will deal with that correctly
	 *
	 * @return	int	generatedId	the id that is generated to be associated with the table and set in the database
	 */
	public int add(Hashtable columnList, Integer id) throws SQLException {
		return add(getPersistenceManager().getConnection(), columnList, id);
	}
	
	public int add(Connection connection, Hashtable columnList) throws SQLException {
		return add(connection, columnList, null);
	}

	public int add(Connection connection, Hashtable columnList, Integer id) throws SQLException {
		columnList = removeAliasesFromHashtable(columnList);
		String nonAliasedColumns  = QuerySet.getListCommaSeperated(new Vector(columnList.keySet()));
		String valuesToBeInserted = QuerySet.getListCommaSeperated(new Vector(columnList.values()), true);
		//execute an INSERT query to add a new record for this data
		return processSQLInsert(connection, nonAliasedColumns, valuesToBeInserted, id);
	}
	
	public int processSQLInsert(Connection connection, String colsToBeInserted, String valuesToBeInserted) throws SQLException {
		return processSQLInsert(connection, colsToBeInserted, valuesToBeInserted, "");
	}

	public int processSQLInsert(Connection connection, String colsToBeInserted, String valuesToBeInserted, Integer id) throws SQLException {
		return processSQLInsert(connection, colsToBeInserted, valuesToBeInserted, "", id);
	}

	public int processSQLInsert(Connection connection, String colsToBeInserted, String valuesToBeInserted, String afterAddMessage) throws SQLException {
		return processSQLInsert(connection, colsToBeInserted, valuesToBeInserted, afterAddMessage, null);
	}
	
	public int processSQLInsert(Connection connection, String colsToBeInserted, String valuesToBeInserted, String afterAddMessage, Integer id) throws SQLException {
		return processSQLInsert(connection, colsToBeInserted, valuesToBeInserted, afterAddMessage, id, false);
	}
	
	public int processSQLInsert(Connection connection, String colsToBeInserted, String valuesToBeInserted, String afterAddMessage, Integer id, boolean addCreatedOnAndUpdatedOn) throws SQLException {
		int generatedKey = 0;
		String sql = "";
		try {
			Statement stmt = connection.createStatement();
			try {
				int fieldType = 0;
				if(PersistenceManager.isUsingFirebirdDriver(connection)){
					generatedKey = getGeneratedId(stmt);
					//the generated key will be used... so sort through the cols and values, to add it into the sql
					
					Object[] colNamesArray = StringHelper.convertCommaSeperatedListToVector(colsToBeInserted);
					Object[] valuesArray = StringHelper.convertCommaSeperatedListToVector(valuesToBeInserted);
					boolean foundPKInListAlready = false;
					if(colNamesArray != null){
						String newColsToBeInserted = "";
						String newValuesToBeInserted = "";
						for (int i = 0; i < colNamesArray.length; i++) {
							String colName = colNamesArray[i] + "";
							//somehow deal with the scenario where the client has passed a pk value in the list... rely on the getGeneratedId to return the autoidgen correctly
							if(colName.equals(getPrimaryKeyColumnName())){
								System.out.println("   FOUND PK: " + colName);
								try {
									throw new Exception("FOUND PK WHEN NOT EXPECTING IT. RESLTING SQL WILL END UP WITH 2 PK VALUES.");
								} catch(Exception ex){
									ex.printStackTrace();
								}
								foundPKInListAlready = true;
							}
							
							String valueString = valuesArray[i] + "";
							if(include(colName)){
								if(!newColsToBeInserted.equals("")){
									newColsToBeInserted += ",";
								}
								if(!newValuesToBeInserted.equals("")){
									newValuesToBeInserted += ",";
								}
								//look up the column's length and type to truncate strings and null out empty numbers
								sql = 	"select f.rdb$field_length, f.rdb$field_type " +
										"from rdb$relation_fields rf, rdb$fields f " +
										"where rf.rdb$field_source = f.rdb$field_name and rf.rdb$relation_name = '" + getTableName().toUpperCase() + "' and rf.rdb$field_name = '" + colName.trim().toUpperCase() + "'";
								ResultSet rs = stmt.executeQuery(sql);
								if(rs.next()){
									int fieldLength = rs.getInt(1);
									fieldType = rs.getInt(2);
									if(fieldType == FIREBIRD_STRING_FIELD_TYPE_ID){
										int quoteChars = ((valueString.trim().startsWith("'") && valueString.trim().endsWith("'")) || (valueString.trim().startsWith("\"") && valueString.trim().endsWith("\""))) && valueString.trim().length() > 1 ? 1 : 0;
										if((valueString + "").length() > fieldLength + 2 * quoteChars){
											String newValueString = valueString.substring(0, fieldLength + quoteChars);
											afterAddMessage = "Value truncated: " + getTableName() + "." + colName + " (max length " + fieldLength + " chars) from: '" + valueString + "' to: '" + newValueString + "'";
											if(newValueString.trim().startsWith("'") && !newValueString.trim().endsWith("'")){
												newValueString += "'";
											}
											if(newValueString.trim().startsWith("\"") && !newValueString.trim().endsWith("\"")){
												newValueString += "\"";
											}
											valueString = newValueString;
										}
									} else if(fieldType == FIREBIRD_FLOAT || fieldType == FIREBIRD_INTEGER_FIELD_TYPE_ID || fieldType == FIREBIRD_SMALLINT_FIELD_TYPE_ID) {
										if(valueString.equals("''") || (valueString.startsWith("'") && StringHelper.replace(valueString, ' ', "").equals("''"))){
											valueString = "null";
											System.out.println("DETECTED NUMBER AND RESET: " + valueString);
										}
									}
								}
								if(valueString.equals("'null'") && colName.equals("dob")){
									valueString = "null";
								}
								newColsToBeInserted += colName;
								newValuesToBeInserted += valueString;
							}
						}
						if(addCreatedOnAndUpdatedOn){
							if(!newColsToBeInserted.toLowerCase().contains("created_by")){
								newColsToBeInserted += ",created_by";
								newValuesToBeInserted += ",'wmiimp'";
							}
							if(!newColsToBeInserted.toLowerCase().contains("created_on")){
								newColsToBeInserted += ",created_on";
								newValuesToBeInserted += ",'" + dateFormat.format(new Date(System.currentTimeMillis())) + "'";;
							}
							if(!newColsToBeInserted.toLowerCase().contains("updated_on")){
								newColsToBeInserted += ",updated_on";
								newValuesToBeInserted += ",'" + dateFormat.format(new Date(System.currentTimeMillis())) + "'";;
							}
						} 
				 		sql = "insert into " + getTableName() + " (" + getPrimaryKeyColumnName() + "," + newColsToBeInserted + ") ";
						sql += "values (" + generatedKey + "," + newValuesToBeInserted + ")";
						
						if(foundPKInListAlready){
							System.out.println("FOUND PK IN LIST, SQL: " + sql);
						}
						if(id == null){
							executeUpdate(sql, stmt, colNamesArray, valuesArray, generatedKey);
						} else {
							persistenceManager.getSqlCache().addStoredSQLStatement(id.intValue(), sql);
						}
					}
				} else {
					if(addCreatedOnAndUpdatedOn){
						String now = dateFormat.format(new Date(System.currentTimeMillis()));
						if(!colsToBeInserted.toLowerCase().contains("created_by")){
							colsToBeInserted += ",created_by";
							valuesToBeInserted += ",'wmiimp'";
						}
						if(!colsToBeInserted.toLowerCase().contains("created_on")){
							colsToBeInserted += ",created_on";
							valuesToBeInserted += ",'" + now + "'";
						}
						if(!colsToBeInserted.toLowerCase().contains("updated_on")){
							colsToBeInserted += ",updated_on";
							valuesToBeInserted += ",'" + now + "'";
						}
					}
					sql = "insert into " + getTableName() + " (" + colsToBeInserted + ") ";
					sql += "values (" + valuesToBeInserted + ")";
					if(id == null){
						stmt.executeUpdate(sql, Statement.RETURN_GENERATED_KEYS);
						ResultSet rs = stmt.getGeneratedKeys();
						if(rs.next()){
							generatedKey = rs.getInt(1);
						}
					} else {
						persistenceManager.getSqlCache().addStoredSQLStatement(id.intValue(), sql);
					}
				}
			} finally{
				if(stmt != null){
					stmt.close();
				}
			}
		} catch(SQLException sqle) {
			System.out.println("Last SQL statement: " + sql);
			throw new SQLException(sqle.getMessage() + " - last SQL statement: " + sql);
		}
		return generatedKey;
	}

	public int getGeneratedId(Statement stmt) throws SQLException {
		return getGeneratedId(stmt, getIDGeneratorName());
	}
	
	/**
	 * retrieve the next id from the given generator... this method is called when adding a new record
	 */
	public static int getGeneratedId(Statement stmt, String generatorName) throws SQLException {
		return getGeneratedId(stmt, generatorName, 1);
	}
	
	/**
	 * retrieve the next id from the given generator, incremented by uniqueIdIncrementor... this method is called when adding a new record
	 */
	public static int getGeneratedId(Statement stmt, String generatorName, int uniqueIdIncrementor) throws SQLException {
		int generatedKey = 0;
		String sql = "SELECT gen_id(" + generatorName + "," + uniqueIdIncrementor + ") FROM RDB$database";
		ResultSet rs = stmt.executeQuery(sql);
		if(rs.next()){
			generatedKey = rs.getInt(1);
		}
		try {
			rs.close();
		} catch(Exception e){}
		return generatedKey;
	}

	public void update(Hashtable columnList) throws SQLException {
		update(this.getPersistenceManager().getConnection(), columnList, null);
	}
	
	public void update(Connection connection, Hashtable columnList) throws SQLException {
		update(connection, columnList, null);
	}

	/**
	 * updates an existing record into the database(based on the information contained in the Hashtable)
	 *
	 * @param	Hashtable		columnList		a Hashtable that contains a key pair list with the name of the column (as the key) and the value (as the data) that is to be inserted into the table... NOTE: The columns should not be aliased, the aliasing method will deal with that correctly
	 * @param	Integer			id		if null, the update is executed right away... otherwise the statement is stored in the SQL cache for this persistence thread owner
	 */
	public void update(Connection connection, Hashtable columnList, Integer id) throws SQLException {
		update(connection, columnList, id, null);
	}
	
	public void update(Hashtable columnList, Integer id) throws SQLException {
		update(this.getPersistenceManager().getConnection(), columnList, id);
	}
	
	public void update(Connection connection, Hashtable columnList, Integer id, Logger out) throws SQLException {
		update(connection, columnList, id, out, false);
	}
	
	public void update(Connection connection, Hashtable columnList, Integer id, Logger out, boolean processTransactionLog) throws SQLException {			
		columnList = removeAliasesFromHashtable(columnList);
		String sql = "";
		Object[] colNamesArray = new Object[columnList.size()];
		Object[] valuesArray = new Object[columnList.size()];
		int idx = 0;
		Iterator iter = columnList.keySet().iterator();
		while(iter.hasNext()){
			String columnName = (String)iter.next();
			if(!columnName.equals(primaryKeyColumnName)){
				if(include(columnName)){
					Object columnValue = columnList.get(columnName);
					colNamesArray[idx] = columnName;
					valuesArray[idx] = columnValue;
					idx++;
					if(!sql.equals("")){
						sql += ",";
					}
					if(columnValue instanceof String){
						if(((String)columnValue).length() > 0 && !columnValue.equals("null")){
							if(!((String)columnValue).substring(0, 1).equals("'") && !columnValue.equals("CURRENT_TIMESTAMP")){
								columnValue = "'" + ((String)columnValue).replace("'", "''") + "'";
							}
						} else {
							columnValue = "null";
						}
					}
					sql += columnName + " = " + columnValue;
				}
			}
		}
		sql = "UPDATE " + tableName + " SET " + sql;
		sql += " WHERE " + primaryKeyColumnName + " = " + columnList.get(primaryKeyColumnName);
		if(id == null){
			if(out != null){
				out.writeLine(sql + "");
			}
			Statement stmt = connection.createStatement();
			try {
				executeUpdate(sql, stmt, colNamesArray, valuesArray, Integer.parseInt(columnList.get(primaryKeyColumnName) + ""));
			} catch(SQLException sqle){
				throw sqle;
			} finally {
				if(stmt != null){
					stmt.close();
				}
			}
		} else {
			persistenceManager.getSqlCache().addStoredSQLStatement(id.intValue(), sql);
		}
		if(processTransactionLog){
			addTransactionLogEntry(tableName, Integer.parseInt(columnList.get(primaryKeyColumnName) + ""), 2);
		}
		
	}
	
	//this is called from insert and update runs... child objects will override this object and return false for fields they do not want to be included in the process
	public boolean include(String columnName){
		return true;
	}
	
	public void executeUpdate(String sql, Statement stmt, Object[] colNamesArray, Object[] valuesArray, int generatedKey) throws SQLException {
		stmt.executeUpdate(sql);
	}

	public void delete(int primaryKeyIdToBeDeleted) throws SQLException {
		this.delete(primaryKeyIdToBeDeleted, null);
	}
	
	public void delete(int primaryKeyIdToBeDeleted, Integer id) throws SQLException {
		delete(this.getPersistenceManager().getConnection(), primaryKeyIdToBeDeleted, id);
	}
	
	/**
	 * delete the row that is passed into from the table
	 * @param	Connection			connection		the dbConnection to the database where the data should be deleted
	 * @param	int			primaryKeyIdToBeDeleted	the id of the record in the table to be deleted
	 * @param	Integer			id			if null, the delete is executed right away... otherwise the statement is stored in the SQL cache for this persistence thread owner
	 *
	 */
	public void delete(Connection connection, int primaryKeyIdToBeDeleted, Integer id) throws SQLException {
		String sql = "delete from " + getTableName() + " where " + getPrimaryKeyColumnName() + " = " + primaryKeyIdToBeDeleted + "";
		if(id == null){
			Statement stmt = connection.createStatement();
			try {
				stmt.executeUpdate(sql);
			}  finally {
				if(stmt != null){
					stmt.close();
				}
			}
		} else {
			persistenceManager.getSqlCache().addStoredSQLStatement(id.intValue(), sql);
		}
	}

	/**
	 * return the rows in a Vector, wherein each Vector element is a complete row in the table object
	 */
	public Vector getRows(String additionalSQLCriteria) throws SQLException {
		return getRows(additionalSQLCriteria, false);
	}

	/**
	 * return the rows in a Vector, wherein each Vector element is a complete row in the table object
	 */
	public Vector getRows(Connection connection, String additionalSQLCriteria) throws SQLException {
		return getRows(connection, additionalSQLCriteria, false);
	}

	/**
	 * return the rows in a Vector, wherein each Vector element is a complete row in the table object
	 */
	public Vector getRows(String additionalSQLCriteria, boolean debug) throws SQLException {
		return querySet.getRows(additionalSQLCriteria, debug);
	}

	/**
	 * return the rows in a Vector, wherein each Vector element is a complete row in the table object
	 */
	public Vector getRows(Connection connection, String additionalSQLCriteria, boolean debug) throws SQLException {
		return querySet.getRows(connection, additionalSQLCriteria, debug);
	}

	/**
	 * add a criteria record (filter) for the data that is returned in the getRows() call</br>
	 * NOTE: Use removeAllCriteria() to remove all the criteria.
	 * @param	String		columnNameIn	the column that is to be filtered on
	 * @param	String		operator		the operator of the filter
	 * @param	String		value			the value that the column should be matched on
	 */
	public void addCriteria(String columnNameIn, String operator, String value) throws Exception {
		criteria.addElement(new CriteriaElementString(this, columnNameIn, operator, value));
	}

	/**
	 * removes all of the filters from the list
	 */
	public void removeAllCriteria(){
		criteria.removeElements();
	}
	
	protected Object getColumnIgnoreExceptions(int id, String columnName){
		return getColumnIgnoreExceptions(getPrimaryKeyColumnName(), id, columnName);
	}
	
	protected Object getColumnIgnoreExceptions(Connection connection, int id, String columnName){
		return getColumnIgnoreExceptions(connection, getPrimaryKeyColumnName(), id, columnName);
	}
	
	protected Object getColumnIgnoreExceptions(String pkColNameIn, int id, String columnName){
		Object obj = null;
		try {
			Hashtable row = querySet.getRow(this, pkColNameIn, id);
			obj = row.get(getAlias() + "." + columnName);
		} catch(SQLException e){}
		return obj;
	}
	
	protected Object getColumnIgnoreExceptions(Connection connection, String pkColNameIn, int id, String columnName){
		Object obj = null;
		try {
			Hashtable row = querySet.getRow(connection, this, pkColNameIn, id);
			obj = row.get(getAlias() + "." + columnName);
		} catch(SQLException e){}
		return obj;
	}
	
	public static String getNextAlias(){
		String nextAlias = "t" + uniqueAlias;
		uniqueAlias++;
		return nextAlias;
	}

	/**
	 * returns the alias that will be used in place of the tableName in the property "tableName" in the queries when set with this class object
	 */
	public String getAlias(){
		return alias;
	}
	
	public static String removeAlias(String columnNameIn){
		//does the column name contain an alias?
		if(columnNameIn.indexOf(".") == -1){
			return columnNameIn;
		} else {
			return columnNameIn.substring(columnNameIn.indexOf(".")+1);
		}
	}
	
	public static Hashtable removeAliasesFromHashtable(Hashtable columnList){
		Hashtable newColumnList = new Hashtable();
		Iterator iter = columnList.keySet().iterator();
		while(iter.hasNext()){
			String columnName = (String)iter.next();
			Object columnValue = columnList.get(columnName);
			newColumnList.put(removeAlias(columnName), columnValue);
		}
		return newColumnList;
	}

	public int getElement(String colName){
		Vector columnList = getColumnList();
		for(int i = 0; i < columnList.size(); i++){
			if((columnList.get(i)+"").equalsIgnoreCase(colName)){
				return i;
			}
		}
		return -1;
	}
	
	public int getRecordCount() throws SQLException {
		String sql = "select count(1) from " + getTableName();
		int count = 0;
		Statement stmt = null;
		try {
			stmt = getPersistenceManager().getConnection().createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			if(rs.next()){
				count = rs.getInt(1);
			}
		} catch(SQLException e){
			throw e;
		} finally {
			if(stmt != null){
				stmt.close();
			}
		}
		return count;
	}
	
	public int clone(int idToClone, int id) throws SQLException { 
		String pkColName = getPrimaryKeyColumnName().toLowerCase();
		Vector columns = getColumnList();
		Vector colsIn = new Vector();
		for(int i = 0; i < columns.size(); i++){
			colsIn.add(QuerySet.stripAlias(columns.get(i) + ""));
		}
		if(colsIn.contains(pkColName)){
			colsIn.remove(pkColName);
		}
		String cols = ArrayHelper.convertVectorToCommaSeperatedList(colsIn);
		int newId = 0;
		String sqlGen = "SELECT gen_id(" + getIDGeneratorName() + ",1) FROM RDB$database";
		Statement stmt = null;
		try {
			stmt = getPersistenceManager().getConnection().createStatement();
			ResultSet rs = stmt.executeQuery(sqlGen);
			if(rs.next()){
				newId = rs.getInt(1);
			}
			rs.close();
			String sqlCopy = "insert into " + getTableName() + " (" + pkColName + "," + cols + ") select " + newId + "," + cols + " from " + getTableName() + " where " + pkColName + " = " + idToClone;
			if(id <= 0){
				stmt.executeUpdate(sqlCopy);
			} else {
				persistenceManager.getSqlCache().addStoredSQLStatement(id, sqlCopy);
			}
		}  catch(SQLException e){
			throw e;
		} finally {
			if(stmt != null){
				stmt.close();
			}
		}
		return newId;
	}
	
	public static String replaceHtmlCode(String stringToProcess){
		if(stringToProcess != null){
			stringToProcess = stringToProcess.replace("&#39;", "'").replace("&#40;", "(").replace("&#41;", ")");
		}
		return stringToProcess;
	}
	
	/**
	 * checks to see if the table exists based on the tableName attribute
	 */
	public boolean isTableExists(Connection connection){
		return isTableExists(connection, getTableName());
	}
	
	public static boolean isTableExists(Connection connection, String tableName){
		boolean tableExists = false;
		Statement stmt = null;
		try {
			stmt = connection.createStatement();
			tableExists = isTableExists(stmt, tableName);
		} catch(Exception ex){
			ex.printStackTrace();
		} finally {
			try {
				if(stmt != null){
					stmt.close();
				}
			} catch(Exception e){}
		}
		return tableExists;
	}
	
	/**
	 * checks to see if the table exists based on the tableName attribute
	 */
	public boolean isTableExists(Statement stmt){
		return isTableExists(stmt, tableName);
	}
	
	public static boolean isTableExists(Statement stmt, String tableName){
		//there is probably a better solution than this... the execution exception thrown usually means that the table does not exist on the database (there may be a different SQLException, but this seems to be the case in this scenario)
		boolean tableExists = true;
		try {
			stmt.executeQuery("select 1 from " + tableName + "");
		} catch(SQLException sqle){
			//ideally a more likely scenario for the exception creation is if the table does not exist... but to be sure, we're just looking for a cue in the message returned that indicates the table does not exist
			if(sqle != null && sqle.getMessage() != null && sqle.getMessage().indexOf("exist") > -1){
				//this SQL statement erred on the execute... that's good enough for now to signify that the table does not exist
				tableExists = false;
			}
		}
		return tableExists;
	}
	
	public int getNextId(){
		int nextID = 0;
		Statement stmt = null;
		try {
			stmt = getPersistenceManager().getConnection().createStatement();
			String idSQL = 		"SELECT gen_id(" + getIDGeneratorName() + ",1) FROM RDB$database";
			ResultSet rs = stmt.executeQuery(idSQL);
			if(rs.next()){
				nextID = rs.getInt(1);
			}
		}catch(Exception ex){
			ex.printStackTrace();
			ExceptionManager.writeToErrorLog(ex);
		} finally {
			try {
				if(stmt != null){
					stmt.close();
				}
			} catch(Exception e){}
		}
		return nextID;
	}
}
