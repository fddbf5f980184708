/*
 * Moves order data in both directions between a website database (internetConn, the slave) and the
 * local master database (conn). download() first copies new or changed web rows into the master
 * through one shared DataPipe. The copy runs parent tables before children, and each
 * DataDownloadListener.preUpdate swaps web foreign keys for master ids with translateForeignKeyId.
 * It then updates stock, clears web stock adjustments and commits. Next, a series of anonymous
 * DataPipe subclasses push master changes made since the stored last_upload time back to the web,
 * mapping master ids to web ids with getSlaveForeignKeyId. The instance keeps two values between
 * calls: the lastUpload stock cut-off and the mysqlVersion5 flag, which is refreshed at the start
 * of every download.
 */
package co.obvanex.interconnect;

import co.obvanex.model.OrderImportModel;
import co.obvanex.model.TransactionManager;
import co.obvanex.model.managers.StockManager;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.helpers.ArrayHelper;
import co.obvanex.model.utils.helpers.FileHelper;
import co.obvanex.model.utils.multichannel.MultiChannelFeedAdapter;
import co.obvanex.model.website.utils.DataPipe;
import co.obvanex.persistence.ListClassClsfn;
import co.obvanex.persistence.OrderTracking;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.PersistenceObject;
import co.obvanex.persistence.Site;
import co.obvanex.persistence.TransactionLine;
import co.obvanex.persistence.VendorArticle;
import co.obvanex.persistence.utils.PersistenceCalendar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class Downloader {
	/**
	 * Relative path, so the log is appended in the process working directory; written only by
	 * writeToDownloadLog.
	 */
	private static final String LOG_FILE = "download.log";
	/**
	 * Shared formatter used only to prefix each download.log line with the current time.
	 */
	private static final SimpleDateFormat SDF = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

	/**
	 * Refreshed from the web server's version() at the start of each download and handed to every
	 * addNewOrChangedSlaveRecordsToMasterDB call.
	 */
	private boolean mysqlVersion5 = false;
	
	/**
	 * Null until the first download on this instance, which derives it from the stored last_upload
	 * time less two hours. Every successful download then resets it to the earlier of local and
	 * server time, so later runs on the same instance skip that derivation. It is the cut-off
	 * passed to DataPipe.updateStockQuantities.
	 */
	Timestamp lastUpload = null;
	/**
	 * Read by every upload pipe's incrementInactivityTimestamp; may be null, in which case those
	 * calls do nothing.
	 */
	SiteConnect siteConnect = null;
	
	public Downloader(SiteConnect sc) {
		this.siteConnect = sc;
	}

	/**
	 * Returns only the sum of the counts from the download half; the replicateChanges calls of the
	 * upload half add nothing to it. On any exception it rolls back the persistence manager and
	 * the web connection, closes the web connection and rethrows.
	 */
	public int download(final Connection internetConn, final Connection conn, final PersistenceManager pm) throws Exception,SQLException,IOException {
		int changesCount = 0;
		// Must run before the first pipe call, because each call reads isMysqlVersion5().
		checkWebsiteVersion(internetConn);
		DataPipe dataPipe = new DataPipe();

		// Local clock value, kept only if "select now()" returns no row.
		Timestamp now1 = new Timestamp(new PersistenceCalendar().getTimeInMillis());
		Statement stmt = internetConn.createStatement();
		try {
			// START get the main db server time //
			ResultSet rs = stmt.executeQuery("select now()");
			// The cut-off comes from the web server's own clock, so the value later stored in
			// last_upload and compared against web rows uses that server's time, not the local
			// machine's.
			if (rs.next()) {
				now1 = rs.getTimestamp(1);
			}
			rs.close();
		} finally {
			stmt.close();
		}
		// Fixed start time of this run; now1 is reused later to hold the previously stored
		// last_upload time.
		final Timestamp now = now1;
		// One statement cache serves every download-phase call on dataPipe; the outer finally
		// deactivates it even when an exception escapes.
		dataPipe.activateStatementCache();
		try {

			// note: source is slave, destination is master
			changesCount += dataPipe.addNewOrChangedSlaveRecordsToMasterDB(internetConn, pm.getCustomer(), conn, now, isMysqlVersion5());
			changesCount += dataPipe.addNewOrChangedSlaveRecordsToMasterDB(internetConn, pm.getAddress(), conn, now, isMysqlVersion5());
			// Only address classification rows of domain 1071 are taken here; their object_id is a
			// customer. Both parents were copied by the two calls above, so the listener can swap
			// object_id and address_id for master ids. It answers false when either parent has no
			// master id.
			changesCount += dataPipe.addNewOrChangedSlaveRecordsToMasterDB(internetConn, pm.getAddressClsfn(), conn, now, "", " and z1.address_clsfn_domain_id=1071", new DataPipe.DataDownloadListener() {
				public boolean postUpdate(int originalId, int newId, Hashtable data, boolean insert) throws Exception {
					return false;
				}
				public boolean preUpdate(int originalId, int existingMasterId, Hashtable data, boolean insert) throws Exception {
					if (translateForeignKeyId(internetConn, data, pm.getCustomer(), "object_id") == 0) {
						return false;
					}
					if (translateForeignKeyId(internetConn, data, pm.getAddress(), "address_id") == 0) {
						return false;
					}
					return true;
				}
			}, isMysqlVersion5());
			// Only gift-list headers are copied; no listener is given, so no key is rewritten.
			changesCount += dataPipe.addNewOrChangedSlaveRecordsToMasterDB(internetConn, pm.getListHdrClass(), conn, now, "", " and z1.list_class_hdr_type_domain_id=" + ListClassClsfn.LIST_TYPE_GIFT_LIST_DOMAIN_ID, null, isMysqlVersion5());
			// The extra from clause adds list_class_hdr as z2, so list rows can be filtered by
			// their header's type. z1 is the alias of the table being copied, and
			// list_class_hdr_id is then rewritten to the master header id.
			changesCount += dataPipe.addNewOrChangedSlaveRecordsToMasterDB(internetConn, pm.getListClass(), conn, now, ", list_class_hdr z2 ", " and z2.list_class_hdr_id = z1.list_class_hdr_id and z2.list_class_hdr_type_domain_id=" + ListClassClsfn.LIST_TYPE_GIFT_LIST_DOMAIN_ID, new DataPipe.DataDownloadListener() {
				public boolean postUpdate(int originalId, int newId, Hashtable data, boolean insert) throws Exception {
					return false;
				}
				public boolean preUpdate(int originalId, int existingMasterId, Hashtable data, boolean insert) throws Exception {
					if (translateForeignKeyId(internetConn, data, pm.getListHdrClass(), "list_class_hdr_id") == 0) {
						return false;
					}
					return true;
				}
			}, isMysqlVersion5());
			// Classification rows of gift lists; list_class_id must already map to a master list
			// row copied by the previous call.
			changesCount += dataPipe.addNewOrChangedSlaveRecordsToMasterDB(internetConn, pm.getListClassClsfn(), conn, now, "", " and z1.list_class_type_domain_id=" + ListClassClsfn.LIST_TYPE_GIFT_LIST_DOMAIN_ID, new DataPipe.DataDownloadListener() {
				public boolean postUpdate(int originalId, int newId, Hashtable data, boolean insert) throws Exception {
					return false;
				}
				public boolean preUpdate(int originalId, int existingMasterId, Hashtable data, boolean insert) throws Exception {
					if (translateForeignKeyId(internetConn, data, pm.getListClass(), "list_class_id") == 0) {
						return false;
					}
					return true;
				}
			}, isMysqlVersion5());
			
			// By default, transactions of sub type 2200 are never downloaded. The upload half
			// later pushes exactly those (sub type = 2200) from master to web, so the two filters
			// split transactions between the directions.
			String extraFromClause = "";
			String extraWhereClause = " and (z1.transaction_sub_type_domain_id <> 2200 or z1.transaction_sub_type_domain_id is null)";
			// When this option is on, an order is downloaded only once it has an order_tracking
			// row of type 100120 or higher.
			boolean onlyDownloadOrdersSubmittedForPayment = pm.getSystemOption().getValueBoolean("[ConfigurationOptions, Website, OnlyDownloadOrdersSubmittedForPayment]");
			if (onlyDownloadOrdersSubmittedForPayment) {
				extraWhereClause = " and exists(select 1 from order_tracking z2 where z2.transaction_id = z1.transaction_id and z2.order_tracking_type_domain_id >= 100120) and (z1.transaction_sub_type_domain_id <> 2200 or z1.transaction_sub_type_domain_id is null)";
			}

			changesCount += dataPipe.addNewOrChangedSlaveRecordsToMasterDB(internetConn, pm.getTransaction(), conn, now, extraFromClause, extraWhereClause, new DataPipe.DataDownloadListener() {
				public boolean postUpdate(int originalId, int newId, Hashtable data, boolean insert) throws Exception {
					return false;
				}
				public boolean preUpdate(int originalId, int existingMasterId, Hashtable data, boolean insert) throws Exception {
					// A positive existingMasterId means the order already exists on the master.
					// Its payments, lines and other sub entities are deleted there and reset on
					// the web before they are copied again. Both deletes are committed at once, so
					// the following line, payment and discount calls start from a clean order. If
					// either step fails, both sides are rolled back and the order is refused.
					if (existingMasterId > 0) {
						// exists, so clear the existing sub entities before they are downloaded again
						try {
							// delete all payments, lines, etc for this order
							TransactionManager.deleteTransactionSubEntities(conn, existingMasterId, true, null);
							// reset the downloaded sub entities on the web db
							TransactionManager.resetDownloadTransactionSubEntities(internetConn, originalId);
							conn.commit();
							internetConn.commit();
						} catch (Exception eere) {
							ExceptionManager.writeToErrorLog(eere);
							try {
								conn.rollback();
							} catch (Exception ee) {
								
							}
							try {
								internetConn.rollback();
							} catch (Exception ee) {
								
							}
							return false;
						}
						// Only re-downloaded orders get this default; a missing till_id becomes
						// 10.
						if (data.get("till_id") == null) {
							data.put("till_id", new Integer(10));
						}
						// Removes the closing tracking rows so the re-downloaded order is open
						// again on the master.
						reOpenTransactionIfClosed(existingMasterId, conn);
					}
					// A missing object_id concatenates to "null", which fails to parse and becomes
					// 0. Orders with no customer therefore pass; only a positive customer id must
					// map to a master customer.
					int custId = 0;
					try {
						custId = Integer.parseInt("" + data.get("object_id"));
					} catch (NumberFormatException ee) {
						custId = 0;
					}
					if (custId > 0 && translateForeignKeyId(internetConn, data, pm.getCustomer(), "object_id") == 0) {
						return false;
					}
					return true;
				}
			}, isMysqlVersion5());
			// Domain 1072 classifications point object_id at a transaction, so this must run after
			// the transaction call above.
			changesCount += dataPipe.addNewOrChangedSlaveRecordsToMasterDB(internetConn, pm.getAddressClsfn(), conn, now, "", " and z1.address_clsfn_domain_id=1072", new DataPipe.DataDownloadListener() {
				public boolean postUpdate(int originalId, int newId, Hashtable data, boolean insert) throws Exception {
					return false;
				}
				public boolean preUpdate(int originalId, int existingMasterId, Hashtable data, boolean insert) throws Exception {
					if (translateForeignKeyId(internetConn, data, pm.getTransaction(), "object_id") == 0) {
						return false;
					}
					if (translateForeignKeyId(internetConn, data, pm.getAddress(), "address_id") == 0) {
						return false;
					}
					return true;
				}
			}, isMysqlVersion5());
			// Lines need a mapped master transaction. Their purchase prices are then overwritten
			// from the master vendor article's current prices.
			changesCount += dataPipe.addNewOrChangedSlaveRecordsToMasterDB(internetConn, pm.getTransactionLine(), conn, now, new DataPipe.DataDownloadListener() {
				public boolean postUpdate(int originalId, int newId, Hashtable data, boolean insert) throws Exception {
					return false;
				}
				public boolean preUpdate(int originalId, int existingMasterId, Hashtable data, boolean insert) throws Exception {
					if (translateForeignKeyId(internetConn, data, pm.getTransaction(), "transaction_id") == 0) {
						return false;
					}
					Object obj = data.get("vendor_article_id");
					// The lookup runs only when the row carries vendor_article_id as an Integer;
					// any other type or a null leaves the downloaded prices untouched.
					if (obj != null && obj instanceof Integer) {
						int vendorArticleId = ((Integer)obj).intValue();
						co.obvanex.model.utils.Pair pair = VendorArticle.getPurchasePrice(conn, vendorArticleId);
						if (pair != null) {
							try {
								// Each price goes through float and is rounded half-even to two
								// places, e.g. a stored "9.5" becomes 9.50. An unparseable element
								// keeps the value already in data, and each of the two prices is
								// handled on its own.
								BigDecimal purchasePrice = new BigDecimal(Float.parseFloat("" + pair.get(0))).setScale(2,BigDecimal.ROUND_HALF_EVEN);
								data.put("purchase_price", purchasePrice);
							} catch (NumberFormatException ee) {
								
							}
							try {
								BigDecimal purchasePriceVAT = new BigDecimal(Float.parseFloat("" + pair.get(1))).setScale(2,BigDecimal.ROUND_HALF_EVEN);
								data.put("purchase_price_vat", purchasePriceVAT);
							} catch (NumberFormatException ee) {
								
							}
						}
					}
					return true;
				}
			}, isMysqlVersion5());
			// Payments map to master transactions in preUpdate. After each payment is written,
			// postUpdate may auto-allocate stock for the order.
			changesCount += dataPipe.addNewOrChangedSlaveRecordsToMasterDB(internetConn, pm.getTransactionPayment(), conn, now, new DataPipe.DataDownloadListener() {
				public boolean postUpdate(int originalId, int newId, Hashtable data, boolean insert) throws Exception {
					// Local switch, always false, so none of the println traces run.
					boolean debug = false;
					if (debug) {
						System.out.println(">>>>>>> postUpdate!!!!!!! start: " + data);
					}
					// A transaction_id that is not numeric throws NumberFormatException out of the
					// listener.
					int transactionId = Integer.parseInt("" + data.get("transaction_id"));
					if (debug) {
						System.out.println(">>>>>>> postUpdate!!!!!!! transactionId: " + transactionId);
					}
					// Auto-allocation happens only when the configuration option is set and the
					// persistence layer reports at least one payment for the transaction.
					if (transactionId > 0 && pm.getTransactionPayment().isPaymentExists(transactionId)) {
						if (debug) {
							System.out.println(">>>>>>> postUpdate!!!!!!! 20");
						}
						// attempt to auto-allocate the order if the option is set
						boolean autoAllocateStockOnDownload = pm.getSystemOption().getValueBoolean("[ConfigurationOptions, Website, AutoAllocateStockOnDownload]");
						if (autoAllocateStockOnDownload) {
							autoAllocateOrder(pm, conn, transactionId);
						}
					}
					if (debug) {
						System.out.println(">>>>>>> postUpdate!!!!!!! 30");
					}
					return false;
				}
				public boolean preUpdate(int originalId, int existingMasterId, Hashtable data, boolean insert) throws Exception {
					if (translateForeignKeyId(internetConn, data, pm.getTransaction(), "transaction_id") == 0) {
						return false;
					}
					return true;
				}
			}, isMysqlVersion5());
			// Discounts hang off lines, so this call must follow the transaction line call.
			changesCount += dataPipe.addNewOrChangedSlaveRecordsToMasterDB(internetConn, pm.getTransactionLineDiscount(), conn, now, new DataPipe.DataDownloadListener() {
				public boolean postUpdate(int originalId, int newId, Hashtable data, boolean insert) throws Exception {
					return false;
				}
				public boolean preUpdate(int originalId, int existingMasterId, Hashtable data, boolean insert) throws Exception {
					if (translateForeignKeyId(internetConn, data, pm.getTransactionLine(), "transaction_line_id") == 0) {
						return false;
					}
					return true;
				}
			}, isMysqlVersion5());
			changesCount += dataPipe.addNewOrChangedSlaveRecordsToMasterDB(internetConn, pm.getVoucher(), conn, now, new DataPipe.DataDownloadListener() {
				public boolean postUpdate(int originalId, int newId, Hashtable data, boolean insert) throws Exception {
					// Runs only when the master assigned a different id than the web row had. The
					// new code is built from the master id and written to both databases, so they
					// show the same voucher code.
					if (newId > 0 && originalId > 0 && newId != originalId) {
						// new voucher on master: set the voucher code from the new id on both DBs
						String voucherBarcode = "" + newId;
						// Left-pads with the prefix to ten characters, e.g. id 4521 gives "V00000"
						// plus "4521", which is "V000004521". A ten-digit id, the most an int can
						// have, takes no characters of the prefix.
						voucherBarcode = "V0000000000".substring(0,10-voucherBarcode.length()) + voucherBarcode;
						String sqlLocalDb = "update voucher set voucher_code = '" + voucherBarcode + "' where voucher_id = " + newId;
						Statement stmt = null;
						try {
							stmt = conn.createStatement();
							stmt.executeUpdate(sqlLocalDb);
							// Each database commits its own update at once, the local one first; a
							// failure on the web update leaves the local code already committed.
							conn.commit();
						} finally {
							try {stmt.close();} catch (Exception ee) {}
						}
						String sqlWeb = "update voucher set voucher_code = '" + voucherBarcode + "' where voucher_id = " + originalId;
						stmt = null;
						try {
							stmt = internetConn.createStatement();
							stmt.executeUpdate(sqlWeb);
							internetConn.commit();
						} finally {
							try {stmt.close();} catch (Exception ee) {}
						}
					}
					return false;
				}
				public boolean preUpdate(int originalId, int existingMasterId, Hashtable data, boolean insert) throws Exception {
					// The result is not checked, so a voucher whose line has no master id is still
					// accepted with its web line id left in data.
					translateForeignKeyId(internetConn, data, pm.getTransactionLine(), "transaction_line_id");
					// A redeeming payment is required to map only when the value is present, not
					// blank and not "0"; unredeemed vouchers pass without the lookup.
					if (data.get("redeemed_on_trans_payment_id") != null && !("" + data.get("redeemed_on_trans_payment_id")).trim().equals("") && !("" + data.get("redeemed_on_trans_payment_id")).equals("0")) {
						if (translateForeignKeyId(internetConn, data, pm.getTransactionPayment(), "redeemed_on_trans_payment_id") == 0) {
							return false;
						}
					}
					return true;
				}
			}, isMysqlVersion5());
			// Customer sites need their customer already on the master.
			changesCount += dataPipe.addNewOrChangedSlaveRecordsToMasterDB(internetConn, pm.getCustomerSite(), conn, now, new DataPipe.DataDownloadListener() {
				public boolean postUpdate(int originalId, int newId, Hashtable data, boolean insert) throws Exception {
					return false;
				}
				public boolean preUpdate(int originalId, int existingMasterId, Hashtable data, boolean insert) throws Exception {
					if (translateForeignKeyId(internetConn, data, pm.getCustomer(), "customer_id") == 0) {
						return false;
					}
					return true;
				}
			}, isMysqlVersion5());
			// Only tracking rows with master_order_tracking_id = 0 and a type of 100135 or lower
			// are taken.
			String enforceNewRowsOnlySQL = "and z1.master_order_tracking_id = 0 ";
			changesCount += dataPipe.addNewOrChangedSlaveRecordsToMasterDB(internetConn, pm.getOrderTracking(), conn, now, "", " and z1.order_tracking_type_domain_id <= 100135 " + enforceNewRowsOnlySQL, new DataPipe.DataDownloadListener() {
				public boolean postUpdate(int originalId, int newId, Hashtable data, boolean insert) throws Exception {
					return false;
				}
				public boolean preUpdate(int originalId, int existingMasterId, Hashtable data, boolean insert) throws Exception {
					if (translateForeignKeyId(internetConn, data, pm.getTransaction(), "transaction_id") == 0) {
						return false;
					}
					return true;
				}
			}, isMysqlVersion5());
			// The same master-id-of-zero filter, applied to transaction references.
			enforceNewRowsOnlySQL = "and z1.master_transaction_ref_id = 0 ";
			changesCount += dataPipe.addNewOrChangedSlaveRecordsToMasterDB(internetConn, pm.getTransactionRef(), conn, now, "", "" + enforceNewRowsOnlySQL, new DataPipe.DataDownloadListener() {
				public boolean postUpdate(int originalId, int newId, Hashtable data, boolean insert) throws Exception {
					return false;
				}
				public boolean preUpdate(int originalId, int existingMasterId, Hashtable data, boolean insert) throws Exception {
					if (translateForeignKeyId(internetConn, data, pm.getTransaction(), "transaction_id") == 0) {
						return false;
					}
					return true;
				}
			}, isMysqlVersion5());
			// Activities are joined to their classification z2, so only those with domain 1702 and
			// type 1601 or 1603 are copied, with no keys rewritten.
			changesCount += dataPipe.addNewOrChangedSlaveRecordsToMasterDB(internetConn, pm.getActivity(), conn, now, ", activity_clsfn z2 ", " and z1.activity_id = z2.activity_id and z2.activity_clsfn_domain_id=1702 and z2.activity_type_domain_id in (1601,1603)", new DataPipe.DataDownloadListener() {
				public boolean postUpdate(int originalId, int newId, Hashtable data, boolean insert) throws Exception {
					return false;
				}
				public boolean preUpdate(int originalId, int existingMasterId, Hashtable data, boolean insert) throws Exception {
					return true;
				}
			}, isMysqlVersion5());
			// Both the activity and the transaction in object_id must already be on the master, so
			// this call must follow the activity and transaction calls.
			changesCount += dataPipe.addNewOrChangedSlaveRecordsToMasterDB(internetConn, pm.getActivityClsfn(), conn, now, "", " and z1.activity_clsfn_domain_id=1702 and z1.activity_type_domain_id in (1601,1603)", new DataPipe.DataDownloadListener() {
				public boolean postUpdate(int originalId, int newId, Hashtable data, boolean insert) throws Exception {
					return false;
				}
				public boolean preUpdate(int originalId, int existingMasterId, Hashtable data, boolean insert) throws Exception {
					int id = translateForeignKeyId(internetConn, data, pm.getActivity(), "activity_id");
					if (id == 0) {
						return false;
					}
					id = translateForeignKeyId(internetConn, data, pm.getTransaction(), "object_id");
					if (id == 0) {
						return false;
					}
					return true;
				}
			}, isMysqlVersion5());

			// once all entities are downloaded, update the stock quantities, then delete the stock quantity adjustments
			if (lastUpload == null) {
				// Reads the stored time without writing it (now minus 24 hours when no row
				// exists), then moves it back two hours. For example, a stored 10:00 gives a stock
				// cut-off of 08:00.
				lastUpload = updateLastUpload(internetConn, now, false);
				PersistenceCalendar gc = new PersistenceCalendar();
				long time = PersistenceManager.getTimeInMillis();
				gc.setTimeInMillis(time);
				gc.setTime(lastUpload);
				gc.add(PersistenceCalendar.HOUR, -2);
				lastUpload = new Timestamp(gc.getTimeInMillis());
			}
			// Stock quantities are refreshed only after every entity above is in, and web stock
			// adjustments are removed only after that.
			DataPipe.updateStockQuantities(pm, conn, internetConn, lastUpload, false);
			removeStockAdjustments(pm, conn, internetConn);

			// Commits the whole download half, so a failure in the upload half below can roll back
			// only the work done after this point.
			commitAll(internetConn, conn, pm);

			// now1 becomes the last_upload time stored by the previous run; with no stored row it
			// keeps the server time read at the start. Every upload pipe below replicates master
			// changes since this value.
			stmt = internetConn.createStatement();
			try {
				ResultSet rs = stmt.executeQuery("select updated_on from last_upload where created_by = 'download'");
				if (rs.next()) {
					now1 = rs.getTimestamp(1);
				}
				rs.close();
			} finally {
				stmt.close();
			}

			
			// Pushes master customers to the web with a fixed column list. As in the other upload
			// pipes, the list ends with the key, updated_on, created_on, updated_on and
			// created_by. The last four of these are the count returned by
			// getNumTimestampControlFields.
			DataPipe customerDataPipe = new DataPipe() {
				public Vector getSourceColumns(String tablename, Connection conn) throws SQLException {
					Vector columnList = ArrayHelper.convertArrayToVector((new String[]{"customer_id", "name", "email_address",
							"user_password", "account_ref", "bio_id", "bio_blob_storage_id",
							"customer_type_domain_id", "web_access_type_domain_id",
							"gender", "dob", "marketing_opt_in",
							"marketing_source_domain_id", "credit_limit", "credit_terms_days", "vat_exempt",
							"vat_number", "vat_code_domain_id", "discount_percentage", "customer_id", "updated_on",
							"created_on", "updated_on", "created_by"}));
					return columnList;
				}

				public int getNumTimestampControlFields() {
					return 4;
				}

				// Column 1 carries the master customer id and is replaced by the web customer_id
				// whose master_customer_id equals it. For example, master 812 becomes "55" when
				// web row 55 points at 812; with no such row it becomes "null".
				public String preAssignNextSQLElement(int col, String columnName, String sqlElement) throws SQLException {
					String element = sqlElement;
					if (col == 1) { // master_customer_id
						int webId = getSlaveForeignKeyId(internetConn, pm.getCustomer(), element);
						if (webId == 0) {
							element = "null";
						} else {
							element = "" + webId;
						}
					}
					return element;
				}
				// Forwards to the SiteConnect given to the constructor, when there is one; every
				// pipe below does the same.
				public void incrementInactivityTimestamp() {
					if (getSiteConnect() != null) {
						getSiteConnect().incrementInactivityTime();
					}
				}
			};
			customerDataPipe.activateStatementCache();
			customerDataPipe.replicateChanges(conn, pm.getCustomer(), internetConn, now1, "", "");
			customerDataPipe.deactivateStatementCache();

			DataPipe addressDataPipe = new DataPipe() {
				public Vector getSourceColumns(String tablename, Connection conn) throws SQLException {
					// Drops the last three source columns and appends a five-column tail, so n
					// columns become n + 2, ending like the customer list.
					Vector columnList = super.getSourceColumns(tablename, conn);
					columnList.remove(columnList.size() - 1);
					columnList.remove(columnList.size() - 1);
					columnList.remove(columnList.size() - 1);
					columnList.add("address_id");
					columnList.add("updated_on");
					columnList.add("created_on");
					columnList.add("updated_on");
					columnList.add("created_by");
					return columnList;
				}

				public int getNumTimestampControlFields() {
					return 4;
				}

				public String preAssignNextSQLElement(int col, String columnName, String sqlElement) throws SQLException {
					String element = sqlElement;
					if (col == 1) { // master_address_id
						int webId = getSlaveForeignKeyId(internetConn, pm.getAddress(), element);
						if (webId == 0) {
							element = "null";
						} else {
							element = "" + webId;
						}
					}
					return element;
				}

				public void incrementInactivityTimestamp() {
					if (getSiteConnect() != null) {
						getSiteConnect().incrementInactivityTime();
					}
				}
			};
			addressDataPipe.activateStatementCache();
			addressDataPipe.replicateChanges(conn, pm.getAddress(), internetConn, now1, "", "");
			addressDataPipe.deactivateStatementCache();

			DataPipe addressClsfnDataPipe = new DataPipe() {
				public Vector getSourceColumns(String tablename, Connection conn) throws SQLException {
					Vector columnList = super.getSourceColumns(tablename, conn);
					columnList.remove(columnList.size() - 1);
					columnList.remove(columnList.size() - 1);
					columnList.remove(columnList.size() - 1);
					columnList.add("address_clsfn_id");
					columnList.add("updated_on");
					columnList.add("created_on");
					columnList.add("updated_on");
					columnList.add("created_by");
					return columnList;
				}

				public int getNumTimestampControlFields() {
					return 4;
				}

				// Column 1 becomes the web address classification id or "null". Columns 2 and 3
				// become the web customer and address ids; there a missing mapping is written as
				// "0", not "null".
				public String preAssignNextSQLElement(int col, String columnName, String sqlElement) throws SQLException {
					String element = sqlElement;
					if (col == 1) { // master_address_clsfn_id
						int webId = getSlaveForeignKeyId(internetConn, pm.getAddressClsfn(), element);
						if (webId == 0) {
							element = "null";
						} else {
							element = "" + webId;
						}
					} else if (col == 2) { // object_id
						int webId = getSlaveForeignKeyId(internetConn, pm.getCustomer(), element);
						element = "" + webId;
					} else if (col == 3) { // address_id
						int webId = getSlaveForeignKeyId(internetConn, pm.getAddress(), element);
						element = "" + webId;
					}
					return element;
				}

				public void incrementInactivityTimestamp() {
					if (getSiteConnect() != null) {
						getSiteConnect().incrementInactivityTime();
					}
				}
			};
			addressClsfnDataPipe.activateStatementCache();
			// Only customer-linked classifications (domain 1071) go back up.
			addressClsfnDataPipe.replicateChanges(conn, pm.getAddressClsfn(), internetConn, now1, "", " and z1.address_clsfn_domain_id = 1071");
			addressClsfnDataPipe.deactivateStatementCache();

			// Built here but run only after the customer site pipe. Only column 1 is matched by
			// position; the redeeming payment is matched by column name and mapped to its web
			// payment id.
			DataPipe voucherDataPipe = new DataPipe() {
				public Vector getSourceColumns(String tablename, Connection conn) throws SQLException {
					Vector columnList = super.getSourceColumns(tablename, conn);
					columnList.remove(columnList.size() - 1);
					columnList.remove(columnList.size() - 1);
					columnList.remove(columnList.size() - 1);
					columnList.add("voucher_id");
					columnList.add("updated_on");
					columnList.add("created_on");
					columnList.add("updated_on");
					columnList.add("created_by");
					return columnList;
				}

				public int getNumTimestampControlFields() {
					return 4;
				}

				public String preAssignNextSQLElement(int col, String columnName, String sqlElement) throws SQLException {
					String element = sqlElement;
					if (col == 1) { // master_voucher_id
						if (col == 1) { // master_voucher_id
							int webId = getSlaveForeignKeyId(internetConn, pm.getVoucher(), element);
							if (webId == 0) {
								element = "null";
							} else {
								element = "" + webId;
							}
						}
					} else {
						if (columnName.equalsIgnoreCase("redeemed_on_trans_payment_id")) {
							int webId = getSlaveForeignKeyId(internetConn, pm.getTransactionPayment(), element);
							element = "" + webId;
						}
					}
					return element;
				}

				public void incrementInactivityTimestamp() {
					if (getSiteConnect() != null) {
						getSiteConnect().incrementInactivityTime();
					}
				}
			};

			// Inserts transaction_id and updated_on before the last three source columns. Both
			// inserts use size minus 3, which points at the same element each time, so [..., X, A,
			// B, C] becomes [..., X, transaction_id, updated_on, A, B, C].
			DataPipe transactionDataPipe = new DataPipe() {
				public Vector getSourceColumns(String tablename, Connection conn) throws SQLException {
					Vector columnList = super.getSourceColumns(tablename, conn);
					columnList.insertElementAt("transaction_id", columnList.size() - 3);
					columnList.insertElementAt("updated_on", columnList.size() - 3);
					return columnList;
				}

				public int getNumTimestampControlFields() {
					return 4;
				}

				// Column 1 maps to the web transaction id or "null", column 4 is always sent as
				// "0", and column 5 (object_id) maps to the web customer id.
				public String preAssignNextSQLElement(int col, String columnName, String sqlElement) throws SQLException {
					String element = sqlElement;
					if (col == 1) { // master_transaction_id
						int webId = getSlaveForeignKeyId(internetConn, pm.getTransaction(), element);
						if (webId == 0) {
							element = "null";
						} else {
							element = "" + webId;
						}
					} else if (col == 4) {
						element = "0";
					} else if (col == 5) { // object_id
						int webId = getSlaveForeignKeyId(internetConn, pm.getCustomer(), element);
						element = "" + webId;
					}
					return element;
				}

				public void incrementInactivityTimestamp() {
					if (getSiteConnect() != null) {
						getSiteConnect().incrementInactivityTime();
					}
				}
			};
			transactionDataPipe.activateStatementCache();
			// Only sub type 2200 transactions go up, exactly the ones the download half excluded.
			transactionDataPipe.replicateChanges(conn, pm.getTransaction(), internetConn, now1, "", " and z1.transaction_sub_type_domain_id = 2200");
			transactionDataPipe.deactivateStatementCache();

			// Same column insertion as the transaction pipe; column 2 maps the master transaction
			// id to its web id.
			DataPipe transactionLineDataPipe = new DataPipe() {
				public Vector getSourceColumns(String tablename, Connection conn) throws SQLException {
					Vector columnList = super.getSourceColumns(tablename, conn);
					columnList.insertElementAt("transaction_line_id", columnList.size() - 3);
					columnList.insertElementAt("updated_on", columnList.size() - 3);
					return columnList;
				}

				public int getNumTimestampControlFields() {
					return 4;
				}

				public String preAssignNextSQLElement(int col, String columnName, String sqlElement) throws SQLException {
					String element = sqlElement;
					if (col == 1) { // master_transaction_line_id
						int webId = getSlaveForeignKeyId(internetConn, pm.getTransactionLine(), element);
						if (webId == 0) {
							element = "null";
						} else {
							element = "" + webId;
						}
					} else if (col == 2) { // transaction_id
						int webId = getSlaveForeignKeyId(internetConn, pm.getTransaction(), element);
						element = "" + webId;
					}
					return element;
				}

				public void incrementInactivityTimestamp() {
					if (getSiteConnect() != null) {
						getSiteConnect().incrementInactivityTime();
					}
				}
			};
			transactionLineDataPipe.activateStatementCache();
			// The extra from clause joins transaction_hdr so only lines of sub type 2200
			// transactions are pushed.
			transactionLineDataPipe.replicateChanges(conn, pm.getTransactionLine(), internetConn, now1, ", transaction_hdr th ", " and z1.transaction_id = th.transaction_id and th.transaction_sub_type_domain_id = 2200");
			transactionLineDataPipe.deactivateStatementCache();

			// Discounts map to web line ids, so this pipe runs after the line pipe.
			DataPipe transactionLineDiscountDataPipe = new DataPipe() {
				public Vector getSourceColumns(String tablename, Connection conn) throws SQLException {
					Vector columnList = super.getSourceColumns(tablename, conn);
					columnList.insertElementAt("transaction_line_discount_id", columnList.size() - 3);
					columnList.insertElementAt("updated_on", columnList.size() - 3);
					return columnList;
				}

				public int getNumTimestampControlFields() {
					return 4;
				}

				public String preAssignNextSQLElement(int col, String columnName, String sqlElement) throws SQLException {
					String element = sqlElement;
					if (col == 1) { // master_transaction_line_disc_id
						int webId = getSlaveForeignKeyId(internetConn, pm.getTransactionLineDiscount(), element);
						if (webId == 0) {
							element = "null";
						} else {
							element = "" + webId;
						}
					} else if (col == 2) { // transaction_line_id
						int webId = getSlaveForeignKeyId(internetConn, pm.getTransactionLine(), element);
						element = "" + webId;
					}
					return element;
				}

				public void incrementInactivityTimestamp() {
					if (getSiteConnect() != null) {
						getSiteConnect().incrementInactivityTime();
					}
				}
			};
			transactionLineDiscountDataPipe.activateStatementCache();
			// Joins through transaction_line to reach the transaction's sub type.
			transactionLineDiscountDataPipe.replicateChanges(conn, pm.getTransactionLineDiscount(), internetConn, now1, ", transaction_line tl, transaction_hdr th ", " and z1.transaction_line_id = tl.transaction_line_id and tl.transaction_id = th.transaction_id and th.transaction_sub_type_domain_id = 2200");
			transactionLineDiscountDataPipe.deactivateStatementCache();

			// Payments of sub type 2200 transactions, with column 2 mapped to the web transaction
			// id.
			DataPipe transactionPaymentPipe = new DataPipe() {
				public Vector getSourceColumns(String tablename, Connection conn) throws SQLException {
					Vector columnList = super.getSourceColumns(tablename, conn);
					columnList.insertElementAt("transaction_payment_id", columnList.size() - 3);
					columnList.insertElementAt("updated_on", columnList.size() - 3);
					return columnList;
				}

				public int getNumTimestampControlFields() {
					return 4;
				}

				public String preAssignNextSQLElement(int col, String columnName, String sqlElement) throws SQLException {
					String element = sqlElement;
					if (col == 1) { // master_transaction_payment_id
						int webId = getSlaveForeignKeyId(internetConn, pm.getTransactionPayment(), element);
						if (webId == 0) {
							element = "null";
						} else {
							element = "" + webId;
						}
					} else if (col == 2) { // transaction_id
						int webId = getSlaveForeignKeyId(internetConn, pm.getTransaction(), element);
						element = "" + webId;
					}
					return element;
				}

				public void incrementInactivityTimestamp() {
					if (getSiteConnect() != null) {
						getSiteConnect().incrementInactivityTime();
					}
				}
			};
			transactionPaymentPipe.activateStatementCache();
			transactionPaymentPipe.replicateChanges(conn, pm.getTransactionPayment(), internetConn, now1, ", transaction_hdr th ", " and z1.transaction_id = th.transaction_id and th.transaction_sub_type_domain_id = 2200");
			transactionPaymentPipe.deactivateStatementCache();

			// Fixed column list with no getNumTimestampControlFields override, so the DataPipe
			// default applies. Column 1 is always sent as "null", and column 2 maps to the web
			// transaction id.
			DataPipe trackingDataPipe = new DataPipe() {
				public Vector getSourceColumns(String tablename, Connection conn) throws SQLException {
					Vector columnList = ArrayHelper.convertArrayToVector((new String[]{"order_tracking_id", "transaction_id", "order_tracking_type_domain_id",
							"till_id", "order_tracking_id", "updated_on", "created_on", "updated_on",
							"created_by"}));
					return columnList;
				}

				public String preAssignNextSQLElement(int col, String columnName, String sqlElement) throws SQLException {
					String element = sqlElement;
					if (col == 1) { // master_order_tracking_id
						element = "null";
					} else if (col == 2) { // transaction_id
						int webId = getSlaveForeignKeyId(internetConn, pm.getTransaction(), element);
						element = "" + webId;
					}
					return element;
				}

				public void incrementInactivityTimestamp() {
					if (getSiteConnect() != null) {
						getSiteConnect().incrementInactivityTime();
					}
				}
			};
			trackingDataPipe.activateStatementCache();
			// Tracking goes up for sub type 2200 transactions and for any transaction on a till of
			// the default internet site.
			trackingDataPipe.replicateChanges(conn, pm.getOrderTracking(), internetConn, now1, ", transaction_hdr th, till t ", " and th.transaction_id = z1.transaction_id and t.till_id = th.till_id and ((th.transaction_sub_type_domain_id is not null and th.transaction_sub_type_domain_id = 2200) or t.site_id = " + Site.DEFAULT_INTERNET_SITE_ID + ")");
			trackingDataPipe.deactivateStatementCache();

			// Like the tracking pipe: column 1 is forced to "null" and column 2 maps to the web
			// transaction.
			DataPipe transRefDataPipe = new DataPipe() {
				public Vector getSourceColumns(String tablename, Connection conn) throws SQLException {
					Vector columnList = ArrayHelper.convertArrayToVector((new String[]{"transaction_ref_id", "transaction_id", "ref_type_domain_id", "ref_domain_id",
							"ref_code", "ref_description", "ref_value", "transaction_ref_id",
							"updated_on", "created_on", "updated_on", "created_by"}));
					return columnList;
				}

				public String preAssignNextSQLElement(int col, String columnName, String sqlElement) throws SQLException {
					String element = sqlElement;
					if (col == 1) { // master_transaction_ref_id
						element = "null";
					} else if (col == 2) { // transaction_id
						int webId = getSlaveForeignKeyId(internetConn, pm.getTransaction(), element);
						element = "" + webId;
					}
					return element;
				}

				public void incrementInactivityTimestamp() {
					if (getSiteConnect() != null) {
						getSiteConnect().incrementInactivityTime();
					}
				}
			};
			transRefDataPipe.activateStatementCache();
			// Only references of transaction type 1032 on tills of the default internet site are
			// pushed.
			transRefDataPipe.replicateChanges(conn, pm.getTransactionRef(), internetConn, now1, ", transaction_hdr th, till t ", " and th.transaction_id = z1.transaction_id and t.till_id = th.till_id and (th.transaction_type_domain_id = 1032 and t.site_id = " + Site.DEFAULT_INTERNET_SITE_ID + ")");
			transRefDataPipe.deactivateStatementCache();

			// Differs from the earlier classification pipe only in mapping object_id to a web
			// transaction, not a customer; it covers domain 1072.
			DataPipe addressClsfnDataPipe1 = new DataPipe() {
				public Vector getSourceColumns(String tablename, Connection conn) throws SQLException {
					Vector columnList = super.getSourceColumns(tablename, conn);
					columnList.remove(columnList.size() - 1);
					columnList.remove(columnList.size() - 1);
					columnList.remove(columnList.size() - 1);
					columnList.add("address_clsfn_id");
					columnList.add("updated_on");
					columnList.add("created_on");
					columnList.add("updated_on");
					columnList.add("created_by");
					return columnList;
				}

				public int getNumTimestampControlFields() {
					return 4;
				}

				public String preAssignNextSQLElement(int col, String columnName, String sqlElement) throws SQLException {
					String element = sqlElement;
					if (col == 1) { // master_address_clsfn_id
						int webId = getSlaveForeignKeyId(internetConn, pm.getAddressClsfn(), element);
						if (webId == 0) {
							element = "null";
						} else {
							element = "" + webId;
						}
					} else if (col == 2) { // object_id
						int webId = getSlaveForeignKeyId(internetConn, pm.getTransaction(), element);
						element = "" + webId;
					} else if (col == 3) { // address_id
						int webId = getSlaveForeignKeyId(internetConn, pm.getAddress(), element);
						element = "" + webId;
					}
					return element;
				}

				public void incrementInactivityTimestamp() {
					if (getSiteConnect() != null) {
						getSiteConnect().incrementInactivityTime();
					}
				}
			};
			addressClsfnDataPipe1.activateStatementCache();
			// Unlike every other replicateChanges call here, this one passes the two extra flags
			// false and true.
			addressClsfnDataPipe1.replicateChanges(conn, pm.getAddressClsfn(), internetConn, now1, ", transaction_hdr th ", " and th.transaction_id = z1.object_id and th.transaction_sub_type_domain_id = 2200 and z1.address_clsfn_domain_id=1072", false, true);
			addressClsfnDataPipe1.deactivateStatementCache();

			DataPipe customerSiteDataPipe = new DataPipe() {
				public Vector getSourceColumns(String tablename, Connection conn) throws SQLException {
					Vector columnList = super.getSourceColumns(tablename, conn);
					columnList.remove(columnList.size() - 1);
					columnList.remove(columnList.size() - 1);
					columnList.remove(columnList.size() - 1);
					columnList.add("customer_site_id");
					columnList.add("updated_on");
					columnList.add("created_on");
					columnList.add("updated_on");
					columnList.add("created_by");
					return columnList;
				}

				public int getNumTimestampControlFields() {
					return 4;
				}

				public String preAssignNextSQLElement(int col, String columnName, String sqlElement) throws SQLException {
					String element = sqlElement;
					if (col == 1) { // master_customer_site_id
						int webId = getSlaveForeignKeyId(internetConn, pm.getCustomerSite(), element);
						if (webId == 0) {
							element = "null";
						} else {
							element = "" + webId;
						}
					}
					return element;
				}

				public void incrementInactivityTimestamp() {
					if (getSiteConnect() != null) {
						getSiteConnect().incrementInactivityTime();
					}
				}
			};
			customerSiteDataPipe.activateStatementCache();
			customerSiteDataPipe.replicateChanges(conn, pm.getCustomerSite(), internetConn, now1, "", "");
			customerSiteDataPipe.deactivateStatementCache();

			voucherDataPipe.activateStatementCache();
			voucherDataPipe.replicateChanges(conn, pm.getVoucher(), internetConn, now1, "", "");
			voucherDataPipe.deactivateStatementCache();

			// A plain DataPipe with default columns; only discount schemes with activation type
			// 1093 are pushed.
			DataPipe discountSchemeDataPipe = new DataPipe();
			discountSchemeDataPipe.activateStatementCache();
			discountSchemeDataPipe.replicateChanges(conn, pm.getDiscountScheme(), internetConn, now1, "", " and z1.activation_type_domain_id = 1093");
			discountSchemeDataPipe.deactivateStatementCache();

			// log the current date of now as the last time of upload
			updateLastUpload(internetConn, now, true);

			// lastUpload takes local time only when the local clock is behind the server by at
			// most two hours; otherwise it takes server time. With server 12:00: local 11:30 gives
			// 11:30, local 09:30 gives 12:00, and local 12:10 gives 12:00.
			GregorianCalendar moreThanTwoHoursOut = new GregorianCalendar();
			moreThanTwoHoursOut.setTime(now);
			moreThanTwoHoursOut.add(GregorianCalendar.HOUR, -2);
			long localTime = System.currentTimeMillis();
			long serverTime = now.getTime();
			boolean isLocalTimeMoreThanTwoHoursSlow = localTime < moreThanTwoHoursOut.getTimeInMillis();
			lastUpload = (localTime < serverTime && !isLocalTimeMoreThanTwoHoursSlow) ? new Timestamp(localTime) : now; // the earlier of local and server time
			commitAll(internetConn, conn, pm);
			// delete the forced upload download web sync date file
			if (new File("forceWebSyncUploadFromDate.ini").exists()) {
				new File("forceWebSyncUploadFromDate.ini").delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// If any rollback or the close fails, the original exception is logged and rethrown;
			// the rollback failure itself is dropped.
			try {
				pm.rollback();
				internetConn.rollback();
				internetConn.close();
				ExceptionManager.writeToErrorLog(e);
			} catch (Exception ee) {
				ExceptionManager.writeToErrorLog(e);
				throw e;
			}
			ExceptionManager.writeToErrorLog(e);
			throw e;
		} finally {
			dataPipe.deactivateStatementCache();
		}
		return changesCount;
	}

	/**
	 * Returns null when forceWebSyncUploadFromDate.ini is absent. Otherwise its contents are read
	 * first as dd/MM/yyyy (local midnight); if that fails, or gives exactly zero, they are read as
	 * epoch milliseconds. If both fail, null is returned and the errors are logged.
	 */
	public static Timestamp getForcedOverrideDate() throws IOException {
		String fileName = "forceWebSyncUploadFromDate.ini";
		Timestamp forceWebSyncUploadFromDate = null;
		if (new File(fileName).exists()) {
			ExceptionManager.writeToErrorLog("Found web sync download override date in file forceWebSyncUploadFromDate.ini");
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			String forceWebSyncUploadFromDateStr = FileHelper.readFileToString(new File("forceWebSyncUploadFromDate.ini"));
			ExceptionManager.writeToErrorLog("   forceWebSyncUploadFromDateStr: " + forceWebSyncUploadFromDateStr);
			long forceWebSyncUploadFromDateInMillis = 0;
			try {
				forceWebSyncUploadFromDateInMillis = sdf.parse(forceWebSyncUploadFromDateStr).getTime();
			} catch (Exception eer) {
				ExceptionManager.writeToErrorLog(eer);
				forceWebSyncUploadFromDateInMillis = 0;
			}
			ExceptionManager.writeToErrorLog("   forceWebSyncUploadFromDateInMillis: " + forceWebSyncUploadFromDateInMillis);
			try {
				if (forceWebSyncUploadFromDateInMillis == 0) {
					// Long.parseLong accepts no surrounding whitespace, so a millisecond value
					// followed by a newline ends in null.
					forceWebSyncUploadFromDateInMillis = Long.parseLong("" + forceWebSyncUploadFromDateStr);
				}
				forceWebSyncUploadFromDate = new Timestamp(forceWebSyncUploadFromDateInMillis);
			} catch (NumberFormatException nfe) {
				ExceptionManager.writeToErrorLog(nfe);
				forceWebSyncUploadFromDate = null;
			}
		}
		return forceWebSyncUploadFromDate;
	}

	/**
	 * Commit order is persistence manager, master connection, then web connection. A failure
	 * part-way leaves the earlier ones committed.
	 */
	private void commitAll(final Connection internetConn, final Connection conn, final PersistenceManager pm) throws SQLException {
		pm.commit();
		conn.commit();
		internetConn.commit();
	}

	/**
	 * Clears web stock reservations once the master shows the order reached a listed tracking
	 * state. When orders are downloaded only after payment submission, it also expires stale
	 * reservations, and for short windows voids old zero-value orders. It finally drops web
	 * adjustments older than a month. Every step after the first query runs only when the web has
	 * at least one adjustment.
	 */
	private void removeStockAdjustments(final PersistenceManager pm, final Connection conn, final Connection internetConn) throws SQLException {
		/*
		 * delete the web stock adjustments of orders whose master order tracking is in one of the listed states
		 */

		String sql = "select t.transaction_id, t.master_transaction_id from vendor_article_stock_adj a, transaction_hdr t where a.transaction_id = t.transaction_id";
		Statement stmt1 = internetConn.createStatement();
		try {
			// Maps each master transaction id back to the web transaction id that owns the
			// adjustment; transIdList collects the master ids for the IN clause.
			Hashtable idConvert = new Hashtable();
			String transIdList = "";
			ResultSet rs1 = stmt1.executeQuery(sql);
			while (rs1.next()) {
				int transId = rs1.getInt(1);
				int masterTransId = rs1.getInt(2);
				idConvert.put(new Integer(masterTransId), new Integer(transId));
				if (!transIdList.equals("")) {
					transIdList += ",";
				}
				transIdList += masterTransId;
			}

			if (!transIdList.equals("")) {
				int orderTrackingId = 0;
				// Tracking types 100137, 100140, 100145, 100150 and 100160 release the web
				// reservation.
				String sql1 = "select t.transaction_id, ot.order_tracking_type_domain_id from transaction_hdr t, order_tracking ot where ot.transaction_id = t.transaction_id and ot.order_tracking_type_domain_id in (100137,100140,100145,100150,100160) and t.transaction_id in (" + transIdList + ")";

				// stmt1 is switched from the web to the master connection; the outer finally
				// closes whichever statement it holds by then.
				stmt1.close();
				stmt1 = conn.createStatement();
				rs1 = stmt1.executeQuery(sql1);
				while (rs1.next()) {
					int masterTransId = rs1.getInt(1);
					orderTrackingId = rs1.getInt(2);
					int transId = ((Integer) idConvert.get(new Integer(masterTransId))).intValue();
					String sql2 = "delete from vendor_article_stock_adj where transaction_id = " + transId;
					Statement stmt2 = internetConn.createStatement();
					try {
						stmt2.executeUpdate(sql2);
					} finally {
						stmt2.close();
					}
					// Cancelled orders also lose their stock list adjustments, not only the stock
					// adjustments.
					if (orderTrackingId == OrderTracking.TYPE_CANCELLED) {
						// also delete the stock list adjustments
						sql2 = "delete from vendor_article_stock_list_adj where transaction_id = " + transId;
						stmt2 = internetConn.createStatement();
						try {
							stmt2.executeUpdate(sql2);
						} finally {
							stmt2.close();
						}
					}
				}
				boolean onlyDownloadOrdersSubmittedForPayment = pm.getSystemOption().getValueBoolean("[ConfigurationOptions, Website, OnlyDownloadOrdersSubmittedForPayment]");
				if (onlyDownloadOrdersSubmittedForPayment) {
					// keep the stock reservations for the configured number of minutes (60 if not set)
					int minutesToKeepStockReservations = pm.getSystemOption().getValueInt("[ConfigurationOptions, Website, MinutesToKeepWebStockReservations]");
					int deleteStockAllocsLessThan = 100120;
					if (minutesToKeepStockReservations == 0) {
						minutesToKeepStockReservations = 60;
					}
					boolean useHamleysNoFulfilmentOrderCleardownRule = false;
					// A window of 20 minutes or less raises the tracking threshold from 100120 to
					// 100130 and turns on voiding of old unpaid orders.
					if (minutesToKeepStockReservations <= 20) {
						// quick clearing of the website allocations
						useHamleysNoFulfilmentOrderCleardownRule = true;
					}
					if (useHamleysNoFulfilmentOrderCleardownRule) {
						deleteStockAllocsLessThan = 100130;
					}
					
					// Deletes reservations older than the window unless the order already has
					// tracking at or above the threshold. For example, with a 15-minute window, a
					// 30-minute-old reservation without tracking of 100130 or higher is removed.
					String sql3 = "delete from vendor_article_stock_adj where updated_on < date_sub(now(), INTERVAL " + minutesToKeepStockReservations + " MINUTE) ";
					sql3 += " and not exists (select 1 from order_tracking ot where ot.transaction_id = vendor_article_stock_adj.transaction_id and ot.order_tracking_type_domain_id >= " + deleteStockAllocsLessThan + ") ";
					Statement stmt3 = internetConn.createStatement();
					try {
						stmt3.executeUpdate(sql3);
					} finally {
						stmt3.close();
					}
					if (useHamleysNoFulfilmentOrderCleardownRule) {
						// void unpaid orders with 0 totals older than daysOrderToKeepVisible days
						int daysOrderToKeepVisible = 3;
						// Selects master orders older than three days with zero total and no
						// payment transaction, and with no tracking of 100150 or higher.
						String sql4 = "select th.transaction_id from transaction_hdr th where th.updated_on < (CURRENT_TIMESTAMP - " + daysOrderToKeepVisible + ")";
						sql4 += " and th.transaction_total = 0 and th.payment_trans_id = 0 ";
						sql4 += " and not exists (select 1 from order_tracking ot where ot.transaction_id = th.transaction_id and ot.order_tracking_type_domain_id >= " + 100150 + ") ";
						Statement stmt4 = conn.createStatement();
						try {
							ExceptionManager.writeToErrorLog("sql23232a: " + sql4);
							ResultSet rs = stmt4.executeQuery(sql4);
							ArrayList al = new ArrayList();
							while (rs.next()) {
								al.add(new Integer(rs.getInt(1)));
							}
							rs.close();
							if (al.size() > 0) {
								Iterator it = al.iterator();
								while (it.hasNext()) {
									int transId = ((Integer)it.next()).intValue();
									ExceptionManager.writeToErrorLog("   voiding transactionId: " + transId);
									// Voiding inserts a 100160 tracking row with till 10 on the
									// master. The ids are collected first and the result set
									// closed before stmt4 is reused for these inserts.
									stmt4.executeUpdate("insert into order_tracking (transaction_id, order_tracking_type_domain_id, till_id) values (" + transId + "," + 100160 + ",10)");
									ExceptionManager.writeToErrorLog("   voiding transactionId: " + transId + "    sql: " + sql);
								}
								// Commits only when at least one order was voided; any error in
								// this block is logged and swallowed, so the month cleanup still
								// runs.
								conn.commit();
							}
						} catch (Exception eefs) {
							ExceptionManager.writeToErrorLog(eefs);
						} finally {
							stmt4.close();
						}
					}
				}
				sql = "delete from vendor_article_stock_adj where updated_on < date_sub(now(), INTERVAL 1 MONTH) "; // clear out adjustments older than a month
				Statement stmt3 = internetConn.createStatement();
				try {
					stmt3.executeUpdate(sql);
				} finally {
					stmt3.close();
				}
			}
		} finally {
			stmt1.close();
		}
	}

	/**
	 * Returns the stored download time, or now minus 24 hours when no row exists. For example,
	 * with no row and now at 12:00, it returns 12:00 on the previous day. With update set, it also
	 * writes now, inserting the row first when missing. On any error the value found so far is
	 * logged and returned, not thrown.
	 */
	protected Timestamp updateLastUpload(final Connection internetConn, final Timestamp now, boolean update) throws SQLException {
		boolean debug = false;
		Timestamp lastUpload = now;
		Statement stmt = internetConn.createStatement();
		try {
			String sql = "select updated_on from last_upload where created_by = 'download'";
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next()) {
				lastUpload = rs.getTimestamp(1);
			} else {
				PersistenceCalendar gc = new PersistenceCalendar();
				gc.setTime(now);
				gc.add(PersistenceCalendar.HOUR, -24);
				lastUpload = new Timestamp(gc.getTimeInMillis());
				if (update) {
					// The Timestamp is embedded through its toString form (yyyy-mm-dd
					// hh:mm:ss.fffffffff) as a quoted literal.
					sql = "insert into last_upload (updated_on, created_by) values ('" + now + "','download')";
					stmt.executeUpdate(sql);
				}
			}
			if (update) {
				// Also runs right after the insert, rewriting the same value.
				sql = "update last_upload set updated_on = '" + now + "' where created_by = 'download'";
				stmt.executeUpdate(sql);
			}
			// debug is always false, so this throw never runs.
			if (debug) {
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				throw new Exception("debug: update: " + update + "   now: " + sdf.format(now) + "   sql: " + sql);
			}
		} catch (Exception erere) {
			ExceptionManager.writeToErrorLog(erere);
			return lastUpload;
		} finally {
			stmt.close();
		}
		return lastUpload;
	}

	/**
	 * Deleting the 100150 and 100160 tracking rows is what reopens the order; other tracking rows
	 * stay.
	 */
	void reOpenTransactionIfClosed(int newId, Connection conn) throws SQLException {
		// remove the closing order tracking entries so the transaction is open again
		Statement stmt = conn.createStatement();
		try {
			stmt.executeUpdate("delete from order_tracking where transaction_id = " + newId + " and " + "order_tracking_type_domain_id" + " in (" + 100150 + "," + 100160 + ")");
		} finally {
			stmt.close();
		}
	}

	/**
	 * Replaces data[column] with the master id found on the web row, and returns it. For example,
	 * transaction_id 37 whose web row has master_transaction_id 9051 becomes Integer 9051. On 0
	 * the web id is left in place, and callers treat 0 as an unmapped parent.
	 */
	int translateForeignKeyId(final Connection internetConn, final Hashtable data, final PersistenceObject po, final String column) throws Exception {
		int id = getMasterForeignKeyId(internetConn, po, "" + data.get(column));
		if (id > 0) {
			data.put(column, new Integer(id));
		}
		return id;
	}

	private int getMasterForeignKeyId(final Connection internetConn, final PersistenceObject po, final String keyId) throws Exception {
		int id = 0;
		// Built from the object's table and key names, with a master_ prefix on the key column, so
		// every mapped web table must carry such a column.
		String sql = "select master_" + po.getPrimaryKeyColumnName() + " from " + po.getTableName() + " where " + po.getPrimaryKeyColumnName() + " = ?";
		writeToDownloadLog("     debug: " + sql + " [" + keyId + "]");
		PreparedStatement stmt = internetConn.prepareStatement(sql);
		try {
			// A null value concatenates to "null" and is bound as SQL NULL, which matches no row,
			// so the result is 0.
			if (keyId == null || keyId.equals("null")) {
				stmt.setNull(1, Types.VARCHAR);
			} else {
				stmt.setString(1, keyId);
			}
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				id = rs.getInt(1);
			}
		} catch (Exception ee1a) {
			id = 0;
			throw ee1a;
		} finally {
			stmt.close();
		}
		writeToDownloadLog("        id: " + id);
		return id;
	}

	/**
	 * The reverse of getMasterForeignKeyId: finds the web key whose master_ column equals keyId.
	 * keyId is placed in the SQL unquoted; "null" gives "= null", which matches nothing, so 0 is
	 * returned.
	 */
	public static int getSlaveForeignKeyId(final Connection internetConn, final PersistenceObject po, final String keyId) throws SQLException {
		int id = 0;
		String sql = "select " + po.getPrimaryKeyColumnName() + " from " + po.getTableName() + " where master_" + po.getPrimaryKeyColumnName() + " = " + keyId;
		Statement stmt = internetConn.createStatement();
		try {
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next()) {
				id = rs.getInt(1);
			}
		} finally {
			stmt.close();
		}
		return id;
	}

	/**
	 * Appends one timestamped line per call. Text of exactly "\n" writes a bare newline with no
	 * time. Write failures are logged, never thrown.
	 */
	public static void writeToDownloadLog(String text) {
		String newLine = "\n";
		FileOutputStream fo = null;
		try {
			fo = new FileOutputStream(LOG_FILE, true);
			if (text.equals("\n")) {
				fo.write(newLine.getBytes());
			} else {
				fo.write((SDF.format(PersistenceManager.getTime()) + "  " + text + newLine).getBytes());
			}
			fo.flush();
		} catch (IOException e1) {
			ExceptionManager.writeToErrorLog(e1);
		} finally {
			if (fo != null) {
				try {
					fo.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	private void checkWebsiteVersion(final Connection conn) {
		setMysqlVersion5(calcIsMysqlVersion5(conn));
	}

	/**
	 * True when the server's version() is 5 or later (MySQL 5, 8, MariaDB 10 ...). Any error or
	 * empty result gives false. The flag is passed to every download call.
	 */
	public static boolean calcIsMysqlVersion5(final Connection conn) {
		Statement stmt = null;
		boolean isMysql5 = false;
		try {
			String sql = "select version()";
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			String version = "";
			if (rs.next()) {
				version = rs.getString(1);
			}
			// Keeps only the leading digits: "8.0.33" gives 8 and true, "10.4.12" gives 10 and
			// true, "4.1.22" gives 4 and false.
			isMysql5 = Integer.parseInt(version.replaceFirst("[^0-9].*", "")) >= 5;
		} catch (Exception ee) {
			// soak
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return isMysql5;
	}

	public boolean isMysqlVersion5() {
		return mysqlVersion5;
	}

	public void setMysqlVersion5(boolean mysqlVersion5) {
		this.mysqlVersion5 = mysqlVersion5;
	}

	/**
	 * Allocates stock for one master order. Its lines, joined to their vendor articles, become
	 * OrderImportModel items numbered from 0 as sale lines with no wrapping and no message. They
	 * are handed to MultiChannelFeedAdapter together with the site that StockManager reports for
	 * the transaction.
	 */
	public static void autoAllocateOrder(final PersistenceManager pm, final Connection conn, final int transId) throws Exception, SQLException {

		int transactionId = transId;
		Statement stmt3 = null;
		try {
			String sql3 = "select va.vendor_article_id,\n" +
											"       va.vendor_article_code,\n" + 
											"       va.short_description,\n" + 
											"       tl.quantity,\n" + 
											"       tl.unit_price,\n" + 
											"       tl.transaction_line_id\n" + 
											"  from vendor_article va,\n" + 
											"       " + TransactionLine.TABLE_NAME + " tl\n" + 
											" where tl." + "transaction_id" + " = " + transactionId + "\n" + 
											"   and tl." + "vendor_article_id" + " = va." + "vendor_article_id";
			stmt3 = conn.createStatement();
			// The inner join drops lines whose vendor article is missing; quantity is read with
			// getInt, so any fractional part is lost.
			ResultSet rs3 = stmt3.executeQuery(sql3);
			int siteId = StockManager.getSiteId(pm, transactionId);
			int idx = 0;
			OrderImportModel oim = new OrderImportModel(pm, new ArrayList());
			while (rs3.next()) {
				int vendorArticleId = rs3.getInt(1);
				int quantity = rs3.getInt(4);
				float unitPrice = rs3.getFloat(5);
				int transactionLineId = rs3.getInt(6);
				oim.addItem(idx, 0, 0, vendorArticleId, quantity, unitPrice, 0f,
										TransactionLine.WRAPPING_TYPE_NO_WRAPPING, 0f, TransactionLine.MESSAGE_TYPE_NO_MESSAGE, null, 0f,
										transactionLineId, TransactionLine.TYPE_SALE, true);
				idx++;
			}
			MultiChannelFeedAdapter.autoAllocatedOrder(pm, siteId, oim, transactionId);
		} catch (Exception eere) {
			throw eere;
		} finally {
			if (stmt3 != null) {
				stmt3.close();
			}
		}
	}

	public SiteConnect getSiteConnect() {
		return siteConnect;
	}

	public void setSiteConnect(SiteConnect siteConnect) {
		this.siteConnect = siteConnect;
	}
}
