/*
 * Links a store's catalogue and orders with a remote marketplace trade service over HTTP, using
 * Basic authentication, tab-delimited text bodies and XML or text replies. UploadFeed drives the
 * flow. It resolves the channel's fulfilment site and imports new orders through downloadOrders.
 * It then polls batch status while any vendor_article_channel row of the channel lacks a batch id,
 * posts a catalogue upload, and polls once more after a pause. Order import lists report ids,
 * downloads each tab-delimited report into the shared orderDetailsMap and dataHeaderOrderMap
 * fields, and saves a transaction for each order not yet linked by an activity record.
 */
package co.obvanex.model.utils.multichannel;

import co.obvanex.model.TransactionManager;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.helpers.HTMLHelper;
import co.obvanex.model.utils.helpers.NumberHelper;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.model.utils.multichannel.play.PlayFeedResultHandler;
import co.obvanex.model.utils.multichannel.play.PlayOrderDetailHandler;
import co.obvanex.model.webservice.Address;
import co.obvanex.model.webservice.AddressType;
import co.obvanex.model.webservice.Customer;
import co.obvanex.model.webservice.Order;
import co.obvanex.model.webservice.Product;
import co.obvanex.model.website.XML.XMLParseHelper;
import co.obvanex.persistence.AbstractPersistenceObject;
import co.obvanex.persistence.Activity;
import co.obvanex.persistence.AddressClsfn;
import co.obvanex.persistence.Article;
import co.obvanex.persistence.ChannelClsfn;
import co.obvanex.persistence.Currency;
import co.obvanex.persistence.OrderTracking;
import co.obvanex.persistence.PaymentType;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.Till;
import co.obvanex.persistence.Transaction;
import co.obvanex.persistence.VendorArticleChannel;
import co.obvanex.persistence.VendorArticleSite;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;


public class PlayDotComFeed extends MultiChannelFeedAdapter {

	/**
	 * Prefix of the file name under which getFeedResultVec saves each raw status reply.
	 */
	public static final String CHANNEL_NAME = "Play";

	/**
	 * UploadFeed posts the catalogue body here and compares the reply with FEED_SUCCSESS.
	 */
	public static final String ADD_MODIFY_DELETE_URL = "https://api.playtrade.com/Inventory.asmx/CatalogUploadAddModifyDelete";

	/**
	 * Polled by getSatus, which getFeedStatus calls.
	 */
	public static final String GET_STATUS_URL = "https://api.playtrade.com/Inventory.asmx/GetStatus";

	public static final String PENDING_UPLOAD_COUNT_URL = "https://api.playtrade.com/Inventory.asmx/PendingUploadsCount";

	/**
	 * getDetailsForBatchFeed passes this to downloadErrorLog to fetch a batch's per-record errors.
	 */
	public static final String DOWNLOAD_ERROR_LOG_URL = "https://api.playtrade.com/Inventory.asmx/DownloadErrorLog";

	public static final String DOWNLOAD_QUICK_FIX_URL = "https://api.playtrade.com/Inventory.asmx/DownloadQuickFix";

	/**
	 * downloadOrders passes this to getOrderReport to list the order reports that can be
	 * downloaded.
	 */
	public static final String GET_REPORT_STATUS_URL = "https://api.playtrade.com/Reports.asmx/GetReportStatus";

	public static final String GENERATE_REPORT_NOW_URL = "https://api.playtrade.com/Reports.asmx/GenerateReportNow";

	/**
	 * downloadOrderToConnect fetches each listed report id from here.
	 */
	public static final String DOWNLOAD_REPORT_URL = "https://api.playtrade.com/Reports.asmx/DownloadReport";

	/**
	 * sentDispatchNotificationToPlay always posts to this endpoint.
	 */
	public static final String DISPATCH_NOTIFICATION_URL = "https://api.playtrade.com/DispatchNotes.asmx/UploadDispatchNotes";

	public static final String UPLOAD_REFUND_URL = "https://api.playtrade.com/Refunds.asmx/UploadRefund";

	/**
	 * The upload reply must equal this text exactly, after the read loops strip every line feed,
	 * for UploadFeed to treat the upload as accepted.
	 */
	public static final String FEED_SUCCSESS = "<Success>SUCCESS</Success>";

	private boolean isInTest = false;

	/**
	 * Fulfilment site of the channel, set by UploadFeed from the channel id or by setSiteId.
	 * addOrderToConnect reads this field for stock lookups, activities and order tracking, not the
	 * siteId parameter of downloadOrders.
	 */
	private int siteId = 0;

	/**
	 * Floor written by parseTextFileElement when the delivered GBP price is blank or zero.
	 */
	static final float MIN_DELIEVERD_PRICE_GBP = 0.98f;

	/**
	 * Floor written for the euro price column when the value is blank or zero, or when the
	 * converted price is not positive.
	 */
	static final float MIN_DELIVERED_PRICE_EURO = 1.59f;

	/**
	 * Column positions of the feed. Of these, parseComboboxElement compares ADD_DELETE with an
	 * element's article element id to switch to the add/delete flag mapping.
	 */
	public static final int PRODUCT_ID = 1;
	public static final int PRODUCT_ID_TYPE = 2;
	public static final int SKU = 3;
	public static final int DESPATCH_TO = 4;
	public static final int DELIVERED_PRICE_GBP = 5;
	public static final int DELIVERED_PRICE_EURO = 6;
	public static final int QUANTITY = 7;
	public static final int ITEM_CONDITION = 8;
	public static final int COMMENT = 9;
	public static final int DESPATCH_FROM = 10;
	public static final int ADD_DELETE = 11;

	
	/**
	 * Orders from the downloaded reports, keyed by order id. downloadOrders resets it on every
	 * call, downloadOrderToConnect fills it, and addOrderToConnect reads it. Only the first row
	 * seen for an order id is kept.
	 */
	HashMap<Long, PlayOrderDetailHandler> orderDetailsMap;
	/**
	 * Column index to header name, taken from the header row of the first report in a run. Once it
	 * is filled, the header rows of later reports are ignored.
	 */
	HashMap<Integer, String> dataHeaderOrderMap;
	
	@Override
	public void preFeedProcessing(PersistenceManager pm) throws Exception {

	}


	@Override
	public String getSKUColumns() {

		return null;
	}

	@Override
	public void performFeedDelist(PersistenceManager pm, ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords, boolean stampResults) throws Exception {

	}

	@Override
	public ArrayList<MultiChannelFeedRecord> performFeedImageUpdate(PersistenceManager pm, ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords, boolean stampResults) throws Exception {
		return null;
	}

	@Override
	public void performFeedNewListing(PersistenceManager pm, ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords, boolean stampResults) throws Exception {

	}

	@Override
	public ArrayList<MultiChannelFeedRecord> performFeedPriceUpdate(PersistenceManager pm, ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords, boolean stampResults) throws Exception {
		return null;
	}

	@Override
	public void performFeedRelisting(PersistenceManager pm, ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords, boolean stampResults) throws Exception {

	}

	@Override
	public void performFeedRevise(PersistenceManager pm, ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords, boolean stampResults) throws Exception {

	}

	@Override
	public ArrayList<MultiChannelFeedRecord> performFeedStockUpdate(PersistenceManager pm, ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords, boolean stampResults) throws Exception {
		return null;
	}

	@Override
	public void processZeroStockFeedComplete(PersistenceManager pm, int vendorArticleClsfnId, int vendorArticleId, int channelId) {

	}

	/**
	 * Returns 0 on every path and rethrows any exception after printing it. The polling loop
	 * allows up to six getFeedStatus calls. With counter at 0 to 5 a poll runs, and the seventh
	 * check, with counter at 6, returns before anything is uploaded. Each poll stamps at most one
	 * batch, so repeated polls may be needed to clear all unstamped rows.
	 */
	public long UploadFeed(String channelName, int c_vendor_article_id, HashMap<String, String> displayCriteriaMap, Vector<VendorArticleChannelAttributesXMLDocElement> elementContentVec, HashMap<String, Vector<VendorArticleChannelAttributesXMLDocElement>> subTypeElementContentMap,
			PersistenceManager pm, String feedType, String channel_id, File file, String feedTypeId) throws Exception {
		try {
			// Stored in the field because addOrderToConnect, reached through downloadOrders below,
			// reads the field for stock and tracking.
			siteId = ChannelClsfn.getFulfiledSiteIdFromChannelId(pm.getConnection(), new Integer(channel_id));			
			// Orders are imported before any batch polling, so new orders are saved even when this
			// run gives up before uploading.
			downloadOrders(pm, getChannelId(), getSiteId());
			int counter = 0;
			// The query behind this check reports false on an SQL error, which also ends the loop.
			while (isAnyFeedDoesNotHaveBatchId(pm, channel_id)) {
				if (counter > 5) {
					return 0;
				}
				counter++;

				getFeedStatus(pm, channel_id);

			}
			String productFeedString = "";
			
			StringBuffer response = sendFeedFileToPlay(ADD_MODIFY_DELETE_URL, -1, productFeedString);

			// Only an exact match waits and re-polls. Any other reply skips both steps and falls
			// through to return 0, including an empty buffer left by a connection error in
			// sendFeedFileToPlay.
			if (response.toString().equals(FEED_SUCCSESS)) {

				// Waits one minute (60000 ms) before the status poll below. An interrupt is only
				// printed, and the poll still runs.
				try {
					Thread.sleep(60000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				getFeedStatus(pm, channel_id);

				return 0;
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		return 0;
	}

	/**
	 * Lists the available order reports, extracts their ids and hands them on for download and
	 * import. An empty status reply, or a reply with no usable ids, ends the call without touching
	 * the database.
	 */
	@Override
	public void downloadOrders(PersistenceManager pm, int channelId, int siteId) {
		// Fresh maps on each call, so orders and headers from an earlier run never carry over. The
		// header map is filled only while it is empty.
		dataHeaderOrderMap = new HashMap<Integer, String>();
		orderDetailsMap = new HashMap<Long, PlayOrderDetailHandler>();
		StringBuffer orderReportXmlString = new StringBuffer("");

		orderReportXmlString = getOrderReport(GET_REPORT_STATUS_URL, -1);

		Vector<String> orderReportIdVec = new Vector<String>();

		// getOrderReport returns an empty buffer when its request fails, so parsing is skipped in
		// that case.
		if (!orderReportXmlString.toString().equals("")) {
			orderReportIdVec = getOrderReportId(orderReportXmlString);
		}

		if (orderReportIdVec != null && orderReportIdVec.size() > 0) {
			downloadOrderToConnect(orderReportIdVec, pm);
		}

	}

	/**
	 * Downloads every report into orderDetailsMap before anything is saved, so an order that
	 * appears in several reports is merged into one entry first. Already-imported order ids are
	 * then loaded once for all orders.
	 */
	private void downloadOrderToConnect(Vector<String> orderIdVec, PersistenceManager pm) {
		for (String orderReportId : orderIdVec) {
			downloadOrderToConnect(orderReportId, DOWNLOAD_REPORT_URL, -1);
		}

		// Keys are marketplace order ids and values the linked transaction ids. addOrderToConnect
		// adds new pairs to this same map as it saves.
		HashMap<Long, Integer> orderTransactionIdMap = orderExistedInConnect(pm);

		if (orderDetailsMap != null && orderDetailsMap.size() > 0) {
			addOrderToConnect(orderTransactionIdMap, pm);
		}
	}


	/**
	 * Finds orders that are already imported by reading activity descriptions created under this
	 * feed's channel code, each paired with the transaction it points at. A description is split
	 * on "||" and its second part on ":". A description "x||12345:y" maps 12345 to that row's
	 * transaction id. Rows of any other shape are skipped. On an SQLException the ids gathered so
	 * far are returned.
	 */
	private HashMap<Long, Integer> orderExistedInConnect(
			PersistenceManager pm) {
		HashMap<Long, Integer> orderIdMap =  new HashMap<Long, Integer>();
		Statement stmt = null;
		ResultSet rs  = null;
		String sql = "select a.description, th.\"TRANSACTION_ID\", max(a.created_on) \n " +
							" from activity a, activity_clsfn ac,  transaction_hdr th \n " +
							" where a.activity_id = ac.activity_id\n "+
							"  and ac.activity_clsfn_domain_id = 1702\n" +
							"   and ac.activity_type_domain_id = 1604\n" +
							"   and ac.object_id = th.\"TRANSACTION_ID\"" +
							"   and a.created_by = '" + getChannelCodeIdentifier() + "'" +
							" group by 1,2";
		try {
			stmt  = pm.getConnection().createStatement();
			rs = stmt.executeQuery(sql);
			while(rs.next()){
				String[] str = StringHelper.split(rs.getString(1), "||");
				if (str.length == 2) {
					String[] strs = StringHelper.split(str[1], ":");
					
					if (strs.length == 2) {
						// A non-numeric id throws NumberFormatException. The SQLException handler
						// does not catch it, so it leaves the method after the finally block
						// closes the statement. A later row with the same id replaces the earlier
						// value.
						orderIdMap.put(new Long(strs[0]), rs.getInt(2));
					}
				}
			}
		} catch (SQLException e) {

			e.printStackTrace();
		}finally{
			try {
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		
		return orderIdMap;
	}

	/**
	 * For each downloaded order with no linked transaction, builds a customer, a one-unit product
	 * line and a single charge payment, then saves a web transaction and its lines. It then links
	 * the new transaction to the order and refreshes line and tracking status. For an order that
	 * is already linked, only the two status updates run. orderTransactionIdMap gains the new ids
	 * as the loop goes.
	 */
	private void addOrderToConnect(HashMap<Long, Integer> orderTransactionIdMap, PersistenceManager pm) {

		Pair customerOrderPair = null;

		Set<Long> keySet = orderDetailsMap.keySet();
		// Each order has its own try. An exception on one order skips only that order, while
		// orders handled earlier stay committed.
		for (Long orderId : keySet) {
			try {
				Long playOrderId = orderId;

				PlayOrderDetailHandler orderHandler = orderDetailsMap.get(orderId);
				Customer customer = new Customer();
				Product product = new Product();
				Order order = new Order();
				Integer transaction_id = orderTransactionIdMap.get(playOrderId);
				// A new console model for each order keeps that transaction's lines apart.
				// saveTransactionLines below reads its table model and discount manager.
				MultichannelArticleConsoleModel multichannelArticleConsoleModel = new MultichannelArticleConsoleModel(pm);

				int transaction_identifier_id = 0;
				int newId = 0;

				// A null entry means no activity links this order yet, so a new transaction is
				// created.
				if (transaction_id == null) {
					double price = 0;
					
					// A positive GBP price wins. Otherwise the euro price is divided by the
					// order's exchange rate, so 11.00 EUR at rate 1.10 gives 10.00.
					if (orderHandler.getDeliveredPriceGbp() > 0) {
						price = orderHandler.getDeliveredPriceGbp();
					}else{
						price = orderHandler.getDeliveredPriceEuro()/orderHandler.getExchangeRate();
					}
					String SKU = orderHandler.getSKU();
					// Each report row is imported as a single unit, whatever quantity the report
					// carries.
					int quantity = 1;

					String billingEmail = orderHandler.getBuyerEmail();
					String email = orderHandler.getBuyerEmail();
					String city = orderHandler.getShipCity();
					String country = orderHandler.getShipCountry();
					String name = orderHandler.getRecipientName();
					String addressLine1 = orderHandler.getShipAddress1();
					String addressLine2 = orderHandler.getShipAddress2();
					String postCode = orderHandler.getShipPostcode();

					customer.setName(name);
					customer.setEmailAddress(billingEmail == null || billingEmail.equals("") ? email : billingEmail);

					AddressType addressType = new AddressType();
					// The one address is registered as the default delivery address.
					addressType.setId(AddressClsfn.ADDRESS_TYPE_DEFAULT_DELIVERY);
					AddressType[] addressTypes = new AddressType[1];
					addressTypes[0] = addressType;

					Address address = new Address();
					address.setAddressTypes(addressTypes);
					address.setLine1(addressLine1);
					address.setLine2(addressLine2);
					address.setCity(city);
					address.setPostCode(postCode);
					address.setCountry(country);
					Address[] addresses = new Address[1];
					addresses[0] = address;

					customer.setAddresses(addresses);

					// The SKU must be "code_vendorArticleId". For example, "ABC_123" gives product
					// code ABC and id 123. A SKU without '_' throws here, which skips this order.
					String[] strs = StringHelper.split(SKU, "_");
					product.setId(Integer.valueOf(strs[1]));
					product.setProductCode(strs[0]);
					product.setShortDescription(pm.getVendorArticle().getShortDescription(Integer.valueOf(strs[1])));
					product.setQuantity(quantity);
					product.setPrice((float) price);

					// Stock at the fulfilment site is passed to the console cast to int, so a
					// fractional quantity is truncated.
					float inStockQuantity = VendorArticleSite.getInStockQuantity(pm, product.getId(), siteId);

					multichannelArticleConsoleModel.addToConsole(product.getId(), product.getPrice(), product.getProductCode(), product.getShortDescription(), 0, 0f, Article.ARTICLE_TYPE_STANDARD_ARTICLE, product.getWrappingType(), product.getMessageType(),
							product.getMessage(), product.getQuantity(), (int) (inStockQuantity));

					order.setProduct(product);
					order.setCustomer(customer);

					int customerId = customer.getId();

					float exchangeRate = orderHandler.getExchangeRate();
					pm.getCurrency();
					// The currency code is GBP when the GBP delivered price is positive and EUR
					// otherwise. The branches below take the GBP sale value only when the
					// resulting id is 1 and convert the euro value in every other case.
					int currencyId = Currency.getCurrencyId(pm.getConnection(), orderHandler.getDeliveredPriceGbp() > 0 ? "GBP":"EUR");

					int paymentType = PaymentType.PAYMENT_TYPE_CHARGE;
					// The tendered amount and currencyTenderedAmount are computed the same way.
					// Each is the GBP sale value, or the euro sale value divided by the exchange
					// rate, rounded by NumberHelper.roundFloat.
					float tendered = 0;
					if (currencyId == 1) {
						tendered = NumberHelper.roundFloat(orderHandler.getSaleValueGbp());
					} else {
						tendered = NumberHelper.roundFloat(orderHandler.getSaleValueEuro()/exchangeRate);
					}
					

					float amountDue = 0;
					int currencyTenderedAmountCurrencyId = currencyId;
					float currencyTenderedAmount = 0;
					
					if (currencyId == 1) {
						currencyTenderedAmount = NumberHelper.roundFloat(orderHandler.getSaleValueGbp());
					} else {
						currencyTenderedAmount = NumberHelper.roundFloat(orderHandler.getSaleValueEuro()/exchangeRate);
					}
					

					float currencyTenderedAmountExchangeRate = exchangeRate;
					int amountDueCurrencyId = 0;
					float amountDueExchangeRate = 0;
					float changeGivenDefCurrency = 0;
					Date paymentDate = new Date(PersistenceManager.getTimeInMillis());

					// The payment row is positional, with twelve entries in a fixed order. Adding,
					// dropping or reordering one changes what every later entry is read as.
					Vector<Object> paymentRow = new Vector<Object>();
					Vector<Vector> paymentDetails = new Vector<Vector>();
					paymentRow.add(new Integer(paymentType));
					// new BigDecimal on a float keeps the exact binary value, so 10.1f is stored
					// with a long tail of digits rather than as 10.1.
					paymentRow.add(new BigDecimal(tendered));
					paymentRow.add(new BigDecimal(amountDue));
					paymentRow.add(new Integer(0));
					paymentRow.add(new Integer(currencyTenderedAmountCurrencyId));
					paymentRow.add(new BigDecimal(currencyTenderedAmount));
					paymentRow.add(new BigDecimal(currencyTenderedAmountExchangeRate));
					paymentRow.add(new Integer(amountDueCurrencyId));
					paymentRow.add(new BigDecimal(amountDueExchangeRate));
					paymentRow.add(new BigDecimal(changeGivenDefCurrency));
					paymentRow.add(new Integer(0));
					paymentRow.add(paymentDate);

					paymentDetails.add(paymentRow);
					// The transaction is dated with the marketplace purchase date. The payment
					// date above uses the current time instead.
					Date dateOrderDate = orderHandler.getPurchaseDate();
					int terminalLockId = 0;
					// The sale total is passed three times. Each time it is the GBP sale value
					// when positive, and otherwise the euro sale value converted at the order's
					// rate.
					newId = TransactionManager.saveTransaction(pm.getConnection(), pm, transaction_identifier_id, dateOrderDate, customerId, exchangeRate, exchangeRate, currencyId, currencyId, paymentDetails, Till.WEBSITE_TILL_ID,
							0, terminalLockId, true, 0, 0, true, product.getQuantity(), orderHandler.getSaleValueGbp() > 0 ? orderHandler.getSaleValueGbp() : orderHandler.getSaleValueEuro()/exchangeRate, 0, 5261, 0, null, 0, 0, 0, orderHandler.getSaleValueGbp() > 0 ? orderHandler.getSaleValueGbp() : orderHandler.getSaleValueEuro()/exchangeRate, 0, orderHandler.getSaleValueGbp() > 0 ? orderHandler.getSaleValueGbp() : orderHandler.getSaleValueEuro()/exchangeRate, false, Transaction.TYPE_STANDARD_WEB, 0, 2210, Till.WEBSITE_TILL_ID);
					
					System.out.println(newId);
					TransactionManager.saveTransactionLines(pm.getConnection(), pm, multichannelArticleConsoleModel.getConsoleTableModel(), multichannelArticleConsoleModel.getDiscountManager(), newId, true, false, null, 0, false);

					// Only a non-zero id is linked. The activity is created with the order id and
					// this feed's channel code, which are what orderExistedInConnect matches on
					// later runs to avoid importing the order twice.
					if (newId != 0) {
						orderTransactionIdMap.put(playOrderId, newId);
						Activity.createTransactionChannelActivity(pm, playOrderId.toString(), newId, siteId, getChannelCodeIdentifier());
						OrderTracking.updateTransactionLineStatus(pm, newId, siteId);
						OrderTracking.updateOrderTrackingStatus(pm, newId, pm.getTillId());
					}
				}else{
					OrderTracking.updateTransactionLineStatus(pm,transaction_id , siteId);
					OrderTracking.updateOrderTrackingStatus(pm, transaction_id, pm.getTillId());

				}
				pm.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Downloads one report and turns it into rows by splitting on carriage returns, then into
	 * cells by splitting on tab characters. Row 0 is the header and fills dataHeaderOrderMap only
	 * while that map is empty. Every later row becomes a PlayOrderDetailHandler stored under its
	 * order id. An empty download adds nothing.
	 */
	private void downloadOrderToConnect(String orderReportId, String downloadReportUrl, int connectReadTimeout) {

		StringBuffer downloadedOrderString = downloadOrder(orderReportId, downloadReportUrl, connectReadTimeout);

		if (downloadedOrderString != null && !downloadedOrderString.toString().equals("")) {
			// Splitting on carriage returns works because downloadOrder drops every line feed. A
			// report that used bare line feeds would arrive as a single header row.
			String[] dataRows = downloadedOrderString.toString().split("\r");

			if (dataRows != null && dataRows.length > 0) {
				for (int i = 0; i < dataRows.length; i++) {
					String dataRow = dataRows[i];
					if (i == 0) {
						// Because only the first report's header is kept, every report in a run is
						// read against that one column order.
						if (dataHeaderOrderMap == null || dataHeaderOrderMap.size() == 0) {
							// The separator in this split is a literal tab character.
							String[] dataHeader = dataRow.split("	");
							if (dataHeader != null && dataHeader.length > 0) {
								int counter = 0;
								for (String header : dataHeader) {

									dataHeaderOrderMap.put(counter++, header);
								}
							}
						}

					} else {
						PlayOrderDetailHandler handler = new PlayOrderDetailHandler();

						String[] dataValue = dataRow.split("	");

						if (dataValue != null && dataValue.length > 0) {

							// an order already loaded from an earlier row is skipped
							boolean alreadyLoaded = false;
							// Cells are handed to the handler by column index. Right after column
							// 1 is set, the handler's order id is looked up in the map, and a hit
							// stops filling this row.
							for (int k = 0; k < dataValue.length; k++) {
								int counter = 0;
								handler.setDetailWithIndex(k, dataValue[k]);
								if (k == 1 && orderDetailsMap.get(handler.getOrderId()) != null) {
									alreadyLoaded = true;
									break;
								}
							}
							if (!alreadyLoaded) {
								orderDetailsMap.put(handler.getOrderId(), handler);
							}

						}
					}
				}
			}

		}

	}

	/**
	 * Requests one report by sending its id in a ReportID header with an empty body. The reply is
	 * read byte by byte into a buffer, dropping every line feed (byte 10). Each byte is cast to
	 * char on its own, so a multi-byte UTF-8 character becomes several separate characters. URL,
	 * protocol and I/O errors are printed, and whatever was read so far is returned, possibly
	 * empty.
	 */
	private StringBuffer downloadOrder(String orderReportId, String url, int connectReadTimeout) {
		StringBuffer sb = new StringBuffer();
		HttpURLConnection connection = null;
		try {
			connection = HTMLHelper.getHTTPConnection(url, true, false, connectReadTimeout);
			String auth = null;
			String username = "";
			String password = "";

			{
				username = "play-user@seller.example";
				password = "PLAY_API_PASSWORD";
			}

			// The Basic authentication value is the Base64 encoding of "user:password", built from
			// the platform's default charset bytes. Every request method in this class builds it
			// the same way.
			auth = "Basic " + java.util.Base64.getEncoder().encodeToString((username + ":" + password).getBytes());
			connection.setRequestProperty("Authorization", auth);

			connection.setRequestProperty("Content-Type", "text/xml");
			
			
			connection.setRequestProperty("ReportID", orderReportId);
			connection.setRequestProperty("Content-Length", "0");

			InputStream input = connection.getInputStream();
			BufferedInputStream bufIn = new BufferedInputStream(input);

			while (true) {
				int data = bufIn.read();
				if (data == -1) {
					break;
				} else {
					char c = (char) data;
					if (c != 10) {
						sb.append(c);
					}
				}
			}
			System.out.println(sb);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		return sb;
	}

	/**
	 * Parses the report-status XML and keeps one id for each Report element whose text splits on
	 * '=' into exactly four parts, taking the fourth. Text "a=b=c=42" yields "42". Text "a=b=c="
	 * yields only three parts, because split drops trailing empty strings, and is skipped. Parse
	 * and I/O errors are printed and give the empty vector.
	 */
	public Vector<String> getOrderReportId(StringBuffer orderReportXmlString) {
		Vector<String> resultVec = new Vector<String>();
		
		try {
			Document doc = XMLParseHelper.readXMLFileFromString(orderReportXmlString.toString());
			// A null document falls through to the final return and gives the empty vector.
			if (doc != null) {
				NodeList reportsList = doc.getElementsByTagName("Reports");
				// A reply without a Reports element, or a parse failure, returns the empty
				// vector.
				Element reportsElement = (Element) reportsList.item(0);
				if (reportsElement == null) {
					return resultVec;
				}
				NodeList reportList = reportsElement.getElementsByTagName("Report");

				for (int i = 0; i < reportList.getLength(); i++) {

					String reportIdString = XMLParseHelper.getXmlNodeStringAtIndex(reportsElement, "Report", i);
					String[] strs = reportIdString.split("=");
					if (strs != null && strs.length == 4) {
						resultVec.add(strs[3]);
					}

				}

				return resultVec;
			}

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return resultVec;
	}

	/**
	 * Asks the service to build an Order report covering two days, sent as request headers with an
	 * empty body. Returns the reply with line feeds removed, or whatever was read before an error.
	 */
	public StringBuffer generateReport(String url, int connectReadTimeout) {
		StringBuffer sb = new StringBuffer();
		HttpURLConnection connection = null;
		try {
			connection = HTMLHelper.getHTTPConnection(url, true, false, connectReadTimeout);
			String auth = null;
			String username = "";
			String password = "";

			{
				username = "play-user@seller.example";
				password = "PLAY_API_PASSWORD";
			}

			auth = "Basic " + java.util.Base64.getEncoder().encodeToString((username + ":" + password).getBytes());
			connection.setRequestProperty("Authorization", auth);

			connection.setRequestProperty("Content-Type", "text/xml");
			connection.setRequestProperty("ReportName", "Order");
			connection.setRequestProperty("NumberOfDays", "2");
			connection.setRequestProperty("Content-Length", "0");

			InputStream input = connection.getInputStream();
			BufferedInputStream bufIn = new BufferedInputStream(input);

			while (true) {
				int data = bufIn.read();
				if (data == -1) {
					break;
				} else {
					char c = (char) data;
					if (c != 10) {
						sb.append(c);
					}
				}
			}
			System.out.println(sb);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		return sb;
	}

	
	/**
	 * Reads the newest batch status, parses it, and applies the first batch whose id is not yet
	 * stored for the channel. If that batch reports items not activated, its error log is
	 * downloaded and per-article messages are saved along with the batch id. Otherwise the rows
	 * are only stamped. The break limits each call to one batch, which is why UploadFeed polls in
	 * a loop.
	 */
	private void getFeedStatus(PersistenceManager pm, String channel_id) {
		StringBuffer status = getSatus(GET_STATUS_URL, -1);

		// Check if the batch id is in database
		Vector<PlayFeedResultHandler> feedResultVec = getFeedResultVec(status);

		for (PlayFeedResultHandler handler : feedResultVec) {
			long batchid = handler.getBatchId();
			if (!isIdInDB(pm, String.valueOf(batchid), channel_id)) {
				HashMap<Integer, String> errorLogMap = null;
				if (handler.getItemsNotActivated() > 0) {
					StringBuffer errorLog = getDetailsForBatchFeed(pm, channel_id, handler.getBatchId());
					
					errorLogMap = parseErrorLog(errorLog);
					
					updateDbWithBatchIdAndErrorMessage(pm, String.valueOf(batchid), channel_id, errorLogMap, true);
				}else{
					updateDbWithBatchId(pm, String.valueOf(batchid), channel_id);
				}
				break;
			}
		}
	}

	/**
	 * Stamps every row of the channel that still has no batch id. It sets batch_id, copies
	 * last_submit into last_successful_submit, and moves the response status from the 1 that
	 * insertFeedVendorArticleToDb writes to 2. Errors are printed and the update is skipped.
	 */
	private void updateDbWithBatchId(PersistenceManager pm, String batchId, String channel_id) {
		PreparedStatement stmt = null;
		String sql = "update vendor_article_channel vac\n " +
						"  set vac.batch_id = ?,\n"+
						"       vac.last_successful_submit = vac.last_submit,\n"+
						"       vac." + VendorArticleChannel.RESPONSE_STATUS + " = " + 2 +"\n"+
						" where vac.channel_id = ?\n"+
						"  and vac.batch_id is null";
		try {
			stmt = pm.getConnection().prepareStatement(sql);
			stmt.setString(1, batchId);
			stmt.setString(2, channel_id);
			stmt.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Reads the text from the first "record-number" onward, skips that header line, and splits
	 * each later line on tabs. Column 1 is the SKU, and when column 2 is "Data Error", column 3 is
	 * the message. The SKU's part after '_' is the key. A line "1 ABC_123 Data Error Bad price",
	 * with tabs between the fields, maps 123 to "Bad price". Only a positive index counts as
	 * found, so a log that starts with the marker gives an empty map.
	 */
	private HashMap<Integer, String> parseErrorLog(StringBuffer errorLog) {
		HashMap<Integer, String> resultMap = new HashMap<Integer, String>();
		int p = StringHelper.startIndexOfSubString("record-number",errorLog.toString());
		
		if (p > 0) {
			String dataStr = errorLog.toString().substring(p);
			
			String[] dataLines = dataStr.split("\r");
			
			if (dataLines != null && dataLines.length > 1) {
				for (int i = 1; i < dataLines.length; i++) {
					String dataLine = dataLines[i];
					String[] data = dataLine.split("	");
					
					if (data != null && data.length > 0) {
						// Only the j == 1 pass does any work. The increments inside push j past 1,
						// so each line gives at most one entry.
						for (int j = 1; j < data.length; j++) {
							if (j == 1) {
								int vendor_article_id = 0;
								String errorMessage = "";
								
								String sku = data[j];
								String[] ids = sku.split("_");
								
								if (ids != null && ids.length > 0) {
									// A SKU with no '_', or a line with fewer than three columns,
									// throws an index exception here that this method does not
									// catch.
									vendor_article_id = Integer.valueOf(ids[1]);
								}
								++j;
								if (data[j].equals("Data Error")) {
									++j;
									// A later line for the same article replaces the earlier
									// message.
									resultMap.put(vendor_article_id, data[j]);
									++j;
								}
								
								

							}

						}
					}

				}
				return resultMap;
			}
		}
		
		return resultMap;
	}

	/**
	 * Delegates to downloadErrorLog with the batch id, passing -1 as the timeout argument as every
	 * network call in this class does.
	 */
	public StringBuffer getDetailsForBatchFeed(PersistenceManager pm, String channel_id, long batchId) {
		return downloadErrorLog(DOWNLOAD_ERROR_LOG_URL, -1, batchId);
	}

	/**
	 * Appends to the caller's vector the distinct batch ids of the channel's rows that are still
	 * at response status 1. A null batch_id comes back as 0, because ResultSet.getLong returns 0
	 * for SQL NULL.
	 */
	private void getBatchIds(PersistenceManager pm, String channel_id, Vector<Long> batchIdVec) {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sql = "select vac.batch_id \n" +
						"  from vendor_article_channel vac \n" +
						" where vac.channel_id = ?\n"+
						"   and vac." + VendorArticleChannel.RESPONSE_STATUS + " =" + 1 + " \n" +
						"  group by batch_id";
		
		try {
			stmt = pm.getConnection().prepareStatement(sql);
			stmt.setString(1, channel_id);
			rs = stmt.executeQuery();

			while (rs.next()) {
				batchIdVec.add(rs.getLong(1));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Inserts one vendor_article_channel row per entry, using ids[0] as the vendor article id.
	 * Each row has today's date as last submit and no batch id, with response status, feed type
	 * and submit type all set to 1. These unstamped rows are what isAnyFeedDoesNotHaveBatchId
	 * finds and what the batch updates later stamp. A new id is drawn from the generator for each
	 * row.
	 */
	private void insertFeedVendorArticleToDb(PersistenceManager pm, Vector<Integer[]> vendorArticleIdVec, String channel_id) {
		Date date = new Date();

		PreparedStatement pstmt = null;
		Statement stmt = null;

		// insert vendor article channel id to db without batch id
		String sql = "insert into vendor_article_channel\n" 
				+ "(\n"
				+ "VENDOR_ARTICLE_CHANNEL_ID, VENDOR_ARTICLE_ID, CHANNEL_ID, LAST_SUBMIT, "+ VendorArticleChannel.RESPONSE_STATUS +",FEED_TYPE_ID,"+ VendorArticleChannel.SUBMIT_TYPE +"\n"
				+ ")\n" 
				+ "values \n" 
				+ "(\n" 
				+ "?,?,?,?,?,?,?\n" 
				+ ")";

		if (vendorArticleIdVec != null && vendorArticleIdVec.size() > 0) {
			for (Integer[] ids : vendorArticleIdVec) {

				try {
					stmt = pm.getConnection().createStatement();
					int newId = AbstractPersistenceObject.getGeneratedId(stmt, "gen_vendor_article_channel_id");
					pstmt = pm.getConnection().prepareStatement(sql);
					pstmt.setInt(1, newId);
					pstmt.setInt(2, ids[0]);
					pstmt.setInt(3, new Integer(channel_id));
					pstmt.setDate(4, new java.sql.Date(date.getTime()));
					pstmt.setInt(5, 1);
					pstmt.setInt(6, 1);
					pstmt.setInt(7, 1);

					pstmt.executeUpdate();
				} catch (SQLException e) {
					e.printStackTrace();
				} finally {
					try {
						if (stmt != null) {
							stmt.close();
							stmt = null;
						}
						if (pstmt != null) {
							pstmt.close();
							pstmt = null;
						}
						// The commit sits in finally, so it runs after each row even when that
						// insert failed. A failure skips only its own entry.
						pm.commit();
					} catch (SQLException e) {
						e.printStackTrace();
					}

				}
			}
		}
	}

	/**
	 * Runs only when hasError is true and a map is given, and writes nothing otherwise. First it
	 * stores each article's message together with the batch id on that article's unstamped row.
	 * Then it stamps every remaining unstamped row of the channel with the same batch id. The
	 * order matters: the second update matches batch_id is null, so running it first would leave
	 * no rows for the per-article messages to reach.
	 */
	public void updateDbWithBatchIdAndErrorMessage(PersistenceManager pm, String id, String channel_id, HashMap<Integer, String> errorMessageMap, boolean hasError) {
		PreparedStatement stmt = null;
		String sql = "";
																					
		// If the map is empty, only the catch-all update below runs and stamps the channel's
		// rows with the batch id.
		if (hasError && errorMessageMap != null) {

			Set<Integer> keyset = errorMessageMap.keySet();

			try {
				sql = "update vendor_article_channel vac\n" +
						"   set vac.batch_id = ?,\n" +
						"       vac.last_submit_status = ?,\n"+
						"       vac." + VendorArticleChannel.RESPONSE_STATUS + " = " + 2 +"\n"+
						" where vac.channel_id = ? \n" +
						"   and vac.batch_id is null\n "+
						"   and vac.vendor_article_id = ?";
				stmt = pm.getConnection().prepareStatement(sql);

				for (Integer key : keyset) {
					String errorMessage = errorMessageMap.get(key);
					stmt.setString(1, id);
					// The message "Bad price" is stored as {Error|| ||Bad price}.
					stmt.setString(2, "{Error|| ||" + errorMessage + "}");
					stmt.setString(3, channel_id);
					stmt.setInt(4, key);

					stmt.executeUpdate();
				}
				stmt.close();
				stmt = null;
				
				 sql = "update vendor_article_channel vac\n" +
						"   set vac.batch_id = ?,\n" +
						"       vac." + VendorArticleChannel.RESPONSE_STATUS + " = " + 2 +"\n"+
						" where vac.channel_id = ? \n" +
						"   and vac.batch_id is null";

				stmt = pm.getConnection().prepareStatement(sql);
				stmt.setString(1, id);
				stmt.setString(2, channel_id);
				stmt.executeUpdate();
						

			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				try {
					// Commits even after an SQLException, so per-article updates made before the
					// failure are kept.
					pm.commit();
					if (stmt != null) {
						stmt.close();
						stmt = null;
					}
					pm.commit();
				} catch (SQLException e) {
					e.printStackTrace();
				}

			}

		}

	}

	/**
	 * True when any row of the channel already carries this batch id, which getFeedStatus uses to
	 * skip batches it has already applied. An SQL error returns false, so the batch counts as not
	 * yet applied.
	 */
	public boolean isIdInDB(PersistenceManager pm, String id, String channel_id) {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sql = "select batch_id from vendor_article_channel vac where vac.channel_id = ? and vac.batch_id = ? group by batch_id";
		try {
			stmt = pm.getConnection().prepareStatement(sql);
			stmt.setString(1, channel_id);
			stmt.setString(2, id);

			rs = stmt.executeQuery();

			if (rs.next()) {
				return true;
			}

		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}

		}

		return false;
	}

	/**
	 * Parses each Batch element inside every Batches element into a PlayFeedResultHandler. The
	 * text is split on spaces into key=value tokens, matched by name in a fixed order where the
	 * first matching branch wins. "batchid=42 status=Done activateditems=5 itemsnotactivated=1"
	 * sets those four fields. The raw reply is also written to a timestamped file under
	 * feed/response. Parsing happens first, and a missing directory makes createNewFile throw
	 * IOException, which returns an empty vector.
	 */
	public Vector<PlayFeedResultHandler> getFeedResultVec(StringBuffer status) {
		PrintWriter pw = null;
		Vector<PlayFeedResultHandler> resultVec = new Vector<PlayFeedResultHandler>();
		try {

			Document doc = XMLParseHelper.readXMLFileFromString(status.toString());
			File file = new File("feed/response/" + CHANNEL_NAME + new Date().getTime() + ".xml");
			if (!file.exists()) {
				file.createNewFile();
			}

			pw = new PrintWriter(new FileWriter(file));
			pw.print(status.toString());

			if (doc != null) {
				NodeList attributeList = doc.getElementsByTagName("Batches");


				for (int j = 0; j < attributeList.getLength(); j++) {
					Node batchNode = attributeList.item(j);
					Element batchElement = (Element) batchNode;
					NodeList batchList = batchElement.getElementsByTagName("Batch");

					for (int i = 0; i < batchList.getLength(); i++) {
						
						PlayFeedResultHandler handler = new PlayFeedResultHandler();
						String batchString = XMLParseHelper.getXmlNodeStringAtIndex(batchElement, "Batch", i);

						String[] batchStrs = batchString.split(" ");

						if (batchStrs != null && batchStrs.length > 0) {
							for (int k = 0; k < batchStrs.length; k++) {
								String batchStr = batchStrs[k];

								if (StringHelper.containSubString("batchid", batchStr)) {
									String[] ids = batchStr.split("=");

									if (ids != null && ids.length > 0) {
										handler.setBatchId(Long.valueOf(ids[1]));
									}
								}else if (StringHelper.containSubString("status", batchStr)) {
									String[] ids = batchStr.split("=");

									if (ids != null && ids.length > 0) {
										handler.setStatus(ids[1]);
									}
								}else if (StringHelper.containSubString("dateandtime", batchStr)) {
									String[] ids = batchStr.split("=");

									if (ids != null && ids.length > 0) {
										String firstDateTimePart = ids[1];
										// The date and the time are separate tokens after the
										// split on spaces, so the time token is consumed here as
										// well. If no token follows, an index exception leaves the
										// method uncaught.
										k++;
										String secondDateTimePart = batchStrs[k];
										
										String dateTimeStr = firstDateTimePart + " " + secondDateTimePart;
										SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

										try {
											// A date that fails the dd/MM/yyyy HH:mm:ss pattern is
											// printed and left unset, and the other fields are
											// kept.
											handler.setDateAndTime(sdf.parse(dateTimeStr));
										} catch (ParseException e) {
											e.printStackTrace();
										}
									}
								}else if (StringHelper.containSubString("activateditems", batchStr)) {
									String[] ids = batchStr.split("=");

									if (ids != null && ids.length > 0) {
										handler.setActivatedItems(Integer.valueOf(ids[1]));
									}
								}else if (StringHelper.containSubString("numberofwarnings", batchStr)) {
									String[] ids = batchStr.split("=");

									if (ids != null && ids.length > 0) {
										handler.setNumberOfWarnings(Integer.valueOf(ids[1]));
									}
								}else if (StringHelper.containSubString("itemsnotactivated", batchStr)) {
									String[] ids = batchStr.split("=");

									if (ids != null && ids.length > 0) {
										handler.setItemsNotActivated(Integer.valueOf(ids[1]));
									}
								}

							}
						}
						
						// Every Batch element is added, even one where no token matched.
						resultVec.add(handler);

					}

				}

				return resultVec;
			}

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if (pw != null) {
				pw.close();
			}
		}

		return resultVec;
	}

	/**
	 * True when at least one row of the channel has no batch id yet. An SQL error returns false,
	 * which ends UploadFeed's polling loop.
	 */
	private boolean isAnyFeedDoesNotHaveBatchId(PersistenceManager pm, String channel_id) {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sql = "select channel_id from vendor_article_channel vac where vac.channel_id = ? and vac.batch_id is null";
		try {
			stmt = pm.getConnection().prepareStatement(sql);
			stmt.setString(1, channel_id);
			rs = stmt.executeQuery();

			if (rs.next()) {
				return true;
			}

		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}

		}

		return false;
	}

	/**
	 * Same request and read pattern as downloadErrorLog, with the batch id in a BatchId header,
	 * but no Content-Length header is set.
	 */
	public StringBuffer downloadQuickFix(String url, int connectReadTimeout, long batchId) {

		StringBuffer sb = new StringBuffer();
		HttpURLConnection connection = null;
		try {
			connection = HTMLHelper.getHTTPConnection(url, true, false, connectReadTimeout);
			String auth = null;
			String username = "";
			String password = "";

			{
				username = "play-user@seller.example";
				password = "PLAY_API_PASSWORD";
			}

			auth = "Basic " + java.util.Base64.getEncoder().encodeToString((username + ":" + password).getBytes());
			connection.setRequestProperty("Authorization", auth);

			connection.setRequestProperty("Content-Type", "text/xml");
			connection.setRequestProperty("BatchId", String.valueOf(batchId));

			InputStream input = connection.getInputStream();
			BufferedInputStream bufIn = new BufferedInputStream(input);

			while (true) {
				int data = bufIn.read();
				if (data == -1) {
					break;
				} else {
					char c = (char) data;
					if (c != 10) {
						sb.append(c);
					}
				}
			}
			
			System.out.println(sb);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		return sb;
	}

	/**
	 * Requests the error log of one batch by its id. The reply is returned with line feeds
	 * stripped, so parseErrorLog splits it on carriage returns.
	 */
	public StringBuffer downloadErrorLog(String url, int connectReadTimeout, long batchId) {

		StringBuffer sb = new StringBuffer();
		HttpURLConnection connection = null;
		try {
			connection = HTMLHelper.getHTTPConnection(url, true, false, connectReadTimeout);
			String auth = null;
			String username = "";
			String password = "";

			{
				username = "play-user@seller.example";
				password = "PLAY_API_PASSWORD";
			}

			auth = "Basic " + java.util.Base64.getEncoder().encodeToString((username + ":" + password).getBytes());
			connection.setRequestProperty("Authorization", auth);

			connection.setRequestProperty("Content-Type", "text/xml");
			connection.setRequestProperty("BatchId", String.valueOf(batchId));
			connection.setRequestProperty("Content-Length", "0");

			InputStream input = connection.getInputStream();
			BufferedInputStream bufIn = new BufferedInputStream(input);

			while (true) {
				int data = bufIn.read();
				if (data == -1) {
					break;
				} else {
					char c = (char) data;
					if (c != 10) {
						sb.append(c);
					}
				}
			}
			
			System.out.println(sb);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		return sb;
	}

	/**
	 * Returns the raw reply of the pending-upload count request, which carries only the
	 * authentication and content-type headers.
	 */
	public StringBuffer getPendingUploadCount(String url, int connectReadTimeout) {

		StringBuffer sb = new StringBuffer();

		HttpURLConnection connection = null;
		try {
			connection = HTMLHelper.getHTTPConnection(url, true, false, connectReadTimeout);
			String auth = null;
			String username = "";
			String password = "";

			{
				username = "play-user@seller.example";
				password = "PLAY_API_PASSWORD";
			}

			auth = "Basic " + java.util.Base64.getEncoder().encodeToString((username + ":" + password).getBytes());
			connection.setRequestProperty("Authorization", auth);

			connection.setRequestProperty("Content-Type", "text/xml");

			InputStream input = connection.getInputStream();

			BufferedInputStream bufIn = new BufferedInputStream(input);
			
			while (true) {
				int data = bufIn.read();
				if (data == -1) {
					break;
				} else {
					char c = (char) data;
					if (c != 10) {
						sb.append(c);
					}
				}
			}
			System.out.println(sb);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		return sb;
	}

	/**
	 * Requests the status of only the most recent batch, through the NumberOfBatches header.
	 */
	public StringBuffer getSatus(String url, int connectReadTimeout) {

		StringBuffer sb = new StringBuffer();

		HttpURLConnection connection = null;
		try {
			connection = HTMLHelper.getHTTPConnection(url, true, false, connectReadTimeout);
			String auth = null;
			String username = "";
			String password = "";

			{
				username = "play-user@seller.example";
				password = "PLAY_API_PASSWORD";
			}

			auth = "Basic " + java.util.Base64.getEncoder().encodeToString((username + ":" + password).getBytes());
			connection.setRequestProperty("Authorization", auth);

			connection.setRequestProperty("Content-Type", "text/xml");
			connection.setRequestProperty("NumberOfBatches", "1");
			connection.setRequestProperty("Content-Length", "0");

			InputStream input = connection.getInputStream();

			BufferedInputStream bufIn = new BufferedInputStream(input);

			while (true) {
				int data = bufIn.read();
				if (data == -1) {
					break;
				} else {
					char c = (char) data;
					if (c != 10) {
						sb.append(c);
					}
				}
			}
			System.out.println(sb);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		return sb;
	}

	/**
	 * Writes dataString, encoded with the platform default charset, as a tab-delimited upload
	 * body. getInputStream then completes the request and the reply is read. On any error the
	 * partial or empty buffer is returned, which UploadFeed treats as a failed upload.
	 */
	public StringBuffer sendFeedFileToPlay(String url, int connectReadTimeout, String dataString) {
		StringBuffer sb = new StringBuffer();

		HttpURLConnection connection = null;
		try {

			connection = HTMLHelper.getHTTPConnection(url, true, false, connectReadTimeout);
			String auth = null;
			String username = "";
			String password = "";

			{
				username = "play-user@seller.example";
				password = "PLAY_API_PASSWORD";
			}

			auth = "Basic " + java.util.Base64.getEncoder().encodeToString((username + ":" + password).getBytes());
			connection.setRequestProperty("Authorization", auth);

			connection.setRequestProperty("Content-Type", "text/xml");
			connection.setRequestProperty("UploadFor", "PlayTrade");
			connection.setRequestProperty("FileFormat", "TabDelimited");

			OutputStream os = connection.getOutputStream();
			os.write(dataString.getBytes());

			InputStream input = connection.getInputStream();

			BufferedInputStream bufIn = new BufferedInputStream(input);

			while (true) {
				int data = bufIn.read();
				if (data == -1) {
					break;
				} else {
					char c = (char) data;
					if (c != 10) {
						sb.append(c);
					}
				}
			}
			System.out.println(sb);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		return sb;
	}

	/**
	 * Builds the upload body. The header row holds the article names joined by tabs, followed by
	 * one row per vendor article. In each row, elements of type 1 are filled by
	 * parseComboboxElement and type 3 by parseTextFileElement, and other types get no cell. Every
	 * cell is followed by a tab, so elements sku (type 3) and add-delete (type 1) give "sku
	 * add-delete" then "ABC_123 A " with tab separators and a trailing tab. With no header, no
	 * rows are produced.
	 */
	private String generateFeedBodyString(Vector<Integer[]> vendorArticleIdVec, Vector<VendorArticleChannelAttributesXMLDocElement> elementContentVec, PersistenceManager pm, String channel_id) {
		//Create column name
		String title = "";
		if (elementContentVec != null && elementContentVec.size() > 0) {
			for (VendorArticleChannelAttributesXMLDocElement handler : elementContentVec) {
				System.out.println(handler.getArticleName());
				if (title.equals("")) {
					title = title + handler.getArticleName();
				} else {
					title = title + "	" + handler.getArticleName();
				}
			}
		}

		//One tab-separated row per vendor article
		String productFeedString = "";
		if (vendorArticleIdVec != null && vendorArticleIdVec.size() > 0 && !title.equals("")) {
			for (Integer[] ids : vendorArticleIdVec) {
				int vendor_article_id = ids[0];
				HashMap<String, String> savedDetailMap =  getSavedDetails(pm, vendor_article_id, channel_id);
				
				for (VendorArticleChannelAttributesXMLDocElement handler : elementContentVec) {
					switch (Integer.valueOf(handler.getArticleElementTypeId())) {
						case 1:
							productFeedString = productFeedString + parseComboboxElement(pm, handler, savedDetailMap) + "	";
							break;
						case 3:
							productFeedString = productFeedString + parseTextFileElement(pm, handler, savedDetailMap, vendor_article_id, channel_id)+"	";
							break;
						default:
							break;
					}
				}
				productFeedString = productFeedString + "\n";
			}
		}

		System.out.println(title);
		System.out.println(productFeedString);
		return title + "\n" + productFeedString;
	}

	/**
	 * Uses the saved value when one exists. Otherwise it builds a value from the suggestion spec.
	 * A spec "a;b" gives getSuggestText(a) + "_" + getSuggestText(b), and a spec with more than
	 * one ';' gives an empty value. A spec without ';' is used directly, falling back to
	 * altSuggest when the result is empty. The two delivered-price columns are then floored or
	 * converted.
	 */
	private String parseTextFileElement(PersistenceManager pm, VendorArticleChannelAttributesXMLDocElement handler, HashMap<String, String>savedDetailMap, int vendor_article_id, String channel_id) {
		String result = "";
		if (savedDetailMap != null && savedDetailMap.size() > 0 && savedDetailMap.get(Integer.valueOf(handler.getArticleElementId())) != null) {
			result = savedDetailMap.get(Integer.valueOf(handler.getArticleElementId())) == null ? "" : savedDetailMap.get(Integer.valueOf(handler.getArticleElementId()));
		}else{
			String suggest = handler.getSuggest();
			String altSuggest = handler.getAltSuggest();
			
			if (suggest != null && StringHelper.containSubString(";", suggest)) {
				String[] strs = suggest.split(";");
				if (strs != null && strs.length == 2) {
					result = result + getSuggestText(vendor_article_id, strs[0], pm, Integer.valueOf(channel_id));
					result = result + "_";
					result = result + getSuggestText(vendor_article_id, strs[1], pm, Integer.valueOf(channel_id));
				}
			}else{
				result = getSuggestText(vendor_article_id, suggest, pm, Integer.valueOf(channel_id));
				if (result == null || result.equals("")) {
					result = getSuggestText(vendor_article_id, altSuggest, pm, Integer.valueOf(channel_id));
				}
			}
			
		}
		
		// A blank or zero GBP price becomes the 0.98 floor, and any other value is returned
		// unchanged. Non-numeric text throws NumberFormatException.
		if (handler.getArticleName().equals("delivered-price-gbp")) {
			if (result == null || result.equals("")) {
				result = "0.0";
			}
			if (Float.valueOf(result) == 0.0f) {
				return String.valueOf(MIN_DELIEVERD_PRICE_GBP);
			}
		}
		
		if (handler.getArticleName().equals("delivered-price-euro")) {
			if (result == null || result.equals("")) {
				result = "0.0";
			}
			
			if (Float.valueOf(result) == 0.0f) {
				return String.valueOf(MIN_DELIVERED_PRICE_EURO);
			}else{
				// A non-zero value is multiplied by the EUR exchange rate, so 10 at rate 1.15
				// gives 11.5. A product that is not positive falls back to the euro floor.
				float euroPrice = Float.valueOf(result) * pm.getCurrency().getCurrencyExchangeRate(pm.getConnection(), "EUR");
				return euroPrice > 0 ? String.valueOf(euroPrice):String.valueOf(MIN_DELIVERED_PRICE_EURO);
			}
		}

		return result;
	}

	private HashMap<String, String> getSavedDetails(PersistenceManager pm, int vendor_article_id, String channel_id) {
		
		return null;
	}

	/**
	 * Uses the saved value for the element if there is one. Otherwise it takes the options list,
	 * with entries separated by ';' and parts by ':', and uses the part before the first ':' of
	 * the first entry. For the add/delete column the number becomes a flag: 1 gives "A", 3 gives
	 * "D", and anything else, including 2, gives a single space. Options "1:Add;3:Delete"
	 * therefore yield "A".
	 */
	private String parseComboboxElement(PersistenceManager pm, VendorArticleChannelAttributesXMLDocElement handler, HashMap<String, String>detailMap) {
		String result = "";

		if (detailMap != null && detailMap.size() > 0) {
			if (Integer.valueOf(handler.getArticleElementId()) != ADD_DELETE) {
				result = detailMap.get(Integer.valueOf(handler.getArticleElementId()));

			}else{
				String data = detailMap.get(Integer.valueOf(handler.getArticleElementId()));
				switch (Integer.valueOf(data)) {
					case 1:
						result = "A";
					break;
				case 2:
					result = " ";
				break;
				case 3:
					result = "D";
				break;
					default:
						result = " ";
						break;
				}
			}
		}else{
			String options = handler.getOptions();
			String[] strs = options.split(";");
			
			if (strs != null && strs.length != 0) {
				String str = strs[0];
				
				String[] s = str.split(":");
				
				if (s != null && s.length != 0) {
					if (Integer.valueOf(handler.getArticleElementId()) != ADD_DELETE) {
						result = s[0];
					}else{
						// A first option value that is not a number throws NumberFormatException
						// out of this method.
						switch (Integer.valueOf(Integer.valueOf(s[0]))) {
							case 1:
								result = "A";
								break;
							case 2:
								result = " ";
								break;
							case 3:
								result = "D";
								break;
							default:
								result = " ";
								break;
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Lists up to 100 Order reports through request headers. getOrderReportId pulls the report ids
	 * from this reply.
	 */
	public StringBuffer getOrderReport(String url, int connectReadTimeout) {

		StringBuffer sb = new StringBuffer();

		HttpURLConnection connection = null;
		try {
			connection = HTMLHelper.getHTTPConnection(url, true, false, connectReadTimeout);
			String auth = null;
			String username = "";
			String password = "";

			{
				username = "play-user@seller.example";
				password = "PLAY_API_PASSWORD";
			}

			auth = "Basic " + java.util.Base64.getEncoder().encodeToString((username + ":" + password).getBytes());
			connection.setRequestProperty("Authorization", auth);

			connection.setRequestProperty("Content-Type", "text/xml");
			connection.setRequestProperty("ReportName", "Order");
			connection.setRequestProperty("NumberOfReports","100");
			connection.setRequestProperty("Content-Length", "0");

			InputStream input = connection.getInputStream();
			BufferedInputStream bufIn = new BufferedInputStream(input);

			while (true) {
				int data = bufIn.read();
				if (data == -1) {
					break;
				} else {
					char c = (char) data;
					if (c != 10) {
						sb.append(c);
					}
				}
			}
			System.out.println(sb);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		return sb;
	}

	public void setIsInTest(boolean flag) {
		isInTest = flag;
	}

	@Override
	public void setSiteId(int siteId) {
		this.siteId = siteId;
	}

	/**
	 * Builds a tab-delimited body with the header "order-id dispatched" and one "id Y" line per
	 * order, tab-separated. Ids 111 and 222 therefore give three lines. A null or empty vector
	 * still sends the header line on its own. Returns the reply with line feeds removed, or what
	 * was read before an error.
	 */
	public StringBuffer sentDispatchNotificationToPlay(Vector<String> orderIdVec) {

		StringBuffer sb = new StringBuffer();
		HttpURLConnection connection = null;
		String dispatchString = "order-id	dispatched\n";
		
		if (orderIdVec != null && orderIdVec.size() > 0){
			for (String orderId : orderIdVec) {
				dispatchString = dispatchString + orderId + "	" + "Y" + "\n";
			}
		}
		
		
		try {
			connection = HTMLHelper.getHTTPConnection(DISPATCH_NOTIFICATION_URL, true, false, -1);
			String auth = null;
			String username = "";
			String password = "";

			{
				username = "play-user@seller.example";
				password = "PLAY_API_PASSWORD";
			}

			auth = "Basic " + java.util.Base64.getEncoder().encodeToString((username + ":" + password).getBytes());
			connection.setRequestProperty("Authorization", auth);

			connection.setRequestProperty("Content-Type", "text/xml");
			connection.setRequestProperty("Content-Length", "0");

			OutputStream os = connection.getOutputStream();
			os.write(dispatchString.getBytes());

			InputStream input = connection.getInputStream();

			BufferedInputStream bufIn = new BufferedInputStream(input);

			while (true) {
				int data = bufIn.read();
				if (data == -1) {
					break;
				} else {
					char c = (char) data;
					if (c != 10) {
						sb.append(c);
					}
				}
			}
			System.out.println(sb);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		return sb;
	}


	/**
	 * This code is the created_by value that orderExistedInConnect filters on, and the code passed
	 * when order activities are created. Changing it hides earlier imports from the duplicate
	 * check.
	 */
	@Override
	public String getChannelCodeIdentifier() {
		return "PLAY";
	}

	@Override
	public void sendFulfilmentAcknowledge(PersistenceManager pm, Timestamp lastSuccessfulFeedDate) {

	}

}
