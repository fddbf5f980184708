/*
 * Stand-in for the Magento client library's product tag calls (the remote Magento client can't be
 * had). Tags are added to and removed from products through ProductEntity.
 */
package co.channelapi.magento;

public interface ITag {

	/** Renames a tag. */
	void updateTag(int tagId, String name) throws Exception;
}
