/*
 * Runs audits that compare this till's local database with the host's copy through the
 * interconnect web service, reporting each difference as a text line and, when update is true,
 * writing or queuing corrections. Most host work follows one pattern: a request call queues a task
 * on the host, then waitForHost polls the matching result call until it returns non-null. Record
 * audits go table by table, using the table list from getAuditTables, the filters from
 * getWhereClauses and an optional date window from getAuditStartTime. Records the host lacks are
 * logged again locally in transaction_log, and records this till lacks are sent as "TABLE:id"
 * strings for the host to stamp. Price and quantity audits compare sums over batches of
 * AUDIT_BATCH_SIZE ids, then recheck only the unmatched ids one at a time to fetch the host's
 * values.
 */
package co.obvanex.interconnect;

import co.obvanex.model.dataexchange.service.interconnect.IRInterconnectWebserviceBlockListExceptionException;
import co.obvanex.model.dataexchange.service.interconnect.IRInterconnectWebserviceFailedDueToOutstandingDbSchemaChangeExceptionException;
import co.obvanex.model.dataexchange.service.interconnect.IRInterconnectWebserviceHostDatabaseNotExistExceptionException;
import co.obvanex.model.dataexchange.service.interconnect.IRInterconnectWebserviceInterconnectOutSyncExceptionException;
import co.obvanex.model.dataexchange.service.interconnect.IRInterconnectWebserviceSQLErrorExceptionException;
import co.obvanex.model.dataexchange.service.interconnect.IRInterconnectWebserviceSqlAnaylzerExceptionException;
import co.obvanex.model.dataexchange.service.interconnect.IRInterconnectWebserviceStub;
import co.obvanex.model.dataexchange.service.interconnect.IRInterconnectWebserviceUnknownExceptionException;
import co.obvanex.model.dataexchange.service.interconnect.IRInterconnectWebserviceWsRestartedExceptionException;
import co.obvanex.model.dataexchange.service.task.interconnect.FullAuditTaskMissingRecordsCheck;
import co.obvanex.model.dataexchange.service.task.interconnect.FullAuditUtils;
import co.obvanex.model.dataexchange.service.task.interconnect.xsd.FullAuditDataToReturnEntity;
import co.obvanex.model.dataexchange.service.task.interconnect.xsd.FullAuditDataToSendEntity;
import co.obvanex.model.dataexchange.service.task.interconnect.xsd.FullAuditTaskLocalRecordCountCheckDataEntity;
import co.obvanex.model.utils.RetryAnnotation;
import co.obvanex.model.utils.Retryer;
import co.obvanex.model.utils.RetryerInterrupted;
import co.obvanex.model.utils.RetryerRunnable;
import co.obvanex.model.utils.Triplet;
import co.obvanex.model.utils.helpers.FileHelper;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.persistence.Site;
import co.obvanex.persistence.SystemOption;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.apache.axis2.AxisFault;

/**
 * This class contains the various auditing methods carried out as part of
 * interconnect
 */
public class SiteConnectFullAuditHelper {

    /**
     * Shared SiteConnect that supplies the local connection and statement, the full and copy-down
     * table lists, the console, the default site id and the requestExit flag that waitForHost
     * checks.
     */
    SiteConnect sc;
    /**
     * Passed to the host in most request calls, and used as the site_id written by
     * stampLogActioned.
     */
    int siteAndTillId;
    String dbHostUrl;
    /**
     * Web service stub used for every host call; request calls queue work and their result calls
     * are polled through waitForHost.
     */
    IRInterconnectWebserviceStub interconnectWS;
    /**
     * Read from Site for this till's name; along with isVirtualHeadOffice it picks the table list
     * in getAuditTables and turns on the site filters in getWhereClauses.
     */
    int syncLevel;
    /**
     * When true, getAuditTables uses the copy-down list even at sync level 1, and
     * VENDOR_ARTICLE_SITE is filtered by site.
     */
    boolean isVirtualHeadOffice;
    /**
     * Raw configuration text; getCompanyName and getTillName parse it again on every call, so
     * setConfig changes the names sent to the host from then on.
     */
    String config;
    /**
     * Static, so one value is shared by all instances; each constructor call sets it back to 1000.
     */
    private static int AUDIT_BATCH_SIZE;


    /**
     * Constructor method
     * 
     * @param sc
     * @param siteAndTillId
     * @param interconnectWS
     * @param dbHostUrl
     * @throws IOException
     * @throws SQLException
     */
    public SiteConnectFullAuditHelper(SiteConnect sc, int siteAndTillId, IRInterconnectWebserviceStub interconnectWS, String dbHostUrl) throws IOException, SQLException{
        this.sc = sc;
        this.siteAndTillId = siteAndTillId;
        this.interconnectWS = interconnectWS;
        this.dbHostUrl = dbHostUrl;
        // Set here, not at declaration, so every new helper starts with a batch size of 1000 even
        // if it was changed before.
        AUDIT_BATCH_SIZE = 1000;
        // Config must be loaded before initialiseSyncLevel, because that method looks up the sync
        // level by the till name parsed from this text.
        setConfig(FileHelper.readFileToString(new File("configuration.tex")));
        isVirtualHeadOffice = SystemOption.isUseVirtualHeadOffice(sc.connLocal);
        // Needs config already set; if it were called earlier, getTillName would parse a null
        // config.
        initialiseSyncLevel();
    }


    /**
     * Do the audit, as it is master
     * 
     * @param update
     * @param numDaysBackToCheck
     * @return
     * @throws RemoteException
     * @throws RetryerInterrupted
     * @throws Exception
     */
    public String runMasterRecordAccuracyCheck(boolean update, Integer numDaysBackToCheck) throws RemoteException, RetryerInterrupted, Exception{
        // Takes item 0 of the Triplet, which getUploadDownloadUpToCount builds with upTo[0] first:
        // the host's upload position for this till, used as a transaction_log_id cut-off by both
        // checks below.
        int uploadedTo = ((Integer) getUploadDownloadUpToCount(false).get(0)).intValue();
        // Java evaluates the left operand first, so the host record count check runs and may
        // commit its stamps before the missing-records check starts; both use the same uploadedTo
        // snapshot.
        return runHostRecordAccuracyCheck(update, numDaysBackToCheck, uploadedTo)
                + checkForMissingRecordsOnHostAndLocal(update, numDaysBackToCheck, true, uploadedTo);
    }// end of runMasterRecordAccuracyCheck

    /**
     * Do the audit, as it is master and client
     * 
     * @param update
     * @param numDaysBackToCheck
     * @return
     * @throws RemoteException
     * @throws RetryerInterrupted
     * @throws Exception
     */
    public String runMasterAndLocalRecordAccuracyCheck(boolean update, Integer numDaysBackToCheck) throws RemoteException, RetryerInterrupted, Exception {
        // The master checks run first, then the local check; the two reports are joined in that
        // order.
        return runMasterRecordAccuracyCheck(update, numDaysBackToCheck)
                + runLocalRecordAccuracyCheck(update, numDaysBackToCheck);
    } // end of runMasterAndLocalRecordAccuracyCheck

    /**
     * get details about local transaction
     * 
     * @param getHostTransactionLogData
     * @return
     * @throws RetryerInterrupted
     * @throws Exception
     */
    private Triplet getUploadDownloadUpToCount(boolean getHostTransactionLogData) throws RetryerInterrupted, Exception {
        // Queues the host task that works out the audit positions; the two polls below return null
        // until it is done.
        interconnectWS.getFullAuditParametersPrepare(getCompanyName(), getTillName(), siteAndTillId, dbHostUrl,
                SiteConnectSyncManager.getFirebirdVersion(sc.connLocal), getHostTransactionLogData);
        // Stays null unless the caller asks for the host's transaction log data, so the Triplet's
        // third item may be null.
        String[] hostTransactionLogData = null;
        if (getHostTransactionLogData) {
            hostTransactionLogData = (String[]) waitForHost(() -> interconnectWS.getHostTransactionLogData(getCompanyName(), getTillName(), dbHostUrl));
        }
        // upTo[0] is taken as the uploaded-to position by the callers; upTo[1] is passed through
        // second.
        int[] upTo = (int[]) waitForHost(() -> interconnectWS.getFullAuditParameters(getCompanyName(), getTillName(), dbHostUrl));
        return new Triplet(Integer.valueOf(upTo[0]), Integer.valueOf(upTo[1]), hostTransactionLogData);
    }// end of getUploadDownloadUpToCount

    /**
     * This methods checks all records in transaction log table
     * 
     * @param update
     * @param numDaysBackToCheck
     * @param uploadedTo
     * @return
     * @throws SQLException
     */
    private String runHostRecordAccuracyCheck(boolean update, Integer numDaysBackToCheck, int uploadedTo) throws SQLException{
        Vector<String> tables = new Vector<String>();
        // Lists each table named in local log entries of types 1, 2 or 4 that fall within the
        // uploaded position and the date window; upper() makes the names match the upper-case
        // table lists.
        PreparedStatement ps = sc.connLocal.prepareStatement("select distinct upper(table_name) from transaction_log"
                + " where transaction_type in (1,2,4) and transaction_log_id <= ? and created_on >= ?");
        try {
            ps.setInt(1, uploadedTo);
            // A null day count gives the epoch here, so every log entry's created_on passes.
            ps.setTimestamp(2, getAuditStartTime(numDaysBackToCheck));
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                String tableName = rs.getString(1).trim();
                // Tables that are in neither sync list are dropped, so log entries for tables
                // outside interconnect are never audited against the host.
                if (sc.fullTableList.contains(tableName) || sc.copyDownTableList.contains(tableName))
                    tables.add(tableName);
            }
            rs.close();
        } finally {
            ps.close();
        }
        Hashtable<String, String> whereClauses = getWhereClauses(tables);
        StringBuilder result = new StringBuilder();
        for (String tableName : tables) {
            String primaryKeyName = sc.getPrimaryKeyCol(sc.stmtLocal, tableName);
            // A table for which getPrimaryKeyCol returns null is skipped and adds nothing to the
            // report.
            if (primaryKeyName != null)
                result.append(checkForLocalRecordMissingOnMaster(tableName, primaryKeyName, whereClauses, update, true, uploadedTo));
        }
        return result.toString();
    }// end of runHostRecordAccuracyCheck

    /**
     * This method checks the PK missing form clients transaction log
     * 
     * @param tableName
     * @param primaryKeyName
     * @param whereClauses
     * @param update
     * @param stampControlFile
     * @param uploadedTo
     * @return
     */
    private String checkForLocalRecordMissingOnMaster(String tableName, String primaryKeyName, Hashtable<String, String> whereClauses, boolean update, boolean stampControlFile, int uploadedTo) {
        StringBuilder result = new StringBuilder();
        Statement stmt = null;
        try {
            sc.console("Audit host records of " + tableName);
            // Only the ids are drawn from transaction_log with type 1 and within uploadedTo; they
            // are not limited by created_on, since the date window only shaped the table list.
            ArrayList<Integer> uploadedIds = getPrimaryKeyIdsFromTransactionLog(tableName, 1, uploadedTo);
            // No logged ids means nothing to compare, so the host is never called for this table.
            if (uploadedIds.size() == 0)
                return "";
            stmt = sc.connLocal.createStatement();
            LinkedList<String> recordIds = new LinkedList<String>();
            LinkedList<Integer> localCounts = new LinkedList<Integer>();
            // Fills recordIds and localCounts side by side, one entry per batch of up to
            // AUDIT_BATCH_SIZE ids, so the i-th count belongs to the i-th id string.
            FullAuditUtils.getNumberOfRecordsForListOfPrimaryId(tableName, primaryKeyName, uploadedIds, stmt, AUDIT_BATCH_SIZE, recordIds, localCounts);
            // The stub takes a primitive int array, so the boxed counts are copied in the same
            // order.
            int[] counts = new int[localCounts.size()];
            for (int i = 0; i < counts.length; i++)
                counts[i] = localCounts.get(i).intValue();
            interconnectWS.checkHostRecordCount(getCompanyName(), getTillName(), siteAndTillId, dbHostUrl, tableName, primaryKeyName,
                    recordIds.toArray(new String[0]), counts, SiteConnectSyncManager.getFirebirdVersion(sc.connLocal));
            // Blocks until the host has compared the counts and returned the ids it lacks; an
            // empty array means every batch matched.
            String[] missing = (String[]) waitForHost(() -> interconnectWS.getHostRecordCountResult(getCompanyName(), getTillName(), dbHostUrl));
            for (String recordId : missing) {
                // Blank entries carry no id and are skipped, so they never reach parseInt below.
                if (recordId == null || recordId.trim().equals(""))
                    continue;
                // Lines marked "INFO ONLY" are host messages; they are copied into the report
                // unchanged and never stamped.
                if (recordId.trim().startsWith("INFO ONLY")) {
                    result.append(recordId).append("\n");
                    continue;
                }
                result.append("  ").append(tableName).append(" ").append(primaryKeyName).append(": ").append(recordId).append(" missing on host\n");
                // A host entry that is not a whole number makes parseInt throw; the catch below
                // then reports this table as failed, keeping the lines already added.
                if (update)
                    stampLocalRecordForUpload(tableName, Integer.parseInt(recordId.trim()));
            }
            // Commits the stamped log rows together; with update false nothing is written, so
            // there is nothing to commit.
            if (update)
                sc.connLocal.commit();
            // The customer log is written only when something was reported.
            if (stampControlFile && result.length() > 0)
                FileHelper.stampCustomerLog(getCompanyName() + "-" + getTillName() + ".log", "Full Audit", result.toString(), sc, true);
        } catch (Exception e) {
            // The catch takes every exception, including RetryerInterrupted from waitForHost, so a
            // failure ends only this table's check and the caller goes on with the next table.
            SiteConnect.writeErrorToLog(e);
            result.append("  ").append(tableName).append(": host record check failed, ").append(e.getMessage()).append("\n");
        } finally {
            // Closing errors are ignored so they cannot hide the report built so far.
            try { if (stmt != null) stmt.close(); } catch (Exception e) {}
        }
        return result.toString();
    }// end of checkForLocalRecordMissingOnMaster

    /**
     * This method find missing records on host and local
     * 
     * @param update
     * @param numDaysBackToCheck
     * @param stampControlFile
     * @param uploadedTo
     * @return
     * @throws RemoteException
     * @throws RetryerInterrupted
     * @throws Exception
     */
    private String checkForMissingRecordsOnHostAndLocal(boolean update, Integer numDaysBackToCheck, boolean stampControlFile, int uploadedTo) throws RemoteException, RetryerInterrupted, Exception {
        // All tables this till syncs are checked here, not only those with log entries as in
        // runHostRecordAccuracyCheck.
        Vector<String> tables = getAuditTables();
        Hashtable<String, String> whereClauses = getWhereClauses(tables);
        // One start time is shared by the local query and the where clause sent to the host, so
        // both sides cover the same period.
        Timestamp startTime = getAuditStartTime(numDaysBackToCheck);
        ArrayList<FullAuditDataToSendEntity> localRecordsData = new ArrayList<FullAuditDataToSendEntity>();
        for (String tableName : tables) {
            String primaryKeyName = sc.getPrimaryKeyCol(sc.stmtLocal, tableName);
            if (primaryKeyName == null)
                continue;
            String whereClause = whereClauses.get(tableName);
            ArrayList<Integer> ids = new ArrayList<Integer>();
            // local rows created since the start time, less those with an upload still pending
            String sql = "select " + primaryKeyName + " from " + tableName + " "
                    + (whereClause.equals("") ? "where " : whereClause + " and ") + "created_on >= ?"
                    + " and not exists (select 1 from transaction_log tl where upper(tl.table_name) = ? and tl.primary_key_id = "
                    + tableName + "." + primaryKeyName + " and tl.transaction_log_id > ?)";
            // The table and key names are joined into the SQL text; only the time, the table name
            // for the log lookup and uploadedTo are bound as parameters.
            PreparedStatement ps = sc.connLocal.prepareStatement(sql);
            try {
                ps.setTimestamp(1, startTime);
                ps.setString(2, tableName);
                ps.setInt(3, uploadedTo);
                ResultSet rs = ps.executeQuery();
                while (rs.next())
                    ids.add(rs.getInt(1));
                rs.close();
            } catch (SQLException e) {
                SiteConnect.writeErrorToLog(e);
                // A table whose query fails is logged and left out of the request; finally still
                // closes ps before the loop goes on.
                continue;
            } finally {
                ps.close();
            }
            ArrayList<String> recordIds = new ArrayList<String>();
            // Packs the ids into comma-joined strings of at most AUDIT_BATCH_SIZE each: 2,500 ids
            // give three strings of 1,000, 1,000 and 500 ids, and no ids give an empty array while
            // the table is still sent.
            for (int i = 0; i < ids.size(); i += AUDIT_BATCH_SIZE) {
                StringBuilder batch = new StringBuilder();
                for (int j = i; j < ids.size() && j < i + AUDIT_BATCH_SIZE; j++)
                    batch.append(batch.length() > 0 ? "," : "").append(ids.get(j));
                recordIds.add(batch.toString());
            }
            // Each entity holds one table's local ids and the where clause the host should run;
            // the clause ends with the STRING_TOKEN_TIMESTAMP constant in place of a literal upper
            // time.
            FullAuditDataToSendEntity entity = new FullAuditDataToSendEntity();
            entity.setTableName(tableName);
            entity.setPrimaryKeyName(primaryKeyName);
            // the host's rows of the same period, up to what this till has downloaded
            entity.setWhereClause((whereClause.equals("") ? "where " : whereClause + " and ") + "created_on >= '"
                    + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(startTime) + "' and created_on <= "
                    + FullAuditTaskMissingRecordsCheck.STRING_TOKEN_TIMESTAMP);
            entity.setRecordIds(recordIds.toArray(new String[0]));
            localRecordsData.add(entity);
        }

        sc.console("Audit missing records on host and local since " + new SimpleDateFormat("dd/MM/yyyy").format(startTime));
        // Sends every table in a single request; the dd/MM/yyyy start date goes along as text
        // beside the where clauses.
        interconnectWS.checkForMissingRecordsOnHostAndLocal(getCompanyName(), getTillName(), siteAndTillId, dbHostUrl,
                localRecordsData.toArray(new FullAuditDataToSendEntity[0]), SiteConnectSyncManager.getFirebirdVersion(sc.connLocal),
                new SimpleDateFormat("dd/MM/yyyy").format(startTime));
        // Polls until the host returns one result entity per table it checked.
        FullAuditDataToReturnEntity[] results = (FullAuditDataToReturnEntity[]) waitForHost(
                () -> interconnectWS.getMissingRecordsResult(getCompanyName(), getTillName(), dbHostUrl));

        StringBuilder result = new StringBuilder();
        LinkedList<String> newTransactionLogToHost = new LinkedList<String>();
        for (FullAuditDataToReturnEntity entity : results) {
            // Entities with no table name cannot be reported or stamped, so they are skipped.
            if (entity == null || entity.getTableName() == null)
                continue;
            if (entity.getMissingOnHost() != null) {
                for (String recordId : entity.getMissingOnHost()) {
                    if (recordId == null || recordId.trim().equals(""))
                        continue;
                    result.append("  ").append(entity.getTableName()).append(": ").append(recordId)
                            .append(StringHelper.isNumber(recordId.trim()) ? " missing on host\n" : "\n");
                    // Only numeric ids are stamped for upload; message lines are never parsed.
                    if (update && StringHelper.isNumber(recordId.trim()))
                        stampLocalRecordForUpload(entity.getTableName(), Integer.parseInt(recordId.trim()));
                }
            }
            if (entity.getMissingOnLocal() != null) {
                for (String recordId : entity.getMissingOnLocal()) {
                    if (recordId == null || recordId.trim().equals(""))
                        continue;
                    result.append("  ").append(entity.getTableName()).append(": ").append(recordId)
                            .append(StringHelper.isNumber(recordId.trim()) ? " missing on local\n" : "\n");
                    // Ids this till lacks are collected as "TABLE:id" for one host request after
                    // the loop.
                    if (update && StringHelper.isNumber(recordId.trim()))
                        newTransactionLogToHost.add(entity.getTableName() + ":" + recordId.trim());
                }
            }
        }
        if (update) {
            // The local upload stamps are committed before the host is asked to stamp, so they
            // persist even if the host request below fails.
            sc.connLocal.commit();
            stampHostRecordsForDownload(newTransactionLogToHost);
        }
        // As in the host count check, the customer log is written only when something was found.
        if (stampControlFile && result.length() > 0)
            FileHelper.stampCustomerLog(getCompanyName() + "-" + getTillName() + ".log", "Full Audit", result.toString(), sc, true);
        return result.toString();
    }// end of checkForMissingRecordsOnHostAndLocal

    /**
     * get extra where conditions for some tables
     * 
     * @param tables
     * @return
     */
    private Hashtable<String, String> getWhereClauses(Vector<String> tables) {
        Hashtable<String, String> whereClauses = new Hashtable<String, String>();
        // Read once and reused for every site-based filter in this call.
        int mySiteId = sc.pm.getDefaultSiteId();
        for (String tableName : tables) {
            // Every table gets an entry, an empty string when it has no filter; callers call
            // equals on the entry, so a missing key would throw.
            String whereClause = "";
            // the same rows the host's download procedure leaves out for this till
            if (tableName.equals("ADDRESS") || tableName.equals("ADDRESS_CLSFN") || tableName.equals("VENDOR")) {
                // Built from the table name, for example VENDOR gives "where vendor_id <> 1".
                whereClause = "where " + tableName.toLowerCase() + "_id <> 1";
            } else if (tableName.equals("VENDOR_ARTICLE_SITE") && (syncLevel != 1 || isVirtualHeadOffice)) {
                // With a default site id of 12 this gives "where site_id <> 12".
                whereClause = "where site_id <> " + mySiteId;
            } else if (tableName.equals("STOCK_MOVEMENT") && syncLevel != 1) {
                // Rows pass when their reason code domain is 49, when they belong to this site, or
                // when their site is linked to this site through site_clsfn as site_id2.
                whereClause = "where (reason_code_domain_id = 49 or site_id = " + mySiteId
                        + " or site_id in (select sc.site_id2 from site_clsfn sc where sc.site_id1 = " + mySiteId + "))";
            }
            // The clause always starts with "where" when present, which lets callers append
            // further conditions with "and".
            whereClauses.put(tableName, whereClause);
        }
        return whereClauses;
    }// end of getWhereClauses

    /**
     * This method gets the primary keys from transaction log
     * 
     * @param tableName
     * @param transactionType
     * @param uploadedUpTo
     * @return
     * @throws Exception
     */
    private ArrayList<Integer> getPrimaryKeyIdsFromTransactionLog(String tableName, int transactionType, int uploadedUpTo) throws Exception {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        // distinct returns each key once even if the row was logged many times.
        PreparedStatement ps = sc.connLocal.prepareStatement("select distinct primary_key_id from transaction_log"
                + " where upper(table_name) = ? and transaction_type = ? and transaction_log_id <= ?");
        try {
            // Upper-cased on both sides, so the match ignores case in how table names were logged.
            ps.setString(1, tableName.toUpperCase());
            ps.setInt(2, transactionType);
            ps.setInt(3, uploadedUpTo);
            ResultSet rs = ps.executeQuery();
            while (rs.next())
                ids.add(rs.getInt(1));
            rs.close();
        } finally {
            ps.close();
        }
        return ids;
    }// end of getPrimaryKeyIdsFromTransactionLog

    /**
     * This method marks a transaction log entry as actioned
     * 
     * @param stmt
     * @param newTransLogId
     */
    public void stampLogActioned(Statement stmt, int newTransLogId) {
        try {
            // The select from rdb$database, a single-row table, inserts at most one row, and not
            // exists makes repeat calls for the same log id and site add nothing.
            stmt.executeUpdate("insert into transaction_log_actioned (transaction_log_id, site_id) select " + newTransLogId + ", " + siteAndTillId
                    + " from rdb$database where not exists (select 1 from transaction_log_actioned where transaction_log_id = "
                    + newTransLogId + " and site_id = " + siteAndTillId + ")");
        } catch (SQLException e) {
            // SQL errors are logged and swallowed, so the caller cannot tell whether the row was
            // written.
            SiteConnect.writeErrorToLog(e);
        }
    }// end of stampLogActioned

    /**
     * This method start local record accuracy checks
     **/
    public String runLocalRecordAccuracyCheck(boolean update, Integer numDaysBackToCheck) throws SQLException, RetryerInterrupted {
        // Only lists outstanding block list instructions on the console; it does not stop the
        // check.
        checkBlockList();
        Vector<String> tables = getAuditTables();
        Hashtable<String, String> whereClauses = getWhereClauses(tables);
        // With a null day count the clauses keep no date limit, so every host row is compared.
        if (numDaysBackToCheck != null) {
            String startTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(getAuditStartTime(numDaysBackToCheck));
            for (String tableName : tables) {
                String whereClause = whereClauses.get(tableName);
                // Adds a date condition to the clause, for example "where vendor_id <> 1 and
                // created_on >= '2020-01-01 00:00:00'", or "where created_on >= ..." when the
                // clause was empty.
                whereClauses.put(tableName, (whereClause.equals("") ? "where " : whereClause + " and ") + "created_on >= '" + startTime + "'");
            }
        }
        StringBuilder result = new StringBuilder();
        LinkedList<String> newTransactionLogToHost = new LinkedList<String>();
        for (String tableName : tables) {
            String primaryKeyName = sc.getPrimaryKeyCol(sc.stmtLocal, tableName);
            if (primaryKeyName != null)
                result.append(checkMissingLocalRecord(tableName, primaryKeyName, whereClauses, update, newTransactionLogToHost));
        }
        // All missing ids from every table go to the host in one request after the loop.
        if (update) {
            try {
                stampHostRecordsForDownload(newTransactionLogToHost);
            } catch (RetryerInterrupted e) {
                // An exit request is passed on, while any other stamping error becomes a line in
                // the report.
                throw e;
            } catch (Exception e) {
                SiteConnect.writeErrorToLog(e);
                result.append("  Could not stamp the missing records for download: ").append(e.getMessage()).append("\n");
            }
        }
        return result.toString();
    }// end of runLocalRecordAccuracyCheck

    /**
     * This method checks the block list
     */
    private void checkBlockList() {
        try {
            // Called directly, not through waitForHost; a null array means nothing is outstanding.
            String[] instructions = interconnectWS.getBlockListInstructions(getCompanyName(), getTillName());
            if (instructions != null) {
                for (String instruction : instructions) {
                    if (instruction != null && !instruction.trim().equals(""))
                        sc.console("Block list instruction outstanding: " + instruction);
                }
            }
        } catch (Exception e) {
            SiteConnect.writeErrorToLog(e);
        }
    }// end of checkBlockList

    /**
     * This method check missing records on local
     * 
     * @param tableName
     * @param primaryKeyName
     * @param whereClauses
     * @param update
     * @param newTransactionLogToHost
     * @return
     * @throws RetryerInterrupted
     */
    private String checkMissingLocalRecord(String tableName, String primaryKeyName, Hashtable<String, String> whereClauses, boolean update, LinkedList<String> newTransactionLogToHost) throws RetryerInterrupted {
        StringBuilder result = new StringBuilder();
        Statement stmt = null;
        try {
            sc.console("Audit local records of " + tableName);
            // The host runs the table's where clause on its own database and gets its ids and
            // counts ready for the poll below.
            interconnectWS.prepareForLocalRecordCheck(getCompanyName(), getTillName(), tableName, primaryKeyName,
                    whereClauses.get(tableName), dbHostUrl, SiteConnectSyncManager.getFirebirdVersion(sc.connLocal));
            // A null entity would throw here; the catch below turns that into a failure line for
            // this table.
            FullAuditTaskLocalRecordCountCheckDataEntity hostRecords = (FullAuditTaskLocalRecordCountCheckDataEntity) waitForHost(
                    () -> interconnectWS.getHostRecordsForLocalRecordCheck2(getCompanyName(), getTillName(), dbHostUrl));
            String[] recordIds = hostRecords.getRecordIds();
            int[] hostCounts = hostRecords.getCount();
            // Either array being null ends the check for this table with an empty report.
            if (recordIds == null || hostCounts == null)
                return "";
            stmt = sc.connLocal.createStatement();
            // Pairs each host id string with the count at the same index; the loop stops at the
            // shorter of the two arrays.
            for (int i = 0; i < recordIds.length && i < hostCounts.length; i++) {
                // Compares the host's count for one id string with the local rows and returns the
                // ids missing locally.
                for (Integer recordId : FullAuditUtils.getMissingRecordByCompareToRemoteData(tableName, primaryKeyName, recordIds[i], hostCounts[i], stmt)) {
                    result.append("  ").append(tableName).append(" ").append(primaryKeyName).append(": ").append(recordId).append(" missing on local\n");
                    // Ids are only collected here; runLocalRecordAccuracyCheck sends them all to
                    // the host once every table is done.
                    if (update)
                        newTransactionLogToHost.add(tableName + ":" + recordId);
                }
            }
        } catch (RetryerInterrupted e) {
            // Exit requests are rethrown, unlike in checkForLocalRecordMissingOnMaster, so they
            // stop the whole local check.
            throw e;
        } catch (Exception e) {
            // Any other error ends only this table's check, keeping the lines already added.
            SiteConnect.writeErrorToLog(e);
            result.append("  ").append(tableName).append(": local record check failed, ").append(e.getMessage()).append("\n");
        } finally {
            try { if (stmt != null) stmt.close(); } catch (Exception e) {}
        }
        return result.toString();
    }// end of checkMissingLocalRecord

    /**
     * This method carried out the prices check
     * 
     * @param update
     * @return
     * @throws SQLException
     * @throws RemoteException
     * @throws IRInterconnectWebserviceHostDatabaseNotExistExceptionException
     * @throws IRInterconnectWebserviceFailedDueToOutstandingDbSchemaChangeExceptionException
     * @throws IRInterconnectWebserviceBlockListExceptionException
     * @throws IRInterconnectWebserviceWsRestartedExceptionException
     * @throws IRInterconnectWebserviceInterconnectOutSyncExceptionException
     * @throws IRInterconnectWebserviceSQLErrorExceptionException
     * @throws IRInterconnectWebserviceUnknownExceptionException
     * @throws IRInterconnectWebserviceSqlAnaylzerExceptionException
     * @throws Exception
     */
    public String priceAccuracyCheck(boolean update) throws SQLException, RemoteException, IRInterconnectWebserviceHostDatabaseNotExistExceptionException, IRInterconnectWebserviceFailedDueToOutstandingDbSchemaChangeExceptionException, IRInterconnectWebserviceBlockListExceptionException, IRInterconnectWebserviceWsRestartedExceptionException, IRInterconnectWebserviceInterconnectOutSyncExceptionException, IRInterconnectWebserviceSQLErrorExceptionException, IRInterconnectWebserviceUnknownExceptionException, IRInterconnectWebserviceSqlAnaylzerExceptionException, Exception {
        sc.console("Audit prices");
        // One statement is used for the id query and, through checkPriceTotal, for both sum
        // passes; the outer finally closes it on every path, including the early return.
        Statement stmt = sc.connLocal.createStatement();
        try {
            ArrayList<Integer> vaIds = new ArrayList<Integer>();
            // Ordered by id so the batch totals are built over the same id sequence each time.
            ResultSet rs = stmt.executeQuery("select vendor_article_id from vendor_article order by vendor_article_id");
            while (rs.next())
                vaIds.add(rs.getInt(1));
            rs.close();
            // the same total the host works out for this till's site
            String sql = "select sum(case when vas.price is null or vas.price = 0 then va.price else vas.price end) from vendor_article va"
                    + " left outer join vendor_article_site vas on vas.vendor_article_id = va.vendor_article_id and vas.site_id = "
                    + sc.pm.getDefaultSiteId() + " where va.vendor_article_id in (?)";
            // First pass: one total per batch of up to AUDIT_BATCH_SIZE articles, and the host
            // returns the ids whose totals differ.
            String[] unmatched = checkPriceTotal(vaIds, AUDIT_BATCH_SIZE, stmt, sql, false);
            // A single blank entry means either no articles or no differences, so nothing is
            // reported or changed.
            if (unmatched.length == 1 && unmatched[0].trim().equals(""))
                return "";
            StringBuilder result = new StringBuilder();
            // The price > 0 condition leaves out site rows without their own price, which matches
            // the sum that falls back to the article price for them.
            PreparedStatement ps = sc.connLocal.prepareStatement("update vendor_article_site set price = ? where vendor_article_id = ? and site_id = ? and price > 0");
            // When no site row was changed, the article price itself is written and created_by is
            // set to 'MSC'.
            PreparedStatement psCompany = sc.connLocal.prepareStatement("update vendor_article set created_by = 'MSC', price = ? where vendor_article_id = ?");
            try {
                // Second pass: batch size 1 turns each unmatched id into its own total, and asks
                // the host for its prices too.
                for (String entry : checkPriceTotal(FullAuditUtils.getArrayList(unmatched), 1, stmt, sql, true)) {
                    // Entries without '=' have no host price paired with them and are skipped.
                    if (entry.indexOf('=') < 0)
                        continue;
                    String vaId = entry.substring(0, entry.indexOf('='));
                    String hostPrice = entry.substring(entry.indexOf('=') + 1);
                    result.append("  vendor_article_id ").append(vaId).append(": host price ").append(hostPrice).append("\n");
                    // "null" as the host price means there is none to copy, so the entry is
                    // reported only; for "1234=9.99" the site price of article 1234 is set to
                    // 9.99.
                    if (update && !hostPrice.equalsIgnoreCase("null")) {
                        // a site price override is corrected, otherwise the article's price
                        ps.setBigDecimal(1, new BigDecimal(hostPrice));
                        ps.setInt(2, Integer.parseInt(vaId));
                        ps.setInt(3, sc.pm.getDefaultSiteId());
                        // Zero updated rows means this site has no positive override, so the
                        // article's own price is corrected.
                        if (ps.executeUpdate() == 0) {
                            psCompany.setBigDecimal(1, new BigDecimal(hostPrice));
                            psCompany.setInt(2, Integer.parseInt(vaId));
                            psCompany.executeUpdate();
                        }
                    }
                }
            } finally {
                ps.close();
                psCompany.close();
            }
            // The price updates are committed together; nothing is written when update is false.
            if (update)
                sc.connLocal.commit();
            return result.toString();
        } finally {
            stmt.close();
        }
    }// end of priceAccuracyCheck

    /**
     * This method compares price totals between host and local
     * 
     * @param vaIds
     * @param batchSize
     * @param stmt
     * @param sql
     * @param getHostPrice
     * @return
     * @throws RetryerInterrupted
     * @throws Exception
     */
    private String[] checkPriceTotal(ArrayList<Integer> vaIds, int batchSize, Statement stmt, String sql, boolean getHostPrice) throws RetryerInterrupted, Exception {
        final LinkedList<String> recordIds = new LinkedList<String>();
        LinkedList<String> sumTotal = new LinkedList<String>();
        // Fills recordIds and sumTotal side by side, one entry per batch, using stmt, the sql text
        // with its (?) and the batch size.
        FullAuditUtils.getTotalForListOfPrimaryId(vaIds, stmt, sql, batchSize, recordIds, sumTotal);
        // A single blank entry stands for "nothing to compare", the same value callers read as no
        // differences.
        if (recordIds.size() == 0)
            return new String[] {" "};
        // getHostPrice asks the host to also prepare its price for each unmatched id.
        interconnectWS.checkPrice(getCompanyName(), getTillName(), recordIds.toArray(new String[0]), sumTotal.toArray(new String[0]),
                dbHostUrl, SiteConnectSyncManager.getFirebirdVersion(sc.connLocal), getHostPrice);
        // Polls until the host returns the unmatched ids; first pass callers stop here.
        String[] unmatched = (String[]) waitForHost(() -> interconnectWS.getPriceCheckResult(getCompanyName(), getTillName(), dbHostUrl));
        if (!getHostPrice)
            return unmatched;
        // A second poll fetches the host prices prepared for the same request.
        String[] hostPrices = (String[]) waitForHost(() -> interconnectWS.getPrice(getCompanyName(), getTillName(), dbHostUrl));
        // one host price for each unmatched entry, in the same order
        String[] toReturn = new String[unmatched.length];
        // For unmatched {"12","15"} and prices {"4.50","null"} this gives {"12=4.50","15=null"};
        // blank entries, or entries beyond the price array, stay without '='.
        for (int i = 0; i < unmatched.length; i++)
            toReturn[i] = i < hostPrices.length && !unmatched[i].trim().equals("") ? unmatched[i] + "=" + hostPrices[i] : unmatched[i];
        return toReturn;
    }// end of checkPriceTotal

    /**
     * This method carried out the quantity check
     * 
     * @param realSiteId
     * @param update
     * @return
     * @throws RetryerInterrupted
     * @throws Exception
     */
    public String quantityAccuracyCheck(int realSiteId, boolean update) throws RetryerInterrupted, Exception{
        sc.console("Audit quantities of site " + realSiteId);
        // Asks the host for this till's upload position, used below to see whether stock changes
        // are still waiting to go up.
        int uploadedTo = ((Integer) getUploadDownloadUpToCount(false).get(0)).intValue();
        ArrayList<Integer> stockCheckVAs = new ArrayList<Integer>();
        // Lists each article with a row for the audited site; ordered so the batch totals line up
        // with the host's.
        PreparedStatement ps = sc.connLocal.prepareStatement("select distinct vendor_article_id from vendor_article_site where site_id = ? order by 1");
        try {
            ps.setInt(1, realSiteId);
            ResultSet rs = ps.executeQuery();
            while (rs.next())
                stockCheckVAs.add(rs.getInt(1));
            rs.close();
        } finally {
            ps.close();
        }
        // The default site id is passed so runQuantityAccuracyCheck can tell when the audited site
        // is this till's own.
        return runQuantityAccuracyCheck(realSiteId, sc.pm.getDefaultSiteId(), stockCheckVAs, uploadedTo, update);
    }// end of quantityAccuracyCheck

    /**
     * This method compared quantity between 2 different sites
     * 
     * @param siteId
     * @param mySiteId
     * @param stockCheckVAs
     * @param uploadedUpTo
     * @param update
     * @return
     * @throws SQLException
     * @throws RemoteException
     * @throws IRInterconnectWebserviceHostDatabaseNotExistExceptionException
     * @throws IRInterconnectWebserviceFailedDueToOutstandingDbSchemaChangeExceptionException
     * @throws IRInterconnectWebserviceBlockListExceptionException
     * @throws IRInterconnectWebserviceWsRestartedExceptionException
     * @throws IRInterconnectWebserviceInterconnectOutSyncExceptionException
     * @throws IRInterconnectWebserviceSQLErrorExceptionException
     * @throws IRInterconnectWebserviceUnknownExceptionException
     * @throws IRInterconnectWebserviceSqlAnaylzerExceptionException
     * @throws Exception
     */
    private String runQuantityAccuracyCheck(int siteId, int mySiteId, ArrayList<Integer> stockCheckVAs, int uploadedUpTo, boolean update) throws SQLException, RemoteException, IRInterconnectWebserviceHostDatabaseNotExistExceptionException, IRInterconnectWebserviceFailedDueToOutstandingDbSchemaChangeExceptionException, IRInterconnectWebserviceBlockListExceptionException, IRInterconnectWebserviceWsRestartedExceptionException, IRInterconnectWebserviceInterconnectOutSyncExceptionException, IRInterconnectWebserviceSQLErrorExceptionException, IRInterconnectWebserviceUnknownExceptionException, IRInterconnectWebserviceSqlAnaylzerExceptionException, Exception {
        // quantities of the till's own site move up with its stock movements: only report those
        // still differing once every local change is uploaded
        if (siteId == mySiteId) {
            Statement stmt1 = sc.connLocal.createStatement();
            try {
                // Counts local stock related log entries beyond the upload position; while any
                // remain, the host quantities are expected to differ.
                ResultSet rs = stmt1.executeQuery("select count(*) from transaction_log where transaction_log_id > " + uploadedUpTo
                        + " and upper(table_name) in ('STOCK_MOVEMENT','VENDOR_ARTICLE_SITE','STOCK_TAKE_ARTICLE')");
                int pending = rs.next() ? rs.getInt(1) : 0;
                rs.close();
                // With, say, 3 pending entries the check returns a single skip line and compares
                // nothing.
                if (pending > 0)
                    return "  Quantity check of site " + siteId + " skipped, " + pending + " stock changes still to upload\n";
            } finally {
                stmt1.close();
            }
        }
        Statement stmt = sc.connLocal.createStatement();
        try {
            // Sums quantity per batch of articles for the audited site only; the (?) is left in
            // the text for the batch ids.
            String sql = "select sum(vas.quantity) from vendor_article_site vas where vas.vendor_article_id in (?) and vas.site_id = " + siteId;
            // First pass over batches of AUDIT_BATCH_SIZE; one blank entry back means all totals
            // matched.
            String[] unmatched = checkQtyTotal(stockCheckVAs, siteId, AUDIT_BATCH_SIZE, stmt, sql, false);
            if (unmatched.length == 1 && unmatched[0].trim().equals(""))
                return "";
            StringBuilder result = new StringBuilder();
            PreparedStatement ps = sc.connLocal.prepareStatement("update vendor_article_site set quantity = ? where vendor_article_id = ? and site_id = ?");
            try {
                // Second pass, one article per total, also fetching the host's quantities.
                for (String entry : checkQtyTotal(FullAuditUtils.getArrayList(unmatched), siteId, 1, stmt, sql, true)) {
                    // Entries without '=' are host messages for articles with a download
                    // outstanding; they are reported under the site but never applied.
                    if (entry.indexOf('=') < 0) {
                        if (!entry.trim().equals(""))
                            result.append("  site ").append(siteId).append(":").append(entry).append("\n");
                        continue;
                    }
                    String vaId = entry.substring(0, entry.indexOf('='));
                    String hostQty = entry.substring(entry.indexOf('=') + 1);
                    result.append("  vendor_article_id ").append(vaId).append(" site ").append(siteId).append(": host qty ").append(hostQty).append("\n");
                    // Unlike the price check, the quantity is overwritten whatever its current
                    // value; a "null" host value is only reported.
                    if (update && !hostQty.equalsIgnoreCase("null")) {
                        ps.setBigDecimal(1, new BigDecimal(hostQty));
                        ps.setInt(2, Integer.parseInt(vaId));
                        ps.setInt(3, siteId);
                        ps.executeUpdate();
                    }
                }
            } finally {
                ps.close();
            }
            // The quantity updates are committed together; nothing is written when update is
            // false.
            if (update)
                sc.connLocal.commit();
            return result.toString();
        } finally {
            stmt.close();
        }
    }// end of runQuantityAccuracyCheck

    /**
     * This method calculates the qty total for virtual articles
     * 
     * @param vaIds
     * @param siteId
     * @param batchSize
     * @param stmt
     * @param sql
     * @param getHostQty
     * @return
     * @throws RetryerInterrupted
     * @throws Exception
     */
    private String[] checkQtyTotal(ArrayList<Integer> vaIds, int siteId, int batchSize, Statement stmt, String sql, boolean getHostQty) throws RetryerInterrupted, Exception {
        LinkedList<String> recordIds = new LinkedList<String>();
        LinkedList<String> sumTotal = new LinkedList<String>();
        // One entry per batch in each list; with batch size 1 each entry is a single article id
        // and its quantity.
        FullAuditUtils.getTotalForListOfPrimaryId(vaIds, stmt, sql, batchSize, recordIds, sumTotal);
        // A single blank entry tells the caller there is nothing to report.
        if (recordIds.size() == 0)
            return new String[] {" "};
        // Unlike checkPrice, the audited site id and siteAndTillId are both sent, so the host
        // compares against the same site.
        interconnectWS.checkQty(getCompanyName(), getTillName(), siteId, siteAndTillId, recordIds.toArray(new String[0]),
                sumTotal.toArray(new String[0]), dbHostUrl, SiteConnectSyncManager.getFirebirdVersion(sc.connLocal), getHostQty);
        // Polls until the host returns the ids whose totals differ.
        String[] unmatched = (String[]) waitForHost(() -> interconnectWS.getQtyCheckResult(getCompanyName(), getTillName(), dbHostUrl));
        if (!getHostQty)
            return unmatched;
        String[] hostQty = (String[]) waitForHost(() -> interconnectWS.getQty(getCompanyName(), getTillName(), dbHostUrl));
        // the host lists a message for each article with a download outstanding, and one quantity
        // for each unmatched article, in the same order
        ArrayList<String> toReturn = new ArrayList<String>();
        // Index of the next unmatched id still waiting for a quantity.
        int u = 0;
        // For unmatched {"7","9"} and host values {"5"," vs master qty ...","0"} this gives
        // {"7=5"," vs master qty ...","9=0"}; quantities beyond the unmatched ids are dropped.
        for (String qty : hostQty) {
            if (qty.startsWith(" vs master qty") || qty.trim().equals(""))
                toReturn.add(qty);
            else if (u < unmatched.length)
                toReturn.add(unmatched[u++] + "=" + qty);
        }
        return toReturn.toArray(new String[0]);
    }// end of checkQtyTotal

    /**
     * Parsed from config on each call, so no value is cached between calls.
     */
    public String getCompanyName() {
        return SystemOption.getConfigToken("name=\"Company Unique Name\"", config);
    }// end of getCompanyName

    public String getTillName() {
        return SystemOption.getConfigToken("name=\"Till Unique Name\"", config);
    }// end of getTillName

    /**
     * Does not reload syncLevel; callers that change the till name must call initialiseSyncLevel
     * again.
     */
    public void setConfig(String config) {
        this.config = config;
    }// end of setConfig

    /**
     * Reads the sync level stored for the till name in config, so config must be set first.
     */
    public void initialiseSyncLevel() throws SQLException {
        syncLevel = Site.getSyncLevel(sc.connLocal, getTillName());
    }// end of initialiseSyncLevel

    /**
     * This method get the list of client and host running the auditing process
     * 
     * @return
     * @throws RetryerInterrupted
     * @throws Exception
     */
    public String[] getTillsRunningDailyAudit() throws RetryerInterrupted, Exception {
        // Called directly rather than through waitForHost, so the host's answer comes back on this
        // request.
        return interconnectWS.isAllowDailyAudit(getCompanyName(), getTillName(), dbHostUrl);
    }// end of getTillsRunningDailyAudit

    /**
     * This method release the daily audit lock
     * 
     * @throws RetryerInterrupted
     * @throws Exception
     */
    public void releaseDailyAuditLock() throws RetryerInterrupted, Exception {
        // Releases the lock on the host for this company and till.
        interconnectWS.releaseDailyAuditLock(getCompanyName(), getTillName(), dbHostUrl);
    }// end of releaseDailyAuditLock

    /**
     * This method check if sync back log is below the allowed limit
     * 
     * @return
     * @throws RetryerInterrupted
     * @throws Exception
     */
    public boolean isSyncBackLogBelowAllowedLimit() throws RetryerInterrupted, Exception{
        // Queues the host's backlog check for this till before polling for its answer.
        interconnectWS.checkSyncBackLog(getCompanyName(), getTillName(), siteAndTillId, dbHostUrl, SiteConnectSyncManager.getFirebirdVersion(sc.connLocal));
        // The poll only ends on a non-null Boolean; it is then unboxed.
        return ((Boolean) waitForHost(() -> interconnectWS.isSyncBackLogBelowAllowedLimit(getCompanyName(), getTillName(), dbHostUrl))).booleanValue();
    }// end of isSyncBackLogBelowAllowedLimit

    /**
     * Tables this till receives from the host at its sync level, less the licence codes that
     * every download replaces.
     */
    private Vector<String> getAuditTables() {
        // Copies the chosen list, so the remove below leaves sc's table lists untouched.
        Vector<String> tables = new Vector<String>(syncLevel == 1 && !isVirtualHeadOffice ? sc.fullTableList : sc.copyDownTableList);
        // Removed by name; lists without this entry are unchanged.
        tables.remove("SYSTEM_CODE");
        return tables;
    }

    private Timestamp getAuditStartTime(Integer numDaysBackToCheck) {
        // The epoch start puts no lower bound on created_on.
        if (numDaysBackToCheck == null)
            return new Timestamp(0);
        // 24L keeps the sum in long arithmetic: 30 days is 2,592,000,000 ms, past the int range,
        // while 7 days is 604,800,000 ms before now.
        return new Timestamp(System.currentTimeMillis() - numDaysBackToCheck.intValue() * 24L * 60 * 60 * 1000);
    }

    /**
     * Polls the host every 5 seconds until the queued task has an answer (not null).
     */
    private Object waitForHost(final Callable<Object> request) throws RetryerInterrupted, Exception {
        // The annotation on run sets the polling interval and repeat count, and limits retries to
        // AxisFault.
        RetryerRunnable runnable = new RetryerRunnable() {
            @Override
            @RetryAnnotation(interval = 5, repeatTimes = 1440, isIncrementInterval = false, onlyRetryForTheseExceptions = { AxisFault.class })
            public boolean run() throws Exception {
                // Counted as activity on each poll, so a long wait is not taken for an idle
                // connection.
                sc.incrementInactivityTime();
                // Checked before each host call, so an exit request stops the wait at the next
                // poll.
                if (sc.requestExit)
                    throw new RetryerInterrupted();
                Object answer = request.call();
                // A null answer means the host task is not done yet; returning false asks the
                // Retryer to poll again.
                if (answer == null)
                    return false;
                // Only the latest non-null answer is kept.
                returnValue.clear();
                returnValue.add(answer);
                return true;
            }
        };
        Retryer.run(runnable);
        // An empty list after the Retryer finishes means no answer ever came, so the caller gets
        // an exception instead of null.
        if (runnable.get().isEmpty())
            throw new Exception("No answer from the host for " + getCompanyName() + ":" + getTillName());
        return runnable.get().get(0);
    }

    /**
     * Logs the local record again, so the next sync uploads it.
     */
    private void stampLocalRecordForUpload(String tableName, int primaryKeyId) throws SQLException {
        // Writes transaction type 4 for the id; no commit here, so callers commit once after all
        // stamps.
        PreparedStatement ps = sc.connLocal.prepareStatement("insert into transaction_log (table_name, primary_key_id, transaction_type) values (?, ?, 4)");
        try {
            // Stored lower case; the readers in this helper compare with upper(), so the case does
            // not matter to them.
            ps.setString(1, tableName.toLowerCase());
            ps.setInt(2, primaryKeyId);
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    /**
     * Has the host log its records again ("table:id"), so the next sync downloads them.
     */
    private void stampHostRecordsForDownload(LinkedList<String> newTransactionLogToHost) throws RetryerInterrupted, Exception {
        // With nothing to stamp the host is not called.
        if (newTransactionLogToHost.size() == 0)
            return;
        interconnectWS.stampTransLogForLocalRecordCheck(getCompanyName(), getTillName(), siteAndTillId,
                newTransactionLogToHost.toArray(new String[0]), dbHostUrl, SiteConnectSyncManager.getFirebirdVersion(sc.connLocal));
        // The result call returns a boolean, so false is mapped to null to keep waitForHost
        // polling until the host reports true.
        waitForHost(() -> interconnectWS.isStampTransLogForLocalRecordCheckComplete(getCompanyName(), getTillName(), dbHostUrl) ? Boolean.TRUE : null);
    }

}// end of SiteConnectFullAuditHelper class
