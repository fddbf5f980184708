/*
 * Maps the domain_data table, where each row hangs under a parent row through
 * domain_type_domain_id, to single-value lookups and to an editable Swing tree. rebuildTree loads
 * the top-level rows named in the editable list, and recurseBuildTree descends through their
 * children; for multi-parent pairs such as carriage bands and regions it also adds synthetic nodes
 * showing the combination rows. Tree model events and renameNode write inserts, renames and
 * deletes at once, or queue them in the SQL cache when a persistence thread owner is set.
 * setAttributeValue records which nodes were edited, and writeTree saves those nodes and commits.
 * Static helpers cover VAT codes, composite rates, price points, selling brands and get-or-create
 * rows, and several settings are cached in static fields.
 */
package co.obvanex.persistence;

import co.obvanex.model.dndtree.DefaultXMLTreeBuilderHandler;
import co.obvanex.model.dndtree.DnDTreeNode;
import co.obvanex.model.dndtree.DnDTreeNodeVisitor;
import co.obvanex.model.dndtree.XMLTreeWalker;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.Triplet;
import co.obvanex.model.utils.data.DataRow;
import co.obvanex.model.utils.data.DataTable;
import co.obvanex.model.utils.helpers.ArrayHelper;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.model.website.WebSite;
import co.obvanex.persistence.utils.XMLTree;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.event.TreeModelEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Implements XMLTree so DefaultXMLTreeBuilderHandler and XMLTreeWalker can call back into it for
 * nodes. Tree state (rootNode, treePathForKey, currentLevel, changedNodes) lives in the instance,
 * so one instance holds one tree. The cached settings and lists further down are static and shared
 * by every instance.
 */
public class Domain  extends AbstractPersistenceObject implements XMLTree {
    /**
     * Attribute key under which createNode stores domain_type_domain_id1 when it is positive.
     * writeTree reads the same key by its literal text.
     */
    public static String ATTRIBUTE_TYPE1 = "type1";
    /**
     * Each pair names a first and a second parent domain whose children are crossed.
     * treeNodesInserted adds one combination row per child of the other parent, keeping the second
     * parent's child in domain_type_domain_id and the first parent's child in
     * domain_type_domain_id1. The one pair is CARRIAGE_BANDS with CARRIAGE_REGIONS.
     */
    public final static int[][] MULTI_PARENT_KEY_PAIRS = new int[][]{{18,19}};

    /**
     * Top-level ids that rebuildTree loads. The list is turned into the instance vector
     * editableDomains at construction, and a top-level row outside it does not appear in the tree.
     */
    public static int[] EDITABLE_DOMAINS = new int[]{18,19,21,24,25,29,32,34,43,45,48,53,57,58,70,86,8500,8501,8502,8503,8510,8511,8512,8513,100001,100002};
    /**
     * treeNodesChanged skips the description update for a node whose parent's key is in this list,
     * so children of PRICE_POINTS keep their stored description when edited in the tree.
     */
    public static int[] NON_RENAMABLE_DOMAINS = new int[]{53};
    public final static int[] READ_ONLY_DOMAIN_NODES =  {1500,1200,1203,1700,1701,1702,1750,2000,2005,2010,2100,5200,5201,5202,5203,5204,5205,5300,5301};
    /**
     * When set, getStandardRateVAT returns this value, rounded to two places, without querying. No
     * code in this class assigns it.
     */
    public static BigDecimal STANDARD_RATE_VATE = null;

    /**
     * Root of the tree. rebuildTree creates it once through createNode(-1, 0), which sets no key
     * attribute for a non-positive id. Later rebuilds only empty it, so the same object survives
     * every rebuild.
     */
    DnDTreeNode rootNode = null;
    /**
     * Handed to the builder handler on every rebuild. treeNodesInserted reads it with a domain id
     * string such as "19" to find the node of the other parent in a multi-parent pair.
     */
    private Hashtable treePathForKey = new Hashtable();

    public DefaultMutableTreeNode getRootNode() {
        return rootNode;
    }

    /**
     * The cast means only a DnDTreeNode can be set; any other DefaultMutableTreeNode throws
     * ClassCastException here.
     */
    public void setRootNode(DefaultMutableTreeNode rootNode) {
        this.rootNode = (DnDTreeNode) rootNode;
    }

    public static final String TABLE_NAME = "domain_data";
    public static final String ID_GENERATOR_NAME = "gen_domain_data_id";
    /**
     * Parent link: each row's domain_type_domain_id holds its parent's domain_id. Top-level rows
     * carry 0, which is what rebuildTree selects on.
     */
    public static final String DOMAIN_ID = "domain_id";
    public static final String DOMAIN_DESCRIPTION = "domain_description";
    public static final String DOMAIN_TYPE = "domain_type_domain_id";
    /**
     * Second link, used by combination rows and by composite VAT codes. recurseBuildTree leaves
     * rows with it set out of ordinary children, except under DISCOUNT_REASONS and DENOMINATIONS.
     */
    public static final String DOMAIN_TYPE1 = "domain_type_domain_id1";
    /**
     * domain_value is read as a float and written as a two-place BigDecimal. domain_value2 holds
     * text, which getDomainValueBoolean and getSellingBrandList read through explicit queries.
     */
    public static final String DOMAIN_VALUE = "domain_value";
    public static final String DOMAIN_VALUE1 = "domain_value1";
    public static final String DOMAIN_VALUE2 = "domain_value2";
    
    /**
     * Parent ids for VAT code rows. A VAT row whose domain_type_domain_id1 is
     * DOMAIN_TYPE_COMPOSITE_VAT_CODES marks a composite rate built by addCompositeVatRow.
     * getStandardRateVAT reads the VAT_CODE_T1 row by its literal id.
     */
    public static final int DOMAIN_TYPE_VAT_CODES = 7;
    public static final int DOMAIN_TYPE_COMPOSITE_VAT_CODES = 88;
    public static final int VAT_CODE_T0 = 1060;
    public static final int VAT_CODE_T1 = 1061;
    public static final int VAT_CODE_T6 = 1066;
    public static final int VAT_CODE_T7 = 1067;
    public static final int VAT_CODE_T9 = 1069;
    public static final int VAT_CODE_T11 = 100071;

    /**
     * CARRIAGE_BANDS and CARRIAGE_REGIONS form the multi-parent pair. When the system option
     * selects carriage by weight, rebuildTree omits the bands root and recurseBuildTree lets
     * region rows hold children. In that mode, inserts under regions add no combination rows.
     */
    public static final int CARRIAGE_BANDS = 18;    
    public static final int CARRIAGE_BAND_DEFAULT = 1500;
    public static final int CARRIAGE_REGIONS = 19;
    public static final int CARRIAGE_REGION_UK_MAINLAND = 1200;
    public static final int CARRIAGE_REGION_WORLDWIDE = 1203;
    
    public static final int NO_SALE_REASON_CODES = 29;
    public static final int NO_SALE_REASON_CODE_OTHER_WITHDRAW = 5200;
    public static final int NO_SALE_REASON_CODE_OTHER_DEPOSIT = 5201;
    public static final int NO_SALE_REASON_CODE_START_DAY = 5202;
    public static final int NO_SALE_REASON_CODE_END_DAY = 5203;
    public static final int NO_SALE_REASON_CODE_CASH_PICKUP = 5204;
    public static final int NO_SALE_REASON_CODE_CASH_DROPOFF = 5205;
    public static final int NO_SALE_REASON_CODE_VALUES = 30;
    public static final int NO_SALE_REASON_CODE_VALUE_NO_AMOUNT = 5250;
    public static final int NO_SALE_REASON_CODE_VALUE_AMOUNT_WITHDRAW = 5251;
    public static final int NO_SALE_REASON_CODE_VALUE_AMOUNT_DEPOSIT = 5252;
    
	public static final int DISCOUNT_TYPES =  31;
	public static final int DISCOUNT_TYPE_SCHEME = 5260;
	public static final int DISCOUNT_TYPE_PERCENT = 5261;
	public static final int DISCOUNT_TYPE_MONETARY = 5262;
    public static final int DISCOUNT_TYPE_PRICE_OVERRIDE = 5263;
    
	public static final int DISCOUNT_REASONS =  32;
	public static final int DISCOUNT_REASON_OTHER = 5300;
	public static final int DISCOUNT_REASON_CUSTOMER_LOYALTY = 5301;
	
	public static final int DISCOUNT_REASON_TYPES =  33;
	public static final int DISCOUNT_REASON_TYPE_FIXED = 5350;
	public static final int DISCOUNT_REASON_TYPE_VARIABLE = 5351;
	public static final int DISCOUNT_REASON_TYPE_BOTH = 5352;
	
	public static final int DENOMINATIONS = 34;
    public static final int PRICE_POINTS = 53;
    public static final int PRICE_GROUPS = 70;

    /**
     * Ids of single-value settings rows. The CACHE_ fields below hold their values after the first
     * read.
     */
    public static final int GLOBAL_TILL_SETTINGS = 57;    
    public static final int MAX_PERCENTAGE_DISCOUNT_ALLOWED = 7800;
    public static final int USE_FULFILMENT_LOCKING_SERVICE = 7801;
    public static final int ALLOW_OPERATOR_TO_PRICE_PRODUCTS_FROM_BLACKBOX = 7802;
    public static final int DESPATCH_OVER_COUNTER_PART_PAYMENTS = 7803;
    public static final int D0_NOT_DOWNLOAD_NON_CONNECT_EBAY_ORDERS = 7804;
    public static final int SORT_BIN_LOC_CODE_ON_PO_DOCS = 7806;
    /**
     * Static caches, filled on the first call of the matching getter and not reset anywhere in
     * this class. A later change to the stored row is therefore not seen by later calls.
     */
    public static Integer CACHE_MAX_PERCENTAGE_DISCOUNT_ALLOWED_VALUE = null;
    public static Boolean CACHE_USE_FULFILMENT_LOCKING_SERVICE_VALUE = null;
    public static Boolean CACHE_ALLOW_OPERATOR_TO_PRICE_PRODUCTS_FROM_BLACKBOX = null;
    public static Boolean CACHE_DESPATCH_OVER_COUNTER_PART_PAYMENTS = null;
    public static Boolean CACHE_D0_NOT_DOWNLOAD_NON_CONNECT_CHANNEL_ORDERS = null;
    public static Boolean CACHE_SORT_BIN_LOC_CODE_ON_PO_DOCS = null;

    public static final int SELLING_BRANDS = 58;
    public static final int CHANNEL_ATTRIBUTES = 80;
    public static final int CARRIER_TYPES = 86;
	public static final int GENERIC_YES_NO = 87;
	public static final int GENERIC_YES = 7950;
	public static final int GENERIC_NO = 7951;

    /**
     * recursiveLoopCounter counts the rows visited by recurseBuildTree in one rebuild. A threshold
     * of 0, which rebuildTree sets, turns the count limit off.
     */
    int recursiveLoopCounter = 0;
    int recursiveLoopThreshold = 0;
    /**
     * Depth of the row being built, set on entry to each recurseBuildTree call. createNode reads
     * it, so it also shapes nodes created after a child call has returned.
     */
    int currentLevel = 0;

    /**
     * Set by rebuildTree when the handler rejected items; this class does not read it.
     */
    String exceptionWarningMessage = null;
    /**
     * Starts from EDITABLE_DOMAINS. On each rebuild, recurseBuildTree appends the ids of
     * PRICE_POINTS children and, in weight mode, of CARRIAGE_REGIONS children. The vector
     * therefore grows with repeats, and later root queries carry those ids in their IN list.
     */
    Vector editableDomains = ArrayHelper.convertArrayToVector(EDITABLE_DOMAINS);
    Vector nonRenamableDomains = ArrayHelper.convertArrayToVector(NON_RENAMABLE_DOMAINS);
    
    
    /**
     * Starts true. Every method that writes tree changes returns at once while it is true, so
     * setReadOnly(false) must come first.
     */
    boolean readOnly = true;
    
    /**
     * A positive value sends writes into the SQL cache under this id instead of running them at
     * once; 0 means run now.
     */
    private int persistenceThreadId = 0;
    /**
     * Keys, as strings, of nodes whose attributes changed since the last writeTree; null when
     * nothing has changed. writeTree saves only these nodes.
     */
    private ArrayList changedNodes;
    /**
     * True while rebuildTree runs its queries, so attribute values set during building are not
     * recorded as edits.
     */
    private boolean isBuildingTree = false;

    /**
     * Static list that writeTree appends to for each saved price group, holding the site code, the
     * code, the amount and the stored procedure's first result column. Nothing in this class
     * clears it.
     */
    public static ArrayList<String[]> changedPriceGroupCode = new ArrayList<String[]>();
    
    /**
     * Registers the table name, id generator, columns, labels and primary key with the inherited
     * metadata. domain_value2 is left out of the column list.
     */
    public Domain(PersistenceManager persistenceManager) throws Exception {
        super(persistenceManager);

        setTableName(TABLE_NAME);
        setIDGeneratorName(ID_GENERATOR_NAME);
        setColumnList(
            new String[]{DOMAIN_ID, DOMAIN_DESCRIPTION, DOMAIN_TYPE, DOMAIN_TYPE1, DOMAIN_VALUE, DOMAIN_VALUE1});
        setColumnLabelsList(
                new String[]{"Domain Id", "Description", "Type", "Type1", "Value", "Value1"});

        setPrimaryKeyColumnName(Domain.DOMAIN_ID);
    }

    // doubles single quotes so the value can be placed inside an SQL string literal
    private static String escapeSql(String value) {
        // A null value stays null, so a caller that wraps the result in quotes gets the text
        // 'null'.
        return value == null ? null : value.replace("'", "''");
    }

    public Object getAttributeValue(DefaultMutableTreeNode node, String attributeType) {
        return ((DnDTreeNode) node).getAttributeValue(attributeType);
    }

    /**
     * Reads the description through the inherited column getter, keyed by the primary key set in
     * the constructor, and casts it to String.
     */
    public String getDescription(int domainId) {
        return (String) getColumnIgnoreExceptions(domainId, DOMAIN_DESCRIPTION);
    }

    public String getDescription(Connection conn, int domainId) {
        return (String) getColumnIgnoreExceptions(conn, domainId, DOMAIN_DESCRIPTION);
    }
    
    /**
     * Returns null for a null connection, an unknown id or any failure, and logs the failure. The
     * statement is closed in every case.
     */
    public static String getDomainDescription(Connection conn, int domainId) {
    	if ( conn == null ) return null;
    	
        String desc = null;
        String sql = "select " + DOMAIN_DESCRIPTION + " from " + Domain.TABLE_NAME + " ";

        String whereClause = " where " + DOMAIN_ID + " = " + domainId;
        Statement stmt = null;
        try {
            stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(sql + whereClause);
            if (rs.next()) {
                desc = rs.getString(1);
            }
        } catch (Exception ee) {
            ExceptionManager.writeToErrorLog(ee);
            ee.printStackTrace();
        }
        finally {
        	if ( stmt != null ) try { stmt.close(); } catch (Exception e) { }
        }
        return desc;
    }

    /**
     * True only when the first non-blank character of domain_value2 is Y or y. For example, " yes"
     * trims to "yes" and gives true, while "No" gives false. Null or empty text throws inside the
     * try, which also ends in false.
     */
    public boolean getDomainValueBoolean(int domainId) throws SQLException {
        boolean returnVal = false;
        try {
            String value = getDomainValue2(getPersistenceManager().getConnection(), domainId);
			returnVal =  value.trim().substring(0,1).equalsIgnoreCase("Y");
        }
        catch(Exception e) {
        	returnVal = false;
        }
        return returnVal;
    }
    
    /**
     * Instance form that uses the persistence manager's connection.
     */
    public float getDomainValue(int domainId) throws SQLException {
        return getDomainValue(getPersistenceManager().getConnection(), domainId);
    }

    /**
     * Returns domain_value as a float, or 0 for a null connection or a missing row; a null column
     * also reads as 0 through getFloat. Query errors are printed and give 0, but a failure to
     * create the statement propagates to the caller.
     */
    public static float getDomainValue(Connection conn, int domainId) throws SQLException {
    	if ( conn == null ) return 0F;
        float domainValue = 0F;
        String sql = "select " + DOMAIN_VALUE + " from " + Domain.TABLE_NAME + " ";

        String whereClause = " where " + DOMAIN_ID + " = " + domainId;
        Statement stmt = conn.createStatement();
        try {
            ResultSet rs = stmt.executeQuery(sql + whereClause);
            if (rs.next()) {
                domainValue = rs.getFloat(1);
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        finally {
            stmt.close();
        }
        return domainValue;
    }

    /**
     * Returns domain_value2 as text, or null for a null connection, a missing row or a null
     * column. Unlike getDomainValue, query errors propagate to the caller after the statement is
     * closed.
     */
    public static String getDomainValue2(Connection conn, int domainId) throws SQLException {
    	if ( conn == null ) return null;
        String domainValue = null;
        String sql = "select " + DOMAIN_VALUE2 + " from " + Domain.TABLE_NAME + " ";
        String whereClause = " where " + DOMAIN_ID + " = " + domainId;
        Statement stmt = conn.createStatement();
        try {
            ResultSet rs = stmt.executeQuery(sql + whereClause);
            if (rs.next()) {
                domainValue = rs.getString(1);
            }
        } 
        finally {
            stmt.close();
        }
        return domainValue;
    }


    /**
     * With no owner, the delete runs at once on the persistence manager's connection. With an
     * owner, it is queued in the SQL cache and runs when that thread is executed, as writeTree
     * does.
     */
    public void remove(int domainId, Integer persistenceThreadOwner) throws SQLException {
        String sql =
            "DELETE FROM " + tableName + " WHERE " + Domain.DOMAIN_ID +
            " = " + domainId;

        if (persistenceThreadOwner == null) {
            Statement stmt = getPersistenceManager().getConnection().createStatement();
            try {
                stmt.executeUpdate(sql);
            } finally {
                if (stmt != null)
                    stmt.close();
            }
        } else {
            persistenceManager.getSqlCache().addStoredSQLStatement(persistenceThreadOwner, sql);
        }
    }
    
    /**
     * Finds the article behind the vendor article and returns getCarriageChargesForBand for its
     * carriage_band_domain_id. Returns null when the vendor article is not found.
     */
    public Triplet getCarriageCharges(int vendorArticleId, boolean allCols) throws SQLException {
    	String sql =  "select a.carriage_band_domain_id " + 
    					"from article a, vendor_article va " + 
    					"where va.article_id = a.article_id and " + 
    					"va.vendor_article_id = " + vendorArticleId;
    	Statement stmt = persistenceManager.getConnection().createStatement();
    	try {
    		ResultSet rs = stmt.executeQuery(sql);
    		if ( rs.next() ) {
    			int carriageBand = rs.getInt(1);
    			return getCarriageChargesForBand(carriageBand, allCols);
    		}
    		return null;
    		         	
    	} finally {
    		stmt.close();
    	}
    	
    }

    /**
     * Returns a Triplet of row vectors, column names and headers that stay aligned; allCols adds
     * three id columns to all three lists. Each row is a combination row for the band joined to
     * its region. For example, band 1500 with regions 1200 and 1203 gives two rows of region
     * description and charge, ordered by region id.
     */
    public Triplet getCarriageChargesForBand(int bandId, boolean allCols) throws SQLException {
    	
    	Vector data = new Vector();
    	Vector cols = new Vector();
    	Vector hdrs = new Vector();
    	
    	if ( allCols ) {
    		
    		cols.add("domain_id");
    		cols.add("band_domain_id");
    		cols.add("region_domain_id");
    	}
    	cols.add(DOMAIN_DESCRIPTION);
    	cols.add(DOMAIN_VALUE);
    	
    	if ( allCols ) {

    		hdrs.add("Domain Id");
    		hdrs.add("Band Domain Id");
    		hdrs.add("Region Domain Id");
    	}
    	hdrs.add("Carriage Region");
    	// The charge header carries the currency's default symbol, which is fetched on every call.
    	hdrs.add("Charge (" + getPersistenceManager().getCurrency().getDefaultCurrencySymbol() + ")");
    	
        // dd1 is the region row (its parent is CARRIAGE_REGIONS) and dd2 is the combination row.
        // dd2 has the region in domain_type_domain_id and the band in domain_type_domain_id1, the
        // same layout treeNodesInserted writes.
        String sql =  
        	"select dd2.domain_id, dd2.domain_type_domain_id1 band_domain_id, dd2.domain_type_domain_id region_domain_id, " + 
        	"dd1." + DOMAIN_DESCRIPTION + ", dd2." + DOMAIN_VALUE + " " + 
        	"from domain_data dd1, domain_data dd2 " + 
        	"where dd2.domain_type_domain_id = dd1.domain_id and " + 
        	"dd1.domain_type_domain_id = " + CARRIAGE_REGIONS + " and " + 
        	"dd2.domain_type_domain_id1 = " + bandId + " order by dd2.domain_type_domain_id " ;
        
    	Statement stmt = persistenceManager.getConnection().createStatement();
    	try {
    		ResultSet rs = stmt.executeQuery(sql);
    		while (rs.next()) {
    			Vector row = new Vector();
    			if ( allCols  ) {
    				
    				row.add(new Integer(rs.getInt(1)));
    				row.add(new Integer(rs.getInt(2)));
    				row.add(new Integer(rs.getInt(3)));
    			}
    			row.add(rs.getString(4));
    			row.add(new Float(rs.getFloat(5)));
    			data.add(row);
    		}
    	} finally {
    		stmt.close();
    	}
    	return new Triplet(data, cols, hdrs);
    }
    
    public PersistenceManager getPersistenceManager() {
        return persistenceManager;
    }

    /**
     * These XMLTree factory variants return null. Tree building here goes through createNode(int,
     * int) and createNode(int, int, boolean).
     */
    public DnDTreeNode createGroup(int primaryKeyId, String groupDesc, int parentPrimaryKeyId, int type) {
        return null;
    }

	public DnDTreeNode createNode(int primaryKeyId, int parentPrimaryKeyId, int type) {
        return  null;
    
    }
	
	public DnDTreeNode createNode(int primaryKeyId, String nodeDesc, int parentPrimaryKeyId, int linkageClsfnId, float linkageOverridePrice, float linkageOverrideQty, int filterItemId, String filterItemDesc, StringBuffer searchString, int type) {
	    return null;
	}

    /**
     * Ties the node's child flag to the build depth: while currentLevel is below 3 the node allows
     * children, and deeper rows become leaves.
     */
    @Override
    public DnDTreeNode createNode(int primaryKeyId, int parentPrimaryKeyId) {
        return createNode(primaryKeyId, parentPrimaryKeyId, currentLevel < 3);
    }

    /**
     * Builds a node for one row. The key is set only for positive ids, type holds the parent id as
     * an Integer, and clsfnkey is "1". The row's description becomes both the name attribute and
     * the displayed user object. A missing row leaves the node with empty text; an SQL error is
     * printed and the partly filled node is still returned.
     */
    public DnDTreeNode createNode(int primaryKeyId, int parentPrimaryKeyId, boolean allowsChildren) {

        DnDTreeNode node = new DnDTreeNode("", allowsChildren) {private static final long serialVersionUID = -3008656375651047359L; };
    
        if (primaryKeyId > 0) {
            node.setAttributeValue("key", "" + primaryKeyId);
        }
        node.setAttributeValue("type", new Integer(parentPrimaryKeyId));
        node.setAttributeValue("clsfnkey", "1");

        String sql = "select " + Domain.DOMAIN_DESCRIPTION + ", " + Domain.DOMAIN_VALUE + ", " + Domain.DOMAIN_VALUE1 + ", " + Domain.DOMAIN_VALUE2 + 
        			 ", " + Domain.DOMAIN_TYPE1
                     + " from " + Domain.TABLE_NAME + " where " + Domain.DOMAIN_ID + " = " + 
                     primaryKeyId;
        Statement stmt = null;
        try {
            try {
                stmt = getPersistenceManager().getConnection().createStatement();
                ResultSet rs = stmt.executeQuery(sql);
                if (rs.next()) {
                    String domainDesc = rs.getString(1);
                    float domainValue = rs.getFloat(2);
                    float domainValue1 = rs.getFloat(3);
                    String domainValue2 = rs.getString(4);
                    int domainType1 = rs.getInt(5); 
                    
                    node.setAttributeValue("name", domainDesc);
                    if (domainType1 > 0) {
                    	
                    	// type1 is set only for a positive link, so writeTree copies
                    	// domain_type_domain_id1 back only for rows that have one.
                    	node.setAttributeValue(ATTRIBUTE_TYPE1, new Integer(domainType1));
                    }
                    // Only nodes at depth 3 or more carry values. new BigDecimal(float) keeps the
                    // float's full binary expansion, so 0.1f is not exactly 0.1; writeTree rounds
                    // back to two places when saving.
                    if (currentLevel >= 3) {
                        node.setAttributeValue("value", new BigDecimal(domainValue));
                        node.setAttributeValue("value1", new BigDecimal(domainValue1));
                        if ( domainValue2 != null ) {
                        	
                        	node.setAttributeValue("value2", domainValue2);
                        }
                    }
                    node.setUserObject(domainDesc);
                }
            } finally {
            	if ( stmt != null ) stmt.close();
            }
        } catch (SQLException e) {
        	e.printStackTrace();
        }
        return node;
    }

    @Override
    public void rebuildNode(DnDTreeNode node) throws Exception {
    }

	/**
	 * Ignores fromNode and rebuilds the whole tree.
	 */
	public void rebuildTree(DnDTreeNode fromNode) throws Exception {
        rebuildTree();
    }

    @Override
	public void removeOrphanedNodes() throws SQLException {
    	// do nothing
    }
    
    @Override
	public void recurseUpdateNodeTreeDescriptions(DefaultMutableTreeNode node) throws SQLException {
    	// do nothing
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

	public boolean isReadOnly() {
        return readOnly;
	}

	public boolean isFilterApplied() {
	    return false;
	}

	public void setFilterApplied(boolean filterApplied) {
	}

	public void setLastFilterSetBy(int filterSetByNodeId) {
	}

	public int getLastFilterSetBy() {
	    return 0;
	}

	public void copyLinkClsfnValues(int oldClsfnId, int newClsfnId, int persistenceThreadOwnerId) throws SQLException {
	    // do nothing
	}

	public void setTreeCompromisedBy(int nodeId) {
	    // do nothing
	}

	public int getTreeCompromisedBy() {
	    return 0;
	}

	public ArrayList getArticleSets(int vendorArticleId) {
	    return null;
	}

	/**
	 * Saves the new description of each changed child. An empty name falls back to the value
	 * attribute rounded to two places (12.5 becomes '12.50'), and failing that to an empty
	 * literal. A non-empty name is quoted with its inner quotes doubled, because the row holds SQL
	 * literal text.
	 */
	public void treeNodesChanged(TreeModelEvent e) {
        if (isReadOnly()) {
            return;
        }
        if (e.getChildren() == null) {
            return;
        }

        for (int i = 0; i < e.getChildren().length; i++) {
            DnDTreeNode node = (DnDTreeNode) e.getChildren()[i];
            String key = (String)node.getAttributeValue("key");
            String name = (String) node.getUserObject();
            if (name == null || name.equals("")) {
                Object value = node.getAttributeValue("value");
                if (value != null) {
                    if (StringHelper.isNumber("" + value)) {
                        try {
                            name = "'" + new BigDecimal(((Number) value).floatValue()).setScale(2, BigDecimal.ROUND_HALF_UP) + "'";
                        } catch (Exception ee) {
                            ee.printStackTrace();
                        }
                    }
                }
                if ( name == null || name.equals("") ) {
                	name = "''";
                }
            } else {
                name = "'" + escapeSql(name) + "'";
            }
            // Skips nodes without a parent, nodes without a key, and children of
            // NON_RENAMABLE_DOMAINS. The parent's key is parsed as an Integer for that check.
            if (node.getParent() != null && key != null &&
                !nonRenamableDomains.contains((new Integer("" + ((DnDTreeNode) node.getParent()).getAttributeValue("key"))))) {
                Hashtable row = new Hashtable();
                row.put(Domain.DOMAIN_ID, key);
                row.put(Domain.DOMAIN_DESCRIPTION, name);
                try {
                    // Goes through the persistence manager's Domain and queues the update when an
                    // owner is set. A failure rolls back and logs, then the loop carries on with
                    // the next child.
                    persistenceManager.getDomain().update(row,
                    		getPersistenceThreadOwner() > 0 ? new Integer(getPersistenceThreadOwner()) : null);
                } catch (SQLException e1) {
                    try {
                        persistenceManager.rollback();
                        e1.printStackTrace();
                        ExceptionManager.writeToErrorLog(e1);
                    } catch (SQLException e2) {
                        e2.printStackTrace();
                        ExceptionManager.writeToErrorLog(e2);
                    }
                }


            }
        }
    }

    /**
     * Adds a row for each inserted child under the parent's key, then stores the new id on the
     * node as its key, with clsfnkey 0, so later edits update that row. Children of a parent keyed
     * "-1" are skipped.
     */
    public void treeNodesInserted(TreeModelEvent e) {

        if (isReadOnly()) {
            return;
        }

        DnDTreeNode parentNode = (DnDTreeNode) e.getTreePath().getLastPathComponent();

        for (int k = 0; k < e.getChildIndices().length; k++) {
            int insertedChildIndex = e.getChildIndices()[k];
            DnDTreeNode node = (DnDTreeNode) parentNode.getSuperChildAt(insertedChildIndex);

            String parentKey = (String)parentNode.getAttributeValue("key");
            
            if(parentKey.equals("-1")) {
            	continue;
            }

            
            // String concatenation turns a null user object into the text null instead of failing.
            String name = "" + node.getUserObject();
            // add a new record
            try {
                Hashtable row = new Hashtable();
                row.put(Domain.DOMAIN_TYPE, parentKey);
                row.put(Domain.DOMAIN_DESCRIPTION, "'" + escapeSql(name) + "'");

                // The returned id is used both as the node's key and as the link in the
                // combination rows added below.
                int newId =
                        persistenceManager.getDomain().add(row,
                        		getPersistenceThreadOwner() > 0 ? new Integer(getPersistenceThreadOwner()) : null);
                node.setAttributeValue("clsfnkey", new Integer(0));
                node.setAttributeValue("key", "" + newId);

                // check for special case carriage charges using sytem option of weights, in which case additional rows are not required
                boolean ignoreMultiPairs = false;
                // In weight mode only inserts under CARRIAGE_REGIONS skip the combination rows;
                // inserts under the bands parent still add them.
                if ( persistenceManager.getSystemOption().isCarriageModeWeight() ) {
                	ignoreMultiPairs = Integer.parseInt(parentKey) == Domain.CARRIAGE_REGIONS;
                }
                
                if ( ! ignoreMultiPairs ) {

                    // New child of the first parent, such as a band under 18: one zero-value row
                    // is added per child of the second parent. For example, regions 1200 and 1203
                    // give rows (type 1200, type1 new id) and (type 1203, type1 new id). The
                    // second parent's node is found through treePathForKey.
                    Pair pair = isMultiParentKeyPair(parentNode, true, false);
                    if (pair != null) {
                        DnDTreeNode parnode = (DnDTreeNode) ((TreePath) treePathForKey.get("" + pair.get(1)))
                                .getLastPathComponent();

                        for (int i = 0; i < parnode.getChildCount(); i++) {
                            DnDTreeNode childNode = (DnDTreeNode) parnode.getChildAt(i);
                            int childKeyId =
                                    Integer.parseInt("" + childNode.getAttributeValue("key"));

                            row = new Hashtable();
                            row.put(Domain.DOMAIN_TYPE, "" + childKeyId);
                            row.put(Domain.DOMAIN_TYPE1, "" + newId);
                            row.put(Domain.DOMAIN_VALUE, new BigDecimal(0));
                            persistenceManager.getDomain().add(row,
                            		getPersistenceThreadOwner() > 0 ? new Integer(getPersistenceThreadOwner()) : null);

                        }
                    }
                    // New child of the second parent, such as a region under 19: one zero-value
                    // row is added per child of the first parent. The new id goes in
                    // domain_type_domain_id and the band in domain_type_domain_id1.
                    pair = isMultiParentKeyPair(parentNode, false, true);
                    if (pair != null) {
                        DnDTreeNode parnode = (DnDTreeNode) ((TreePath) treePathForKey.get("" + pair.get(0)))
                                .getLastPathComponent();

                        for (int i = 0; i < parnode.getChildCount(); i++) {
                            DnDTreeNode childNode = (DnDTreeNode) parnode.getChildAt(i);
                            int childKeyId =
                                    Integer.parseInt("" + childNode.getAttributeValue("key"));

                            row = new Hashtable();
                            row.put(Domain.DOMAIN_TYPE, "" + newId);
                            row.put(Domain.DOMAIN_TYPE1, "" + childKeyId);
                            row.put(Domain.DOMAIN_VALUE, new BigDecimal(0));
                            persistenceManager.getDomain().add(row,
                            		getPersistenceThreadOwner() > 0 ? new Integer(getPersistenceThreadOwner()) : null);

                        }
                    }
                }

            } catch (SQLException e1) {
                try {
                    // A driver message containing this code is reported as a path that already
                    // exists; any other is reported with its raw message. In both cases the
                    // transaction is rolled back and the loop continues with the next index.
                    if ( e1.getMessage().indexOf("335544349") > -1 ) {
                        ExceptionManager.handleException(null, new Exception(new TreePath(node.getPath()) + " could not be added as it already exists. This is most likely a duplicate entry in the tree you are copying from. Please check, remove any duplicates and try again."));
                    }
                    else {
                        ExceptionManager.handleException(null, new Exception(new TreePath(node.getPath()) + " could not be added - reason: " + e1.getMessage()));
                    }
                    persistenceManager.rollback();
                    e1.printStackTrace();
                    ExceptionManager.writeToErrorLog(e1);
                } catch (SQLException e2) {
                    e2.printStackTrace();
                    ExceptionManager.writeToErrorLog(e2);
                }
            }
        }
    }

	/**
	 * Returns the first pair whose first member (primaryOnly), second member (secondaryOnly) or
	 * either member (neither flag) equals the node's key. A null or non-numeric key parses to 0,
	 * which matches no pair. For example, key "19" with secondaryOnly returns (18, 19), and with
	 * primaryOnly returns null.
	 */
	private Pair isMultiParentKeyPair(DnDTreeNode parentNode, boolean primaryOnly, boolean secondaryOnly) {
	    String parentKey = (String) parentNode.getAttributeValue("key");
	    
	    int parentId = 0;
	    try {
	        parentId = Integer.parseInt(parentKey);
	    } catch (NumberFormatException e) { 	}
	    
		for (int i = 0; i < MULTI_PARENT_KEY_PAIRS.length; i++) {
			int[] pair = MULTI_PARENT_KEY_PAIRS[i];
			boolean accept = false;
			if ( primaryOnly ) {
			    if ( pair[0] == parentId ) {
			        accept = true;
			    }
			}
			else if ( secondaryOnly ) {
                if ( pair[1] == parentId ) {
                    accept = true;
                }
			}
			else if ( pair[0] == parentId || pair[1] == parentId ) {
			     accept = true;
			}
			if ( accept ) {
				return new Pair(new Integer(pair[0]), new Integer(pair[1]));
			}
		}
		return null;
	}


    /**
     * Deletes the row of each removed child, or queues the delete for the owner thread. Children
     * removed straight from the root, and nodes whose key is null or the text "null", are left
     * alone. Rows of the removed node's descendants are not touched here.
     */
    public void treeNodesRemoved(TreeModelEvent e) {
        if (isReadOnly()) {
            return;
        }

        DnDTreeNode parentNode = (DnDTreeNode) e.getTreePath().getLastPathComponent();

        for (int i = 0; i < e.getChildren().length; i++) {
            DnDTreeNode node = (DnDTreeNode) e.getChildren()[i];
            String nodeKey = (String)node.getAttributeValue("key");
            try {
                if ( parentNode != null && parentNode.getParent() != null && nodeKey != null && ! nodeKey.equals("null") ) {
                    persistenceManager.getDomain().remove(Integer.parseInt(nodeKey),
                    		getPersistenceThreadOwner() > 0 ? new Integer(getPersistenceThreadOwner()) : null);
                }
            } catch (SQLException e1) {
                try {
                    persistenceManager.rollback();
                    e1.printStackTrace();
                    ExceptionManager.writeToErrorLog(e1);
                } catch (SQLException e2) {
                    e2.printStackTrace();
                    ExceptionManager.writeToErrorLog(e2);
                }
            }

        }
    }
    
    /**
     * Same write as treeNodesChanged for a single node, but without the NON_RENAMABLE_DOMAINS
     * check. An empty name quotes the value attribute as it stands, so 12.5 becomes '12.5' without
     * rounding.
     */
    public void renameNode(DnDTreeNode node, String name) {
        if (isReadOnly()) {
            return;
        }
        String key = (String)node.getAttributeValue("key");
        if (name == null || name.equals("")) {
        	Object value = node.getAttributeValue("value");
            name = "'" + value + "'";
            if ( name == null || name.equals("") ) {
            	name = "''";
            }
        } else {
            name = "'" + escapeSql(name) + "'";
        }
        if (node.getParent() != null && key != null) {
            Hashtable row = new Hashtable();
            row.put(Domain.DOMAIN_ID, key);
            row.put(Domain.DOMAIN_DESCRIPTION, name);
            try {
                persistenceManager.getDomain().update(row,
                		getPersistenceThreadOwner() > 0 ? new Integer(getPersistenceThreadOwner()) : null);
            } catch (SQLException e1) {
                try {
                    persistenceManager.rollback();
                    e1.printStackTrace();
                    ExceptionManager.writeToErrorLog(e1);
                } catch (SQLException e2) {
                    e2.printStackTrace();
                    ExceptionManager.writeToErrorLog(e2);
                }
            }
        }
    }

	public void treeStructureChanged(TreeModelEvent e) {
	    // do nothing
	}

	public int getPersistenceThreadOwner() {
	    return persistenceThreadId;
	}

	public void setPersistenceThreadOwner(int threadOwnerId) {
		persistenceThreadId = threadOwnerId;
	}

    /**
     * Records an edit for writeTree. The call is ignored while read-only or building, for a null
     * node or value, and when the value equals the current one. Otherwise the node's key string is
     * added to changedNodes. Edits to value or value1 also mark the owner thread dirty when an
     * owner is set.
     */
    public void setAttributeValue(DefaultMutableTreeNode node, String attributeType, Object value) {
        if (isReadOnly() || isBuildingTree) return;
        if (value != null && node != null && !value.equals(((DnDTreeNode) node).getAttributeValue(attributeType))) {
            ((DnDTreeNode) node).setAttributeValue(attributeType, value);
        	if ( changedNodes == null ) {
        		changedNodes = new ArrayList();
        	}
           	// A node without a key is recorded as the text null. writeTree compares the null key
           	// itself, which does not match that text, so keyless nodes are not saved.
           	changedNodes.add("" + ((DnDTreeNode) node).getAttributeValue("key"));

            if ((attributeType.equals("value") || attributeType.equals("value1")) && getPersistenceThreadOwner() > 0) {
                persistenceManager.getSqlCache().getPersistenceThread(new Integer(getPersistenceThreadOwner())).setDirty(true);
            }
        }
    }

    /**
     * Saves every node recorded in changedNodes, then runs the owner's queued statements and
     * commits once. Nothing happens while read-only; nodes that were not recorded are visited but
     * skipped.
     */
    public void writeTree() throws Exception, SAXException, ParserConfigurationException {
        if (isReadOnly()) {
            return;
        }
        
        // get data from tree node and convert to hashtable
        XMLTreeWalker walker = new XMLTreeWalker(this);
        walker.walkAllNodes((DnDTreeNode) getRootNode(), new DnDTreeNodeVisitor() {

            public void visit(DnDTreeNode node) {
	            
            	
            	String key = (String)node.getAttributeValue("key");
            	if ( changedNodes == null || ! changedNodes.contains(key) ) {
            		return;
            	}

		           
                String sql;
            	Object value = node.getAttributeValue("value");
                Object value1 = node.getAttributeValue("value1");
                Object type = node.getAttributeValue("type");
                Object name = node.getAttributeValue("name");
                Object type1 = node.getAttributeValue("type1");
                Object value2 = node.getAttributeValue("value2");
                
                
                int syncLevel = 0;
                String siteCode ="";
				try {
					// Sync level and site code are looked up again for each recorded node. On
					// failure they stay 0 and empty text, and the price-group check below then
					// compares name prefixes with empty text.
					syncLevel = Site.getSyncLevel(persistenceManager.getConnection(),persistenceManager.getTillId());
					siteCode = Site.getSiteCode(persistenceManager.getConnection(),persistenceManager.getSiteId());
				
				} catch (SQLException e3) {
					ExceptionManager.writeToErrorLog(e3);
				}
				
				// type is the parent id as an Integer, so equals(PRICE_GROUPS) matches through
				// autoboxing. Unless the sync level is 1, a price group is kept only if its name
				// is SITE:CODE for this site. With site code S1, "S1:GOLD" is saved, while
				// "S2:GOLD" or "GOLD" has its row deleted and the node is skipped.
				if (syncLevel !=1 && type != null && type.equals(PRICE_GROUPS) 
						&& (name == null || ((String) name).trim().equals("") || !((String) name).contains(":") 
						|| !((String) name).split(":")[0].equals(siteCode))){

						
						
							sql = "delete from  domain_data where domain_id = " + key;
							
							if ( getPersistenceThreadOwner() > 0 ) persistenceManager.getSqlCache().addStoredSQLStatement(new Integer(getPersistenceThreadOwner()), sql);
							else {
								
								Connection conn = persistenceManager.getConnection();
								Statement stmt = null;
								try {
									stmt = conn.createStatement();
									stmt.executeUpdate(sql);
								} catch (SQLException e) {
									ExceptionManager.writeToErrorLog(e);
								}
								finally { 
									if ( stmt != null ) 
										try { 
											stmt.close(); 
										} catch (SQLException e) { e.printStackTrace(); }
								}
							}
							return;
					}
				
							
                // Nodes with no parent, key or value are not saved. Every other recorded node gets
                // a single update built from its attributes.
                if (node.getParent() != null && key != null && value != null) {
                	
                    Hashtable row = new Hashtable();
                    
                    row.put(Domain.DOMAIN_ID, key);
                	// A non-numeric value is read as a flag by its first letter: y or t gives 1,
                	// and n or f gives 0. For example, Boolean.TRUE becomes "truexxxx" and then 1.
                	if ( value != null && ! StringHelper.isNumber("" + value)) {
	                	if (("" + value + "xxxx").toLowerCase().trim().startsWith("y") || ("" + value + "xxxx").toLowerCase().trim().startsWith("t"))  value = new Integer(1);
	                	if (("" + value + "xxxx").toLowerCase().trim().startsWith("n") || ("" + value + "xxxx").toLowerCase().trim().startsWith("f"))  value = new Integer(0);
                	}
                	// A value that is still a String is not written to domain_value; domain_value2
                	// is saved instead when present. Numbers are rounded half up to two places, so
                	// 12.456 is stored as 12.46.
                	if ( value instanceof String ) {
                		if ( value2 != null ) {
                		    row.put(Domain.DOMAIN_VALUE2, "" + value2);
                		}
                	}
                	else {
                		
                		row.put(Domain.DOMAIN_VALUE, new BigDecimal(((Number)value).floatValue()).setScale(2, BigDecimal.ROUND_HALF_UP));
                	}
                	
                	if ( value1 != null && StringHelper.isNumber("" + value1) ) {
                        row.put(Domain.DOMAIN_VALUE1, new BigDecimal(((Number)value1).floatValue()).setScale(2, BigDecimal.ROUND_HALF_UP));
                	}
                    if (type1 != null) {
                        row.put(Domain.DOMAIN_TYPE1, type1);
                    }

                    try {
                        persistenceManager.getDomain().update(row,
                        		getPersistenceThreadOwner() > 0 ? new Integer(getPersistenceThreadOwner()) : null);
                    } catch (SQLException e1) {
                        try {
                            persistenceManager.rollback();
                            e1.printStackTrace();
                            ExceptionManager.writeToErrorLog(e1);
                        } catch (SQLException e2) {
                            e2.printStackTrace();
                            ExceptionManager.writeToErrorLog(e2);
                        }
                    }


                    
                    /*call stored procedure for price group*/
                    
                    if(type != null && type.equals(PRICE_GROUPS) && name != null && value != null) {
                    	
                    	    	
				    	// After the row update, a price group's amount is also passed to
				    	// sp_update_price_code_price. Failures here are logged and do not undo the
				    	// update.
				    	try {
                            
                            String priceGroupSiteCode ="null";
                            String priceGroupCode ="null";
                            
                            // A name without a colon sends the whole name as the code and the text
                            // null as the site code, quoted like any other string.
                            if(((String) name).contains(":")) {
                                String[] temp = ((String) name).split(":");
                                priceGroupSiteCode =temp[0];
                                priceGroupCode     =temp[1];
                            }else{
                                priceGroupCode     =(String)name;
                            }
                            
                            // The amount is the attribute's own text, not the two-place value put
                            // in the row, and it goes into the SQL unquoted.
                            String priceGroupAmount = "null";
				    
						    if(value != null) {
						        priceGroupAmount = value.toString();
						    }                            
				    
							sql = "select * from sp_update_price_code_price ("
								+persistenceManager.getSiteId() + ", '" 
								+escapeSql(priceGroupSiteCode) + "','"
								+escapeSql(priceGroupCode) + "',"
								+priceGroupAmount + ",0,'')";
							
							Connection conn = persistenceManager.getConnection();
							Statement stmt = conn.createStatement();
							ResultSet set = null;
							try {
								set = stmt.executeQuery(sql);
								if(set.next()) {
								    // The first column of the procedure's first row is stored in
								    // changedPriceGroupCode together with the inputs.
								    String[] priceCodeDetails = {priceGroupSiteCode,priceGroupCode,priceGroupAmount,set.getInt(1)+""};
								    changedPriceGroupCode.add(priceCodeDetails);
								}
							} catch (SQLException e) {
								throw e;
							}finally {
								if(set !=null) {
									set.close();
								}
								if(stmt != null) {
									stmt.close();
								}
							}
								
						} catch (SQLException e1) {
								e1.printStackTrace();
								ExceptionManager.writeToErrorLog(e1);
							
						}
					
                    	
                    }
	            }
	            
            }

			public void postVisit(DnDTreeNode node) {
				// do nothing 				
			} 
        });

        // Queued statements run only after the whole walk, so the updates and deletes above land
        // together in one commit. changedNodes is cleared only if both calls return.
        persistenceManager.getSqlCache().executeThread(getPersistenceThreadOwner());
        persistenceManager.commit();
        changedNodes = null;
    }

    /**
     * Synchronized so two rebuilds do not interleave on the shared counters and root. Rebuilds in
     * place: the counters are reset, the root is created on first use and emptied afterwards, and
     * the handler gets treePathForKey and starts at the root.
     */
    public synchronized void rebuildTree() throws Exception {
    	
        DefaultXMLTreeBuilderHandler handler = new DefaultXMLTreeBuilderHandler(this);
        handler.setTreePathForKey(treePathForKey);
        int levelCount = 1;
        recursiveLoopCounter = 0;
        recursiveLoopThreshold = 0;
        if (rootNode == null) {
            rootNode = createNode(-1, 0);
            rootNode.setUserObject("Root");
        } else {
            rootNode.removeAllChildren();
        }

        handler.startElement(rootNode, "Root", true);
        // Vector.toString gives "[18, 19, ...]"; dropping the brackets leaves a comma list for the
        // IN clause. Only top-level rows (parent 0) in that list are loaded, ordered by
        // description.
        String sql = "SELECT " + Domain.DOMAIN_ID + ", " + Domain.DOMAIN_TYPE + ", " +
                     Domain.DOMAIN_TYPE1 + ", " + Domain.DOMAIN_DESCRIPTION +
                     ", " + Domain.DOMAIN_VALUE + " from " + Domain.TABLE_NAME + " where " + Domain.DOMAIN_TYPE +
                     " = 0 and "+ Domain.DOMAIN_ID  +" in ("+StringHelper.removeChar(StringHelper.removeChar(""+getEditableDomains(),']'),'[')+") " +
                     " order by " + Domain.DOMAIN_DESCRIPTION;
        Statement stmt = persistenceManager.getConnection().createStatement();
        try {
        	// Set inside the try, so the finally clears it even when a query fails.
        	isBuildingTree = true;
            ResultSet rs = stmt.executeQuery(sql);
            int syncLevel = 0;
            String siteCode = null;
            try {
                // Fetched once per rebuild and passed down. On failure the sync level stays 0 and
                // the site code null, so every price-group row is then left out of the tree.
                syncLevel = Site.getSyncLevel(persistenceManager.getConnection(),persistenceManager.getTillId());
                siteCode = Site.getSiteCode(persistenceManager.getConnection(),persistenceManager.getSiteId());
            
            } catch (SQLException e3) {
                ExceptionManager.writeToErrorLog(e3);
            }
            while (rs.next()) {
                int rootDomainId = rs.getInt(1);
                int rootDomainTypeId = rs.getInt(2);
                int rootDomainTypeId1 = rs.getInt(3);
                String rootDomainDesc = rs.getString(4);
                float rootDomainValue = rs.getFloat(5);
                boolean useIt = true;
                // In weight mode the carriage bands root is left out entirely.
                if ( persistenceManager.getSystemOption().isCarriageModeWeight() && rootDomainId == CARRIAGE_BANDS ) {
                	useIt = false;
                }
                
                if(useIt) {
	                recurseBuildTree(levelCount, rootDomainId, rootDomainTypeId, rootDomainTypeId1,
	                                 rootDomainDesc, rootDomainValue, handler, syncLevel, siteCode);
                }
            }
        } finally {
            if ( stmt != null ) stmt.close();
            isBuildingTree = false;
        }

        // Only the count of rejected items is kept, turned into a warning for the user.
        if (handler.getHandlerErrors() > 0) {
            exceptionWarningMessage = "" + handler.getHandlerErrors() + " items had a leaf node as their parent that does not allow children. These were rejected by the parent and have been added to the root node instead. The items are identified by an !! preceeding the name.";
        }
    }


    private Vector getEditableDomains() {
        return editableDomains;
    }

    /**
     * Adds one row, and its children when depth allows, to the tree through the handler.
     * levelCount starts at 1 in rebuildTree, so top-level rows sit at level 2 and their children
     * at level 3. isGroup, true below level 3, sets createNode's own child flag. allowsChildren,
     * passed to the handler, is true only for rows that have a parent.
     */
    private void recurseBuildTree(int levelCount, int domainId, int domainTypeId,
                                  int domainTypeId1, String domainDesc, float domainValue,
                                  DefaultXMLTreeBuilderHandler handler, int syncLevel, String siteCode) throws SQLException {
        levelCount++;
        currentLevel = levelCount;
        recursiveLoopCounter++;

        boolean allowsChildren = domainTypeId > 0;
        boolean isGroup = currentLevel < 3;
        
        // Children of PRICE_POINTS, and in weight mode children of CARRIAGE_REGIONS, become groups
        // that can hold their own children, and their ids are appended to editableDomains.
        if(domainTypeId == PRICE_POINTS) {
            allowsChildren = true;
            isGroup = true;
            editableDomains.add(new Integer(domainId));
        }
		if(domainTypeId == CARRIAGE_REGIONS && persistenceManager.getSystemOption().isCarriageModeWeight()) {
            allowsChildren = true;
            isGroup = true;
            editableDomains.add(new Integer(domainId));
		}
		
        // Price-group rows are dropped unless the sync level is 1 or the description starts with
        // this site's code and a colon. This check runs after the counters are raised, so dropped
        // rows still count toward the loop threshold.
        if (syncLevel != 1 && domainTypeId == PRICE_GROUPS && (domainDesc == null || domainDesc.trim().equals("") || 
        		!domainDesc.contains(":") || !domainDesc.split(":")[0].equals(siteCode))){
        		return;
		}
		
		
        // Three cases stop a row: the loop-count threshold, a depth of 50, or a parent on the
        // handler's stack that refuses children. In each case neither the row nor its subtree is
        // added.
        if (recursiveLoopThreshold > 0 && recursiveLoopCounter >= recursiveLoopThreshold) {
            System.out.println("THRESHOLD REACHED - Tree aborted!");
            // do nothing
        } else if (levelCount >= 50) {
            System.out.println("LEVEL THRESHOLD REACHED - Level aborted");
        } else if (handler.treeStack == null ||
                   ((DnDTreeNode) handler.treeStack.peek()).getAllowsChildren()) {

            DnDTreeNode node = createNode(domainId, domainTypeId, isGroup);
            handler.startElement(node, "" + domainId, allowsChildren);
            node.removeAllChildren(); 

            ArrayList childIds = new ArrayList();

            Statement stmt = null;
            try {
                // Loads ordinary children only; rows with domain_type_domain_id1 set are
                // combination rows and are skipped, except under DISCOUNT_REASONS and
                // DENOMINATIONS. An empty description is replaced by the value as text, so a
                // denomination with no description shows its value.
                String sql = "SELECT " + Domain.DOMAIN_ID + ", " + Domain.DOMAIN_TYPE + ", " +
                             Domain.DOMAIN_TYPE1 + ", case when " +  Domain.DOMAIN_DESCRIPTION + " is not null and " + Domain.DOMAIN_DESCRIPTION + " <> '' then " + Domain.DOMAIN_DESCRIPTION + " else ''||"+  Domain.DOMAIN_VALUE + " end, " + Domain.DOMAIN_VALUE + " from " + Domain.TABLE_NAME + " where " + Domain.DOMAIN_TYPE +
                             " = " + domainId + " and (" + Domain.DOMAIN_TYPE1 + " is null or " + domainId + " in (" + DISCOUNT_REASONS + "," + DENOMINATIONS + ")) ";
                // Denominations and price-point children sort by domain_type_domain_id1, then by
                // value; all other rows sort by description.
                if ( domainId == Domain.DENOMINATIONS || domainTypeId == Domain.PRICE_POINTS ) {
                	sql += "order by " + Domain.DOMAIN_TYPE1 + ", " + Domain.DOMAIN_VALUE + " ";  
                }
                else sql += "order by " + Domain.DOMAIN_DESCRIPTION;
                stmt = persistenceManager.getConnection().createStatement();
                ResultSet rs = stmt.executeQuery(sql);
                
                while (rs.next()) {
                    int childDomainId = rs.getInt(1);
                    int childDomainTypeId = rs.getInt(2);
                    int childDomainTypeId1 = rs.getInt(3);
                    String childDomainDesc = rs.getString(4);
                    float childDomainValue = rs.getFloat(5);
                    childIds.add(new Integer(childDomainId));
                    recurseBuildTree(levelCount, childDomainId, childDomainTypeId, childDomainTypeId1,
                                     childDomainDesc, childDomainValue, handler, syncLevel, siteCode);
                }
            } finally {
            	if ( stmt != null ) stmt.close();
            }
            // Closes this row's element before any synthetic node is opened, so the combination
            // view sits beside the row, not inside it.
            handler.endElement();

            // build super tree
            Pair pair = null;
            // Only a node whose key is the second member of a pair, the regions row 19, gets the
            // combination view. Its title joins the two parents' descriptions with " - ".
            pair = isMultiParentKeyPair(node, false, true);
            if (pair != null) {
            	int parentId1 = ((Integer)pair.get(0)).intValue();
            	int parentId2 = ((Integer)pair.get(1)).intValue();
            	String desc = getDescription(parentId1) + " - " + getDescription(parentId2);
                
            	boolean cont = true;
            	
            	// special case carriage charges using system option of weights
            	boolean isCarriageCharges = parentId1 == CARRIAGE_BANDS && parentId2 == CARRIAGE_REGIONS;
            	boolean isWeight = persistenceManager.getSystemOption().isCarriageModeWeight();
            	if ( isCarriageCharges && isWeight ) {
            		cont = false;
            	}
            	
            	if ( cont ) {

	            	// createNode(1, ...) gives the synthetic node the key "1" and loads row 1's
	            	// attributes; the user object is then replaced by the joined title.
	            	node = createNode(1, parentId1);
	                node.setUserObject(desc);
	                // always allow children, otherwise the start...end below won't happen
	                node.setAllowsChildren(true);
	                node.setAttributeValue("clsfnkey", "1");
	                handler.startElement(node, "" + node.getAttributeValue("key"), allowsChildren);
	                node.removeAllChildren(); 
	
	                stmt = null;
	                try {
	                    // Combination rows are those with domain_type_domain_id1 set whose
	                    // domain_type_domain_id is one of the region ids just collected, ordered
	                    // by band and then region.
	                    String sql = "SELECT " + Domain.DOMAIN_ID + ", " + Domain.DOMAIN_TYPE + ", " +
	                                 Domain.DOMAIN_TYPE1 + ", " + Domain.DOMAIN_DESCRIPTION +
	                                 ", " + Domain.DOMAIN_VALUE + " from " + Domain.TABLE_NAME + " where " +
	                                 Domain.DOMAIN_TYPE1 + " is not null and " + Domain.DOMAIN_TYPE +
	                                 " in (" + childIds.toString().substring(1, childIds.toString().length()-1) + ")" +
	                                 " order by " + Domain.DOMAIN_TYPE1+"," +   Domain.DOMAIN_TYPE ;
	                    
	                    stmt = persistenceManager.getConnection().createStatement();
	                    ResultSet rs = stmt.executeQuery(sql);
	                    while (rs.next()) {
	                        int childDomainId = rs.getInt(1);
	                        // type columns are read in swapped order
	                        int childDomainTypeId1 = rs.getInt(2);
	                        int childDomainTypeId = rs.getInt(3);
	                        String childDomainDesc = rs.getString(4);
	                        
	                        // Each combination node shows the band description, " - ", then the
	                        // region description; a row with type 1200 and type1 1500 shows the
	                        // description of 1500 first. currentLevel still holds the depth of the
	                        // last child built. When the regions row had children, these nodes are
	                        // therefore made as leaves carrying value and value1.
	                        childDomainDesc = getDescription(childDomainTypeId) + " - " + getDescription(childDomainTypeId1);
	                        
	                        node = createNode(childDomainId, childDomainTypeId);
	                        node.setUserObject(childDomainDesc);
	                        handler.startElement(node, "" + childDomainId, allowsChildren);
	                        node.removeAllChildren(); 
	                        handler.endElement();
	                    }
	                } finally {
	                	if ( stmt != null ) stmt.close();
	                }
	                handler.endElement();
            	}
            }
        }
    }

	/**
	 * True for T0, T7 and T9 only; any other id, including composite codes, counts as non-zero.
	 */
	public static boolean isZeroVatRate(int vatCodeDomainId) {
		if (vatCodeDomainId == VAT_CODE_T0 || vatCodeDomainId == VAT_CODE_T9 || vatCodeDomainId == VAT_CODE_T7) {
			return true;
		}
		else {
			return false;
		}
	}

    /**
     * Returns STANDARD_RATE_VATE when it is set; otherwise the domain_value of VAT_CODE_T1, or 15
     * when that row is missing or the query fails. The result is rounded half up to two places and
     * is not cached.
     */
    public static float getStandardRateVAT(Connection conn) {
        if (STANDARD_RATE_VATE != null) {
            return STANDARD_RATE_VATE.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
        } 
            
        BigDecimal stdRate = new BigDecimal(15);
        String sql = "select domain_value from domain_data where DOMAIN_ID = 1061";
        Statement stmt = null;
        try {
        	stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            
            if (rs.next()) {
                stdRate = new BigDecimal(rs.getFloat(1));
            }
            
        } catch (SQLException e) {
            e.printStackTrace();

        }
        finally {
        	if ( stmt != null ) try { stmt.close(); } catch (SQLException ee) { }
        }
        return stdRate.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
     }
    

    /**
     * Matches the value rounded to two places within one parent, so 20.004 looks for 20.00.
     * Returns the first matching id, or 0 when none matches or the query fails.
     */
    public int getDomainIdForValue(double domainValue, int typeDomainId) {
        
        int i = 0;
        String sql = "select domain_id from domain_data where DOMAIN_VALUE = " + new BigDecimal(domainValue).setScale(2, BigDecimal.ROUND_HALF_UP) +  " and " + DOMAIN_TYPE + "=" + typeDomainId;
        Statement stmt = null;
        try {
        	stmt = getPersistenceManager().getConnection().createStatement();
        	ResultSet rs = stmt.executeQuery(sql);
            if (rs.next()) {
                i =  rs.getInt(1);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }    
        finally {
        	if ( stmt != null ) try { stmt.close(); } catch (SQLException e) { }
        }
        return i;
    }

    /**
     * Returns the VAT code with this rate. When none exists it inserts one, titled "Custom VAT
     * Rate 12.50%" for 12.5. Returns 0 if the insert fails.
     */
    public int getOrAddVatAmount(double domainValue) {
        int domainId = getDomainIdForValue(domainValue, DOMAIN_TYPE_VAT_CODES);
        if (domainId == 0) {
            Hashtable<String,Object> row = new Hashtable();
            row.put(DOMAIN_DESCRIPTION, "'Custom VAT Rate "+new BigDecimal(domainValue).setScale(2, BigDecimal.ROUND_HALF_UP)+"%'");
            row.put(DOMAIN_VALUE, new BigDecimal(domainValue).setScale(2, BigDecimal.ROUND_HALF_UP));
            row.put(DOMAIN_TYPE, DOMAIN_TYPE_VAT_CODES);
            try {
                domainId =  add(row);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return domainId;
    }

    /**
     * Works like getOrAddVatAmount, but a new row gets domain_type_domain_id1 =
     * DOMAIN_TYPE_COMPOSITE_VAT_CODES and a three-place title. For example, 16.4567 looks up 16.46
     * and, if it is missing, inserts "T97 - Composite Rate 16.457%" with value 16.46. The lookup
     * ignores the composite link, so any VAT code with the same two-place value is reused.
     */
    private int addCompositeVatRow(double domainValue) {
    	int domainId = getDomainIdForValue(domainValue, DOMAIN_TYPE_VAT_CODES);
    	if (domainId == 0) {
    		
    		Hashtable<String,Object> row = new Hashtable();
    		row.put(DOMAIN_DESCRIPTION, "'T97 - Composite Rate "+new BigDecimal(domainValue).setScale(3, BigDecimal.ROUND_HALF_UP)+"%'");
    		row.put(DOMAIN_VALUE, new BigDecimal(domainValue).setScale(2, BigDecimal.ROUND_HALF_UP));
    		row.put(DOMAIN_TYPE, DOMAIN_TYPE_VAT_CODES);
    		row.put(DOMAIN_TYPE1, DOMAIN_TYPE_COMPOSITE_VAT_CODES);
    		try {
    			domainId =  add(row);
            } catch (SQLException e) {
            	ExceptionManager.writeToErrorLog(e);
                e.printStackTrace();
            }
    	}	
        return domainId;
    }
    
    /**
     * Deletes composite VAT rows that no vendor_article row points to; the left join leaves
     * vendor_article_id null for those rows. Errors are only logged.
     */
    private void deleteUnusedCompositeVatRows(Connection conn) {
        Statement stmt = null;
        try {
            stmt = conn.createStatement();
            String sql = "select dd." + DOMAIN_ID + " "+
            		" from domain_data dd left outer join vendor_article va "+ 
            		" on dd."+DOMAIN_ID+" = va.vat_code_domain_id where dd."+DOMAIN_TYPE+" = "+DOMAIN_TYPE_VAT_CODES+" " + 
            		"and dd."+DOMAIN_TYPE1+" = "+DOMAIN_TYPE_COMPOSITE_VAT_CODES  + " "+
            		" and  va.vendor_article_id is null ";
            ResultSet rs = stmt.executeQuery(sql);
            while(rs.next()){
            	int domainid = rs.getInt(1);
            	delete(domainid);
            }
        } catch (Exception e) {
        	ExceptionManager.writeToErrorLog(e);
        }
        finally {
        	if (stmt != null) try { stmt.close(); } catch (SQLException e) { }
        }
	}
    
    
    
    /**
     * Recomputes the composite VAT rate of compound owners. Given an owner id, that owner alone is
     * recalculated. Given a member id, each of its owners is recalculated only if it already
     * carries a composite code. Returns the code id of the last recalculated owner, or 0 when none
     * was recalculated.
     */
    public int addOrUpdateCompositeVatAmount(PersistenceManager pm, int compoundArticleOwnerOrMemberVaId, boolean isCompoundOwner) {
    	Connection conn = pm.getConnection();
    	float compoundPrice = 0.0f;
    	float compoundVat = 0.0f;
    	float compositeVat = 0.0f;
    	int domainId = 0;
    	ArrayList<Integer> compoundOwners = new ArrayList<Integer>();
    	boolean netPriceMode = pm.getSystemOption().getValueBoolean("[ConfigurationOptions, TillPreferences, NettPriceMode]");
    	try {
    		if(!isCompoundOwner){
    			ArrayList<Pair> compoundArticleOwners = ListClassClsfn.getCompoundArticleOwners(pm.getConnection(),compoundArticleOwnerOrMemberVaId);
    			for (int j = 0; j < compoundArticleOwners.size(); j++) {
		    		int ownerVaId = (Integer) compoundArticleOwners.get(j).get(0);
		    		compoundOwners.add(ownerVaId);
				}
    		}else{
    			compoundOwners.add(compoundArticleOwnerOrMemberVaId);
    		}
    		if(compoundOwners != null && compoundOwners.size() !=0){
	    		for (int i = 0; i < compoundOwners.size(); i++) {
	    			boolean isCalcCompositeVat =false;
	    			if(isCompoundOwner){
	    				isCalcCompositeVat = true;
				    }else{
				    	int origDomainId = VendorArticle.getVatCodeDomainId(conn,compoundOwners.get(i));
				    	isCalcCompositeVat = isCompositeVatRate( conn, origDomainId);
				    }
	    			// The rate is summed VAT × 100 divided by summed price, both weighted by
	    			// member quantity. For example, members (price 10, VAT 2, qty 2) and (price 5,
	    			// VAT 0, qty 1) give 4 × 100 / 25 = 16. addCompositeVatRow turns that into a
	    			// VAT code, which is set on the owner.
	    			if(isCalcCompositeVat){
	    				compoundPrice = 0.0f;
	    				compoundVat = 0.0f;
				    	Hashtable<Integer,Float> compoundMembers = ListClassClsfn.getCompoundArticleMembers(pm.getConnection(), pm.getVendorArticle().getArticleId(compoundOwners.get(i)));
				    	for (Integer articleId : compoundMembers.keySet()) {
    						Float qty = compoundMembers.get(articleId);
    						int vaIdMember = Article.getVendorArticleId(conn, articleId);
				    		Pair salePriceDetails = VendorArticle.getSalePriceAndVat(conn, vaIdMember,netPriceMode);
				    		System.out.println("qty "+ qty +"sale price "+((Number)salePriceDetails.get(0)).floatValue()+" vat " + ((Number)salePriceDetails.get(1)).floatValue());
				    		compoundPrice = compoundPrice + ((Number)salePriceDetails.get(0)).floatValue()*qty;
				    		System.out.println("Compound Price"+compoundPrice);
				    		compoundVat = compoundVat +  ((Number)salePriceDetails.get(1)).floatValue()*qty;
				    		System.out.println("Compound vat"+compoundVat);
				    	}
				    	compositeVat = (compoundVat * 100.0f)/compoundPrice;
				    	System.out.println("Composite vat"+compositeVat);
				    	domainId = addCompositeVatRow(compositeVat);
		    			VendorArticle.addSpecifiedField(pm, compoundOwners.get(i), "vat_code_domain_id", "" ,domainId+"");
	    			}
    			}
    			// One commit covers every owner, and unused composite rows are cleared afterwards.
    			// Any exception rolls back and returns the id reached so far.
    			pm.commit();
    			deleteUnusedCompositeVatRows(conn);
    			return domainId;
    		}
    	} catch (Exception ee) {
    		try {
				pm.rollback();
			} catch (SQLException e) {
				e.printStackTrace();
			}
    		ee.printStackTrace();
    		ExceptionManager.writeToErrorLog(ee);
    	}
    	return domainId;
    }
    
    /**
     * Returns [domain id, description] of the vendor article's VAT code when that code is
     * composite. Returns null when it is not composite, when the article is unknown or when the
     * query fails.
     */
    public static Vector getCompositeVatRow(Connection conn,int vaId){
    	Vector domainRow = null;
    	Statement stmt = null;
        try {
            stmt = conn.createStatement();
            String sql = "select dd." + DOMAIN_ID + ", dd." + Domain.DOMAIN_DESCRIPTION + 
            		" from domain_data dd , vendor_article va "+
            		" where va.vendor_article_id = "+vaId+
            		" and dd."+DOMAIN_ID+" = va.vat_code_domain_id " + 
            		"and dd."+DOMAIN_TYPE1+" = "+DOMAIN_TYPE_COMPOSITE_VAT_CODES;
            ResultSet rs = stmt.executeQuery(sql);
            if(rs.next()){
            	domainRow = new Vector();
            	domainRow.add(Integer.valueOf(rs.getInt(1)));
            	domainRow.add(rs.getString(2));
            }
        } catch (Exception e) {
        	ExceptionManager.writeToErrorLog(e);
        }
        finally {
        	if (stmt != null) try { stmt.close(); } catch (SQLException e) { }
        }
        return domainRow;
	}
    
    /**
     * True when the id names a row linked to DOMAIN_TYPE_COMPOSITE_VAT_CODES; false otherwise,
     * including on errors.
     */
    public static boolean isCompositeVatRate(Connection conn,int domainId){
    	boolean isExits = false;
    	Statement stmt = null;
        try {
            stmt = conn.createStatement();
            String sql = "select 1 from domain_data where domain_id = "+domainId+" "+
            		"and domain_type_domain_id1 = "+DOMAIN_TYPE_COMPOSITE_VAT_CODES ;
            ResultSet rs = stmt.executeQuery(sql);
            if(rs.next()){
            	isExits = true;
            }
        } catch (Exception e) {
        	ExceptionManager.writeToErrorLog(e);
        }
        finally {
        	if (stmt != null) try { stmt.close(); } catch (SQLException e) { }
        }
        return isExits;
	} 
    
    public BigDecimal getPricePoint(float price) {
        return getPricePoint(getPersistenceManager(), price);    
    }

    /**
     * Snaps a price to the stored price points. The last two pound digits and the pence are each
     * raised to the nearest point at or above them, and any higher pound digits are kept. Pound
     * points are the children of the highest id in 8510–8519 whose value is not above the price;
     * pence points are found the same way in 8500–8509.
     */
    public static BigDecimal getPricePoint(PersistenceManager pm, float price) {
        // Rounded half up first, so 123.449 becomes 123.45 and priceStr carries two decimals.
        BigDecimal pricePoint = new BigDecimal(price).setScale(2, BigDecimal.ROUND_HALF_UP);
        String priceStr = pricePoint+"";
        String wholePounds = priceStr;
        String pence = "0";
        if ( priceStr.indexOf('.') > -1 ) {
            wholePounds = priceStr.substring(0, priceStr.indexOf('.'));
            pence = priceStr.substring(priceStr.indexOf('.')+1);
        }
        if ( pence == null || pence.trim().equals("") ) {
            pence = "0";
        }
        if ( wholePounds == null || wholePounds.trim().equals("") ) {
            wholePounds = "0";
        }

        // only the last two digits of the pounds are matched against the price points, the rest is kept as a prefix
        String wholePoundsPrefix = "";
        // For example, 123.45 splits into prefix "1", pounds "23" and pence "45", while 7.30 keeps
        // pounds "7" with no prefix.
        if ( wholePounds.length() > 2 ) {
        	wholePoundsPrefix = wholePounds.substring(0, wholePounds.length() - 2);
        	wholePounds = wholePounds.substring(wholePounds.length() - 2, wholePounds.length());
        }
        
        // Finds the smallest pound point at or above the target. The target includes the pence
        // only when the price is 100 or more, giving >= 23.45 for 123.45 but >= 7.0 for 7.30.
        String sql = "select min(dd." + Domain.DOMAIN_VALUE + ") from domain_data dd where dd." + Domain.DOMAIN_TYPE + " = ( select max(dd1." + Domain.DOMAIN_ID + ") from domain_data dd1 where dd1." + Domain.DOMAIN_ID + " between 8510 and 8519 and dd1." + Domain.DOMAIN_VALUE + " <= " + priceStr + ") " +
            "and dd." + Domain.DOMAIN_VALUE + " >= " + wholePounds + "."+((price >= 100) ? pence : "0");
        // Finds the smallest pence point at or above .pence, scaled to whole pence; for .45, a
        // point of .49 reads as 49.
        String sql1 = "select cast(min(dd." + Domain.DOMAIN_VALUE + ")*100 as integer) from domain_data dd where dd." + Domain.DOMAIN_TYPE + " = ( select max(dd1." + Domain.DOMAIN_ID + ") from domain_data dd1 where dd1." + Domain.DOMAIN_ID + " between 8500 and 8509 and dd1." + Domain.DOMAIN_VALUE + " <= " + priceStr + ") " +
                "and dd." + Domain.DOMAIN_VALUE + " >= ." + pence;
        
    	int ppPounds = 0;
        int ppPence=0;
        Statement stmt = null;
        try {
        	stmt = pm.getConnection().createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            String nullCheck = null;
            if ( rs.next() ) {
            	nullCheck = rs.getString(1);
            	if ( nullCheck != null ) {
	            	ppPounds = rs.getInt(1);
            	}
            }
            // A null minimum means no pound point reaches the target, so the band's largest point
            // is used instead.
            if ( nullCheck == null ) {
            	String sql2 = "select max(dd." + Domain.DOMAIN_VALUE + ") from domain_data dd where dd." + Domain.DOMAIN_TYPE + " = ( select max(dd1." + Domain.DOMAIN_ID + ") from domain_data dd1 where dd1." + Domain.DOMAIN_ID + " between 8510 and 8519 and dd1." + Domain.DOMAIN_VALUE + " <= " + priceStr + ") ";
            	rs = stmt.executeQuery(sql2);
            	if ( rs.next() ) {
    		        ppPounds = rs.getInt(1);
            	}
            	else {
            		return pricePoint;
            	}
            	
            }
            
            // A missing pence point makes the minimum null, which getInt reads as 0.
            rs = stmt.executeQuery(sql1);
            if (rs.next()) {
            	ppPence =  rs.getInt(1);
            	// The pound point is padded to two digits (5 gives "05") and joined to the prefix.
            	// With pound point 25, pence 49 and prefix "1", 123.45 becomes 125.49. The new
            	// value replaces the price only if it rounds above zero, and it is built from a
            	// float without being rescaled.
            	String ppPoundsStr = new StringBuilder("00").append(ppPounds).toString().substring(new StringBuilder("00").append(ppPounds).toString().length()-2);
            	BigDecimal newPricePoint = new BigDecimal((Integer.parseInt(wholePoundsPrefix + ppPoundsStr)) + ppPence/100f);
            	if (  newPricePoint.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue() > 0f ) {
            		pricePoint = newPricePoint;
            	}
            }
        }
        catch (Exception ee) { 
        	ee.printStackTrace();
        }
        finally {
            if ( stmt != null ) try { stmt.close(); } catch (SQLException e) { e.printStackTrace(); }
        }
        
        return pricePoint;

    }

    /**
     * Reads the setting once into the static cache as a whole number, so 25.0 gives 25. Errors go
     * to the exception handler, and the cache is returned as it stands.
     */
    public int getMaxDiscountAllowed() {
    	try {
    		if ( CACHE_MAX_PERCENTAGE_DISCOUNT_ALLOWED_VALUE == null ) {
    			CACHE_MAX_PERCENTAGE_DISCOUNT_ALLOWED_VALUE = new Float(getDomainValue(MAX_PERCENTAGE_DISCOUNT_ALLOWED)).intValue();
    		}
    	}
    	catch (Exception e) {
    		ExceptionManager.handleException(null, e);
    	}
    	return CACHE_MAX_PERCENTAGE_DISCOUNT_ALLOWED_VALUE;
    }

    /**
     * The boolean settings below follow one pattern. The first call reads domain_value2 through
     * getDomainValueBoolean, where any error becomes false, and later calls return the static
     * cache.
     */
    public boolean isUseFulfilmentLockingService() {
    	try {
    		if ( CACHE_USE_FULFILMENT_LOCKING_SERVICE_VALUE == null ) {
    			CACHE_USE_FULFILMENT_LOCKING_SERVICE_VALUE = new Boolean(getDomainValueBoolean(USE_FULFILMENT_LOCKING_SERVICE));
    		}
    	}
    	catch (Exception e) {
    		ExceptionManager.handleException(null, e);
    	}
    	return CACHE_USE_FULFILMENT_LOCKING_SERVICE_VALUE;
    }
    public boolean isAllowOperatorToPriceProductsFromBlackBox() {
        try {

            if (CACHE_ALLOW_OPERATOR_TO_PRICE_PRODUCTS_FROM_BLACKBOX == null) {
                CACHE_ALLOW_OPERATOR_TO_PRICE_PRODUCTS_FROM_BLACKBOX =
                        new Boolean(getDomainValueBoolean(ALLOW_OPERATOR_TO_PRICE_PRODUCTS_FROM_BLACKBOX));
            }
        } catch (Exception e) {
            ExceptionManager.handleException(null, e);
        }
        return CACHE_ALLOW_OPERATOR_TO_PRICE_PRODUCTS_FROM_BLACKBOX;
    }

    public boolean isDespatchOverCounterPartPayments() {
        try {

            if (CACHE_DESPATCH_OVER_COUNTER_PART_PAYMENTS == null) {
                CACHE_DESPATCH_OVER_COUNTER_PART_PAYMENTS =
                        new Boolean(getDomainValueBoolean(DESPATCH_OVER_COUNTER_PART_PAYMENTS));
            }
        } catch (Exception e) {
            ExceptionManager.handleException(null, e);
        }
        return CACHE_DESPATCH_OVER_COUNTER_PART_PAYMENTS;
    }

    public boolean isDoNotDownloadNonConnectChannelOrders() {
        try {

            if (CACHE_D0_NOT_DOWNLOAD_NON_CONNECT_CHANNEL_ORDERS == null) {
                CACHE_D0_NOT_DOWNLOAD_NON_CONNECT_CHANNEL_ORDERS =
                        new Boolean(getDomainValueBoolean(D0_NOT_DOWNLOAD_NON_CONNECT_EBAY_ORDERS));
            }
        } catch (Exception e) {
            ExceptionManager.handleException(null, e);
        }
        return CACHE_D0_NOT_DOWNLOAD_NON_CONNECT_CHANNEL_ORDERS;
    }

    public boolean isSortBinLocationOnPODocuments() {
        try {

            if (CACHE_SORT_BIN_LOC_CODE_ON_PO_DOCS == null) {
                CACHE_SORT_BIN_LOC_CODE_ON_PO_DOCS =
                        new Boolean(getDomainValueBoolean(SORT_BIN_LOC_CODE_ON_PO_DOCS));
            }
        } catch (Exception e) {
            ExceptionManager.handleException(null, e);
        }
        return CACHE_SORT_BIN_LOC_CODE_ON_PO_DOCS;
    }

	/**
	 * Static cache for getSellingBrandList, loaded on the first call and kept. Brands added later
	 * by setSellingBrandDomainId do not show up through it.
	 */
	static Vector<Vector> SELLING_BRAND_LIST_CACHE = null;
	
	public Vector<Vector> getSellingBrandList() {
		if ( SELLING_BRAND_LIST_CACHE != null ) return SELLING_BRAND_LIST_CACHE;
        SELLING_BRAND_LIST_CACHE = getSellingBrandList(getPersistenceManager().getConnection());
        return SELLING_BRAND_LIST_CACHE;
	}    
	
	/**
	 * Returns rows of [domain id, brand name, image file name from domain_value2], with
	 * "[Unknown]" and empty text in place of nulls. On a query failure the error is printed and
	 * the rows read so far are returned.
	 */
	public static Vector<Vector> getSellingBrandList(Connection conn) {
		Vector<Vector> list = new Vector<Vector>();
		String sql = "select domain_id,domain_description,domain_value2 from domain_data where "+DOMAIN_TYPE+"="+SELLING_BRANDS;
		Statement stmt = null;
        try {
        	stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            while(rs.next()) {
            	int sellingBrandDomainId = rs.getInt(1);
            	String sellingBrandName = rs.getString(2);
            	String imageFileName = rs.getString(3);
            	if(sellingBrandName==null)
            		sellingBrandName = "[Unknown]";
            	if(imageFileName==null)
            		imageFileName = "";
            	Vector<Object> row = new Vector<Object>();
            	row.add(new Integer(sellingBrandDomainId));
            	row.add(sellingBrandName);
            	row.add(imageFileName);
            	
            	list.add(row);
            }
        } catch (SQLException e) {
			e.printStackTrace();
		}finally{
			if ( stmt != null ) try { stmt.close(); } catch (SQLException ex) { }
		}
		
		return list;
	}
	
	/**
	 * Compares names case-insensitively over the cached list. The last match wins, and the result
	 * is 0 when nothing matches or the name is null.
	 */
	public int getSellingBrandDomainId(String sellingBrandName1) {
		int sellingBrandDomainId = 0;
		Vector<Vector> sellingBrands = getSellingBrandList();
		for(Vector sellingBrand : sellingBrands) {
			String sellingBrandName = (String) sellingBrand.get(1);
			System.out.println(">>>>>>>>>>>>>>> sellingBrandName: "+sellingBrandName+"  VS  sellingBrandName1: "+sellingBrandName1);
			if(sellingBrandName.equalsIgnoreCase(sellingBrandName1)) {
				sellingBrandDomainId = (Integer) sellingBrand.get(0);
			}
		}
		return sellingBrandDomainId;
	}
	
	/**
	 * Inserts a selling brand named channelName with domainValue2, unless a brand of that name
	 * already exists; an existing row keeps its old domain_value2. The id is drawn from the
	 * GEN_DOMAIN_DATA_ID generator before the insert. Errors are logged, and the id is not
	 * returned to the caller.
	 */
	public static void setSellingBrandDomainId(Connection conn, String channelName, String domainValue2) {
		int domainId = 0;
        Statement stmt = null;
        ResultSet rs = null;
        try {
	       	stmt = conn.createStatement();
    		String sql = "select "+DOMAIN_ID+" from domain_data where "+DOMAIN_DESCRIPTION+" = '"+escapeSql(channelName)+"' and "+
						DOMAIN_TYPE+" = "+SELLING_BRANDS;

            rs = stmt.executeQuery(sql);
            if (rs.next()) {
            	domainId = rs.getInt(1);
            }
            
	       	if ( domainId == 0) {
	       		sql = "SELECT gen_id(GEN_DOMAIN_DATA_ID,1) FROM RDB$database"; 
		        rs = stmt.executeQuery(sql);
	                
	            if (rs.next()) {
	            	domainId = rs.getInt(1);
	            }
	            sql = "insert into domain_data ("+DOMAIN_ID+", "+DOMAIN_DESCRIPTION+", "+DOMAIN_TYPE+","+DOMAIN_VALUE2+") values ("+domainId+",'"+escapeSql(channelName)+"',"+SELLING_BRANDS+",'"+escapeSql(domainValue2)+"')";
	            stmt.executeUpdate(sql);
            }

        } catch (Exception ere) {
            ExceptionManager.writeToErrorLog(ere);
            ere.printStackTrace();
        }
    	finally {
    		try {
            	if ( rs != null ) {
            		rs.close();
            		rs = null;
            	}
            } catch (SQLException ex) { }
            try {
            	if ( stmt != null ) {
            		stmt.close();
            		stmt = null;
            	}
            } catch (SQLException ex) { }
    	}
        
	}
	
	/**
	 * Looks up a price group by exact description, such as "S1:GOLD", and returns its domain_value
	 * as a BigDecimal. Returns null for a null code, no match or a query failure.
	 */
	public static BigDecimal getPriceGroupPrice(Connection conn, String priceGroupCode) {
		if(priceGroupCode == null) {
			return null;
		}
		BigDecimal priceGroupValue = null;
		String sql= "select "+DOMAIN_VALUE+" from domain_data where "+DOMAIN_TYPE+"="+PRICE_GROUPS+" and "+DOMAIN_DESCRIPTION+"='"+escapeSql(priceGroupCode)+"'";
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			if(rs.next()) {
				priceGroupValue = rs.getBigDecimal(1);
			}
		} catch (SQLException e) {
			ExceptionManager.writeToErrorLog(e);
		}finally {
			if ( stmt != null ) try { stmt.close(); } catch (SQLException e) { }
		}
		return priceGroupValue;
	}
	/**
	 * True when any PRICE_GROUPS row has this exact description; false on no match or on failure.
	 */
	public static boolean isPriceGroupExist(Connection conn, String priceGroupCode) {
		
		String sql= "select * from domain_data where "+DOMAIN_TYPE+"="+PRICE_GROUPS+" and "+DOMAIN_DESCRIPTION+"='"+escapeSql(priceGroupCode)+"'";
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			if(rs.next()) {
				return true;
			}
		} catch (SQLException e) {
			ExceptionManager.writeToErrorLog(e);
		}finally {
			if ( stmt != null ) try { stmt.close(); } catch (SQLException e) { }
		}
		return false;
	}

	/**
	 * Returns the id of the channel attribute with this name, creating it if absent; 0 on failure.
	 */
	public static int getChannelAttributeId(PersistenceManager pm, String attribName) {
        int domainId = 0;
        Statement stmt = null;
        try {
            stmt = pm.getConnection().createStatement();
            domainId = getChannelAttributeId(stmt, attribName);
        } catch (Exception ere) {
            ExceptionManager.writeToErrorLog(ere);
            ere.printStackTrace();
        }
        finally {
            try { stmt.close(); } catch (Exception e) { }
        }
        return domainId;
    }
	
    public static int getChannelAttributeId(Statement stmt, String attribName) {
        return getOrCreateDomainId(stmt, attribName, CHANNEL_ATTRIBUTES);
    }

    /**
     * Maps each VAT code description to its rate; a repeated description keeps the rate of the row
     * read later.
     */
    public static HashMap<String,Double> getVATSetting(PersistenceManager pm) throws Exception {
    	String sql = "select "+DOMAIN_DESCRIPTION+", "+DOMAIN_VALUE+" from domain_data where "+DOMAIN_TYPE+" = "+DOMAIN_TYPE_VAT_CODES;
    	
    	DataTable dt = new DataTable(sql,pm.getConnection());
    	HashMap<String, Double> vatInfo = new HashMap<String, Double>();
    	for(DataRow r : dt.getRows()) {
    		vatInfo.put(r.getItemAsString(0), new Double(r.getItemAsString(1)));
    	}
    	
    	return vatInfo;
    }

    /**
     * The flag is any row with a negative id and the description 'Website Initialising', so a
     * single leftover row keeps it set.
     */
    public static boolean isWebsiteInitialising(Statement stmt) throws SQLException {
        boolean initialising = false;
        String sql = "select count(*) from domain_data where " + Domain.DOMAIN_ID + " < 0 and " + Domain.DOMAIN_DESCRIPTION + " = 'Website Initialising'";
        ResultSet rs = stmt.executeQuery(sql);
        if (rs.next()) {
            if (rs.getInt(1) > 0) {
                initialising = true;
            }
        }

        return initialising;
    }

	/**
	 * Setting the flag inserts row -1 with parent -1, or sets its parent back to -1 if the row
	 * exists. Clearing it deletes every negative-id row with that description. Both statements go
	 * to WebSite.RetryAdapter with the count 4 and a message about retrying.
	 */
	public static void setWebsiteInitialising(WebSite website, Statement stmt , boolean initialising) throws SQLException {
		if (initialising) {
            
		    String sql = "insert into domain_data("+Domain.DOMAIN_ID+","+Domain.DOMAIN_DESCRIPTION+","+Domain.DOMAIN_TYPE+") VALUES (-1,'Website Initialising',-1) on duplicate key update "+Domain.DOMAIN_TYPE+" = -1";
		    new WebSite.RetryAdapter(website, stmt, sql, "Controlled exception inserting domain_data initialising flag (retry in 10 seconds)", 4);
        } else {
            String sql = "delete from domain_data where " + Domain.DOMAIN_ID + " < 0 and " + Domain.DOMAIN_DESCRIPTION + " = 'Website Initialising'";
            new WebSite.RetryAdapter(website, stmt, sql, "Controlled exception deleting domain_data initialising flag (retry in 10 seconds)", 4);
        }
    }
	
	/**
	 * Get-or-create by exact description within one parent. Returns 0 when opening the statement
	 * or the insert fails.
	 */
	public static int getOrCreateDomainId(PersistenceManager pm, String domainDescription, int domainTypeDomainId) {
		
		return getOrCreateDomainId(pm.getConnection(), domainDescription, domainTypeDomainId);
	}

	public static int getOrCreateDomainId(Connection conn, String domainDescription, int domainTypeDomainId) {
	    int domainId = 0;
	    Statement stmt = null;
	    try {
	    	stmt = conn.createStatement();
	        domainId = getOrCreateDomainId(stmt, domainDescription, domainTypeDomainId);
	    }
	    catch (Exception ee) {
	    	ee.printStackTrace();
	    }
	    finally {
	    	try { if ( stmt != null ) stmt.close(); } catch (Exception e) { }
	    }
	    return domainId;
	}

    /**
     * Looks the row up first, so repeat calls with the same text return the same id. Otherwise it
     * takes the next generator value and inserts the row with the audit columns set to now and
     * 'system'. Any failure, even after the id was drawn, returns 0.
     */
    public static int getOrCreateDomainId(Statement stmt, String domainDescription, int domainTypeDomainId) {
    	int domainId = 0;
        try {
            String sql = "select "+DOMAIN_ID+" from domain_data where "+DOMAIN_DESCRIPTION+" = '"+escapeSql(domainDescription)+"' and "+
    						DOMAIN_TYPE+" = "+domainTypeDomainId;
                
            ResultSet rs = stmt.executeQuery(sql);
            if (rs.next()) {
                domainId = rs.getInt(1);
            }
                
            if ( domainId == 0) {
                sql = "SELECT gen_id(GEN_DOMAIN_DATA_ID,1) FROM RDB$database"; 
                rs = stmt.executeQuery(sql);
                    
                if (rs.next()) {
                    domainId = rs.getInt(1);
                }
				// fill in the audit columns for the new row
				
				sql = "insert into domain_data ("+DOMAIN_ID+", "+DOMAIN_DESCRIPTION+", "+DOMAIN_TYPE+", updated_on, created_on, created_by) " +
                      "values ("+domainId+",'"+escapeSql(domainDescription)+"',"+domainTypeDomainId+", CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, 'system')";
					
                stmt.executeUpdate(sql);
                    
            }
        }
        catch (Exception ere) {
            domainId = 0;
            ExceptionManager.writeToErrorLog(ere);
            ere.printStackTrace();
        }
        return domainId;
    }
    
}
