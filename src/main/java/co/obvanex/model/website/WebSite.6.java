package co.obvanex.model.website;

import co.obvanex.model.TransactionManager;
import co.obvanex.model.utils.helpers.LoggingInterface;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * Builds the per-root category indexes in master_clsfn_index and master_clsfn_and_options_index,
 * after tidying the links in vendor_article_clsfn that those indexes are read from.
 */
public class WebSite implements Serializable, LoggingInterface
{
   
    /**
     * Root vendor_article_id that every statement below is restricted to.
     */
    private int rootId = 2;
    
    /**
     * Clears this root's rows from both index tables and commits, repairs vendor_article_clsfn
     * links, then inserts menu levels 1 to 7, the root at level 0, and the options index. Every
     * step runs on the caller's statement and commits on its connection.
     */
    void addCategoriesToMasterClsfnIndex(Statement stmt) throws Exception {
        // Set to true to log numbered checkpoints; the unguarded writeToLog calls run either way.
        boolean debug = false;
        if (debug) {
            writeToLog("addCategoriesToMasterClsfnIndex:10");
        }

        //Delete any categories from this root in master_clsfn_index
        String sql = "select vendor_article_id from master_clsfn_index where root_vendor_article_id = " + getRootId();
        // The delete text stops after "in ", so it is only complete once a list of ids is appended
        // to it.
        String delSql = "delete from master_clsfn_index where root_vendor_article_id = " + getRootId() + " and vendor_article_id in ";
        TransactionManager.performDeleteRows(stmt, sql, delSql, 
            null,
            true,
            true
        );
        if (debug) {
            writeToLog("addCategoriesToMasterClsfnIndex:20");
        }
        // Each clear is committed on its own, so if a later step throws, master_clsfn_index holds
        // no rows for this root until the method runs again.
        stmt.getConnection().commit();
        if (debug) {
            writeToLog("addCategoriesToMasterClsfnIndex:30");
        }
        
        //Delete any categories from this root in master_clsfn_and_options_index
        sql = "select vendor_article_id from master_clsfn_and_options_index where root_vendor_article_id = " + getRootId();
        delSql = "delete from master_clsfn_and_options_index where root_vendor_article_id = " + getRootId() + " and vendor_article_id in ";
        TransactionManager.performDeleteRows(stmt, sql, delSql, 
            null,
            true,
            true
        );
        if (debug) {
            writeToLog("addCategoriesToMasterClsfnIndex:40");
        }
        stmt.getConnection().commit();
        if (debug) {
            writeToLog("addCategoriesToMasterClsfnIndex:50");
        }

        boolean loop=true;
        int counter = 0;
        while (loop) {
            //Fix any duplicate category links
            sql = 
                "select min(vac.vendor_article_clsfn_id),va.vendor_article_id " +
                "from vendor_article va, article a, vendor_article_clsfn vac " +
                "where a.article_id=va.article_id and a.article_type_domain_id = 1013 " +
                "and vac.vendor_article_id2 = va.vendor_article_id " +
                "group by va.vendor_article_id " +
                "having count(*) > 1 ";

            ResultSet rs = stmt.executeQuery(sql);
            // Every id is read before any delete runs, since executing another statement on stmt
            // closes the ResultSet it still has open.
            ArrayList<Integer> al = new ArrayList<Integer>();
            while (rs.next()) {
                al.add(rs.getInt(1));
                writeToLog("CATEGORY WITH DUPLICATE PARENT CATEGORY DETECTED: deleting vendor_article_clsfn for vendor_article_clsfn_id = " + rs.getInt(1) + " for vendor_article_id: " + rs.getInt(2) + "   sql: " + sql);
            }        
            for (int i=0; i < al.size(); i++) {
                sql = 
                    "delete from vendor_article_clsfn " +
                    "where vendor_article_clsfn_id = " + al.get(i);
                // RetryAdapter is constructed only for what its constructor does; the instance is
                // not kept.
                new RetryAdapter(
                    null,
                    stmt,
                    sql,
                    "Controlled exception building master_clsfn_index (retry in 10 seconds)",
                    3
                );
            }
            // One pass deletes only the lowest vendor_article_clsfn_id per child. A child with
            // three parent links (ids 5, 8 and 12) loses 5 on the first pass and 8 on the second,
            // and the third pass finds nothing, leaving only 12. The counter allows at most 52
            // passes even if rows keep turning up.
            if (counter++ > 50 || al.size() <= 0 ) {
               loop = false;
            }
        }
        
        
        if (debug) {
            writeToLog("addCategoriesToMasterClsfnIndex:60");
        }
        loop=true;
        counter = 0;
        while (loop) {
            //Delete any categories that have an article as the parent category
            sql = 
                "select vac.vendor_article_clsfn_id " +
                " from vendor_article_clsfn vac " +
                " inner join vendor_article va1 on va1.vendor_article_id = vac.vendor_article_id1 " +
                " inner join article a1 on a1.article_id = va1.article_id and a1.article_type_domain_id = 1010 " +
                " inner join vendor_article va2 on va2.vendor_article_id = vac.vendor_article_id2 " +
                " inner join article a2 on a2.article_id = va2.article_id and a2.article_type_domain_id = 1013 ";
            ResultSet rs = stmt.executeQuery(sql);
            ArrayList<Integer> al = new ArrayList<Integer>();
            while (rs.next()) {
                al.add(rs.getInt(1));
                writeToLog("CATEGORY WITH ARTICLE AS PARENT DETECTED: deleting vendor_article_clsfn for vendor_article_clsfn_id = " + rs.getInt(1) + "   sql: " + sql);
            }        
            for (int i=0; i < al.size(); i++) {
                sql = 
                    "delete from vendor_article_clsfn " +
                    "where vendor_article_clsfn_id = " + al.get(i);
                new RetryAdapter(
                    null,
                    stmt,
                    sql,
                    "Controlled exception building master_clsfn_index (retry in 10 seconds)",
                    3
                );
            }
            // Each pass removes every link the query found, so the next pass normally finds none
            // and ends the loop. The same 52-pass limit applies.
            if (counter++ > 50 || al.size() <= 0 ) {
               loop = false;
            }
        }
        
        if (debug) {
            writeToLog("addCategoriesToMasterClsfnIndex:70");
        }
        

        //Find orphaned categories (not part of the web brochure) that have an override price
        //and clear that price
        sql = 
            "select vac.vendor_article_clsfn_id, va2.vendor_article_code " +
            "from vendor_article_clsfn vac " +
            " left outer join vendor_article va1 on va1.vendor_article_id = vac.vendor_article_id1 " +
            " left outer join vendor_article va2 on va2.vendor_article_id = vac.vendor_article_id2 " +
            " left outer join article a2 on a2.article_id = va2.article_id " +
            "where (va1.vendor_article_id is null or va2.vendor_article_id is null) " +
            "and a2.article_type_domain_id = 1010 " +
            "and vac.override_price is not null";
        // This has to run before the negation step below. Both queries reach article through va2,
        // and once vendor_article_id2 is negated va2 no longer joins, so those rows would not be
        // found here.
        ResultSet rs = stmt.executeQuery(sql);
        ArrayList<Integer> al = new ArrayList<Integer>();
        while (rs.next()) {
            al.add(rs.getInt(1));
            writeToLog("ORPHANED CATEGORY (NOT PART OF WEB BROCHURE) WITH OVERRIDE PRICE DETECTED: setting the override price to null: " + rs.getString(2) + "   sql: " + sql);
        }        
        for (int i=0; i < al.size(); i++) {
            sql = 
                "update vendor_article_clsfn " +
                "set override_price = null " +
                "where vendor_article_clsfn_id = " + al.get(i);
            new RetryAdapter(
                null,
                stmt,
                sql,
                "Controlled exception building master_clsfn_index (retry in 10 seconds)",
                3
            );
        }

        
        if (debug) {
            writeToLog("addCategoriesToMasterClsfnIndex:75");
        }

        //Find orphaned categories (not part of the web brochure) and negate their vendor_article_id2
        //Rows with vendor_article_clsfn.vendor_article_id1 = 9 are left unchanged
        sql = 
            "select vac.vendor_article_clsfn_id, va2.vendor_article_code " +
            "from vendor_article_clsfn vac " +
            "  left outer join vendor_article va1 on va1.vendor_article_id = vac.vendor_article_id1 " +
            "  left outer join vendor_article va2 on va2.vendor_article_id = vac.vendor_article_id2 " +
            "  left outer join article a2 on a2.article_id = va2.article_id " +
            " where va1.vendor_article_id is null " +
            "   and va2.vendor_article_id is not null " +
            "   and a2.article_type_domain_id = 1010 " +
            "   and vac.vendor_article_id1 <> 9 ";
        rs = stmt.executeQuery(sql);
        al = new ArrayList<Integer>();
        while (rs.next()) {
            al.add(rs.getInt(1));
            writeToLog("ORPHANED CATEGORY (NOT PART OF WEB BROCHURE) DETECTED: setting the vac.vendor_article_id2 to negative (* -1) for: " + rs.getString(2) + "  vendor_article_clsfn_id: " + rs.getInt(1) + "  sql: " + sql);
        }        
        for (int i=0; i < al.size(); i++) {
            // Multiplying by -1 makes vendor_article_id2 stop matching its vendor_article row, so
            // 345 becomes -345 and the link drops out of every join below. Multiplying by -1 again
            // restores it.
            sql = 
                "update vendor_article_clsfn " +
                "set vendor_article_id2 = (vendor_article_id2 * -1) " +
                "where vendor_article_clsfn_id = " + al.get(i);
            new RetryAdapter(
                null,
                stmt,
                sql,
                "Controlled exception removing orphaned categories (retry in 10 seconds)",
                3
            );
        }
        
        if (debug) {
            writeToLog("addCategoriesToMasterClsfnIndex:80");
        }
        //Collect the categories below the root, down to seven menu levels
        String delim = "";
        // Each union branch follows a chain of one to seven links down from the root. It stores
        // the last link's parent as parent_vendor_article_id and the chain length as menu_level,
        // and only the final node must have article_type_domain_id 1013. Level 1 joins on the
        // child, not the parent, so a child the root links to also gets a row for each of its
        // other parents. Union drops only rows equal in every column, so a node reachable at two
        // depths gets a row for each depth.
        sql = 
            "insert into master_clsfn_index (menu_level, root_vendor_article_id, parent_vendor_article_id, vendor_article_id, cache_short_description) " + delim +
            "select distinct 1, vac1.vendor_article_id1, vac2.vendor_article_id1, va2.vendor_article_id, va2.short_description " + delim +
            " from vendor_article_clsfn vac1 " + delim +
            "   inner join vendor_article_clsfn vac2 on vac2.vendor_article_id2 = vac1.vendor_article_id2 " + delim +
            "   inner join vendor_article va2 on va2.vendor_article_id = vac2.vendor_article_id2 " + delim +
            "   inner join article a2 on a2.article_id = va2.article_id and a2.article_type_domain_id = 1013 " + delim + 
            "where vac1.vendor_article_id1 = " + getRootId() + " " + delim + 
            "union " + delim +
            "select distinct 2, vac1.vendor_article_id1, vac2.vendor_article_id1, va2.vendor_article_id, va2.short_description " + delim +
            " from vendor_article_clsfn vac1 " + delim +
            "   inner join vendor_article_clsfn vac2 on vac2.vendor_article_id1 = vac1.vendor_article_id2 " + delim + 
            "   inner join vendor_article va2 on va2.vendor_article_id = vac2.vendor_article_id2 " + delim + 
            "   inner join article a2 on a2.article_id = va2.article_id and a2.article_type_domain_id = 1013 " + delim +  
            "where vac1.vendor_article_id1 = " + getRootId() + " " + delim +  
            "union " + delim +
            "select distinct 3, vac1.vendor_article_id1, vac2.vendor_article_id1, va2.vendor_article_id, va2.short_description " + delim +
            " from vendor_article_clsfn vac1 " + delim +
            "   inner join vendor_article_clsfn vac3 on vac3.vendor_article_id1 = vac1.vendor_article_id2 " + delim +
            "   inner join vendor_article_clsfn vac2 on vac2.vendor_article_id1 = vac3.vendor_article_id2 " + delim +
            "   inner join vendor_article va2 on va2.vendor_article_id = vac2.vendor_article_id2 " + delim +
            "   inner join article a2 on a2.article_id = va2.article_id and a2.article_type_domain_id = 1013 " + delim +
            "where vac1.vendor_article_id1 = " + getRootId() + " " + delim +
            "union " + delim +
            "select distinct 4, vac1.vendor_article_id1, vac2.vendor_article_id1, va2.vendor_article_id, va2.short_description " + delim +
            " from vendor_article_clsfn vac1 " + delim +
            "   inner join vendor_article_clsfn vac4 on vac4.vendor_article_id1 = vac1.vendor_article_id2 " + delim +
            "   inner join vendor_article_clsfn vac3 on vac3.vendor_article_id1 = vac4.vendor_article_id2 " + delim +
            "   inner join vendor_article_clsfn vac2 on vac2.vendor_article_id1 = vac3.vendor_article_id2 " + delim +
            "   inner join vendor_article va2 on va2.vendor_article_id = vac2.vendor_article_id2 " + delim +            
            "   inner join article a2 on a2.article_id = va2.article_id and a2.article_type_domain_id = 1013 " + delim +
            "where vac1.vendor_article_id1 = " + getRootId() + " " + delim +
            "union " + delim +
            "select distinct 5, vac1.vendor_article_id1, vac2.vendor_article_id1, va2.vendor_article_id, va2.short_description " + delim +
            " from vendor_article_clsfn vac1 " + delim +
            "   inner join vendor_article_clsfn vac5 on vac5.vendor_article_id1 = vac1.vendor_article_id2 " + delim +
            "   inner join vendor_article_clsfn vac4 on vac4.vendor_article_id1 = vac5.vendor_article_id2 " + delim +
            "   inner join vendor_article_clsfn vac3 on vac3.vendor_article_id1 = vac4.vendor_article_id2 " + delim +
            "   inner join vendor_article_clsfn vac2 on vac2.vendor_article_id1 = vac3.vendor_article_id2 " + delim +
            "   inner join vendor_article va2 on va2.vendor_article_id = vac2.vendor_article_id2 " + delim +            
            "   inner join article a2 on a2.article_id = va2.article_id and a2.article_type_domain_id = 1013 " + delim +
            "where vac1.vendor_article_id1 = " + getRootId() + " " + delim +
            "union " + delim +
            "select distinct 6, vac1.vendor_article_id1, vac2.vendor_article_id1, va2.vendor_article_id, va2.short_description " + delim +
            " from vendor_article_clsfn vac1 " + delim +
            "   inner join vendor_article_clsfn vac6 on vac6.vendor_article_id1 = vac1.vendor_article_id2 " + delim +
            "   inner join vendor_article_clsfn vac5 on vac5.vendor_article_id1 = vac6.vendor_article_id2 " + delim +
            "   inner join vendor_article_clsfn vac4 on vac4.vendor_article_id1 = vac5.vendor_article_id2 " + delim +
            "   inner join vendor_article_clsfn vac3 on vac3.vendor_article_id1 = vac4.vendor_article_id2 " + delim +
            "   inner join vendor_article_clsfn vac2 on vac2.vendor_article_id1 = vac3.vendor_article_id2 " + delim +
            "   inner join vendor_article va2 on va2.vendor_article_id = vac2.vendor_article_id2 " + delim +            
            "   inner join article a2 on a2.article_id = va2.article_id and a2.article_type_domain_id = 1013 " + delim +
            "where vac1.vendor_article_id1 = " + getRootId() + " " + delim +
            "union " + delim +
            "select distinct 7, vac1.vendor_article_id1, vac2.vendor_article_id1, va2.vendor_article_id, va2.short_description " + delim +
            " from vendor_article_clsfn vac1 " + delim +
            "   inner join vendor_article_clsfn vac7 on vac7.vendor_article_id1 = vac1.vendor_article_id2 " + delim +
            "   inner join vendor_article_clsfn vac6 on vac6.vendor_article_id1 = vac7.vendor_article_id2 " + delim +
            "   inner join vendor_article_clsfn vac5 on vac5.vendor_article_id1 = vac6.vendor_article_id2 " + delim +
            "   inner join vendor_article_clsfn vac4 on vac4.vendor_article_id1 = vac5.vendor_article_id2 " + delim +
            "   inner join vendor_article_clsfn vac3 on vac3.vendor_article_id1 = vac4.vendor_article_id2 " + delim +
            "   inner join vendor_article_clsfn vac2 on vac2.vendor_article_id1 = vac3.vendor_article_id2 " + delim +
            "   inner join vendor_article va2 on va2.vendor_article_id = vac2.vendor_article_id2 " + delim +            
            "   inner join article a2 on a2.article_id = va2.article_id and a2.article_type_domain_id = 1013 " + delim +
            "where vac1.vendor_article_id1 = " + getRootId() + " " + delim;
        writeToLog("Building master_clsfn_index");
        writeToLog(sql);
        if (debug) {
            writeToLog("addCategoriesToMasterClsfnIndex:90");
        }
        // An exception from this insert is logged and committed rather than thrown, so the root
        // row and the options index are still added even if the category rows are missing.
        try {
            new RetryAdapter(
                this,
                stmt,
                sql,
                "Controlled exception building master_clsfn_index (retry in 10 seconds)",
                3
            );
        } catch (Exception ee) {
            //Don't fail on the exception, just commit and log it
            stmt.getConnection().commit();
            writeToLog(ee);
        }

        //Add the root category itself at menu level 0
        try {
            // The root gets menu level 0 with parent 0 and a null description, inserted after the
            // other rows. A failure here is also logged and committed instead of thrown.
            sql = "insert into master_clsfn_index (menu_level, root_vendor_article_id, parent_vendor_article_id, vendor_article_id, cache_short_description) ";
            sql += " values (0," + getRootId() + ",0," + getRootId() + ",null) ";
            writeToLog(" build mci: additional sql: " + sql);
            new RetryAdapter(
                null,
                stmt,
                sql,
                "Controlled exception building master_clsfn_index addCategoriesToMasterClsfnIndex (retry in 10 seconds)",
                3
            );
        } catch (Exception ee) {
            //Don't fail on the exception, just commit and log it
            stmt.getConnection().commit();
            writeToLog(ee);
        }
        writeToLog(" build mci: additional sql complete");

        //Index for options
        writeToLog(" build mci: master_clsfn_and_options_index start");

        // This walks upward from each link: vac1 is the link to the item and vac2 to vac16 are
        // successive parent links. An item is kept if any of up to 16 links above it starts at the
        // root. For item under A under B under root, vac1 is (A, item), vac2 is (B, A) and vac3 is
        // (root, B), so vac3 matches. Items deeper than 16 links are not indexed, and no article
        // type is filtered here. This statement reads the field rootId where the others call
        // getRootId().
        sql = " insert into master_clsfn_and_options_index (root_vendor_article_id, vendor_article_id) " + 
            " select distinct " + rootId + ", vac1.vendor_article_id2 " +
            " from vendor_article_clsfn vac1  " +
            " left outer join vendor_article_clsfn vac2 on vac2.vendor_article_id2 = vac1.vendor_article_id1 " + 
            " left outer join vendor_article_clsfn vac3 on vac3.vendor_article_id2 = vac2.vendor_article_id1 " + 
            " left outer join vendor_article_clsfn vac4 on vac4.vendor_article_id2 = vac3.vendor_article_id1 " + 
            " left outer join vendor_article_clsfn vac5 on vac5.vendor_article_id2 = vac4.vendor_article_id1 " + 
            " left outer join vendor_article_clsfn vac6 on vac6.vendor_article_id2 = vac5.vendor_article_id1 " + 
            " left outer join vendor_article_clsfn vac7 on vac7.vendor_article_id2 = vac6.vendor_article_id1 " + 
            " left outer join vendor_article_clsfn vac8 on vac8.vendor_article_id2 = vac7.vendor_article_id1 " + 
            " left outer join vendor_article_clsfn vac9 on vac9.vendor_article_id2 = vac8.vendor_article_id1 " + 
            " left outer join vendor_article_clsfn vac10 on vac10.vendor_article_id2 = vac9.vendor_article_id1 " + 
            " left outer join vendor_article_clsfn vac11 on vac11.vendor_article_id2 = vac10.vendor_article_id1 " + 
            " left outer join vendor_article_clsfn vac12 on vac12.vendor_article_id2 = vac11.vendor_article_id1 " + 
            " left outer join vendor_article_clsfn vac13 on vac13.vendor_article_id2 = vac12.vendor_article_id1 " + 
            " left outer join vendor_article_clsfn vac14 on vac14.vendor_article_id2 = vac13.vendor_article_id1 " + 
            " left outer join vendor_article_clsfn vac15 on vac15.vendor_article_id2 = vac14.vendor_article_id1 " + 
            " left outer join vendor_article_clsfn vac16 on vac16.vendor_article_id2 = vac15.vendor_article_id1 " + 
            " where vac16.vendor_article_id1 = " + rootId + 
            " or vac15.vendor_article_id1 = " + rootId + 
            " or vac14.vendor_article_id1 = " + rootId + 
            " or vac13.vendor_article_id1 = " + rootId + 
            " or vac12.vendor_article_id1 = " + rootId + 
            " or vac11.vendor_article_id1 = " + rootId + 
            " or vac10.vendor_article_id1 = " + rootId + 
            " or vac9.vendor_article_id1 =  " + rootId + 
            " or vac8.vendor_article_id1 =  " + rootId + 
            " or vac7.vendor_article_id1 =  " + rootId + 
            " or vac6.vendor_article_id1 =  " + rootId + 
            " or vac5.vendor_article_id1 =  " + rootId + 
            " or vac4.vendor_article_id1 =  " + rootId + 
            " or vac3.vendor_article_id1 =  " + rootId + 
            " or vac2.vendor_article_id1 =  " + rootId + 
            " or vac1.vendor_article_id1 =  " + rootId;

        writeToLog(" build mci: master_clsfn_and_options_index sql: " + sql);

        // Unlike the two inserts above, a failure here is not caught and leaves the method with
        // the exception.
        new RetryAdapter(
            null,
            stmt,
            sql,
            "Controlled exception building master_clsfn_and_options_index in addCategoriesToMasterClsfnIndex (retry in 10 seconds)",
            3
        );
        writeToLog(" build mci: master_clsfn_and_options_index complete");
    }
}
