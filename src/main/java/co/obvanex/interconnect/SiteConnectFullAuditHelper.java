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
import co.obvanex.model.utils.RetryerInterrupted;
import co.obvanex.model.utils.Triplet;

import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

/**
 * This class contains the various auditing methods carried out as part of
 * interconnect
 */
public class SiteConnectFullAuditHelper {

    SiteConnect sc;
    int siteAndTillId;
    String dbHostUrl;
    IRInterconnectWebserviceStub interconnectWS;
    int syncLevel;
    boolean isVirtualHeadOffice;
    String config;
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
        throw new Error("Unresolved compilation problems: \n\tThe import co.ir cannot be resolved\n\tThe import co.obvanex.model.dataexchange.service.task.interconnect.xsd.FullAuditDataToReturnEntity cannot be resolved\n\tThe import co.obvanex.model.dataexchange.service.task.interconnect.xsd.FullAuditDataToSendEntity cannot be resolved\n\tFullAuditDataToSendEntity cannot be resolved to a type\n\tFullAuditDataToSendEntity cannot be resolved to a type\n\tFullAuditDataToSendEntity cannot be resolved to a type\n\tFullAuditDataToSendEntity cannot be resolved to a type\n\tFullAuditDataToSendEntity cannot be resolved to a type\n\tFullAuditDataToSendEntity cannot be resolved to a type\n\tStringHelper cannot be resolved\n\tFullAuditDataToReturnEntity cannot be resolved to a type\n\tThe method getMissingRecordsResult(String, String, String) is undefined for the type IRInterconnectWebserviceStub\n\tFullAuditDataToReturnEntity cannot be resolved to a type\n\tFullAuditDataToReturnEntity cannot be resolved to a type\n\tThe method isAllowDailyAudit(String, String, String) is undefined for the type IRInterconnectWebserviceStub\n\tThe method releaseDailyAuditLock(String, String, String) is undefined for the type IRInterconnectWebserviceStub\n\tThe method checkSyncBackLog(String, String, int, String, String) is undefined for the type IRInterconnectWebserviceStub\n\tThe method isSyncBackLogBelowAllowedLimit(String, String, String) is undefined for the type IRInterconnectWebserviceStub\n");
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
        throw new Error("Unresolved compilation problem: \n");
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
        throw new Error("Unresolved compilation problem: \n");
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
        throw new Error("Unresolved compilation problem: \n");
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
        throw new Error("Unresolved compilation problem: \n");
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
        throw new Error("Unresolved compilation problem: \n");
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
        throw new Error("Unresolved compilation problems: \n\tFullAuditDataToSendEntity cannot be resolved to a type\n\tFullAuditDataToSendEntity cannot be resolved to a type\n\tFullAuditDataToSendEntity cannot be resolved to a type\n\tFullAuditDataToSendEntity cannot be resolved to a type\n\tFullAuditDataToSendEntity cannot be resolved to a type\n\tFullAuditDataToSendEntity cannot be resolved to a type\n\tStringHelper cannot be resolved\n\tFullAuditDataToReturnEntity cannot be resolved to a type\n\tThe method getMissingRecordsResult(String, String, String) is undefined for the type IRInterconnectWebserviceStub\n\tFullAuditDataToReturnEntity cannot be resolved to a type\n\tFullAuditDataToReturnEntity cannot be resolved to a type\n");
    }// end of checkForMissingRecordsOnHostAndLocal

    /**
     * get extra where conditions for some tables
     * 
     * @param tables
     * @return
     */
    private Hashtable<String, String> getWhereClauses(Vector<String> tables) {
        throw new Error("Unresolved compilation problem: \n");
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
        throw new Error("Unresolved compilation problem: \n");
    }// end of getPrimaryKeyIdsFromTransactionLog

    /**
     * This method marks a transaction log entry as actioned
     * 
     * @param stmt
     * @param newTransLogId
     */
    public void stampLogActioned(Statement stmt, int newTransLogId) {
        throw new Error("Unresolved compilation problem: \n");
    }// end of stampLogActioned

    /**
     * This method start local record accuracy checks
     **/
    public String runLocalRecordAccuracyCheck(boolean update, Integer numDaysBackToCheck) throws SQLException, RetryerInterrupted {
        throw new Error("Unresolved compilation problem: \n");
    }// end of runLocalRecordAccuracyCheck

    /**
     * This method checks the block list
     */
    private void checkBlockList() {
        throw new Error("Unresolved compilation problem: \n");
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
        throw new Error("Unresolved compilation problem: \n");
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
        throw new Error("Unresolved compilation problem: \n");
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
        throw new Error("Unresolved compilation problem: \n");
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
        throw new Error("Unresolved compilation problem: \n");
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
        throw new Error("Unresolved compilation problem: \n");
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
        throw new Error("Unresolved compilation problem: \n");
    }// end of checkQtyTotal

    public String getCompanyName() {
        throw new Error("Unresolved compilation problem: \n");
    }// end of getCompanyName

    public String getTillName() {
        throw new Error("Unresolved compilation problem: \n");
    }// end of getTillName

    public void setConfig(String config) {
        throw new Error("Unresolved compilation problem: \n");
    }// end of setConfig

    public void initialiseSyncLevel() throws SQLException {
        throw new Error("Unresolved compilation problem: \n");
    }// end of initialiseSyncLevel

    /**
     * This method get the list of client and host running the auditing process
     * 
     * @return
     * @throws RetryerInterrupted
     * @throws Exception
     */
    public String[] getTillsRunningDailyAudit() throws RetryerInterrupted, Exception {
        throw new Error("Unresolved compilation problem: \n\tThe method isAllowDailyAudit(String, String, String) is undefined for the type IRInterconnectWebserviceStub\n");
    }// end of getTillsRunningDailyAudit

    /**
     * This method release the daily audit lock
     * 
     * @throws RetryerInterrupted
     * @throws Exception
     */
    public void releaseDailyAuditLock() throws RetryerInterrupted, Exception {
        throw new Error("Unresolved compilation problem: \n\tThe method releaseDailyAuditLock(String, String, String) is undefined for the type IRInterconnectWebserviceStub\n");
    }// end of releaseDailyAuditLock

    /**
     * This method check if sync back log is below the allowed limit
     * 
     * @return
     * @throws RetryerInterrupted
     * @throws Exception
     */
    public boolean isSyncBackLogBelowAllowedLimit() throws RetryerInterrupted, Exception{
        throw new Error("Unresolved compilation problems: \n\tThe method checkSyncBackLog(String, String, int, String, String) is undefined for the type IRInterconnectWebserviceStub\n\tThe method isSyncBackLogBelowAllowedLimit(String, String, String) is undefined for the type IRInterconnectWebserviceStub\n");
    }// end of isSyncBackLogBelowAllowedLimit

}// end of SiteConnectFullAuditHelper class
