/*
 * Callback base type: a subclass receives the orders client, one order and that order's item list
 * through visit.
 */
package co.obvanex.model.utils.multichannel;

import com.amazonservices.mws.orders.MarketplaceWebServiceOrders;
import com.amazonservices.mws.orders.model.Order;
import com.amazonservices.mws.orders.model.OrderItem;

import java.util.List;

public abstract class AmazonOrderItemVisitor {
	public abstract void visit(MarketplaceWebServiceOrders client, Order order, List<OrderItem> orderItems);
	
}
