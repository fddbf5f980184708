package co.obvanex.model.website;

import co.obvanex.model.utils.helpers.LoggingInterface;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * Builds the master_article_index rows for the root returned by getRootId(). Every statement here
 * is scoped to that root, and each one is logged before it runs.
 */
public class WebSite implements Serializable, LoggingInterface{

	/**
	 * Indexes each article of type 1016 under this root that is not indexed yet, walking up to
	 * four classification levels through vendor_article_id1. It runs only where the nearest type
	 * 1010 ancestor is already indexed for this root, so addAllArticlesForThisRootId must have run
	 * first.
	 */
	void addAllOptionsForMasterArticlesWithinRootId(Statement stmt)
			throws SQLException {
		String sql;
		//add the options only for the master article level, not for the sizes themselves
		sql = " insert into master_article_index (vendor_article_id,root_vendor_article_id,master_vendor_article_id,visible_master_vendor_article_id,\n" +
				" cache_is_leaf,cache_option_id1,cache_option_id2,cache_option_id3,cache_option_id4,\n" +
				" cache_option_desc1,cache_option_desc2,cache_option_desc3,cache_option_desc4,cache_website_display_mode_domain_id,cache_override_quantity, cache_article_type_domain_id) \n" +
				" select va.vendor_article_id, "+getRootId()+","+
				"\n          case when a1.article_type_domain_id = 1010 then va1.vendor_article_id else "+
				"\n            case when a2.article_type_domain_id = 1010 then va2.vendor_article_id else "+
				"\n              case when a3.article_type_domain_id = 1010 then va3.vendor_article_id else "+
				"\n                case when a4.article_type_domain_id = 1010 then va4.vendor_article_id else "+
				"\n                    null "+
				"\n                end "+
				"\n              end "+
				"\n            end "+
				"\n          end master_vendor_article_id, "+
				"\n          case when a.article_type_domain_id = 1010 or (a.article_type_domain_id = 1016 and oh1.website_display_mode_domain_id = "+7601+") then va.vendor_article_id else "+
				"\n            case when a1.article_type_domain_id = 1010 or (a1.article_type_domain_id = 1016 and oh2.website_display_mode_domain_id = "+7601+") then va1.vendor_article_id else "+
				"\n              case when a2.article_type_domain_id = 1010 or (a2.article_type_domain_id = 1016 and oh3.website_display_mode_domain_id = "+7601+") then va2.vendor_article_id else "+
				"\n                case when a3.article_type_domain_id = 1010 or (a3.article_type_domain_id = 1016 and oh4.website_display_mode_domain_id = "+7601+") then va3.vendor_article_id else "+
				"\n                    null "+
				"\n                end "+
				"\n              end "+
				"\n            end "+
				"\n          end visible_master_vendor_article_id, "+
				"\n          case when a.article_type_domain_id = 1016 and (select count(*) from vendor_article_clsfn vac5, vendor_article va5, article a5 where vac5.vendor_article_id1 = va.vendor_article_id and va5.vendor_article_id = vac5.vendor_article_id2 and a5.article_id = va5.article_id and a5.article_type_domain_id = 1016) = 0 then 1 else 0 end, "+
				"\n          od1.option_id, od2.option_id, od3.option_id, od4.option_id, "+
				"\n          od1.description, od2.description, od3.description, od4.description, "+
				"\n          oh1.website_display_mode_domain_id website_display_mode_domain_id, "+
				"\n          max(case when vac1.override_quantity is null then 0 else vac1.override_quantity end+ "+
				"\n            case when vac2.override_quantity is null then 0 else vac2.override_quantity end+ "+
				"\n            case when vac3.override_quantity is null then 0 else vac3.override_quantity end+ "+
				"\n            case when vac4.override_quantity is null then 0 else vac4.override_quantity end) override_quantity, "+
				"\n          a.article_type_domain_id "+
				"\n from vendor_article va left outer join master_article_index mai on mai.vendor_article_id = va.vendor_article_id and mai.root_vendor_article_id = "+getRootId()+" "+
				"\n      inner join article a on a.article_id = va.article_id and a.article_type_domain_id = 1016 "+
				"\n      inner join vendor_article_clsfn vac1 on vac1.vendor_article_id2 = va.vendor_article_id "+
				"\n      left outer join option_data od1 on od1.option_id = vac1.option_id "+
				"\n      left outer join option_hdr oh1 on oh1.option_hdr_id = od1.option_hdr_id "+
				"\n      left outer join vendor_article va1 on va1.vendor_article_id = vac1.vendor_article_id1 "+
				"\n      left outer join article a1 on a1.article_id = va1.article_id and a1.article_type_domain_id = 1010 "+
				"\n      left outer join vendor_article_clsfn vac2 on vac2.vendor_article_id2 = vac1.vendor_article_id1 "+
				"\n      left outer join option_data od2 on od2.option_id = vac2.option_id "+
				"\n      left outer join option_hdr oh2 on oh2.option_hdr_id = od2.option_hdr_id "+
				"\n      left outer join vendor_article va2 on va2.vendor_article_id = vac2.vendor_article_id1 "+
				"\n      left outer join article a2 on a2.article_id = va2.article_id and a2.article_type_domain_id = 1010 "+
				"\n      left outer join vendor_article_clsfn vac3 on vac3.vendor_article_id2 = vac2.vendor_article_id1 "+
				"\n      left outer join option_data od3 on od3.option_id = vac3.option_id "+
				"\n      left outer join option_hdr oh3 on oh3.option_hdr_id = od3.option_hdr_id "+
				"\n      left outer join vendor_article va3 on va3.vendor_article_id = vac3.vendor_article_id1 "+
				"\n      left outer join article a3 on a3.article_id = va3.article_id and a3.article_type_domain_id = 1010 "+
				"\n      left outer join vendor_article_clsfn vac4 on vac4.vendor_article_id2 = vac3.vendor_article_id1 "+
				"\n      left outer join option_data od4 on od4.option_id = vac4.option_id "+
				"\n      left outer join option_hdr oh4 on oh4.option_hdr_id = od4.option_hdr_id "+
				"\n      left outer join vendor_article va4 on va4.vendor_article_id = vac4.vendor_article_id1 "+
				"\n      left outer join article a4 on a4.article_id = va4.article_id and a4.article_type_domain_id = 1010 "+
				"\n where mai.vendor_article_id is null and (select count(*) from master_article_index mai where mai.root_vendor_article_id = "+getRootId()+
				"\n        and mai.vendor_article_id = "+
				"\n         case when a1.article_type_domain_id = 1010 then va1.vendor_article_id else "+
				"\n            case when a2.article_type_domain_id = 1010 then va2.vendor_article_id else "+
				"\n               case when a3.article_type_domain_id = 1010 then va3.vendor_article_id else "+
				"\n                  case when a4.article_type_domain_id = 1010 then va4.vendor_article_id else "+
				"\n                     null "+
				"\n                  end "+
				"\n               end "+
				"\n            end "+
				"\n          end "+
				"\n       ) > 0 "+
				"\n  and (a1.article_type_domain_id = 1010 or a2.article_type_domain_id = 1010 or a3.article_type_domain_id = 1010 or a4.article_type_domain_id = 1010) "+
				"\n group by 1,2,3,4,5,6,7,8,9,10,11,12,13,14,16 ";

		writeToLog("sql23434: "+sql);

		// getRootId() is concatenated straight into this statement, as it is in every statement
		// here.
		new RetryAdapter(this, stmt, sql, "Controlled exception building master_article_index addAllOptionsForMasterArticlesWithinRootId (retry in 10 seconds)",5);
	}
	

	/**
	 * Copies the option tags of option articles to their visible master article.
	 */
	private void addAllOptionsTagsToMasterArticle(Statement stmt, boolean fromWebService)
			throws SQLException {
		// Copies only list_class_clsfn rows with domain 5150 from type 1016 articles whose option
		// header display mode is not 7601. The join to lcc_to_master skips tags the visible master
		// already has, and distinct stops one insert from adding the same tag twice.
		String sql = "insert into list_class_clsfn (list_class_id, object_id, list_class_type_domain_id, list_class_clsfn_domain_id, created_by) "+
		" select distinct lcc.list_class_id, mai.visible_master_vendor_article_id, lcc.list_class_type_domain_id, lcc.list_class_clsfn_domain_id, 'webinit' "+
		" FROM vendor_article va  "+
		" inner join master_article_index mai on mai.vendor_article_id = va.vendor_article_id "+
		" inner join article a on a.article_id = va.article_id "+
		" inner join vendor_article_clsfn vac on vac.vendor_article_id2 = va.vendor_article_id "+
		" inner join option_data od on od.option_id = vac.option_id  "+
		" inner join option_hdr oh on oh.option_hdr_id = od.option_hdr_id  "+
		" inner join list_class_clsfn lcc on lcc.object_id = va.vendor_article_id "+
		" left outer join list_class_clsfn lcc_to_master on lcc_to_master.list_class_id = lcc.list_class_id and lcc_to_master.object_id = mai.visible_master_vendor_article_id "+
		" where a.article_type_domain_id = 1016 "+
        " and oh.website_display_mode_domain_id <> 7601 "+
        " and lcc.list_class_clsfn_domain_id = 5150 "+
        " and lcc_to_master.list_class_id is null";

		writeToLog("sql782887: "+sql);

		new RetryAdapter(this, stmt, sql, "Controlled exception building master_article_index addAllOptionsTagsToMasterArticle (retry in 10 seconds)",5);
	}
	
	
	/**
	 * MySQL REPLACE deletes any existing row that clashes on a primary or unique key before
	 * inserting, so rerunning for the same root overwrites rows instead of failing on them.
	 * cache_is_leaf is 1 only for types 1010 and 1016 that have no child of type 1016.
	 */
	void addAllArticlesForThisRootId(Statement stmt, boolean fromWebService)
			throws SQLException {
		String sql;
		
		sql = 
		"replace into master_article_index (vendor_article_id, root_vendor_article_id, master_vendor_article_id, visible_master_vendor_article_id, cache_is_leaf, cache_override_quantity, cache_article_type_domain_id, cache_picture_blob_storage_id, cache_picture_bs_created_on) "+
		"select distinct case when mai.vendor_article_id is null then va.vendor_article_id else 1 end, "+getRootId()+", case when mai.vendor_article_id is null then va.vendor_article_id else 1 end, case when mai.vendor_article_id is null then va.vendor_article_id else 1 end, "+
		"case when a.article_type_domain_id in (1010,1016) "+
		" and (select count(*) from vendor_article_clsfn vac5, vendor_article va5, article a5 where vac5.vendor_article_id1 = va.vendor_article_id and va5.vendor_article_id = vac5.vendor_article_id2 and a5.article_id = va5.article_id and a5.article_type_domain_id = 1016) = 0 then 1 else 0 end, "+
		" vac.override_quantity, a.article_type_domain_id, a.picture_blob_storage_id,bsp.created_on "+
		" from vendor_article va "+
		" left outer join master_article_index mai on mai.vendor_article_id = va.vendor_article_id and mai.master_vendor_article_id = va.vendor_article_id and mai.root_vendor_article_id = "+getRootId()+
		" inner join vendor_article_clsfn vac on vac.vendor_article_id2 = va.vendor_article_id "+
		" left outer join vendor_article_clsfn vac1 on vac1.vendor_article_id2 = vac.vendor_article_id1 "+
		" inner join article a on a.article_id = va.article_id "+
		" left outer join blob_storage bsp on bsp.blob_storage_id = a.picture_blob_storage_id";
		
		// Outside the web service path, rows are limited to classifications under this root or its
		// master_clsfn_index entries, with types 1010 and 1015. The web service path takes every
		// type 1010 article and applies no root filter.
		if (!fromWebService){		
			//restrict to articles classified under the root id
			sql +=
			" where (vac.vendor_article_id1 in (select mci.vendor_article_id from master_clsfn_index mci where mci.root_vendor_article_id = "+getRootId()+") "+
			"    or vac.vendor_article_id1 = "+getRootId();	
			// This piece closes the bracket opened in the previous append. Both pieces have to
			// change together to keep the where clause balanced.
			sql +=
			"    or (vac1.vendor_article_id1 is null or vac1.vendor_article_id1 in (select mci.vendor_article_id from master_clsfn_index mci where mci.root_vendor_article_id = "+getRootId()+")) "+
			" )";
						
			sql += " and a.article_type_domain_id in (1010,1015) ";
		} else {
			sql += " where a.article_type_domain_id = 1010 ";
		}
		
		writeToLog("sql782888: "+sql);

		new RetryAdapter(this, stmt, sql, "Controlled exception building master_article_index addAllArticlesForThisRootId (retry in 10 seconds)",5);
	}

	/**
	 * The order matters. All rows are reset to hidden, then type 1016 rows are set, then the
	 * snapshot is taken, then stand-alone type 1010 rows are shown only if their master is not
	 * already visible. Reordering these steps changes which rows end up listed.
	 */
	void updateAllArticlesVisible(Statement stmt)
			throws SQLException {
		String sql;
		//default all articles of this root to being hidden
		sql = "update master_article_index set cache_is_visible_as_listing = 0 where root_vendor_article_id = "+getRootId();
		
		writeToLog(sql);
		
		new RetryAdapter(this, stmt, sql, "Controlled exception building master_article_index (retry in 10 seconds)",5);
		
		//set option leaf nodes to being visible
		if (isSkipMarkArticleWithOptionNotAsIndividualArticles())
			writeToLog("isSkipMarkArticleWithOptionNotAsIndividualArticles set to true, so support for articel as individual options is turned off");
		
		// When the skip flag is set, type 1016 rows stay hidden after the reset above, and only
		// the stand-alone step below can make rows visible.
		if (!isSkipMarkArticleWithOptionNotAsIndividualArticles())
		{	
	        sql = "update master_article_index as mai_target \n" +
	        		" inner join \n" +
	        		" \t\t\t\t( \n"+
	        		"                  select  mai.vendor_article_id, mai.root_vendor_article_id, oh.option_hdr_id, mai.cache_is_leaf, \n"+
					" \t\t\t\t (a.article_type_domain_id = 1010   \n" +
					" \t\t\t\t        or (a.article_type_domain_id = 1016 and oh.website_display_mode_domain_id = "+7601+") \n" +
					" \t\t\t\t       ) as visible  \n"+
					" \t\t\t\t from master_article_index mai \n" +
					" \t\t\t\t inner join vendor_article va on va.vendor_article_id = mai.vendor_article_id \n" +
					" \t\t\t\t inner join article a on a.article_id = va.article_id   \n" +
					" \t\t\t\t  \n" +
					" \t\t\t\t left outer join vendor_article_clsfn vac1 on vac1.vendor_article_id2 = va.vendor_article_id \n" +
					" \t\t\t\t left outer join option_data od on od.option_id = vac1.option_id   \n" +
					" \t\t\t\t left outer join option_hdr oh on oh.option_hdr_id = od.option_hdr_id \n" +
					" \t\t\t\t  \n" +
					" \t\t\t\t where mai.root_vendor_article_id = "+getRootId()+" and a.article_type_domain_id = 1016 "+
					"\n                    ) "+
					"\n as mai_source on mai_source.vendor_article_id = mai_target.vendor_article_id and mai_source.root_vendor_article_id = mai_target.root_vendor_article_id "+
					"\n SET mai_target.cache_is_visible_as_listing = mai_source.visible ";
			writeToLog(sql);
			new RetryAdapter(this, stmt, sql, "Controlled exception building master_article_index (retry in 10 seconds)",5);
		}
		
		//get temp table list with master items already visible
			sql = "CREATE TEMPORARY TABLE IF NOT EXISTS `temp_inclusion_list2` (`master_vendor_article_id` int(11) NOT NULL  default '0',  PRIMARY KEY  (`master_vendor_article_id`) ) ";

			// Rows that were hidden by the reset are not copied, so the table holds only masters
			// with at least one listing already visible.
			sql += " as select distinct master_vendor_article_id from master_article_index where root_vendor_article_id = "+getRootId()+" and cache_is_visible_as_listing = 1 ";
			writeToLog(sql);
			new RetryAdapter(this, stmt, sql, "Controlled exception building master_article_index (retry in 10 seconds)",5);
			

			//turn cache_is_visible_as_listing on for stand alone articles whose master is not already visible
			sql = 
				" update master_article_index as mai_target \n"+
				" inner join \n"+
				"           (select  distinct mai.vendor_article_id, mai.root_vendor_article_id,1 as visible \n"+
				" \t\t\t from master_article_index mai   \n"+
				" \t\t\t inner join vendor_article va on va.vendor_article_id = mai.vendor_article_id \n"+
				" \t\t\t inner join article a on a.article_id = va.article_id \n"+
				" \t\t\t  \n"+
				" \t\t\t where mai.root_vendor_article_id = "+getRootId()+" and a.article_type_domain_id = 1010  ";
	               // Excludes stand-alone articles whose master already has a visible listing, so
	               // each master shows up at most once through this step.
	               sql +=
	               "\n               and mai.master_vendor_article_id not in (select til2.master_vendor_article_id from temp_inclusion_list2 til2) ";
	            sql +=            
	               "\n ) \n"+ 
	               "  \n"+
	               " as mai_source on mai_source.vendor_article_id = mai_target.vendor_article_id and mai_source.root_vendor_article_id = mai_target.root_vendor_article_id \n"+
	            " SET mai_target.cache_is_visible_as_listing = mai_source.visible ";
			writeToLog(sql);
			new RetryAdapter(this, stmt, sql, "Controlled exception building master_article_index (retry in 10 seconds)",5);

			
			
		// Drops the snapshot so the next call's CREATE IF NOT EXISTS builds a fresh one. Without
		// the drop, that CREATE would keep the old table and its stale ids.
		sql = "DROP TABLE `temp_inclusion_list2` ";

		writeToLog(sql);

		new RetryAdapter(this, stmt, sql, "Controlled exception building master_article_index updateAllArticlesVisible (retry in 10 seconds)",5);

	}
	
	void deleteMasterArticlesWithOptionsSetAsMaster(Statement stmt, int MySQLMaxLimit)
		throws SQLException
	{
		// When true, the delete and update statements are only logged and never executed.
		boolean debug = false;
		String sql, idList;

		String idList1;
		
		sql  = "select master_vendor_article_id from master_article_index where cache_website_display_mode_domain_id = 7601 and root_vendor_article_id = "+getRootId();
		writeToLog("deleted master article index rows 21a: "+sql);
		// The query and the deletes below share one Statement, and running another statement on it
		// closes this ResultSet, so every id is read into idLists before any delete or update is
		// issued.
		ResultSet rs = stmt.executeQuery(sql);
		if (debug)
			writeToLog("deleted master article index rows 21a: "+sql);
		
		idList = "";
		Vector<String> idLists = new Vector<String>();
		int counter = 0;
		
		while (rs.next())
		{
			if (!idList.equals(""))
				idList += ",";
			idList += rs.getInt(1);
			counter++;
			// Closes a chunk a little below MySQLMaxLimit. For example, a limit of 1000 gives
			// chunks of 990 ids. With a limit of 10 or less, every chunk holds a single id.
			if (counter >=MySQLMaxLimit-10) //split the ids into chunks to stay below the mysql limit
			{
				counter = 0;
				idLists.add(idList);
				idList = "";
			}
		}
		
		// Keeps the last partial chunk. If the query returned no ids, idLists stays empty and no
		// delete or update is run.
		if (!idList.equals(""))
			idLists.add(idList);
		
		for (int i = 0; i < idLists.size(); i++)
		{
			idList1 = idLists.get(i);
			if ((idList1!=null) && (!idList1.equals("")))
			{
				// The index is deleted first, and the update that follows then repoints every row
				// of this root that still names one of these ids as its visible master.
				sql = "delete from master_article_index where vendor_article_id in ("+idList1+") and root_vendor_article_id = "+getRootId();

				if (debug)
					writeToLog("deleted master article index rows 21b: "+sql);
				writeToLog("deleted master article index rows 21b: "+sql);
				if (!debug)
				{
					new RetryAdapter(this, stmt, sql, "Controlled exception building master_article_index (retry in 10 seconds)",5);
				}
				//reassign the visible master of rows that pointed at the deleted masters
				sql = "update master_article_index \n"+
				" set visible_master_vendor_article_id = (select distinct case when oh1.option_hdr_id is not null then vac1.vendor_article_id2 else case when oh2.option_hdr_id is not null then vac2.vendor_article_id2 else null end end \n"+
                                         "                                         from vendor_article_clsfn vac1   \n"+
                  						("                  \t\t\t\t\t\tleft outer join option_data od1 on od1.option_id = vac1.option_id \n"+
                  						"                  \t\t\t\t\t\tleft outer join option_hdr oh1 on oh1.option_hdr_id = od1.option_hdr_id and oh1.website_display_mode_domain_id = 7601 \n"+
                  						"                  \t\t\t\t\t\tleft outer join vendor_article_clsfn vac2 on vac2.vendor_article_id2 = vac1.vendor_article_id1 \n"+
                  						"                  \t\t\t\t\t\tleft outer join option_data od2 on od2.option_id = vac2.option_id \n"+
                  						"                  \t\t\t\t\t\tleft outer join option_hdr oh2 on oh2.option_hdr_id = od2.option_hdr_id and oh2.website_display_mode_domain_id = 7601 \n"+
                  						"               \t\t\t\t\t\t\twhere case when oh1.option_hdr_id is not null then vac1.vendor_article_id2 else case when oh2.option_hdr_id is not null then vac2.vendor_article_id2 else null end end is not null \n")+
 						 				(" \t\t\t\t\t\t\t\t\t\tand vac1.vendor_article_id2 = master_article_index.vendor_article_id   ) \n")+
						" where visible_master_vendor_article_id in ("+idList1+") and root_vendor_article_id = "+getRootId();
				// Rows whose visible master was just deleted get the first id that has option
				// header display mode 7601, checked first on the row's own classification and then
				// one level up. If neither matches, the subquery yields null.
				if (debug)
					writeToLog("deleted master article index rows 21b1: "+sql);
				writeToLog("cleared visible master rows 21b1: "+sql);
				if (!debug)
				{
					new RetryAdapter(this, stmt, sql, "Controlled exception building master_article_index (retry in 10 seconds)",5);
				}
			}
		}
	}
}
