/*
 * Applies one batch of SQL statements uploaded by a till to a company's host database, with Base64
 * blob values supplied separately. process() calls processData(), which stamps the client build
 * number and then feeds each statement in order through processRow(). processRow() rewrites
 * statements before running them: it swaps insert and update depending on whether the row exists,
 * and binds blob parameters or sends images to cloud storage. $T$ marker statements split the
 * batch into committed segments and record how far the transaction log has been applied; that
 * progress is written to transaction_log_hdr when processData() finishes. For companies using
 * several Firebird connections, a static map shared by every task serialises work on the same
 * vendor_article_site keys.
 */
package co.obvanex.model.dataexchange.service.task.interconnect;

import co.obvanex.model.dataexchange.service.CloudImageManager;
import co.obvanex.model.dataexchange.service.ConfigManager;
import co.obvanex.model.dataexchange.service.FirebirdLockManager;
import co.obvanex.model.dataexchange.service.HostDatabaseNotExistException;
import co.obvanex.model.dataexchange.service.InterconnectOutSyncException;
import co.obvanex.model.dataexchange.service.RackSpaceCloudHelper;
import co.obvanex.model.dataexchange.service.SqlAnaylzer;
import co.obvanex.model.dataexchange.service.SqlAnaylzerException;
import co.obvanex.model.dataexchange.service.TaskManager;
import co.obvanex.model.utils.ExceptionManager;

import com.rackspacecloud.client.cloudfiles.FilesException;
import com.rackspacecloud.client.cloudfiles.FilesNotFoundException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpException;

/**
 * Per-upload progress lives in instance fields, while the record-lock table is static and shared
 * by every instance in the JVM.
 */
public class UploadSyncTask extends AbstractTask {

	/**
	 * A marker statement such as "$T$12:345" splits on ":" into siteTillId "12" and
	 * lastTransactionLogNumberUploadedTo "345".
	 */
	public static final String STAMP_TRANSACTION_LOG_HDR="$T$";
	private String interconnectBuildNumber = null;
	/**
	 * Executed strictly in array order. When null, processData only stamps the build number and
	 * commits.
	 */
	private String[] sqlToRunOnHost = null;
	/**
	 * Entries are consumed in sequence across every $$BLOB$$ placeholder of every statement, using
	 * parameterCounter as the shared cursor.
	 */
	String[] blobList = null;
	/**
	 * Advanced by one for each blob entry bound or read. process() resets it to 0 only before a
	 * retry, because a failed first run has already moved it forward.
	 */
	int parameterCounter = 0;
	private ArrayList<String> additionalSqlToExecute = new ArrayList<String>();

	/**
	 * Set only by a $T$ marker. Once both this and the next field are non-null, deadlock errors
	 * are swallowed and the progress stamp is written.
	 */
	private String siteTillId = null;
	private String lastTransactionLogNumberUploadedTo = null;
	
	/**
	 * Each value lists the "siteId:vendorArticleId" keys currently held by any task on that server
	 * and company. The lists are read and changed only while synchronised on the list itself.
	 */
	private static ConcurrentHashMap<String, ArrayList<String>> tableRecordLock = new ConcurrentHashMap<String, ArrayList<String>>(); //store in format serverUrl:companyName
	/**
	 * Keys this task has claimed or is waiting to claim. They are released through unLockRecords
	 * in processData's finally block.
	 */
	private ArrayList<String> tableRecordLockedByThread = new ArrayList<String>();
	private boolean performRecordLock = false;
	
	/**
	 * The blob image directory is created only when blobs are supplied. mkdir creates just the
	 * last level, so the CUSTOMER_IMAGES folder under the root path has to exist already.
	 */
	public UploadSyncTask(String _companyName, String _tillName, String _dbHostUrl,
			String _interconnectBuildNumber, String[] _sqlToRunOnHost, String[] _blobList,String _charset,String clientFirebirdVersion) throws HostDatabaseNotExistException {

		super(UPLOAD_TASK,_companyName,_tillName,_dbHostUrl,90);
		
		this.charset = _charset;
		this.setClientFirebirdVersion(clientFirebirdVersion);
		this.sqlToRunOnHost = _sqlToRunOnHost;
		this.interconnectBuildNumber = _interconnectBuildNumber;
		this.blobList = _blobList;
	
		if(_blobList!=null && _blobList.length>0 ){
			File dir1 = new File (ConfigManager.getInstance().getRootPath()+"/"+"CUSTOMER_IMAGES"+"/"+_companyName);
			if(!dir1.exists()){
				dir1.mkdir();
			}
		}	
		// Record locking is decided once per task, from the company setting held by
		// FirebirdLockManager.
		performRecordLock = FirebirdLockManager.getInstance().isCompanyUseMultiFbConnection(_companyName);
	
	}

	/**
	 * Handles only the two null-column validation failures. It rolls back, activates whichever of
	 * the two named triggers is inactive, commits that change and reruns processData once.
	 * Exceptions from the rerun are outside the try and propagate unchanged. Any other
	 * SQLException, or a case where no trigger needed activating, rethrows the original error.
	 */
	@Override
	public void process() throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, InterconnectOutSyncException, SqlAnaylzerException, HostDatabaseNotExistException, Exception {

		//If upload failed due to a mandatory column being null,
		//check if there is any inactive trigger on the TRANSACTION_LOG_HDR or TRANSACTION_LOG table. If yes, activate them, and retry 1 more time.
		//Otherwise rethrow the original exception.
		boolean attemptToFixHostDb = true;
		try{
			processData();		
		}catch(SQLException e){

			if(!attemptToFixHostDb){
				throw e;
			}
			attemptToFixHostDb = false;

			if(e.getMessage().contains("validation error for column UPDATED_ON, value \"*** null ***\"") || e.getMessage().contains("validation error for column TRANSACTION_LOG_ID, value \"*** null ***\"")){
				//find out if there is any trigger update the TRANSACTION_LOG_HDR/TRANSACTION_LOG table which is not active. 
				dbConnection.rollback();
				// In Firebird's system table, RDB$TRIGGER_INACTIVE is 1 for a disabled trigger.
				String sql ="select RDB$TRIGGER_NAME, RDB$TRIGGER_INACTIVE from RDB$TRIGGERS where RDB$TRIGGER_NAME in ('TRI_TRANSACTION_LOG_UO','TRI_TRANSACTION_LOG_ID')";
				Statement stmt = null;
				try{
					stmt = dbConnection.createStatement();
					ResultSet rs = stmt.executeQuery(sql);
					boolean allowReprocessData = false;

					// Names are gathered before any ALTER runs. Executing another statement on the
					// same Statement closes its open ResultSet under JDBC, which would cut the
					// loop short.
					ArrayList<String> triggersToActive= new ArrayList<String>();
					while(rs.next()){
						if(rs.getInt(2)==1){
							triggersToActive.add(rs.getString(1));
						}
					}

					for(String triggerName:triggersToActive){
						TaskManager.writeToLog("Server: "+ serverUrl +" Company: "+ companyName+" Trigger: "+triggerName+" is inactive. Attempt to active the trigger.");
						stmt.executeUpdate("ALTER TRIGGER "+triggerName +" ACTIVE");
						TaskManager.writeToLog("Server: "+ serverUrl +"Company: "+ companyName+" Trigger: "+triggerName+" is active now.");
						allowReprocessData = true;
					}

					try{
						stmt.close();
					}catch(Exception e1){}
					stmt = null;
					// The commit makes the reactivated triggers take effect before the batch is
					// replayed.
					if(allowReprocessData){
						dbConnection.commit();						
						TaskManager.writeToLog("Company: "+ companyName+" Attempt to reprocess data.");
						// The rerun starts again from the first statement, so blob entries must be
						// read from index 0 again.
						parameterCounter=0;
						processData();
					}else{
						throw e;
					}						

				}finally{
					try{
						if(stmt!=null){
							stmt.close();
						}
					}catch(Exception e1){}
				}


			}else{
				throw e;
			}
		}
	}

	private void processData() throws HostDatabaseNotExistException, SQLException, Exception {
		Statement stmt = null;
		try {
			stmt = getStatement();
			// The JDBC timeout is in seconds, so 20*60 gives 1200 seconds per statement.
			stmt.setQueryTimeout(20*60);//20 minutes

			if(allowDebug){
				TaskManager.writeToLog("Upload 10",verbosDebugFileName);
			}

			// ------------------------- start stamp build number
			// ---------------------------------
			stampClientBuildNumber(stmt);
			// ========================= end stamp build number
			// ===================================
			if (sqlToRunOnHost != null) {		
				
				// Claims the keys for every statement up to the first $T$ marker before any of
				// them run. Later segments are claimed when processRow reaches each marker.
				if(performRecordLock){				
					lockRecordsForNextBatch(0);
				}
				
				for (int i = 0; i < sqlToRunOnHost.length; i++) {
					if(allowDebug){
						TaskManager.writeToLog("SQL: "+sqlToRunOnHost[i],verbosDebugFileName);
					}
					if(allowDebug){
						TaskManager.writeToLog("Upload 50",verbosDebugFileName);
					}
					String sql = sqlToRunOnHost[i];
					if(allowDebug){
						TaskManager.writeToLog("Upload 60",verbosDebugFileName);
					}
					
					this.processRow(i,stmt, sql,null,false);	
					
					if(allowDebug){
						TaskManager.writeToLog("Upload 70",verbosDebugFileName);
					}					
					
				}
			}

			// Commits the statements after the last $T$ marker; earlier segments were committed at
			// their markers.
			dbConnection.commit();
			if(allowDebug){
				TaskManager.writeToLog("Upload Complete",verbosDebugFileName);
			}
			

		}catch(Exception e){			
			// Once a $T$ marker has committed part of the batch, a deadlock or "cannot update
			// erased record" error is only logged. processRow has already rolled back the open
			// segment, and the stamp in finally records the committed progress.
			if(siteTillId!=null && lastTransactionLogNumberUploadedTo!=null && e.getMessage()!=null && (e.getMessage().contains("deadlock") || e.getMessage().contains("cannot update erased record"))){
				TaskManager.writeToLog("Partial commit is enabled and the exception won't be reported back to Interconnect","exception.log");
				TaskManager.writeToLog(e,"exception.log");
			}else{
				throw e;
			}			
		}finally {			
			// Runs on success and on failure, so tasks polling in lockRecordsForNextBatch are not
			// kept waiting by a failed upload.
			if(performRecordLock){				
				unLockRecords(tableRecordLockedByThread);
			}
			
			// The stamp is attempted twice back to back. If the second attempt throws, that
			// exception leaves the finally block and replaces any exception raised in the try.
			if(siteTillId!=null && lastTransactionLogNumberUploadedTo!=null){
				try{
					stampTransactionLogHdr();
				}catch(Exception e){
					TaskManager.writeToLog("Failed to stamp TLH table and retry in 3 seconds. ","exception.log");
					try {
						stampTransactionLogHdr();
					}catch(Exception e2){
						TaskManager.writeToLog("Second attempt to stamp TLH table failed. \n" +e2,"exception.log");	
						throw e2;
					}				
				}
			}

			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
			}


		}
	}


	/**
	 * Deletes then inserts, so the site's type 2, status 1 row carries the newest uploaded log
	 * number. It commits on its own, separately from the batch.
	 */
	private void stampTransactionLogHdr() throws SQLException {
		PreparedStatement ps = dbConnection.prepareStatement("delete from transaction_log_hdr where site_id=? and type_id=2 and status=1");
		try {
			ps.setString(1, siteTillId);
			ps.executeUpdate();
		} finally {
			ps.close();
		}
		ps = dbConnection.prepareStatement("insert into transaction_log_hdr(site_id,type_id,status,log_count) values (?,2,1,?)");
		try {
			ps.setString(1, siteTillId);
			ps.setString(2, lastTransactionLogNumberUploadedTo);
			ps.executeUpdate();
		} finally {
			ps.close();
		}
		dbConnection.commit();
	}

	/**
	 * Does nothing when the build number is null or empty. Otherwise it writes the number into
	 * till.profile_domain_id only when no till row with this till id already holds that exact
	 * value, which avoids a needless update.
	 */
	private void stampClientBuildNumber(Statement stmt) throws SQLException {

		if(interconnectBuildNumber != null && !interconnectBuildNumber.equals("")){
			String sql = "select count(*) from till where profile_domain_id = ? and till_id = ?";
			if(allowDebug){
				TaskManager.writeToLog("Upload 20",verbosDebugFileName);
			}
			
			int cnt = 0;
			PreparedStatement ps = dbConnection.prepareStatement(sql);
			try {
				ps.setString(1, interconnectBuildNumber);
				ps.setObject(2, getTillId());
				ResultSet rs = ps.executeQuery();
				if (rs.next()) {
					cnt = rs.getInt(1);
				}
				rs.close();
			} finally {
				ps.close();
			}
			if(allowDebug){
				TaskManager.writeToLog("Upload 30",verbosDebugFileName);
			}
			
			if(cnt == 0){
				sql = "update till set profile_domain_id = ? where till_id = ?";
				ps = dbConnection.prepareStatement(sql);
				try {
					ps.setString(1, interconnectBuildNumber);
					ps.setObject(2, getTillId());
					ps.executeUpdate();
				} finally {
					ps.close();
				}
			}
			if(allowDebug){
				TaskManager.writeToLog("Upload 40",verbosDebugFileName);
			}
		}

	}

	/**
	 * The order of the checks matters: marker statements, then $T$, then deletes, then the
	 * insert/update rewrite, blob binding and vendor_article_site clean-up. A SQLException rolls
	 * back to the last commit point before it is rethrown.
	 */
	private void processRow(int rowIndex,Statement stmt, String sqlToRun,String logFileName,boolean stampMirrowFbDb) throws Exception {
		ResultSet rs = null;
		String sql = sqlToRun;						
		try {

			// $$EO$$-prefixed statements and procedure calls bypass the table parsing and the
			// existence check. The prefix is stripped, and a select is run with its first row
			// fetched and discarded.
			if (sql.startsWith("$$EO$$") || sql.startsWith("execute procedure")) {

				if (sql.startsWith("$$EO$$")) {
					sql = sql.substring("$$EO$$".length(), sql.length());
				}
				
				if(sql.startsWith("select")){
					rs = stmt.executeQuery(sql);
					rs.next();
					rs.close();
				}else{
					stmt.executeUpdate(sql);
				}
				return;
			}
					
			// Committing here makes each $T$ marker a boundary: a later SQLException rolls back
			// only the statements after it. A marker without a ":" makes temp[1] throw
			// ArrayIndexOutOfBoundsException.
			if (sql.startsWith(STAMP_TRANSACTION_LOG_HDR)) {
				dbConnection.commit();
				
				String temp[] = sql.replace(STAMP_TRANSACTION_LOG_HDR, "").split(":");
				siteTillId = temp[0];
				lastTransactionLogNumberUploadedTo = temp[1];
				
				//When lock record is in place, different client can update the the same table without lock the same records.
				if(performRecordLock){
					unLockRecords(tableRecordLockedByThread);
					// Starting at rowIndex+1 scans from the statement after this marker up to the
					// next marker.
					lockRecordsForNextBatch(rowIndex+1);
				}
				
				return;
			}
			
			String tableName = SqlAnaylzer.getTableNameFromSql(sql).toLowerCase();			
			String primaryKeycolumnName = SqlAnaylzer.getPrimaryColumnNameFromSql(sql);
			Integer primaryKeyId = SqlAnaylzer.getPrimaryKeyIdFromSql(sql);
			if(allowDebug){
				TaskManager.writeToLog("Upload 20 process row:"+tableName+"|"+primaryKeycolumnName+"|"+primaryKeyId,verbosDebugFileName);
			}
			// Deletes run as sent, with no existence check or rewrite.
			if(sql.startsWith("delete")){
				 stmt.executeUpdate(sql);
				 return;
			}
			
			boolean ignoreRow = false;
			
			//domain_data rows with primary key 0 are skipped
			if(tableName!=null && tableName.equalsIgnoreCase("domain_data") && primaryKeyId!=null && primaryKeyId==0){
				ignoreRow = true;
			}
			
			if(!ignoreRow){
				
				// Only the exact text ='MSC', with no spaces, is rewritten: code='MSC' becomes
				// code='[MSC]'. Inserts later converted to updates are not affected, because this
				// check runs before the conversion.
				if(sql.startsWith("update")){
					//update all MSC to [MSC]	
					sql = sql.replace("='MSC'", "='[MSC]'");
				}
				boolean localRecordExist=false;								
				if(tableName!=null && primaryKeycolumnName!=null && primaryKeyId!=null){
					// For a vendor_article_clsfn insert with both article ids above 0, any
					// existing row for the same id pair is deleted first. This keeps one
					// classification per pair. Column names are looked up in uppercase, the form
					// getColumnAndValues is queried with.
					if (tableName.equalsIgnoreCase("vendor_article_clsfn")&& sql.startsWith("insert")){	
						HashMap<String, String> columnNameAndParameters = SqlAnaylzer.getColumnAndValues(sql);
						int vaId1 =0;
						if(columnNameAndParameters.containsKey("vendor_article_id1".toUpperCase())){
							vaId1=Integer.parseInt(columnNameAndParameters.get("vendor_article_id1".toUpperCase()));
						}	
						int vaId2=0;					
						if(columnNameAndParameters.containsKey("vendor_article_id2".toUpperCase())){
							vaId2=Integer.parseInt(columnNameAndParameters.get("vendor_article_id2".toUpperCase()));
						}					
						
						if(vaId1>0 && vaId2 > 0){
							String clsfnSql = "select vendor_article_clsfn_id from "+tableName+" where "+"vendor_article_id1"+"="+vaId1+" and "+"vendor_article_id2"+"="+vaId2;		
							if(allowDebug){
								TaskManager.writeToLog(clsfnSql,verbosDebugFileName);
							}
							rs = stmt.executeQuery(clsfnSql);
							if (rs.next()){
								//#######################################Delete the existing category-------------	
								clsfnSql = "delete from vendor_article_clsfn where "+"vendor_article_id1"+"="+vaId1+" and "+"vendor_article_id2"+"="+vaId2;	
								if(allowDebug){
									TaskManager.writeToLog(clsfnSql,verbosDebugFileName);
								}
								stmt.executeUpdate(clsfnSql);
							}
							rs.close();
						}
					}	
								
					//############################################ check if the record already exist in local #################### 
					String existsSql = "select * from "+tableName+" where "+primaryKeycolumnName+"="+primaryKeyId;		
					// The existence test uses the primary key parsed from the statement. The value
					// is concatenated into the SQL, so it relies on the Integer parse above.
					rs = stmt.executeQuery(existsSql);	
					if(allowDebug){
						TaskManager.writeToLog("Upload 30 process row:"+existsSql,verbosDebugFileName);
					}
					if (rs.next()){
						localRecordExist = true;
					}
					rs.close();
					
					if(allowDebug){
						TaskManager.writeToLog("Upload 40 process row: record exist?"+localRecordExist,verbosDebugFileName);
					}
					
					//#################### if insert and existed in local, or update and does not exist localy then do the opposite #############################
					if((localRecordExist && sql.startsWith("insert")) || (!localRecordExist && sql.startsWith("update"))){
						// An insert for a row that already exists becomes an update, and an update
						// for a missing row becomes an insert. Either way the uploaded values
						// still land.
						sql = SqlAnaylzer.convertInsertToUpdateOrRevert(sql);
					}
					
					if(allowDebug){
						TaskManager.writeToLog("Upload 50 process row: "+sql,verbosDebugFileName);
					}
				}else{
					// Without table, key column and key value, the statement runs exactly as sent,
					// and a blob_storage row is treated as not existing.
					System.out.println("Incomplete tablename or columnname or primary key id. Record exists precheck has been skiped");
					ExceptionManager.writeToErrorLog("Incomplete tablename or columnname or primary key id. Record exists precheck has been skiped");
				}
				
				//Process Blob Starts -----------------------------------------------							
				if (sql.contains("$$BLOB$$")) {

					// Each $$BLOB$$ becomes a positional "?", so parameter k matches the k-th
					// placeholder from the left.
					int numberOfParameters = SqlAnaylzer.getNumberOfByteParameters(sql);

					PreparedStatement ps = getPreparedStatement(sql.replace("$$BLOB$$", "?"));
					
					if(allowDebug){
						TaskManager.writeToLog(sql,verbosDebugFileName);
					}

					// General case: each placeholder takes the next blobList entry. If blobList is
					// null or empty, or the entry is null, SQL NULL is bound, and the cursor still
					// advances.
					if (!(blobList != null && tableName.equalsIgnoreCase("blob_storage") && numberOfParameters==2)){
						for (int k = 1; k <= numberOfParameters; k++) {
							byte[] blob = null;
							if (blobList != null	&& blobList.length>0 && blobList[parameterCounter] != null) {
								blob = Base64.decodeBase64(blobList[parameterCounter]);
							}		
							
							ps.setBytes(k, blob);						

							parameterCounter += 1;
						}
					}else{	
						// For blob_storage with exactly two placeholders, two entries are read in
						// order before either is bound.
						byte[] blobParameter1 = Base64.decodeBase64(blobList[parameterCounter]);
						parameterCounter += 1;
						byte[] blobParameter2 = Base64.decodeBase64(blobList[parameterCounter]);					
						parameterCounter += 1;
						byte[] blobItem=null;
						byte[] smallBlobItem=null;
						
						
						
						boolean isBlob1Image = isValidImage(blobParameter1);
						boolean isBlob2Image = isValidImage(blobParameter2);
						
						// If the row already exists and either value is an image, the statement is
						// skipped. The two entries were already consumed, so later statements
						// still read their own entries.
						if(localRecordExist && (isBlob1Image || isBlob2Image)){				
							return;
						}
						
						if(allowDebug){
							TaskManager.writeToLog("isBlob1Image:"+isBlob1Image+" isBlob2Image:"+isBlob2Image,verbosDebugFileName);
						}
						
						// For example, with 50,000 and 8,000 bytes the first becomes the stored
						// blob and is uploaded, and the second is kept as the small blob. A tie
						// favours the first. When a URL comes back, its bytes are stored in place
						// of the image.
						if(isBlob1Image && isBlob2Image){
							
							//store the larger image for cloud upload and save its url back.					
							if(blobParameter1.length>=blobParameter2.length){
								blobItem = blobParameter1;
								smallBlobItem = blobParameter2;
							}else{
								blobItem=blobParameter2;
								smallBlobItem = blobParameter1;
							}		
							
							String imageUrl =this.uploadImage(primaryKeyId,blobItem);													
							if(imageUrl!=null){
								blobItem=imageUrl.getBytes();
							}
						}else if(isBlob1Image && !isBlob2Image){
							blobItem=blobParameter2;	
							smallBlobItem = blobParameter1;
						}else{
							blobItem=blobParameter1;	
							smallBlobItem = blobParameter2;
						}
						
						// The column positions in the SQL decide which "?" each value fills. For
						// example, blobLoc 5 and smallBlobLoc 3 bind the blob to parameter 2 and
						// the small blob to parameter 1.
						int blobLoc = SqlAnaylzer.getBlobItemColumnLocation(sql);
						int smallBlobLoc = SqlAnaylzer.getSmallBlobItemColumnLocation(sql);
						if(blobLoc<0 || smallBlobLoc <0){
							throw new Exception("Can't detect blob or small blob location. Blob:"
							+blobLoc
							+" small Blob:"
							+smallBlobLoc);	
						}
						ps.setBytes(blobLoc>smallBlobLoc?2:1, blobItem);
						ps.setBytes(blobLoc>smallBlobLoc?1:2, smallBlobItem);
												
						
					}
										
					
					ps.executeUpdate();
				} else {
					stmt.executeUpdate(sql);					
				}			
				
				// After a vendor_article_site write, if more than one row shares vendor_article_id
				// and site_id, every row except the one with this primary key is deleted. It reads
				// the values from the statement as rewritten.
				if(tableName.equals("vendor_article_site")){					
					HashMap<String, String> columnAndValues = SqlAnaylzer.getColumnAndValues(sql);
					Integer vendorArticleId = Integer.parseInt(columnAndValues.get("vendor_article_id".toUpperCase()));
					Integer siteId = Integer.parseInt(columnAndValues.get("site_id".toUpperCase()));
					sql = "select count(*) from "+tableName+" where "+"vendor_article_id"+"=?"+ " and "+"site_id"+"=?";				
					if(allowDebug){
						TaskManager.writeToLog(sql+" "+vendorArticleId+"|"+siteId,verbosDebugFileName);
					}									
					PreparedStatement ps = this.getPreparedStatement(sql);
					ps.setInt(1, vendorArticleId);
					ps.setInt(2, siteId);				
					rs = ps.executeQuery();
					if(rs.next() && rs.getInt(1)>1){
						sql = "delete from "+tableName+" where "+primaryKeycolumnName+"<>"+primaryKeyId+" and "+"vendor_article_id"+"="+vendorArticleId+" and "+"site_id"+"="+siteId;		
						if(allowDebug){
							TaskManager.writeToLog(sql,verbosDebugFileName);
						}
						stmt.executeUpdate(sql);
					}
					rs.close();
					
				}
			}
		} catch (SQLException e) {
			// Undoes everything since the last commit, which is either the start of the batch or
			// the latest $T$ marker.
			dbConnection.rollback();
			TaskManager.writeToLog("Attempt to run the following sql on "+companyName+":"+sql,"exception.log");
			throw e;
		}finally{
			try {
				if (rs != null)
					rs.close();
			} catch (Exception e) {
			}

		}

	}

	/**
	 * Scans from rowIndex until a $T$ marker or the end. It adds a key for each non-delete
	 * vendor_article_site statement, for example site 7 and article 1234 give "7:1234". It then
	 * polls lockRecords until all keys are claimed together. Each failed attempt sleeps 500 ms.
	 * After more than 36000 attempts the list is cleared and IllegalStateException is thrown.
	 */
	private void lockRecordsForNextBatch(int rowIndex) throws SqlAnaylzerException {
		
		for(int i=rowIndex;i<sqlToRunOnHost.length;i++){
			String sql = sqlToRunOnHost[i];
			// Marker and procedure statements carry no table key and are skipped rather than
			// ending the scan.
			if (sql.startsWith("$$EO$$") || sql.startsWith("execute procedure")) {
				continue;
			}
				
			if (sql.startsWith(STAMP_TRANSACTION_LOG_HDR)) {
				break;
			}
			
			String tableName = SqlAnaylzer.getTableNameFromSql(sql).toLowerCase();
			if(allowDebug){
				TaskManager.writeToLog("lockRecordsForNextBatch:"+sql+" tableName: "+tableName,verbosDebugFileName);
			}
			//add table you wants to lock here!!!			
			if(tableName.equalsIgnoreCase("vendor_article_site") && !sql.trim().toLowerCase().startsWith("delete")){
				HashMap<String, String> columnAndValues = SqlAnaylzer.getColumnAndValues(sql);
				Integer vendorArticleId = Integer.parseInt(columnAndValues.get("vendor_article_id".toUpperCase()));
				Integer siteId = Integer.parseInt(columnAndValues.get("site_id".toUpperCase()));
				String keyToLock = siteId+":"+vendorArticleId;
				if(!tableRecordLockedByThread.contains(keyToLock)){
					tableRecordLockedByThread.add(keyToLock);
				}
			}
		}
		
		if(tableRecordLockedByThread.size()>0){			
			int counter =0 ;
			while(true){				
				//sleep 0.5 second if cannot lock the records.
				if(lockRecords(tableRecordLockedByThread)){
					break;
				}else{					
					try {
						Thread.sleep(500);
					} catch (Exception e) {
					}
				}	
				
				if(allowDebug){
					TaskManager.writeToLog("Waiting to obtain the lock for "+companyName+":"+tillName+"  ","TableRecordLock.log");
				}
				
				counter = counter+1;
				
				if(counter>36000){
					TaskManager.writeToLog("Can't obtain the lock after 5 mins for "+companyName+":"+tillName+"  ","Error.log");
					tableRecordLockedByThread.clear();
					throw new IllegalStateException("Can't obtain the record lock for "+companyName+":"+tillName);
				}
			}
		}
					
	}
		
	/**
	 * All or nothing: under the list's monitor, the keys are added only if none of them is already
	 * present, so two tasks never share a key. putIfAbsent leaves one list per server and company
	 * even if two tasks create it at once.
	 */
	private boolean lockRecords(ArrayList<String> keysToLock) {
		boolean isLockSuccess = true;
		try {
			ArrayList<String> tableRecords = tableRecordLock.get(serverUrl+":"+companyName);
			if (tableRecords == null) {
				// When another thread has already stored a list, putIfAbsent returns that list,
				// and it is used instead of the new one.
				tableRecords = tableRecordLock.putIfAbsent(serverUrl+":"+companyName, new ArrayList<String>());
				if (tableRecords == null) {
					// putIfAbsent successful, doSomethingWithValue can be
					// executed on the original value put into the map.
					tableRecords = tableRecordLock.get(serverUrl+":"+companyName);
				}
			}

			// synchronize on the ArrayList if and only if you need to perform
			// mutiple operations on the ArrayList atomically.
			synchronized (tableRecords) {
				boolean canLockAllRecords = true;
				for (String key : keysToLock) {					
					if (tableRecords.contains(key)) {
						canLockAllRecords = false;
						isLockSuccess = false;
						break;
					}
				}
				if (canLockAllRecords) {
					for (String key : keysToLock) {
						tableRecords.add(key);
					}
					isLockSuccess = true;
				}
			}
		}catch(Exception e){
			TaskManager.writeToLog("LockRecordFailed\n");
			TaskManager.writeToLog(e);
		}
		return isLockSuccess;
	}

	/**
	 * Each key is removed once from the shared list. Keys not present are ignored, and nothing
	 * happens if no list exists for this server and company yet.
	 */
	public void unLockRecords(ArrayList<String> keysToLock) {	
		try {
			ArrayList<String> tableRecords = tableRecordLock.get(serverUrl+":"+companyName);
			if (tableRecords != null) {
				synchronized (tableRecords) {
					for (String key : keysToLock) {
						tableRecords.remove(key);
					}									
				}
			}
		}catch(Exception e){
			TaskManager.writeToLog("UnLockRecordFailed\n"+e);
		}
	}
	
	private String getCommaSeparatedString(ArrayList<Integer> list){
		StringBuffer buffer = new StringBuffer();
		for(int i =0 ; i<list.size();i++){
			buffer.append(list.get(i));
			if(i<list.size()-1){
				buffer.append(",");
			}
		}
		return buffer.toString();
	}

	/**
	 * The file is named from the primary key, so id 42 gives "42.png". On FB_LIVE_URL the file is
	 * always rewritten. Elsewhere it is written only if neither the pending nor the processed
	 * folder already holds it. The cloud URL is returned whether or not a file was written.
	 */
	private String uploadImage(Integer primaryKeyId,byte[] blob) throws FilesNotFoundException, FilesException, IOException,HttpException,MalformedURLException,SQLException,InterruptedException{
		String fileName = primaryKeyId+".png";
		if(serverUrl.equalsIgnoreCase(FB_LIVE_URL)){
			saveByteToImageFile(blob,fileName);	
		}else{
			File imageFilePath = new File(ConfigManager.getInstance().getRootPath()+"/"+"CUSTOMER_IMAGES"+"/"+companyName+"/"+fileName);
			File imageFileProcessedPath = new File(ConfigManager.getInstance().getRootPath()+"/"+"CUSTOMER_IMAGES_PROCESSED"+"/"+companyName+"/"+fileName);
	
			//if it has been process or in the list, do nothing so avoid duplicate upload
			if(!imageFilePath.exists() && !imageFileProcessedPath.exists()){
				saveByteToImageFile(blob,fileName);			
			}
		}		
		
		return RackSpaceCloudHelper.getIrImageUrl(companyName, primaryKeyId);
	}


	/**
	 * Overwrites any file of the same name, because append is false. The path is registered with
	 * CloudImageManager only after a successful write and flush.
	 */
	private void saveByteToImageFile(byte[] bytes,String fileName) throws IOException, InterruptedException{
	
		FileOutputStream fo = null;
		try{
			String fullPath = ConfigManager.getInstance().getRootPath()+"/"+"CUSTOMER_IMAGES"+"/"+companyName+"/"+fileName;
			fo = new FileOutputStream(fullPath,false);
	        fo.write(bytes);
	        fo.flush();
	        
	        CloudImageManager.addImageToList(fullPath, fileName, companyName);
	        
		}finally{
			if (fo!=null){
				try{
					fo.close();
				}catch(IOException e){				
				}
			}
		}
	}
	
	/**
	 * Returns true only when an installed ImageIO reader decodes the bytes. Null input fails when
	 * the stream is built, and that exception is caught, so null gives false.
	 */
	public static boolean isValidImage(byte[] bytes) {
	    try {
	          InputStream in = new ByteArrayInputStream(bytes);
	          BufferedImage bImageFromConvert = ImageIO.read(in);
	          
	          if (bImageFromConvert != null){
	              return true;
	          }
	          else {
	              return false;
	          }           
	      } catch (Exception e) {
	          return false;
	      }
	}
	
	/**
	 * Counts as available once the input stream opens within 15 seconds for connect and 15 for
	 * read. No content is read.
	 */
	public static boolean isUrlAvailbleWithoutRetry(URL url) {
		InputStream in = null;
		try {
			URLConnection con = url.openConnection();
			con.setConnectTimeout(15*1000);
			con.setReadTimeout(15*1000);
			in = con.getInputStream();
		} catch (Exception e) {
			return false;
		}finally{			
			if(in!=null){
				try{
					in.close();
				}catch(Exception e1){}
			}
		}
		return true;
	}	
	
	/**
	 * Tries up to 60 times, sleeping one second after each failure, and returns as soon as one
	 * attempt succeeds.
	 */
	public static boolean isUrlAvailble(URL url) {		
		
		boolean returnValue = false;
		for(int retryConter=0;retryConter<60 && !returnValue;retryConter++){
			returnValue = UploadSyncTask.isUrlAvailbleWithoutRetry(url);
			if(!returnValue){
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {			
				}	
			}
		}
		return returnValue;
	}

	/**
	 * Reads the stream in 4096-byte chunks. On an IOException it returns whatever was read so far,
	 * possibly an empty array, and never null.
	 */
	public static byte[] readUrlIntoBytes(URL url){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		InputStream is = null;
		
	    try{
	    	is = url.openStream ();
	    	byte[] byteChunk = new byte[4096];
	    	int n;

	    	while ( (n = is.read(byteChunk)) > 0 ) {
	    		baos.write(byteChunk, 0, n);
	    	}
	    }catch(IOException e){
	    	System.err.printf ("Failed while reading bytes from %s: %s", url.toExternalForm(), e.getMessage());
	    	e.printStackTrace ();		      
	    }finally{
	    	if(is!=null){
	    		try{
	    		is.close();
	    		}catch(IOException e1){
	    			e1.printStackTrace ();
	    		}
	    	}
	    }
	    return baos.toByteArray();
	}
	
	/**
	 * Returns 0 until a $T$ marker has run. A marker number that is not numeric makes parseInt
	 * throw NumberFormatException.
	 */
	public int getLastTransactionLogNumberUploadedTo(){
		if(lastTransactionLogNumberUploadedTo==null){
			return 0;
		}else{
			return Integer.parseInt(lastTransactionLogNumberUploadedTo);
		}
		
	}
}
