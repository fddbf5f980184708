/*
 * Maps objects to addresses through rows of the address classification table. Each row ties an
 * object id and an address id to an address type and a classification, under a generated primary
 * key. Inserts and updates go through the inherited row helpers, fed Hashtables keyed by column
 * name, while the delete and existence checks run literal SQL on a caller's Connection. Purchase
 * order and stock transfer lookups start from the transaction's classified address and, when it is
 * not one of the listed site delivery addresses, fall back to the current site's delivery address
 * and then to the given object's. The lookups catch their SQL errors and return null or 0, while
 * the delete and exists checks print and rethrow them.
 */
package co.obvanex.persistence;

import co.obvanex.model.utils.ExceptionManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

public class AddressClsfn extends AbstractPersistenceObject {
	public static final String TABLE_NAME = "address_clsfn";
	public static final String ID_GENERATOR_NAME = "gen_address_clsfn_id";
	public static final String ADDRESS_CLSFN_ID = "address_clsfn_id";
	public static final String OBJECT_ID = "object_id";
	public static final String ADDRESS_ID = "address_id";
	public static final String ADDRESS_TYPE_DOMAIN_ID = "address_type_domain_id";
	public static final String ADDRESS_CLSFN_DOMAIN_ID = "address_clsfn_domain_id";

	public static final int ADDRESS_TYPES = 6;
	public static final int ADDRESS_TYPE_DEFAULT_CORRESPONDENCE = 1050;
	public static final int ADDRESS_TYPE_BILLING = 1051;
	public static final int ADDRESS_TYPE_DELIVERY = 1052;
	public static final int ADDRESS_TYPE_DEFAULT_DELIVERY = 1053;

	public static final int ADDRESS_CLSFNS = 8;
	public static final int ADDRESS_CLSFN_VENDOR_ADDRESS = 1070;
	public static final int ADDRESS_CLSFN_CUSTOMER_ADDRESS = 1071;
	public static final int ADDRESS_CLSFN_TRANSACTION_ADDRESS = 1072;
	public static final int ADDRESS_CLSFN_SITE_ADDRESS = 1073;

	/**
	 * Registers the table, ID generator, columns and primary key with the base class. The column
	 * and label arrays are given in the same order, one label per column, so a new column needs an
	 * entry at the same position in both.
	 */
	public AddressClsfn(PersistenceManager persistenceManager) throws Exception {
		super(persistenceManager);
		setTableName(TABLE_NAME);
		setIDGeneratorName(ID_GENERATOR_NAME);
		String[] columnList = { ADDRESS_CLSFN_ID, OBJECT_ID, ADDRESS_ID, ADDRESS_TYPE_DOMAIN_ID, ADDRESS_CLSFN_DOMAIN_ID };
		String[] columnLabelsList = { "Address Clsfn Id", "Company", "Address", "Address Type", "Address Clsfn"};
		setColumnList(columnList);
		setColumnLabelsList(columnLabelsList);
		setPrimaryKeyColumnName(ADDRESS_CLSFN_ID);
	}

	/**
	 * Delegates through createHashtable; unlike the Connection overload it returns nothing and
	 * leaves the choice of connection to the inherited add.
	 */
	public void add (int objectId, int addressId, int addressType, int addressClsfn) throws SQLException {
		Hashtable data = createHashtable(objectId, addressId, addressType, addressClsfn);
		add(data);
	}

	/**
	 * Returns whatever the inherited add(Connection, Hashtable) returns for the built row.
	 */
	public int add (Connection conn, int objectId, int addressId, int addressType, int addressClsfn) throws SQLException {
		Hashtable data = createHashtable(objectId, addressId, addressType, addressClsfn);
		return add(conn, data);
	}
	
	/**
	 * Builds the insert row keyed by column name with boxed Integer values and leaves out the
	 * primary key column; note the arguments run type before classification.
	 */
	public static Hashtable createHashtable (int objectId, int addressId, int addressType, int addressClsfn) {
		Hashtable data = new Hashtable ();
		data.put(OBJECT_ID, new Integer(objectId));
		data.put(ADDRESS_ID, new Integer(addressId));
		data.put(ADDRESS_TYPE_DOMAIN_ID, new Integer(addressType));
		data.put(ADDRESS_CLSFN_DOMAIN_ID, new Integer(addressClsfn));
		return data;
	}
	
	/**
	 * Uses the persistence manager's connection for the same delete-then-insert as the Connection
	 * overload.
	 */
	public void saveAddressClsfn (PersistenceManager pm, int objectId, int addressId, int addressClsfnDomainId, int addressTypeDomainId, boolean deleteIfExists) throws SQLException {
		saveAddressClsfn(pm.getConnection(), objectId, addressId, addressClsfnDomainId, addressTypeDomainId, deleteIfExists);
	}

	/**
	 * Takes the classification id before the type id, the reverse of add and createHashtable, so
	 * callers switching between them must reorder arguments. With deleteIfExists set, every row
	 * for this object, classification and type is removed first, whatever its address, so the new
	 * row replaces them; without it a further matching row is added beside any existing ones.
	 */
	public void saveAddressClsfn (Connection conn, int objectId, int addressId, int addressClsfnDomainId, int addressTypeDomainId, boolean deleteIfExists) throws SQLException {
		if (deleteIfExists) {
			deleteAddressClsfn(conn, objectId, addressClsfnDomainId, addressTypeDomainId);
		}
		Hashtable addressClsfnRow = new Hashtable();
		addressClsfnRow.put(OBJECT_ID, new Integer(objectId));
		addressClsfnRow.put(ADDRESS_ID, new Integer(addressId));
		addressClsfnRow.put(ADDRESS_TYPE_DOMAIN_ID, new Integer(addressTypeDomainId));
		addressClsfnRow.put(ADDRESS_CLSFN_DOMAIN_ID, new Integer(addressClsfnDomainId));
		add(conn, addressClsfnRow);
	}
	
	/**
	 * Deletes all matching rows whatever their address id. SQL errors are printed and passed on
	 * to the caller.
	 */
	public void deleteAddressClsfn (Connection conn, int objectId, int addressClsfnDomainId, int addressTypeDomainId) throws SQLException {
		String sql = "delete from " + TABLE_NAME + " where " + OBJECT_ID + " = " + objectId + " and " + ADDRESS_CLSFN_DOMAIN_ID +
					" = " + addressClsfnDomainId + " and " + ADDRESS_TYPE_DOMAIN_ID + " = " + addressTypeDomainId;
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			stmt.executeUpdate(sql);
		} catch (SQLException f) {
			f.printStackTrace();
			throw f;
		} finally {
			if (stmt != null)
				stmt.close();
		}
	}
	
	/**
	 * True when at least one row matches. A failed query throws SQLException.
	 */
	public boolean addressClsfnExists (Connection conn, int objectId, int addressClsfnDomainId, int addressTypeDomainId) throws SQLException {
		// count(1) always yields one row, so rs.next() succeeds even when nothing matches and the
		// answer rests on cnt; two matching rows give cnt 2 and true, none give 0 and false.
		boolean result = false;
		String sql = "select count(1) from " + TABLE_NAME + " where " + OBJECT_ID + " = " + objectId + " and " + ADDRESS_CLSFN_DOMAIN_ID +
		" = " + addressClsfnDomainId + " and " + ADDRESS_TYPE_DOMAIN_ID + " = " + addressTypeDomainId;
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next()) {
				int cnt = rs.getInt(1);
				if (cnt > 0) {
					result = true;
				}
			}
		} catch (SQLException f) {
			f.printStackTrace();
			throw f;
		} finally {
			if (stmt != null)
				stmt.close();
		}
		return result;
	}
	
	/**
	 * Same count check as addressClsfnExists but also requires the address id to match, so it
	 * tells whether this exact address is already classified for the object.
	 */
	public boolean addressSiteClsfnExists (Connection conn, int objectId, int addressClsfnDomainId, int addressTypeDomainId, int addressId) throws SQLException {
		boolean result = false;
		String sql = "select count(1) from " + TABLE_NAME + " where " + OBJECT_ID + " = " + objectId + " and " + ADDRESS_CLSFN_DOMAIN_ID +
		" = " + addressClsfnDomainId + " and " + ADDRESS_TYPE_DOMAIN_ID + " = " + addressTypeDomainId + " and " + ADDRESS_ID + " =" + addressId;
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next()) {
				int cnt = rs.getInt(1);
				if (cnt > 0) {
					result = true;
				}
			}
		} catch (SQLException f) {
			f.printStackTrace();
			throw f;
		} finally {
			if (stmt != null)
				stmt.close();
		}
		return result;
	}
	
	/**
	 * Reads the transaction's delivery address; vendor_id is used only by the last fallback step
	 * in getPurchaseOrderAddress.
	 */
	public Hashtable getPurchaseOrderDeliveryAddress (int transaction_id, int vendor_id) {
		return getPurchaseOrderAddress(transaction_id, vendor_id, ADDRESS_TYPE_DELIVERY);
	}
	
	/**
	 * Passes the destination site id into the vendor_id slot, making it the last fallback owner of
	 * a site delivery address.
	 */
	public Hashtable getStockTransferDeliveryAddress (int transaction_id, int site_id_to) {
		return getPurchaseOrderAddress(transaction_id, site_id_to, ADDRESS_TYPE_DELIVERY);
	}
	
	/**
	 * Asks for the billing type on the transaction, but any fallback still reads delivery site
	 * addresses, since those steps fix the type to delivery.
	 */
	public Hashtable getStockTransferBillingAddress (int transaction_id, int site_id_from) {
		return getPurchaseOrderAddress(transaction_id, site_id_from, ADDRESS_TYPE_BILLING);
	}
	
	/**
	 * Starts from the first row that classifies the transaction's address of the given type as a
	 * transaction address, and returns null when there is none. For example, if transaction 500
	 * points at address 42 and 42 is a delivery site address of object 1 or of the current site,
	 * address row 42 is returned unchanged.
	 */
	public Hashtable getPurchaseOrderAddress (int transaction_id, int vendor_id, int addressTypeDomainId) {
		Hashtable address = null;
		try{
			int address_id;
			// getRows is given alias-qualified filters and, as the reads below show, returns rows
			// keyed by alias-prefixed column names, so each lookup needs the same prefix.
			String aliasPrefix = getAlias() + ".";
			Vector rows = getRows("where " +aliasPrefix+ OBJECT_ID + " = " + transaction_id + 
							" and " +aliasPrefix+ ADDRESS_TYPE_DOMAIN_ID + " = " + addressTypeDomainId +
							" and " +aliasPrefix+ ADDRESS_CLSFN_DOMAIN_ID + " = " + ADDRESS_CLSFN_TRANSACTION_ADDRESS + " ");
			if (rows.size() >= 1) {
				Hashtable row = (Hashtable)rows.get(0);
				address_id = ((Integer)row.get(aliasPrefix + ADDRESS_ID)).intValue();
				// fall back to the site's delivery address, then the vendor's
				if (!isAddressExistedInVendorAddress(address_id)) {
					rows = getRows("where " +aliasPrefix+ OBJECT_ID + " = " + getPersistenceManager().getSiteId() + 
							" and " +aliasPrefix+ ADDRESS_TYPE_DOMAIN_ID + " = " + ADDRESS_TYPE_DELIVERY +
							" and " +aliasPrefix+ ADDRESS_CLSFN_DOMAIN_ID + " = " + ADDRESS_CLSFN_SITE_ADDRESS + " ");
					if (rows.size() >= 1) {
						row = (Hashtable)rows.get(0);
						address_id = ((Integer)row.get(aliasPrefix + ADDRESS_ID)).intValue();
					}else{
						rows = getRows("where " +aliasPrefix+ OBJECT_ID + " = " + vendor_id + 
								" and " +aliasPrefix+ ADDRESS_TYPE_DOMAIN_ID + " = " + ADDRESS_TYPE_DELIVERY +
								" and " +aliasPrefix+ ADDRESS_CLSFN_DOMAIN_ID + " = " + ADDRESS_CLSFN_SITE_ADDRESS + " ");
						if (rows.size() >= 1) {
							row = (Hashtable)rows.get(0);
							address_id = ((Integer)row.get(aliasPrefix + ADDRESS_ID)).intValue();
						}else{
							return null;
						}
					}
				}
				// Loads the full address row through the persistence manager; an SQLException
				// anywhere is handed to ExceptionManager and null is returned, because address is
				// only set here.
				address = getPersistenceManager().getAddress().getRow(address_id);
			}
		}catch (SQLException e) {
			ExceptionManager.handleException (null, e);
		}
		return address;
	}
	
	/**
	 * Finds a site that owns, as its delivery site address, the address the transaction uses for
	 * delivery, skipping object id 1. It returns that row's object id, or null when nothing
	 * matches or the query fails.
	 */
	public Integer getPurchaseOrderDeliverySiteId (int transactionId){
		Integer siteId = null;
		try {
			String aliasPrefix = getAlias() + ".";
			// The inner select is unaliased and compared with =, so it has to produce a single
			// address id for the transaction.
			Vector rows = getRows("where " + aliasPrefix + ADDRESS_ID + " = (select "+ADDRESS_ID +" from " + TABLE_NAME + " where " + OBJECT_ID + "=" + transactionId +
					" and " + ADDRESS_TYPE_DOMAIN_ID + " = " + ADDRESS_TYPE_DELIVERY +
					" and " + ADDRESS_CLSFN_DOMAIN_ID + " = " + ADDRESS_CLSFN_TRANSACTION_ADDRESS+")"+
					" and " + aliasPrefix + ADDRESS_TYPE_DOMAIN_ID + " = " + ADDRESS_TYPE_DELIVERY +
					" and " + aliasPrefix + ADDRESS_CLSFN_DOMAIN_ID + " = " + ADDRESS_CLSFN_SITE_ADDRESS +
					" and " + aliasPrefix + OBJECT_ID + "<> 1 ");
			if (rows.size() >= 1) {
				Hashtable row = (Hashtable)rows.get(0);
				// The key joins the prefix to the literal column name, which matches OBJECT_ID.
				siteId = ((Integer)row.get(aliasPrefix +"object_id"));
			}
		}catch (SQLException e) {
			ExceptionManager.handleException (null, e);
		}
		return siteId;
	}
	/**
	 * Scans the distinct delivery site addresses of object 1 and of the current site and reports
	 * whether address_id is among them. Any exception is printed and treated as false, which sends
	 * getPurchaseOrderAddress into its fallback.
	 */
	private boolean isAddressExistedInVendorAddress(int address_id) {
		String sql = "select distinct(address_id)\n"
					+"  from " + TABLE_NAME + " \n"
					+ " where "+OBJECT_ID+" in (1,"+ getPersistenceManager().getSiteId() + ")\n"
					+"   and "+ADDRESS_TYPE_DOMAIN_ID+"="+ADDRESS_TYPE_DELIVERY+"\n"
					+"   and "+ADDRESS_CLSFN_DOMAIN_ID+"="+ADDRESS_CLSFN_SITE_ADDRESS;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = getPersistenceManager().getConnection().createStatement();
			rs = stmt.executeQuery(sql);
			int address_id_afterdb = 0;
			while (rs.next()){
				address_id_afterdb = rs.getInt(1);
				if (address_id_afterdb == address_id)
					return true;
			}
		} catch (Exception f) {
			f.printStackTrace();
		} finally {
			try {
				if (stmt!= null)
					stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * Looks up a site's own delivery site address id, returning 0 when the site has none.
	 */
	public static int getStockTransferRequestDeliveryAddressId(Connection con, int siteId) {
		return getAddressIdByObjectId(con, ADDRESS_TYPE_DELIVERY, ADDRESS_CLSFN_SITE_ADDRESS, siteId);
	}
	/**
	 * Returns the first address id classified for the given object, or 0 if none.
	 */
	public static int getAddressIdByObjectId(Connection con, int addressTypeDomainDomainId, int addressClsfnDomainId,int objectId) {
		// With no ORDER BY, the row read is whichever the database returns first, so several
		// matching addresses give no fixed choice. Errors are logged and printed and 0 is
		// returned, which is also the answer when nothing matches.
		Statement stmt = null;
		ResultSet rs = null;
		int addressId = 0;
		String sql = "select distinct(address_id)\n"
					+"  from address_clsfn \n"
					+" where object_id = " + objectId + "\n"
					+"   and "+ADDRESS_TYPE_DOMAIN_ID+"="+addressTypeDomainDomainId+"\n"
					+"   and "+ADDRESS_CLSFN_DOMAIN_ID+"="+addressClsfnDomainId;
		try {
			stmt = con.createStatement();
			rs = stmt.executeQuery(sql);
			if (rs.next()){
				addressId = rs.getInt(1);
			}
		} catch (Exception f) {
			ExceptionManager.writeToErrorLog(f);
			f.printStackTrace();
		} finally {
			// The result set and statement are closed in separate try blocks, so a failure closing
			// one still lets the other close.
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			try {
				if (stmt!= null)
					stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return addressId;
	}
	/**
	 * Sends a row holding only the primary key and the new address id to the inherited update, so
	 * the row to change is picked by its key.
	 */
	public void updateAddressClsfn(Connection con, int addressClsfnId, int addressId) throws SQLException {
		Hashtable addressClsfnRow = new Hashtable();
		addressClsfnRow.put(ADDRESS_CLSFN_ID, new Integer(addressClsfnId));
		addressClsfnRow.put(ADDRESS_ID, new Integer(addressId));
		update(addressClsfnRow);
	}
}
