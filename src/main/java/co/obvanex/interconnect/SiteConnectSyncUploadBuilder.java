package co.obvanex.interconnect;

import co.obvanex.model.dataexchange.service.RackSpaceCloudHelper;
import co.obvanex.model.dataexchange.service.task.interconnect.DownloadSyncTask;
import co.obvanex.model.dataexchange.service.task.interconnect.UploadSyncTask;
import co.obvanex.model.managers.ConnectSecurityManager;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.helpers.ArrayHelper;
import co.obvanex.model.utils.helpers.HTMLHelper;
import co.obvanex.persistence.Site;
import co.obvanex.persistence.SiteClsfn;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Vector;

import org.apache.commons.codec.binary.Base64;

public class SiteConnectSyncUploadBuilder {
	SiteConnect sc = null;
	SiteConnectSyncManager syncManager;
	private LinkedList<String> sqlsForUpload = new LinkedList<String>();
	LinkedList<String> blobList = new LinkedList<String>();
	private LinkedList<Integer> completedLocalTransactionLogIdsForUpload = new LinkedList<Integer>();
	int rowCounter = 0;
	private int lastTransactionLogId = 0;
	private int maxNumberOfRowsToUpload = 0;
	private int maxNumberOfBlobSizeToUploadInMB = 0;
	private boolean fillingGap = false;
	private long blobCharacterSize = 0;
	int[] primaryFulfilmentCache = null;



	public SiteConnectSyncUploadBuilder(SiteConnectSyncManager syncManager, SiteConnect sc){
		this.sc = sc;
		this.syncManager = syncManager;
	}

	int counter = 0;
	public void processRow(Statement stmtFrom, String tableName, int primaryKey,
			byte type, int siteTillId, int siteId, 
			int transLogId, int syncLevel, boolean ignoreLogging, int mirrorId) throws SQLException, Exception{

		//check to see if we have come to a logical commit interval of rows
		if(rowCounter >= maxNumberOfRowsToUpload ||
				(tableName.equalsIgnoreCase("blob_storage")  && isBlobSizeOverTheLimit())){
			// The commit check runs before this row is added, so a batch that reaches the row
			// limit is flushed at the start of the next call. The blob limit is only checked when
			// the incoming row is from blob_storage.
			syncManager.uploadCommit(siteTillId,mirrorId);
		}
		// Keeps the highest log id seen, including rows that the early returns below skip. The
		// header row written by addTransactionLogHdrRows therefore covers them too.
		if(lastTransactionLogId < transLogId){
			lastTransactionLogId = transLogId;
		}

		boolean debug = false;

		ResultSet rsSource = null;

		
		//Check to see if we may want to just skip this loop from upload
		//...usually this is if some row already exist at the master site.
		if(tableName.equalsIgnoreCase("SITE") && 
				primaryKey == 1) return;
		// These returns come before any logging, so the skipped log ids never enter
		// completedLocalTransactionLogIdsForUpload. They also do not count toward rowCounter or
		// counter.
		if(tableName.equalsIgnoreCase("ADDRESS") && 
				primaryKey == 1) return;
		if(tableName.equalsIgnoreCase("commit")	) return;
		if(tableName.equalsIgnoreCase("rollback")	) return;

		//get primary key for the table
		String primaryKeyCol = sc.getPrimaryKeyCol(stmtFrom, tableName);


		if(debug){
			ExceptionManager.writeToErrorLog(tableName + ":" + primaryKey + ":" + type);
		}

		//here we create a sql of form insert, update or delete for the row to be added 
		//to master, so transaction can be verified aftwerwards.
		//get insert for given primary key in table
		if(type == 3){
			//if the action is just a delete with no row
			//generate a sql to delete
			sqlsForUpload.add("delete from " + tableName + " where " + 
					primaryKeyCol + "=" + primaryKey);
			// A delete needs no source row, so it counts toward the commit interval even when
			// ignoreLogging is set.
			rowCounter++;

			//add delete sql to central mother repository
			if(ignoreLogging == false) {
				addToMasterTransactionLogSqlForUpload(tableName, primaryKey, type, siteTillId, syncLevel);
				completedLocalTransactionLogIdsForUpload.add(transLogId);
			}
		}else{
			ArrayList<String> colIgnoreList = new ArrayList<String>();
			//build a sql script
			String fieldListLessPK = 
					sc.getFieldListLessPK(stmtFrom, tableName, primaryKeyCol, colIgnoreList);

			String sql = "select " + primaryKeyCol + "," +
					fieldListLessPK + " from " + tableName + " where " + primaryKeyCol + "=?";

			//execute statement from query
			PreparedStatement pstmtFrom = 
					sc.getPreparedStatementFromCache(stmtFrom.getConnection(), sql);
			pstmtFrom.setInt(1, primaryKey);
			rsSource = pstmtFrom.executeQuery();
			boolean sourceExists = rsSource.next();

			//here are the individual cases to be dealt with
			//1. The table row does not currently exits we thrown it away and don't addToMasterTransactionLogSqlForUpload
			//to be logged.
			//2. the table does exist and 

			//1. We check first to see if the table row still exists, if it doesn't then we do
			//not add to be processed at the central repository.
			//We add to transaction even though we ignore row.  this enables us to clear down
			//the transaciotn log
			if(sourceExists == false){
				// The row is already gone locally, so no data SQL is sent. Its log id is still
				// marked completed so the local transaction log can be cleared; rowCounter is not
				// incremented.
				if(ignoreLogging == false) {
					addToMasterTransactionLogSqlForUpload(tableName, primaryKey, type, siteTillId, syncLevel);
					completedLocalTransactionLogIdsForUpload.add(transLogId);
				}
			}else{
				String sqlToAdd = null;
				String sqlInsertUpdateConversion = null;
				//2a. We check to see that the source row is a insert, we do not add again to the source_site table
				if(type == 1 || type == 4){
					// A null blob list is passed for the second statement of the pair, so blob
					// data is queued once per row rather than twice.
					sqlToAdd = getInsertSqlForUpload(rsSource, tableName, primaryKeyCol, 
							primaryKey, siteId, blobList);
					if(!DownloadSyncTask.ALLLOW_RECEIVER_TO_ANAYLZE_SQL_AND_EXTRACT_COLUMN_NAMES_AND_VALUES){
						sqlInsertUpdateConversion = getUpdateSql(rsSource, tableName, primaryKeyCol, 
								primaryKey, siteId, null);
					}
				}else if(type == 2){
					//2b. If we have an update then we copy the last state of the table
					//to the transaction server overwriting the previous state.
					sqlToAdd = getUpdateSql(rsSource, tableName, primaryKeyCol, 
							primaryKey, siteId, blobList);					
					if(!DownloadSyncTask.ALLLOW_RECEIVER_TO_ANAYLZE_SQL_AND_EXTRACT_COLUMN_NAMES_AND_VALUES){
						sqlInsertUpdateConversion = getInsertSqlForUpload(rsSource, tableName, primaryKeyCol, 
								primaryKey, siteId, null);
					}
				}
				// getInsertSqlForUpload or getUpdateSql returns null when a VENDOR_ARTICLE_SITE
				// row belongs to a site outside fulfillment. Nothing is uploaded for it, but its
				// log id is still marked completed below. On this branch ignoreLogging is not
				// checked.
				if(sqlToAdd != null){
					rowCounter++;
					sqlsForUpload.add(sqlToAdd);
					//add operation to master site
					addToMasterTransactionLogSqlForUpload(tableName, primaryKey, type, siteTillId, syncLevel);
				}
				//add the transaction to the master or central site so that is can be acknowledged later
				//here we log the local id, becuase we need to acknowledge what has been processed locally
				//only when we receive an ok from remote site
				completedLocalTransactionLogIdsForUpload.add(transLogId);							
				if(debug){
					ExceptionManager.writeToErrorLog(sqlToAdd);
				}
			}
		}
		counter ++;
		// Every 100 rows that reach this point, a "$T$" header is queued with the current highest
		// log id. The counter is not reset by clean(), so it runs across batches.
		if(counter >= 100){
			counter = 0;
			addTransactionLogHdrRows(siteTillId);
		}
	}
	/**
	 * getInsertSqlForUpload - in sql to insert and use heavy use of string buffers
	 * @param rs
	 * @param tableName
	 * @param primaryKeyColumn
	 * @param primaryKeyId
	 * @param siteId
	 * @param blobStorageList
	 * @return
	 * @throws Exception
	 */
	public String getInsertSqlForUpload(ResultSet rs, String tableName, 
			String primaryKeyColumn, int primaryKeyId, 
			int siteId, LinkedList<String> blobStorageList) 
					throws Exception{
		final boolean debug = false;

		StringBuffer targetSQL = new StringBuffer();
		//use a string buffer to build field names and values
		targetSQL.append("insert into " + tableName + " (" + primaryKeyColumn + ",");
		StringBuffer valueBuilder = new StringBuffer();
		valueBuilder.append(primaryKeyId + ",");

		int vasVendorArticleId = 0;
		int vasSiteId = 0;
		int vendorArticleSiteId = 0;
		// Read up front so the loop does not depend on the column order of site_id.
		if(tableName.equalsIgnoreCase("VENDOR_ARTICLE_SITE")){
			vendorArticleSiteId = rs.getInt("site_id");
		}
		
		//loop through fields
		for(int i = 1; i <= rs.getMetaData().getColumnCount(); i++){
			String columnName = rs.getMetaData().getColumnName(i);
			//already added to table
			if(columnName.equalsIgnoreCase(primaryKeyColumn)) continue;

			//get metadata for column
			String value = DownloadSyncTask.getFormattedValue(rs, tableName, i, null, false);
			//clean up strings that are not in xml character set
			value = stripNonValidXMLCharacters(value);

			//must be site that has been defined in fulfillment 
			//this is an upload exception rule
			//Note: it is possible that a site has been removed from fulfillment
			//and then the reference fulfillment threads will never be removed.
			if(tableName.equalsIgnoreCase("VENDOR_ARTICLE_SITE")){
				
				if(rs.getMetaData().getColumnName(i).equalsIgnoreCase("site_id")){
					//check to see if this a fulfillment site or the same site.
					vasSiteId = (int) ((Integer) rs.getObject(i));
					// A row for another site is kept only if that site is a sales or
					// stock-allocation site and appears in the primary list or in the secondary
					// list for this site. Any other case drops the whole row by returning null
					// part-way through the loop.
					if(vasSiteId != siteId){
						//see if this is a fulfillment site
						boolean isVirtualFulfillmentSite = false;
						//result siteId for 1st primary site, does not consider last site to be 
						//a primary site
						int[] primary = getFulfillmentSitesPrimary(siteId);
						
						//reference fulfillment site, i.e. secondary to primary local site
						Vector secondary = SiteClsfn.
								getFullfillmentSites(sc.getConnLocal(), SiteClsfn.SITE_TYPE_SECONDARY, siteId);
						
						//see if site is sales location, maybe it does exist !
						int vasSiteTypeDomainId = 
								Site.getSiteTypeDomainId(sc.getConnLocal(), vasSiteId);
						
						if(debug){
							SiteConnect.writeToLog("    190: vendor_article_site: " + 
								ArrayHelper.convertArrayToVector(primary) + 
								"    secondary: " + 
								 secondary  + 
								"    vasSiteTypeDomainId: " + 
								 vasSiteTypeDomainId);
						}

						if(vasSiteTypeDomainId == Site.SITE_TYPE_ALLOW_SALES ||
								vasSiteTypeDomainId == Site.SITE_TYPE_ALLOW_STOCK_ALLOCATION_ALLWAYS  ||
								vasSiteTypeDomainId == Site.SITE_TYPE_ALLOW_STOCK_ALLOCATION_ONLY){
							if(debug) SiteConnect.writeToLog("    200");
					// site does not exists in fulfillment, check to see if there is a site like this
							for(int i1 = 0; i1 < primary.length; i1++){
								if(debug) SiteConnect.writeToLog("    210");
								if(primary[i1] == vasSiteId){
									//uses now exception - rule, remove row
									isVirtualFulfillmentSite = true;
									break;
								}
							}
							if(debug) SiteConnect.writeToLog("    220");
	        		
							if(isVirtualFulfillmentSite == false){
								//check in secondary site	    		
								for(int i1 = 0; i1 < secondary.size(); i1++){
									if(debug) SiteConnect.writeToLog("    230");
									if(((Integer) secondary.get(i1))== vasSiteId){
										//uses now exception - rule, remove row
										isVirtualFulfillmentSite = true;
										break;
									}
								}
							}
							if(debug) SiteConnect.writeToLog("    240");
						}
						if(debug) SiteConnect.writeToLog("    245");
						if(isVirtualFulfillmentSite == false){
							if(debug) SiteConnect.writeToLog("    246");
							return null;
						}
						if(debug) SiteConnect.writeToLog("    250");
					}
				}else if(rs.getMetaData().getColumnName(i).
						equalsIgnoreCase("vendor_article_id")){
					vasVendorArticleId = (int) ((Integer) rs.getObject(i));
				}
			}
			if(debug) SiteConnect.writeToLog("    260");
			if(debug) SiteConnect.writeToLog("    270");
			// Columns are appended in result-set order, matching the select built in processRow,
			// with the primary key first.
			targetSQL.append(columnName);
			valueBuilder.append(value);

			//check for blob
			if(value.equals("$$BLOB$$") && blobStorageList != null){
				blobList.add(getBlobEncodedString(tableName, primaryKeyId, columnName, rs.getBytes(i)));
			}
			if(i<rs.getMetaData().getColumnCount()){
				targetSQL.append(",");
				valueBuilder.append(",");
			}

		}

		//add value to target sql 
		targetSQL.append(") values (" + valueBuilder.toString() + ")");
		return  targetSQL.toString();
	}

	/**
	 * 
	 * @param rs
	 * @param tableName
	 * @param primaryKeyColumn
	 * @return
	 * @throws SQLException
	 * @throws Exception 
	 */
	private String getUpdateSql(ResultSet rs, String tableName, 
			String primaryKeyColumn, int primaryKeyId, 
			int siteId, LinkedList<String> blobStorageList) throws Exception{
		//build a sql update script
		StringBuffer targetSQL = new StringBuffer();
		targetSQL.append("update "+tableName + " set ");	
		final boolean debug = false;

		int vasVendorArticleId = 0;
		int vasSiteId = 0;
		int vendorArticleSiteId = 0;
		if(tableName.equalsIgnoreCase("VENDOR_ARTICLE_SITE")){
			vendorArticleSiteId = rs.getInt("site_id");
		}
		
		for(int i = 1; i <= rs.getMetaData().getColumnCount(); i++){

			// The returned type is not used.
			rs.getMetaData().getColumnType(i);
			String columnName = rs.getMetaData().getColumnName(i);

			//skip the primary key
			if(primaryKeyColumn.equalsIgnoreCase(columnName)) continue;

			String value = DownloadSyncTask.getFormattedValue(rs, tableName, i, null, false);
			value = stripNonValidXMLCharacters(value);

			//ensure that we preserve the created_on field otherwise files end up in the blobtemp
			//folders.

			//possible if there is another non vendor_site site that has been changed,
			//first created by -- will fail
			//solution at the minute is to log the transaction and drop 
			//@TODO add a log for skipped rows
			if(tableName.equalsIgnoreCase("VENDOR_ARTICLE_SITE")){
				if(rs.getMetaData().getColumnName(i).equalsIgnoreCase(
						"site_id")){
					vasSiteId =(int) ((Integer)rs.getObject(i));
					if(vasSiteId != siteId){

						//this is an exception - behaviour
						//we must be site that has been defined in fulfillment 
						
						//see if this is a fulfillment site
						boolean isVirtualFulfillmentSite = false;
						//result siteId for 1st primary site, does not consider last site to be 
						//a primary site
						int[] primary = getFulfillmentSitesPrimary(siteId);
						
						//reference fulfillment site, i.e. secondary to primary local site
						Vector secondary = SiteClsfn.
								getFullfillmentSites(sc.getConnLocal(), SiteClsfn.SITE_TYPE_SECONDARY, siteId);
						
						//see if site is sales location, maybe it does exist !
						int vasSiteTypeDomainId = 
								Site.getSiteTypeDomainId(sc.getConnLocal(), vasSiteId);
						
						if(debug){
							SiteConnect.writeToLog("    190: vendor_article_site: " + 
								ArrayHelper.convertArrayToVector(primary) + 
								"    secondary: " + 
								 secondary  + 
								"    vasSiteTypeDomainId: " + 
								 vasSiteTypeDomainId);
						}

						if(vasSiteTypeDomainId == Site.SITE_TYPE_ALLOW_SALES ||
								vasSiteTypeDomainId == Site.SITE_TYPE_ALLOW_STOCK_ALLOCATION_ALLWAYS  ||
								vasSiteTypeDomainId == Site.SITE_TYPE_ALLOW_STOCK_ALLOCATION_ONLY){
							if(debug) SiteConnect.writeToLog("    200");
	        		// site does not exists in fulfillment, check to see if there is a site like this
							for(int i1 = 0; i1 < primary.length; i1++){
								if(debug) SiteConnect.writeToLog("    210");
								if(primary[i1] == vasSiteId){
									//uses now exception - rule, remove row
									isVirtualFulfillmentSite = true;
									break;
								}
							}
							if(debug) SiteConnect.writeToLog("    220");
	        		
							if(isVirtualFulfillmentSite == false){
								//check in secondary site	    		
								for(int i1 = 0; i1 < secondary.size(); i1++){
									if(debug) SiteConnect.writeToLog("    230");
									if(((Integer) secondary.get(i1))== vasSiteId){
										//uses now exception - rule, remove row
										isVirtualFulfillmentSite = true;
										break;
									}
								}
							}
							if(debug) SiteConnect.writeToLog("    240");
						}
						if(debug) SiteConnect.writeToLog("    245");
						if(isVirtualFulfillmentSite == false){
							if(debug) SiteConnect.writeToLog("    246");
							return null;
						}
						if(debug) SiteConnect.writeToLog("    250");
					}
				}else if(rs.getMetaData().getColumnName(i).
						equalsIgnoreCase("vendor_article_id")){
					vasVendorArticleId = (int) ((Integer) rs.getObject(i));
				}
				
				// For VENDOR_ARTICLE_SITE, created_on and created_by are left out of the update,
				// so the master keeps its own values.
				if(rs.getMetaData().getColumnName(i).
						equalsIgnoreCase("created_on") ||
						rs.getMetaData().getColumnName(i).
						equalsIgnoreCase("created_by")){
					continue; //we do not want columns to be added toipdate statement
				}
				//We have a risk here that this column may be set to blank whereas a value
				//should exists, if its a insert failure.
				if(vendorArticleSiteId > 0  && value.equals("null") && vendorArticleSiteId != siteId){
					continue;
				}
			}
			if(debug) SiteConnect.writeToLog("    260");

			//check to see if its the price value
			//ok to take the price from the master ? true or false set by gui control
			//VENDOR_ARTICLE
			if(tableName.equalsIgnoreCase("VENDOR_ARTICLE")){
				if(rs.getMetaData().getColumnName(i).
						equalsIgnoreCase("price") || 
						rs.getMetaData().getColumnName(i).
						equalsIgnoreCase("price_adj")){
					//Note cache to speed to speed stored here for batch process.
					//check to see if allowed to get it from the master price book ?
					//cache not ready
					if(sc.allowMasterPriceEditCache == null){
						sc.allowMasterPriceEditCache = 
								ConnectSecurityManager.allowMasterPriceEdit(sc.connLocal, 
										syncManager.getTillName());
					}
					///if not allowed to update prices skip
					if(sc.allowMasterPriceEditCache == false){ 
						continue;
					}
				}
			}
			if(debug) SiteConnect.writeToLog("    270");

			String s = columnName + "=" + value;
			targetSQL.append(s);

			//check to see if we blob
			if(value.equals("$$BLOB$$") && blobStorageList != null){
				blobList.add(getBlobEncodedString(tableName, primaryKeyId, columnName, rs.getBytes(i)));
			}
			if(i<rs.getMetaData().getColumnCount())
				targetSQL.append(",");
		}
		//remove unecessary , when no chnages have been detected
		//otherwise you end up with cmd that fails when no changes detected.
		if(targetSQL.charAt(targetSQL.length() - 1) == ','){
					targetSQL.deleteCharAt(targetSQL.length() - 1);
		}
		targetSQL.append(" where " + primaryKeyColumn + "=" + primaryKeyId);
		return targetSQL.toString();
	}

	private String getBlobEncodedString(String tableName,
			int primaryKeyId, String columnName, byte[] bytes) throws SQLException {
		final boolean debug = false;

		String blobString = null;

		//check to blob is image
		if(tableName.equalsIgnoreCase("blob_storage") && 
				columnName.equalsIgnoreCase("blob_item") &&
				bytes != null && UploadSyncTask.isValidImage(bytes)){
			//check image exists in cloud
			String imageUrl = RackSpaceCloudHelper.getIrImageUrl(syncManager.getCompanyName(), primaryKeyId);
			if(debug) 	ExceptionManager.writeToErrorLog("Image URL: " + imageUrl);

			boolean pingReachable = HTMLHelper.pingURL(imageUrl, 5, "‰PNG", null, -1, -1, null, false);

			if(pingReachable){
				//image already in cloud, send just the image link instead
				blobString =  Base64.encodeBase64String(imageUrl.getBytes());

				if(debug) ExceptionManager.writeToErrorLog("Image Exist");
				return  blobString;
			}
		}

		//default: encode the blob data itself
		if(bytes != null) {
			blobString =  Base64.encodeBase64String(bytes);
			blobCharacterSize += blobString.length();
			if(debug) ExceptionManager.writeToErrorLog("single blob size: " + blobString.length());
		}
		return blobString;
	}

	private void addToMasterTransactionLogSqlForUpload(String tableName, int primaryKey,
			byte type, int siteTillId, int syncLevel) throws SQLException {
		String sql = getToMasterTransactionLogSql(tableName, primaryKey, type, 
				siteTillId, -1, syncLevel); 
		if(sql != null)
			sqlsForUpload.add(sql);
	}

	void setMaxNumOfRowsToUpload(int maxNumberOfRowsToUpload){
		this.maxNumberOfRowsToUpload = maxNumberOfRowsToUpload;
	}

	void setMaxNumOfBlobRowsInMBToUpload(int maxNumberOfBlobRowsToUpload){
		this.maxNumberOfBlobSizeToUploadInMB = maxNumberOfBlobRowsToUpload;
	}
	/**
	 * getToMasterTransactionLogSql
	 * get script to add row to transaction log with new transaction ids reset
	 * for a central site
	 * @param tableName
	 * @param primaryKey
	 * @param type
	 * @return
	 * @throws SQLException
	 */
	private String getToMasterTransactionLogSql(String tableName, int primaryKey,
			byte type, int siteTillId, int transLogId, int syncLevel) throws SQLException {

		boolean actionOnly = false;
		//full replication
		if(syncLevel == 1){
			//action only if table is not a full replication table.
			if(sc.fullTableList.contains(tableName.trim().toUpperCase()) == false) 
				actionOnly = true;
		}else if(syncLevel == 0 
				|| syncLevel == -2){
			//action only if table is not a copy down replication table.
			if(sc.copyDownTableList.contains(tableName.trim().toUpperCase()) == false) 
				actionOnly = true;
		}
		// Calls from addToMasterTransactionLogSqlForUpload always pass -1. For a table outside the
		// replication list for this sync level, no stamp SQL is queued. Sync levels other than 1,
		// 0 and -2 always stamp.
		if(actionOnly && transLogId == -1)return null;
	

		String sql = "$$EO$$select newTransLogId from " + 
				"SP_STAMP_TRANSACTION_LOG" + "(" +
				"'" + tableName + "'," + 
				primaryKey  + "," + 
				type  + "," + 
				siteTillId  + "," +
				transLogId + "," +
				(transLogId > -1? 1 : 0) +
						")";
		return sql;
	}

	/**
	 * Returns the live list, which clean() empties. Callers must use it before clean() runs.
	 */
	public LinkedList<Integer> getCompletedLocalTransactionLogIds(){
		return completedLocalTransactionLogIdsForUpload;
	}

	/**
	 * addTransactionLogHdrRows
	 */
	private void addTransactionLogHdrRows(int siteTillId) {
		if(lastTransactionLogId > 0){
			// While filling a gap, deleted local rows may leave the highest id below what was
			// already actioned. Raising it to that maximum keeps the header from pointing
			// backwards. A failed query is only logged, and the header still uses the current
			// value.
			if(fillingGap){
				//we are trying to capture the case where we have deleted 
				//rows locally but at the time of gap filling the actual max was not
				//actioned at the master.
				ResultSet rs = null;
				Statement stmt = null;
				try{
					stmt = sc.connLocal.createStatement();
					rs = stmt.executeQuery("select max(transaction_log_id) from  transaction_log_actioned");
					if(rs.next()){
						int maxTransactionLogIdActioned = rs.getInt(1);
						//max id must be same size or high
						if(lastTransactionLogId < maxTransactionLogIdActioned){
							lastTransactionLogId = maxTransactionLogIdActioned;
						}
					}
				}catch(Exception e){
					ExceptionManager.writeToErrorLog(e);
				}finally{
					if(rs != null) try{rs.close();}catch(Exception e){}
					if(stmt != null) try{stmt.close();}catch(Exception e){}
				}
			}

			sqlsForUpload.add("$T$" + siteTillId + ":" + 
					lastTransactionLogId);
		}
	}

	public String[] getSqlsForUpload(int siteTillId) {
		// Each call appends another header row, so calling this twice for one batch queues two.
		addTransactionLogHdrRows(siteTillId);

		return DownloadSyncTask.getStringArrayFromLinkedList(this.sqlsForUpload);
	}

	public int getLastProcessedTranasctionLogId(){
		return lastTransactionLogId;
	}

	public String[] getBlobList(){
		return DownloadSyncTask.getStringArrayFromLinkedList(this.blobList);
	}


	/**
	 * clean - remove collection details
	 */
	public void clean() {
		sqlsForUpload.clear();
		blobList.clear();
		completedLocalTransactionLogIdsForUpload.clear();

		// counter, fillingGap and primaryFulfilmentCache are not reset here and carry over to the
		// next batch.
		rowCounter = 0;
		lastTransactionLogId = 0;
		blobCharacterSize = 0;

	}

	public String stripNonValidXMLCharacters(String in) {
		StringBuffer out = new StringBuffer(); // Used to hold the output.
		char current; // Used to reference the current character.

		// Null and empty input both give an empty string.
		if (in == null || ("".equals(in))) return ""; // vacancy test.
		for (int i = 0; i < in.length(); i++) {
			current = in.charAt(i); // NOTE: No IndexOutOfBoundsException caught
			// here; it should not happen.
			if (Character.isHighSurrogate(current) && i + 1 < in.length()
					&& Character.isLowSurrogate(in.charAt(i + 1))) {
				out.append(current).append(in.charAt(++i));
				continue;
			}
			if ( (current == 0x9) ||
					(current == 0xA) ||
					(current == 0xD) ||
					((current >= 0x20) && (current <= 0xD7FF)) ||
					((current >= 0xE000) && (current <= 0xFFFD)) ||
					((current >= 0x10000) && (current <= 0x10FFFF))) 
				out.append(current);
		}
		return out.toString();
	}

	public void setFillingGap(boolean fillingGap) {
		this.fillingGap = fillingGap;
	}

	private boolean isBlobSizeOverTheLimit(){
		final boolean debug = false;
		if(blobCharacterSize > 0){
			if(debug)ExceptionManager.writeToErrorLog("blob_length:" + (blobCharacterSize * 2 / 1024 / 1024));
			if(debug)ExceptionManager.writeToErrorLog("blob_length number of chars:" + blobCharacterSize);
			// Integer division counts characters, not bytes, in whole MB. 5,500,000 characters
			// gives 5, which meets a limit of 5. With a limit of 0, any encoded blob is over.
			int numOfMb = (int) (blobCharacterSize / 1024 / 1024);
			if(numOfMb >= maxNumberOfBlobSizeToUploadInMB){
				return true;
			}
			return false;
		}
		return false;
	}
	
	private int[] getFulfillmentSitesPrimary(int mainSiteId) throws SQLException, Exception{
		
		// The first mainSiteId fixes the result for every later call on this builder.
		if(primaryFulfilmentCache != null) return primaryFulfilmentCache;
		
		Vector siteVector = 
				SiteClsfn.getFullfillmentSites(sc.getConnLocal(), 
						SiteClsfn.SITE_TYPE_PRIMARY,
						mainSiteId);
		//site not appear to exists ? or not defined in fulfillment -- no worries
		//add main site as its own only site
		if(siteVector == null || siteVector.size() == 0){
			if(siteVector == null) siteVector = new Vector();
			siteVector.add(new Integer(mainSiteId));
		}
		primaryFulfilmentCache = new int[siteVector.size()];
		for(int i = 0; i < siteVector.size(); i++){
			int siteId = 
  					(int) ((Integer) siteVector.get(i));
			primaryFulfilmentCache[i] = siteId;
		}
		return primaryFulfilmentCache;
	}

}
