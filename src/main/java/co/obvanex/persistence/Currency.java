/*
 * Reads rows of the currency table and returns single fields of a currency, looked up by id or by
 * abbreviation. Instance methods go through the inherited getRow and read values keyed as alias
 * plus "." plus column name, while static methods run their own SQL on a connection the caller
 * passes in. Default-currency lookups take the id from SystemOption, fall back to
 * DEFAULT_CURRENCY_ID, and keep the resulting description, symbol and abbreviation in a static
 * Triplet that later calls reuse. Each lookup catches SQL errors and returns a fallback value
 * instead of throwing.
 */
package co.obvanex.persistence;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Triplet;
import co.obvanex.model.utils.helpers.StringHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

public class Currency extends AbstractPersistenceObject {
	public static final String TABLE_NAME = "currency";
	public static final String ID_GENERATOR_NAME = "gen_currency_id";

	public static final String CURRENCY_ID = "currency_id";
	public static final String DESCRIPTION = "description";
	public static final String EXCHANGE_RATE = "exchange_rate";
	public static final String SYMBOL = "symbol";
	public static final String CURRENCY_CODE = "currency_code";
	public static final String ABBREVIATION = "abbreviation";

	public static final int DEFAULT_CURRENCY_ID = 1;
	public static final String EURO_CHARACTER = "â‚¬";
	public static Triplet currencyInfoCache = null;


	public Currency(PersistenceManager persistenceManager) throws Exception {
		super(persistenceManager);
		setTableName(TABLE_NAME);
		setIDGeneratorName(ID_GENERATOR_NAME);
		// The column and label arrays are parallel: each label sits at the same index as the
		// column it names.
		setColumnList(new String[] {CURRENCY_ID, DESCRIPTION, EXCHANGE_RATE, SYMBOL, CURRENCY_CODE, ABBREVIATION});
		setColumnLabelsList(new String[] {"Currency Id", "Description", "Exchange Rate", "Symbol", "Currency Code", "Abbreviation"});
		setPrimaryKeyColumnName(CURRENCY_ID);
	}

	public String getCurrencySymbol(int currencyId) {
		return getCurrencySymbol(getPersistenceManager().getConnection(), currencyId);
	}
	public String getCurrencySymbol(Connection conn, int currencyId) {
		return getCurrencySymbol(conn, currencyId, true);
	}

	/**
	 * Ids of zero or below return an empty string without any query, and a missing row or symbol
	 * entry also gives an empty string. An SQLException gives "#". With replaceEuroWithSymbol
	 * true, the stored text passes through StringHelper.getStringContainingCurrencyCharacters;
	 * with false, it is returned unchanged.
	 */
	public String getCurrencySymbol(Connection conn, int currencyId, boolean replaceEuroWithSymbol) {
		if (currencyId <= 0) return "";
		String symbol = "";
		try {
			Hashtable row = getRow(conn, currencyId);
			if (row != null && row.containsKey(getAlias()+"."+SYMBOL)) {
				//We have a specific mode in which we do not replace the symbol
				if (replaceEuroWithSymbol) {
					symbol = StringHelper.getStringContainingCurrencyCharacters((String)row.get(getAlias()+"."+SYMBOL));
				} else {
					symbol = (String)row.get(getAlias()+"."+SYMBOL);
				}
			}
		} catch (SQLException e) {
			symbol ="#";
		}
		return symbol;
	}

	/**
	 * Returns 0 for ids of zero or below, for a missing row or code entry, and on SQLException.
	 * The value is cast to Integer and unboxed, so the row must hold an Integer under that key.
	 */
	public int getCurrencyCode(Connection conn, int currencyId) {
		if (currencyId <= 0) return 0;
		int currencyCode = 0;
		try {
			Hashtable row = getRow(conn, currencyId);
			if (row != null && row.containsKey(getAlias()+"."+CURRENCY_CODE)) {
				currencyCode = (Integer)row.get(getAlias()+"."+CURRENCY_CODE);
			}
		} catch (SQLException e) {
			currencyCode = 0;
		}
		return currencyCode;
	}

	public float getCurrencyExchangeRate(int currencyId) {
		return getCurrencyExchangeRate(getPersistenceManager().getConnection(), currencyId);
	}

	/**
	 * The defaults differ by case: an id of zero or below and an SQLException give 0, but an
	 * existing lookup whose row or rate entry is absent gives 1. Any Number stored for the rate is
	 * accepted through floatValue.
	 */
	public float getCurrencyExchangeRate(Connection conn, int currencyId) {
		if (currencyId <= 0) return 0f;
		float er = 1f;
		try {
			Hashtable row = getRow(conn, currencyId);
			if (row != null && row.containsKey(getAlias()+"."+EXCHANGE_RATE)) {
				er = ((Number)row.get(getAlias()+"."+EXCHANGE_RATE)).floatValue();
			}
		} catch (SQLException e) {
			er = 0f;
		}
		return er;
	}

	/**
	 * The abbreviation is bound as a parameter. If several rows match, the loop keeps the rate of
	 * the last row read. No match or an SQLException leaves 0.
	 */
	public float getCurrencyExchangeRate(Connection conn, String abbreviation) {
		PreparedStatement	stmt = null;
		ResultSet	rs = null;
		String sql = "select exchange_rate from " + TABLE_NAME + " where " + ABBREVIATION + " = ?";
		float exchangeRate = 0f;

		try {
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, abbreviation);
			rs = stmt.executeQuery();
			while(rs.next()){
				exchangeRate = rs.getFloat(1);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (stmt != null) { stmt.close(); stmt = null; }
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return exchangeRate;
	}

	/**
	 * This static counterpart queries the table directly instead of using getRow. Only the first
	 * row is read, and 0 is returned when no row matches or the query fails.
	 */
	public static float getExchangeRate(Connection conn, int currencyId) {
		Statement	stmt = null;
		ResultSet	rs = null;
		String sql = "select exchange_rate from " + TABLE_NAME + " where " + CURRENCY_ID + " = " + currencyId;
		float exchangeRate = 0f;

		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			if(rs.next()){
				exchangeRate = rs.getFloat(1);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (stmt != null) { stmt.close(); }
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return exchangeRate;
	}


	/**
	 * Follows the symbol lookup's pattern: an empty string for ids of zero or below or for missing
	 * data, and "?" on SQLException.
	 */
	public String getCurrencyAbbrev(Connection conn, int currencyId) {
		if (currencyId <= 0) return "";
		String abbrev = "";
		try {
			Hashtable row = getRow(conn, currencyId);
			if (row!= null && row.containsKey(getAlias()+"."+ABBREVIATION)) {

				abbrev = (String)row.get(getAlias()+"."+ABBREVIATION);
			}
		} catch (SQLException e) {
			abbrev ="?";
		}
		return abbrev;
	}

	/**
	 * The cache is filled on the first call and returned on each later call whatever connection is
	 * passed. A change to the default currency or its row is not seen until currencyInfoCache is
	 * set back to null. If SystemOption throws, id 1 is used.
	 */
	public static Triplet getDefaultCurrencyInfo(Connection conn) {
		if (currencyInfoCache != null) return currencyInfoCache;

		int defaultCurrencyId = Currency.DEFAULT_CURRENCY_ID;
		try {
			defaultCurrencyId = SystemOption.getDefaultCurrencyId();
		} catch (Exception ee) {
			defaultCurrencyId = Currency.DEFAULT_CURRENCY_ID;
		}

		currencyInfoCache = getCurrencyDetails(conn, defaultCurrencyId);
		return currencyInfoCache;
	}


	/**
	 * Returns description, symbol and abbreviation in that order, which the getDefaultCurrency
	 * accessors read as indexes 0, 1 and 2. With no matching row, all three are empty strings. If
	 * an exception is caught partway, any fields not yet read stay empty.
	 */
	public static Triplet getCurrencyDetails(Connection conn, int currencyId) {
		String desc = "";
		String symbol = "";
		String abbrev = "";
		String sql = "";
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			sql = "select c.description, c.symbol, c.abbreviation from currency c where c.currency_id = " + currencyId;
			ResultSet rs = stmt.executeQuery(sql);
			if(rs.next()) {
				desc = rs.getString(1);
				symbol = StringHelper.getStringContainingCurrencyCharacters(rs.getString(2));
				abbrev = rs.getString(3);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionManager.writeToErrorLog(e);
		} finally {
			if (stmt != null) {try{stmt.close();} catch(SQLException e) {}}
		}
		return new Triplet(desc, symbol, abbrev);
	}

	public String getDefaultCurrencyDescription() {
		return getDefaultCurrencyDescription(getPersistenceManager().getConnection());
	}

	public String getDefaultCurrencySymbol() {
		return getDefaultCurrencySymbol(getPersistenceManager().getConnection());
	}

	public String getDefaultCurrencyAbbreviation() {
		return getDefaultCurrencyAbbreviation(getPersistenceManager().getConnection());
	}

	/**
	 * Appending "" turns the Triplet element into a String; a null element becomes the text
	 * "null".
	 */
	public static String getDefaultCurrencyDescription(Connection conn) {
		return getDefaultCurrencyInfo(conn).get(0) + "";
	}

	public static String getDefaultCurrencySymbol(Connection conn) {
		return getDefaultCurrencyInfo(conn).get(1) + "";
	}

	public static String getDefaultCurrencyAbbreviation(Connection conn) {
		return getDefaultCurrencyInfo(conn).get(2) + "";
	}


	/**
	 * Falls back to DEFAULT_CURRENCY_ID when no row matches or the query fails. Callers such as
	 * CurrencyAmount therefore get id 1 for an unknown abbreviation instead of an error. With
	 * several matches, the last row read wins.
	 */
	public static int getCurrencyId(Connection conn, String abbreviation) {
		PreparedStatement	stmt = null;
		ResultSet	rs = null;
		String sql = "select currency_id from " + TABLE_NAME + " where " + ABBREVIATION + " = ?";
		int currencyId = DEFAULT_CURRENCY_ID;

		try {
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, abbreviation);
			rs = stmt.executeQuery();
			while(rs.next()){
				currencyId = rs.getInt(1);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (stmt != null) { stmt.close(); stmt = null;}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return currencyId;
	}


}
