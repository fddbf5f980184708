/*
 * Stand-in for the Amazon MWS client (its Orders calls and the feed submissions the project makes)
 * and for the Amazon marketplace behind it, which can't be reached from here. A small in-memory
 * marketplace per merchant: product feeds create, change and delete listings by SKU, inventory and
 * price feeds set their stock and price, image feeds the picture of each image type, fulfilment
 * feeds ship orders. Each feed is processed when it is submitted and its processing report names
 * every message that failed. Orders are placed by buyers against the listings (placeOrder), take
 * the listing's price and reduce its stock, and are listed back by their last update time.
 */
package com.amazonservices.mws.orders;

import com.amazonservices.mws.orders.model.Order;
import com.amazonservices.mws.orders.model.OrderItem;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MarketplaceWebServiceOrders {

	/** One listing, keyed by the seller's SKU. */
	public static class Listing {
		String title;
		String description;
		int quantity;
		double price;
		String currency;
		/** the pictures by their image type (Main, PT1 ... PT8, Swatch), Main sorting first */
		Map<String, String> images = new TreeMap<String, String>();

		public String getTitle() { return title; }
		public int getQuantity() { return quantity; }
		public double getPrice() { return price; }
		public List<String> getImages() { return new ArrayList<String>(images.values()); }
	}

	/** Everything one merchant has sent to, or received from, the marketplace. */
	static class Merchant {
		Map<String, Listing> listings = new LinkedHashMap<String, Listing>();
		Map<String, Order> orders = new LinkedHashMap<String, Order>();
		Map<String, List<OrderItem>> orderItems = new HashMap<String, List<OrderItem>>();
		Map<Long, String> feedReports = new HashMap<Long, String>();
	}

	private static final Map<String, Merchant> merchants = new HashMap<String, Merchant>();
	private static long lastId = 50000000000L;

	private final String merchantId;
	private final String marketplaceId;

	public MarketplaceWebServiceOrders(String merchantId, String marketplaceId) {
		this.merchantId = merchantId;
		this.marketplaceId = marketplaceId;
	}

	private Merchant merchant() {
		synchronized (merchants) {
			Merchant merchant = merchants.get(merchantId);
			if (merchant == null) {
				merchant = new Merchant();
				merchants.put(merchantId, merchant);
			}
			return merchant;
		}
	}

	private static synchronized long nextId() {
		return ++lastId;
	}

	/**
	 * Orders of this merchant last updated at or after the given time, oldest first.
	 */
	public List<Order> listOrders(Date lastUpdatedAfter) {
		List<Order> result = new ArrayList<Order>();
		Merchant merchant = merchant();
		synchronized (merchant) {
			for (Order order : merchant.orders.values()) {
				if (lastUpdatedAfter == null || !order.getLastUpdateDate().before(lastUpdatedAfter)) {
					result.add(order);
				}
			}
		}
		return result;
	}

	public List<OrderItem> listOrderItems(String amazonOrderId) {
		Merchant merchant = merchant();
		synchronized (merchant) {
			List<OrderItem> items = merchant.orderItems.get(amazonOrderId);
			if (items == null) {
				throw new IllegalArgumentException("Invalid AmazonOrderId: " + amazonOrderId);
			}
			return new ArrayList<OrderItem>(items);
		}
	}

	/**
	 * The merchant's listing of that SKU, or null.
	 */
	public Listing getListing(String sellerSKU) {
		Merchant merchant = merchant();
		synchronized (merchant) {
			return merchant.listings.get(sellerSKU);
		}
	}

	/**
	 * A buyer orders quantity units of a listing. The listing must exist, have a price and enough
	 * stock; its stock is reduced. Returns the new Amazon order id.
	 */
	public String placeOrder(String buyerName, String buyerEmail, String addressLine1, String city,
			String postalCode, String countryCode, String sellerSKU, int quantity, double shippingPrice) {
		Merchant merchant = merchant();
		synchronized (merchant) {
			Listing listing = merchant.listings.get(sellerSKU);
			if (listing == null) {
				throw new IllegalArgumentException("No listing for SKU " + sellerSKU);
			}
			if (listing.price <= 0 || listing.quantity < quantity || quantity <= 0) {
				throw new IllegalStateException("SKU " + sellerSKU + " can't be bought: price " + listing.price + ", "
						+ listing.quantity + " in stock, " + quantity + " wanted");
			}
			listing.quantity -= quantity;
			long id = nextId();
			String orderId = String.format("202-%07d-%07d", id / 10000000L % 10000000L, id % 10000000L);
			double itemPrice = Math.round(listing.price * quantity * 100) / 100.0;
			Order order = new Order(orderId, new Date(), "MFN", buyerName, buyerEmail, addressLine1, null, city, null,
					postalCode, countryCode, null, listing.currency == null ? "GBP" : listing.currency,
					itemPrice + shippingPrice);
			List<OrderItem> items = new ArrayList<OrderItem>();
			items.add(new OrderItem(String.valueOf(nextId()), sellerSKU, quantity, itemPrice, shippingPrice));
			merchant.orders.put(orderId, order);
			merchant.orderItems.put(orderId, items);
			return orderId;
		}
	}

	/**
	 * Processes the feed at once and keeps its processing report. Returns the feed submission id.
	 */
	public long submitFeed(String feedType, String feedContent) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(feedContent.getBytes("UTF-8")));
		Element envelope = doc.getDocumentElement();
		String messageType = text(envelope, "MessageType");
		long id = nextId();
		Merchant merchant = merchant();
		StringBuilder results = new StringBuilder();
		int processed = 0;
		int errors = 0;
		synchronized (merchant) {
			NodeList messages = envelope.getElementsByTagName("Message");
			for (int i = 0; i < messages.getLength(); i++) {
				Element message = (Element) messages.item(i);
				processed++;
				String error;
				try {
					error = process(merchant, feedType, messageType, message);
				} catch (RuntimeException e) {
					error = "Message could not be read: " + e.getMessage();
				}
				if (error != null) {
					errors++;
					results.append("<Result><MessageID>").append(text(message, "MessageID"))
							.append("</MessageID><ResultCode>Error</ResultCode><ResultDescription>")
							.append(escape(error)).append("</ResultDescription></Result>");
				}
			}
			merchant.feedReports.put(id, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><AmazonEnvelope><Header>"
					+ "<DocumentVersion>1.02</DocumentVersion><MerchantIdentifier>" + escape(merchantId)
					+ "</MerchantIdentifier></Header><MessageType>ProcessingReport</MessageType><Message>"
					+ "<MessageID>1</MessageID><ProcessingReport><DocumentTransactionID>" + id
					+ "</DocumentTransactionID><StatusCode>Complete</StatusCode><ProcessingSummary><MessagesProcessed>"
					+ processed + "</MessagesProcessed><MessagesSuccessful>" + (processed - errors)
					+ "</MessagesSuccessful><MessagesWithError>" + errors + "</MessagesWithError><MessagesWithWarning>0"
					+ "</MessagesWithWarning></ProcessingSummary>" + results + "</ProcessingReport></Message></AmazonEnvelope>");
		}
		return id;
	}

	/**
	 * The processing report of a feed this merchant submitted.
	 */
	public String getFeedSubmissionResult(long feedSubmissionId) {
		Merchant merchant = merchant();
		synchronized (merchant) {
			String report = merchant.feedReports.get(feedSubmissionId);
			if (report == null) {
				throw new IllegalArgumentException("Feed submission " + feedSubmissionId + " not found for merchant "
						+ merchantId + " in marketplace " + marketplaceId);
			}
			return report;
		}
	}

	/**
	 * Applies one message; returns null when it worked or the reason it failed.
	 */
	private String process(Merchant merchant, String feedType, String messageType, Element message) {
		if (messageType.equals("OrderFulfillment")) {
			String orderId = text(message, "AmazonOrderID");
			Order order = merchant.orders.get(orderId);
			if (order == null) {
				return "Order " + orderId + " not found";
			}
			if (order.getOrderStatus().equals("Shipped")) {
				return "Order " + orderId + " has already been shipped";
			}
			order.ship(text(message, "CarrierName"), text(message, "ShipperTrackingNumber"), new Date());
			return null;
		}
		String sku = text(message, "SKU");
		if (sku.equals("")) {
			return "A SKU is required";
		}
		Listing listing = merchant.listings.get(sku);
		if (messageType.equals("Product")) {
			if ("Delete".equalsIgnoreCase(text(message, "OperationType"))) {
				return merchant.listings.remove(sku) == null ? "SKU " + sku + " is not listed" : null;
			}
			String title = text(message, "Title");
			if (listing == null) {
				if (title.equals("")) {
					return "SKU " + sku + ": a new product needs a Title";
				}
				listing = new Listing();
				merchant.listings.put(sku, listing);
			}
			if (!title.equals("")) {
				listing.title = title;
			}
			if (!text(message, "Description").equals("")) {
				listing.description = text(message, "Description");
			}
			return null;
		}
		if (listing == null) {
			return "SKU " + sku + " does not match any product; send the product first";
		}
		if (messageType.equals("Inventory")) {
			try {
				int quantity = Integer.parseInt(text(message, "Quantity"));
				if (quantity < 0) {
					return "SKU " + sku + ": Quantity can't be negative";
				}
				listing.quantity = quantity;
				return null;
			} catch (NumberFormatException e) {
				return "SKU " + sku + ": Quantity '" + text(message, "Quantity") + "' is not a whole number";
			}
		}
		if (messageType.equals("Price")) {
			NodeList prices = message.getElementsByTagName("StandardPrice");
			try {
				double price = Double.parseDouble(text(message, "StandardPrice"));
				if (price <= 0) {
					return "SKU " + sku + ": StandardPrice must be above 0";
				}
				listing.price = price;
				listing.currency = ((Element) prices.item(0)).getAttribute("currency");
				return null;
			} catch (RuntimeException e) {
				return "SKU " + sku + ": StandardPrice '" + text(message, "StandardPrice") + "' is not a price";
			}
		}
		if (messageType.equals("ProductImage")) {
			String location = text(message, "ImageLocation");
			if (!location.startsWith("http://") && !location.startsWith("https://")) {
				return "SKU " + sku + ": ImageLocation '" + location + "' is not a URL";
			}
			listing.images.put(text(message, "ImageType"), location);
			return null;
		}
		return "Message type " + messageType + " is not accepted in a " + feedType + " feed";
	}

	/** Text of the first element of that name under the given one, or "". */
	private static String text(Element parent, String name) {
		NodeList nodes = parent.getElementsByTagName(name);
		if (nodes.getLength() == 0) {
			return "";
		}
		Node node = nodes.item(0);
		return node.getTextContent() == null ? "" : node.getTextContent().trim();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
