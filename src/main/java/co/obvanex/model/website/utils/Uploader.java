/*
 * Replicates a local back-office database to a website's internet-hosted database and refreshes
 * the hosted site around that copy. upload drives one fixed sequence: an optional FTP refresh of
 * the website files, a connection to the internet database, ad hoc schema patches, an optional
 * clear-down, and then table-by-table replication through DataPipe instances that all receive the
 * same timestamp. After replication it commits, removes orphans, restarts the web application,
 * records the upload time and updates stock quantities. Image blobs are copied last by a Thread
 * built in syncImagesThread, which uses the same internet connection and closes it in its finally
 * block. Static helpers split id result sets into bounded comma-separated chunks, read and write
 * the last_upload row, keep payment reference ids ahead of both databases, and look up an override
 * database address in a hosted control file.
 */
package co.obvanex.model.website.utils;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.FTPListener;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.ProgressBar;
import co.obvanex.model.utils.ProgressBarLogOnly;
import co.obvanex.model.utils.ProgressBarOutput;
import co.obvanex.model.utils.helpers.HTMLHelper;
import co.obvanex.model.utils.helpers.ImageHelper;
import co.obvanex.model.utils.helpers.NumberHelper;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.model.utils.interfaces.SiteConnectInterface;
import co.obvanex.model.website.WebSite;
import co.obvanex.persistence.ListClassClsfn;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.VendorArticleTree;
import co.obvanex.persistence.Website;
import co.obvanex.persistence.utils.PersistenceCalendar;
import co.obvanex.ui.backoffice.BOFrame;

import java.awt.Cursor;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JFrame;

public class Uploader
{
	public static final boolean LINKED_PRODUCTS_TEST_ONLY = false;
	/**
	 * Base location of the hosted control files; getOverrideDatabaseIPAddress appends the routing
	 * table file name to it.
	 */
	public static final String CONTROL_FILE_LOCATION = "http://www.control-files.example/_server_control_files/";  

	/**
	 * Status codes 0 to 20, one int each, with no constant for 13.
	 */
	public static final int BLOCK_STATUS_ALLOW										= 0;
	public static final int BLOCK_STATUS_FINAL_UPLOAD_THEN_STOP 					= 1;
	public static final int BLOCK_STATUS_IMMEDIATE_STOP				 				= 2;
	public static final int BLOCK_STATUS_FINAL_UPLOAD_THEN_RESYNC 					= 3;
	public static final int BLOCK_STATUS_RECALC_STOCK_LEVELS 						= 4;
	public static final int BLOCK_STATUS_FORCE_RESYNC	 							= 5;
	public static final int BLOCK_STATUS_FORCE_UPGRADE_ON_CLOSE  					= 6;
	public static final int BLOCK_STATUS_FORCE_UPGRADE_ON_EOS		  				= 7;
	public static final int BLOCK_STATUS_FULL_DATA_MERGE		  					= 8;
	public static final int BLOCK_STATUS_FINAL_UPLOAD_THEN_PRICECHECK 				= 9;
	public static final int BLOCK_STATUS_FINAL_UPLOAD_THEN_PRICEUPDATE	 			= 10;
	public static final int BLOCK_STATUS_FINAL_UPLOAD_THEN_QUANTITYCHECK 			= 11;
	public static final int BLOCK_STATUS_FINAL_UPLOAD_THEN_QUANTITYUPDATE 			= 12;
	public static final int BLOCK_STATUS_FINAL_UPLOAD_THEN_FAST_RESYNC  			= 14;
	public static final int BLOCK_STATUS_FINAL_UPLOAD_THEN_RECORDCHECK 				= 15;
	public static final int BLOCK_STATUS_FINAL_UPLOAD_THEN_RECORDUPDATE 			= 16;
	public static final int BLOCK_STATUS_FINAL_UPLOAD_THEN_FULLAUDITCHECK 			= 17;
	public static final int BLOCK_STATUS_FINAL_UPLOAD_THEN_FULLAUDITUPDATE 			= 18;
	public static final int BLOCK_STATUS_FINAL_UPLOAD_THEN_SHUTDOWN 				= 19;
	public static final int BLOCK_STATUS_ALLOW_WITHOUT_DAILYFULLAUDIT 				= 20;

	
	
	/**
	 * Desktop entry point: BOFrame is passed on as the JFrame, and host-to-host mode is always
	 * false, so the image thread is started in the background rather than run inline.
	 */
	public void upload(BOFrame frame,
						PersistenceManager pm,
						int websiteId,
						String userName,
						String password,
						String websiteURL,
						String appFolderName,
						boolean fullUpdate) throws Exception, SQLException, IOException
	{	
		upload((JFrame)frame, pm, websiteId, userName, password, websiteURL, appFolderName, fullUpdate, false);
	}
	
	
	/**
	 * Passing a null frame selects service mode, which uses a log-only progress output and skips
	 * UI repaints and dialogs. Exceptions from the replication phase are rethrown after the
	 * internet connection is rolled back and closed. Failures in the website file update, the
	 * status calls and the web application restart are only logged or printed.
	 */
	public void upload(JFrame frame,  // null if service
						PersistenceManager pm,
						int websiteId,
						String userName,
						String password,
						String websiteURL1,
						String appFolderName,
						boolean fullUpdate,
						boolean host2hostUpload) throws Exception, SQLException, IOException
	{	
		boolean debug = false;     // may still be forced to true during any required debugging
		boolean skipToSyncImagesForTesting = false;  // testing only
		
		if (websiteURL1 != null)
		{
			String tokenToRemove = "http://";
			
			if (websiteURL1.toLowerCase().startsWith(tokenToRemove))
				websiteURL1 = websiteURL1.substring(tokenToRemove.length());
		}
		
		String websiteURL = websiteURL1;
		
		System.out.println("websiteURL: " + websiteURL);
		
		// This base pipe is registered below as the listener for the stop button and is also used
		// for the plain replications, so a stop press is seen by it.
		DataPipe 	dataPipe = new DataPipe();  // used to listen to the stop button
		Timestamp now = new Timestamp(new PersistenceCalendar().getTimeInMillis()); 
		
		// A null frame marks a service request, which changes the progress output, the clear-down
		// SQL and whether the alter scripts run.
		boolean isServiceRequest = frame == null;
		
		ProgressBarOutput progressBarOutput = null;
		
		if (isServiceRequest)
			progressBarOutput = new ProgressBarLogOnly();
		else
			progressBarOutput = new ProgressBar(140, true, 24, 38, false, "Uploading", null);
		// Assigned once so that the anonymous FTPListener below can capture it. The progress
		// values used in this method climb to 140, the same number passed first to the ProgressBar
		// constructor.
		ProgressBarOutput progressBar = progressBarOutput;
		try
		{			
			progressBar.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			progressBar.showStopButton("STOP! (you can resume at a later date)");
			progressBar.addPropertyChangeListener("stop button", dataPipe);
			progressBar.start();
			
			boolean onLocalhost = false;
			// The localhost test is a substring match anywhere in the URL, so a host such as
			// "localhost:8080" also skips the FTP updates and the web application restart.
			if (websiteURL.toLowerCase().indexOf("localhost") != -1)
				onLocalhost = true;
			
			progressBar.setProgress(0, "Starting Upload");			
	
			// The SiteConnectInterface pause is skipped for host-to-host uploads and is matched by
			// the resume in the finally block, which runs on every exit path.
			if(!host2hostUpload)
				SiteConnectInterface.pause(false);
			
			PersistenceManager.connectClock.pause(); // don't close a connection that's being used
			
			// Status changes are best effort: any exception is swallowed so that a status failure
			// never stops the upload.
			if (fullUpdate && !onLocalhost)
			{
				// update website status so the customer can see what's going on
				try
				{
					FtpUpload.setWebsiteStatusCurrentlyUploading(websiteURL, appFolderName, userName, password);
				}
				catch (Exception e3)
				{
				}
			}
			
			
			try
			{
				// update the website
				if (!onLocalhost && !host2hostUpload)
				{
					progressBar.setProgress(10, "Checking for website updates");
					
					boolean requireWebsiteUpdates = false;
					
					// Differences are checked for the local "web" folder against a key built from
					// the host with dots replaced by dashes, plus the application folder; for
					// example "shop.test" and "app" give "shop-test-app".
					Vector differences = FtpUpload.checkForUpdates(pm, new File("web"), StringHelper.replace(websiteURL, ".", "-") + "-" + appFolderName, websiteId);
					
					// A null result is treated the same as a non-empty one, so website files are
					// pushed whenever the check cannot report a difference list.
					if (differences == null || differences.size() > 0)
						requireWebsiteUpdates = true;
					
					boolean requireZoomImageUpdates = true;
					// Loopback addresses skip the FTP update even though onLocalhost only catches
					// the literal "localhost".
					if (!websiteURL.equalsIgnoreCase("127.0.0.1") && !websiteURL.equalsIgnoreCase("localhost"))
						new FtpUpload().performWebsiteUpdates(websiteURL, userName, password, websiteURL, appFolderName, differences, new FTPListener()
						{      	    	       
							// CALLBACK functions for FTPListener
							public void connected()
							{
								progressBar.setProgress(20, "Uploading website changes");
							}
							
				    	    public void disconnected()
				    	    {
				    			progressBar.setProgress(28, "    Disconnected");
				    	    }
				    	    
							// Called during FTP uploads; it yields the thread and forces the frame
							// to revalidate, paint and repaint twice, which only applies when a
							// frame exists.
							public void upload()
							{
								if (frame != null)
								{
									Thread.yield();
									frame.invalidate();
									frame.validate();
									frame.repaint();
									frame.paint(frame.getGraphics());
									frame.invalidate();
									frame.validate();
									frame.repaint();
								}
							}
				    	    
			    	    	// The Pair holds the File lists for too-large files at index 0 and
			    	    	// wrong-type files at index 1. Each rejected name is logged at the
			    	    	// current progress value, so the bar does not move.
			    	    	public void rejects(Pair rejectFiles)
			    	    	{
			    	    		ArrayList tooLarge = (ArrayList)rejectFiles.get(0);
			    	    		ArrayList wrongType = (ArrayList)rejectFiles.get(1);
			    	    		
			    	    		if (tooLarge != null && tooLarge.size() > 0)
			    	    		{
			    	    			for (int i = 0; i < tooLarge.size(); i++)
			    	    			{
			    	    				progressBar.setProgress(progressBar.getProgress(), "    Too Large!: " + ((File)tooLarge.get(i)).getName());
			    	    			}
			    	    		}
			    	    		
			    	    		if (wrongType != null && wrongType.size() > 0)
			    	    		{
			    	    			for (int i = 0; i < wrongType.size(); i++)
			    	    			{
			    	    				progressBar.setProgress(progressBar.getProgress(), "    Wrong Type!: " + ((File)wrongType.get(i)).getName());
			    	    			}
			    	    		}
			    	    	}
						}, requireWebsiteUpdates, requireZoomImageUpdates);
				}
				else if (onLocalhost)
				{
					progressBar.setProgress(10, "Website updates ignored for localhost");
				}
			}
			catch(Exception ere)
			{
				// Website file update errors are logged and the database replication still goes
				// ahead.
				ExceptionManager.writeToErrorLog(ere);
			}
	
			
			boolean connected = false;
			// Stays null when the connection attempt throws, and the connected flag then routes to
			// the "No connection" branch.
			Connection internetconn = null;
			try
			{
				// connect to internet database
				internetconn = pm.connectToInternetHostDB(websiteId, userName, password);
				
				connected = true;
			}
			catch(Exception ee)
			{
				ExceptionManager.writeToErrorLog(ee);
			}
			
			Connection internetConn = internetconn;
			Thread t = null;
			
			if (connected)
			{
				boolean databaseExists = true;
				
				// compatibility code
				Statement stmt = internetConn.createStatement();
				try
				{
					// The internet server's own clock replaces the local timestamp, so rows
					// stamped during replication and the stored last-upload time share the
					// server's time base.
					ResultSet rs = stmt.executeQuery("select now()");
					if (rs.next())
					{
						now = rs.getTimestamp(1);
					}
	
				
					// ad hoc database schema updates
					{
						// Removes product_code_type_domain_id from option_hdr only when SHOW
						// COLUMNS returns a row for it; a failing ALTER is logged and the other
						// patches still run.
						boolean needsOptionHdrUpdate  = false;
						String sqla = "show columns from option_hdr like 'product_code_type_domain_id'";
						rs = stmt.executeQuery(sqla);
						if (rs.next())
							needsOptionHdrUpdate = true;
							
						if (needsOptionHdrUpdate)
						{
							try
							{
								stmt.execute("ALTER TABLE option_hdr DROP product_code_type_domain_id");
							}
							catch (Exception ee121)
							{
								ExceptionManager.writeToErrorLog(ee121);
							}
						}
					}
					
					{
						// This block is the reverse test: article_code_type_domain_id is added
						// after website_display_mode_domain_id only when no row comes back.
						boolean needsOptionHdrUpdate  = true;
						String sqla = "show columns from option_hdr like 'article_code_type_domain_id'";
						rs = stmt.executeQuery(sqla);
						if (rs.next())
							needsOptionHdrUpdate = false;
							
						if (needsOptionHdrUpdate)
						{
							try
							{
								stmt.execute("ALTER TABLE option_hdr ADD article_code_type_domain_id integer NULL default NULL after website_display_mode_domain_id");							
							}
							catch (Exception ee121)
							{
								ExceptionManager.writeToErrorLog(ee121);
							}
						}
					}
					
					{
						boolean needsArticleUpdate  = false;
						String sqla = "show columns from article like 'weight'";
						System.out.println("sqla: " + sqla);
						rs = stmt.executeQuery(sqla);
						if (rs.next())
						{
							// SHOW COLUMNS returns the declared type in its second column; any
							// type string other than exactly "decimal(9,2)" triggers the MODIFY.
							String type = rs.getString(2);
							System.out.println("type: " + type);
							if (!"decimal(9,2)".equals(type))
								needsArticleUpdate = true;
						}
							
						if (needsArticleUpdate)
						{
							try
							{
								stmt.execute("alter table article modify weight decimal(9,2)");								
							}
							catch (Exception ee121)
							{
								ExceptionManager.writeToErrorLog(ee121);
							}
						}
					}
					
					internetConn.commit();
				}
				catch(Exception ere)
				{
					ExceptionManager.writeToErrorLog(ere);
					ere.printStackTrace();
					
					// Any failure in this block, including the initial select now(), marks the
					// database as missing, and a full update then runs the alter scripts with
					// creation enabled.
					databaseExists = false;
					
					// we will create the db later as part of the replication
				}
				finally
				{
					stmt.close();
				}
				
				// end of compatibility code
				

				try
				{
					// Local back-office connection that is the source for every replication below;
					// internetConn is the destination.
					Connection conn = pm.getConnection();
					 

					// Root id passed to sp_vendor_article_children_recu in the vendor article and
					// article queries, while the linkage queries and emptyLinkageTable use root 2.
					int webRootId = 9;
					
					Timestamp vendorArticleLastUpdated = null;
					Timestamp articleLastUpdated = null;
					Timestamp vendorArticleClsfnLastUpdated = null;
					
					progressBar.setProgress(30, "Checking schema");
					
					if (fullUpdate)
					{
						// clear down table
						if (!skipToSyncImagesForTesting)
						{
							
							progressBar.setProgress(32, "Full Update Requested");
		
							if (isServiceRequest)
							{
								// Service-mode clear-down keeps vendor_article and article rows
								// with ids up to 6 and empties the other listed tables. The final
								// "commit" entry is sent through processSQL as an ordinary
								// statement.
								String[] internetSchemDropSqls = {"DELETE FROM vendor_article WHERE vendor_article_id > 6",
																  "DELETE FROM article WHERE article_id > 6",
																  "DELETE FROM vendor_article_clsfn",
																  "DELETE FROM vendor_article_clsfn_discount",
																  "DELETE FROM discount_scheme",
																  "DELETE FROM domain_data",
																  "DELETE FROM option_hdr",
																  "DELETE FROM option_data",
																  "commit"};
								for (String internetSchemDropSql : internetSchemDropSqls)
								{
									DataPipe.processSQL(internetConn, new StringBuffer(internetSchemDropSql), true, false);
								}
							}
							else
							{
								// Desktop mode runs the alter scripts and then the drop script
								// read from internet_schema_drop.sql in the working directory. SQL
								// errors from that script are logged and ignored, but a missing
								// file raises an IOException that reaches the outer catch, which
								// rolls back, closes and rethrows.
								DataPipe.executeAlterScripts(internetConn, null, false, false);

								try
								{
									ExceptionManager.writeToAuditLog("start internet_schema_drop.sql");
									DataPipe.executeSQLStatements(internetConn, new BufferedReader(new FileReader("internet_schema_drop.sql")), false, true);
									ExceptionManager.writeToAuditLog("end internet_schema_drop.sql");
								}
								catch (java.sql.SQLException e3)
								{
									System.out.println("Ignored Exception running internet_schema_drop.sql: " + e3.getMessage());
									ExceptionManager.writeToErrorLog("Ignored Exception running internet_schema_drop.sql: " + e3.getMessage());
								}
							}
						}

						
						if (!isServiceRequest)
						{
						  	// Second alter script pass; its third argument is true only when the
						  	// compatibility block failed, so that case gets the creation path
						  	// after the clear-down.
						  	DataPipe.executeAlterScripts(internetConn, null, !databaseExists, false);
						}
					}
	
					// Runs before any replication and commits its own insert on the internet
					// connection.
					syncTransPaymentRef(internetConn, conn);
					
					Timestamp lastUpload = getLastUpload(internetConn);
					
					// Per-table last-updated times come from the internet database; the vendor
					// article value is later passed to updateStockQuantities, and the article
					// value bounds the second article pass.
					vendorArticleLastUpdated = dataPipe.getLastUpdated(internetConn, pm.getVendorArticle());
					
					articleLastUpdated = dataPipe.getLastUpdated(internetConn,pm.getArticle());
					vendorArticleClsfnLastUpdated = dataPipe.getLastUpdated(internetConn,pm.getVendorArticleClsfn());
							
					SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
					if (lastUpload != null)
						System.out.println("Last Upload: " + sdf.format(lastUpload));
					else
						System.out.println("Last Upload: null");
					
					{
						progressBar.setProgress(40, "Replicating linkages");
						
						
						
						// Decides whether the whole linkage table and the vendor articles it
						// references are rebuilt, or only changed vendor articles are sent.
						boolean anyChangesSinceLastTime = anyLinkageChangesSinceLastTime(conn, internetConn, vendorArticleClsfnLastUpdated, fullUpdate);
	
						// Bound later to lastUpload, so pass two of the vendor article copy sends
						// only rows updated after the previous upload, in id order.
						String sql = "select vendorarticleid from sp_vendor_article_children_recu("
								 + webRootId
								 + ") sp where sp.vendorarticleupdatedon > (?) "
								 + " order by vendorarticleid";

						// declare preparedStatement
						String  sql1 = "select fullpath1 from sp_vendor_article_path_lookup(?,'',0) vap where vap.VENDORARTICLEID = 2";
						System.out.println("Uploader.sql1: " + sql1);
						// pstmt1 and pstmt2 run on the local connection inside dataPipe1's hook
						// for each row, and are closed in the finally block after both vendor
						// article passes.
						PreparedStatement pstmt1 = conn.prepareStatement(sql1);
						
						
						// For one vendor article it returns the preferred vendor article's brand,
						// manufacturer code, supplier code and prices. The barcode is the
						// article's own unless that is null, empty or a single space, in which
						// case the preferred one is used.
						String sql2 = "select pva.brand_domain_id, pva.manufacturer_code, pva.vendor_article_code, case when va.barcode is null or va.barcode = '' or va.barcode = ' ' then pva.barcode else va.barcode end, pva.price, va.price from vendor_article pva, vendor_article va where pva.vendor_article_id = va.preferred_vendor_article_id and va.vendor_article_id = ?";
						System.out.println("Uploader.sql2: " + sql2);
						PreparedStatement pstmt2 = conn.prepareStatement(sql2);
						
						try
								{
									System.out.println("Uploader.100");
									String codeToUseAsPrimaryCode = Website.getCodeToUseAsPrimaryCode(pm.getConnection(), websiteId);
									
									System.out.println("Uploader.110: codeToUseAsPrimaryCode: " + codeToUseAsPrimaryCode + "   websiteId: " + websiteId);
									
									// Pipe for vendor article rows whose hook can replace column
									// values. Its fields carry the lookup results for the current
									// row from column 1 to the later columns, so column 1 must
									// come first in each row.
									DataPipe dataPipe1 = new DataPipe()
									{
										String manufacturerCode = null;
										String vendorArticleCode = null;
										int brandId = 0;
										String barcode = null;
										int vendorArticleId = 0;
										float supplierPrice = 0;
										float retailPrice = 0;
										
										// Receives each column of a row with its SQL element
										// already quoted and returns the element to use. Columns
										// with no matching branch, or branches whose conditions
										// fail, return the input unchanged.
										public String preAssignNextSQLElement(int col, String columnName, String sqlElement) throws SQLException
										{
											String element = sqlElement;
											
											if (col == 1)
											{
												// Column 1 holds the vendor article id; the per-row
												// fields are reset before the lookup, so a row with
												// no preferred match leaves them null or zero and no
												// override applies.
												vendorArticleId = Integer.parseInt(StringHelper.removeSingleQuotes(element));
												
												manufacturerCode = null;
												vendorArticleCode = null;
												brandId = 0;
												barcode = null;
												supplierPrice = 0;
												retailPrice = 0;
												
												pstmt2.setInt(1, vendorArticleId);
												ResultSet rs1 = pstmt2.executeQuery();
												if (rs1.next())
												{
													brandId = rs1.getInt(1);
													manufacturerCode = rs1.getString(2);
													vendorArticleCode = rs1.getString(3);
													barcode = rs1.getString(4);
													supplierPrice = rs1.getFloat(5);
													retailPrice = rs1.getFloat(6);
												}
											}
											else if (columnName.equalsIgnoreCase("description"))
											{
												// The description defaults to an empty literal when
												// the path lookup returns no row or throws; errors
												// are only printed.
												element = "''";
												
												try
												{
												
													pstmt1.setInt(1, vendorArticleId);
													
													ResultSet rs1 = pstmt1.executeQuery();
													if (rs1.next())
													{
														String fullDesc = rs1.getString(1);
														
														if (fullDesc == null)
														{
															fullDesc = "[No Description]";
														}
													
														// A numeric prefix ending in a dot within the first
														// five characters is stripped, for example "12. Red
														// Shoe" becomes "Red Shoe". Texts of five characters
														// or fewer are kept whole.
														if (fullDesc.length() > 5 && 
															fullDesc.substring(0,5).indexOf(".") > -1)
														{
															fullDesc = fullDesc.substring(fullDesc.substring(0,5).indexOf(".") + 1).trim();
														}
														
														fullDesc = ("'" + quoteLiteralText(fullDesc) + "'");
														
														element = fullDesc;
													}
												}
												catch(Exception e)
												{
													e.printStackTrace();
												}
											}
											else if (columnName.equalsIgnoreCase("vendor_article_code"))
											{
												// The primary code setting chooses the code: "A"
												// keeps the element, "S" uses the supplier code, "M"
												// the manufacturer code, "B" joins the supplier code
												// and the existing code with ":", and "Z" joins them
												// with " / ". For example, with "B", supplier "X1"
												// and element "'AB'" the result is "'X1:AB'".
												if ("A".equals(codeToUseAsPrimaryCode))
												{
													// do nothing
												}
												else if ("S".equals(codeToUseAsPrimaryCode))
												{
													if (vendorArticleCode != null && !vendorArticleCode.trim().equals(""))
														element = "'" + quoteLiteralText(vendorArticleCode) +"'";
													// note no else!
												}
												else if ("M".equals(codeToUseAsPrimaryCode))
												{
													if (manufacturerCode != null && !manufacturerCode.trim().equals(""))
														element = "'" + quoteLiteralText(manufacturerCode) +"'";
													// note no else!
												}
												else if ("B".equals(codeToUseAsPrimaryCode))
												{
													if (vendorArticleCode != null && !vendorArticleCode.trim().equals(""))
														element = "'" + quoteLiteralText(vendorArticleCode) + ":" + StringHelper.removeSingleQuotes(element) + "'";
													// note no else!
												}
												else if ("Z".equals(codeToUseAsPrimaryCode))
												{
													element = "'" + quoteLiteralText(vendorArticleCode) + " / " + StringHelper.removeSingleQuotes(element) + "'";
													// note no else!
												}
											}
											else if (columnName.equalsIgnoreCase("brand_domain_id"))
											{
												// just allow override if present in master SKU list, otherwise dont override
												if (brandId > 0)
													element = "'" + brandId +"'";
											}
											else if (columnName.equalsIgnoreCase("manufacturer_code"))
											{
												// just allow override if present in master SKU list, otherwise dont override
												if (manufacturerCode != null && !manufacturerCode.trim().equals(""))
													element = "'" + quoteLiteralText(manufacturerCode) + "'";
											}
											else if (columnName.equalsIgnoreCase("barcode"))
											{
												// just allow override if present in master SKU list, otherwise dont override
												if (barcode != null && !barcode.trim().equals(""))
													element = "'" + quoteLiteralText(barcode) + "'";
											}
											else if (columnName.equalsIgnoreCase("price"))
											{
												// always override on the Wholesale site
												if ("Z".equals(codeToUseAsPrimaryCode) && supplierPrice > 0)
													element = "'" + NumberHelper.formatNumber(supplierPrice) + "'";
 												// note no else!
											}
											else if (columnName.equalsIgnoreCase("rrp"))
											{
												// always override on the Wholesale site
												if ("Z".equals(codeToUseAsPrimaryCode) && retailPrice > 0)
													element = "'" + NumberHelper.formatNumber(retailPrice) + "'";
 												// note no else!
											}
											else if (columnName.equalsIgnoreCase("reorder_code"))
											{
												// only override on the Wholesale site when a supplier code is present
												if ("Z".equals(codeToUseAsPrimaryCode) && vendorArticleCode != null && !vendorArticleCode.trim().equals(""))
													element = "'" + quoteLiteralText(vendorArticleCode) + "'";
											}

											return element;
										}
									};
									
									
									if (anyChangesSinceLastTime)
									{
										// Rebuilds the internet linkage table from scratch before
										// vendor articles are copied, so the missing-id query
										// below can see every new linkage.
										emptyLinkageTable(internetConn, pm, dataPipe, conn, now);
	
										progressBar.setProgress(50, "Replicating vendor articles");
										
										// find linked vendor articles missing from the internet database
										String 	sql0 = "SELECT vac.vendor_article_id2 "
												+ " FROM vendor_article_clsfn vac left outer join vendor_article va on va.vendor_article_id = vac.vendor_article_id2 "
												+ " WHERE va.vendor_article_id is null";
										
										Vector idLists = getListOfInclusions(internetConn, sql0);
										
										if (debug) ExceptionManager.writeToErrorLog("   Uploading:vendor_articles part1 start");
										if (debug) ExceptionManager.writeToErrorLog("   Uploading:sql0: " + sql0);
										if (debug) ExceptionManager.writeToErrorLog("   Uploading:idLists: " + idLists);
										if (debug) ExceptionManager.writeToErrorLog("   Uploading:idLists.size(): " + idLists.size());

										for (int i = 0; i < idLists.size(); i ++)
										{
											String idList = (String)idLists.get(i);
											
											if (idList != null && !idList.equals(""))
											{
												// Each chunk is re-selected from the local subtree
												// under webRootId, so ids outside that subtree are
												// not sent; a null timestamp is passed because this
												// SQL has no bind parameter.
												sql0 = "select vendorarticleid from sp_vendor_article_children_recu("
														 + webRootId
														 + ") sp where sp.vendorarticleid in ("
														 + idList
														 + ") "
														 + " order by vendorarticleid";
												if (debug) ExceptionManager.writeToErrorLog("   Uploading:sub-sql0: " + sql0);
												dataPipe1.pipeRows(conn, pm.getVendorArticle(), internetConn, now, sql0, null);
											}
										}
										
										if (debug) ExceptionManager.writeToErrorLog("   Uploading:vendor_articles part1 end");
									}
									else
									{
										progressBar.setProgress(50, "No menu changes detected");
									}
									
									// With no last_upload row, a fixed early timestamp is used so
									// that the second pass sends every vendor article in the
									// subtree.
									if (lastUpload == null)
										lastUpload = new Timestamp(new GregorianCalendar(1980, 1, 1).getTimeInMillis());
									
									System.out.println("Uploader.120");
									if (debug) ExceptionManager.writeToErrorLog("   Uploading:vendor_articles part2 start");
									dataPipe1.pipeRows(conn, pm.getVendorArticle(), internetConn, now, sql, lastUpload);
									if (debug) ExceptionManager.writeToErrorLog("   Uploading:vendor_articles part2 end");
									System.out.println("Uploader.130");
								}
								catch (Exception eer34)
								{
									// Failures in the vendor article phase are logged only, and
									// the upload continues with articles; the finally block still
									// closes both prepared statements.
									ExceptionManager.writeToErrorLog(eer34);
								}
								finally
								{
									pstmt1.close();
									pstmt2.close();
								}
						
						progressBar.setProgress(60, "Replicating base articles");
					
					    // push articles table for those that are referenced on the site
					    {
							// Article rows referenced by internet vendor articles but missing
							// there are sent first in chunks, then articles updated since the
							// internet's article timestamp, both through the base pipe without
							// column overrides.
							String 	sql0 = "SELECT va.article_id "
									+ " FROM vendor_article va left outer join article a on va.article_id = a.article_id "
									+ " WHERE a.article_id is null";
							
							System.out.println("Uploader.140");
							Vector idLists = getListOfInclusions(internetConn, sql0);
							System.out.println("Uploader.150: " + idLists);
					        
							for (int i = 0; i < idLists.size(); i ++)
							{
								String idList = (String)idLists.get(i);
								
								System.out.println("Uploader.150");
								
								if (idList != null && !idList.equals(""))
								{
									sql = "select articleid from sp_vendor_article_children_recu("
									 + webRootId
									 + ") sp where sp.articleid in ("
									 + idList
									 + ") "
									 + " order by articleid";
								
									System.out.println("Uploader.155: sql: " + sql);
									dataPipe.pipeRows(conn, pm.getArticle(), internetConn, now, sql, null);
									System.out.println("Uploader.156");
								}
							}
	
						    sql = "select articleid from sp_vendor_article_children_recu("
										 + webRootId
										 + ") sp where sp.articleupdatedon > (?) "
										 + " order by articleid";
						    System.out.println("Uploader.160 articleLastUpdated: " + articleLastUpdated);
						    dataPipe.pipeRows(conn, pm.getArticle(), internetConn, now, sql, articleLastUpdated);
					    }
					
						progressBar.setProgress(70, "Replicating discount schemes");
						
						// Discount schemes are filtered by the extra WHERE text on alias z1, and
						// the full update flag is passed on, unlike the later replications.
						dataPipe.replicateChanges(conn, pm.getDiscountScheme(), internetConn, now, "", "and (z1.root_vendor_article_id=2 or z1.scheme_type_domain_id=1081)", fullUpdate);
						
						progressBar.setProgress(80, "Replicating discount scheme members");
					
						// Scheme members are joined to discount_scheme as z2 so that only members
						// of schemes rooted at vendor article 2 are sent.
						dataPipe.replicateChanges(conn, pm.getVendorArticleClsfnDiscount(), internetConn, now, ", discount_scheme z2", " and z1.discount_scheme_id = z2.discount_scheme_id and z2.root_vendor_article_id = 2");
							
						progressBar.setProgress(90, "Replicating currencies");
						dataPipe.replicateChanges(conn, pm.getCurrency(), internetConn, now);
						
						progressBar.setProgress(91, "Replicating option sets");
						dataPipe.replicateChanges(conn, pm.getOptionHdr(), internetConn, now);
						
						progressBar.setProgress(92, "Replicating options");
						dataPipe.replicateChanges(conn, pm.getOption(), internetConn, now);
						
						progressBar.setProgress(95, "Replicating domain");
						dataPipe.replicateChanges(conn, pm.getDomain(), internetConn, now, "", "");
						
						// A full update first deletes every list except gift, wish and personal
						// shopping lists, then forces the four list replications below to send
						// everything.
						boolean forceClearAndUploadAllLists = fullUpdate;
						
						if (forceClearAndUploadAllLists)
						{
							progressBar.setProgress(100, "Clearing lists");
							emptyNonGiftWishListClassesTables(internetConn);
						}
						
						progressBar.setProgress(102, "Replicating lists");
							
						// Column list override for list headers: the key column name goes in at
						// index 9 and the SQL expression current_timestamp at index 12. The second
						// index counts the first insertion, and the hook returns elements
						// unchanged.
						DataPipe dataPipeListHdrClass = new DataPipe()
						{
							public Vector getSourceColumns(String tablename, Connection conn) throws SQLException
							{
								Vector<String> cols = getColumns(tablename, conn);
								cols.insertElementAt("list_class_hdr_id", 9);
								cols.insertElementAt("current_timestamp", 12);
								return cols;
							}
							
							public String preAssignNextSQLElement(int col, String columnName, String sqlElement) throws SQLException
							{
								return sqlElement;
							}
						};
						// Headers are limited to the article classification and to tag set, system
						// tag set and linked product list types.
						dataPipeListHdrClass.replicateChanges(conn, pm.getListHdrClass(), internetConn, now, "", 
						" and z1.list_class_hdr_clsfn_domain_id = " + ListClassClsfn.LIST_CLSFN_ARTICLE_DOMAIN_ID 
						+ " and z1." + "list_class_hdr_type_domain_id" + " in (" + ListClassClsfn.LIST_TYPE_TAG_SET_DOMAIN_ID  + "," 
																	+ ListClassClsfn.LIST_TYPE_SYSTEM_TAG_SET_DOMAIN_ID + "," 
																	+ ListClassClsfn.LIST_TYPE_LINKED_PRODUCTS_DOMAIN_ID + ")", forceClearAndUploadAllLists);
						
						// Same pattern for list rows, inserting the key at index 7 and
						// current_timestamp at index 10; the lists are joined to list_class_hdr as
						// lch for the same type filter.
						DataPipe dataPipeListClass = new DataPipe()
						{
							public Vector getSourceColumns(String tablename, Connection conn) throws SQLException
							{
								Vector<String> cols = getColumns(tablename, conn);
								cols.insertElementAt("list_class_id", 7);
								cols.insertElementAt("current_timestamp", 10);
								return cols;
							}
							
							public String preAssignNextSQLElement(int col, String columnName, String sqlElement) throws SQLException
							{
								return sqlElement;
							}
						};
						dataPipeListClass.replicateChanges(conn, pm.getListClass(), internetConn, now, ", list_class_hdr lch ", 
																		" and z1.list_class_hdr_id = lch.list_class_hdr_id"
																		+ " and lch.list_class_hdr_clsfn_domain_id = " + ListClassClsfn.LIST_CLSFN_ARTICLE_DOMAIN_ID 
																		+ " and lch." + "list_class_hdr_type_domain_id" + " in (" + ListClassClsfn.LIST_TYPE_TAG_SET_DOMAIN_ID  + "," 
																		+ ListClassClsfn.LIST_TYPE_SYSTEM_TAG_SET_DOMAIN_ID + "," 
																		+ ListClassClsfn.LIST_TYPE_LINKED_PRODUCTS_DOMAIN_ID + ")", forceClearAndUploadAllLists);				
						
						progressBar.setProgress(105, "Replicating list members");
						// List members are filtered on their own domain columns rather than
						// through a header join, with the key inserted at index 6 and
						// current_timestamp at index 9.
						DataPipe dataPipeListClassClsfn = new DataPipe()
						{
							public Vector getSourceColumns(String tablename, Connection conn) throws SQLException
							{
								Vector<String> cols = getColumns(tablename, conn);
								cols.insertElementAt("list_class_clsfn_id", 6);
								cols.insertElementAt("current_timestamp", 9);
								return cols;
							}
							
							public String preAssignNextSQLElement(int col, String columnName, String sqlElement) throws SQLException
							{
								return sqlElement;
							}
						};
						dataPipeListClassClsfn.replicateChanges(conn, pm.getListClassClsfn(), internetConn, now, "", " and z1.list_class_clsfn_domain_id = " + ListClassClsfn.LIST_CLSFN_ARTICLE_DOMAIN_ID 
								+ " and z1." + "list_class_type_domain_id" + " in (" + ListClassClsfn.LIST_TYPE_TAG_SET_DOMAIN_ID  + "," 
								+ ListClassClsfn.LIST_TYPE_SYSTEM_TAG_SET_DOMAIN_ID + "," 
								+ ListClassClsfn.LIST_TYPE_LINKED_PRODUCTS_DOMAIN_ID + ")", forceClearAndUploadAllLists);				
						
						progressBar.setProgress(105, "Replicating list characteristics");
						// Header characteristics insert the key at index 5 and current_timestamp
						// at index 8 and reuse the header join filter.
						DataPipe dataPipeListClassHdrClsfn = new DataPipe()
						{
							public Vector getSourceColumns(String tablename, Connection conn) throws SQLException
							{
								Vector<String> cols = getColumns(tablename, conn);
								cols.insertElementAt("list_class_hdr_clsfn_id", 5);
								cols.insertElementAt("current_timestamp", 8);
								return cols;
							}
							
							public String preAssignNextSQLElement(int col, String columnName, String sqlElement) throws SQLException
							{
								return sqlElement;
							}
						};
						dataPipeListClassHdrClsfn.replicateChanges(conn, pm.getListClassHdrClsfn(), internetConn, now, ", list_class_hdr lch ", 
																				" and z1.list_class_hdr_id = lch.list_class_hdr_id"
																				+ " and lch.list_class_hdr_clsfn_domain_id = " + ListClassClsfn.LIST_CLSFN_ARTICLE_DOMAIN_ID 
																				+ " and lch." + "list_class_hdr_type_domain_id" + " in (" + ListClassClsfn.LIST_TYPE_TAG_SET_DOMAIN_ID  + "," 
																				+ ListClassClsfn.LIST_TYPE_SYSTEM_TAG_SET_DOMAIN_ID + "," 
																				+ ListClassClsfn.LIST_TYPE_LINKED_PRODUCTS_DOMAIN_ID + ")", forceClearAndUploadAllLists);				
							
						progressBar.setProgress(108, "Replicating website settings");
						
						// truncate website table first 
	
						if(!pm.getWebsite().isTableExists(internetConn))
						{
							// A missing website table is created first, so the replication below
							// has a destination table.
							Website.createSchema(internetConn, 2);  // this only happens when there is no table in the database in which case
							// we must create the empty table on the internet database first before restoring in website table
						}
						else
						{
							Statement stmt1a = null;
							try
							{
								stmt1a = internetConn.createStatement(); 							
								
								// Existing website rows are all deleted through RetryAdapter, with
								// 3 as its last argument, before every website row is replicated
								// again.
								new WebSite.RetryAdapter(null, stmt1a, "delete from website", 
								"Controlled exception emptying table website", 3);
							}							
							finally
							{
								if (stmt1a != null) 
									stmt1a.close();
							}
							
						}
						
						dataPipe.replicateChanges(conn, pm.getWebsite(), internetConn, now, "", "");
					}
					
					{
						// commit now!
						internetConn.commit();
						
						progressBar.setProgress(110, "Removing orphaned articles");
						
						// Commits come first so that the replicated rows are durable before
						// orphaned tree nodes and then orphaned blob rows are removed, each
						// followed by its own commit.
						new VendorArticleTree(pm).removeOrphanedNodes(internetConn, true);
						
						
						progressBar.setProgress(120, "Finalising");
						
						// commit now!
						internetConn.commit();
						
						// removeOrphanedRows
						pm.getBlobStorage().removeOrphanedRows(internetConn);
						
						// commit now!
						internetConn.commit();
						
						// The image thread is only built here; it is started or run after the
						// progress bar ends. It shares internetConn and closes it when it
						// finishes.
						t = syncImagesThread(pm, conn, internetConn, websiteURL, 
								userName, 
								password, 
								appFolderName,
								host2hostUpload,
								isServiceRequest);
						
						// For localhost the last upload time is recorded without a restart;
						// otherwise it is written between stopping and starting the web
						// application.
						if (onLocalhost)
						{
							updateLastUpload(internetConn, now);
						}
						else
						{
							progressBar.setProgress(130, "Restarting website");
							
							// restart web site
							
							try
							{								
								String applicationFolder = appFolderName;

								// temporary URLs use the user name as the application folder
								if (websiteURL.indexOf("tempurl.") != -1 ||
									websiteURL.indexOf("tempurl1.") != -1 ||
									websiteURL.indexOf("tempurl2.") != -1 ||
									websiteURL.indexOf("tempurl3.") != -1 ||
									websiteURL.indexOf("tempurl4.") != -1 ||
									websiteURL.indexOf("tempurl5.") != -1 ||
									websiteURL.indexOf("tempurl6.") != -1 ||
									websiteURL.indexOf("tempurl7.") != -1 ||
									websiteURL.indexOf("tempurl8.") != -1 ||
									websiteURL.indexOf("tempurl9.") != -1
									)
								{
									applicationFolder = userName;
								}

								try
								{
									// Stop and start failures are printed and ignored, so
									// updateLastUpload still runs when the stop fails; an
									// SQLException from it reaches the catch below.
									FtpUpload.stopTomcatApp(websiteURL, applicationFolder, FtpUpload.TOMCAT_AUTH1, FtpUpload.TOMCAT_AUTH2);
								}
								catch (Exception ee)
								{
									ee.printStackTrace();
								}
								
								updateLastUpload(internetConn, now);
								
								try
								{
									FtpUpload.startTomcatApp(websiteURL, applicationFolder, FtpUpload.TOMCAT_AUTH1, FtpUpload.TOMCAT_AUTH2);
								}
								catch (Exception ee)
								{
									ee.printStackTrace();
								}
							}
							catch (Exception ee2)
							{
								// The restart failure is reported as a message dialog on the frame
								// in desktop mode and only printed in service mode; the upload
								// continues either way.
								if (frame != null)
									ExceptionManager.handleMessageOnlyException(frame, new Exception("Website restart did not complete. Your Website may need to be restarted manually, please notify the customer services team. Reason: " + ee2));
								else
									ee2.printStackTrace();								
							}
				
							if (fullUpdate)
							{
								// update website status so the customer can see what's going on
								try
								{
									FtpUpload.setWebsiteStatusNormal(websiteURL, appFolderName, userName, password);
								}
								catch (Exception e3)
								{
								}
							}
						}
						
						if (!skipToSyncImagesForTesting)
						{
							// Stock quantities are sent last using the vendor article timestamp
							// read before replication, then committed.
							progressBar.setProgress(135, "   - updating stock quantities");
							DataPipe.updateStockQuantities(pm, conn, internetConn, vendorArticleLastUpdated, true);
							internetConn.commit();
						}
					}
				}
				catch(Exception e3)
				{
					try
					{
						// Rollback and close are attempted; if they fail, the original exception
						// is still the one rethrown.
						internetConn.rollback();
						internetConn.close();
					}
					catch(Exception e)
					{
						throw e3;
					}
					
					throw e3;
				}
				
			}
			else
			{
				// Without a connection the method still ends at "Complete" and returns normally,
				// with no image thread.
				progressBar.setProgress(80, "No connection made to database");
			}
			
			progressBar.setProgress(140, "Complete");
			progressBar.end();
			
			// Host-to-host uploads run the image copy on this thread, so it finishes before upload
			// returns; otherwise it runs in the background after the progress bar has closed.
			if (host2hostUpload)
			{
				if (t != null)
					t.run();
			}
			else
			{
				if (t != null)
					t.start();
			}
		}
		catch (Exception e3)
		{
			// The progress bar is ended before rethrowing, so the window does not stay open after
			// a failure.
			progressBar.end();
			throw e3;
		}
		finally
		{
			if (!host2hostUpload)
				SiteConnectInterface.resume(false);	  // must be placed inside finally so it is always resumed
			
			PersistenceManager.connectClock.resume();
			progressBar.setCursor(null);
		}
		
	}

	/**
	 * Returns null for unresolvable or loopback hosts and when the control file cannot be read or
	 * lacks the host. When the host is found, it returns the run of digits and dots that follows
	 * it after one separator character.
	 */
	public static String getOverrideDatabaseIPAddress(String websiteURL)
	{
		String overrideDBIP = null;
		String hostname = "127.0.0.1";
		try
		{
			// The host name is resolved by DNS first, so the table is searched by numeric address;
			// a lookup failure falls back to the loopback value, which skips the table.
			hostname = InetAddress.getByName(websiteURL).getHostAddress();
		}
		catch (Exception e12e3)
		{
			hostname = "127.0.0.1";
		}
		
		if (!hostname.equals("127.0.0.1") && !hostname.equalsIgnoreCase("localhost"))
		{
			// check the control file
			// each entry is a host IP address followed by the database IP address to use for it
			
			String dbHostLookupTable = null;
			
			try
			{
				dbHostLookupTable = HTMLHelper.readHostedHTMLFile(CONTROL_FILE_LOCATION + "ir-db-host-routing-table.txt").toString();
			}
			catch (Exception e3b)
			{
				dbHostLookupTable = null;
			}
			
			if (dbHostLookupTable != null)
			{
				
				// A match preceded or followed by a digit or a dot is part of a longer address and
				// is skipped, so the search resumes one character after it.
				int start = dbHostLookupTable.indexOf(hostname);
				while (start > -1 && ((start > 0 && "0123456789.".indexOf(dbHostLookupTable.charAt(start - 1)) > -1)
						|| (start + hostname.length() < dbHostLookupTable.length() && "0123456789.".indexOf(dbHostLookupTable.charAt(start + hostname.length())) > -1)))
					start = dbHostLookupTable.indexOf(hostname, start + 1);
				
				if (start > -1)
				{
					// Skips the host and exactly one separator. For an entry of an 8-character
					// host at index 0, a space and then the database address, start becomes 9 and
					// the loop stops at the first character that is not a digit or a dot, or at
					// the end of the text.
					start += hostname.length() + 1;
					int end = start;
					for (int i = start; i < start + 100; i ++)
					{
						// The scan is capped at 100 characters; if no stop is found within them,
						// end stays at start and an empty string is returned.
						if (i + 1 > dbHostLookupTable.length() || "0123456789.".indexOf(dbHostLookupTable.substring(i, i + 1)) == -1)
						{
							end = i;
							break;
						}
					}
					
					if (end <= dbHostLookupTable.length())
						overrideDBIP = dbHostLookupTable.substring(start, end);
						
					return overrideDBIP; // current usage is to get the database from a different ip address
				}
			}
		}
			
		return overrideDBIP;
	}

	
	/**
	 * Returns an HTML fragment listing pairs whose number ranges clash, or an empty string when
	 * none do. Site rows use positive ids, while tills with their own range use their id negated.
	 */
	public static String performUniqueNumberRangeCheck(Connection conn) throws SQLException
	{
		// check for unique generators_start_ids
		String clashingTillsList = "";
		String  sql = "select  cast(s.site_id as INTEGER), " 
			  + " cast(s.generators_start_id as INTEGER), "
			  + " cast(s.site_name as VARCHAR(250)), "
			  + " cast(s.sync_level AS INTEGER) "
			  + " from site s "
			  + " where s.sync_level > -1 "
			  + " and not exists (select 1 from till t where s.site_id = t.site_id and t.generators_start_id is not null) "
			  + "UNION select  cast (case when t.generators_start_id is not null then t.till_id*-1 else s.site_id end as INTEGER), "
			  + " cast (case when t.generators_start_id is not null then t.generators_start_id else s.generators_start_id end as INTEGER), "
			  + " cast (case when t.generators_start_id is not null then t.till_name else s.site_name end as VARCHAR(250)) , "
			  + " cast (s.sync_level AS INTEGER) "
			  + " from till t, site s "
			  + " where s.site_id = t.site_id "
			  + " and s.sync_level > -1 "
			  + " and t.generators_start_id is not null "		
			+ " order by 2";
		Statement stmt = conn.createStatement();
		try
		{
			// Maps each range to the first id seen with it. With ids 5 and -7 both on range 1000,
			// the second row appends "till_id 1: 5  till_id 2: -7  Number Range: 1000".
			Hashtable<Long,Integer> uniqueTillIds = new Hashtable<Long, Integer>();
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next())
			{
				int tillId = rs.getInt(1);
				long numberRange = rs.getLong(2);
				
				// Ranges of zero or below mean none was assigned and are never compared.
				if (numberRange <= 0)
				{
					// no number range assigned, nothing to check
				}
				else
				{
					// is the same range in use by any other tills
					if (!uniqueTillIds.containsKey(numberRange))
					{
						uniqueTillIds.put(numberRange, tillId);
					}
					else
					{
						int clashTillId = uniqueTillIds.get(numberRange);
						
						clashingTillsList += "<br />till_id 1: " + clashTillId + "  till_id 2: " + tillId + "  Number Range: " + numberRange + "  ";						
					}					
				}
			}
		}
		finally
		{
			stmt.close();
		}
		
		return clashingTillsList;
	}

	
	private static void syncTransPaymentRef(Connection internetConn, Connection conn) throws SQLException
	{
		// keep the sequence of payment refs in step between the local and internet databases
		int maxInternetPayRefId = 0;
		Statement stmt = internetConn.createStatement();
		try
		{
			ResultSet rs = stmt.executeQuery("SELECT max(trans_payment_ref_id) FROM trans_payment_ref");
			if (rs.next())
			{
				maxInternetPayRefId = rs.getInt(1);
			}
		}
		finally
		{
			stmt.close();										
		}
		
		int maxLocalPayRefId = 0;
		
		stmt = conn.createStatement();
		try
		{
			ResultSet rs = stmt.executeQuery("select max(payment_trans_id) from transaction_hdr");
			if (rs.next())
			{
				maxLocalPayRefId = rs.getInt(1);
			}
		}
		finally
		{
			stmt.close();										
		}
		
		// get the max of the 2
		if (maxLocalPayRefId > maxInternetPayRefId)
			maxInternetPayRefId = maxLocalPayRefId;
		
		// add 10
		maxInternetPayRefId += 10;
		
		// start at least at 25010
		if (maxInternetPayRefId < 25010)
			maxInternetPayRefId = 25010;
		
		stmt = internetConn.createStatement();
		try
		{
			// The new row is committed at once, before any replication work on this connection.
			stmt.executeUpdate("INSERT INTO trans_payment_ref (trans_payment_ref_id, trans_payment_ref) VALUES (" + maxInternetPayRefId + ",'upload sync id')");
			internetConn.commit();
		}
		finally
		{
			stmt.close();						
		}
	}

	/**
	 * Calls the optimiser with the local "web" folder and a listener whose callbacks all do
	 * nothing, so no progress is reported.
	 */
	private void launchOptimiser(String websiteURL, String userName, String password, String appFolderName) throws Exception
	{
		FtpUpload.launchOptimiser(websiteURL, 
													userName, 
													password, 
													"web", 
													appFolderName, 
													new FTPListener() 
														{      	    	       
															// CALLBACK functions for FTPListener
															public void connected()
															{
															}

												    	    public void disconnected()
												    	    {
												    	    }
															public void upload()
															{
															}
															public void rejects(Pair rejectFiles)
															{
														    }
														});
	}
	
	/**
	 * Builds, without starting, a Thread that copies missing and updated blob_storage rows to the
	 * internet database. The caller decides between start and run.
	 */
	private Thread syncImagesThread(PersistenceManager pm, 
										Connection conn, 
										Connection internetConn, 
										String websiteURL,
										String userName, 
										String password, 
										String appFolderName,
										boolean host2hostUpload,
										boolean isServiceRequest)
	{
		Thread t = new Thread(new Runnable() 
		{
			public void run()
			{
				DataPipe dataPipe = new DataPipe();  // used to listen to the stop button
				Timestamp now = new Timestamp(new PersistenceCalendar().getTimeInMillis());
				ProgressBarOutput progressBar = null;
				Connection conn2 = null;
				try 
				{
					// Host-to-host mode reuses the caller's local connection; otherwise a separate
					// connection is opened and then closed in the finally block.
					if (host2hostUpload)
						conn2 = conn;
					else
						conn2 = pm.connectToDatabase();						
					
					ArrayList blobStorageUpdatesList = getBlobStorageUpdatesList(internetConn, pm);
					internetConn.commit();
					
					// Picture and full-text blob ids referenced by internet articles but absent
					// from internet blob_storage are gathered as chunked id lists; ids of zero or
					// below are left out.
					String sql = "SELECT a.picture_blob_storage_id "
						+ " FROM article a left outer join blob_storage bs on bs.blob_storage_id = a.picture_blob_storage_id "
						+ " WHERE (bs.blob_storage_id is null and a.picture_blob_storage_id > 0) ";
					
					Vector idLists = getListOfInclusions(internetConn, sql);
					
					sql = "SELECT a.full_text_blob_storage_id "
							+ " FROM article a  left outer join blob_storage bs1 on bs1.blob_storage_id = a.full_text_blob_storage_id "
							+ " WHERE  (bs1.blob_storage_id is null and a.full_text_blob_storage_id > 0) ";

					idLists.addAll(getListOfInclusions(internetConn, sql));
					
					if (blobStorageUpdatesList.size() > 0)
					{
						// The updated blob ids form one extra chunk, made from the list's "[a, b]"
						// text with the brackets removed; this chunk is not split by the 1490
						// limit.
						String commaSepList = blobStorageUpdatesList.toString().substring(1, blobStorageUpdatesList.toString().length() - 1);
						idLists.add(commaSepList);
					}

					// The image count sizes the bar, which then counts down from that total
					// because decrement mode is on.
					int tokenCount = countTokens(idLists);
					
					ProgressBarOutput progressBarOutput = null;
					
					if (isServiceRequest)
						progressBarOutput = new ProgressBarLogOnly();
					else
						progressBarOutput = new ProgressBar(tokenCount, true, 3, 35, true, "Uploading Images", ImageHelper.getImage("images/button_upload.gif"), " ");
					progressBar = progressBarOutput;
					
					progressBar.showStopButton("STOP! (you can resume at any time)");
					progressBar.addPropertyChangeListener("stop button", dataPipe);
					progressBar.setDecrement(true);
					
					progressBar.setUsePercentage(false);  // change to image count instead of %
					progressBar.start();
					progressBar.enableStopButton();
					progressBar.setProgress(tokenCount, "Synchronising images");
					for (int i = 0; i < idLists.size(); i ++)
					{
						String idList = (String)idLists.get(i);
						
						if (idList != null && !idList.equals(""))
						{
							sql = "select blob_storage_id from blob_storage "
								 + " where blob_storage_id in ("
								 + idList
								 + ") "
								 + " order by blob_storage_id";
							
							// Each chunk is re-read from the local blob_storage by id and sent
							// with the progress bar, so it can report per image.
							dataPipe.pipeRows(conn2, pm.getBlobStorage(), internetConn, now, sql, null, progressBar);
							
							// On a stop press the current chunk is rolled back and the loop ends;
							// chunks already sent stay committed by the commit after each
							// iteration.
							if (dataPipe.wasPipeStoppedByUser())
							{
								internetConn.rollback();
								break;
							}
						}
						internetConn.commit();
					}
					
					// remove the insurance policy as the Job has completed ok
					Statement stmt = conn2.createStatement();
					
					try
					{
						// Clears the local deleted table; on failure the persistence manager rolls
						// back and the error is swallowed.
						String sql1 = "delete * from deleted";
						stmt.executeUpdate(sql1);
						
						pm.commit();
					}
					catch (Exception e2)
					{
						try
						{
							pm.rollback();
						}
						catch (Exception e)
						{
							// do nothing, ignore
						}					
					}
					finally
					{
						stmt.close();
					}
				}
				catch(Exception e)
				{	
					e.printStackTrace();
					try
					{
						if (internetConn != null && !internetConn.isClosed())
						{	
							internetConn.rollback();
							internetConn.close();
						}
					}
					catch(Exception e1)
					{
							if (progressBar != null && progressBar instanceof ProgressBar)
								ExceptionManager.handleException((ProgressBar)progressBar, e);
					}
					
					if (progressBar != null && progressBar instanceof ProgressBar)
						ExceptionManager.handleException((ProgressBar)progressBar, e);
				}
				finally
				{	
					if (progressBar != null)
						progressBar.end();
					
					if (!host2hostUpload && conn2 != null)
					{
						try
						{
							conn2.close(); // close images connection
						}
						catch (SQLException e) {}
					}
					
					// The internet connection is always rolled back and closed here, so the
					// upload's connection is released once images finish or fail.
					try
					{							
						if (internetConn != null && !internetConn.isClosed())
						{
							internetConn.rollback();
							internetConn.close();
						}
					}
					catch(SQLException e)
					{
							if (progressBar != null && progressBar instanceof ProgressBar)
								ExceptionManager.handleException((ProgressBar)progressBar, e);
					}						
					
					if (progressBar != null)					
						progressBar.setVisible(false);
				}
			}
		});
		
		return t;
	}
	
	
	/**
	 * Finds local blobs to resend. It takes local deletions of blob_storage rows on or after the
	 * newest internet blob update, maps them to internet articles whose picture id is in that set,
	 * and returns the local picture blob ids of those articles. An empty list is returned when
	 * either step finds nothing.
	 */
	private ArrayList getBlobStorageUpdatesList(Connection internetConn, PersistenceManager pm) throws SQLException
	{
		Timestamp lastUpdates = null;
		
		String sql = "select max(updated_on) from blob_storage";
		Statement stmt = internetConn.createStatement();
		try
		{
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next())
				lastUpdates = rs.getTimestamp(1);
					
		}
		finally
		{
			stmt.close();
		}
		
	
		ArrayList deletionsList = new ArrayList();
		
		sql = "select primary_key_id from deleted where updated_on >= ? and table_name = 'blob_storage'";
		
		PreparedStatement pstmt = pm.getConnection().prepareStatement(sql);
		pstmt.setTimestamp(1, lastUpdates);
		try
		{
			ResultSet rs = pstmt.executeQuery();
			while (rs.next())
			{
				deletionsList.add(new Integer(rs.getInt(1)));
			}
		}
		finally
		{
			pstmt.close();
		}
		
		if (deletionsList.size() > 0)
		{
			// ArrayList text such as "[3, 8]" becomes "3, 8" for the IN clause; each step starts a
			// fresh list for its own results.
			String commaSepList = deletionsList.toString().substring(1, deletionsList.toString().length() - 1);
			deletionsList = new ArrayList();
			
			sql = "select a.article_id from article a where a.picture_blob_storage_id in (" + commaSepList + ")";
			stmt = internetConn.createStatement();
			try
			{
				ResultSet rs = stmt.executeQuery(sql);
				while (rs.next())
					deletionsList.add(new Integer(rs.getInt(1)));
						
			}
			finally
			{
				stmt.close();
			}
			
			if (deletionsList.size() > 0)				
			{
				commaSepList = deletionsList.toString().substring(1, deletionsList.toString().length() - 1);
				deletionsList = new ArrayList();
				
				sql = "select bs.blob_storage_id from blob_storage bs, article a where bs.blob_storage_id = a.picture_blob_storage_id and a.article_id in (" + commaSepList + ")";
				
				stmt = pm.getConnection().createStatement();
				try
				{
					ResultSet rs = stmt.executeQuery(sql);
					while (rs.next())
						deletionsList.add(new Integer(rs.getInt(1)));
							
				}
				finally
				{
					stmt.close();
				}
			}
			
		}
		
		return deletionsList;
	}


	/**
	 * Doubles backslashes first and then single quotes, so "O'Neil\x" becomes "O''Neil\\x" for use
	 * inside a quoted literal. Null is returned as null.
	 */
	private static String quoteLiteralText(String value)
	{
		if (value == null)
			return null;
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * Counts ids across the chunks as one more than the commas in each chunk, for example "4,9,12"
	 * and "7" give 4. Spaces after the commas in the updates chunk do not change the count.
	 */
	private static int countTokens(Vector idLists)
	{
		int tokenCount = 0;
		for (int i = 0; i < idLists.size(); i ++)
		{
			String idList = (String)idLists.get(i);
			
			for (int i1 = 0; i1 < idList.length(); i1 ++)
			{
				if (idList.substring(i1, i1 + 1).equals(","))
					tokenCount ++;
			}
	
			// NB: one more token than there are commas
			tokenCount ++;
		}
		return tokenCount;
	}

	/**
	 * Deletes every internet linkage row and then pipes all local linkages under root 2 in id
	 * order; the statement used for the delete is closed before the pipe runs.
	 */
	private static void emptyLinkageTable(Connection internetConn, PersistenceManager pm, DataPipe dataPipe, Connection conn, Timestamp now) throws SQLException
	{
		
		Statement stmt = internetConn.createStatement();
		try
		{
			stmt.executeUpdate("delete from " + pm.getVendorArticleClsfn().getTableName());
			
			stmt.close();

			String sql = "select vendorarticleclsfnid from sp_vendor_article_children_recu(2) sp order by vendorarticleclsfnid"; // note the order!
			
			dataPipe.pipeRows(conn, pm.getVendorArticleClsfn(), internetConn, now, sql, null);
		}
		finally
		{
			stmt.close();
		}
	}

	private static void emptyNonGiftWishListClassesTables(Connection internetConn) throws SQLException
	{
		Statement stmt = internetConn.createStatement();
		try
		{
			// Ids of gift, wish and personal shopping list headers are collected as a comma list;
			// when there are none, -1 is used so that the NOT IN clause still has a value.
			String nonDeleteHdrIds = null;
			String sql = "select list_class_hdr_id from list_class_hdr"
							+ " where list_class_hdr_clsfn_domain_id = " + ListClassClsfn.LIST_CLSFN_ARTICLE_DOMAIN_ID + " and list_class_hdr_type_domain_id in "
									+ "("	+ ListClassClsfn.LIST_TYPE_GIFT_LIST_DOMAIN_ID + "," +
											ListClassClsfn.LIST_TYPE_WISH_LIST_DOMAIN_ID + "," +
											ListClassClsfn.LIST_TYPE_PERSONAL_SHOPPING_LIST_DOMAIN_ID 
									+ ")";
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next())
			{
				if (nonDeleteHdrIds == null)
				{
					nonDeleteHdrIds = "";
				}
				else
				{
					nonDeleteHdrIds += ",";
				}
				
				nonDeleteHdrIds += rs.getInt(1); 
			}
			
			if (nonDeleteHdrIds == null)
				nonDeleteHdrIds = "-1";
			
			String sql1 = "delete from list_class_hdr where list_class_hdr_id not in (" + nonDeleteHdrIds + ")";
			String sql2 = "delete from list_class where list_class_hdr_id not in (" + nonDeleteHdrIds + ")";
			String sql3 = "delete from list_class_clsfn where list_class_clsfn_domain_id = " + ListClassClsfn.LIST_CLSFN_ARTICLE_DOMAIN_ID 
					 + " and list_class_type_domain_id not in "
									+ "("	+ ListClassClsfn.LIST_TYPE_GIFT_LIST_DOMAIN_ID + "," +
											ListClassClsfn.LIST_TYPE_WISH_LIST_DOMAIN_ID + "," +
											ListClassClsfn.LIST_TYPE_PERSONAL_SHOPPING_LIST_DOMAIN_ID 
									+ ")";
			String sql4 = "delete from list_class_hdr_clsfn where list_class_hdr_id not in (" + nonDeleteHdrIds + ")";
			
			// Runs the four deletions in order and commits them together; any failure is logged
			// and rolled back without being rethrown.
			stmt.executeUpdate(sql1);
			stmt.executeUpdate(sql2);
			stmt.executeUpdate(sql3);
			stmt.executeUpdate(sql4);

			internetConn.commit();			
		}
		catch(Exception ee)
		{
			ee.printStackTrace();
			ExceptionManager.writeToErrorLog(ee);
			internetConn.rollback();
		}
		finally
		{
			stmt.close();
		}
	}

	
	/**
	 * Returns true when any linkage under root 2 changed after the given time. If none did, it
	 * compares the local subtree count with the internet linkage row count, so a deletion that
	 * changes the count is also caught.
	 */
	private static boolean anyLinkageChangesSinceLastTime(Connection conn, Connection internetConn, Timestamp vacLastUpdated, boolean fullUpdate) throws SQLException
	{
		boolean anyChangesSinceLastTime = false;
		
		String sql = "select 1 from sp_vendor_article_children_recu(2) sp where sp.vendorarticleclsfnupdatedon > ? ";
		
		PreparedStatement pstmt = conn.prepareStatement(sql);
		try
		{
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			System.out.println("vacLastUpdated: " + sdf.format(vacLastUpdated) + "  sql34234234234: " + sql);
			
			// Outside a full update, the reference time becomes the last upload time instead of
			// the internet table's timestamp.
			if (!fullUpdate)
				vacLastUpdated = getLastUpload(internetConn);
	
			pstmt.setTimestamp(1, vacLastUpdated);
			ResultSet rs = pstmt.executeQuery();
			if (rs.next())
			{
				anyChangesSinceLastTime = true;
			}
			else
			{
				Statement stmt = conn.createStatement();
				try
				{
					rs = stmt.executeQuery("select count(*) from sp_vendor_article_children_recu(2)");
					if (rs.next())
					{
						int sourceCount = rs.getInt(1);
						
						// The first statement is closed and the variable reused for the internet
						// connection; the finally block closes whichever statement it holds last.
						stmt.close();
						stmt = internetConn.createStatement();
						
						rs = stmt.executeQuery("select count(*) from vendor_article_clsfn");
						if (rs.next())
						{
							int destCount = rs.getInt(1);
							
							if (sourceCount != destCount)
								anyChangesSinceLastTime = true;
						}
					}				
				}
				finally
				{
					stmt.close();
				}
			}
		}
		finally
		{
			pstmt.close();
		}
		
		return anyChangesSinceLastTime;
	}
	
	/**
	 * Reads the first column of each row as an int and joins the values with commas into chunks of
	 * 1490 ids. Example: 3000 rows give chunks of 1490, 1490 and 20, and an empty result gives an
	 * empty Vector.
	 */
	public static Vector getListOfInclusions(Connection connection, String sql) throws SQLException
	{
		String idList = "";
		Vector idLists = new Vector();
		int mySQLMaxLimit = 1500;
		int counter = 0; // to cope with very large tables
		
		Statement stmt = connection.createStatement();
		try
		{
			ResultSet rs = stmt.executeQuery(sql);
			System.err.println("Sql23232: " + sql);
			while (rs.next())
			{
				if (!idList.equals(""))
					idList += ",";
				idList += rs.getInt(1);
				
				counter ++;
				
				if (counter >= mySQLMaxLimit - 10)
				{
					counter = 0;
					idLists.add(idList);
					
					idList = "";
				}
				
			}
		}
		finally
		{
			stmt.close();
		}
		
		if (!idList.equals(""))
			idLists.add(idList);
		
		return idLists;
	}

	
	/**
	 * Reads the timestamp of the row created by 'upload'; a query failure is logged and null is
	 * returned, as when no row exists.
	 */
	protected static Timestamp getLastUpload(Connection internetConn) throws SQLException
	{
		Timestamp lastUpload = null;

		Statement stmt = internetConn.createStatement();
		try
		{
			String sql = "select updated_on from last_upload where created_by = 'upload'";			
			ResultSet rs = stmt.executeQuery(sql);			
			if (rs.next())
			{
				lastUpload = rs.getTimestamp(1);
			}
		}
		catch(Exception ee)
		{
			ExceptionManager.writeToErrorLog(ee);
		}
		finally
		{
			stmt.close();
		}
		
		return lastUpload;
	}

	/**
	 * Locks the 'upload' row with FOR UPDATE, inserts it when it is absent, then sets it to now.
	 * It returns the previous timestamp, or now when the row was new; the timestamps are embedded
	 * as text via Timestamp.toString.
	 */
	protected static Timestamp updateLastUpload(Connection internetConn, Timestamp now) throws SQLException
	{
		Timestamp lastUpload = now;

		Statement stmt = internetConn.createStatement();
		try
		{
			String sql = "select updated_on from last_upload where created_by = 'upload' for update";			
			ResultSet rs = stmt.executeQuery(sql);			
			if (rs.next())
			{
				lastUpload = rs.getTimestamp(1);
			}
			else
			{
				sql = "insert into last_upload (updated_on, created_by) values ('" + now + "','upload')";
				stmt.executeUpdate(sql);
			}
			
			sql = "update last_upload set updated_on = '" + now + "' where created_by = 'upload'";
			stmt.executeUpdate(sql);
		}
		finally
		{
			stmt.close();
		}
		
		return lastUpload;
	}

}
