package co.obvanex.model.website;
import co.obvanex.model.utils.helpers.FileHelper;
import co.obvanex.model.utils.helpers.LoggingInterface;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.model.website.controller.MetaController;
import co.obvanex.model.website.utils.Logger;
import co.obvanex.persistence.Domain;
import co.obvanex.persistence.MetaTag;
import co.obvanex.persistence.PersistenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Vector;

/**
 * One hosted website: resolves its install path, instance name and cache folder, loads it once,
 * and records it in shared files under /home/public.
 */
public class WebSite implements Serializable, LoggingInterface{
	
	String webSitePath="";
	String instanceName="unknown";
	
	
	String webSiteURL="";
	
	
	private int menuWidth;


	private boolean initialising=false;
	static int failedInitialisations=0;
	
	MetaController metaController=null;

	private FeedBuilder feedBuilder=null;
	private boolean noProducts=false;
	
	private Vector<String> securePages = new Vector<String>();
	
	
	
	/**
	 * This method is for convenience, see the other initialise method for details.
	 * 
	 * @param websiteURL
	 * @param newWebSitePath
	 * @param newMenuWidth
	 * @throws WebSiteError 
	 */
	public synchronized void initialise(String websiteURL, String newWebSitePath, int newMenuWidth) throws WebSiteError {
		initialise(websiteURL, newWebSitePath, newMenuWidth, false);
	}
	

	/**
	 * This method is for convenience, see the other initialise method for details.
	 * 
	 * @param websiteURL
	 * @param newWebSitePath
	 * @param newMenuWidth
	 * @param fromDatasourceInitiliaser
	 * @throws WebSiteError 
	 */
	public synchronized void initialise(String websiteURL, String newWebSitePath, int newMenuWidth, boolean fromDatasourceInitiliaser) throws WebSiteError {
		initialise(websiteURL, newWebSitePath, 170, fromDatasourceInitiliaser, false);
	}
	
	/**
	 * This method is for convenience, see the other initialise method for details.
	 * 
	 * @param websiteURL
	 * @param newWebSitePath
	 * @param newMenuWidth
	 * @param fromDatasourceInitiliaser
	 * @param fromWebService
	 * @throws WebSiteError 
	 */
	public void initialise(String websiteURL, String newWebSitePath, int newMenuWidth, boolean fromDatasourceInitiliaser, boolean fromWebService) throws WebSiteError {
		initialise(websiteURL, newWebSitePath, 170, fromDatasourceInitiliaser, fromWebService, false);
	}
	
		/**
		 * Start up method for website model
		 * 
		 * @param websiteURL
		 * @param newWebSitePath
		 * @param newMenuWidth
		 * @param fromDatasourceInitiliaser
		 * @param fromWebService
		 * @param fromBarcodeCloud
		 */
		public void initialise(String websiteURL, String newWebSitePath, int newMenuWidth, 
				boolean fromDatasourceInitiliaser, boolean fromWebService, boolean fromBarcodeCloud) throws WebSiteError {
			
			// Same monitor as the synchronized overloads, which already hold it when they delegate
			// here; Java monitors are reentrant.
			synchronized (this) {
				// Status 1 is set after any completed run, also one where loadWebsite found
				// nothing. After a load exception the status is 2, so the next call runs
				// initialisation again.
				if (getWebsiteStatus()== 1) {
					return; // website initialised, initialisation skipped
				}
					
				// The whole body holds this object's monitor, so another thread only gets here
				// once the running initialisation has ended and reset the flag. The flag stops a
				// nested call on the same thread while it is set.
				if (initialising) {
					writeToLog("Warning: Initialisation for DataSourceInitialiser cancelled because an initialisation is alread underway. A request must have got in first.");
					return;   // if initliasing can return
				}
				
				long startTime = System.currentTimeMillis();
				
				
				
				boolean success = false; // success of initialisation
			
				setInitialising(true);
				
				try {
				
					setWebservice(fromWebService);
					
					webSitePath = newWebSitePath;
					
					feedBuilder = new FeedBuilder(this);
					
					writeToLog("Using log file " + this.getLogName());
					
					String tomcatCachePart = "[unknown]";
					if (newWebSitePath.toLowerCase().startsWith("/home/all/")) {
						
						// Probes inst0 to inst49 and takes the first whose copy of the path holds
						// index.jsp, e.g. "/home/all/shop/webapps/ROOT/" becomes
						// "/home/inst3/shop/webapps/ROOT/" with cache part "tomcat3". With no
						// match the path stays under /home/all/, instanceName keeps its value
						// (initially "unknown") and the cache part stays "[unknown]".
						for (int i=0; i<50; i++) {
							String pathReplacement = "inst" + i;
							String modifiedWebsitePath = newWebSitePath.replace("/all/", "/" + pathReplacement + "/");
							File testFile = new File(modifiedWebsitePath + "index.jsp");
							if (testFile.exists()) {
								newWebSitePath = modifiedWebsitePath;
								webSitePath = modifiedWebsitePath;
								
								setInstanceName("inst" + i);
								
								tomcatCachePart = "tomcat"+i; 
								break;
							}
						}
					
						writeToLog("Website path modified to: " + webSitePath);
						
					}
					
					
					long logFileLen=0;
					try {
						if (new File(getLogName()).exists()) {
							logFileLen = new File(getLogName()).length();
							// Integer division to whole megabytes of 1,000,000 bytes, e.g.
							// 2,500,000 bytes reports 2.
							if (logFileLen>0) logFileLen = logFileLen / 1000000;
						}
					} catch (Exception ee) {
						writeToLog(ee);
					}
					
					writeToLog(getLogName() + " maximum size set to " + 100L + " MB, current size is " + logFileLen + " MB");
					
					String cachePrefix=null;
		
					
					
					// newWebSitePath must be non-empty and end with a separator, as its last
					// character is dropped. An empty path throws into the outer catch, which
					// counts a failure without setting status 2.
					String path = newWebSitePath.substring(0, newWebSitePath.length()-1);
					
					try {
						// Takes the segment between "/<instanceName>/" and "/webapps", e.g.
						// "/home/inst3/shop_test/webapps/ROOT" gives "shop_test". If a marker is
						// missing this can throw; the error is logged and path keeps the whole
						// trimmed path.
						path = path.substring(path.indexOf("/" + instanceName + "/") + ("/" + instanceName + "/").length(),path.indexOf("/webapps"));
					} catch (Exception ee) {
						writeToLog(ee);
					}
					
					String owner = StringHelper.replace(path, "_test", "");
							
						String cacheFolder = adjustPaths(newWebSitePath, tomcatCachePart, cachePrefix, owner);
		
						

					String path1 = getWebSitePath().substring(0, getWebSitePath().length()-1);
					if (path1 != null && path1.indexOf("d:\\workspace") > -1) {
						cacheFolder = "d:\\workspace\\website\\cache";
					}

					File redirectFile = new File(getWebSitePath() + "template/redirectcache.txt");
					// The file content replaces the computed folder only when it ends with a
					// slash; it is taken unchanged, otherwise the computed folder stays.
					if (redirectFile.exists()) {
						// tests for possible cache folder name in redirect file
						StringBuffer sb = null;
						try {
							sb = FileHelper.readFileIntoString(redirectFile);
						} catch (IOException e) {
							writeToLog(e);
						}
						if (sb!=null) {						
							String folder = sb.toString();
							if (folder.endsWith("/")) {						
								cacheFolder = folder;
							} 
						}
					}
					
					setWebSiteCacheFolder(cacheFolder);
					
					writeToLog("WebSite cache folder set to: " + cacheFolder);
					
					writeToPublicLog(instanceName + ", " + websiteURL + " initialising");
					
					checkPublicSettings();
					setSecurePages();
					
					if (!websiteURL.endsWith("index.jsp")) {
						websiteURL = websiteURL.substring(0,websiteURL.lastIndexOf("/")+1) + "index.jsp";
						websiteURL = StringHelper.replace(websiteURL, "template/components/", "");
						websiteURL = StringHelper.replace(websiteURL, "template/", "");
					}		
					
					if (websiteURL.indexOf("https:") > -1) {
						// force to http URLs
						websiteURL = StringHelper.replace(websiteURL, "https:", "http:");
					}
					
					boolean debug=false;
					
					String websiteURL1 = websiteURL;
					
					if (debug) { writeToLog("debug10:websiteURL: " + websiteURL + "  " + websiteURL.length()); }
					// Longer tokens go first: removing "/;&nb/" before "/;&nb/images/" would leave
					// "images/" in the URL.
					websiteURL = websiteURL.replace("/;&nb/images/", "/");   // strip stray tokens from malformed URL
					if (debug) { writeToLog("debug20:websiteURL: " + websiteURL); }
					websiteURL = websiteURL.replace("/;nb/images/", "/");    // strip stray tokens from malformed URL
					if (debug) { writeToLog("debug30:websiteURL: " + websiteURL); }
					websiteURL = websiteURL.replace("/;&nb/", "/");   // strip stray tokens from malformed URL
					if (debug) { writeToLog("debug40:websiteURL: " + websiteURL); }
					websiteURL = websiteURL.replace("/;nb/", "/");   // strip stray tokens from malformed URL
					if (debug) { writeToLog("debug50:websiteURL: " + websiteURL); }
						
					if (!websiteURL.equals(websiteURL1)) {
						writeToLog("WARNING: Found unusual tokens in the Website URL, tried to clean these up. The URL was: '" + websiteURL1 + "' is now: '" + websiteURL + "'");
					}
					
					webSiteURL = websiteURL;
					
					path1 = getWebSitePath().substring(0, getWebSitePath().length()-1); // path has trailing slash
						
					// Outside local setups only the last path segment is kept, with "ROOT"
					// removed: ".../webapps/ROOT" gives "/" and ".../webapps/shop" gives "/shop",
					// which gets its trailing slash below. Local paths keep the full directory.
					if (path1 != null && path1.indexOf("localhost")==-1 && path1.indexOf("d:\\workspace")==-1) {
						try {
							path1 = StringHelper.replace(path1.substring(path1.lastIndexOf("/")),"ROOT",""); // remove ROOT from the last path segment
						} catch (Exception ee) {
							writeToLog(ee);
						}
					} 
					
					if (path1 != null && !path1.endsWith("/")) {
						path1 = path1 + '/'; // ensure trailing slash!
					}
					
					this.setWebSiteRelativeURL(path1); // context path of the site, followed by a slash
						
					writeToLog("webSiteRelativeURL: " + getWebSiteRelativeURL() + "    websiteURL: " + websiteURL + "   webSitePath: " + webSitePath);
						
					File file = new File(getWebSitePath() + "version_model.txt");
									
					FileOutputStream fs = null;
					
					try {
					
						if(file.exists()) {
							file.delete();
						}				
						
						fs = new FileOutputStream(file);
						fs.write(WebSite.getCurrentRelease().getBytes());
					
					} catch (Exception e) {
						writeToLog(e);
					} finally {
						// If close() throws, the exception reaches the outer catch and the whole
						// initialisation counts as failed.
						if (fs!=null) fs.close();
					}
					
					menuWidth = 170;	
					
					try {
						// false means no products: the site is still marked initialised, but
						// scripts, meta tags and the selling brand are skipped. An exception
						// instead waits six seconds, sets status 2, raises both counters and
						// returns; the finally still runs and no URL logs are written.
						boolean initialised = loadWebsite(fromWebService, fromBarcodeCloud);
						if (!initialised) {
							writeToLog("Could not initialise website for " + getWebSiteBaseURL() + ". Exiting.");
							noProducts=true;
						}
					} catch (Exception ee) {
						ee.printStackTrace();  // prominent as most serious error
						writeToLog(ee);
						
						try {						
							Thread.sleep(6 * 1000);
							writeToLog("Error detected during intialisation, setting as uninitialised.");
							this.setWebsiteStatus(2);
							setReloadRequestCount(getReloadRequestCount() + 1); // count incremented
							setFailedInitialisations(getFailedInitialisations() + 1);
							setInitialising(false);
							
							return;
						} catch (Exception e  ) {
							// do not display exception
						}
						
					}
					
					if (!noProducts) {
						initialiseScripts();
		
						metaController = new MetaController(this);
						
						try {
							checkDynamicTables();
							
							if (isMetaTagTable()) {
								Connection conn=null;
								try {				
									conn = getConnection();
									
									getMetaController().setGlobalPolicies(MetaTag.getGlobalPolicies(conn, getRootId()));
				
								} catch (Exception ee) {
									writeToLog(ee);
								} finally {
									releaseConnection(conn);				
								}   
							}   
						} catch (Exception e1) {
							Logger.writeToLog("log.txt",e1); // mandatory to see error here	
							writeToLog(e1);					
						}  
						Connection conn=null;
						
						try {				
							conn = getConnection();
							
							Vector<Vector> sellingBrandList = Domain.getSellingBrandList(conn);
							
							if (sellingBrandList!=null && sellingBrandList.size()>0) {
								// Only the first row is used: column 0 cast to Integer as the id,
								// column 2 as the image name.
								setSellingBrandId((Integer)sellingBrandList.get(0).get(0));
								setSellingBrandImageName(sellingBrandList.get(0).get(2) + "");
							}
						} catch (Exception ee) {
							writeToLog(ee);
						} finally {
							releaseConnection(conn);				
						}   			
					}
					
					// Also reached when no products were found.
					setWebsiteStatus(1); // website initialised
					setReloadRequestCount(0); // count reset
					setFailedInitialisations(0); // count reset
					
					long endTime = System.currentTimeMillis();
					
					writeToLog("Website startup took " + ((endTime - startTime) / 1000.0F) + " seconds.");
					
					success=true;
					
				} catch (Exception e) {
					e.printStackTrace();  // prominent as most serious error
					writeToLog(e);  
					// Static counter, shared by every WebSite object; this path leaves the status
					// unchanged.
					failedInitialisations++;  // has failed to initialise
				} finally {
					setInitialising(false);  // get out of initialisation
				}

				if (success) {  // only write if initialised ok
					String baseURL = getWebSiteBaseURL();
					
					if (baseURL.indexOf("http://www.") > -1) { // only log www addresses
						
						writeToMyURLLog(baseURL);
						
						writeToFeedsLog(baseURL);  
						
						writeToInstanceRegisterLog(); // if not registered yet, make an entry in list of active instances
						
						writeToActiveInstanceLog(baseURL); // log this URL against the instance name
					}
				}
				
			}
			
		}
		
			
		private String adjustPaths(String newWebSitePath, String tomcatCachePart, String cachePrefix, String owner) {
		

			
			
			// owner and cachePrefix are reassigned only locally. A non-null cachePrefix skips the
			// default derivation below; tempurl paths search the instN folders, webservi paths are
			// rebuilt from the last path segment.
			if (newWebSitePath.toLowerCase().startsWith("/home/webservice/tempurl")) {
				
				String path = newWebSitePath.substring(0, newWebSitePath.length()-1);
				path = path.substring(path.lastIndexOf("/")+1);
				owner = StringHelper.replace(path, "_test", "");
				
				cachePrefix = "/home/webservice/_logs/work/tomcat_ws/tempurl";
				
				// attempt auto configure path 
				
				for (int i=0; i<50; i++) {
					String pathReplacement = "inst" + i;
					String modifiedWebsitePath = "/home/" + pathReplacement + "/" + owner + "/webapps/ROOT/";
					File testFile = new File(modifiedWebsitePath + "index.jsp");
					if (testFile.exists()) {
						newWebSitePath = modifiedWebsitePath;
						webSitePath = modifiedWebsitePath;
						
						setInstanceName("inst" + i);
						break;
					}
				} // assuming 50 instances never exceeded...
				
				writeToLog("Website path modified to: " + webSitePath);
				
			} else	if (newWebSitePath.toLowerCase().startsWith("/home/webservice/webservi/")) {	
				
				String path = newWebSitePath.substring(0, newWebSitePath.length()-1);
				path = path.substring(path.lastIndexOf("/")+1);
				owner = StringHelper.replace(path, "_test", "");
				
				cachePrefix = "/home/webservice/_logs/work/tomcat_ws/webservi";
				
				// attempt auto configure path 
				
				String pathReplacement = "webservice";
				String modifiedWebsitePath = "/home/" + pathReplacement + "/" + owner + "/webapps/" + path + "/";
				
				writeToLog("Website path modified to: " + modifiedWebsitePath);
				webSitePath = modifiedWebsitePath;
				
				
				
			} else	if (newWebSitePath.toLowerCase().startsWith("/home/instsvc1/tempurl")) {
				
				String path = newWebSitePath.substring(0, newWebSitePath.length()-1);
				path = path.substring(path.lastIndexOf("/")+1);
				owner = StringHelper.replace(path, "_test", "");
				
				cachePrefix = "/home/instsvc1/_logs/work/tomcat_ws/tempurl";
				
				// attempt auto configure path 
				
				for (int i=0; i<50; i++) {
					String pathReplacement = "inst" + i;
					String modifiedWebsitePath = "/home/" + pathReplacement + "/" + owner + "/webapps/ROOT/";
					File testFile = new File(modifiedWebsitePath + "index.jsp");
					if (testFile.exists()) {
						newWebSitePath = modifiedWebsitePath;
						webSitePath = modifiedWebsitePath;
						
						setInstanceName("inst" + i);
						break;
					}
				} // assuming 50 instances never exceeded...
				
				writeToLog("Website path modified to: " + webSitePath);
				
			} else	if (newWebSitePath.toLowerCase().startsWith("/home/instsvc1/webservi/")) {	
				
				String path = newWebSitePath.substring(0, newWebSitePath.length()-1);
				path = path.substring(path.lastIndexOf("/")+1);
				owner = StringHelper.replace(path, "_test", "");
				
				cachePrefix = "/home/instsvc1/_logs/work/tomcat_ws/webservi";
				
				// attempt auto configure path 
				
				String pathReplacement = "instsvc1";
				String modifiedWebsitePath = "/home/" + pathReplacement + "/" + owner + "/webapps/" + path + "/";
				
				writeToLog("Website path modified to: " + modifiedWebsitePath);
				webSitePath = modifiedWebsitePath;
				
				
				
			} 
			
			String cacheFolder="";
			if (cachePrefix==null) {  // use default		
				cacheFolder = webSitePath.substring(webSitePath.indexOf(owner)+owner.length());
								
				cacheFolder = webSitePath.substring(webSitePath.indexOf(owner)+owner.length());
				// The folder is derived in three steps, and every occurrence of owner in the path
				// is rewritten. Example: "/home/inst3/shop/webapps/ROOT/" with owner "shop"
				// becomes "/home/inst3/_logs/shop/webapps/ROOT/", is cut after "_logs/shop", then
				// gets "/work/tomcat3" inserted, giving "/home/inst3/_logs/work/tomcat3/shop".
				cacheFolder = webSitePath.replace(owner, "_logs/" + owner);
				cacheFolder = cacheFolder.substring(0,cacheFolder.indexOf("_logs/" + owner)+("_logs/" + owner).length());
				
				cacheFolder = cacheFolder.replace("/" + owner, "/work/"+ tomcatCachePart + "/"+owner);	
			} else {
				cacheFolder = cachePrefix;
			}
			
			// Example: a path ending in "/ROOT/" yields "_", so the folder becomes
			// ".../tomcat3/shop/_".
			String path1a = newWebSitePath.substring(0, newWebSitePath.length()-1);
			path1a = path1a.substring(path1a.lastIndexOf("/")+1);  // last path segment, ROOT mapped to "_"
			if (path1a.equalsIgnoreCase("ROOT")) path1a="_"; 
			
			cacheFolder = cacheFolder + "/" + path1a; // if more than one context must have different cache folder
			
			return cacheFolder;
		}

		public static void writeToPublicLog(String content) {
			try {
				// Errors are swallowed, so a missing /home/public directory silently turns this
				// log off.
				if(!new File("/home/public/restart.log").exists()) {
					new File("/home/public/restart.log").createNewFile();
				}							
				if(new File("/home/public/restart.log").exists() ) {
					Logger.writeToInfoLog("/home/public/restart.log", new StringBuffer(content));
				}   
			} catch (Exception e) {
			}
		}

		public void setSecurePages() {
			if(new File("/home/public/secure_page_index.txt").exists() ) {
				
				BufferedReader file = null;
				try {
					file = new BufferedReader(new FileReader("/home/public/secure_page_index.txt" ));
					String line;
					while ((line = file.readLine()) != null) {
						// Each line is matched as a substring, so a blank line matches every path.
						// Lines are appended, so a repeated initialisation adds them again.
						securePages.add(line);
					}
					writeToLog("secure pages found and stored from /home/public as " + securePages);
				} catch (Exception ee) {
					writeToLog(ee);
				} finally {
					if (file != null) {
						try {
							file.close();
						} catch (IOException e) {
						}
					}
				}
			
			}				
			
		}
		
		
		public boolean isSecurePage(String filepath) {
			
			boolean debug=false;

			if (debug) { writeToLog("securepagecheck:top:securePages:" + securePages); }
			
			// filepath must not be null; this check runs outside the try. Any https address counts
			// as secure.
			if (filepath.startsWith("https")) {
				return true;
			}
			
			
			try {
				for (Iterator<String> iterator = securePages.iterator(); iterator.hasNext();) {
					String securePage = (String) iterator.next();
					
					if (debug) writeToLog("securepagecheck: " + filepath + ".indexOf(" + securePage +")");
					
					// Matches anywhere in the path, not only at its start.
					if (filepath.indexOf(securePage)>-1) {
						return true;
					}

				}

			} catch (Exception ee) {
				writeToLog(ee);
			}
			if (debug) { writeToLog("securepagecheck:end"); }
			return false;
		}

		public void checkPublicSettings() {
			try {  
				if(new File("/home/public/allowUntrustedCerts.set").exists() ) {
					// Only the marker file's presence is checked; the setting is read during
					// initialisation.
					setAllowUntrustedConnections(true);
					writeToLog("untrusted https connection allowed (remove /home/public/allowUntrustedCerts.set to disallow)");
				}   
			} catch (Exception ee) {
				writeToLog(ee);
			}
			
		}
		
		public static void writeToPublicLog(Exception e) {
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			
			String newLine = "\n";
			
			String file2 = "/home/public/restart.log";
			
			try {
				if(!new File(file2).exists()) {
					new File(file2).createNewFile();
				}			
				
				if(new File(file2).exists()) {
					
					FileOutputStream fo = new FileOutputStream(new File(file2),true);
					
					// Each entry: timestamp, message, class with localized message, one "at" line
					// per stack frame, then a line holding a single space.
					fo.write((sdf.format(PersistenceManager.getTime())+newLine+ e.getMessage()+ newLine).getBytes()); 					
					
					StackTraceElement []stackTraceElements  = e.getStackTrace();

					fo.write((e.getClass() + ": " + e.getLocalizedMessage() + newLine).getBytes()); 

					for (int i = 0; i < stackTraceElements.length; i++) {
						StackTraceElement ste = stackTraceElements[i];
						fo.write(("   at " + ste.getClassName() + "." + ste.getMethodName() + "(" + ste.getFileName() + ":" + ste.getLineNumber() + ")" + newLine).getBytes()); 

					}


					fo.write((" " + newLine).getBytes());

					fo.flush();
					fo.close();

					
				}
			} catch (IOException e1) {}
		}
		
		public void writeToFeedsLog(String content) {
		    
			// Skipped while instanceName is still "unknown", i.e. no instN folder was picked for
			// this site.
			if (instanceName!=null && instanceName.equals("unknown")) {
				return; 
			}
			
			try {
				String publicFilename = "/home/public/nightly_feeds.txt";
				File publicFile = new File(publicFilename );
				if(!publicFile.exists()) {
					publicFile.createNewFile();
				}							
				if(publicFile.exists() ) {
					
					StringBuffer sb = FileHelper.readFileIntoString(publicFile);
					
					// The entry is skipped if its text appears anywhere in the file, also inside a
					// longer entry.
					if (sb!=null && sb.indexOf(content)==-1) { // if does not contain this entry
						
						Logger.writeToFeedsPublicLog(publicFilename, content);
					} 	
					
				}   
			} catch (Exception ee) {
				writeToLog(ee);
			}
		}
			
			public void writeToActiveInstanceLog(String content) {
			    
				if (instanceName!=null && instanceName.equals("unknown")) {
					return; 
				}
					try {
					String publicFilename = "/home/public/instance_"+instanceName+".txt";
					File publicFile = new File(publicFilename );
					if(!publicFile.exists()) {
						publicFile.createNewFile();
					}							
					if(publicFile.exists() ) {
						
						StringBuffer sb = FileHelper.readFileIntoString(publicFile);
						
						if (sb!=null && sb.indexOf(content)==-1) { // if does not contain this entry
							
							Logger.writeToFeedsPublicLog(publicFilename, content);
						} 	
						
					}   
				} catch (Exception ee) {
					writeToLog(ee);
				}
		}	

			public void writeToInstanceRegisterLog() {
			    String content = instanceName;
				if (instanceName!=null && instanceName.equals("unknown")) {
					return; 
				}
					try {
					String publicFilename = "/home/public/instance_index.txt";
					File publicFile = new File(publicFilename );
					if(!publicFile.exists()) {
						publicFile.createNewFile();
					}							
					if(publicFile.exists() ) {
						
						StringBuffer sb = FileHelper.readFileIntoString(publicFile);
						
						if (sb!=null && sb.indexOf(content)==-1) { // if does not contain this entry
							
							Logger.writeToFeedsPublicLog(publicFilename, content);
						} 	
						
					}   
				} catch (Exception ee) {
					writeToLog(ee);
				}
		}	
			
		public void writeToMyURLLog(String content) {

		    String myUrlFilename = getWebSitePath()+"myurl.txt";
			File myUrlFile = new File(myUrlFilename);
			try {
				if (myUrlFile.exists()) {
					
					StringBuffer sb = FileHelper.readFileIntoString(myUrlFile);
					
					// "[no-auto-initialise]" leaves myurl.txt untouched. Otherwise the file is
					// deleted and recreated, so it holds only the latest URL. The thrown
					// exceptions only carry the warning to the log.
					if (sb==null || sb.indexOf("[no-auto-initialise]")!=-1) { // if don't initialise
						throw new Exception("Warning: Auto intialise disabled, muurl.txt not written");
					}
					
					boolean b = myUrlFile.delete();  // keep updating content on initialisation
					if (!b) {
						throw new Exception("Warning: Failed to delete myurl.txt");
					}
					
				}
				myUrlFile.createNewFile();
				Logger.writeToFeedsPublicLog(myUrlFilename, content);
			} catch (Exception ee) {
				writeToLog(ee);
			}
		}	
		

		

}
