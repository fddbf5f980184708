package co.obvanex.model.dataexchange.service.task.interconnect;

/**
 * A till's records of one table for the missing records check: the ids (comma-separated lists) of its
 * rows that match whereClause. In whereClause "$!TIMESTAMP!$" stands for the time up to which the till
 * has downloaded the host's changes.
 */
public class FullAuditDataToSendEntity {
	
	private String tableName = null;
	private String primaryKeyName = null;
	private String whereClause = null;
	private String[] recordIds = null;
	
	public String getTableName() {
		return tableName;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	public String getPrimaryKeyName() {
		return primaryKeyName;
	}
	public void setPrimaryKeyName(String primaryKeyName) {
		this.primaryKeyName = primaryKeyName;
	}
	public String getWhereClause() {
		return whereClause;
	}
	public void setWhereClause(String whereClause) {
		this.whereClause = whereClause;
	}
	public String[] getRecordIds() {
		return recordIds;
	}
	public void setRecordIds(String[] recordIds) {
		this.recordIds = recordIds;
	}
	
}
