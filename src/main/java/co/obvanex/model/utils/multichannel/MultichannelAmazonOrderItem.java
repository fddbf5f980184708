/*
 * Order line for the Amazon channel that keeps the channel item code, the transaction line id and
 * the quantity in inherited fields.
 */
package co.obvanex.model.utils.multichannel;

public class MultichannelAmazonOrderItem extends MultichannelOrderItem {
	
	/**
	 * Stores the values through the parent constructor, so the overrides below just read and write
	 * those inherited fields directly.
	 */
	public MultichannelAmazonOrderItem(String channel_order_item_code, int transaction_line_id, int quantity) {
		super(channel_order_item_code, transaction_line_id, quantity);
	}
	
	@Override
	public String getChannelOrderItemCode() {
		return channel_order_item_code;
	}
	
	@Override
	public int getQuantity() {
		return quantity;
	}
	
	@Override
	public int getTransactionLineId() {
		return transaction_line_id;
	}
	
	@Override
	public void setChannelOrderItemCode(String channel_order_item_code) {
		this.channel_order_item_code = channel_order_item_code;
	}
	
	@Override
	public void setQuantity(int quantity) {
		// The value is stored as given, with no range check, so zero or negative quantities are
		// kept.
		this.quantity = quantity;
	}
		
	@Override
	public void setTransactionLineId(int transaction_line_id) {
		this.transaction_line_id = transaction_line_id;
	}
}
