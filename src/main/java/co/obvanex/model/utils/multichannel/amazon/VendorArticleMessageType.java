/*
 * Immutable pair of a vendor article id and a message id, both set by the constructor and only
 * read afterwards.
 */
package co.obvanex.model.utils.multichannel.amazon;

public class VendorArticleMessageType
{
	private int vendor_article_id;
	private int messageId;

	public VendorArticleMessageType(int vendor_article_id, int messageId)
	{
		this.vendor_article_id = vendor_article_id;
		this.messageId = messageId;
	}

	public int getVendorArticleId()
	{
		return vendor_article_id;
	}

	public int getMessageId()
	{
		return messageId;
	}

}
