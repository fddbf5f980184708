package co.obvanex.model.dataexchange.service;

/**
 * Limits how many tasks of a company may hold a connection to the same Firebird server at the
 * same time.
 */
public class FirebirdLockManager extends AbstractLockManager {

	//singleton
	private static FirebirdLockManager instance = new FirebirdLockManager();

	private FirebirdLockManager(){
	}

	public static FirebirdLockManager getInstance(){
		return instance;
	}

	/**
	 * Without a setting for the company one connection is allowed. With a setting, one connection
	 * is allowed for every connectionToTaskRatio tasks queued or running on the server, up to
	 * maxNumberOfConnection: with max 4 and ratio 4, 9 tasks give 3 connections.
	 */
	private int getAllowedConnections(String serverToLock, String companyName){
		ConnectionSetting setting = connectionSetting.get(companyName.toUpperCase());
		if(setting == null){
			return 1;
		}
		int numberOfTask = TaskManager.getNumberOfTask(serverToLock, companyName);
		int allowed = (numberOfTask + setting.connectionToTaskRatio - 1) / setting.connectionToTaskRatio;
		if(allowed > setting.maxNumberOfConnection){
			allowed = setting.maxNumberOfConnection;
		}
		return allowed < 1 ? 1 : allowed;
	}

	private String getKey(String serverUrl, String companyName){
		return getServerUrlToLock(serverUrl)+":"+companyName;
	}

	public boolean isCompanyLocked(String serverUrl, String companyName){
		boolean isLock = false;
		try{
			isLock = workingOnCompanyLockList.getValue(getKey(serverUrl, companyName))
					>= getAllowedConnections(getServerUrlToLock(serverUrl), companyName);
		}catch(Exception e){
			writeToLog(e, "exception.log");
		}
		return isLock;
	}

	/**
	 * Takes one of the company's connections on the server; false when all are in use.
	 */
	public boolean lockCompany(String serverUrl, String companyName){
		synchronized(workingOnCompanyLockList){
			if(isCompanyLocked(serverUrl, companyName)){
				return false;
			}
			workingOnCompanyLockList.increment(getKey(serverUrl, companyName));
			return true;
		}
	}

	/**
	 * A release without a lock held leaves the count at 0.
	 */
	public void releaseCompanyLock(String serverUrl, String companyName){
		synchronized(workingOnCompanyLockList){
			String key = getKey(serverUrl, companyName);
			if(workingOnCompanyLockList.getValue(key) > 0){
				workingOnCompanyLockList.decrement(key);
			}
		}
	}

	/**
	 * True when the settings allow the company more than one connection, so tasks of the company
	 * may write to the host side by side.
	 */
	public boolean isCompanyUseMultiFbConnection(String companyName){
		ConnectionSetting setting = connectionSetting.get(companyName.toUpperCase());
		return setting != null && setting.maxNumberOfConnection > 1;
	}
}
