package co.obvanex.persistence;

import co.obvanex.model.utils.Pair;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * The Class SiteClsfn.
 */
public class SiteClsfn extends AbstractPersistenceObject {

    /**
	 * The Constant TABLE_NAME.
	 */
	public static final String TABLE_NAME = "site_clsfn";
    
    /**
	 * The Constant ID_GENERATOR_NAME.
	 */
	public static final String ID_GENERATOR_NAME = "gen_" + TABLE_NAME + "_id";

    /**
	 * The Constant SITE_CLSFN_ID.
	 */
	public static final String SITE_CLSFN_ID = "site_clsfn_id";

    /**
	 * The Constant SITE_ID1.
	 */
	public static final String SITE_ID1 = "site_id1";

    /**
	 * The Constant SITE_ID2.
	 */
	public static final String SITE_ID2 = "site_id2";

    /**
	 * The Constant SITE_CLSFN_DOMAIN_ID.
	 */
	public static final String SITE_CLSFN_DOMAIN_ID = "site_clsfn_domain_id";

    /**
	 * The Constant SITE_TYPE_DOMAIN_ID.
	 */
	public static final String SITE_TYPE_DOMAIN_ID = "site_type_domain_id";

    /**
	 * The Constant SITE_CLASSIFICATIONS.
	 */
	public static final int SITE_CLASSIFICATIONS = 41;
    
    /**
	 * The Constant SITE_CLSFN_FULFILLMENT_LOCATION.
	 */
	public static final int SITE_CLSFN_FULFILLMENT_LOCATION = 6100;

    
    /**
	 * The Constant SITE_TYPES.
	 */
	public static final int SITE_TYPES = 42;
    
    /**
	 * The Constant SITE_TYPE_PRIMARY.
	 */
	public static final int SITE_TYPE_PRIMARY = 6150;

    
    /**
	 * The Constant SITE_TYPE_SECONDARY.
	 */
	public static final int SITE_TYPE_SECONDARY = 6160;

    /**
	 * The fulfillment sites primary.
	 */
	int[] fulfillmentSitesPrimary = null;
    
    /**
	 * The fulfillment site list primary.
	 */
	String fulfillmentSiteListPrimary = null;
    
    /**
	 * The fulfillment sites secondary.
	 */
	int[] fulfillmentSitesSecondary = null;
    
    /**
	 * The fulfillment site list secondary.
	 */
	String fulfillmentSiteListSecondary = null;

    
    /**
	 * Instantiates a new site clsfn.
	 *
	 * @param persistenceManager the persistence manager
	 * @throws Exception the exception
	 */
	public SiteClsfn(PersistenceManager persistenceManager) throws Exception {

        // A row links site_id1 to site_id2 under a classification and a site type; the fulfillment
        // lookups read site_id2 for a given site_id1.
        super(persistenceManager);

        setTableName(TABLE_NAME);
        setIDGeneratorName(ID_GENERATOR_NAME);

        // Columns and labels are parallel arrays of five, label i naming column i; the trailing
        // comma adds no element.
        String[] cols = {

                SITE_CLSFN_ID,
                SITE_ID1,
                SITE_ID2,
                SITE_CLSFN_DOMAIN_ID,
                SITE_TYPE_DOMAIN_ID,
        };

        setColumnList(cols);

        String[] colLbls = {
                "Site Clsfn Id",
                "Site 1",
                "Site 2",
                "Site Clsfn",
                "Site Type"
        };

        setColumnLabelsList(colLbls);

        setPrimaryKeyColumnName(SITE_CLSFN_ID);
    }

    /**
	 * Gets the fulfillment site list.
	 *
	 * @param mainSiteId the main site id
	 * @return the fulfillment site list
	 * @throws Exception the exception
	 */
	public String getFulfillmentSiteList(int mainSiteId) throws Exception {
        // Cached lists are allowed here, so a list loaded earlier by this instance may be
        // returned.
        return getFulfillmentSiteList(mainSiteId, true);
    }

    /**
	 * Gets the fulfillment site list.
	 *
	 * @param mainSiteId the main site id
	 * @param allowUseCache the allow use cache
	 * @return the fulfillment site list
	 * @throws Exception the exception
	 */
	public String getFulfillmentSiteList(int mainSiteId, boolean allowUseCache) throws Exception {

        // The primary list comes first, then the secondary, and the comma is added only when both
        // are non-empty. Example: "3,4" and "7" give "3,4,7"; "3" and "" give "3".
        String fullList = "";

        String primaryList = getFulfillmentSiteListPrimary(mainSiteId, allowUseCache);
        String secondaryList = getFulfillmentSiteListSecondary(mainSiteId, allowUseCache);

        // A null list is treated as empty.
        if (primaryList == null) {
            primaryList = "";
        }
        if (secondaryList == null) {
            secondaryList = "";
        }

        if (primaryList.equals("") || secondaryList.equals("")) {
            fullList = primaryList + secondaryList;
        } else {
            fullList = primaryList + "," + secondaryList;
        }

        return fullList;
    }

    /**
	 * Gets the fulfillment site list primary.
	 *
	 * @return the fulfillment site list primary
	 * @throws Exception the exception
	 */
	public String getFulfillmentSiteListPrimary() throws Exception {
        return getFulfillmentSiteListPrimary(getPersistenceManager().getSiteId(), true);
    }

    /**
	 * Gets the fulfillment site list primary.
	 *
	 * @param mainSiteId the main site id
	 * @param allowUseCache the allow use cache
	 * @return the fulfillment site list primary
	 * @throws Exception the exception
	 */
	public String getFulfillmentSiteListPrimary(int mainSiteId, boolean allowUseCache) throws Exception {
        // A cache hit ignores mainSiteId and returns whatever list this instance cached first, so
        // while caching is on one instance should serve one main site.
        if (allowUseCache == true && fulfillmentSiteListPrimary != null) {
            return fulfillmentSiteListPrimary;
        }

        Connection conn = getPersistenceManager().getConnection();

        return getFulfillmentSiteListPrimary(conn, mainSiteId, allowUseCache);
    }


    /**
	 * Gets the fulfillment site list secondary.
	 *
	 * @return the fulfillment site list secondary
	 * @throws Exception the exception
	 */
	public String getFulfillmentSiteListSecondary() throws Exception {
        return getFulfillmentSiteListSecondary(getPersistenceManager().getSiteId(), true);
    }

    /**
	 * Gets the fulfillment site list secondary.
	 *
	 * @param mainSiteId the main site id
	 * @param allowUseCache the allow use cache
	 * @return the fulfillment site list secondary
	 * @throws Exception the exception
	 */
	public String getFulfillmentSiteListSecondary(int mainSiteId, boolean allowUseCache) throws Exception {
        if (allowUseCache == true && fulfillmentSiteListSecondary != null) {
            return fulfillmentSiteListSecondary;
        } else {
            // The callee repeats the cache check and does the load.
            return getFulfillmentSitesSecondary(mainSiteId, allowUseCache);
        }
    }

    /**
	 * Gets the fulfillment sites primary.
	 *
	 * @return the fulfillment sites primary
	 * @throws SQLException the sQL exception
	 * @throws Exception the exception
	 */
	public int[] getFulfillmentSitesPrimary() throws SQLException, Exception {

        return getFulfillmentSitesPrimary(getPersistenceManager().getSiteId());
    }

    /**
	 * Gets the fulfillment sites primary.
	 *
	 * @param mainSiteId the main site id
	 * @return the fulfillment sites primary
	 * @throws SQLException the sQL exception
	 * @throws Exception the exception
	 */
	public int[] getFulfillmentSitesPrimary(int mainSiteId) throws SQLException, Exception {

        Connection conn = getPersistenceManager().getConnection();

        // This overload always allows the cache.
        return getFulfillmentSitesPrimary(conn, mainSiteId, true);
    }

    /**
	 * Gets the fulfillment sites primary.
	 *
	 * @param conn the conn
	 * @param mainSiteId the main site id
	 * @param allowUseCache the allow use cache
	 * @return the fulfillment sites primary
	 * @throws SQLException the sQL exception
	 * @throws Exception the exception
	 */
	public int[] getFulfillmentSitesPrimary(Connection conn,
                                            int mainSiteId,
                                            boolean allowUseCache) throws SQLException, Exception {
        if (allowUseCache == true && fulfillmentSitesPrimary != null) {
            return fulfillmentSitesPrimary;
        } else {
            // This local shadows the field; the cache is filled only inside
            // getFullfillmentSitePair.
            return (int[]) getFullfillmentSitePair(conn, mainSiteId, allowUseCache).get(0);
        }
    }

    /**
	 * Gets the fulfillment site list primary.
	 *
	 * @param conn the conn
	 * @param mainSiteId the main site id
	 * @param allowUseCache the allow use cache
	 * @return the fulfillment site list primary
	 * @throws SQLException the sQL exception
	 * @throws Exception the exception
	 */
	public String getFulfillmentSiteListPrimary(Connection conn,
                                                int mainSiteId,
                                                boolean allowUseCache) throws SQLException, Exception {
        if (allowUseCache == true && fulfillmentSiteListPrimary != null) {
            return fulfillmentSiteListPrimary;
        } else {
            // The pair holds the id array at index 0 and the comma list at index 1.
            return (String) getFullfillmentSitePair(conn, mainSiteId, allowUseCache).get(1);

        }
    }

    /**
	 * Gets the primary fulfillment sites as an id array and a comma separated list.
	 *
	 * @param conn the conn
	 * @param mainSiteId the main site id
	 * @param allowUseCache the allow use cache
	 * @return the full fullfillment site pair
	 * @throws SQLException the sQL exception
	 */
	private Pair getFullfillmentSitePair(Connection conn,
                                         int mainSiteId,
                                         boolean allowUseCache) throws SQLException {

        // The caller's connection is used for this lookup.
        Vector siteVector = getFullfillmentSites(conn, SITE_TYPE_PRIMARY, mainSiteId);

        // with no primary fulfillment sites the main site fulfills itself
        if (siteVector == null || siteVector.size() == 0) {
            siteVector.add(new Integer(mainSiteId));
        }

        // Example: sites 12 and 15 give the array {12, 15} and the list "12,15".
        int[] fulfillmentSitesPrimary = new int[siteVector.size()];
        String fulfillmentSiteListPrimary = "";

        // load fulfillment site IDs into fulfillmentSitesPrimary

        for (int i = 0; i < siteVector.size(); i++) {
            int siteId = ((Integer) siteVector.get(i)).intValue();

            fulfillmentSitesPrimary[i] = siteId;
            // append the site ID to fulfillmentSiteListPrimary

            if (fulfillmentSiteListPrimary.equals("") == false) {
                // A comma goes before every id but the first.
                fulfillmentSiteListPrimary += ",";
            }
            fulfillmentSiteListPrimary += siteId;
        }

        // Array and list are cached together so they describe the same sites; with caching off
        // neither field changes.
        if (allowUseCache == true) {
            this.fulfillmentSitesPrimary = fulfillmentSitesPrimary;
            this.fulfillmentSiteListPrimary = fulfillmentSiteListPrimary;
        }

        return new Pair(fulfillmentSitesPrimary, fulfillmentSiteListPrimary);
    }


    /**
	 * Gets the fulfillment sites secondary.
	 *
	 * @param mainSiteId the main site id
	 * @param allowUseCache the allow use cache
	 * @return the fulfillment sites secondary
	 * @throws SQLException the sQL exception
	 * @throws Exception the exception
	 */
	public String getFulfillmentSitesSecondary(int mainSiteId,
                                               boolean allowUseCache) throws SQLException, Exception {

        if (allowUseCache == true && fulfillmentSiteListSecondary != null) {
            return fulfillmentSiteListSecondary;
        }

        // Unlike the primary lookup there is no fallback to the main site: no rows give "" and an
        // empty array. This lookup uses the persistence manager's connection, not a caller's.
        Vector siteVector = getFullfillmentSites(SITE_TYPE_SECONDARY, mainSiteId);

        int[] fulfillmentSitesSecondary = new int[siteVector.size()];
        String fulfillmentSiteListSecondary = "";

        // load fulfillment site IDs into fulfillmentSitesSecondary

        for (int i = 0; i < siteVector.size(); i++) {
            int siteId = ((Integer) siteVector.get(i)).intValue();

            fulfillmentSitesSecondary[i] = siteId;

            // append the site ID to fulfillmentSiteListSecondary

            if (fulfillmentSiteListSecondary.equals("") == false) {
                fulfillmentSiteListSecondary += ",";
            }
            fulfillmentSiteListSecondary += siteId;
        }


        if (allowUseCache == true) {
            this.fulfillmentSitesSecondary = fulfillmentSitesSecondary;
            this.fulfillmentSiteListSecondary = fulfillmentSiteListSecondary;
        }

        return fulfillmentSiteListSecondary;
    }


    /**
	 * Gets the fullfillment sites.
	 *
	 * @param type the type
	 * @param mainSiteId the main site id
	 * @return the fullfillment sites
	 * @throws SQLException the sQL exception
	 */
	public Vector getFullfillmentSites(int type, int mainSiteId) throws SQLException {
        return getFullfillmentSites(getPersistenceManager().getConnection(), type, mainSiteId);
    }


    /**
	 * Gets the fullfillment sites.
	 *
	 * @param conn the conn
	 * @param type the type
	 * @param mainSiteId the main site id
	 * @return the fullfillment sites
	 * @throws SQLException the sQL exception
	 */
	public static Vector getFullfillmentSites(Connection conn, int type, int mainSiteId) throws SQLException {

        // Never returns null: with no matching rows the vector is empty. Rows must have site_id1
        // equal to the main site, the fulfillment-location classification and the given site type;
        // order is whatever the database returns.
        Vector<Integer> siteVector = new Vector<Integer>();
        Statement stmt = null;
        try {
            stmt = conn.createStatement();

            String sql = "select site_id2 from " + SiteClsfn.TABLE_NAME;
            sql += " where " + SiteClsfn.SITE_ID1 + "=" + mainSiteId;
            sql += " and " + SiteClsfn.SITE_CLSFN_DOMAIN_ID + "=" + SiteClsfn.SITE_CLSFN_FULFILLMENT_LOCATION;
            sql += " and " + SiteClsfn.SITE_TYPE_DOMAIN_ID + " = " + type;

            ResultSet rs = stmt.executeQuery(sql);
            while (rs.next()) {
                siteVector.add(new Integer(rs.getInt(1)));
            }

            return siteVector;
        } finally {
            if (stmt != null) {
                try {
                    // Close errors are ignored so they do not replace the result or the query's
                    // exception; closing the statement also closes its result set.
                    stmt.close();
                } catch (SQLException e) {
                }
            }
        }
    }


	/**
	 * Returns the site codes of the main site's fulfillment sites of every type, comma-joined,
	 * with duplicates removed. Ordering by type id ascending puts primary (6150) before secondary
	 * (6160), then sorts by code. No rows give "", and the main site is not added.
	 */
	public static String getFulfillmentSitesAsString(Connection conn, int mainSiteId) throws SQLException {
	    String siteList = "";
	  
	    Statement stmt = null;
	    try {
	        stmt = conn.createStatement();

	        String sql = "select distinct s.site_code from site s, "+SiteClsfn.TABLE_NAME+" sc where sc."+SiteClsfn.SITE_CLSFN_DOMAIN_ID + " = " + SiteClsfn.SITE_CLSFN_FULFILLMENT_LOCATION+" and s.site_id = sc." + SiteClsfn.SITE_ID2 + " and sc."+SiteClsfn.SITE_ID1+" = "+mainSiteId+" order by sc."+SiteClsfn.SITE_TYPE_DOMAIN_ID+" asc, s.site_code";
	        

	        ResultSet rs = stmt.executeQuery(sql);
	        while (rs.next()) {
	        	if (!siteList.equals("")) {
	        		siteList += ",";
	        	}
	        	siteList += rs.getString(1);
	        }

	        return siteList;
	    } finally {
	        if (stmt != null) {
	            try {
	                stmt.close();
	            } catch (SQLException e) {
	            }
	        }
	    }
	}

    /**
	 * Load fulfilment site.
	 *
	 * @param pm the pm
	 * @param site_id the site_id
	 * @return the vector
	 */
	public Vector<String> loadFulfilmentSite(PersistenceManager pm, int site_id) {
        // Site type is not filtered, so primary and secondary ids come back together, as strings.
        // Errors are printed and swallowed, returning the ids read so far, possibly none; the
        // connection comes from pm, not from this object's manager.
        Vector<String> fulfilmentSitesIdVec = new Vector<String>();
        Statement stmt = null;
        ResultSet rs = null;
        String sql = "select sc.site_id2\n" +
                "  from site_clsfn sc\n" +
                " where sc.site_id1 =" + site_id + "\n" +
                "   and sc." + SiteClsfn.SITE_CLSFN_DOMAIN_ID + "=" + SiteClsfn.SITE_CLSFN_FULFILLMENT_LOCATION;
        try {
            stmt = pm.getConnection().createStatement();
            rs = stmt.executeQuery(sql);

            while (rs.next()) {
                fulfilmentSitesIdVec.add(rs.getInt(1) + "");
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (stmt != null) stmt.close();
            } catch (Exception e) {

            }

        }

        return fulfilmentSitesIdVec;
    }
    
}
