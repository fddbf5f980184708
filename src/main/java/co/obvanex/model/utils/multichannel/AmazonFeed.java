package co.obvanex.model.utils.multichannel;

import co.obvanex.interconnect.SiteConnect;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.helpers.FileHelper;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.model.utils.multichannel.amazon.XSD2XMLFeedTransformer;
import co.obvanex.persistence.Activity;
import co.obvanex.persistence.Currency;
import co.obvanex.persistence.OrderTracking;
import co.obvanex.persistence.PaymentType;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.Site;
import co.obvanex.persistence.SystemOption;
import co.obvanex.persistence.TransactionRef;
import co.obvanex.persistence.VendorArticleChannel;

import com.amazonservices.mws.orders.MarketplaceWebServiceOrders;
import com.amazonservices.mws.orders.model.Order;
import com.amazonservices.mws.orders.model.OrderItem;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Amazon channel: sends product, delete, stock, price, image and fulfilment feeds to Amazon
 * Marketplace Web Service, records each feed's submission id as the batch id of its records with
 * a pending status, and settles those batches from the processing reports. Orders are downloaded
 * and imported through submitOrder. SKUs have the form code:vendorArticleId.
 */
public class AmazonFeed extends MultiChannelFeedAdapter {

	/**
	 * Read from ic.ini (AmazonMwsMerchantId, AmazonMwsMarketplaceId) when the feed is created.
	 */
	public String amazonMwsMerchantId = null;
	public String amazonMwsMarketplaceId = null;

	private AmazonProductsXMLCache amazonXMLConfigurationCache = null;

	public AmazonFeed() {
		this.setChannelCateType("Amazon");
		this.setChannelCode("AM");
		this.setChannelFulfilType(6000);
		this.setChannelRegionType(6520);
		this.setChannelTypePrivate(false);
		amazonXMLConfigurationCache = new AmazonProductsXMLCache(this);
		File iniFile = new File("ic.ini");
		if (iniFile.exists()) {
			FileInputStream fis = null;
			try {
				Properties icIni = new Properties();
				fis = new FileInputStream(iniFile);
				icIni.load(fis);
				amazonMwsMerchantId = icIni.getProperty("AmazonMwsMerchantId");
				amazonMwsMarketplaceId = icIni.getProperty("AmazonMwsMarketplaceId");
			} catch (Exception e) {
				ExceptionManager.writeToErrorLog(e);
			} finally {
				try {
					fis.close();
				} catch (Exception e) {}
			}
		}
	}

	public AmazonProductsXMLCache getAmazonXMLConfigurationCache() {
		return amazonXMLConfigurationCache;
	}

	@Override
	public String getChannelCodeIdentifier() {
		return "AMAZON";
	}

	@Override
	public String getSKUColumns() {
		return MultiChannelFeedRecord.getAmazonSKUColumns();
	}

	/**
	 * Amazon's own SKU is not stored as an attribute, so it is kept out of the saved values.
	 */
	@Override
	public void preFeedProcessing(PersistenceManager pm) throws Exception {
		VendorArticleChannel.buildAmazonExcludeFromSaveCache();
		if (amazonMwsMerchantId == null || amazonMwsMarketplaceId == null) {
			throw new Exception("AmazonMwsMerchantId and AmazonMwsMarketplaceId must be set in ic.ini");
		}
	}

	/**
	 * Same as getChannelSpecificCategoryId in VendorArticleChannel: the browse node of the nearest
	 * category above the classification that has one on this channel.
	 */
	public static long getChannelSpecificCategoryId(PersistenceManager pm, int vendorArticleClsfnId, int channelId) {
		return VendorArticleChannel.getChannelSpecificCategoryId(pm, vendorArticleClsfnId, channelId);
	}

	/**
	 * Options are "key:value" pairs separated by ';'. The saved value is matched against a key or
	 * a value and the value is returned: "S:Small;M:Medium" with "M" gives "Medium". No match, or no
	 * options, gives "".
	 */
	public static String getComboBoxValue(String options, String savedValue) {
		if (options == null || savedValue == null) {
			return "";
		}
		for (String option : StringHelper.split(options, ";")) {
			String[] parts = StringHelper.split(option, ":");
			if (parts.length > 1 && (parts[0].equals(savedValue) || parts[1].equals(savedValue))) {
				return parts[1];
			}
		}
		return "";
	}

	public String getSuggestText(int vendorArticleId, int vendorArticleClsfnId, String suggest, PersistenceManager pm, int mapType) {
		return getSuggestText(vendorArticleId, vendorArticleClsfnId, suggest, pm, getChannelId(), null, mapType, 0);
	}

	/**
	 * A barcode passed in answers the "us.barcode" suggestion; every other suggestion is resolved
	 * as in MultiChannelFeedAdapter.getSuggestText, which reads the given occurrence of a parent
	 * category.
	 */
	public String getSuggestText(int vendorArticleId, int vendorArticleClsfnId, String suggest, PersistenceManager pm, int channelId,
			String barcode, int mapType, int occurence) {
		if ("us.barcode".equals(suggest) && barcode != null && !barcode.equals("")) {
			return barcode;
		}
		return getSuggestText(pm, vendorArticleId, suggest, channelId, null, occurence);
	}

	/**
	 * Adds &lt;name attributeName="attributeValue"&gt;value&lt;/name&gt; to the parent and returns the
	 * parent, so further fields go beside it. An empty attribute value writes no attribute.
	 */
	public Element writeToFile(Document doc, Element parent, String name, String attributeName, String value, String attributeValue) {
		Element child = doc.createElement(name);
		child.setTextContent(value);
		if (attributeName != null && !attributeName.equals("") && attributeValue != null && !attributeValue.equals("")) {
			child.setAttribute(attributeName, attributeValue);
		}
		parent.appendChild(child);
		return parent;
	}

	/**
	 * The sub layout for the product type chosen for this article. The choice is the saved value of
	 * the type selector (the last type 11 element of the layout), mapped through its options; the
	 * layout is the one loaded under a key ending in ";" + that type. Empty when nothing matches.
	 */
	public Vector<VendorArticleChannelAttributesXMLDocElement> getSubHandler(int vendorArticleId, PersistenceManager pm,
			HashMap<String, Vector<VendorArticleChannelAttributesXMLDocElement>> subTypeElementContentMap, int feedType) {
		VendorArticleChannelAttributesXMLDocElement typeSelector = amazonXMLConfigurationCache.getVendorArticleChannelAttributesXMLDocElement();
		if (typeSelector != null && subTypeElementContentMap != null) {
			String saved = VendorArticleChannel.getSavedValue(pm.getConnection(), vendorArticleId, typeSelector.getArticleElementId(), getChannelId());
			String type = saved == null || saved.equals("") ? typeSelector.getDefaultOption() : getComboBoxValue(typeSelector.getOptions(), saved);
			for (String key : subTypeElementContentMap.keySet()) {
				if (key.endsWith(";" + type)) {
					return subTypeElementContentMap.get(key);
				}
			}
		}
		return new Vector<VendorArticleChannelAttributesXMLDocElement>();
	}

	/**
	 * Blank text and the text "null" are not written.
	 */
	public boolean isNullValidate(VendorArticleChannelAttributesXMLDocElement handler, String value) {
		return value != null && !value.trim().equals("") && !value.trim().equalsIgnoreCase("null");
	}

	@Override
	public void performFeedNewListing(PersistenceManager pm, ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords, boolean stampResults) throws Exception {
		sendProductFeed(pm, multiChannelFeedRecords, "Update");
		sendOffer(pm, multiChannelFeedRecords, true);
	}

	@Override
	public void performFeedRevise(PersistenceManager pm, ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords, boolean stampResults) throws Exception {
		sendProductFeed(pm, multiChannelFeedRecords, "Update");
		sendOffer(pm, multiChannelFeedRecords, false);
	}

	@Override
	public void performFeedRelisting(PersistenceManager pm, ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords, boolean stampResults) throws Exception {
		sendProductFeed(pm, multiChannelFeedRecords, "Update");
		sendOffer(pm, multiChannelFeedRecords, true);
	}

	/**
	 * Amazon offers a SKU once it has a price, picture and stock, so these follow the product data
	 * of the records its feed took in (stock only for a new listing; a revise leaves it to the
	 * stock step). The records keep the product feed's batch: the reports of these feeds are not
	 * followed.
	 */
	private void sendOffer(PersistenceManager pm, ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords, boolean withStock) throws Exception {
		ArrayList<MultiChannelFeedRecord> offered = new ArrayList<MultiChannelFeedRecord>();
		for (MultiChannelFeedRecord record : multiChannelFeedRecords) {
			if (record.getReturnedKeyListingValuesType() != null
					&& record.getReturnedKeyListingValuesType().getResponseStatus() == VendorArticleChannel.RESPONSE_STATUS_PENDING) {
				offered.add(record.clone());
			}
		}
		performFeedPriceUpdate(pm, offered, false);
		performFeedImageUpdate(pm, offered, false);
		if (withStock) {
			performFeedStockUpdate(pm, offered, false);
		}
	}

	/**
	 * The product messages are built from the Amazon product schema and each article's saved
	 * attributes; XSD2XMLFeedTransformer numbers the messages into the records' batch item ids.
	 */
	private void sendProductFeed(PersistenceManager pm, ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords, String operationType) {
		if (multiChannelFeedRecords == null || multiChannelFeedRecords.size() == 0) {
			return;
		}
		siteConnect.console("Sending product data for " + multiChannelFeedRecords.size() + " article" + (multiChannelFeedRecords.size() == 1 ? "" : "s"));
		try {
			// Only records that get a message are given its id as batch item id.
			for (MultiChannelFeedRecord record : multiChannelFeedRecords) {
				record.setBatchItemId(0);
			}
			File feedFile = XSD2XMLFeedTransformer.buildXMLFeedFile(pm, amazonMwsMerchantId, multiChannelFeedRecords, getChannelId(), false, operationType);
			if (feedFile == null) {
				setResults(multiChannelFeedRecords, 0, "No product data could be built for the feed", VendorArticleChannel.RESPONSE_STATUS_ERROR);
				return;
			}
			long batchId = AmazonMarketplaceWebService.submitFeed(this, AmazonMarketplaceWebService.FEED_TYPE_PRODUCT, FileHelper.readFileToString(feedFile));
			setResults(multiChannelFeedRecords, batchId, null, VendorArticleChannel.RESPONSE_STATUS_PENDING);
		} catch (Exception e) {
			ExceptionManager.writeToErrorLog(e);
			e.printStackTrace();
			setResults(multiChannelFeedRecords, 0, e.getMessage(), VendorArticleChannel.RESPONSE_STATUS_ERROR);
		}
	}

	/**
	 * Each record is deleted from Amazon by its SKU.
	 */
	@Override
	public void performFeedDelist(PersistenceManager pm, ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords, boolean stampResults) throws Exception {
		sendFeed(pm, multiChannelFeedRecords, AmazonMarketplaceWebService.FEED_TYPE_PRODUCT, "Product", "Delete", null);
	}

	/**
	 * Stock is the quantity at the channel's site less the override, never below 0. The records
	 * are not listed again from here, so null is returned.
	 */
	@Override
	public ArrayList<MultiChannelFeedRecord> performFeedStockUpdate(final PersistenceManager pm, ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords, boolean stampResults) throws Exception {
		sendFeed(pm, multiChannelFeedRecords, AmazonMarketplaceWebService.FEED_TYPE_INVENTORY, "Inventory", null, new MessageWriter() {
			public void write(AmazonFeedDocument document, Element message, MultiChannelFeedRecord record) {
				int quantity = (int) getInStockQuantity(pm, record.getVendorArticleId()) - record.getOverrideQuantity();
				document.addNodeToParent(message, "Quantity", "" + Math.max(quantity, 0), false, true);
			}
		});
		return null;
	}

	/**
	 * Prices are sent in the default currency.
	 */
	@Override
	public ArrayList<MultiChannelFeedRecord> performFeedPriceUpdate(PersistenceManager pm, ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords, boolean stampResults) throws Exception {
		final String currency = Currency.getDefaultCurrencyAbbreviation(pm.getConnection());
		sendFeed(pm, multiChannelFeedRecords, AmazonMarketplaceWebService.FEED_TYPE_PRICE, "Price", null, new MessageWriter() {
			public void write(AmazonFeedDocument document, Element message, MultiChannelFeedRecord record) {
				Element price = document.addNodeToParent(message, "StandardPrice", new BigDecimal(record.getPrice()).setScale(2, BigDecimal.ROUND_HALF_UP).toString(), false, true);
				price.setAttribute("currency", currency);
			}
		});
		return null;
	}

	/**
	 * The main picture's URL, self hosted when the Channel UseSelfHostedImageUrls option is set.
	 */
	@Override
	public ArrayList<MultiChannelFeedRecord> performFeedImageUpdate(final PersistenceManager pm, ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords, boolean stampResults) throws Exception {
		final boolean isUseSelfHosted = pm.getSystemOption().getValueBoolean(SystemOption.CHANNEL_USE_SELF_HOSTED_IMAGE_URLS);
		sendFeed(pm, multiChannelFeedRecords, AmazonMarketplaceWebService.FEED_TYPE_IMAGE, "ProductImage", null, new MessageWriter() {
			public void write(AmazonFeedDocument document, Element message, MultiChannelFeedRecord record) {
				Pair pair = getImageBasePathAndURL(pm, record.getPictureBlobStorageId(), isUseSelfHosted);
				document.addNodeToParent(message, "ImageType", "Main", false, true);
				document.addNodeToParent(message, "ImageLocation", "" + pair.get(1), false, true);
			}
		});
		return null;
	}

	/**
	 * Writes the fields of one record's message after its SKU.
	 */
	interface MessageWriter {
		void write(AmazonFeedDocument document, Element message, MultiChannelFeedRecord record);
	}

	/**
	 * One envelope with a message per record (MessageID, OperationType, then a messageType element
	 * holding the SKU and what the writer adds). The message ids become the records' batch item
	 * ids and the submission id their batch id.
	 */
	private void sendFeed(PersistenceManager pm, ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords, String feedType, String messageType,
			String operationType, MessageWriter writer) {
		if (multiChannelFeedRecords == null || multiChannelFeedRecords.size() == 0) {
			return;
		}
		siteConnect.console("Sending " + messageType + " feed for " + multiChannelFeedRecords.size() + " article" + (multiChannelFeedRecords.size() == 1 ? "" : "s"));
		try {
			AmazonFeedDocument document = new AmazonFeedDocument(this, null);
			document.initialiseDocument(this);
			Element envelope = (Element) document.writeHeaderToXmlFile(amazonMwsMerchantId, messageType);
			document.addNodeToParent(envelope, "MessageType", messageType, false, true);
			long messageId = 0;
			for (MultiChannelFeedRecord record : multiChannelFeedRecords) {
				record.setBatchItemId(++messageId);
				Element message = document.addNodeToParent(envelope, "Message", null, false, true);
				document.addNodeToParent(message, "MessageID", "" + messageId, false, true);
				document.addNodeToParent(message, "OperationType", operationType, false, false);
				Element content = document.addNodeToParent(message, messageType, null, false, true);
				document.addNodeToParent(content, "SKU", record.getAmazonSKU(), false, true);
				if (writer != null) {
					writer.write(document, content, record);
				}
			}
			long batchId = AmazonMarketplaceWebService.submitFeed(this, feedType, toXmlString(document.doc));
			setResults(multiChannelFeedRecords, batchId, null, VendorArticleChannel.RESPONSE_STATUS_PENDING);
		} catch (Exception e) {
			ExceptionManager.writeToErrorLog(e);
			e.printStackTrace();
			setResults(multiChannelFeedRecords, 0, e.getMessage(), VendorArticleChannel.RESPONSE_STATUS_ERROR);
		}
	}

	private void setResults(ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords, long batchId, String message, int responseStatus) {
		for (MultiChannelFeedRecord record : multiChannelFeedRecords) {
			record.setBatchId(batchId);
			record.setReturnedKeyListingValuesType(new ReturnedKeyListingValuesType(true, responseStatus != VendorArticleChannel.RESPONSE_STATUS_PENDING,
					record.getAmazonSKU(), "" + record.getBatchItemId(), null, new BigDecimal(0), message, responseStatus));
		}
	}

	private static String toXmlString(Document doc) throws Exception {
		StringWriter writer = new StringWriter();
		javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.transform(new DOMSource(doc), new StreamResult(writer));
		return writer.toString();
	}

	/**
	 * For each pending batch of this channel, reads its processing report: the whole batch is
	 * marked complete, then the messages Amazon reported as errors or warnings are marked on their
	 * batch items. A batch without a report stays pending.
	 */
	public void checkForAndProcessPendingBatchResponses(PersistenceManager pm) {
		for (long batchId : VendorArticleChannel.getPendingBatchIds(pm, getChannelId())) {
			String report = AmazonMarketplaceWebService.getFeedSubmissionResultRequest(this, batchId, amazonMwsMarketplaceId, amazonMwsMerchantId);
			if (report == null) {
				continue;
			}
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(report.getBytes("UTF-8")));
				VendorArticleChannel.updatePendingBatchAsComplete(pm, getChannelId(), batchId);
				NodeList results = doc.getElementsByTagName("Result");
				for (int i = 0; i < results.getLength(); i++) {
					Element result = (Element) results.item(i);
					long batchItemId = Long.parseLong(text(result, "MessageID"));
					String description = text(result, "ResultDescription");
					if (text(result, "ResultCode").equalsIgnoreCase("Error")) {
						VendorArticleChannel.updatePendingBatchItemAsError(pm, getChannelId(), batchId, batchItemId, description);
					} else if (text(result, "ResultCode").equalsIgnoreCase("Warning")) {
						VendorArticleChannel.updatePendingBatchItemAsWarning(pm, getChannelId(), batchId, batchItemId, description);
					}
				}
				siteConnect.console("   Batch " + batchId + " processed with " + results.getLength() + " error/warning message" + (results.getLength() == 1 ? "" : "s"));
			} catch (Exception e) {
				ExceptionManager.writeToErrorLog(e);
				e.printStackTrace();
			}
		}
	}

	private static String text(Element parent, String name) {
		NodeList nodes = parent.getElementsByTagName(name);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
	}

	/**
	 * Orders updated since 20 minutes before the last successful feed are read; orders still
	 * pending payment, cancelled ones and those already imported are skipped. Orders Amazon
	 * fulfils itself go to the channel's _AFN site when there is one.
	 */
	@Override
	public void downloadOrders(final PersistenceManager pm, int channelId, final int siteId) {
		siteConnect.console("Getting orders from Amazon");
		try {
			Calendar from = Calendar.getInstance();
			Timestamp lastSuccessfulFeedDate = pm.getChannel().getLastSuccessfullFeedDate(getChannelId());
			if (lastSuccessfulFeedDate != null) {
				from.setTimeInMillis(lastSuccessfulFeedDate.getTime());
			}
			from.add(Calendar.MINUTE, -20);
			if (SiteConnect.enableMultiChannelDebug) {
				ExceptionManager.writeToAuditLog("AmazonFeed.downloadOrders: download Amazon orders from " + from.getTime(), true);
			}
			final int[] imported = {0};
			AmazonMarketplaceWebService.downloadOrders(this, from.getTime(), new AmazonOrderItemVisitor() {
				public void visit(MarketplaceWebServiceOrders client, Order order, List<OrderItem> orderItems) {
					try {
						if (importOrder(pm, siteId, order, orderItems) > 0) {
							imported[0]++;
						}
					} catch (Exception e) {
						ExceptionManager.writeToErrorLog(e);
						e.printStackTrace();
					}
				}
			});
			siteConnect.console(imported[0] + " orders synchronised");
		} catch (Exception e) {
			ExceptionManager.writeToErrorLog(e);
			e.printStackTrace();
		}
	}

	private int importOrder(PersistenceManager pm, int siteId, Order order, List<OrderItem> orderItems) throws Exception {
		String status = order.getOrderStatus();
		if (status.equals("Pending") || status.equals("Canceled") || Activity.getTransactionId(pm, order.getAmazonOrderId(), getChannelCodeIdentifier()) > 0) {
			return 0;
		}
		if ("AFN".equals(order.getFulfillmentChannel()) && isExistsAmazonAFNSite(pm.getConnection())) {
			siteId = Site.getSiteIdFromSiteName(pm.getConnection(), getChannelName() + "_AFN");
			if (siteId <= 0) {
				siteId = Site.getSiteIdFromSiteName(pm.getConnection(), getChannelName() + "_afn");
			}
		}
		Hashtable<String, Object> customerValues = new Hashtable<String, Object>();
		customerValues.put("name", quote(order.getBuyerName()));
		customerValues.put("email_address", quote(order.getBuyerEmail()));
		Hashtable<String, Object> addressValues = new Hashtable<String, Object>();
		addressValues.put("address_line1", quote(order.getAddressLine1()));
		addressValues.put("address_line2", quote(order.getAddressLine2()));
		addressValues.put("address_line3", quote(order.getCity()));
		addressValues.put("county", quote(order.getCounty()));
		addressValues.put("country", quote(order.getCountryCode()));
		addressValues.put("post_code", quote(order.getPostalCode()));
		addressValues.put("contact", quote(order.getShipName()));
		addressValues.put("telephone", quote(order.getPhone()));

		ArrayList<Hashtable<String, Object>> productValues = new ArrayList<Hashtable<String, Object>>();
		float shipping = 0;
		for (OrderItem item : orderItems) {
			Hashtable<String, Object> productRow = new Hashtable<String, Object>();
			productRow.put("SellerSKU", item.getSellerSKU());
			productRow.put("OrderItemId", item.getOrderItemId());
			productRow.put("Quantity", item.getQuantityOrdered());
			productRow.put("UnitPrice", item.getItemPrice() / item.getQuantityOrdered());
			productRow.put("QtyPrice", item.getItemPrice());
			productValues.add(productRow);
			shipping += item.getShippingPrice();
		}
		int paymentCurrencyId = 1;
		if (!Currency.getDefaultCurrencyAbbreviation(pm.getConnection()).equalsIgnoreCase(order.getCurrencyCode())) {
			paymentCurrencyId = Currency.getCurrencyId(pm.getConnection(), order.getCurrencyCode());
		}
		int transactionId = submitOrder(pm, order.getAmazonOrderId(), siteId, 0, order.getBuyerEmail(), order.getOrderTotal(), customerValues, addressValues,
				productValues, false, PaymentType.PAYMENT_TYPE_CHARGE, shipping, 0d, paymentCurrencyId);
		if (transactionId > 0) {
			siteConnect.console("   Order " + order.getAmazonOrderId() + " imported as " + transactionId);
		}
		return transactionId;
	}

	/**
	 * SQL literal for submitOrder's customer and address values: null becomes ''.
	 */
	private static String quote(String value) {
		return "'" + StringHelper.getSqlCompatibleString(value == null ? "" : value) + "'";
	}

	/**
	 * Despatched orders (status 100150) of this channel since the last successful feed are sent in
	 * one fulfilment feed with their carrier and tracking number, and recorded as acknowledged.
	 */
	@Override
	public void sendFulfilmentAcknowledge(PersistenceManager pm, Timestamp lastSuccessfulFeedDate) {
		if (lastSuccessfulFeedDate == null) {
			return;
		}
		try {
			ArrayList<MultiChannelOrderFulfilDetails> orders = new ArrayList<MultiChannelOrderFulfilDetails>();
			for (MultiChannelOrderFulfilDetails orderDetails : pm.getTransaction().getMultichannelOrdersToDespatch(getChannelId(), getChannelCateType(), lastSuccessfulFeedDate)) {
				if (orderDetails.getOrderStatus() == OrderTracking.TYPE_DESPATCHED) {
					orders.add(orderDetails);
				}
			}
			if (orders.size() == 0) {
				return;
			}
			AmazonFeedOrderDocument document = new AmazonFeedOrderDocument(this);
			document.initialiseDocument(this);
			Element envelope = (Element) document.writeHeaderToXmlFile();
			document.addNodeToParent(envelope, "MessageType", "OrderFulfillment");
			SimpleDateFormat isoDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			int messageId = 0;
			for (MultiChannelOrderFulfilDetails orderDetails : orders) {
				Element message = document.addNodeToParent(envelope, "Message");
				document.addNodeToParent(message, "MessageID", "" + (++messageId));
				Element fulfilment = document.addNodeToParent(message, "OrderFulfillment");
				document.addNodeToParent(fulfilment, "AmazonOrderID", orderDetails.getChannelOrderId());
				document.addNodeToParent(fulfilment, "FulfillmentDate", isoDate.format(new java.util.Date()));
				Element data = document.addNodeToParent(fulfilment, "FulfillmentData");
				document.addNodeToParent(data, "CarrierName", orderDetails.getCarrier());
				document.addNodeToParent(data, "ShipperTrackingNumber", orderDetails.getTrackingNumber());
			}
			long batchId = AmazonMarketplaceWebService.submitFeed(this, AmazonMarketplaceWebService.FEED_TYPE_FULFILMENT, toXmlString(document.doc));
			for (MultiChannelOrderFulfilDetails orderDetails : orders) {
				pm.getTransactionRef().saveChannelOrderAcklowedgeInfo(orderDetails.getConnectOrderId(), TransactionRef.TRANSACTION_REF_TYPE_DESPATCH_NOTIFIED, "" + batchId);
			}
			pm.commit();
			siteConnect.console("   Fulfilment sent for " + orders.size() + " order" + (orders.size() == 1 ? "" : "s"));
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionManager.writeToErrorLog(e);
		}
	}

	/**
	 * An Amazon listing stays open at zero stock, so nothing more is done when stock runs out.
	 */
	@Override
	public void processZeroStockFeedComplete(PersistenceManager pm, int vendorArticleClsfnId, int vendorArticleId, int channelId) {
	}
}
