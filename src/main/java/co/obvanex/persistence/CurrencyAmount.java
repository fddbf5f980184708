/*
 * Stores and reads amounts in the currency_amount table, where each amount is keyed by object id,
 * currency id, type domain id and classification domain id. The static readers query with that
 * four-part key and return 0 when nothing matches or the query fails. addCurrencyAmount first
 * looks for an existing row with the key and updates it, or otherwise inserts one, so repeated
 * writes for one key replace the amount. The price helpers turn a currency abbreviation into an id
 * through Currency.getCurrencyId and fix the classification to the vendor-article value.
 */
package co.obvanex.persistence;

import co.obvanex.model.utils.ExceptionManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

public class CurrencyAmount extends AbstractPersistenceObject {
	public static final String TABLE_NAME = "currency_amount";
	public static final String ID_GENERATOR_NAME = "gen_currency_amount_id";

	public static final String CURRENCY_AMOUNT_ID = "currency_amount_id";
	public static final String OBJECT_ID = "object_id";
	public static final String CURRENCY_ID = "currency_id";
	public static final String CURRENCY_AMOUNT_TYPE_DOMAIN_ID = "currency_amount_type_domain_id";
	public static final String CURRENCY_AMOUNT_CLSFN_DOMAIN_ID = "currency_amount_clsfn_domain_id";
	public static final String AMOUNT = "amount";

	/**
	 * These type domain ids tell a retail price apart from a supplier price for the same object
	 * and currency.
	 */
	public static int CURRENCY_AMOUNT_TYPE_RETAIL_PRICE = 6210;
	public static int CURRENCY_AMOUNT_TYPE_SUPPLIER_PRICE = 6220;
	
	/**
	 * The classification domain id that all four price helpers below pass in.
	 */
	public static int CURRENCY_AMOUNT_CLSFN_VENDOR_ARTICE = 6510;

	public CurrencyAmount(PersistenceManager persistenceManager) throws Exception {
		super(persistenceManager);
		setTableName(TABLE_NAME);
		setIDGeneratorName(ID_GENERATOR_NAME);
		// The column and label arrays are parallel, index for index.
		setColumnList(new String[] 
		                          {CURRENCY_AMOUNT_ID, OBJECT_ID, CURRENCY_AMOUNT_TYPE_DOMAIN_ID, CURRENCY_AMOUNT_CLSFN_DOMAIN_ID, CURRENCY_ID, AMOUNT});
		setColumnLabelsList(new String[] 
		                               {"Currency Amount Id", "Object", "Type", "Clsfn", "Currency Id", "Amount"});
		setPrimaryKeyColumnName(CURRENCY_AMOUNT_ID);
	}

	/**
	 * The abbreviation is converted with Currency.getCurrencyId, so an unknown abbreviation reads
	 * amounts for the default id 1 instead of failing.
	 */
	public static float getCurrencyAmount(Connection conn, int objectId, String currencyAbbreviation, int currencyAmountTypeDomainId, int currencyAmountClsfnDomainId) {
		return getCurrencyAmount(conn, objectId, Currency.getCurrencyId(conn, currencyAbbreviation), currencyAmountTypeDomainId, currencyAmountClsfnDomainId);
	}

	/**
	 * Only the first matching row is read. No row or an SQLException gives 0, which a caller
	 * cannot tell apart from a stored amount of 0.
	 */
	public static float getCurrencyAmount(Connection conn, int objectId, int currencyId, int currencyAmountTypeDomainId, int currencyAmountClsfnDomainId) {
		float amount = 0f;
		String sql = "select " + AMOUNT + " from " + TABLE_NAME + " where " + OBJECT_ID + " = " + objectId + " and " + CURRENCY_ID + " = " + currencyId +
						" and " + CURRENCY_AMOUNT_TYPE_DOMAIN_ID + " = " + currencyAmountTypeDomainId + " and " + CURRENCY_AMOUNT_CLSFN_DOMAIN_ID + " = " + currencyAmountClsfnDomainId;
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			if(rs.next()) {
				amount = rs.getFloat(1);
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
			ExceptionManager.writeToErrorLog(e);
		} finally {
			try {
				if (stmt != null) {stmt.close(); stmt = null;}
			} catch (Exception e) {

			}
		}
		return amount;
	}


	/**
	 * Returns 0 when no row matches, which addCurrencyAmount treats as a signal to insert. If
	 * several rows share the key, the first row the database returns is used.
	 */
	public static int getCurrencyAmountId(Connection conn, int objectId, int currencyId, int currencyAmountTypeDomainId, int currencyAmountClsfnDomainId) {
		int currencyAmountId = 0;
		String sql = "select " + CURRENCY_AMOUNT_ID + " from " + TABLE_NAME + " where " + OBJECT_ID + " = " + objectId + " and " + CURRENCY_ID + " = " + currencyId +
						" and " + CURRENCY_AMOUNT_TYPE_DOMAIN_ID + " = " + currencyAmountTypeDomainId + " and " + CURRENCY_AMOUNT_CLSFN_DOMAIN_ID + " = " + currencyAmountClsfnDomainId;
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			if(rs.next()) {
				currencyAmountId = rs.getInt(1);
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
			ExceptionManager.writeToErrorLog(e);
		} finally {
			try {
				if (stmt != null) {stmt.close(); stmt = null;}
			} catch (Exception e) {

			}
		}
		return currencyAmountId;

	}
	/**
	 * The row is keyed by bare column names, without the alias prefix that Currency uses when
	 * reading. The existence check runs on the persistence manager's connection. The amount passed
	 * in is returned even when the write fails with an SQLException.
	 */
	public float addCurrencyAmount(int objectId, int currencyId, int currencyAmountTypeDomainId, int currencyAmountClsfnDomainId, float amount) {
		try {
			Hashtable row = new Hashtable();
			row.put(OBJECT_ID, objectId);
			row.put(CURRENCY_ID, currencyId);
			row.put(CURRENCY_AMOUNT_TYPE_DOMAIN_ID, currencyAmountTypeDomainId);
			row.put(CURRENCY_AMOUNT_CLSFN_DOMAIN_ID, currencyAmountClsfnDomainId);
			row.put(AMOUNT, amount);
			int currencyAmountId = CurrencyAmount.getCurrencyAmountId(getPersistenceManager().getConnection(), objectId, currencyId, currencyAmountTypeDomainId, currencyAmountClsfnDomainId);

			// An existing id is put into the row so that update can find the record by its primary
			// key. Otherwise the row has no key and add creates a new record.
			if (currencyAmountId> 0) {
				row.put(CURRENCY_AMOUNT_ID, currencyAmountId);
				update(row);
			} else {
				add(row);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			ExceptionManager.writeToErrorLog(e);	
		}
		return amount;
	}
	
	/**
	 * Reads a vendor article's retail price, where an unknown abbreviation resolves to id 1 as
	 * described above.
	 */
	public static float getRetailPrice(Connection conn, int vendorArticleId, String currencyAbbreviation) {
		return CurrencyAmount.getCurrencyAmount(conn, vendorArticleId, Currency.getCurrencyId(conn, currencyAbbreviation), CurrencyAmount.CURRENCY_AMOUNT_TYPE_RETAIL_PRICE, CurrencyAmount.CURRENCY_AMOUNT_CLSFN_VENDOR_ARTICE);
	}
	public static float getSupplierPrice(Connection conn, int vendorArticleId, String currencyAbbreviation) {
		return CurrencyAmount.getCurrencyAmount(conn, vendorArticleId, Currency.getCurrencyId(conn, currencyAbbreviation), CurrencyAmount.CURRENCY_AMOUNT_TYPE_SUPPLIER_PRICE, CurrencyAmount.CURRENCY_AMOUNT_CLSFN_VENDOR_ARTICE);
	}
	/**
	 * Both add helpers ignore the float that addCurrencyAmount returns.
	 */
	public void addRetailPrice(int vendorArticleId, String currencyAbbreviation, float amount) {
		addCurrencyAmount(vendorArticleId, Currency.getCurrencyId(getPersistenceManager().getConnection(), currencyAbbreviation), CURRENCY_AMOUNT_TYPE_RETAIL_PRICE, CURRENCY_AMOUNT_CLSFN_VENDOR_ARTICE, amount);
	}
	public void addSupplierPrice(int vendorArticleId, String currencyAbbreviation, float amount) {
		addCurrencyAmount(vendorArticleId, Currency.getCurrencyId(getPersistenceManager().getConnection(), currencyAbbreviation), CURRENCY_AMOUNT_TYPE_SUPPLIER_PRICE, CURRENCY_AMOUNT_CLSFN_VENDOR_ARTICE, amount);
	}
	

}
