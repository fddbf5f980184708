package co.obvanex.model.website;

import co.obvanex.model.utils.helpers.FileHelper;
import co.obvanex.model.utils.helpers.LoggingInterface;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.model.website.XML.XMLParser;
import co.obvanex.model.website.error.ErrorPageServlet;
import co.obvanex.persistence.Domain;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import javax.servlet.http.HttpServletRequest;

public class WebSite implements Serializable, LoggingInterface {
	
	String webSitePath = "";
	String webSiteCacheFolder = "";
	String imageLibCacheFolder = "";
	String webSiteURL = "";
	String webSiteRelativeURL = "";
	public String databaseUrl;
	public String databaseDriver;
	public String databaseUsername;
	public byte[] databasePassword;
	public int poolSize = 10;
	private ArticleMenu articleMenu;
	private String testMode = null;
	private int rootId = 2;
	private long lastUploadTimeStamp = 0;
	private boolean logConnectionTimes = false;
	boolean isWebsiteDomainInitialising = false;

	private long buildMasterArticleIndexOld()
	throws SQLException
	{
	    Connection internetConn = null;
	    Statement stmt = null;
	    PreparedStatement pstmt = null;
	    PreparedStatement pstmt1 = null;
	    PreparedStatement pstmt2 = null;
	    
    	try
    	{
    		// The collection's toString() looks like "[12, 15]". Stripping the first and last
    		// character leaves "12, 15". An empty collection gives "".
    		String siteGroups = getArticleMenu().getSiteIndexIds().toString();
    		siteGroups = siteGroups.substring(1, siteGroups.length()-1);
    		
    		internetConn = getConnection();
    		stmt = internetConn.createStatement();
    		// The IN list is joined into the SQL text, not bound, and this statement is only used
    		// when the root id is not 2.
    		pstmt = internetConn.prepareStatement("select count(*) from vendor_article_clsfn vac where vac.vendor_article_id2 = ? and vac.vendor_article_id1 in "+
				"("+siteGroups+")");
    		pstmt1 = internetConn.prepareStatement("select count(*) from master_article_index where vendor_article_id = ?");
    		pstmt2 = internetConn.prepareStatement("insert into master_article_index (vendor_article_id, root_vendor_article_id, master_vendor_article_id) values (?,?,?)");
			String sql;
			boolean usingLatestTableSchema = false;
			
			// Check for latest table schema. If not found then drop and recreate table
			try
			{
				// The root_vendor_article_id column marks the current schema. If the check throws,
				// the table is treated as outdated, so it is dropped and all rows are lost.
				sql = "show columns from master_article_index like 'root_vendor_article_id'";
				ResultSet rs = stmt.executeQuery(sql);
				usingLatestTableSchema = rs.next();
				rs.close();
			}
			catch (Exception ee)
			{			
				writeToLog("Could not check latest schema for table master_article_index. Reason: " + ee.getMessage());
			}
			
			if (!usingLatestTableSchema)
			{
				// Drop table
				try
				{
					// A failed drop is only logged. If the table still exists, the CREATE below
					// throws, and the outer catch rolls back and rethrows.
					sql = "DROP TABLE `master_article_index`";
					stmt.executeUpdate(sql);
					internetConn.commit();
				}
				catch (Exception ee)
				{
					writeToLog("Could not drop table master_article_index. Reason: " + ee.getMessage());		
				}
	
				// Recreate table	
				sql = "CREATE TABLE `master_article_index` ( "+
				"`vendor_article_id` int(11) NOT NULL  default '0', "+
				" `root_vendor_article_id` int(11) NOT NULL  default '2', "+
				" `master_vendor_article_id` int(11) NOT NULL  default '0', "+
				" PRIMARY KEY  (`vendor_article_id`,`root_vendor_article_id`)"+
				" ) ENGINE=InnoDB";
				// In MySQL, DROP and CREATE TABLE commit implicitly, so the rollback below cannot
				// undo them.
				stmt.executeUpdate(sql);
		
				writeToLog("Updated schema for table master_article_index");
			}
			
			// Delete existing rows
    		sql = "delete from master_article_index where root_vendor_article_id = "+getRootId();
    		stmt.executeUpdate(sql);
    			
			// populate non-optionsets
    		sql = "insert into master_article_index (vendor_article_id, root_vendor_article_id, master_vendor_article_id) select distinct vendor_article_id, "+getRootId()+", vendor_article_id from vendor_article va, vendor_article_clsfn vac "+
    			"where vac.vendor_article_id2 = va.vendor_article_id";
			// Without site groups, every classified article is indexed. The size check keeps an
			// empty list from adding "in ()".
			if (getArticleMenu().getSiteIndexIds().size() > 0)
			{
				sql += " and vac.vendor_article_id1 in ("+siteGroups+")";
			}
			stmt.executeUpdate(sql);

    		// Each row is an optionset (type 1016) with one of its parents. When the parent is
    		// itself an optionset, the loop walks further up to find the product.
    		sql = "select va2.vendor_article_id, va1.vendor_article_id, a1.article_type_domain_id "+
    			"from vendor_article va1, article a1, vendor_article_clsfn vac, vendor_article va2, article a2 "+
    			"where vac.vendor_article_id2 = va2.vendor_article_id and vac.vendor_article_id1 = va1.vendor_article_id "+
    			"and va1.article_id = a1.article_id and va2.article_id = a2.article_id and a2.article_type_domain_id = 1016";

    		ResultSet rs = stmt.executeQuery(sql);
    		while (rs.next())
    		{
    			int optionId = rs.getInt(1);
    			int possibleMasterId = rs.getInt(2);
    			int possibleMasterTypeId = rs.getInt(3);
    			int masterVendorArticleId = 0;
    			
    			if (possibleMasterTypeId == 1016)
    			{
    				// Optionset in site. Trawl up parent classifications until we find products
    				masterVendorArticleId = articleMenu.getOptionSet(optionId);
    				
    				// A result of 0 from the in-memory lookup falls back to searching through the
    				// database connection.
    				if (masterVendorArticleId == 0)
    				{
        				masterVendorArticleId = getArticleMenu().findOptionSet(internetConn, optionId);
    				}
    			}
    			else
    			{
    				masterVendorArticleId = possibleMasterId;
    			}
    			
    			// Options whose master cannot be resolved (id 0) are skipped.
    			if (optionId > 0 && masterVendorArticleId > 0)
    			{
		    		// Determine if chosen master vendor article id belongs to a site
			    	try
			    	{
			    		boolean withinRootId = false;
				    	// Root 2 is the default root, so every master counts as inside it and the
				    	// group count is not queried.
				    	if (getRootId() == 2)
				    	{
				    		withinRootId = true;
				    	}
				    	else
				    	{
				    		pstmt.setInt(1, masterVendorArticleId);
							ResultSet rs1 = pstmt.executeQuery();
							withinRootId = rs1.next() && rs1.getInt(1) > 0;
							rs1.close();
				    	}

					    if (withinRootId)
				    	{
					    	// Check if optionset belonging directly to root site
					    	boolean exists = false;
					    	// This lookup has no root filter, so an option already indexed under
					    	// any root, including the rows inserted above, is not added again.
					    	pstmt1.setInt(1, optionId);
					    	ResultSet rs1 = pstmt1.executeQuery();
					    	exists = rs1.next() && rs1.getInt(1) > 0;
					    	rs1.close();
					    	
					    	// If not, populate the master_article_index
					    	if (!exists)
					    	{
						    	pstmt2.setInt(1, optionId);
						    	pstmt2.setInt(2, getRootId());
						    	pstmt2.setInt(3, masterVendorArticleId);
						    	pstmt2.addBatch();
					    	}
					    }
			    	}
			    	catch (Exception ee)
			    	{
			    		writeToLog("Could not build master_article_index for optionVendorArticleId: "+optionId+"  masterVendorArticleId: "+masterVendorArticleId+
						". Reason: " + ee.getMessage());
			    		
			    	}
    			}
    		}
    		
    		// The batched inserts go out in one call, before the commit. A failure here rolls back
    		// the delete and the inserts together.
    		pstmt2.executeBatch();
    		
    		internetConn.commit();
    	}
    	catch (SQLException e)
    	{
            try { internetConn.rollback(); } catch (SQLException e1) {}
    		writeToLog("Could not populate table master_article_index. Reason: " + e.getMessage());
    		throw e;
    	}
    	finally
    	{
    		try { if (stmt != null) stmt.close(); } catch (SQLException e) {}
    		try { if (pstmt != null) pstmt.close(); } catch (SQLException e) {}
    		try { if (pstmt1 != null) pstmt1.close(); } catch (SQLException e) {}
    		try { if (pstmt2 != null) pstmt2.close(); } catch (SQLException e) {}
    		if (internetConn != null) releaseConnection(internetConn);
    	}
		// The return value is always 0.
		return 0;
	}
	
	/**
	 * The flag is set before the thread starts and is never cleared here, so later calls return at
	 * once. The build runs in the background, and its errors are only logged.
	 */
	private void buildMetaRedirectInfo()
    {
		if (isMetaRedirectTable())
		{
			return;
		}
				
		synchronized (this)
		{
        	setMetaRedirectTable(true);
    		Thread t = new Thread(new Runnable()
    		{
    			public void run()
    			{
    				try
    				{ 
    					_buildMetaRedirectInfo();
    				}
    				catch (Exception e)
    				{
    					writeToLog(e);
    				}
        		}
        	});
    		t.start();
		}
    }
	
	private long _buildMetaRedirectInfo()
	throws SQLException
	{
	    Connection internetConn = null;
	    Statement stmt = null;
	    
    	try
    	{
    		long startTime = 0, endTime = 0;
			startTime = System.currentTimeMillis();
			writeToLog("Build meta_redirect info start");
			
    		internetConn = getConnection();
    		stmt = internetConn.createStatement();

			String sql;
			boolean usingLatestTableSchema = false;
			
			// Check for latest table schema. If not found then drop and recreate table
			try
			{
				sql = "show columns from meta_redirect like 'meta_redirect_id'";
				ResultSet rs = stmt.executeQuery(sql);
				usingLatestTableSchema = rs.next();
				rs.close();
			}
			catch (Exception ee)
			{
				writeToLog("Could not check latest schema for table meta_redirect. Reason: " + ee.getMessage());
			}
			
			if (!usingLatestTableSchema)
			{
				// Drop table
				try
				{
					sql = "DROP TABLE `meta_redirect`";
					stmt.executeUpdate(sql);
					internetConn.commit();
				}
				catch (Exception ee)
				{
					writeToLog("Could not drop table meta_redirect. Reason: " + ee.getMessage());		
				}
	
				// Recreate table	
				sql = "CREATE TABLE `meta_redirect` ( "+
				"`meta_redirect_id` int(11) NOT NULL auto_increment, "+
				" `oldURL` varchar(255) NULL default NULL, "+
				" `newURI` varchar(255) NULL default NULL, "+
				" `updated_on` timestamp NOT NULL, "+
				" PRIMARY KEY  (`meta_redirect_id`), "+
				" KEY `ndx_meta_redirect_old_url` (`oldURL`)"+
				") ENGINE=InnoDB";
				
				stmt.executeUpdate(sql);
		
				writeToLog("Updated schema for table meta_redirect");
				
				// These hosts are only checked when the table has just been recreated.
				if (getWebSiteBaseURL() != null && (getWebSiteBaseURL().indexOf("localhost") > -1 || getWebSiteBaseURL().indexOf("127.0.0.1") > -1 || getWebSiteBaseURL().indexOf("webdesign.example") > -1))
				{
					writeToLog("Build meta_redirect not supported for localhost or webdesign server");
				}
				else
				{
					try
					{
						// Population is disabled. This try only logs, so its catch cannot run.
						writeToLog("Automatic historic redirect population currently turned off");
		    		}
		    		catch (Exception ee)
		    		{
		    			try { internetConn.rollback(); } catch (SQLException e) {}
		    			writeToLog("Could not populate the table meta_redirect. Reason: " + ee.getMessage());
		    		}
				}
			}
			
			internetConn.commit();
			
			endTime = System.currentTimeMillis();
			// Elapsed milliseconds divided by 1000, e.g. 2500 ms logs "2.5 seconds".
			writeToLog("Build meta_redirect info took " + ((endTime - startTime)/1000.0F) + " seconds.");
    	}
    	catch (SQLException e)
    	{
            try { internetConn.rollback(); } catch (SQLException e1) {}
    		writeToLog("Could not build table meta_redirect. Reason: " + e.getMessage());
    		throw e;
    	}
    	finally
    	{
    		if (stmt != null) stmt.close();
    		if (internetConn != null) releaseConnection(internetConn);
    	}
		return 0;
	}
	
	/**
	 * Only the first 'upload' row is read. With no row, the previous value stays. An SQL error
	 * resets it to 0.
	 */
	public void setUploadTimeStampTime()
    {
		Connection internetConn = null;
		Statement stmt = null;
		try
		{
			internetConn = getConnection();
			stmt = internetConn.createStatement();
			String sql = "select updated_on from last_upload where created_by = 'upload'";
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next())
			{
				Timestamp lastUpload = rs.getTimestamp(1);
				lastUploadTimeStamp = lastUpload.getTime();
			}
		}
		catch (SQLException e)
		{
			lastUploadTimeStamp = 0;
			writeToLog(e);
		}
		finally
		{
			if (stmt != null) try { stmt.close(); } catch (Exception e) {}
			if (logConnectionTimes) writeToLog("Upload Time Thread");
			if (internetConn != null) releaseConnection(internetConn);
		}        	
    }    

	/**
	 * Returns the value cached now. A recalculation runs on its own thread, so only later calls
	 * see its result. Its exceptions are swallowed, leaving the old value.
	 */
	public boolean isWebsiteInitialising(boolean recalculate)
    {
		if (recalculate)
		{
			new Thread(new Runnable()
			{
				public void run()
				{
					Connection conn = null; 
					Statement stmt = null;
					try
					{
						conn = getConnection(true);
						stmt = conn.createStatement();
						isWebsiteDomainInitialising = Domain.isWebsiteInitialising(stmt);
					}
					catch (Exception e)
					{
						
					}
					finally
					{
						try
						{
							stmt.close();
						}
						catch (Exception e1)
						{
							writeToLog(e1);
						}
						releaseConnection(conn, true);			        			
					}						
				}
			}).start();
		}
		return isWebsiteDomainInitialising;
    }

	public long getUploadTimestampTime()
	throws SQLException
	{
		return getUploadTimestampTime(true);
	}
	
	/**
	 * Same pattern: the previous value is returned, so the first call returns 0 even when
	 * recalculating.
	 */
	public long getUploadTimestampTime(boolean recalculate)
	throws SQLException
	{
    	if (recalculate)
    	{
	    	new Thread(new Runnable()
	    			{
	    				public void run()
	    				{
	    					setUploadTimeStampTime();
	    				}
	    		    }).start();
    	}
    	return lastUploadTimeStamp;
	}

    public boolean getAnyDiscountStartsOrExpiresToday()
	throws SQLException
	{
	    Connection internetConn = null;
	    Statement stmt = null;
	    
	    try
		{
	    	internetConn = getConnection();
	    	stmt = internetConn.createStatement();

	    	// The bounds are yesterday 00:00 and tomorrow 00:00, both exclusive. For DATE columns
	    	// only today matches. DATETIME values after midnight yesterday match too.
	    	String sql = "select 1 from discount_scheme "+
    			" where " +
				"(offer_end > date_sub(curdate(), INTERVAL 1 DAY) and offer_end < date_add(curdate(), INTERVAL 1 DAY)) " +	
				" or " +
				"(offer_start > date_sub(curdate(), INTERVAL 1 DAY) and offer_start < date_add(curdate(), INTERVAL 1 DAY)) ";

			writeToLog("getAnyDiscountStartsOrExpiresToday:sql:"+sql);
			// The result set is closed along with the statement in the finally block.
			ResultSet rs = stmt.executeQuery(sql);

			if (!rs.next())
			{
				return false;
			}			
		}
		finally
		{
			if (stmt != null) stmt.close();
			if (internetConn != null) releaseConnection(internetConn);
		}
		
		return true;
	}
	
	/**
	 * Deletes files directly in the folder whose names end in "-.jsp", ignoring case. The count
	 * includes files whose delete() returned false. A missing folder, or one that is not a
	 * directory, yields 0.
	 */
	public static int clearStaticPages(String applicationPath)
    {
        int numPagesDeleted = 0;
        
		File webFolder = new File(applicationPath);
		FilenameFilter fnf = 
			new FilenameFilter()
	    {
	        public boolean accept(File dir, String name)
	        {
                if (name.toLowerCase().endsWith("-.jsp")) return true;
                return false;        	            	
	        }
	    };
	    
	    File[] fileList = webFolder.listFiles(fnf);
	    if (fileList == null)
	    {
	    	return numPagesDeleted;
	    }
	    for (int i=0; i<fileList.length; i++)
	    {
	    	fileList[i].delete();
	    	numPagesDeleted++;
	    }
	    return numPagesDeleted;		
    }

	private void clearCacheFolder(boolean quickRestart)
	throws InterruptedException
	{
		int count = 0;
		String prefix = "";
		File[] possibleCacheFolder = null;
		
		// Paths containing "tempurl" have ten instance candidates. Other paths have the local
		// cache plus the first instance.
		if (getWebSitePath().indexOf("tempurl") > -1)
		{
			possibleCacheFolder = new File[]{new File("/home/inst1"+getWebSitePath()+"webapps/ROOT/cache"), 
		    								 new File("/home/inst2"+getWebSitePath()+"webapps/ROOT/cache"), 
		    								 new File("/home/inst3"+getWebSitePath()+"webapps/ROOT/cache"), 
		    								 new File("/home/inst4"+getWebSitePath()+"webapps/ROOT/cache"), 
		    								 new File("/home/inst5"+getWebSitePath()+"webapps/ROOT/cache"), 
		    								 new File("/home/inst6"+getWebSitePath()+"webapps/ROOT/cache"), 
		    								 new File("/home/inst7"+getWebSitePath()+"webapps/ROOT/cache"), 
		    								 new File("/home/inst8"+getWebSitePath()+"webapps/ROOT/cache"), 
		    								 new File("/home/inst9"+getWebSitePath()+"webapps/ROOT/cache"), 
		    								 new File("/home/inst10"+getWebSitePath()+"webapps/ROOT/cache")
												};
		}
		else
		{
			possibleCacheFolder = new File[]{new File(getWebSitePath()+"cache"), new File("/home/inst1"+getWebSitePath()+"webapps/ROOT/cache")};
		}
		
		for (int i=0; i<possibleCacheFolder.length; i++)
		{
			// A quick restart skips the deletion but still makes sure the cache folders exist.
			if (!quickRestart)
			{
				if (possibleCacheFolder[i].exists())
				{
					boolean deleteSuccess = FileHelper.deleteDir(possibleCacheFolder[i]);
					// The count is shared across all candidates, so there are at most 100 retries
					// in total, about 10 seconds of sleeping.
					while (!deleteSuccess && count < 100)
					{
						deleteSuccess = FileHelper.deleteDir(possibleCacheFolder[i]);
						Thread.yield();
						Thread.sleep(100);
						Thread.yield();
						count++;
					}
				
					if (!deleteSuccess)
					{
						writeToLog(new Exception("Could not delete the cache folder " + prefix + getWebSitePath()+"cache"+" when building the website"));
						try
						{
							ErrorPageServlet.sendSimpleEmail("Could not delete cache folder", new StringBuffer("Could not delete the cache folder " + prefix + getWebSitePath()+"cache"+" when building the website"));
						}
						// Ignore error, just cannot send email
						catch (IOException e) { }
					}
				}
			}
			
			(new File(prefix + getWebSitePath()+"cache")).mkdir();
			(new File(prefix + getWebSitePath()+"cache/fulltext")).mkdir();	            	
		}
		
		// create the images library folder
		String imageLibFolder = "images/_lib/";
		File intelligentCache = new File(prefix+getWebSitePath() + imageLibFolder);
		if (!intelligentCache.exists())
		{
			try
			{
				intelligentCache.mkdir();
			}
			catch (Exception e)
			{
				// could not create
			}
			writeToLog("Created image libary folder " + intelligentCache.getAbsolutePath());
		}
		if (!intelligentCache.exists())
		{
			writeToLog(new Exception("Could not create image libary folder " + intelligentCache.getAbsolutePath() + 
					" (" + prefix+getWebSitePath() + "images/_lib/" + ") when building the website"));
		}
		
		// The file content is used exactly as read. A trailing newline or space after the final
		// "/" makes it ignored, and the default "images/_lib/" stays.
		File redirectFile = new File(prefix+getWebSitePath() + "template/redirectimagelib.txt");
		if (redirectFile.exists())
		{
			StringBuffer sb = null;
			try
			{
				sb = FileHelper.readFileIntoString(redirectFile);
			}
			catch (IOException e)
			{
				writeToLog(e);
			}
			if (sb != null)
			{
				String folder = sb.toString();
				if (folder.endsWith("/"))
					imageLibFolder = folder;
			}
		}

		setImageLibCacheFolder(imageLibFolder);
		writeToLog("Image lib cache folder set to: " + imageLibFolder);
	}

	public String getWebSitePath() { return webSitePath; }
	public String getWebSiteURL() { return webSiteURL; }
	
	public String getWebSiteCacheFolder() {return webSiteCacheFolder;}
	public void setWebSiteCacheFolder(String webSiteCacheFolder) {
		this.webSiteCacheFolder = webSiteCacheFolder;
	}
	public String getImageLibCacheFolder() {return imageLibCacheFolder;}
	public void setImageLibCacheFolder(String imageLibCacheFolder) {
		this.imageLibCacheFolder = imageLibCacheFolder;
	}
	
	/**
	 * Return the website url up to (not including) its last slash.
	 * When a request is given and it came over https, the protocol is switched to https.
	 */
	public String getWebSiteBaseURL()
	{
		return getWebSiteBaseURL(null);
	}
	public String getWebSiteBaseURL(HttpServletRequest request)
	{
		String baseURL = getWebSiteURL();
		
		if (request != null)
		{
			StringBuffer sb = request.getRequestURL();
			if (sb != null && sb.toString().startsWith("https"))
			{
				// if the request is HTTPS then the baseURL must be of type https
				baseURL = StringHelper.replace(baseURL, "http:", "https:");
			}
		}
		
		String baseURL1 = "";
		try
		{
			baseURL1 = baseURL.substring(0, baseURL.lastIndexOf("/"));
		}
		catch (Exception ee)
		{
			// ignore error
			baseURL1 = "";
		}
		return baseURL1;
	}
	public String getWebSiteRelativeURL() {return webSiteRelativeURL;}
	public void setWebSiteRelativeURL(String webSiteRelativeURL) {
		this.webSiteRelativeURL = webSiteRelativeURL;
	}
	
	/**
	 * All file names are resolved against webSitePath. The password entry names a file whose bytes
	 * become the password. A blank entry leaves username and password unchanged.
	 */
	void loadDatabaseConfiguration()
	throws Exception, IOException
	{
		try
		{
			XMLParser parser = new XMLParser();
			if (!parser.parseFile(webSitePath+"database.xml"))
			{
				WebSiteError websiteError = new WebSiteError("Database information missing, please setup database. " + new File(webSitePath+"database.xml").getAbsolutePath());
				writeToLog(websiteError);
				throw websiteError;
			}
			
			databaseDriver = parser.getValue("database/driver");
			databaseUrl = parser.getValue("database/url");
			databaseUsername = parser.getValue("database/username");
			String databasePasswordFile = parser.getValue("database/password");
			if (databasePasswordFile != null && !databasePasswordFile.trim().equals(""))
			{
				if ((new File(webSitePath+databasePasswordFile)).exists())
				{
					databasePassword = FileHelper.readSmallFile(new File(webSitePath+databasePasswordFile));
				}
				else
				{
					writeToLog("      no database password file found, using temporary credentials.");
					databaseUsername = "DB_USERNAME_PLACEHOLDER";
					databasePassword = "DB_PASSWORD_PLACEHOLDER".getBytes();
				}
			}
			try
			{
				poolSize = Integer.parseInt(parser.getValue("database/poolersize"));
			}
			catch (Exception ee)
			{
				// A missing or non-numeric poolersize gives 0, not the field default of 10.
				poolSize = 0;
			}
			
			testMode = parser.getValue("database/testmode");
			
			int theRootId = 0;
			try
			{
				theRootId = Integer.parseInt(parser.getValue("database/rootid"));
			}
			catch (Exception e) {}

			// Only a positive rootid replaces the default of 2.
			if (theRootId > 0)
			{
				rootId = theRootId;
			}
	        writeToLog("      databaseUrl: "+databaseUrl);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// The log includes driver, url and username, but never the password.
			writeToLog(new Exception("Error Connecting to Database - Reason: " + e.getMessage() + "\n" +
					"databaseDriver: "+databaseDriver+"  databaseUrl: "+databaseUrl+"   databaseUsername: "+databaseUsername));
			throw e;
		}
	}

}
