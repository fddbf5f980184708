package co.obvanex.model.website;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.helpers.HTMLHelper;
import co.obvanex.model.utils.helpers.LoggingInterface;
import co.obvanex.model.website.error.ErrorPageServlet;
import co.obvanex.persistence.Domain;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.Website;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Hashtable;

/**
 * Holds one website's configuration, caches and log files, and rebuilds its static data on load.
 */
public class WebSite implements Serializable, LoggingInterface {

	String webSitePath = "";
	public String databaseUrl;

	public String databaseUsername;

	private ArticleMenu articleMenu;

	private PersistenceManager persistenceManager;

	private String testMode = null;

	private int menuWidth;

	private long uploadIndicatorIndex = 0;

	private boolean initialising = false;

	
	private void initialiseScripts() {
		
		String websitePath = getWebSitePath();
		
		File baseRootDir = new File(websitePath, "js");
		File baseTemplateDir = new File(websitePath, "template" + File.separator + "js");
		
        File rootDir = new File(baseRootDir, "pageDetail");
        File templateDir = new File(baseTemplateDir, "pageDetail");
		// Each page type gets its own map, so a script in one page folder does not appear in
		// another page's list.
		setJsDetailPage(initialiseScriptForFolder(rootDir, templateDir, new Hashtable<String,String>()));
		
        rootDir = new File(baseRootDir, "allPages");
        templateDir = new File(baseTemplateDir, "allPages");
		setJsAllPages(initialiseScriptForFolder(rootDir, templateDir, new Hashtable<String,String>()));
		
        rootDir = new File(baseRootDir, "pageCheckout");
        templateDir = new File(baseTemplateDir, "pageCheckout");
		setJsCheckoutPage(initialiseScriptForFolder(rootDir, templateDir, new Hashtable<String,String>()));
		
        rootDir = new File(baseRootDir, "pageHome");
        templateDir = new File(baseTemplateDir, "pageHome");
		setJsHomePage(initialiseScriptForFolder(rootDir, templateDir, new Hashtable<String,String>()));
		
        rootDir = new File(baseRootDir, "pageIndex");
        templateDir = new File(baseTemplateDir, "pageIndex");
		setJsIndexPage(initialiseScriptForFolder(rootDir, templateDir, new Hashtable<String,String>()));
		
        rootDir = new File(baseRootDir, "pageBasket");
        templateDir = new File(baseTemplateDir, "pageBasket");
		setJsBasketPage(initialiseScriptForFolder(rootDir, templateDir, new Hashtable<String,String>()));
		
        rootDir = new File(baseRootDir, "postPayment");
        templateDir = new File(baseTemplateDir, "postPayment");
		setJsPostPayment(initialiseScriptForFolder(rootDir, templateDir, new Hashtable<String,String>()));
		
	}
	
	/**
	 * Collects script files, keyed by bare file name, into map and returns the same map. Files in
	 * the root folder come first, and the template tree only adds names the root lacks. Because
	 * keys drop the directory, two files with the same name in different subfolders keep only one
	 * path. A missing folder gives null from listFiles() and is skipped, and an error on one file
	 * is logged without stopping the rest.
	 */
	private Hashtable<String,String> initialiseScriptForFolder(File rootFolder, File templateFolder, Hashtable<String,String> map) {
		
		File[] rootList = rootFolder.listFiles();
		File[] templateList = templateFolder.listFiles();
		
		if (rootList != null && rootList.length > 0) {
			for (int i = 0; i < rootList.length; i++) {
				try {
					
					File file = rootList[i];
					String fileName = file.getName();
					
					if (file.isDirectory()) {
						File childTemplateFolder = new File(templateFolder, fileName);
						initialiseScriptForFolder(file, childTemplateFolder, map);
					} else {
						
						String ext = "";
						// The extension keeps its dot, so "a.min.js" gives ".js", and a name with
						// no dot gets "" and is ignored.
						boolean hasExt = fileName.lastIndexOf(".") > -1;
						if (hasExt) {
							ext = fileName.substring(fileName.lastIndexOf("."));
						}
						
						if (".js".equals(ext) || ".gzip".equals(ext) || ".gz".equals(ext)) {
							
							String filePath = file.getAbsolutePath();
							map.put(fileName, filePath);
							
						}
					}
					
				} catch (Exception e) {
					writeToLog(e);
				}
			}
		}

		// Template scripts only fill in names not already provided by the root folder
		if (templateList != null && templateList.length > 0) {
			for (int i = 0; i < templateList.length; i++) {
				try {
					
					File file = templateList[i];
					String fileName = file.getName();
					
					if (file.isDirectory()) {
						// This recursion may pass a root subfolder that does not exist. Its
						// listing is then null, so only template files are added.
						File childRootFolder = new File(rootFolder, fileName);
						initialiseScriptForFolder(childRootFolder, file, map);
					} else if (!map.containsKey(fileName)) {
						
						String ext = "";
						boolean hasExt = fileName.lastIndexOf(".") > -1;
						if (hasExt) {
							ext = fileName.substring(fileName.lastIndexOf("."));
						}
						
						if (".js".equals(ext) || ".gzip".equals(ext) || ".gz".equals(ext)) {
							
							map.put(fileName, file.getAbsolutePath());
							
						}
					}
					
				} catch (Exception e) {
					writeToLog(e);
				}
			}
			
			return map;
		}
		
		return map;

	}
	
	/**
	 * Index 0 only pads the array so that Calendar.DAY_OF_WEEK (1 to 7) can index it directly,
	 * Sunday to Saturday.
	 */
	private static final String[] logFileNames = new String[] { "log.txt",
			"log_sun.txt", "log_mon.txt", "log_tue.txt", "log_wed.txt",
			"log_thu.txt", "log_fri.txt", "log_sat.txt" };

	private ArrayList<String> cloudHostedFiles = new ArrayList<String>();

	public String getLogName() {

		return getLogName(getWebSitePath());

	}

	public static String getLogName(String websitePath) {

		String logName = "";
		int dayOfWeek = 0;

		GregorianCalendar cal = new GregorianCalendar();
		dayOfWeek = cal.get(GregorianCalendar.DAY_OF_WEEK);
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so index 0 is never chosen here.
		// Tuesday is 3, giving log_tue.txt, and the file deleted below is index 4, log_wed.txt.
		logName = logFileNames[dayOfWeek];

		// Delete tomorrow's log file so it starts fresh; Saturday wraps to Sunday
		if (dayOfWeek == 7)
			dayOfWeek = 0;

		File tomorrows = new File(websitePath, logFileNames[dayOfWeek + 1]);

		if (tomorrows.exists())
			tomorrows.delete();

		return new File(websitePath, logName).getAbsolutePath();

	}

	/**
	 * Synchronized so concurrent callers cannot both see upload.yes and rebuild twice. The marker
	 * is renamed before loading, so a failed load is not retried on every check. webSitePath is
	 * joined by plain concatenation and must end with a separator.
	 */
	public synchronized void performChecks() {

		// An upload.yes marker triggers a rebuild; it is renamed to upload.no first

		if (new File(webSitePath + "upload.yes").exists()) {

			if (new File(webSitePath + "upload.no").exists())
				new File(webSitePath + "upload.no").delete();

			new File(webSitePath + "upload.yes").renameTo(new File(webSitePath
					+ "upload.no"));

			try {
				loadWebsite();

				ErrorPageServlet
						.sendSimpleEmail(
								"Website rebuilt",
								new StringBuffer(
										getWebSitePath()
												+ " - Website static data has been rebuilt following an upload"));
			} catch (Exception ex) {

				writeToLog(ex);
			}
		}
	}

	/**
	 * Loads the website.
	 */
	public void loadWebsite() throws Exception {

		loadWebsite(false);

	}

	/**
	 * Loads the website.
	 */
	public boolean loadWebsite(boolean fromWebService) throws Exception {

		return loadWebsite(fromWebService, false);

	}

	public boolean loadWebsite(boolean fromWebService,
			boolean fromBarcodeCloud) throws Exception {

		boolean initialised = false;

		writeToLog("Initialising");

		writeToLog("   load database configuration");

		loadDatabaseConfiguration();

		if (fromWebService)
			testMode = "100";

		writeToLog("   load database pool");
		loadPooler();

		loadStagingLiveService();

		WebsiteInitialiser.loadMediaService(this);

		Statement stmt = null;
		Connection conn = null;

		try {

			conn = getConnection(true);
			stmt = conn.createStatement();

			boolean websiteTableExists = Website.isTableExists(stmt, "website");

			int websiteId = 0;
			if (websiteTableExists)
				websiteId = Website.getWebsiteId(this, stmt, databaseUrl,
						databaseUsername);

			// A website row for this database makes the database config win. It is first written
			// to website_db.xml, then read back like the file config.
			if (websiteTableExists && websiteId > 0) {

				writeToLog("   load website configuration from database");
				Website.writeSectionToXMLFile(conn, websiteId, "Website",
						new File(webSitePath, "website_db.xml"));
				loadWebsiteConfiguration("website_db.xml");

			} else {
				if (!websiteTableExists) {
					try {
						// A failed schema creation is only logged, and loading continues from
						// website.xml.
						Website.createSchema(conn, 2);
					} catch (Exception ex) {
						writeToLog(ex);
					}
				}

				writeToLog("   load website configuration from file");
				loadWebsiteConfiguration("website.xml");

			}
		} catch (Exception ex) {

			writeToLog(ex);
			// The connection is still released in finally before the exception reaches the caller.
			throw ex;
		} finally {

			if (stmt != null) {

				try {

					stmt.close();

				} catch (Exception exi) {
				}

			}

			releaseConnection(conn, true);

		}

		conn = null;
		stmt = null;

		// Nothing to initialise without vendor articles; otherwise flag the website as initialising
		try {

			conn = getConnection();
			stmt = conn.createStatement();

			String sql = "select count(*) from vendor_article";
			ResultSet rs = stmt.executeQuery(sql);

			// With no vendor articles the method returns false before the initialising flag is set
			// or any index is built.
			if (!rs.next())
				return initialised;

			if (rs.getInt(1) == 0)
				return initialised;

			Domain.setWebsiteInitialising(this, stmt, true);
			conn.commit();

		} catch (Exception ex) {

			writeToLog(ex);

			try {
				conn.rollback();
			} catch (Exception exi) {
			}

			// On failure the transaction is rolled back and false is returned, so the caches are
			// not built.
			return initialised;
		} finally {

			if (stmt != null) {

				try {
					stmt.close();
				} catch (Exception ex) {
				}
			}

			releaseConnection(conn);

		}

		WebsiteInitialiser.rebuildDatabaseCache(this);

		conn = null;
		stmt = null;

		try {

			conn = getConnection();

			float stdVATRate = Domain.getStandardRateVAT(conn);
			setStandardVATRate(stdVATRate);

			writeToLog("   standard VAT Rate set to: " + stdVATRate);

		} catch (Exception ex) {

			// A failure reading the VAT rate aborts the load and is not caught here.
			throw ex;
		} finally {

			releaseConnection(conn);
		}

		persistenceManager = new PersistenceManager(this);

		setUploadTimeStampTime();
		uploadIndicatorIndex = getUploadTimestampTime();

		articleMenu = new ArticleMenu(this, webSitePath, menuWidth);

		boolean quickRestart = true;

		// A full restart is needed after an upload in the last 24 hours or when a
		// discount starts or expires today, unless the database cache is already built
		long oneMinute = (60 * 1000);
		long oneHour = oneMinute * 60;
		long oneDay = oneHour * 24;

		if (uploadIndicatorIndex > System.currentTimeMillis() - oneDay)
			quickRestart = false;

		if (quickRestart && getAnyDiscountStartsOrExpiresToday())
			quickRestart = false;

		// Example: an upload 2 hours ago forces a full restart, but a database cache that needs no
		// rebuild turns it back into a quick one.
		if (!quickRestart && !isDatabaseCacheNeedsRebuilding())
			quickRestart = true;
		
		setLastIniatialiseQuickRestart(quickRestart);
		setLastIniatialiseFromBarcodeCloud(fromBarcodeCloud);

		int retryCount = 0;
		// There are up to 5 attempts, 10 seconds apart, so at most 40 seconds of waiting. The
		// exception from the fifth failure is rethrown.
		while (retryCount < 5) {
			try {
				retryCount++;
				if (quickRestart && !fromWebService) {
					writeToLog("   performing quick restart as "
							+ (isDatabaseCacheNeedsRebuilding() ? "no upload in past 24 hours"
									: "the database cache has already been built since the upload")
							+ " and no discount expiry today");

					clearCacheFolder(quickRestart);

					if (isUseIntelligentCaching())
						WebsiteInitialiser.buildMasterArticleIndex(this,
								fromWebService, fromBarcodeCloud, quickRestart);

				} else {
					writeToLog("   clearing cache folder");
					clearCacheFolder(quickRestart);

					if (fromBarcodeCloud)
						writeToLog("   DETECTED BARCODE CONNECT IMPLEMENTATION");

					writeToLog("   building master article index: isUseIntelligentCaching(): "
							+ isUseIntelligentCaching());

					if (!isUseIntelligentCaching()) {
						buildMasterArticleIndexOld();
					} else {

						WebsiteInitialiser.buildMasterArticleIndex(this,
								fromWebService, fromBarcodeCloud);

					}

					WebsiteInitialiser.buildMasterImageIndex(this);
				}

				break; // stop loop

			} catch (Exception ex) {

				if (retryCount >= 5)
					throw ex;

				ExceptionManager
						.writeToErrorLog("Controlled exception building master_article_index (retry in 10 seconds): "
								+ ex.getMessage());

				Thread.sleep(1000 * 10);

			}
		}

		// Call media service to upload files
		if (isUseMediaService() && !fromBarcodeCloud && !fromWebService) {

			boolean forceOverwite = false;

			File mediaServiceFilesFile = new File(getWebSitePath()
					+ "mediaservice.files");

			// The fallback file name asks the media service to overwrite files it already holds.
			if (!mediaServiceFilesFile.exists()) {
				mediaServiceFilesFile = new File(getWebSitePath()
						+ "mediaservice!.files");
				forceOverwite = true;
			}

			if (mediaServiceFilesFile.exists()) {
				BufferedReader br = null;

				try {

					br = new BufferedReader(new FileReader(
							mediaServiceFilesFile));
					String line;

					while ((line = br.readLine()) != null) {

						if (line != null && !line.trim().equals(""))
							cloudHostedFiles.add(line);

					}

					if (cloudHostedFiles != null && cloudHostedFiles.size() > 0)
						writeToLog("   Using media service hosted files: "
								+ cloudHostedFiles);

					// The files are only pushed to the media service on a full restart while the
					// database cache still needs rebuilding. Each URL failure is logged and the
					// next file is still tried.
					if (!quickRestart && isDatabaseCacheNeedsRebuilding()) {

						for (String filePath : cloudHostedFiles) {

							String requestURL = "http://mediaservice.example:8080/IRMediaService/ima/uploadFileUrl?c="
									+ getMediaServiceCompanyName()
									+ "&url="
									+ filePath;

							if (forceOverwite)
								requestURL += "&overwrite=true";

							try {

								writeToLog("      Calling " + requestURL);
								HTMLHelper
										.fetchHttpURLAsIeSB(requestURL, 10000,
												true);

							} catch (Exception ex) {

								writeToLog(ex);
							}

						}
					}
				} finally {
					if (br != null) {
						try {
							br.close();
						} catch (Exception exi) {
						}
					}
				}
			}
		}

		// Skip the menu for web service implementations (except tempurl)
		if (!fromBarcodeCloud
				&& (getWebSitePath().indexOf("home/webservice") == -1 || getWebSitePath()
						.indexOf("home/webservice/tempurl") > -1)) {

			writeToLog("   building menu");

			if (articleMenu != null)
				articleMenu.buildMenu();

			writeToLog("   building menu complete");
		}

		// Clear aged records

		if (!fromBarcodeCloud && isAllowAutoClearAgedEmptyBaskets()) {

			WebsiteInitialiser.clearAgedRecords(this);

		}

		// Build text override cache
		writeToLog("   building Override Text Cache");
		buildTextOverride();

		writeToLog("   building Indicator Image Cache");
		buildIndicatorImageTagCache();
		
		buildDefaultSwatchOptions();

		// Build email templates
		try {
			setEmailTemplates(1);
			setEmailTemplates(2);
		} catch (Exception ex) {

			writeToLog(ex);
		}

		WebsiteInitialiser.buildRecurseTables(this);

		if (!quickRestart) {
			writeToLog("   building full text search");
			WebsiteInitialiser.buildFullTextSeachIndex(this);
			writeToLog("   building session information");
			WebsiteInitialiser.buildSessionInfo(this);

			writeToLog("   initialising top selling items");
			if (getWebSitePath().indexOf("home/webservice") == -1)
				initialiseTopSellingItems();
		}

		getPersistenceManager().getCountryCode()
				.bulidCountryListFromDatabase(conn);

		writeToLog("Website initialised");

		stmt = null;
		try {

			conn = getConnection();
			stmt = conn.createStatement();

			// Removing any initialising flag
			writeToLog("Remove initialise flag");

			// A failure clearing the flag is only logged, and the method still returns true.
			Domain.setWebsiteInitialising(this, stmt, false);
			conn.commit();

		} catch (Exception ex) {

			writeToLog(ex);

			try {
				conn.rollback();
			} catch (Exception exi) {
			}

		} finally {

			if (stmt != null) {

				try {
					stmt.close();
				} catch (Exception exi) {
				}
			}

			releaseConnection(conn);

		}

		// If we are not doing a quick restart and we are doing intelligent
		// caching, then rebuild the ArticleMenu prices
		// in a separate thread
		if (!quickRestart && isUseIntelligentCaching()
				&& getWebSitePath().indexOf("blackbox/webapps") == -1) {
			
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {

					int myParentHashcode = getArticleMenu().hashCode();
					long myTime = System.currentTimeMillis();

					// The 2 second pause happens before any work starts. A restart inside that
					// window is still caught by the checks in the loop.
					try {Thread.sleep(2000); } catch (InterruptedException e) { }
					
					writeToLog("Caching price information started");

					try {

						getArticleMenu().clearPriceListCache();
						Connection conn = null;
						Statement stmt = null;

						String sql = "select va.vendor_article_id from article a "
								+ "  inner join vendor_article va on va.article_id = a.article_id "
								+ " inner join master_article_index mai on mai.vendor_article_id = va.vendor_article_id and mai.root_vendor_article_id = "
								+ getRootId()
								+ " "
								+ "where a.article_type_domain_id in (1010,1015,1016) "
								+ "and (mai.cache_price is null or mai.cache_price = 0) ";

						writeToLog("sql300543: prices to cache sql: " + sql);

						ArrayList<Integer> al = new ArrayList<Integer>();
						
						try {

							conn = getConnection();
							stmt = conn.createStatement();

							ResultSet rs = stmt.executeQuery(sql);

							while (rs.next()) {

								int vendorArticleId = rs.getInt(1);

								al.add(vendorArticleId);

							}
						} catch (Exception ex) {

							writeToLog(ex);
						} finally {

							try {

								if (stmt != null) {

									stmt.close();

								}
							} catch (Exception exi) {
							}

							releaseConnection(conn);

						}

						long checkFileLastMod = 0;
						try {
							File checkFile = new File(getWebSitePath() + "version_model.txt");
							checkFileLastMod = checkFile.lastModified();
						} catch (Exception ex) {
							writeToLog("Could not get version_model_txt last modified date, reason: " + ex.getMessage());
						}
						
						// Inside this Runnable an unqualified hashCode() is the Runnable's own, so
						// each log line names this caching thread. The "myparent" value is the
						// menu's hash from when the thread started.
						writeToLog("Thread" + hashCode()
								+ " myparent " + myParentHashcode + " vs "
								+ getArticleMenu().hashCode() + " mytime "
										+ myTime + " vs " + checkFileLastMod
								+ ": found " + al.size()
								+ " prices to cache:");

						UserSession session = new UserSession();
						session.initialise(WebSite.this);

						ShoppingBasket tempShoppingBasket = new ShoppingBasket(
								session);
						
						boolean aborted = false;
						int count = 0;
						int count1 = 0;
						
						int allcount = 0;
						conn = null;
						stmt = null;
						
						try {

							conn = getConnection();
							stmt = conn.createStatement();
							
							for (int i = 0; i < al.size(); i++) {

								int vendorArticleId = al.get(i);

								checkFileLastMod = 0;
								try {
									// lastModified() returns 0 when version_model.txt is missing,
									// so a missing file never triggers the restart abort below.
									File checkFile = new File(getWebSitePath() + "version_model.txt");
									checkFileLastMod = checkFile.lastModified();
								} catch (Exception ex) {
									writeToLog("Could not get version_model_txt last modified date, reason: " + ex.getMessage());
								}
								
								if (isInitialising() || checkFileLastMod > myTime) { // Detect any restart of initialiser
									
									writeToLog("Thread" + hashCode()
										+ " myparent " + myParentHashcode + " vs "
										+ getArticleMenu().hashCode()
										+ " mytime "
											+ myTime + " vs " + checkFileLastMod + ":"
										+ "Restart detected! price caching aborted at "
										+ allcount + " prices cached");

									aborted = true;
									break;
									
								}
								
								// A null result is treated as a restart and ends the loop, as is a
								// set initialising flag or a newer version_model.txt.
								Pair pair = getArticleMenu()
										.addDiscountPriceAndDescToCache(conn,
												vendorArticleId,
												tempShoppingBasket);

								if (pair == null) {

									writeToLog("Thread" + hashCode()
											+ " myparent " + myParentHashcode
											+ " vs "
											+ getArticleMenu().hashCode()
											+ ":"
											+ "Restart detected! price caching aborted at "
											+ allcount + " prices cached");

									aborted = true;
									break;
									
								}

								count++;
								allcount++;
								if (count >= 500
										|| (initialising && count >= 100))	 { // Log progress more often while initialising
									count = 0;
									writeToLog("Thread" + hashCode()
											+ " myparent " + myParentHashcode
											+ " vs "
											+ getArticleMenu().hashCode()
											+ " mytime "
											+ myTime + " vs " + checkFileLastMod + ":"
											+ "  " + allcount + " prices cached "
											+ al.size());
									
								}
								
								count1++;
								// The database flag is polled every 50 articles rather than every
								// one, which limits the extra queries on long lists.
								if (count1 >= 50) {
									
									count1 = 0;
									
									// Detect initialising (from other servlet/thread)
									boolean isDbInitialising = Domain
											.isWebsiteInitialising(stmt);

									if (isDbInitialising) {
										writeToLog("Thread" + hashCode()
												+ " myparent "
												+ myParentHashcode
												+ " vs "
												+ getArticleMenu().hashCode()
												+ ":"
												+ "Restart detected! price caching aborted at "
												+ allcount + " prices cached");
										aborted = true;
										break;
									}
								}
								
								// One basket is reused for every article, so its rows must be
								// cleared before the next price is computed.
								tempShoppingBasket.removeAllConsoleTableRows();
								
							}

							al = null;
							session = null;
							tempShoppingBasket = null;	
							
						} catch (Exception ex) {
							writeToLog(ex);
						} finally {
							try {
								if (stmt != null) {
									stmt.close();
								}
							} catch (Exception exi) {
							}
							releaseConnection(conn);
						}
						
						if (!aborted)

							writeToLog("Thread" + hashCode() + ":"
									+ "Caching price information completed");
						
					} catch (Exception ex) {

						writeToLog(ex);
						writeToLog("Thread" + hashCode() + ":"
								+ "Caching price information aborted due to previous exception");
						
					}
				}

			});
			t.start();
		}

		initialised = true;
		return initialised;
	}

}
