/*
 * Copies table rows between database connections and keeps a web shop schema in step with a master
 * database. replicateChanges reads the column list from the source's RDB$ system tables, removes
 * deleted ids from the destination, then re-selects changed rows and writes them to the
 * destination as REPLACE INTO statements. Rows without binary values are batched and each batch is
 * committed. addNewOrChangedSlaveRecordsToMasterDB runs the other way, inserting or updating one
 * row at a time and stamping each source row with its master id. The static methods run SQL
 * scripts with a small conditional syntax, sync stock quantities and order statuses, and append to
 * a download log, while a property change event sets a flag that the row loops check.
 */
package co.obvanex.model.website.utils;

import co.obvanex.interconnect.Downloader;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.ProgressBar;
import co.obvanex.model.utils.ProgressBarOutput;
import co.obvanex.model.utils.helpers.ImageHelper;
import co.obvanex.persistence.ListClassClsfn;
import co.obvanex.persistence.OrderTracking;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.PersistenceObject;
import co.obvanex.persistence.Site;
import co.obvanex.persistence.utils.PersistenceCalendar;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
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
import java.util.Date;
import java.util.EventListener;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Receives stop requests as property change events through propertyChange. Instance state is the
 * stop flag, the optional prepared-statement cache and the count of trailing control columns, so a
 * stop event affects every pipe this instance runs after it.
 */
public class DataPipe implements PropertyChangeListener {

  /**
   * Relative path, so the log is appended in the process's working directory.
   */
  private static final String LOG_FILE = "download.log";
  /**
   * Pattern for the time that prefixes each download log line: day/month/year, then 24-hour time
   * with seconds.
   */
  private   final static SimpleDateFormat SDF = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
  
  /**
   * Returned by processSQL for an [if] or [if not] test whose condition held.
   */
  public static final int QUERY_PASSED = 100;
  /**
   * Returned when a test's condition did not hold; executeSQLStatements then skips the following
   * statement if it starts with [then].
   */
  public static final int QUERY_FAILED = 101;
  private static final boolean COMMIT_WEB_DOWNLOAD_EVERY_ROW = true;
  
  int tmp_counter = 0;
  /**
   * Number of trailing columns in each table that the pipes overwrite instead of copying: with 3,
   * the last column gets 'datapipe' and the two before it get the update timestamp. Read through
   * getNumTimestampControlFields.
   */
  int numTimestampControlFields = 3;
  /**
   * Set by propertyChange; the row loops check it after each single-row write and return early.
   * Nothing in this class resets it.
   */
  boolean stopPiping = false;
  /**
   * When true, pipeRows fetches its per-id select from prepStmtCache and leaves it open instead of
   * closing it.
   */
  boolean statementCacheActivated = false;
  /**
   * Maps the connection's hash code plus the SQL text to an open PreparedStatement; filled by
   * getPreparedStatementFromCache, emptied by activateStatementCache and deactivateStatementCache.
   */
  HashMap prepStmtCache = new HashMap();
  protected int localStoreId = 0;
  int count1 = 0;

  
  /**
   * Kept separate from getDestinationColumns so each side can be overridden on its own;
   * replicateChanges, pipeRows and pipeRows_new read the source list through this method.
   */
  public Vector getSourceColumns(String tablename, Connection conn) throws SQLException{
    return getColumns(tablename, conn);

  }
  
  
  /**
   * Used by addNewOrChangedSlaveRecordsToMasterDB, where the order of this list fixes both the
   * select list and the placeholder order of the INSERT or UPDATE.
   */
  public Vector getDestinationColumns(String tablename, Connection conn) throws SQLException{
    return getColumns(tablename, conn);

  }
  
  
  /**
   * Empty hook called after each committed batch, each single-row write and each deletion batch;
   * overriding it gives a subclass a progress signal.
   */
  public void incrementInactivityTimestamp(){
    
  }
  
  
  /**
   * Returns the lower-cased column names of a table in field-position order. The table name is
   * upper-cased and trimmed first, so "customer " matches CUSTOMER. An unknown table gives an
   * empty Vector. Callers rely on this order: the first entry is used as the key column and the
   * last three as control fields.
   */
  public static Vector getColumns(String tablename, Connection conn) throws SQLException{

    Vector columnList = new Vector();
    //read the column names from the system tables rather than selecting from the table itself,
    //since table names sometimes collide with index, function and other keywords
    String sql = "SELECT RDB$FIELD_NAME FROM RDB$RELATION_FIELDS WHERE RDB$RELATION_NAME = '" + tablename.toUpperCase().trim() + "' ORDER BY RDB$FIELD_POSITION";
    Statement stmt = conn.createStatement ();
    try {
      ResultSet rs = stmt.executeQuery(sql);
      while(rs.next()){
        // System-table names come back padded with spaces, hence the trim before lower-casing.
        columnList.add(rs.getString(1).trim().toLowerCase());
      }
      rs.close();
      return columnList;
    } finally {
      // Closing the statement also closes the result set if executeQuery or next throws before
      // rs.close is reached.
      stmt.close();
    }
  }
  
  /**
   * Instance shortcut that reads a script file with verbose logging off.
   */
  public void executeSQLStatements(Connection conn, String fileName) throws IOException, SQLException{
    executeSQLStatements(conn, fileName, false);
  }
  

  /**
   * Opens the named file as a reader; the statements run with COMMIT and DROP TABLE lines filtered
   * out.
   */
  public static void executeSQLStatements(Connection conn, String fileName, boolean verbose) throws IOException, SQLException{
    BufferedReader in = new BufferedReader(new FileReader(fileName));
    try {
      executeSQLStatements(conn, in, verbose);
    } finally {
      in.close();
    }
  }
  

  /**
   * Same as the String variant but takes a File.
   */
  public static void executeSQLStatements(Connection conn, File file, boolean verbose) throws IOException, SQLException{
    BufferedReader in = new BufferedReader(new FileReader(file));
    try {
      executeSQLStatements(conn, in, verbose);
    } finally {
      in.close();
    }
  }
  
  

  /**
   * Runs a script from an open reader with logging off and COMMIT and DROP TABLE lines filtered
   * out.
   */
  public static void executeSQLStatements(Connection conn, BufferedReader in) throws IOException, SQLException {
    executeSQLStatements(conn, in, false);
  }
  
    
  /**
   * Only the four-argument form can let COMMIT and DROP TABLE lines through; this one always
   * filters them.
   */
  public static void executeSQLStatements(Connection conn, BufferedReader in, boolean verbose) throws IOException, SQLException {
    executeSQLStatements(conn, in, verbose, false);
  }
  
    
  /**
   * Reads a script line by line and runs each complete statement through processSQL. Lines are
   * appended with no separator, so a statement spread over lines needs spaces at line ends, and
   * text after the first semicolon on a line is dropped. A line starting with CREATE PROCEDURE or
   * ALTER PROCEDURE switches to collecting later lines, joined by " \n", until end of input; a
   * line starting with CREATE TRIGGER runs as soon as it is read, without looking for a semicolon.
   * The reader is closed here, even when it came from the caller.
   */
  public static void executeSQLStatements(Connection conn, BufferedReader in, boolean verbose, boolean allowCommitsAndDropsInScript) throws IOException, SQLException{
    if(verbose){
      ExceptionManager.writeToErrorLog("  start  executeSQLStatements");
    }
    String terminator = ";"; //define end of statement
    StringBuffer sqlStatement = new StringBuffer();
    String str;
    // Set when the previous statement was a failed [if] or [if not] test; processSQL then skips a
    // statement starting with [then].
    boolean ignoreNextStatement = false;
    
    
    terminator = ";";

    try {
    while((str = in.readLine()) != null){
      if(str.trim().toUpperCase().startsWith("CREATE PROCEDURE")){
        // "n/a" means no line ends the statement; the collected body is run after the last line is
        // read.
        terminator = "n/a";
      }
      if(str.trim().toUpperCase().startsWith("ALTER PROCEDURE")){
        terminator = "n/a";
      }
      if(str.trim().toUpperCase().startsWith("CREATE TRIGGER")){
        // "none" means the current line completes the statement exactly as written, semicolons
        // included.
        terminator = "none";
      }
      
      
      // Skips lines starting with # or --, blank lines, and any line containing DROP TABLE or
      // COMMIT anywhere in it, ignoring case, unless allowCommitsAndDropsInScript is set. The
      // comment prefixes are tested on the untrimmed line, so an indented -- line is kept.
      if(str.startsWith("#") == false && str.startsWith("--") == false && str.trim().equals("") == false
          && ((str.toUpperCase().indexOf("DROP TABLE") == -1 && str.toUpperCase().indexOf("COMMIT") == -1) || allowCommitsAndDropsInScript)
        ){
        // A statement ends here when the terminator is "none" or the line contains a semicolon;
        // while a procedure is being collected ("n/a") no line ends it.
        if(terminator.equals("n/a") == false && (terminator.equals("none") || str.indexOf(terminator) > -1)){
          if(terminator.equals("none") == false){
            // Keeps only the text before the first semicolon; for "UPDATE t SET a=1; -- note" the
            // part sent is "UPDATE t SET a=1".
            str = str.substring(0, str.indexOf(terminator));
          }
          sqlStatement.append(str);
          if(verbose){ ExceptionManager.writeToErrorLog("    sqlStatement: " + sqlStatement);}
          int retVal = processSQL(conn, sqlStatement, verbose, ignoreNextStatement); // string terminator not included
          if(verbose){ ExceptionManager.writeToErrorLog("         retVal: " + retVal);}
          
          // Only QUERY_FAILED arms the skip; a skipped [then] returns 0 and disarms it, so a
          // failed test governs just the next statement.
          if(retVal == QUERY_FAILED){
            ignoreNextStatement = true;
          } else {
            ignoreNextStatement = false;
          }

          // Back to semicolon mode, so a trigger or procedure setting does not carry into the next
          // statement.
          terminator = ";";
          sqlStatement = new StringBuffer();
        } else {
          sqlStatement.append(str);
          if(terminator.equals("n/a")){
            // Procedure bodies keep their line breaks instead of being joined directly like other
            // statements.
            sqlStatement.append(" \n");
          }
        }
      }
    }


    //procedures have no terminator, so process what is left once the file has been read
    if(terminator.equals("n/a")){
      if(verbose){ ExceptionManager.writeToErrorLog("    sqlStatement: " + sqlStatement);}
      // The result is only logged here, since no statement follows.
      int retValue = processSQL(conn, sqlStatement, verbose, ignoreNextStatement); // string terminator not included
      if(verbose){ ExceptionManager.writeToErrorLog("    retValue: " + retValue);}
    }

    
    } finally {
      // Also closes a reader passed in by a wrapper that closes it again in its own finally;
      // closing a BufferedReader twice has no further effect.
      in.close();
    }
    if(verbose){
      ExceptionManager.writeToErrorLog("  end  executeSQLStatements");
    }
  }
  
  /**
   * Runs one statement with no logging and no pending skip, discarding the result code.
   */
  public static void processSQL(Connection connection, StringBuffer sqlStatement) throws SQLException {
    processSQL(connection, sqlStatement, false, false);
  }
  
  
  /**
   * Runs one script statement and returns an update count, 0 for a plain select or a commit, or
   * QUERY_PASSED or QUERY_FAILED for a test. Prefixes are checked in the order [if], [if not],
   * [then], and each strip also drops the one character after the marker, so "[if] select 1 from
   * t" becomes "select 1 from t". A [then] statement returns 0 without running when
   * igNoreThisStatement is set.
   */
  public static int processSQL(Connection connection, StringBuffer sqlStatement, boolean verbose, boolean igNoreThisStatement) throws SQLException {
    int retVal = 0;
    
    //check query preamble, skipping the marker and the character after it
    String sql = sqlStatement.toString();
    int query = 0;
    if(sql.startsWith("[if]")){
      query = 1;
      sql = sql.substring("[if]".length() + 1);
    }
    if(sql.startsWith("[if not]")){
      query = 2;
      sql = sql.substring("[if not]".length() + 1);
    }
    if(sql.startsWith("[then]")){
      if(igNoreThisStatement){
        return retVal;
      } else {
        sql = sql.substring("[then]".length() + 1);
      }
    }

    // Tests the whole original text, prefix included, so any statement containing "commit"
    // anywhere, even inside a name, becomes a commit of the connection instead of being executed.
    if(sqlStatement.toString().toLowerCase().indexOf("commit") > -1){
      connection.commit();
      if(verbose){ System.out.println("commit!"); }
    } else {
      Statement statement = null;
      if(connection != null) {
        statement = connection.createStatement();
      }
      try {
        if(verbose){ System.out.println(sql + ""); }
        
        if(query == 0){
          //see if value is an insert or update
          if(sql.trim().toLowerCase().startsWith("select")){
            ResultSet rs = statement.executeQuery(sql);
            while(rs.next()){
              //just loop through to ensure that the query is performed
            }
          } else {
            retVal = statement.executeUpdate(sql);
          }
        } else {
          ResultSet rs = statement.executeQuery(sql);
          // Only the presence of a first row counts: [if] passes when a row exists, [if not]
          // passes when none does. For "[if not] select 1 from t where x=1" with one matching row
          // the result is QUERY_FAILED.
          if(rs.next()){
            //something found
            if(query == 1){
              retVal = QUERY_PASSED;
            }
            if(query == 2){
              retVal = QUERY_FAILED;
            }
          } else {
            //nothing found
            if(query == 1){
              retVal = QUERY_FAILED;
            }
            if(query == 2){
              retVal = QUERY_PASSED;
            }
          }
        }
      }finally {
        if(statement != null) statement.close();
      }
    } 
    return retVal;
  }
  
  
  /**
   * Replicates changes since the destination's last update, with no extra clauses, forced upload
   * off and debug off.
   */
  public void replicateChanges(Connection sourceConnection, PersistenceObject replicationPO, Connection destinationConnection, Timestamp updateTimestamp) throws SQLException {
    replicateChanges(sourceConnection, replicationPO, destinationConnection, updateTimestamp, "", "", false);
  }
  
  /**
   * Adds extra FROM and WHERE text, with forced upload and debug off.
   */
  public void replicateChanges(Connection sourceConnection, PersistenceObject replicationPO, Connection destinationConnection, Timestamp updateTimestamp, String extraFromClause, String extraWhereClause) throws SQLException {
    replicateChanges(sourceConnection, replicationPO, destinationConnection, updateTimestamp, extraFromClause, extraWhereClause, false, false);
  }
  
    
  /**
   * Adds the forced-upload switch, with debug off.
   */
  public void replicateChanges(Connection sourceConnection, PersistenceObject replicationPO, Connection destinationConnection, Timestamp updateTimestamp, String extraFromClause, String extraWhereClause, boolean forceUploadEveything) throws SQLException {
    replicateChanges(sourceConnection, replicationPO, destinationConnection, updateTimestamp, extraFromClause, extraWhereClause, forceUploadEveything, false);
  }
  
  
  /**
   * Copies rows changed in the source since a cut-off date into the destination. The cut-off is 1
   * February 1980 when forceUploadEveything is set; otherwise it is the destination's latest
   * updated_on, replaced by Downloader's forced override date when one is returned. Deletions
   * since the cut-off are applied first, then changed rows are piped with updateTimestamp written
   * into the control columns. extraFromClause and extraWhereClause are pasted into the select as
   * given, so a WHERE addition must begin with its own AND.
   */
  public void replicateChanges(Connection sourceConnection, PersistenceObject replicationPO, Connection destinationConnection, Timestamp updateTimestamp, String extraFromClause, String extraWhereClause, boolean forceUploadEveything, boolean debug) throws SQLException {
    

    Vector sourceColumns = new Vector();
    Vector columns = getSourceColumns(replicationPO.getTableName(), sourceConnection);

    for(int i = 0; i < columns.size(); i++){
      // Entries equal to CURRENT_TIMESTAMP, 0, null or 'null' are kept as bare expressions instead
      // of getting the z1 alias, so such a list entry is selected as a constant.
      if((columns.get(i) + "").trim().equalsIgnoreCase("CURRENT_TIMESTAMP") 
      || (columns.get(i) + "").trim().equalsIgnoreCase("0")
      || (columns.get(i) + "").trim().equalsIgnoreCase("null")
      || (columns.get(i) + "").trim().equalsIgnoreCase("'null'")
      ){
        sourceColumns.add(columns.get(i) + "");
      } else {
        sourceColumns.add("z1." + columns.get(i));
      }
    }
    
    
    // Vector.toString renders "[a, b]"; cutting the first and last characters leaves "a, b" for
    // the select list.
    String columnList = sourceColumns.toString().substring(1, sourceColumns.toString().length() - 1);
    // The single ? is bound to lastUpdated by pipeRows, and only column 1 of this select is read
    // there; the full row is re-selected by that id.
    String defaultSql = "select " + columnList
    + " from " + replicationPO.getTableName() + " z1 "
    + extraFromClause
    + " where z1.updated_on > ? " + extraWhereClause;

    
    if(debug){
      // Audit logging applies only to the customer, address classification and address objects of
      // the persistence manager.
      if(replicationPO == replicationPO.getPersistenceManager().getCustomer()
        || replicationPO == replicationPO.getPersistenceManager().getAddressClsfn()
        || replicationPO == replicationPO.getPersistenceManager().getAddress()
      ){
        ExceptionManager.writeToErrorLog("DS:AUDIT: date from: " + new Date(updateTimestamp.getTime()));
        ExceptionManager.writeToErrorLog("DS:AUDIT: sql1: " + defaultSql);
        ExceptionManager.writeToErrorLog("DS:AUDIT: forceUploadEveything: " + forceUploadEveything);
      }
    }

    //Checks for records imported to master db at any site since the last update in the destination db for the subject PO. 
    Timestamp lastUpdated = new Timestamp((new GregorianCalendar(1980, 1, 1)).getTimeInMillis());
    
    if(forceUploadEveything == false){
      lastUpdated = getLastUpdated(destinationConnection, replicationPO);
    
      //check for a forced override date, which replaces the last updated date when present
      Timestamp forceWebSyncUploadFromDate = null;
      try {
        // An IOException while reading the override is logged and treated as no override.
        forceWebSyncUploadFromDate = Downloader.getForcedOverrideDate();
      } catch (IOException e) { // no file found
        ExceptionManager.writeToErrorLog(e);
        forceWebSyncUploadFromDate = null;
      }

        if(forceWebSyncUploadFromDate != null){
          lastUpdated = forceWebSyncUploadFromDate;
          ExceptionManager.writeToErrorLog("   Using date: " + new java.util.Date(lastUpdated.getTime()));
        }
    }
    
    
    //deal with deletions
    processDeletions(sourceConnection, replicationPO, destinationConnection, lastUpdated);

    System.out.println("forceUploadEveything: " + forceUploadEveything);
    System.out.println("lastUpdated: " + lastUpdated);
    System.out.println("defaultSql: " + defaultSql);
    
    // ListClassClsfn tables go through the chunked IN-list reader, all others through the
    // one-id-at-a-time reader; pipeRows logs its errors and returns normally, while pipeRows_new
    // passes them to the caller.
    if(replicationPO instanceof ListClassClsfn){
      pipeRows_new(sourceConnection, replicationPO, destinationConnection, updateTimestamp, defaultSql, lastUpdated, null);
    } else {
      pipeRows(sourceConnection, replicationPO, destinationConnection, updateTimestamp, defaultSql, lastUpdated, null);
    }

  }
  
  /**
   * No extra clauses and no listener.
   */
  public int addNewOrChangedSlaveRecordsToMasterDB(Connection sourceConnection, PersistenceObject replicationPO, Connection destinationConnection, Timestamp updateTimestamp, boolean isVersion5) throws Exception {
    return addNewOrChangedSlaveRecordsToMasterDB(sourceConnection, replicationPO, destinationConnection, updateTimestamp, "", "", null, isVersion5);
  }
  
    
  /**
   * No extra clauses; the listener can veto each row.
   */
  public int addNewOrChangedSlaveRecordsToMasterDB(Connection sourceConnection, PersistenceObject replicationPO, Connection destinationConnection, Timestamp updateTimestamp, DataDownloadListener listener, boolean isVersion5) throws Exception {
    return addNewOrChangedSlaveRecordsToMasterDB(sourceConnection, replicationPO, destinationConnection, updateTimestamp, "", "", listener, isVersion5);
  }
  
    
  /**
   * Pushes source rows that have no master id yet, or were updated after they were last sent, one
   * row per destination statement. A row with master_<key> above 0 becomes an UPDATE of that
   * master row; otherwise a new key is drawn from the destination's ID generator and the row is
   * INSERTed. After each write the source row gets the master id and updateTimestamp, and both
   * connections commit, source first. A failure rolls both back, is logged and rethrown. Returns
   * the number of source rows read, rows the listener vetoed included.
   */
  public int addNewOrChangedSlaveRecordsToMasterDB(Connection sourceConnection, PersistenceObject replicationPO, Connection destinationConnection, Timestamp updateTimestamp, String extraFromClause, String extraWhereClause, DataDownloadListener listener, boolean isVersion5) throws Exception {

    // The destination's column order drives both the select list and the placeholder order, so the
    // source table needs the same columns plus master_<first column> and master_created_on.
    Vector columns = getDestinationColumns(replicationPO.getTableName(), destinationConnection);
    int recordsChanged = 0;

    String columnList = "";
    String insertColumnList = "";
    for(int i = 0; i < columns.size(); i ++){
      if(columnList.equals("") == false){columnList = columnList + ",";}
      columnList = columnList + "z1." + columns.get(i);
      if(insertColumnList.equals("") == false){insertColumnList = insertColumnList + ",";}
      insertColumnList = insertColumnList + columns.get(i);
    }
    
    String sourceSql = "";
    
    
    // The two select forms differ only in the null test on master_created_on.
    if(isVersion5){
      sourceSql = "select " + columnList 
      + ", z1.master_" + columns.get(0)
      + ", z1.master_created_on"
      + " from " + replicationPO.getTableName() + " z1 "
      + extraFromClause
      + " where (z1.master_created_on is null or z1.updated_on > z1.master_created_on) " + extraWhereClause;
    } else {
      sourceSql = "select " + columnList 
        + ", z1.master_" + columns.get(0)
        + ", z1.master_created_on"
        + " from " + replicationPO.getTableName() + " z1 "
        + extraFromClause
        + " where (z1.master_created_on = null or z1.updated_on > z1.master_created_on) " + extraWhereClause;
    }



    Statement stmt = sourceConnection.createStatement();
    try {
      ResultSet rs1 = stmt.executeQuery(sourceSql);

      while(rs1.next()){
        recordsChanged ++;
        String sql = "";
        String sourceSQL = "";
        String debugSql = "";
        
        Hashtable values = new Hashtable();
        Vector binaries = new Vector();
        
        // The select is laid out as the table's columns, then master_<first column> at position
        // size+1 and master_created_on at size+2.
        int sourceId = rs1.getInt(1);
        int masterId = rs1.getInt(columns.size() + 1);
        // For n columns this reads column n-2, the first of the three control columns; with 10
        // columns it reads column 8.
        Timestamp updatedOn = rs1.getTimestamp(columns.size() - 2);
        // For order_tracking the row's own updated_on replaces updateTimestamp, and the replaced
        // value carries into every later row of this call.
        if(replicationPO.getTableName().equalsIgnoreCase("order_tracking")) {
          updateTimestamp = updatedOn;
        }
        String where = null;
        
        // A positive master id means the row was sent before and is updated in place; 0, which is
        // also what getInt gives for a null, means it is new.
        if(masterId > 0){
          where = " where " + columns.get(0) + " = " + masterId;
          sql = "UPDATE " + replicationPO.getTableName() + " SET ";
        } else {
          sql = "INSERT INTO " + replicationPO.getTableName() + " (" + insertColumnList + ") VALUES (";
          // This first placeholder is for the key column, which the loop below starts after; an
          // UPDATE does not set the key but matches it in the WHERE clause.
          sql = sql + "?, ";
        }
          debugSql = sql;
          //start is element 2 as we already added the first element above
          for(int i = 2; i <= columns.size(); i ++){
            if(i > 2){sql = sql + ",";}
            if(i > 2){debugSql = debugSql + ",";}
            if(where != null) {sql = sql + columns.get(i - 1) + "=";}
            if(where != null) {debugSql = debugSql + columns.get(i - 1) + "=";}
            sql = sql + "?";
            if(i <= columns.size() - getNumTimestampControlFields()){
              try {
                // Columns whose name contains "password" are read as raw bytes and queued in
                // binaries in column order, to be bound with setBytes later; null values are not
                // queued.
                if((columns.get(i - 1) + "").toLowerCase().indexOf("password") > -1){//note account_master has a password field which is in fact a blob
                  if(rs1.getBytes(i) != null){
                    binaries.add(rs1.getBytes(i));
                  }
                } else {
                  // Null values are left out of the Hashtable, which cannot hold nulls, and are
                  // bound as SQL NULL later.
                  if(rs1.getObject(i) != null){
                    values.put(columns.get(i - 1), rs1.getObject(i));
                  }
                }
                debugSql = debugSql + rs1.getObject(i);
              } catch(SQLException sqle){
                // A zero date that the driver cannot convert is skipped, which leaves that column
                // NULL; any other SQL error ends the whole call.
                if(sqle != null && sqle.getMessage() != null
                  && sqle.getMessage().startsWith("Cannot convert value '0000-00-00 00:00:00'")
                  ){
                  //zero timestamps are skipped
                } else {
                  throw sqle;
                }
              }
            } else if(i <= columns.size() - 1) {
              values.put(columns.get(i - 1), updateTimestamp);
              debugSql = debugSql + "'" + updateTimestamp + "'";
            } else {
              values.put(columns.get(i - 1), "datapipe");
              debugSql = debugSql + "'datapipe'";
            }
          }
          
          if(where == null){
            sql = sql + ")";
            debugSql = debugSql + ")";
          } else {
            sql = sql + " " + where;
            debugSql = debugSql + " " + where;
          }
          
          boolean okContinue = true;
          if(listener != null){
            // The listener sees the values before a new key is added; returning false skips the
            // row without writing anything, though it still counts in the return value.
            okContinue = listener.preUpdate(sourceId, masterId, values, where == null);
          }

          
          if(okContinue == false){
            writeToDownloadLog("Dest: IGNORED AS ALL FOREIGN KEY RECORDS NOT YET DOWNLOADED : " + debugSql);
            continue;
          }

          // New rows take their key from the destination generator. The key is stored under
          // getPrimaryKeyColumnName and the binding loop reads it back under the first column's
          // name, so these two must match.
          if(masterId == 0){
            Statement stmt2 = destinationConnection.createStatement();
            try {
              String idSql = "SELECT gen_id(" + replicationPO.getIDGeneratorName() + ",1) FROM RDB$database";
              ResultSet rs = stmt2.executeQuery(idSql);
              if(rs.next()){
                values.put(replicationPO.getPrimaryKeyColumnName(), rs.getObject(1));
                masterId = rs.getInt(1);
                debugSql = debugSql + " [newid:" + masterId + "]";
              } else {
                throw new Exception("Fetch from IDGenerator failed for " + replicationPO.getIDGeneratorName());
              }
            } finally {
              stmt2.close();
            }
          }
          
          
          

          // Marks the source row as sent by setting master_created_on and updated_on to the same
          // value, which is what the selection's updated_on > master_created_on test compares.
          sourceSQL = "update " + replicationPO.getTableName() 
          + " set master_" + replicationPO.getPrimaryKeyColumnName() + " = " + masterId
          + ", master_created_on = '" + updateTimestamp + "'"
          + ", updated_on = '" + updateTimestamp+ "'"
          + " where " + replicationPO.getPrimaryKeyColumnName() + " = " + sourceId;
          
          
          System.out.println("sql: " + sql);
          System.out.println("debugsql: " + debugSql);

          PreparedStatement ps = destinationConnection.prepareStatement(sql);
          try {

            // Placeholders are numbered by index, which advances only for bound columns; on an
            // UPDATE the first column is left out because it sits in the WHERE clause.
            int index = 0;
            int binaryCnt = 0;
            
            for(int i = 0; i < columns.size(); i ++){
              // Password columns take the queued byte arrays in order; once none is left the
              // column is bound as null.
              if((columns.get(i) + "").toLowerCase().indexOf("password") > -1){//note account_master has a password field which is in fact a blob
                if(binaries.size() > 0){
                  if(binaries.size() > binaryCnt){
                    index ++;
                    ps.setBytes(index, (byte[])binaries.get(binaryCnt));
                    binaryCnt ++;
                  } else {
                    index ++;
                    ps.setBytes(index, null);
                  }
                } else {
                  index ++;
                  ps.setBytes(index, null);
                }
              } else {
                String col = columns.get(i) + "";
                Object value = values.get(col);
                if(where != null && i == 0){continue;}//skip first as this is the where part
                index ++;
                if(value != null){
                  ps.setObject(index, value);
                } else {
                  // Types.NULL is passed as the SQL type for a missing value.
                  ps.setNull(index, Types.NULL);
                }
              }
            }

            
            int res = ps.executeUpdate();
            writeToDownloadLog("Dest: " + res + " : " + debugSql);
            System.out.println("Dest: " + res + " : " + debugSql);
            
            // Only a positive row count marks the source row and commits; the listener's
            // postUpdate runs after both commits.
            if(res > 0){
              Statement stmt2 = sourceConnection.createStatement();
              try {
                int res1 = stmt2.executeUpdate(sourceSQL);
                writeToDownloadLog("Srce: " + res1 + " : " + sourceSQL);
                writeToDownloadLog("\n");
                sourceConnection.commit();
                destinationConnection.commit();
                
                if(listener != null){
                  okContinue = listener.postUpdate(sourceId, masterId, values, where == null);
                }

              } catch (Exception ee1a) {
                throw ee1a;
              } finally {
                stmt2.close();
              }
            } else {                                              
              //customer_site rows are let through without updating the source record
              if(replicationPO != null && replicationPO.getTableName() != null && replicationPO.getTableName().equals("customer_site")){
                //continue as if nothing happened
              } else {
                throw new Exception("Srce: not executed due to Dest return value of <= 0 : " + sourceSQL);
              }
            }
          } catch (Exception ee1) {
            throw ee1;
          } finally {
            ps.close();
          }
        }

      return recordsChanged;
    } catch (Exception ee2) {
      // Rollback errors are ignored so the original exception is the one logged and rethrown; rows
      // committed earlier in the loop stay committed.
      try{destinationConnection.rollback();}catch(Exception e){}
      try{sourceConnection.rollback();}catch(Exception e){}
      writeToDownloadLog(ee2 + "\n");
      throw ee2;
    } finally {
      stmt.close();
    }
  }
  
  
  /**
   * Uses the destination's latest updated_on, or 1 February 1980 when the table is empty or that
   * column holds only nulls.
   */
  public Timestamp getLastUpdated(Connection destinationConnection, PersistenceObject replicationPO) throws SQLException {
    Timestamp lastUpdated = getLastUpdatedOn(destinationConnection, replicationPO);
    if(lastUpdated == null){
      lastUpdated = new Timestamp((new GregorianCalendar(1980, 1, 1)).getTimeInMillis());
    }
    return lastUpdated;
  }
  

  /** Generic import of new records.  This uses a prepared statement loop which reuses the same string.  */
  public void pipeRows(Connection sourceConnection, PersistenceObject replicationPO, Connection destinationConnection, Timestamp updateTimestamp, String sourceSQL, Object parameter) throws SQLException {
    pipeRows(sourceConnection, replicationPO, destinationConnection, updateTimestamp, sourceSQL, parameter, null);
  }
  
  /** Generic import of new records.  This uses a prepared statement loop which reuses the same string.  */
  public void pipeRows(Connection sourceConnection, PersistenceObject replicationPO, Connection destinationConnection, Timestamp updateTimestamp, String sourceSQL, Object parameter, ProgressBarOutput progressBar) throws SQLException {

    // Runs the source selection with at most one bound parameter and hands the result to the row
    // loop; any error, SQLException included, is logged and not thrown, so callers see a normal
    // return.
    PreparedStatement preparedStatement = sourceConnection.prepareStatement(sourceSQL);
    try{
      if(parameter != null){
        preparedStatement.setObject(1, parameter);
      }
      
      ResultSet rs = preparedStatement.executeQuery();
      pipeRows(sourceConnection, replicationPO, destinationConnection, updateTimestamp, rs, progressBar);

    }catch(Exception egge){
      ExceptionManager.writeToErrorLog(egge);
    } finally {
      try {
        if(preparedStatement != null) preparedStatement.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
  
  
  
  /** Generic import of new records.  */
  public void pipeRows(Connection sourceConnection, PersistenceObject replicationPO, Connection destinationConnection, Timestamp updateTimestamp, ResultSet rs) throws SQLException {
    pipeRows(sourceConnection, replicationPO, destinationConnection, updateTimestamp, rs, null);
  }
  
  
    /** Generic import of new records.  */
  public void pipeRows(Connection sourceConnection, PersistenceObject replicationPO, Connection destinationConnection, Timestamp updateTimestamp, ResultSet rs, ProgressBarOutput progressBar) throws SQLException {
    
    // With debug off, none of the audit prints below run.
    boolean debug = false;
    
    PreparedStatement stmt = null;
    try {
      
      boolean foundSomething = false;

      // Accumulates "(...),\n(...)" tuples for the next multi-row REPLACE INTO.
      StringBuffer insertSql = new StringBuffer("");

      Vector columns = getSourceColumns(replicationPO.getTableName(), sourceConnection);
      int columnCount = columns.size();
      String columnList = columns.toString().substring(1, columns.toString().length() - 1);
      
      // Each id from the incoming result is re-read in full with this keyed select.
      String sql = "SELECT " + columnList
      + " FROM " + replicationPO.getTableName()
      + " WHERE " + replicationPO.getPrimaryKeyColumnName() + " = ?";
      System.out.println("  sql111aa: " + sql);
      
      if(debug){
        if(replicationPO == replicationPO.getPersistenceManager().getDiscountScheme()){
          ExceptionManager.writeToErrorLog("DS:AUDIT: pipeRows sql1: " + sql);
        }
      }

      if(debug){ System.out.println("DP:AUDIT: pipeRows sql1: " + sql); }
      
      // With the cache on, the statement is reused across calls for the same connection and SQL
      // and is left open in the finally block.
      if(statementCacheActivated == false){
        stmt = sourceConnection.prepareStatement(sql);
      } else {
        stmt = getPreparedStatementFromCache(sourceConnection, sql);
      }

      
      int count = 0;
      
      String sqldebug = sql;
      while(rs.next()) {
        // Only column 1 of the incoming result is used, as the key of the row to copy; an id with
        // no matching row is skipped.
        int theId = rs.getInt(1);
        stmt.setInt(1, theId);
        if(debug){ System.err.println("about to query: " + sqldebug + "    " + theId);}
        ResultSet rs1 = stmt.executeQuery();
        if(debug){ System.err.println("finished to query");}
        if(debug){ System.out.println("sql: " + sql); }
        if(rs1.next()){
          if(debug){
            System.err.println("finished rs1.next");
          }
          sql = "";
          if(insertSql.toString().equals("") == false) { insertSql.append(",\n"); }
          
          Vector blobs = new Vector();
          
          for( int col = 1; col <= columnCount; col ++ ) { 
            if(sql.equals("") == false) {sql = sql + ",";}
            String sqlElement = "";
            // Same control-column rule as addNewOrChangedSlaveRecordsToMasterDB: for n columns,
            // 1..n-3 are copied, n-2 and n-1 get updateTimestamp and n gets 'datapipe'.
            if(col <= columns.size() - getNumTimestampControlFields()) {
              // Password-named columns and columns whose Java class name contains "blob" become ?
              // placeholders; their values are queued in blobs in column order, so the ith ?
              // receives the ith queued value.
              if(rs1.getMetaData().getColumnName(col).toLowerCase().indexOf("password") > -1){ //the password field is passed as a byte array parameter
                byte[] theBytes = rs1.getBytes(col);
                blobs.add(theBytes);
                sqlElement = "?";
              } else if(rs1.getMetaData().getColumnClassName(col).toLowerCase().indexOf("blob") > -1){ //blob columns are passed as parameters
                Blob blob = rs1.getBlob(col);
                blobs.add(blob);
                sqlElement = "?";
              } else {//retrieve normal data
                Object obj = rs1.getObject(col);
                if(obj != null) {
                  // Every non-null value, numbers included, is written as a quoted string literal,
                  // so the destination has to convert quoted text to each column's type.
                  sqlElement = toSqlLiteral(obj);
                } else { 
                  sqlElement = "null"; 
                }
              }
            } else {
              if(col <= columns.size() - 1){
                sqlElement = "'" + updateTimestamp + "'";
              } else {
                sqlElement = "'datapipe'";
              }
            }
            
            //implement hook
            sqlElement = preAssignNextSQLElement(col, rs1.getMetaData().getColumnName(col), sqlElement);

            sql = sql + sqlElement;

          }
          sql = "(" + sql + ")";

          if(debug){
            if(replicationPO == replicationPO.getPersistenceManager().getDiscountScheme()){
              ExceptionManager.writeToErrorLog("DS:AUDIT: pipeRows sql2: " + sql);
            }
          }

          if(debug){ System.out.println("DS:AUDIT: pipeRows sql2: " + sql);  }
          count ++;
          
          // Rows without binary values join the bulk buffer; rows with them are written on their
          // own with REPLACE INTO and bound values.
          if(blobs.size() == 0){
            insertSql.append(sql);
            foundSomething = true;
            
            if(debug){
              if(replicationPO == replicationPO.getPersistenceManager().getDiscountScheme()){
                ExceptionManager.writeToErrorLog("DS:AUDIT: pipeRows insertSql1: " + insertSql);
              }
            }
  
            // count includes rows sent singly, so the buffer is flushed once more than 100 rows
            // have been seen since the last flush, e.g. at the 101st row when no row had binaries.
            if(count > 100){
              if(debug){System.out.println("about to bulk insert: " + tmp_counter);}
              
              performBulkInsert(replicationPO, destinationConnection, insertSql);

              if(debug){System.out.println("finished bulk insert: " + (tmp_counter-1));}
              insertSql = new StringBuffer("");
              destinationConnection.commit();
              count = 0;
              incrementInactivityTimestamp();
            }
          } else {
            
            // REPLACE INTO without a column list: the destination needs the same columns in the
            // same order as the source.
            String singleInsertSQL = "REPLACE INTO " + replicationPO.getTableName() + " VALUES " + sql;
            if(debug){
              System.out.println("singleInsertSQL: " + singleInsertSQL);
            }
            PreparedStatement ps = destinationConnection.prepareStatement(singleInsertSQL);
            if(debug){
              System.out.println("singleInsertSQL end: " + singleInsertSQL);
            }
            try {
              for(int i = 0; i < blobs.size(); i ++){
                Object blob = blobs.get(i);
                if(blob != null){
                  if(blob instanceof Blob){
                    if(debug){
                      System.out.println("actioning blob");
                    }
                    try {
                      // Binding falls back step by step: setBlob, then setBytes, then the blob's
                      // bytes as text, and last the text "null" with a log entry naming the id;
                      // each step runs only when the one before it throws.
                      ps.setBlob(i + 1, (Blob)blob);
                    } catch(Exception ee){
                      try {
                        ps.setBytes(i + 1, (byte[])blob);
                      }catch( Exception ee1 ){
                        //finally try converting to string and hope for the best
                        try {
                          ps.setString(i + 1, new String(ImageHelper.convertToByteArray((Blob)blob)));
                        }catch( Exception ee1a ){
                          ps.setString(i + 1, "null");
                          String msg = "Failed to write blob for theId: " + theId;
                          System.out.println(msg);
                          ExceptionManager.writeToErrorLog(msg);
                        }
                      }
                    }
                  } else {
                    if(debug){
                      System.out.println("actioning bytes");
                    }
                    try{
                      // Byte arrays go through setBytes; on failure setBlob is tried and the first
                      // error is logged.
                      ps.setBytes(i + 1, (byte[])blob);
                    } catch(Exception ee){
                      try{
                        ps.setBlob(i + 1, (Blob)blob);
                      }catch(Exception e){}
                      ee.printStackTrace();
                      ExceptionManager.writeToErrorLog(ee);
                    }
                  }
                } else {
                  if(debug){
                    System.out.println("actioning null blob");
                  }
                  ps.setNull(i + 1, Types.NULL);
                }
              }

              // Each single-row write commits at once, then the stop flag is checked and the
              // progress bar advanced; a stop returns without flushing the rows still in the bulk
              // buffer.
              ps.executeUpdate();
              destinationConnection.commit();

              incrementInactivityTimestamp();

              if(debug){
                System.out.println("actioning complete");
              }
              Thread.yield();
              if(stopPiping){return;}
              if(progressBar != null){progressBar.increment();}
              if(debug){
                System.out.println("actioning complete end");
              }
            } catch (Exception eere) {
              // A failed single-row write is logged and the loop goes on with the next id.
              ExceptionManager.writeToErrorLog(eere);
            } finally {
              ps.close();
            }
            
            
          }
        }
      }

      if(foundSomething){
        if(debug){
          if(replicationPO == replicationPO.getPersistenceManager().getDiscountScheme()){
            ExceptionManager.writeToErrorLog("DS:AUDIT: pipeRows insertSql2: " + insertSql);
          }
        }
        if(debug){System.out.println("perform final bulk insert: insertSql: " + insertSql);}
        // Flushes whatever remains after the last id.
        performBulkInsert(replicationPO, destinationConnection, insertSql);
        destinationConnection.commit();
        if(debug){System.out.println("perform final bulk insert end");}
        
        incrementInactivityTimestamp();
      }

    } catch(Exception ereer) {
      // Any error ends the loop and is logged, not thrown; batches already flushed stay committed.
      ExceptionManager.writeToErrorLog(ereer);
    } finally {
      if(statementCacheActivated == false){
        // Cached statements stay open for reuse until deactivateStatementCache closes them.
        if( stmt != null ) stmt.close();
      }
    }
    
    
  }
  

  /** Generic import of new records.  */
  public void pipeRows_new(Connection sourceConnection, PersistenceObject replicationPO, Connection destinationConnection, Timestamp updateTimestamp, String sourceSQL, Object parameter, ProgressBar progressBar) throws SQLException {

    // Unlike the pipeRows form that takes SQL, errors here reach the caller once the statement is
    // closed.
    PreparedStatement preparedStatement = sourceConnection.prepareStatement(sourceSQL);
    try{
      if(parameter != null){
        preparedStatement.setObject(1, parameter);
      }
      
      ResultSet rs = preparedStatement.executeQuery();
      pipeRows_new(sourceConnection, replicationPO, destinationConnection, updateTimestamp, rs, progressBar);

    }finally {
      try {
        if(preparedStatement != null) preparedStatement.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
  
  /** Generic import of new records, reading the source rows in chunks of ids with a plain statement.  */
  public void pipeRows_new(Connection sourceConnection, PersistenceObject replicationPO, Connection destinationConnection, Timestamp updateTimestamp, ResultSet rs, ProgressBar progressBar) throws SQLException {

    Statement stmt = null;
    try {
      boolean foundSomething = false;

      StringBuffer insertSql = new StringBuffer("");
      Vector columns = getSourceColumns(replicationPO.getTableName(), sourceConnection);
      int columnCount = columns.size();
      String columnList = columns.toString().substring(1, columns.toString().length() - 1);
      String sql = "SELECT " + columnList
      + " FROM " + replicationPO.getTableName()
      + " WHERE " + replicationPO.getPrimaryKeyColumnName() + " in (?)";
      
      stmt = sourceConnection.createStatement();
      
      int count = 0;
      
      String sqldebug = sql;
      
      // Holds comma-separated id lists, one per IN query.
      ArrayList ids = new ArrayList();
      String idsChunk = null;
      int chunkCount = 0;
      while(rs.next()) {
        int theId = rs.getInt(1); 
        
        //group the ids into comma separated chunks to make bulk load easier
        if(idsChunk == null){
          idsChunk = theId + "";
        } else {
          idsChunk = idsChunk + "," + theId;
        }
        
        // The test compares the count before it is incremented, so a chunk closes on its 1002nd
        // id: ids 1..1001 leave chunkCount at 1001, and the next id makes 1001 > 1000 true.
        if(chunkCount ++ > 1000){
          ids.add(idsChunk);
          chunkCount = 0;
          idsChunk = null;
        }
      }
      // Stores the last partial chunk. After a flush on the final id chunkCount is 0 and nothing
      // is added, and an empty input gives no queries at all.
      if(chunkCount > 0){
        ids.add(idsChunk);
        chunkCount = 0;
        idsChunk = null;
      }
      String sql1 = null;
      int chunkCnt = 0;
      // One plain select per chunk; count below is not reset per chunk, so bulk flushes can span
      // chunks.
      for (Iterator iter = ids.iterator(); iter.hasNext();) {
        idsChunk = (String)iter.next();
        sql1 = "SELECT " + columnList
        + " FROM " + replicationPO.getTableName()
        + " WHERE " + replicationPO.getPrimaryKeyColumnName() + " in (" + idsChunk + ")";
        
        ResultSet rs1 = stmt.executeQuery(sql1);
        
        while(rs1.next()){
          sql = "";
      
          if(insertSql.toString().equals("") == false) { insertSql.append(",\n"); }
          
          Vector blobs = new Vector();
          
          for( int col = 1; col <= columnCount; col ++ ) { 
            if(sql.equals("") == false) {sql = sql + ",";}
            String sqlElement = "";
            // Same control-column rule as pipeRows, but every column is rendered as a literal;
            // this loop has no password or blob handling.
            if(col <= columns.size() - getNumTimestampControlFields()) {
                Object obj = rs1.getObject(col);
                if(obj != null) {
                  sqlElement = toSqlLiteral(obj);
                } else { 
                  sqlElement = "null"; 
                }
            } else {
              if(col <= columns.size() - 1){
                sqlElement = "'" + updateTimestamp + "'";
              } else {
                sqlElement = "'datapipe'";
              }
            }
            
            //implement hook
            sqlElement = preAssignNextSQLElement(col, rs1.getMetaData().getColumnName(col), sqlElement);

            sql = sql + sqlElement;
          }
          sql = "(" + sql + ")";
          
          count ++; 
          
          if(blobs.size() == 0){
            insertSql.append(sql);
            foundSomething = true;
            
            // Flushes the buffer once 1001 rows have been added since the last flush.
            if(count > 1000){
              performBulkInsert(replicationPO, destinationConnection, insertSql);
              insertSql = new StringBuffer("");
              destinationConnection.commit();
              count = 0;
              incrementInactivityTimestamp();
            }
          } else {
            String singleInsertSQL = "REPLACE INTO " + replicationPO.getTableName() + " VALUES " + sql;
            PreparedStatement ps = destinationConnection.prepareStatement(singleInsertSQL);
            try {
              for(int i = 0; i < blobs.size(); i ++){
                Object blob = blobs.get(i);
                if(blob != null){
                  if(blob instanceof Blob){
                    try {
                      ps.setBlob(i + 1, (Blob)blob);
                    } catch(Exception ee){
                      try {
                        ps.setBytes(i + 1, (byte[])blob);
                      }catch( Exception e ){}
                      ee.printStackTrace();
                      ExceptionManager.writeToErrorLog(ee);
                    }
                  } else {
                    try{
                      ps.setBytes(i + 1, (byte[])blob);
                    } catch(Exception ee){
                      try{
                        ps.setBlob(i + 1, (Blob)blob);
                      }catch(Exception e){}
                      ee.printStackTrace();
                      ExceptionManager.writeToErrorLog(ee);
                    }
                  }
                } else {
                  // A null binary is bound as the text "null" in this loop.
                  ps.setString(i + 1, "null");
                }
              }
              ps.executeUpdate();
              destinationConnection.commit();
              incrementInactivityTimestamp();
              Thread.yield();
              if(stopPiping){return;}
              if(progressBar != null){progressBar.increment();}
            } finally {
              ps.close();
            }
          }
        }
      }
        
        
        
        
      if(foundSomething){
        // Flushes whatever remains after the last chunk.
        performBulkInsert(replicationPO, destinationConnection, insertSql);
        destinationConnection.commit();
        incrementInactivityTimestamp();
      }
      
    } finally {
      if(statementCacheActivated == false){
        if( stmt != null ) stmt.close();
      }
    }
    
    
  }
  
  

  /**
   * Sends the buffered tuples as one REPLACE INTO statement and commits; an empty buffer does
   * nothing. For a buffer "(1,'a'),\n(2,'b')" the SQL is "REPLACE INTO t VALUES
   * \n(1,'a'),\n(2,'b')". Errors are printed and logged together with the full SQL but not thrown,
   * so callers continue with a fresh buffer either way.
   */
  private void performBulkInsert(PersistenceObject replicationPO, Connection destinationConnection, StringBuffer insertSql) throws SQLException{
    if(insertSql.length() > 0) {
    //execute insert now
    Statement istmt = destinationConnection.createStatement();
    String sql1 = "";
    try {
      StringBuffer insertSqlPrefix = new StringBuffer("REPLACE INTO " + replicationPO.getTableName() + " VALUES \n");
      sql1 = insertSqlPrefix + insertSql.toString();
      istmt.executeUpdate(sql1);
      destinationConnection.commit();
    } catch (Exception e3e) {
      System.err.println("BULK INSERT ERROR: " + e3e.getMessage());
      System.err.println(sql1);
      ExceptionManager.writeToErrorLog(new Exception(sql1));
      ExceptionManager.writeToErrorLog(e3e);
    } finally {
      istmt.close();
    }
  }
  }
  
  /**
   * Per-column hook used by pipeRows and pipeRows_new; it returns the element unchanged here, and
   * whatever it returns is pasted into the tuple as SQL text.
   */
  public String preAssignNextSQLElement(int col, String columnName, String sqlElement) throws SQLException{
    return sqlElement;
  }
  
  /** Renders a value as a quoted SQL string literal, escaping backslashes and quotes. */
  private static String toSqlLiteral(Object obj){
    // Backslashes are doubled before quotes are, so the text a\'b becomes 'a\\''b'.
    return "'" + obj.toString().replace("\\", "\\\\").replace("'", "''") + "'";
  }
  
  
  
  
  /**
   * Reads the ids that the source's deleted table lists for this table after lastUpdated, lets
   * includeDeletion filter each one, and deletes them from the destination in IN lists of up to
   * 500; for 1,234 accepted ids the deletes take 500, 500 and 234. The ids are cached in a list
   * first, so the source result set is closed before any destination call.
   */
  private void processDeletions(Connection sourceConnection, PersistenceObject replicationPO, Connection destinationConnection, Timestamp lastUpdated) throws SQLException{
    boolean debug = false;
    ResultSet rs = null;
    String deletedSql = "SELECT primary_key_id FROM deleted WHERE table_name = '" + replicationPO.getTableName() + "' AND updated_on > '" + lastUpdated + "'";
    
    if(debug){
      if(replicationPO == replicationPO.getPersistenceManager().getDiscountScheme()){
        ExceptionManager.writeToErrorLog("DS:AUDIT: sql1: " + deletedSql);
      }
    }

    Statement stmt = null;
    int count = 0;
    String deletionList = "";
    try {
      stmt = sourceConnection.createStatement();
      ArrayList rsCache = new ArrayList();
      rs = null;
      try {
        rs = stmt.executeQuery(deletedSql);
      
        while(rs.next()) {
          int primaryKeyId = rs.getInt(1);
          rsCache.add(new Integer(primaryKeyId));
        }
      } finally {
        if(rs != null){rs.close();}       
      }
      for(int i = 0; i < rsCache.size(); i ++){
        int primaryKeyId = ((Integer)rsCache.get(i)).intValue();
        if(!includeDeletion(destinationConnection, primaryKeyId)){
          continue;
        }
        if(!deletionList.equals("")){deletionList = deletionList + ",";}
        deletionList = deletionList + primaryKeyId;
        // The pre-increment makes the flush happen as the list reaches 500 ids.
        if(++count >= 500){
          deleteIds(destinationConnection, replicationPO, deletionList);
          count = 0;
          deletionList = "";
          incrementInactivityTimestamp(); 
        }
      }
    } finally {
      if(stmt != null){stmt.close();}
    }
    
    // Deletes the remainder; count is 0 when no id was accepted or the last batch held exactly
    // 500.
    if(count > 0){
      deleteIds(destinationConnection, replicationPO, deletionList);
      incrementInactivityTimestamp();

      if(debug){
        if(replicationPO == replicationPO.getPersistenceManager().getDiscountScheme()){
          ExceptionManager.writeToErrorLog("DS:AUDIT: deletionList: " + deletionList);
        }
      }

    }
    
    
  }
  
  
  /** Decides whether a deletion is passed on. Allows all deletions; override to filter them.
  */
  public boolean includeDeletion(Connection destinationConnection, int primaryKeyId){
    // Called once per deleted id by processDeletions; a false return keeps that row in the
    // destination.
    return true;
  }
  
  
  
  /** Returns true when the given query returns at least one row. */
  public static boolean getIncludeDeletion(Connection destinationConnection, String sql){
    // Closing the statement in finally also closes its result set. A SQL error is printed and
    // gives false, and every call prints the outcome and the SQL to standard error.
    ResultSet rs = null;
    boolean include = false;
    Statement stmt = null;
    try {
      stmt = destinationConnection.createStatement();
      rs = stmt.executeQuery(sql);
      if(rs.next()){
        include = true;
      }
    } catch (SQLException e) {
      e.printStackTrace();
    } finally{
      if(stmt != null){
        try {
          stmt.close();
        } catch (SQLException e) {}
      }
    }
    System.err.println(" include: " + include + "   " + sql);
    return include;
  }
  
  
  /**
   * Deletes the listed ids in one statement and does not commit. When isUsingFirebirdDriver
   * returns false, SHOW COLUMNS checks the table for a column named master_<key> (for customer_id,
   * master_customer_id), and that column is matched instead of the key when it exists.
   */
  private void deleteIds(Connection destinationConnection, PersistenceObject replicationPO, String deletionList) throws SQLException{
        String primaryKeyColumnName = replicationPO.getPrimaryKeyColumnName();
        String possiblePrimaryKeyColumnName = null;
        boolean isMysql = !PersistenceManager.isUsingFirebirdDriver(destinationConnection);
        
        Statement stmt1 = null;
        try {
          stmt1 = destinationConnection.createStatement();
          
          if(isMysql){
            possiblePrimaryKeyColumnName = "master_" + primaryKeyColumnName;
            String sql = "show columns from " + replicationPO.getTableName() + " like '" + possiblePrimaryKeyColumnName + "'";
            ResultSet rs = stmt1.executeQuery(sql);
            if(rs.next()){
              primaryKeyColumnName = possiblePrimaryKeyColumnName;
            }
          }
          
          String deleteSql = "DELETE FROM " + replicationPO.getTableName() + " WHERE " + primaryKeyColumnName + " in (" + deletionList + ")";
          stmt1.executeUpdate(deleteSql);
        } finally {
          if(stmt1 != null){stmt1.close();}
        }

  }
  
  
  
    
  /** Returns the date of the most recent record updated */
  private Timestamp getLastUpdatedOn(Connection destinationConnection, PersistenceObject sourcePO) throws SQLException{

    Timestamp lastUpdated = null;
    Statement stmt = destinationConnection.createStatement();
    try{
      // max over an empty table returns one row holding null, which getLastUpdated turns into its
      // 1980 default.
      ResultSet rs1 = stmt.executeQuery("select max(updated_on) from " + sourcePO.getTableName());
      if(rs1.next()){
        lastUpdated = rs1.getTimestamp(1);
      }
    } catch (Exception e) {
      // if the query fails, fall back to the year 2000
      Calendar calendar = Calendar.getInstance();
      // The fallback keeps the current month, day and time and changes only the year.
      calendar.set(Calendar.YEAR, 2000);
      lastUpdated = new Timestamp(calendar.getTimeInMillis());
    } finally{
      try {
        stmt.close();
      } catch (Exception e) {}
    }
      
      return lastUpdated;
    }

  
  /**
   * Any property change event, whatever its name or value, requests a stop; the row loops notice
   * it after their next single-row write.
   */
  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    stopPiping = true;
  } 
  
  
  /**
   * Lets the caller tell a stop request apart from a normal finish once a pipe returns.
   */
  public boolean wasPipeStoppedByUser(){
    return stopPiping;
  }
  
  
  
  
  
  /**
   * Recomputes web stock for the vendor articles returned by sp_recurse_build_tree and writes it
   * to vendor_article on the web connection. With syncAllStockQtys false, only articles with a
   * vendor_article_site change from one second before lastUpload onward are taken. Each article's
   * quantity is the summed qty_in_stock minus qty_allocated from sp_stock_availability, 0 when
   * that returns no row, and raised to 0 when negative. The current web quantities are read next,
   * and an update is sent only where the two differ.
   */
  public static void updateStockQuantities(PersistenceManager pm, Connection conn, Connection internetConn, Timestamp lastUpload, boolean syncAllStockQtys) throws Exception{
    boolean debugQtys = false;
    ArrayList vaList = new ArrayList();
    Hashtable vaList1 = new Hashtable();
    int stockSiteId = -1;
    String stockSiteIdList = pm.getSiteClsfn().getFulfillmentSiteListPrimary(conn, Site.DEFAULT_INTERNET_SITE_ID, true);
    if(debugQtys){ writeToDownloadLog("Update Stock Qtys 10: stockSiteIdList: " + stockSiteIdList); }
    
    if(stockSiteIdList == null || stockSiteIdList.trim().equals("")){
      stockSiteId = -1;
      stockSiteIdList = "-1";
    } else {
      stockSiteId = 1;
    }

    if(debugQtys){ writeToDownloadLog("Update Stock Qtys 20: stockSiteIdList: " + stockSiteIdList); }

    String onlySinceLastChangesSQL = "";
    if(syncAllStockQtys == false){
      if(debugQtys){ writeToDownloadLog("Update Stock Qtys 30: stockSiteIdList: " + stockSiteIdList); }
      //only get changes that occurred since one second before the last upload
      PersistenceCalendar gc = new PersistenceCalendar();
      gc.setTime(lastUpload);
      // Going back one second lets a change stamped in the same second as the last upload be
      // picked up again by the >= test.
      gc.add(PersistenceCalendar.SECOND, -1);
      Timestamp date = new Timestamp(gc.getTimeInMillis());

      onlySinceLastChangesSQL = "and exists (select 1 from vendor_article_site vas1 where vas1.vendor_article_id = sp.vendorarticleid and vas1.updated_on >= '" + date + "')";
      
      if(debugQtys){ writeToDownloadLog("Update Stock Qtys 40: onlyLastTwoDaysChangesSQL: " + onlySinceLastChangesSQL); }
    }
    String sql = "";
    // The ? takes the vendor article id; the other procedure arguments are fixed.
    String sql1 = "select cast(sum(qty_in_stock - qty_allocated) as FLOAT) from sp_stock_availability(" + Site.DEFAULT_INTERNET_SITE_ID + ",?,1,1,0,0)";
    sql = "select sp.vendorarticleid from sp_recurse_build_tree(2,1) sp where sp.articletypedomainid in (1010,1016) " + onlySinceLastChangesSQL + " group by sp.vendorarticleid ";
    
    
    if(debugQtys){ writeToDownloadLog("Update Stock Qtys 50: sql: " + sql); }
    if(debugQtys){ writeToDownloadLog("Update Stock Qtys 51: sql1: " + sql1); }
    Statement stmt1 = null;
    PreparedStatement pstmt1 = null;
    try {
      stmt1 = conn.createStatement();
      pstmt1 = conn.prepareStatement(sql1);
      System.out.println("updateStockQuantities 10: sql3232: " + sql);
      boolean debug = false;
      ResultSet rs1 = stmt1.executeQuery(sql);
      while(rs1.next()){
        int vendorArticleId = rs1.getInt(1);
        float qty = 0;
        if(debug){
          System.out.println(vendorArticleId);
        }
        pstmt1.setInt(1, vendorArticleId);
        ResultSet rs2 = pstmt1.executeQuery();
        if(rs2.next()){
          qty = rs2.getFloat(1);
        }
        rs2.close();

        if(qty < 0){
          //reset qty to zero as negative stock is meaningless to internet users
          qty = 0;
        }
        // Pairs keep the article order, with the id at index 0 and the adjusted quantity at index
        // 1.
        vaList.add(new Pair(new Integer(vendorArticleId), new Float(qty)));          
      }
    } finally {
      if(stmt1 != null) stmt1.close();
      if(pstmt1 != null) pstmt1.close();
    }
    
    System.out.println("updateStockQuantities 20");
    if(debugQtys){ writeToDownloadLog("Update Stock Qtys 60: vaList: " + vaList); }
    
    
    
    sql = "select vendor_article_id, quantity from vendor_article where vendor_article_id = ?";
    
    System.out.println("updateStockQuantities 30 " + sql);
    
    // This pass only reads the current web quantity per article; an article with no web row is
    // left out of vaList1.
    pstmt1 = internetConn.prepareStatement(sql);
    System.out.println("updateStockQuantities 40");
    try {
      for(int i = 0; i < vaList.size(); i ++){
        int vendorArticleId = ((Integer)((Pair)vaList.get(i)).get(0)).intValue();
        
        System.out.println("updateStockQuantities 40: " + vendorArticleId + "   vaList1: " + vaList1.size());
        pstmt1.setInt(1, vendorArticleId);
  
        if(debugQtys){ writeToDownloadLog("               select vendor_article_id, quantity from vendor_article where vendor_article_id = " + vendorArticleId); }
        ResultSet rs1 = pstmt1.executeQuery();
        if(rs1.next()){
          int vendorArticleId1 = rs1.getInt(1);
          float quantity = rs1.getFloat(2);
          vaList1.put(new Integer(vendorArticleId1), new Float(quantity));
        }
      }
    } finally {
      pstmt1.close();
    }

    System.out.println("updateStockQuantities 45");
    if(debugQtys){ writeToDownloadLog("Update Stock Qtys 70: vaList1: " + vaList1); }
    
    sql = "update vendor_article set quantity = ? where vendor_article_id = ? ";
    pstmt1 = internetConn.prepareStatement(sql);
    try {
      
      for(int i = 0; i < vaList.size(); i ++){
        int vendorArticleId = ((Integer)((Pair)vaList.get(i)).get(0)).intValue();
        float masterQuantity= ((Float)((Pair)vaList.get(i)).get(1)).floatValue();
        
        if(debugQtys){ writeToDownloadLog("Update Stock Qtys 60: vendorArticleId: " + vendorArticleId + "  masterQuantity: " + masterQuantity); }
        
        float quantity = 0;
        // An article missing on the web compares as 0, so it gets an update only when its master
        // quantity is non-zero.
        if(vaList1.containsKey(new Integer(vendorArticleId))){
          quantity = ((Float)vaList1.get(new Integer(vendorArticleId))).floatValue();
          if(debugQtys){ writeToDownloadLog("     quantity: " + quantity); }
        }
        
        if(debugQtys){ writeToDownloadLog("     masterQuantity: " + masterQuantity + "   quantity: " + quantity); }
        
        // Exact float comparison: master 5.0 against web 3.0 sends an update to 5.0, while equal
        // values send nothing.
        if(masterQuantity != quantity){
          pstmt1.setFloat(1, masterQuantity);
          pstmt1.setInt(2, vendorArticleId);
          if(debugQtys){ writeToDownloadLog("     sql: " + sql); }
          pstmt1.executeUpdate();
        }
      }
    } finally {
      pstmt1.close();
    }
  }
  
  
  /**
   * Writes master stock totals into the web products table through the gc_control id map. Articles
   * of vendor 1 with a vendor_article_site change in the 25 hours before lastUpload are summed
   * over their sites, with null quantities counted as 0. Each web product mapped to one of those
   * articles gets products_quantity set to that total when it differs. Returns early when no
   * article qualifies.
   */
  public static void updateOsStockQuantities(PersistenceManager pm, Connection conn, Connection internetConn, Timestamp lastUpload) throws SQLException {
    String vaIdList = "";
    
    Hashtable qtys = new Hashtable();
    Hashtable attribs = new Hashtable();
    
    // For web products mapped from more than one master id, records a master id to products_id
    // entry; those articles take a combined figure below.
    String sql5 = "select gcc.master_primary_key_id, p.products_id  from gc_control gcc, products p where gcc.table_name = 'products' and p.products_id = gcc.primary_key_id group by p.products_id having count(*) > 1 ";
    Statement stmt1 = internetConn.createStatement();
    try {
      ResultSet rs1 = stmt1.executeQuery(sql5);
      
      while(rs1.next()){
        attribs.put(new Integer(rs1.getInt(1)), new Integer(rs1.getInt(2)));
      }
    } finally {
      stmt1.close();
    }
    
    // The look-back window, in hours before lastUpload.
    int TIME_DIFFERENCE = 25;
    Statement stmt = conn.createStatement();
    try {
      PersistenceCalendar gc = new PersistenceCalendar();
      gc.setTime(lastUpload);
      gc.add(Calendar.HOUR, -TIME_DIFFERENCE);
      Timestamp date = new Timestamp(gc.getTimeInMillis());
      int siteId = pm.getDefaultSiteId();
      
      String sql = "select va.vendor_article_id, sum(case when vas.quantity is null then 0 else vas.quantity end) from vendor_article va left outer join vendor_article_site vas on vas.vendor_article_id = va.vendor_article_id where va.vendor_id = 1" +
      "\tand exists (select 1 from vendor_article_site vas1 where vas1.vendor_article_id = va.vendor_article_id and vas1.updated_on >= '" + date + "')" +
      " GROUP BY va.vendor_article_id";
      
      ResultSet rs = stmt.executeQuery(sql);
        while(rs.next()){
        int vendorArticleId = rs.getInt(1);
        float qty = rs.getFloat(2);
        
        // For a shared product the total is replaced: the master ids mapped to that product are
        // summed per article, and the quantity from the first row returned is used.
        if(attribs.containsKey(new Integer(vendorArticleId))){
          String productList = "";
          String sql6 = "select gcc.master_primary_key_id  from gc_control gcc  where gcc.table_name = 'products'  and gcc.primary_key_id = " + attribs.get(new Integer(vendorArticleId)); 
          
          Statement stmt5 = null;
          
          try {
            stmt5 = internetConn.createStatement();
            ResultSet rs8 = stmt5.executeQuery(sql6);
            
            while(rs8.next()){
              if(!productList.equals("")){
                productList = productList + ",";
              }
              
              productList = productList + rs8.getInt(1) + "";
            }

            // The web statement is closed here and the variable reused for the master connection,
            // which the finally block closes.
            stmt5.close();
            
            stmt5 = conn.createStatement();

            sql6 = "select va.vendor_article_id, sum(case when vas.quantity is null then 0 else vas.quantity end) from vendor_article va left outer join vendor_article_site vas on vas.vendor_article_id = va.vendor_article_id where va.vendor_id = 1" +
                    " and va.vendor_article_id in (" + productList + ")" +
                    " GROUP BY va.vendor_article_id";
            rs8 = stmt5.executeQuery(sql6);
            if(rs8.next()){
              qty = rs8.getFloat(2);
            }
          } finally {
            stmt5.close();
          }
        }
        
        Integer key5 = new Integer(vendorArticleId);
        // Stored as BigDecimal and read back as float for the comparison.
        qtys.put(key5, new BigDecimal(qty));
        if(vaIdList.equals("") == false){vaIdList = vaIdList + ",";}
        vaIdList = vaIdList + vendorArticleId;
      }
    } finally {
      stmt.close();
    }
    
    if(vaIdList.equals("")){
      return; // nothing to do
    }
    
    String sql = "select gcc.master_primary_key_id, gcc.primary_key_id, gcc.primary_key_id1, p.products_quantity from gc_control gcc, products p where gcc.table_name = 'products' and p.products_id = gcc.primary_key_id and gcc.master_primary_key_id in (" + vaIdList + ")";
    stmt1 = internetConn.createStatement();
    try {
      ResultSet rs1 = stmt1.executeQuery(sql);
      
      while(rs1.next()){
        int masterVendorArticleId = rs1.getInt(1);
        int productsId = rs1.getInt(2);
        float quantity = rs1.getFloat(4);
        
        // Only master ids collected above are in the IN list, so each returned row finds its
        // entry.
        float masterQuantity = ((BigDecimal)qtys.get(new Integer(masterVendorArticleId))).floatValue();
        
        // Each differing product gets its own UPDATE statement.
        if(masterQuantity != quantity){
          String sql2 = "update products set products_quantity = " + masterQuantity + " where products_id = " + productsId; 
          
          Statement stmt2 = internetConn.createStatement();
          try {
            stmt2.executeUpdate(sql2);
          } finally {
            stmt2.close();
          }
        }
      }
    } finally {
      stmt1.close();
    }
  }
  
  
  /**
   * Pushes order status changes to the web orders table. Order_tracking rows updated in the 25
   * hours before lastUpload and not created by 'import' are read in updated_on order, so the map
   * keeps each transaction's latest tracking type. Each web order mapped through gc_control whose
   * status differs from the mapped status is updated and gets an orders_status_history row with
   * comment 'GC' and customer_notified 0.
   */
  public static void updateOsOrderTracking(PersistenceManager pm, Connection conn, Connection internetConn, Timestamp lastUpload) throws SQLException {
    String transIdList = "";
    
    Hashtable transTrackingType = new Hashtable();
    
    int TIME_DIFFERENCE = 25;
    Statement stmt = conn.createStatement();
    try {
      PersistenceCalendar gc = new PersistenceCalendar();
      gc.setTime(lastUpload);
      gc.add(Calendar.HOUR, -TIME_DIFFERENCE);
      Timestamp date = new Timestamp(gc.getTimeInMillis());
      
      String sql = "select ot.transaction_id, ot.order_tracking_type_domain_id from order_tracking ot" +
                    " WHERE ot.updated_on >= '" + date + "' and ot.created_by <> 'import' order by ot.updated_on";
        
        ResultSet rs = stmt.executeQuery(sql);
        while(rs.next()){
        int transactionId = rs.getInt(1);
        int trackingType = rs.getInt(2);
        // A later row for the same transaction overwrites the earlier one.
        transTrackingType.put(new Integer(transactionId), new Integer(trackingType));
        if(transIdList.equals("") == false){transIdList = transIdList + ",";}
        transIdList = transIdList + transactionId;
      }
    } finally {
      stmt.close();
    }
    
    if(transIdList.equals("")){
      return; // nothing to do
    }
    
    String sql = "select gcc.master_primary_key_id, gcc.primary_key_id, gcc.primary_key_id1, o.orders_status from gc_control gcc, orders o where gcc.table_name = 'orders' and o.orders_id = gcc.primary_key_id and gcc.master_primary_key_id in (" + transIdList + ")";
    Statement stmt1 = internetConn.createStatement();
    try {
      ResultSet rs1 = stmt1.executeQuery(sql);
      
      while(rs1.next()){
        int masterTransId = rs1.getInt(1);
        int ordersId = rs1.getInt(2);
        int orderStatus = rs1.getInt(4);
        
        int masterStatus = ((Integer)transTrackingType.get(new Integer(masterTransId))).intValue();
        int osEquivStatus = getOsEquiv(masterStatus);
        
        // Tracking types without a web equivalent map to 0 and leave the order untouched.
        if(osEquivStatus != 0 && osEquivStatus != orderStatus){
          String sql2 = "update orders set orders_status = " + osEquivStatus + " where orders_id = " + ordersId; 
          String sql3 = "insert into orders_status_history (orders_id, orders_status_id, date_added, customer_notified, comments) values" +
                          " (" + ordersId + "," + osEquivStatus + ", now(), 0, 'GC')";
          
          Statement stmt2 = internetConn.createStatement();
          try {
            stmt2.executeUpdate(sql2);
            stmt2.executeUpdate(sql3);
          } finally {
            stmt2.close();
          }
        }
      }
    } finally {
      stmt1.close();
    }
  }
  
  
  /** Maps a master order tracking type to the web shop order status, 0 if there is none. */
  private static int getOsEquiv(int masterStatus){
    
    if(masterStatus == OrderTracking.TYPE_PICKED){
      return 2;
    }
    if(masterStatus == OrderTracking.TYPE_PACKED){
      return 3;
    }
    if(masterStatus == OrderTracking.TYPE_DESPATCHED){
      return 4;
    }
    if(masterStatus == OrderTracking.TYPE_CANCELLED){
      return 14;
    }
    
    return 0;
  }

  
  /**
   * Public and overridable; every row loop in this class reads it to decide how many trailing
   * columns are control fields.
   */
  public int getNumTimestampControlFields() {
    return numTimestampControlFields;
  }




  /**
   * Turns the cache on with an empty map.
   */
  public void activateStatementCache(){
    statementCacheActivated = true;
    prepStmtCache.clear();
  }
  
  
  
  /**
   * Clears the flag first, then closes every cached statement, printing close failures, and
   * empties the map.
   */
  public void deactivateStatementCache(){
    statementCacheActivated = false;
    Iterator iter = prepStmtCache.keySet().iterator();
    while(iter.hasNext()){
      Object key = iter.next();
      if(key != null){
        try {
          ((PreparedStatement)prepStmtCache.get(key)).close();
        } catch (SQLException e3) {
          e3.printStackTrace();
        }
      }
    }
    prepStmtCache.clear();
  }
  
  
  
  /**
   * Returns a prepared statement for this connection and SQL, keyed by the connection's hash code
   * followed by the SQL text. When more than 20 are held, one entry chosen by HashMap iteration
   * order, not by age, is removed and closed before adding, so at most 21 stay open. With the
   * cache off, a fresh statement is returned.
   */
  private PreparedStatement getPreparedStatementFromCache(Connection conn, String sql) throws SQLException{
    if(statementCacheActivated == false){
      return conn.prepareStatement(sql);
    }
    
    PreparedStatement prepStmt = null;
    if(prepStmtCache.containsKey(conn.hashCode() + sql)){
      prepStmt = (PreparedStatement)prepStmtCache.get(conn.hashCode() + sql);
    } else {
      prepStmt = conn.prepareStatement(sql);
      if(prepStmtCache.size() > 20){
        ((PreparedStatement)prepStmtCache.remove(prepStmtCache.keySet().toArray()[0])).close();//clear one down from top to ensure we don't have a huge buildup
      }
      prepStmtCache.put(conn.hashCode() + sql, prepStmt);
    }
    return prepStmt;
  }

  
  
    /**
   * Executes script of the correct format, either mysql4 or mysql5 to create internet schema and make changes to it as required
   *  
   */
  public static void executeAlterScripts(Connection internetConn, String scriptLocation, boolean createShema, boolean verbose) throws IOException, SQLException, FileNotFoundException {
    
    // Runs internet_schema.sql when createShema is set, with COMMIT and DROP TABLE lines filtered
    // and errors thrown. It then runs internet_schema_alter.sql, or
    // internet_schema_alter_pre_mysql5.sql when calcIsMysqlVersion5 returns false, with commits
    // and drops allowed. scriptLocation is prefixed as is, so it needs its trailing separator.
    String alterScriptName = "";
    if(scriptLocation == null){scriptLocation = "";}
    
    
    alterScriptName = "internet_schema.sql"; 

    //create base internet schema
    if(createShema){
      if(verbose){ ExceptionManager.writeToErrorLog("start " + scriptLocation + alterScriptName); }
      executeSQLStatements(internetConn, scriptLocation + alterScriptName, false);
      if(verbose){ ExceptionManager.writeToErrorLog("end " + scriptLocation + alterScriptName); }
    }    
    
    //do alterations to schema, ignore errors
    alterScriptName = "internet_schema_alter_pre_mysql5.sql";    

    if(Downloader.calcIsMysqlVersion5(internetConn)){
      alterScriptName = "internet_schema_alter.sql";
    }
    // A SQL error in the alter script is logged and ignored, but it ends the rest of that script;
    // a missing file still throws.
    try {
      if(verbose){ ExceptionManager.writeToErrorLog("start " + scriptLocation + alterScriptName); }
      executeSQLStatements(internetConn,new BufferedReader(new FileReader(scriptLocation + alterScriptName)), verbose, true);
      if(verbose){ ExceptionManager.writeToErrorLog("end " + scriptLocation + alterScriptName); }
    } catch (SQLException e) {
      System.out.println("Ignored Exception running " + scriptLocation + alterScriptName + ": " + e.getMessage());
      ExceptionManager.writeToErrorLog("Ignored Exception running " + scriptLocation + alterScriptName + ": " + e.getMessage());
    }
  }

  
  /**
   * Appends one line to the download log, prefixed with the current time; the text "\n" alone
   * writes a bare blank line. The file is opened and closed on every call, and I/O errors are
   * logged instead of thrown.
   */
  public static void writeToDownloadLog(String text){
    String newLine = "\n";
    FileOutputStream fo = null;
    try {
      fo = new FileOutputStream(LOG_FILE, true);
      if(text.equals("\n")){
        fo.write(newLine.getBytes());
      } else {
        fo.write((SDF.format(new java.util.Date()) + "  " + text + newLine).getBytes());
      }
      fo.flush();
    } catch (IOException e1) {
      ExceptionManager.writeToErrorLog(e1);
    } finally {
      if(fo != null){
        try {
          fo.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }
  
  /**
   * Callbacks for addNewOrChangedSlaveRecordsToMasterDB; isInsert is true when the row had no
   * master id, and postUpdate runs after both connections commit.
   */
  public interface DataDownloadListener extends EventListener {
    /** Return false to prevent update from happening for this record */
    public boolean preUpdate(int sourceId, int masterId, Hashtable values, boolean isInsert) throws Exception;
    public boolean postUpdate(int sourceId, int masterId, Hashtable values, boolean isInsert) throws Exception;
  }


  /**
   * Same shape as DataDownloadListener.preUpdate but without a return value, so an implementation
   * cannot skip a record.
   */
  public interface DataUploadListener extends EventListener {
    public void preUpdate(int sourceId, int masterId, Hashtable values, boolean isInsert) throws Exception;
  }

}
