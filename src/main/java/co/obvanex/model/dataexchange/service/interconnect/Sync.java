package co.obvanex.model.dataexchange.service.interconnect;

import co.obvanex.model.dataexchange.service.BlockListException;
import co.obvanex.model.dataexchange.service.ConfigManager;
import co.obvanex.model.dataexchange.service.DailyAuditLockManager;
import co.obvanex.model.dataexchange.service.FailedDueToOutstandingDbSchemaChangeException;
import co.obvanex.model.dataexchange.service.FeatureManager;
import co.obvanex.model.dataexchange.service.HostDatabaseNotExistException;
import co.obvanex.model.dataexchange.service.InterconnectOutSyncException;
import co.obvanex.model.dataexchange.service.SQLErrorException;
import co.obvanex.model.dataexchange.service.SqlAnaylzerException;
import co.obvanex.model.dataexchange.service.TaskManager;
import co.obvanex.model.dataexchange.service.UnknownException;
import co.obvanex.model.dataexchange.service.WsRestartedException;
import co.obvanex.model.dataexchange.service.task.interconnect.AbstractTask;
import co.obvanex.model.dataexchange.service.task.interconnect.DailyAuditPreValidationSyncBackLogCheck;
import co.obvanex.model.dataexchange.service.task.interconnect.DownloadDataEntity;
import co.obvanex.model.dataexchange.service.task.interconnect.DownloadSyncTask;
import co.obvanex.model.dataexchange.service.task.interconnect.FeatureToReturnEntity;
import co.obvanex.model.dataexchange.service.task.interconnect.FullAuditDataToReturnEntity;
import co.obvanex.model.dataexchange.service.task.interconnect.FullAuditDataToSendEntity;
import co.obvanex.model.dataexchange.service.task.interconnect.FullAuditPreValidationTask;
import co.obvanex.model.dataexchange.service.task.interconnect.FullAuditTaskHostRecordCountCheck;
import co.obvanex.model.dataexchange.service.task.interconnect.FullAuditTaskLocalRecordCountCheck;
import co.obvanex.model.dataexchange.service.task.interconnect.FullAuditTaskLocalRecordCountCheckDataEntity;
import co.obvanex.model.dataexchange.service.task.interconnect.FullAuditTaskMissingRecordsCheck;
import co.obvanex.model.dataexchange.service.task.interconnect.FullAuditTaskPriceAccuracyCheck;
import co.obvanex.model.dataexchange.service.task.interconnect.FullAuditTaskQtyAccuracyCheck;
import co.obvanex.model.dataexchange.service.task.interconnect.FullAuditTaskStampIntoTransactionLogForLocalRecord;
import co.obvanex.model.dataexchange.service.task.interconnect.UpdateTransLogActionedForDownloadTask;
import co.obvanex.model.dataexchange.service.task.interconnect.UploadPreValidationTask;
import co.obvanex.model.dataexchange.service.task.interconnect.UploadSyncTask;

/**
 *  Entry points for the interconnect sync and audit flow.<br><br>
 *  Each job is queued as a task in the TaskManager; the result is picked up later
 *  from the completed task list by a matching getter.
 *  */
public class Sync {

  public Sync() {
  }

  /**
   * Check to allow new task or not
   * @param companyName
   * @param tillName
   * @return true for new task allowed, false otherwise
   * @throws BlockListException
   */
  public boolean isAllowNewTask(String companyName, String tillName) throws
      BlockListException {
    return TaskManager.allowNewTask(companyName, tillName);
  }

  /**
   * This method is called to prepared the necessary parameters for uploading sync <br>
   * This method will add a upload pre validation task.<br>
   *
   * @param companyName
   * @param tillName
   * @param siteTillId
   * @param dbHostUrl
   * @return true if new task allowed
   * @throws BlockListException
   */
  public boolean getSyncParametersPrepare(String companyName, String tillName, int siteTillId,
                                          String dbHostUrl, int clientMaxRam,
                                          String clientFirebirdVersion) throws
      BlockListException {
    boolean allowNewTask = TaskManager.allowNewTask(companyName, tillName);
    if (allowNewTask) {
      // Produce error message if account closed
      if (ConfigManager.getInstance().isAccountClosed(companyName)) {
        UploadPreValidationTask task = new UploadPreValidationTask(companyName, tillName,
                                                                   siteTillId, dbHostUrl,
                                                                   clientMaxRam,
                                                                   clientFirebirdVersion);
        task.setRuntimeExceptionAndTearDown(new HostDatabaseNotExistException());
        TaskManager.completedTasks.put(task.getKey(), task);
        allowNewTask = true;
      }
      // Account open
      else {
        UploadPreValidationTask task = new UploadPreValidationTask(companyName, tillName,
                                                                   siteTillId, dbHostUrl,
                                                                   clientMaxRam,
                                                                   clientFirebirdVersion);
        TaskManager.addTask(task);
      }
    }
    return allowNewTask;
  }

  /**
   * Called by client to get the return values of the upload pre validation task
   * @param companyName
   * @param tillName
   * @param dbHostUrl
   * @return sync parameters, null if the task is not completed yet
   * @throws InterconnectOutSyncException
   * @throws BlockListException
   * @throws FailedDueToOutstandingDbSchemaChangeException
   * @throws HostDatabaseNotExistException
   * @throws SqlAnaylzerException
   * @throws SQLErrorException
   * @throws WsRestartedException
   * @throws UnknownException
   */
  public String[] getSyncParameters(String companyName, String tillName, String dbHostUrl) throws
      InterconnectOutSyncException,
      BlockListException, FailedDueToOutstandingDbSchemaChangeException,
      HostDatabaseNotExistException, SqlAnaylzerException, SQLErrorException,
      WsRestartedException, UnknownException {
    String key = AbstractTask.getKey(companyName, tillName, AbstractTask.UPLOAD_PREVALIDATION_TASK, dbHostUrl);
    if (TaskManager.completedTasks.containsKey(key)) {
      UploadPreValidationTask task = (UploadPreValidationTask) TaskManager.completedTasks.get(key);
      TaskManager.removeTaskFromCompleteQueue(task);
      task.throwRuntimeException();
      return task.getSyncParameters();
    }
    else {
      TaskManager.checkToWaitTaskToComplete(key);
    }
    return null;
  }

  /**
   * Queues an upload sync task
   * @param companyName
   * @param tillName
   * @param dbServerUrl
   * @param interconnectBuildNumber
   * @param sqlToRunOnHost
   * @param blobList
   * @param charset
   * @param clientFirebirdVersion
   * @throws HostDatabaseNotExistException
   */
  public void upload2(final String companyName,
                      final String tillName,
                      final String dbServerUrl,
                      final String interconnectBuildNumber,
                      final String[] sqlToRunOnHost,
                      final String[] blobList,
                      String charset,
                      String clientFirebirdVersion) throws
      HostDatabaseNotExistException {
    UploadSyncTask task = new UploadSyncTask(
        companyName, tillName, dbServerUrl,
        interconnectBuildNumber, sqlToRunOnHost, blobList, charset, clientFirebirdVersion);
    TaskManager.addTask(task);
  }

  /**
   * Check if the upload process is completed or not
   * @param companyName
   * @param tillName
   * @param dbHostUrl
   * @return true for upload completed
   * @throws InterconnectOutSyncException
   * @throws BlockListException
   * @throws FailedDueToOutstandingDbSchemaChangeException
   * @throws HostDatabaseNotExistException
   * @throws SqlAnaylzerException
   * @throws SQLErrorException
   * @throws WsRestartedException
   * @throws UnknownException
   */
  @Deprecated
  public boolean isUploadCompleted(String companyName, String tillName, String dbHostUrl) throws
      InterconnectOutSyncException,
      BlockListException, FailedDueToOutstandingDbSchemaChangeException,
      HostDatabaseNotExistException, SqlAnaylzerException, SQLErrorException,
      WsRestartedException, UnknownException {
    String key = AbstractTask.getKey(companyName, tillName, AbstractTask.UPLOAD_TASK, dbHostUrl);
    if (TaskManager.completedTasks.containsKey(key)) {
      AbstractTask task = TaskManager.completedTasks.get(key);
      TaskManager.removeTaskFromCompleteQueue(task);
      task.throwRuntimeException();
      return true;
    }
    else {
      TaskManager.checkToWaitTaskToComplete(key);
    }
    return false;
  }

  /**
   * Check if the upload is completed or not
   * @param companyName
   * @param tillName
   * @param dbHostUrl
   * @return last transaction log number uploaded to, -1 if the upload is not completed yet
   */
  public int isUploadCompleted2(String companyName, String tillName, String dbHostUrl) throws
      InterconnectOutSyncException,
      BlockListException, FailedDueToOutstandingDbSchemaChangeException,
      HostDatabaseNotExistException, SqlAnaylzerException, SQLErrorException,
      WsRestartedException, UnknownException {
    String key = AbstractTask.getKey(companyName, tillName, AbstractTask.UPLOAD_TASK, dbHostUrl);
    if (TaskManager.completedTasks.containsKey(key)) {
      UploadSyncTask task = (UploadSyncTask) TaskManager.completedTasks.get(key);
      TaskManager.removeTaskFromCompleteQueue(task);
      task.throwRuntimeException();
      return task.getLastTransactionLogNumberUploadedTo();
    }
    else {
      TaskManager.checkToWaitTaskToComplete(key);
    }
    return -1;
  }

  /**
   * Download process, divided into two stages: prepareDownloadContent2 queues the task
   * that fetches the data, then getDownloadData2 returns the data <br>
   * @param companyName
   * @param tillName
   * @param siteTillId
   * @param motherboardId
   * @param clientMaxRam
   * @param dbServerUrl
   * @param charset
   * @param siteAndTillDownloadOnly
   * @param clientFirebirdVersion
   * @throws HostDatabaseNotExistException
   */
  public void prepareDownloadContent2(String companyName, String tillName, int siteTillId,
                                      long motherboardId, int clientMaxRam, String dbServerUrl,
                                      String charset, boolean siteAndTillDownloadOnly,
                                      String clientFirebirdVersion) throws
      HostDatabaseNotExistException {
    // Produce error message if account closed
    if (ConfigManager.getInstance().isAccountClosed(companyName)) {
      DownloadSyncTask task = new DownloadSyncTask(companyName, tillName,
                                                   siteTillId, motherboardId, clientMaxRam,
                                                   dbServerUrl, charset, siteAndTillDownloadOnly,
                                                   clientFirebirdVersion);
      task.setRuntimeExceptionAndTearDown(new HostDatabaseNotExistException());
      TaskManager.completedTasks.put(task.getKey(), task);
    }
    // Account open
    else {
      DownloadSyncTask task = new DownloadSyncTask(companyName, tillName,
                                                   siteTillId, motherboardId, clientMaxRam,
                                                   dbServerUrl, charset, siteAndTillDownloadOnly,
                                                   clientFirebirdVersion);
      TaskManager.addTask(task);
    }
  }

  /**
   * Returns the data fetched by the download task
   * @param companyName
   * @param tillName
   * @param dbHostUrl
   * @return download data, null if the task is not completed yet
   * @throws InterconnectOutSyncException
   * @throws SQLErrorException
   * @throws BlockListException
   * @throws FailedDueToOutstandingDbSchemaChangeException
   * @throws HostDatabaseNotExistException
   * @throws SqlAnaylzerException
   * @throws WsRestartedException
   * @throws UnknownException
   */
  public DownloadDataEntity getDownloadData2(String companyName, String tillName,
                                             String dbHostUrl) throws
      InterconnectOutSyncException, SQLErrorException, BlockListException,
      FailedDueToOutstandingDbSchemaChangeException, HostDatabaseNotExistException,
      SqlAnaylzerException, WsRestartedException,
      UnknownException {
    String key = AbstractTask.getKey(companyName, tillName, AbstractTask.DOWNLOAD_TASK, dbHostUrl);
    if (TaskManager.completedTasks.containsKey(key)) {
      DownloadSyncTask task = (DownloadSyncTask) TaskManager.completedTasks.get(key);
      TaskManager.removeTaskFromCompleteQueue(task);
      task.throwRuntimeException();
      return task.getReturnEntity();
    }
    else {
      TaskManager.checkToWaitTaskToComplete(key);
    }
    return null;
  }

  /**
   * Queues the task that updates the host transaction log actioned for download
   * @param companyName
   * @param tillName
   * @param siteTillId
   * @param transactionLogIds
   * @param newTransactionLogToSaveOnHost
   * @param dbServerUrl
   * @param clientFirebirdVersion
   * @throws HostDatabaseNotExistException
   */
  public void updateHostTransactionLogActionedForDownload(
      String companyName,
      String tillName,
      int siteTillId,
      int[] transactionLogIds,
      String[] newTransactionLogToSaveOnHost,
      String dbServerUrl,
      String clientFirebirdVersion) throws
      HostDatabaseNotExistException {
    UpdateTransLogActionedForDownloadTask task = new UpdateTransLogActionedForDownloadTask(
        companyName, tillName,
        siteTillId, transactionLogIds, newTransactionLogToSaveOnHost, dbServerUrl,
        clientFirebirdVersion);
    TaskManager.addTask(task);
  }

  /**
   * Same as updateHostTransactionLogActionedForDownload, but the task is not moved into the
   * completed list
   * @param companyName
   * @param tillName
   * @param siteTillId
   * @param transactionLogIds
   * @param newTransactionLogToSaveOnHost
   * @param dbServerUrl
   * @param clientFirebirdVersion
   * @throws HostDatabaseNotExistException
   */
  public void updateHostTransactionLogActionedForDownloadWithoutCheck(
      String companyName,
      String tillName,
      int siteTillId,
      int[] transactionLogIds,
      String[] newTransactionLogToSaveOnHost,
      String dbServerUrl,
      String clientFirebirdVersion) throws
      HostDatabaseNotExistException {
    UpdateTransLogActionedForDownloadTask task = new UpdateTransLogActionedForDownloadTask(
        companyName, tillName,
        siteTillId, transactionLogIds, newTransactionLogToSaveOnHost, dbServerUrl,
        clientFirebirdVersion);
    task.setMoveTaskIntoCompletedList(false);
    TaskManager.writeToLog("This method is depricated. DONOT use", "exception.log");
    TaskManager.addTask(task);
  }

  /**
   * Check if updateHostTransactionLogActionedForDownload is completed or not <br>
   * @param companyName
   * @param tillName
   * @param dbHostUrl
   * @return true if completed
   * @throws InterconnectOutSyncException
   * @throws BlockListException
   * @throws FailedDueToOutstandingDbSchemaChangeException
   * @throws HostDatabaseNotExistException
   * @throws SqlAnaylzerException
   * @throws SQLErrorException
   * @throws WsRestartedException
   * @throws UnknownException
   */
  public boolean isUpdateHostTransactionLogActionedForDownloadCompleted(
      String companyName,
      String tillName,
      String dbHostUrl) throws
      InterconnectOutSyncException,
      BlockListException, FailedDueToOutstandingDbSchemaChangeException,
      HostDatabaseNotExistException, SqlAnaylzerException, SQLErrorException,
      WsRestartedException, UnknownException {
    String key = AbstractTask.getKey(companyName, tillName, AbstractTask.DOWNLOAD_STAMP_TRANSACTION_LOG_ACTIONED_TASK, dbHostUrl);
    if (TaskManager.completedTasks.containsKey(key)) {
      AbstractTask task = TaskManager.completedTasks.get(key);
      TaskManager.removeTaskFromCompleteQueue(task);
      task.throwRuntimeException();
      return true;
    }
    else {
      TaskManager.checkToWaitTaskToComplete(key);
    }
    return false;
  }

  /**
   * Get block instructions.
   * @param companyName
   * @param tillName
   * @return block list instructions
   * @throws BlockListException
   */
  public String[] getBlockListInstructions(String companyName, String tillName) throws
      BlockListException {
    return ConfigManager.getInstance().getBlockListInstructions(companyName, tillName);
  }

  /**
   * Queues the full audit pre validation task
   * @param companyName
   * @param tillName
   * @param siteTillId
   * @param dbHostUrl
   * @param clientFirebirdVersion
   * @param getHostTransactionLogData
   */
  public void getFullAuditParametersPrepare(String companyName,
                                            String tillName,
                                            int siteTillId,
                                            String dbHostUrl,
                                            String clientFirebirdVersion,
                                            boolean getHostTransactionLogData) {
    FullAuditPreValidationTask task = new FullAuditPreValidationTask(companyName, tillName,
        siteTillId, dbHostUrl, clientFirebirdVersion, getHostTransactionLogData);
    TaskManager.addTask(task);
  }

  /**
   * Used when getHostTransactionLogData is true in getFullAuditParametersPrepare
   * @param companyName
   * @param tillName
   * @param dbHostUrl
   * @return host transaction log data, null if the task is not completed yet
   * @throws InterconnectOutSyncException
   * @throws BlockListException
   * @throws FailedDueToOutstandingDbSchemaChangeException
   * @throws HostDatabaseNotExistException
   * @throws SqlAnaylzerException
   * @throws SQLErrorException
   * @throws WsRestartedException
   * @throws UnknownException
   */
  public String[] getHostTransactionLogData(String companyName, String tillName,
                                            String dbHostUrl) throws
      InterconnectOutSyncException, BlockListException,
      FailedDueToOutstandingDbSchemaChangeException, HostDatabaseNotExistException,
      SqlAnaylzerException, SQLErrorException, WsRestartedException, UnknownException {
    String key = AbstractTask.getKey(companyName, tillName, AbstractTask.DAILY_AUDIT_PREVALIDATION_TASK, dbHostUrl);
    if (TaskManager.completedTasks.containsKey(key)) {
      // Task stays in the completed queue, getFullAuditParameters removes it
      FullAuditPreValidationTask task = (FullAuditPreValidationTask) TaskManager.
          completedTasks.get(key);
      task.throwRuntimeException();
      return task.getTransactionLogData();
    }
    return null;
  }

  /**
   * Returns the result of the full audit pre validation task
   * @param companyName
   * @param tillName
   * @param dbHostUrl
   * @return full audit parameters, null if the task is not completed yet
   */
  public int[] getFullAuditParameters(String companyName, String tillName, String dbHostUrl) throws
      InterconnectOutSyncException, BlockListException,
      FailedDueToOutstandingDbSchemaChangeException, HostDatabaseNotExistException,
      SqlAnaylzerException, SQLErrorException, WsRestartedException, UnknownException {
    String key = AbstractTask.getKey(companyName, tillName, AbstractTask.DAILY_AUDIT_PREVALIDATION_TASK, dbHostUrl);
    if (TaskManager.completedTasks.containsKey(key)) {
      FullAuditPreValidationTask task = (FullAuditPreValidationTask) TaskManager.
          completedTasks.get(key);
      TaskManager.removeTaskFromCompleteQueue(task);
      task.throwRuntimeException();
      return task.getFullAuditParameters();
    }
    else {
      TaskManager.checkToWaitTaskToComplete(key);
    }
    return null;
  }

  /**
   * This one is non blocking.
   * @param companyName
   * @param tillName
   * @param siteTillId
   * @param dbServerUrl
   * @param tableName
   * @param primaryKeyName
   * @param recordIdsToCheck
   * @param localRecordCount
   * @param clientFirebirdVersion
   */
  public void checkHostRecordCount(String companyName,
                                   String tillName,
                                   int siteTillId,
                                   String dbServerUrl,
                                   String tableName,
                                   String primaryKeyName,
                                   String[] recordIdsToCheck,
                                   int[] localRecordCount,
                                   String clientFirebirdVersion) {
    FullAuditTaskHostRecordCountCheck task = new FullAuditTaskHostRecordCountCheck(
        companyName, tillName,
        siteTillId, dbServerUrl, tableName, primaryKeyName, recordIdsToCheck, localRecordCount,
        clientFirebirdVersion);
    TaskManager.addTask(task);
  }

  /**
   *
   * @param companyName
   * @param tillName
   * @param dbHostUrl
   * @return host record count result, null if the task is not completed yet
   * @throws InterconnectOutSyncException
   * @throws BlockListException
   * @throws FailedDueToOutstandingDbSchemaChangeException
   * @throws HostDatabaseNotExistException
   * @throws SqlAnaylzerException
   * @throws SQLErrorException
   * @throws WsRestartedException
   * @throws UnknownException
   */
  public String[] getHostRecordCountResult(String companyName, String tillName,
                                           String dbHostUrl) throws
      InterconnectOutSyncException, BlockListException,
      FailedDueToOutstandingDbSchemaChangeException, HostDatabaseNotExistException,
      SqlAnaylzerException, SQLErrorException, WsRestartedException, UnknownException {
    String key = AbstractTask.getKey(companyName, tillName, AbstractTask.DAILY_AUDIT_HOST_RECORD_COUNT_CHECK, dbHostUrl);
    if (TaskManager.completedTasks.containsKey(key)) {
      FullAuditTaskHostRecordCountCheck task = (FullAuditTaskHostRecordCountCheck) TaskManager.
          completedTasks.get(key);
      TaskManager.removeTaskFromCompleteQueue(task);
      task.throwRuntimeException();
      return task.getDataToReturn();
    }
    else {
      TaskManager.checkToWaitTaskToComplete(key);
    }
    return null;
  }

  /**
   *
   * @param companyName
   * @param tillName
   * @param siteTillId
   * @param dbServerUrl
   * @param localRecordsData
   * @param clientFirebirdVersion
   * @param dateFromToRunAudit
   */
  public void checkForMissingRecordsOnHostAndLocal(String companyName,
                                                   String tillName,
                                                   int siteTillId,
                                                   String dbServerUrl,
                                                   final
                                                   FullAuditDataToSendEntity[] localRecordsData,
                                                   String clientFirebirdVersion,
                                                   String dateFromToRunAudit) {
    FullAuditTaskMissingRecordsCheck task = new FullAuditTaskMissingRecordsCheck(
        companyName, tillName,
        siteTillId, dbServerUrl, localRecordsData, clientFirebirdVersion, dateFromToRunAudit);
    TaskManager.addTask(task);
  }

  /**
   * @param companyName
   * @param tillName
   * @param dbHostUrl
   * @return missing records result, null if the task is not completed yet
   * @throws InterconnectOutSyncException
   * @throws BlockListException
   * @throws FailedDueToOutstandingDbSchemaChangeException
   * @throws HostDatabaseNotExistException
   * @throws SqlAnaylzerException
   * @throws SQLErrorException
   * @throws WsRestartedException
   * @throws UnknownException
   */
  public FullAuditDataToReturnEntity[] getMissingRecordsResult(String companyName,
                                                               String tillName,
                                                               String dbHostUrl) throws
      InterconnectOutSyncException, BlockListException,
      FailedDueToOutstandingDbSchemaChangeException, HostDatabaseNotExistException,
      SqlAnaylzerException, SQLErrorException, WsRestartedException, UnknownException {
    String key = AbstractTask.getKey(companyName, tillName, AbstractTask.DAILY_AUDIT_MISSING_RECORDS_CHECK, dbHostUrl);
    if (TaskManager.completedTasks.containsKey(key)) {
      FullAuditTaskMissingRecordsCheck task = (FullAuditTaskMissingRecordsCheck) TaskManager.
          completedTasks.get(key);
      TaskManager.removeTaskFromCompleteQueue(task);
      task.throwRuntimeException();
      return task.getDataToReturn();
    }
    else {
      TaskManager.checkToWaitTaskToComplete(key);
    }
    return null;
  }

  /**
   * This is instruct to check for local record to audit
   * @param companyName
   * @param tillName
   * @param tableName
   * @param primaryKeyName
   * @param whereClause
   * @param dbServerUrl
   * @param clientFirebirdVersion
   */
  public void prepareForLocalRecordCheck(String companyName,
                                         String tillName,
                                         String tableName,
                                         String primaryKeyName,
                                         String whereClause,
                                         String dbServerUrl,
                                         String clientFirebirdVersion) {
    FullAuditTaskLocalRecordCountCheck task = new FullAuditTaskLocalRecordCountCheck(
        companyName, tillName,
        tableName, primaryKeyName, whereClause, dbServerUrl, clientFirebirdVersion);
    TaskManager.addTask(task);
  }

  /**
   * For local record check, get the host records
   * @param companyName
   * @param tillName
   * @param dbHostUrl
   * @return host records, null if the task is not completed yet
   * @throws InterconnectOutSyncException
   * @throws BlockListException
   * @throws FailedDueToOutstandingDbSchemaChangeException
   * @throws HostDatabaseNotExistException
   * @throws SqlAnaylzerException
   * @throws SQLErrorException
   * @throws WsRestartedException
   * @throws UnknownException
   */
  public FullAuditTaskLocalRecordCountCheckDataEntity getHostRecordsForLocalRecordCheck2(
      String companyName,
      String tillName,
      String dbHostUrl) throws
      InterconnectOutSyncException, BlockListException,
      FailedDueToOutstandingDbSchemaChangeException, HostDatabaseNotExistException,
      SqlAnaylzerException, SQLErrorException, WsRestartedException, UnknownException {
    String key = AbstractTask.getKey(companyName, tillName, AbstractTask.DAILY_AUDIT_LOCAL_RECORD_COUNT_CHECK, dbHostUrl);
    if (TaskManager.completedTasks.containsKey(key)) {
      FullAuditTaskLocalRecordCountCheck task = (FullAuditTaskLocalRecordCountCheck) TaskManager.
          completedTasks.get(key);
      TaskManager.removeTaskFromCompleteQueue(task);
      task.throwRuntimeException();
      return task.getReturnEntity();
    }
    else {
      TaskManager.checkToWaitTaskToComplete(key);
    }
    return null;
  }

  /**
   *
   * @param companyName
   * @param tillName
   * @param siteTillId
   * @param newTransLog
   * @param dbServerUrl
   * @param clientFirebirdVersion
   */
  public void stampTransLogForLocalRecordCheck(String companyName,
                                               String tillName,
                                               int siteTillId,
                                               String[] newTransLog,
                                               String dbServerUrl,
                                               String clientFirebirdVersion) {
    FullAuditTaskStampIntoTransactionLogForLocalRecord task = new
        FullAuditTaskStampIntoTransactionLogForLocalRecord(
        companyName, tillName,
        siteTillId, newTransLog, dbServerUrl, clientFirebirdVersion);
    TaskManager.addTask(task);
  }

  /**
   *
   * @param companyName
   * @param tillName
   * @param dbHostUrl
   * @return true if completed
   * @throws InterconnectOutSyncException
   * @throws BlockListException
   * @throws FailedDueToOutstandingDbSchemaChangeException
   * @throws HostDatabaseNotExistException
   * @throws SqlAnaylzerException
   * @throws SQLErrorException
   * @throws WsRestartedException
   * @throws UnknownException
   */
  public boolean isStampTransLogForLocalRecordCheckComplete(String companyName,
                                                            String tillName,
                                                            String dbHostUrl) throws
      InterconnectOutSyncException,
      BlockListException, FailedDueToOutstandingDbSchemaChangeException,
      HostDatabaseNotExistException, SqlAnaylzerException, SQLErrorException,
      WsRestartedException, UnknownException {
    String key = AbstractTask.getKey(companyName, tillName, AbstractTask.DAILY_AUDIT_STAMP_HOST_TRANS_LOG_FOR_LOCAL_RECORD_CHECK, dbHostUrl);
    if (TaskManager.completedTasks.containsKey(key)) {
      FullAuditTaskStampIntoTransactionLogForLocalRecord task =
          (FullAuditTaskStampIntoTransactionLogForLocalRecord) TaskManager.completedTasks.get(key);
      TaskManager.removeTaskFromCompleteQueue(task);
      task.throwRuntimeException();
      return true;
    }
    else {
      TaskManager.checkToWaitTaskToComplete(key);
    }
    return false;
  }

  /**
   *
   * @param companyName
   * @param tillName
   * @param recordIdsToCheck
   * @param sumTotal
   * @param dbServerUrl
   * @param clientFirebirdVersion
   * @param getHostPrice
   */
  public void checkPrice(String companyName,
                         String tillName,
                         String[] recordIdsToCheck,
                         String[] sumTotal,
                         String dbServerUrl,
                         String clientFirebirdVersion,
                         boolean getHostPrice) {
    FullAuditTaskPriceAccuracyCheck task = new FullAuditTaskPriceAccuracyCheck(
        companyName, tillName,
        recordIdsToCheck, sumTotal, dbServerUrl, clientFirebirdVersion, getHostPrice);
    TaskManager.addTask(task);
  }

  /**
   * When getHostPrice is set, the task is left for getPrice to remove
   * @param companyName
   * @param tillName
   * @param dbHostUrl
   * @return price check result, null if the task is not completed yet
   * @throws InterconnectOutSyncException
   * @throws BlockListException
   * @throws FailedDueToOutstandingDbSchemaChangeException
   * @throws HostDatabaseNotExistException
   * @throws SqlAnaylzerException
   * @throws SQLErrorException
   * @throws WsRestartedException
   * @throws UnknownException
   */
  public String[] getPriceCheckResult(String companyName, String tillName, String dbHostUrl) throws
      InterconnectOutSyncException, BlockListException,
      FailedDueToOutstandingDbSchemaChangeException, HostDatabaseNotExistException,
      SqlAnaylzerException, SQLErrorException, WsRestartedException, UnknownException {
    String key = AbstractTask.getKey(companyName, tillName, AbstractTask.DAILY_AUDIT_PRICE_ACCURACEY_CHECK, dbHostUrl);
    if (TaskManager.completedTasks.containsKey(key)) {
      FullAuditTaskPriceAccuracyCheck task = (FullAuditTaskPriceAccuracyCheck) TaskManager.
          completedTasks.get(key);
      if (!task.isGetHostPrice()) {
        TaskManager.removeTaskFromCompleteQueue(task);
      }
      task.throwRuntimeException();
      return task.getDataToReturn();
    }
    else {
      TaskManager.checkToWaitTaskToComplete(key);
    }
    return null;
  }

  public String[] getPrice(String companyName, String tillName, String dbHostUrl) throws
      InterconnectOutSyncException, BlockListException,
      FailedDueToOutstandingDbSchemaChangeException, HostDatabaseNotExistException,
      SqlAnaylzerException, SQLErrorException, WsRestartedException, UnknownException {
    String key = AbstractTask.getKey(companyName, tillName, AbstractTask.DAILY_AUDIT_PRICE_ACCURACEY_CHECK, dbHostUrl);
    if (TaskManager.completedTasks.containsKey(key)) {
      FullAuditTaskPriceAccuracyCheck task = (FullAuditTaskPriceAccuracyCheck) TaskManager.
          completedTasks.get(key);
      TaskManager.removeTaskFromCompleteQueue(task);
      task.throwRuntimeException();
      return task.getPrice();
    }
    else {
      TaskManager.checkToWaitTaskToComplete(key);
    }
    return null;
  }

  /**
   * @param companyName
   * @param tillName
   * @param siteIdToCheck
   * @param siteTillId
   * @param recordIdsToCheck
   * @param sumTotal
   * @param dbServerUrl
   * @param clientFirebirdVersion
   * @param getHostQty
   */
  public void checkQty(String companyName,
                       String tillName,
                       int siteIdToCheck,
                       int siteTillId,
                       String[] recordIdsToCheck,
                       String[] sumTotal,
                       String dbServerUrl,
                       String clientFirebirdVersion,
                       boolean getHostQty) {
    FullAuditTaskQtyAccuracyCheck task = new FullAuditTaskQtyAccuracyCheck(
        companyName, tillName,
        siteIdToCheck, siteTillId, recordIdsToCheck, sumTotal, dbServerUrl, clientFirebirdVersion,
        getHostQty);
    TaskManager.addTask(task);
  }

  /**
   * When getHostQty is set, the task is left for getQty to remove
   * @param companyName
   * @param tillName
   * @param dbHostUrl
   * @return qty check result, null if the task is not completed yet
   * @throws InterconnectOutSyncException
   * @throws BlockListException
   * @throws FailedDueToOutstandingDbSchemaChangeException
   * @throws HostDatabaseNotExistException
   * @throws SqlAnaylzerException
   * @throws SQLErrorException
   * @throws WsRestartedException
   * @throws UnknownException
   */
  public String[] getQtyCheckResult(String companyName, String tillName, String dbHostUrl) throws
      InterconnectOutSyncException, BlockListException,
      FailedDueToOutstandingDbSchemaChangeException, HostDatabaseNotExistException,
      SqlAnaylzerException, SQLErrorException, WsRestartedException, UnknownException {
    String key = AbstractTask.getKey(companyName, tillName, AbstractTask.DAILY_AUDIT_QTY_ACCURACEY_CHECK, dbHostUrl);
    if (TaskManager.completedTasks.containsKey(key)) {
      FullAuditTaskQtyAccuracyCheck task = (FullAuditTaskQtyAccuracyCheck) TaskManager.
          completedTasks.get(key);
      if (!task.isGetHostQty()) {
        TaskManager.removeTaskFromCompleteQueue(task);
      }
      task.throwRuntimeException();
      return task.getDataToReturn();
    }
    else {
      TaskManager.checkToWaitTaskToComplete(key);
    }
    return null;
  }

  public String[] getQty(String companyName, String tillName, String dbHostUrl) throws
      InterconnectOutSyncException, BlockListException,
      FailedDueToOutstandingDbSchemaChangeException, HostDatabaseNotExistException,
      SqlAnaylzerException, SQLErrorException, WsRestartedException, UnknownException {
    String key = AbstractTask.getKey(companyName, tillName, AbstractTask.DAILY_AUDIT_QTY_ACCURACEY_CHECK, dbHostUrl);
    if (TaskManager.completedTasks.containsKey(key)) {
      FullAuditTaskQtyAccuracyCheck task = (FullAuditTaskQtyAccuracyCheck) TaskManager.
          completedTasks.get(key);
      TaskManager.removeTaskFromCompleteQueue(task);
      task.throwRuntimeException();
      return task.getQty();
    }
    else {
      TaskManager.checkToWaitTaskToComplete(key);
    }
    return null;
  }

  /**
   * Queues the sync back log check for the daily audit
   * @param companyName
   * @param tillName
   * @param siteTillId
   * @param dbHostUrl
   * @param clientFirebirdVersion
   */
  public void checkSyncBackLog(String companyName,
                               String tillName,
                               int siteTillId,
                               String dbHostUrl,
                               String clientFirebirdVersion) throws
      BlockListException {
    DailyAuditPreValidationSyncBackLogCheck task = new DailyAuditPreValidationSyncBackLogCheck(
        companyName, tillName, siteTillId, dbHostUrl,
        clientFirebirdVersion);
    TaskManager.addTask(task);
  }

  /**
   *
   * @param companyName
   * @param tillName
   * @param dbHostUrl
   * @return whether the sync back log is below the allowed limit, null if the task is not completed yet
   * @throws InterconnectOutSyncException
   * @throws BlockListException
   * @throws FailedDueToOutstandingDbSchemaChangeException
   * @throws HostDatabaseNotExistException
   * @throws SqlAnaylzerException
   * @throws SQLErrorException
   * @throws WsRestartedException
   * @throws UnknownException
   */
  public Boolean isSyncBackLogBelowAllowedLimit(String companyName, String tillName,
                                                String dbHostUrl) throws
      InterconnectOutSyncException, BlockListException,
      FailedDueToOutstandingDbSchemaChangeException, HostDatabaseNotExistException,
      SqlAnaylzerException, SQLErrorException, WsRestartedException, UnknownException {
    String key = AbstractTask.getKey(companyName, tillName, AbstractTask.DAILY_AUDIT_PRE_VALIDATION_SYNC_BACKLOG_CHECK, dbHostUrl);
    if (TaskManager.completedTasks.containsKey(key)) {
      DailyAuditPreValidationSyncBackLogCheck task = (DailyAuditPreValidationSyncBackLogCheck)
          TaskManager.completedTasks.get(key);
      TaskManager.removeTaskFromCompleteQueue(task);
      task.throwRuntimeException();
      return task.isSyncBackLogBelowAllowedLimit();
    }
    else {
      TaskManager.checkToWaitTaskToComplete(key);
    }
    return null;
  }

  /**
   * Takes the daily audit lock
   * @param companyName
   * @param tillName
   * @param dbHostUrl
   * @return result of the lock attempt
   */
  public String[] isAllowDailyAudit(String companyName, String tillName, String dbHostUrl) {
    return DailyAuditLockManager.getInstance().lockForDailyAudit(dbHostUrl, companyName, tillName);
  }

  public void releaseDailyAuditLock(String companyName, String tillName, String dbHostUrl) {
    DailyAuditLockManager.getInstance().releaseLockForDailyAudit(dbHostUrl, companyName, tillName);
  }

  /**
   * Get the features turned on for the given company/till
   * @param companyName
   * @param tillName
   * @param dbHostUrl
   * @return features
   * @throws InterconnectOutSyncException
   * @throws BlockListException
   * @throws FailedDueToOutstandingDbSchemaChangeException
   * @throws HostDatabaseNotExistException
   * @throws SqlAnaylzerException
   * @throws SQLErrorException
   * @throws WsRestartedException
   * @throws UnknownException
   */
  public FeatureToReturnEntity[] getFeature(String companyName, String tillName, String dbHostUrl)
      throws
      InterconnectOutSyncException, BlockListException,
      FailedDueToOutstandingDbSchemaChangeException, HostDatabaseNotExistException,
      SqlAnaylzerException, SQLErrorException, WsRestartedException, UnknownException {

    return FeatureManager.getFeature(companyName, tillName, dbHostUrl);
  }

}
