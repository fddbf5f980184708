/*
 * Stand-in for the Magento client library's configurable product (the remote Magento client can't
 * be had): a parent product, the attributes its children differ by, and the children.
 */
package co.channelapi.magento.dataentity;

import java.util.ArrayList;

public class ConfigurableProduct {

	ProductEntity product;
	ArrayList<Integer> attributeIds = new ArrayList<Integer>();
	ArrayList<ProductEntity> children = new ArrayList<ProductEntity>();

	public ConfigurableProduct(ProductEntity product) {
		this.product = product;
	}

	public ProductEntity getProduct() { return product; }
	public ArrayList<Integer> getAttributeIds() { return attributeIds; }
	public void addAttributeId(int attributeId) { attributeIds.add(attributeId); }
	public ArrayList<ProductEntity> getChildren() { return children; }
	public void addChild(ProductEntity child) { children.add(child); }
}
