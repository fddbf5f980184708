package co.obvanex.model.dataexchange.service.task.interconnect;

/**
 * Download batch: one SQL and transaction log id per row, and the blob contents the SQLs refer to.
 */
public class DownloadDataEntity {
	
	private String[] sqls = null;
	private String[] blobs = null;
	private int[] transactionLogIds = null;
	
	public String[] getSqls() {
		return sqls;
	}
	public void setSqls(String[] sqls) {
		this.sqls = sqls;
	}
	public String[] getBlobs() {
		return blobs;
	}
	public void setBlobs(String[] blobs) {
		this.blobs = blobs;
	}
	public int[] getTransactionLogIds() {
		return transactionLogIds;
	}
	public void setTransactionLogIds(int[] transactionLogIds) {
		this.transactionLogIds = transactionLogIds;
	}
	
}
