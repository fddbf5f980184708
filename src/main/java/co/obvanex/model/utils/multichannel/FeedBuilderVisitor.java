/*
 * Declares two abstract hooks over a feed record and an Amazon feed document: visit receives a
 * field's XML element and name, and isInclude returns a yes or no for a field name.
 */
package co.obvanex.model.utils.multichannel;

import org.w3c.dom.Element;

public abstract class FeedBuilderVisitor {

	public abstract void visit(MultiChannelFeedRecord multiChannelFeedRecord,
			AmazonFeedDocument amazonFeedDocument, Element fieldTag, String fieldName);

	public abstract boolean isInclude(MultiChannelFeedRecord multiChannelFeedRecord,
			AmazonFeedDocument amazonFeedDocument, String fieldName);

}
