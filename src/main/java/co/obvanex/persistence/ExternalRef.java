/*
 * Reads and writes rows of the external_ref table, which pair a local object_id and an
 * object_type_domain_id with outside codes held in ext_account_ref, nominal_code, department_code
 * and payment_type_nominal_code. The constructor gives the AbstractPersistenceObject base the
 * table name, id generator name, column and label lists and primary key. Instance methods use the
 * PersistenceManager's connection, while static methods take a Connection or PersistenceManager
 * from the caller. Most methods concatenate their values into SQL, run it on a new Statement,
 * close that statement in a finally block, and print or log failures through ExceptionManager
 * instead of rethrowing. Add methods look for a matching row first, then insert, update or skip,
 * so repeated calls do not pile up duplicates.
 */
package co.obvanex.persistence;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.data.DataRow;
import co.obvanex.model.utils.data.DataTable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each instance is bound to the PersistenceManager given to the constructor; the static helpers
 * need no instance and work on whatever connection they are handed.
 */
public class ExternalRef extends AbstractPersistenceObject {

	public ExternalRef(PersistenceManager persistenceMgr) throws Exception {
		super(persistenceMgr);

		this.setTableName(TABLE_NAME);
		this.setIDGeneratorName(ID_GENERATOR_NAME);
		// The column list and the label list are given in the same order, eleven entries each, so
		// each label sits at the index of its column; keep both aligned when adding or removing a
		// column.
		this.setColumnList(new String[] { EXTERNAL_REF_ID, OBJECT_ID,
				OBJECT_TYPE_DOMAIN_ID, EXT_ACCOUNT_REF, NOMINAL_CODE,
				DEPARTMENT_CODE, PAYMENT_TYPE_NOMINAL_CODE, START_DATE,
				NUM_MONTHS, REPEAT_TYPE, STATUS_IND });
		this.setColumnLabelsList(new String[] { "External Ref Id", "Object Id",
				"Object Type Domain Id", "Ext Account Ref", "Nominal Code",
				"Department Code", "Payment Type Nominal Code", "Start Date",
				"Number Months", "Repeat Type", "Status Indicator" });
		this.setPrimaryKeyColumnName(EXTERNAL_REF_ID);
	}

	public static final String TABLE_NAME = "external_ref";
	public static final String ID_GENERATOR_NAME = "gen_external_ref_id";

	public static final String EXTERNAL_REF_ID = "external_ref_id";
	public static final String OBJECT_ID = "object_id";
	public static final String OBJECT_TYPE_DOMAIN_ID = "object_type_domain_id";
	public static final String EXT_ACCOUNT_REF = "ext_account_ref";
	public static final String NOMINAL_CODE = "nominal_code";
	public static final String DEPARTMENT_CODE = "department_code";
	public static final String PAYMENT_TYPE_NOMINAL_CODE = "payment_type_nominal_code";
	public static final String START_DATE = "start_date";
	public static final String NUM_MONTHS = "num_months";
	public static final String REPEAT_TYPE = "repeat_type";
	public static final String STATUS_IND = "status_ind";

	/**
	 * Values stored in object_type_domain_id to say which kind of object object_id refers to;
	 * queries below always filter on one of them, so the same object_id can carry separate rows
	 * for different types.
	 */
	public static final int OBJECT_TYPE_VENDOR = 1070;
	public static final int OBJECT_TYPE_CUSTOMER = 1071;
	public static final int OBJECT_TYPE_VENDOR_ARTICLE = 1073;
	public static final int OBJECT_TYPE_TRANSACTION_SALES_ORDERS = 1074;
	public static final int OBJECT_TYPE_TRANSACTION_GROUPING = 1075;
	public static final int OBJECT_TYPE_SERVICE_ENABLED = 1076;
	public static final int OBJECT_TYPE_TRANSACTION_ELEMENTS = 1077;
	public static final int OBJECT_TYPE_RESERVED = 1078;
	public static final int OBJECT_TYPE_TRANSACTION_PURCHASE_ORDERS = 1079;
	public static final int OBJECT_TYPE_SALES_ORDERS_RECURRING_LAST_INCREMENT_BACKUP = 1080;

	public static final int OBJECT_TYPE_MULTI_CHANNEL_CANCEL_ORDERS = 1090; // External
																			// Ref
																			// object
																			// type
																			// for
																			// MULTI_CHANNEL_CANCEL_ORDERS
																			// to
																			// find
																			// out
																			// which
																			// sales
																			// order
																			// trans_seq
																			// has
																			// been
																			// cancelled
																			// for
																			// integration
																			// channel.

	public static final int OBJECT_TYPE_SUPPLIER_EXPORT_LAST_SUCCESSFULL_FEED_DATE = 1100;

	public static final int OBJECT_TYPE_SUPPLIER_IMPORT_SALES_ORDER = 1200;
	public static final int OBJECT_TYPE_SUPPLIER_IMPORT_PURCHASE_ORDER = 1201;
	public static final int OBJECT_TYPE_SUPPLIER_EXPORT_SALES_ORDER = 1210;
	public static final int OBJECT_TYPE_SUPPLIER_EXPORT_PURCHASE_ORDER = 1211;

	public static final int OBJECT_TYPE_SUPPLIER_EXPORT_GOODS_RECEIPT = 1221;

	/**
	 * These are also object_type_domain_id values, and their rows reuse the generic columns: for
	 * MAGENTO_BLOB_IMAGE_ID_TO_MAGENTO_FILE_NAME nominal_code holds a blob storage id, for
	 * MAGENTO_TAG_ID_TO_MAGENTO_TAG_NAME it holds a list_class_clsfn id, and for
	 * MAGENTO_LINKED_PRODUCT_LIST_CLASS_CLSFN_ID payment_type_nominal_code holds the link type, as
	 * the queries below show.
	 */
	public static final int MAGENTO_OPTION_HDR_ID = 1300;
	public static final int MAGENTO_OPTION_ID = 1301;
	public static final int MAGENTO_LINKED_PRODUCT_LIST_CLASS_CLSFN_ID = 1302;
	public static final int MAGENTO_BLOB_IMAGE_ID_TO_MAGENTO_FILE_NAME = 1303;
	public static final int MAGENTO_TAG_ID_TO_MAGENTO_TAG_NAME = 1304;

	public static final int OBJECT_TYPE_SUPPLIER_EXPORT_SALES_NONSCANS = 1231;

	/**
	 * Values held in status_ind for transaction rows; 0 to 4 double as indexes into
	 * SAGE_TRANSACTION_STATUS_DESCRIPTION, so the array order must follow these numbers.
	 */
	public static final int TRANSACTION_STATUS_NO_INFO_SET_AWAITING_TRANSFER = 0;
	public static final int TRANSACTION_STATUS_INFO_SET_AWAITING_TRANSFER = 1;
	public static final int TRANSACTION_STATUS_TRANSFER_PASSED = 2;
	public static final int TRANSACTION_STATUS_TRANSFER_FAILED = 3;
	public static final int TRANSACTION_STATUS_UPDATED_AWAITING_TRANSFER = 4;
	/**
	 * Lies outside the 0 to 4 range, so getSageTransactionStatusDescription returns an empty
	 * string for it rather than a description.
	 */
	public static final int SUPPLIER_IMPORT_TRANSACTION_STATUS_READ_ONLY = 100;

	/**
	 * Indexed directly by status value: status 3 gives the fourth entry, status 0 the first;
	 * getSageTransactionStatusDescription guards the bounds before reading it.
	 */
	public static final String SAGE_TRANSACTION_STATUS_DESCRIPTION[] = {
			"Awaiting transfer to Sage",
			"Information set, awaiting transfer to Sage",
			"Sage transfer successful",
			"Sage transfer failed, requires manual entry onto Sage.",
			"On Sage, recently updated and awaiting transfer of changes to Sage" };

	// Repeat Type value is used to indicate the type of repeats between
	// payment transactions
	public static final int REPEAT_TYPE_NONE = 0; // no repeats between
													// payment transactions
													// within the series
	public static final int REPEAT_TYPE_SPLIT = 10;// amount is split
													// between repeats,
													// and likewise the
													// repeats are
													// received
													// throughout the
													// period and the
													// account increases/
													// decreases with
													// this received
													// amount
	public static final int REPEAT_TYPE_MONTHLY = 20;// amount is not split
														// between repeats,
														// acounts increases
														// by the full amount
														// each period, and
														// received on a
														// monthly basis

	public static final String EXCLUDE_REFERENCE = "[CBEXCLUDE]";

	/**
	 * Instance shortcut that hands the manager's connection to the static variant below, so both
	 * share one implementation.
	 */
	public void addProductNominalCode(int preferredVendorArticleId,
			int nominalCode) {

		addProductNominalCode(getPersistenceManager().getConnection(),
				preferredVendorArticleId, nominalCode);
	}

	/**
	 * Variant that works on the given connection.
	 * 
	 * @param conn
	 * @param preferredVendorArticleId
	 * @param nominalCode
	 */

	public static void addProductNominalCode(Connection conn,
			int preferredVendorArticleId, int nominalCode) {
		// Finds the vendor article behind a preferred vendor article id, then inserts or updates
		// its OBJECT_TYPE_VENDOR_ARTICLE row with the nominal code; the statement is declared
		// outside the try so the finally block can close it.
		Statement stmt = null;

		try {
			stmt = conn.createStatement();

			// get the vendor article id of the product and any external ref
			// entries
			String sql1 = "select va.vendor_article_id, ext.object_id "
					+ "from vendor_article va "
					+ "left outer join external_ref ext on ext.object_id = va.vendor_article_id and ext.object_type_domain_id = "
					+ OBJECT_TYPE_VENDOR_ARTICLE
					+ " where va.preferred_vendor_article_id = "
					+ preferredVendorArticleId;
			// With the left outer join, getInt returns 0 for a null ext.object_id when no
			// external_ref row exists, and that 0 is what later selects the insert branch.
			ResultSet rs = stmt.executeQuery(sql1);
			int vendorArticleId = 0;
			int objectId = 0;
			// If several vendor articles share the preferred id, only the last row's values
			// survive the loop; with no rows at all both ids stay 0.
			while (rs.next()) {
				vendorArticleId = rs.getInt(1);
				objectId = rs.getInt(2);
			}
			// A nominal code of zero or less writes nothing, so this method never clears an
			// existing code.
			if (nominalCode > 0) {
				String sql2 = null;
				// objectId 0 means the join found no row; the insert sets only object, type and
				// nominal code, leaving ext_account_ref, department_code and
				// payment_type_nominal_code null.
				if (objectId == 0) {
					// add insert statement
					sql2 = "insert into external_ref (object_id, object_type_domain_id, ext_account_ref, nominal_code, department_code, payment_type_nominal_code) "
							+ "values ("
							+ vendorArticleId
							+ ", "
							+ OBJECT_TYPE_VENDOR_ARTICLE
							+ ", "
							+ "null, "
							+ nominalCode + ", " + "null, null" + ")";
				} else {
					// Matches by object and type rather than by external_ref_id, so every row for
					// that vendor article and type receives the new code.
					sql2 = "update external_ref " + "set nominal_code = "
							+ nominalCode + " where " + "object_id = "
							+ vendorArticleId + " and " + "object_type_domain_id = "
							+ OBJECT_TYPE_VENDOR_ARTICLE;
				}

				if (sql2 != null) {
					stmt.executeUpdate(sql2);
				}
			}
		} catch (SQLException e) {
			// SQL errors are printed and not rethrown, so the caller gets no sign that nothing was
			// written.
			e.printStackTrace();
		} finally {
			// Closing the statement also closes its current ResultSet under JDBC rules, which is
			// why rs needs no close of its own here.
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {

				}
			}
		}
	}

	/**
	 * Unlike addProductNominalCode this takes the vendor article id directly, accepts any object
	 * type, and writes whatever nominal code it is given, zero or negative included.
	 */
	public void addNominalCode(int vendorArticleId, int nominalCode,
			int objectTypeDomainId) {
		try {
			Statement stmt = getPersistenceManager().getConnection()
					.createStatement();

			try {

				// look for an existing external ref entry for the object
				String sql1 = "select external_ref_id from external_ref "
						+ "where object_id = " + vendorArticleId + " and "
						+ OBJECT_TYPE_DOMAIN_ID + " = " + objectTypeDomainId;
				ResultSet rs = stmt.executeQuery(sql1);
				// Only the first matching row is updated, by its external_ref_id, so any further
				// rows for the same object and type keep their old code.
				if (rs.next()) {
					// update the existing entry
					String sql2 = "update external_ref set nominal_code = "
							+ nominalCode + " where " + EXTERNAL_REF_ID + " = "
							+ rs.getInt(1);
					// Re-executing the same Statement closes rs, which is fine because
					// rs.getInt(1) was already read while building sql2.
					stmt.executeUpdate(sql2);
				} else {
					// add insert statement
					String sql2 = "insert into external_ref (object_id, object_type_domain_id, ext_account_ref, nominal_code, department_code, payment_type_nominal_code) "
							+ "values ("
							+ vendorArticleId
							+ ", "
							+ objectTypeDomainId
							+ ", " + "null, "
							+ nominalCode
							+ ", "
							+ "null, null" + ")";

					stmt.executeUpdate(sql2);
				}
			} finally {
				if (stmt != null) {
					stmt.close();
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns status_ind of the first row for the transaction under the sales order or purchase
	 * order type, or 0 when no row exists or the query fails; 0 equals
	 * TRANSACTION_STATUS_NO_INFO_SET_AWAITING_TRANSFER, so a missing row reads the same as
	 * awaiting transfer.
	 */
	public int getSageTransactionStatus(int transactionId) {
		int status = 0;
		try {
			Statement stmt = getPersistenceManager().getConnection()
					.createStatement();

			try {

				String sql1 = "select status_ind from external_ref "
						+ "where " + OBJECT_ID + " = " + transactionId
						+ " and " + OBJECT_TYPE_DOMAIN_ID + " in ("
						+ OBJECT_TYPE_TRANSACTION_SALES_ORDERS + ","
						+ OBJECT_TYPE_TRANSACTION_PURCHASE_ORDERS + ")";
				ResultSet rs = stmt.executeQuery(sql1);
				if (rs.next()) {
					status = rs.getInt(1);
				}
			} finally {
				if (stmt != null) {
					stmt.close();
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return status;
	}

	/**
	 * Maps a status to its text: 2 gives the third entry, while -1, 5 or
	 * SUPPLIER_IMPORT_TRANSACTION_STATUS_READ_ONLY (100) fall outside the array and give an empty
	 * string.
	 */
	public String getSageTransactionStatusDescription(int status) {
		if (status >= 0 && status < SAGE_TRANSACTION_STATUS_DESCRIPTION.length) {
			return SAGE_TRANSACTION_STATUS_DESCRIPTION[status];
		} else {
			return "";
		}
	}

	/**
	 * Same lookup as getSageTransactionStatus but for start_date; returns null when there is no
	 * row, the column is null or the query fails.
	 */
	public Timestamp getSageTransactionStartDate(int transactionId) {
		try {
			Statement stmt = getPersistenceManager().getConnection()
					.createStatement();

			try {

				String sql1 = "select start_date from external_ref "
						+ "where " + OBJECT_ID + " = " + transactionId
						+ " and " + OBJECT_TYPE_DOMAIN_ID + " in ("
						+ OBJECT_TYPE_TRANSACTION_SALES_ORDERS + ","
						+ OBJECT_TYPE_TRANSACTION_PURCHASE_ORDERS + ")";
				ResultSet rs = stmt.executeQuery(sql1);
				if (rs.next()) {
					// Returning inside the try still runs the finally block, so the statement is
					// closed before the value leaves the method.
					return rs.getTimestamp(1);
				}
			} finally {
				if (stmt != null) {
					stmt.close();
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Joins every ext_account_ref of the transaction's OBJECT_TYPE_TRANSACTION_ELEMENTS rows with
	 * a comma and space: rows A1 and B2 give "A1, B2", no rows give "N/A", and a failed query
	 * gives the empty string.
	 */
	public String getSageTransactionExtAccountRefs(int transactionId) {
		String refs = "";
		try {
			Statement stmt = getPersistenceManager().getConnection()
					.createStatement();

			try {

				String sql1 = "select ext_account_ref from external_ref "
						+ "where object_id = " + transactionId + " and "
						+ OBJECT_TYPE_DOMAIN_ID + " = "
						+ OBJECT_TYPE_TRANSACTION_ELEMENTS;
				ResultSet rs = stmt.executeQuery(sql1);
				while (rs.next()) {
					if (!refs.equals("")) {
						refs += ", ";
					}
					// String concatenation turns a null column into the text "null" in the joined
					// result.
					refs += rs.getString(1);
				}
				if (refs.equals("")) {
					refs = "N/A";
				}
			} finally {
				if (stmt != null) {
					stmt.close();
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return refs;
	}

	/**
	 * Builds a readable label for an object: the customer, vendor or vendor article name, "R" or
	 * "P" plus the id for sales or purchase order transactions (42 as a sales order gives R42),
	 * and "[Unknown]" for every other type.
	 */
	public String getSageObjectDescription(int objectId, int objectTypeDomainId) {
		String description = "[Unknown]";
		if (objectTypeDomainId == OBJECT_TYPE_CUSTOMER) {
			// Only this branch catches its exceptions, leaving the label as "[Unknown]" on
			// failure; exceptions from the vendor and vendor article lookups reach the caller.
			try {
				description = getPersistenceManager().getCustomer()
						.getCustomerName(objectId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (objectTypeDomainId == OBJECT_TYPE_VENDOR) {
			description = getPersistenceManager().getVendor().getVendorName(
					objectId);
		} else if (objectTypeDomainId == OBJECT_TYPE_VENDOR_ARTICLE) {

			description = getPersistenceManager().getVendorArticle()
					.getShortDescription(objectId);
		} else if (objectTypeDomainId == OBJECT_TYPE_TRANSACTION_SALES_ORDERS) {
			description = "R" + objectId;
		} else if (objectTypeDomainId == OBJECT_TYPE_TRANSACTION_PURCHASE_ORDERS) {
			description = "P" + objectId;
		}
		return description;
	}

	/**
	 * Same joining as getSageTransactionExtAccountRefs but over nominal_code of
	 * OBJECT_TYPE_VENDOR_ARTICLE rows; a null code becomes an empty entry, so codes 4000 then null
	 * give "4000, ", and no rows give "N/A".
	 */
	public String getSageNominalCode(int vendorArticleId) {
		String refs = "";
		try {
			Statement stmt = getPersistenceManager().getConnection()
					.createStatement();

			try {

				String sql1 = "select nominal_code from external_ref "
						+ "where object_id = " + vendorArticleId + " and "
						+ OBJECT_TYPE_DOMAIN_ID + " = "
						+ OBJECT_TYPE_VENDOR_ARTICLE;
				ResultSet rs = stmt.executeQuery(sql1);
				while (rs.next()) {
					String ref = "";
					if (rs.getString(1) != null) {
						ref = rs.getString(1);
					}
					if (!refs.equals("")) {
						refs += ", ";
					}
					refs += ref;
				}
				if (refs.equals("")) {
					refs = "N/A";
				}
			} finally {
				if (stmt != null) {
					stmt.close();
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return refs;
	}

	/**
	 * Returns the id of the first row matching object and type, or 0 when none exists or the query
	 * fails, so 0 cannot be told apart from an error.
	 */
	public int getExternalRefId(int objectId, int objectTypeDomainId) {
		int refId = 0;
		try {
			Statement stmt = getPersistenceManager().getConnection()
					.createStatement();

			try {
				String sql1 = "select external_ref_id from external_ref where object_id = "
						+ objectId
						+ " and "
						+ OBJECT_TYPE_DOMAIN_ID
						+ " = "
						+ objectTypeDomainId;
				ResultSet rs = stmt.executeQuery(sql1);
				if (rs.next()) {
					refId = rs.getInt(1);
				}
			} finally {
				if (stmt != null) {
					stmt.close();
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return refId;
	}

	public boolean isReadOnlyPurchaseOrder(int transactionId) {
		// Id 0 short-circuits to false without touching the database.
		if (transactionId == 0) {
			return false;
		}

		boolean readOnly = false;
		Statement stmt = null;
		try {
			stmt = getPersistenceManager().getConnection().createStatement();

			String sql3 = "select status_ind from external_ref where " + OBJECT_ID
					+ " = " + transactionId + " and " + OBJECT_TYPE_DOMAIN_ID
					+ " = " + OBJECT_TYPE_SUPPLIER_IMPORT_PURCHASE_ORDER;
			// Prints the full statement text to standard output on every call.
			System.out.println("sql3433: " + sql3);
			ResultSet rs = stmt.executeQuery(sql3);
			if (rs.next()) {
				// a stored status of 1 marks the purchase order as read-only
				int type = rs.getInt(1);
				// Worked case: a stored 1 gives 1 * 100 = 100 and matches, while 2 gives 200 and a
				// null status_ind gives 0, neither of which matches.
				if (type * 100 == SUPPLIER_IMPORT_TRANSACTION_STATUS_READ_ONLY) {
					readOnly = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionManager.writeToErrorLog(e);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e4) {
				}
			}
		}

		return readOnly;
	}

	/**
	 * getOptionHdrForMagento - return a data table containing any option headers have
	 * either not been applied to magento or have been updated after a change was made.
	 * 
	 * @param pm
	 * @param channelId this is the channelId of the channel in question i.e. Magento.
	 * @return
	 * @throws Exception
	 */
	
	public static DataTable getOptionHdrForMagento(
			PersistenceManager pm, int channelId) throws Exception {
									
			// Picks option headers that have option data and either no MAGENTO_OPTION_HDR_ID row
			// yet or option data updated after the channel's last_successful_feed_date, read as
			// 1900-01-01 when null so every header counts as changed on a first feed. The channel
			// table is cross joined and filtered to one channel_id, so it only supplies that date,
			// and distinct collapses the one row per option_data that the inner join produces.
			String sql = " select distinct oh.option_hdr_id, oh.description, er.ext_account_ref " +
					"from option_hdr oh  " +
					"inner join option_data od on oh.option_hdr_id = od.option_hdr_id  " +
					"left join external_ref er on oh.option_hdr_id  = er.object_id and er.object_type_domain_id =  " + MAGENTO_OPTION_HDR_ID +
					", channel c " +
					"where c.channel_id =  " + channelId +
					" and (er.external_ref_id is null or od.updated_on > (case when c.last_successful_feed_date is null then '1900-01-01' else c.last_successful_feed_date end))";
				// There is no catch here, so any exception from building the DataTable reaches the
				// caller through throws Exception.
				return new DataTable(sql, pm.getConnection());		
		}
	
	/**
	 * This method is to find all the tags values that has changed after last successful feed.
	 * @param pm
	 * @param channelId
	 * @return
	 * @throws Exception
	 */
	public static DataTable getChangedTagNames(PersistenceManager pm,int channelId)  throws Exception{
		// Lists tag names for list classes updated after the channel's last feed; the tag row is
		// found through er.nominal_code, which holds the list_class_clsfn id, and the inner join
		// drops classifications that have no tag row.
		String sql = " select distinct  er.ext_account_ref, lc.description " +
				" from list_class_clsfn lcc  " +
				" inner join list_class lc on lcc.list_class_id = lc.list_class_id" +
				" inner join external_ref er on lcc.list_class_clsfn_id  = er.nominal_code and er.object_type_domain_id =  " + MAGENTO_TAG_ID_TO_MAGENTO_TAG_NAME +
				", channel c" +
				" where c.channel_id =  " + channelId +
				" and  lc.updated_on > (case when c.last_successful_feed_date is null then '1900-01-01' else c.last_successful_feed_date end)";
			return new DataTable(sql, pm.getConnection());
	}
	
	public static DataTable getOptionForMagento(
			PersistenceManager pm, int optionHdrId) throws Exception {
									
			// Returns the header's option_data rows that have no MAGENTO_OPTION_ID row yet; since
			// external_ref_id is the primary key, the is null test keeps only unmatched options,
			// so er.ext_account_ref is always null in the result.
			String sql = "select od.option_id, od.option_hdr_id, od.description, er.ext_account_ref " +
					" from option_data od " + 
					" left join external_ref er on od.option_id = er.object_id and er.object_type_domain_id = " + MAGENTO_OPTION_ID +
					" where od.option_hdr_id = " + optionHdrId +
					" and er.external_ref_id is null";
				return new DataTable(sql, pm.getConnection());
	}

	public static String getMagentoImageFileName(PersistenceManager pm, int vendorArticleId, int blobStorageId) throws Exception {
		
		// Finds the file name stored in ext_account_ref for one image of a vendor article,
		// matching the blob storage id kept in nominal_code; returns null when no row matches or
		// the query fails, and with duplicate rows the first one returned wins.
		String sql = "select ext_account_ref  " + 
				 " from external_ref " + 
				 " where object_type_domain_id = " + MAGENTO_BLOB_IMAGE_ID_TO_MAGENTO_FILE_NAME + 
				 " and object_id = " + vendorArticleId +
				 " and nominal_code = " + blobStorageId;
		Statement stmt = null;
		ResultSet set = null;
		String fileName = null;
		try {
			stmt = pm.getConnection().createStatement();
			set = stmt.executeQuery(sql);
			
			if (set.next()){
				fileName = set.getString(1);
			}
		} catch (Exception e3){
			e3.printStackTrace();
			ExceptionManager.writeToErrorLog(e3);
		} finally {
			if (set != null){
				try {
					set.close();
				} catch (Exception e4){}
			}
			if (stmt != null){
				try {
					stmt.close();
				} catch (Exception e4){}
			}
		}
		return fileName;
	}
	
	public static ArrayList<String> getMagentoImageFileNameToRemove(PersistenceManager pm, int vendorArticleId, ArrayList<Integer> blobStorageIds) throws Exception {
		// for optimisation allow this method to be passed an array of blob ids
		String subWhereClause = "";
		// Builds a comma list with no trailing comma: [7, 9, 12] gives "7,9,12". A null list
		// throws before the try block and reaches the caller.
		for (int i = 0; i < blobStorageIds.size(); i++){
			if (i < blobStorageIds.size() -1){
				subWhereClause += blobStorageIds.get(i) + ",";
			} else {
				subWhereClause += blobStorageIds.get(i);
			}
		}

		// Returns the image file names of the vendor article whose nominal_code is not in
		// blobStorageIds; an empty list drops that clause, so every image row of the article is
		// returned.
		String sql = "select ext_account_ref  " + 
				 " from external_ref " + 
				 " where object_type_domain_id = " + MAGENTO_BLOB_IMAGE_ID_TO_MAGENTO_FILE_NAME + 
				 " and object_id = " + vendorArticleId +
				 (subWhereClause.isEmpty() ? "" : " and nominal_code  not in (" + subWhereClause + ")");
		Statement stmt = null;
		ResultSet set = null;
		ArrayList<String> fileNames = new ArrayList<String>();
		try {
			stmt = pm.getConnection().createStatement();
			set = stmt.executeQuery(sql);
			while (set.next()){
				fileNames.add(set.getString(1));
			}
		} catch (Exception e3){
			e3.printStackTrace();
			ExceptionManager.writeToErrorLog(e3);
		} finally {
			if (set != null){
				try {
					set.close();
				} catch (Exception e4){}
			}
			if (stmt != null){
				try {
					stmt.close();
				} catch (Exception e4){}
			}
		}
		return fileNames;
	}

	public static ArrayList<Integer> getMagentoProductImageBlobId(PersistenceManager pm, int vendorArticleId) throws Exception {
		
		// Collects the blob storage ids kept in nominal_code for every image row of the vendor
		// article; getInt turns a null nominal_code into 0.
		String sql = "select nominal_code" + 
				 " from external_ref " + 
				 " where object_type_domain_id = " + MAGENTO_BLOB_IMAGE_ID_TO_MAGENTO_FILE_NAME + 
				 " and object_id = " + vendorArticleId;
		Statement stmt = null;
		ResultSet set = null;
		ArrayList<Integer> blobStorageIds = new ArrayList<Integer>();
		try {
			stmt = pm.getConnection().createStatement();
			set = stmt.executeQuery(sql);
			while (set.next()){
				blobStorageIds.add(set.getInt(1));
			}
		} catch (Exception e3){
			e3.printStackTrace();
			ExceptionManager.writeToErrorLog(e3);
		} finally {
			if (set != null){
				try {
					set.close();
				} catch (Exception e4){}
			}
			if (stmt != null){
				try {
					stmt.close();
				} catch (Exception e4){}
			}
		}
		return blobStorageIds;
	}
	
	public static ArrayList<Integer> getMagentoAttributeIdForProductWithOptions(PersistenceManager pm, int vendorArticleId) throws Exception {
		ArrayList<Integer> attribteId = new ArrayList<Integer>();
		// Starts a chain walk at vendorArticleId: group by 1,2 collapses duplicate pairs, only the
		// first resulting row is used, and this query has no option_hdr_id filter, so that row may
		// come from a link without an option header.
		String sql = "select er.ext_account_ref,vac.vendor_article_id2  from  vendor_article_clsfn vac " +
		" left join option_data od on vac.option_id = od.option_id " +
		" left join option_hdr oh on od.option_hdr_id = oh.option_hdr_id " +
		" left join external_ref er on er.object_id = oh.option_hdr_id and er.object_type_domain_id = " + MAGENTO_OPTION_HDR_ID +
		" where vac.vendor_article_id1 = " + vendorArticleId + " group by 1,2 ";
		
		
		DataTable dt = new DataTable(sql, pm.getConnection() );
		
		if (dt.getRowCount() > 0){
			
			// The first row's ext_account_ref is read as an Integer and added before following the
			// chain.
			attribteId.add(dt.getRow(0).getItemAsInteger(0));		
		
			// The walk stops when the link has no vendor_article_id2; otherwise the recursive
			// helper appends to the same list.
			if (dt.getRow(0).getItemAsInteger(1) != null){
				recurseFindMagentoAttributeIdForProductWithOptions(pm, dt.getRow(0).getItemAsInteger(1), attribteId);	
			}
		}
		return attribteId;
	}

	/**
	 * Each level runs the same query with oh.option_hdr_id required, appends one id and recurses
	 * on vendor_article_id2, ending when no row remains or that id is null; nothing records
	 * visited articles, so the links are expected to end rather than loop back.
	 */
	private static void recurseFindMagentoAttributeIdForProductWithOptions(PersistenceManager pm, int vendorArticleId, ArrayList<Integer> attribteId) throws Exception {
	
		String sql = "select er.ext_account_ref,vac.vendor_article_id2  from  vendor_article_clsfn vac \n" +
		" left join option_data od on vac.option_id = od.option_id \n" +
		" left join option_hdr oh on od.option_hdr_id = oh.option_hdr_id \n" +
		" left join external_ref er on er.object_id = oh.option_hdr_id and er.object_type_domain_id = "+ MAGENTO_OPTION_HDR_ID +" \n" +
		" where vac.vendor_article_id1 = " + vendorArticleId  + " and oh.option_hdr_id is not null group by 1,2 ";
		
		// The DataTable is built outside the try, so a failing query propagates without the
		// printout; only failures while reading rows or recursing print their sql and are
		// rethrown, once per level they pass through.
		DataTable dt = new DataTable(sql, pm.getConnection() );
		try {

			if (dt.getRowCount() > 0){
				attribteId.add(dt.getRow(0).getItemAsInteger(0));	
				if (dt.getRow(0).getItemAsInteger(1) != null){
					recurseFindMagentoAttributeIdForProductWithOptions(pm, dt.getRow(0).getItemAsInteger(1), attribteId);	
				}
			}
		} catch (Exception e1){
			System.out.println("recurseFindMagentoAttributeIdForProductWithOptions sql: " + sql);
			throw e1;
		}
	}

	public static void addExternalRecord(Connection conn, int objectId,String externalRef, int objectTypeDomainId) {
		
		// Inserts an object, ext_account_ref and type row unless an identical one exists; the
		// count uses "is null" for a null reference because "= null" matches nothing in SQL.
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.createStatement();
			
			// quotes are doubled so the value cannot break out of the SQL literal
			String safeRef = externalRef == null ? null : externalRef.replace("'", "''");
			String sql1 = null;
			sql1 = "select count(*) from external_ref where object_id ="+objectId +" and " + EXT_ACCOUNT_REF+(externalRef == null ? " is null" : " = '"+safeRef+"'")+" and " +  OBJECT_TYPE_DOMAIN_ID + " = "+objectTypeDomainId;
			rs = stmt.executeQuery(sql1);
			// rs.next() guards the read of the count; a count of 1 or more skips the insert
			// entirely.
			if(rs.next() && rs.getInt(1) == 0){
				if(externalRef != null){
					sql1 = "insert into external_ref (object_id,ext_account_ref,object_type_domain_id) values ("+objectId+",'"+safeRef+"'," + objectTypeDomainId+ ")";
				}
				else{
					sql1 = "insert into external_ref (object_id,ext_account_ref,object_type_domain_id) values ("+objectId+",null," + objectTypeDomainId+ ")";
				}
				
				// Re-executing stmt closes rs, which has already been read, and the close in the
				// finally block tolerates that.
				stmt.executeUpdate(sql1);
			}
		} catch (Exception e3){
			e3.printStackTrace();
			ExceptionManager.writeToErrorLog(e3);
		} finally {
			if (rs != null){
				try {
					rs.close();
				} catch (Exception e4){}
			}
			if (stmt != null){
				try {
					stmt.close();
				} catch (Exception e4){}
			}
		}
	}
	
	public static void addExternalRecord(PersistenceManager pm, int objectId, int objectTypeDomainId,int nominalCode, int departmentCode, int paymentTypeNominalCode) {
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = pm.getConnection().createStatement();
			
			// Inserts a row keyed by object, type and the three codes unless one with exactly
			// those five values exists, leaving ext_account_ref null; each code is compared with
			// =, so rows holding nulls in those columns never count as matches.
			String sql1 = "select count(*) from external_ref where object_id ="+objectId +"  and " +  OBJECT_TYPE_DOMAIN_ID + " = "+objectTypeDomainId +
			"  and " + NOMINAL_CODE + " = " + nominalCode + 
			"  and " + DEPARTMENT_CODE + " = " + departmentCode +
			"  and " + PAYMENT_TYPE_NOMINAL_CODE + " = " + paymentTypeNominalCode;
			rs = stmt.executeQuery(sql1);
			if(rs.next() && rs.getInt(1) == 0){
				sql1 = "insert into external_ref (object_id,object_type_domain_id,nominal_code,department_code,payment_type_nominal_code) values ("+objectId+"," + objectTypeDomainId+ "," + nominalCode + "," + departmentCode + "," + paymentTypeNominalCode + ")";
				stmt.executeUpdate(sql1);
			}
		} catch (Exception e3){
			e3.printStackTrace();
			ExceptionManager.writeToErrorLog(e3);
		} finally {
			if (rs != null){
				try {
					rs.close();
				} catch (Exception e4){}
			}
			if (stmt != null){
				try {
					stmt.close();
				} catch (Exception e4){}
			}
		}
	}

	/**
	 * addExternalRecord
	 * This is a modified version of adding an external ref record. It allows multiple product 
	 * categories to be associated with one product. To be used then with products having the same 
	 * external_ref and object_type_domain_id but with a different nominal_code
	 * 
	 * @param conn
	 * @param objectId
	 * @param externalRef
	 * @param objectTypeDomainId
	 * @param nominalCode
	 */
	public static void addExternalRecord(Connection conn, int objectId,String externalRef, int objectTypeDomainId, int nominalCode) {
		
		Statement stmt = null;
		
		try {
			stmt = conn.createStatement();
			
			// quotes are doubled so the value cannot break out of the SQL literal
			String safeRef = externalRef == null ? null : externalRef.replace("'", "''");
			// refLiteral is the text spliced into both statements: the word null, or the value
			// with doubled quotes wrapped in quotes, so O'Neil becomes 'O''Neil'.
			String refLiteral = externalRef == null ? "null" : "'" + safeRef + "'";
			String sql1 = "select count(*) from external_ref where object_id ="+objectId +
										" and " + EXT_ACCOUNT_REF+(externalRef == null ? " is null" : " = " + refLiteral)+" and " +  OBJECT_TYPE_DOMAIN_ID + " = " +
										objectTypeDomainId + " and " + NOMINAL_CODE + " = " + nominalCode;
			
			// count(*) always yields exactly one row, so getRow(0) is present whatever the count.
			DataTable dt = new DataTable(sql1, conn );
			// Inserts only when the count is zero, so repeated calls with the same four values add
			// a single row.
			if (dt.getRow(0).getItemAsInteger(0) == 0){
				sql1 = "insert into external_ref (object_id,ext_account_ref,object_type_domain_id, nominal_code) values ("+objectId+","+refLiteral+"," + objectTypeDomainId+ ", " + nominalCode + ")";
				stmt.executeUpdate(sql1);
			}
		} catch (Exception e3){
			e3.printStackTrace();
			ExceptionManager.writeToErrorLog(e3);
		} finally {
			if (stmt != null){
				try {
					stmt.close();
				} catch (Exception e4){}
			}
		}
	}
	
	public static void deleteExternalRefRow(Connection conn, int vendorArticleId,String magentoFileName, int objectTypeDomainId) {
		
		Statement stmt = null;

		try {
			stmt = conn.createStatement();
			// quotes are doubled so the value cannot break out of the SQL literal
			String safeFileName = magentoFileName == null ? null : magentoFileName.replace("'", "''");
			// Deletes by object, file name and object type.
			String sql1 = "delete from external_ref where object_id ="+vendorArticleId +" and " + EXT_ACCOUNT_REF+" = '"+safeFileName+"' and " + OBJECT_TYPE_DOMAIN_ID + " = " + objectTypeDomainId;
			stmt.executeUpdate(sql1);
		} catch (Exception e3){
			e3.printStackTrace();
			ExceptionManager.writeToErrorLog(e3);
		} finally {
			if (stmt != null){
				try {
					stmt.close();
				} catch (Exception e4){}
			}
		}
	}
	
	/**
	 * Removes every row for the object under the given type, however many there are.
	 */
	public static void deleteExternalRefRow(Connection conn, int vendorArticleId ,int objectTypeDomainId) {
		
		Statement stmt = null;

		try {
			stmt = conn.createStatement();
			String sql1 = "delete from external_ref where object_id ="+vendorArticleId + " and " +  OBJECT_TYPE_DOMAIN_ID + " = "+objectTypeDomainId;
			stmt.executeUpdate(sql1);
		} catch (Exception e3){
			e3.printStackTrace();
			ExceptionManager.writeToErrorLog(e3);
		} finally {
			if (stmt != null){
				try {
					stmt.close();
				} catch (Exception e4){}
			}
		}
	}
	
	public static void deleteExternalRefRow(Connection conn, int externalRefId) {
		
		Statement stmt = null;

		try {
			stmt = conn.createStatement();
			// Removes at most one row, since external_ref_id is the primary key.
			String sql1 = "delete from external_ref where external_ref_id ="+externalRefId;
			stmt.executeUpdate(sql1);
		} catch (Exception e3){
			e3.printStackTrace();
			ExceptionManager.writeToErrorLog(e3);
		} finally {
			if (stmt != null){
				try {
					stmt.close();
				} catch (Exception e4){}
			}
		}
	}
	
	public static void deleteExternalRefRow(PersistenceManager pm, int objectTypeDomainId,int nominalCode ,int departmentCode ,int paymentTypeNominalCode) {
		
		Statement stmt = null;

		try {
			stmt = pm.getConnection().createStatement();
			
			// Deletes across all objects: every row of the type carrying the three given codes,
			// whatever its object_id.
			String sql1 = "delete from external_ref where " + OBJECT_TYPE_DOMAIN_ID + " =" +objectTypeDomainId + " and " + NOMINAL_CODE + " =" +nominalCode + " and " + DEPARTMENT_CODE + " =" +departmentCode + " and " + PAYMENT_TYPE_NOMINAL_CODE + " =" +paymentTypeNominalCode;
			stmt.executeUpdate(sql1);
		} catch (Exception e3){
			e3.printStackTrace();
			ExceptionManager.writeToErrorLog(e3);
		} finally {
			if (stmt != null){
				try {
					stmt.close();
				} catch (Exception e4){}
			}
		}
	}
	
	public static void getOptionPath(PersistenceManager pm, int vendorArticleId, HashMap<String,String> optionHdrNameAndOptionNamePair, ArrayList<Integer> attributeIds) throws Exception {
		
		// Climbs from a variant towards its parents: finds the link whose vendor_article_id2 is
		// this article, records its option in the map, adds the header's attribute id to
		// attributeIds if new, then repeats for vendor_article_id1. All joins are inner, so
		// recursion ends when no link has an option header with a MAGENTO_OPTION_HDR_ID row.
		String sql = "select vac.vendor_article_id1, oh.description, od.description od_description, er.ext_account_ref, oh.option_hdr_id " +
					"from  vendor_article_clsfn vac  " + 
					"inner join option_data od on od.option_id = vac.option_id  " +
					"inner join option_hdr oh on od.option_hdr_id = oh.option_hdr_id inner join external_ref er on er.object_id = oh.option_hdr_id " +
					"and er.object_type_domain_id = "+ MAGENTO_OPTION_HDR_ID +" where vac.vendor_article_id2 = " + vendorArticleId;
		
		DataTable dt = new DataTable(sql, pm.getConnection() );
		if (dt.getRowCount() > 0){
			
			// Assume that the returned rows are for the one vendor article, regardless of the number of rows 
			// for each vendor article
			Integer parentProduct = null;
			DataRow r = dt.getRow(0);
				parentProduct = r.getItemAsInteger("vendor_article_id1");
				// The key is "c" plus the header id, so header 5 gives c5; put overwrites, so a
				// header met again higher up the chain keeps the parent's option.
				optionHdrNameAndOptionNamePair.put("c" + r.getItemAsString("option_hdr_id"),r.getItemAsString("od_description"));
				
				// the external ref is the magento attribute id for the option header - this could be cached for optimisation
				int attributeId = Integer.parseInt(r.getItemAsString("ext_account_ref"));
				if (!attributeIds.contains(attributeId)){
					attributeIds.add(attributeId);
				}
			// parentProduct is unboxed for the int parameter, so a null vendor_article_id1 throws
			// NullPointerException.
			getOptionPath(pm, parentProduct, optionHdrNameAndOptionNamePair, attributeIds);
		}
	}

	/**
	 * getMagentoDeletedLinkedProduct - returns a table containing all ExternalRefId where LinkedProductListClassClsfnId no longer exists in the list class clsfn
	 * @param conn
	 * @param linkTypeDomainId - the way to find given product types for magento i.e. accessories, crossell, related, upsell - see magento api docs
	 * @return
	 * @throws Exception
	 */
	public static DataTable getMagentoDeletedLinkedProduct(Connection conn, int linkTypeDomainId) throws Exception{
		
		// Finds linked-product rows whose object_id matches no list_class_clsfn, limited to one
		// link type held in payment_type_nominal_code, and returns their nominal_code,
		// department_code and external_ref_id.
		String sql =  "select er.nominal_code,er.department_code,er.external_ref_id from external_ref er \n" +
				"left join list_class_clsfn lcc on er.object_id = lcc.list_class_clsfn_id \n" +
				"where er.object_type_domain_id  = " + ExternalRef.MAGENTO_LINKED_PRODUCT_LIST_CLASS_CLSFN_ID + " and lcc.list_class_clsfn_id is null \n" + 
				" and er.payment_type_nominal_code =" + linkTypeDomainId;
		return new DataTable(sql,conn);
	}
	
	public static HashMap<String, Integer> getTagsToAddForMagento(Connection conn, int vendorArticleId, String tagSetValues) throws Exception{
		PreparedStatement stmt = null;
		ResultSet set = null;
		HashMap<String, Integer> tagIds = new HashMap<String, Integer>();
		try {
			// tagSetValues is a quoted list such as 'Colour','Size'; a malformed list throws
			// IllegalArgumentException, which is caught below, so the result is an empty map.
			ArrayList<String> tagSets = parseQuotedList(tagSetValues);
			StringBuilder placeholders = new StringBuilder();
			// One placeholder per tag set: two sets give "?,?".
			for (int i = 0; i < tagSets.size(); i++) {
				if (i > 0) {
					placeholders.append(",");
				}
				placeholders.append("?");
			}
			String sql =  "select lc.description, lcc.list_class_clsfn_id  from list_class_clsfn lcc " +
					" INNER JOIN list_class lc on lcc.list_class_id = lc.list_class_id " +
					" INNER JOIN list_class_hdr lch on lch.list_class_hdr_id = lc.list_class_hdr_id " +
					" left join external_ref er on er.nominal_code = lcc.list_class_clsfn_id and er.object_type_domain_id = "+ExternalRef.MAGENTO_TAG_ID_TO_MAGENTO_TAG_NAME +
					" where lch.description in (" + placeholders + ") and lcc.object_id = ? and er.external_ref_id is null";
			stmt = conn.prepareStatement(sql);
			int index = 1;
			for (String tagSet : tagSets) {
				stmt.setString(index++, tagSet);
			}
			// The vendor article id binds to the last placeholder, after the tag sets; with two
			// sets it is parameter 3.
			stmt.setInt(index, vendorArticleId);
			set = stmt.executeQuery();
			while (set.next()){
				// Keyed by description, so two classifications with the same description keep only
				// the later id.
				tagIds.put(set.getString(1), set.getInt(2));
			}
		} catch (Exception e3){
			e3.printStackTrace();
			ExceptionManager.writeToErrorLog(e3);
		} finally {
			if (set != null){
				try {
					set.close();
				} catch (Exception e4){}
			}
			if (stmt != null){
				try {
					stmt.close();
				} catch (Exception e4){}
			}
		}
		return tagIds;
	}
	
	/**
	 * Parses single-quoted values separated by commas or whitespace, where a doubled quote inside
	 * a value stands for one quote: 'a', 'O''b' gives [a, O'b]. null gives an empty list; a
	 * missing closing quote or any other character outside quotes throws IllegalArgumentException.
	 */
	private static ArrayList<String> parseQuotedList(String list) {
		ArrayList<String> values = new ArrayList<String>();
		if (list == null) {
			return values;
		}
		int i = 0;
		int n = list.length();
		while (i < n) {
			char c = list.charAt(i);
			if (c == '\'') {
				StringBuilder sb = new StringBuilder();
				i++;
				while (true) {
					if (i >= n) {
						throw new IllegalArgumentException("Unterminated value in list: " + list);
					}
					char d = list.charAt(i);
					if (d == '\'') {
						// Looking one character ahead tells an escaped quote from the closing one;
						// at the end of the string the quote always closes the value.
						if (i + 1 < n && list.charAt(i + 1) == '\'') {
							sb.append('\'');
							i += 2;
						} else {
							i++;
							break;
						}
					} else {
						sb.append(d);
						i++;
					}
				}
				values.add(sb.toString());
			} else if (c == ',' || Character.isWhitespace(c)) {
				i++;
			} else {
				throw new IllegalArgumentException("Invalid value list: " + list);
			}
		}
		return values;
	}

	public static ArrayList<String> getTagsToRemoveForMagento(Connection conn, int vendorArticleId) throws Exception{
		// Returns ext_account_ref of the article's tag rows whose list_class_clsfn, held in
		// nominal_code, matches no row; the inner join to vendor_article also requires the article
		// itself to exist.
		String sql =  "select er.ext_account_ref  from external_ref er " +
				" INNER JOIN vendor_article va on er.object_id = va.vendor_article_id " +
				" left outer join list_class_clsfn lcc on er.nominal_code = lcc.list_class_clsfn_id " +
				" where er.object_type_domain_id = " + ExternalRef.MAGENTO_TAG_ID_TO_MAGENTO_TAG_NAME +
				"  and er.object_id = " + vendorArticleId +
				" and lcc.list_class_clsfn_id is null";
		Statement stmt = null;
		ResultSet set = null;
		ArrayList<String> tagIds = new ArrayList<String>();
		try {
			stmt = conn.createStatement();
			set = stmt.executeQuery(sql);
			while (set.next()){
				tagIds.add(set.getString(1));
			}
		} catch (Exception e3){
			e3.printStackTrace();
			ExceptionManager.writeToErrorLog(e3);
		} finally {
			if (set != null){
				try {
					set.close();
				} catch (Exception e4){}
			}
			if (stmt != null){
				try {
					stmt.close();
				} catch (Exception e4){}
			}
		}
		return tagIds;
	}
}
