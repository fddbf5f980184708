/*
 * Holds the DDL for the website index tables and builds INSERT ... SELECT statements that flatten
 * one root's classification hierarchy into those tables. The category builder writes ancestor and
 * descendant category pairs into master_recursed_category_index. The article builder reads that
 * table, so it must run after the category table has been filled for the same root. The option
 * builder works from master_article_index alone. Each builder writes the root id into the SQL text
 * and returns the statement without running it.
 */
package co.obvanex.model.website;

public class WebsiteTables {
	
	/**
	 * Redirect table that maps an old URL to a new URI, with an index on oldURL so rows can be
	 * found by the old address.
	 */
	public static final String META_REDIRECT_CREATE = "CREATE TABLE `meta_redirect` ( `meta_redirect_id` int(11) NOT NULL auto_increment,  `oldURL` varchar(255) NULL default NULL,  `newURI` varchar(255) NULL default NULL,  `updated_on` timestamp NOT NULL,  PRIMARY KEY  (`meta_redirect_id`),  KEY `ndx_meta_redirect_old_url` (`oldURL`)) ENGINE=InnoDB";

	/**
	 * Holds one row per category and article pair; the primary key on (vendor_article_id,
	 * category_vendor_article_id) lets each pair appear only once.
	 */
	public static final String MASTER_RECURSED_ARTICLE_INDEX_CREATE = 
		 "CREATE TABLE `master_recursed_article_index` ( `category_vendor_article_id` int(11) NOT NULL," + 
		 "  `vendor_article_id` int(11) NOT NULL," +
		 "  `vendor_article_clsfn_id` int(11) NOT NULL," +
		 "  PRIMARY KEY (`vendor_article_id`,`category_vendor_article_id`)" +
		 "  ) ENGINE=InnoDB DEFAULT CHARSET=latin1 ";
	
	public static final String MASTER_RECURSED_CATEGORY_INDEX_CREATE = 		
		 "CREATE TABLE `master_recursed_category_index` (" +
		 "  `master_category_vendor_article_id` int(11) NOT NULL,"+
		 "  `child_category_vendor_article_id` int(11) NOT NULL,"+
		 "  PRIMARY KEY (`master_category_vendor_article_id`,`child_category_vendor_article_id`)"+
		 "  ) ENGINE=InnoDB DEFAULT CHARSET=latin1 ";	

	
	/**
	 * Keyed by (vendor_article_id, opt_id), so an article can store a given option at only one
	 * level.
	 */
	public static final String MASTER_RECURSED_OPT_INDEX_CREATE= 
		 "CREATE TABLE `master_recursed_opt_index` ("+
		 "  `vendor_article_id` int(11) NOT NULL,"+
		 "  `opt_id` int(11) NOT NULL,"+
		 "  `level` int(11) NOT NULL,"+
		 "  PRIMARY KEY  (`vendor_article_id`,`opt_id`)"+
		 "  ) ENGINE=InnoDB DEFAULT CHARSET=latin1";	
	
	
	
	/**
	 * Unlike the other tables, this one uses MyISAM, and its updated_on column refreshes itself on
	 * every update.
	 */
	public static final String VENDOR_ARTICLE_STATIC_COMPONENTS = 
		" CREATE TABLE `vendor_article_static_component` ("+
		"  `vendor_article_static_component_id` int(11) NOT NULL auto_increment,"+
		"  `root_vendor_article_id` int(11) NOT NULL default '9',"+
		"  `vendor_article_id` int(11) NOT NULL default '0',"+
		"  `master_vendor_article_id` int(11) NOT NULL default '0',"+
		"  `type` varchar(50) default NULL,"+
		"  `url` text,"+
		"  `updated_on` timestamp NOT NULL default CURRENT_TIMESTAMP on update CURRENT_TIMESTAMP,"+
		"  `created_on` timestamp NOT NULL default '0000-00-00 00:00:00',"+
		"  `created_by` varchar(20) NOT NULL default 'website',"+
		"  PRIMARY KEY  (`vendor_article_static_component_id`)"+
		"  ) ENGINE=MyISAM AUTO_INCREMENT=40 DEFAULT CHARSET=latin1; "; 
	
	
/**
 * Returns a UNION that pairs each category with every descendant up to maxlevel levels below it,
 * within one root.
 */
public static String getMasterRecursedCategoryPopulateSql(int maxlevel, int rootVAId) {
        // This is a plain insert: a pair already in the table raises a duplicate-key error, unlike
        // the insert ignore used by the other builders.
        String sql = "insert into master_recursed_category_index (master_category_vendor_article_id, child_category_vendor_article_id )";
        sql += " \n SELECT distinct  mci.vendor_article_id,  mci1.vendor_article_id  \n FROM master_clsfn_index mci  join master_clsfn_index mci1 on mci.vendor_article_id = mci1.parent_vendor_article_id  \n WHERE mci.root_vendor_article_id =  " + rootVAId + " and mci1.root_vendor_article_id = " + rootVAId;
        // Branch i reaches i levels down by chaining copies of master_clsfn_index through
        // parent_vendor_article_id. For example, maxlevel 3 adds branches for depths 2 and 3, and
        // the depth-3 branch joins mci, mci1, mci2 and mci3 and selects mci3 as the child. A
        // maxlevel below 2 leaves only direct children.
        for (int i = 2; i <= maxlevel; i++) {
            sql += "\n UNION  select distinct  mci.vendor_article_id,  mci" + i + ".vendor_article_id " + " from master_clsfn_index mci " +
                    " join master_clsfn_index mci1 on mci.vendor_article_id = mci1.parent_vendor_article_id ";
            for (int j = 2; j <= i; j++) {
                // Alias mciN joins to alias mci(N-1), so each link in the chain steps exactly one
                // parent level down.
                sql += " join master_clsfn_index mci" + j + " on mci" + (j - 1) + ".vendor_article_id = mci" + j + ".parent_vendor_article_id ";
            }
            sql += " where mci.root_vendor_article_id =  " + rootVAId;
            // The root filter is applied to every alias, which keeps the whole chain inside one
            // root's tree.
            for (int j = 1; j <= i; j++) {
                sql += " and mci" + j + ".root_vendor_article_id =   " + rootVAId;
            }

        }
        return sql;
    }

    /**
     * Produces (category, article, classification) rows from three SELECT branches. Each branch
     * maps master ids to this root's vendor_article_id through master_article_index, and keeps the
     * highest vendor_article_clsfn_id for each pair.
     */
    public static String getMasterRecursedArticlePopulateSql(int rootVAId) {
        // The first branch credits each ancestor category with the articles classified under any
        // of its descendants, limited to ancestors found in this root's master_clsfn_index.
        String sql = "insert ignore into master_recursed_article_index (category_vendor_article_id, vendor_article_id, vendor_article_clsfn_id )  " +
                "\n SELECT distinct  mrci.master_category_vendor_article_id,  mai.vendor_article_id,max(vac.vendor_article_clsfn_id)  \n FROM master_recursed_category_index mrci  " +
                "join vendor_article_clsfn vac on vac.vendor_article_id1 = mrci.child_category_vendor_article_id  " +
                "join master_article_index mai on mai.master_vendor_article_id = vac.vendor_article_id2 and mai.root_vendor_article_id =" + rootVAId +
                " join master_clsfn_index mci on mci.vendor_article_id = mrci.master_category_vendor_article_id and mci.root_vendor_article_id =" + rootVAId +
                " group by 1,2 ";
        // UNION drops only rows that match in all three columns, so two branches can yield the
        // same pair with different classification ids; insert ignore keeps one of them and skips
        // the rest on the primary key.
        sql += " \n UNION ";
        // The second branch covers articles classified directly under the root article itself.
        sql += " \n SELECT vac.vendor_article_id1, mai.vendor_article_id, max(vac.vendor_article_clsfn_id) ";
        sql += " \n FROM vendor_article_clsfn vac ";
        sql += " join master_article_index mai on mai.master_vendor_article_id = vac.vendor_article_id2 and mai.root_vendor_article_id =" + rootVAId +
                " and vac.vendor_article_id1 =" + rootVAId +
                " group by 1,2 ";

        sql += " \n UNION ";
        // The third branch credits the child category itself with the articles classified directly
        // under it.
        sql += " \n SELECT vac.vendor_article_id1, mai.vendor_article_id, max(vac.vendor_article_clsfn_id) ";
        sql += " \n FROM master_recursed_category_index mrci ";
        sql += " join vendor_article_clsfn vac on vac.vendor_article_id1 = mrci.child_category_vendor_article_id ";
        sql += " join master_article_index mai on mai.master_vendor_article_id = vac.vendor_article_id2 and mai.root_vendor_article_id =" + rootVAId;
        sql += " group by 1,2 ";
        return sql;
    }
	
	/**
	 * Emits one branch per option slot, cache_option_id1 to cache_option_id4, for leaf articles of
	 * this root with cache_article_type_domain_id 1016, and skips null slots. Slot 1 is labelled
	 * level 1, and slots 2 to 4 are all labelled level 2.
	 */
	public static String getMasterRecursedOptPopulateSql(int rootVAId)
	{
		// insert ignore matters here because UNION keeps rows that differ only in level. For
		// example, the same option in slots 1 and 2 yields a level 1 row and a level 2 row, and
		// the (vendor_article_id, opt_id) key admits only one of them.
		String sql = "insert ignore into master_recursed_opt_index (vendor_article_id, opt_id, level) ";
		sql += " \n SELECT vendor_article_id, cache_option_id1, 1 as 'level' ";
		sql += " \n FROM master_article_index ";
		sql += " \n WHERE root_vendor_article_id = "+rootVAId ;
		sql += " and cache_is_leaf = 1 ";
		sql += " and cache_article_type_domain_id = 1016 ";
		sql += " and cache_option_id1 is not null ";
		sql += " \n UNION ";
		sql += " \n SELECT vendor_article_id, cache_option_id2, 2 as 'level' ";
		sql += " \n FROM master_article_index ";
		sql += " \n WHERE root_vendor_article_id = "+rootVAId ;
		sql += " and cache_is_leaf = 1 ";
		sql += " and cache_article_type_domain_id = 1016 ";
		sql += " and cache_option_id2 is not null ";
		sql += " \n UNION ";
		sql += " \n SELECT vendor_article_id, cache_option_id3, 2 as 'level' ";
		sql += " \n FROM master_article_index ";
		sql += " \n WHERE root_vendor_article_id = "+rootVAId ;
		sql += " and cache_is_leaf = 1 ";
		sql += " and cache_article_type_domain_id = 1016 ";
		sql += " and cache_option_id3 is not null ";
		sql += " \n UNION ";
		sql += " \n SELECT vendor_article_id, cache_option_id4, 2 as 'level' ";
		sql += " \n FROM master_article_index ";
		sql += " \n WHERE root_vendor_article_id = "+rootVAId ;
		sql += " and cache_is_leaf = 1 ";
		sql += " and cache_article_type_domain_id = 1016 ";
		sql += " and cache_option_id4 is not null ";
		return sql;
	}

}
