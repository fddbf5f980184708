package co.obvanex.model.website;
import co.obvanex.model.utils.Security;
import co.obvanex.model.utils.Triplet;
import co.obvanex.model.utils.helpers.HTMLHelper;
import co.obvanex.model.utils.helpers.LoggingInterface;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.model.website.utils.Logger;
import co.obvanex.persistence.utils.DBConnectionPool;
import co.obvanex.persistence.utils.exception.DBConnectionPoolTimeout;
import co.obvanex.persistence.utils.exception.DBConnectionPoolTooManyConnections;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * Holds one site's database access: a container DataSource with an optional replication mirror, or
 * a local DBConnectionPool when the container one can't be used. It also writes the shopping feed
 * files and the site log.
 */
public class WebSite implements Serializable, LoggingInterface {

	/**
	 * Counts of connections obtained and not yet released, one per pool. Each rises after a
	 * connection is obtained and falls only when close or release succeeds. max_num_connections is
	 * updated only in logPoolConnectionUsage.
	 */
	public int     num_connections           = 0;
	public int     max_num_connections       = 0;
	public int     num_connections_mirror1   = 0;
	
	File           currentConnectionsFile    = null;
	
    String         webSitePath               = "";
    public String  databaseUrl;
    public String  databaseDriver;
    public String  databaseUsername;
    /**
     * Kept encrypted and decrypted with Security.multiPatformDecrypt only when the local pool is
     * created.
     */
    public byte[]  databasePassword;
	public int     poolSize                  = 10; 
	public Logger  logger                    = null;
	
	private DBConnectionPool pool            = null;
	DataSource containerPoolDataSource       = null;
	DataSource containerPoolDataSourceMirror1= null;

	private String froogleFTPFilename        = "";
	/**
	 * Set once the log file reaches 100,000,000 bytes, and cleared again when the file is back
	 * under that size.
	 */
	private boolean loggingCancelled         = false;
	
	/**
	 * Chooses the connection source. Container pooling is tried first. If any step fails, or the
	 * site is on a tempurl address, the primary DataSource is left null and a local pool is built
	 * instead. The method throws only if that local pool can't be created.
	 */
	public void loadPooler() throws WebSiteError {      	
		// container pooling is not used for tempurl addresses
		String websiteURL = getWebSiteBaseURL();
		// Any base URL containing one of these substrings skips the container lookup entirely.
		if(websiteURL.indexOf("tempurl.") == -1
		&& websiteURL.indexOf("tempurl1.") == -1 
		&& websiteURL.indexOf("tempurl2.") == -1 
		&& websiteURL.indexOf("tempurl3.") == -1    
		&& websiteURL.indexOf("tempurl4.") == -1 
		&& websiteURL.indexOf("tempurl5.") == -1    
		&& websiteURL.indexOf("tempurl6.") == -1
		&& websiteURL.indexOf("tempurl7.") == -1
		&& websiteURL.indexOf("tempurl8.") == -1 
		&& websiteURL.indexOf("tempurl9.") == -1){
			// attempt to get the jdbc container connection pool ("jdbc/" + database name)
			// from the container's naming context

			try{				
				//  Step 1 of 3: Extract the database name, i.e. everything after the last forward slash in the JDBC URL
				int ndx = databaseUrl.lastIndexOf("/") + 1;
				// ndx is lastIndexOf plus one, so it is at least 0. With no slash in the URL, the
				// whole URL becomes the name. For example, a URL ending in "/shop" gives "shop"
				// and the lookup name "jdbc/shop".
				if(ndx > -1){
					String localdbname = databaseUrl.substring(ndx);
	
					//  Step 2 of 3: get the initial context to allow for a container datasource lookup 
					Context initCtx = new InitialContext();    	
					Context envCtx = (Context) initCtx.lookup("java:comp/env");	    	
					if (envCtx != null)
					{		        		
						//  Step 3 of 3:  If we got the context, then we can do the lookup
						String contextName = "jdbc/"+localdbname;										
						writeToLog("      Using context lookup: " + contextName);	

						//  get the primary container pool connection
						containerPoolDataSource = (DataSource) envCtx.lookup(contextName);							
						// test the connection
						Connection conn = null;
						try{
							// get a conn, else will throw exception
							conn = containerPoolDataSource.getConnection();		
							// Container connections run with autocommit off. releaseConnection
							// commits their work.
							conn.setAutoCommit(false);	
							num_connections ++;
							try{
								conn.close();num_connections --;
							}catch(SQLException e){}	
						}catch(Exception ee){
							// oops, failed 
							writeToLog(ee);
							// A connection test that fails nulls the primary source, so the local
							// pool is built further down.
							containerPoolDataSource = null;
						}
						
						if(containerPoolDataSource != null) {
							writeToLog("      "+getWebSiteURL() +" initialised with container db pooling");
							System.out.println(getWebSiteURL() +" initialised with container db pooling");							
						}						
						// get the DB replication pool if any, Mirror1
						boolean isHealthy = false;
						String healthStats = "";
						conn = null;
						try{								
							// The mirror name is the primary name plus a suffix, e.g.
							// "jdbc/shop[MIRROR1]".
							String contextNameMirror1 = "jdbc/"+localdbname + "[MIRROR1]";										
							writeToLog("      Using mirror1 context lookup: " + contextNameMirror1);	
							//  get the Mirror1 container pool connection
							containerPoolDataSourceMirror1 = (DataSource) envCtx.lookup(contextNameMirror1);							
							// test the connection using a simple query to display slave status
							// the slave must return with a zero Errno and have a number of seconds 
							// behind master below 30 secs, otherwise the mirror is not used
							conn = containerPoolDataSourceMirror1.getConnection();	
							conn.setAutoCommit(false);		
							num_connections_mirror1 ++;
							Statement stmt = null;
							try{
								long secsBehindMaster = 9999;
								long lastErrno = 9999;
								String lastErrMsg = "[No message]";
								stmt = conn.createStatement();
								ResultSet rs = stmt.executeQuery("show slave status");
								// If "show slave status" returns no row, isHealthy stays false and
								// the mirror is dropped.
								if (rs.next()) {
						            try{

										secsBehindMaster = rs.getLong("Seconds_Behind_Master");
										lastErrno = rs.getLong("Last_Errno");
										lastErrMsg = rs.getString("Last_Error");
								    	// The mirror is kept only when it is under 30 seconds
								    	// behind and its last errno is 0. For example, 29 seconds
								    	// with errno 0 keeps it, while 30 seconds drops it.
								    	isHealthy = (secsBehindMaster < 30 && lastErrno == 0 );
								    	//e.g. (Errno:0, secsBehindMaster:8369)
								    	healthStats = "(Errno:" + lastErrno + ", secsBehindMaster:" + secsBehindMaster + ")"; 	
								    	if(!isHealthy){
								    		writeToLog("Mirror not used due to reported slave error: " + lastErrMsg + " " + healthStats);
								    	}
					    	  		}catch(Exception eree){
					    	  			isHealthy = false;
					    	  			// Rethrown so the catch below logs it.
					    	  			throw eree;								
									}      		
								}            									   
							}catch(Exception ee){		
				    	  		// if any error at all then the mirror isn't healthy
								isHealthy = false;	    			
								writeToLog(ee);
							}finally{
				    			if(stmt != null)try{stmt.close();}catch(Exception e){}
							}	
							
							try{
								// Runs whether or not the health query succeeded. The counter
								// falls only if close succeeds.
								conn.close();num_connections_mirror1 --;
							}catch(SQLException e){}
							// all done, now set the bar 
							if(!isHealthy){containerPoolDataSourceMirror1 = null;	}
						}catch(Exception ee){
							// oops, failed, must be unhealthy! 
							containerPoolDataSourceMirror1 = null;
						}
						
						if(containerPoolDataSourceMirror1 != null) {							
							writeToLog("      "+getWebSiteURL() +" initialised with Mirror1 container db pooling " + healthStats);
							System.out.println(getWebSiteURL() +" initialised with  Mirror1 container db pooling " + healthStats);	
						}else{
							writeToLog("      "+getWebSiteURL() +" no Mirror1 container db pooling found");
							System.out.println(getWebSiteURL() +" no Mirror1 container db pooling found");							
						}						
					}
				}
			}catch(Exception e){
				// Only primary-side failures reach here. The mirror lookup catches its own errors,
				// so the mirror can still be set while the local pool is in use. getConnection
				// checks the local pool first, so the mirror is then never used.
				writeToLog("      Could not use container db pooling, using local pool instead. Reason: " + e.getMessage());
				containerPoolDataSource = null;
			}
		}else{
			writeToLog("      Could not use container db pooling, using local pool instead. Reason: container pooling not supported for tempurl prefixed addresses.");
			containerPoolDataSource = null;
		}
	      
	        if(containerPoolDataSource == null){
	            // test connection, will throw an exception if there is a problem
		        try {
		        	// if exists, release any current connections
		        	if(pool != null){
		        		// Releases the previous pool before replacing it, so calling loadPooler
		        		// again doesn't leave the old pool's connections open.
		        		pool.release();
		        	}
		        	// create the pool
		        	pool = new DBConnectionPool(
	        		  "GC-online", 
	        		  databaseDriver, 
	        		  databaseUrl, 
	        		  databaseUsername, 
	        		  new String(Security.multiPatformDecrypt(databasePassword)), 
	        		  poolSize);
	        	}catch(Exception e){
		        	WebSiteError websiteError = new WebSiteError("Unable to create database connection pool, please check the installation. Details: '" + e.getMessage()+"'");
		        	writeToLog(websiteError);
		        	throw websiteError;
		        }
	        }
	}
	
	/**
	 * Only builds the feed files. The returned file is not used here.
	 */
	public void buildAndSendFroogleFeed(){
        buildFroogleFeed();
	}

	public File buildFroogleFeed() {
		// A fresh session, so discounts are worked out the way they would be for a new visitor.
		UserSession userSession = new UserSession();
		userSession.initialise(this);			
		return buildFroogleFeed(userSession);
	}
	/**
	 * Writes a tab-separated Froogle feed and an Amazon feed in one pass. The query returns only
	 * leaf articles under getRootId() that have a positive price, stock, a picture and full text.
	 * The loop reads columns 1 to 10. Columns 1, 3 and 10 are aggregated with MIN; the other read
	 * columns are grouped.
	 */
	public File buildFroogleFeed(UserSession userSession) {
		DecimalFormat df = new DecimalFormat("#0.00");
        String delim = "\t";
        String cr = "\n";


		// Froogle fields:
	    //    product_url  - URL to web page for the product (goes to landing page)
	    //    name - Product name
	    //    description - Product description
	    //    image_url - URL to web image
	    //    category - product type (name separator ">")
	    //    price - Price
	    //    offer_id - the vendor article code
	
	    String sql = "SELECT MIN(vac.vendor_article_id1), "
	        + "va.vendor_article_id, "
	        + "MIN((case when vac.override_short_description is not null " +
	        	"and vac.override_short_description <> '' " +
	        	"then vac.override_short_description " +
	        	"else va.short_description end)), "
	        + "case when COALESCE(a.full_text_blob_storage_id,0)  = 0 "
	        +     "then (select bs.blob_item "
	        +     "from blob_storage bs "
	        +     "where bs.blob_storage_id = ma.full_text_blob_storage_id) "
	        +     "else (select bs1.blob_item "
	        +     "from blob_storage bs1 "
	        +     "where bs1.blob_storage_id = a.full_text_blob_storage_id) "
	        + " end, "
	        + " case when COALESCE(mai.cache_price, 0) = 0 then va.price else mai.cache_price end,  "            
	        + " case when COALESCE(a.picture_blob_storage_id,0) = 0 "
	        +     "then ma.picture_blob_storage_id "
	        +     "else a.picture_blob_storage_id end, "
	        + " va.description, "
	        + " (COALESCE(va.quantity,0) - "
	        +     "COALESCE(mai.cache_override_quantity,0) + "
	        +     "COALESCE((select sum(quantity) "
	        +         "from vendor_article_stock_adj adj "
	        +         "where adj.vendor_article_id = va.vendor_article_id),0)), "
	        + " va.vendor_article_code, "
	        + " MIN(vac.vendor_article_clsfn_id), "
	        + " case when va.barcode is null then '' else va.barcode end, "
	        + " case when dd.domain_description is null then '' else dd.domain_description end, "
	        + " case when va.manufacturer_code is null then '' else va.manufacturer_code end "
	        + " ,(SELECT count(*) FROM list_class_hdr lch "
	        + "		inner join list_class lc on lc.list_class_hdr_id = lch.list_class_hdr_id "
	        + "		inner join list_class_clsfn lcc on lcc.list_class_id = lc.list_class_id "
	        + " 	where lcc.object_id = va.vendor_article_id "
	        + " 	and lch.description = 'Feed Exclusions' "
	        + " 	and lc.description = 'Google Shopping') "
	        + " ,(SELECT count(*) FROM list_class_hdr lch "
	        + "		inner join list_class lc on lc.list_class_hdr_id = lch.list_class_hdr_id "
	        + "		inner join list_class_clsfn lcc on lcc.list_class_id = lc.list_class_id "
	        + " 	where lcc.object_id = va.vendor_article_id "
	        + " 	and lch.description = 'Feed Exclusions' "
	        + " 	and lc.description = 'Amazon') "
	        + " , COALESCE((select  lc.description from list_class_clsfn lcc "
	        + "		left join list_class lc on lcc.list_class_id = lc.list_class_id and lcc.list_class_type_domain_id = 5100 and list_class_clsfn_domain_id = 5150 "
	        + "		join list_class_hdr lch on lch.list_class_hdr_id = lc.list_class_hdr_id "
	        + " 	where lch.description = 'GoogleProductsCondition' "
	        + " 	and lcc.object_id = va.vendor_article_id limit 1), 'new') "
	        + " , (select  lc.description from list_class_clsfn lcc "
	        + "		left join list_class lc on lcc.list_class_id = lc.list_class_id and lcc.list_class_type_domain_id = 5100 and list_class_clsfn_domain_id = 5150 "
	        + " 	where lc.list_class_hdr_id = 12000135 "
	        + " 	and object_id = va.vendor_article_id limit 1) "
	        + " FROM master_clsfn_index mci "
	        + " inner join vendor_article_clsfn vac on vac.vendor_article_id1 = mci.vendor_article_id "
	        + " inner join master_article_index mai on vac.vendor_article_id2 = mai.master_vendor_article_id "
	        + " and mai.root_vendor_article_id = " + getRootId() + " " 
	        + " inner join vendor_article va on va.vendor_article_id = mai.vendor_article_id " 
	        + " inner join vendor_article mva on mva.vendor_article_id = mai.master_vendor_article_id and va.vendor_id = 1 "           
	        + " inner join article a on a.article_id = va.article_id and a.article_type_domain_id in (1010,1016) "
	        + " inner join article ma on ma.article_id = mva.article_id and ma.article_type_domain_id in (1010,1016) "
	        + " left outer join domain_data dd on dd.domain_id = va.brand_domain_id "
	        + " where COALESCE(mai.cache_price, va.price) > 0 "
	        + " and mai.cache_is_leaf = 1 "
	        + " and ((ma.picture_blob_storage_id > 0 or a.picture_blob_storage_id > 0) " 
	        +   "and (ma.full_text_blob_storage_id > 0 or a.full_text_blob_storage_id > 0)) "
	        + " and va.quantity > 0 "
	        + " and mci.root_vendor_article_id = " + getRootId() + " "
	        + " GROUP BY 2,4,5,6,7,8,9,11,12,13,14,15 ";

	    Statement stmt = null;
	    File amazonFile = new File(webSitePath + "amazonfeed.txt"); 
	    File froogleFile = new File(webSitePath + froogleFTPFilename); 
	    FileWriter fw = null;
	    FileWriter fw1 = null;
	 
	    Connection conn = null;
	    try{
	    	// get a connection from the primary pool, not the mirror
	    	conn = getConnection();
	    	// FileWriter truncates an existing file anyway, so the result of createNewFile doesn't
	    	// matter.
	    	froogleFile.createNewFile();
	    	fw = new FileWriter(froogleFile);
	    	fw.write("product_url" + delim + "name" + delim + "description" + delim + "image_url" + delim + "category" + delim + "price" + delim + 
	    			"offer_id" + delim + "instock" + cr);
	    	
	    	fw1 = new FileWriter(amazonFile);
	    	fw1.write("item-is-marketplace"
	 			       + delim
	 			       + "product-id" 
	    			   + delim
	    			   + "product-id-type"
	    			   + delim
	    			   + "item-condition"
	    			   + delim
	    			   + "price"
	    			   + delim
	    			   + "sku"
	    			   + delim
	    			   + "item-name"
	    			   + delim
	    			   + "item-description"
	    			   + delim
	    			   + "category1"
	    			   + delim
	    			   + "quantity"
	    			   + delim
	    			   + "item-note"
	    			   + cr);	    	

	
	    	String baseURL = getWebSiteURL();
	    	// Keeps everything up to and including the last slash. A URL ending in
	    	// "/store/index.jsp" leaves a base ending in "/store/".
	    	baseURL = baseURL.substring(0, baseURL.lastIndexOf("/") + 1);
            stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            while (rs.next()) {

                String fullDesc = rs.getString(7);
                String shortDesc = rs.getString(3);		    
                String pid = "?pid="+rs.getInt(1)+"&id="+rs.getInt(2)+"&src=froogle";
                String val = "";
                
			    // product_url
			    val = baseURL + ArticleMenu.getPageName(this, shortDesc, true) + pid; 
			    String productURL = val;

				// name    
			    val = rs.getString(3);
			    String name = val;
			    
                // description
			    String desc = "";
			    if (rs.getString(4) != null) {
				    val = rs.getString(4);
				    // Tabs and newlines are stripped because tab separates fields and newline ends
				    // a row. Either one left in would shift or split the row.
				    val = HTMLHelper.removeHTML(val);
				    val = StringHelper.removeChar(val, '\n');
				    val = StringHelper.removeChar(val, '\t');
				    desc = val;
			    }
			    

				// price    
			    val = df.format(rs.getDouble(5));
				String price = val;
				
                // image_url
			    val = baseURL + "remoteRenderer.jsp?id="+rs.getInt(6);
			    String imageURL = val;
			    
			    // category
			    val = fullDesc;
			    // The spaced forms must be replaced first. If plain "," ran first, "Toys, Games"
			    // would become "Toys >  Games" with two spaces.
			    val = StringHelper.replace(val, " , ", " > ");
			    val = StringHelper.replace(val, ", ", " > ");
			    val = StringHelper.replace(val, " ,", " > ");
			    val = StringHelper.replace(val, ",", " > ");
			    String category = val;

                // offer_id
			    val = rs.getString(9) + "";
			    String vaCode = val;

			    
			    // instock
                String inStock = (rs.getInt(8) > 0) ? "Y" : "N";
                
	    		// The Amazon product-id field carries the vendor article id.
	    		String barcode = rs.getInt(2) + "";				    
                int quantity = rs.getInt(8);

		    	// apply brand group and other promotion discounts to the price
                int vendorArticleId = rs.getInt(2);
                int vendorArticleClsfnId = rs.getInt(10);
                float unitPrice = (float)rs.getDouble(5);
                float unitAppliedManualDiscount = unitPrice;
                Triplet discounts = userSession.getShoppingBasket().getDiscountSchemesForVendorArticle(vendorArticleId,
 		                                                                                             1, 
 		                                                                                             unitPrice, 
 		                                                                                             unitAppliedManualDiscount, 
 		                                                                                             vendorArticleClsfnId);
			    // Element 0 is the list of applied schemes and element 2 is the discounted unit
			    // price. The price changes only when at least one scheme applies, and the same
			    // price goes into both feeds.
			    if (((ArrayList)discounts.get(0)).size() > 0) {
			    	val = df.format(((BigDecimal)discounts.get(2)).floatValue());
			        price = val;
			    }
			    
                
		    	fw.write(productURL + delim + 
                    	 name + delim + 
                    	 desc + delim + 
                         imageURL + delim + 
                         category + delim + 
                         price + delim + 
                         vaCode + delim + 
                         inStock + cr);	

	    		// desc fills both item-description and item-note, and category1 is left empty.
	    		fw1.write("y"
	    			   + delim
	    			   + barcode
	    			   + delim
	    			   + "1"
	    			   + delim
	    			   + "11"
	    			   + delim
	    			   + price
	    			   + delim
	    			   + vaCode
	    			   + delim
	    			   + name
	    			   + delim
	    			   + desc
	    			   + delim
	    			   + ""
	    			   + delim
	    			   + quantity
	    			   + delim
	    			   + desc
	    			   + cr);
            }
	    }catch(Exception e){
	    	// Any failure ends the loop. Rows already written stay in the files, and the Froogle
	    	// file is still returned.
	    	e.printStackTrace();
	    }finally{
            try {
                if (stmt != null) stmt.close();
            } catch (SQLException e) {}
            if (fw != null) {
                try {
                	fw.close();
                } catch (IOException e) {}
            }
            if (fw1 != null) {
                try {
                	fw1.close();
                } catch (IOException e) {}
            }
	    	if(conn != null){
	    		// The connection goes back last, after the statement and both writers are closed.
	    		// That release also commits.
	    		releaseConnection(conn);
	    	}
	    }
	    
	    // Returned whether or not the build succeeded.
	    return froogleFile;
	}
	
	// gets connection from pool, the mirror is only used if requested and available
    public Connection getConnection() throws SQLException {
    	return getConnection(false);
    }
    /**
     * The local pool always wins. The mirror is used only when no local pool exists, it was asked
     * for, and its DataSource is set. If the local pool times out or has too many connections, the
     * call returns null rather than throwing.
     */
    public Connection getConnection(boolean useMirror) throws SQLException {
        Connection conn = null;
        if(pool != null){
	        try {
	        	conn = pool.getConnection(10000L);
	        	num_connections ++;
	        } catch (DBConnectionPoolTimeout ecpt) {
	        	writeToLog("Timeout getting connection from the connection pool for " + getWebsiteName() + ". Reason: " + ecpt.getMessage());
	        } catch (DBConnectionPoolTooManyConnections ecptmc) {
	        	writeToLog("Too many connections getting connection from the connection pool for " + getWebsiteName() + ". Reason: " + ecptmc.getMessage());
	        } catch (Exception ee) {
	    		writeToLog(ee);
	    		ee.printStackTrace();
	        }
        }else{        
		    if(useMirror && containerPoolDataSourceMirror1 != null){
				try{
					conn = containerPoolDataSourceMirror1.getConnection();
					conn.setAutoCommit(false);
					num_connections_mirror1 ++;
		    	}catch(Exception ee){
		    		writeToLog(ee);
		    		ee.printStackTrace();
		    		
		    		// if the mirror pool is exhausted then fall back to the primary pool
		    		if(ee.getMessage() != null &&
		    		   ee.getMessage().indexOf("pool exhausted") > -1){
		    			System.out.println("MIRROR1 POOL EXHAUSTED FOR " + getWebSiteBaseURL() + " (" + getWebsiteName() + ") - USING PRIMARY POOL");
		    			writeToLog("MIRROR1 POOL EXHAUSTED FOR " + getWebSiteBaseURL() + " (" + getWebsiteName() + ") - USING PRIMARY POOL");
		    			writeToPublicLog("MIRROR1 POOL EXHAUSTED FOR " + getWebSiteBaseURL() + " (" + getWebsiteName() + ") - USING PRIMARY POOL");
		    		}
		    		conn = getPrimaryPoolConnection(conn);
		    	}
	        }else{
		        // if the container pool has not been created then this is
		    	// an error condition
		        if (containerPoolDataSource != null) {
			    	conn = getPrimaryPoolConnection(conn);	        	
		        }else{ 
		        	// Thrown when loadPooler hasn't run or nothing was set up.
		        	throw new SQLException("Connection pool has not been created, please correct");
		        }        	
	        }
        }
        return conn;
    }
    /**
     * The passed-in conn is overwritten and serves only as the variable to return. Every failure
     * is logged and rethrown as SQLException.
     */
    public Connection getPrimaryPoolConnection(Connection conn) throws SQLException{
    	try {
			conn = containerPoolDataSource.getConnection();     	
			conn.setAutoCommit(false);	
			num_connections ++;
		}catch(Exception ee){
    		writeToLog(ee);
    		ee.printStackTrace();
    		
    		// if pools are exhausted then restart website
    		if(ee.getMessage() != null &&
    		   ee.getMessage().indexOf("pool exhausted") > -1){
    			System.out.println("POOL EXHAUSTED FOR " + getWebSiteBaseURL() + " (" + getWebsiteName() + ") - RESTARTING WEBSITE");
    			writeToLog("POOL EXHAUSTED FOR " + getWebSiteBaseURL() + " (" + getWebsiteName() + ") - RESTARTING WEBSITE");
    			writeToPublicLog("POOL EXHAUSTED FOR " + getWebSiteBaseURL() + " (" + getWebsiteName() + ") - RESTARTING WEBSITE");
    			// Pool exhaustion also changes the site status, and the caller still gets the
    			// exception below.
    			setWebsiteStatus(2);
    		}
			throw new SQLException("Failed to get a connection from the container database connection pool for " + getWebsiteName());				
		}
    	return conn;
    }
    
    /**
     * Keeps a single marker file per site whose name carries the current and peak counts. For
     * example, 7 open connections with a peak of 12 for host "shop" gives
     * "cur-007--max-12--shop.txt". The previous marker is deleted first. The directory is relative
     * to the working directory.
     */
    private void logPoolConnectionUsage(){
    	if(num_connections > max_num_connections){
    		max_num_connections = num_connections;
    	}
    	DecimalFormat df = new DecimalFormat("000");
    	SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    	try{
    		File f = new File("_log_mysql_connections");
    		if(!f.exists()){
    			f.mkdir();
    		}
    		FilenameFilter filter = new FilenameFilter(){
    			@Override
	    		public boolean accept(File dir, String name){
	    			if (name.toLowerCase().endsWith("-" + getWebSiteBaseURL() + ".txt")) { return true; }
	    			return false;
	    		}
    		};
    		if(currentConnectionsFile != null && currentConnectionsFile.exists()){
    			currentConnectionsFile.delete();
    		}
    		// The name uses the part after "://". Without "://", indexOf gives -1 and the first
    		// two characters are cut.
    		currentConnectionsFile = new File("_log_mysql_connections/cur-" + df.format(num_connections) + "--" + "max-" + max_num_connections + "--" + getWebSiteBaseURL().substring(getWebSiteBaseURL().indexOf("://") + 3) + ".txt"); 	    	
        	FileOutputStream fos = null;
        	PrintStream ps = null;
    		try{
    			fos = new FileOutputStream(currentConnectionsFile, true);
	        	ps = new PrintStream(fos);
	        	ps.println(sdf.format(new Date()) + "");
    		}catch(FileNotFoundException e1){
    		}finally{
    			try{if(ps != null){ps.flush();ps.close();}}catch(Exception e1){}
    			try{if(fos != null){fos.close();}}catch(Exception e2){}
    		}
    	}catch(Exception e){
    		writeToLog(e);
    	}
    }
    
    public void releaseConnection(Connection conn){
    	releaseConnection(conn,false);
    }
    /**
     * Every connection is committed before it is returned or closed. A failed commit is logged,
     * and the connection is still released. useMirror must name the pool that actually supplied
     * the connection, otherwise the wrong counter falls. After getConnection falls back, that pool
     * is the primary.
     */
    public void releaseConnection(Connection conn, boolean useMirror){
    	if(pool != null){
	        try{
	        	conn.commit(); 
		    } catch (SQLException e) {
	    		writeToLog(e);
	        }
	      	pool.releaseConnection(conn);
	    	num_connections --;
    	}else{
    		try{
	        	conn.commit(); 
		    } catch (SQLException e) {
	    		writeToLog(e);
	        }
    		try{
    			conn.close();
    			if(useMirror){
    				num_connections_mirror1 --;
    			}else{
    				num_connections --;
    			}
    		} catch (SQLException e) {
	    		writeToLog(e);
	        }
    	}
    }
	
	
	@Override
	public void writeToLog(Exception e){
		if(logger != null){
			logger.write(e);
		}else{
			// get the default log
			String logName = getLogName();
			
			// Do not log if log is over 100MB
			if(!loggingCancelled){
				// The limit is 100,000,000 bytes. The info log notes the size in KB, so
				// 100,500,000 bytes shows as 100500 KB.
				if(new File(logName).length() >= 100000000){
					loggingCancelled = true;
					Logger.writeToInfoLog(getLogName(), new StringBuffer(getLogName() + " size is " + (new File(logName).length() / 1000) + " KB. This exceeds maximum size, logging cancelled."));
				}
			}

			if(!loggingCancelled){
				Logger.writeToLog(logName, e);
			}
			
			// Logging resumes by itself once the file has been shrunk or replaced.
			if(loggingCancelled && new File(logName).length() < 100000000){
				loggingCancelled = false;
			}
		}
	}
}
