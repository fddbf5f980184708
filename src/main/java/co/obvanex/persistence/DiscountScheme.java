/*
 * Maps the discount_scheme table and works out which discount schemes apply to an article, a
 * transaction total, a promotion code, a receipt date or a web site. The constructor registers the
 * table, id generator, columns, labels and primary key with the AbstractPersistenceObject base.
 * The queries then use that base's querySet, getRows, getAlias and persistenceManager. Article
 * lookups climb the classification hierarchy: getParents returns the classification link ids above
 * an article, and callers add one vendor_article_clsfn_id criterion per level to a shared
 * Criteria, run the query, then remove the criterion before the next level. Other lookups read the
 * sp_vendor_article_in_discount procedure or hand-built SQL and return DataTables or Pairs, and
 * activation rules compare a scheme's activation type and amount with the caller's article
 * quantity or total spend.
 */
package co.obvanex.persistence;

import co.obvanex.model.datanavigation.Criteria;
import co.obvanex.model.datanavigation.CriteriaElementDatetime;
import co.obvanex.model.datanavigation.CriteriaElementNumber;
import co.obvanex.model.datanavigation.QuerySet;
import co.obvanex.model.dndtree.DnDTreeNode;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.Triplet;
import co.obvanex.model.utils.data.DataRow;
import co.obvanex.model.utils.data.DataTable;
import co.obvanex.persistence.utils.PersistenceCalendar;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Rows read through the inherited query helpers come back as Hashtables keyed "alias.column", for
 * example getAlias() + ".description". Every method here that reads a row builds its keys that
 * way.
 */
public class DiscountScheme extends AbstractPersistenceObject
{
    /**
     * Column-name constants, used both as SQL identifiers and as the column part of the
     * "alias.column" keys of result rows.
     */
    public static final String TABLE_NAME = "discount_scheme";
    public static final String ID_GENERATOR_NAME = "gen_discount_scheme_id";
    public static final String DISCOUNT_SCHEME_ID = "discount_scheme_id";
    public static final String DESCRIPTION = "description";
    public static final String OFFER_START = "offer_start";
    public static final String OFFER_END = "offer_end";
    public static final String SCHEME_TYPE_DOMAIN_ID = "scheme_type_domain_id";
    public static final String ROOT_VENDOR_ARTICLE_ID = "root_vendor_article_id";
    public static final String OFFER_TYPE_DOMAIN_ID = "offer_type_domain_id";
    public static final String OFFER_VENDOR_ARTICLE_ID = "offer_vendor_article_id";
    public static final String DISCOUNT_PERCENTAGE = "discount_percentage";
    public static final String DISCOUNT_AMOUNT = "discount_amount";
    public static final String VOUCHER_VALID_PERIOD_MONTHS = "voucher_valid_period_months";
    public static final String ACTIVATION_TYPE_DOMAIN_ID = "activation_type_domain_id";
    public static final String ACTIVATION_AMOUNT = "activation_amount";
    public static final String SCHEME_VISIBILITY_DOMAIN_ID = "scheme_visibility_domain_id";
    /**
     * Promotion code column. The code lookups upper-case the supplied code before matching, while
     * isPromoTextExists compares it as given.
     */
    public static final String CODE = "code";
    /**
     * Receipt advert text and its display window; getFirstApplicablePromoText selects schemes by
     * this window rather than by the offer window.
     */
    public static final String RECEIPT_ADVERT_TEXT = "receipt_advert_text";
    public static final String RECEIPT_ADVERT_START = "receipt_advert_start";
    public static final String RECEIPT_ADVERT_END = "receipt_advert_end";
    
	public static final int DOMAIN_TYPE_DISCOUNT_SCHEME_SCHEME_TYPE = 9;
	public static final int DOMAIN_TYPE_DISCOUNT_SCHEME_OFFER_TYPE = 5; 
	public static final int DOMAIN_TYPE_ACTIVATION_TYPE = 10;
	public static final int DOMAIN_TYPE_SCHEME_VISIBILITY = 11;
	
	/**
	 * Values stored in scheme_type_domain_id; isDiscountV2SchemesExist builds a different query
	 * for each of these three.
	 */
	public static final int SCHEME_TYPE_ARTICLE_BASED_SCHEME = 1080;
	public static final int SCHEME_TYPE_TRANSACTION_BASED_SCHEME = 1081;
	public static final int SCHEME_TYPE_RANGE_BASED_SCHEME = 1082;
	
	/**
	 * Values stored in offer_type_domain_id; getTransactionDiscountDetails restricts its query to
	 * the percentage offer type.
	 */
	public static final int OFFER_TYPE_DISCOUNT_PERCENTAGE = 1040;
	public static final int OFFER_TYPE_MONEY_OFF_NEXT_PURCHASE = 1041;
	public static final int OFFER_TYPE_GET_N_FREE = 1042;
	public static final int OFFER_TYPE_FIXED_PRICE = 1043;
	
	/**
	 * Values stored in activation_type_domain_id. The applicability filters accept ALWAYS_ACTIVE,
	 * ARTICLE_QUANTITY (article quantity at least the activation amount) and TRANSACTION_PRICE
	 * (total spend at least the activation amount). The two promotional-code types are matched
	 * only by the code lookups, and the name listings can exclude them.
	 */
	public static final int ACTIVATION_TYPE_ALWAYS_ACTIVE = 1090;
	public static final int ACTIVATION_TYPE_ARTICLE_QUANTITY = 1091;
	public static final int ACTIVATION_TYPE_TRANSACTION_PRICE = 1092;
	public static final int ACTIVATION_TYPE_PROMOTIONAL_CODE = 1093;
	public static final int ACTIVATION_TYPE_PROMOTIONAL_CODE_ONCE_ONLY = 1094;
	
	/**
	 * Values stored in scheme_visibility_domain_id; the procedure-based lookup copies this column
	 * into its result rows unchanged.
	 */
	public static final int SCHEME_VISIBILITY_SHOW_ON_RECEIPT = 1100;
	public static final int SCHEME_VISIBILITY_DO_NOT_SHOW_ON_RECEIPT = 1101;
	public static final String PROMOTION_CODE_PREFIX = "M";
		
	
    /**
     * Registers this object's table metadata with the base class. The persistence manager also
     * supplies connections and the related ArticleDiscount, VendorArticle and VendorArticleTree
     * objects used below.
     */
    public DiscountScheme (PersistenceManager pm) throws Exception
    {
        super(pm);
        
        setTableName(TABLE_NAME);
        setIDGeneratorName(ID_GENERATOR_NAME);
        // The column list and the label list below line up by position, 18 entries each. A column
        // added or moved here needs its label at the same index.
        setColumnList(new String[]{    DISCOUNT_SCHEME_ID, DESCRIPTION, OFFER_START, OFFER_END, 
        								SCHEME_TYPE_DOMAIN_ID, ROOT_VENDOR_ARTICLE_ID, 
        								OFFER_TYPE_DOMAIN_ID,  OFFER_VENDOR_ARTICLE_ID,
        								VOUCHER_VALID_PERIOD_MONTHS, DISCOUNT_PERCENTAGE, DISCOUNT_AMOUNT, ACTIVATION_TYPE_DOMAIN_ID,
        								ACTIVATION_AMOUNT, SCHEME_VISIBILITY_DOMAIN_ID,
        								CODE, RECEIPT_ADVERT_TEXT,
        								RECEIPT_ADVERT_START, RECEIPT_ADVERT_END});

        // Most labels come from the i18n resource bundle; a few are fixed strings.
        setColumnLabelsList(new String[]{ "Discount Scheme Id",i18n.getInst().getString("DiscountScheme.0"),i18n.getInst().getString("DiscountScheme.1"),i18n.getInst().getString("DiscountScheme.2"),
        									i18n.getInst().getString("DiscountScheme.12"), "Root Vendor Article Id",i18n.getInst().getString("DiscountScheme.11"), "offer_vendor_article_id",
        									"Voucher Validity Period", "% Discount", i18n.getInst().getString("DiscountScheme.10"),i18n.getInst().getString("DiscountScheme.9"), i18n.getInst().getString("DiscountScheme.8"),
        									i18n.getInst().getString("DiscountScheme.7"), i18n.getInst().getString("DiscountScheme.3"), i18n.getInst().getString("DiscountScheme.4"),
        									i18n.getInst().getString("DiscountScheme.5"), i18n.getInst().getString("DiscountScheme.6")});
        
        // The primary key is the column getColumnIgnoreExceptions matches when getDescription
        // looks a scheme up by id.
        setPrimaryKeyColumnName(DISCOUNT_SCHEME_ID);
    }
    
    
    /**
     * Reads the description column of the scheme with this id through the inherited single-column
     * reader and casts it to String.
     */
    public String getDescription (int discountSchemeId)
    {
    	return (String) getColumnIgnoreExceptions(discountSchemeId, DESCRIPTION);
    }
    
    
    /**
     * Same lookup as the overload above, run on the caller's connection.
     */
    public String getDescription (Connection conn, int discountSchemeId)
    {
    	return (String) getColumnIgnoreExceptions(conn, discountSchemeId, DESCRIPTION);
    }
    
    /**
     * Passes the brochure root id twice: once as the brochure root and once as the root at which
     * getParents stops. It uses the persistence manager's connection.
     */
    public Vector getApplicableDiscountSchemes (int brochureTreeRootVendorArticleId,
												int vendorArticleId,
												int schemeType,
												int articleQuantity,
												float articleSpend, 
												float totalSpend,
												boolean includeNonTransactionBasedSchemes,
												boolean includeTransactionBasedSchemes,
												Vector allSchemesList) throws Exception
    {
    	return getApplicableDiscountSchemes(persistenceManager.getConnection(),
								    		brochureTreeRootVendorArticleId,
								    		brochureTreeRootVendorArticleId,
								    		vendorArticleId,
								    		schemeType,
								    		articleQuantity,
								    		articleSpend, 
								    		totalSpend,
								    		includeNonTransactionBasedSchemes,
								    		includeTransactionBasedSchemes,
								    		allSchemesList);
    }
    
    
    
    /**
     * Runs sp_vendor_article_in_discount for the article, root and scheme type with a final
     * argument of -1, keeps schemes whose offer_end is after today's date, and lists the
     * latest-ending scheme first. A null pair list adds no filter. Otherwise each pair becomes one
     * OR-ed condition, with the first element compared to activation_type_domain_id and the second
     * to offer_type_domain_id. Example: pairs (1092, 1040) and (1090, 1040) append " and
     * ((activation_type_domain_id = 1092 and offer_type_domain_id = 1040) or
     * (activation_type_domain_id = 1090 and offer_type_domain_id = 1040))".
     */
    public static DataTable getApplicableDiscountV2Schemes(Connection conn,
											    			int brochureTreeRootVendorArticleId,
											    			int vendorArticleId,
											    			int discountSchemeTypeDomainId, // 1080, 1081, 1082
											    			ArrayList<Pair> activationTypeIdAndOfferTypeIdPairs) throws Exception
    {
    	String sql = "select * from sp_vendor_article_in_discount(" + brochureTreeRootVendorArticleId + "," + vendorArticleId + "," + discountSchemeTypeDomainId + ", -1)";
    	sql += " where offer_end > ?";
    	
    	if(activationTypeIdAndOfferTypeIdPairs != null) {
    		sql += " and (";
    		for(int i=0; i<activationTypeIdAndOfferTypeIdPairs.size(); i++) {
    			sql += "(activation_type_domain_id = " + activationTypeIdAndOfferTypeIdPairs.get(i).get(0) + " and offer_type_domain_id = " + activationTypeIdAndOfferTypeIdPairs.get(i).get(1) + ")";
    			if(i<(activationTypeIdAndOfferTypeIdPairs.size()-1)) {
    				sql += " or ";
    			}
    		}
    		sql += ")";
    	}    	
    	
    	sql += " order by offer_end desc";
     	
    	// Only the offer_end bound is a bind parameter; the ids and pair values are already
    	// concatenated into the SQL text.
    	PreparedStatement stmt = conn.prepareStatement(sql);    	

		// A java.sql.Date built from the current time is bound as parameter 1, the offer_end lower
		// bound.
		stmt.setDate(1, new java.sql.Date(new java.util.Date().getTime()));
		
    	// The DataTable is built from the prepared statement. Nothing here closes the connection,
    	// which stays with the caller.
    	return new DataTable(stmt);
    }
    
    /**
     * Reports whether at least one scheme of the given type has an offer end after today and, when
     * pairs are given, matches one of the activation/offer type pairs. The pair filter is built
     * the same way as in getApplicableDiscountV2Schemes. Any exception is written to the error log
     * and the method answers false.
     */
    public boolean isDiscountV2SchemesExist(Connection conn,
						    				int schemeTypeDomainId,
											ArrayList<Pair> activationTypeIdAndOfferTypeIdPairs)
    {
    	boolean toReturn = false;
    	
    	String sql = null;
    	
    	// Only the three scheme-type constants produce a query. The transaction-based case also
    	// requires the transaction-price activation type, so transaction schemes activated any
    	// other way are not counted.
    	switch(schemeTypeDomainId) {
    	
    	case SCHEME_TYPE_ARTICLE_BASED_SCHEME:
    		sql = "select * from " + tableName + " where " + SCHEME_TYPE_DOMAIN_ID + " = " + SCHEME_TYPE_ARTICLE_BASED_SCHEME + " and " + OFFER_END + " > ?";
    		break;
    	case SCHEME_TYPE_TRANSACTION_BASED_SCHEME:
    		sql = "select * from " + tableName + " where " + SCHEME_TYPE_DOMAIN_ID + " = " + SCHEME_TYPE_TRANSACTION_BASED_SCHEME + " and " + ACTIVATION_TYPE_DOMAIN_ID + "= " + ACTIVATION_TYPE_TRANSACTION_PRICE + " and " + OFFER_END + " > ?";
    		break;
    	case SCHEME_TYPE_RANGE_BASED_SCHEME:
    		sql = "select * from " + tableName + " where " + SCHEME_TYPE_DOMAIN_ID + " = " + SCHEME_TYPE_RANGE_BASED_SCHEME + " and " + OFFER_END + " > ?";
    		break;
    		
    	default:
    		break;    	    		
    	}
    	
    	if(activationTypeIdAndOfferTypeIdPairs != null) {
    		sql += " and (";
    		for(int i=0; i<activationTypeIdAndOfferTypeIdPairs.size(); i++) {
    			sql += "(activation_type_domain_id = " + activationTypeIdAndOfferTypeIdPairs.get(i).get(0) + " and offer_type_domain_id = " + activationTypeIdAndOfferTypeIdPairs.get(i).get(1) + ")";
    			if(i<(activationTypeIdAndOfferTypeIdPairs.size()-1)) {
    				sql += " or ";
    			}
    		}
    		sql += ")";
    	} 
    	
    	PreparedStatement stmt = null;
    	ResultSet rs = null;

		// The result set and statement are closed in the finally block, each in its own try so
		// that a failing close does not lose the answer. The connection belongs to the caller and
		// stays open.
		try {
			stmt = conn.prepareStatement(sql);
		    
			stmt.setDate(1, new java.sql.Date(new java.util.Date().getTime()));
		    
		    rs = stmt.executeQuery();
			// One row is enough to answer true, so only the first is fetched.
			if (rs.next()) {
				toReturn = true;
			}				
			
		} catch (Exception e) {
			ExceptionManager.writeToErrorLog(e);
		} finally {
			if(rs != null) {
				try {
					rs.close();
				} catch (Exception e1) {
					// nop
				}
			}

			if(stmt != null) {
				try {
					stmt.close();
				} catch (Exception e1) {
					// nop
				}
			}
		}  	    	
	    
    	return toReturn;
    }
    
    
    /**
     * Returns a Vector of Hashtable rows, one per scheme that applies now. The path depends on
     * includeTransactionBasedSchemes and on whether the persistence manager has a vendor article
     * tree for the brochure root. With the flag false and a tree, the stored procedure is read and
     * the method returns from inside that branch. With the flag false and no tree, the article's
     * parent classifications are queried one by one. With the flag true, one query covers the
     * whole root and only transaction-price schemes are kept.
     */
    public Vector getApplicableDiscountSchemes (Connection conn,
    											int brochureTreeRootVendorArticleId,
											    int rootVendorArticleId,
											    int vendorArticleId,
											    int schemeType,
											    int articleQuantity,
											    float articleSpend, 
											    float totalSpend,
											    boolean includeNonTransactionBasedSchemes,
											    boolean includeTransactionBasedSchemes,
											    Vector allSchemesList) throws Exception
    {
    	// A null connection is replaced by the persistence manager's connection, so callers may
    	// pass null.
    	if (conn == null) {
    		conn = persistenceManager.getConnection();
    	}
    	boolean debugTest = false;
    	
    	Vector discountSchemeRows = new Vector(); // array of hashtables, one hastable per row.
    	
    	// The criteria keep schemes whose offer window contains the current moment, inclusive at
    	// both ends, whose scheme type equals schemeType and whose root equals the brochure root.
    	PersistenceCalendar cal = new PersistenceCalendar();
        QuerySet qs = new QuerySet(this);
        // Joins the ArticleDiscount table on discount_scheme_id so that its
        // vendor_article_clsfn_id column can be filtered per classification in the parent walk.
        qs.addForeignColumn(this, DISCOUNT_SCHEME_ID, getPersistenceManager().getArticleDiscount(), DISCOUNT_SCHEME_ID, "vendor_article_clsfn_id", false);
        Criteria c = new Criteria();
        c.addElement (new CriteriaElementDatetime(this, OFFER_START, "<=", new Timestamp(cal.getTimeInMillis())));
        if (!debugTest)	{
        	c.addElement (new CriteriaElementDatetime(this, OFFER_END, ">=", new Timestamp(cal.getTimeInMillis())));
        }
        c.addElement (new CriteriaElementNumber(this, SCHEME_TYPE_DOMAIN_ID, "=", 10, new Integer(schemeType), "###########"));
        c.addElement (new CriteriaElementNumber(this, ROOT_VENDOR_ARTICLE_ID, "=", 10, new Integer(brochureTreeRootVendorArticleId), "###########"));

        // With transaction-based schemes excluded, schemes are looked up for this article's
        // classifications; articleQuantity and totalSpend still drive the activation checks.
        if (!includeTransactionBasedSchemes) {
            ArrayList allParents = null;
            // A non-null tree for the brochure root selects the stored-procedure path, which
            // returns before the parent walk below is reached.
            VendorArticleTree tree = persistenceManager.getVendorArticleTree(brochureTreeRootVendorArticleId);
            boolean cont = true;
            
            // Without a vendor article tree for the brochure root, the classification ids of the
            // article's parents are used to search the discount schemes one level at a time.
            // With a tree, the sp_vendor_article_in_discount procedure is queried instead.
            
            if (tree == null) {
            	allParents = getParents(conn, vendorArticleId, rootVendorArticleId);
            } else {
            	// The Criteria built above is not applied on this path. The rows and their
            	// filtering come from the procedure, whose result is read by column position.
            	String sql = "select * from sp_vendor_article_in_discount(" + brochureTreeRootVendorArticleId + "," + vendorArticleId + "," + schemeType + ", -1)";
            	ResultSet rs = null;
            	Statement stmt = conn.createStatement();
            	try {
            		rs = stmt.executeQuery(sql);
            		while (rs.next()) {
            			// Every row, whether or not it applies, adds a display name to
            			// allSchemesList, so that list must be non-null here. When column 16 marks
            			// the owner as a classification article set, the short description of the
            			// owner in column 15 is appended. For example, "Scheme A" with owner
            			// "Folder B" becomes "Scheme A - Folder B"; a blank owner description
            			// leaves the name as it is. Names already in the list are not added again.
            			String desc = rs.getString(2);
            			int ownerType = rs.getInt(16);
            			if (ownerType == Article.ARTICLE_TYPE_CLASSIFICATION_ARTICLE_SET) {
            				int ownerVaId = rs.getInt(15);
            				String dsOwner = persistenceManager.getVendorArticle().getShortDescription(ownerVaId);
            				if (dsOwner.trim().length() > 0) {
            					desc = desc + " - " + dsOwner;
            				}
            			}
            			if (!allSchemesList.contains(desc)) {
            				allSchemesList.add(desc);
            			}
            			
            			// Activation rules for this path: quantity-activated schemes need
            			// articleQuantity at least the activation amount, always-active schemes
            			// need a quantity above zero, and transaction-price schemes need
            			// totalSpend at least the amount. Example: with an activation amount of 3,
            			// a quantity of 2 skips the scheme and a quantity of 3 keeps it. Any other
            			// activation type, such as the promotional-code types, is never kept.
            			boolean includeIt = false;
            			int activationType = rs.getInt(12);
            			float activationAmount = rs.getFloat(13);
            			
            			if (activationType == ACTIVATION_TYPE_ARTICLE_QUANTITY && articleQuantity >= activationAmount) {
            				includeIt = true;
            			}
            			if (activationType == ACTIVATION_TYPE_ALWAYS_ACTIVE && articleQuantity > 0) {
            				includeIt = true;
            			}
            			if (activationType == ACTIVATION_TYPE_TRANSACTION_PRICE && totalSpend >= activationAmount) {
            				includeIt = true;
            			}
            			
            			if (includeIt) {
            				// Builds the row with the same "alias.column" keys the QuerySet rows
            				// use, mapping procedure columns 1 to 14 in order, so callers can read
            				// rows from either path alike. The code and receipt advert columns are
            				// not present in these rows.
            				Hashtable discountRow = new Hashtable();
            				discountRow.put(getAlias() + "." + DISCOUNT_SCHEME_ID, new Integer(rs.getInt(1)));
            				discountRow.put(getAlias() + "." + DESCRIPTION, rs.getString(2));
            				discountRow.put(getAlias() + "." + OFFER_START, rs.getDate(3));
            				discountRow.put(getAlias() + "." + OFFER_END, rs.getDate(4));
            				discountRow.put(getAlias() + "." + ROOT_VENDOR_ARTICLE_ID, new Integer(rs.getInt(5)));
            				discountRow.put(getAlias() + "." + SCHEME_TYPE_DOMAIN_ID, new Integer(rs.getInt(6)));
            				discountRow.put(getAlias() + "." + OFFER_TYPE_DOMAIN_ID, new Integer(rs.getInt(7)));
            				discountRow.put(getAlias() + "." + OFFER_VENDOR_ARTICLE_ID, new Integer(rs.getInt(8)));
            				discountRow.put(getAlias() + "." + DISCOUNT_PERCENTAGE, new Float(rs.getFloat(9)));
            				discountRow.put(getAlias() + "." + DISCOUNT_AMOUNT, new Float(rs.getFloat(10)));
            				discountRow.put(getAlias() + "." + VOUCHER_VALID_PERIOD_MONTHS, new Integer(rs.getInt(11)));
            				discountRow.put(getAlias() + "." + ACTIVATION_TYPE_DOMAIN_ID, new Integer(rs.getInt(12)));
            				discountRow.put(getAlias() + "." + ACTIVATION_AMOUNT, new Float(rs.getFloat(13)));
            				discountRow.put(getAlias() + "." + SCHEME_VISIBILITY_DOMAIN_ID, new Integer(rs.getInt(14)));
            				discountSchemeRows.add(discountRow);
            			}
            		}
            		// Returning from inside try still runs the finally block, which closes the
            		// result set and then the statement.
            		return discountSchemeRows;
            	} finally {
            		if (rs != null) {
            			rs.close();
            		}
            		stmt.close();
            	}
            }
            
            // Only the no-tree case reaches this point, so allParents was filled by getParents in
            // the order of the joined levels, nearest classification first.
            DnDTreeNode node = null;
            int parentIndex = 0;
            
            if (allParents == null) {
            	allParents = new ArrayList();
            }
            
            // An empty parent list skips the loop and yields an empty result.
            cont = (parentIndex < allParents.size());
            
            while (cont) { // Iterate through all the (parent) vendor_article_class_ids
                CriteriaElementNumber cen=null;
                int vendorArticleClsfnId = 0;
                
                if (tree != null) {
                    vendorArticleClsfnId = getVendorArticleClsfnId(node);
                    cen = new CriteriaElementNumber(getPersistenceManager().getArticleDiscount(), "vendor_article_clsfn_id", "=", 10, new Integer(vendorArticleClsfnId), "##########");
                } else {
                    vendorArticleClsfnId = (Integer) allParents.get(parentIndex);
                    cen = new CriteriaElementNumber(getPersistenceManager().getArticleDiscount(), "vendor_article_clsfn_id", "=", 10, new Integer(vendorArticleClsfnId), "##########");
                    // Check if the search item is in the 'stock items' branch of the brochure tree. This is a special case
                    // since there is no node id for stock items; such items are searched as -2.
                	if (vendorArticleClsfnId == 2) {
                		vendorArticleClsfnId = -2;
                        cen = new CriteriaElementNumber(getPersistenceManager().getArticleDiscount(), "vendor_article_clsfn_id", "=", 10, new Integer(-2), "##########");
                	}
                }
                
                // The classification criterion for this level is added for this one query and
                // removed after the rows are read, so each query carries exactly one
                // vendor_article_clsfn_id condition. Leaving it in would combine two different ids
                // in the next query.
                c.addElement(cen);
                boolean debugSQL = false;
                // A scheme linked at several levels of the walk is added once per level, since the
                // results are not de-duplicated.
                Vector resultRows = qs.getRows(conn, c.getSQLWhereClause(), debugSQL);
                
                Iterator iter = resultRows.iterator();
                
                while (iter.hasNext()) {
                    Hashtable discountRow = (Hashtable) iter.next();
                    boolean includeIt = false;
                    
                    // These activation rules match the procedure path, except that always-active
                    // schemes are kept without checking the quantity. The activation type is
                    // unboxed from an Integer and the amount is read through Number, so a row with
                    // no activation type fails with a NullPointerException.
                    if(((Integer) discountRow.get(getAlias() + "." + ACTIVATION_TYPE_DOMAIN_ID)).intValue() == ACTIVATION_TYPE_ARTICLE_QUANTITY
                    		&& articleQuantity >= ((Number) discountRow.get(getAlias() + "." + ACTIVATION_AMOUNT)).floatValue()) {
                        includeIt = true;
                    }
                    
                    if (((Integer) discountRow.get(getAlias() + "." + ACTIVATION_TYPE_DOMAIN_ID)).intValue() == ACTIVATION_TYPE_ALWAYS_ACTIVE) {
                    	includeIt = true;
                    }
                    
                    if(((Integer) discountRow.get(getAlias() + "." + ACTIVATION_TYPE_DOMAIN_ID)).intValue() == ACTIVATION_TYPE_TRANSACTION_PRICE
                    		&& totalSpend >= ((Number) discountRow.get(getAlias() + "." + ACTIVATION_AMOUNT)).floatValue()) {
                    	includeIt = true;
                    }
                    	
                    if (includeIt) {
                        discountSchemeRows.add(discountRow);
                        if (debugSQL) System.out.println("  ...got one: " + discountRow);
                    }
                }
                c.removeElement(cen);

                // Moves to the next parent id; the loop ends once every entry of allParents has
                // been queried.
                if (tree != null) {
                    node = (DnDTreeNode) node.getParent();
                    cont = (node != null);
                } else {
                    parentIndex++;
                    cont = (parentIndex < allParents.size());
                }                
            }
            
        } else if (includeTransactionBasedSchemes) {
        	Vector resultRows = qs.getRows(conn, c.getSQLWhereClause());
            
            Iterator iter = resultRows.iterator();
            
            while (iter.hasNext()) {
                Hashtable discountRow = (Hashtable) iter.next();
                boolean includeScheme = false;
                
                if(((Integer) discountRow.get(getAlias() + "." + ACTIVATION_TYPE_DOMAIN_ID)).intValue() == ACTIVATION_TYPE_TRANSACTION_PRICE
                		&& totalSpend >= ((Number) discountRow.get(getAlias() + "." + ACTIVATION_AMOUNT)).floatValue()) {
                	
                	includeScheme = true;
               	}
                
                if(includeScheme) {
                	discountSchemeRows.add(discountRow);
                }
            } 
        }        
        
        return discountSchemeRows;    			
    }
        
    
    /**
     * Static variant of the parent-walk lookup. It builds its own DiscountScheme from the given
     * persistence manager, walks the ids from getParents without consulting a vendor article tree,
     * and prints the ids and the parent list to standard output. It applies the same date, type
     * and root criteria and the same activation rules as the instance method's no-tree path, and
     * it does not add names to allSchemesList.
     */
    public static Vector getApplicableDiscountSchemesTEST (PersistenceManager pm,
    														Connection conn,
										    				int brochureTreeRootVendorArticleId,
    														int rootVendorArticleId,
    														int vendorArticleId,
										    				int schemeType,
										    				int articleQuantity,
										    				float articleSpend, 
										    				float totalSpend,
										    				boolean includeNonTransactionBasedSchemes,
										    				boolean includeTransactionBasedSchemes,
										    				Vector allSchemesList) throws Exception
	{

		Vector discountSchemeRows = new Vector(); // array of hashtables, one hastable per row.
		PersistenceCalendar cal = new PersistenceCalendar();
		// The new instance supplies the table, alias and criteria owner that the instance method
		// takes from this.
		DiscountScheme ds = new DiscountScheme(pm);
		QuerySet qs = new QuerySet(ds);
		qs.addForeignColumn(ds, DISCOUNT_SCHEME_ID, pm.getArticleDiscount(), DISCOUNT_SCHEME_ID, "vendor_article_clsfn_id", false);
		Criteria c = new Criteria();
		c.addElement (new CriteriaElementDatetime(ds, OFFER_START, "<=", new Timestamp(cal.getTimeInMillis())));
		c.addElement (new CriteriaElementDatetime(ds, OFFER_END, ">=", new Timestamp(cal.getTimeInMillis())));
		c.addElement (new CriteriaElementNumber(ds, SCHEME_TYPE_DOMAIN_ID, "=", 10, new Integer(schemeType), "###########"));
		c.addElement (new CriteriaElementNumber(ds, ROOT_VENDOR_ARTICLE_ID, "=", 10, new Integer(brochureTreeRootVendorArticleId), "###########"));

		VendorArticleTree tree;

		if (!includeTransactionBasedSchemes) {

			tree = null;

			boolean cont = true;
			ArrayList allParents = null;
			int vendorArticleClsfnId;
			DnDTreeNode node = null;
			int parentIndex = 0;
			
			if (tree == null) {
				System.out.println("DiscountScheme.getApplicableDiscountSchemes: brochureTreeRootVendorArticleId: " + brochureTreeRootVendorArticleId + "  rootVendorArticleId: " + rootVendorArticleId + "   vendorArticleId: " + vendorArticleId);
				allParents = getParents(conn, vendorArticleId, rootVendorArticleId);
				System.out.println("DiscountScheme.getApplicableDiscountSchemes: brochureTreeRootVendorArticleId: " + brochureTreeRootVendorArticleId + "  rootVendorArticleId: " + rootVendorArticleId + "   vendorArticleId: " + vendorArticleId + "   allParents: " + allParents);
				// Because tree is null here, cont is set from the parent list and the walk starts
				// at its first entry.
				cont = (parentIndex < allParents.size());
			}

			while (cont) { // Iterate through all the (parent) vendor_article_class_ids

				CriteriaElementNumber cen=null;
				vendorArticleClsfnId = 0;
				if (tree != null) {
					vendorArticleClsfnId = getVendorArticleClsfnId(node);
					cen = new CriteriaElementNumber(pm.getArticleDiscount(), "vendor_article_clsfn_id", "=", 10, new Integer(vendorArticleClsfnId), "##########");
				} else {
					vendorArticleClsfnId = ((Integer) allParents.get(parentIndex)).intValue();
					cen = new CriteriaElementNumber(pm.getArticleDiscount(), "vendor_article_clsfn_id", "=", 10, new Integer(vendorArticleClsfnId), "##########");
					// Check if the search item is in the 'stock items' branch of the brochure tree. This is a special case
					// since there is no node id for stock items; such items are searched as -2.
					if (vendorArticleClsfnId == 2) {
						vendorArticleClsfnId *= -1;
	                  	cen= new CriteriaElementNumber(pm.getArticleDiscount(), "vendor_article_clsfn_id", "=", 10, new Integer(-2), "##########");
					}
				}

				// As in the instance method, the classification condition exists only for this
				// query and is removed at the bottom of the loop.
				c.addElement(cen);

				boolean debugSQL = false;
				Vector resultRows = qs.getRows(conn, c.getSQLWhereClause(), debugSQL);

				Iterator iter = resultRows.iterator();

				while (iter.hasNext()) {
					Hashtable discountRow = (Hashtable) iter.next();
					boolean includeIt = false;

					if(((Integer) discountRow.get(ds.getAlias() + "." + ACTIVATION_TYPE_DOMAIN_ID)).intValue() == ACTIVATION_TYPE_ARTICLE_QUANTITY
					&& articleQuantity >= ((Number) discountRow.get(ds.getAlias() + "." + ACTIVATION_AMOUNT)).floatValue()) {
						includeIt = true;
					}

					if (((Integer) discountRow.get(ds.getAlias() + "." + ACTIVATION_TYPE_DOMAIN_ID)).intValue() == ACTIVATION_TYPE_ALWAYS_ACTIVE) {
						includeIt = true;
					}

					if(((Integer) discountRow.get(ds.getAlias() + "." + ACTIVATION_TYPE_DOMAIN_ID)).intValue() == ACTIVATION_TYPE_TRANSACTION_PRICE
					&& totalSpend >= ((Number) discountRow.get(ds.getAlias() + "." + ACTIVATION_AMOUNT)).floatValue()) {
						includeIt = true;
					}

					if (includeIt) {
						discountSchemeRows.add(discountRow);
					}
				}

				c.removeElement(cen);

				if (tree != null) {
					node = (DnDTreeNode) node.getParent();
					cont = (node != null);
				} else {
					parentIndex++;
					cont = (parentIndex < allParents.size());
				}
			}

		} else if (includeTransactionBasedSchemes) {

			// Transaction path, the same as in the instance method: one query over the root,
			// keeping transaction-price schemes that totalSpend reaches.
			Vector resultRows = qs.getRows(conn, c.getSQLWhereClause());
			
			Iterator iter = resultRows.iterator();

			while (iter.hasNext()) {
				Hashtable discountRow = (Hashtable) iter.next();
				boolean includeScheme = false;

				if(((Integer) discountRow.get(ds.getAlias() + "." + ACTIVATION_TYPE_DOMAIN_ID)).intValue() == ACTIVATION_TYPE_TRANSACTION_PRICE
				&& totalSpend >= ((Number) discountRow.get(ds.getAlias() + "." + ACTIVATION_AMOUNT)).floatValue()) {

					includeScheme = true;
				}

				if(includeScheme) {
					discountSchemeRows.add(discountRow);
				}
			}
		}

		return discountSchemeRows;
	}

    
    /**
     * Lists current scheme names for an article using the manager's connection. It passes -1 as
     * the root given to getParents, excludes future schemes and includes promotion schemes.
     */
    public Vector getApplicableDiscountSchemeNames (int brochureTreeRootVendorArticleId, int vendorArticleId) throws Exception {
		return getApplicableDiscountSchemeNames(getPersistenceManager().getConnection(), brochureTreeRootVendorArticleId, -1, vendorArticleId, false);
    }
    
    
    public Vector getApplicableDiscountSchemeNames (Connection conn, int brochureTreeRootVendorArticleId, int rootVendorArticleId, int vendorArticleId, boolean includeFutureSchemes) throws Exception {
    	// Keeps promotion-code schemes in the listing.
    	return getApplicableDiscountSchemeNames( conn,brochureTreeRootVendorArticleId,  rootVendorArticleId,  vendorArticleId,  includeFutureSchemes, true);
    }
    
    /**
     * Takes the description, the second element of each (id, description) pair, keeping the pairs'
     * order and any duplicates.
     */
    public Vector getApplicableDiscountSchemeNames (Connection conn, int brochureTreeRootVendorArticleId, int rootVendorArticleId, int vendorArticleId, boolean includeFutureSchemes, boolean includePromotionSchemes) throws Exception
    {
    	Vector discountSchemeNames = new Vector();
    	Vector discountSchemeNameAndIdPairs = getApplicableDiscountSchemeIdAndNamePairs(conn, brochureTreeRootVendorArticleId, rootVendorArticleId, vendorArticleId, includeFutureSchemes, includePromotionSchemes);
    	
    	for(int i=0; i<discountSchemeNameAndIdPairs.size(); i++) {
    		discountSchemeNames.add(((Pair)(discountSchemeNameAndIdPairs.get(i))).get(1));
    	}
    	
        return discountSchemeNames;
    }
    
    /**
     * Lists (id, description) pairs of schemes linked directly to one classification id under the
     * brochure root, without walking parents. Only offer_end is bounded, so schemes that have not
     * started yet are included.
     */
    public Vector getNonParentDiscountSchemeIdAndNamePairs (Connection conn, int brochureTreeRootVendorArticleId, int vendorArticleClsfnId) throws Exception {
    	
    	Vector discountSchemeNamesAndIds = new Vector();
		PersistenceCalendar cal = new PersistenceCalendar();
        QuerySet qs = new QuerySet(this);
        qs.addForeignColumn(this, DISCOUNT_SCHEME_ID, getPersistenceManager().getArticleDiscount(), DISCOUNT_SCHEME_ID, "vendor_article_clsfn_id", false);
        Criteria c = new Criteria();
        c.addElement (new CriteriaElementDatetime(this, OFFER_END, ">=", new Timestamp(cal.getTimeInMillis())));
        c.addElement (new CriteriaElementNumber(this, ROOT_VENDOR_ARTICLE_ID, "=", 10, new Integer(brochureTreeRootVendorArticleId), "###########"));
        CriteriaElementNumber cen = null;    		
		cen = new CriteriaElementNumber(getPersistenceManager().getArticleDiscount(), "vendor_article_clsfn_id", "=", 10, new Integer(vendorArticleClsfnId), "##########");
		c.addElement(cen);
		Vector resultRows = qs.getRows(conn, c.getSQLWhereClause(), false);    		
		Iterator iter = resultRows.iterator();    		
		while (iter.hasNext()) {
	        Hashtable discountRow = (Hashtable) iter.next();
	        // Despite the variable name, the Pair holds the scheme id first and the description
	        // second.
	        Pair nameAndIdPair = new Pair(discountRow.get(getAlias() + "." + DISCOUNT_SCHEME_ID) , discountRow.get(getAlias() + "." + DESCRIPTION));
	        discountSchemeNamesAndIds.add(nameAndIdPair);
		}
		c.removeElement(cen);

		return discountSchemeNamesAndIds;
    }
    
    /**
     * This overload includes promotion-code schemes and returns id and description pairs.
     */
    public Vector getApplicableDiscountSchemeIdAndNamePairs (Connection conn, int brochureTreeRootVendorArticleId, int rootVendorArticleId, int vendorArticleId, boolean includeFutureSchemes) throws Exception {
    	return getApplicableDiscountSchemeIdAndNamePairs (conn, brochureTreeRootVendorArticleId, rootVendorArticleId, vendorArticleId, includeFutureSchemes, true);
    }
    
    /**
     * Walks the article's parent classifications like getApplicableDiscountSchemes, but applies no
     * activation rules and returns an (id, description) Pair for every scheme linked at each
     * level. includeFutureSchemes drops the offer_start bound so that schemes starting later are
     * listed; offer_end must still be now or later.
     */
    public Vector getApplicableDiscountSchemeIdAndNamePairs (Connection conn, int brochureTreeRootVendorArticleId, int rootVendorArticleId, int vendorArticleId, boolean includeFutureSchemes, boolean includePromotionSchemes) throws Exception
    {
    		Vector discountSchemeNamesAndIds = new Vector();    		
    		
    		PersistenceCalendar cal = new PersistenceCalendar();
            QuerySet qs = new QuerySet(this);
            qs.addForeignColumn(this, DISCOUNT_SCHEME_ID, getPersistenceManager().getArticleDiscount(), DISCOUNT_SCHEME_ID, "vendor_article_clsfn_id", false);
            Criteria c = new Criteria();
            if (!includeFutureSchemes) {
            	c.addElement (new CriteriaElementDatetime(this, OFFER_START, "<=", new Timestamp(cal.getTimeInMillis())));
            }
            c.addElement (new CriteriaElementDatetime(this, OFFER_END, ">=", new Timestamp(cal.getTimeInMillis())));
            c.addElement (new CriteriaElementNumber(this, ROOT_VENDOR_ARTICLE_ID, "=", 10, new Integer(brochureTreeRootVendorArticleId), "###########"));
            // When promotion schemes are excluded, both promotional-code activation types are
            // filtered out with two separate <> conditions.
            if(!includePromotionSchemes) {
            	c.addElement (new CriteriaElementNumber(this, ACTIVATION_TYPE_DOMAIN_ID, "<>", 10, new Integer(ACTIVATION_TYPE_PROMOTIONAL_CODE), "###########"));
            	c.addElement (new CriteriaElementNumber(this, ACTIVATION_TYPE_DOMAIN_ID, "<>", 10, new Integer(ACTIVATION_TYPE_PROMOTIONAL_CODE_ONCE_ONLY), "###########"));
            }
            
			boolean cont = true;
			ArrayList allParents = null;
			int vendorArticleClsfnId;
			int parentIndex = 0;    
    		
    			// getParents returns a newly built list, so inserting into it does not affect any
    			// other caller.
    			allParents = getParents(conn, vendorArticleId, rootVendorArticleId);
    			
    			// Putting -1 first makes schemes linked at classification id -1 come before those
    			// of the article's own levels. Example: parents [901, 902, 0] become [-1, 901,
    			// 902, 0], which runs four queries in that order.
    			allParents.add(0, new Integer(-1));
    			
    			cont = (parentIndex < allParents.size());

			while (cont) { // Iterate through all the (parent) vendor_article_class_ids
    			
    			CriteriaElementNumber cen=null;
    			vendorArticleClsfnId = 0;
    					vendorArticleClsfnId = ((Integer) allParents.get(parentIndex)).intValue();
    					// The condition for this level is added, queried and removed before the
    					// next level, so each query filters on exactly one classification id. A
    					// scheme linked at several levels yields one pair per level.
    					cen=new CriteriaElementNumber(getPersistenceManager().getArticleDiscount(), "vendor_article_clsfn_id", "=", 10, new Integer(vendorArticleClsfnId), "##########");
    			c.addElement(cen);
    			boolean debugSQL = false;
    			Vector resultRows = qs.getRows(conn, c.getSQLWhereClause(), debugSQL);
    			
    			Iterator iter = resultRows.iterator();
    			
    			while (iter.hasNext()) {
    				Hashtable discountRow = (Hashtable) iter.next();
  					Pair nameAndIdPair = new Pair(discountRow.get(getAlias() + "." + DISCOUNT_SCHEME_ID) , discountRow.get(getAlias() + "." + DESCRIPTION));
  					discountSchemeNamesAndIds.add(nameAndIdPair);
    			}    			
    			c.removeElement(cen);
    					parentIndex++;
    					cont = (parentIndex < allParents.size());
    		}
        
        return discountSchemeNamesAndIds;    			
    }

    
    /**
     * Uses -1 as the root id.
     */
    public static ArrayList getParents (Connection conn, int vendorArticleId) throws SQLException {
    	return getParents(conn, vendorArticleId, -1);
    }
    
    public static ArrayList getParents (Connection conn, int vendorArticleId, int rootVendorArticleId) throws SQLException {
    	return getParents(conn, vendorArticleId, rootVendorArticleId, 0, false);
    }
    
	/**
	 * Finds the classification link ids above an article with one query. vac1 is the link whose
	 * child (vendor_article_id2) is the article, and each later vacN is the link whose child is
	 * the previous link's parent (vendor_article_id1), up to 17 levels. A row is kept only when
	 * some level's parent is rootVendorArticleId. The ids are collected per row in level order,
	 * nearest first, without repeats.
	 */
	public static ArrayList getParents (Connection conn, int vendorArticleId, int rootVendorArticleId, int level, boolean foundRoot) throws SQLException {
		
		ArrayList allParents = new ArrayList();
		
		// The joins do not stop at the root, so links above it are read too. A hierarchy more than
		// 17 levels deep is cut off at the seventeenth link.
		String allParentsSql = "select " +
										" vac1.vendor_article_clsfn_id, " +
										" vac2.vendor_article_clsfn_id, " +
										" vac3.vendor_article_clsfn_id, " +
										" vac4.vendor_article_clsfn_id, " +
										" vac5.vendor_article_clsfn_id, " +
										" vac6.vendor_article_clsfn_id, " +
										" vac7.vendor_article_clsfn_id, " +
										" vac8.vendor_article_clsfn_id, " +
										" vac9.vendor_article_clsfn_id, " +
										" vac10.vendor_article_clsfn_id, " +
										" vac11.vendor_article_clsfn_id, " +
										" vac12.vendor_article_clsfn_id, " +
										" vac13.vendor_article_clsfn_id, " +
										" vac14.vendor_article_clsfn_id, " +
										" vac15.vendor_article_clsfn_id, " +
										" vac16.vendor_article_clsfn_id, " +
										" vac17.vendor_article_clsfn_id " +
										" from vendor_article va " +
										" 	left outer join vendor_article_clsfn vac1 on vac1.vendor_article_id2 = va.vendor_article_id " +
										" 	left outer join vendor_article_clsfn vac2 on vac2.vendor_article_id2 = vac1.vendor_article_id1 " +
										" 	left outer join vendor_article_clsfn vac3 on vac3.vendor_article_id2 = vac2.vendor_article_id1 " +
										" 	left outer join vendor_article_clsfn vac4 on vac4.vendor_article_id2 = vac3.vendor_article_id1 " +
										" 	left outer join vendor_article_clsfn vac5 on vac5.vendor_article_id2 = vac4.vendor_article_id1 " +
										" 	left outer join vendor_article_clsfn vac6 on vac6.vendor_article_id2 = vac5.vendor_article_id1 " +
										" 	left outer join vendor_article_clsfn vac7 on vac7.vendor_article_id2 = vac6.vendor_article_id1 " +
										" 	left outer join vendor_article_clsfn vac8 on vac8.vendor_article_id2 = vac7.vendor_article_id1 " +
										" 	left outer join vendor_article_clsfn vac9 on vac9.vendor_article_id2 = vac8.vendor_article_id1 " +
										" 	left outer join vendor_article_clsfn vac10 on vac10.vendor_article_id2 = vac9.vendor_article_id1 " +
										" 	left outer join vendor_article_clsfn vac11 on vac11.vendor_article_id2 = vac10.vendor_article_id1 " +
										" 	left outer join vendor_article_clsfn vac12 on vac12.vendor_article_id2 = vac11.vendor_article_id1 " +
										" 	left outer join vendor_article_clsfn vac13 on vac13.vendor_article_id2 = vac12.vendor_article_id1 " +
										" 	left outer join vendor_article_clsfn vac14 on vac14.vendor_article_id2 = vac13.vendor_article_id1 " +
										" 	left outer join vendor_article_clsfn vac15 on vac15.vendor_article_id2 = vac14.vendor_article_id1 " +
										" 	left outer join vendor_article_clsfn vac16 on vac16.vendor_article_id2 = vac15.vendor_article_id1 " +
										" 	left outer join vendor_article_clsfn vac17 on vac17.vendor_article_id2 = vac16.vendor_article_id1 " +
										"where " + 
										" (vac1.vendor_article_id1 = " + rootVendorArticleId + " or " +
										" vac2.vendor_article_id1 = " + rootVendorArticleId + " or " +
										" vac3.vendor_article_id1 = " + rootVendorArticleId + " or " +
										" vac4.vendor_article_id1 = " + rootVendorArticleId + " or " +
										" vac5.vendor_article_id1 = " + rootVendorArticleId + " or " +
										" vac6.vendor_article_id1 = " + rootVendorArticleId + " or " +
										" vac7.vendor_article_id1 = " + rootVendorArticleId + " or " +
										" vac8.vendor_article_id1 = " + rootVendorArticleId + " or " +
										" vac9.vendor_article_id1 = " + rootVendorArticleId + " or " +
										" vac10.vendor_article_id1 = " + rootVendorArticleId + " or " +
										" vac11.vendor_article_id1 = " + rootVendorArticleId + " or " +
										" vac12.vendor_article_id1 = " + rootVendorArticleId + " or " +
										" vac13.vendor_article_id1 = " + rootVendorArticleId + " or " +
										" vac14.vendor_article_id1 = " + rootVendorArticleId + " or " +
										" vac15.vendor_article_id1 = " + rootVendorArticleId + " or " +
										" vac16.vendor_article_id1 = " + rootVendorArticleId + " or " +
										" vac17.vendor_article_id1 = " + rootVendorArticleId + ") " +
										"and va.vendor_article_id = " + vendorArticleId;

		ArrayList parents = new ArrayList();
		Statement stmt = conn.createStatement();
		try {
			ResultSet rs = stmt.executeQuery(allParentsSql);
			
			// An article linked under more than one parent yields one row per path, and each row's
			// ids are appended unless already present. Levels beyond the top of a path come back
			// as SQL NULL, which getInt reads as 0, so the list can hold a single 0. Example:
			// article 500 in folder 40 via link 901, folder 40 under root 10 via link 902, and a
			// root with no parent: the row is 901, 902 and then NULLs, giving [901, 902, 0].
			while (rs.next()) {
				
				for (int i = 1; i <= 17; i++)	{ // One column per joined level of the classification hierarchy.
	
					int parentVendorArticleClsfnId = rs.getInt(i); 
					// contains autoboxes the int, and Integer equality compares values, so
					// duplicates are found across rows.
					if (!allParents.contains(parentVendorArticleClsfnId)) {											
						allParents.add(new Integer(parentVendorArticleClsfnId));
					}					
				}                    	
			}			
		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			try {
				stmt.close();
			}  catch (Exception e1) {
				// nop
			}
		}
		return allParents;
	}
	
	/**
	 * Lists (id, description) pairs for every scheme under the brochure root whose offer has not
	 * ended, with no classification join and no start-date bound.
	 */
	public Vector getApplicableDiscountSchemeIdAndNamePairs (Connection conn,
										    				int brochureTreeRootVendorArticleId) throws Exception
    {	    		
    		Vector discountSchemeNamesAndIds = new Vector();    		
    		
    		PersistenceCalendar cal = new PersistenceCalendar();
            QuerySet qs = new QuerySet(this);
            Criteria c = new Criteria();
            c.addElement (new CriteriaElementDatetime(this, OFFER_END, ">=", new Timestamp(cal.getTimeInMillis())));
            c.addElement (new CriteriaElementNumber(this, ROOT_VENDOR_ARTICLE_ID, "=", 10, new Integer(brochureTreeRootVendorArticleId), "###########"));

        	Vector resultRows = qs.getRows(conn, c.getSQLWhereClause(), false);
        	
        	Iterator iter = resultRows.iterator();    			
        	
        	while (iter.hasNext()) {
        		Hashtable discountRow = (Hashtable) iter.next();
        		Pair nameAndIdPair = new Pair(discountRow.get(getAlias() + "." + DISCOUNT_SCHEME_ID) , discountRow.get(getAlias() + "." + DESCRIPTION));
      						discountSchemeNamesAndIds.add(nameAndIdPair);    				    				
        	}

			return discountSchemeNamesAndIds;
    }
	

    // Reads the classification id from the node's "clsfnkey" attribute, falling back to
    // the negated "key" attribute when no classification id is present.
	public static int getVendorArticleClsfnId (DnDTreeNode node) {
		
		// Example: a node whose clsfnkey is 0 or missing and whose key is "17" yields -17, and a
		// node with neither attribute yields 0. The key is turned into a string before parsing, so
		// any value whose text is an integer works.
		int vendorArticleClsfnId = 0;
		if (node.getAttributeValue("clsfnkey") != null) {
			vendorArticleClsfnId = ((Integer) node.getAttributeValue("clsfnkey")).intValue();
		} 
		
		if (node.getAttributeValue("key") != null && vendorArticleClsfnId == 0) {
				vendorArticleClsfnId = -1 * Integer.parseInt("" + node.getAttributeValue("key"));
		}

		return vendorArticleClsfnId;
	}
	
	
	/**
	 * Returns the first non-blank receipt advert text among schemes whose advert window, inclusive
	 * at both ends, contains receiptDate, or an empty string when none has one. Rows are taken in
	 * the order the query returns them, and the inherited default connection is used.
	 */
	public String getFirstApplicablePromoText (java.util.Date receiptDate) throws Exception
	{
        String promoText;
        PersistenceCalendar cal = new PersistenceCalendar();
        cal.setTime(receiptDate);
		Criteria c = new Criteria();
		c.addElement (new CriteriaElementDatetime(this, RECEIPT_ADVERT_START, "<=", new Timestamp(cal.getTimeInMillis())));
		c.addElement (new CriteriaElementDatetime(this, RECEIPT_ADVERT_END, ">=", new Timestamp(cal.getTimeInMillis())));
		
		QuerySet qs = new QuerySet(this);
		Vector resultRows = qs.getRows(c.getSQLWhereClause());
            
        Iterator iter = resultRows.iterator();

        while (iter.hasNext()) {
        	Hashtable discountRow = (Hashtable) iter.next();
        	promoText = (String) discountRow.get(getAlias() + "." + RECEIPT_ADVERT_TEXT);
        	if(promoText != null && !promoText.trim().equals("")) {
        		return promoText;
        	}
        }
        
        return "";
	}
	
    /**
     * Delegates to VendorArticleClsfnDiscount.getVendorArticleIdsInScheme on the manager's default
     * connection.
     */
    public Vector getVendorArticlesInDiscountScheme (int discountSchemeId) throws Exception
    {
    	return getPersistenceManager().getVendorArticleClsfnDiscount().getVendorArticleIdsInScheme(discountSchemeId);
    }
	
    /**
     * Same lookup on the caller's connection.
     */
    public Vector getVendorArticlesInDiscountScheme (Connection conn, int discountSchemeId) throws Exception
    {
    	return getPersistenceManager().getVendorArticleClsfnDiscount().getVendorArticleIdsInScheme(conn, discountSchemeId);
    }


	/**
	 * Answers whether any scheme other than the one with excludeId already uses promotionCode,
	 * comparing the code as given without upper-casing it. Single quotes are doubled so the code
	 * stays one SQL string literal; for example, O'K becomes 'O''K'. An SQLException is printed
	 * and the answer is false.
	 */
	public boolean isPromoTextExists (String promotionCode, int excludeId) {
		boolean b = false;
		try {
			// String.valueOf turns a null code into the text "null" instead of failing.
			b = querySet.getRows(" where code='" + String.valueOf(promotionCode).replace("'", "''") + "' and " + DISCOUNT_SCHEME_ID + " <> " + excludeId).size()>0;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return b;
	}	
	
	
	/**
	 * Uses the persistence manager's connection.
	 */
	public Pair getPromotionDiscountPercent (String promotionCode) throws Exception
	{
		return getPromotionDiscountPercent(getPersistenceManager().getConnection(), promotionCode);
	}
	
	
	/**
	 * Looks the code up upper-cased, so abc is matched as 'ABC', and returns null when no scheme
	 * has it. The first matching row is used. If the time from PersistenceManager lies before
	 * offer_start or after offer_end, an Exception with the message "This promotion has expired."
	 * is thrown, including for a promotion that has not started yet. Otherwise the result is
	 * Pair(Integer scheme id, Float discount percentage).
	 */
	public Pair getPromotionDiscountPercent (Connection conn, String promotionCode) throws Exception
	{
        float discountPercent = 0;
        int discountSchemeId = 0;
        
        try {
        	Vector rows = getRows(conn, " where code='" + promotionCode.toUpperCase().replace("'", "''") + "'");
        	if(rows.size() <= 0) {
        		return null;
        	}
        	Hashtable row = (Hashtable)rows.get(0);
        	
        	discountSchemeId = ((Integer) row.get(getAlias() + "." + DISCOUNT_SCHEME_ID)).intValue();
        	
        	java.util.Date offerStart = (java.util.Date) row.get(getAlias() + "." + OFFER_START);
        	java.util.Date offerEnd = (java.util.Date) row.get(getAlias() + "." + OFFER_END);
        	java.util.Date now = new java.util.Date(PersistenceManager.getTimeInMillis());
        	
        	if(now.getTime()<offerStart.getTime() || now.getTime()>offerEnd.getTime()) {
        		throw new Exception("This promotion has expired.");
        	}
        	
        	discountPercent = ((Number) row.get(getAlias() + "." + DISCOUNT_PERCENTAGE)).floatValue();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return new Pair(new Integer(discountSchemeId), new Float(discountPercent));
	}
	
	
	/**
	 * Does the same lookup and expiry check as getPromotionDiscountPercent on the manager's
	 * connection, and also returns the scheme type: Triplet(Integer id, Float percentage, Integer
	 * scheme type). A code with no match gives null; an SQLException is printed and gives (0, 0.0,
	 * 0).
	 */
	public Triplet getPromotionDiscountPercentDetails (String promotionCode) throws Exception
	{
        float discountPercent = 0;
        int discountSchemeId = 0;
        int schemeTypeDomainId = 0;
        
        try {
        	Vector rows = getRows(getPersistenceManager().getConnection(), " where code='" + promotionCode.toUpperCase().replace("'", "''") + "'");
        	
        	if(rows.size() <= 0) {
        		return null;
        	}
        	Hashtable row = (Hashtable)rows.get(0);
        	        	
        	discountSchemeId = ((Integer) row.get(getAlias() + "." + DISCOUNT_SCHEME_ID)).intValue();
        	
        	java.util.Date offerStart = (java.util.Date) row.get(getAlias() + "." + OFFER_START);
        	java.util.Date offerEnd = (java.util.Date) row.get(getAlias() + "." + OFFER_END);
        	java.util.Date now = new java.util.Date(PersistenceManager.getTimeInMillis());
        	
        	if(now.getTime()<offerStart.getTime() || now.getTime()>offerEnd.getTime()) {
        		throw new Exception("This promotion has expired.");
        	}
        	
        	discountPercent = ((Number) row.get(getAlias() + "." + DISCOUNT_PERCENTAGE)).floatValue();
        	
        	schemeTypeDomainId = ((Number) row.get(getAlias() + "." + SCHEME_TYPE_DOMAIN_ID)).intValue();
        	
			} catch (SQLException e) {
			e.printStackTrace();
		}

		return new Triplet(new Integer(discountSchemeId), new Float(discountPercent), new Integer(schemeTypeDomainId));
	}
	
	
	
	/**
	 * Lists transaction-based schemes (scheme type 1081, the transaction-based constant) that are
	 * activated by transaction price and offer a percentage discount. The offer window must
	 * strictly contain today's date, and both bounds are bound to that same date.
	 */
	public static DataTable getTransactionDiscountDetails (Connection conn) throws Exception
	{
		String sql = "select * from discount_scheme where scheme_type_domain_id=1081" +
		" and activation_type_domain_id = " + ACTIVATION_TYPE_TRANSACTION_PRICE + 
		" and offer_type_domain_id = " + OFFER_TYPE_DISCOUNT_PERCENTAGE + " and offer_end>? and offer_start<?";
		
		PreparedStatement stmt = conn.prepareStatement(sql);
		
		stmt.setDate(1, new java.sql.Date(new java.util.Date().getTime()));
		stmt.setDate(2, new java.sql.Date(new java.util.Date().getTime()));
		
		return new DataTable(stmt);
	}
	
	/**
	 * Reads the scheme row by id on the manager's connection. It answers true only when the
	 * activation type is the once-only promotional code type; a missing row gives false.
	 */
	public boolean isPromotionalCodeUseOnlyOnceDiscount(Integer discountSchemeId)throws Exception
	{	
		String sql = "select * from discount_scheme where discount_scheme_id = " + discountSchemeId;
		DataTable dt = new DataTable(sql, getPersistenceManager().getConnection());
		boolean toReturn = false;
		if(dt.getRowCount().intValue() > 0) {
			DataRow r = dt.getRow(0);
			if(r.getItemAsInteger("activation_type_domain_id").intValue() == ACTIVATION_TYPE_PROMOTIONAL_CODE_ONCE_ONLY) {
				toReturn = true;
			}
		}	
		return toReturn;
	}
	
	/**
	 * Collects the standard article ids a scheme covers, expanding classification folders. The
	 * first query lists the vendor articles linked directly to the scheme: standard articles go
	 * into results and classification articles into foldersToInclude. Each later round queries the
	 * children of all pending folders, moves those folders to foldersChecked and queues any new
	 * folders, until none are pending. foldersChecked stops a folder from being expanded twice.
	 * Rows whose list class is 45 are skipped in every round. An article reached through several
	 * folders is added each time, since results are not de-duplicated.
	 */
	public static ArrayList<Integer> getAllDiscountSchemeProductsForWeb(Connection conn, int discountSchemeId) {
    	ArrayList<Integer> results = new ArrayList<Integer>();
    	ArrayList<Integer> foldersToInclude = new ArrayList<Integer>();
    	ArrayList<Integer> foldersChecked = new ArrayList<Integer>();
    	
		String sql = "";
		
		sql += " SELECT va.vendor_article_id, a.article_type_domain_id, COALESCE(lcc.list_class_id, 0)";
		sql += " FROM vendor_article_clsfn_discount vacd";
		sql += " left join vendor_article_clsfn vac on vacd.vendor_article_clsfn_id = vac.vendor_article_clsfn_id  "; 
		sql += " left join vendor_article va on va.vendor_article_id = vac.vendor_article_id2 ";
		sql += " left join list_class_clsfn lcc on lcc.object_id = va.vendor_article_id ";
		sql += " left join list_class lc on lc.list_class_id = lcc.list_class_id and lc.list_class_hdr_id =60 ";
        sql += " left join article a on va.article_id = a.article_id";
		sql += " WHERE vacd.discount_scheme_id = " + discountSchemeId;
		sql += " GROUP by va.vendor_article_id";

		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.createStatement();
		    rs = stmt.executeQuery(sql);
		    
			while (rs.next()) {
				if(rs.getInt(3) != 45) { // Skip articles classified under list class 45
					if(rs.getInt(2) == Article.ARTICLE_TYPE_STANDARD_ARTICLE) {
						results.add(rs.getInt(1));
					}
					else if(rs.getInt(2) == Article.ARTICLE_TYPE_CLASSIFICATION && 
							!foldersToInclude.contains(rs.getInt(1)) && 
							!foldersChecked.contains(rs.getInt(1))) {
						foldersToInclude.add(rs.getInt(1));
					}
				}
			}
			
			// Walk down into the collected folders until no new folders are found
			while(foldersToInclude.size() > 0) {
			
				// Example: a scheme is linked to article 500 and folder 40; folder 40 holds 501
				// and folder 41, which holds 502. Round one gives results [500] with [40] pending,
				// round two gives [500, 501] with [41] pending, and round three gives [500, 501,
				// 502] with nothing pending, which ends the loop. Each round first closes the
				// previous result set and statement and opens a fresh statement.
				rs.close();
				stmt.close();
		    	stmt = conn.createStatement();
						
				String sql1 = "SELECT va.vendor_article_id, a.article_type_domain_id, COALESCE(lcc.list_class_id, 0) ";
				sql1 += " FROM vendor_article_clsfn vac ";
				sql1 += " left join vendor_article va on vac.vendor_article_id2 = va.vendor_article_id ";
				sql1 += " left join article a on va.article_id = a.article_id ";
				// List class 45 is joined directly here, so COALESCE yields 45 for such children
				// and 0 otherwise.
				sql1 += " left join list_class_clsfn lcc on lcc.object_id = va.vendor_article_id and lcc.list_class_id = 45 ";
				sql1 += " WHERE vac.vendor_article_id1 in ";
				// The pending list's text, such as [40, 41], becomes the IN list (40, 41).
				sql1 += foldersToInclude.toString().replace("[", "(").replace("]", ")");
				sql1 += " group by 1";
				
				// Folders are marked checked before the query runs, so a folder found again among
				// its own descendants is not queued a second time.
				foldersChecked.addAll(foldersToInclude);
				foldersToInclude.clear();
				
				rs = stmt.executeQuery(sql1);
					
				while (rs.next()) {
					if(rs.getInt(3) != 45) { // Skip articles classified under list class 45
						if(rs.getInt(2) == Article.ARTICLE_TYPE_STANDARD_ARTICLE) {
							results.add(rs.getInt(1));
						}
						else if(rs.getInt(2) == Article.ARTICLE_TYPE_CLASSIFICATION && 
								!foldersToInclude.contains(rs.getInt(1)) && 
								!foldersChecked.contains(rs.getInt(1))) {
							foldersToInclude.add(rs.getInt(1));
						}
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			ExceptionManager.writeToErrorLog(e);
		} finally {
			try {
				if(stmt != null) {
					stmt.close();
					stmt = null;
				}
			} catch (SQLException e) {
				// nop
			}
		}
		return results;		
	}
	
	/**
	 * Lists (Integer id, String description) pairs for schemes whose offer window strictly
	 * contains the database's CURRENT_TIMESTAMP. Each scheme must be linked to a vendor article
	 * indexed under the root in either master_clsfn_index or master_article_index. GROUP BY 1
	 * leaves one row per scheme. SQL errors are printed and logged, and the list gathered so far
	 * is returned.
	 */
	public static ArrayList<Pair> getAllDiscountSchemesForWebSite(Connection conn, int rootVendorArticleId) {
    	ArrayList<Pair> results = new ArrayList<Pair>();

		String sql = "";
		
		sql += " SELECT ds.discount_scheme_id, ds.description ";
		sql += " FROM vendor_article_clsfn_discount vacd ";
		sql += " left join discount_scheme ds on vacd.discount_scheme_id = ds.discount_scheme_id ";
		sql += " left join vendor_article_clsfn vac on vacd.vendor_article_clsfn_id = vac.vendor_article_clsfn_id "; 
		sql += " left join vendor_article va on vac.vendor_article_id2 = va.vendor_article_id  ";
		sql += " left join article a on va.article_id = a.article_id ";
		sql += " left join master_clsfn_index mci on va.vendor_article_id = mci.vendor_article_id ";
		sql += " left join master_article_index mai on va.vendor_article_id = mai.vendor_article_id ";
		sql += " WHERE ds.offer_start < CURRENT_TIMESTAMP ";
		sql += " and ds.offer_end > CURRENT_TIMESTAMP ";
		sql += " and (mci.root_vendor_article_id = " + rootVendorArticleId + " or mai.root_vendor_article_id = " + rootVendorArticleId + ") ";
		sql += " GROUP by 1 ";

		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.createStatement();
		    rs = stmt.executeQuery(sql);
		    
			while (rs.next()) {
				results.add(new Pair(rs.getInt(1), rs.getString(2)));
			}
		} catch (SQLException e) {
			e.printStackTrace();
			ExceptionManager.writeToErrorLog(e);
		} finally {
			try {
				if(stmt != null) {
					stmt.close();
					stmt = null;
				}
			} catch (SQLException e) {
				// nop
			}
		}
		return results;		
	}

    /**
     * Selects schemes linked to any classification link on the path from the article to the
     * brochure root, as given by VendorArticleClsfn.getAllClsfnsToRoot. The schemes are filtered
     * by scheme type, by offer_end after today and by the optional pairs, built as in
     * getApplicableDiscountV2Schemes. Each row also carries the linked vendor article id and its
     * article type.
     */
    public static DataTable getAvailableDiscountSchemesForWeb(Connection conn,
							    				int brochureTreeRootVendorArticleId,
							    				int vendorArticleId,
							    				int discountSchemeTypeDomainId, // 1080, 1081, 1082
							    				ArrayList<Pair> activationTypeIdAndOfferTypeIdPairs) throws Exception
    {
        // activation_amount is COALESCEd to 0 and cast to an integer in SQL, so a scheme with no
        // amount reads as 0.
        String sql = "SELECT ds.discount_scheme_id, ds.description, ds.offer_start, ds.offer_end, ds.root_vendor_article_id, ds.scheme_type_domain_id,ds.offer_type_domain_id, ds.offer_vendor_article_id, ds.discount_percentage, ds.discount_amount, ds.voucher_valid_period_months, ds.activation_type_domain_id, CAST( COALESCE(ds.activation_amount,0)as SIGNED)  AS  'activation_amount', ds.scheme_visibility_domain_id, va.vendor_article_id, a.article_type_domain_id ";
    	sql += " ";
    	sql += " FROM  vendor_article_clsfn vac ";
    	sql += " left join vendor_article_clsfn_discount vacd on vacd.vendor_article_clsfn_id = vac.vendor_article_clsfn_id ";
    	sql += " left join vendor_article va on vac.vendor_article_id2 = va.vendor_article_id  ";
    	sql += " left join discount_scheme ds on vacd.discount_scheme_id = ds.discount_scheme_id ";
        sql += " left join article a on a.article_id = va.article_id ";
    	sql += " WHERE ds.offer_end > ?   ";
        if(activationTypeIdAndOfferTypeIdPairs != null) {
            sql += " and (";
            for(int i=0; i<activationTypeIdAndOfferTypeIdPairs.size(); i++) {
                sql += "(activation_type_domain_id = " + activationTypeIdAndOfferTypeIdPairs.get(i).get(0) + " and offer_type_domain_id = " + activationTypeIdAndOfferTypeIdPairs.get(i).get(1) + ")";
                if(i<(activationTypeIdAndOfferTypeIdPairs.size()-1)) {
                    sql += " or ";
                }
            }
            sql += ")";
        }
        
    	sql += " and ds.scheme_type_domain_id = " + discountSchemeTypeDomainId;
    	sql += " and vacd.vendor_article_clsfn_id in ";
    	// The list's text, such as [901, 902], becomes the IN list (901, 902).
    	sql += VendorArticleClsfn.getAllClsfnsToRoot(conn, vendorArticleId, brochureTreeRootVendorArticleId).toString().replace('[', '(').replace(']', ')');
    	

    	PreparedStatement stmt = conn.prepareStatement(sql);
    	
    	// The only bind parameter is today's date, the offer_end lower bound.
    	stmt.setDate(1, new java.sql.Date(new java.util.Date().getTime()));
    	
    	DataTable discountSchemeData = new DataTable(stmt);
    	
        // Each row's ACTIVATION_AMOUNT item is read as a String and replaced by its Integer value;
        // for example, "50" becomes 50, and text that is not an integer throws
        // NumberFormatException. Both branches return the same table, so an empty result comes
        // back unchanged.
        if(discountSchemeData.getRowCount().intValue() > 0){
            for(int i=0; i<discountSchemeData.getRowCount().intValue(); i++){
                DataRow temprowDataRow = discountSchemeData.getRow(i);
                temprowDataRow.setItem("ACTIVATION_AMOUNT", Integer.valueOf(Integer.parseInt((String)temprowDataRow.getItem("ACTIVATION_AMOUNT"))));  
            }
            return discountSchemeData;
        }else{
            return discountSchemeData;
        }
    	    			
    }
}
