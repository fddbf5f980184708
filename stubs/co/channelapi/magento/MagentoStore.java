/*
 * Stand-in for a Magento shop behind the Magento client library (neither can be had here): one
 * in-memory shop per website URL, kept for the life of the process. It keeps the category tree
 * (Root Catalog 1 and Default Category 2 to start with), products by SKU with price, tax class,
 * stock, categories, pictures, tags, attribute values and links, configurable products over select
 * attributes, tags, the shipping tax class and the orders customers place at its checkout, and
 * answers every call from what was sent to it. Unknown ids and SKUs are refused as the shop would.
 */
package co.channelapi.magento;

import co.channelapi.magento.dataentity.AddressEntity;
import co.channelapi.magento.dataentity.ConfigurableProduct;
import co.channelapi.magento.dataentity.ProductEntity;
import co.channelapi.magento.dataentity.SalesOrder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

class MagentoStore implements ICategory, IProduct, ITax, ITag, IOrder {

	static class Category {
		int parentId;
		String name;

		Category(int parentId, String name) {
			this.parentId = parentId;
			this.name = name;
		}
	}

	static class Product {
		int id;
		ProductEntity entity;
		String type = "simple";
		ArrayList<ProductEntity.Image> images = new ArrayList<ProductEntity.Image>();
		Set<Integer> tagIds = new HashSet<Integer>();
		Map<String, Set<Integer>> links = new HashMap<String, Set<Integer>>();
		ArrayList<String> childSkus = new ArrayList<String>();
	}

	static class Attribute {
		String code;
		String label;
		Map<Integer, String> options = new LinkedHashMap<Integer, String>();
	}

	private static final Map<String, MagentoStore> stores = new HashMap<String, MagentoStore>();

	private final ILogger logger;
	/**
	 * One counter here numbers categories, products, attributes, attribute options, tags, order
	 * items and image file names alike, so ids never repeat from one kind to another, whereas a
	 * Magento shop gives each kind of entity its own id sequence.
	 */
	private int lastId = 100;
	private final Map<Integer, Category> categories = new LinkedHashMap<Integer, Category>();
	private final Map<String, Product> products = new LinkedHashMap<String, Product>();
	private final Map<Integer, Attribute> attributes = new LinkedHashMap<Integer, Attribute>();
	private final Map<Integer, String> tags = new LinkedHashMap<Integer, String>();
	private final Map<String, SalesOrder> orders = new LinkedHashMap<String, SalesOrder>();
	private String shippingTaxClass;
	private int lastOrderNumber = 100000000;

	private MagentoStore(ILogger logger) {
		this.logger = logger;
		categories.put(1, new Category(0, "Root Catalog"));
		categories.put(2, new Category(1, "Default Category"));
	}

	static synchronized MagentoStore forWebsite(String websiteUrl, ILogger logger) {
		MagentoStore store = stores.get(websiteUrl);
		if (store == null) {
			store = new MagentoStore(logger);
			stores.put(websiteUrl, store);
		}
		return store;
	}

	private void log(String message) {
		if (logger != null) {
			logger.log(message, new Date());
		}
	}

	private Exception fault(String message) {
		Exception e = new Exception(message);
		if (logger != null) {
			logger.log(e);
		}
		return e;
	}

	// Categories

	public synchronized int createCategory(int parentId, String name) throws Exception {
		if (!categories.containsKey(parentId)) {
			throw fault("Parent category " + parentId + " does not exist");
		}
		if (name == null || name.trim().equals("")) {
			throw fault("A category needs a name");
		}
		int id = ++lastId;
		categories.put(id, new Category(parentId, name));
		log("catalog_category.create " + id + " '" + name + "' under " + parentId);
		return id;
	}

	public synchronized void updateCategory(int categoryId, int parentId, String name) throws Exception {
		Category category = categories.get(categoryId);
		if (category == null || !categories.containsKey(parentId)) {
			throw fault("Category " + categoryId + " or parent " + parentId + " does not exist");
		}
		for (int id = parentId; id != 0; id = categories.get(id).parentId) {
			if (id == categoryId) {
				throw fault("Category " + categoryId + " can't be moved below itself");
			}
		}
		category.parentId = parentId;
		category.name = name;
		log("catalog_category.update " + categoryId + " '" + name + "' under " + parentId);
	}

	public synchronized void deleteCategory(int categoryId) throws Exception {
		if (categoryId <= 2 || !categories.containsKey(categoryId)) {
			throw fault("Category " + categoryId + " does not exist or can't be deleted");
		}
		removeCategory(categoryId);
		log("catalog_category.delete " + categoryId);
	}

	private void removeCategory(int categoryId) {
		for (Integer child : new ArrayList<Integer>(categories.keySet())) {
			if (categories.containsKey(child) && categories.get(child).parentId == categoryId) {
				removeCategory(child);
			}
		}
		categories.remove(categoryId);
		for (Product product : products.values()) {
			product.entity.getCategoryIds().remove(Integer.valueOf(categoryId));
		}
	}

	public synchronized ArrayList<Integer> listAllCategoryIds(String websiteCode) {
		return new ArrayList<Integer>(categories.keySet());
	}

	// Products

	public synchronized int saveProduct(ProductEntity entity) throws Exception {
		return save(entity, "simple");
	}

	private int save(ProductEntity entity, String type) throws Exception {
		if (entity.getSku() == null || entity.getSku().trim().equals("")) {
			throw fault("A product needs a SKU");
		}
		Product product = products.get(entity.getSku());
		if (product == null && (entity.getName() == null || entity.getName().trim().equals(""))) {
			throw fault("Product " + entity.getSku() + " needs a name");
		}
		if (entity.getPrice() < 0) {
			throw fault("Product " + entity.getSku() + " has a negative price");
		}
		for (Integer categoryId : entity.getCategoryIds()) {
			if (!categories.containsKey(categoryId)) {
				throw fault("Product " + entity.getSku() + ": category " + categoryId + " does not exist");
			}
		}
		for (ProductEntity.Image image : entity.getImages()) {
			if (image.getChannelEntityId() != null && (product == null || findImage(product, image.getChannelEntityId()) == null)) {
				throw fault("Product " + entity.getSku() + " has no image " + image.getChannelEntityId());
			}
			if (image.getChannelEntityId() == null && image.getUrl() == null && (image.getContent() == null || image.getContent().length == 0)) {
				throw fault("Product " + entity.getSku() + ": an image needs a URL or content");
			}
		}
		for (Integer tagId : entity.getMagentoTagsToRemove()) {
			if (!tags.containsKey(tagId)) {
				throw fault("Tag " + tagId + " does not exist");
			}
		}
		boolean isNew = product == null;
		if (isNew) {
			product = new Product();
			product.id = ++lastId;
			products.put(entity.getSku(), product);
		}
		product.entity = entity;
		product.type = type;
		for (String fileName : entity.getImagesToRemove()) {
			product.images.remove(findImage(product, fileName));
		}
		for (ProductEntity.Image image : entity.getImages()) {
			ProductEntity.Image kept = image.getChannelEntityId() == null ? null : findImage(product, image.getChannelEntityId());
			if (kept != null) {
				product.images.remove(kept);
			} else {
				String extension = image.getUrl() != null && image.getUrl().lastIndexOf('.') > image.getUrl().lastIndexOf('/')
						? image.getUrl().substring(image.getUrl().lastIndexOf('.')) : ".jpg";
				String fileName = "/" + entity.getSku().charAt(0) + "/" + entity.getSku().replaceAll("[^A-Za-z0-9_-]", "_") + "_" + (++lastId) + extension;
				image.setChannelEntityId(fileName.toLowerCase());
			}
			product.images.add(image);
		}
		for (ProductEntity.TagEntity tag : entity.getMagentoTagsToAdd()) {
			Integer tagId = null;
			for (Map.Entry<Integer, String> entry : tags.entrySet()) {
				if (entry.getValue().equals(tag.getName())) {
					tagId = entry.getKey();
				}
			}
			if (tagId == null) {
				tagId = ++lastId;
				tags.put(tagId, tag.getName());
			}
			tag.setTagId(tagId);
			product.tagIds.add(tagId);
		}
		product.tagIds.removeAll(entity.getMagentoTagsToRemove());
		log("catalog_product." + (isNew ? "create " : "update ") + product.id + " " + entity.getSku() + " price " + entity.getPrice()
				+ " qty " + entity.getQty() + " images " + product.images.size() + " tags " + product.tagIds.size());
		return product.id;
	}

	private static ProductEntity.Image findImage(Product product, String fileName) {
		for (ProductEntity.Image image : product.images) {
			if (image.getChannelEntityId().equals(fileName)) {
				return image;
			}
		}
		return null;
	}

	/**
	 * Every child must give each attribute of the configurable product one of its options.
	 */
	public synchronized int saveConfigurableProduct(ConfigurableProduct configurable) throws Exception {
		ArrayList<String> childSkus = new ArrayList<String>();
		for (ProductEntity child : configurable.getChildren()) {
			for (Integer attributeId : configurable.getAttributeIds()) {
				Attribute attribute = attributes.get(attributeId);
				if (attribute == null) {
					throw fault("Attribute " + attributeId + " does not exist");
				}
				String value = child.getAttributes().get(attribute.code);
				if (value == null || !attribute.options.containsValue(value)) {
					throw fault("Product " + child.getSku() + ": '" + value + "' is not an option of attribute " + attribute.code);
				}
			}
			save(child, "simple");
			childSkus.add(child.getSku());
		}
		int id = save(configurable.getProduct(), "configurable");
		products.get(configurable.getProduct().getSku()).childSkus = childSkus;
		return id;
	}

	private Product product(String sku) throws Exception {
		Product product = products.get(sku);
		if (product == null) {
			throw fault("Product " + sku + " does not exist");
		}
		return product;
	}

	public synchronized void deleteProduct(String sku) throws Exception {
		Product product = product(sku);
		products.remove(sku);
		for (String childSku : product.childSkus) {
			products.remove(childSku);
		}
		for (Product other : products.values()) {
			for (Set<Integer> linked : other.links.values()) {
				linked.remove(product.id);
			}
		}
		log("catalog_product.delete " + sku);
	}

	public synchronized ProductEntity info(String sku) throws Exception {
		return product(sku).entity;
	}

	public synchronized int updateStock(String sku, int qty) throws Exception {
		Product product = product(sku);
		product.entity.setQty(qty);
		log("cataloginventory_stock_item.update " + sku + " qty " + qty + (qty > 0 ? " in stock" : " out of stock"));
		return product.id;
	}

	public synchronized int updatePrice(String sku, double price) throws Exception {
		if (price < 0) {
			throw fault("Product " + sku + " can't have a negative price");
		}
		Product product = product(sku);
		product.entity.setPrice(price);
		log("catalog_product.update " + sku + " price " + price);
		return product.id;
	}

	public synchronized int createAttribute(String code, String label) throws Exception {
		for (Map.Entry<Integer, Attribute> entry : attributes.entrySet()) {
			if (entry.getValue().code.equals(code)) {
				entry.getValue().label = label;
				return entry.getKey();
			}
		}
		Attribute attribute = new Attribute();
		attribute.code = code;
		attribute.label = label;
		int id = ++lastId;
		attributes.put(id, attribute);
		log("product_attribute.create " + id + " " + code + " '" + label + "'");
		return id;
	}

	public synchronized int addAttributeOption(int attributeId, String label) throws Exception {
		Attribute attribute = attributes.get(attributeId);
		if (attribute == null) {
			throw fault("Attribute " + attributeId + " does not exist");
		}
		for (Map.Entry<Integer, String> option : attribute.options.entrySet()) {
			if (option.getValue().equals(label)) {
				return option.getKey();
			}
		}
		int id = ++lastId;
		attribute.options.put(id, label);
		log("product_attribute.addOption " + attribute.code + " " + id + " '" + label + "'");
		return id;
	}

	private Product productById(int productId) throws Exception {
		for (Product product : products.values()) {
			if (product.id == productId) {
				return product;
			}
		}
		throw fault("Product id " + productId + " does not exist");
	}

	public synchronized void assignLink(String type, int productId, int linkedProductId) throws Exception {
		if (!type.equals("related") && !type.equals("up_sell") && !type.equals("cross_sell")) {
			throw fault("Unknown link type " + type);
		}
		Product product = productById(productId);
		productById(linkedProductId);
		Set<Integer> linked = product.links.get(type);
		if (linked == null) {
			linked = new HashSet<Integer>();
			product.links.put(type, linked);
		}
		linked.add(linkedProductId);
		log("catalog_product_link.assign " + type + " " + productId + " -> " + linkedProductId);
	}

	public synchronized void removeLink(String type, int productId, int linkedProductId) throws Exception {
		Set<Integer> linked = productById(productId).links.get(type);
		if (linked == null || !linked.remove(linkedProductId)) {
			throw fault("Product " + productId + " has no " + type + " link to " + linkedProductId);
		}
		log("catalog_product_link.remove " + type + " " + productId + " -> " + linkedProductId);
	}

	// Tax and tags

	public synchronized void setShippingVatCode(String taxClass) {
		shippingTaxClass = taxClass;
		log("tax shipping class " + shippingTaxClass);
	}

	public synchronized void updateTag(int tagId, String name) throws Exception {
		if (!tags.containsKey(tagId)) {
			throw fault("Tag " + tagId + " does not exist");
		}
		tags.put(tagId, name);
		log("tag.update " + tagId + " '" + name + "'");
	}

	// Orders

	public synchronized String placeOrder(String customerEmail, AddressEntity address, String sku, int qty, double shippingAmount) throws Exception {
		Product product = product(sku);
		if (!product.type.equals("simple") || qty <= 0 || product.entity.getQty() < qty) {
			throw fault("Product " + sku + " can't be bought: " + product.entity.getQty() + " in stock, " + qty + " wanted");
		}
		product.entity.setQty(product.entity.getQty() - qty);
		// The order's currency is fixed at GBP here, while a Magento shop takes an order's
		// currency from its store settings.
		SalesOrder order = new SalesOrder(String.valueOf(++lastOrderNumber), customerEmail, address, address, shippingAmount, 0, "GBP");
		order.getItems().add(new SalesOrder.Item(String.valueOf(++lastId), sku, product.entity.getName(), qty, product.entity.getPrice()));
		order.setTotalPaid(order.getGrandTotal());
		order.addComment("processing", "Paid at checkout");
		orders.put(order.getIncrementId(), order);
		log("checkout order " + order.getIncrementId() + " " + sku + " x " + qty);
		return order.getIncrementId();
	}

	public synchronized ArrayList<SalesOrder> listOrders(Date updatedFrom) {
		ArrayList<SalesOrder> result = new ArrayList<SalesOrder>();
		for (SalesOrder order : orders.values()) {
			if (updatedFrom == null || !order.getUpdatedAt().before(updatedFrom)) {
				result.add(order);
			}
		}
		return result;
	}

	private SalesOrder order(String incrementId) throws Exception {
		SalesOrder order = orders.get(incrementId);
		if (order == null) {
			throw fault("Order " + incrementId + " does not exist");
		}
		return order;
	}

	public synchronized void addComment(String incrementId, String status, String comment, boolean notifyCustomer) throws Exception {
		order(incrementId).addComment(status, comment);
		log("sales_order.addComment " + incrementId + " " + status + (notifyCustomer ? " (customer notified)" : ""));
	}

	public synchronized void createShipment(String incrementId, String carrier, String trackingNumber, String comment) throws Exception {
		SalesOrder order = order(incrementId);
		if (order.getStatus().equals("complete") || order.getStatus().equals("canceled")) {
			throw fault("Order " + incrementId + " is " + order.getStatus() + " and can't be shipped");
		}
		order.ship(carrier, trackingNumber, comment);
		log("sales_order_shipment.create " + incrementId + " " + carrier + " " + trackingNumber);
	}
}
