/*
 * Stand-in for the Magento client library's category calls (the remote Magento client can't be
 * had); MagentoStore answers them from its in-memory catalogue.
 */
package co.channelapi.magento;

import java.util.ArrayList;

public interface ICategory {

	/** Creates a category under an existing one and returns its id. */
	int createCategory(int parentId, String name) throws Exception;

	/** Renames a category and moves it under parentId. */
	void updateCategory(int categoryId, int parentId, String name) throws Exception;

	/** Deletes a category and every category below it. */
	void deleteCategory(int categoryId) throws Exception;

	/** The ids of every category of the website. */
	ArrayList<Integer> listAllCategoryIds(String websiteCode) throws Exception;
}
