/*
 * Checks, for one table, which of a till's record ids the host lacks and whether a pending host
 * change explains each gap. The constructor takes recordIdToCheck and localRecordCount as parallel
 * arrays. process walks them index by index, asks FullAuditUtils for each entry's missing ids
 * through one shared Statement, and then looks each missing id up in transaction_log. Results
 * build up in dataToReturn, which getDataToReturn turns into an array.
 */
package co.obvanex.model.dataexchange.service.task.interconnect;

import co.obvanex.model.dataexchange.service.BlockListException;
import co.obvanex.model.dataexchange.service.ConfigManager;
import co.obvanex.model.dataexchange.service.HostDatabaseNotExistException;
import co.obvanex.model.dataexchange.service.InterconnectOutSyncException;
import co.obvanex.model.dataexchange.service.SqlAnaylzerException;
import co.obvanex.model.dataexchange.service.TaskManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedList;

public class FullAuditTaskHostRecordCountCheck extends AbstractTask {

	String[][] clientTransactionLogData = null;
	String[] recordIdToCheck;
	int[] localRecordCount;
	String tableName;
	String primaryKeyName;	
	/**
	 * Never cleared, so a second call to process appends to the first call's results.
	 */
	LinkedList<String> dataToReturn = new LinkedList<String>();
	/**
	 * These private fields hide the inherited fields of the same names and are set in the
	 * constructor from ConfigManager and the task's log file name.
	 */
	private boolean allowDebug = false;
	private String verbosDebugFileName = null;
	int siteTillId;
	
	public FullAuditTaskHostRecordCountCheck(String companyName, String tillName, int siteTillId, String dbServerUrl, String tableName, String primaryKeyName, String[] recordIdToCheck, int[] localRecordCount, String clientFirebirdVersion){		
		super(DAILY_AUDIT_HOST_RECORD_COUNT_CHECK, companyName, tillName, dbServerUrl);
		setClientFirebirdVersion(clientFirebirdVersion);		
		this.recordIdToCheck = recordIdToCheck;
		this.localRecordCount = localRecordCount;
		this.tableName = tableName;
		this.primaryKeyName = primaryKeyName;
		this.siteTillId = siteTillId;	
		allowDebug = (ConfigManager.getInstance()).isAllowDebug(DAILY_AUDIT_HOST_RECORD_COUNT_CHECK, companyName, tillName);
		verbosDebugFileName = getLogFileName(DAILY_AUDIT_HOST_RECORD_COUNT_CHECK);		
	}
	
	@Override
	public void process() throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, InterconnectOutSyncException, BlockListException, SqlAnaylzerException, HostDatabaseNotExistException {	
		if(recordIdToCheck!=null){
	
			if (allowDebug) TaskManager.writeToLog("10", verbosDebugFileName);			
			ResultSet rs = null;
				
			Statement stmt = null;
			if (allowDebug) TaskManager.writeToLog("20", verbosDebugFileName);
			try{
				stmt = getStatement();
				stmt.setQueryTimeout(QUERY_TIME_OUT);
								
				// localRecordCount must have at least as many entries as recordIdToCheck, or
				// indexing it with j throws.
				for(int j=0;j<recordIdToCheck.length;j++){
					
					ArrayList<Integer> missingRecord = FullAuditUtils.getMissingRecordByCompareToRemoteData(tableName, primaryKeyName, recordIdToCheck[j], localRecordCount[j], stmt);
					
					// if records missing, check to see if there are pending master downloads
					for(int i=0;i<missingRecord.size();i++){
						
						int recordId = missingRecord.get(i);
						boolean masterDownloadOutstanding = false;
						if (allowDebug) TaskManager.writeToLog("Record not exist", verbosDebugFileName);	
						// Both sides are upper-cased, so the table name matches regardless of its
						// stored case. A type 3 entry counts only if its id is past the site's
						// download position from the active type 1 header row; with no such row
						// the comparison is against NULL and matches nothing.
						String sql20 = "select transaction_log_id from transaction_log where upper(table_name) = '" + tableName.toUpperCase() + "' ";
						sql20 += " and primary_key_id = " + recordId;						
						sql20 += " and transaction_type = 3 and transaction_log_id > (select log_count from transaction_log_hdr tlh where tlh.site_id = "+siteTillId+" and tlh.type_id = 1 and tlh.status = 1)";
						rs = stmt.executeQuery(sql20);
						if (rs.next()){
							masterDownloadOutstanding = true;  
						}
						rs.close();
						// Set to null so the finally block does not close the same result set
						// again.
						rs = null;					
						if (allowDebug) TaskManager.writeToLog("masterDownloadOutstanding:"+masterDownloadOutstanding, verbosDebugFileName);					
						if (!masterDownloadOutstanding){
							if (allowDebug) TaskManager.writeToLog("Added to dataToReturn", verbosDebugFileName);						
							// For example, id 42 with a type 3 entry numbered 900 and a download
							// position of 850 is reported as INFO ONLY text; at a position of 950
							// only "42" is added.
							dataToReturn.add(recordId+"");
						}else if(masterDownloadOutstanding){							
							// insert the data in dataToReturn and display that record data has a master download pending
							dataToReturn.add("  INFO ONLY: " + tableName+" "+primaryKeyName+": "+recordId+" has a host download outstanding, choose Update Now! on Interconnect.");						
						}
					}	
				}	
			}finally{
				try{ if(rs!=null){ rs.close(); } }catch(Exception e){}
				try{ if(stmt!=null){ stmt.close(); } }catch(Exception e){}
			}			
		}
	}
	

	
	public String[] getDataToReturn(){
		if (allowDebug) TaskManager.writeToLog("dataToReturn size:"+dataToReturn.size(), verbosDebugFileName);
		// An empty result gives a single blank entry rather than an empty array.
		if(dataToReturn.size() > 0){
			return DownloadSyncTask.getStringArrayFromLinkedList(dataToReturn);
		}
		String[] toReturn = new String[1];
		toReturn[0] = " ";
		return toReturn;
	}
}
