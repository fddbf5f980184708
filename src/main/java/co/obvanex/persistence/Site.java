package co.obvanex.persistence;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.Triplet;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.model.utils.multichannel.MultiChannelFeedAdapter;
import co.obvanex.model.website.XML.XMLParseHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Persistence object for the site table. Most lookups are static and take a Connection, and the
 * instance versions use the persistence manager's connection. Failed lookups usually return a
 * sentinel such as -1, 0 or null rather than throwing.
 */
public class Site extends AbstractPersistenceObject
{

	// Table Name
	public static final String TABLE_NAME = "site";

	// Generator Name
	public static final String ID_GENERATOR_NAME = "gen_site_id";

	// Columns
	public static final String SITE_ID = "site_id";
	public static final String SITE_NAME = "site_name";
	public static final String SITE_CODE = "site_code";
	public static final String SITE_TYPE_DOMAIN_ID = "site_type_domain_id"; // 6000,6010
	public static final String SITE_REGION_DOMAIN_ID = "site_region_domain_id";

	public static final String GENERATORS_START_ID = "generators_start_id";
	public static final String ARTICLE_CODE_PREFIX = "article_code_prefix";

	public static final String EBAY_TOKEN = "ebay_token";
	public static final String EBAY_TOKEN_EXPIRES = "ebay_token_expires";

	public static final String SYNC_LEVEL = "sync_level";

	/**
	 * Constants
	 */
	public static int DEFAULT_INTERNET_SITE_ID = 10;
	//
	// Site Type Domain
	//
	public static int SITE_TYPES = 40;
	public static int SITE_TYPE_PHYSICAL = 6000; // Physical Sites
	public static int SITE_TYPE_WEBSITE = 6010; // Web Site
	public static int SITE_TYPE_PHYSICAL_HQ = 6020; // Physical HQ Site
	public static int SITE_TYPE_ALLOW_SALES = 6050; // Allow Sales
	public static int SITE_TYPE_ALLOW_STOCK_ALLOCATION_ONLY = 6060; // Allow Stock Allocations for Back Orders Only
	public static int SITE_TYPE_ALLOW_STOCK_ALLOCATION_ALLWAYS = 6070; // Allow Stock Allocations Allways

	//
	// Site Region Domain
	//
	public static int SITE_REGIONS = 43;
	/**
	 * Cache Data
	 */
	Integer defaultSiteSyncLevelCache = null;

	public Site(PersistenceManager persistenceManager) throws Exception
	{
		super(persistenceManager);
		setTableName(TABLE_NAME);
		setIDGeneratorName(ID_GENERATOR_NAME);

		// The column list and label list are matched by position, so both must change together.
		setColumnList(new String[]{SITE_ID,SITE_NAME,SITE_CODE,SITE_TYPE_DOMAIN_ID,SITE_REGION_DOMAIN_ID,GENERATORS_START_ID,ARTICLE_CODE_PREFIX,EBAY_TOKEN,EBAY_TOKEN_EXPIRES,SYNC_LEVEL});
		setColumnLabelsList(new String[]{"Site Id", "Site Name", "Site Code", "Site Type", "Site Region", "Generator Start Id", "Article Code Prefix", "eBay Token", "eBay Token Expires", "Sync Level"});

		setPrimaryKeyColumnName(SITE_ID);
	}

	/**
	 * Doubles single quotes so the value can be embedded in a quoted SQL literal.
	 * A null value stays null.
	 */
	private static String escapeSql(String value)
	{
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Return the Site for the Till
	 * @throws SQLException
	 */
	public int getSiteForTill(int tillId) throws SQLException
	{
		return getSiteForTill(getPersistenceManager().getConnection(), tillId);
	}

	public static int getSiteForTill(Connection conn, int tillId) throws SQLException
	{
		int siteId = 0;
		Statement stmt = conn.createStatement();
		try
		{
			String sql = "select site_id from till where till_id = " + tillId;
			ResultSet rs = stmt.executeQuery(sql);
			// If several rows match, the last one wins. 0 is returned when the till is unknown.
			while (rs.next())
			{
				siteId = rs.getInt(1);
			}
			return siteId;
		}
		finally
		{
			if (stmt != null) stmt.close();
		}
	}

	public static int getSiteForTill(Connection conn, String tillName) throws SQLException
	{
		int siteId = 0;
		Statement stmt = conn.createStatement();
		try
		{
			String sql = "select site_id from till where till_name = '" + escapeSql(tillName) + "'";
			ResultSet rs = stmt.executeQuery(sql);
			// If several tills share the name, the last row read wins. 0 is returned when none
			// matches.
			while (rs.next())
			{
				siteId = rs.getInt(1);
			}
			return siteId;
		}
		finally
		{
			if (stmt != null) stmt.close();
		}
	}
	
	
	/**
	 * @param siteId
	 * @param tillId
	 * @return a Pair with NumberId (Integer) and String site Code
	 * @throws SQLException
	 */
	public Pair getStartIdAndCode(int siteId, int tillId) throws SQLException
	{
		Pair retValue = null;
		Statement stmt = getPersistenceManager().getConnection().createStatement();
		try
		{
			StringBuilder sb = new StringBuilder();
			sb.append("select ");
			// Till values override site values, and 0 is used when both are null. For example,
			// with the till at null and the site at 5000, the start id is 5000.
			sb.append("case when t.generators_start_id is not null then t.generators_start_id else case when s.generators_start_id is not null then s.generators_start_id else 0 end end, ");
			sb.append("       case when t.article_code_prefix is not null then t.article_code_prefix else case when s.article_code_prefix is not null then s.article_code_prefix else 0 end end ");
			// The till condition sits in the join, not the where clause. The site row is still
			// returned when the till does not exist or belongs to another site, and the site
			// values then apply.
			sb.append(" from site s left outer join till t on s.site_id = t.site_id and till_id = ");
			sb.append(tillId);
			sb.append(" where s.site_id = ");
			sb.append(siteId);
			
			String sql = sb.toString();
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next())
			{
				int startId = rs.getInt(1);
				String code = rs.getString(2);
				retValue = new Pair(new Integer(startId), code);
			}
			// Null only when no site has this id.
			return retValue;
		}
		finally
		{
			if (stmt != null) stmt.close();
		}
	}	
	

	/**
	 * @param siteId
	 * @return
	 * @throws SQLException
	 */
	public int getSiteSyncLevel(int siteId) throws SQLException
	{
		return getSiteSyncLevel(getPersistenceManager().getConnection(), siteId);
	}

	/**
	 * 
	 * @param conn
	 * @param siteId
	 * @return
	 * @throws SQLException
	 */
	public int getSiteSyncLevel(Connection conn, int siteId) throws SQLException
	{
		Integer syncLevel = null;
		ExceptionManager.writeToAuditLog("Site.getSiteSyncLevel 10");
		// Only the default site's level is cached. The cache is filled here and never cleared, so
		// later database changes to that site's level are not seen by this instance.
		boolean useCache = (siteId == getPersistenceManager().getDefaultSiteId());
		ExceptionManager.writeToAuditLog("Site.getSiteSyncLevel 20");
		if (useCache && defaultSiteSyncLevelCache != null)
		{
			syncLevel = defaultSiteSyncLevelCache;
			ExceptionManager.writeToAuditLog("Site.getSiteSyncLevel 30");
		}
		else
		{
			ExceptionManager.writeToAuditLog("Site.getSiteSyncLevel 40");
			// Need to get from database
			ExceptionManager.writeToAuditLog("Site.getSiteSyncLevel 50");
			Object syncObj = getPersistenceManager().getSite().getRow(conn, siteId).get(getPersistenceManager().getSite().getAlias() + "." + SYNC_LEVEL);
			ExceptionManager.writeToAuditLog("Site.getSiteSyncLevel 60");
			if (syncObj == null)
			{
				// A null sync level returns -1 and is not cached, so it is read again on every
				// call.
				return (-1);
			}
			syncLevel = (Integer) syncObj;
			ExceptionManager.writeToAuditLog("Site.getSiteSyncLevel 70");
			if (useCache) defaultSiteSyncLevelCache = syncLevel;
			ExceptionManager.writeToAuditLog("Site.getSiteSyncLevel 80");
		}
		return syncLevel.intValue();
	}

	/**
	 * Get the synchronisation level for the site this till belongs to
	 *
	 * @param conn
	 *            - connection.
	 * @param tillName
	 *            - till's name.
	 * @return (int) Synchronisation level of the site this till belongs to.
	 **/
	public static int getSyncLevel(Connection conn, String tillName) throws SQLException
	{
		// -1 covers a null connection, an unknown till and a failed query. A failure while closing
		// the statement can still throw.
		int sync = -1;

		if (conn == null)
		{
			return (sync);
		}

		Statement stmt = null;

		try
		{
			stmt = conn.createStatement();
			String sql = "select s.sync_level from site s, till t where s.site_id = t.site_id and t.till_name = '" + escapeSql(tillName) + "'";
			ResultSet rs = stmt.executeQuery(sql);

			if (rs.next()) sync = rs.getInt(1);
		}
		catch (Exception e)
		{
			ExceptionManager.writeToErrorLog(e);
			sync = -1;
		}
		finally
		{
			if (stmt != null) stmt.close();
		}
		return sync;
	}

	public static int getSyncLevel(Connection conn, int tillId) throws SQLException
	{
		int sync = -1;

		if (conn == null)
		{
			return (sync);
		}

		Statement stmt = null;

		try
		{
			stmt = conn.createStatement();
			// Same lookup as the till-name version, keyed by till id.
			String sql = "select s.sync_level from site s, till t where s.site_id = t.site_id and t.till_id = " + tillId;
			ResultSet rs = stmt.executeQuery(sql);

			if (rs.next()) sync = rs.getInt(1);
		}
		catch (Exception e)
		{
			ExceptionManager.writeToErrorLog(e);
			sync = -1;
		}
		finally
		{
			if (stmt != null) stmt.close();
		}
		return sync;
	}

	/**
	 * Get the id of the site this till belongs to
	 *
	 * @param tillName
	 * @return site id
	 * @throws SQLException
	 */
	public int getSiteIdFromName(String tillName) throws SQLException
	{
		return getSiteIdFromName(getPersistenceManager().getConnection(), tillName);
	}

	public static int getSiteIdFromName(Connection conn, String tillName) throws SQLException
	{
		// -1 covers a null connection, an unknown till name and a failed query.
		int siteId = -1;

		if (conn == null)
		{
			return (siteId);
		}

		Statement stmt = null;

		try
		{
			stmt = conn.createStatement();
			String sql = "select t.site_id from till t where t.till_name = '" + escapeSql(tillName) + "'";
			ResultSet rs = stmt.executeQuery(sql);

			if (rs.next()) siteId = rs.getInt(1);
		}
		catch (Exception e)
		{
			ExceptionManager.writeToErrorLog(e);
			siteId = -1;
		}
		finally
		{
			if (stmt != null) stmt.close();
		}
		return siteId;
	}

	/**
	 * 
	 * @param siteName
	 * @param conn
	 * @return
	 */
	public static int getSiteIdFromSiteName(Connection conn, String siteName)
	{
		// -1 when no site has this name or the query fails. With duplicate names, the first row
		// returned is used.
		int siteId = -1;

		ResultSet rs = null;

		Statement stmt = null;

		try
		{
			stmt = conn.createStatement();
			String sql = "select s.site_id from site s where s.site_name = '" + escapeSql(siteName) + "'";
			rs = stmt.executeQuery(sql);
			if (rs.next())
			{
				siteId = rs.getInt(1);
			}
		}
		catch(Exception e)
		{
			ExceptionManager.writeToErrorLog(e);
		}
		finally
		{
			try
			{
				if (rs != null) rs.close();
			}
			catch (SQLException e)
			{
			}
			try
			{
				if (stmt != null) stmt.close();
			}
			catch (SQLException e)
			{
			}
		}
		return siteId;
	}

	/**
	 *
	 * Checks ff Ebay is enabled for this site
	 *
	 * @return boolean true if it is enabled
	 * @throws SQLException
	 */
	public boolean isEbayEnabled() throws SQLException
	{
		// Only applies for Default Site at the momemt
		int siteId = DEFAULT_INTERNET_SITE_ID;
		String token = null;

		Statement stmt = getPersistenceManager().getConnection().createStatement();
		try
		{
			String sql = "select ebay_token,ebay_token_expires from site where site_id = " + siteId;
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next())
			{
				// Only a non-null token counts as enabled. The expiry column is read by the query
				// but not checked, and a missing site row gives false.
				token = rs.getString(1);
				if(token == null)
				{
					return(false);
				}
			}
			else
			{
				return(false);
			}
		}
		finally
		{
			if (stmt != null) stmt.close();
		}
		return(true);
	}

	/**
	 * Retrieve the SiteId code for the site
	 *
	 * @param siteCode
	 * @return
	 * @throws SQLException
	 */
	public int getSiteId(String siteCode) throws SQLException
	{
		return getSiteId(getPersistenceManager().getConnection(), siteCode);
	}

	/**
	 * Retrieve the SiteId code for the site
	 *
	 * @param conn
	 * @param siteCode
	 * @return
	 * @throws SQLException
	 */
	public static int getSiteId(Connection conn, String siteCode) throws SQLException
	{
		int siteId = -1;
		Statement stmt = null;
		try
		{
			stmt = conn.createStatement();
			// Both sides are upper-cased, so the match ignores case. A null code fails inside the
			// try and gives -1.
			String sql = "select site_id from site where upper(site_code) = '" + escapeSql(siteCode.toUpperCase()) + "'";

			ResultSet rs = stmt.executeQuery(sql);

			if (rs.next()) siteId = rs.getInt(1);
		}
		catch (Exception e)
		{
			ExceptionManager.writeToErrorLog(e);
			siteId = -1;
		}
		finally
		{
			if(stmt != null) stmt.close();
		}
		return siteId;
	}

	/**
	 * Retrieve the site code for the site
	 *
	 * @param siteId
	 *            - Site id
	 * @return Site code for the id
	 * @throws SQLException
	 */
	public String getSiteCode(int siteId) throws SQLException
	{
		return getSiteCode(getPersistenceManager().getConnection(), siteId);
	}

	public static String getSiteCode(Connection conn, int siteId) throws SQLException
	{
		// Null when the site is missing or the query fails.
		String siteCode = null;
		Statement stmt = null;
		try
		{
			stmt = conn.createStatement();
			String sql = "select site_code from site where site_id = " + siteId;

			ResultSet rs = stmt.executeQuery(sql);

			if (rs.next()) siteCode = rs.getString(1);
		}
		catch (Exception e)
		{
			ExceptionManager.writeToErrorLog(e);
			siteCode = null;
		}
		finally
		{
			if(stmt != null) stmt.close();
		}
		return siteCode;
	}

	/**
	 * Retrieve the Site Name for the site
	 *
	 * @param siteId
	 *            - Site id
	 * @return Site Name for the id
	 * @throws SQLException
	 */
	public String getSiteName(int siteId) throws SQLException
	{
		return getSiteName(getPersistenceManager().getConnection(), siteId);
	}

	public static String getSiteName(Connection conn, int siteId) throws SQLException
	{
		String siteName = null;
		Statement stmt = null;
		try
		{
			stmt = conn.createStatement();
			String sql = "select site_name from site where site_id = " + siteId;
			System.out.println("sql2320020: " + sql);
			ResultSet rs = stmt.executeQuery(sql);

			if (rs.next()) siteName = rs.getString(1);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			ExceptionManager.writeToErrorLog(e);
			siteName = null;
		}
		finally
		{
			if(stmt != null) stmt.close();
		}
		return siteName;
	}

	/**
	 * Retrieve the Site Type Domain Id for the site i.e. 6000 for physical
	 *
	 * @param siteId
	 *            - Site id
	 * @return Site Type Domain Id for the id
	 * @throws SQLException
	 */
	public int getSiteTypeDomainId(int siteId) throws SQLException
	{
		return getSiteTypeDomainId(persistenceManager.getConnection(), siteId);
	}

	public static int getSiteTypeDomainId(PersistenceManager pm, int siteId) throws SQLException
	{
		return getSiteTypeDomainId(pm.getConnection(), siteId);
	}
	/**
	 * Retrieve the Site Type Domain Id for the site i.e. 6000 for physical
	 *
	 * @param conn
	 *            - Connection
	 * @param siteId
	 *            - Site id
	 * @return Site Type Domain Id for the id
	 * @throws SQLException
	 */
	public static int getSiteTypeDomainId(Connection conn, int siteId) throws SQLException
	{
		// 0 when the site is missing or the query fails. 0 is none of the SITE_TYPE values.
		int siteType = 0;
		Statement stmt = null;
		try
		{
			stmt = conn.createStatement();
			String sql = "select site_type_domain_id from site where site_id = " + siteId;

			ResultSet rs = stmt.executeQuery(sql);

			if (rs.next()) siteType = rs.getInt(1);
		}
		catch (Exception e)
		{
			ExceptionManager.writeToErrorLog(e);
			siteType = 0;
		}
		finally
		{
			if(stmt != null) stmt.close();
		}
		return siteType;
	}

	/**
	 * Retrieve the Site Region Domain Id for the site
	 *
	 * @param siteId
	 *            - Site id
	 * @return Site Region Domain Id for the id
	 * @throws SQLException
	 */
	public int getSiteRegionDomainId(int siteId) throws SQLException
	{
		// 0 when the site is missing or the query fails.
		int siteRegion = 0;

		Statement stmt = null;
		try
		{
			stmt = getPersistenceManager().getConnection().createStatement();
			String sql = "select site_region_domain_id from site where site_id = " + siteId;

			ResultSet rs = stmt.executeQuery(sql);

			if (rs.next()) siteRegion = rs.getInt(1);
		}
		catch (Exception e)
		{
			ExceptionManager.writeToErrorLog(e);
			siteRegion = 0;
		}
		finally
		{
			if(stmt != null) stmt.close();
		}
		return siteRegion;
	}

	/**
	 * Retrieve sites
	 *
	 * @boolean includeVirtual
	 * @boolean includeWeb
	 * @return array of Pairs with SiteId and Site Name
	 * @throws SQLException
	 */
	public ArrayList getSites(boolean includeVirtual, boolean includeWeb) throws SQLException
	{
		return(getSites(includeVirtual, includeWeb, false));
	}


	/**
	 * Retrieve sites, optionally sorted by their region
	 *
	 * @boolean includeVirtual
	 * @boolean includeWeb
	 * @return array of Pairs with SiteId and Site Name, or of Triplets with SiteId, Site Name and Region when sorted by region
	 * @throws SQLException
	 */
	public ArrayList getSites(boolean includeVirtual, boolean includeWeb, boolean sortByRegion) throws SQLException
	{
		if(!sortByRegion)
		{
			ArrayList<Pair> sites = new ArrayList<Pair>();

			Statement stmt = null;
			try
			{
				stmt = getPersistenceManager().getConnection().createStatement();

				// Without includeWeb, ids 1 to 10 are excluded, and that range contains
				// DEFAULT_INTERNET_SITE_ID.
				String sql = "select site_id,site_name from site where site_id > " + ((includeWeb) ? ("0") : ("10"));
				if (!includeVirtual)
				{
					// Without includeVirtual, only physical and physical HQ sites are kept.
					sql += " and site_type_domain_id in (" + Site.SITE_TYPE_PHYSICAL + "," + Site.SITE_TYPE_PHYSICAL_HQ + ")";
				}
				ResultSet rs = stmt.executeQuery(sql);

				while (rs.next())
				{
					Pair next = new Pair(rs.getInt(1), rs.getString(2));
					sites.add(next);
				}

				return sites;
			}
			catch (Exception e)
			{
				// Errors are handled here, and whatever rows were read so far are returned.
				ExceptionManager.handleException(null, e);
				return sites;
			}
			finally
			{
				if(stmt != null) stmt.close();
			}
		}
		else
		{
			ArrayList<Triplet> sites = new ArrayList<Triplet>();

			Statement stmt = null;
			try
			{
				stmt = getPersistenceManager().getConnection().createStatement();

				String sql = "select site_id,site_name, DOMAIN_DESCRIPTION \n" +
				"from site, DOMAIN_DATA \n" +
				"where site_id > " + ((includeWeb) ? ("0") : ("10"));
				if (!includeVirtual)
				{
					sql += " and site_type_domain_id in (" + Site.SITE_TYPE_PHYSICAL + "," + Site.SITE_TYPE_PHYSICAL_HQ + ")";
				}
				// The inner join on region drops sites whose region has no DOMAIN_DATA row.
				// Results are ordered by region description, then site name.
				sql += " and site_region_domain_id = domain_id\n" +
				"group by SITE_ID, SITE_Name, domain_description\n" +
				"order by 3, 2";



				ResultSet rs = stmt.executeQuery(sql);

				while (rs.next())
				{
					Triplet next = new Triplet(rs.getInt(1), rs.getString(2), rs.getString(3));
					sites.add(next);
				}

				return sites;
			}
			catch (Exception e)
			{
				ExceptionManager.handleException(null, e);
				return sites;
			}
			finally
			{
				if(stmt != null) stmt.close();
			}
		}


	}


	/**
	 * Get the site's id and synchronisation level for the site this till belongs to
	 *
	 * @param tillName
	 * @param stmtLoc
	 * @param stmtMast
	 * @param useTillLevelSync
	 * @return Pair(Integer, Integer) Site Id, Site Synchronisation level
	 * @throws Exception
	 */
	public static Pair getSiteAndSync(String tillName, Statement stmtLoc, Statement stmtMast, boolean useTillLevelSync) throws Exception
	{
		int siteId = 0;
		int syncLevel = 0;
		String sql = null;
		
		if(!useTillLevelSync)
		{
			sql = "select s.site_id, s.sync_level from till t, site s where s.site_id = t.site_id and t.till_name = '" + escapeSql(tillName) + "'";
		}
		else
		{
			// When the till has its own generators_start_id, the till id is returned negated in
			// place of the site id, so till 7 yields -7. Callers can tell a till-level generator
			// from a site-level one by the sign.
			sql = "select case when t.generators_start_id is not null then t.till_id*-1 else s.site_id end, s.sync_level from till t, site s "+
					"where s.site_id = t.site_id and t.till_name = '" + escapeSql(tillName) + "'";
		}
		ResultSet rs = null;

		try
		{
			boolean useMaster = false;
			if(stmtLoc == null)
			{
				useMaster = true;
			}
			// The local statement is tried first. The master is queried only when stmtLoc is null
			// or the local query finds no row for the till.
			if(!useMaster)
			{
				rs = stmtLoc.executeQuery(sql);
				useMaster = !rs.next();
			}
			if (!useMaster)
			{
				siteId = rs.getInt(1);
				syncLevel = rs.getInt(2);
			}
			else
			{
				// On the master path the site id and the sync level are read the same way.
				rs = stmtMast.executeQuery(sql);
				if (rs.next())
				{
					siteId = rs.getInt(1);
					syncLevel = rs.getInt(2);
				}
				else
				{
					throw (new Exception("Cannot find the Site associated with this till (" + tillName + ")"));
				}
			}

		}
		catch (Exception ee)
		{
			ee.printStackTrace();
			// Every failure, including a till that is not found, leaves as a plain Exception whose
			// message names the till.
			throw (new Exception("Cannot find the Site associated with this till (" + tillName + "). Reason: " + ee.getMessage()));
		}
		finally
		{
			if (rs != null) try
				{
					rs.close();
				}
				catch (Exception e)
				{
				}
		}

		return (new Pair(new Integer(siteId), new Integer(syncLevel)));
	}

	/**
	 *
	 * @param channelName
	 * @param channelId
	 * @return
	 */
	public static int createSiteForNewChannel(Connection conn, String channelName, int channelId)
	{
		int newSiteId = -1;

		Statement stmt = null;

		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");

		try
		{
			String channel_fulfil_type = null;
			String channel_region_type = null;
			
			String channel_code = null;

			Document doc = MultiChannelFeedAdapter.getMasterDocument(channelName);
			
			// The channel's XML master document supplies the code, fulfil type and region type,
			// except for "Web Shop" or when no document exists.
			if (doc != null && !channelName.equalsIgnoreCase("Web Shop"))
			{
				System.out.println("doc.getDocumentURI(): " + doc.getDocumentURI());
				System.out.println("doc.getLocalName(): " + doc.getLocalName());

				NodeList channelAttribute = doc.getElementsByTagName("channel");
				
				System.out.println("channelAttribute: " + channelAttribute);

				// for getting the nodes
				Element channelElement = (Element) channelAttribute.item(0);
				
				System.out.println("channelElement: " + channelElement);
				System.out.println("channelElement.getNodeName(): " + channelElement.getNodeName());
				
				channel_code = XMLParseHelper.getXmlNodeString(channelElement, "channel-code");
				
				System.out.println("channel_code: " + channel_code);
				
				channel_fulfil_type = XMLParseHelper.getXmlNodeString(channelElement, "channel-fulfil-type");
				channel_region_type = XMLParseHelper.getXmlNodeString(channelElement, "channel-region-type");
			}
			else
			{
				// Web Shop, or no master document: use the channel's code with default fulfil and region types
				channel_code = Channel.getChannelCode(conn, channelId);
				// Fulfil type 6000 is SITE_TYPE_PHYSICAL.
				channel_fulfil_type = "6000";
				channel_region_type = "6520";
			}

			// The site is created only when all three values are non-empty. Otherwise nothing is
			// written, the commit still runs, and -1 is returned.
			if (channel_code != null && channel_fulfil_type != null && channel_region_type != null &&
					!channel_code.equals("") && !channel_fulfil_type.equals("") && !channel_region_type.equals(""))
			{
				stmt = conn.createStatement();

				// The id is taken from the generator before the insert, so it is known for the
				// classification statements below.
				newSiteId = AbstractPersistenceObject.getGeneratedId(stmt, ID_GENERATOR_NAME);

				Date date = new Date();
				String dateStr = sdf.format(date);

				/**
				 * Create a new site for the channel
				 */
				String sql = "insert into site\n" +
						"(site_id,site_name,site_code,site_region_domain_id,site_type_domain_id,created_on\n" +
						")values \n(?,?,?,?,?,cast('"
						+ dateStr + "' as timestamp))";

				PreparedStatement insertStmt = conn.prepareStatement(sql);
				try
				{
					insertStmt.setInt(1, newSiteId);
					insertStmt.setString(2, channelName);
					insertStmt.setString(3, channel_code);
					// The types are stored as integers, so a non-numeric value from the document
					// throws and the whole transaction is rolled back.
					insertStmt.setInt(4, Integer.parseInt(channel_region_type.trim()));
					insertStmt.setInt(5, Integer.parseInt(channel_fulfil_type.trim()));
					insertStmt.execute();
				}
				finally
				{
					insertStmt.close();
				}
				
				// since site is created, we'll need to clean up after it.
				sql = "delete from site_clsfn where site_id1 = " + newSiteId +
						" and site_clsfn_domain_id = " + 6100;
				stmt.execute(sql);
				
				sql = "insert into site_clsfn (site_id1, site_id2, site_clsfn_domain_id, site_type_domain_id) " +
						" select " + newSiteId + ", site_id, " + 6100 + ", " + 6150 +
						" from site where site_id > 10 and site_type_domain_id <> " + Site.SITE_TYPE_ALLOW_STOCK_ALLOCATION_ALLWAYS;
				stmt.execute(sql);

				// remove the channel's existing site classification
				sql = "delete from channel_clsfn where channel_id = " + channelId + " and channel_clsfn_domain_id = " + 2000 +
						" and channel_type_domain_id = " + 3000;
				stmt.execute(sql);
			}
			
			// One commit covers the insert and all classification changes, and any exception rolls
			// them back together. This matters only when the connection is not in auto-commit
			// mode.
			conn.commit();

		}
		catch (Exception e)
		{
			try
			{
				conn.rollback();
			}
			catch (Exception ee){}
			newSiteId = -1;
			
			e.printStackTrace();
			ExceptionManager.writeToErrorLog(e);
		}
		finally
		{

			try
			{
				if (stmt != null)
				{
					stmt.close();
					stmt = null;
				}
			}
			catch (SQLException e)
			{
			}
		}
		return newSiteId;
	}


	/**
	 *
	 * @param pm
	 * @param channelCode Channel code
	 * @param strVec Vector array with existing channel codes
	 * @return
	 */
	public static String getUniqueChannelCode(PersistenceManager pm, String channelCode, Vector<String> strVec)
	{
		Statement stmt = null;

		ResultSet rs = null;

		String sql = "select s.site_code from site s ";

		// With no list passed in, every existing site code is loaded once. The recursive calls
		// reuse that list.
		if (strVec == null)
		{
			strVec = new Vector<String>();
			try
			{
				stmt = pm.getConnection().createStatement();
				rs = stmt.executeQuery(sql);

				while (rs.next())
				{
					strVec.add(rs.getString(1));
				}
			}
			catch (SQLException e)
			{
				e.printStackTrace();
				ExceptionManager.writeToErrorLog(e);
			}
			finally
			{
				try
				{
					if (stmt != null)
					{
						stmt.close();
						stmt = null;
					}
				}
				catch (SQLException e)
				{
				}
			}
		}

		// A taken code ending in a number has that number raised by one and is checked again
		// recursively until it is unused. A taken code with no trailing number gets "1" appended
		// and is checked the same way.
		if (strVec.size() != 0 && strVec.contains(channelCode))
		{
			int pos = StringHelper.stringEndNumberStartPos(channelCode);

			if (pos != -1)
			{
				// A trailing number outside the int range throws NumberFormatException.
				int no = Integer.valueOf(channelCode.substring(pos, channelCode.length()));
				no++;

				channelCode = channelCode.substring(0, pos);
				channelCode += no;

				channelCode = getUniqueChannelCode(pm, channelCode, strVec);
			}
			else
			{
				channelCode = getUniqueChannelCode(pm, channelCode + "1", strVec);
			}
		}

		return channelCode;
	}

	/**
	 * return true if we are back ordering
	 * @param siteId
	 * @return
	 * @throws SQLException
	 */
	public static boolean isBackOrder(Connection conn, int siteId) throws SQLException
	{
		Statement stmt = null;
		try
		{
			stmt = conn.createStatement();
			// Only the always-allocate type counts. A site of the back-orders-only type returns
			// false.
			String sql = "select site_id from site where site_id = " + siteId+" and site_type_domain_id = "+SITE_TYPE_ALLOW_STOCK_ALLOCATION_ALLWAYS;

			ResultSet rs = stmt.executeQuery(sql);
			if(rs.next())
			{
				return(true);
			}
			else
			{
				return(false);
			}
		}
		catch (Exception e)
		{
			ExceptionManager.writeToErrorLog(e);
			return(false);
		}
		finally
		{
			if(stmt != null) stmt.close();
		}
	}



	/**
	 *
	 * @param blackBoxRef - representing reference for a black box delivery;
	 *  					also serves as SiteName.
	 * @param conn
	 * @return
	 */
	public static int createVirtualSiteForBlackBoxRef(Connection conn, String blackBoxRef)
	{
		int newSiteId = -1;

		Statement stmt = null;
		try
		{
			stmt = conn.createStatement();
			newSiteId = AbstractPersistenceObject.getGeneratedId(stmt, ID_GENERATOR_NAME);
			String sql = "insert into site\n" +
					"(site_id,site_name,site_code,site_region_domain_id,site_type_domain_id\n" +
					")values \n(" +
					newSiteId + ",'"
					+ escapeSql(blackBoxRef) + "','"
					+ escapeSql(blackBoxRef.substring(0,3)) + "',"
					+ 6520 + ","
					+ 6050 + ")";
			stmt.executeUpdate(sql);
			conn.commit();
		}
		catch (Exception e)
		{
			try
			{
				conn.rollback();
			}
			catch (Exception ee)
			{
			}
			newSiteId = -1;

			e.printStackTrace();
			ExceptionManager.writeToErrorLog(e);
		}
		finally
		{
			try
			{
				if (stmt != null) stmt.close();
			}
			catch(SQLException e)
			{
			}
		}
		return newSiteId;
	}

}
