/*
 * Copies table rows between two JDBC connections and runs SQL scripts, writing row-level traces to
 * a download log file. Column lists come from a catalogue query. replicateChanges reads the
 * destination's newest updated_on, deletes rows logged in the source's "deleted" table, then hands
 * changed keys to pipeRows. pipeRows re-reads each row by key and writes it with REPLACE INTO.
 * addNewOrChangedSlaveRecordsToMasterDB goes the other way: it inserts or updates destination rows
 * and stamps master keys back onto the source rows. Static helpers push stock quantities and order
 * statuses to a second database. The instance's stop flag and prepared-statement cache are shared
 * by all pipeRows calls.
 */
package co.obvanex.interconnect;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.ProgressBar;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.PersistenceObject;
import co.obvanex.persistence.utils.PersistenceCalendar;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EventListener;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class DataPipe_deprecated implements PropertyChangeListener{

	/**
	 * Relative path, so the log is appended to in the process's working directory by
	 * writeToDownloadLog.
	 */
	private static final String LOG_FILE = "download.log";	
	/**
	 * Pattern for the timestamp that writeToDownloadLog puts before every non-blank log line.
	 */
	private static final SimpleDateFormat SDF = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	
	/**
	 * Called once per row by addNewOrChangedSlaveRecordsToMasterDB, just before the destination
	 * write. It receives the source key, the destination key, the column values and true for an
	 * insert. Non-password entries it changes in the Hashtable are the ones bound afterwards.
	 * Anything it throws aborts the remaining rows.
	 */
	public interface DataDownloadListener extends EventListener {
		public void preUpdate(int sourceId, int destId, Hashtable values, boolean isInsert) throws Exception;
	}
	
	public interface DataUploadListener extends EventListener {
		public void preUpdate(int sourceId, int destId, Hashtable values, boolean isInsert) throws Exception;
	}
	
	/**
	 * processSQL returns this for an [if] query that found a row, or an [if not] query that found
	 * none.
	 */
	public static final int QUERY_PASSED = 100;
	/**
	 * When processSQL returns this, executeSQLStatements skips the next statement if it carries
	 * the [then] prefix.
	 */
	public static final int QUERY_FAILED = 101;	
	/**
	 * Count of trailing control columns. The last one gets 'datapipe' and the others get the
	 * update timestamp. For a 10-column table with 3, columns 1 to 7 are data, 8 and 9 get the
	 * timestamp and 10 gets 'datapipe'.
	 */
	int numTimestampControlFields = 3;

	/**
	 * Only propertyChange sets this to true and nothing here sets it back, so one stop event
	 * affects every later pipeRows call on this instance.
	 */
	boolean stopPiping = false;
	
	/**
	 * While true, pipeRows takes its key-lookup statement from prepStmtCache and leaves it open
	 * for reuse.
	 */
	boolean statementCacheActivated = false;
	/**
	 * Maps the connection's hashCode joined to the SQL text onto an open PreparedStatement. It is
	 * filled only by getPreparedStatementFromCache.
	 */
	HashMap prepStmtCache = new HashMap();

	
	protected int localStoreId = 0;
	
	/**
	 * Public and non-final, so a subclass can supply a different source column list. The default
	 * delegates to getColumns.
	 */
	public Vector getSourceColumns( String tablename , Connection conn ) throws SQLException{
		return getColumns(tablename,conn);
	}
	
	/**
	 * Same default as getSourceColumns. addNewOrChangedSlaveRecordsToMasterDB uses it to shape the
	 * rows it writes.
	 */
	public Vector getDestinationColumns( String tablename , Connection conn ) throws SQLException{
		return getColumns(tablename,conn);
	}	
	
	/**
	 * Reads the table's field names from the system catalogue in declared position order, then
	 * trims and lowercases them. An unknown table yields an empty Vector. Callers depend on this
	 * order: the first column is treated as the key and the last ones as control fields.
	 */
	public static Vector getColumns( String tablename , Connection conn ) throws SQLException{
		Vector columnList = new Vector();
		String sql = "SELECT RDB$FIELD_NAME FROM RDB$RELATION_FIELDS WHERE RDB$RELATION_NAME = '" + tablename.toUpperCase().trim() + "' ORDER BY RDB$FIELD_POSITION";
		Statement stmt = conn.createStatement();
		try{
			ResultSet rs = stmt.executeQuery(sql);
			while(rs.next()){
				columnList.add(rs.getString(1).trim().toLowerCase());
			}
			rs.close();
		}finally{
			stmt.close();
		}
		return columnList;
	}	

	/**
	 * Instance convenience for the static file-name overload, with verbose output off.
	 */
	public void executeSQLStatements(Connection conn,String fileName) throws IOException,SQLException{
		executeSQLStatements(conn,fileName,false);
	}

	/**
	 * The reader is closed here and also by the inner overload; closing a BufferedReader twice has
	 * no further effect.
	 */
	public static void executeSQLStatements(Connection conn,String fileName,boolean verbose) throws IOException,SQLException{
		BufferedReader in = new BufferedReader(new FileReader(fileName));
		try{
			executeSQLStatements(conn,in,verbose);
		}finally{
			in.close();
		}
	}

	/**
	 * Same as the file-name overload, but takes a File.
	 */
	public static void executeSQLStatements(Connection conn,File file,boolean verbose) throws IOException,SQLException{
		BufferedReader in = new BufferedReader(new FileReader(file));
		try{
			executeSQLStatements(conn,in,verbose);
		}finally{
			in.close();
		}
	}

	public static void executeSQLStatements(Connection conn,BufferedReader in ) throws IOException,SQLException{
		executeSQLStatements(conn,in,false);
	}
	
	public static void executeSQLStatements(Connection conn,BufferedReader in,boolean verbose) throws IOException,SQLException{
		executeSQLStatements(conn,in,verbose,false);
	}

	/**
	 * Parses the script line by line. Lines starting with # or --, blank lines, and any line
	 * containing DROP TABLE or COMMIT are dropped, unless allowCommitsAndDropsInScript is set. In
	 * ";" mode, lines are concatenated with no separator until one contains ';'. Text after the
	 * first ';' is cut off, so "insert into t values (1); x" runs as "insert into t values (1)". A
	 * continuation line therefore needs its own surrounding whitespace.
	 */
	public static void executeSQLStatements(Connection conn,BufferedReader in,boolean verbose,boolean allowCommitsAndDropsInScript) throws IOException,SQLException{
		String str;
		String terminator = ";";
		StringBuffer sqlStatement = new StringBuffer();
		boolean ignoreNextStatement = false;
		terminator = ";";

		try{
		while ((str = in.readLine()) != null) {
			// A CREATE PROCEDURE line switches to "n/a" mode. From then on every line is buffered
			// with a newline and nothing runs until the input ends.
			if (str.trim().toUpperCase().startsWith("CREATE PROCEDURE")){
				terminator = "n/a";
			}
			// In "none" mode the CREATE TRIGGER line is appended and executed at once, so a
			// trigger must fit on that one line.
			if (str.trim().toUpperCase().startsWith("CREATE TRIGGER")){
				terminator = "none";
			}
			if(!str.startsWith("#") && !str.startsWith("--") && !str.trim().equals("")
					&& (str.toUpperCase().indexOf("DROP TABLE") == -1	&& str.toUpperCase().indexOf("COMMIT") == -1 || allowCommitsAndDropsInScript)
				){
				// A statement is executed when the terminator is found, or right away in "none"
				// mode. In "n/a" mode, lines are only buffered here.
				if(!terminator.equals("n/a") && (terminator.equals("none") || str.indexOf(terminator) > -1)){
					if(!terminator.equals("none"))
						str = str.substring(0,str.indexOf(terminator));
					sqlStatement.append(str);
					// Only a QUERY_FAILED result gates the next statement. Any other result,
					// including the 0 from a skipped [then], clears the gate, so one [if] governs
					// just one following [then].
					int retVal = processSQL(conn, sqlStatement, verbose, ignoreNextStatement);
					if(retVal == QUERY_FAILED){
						ignoreNextStatement = true;
					}else{
						ignoreNextStatement = false;
					}
					// Each executed statement restores ";" mode and starts a fresh buffer.
					terminator = ";";
					sqlStatement = new StringBuffer();
				}else{
					sqlStatement.append(str);
					if(terminator.equals("n/a")){
						sqlStatement.append(" \n");
					}
				}
			}
		}
		// a trailing procedure has no terminator, so it is executed here
		if (terminator.equals("n/a")){
			processSQL(conn, sqlStatement, verbose, ignoreNextStatement);
		}
		}finally{
			// The reader is closed even when a statement throws, so callers passing their own
			// reader cannot reuse it.
			in.close();
		}
	}

	/**
	 * Runs one statement with no output and no [then] gating, discarding the result.
	 */
	public static void processSQL(Connection connection, StringBuffer sqlStatement) throws SQLException {
		processSQL(connection, sqlStatement, false, false);
	}
	
	/**
	 * Prefixes are stripped with one extra character, so "[if] select 1 from t" becomes "select 1
	 * from t". "[if not]" is 8 characters and is cut at 9; "[then]" is 6 and is cut at 7. It
	 * returns QUERY_PASSED or QUERY_FAILED for conditions, the update count for other non-select
	 * statements, and 0 for selects and skipped [then] statements.
	 */
	public static int processSQL(Connection connection, StringBuffer sqlStatement, boolean verbose, boolean igNoreThisStatement) throws SQLException {
		int retVal = 0;
		String sql = sqlStatement.toString();
		int query = 0;
		if (sql.startsWith("[if]")) {
			query = 1;
			sql = sql.substring(5);
		}
		if (sql.startsWith("[if not]")) {
			query = 2;
			sql = sql.substring(9);
		}
		if(sql.startsWith("[then]")){
			// The caller passes true only when the previous statement was a condition that failed.
			// The [then] statement is then skipped and 0 is returned.
			if(igNoreThisStatement){
				return retVal;
			}else{
				sql = sql.substring(7);
			}
		}
		// The check runs on the unstripped buffer. Any statement whose text contains "commit" in
		// any case commits the connection and is not executed itself.
		if (sqlStatement.toString().toLowerCase().indexOf("commit") > -1) {
			connection.commit();
			if (verbose) {
				System.out.println("commit!");
			}
		} else {
			Statement statement = null;
			if(connection!=null){
				statement = connection.createStatement();
			}
			try {
				if (verbose) {
					System.out.println(sql + "");
				}
				if (query == 0) {
					// A plain select is run and its rows are read through without being used.
					if (sql.trim().toLowerCase().startsWith("select")) {
						ResultSet rs = statement.executeQuery(sql);
						while (rs.next()) {
						}
					} else {
						retVal = statement.executeUpdate(sql); 
					}
				} else {
					// For a condition, only whether the query returns at least one row matters.
					// For example, "[if not] select 1 from t where x = 1" with no matching row
					// yields QUERY_PASSED.
					ResultSet rs = statement.executeQuery(sql);
					if (rs.next()) {
						if (query == 1) {
							retVal = QUERY_PASSED;
						}
						if (query == 2) {
							retVal = QUERY_FAILED;
						}
					} else {
						if (query == 1) {
							retVal = QUERY_FAILED;
						}
						if (query == 2) {
							retVal = QUERY_PASSED;
						}
					}
				}
			} finally {
				if (statement != null) {
					statement.close();
				}
			}
		}
		return retVal;
	}							
	
	public void replicateChanges(Connection sourceConnection, PersistenceObject replicationPO,
			Connection destinationConnection,Timestamp updateTimestamp) throws SQLException{
		// Convenience with no extra FROM or WHERE text.
		replicateChanges(sourceConnection,replicationPO,destinationConnection,updateTimestamp,"","");
	}
	
	/**
	 * A column literally named CURRENT_TIMESTAMP is left without the z1 alias; every other column
	 * is prefixed. The text is taken from Vector.toString without its brackets, so [a, b] becomes
	 * "z1.a, z1.b". extraWhereClause is appended after "z1.updated_on > ?", so it must begin with
	 * AND or OR.
	 */
	public void replicateChanges(Connection sourceConnection, PersistenceObject replicationPO,
			Connection destinationConnection,Timestamp updateTimestamp,String extraFromClause,String extraWhereClause) throws SQLException{
		Vector sourceColumns = new Vector();
		Vector columns = getSourceColumns(replicationPO.getTableName(),sourceConnection);
		for(int i=0;i<columns.size();i++){
			if( columns.get(i).toString().trim().equalsIgnoreCase("CURRENT_TIMESTAMP") ){
				sourceColumns.add(columns.get(i).toString());
			}else{
				sourceColumns.add("z1." + columns.get(i).toString());
			}
		}
		String columnList = sourceColumns.toString().substring(1,sourceColumns.toString().length()-1); 
		String defaultSql = "select " + columnList + " from " + replicationPO.getTableName() + " z1 " + extraFromClause + " where z1.updated_on > ? " + extraWhereClause ;
		// Deletions and changed rows are both measured against the destination's newest
		// updated_on, taken before anything is written. Source rows whose updated_on equals that
		// value are not sent again, because the comparison is strictly greater.
		Timestamp lastUpdated = getLastUpdated(destinationConnection,replicationPO);
		processDeletions(sourceConnection, replicationPO, destinationConnection,
				lastUpdated);
		// The ? in defaultSql is bound to lastUpdated. pipeRows uses only the first selected
		// column, as the key, and re-reads each full row itself.
		pipeRows(sourceConnection, replicationPO, destinationConnection,
				updateTimestamp, defaultSql, lastUpdated,null);
	}
	
	public int addNewOrChangedSlaveRecordsToMasterDB(Connection sourceConnection, PersistenceObject replicationPO,
			Connection destinationConnection,Timestamp updateTimestamp) throws Exception{
		// No extra clauses and no listener.
		return addNewOrChangedSlaveRecordsToMasterDB(sourceConnection,replicationPO,destinationConnection,updateTimestamp,"","",null);
	}
	
	public int addNewOrChangedSlaveRecordsToMasterDB(Connection sourceConnection, PersistenceObject replicationPO,
			Connection destinationConnection,Timestamp updateTimestamp,DataDownloadListener listener) throws Exception{
		// No extra clauses, with the given listener.
		return addNewOrChangedSlaveRecordsToMasterDB(sourceConnection,replicationPO,destinationConnection,updateTimestamp,"","",listener);
	}
	
	/**
	 * Column 1 of the destination table is taken as the key. The source table must also have
	 * master_<key> and master_created_on columns. A source row is selected if it was never sent
	 * (master_created_on is null) or was updated after it was last sent. The method returns how
	 * many source rows were read, including rows whose destination write changed nothing. It
	 * issues no commit.
	 */
	public int addNewOrChangedSlaveRecordsToMasterDB(Connection sourceConnection, PersistenceObject replicationPO,
			Connection destinationConnection,Timestamp updateTimestamp,String extraFromClause,String extraWhereClause,DataDownloadListener listener) throws Exception{
		Vector columns = getDestinationColumns(replicationPO.getTableName(),destinationConnection);
		int recordsChanged = 0;
		ResultSet rs1;
		String columnList = "";
		String insertColumnList = "";
		for(int i=0; i< columns.size();i++){
			if(!columnList.equals("")){
				columnList += ",";
			}
			columnList += "z1." + columns.get(i);
			// inserts of new rows get their PK from the IDGenerator of the destination database.
			if(!insertColumnList.equals("")){
				insertColumnList += ",";
			}
			insertColumnList += columns.get(i);
		}
		String sourceSql = "select " + columnList + ", z1.master_" + columns.get(0) + 
		  ", z1.master_created_on from " + replicationPO.getTableName() + " z1 " + extraFromClause +
		  " where (z1.master_created_on is null or z1.updated_on > z1.master_created_on) " + extraWhereClause ;
		Statement stmt = sourceConnection.createStatement();
		try{
			rs1 = stmt.executeQuery(sourceSql);
	
			// now get those records on the source database that have changed since last sync.
			while (rs1.next()) {
				recordsChanged++;
				
				String sql = "";
				String sql1="";
				String sql2="";
				String debugSql = "";
				Hashtable values = new Hashtable();
				Vector binaries = new Vector();
				Statement stmt2;
				
				int sourceId = rs1.getInt(1);
				// The column after the regular ones holds master_<key>. A value of 0 or null reads
				// as 0, which means the row has no destination copy yet.
				int masterId = rs1.getInt(columns.size() + 1);
				// With 10 columns this reads column 8, the first timestamp control field when
				// there are 3 control fields.
				Timestamp updatedOn = rs1.getTimestamp(columns.size() - 2);
				// order_tracking rows keep the updated-on value of the source row.
				if(replicationPO.getTableName().equalsIgnoreCase("order_tracking")){
					// For this table, each row's own updated_on replaces the run timestamp, both
					// in the control columns and in the stamp written back to the source.
					updateTimestamp = updatedOn;
				}
				
				String where = null;
				
				// The update is keyed by the first column's name with the known master id.
				// Otherwise the next value of the destination's generator becomes the new row's
				// key.
				if(masterId > 0){
					where = " where " + columns.get(0) + " = " + masterId;
					sql = "UPDATE " + replicationPO.getTableName() + " SET ";
				}else{
					sql = "INSERT INTO " + replicationPO.getTableName() + " (" + insertColumnList + ") VALUES (";
					ResultSet rs;
					stmt2 = destinationConnection.createStatement();
					try {
						sql1 = "SELECT gen_id(" + replicationPO.getIDGeneratorName() + ",1) FROM RDB$database";
						rs = stmt2.executeQuery(sql1);
						sql +=  "?, ";
						if(rs.next()){
							// The key is stored under getPrimaryKeyColumnName. The binding loop
							// looks values up by the lowercased first column name, so the two must
							// match, or the new key is bound as null.
							values.put(replicationPO.getPrimaryKeyColumnName(),rs.getObject(1));
							debugSql += rs.getObject(1);
							masterId = rs.getInt(1);
						}else{
							throw new Exception("Fetch from IDGenerator failed for " + replicationPO.getIDGeneratorName());
						}
					} finally {
						stmt2.close();
					}					
				}
				
				// master_created_on and updated_on get the same timestamp. That makes the source's
				// selection condition false for this row until the row changes again.
				sql2 = "update " + replicationPO.getTableName() + " set master_" + replicationPO.getPrimaryKeyColumnName() + " = " + masterId + ", master_created_on = '" + updateTimestamp + "', updated_on = '" + updateTimestamp + "' where " + replicationPO.getPrimaryKeyColumnName() + " = " + sourceId;
				debugSql = sql;
				
				/* Loop through the columns in the source table */
				for(int i=2;i <= columns.size(); i++){
					if(i>2){
						sql += ",";
					}
					
					if(i>2){
						debugSql += ",";
					}
					
					if(where != null){
						sql += columns.get(i-1) + "=";
					}
					if(where != null){
						debugSql += columns.get(i-1) + "=";
					}
					sql += "?";
					if(i <= columns.size() - this.getNumTimestampControlFields()){
						// Non-null values of password-named columns are queued in binaries in
						// column order. The Hashtable would not accept a null value, which is why
						// nulls are left out.
						if(columns.get(i-1).toString().toLowerCase().indexOf("password") > -1){
							if(rs1.getBytes(i)!=null) {
								binaries.add(rs1.getBytes(i));
							}
						}else{
							if(rs1.getObject(i)!=null) {
								values.put(columns.get(i-1),rs1.getObject(i));
							}
						}
						debugSql += rs1.getObject(i);
					}else if(i <= columns.size() - 1){
						// timestamp
						values.put(columns.get(i-1),updateTimestamp);
						debugSql += "'" + updateTimestamp + "'";
					}else{
						// append the datapipe value
						values.put(columns.get(i-1),"datapipe");
						debugSql += "'datapipe'";
					}
				}
				
				if(where == null){
					sql += ")";
					debugSql += ")";
				}else{
					sql += " " + where;
					debugSql += " " + where;
				}
				
				if(listener != null){
					listener.preUpdate(sourceId,masterId,values,where == null );
				}
				
				PreparedStatement ps = destinationConnection.prepareStatement(sql);
				try{
					int index=0;
					int binaryCnt=0;
					// index counts placeholders separately from columns. On an update, column 0
					// has no placeholder and is skipped. Values absent from the Hashtable are
					// bound as SQL NULL.
					for(int i=0;i<columns.size();i++){
						// Password columns take queued byte arrays in order. When the queue is
						// used up, the column is bound as null.
						if(columns.get(i).toString().toLowerCase().indexOf("password") > -1){
							if(binaries.size() > 0) {
								if(binaries.size() > binaryCnt) {
									index++;
									ps.setBytes(index, (byte[])binaries.get(binaryCnt) );
									binaryCnt++;
								}else {
									index++;
									ps.setBytes(index, null);
								}
							}else {
								index++;
								ps.setBytes(index, null);
							}
						}else{
							String col = columns.get(i).toString();
							Object value = values.get(col);
							if(where == null || i != 0){
								index++;
								if(value != null) {
									ps.setObject(index, value);
								}else {
									ps.setNull(index, Types.NULL);
								}
							}
						}
					}
					int res=ps.executeUpdate();
					writeToDownloadLog("Dest: "+res+" : "+debugSql);
					// The source row is stamped only if the destination write changed a row.
					// Otherwise it stays unmarked and is selected again on the next run.
					if(res>0) {
					stmt2 = sourceConnection.createStatement();
					try {
						int res1=stmt2.executeUpdate(sql2);
						writeToDownloadLog("Srce: "+res1+" : "+sql2);
						writeToDownloadLog("\n");
					} finally {
						stmt2.close();
					}					
					}else {
						writeToDownloadLog("Srce: not executed due to Dest return value of <= 0 : "+sql2);
						writeToDownloadLog("\n");
					}
				}finally{
					ps.close();
				}	
			}
			return recordsChanged;
		}finally{
			stmt.close();
		}
	}
	
	/**
	 * When the destination table is empty, max(updated_on) is null. A fixed early timestamp is
	 * then used, so every source row with a later updated_on qualifies.
	 */
	public Timestamp getLastUpdated(Connection destinationConnection,PersistenceObject replicationPO) throws SQLException{
		Timestamp lastUpdated = getLastUpdatedOn(destinationConnection, replicationPO);
		if (lastUpdated == null) {
			lastUpdated = new Timestamp(
					(new GregorianCalendar(1980, 1, 1)).getTimeInMillis());
		}
		return lastUpdated;
	}
	
	public void pipeRows(Connection sourceConnection, PersistenceObject replicationPO,
			Connection destinationConnection,Timestamp updateTimestamp,
			String sourceSQL,Object parameter) throws SQLException {
		// Overload with no progress bar.
		pipeRows(sourceConnection,replicationPO,destinationConnection,updateTimestamp,sourceSQL,parameter,null);
	}

	/**
	 * sourceSQL must return the key as its first column. parameter is bound to the first
	 * placeholder only when it is non-null.
	 */
	public void pipeRows(Connection sourceConnection, PersistenceObject replicationPO,
			Connection destinationConnection,Timestamp updateTimestamp,
			String sourceSQL,Object parameter,ProgressBar progressBar) throws SQLException {
		PreparedStatement preparedStatement = sourceConnection.prepareStatement(sourceSQL);
		try{
			if( parameter != null){
				preparedStatement.setObject(1,parameter);
			}
			ResultSet rs = preparedStatement.executeQuery();
			pipeRows(sourceConnection,replicationPO,destinationConnection,updateTimestamp,rs,progressBar);
		}finally{
			preparedStatement.close();
		}
	}
	
	public void pipeRows(Connection sourceConnection, PersistenceObject replicationPO,
			Connection destinationConnection,Timestamp updateTimestamp,ResultSet rs) throws SQLException {
		// Overload with no progress bar.
		pipeRows(sourceConnection,replicationPO,destinationConnection,updateTimestamp,rs,null);
	}
	
	/**
	 * Each key from rs is looked up again to get the full row, and keys that no longer match a row
	 * are skipped. Rows without binary data are collected into one multi-row REPLACE INTO, which
	 * runs after the loop. Data values go in as bound string parameters; control columns go in as
	 * literals.
	 */
	public void pipeRows(Connection sourceConnection, PersistenceObject replicationPO,
			Connection destinationConnection,Timestamp updateTimestamp,ResultSet rs,ProgressBar progressBar) throws SQLException {
		PreparedStatement istmt;
		PreparedStatement ps;
		PreparedStatement stmt = null;
		try{
			boolean foundSomething = false;
			int theId;
			String sql;
			String singleInsertSQL;
			StringBuffer insertSql = new StringBuffer("");
			Vector batchValues = new Vector();
			Vector columns = getSourceColumns(replicationPO.getTableName(),sourceConnection);
			int columnCount = columns.size();
			String columnList = columns.toString().substring(1,columns.toString().length()-1); 
			ResultSet rs1;
			sql = "SELECT " + columnList + " FROM "
					+ replicationPO.getTableName() + " WHERE " + replicationPO.getPrimaryKeyColumnName() + " = ?";
			
			// A cached statement stays open after this call. Only an uncached one is closed in the
			// finally block.
			if(!statementCacheActivated){
				stmt = sourceConnection.prepareStatement(sql);
			}else{
				stmt = getPreparedStatementFromCache(sourceConnection,sql);
			}
			while (rs.next()) {
				theId = rs.getInt(1);
				new StringBuilder().append(theId).toString();
				
				stmt.setInt(1,theId);
				rs1 = stmt.executeQuery();
				if (rs1.next()) {
					sql = "";
					if(!insertSql.toString().equals("")){
						insertSql.append(",\n");
					}
					Vector blobs = new Vector();
					Vector rowValues = new Vector();
					for (int col = 1; col <= columnCount; col++) {
						if (!sql.equals("")) {
							sql += ",";
						}
						
						String sqlElement = "";
						String value = null;
						// Data columns split three ways: a password-named column is bound as
						// bytes, a column whose class name contains "blob" is bound as a Blob, and
						// anything else is quoted with its single quotes doubled. A null becomes
						// the literal null.
						if(col <= columns.size() - getNumTimestampControlFields()){
							if(rs1.getMetaData().getColumnName(col).toLowerCase().indexOf("password") > -1){
								byte[] theBytes = rs1.getBytes(col);
								blobs.add(theBytes);
								rowValues.add(theBytes);
								sqlElement = "?";
							}else if(rs1.getMetaData().getColumnClassName(col).toLowerCase().indexOf("blob") > -1){
								Blob blob = rs1.getBlob(col);
								blobs.add(blob);
								rowValues.add(blob);
								sqlElement = "?";
							}else{								
								Object obj = rs1.getObject(col);
								if(obj != null){
									value = obj.toString();
									sqlElement = "'" + value.replace("'", "''") + "'";
								}else
									sqlElement="null";
							}
						}else if(col <= columns.size() - 1){
							// timestamp
							sqlElement = "'" + updateTimestamp + "'";
						}else{
							// write the data pipe value
							sqlElement = "'datapipe'";							
						}	
						// now get an opportunity to manipulate the value just before it is added to the sql
						String literal = sqlElement;
						// The hook sees the quoted, escaped literal. For example, O'Neil arrives
						// as 'O''Neil'.
						sqlElement = preAssignNextSQLElement(col,rs1.getMetaData().getColumnName(col),sqlElement );
						// If the hook returns the literal unchanged, the raw string is bound
						// through a "?" instead. Any other text the hook returns is inlined as
						// written. Null values and control columns stay inlined.
						if(value != null && sqlElement.equals(literal)){
							sqlElement = "?";
							rowValues.add(value);
						}
						sql += sqlElement;
					}
						
					sql = "(" + sql + ")";
					// Rows without binary data contribute only String parameters to batchValues,
					// which is what the cast in the final binding relies on.
					if(blobs.size() == 0){
						insertSql.append(sql);
						batchValues.addAll(rowValues);
						foundSomething = true;
					}else{
						// rows with binary values are written one by one with bound parameters
						singleInsertSQL = "REPLACE INTO " + replicationPO.getTableName() + " VALUES " + sql;
						ps = destinationConnection.prepareStatement(singleInsertSQL);
						try{
							for(int i=0;i<rowValues.size();i++){
								Object blob = rowValues.get(i);
								// Bound values are matched to placeholders by position. A binary
								// column's value was added to rowValues at its own column, so the
								// order holds.
								if(blob instanceof String){
									ps.setString(i + 1,(String)blob );
								}else if(blob != null){
									// If the preferred binding throws, the other form is tried and
									// the first error is printed and logged. The row is still
									// executed.
									if(blob instanceof Blob){
										try{
											ps.setBlob(i + 1,(Blob)blob );
										}catch(Exception blobError){
											try{
												ps.setBytes(i + 1,(byte[])blob );
											}catch(Exception x){
											}
											blobError.printStackTrace();
											ExceptionManager.writeToErrorLog(blobError);
										}
									}else{
										try{
											ps.setBytes(i + 1,(byte[])blob );
										}catch(Exception blobError){
											try{
												ps.setBlob(i + 1,(Blob)blob );
											}catch(Exception x){
												// swallow
											}
											blobError.printStackTrace();
											ExceptionManager.writeToErrorLog(blobError);
										}
									}
								}else{
									ps.setNull(i + 1, Types.NULL);
								}
							}
							ps.executeUpdate();
							// Each binary row is committed on its own before the stop flag is
							// checked.
							destinationConnection.commit();
							// Yielding lets another thread deliver the stop event between rows.
							Thread.yield();
							// Stopping returns before the batched REPLACE INTO, so rows collected
							// without binary data so far are not written.
							if(stopPiping){
								return;
							}
							if(progressBar != null){
								progressBar.increment();
							}
						}finally{
							ps.close();
						}
					}
				}
			}
			
			// Nothing is written when no row without binary data was found, for example when rs is
			// empty.
			if(foundSomething){
				StringBuffer insertSqlPrefix = new StringBuffer("REPLACE INTO " + replicationPO.getTableName() + " VALUES \n") ;
				sql = insertSqlPrefix + insertSql.toString();
				istmt = destinationConnection.prepareStatement(sql);
				try{
					for(int i=0;i<batchValues.size();i++){
						istmt.setString(i + 1,(String)batchValues.get(i));
					}
					istmt.executeUpdate();
				}catch(Exception sqlError){
					// The failing statement text is logged first, then the error. The error is
					// rethrown as an SQLException.
					ExceptionManager.writeToErrorLog(new Exception(sql));
					ExceptionManager.writeToErrorLog(sqlError);
					throw new SQLException(sqlError.getMessage(), sqlError);
				}finally{
					istmt.close();
				}
			}			
		}finally{
			if(!statementCacheActivated){
				if(stmt != null){
					stmt.close();
				}
			}
		}
	}
	
	// can add some businesslogic to allow for translations to occur between databases.
	// i.e. map the source to the destination etc.
	public String preAssignNextSQLElement(int col,String columnName,String sqlElement) throws SQLException{
		// Returning the input unchanged makes pipeRows bind the value as a parameter. A subclass
		// that returns any different text has that text inlined into the statement.
		return sqlElement;
	}
	
	/**
	 * Reads keys that the source logged in its "deleted" table for this table after lastUpdated,
	 * then deletes them on the destination in IN lists of up to 500. For example, 1203 keys are
	 * deleted as 500, 500 and 203.
	 */
	private void processDeletions(Connection sourceConnection,
			PersistenceObject replicationPO, Connection destinationConnection,
			Timestamp lastUpdated) throws SQLException {
		String deletedSql = "SELECT primary_key_id FROM deleted WHERE table_name = '" + replicationPO.getTableName() + "' AND updated_on > '" + lastUpdated + "'";		
		Statement stmt = sourceConnection.createStatement();
		try{
			ResultSet rs = stmt.executeQuery(deletedSql);
			int count = 0;
			String deletionList = "";
			while(rs.next()){
				int primaryKeyId = rs.getInt(1);
				if(!deletionList.equals("")){
					deletionList += ",";
				}
				deletionList += primaryKeyId;
				count++;
				if(count >= 500){
					deleteIds(destinationConnection, replicationPO, deletionList);				
					count = 0;
					deletionList = "";
				}
			}
			if(count > 0){
				deleteIds(destinationConnection, replicationPO, deletionList);
			}
		}finally{
			stmt.close();
		}
	}	
	
	/**
	 * deletionList is a comma-separated run of integer keys built by processDeletions.
	 */
	private void deleteIds(Connection destinationConnection,PersistenceObject replicationPO, String deletionList) throws SQLException {
		String deleteSql = "DELETE FROM " + replicationPO.getTableName() + " WHERE "	+ replicationPO.getPrimaryKeyColumnName() + " in (" + deletionList + ")";
		Statement stmt1 = destinationConnection.createStatement();
		try{
			stmt1.executeUpdate(deleteSql);
		}finally{
			stmt1.close();
		}
	}
	
	/**
	 * Returns null when the table has no rows or every updated_on is null.
	 */
	private Timestamp getLastUpdatedOn(Connection destinationConnection,
			PersistenceObject sourcePO) throws SQLException {
		Timestamp lastUpdated = null;
		Statement stmt = destinationConnection.createStatement();
		try{
			ResultSet rs1 = stmt.executeQuery("select max(updated_on) from " + sourcePO.getTableName());
			if (rs1.next()) {
				lastUpdated = rs1.getTimestamp(1);
			}
		}finally{
			stmt.close();
		}
		return lastUpdated;
	}

	/**
	 * Any property change stops piping; the event's content is not read.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		stopPiping = true;
	}

	/**
	 * Lets a caller tell a run stopped by the flag from one that finished.
	 */
	public boolean wasPipeStoppedByUser() {
		return stopPiping;
	}		
	

	/*
	 * Pulls the stock quantities for vendor articles FROM the local database and syncs
	 * them with those on the internet database.
	 * The stock quantity is the sum of the stock quantities at all sites, or at the one site
	 * set in the system options.
	 * Unless syncAllStockQtys is set, only stock levels changed since shortly before the last upload are synced.
	 */
	public static void updateStockQuantities(PersistenceManager pm,Connection conn, Connection internetConn,Timestamp lastUpload,boolean syncAllStockQtys) throws SQLException{
    int vendorArticleId;
    float qty;
		Statement stmt1;
		String vaIdList = "";
		String vaIdList1 = "";
		// the below is going to be a list of pair objects;
		ArrayList pairs = new ArrayList();
		// the below maps vendor article ids to the quantities on the internet database;
		Hashtable qtyMap = new Hashtable();
		
		// stock quantities can be restricted to a single site. 
		int stockSiteId = -1;
		// An unset value, an empty value or "*" leaves stockSiteId at -1, which sums every site.
		String siteCode = pm.getSystemOption().getValue("[ConfigurationOptions, Website, SyncStockLevelsWithSite]");
		if(siteCode == null || siteCode.equals("*") || siteCode.equals("")){
			// -1 means sync all sites.
			stockSiteId = -1;
		}else{
			stockSiteId = pm.getSite().getSiteId(siteCode);
		}
		
		String onlyLastTwoDaysChangesSQL = "";		
		// Restricts the sync to articles with a site stock row updated within 49 hours before
		// lastUpload. For example, an upload at noon covers changes since 11:00 two days earlier.
		if(!syncAllStockQtys){
			
			PersistenceCalendar gc = new PersistenceCalendar();
			gc.setTime(lastUpload);
			gc.add(Calendar.HOUR,-49);
			Timestamp date = new Timestamp(gc.getTimeInMillis());
					
			onlyLastTwoDaysChangesSQL = "and exists (select 1 from vendor_article_site vas1 where vas1.vendor_article_id = sp.vendorarticleid and vas1.updated_on >= '" + date + "')"; 
		}
		
		// The left join gives articles with no site rows a total of 0, and null quantities count
		// as 0. Inlining -1 makes the site condition true for every row.
		String sql = "select sp.vendorarticleid, cast(sum(case when vas.QUANTITY is null then 0 else vas.QUANTITY end) as FLOAT) "
		 		+ "from sp_recurse_build_tree(2,0) sp left outer join vendor_article_site vas on vas.vendor_article_id = sp.vendorarticleid "
		 		+ "and (" + stockSiteId + " = -1 or vas.site_id = " + stockSiteId + ") where sp.articletypedomainid in (1010,1016) " + onlyLastTwoDaysChangesSQL + " group by sp.vendorarticleid ";
		stmt1 = conn.createStatement();
		try{
			ResultSet rs1 = stmt1.executeQuery(sql);
	        while(rs1.next()){
	        	vendorArticleId = rs1.getInt(1);
	        	qty = rs1.getFloat(2);
	    		pairs.add(new co.obvanex.model.utils.Pair(new Integer(vendorArticleId),new Float(qty)));
	    	}
		}finally{
			stmt1.close();
		}
		
        // Articles missing on the internet database are not put into qtyMap.
        sql = "select vendor_article_id, quantity from vendor_article where vendor_article_id = ?";
        PreparedStatement pstmt1 = internetConn.prepareStatement(sql);
        try{
        	int vendorArticleId1;
	        for(int i=0;i<pairs.size();i++){
	        	vendorArticleId = ((Integer)((co.obvanex.model.utils.Pair)pairs.get(i)).get(0)).intValue();
	        	qty = ((Float)((co.obvanex.model.utils.Pair)pairs.get(i)).get(1)).floatValue();
	        	pstmt1.setInt(1,vendorArticleId);
	            ResultSet rs1 = pstmt1.executeQuery();
	            if( rs1.next() ){
		        	vendorArticleId1 = rs1.getInt(1);
		        	float quantity = rs1.getFloat(2);
		        	qtyMap.put(new Integer(vendorArticleId1),new Float(quantity));
	        	}
	        }
        }finally{
        	pstmt1.close();
        }
       
        // A missing article compares as quantity 0. An update is sent only when the local total
        // differs from the internet quantity.
        sql = "update vendor_article set quantity = ? where vendor_article_id = ? ";
        pstmt1 = internetConn.prepareStatement(sql);
        try{
	        for(int i=0;i<pairs.size();i++){
	        	vendorArticleId = ((Integer)((co.obvanex.model.utils.Pair)pairs.get(i)).get(0)).intValue();
	        	float masterQuantity = ((Float)((co.obvanex.model.utils.Pair)pairs.get(i)).get(1)).floatValue();
	        	float quantity = 0;
	        	if(qtyMap.containsKey(new Integer(vendorArticleId))){
	        		quantity = ((Float)qtyMap.get(new Integer(vendorArticleId))).floatValue();
	        	}
	        	if(masterQuantity != quantity){
		            pstmt1.setFloat(1,masterQuantity);
		            pstmt1.setInt(2,vendorArticleId);
		            pstmt1.executeUpdate();
	        	}
	        }
        }finally{
        	pstmt1.close();
        }				
	}
	
	public static void updateOsStockQuantities(PersistenceManager pm,Connection conn, Connection internetConn,Timestamp lastUpload) throws SQLException{
    int vendorArticleId;
    float qty;
        
		Statement stmt1;
		Timestamp date;
		String sql = "";
		String sql2 = "";
		String sql6 = "";
		String vaIdList = "";
		
		Hashtable qtys = new Hashtable();
		Hashtable attribs = new Hashtable();
		
	// Keys products that more than one gc_control row maps to, each by a master id from its group.
	// The loop below uses these keys to spot linked articles.
	String attribsSQL 		= "select gcc.master_primary_key_id, p.products_id  from gc_control gcc, products p where gcc.table_name = 'products' and p.products_id = gcc.primary_key_id group by p.products_id having count(*) > 1 ";
	stmt1 = internetConn.createStatement();
	try{
		ResultSet rs1 = stmt1.executeQuery(attribsSQL);
	while(rs1.next()){
		attribs.put(new Integer(rs1.getInt(1)),new Integer(rs1.getInt(2)));
	}
	}finally{
		stmt1.close();
	}

	Statement stmt = conn.createStatement();
	try{
		PersistenceCalendar gc = new PersistenceCalendar();
		gc.setTime(lastUpload);
		// Uses a 25-hour window before lastUpload and covers only articles of vendor 1.
		gc.add(Calendar.HOUR,-25);
		date = new Timestamp(gc.getTimeInMillis());
		
		pm.getDefaultSiteId();
		
		sql = "select va.vendor_article_id, sum(case when vas.quantity is null then 0 else vas.quantity end) from vendor_article va left outer join vendor_article_site vas on vas.vendor_article_id = va.vendor_article_id " + 
		"where va.vendor_id = 1\tand exists (select 1 from vendor_article_site vas1 where vas1.vendor_article_id = va.vendor_article_id and vas1.updated_on >= '" + date + "') " + 
		"GROUP BY va." + "vendor_article_id";
		
		ResultSet rs = stmt.executeQuery(sql);
        while(rs.next()){
        	vendorArticleId = rs.getInt(1);
        	qty = rs.getFloat(2);
        	
        	// For a linked article, qty is replaced by the first row of the per-article sums over
        	// all master ids linked to the same product. It is that one article's sum, not a total
        	// across the group.
        	if(attribs.containsKey(new Integer(vendorArticleId))){
        		String pids = "";
        		sql6 = "select gcc.master_primary_key_id  from gc_control gcc  where gcc.table_name = 'products'  and gcc.primary_key_id = " + attribs.get(new Integer(vendorArticleId));
				
        		Statement stmt5 = null;
        		try{
	        		stmt5 = internetConn.createStatement();
	        		ResultSet rs8 = stmt5.executeQuery(sql6);
	    			while(rs8.next()){
	    	       		if(!pids.equals("")){
	    	       			pids += ",";
	    	       		}
	    	       		pids += rs8.getInt(1);
	    				
	    			}
	    			stmt5.close();
	    			
	    			stmt5 = conn.createStatement();
	    	        sql6 = "select va.vendor_article_id, sum(case when vas.quantity is null then 0 else vas.quantity end) from vendor_article va left outer join vendor_article_site vas on vas.vendor_article_id = va.vendor_article_id " + 
	    	           "where va.vendor_id = 1 and va.vendor_article_id in (" + pids + ") GROUP BY va." + "vendor_article_id";
	    			rs8 = stmt5.executeQuery(sql6);
	    			
		    		if(rs8.next()){
		    			qty = rs8.getFloat(2);
		    		}
		    			
        		}finally{
        			stmt5.close();
        		}
        	}
			
        	qtys.put(new Integer(vendorArticleId),new BigDecimal(qty));
    		if(!vaIdList.equals("")){
    			vaIdList += ",";
    		}
    		vaIdList += vendorArticleId;
    	}
	}finally{
		stmt.close();
	}

	// When no article changed, the internet database is not queried.
	if(vaIdList.equals("")) return;
    // Each changed master id is matched to its products rows. products_quantity is rewritten only
    // where it differs from the local total.
    sql = "select gcc.master_primary_key_id, gcc.primary_key_id, gcc.primary_key_id1, p.products_quantity from gc_control gcc, products p where gcc.table_name = 'products' and p.products_id = gcc.primary_key_id and gcc.master_primary_key_id in (" +
		vaIdList + ")";
    
	int masterVendorArticleId;
	int productsId;

	stmt1 = internetConn.createStatement();
	try{
		ResultSet rs1 = stmt1.executeQuery(sql);
	while(rs1.next()){
		masterVendorArticleId = rs1.getInt(1);
	    productsId = rs1.getInt(2);
		
	    Statement stmt2;
	    float quantity = rs1.getFloat(4);
		
	    // qtys has an entry for every id in vaIdList, so this lookup finds a value for each row
	    // returned.
	    float masterQuantity = ((BigDecimal)qtys.get(new Integer(masterVendorArticleId))).floatValue();
	    if(masterQuantity != quantity){
			sql2 = "update products set products_quantity = " + masterQuantity  + " where products_id = " + productsId;
			stmt2 = internetConn.createStatement();
			try{
				stmt2.executeUpdate(sql2);
			}finally{
				stmt2.close();
			}
	    }
    }
	
	}finally{
		stmt1.close();
	}
	}

	/**
	 * Collects order tracking rows updated within 25 hours before lastUpload, excluding those
	 * created by 'import'. It then pushes the mapped status to the matching orders on the internet
	 * database.
	 */
	public static void updateOsOrderTracking(PersistenceManager pm,Connection conn, Connection internetConn,Timestamp lastUpload) throws SQLException{
	Timestamp date;
	String sql = "";
	String sql2 = "";
	String sql3 = "";
	String transIdList = "";
	
	Hashtable transTrackingType = new Hashtable();		

	Statement stmt1;

	Statement stmt = conn.createStatement();
	try{
	PersistenceCalendar gc = new PersistenceCalendar();
	gc.setTime(lastUpload);
	gc.add(Calendar.HOUR,-25);
	date = new Timestamp(gc.getTimeInMillis());
	
	// Rows are ordered by updated_on, so the map keeps each transaction's latest tracking type.
	// For example, transaction 7 with types A and then B keeps B.
	sql = "select ot.transaction_id, ot.order_tracking_type_domain_id from order_tracking ot " + 
		"WHERE ot.updated_on >= '" + date + "' and ot.created_by <> 'import' order by ot.updated_on";
	
	ResultSet rs = stmt.executeQuery(sql);
	while(rs.next()){
    	int transactionId = rs.getInt(1);
    	int trackingType = rs.getInt(2);
    	transTrackingType.put(new Integer(transactionId),new Integer(trackingType));
		if(!transIdList.equals("")){
			transIdList += ",";
		}
		transIdList += transactionId;
	}
	}finally{
		stmt.close();
	}
	if(transIdList.equals("")) return;
	
	sql = "select gcc.master_primary_key_id, gcc.primary_key_id, gcc.primary_key_id1, o.orders_status from gc_control gcc, orders o where gcc.table_name = 'orders' and o.orders_id = gcc.primary_key_id and gcc.master_primary_key_id in (" +
	transIdList + ")";
	
	int masterTransId;
	int ordersId;
	
	stmt1 = internetConn.createStatement();
	try{
		ResultSet rs1 = stmt1.executeQuery(sql);
		while(rs1.next()){
			masterTransId = rs1.getInt(1);
		    ordersId = rs1.getInt(2);
		    int orderStatus = rs1.getInt(4);
		    
		    int masterStatus = ((Integer)transTrackingType.get(new Integer(masterTransId))).intValue();
		    // A result of 0 means there is no mapping, and the order is left as it is.
		    int osEquivStatus = getOsEquiv(masterStatus); 
		    
		    if(osEquivStatus != 0 && osEquivStatus != orderStatus){
		    
				// A changed status also adds a history row with customer_notified 0 and the
				// comment 'GC'.
				sql2 = "update orders set orders_status = " + osEquivStatus  + " where orders_id = " + ordersId;				
				sql3 = "insert into orders_status_history (orders_id, orders_status_id, date_added, customer_notified, comments) values (" + ordersId + "," + osEquivStatus + ", now(), 0, 'GC')";
			    
			    Statement stmt2;			    
			    stmt2 = internetConn.createStatement();
			    try{
			    	stmt2.executeUpdate(sql2);
			    	stmt2.executeUpdate(sql3);
			    }finally{
			    	stmt2.close();
			    }
		    }
		    
	    }
	}finally{
		stmt1.close();
	}	
	}

	/**
	 * Maps exactly four tracking types to order status ids; any other input gives 0.
	 */
	private static int getOsEquiv(int masterStatus) {
		if(masterStatus == 100140) return 2;
		if(masterStatus == 100145) return 3;
		if(masterStatus == 100150) return 4;
		if(masterStatus == 100160) return 14;
		
		return 0;
	}

	/**
	 * Public and non-final, so a subclass can change how many trailing control columns pipeRows
	 * and addNewOrChangedSlaveRecordsToMasterDB fill in.
	 */
	public int getNumTimestampControlFields(){
		return numTimestampControlFields;
	}
	
	/**
	 * Starts with an empty cache. Later pipeRows calls reuse their key-lookup statement until
	 * deactivateStatementCache is called.
	 */
	public void activateStatementCache(){
		statementCacheActivated = true;
		prepStmtCache.clear();
	}
	
	/**
	 * Must be called after cached piping, because pipeRows leaves cached statements open. Close
	 * errors are printed and the remaining statements are still closed.
	 */
	public void deactivateStatementCache(){
		statementCacheActivated = false;
		Object key;
		Iterator iter = prepStmtCache.keySet().iterator();
		while(iter.hasNext()){
			key = iter.next();
			if(key != null){
				try{
					((PreparedStatement)prepStmtCache.get(key)).close();
				}catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		prepStmtCache.clear();		
	}
	
	/**
	 * The key is the connection's hashCode followed by the SQL text, such as "12345SELECT ...".
	 * When a new statement arrives and more than 20 entries exist, the first key in the HashMap's
	 * unordered key set is removed and closed, so the cache holds at most 21.
	 */
	private PreparedStatement getPreparedStatementFromCache(Connection conn,String sql) throws SQLException{
		if(!statementCacheActivated){
			return conn.prepareStatement(sql);
		}
		PreparedStatement prepStmt = null;
		if(prepStmtCache.containsKey(conn.hashCode() + sql)){
			prepStmt = (PreparedStatement)prepStmtCache.get(conn.hashCode() + sql);
		}else{
			prepStmt = conn.prepareStatement(sql);
			if(prepStmtCache.size() > 20){
				((PreparedStatement)prepStmtCache.remove(prepStmtCache.keySet().toArray()[0])).close();
			}
			prepStmtCache.put(conn.hashCode() + sql,prepStmt);
		}
		return prepStmt;
	}
	
	/**
	 * Opens, appends to and closes the file on every call. A lone "\n" writes a blank line with no
	 * timestamp. Write errors are logged and not thrown.
	 */
	public static void writeToDownloadLog( String text ){
		String newLine = "\n";
		FileOutputStream fo = null;
		try{
			fo = new FileOutputStream(LOG_FILE, true);
			if(text.equals("\n")){
				fo.write(newLine.getBytes());
			}else{
				fo.write((SDF.format(PersistenceManager.getTime()) + "  " + text + newLine).getBytes());
			}
			fo.flush();
		} catch (IOException e) {
			ExceptionManager.writeToErrorLog(e);
		}finally{
			if(fo != null){
				try {
					fo.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}	
}
