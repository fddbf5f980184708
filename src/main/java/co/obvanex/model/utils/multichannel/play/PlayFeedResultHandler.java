/*
 * Keeps the values of one upload batch result as plain fields, set one at a time. Only the batch
 * id and the count of items not activated can be read back through getters.
 */
package co.obvanex.model.utils.multichannel.play;

import java.util.Date;

/**
 * One Batch entry of the catalogue upload status reply: its batch id, status, time and item counts.
 */
public class PlayFeedResultHandler {

	/**
	 * A primitive, so a batch whose id was never set reads as 0.
	 */
	private long batchId;
	private String status;
	private Date dateAndTime;
	private int activatedItems;
	private int numberOfWarnings;
	/**
	 * Defaults to 0 until setItemsNotActivated is called.
	 */
	private int itemsNotActivated;

	public long getBatchId() {
		return batchId;
	}

	public void setBatchId(long batchId) {
		this.batchId = batchId;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setDateAndTime(Date dateAndTime) {
		this.dateAndTime = dateAndTime;
	}

	public void setActivatedItems(int activatedItems) {
		this.activatedItems = activatedItems;
	}

	public void setNumberOfWarnings(int numberOfWarnings) {
		this.numberOfWarnings = numberOfWarnings;
	}

	public int getItemsNotActivated() {
		return itemsNotActivated;
	}

	public void setItemsNotActivated(int itemsNotActivated) {
		this.itemsNotActivated = itemsNotActivated;
	}
}
