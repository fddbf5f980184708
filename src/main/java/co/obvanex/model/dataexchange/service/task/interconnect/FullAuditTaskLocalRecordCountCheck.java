/*
 * Collects the primary key ids of one table that match a given where clause. It passes them, with
 * AUDIT_BATCH_SIZE as the batch size, to FullAuditUtils.getNumberOfRecordsForListOfPrimaryId,
 * together with recordIdToCheck and recordCount. getReturnEntity later turns those two lists into
 * arrays. Read errors are rethrown with the table, key and where clause in the message.
 */
package co.obvanex.model.dataexchange.service.task.interconnect;

import co.obvanex.model.dataexchange.service.BlockListException;
import co.obvanex.model.dataexchange.service.HostDatabaseNotExistException;
import co.obvanex.model.dataexchange.service.InterconnectOutSyncException;
import co.obvanex.model.dataexchange.service.SqlAnaylzerException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedList;

public class FullAuditTaskLocalRecordCountCheck extends AbstractTask {
	
	private static int AUDIT_BATCH_SIZE = 1000;
	String whereClause;
	String tableName;
	String primaryKeyName;
	
	LinkedList<String> recordIdToCheck = new LinkedList<String>();
	LinkedList<Integer> recordCount = new LinkedList<Integer>();
	
	public FullAuditTaskLocalRecordCountCheck(String companyName, String tillName, String tableName, String primaryKeyName, String whereClause, String dbServerUrl, String clientFirebirdVersion){		
		super(DAILY_AUDIT_LOCAL_RECORD_COUNT_CHECK, companyName, tillName, dbServerUrl);
		setClientFirebirdVersion(clientFirebirdVersion);
		this.tableName = tableName;
		this.primaryKeyName = primaryKeyName;		
		this.whereClause = whereClause;		
	}
	
	@Override
	public void process() throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, InterconnectOutSyncException, BlockListException, SqlAnaylzerException, HostDatabaseNotExistException, Exception {
		Statement stmt = null;
		ResultSet rs = null;		
		try{
			// whereClause is appended verbatim, so it must be empty or a full clause: key id,
			// table items and "where active = 1" give "select id from items where active = 1".
			String sql1 = "select " + primaryKeyName + " from " + tableName + " "+whereClause;		
			ArrayList<Integer> recordCheckVAs = new ArrayList<Integer>();
			try {
				stmt = getStatement();
				stmt.setQueryTimeout(QUERY_TIME_OUT);
				rs = stmt.executeQuery(sql1);
				while (rs.next()){
					recordCheckVAs.add(rs.getInt(1));
				}
			}catch(Exception erer){
				// Any failure of the read, including one in getStatement, is rethrown as a plain
				// Exception that carries only the cause's message.
				throw new Exception("  " + tableName + " " + primaryKeyName + ": " + " where:"+whereClause + " Exception reading data from host, reason: " + erer.getMessage());				
			}finally {
				// rs is null if the query never ran, and the empty catch absorbs the exception
				// that close then raises.
				try{rs.close();}catch(Exception e){}
			}			
			FullAuditUtils.getNumberOfRecordsForListOfPrimaryId(tableName, primaryKeyName, recordCheckVAs, stmt, AUDIT_BATCH_SIZE, recordIdToCheck, recordCount);					
		}catch (Exception e) {
			throw e;
		}finally{
			if (rs != null) { try { rs.close(); } catch (Exception e) { } }			
			if (stmt != null) { try { stmt.close(); } catch (Exception e) { } }		
		}			
	}
	
	public FullAuditTaskLocalRecordCountCheckDataEntity getReturnEntity(){
		FullAuditTaskLocalRecordCountCheckDataEntity en = new FullAuditTaskLocalRecordCountCheckDataEntity();
		// With no ids the entity gets a single blank id and no count is set on it.
		if(recordIdToCheck.size() == 0){
			String arrayToReturn[] = { " " };
			en.setRecordIds(arrayToReturn);
		}else{
			en.setRecordIds(DownloadSyncTask.getStringArrayFromLinkedList(recordIdToCheck));
			en.setCount(DownloadSyncTask.getIntArrayFromLinkedList(recordCount));
		}		
		return en;
	}	
}
