/*
 * Holds one table's audit outcome: its name, the ids missing on the host and the ids missing on
 * the till. The setters keep the array references they are given, and both arrays are null until
 * set.
 */
package co.obvanex.model.dataexchange.service.task.interconnect;

public class FullAuditDataToReturnEntity {
	
	private String tableName;
	private String[] missingOnHost = null;
	private String[] missingOnLocal = null;
	
	public String getTableName() {
		return tableName;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	public String[] getMissingOnHost() {
		return missingOnHost;
	}
	public void setMissingOnHost(String[] missingOnHost) {
		this.missingOnHost = missingOnHost;
	}
	public String[] getMissingOnLocal() {
		return missingOnLocal;
	}
	public void setMissingOnLocal(String[] missingOnLocal) {
		this.missingOnLocal = missingOnLocal;
	}
		
}
