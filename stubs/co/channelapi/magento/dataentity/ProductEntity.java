/*
 * Stand-in for the Magento client library's product entity (the remote Magento client can't be
 * had): what the project sends for one product, and the ids MagentoStore gives its images and tags.
 */
package co.channelapi.magento.dataentity;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ProductEntity {

	/** One picture of the product. Its channel entity id is the file name Magento keeps it under. */
	public static class Image {
		String channelEntityId;
		String url;
		String label;
		byte[] content;
		boolean main;
		int entityId;

		Image(String channelEntityId, String url, String label, byte[] content, boolean main, int entityId) {
			this.channelEntityId = channelEntityId;
			this.url = url;
			this.label = label;
			this.content = content;
			this.main = main;
			this.entityId = entityId;
		}

		public String getChannelEntityId() { return channelEntityId; }
		public void setChannelEntityId(String channelEntityId) { this.channelEntityId = channelEntityId; }
		public String getUrl() { return url; }
		public byte[] getContent() { return content; }
		/** The caller's own id for the picture. */
		public int getEntityId() { return entityId; }
	}

	/** A tag to put on the product; its tag id is set once Magento has it. */
	public static class TagEntity {
		String name;
		Integer listClassClsfnId;
		Integer tagId;

		TagEntity(String name, Integer listClassClsfnId) {
			this.name = name;
			this.listClassClsfnId = listClassClsfnId;
		}

		public String getName() { return name; }
		public Integer getListClassClsfnId() { return listClassClsfnId; }
		public Integer getTagId() { return tagId; }
		public void setTagId(Integer tagId) { this.tagId = tagId; }
	}

	String sku;
	String name;
	String description;
	double price;
	double weight;
	String taxClass;
	int qty;
	ArrayList<Integer> categoryIds = new ArrayList<Integer>();
	LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();
	ArrayList<Image> images = new ArrayList<Image>();
	ArrayList<String> imagesToRemove = new ArrayList<String>();
	ArrayList<TagEntity> magentoTagsToAdd = new ArrayList<TagEntity>();
	ArrayList<Integer> magentoTagsToRemove = new ArrayList<Integer>();

	public ProductEntity(String sku) {
		this.sku = sku;
	}

	public String getSku() { return sku; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public void setDescription(String description) { this.description = description; }
	public double getPrice() { return price; }
	public void setPrice(double price) { this.price = price; }
	public void setWeight(double weight) { this.weight = weight; }
	public void setTaxClass(String taxClass) { this.taxClass = taxClass; }
	public int getQty() { return qty; }
	public void setQty(int qty) { this.qty = qty; }
	public ArrayList<Integer> getCategoryIds() { return categoryIds; }
	public void addCategoryId(int categoryId) { categoryIds.add(categoryId); }

	/** Value of a configurable attribute, by attribute code. */
	public void setAttribute(String code, String value) { attributes.put(code, value); }
	public LinkedHashMap<String, String> getAttributes() { return attributes; }

	/** A picture Magento fetches from a URL; fileName names one it already has. */
	public void addImage(String fileName, String url, String label, boolean isMain, int entityId) {
		images.add(new Image(fileName, url, label, null, isMain, entityId));
	}

	/** A picture uploaded as bytes; with fileName and no bytes, one Magento already has is kept. */
	public void setImageToAdd(String fileName, String label, byte[] content, boolean isMain, int entityId) {
		images.add(new Image(fileName, null, label, content, isMain, entityId));
	}

	public ArrayList<Image> getImages() { return images; }
	public void addImageToRemove(String fileName) { imagesToRemove.add(fileName); }
	public ArrayList<String> getImagesToRemove() { return imagesToRemove; }

	public void addMagentoTagToAdd(String name, Integer listClassClsfnId) {
		magentoTagsToAdd.add(new TagEntity(name, listClassClsfnId));
	}

	public ArrayList<TagEntity> getMagentoTagsToAdd() { return magentoTagsToAdd; }
	public void addMagentoTagToRemove(int tagId) { magentoTagsToRemove.add(tagId); }
	public ArrayList<Integer> getMagentoTagsToRemove() { return magentoTagsToRemove; }
}
