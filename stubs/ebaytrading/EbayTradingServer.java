/*
 * Stand-in for eBay's Trading API servers (https://api.ebay.com/wsapi), which can't be reached
 * from here. It serves the SOAP API over local HTTP to the real eBay SDK (ebaysdkcore), whose
 * endpoint the ic.ini setting EbayApiServerUrl points at it. Behind it is a small in-memory eBay
 * with one store per seller token: fixed-price and auction listings with variations, stock and
 * store categories, and the buyers' orders. Listings end when they sell out or are ended; the
 * errors eBay gives for ended items, unknown SKUs and variations left without stock are answered
 * from that state. Buyers place orders through placeOrder. Run on its own with:
 * java ebaytrading.EbayTradingServer [port] (default 8095).
 */
package ebaytrading;

import com.ebay.soap.eBLBaseComponents.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Each request is parsed with namespaces, and its token selects or creates a seller store. Its
 * SOAP body is unmarshalled into the SDK's JAXB request type and handed to answer, which shares
 * the server's lock with placeOrder and the getters and dispatches on that type. An EbayError
 * becomes a Failure response of the call's own response type, and any other exception becomes a
 * SOAP fault with HTTP status 500. Stored listings are JAXB copies that keep sold counts on the
 * item and on each variation. Available stock is quantity minus sold, summed over the variations
 * when there are any.
 */
public class EbayTradingServer implements HttpHandler {

	static final String NS = "urn:ebay:apis:eBLBaseComponents";
	static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	/** The insertion fee of every new or relisted listing, in the listing's currency. */
	static final double LISTING_FEE = 0.35;

	/** An eBay error answered with Ack Failure. */
	static class EbayError extends Exception {
		final String code;

		EbayError(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** One seller's store: listings by item id, orders by order id, store categories by id. */
	static class Store {
		String userId;
		Map<String, ItemType> listings = new LinkedHashMap<String, ItemType>();
		Map<String, OrderType> orders = new LinkedHashMap<String, OrderType>();
		Map<Long, StoreCustomCategoryType> categories = new LinkedHashMap<Long, StoreCustomCategoryType>();
		Map<Long, Long> categoryParents = new HashMap<Long, Long>();
		/** Store category ids are the store's own, from 1, which is the store's "Other" category. */
		long lastCategoryId = 1;
	}

	private static JAXBContext context;
	private final HttpServer server;
	private final Map<String, Store> stores = new HashMap<String, Store>();
	private long lastId = 110000000000L;

	public static void main(String[] args) throws Exception {
		EbayTradingServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8095);
		System.out.println("eBay Trading API stand-in at " + server.getUrl());
	}

	/** Serves the API at http://127.0.0.1:port/wsapi; port 0 takes a free one. */
	public static EbayTradingServer start(int port) throws Exception {
		synchronized (EbayTradingServer.class) {
			if (context == null) {
				context = JAXBContext.newInstance("com.ebay.soap.eBLBaseComponents");
			}
		}
		return new EbayTradingServer(port);
	}

	private EbayTradingServer(int port) throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/wsapi", this);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/wsapi";
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document request = factory.newDocumentBuilder().parse(new ByteArrayInputStream(readAll(exchange.getRequestBody())));
			NodeList tokens = request.getElementsByTagNameNS(NS, "eBayAuthToken");
			String token = tokens.getLength() == 0 ? null : tokens.item(0).getTextContent().trim();
			Element call = firstElement(request.getElementsByTagNameNS(SOAP_NS, "Body").item(0));
			String callName = call.getLocalName().replaceFirst("Request$", "");
			Object requestObject = ((JAXBElement<?>) context.createUnmarshaller().unmarshal(call)).getValue();

			AbstractResponseType response;
			try {
				// Any non-empty token is accepted and silently gets a store of its own on first
				// use, whereas eBay rejects tokens it did not issue.
				if (token == null || token.equals("")) {
					throw new EbayError("931", "Validation of the authentication token in API request failed.");
				}
				response = answer(store(token), callName, requestObject);
				response.setAck(AckCodeType.SUCCESS);
			} catch (EbayError e) {
				response = (AbstractResponseType) Class.forName(ItemType.class.getPackage().getName() + "." + callName + "ResponseType").newInstance();
				ErrorType error = new ErrorType();
				error.setErrorCode(e.code);
				error.setShortMessage(e.getMessage().length() > 50 ? e.getMessage().substring(0, 50) : e.getMessage());
				error.setLongMessage(e.getMessage());
				error.setSeverityCode(SeverityCodeType.ERROR);
				error.setErrorClassification(ErrorClassificationCodeType.REQUEST_ERROR);
				response.setErrors(new ErrorType[] {error});
				response.setAck(AckCodeType.FAILURE);
			}
			response.setTimestamp(Calendar.getInstance());
			// Version and build are fixed here, whatever version the request asks for.
			response.setVersion("981");
			response.setBuild("standin");

			StringWriter body = new StringWriter();
			body.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + SOAP_NS + "\"><soapenv:Body>");
			Marshaller marshaller = context.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
			marshaller.marshal(new JAXBElement<Object>(new QName(NS, callName + "Response"), Object.class, response), body);
			body.write("</soapenv:Body></soapenv:Envelope>");
			send(exchange, 200, body.toString());
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + SOAP_NS
					+ "\"><soapenv:Body><soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>" + escape(String.valueOf(e))
					+ "</faultstring></soapenv:Fault></soapenv:Body></soapenv:Envelope>");
		}
	}

	private synchronized AbstractResponseType answer(Store store, String callName, Object request) throws Exception {
		if (request instanceof AddItemRequestType || request instanceof AddFixedPriceItemRequestType) {
			ItemType item = (ItemType) request.getClass().getMethod("getItem").invoke(request);
			return listed(callName, list(store, item, request instanceof AddFixedPriceItemRequestType), true);
		}
		if (request instanceof ReviseItemRequestType || request instanceof ReviseFixedPriceItemRequestType) {
			ItemType changes = (ItemType) request.getClass().getMethod("getItem").invoke(request);
			ItemType item = activeListing(store, changes.getItemID(), "291", "You are not allowed to revise ended listings.");
			applyChanges(item, changes);
			item.getSellingStatus().setCurrentPrice(item.getStartPrice());
			if (availableQuantity(item) <= 0) {
				throw new EbayError("515", "The quantity must be greater than 0.");
			}
			return listed(callName, item, false);
		}
		if (request instanceof RelistItemRequestType || request instanceof RelistFixedPriceItemRequestType) {
			ItemType changes = (ItemType) request.getClass().getMethod("getItem").invoke(request);
			ItemType old = listing(store, changes.getItemID());
			if (isActive(old)) {
				throw new EbayError("21916329", "Item " + old.getItemID() + " is still active and can't be relisted.");
			}
			ItemType relisted = copy(old);
			applyChanges(relisted, changes);
			ItemType item = list(store, relisted, request instanceof RelistFixedPriceItemRequestType);
			old.getListingDetails().setRelistedItemID(item.getItemID());
			return listed(callName, item, true);
		}
		if (request instanceof EndItemRequestType) {
			ItemType item = activeListing(store, ((EndItemRequestType) request).getItemID(), "1047", "The auction has already been closed.");
			end(item, ((EndItemRequestType) request).getEndingReason());
			EndItemResponseType response = new EndItemResponseType();
			response.setEndTime(item.getListingDetails().getEndTime());
			return response;
		}
		if (request instanceof ReviseInventoryStatusRequestType) {
			ReviseInventoryStatusResponseType response = new ReviseInventoryStatusResponseType();
			List<InventoryStatusType> statuses = new ArrayList<InventoryStatusType>();
			for (InventoryStatusType status : ((ReviseInventoryStatusRequestType) request).getInventoryStatus()) {
				statuses.add(reviseInventory(store, status));
			}
			response.setInventoryStatus(statuses.toArray(new InventoryStatusType[0]));
			return response;
		}
		if (request instanceof GetOrdersRequestType) {
			GetOrdersRequestType get = (GetOrdersRequestType) request;
			List<OrderType> orders = new ArrayList<OrderType>();
			for (OrderType order : store.orders.values()) {
				Calendar modified = order.getCheckoutStatus().getLastModifiedTime();
				if ((get.getModTimeFrom() == null || !modified.before(get.getModTimeFrom()))
						&& (get.getModTimeTo() == null || !modified.after(get.getModTimeTo()))) {
					orders.add(order);
				}
			}
			OrderArrayType array = new OrderArrayType();
			array.setOrder(orders.toArray(new OrderType[0]));
			GetOrdersResponseType response = new GetOrdersResponseType();
			response.setOrderArray(array);
			// Every matching order comes back in a single page and HasMoreOrders is always false,
			// whereas eBay splits GetOrders results into pages according to the request's
			// pagination settings.
			response.setHasMoreOrders(false);
			response.setReturnedOrderCountActual(orders.size());
			response.setPageNumber(1);
			PaginationResultType pagination = new PaginationResultType();
			pagination.setTotalNumberOfEntries(orders.size());
			pagination.setTotalNumberOfPages(1);
			response.setPaginationResult(pagination);
			return response;
		}
		if (request instanceof CompleteSaleRequestType) {
			CompleteSaleRequestType sale = (CompleteSaleRequestType) request;
			OrderType order = store.orders.get(sale.getOrderID());
			if (order == null) {
				throw new EbayError("21916264", "The order " + sale.getOrderID() + " was not found.");
			}
			if (Boolean.TRUE.equals(sale.isShipped())) {
				order.setShippedTime(Calendar.getInstance());
				if (sale.getShipment() != null) {
					order.setShippingDetails(new ShippingDetailsType());
					order.getShippingDetails().setShipmentTrackingDetails(sale.getShipment().getShipmentTrackingDetails());
				}
				order.setOrderStatus(OrderStatusCodeType.COMPLETED);
				order.getCheckoutStatus().setLastModifiedTime(Calendar.getInstance());
			}
			return new CompleteSaleResponseType();
		}
		if (request instanceof GetItemRequestType) {
			GetItemResponseType response = new GetItemResponseType();
			response.setItem(listing(store, ((GetItemRequestType) request).getItemID()));
			return response;
		}
		if (request instanceof GetUserRequestType) {
			String userId = ((GetUserRequestType) request).getUserID();
			UserType user = new UserType();
			user.setUserID(userId == null ? store.userId : userId);
			// Every user is reported on the UK site with no VAT. The token's own user, or a
			// request with no user id, always gets seller info as a store owner, and any other
			// user id gets none.
			user.setVATStatus(VATStatusCodeType.NO_VAT_TAX);
			user.setSite(SiteCodeType.UK);
			if (userId == null || userId.equals(store.userId)) {
				SellerType seller = new SellerType();
				seller.setStoreOwner(true);
				seller.setStoreSite(SiteCodeType.UK);
				user.setSellerInfo(seller);
			}
			GetUserResponseType response = new GetUserResponseType();
			response.setUser(user);
			return response;
		}
		if (request instanceof SetStoreCategoriesRequestType) {
			return setStoreCategories(store, (SetStoreCategoriesRequestType) request);
		}
		throw new EbayError("2", "Unsupported API call " + callName + ".");
	}

	/**
	 * A new listing made from the item: it gets the next item id, starts now and ends after its
	 * duration (30 days for good 'til cancelled, which renews), with nothing sold yet.
	 */
	private ItemType list(Store store, ItemType from, boolean fixedPrice) throws EbayError {
		ItemType item = copy(from);
		SellingStatusType status = new SellingStatusType();
		status.setListingStatus(ListingStatusCodeType.ACTIVE);
		status.setQuantitySold(0);
		status.setCurrentPrice(item.getStartPrice());
		item.setSellingStatus(status);
		if (item.getVariations() != null) {
			for (VariationType variation : item.getVariations().getVariation()) {
				variation.setSellingStatus(null);
			}
		}
		if (item.getTitle() == null || item.getTitle().trim().equals("")) {
			throw new EbayError("10019", "A title is required.");
		}
		if (item.getTitle().length() > 80) {
			throw new EbayError("70", "The title may not be longer than 80 characters.");
		}
		boolean hasVariations = item.getVariations() != null && item.getVariations().getVariation().length > 0;
		for (VariationType variation : hasVariations ? item.getVariations().getVariation() : new VariationType[0]) {
			if (variation.getStartPrice() == null || variation.getStartPrice().getValue() <= 0) {
				throw new EbayError("90", "The start price of variation " + variation.getSKU() + " must be above zero.");
			}
		}
		if (!hasVariations && (item.getStartPrice() == null || item.getStartPrice().getValue() <= 0)) {
			throw new EbayError("90", "The start price must be above zero.");
		}
		if (item.getPrimaryCategory() == null || !String.valueOf(item.getPrimaryCategory().getCategoryID()).matches("[1-9][0-9]*")) {
			throw new EbayError("87", "The category is not valid, select another category.");
		}
		if (availableQuantity(item) <= 0) {
			throw new EbayError("515", "The quantity must be greater than 0.");
		}
		if (fixedPrice && item.getSKU() != null) {
			for (ItemType other : store.listings.values()) {
				if (isActive(other) && item.getSKU().equals(other.getSKU())) {
					throw new EbayError("21919067", "This item cannot be listed as it duplicates your listing " + other.getItemID() + " (SKU " + item.getSKU() + ").");
				}
			}
		}
		item.setItemID(String.valueOf(++lastId));
		ListingDetailsType details = new ListingDetailsType();
		details.setStartTime(Calendar.getInstance());
		Calendar end = Calendar.getInstance();
		String duration = item.getListingDuration();
		end.add(Calendar.DATE, duration != null && duration.startsWith("Days_") ? Integer.parseInt(duration.substring(5)) : 30);
		details.setEndTime(end);
		item.setListingDetails(details);
		store.listings.put(item.getItemID(), item);
		return item;
	}

	/** The fields a revise or relist sends replace the listing's own. */
	private static void applyChanges(ItemType item, ItemType changes) throws Exception {
		for (String field : new String[] {"Title", "Description", "SKU", "StartPrice", "Quantity", "Variations", "PictureDetails",
				"Storefront", "ItemSpecifics", "ShippingDetails", "PrimaryCategory", "ListingDuration", "DispatchTimeMax", "Location"}) {
			Method get = ItemType.class.getMethod("get" + field);
			Object value = get.invoke(changes);
			if (value != null) {
				ItemType.class.getMethod("set" + field, get.getReturnType()).invoke(item, value);
			}
		}
	}

	private AbstractResponseType listed(String callName, ItemType item, boolean newListing) throws Exception {
		AbstractResponseType response = (AbstractResponseType) Class.forName(ItemType.class.getPackage().getName() + "." + callName + "ResponseType").newInstance();
		set(response, "ItemID", item.getItemID());
		set(response, "SKU", item.getSKU());
		set(response, "StartTime", item.getListingDetails().getStartTime());
		set(response, "EndTime", item.getListingDetails().getEndTime());
		set(response, "CategoryID", item.getPrimaryCategory().getCategoryID());
		FeesType fees = new FeesType();
		// Fees are fixed here rather than depending on category and price. A new or relisted
		// listing is charged the insertion fee, a revision is charged nothing, and the final value
		// fee is always zero.
		fees.setFee(new FeeType[] {fee("ListingFee", newListing ? LISTING_FEE : 0, item.getCurrency()), fee("FinalValueFee", 0, item.getCurrency())});
		set(response, "Fees", fees);
		return response;
	}

	private InventoryStatusType reviseInventory(Store store, InventoryStatusType status) throws EbayError {
		String sku = status.getSKU();
		ItemType item = null;
		if (status.getItemID() != null) {
			item = listing(store, status.getItemID());
		} else {
			for (ItemType listing : store.listings.values()) {
				if (sku != null && isActive(listing) && (sku.equals(listing.getSKU()) || variation(listing, sku) != null)) {
					item = listing;
				}
			}
			if (item == null) {
				throw new EbayError("21916799", "SKU " + sku + " is not available in the listing.");
			}
		}
		if (!isActive(item)) {
			throw new EbayError("21916333", "The fixed price item " + item.getItemID() + " has ended.");
		}
		VariationType variation = null;
		if (sku != null && !sku.equals(item.getSKU())) {
			variation = variation(item, sku);
			if (variation == null) {
				throw new EbayError("21916799", "SKU " + sku + " is not available in the listing.");
			}
		}
		if (status.getQuantity() != null) {
			if (status.getQuantity() < 0) {
				throw new EbayError("515", "The quantity must not be negative.");
			}
			if (variation != null) {
				int old = variation.getQuantity();
				variation.setQuantity(status.getQuantity() + sold(variation));
				if (availableQuantity(item) <= 0) {
					variation.setQuantity(old);
					throw new EbayError("21916620", "At least one of the variations associated with this listing must have a quantity greater than 0.");
				}
			} else if (item.getVariations() != null && item.getVariations().getVariation().length > 0) {
				throw new EbayError("21916799", "SKU " + status.getSKU() + " is not available in the listing; give the variation's SKU.");
			} else if (status.getQuantity() == 0) {
				throw new EbayError("942", "The quantity must be greater than 0; end the listing instead.");
			} else {
				item.setQuantity(status.getQuantity() + item.getSellingStatus().getQuantitySold());
			}
		}
		if (status.getStartPrice() != null && status.getStartPrice().getValue() > 0) {
			if (variation != null) {
				variation.setStartPrice(status.getStartPrice());
			} else {
				item.setStartPrice(status.getStartPrice());
				item.getSellingStatus().setCurrentPrice(status.getStartPrice());
			}
		}
		InventoryStatusType result = new InventoryStatusType();
		result.setItemID(item.getItemID());
		result.setSKU(status.getSKU());
		result.setQuantity(variation != null ? variation.getQuantity() - sold(variation) : item.getQuantity() - item.getSellingStatus().getQuantitySold());
		result.setStartPrice(variation != null ? variation.getStartPrice() : item.getStartPrice());
		return result;
	}

	private SetStoreCategoriesResponseType setStoreCategories(Store store, SetStoreCategoriesRequestType request) throws EbayError {
		if (request.getAction() != StoreCategoryUpdateActionCodeType.ADD) {
			throw new EbayError("2", "Only the Add action is supported.");
		}
		Long parent = request.getDestinationParentCategoryID();
		if (parent != null && parent > 0 && !store.categories.containsKey(parent)) {
			throw new EbayError("13003", "The parent store category " + parent + " does not exist.");
		}
		StoreCustomCategoryType[] added = request.getStoreCategories().getCustomCategory();
		for (int i = 0; i < added.length; i++) {
			for (long id : store.categories.keySet()) {
				if (store.categories.get(id).getName().equalsIgnoreCase(added[i].getName()) && equal(store.categoryParents.get(id), parent)) {
					throw new EbayError("13008", "Store category names must be unique within a category level: " + added[i].getName() + ".");
				}
			}
			for (int j = 0; j < i; j++) {
				if (added[j].getName().equalsIgnoreCase(added[i].getName())) {
					throw new EbayError("13008", "Store category names must be unique within a category level: " + added[i].getName() + ".");
				}
			}
		}
		StoreCustomCategoryType[] result = new StoreCustomCategoryType[added.length];
		for (int i = 0; i < added.length; i++) {
			StoreCustomCategoryType category = new StoreCustomCategoryType();
			category.setCategoryID(++store.lastCategoryId);
			category.setName(added[i].getName());
			category.setOrder(store.categories.size() + 1);
			store.categories.put(category.getCategoryID(), category);
			store.categoryParents.put(category.getCategoryID(), parent);
			result[i] = category;
		}
		StoreCustomCategoryArrayType array = new StoreCustomCategoryArrayType();
		array.setCustomCategory(result);
		SetStoreCategoriesResponseType response = new SetStoreCategoriesResponseType();
		response.setCustomCategory(array);
		response.setStatus(TaskStatusCodeType.COMPLETE);
		// The categories are added at once and reported Complete with task id 0, instead of as a
		// task whose status has to be polled.
		response.setTaskID(0L);
		return response;
	}

	/**
	 * A buyer buys quantity of a listing (of its variation when sku names one) at its price, with
	 * shipping at the listing's first domestic service cost. The order is paid at once when paid
	 * is set. A listing that sells out ends. Returns the order id, item id and transaction id
	 * joined by "-".
	 */
	public synchronized String placeOrder(String sellerToken, String buyerUserId, String buyerEmail, AddressType shippingAddress,
			String itemId, String sku, int quantity, boolean paid) throws EbayError {
		Store store = store(sellerToken);
		ItemType item = activeListing(store, itemId, "21916333", "The fixed price item " + itemId + " has ended.");
		VariationType variation = sku == null || sku.equals(item.getSKU()) ? null : variation(item, sku);
		if (sku != null && variation == null && !sku.equals(item.getSKU())) {
			throw new EbayError("21916799", "SKU " + sku + " is not available in the listing.");
		}
		int available = variation != null ? variation.getQuantity() - sold(variation) : availableQuantity(item);
		if (quantity <= 0 || quantity > available) {
			throw new EbayError("21919188", "Only " + available + " available, " + quantity + " wanted.");
		}
		AmountType price = variation != null ? variation.getStartPrice() : item.getStartPrice();
		if (variation != null) {
			if (variation.getSellingStatus() == null) {
				variation.setSellingStatus(new SellingStatusType());
			}
			variation.getSellingStatus().setQuantitySold(sold(variation) + quantity);
		}
		item.getSellingStatus().setQuantitySold(item.getSellingStatus().getQuantitySold() + quantity);
		if (availableQuantity(item) <= 0) {
			end(item, EndReasonCodeType.NOT_AVAILABLE);
		}

		Calendar now = Calendar.getInstance();
		String transactionId = String.valueOf(++lastId);
		TransactionType transaction = new TransactionType();
		transaction.setTransactionID(transactionId);
		transaction.setOrderLineItemID(itemId + "-" + transactionId);
		UserType buyer = new UserType();
		buyer.setUserID(buyerUserId);
		buyer.setEmail(buyerEmail);
		transaction.setBuyer(buyer);
		ItemType bought = new ItemType();
		bought.setItemID(itemId);
		bought.setSKU(item.getSKU());
		bought.setTitle(item.getTitle());
		transaction.setItem(bought);
		if (variation != null) {
			VariationType boughtVariation = new VariationType();
			boughtVariation.setSKU(variation.getSKU());
			boughtVariation.setVariationSpecifics(variation.getVariationSpecifics());
			transaction.setVariation(boughtVariation);
		}
		transaction.setQuantityPurchased(quantity);
		transaction.setTransactionPrice(price);
		transaction.setCreatedDate(now);

		ShippingServiceOptionsType shipping = new ShippingServiceOptionsType();
		ShippingServiceOptionsType[] services = item.getShippingDetails() == null ? null : item.getShippingDetails().getShippingServiceOptions();
		if (services != null && services.length > 0) {
			shipping.setShippingService(services[0].getShippingService());
			shipping.setShippingServiceCost(services[0].getShippingServiceCost());
		} else {
			shipping.setShippingServiceCost(amount(0, price.getCurrencyID()));
		}
		double subtotal = Math.round(price.getValue() * quantity * 100) / 100.0;
		double total = subtotal + shipping.getShippingServiceCost().getValue();

		OrderType order = new OrderType();
		order.setOrderID(transaction.getOrderLineItemID());
		order.setOrderStatus(paid ? OrderStatusCodeType.COMPLETED : OrderStatusCodeType.ACTIVE);
		order.setBuyerUserID(buyerUserId);
		order.setCreatedTime(now);
		CheckoutStatusType checkout = new CheckoutStatusType();
		checkout.setEBayPaymentStatus(PaymentStatusCodeType.NO_PAYMENT_FAILURE);
		checkout.setStatus(paid ? CompleteStatusCodeType.COMPLETE : CompleteStatusCodeType.INCOMPLETE);
		checkout.setPaymentMethod(BuyerPaymentMethodCodeType.PAY_PAL);
		checkout.setLastModifiedTime(now);
		order.setCheckoutStatus(checkout);
		order.setPaymentMethods(new BuyerPaymentMethodCodeType[] {BuyerPaymentMethodCodeType.PAY_PAL});
		if (paid) {
			order.setPaidTime(now);
		}
		order.setAmountPaid(amount(paid ? total : 0, price.getCurrencyID()));
		order.setAdjustmentAmount(amount(0, price.getCurrencyID()));
		order.setSubtotal(amount(subtotal, price.getCurrencyID()));
		order.setTotal(amount(total, price.getCurrencyID()));
		order.setShippingServiceSelected(shipping);
		order.setShippingAddress(shippingAddress);
		TransactionArrayType transactions = new TransactionArrayType();
		transactions.setTransaction(new TransactionType[] {transaction});
		order.setTransactionArray(transactions);
		store.orders.put(order.getOrderID(), order);
		return order.getOrderID();
	}

	/** The seller's listing under that item id, or null. */
	public synchronized ItemType getListing(String sellerToken, String itemId) {
		return store(sellerToken).listings.get(itemId);
	}

	/** The seller's order under that id, or null. */
	public synchronized OrderType getOrder(String sellerToken, String orderId) {
		return store(sellerToken).orders.get(orderId);
	}

	/** True while the listing can be bought. */
	public static boolean isActive(ItemType item) {
		return item.getSellingStatus().getListingStatus() == ListingStatusCodeType.ACTIVE;
	}

	/** Units left to buy: of the item, or of all its variations together. */
	private static int availableQuantity(ItemType item) {
		if (item.getVariations() != null && item.getVariations().getVariation().length > 0) {
			int available = 0;
			for (VariationType variation : item.getVariations().getVariation()) {
				available += Math.max(0, (variation.getQuantity() == null ? 0 : variation.getQuantity()) - sold(variation));
			}
			return available;
		}
		int sold = item.getSellingStatus() == null ? 0 : item.getSellingStatus().getQuantitySold();
		return (item.getQuantity() == null ? 0 : item.getQuantity()) - sold;
	}

	private Store store(String token) {
		Store store = stores.get(token);
		if (store == null) {
			store = new Store();
			store.userId = "seller" + (stores.size() + 1);
			stores.put(token, store);
		}
		return store;
	}

	private static ItemType listing(Store store, String itemId) throws EbayError {
		ItemType item = itemId == null ? null : store.listings.get(itemId);
		if (item == null) {
			throw new EbayError("17", "This item cannot be accessed because the listing has been deleted or you are not the seller.");
		}
		return item;
	}

	private static ItemType activeListing(Store store, String itemId, String endedCode, String endedMessage) throws EbayError {
		ItemType item = listing(store, itemId);
		if (!isActive(item)) {
			throw new EbayError(endedCode, endedMessage);
		}
		return item;
	}

	private static void end(ItemType item, EndReasonCodeType reason) {
		item.getSellingStatus().setListingStatus(ListingStatusCodeType.COMPLETED);
		item.getListingDetails().setEndTime(Calendar.getInstance());
		item.getListingDetails().setEndingReason(reason);
	}

	private static VariationType variation(ItemType item, String sku) {
		if (item.getVariations() != null) {
			for (VariationType variation : item.getVariations().getVariation()) {
				if (sku.equals(variation.getSKU())) {
					return variation;
				}
			}
		}
		return null;
	}

	private static int sold(VariationType variation) {
		return variation.getSellingStatus() == null || variation.getSellingStatus().getQuantitySold() == null ? 0
				: variation.getSellingStatus().getQuantitySold();
	}

	/** A copy through the SDK's own XML binding, so a stored listing shares nothing with a request. */
	@SuppressWarnings("unchecked")
	private static ItemType copy(ItemType item) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			context.createMarshaller().marshal(new JAXBElement<ItemType>(new QName(NS, "Item"), ItemType.class, item), out);
			return context.createUnmarshaller().unmarshal(new javax.xml.transform.stream.StreamSource(new ByteArrayInputStream(out.toByteArray())), ItemType.class).getValue();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static FeeType fee(String name, double value, CurrencyCodeType currency) {
		FeeType fee = new FeeType();
		fee.setName(name);
		fee.setFee(amount(value, currency));
		return fee;
	}

	private static AmountType amount(double value, CurrencyCodeType currency) {
		AmountType amount = new AmountType();
		amount.setValue(value);
		amount.setCurrencyID(currency == null ? CurrencyCodeType.GBP : currency);
		return amount;
	}

	private static void set(Object target, String property, Object value) throws Exception {
		for (Method method : target.getClass().getMethods()) {
			if (method.getName().equals("set" + property) && method.getParameterTypes().length == 1
					&& (value == null || method.getParameterTypes()[0].isInstance(value))) {
				method.invoke(target, value);
				return;
			}
		}
	}

	private static boolean equal(Long a, Long b) {
		return (a == null || a <= 0) ? (b == null || b <= 0) : a.equals(b);
	}

	private static Element firstElement(Node parent) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				return (Element) node;
			}
		}
		throw new IllegalArgumentException("The SOAP body is empty");
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, String body) {
		try {
			byte[] bytes = body.getBytes("UTF-8");
			exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
			exchange.sendResponseHeaders(status, bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
