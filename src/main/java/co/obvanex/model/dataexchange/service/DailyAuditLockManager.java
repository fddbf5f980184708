/*
 * Caps how many tills of one company may run daily audit at once on a given server. Each key joins
 * the value from getServerUrlToLock and the company name with a colon. workingOnCompanyLockList
 * holds a per-key count of slots taken, and runningDailyAuditList records which tills hold them.
 * lockForDailyAudit takes a slot only while the count is below the company's configured maximum
 * (default 1) and returns the current holders, so a caller checks for its own till in that array
 * to learn whether it got a slot. releaseLockForDailyAudit frees a slot only for a till found in
 * the list.
 */
package co.obvanex.model.dataexchange.service;

import co.obvanex.model.dataexchange.service.task.interconnect.DownloadSyncTask;

import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Limits how many tills of a company may run daily audit at the same time
 */
public class DailyAuditLockManager extends AbstractLockManager {

  //singleton
  private static DailyAuditLockManager instance = new DailyAuditLockManager();
  
  /**
   * store a record of all the tillname that currently running daily audit
   */
  private ConcurrentHashMap<String, LinkedList<String>> runningDailyAuditList = new ConcurrentHashMap<String, LinkedList<String>>();
    
  private DailyAuditLockManager(){
  }
  
  public static DailyAuditLockManager getInstance(){
    return instance;
  }

  /**
   * The unsynchronized check skips the lock when full, and the recheck inside it stops two callers
   * from taking the last slot. With a maximum of 2 and a count of 1, the first caller raises the
   * count to 2 and the next sees 2 >= 2.
   */
  public String[] lockForDailyAudit(String serverUrl, String companyName, String tillName){
    String key = getKey(serverUrl, companyName);
    if(!isCompanyLockedForDailyAudit(key)){
      synchronized(workingOnCompanyLockList){
        if(!isCompanyLockedForDailyAudit(key)){
          workingOnCompanyLockList.increment(key);
          TaskManager.writeToLog("key: "+key+"  counter incremented: "+workingOnCompanyLockList.getValue(getKey(serverUrl, companyName)), "DailyAudit.log");
          // Repeated calls for the same till take another slot and list it again.
          addToRunningDailyAuditList(key, tillName);
        }
      }
    }
    
    // Returned whether or not a slot was taken; a key with no entry yields {""}.
    return getTillsRunningDailyAudit(serverUrl, companyName);
  }
  
  private boolean isCompanyLockedForDailyAudit(String key){
    int maxAllowedConnection = 1;
    boolean isLock = false;
    // Settings are kept by upper-cased company name (ConfigManager), the lock count by server:company.
    String settingKey = key.substring(key.lastIndexOf(":") + 1).toUpperCase();
    try{
      if (connectionSetting.containsKey(settingKey)){
        maxAllowedConnection = connectionSetting.get(settingKey).maxNumberOfConnection;
        int numConn = workingOnCompanyLockList.getValue(key);
        if(numConn >= maxAllowedConnection){
          isLock = true;
        }
      }else{
        // Without a configured setting, one till at a time is allowed.
        if(workingOnCompanyLockList.getValue(key) >= maxAllowedConnection){
          isLock = true;
        }
      }
    }catch(Exception e){
      // Any exception is logged and the company counts as not locked.
      writeToLog(e, "exception.log");
    }
    return isLock;
  }
  
  
  public void releaseLockForDailyAudit(String serverUrl, String companyName, String tillName){
    synchronized(runningDailyAuditList){
      // Only a till actually listed gives back a slot, so a release without a matching lock leaves
      // the count unchanged.
      if(isLicenseExist(getKey(serverUrl, companyName), tillName)){
        removeFromRunningDailyAuditList(getKey(serverUrl, companyName), tillName);
        workingOnCompanyLockList.decrement(getKey(serverUrl, companyName));
        TaskManager.writeToLog("key: "+getKey(serverUrl, companyName)+"  counter decremented: "+workingOnCompanyLockList.getValue(getKey(serverUrl, companyName)), "DailyAudit.log");
        }
    }
  }
  
  private boolean isLicenseExist(String key, String tillName){
    if(runningDailyAuditList.containsKey(key)){
      LinkedList<String> tillList = runningDailyAuditList.get(key);
      if(tillList.contains(tillName)){
        return true;
      }else{
        return false;
      }
    }
    return false;
  }
  
  private String getKey(String serverUrl, String companyName){
    String serverToLock = getServerUrlToLock(serverUrl);
    return serverToLock+":"+companyName;
  }
  
  /**
   * Tills appear in the order their slots were taken.
   */
  public String[] getTillsRunningDailyAudit(String serverUrl, String companyName){
    String key = getKey(serverUrl, companyName);
    synchronized(runningDailyAuditList){
      if(runningDailyAuditList.containsKey(key)){
        LinkedList<String> tillList = runningDailyAuditList.get(key);
        return DownloadSyncTask.getStringArrayFromLinkedList(tillList);
      }
    }
    return new String[] {""};
  }

  /**
   * The existing list is taken out, extended and put back as the same list object.
   */
  private void addToRunningDailyAuditList(String key, String tillName){
    synchronized(runningDailyAuditList){
      LinkedList<String> tillList;
      if(runningDailyAuditList.containsKey(key)){
        tillList = runningDailyAuditList.get(key);
        runningDailyAuditList.remove(key);
        tillList.add(tillName);
      }else{
        tillList = new LinkedList<String>();
        tillList.add(tillName);
      }
      runningDailyAuditList.put(key, tillList);
      TaskManager.writeToLog("key: "+key+" add to runningDailyAuditList"+tillList, "DailyAudit.log");
    }
  }
  
  /**
   * Called only inside release's lock on runningDailyAuditList; a list left empty stays in the
   * map.
   */
  private void removeFromRunningDailyAuditList(String key, String tillName){
    if(runningDailyAuditList.containsKey(key)){
      LinkedList<String> tillList = runningDailyAuditList.get(key);
      runningDailyAuditList.remove(key);
      tillList.remove(tillName);
      runningDailyAuditList.put(key, tillList);
      TaskManager.writeToLog("key: "+key+" remove from runningDailyAuditList"+tillList, "DailyAudit.log");
    }
  }
}
