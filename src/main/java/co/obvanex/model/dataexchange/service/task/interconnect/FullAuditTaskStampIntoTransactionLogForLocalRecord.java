package co.obvanex.model.dataexchange.service.task.interconnect;

import co.obvanex.model.dataexchange.service.BlockListException;
import co.obvanex.model.dataexchange.service.HostDatabaseNotExistException;
import co.obvanex.model.dataexchange.service.InterconnectOutSyncException;
import co.obvanex.model.dataexchange.service.SqlAnaylzerException;
import co.obvanex.model.dataexchange.service.TaskManager;
import co.obvanex.model.utils.helpers.StringHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class FullAuditTaskStampIntoTransactionLogForLocalRecord extends AbstractTask {

	String whereClause;
	String tableName;
	String primaryKeyName;
	String[] newTransLog;	
	/**
	 * Hides any inherited field of the same name, so this task logs to the file getLogFileName
	 * gives for its own task type.
	 */
	private String verbosDebugFileName = null;
	int siteTillId;
									
	public FullAuditTaskStampIntoTransactionLogForLocalRecord(String companyName, String tillName, int siteTillId, 
			String[] newTransLog, String dbServerUrl, String clientFirebirdVersion) 
	{
		super(DAILY_AUDIT_STAMP_HOST_TRANS_LOG_FOR_LOCAL_RECORD_CHECK, companyName, tillName, dbServerUrl);

		setClientFirebirdVersion(clientFirebirdVersion);
		this.newTransLog = newTransLog;
		this.siteTillId = siteTillId;
		verbosDebugFileName = getLogFileName(DAILY_AUDIT_STAMP_HOST_TRANS_LOG_FOR_LOCAL_RECORD_CHECK);
	}
	
	@Override
	public void process()
			throws InstantiationException, IllegalAccessException,
			ClassNotFoundException, SQLException,
			InterconnectOutSyncException, BlockListException,
			SqlAnaylzerException, HostDatabaseNotExistException, Exception 
	{		
		if(newTransLog != null)
		{
			PreparedStatement ps = getPreparedStatement("SELECT gen_id(GEN_TRANSACTION_LOG_ID,1) FROM RDB$database");
			// A till's key is its negated till_id when generators_start_id is set, and its site_id
			// otherwise. One row is added per till with till_id above 10 whose key differs from
			// siteTillId and has no row yet for this log id. Both placeholders take the new log
			// id.
			PreparedStatement psLogActioned = getPreparedStatement("insert into transaction_log_actioned (transaction_log_id, site_id) select ?, (case when t.generators_start_id is not null then t.till_id*-1 else t.site_id end)"+ 
			" from till t where t.till_id > 10 and (case when t.generators_start_id is not null then t.till_id*-1 else t.site_id end) <> "+siteTillId +
			"  and not exists (select 1 from transaction_log_actioned tla2 where tla2.transaction_log_id = "+
			"?" // put newly created transaction_log_id
			+" and tla2.site_id = (case when t.generators_start_id is not null then t.till_id*-1 else t.site_id end))");						
            
			PreparedStatement ps1 = getPreparedStatement("insert into transaction_log (transaction_log_id, table_name, primary_key_id, transaction_type) values (?, ?, ? ,4) ");
						
			for(int i =0; i<newTransLog.length; i++)
			{				
				int nextId = 0;
				// gen_id raises the generator by one on each call, so every entry gets its own id.
				ResultSet rs = ps.executeQuery();
				if (rs.next())
					nextId = rs.getInt(1);
				rs.close();

				// No row from the generator query leaves nextId at 0, and the entry is skipped.
				if (nextId > 0)
				{
					// values[0] is the table name, and values[1] must parse as an int, or
					// NumberFormatException is thrown before the commit.
					String [] values =  StringHelper.split(newTransLog[i], ":", true);
					ps1.setInt(1, nextId);	
					ps1.setString(2, values[0]);
					ps1.setInt(3, Integer.parseInt(values[1]));
					if (allowDebug)
						TaskManager.writeToLog(ps1.toString(), verbosDebugFileName);
					ps1.executeUpdate();
					
					psLogActioned.setInt(1, nextId);
					psLogActioned.setInt(2, nextId);
					
					if (allowDebug)
						TaskManager.writeToLog(psLogActioned.toString(), verbosDebugFileName);
					psLogActioned.executeUpdate();					
				}
				
			}
				dbConnection.commit();
				
		}			
		
	}

}
