/*
 * Measures how far a till's downloads lag behind the host's transaction log, counted in batches of
 * BATCH_SIZE entries, and tests that lag against a fixed limit. process must run first. It reads
 * the highest log_count from transaction_log_hdr, compares it with the till's downloaded position
 * from getDownloadedUpTo, and stores the result in syncBackLog. isSyncBackLogBelowAllowedLimit
 * then reads that field.
 */
package co.obvanex.model.dataexchange.service.task.interconnect;

import co.obvanex.model.dataexchange.service.HostDatabaseNotExistException;
import co.obvanex.model.dataexchange.service.TaskManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DailyAuditPreValidationSyncBackLogCheck extends AbstractTask{

	protected int siteTillId = 0;
	/**
	 * Stays -1 if process is not run or skips the calculation: site id 0, no positive log count, a
	 * downloaded position of 0, or a position not below the padded count.
	 */
	private int syncBackLog = -1;
	private final int maxAllowedBackLogBatches = 20;
	private final static int  BATCH_SIZE = 5000;
	
	
	public DailyAuditPreValidationSyncBackLogCheck(String companyName, String tillName, int siteTillId, String dbHostUrl, String clientFirebirdVersion){		
		super(DAILY_AUDIT_PRE_VALIDATION_SYNC_BACKLOG_CHECK, companyName, tillName, dbHostUrl, 90);
		setClientFirebirdVersion(clientFirebirdVersion);
		this.siteTillId = siteTillId;
	}
	
	
	
	@Override
	public void process() throws SQLException, HostDatabaseNotExistException {
		if(siteTillId!=0){
			int maxLogCount = 0;
			ResultSet rs = null;
			if(allowDebug) TaskManager.writeToLog("DailyAuditPreValidationSyncBackLogCheck 10", verbosDebugFileName);	
			try{	
				PreparedStatement ps = getPreparedStatement("select max(log_count) from transaction_log_hdr");
				rs = ps.executeQuery();
				// On an empty table max() still returns one row holding NULL, which getInt reads
				// as 0, so the backlog block is skipped.
				if(rs.next()){
					maxLogCount = rs.getInt(1);
				}		
				if(maxLogCount > 0){
					int downloadedUpTo = getDownloadedUpTo(siteTillId);
					if(maxLogCount == downloadedUpTo){ //means backlog is zero, currently downloading
						syncBackLog = 0;
					}else{
						// The padding is added before dividing, so a gap of 1 gives (1 + 10000) /
						// 5000 = 2 batches. A max of 50000 against 40000 downloaded gives (60000 -
						// 40000) / 5000 = 4, with integer division dropping any remainder.
						maxLogCount = maxLogCount + 10000;
						if(maxLogCount > downloadedUpTo && downloadedUpTo != 0){
							syncBackLog = (maxLogCount - downloadedUpTo)/BATCH_SIZE;	
							if(allowDebug) TaskManager.writeToLog("DailyAuditPreValidationSyncBackLogCheck 15 syncBackLog: " + syncBackLog + "  downloadedUpTo: " + downloadedUpTo, verbosDebugFileName);
						}
					}
				}
				if(allowDebug) TaskManager.writeToLog("DailyAuditPreValidationSyncBackLogCheck 20 maxLogCount: " + maxLogCount, verbosDebugFileName);
			}finally{
				try{ if(rs!=null){ rs.close(); } }catch(Exception e){}
			}
		}
	}
	
	// true when the backlog, counted in batches, does not exceed maxAllowedBackLogBatches
	public boolean isSyncBackLogBelowAllowedLimit(){
		boolean isSyncBackLogBelowAllowedLimit = false;
		
		// An uncomputed backlog of -1 also passes, so the check fails only after process has found
		// more than 20 batches.
		if(syncBackLog <= maxAllowedBackLogBatches)
			isSyncBackLogBelowAllowedLimit = true;
		
		if(allowDebug) TaskManager.writeToLog("DailyAuditPreValidationSyncBackLogCheck 30 syncBackLog: " + syncBackLog + " maxAllowedBackLogBatches: " + maxAllowedBackLogBatches + "  isSyncBackLogBelowAllowedLimit:  "  + isSyncBackLogBelowAllowedLimit, verbosDebugFileName);
		return isSyncBackLogBelowAllowedLimit;
	}
	
}
