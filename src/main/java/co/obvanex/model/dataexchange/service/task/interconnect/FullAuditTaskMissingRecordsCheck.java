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
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Compares, table by table, the ids a till holds with the host's: ids the till sent that the host
 * lacks are missing on host, host ids matching the till's where clause that the till did not send
 * are missing on local. A difference that a pending host download will settle is reported as INFO
 * ONLY text instead of the bare id.
 */
public class FullAuditTaskMissingRecordsCheck extends AbstractTask {
	
	FullAuditDataToSendEntity[] dataSentFromClient;	
	FullAuditDataToReturnEntity[] dataToReturn;
	
	private String verbosDebugFileName;	
	private String dateFromToRunAudit;
	
	public final static String STRING_TOKEN_TIMESTAMP = "$!TIMESTAMP!$";
	int siteTillId;
	
	/**
	 * dateFromToRunAudit is dd/MM/yyyy, or empty to audit without a start date.
	 */
	public FullAuditTaskMissingRecordsCheck(String companyName, String tillName, int siteTillId, String dbServerUrl, FullAuditDataToSendEntity[] dataSentFromClient, String clientFirebirdVersion, String dateFromToRunAudit){		
		super(DAILY_AUDIT_MISSING_RECORDS_CHECK, companyName, tillName, dbServerUrl);
		setClientFirebirdVersion(clientFirebirdVersion);
		this.siteTillId = siteTillId;
		this.dataSentFromClient = dataSentFromClient;
		this.dateFromToRunAudit = dateFromToRunAudit;
		verbosDebugFileName = getLogFileName(DAILY_AUDIT_MISSING_RECORDS_CHECK);
	}
	
	@Override
	public void process() throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, InterconnectOutSyncException, BlockListException, SqlAnaylzerException, HostDatabaseNotExistException, Exception {
		int count = dataSentFromClient == null ? 0 : dataSentFromClient.length;
		FullAuditDataToReturnEntity[] result = new FullAuditDataToReturnEntity[count];
		int downloadedUpTo = getDownloadedUpTo(siteTillId);
		Timestamp startFrom = getStartFromTime();
		Timestamp lastDownloadedUpTo = getLastDownloadedUpToTimeStamp(downloadedUpTo);
		// Host rows can only be expected on the till once it has downloaded past the audit start.
		boolean checkHostRecords = lastDownloadedUpTo != null && (startFrom == null || !lastDownloadedUpTo.before(startFrom));
		if (allowDebug) TaskManager.writeToLog("downloadedUpTo: " + downloadedUpTo + " lastDownloadedUpTo: " + lastDownloadedUpTo + " startFrom: " + startFrom, verbosDebugFileName);

		for (int i = 0; i < count; i++) {
			FullAuditDataToSendEntity data = dataSentFromClient[i];
			ArrayList<String> inClausesList = new ArrayList<String>();
			if (data.getRecordIds() != null) {
				for (String recordIds : data.getRecordIds()) {
					if (recordIds != null && recordIds.trim().length() > 0)
						inClausesList.add(recordIds.trim());
				}
			}

			// local records the host lacks; a pending host delete explains them
			ArrayList<String> missingOnHost = new ArrayList<String>();
			ArrayList<Integer> deletedOnHost = getPrimaryKeyIdsFromTransactionLog(data.getTableName(), 3, downloadedUpTo);
			for (String recordId : getMisstingPrimaryIds(data.getTableName(), data.getPrimaryKeyName(), inClausesList)) {
				missingOnHost.add(getDataToReturnText(deletedOnHost, recordId));
			}

			// host records the till lacks; a pending host insert explains them
			ArrayList<String> missingOnLocal = new ArrayList<String>();
			if (checkHostRecords) {
				HashSet<Integer> localIds = new HashSet<Integer>();
				for (String inClause : inClausesList) {
					for (String id : inClause.split(","))
						localIds.add(Integer.parseInt(id.trim()));
				}
				ArrayList<Integer> insertedOnHost = getPrimaryKeyIdsFromTransactionLog(data.getTableName(), 1, downloadedUpTo);
				insertedOnHost.addAll(getPrimaryKeyIdsFromTransactionLog(data.getTableName(), 4, downloadedUpTo));
				for (Integer hostId : getHostRecordIds(i, lastDownloadedUpTo)) {
					if (!localIds.contains(hostId))
						missingOnLocal.add(getDataToReturnText(insertedOnHost, hostId + ""));
				}
			}
			if (allowDebug) TaskManager.writeToLog(data.getTableName() + " missingOnHost: " + missingOnHost + " missingOnLocal: " + missingOnLocal, verbosDebugFileName);

			FullAuditDataToReturnEntity entity = new FullAuditDataToReturnEntity();
			entity.setTableName(data.getTableName());
			entity.setMissingOnHost(toArray(missingOnHost));
			entity.setMissingOnLocal(toArray(missingOnLocal));
			result[i] = entity;
		}
		dataToReturn = result;
	}

	/**
	 * With nothing to report a single blank entry is returned, never an empty array.
	 */
	private static String[] toArray(ArrayList<String> list) {
		if (list.size() == 0)
			return new String[] { " " };
		return list.toArray(new String[list.size()]);
	}

	/**
	 * The host's ids of the table that match the till's where clause, with the token standing for
	 * the time the till has downloaded up to.
	 */
	private ArrayList<Integer> getHostRecordIds(int index, Timestamp lastDownloadedUpToTimeStamp) throws Exception{
		FullAuditDataToSendEntity data = dataSentFromClient[index];
		String whereClause = data.getWhereClause() == null ? "" : data.getWhereClause();
		int tokens = StringHelper.countOccurences(STRING_TOKEN_TIMESTAMP, whereClause, STRING_TOKEN_TIMESTAMP.length());
		String sql = "select " + data.getPrimaryKeyName() + " from " + data.getTableName() + " " + whereClause.replace(STRING_TOKEN_TIMESTAMP, "?");
		if (allowDebug) TaskManager.writeToLog(sql, verbosDebugFileName);
		PreparedStatement ps = getPreparedStatement(sql);
		for (int i = 1; i <= tokens; i++) {
			ps.setTimestamp(i, lastDownloadedUpToTimeStamp);
		}
		return getIds(ps);
	}
	
	/**
	 * Ids of the table with a log entry of the type that the till has not downloaded yet.
	 */
	private ArrayList<Integer> getPrimaryKeyIdsFromTransactionLog(String tableName, int transactionType, int downloadedUpTo) throws Exception{		
		PreparedStatement ps = getPreparedStatement("select primary_key_id from transaction_log where upper(table_name) = ? and transaction_type = ? and transaction_log_id > ?");
		ps.setString(1, tableName.toUpperCase());
		ps.setInt(2, transactionType);
		ps.setInt(3, downloadedUpTo);
		return getIds(ps);
	}
	
	/**
	 * The ints of the first column of the query's rows.
	 */
	private static ArrayList<Integer> getIds(PreparedStatement ps) throws SQLException {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		ResultSet rs = ps.executeQuery();
		try {
			while (rs.next()) {
				ids.add(rs.getInt(1));
			}
		} finally {
			rs.close();
		}
		return ids;
	}
	
	private String getDataToReturnText(ArrayList<Integer> transactionLogPrimaryIds, String recordId){
		if (transactionLogPrimaryIds.contains(Integer.parseInt(recordId.trim())))
			return "  INFO ONLY: " + recordId + " has a host download outstanding, choose Update Now! on Interconnect.";
		return recordId;
	}
	
	/**
	 * ps selects the row by its primary key as its only parameter.
	 */
	public static boolean isPrimaryIdExists(PreparedStatement ps, int primaryKeyId) throws Exception {
		ps.setInt(1, primaryKeyId);
		ResultSet rs = ps.executeQuery();
		try {
			return rs.next();
		} finally {
			rs.close();
		}
	}	
	
	/**
	 * Each entry is a comma-separated id list; a list whose count matches the host's is skipped,
	 * otherwise its ids are checked one by one.
	 */
	private ArrayList<String> getMisstingPrimaryIds(String tableName, String primaryKeyName, ArrayList<String> inClausesList) throws Exception{	    
		ArrayList<String> missing = new ArrayList<String>();
		PreparedStatement psExists = getPreparedStatement("select 1 from " + tableName + " where " + primaryKeyName + " = ?");
		for (String inClause : inClausesList) {
			ArrayList<Integer> ids = FullAuditUtils.getArrayList(new String[] { inClause });
			StringBuilder placeholders = new StringBuilder();
			for (int i = 0; i < ids.size(); i++)
				placeholders.append(i == 0 ? "?" : ",?");
			PreparedStatement psCount = getPreparedStatement("select count(*) from " + tableName + " where " + primaryKeyName + " in (" + placeholders + ")");
			for (int i = 0; i < ids.size(); i++)
				psCount.setInt(i + 1, ids.get(i));
			int hostCount = 0;
			ResultSet rs = psCount.executeQuery();
			try {
				if (rs.next())
					hostCount = rs.getInt(1);
			} finally {
				rs.close();
			}
			if (hostCount != ids.size()) {
				for (Integer id : ids) {
					if (!isPrimaryIdExists(psExists, id))
						missing.add(id + "");
				}
			}
		}
		return missing;
	}		
	
	public FullAuditDataToReturnEntity[] getDataToReturn(){
		if (dataToReturn == null)
			return new FullAuditDataToReturnEntity[0];
		return dataToReturn;
	}
	
	private Timestamp getStartFromTime() throws ParseException{		
		if (dateFromToRunAudit == null || dateFromToRunAudit.trim().length() == 0)
			return null;
		return new Timestamp(new SimpleDateFormat("dd/MM/yyyy").parse(dateFromToRunAudit.trim()).getTime());
	}
	
	/**
	 * Creation time of the last host log entry the till has downloaded; null when there is none.
	 */
	private Timestamp getLastDownloadedUpToTimeStamp(int downloadedUpTo) throws Exception{
		PreparedStatement ps = getPreparedStatement("select created_on from transaction_log where transaction_log_id = ?");
		ps.setInt(1, downloadedUpTo);
		ResultSet rs = ps.executeQuery();
		try {
			if (rs.next())
				return rs.getTimestamp(1);
		} finally {
			rs.close();
		}
		return null;
	}
	
}
