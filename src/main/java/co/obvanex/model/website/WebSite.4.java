package co.obvanex.model.website;
import co.obvanex.model.utils.helpers.LoggingInterface;
import co.obvanex.persistence.TextOverride;
import java.io.File;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Random;

public class WebSite implements Serializable, LoggingInterface
{

	/**
	 * These are set to true in checkDynamicTables when the matching redirects are cached.
	 */
	private boolean metaRedirectCacheIR = false;
	private boolean metaRedirectCacheIRC = false;
	private boolean stagingLiveServiceLiveSite = false;
	private boolean stagingLiveServiceStagingSite = false;

	private void loadStagingLiveService()
	{
		try
		{
			File stagingLiveServiceKeyFile = new File(getWebSitePath() + "stagingliveservice.key");
			if ( stagingLiveServiceKeyFile.exists() && getWebSiteURL() != null)
			{
				if (getWebSiteURL().toLowerCase().replace("https://", "").replace("http://", "").startsWith("staging"))
				{
					this.stagingLiveServiceStagingSite = true;
					this.stagingLiveServiceLiveSite = false;
					writeToLog("   staging site detected within staging/live setup" );
				}
				else
				{
					this.stagingLiveServiceStagingSite = false;
					this.stagingLiveServiceLiveSite = true;
					writeToLog("   live site detected within staging/live setup");
				};
			};
		}
		catch(Exception e) { writeToLog(e); };
		// This runs even after an exception, so a failed check is also logged as not detected.
		if (! isStagingLiveServiceLiveSite() && ! isStagingLiveServiceStagingSite() )
		{
			writeToLog("   staging/live configuration not detected");
		};
	};

	public void checkDynamicTables()
	throws Exception
	{

	  Connection connection = null;
	  Statement statement = null;
	  try
	  {
		  connection = getConnection();
		  statement = connection.createStatement();
		  //Get all tables name
		  ResultSet rs = statement.executeQuery("show tables");

		  // The flags are only ever set to true here, never reset to false.
		  while(rs.next()){
		    String tableName = rs.getString(1);
		    if ("meta_tag".equalsIgnoreCase(tableName))
		    	setMetaTagTable(true);
		    if ("text_override".equalsIgnoreCase(tableName))
		    	setTextOverrideTable(true);
		    if ("meta_redirect".equalsIgnoreCase(tableName))
		    	setMetaRedirectTable(true);
		  };
			boolean usingLatestTableSchema = false;
			if ( isMetaTagTable())
			{
				try
				{
					String sql = null;
					sql = "show columns from meta_tag like 'root_vendor_article_id'";
					rs = statement.executeQuery(sql);
					usingLatestTableSchema = rs.next();
					rs.close();
				}
				catch(Exception ee)
				{
					writeToLog("Could not check latest schema for table meta_tag. Reason: " + ee.getMessage());
				};

				// Added with DEFAULT 2, then every row is set to getRootId() in a second
				// statement. Each step commits on its own, so a failure after the ALTER leaves the
				// column holding 2. Errors are logged and not thrown.
				if ( ! usingLatestTableSchema)
				{
					String sql = "";
					try
					{
						sql = "ALTER TABLE `meta_tag` ADD COLUMN `root_vendor_article_id` INTEGER DEFAULT 2 AFTER `title_status`";
						statement.executeUpdate(sql);
						connection.commit();
						writeToLog("  Added column root_vendor_article_id to table meta_tag");
						sql = "update meta_tag set root_vendor_article_id = " + getRootId();
						statement.executeUpdate(sql);
						connection.commit();
						writeToLog("  Update column root_vendor_article_id with " + getRootId());
					}
					catch(Exception ee)
					{
						writeToLog(sql);
						writeToLog("Could not alter table meta_tag. Reason: " + ee.getMessage());
					};
				};
			}
			if ( ! isTextOverrideTable())
			{
				TextOverride textOverride = getPersistenceManager().getTextOverride();
				// The flag is set so that later checks skip creating the table.
				textOverride.createTable(connection);
				setTextOverrideTable(true);
			};

			// This runs before the redirect counts below, which read meta_redirect.
			if ( ! isMetaRedirectTable())
				buildMetaRedirectInfo();

			usingLatestTableSchema = false;
			try
			{
				String sql = null;
				sql = "show columns from transaction_info like 'basket_total'";
				rs = statement.executeQuery(sql);
				usingLatestTableSchema = rs.next();
				rs.close();
			}
			catch(Exception ee)
			{
				writeToLog("Could not check latest schema for table transaction_info. Reason: " + ee.getMessage());
			};

			// basket_total is the last of the five columns added below, so its presence is taken
			// to mean all of them exist. If the check itself fails, the flag stays false and the
			// ALTERs are tried anyway.
			if ( ! usingLatestTableSchema)
			{
				try
				{
					// Each ALTER swallows its own error, so a column that already exists does not
					// stop the rest. The order matters because later columns are placed AFTER
					// earlier ones. payment_gateway_txn_id also goes after transaction_id, so it
					// ends up ahead of payment_gateway_security_key.
					String sql = "ALTER TABLE `transaction_info` ADD COLUMN `payment_gateway_security_key` VARCHAR(55) DEFAULT null AFTER `transaction_id`";
					try{ statement.executeUpdate(sql);}catch(Exception e) {};
					sql = "ALTER TABLE `transaction_info` ADD COLUMN `payment_gateway_txn_id` VARCHAR(55) DEFAULT null AFTER `transaction_id`";
					try{ statement.executeUpdate(sql);}catch(Exception e) {};
					sql = "ALTER TABLE `transaction_info` ADD COLUMN `primary_email_address` VARCHAR(85) DEFAULT null AFTER `payment_gateway_security_key`";
					try{ statement.executeUpdate(sql);}catch(Exception e) {};
					sql = "ALTER TABLE `transaction_info` ADD COLUMN `basket_description` VARCHAR(255) DEFAULT null AFTER `primary_email_address`";
					try{ statement.executeUpdate(sql);}catch(Exception e) {};
					sql = "ALTER TABLE `transaction_info` ADD COLUMN `basket_total` float DEFAULT null AFTER `basket_description`";
					try{ statement.executeUpdate(sql);}catch(Exception e) {};

					connection.commit();
					writeToLog("  Added column payment_gateway_txn_id and payment_gateway_security_key to table transaction_info");
					// An index that already exists makes this fail, and the error is ignored.
					sql = "create index ndx_trans_info_pg_txn_id ON transaction_info (payment_gateway_txn_id)";
					try{ statement.executeUpdate(sql);}catch(Exception e) {};
					connection.commit();
					writeToLog("  Created index on table transaction_info for payment_gateway_txn_id");
				}
				catch(Exception ee)
				{
					writeToLog(ee);
					throw ee;
				};
			};
			try
			{
				rs = null;
				String sql1 = "select count(*) from meta_redirect where oldURL like '%.irc'";
				rs = statement.executeQuery(sql1);
				if ( rs.next())
				{
					if ( rs.getInt(1) > 0)
					{
						this.setIrcRedirectsExist(true);
						writeToLog("irc page redirects enabled");
						this.metaRedirectCacheIRC = true;
						this.setMetaRedirects(1, statement);
					};
				};
				sql1 = "select count(*) from meta_redirect where oldURL like '%.ir'";
				rs = statement.executeQuery(sql1);
				if ( rs.next())
				{
					if ( rs.getInt(1) > 0)
					{
						this.setIrRedirectsExist(true);
						// only cache the ir redirects when there are few of them
						if ( rs.getInt(1) < 200)
						{
							metaRedirectCacheIR = true;
							this.setMetaRedirects(2, statement);
						};
						writeToLog("ir page redirects enabled");
					};
				};
			}
			catch(Exception ee) { writeToLog(ee); };
	  }
	  finally
	  {
		  if ( statement != null )
			  statement.close();
		  if ( connection != null )
		  	releaseConnection(connection);
	  };
	};

	public static class RetryAdapter
	{
		public RetryAdapter(WebSite website, Statement stmt, String sql, String exceptionMassagePrefix, int numRetries) throws SQLException
		{
			this(website, stmt, sql, exceptionMassagePrefix, numRetries, true);
		};

		public RetryAdapter(WebSite website, Statement stmt, String sql, String exceptionMassagePrefix, int numRetries, boolean allowCommit) throws SQLException
		{
			int retryCount = 0;
			// The retry loop runs inside the constructor, so building the object performs the
			// update. numRetries is the total number of attempts: with 3, the statement runs up to
			// three times and sleeps twice. With 0 or less it never runs and nothing is thrown.
			while (retryCount < numRetries)
			{
				try
				{
					retryCount++;
					stmt.executeUpdate(sql);
					if (allowCommit)
						stmt.getConnection().commit();
					break;
				}
				catch( SQLException ere )
				{
					// The last failure is rethrown without being logged; only the earlier failures
					// reach the log. Only SQLException is retried, and any other exception leaves
					// at once.
					if ( retryCount >= numRetries )
						throw ere;
					if ( website != null )
						website.writeToLog( exceptionMassagePrefix + ": " + ere.getMessage() + " sql: " + sql);
					try
					{
						// Each wait is 10000 to 11999 ms, so three attempts can spend about 24 s
						// waiting before the final exception. The random part keeps callers that
						// fail together from retrying in step. An interrupted sleep is ignored and
						// the retry goes on.
						Random generator = new Random();
						int randomNum = generator.nextInt(2000);
						Thread.sleep(10000 + randomNum); // delay on retry
					}
					catch(Exception eee) { };
				};
			};
		};

		/**
		 * Same retry rules as the Statement form, but it always commits and does not log the SQL
		 * text.
		 */
		public RetryAdapter(WebSite website, PreparedStatement pstmt, String exceptionMassagePrefix, int numRetries) throws SQLException
		{
			int retryCount = 0;
			while (retryCount < numRetries)
			{
				try
				{
					retryCount++;
					pstmt.executeUpdate();
					pstmt.getConnection().commit();
					break;
				}
				catch( SQLException ere )
				{
					if ( retryCount >= numRetries )
						throw ere;
					if ( website != null )
						website.writeToLog( exceptionMassagePrefix + ": " + ere.getMessage());
					try
					{
						Random generator = new Random();
						int randomNum = generator.nextInt(2000);
						Thread.sleep(10000 + randomNum); // delay on retry
					}
					catch(Exception eee) { };
				};
			};
		};
	};

	public String getMasterArticleIndexQuantitUpdateSQL(String additionalWhereClause, String createdBy)
	{
	  // createdBy and additionalWhereClause are pasted into the SQL text as given. The clause
	  // follows the last join. On a duplicate key only the three cache columns are overwritten.
	  // Per leaf the value is quantity - max override + adjustments, for example 10 - 3 + (-1) =
	  // 6, with null quantities counted as 0.
	  String sql = "" +
				"\n INSERT INTO master_article_index (vendor_article_id,root_vendor_article_id,created_by,cache_visible_quantity, cache_quantity, cache_reserved_quantity) " +
			    "\n select distinct mai.vendor_article_id, mai.root_vendor_article_id, '" + createdBy + "', " + // fixed quantity of 999 for the non-stock article and order types
		    	"\n\t\t case when a.article_type_domain_id in (1013,1015) or va.order_type_domain_id in (5051,5056) then " +
		    	"\n\t\t\t     999  " +
		    	"\n\t\t else   " + // START master/options case
		    	"\n\t\t    /* CASE1: master article with options, get the options qty */ " +
		    	"\n\t\t    case when a.article_type_domain_id = 1010 and mai.cache_is_leaf = 0 then " +
		    	"\n\t\t     (  " +
		    	"\n\t\t     select sum(case when va9.order_type_domain_id = 5051 or va9.order_type_domain_id = 5056 then 999 else case when va9.quantity is null then 0 else va9.quantity end end \n\t\t     + (select case when sum(adj.quantity) is null then 0 else sum(adj.quantity) end from vendor_article_stock_adj adj where adj.vendor_article_id = mai9.vendor_article_id)) " +
		    	"\n\t\t     from master_article_index mai9  " +
		    	"\n\t\t \t    inner join vendor_article va9 on va9.vendor_article_id = mai9.vendor_article_id " +
		    	"\n\t\t \t    inner join article a9 on a9.article_id = va9.article_id   " +
		    	"\n\t\t \t  where mai9.master_vendor_article_id = mai.master_vendor_article_id and mai9.root_vendor_article_id = mai.root_vendor_article_id and mai9.cache_is_leaf = 1 " +
		    	"\n\t\t \t       ) " +
		    	"\n" +
				"\n\t\t    else  " +
				"\n\t\t\t/* CASE2: either option or leaf article, just get the quantity */ " +
		    	"\n\t\t \t     (select sum(case when va9.order_type_domain_id = 5051 or va9.order_type_domain_id = 5056 then 999 else case when va9.quantity is null then 0 else va9.quantity end end - (select max(case when vac9.override_quantity is null then 0 else vac9.override_quantity end) " +
		    	"\n\t\t \t       from vendor_article_clsfn vac9  " +
		    	"\n\t\t \t      where vac9.vendor_article_id2 = mai9.vendor_article_id " +
		    	"\n\t\t         )  " +
		    	"\n\t\t \t  + (select case when sum(adj.quantity) is null then 0 else sum(adj.quantity) end from vendor_article_stock_adj adj where adj.vendor_article_id = mai9.vendor_article_id))  " +
		    	"\n\t\t \t      from master_article_index mai9 inner join vendor_article va9 on va9.vendor_article_id = mai9.vendor_article_id inner join article a9 on a9.article_id = va9.article_id " +
		    	"\n\t\t \t       where mai9.visible_master_vendor_article_id = mai.visible_master_vendor_article_id and mai9.root_vendor_article_id = mai.root_vendor_article_id and mai9.cache_is_leaf = 1 " +
		    	"\n\t\t \t       ) " +
		    	"\n\t\t \t end  " +
		    	"\n\t\t end, " +
	    		"\n " +
		    	"\n      (select sum(case when va9.order_type_domain_id = 5056 then 999 else case when va9.quantity is null then 0 else va9.quantity end end " +
		    		"\n            \t\t \t\t - (select max(case when vac9.override_quantity is null then 0 else vac9.override_quantity end) " +
		    		"\n            \t\t \t\t    from vendor_article_clsfn vac9  " +
		    		"\n            \t\t \t\t    where vac9.vendor_article_id2 = mai9.vendor_article_id  " +
		    		"\n            \t\t \t\t    and (a9.article_type_domain_id = 1016"
		    		+ " or vac9.vendor_article_clsfn_id = vac.vendor_article_clsfn_id)) " +
		    "\n " +
		    "\n            \t\t \t\t          + (select case when sum(adj.quantity) is null then 0 else sum(adj.quantity) end " +
		    "\n            \t\t \t\t                from vendor_article_stock_adj adj  " +
		    "\n            \t\t \t\t                where adj.vendor_article_id = mai9.vendor_article_id)) " +
		    "\n " +
	    		"\n            \t\t \t\t            from master_article_index mai9  " +
	    		"\n            \t\t \t\t              inner join vendor_article va9 on va9.vendor_article_id = mai9.vendor_article_id " +
	    		"\n            \t\t \t\t              inner join article a9 on a9.article_id = va9.article_id  " +
                "\n            \t\t \t\t            where mai9.visible_master_vendor_article_id = mai.visible_master_vendor_article_id " +
                "\n                                       and mai9.root_vendor_article_id = mai.root_vendor_article_id " +
            	"\n                                            and (mai9.cache_is_visible_as_listing = 1 or mai9.cache_website_display_mode_domain_id <> 7601 or va9.vendor_article_id = va.vendor_article_id or exists(select 1 from vendor_article_clsfn vac9 where vac9.vendor_article_id2 = va9.vendor_article_id and vac9.vendor_article_id1 = va.vendor_article_id) or exists(select 1 from vendor_article_clsfn vac9 inner join vendor_article_clsfn vac9a on vac9a.vendor_article_id2 = vac9.vendor_article_id1 where vac9.vendor_article_id2 = va9.vendor_article_id and vac9a.vendor_article_id1 = va.vendor_article_id)) " +
            	"\n           \t\t \t\t                   and mai9.cache_is_leaf = 1), " +
            	"\n      coalesce((select sum(adj.quantity) from vendor_article_stock_adj adj where adj.vendor_article_id = mai.vendor_article_id),0)  " +
	    		"\n from vendor_article_clsfn vac inner join vendor_article va on va.vendor_article_id = vac.vendor_article_id2  inner join master_article_index mai on mai.vendor_article_id = va.vendor_article_id inner join article a on a.article_id = va.article_id " + additionalWhereClause +
	    		"\n FOR UPDATE  " +
	    		"\n ON DUPLICATE KEY UPDATE cache_visible_quantity=VALUES(cache_visible_quantity), cache_quantity=VALUES(cache_quantity), cache_reserved_quantity=VALUES(cache_reserved_quantity) ";

      return sql;
	};

	public String getMasterArticleIndexQuantitUpdateSQLPart1(boolean fromTrigger)
	{
        // Parts 1 to 4 run in order: create, fill, upsert from, drop. fromTrigger adds a "t" so
        // the trigger path uses its own table name. IF NOT EXISTS keeps an existing table and its
        // rows, so Part 4 must run before the next Part 2 or the insert can meet duplicate keys.
        String sql = "CREATE TEMPORARY TABLE IF NOT EXISTS `temp_inclusion_list3" + (fromTrigger ? "t" : "") + "` (`root_vendor_article_id` int(11) default '0', `visible_master_vendor_article_id` int(11) default '0',  `quantity` int(11) NULL default NULL, `visible_quantity` int(11) NULL default NULL, `clsfn_override_quantity` int(11) NULL default NULL, `reserved_quantity` int(11) NULL default NULL, PRIMARY KEY  (`visible_master_vendor_article_id`,`root_vendor_article_id`) )";
	    return sql;
	};

	public String getMasterArticleIndexQuantitUpdateSQLPart2(String additionalWhereClause, boolean fromTrigger)
	{
	    // One row per (root, visible master), matching the temp table's primary key. quantity
	    // counts 999 for types 1013/1015 or order type 5051, while visible_quantity counts 999
	    // only for 5056. reserved_quantity sums adjustments over every article sharing the visible
	    // master.
	    String sql = "insert into temp_inclusion_list3" + (fromTrigger ? "t" : "") + " (`root_vendor_article_id`, `visible_master_vendor_article_id` ,`quantity`, `visible_quantity`,`clsfn_override_quantity` ,`reserved_quantity`)" +
		    	"\n select distinct root_vendor_article_id, visible_master_vendor_article_id, " +
		    	"\n  sum(case when a.article_type_domain_id in (1013,1015) or va.order_type_domain_id = 5051 then 999 else case when va.quantity is null then 0 else va.quantity end end), " +
		    	"\n  sum(case when va.order_type_domain_id = 5056 then 999 else case when va.quantity is null then 0 else va.quantity end end), " +
		    	"\n  coalesce((select max(case when vac9.override_quantity is null then 0 else vac9.override_quantity end) from vendor_article_clsfn vac9  where vac9.vendor_article_id2 = mai.vendor_article_id) ,0), " +
				"\n  coalesce((select sum(case when adj.quantity is null then 0 else adj.quantity end) from vendor_article_stock_adj adj inner join master_article_index mai9c on mai9c.vendor_article_id = adj.vendor_article_id where mai9c.visible_master_vendor_article_id = mai.visible_master_vendor_article_id),0) " +
		    	"\n from master_article_index mai inner join vendor_article va on va.vendor_article_id = mai.vendor_article_id " + additionalWhereClause + " inner join article a on a.article_id = va.article_id " +
		    	"\n where visible_master_vendor_article_id is not null " +
		    	"\n group by root_vendor_article_id, visible_master_vendor_article_id ";
		    return sql;
    };

	public String getMasterArticleIndexQuantitUpdateSQLPart3(String additionalWhereClause, String createdBy, boolean fromTrigger)
	{
		String sql = "INSERT INTO master_article_index (vendor_article_id,root_vendor_article_id,created_by,cache_visible_quantity, cache_quantity, cache_reserved_quantity) " +
				"\n select distinct mai.vendor_article_id, mai.root_vendor_article_id, 'websiteupd', " +
				" \n case when a.article_type_domain_id in (1013,1015) or va.order_type_domain_id in (5051,5056) then 999 else ";

		// Each value is quantity - override + reserved, for example 40 - 5 + (-3) = 32. A hidden
		// leaf of type 1016 uses its own va.quantity instead, for example 8 - 5 - 3 = 0, and a
		// null quantity gives 0.
		sql = sql +
				"\n  case when mai.cache_is_visible_as_listing = 0 and mai.cache_is_leaf = 1 and a.article_type_domain_id = 1016 then " +
				"\n   case when va.quantity is null then 0 else va.quantity - til3.clsfn_override_quantity + til3.reserved_quantity end  " +
				"\n  else " +
				" \n   til3.quantity - til3.clsfn_override_quantity + til3.reserved_quantity " +
				"\n  end " +
				"\n end, " +
				"\n case when va.order_type_domain_id = 5056 then 999 else ";

		sql = sql +
				"\n  case when mai.cache_is_visible_as_listing = 0 and mai.cache_is_leaf = 1 and a.article_type_domain_id = 1016 then " +
				"\n   case when va.quantity is null then 0 else va.quantity - til3.clsfn_override_quantity + til3.reserved_quantity end  " +
				"\n  else " +
				" \n   case when til3.visible_quantity is null then 0 else til3.visible_quantity - til3.clsfn_override_quantity + til3.reserved_quantity end " +
				"\n  end " +
				"\n end, " +
				"\n til3.reserved_quantity " +
				"\n from vendor_article_clsfn vac inner join vendor_article va on va.vendor_article_id = vac.vendor_article_id2 " +
				" inner join master_article_index mai on mai.vendor_article_id = va.vendor_article_id " +
				"inner join temp_inclusion_list3" + (fromTrigger ? "t" : "") + " til3 on til3.root_vendor_article_id = mai.root_vendor_article_id and til3.visible_master_vendor_article_id = mai.visible_master_vendor_article_id " +
				"inner join article a on a.article_id = va.article_id " + additionalWhereClause +
				"\n FOR UPDATE " +
				"\n ON DUPLICATE KEY UPDATE cache_visible_quantity=VALUES(cache_visible_quantity), cache_quantity=VALUES(cache_quantity), cache_reserved_quantity=VALUES(cache_reserved_quantity) ";
		return sql;
	};

	public String getMasterArticleIndexQuantitUpdateSQLPart4(boolean fromTrigger)
	{
        // There is no IF EXISTS, so this fails unless Part 1 ran on the same connection.
        String sql = "DROP TABLE `temp_inclusion_list3" + (fromTrigger ? "t" : "") + "`";
	    return sql;
	};

	public String getMasterListClassIndexSQLPart1()
	{
		String sql =
				"\n INSERT INTO master_list_class_index (root_vendor_article_id, list_class_clsfn_domain_id, list_class_type_domain_id, list_class_hdr_id, list_class_id, description, member_count, visible_member_count)  " +
						"\n select " +
						"\n  mai.root_vendor_article_id, " +
						"\n  lcc.list_class_clsfn_domain_id,  lcc.list_class_type_domain_id , lc.list_class_hdr_id, " +
						"\n  lc.list_class_id, lc.description, count(distinct mai.visible_master_vendor_article_id), " +
						"\n  count(distinct case when mai.cache_visible_quantity > 0 then mai.visible_master_vendor_article_id else null end) " +
						"\n  from list_class lc " +
						"\n  inner join list_class_clsfn lcc on lcc.list_class_id = lc.list_class_id " +
						"\n  inner join master_article_index mai on mai.vendor_article_id = lcc.object_id " +
						"\n  inner join vendor_article va on va.vendor_article_id = lcc.object_id inner join article a on a.article_id = va.article_id " +
						"\n  group by lcc.list_class_clsfn_domain_id,  lcc.list_class_type_domain_id , lc.list_class_hdr_id, lc.list_class_id, lc.description " +
						"\n  FOR UPDATE " +
						"\n  ON DUPLICATE KEY UPDATE description=VALUES(description), member_count=VALUES(member_count), visible_member_count=VALUES(visible_member_count) ";
		return sql;
	}

	/**
	 * This expects an alias vacd<num> to be joined earlier; with "2" it joins ds2 on vacd2. The
	 * outer join keeps rows with no matching scheme, and only offers strictly between offer_start
	 * and offer_end count.
	 */
	private static String getDSSubClause(String num) {
		String result = "\n      left outer join discount_scheme ds" + num + " on ds" + num + ".discount_scheme_id = vacd" + num + ".discount_scheme_id and ds" + num + ".scheme_type_domain_id = 1080" +
				" and ds"+num+".activation_type_domain_id not in (1093,1094) and ds" + num + ".offer_start < now() and ds" + num + ".offer_end > now() ";
		return result;
	};
}
