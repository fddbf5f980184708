/*
 * Stand-in for the Magento client library's product calls (the remote Magento client can't be
 * had); MagentoStore answers them from its in-memory catalogue. Products are found by SKU and
 * answered with their Magento product id.
 */
package co.channelapi.magento;

import co.channelapi.magento.dataentity.ConfigurableProduct;
import co.channelapi.magento.dataentity.ProductEntity;

public interface IProduct {

	/**
	 * Creates or updates a simple product with its categories, images and tags. The images and
	 * tags of the entity are given their Magento ids. Returns the product id.
	 */
	int saveProduct(ProductEntity product) throws Exception;

	/** Saves the children, then the configurable product over the given attributes. */
	int saveConfigurableProduct(ConfigurableProduct product) throws Exception;

	void deleteProduct(String sku) throws Exception;

	/** The product as the shop holds it. */
	ProductEntity info(String sku) throws Exception;

	/** Sets the stock of a product; it is in stock while the quantity is above 0. */
	int updateStock(String sku, int qty) throws Exception;

	int updatePrice(String sku, double price) throws Exception;

	/** Creates a select attribute, or relabels the one with that code; returns its id. */
	int createAttribute(String code, String label) throws Exception;

	/** Adds an option to a select attribute, or finds the one with that label; returns its id. */
	int addAttributeOption(int attributeId, String label) throws Exception;

	/** Links two products; type is related, up_sell or cross_sell. */
	void assignLink(String type, int productId, int linkedProductId) throws Exception;

	void removeLink(String type, int productId, int linkedProductId) throws Exception;
}
