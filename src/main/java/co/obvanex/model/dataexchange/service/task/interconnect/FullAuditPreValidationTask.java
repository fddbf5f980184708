/*
 * Reads a till's audit starting point from the host. It takes the upload and download log
 * positions for the till's site from transaction_log_hdr and, if asked, the host transaction log
 * entries the till has not downloaded yet. process fills uploadedUpTo, downloadedUpTo and
 * transactionLogData, and getFullAuditParameters and getTransactionLogData hand them out
 * afterwards. Errors are logged, not thrown.
 */
package co.obvanex.model.dataexchange.service.task.interconnect;

import co.obvanex.model.dataexchange.service.BlockListException;
import co.obvanex.model.dataexchange.service.HostDatabaseNotExistException;
import co.obvanex.model.dataexchange.service.InterconnectOutSyncException;
import co.obvanex.model.dataexchange.service.SqlAnaylzerException;
import co.obvanex.model.dataexchange.service.TaskManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;

public class FullAuditPreValidationTask extends AbstractTask {

	int siteTillId;
	/**
	 * Both positions stay -1 when the site has no active header row of their type.
	 */
	int uploadedUpTo = -1;
	int downloadedUpTo = -1;
	boolean getHostTransactionLogData = false;
	LinkedList<String> transactionLogData = null;
	
	public FullAuditPreValidationTask(String companyName, String tillName, int siteTillId, String dbServerUrl, String clientFirebirdVersion, boolean getHostTransactionLogData){		
		super(DAILY_AUDIT_PREVALIDATION_TASK, companyName, tillName, dbServerUrl);
		setClientFirebirdVersion(clientFirebirdVersion);
		this.siteTillId = siteTillId;
		this.getHostTransactionLogData = getHostTransactionLogData;
	}
	
	@Override
	public void process() throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, InterconnectOutSyncException, BlockListException, SqlAnaylzerException, HostDatabaseNotExistException {
		Statement st = null;
		ResultSet rs = null;
		try{
			st = getStatement();
			st.setQueryTimeout(QUERY_TIME_OUT);

			rs = st.executeQuery("select log_count from transaction_log_hdr tlh where tlh.site_id = " + siteTillId + " and tlh.type_id = 2 and tlh.status = 1");		
			if (rs.next()){
				uploadedUpTo = rs.getInt(1);			
			}
			rs.close();
			rs = st.executeQuery("select log_count from transaction_log_hdr tlh where tlh.site_id = " + siteTillId + " and tlh.type_id = 1 and tlh.status = 1");
			if (rs.next()){
				downloadedUpTo = rs.getInt(1);			
			}			
			rs.close();	
			if(getHostTransactionLogData){
				transactionLogData = new LinkedList<String>();
				// With downloadedUpTo at 500 this lists entries from 501 on. If no download row
				// was found, -1 makes it list every entry of types 1, 2 and 4.
				String sql = "select TABLE_NAME, PRIMARY_KEY_ID from transaction_log where transaction_type in (1,2,4) and transaction_log_id > " + downloadedUpTo ; 
				rs = st.executeQuery(sql);		
				while (rs.next()){
					// Each entry is the table name and the primary key id joined by a colon.
					transactionLogData.add(rs.getString(1) + ":" + rs.getInt(2) );			
				}
			}
		}catch(Exception ex){
			// On failure only uploadedUpTo is reset to -1; downloadedUpTo and any entries already
			// gathered keep their values.
			TaskManager.writeToLog(ex);
			uploadedUpTo = -1;
		}finally{
			try{ if(rs!=null){ rs.close(); } }catch(Exception e){}
			try{if(st!=null){st.close();} }catch(Exception e){}
		}
	}
	
	/**
	 * Index 0 holds the upload position and index 1 the download position.
	 */
	public int[] getFullAuditParameters(){
		int[] toReturn = new int[2];
		toReturn[0] = uploadedUpTo;
		toReturn[1] = downloadedUpTo;
		return toReturn;
	}

	public String[] getTransactionLogData(){

		// A null or empty list gives a single blank entry rather than an empty array.
		if(transactionLogData != null && transactionLogData.size() > 0){
			return DownloadSyncTask.getStringArrayFromLinkedList(transactionLogData);
		}
		String[] toReturnStrings = new String[1];
		toReturnStrings[0] = " ";
		return toReturnStrings;
	}
}
