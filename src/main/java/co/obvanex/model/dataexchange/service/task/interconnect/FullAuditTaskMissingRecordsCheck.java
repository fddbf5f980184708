package co.obvanex.model.dataexchange.service.task.interconnect;

import co.obvanex.model.dataexchange.service.BlockListException;
import co.obvanex.model.dataexchange.service.HostDatabaseNotExistException;
import co.obvanex.model.dataexchange.service.InterconnectOutSyncException;
import co.obvanex.model.dataexchange.service.SqlAnaylzerException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;

public class FullAuditTaskMissingRecordsCheck extends AbstractTask {
	
	FullAuditDataToSendEntity[] dataSentFromClient;	
	FullAuditDataToReturnEntity[] dataToReturn;
	
	private String verbosDebugFileName;	
	private String dateFromToRunAudit;
	
	public final static String STRING_TOKEN_TIMESTAMP = "$!TIMESTAMP!$";
	int siteTillId;
	
	public FullAuditTaskMissingRecordsCheck(String companyName, String tillName, int siteTillId, String dbServerUrl, FullAuditDataToSendEntity[] dataSentFromClient, String clientFirebirdVersion, String dateFromToRunAudit){		
		super(0, null, null, null);
		throw new Error("Unresolved compilation problems: \n\tThe import co.ir cannot be resolved\n\tStringHelper cannot be resolved\n");
	}
	
	@Override
	public void process() throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, InterconnectOutSyncException, BlockListException, SqlAnaylzerException, HostDatabaseNotExistException, Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	private ArrayList<Integer> getHostRecordIds(int index, Timestamp lastDownloadedUpToTimeStamp) throws Exception{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private ArrayList<Integer> getPrimaryKeyIdsFromTransactionLog(String tableName, int transactionType, int downloadedUpTo) throws Exception{		
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private String getDataToReturnText(ArrayList<Integer> transactionLogPrimaryIds, String recordId){
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public static boolean isPrimaryIdExists(PreparedStatement ps, int primaryKeyId) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}	
	
	private ArrayList<String> getMisstingPrimaryIds(String tableName, String primaryKeyName, ArrayList<String> inClausesList) throws Exception{	    
		throw new Error("Unresolved compilation problem: \n");
	}		
	
	public FullAuditDataToReturnEntity[] getDataToReturn(){
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private Timestamp getStartFromTime() throws ParseException{		
		throw new Error("Unresolved compilation problem: \n\tStringHelper cannot be resolved\n");
	}
	
	private Timestamp getLastDownloadedUpToTimeStamp(int downloadedUpTo) throws Exception{
		throw new Error("Unresolved compilation problem: \n");
	}
	
}
