/*
 * Connects the multichannel feed framework to a Magento store through an ApiFactory built in the
 * constructor. New listing, revise, relist and image feeds all go through updateProduct, which
 * builds simple or configurable Magento products from feed records, saves them and stamps the
 * pictures and tags sent into ExternalRef; price, stock and delist calls go to the product
 * processor directly. The option records handed to postGetFeedData are kept in a field that
 * updateProduct and performFeedStockUpdate read later, so that call must come before them.
 * preFeedProcessing syncs tax, tags, categories and option attributes before products are sent;
 * downloadOrders imports orders and sendFulfilmentAcknowledge reports shipments and cancellations
 * back.
 */
package co.obvanex.model.utils.multichannel;

import co.channelapi.exceptions.WebserviceLoginFailedException;
import co.channelapi.magento.ApiFactory;
import co.channelapi.magento.ICategory;
import co.channelapi.magento.ILogger;
import co.channelapi.magento.IOrder;
import co.channelapi.magento.IProduct;
import co.channelapi.magento.ITag;
import co.channelapi.magento.dataentity.AddressEntity;
import co.channelapi.magento.dataentity.ConfigurableProduct;
import co.channelapi.magento.dataentity.ProductEntity;
import co.channelapi.magento.dataentity.SalesOrder;
import co.channelapi.magento.dataentity.ProductEntity.TagEntity;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.data.DataRow;
import co.obvanex.model.utils.data.DataTable;
import co.obvanex.model.utils.helpers.NumberHelper;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.model.utils.interfaces.SiteConnectInterface;
import co.obvanex.persistence.Activity;
import co.obvanex.persistence.BlobStorage;
import co.obvanex.persistence.Currency;
import co.obvanex.persistence.ExternalRef;
import co.obvanex.persistence.ListClassClsfn;
import co.obvanex.persistence.OrderTracking;
import co.obvanex.persistence.PaymentType;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.SystemOption;
import co.obvanex.persistence.TransactionPayment;
import co.obvanex.persistence.VendorArticle;
import co.obvanex.persistence.VendorArticleChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.naming.NamingException;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.xml.rpc.ServiceException;

/**
 * <h1>MagentoFeed</h1>
 * The MagentoFeed program implements an application that
 * communicates with Magento
 */
public class MagentoFeed extends MultiChannelFeedAdapter {

	/**
	 * Supplies the order, product, category, tag and tax processors; created once in the
	 * constructor, and connect is called on it again by PreFeedOperation and afterFeedOperation.
	 */
	ApiFactory apiFactory;
	/**
	 * Passed to listAllCategoryIds whenever the categories Magento holds are compared with the
	 * local ones.
	 */
	String websiteCode;
	/**
	 * Magento category that first-level categories are created and moved under when syncCategory
	 * gets no parent id.
	 */
	int magentoRootCateogryId;

	/**
	 * The Magento order statuses this feed sets.
	 */
	static final String MAGENTO_STATUS_PROCESSING = "processing";
	static final String MAGENTO_STATUS_CANCELED = "canceled";

	/**
	 * Routes log calls from the Magento API to this application's audit and error logs; logMessage
	 * also writes through the same instance.
	 */
	class Logger implements ILogger {

		@Override
		public void log(String message, Date date) {
			ExceptionManager.writeToAuditLog("Magento " + sdf.format(date) + ": " + message, true);
		}

		@Override
		public void log(Exception e) {
			ExceptionManager.writeToErrorLog(e);
		}
	}

	/**
	 * When true, getMagentoPrice adds the article's VAT before a price is sent.
	 */
	boolean isNettPriceMode;
	/**
	 * When true, PreFeedOperation sets Magento's shipping VAT code from the channel's root
	 * article.
	 */
	boolean isSyncDeleiverTax;

	/**
	 * Option records of the last getFeedData call, kept for the configurable products built from
	 * the product records of that call.
	 */
	ArrayList<MultiChannelFeedRecord> multiChannelFeedRecordOptions = new ArrayList<MultiChannelFeedRecord>();

	/**
	 * Sets the channel identity values, keeps the site settings and builds the ApiFactory; the
	 * logger has to be assigned before the factory is built because it is handed to it.
	 */
	public MagentoFeed(String magentoVersionName, String websiteUrl,
			String websiteCode, int magentoRootCateogryId,
			String webserviceUserName, String webservicePassword, String dbIp,
			String dbName, String dbUserName, String dbPassword,
			boolean useLogger, boolean isNettPriceMode, boolean isSyncDeleiverTax)
			throws RemoteException, ServiceException, SQLException,
			ClassNotFoundException, WebserviceLoginFailedException,
			NamingException {
		super();
		this.setChannelCateType("Magento");
		this.setChannelCode("MAG");
		this.setChannelFulfilType(6000);
		this.setChannelRegionType(6520);
		this.setChannelTypePrivate(false);
		this.websiteCode = websiteCode;
		this.magentoRootCateogryId = magentoRootCateogryId;
		this.isNettPriceMode = isNettPriceMode;
		this.isSyncDeleiverTax = isSyncDeleiverTax;
		if (useLogger) {
			logger = new Logger();
		}
		// With useLogger false the logger is still null here, so the factory is given no logger.
		apiFactory = new ApiFactory(magentoVersionName, websiteUrl, webserviceUserName, webservicePassword,
				dbIp, dbName, dbUserName, dbPassword, logger);
	}

	/**
	 * Same text as getMagentoSKU: code:vendorArticleId.
	 */
	@Override
	public String getSKUColumns() {
		return MultiChannelFeedRecord.getAmazonSKUColumns();
	}

	/**
	 * Null unless useLogger was true; logMessage checks for null before each use.
	 */
	ILogger logger;

	/**
	 * Orders updated in the last DownloadMagentoOrdersForThePastNumberOfDays days (ic.ini), or
	 * since 20 minutes before the last successful feed when that is not set. New orders are
	 * imported; an imported order that is now paid has its payment recorded.
	 */
	@Override
	public void downloadOrders(PersistenceManager pm, int channelId, int siteId) {
		logMessage("Getting orders from Magento");
		try {
			// Start of the window: with 3 days set it is three days before now; otherwise, with a
			// last successful feed at 10:00, it is 9:40, giving 20 minutes of overlap; with
			// neither, it stays at now.
			Calendar from = Calendar.getInstance();
			int days = getDownloadFromNumberOfDays();
			if (days > 0) {
				from.add(Calendar.DATE, -days);
			} else if (getLastSuccessfulFeedDate() != null) {
				from.setTimeInMillis(getLastSuccessfulFeedDate().getTime());
				from.add(Calendar.MINUTE, -20);
			}
			ArrayList<SalesOrder> orders = apiFactory.getOrderProcessor().listOrders(from.getTime());
			int imported = 0;
			// Each order has its own try, so one order that fails is logged and the rest are still
			// processed.
			for (SalesOrder order : orders) {
				try {
					String magentoOrderId = order.getIncrementId();
					// Orders Magento reports as canceled are skipped whether or not they were
					// imported before.
					if (order.getStatus().equals(MAGENTO_STATUS_CANCELED)) {
						continue;
					}
					int transactionId = Activity.getTransactionId(pm, magentoOrderId, getChannelCodeIdentifier());
					// A positive transaction id is taken as the order being imported already, so
					// it is never submitted a second time.
					if (transactionId > 0) {
						// An imported order is only touched again once Magento reports it paid.
						if (order.getTotalPaid() > 0 && !pm.getTransactionPayment().isPaymentExists(transactionId)) {
							markAsPaidAndSetStatus(pm, order, magentoOrderId, transactionId);
						}
						continue;
					}
					// Customer and address values are stored as quoted, escaped SQL literals; null
					// parts become empty text, and trim removes the space left when a first or
					// last name is missing.
					Hashtable<String, Object> customerValues = new Hashtable<String, Object>();
					AddressEntity billing = order.getBillingAddress();
					customerValues.put("name", "'" + StringHelper.getSqlCompatibleString((nvl(billing.getFirstname()) + " " + nvl(billing.getLastname())).trim()) + "'");
					customerValues.put("email_address", "'" + StringHelper.getSqlCompatibleString(nvl(order.getCustomerEmail())) + "'");
					ArrayList<Hashtable<String, Object>> productValues = new ArrayList<Hashtable<String, Object>>();
					// Each Magento order line becomes one product row: SKU, Magento item id,
					// quantity ordered, unit price and row total.
					for (SalesOrder.Item item : order.getItems()) {
						Hashtable<String, Object> productRow = new Hashtable<String, Object>();
						productRow.put("SellerSKU", item.getSku());
						productRow.put("OrderItemId", item.getItemId());
						productRow.put("Quantity", item.getQtyOrdered());
						productRow.put("UnitPrice", item.getPrice());
						productRow.put("QtyPrice", item.getRowTotal());
						productValues.add(productRow);
					}
					// Currency id 1 is kept when the order is in the default currency, compared
					// without regard to case; otherwise the id is looked up by the order's
					// currency code.
					int paymentCurrencyId = 1;
					if (!Currency.getDefaultCurrencyAbbreviation(pm.getConnection()).equalsIgnoreCase(order.getCurrencyCode())) {
						paymentCurrencyId = Currency.getCurrencyId(pm.getConnection(), order.getCurrencyCode());
					}
					// The shipping address may be absent, in which case null is passed; the total
					// paid goes in as the order amount and the shipping amount is narrowed to
					// float.
					int newTransactionId = submitOrder(pm, magentoOrderId, siteId, 0, order.getCustomerEmail(), order.getTotalPaid(), customerValues,
							getAddressValue(billing), order.getShippingAddress() == null ? null : getAddressValue(order.getShippingAddress()),
							productValues, false, PaymentType.PAYMENT_TYPE_CHARGE, (float) order.getShippingAmount(), null, order.getDiscountAmount(), paymentCurrencyId);
					// Only a positive new id counts as imported; that order then gets its payment
					// recorded and is moved to processing in Magento.
					if (newTransactionId > 0) {
						imported++;
						markAsPaidAndSetStatus(pm, order, magentoOrderId, newTransactionId);
					}
				} catch (Exception e) {
					handleException(e, "Order " + order.getIncrementId() + " could not be imported");
				}
			}
			// The count covers new imports only, not earlier orders that just had a payment
			// recorded.
			logMessage(imported + " orders synchronised");
		} catch (Exception e) {
			handleException(e, "Magento orders could not be downloaded");
		}
	}

	/**
	 * Turns null into empty text so the concatenations never write the word null into a value.
	 */
	private static String nvl(String value) {
		return value == null ? "" : value;
	}

	/**
	 * System option values can come back as null or as the text null; both mean no comment.
	 */
	private static String commentOrEmpty(String comment) {
		return comment == null || comment.equals("null") ? "" : comment;
	}

	private Hashtable<String, Object> getAddressValue(AddressEntity address) {
		Hashtable<String, Object> addressValues = new Hashtable<String, Object>();
		addressValues.put("address_line1", "'" + StringHelper.getSqlCompatibleString(nvl(address.getStreet1())) + "'");
		addressValues.put("address_line2", "'" + StringHelper.getSqlCompatibleString(nvl(address.getStreet2())) + "'");
		addressValues.put("address_line3", "'" + StringHelper.getSqlCompatibleString(nvl(address.getCity())) + "'");
		addressValues.put("county", "'" + StringHelper.getSqlCompatibleString(nvl(address.getRegion())) + "'");
		addressValues.put("country", "'" + StringHelper.getSqlCompatibleString(nvl(address.getCountryId())) + "'");
		addressValues.put("post_code", "'" + StringHelper.getSqlCompatibleString(nvl(address.getPostcode())) + "'");
		addressValues.put("contact", "'" + StringHelper.getSqlCompatibleString((nvl(address.getFirstname()) + " " + nvl(address.getLastname())).trim()) + "'");
		addressValues.put("telephone", "'" + StringHelper.getSqlCompatibleString(nvl(address.getTelephone())) + "'");
		return addressValues;
	}

	/**
	 * Records Magento's paid amount on the transaction unless a payment is already there, in the
	 * default currency, and moves the Magento order on to processing with the allocated-order
	 * comment.
	 */
	private void markAsPaidAndSetStatus(PersistenceManager pm,
			SalesOrder order, String magentoOrderId, int newTransactionId) throws Exception, SQLException {
		// The paid and no-payment check is repeated here because the new-order path in
		// downloadOrders calls this method without it.
		if (order.getTotalPaid() > 0 && !pm.getTransactionPayment().isPaymentExists(newTransactionId)) {
			recordPayment(pm, order, newTransactionId);
		}
		// The notify flag for the status change comes from a separate system option.
		String comment = pm.getSystemOption().getValue(SystemOption.MAGENTO_COMMENT_FOR_ALLOCATED_ORDER);
		apiFactory.getOrderProcessor().addComment(magentoOrderId, MAGENTO_STATUS_PROCESSING,
				comment == null || comment.equals("null") ? "" : comment,
				pm.getSystemOption().getValueBoolean(SystemOption.MAGENTO_NOTIFICATION_FOR_ALLOCATED_ORDER));
	}

	/**
	 * Divides the paid amount by the exchange rate: 50.00 paid at a rate of 1.25 tenders 40.00;
	 * currency id 1 or a zero rate keep the amount unchanged, which also avoids a division by
	 * zero. The payment is committed at once, so it stands even if the Magento status call that
	 * follows fails.
	 */
	private void recordPayment(PersistenceManager pm, SalesOrder order, int newTransactionId) throws Exception {
		String currencyAbbreviation = order.getCurrencyCode();
		int currencyId = Currency.getCurrencyId(pm.getConnection(), currencyAbbreviation);
		float exchangeRate = pm.getCurrency().getCurrencyExchangeRate(pm.getConnection(), currencyAbbreviation);
		float amountPaid = (float) order.getTotalPaid();
		float amountTendered = NumberHelper.roundFloat(currencyId == 1 || exchangeRate == 0 ? amountPaid : amountPaid / exchangeRate);
		TransactionPayment.add(pm.getConnection(), newTransactionId, PaymentType.PAYMENT_TYPE_CHARGE, amountTendered, 0, 0, 0,
				amountTendered, currencyId, exchangeRate, pm.getTransaction().getVatAmount(newTransactionId), pm.getTillId());
		pm.commit();
	}

	@Override
	public String getChannelCodeIdentifier() {
		// Used with the Magento increment id to find orders that were imported before.
		return "MAGENTO";
	}

	/**
	 * Each record's product is deleted from Magento and its pictures and tags forgotten here.
	 */
	@Override
	public void performFeedDelist(PersistenceManager pm,
			ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords,
			boolean stampResults) throws Exception {
		IProduct productProcessor = apiFactory.getProductProcessor();
		for (MultiChannelFeedRecord record : multiChannelFeedRecords) {
			try {
				productProcessor.deleteProduct(record.getMagentoSKU());
				// Stamps are cleared only after Magento accepted the delete, so a failed delete
				// leaves them in place.
				deleteMagentoStampInExternalRef(pm.getConnection(), record.getVendorArticleId());
				record.setReturnedKeyListingValuesType(new ReturnedKeyListingValuesType(null, VendorArticleChannel.RESPONSE_STATUS_COMPLETE));
				logMessage("   Deleted: " + record.getMagentoSKU());
			} catch (Exception e) {
				handleException(e, "   Delete failed: " + record.getMagentoSKU());
				record.setReturnedKeyListingValuesType(new ReturnedKeyListingValuesType(e.getMessage(), VendorArticleChannel.RESPONSE_STATUS_ERROR));
			}
		}
	}

	@Override
	public ArrayList<MultiChannelFeedRecord> performFeedImageUpdate(
			PersistenceManager pm,
			ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords,
			boolean stampResults) throws Exception {
		// Picture changes are sent as a full product save; null is returned rather than a list of
		// records.
		updateProduct(pm, multiChannelFeedRecords, FEED_TYPE_REQUIRES_IMAGE_UPDATE);
		return null;
	}

	@Override
	public void performFeedNewListing(PersistenceManager pm,
			ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords,
			boolean stampResults) throws Exception {
		updateProduct(pm, multiChannelFeedRecords, FEED_TYPE_REQUIRES_NEW_LISTING);
	}

	/**
	 * Builds the parent entity from the master record, adds each non-null option attribute id
	 * once, then one child per option; the master's SKU is passed for every child so
	 * getProductEntity treats it as an option.
	 */
	private ConfigurableProduct getConfigurableProductNode(
			PersistenceManager pm, MultiChannelFeedRecord record,
			ArrayList<MultiChannelFeedRecord> allOptionsForThisProduct,
			int feedType) throws Exception {
		ConfigurableProduct configurableProduct = new ConfigurableProduct(getProductEntity(pm, record.getMagentoSKU(), record, feedType));
		for (Integer attributeId : ExternalRef.getMagentoAttributeIdForProductWithOptions(pm, record.getVendorArticleId())) {
			if (attributeId != null && !configurableProduct.getAttributeIds().contains(attributeId)) {
				configurableProduct.addAttributeId(attributeId);
			}
		}
		for (MultiChannelFeedRecord option : allOptionsForThisProduct) {
			ProductEntity child = getProductEntity(pm, record.getMagentoSKU(), option, feedType);
			HashMap<String, String> optionValues = new HashMap<String, String>();
			// getOptionPath fills the map, whose entries are then copied onto the child as
			// attribute code and value.
			ExternalRef.getOptionPath(pm, option.getVendorArticleId(), optionValues, new ArrayList<Integer>());
			for (Map.Entry<String, String> optionValue : optionValues.entrySet()) {
				child.setAttribute(optionValue.getKey(), optionValue.getValue());
			}
			configurableProduct.addChild(child);
		}
		return configurableProduct;
	}

	/**
	 * Builds one Magento product from a feed record. Quantity is available less override and never
	 * below zero: 5 available with override 7 gives 0.
	 */
	private ProductEntity getProductEntity(PersistenceManager pm,
			String masterProductSku, MultiChannelFeedRecord record, int feedType)
			throws Exception, SQLException, IOException
        {
		Connection conn = pm.getConnection();
		int vendorArticleId = record.getVendorArticleId();
		// A record whose SKU differs from the master SKU is an option of a configurable product.
		boolean isOption = !masterProductSku.equals(record.getMagentoSKU());
		ProductEntity product = new ProductEntity(record.getMagentoSKU());
		product.setName(record.getShortDescription());
		String fullText = BlobStorage.getFullText(pm, record.getFullTextBlobStorageId());
		product.setDescription(fullText == null || fullText.equals("") ? record.getShortDescription()
				: (fullText.contains("<IR:TAB:") ? fullText.substring(0, fullText.indexOf("<IR:TAB:")) : fullText));
		product.setPrice(getMagentoPrice(conn, vendorArticleId, record.getPrice()));
		product.setWeight(record.getWeight());
		// Tax class is the article's VAT code description.
		product.setTaxClass(pm.getVendorArticle().getVatCodeDescription(vendorArticleId));
		product.setQty(Math.max(record.getQuantityAvailable() - record.getOverrideQuantity(), 0));
		// Options are only reached through their configurable product, so they carry no
		// categories or tags of their own.
		if (!isOption) {
			// getParentCategories keeps only digit strings, so parseInt does not fail on these
			// ids.
			for (String categoryId : getParentCategories(pm, record)) {
				product.addCategoryId(Integer.parseInt(categoryId));
			}
			// Tags are sent only from the tag sets the Magento SyncTagSets option names.
			String tagSets = getTagSetsToSync(pm);
			// An empty tag set list adds no tags, but the removals below still run.
			if (!tagSets.equals("")) {
				for (Map.Entry<String, Integer> tag : ExternalRef.getTagsToAddForMagento(conn, vendorArticleId, tagSets).entrySet()) {
					product.addMagentoTagToAdd(tag.getKey(), tag.getValue());
				}
			}
			for (String tagId : ExternalRef.getTagsToRemoveForMagento(conn, vendorArticleId)) {
				product.addMagentoTagToRemove(Integer.parseInt(tagId));
			}
		}
		// Pictures Magento already has are kept by file name; new ones are given by URL when
		// self hosted and uploaded otherwise; pictures no longer on the article are removed.
		boolean isUseSelfHosted = pm.getSystemOption().getValueBoolean(SystemOption.CHANNEL_USE_SELF_HOSTED_IMAGE_URLS);
		// Main picture first, then the additional ones; index 0 is flagged as main, so when there
		// is no main picture the first additional one becomes main.
		ArrayList<Integer> blobStorageIds = new ArrayList<Integer>();
		if (record.getPictureBlobStorageId() > 0) {
			blobStorageIds.add(record.getPictureBlobStorageId());
		}
		if (record.getAdditionalPictureBlobStorageIds() != null) {
			blobStorageIds.addAll(record.getAdditionalPictureBlobStorageIds());
		}
		for (int i = 0; i < blobStorageIds.size(); i++) {
			int blobStorageId = blobStorageIds.get(i);
			boolean isMain = i == 0;
			String fileName = ExternalRef.getMagentoImageFileName(pm, vendorArticleId, blobStorageId);
			// A stored file name means Magento already holds this picture, so it is sent by name
			// with no bytes.
			if (fileName != null) {
				product.setImageToAdd(fileName, record.getShortDescription(), null, isMain, blobStorageId);
			} else if (isUseSelfHosted) {
				// The second item of the pair is passed as the picture's location.
				Pair pair = getImageBasePathAndURL(pm, blobStorageId, true);
				product.addImage(null, "" + pair.get(1), record.getShortDescription(), isMain, blobStorageId);
			} else {
				Blob blob = BlobStorage.getBlob(conn, blobStorageId);
				if (blob != null) {
					// JDBC Blob positions start at 1, so the whole picture is read from there; a
					// missing blob skips the picture.
					product.setImageToAdd(null, record.getShortDescription(), blob.getBytes(1, (int) blob.length()), isMain, blobStorageId);
				}
			}
		}
		for (String fileName : ExternalRef.getMagentoImageFileNameToRemove(pm, vendorArticleId, blobStorageIds)) {
			product.addImageToRemove(fileName);
		}
		return product;
	}

	/**
	 * Magento's catalogue prices include VAT. In nett price mode the article's VAT rate is added:
	 * a nett 10.00 at 20% is sent as 12.00.
	 */
	private double getMagentoPrice(Connection conn, int vendorArticleId, double price) {
		if (!isNettPriceMode) {
			return price;
		}
		Pair priceAndVat = VendorArticle.getSalePriceAndVat(conn, vendorArticleId, true);
		float salePrice = (Float) priceAndVat.get(0);
		float vat = (Float) priceAndVat.get(1);
		// A zero sale price would leave the rate undefined, so the price is sent unchanged.
		if (salePrice == 0) {
			return price;
		}
		// vat / salePrice turns the stored VAT into a rate: sale 10.00 with VAT 2.00 gives 0.2;
		// the float result is rounded half up to two decimals.
		return new BigDecimal(price * (1 + vat / salePrice)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	/**
	 * The Magento category ids of every category the article sits in on this channel.
	 */
	private ArrayList<String> getParentCategories(PersistenceManager pm,
			MultiChannelFeedRecord record) throws Exception {
		ArrayList<String> categoryIds = new ArrayList<String>();
		DataTable parents = VendorArticleChannel.getAllParentCategoryChannelSkus(pm, record.getVendorArticleId(), getChannelId());
		for (DataRow row : parents) {
			String categoryId = row.getItemAsString(0);
			// Ids that are null, not all digits or repeated are dropped, so callers can parse each
			// one as an integer.
			if (categoryId != null && categoryId.matches("\\d+") && !categoryIds.contains(categoryId)) {
				categoryIds.add(categoryId);
			}
		}
		return categoryIds;
	}

	/**
	 * Magento prices are set product by product; a product Magento does not have gets an error.
	 */
	@Override
	public ArrayList<MultiChannelFeedRecord> performFeedPriceUpdate(
			PersistenceManager pm,
			ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords,
			boolean stampResults) throws Exception {
		for (MultiChannelFeedRecord record : multiChannelFeedRecords) {
			// Each record is sent on its own, so a failure marks only that record as an error and
			// the loop goes on.
			try {
				int productId = apiFactory.getProductProcessor().updatePrice(record.getMagentoSKU(),
						getMagentoPrice(pm.getConnection(), record.getVendorArticleId(), record.getPrice()));
				// A successful price update is reported like a listing, with the returned product
				// id and the long expiry.
				setListedResult(record, productId);
			} catch (Exception e) {
				handleException(e, "   Price update failed: " + record.getMagentoSKU());
				record.setReturnedKeyListingValuesType(new ReturnedKeyListingValuesType(e.getMessage(), VendorArticleChannel.RESPONSE_STATUS_ERROR));
			}
		}
		return null;
	}

	@Override
	public void performFeedRelisting(PersistenceManager pm,
			ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords,
			boolean stampResults) throws Exception {
		updateProduct(pm, multiChannelFeedRecords, FEED_TYPE_REQUIRES_RELIST);
	}

	@Override
	public void performFeedRevise(PersistenceManager pm,
			ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords,
			boolean stampResults) throws Exception {
		updateProduct(pm, multiChannelFeedRecords, FEED_TYPE_REQUIRES_REVISE);
	}

	/**
	 * The Magento product id is stored as both the channel SKU and the batch item id. A Magento
	 * listing does not end: like Amazon's it expires a hundred years on, so its changes are revised.
	 */
	private void setListedResult(MultiChannelFeedRecord record, int productId) {
		Calendar expires = Calendar.getInstance();
		// 365 * 100 = 36500 days from now; leap days leave this a few weeks short of a calendar
		// century.
		expires.add(Calendar.DATE, 365 * 100);
		record.setReturnedKeyListingValuesType(new ReturnedKeyListingValuesType(true, true, "" + productId, "" + productId,
				expires.getTime(), new BigDecimal(0), null, VendorArticleChannel.RESPONSE_STATUS_COMPLETE));
	}

	/**
	 * A product with options is sent as a configurable product with its options as children;
	 * any other as a simple product. The pictures and tags Magento now holds are stamped here.
	 */
	private void updateProduct(PersistenceManager pm,
			ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords,
			int feedType) throws Exception {
		IProduct productProcessor = apiFactory.getProductProcessor();
		for (MultiChannelFeedRecord record : multiChannelFeedRecords) {
			try {
				ArrayList<MultiChannelFeedRecord> options = new ArrayList<MultiChannelFeedRecord>();
				// Options are the kept option records whose master is this record and which are
				// not the record itself; with no option records kept from postGetFeedData every
				// product is sent as simple.
				for (MultiChannelFeedRecord option : multiChannelFeedRecordOptions) {
					if (option.getMasterVendorArticleId() == record.getVendorArticleId() && option.getVendorArticleId() != record.getVendorArticleId()) {
						options.add(option);
					}
				}
				int productId;
				if (options.size() > 0) {
					ConfigurableProduct configurableProduct = getConfigurableProductNode(pm, record, options, feedType);
					productId = productProcessor.saveConfigurableProduct(configurableProduct);
					updateMagentoStampInExternalRef(pm.getConnection(), configurableProduct.getProduct(), record.getVendorArticleId());
					// Children were added in the same order as the options, and the stamps rely on
					// getChildren keeping that order so child i matches option i.
					for (int i = 0; i < options.size(); i++) {
						updateMagentoStampInExternalRef(pm.getConnection(), configurableProduct.getChildren().get(i), options.get(i).getVendorArticleId());
					}
				} else {
					ProductEntity product = getProductEntity(pm, record.getMagentoSKU(), record, feedType);
					productId = productProcessor.saveProduct(product);
					updateMagentoStampInExternalRef(pm.getConnection(), product, record.getVendorArticleId());
				}
				// Committed only after Magento saved the product and the stamps were written; on
				// failure this record's stamps are rolled back and the loop goes on.
				pm.commit();
				setListedResult(record, productId);
				logMessage("   Sent: " + record.getMagentoSKU() + " (Magento product " + productId + ")" + (options.size() > 0 ? " with " + options.size() + " options" : ""));
			} catch (Exception e) {
				try {
					// A failure in the rollback is ignored so the original error is still logged
					// and recorded.
					pm.rollback();
				} catch (Exception e1) {}
				handleException(e, "   Send failed: " + record.getMagentoSKU());
				record.setReturnedKeyListingValuesType(new ReturnedKeyListingValuesType(e.getMessage(), VendorArticleChannel.RESPONSE_STATUS_ERROR));
			}
		}
	}

	/**
	 * Stock is the quantity at the channel's site less the override, for each product and its
	 * options. A product Magento does not have is returned so it is listed.
	 */
	@Override
	public ArrayList<MultiChannelFeedRecord> performFeedStockUpdate(
			PersistenceManager pm,
			ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords,
			boolean stampResults) throws Exception {
		ArrayList<MultiChannelFeedRecord> requireList = new ArrayList<MultiChannelFeedRecord>();
		IProduct productProcessor = apiFactory.getProductProcessor();
		for (MultiChannelFeedRecord record : multiChannelFeedRecords) {
			try {
				// 12 in stock with override 3 sends 9; an override above stock sends 0; the int
				// cast drops any fraction.
				int quantity = Math.max((int) getInStockQuantity(pm, record.getVendorArticleId()) - record.getOverrideQuantity(), 0);
				int productId = productProcessor.updateStock(record.getMagentoSKU(), quantity);
				// Option stock goes through the same try, so one failing option sends the whole
				// master record to be listed and skips its listed result.
				for (MultiChannelFeedRecord option : multiChannelFeedRecordOptions) {
					if (option.getMasterVendorArticleId() == record.getVendorArticleId() && option.getVendorArticleId() != record.getVendorArticleId()) {
						productProcessor.updateStock(option.getMagentoSKU(),
								Math.max((int) getInStockQuantity(pm, option.getVendorArticleId()) - option.getOverrideQuantity(), 0));
					}
				}
				setListedResult(record, productId);
				logMessage("   Set: " + record.getMagentoSKU() + " to " + quantity + " in stock");
			} catch (Exception e) {
				handleException(e, "   Stock update failed: " + record.getMagentoSKU() + ", it will be listed");
				// The failed record's feed data is fetched again and returned for listing; a null
				// result adds nothing.
				ArrayList<MultiChannelFeedRecord> toList = getFeedDataForSingleProduct(pm, record.getVendorArticleClsfnId());
				if (toList != null) {
					requireList.addAll(toList);
				}
			}
		}
		return requireList;
	}

	/**
	 * Runs the Magento set-up for the channel's root article before any product is sent, and
	 * creates the Magento attributes and options for option headers and options that have none.
	 */
	@Override
	public void preFeedProcessing(PersistenceManager pm) throws Exception {
		// Each option header becomes a Magento attribute coded c plus the header id, for example
		// c42, labelled from column 1; its id is stamped only when column 2 held no reference yet.
		// Each option then becomes an attribute option labelled from its column 2 and stamped, and
		// all of it is committed together at the end.
		PreFeedOperation(pm, getRootVendorArticleId());
		IProduct productProcessor = apiFactory.getProductProcessor();
		Connection conn = pm.getConnection();
		for (DataRow optionHdr : ExternalRef.getOptionHdrForMagento(pm, getChannelId())) {
			int optionHdrId = optionHdr.getItemAsInteger(0);
			String attributeRef = optionHdr.getItemAsString(2);
			int attributeId = productProcessor.createAttribute("c" + optionHdrId, optionHdr.getItemAsString(1));
			if (attributeRef == null) {
				ExternalRef.addExternalRecord(conn, optionHdrId, "" + attributeId, ExternalRef.MAGENTO_OPTION_HDR_ID);
			}
			for (DataRow option : ExternalRef.getOptionForMagento(pm, optionHdrId)) {
				int optionValueId = productProcessor.addAttributeOption(attributeId, option.getItemAsString(2));
				ExternalRef.addExternalRecord(conn, option.getItemAsInteger(0), "" + optionValueId, ExternalRef.MAGENTO_OPTION_ID);
			}
		}
		pm.commit();
	}

	/**
	 * A Magento product stays at zero stock out of stock, so nothing more is done when stock runs
	 * out.
	 */
	@Override
	public void processZeroStockFeedComplete(PersistenceManager pm,
			int vendorArticleClsfnId, int vendorArticleId, int channelId) {
	}

	/**
	 * Keeps the option records for updateProduct and performFeedStockUpdate.
	 */
	@Override
	public void postGetFeedData(PersistenceManager pm, int rootVendorArticleId,
			int feedTypeId, int dataTypeId, int groupId,
			ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords,
			ArrayList<MultiChannelFeedRecord> multiChannelFeedRecordOptions) {
		// The kept list is replaced, not merged, on each call.
		this.multiChannelFeedRecordOptions = multiChannelFeedRecordOptions;
	}

	public void PreFeedOperation(PersistenceManager pm, int rootVendorArticleId)
			throws Exception {
		// Connects first because every step below calls Magento.
		apiFactory.connect();
		if (isSyncDeleiverTax) {
			// The channel's root article carries the VAT code its delivery is charged at.
			apiFactory.getTaxProcessor().setShippingVatCode(pm.getVendorArticle().getVatCodeDescription(rootVendorArticleId));
		}
		// Tags renamed here since the last feed are renamed in Magento.
		ITag tagProcessor = apiFactory.getTagProcessor();
		for (DataRow tag : ExternalRef.getChangedTagNames(pm, getChannelId())) {
			// Column 0 is the Magento tag id and column 1 the new name.
			tagProcessor.updateTag(Integer.parseInt(tag.getItemAsString(0)), tag.getItemAsString(1));
		}
		// Categories removed here are deleted from Magento, categories Magento lost are sent
		// again, and the tree under the root is created or updated.
		ICategory categoryProcessor = apiFactory.getCategoryProcessor();
		ArrayList<Integer> removedCategories = VendorArticleChannel.getRemovedCategoryChannelSkus(pm, getChannelId());
		ArrayList<Integer> existingCategories = categoryProcessor.listAllCategoryIds(websiteCode);
		// Only ids Magento still lists are deleted, so a category already gone there raises no
		// error; every removed id is then cleared locally either way.
		for (Integer categoryId : removedCategories) {
			if (existingCategories.contains(categoryId)) {
				categoryProcessor.deleteCategory(categoryId);
			}
		}
		VendorArticleChannel.removeCategoryChannelSku(pm, removedCategories, getChannelId());
		// The removals are committed before crossReferenceCategories and the tree sync run.
		pm.commit();
		crossReferenceCategories(pm);
		// The walk starts at the tree root's children with no parent id, so the first level goes
		// under magentoRootCateogryId.
		syncCategoryByTree(pm, VendorArticleChannel.getCategoryTreeStructure(pm, rootVendorArticleId, getChannelId()), null);
		pm.commit();
	}

	/**
	 * Depth first: each child is synced through a one-row table, and the channel SKU read back
	 * from that row, which is the new id when syncCategory just created the category, becomes the
	 * parent id of the child's own children.
	 */
	private void syncCategoryByTree(PersistenceManager pm,
			DefaultMutableTreeNode treeNode, Integer parentMagentoId)
			throws Exception {
		for (int i = 0; i < treeNode.getChildCount(); i++) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) treeNode.getChildAt(i);
			@SuppressWarnings("unchecked")
			HashMap<String, String> category = (HashMap<String, String>) child.getUserObject();
			DataTable tbl = new DataTable(new String[] { "VENDOR_ARTICLE_ID2", "CHANNEL_SKU", "SHORT_DESCRIPTION" });
			DataRow row = tbl.createRow();
			row.setItem(0, category.get("vendor_article_id"));
			row.setItem(1, category.get(VendorArticleChannel.CHANNEL_SKU));
			row.setItem(2, category.get("short_description"));
			syncCategory(pm, tbl, parentMagentoId);
			syncCategoryByTree(pm, child, Integer.valueOf(row.getItemAsString(1)));
		}
	}

	/**
	 * Each row (vendor_article_id2, channel_sku, short_description) is a category under
	 * parentMagentoId, or under the root category when that is null. One with no channel SKU is
	 * created in Magento and stamped, and the new id is written back into the row; one changed
	 * since the last feed is renamed and moved.
	 */
	private void syncCategory(PersistenceManager pm, DataTable tbl,
			Integer parentMagentoId) throws Exception {
		ICategory categoryProcessor = apiFactory.getCategoryProcessor();
		int parentId = parentMagentoId == null ? magentoRootCateogryId : parentMagentoId;
		for (DataRow row : tbl) {
			int vendorArticleId = Integer.parseInt(row.getItemAsString(0));
			String channelSku = row.getItemAsString(1);
			String name = row.getItemAsString(2);
			// A blank or missing channel SKU means the category has never been sent to Magento.
			if (channelSku == null || channelSku.trim().equals("")) {
				int categoryId = categoryProcessor.createCategory(parentId, name);
				VendorArticleChannel.stampCategoryChannelSku(pm, vendorArticleId, getChannelId(), categoryId);
				// Writing the id back into the row lets syncCategoryByTree use it as the parent of
				// this category's children.
				row.setItem(1, "" + categoryId);
				logMessage("   Category created: " + name + " (" + categoryId + ")");
			} else if (VendorArticleChannel.isCategoryChanged(pm.getConnection(), getChannelId(), vendorArticleId)) {
				categoryProcessor.updateCategory(Integer.parseInt(channelSku.trim()), parentId, name);
				logMessage("   Category updated: " + name + " (" + channelSku + ")");
			}
		}
	}

	/**
	 * Reconnects, then syncs the linked-products list domain only.
	 */
	public void afterFeedOperation(PersistenceManager pm, int rootVendorArticleId) throws Exception {
		apiFactory.connect();
		setLinkedProduct(pm, apiFactory.getProductProcessor(), ListClassClsfn.LIST_TYPE_LINKED_PRODUCTS_DOMAIN_ID);
	}

	/**
	 * Links each listed product to the listed members of its linked-products lists, stamping each
	 * link, and removes the links whose list entries have gone.
	 */
	private void setLinkedProduct(PersistenceManager pm,
			IProduct productProcessor, int listClassClsfnDomainId) throws Exception {
		// The up-sell and cross-sell domain ids pick those link types; any other domain id gives
		// related links.
		String linkType = listClassClsfnDomainId == ListClassClsfn.LIST_TYPE_PRODUCT_UP_SALE_MAGENTO ? "up_sell"
				: listClassClsfnDomainId == ListClassClsfn.LIST_TYPE_PRODUCT_CROSS_SALE_MAGENTO ? "cross_sell" : "related";
		Connection conn = pm.getConnection();
		DataTable linkedProductSetting = ListClassClsfn.getChannelLinkedProduct(conn, getChannelId(), listClassClsfnDomainId);
		// Keeps each product SKU handled once; all rows for it are gathered by
		// getLinkedProductDetails in one pass.
		ArrayList<String> done = new ArrayList<String>();
		for (DataRow setting : linkedProductSetting) {
			String masterProductSku = setting.getItemAsString(1);
			if (done.contains(masterProductSku)) {
				continue;
			}
			done.add(masterProductSku);
			for (DataRow link : getLinkedProductDetails(linkedProductSetting, masterProductSku)) {
				// Product SKUs in these rows hold Magento product ids as text and are parsed after
				// trimming.
				int productId = Integer.parseInt(masterProductSku.trim());
				int linkedProductId = Integer.parseInt(link.getItemAsString(2).trim());
				try {
					productProcessor.assignLink(linkType, productId, linkedProductId);
					ExternalRef.addExternalRecord(pm, link.getItemAsInteger(0), ExternalRef.MAGENTO_LINKED_PRODUCT_LIST_CLASS_CLSFN_ID,
							productId, linkedProductId, listClassClsfnDomainId);
				} catch (Exception e) {
					handleException(e, "   Link " + productId + " -> " + linkedProductId + " failed");
				}
			}
		}
		for (DataRow removed : ExternalRef.getMagentoDeletedLinkedProduct(conn, listClassClsfnDomainId)) {
			try {
				productProcessor.removeLink(linkType, removed.getItemAsInteger(0), removed.getItemAsInteger(1));
			} catch (Exception e) {
				handleException(e, "   Link removal failed");
			}
			// The stamp row named in column 2 is deleted even when the Magento removal failed, so
			// the link is not removed again.
			ExternalRef.deleteExternalRefRow(conn, removed.getItemAsInteger(2));
		}
		pm.commit();
	}

	/**
	 * The rows of the linked-product table (list_class_clsfn_id, product_sku, linked_product_sku,
	 * direction) whose product SKU is the given one.
	 */
	private ArrayList<DataRow> getLinkedProductDetails(
			DataTable linkedProductSetting, String masterProductSku) {
		ArrayList<DataRow> rows = new ArrayList<DataRow>();
		for (DataRow row : linkedProductSetting) {
			if (masterProductSku.equals(row.getItemAsString(1))) {
				rows.add(row);
			}
		}
		return rows;
	}

	/**
	 * Despatched orders (100150) are shipped in Magento with their carrier and tracking number and
	 * the despatched comment; cancelled ones (100160) are cancelled with the cancelled comment.
	 * Each is then recorded as acknowledged.
	 */
	@Override
	public void sendFulfilmentAcknowledge(PersistenceManager pm,
			Timestamp lastSuccessfulFeedDate) {
		// Without a previous successful feed there is no start time, so nothing is sent.
		if (lastSuccessfulFeedDate == null) {
			return;
		}
		try {
			IOrder orderProcessor = apiFactory.getOrderProcessor();
			for (MultiChannelOrderFulfilDetails orderDetails : pm.getTransaction().getMultichannelOrdersToDespatch(getChannelId(), getChannelCateType(), lastSuccessfulFeedDate)) {
				try {
					if (orderDetails.getOrderStatus() == OrderTracking.TYPE_DESPATCHED) {
						orderProcessor.createShipment(orderDetails.getChannelOrderId(), orderDetails.getCarrier(), orderDetails.getTrackingNumber(),
								commentOrEmpty(pm.getSystemOption().getValue(SystemOption.MAGENTO_COMMENT_FOR_DESPATCHED_ORDER)));
					} else if (orderDetails.getOrderStatus() == OrderTracking.TYPE_CANCELLED) {
						orderProcessor.addComment(orderDetails.getChannelOrderId(), MAGENTO_STATUS_CANCELED,
								commentOrEmpty(pm.getSystemOption().getValue(SystemOption.MAGENTO_COMMENT_FOR_CANCELLED_ORDER)), true);
					} else {
						// Any other status is skipped and not marked as acknowledged.
						continue;
					}
					// 7870 is saved as the acknowledgement value; the save and commit are per
					// order, so an order that fails stays unacknowledged.
					pm.getTransactionRef().saveChannelOrderAcklowedgeInfo(orderDetails.getConnectOrderId(), 7870, null);
					pm.commit();
				} catch (Exception e) {
					handleException(e, "   Order " + orderDetails.getChannelOrderId() + " could not be updated in Magento");
				}
			}
		} catch (Exception e) {
			handleException(e, "Fulfilment could not be sent to Magento");
		}
	}

	/**
	 * Writes back the result of a save: removed picture file names and removed tag ids lose their
	 * ExternalRef rows, and each picture or tag holding a Magento id afterwards gets a row linking
	 * it to the article; entries without an id are not stamped.
	 */
	private void updateMagentoStampInExternalRef(Connection conn, ProductEntity product,
                int vendorArticleId) throws Exception {
		for (String fileName : product.getImagesToRemove()) {
			ExternalRef.deleteExternalRefRow(conn, vendorArticleId, fileName, ExternalRef.MAGENTO_BLOB_IMAGE_ID_TO_MAGENTO_FILE_NAME);
		}
		for (ProductEntity.Image image : product.getImages()) {
			if (image.getChannelEntityId() != null) {
				ExternalRef.addExternalRecord(conn, vendorArticleId, image.getChannelEntityId(),
						ExternalRef.MAGENTO_BLOB_IMAGE_ID_TO_MAGENTO_FILE_NAME, image.getEntityId());
			}
		}
		for (TagEntity tag : product.getMagentoTagsToAdd()) {
			if (tag.getTagId() != null) {
				ExternalRef.addExternalRecord(conn, vendorArticleId, "" + tag.getTagId(),
						ExternalRef.MAGENTO_TAG_ID_TO_MAGENTO_TAG_NAME, tag.getListClassClsfnId());
			}
		}
		for (Integer tagId : product.getMagentoTagsToRemove()) {
			ExternalRef.deleteExternalRefRow(conn, vendorArticleId, "" + tagId, ExternalRef.MAGENTO_TAG_ID_TO_MAGENTO_TAG_NAME);
		}
	}

	/**
	 * Clears every picture and tag stamp of the article, so a later send finds no stored file
	 * names or tags for it.
	 */
	private void deleteMagentoStampInExternalRef(Connection conn,
			int vendorArticleId) {
		ExternalRef.deleteExternalRefRow(conn, vendorArticleId, ExternalRef.MAGENTO_BLOB_IMAGE_ID_TO_MAGENTO_FILE_NAME);
		ExternalRef.deleteExternalRefRow(conn, vendorArticleId, ExternalRef.MAGENTO_TAG_ID_TO_MAGENTO_TAG_NAME);
	}

	public static String getTagSetsToSync(PersistenceManager pm) {
		// The Magento SyncTagSets option lists tag set names separated by commas; they come back
		// as SQL literals: "Colours, Brands" gives "'Colours','Brands'".
		String tagSets = pm.getSystemOption().getValue(SystemOption.MAGENTO_SYNC_TAG_SETS);
		String tagSetValues = "";
		// A missing option, a stored null or the text null give empty text, which getProductEntity
		// reads as no tag sets.
		if (tagSets == null || tagSets.equals("null")) {
			return tagSetValues;
		}
		for (String tagSet : tagSets.split(",")) {
			// Blank entries are skipped and single quotes are doubled: Kids' Wear becomes 'Kids''
			// Wear'.
			if (!tagSet.trim().equals("")) {
				tagSetValues += (tagSetValues.equals("") ? "" : ",") + "'" + tagSet.trim().replace("'", "''") + "'";
			}
		}
		return tagSetValues;
	}

	/**
	 * Category rows of this channel whose Magento category is gone are dropped, so the tree sync
	 * creates them again.
	 */
	private void crossReferenceCategories(PersistenceManager pm)
			throws Exception {
		ArrayList<Integer> magentoCategoryIds = apiFactory.getCategoryProcessor().listAllCategoryIds(websiteCode);
		ArrayList<Integer> missing = new ArrayList<Integer>();
		for (String channelSku : VendorArticleChannel.getExistingCategories(pm.getConnection(), getChannelId())) {
			// Channel SKUs that are not all digits are left alone; only numeric ids missing from
			// Magento's list are counted.
			if (channelSku != null && channelSku.trim().matches("\\d+") && !magentoCategoryIds.contains(Integer.valueOf(channelSku.trim()))) {
				missing.add(Integer.valueOf(channelSku.trim()));
			}
		}
		if (missing.size() > 0) {
			VendorArticleChannel.removeCategoryChannelSku(pm, missing, getChannelId());
			pm.commit();
			logMessage("   " + missing.size() + " categories missing in Magento will be sent again");
		}
	}

	/**
	 * Writes to the Magento logger and to the site console when each is set; with neither set, the
	 * message is dropped.
	 */
	private void logMessage(String message) {
		if (logger != null) {
			logger.log(message, new Date());
		}
		if (siteConnect != null) {
			siteConnect.console(message);
		}
	}

	/**
	 * Prints the stack trace, writes the error log, then logs the message with the exception text
	 * appended.
	 */
	private void handleException(Exception e, String message) {
		e.printStackTrace();
		ExceptionManager.writeToErrorLog(e);
		logMessage(message + ": " + e.getMessage());
	}

	/**
	 * DownloadMagentoOrdersForThePastNumberOfDays from ic.ini; 0 when missing or not a number.
	 */
	private int getDownloadFromNumberOfDays() {
		File iniFile = new File(SiteConnectInterface.WEB_LOGON_INI_FILE);
		if (!iniFile.exists()) {
			return 0;
		}
		FileInputStream fis = null;
		try {
			Properties icIni = new Properties();
			fis = new FileInputStream(iniFile);
			icIni.load(fis);
			// A missing key defaults to 0; text such as " 3 " is trimmed to 3, and text that will
			// not parse falls to the catch and gives 0.
			return Integer.parseInt(icIni.getProperty(SiteConnectInterface.IC_PROPERTY_MAGENTO_DOWNLOAD_ORDERS_FROM_NUMBER_OF_DAYS, "0").trim());
		} catch (Exception e) {
			return 0;
		} finally {
			try {
				// Any error on close, including for a stream that was never opened, is ignored.
				fis.close();
			} catch (Exception e) {}
		}
	}

}
