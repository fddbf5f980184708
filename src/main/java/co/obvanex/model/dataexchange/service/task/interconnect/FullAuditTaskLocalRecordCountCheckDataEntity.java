package co.obvanex.model.dataexchange.service.task.interconnect;

/**
 * Host record counts for the local record check: count[i] records exist for the comma-separated ids in recordIds[i].
 */
public class FullAuditTaskLocalRecordCountCheckDataEntity {
	
	private String[] recordIds = null;
	private int[] count = null;
	
	public String[] getRecordIds() {
		return recordIds;
	}
	public void setRecordIds(String[] recordIds) {
		this.recordIds = recordIds;
	}
	public int[] getCount() {
		return count;
	}
	public void setCount(int[] count) {
		this.count = count;
	}
	
}
