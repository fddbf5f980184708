/*
 * Abstract base for one order item from a sales channel. The constructor stores the channel's item
 * code, the linked transaction line id and a quantity in package-visible fields, and each subclass
 * supplies the getters and setters, which are all abstract here.
 */
package co.obvanex.model.utils.multichannel;

public abstract class MultichannelOrderItem {

	String channel_order_item_code;
    int transaction_line_id;
    int quantity;

    
    public MultichannelOrderItem(String channel_order_item_code,
    	int transaction_line_id,
    	int quantity){
    	
    	this.channel_order_item_code=channel_order_item_code;
    	this.transaction_line_id=transaction_line_id;
    	this.quantity=quantity;
    }
    
    public abstract String getChannelOrderItemCode();
    public abstract void setChannelOrderItemCode(String s);
    
    public abstract int getTransactionLineId();
    public abstract void setTransactionLineId(int i);
    
    public abstract int getQuantity();
    public abstract void setQuantity(int i);
    
  
}
