/*
 * Declares one abstract hook that receives an order record, an Amazon order feed document, an XML
 * element and a field name.
 */
package co.obvanex.model.utils.multichannel;

import org.w3c.dom.Element;

public abstract class FeedOrderBuilderVisitor {

	public abstract void visit(MultiChannelFeedOrderRecord multiChannelFeedOrderRecord,
			AmazonFeedOrderDocument amazonFeedOrderDocument, Element fieldTag, String fieldName);
}
