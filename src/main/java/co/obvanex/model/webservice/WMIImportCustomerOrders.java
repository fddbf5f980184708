/*
 * Imports customer sales orders from a delimited text file, one row per order line, into the
 * connected company database. After initialise swaps the persistence manager onto a
 * non-auto-commit IRWEBSERVICE connection, run reads all rows and groups adjacent rows that share
 * a normalised DBOREF into one order. The first row of each group creates the customer and
 * addresses, and every row adds an item to an OrderImportModel. The order is written through
 * saveTransaction when the reference changes and once more after the loop, with one commit per
 * order. A failing row is reported and skipped without stopping the import.
 */
package co.obvanex.model.webservice;

import co.obvanex.model.OrderImportModel;
import co.obvanex.model.utils.Triplet;
import co.obvanex.model.utils.helpers.FileHelper;
import co.obvanex.model.utils.helpers.SalesForceIntegrationHelper;
import co.obvanex.model.website.flightdeck.FlightDeckUtils;
import co.obvanex.persistence.AddressClsfn;
import co.obvanex.persistence.TransactionLine;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

public class WMIImportCustomerOrders extends WebserviceModelImplementation {

	/**
	 * Read into one hashtable per row keyed by column header; rows of one order must be
	 * consecutive, since grouping only compares each row with the previous one.
	 */
	File ordersImportFile  = null;
	boolean testOnly = false;
	String firstColumnHeader = null;
	
	/**
	 * If setupPM fails, the persistence manager is torn down before the exception is rethrown, so
	 * a failed construction leaves no open setup behind.
	 */
	public WMIImportCustomerOrders(String companyName, File ordersImportFile, String firstColumnHeader, boolean testOnly) throws Exception {

		try {
			this.companyName = companyName;
			this.ordersImportFile = ordersImportFile;
			this.testOnly = testOnly;
			this.firstColumnHeader = firstColumnHeader;
			setupPM(companyName);

		} catch (Exception ee) {
			teardownPM();
			throw ee;
		}
	}

	/**
	 * Resolves site and till for the import service, runs the generator and trigger check once
	 * unless testOnly, then replaces the initial connection with an IRWEBSERVICE one; run refuses
	 * to start unless this returned true.
	 */
	@Override
	public boolean initialise() throws Exception {
		
		boolean debug=false;
		boolean success = setSiteAndTillForService(WEBSERVICE_KEY_IMPORT_SERVICE);
		if (success && !hasRunGeneratorCheck() && !testOnly) {
			System.out.println("Running generator and trigger check start.");
			success = runGeneratorandTriggerCheck(pm, siteId, tillId, false, false);
			System.out.println("Running generator and trigger check complete.");
		}

		if (debug) System.out.println("closing initial connection");
		// Every later query and commit goes through the IRWEBSERVICE connection set below, so the
		// initial one is closed first.
		pm.getConnection().close();
		if (debug) System.out.println("opeing new IRWEBSERVICE connection start");

		Connection conn = null;
		try {
			conn = FlightDeckUtils.getConnection(companyName, false, "IRWEBSERVICE");
		} catch (Exception ee) {
			// Appending "" turns a null message into "null", so indexOf cannot throw here.
			if ((ee.getMessage()+"").indexOf("name and password are not defined")>-1 ) {
				throw new Exception("The IR webservice host FB database needs a user added called IRWEBSERVICE with the same password as SYSDBA. New trigger rules will then be applied that only run when this user is logged in. This allows the host database to receive data that is then synchronised.");
			}
			throw ee;
		}
		// With auto-commit off, nothing persists until saveTransaction calls pm.commit, so each
		// order is committed as one unit.
		conn.setAutoCommit(false);
		pm.setConnection(conn);

		if (debug) System.out.println("opening new IRWEBSERVICE connection complete.");

		// The connection is swapped even when success is false; only this flag stops run.
		setInitialised(success);
		
		if (debug) System.out.println("WMIPImportCustomerOrders complete.");
		
		return success;
	}

	@Override
	public void run() throws Exception {
		if (!isInitialised()) throw new Exception("Service has not successfully initialised. Exiting.");
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		Connection conn = null;
		try {
			conn = pm.getConnection();
		} catch (Exception ee) {
			throw ee;
		}
		try {

			// Customer, address ids, date, model and last row carry across rows so the pending
			// order can be saved when the next reference appears.
			Date transactionDate = new Date();
			OrderImportModel oim = new OrderImportModel(pm, new ArrayList());
			String lastOrderRef = "";
			Hashtable<String, String> lastOrderHashtable = null;

			int customerId=0;
			int billingAddressId = 0;
			int shippingAddressId = 0;

			String orderRef = "";
			int cnt = 0; 
			ArrayList<Hashtable<String, String>> orders = FileHelper.readTextFileToHashtableArray(ordersImportFile, firstColumnHeader);
			System.out.println("Found " + orders.size()+ " rows to process.");
			for (Hashtable<String, String> ht : orders) {
				// Any exception in a row, including the non-sales-order and missing-email cases,
				// is caught below and only that row is skipped.
				try {  // catch all for line, allows to gracefully skip bad lines

					orderRef = getStringValue(ht, "DBOREF");
					System.out.println("");
					System.out.println("Processing DBOREF: "+orderRef);
					// A 10-character ref has every "Y" removed; shorter refs are left-padded from
					// "9000000000000" to nine characters, e.g. "123456" becomes "900123456". A
					// 9-character ref is unchanged, and 11 or more gives a negative substring end,
					// which throws and skips the row.
					if (orderRef.length()==10) { //strip off Y
						orderRef = orderRef.replace("Y","");
					} else {
						orderRef = "9000000000000".substring(0, 9-orderRef.length()) + orderRef;
					}
					System.out.println("           DBOREF: "+orderRef);

					// A new reference means the previous group is complete and must be saved
					// before this row starts a new order.
					if (!orderRef.equals(lastOrderRef)) {
						if (lastOrderHashtable!=null) {
							//save the last order.
							if (lastOrderHashtable.containsKey("DBOTYP") && lastOrderHashtable.get("DBOTYP")!=null && lastOrderHashtable.get("DBOTYP").equalsIgnoreCase("Sales Order")) {
								saveTransaction(conn, oim, customerId, billingAddressId, shippingAddressId, lastOrderHashtable, transactionDate, lastOrderRef);
							} else {
								// Only the type of the previous group's last row is checked; this
								// throw is caught by the row handler, so the current row is
								// skipped.
								throw new Exception("Line ignored for DBOREF "+orderRef+" as it is not a sales order");
							}
						}

						// Zeroed first so a failure in addCustomerAndAddresses does not leave the
						// previous customer's ids in place.
						customerId=0;
						billingAddressId = 0;
						shippingAddressId = 0;

						Triplet triplet = null;
						try {
							triplet = addCustomerAndAddresses(ht);
						} catch (Exception ee ) {
							throw ee;
						}
						// Triplet positions 0, 1 and 2 hold customer, billing address and shipping
						// address ids.
						customerId = ((Number) triplet.get(0)).intValue();
						billingAddressId = ((Number) triplet.get(1)).intValue();
						shippingAddressId = ((Number) triplet.get(2)).intValue();

						//create another order.
						oim = new OrderImportModel(pm, new ArrayList());
						// The order date comes from the first row of the group; later rows do not
						// change it.
						transactionDate = getDateValue(ht, "DBORDT", "dd/MM/yyyy HH:mm");
					}

					//add item

					int seq = getIntValue(ht, "DBLSEQ");

					String supplierVendorArticleCode = getStringValue(ht, "DBLSKU");
					int quantity = getIntValue(ht, "DBLQTY");
					float unitPrice = getFloatValue(ht, "DBLEUP");

					int transactionLineId = 0;
					String giftWrap = getStringValue(ht, "DBLGFT");
					// Only exactly "Y" selects general paper wrapping; any other value means no
					// wrapping.
					int wrappingTypeDomainId = TransactionLine.WRAPPING_TYPE_NO_WRAPPING;
					if (giftWrap.equals("Y")) {
						wrappingTypeDomainId = TransactionLine.WRAPPING_TYPE_GENERAL_PAPER;
					}

					float wrapPrice = getFloatValue(ht, "DBLGIF");
					String giftMsg = getStringValue(ht, "DBLTXT");
					int msgTypeDomainId = TransactionLine.MESSAGE_TYPE_NO_MESSAGE; //No Message
					// The message type is chosen from the file's text before the unknown-product
					// prefix is added below, so a row with no gift text keeps the no-message type.
					if (!giftMsg.equals("")) msgTypeDomainId = TransactionLine.MESSAGE_TYPE_GIFT_TAG;

					String incVatString = getStringValue(ht, "DBLPIV");
					boolean incVat = true;
					// Prices count as VAT-inclusive only when DBLPIV is exactly "Y".
					if (!incVatString.equals("Y")) incVat = false;

					//lookup vendor article id - if not exist, use 51, and put the padded article code in front of the gift msg

					String sql = "select va.vendor_article_id from vendor_article va inner join vendor_article pva on pva.vendor_article_id = va.preferred_vendor_article_id where pva.vendor_article_code = ?";
					int vendorArticleId = 0;

					// Matches the file code against preferred vendor articles and takes the id of
					// an article that points at that preferred one; with several matches the first
					// returned row wins.
					PreparedStatement stmt = null;
					try {
						stmt = conn.prepareStatement(sql);
						stmt.setString(1, supplierVendorArticleCode);
						ResultSet rs = stmt.executeQuery();
						if (rs.next()) vendorArticleId = rs.getInt(1);
						// With no match the line uses article 51 and keeps the code in the gift
						// text, padded or cut to 20 characters, e.g. "ABC" becomes "ABC" plus 17
						// spaces ahead of the message.
						if (vendorArticleId==0) {
							vendorArticleId = 51; //Webtrader Unknown Product
							supplierVendorArticleCode = supplierVendorArticleCode.trim() + "                                                      ";
							supplierVendorArticleCode = supplierVendorArticleCode.substring(0, 20);
							giftMsg = supplierVendorArticleCode+giftMsg;
						}
					} catch (Exception ee ) {
						// A lookup failure is only printed; vendorArticleId may then stay 0 and
						// the item is still added.
						ee.printStackTrace();
					} finally {
						if (stmt!=null)  try {stmt.close();}catch(Exception e2){}
					}

					// Adds the line to the current order's model; nothing is written to the
					// database until saveTransaction.
					oim.addItem(seq, 0, 0, vendorArticleId, quantity, unitPrice, 0f, wrappingTypeDomainId, wrapPrice, msgTypeDomainId, giftMsg, 0f, transactionLineId, TransactionLine.TYPE_SALE, incVat);

					// Updated only after the item is added, so a skipped row does not become the
					// group's last row.
					lastOrderRef = orderRef;
					lastOrderHashtable = ht;
					cnt++;

				} catch (Exception ee ) {
					System.out.println("Line skipped, reason: "+ee.getMessage());
				}
			} //- end line

			//save the last one.

			saveTransaction(conn, oim, customerId, billingAddressId, shippingAddressId, lastOrderHashtable, transactionDate, orderRef);


		} catch (Exception ee) {
			// Failures outside a row, such as reading the file or the final save, reach the
			// caller.
			throw ee;
		} 

		System.out.println("Completed.");
	}

	/**
	 * Imports the collected items as one transaction, links its billing and delivery addresses,
	 * stores the order reference as payment_trans_id, then commits everything on the manager's
	 * connection.
	 */
	private void saveTransaction(Connection conn, OrderImportModel oim, int customerId, int billingAddressId, int shippingAddressId, Hashtable<String,String> ht, Date transactionDate, String orderRef) throws SQLException {
		String transactionNote = "Imported";
		BigDecimal transactionLevelDiscountAmount = new BigDecimal(0);
		int discountReasonDomainId = 0;
		String discountReason = "";
		BigDecimal depositAmountPaid = new BigDecimal(0);
		// The delivery charge is read from DBOHAN of the row passed in, which is the last row seen
		// for the order.
		BigDecimal deliveryCharge = new BigDecimal(getFloatValue(ht, "DBOHAN"));

		// Returns the new transaction id that the address links and the update below key on.
		int transactionId = SalesForceIntegrationHelper.importOrderIntoConnect(pm, oim, true, false, customerId, transactionNote, transactionLevelDiscountAmount, discountReasonDomainId, discountReason, depositAmountPaid, deliveryCharge, null, true, transactionDate, 2200, orderRef);

		//set addresses
		pm.getAddressClsfn().add(conn, transactionId, billingAddressId, AddressClsfn.ADDRESS_TYPE_BILLING, AddressClsfn.ADDRESS_CLSFN_TRANSACTION_ADDRESS);
		// Both the billing and the delivery address ids from addCustomerAndAddresses are attached
		// to the transaction.
		pm.getAddressClsfn().add(conn, transactionId, shippingAddressId, AddressClsfn.ADDRESS_TYPE_DELIVERY, AddressClsfn.ADDRESS_CLSFN_TRANSACTION_ADDRESS);

		PreparedStatement stmt = null;
		try {
			// If this update fails, the error is only printed and the commit below still stores
			// the transaction and addresses.
			stmt = conn.prepareStatement("update transaction_hdr set payment_trans_id = ? where transaction_id = ?");
			stmt.setString(1, orderRef);
			stmt.setInt(2, transactionId);
			stmt.executeUpdate();
		} catch (SQLException ere ) {
			ere.printStackTrace();
		} finally {
			if ( stmt!=null) try {stmt.close();} catch(Exception e2) {}
		}

		// Commits on the manager, which holds the non-auto-commit connection set in initialise.
		pm.commit();

		System.out.println("committed transactionId: "+transactionId);
	}

	/**
	 * Builds customer and address fields from the order-level DBO columns and delivery fields from
	 * the line-level DBL columns, then creates or resolves them through Customer, returning
	 * customer, billing and shipping ids.
	 */
	private Triplet addCustomerAndAddresses(Hashtable<String, String> ht) throws Exception {

		// The separator appears only when both parts are present, e.g. "Ann" and "Lee" give "Ann
		// Lee", while "Ann" and "" give "Ann"; streets are joined the same way with ", ".
		String fullName = getStringValue(ht, "DBOFNM")+ (getStringValue(ht, "DBOFNM").equals("")||getStringValue(ht, "DBOLNM").equals("")?"":" ") + getStringValue(ht, "DBOLNM");
		String addressStreet = getStringValue(ht, "DBOAD1") + (getStringValue(ht, "DBOAD1").equals("")||getStringValue(ht, "DBOAD2").equals("")?"":", ") + getStringValue(ht, "DBOAD2");

		String accountName = fullName;
		boolean accountTaxExempt = false;
		String contactEmailAddresses = getStringValue(ht, "DBOEML");

		String primaryContactName = fullName;
		String primaryContactEmailAddress = getStringValue(ht, "DBOEML");

		String billingStreet = addressStreet;
		String billingCity = getStringValue(ht, "DBOCTY");
		String billingState = getStringValue(ht, "DBOSTA");
		String billingCountry = getStringValue(ht, "DBOCUN");
		String billingPostCode = getStringValue(ht, "DBOPCD");
		String accountPhone = getStringValue(ht, "");

		String shippingName = getStringValue(ht, "DBLFNM")+ (getStringValue(ht, "DBLFNM").equals("")||getStringValue(ht, "DBLLNM").equals("")?"":" ") + getStringValue(ht, "DBLLNM");
		String shippingAddressStreet = getStringValue(ht, "DBLAD1")+ (getStringValue(ht, "DBLAD1").equals("")||getStringValue(ht, "DBLAD2").equals("")?"":", ") + getStringValue(ht, "DBLAD2");
		String shippingContact = shippingName;
		String shippingStreet = shippingAddressStreet;
		String shippingCity = getStringValue(ht, "DBLCITY");
		String shippingState = getStringValue(ht, "DBLSTA");
		String shippingCountry = getStringValue(ht, "DBLCUN");
		String shippingPostCode = getStringValue(ht, "DBLPCD");

		String sageRef = null;

		//get customerId, and addressids for shipping and billing

		Triplet triplet = null;
		// An empty email throws, which makes run skip the first row of that order.
		if (!primaryContactEmailAddress.equals("")) {
			triplet = co.obvanex.persistence.Customer.addCustomerAndAddresses(pm, accountName, accountTaxExempt, contactEmailAddresses, primaryContactName, primaryContactEmailAddress, billingStreet, billingCity, billingState, billingCountry, billingPostCode, accountPhone, shippingContact, shippingStreet, shippingCity, shippingState, shippingCountry, shippingPostCode, sageRef);
		} else {
			throw new Exception("Line ignored for "+accountName+" as primary email address is empty");
		}
		return triplet;

	}

	
	

}
