/*
 * Prepares a website's MySQL database at start-up. It decides whether the cached index tables must
 * be rebuilt, runs upgrade scripts, probes the schema to set static compatibility flags on
 * PersistenceManager, and recreates or refreshes index tables for the site's root id. It also
 * reads the media service key file, purges aged empty baskets and stale session rows, and rebuilds
 * the full text search table. Each routine borrows a connection from the WebSite, commits or rolls
 * back explicitly, and hands it back in a finally block. The cache-rebuild flag set in
 * rebuildDatabaseCache is read later by buildMasterArticleIndex and buildFullTextSeachIndex, so
 * that method must run before them.
 */
package co.obvanex.model.website;

import co.obvanex.model.TransactionManager;
import co.obvanex.model.utils.helpers.FileHelper;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.model.website.WebSite.RetryAdapter;
import co.obvanex.model.website.utils.DataPipe;
import co.obvanex.persistence.PersistenceManager;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

/**
 * Holds no state of its own; every method is static and works only through the WebSite it is given
 * and the static flags on PersistenceManager.
 */
public class WebsiteInitialiser {

	/**
	 * Sets the website's cache-rebuild flag from the upload and index timestamps, runs the upgrade
	 * scripts, then sets one compatibility flag per schema probe. Errors in the first two phases
	 * are only logged, but a failing probe is rethrown and skips every later probe.
	 */
	static void rebuildDatabaseCache(WebSite website) throws Exception {
		Connection conn = null;
		Statement stmt = null;
		try {
			website.writeToLog("   check if database cache needs rebuilding");
			// The flag starts false, so an exception before it is set to true leaves the cache
			// marked as not needing a rebuild.
			website.setDatabaseCacheNeedsRebuilding(false);
			conn = website.getConnection();
			stmt = conn.createStatement();
			Timestamp lastUpload = null;
			// max() without group by returns exactly one row, holding null when no upload row
			// exists.
			String sql = "select max(updated_on) from last_upload where created_by = 'upload'";
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next()) {
				lastUpload = rs.getTimestamp(1);
				if (lastUpload == null)
					lastUpload = new Timestamp(new GregorianCalendar(1970, 1, 1).getTimeInMillis());
			}
			rs.close();
			if (lastUpload != null) {
				int numberCacheRowsBuiltBeforeLastUpload = 0;
				int numberCacheRowsBuiltAfterLastUpload = 0;
				PreparedStatement pstmt = null;
				try {
					// The root id is concatenated into the SQL, while the timestamp is bound as a
					// parameter.
					String sql1 = "select count(*) from master_article_index mai where mai.created_on < ? and mai.root_vendor_article_id = " + website.getRootId();
					pstmt = conn.prepareStatement(sql1);
					pstmt.setTimestamp(1, lastUpload);
					rs = pstmt.executeQuery();
					if (rs.next())
						numberCacheRowsBuiltBeforeLastUpload = rs.getInt(1);
					pstmt.close();
					// Counts rows built at or after the last upload; the two counts split the
					// root's rows by the same boundary, so together they cover all of them.
					String sql2 = "select count(*) from master_article_index mai where mai.created_on >= ? and mai.root_vendor_article_id = " + website.getRootId();
					pstmt = conn.prepareStatement(sql2);
					pstmt.setTimestamp(1, lastUpload);
					rs = pstmt.executeQuery();
					if (rs.next())
						numberCacheRowsBuiltAfterLastUpload = rs.getInt(1);
					// Rebuild when the root has no index rows at all, or when any row predates the
					// last upload. Example: before 0 and after 0 gives a rebuild; before 3 and
					// after 10 gives a rebuild; before 0 and after 5 only logs.
					if (numberCacheRowsBuiltBeforeLastUpload + numberCacheRowsBuiltAfterLastUpload == 0 || numberCacheRowsBuiltBeforeLastUpload > 0) {
						website.setDatabaseCacheNeedsRebuilding(true);
					} else {
						SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm"); 
						website.writeToLog("      no need for cache rebuild as mai rows updated after last upload: " + sdf.format(new Date(lastUpload.getTime())));
					}
				} catch (Exception ee) {
					// A failure while counting is logged here, so the outer commit still runs and
					// the flag keeps whatever value it had reached.
					website.writeToLog(ee);
				
				} finally {
					if (pstmt != null)
						try {pstmt.close();} catch (Exception e) {};
				}
			}
			// Commits the read-only work so the connection is handed back without an open
			// transaction.
			conn.commit();
		} catch (Exception ee) {
			website.writeToLog(ee);
			// conn may still be null if getConnection failed; the empty catch absorbs the
			// resulting exception.
			try { conn.rollback(); } catch (Exception e) {}
		} finally {
			if (stmt != null)
				try {stmt.close();} catch (Exception e) {}
			if (conn != null)
				website.releaseConnection(conn);
		}
		
		// The upgrade scripts run before the probes below, so columns or tables they add are
		// already seen by those probes.
		website.writeToLog("   run database upgrade scripts");
		try {
			conn = website.getConnection();
			// Scripts are read from the _upgradeScripts folder under the site path; any failure is
			// logged and start-up continues.
			DataPipe.executeAlterScripts(conn, website.getWebSitePath()+"_upgradeScripts/", false, false);
		} catch (Exception ee) {
			website.writeToLog(ee);
		} finally {
			if (conn != null)
				website.releaseConnection(conn);
		}
		

		// once off set db interaction
		website.writeToLog("   calculating compatability modes");
		// 2.40.07 compatibility mode
		PersistenceManager.website2_40_07CompatibilityMode = true;
		// Each probe follows the same pattern: set the flag true, then clear it only if the column
		// or table is found. A probe that throws leaves its flag true and aborts the method.
		try {
			conn = website.getConnection();
			stmt = conn.createStatement();
			// A single returned row means the column exists.
			String sql = "show columns from order_tracking like 'till_id'";
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next())
				PersistenceManager.website2_40_07CompatibilityMode = false;
		} catch (Exception ee) {
			throw ee;
		} finally {
			if (stmt != null)
				try {stmt.close();} catch (Exception ee) {}
			website.releaseConnection(conn);
		}
		if (PersistenceManager.website2_40_07CompatibilityMode)
			website.writeToLog("2.40.07 Compatibility Mode set ON");

		// 2.40.12 compatibility mode
		PersistenceManager.website2_40_12CompatibilityMode = true;
		try {
			conn = website.getConnection();
			stmt = conn.createStatement();
			String sql = "show columns from vendor_article like 'rrp'";
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next())
				PersistenceManager.website2_40_12CompatibilityMode = false;
		} catch (Exception ee) {
			throw ee;
		} finally {
			if (stmt != null)
				try {stmt.close();} catch (Exception ee) {}
			website.releaseConnection(conn);
		}
		if (PersistenceManager.website2_40_12CompatibilityMode)
			website.writeToLog("2.40.12 Compatibility Mode set ON");

		// 2.40.16 compatibility mode
		PersistenceManager.website2_40_16CompatibilityMode = true;
		try {
			conn = website.getConnection();
			stmt = conn.createStatement();
			String sql = "show columns from address like 'contact_usage_domain_id'";
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next())
				PersistenceManager.website2_40_16CompatibilityMode = false;
		} catch (Exception ee) {
			throw ee;
		} finally {
			if (stmt != null)
				try {stmt.close();} catch (Exception ee) {}
			website.releaseConnection(conn);
		}
		if (PersistenceManager.website2_40_16CompatibilityMode)
			website.writeToLog("2.40.16 Compatibility Mode set ON");
		
		// 3.01.01 compatibility mode
		PersistenceManager.website3_01_01CompatibilityMode = true;
		try {
			conn = website.getConnection();
			stmt = conn.createStatement();
			// This probe tests for a whole table rather than a column, so it uses show tables.
			String sql = "show tables like 'option_data'";
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next())
				PersistenceManager.website3_01_01CompatibilityMode = false;
		} catch (Exception ee) {
			throw ee;
		} finally {
			if (stmt != null)
				try {stmt.close();} catch (Exception ee) {}
			website.releaseConnection(conn);
		}
		if (PersistenceManager.website3_01_01CompatibilityMode)
			website.writeToLog("3.01.01 Compatibility Mode set ON");
		
		// 3.01.03 compatibility mode
		PersistenceManager.website3_01_03CompatibilityMode = true;
		try {
			conn = website.getConnection();
			stmt = conn.createStatement();
			// The flag set here is read later by buildFullTextSeachIndex to pick an index query
			// without override_short_description.
			String sql = "show columns from vendor_article_clsfn like 'override_short_description'";
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next())
				PersistenceManager.website3_01_03CompatibilityMode = false;
		} catch (Exception ee) {
			throw ee;
		} finally {
			if (stmt != null)
				try {stmt.close();} catch (Exception ee) {}
			website.releaseConnection(conn);
		}
		if (PersistenceManager.website3_01_03CompatibilityMode)
			website.writeToLog("3.01.03 Compatibility Mode set ON");
		
		// 3.01.05 compatibility mode
		PersistenceManager.website3_01_05CompatibilityMode = true;
		try {
			conn = website.getConnection();
			stmt = conn.createStatement();
			String sql = "show columns from transaction_hdr like 'selling_brand_domain_id'";
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next())
				PersistenceManager.website3_01_05CompatibilityMode = false;
		} catch (Exception ee) {
			throw ee;
		} finally {
			if (stmt != null)
				try {stmt.close();} catch (Exception ee) {}
			website.releaseConnection(conn);
		}
		if (PersistenceManager.website3_01_05CompatibilityMode)
			website.writeToLog("3.01.05 Compatibility Mode set ON");

		// 3.02.01 compatibility mode
		PersistenceManager.website3_02_01CompatibilityMode = true;
		stmt = null;
		try {
			conn = website.getConnection();
			stmt = conn.createStatement();
			String sql = "show columns from customer like 'vat_code_domain_id'";
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next())
				PersistenceManager.website3_02_01CompatibilityMode = false;
		} catch (Exception ee) {
			throw ee;
		} finally {
			if (stmt != null)
				try {stmt.close();} catch (Exception ee) {}
			website.releaseConnection(conn);
		}
		if (PersistenceManager.website3_02_01CompatibilityMode)
			website.writeToLog("3.02.01 Compatibility Mode set ON (no customer.vat_code_domain_id)");
	}
	
	/**
	 * Reads mediaservice.key from the site folder and turns on the media service when it holds a
	 * company name. It can also set a list of sizes. A missing or blank file changes nothing.
	 */
	public static void loadMediaService (WebSite website) {
		try {
			File mediaServiceKeyFile = new File (website.getWebSitePath()+"mediaservice.key");
			if (mediaServiceKeyFile.exists()) {
				StringBuffer sb = null;
				sb = FileHelper.readFileIntoString (mediaServiceKeyFile);
				// A null buffer or whitespace-only content is treated like a missing file.
				if (! (sb == null || sb.toString().trim().equals("") )) {
					String mediaKey = sb.toString();
					if (mediaKey != null) {
						// Line breaks are stripped in any of the three styles before the
						// non-character filter, trimming and upper-casing.
						mediaKey = mediaKey.replace("\r\n", "");
						mediaKey = mediaKey.replace("\n","");
						mediaKey = mediaKey.replace("\r","");
						mediaKey = StringHelper.removeNonChars(mediaKey, false, true).trim().toUpperCase();
						String companyName = "";
						// is there a , in the mediakey, if yes we use sizes
						if (mediaKey.indexOf(",") > -1) {
							// String.split drops trailing empty strings, so ACME, yields one
							// element and an empty sizes array.
							String elements[] = mediaKey.split(",");
							// One slot fewer than the elements, because the first element is the
							// name.
							int sizes[] = new int[elements.length-1];
							int counter = 0;
							for (String element : elements) {
								counter ++;
								if (counter == 1) {
									companyName = element;
								} else {
									// counter is 1 for the name, so size elements map to indexes
									// counter-2, starting at 0. Only IOException is caught, so a
									// size that is not a whole number ends the method with a
									// NumberFormatException to the caller.
									sizes[counter-2] = Integer.parseInt(element+"");
								}
							}
							// Sizes are stored even when the name turns out blank. For example,
							// ,100 sets sizes [100] but leaves the media service off.
							website.setMediaServiceSizes(sizes);
							website.writeToLog("   Using media service sizes: "+Arrays.toString(sizes)+" for key: "+mediaKey);
						} else {
							companyName = mediaKey;
						}
						// Only a non-blank name switches the service on; with no comma the whole
						// cleaned key is the name.
						if (! (companyName == null || companyName.trim().equals("") )) {
							website.setUseMediaService(true);
							website.setMediaServiceCompanyName(companyName);
							website.writeToLog("   Using media service: "+companyName);
						}
					}
				}
			}
			
		} catch (IOException e) {
			website.writeToLog(e);
		}
		return;
	}
	
	/**
	 * Convenience overload that always performs a full run, never a quick restart.
	 */
	public static long buildMasterArticleIndex(WebSite website, boolean fromWebService, boolean fromBarcodeCloud) throws Exception {
			return buildMasterArticleIndex(website, fromWebService, fromBarcodeCloud, false);
	}
	
	/**
	 * Brings the master_article_index family of tables up to date for this root and always returns
	 * 0. It first probes the schema and recreates the tables if they are outdated. It then deletes
	 * stale rows, lets the WebSite refill and update them in stages with a commit after each, and
	 * last installs the au_last_upload trigger.
	 */
	public static long buildMasterArticleIndex(WebSite website, boolean fromWebService, boolean fromBarcodeCloud, boolean quickRestart) throws Exception {
		// Barcode-cloud calls do nothing.
		if (fromBarcodeCloud)
			return 0;
		
		// Set to true to log numbered progress markers between the stages.
		boolean debug = false;
		Connection internetConn= null;
		Statement stmt = null;
		PreparedStatement pstmt = null;
		PreparedStatement pstmt1 = null;
		PreparedStatement pstmt2 = null;
		PreparedStatement pstmt3 = null;
		try {
			
			if (debug)
				website.writeToLog("buildMasterArticleIndex 10");
			internetConn = website.getConnection();
			stmt = internetConn.createStatement();
			
			// Selects the vendor articles whose index row is missing or older than the article,
			// its classification or a linked discount scheme, plus any row carrying a cached
			// discount description. Their rows are deleted below and rebuilt by the later stages.
			String pstmt3sql = "select va.vendor_article_id from vendor_article va "+
			"  left outer join vendor_article_clsfn vac on vac.vendor_article_id2 = va.vendor_article_id "+
			"  left outer join vendor_article_clsfn_discount vacd on vacd.vendor_article_clsfn_id = vac.vendor_article_clsfn_id "+
			"  left outer join discount_scheme ds on ds.discount_scheme_id = vacd.discount_scheme_id "+
			"  left outer join master_article_index mai on mai.vendor_article_id = va.vendor_article_id and mai.root_vendor_article_id = "+website.getRootId()+" "+
			" where mai.updated_on is null "+
			"     or va.updated_on > mai.updated_on "+
			"     or ds.updated_on > mai.updated_on "+
			"     or mai.cache_discount_desc is not null "+
			"     or vac.updated_on > mai.updated_on "+
			"     or vac.updated_on > mai.updated_on ";     
			
			// Prepared before the schema check, so the finally block closes it even on an early
			// return.
			pstmt3 = internetConn.prepareStatement(pstmt3sql);
			
			if (debug)
				website.writeToLog("buildMasterArticleIndex 20");
			// check if we are using the latest table schema for this table
			String sql = null;
			boolean usingLatestTableSchema = false;
			
			try {
				sql = null;
				// The column probed depends on the caching mode: without intelligent caching only
				// the root id column is needed; with it, a late cache column plus one column in
				// each of three more tables.
				if (! website.isUseIntelligentCaching()) {
					sql = "show columns from master_article_index like 'root_vendor_article_id'";
				} else {
					sql = "show columns from master_article_index like 'cache_picture_bs_created_on'";
				}
				ResultSet rs = stmt.executeQuery(sql);
				usingLatestTableSchema = rs.next();
				rs.close();  
				// Each further probe runs only while every earlier one has succeeded and
				// intelligent caching is on, so usingLatestTableSchema ends true only if all
				// probes found their column.
				if (usingLatestTableSchema && website.isUseIntelligentCaching()) {
					sql = "show columns from master_clsfn_index like 'root_vendor_article_id'";
					rs = stmt.executeQuery(sql);
					usingLatestTableSchema = rs.next();
					rs.close();
				}
				if (usingLatestTableSchema && website.isUseIntelligentCaching()) {
					sql = "show columns from master_list_class_index like 'visible_member_count'";
					rs = stmt.executeQuery(sql);
					usingLatestTableSchema = rs.next();
					rs.close();
				}
				if (usingLatestTableSchema && website.isUseIntelligentCaching()) {
					sql = "show columns from master_clsfn_and_options_index like 'root_vendor_article_id'";
					rs = stmt.executeQuery(sql);
					usingLatestTableSchema = rs.next();
					rs.close();
				}
				if (debug)
					website.writeToLog("  buildMasterArticleIndex isUseIntelligentCaching(): "+website.isUseIntelligentCaching());
				if (debug)
					website.writeToLog("  buildMasterArticleIndex sql: "+sql);
			} catch (Exception ee) {
				// A failed probe counts as an outdated schema, which forces the drop and recreate
				// path.
				usingLatestTableSchema = false;
				website.writeToLog("Could not check latest schema for table master_clsfn_and_options_index. Reason: "+ee.getMessage());
			}
			if (debug)
				website.writeToLog("  buildMasterArticleIndex usingLatestTableSchema: "+usingLatestTableSchema);
			
			if (debug)
				website.writeToLog("buildMasterArticleIndex 30");
			// With an up-to-date schema, a quick restart or a cache that rebuildDatabaseCache
			// found current skips all the work below.
			if (usingLatestTableSchema) {
				if (quickRestart) { 
					return 0;
				}
				if (! website.isDatabaseCacheNeedsRebuilding()) {
					return 0;
				}
			} else {
				// All four tables and the trigger are dropped whatever the caching mode. A failing
				// drop, such as for a table that does not exist, is ignored.
				try {
					new RetryAdapter(website, stmt, "DROP TABLE `master_article_index`",
							"Controlled exception dropping master_article_index (retry in 10 seconds)", 3);
				} catch (Exception e1) {
				}
				try {
					new RetryAdapter(website, stmt, "DROP TABLE `master_clsfn_index`",
							"Controlled exception dropping master_clsfn_index (retry in 10 seconds)", 3);
				} catch (Exception e1) {
				}
				try {
					new RetryAdapter(website, stmt, "DROP TABLE `master_list_class_index`",
							"Controlled exception dropping master_list_class_index (retry in 10 seconds)", 1);
				} catch (Exception e2) {
				}
				try {
					new RetryAdapter(website, stmt, "DROP TABLE `master_clsfn_and_options_index`",
							"Controlled exception dropping master_clsfn_and_options_index (retry in 10 seconds)", 1);
				} catch (Exception e2) {
				}
				try {
					new RetryAdapter(website, stmt, "DROP TRIGGER `au_last_upload`",
							"Controlled exception dropping au_last_upload (retry in 10 seconds)", 1);
				} catch (Exception e3) {
				}
				sql = null;
				if (! website.isUseIntelligentCaching()) {
					// Without intelligent caching only the slim master_article_index is recreated;
					// the other three tables stay dropped.
					sql = "CREATE TABLE `master_article_index` ("+
					" `vendor_article_id` int(11) NOT NULL  default '0',"+
					" `root_vendor_article_id` int(11) NOT NULL  default '2',"+
					" `master_vendor_article_id` int(11) NOT NULL  default '0',"+
					" `visible_master_vendor_article_id` int(11) NOT NULL  default '0',"+
					" `updated_on` timestamp NOT NULL,"+
					" `created_on` timestamp NOT NULL,"+
					" `created_by` varchar(20) NOT NULL default 'system',"+
					" PRIMARY KEY  (`vendor_article_id`,`root_vendor_article_id`),"+
					" KEY `ndx_mai_master_va_id_root_id` (`master_vendor_article_id`,`root_vendor_article_id`)"+
					" ) ENGINE=InnoDB";
					new RetryAdapter(website, stmt, sql,
							"Controlled exception building master_article_index (retry in 10 seconds)", 3);
				} else {
					// The intelligent-caching variant adds the nullable cache_ columns that the
					// later stages fill in, along with an index on the visible master id.
					sql = "CREATE TABLE `master_article_index` ("+
					" `vendor_article_id` int(11) NOT NULL  default '0',"+
					" `root_vendor_article_id` int(11) NOT NULL  default '2',"+
					" `master_vendor_article_id` int(11) NOT NULL  default '0',"+
					" `visible_master_vendor_article_id` int(11) NULL default NULL,"+
					" `cache_price` float NULL default NULL,"+
					" `cache_price_from` float NULL default NULL,"+
					" `cache_price_to` float NULL default NULL,"+
					" `cache_discount_desc` varchar(100) NULL default NULL,"+
					" `cache_is_leaf` boolean NULL default NULL," +
					" `cache_option_id1` int(11) NULL default NULL," +
					" `cache_option_id2` int(11) NULL default NULL," +
					" `cache_option_id3` int(11) NULL default NULL," +
					" `cache_option_id4` int(11) NULL default NULL," +
					" `cache_option_desc1` varchar(100) NULL default NULL," +
					" `cache_option_desc2` varchar(100) NULL default NULL," +
					" `cache_option_desc3` varchar(100) NULL default NULL," +
					" `cache_option_desc4` varchar(100) NULL default NULL," +
					" `cache_website_display_mode_domain_id` int(11)  NULL default NULL," +
					" `cache_override_quantity` float NULL default NULL," +
					" `cache_ratings_count` int(11) NULL default NULL," +
					" `cache_ratings_average` float NULL default NULL," +
					" `cache_is_visible_as_listing` boolean NULL default '0'," +
					" `cache_is_featured` boolean NULL default '0'," +
					" `cache_article_type_domain_id` int(11) NULL default NULL," + 
					" `cache_quantity` int(11) NULL default NULL," + 
					" `cache_visible_quantity` int(11) NULL default NULL," + 
					" `cache_reserved_quantity` int(11) NULL default NULL," + 
					" `cache_picture_blob_storage_id` int(11) NULL default NULL," +
					" `cache_picture_bs_created_on` timestamp NULL default NULL," +
					" `updated_on` timestamp NOT NULL,"+
					" `created_on` timestamp NOT NULL,"+
					" `created_by` varchar(20) NOT NULL default 'system',"+
					" PRIMARY KEY  (`vendor_article_id`,`root_vendor_article_id`),"+
					" KEY `ndx_mai_master_va_id_root_id` (`master_vendor_article_id`,`root_vendor_article_id`), "+
					" KEY `ndx_mai_v_master_va_id_root_id` (`visible_master_vendor_article_id`,`root_vendor_article_id`)"+
					" ) ENGINE=InnoDB";
					if (debug)
						website.writeToLog("  buildMasterArticleIndex sql: "+sql);
					new RetryAdapter(website, stmt, sql,
							"Controlled exception building master_article_index (retry in 10 seconds)", 3);
					
					sql = "CREATE TABLE `master_clsfn_index` ("+
					" `vendor_article_id` int(11) NOT NULL  default '0',"+
					" `root_vendor_article_id` int(11) NOT NULL  default '2',"+
					" `parent_vendor_article_id` int(11) NOT NULL  default '0',"+
					" `menu_level` int(11) NOT NULL  default '0',"+
					" `cache_short_description` varchar(255) NULL default NULL,"+
					" `updated_on` timestamp NOT NULL,"+
					" `created_on` timestamp NOT NULL,"+
					" `created_by` varchar(20) NOT NULL default 'system',"+
					" PRIMARY KEY  (`vendor_article_id`,`root_vendor_article_id`),"+
					" KEY `ndx_mci_parent_vendor_article_id` (`parent_vendor_article_id`,`root_vendor_article_id`)"+
					" ) ENGINE=InnoDB";
					if (debug)
						website.writeToLog("  buildMasterArticleIndex sql: "+sql);
					new RetryAdapter(website, stmt, sql,
							"Controlled exception building master_clsfn_index (retry in 10 seconds)", 3);
					
					sql = "CREATE TABLE `master_clsfn_and_options_index` ("+
					" `vendor_article_id` int(11) NOT NULL  default '0',"+
					" `root_vendor_article_id` int(11) NOT NULL  default '2',"+
					" `updated_on` timestamp NOT NULL,"+
					" `created_on` timestamp NOT NULL,"+
					" `created_by` varchar(20) NOT NULL default 'system',"+
					" PRIMARY KEY  (`vendor_article_id`,`root_vendor_article_id`)"+
					" ) ENGINE=InnoDB";
					if (debug)
						website.writeToLog("  buildMasterArticleIndex sql: "+sql);
					new RetryAdapter(website, stmt, sql,
							"Controlled exception building master_clsfn_and_options_index (retry in 10 seconds)", 3);
					
					// The primary key spans five columns; the nullable ones are declared without
					// NOT NULL.
					sql = " CREATE TABLE `master_list_class_index` (" +
					"`root_vendor_article_id` int(11) default '0',"+
					" `list_class_clsfn_domain_id` int(11) default '0',"+
					" `list_class_type_domain_id` int(11) NULL default NULL,"+
					" `list_class_hdr_id` int(11) NULL default NULL,"+
					" `list_class_id` int(11) NULL default NULL,"+
					" `description` varchar(255) NULL default NULL,"+
					" `member_count` int(11) NULL default NULL,"+
					" `visible_member_count` int(11) NULL default NULL," +
					" PRIMARY KEY (`root_vendor_article_id`, `list_class_clsfn_domain_id`, `list_class_type_domain_id`, `list_class_hdr_id`, `list_class_id`) "+
					") ENGINE=InnoDB";
					if (debug)
						website.writeToLog("  buildMasterArticleIndex sql: "+sql);
					new RetryAdapter(website, stmt, sql,
							"Controlled exception building master_list_class_index (retry in 10 seconds)", 3);
				}
				
				
				
				if (debug)
					website.writeToLog("  buildMasterArticleIndex sql: "+sql);
				website.writeToLog("   Updated schema for table master_article_index");
			}

			if (debug)
				website.writeToLog("buildMasterArticleIndex 40");
			
			sql = "";


			// Commits the schema work before the category stage runs.
			internetConn.commit();
			
			if (debug)
				website.writeToLog("buildMasterArticleIndex 41");
			
			try {
				// Category failures are logged and do not stop the article stages.
				website.addCategoriesToMasterClsfnIndex(stmt);
			} catch (Exception ee) {
				website.writeToLog(ee);
			}
			
			
			if (debug)
				website.writeToLog("buildMasterArticleIndex 42");
			

			internetConn.commit();
			
			if (debug)
				website.writeToLog("buildMasterArticleIndex 43");

			// delete ids(s) if any
			ResultSet rs = pstmt3.executeQuery();
			String idList = "";
			Vector<String> idLists = new Vector<String>();
			int mySQLMaxLimit = 1500;
			int counter = 0;
			while (rs.next()) {
				if (! idList.equals(""))
					idList += ",";
				idList += rs.getInt(1);
				counter ++;
				// A list is closed once it reaches mySQLMaxLimit - 10 ids. Example: 3000 stale ids
				// give lists of 1490, 1490 and 20.
				if (counter >= mySQLMaxLimit - 10) {
					counter = 0;
					idLists.add(idList);
					idList = "";
				}
			}
			// Adds the last partial list. With no stale ids nothing is added, and no delete runs.
			if (! idList.equals(""))
				idLists.add(idList);


			for (int i = 0; i < idLists.size(); i ++) {
				String idList1 = idLists.get(i);
				if (! (idList1 == null || idList1.equals("")) ) {
					sql = "delete from master_article_index where vendor_article_id in ("+idList1+") and root_vendor_article_id = "+website.getRootId();
					// Runs without a WebSite, unlike most calls here, with a count of 5.
					new RetryAdapter (null, stmt, sql,  "Controlled exception building master_article_index (retry in 10 seconds)", 5);
				}
			}
			
			// remove rows whose leaf flag has not been cached yet
			sql = "select vendor_article_id from master_article_index where cache_is_leaf is null and root_vendor_article_id = "+website.getRootId();
			String delSql = "delete from master_article_index where root_vendor_article_id = "+website.getRootId()+" and vendor_article_id = ";
			// Receives the select and a delete prefix that ends in vendor_article_id =, so ids
			// from the select can be appended to it.
			TransactionManager.performDeleteRows(stmt, sql, delSql);
			internetConn.commit();
			
			if (debug)
				website.writeToLog("buildMasterArticleIndex 50");

			// The rebuild stages below run in this order, with a commit after each. Options are
			// added for master articles only after all articles are in, and visibility is computed
			// on the complete set.
			website.addAllArticlesForThisRootId(stmt, fromWebService);
			internetConn.commit();

			if (debug)
				website.writeToLog("buildMasterArticleIndex 60");


			website.addAllOptionsForMasterArticlesWithinRootId(stmt);
			
			internetConn.commit();

			if (debug)
				website.writeToLog("buildMasterArticleIndex 70: "+sql);
			website.updateAllArticlesVisible(stmt);
			internetConn.commit();
			if (debug)
				website.writeToLog("buildMasterArticleIndex 71: "+sql);

			website.writeToLog("buildMasterArticleIndex: deleteMasterArticlesWithOptionsSetAsMaster start");
			// Receives the same id-list limit that bounds the deletes above.
			website.deleteMasterArticlesWithOptionsSetAsMaster(stmt, mySQLMaxLimit);
			internetConn.commit();
			website.writeToLog("buildMasterArticleIndex: deleteMasterArticlesWithOptionsSetAsMaster complete");

			// Zeros and nulls in visible_master_vendor_article_id both fall back to the master id.
			// The two updates are committed separately, and only an SQLException here is caught
			// and rolled back.
			try {
				sql = "update master_article_index set visible_master_vendor_article_id = master_vendor_article_id where visible_master_vendor_article_id = 0";
				website.writeToLog("buildMasterArticleIndex: replacing visible_master_vendor_article_id zeros: "+sql);
				new RetryAdapter(website, stmt, sql,
						"Controlled exception replacing visible_master_vendor_article_id zeros in master_article_index (retry in 10 seconds)", 5);			
				internetConn.commit();
			
				sql = "update master_article_index set visible_master_vendor_article_id = master_vendor_article_id where visible_master_vendor_article_id is null";
				website.writeToLog("buildMasterArticleIndex: replacing visible_master_vendor_article_id nulls: "+sql);
				new RetryAdapter(website, stmt, sql,
						"Controlled exception replacing visible_master_vendor_article_id nulls in master_article_index (retry in 10 seconds)", 5);			
				internetConn.commit();
			} catch (SQLException e) {
				try {
					internetConn.rollback();
				} catch (SQLException e1) { }							
				website.writeToLog("Could not replace visible_master_vendor_article_id zeros within master_article_index. Reason: "+e.getMessage());			
			}

			// A failing price update is rolled back and logged, and the quantity stage still runs.
			try {
				sql = WebSite.getMasterArticleIndexNonDiscountPriceCacheSQL(website.getRootId());
				website.writeToLog("getMasterArticleIndexNonDiscountPriceCacheSQL: "+sql);
				new RetryAdapter(website, stmt, sql,
						"Controlled exception getMasterArticleIndexNonDiscountPriceCacheSQL (retry in 10 seconds)", 5);			
				website.writeToLog("getMasterArticleIndexNonDiscountPriceCache end");
			
				internetConn.commit();
				website.writeToLog("getMasterArticleIndexNonDiscountPriceCache committed");
			
			} catch (Exception e) {
				try {
					internetConn.rollback();
				} catch (SQLException e1) { }							
				website.writeToLog("Could not update price within master_article_index. Reason: "+e.getMessage());			
			}
			// The four quantity statements share one try, so a failure in any of them rolls back
			// the whole group, with no commit between them. Part 4 is passed a count of 1, the
			// others a count of 5.
			try {
				sql = website.getMasterArticleIndexQuantitUpdateSQLPart1(false);
				website.writeToLog("getMasterArticleIndexQuantitUpdateSQLPart1: "+sql);
				new RetryAdapter(website, stmt, sql,
						"Controlled exception getMasterArticleIndexQuantitUpdateSQLPart1 (retry in 10 seconds)", 5);			
				sql = website.getMasterArticleIndexQuantitUpdateSQLPart2("", false);
				website.writeToLog("getMasterArticleIndexQuantitUpdateSQLPart2: "+sql);
				new RetryAdapter(website, stmt, sql,
						"Controlled exception getMasterArticleIndexQuantitUpdateSQLPart2 (retry in 10 seconds)", 5);			
				sql = website.getMasterArticleIndexQuantitUpdateSQLPart3("", "websiteupd", false);
				website.writeToLog("getMasterArticleIndexQuantitUpdateSQLPart3: "+sql);
				new RetryAdapter(website, stmt, sql,
						"Controlled exception getMasterArticleIndexQuantitUpdateSQLPart3 (retry in 10 seconds)", 5);			
				sql = website.getMasterArticleIndexQuantitUpdateSQLPart4(false);
				website.writeToLog("getMasterArticleIndexQuantitUpdateSQLPart4: "+sql);
				new RetryAdapter(website, stmt, sql,
						"Controlled exception getMasterArticleIndexQuantitUpdateSQLPart4 (retry in 10 seconds)", 1);			
				
				internetConn.commit();
			} catch (Exception e) {
				try {
					internetConn.rollback();
				} catch (SQLException e1) { }							
				website.writeToLog("Could not update quantities within master_article_index. Reason: "+e.getMessage());			
			}
			
			// Populating master_list_class_index is not wrapped in its own try; a failure goes to
			// the outer handler.
			sql = website.getMasterListClassIndexSQLPart1();
			new RetryAdapter(website, stmt, sql,
					"Controlled exception populating master_list_class_index (retry in 10 seconds)", 3);			
			
			
			// Scans show triggers by name; the first column holds the trigger name.
			boolean triggerExists = false;
			rs = stmt.executeQuery("show triggers");
			while (rs.next()) {
				String triggerName = rs.getString(1);
				if (triggerName != null && triggerName.equals("au_last_upload")) {
					triggerExists = true;
					break;
				}
			}
			// The trigger is left as it is only when the schema was already current. On the drop
			// and recreate path it was dropped above, so it is normally absent here.
			if (usingLatestTableSchema && triggerExists)
				return 0;

			if (triggerExists) {
				sql = "drop trigger au_last_upload";
				try {
					website.writeToLog("  dropping trigger au_last_upload sql: "+sql);
					new RetryAdapter(website, stmt, sql,
							"Controlled exception dropping trigger au_last_upload (retry in 10 seconds)", 5);
				} catch (Exception e) {
					website.writeToLog(e);
				}
			}

			// Builds an after-update trigger on last_upload. It captures the old and new
			// updated_on as a time window. An empty old value becomes a window start 20 years
			// back. It reruns the quantity and list-class statements only when the old created_by
			// is exactly 8 characters long.
			sql = "create trigger au_last_upload "+
			"\n after update on last_upload "+
			"\n for each row  "+
			"\n begin "+
			"\n \tset @from_date=old.updated_on; "+
			"\n \tset @to_date=new.updated_on; "+
			"\n \tset @created_by=old.created_by; "+
			"\n \tIF (CHAR_LENGTH(@from_date) = 0) THEN  "+
			"\n      SET @from_date = (now() - INTERVAL 20 YEAR); "+
			"\n     END IF; "+
			"\n     IF (CHAR_LENGTH(@created_by) = 8) THEN  ";

			// Passing true to the SQL builders asks for the trigger variant of each statement, and
			// every statement is terminated with a semicolon inside the trigger body.
			sql += website.getMasterArticleIndexQuantitUpdateSQLPart1(true)+";";
			// Limits the part 2 and part 3 updates to articles whose updated_on falls inside the
			// trigger's window.
			sql += website.getMasterArticleIndexQuantitUpdateSQLPart2("\n and va.updated_on >= @from_date and va.updated_on <= @to_date ", true)+";";

			sql += website.getMasterArticleIndexQuantitUpdateSQLPart3("\n where va.updated_on >= @from_date and va.updated_on <= @to_date ", "triggerupd", true)+";";
			
			sql += "\n" + website.getMasterListClassIndexSQLPart1()+";";
			
			sql += "\n     END IF; ";

			sql += "\n end ";
			// A failure to create the trigger is logged only; the index data already committed
			// stays in place.
			try {
				website.writeToLog("  creating trigger au_last_upload sql: "+sql);
				new RetryAdapter(website, stmt, sql,
						"Controlled exception building trigger au_last_upload (retry in 10 seconds)", 5);
			} catch (Exception e) {
				website.writeToLog(e);
			}
			return 0;
		} catch (SQLException e) {
			try {
				internetConn.rollback();
			} catch (SQLException e1) { }							
			website.writeToLog("Could not populate table master_article_index. Reason: "+e.getMessage());			
			throw e;
		} finally {
			try {if (stmt != null) stmt.close();} catch (SQLException e) {}		
			try {if (pstmt != null) pstmt.close();} catch (SQLException e) {}		
			try {if (pstmt1 != null) pstmt1.close();} catch (SQLException e) {}		
			try {if (pstmt2 != null) pstmt2.close();} catch (SQLException e) {}		
			try {if (pstmt3 != null) pstmt3.close();} catch (SQLException e) {}		
			try {
				if (internetConn!= null) {
					website.releaseConnection(internetConn);
				}
			} catch (Exception e) {}
		} 
	}
		

	/**
	 * Makes sure master_image_index has the current schema by dropping and recreating it when the
	 * is_on_media_service column is missing. It never fills the table, and an up-to-date table
	 * keeps its rows.
	 */
	public static void buildMasterImageIndex(WebSite website) throws SQLException {
		boolean debug = false;
		Connection internetConn= null;
		Statement stmt = null;
		try {
			internetConn = website.getConnection();
			stmt = internetConn.createStatement();

			// check if we are using the latest table schema for this table
			boolean usingLatestTableSchema = false;
			try {
				String sql = "show columns from master_image_index like 'is_on_media_service'";
				ResultSet rs = stmt.executeQuery(sql);
				usingLatestTableSchema = rs.next();
				rs.close();
				if (debug)
					website.writeToLog("  buildMasterImageIndex sql: "+sql);
				if (debug)
					website.writeToLog("  buildMasterImageIndex usingLatestTableSchema: "+usingLatestTableSchema);
			} catch (Exception ee) {
				// A failed probe leaves usingLatestTableSchema false, so the table is rebuilt.
				website.writeToLog("Could not check latest schema for table master_image_index. Reason: "+ee.getMessage());
			}

			if (!usingLatestTableSchema) {
				try {
					String sql = "DROP TABLE `master_image_index`";
					// The drop is committed and its errors logged, so a missing table does not
					// block the create.
					stmt.executeUpdate(sql);
					internetConn.commit();
					if (debug)
						website.writeToLog("  buildMasterImageIndex sql: "+sql);
				} catch (Exception ee) {
					website.writeToLog("Could not drop table master_image_index. Reason: "+ee.getMessage());
				}
				String sql = "CREATE TABLE `master_image_index` ("+
				" `blob_storage_id` int(11) NOT NULL default '0', "+
				" `max_dim` int(11) NOT NULL default '0', "+
				" `root_vendor_article_id` int(11) NOT NULL  default '2',"+
				" `is_on_media_service` boolean NOT NULL default '0', "+
				" `width` int(11) NOT NULL  default '0',"+
				" `height` int(11) NOT NULL  default '0',"+
				" `updated_on` timestamp NOT NULL,"+
				" `created_on` timestamp NOT NULL,"+
				" `created_by` varchar(20) NOT NULL default 'system',"+
				" PRIMARY KEY  (`blob_storage_id`,`max_dim`,`root_vendor_article_id`)"+
				" ) ENGINE=InnoDB";

				// A failing create is not caught locally; it is rolled back, logged and rethrown
				// by the outer handler.
				stmt.executeUpdate(sql);
			}

			internetConn.commit();
		} catch (SQLException e) {
			try {
				internetConn.rollback();
			} catch (SQLException e1) { }							
			website.writeToLog("Could not populate table master_image_index. Reason: "+e.getMessage());			
			throw e;
		} finally {
			try {if (stmt != null) stmt.close();} catch (SQLException e) {}		
			// Called without a null check, so it also runs when getConnection failed.
			website.releaseConnection(internetConn);
		} 
	}
	
	/**
	 * Deletes abandoned empty baskets and rows that hang off them. A basket matches when its
	 * total, object id, payment id and master transaction id are all 0, its till id is 10, and it
	 * was last updated more than 30 days before now. Any error is logged and swallowed.
	 */
	static void clearAgedRecords(WebSite website) {
		Connection conn = null;
		Statement stmt = null;
		
		// skipped for the live site of a staging/live setup
		if (website.isStagingLiveServiceLiveSite()) {
			website.writeToLog("   clearing aged empty baskets skipped for live site within staging/live setup");
			return;
		}

		
		website.writeToLog("   clearing aged empty baskets");
		PreparedStatement pstmt = null;
		try {
			conn = website.getConnection();
			stmt = conn.createStatement();
			// The time is taken from the Java clock and bound into every statement, so all the
			// deletes use the same cutoff.
			Timestamp now = new Timestamp(System.currentTimeMillis());
			// Children go first: line discounts, tracking rows and lines are found through their
			// header. The headers must still exist when these run, so deleting the headers earlier
			// would leave the child rows unmatched.
			String sql = "delete from transaction_line_discount where updated_on < DATE_SUB(?, INTERVAL 30 day) and transaction_line_id in ( select tl.transaction_line_id from transaction_line tl where tl.transaction_id in (select th.transaction_id from transaction_hdr th where th.transaction_total = 0 and th.object_id = 0 and th.till_id = 10 and th.payment_trans_id = 0 and th.master_transaction_id = 0 and th.updated_on < DATE_SUB(?, INTERVAL 30 day)))";
			pstmt = conn.prepareStatement(sql);
			pstmt.setTimestamp(1, now);
			pstmt.setTimestamp(2, now);
			new RetryAdapter(website,
					pstmt, 
					"Controlled exception clearing aged emtpy baskets (retry in 10 seconds)", 3);
			sql = "delete from order_tracking where updated_on < DATE_SUB(?, INTERVAL 30 day) and transaction_id in ( select th.transaction_id from transaction_hdr th where th.transaction_total = 0 and th.object_id = 0 and th.till_id = 10 and th.payment_trans_id = 0 and th.master_transaction_id = 0 and th.updated_on < DATE_SUB(?, INTERVAL 30 day) )";
			pstmt.close();
			pstmt = conn.prepareStatement(sql);
			pstmt.setTimestamp(1, now);
			pstmt.setTimestamp(2, now);
			new RetryAdapter(website,
					pstmt, 
					"Controlled exception clearing aged emtpy baskets (retry in 10 seconds)", 3);
			// Lines are deleted after their discounts, because the discount delete finds its rows
			// through transaction_line.
			sql = "delete from transaction_line where updated_on < DATE_SUB(?, INTERVAL 30 day) and transaction_id in ( select th.transaction_id from transaction_hdr th where th.transaction_total = 0 and th.object_id = 0 and th.till_id = 10 and th.payment_trans_id = 0 and th.master_transaction_id = 0 and th.updated_on < DATE_SUB(?, INTERVAL 30 day))";
			pstmt.close();
			pstmt = conn.prepareStatement(sql);
			pstmt.setTimestamp(1, now);
			pstmt.setTimestamp(2, now);
			new RetryAdapter(website,
					pstmt, 
					"Controlled exception clearing aged emtpy baskets (retry in 10 seconds)", 3);
			// Headers are deleted last; this statement binds only one parameter.
			sql = "delete from transaction_hdr where transaction_total = 0 and object_id = 0 and till_id = 10 and payment_trans_id = 0 and master_transaction_id = 0 and updated_on < DATE_SUB(?, INTERVAL 30 day)";
			pstmt.close();
			pstmt = conn.prepareStatement(sql);
			pstmt.setTimestamp(1, now);
			new RetryAdapter(website,
					pstmt, 
					"Controlled exception clearing aged emtpy baskets (retry in 10 seconds)", 3);
			
			// Removes aged discounts whose line no longer exists, including those orphaned by the
			// deletes above, but keeps rows with a non-zero master_transaction_line_discount_id.
			sql = " delete from transaction_line_discount where master_transaction_line_discount_id = 0 and "+ 
			" updated_on < DATE_SUB(?, INTERVAL 30 day) "+
			" and transaction_line_id not in (select tl.transaction_line_id from transaction_line tl) ";
			pstmt.close();
			pstmt = conn.prepareStatement(sql);
			pstmt.setTimestamp(1, now);
			new RetryAdapter(website,
					pstmt, 
					"Controlled exception clearing aged emtpy baskets (retry in 10 seconds)", 3);
			website.writeToLog("   clearing aged empty baskets complete");
		} catch (Exception ee) {
			website.writeToLog("   could not clear aged empty baskets, reason: "+ee.getMessage());	
		} finally {
			if (stmt != null)
				try {stmt.close();} catch (Exception e) {}
			if (pstmt != null)
				try {pstmt.close();} catch (Exception e) {}
			website.releaseConnection(conn);
		}
	}

	/**
	 * Recreates the three recursed index tables when any probed column is missing, else empties
	 * them, then refills them for this root. All errors are logged only.
	 */
	public static void buildRecurseTables(WebSite website) {
		// Holds one connection and statement for the probes, the schema work and the three
		// populate statements.
		Connection conn = null;
		Statement stmt = null;

		try {
			conn = website.getConnection();
			stmt = conn.createStatement();
			// automatic upgrade of database schema for this table
			boolean latestSchema = false;
			String sql = "";
			ResultSet rs = null;
			try {
				sql = "show columns from master_recursed_category_index like 'child_category_vendor_article_id'";
				rs = stmt.executeQuery(sql);
				// latestSchema is true only if all three probed columns exist; a probe error sets
				// it false.
				latestSchema = rs.next();
				
				sql = "show columns from master_recursed_article_index like 'vendor_article_clsfn_id'";
				rs = stmt.executeQuery(sql);
				latestSchema = latestSchema && rs.next();				
				
				sql = "show columns from master_recursed_opt_index like 'level'";
				rs = stmt.executeQuery(sql);
				latestSchema = latestSchema && rs.next();
				
			} catch (Exception e) {
				latestSchema = false;
			}

			if (! latestSchema) {
				// The drops share one try, so a failure in any of them skips the remaining drops.
				try {
					sql = "DROP TABLE `master_recursed_category_index`";
					new RetryAdapter(null, stmt, sql,  "Controlled exception dropping master_recursed_category_index (retry in 10 seconds)", 3);

					sql = "DROP TABLE `master_recursed_article_index`";
					new RetryAdapter(null, stmt, sql,  "Controlled exception dropping master_recursed_article_index (retry in 10 seconds)", 3);

					sql = "DROP TABLE `master_recursed_opt_index`";
					new RetryAdapter(null, stmt, sql,  "Controlled exception dropping master_recursed_opt_index (retry in 10 seconds)", 3);
				} catch (Exception e) {
				}

				sql = "CREATE TABLE `master_recursed_category_index` (" +
				" `master_category_vendor_article_id` int(11) NOT NULL," +
				" `child_category_vendor_article_id` int(11) NOT NULL," +
				" PRIMARY KEY (`master_category_vendor_article_id`,`child_category_vendor_article_id`) " +
				" ) ENGINE=InnoDB DEFAULT CHARSET=latin1 ";
				new RetryAdapter(null, stmt, sql,  "Controlled exception creating master_recursed_category_index (retry in 10 seconds)", 3);

				sql = "CREATE TABLE `master_recursed_article_index` ("+
				" `category_vendor_article_id` int(11) NOT NULL," +
				" `vendor_article_id` int(11) NOT NULL," +
				" `vendor_article_clsfn_id` int(11) NOT NULL," +
				" PRIMARY KEY (`vendor_article_id`,`category_vendor_article_id`) " +
				" ) ENGINE=InnoDB DEFAULT CHARSET=latin1 ";
				new RetryAdapter(null, stmt, sql, "Controlled exception creating master_recursed_article_index (retry in 10 seconds)", 3);

				sql = "CREATE TABLE `master_recursed_opt_index` ( " +
				" `vendor_article_id` int(11) NOT NULL, " +
				" `opt_id` int(11) NOT NULL, " +
				" `level` int(11) NOT NULL, " +
				" PRIMARY KEY  (`vendor_article_id`,`opt_id`) " +
				" ) ENGINE=InnoDB DEFAULT CHARSET=latin1";
				new RetryAdapter(null, stmt, sql,  "Controlled exception creating master_recursed_opt_index (retry in 10 seconds)", 3);

			} else {
				// With the current schema the tables are emptied instead, so each run refills them
				// from scratch.
				stmt.executeUpdate("delete from master_recursed_category_index");
				stmt.executeUpdate("delete from master_recursed_article_index");
				stmt.executeUpdate("delete from master_recursed_opt_index");
			}
			sql = "SELECT max(menu_level) FROM master_clsfn_index";
			rs = stmt.executeQuery(sql);
			// The fallback of 1 applies only when no row comes back. A max over an empty table
			// returns SQL NULL, which getInt reads as 0.
			int maxlevel = 1;
			if (rs.next())
				maxlevel = rs.getInt(1);
			// The deepest menu level is passed to the category SQL builder along with the root id;
			// the article and option builders get only the root id.
			sql = WebsiteTables.getMasterRecursedCategoryPopulateSql(maxlevel, website.getRootId());
			stmt.executeUpdate(sql);
			sql = WebsiteTables.getMasterRecursedArticlePopulateSql(website.getRootId());
			stmt.executeUpdate(sql);
			sql = WebsiteTables.getMasterRecursedOptPopulateSql(website.getRootId());
			stmt.executeUpdate(sql);
		} catch (java.lang.Exception e) {
			website.writeToLog(e);		
		} finally {
			if (stmt != null)
				try {stmt.close();} catch (Exception e) {}
			website.releaseConnection(conn);
		}			


	}
	
	/**
	 * Refills full_text_index, one row per vendor article holding its searchable text. It does
	 * nothing unless rebuildDatabaseCache flagged the cache for a rebuild, and it always returns
	 * 0. Errors are logged and rolled back; only closing the statement in the finally block can
	 * throw.
	 */
	public static long buildFullTextSeachIndex(WebSite website) throws SQLException {
		if (! website.isDatabaseCacheNeedsRebuilding())
			return 0;
		
		Connection internetConn= null;
		Statement stmt = null;
		try {
			internetConn = website.getConnection();
			stmt = internetConn.createStatement();
			// The FULLTEXT index needs the MyISAM engine, so this table sits apart from the InnoDB
			// tables above.
			String sql = "CREATE TABLE IF NOT EXISTS full_text_index (vendor_article_id INT NOT NULL PRIMARY KEY, body TEXT, FULLTEXT (body)) ENGINE=MYISAM";
			new RetryAdapter (website, stmt, sql, "Controlled exception building full_text_index", 3);
			try {
				sql = "delete from full_text_index";
				stmt.executeUpdate(sql);
				internetConn.commit();
			} catch (SQLException eer) {
				// Only the crashed-table message leads to a drop and recreate. Any other error is
				// logged and rethrown, which the outer catch then logs again and rolls back.
				if (eer.getMessage().indexOf("is marked as crashed and last (automatic?) repair failed") > -1) {
					website.writeToLog("Controlled exception, drop and recreate of table will follow. Controlled exception details: "+eer.getMessage());
					String sqla = "DROP TABLE full_text_index";
					new RetryAdapter (website, stmt, sqla, "Controlled exception building full_text_index", 3);
					sqla = "CREATE TABLE IF NOT EXISTS full_text_index (vendor_article_id INT NOT NULL PRIMARY KEY, body TEXT, FULLTEXT (body)) ENGINE=MYISAM";
					new RetryAdapter (website, stmt, sqla, "Controlled exception building full_text_index", 3);
				} else {
					website.writeToLog(eer);
					throw eer;
				}
			}
			
			
			// bundle the article text fields into full_text_index; in 3.01.03 compatibility mode
			// the field override_short_description does not exist
			sql = "SET SESSION group_concat_max_len = 10240";
			stmt.executeUpdate(sql);
			internetConn.commit();
			website.writeToLog("Website.group_concat_max_len set to 10240");

			// In compatibility mode the body joins the short description, description, article
			// code and blob text, without brand, barcodes or options.
			if (PersistenceManager.website3_01_03CompatibilityMode)
				sql = "insert into full_text_index select va.vendor_article_id, concat(va.short_description,' ',va.description,' ',va.vendor_article_code,' ',case when bs.blob_item is null then '' else bs.blob_item end) from vendor_article va, article a left outer join blob_storage bs on bs.blob_storage_id = a.full_text_blob_storage_id where a.article_id = va.article_id";
		 	else  {
		 		// Adds the distinct first option descriptions of every index row whose master is
		 		// this article; COALESCE turns the no-option case into an empty string.
		 		String optionsSearchTerms = ",' ',COALESCE((select group_concat(distinct cache_option_desc1 SEPARATOR ' ') from master_article_index where master_vendor_article_id = va.vendor_article_id), '') ";
				// The body starts with the article and preferred-article barcodes, the preferred
				// code and the brand description, each followed by a space when present. A
				// non-empty override short description replaces the article's own.
				sql = "insert into full_text_index select va.vendor_article_id, concat("
				+"case when va.barcode is not null then concat(va.barcode,' ') else '' end,"
				+"case when pva.barcode is not null then concat(pva.barcode,' ') else '' end,"
				+"case when pva.vendor_article_code is not null then concat(pva.vendor_article_code,' ') else '' end,"
				+"case when  dd.domain_description is not null then concat(dd.domain_description,' ') else '' end,"
				+"/*va.short_description*/ (case when vac.override_short_description is not null and vac.override_short_description <> '' then vac.override_short_description else va.short_description end),' ',case when va.vendor_article_code is not null then va.vendor_article_code else '' end,' ',va.description,' ',case when bs.blob_item is null then '' else bs.blob_item end"
				+ optionsSearchTerms 
				+") from vendor_article va "
				+"left outer join vendor_article pva on pva.vendor_article_id = va.preferred_vendor_article_id /* pva used for blackbox */ "
				+" left outer join domain_data dd on dd.domain_id = va.brand_domain_id, vendor_article_clsfn vac, article a left outer join blob_storage bs on bs.blob_storage_id = a.full_text_blob_storage_id where a.article_id = va.article_id and vac.vendor_article_id2 = va.vendor_article_id group by va.vendor_article_id ";
		 	
		 		// A non-blank buildfulltextsearch.sql in the site folder replaces the built query.
		 		// It is consulted only outside compatibility mode, and a read failure falls back
		 		// to the built query.
		 		File overrideSqlFile = new File(website.getWebSitePath(), "buildfulltextsearch.sql");
		 		if (overrideSqlFile.exists()) {
		 			String overrideSql = null;
		 			try {
		 				overrideSql = new String(FileHelper.readSmallFile(overrideSqlFile));
		 			} catch (Exception eerer) {
		 				overrideSql = null;
		 			}
		 			if (overrideSql != null && ! overrideSql.trim().equals(""))
		 				sql = overrideSql;
		 		}
		 	}
		 	website.writeToLog("Website.buildFullTextSeachIndex: sql: "+sql);
			new RetryAdapter (website, stmt, sql, "Controlled exception building full_text_index", 3);
			// This reset is reached only when the insert succeeds; after a failure the session
			// keeps the raised limit.
			sql = "SET SESSION group_concat_max_len = 1024";
			stmt.executeUpdate(sql);
			internetConn.commit();
			website.writeToLog("Website.group_concat_max_len set to 1024");
		} catch (Exception ee) {
			website.writeToLog(ee);
			try { internetConn.rollback(); } catch (Exception e) {}
		} finally {
			if (stmt != null)
				stmt.close();
			if (internetConn != null)
				website.releaseConnection(internetConn);
		}
		return 0;
	}
	
	/**
	 * Sets up session handling: it turns on full page audit logging when request_audit_log exists,
	 * keeps session_persistence at the current schema, and purges rows older than 49 hours. It
	 * always returns 0 and rethrows SQL errors from the schema work after a rollback.
	 */
	public static long buildSessionInfo(WebSite website) throws SQLException {
		Connection internetConn= null;
		Statement stmt = null;
		try {
			internetConn = website.getConnection();
			stmt = internetConn.createStatement();
			
			// audit logging on if table exists
			boolean useRequestAuditLogging = false;
			try {
				String sql = "show tables like 'request_audit_log'";
				ResultSet rs = stmt.executeQuery(sql);
				useRequestAuditLogging = rs.next();
				rs.close();
			} catch (Exception ee) {
				website.writeToLog("Could not check for existince of request_audit_log. Reason: "+ee.getMessage());
			}
			// Logging is only ever switched on here; dropping the table stops it being enabled on
			// later runs.
			if (useRequestAuditLogging && ! website.isFullPageAuditLogging()) {
				website.setFullPageAuditLogging(true);
				website.writeToLog("   Checkout auditing enabled as request_audit_log table exists. Please check and clear table regularly. To disable this feature simply drop the request_audit_log table.");
			}

			// check if we are using the latest table schema for this table
			boolean usingLatestTableSchema = false;
			try {
				String sql = "show columns from session_persistence like 'session_persistence_id'";
				ResultSet rs = stmt.executeQuery(sql);
				usingLatestTableSchema = rs.next();
				rs.close();
			} catch (Exception ee) {
				website.writeToLog("Could not check latest schema for table session_persistence. Reason: "+ee.getMessage());
			}
			// A missing id column, or a failed probe, drops and recreates the table, losing all
			// stored sessions.
			if (! usingLatestTableSchema) {
				try {
					String sql = "DROP TABLE `session_persistence`";
					stmt.executeUpdate(sql);
					internetConn.commit();
				} catch (Exception ee) {
					website.writeToLog("Could not drop table session_persistence. Reason: "+ee.getMessage());
				}
				String sql = "CREATE TABLE `session_persistence` ("+
				" `session_persistence_id` int(11) NOT NULL auto_increment, "+ 
				" `transaction_id` int(11) NULL default NULL, "+
				" `customer_id` int(11) NULL default NULL, "+										
				" `updated_on` timestamp NOT NULL, "+
				" PRIMARY KEY  (`session_persistence_id`) "+
				") ENGINE=InnoDB";																    	
				stmt.executeUpdate(sql);
				website.writeToLog("Updated schema for table session_persistence");
			}
			internetConn.commit();

			try {

				// delete session persistence keys not updated within the last 49 hours; assume conversation lost
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				// The cutoff is now minus 60 minutes minus 48 hours, that is 49 hours back.
				// Example: at 14:00 the cutoff is 13:00 two days earlier.
				GregorianCalendar gc = new GregorianCalendar();
				gc.add(GregorianCalendar.MINUTE, -60*1);
				gc.add(GregorianCalendar.HOUR, -48);
				// The cutoff is formatted without seconds and built into the SQL text in the JVM's
				// local time zone.
				String sql = "delete from session_persistence where updated_on < '"+sdf.format(gc.getTimeInMillis())+"'";
				stmt.executeUpdate(sql);
				internetConn.commit();
			} catch (Exception ee) {
				// A failed purge is logged only; the schema work is already committed.
				website.writeToLog("Could not delete from table session_persistence. Reason: "+ee.getMessage());
			}
		} catch (SQLException e) {
			try {
				internetConn.rollback();
			} catch (SQLException e1) { }							
			website.writeToLog("Could not build table session_persistence. Reason: "+e.getMessage());			
			throw e;
		} finally {
			if (stmt != null)
				stmt.close();
			if (internetConn != null)
				website.releaseConnection(internetConn);
		}
		return 0;
	} 

}
