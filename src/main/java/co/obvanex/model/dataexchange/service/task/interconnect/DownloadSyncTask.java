/*
 * Turns a site's or till's pending entries in the host transaction log into SQL statements that a
 * receiving database can replay, along with the log id behind each statement and base64 blob
 * contents. process() calls the SP_LOGS_TO_ACTION procedure (built in
 * createSpLogsToActionProcedure) for the entries. It then rereads each source row and renders it
 * through getInsertSql, getUpdateSql and getFormattedValue, with getPrimaryKeyCol naming the key
 * column. Extra statements for VENDOR_ARTICLE_SITE, STOCK_TAKE_ARTICLE and STOCK_MOVEMENT rows get
 * log id -1. sqlsForDownload and transactionLogIds grow in step, blobList gains one entry per
 * recorded $$BLOB$$ placeholder, and getReturnEntity() packs the three after process() has run.
 */
package co.obvanex.model.dataexchange.service.task.interconnect;

import co.obvanex.model.dataexchange.service.HostDatabaseNotExistException;
import co.obvanex.model.dataexchange.service.InterconnectOutSyncException;
import co.obvanex.model.dataexchange.service.PrimaryKeyNamesCacheManager;
import co.obvanex.model.dataexchange.service.SqlAnaylzer;
import co.obvanex.model.dataexchange.service.TaskManager;
import co.obvanex.model.utils.helpers.NumberHelper;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.persistence.Site;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.apache.commons.codec.binary.Base64;

/**
 * A DOWNLOAD_TASK whose output lists are instance fields filled by process(); nothing clears them,
 * so a second process() call on the same instance appends a second set of statements after the
 * first.
 */
public class DownloadSyncTask extends AbstractTask {
	/**
	 * Backtrack window written as a literal into the procedure text: the log scan starts this many
	 * ids before the site's stored start id, so a start id of 50000 scans transaction_log_id >
	 * 30000. Entries already listed in transaction_log_actioned for the site are still filtered
	 * out inside the procedure.
	 */
	private int ACCELERATOR_STAMP_BACKTRACK_REPEAT_COUNT = 20000;
	/**
	 * Statement i here belongs to log id i in transactionLogIds; the two lists must always have
	 * equal length, which process() checks at its end.
	 */
	private LinkedList<String> sqlsForDownload = new LinkedList<String>();
	/**
	 * Holds -1 for statements built here without a log row of their own, such as clean-up deletes
	 * and stored procedure calls.
	 */
	private LinkedList<Integer> transactionLogIds = new LinkedList<Integer>();

	/**
	 * Prefix put in front of the VENDOR_ARTICLE_SITE clean-up delete, which is paired with log id
	 * -1 rather than a real log id.
	 */
	public static final String EXECUTE_SQL_ONLY = "$$EO$$";
	/**
	 * Base64 blob contents in the order their $$BLOB$$ placeholders were written into
	 * sqlsForDownload; a null database value gives a null entry.
	 */
	LinkedList<String> blobList = new LinkedList<String>();

	/**
	 * When false, process() also builds the opposite form of each statement (an update for an
	 * insert, an insert for an update), without recording any blobs for it.
	 */
	public static boolean ALLLOW_RECEIVER_TO_ANAYLZE_SQL_AND_EXTRACT_COLUMN_NAMES_AND_VALUES = true;

	/**
	 * Multiplier applied to numeric SYSTEM_CODE.code1 values in getFormattedValue.
	 */
	private long motherboardId;
	/**
	 * Passed to SP_LOGS_TO_ACTION: a positive value matches a site id, a negative value matches a
	 * till id times -1 for tills with generators_start_id set, and 0 matches every till row.
	 */
	protected int siteTillId = 0;

	int totalCountCount = 0;
	
	LinkedList<String> contentToDownload = new LinkedList<String>();
	
	/**
	 * Maps a table name to its key column for this task only; filled by getPrimaryKeyCol.
	 */
	HashMap<String, String> primaryKeyCache = new HashMap<String, String>();

	/**
	 * Client memory figure read by getMaxRowsToDownload; any value below 200 halves the row limit.
	 */
	int clientMaxRam = 0;
	
	/**
	 * When true, process() keeps only SITE and TILL log entries and drops every other table.
	 */
	private boolean siteAndTillDownloadOnly = false;
	
	/**
	 * Running count of base64 characters recorded into blobList across the whole run; process()
	 * tests it with isBlobSizeOverTheLimit before each BLOB_STORAGE entry.
	 */
	private long blobCharacterSize = 0;
	
	/**
	 * Stores the client settings; charset is written to an inherited field, and
	 * clientFirebirdVersion is passed on through setClientFirebirdVersion.
	 */
	public DownloadSyncTask(String companyName, String tillName, int siteTillId, long motherboardId, int clientMaxRam, String dbServerUrl, String charset, boolean siteAndTillDownloadOnly, String clientFirebirdVersion) throws HostDatabaseNotExistException {
		super(DOWNLOAD_TASK, companyName, tillName, dbServerUrl);
		
		this.setClientFirebirdVersion(clientFirebirdVersion);
		
		this.charset = charset;
		this.motherboardId = motherboardId;
		this.clientMaxRam = clientMaxRam;
		this.siteTillId = siteTillId;
		this.siteAndTillDownloadOnly = siteAndTillDownloadOnly;
	}
	
	/**
	 * Fills sqlsForDownload, transactionLogIds and blobList: reads log entries from
	 * SP_LOGS_TO_ACTION, builds one statement per kept entry, then appends the queued stock-take
	 * and stock-quantity procedure calls. An error on a single entry is logged and that entry is
	 * skipped. An out-of-sync marker or a list size mismatch fails the whole run.
	 */
	@Override
	public void process() throws Exception {
		ResultSet rs = null;
		Statement stmt = null;

		try {
			ArrayList<ArrayList> rowsToCopy = new ArrayList<ArrayList>();

			String sql = "";
			// siteTillId is a Java int concatenated into the text, so the query needs no
			// parameters.
			sql = "select sp.transaction_log_id, sp.table_name, sp.primary_key_id, sp.transaction_type from SP_LOGS_TO_ACTION(" + siteTillId + ") sp";
			// Type 4 entries sort before all others, then the rest follow by log id; for example,
			// (id 10, type 2) and (id 12, type 4) come out as 12, then 10.
			sql += " order by case when sp.transaction_type = 4 then 0 else 1 end, sp.transaction_log_id";
	
			if (allowDebug) {
				TaskManager.writeToLog("Download 10 sql:" + sql, verbosDebugFileName);
			}
			
			stmt = getStatement();
			
			// The procedure must be in place before the select below reads from it.
			createSpLogsToActionProcedure(stmt);
			stmt.setQueryTimeout(QUERY_TIME_OUT);
			
			rs = stmt.executeQuery(sql);
	
			while (rs.next()) {
				// The procedure returns a single row with id -1 when the site's stored start log
				// id no longer exists in transaction_log; throwing here stops the run before any
				// statement is built.
				if (rs.getInt(1) == -1) throw new InterconnectOutSyncException();
				
				String tableName = rs.getString(2);
				// COMMIT and ROLLBACK entries carry no row to copy.
				if(tableName.equals("COMMIT")||tableName.equals("ROLLBACK")){
					continue;
				}
				if(siteAndTillDownloadOnly){
					if(!tableName.toUpperCase().equals("SITE")&&!tableName.toUpperCase().equals("TILL")){
						continue;
					}
				}
				
				// Row layout used by the loop below: log id, trimmed upper-case table name, key
				// id, transaction type.
				ArrayList al = new ArrayList();

				al.add(new Integer(rs.getInt(1))); //transactionLogId
				al.add(rs.getString(2).trim().toUpperCase() /*tableName*/);
				al.add(new Integer(rs.getInt(3))); //primaryKeyId
				al.add(new Byte(rs.getByte(4))); //type

				rowsToCopy.add(al);
			}
			// Closed here because rs is reused for each source-row query in the loop below.
			rs.close();

			//all the following for loop loads the sqls variable
			StringBuffer sqlBuffer = new StringBuffer();

			LinkedList<String> sitePriceAndSiteReplensihSettingSql = new LinkedList<String>();
			LinkedList<String> stockTakeSql = new LinkedList<String>();

			// Set afresh for every entry in the branches below.
			boolean processThisRow = true;
	
			for (int i=0; i < rowsToCopy.size(); i++) {
				ArrayList al = rowsToCopy.get(i);
				int transactionLogId = ((Integer) al.get(0)).intValue();

				String tableName = (String) al.get(1);
				int primaryKeyId = ((Integer) al.get(2)).intValue();
				int type = ((Byte) (al.get(3))).byteValue();

				// Once recorded blob text reaches the 5 MB estimate, every later BLOB_STORAGE
				// entry is dropped: no statement is built for it, and its log id is absent from
				// the returned ids.
				if(tableName.equalsIgnoreCase("blob_storage")&&this.isBlobSizeOverTheLimit(blobCharacterSize)){
					if(tableName.equalsIgnoreCase("system_code")&&transactionLogId==0&&type==1){
						processThisRow = true;
					}else{
						processThisRow = false;
					}
				}else{
					processThisRow = true;
				}

				if(processThisRow){
					try {
						// Looked up before any statement is built; a table without a key throws,
						// and the catch below skips the entry with nothing added, so both lists
						// stay aligned.
						String primaryKeyCol = getPrimaryKeyCol(tableName);
	
						sqlBuffer.delete(0, sqlBuffer.length());
	
						String sqlToAdd = null;
	
						boolean rsHasNext = false;
	
						// A delete needs only the key, since the source row is gone; for example,
						// table SITE with key SITE_ID and id 7 gives "delete from SITE where
						// SITE_ID=7".
						if (type == 3) { // DELETE
	
							//cannot do logic as we've deleted it, could check log parents if they are deleted too
							sqlToAdd = "delete from " + tableName + " where " + primaryKeyCol + "=" + primaryKeyId;
						} else { // INSERT or UPDATE
							//find the source row to create the transaction
							if (primaryKeyId == 0) {
								// Entries with key 0, such as the procedure's DOMAIN_DATA marker
								// row, add nothing to either list.
								continue; //skip
							}
							// The row is read as it is now, not as it was when logged, so several
							// log entries for one row all send its latest values.
							String sql1 = "select * from " + tableName + " where " + primaryKeyCol + "=?";
							PreparedStatement pstmtFrom = getPreparedStatement(sql1);
							pstmtFrom.setInt(1, primaryKeyId);
	
							rs = pstmtFrom.executeQuery();
	
							// When the row no longer exists, sqlToAdd stays null and becomes an
							// empty statement below, but the log id is still recorded.
							if (rs.next()) {
								rsHasNext = true;
								String sqlInsertUpdateConversion = null;
	
								// Type 1 becomes an insert, and types 2 and 4 become updates. The
								// procedure sets type 4 for VENDOR_ARTICLE_SITE, STOCK_TAKE and
								// STOCK_TAKE_ARTICLE entries and for the SYSTEM_CODE rows it
								// re-sends. Only the main statement receives blobList, so only its
								// placeholders get blob entries.
								if (type == 1) { // INSERT
									//Please note we now have 2 sqls for instances one that is not computed at
									//the receiver and one that is for the updater to be computed at the receiver
									sqlToAdd = getInsertSql(rs, tableName, primaryKeyCol, primaryKeyId, blobList);
									if (!ALLLOW_RECEIVER_TO_ANAYLZE_SQL_AND_EXTRACT_COLUMN_NAMES_AND_VALUES) {
										sqlInsertUpdateConversion = getUpdateSql(rs, tableName, primaryKeyCol, primaryKeyId, null);
									}
								} else if (type == 2 || type == 4) { // UPDATE
									//Please note we now have 2 sqls for instances one that is not computed at
									//the receiver and one that is for the updater to be computed at the receiver
									sqlToAdd = getUpdateSql(rs, tableName, primaryKeyCol, primaryKeyId, blobList);
									if (!ALLLOW_RECEIVER_TO_ANAYLZE_SQL_AND_EXTRACT_COLUMN_NAMES_AND_VALUES) {
										sqlInsertUpdateConversion = getInsertSql(rs, tableName, primaryKeyCol, primaryKeyId, null);
									}
								}
							}
						}
	
						// An empty string keeps this log id paired with a statement, so the two
						// lists stay the same length.
						if (sqlToAdd == null) {
							sqlToAdd = ""; //don't allow null exception to break the download
						}
						
						// VENDOR_ARTICLE statements pass through SqlAnaylzer.removeControlChars
						// after all their values are formatted.
						if(tableName.equalsIgnoreCase("vendor_article")){
							sqlToAdd = SqlAnaylzer.removeControlChars(sqlToAdd);
						}
	
						// Both lists grow together here; any extra statement for this entry is
						// added right after, with id -1.
						sqlsForDownload.add(sqlToAdd);
						transactionLogIds.add(Integer.valueOf(transactionLogId));
						if (allowDebug) TaskManager.writeToLog(sqlToAdd + "  transactionLogId: " + transactionLogId, verbosDebugFileName);
	
						String additionalSqlToExecute = null;
						
						// with a big amount of allocated vendor_article downloads we want to delete shops where the vendor_article is not allowed to be sold:
						if (allowDebug && !rsHasNext && type != 3 && tableName.equalsIgnoreCase("VENDOR_ARTICLE_SITE")) TaskManager.writeToLog("Blank Result set: " + companyName + " " + "VENDOR_ARTICLE_SITE:" + primaryKeyId, verbosDebugFileName);
	
						// Example: VENDOR_ARTICLE_SITE row 77 with vendor_article_id 5 and site_id
						// 3 adds "$$EO$$delete from vendor_article_site where vendor_article_id=5
						// and site_id=3 and vendor_article_site_id<>77". It is placed right after
						// the update for row 77, leaving only that row for the article and site.
						if (rsHasNext && type != 3 && tableName.equalsIgnoreCase("VENDOR_ARTICLE_SITE")) {
							int vasVendorArticleId = 0;
							int vasSiteId = 0;
	
							//before we submit this valid site (so it can be used in POS) we need to delete the other rows for the same vendor article and site
							for (int j = 1; j <= rs.getMetaData().getColumnCount(); j++) {
								String columnName = rs.getMetaData().getColumnName(j);
								if (columnName.equalsIgnoreCase("vendor_article_id")) {
									vasVendorArticleId = rs.getInt(j);
								} else if (columnName.equalsIgnoreCase("site_id")) {
									vasSiteId = rs.getInt(j);
								}
	
								// Stops scanning once both ids are positive; if either column is
								// missing or not positive, no delete is added.
								if (vasVendorArticleId > 0 && vasSiteId > 0) break; //we have all the variables
							}
	
							if (vasVendorArticleId > 0 && vasSiteId > 0)
								additionalSqlToExecute = EXECUTE_SQL_ONLY
										+ "delete from vendor_article_site where vendor_article_id="
										+ vasVendorArticleId + " and site_id="
										+ vasSiteId
										+ " and vendor_article_site_id<>"
										+ primaryKeyId;
						} else if (rsHasNext && type != 3 && tableName.equalsIgnoreCase("STOCK_TAKE_ARTICLE")) {
							// Stays 0 when the column is absent, and the procedure call is still
							// queued with 0.
							int stockTakeArticleId = 0;
	
							for (int j = 1; j <= rs.getMetaData().getColumnCount(); j++) {
								String columnName = rs.getMetaData().getColumnName(j);
								if (columnName.equalsIgnoreCase("stock_take_article_id")) {
									stockTakeArticleId = rs.getInt(j);
									break;
								}
	
							}
							// Queued rather than added directly, so these calls run after every
							// row statement; repeated log entries for one article queue repeated
							// calls.
							stockTakeSql.add("execute procedure SP_WS_ADJUST_LAST_STOCK_DATE (" + stockTakeArticleId + ")");
							
						} else if (rsHasNext && type != 3 && tableName.equalsIgnoreCase("STOCK_MOVEMENT")) {
							// site price and replenishment settings changed elsewhere are passed on
							// through the stock movement row
	
							int changedSiteQtySiteId = 0;
							int changedSiteQtyArticleId = 0;
	
							int changedSiteQtyTypeId = 0;
	
							// A STOCK_MOVEMENT row carries a site price in QUANTITY_REJECTED and
							// replenishment settings in SHORT_NOTE. Besides the row's own
							// statement, these become one SP_WS_ADJUST_STOCK_QUANTITY call.
							BigDecimal changedSiteQtyQtyRejected = null;
							String changedSiteQtyShortNote = "";
	
							for (int j = 1; j <= rs.getMetaData().getColumnCount(); j++) {
								// Each column read sits in its own try, so a bad value only leaves
								// its variable at the default. For example, a null
								// reason_code_domain_id makes intValue() throw a
								// NullPointerException, which is swallowed, leaving
								// changedSiteQtyTypeId at 0.
								try {
	
									if (rs.getMetaData().getColumnName(j).equalsIgnoreCase("quantity_accepted")) {
										continue;
									} else if (rs.getMetaData().getColumnName(j).equalsIgnoreCase("SITE_ID")) {
										changedSiteQtySiteId = ((Number) (rs.getObject(j))).intValue();
									} else if (rs.getMetaData().getColumnName(j).equalsIgnoreCase("ARTICLE_ID")) {
										changedSiteQtyArticleId = ((Number) (rs.getObject(j))).intValue();
									} else if (rs.getMetaData().getColumnName(j).equalsIgnoreCase("QUANTITY_REJECTED")) {
										// A null or negative quantity leaves the price unset.
										if (rs.getObject(j) != null && ((Number) (rs.getObject(j))).floatValue() >= 0) {
	
											// Built from the float, so the BigDecimal carries the
											// float's binary value until it is rounded to two
											// places below.
											changedSiteQtyQtyRejected = new BigDecimal(
													((Number) (rs.getObject(j))).floatValue());
	
										}
									} else if (rs.getMetaData().getColumnName(j).equalsIgnoreCase("reason_code_domain_id")) {
										if (((Number) (rs.getObject(j))).intValue() > 0) {
											changedSiteQtyTypeId = new Integer(((Number) (rs.getObject(j))).intValue()).intValue();
										}
									} else if (rs.getMetaData().getColumnName(j).equalsIgnoreCase("short_note")) {
										if (rs.getObject(j) != null) {
											changedSiteQtyShortNote = "" + rs.getObject(j);
										}
									}
								} catch (Exception e) {
								}
							}
	
							BigDecimal sitePrice = null;
							Integer replenishment = null;
							Float reorderLevel = null;
							Float maxOrderLevel = null;
	
							if (changedSiteQtyQtyRejected != null) {
								// Half-even rounding to two places; for example, 12.5f becomes
								// 12.50.
								sitePrice = changedSiteQtyQtyRejected.setScale(2, BigDecimal.ROUND_HALF_EVEN);
							}
	
							//now check if we should not do a price change
							if (changedSiteQtyTypeId != 49) {
								sitePrice = null;
							}
	
							//for the replenishment settings sync
							if (changedSiteQtyShortNote != null && !changedSiteQtyShortNote.trim().equals("")) {
								//set back to default                               
								if (changedSiteQtyShortNote.equals("-1:-1:-1")) {
									replenishment = -1;
									reorderLevel = -1f;
									maxOrderLevel = -1f;
								} else {
									// Parts are split on ':' and parsed one by one, and a missing
									// or unparsable part stays null. For example, "2:10" gives
									// replenishment 2, reorder level 10.0 and a null max order
									// level; the third read fails with an index error that is
									// swallowed.
									String[] replenValues = changedSiteQtyShortNote.split(":");
									try {
										//first value is the replenishment setting
										replenishment = Integer.parseInt("" + replenValues[0]);
									} catch (Exception e) {
	
									}
									try {
										//second value is the reorder level
										reorderLevel = Float.parseFloat("" + replenValues[1]);
									} catch (Exception e) {
	
									}
									try {
										//third value is the max order level
										maxOrderLevel = Float.parseFloat("" + replenValues[2]);
									} catch (Exception e) {
	
									}
								}
	
								//no price change if this is present
								sitePrice = null;
							}
	
							//round these numbers and change to string
							String reorderLvl = "null";
							// The string "null" stays when no level was parsed, so the procedure
							// receives an SQL null.
							if (reorderLevel != null) {
								// Rounded through NumberHelper.roundMonetaryValue before
								// concatenation.
								reorderLvl = "" + NumberHelper.roundMonetaryValue(reorderLevel.floatValue());
							}
	
							String maxOrderLvl = "null";
							if (maxOrderLevel != null) {
								maxOrderLvl = "" + NumberHelper.roundMonetaryValue(maxOrderLevel.floatValue());
							}
	
							// A null sitePrice or replenishment concatenates as the word null, and
							// getSiteId() comes from AbstractTask. Example: article 10, movement
							// site 3, receiving site 2, reason 49, price 12.50 and no note give
							// "execute procedure
							// SP_WS_ADJUST_STOCK_QUANTITY(10,3,2,49,12.50,null,null,null,0)".
							String sql1 = "execute procedure SP_WS_ADJUST_STOCK_QUANTITY(" + changedSiteQtyArticleId + "," + changedSiteQtySiteId + "," + getSiteId() + "," + changedSiteQtyTypeId + "," + sitePrice + "," + replenishment + "," + reorderLvl + "," + maxOrderLvl+",0)";
							// Deduplicated on exact text in first-seen order, so repeated
							// movements with identical settings call the procedure once.
							if (!sitePriceAndSiteReplensihSettingSql.contains(sql1)) {
								sitePriceAndSiteReplensihSettingSql.add(sql1);
							}
						}
	
						// Added directly after the statement it belongs to, so the clean-up delete
						// runs after the row it keeps has been written.
						if (additionalSqlToExecute != null) {
							sqlsForDownload.add(additionalSqlToExecute);
							transactionLogIds.add(Integer.valueOf(-1));
						}
						
					} catch (Exception e) {
						// A failure on one entry is logged and the loop moves on; because the
						// statement and its log id are added together, anything recorded before
						// the failure stays paired.
						e.printStackTrace();
						TaskManager.writeToLog(e); // EXCEPTIONS: catch individual records, this should not make download fail
					}
				}
			}

			// Stock-take calls go after every row statement and before the stock-quantity calls,
			// each with log id -1.
			for (int i = 0; i < stockTakeSql.size(); i++) {
				sqlsForDownload.add(stockTakeSql.get(i));
				transactionLogIds.add(Integer.valueOf(-1));
			}

			for (int i = 0; i < sitePriceAndSiteReplensihSettingSql.size(); i++) {
				sqlsForDownload.add(sitePriceAndSiteReplensihSettingSql.get(i));
				transactionLogIds.add(Integer.valueOf(-1));
			}
		} finally {
			// Closes the last source-row result set and the procedure statement even when the run
			// fails.
			try { if (rs != null) rs.close(); } catch (Exception e) { }
			try { if (stmt != null) stmt.close(); } catch (Exception e) { }
		}
		
		// Final check that every statement has exactly one log id; otherwise the getters would
		// hand out misaligned arrays.
		if (sqlsForDownload.size() != transactionLogIds.size()) {
			throw new Exception("UnMatched sqlsForDownload.size && transactionLogIds: " + sqlsForDownload.size() + "|" + transactionLogIds.size());
		}
	}
	
	
	/**
	 * Builds "insert into T (KEY,c1,...) values (id,v1,...)" from the current row of rsDest,
	 * writing the key column first from primaryKeyId and skipping it in the loop. For example,
	 * columns ID and NAME with key ID, id 5 and NAME 'x' give "insert into T (ID,NAME) values
	 * (5,'x')".
	 */
	public String getInsertSql(ResultSet rsDest, String tableName,
			String primaryKeyColumn, int primaryKeyId, LinkedList<String> blobFieldList)
			throws Exception {
		StringBuffer targetSQL = new StringBuffer();
	
		targetSQL.append("insert into " + tableName + " (" + primaryKeyColumn + ",");
		StringBuffer valueBuilder = new StringBuffer();
		valueBuilder.append(primaryKeyId + ",");
	
		for (int i = 1; i <= rsDest.getMetaData().getColumnCount(); i++) {
	
			String columnName = rsDest.getMetaData().getColumnName(i);
			if( columnName.equalsIgnoreCase(primaryKeyColumn))
				continue;
			String value = getFormattedValue(rsDest, tableName, i,
					motherboardId, true);
	
			targetSQL.append(columnName);
			valueBuilder.append(value);
	
			// The placeholder stays in the SQL text while the bytes travel separately in
			// blobFieldList; a null blob adds a null entry, so positions still match. A null
			// blobFieldList records nothing and leaves the size count unchanged.
			if (value.equals("$$BLOB$$") && blobFieldList != null) {
				byte[] blob = rsDest.getBytes(i);
				String blobContent = null;
	            if(blob!=null){
	            	blobContent = Base64.encodeBase64String(rsDest.getBytes(i));
	            	// Characters are counted, not bytes; isBlobSizeOverTheLimit converts them at
	            	// two bytes each.
	            	blobCharacterSize+=blobContent.length();
	            }
				if (allowDebug) {
					// The user_password content is masked in the debug log.
					TaskManager.writeToLog("blobContent:" + (columnName.equalsIgnoreCase("user_password") ? "****" : blobContent),
							verbosDebugFileName);
				}
	
				blobFieldList.add(blobContent);
			}
	
			// A comma goes after each column whose index is below the column count.
			if (i < rsDest.getMetaData().getColumnCount()) {
				targetSQL.append(",");
				valueBuilder.append(",");
			}
		}
	
		targetSQL.append(") values (" + valueBuilder.toString() + ")");
	
		return targetSQL.toString();
	}
	
	/**
	 * Builds "update T set c1=v1,... where KEY=id" from the current row, leaving the key column
	 * out of the set list. For example, NAME 'x' on key ID 5 gives "update T set NAME='x' where
	 * ID=5".
	 */
	private String getUpdateSql(ResultSet rsDest, String tableName, String primaryKeyColumn, int primaryKeyId, LinkedList<String> blobFieldList) throws Exception {
		StringBuffer targetSQL = new StringBuffer();

		targetSQL.append("update " + tableName + " set ");
		for (int i = 1; i <= rsDest.getMetaData().getColumnCount(); i++) {
			int colType = rsDest.getMetaData().getColumnType(i);
			String columnName = rsDest.getMetaData().getColumnName(i);
			if( primaryKeyColumn.equalsIgnoreCase(columnName)) 
				continue;

			String value = getFormattedValue(rsDest, tableName, i, motherboardId, true);

			targetSQL.append(columnName + "=");
			targetSQL.append(value);

			// Same recording rule as in getInsertSql; the running size count grows only for
			// non-null blobs.
			if (value.equals("$$BLOB$$") && blobFieldList != null) {
				byte[] blob = rsDest.getBytes(i);
				String blobContent = null;
				if(blob!=null){
					blobContent = Base64.encodeBase64String(rsDest.getBytes(i));
					this.blobCharacterSize += blobContent.length();
				}
				blobFieldList.add(blobContent);
			}

			if (i < rsDest.getMetaData().getColumnCount()) {
				targetSQL.append(",");
			}
		}

		targetSQL.append(" where " + primaryKeyColumn + "=" + primaryKeyId);

		return targetSQL.toString();
	}
	
	/**
	 * Returns the column value as SQL literal text. The checks run in this order: numeric
	 * SYSTEM_CODE.code1, then user_password (placeholder even when null), then CREATED_BY when
	 * switchCreatedBy, then a null value (the word null), then the JDBC column type. Both callers
	 * here pass true for switchCreatedBy.
	 */
	public static String getFormattedValue(ResultSet rsSource, String tableName, int col, Long motherboardId, boolean switchCreatedBy) throws Exception {
		String value = "";
		int colType = rsSource.getMetaData().getColumnType(col);
		String columnName = rsSource.getMetaData().getColumnName(col);
		if (tableName.equalsIgnoreCase("SYSTEM_CODE") && columnName.equalsIgnoreCase("code1")) {
			//a numeric code1 is multiplied by the motherboard id so the value is specific to the receiving machine
			String val = rsSource.getString(col);
			if (StringHelper.isNumber(val)) {
				try {
					// For example, code1 "12" with motherboard id 1000 becomes 12000; a parse
					// failure is rethrown, which makes process() skip the whole entry.
					value = "" + (Long.parseLong(val) * motherboardId);
				} catch (Exception ee) {
					value = "" + val;
					throw ee;
				}
			} else {
				value = "" + val;
			}
		} else if(columnName.equalsIgnoreCase("user_password")){
            
		    // Passwords always go through the blob channel as a placeholder, even when the value
		    // is null.
		    value = "$$BLOB$$";
            
        }else if (switchCreatedBy && columnName.equalsIgnoreCase("CREATED_BY")) {
			// The stored creator is replaced by the fixed literal 'MSC'.
			value = "'MSC'";
		} else if (rsSource.getObject(col) == null) {
			// Any other null value is sent as SQL null, binary columns included, so no blob entry
			// is recorded for it.
			value = "null";
		} else {
	
			if (colType == Types.TIMESTAMP) {
				// In this pattern the milliseconds follow a colon, not a dot; a new formatter is
				// made per call and uses the JVM's default time zone.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
				value = "'" + StringHelper.removeNonSQLFriendlyChars(sdf.format(rsSource.getTimestamp(col))) + "'";
			} else if (colType == Types.DATE) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				value = "'" + StringHelper.removeNonSQLFriendlyChars(sdf.format(rsSource.getDate(col))) + "'";
			} else if (colType == Types.CHAR) {
				// Text types are cleaned by StringHelper.removeNonSQLFriendlyChars and wrapped in
				// single quotes.
				value = "'" + StringHelper.removeNonSQLFriendlyChars(rsSource.getString(col)) + "'";
			} else if (colType == Types.VARCHAR) {
				value = "'" + StringHelper.removeNonSQLFriendlyChars(rsSource.getString(col)) + "'";
			} else if (colType == Types.LONGVARCHAR) {
				value = "'" + StringHelper.removeNonSQLFriendlyChars(rsSource.getString(col)) + "'";
			} else if (colType == Types.INTEGER) {
				// Numeric types are written unquoted.
				value = StringHelper.removeNonSQLFriendlyChars("" + rsSource.getInt(col));
			} else if (colType == Types.SMALLINT) {
				value = StringHelper.removeNonSQLFriendlyChars("" + rsSource.getInt(col));
			} else if (colType == Types.DOUBLE) {
				value = StringHelper.removeNonSQLFriendlyChars("" + rsSource.getDouble(col));
			} else if (colType == Types.FLOAT) {
				value = StringHelper.removeNonSQLFriendlyChars("" + rsSource.getFloat(col));
			} else if (colType == Types.BLOB
					|| colType == Types.BINARY
					|| colType == Types.LONGVARBINARY
					|| colType == Types.OTHER
					|| colType == Types.VARBINARY) {
				// Binary types and OTHER become a placeholder; the caller reads the bytes itself.
				value = "$$BLOB$$";
			} else {
				// Any other type, such as NUMERIC or BIGINT, uses the object's string form,
				// unquoted.
				value = StringHelper.removeNonSQLFriendlyChars("" + rsSource.getObject(col));
			}
		}
		return value;
	}

	/**
	 * Returns the first column, by field position, of the table's PRIMARY KEY constraint as read
	 * from the Firebird system tables, so a composite key yields only its first column.
	 */
	String getPrimaryKeyCol(String tableName) throws SQLException, Exception {
		// Cached per task and, by company, across tasks in PrimaryKeyNamesCacheManager, so each
		// table's catalogue lookup runs once. A failed lookup is not cached and throws again next time.
		if(primaryKeyCache.containsKey(tableName)){
			return ""+primaryKeyCache.get(tableName);
		}
		String cachedPrimaryKeyCol = PrimaryKeyNamesCacheManager.getInstance().getPrimaryKeyName(companyName, tableName);
		if(cachedPrimaryKeyCol != null){
			primaryKeyCache.put(tableName, cachedPrimaryKeyCol);
			return cachedPrimaryKeyCol;
		}
		String primaryKeyCol = null;
		ResultSet rs1 = null;
		// tableName is compared with rdb$relation_name exactly as given; process() passes it
		// trimmed and upper-cased.
		String sql = "select i.rdb$field_name from rdb$relation_constraints rc, rdb$index_segments i, rdb$indices idx where " +
				"(i.rdb$index_name = rc.rdb$index_name) and " +
				"(idx.rdb$index_name = rc.rdb$index_name) and " +
				"(rc.rdb$constraint_type = 'PRIMARY KEY') and " +
				"(rc.rdb$relation_name = '" + tableName + "') " +
				"order by i.rdb$field_position ";
		Statement stmt = null;

		try {
			stmt = getStatement();
			rs1 = stmt.executeQuery(sql);

			if (rs1.next()) {
				// System table names are fixed-width and space-padded, hence the trim.
				primaryKeyCol = rs1.getString(1).trim();
				primaryKeyCache.put(tableName, primaryKeyCol);
				PrimaryKeyNamesCacheManager.getInstance().putPrimaryKeyName(companyName, tableName, primaryKeyCol);
			} else {
				// Thrown when the table has no primary key constraint; process() then skips that
				// entry.
				throw new Exception("Could not find the primary key for " + tableName);
			}
		} finally {
			try { if (rs1 != null) rs1.close(); } catch (Exception e) { }
			try { if (stmt != null) stmt.close(); } catch (Exception e) { }
		}

		return primaryKeyCol;
	}

	/**
	 * A fresh array is built from the list on each call.
	 */
	public String[] getSqlsForDownload() {
		return getStringArrayFromLinkedList(sqlsForDownload);
	}

	public int[] getTransactionLogIds() {
		return getIntArrayFromLinkedList(transactionLogIds);
	}

	/**
	 * Entries line up, in order, with the $$BLOB$$ placeholders in getSqlsForDownload().
	 */
	public String[] getBlobs() {
		return getStringArrayFromLinkedList(blobList);
	}

	public static String[] getStringArrayFromLinkedList(LinkedList<String> list) {
		String[] arrayToReturn = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			arrayToReturn[i] = list.get(i);
		}
		return arrayToReturn;
	}

	/**
	 * Unboxes each entry into a primitive array of the same length.
	 */
	public static int[] getIntArrayFromLinkedList(LinkedList<Integer> list) {
		int[] arrayToReturn = new int[list.size()];
		for (int i = 0; i < list.size(); i++) {
			arrayToReturn[i] = list.get(i).intValue();
		}
		return arrayToReturn;
	}

	/**
	 * Copies the boxed values as they are into an array of the same length.
	 */
	public static Integer[] getIntegerArrayFromLinkedList(LinkedList<Integer> list) {
		Integer[] arrayToReturn = new Integer[list.size()];
		for (int i = 0; i < list.size(); i++) {
			arrayToReturn[i] = list.get(i);
		}
		return arrayToReturn;
	}

	/**
	 * Must be set before process() for the value to affect SYSTEM_CODE.code1.
	 */
	public void setMotherboardId(long motherboardId) {
		this.motherboardId = motherboardId;
	}

	public long getMotherboardId() {
		return motherboardId;
	}

	/**
	 * Example: clientMaxRam 128 gives 2500 rows, and 200 or more gives 5000.
	 */
	public int getMaxRowsToDownload() {
		if (clientMaxRam < 200) {
			return 2500;
		}

		return 5000;
	}

	/**
	 * Call after process(); before it runs, all three arrays are empty.
	 */
	public DownloadDataEntity getReturnEntity() {
		DownloadDataEntity en = new DownloadDataEntity();
		en.setSqls(getSqlsForDownload());
		en.setBlobs(getBlobs());
		en.setTransactionLogIds(getTransactionLogIds());
		return en;
	}
	
	/**
	 * Truncates to whole megabytes. For example, 2,621,439 characters is 5,242,878 bytes, or 4
	 * whole MB, so the result is false; 2,621,440 characters is exactly 5 MB, so it is true. Zero
	 * or negative counts are false.
	 */
	public static boolean isBlobSizeOverTheLimit(long blobCharacterSize){
		//each character is counted as two bytes, the limit is 5 MB
		if(blobCharacterSize>0){
			int numOfMb = (int)(((blobCharacterSize*2)/1024)/1024);
			if(numOfMb>=5){
				return true;
			}else{
				return false;
			}
		}else{
			return false;
		}
	}
	
	/**
	 * Builds the Firebird source for SP_LOGS_TO_ACTION and passes it on. For each matching site or
	 * till, the procedure reads sync_level, the 'Use Virtual Head Office' value (till profile over
	 * site profile over the default row), and the start log id from transaction_log_hdr, then
	 * emits the rows described below.
	 */
	private void createSpLogsToActionProcedure(Statement stmtMast) throws SQLException {
		// Sync level -1 includes nothing. Sync level 1 without virtual head office includes every
		// table except VENDOR_ARTICLE_SITE. With sync level -2, CUSTOMER entries are dropped, and
		// an ACTIVITY_CLSFN entry for a customer activity also emits that CUSTOMER as an insert
		// with a negated log id.
		String procName = "SP_LOGS_TO_ACTION";
		if (allowDebug) TaskManager.writeToLog("addPerformanceEnhancingProcedures 20", verbosDebugFileName);
		// Line breaks keep the source line-structured; the "--" comment inside the text needs one,
		// or everything after it would be commented out.
		String lf = "" + "\n";

		if (allowDebug) TaskManager.writeToLog("addPerformanceEnhancingProcedures 30", verbosDebugFileName);
		// If the start id is missing from transaction_log, the procedure emits one row with log id
		// -1. Otherwise it emits SYSTEM_CODE rows of code type 2 as inserts, then log rows upward
		// from the backtrack window, filtered by sync level and table. Transaction rows are kept
		// only for the receiving site or when they are deletes, and entries already in
		// transaction_log_actioned are dropped. Counted rows stop at 5000. If none were counted
		// but newer ids exist, one DOMAIN_DATA row with key 0 carries the highest id.
		String procString = "CREATE PROCEDURE " + procName + " ( " + lf +
				"\t    PARAM_SITE_TILL_ID INTEGER) " + lf +
				"\tRETURNS ( " + lf +
				"\t    TRANSACTION_LOG_ID INTEGER, " + lf +
				"\t    TABLE_NAME VARCHAR(55), " + lf +
				"\t    PRIMARY_KEY_ID INTEGER, " + lf +
				"\t    TRANSACTION_TYPE SMALLINT, " + lf +
				"\t    NOT_NEED_RESYNC SMALLINT, " + lf +
				"\t    CREATED_ON TIMESTAMP, " + lf +
				"\t    SYNC_LEVEL SMALLINT, " + lf +
				"\t    TRANS_ID INTEGER, " + lf +
				"\t    SITE_TILL_ID INTEGER) " + lf +
				"\tAS " + lf +
				"\tDECLARE VARIABLE START_TRANS_LOG_ID INTEGER; " + lf +
				"\tDECLARE VARIABLE LOG_ACTION_EXISTS SMALLINT; " + lf +
				"\tDECLARE VARIABLE INCLUDE SMALLINT; " + lf +
				"\tDECLARE VARIABLE IS_PASSED_TO_MY_SITE SMALLINT; " + lf +
				"    DECLARE VARIABLE USE_VIRTUAL_HEAD_OFFICE SMALLINT; " + lf +
				"\tDECLARE VARIABLE TRANS_ID1 INTEGER; " + lf +
				"\tDECLARE VARIABLE CUST_ID INTEGER; " + lf +
				"\tDECLARE VARIABLE SITE_ID INTEGER; " + lf +
				"    DECLARE VARIABLE MY_SITE_ID INTEGER; " + lf +
				"    DECLARE VARIABLE VAS_SITE_ID INTEGER; " + lf +
				"\tDECLARE VARIABLE ACTIVITY_CLSFN_DOMAIN_ID INTEGER; " + lf +
				"\tDECLARE VARIABLE TRANSACTION_LOG_ID1a INTEGER; " + lf +
				"\tDECLARE VARIABLE TABLE_NAME1a VARCHAR(55); " + lf +
				"\tDECLARE VARIABLE PRIMARY_KEY_ID1a INTEGER; " + lf +
				"\tDECLARE VARIABLE TRANSACTION_TYPE1a SMALLINT; " + lf +
				"\tDECLARE VARIABLE NOT_NEED_RESYNC1a SMALLINT; " + lf +
				"\tDECLARE VARIABLE CREATED_ON1a TIMESTAMP; " + lf +
				"\tDECLARE VARIABLE SYNC_LEVEL1a SMALLINT; " + lf +
				"\tDECLARE VARIABLE TRANS_ID1a INTEGER; " + lf +
				"    DECLARE VARIABLE COUNTER INTEGER; " + lf +
				"    DECLARE VARIABLE MAX_TRANS_LOG_ID INTEGER; " + lf +
				"    DECLARE VARIABLE TEMP_ID INTEGER; " + lf +
				"    DECLARE VARIABLE SHOW_OTHER_SITES_QTYS SMALLINT; " + lf +
				"    DECLARE VARIABLE NOVAL INTEGER; " + lf +
				"\tBEGIN  " + lf +
				"/* Version: 11400.560 */ " + lf +
				lf + lf +
				"    select case when count(*) < 20 then 1 else 0 end from till t where t.generators_start_id > 0 into :show_other_sites_qtys; " + lf +

				"    for select (case when t.generators_start_id is not null then t.till_id*-1 else t.site_id end) " + lf +
				"        from till t " + lf +
				"        where ((case when t.generators_start_id is not null then t.till_id*-1 else t.site_id end) = :param_site_till_id or :param_site_till_id = 0) " + lf +
				"        into :site_till_id" + lf +
				"        do begin" + lf +
				"\t    sync_level = 0; " + lf +
				"\t    if (site_till_id < 0) then begin " + lf +
				"\t        select sync_level from site s, till t where t.site_id = s.site_id and t.till_id = (:site_till_id*-1) into :sync_level; " + lf +
				"\t    end else begin " + lf +
				"\t        select sync_level from site where site_id = :site_till_id into :sync_level; " + lf +
				"\t    end " + lf + lf +

				"\t\tselect case when d3.domain_value is not null then d3.domain_value else case when d2.domain_value is not null then d2.domain_value else d1.domain_value end end " + lf +
				"\t\tfrom domain_data d1 " + lf +
				"       \t\tfull outer join domain_data d2 on d2.domain_type_domain_id = (select s.profile_domain_id from site s where s.site_id = (case when :site_till_id > 0 then :site_till_id else null end)) and d2.domain_description = 'Use Virtual Head Office' " + lf +
				"       \t\tfull outer join domain_data d3 on d3.domain_type_domain_id = (select t.profile_domain_id from till t where t.till_id = (case when :site_till_id < 0 then :site_till_id * -1 else null end)) and d3.domain_description = 'Use Virtual Head Office' " + lf +
				"\t\twhere d1.domain_type_domain_id = 52 and d1.domain_description = 'Use Virtual Head Office' " + lf +
				"        into :use_virtual_head_office; " + lf + lf +

				"\t    select log_count from transaction_log_hdr tlh where tlh.site_id = :site_till_id and tlh.type_id = 1 and tlh.status = 1 into :start_trans_log_id; " + lf +
				"\t    select first 1 1 from transaction_log_actioned where site_id = :site_till_id into :log_action_exists; " + lf + lf +
				"\t    if (start_trans_log_id is null) then start_trans_log_id = 0; " + lf +
				"\t    if (log_action_exists is null) then log_action_exists = 0; " + lf + lf +

				"\t    not_need_resync = 1; " + lf +
				"\t    if (start_trans_log_id > 0) then " + lf +
				"\t        select count(*) from transaction_log tl where tl.transaction_log_id = :start_trans_log_id into :not_need_resync; " + lf + lf +

				"        counter = 0; " + lf +
				"        max_trans_log_id = 0; " + lf + lf +
				"\t    if (not_need_resync = 0) then begin " + lf +
				"\t        transaction_log_id = -1; " + lf +
				"\t        suspend; " + lf +
				"\t    end else begin " + lf +
				"\t       for select 'SYSTEM_CODE',sc.system_code_id,1 from system_code sc, till t " + lf +
				"\t       where (t.till_id = (case when :site_till_id < 0 then :site_till_id * -1 else null end) " + lf +
				"\t          or t.site_id = (case when :site_till_id > 0 then :site_till_id else null end)) and sc.code_type_id = 2 " + lf +
				"\t        into :table_name, :primary_key_id, :transaction_type do begin " + lf +
				"\t        suspend;" + lf +
				"\t        counter = counter + 0; " + lf +
				"\t        end " + lf + lf +
				"\t        for select tl.transaction_log_id, tl.table_name, tl.primary_key_id, tl.transaction_type, tl.created_on " + lf +
				"\t        from transaction_log tl " + lf +
				"\t        where tl.transaction_log_id > (:start_trans_log_id - " + ACCELERATOR_STAMP_BACKTRACK_REPEAT_COUNT + ") " + lf +
				"            order by tl.transaction_log_id asc " + lf +
				"\t        into :transaction_log_id, :table_name, :primary_key_id, :transaction_type, :created_on " + lf +
				"\t        do begin " + lf +
				"\t            include = 0; " + lf +
				"                if (transaction_log_id > :max_trans_log_id) then max_trans_log_id = transaction_log_id; " + lf +
				"\t            if (sync_level = 1 and use_virtual_head_office = 0) then begin " + lf +
				"\t                if (upper(table_name) = 'VENDOR_ARTICLE_SITE') then " + lf +
				"\t                    include = 0;    " + lf +
				"\t                else begin" + lf +
				"                        include = 1; " + lf +
				"                    end" + lf +
				"\t            end else if (sync_level = 0 or sync_level = -2 or use_virtual_head_office = 1) then begin " + lf +
				"\t                    if (upper(table_name) in ('ADDRESS','ADDRESS_CLSFN','CUSTOMER','ARTICLE','BLOB_STORAGE','CURRENCY','DISCOUNT_SCHEME','DOMAIN_DATA','VENDOR','VENDOR_ARTICLE','VENDOR_ARTICLE_CLSFN','VENDOR_ARTICLE_CLSFN_DISCOUNT','LIST_CLASS_HDR','LIST_CLASS_CLSFN','LIST_CLASS','VENDOR_ARTICLE_SITE','SITE','SITE_CLSFN','TILL','VOUCHER','ACTIVITY','ACTIVITY_CLSFN','OPTION_HDR','OPTION_DATA','SCHEDULE','WEBSITE','STOCK_MOVEMENT','STOCK_TAKE','STOCK_TAKE_ARTICLE','TILL_OPERATOR','SYSTEM_CODE')) then begin " + lf +
				"\t\t\t\t\t\t\tif (upper(table_name) = 'VENDOR_ARTICLE_SITE' or upper(table_name) = 'STOCK_TAKE' or upper(table_name) = 'STOCK_TAKE_ARTICLE') then begin " + lf +
				"\t\t\t\t\t\t\t\t transaction_type = 4;" + lf +
				"\t\t\t\t\t\t\t\t include = 1; " + lf + lf +

				" \t\t\t\t\t\t\t\t if (upper(table_name) = 'VENDOR_ARTICLE_SITE') then begin " + lf +
				"                                     if ((use_virtual_head_office = 1 and sync_level = 1) or (show_other_sites_qtys = 0)) then begin " + lf +
				"\t  \t\t\t\t\t            \tinclude = 0;    " + lf +
				"                                    end else begin " + lf +
				" \t\t\t\t\t\t\t\t\t\tselect vas.site_id from vendor_article_site vas where vas.vendor_article_site_id = :primary_key_id into :vas_site_id; " + lf + lf +

				" \t\t\t\t\t\t\t\t\t\tif (site_till_id < 0) then begin " + lf +
				"     \t\t\t\t\t\t\t\t\t\tselect site_id from till t where t.till_id = (:site_till_id * -1) into :site_id; " + lf +
				" \t\t\t\t\t\t\t\t\t\tend else begin  " + lf +
				"     \t\t\t\t\t\t\t\t\t     site_id = site_till_id; " + lf +
				" \t\t\t\t\t\t\t\t\t    end  " + lf + lf +

				" \t\t\t\t\t\t\t\t    \tif (vas_site_id = site_id) then begin " + lf +
				"     \t\t\t\t\t\t\t    \t\tinclude = 0;  -- this is my site so leave the stock movements to do the work " + lf +
				" \t\t\t\t\t\t\t\t\t    end " + lf +
				"                                    end " + lf +
				"\t\t\t\t\t\t\t\t end " + lf + lf +
				"\t\t\t\t\t\t\tend else if (upper(table_name) = 'STOCK_MOVEMENT') then begin " + lf +
				"                                if (use_virtual_head_office = 1 and sync_level = 1) then begin " + lf +
				"                                    include = 1; " + lf +
				"                                end else begin " + lf +
				"\t                                if (site_till_id < 0) then begin " + lf +
				"\t                                    select site_id from till t where t.till_id = (:site_till_id * -1) into :site_id; " + lf +
				"\t                                end else begin " + lf +
				"\t                                    site_id = site_till_id; " + lf +
				"\t                                end " + lf +
				"\t\t\t\t\t\t\t\t    select case when reason_code_domain_id = " + 49 + " then 1 else case when site_id = :site_id or site_id in (select sc.site_id2 from site_clsfn sc where sc.site_id1 = :site_id) then  1 else 0 end end from stock_movement where stock_movement_id = :primary_key_id into :include;" + lf +
				"                                end " + lf +
				"\t                        end else if (sync_level = -2 and upper(table_name) = 'CUSTOMER') then begin " + lf +
				"\t                            include = 0; " + lf +
				"                         end else if (primary_key_id = 1 and (upper(table_name) = 'VENDOR' or upper(table_name) = 'ADDRESS' or upper(table_name) = 'ADDRESS_CLSFN')) then begin " + lf +
				"                             include = 0; " + lf + lf +

				"\t                        end else if (sync_level = -2 and upper(table_name) = 'ACTIVITY_CLSFN') then begin " + lf +
				"\t                            transaction_log_id1a = transaction_log_id; " + lf +
				"\t                            table_name1a = table_name; " + lf +
				"\t                            primary_key_id1a = primary_key_id; " + lf +
				"\t                            transaction_type1a = transaction_type; " + lf +
				"\t                            not_need_resync1a = not_need_resync; " + lf +
				"\t                            created_on1a = created_on; " + lf +
				"\t                            sync_level1a = sync_level; " + lf +
				"\t                            trans_id1a = trans_id; " + lf + lf +

				"\t                            if (site_till_id < 0) then begin " + lf +
				"\t                                select site_id from till t where t.till_id = (:site_till_id * -1) into :site_id; " + lf +
				"\t                            end else begin " + lf +
				"\t                                site_id = site_till_id; " + lf +
				"\t                            end " + lf + lf +

				"\t                            for select ac.object_id, ac.activity_clsfn_domain_id from activity_clsfn ac, activity a " + lf +
				"\t                                where a.activity_id = ac.activity_id " + lf +
				"\t                                and a.action_required_by_site_id = :site_id and ac.activity_clsfn_id = :primary_key_id " + lf +
				"\t                                into :CUST_ID, :ACTIVITY_CLSFN_DOMAIN_ID " + lf +
				"\t                            do begin " + lf +
				"\t                                if (ACTIVITY_CLSFN_DOMAIN_ID = 1701 /* Customer Activity - download the customer */) then begin " + lf +
				"\t                                    transaction_log_id = transaction_log_id * -1; " + lf +
				"\t                                    table_name = 'CUSTOMER'; " + lf +
				"\t                                    primary_key_id = CUST_ID; " + lf +
				"\t                                    transaction_type = 1; " + lf +
				"\t                                    suspend; " + lf +
				"\t                                end " + lf +
				"\t                            end " + lf + lf +

				"\t                            include = 1; " + lf + lf +

				"\t                            transaction_log_id = transaction_log_id1a; " + lf +
				"\t                            table_name = table_name1a; " + lf +
				"\t                            primary_key_id = primary_key_id1a; " + lf +
				"\t                            transaction_type = transaction_type1a; " + lf +
				"\t                            not_need_resync = not_need_resync1a; " + lf +
				"\t                            created_on = created_on1a; " + lf +
				"\t                            sync_level = sync_level1a; " + lf +
				"\t                            trans_id = trans_id1a; " + lf + lf +

				"\t                        end else begin " + lf +
				"\t                            include = 1; " + lf +
				"\t                        end " + lf + lf +
				"\t                    end else begin " + lf +
				"\t                        if (upper(table_name) in ('TRANSACTION_HDR','TRANSACTION_LINE', 'TRANSACTION_LINE_DISCOUNT', 'TRANSACTION_LINE_STATUS', 'TRANSACTION_LINE_SERIAL', 'TRANSACTION_PAYMENT', 'ORDER_TRACKING')) then begin " + lf +
				"\t                            trans_id = 0; " + lf + lf +

				"\t                            if (upper(table_name) = 'TRANSACTION_HDR') then trans_id = primary_key_id; " + lf +
				"\t                            if (upper(table_name) = 'TRANSACTION_LINE') then select transaction_id from transaction_line where transaction_line_id = :primary_key_id into :trans_id; " + lf +
				"\t                            if (upper(table_name) = 'TRANSACTION_LINE_DISCOUNT') then select tl.transaction_id from transaction_line tl, transaction_line_discount tld where tld.transaction_line_id = tl.transaction_line_id and tld.transaction_line_discount_id = :primary_key_id into :trans_id; " + lf +
				"\t                            if (upper(table_name) = 'TRANSACTION_LINE_STATUS') then select tl.transaction_id from transaction_line tl, transaction_line_status tls where tls.transaction_line_id = tl.transaction_line_id and tls.transaction_line_status_id = :primary_key_id into :trans_id; " + lf +
				"\t                            if (upper(table_name) = 'TRANSACTION_LINE_SERIAL') then select tl.transaction_id from transaction_line tl, transaction_line_serial tls where tls.transaction_line_id = tl.transaction_line_id and tls.transaction_line_serial_id = :primary_key_id into :trans_id; " + lf +
				"\t                            if (upper(table_name) = 'TRANSACTION_PAYMENT') then select tp.transaction_id from transaction_payment tp where tp.transaction_payment_id = :primary_key_id into :trans_id; " + lf +
				"\t                            if (upper(table_name) = 'ORDER_TRACKING') then select ot.transaction_id from order_tracking ot where ot.order_tracking_id = :primary_key_id into :trans_id; " + lf + lf +

				"\t                            if (trans_id > 0) then begin " + lf +
				"\t                                IS_PASSED_TO_MY_SITE = 0; " + lf +
				"\t\t\t\t\t\t\t\t\tmy_site_id = site_till_id;" +

				lf +
				"\t                                if (SITE_TILL_ID < 0) then begin " + lf +
				" \t\t\t\t\t\t\t\t\t\tselect t.site_id from till t where t.till_id = (:SITE_TILL_ID * -1) into :my_site_id; " + lf +
				"\t\t\t\t\t\t\t\t\tend " + lf +
				"\t\t\t\t\t\t\t\t\tselect count(1) from till t, transaction_hdr th where th.transaction_id = :TRANS_ID and th.till_id = t.till_id and (t.site_id = :my_site_id or (t.site_id = " + Site.DEFAULT_INTERNET_SITE_ID + " and :my_site_id in (select sc.site_id2 from site_clsfn sc, site s2 where s2.site_id = sc.site_id2 and sc.site_id1 = t.site_id))) into :IS_PASSED_TO_MY_SITE; " + lf +
				"\t\t\t\t\t\t\t\t\tif (IS_PASSED_TO_MY_SITE <= 0) then select count(1) from till t, order_tracking ot where ot.transaction_id = :TRANS_ID and ot.till_id = t.till_id and t.site_id = :my_site_id into :IS_PASSED_TO_MY_SITE; " + lf +
				"\t\t\t\t\t\t\t\t\tif (IS_PASSED_TO_MY_SITE > 0) then include = 1; " + lf +
				"\t                            end " + lf + lf +

				"\t                            if (transaction_type = 3) then include = 1;    " + lf +
				"\t                        end " + lf +
				"\t                    end " + lf +

				lf +
				"\t            end else if (sync_level = -1) then begin " + lf +
				"\t                include = 0; " + lf + lf +
				"\t            end " + lf +
				"\t            if (include = 1) then begin " + lf +
				"                    if (include = 1) then begin " + lf +
				"\t                  select count(1) from transaction_log_actioned tla where tla.transaction_log_id = :transaction_log_id and tla.site_id = :site_till_id into :log_action_exists; " + lf +
				"\t                  if (log_action_exists = 0) then begin " + lf +
				"                          if (upper(table_name) = 'SYSTEM_CODE' and transaction_type <> 3) then begin " + lf +
				"                                        select case when code_type_id = 1 then 1 else 0 end from system_code where system_code_id = :primary_key_id into :include; " + lf +
				"                          end else if (upper(table_name) = 'SYSTEM_CODE' and transaction_type = 3) then begin  " + lf +
				"                                            for select sc.code_type_id from system_code sc where sc.system_code_id = :primary_key_id and sc.code_type_id = 2 into :temp_id " + lf +
				"                                            do begin " + lf +
				"                                               primary_key_id1a = primary_key_id; " + lf +
				"                           " + lf +
				"                                               for select 'SYSTEM_CODE', system_code_id, 4 from system_code where code_type_id = 1 into :table_name, :primary_key_id, :transaction_type " + lf +
				"                                               do suspend; " + lf +
				"                           " + lf +
				"                                                primary_key_id = primary_key_id1a; " + lf +
				"                                                transaction_type = 3; " + lf +
				"                                           end " + lf +
				"                          end  " + lf +
				"\t                  \t  counter = counter + 1; " + lf +
				"\t                  \t  if (counter > 5000) then break; " + lf +
				"                          suspend; " + lf +
				"                      end " + lf +
				"                    end " + lf +
				"\t            end " + lf +
				"\t        end " + lf +

				"\t        if (counter = 0 and max_trans_log_id > 0 and max_trans_log_id > start_trans_log_id) then begin " + lf +
				"\t           transaction_log_id = max_trans_log_id; " + lf +
				"\t           table_name = 'DOMAIN_DATA'; " + lf +
				"\t           primary_key_id = 0; " + lf +
				"\t           transaction_type = 2; " + lf +
				"\t           created_on = current_timestamp; " + lf +
				"\t           sync_level = 1; " + lf +
				"\t           trans_id = null; " + lf +
				"\t           suspend; " + lf +
				"\t        end " + lf +
				"\t    end " + lf +

				"   if (counter >= 5000) then break; " + lf +
				"   end " + lf +
				"END ";


		if (allowDebug) TaskManager.writeToLog("addPerformanceEnhancingProcedures 40", verbosDebugFileName);

		// The text is rebuilt on every process() call, with
		// ACCELERATOR_STAMP_BACKTRACK_REPEAT_COUNT and Site.DEFAULT_INTERNET_SITE_ID baked in as
		// literals.
		UploadPreValidationTask.createProcedure(stmtMast, procName, procString, allowDebug, verbosDebugFileName);

		if (allowDebug) TaskManager.writeToLog("addPerformanceEnhancingProcedures 50", verbosDebugFileName);

	}
}
