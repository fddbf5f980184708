/*
 * Reads and writes rows of the vendor_article table, and builds SQL fragments over its
 * classification tree. The constructor registers the table, its id generator and one of three
 * column layouts with the base class. Instance methods reach the database through the
 * PersistenceManager. Most static helpers take a Connection, run one query keyed by
 * vendor_article_id and close their Statement in a finally block. Many lookups self-join a row
 * (alias va) to the row named by its preferred_vendor_article_id (alias pva) to read the
 * supplier-side price, barcode, codes or pack size. Stock changes flow from
 * stockQuantityTillMovement, which records a StockMovement, into adjustQuantity, which spreads the
 * change over compound members and site rows; the only per-instance state is the hot-key map,
 * empty until populateHotKeyArticlesHashtable fills it.
 */
package co.obvanex.persistence;

import co.obvanex.model.TransactionManager;
import co.obvanex.model.datanavigation.Criteria;
import co.obvanex.model.datanavigation.CriteriaElementNumber;
import co.obvanex.model.datanavigation.QuerySet;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.Triplet;
import co.obvanex.model.utils.helpers.NumberHelper;
import co.obvanex.model.utils.multichannel.MultiChannelFeedAdapter;
import co.obvanex.persistence.utils.PersistenceCalendar;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

// The module for processing Vendor Articles.

public class VendorArticle extends AbstractPersistenceObject {

    /**
     * Fixed serialization stream id; changing it makes instances serialized under the old value
     * unreadable through Java serialization.
     */
    private static final long serialVersionUID = -2425197799970129870L;

    /**
     * Concatenated into nearly every query below and given to setTableName, so a rename here
     * changes all of those at once; several queries in this class also spell vendor_article out
     * literally, and those would not follow.
     */
    public static final String TABLE_NAME = "vendor_article";
    /**
     * Handed to the base class through setIDGeneratorName in the constructor.
     */
    public static final String ID_GENERATOR_NAME = "gen_vendor_article_id";

    // column set constants
    public static final String VENDOR_ARTICLE_ID = "vendor_article_id";
    /**
     * Each column constant serves both as an entry in the arrays given to setColumnList and as an
     * identifier spliced into SQL text, so its value must equal the database column name exactly.
     */
    public static final String VENDOR_ID = "vendor_id";
    /**
     * Links a row to the article table; getArticleId reads it, and adjustQuantity uses the
     * resulting article id to look up compound members.
     */
    public static final String ARTICLE_ID = "article_id";
    // this is the code used by the vendor
    public static final String VENDOR_ARTICLE_CODE = "vendor_article_code";
    /**
     * getReorderCode reads this column from the preferred row (pva), not from the row whose id it
     * is given.
     */
    public static final String REORDER_CODE = "reorder_code";
    public static final String DESCRIPTION = "description";
	public static final String SHORT_DESCRIPTION = "short_description";
    /**
     * Holds a domain id rather than a rate: getPurchasePrice and getSalePrice pass it to
     * TransactionManager.calcVat, and isVatable passes it to Domain.isZeroVatRate.
     */
    public static final String VAT_CODE_DOMAIN_ID = "vat_code_domain_id";
    /**
     * getBarcode prefers the preferred row's value and falls back to this row's own value only
     * when that one is null; the best-match search checks both, ranking the preferred row's
     * barcode first.
     */
    public static final String BARCODE = "barcode";
    // if present, this indicates from whom this vendor article may be
    // purchased, and the price the vendor charges.
    public static final String PREFERRED_VENDOR_ARTICLE_ID = "preferred_vendor_article_id";
    /**
     * Only the default layout in the constructor lists this column; neither compatibility layout
     * includes it.
     */
    public static final String RRP = "rrp";
    public static final String PRICE = "price";
    /**
     * Read on its own by getPriceAdj; none of the price lookups in this class combine it with
     * PRICE.
     */
    public static final String PRICE_ADJ = "price_adj";
    /**
     * Returned together with REPLENISH and MAX_ORDER_LEVEL by getMainReorderMinMaxLevel, read from
     * the row itself and not from its preferred row.
     */
    public static final String REORDER_LEVEL = "reorder_level";
    /**
     * Left out of the column list in website2_40_07CompatibilityMode, while
     * getMainReorderMinMaxLevel still selects it by name.
     */
    public static final String MAX_ORDER_LEVEL = "max_order_level";
    /**
     * Pack size taken from the preferred row by getMinQtyPerPack; a value of 0 means
     * getOrderQuantity and calcQtyToOrderInPack leave the quantity unrounded.
     */
    public static final String MIN_QTY_PER_PACK = "min_qty_per_pack";
    public static final String ORDER_TYPE_DOMAIN_ID = "order_type_domain_id";
    /**
     * populateHotKeyArticlesHashtable reads this with getInt, so a null code becomes key 0 in
     * hotKeyVendorArticles.
     */
    public static final String HOT_KEY_CODE = "hot_key_code";
    public static final String BIN_LOC_CODE = "bin_loc_code";
	/**
	 * getLatestGroupPrice matches this column on the preferred row, never on the retailer row.
	 */
	public static final String GROUP_CODE = "group_code";
	/**
	 * addAdditionalURLMedia sets it to 1 on the rows it creates; getMainReorderMinMaxLevel returns
	 * it as the first Triplet element.
	 */
	public static final String REPLENISH = "replenish";
	public static final String SITE_ID        = "site_id";
	/**
	 * getBrandDescription reads this from the preferred row and turns it into text through the
	 * Domain object.
	 */
	public static final String BRAND_DOMAIN_ID  = "brand_domain_id";
	public static final String MANUFACTURER_CODE = "manufacturer_code";
    /**
     * In none of the column lists; getQuantityInStock reads it directly outside its per-site
     * branch, and adjustQuantity writes it only on its hosted path.
     */
    public static final String QUANTITY = "quantity";
	
	/**
	 * Fixed vendor_article_id values. getTopLevelClassificationArticles uses
	 * DEFAULT_ACTIVE_STOCK_ID as the parent id in its criteria, and
	 * populateHotKeyArticlesHashtable stores DEFAULT_VOUCHER_ID under hot key 120.
	 */
	public static final int DEFAULT_ACTIVE_STOCK_ID = 1;
	public static final int DEFAULT_INTERNET_STOCK_ID = 2;
	public static final int DEFAULT_HOLDING_BAY_ID = 3;
	public static final int DEFAULT_INTERNET_HOLDING_BAY_ID = 4;
	public static final int DEFAULT_TILL_CONSOLIDATION_ID = 5;
	public static final int DEFAULT_VOUCHER_ID = 6;
	public static final int DEFAULT_ROOT_WEB_SHOP_ID = 9;
	
	public static final String BROCHURE_TREE_CODE = "$$BROCHURETREE";
	
	/**
	 * updateProductDetail splits option short descriptions on this same two-character text,
	 * written there as a literal rather than through this constant.
	 */
	public static final String OPTIONS_SEPERATOR = ": ";

    public static final int ORDER_TYPES = 26;
    public static final int ORDER_TYPE_SELL_IN_STOCK_ONLY = 5050;
    public static final int ORDER_TYPE_SELL_OUT_OF_STOCK = 5051;
    public static final int ORDER_TYPE_ENQUIRIES_ONLY = 5052;
    public static final int ORDER_TYPE_ENQUIRIES_ONLY_HIDE_PRICE = 5053;
    public static final int ORDER_TYPE_DO_NOT_DISPLAY = 5054;

    public static final int BRANDS = 48;

	
    /**
     * Maps an Integer hot key code to an Integer vendor_article_id, for this instance only. It
     * stays empty until populateHotKeyArticlesHashtable runs. LinkedHashMap keeps the order in
     * which codes were first inserted, which follows the query's short_description order.
     */
    LinkedHashMap hotKeyVendorArticles = new LinkedHashMap();

    /**
     * Creates a VendorArticle object.
     */
    public VendorArticle(PersistenceManager pmInst) throws Exception {

        // Java requires the base constructor to run first; the setters that follow then configure
        // that base object for this table.
        super(pmInst);

        setTableName(TABLE_NAME);
        setIDGeneratorName(ID_GENERATOR_NAME);

        // Picks one of three column layouts from static flags, tested in this order, so
        // website2_40_07CompatibilityMode wins if both are set. That layout has 19 columns.
        // website2_40_12CompatibilityMode has 23, adding MAX_ORDER_LEVEL, BIN_LOC_CODE,
        // BRAND_DOMAIN_ID and MANUFACTURER_CODE. The default has 24, adding RRP. The flags are
        // read only here, at construction.
        if (PersistenceManager.website2_40_07CompatibilityMode) {
            // The column and label arrays pair up by position, label i naming column i, so an
            // entry added to or removed from one array must be matched at the same index in the
            // other.
            setColumnList(new String[]{VENDOR_ARTICLE_ID,
                        VENDOR_ID,
                        ARTICLE_ID,
                        VENDOR_ARTICLE_CODE,
                        REORDER_CODE,
                        DESCRIPTION,
                        SHORT_DESCRIPTION,
                        VAT_CODE_DOMAIN_ID,
                        BARCODE,
                        PREFERRED_VENDOR_ARTICLE_ID,
                        PRICE,
                        PRICE_ADJ,
                        REORDER_LEVEL,
                        MIN_QTY_PER_PACK,
                        ORDER_TYPE_DOMAIN_ID,
                        HOT_KEY_CODE,
                        GROUP_CODE,
                        REPLENISH,
                        SITE_ID});


            // Apart from the VAT label, which comes from i18n under the key DomainVat.4, every
            // label is a fixed English string.
            setColumnLabelsList(new String[]{"Vendor Article Id",
                        "Supplier",
                        "Article",
                        "Article Code",
                        "Re-order Code",
                        "Description",
						"Short Description",
                        i18n.getInst().getString("DomainVat.4"),
                        "Barcode",
                        "Preferred Supplier",
                        "Price",
                        "Price Adjustment",
                        "Re-order Level",
                        "Minimum Pack Size",
                        "Selling Mode",
                        "Shortcut Key",
                        "Group Code",
                        "Replenish",
                        "Site Id"});
        } else if (PersistenceManager.website2_40_12CompatibilityMode) {

            // Same order as the default layout but without RRP, so from PRICE onwards every index
            // is one lower than in the default layout.
            setColumnList(new String[]{VENDOR_ARTICLE_ID,
                        VENDOR_ID,
                        ARTICLE_ID,
                        VENDOR_ARTICLE_CODE,
                        REORDER_CODE,
                        DESCRIPTION,
						SHORT_DESCRIPTION,
                        VAT_CODE_DOMAIN_ID,
                        BARCODE,
                        PREFERRED_VENDOR_ARTICLE_ID,
                        PRICE,
                        PRICE_ADJ,
                        REORDER_LEVEL,
                        MAX_ORDER_LEVEL,
                        MIN_QTY_PER_PACK,
                        ORDER_TYPE_DOMAIN_ID,
                        HOT_KEY_CODE,
                        BIN_LOC_CODE,
                        GROUP_CODE,
                        REPLENISH,
                        SITE_ID,
						BRAND_DOMAIN_ID,
						MANUFACTURER_CODE});


            // Must keep the same 23 entries, in the same order, as the column list just above.
            setColumnLabelsList(new String[]{"Vendor Article Id",
                        "Supplier",
                        "Article",
                        "Article Code",
                        "Re-order Code",
                        "Description",
						"Short Description",
                        i18n.getInst().getString("DomainVat.4"),
                        "Barcode",
                        "Preferred Supplier",
                        "Price",
                        "Price Adjustment",
                        "Re-order Level",
                        "Max Order level",
                        "Minimum Pack Size",
                        "Selling Mode",
                        "Shortcut Key",
                        "Bin Location",
                        "Group Code",
                        "Replenish",
                        "Site Id",
						"Brand",
						"Manufacturers Code"});
        } else {
            // Default layout: RRP sits between PREFERRED_VENDOR_ARTICLE_ID and PRICE, and this is
            // the only one of the three lists that carries it.
            setColumnList(new String[]{VENDOR_ARTICLE_ID,
                        VENDOR_ID,
                        ARTICLE_ID,
                        VENDOR_ARTICLE_CODE,
                        REORDER_CODE,
                        DESCRIPTION,
						SHORT_DESCRIPTION,
                        VAT_CODE_DOMAIN_ID,
                        BARCODE,
                        PREFERRED_VENDOR_ARTICLE_ID,
                        RRP,
                        PRICE,
                        PRICE_ADJ,
                        REORDER_LEVEL,
                        MAX_ORDER_LEVEL,
                        MIN_QTY_PER_PACK,
                        ORDER_TYPE_DOMAIN_ID,
                        HOT_KEY_CODE,
                        BIN_LOC_CODE,
                        GROUP_CODE,
                        REPLENISH,
                        SITE_ID,
						BRAND_DOMAIN_ID,
						MANUFACTURER_CODE});


            // Twenty-four labels in the same order as the default column list; "RRP" is the one
            // label that both compatibility layouts lack.
            setColumnLabelsList(new String[]{"Vendor Article Id",
                        "Supplier",
                        "Article",
                        "Article Code",
                        "Re-order Code",
                        "Description",
						"Short Description",
                        i18n.getInst().getString("DomainVat.4"),
                        "Barcode",
                        "Preferred Supplier",
                        "RRP",
                        "Price",
                        "Price Adjustment",
                        "Re-order Level",
                        "Max Order level",
                        "Minimum Pack Size",
                        "Selling Mode",
                        "Shortcut Key",
                        "Bin Location",
                        "Group Code",
                        "Replenish",
                        "Site Id",
						"Brand",
						"Manufacturers Code"});
        }

        // vendor_article_id is the key that every id-based query in this class filters on.
        setPrimaryKeyColumnName(VENDOR_ARTICLE_ID);
    }

    /**
     * Retrieves the description for a vendor article.
     */
    public String getDescription(int vendorArticleId) {
        // Delegates to the inherited getColumnIgnoreExceptions on the manager's connection; the
        // cast assumes the column comes back as a String or null.
        return (String) getColumnIgnoreExceptions(vendorArticleId, DESCRIPTION);
    }

    /**
     * Static variant that needs no instance. At most the first row is read, and both a missing row
     * and a logged SQLException give null.
     */
    public static String getDescription(Connection conn, int vendorArticleId) {
        String dbDescription = null;
        String sql = "";
        sql = "SELECT va.description FROM " + TABLE_NAME + " va WHERE va." + VENDOR_ARTICLE_ID
                + " = " + vendorArticleId;

        //	 connection
        Statement stmt = null;
        try {
            stmt = conn.createStatement();
            // execute query
            ResultSet rs = stmt.executeQuery(sql);
            while (rs.next()) {
             dbDescription = rs.getString(1);
                break;
            }
        } catch(SQLException e){
        	// The error is printed and logged but not rethrown, so callers cannot tell a failure
        	// from a row whose description is null.
        	e.printStackTrace();
        	ExceptionManager.writeToErrorLog(e);
        }
        finally{
            try{
                // Closing the Statement also closes its ResultSet under JDBC; a failure while
                // closing is ignored.
                if (stmt != null) stmt.close();
            } catch(Exception e){}
        }
        return dbDescription;
    }
    
    
	/**
	 * Reads short_description through the inherited helper on the manager's connection; the
	 * overload that follows does the same on a caller-supplied connection.
	 */
	public String getShortDescription(int vendorArticleId) {
		return (String) getColumnIgnoreExceptions(vendorArticleId,
				SHORT_DESCRIPTION);
	}
	
	public String getShortDescription(Connection conn, int vendorArticleId) {
		return (String) getColumnIgnoreExceptions(conn, vendorArticleId,
				SHORT_DESCRIPTION);
	}

	/**
	 * Retrieves the short description for a vendor article and will pick up
	 * override short description if exists in the vendor article classification
	 * table.
	 * 
	 * @param conn
	 * @param vendorArticleId
	 * @return
	 */
	public static String getShortDesc(Connection conn, int vendorArticleId) {
		// Passing 0 as the classification id skips the override lookup, because that query runs
		// only for ids above 0.
		return getShortDesc(conn, vendorArticleId, 0);
	}

	/**
	 * Retrieves the short description for a vendor article and will pick up
	 * override short description if exists in the vendor article classification
	 * table ...given vendor article classification id
	 * 
	 * @param conn
	 * @param vendorArticleId
	 * @param vendorArticleClsfnId
	 * @return
	 */
	public static String getShortDesc(Connection conn, int vendorArticleId,
			int vendorArticleClsfnId) {

		// Two queries share one Statement. The first reads this row's short_description; the
		// second, run only for a positive vendorArticleClsfnId, reads override_short_description
		// from that classification row. An override replaces the base text only when it is
		// non-null and not blank after trimming: base "Red mug" with override "   " stays "Red
		// mug", while override "Mug, large" is returned instead. If the vendor article row is
		// missing, a usable override is still returned, since dbShortDescription starts out null.
		String dbShortDescription = null;
		String sql = "";
		sql = "SELECT va."+SHORT_DESCRIPTION+" FROM "+TABLE_NAME+" va WHERE va."+VENDOR_ARTICLE_ID 
				+" = "+vendorArticleId;
		String sql1 = "SELECT vac.override_short_description FROM vendor_article_clsfn vac WHERE vac.vendor_article_clsfn_id" 
				+" = "+vendorArticleClsfnId;

		// connection
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			// execute query
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) {

				dbShortDescription = rs.getString(1);
				break;
			}

			if (vendorArticleClsfnId > 0) {
				// Running the second query on the same Statement closes the first ResultSet; its
				// value has already been copied out, so nothing is lost.
				rs = stmt.executeQuery(sql1);
				while (rs.next()) { // only one row picked up at the most

					String dbOverrideShortDescription = rs.getString(1);

					if (dbOverrideShortDescription != null
							&& (!dbOverrideShortDescription.trim().equals(""))) {
						dbShortDescription = dbOverrideShortDescription;
					}
					break;
				}
			}

		} catch (SQLException e) {

			e.printStackTrace();
			ExceptionManager.writeToErrorLog(e);

		} finally {

			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
			}
		}

		return dbShortDescription;
	}
    /**
     * Reads vendor_article_code of this row itself, unlike getSupplierVendorArticleCode, which
     * reads it from the preferred row.
     */
    public String getCode(int vendorArticleId) {
        return (String) getColumnIgnoreExceptions(vendorArticleId, VENDOR_ARTICLE_CODE);
    }

    public String getCode(Connection conn, int vendorArticleId) {
        return (String) getColumnIgnoreExceptions(conn, vendorArticleId, VENDOR_ARTICLE_CODE);
    }

    /**
     * Uses the manager's connection; the callee closes its Statement but leaves the connection
     * open.
     */
    public int getObjectId(int vendorArticleId) {
        return getObjectId(getPersistenceManager().getConnection(), vendorArticleId);
    }

    /**
     * Returns the vendor_id of the preferred row, not of the row itself, because the self-join
     * matches va to pva through preferred_vendor_article_id. A row without a preferred link drops
     * out of the join and gives 0. Any exception, once logged, also gives 0.
     */
    public int getObjectId(Connection conn, int vendorArticleId) {
        //get the preferred vendor id from the preferred vendor article id to which this VA relates
        int vendorId = 0;

        Statement stmt = null;

        try {

            stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery("select pva." + VENDOR_ID + " from " + TABLE_NAME + " va, " + TABLE_NAME + " pva " + "where va." + PREFERRED_VENDOR_ARTICLE_ID + " = pva." + VENDOR_ARTICLE_ID + " and va." + VENDOR_ARTICLE_ID + " = " + vendorArticleId);

            if (rs.next()) {
                vendorId = rs.getInt(1);
            }

        } catch (Exception e) {
            ExceptionManager.writeToErrorLog(e);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException se) {
            }
        }

        return vendorId;
    }

    /**
     * The CASE takes pva.barcode unless it is SQL null, and only then falls back to va.barcode; an
     * empty string on the preferred row is not null and therefore wins. For example, pva null and
     * va "ABC1" gives "ABC1". A row without a preferred link is dropped by the join, so null is
     * returned and its own barcode is never consulted.
     */
    public static String getBarcode(Connection conn, int vendorArticleId) {
        //get the barcode from the preferred vendor article, falling back to this VA's own barcode
        String barcode = null;

        Statement stmt = null;

        try {

            stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery("select case when pva." + BARCODE + " is null then va." + BARCODE + " else pva." + BARCODE + " end from " + TABLE_NAME + " va, " + TABLE_NAME + " pva " + "where va." + PREFERRED_VENDOR_ARTICLE_ID + " = pva." + VENDOR_ARTICLE_ID + " and va." + VENDOR_ARTICLE_ID + " = " + vendorArticleId);

            if (rs.next()) {
                barcode = rs.getString(1);
            }

        } catch (Exception e) {
            ExceptionManager.writeToErrorLog(e);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException se) {
            }
        }

        return barcode;
    }

    public Pair getPurchasePrice(int vendorArticleId) {
        return getPurchasePrice(getPersistenceManager().getConnection(), vendorArticleId);
    }

    /**
     * Reads price and VAT code from the preferred row, then asks TransactionManager.calcVat for
     * the VAT part, passing this row's id with the preferred row's code and price. Both values
     * come back as BigDecimals with 2 decimals. A missing preferred row, or any logged exception
     * including one from calcVat, gives 0.00 and 0.00.
     */
    public static Pair getPurchasePrice(Connection conn, int vendorArticleId) {
        //get the preferred price from the preferred vendor article id to which this VA relates
        float purchasePrice = 0;
        float vat = 0;        // the vat value of the price

        Statement stmt = null;

        try {

            stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery("select pva." + PRICE + ", pva." + VAT_CODE_DOMAIN_ID + " from " + TABLE_NAME
                    + " va, " + TABLE_NAME + " pva "
                    + "where va." + PREFERRED_VENDOR_ARTICLE_ID + " = "
                    + "pva." + VENDOR_ARTICLE_ID + " and va."
                    + VENDOR_ARTICLE_ID + " = " + vendorArticleId);

            if (rs.next()) {
                purchasePrice = rs.getFloat(1);
                int vatCode = rs.getInt(2);
                // The two boolean arguments here are fixed, whereas getSalePrice passes the
                // caller's netPriceMode and true.
                vat = TransactionManager.calcVat(conn, vendorArticleId, vatCode, purchasePrice, true, false);
            }

        } catch (Exception e) {
            ExceptionManager.writeToErrorLog(e);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException se) {
            }
        }

        // new BigDecimal(float) keeps the float's exact binary value, which setScale then rounds
        // half-even. A stored 2.675 is the float 2.67499995..., so it becomes 2.67. An exact 0.125
        // also gives 0.12, because the tie goes to the even digit.
        return new Pair(new BigDecimal(purchasePrice).setScale(2, BigDecimal.ROUND_HALF_EVEN), new BigDecimal(vat).setScale(2, BigDecimal.ROUND_HALF_EVEN));
    }

    public BigDecimal getMainPrice(int vendorArticleId) {
        return getMainPrice(getPersistenceManager().getConnection(), vendorArticleId);
    }

    /**
     * Reads this row's own price, whereas getPurchasePrice reads the preferred row's; a missing
     * row or logged exception gives 0.00.
     */
    public static BigDecimal getMainPrice(Connection conn, int vendorArticleId) {
        //get the price of this VA itself
        float price = 0;

        Statement stmt = null;

        try {

            stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery("select va." + PRICE + " from " + TABLE_NAME
                    + " va where va."
                    + VENDOR_ARTICLE_ID + " = " + vendorArticleId);

            if (rs.next()) {
                price = rs.getFloat(1);
            }

        } catch (Exception e) {
            ExceptionManager.writeToErrorLog(e);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException se) {
            }
        }

        return new BigDecimal(price).setScale(2, BigDecimal.ROUND_HALF_EVEN);
    }

    /**
     * Returns replenish, reorder level and max order level of this row itself. A missing row or a
     * logged exception gives 0 for all three, and SQL nulls also read as 0.
     */
    public static Triplet getMainReorderMinMaxLevel(Connection conn, int vendorArticleId) {
        int replenish = 0;
        BigDecimal reorderLevel = new BigDecimal(0);
        BigDecimal maxOrderLevel = new BigDecimal(0);

        Statement stmt = null;

        try {

            stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery("select va." + REPLENISH + ", va." + REORDER_LEVEL + ", va." + MAX_ORDER_LEVEL + " from " + TABLE_NAME
                    + " va where va."
                    + VENDOR_ARTICLE_ID + " = " + vendorArticleId);

            if (rs.next()) {
                replenish = rs.getInt(1);
                // Both levels are BigDecimals built straight from floats with no setScale, so a
                // stored 0.1 comes back as 0.100000001490116119384765625.
                reorderLevel = new BigDecimal(rs.getFloat(2));
                maxOrderLevel = new BigDecimal(rs.getFloat(3));
            }

        } catch (Exception e) {
            ExceptionManager.writeToErrorLog(e);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException se) {
            }
        }

        return new Triplet(replenish, reorderLevel, maxOrderLevel);
    }

    /**
     * Reads this row's own price and VAT code and computes the VAT with the caller's netPriceMode.
     * Returns the price and VAT rounded half-even to 2 decimals, plus the VAT code as an Integer.
     * All three are zero when the row is missing or an exception is logged.
     */
    public static Triplet getSalePrice(Connection conn, int vendorArticleId, boolean netPriceMode) {
        float salePrice = 0;
        float vat = 0;        // the vat value of the price
        int vatCode = 0;

        Statement stmt = null;

        try {

            stmt = conn.createStatement();
            String sql = "select va." + PRICE + ", va." + VAT_CODE_DOMAIN_ID
                    + " from " + TABLE_NAME
                    + " va where va."
                    + VENDOR_ARTICLE_ID + " = " + vendorArticleId;
            ResultSet rs = stmt.executeQuery(sql);

            if (rs.next()) {

                salePrice = rs.getFloat(1);
                vatCode = rs.getInt(2);
                vat = TransactionManager.calcVat(conn, vendorArticleId, vatCode, salePrice, netPriceMode, true);
            }

        } catch (Exception e) {
            ExceptionManager.writeToErrorLog(e);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException se) {
            }
        }

        return new Triplet(new BigDecimal(salePrice).setScale(2, BigDecimal.ROUND_HALF_EVEN),
                new BigDecimal(vat).setScale(2, BigDecimal.ROUND_HALF_EVEN),
                new Integer(vatCode));
    }

    /**
     * Returns the price and vat payable on the vendor article.
     */
    public static Pair getSalePriceAndVat(Connection conn, int vendorArticleId, boolean netPriceMode) {

        // Same query and calcVat call as getSalePrice, but the Pair holds unrounded Float values
        // and no VAT code, so its figures can differ from getSalePrice's by that rounding.
        float salePrice = 0;
        float vat = 0;        // the vat value of the price
        int vatCode = 0;

        Statement stmt = null;

        try {

            stmt = conn.createStatement();
            String sql = "select va." + PRICE + ", va." + VAT_CODE_DOMAIN_ID
                    + " from " + TABLE_NAME
                    + " va where va."
                    + VENDOR_ARTICLE_ID + " = " + vendorArticleId;
            ResultSet rs = stmt.executeQuery(sql);

            if (rs.next()) {

                salePrice = rs.getFloat(1);
                vatCode = rs.getInt(2);
                vat = TransactionManager.calcVat(conn, vendorArticleId, vatCode, salePrice, netPriceMode, true);
            }

        } catch (Exception e) {
            ExceptionManager.writeToErrorLog(e);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException se) {
            }
        }

        return new Pair(new Float(salePrice), new Float(vat));
    }

    /**
     * Returns the default description for a new product of
     * the supplied article .
     */
    public String getDefaultDescription(int articleId) {

        // getDefaultVendorArticleId returns -1 only on an SQL error, which maps to "" here. When
        // no row exists it returns 0, and that 0 is passed on to getShortDescription unchanged.
        int defaultVendorArticleId = getDefaultVendorArticleId(articleId);
        if (defaultVendorArticleId == -1) {
            return "";
        }
        return getShortDescription(defaultVendorArticleId);
    }

    public String getDefaultCode(int articleId) {

        // Same lookup and -1 handling as getDefaultDescription, returning the code instead.
        int defaultVendorArticleId = getDefaultVendorArticleId(articleId);
        if (defaultVendorArticleId == -1) {
            return "";
        }
        return getCode(defaultVendorArticleId);
    }

    public int getDefaultVendorArticleId(int articleId) {
        return getDefaultVendorArticleId(getPersistenceManager().getConnection(), articleId);
    }

    public static int getDefaultVendorArticleId(Connection conn, int articleId) {

        // Looks for the article's row that belongs to vendor id 1. The first row returned is used
        // if there are several; 0 means none, and -1 means the query failed.
        int defaultVendorArticleId = 0;

        try {

            String sql = "SELECT " + VENDOR_ARTICLE_ID + " FROM " + TABLE_NAME;
            sql += " WHERE " + VENDOR_ID + "=1 and " + ARTICLE_ID + "=" + articleId;

            Statement stmt = conn.createStatement();

            // The inner finally closes the Statement whether or not the query succeeds. The outer
            // catch turns any SQLException, including one raised while closing, into -1.
            try {

                ResultSet rs = stmt.executeQuery(sql);
                // should only be one result.
                if (rs.next()) {
                    defaultVendorArticleId = rs.getInt(1);
                }
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }

        } catch (SQLException se) {
            return -1;
        }
        return defaultVendorArticleId;
    }

    /**
     * Returns the date of the last stock check done
     * on this product.
     */
    public java.sql.Date getLastStockCheck(int vendorArticleId) {

        // Reads last_stock_take_date from vendor_article_site with no site filter, so with several
        // site rows the date comes from whichever row the database returns first. Null means no
        // site row, a null date or an SQL error.
        java.sql.Date lastStockCheckDate = null;

        try {

            String sql = "SELECT last_stock_take_date FROM vendor_article_site";

            sql += " WHERE " + VENDOR_ARTICLE_ID + "=" + vendorArticleId;

            PersistenceManager pmInst = getPersistenceManager();
            Statement stmt = pmInst.getConnection().createStatement();

            try {

                ResultSet rs = stmt.executeQuery(sql);
                // should only be one result.
                if (rs.next()) {
                    lastStockCheckDate = rs.getDate(1);
                }
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
        } catch (SQLException se) {
            return null;
        }

        return lastStockCheckDate;
    }

    /**
     * Returns a list of hashtables containing descriptions for all
     * top-level classification articles for this vendor article.
     */
    public Vector getTopLevelClassificationArticles() throws Exception {


        // Builds the list in two parts: first the rows of a QuerySet over this table filtered by
        // the criteria below, then up to two rows read directly for the fixed ids 5 and 6 and
        // appended after them. SQL errors in the direct reads propagate to the caller.
        Vector returnVector = new Vector();

        // Two conditions: the classification parent id vendor_article_id1 must equal
        // DEFAULT_ACTIVE_STOCK_ID, and the vendor must be Vendor.DEFAULT_VENDOR_ID.
        Criteria topLevelArticlesCriteria = new Criteria();
        topLevelArticlesCriteria.addElement(new CriteriaElementNumber(persistenceManager.getVendorArticleClsfn(),
                "vendor_article_id1", "=", 10, new Integer(DEFAULT_ACTIVE_STOCK_ID), ""));
        topLevelArticlesCriteria.addElement(new CriteriaElementNumber(persistenceManager.getVendorArticle(),
                persistenceManager.getVendorArticle().VENDOR_ID, "=", 10, new Integer(Vendor.DEFAULT_VENDOR_ID), ""));

        QuerySet topLevelArticlesQuery = new QuerySet(this);
        topLevelArticlesQuery.addForeignColumn(this, ARTICLE_ID, persistenceManager.getArticle(), "article_id", "article_type_domain_id", false);
        topLevelArticlesQuery.addForeignColumn(persistenceManager.getVendorArticle(), persistenceManager.getVendorArticle().VENDOR_ARTICLE_ID, persistenceManager.getVendorArticleClsfn(), "vendor_article_id2", "vendor_article_id1", true);
        topLevelArticlesQuery.addForeignColumn(persistenceManager.getVendorArticle(), persistenceManager.getVendorArticle().VENDOR_ARTICLE_ID, persistenceManager.getVendorArticleClsfn(), "vendor_article_id2", "vendor_article_id2", true);
        // The fixed rows below are appended to the Vector that the QuerySet returns, so they
        // always come after the query rows.
        returnVector = topLevelArticlesQuery.getRows(topLevelArticlesCriteria.getSQLWhereClause());



        // The extra rows are built by hand with keys of the form alias.column, using the vendor
        // article object's alias, for the id, the short description and the code.
        String sql = "select va." + VENDOR_ARTICLE_ID + ", va." + SHORT_DESCRIPTION
                + ", va." + VENDOR_ARTICLE_CODE
                + " from " + TABLE_NAME
                + " va where va."
                + VENDOR_ARTICLE_ID + " = 5";

        Statement stmt = getPersistenceManager().getConnection().createStatement();
        try {
            ResultSet rs = stmt.executeQuery(sql);

            // Only the first row is used. A null vendor_article_code is stored as "" because
            // Hashtable does not accept null values.
            if (rs.next()) {
                Hashtable row = new Hashtable();
                row.put(persistenceManager.getVendorArticle().getAlias() + "."
                        + VENDOR_ARTICLE_ID, rs.getObject(1));
                row.put(persistenceManager.getVendorArticle().getAlias() + "."
                        + SHORT_DESCRIPTION, rs.getString(2));
                row.put(persistenceManager.getVendorArticle().getAlias() + "."
                        + VENDOR_ARTICLE_CODE, rs.getString(3) == null ? "" : rs.getString(3));
                returnVector.add(row);
            }

            sql = "select va." + VENDOR_ARTICLE_ID + ", va." + SHORT_DESCRIPTION
                    + ", va." + VENDOR_ARTICLE_CODE
                    + " from " + TABLE_NAME
                    + " va where va."
                    + VENDOR_ARTICLE_ID + " = 6";

            // Reusing the Statement closes the previous ResultSet. The while loop with its break
            // reads only the first row, just like the if above.
            rs = stmt.executeQuery(sql);
            while (rs.next()) {
                Hashtable row = new Hashtable();
                row.put(persistenceManager.getVendorArticle().getAlias() + "."
                        + VENDOR_ARTICLE_ID, new Integer(rs.getInt(1)));
                row.put(persistenceManager.getVendorArticle().getAlias() + "."
                        + SHORT_DESCRIPTION, rs.getString(2));
                row.put(persistenceManager.getVendorArticle().getAlias() + "."
                        + VENDOR_ARTICLE_CODE, rs.getString(3) == null ? "" : rs.getString(3));
                returnVector.add(row);

                // only first one
                break;
            }
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
        return returnVector;
    }

    public void populateHotKeyArticlesHashtable() {

        // Fills hotKeyVendorArticles from rows with vendor_article_id below 100 and article type
        // 1010 that also appear in the sp_vendor_article_path(1,'') result, ordered by
        // short_description. The map is not cleared first, so a second call merges with earlier
        // entries.
        try {
            String sql = "select va.vendor_article_id, va.hot_key_code "
                    + " from vendor_article va, sp_vendor_article_path(1,'') sp, article a "
                    + " where a.article_id = va.article_id "
                    + "   and sp.vendorarticleid = va.vendor_article_id "
                    + "   and va.vendor_article_id < 100 "
                    + "   and a.article_type_domain_id = 1010 "
                    + " order by va.short_description ";

            Statement stmt = getPersistenceManager().getConnection().createStatement();
            try {
                ResultSet rs = stmt.executeQuery(sql);

                while (rs.next()) {
                    // Each row costs one extra isInArchiveGroup call, and rows in an archive group
                    // are skipped. When two rows share a hot key code, the later row's id replaces
                    // the earlier one but keeps the key's first position. After the loop, key 120
                    // is set to DEFAULT_VOUCHER_ID, overriding any row that used that code.
                    if (!VendorArticleClsfn.isInArchiveGroup(getPersistenceManager(), rs.getInt(1))) {
                        hotKeyVendorArticles.put(new Integer(rs.getInt(2)), new Integer(rs.getInt(1)));
                    }
                }
                // add the voucher product
                hotKeyVendorArticles.put(new Integer(120), new Integer(DEFAULT_VOUCHER_ID));
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
        } catch (SQLException se) {
            // An SQLException ends the method silently, keeping whatever entries were already
            // added; if the failure came before the loop finished, the key 120 entry is missing
            // too.
            return;
        }
    }

    /**
     * Answers from the in-memory map only, so it returns false for every code until
     * populateHotKeyArticlesHashtable has run.
     */
    public boolean isVendorArticleHotKey(int hotKeyCode) {

        if (!hotKeyVendorArticles.containsKey(new Integer(hotKeyCode))) {
            return false;
        }
        return true;
    }

    /**
     * Looks up by value rather than by key; containsValue scans the whole map, so the cost grows
     * with the number of hot keys.
     */
    public boolean isVendorArticleAHotKey(int vendorArticleId) {

        if (!hotKeyVendorArticles.containsValue(new Integer(vendorArticleId))) {
            return false;
        }
        return true;
    }

    /**
     * Returns -1 for a code that is not mapped, which includes every code before the map has been
     * filled.
     */
    public int getHotKeyVendorArticleId(int hotKeyCode) {

        if (!hotKeyVendorArticles.containsKey(new Integer(hotKeyCode))) {
            return -1;
        }
        return ((Integer) hotKeyVendorArticles.get(new Integer(hotKeyCode))).intValue();
    }

    /**
     * Returns the live map, not a copy, so callers that modify it change what the hot-key lookups
     * above report.
     */
    public LinkedHashMap getHotKeyVendorArticleMap() {
        return this.hotKeyVendorArticles;
    }

    /**
     * Performs a stock movement and adjusts stock quantity on all compound
     * members taking compound article level of member as basis.
     * @param conn
     * @param tillOperatorId
     * @param vendorArticleId
     * @param quantityAdjustment
     * @param siteId
     * @return stock movement id
     * @throws java.sql.SQLException
     */
    public static int stockQuantityTillMovement(Connection conn, int tillOperatorId, int vendorArticleId,
            int quantityAdjustment, int siteId) throws SQLException {
        return stockQuantityTillMovement(conn, tillOperatorId, vendorArticleId, quantityAdjustment, siteId, false);
    }

    /**
     * Performs a stock movement and adjusts stock quantity on all compound
     * members taking compound article level of member as basis.
     * @param conn
     * @param tillOperatorId
     * @param vendorArticleId
     * @param quantityAdjustment
     * @param siteId
     * @param hosted
     * @return stock movement id
     * @throws java.sql.SQLException
     */
    public static int stockQuantityTillMovement(Connection conn, int tillOperatorId, int vendorArticleId,
            int quantityAdjustment, int siteId, boolean hosted) throws SQLException {
        // Delegates with calcStockLevelOnFly set to true, so adjustQuantity takes its per-site
        // recalculation path.
        return stockQuantityTillMovement(conn, tillOperatorId, vendorArticleId, quantityAdjustment, siteId, false, true);
    }

    public static int stockQuantityTillMovement(Connection conn, int tillOperatorId, int vendorArticleId,
            int quantityAdjustment, int siteId, boolean hosted, boolean calcStockLevelOnFly) throws SQLException {

        // find the stock item from the vendor article
        int stockMovementId = -1;

        // The numbered audit log messages show how far the method got, which places a failure
        // either before or after the movement was recorded.
        ExceptionManager.writeToAuditLog("stockQuantityTillMovement 10");

        // The article id is looked up once here and passed on, so adjustQuantity skips its own
        // lookup. It is 0 for an unknown row and -1 on an SQL error.
        int articleId = VendorArticle.getArticleId(conn, vendorArticleId);

        ExceptionManager.writeToAuditLog("stockQuantityTillMovement 20 ");

        // create a stock movement
        int reasonCode = StockMovement.REASON_CODE_OUT_SALE;
        // Zero and positive quantities are recorded as a sale; only a negative quantity is
        // recorded as a customer return. The quantity keeps its sign when passed to moveStock.
        if (quantityAdjustment < 0) {
            reasonCode = StockMovement.REASON_CODE_IN_CUSTOMER_RETURN;
        }

        ExceptionManager.writeToAuditLog("stockQuantityTillMovement 30 ");

        stockMovementId = StockMovement.moveStock(conn, new Integer(tillOperatorId), articleId, quantityAdjustment,
                reasonCode, "", siteId);

        System.out.println("    move stock for vaId: " + vendorArticleId + "  qty: " + quantityAdjustment + "   stockMovementId: " + stockMovementId);

        // The stock level changes only after the movement is recorded, always with decrement true.
        // A quantity of 3 lowers stock by 3, while -2 raises it by 2, since subtracting -2 adds.
        // Whether the two writes commit together depends on how the caller manages the transaction
        // of conn.
        ExceptionManager.writeToAuditLog("stockQuantityTillMovement 40 ");

        // adjust stock
        adjustQuantity(conn, vendorArticleId, articleId, quantityAdjustment, true, siteId, hosted, calcStockLevelOnFly);

        ExceptionManager.writeToAuditLog("stockQuantityTillMovement 50 ");

        return stockMovementId;
    }

    /**
     * Decreases the stock quantity on all compound members taking
     * compound article level of member as basis.
     * @param vendorArticleId
     * @param quantityAdjustment
     * @param siteId
     * @return article id
     * @throws java.sql.SQLException
     */
    public int decrementQuantity(int vendorArticleId, int quantityAdjustment, int siteId) throws SQLException {
        return decrementQuantity(getPersistenceManager().getConnection(), vendorArticleId, quantityAdjustment, siteId, false);
    }

    public static int decrementQuantity(Connection conn, int vendorArticleId,
            int quantityAdjustment, int siteId, boolean hosted) throws SQLException {

        // Passing article id 0 makes adjustQuantity look the id up. Decrement is true and the
        // per-site recalculation flag is on. The returned value is the primary article id, not a
        // quantity.
        return adjustQuantity(conn, vendorArticleId, 0, quantityAdjustment, true, siteId, hosted, true);
    }

    /**
     * Increases the stock quantity on all compound members taking
     * compound article level of member as basis.
     * @param vendorArticleId
     * @param quantityAdjustment
     * @param siteId
     * @return article id
     * @throws java.sql.SQLException
     */
    public int incrementQuantity(int vendorArticleId, int quantityAdjustment, int siteId) throws SQLException {
        return incrementQuantity(getPersistenceManager().getConnection(), vendorArticleId, quantityAdjustment, siteId, false);
    }

    public static int incrementQuantity(Connection conn, int vendorArticleId,
            int quantityAdjustment, int siteId, boolean hosted) throws SQLException {

        // Identical to decrementQuantity except that decrement is false, so a positive quantity
        // raises stock.
        return adjustQuantity(conn, vendorArticleId, 0, quantityAdjustment, false, siteId, hosted, true);
    }

    /**
     * Adjust the quantity for a a vendor article and its compound members.<br>
     * @param primaryArticleId - Article ID or 0.
     */
    private static int adjustQuantity(Connection conn, int primaryVendorArticleId, int primaryArticleId,
            float primaryQuantityAdjustment, boolean decrement, int siteId, boolean hosted, boolean calcStockQtyOnFly) throws SQLException {

        // An article id of 0 means the caller did not know it, so it is read from the vendor
        // article row here.
        if (primaryArticleId == 0) {
            primaryArticleId = VendorArticle.getArticleId(conn, primaryVendorArticleId);
        }

        // create a hashtable with all compound members
        java.util.Hashtable compoundArticleMembersAL = ListClassClsfn.getCompoundArticleMembers(conn, primaryArticleId);
        // Members map an article id to a Float factor per unit of the primary article; a null
        // result is treated as having no members.
        if (compoundArticleMembersAL == null) {
            compoundArticleMembersAL = new java.util.Hashtable();
        }
        // Without compound members, the primary article alone is adjusted, one unit per unit. The
        // values must be Float because the loop below casts them. Each member's quantity is scaled
        // by the requested adjustment.
        if (compoundArticleMembersAL.size() == 0) {
            // put in primary article with quantity adjustment
            compoundArticleMembersAL.put(primaryArticleId, 1f);
        }

        // go through each article and adjust the stock
        Iterator iter = compoundArticleMembersAL.keySet().iterator();
        // For each member, the adjustment is its factor times the requested amount: a member with
        // factor 2.0 under an adjustment of 3 moves 6 units. Hashtable key order is not defined,
        // so members are processed in no fixed order.
        while (iter.hasNext()) {

            int articleId = ((Integer) iter.next()).intValue();
            // Each member's own vendor article id comes from Article.getVendorArticleId, so each
            // member updates its own site row rather than the primary's.
            int vendorArticleId = Article.getVendorArticleId(conn, articleId);
            float quantityAdjustment = ((Float) compoundArticleMembersAL.get(articleId)).floatValue() * primaryQuantityAdjustment;

            int quantity = 0;
            // put hosted false

            hosted = false;

            ExceptionManager.writeToAuditLog("adjustQuantity 10: hosted: " + hosted + "   calcStockQtyOnFly: " + calcStockQtyOnFly);

            // With calcStockQtyOnFly set, nothing is written here.
            // VendorArticleSite.adjustStockQuantity is called for the member article and site, and
            // the rest of the loop body is skipped for that member.
            if (calcStockQtyOnFly && !hosted) {
                VendorArticleSite.adjustStockQuantity(conn, articleId, siteId);
                continue;
            }

            ExceptionManager.writeToAuditLog("adjustQuantity 20");

            String sql = "";


            if (hosted) {
                sql = "SELECT article_id,quantity FROM vendor_article";
                sql += " WHERE vendor_article_id = " + vendorArticleId;

            } else {
                // The left join returns the vendor article even when there is no site row for this
                // site, and the CASE turns the missing quantity into 0, so a first adjustment
                // starts from zero.
                sql = "select va." + ARTICLE_ID + ", case when vas.quantity is null then 0 else vas.quantity end"
                        + " from " + TABLE_NAME + " va"
                        + " left outer join vendor_article_site vas"
                        + " on vas.vendor_article_id= va." + VENDOR_ARTICLE_ID + " and vas.site_id=" + siteId
                        + " where va." + VENDOR_ARTICLE_ID + " = " + vendorArticleId;
            }


            ExceptionManager.writeToAuditLog("adjustQuantity 30: " + sql);

            Statement stmt1 = conn.createStatement();
            try {
                ResultSet rs = stmt1.executeQuery(sql);

                ExceptionManager.writeToAuditLog("adjustQuantity 40");


                if (rs.next()) {
                    articleId = rs.getInt(1);
                    quantity = rs.getInt(2);
                }
            } finally {
                stmt1.close();
            }

            ExceptionManager.writeToAuditLog("adjustQuantity 50");

            if (decrement) {
                // The float result is cast to int, which truncates toward zero. Starting from 10,
                // a decrement of 2.5 gives 7 and an increment gives 12. Starting from 1, a
                // decrement of 2.5 gives -1, and negative results are stored as they are.
                quantity = (int) (quantity - quantityAdjustment);
            } else {
                quantity = (int) (quantity + quantityAdjustment);
            }

            ExceptionManager.writeToAuditLog("adjustQuantity 60");

            Statement stmt = conn.createStatement();

            try {

                if (hosted) {
                    sql = "UPDATE vendor_article SET quantity = " + quantity;
                    sql += ", updated_on = '" + new java.sql.Timestamp(new PersistenceCalendar().getTimeInMillis()) + "'";
                    sql += " WHERE vendor_article_id = " + vendorArticleId;

                } else {

                    // Checks for an existing site row first and then chooses UPDATE or INSERT, so
                    // a vendor article with no row for this site gets one created holding the new
                    // quantity.
                    sql = "select 1 from vendor_article_site WHERE vendor_article_id"
                            + "=" + vendorArticleId + " and site_id = " + siteId;
                    ResultSet rs = stmt.executeQuery(sql);

                    ExceptionManager.writeToAuditLog("adjustQuantity 70: " + sql);

                    if (rs.next()) {
                        // updated_on is written as Timestamp.toString text in quotes, in the form
                        // yyyy-mm-dd hh:mm:ss.fffffffff, built from PersistenceCalendar's time in
                        // milliseconds.
                        sql = "update vendor_article_site set quantity = " + quantity
                                + ", updated_on = '" + new java.sql.Timestamp(new PersistenceCalendar().getTimeInMillis()) + "'"
                                + " WHERE vendor_article_id="
                                + vendorArticleId + " and site_id = " + siteId;
                    } else {
                        sql = "insert into vendor_article_site(vendor_article_id,"
                                + "site_id,quantity,updated_on"
                                + ") values (" + vendorArticleId + "," + siteId + "," + quantity + "," + "'" + new java.sql.Timestamp(new PersistenceCalendar().getTimeInMillis()) + "')";
                    }
                }

                ExceptionManager.writeToAuditLog("adjustQuantity 80   qtyAdj: " + quantityAdjustment + "    ");
                ExceptionManager.writeToAuditLog("adjustQuantity 85: " + sql);


                // Runs whichever UPDATE or INSERT was chosen above; the earlier select on this
                // Statement has already been read, so replacing its ResultSet loses nothing.
                stmt.executeUpdate(sql);

            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }

            ExceptionManager.writeToAuditLog("adjustQuantity 90");


        }
        // Returns the primary article id even when only compound members were adjusted, so callers
        // get the same id either way.
        return primaryArticleId;
    }

    /**
     * Sets the stock quantity for a site as the result of a stock take,
     * records the stock take date and creates the matching stock movement.
     * @param vendorArticleId
     * @param newQuantity
     * @param stockTakeDate
     * @param siteId
     * @param tillOperatorId
     * @return old quantity
     * @throws java.sql.SQLException
     */
    public float getAndSetStockTakeQuantity(int vendorArticleId,
            float newQuantity, java.sql.Date stockTakeDate, int siteId, int tillOperatorId) throws SQLException {

        return getAndSetStockTakeQuantity(getPersistenceManager().getConnection(), vendorArticleId, newQuantity, stockTakeDate, siteId, tillOperatorId);
    }

    /**
     * Sets the stock quantity for a site as the result of a stock take,
     * records the stock take date and creates the matching stock movement.
     * @param conn
     * @param vendorArticleId
     * @param newQuantity
     * @param stockTakeDate
     * @param siteId
     * @param tillOperatorId
     * @return old quantity
     * @throws java.sql.SQLException
     */
    public static float getAndSetStockTakeQuantity(Connection conn, int vendorArticleId,
            float newQuantity, java.sql.Date stockTakeDate, int siteId, int tillOperatorId) throws SQLException {

        // Reads the article id and the current site quantity, which is 0 when the site row is
        // missing. It then writes the counted quantity and the stock take date to that site row
        // and records the difference as a stock movement dated stockTakeDate. SQL errors propagate
        // to the caller.
        int oldQuantity = 0;
        int articleId = 0;

        // try get quantity and article id   
        String sql = "select va." + ARTICLE_ID + ", case when vas.quantity is null then 0 else vas.quantity end"
                + " from " + TABLE_NAME + " va"
                + " left outer join vendor_article_site vas"
                + " on vas.vendor_article_id= va." + VENDOR_ARTICLE_ID + " and vas.site_id=" + siteId
                + " where va." + VENDOR_ARTICLE_ID + " = " + vendorArticleId;
        Statement stmt = conn.createStatement();


        try {

            ResultSet rs = stmt.executeQuery(sql);

            // If more than one row came back, the values of the last row are kept.
            while (rs.next()) {

                articleId = rs.getInt(1);
                oldQuantity = rs.getInt(2);

            }

            sql = "select 1 from vendor_article_site WHERE vendor_article_id"
                    + "=" + vendorArticleId + " and site_id = " + siteId;
            rs = stmt.executeQuery(sql);
            if (rs.next()) {
                // newQuantity is concatenated with Float.toString, giving text such as 9.5 or 3.0,
                // and stockTakeDate with Date.toString as yyyy-mm-dd. Unlike adjustQuantity, this
                // write sets last_stock_take_date and not updated_on.
                sql = "update vendor_article_site set quantity = " + newQuantity + ", "
                        + "last_stock_take_date = '" + stockTakeDate + "' WHERE vendor_article_id=" + vendorArticleId + " and site_id"
                        + " = " + siteId;
            } else {
                sql = "insert into vendor_article_site(vendor_article_id,"
                        + "site_id,quantity,last_stock_take_date"
                        + ") values (" + vendorArticleId + "," + siteId + "," + newQuantity + "," + "'" + stockTakeDate + "')";
            }

            System.out.println("" + sql);
            stmt.executeUpdate(sql);


            // now create a stock take transaction            
            float stockMovement = newQuantity - oldQuantity;
            // The difference is always recorded as a non-negative quantity, with the direction
            // carried by the reason code. Old 12 and new 9.5 gives -2.5, which is stored as 2.5
            // with REASON_CODE_OUT_STOCK_TAKE. An unchanged count still creates a movement of 0
            // with REASON_CODE_IN_STOCK_TAKE.
            int reasonCode = StockMovement.REASON_CODE_IN_STOCK_TAKE;
            // a negative difference is recorded as a positive movement with its own reason code
            if (stockMovement < 0) {
                stockMovement = stockMovement * -1;
                reasonCode = StockMovement.REASON_CODE_OUT_STOCK_TAKE;
            }

            StockMovement.moveStock(conn, tillOperatorId, articleId, stockMovement, reasonCode, "",siteId, stockTakeDate);
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
        // Returns the quantity as it was before the update, widened to float.
        return oldQuantity;
    }

    /**
     * Returns the quantity in stock for the vendors article.
     */
    public int getQuantityInStock(int vendorArticleId) throws Exception {
        return this.getQuantityInStock(getPersistenceManager().getConnection(), vendorArticleId);
    }

    /**
     * Returns the quantity in stock for the vendors article.
     */
    public int getQuantityInStock(Connection conn, int vendorArticleId) throws Exception {

        // On the per-site path, SUM over no matching site rows gives SQL null, which getInt reads
        // as 0, the same result as a missing vendor article.
        int quantity = 0;

        //verify that the current db is a firebird database or mysql
        boolean isMysql = false;
        try {
            // If the driver check throws, isMysql is left false and the per-site path is taken,
            // just as for a Firebird connection.
            isMysql = !PersistenceManager.isUsingFirebirdDriver(conn);
        } catch (Exception ee) {
            isMysql = false;
        }

        String sql = "";
        // on a firebird database of a non hosted application return the sum of all
        // sites that have fulfillment as primary, else the quantity on the vendor article
        if (!isMysql && !getPersistenceManager().isHostedApplication() ) {

            // The list is pasted into an IN clause exactly as given, so it must be a non-empty
            // comma-separated list of site ids for the SQL to parse.
            String ffSites = getPersistenceManager().getSiteClsfn().getFulfillmentSiteListPrimary();
            sql = "select sum(vas.quantity) from vendor_article_site vas "
                    + "where vas.vendor_article_id=" + vendorArticleId
                    + " and vas.site_id in (" + ffSites + ")";

        } else {

            sql = "SELECT " + QUANTITY + " FROM " + TABLE_NAME;
            sql += " WHERE " + VENDOR_ARTICLE_ID + " = " + vendorArticleId;
        }

        // Unlike most lookups in this class, SQL errors here propagate to the caller.
        Statement stmt = conn.createStatement();
        try {
            ResultSet rs = stmt.executeQuery(sql);
            if (rs.next()) {
                quantity = rs.getInt(1);
            }
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
        return quantity;
    }

    /**
     * Returns true if the article is vatable.
     */
    public boolean isVatable(int vendorArticleId) {

        // A missing row gives domain id 0 from getVatCodeDomainId, so the answer then rests on
        // what Domain.isZeroVatRate reports for 0.
        int vatCode = getVatCodeDomainId(vendorArticleId);
        if (Domain.isZeroVatRate(vatCode)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns the vat code domain id.
     */
    public int getVatCodeDomainId(int vendorArticleId) {
        return getVatCodeDomainId(getPersistenceManager().getConnection(), vendorArticleId);
    }

    /**
     * Returns the vat code domain id.
     */
    public static int getVatCodeDomainId(Connection conn, int vendorArticleId) {

        // 0 means no row, a null column or a logged SQLException; only the first row is read.
        int domainId = 0;

        String sql = "SELECT va." + VAT_CODE_DOMAIN_ID + " FROM " + TABLE_NAME + " va";
        sql += " WHERE va." + VENDOR_ARTICLE_ID + " = " + vendorArticleId;

        //	 connection
        Statement stmt = null;
        try {
            stmt = conn.createStatement();
            // execute query
            ResultSet rs = stmt.executeQuery(sql);
            while (rs.next()) {

                domainId = rs.getInt(1);
                break;
            }
        } catch (SQLException se) {
            se.printStackTrace();
            ExceptionManager.writeToErrorLog(se);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
            }
        }

        return domainId;
    }

    public static Hashtable getPrimaryImage(int vaId, Connection connection) throws SQLException {
        // Delegates with no override, so the stored short description is used.
        return getPrimaryImage(vaId, connection, null);
    }

    public static Hashtable getPrimaryImage(int vaId, Connection connection, String overrideShortDescription) throws SQLException {

        PreparedStatement pstmt = null;
        Hashtable imageDetails = new Hashtable();

        StringBuilder sql = new StringBuilder();
        // Article is left-joined to blob_storage, so a vendor article whose picture has no blob
        // row still returns its ids, with created_on null. The vendor article id is bound as a
        // parameter.
        sql.append("select a.picture_blob_storage_id, va.vendor_article_id, va.short_description, bs.created_on ");
        sql.append("from article a left outer join blob_storage bs on bs.blob_storage_id = a.picture_blob_storage_id, vendor_article va  ");
        sql.append("where va.article_id = a.article_id ");
        sql.append("and va.vendor_article_id = ?");

        try {
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, vaId);

            ResultSet rs = pstmt.executeQuery();

            // Only the first row is used; when there is no row, the returned Hashtable is empty
            // rather than null.
            if (rs.next()) {

                // getInt turns a null picture_blob_storage_id into 0.
                imageDetails.put("blob_storage_id", rs.getInt("picture_blob_storage_id"));
                imageDetails.put("vendor_article_id", rs.getInt("vendor_article_id"));
                // A non-null override replaces the stored short description in the result; the
                // database is not changed.
                imageDetails.put("short_description", overrideShortDescription != null ? overrideShortDescription : rs.getString("short_description"));
                // Any failure while reading created_on is swallowed and leaves that key out, while
                // the keys already stored stay.
                try {
                    Timestamp ts = rs.getTimestamp("created_on");

                    // 0 stands for no blob row; otherwise the value is the blob's creation time in
                    // epoch milliseconds.
                    Long blobStorageCreatedOn = new Long(0);
                    if (ts != null) {
                        blobStorageCreatedOn = new Long(ts.getTime());
                    }

                    imageDetails.put("created_on", blobStorageCreatedOn);
                } catch (Exception eee) {
                }
            }

        } finally {
            if (pstmt != null) {
                pstmt.close();
            }
        }

        return imageDetails;
    }

    public static Vector getAdditionalImages(int vaId, Connection connection) throws SQLException {

        // Walks two classification levels below vaId: vac1 links vaId to its children, and vac2
        // links each child to its own children. Only grandchildren whose article type equals
        // Article.ARTICLE_TYPE_IMAGE are returned, and the middle level is not filtered by type.
        // addAdditionalURLMedia builds exactly this shape, with a set under the product and images
        // under the set.
        Vector imageDetails = new Vector();
        PreparedStatement pstmt = null;

        StringBuilder sql = new StringBuilder();
        sql.append("select a.picture_blob_storage_id, va.vendor_article_id, va.short_description, bs.created_on ");
        sql.append("from article a left outer join blob_storage bs on bs.blob_storage_id = a.picture_blob_storage_id, vendor_article va, vendor_article_clsfn vac1, vendor_article_clsfn vac2 ");
        sql.append("where a.article_id = va.article_id ");
        sql.append("and vac1.vendor_article_id1 = ? ");
        sql.append("and vac1.vendor_article_id2 = vac2.vendor_article_id1 ");
        sql.append("and vac2.vendor_article_id2 = va.vendor_article_id ");
        sql.append("and a.article_type_domain_id = ? ");

        try {
            pstmt = connection.prepareStatement(sql.toString());

            // existing vendor article id
            pstmt.setInt(1, vaId);

            // additional images article type domain id
            pstmt.setInt(2, Article.ARTICLE_TYPE_IMAGE);

            ResultSet rs = pstmt.executeQuery();

            // Each image becomes one Hashtable with the same four keys as getPrimaryImage; an
            // empty Vector means none were found.
            while (rs.next()) {

                Hashtable imageDetail = new Hashtable();

                imageDetail.put("blob_storage_id", rs.getInt("picture_blob_storage_id"));
                imageDetail.put("vendor_article_id", rs.getInt("vendor_article_id"));
                imageDetail.put("short_description", rs.getString("short_description"));

                Timestamp ts = rs.getTimestamp("created_on");
                Long blobStorageCreatedOn = new Long(0);
                if (ts != null) {
                    blobStorageCreatedOn = new Long(ts.getTime());
                }
                imageDetail.put("created_on", blobStorageCreatedOn);

                imageDetails.add(imageDetail);

            }
        } finally {
            if (pstmt != null) {
                pstmt.close();
            }
        }

        return imageDetails;
    }

    public int getArticleId(int vendorArticleId) {
        return getArticleId(getPersistenceManager().getConnection(), vendorArticleId);
    }

    public static int getArticleId(Connection conn, int vendorArticleId) {

        // 0 means no row or a null article_id, and -1 means the query failed; callers must treat
        // both as not found.
        int articleId = 0;

        try {
            String sql = "SELECT " + ARTICLE_ID + " FROM " + TABLE_NAME;
            sql += " WHERE " + VENDOR_ARTICLE_ID + " = " + vendorArticleId;
            Statement stmt = null;
            try {
                stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery(sql);
                // should only be one result.
                if (rs.next()) {
                    articleId = rs.getInt(1);
                }
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
        } catch (SQLException se) {
            return -1;
        }
        return articleId;
    }

    public static int getVendorArticleId(Connection conn, String vaCode) {

        // The code is bound as a parameter. The first matching row's id is returned when several
        // rows share the code, 0 when none do, and -1 on an SQL error.
        int vaId = 0;

        try {
            
            String sql = "SELECT " + VENDOR_ARTICLE_ID + " FROM " + TABLE_NAME 
                    + " WHERE "+ VENDOR_ARTICLE_CODE +" = ?";
            
            
            PreparedStatement stmt = null;
            try {
                stmt = conn.prepareStatement(sql);
                stmt.setString(1, vaCode);
                ResultSet rs = stmt.executeQuery();
                
                if (rs.next()) {
                    vaId = rs.getInt(1);
                }
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
        } catch (SQLException se) {
            return -1;
        }
        return vaId;
    }
    
    public static String getVendorArticleCode(Connection conn, int vaId) {

        // Null covers a missing row, a null code and an SQL error alike.
        String vaCode = null;

        try {
            
            String sql = "SELECT " + VENDOR_ARTICLE_CODE + " FROM " + TABLE_NAME 
                    + " WHERE "+ VENDOR_ARTICLE_ID +" = "+vaId;
                                    
            Statement stmt = null;
            try {
                stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery(sql);
                
                if (rs.next()) {
                    vaCode = rs.getString(1);
                }
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
        } catch (SQLException se) {
            return null;
        }
        return vaCode;
    }



    /**
     * This method retrieves the vendor article id for a stock item, if the description
     * matches completely with one vendor article in the system. This is a method that is
     * to be used mainly on database imports, the person running the import will be forced
     * to match descriptions if the description is already matched on a vendor article.
     * <P>
     * The method will return 0 if no match is found and the vendor article id if a 
     * match is found.
     */
    public int getVendorArticleIdByShortDescription(String shortDescription) {

        // Delegates without the retailer restriction.
        return getVendorArticleIdByShortDescription(shortDescription, false);
    }

    public int getVendorArticleIdByShortDescription(String shortDescription, boolean returnRetailersVA) {

        // Uses exact equality on short_description, so case and spacing sensitivity follow the
        // database's comparison rules. The first row is used when several match; 0 means none and
        // -1 an SQL error.
        int vaId = 0;

        try {
            // optionally restricted to the retailer's products that have a preferred vendor article

            String sql = "SELECT " + VENDOR_ARTICLE_ID + " FROM " + TABLE_NAME
                    + " WHERE " + SHORT_DESCRIPTION + " = ?";

            if (returnRetailersVA) {
                // Restricts the match to vendor id 1 and to rows whose preferred link is set and
                // positive. The appended text starts with " and" so that it joins the bound
                // condition.
                sql += " and " + VENDOR_ID + " = 1 and ";
                sql += PREFERRED_VENDOR_ARTICLE_ID + " is not null and " + PREFERRED_VENDOR_ARTICLE_ID + " > 0";
            }

            PreparedStatement stmt = null;
            try {

                stmt = getPersistenceManager().getConnection().prepareStatement(sql);
                stmt.setString(1, shortDescription);
                ResultSet rs = stmt.executeQuery();
                // should only be one result.
                if (rs.next()) {
                    vaId = rs.getInt(1);
                }
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
        } catch (SQLException se) {
            return -1;
        }
        return vaId;
    }

    public int getVendorArticleOrderQuantity(int vendorArticleId, int qty) {

        // The pack size comes from the preferred row; without a preferred row it is 0 and the
        // quantity is returned unrounded.
        int minQtyPerPack = getMinQtyPerPack(getPersistenceManager().getConnection(), vendorArticleId);

        return getOrderQuantity(qty, minQtyPerPack);
    }

    /**
     * Rounds the quantity up to a whole number of packs.
     * @param qty
     * @param minQtyPerPack
     * @return
     */
    public static int getOrderQuantity(int qty, int minQtyPerPack) {

        // Rounds qty up to the next multiple of minQtyPerPack. The loop test pack < qty + pack + 1
        // holds whenever qty is at least 0, so the loop ends at the break on the first pack total
        // that reaches qty. For qty 7 and pack size 3 it steps through 0, 3, 6, 9 and returns 9;
        // qty 6 returns 6 and qty 0 returns 0. A negative qty fails the test at once and is
        // returned unchanged, as is any qty when minQtyPerPack is 0.
        int orderQty = qty;

        if (minQtyPerPack != 0) {

            for (int pack = 0; pack < qty + pack + 1; pack += (minQtyPerPack)) {

                if (pack >= qty) {

                    orderQty = pack;
                    break;
                }
                // Prints one console line for each pack total below qty.
                System.out.println("     qty: " + qty + "   pack: " + pack + "    minQtyPerPack: " + minQtyPerPack);
            }
        }

        return orderQty;
    }

    public static int calcQtyToOrderInPack(int qtyOrdered, Integer qtyInStock, int minQtyPerPack) {

        // Like getOrderQuantity but capped by stock: it returns the first pack multiple that
        // reaches qtyOrdered without exceeding qtyInStock, otherwise the most whole packs the
        // stock allows. With pack size 3 and 7 ordered, stock 20 gives 9, stock 8 gives 6 and
        // stock 5 gives 3, so the result can be below the amount ordered. qtyInStock is unboxed in
        // every comparison and must not be null.
        int orderQty = qtyOrdered;
        
        if(minQtyPerPack != 0){

            for(int pack = 0; pack < qtyOrdered+pack+1; pack+=(minQtyPerPack)){

                if(pack >= qtyOrdered && pack <= qtyInStock){
                    orderQty = pack;
                    break;
                }

                // not enough stock: order as many whole packs as are in stock
                if(pack > qtyInStock){

                    // Integer division drops any part pack, so 8 in stock with packs of 3 allows 2
                    // packs, which is 6 units.
                    int wholePacks = qtyInStock/minQtyPerPack;
                    orderQty = wholePacks * minQtyPerPack;
                    break;
                }

                System.out.println("calcQtyToOrderInPack:     qty: " + qtyOrdered +
                                                 "   pack: " + pack +
                                    "    minQtyPerPack: " + minQtyPerPack);
            }
        }

        return orderQty;
    }

    public static int getMinQtyPerPack(Connection conn, int vendorArticleId) {

        // Reads min_qty_per_pack from the preferred row. 0 means no preferred row or a null value,
        // and -1 means a logged SQL error.
        int minQtyPerPack = 0;
        Statement stmt = null;

        try {

            String sql = "SELECT pva." + MIN_QTY_PER_PACK
                    + " FROM " + TABLE_NAME + " va, " + TABLE_NAME + " pva "
                    + "WHERE pva." + VENDOR_ARTICLE_ID + " = va."
                    + PREFERRED_VENDOR_ARTICLE_ID + " and va."
                    + VENDOR_ARTICLE_ID + " = " + vendorArticleId;

            // Prints the full SQL to standard output on every call.
            System.out.println("" + sql);

            stmt = conn.createStatement();

            ResultSet rs = stmt.executeQuery(sql);

            if (rs.next()) {

                minQtyPerPack = rs.getInt(1);
            }

        } catch (SQLException se) {
            ExceptionManager.writeToErrorLog(se);
            return -1;
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException se) {
                se.printStackTrace();
            }
        }


        return minQtyPerPack;
    }

    public static String getReorderCode(Connection conn, int vendorArticleId) {

        // Reads reorder_code from the preferred row; null means no preferred row, a null code or a
        // logged SQL error.
        String reorderCode = null;
        Statement stmt = null;

        try {
            String sql = "SELECT pva." + REORDER_CODE 
                            + " FROM " + TABLE_NAME + " va, " + TABLE_NAME + " pva "
                            + "WHERE pva." + VENDOR_ARTICLE_ID + " = va."
                            + PREFERRED_VENDOR_ARTICLE_ID + " and va."
                            + VENDOR_ARTICLE_ID + " = " + vendorArticleId;

            System.out.println("" + sql);

            stmt = conn.createStatement();

            ResultSet rs = stmt.executeQuery(sql);

            if (rs.next()) {

                reorderCode = rs.getString(1);
            }

        } catch (SQLException se) {
            ExceptionManager.writeToErrorLog(se);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException se) {
                se.printStackTrace();
            }
        }
        return reorderCode;
    }

    public static void addSpecifiedField(PersistenceManager pm, int vendorArticleId, String specifiedField, String andClause, String updateValues) {

        Statement stmt = null;

        try {

            // Uses a new Statement on the manager's connection; an update that matches no row
            // passes without any signal.
            stmt = pm.getConnection().createStatement();

            // andClause is appended right after the id, so it must be empty or start with " and".
            // updateValues must already be an SQL expression or a quoted literal. Errors are
            // printed and thrown.
            String sql1 = "update " + TABLE_NAME + " set " + specifiedField + " = "
                    + updateValues + " where " + VENDOR_ARTICLE_ID + " = " + vendorArticleId + andClause;



            System.out.println(sql1);



            // For example, field price, value 12.50 and andClause " and vendor_id = 1" on id 7
            // run: update vendor_article set price = 12.50 where vendor_article_id = 7 and
            // vendor_id = 1.
            stmt.executeUpdate(sql1);
        } catch (SQLException se) {
            se.printStackTrace();
            throw new RuntimeException(se);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException se) {
                se.printStackTrace();
            }
        }

    }

    /**
     * Get the preferred vendor article id for a vendor article
     * @param pm
     * @param vendorArticleId
     * @return
     */
    public static int getPreferredVendorArticleId(PersistenceManager pm, int vendorArticleId) {
        return getPreferredVendorArticleId(pm.getConnection(), vendorArticleId);
    }

    public static int getPreferredVendorArticleId(Connection conn, int vendorArticleId) {

        Statement stmt = null;
        // -1 means no row, while a row whose link is null reads as 0 through getInt. If several
        // rows came back, the last would win, and an SQL error is printed and leaves -1.
        int preferredVendorArticleId = -1;

        try {
            stmt = conn.createStatement();

            String sql1 = "select preferred_vendor_article_id from " + VendorArticle.TABLE_NAME
                    + " where " + VendorArticle.VENDOR_ARTICLE_ID + " = " + vendorArticleId;

            System.out.println(sql1);

            ResultSet rs = stmt.executeQuery(sql1);


            while (rs.next()) {

                preferredVendorArticleId = rs.getInt(1);
            }

        } catch (SQLException se) {
            se.printStackTrace();
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException se) {
                se.printStackTrace();
            }
        }
        return preferredVendorArticleId;
    }

    public static String getSupplierVendorArticleCode(Connection conn, int vendorArticleId) {

        // Returns the preferred row's vendor_article_code from inside the try; the finally block
        // still runs and closes everything. Because of the inner join, a row without a preferred
        // link falls through to "". A null code on the preferred row comes back as null, not "",
        // and a logged SQL error also gives "".
        Statement stmt = null;
        String supplierCode;
        ResultSet rs = null;
        try {
            stmt = conn.createStatement();

            String sql1 = "select pva." + VENDOR_ARTICLE_CODE
                    + " from " + VendorArticle.TABLE_NAME + " va"
                    + " inner join " + VendorArticle.TABLE_NAME + " pva"
                    + " on va." + VendorArticle.PREFERRED_VENDOR_ARTICLE_ID + " = pva." + VendorArticle.VENDOR_ARTICLE_ID
                    + " where va." + VendorArticle.VENDOR_ARTICLE_ID + " = " + vendorArticleId;

            // get the supplier's code for this vendor article
            rs = stmt.executeQuery(sql1);

            if (rs.next()) {

                supplierCode = rs.getString(1);
                return supplierCode;
            }

        } catch (SQLException se) {
            se.printStackTrace();
            ExceptionManager.writeToErrorLog(se);
        } finally {
            try {
                // The ResultSet is closed before its Statement, and a failure in either close is
                // ignored.
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException se) {
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException se) {
            }
        }
        return "";
    }    

    public static int getRetailerVendorArticleId(Connection conn, int preferredVendorArticleId) {

        // Reverse lookup: finds the rows whose preferred link points at the given id. When several
        // rows share that preferred row, the last one returned wins; -1 means none was found or an
        // SQL error was printed.
        Statement stmt = null;
        int vendorArticleId = -1;

        try {
            stmt = conn.createStatement();

            String sql1 = "select vendor_article_id from " + VendorArticle.TABLE_NAME
                    + " where " + VendorArticle.PREFERRED_VENDOR_ARTICLE_ID + " = " + preferredVendorArticleId;


            System.out.println(sql1);


            ResultSet rs = stmt.executeQuery(sql1);


            while (rs.next()) {
                vendorArticleId = rs.getInt(1);
            }

        } catch (SQLException se) {
            se.printStackTrace();
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException se) {
                se.printStackTrace();
            }
        }
        return vendorArticleId;
    }

    public static int getVendorId(Connection conn, int vendorArticleId) {

        Statement stmt = null;
        int vendorId = 0;
        // Takes two queries, first the preferred id and then that row's vendor_id, to reach the
        // value getObjectId gets with a single join. 0 means the second query found no row.
        int preferredVendorArticleId = getPreferredVendorArticleId(conn, vendorArticleId);

        try {
            stmt = conn.createStatement();

            String sql1 = "select vendor_id from " + VendorArticle.TABLE_NAME
                    + " where " + VendorArticle.VENDOR_ARTICLE_ID + " = " + preferredVendorArticleId;

            ResultSet rs = stmt.executeQuery(sql1);

            while (rs.next()) {

                vendorId = rs.getInt(1);
            }

        } catch (SQLException se) {
            se.printStackTrace();
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException se) {
                se.printStackTrace();
            }
        }
        return vendorId;
    }

    public boolean isLargeInventory() {
        // Counts the rows that have a preferred link and reports true only above 30000, so exactly
        // 30000 is still false. An error is logged and gives false. Both the SQL and the count are
        // printed to standard error.
        boolean isLargeInventory = false;
        Statement stmt = null;

        try {

            Connection conn = getPersistenceManager().getConnection();
            stmt = conn.createStatement();

            String sql = "select count(*) from " + TABLE_NAME + " va"
                    + " where va." + PREFERRED_VENDOR_ARTICLE_ID + " is not null";

            ResultSet rs = stmt.executeQuery(sql);
            System.err.println("large inv sql: " + sql);
            if(rs.next()){
                System.err.println("    large inv res: " + rs.getInt(1));               
                isLargeInventory = rs.getInt(1) > 30000;
            }

        } catch (Exception e) {
            ExceptionManager.writeToErrorLog(e);
        } finally {

            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException se) {
            }
        }

        return isLargeInventory;
    }

    public Pair getLatestGroupPrice(String groupCode, String blackBoxRef) {

        // Both prices start at -1, which is returned for any price not found. groupPriceRetail
        // reads va.price and groupPriceSupplier reads pva.price. Each comes from the most recently
        // created matching row for the vendor with the given blackbox_ref and the group code on
        // the preferred row.
        BigDecimal groupPriceRetail = new BigDecimal(-1);
        BigDecimal groupPriceSupplier = new BigDecimal(-1);

        PreparedStatement stmt = null;

        // get the latest retail price and the latest supplier price for the group code
        // of the given vendor; -1 is returned for a price that is not found

        try {
            Connection conn = getPersistenceManager().getConnection();

            // first the retail price of the VA
            String sql = "select first 1 va." + PRICE + " from " + TABLE_NAME + " va "
                    + "inner join " + TABLE_NAME + " pva "
                    + "on pva." + VENDOR_ARTICLE_ID + " = va." + PREFERRED_VENDOR_ARTICLE_ID
                    + " inner join vendor v"
                    + " on v.vendor_id = pva." + VENDOR_ID
                    + " where v.blackbox_ref = ?"
                    + " and pva." + GROUP_CODE + " = ?"
                    + " and va." + PRICE + " > 0"
                    + " order by va.created_on desc";

            System.out.println("getLatestGroupPrice.sql1: " + sql);

            // select first 1 keeps only the top row after ordering by created_on descending. The
            // price > 0 test skips zero, negative and null prices, so a newer row without a price
            // never hides an older priced one. Both parameters are bound, so quotes in the
            // reference or group code need no escaping.
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, blackBoxRef);
            stmt.setString(2, groupCode);
            ResultSet rs = stmt.executeQuery();

            if (rs.next()) {
                groupPriceRetail = rs.getBigDecimal(1);

            }
            // The first statement is closed explicitly because the variable is reassigned next,
            // and the finally block closes only the last one.
            stmt.close();

            // then the supplier price
            sql = "select first 1 pva." + PRICE + " from " + TABLE_NAME + " va "
                    + "inner join " + TABLE_NAME + " pva "
                    + "on pva." + VENDOR_ARTICLE_ID + " = va." + PREFERRED_VENDOR_ARTICLE_ID
                    + " inner join vendor v"
                    + " on v.vendor_id = pva." + VENDOR_ID
                    + " where v.blackbox_ref = ?"
                    + " and pva." + GROUP_CODE + " = ?"
                    + " and pva." + PRICE + " > 0"
                    + " order by pva.created_on desc";

            System.out.println("getLatestGroupPrice.sql2: " + sql);

            stmt = conn.prepareStatement(sql);
            stmt.setString(1, blackBoxRef);
            stmt.setString(2, groupCode);
            rs = stmt.executeQuery();

            if (rs.next()) {
                groupPriceSupplier = rs.getBigDecimal(1);
            }


        } catch (Exception e) {
            e.printStackTrace();
            ExceptionManager.writeToErrorLog(e);

            // Any exception resets both prices to -1, discarding a retail price that the first
            // query may already have found.
            groupPriceRetail = new BigDecimal(-1);
            groupPriceSupplier = new BigDecimal(-1);


        } finally {

            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException se) {
            }
        }

        return new Pair(groupPriceRetail, groupPriceSupplier);
    }

    /**
     * Returns true if the product is a group product either in a group
     * or an archived group
     * @param vendor_article_id
     * @param pm
     * @return
     */
    public boolean isGroup(int vendor_article_id, PersistenceManager pm) {
        Statement stmt = null;
        ResultSet rs = null;

        // True when the linked article's type equals either classification constant, active or
        // archived. False for any other type, a missing row or a printed SQL error. The return
        // inside the loop still runs the finally block that closes the statement.
        String sql = "select a.article_type_domain_id" +
                "\n  from vendor_article va," +
                "\n       article a" +
                "\n where va.vendor_article_id="+vendor_article_id +
                "\n"+
                "   and va.article_id=a.article_id";

        try {
            stmt = pm.getConnection().createStatement();
            rs = stmt.executeQuery(sql);

            while(rs.next()){

                if(rs.getInt(1)==Article.ARTICLE_TYPE_CLASSIFICATION || rs.getInt(1)==Article.ARTICLE_TYPE_CLASSIFICATION_ARCHIVE){
                    return true;
                }
            }

        } catch (SQLException se) {
            se.printStackTrace();
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException se) {
                se.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Returns true if the product is an active group
     * @param vendor_article_id
     * @param pm
     * @return
     */
    public boolean isActiveGroup(int vendor_article_id, PersistenceManager pm) {
        Statement stmt = null;
        ResultSet rs = null;

        // Same query as isGroup, but only the active classification type counts, so an archived
        // group returns false.
        String sql = "select a.article_type_domain_id" +
                "\n  from vendor_article va," +
                "\n       article a" +
                "\n where va.vendor_article_id="+vendor_article_id +
                "\n"+
                "   and va.article_id=a.article_id";

        try {
            stmt = pm.getConnection().createStatement();
            rs = stmt.executeQuery(sql);

            while(rs.next()){

                if(rs.getInt(1)==Article.ARTICLE_TYPE_CLASSIFICATION){
                    return true;
                }
            }

        } catch (SQLException se) {
            se.printStackTrace();
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException se) {
                se.printStackTrace();
            }
        }

        return false;
    }

    /**
     * DEFAULT vars: includeHeaderSQL=true, includeCategories=false, includeArchiveGroups=false
     * @param rootVendorArticleId
     * @return
     */
    public static String getAllVendorArticleIdsWithinCategorySubSQL(int rootVendorArticleId) {
        // Includes the header SQL and leaves out categories and archive groups.
        return getAllVendorArticleIdsWithinCategorySubSQL(rootVendorArticleId, true, false, false);
    }

    public static String getAllVendorArticleIdsWithinCategorySubSQL(int rootVendorArticleId, boolean includeHeaderSQL, boolean includeCategories, boolean includeArchiveGroups) {
         // Adds includeOptions true, selects vendor_article ids rather than classification ids,
         // and keeps the default select column, so options belong to this default result.
         return getAllVendorArticleIdsWithinCategorySubSQL(rootVendorArticleId, includeHeaderSQL, includeCategories, includeArchiveGroups, true, false, null);
    }

    /**
     *
     * @param rootVendorArticleId
     * @param includeHeaderSQL
     * @param includeCategories
     * @param includeArchiveGroups
     * @param includeOptions
     * @param useVendorArticleClsfnId
     * @param selectColumns if specified, replaces DEFAULT select clause, which is == "vac1.vendor_article_clsfn_id" if param useVendorArticleClsfnId == true, else == "va.vendor_article_id"
     * @return
     */
    public static String getAllVendorArticleIdsWithinCategorySubSQL(int rootVendorArticleId,
                                                                    boolean includeHeaderSQL,
                                                                    boolean includeCategories,
                                                                    boolean includeArchiveGroups,
                                                                    boolean includeOptions,
                                                                    boolean useVendorArticleClsfnId,
                                                                    String selectColumns) {

        // The join chain and the type filter then refer to the aliases va and a, the same aliases
        // the optional header declares.
        return getAllVendorArticleIdsWithinCategorySubSQL(rootVendorArticleId, includeHeaderSQL, 
        includeCategories, includeArchiveGroups, includeOptions, useVendorArticleClsfnId, 
        selectColumns, "va", "a");
    }

    public static String getAllVendorArticleIdsWithinCategorySubSQL(int rootVendorArticleId, boolean includeHeaderSQL, 
        boolean includeCategories, boolean includeArchiveGroups, boolean includeOptions, 
        boolean useVendorArticleClsfnId, String selectColumns, String vaPrefix, String aPrefix) {

        // Builds SQL text, not a result. It has an optional SELECT header, a chain of up to nine
        // ancestor levels, a type filter and a test that the root sits on one of those levels.
        // Without the header, the caller's FROM clause must already define the aliases named by
        // vaPrefix and aPrefix. With the header, those prefixes must be va and a, since the header
        // declares only those aliases.
        String sql = "";

        if (includeHeaderSQL) {
            // DISTINCT removes repeats, because one item can reach the root along more than one
            // classification link.
            sql += " SELECT DISTINCT "
            +(
                selectColumns != null? selectColumns : (useVendorArticleClsfnId?"vac1.vendor_article_clsfn_id" : "va.vendor_article_id \n")
            )
            +" FROM vendor_article va \n"
            + "     INNER JOIN article a ON a.article_id = va.article_id \n";
        }

        // Level N joins vacN on its child column to the previous level's parent id, and joins vaN
        // to vacN's parent, so va1 is the direct parent and va9 the ninth ancestor. Items more
        // than nine levels below the root are therefore not found. vac1 is an INNER join only when
        // useVendorArticleClsfnId is set, the case whose default select column comes from vac1.
        sql += (useVendorArticleClsfnId?" INNER":" LEFT OUTER") + " JOIN vendor_article_clsfn vac1 ON vac1.vendor_article_id2 = "+vaPrefix+".vendor_article_id \n"
        + " LEFT OUTER JOIN vendor_article va1 ON va1.vendor_article_id = vac1.vendor_article_id1 \n"
        + " LEFT OUTER JOIN article a1 ON a1.article_id = va1.article_id \n"
        + " LEFT OUTER JOIN vendor_article_clsfn vac2 ON vac2.vendor_article_id2 = vac1.vendor_article_id1 \n"
        + " LEFT OUTER JOIN vendor_article va2 ON va2.vendor_article_id = vac2.vendor_article_id1 \n"
        + " LEFT OUTER JOIN article a2 ON a2.article_id = va2.article_id \n"
        + " LEFT OUTER JOIN vendor_article_clsfn vac3 ON vac3.vendor_article_id2 = vac2.vendor_article_id1 \n"
        + " LEFT OUTER JOIN vendor_article va3 ON va3.vendor_article_id = vac3.vendor_article_id1 \n"
        + " LEFT OUTER JOIN article a3 ON a3.article_id = va3.article_id \n"
        + " LEFT OUTER JOIN vendor_article_clsfn vac4 ON vac4.vendor_article_id2 = vac3.vendor_article_id1 \n"
        + " LEFT OUTER JOIN vendor_article va4 ON va4.vendor_article_id = vac4.vendor_article_id1 \n"
        + " LEFT OUTER JOIN article a4 ON a4.article_id = va4.article_id \n"
        + " LEFT OUTER JOIN vendor_article_clsfn vac5 ON vac5.vendor_article_id2 = vac4.vendor_article_id1 \n"
        + " LEFT OUTER JOIN vendor_article va5 ON va5.vendor_article_id = vac5.vendor_article_id1 \n"
        + " LEFT OUTER JOIN article a5 ON a5.article_id = va5.article_id \n"
        + " LEFT OUTER JOIN vendor_article_clsfn vac6 ON vac6.vendor_article_id2 = vac5.vendor_article_id1 \n"
        + " LEFT OUTER JOIN vendor_article va6 ON va6.vendor_article_id = vac6.vendor_article_id1 \n"
        + " LEFT OUTER JOIN article a6 ON a6.article_id = va6.article_id \n"
        + " LEFT OUTER JOIN vendor_article_clsfn vac7 ON vac7.vendor_article_id2 = vac6.vendor_article_id1 \n"
        + " LEFT OUTER JOIN vendor_article va7 ON va7.vendor_article_id = vac7.vendor_article_id1 \n"
        + " LEFT OUTER JOIN article a7 ON a7.article_id = va7.article_id \n"
        + " LEFT OUTER JOIN vendor_article_clsfn vac8 ON vac8.vendor_article_id2 = vac7.vendor_article_id1 \n"
        + " LEFT OUTER JOIN vendor_article va8 ON va8.vendor_article_id = vac8.vendor_article_id1 \n"
        + " LEFT OUTER JOIN article a8 ON a8.article_id = va8.article_id \n"
        + " LEFT OUTER JOIN vendor_article_clsfn vac9 ON vac9.vendor_article_id2 = vac8.vendor_article_id1 \n"
        + " LEFT OUTER JOIN vendor_article va9 ON va9.vendor_article_id = vac9.vendor_article_id1 \n"
        + " LEFT OUTER JOIN article a9 ON a9.article_id = va9.article_id \n";

        // Type 1010 is always allowed; includeOptions adds 1016, includeCategories adds 1013 and
        // includeArchiveGroups adds 1014. With options on and the other two off, the clause reads
        // IN (1010,1016).
        sql += " WHERE "+ aPrefix + ".article_type_domain_id IN (1010"
        + (includeOptions ? ",1016" : "") + (includeCategories ? ",1013" : "") + (includeArchiveGroups ? ",1014" : "") + ") AND \n";
        // Each CASE maps a missing ancestor to 0, so that level's test is plainly false instead of
        // unknown. A root of 0 therefore matches every item with fewer than nine ancestor levels.
        sql += "  ((case when vac1.vendor_article_id1 is null then 0 else vac1.vendor_article_id1 end = " + rootVendorArticleId + ") \n"
        + "   OR (case when vac2.vendor_article_id1 is null then 0 else vac2.vendor_article_id1 end = " + rootVendorArticleId + ") \n"
        + "   OR (case when vac3.vendor_article_id1 is null then 0 else vac3.vendor_article_id1 end = " + rootVendorArticleId + ") \n"
        + "   OR (case when vac4.vendor_article_id1 is null then 0 else vac4.vendor_article_id1 end = " + rootVendorArticleId + ") \n"
        + "   OR (case when vac5.vendor_article_id1 is null then 0 else vac5.vendor_article_id1 end = " + rootVendorArticleId + ") \n"
        + "   OR (case when vac6.vendor_article_id1 is null then 0 else vac6.vendor_article_id1 end = " + rootVendorArticleId + ") \n"
        + "   OR (case when vac7.vendor_article_id1 is null then 0 else vac7.vendor_article_id1 end = " + rootVendorArticleId + ") \n"
        + "   OR (case when vac8.vendor_article_id1 is null then 0 else vac8.vendor_article_id1 end = " + rootVendorArticleId + ") \n"
        + "   OR (case when vac9.vendor_article_id1 is null then 0 else vac9.vendor_article_id1 end = " + rootVendorArticleId + ")) \n";

        // Unless archive groups are wanted, any ancestor level whose article type is 1014 excludes
        // the item, so anything anywhere below an archived group drops out. Missing levels read as
        // 0 and pass.
        if (!includeArchiveGroups) {
            sql += "   and (case when a1.article_type_domain_id is null then 0 else a1.article_type_domain_id end <> 1014 and \n";
            sql += "   case when a2.article_type_domain_id is null then 0 else a2.article_type_domain_id end <> 1014 and \n";
            sql += "   case when a3.article_type_domain_id is null then 0 else a3.article_type_domain_id end <> 1014 and \n";
            sql += "   case when a4.article_type_domain_id is null then 0 else a4.article_type_domain_id end <> 1014 and \n";
            sql += "   case when a5.article_type_domain_id is null then 0 else a5.article_type_domain_id end <> 1014 and \n";
            sql += "   case when a6.article_type_domain_id is null then 0 else a6.article_type_domain_id end <> 1014 and \n";
            sql += "   case when a7.article_type_domain_id is null then 0 else a7.article_type_domain_id end <> 1014 and \n";
            sql += "   case when a8.article_type_domain_id is null then 0 else a8.article_type_domain_id end <> 1014 and \n";
            sql += "   case when a9.article_type_domain_id is null then 0 else a9.article_type_domain_id end <> 1014) \n";
        }

        return sql;
    }

    /**
     * get master product
     * @return String mva fields added
     */
    public static String getMasterArticleSubSQL() {
        // Joins four levels starting from the aliases mva and ma, which the caller's query must
        // define; getMasterArticleSubSQLSelectClause reads ma through ma3 and mva through mva4.
        // Each mvaN is joined on the child column of mvacN, so mva1 is the same row as mva, mva2
        // is its parent and mva4 its third ancestor.
        return " LEFT OUTER JOIN vendor_article_clsfn mvac1 on mvac1.vendor_article_id2 = mva.vendor_article_id \n"
        +" LEFT OUTER JOIN vendor_article mva1 on mva1.vendor_article_id = mvac1.vendor_article_id2 \n"
        +" LEFT OUTER JOIN article ma1 on ma1.article_id = mva1.article_id \n"
        +" LEFT OUTER JOIN vendor_article_clsfn mvac2 on mvac2.vendor_article_id2 = mvac1.vendor_article_id1 \n"
        +" LEFT OUTER JOIN vendor_article mva2 on mva2.vendor_article_id = mvac2.vendor_article_id2 \n"
        +" LEFT OUTER JOIN article ma2 on ma2.article_id = mva2.article_id \n"
        +" LEFT OUTER JOIN vendor_article_clsfn mvac3 on mvac3.vendor_article_id2 = mvac2.vendor_article_id1 \n"
        +" LEFT OUTER JOIN vendor_article mva3 on mva3.vendor_article_id = mvac3.vendor_article_id2 \n"
        +" LEFT OUTER JOIN article ma3 on ma3.article_id = mva3.article_id \n"
        +" LEFT OUTER JOIN vendor_article_clsfn mvac4 on mvac4.vendor_article_id2 = mvac3.vendor_article_id1 \n"
        +" LEFT OUTER JOIN vendor_article mva4 on mva4.vendor_article_id = mvac4.vendor_article_id2 \n"
        +" LEFT OUTER JOIN article ma4 on ma4.article_id = mva4.article_id \n";

    }

    /**
     * get master product
     * @returns Select clause substring (ideally passed into SELECT clause without prepending a comma):
     *          returns "case when ma.article_type_domain_id = 1010 then mva.vendor_article_id ..." up to mva1,2,3,4 etc
     *           OR
     *          returns "case when ma.article_type_domain_id = 1010 then mva.vendor_article_code ..." up to mva1,2,3,4 etc
    
     */
    public static String getMasterArticleSubSQLSelectClause(boolean returnVaCodeRatherThanVaId,
    boolean includeColumnAlias) {
        // Picks only the column to return; both branches test for
        // Article.ARTICLE_TYPE_STANDARD_ARTICLE.
        if (!returnVaCodeRatherThanVaId) {
            return getMasterArticleSubSQLSelectClause(Article.ARTICLE_TYPE_STANDARD_ARTICLE, VENDOR_ARTICLE_ID,
            includeColumnAlias);
        }
        return getMasterArticleSubSQLSelectClause(Article.ARTICLE_TYPE_STANDARD_ARTICLE, VENDOR_ARTICLE_CODE,
        includeColumnAlias);
    }

    /**
     * get master product
     * @param articleTypeDomainId e.g. 1010
     * @param columnToReturn e.g. VENDOR_ARTICLE_ID or VENDOR_ARTICLE_CODE
     * @returns Select clause substring (ideally passed into SELECT clause without prepending a comma):
     *          returns "case when ma.article_type_domain_id = " + articleTypeDomainId + " then mva.vendor_article_id ..." up to mva1,2,3,4 etc
     *           OR
     *          returns "case when ma.article_type_domain_id = " + articleTypeDomainId + " then mva.vendor_article_code ..." up to mva1,2,3,4 etc
     */
    public static String getMasterArticleSubSQLSelectClause(int articleTypeDomainId,
            String columnToReturn, boolean includeColumnAlias) {

        // Nested CASEs return the column from the first of ma, ma1, ma2 and ma3 whose type
        // matches. If none matches, mva4's column is returned without any type test, which is null
        // when that level is absent. The optional alias master_va carries a space on each side.
        return "case when ma.article_type_domain_id = " + articleTypeDomainId + " then mva." + columnToReturn + " else "
        +"case when ma1.article_type_domain_id = " + articleTypeDomainId + " then mva1." + columnToReturn + " else "
        +"case when ma2.article_type_domain_id = " + articleTypeDomainId + " then mva2." + columnToReturn + " else "
        +"case when ma3.article_type_domain_id = " + articleTypeDomainId + " then mva3." + columnToReturn + " else "
        + "mva4." + columnToReturn + " end end end end" + (includeColumnAlias ? " master_va " : "");
    }

    public static String getFullPathSubSelect(String rootVendorArticleColumn, String vendorArticleColumn) {

        // Returns a parenthesised correlated subquery for use in a select list. It concatenates
        // short descriptions from va9 down to va2, each followed by ", " when present and not the
        // root, then appends va1 without a separator and without the root test. For item X under
        // Red, under Mugs, under root R, va3 is R and is skipped, giving "Mugs, Red". select first
        // 1 keeps one row when several paths reach the root, and no ORDER BY decides which.
        return  " (select first 1 case when va9."+VendorArticle.SHORT_DESCRIPTION+" is not null and va9."+VendorArticle.VENDOR_ARTICLE_ID+" <> " + rootVendorArticleColumn
        +" then va9."+VendorArticle.SHORT_DESCRIPTION+"||', ' else '' end|| "
        +"         case when va8."+VendorArticle.SHORT_DESCRIPTION+" is not null and va8."+VendorArticle.VENDOR_ARTICLE_ID+" <> " + rootVendorArticleColumn
        +" then va8."+VendorArticle.SHORT_DESCRIPTION+"||', ' else '' end|| "
        +"         case when va7."+VendorArticle.SHORT_DESCRIPTION+" is not null and va7."+VendorArticle.VENDOR_ARTICLE_ID+" <> " + rootVendorArticleColumn
        +" then va7."+VendorArticle.SHORT_DESCRIPTION+"||', ' else '' end|| "
        +"         case when va6."+VendorArticle.SHORT_DESCRIPTION+" is not null and va6."+VendorArticle.VENDOR_ARTICLE_ID+" <> " + rootVendorArticleColumn
        +" then va6."+VendorArticle.SHORT_DESCRIPTION+"||', ' else '' end|| "
        +"         case when va5."+VendorArticle.SHORT_DESCRIPTION+" is not null and va5."+VendorArticle.VENDOR_ARTICLE_ID+" <> " + rootVendorArticleColumn
        +" then va5."+VendorArticle.SHORT_DESCRIPTION+"||', ' else '' end|| "
        +"         case when va4."+VendorArticle.SHORT_DESCRIPTION+" is not null and va4."+VendorArticle.VENDOR_ARTICLE_ID+" <> " + rootVendorArticleColumn
        +" then va4."+VendorArticle.SHORT_DESCRIPTION+"||', ' else '' end|| "
        +"         case when va3."+VendorArticle.SHORT_DESCRIPTION+" is not null and va3."+VendorArticle.VENDOR_ARTICLE_ID+" <> " + rootVendorArticleColumn
        +" then va3."+VendorArticle.SHORT_DESCRIPTION+"||', ' else '' end|| "
        +"         case when va2."+VendorArticle.SHORT_DESCRIPTION+" is not null and va2."+VendorArticle.VENDOR_ARTICLE_ID+" <> " + rootVendorArticleColumn
        +" then va2."+VendorArticle.SHORT_DESCRIPTION+"||', ' else '' end|| "
        +"         case when va1."+VendorArticle.SHORT_DESCRIPTION+" is not null then va1."+VendorArticle.SHORT_DESCRIPTION+" else '' end "
        +"  from  vendor_article_clsfn vac1  "
        +"             LEFT OUTER JOIN vendor_article va1 ON va1.vendor_article_id = vac1.vendor_article_id1 "
        +"             LEFT OUTER JOIN article a1 ON a1.article_id = va1.article_id "
        +"             LEFT OUTER JOIN vendor_article_clsfn vac2 ON vac2.vendor_article_id2 = vac1.vendor_article_id1 "
        +"             LEFT OUTER JOIN vendor_article va2 ON va2.vendor_article_id = vac2.vendor_article_id1 "
        +"             LEFT OUTER JOIN article a2 ON a2.article_id = va2.article_id "
        +"             LEFT OUTER JOIN vendor_article_clsfn vac3 ON vac3.vendor_article_id2 = vac2.vendor_article_id1 "
        +"             LEFT OUTER JOIN vendor_article va3 ON va3.vendor_article_id = vac3.vendor_article_id1 "
        +"             LEFT OUTER JOIN article a3 ON a3.article_id = va3.article_id "
        +"             LEFT OUTER JOIN vendor_article_clsfn vac4 ON vac4.vendor_article_id2 = vac3.vendor_article_id1 "
        +"             LEFT OUTER JOIN vendor_article va4 ON va4.vendor_article_id = vac4.vendor_article_id1 "
        +"             LEFT OUTER JOIN article a4 ON a4.article_id = va4.article_id "
        +"             LEFT OUTER JOIN vendor_article_clsfn vac5 ON vac5.vendor_article_id2 = vac4.vendor_article_id1 "
        +"             LEFT OUTER JOIN vendor_article va5 ON va5.vendor_article_id = vac5.vendor_article_id1 "
        +"             LEFT OUTER JOIN article a5 ON a5.article_id = va5.article_id "
        +"              LEFT OUTER JOIN vendor_article_clsfn vac6 ON vac6.vendor_article_id2 = vac5.vendor_article_id1   "
        +"              LEFT OUTER JOIN vendor_article va6 ON va6.vendor_article_id = vac6.vendor_article_id1   "
        +"              LEFT OUTER JOIN article a6 ON a6.article_id = va6.article_id   "
        +"              LEFT OUTER JOIN vendor_article_clsfn vac7 ON vac7.vendor_article_id2 = vac6.vendor_article_id1   "
        +"              LEFT OUTER JOIN vendor_article va7 ON va7.vendor_article_id = vac7.vendor_article_id1   "
        +"              LEFT OUTER JOIN article a7 ON a7.article_id = va7.article_id   "
        +"              LEFT OUTER JOIN vendor_article_clsfn vac8 ON vac8.vendor_article_id2 = vac7.vendor_article_id1   "
        +"              LEFT OUTER JOIN vendor_article va8 ON va8.vendor_article_id = vac8.vendor_article_id1   "
        +"              LEFT OUTER JOIN article a8 ON a8.article_id = va8.article_id   "
        +"              LEFT OUTER JOIN vendor_article_clsfn vac9 ON vac9.vendor_article_id2 = vac8.vendor_article_id1   "
        +"              LEFT OUTER JOIN vendor_article va9 ON va9.vendor_article_id = vac9.vendor_article_id1   "
        +"              LEFT OUTER JOIN article a9 ON a9.article_id = va9.article_id   "
        +"              WHERE vac1.vendor_article_id2 = "+vendorArticleColumn+" and "
        +"                  ((case when vac1.vendor_article_id1 is null then 0 else vac1.vendor_article_id1 end = "+rootVendorArticleColumn+") "
        +"                OR (case when vac2.vendor_article_id1 is null then 0 else vac2.vendor_article_id1 end = "+rootVendorArticleColumn+") "
        +"                OR (case when vac3.vendor_article_id1 is null then 0 else vac3.vendor_article_id1 end = "+rootVendorArticleColumn+") "
        +"                OR (case when vac4.vendor_article_id1 is null then 0 else vac4.vendor_article_id1 end = "+rootVendorArticleColumn+") "
        +"                OR (case when vac5.vendor_article_id1 is null then 0 else vac5.vendor_article_id1 end = "+rootVendorArticleColumn+") "
        +"                OR (case when vac6.vendor_article_id1 is null then 0 else vac6.vendor_article_id1 end = "+rootVendorArticleColumn+") "
        +"                OR (case when vac7.vendor_article_id1 is null then 0 else vac7.vendor_article_id1 end = "+rootVendorArticleColumn+") "
        +"                OR (case when vac8.vendor_article_id1 is null then 0 else vac8.vendor_article_id1 end = "+rootVendorArticleColumn+") "
        +"                OR (case when vac9.vendor_article_id1 is null then 0 else vac9.vendor_article_id1 end = "+rootVendorArticleColumn+")) "
        +" ) ";
	}

    /**
     * Finds the vendor article classification ids best matching the search string
     * on barcode or article code, ordered by match quality.
     * @param conn
     * @param searchString
     * @param vendorBlackBoxRefInclusionList comma seperated list of vendor black box refs
     *
     * @param vendorBlackBoxRef   the vendor black box ref the products must come from;
     *                            only used when no vendorBlackBoxRefInclusionList is specified
     *                                  
     * @param searchBeyondMyKnownVendors
     * @return
     */
    public static ArrayList<Integer> getBestBlackBoxMatchVendorArticleId
    (Connection conn, String searchString, String vendorBlackBoxRefInclusionList,
            String vendorBlackBoxRef, boolean searchBeyondMyKnownVendors) {

        // Empty strings become null here, so the checks below treat "" and null alike.
        if (vendorBlackBoxRefInclusionList != null) {
            if (vendorBlackBoxRefInclusionList.equals("")) {
                vendorBlackBoxRefInclusionList = null;
            }
        }

        if (vendorBlackBoxRef != null) {
            if (vendorBlackBoxRef.equals("")) {
                vendorBlackBoxRef = null;
            }
        }

        // check if vendor ref / inclusion is specified
        boolean knownVendorSpecified = true;
        if (vendorBlackBoxRef == null && vendorBlackBoxRefInclusionList == null) {
            knownVendorSpecified = false;
        }


        // initial call
        ArrayList<Integer> vendorArticleClsfnIds =
                getBestBlackBoxMatchVendorArticleId(conn, searchString, vendorBlackBoxRefInclusionList, vendorBlackBoxRef);


        // if no results, then check against global list
        if (vendorArticleClsfnIds.size() == 0 && searchBeyondMyKnownVendors && knownVendorSpecified) {
            vendorArticleClsfnIds =
                    getBestBlackBoxMatchVendorArticleId(conn, searchString, null, null);
        }

        return vendorArticleClsfnIds;
    }

    /**
     * 
     * @param conn
     * @param searchString
     * @param vendorBlackBoxRefInclusionList comma seperated list of vendor black box refs
     * @param vendorBlackBoxRef                  
     * @return
     */
    private static ArrayList<Integer> getBestBlackBoxMatchVendorArticleId(Connection conn,
            String searchString, String vendorBlackBoxRefInclusionList,
            String vendorBlackBoxRef) {

        // Returns vendor_article_clsfn ids for rows whose barcode or code equals searchString,
        // ranked in this order: preferred-row barcode, own barcode, preferred-row code, own code.
        // The result always has at least one element; it is [0] when nothing matched or the query
        // failed.
        ArrayList<Integer> vendorArticleClsfnId = new ArrayList();

        Statement stmt = null;

        try {

            // A missing ref becomes "", and the check that follows also empties a ref containing a
            // comma, so either way the ref then counts as absent.
            if (vendorBlackBoxRef == null) {
                vendorBlackBoxRef = "";
            }

            // a vendor ref may NEVER be composed with a list
            if (vendorBlackBoxRef.contains(",")) {
                vendorBlackBoxRef = "";
            }

            // Default restriction: the preferred row's vendor must be the one vendor whose
            // blackbox_ref equals the escaped reference. The subquery is compared with =, so it
            // expects a single vendor per reference.
            String vendorClause =
                    " and pva." + VENDOR_ID + " = (select vendor_id from vendor v where v.blackbox_ref is not null and v.blackbox_ref = '" + escapeSqlLiteral(vendorBlackBoxRef) + "') ";


            // without a vendor ref, restrict the vendors to the inclusion list
            if (vendorBlackBoxRef == null || vendorBlackBoxRef.equals("")) {

                if (vendorBlackBoxRefInclusionList != null
                        && (!vendorBlackBoxRefInclusionList.equals(""))) {

                    String bbRefListForSql = "";
                    if (vendorBlackBoxRefInclusionList != null) {

                        // Each reference in the comma list is escaped and quoted separately, so
                        // A1,O'B becomes 'A1','O''B'; spaces around the commas are kept inside the
                        // quotes.
                        String[] bbRefArray = vendorBlackBoxRefInclusionList.split(",");
                        for (String bbRef : bbRefArray) {
                            if (!bbRefListForSql.equals("")) {
                                bbRefListForSql += ",";
                            }
                            bbRefListForSql += "'" + escapeSqlLiteral(bbRef) + "'";
                        }
                    }


                    // if the vendor ref was not in the list then add it
                    if (bbRefListForSql.indexOf(vendorBlackBoxRef) == -1) {
                        bbRefListForSql += ",'" + escapeSqlLiteral(vendorBlackBoxRef) + "'";
                    }

                    vendorClause = " and pva." + VENDOR_ID
                            + " in (select vendor_id from vendor"
                            + " v where v.blackbox_ref is not null"
                            + " and v.blackbox_ref in ("
                            + bbRefListForSql + ")) ";
                }
            }

            // With neither a reference nor a list, no vendor restriction is applied at all.
            if ((vendorBlackBoxRef == null || vendorBlackBoxRef.equals("")) && (vendorBlackBoxRefInclusionList == null || vendorBlackBoxRefInclusionList.equals(""))) {
                vendorClause = "";
            }

            System.out.println("vendorClause2: " + vendorClause);

            // The search text is embedded as a quoted literal with its quotes doubled. A null
            // searchString is embedded as the text null, since string concatenation writes null
            // that way.
            String searchValue = escapeSqlLiteral(searchString);

            // Each branch tags its rows with a rank from 1 to 4, and the union is ordered by that
            // rank. UNION removes only rows equal in both id and rank, so an id matched in two
            // ways appears once per rank. Every branch inner-joins the classification link and the
            // preferred row, so rows lacking either are never found.
            String sql = "";
            // match the barcodes first, then the article codes
            sql = " select vac.vendor_article_clsfn_id, 1 "
                    + " from " + TABLE_NAME + " va"
                    + " inner join vendor_article_clsfn vac"
                    + " on vac.vendor_article_id2 = va." + VENDOR_ARTICLE_ID
                    + " inner join " + TABLE_NAME + " pva"
                    + " on pva." + VENDOR_ARTICLE_ID + " = va." + PREFERRED_VENDOR_ARTICLE_ID
                    + "  where pva." + VendorArticle.BARCODE + " = '" + searchValue + "' " + vendorClause
                    + " union "
                    + " select vac.vendor_article_clsfn_id, 2 "
                    + " from " + TABLE_NAME + " va"
                    + " inner join vendor_article_clsfn vac"
                    + " on vac.vendor_article_id2 = va." + VENDOR_ARTICLE_ID
                    + " inner join " + TABLE_NAME + " pva"
                    + " on pva." + VENDOR_ARTICLE_ID + " = va." + PREFERRED_VENDOR_ARTICLE_ID
                    + "  where va." + VendorArticle.BARCODE + " = '" + searchValue + "' " + vendorClause
                    + " union "
                    + " select vac.vendor_article_clsfn_id, 3 "
                    + " from " + TABLE_NAME + " va"
                    + " inner join vendor_article_clsfn vac"
                    + " on vac.vendor_article_id2 = va." + VENDOR_ARTICLE_ID
                    + " inner join " + TABLE_NAME + " pva"
                    + " on pva." + VENDOR_ARTICLE_ID + " = va." + PREFERRED_VENDOR_ARTICLE_ID
                    + "  where pva." + VendorArticle.VENDOR_ARTICLE_CODE + " = '" + searchValue + "' " + vendorClause
                    + " union "
                    + " select vac.vendor_article_clsfn_id, 4 "
                    + " from " + TABLE_NAME + " va"
                    + " inner join vendor_article_clsfn vac"
                    + " on vac.vendor_article_id2 = va." + VENDOR_ARTICLE_ID
                    + " inner join " + TABLE_NAME + " pva"
                    + " on pva." + VENDOR_ARTICLE_ID + " = va." + PREFERRED_VENDOR_ARTICLE_ID
                    + "  where va." + VendorArticle.VENDOR_ARTICLE_CODE + " = '" + searchValue + "' " + vendorClause
                    + " order by 2 asc ";

            stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(sql);

            System.out.println("getBestBlackBoxMatchVendorArticleId.sql: " + sql);

            // Ids are added in rank order; within one rank, the order is whatever the database
            // returns.
            while (rs.next()) {
                vendorArticleClsfnId.add(rs.getInt(1));
            }

            System.out.println("getBestBlackBoxMatchVendorArticleId.vendorArticleClsfnId: " + vendorArticleClsfnId);

        } catch (Exception e) {
            ExceptionManager.writeToErrorLog(e);
            e.printStackTrace();
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException se) {
            }
        }



        // if no result then add zero
        if (vendorArticleClsfnId.size() == 0) {
            // An empty result becomes [0], so callers see a one-element list both when nothing
            // matched and when the query failed.
            vendorArticleClsfnId.add(0);
        }

        return vendorArticleClsfnId;
    }

    // doubles single quotes so that a value can be embedded in an SQL string literal
    private static String escapeSqlLiteral(String value) {
        // For example, O'Brien becomes O''Brien; null is returned unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    /*
     * Method to get all the channel name to channel id map
     */
    public HashMap<String, Integer> getChannelNameToChannelIdMap() {
        // Maps each child of vendor article 2, keyed by its description rather than its
        // short_description, to the channel id that ChannelClsfn derives from the child's vendor
        // article id. The id is turned into text and parsed back into an Integer. With duplicate
        // descriptions the last one wins, and with no manager the map is empty.
        HashMap<String, Integer> channelNameToChannelIdMap = new HashMap<String, Integer>();
        String sql = "select va.description, va.vendor_article_id " + "  from vendor_article_clsfn vac,        vendor_article va  where vac.vendor_article_id1 = 2   and vac.vendor_article_id2 = va.vendor_article_id";

        Statement stmt = null;
        ResultSet rs = null;
        try {
            if (getPersistenceManager() != null) {
                stmt = getPersistenceManager().getConnection().createStatement();
                rs = stmt.executeQuery(sql);

                while (rs.next()) {
                    String channel_id = ChannelClsfn.getChannelIdFromRootVendorArticleId(getPersistenceManager().getConnection(), rs.getInt(2)) + "";
                    channelNameToChannelIdMap.put(rs.getString(1), Integer.valueOf(channel_id));
                }
            }
        } catch (Exception e) {
            ExceptionManager.writeToErrorLog(e);
            e.printStackTrace();
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }
            } catch (SQLException sqlex) {
            }
        }
        return channelNameToChannelIdMap;
    }

    public HashMap<String, Integer> getChannelNameToRootVendorArticleIdMap() {
        // Same rows as getChannelNameToChannelIdMap, but maps each description to the child's own
        // vendor article id; a later duplicate description replaces the earlier entry.
        HashMap<String, Integer> channelNameVendorArticleIdMap = new HashMap<String, Integer>();
        String sql = "select va.description, va.vendor_article_id "
                + "  from vendor_article_clsfn vac,        vendor_article va  where vac.vendor_article_id1 = 2   and vac.vendor_article_id2 = va.vendor_article_id";

        Statement stmt = null;
        ResultSet rs = null;

        try {
            if (getPersistenceManager() != null) {
                stmt = getPersistenceManager().getConnection().createStatement();
                rs = stmt.executeQuery(sql);

                while (rs.next()) {
                    // keyed by channel name
                    String channelName = rs.getString(1);
                    int vendorArticleId = rs.getInt(2);



                    channelNameVendorArticleIdMap.put(channelName, vendorArticleId);
                }
            }
        } catch (Exception e) {
            ExceptionManager.writeToErrorLog(e);
            e.printStackTrace();
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }
            } catch (SQLException sqlex) {
            }
        }

        return channelNameVendorArticleIdMap;
    }

    public int getChannelType(String channelName) {
        // Resolves the name to a root id first; a root of 0, or no predicate matching, gives 0.
        // The MultiChannelFeedAdapter checks run in the order shown and the first to report true
        // decides the code, so a root matching several gets the earliest: 2, 3, 4, then 1.
        int rootVendorArticleId = getChannelRootVendorArticleId(channelName);

        if (rootVendorArticleId != 0) {
            if (MultiChannelFeedAdapter.isEbayShop(null, rootVendorArticleId, getPersistenceManager().getConnection())) {
                return 2;
            } else if (MultiChannelFeedAdapter.isPlayChannel(null, rootVendorArticleId, getPersistenceManager().getConnection())) {
                return 3;
            } else if (MultiChannelFeedAdapter.isMagentoChannel(null, rootVendorArticleId, getPersistenceManager().getConnection())) {
                return 4;
            } else if (MultiChannelFeedAdapter.isAmazonChannel(null, rootVendorArticleId, getPersistenceManager().getConnection())) {
                return 1;
            }
        }
        return 0; // other channel
    }

    public int getChannelRootVendorArticleId(String channelName) {
        // Scans every child of vendor article 2 in Java and compares short_description ignoring
        // case, whereas the two map methods key on description. The first match wins and 0 means
        // none; a logged SQL error also gives 0.
        int rootVendorArticleId = 0;
        Statement stmt = null;
        ResultSet rs = null;
        String sql = "select va." + SHORT_DESCRIPTION + ", va."
                + VENDOR_ARTICLE_ID
                + " from vendor_article_clsfn  vac,"
                + " vendor_article va  where vac.vendor_article_id1"
                + " = 2    and vac.vendor_article_id2"
                + " = va." + VENDOR_ARTICLE_ID;
        try {
            stmt = getPersistenceManager().getConnection().createStatement();
            rs = stmt.executeQuery(sql);

            while (rs.next()) {
                String shortName = rs.getString(1);
                if (shortName.equalsIgnoreCase(channelName)) {
                    rootVendorArticleId = rs.getInt(2);
                    break;
                }
            }
        } catch (SQLException sqlex) {
            ExceptionManager.writeToErrorLog(sqlex);
            sqlex.printStackTrace();
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }
            } catch (SQLException sqlex) {
            }

        }
        return rootVendorArticleId;
    }

    public static void getProductsVendorArticleIdsForFolder(PersistenceManager pm, Integer vendor_article_id, Vector<Integer[]> vendorArticleIdVec) {
        // Collects [vendor_article_id, vendor_article_clsfn_id] pairs for every product or option
        // below the folder, depth first: all matching children of one folder are added before any
        // sub-folder is visited. Any other article type is treated as a sub-folder and searched
        // recursively. A product already in the Vector is skipped, checked by a linear scan, so
        // the first classification link found for it is the one kept.
        Vector<Integer> cateVec = new Vector<Integer>();
        Statement stmt = null;
        ResultSet rs = null;
        String sql = "select va.vendor_article_id,\n" +
                "       a.article_type_domain_id,\n" +
                "       vac.vendor_article_clsfn_id\n" +
                "  from vendor_article_clsfn vac,\n" +
                "       vendor_article va,\n" +
                "       article a\n" +
                " where vac.vendor_article_id1=" + vendor_article_id + "\n" +
                "   and vac.vendor_article_id2=va." + VENDOR_ARTICLE_ID + "\n" +
                "   and va." + ARTICLE_ID + "= a.article_id";

        try {
            // This level's Statement stays open while its sub-folders are searched, so one
            // statement is open per depth level.
            stmt = pm.getConnection().createStatement();
            rs = stmt.executeQuery(sql);

            while (rs.next()) {
                if (rs.getInt(2) == Article.ARTICLE_TYPE_STANDARD_ARTICLE || rs.getInt(2) == Article.ARTICLE_TYPE_OPTIONS) {
                    // skip products that were already collected
                    boolean alreadyAdded = false;
                    for (Integer[] added : vendorArticleIdVec) {
                        if (added != null && added.length > 0 && Integer.valueOf(rs.getInt(1)).equals(added[0])) {
                            alreadyAdded = true;
                            break;
                        }
                    }
                    if (!alreadyAdded) {
                        Integer[] vendorArticleIdArray = new Integer[2];
                        vendorArticleIdArray[0] = rs.getInt(1);
                        vendorArticleIdArray[1] = rs.getInt(3);
                        vendorArticleIdVec.add(vendorArticleIdArray);
                    }
                } else {
                    cateVec.add(rs.getInt(1));
                }
            }
            if (cateVec.size() > 0) {
                for (Integer id : cateVec) {
                    getProductsVendorArticleIdsForFolder(pm, id, vendorArticleIdVec);
                }
            }
        } catch (Exception e) {
            // Errors are only printed; the Vector keeps whatever was added before the failure.
            e.printStackTrace();
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }
            } catch (SQLException sqlex) {
                sqlex.printStackTrace();
            }
        }
    }

    public String getBrandDescription(int vendorArticleId) {

        // Reads brand_domain_id from the preferred row and turns it into text through the Domain
        // object; a null column reads as 0 and is still looked up. Null is returned when there is
        // no preferred row or an SQL error is logged.
        String brandDescription = null;
        String sql = "";
        sql = "SELECT pva." + BRAND_DOMAIN_ID 
                + " FROM " + TABLE_NAME + " va"
                + " inner join "+TABLE_NAME+ " pva on pva."+VENDOR_ARTICLE_ID+" = va."+PREFERRED_VENDOR_ARTICLE_ID
                + " WHERE va." + VENDOR_ARTICLE_ID + " = " + vendorArticleId;

        //	 connection
        Statement stmt = null;
        try {

            Connection conn = getPersistenceManager().getConnection();
            stmt = conn.createStatement();
            // execute query
            ResultSet rs = stmt.executeQuery(sql);
            while (rs.next()) {

                int brandDomainId = rs.getInt(1);
                brandDescription = getPersistenceManager().getDomain().getDescription(brandDomainId);
                break;
            }
        } catch (SQLException se) {
            se.printStackTrace();
            ExceptionManager.writeToErrorLog(se);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
            }
        }

        return brandDescription;
    }

    /** Returns true if the supplied vendor article is a (real) option,
     * false if its anything else.
     * @param pm
     * @param vendorArticleId
     * @return
     */
    public static boolean isOption(PersistenceManager pm, int vendorArticleId) {
        return isOption(pm.getConnection(), vendorArticleId);
    }

    /** Returns true if the supplied vendor article is a (real) option,
     * false if its anything else.
     * @param conn
     * @param vendorArticleId
     * @return
     */
    public static boolean isOption(Connection conn, int vendorArticleId) {
        Statement stmt = null;
        ResultSet rs = null;
        // True only when a row exists whose article has type 1016; a missing row or a logged SQL
        // error gives false.
        boolean option = false;

        String sql = "select va." + VENDOR_ARTICLE_ID
                + " from " + TABLE_NAME + " va"
                + " inner join article a"
                + " on a.article_id = va." + ARTICLE_ID
                + " where va." + VENDOR_ARTICLE_ID + " = " + vendorArticleId
                + " and a.article_type_domain_id = " + 1016;

        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);

            if (rs.next()) {
                option = true;
            }
        } catch (SQLException se) {
            se.printStackTrace();
            ExceptionManager.writeToErrorLog(se);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }
            } catch (SQLException sqlex) {
            }
        }

        return option;
    }

    /** Returns true if the supplied vendor article is a category or group
     * or archived group,
     * false if its anything else.
     * @param conn
     * @param vendorArticleId
     * @return
     */
    public static boolean isCategory(Connection conn, int vendorArticleId) {
        Statement stmt = null;
        ResultSet rs = null;
        // True when the article type is 1013 or 1014; any other type, a missing row or a logged
        // SQL error gives false.
        boolean cat = false;

        String sql = "select va." + VENDOR_ARTICLE_ID
                + " from " + TABLE_NAME + " va"
                + " inner join article a"
                + " on a.article_id = va." + ARTICLE_ID
                + " where va." + VENDOR_ARTICLE_ID + " = " + vendorArticleId
                + " and a.article_type_domain_id in (" + 1013
                + "," + 1014 + ")";

        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);

            if (rs.next()) {
                cat = true;
            }
        } catch (SQLException se) {
            se.printStackTrace();
            ExceptionManager.writeToErrorLog(se);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }
            } catch (SQLException sqlex) {
            }
        }

        return cat;
    }

    public static float getPriceAdj(Connection conn, int vendorArticleId) {

        // Returns this row's price_adj; 0 covers a missing row, a null value and a logged error.
        float priceAdj = 0;

        Statement stmt = null;
        try {

            stmt = conn.createStatement();
            String sql = "select price_adj from vendor_article va where va.vendor_article_id = " + vendorArticleId;

            ResultSet rs = stmt.executeQuery(sql);
            if(rs.next()){
                priceAdj = rs.getFloat(1);
                
            }
        } catch(Exception e){
            ExceptionManager.writeToErrorLog(e);
        } finally {

            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException se) {
           }
        }



        return priceAdj;
    }    

    /**
     * Get All Additional images for the given vendor article id with using limit clause.
     * @param vendorArticleId 
     * @return
     * @throws SQLException 
     */
    public static Vector getLimitAdditionalImages(int vendorArticleId,Connection conn) throws SQLException {
        
        // Works in two steps on one Statement. The first query groups the type 1018 grandchildren
        // by their middle-level parent and, ordering by count ascending with limit 1, picks the
        // middle node with the fewest of them. The second lists every type 1018 grandchild under
        // that node. An empty Vector means no such node exists.
        Vector addtionalImages = new Vector();
        String sql = "";
        Statement stmt = null;

        sql = "select vac2.vendor_article_id1 "
                + "from article a "
                + "left outer join blob_storage bs on bs.blob_storage_id = a.picture_blob_storage_id, vendor_article va, vendor_article_clsfn vac1, vendor_article_clsfn vac2 "
                + "where a.article_id = va.article_id ";
        sql += " and vac1.vendor_article_id1 = "+vendorArticleId;
        sql += " and vac1.vendor_article_id2 = vac2.vendor_article_id1 " +
                "and vac2.vendor_article_id2 = va.vendor_article_id ";
        sql += " and a.article_type_domain_id = 1018 group by 1 order by count(va."+VendorArticle.VENDOR_ARTICLE_ID+") limit 1";
       
        try {
            stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            if (rs.next()) {
                sql = "  select a.picture_blob_storage_id, va.vendor_article_id, va.short_description, bs.created_on ";
                sql += " from article a left outer join blob_storage bs on bs.blob_storage_id = a.picture_blob_storage_id, vendor_article va, vendor_article_clsfn vac1, vendor_article_clsfn vac2 ";
                sql += " where a.article_id = va.article_id ";
                sql += " and vac1.vendor_article_id1 = "+vendorArticleId;
                sql += " and vac1.vendor_article_id2 = vac2.vendor_article_id1 ";
                // rs.getInt(1) is read while this string is being built, before executeQuery on
                // the same Statement closes rs.
                sql += " and vac2.vendor_article_id1 = "+rs.getInt(1);
                sql += " and vac2.vendor_article_id2 = va.vendor_article_id ";
                sql += " and a.article_type_domain_id = 1018 ";


                ResultSet rs2 = stmt.executeQuery(sql);
                while (rs2.next()) {

                    // Each image gets the same four keys as getAdditionalImages, with created_on
                    // set to 0 when there is no blob row.
                    Hashtable imageDetail = new Hashtable();

                    imageDetail.put("blob_storage_id", rs2.getInt("picture_blob_storage_id"));
                    imageDetail.put("vendor_article_id", rs2.getInt("vendor_article_id"));
                    imageDetail.put("short_description", rs2.getString("short_description"));

                    Timestamp ts = rs2.getTimestamp("created_on");
                    Long blobStorageCreatedOn = new Long(0);
                    if (ts != null) {
                        blobStorageCreatedOn = new Long(ts.getTime());
                    }
                    imageDetail.put("created_on", blobStorageCreatedOn);
                    addtionalImages.add(imageDetail);
                }
            }
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
        return addtionalImages;
    }
            

   
    /**
     *  return vat code description
     * @param vendorArticleId
     * @return
     */
    public String getVatCodeDescription(int vendorArticleId) {
        // The left join keeps the vendor article when no domain row matches, returning a null
        // description. Null is also returned for a missing vendor article and after a printed SQL
        // error.
        String vatCodeDescription;
        String sql = "select dd.domain_description"
                + " from " + TABLE_NAME
                + " va left join domain_data"
                + " dd on dd.domain_id"
                + " = va." + VAT_CODE_DOMAIN_ID
                + " where " + VENDOR_ARTICLE_ID + " = " + vendorArticleId;

        Statement stmt = null;
        try {
            stmt = getPersistenceManager().getConnection().createStatement();
            ResultSet rs = stmt.executeQuery(sql);

            if (rs.next()) {
                vatCodeDescription = rs.getString(1);
                return vatCodeDescription;
            }

        } catch (SQLException se) {
            se.printStackTrace();
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException se) {
            }
        }
        return null;
    }

    /**
     * This applies to options with code suffixes only, i.e. master product code 'CODE' and
     * option suffix 'ABC' give the new option product code 'CODEABC'.
     * @param masterVendorArticleId Main Product represented by the Default Option
     * @param vendorArticleId Vendor Article of the new option product
     * @param optionId
     * @return Pair with the new vendor article code and the SQL statement, or null if the option has no suffix
     * @throws SQLException 
     */
    public static Pair getSqlToapplyOptionArticleCode(Connection conn, int masterVendorArticleId,
            int vendorArticleId, int optionId) 
            throws SQLException {

        // Builds, but does not run, the UPDATE that gives an option the master's code plus the
        // option's suffix; the caller must execute the returned SQL. The Pair holds the new code
        // and that statement, and null means the option has no suffix or a blank one. SQL errors
        // propagate, and the connection is left open.
        String sqlToReturn = null;
        String articleCode = null;
        String codeSuffix = null;
        Statement stmt = null;
        
        try {

            // 1. get suffix for this option, and if no suffix then return null
            String sql = "select article_code_suffix FROM option_data WHERE option_id = "+optionId;
            
            stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            if(rs.next()){
                // Only the first option_data row is read.
                codeSuffix = rs.getString(1);
            }
            rs.close();

            // only process those with a "suffix"
            if(codeSuffix == null){
                return null;
            } else {
                // Blankness is tested after trimming, but the suffix is appended untrimmed, so "
                // ABC" keeps its leading space.
                if(codeSuffix.trim().equals("")){
                    return null;
                }
            }

            // 2. get code for master product and apply suffix
            sql = "select vendor_article_code FROM " + VendorArticle.TABLE_NAME + " WHERE "
                    + VendorArticle.VENDOR_ARTICLE_ID + " = " + masterVendorArticleId;

            
            rs = stmt.executeQuery(sql);
            if (rs.next()) {

                articleCode = rs.getString(1);
            }
            rs.close();
      
            // so now we have for example the "KODE-MASTER" and now we apply the suffix of
            // for example "ABCD". So the for example option is "KODE-MASTERABCD"
            articleCode = articleCode+codeSuffix;
            
            // update the vendor article with the new code
            sqlToReturn = "update vendor_article set vendor_article_code = '"+escapeSqlLiteral(articleCode)+"' where vendor_article_id = "+vendorArticleId;            


        } finally {
            if (stmt != null) {
                stmt.close();
            }
            // DONT close connection as passed in from the object creating this method
        }

        if(sqlToReturn == null){
            return null;
        }else{
            return new Pair(articleCode, sqlToReturn);
        }
    }

    public static boolean updateCompoundArticlePurchasePrice(PersistenceManager pm, int compoundArticleOwnerOrMemberVaId) {

        // Recomputes purchase prices of compound articles. A member that is not itself an owner
        // updates every owner it belongs to; an owner updates only itself. For each owner, the
        // member purchase prices times quantities are summed and written as the price of the
        // owner's preferred row. Returns true once every owner is written, and false when there is
        // no owner or as soon as an owner has no members, with earlier owners already written.
        Statement stmt = null;

        // get the owner(s)
        boolean isCompoundArticleMember = false;
        boolean isCompoundArticleOwner = false;
        ArrayList<Integer> compoundOwners = new ArrayList();

        try {
            
            Pair pair = ListClassClsfn.getCompoundArticleIsMemberAndIsOwner
                    (pm.getConnection(), compoundArticleOwnerOrMemberVaId);

            if (pair != null) {

                // Pair element 0 says whether the id is a member and element 1 whether it is an
                // owner; a null pair leaves both false, so nothing is updated.
                isCompoundArticleMember = (Boolean) pair.get(0);
                isCompoundArticleOwner =  (Boolean) pair.get(1);
            }

            if(isCompoundArticleMember && !isCompoundArticleOwner){
                
                ArrayList<Pair> compoundArticleOwners = ListClassClsfn.getCompoundArticleOwners(pm.getConnection(),
                compoundArticleOwnerOrMemberVaId);

                for(int j=0; j<compoundArticleOwners.size();j++){

                    // Element 0 of each owner Pair is taken as the owner's vendor article id.
                    int ownerVaId = (Integer) compoundArticleOwners.get(j).get(0);
                    compoundOwners.add(ownerVaId);
                }
            }else if(isCompoundArticleOwner){
                
                // add the VA
                compoundOwners.add(compoundArticleOwnerOrMemberVaId);
            }
            // only if there are owners
            if (compoundOwners != null) {
                if (compoundOwners.size() != 0) {
                    
                    // work out the purchase price of the compound article
                    for (int i = 0; i < compoundOwners.size(); i++) {
                        
                        // Members map an article id to that member's quantity within this owner.
                        Hashtable<Integer, Float> compoundMembers =
                                ListClassClsfn.getCompoundArticleMembers(pm.getConnection(), pm.getVendorArticle().
                                getArticleId(compoundOwners.get(i)));


                        if (compoundMembers != null) {
                            if (compoundMembers.size() != 0) {

                                // work out the new purchase price and update it
                                float compoundPurchasePrice = 0;

                                Iterator iterator = compoundMembers.keySet().iterator();
                                while (iterator.hasNext()) {

                                    int articleId = (Integer) iterator.next();
                                    Float qty = compoundMembers.get(articleId);

                                    int vaId = Article.getVendorArticleId(pm.getConnection(), articleId);

                                    // Member prices come from getPurchasePrice, so a member
                                    // without a preferred row contributes 0.00.
                                    Pair priceAndVat = getPurchasePrice(pm.getConnection(), vaId);
                                    BigDecimal purchasePrice = (BigDecimal) priceAndVat.get(0);

                                    System.out.println("vaId: " + vaId + "   qty: " + qty + "   purchasePrice: " + purchasePrice);

                                    // Each member line goes through
                                    // NumberHelper.roundMonetaryValue before it is added; lines of
                                    // 1.25 times 2 and 0.50 times 3 add up to 4.00.
                                    float newPurchasePrice = NumberHelper.roundMonetaryValue
                                            (purchasePrice.floatValue() * qty.floatValue());

                                    compoundPurchasePrice += newPurchasePrice;

                                }

                                // update the compound purchase price
                                int pvaId = getPreferredVendorArticleId(pm.getConnection(), compoundOwners.get(i));
                                // The sum is written to the owner's preferred row, not to the
                                // owner itself, as a 2-decimal half-even BigDecimal spliced into
                                // the SQL text.
                                String sql = "update " + VendorArticle.TABLE_NAME + " set " +
                                PRICE + " = "+new BigDecimal(compoundPurchasePrice).setScale(2, BigDecimal.ROUND_HALF_EVEN)+
                                        " where " + VendorArticle.VENDOR_ARTICLE_ID + " = " + pvaId;

                                // One Statement is created on first use and reused for every
                                // owner's update; the finally block closes it.
                                if (stmt == null) {
                                    stmt = pm.getConnection().createStatement();
                                }
                                stmt.executeUpdate(sql);

                            }else{
                                return false;
                            }
                        }else{
                            return false;
                        }
                    }
                    return true;
                }
            }
            return false;
            
        } catch (Exception eer) {
            // Any exception is printed and logged and the method returns false, possibly after
            // some owners were already updated.
            eer.printStackTrace();
            ExceptionManager.writeToErrorLog(eer);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
            }
        }

        return false;
    }

    /**
     *
     * @param conn
     * @param codeColumnName
     * @param code
     * @return
     */
    public static int getVendorArticleIdForPVAcode(Connection conn, String codeColumnName, String code) {

        // codeColumnName is spliced into the SQL as an identifier and must be a real
        // vendor_article column such as VENDOR_ARTICLE_CODE or BARCODE; only the code value is
        // bound. Returns the first row whose preferred row matches, or 0 when none does or an SQL
        // error is printed.
        String sql = "select va."+VENDOR_ARTICLE_ID
                + " from " + TABLE_NAME
                + " va inner join " +TABLE_NAME
                + " pva on va."+PREFERRED_VENDOR_ARTICLE_ID+" = pva."+VENDOR_ARTICLE_ID
                + " where pva." + codeColumnName + " = ?";

        PreparedStatement stmt = null;
        try {
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, code);
            ResultSet rs = stmt.executeQuery();

            if (rs.next()) {
                return rs.getInt(1);
            }

        } catch (SQLException se) {
            se.printStackTrace();
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException se) {
            }
        }
        return 0;
    }

    /**
     * Function to return Vector of Hashtables
     * @param sqlWhere
     * @param columnList
     * @param conn
     * @return
     */
    public static Vector getRowsForSqlWhere(Connection conn, String sqlWhere, Vector columnList) {

        Vector dataLines = new Vector();

        // sqlWhere is appended after a trailing space, so it must begin with WHERE (or another
        // trailing clause) or be empty. columnList labels result columns by position, name i for
        // column i of select *, so it must follow the table's physical column order.
        String sql = "select * from vendor_article ";

        sql += sqlWhere;
       
        Statement stmt = null;
        
        try {
            
            stmt = conn.createStatement();

            ResultSet rs = stmt.executeQuery(sql);

            while (rs.next()) {

                Hashtable rowData = new Hashtable();

                for (int i = 0; i < columnList.size(); i++) {

                    Object objectData = null;
                    // A failed getObject, for example when columnList is longer than the result
                    // has columns, is ignored and that column is left out.
                    try {
                        objectData = rs.getObject(i + 1);
                    } catch (Exception ee) {
                    }

                    // Null values are skipped because Hashtable rejects them, so an absent key
                    // means a null or unreadable column; a row can end up as an empty Hashtable.
                    if (objectData != null) {

                        rowData.put(columnList.get(i), objectData);
                    }
                }
                
                dataLines.add(rowData);
            }            
            

        } catch (SQLException se) {
            se.printStackTrace();
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException se) {
            }
        }

        return dataLines;
    }

    /**
     * Method just to update description and short description of the given vendor article.
     * @param vaId
     * @param shortDescription
     * @param isOurSupplierDescription
     * @param isFromImportService
     * @throws java.sql.SQLException
     */
    public void updateProductDescription(int vaId, String shortDescription,boolean isOurSupplierDescription,
            boolean isFromImportService) throws SQLException {
      
        String newFullDescription = "";

        Statement stmt = null;

        if (!isOurSupplierDescription) {

            try {

                stmt = persistenceManager.getConnection().createStatement();

                // The stored description is split on commas, every part except the last is kept,
                // trimmed and rejoined with ", ", and then the new short description is appended.
                // "Kitchen, Mugs,Blue mug" with "Red mug" becomes "Kitchen, Mugs, Red mug". A null
                // or empty stored description gives just "Red mug".
                String sql = "SELECT va." + DESCRIPTION + " FROM " + TABLE_NAME + " va WHERE va." + VENDOR_ARTICLE_ID
                + " = " + vaId;
                ResultSet rs = stmt.executeQuery(sql);
                // If several rows came back, the last would be used; no row leaves the description
                // empty.
                while (rs.next()) {
                    String dbDescription = rs.getString(1);
                    newFullDescription = dbDescription == null ? "" : dbDescription;
                }


                // replace the last comma separated part of the description by the new short description
                String[] descriptionParts = newFullDescription.split(",");


                newFullDescription = "";

                for (int i = 0; i < descriptionParts.length - 1; i++) {
                    newFullDescription += descriptionParts[i].trim();
                    newFullDescription += ", ";
                }
                // shortDescription is trimmed here and must not be null.
                newFullDescription += shortDescription.trim();

            } finally {
                if (stmt != null) {
                    try {
                        stmt.close();
                    } catch (Exception e) {
                    }
                }
            }

        }
        
        // Supplier text goes to the preferred row found for vaId, other text to vaId itself. Both
        // writes pass isMasterProduct true, so the target's short description is replaced whole.
        if(isOurSupplierDescription){

            // update the supplier product definition, but first lookup the preferred or supplier VA                           
            int pvaId = getPreferredVendorArticleId(persistenceManager.getConnection(), vaId);
            updateProductDetail(pvaId,shortDescription,newFullDescription,true,isFromImportService);

        }else{

            updateProductDetail(vaId,shortDescription,newFullDescription,true,isFromImportService);
        }

        // If this product has options, then alter the option descriptions as well,
        // recursing into the children of any option
        if (VendorArticleClsfn.hasOptions(persistenceManager.getConnection(), vaId)) {
            updateProductDetailForOptions(vaId, shortDescription, newFullDescription,
                    isOurSupplierDescription,isFromImportService);
        }
    }

    private void updateProductDetail(int vaId, String shortDescription,
            String description,boolean isMasterProduct,boolean isFromImportService) throws SQLException {

        // Writes description and short description of one row; for option rows the new short
        // description keeps the option parts of the stored one.
        Statement stmt = null;

        try {
            stmt = persistenceManager.getConnection().createStatement();

            String newShortDescription = shortDescription;

            // for options keep the option parts after the ": " separators
            if (!isMasterProduct) {

                // For options, the stored short description is split on ": " and every part after
                // the first is kept: stored "Blue mug: Large: Red" with new "Red mug" becomes "Red
                // mug: Large: Red". A stored value with no separator, or no row at all, leaves
                // "Red mug: ", which the trim at update time turns into "Red mug:".
                String sql = "SELECT va." + SHORT_DESCRIPTION + " FROM " + TABLE_NAME + " va"
                        + " WHERE va." + VENDOR_ARTICLE_ID + " = "
                        + vaId;
                String storedShortDescription = "";
                ResultSet rs = stmt.executeQuery(sql);
                while (rs.next()) {
                    storedShortDescription = rs.getString(1);
                }

                String[] shortDescriptionSplits = storedShortDescription.split(": ");
                newShortDescription += ": ";
                for (int i = 1; i < shortDescriptionSplits.length; i++) {
                    newShortDescription += shortDescriptionSplits[i].trim();
                    if (i < shortDescriptionSplits.length - 1) {
                        newShortDescription += ": ";
                    }
                }
            }

            // The update binds both texts and the id as parameters, so quotes in descriptions need
            // no escaping, unlike the string-built queries elsewhere in this class.
            PreparedStatement updateStmt = persistenceManager.getConnection().prepareStatement("update " + TABLE_NAME
                    + " set " + DESCRIPTION
                    + "=?, " + SHORT_DESCRIPTION
                    + "=? "
                    + "where " + VENDOR_ARTICLE_ID + " = ?");
            try {
                updateStmt.setString(1, description);
                updateStmt.setString(2, newShortDescription.trim());
                updateStmt.setInt(3, vaId);
                updateStmt.executeUpdate();
            } finally {
                updateStmt.close();
            }

            if(isFromImportService){
                // Updates from the import service add a transaction log entry for this table and
                // row, with the fixed argument 2.
                addTransactionLogEntry(VendorArticle.TABLE_NAME,vaId,2);
            }

        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                }
            }
        }

    }

    private void updateProductDetailForOptions(int parentVaId, String shortDescription,
            String fullDescrption,boolean isOurSupplierDescription,boolean isFromImportService)
            throws SQLException
    {

        // go through each of the option ids
        for(Integer vaId : VendorArticleClsfn.getOptionVendorArticleIds
                (persistenceManager.getConnection(),parentVaId, null)) {


            // Each option is updated with isMasterProduct false, then its own options are visited
            // recursively using the option's id, even when the update went to the preferred row.
            // Recursion depth follows how deeply options are nested, and each visit queries the
            // option list again.
            if(isOurSupplierDescription){

                // get the preferred vendor article id for this vendor article pair
                int pvaId = getPreferredVendorArticleId(persistenceManager.getConnection(), vaId);

                updateProductDetail(pvaId,shortDescription,fullDescrption,false,isFromImportService);
                // recurse with nested children
                updateProductDetailForOptions(vaId,shortDescription,fullDescrption,isOurSupplierDescription,isFromImportService);

            }else{
                updateProductDetail(vaId,shortDescription,fullDescrption,false,isFromImportService);

                // recurse with nested children
                updateProductDetailForOptions(vaId,shortDescription,fullDescrption,isOurSupplierDescription,isFromImportService);
            }
        }
    }
    /*
     * Replaces the additional image URLs of the VA specified by the given URLs,
     * keeping the images whose URL is still in the list.
     */
    public static void addAdditionalURLMedia
            (PersistenceManager pm, int vaId, ArrayList<String> urls,boolean isFromImportService)
             throws SQLException, IOException {

        // Makes the media set under vaId hold exactly the given URLs: existing images whose URL is
        // still wanted are kept, the others are deleted, and the remaining URLs become new images.
        // The set is the child of vaId whose article has type 1017 and sub type 1150, and it is
        // created here if absent. The caller's urls list is modified: URLs that already existed
        // are removed from it.
        int size = 150;

        ResultSet rs = null;
        try {

            // get the additional images set for this vaId, and if this does
            // not exist, then create it
            String sql = "select vac.vendor_article_id2"
                    + " from vendor_article_clsfn vac"
                    + " inner join " + TABLE_NAME + " va"
                    + " on va." + VENDOR_ARTICLE_ID + " = vac.vendor_article_id2"
                    + " inner join article a"
                    + " on a.article_id = va." + ARTICLE_ID
                    + " where  vac.vendor_article_id1 = ?"
                    + " and a.article_type_domain_id = 1017"
                    + " and a.ARTICLE_SUB_TYPE_DOMAIN_ID=1150";

            // Statements come from the PreparedStatmentManager and are not closed here; only the
            // last ResultSet is closed, in the finally block.
            PreparedStatement ps = pm.getPreparedStatmentManager().getPreparedStatement(sql);
            ps.setInt(1, vaId);

            int additionalImageSetVaId = 0;

            rs = ps.executeQuery();
            // Only the first matching set is used if several exist.
            if (rs.next()) {
                additionalImageSetVaId = rs.getInt(1);
            }

            // if there has never been an existing set
            if (additionalImageSetVaId == 0) {

                Hashtable data = new Hashtable();

                // Creation order is article, then vendor article, then the classification link,
                // because each step needs the id returned by the one before.
                data.put("article_type_domain_id", Article.ARTICLE_TYPE_IMAGE_SET);
                // mark as a special "set" type product for Media
                data.put("article_sub_type_domain_id", 1150);
                data.put("picture_blob_storage_id", 0);
                data.put("full_text_blob_storage_id", 0);

                int articleId =
                        pm.getArticle().add(data, isFromImportService, isFromImportService);
                data.clear();

                // now create the additional images set product
                data.put(VendorArticle.ARTICLE_ID, articleId);
                data.put(VendorArticle.VENDOR_ID, Vendor.DEFAULT_VENDOR_ID);
                // Text values are passed with their single quotes already in place, while numbers
                // are passed bare.
                data.put(VendorArticle.SHORT_DESCRIPTION, "'" + "Additional Images" + "'");
                data.put(VendorArticle.REPLENISH, 1);
                additionalImageSetVaId =
                        pm.getVendorArticle().add(data, isFromImportService, isFromImportService);
                data.clear();

                // and finally create the VA relationship
                data.put("vendor_article_id1", vaId);
                data.put("vendor_article_id2", additionalImageSetVaId);
                pm.getVendorArticleClsfn().add(data, isFromImportService, isFromImportService);


            }

            // now delete the additional images of this set whose urls are no longer wanted,
            // the urls that already exist are removed from the list so they are not added again
            sql = " select bs.blob_storage_id, bs.blob_item, a.article_id, va.vendor_article_id,  vac.vendor_article_clsfn_id"
                    + " from vendor_article_clsfn vac"
                    + " inner join " + TABLE_NAME + " va"
                    + " on va." + VENDOR_ARTICLE_ID + " = vac.vendor_article_id2"
                    + " inner join article a"
                    + " on a.article_id = va." + ARTICLE_ID
                    + " inner join blob_storage bs"
                    + " on bs.blob_storage_id = a.picture_blob_storage_id"
                    + " where  vac.vendor_article_id1 = ? ";

            // The inner join to blob_storage means image rows without a blob row are not seen
            // here, so they are neither kept nor deleted.
            ps = pm.getPreparedStatmentManager().getPreparedStatement(sql);
            ps.setInt(1, additionalImageSetVaId);

            rs = ps.executeQuery();
            while (rs.next()) {

                String existingUrl = rs.getString(2);

                // so if in the new set something exists from the old set we dont delete it
                if(urls.contains(existingUrl)){
                    // urls.remove drops one occurrence per existing image. A URL listed twice but
                    // stored once still yields one new image, and a URL stored twice but listed
                    // once keeps the first stored image and deletes the second.
                    urls.remove(existingUrl);
                }else{

                    // delete this asset.
                    pm.getBlobStorage().delete(rs.getInt(1));

                    // remove this article
                    pm.getArticle().delete(rs.getInt(3));

                    // remove this VA
                    pm.getVendorArticle().delete(rs.getInt(4));

                    // remove the VAC
                    pm.getVendorArticleClsfn().delete(rs.getInt(5));

                }
            }



            // now add in the additional image for this VA
            for (String url : urls) {
                
                // Imports pass a size of 0 instead of 150 to saveImageToFirebird; the value is
                // used only as that argument.
                if (isFromImportService) {
                    size = 0;
                }
                // Each new URL is stored as a blob first, and its id becomes the picture of the
                // new image article.
                int pictureBlobStorageId = pm.getBlobStorage().saveImageToFirebird(0, url, size);

                Hashtable data = new Hashtable();

                data.put("article_type_domain_id", Article.ARTICLE_TYPE_IMAGE);
                data.put("article_sub_type_domain_id", 1150);
                data.put("picture_blob_storage_id", pictureBlobStorageId);
                data.put("full_text_blob_storage_id", 0);

                int articleId =
                        pm.getArticle().add(data, isFromImportService, isFromImportService);
                data.clear();

                // now create the image product
                data.put(VendorArticle.ARTICLE_ID, articleId);
                data.put(VendorArticle.VENDOR_ID, Vendor.DEFAULT_VENDOR_ID);
                data.put(VendorArticle.DESCRIPTION, "''");
                data.put(VendorArticle.SHORT_DESCRIPTION, "'" + "Image" + "'");
                data.put(VendorArticle.REPLENISH, 1);
                int imageVaId =
                        pm.getVendorArticle().add(data, isFromImportService, isFromImportService);
                data.clear();

                // and finally now create the VA relationship
                data.put("vendor_article_id1", additionalImageSetVaId);
                // Images hang under the set, not under vaId, which gives the two-level shape that
                // getAdditionalImages reads.
                data.put("vendor_article_id2", imageVaId);
                pm.getVendorArticleClsfn().add(data, isFromImportService, isFromImportService);
                
            }
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
