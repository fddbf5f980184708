/*
 * Base for lock managers that keeps per-company connection settings in a map keyed by company
 * name, plus a ThreadSafeMultiCounter for subclasses. setConnectionSetting creates or updates a
 * company's entry, and exceptions are logged through TaskManager.
 */
package co.obvanex.model.dataexchange.service;

import java.util.HashMap;

public abstract class AbstractLockManager {
	protected ThreadSafeMultiCounter workingOnCompanyLockList = new ThreadSafeMultiCounter();
	protected HashMap<String, ConnectionSetting> connectionSetting
	= new HashMap<String, ConnectionSetting>(); 
	
	
	protected String getServerUrlToLock(String serverUrl){
		String serverToLock;
		if(serverUrl.contains(";")){
			// Only the part before the first ';' is kept, e.g. "hostA;hostB" gives "hostA"; a URL
			// without ';' is returned whole.
			serverToLock = serverUrl.split(";")[0];
		}else{
			serverToLock = serverUrl;
		}
		return serverToLock;
	}
	
	static class ConnectionSetting {
		protected int maxNumberOfConnection;
		protected int connectionToTaskRatio;
		
		protected ConnectionSetting(int maxNumberOfConnection, int connectionToTaskRatio) {
			this.maxNumberOfConnection = maxNumberOfConnection;
			this.connectionToTaskRatio = connectionToTaskRatio;
			// A ratio below 1 is raised to 1, e.g. 0 or -3 become 1; the connection maximum is
			// stored as given.
			if(this.connectionToTaskRatio < 1){
				this.connectionToTaskRatio = 1;
			}
		}
	}
	
	public void setConnectionSetting(String companyName, int maxNumberOfConnection, int connectionToTaskRatio){
		if(!connectionSetting.containsKey(companyName)){
			connectionSetting.put(companyName, new ConnectionSetting(maxNumberOfConnection, connectionToTaskRatio));
		}else{
			// Rewrites only when a value differs; since the stored ratio is clamped, passing 0
			// again compares 0 with 1 and rewrites it to 1.
			if(connectionSetting.get(companyName).maxNumberOfConnection!=maxNumberOfConnection
					||connectionSetting.get(companyName).connectionToTaskRatio!= connectionToTaskRatio){
				synchronized (connectionSetting) {
					connectionSetting.get(companyName).maxNumberOfConnection = maxNumberOfConnection;
					connectionSetting.get(companyName).connectionToTaskRatio = Math.max(1, connectionToTaskRatio);
				}
			}
		}
	}
	
	protected void writeToLog(Exception e, String logFileName){
		TaskManager.writeToLog(e, logFileName);
	}
}
