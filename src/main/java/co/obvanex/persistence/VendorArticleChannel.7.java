package co.obvanex.persistence;

import co.obvanex.interconnect.SiteConnect;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.data.DataTable;
import co.obvanex.model.utils.multichannel.MultiChannelFeedRecord;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Static helpers over vendor_article_channel rows, which tie a vendor article to a channel with a
 * channel SKU, feed type and submit status. Methods taking a Connection never commit, and the
 * insert and delete helpers leave the commit to the caller.
 */
public class VendorArticleChannel extends AbstractPersistenceObject {

  // Attributes for channel publications
  public static String CHANNEL_SKU = "channel_sku";
  public static String FEED_TYPE_ID = "feed_type_id";

  /**
   * Marks the channel rows of a batch on a channel as successfully submitted.
   * Rows of feed type 7 keep their last submit status; all others have it cleared.
   */
  public static void updatePendingBatchAsComplete(PersistenceManager persistenceManager, int channelId,
      long batchId) {

    Statement s = null;

    try {

      s = persistenceManager.getConnection().createStatement();

      // last_successful_submit takes the value of last_submit, so the time recorded when the batch
      // was sent becomes the successful one. The expiry is set 365 × 100 = 36500 past
      // CURRENT_TIMESTAMP, which with day-based timestamp arithmetic is about a century.
      String sql = "update vendor_article_channel vac " + "    set vac.response_status = "
          + 2 + ", "
          + "        vac.last_successful_submit = vac.last_submit, "
          + "        vac.last_successful_submit_expires = (CURRENT_TIMESTAMP + (365 * "
          + 100 + ")), "
          + "        vac.last_submit_status = case when vac.feed_type_id = "
          + 7 + " then vac.last_submit_status else null end "
          + " where vac.batch_id = " + batchId + " " + "and vac.channel_id = " + channelId;

      System.out.println("sql153312a: " + sql);
      s.executeUpdate(sql);
      // The commit happens only after the update succeeds. On any failure the transaction is
      // rolled back and the error is logged, not rethrown, so the caller cannot tell success from
      // failure.
      persistenceManager.commit();

    } catch (Exception er) {

      try {
        persistenceManager.rollback();
      } catch (Exception e) {
      }
      ExceptionManager.writeToErrorLog(er);
      er.printStackTrace();

    } finally {

      try {
        // s is null when getting the connection or statement failed; the resulting exception is
        // swallowed here.
        s.close();
      } catch (Exception er2) {
      }
    }
  }

  /* Search all the children and return true if all of them are out of stock */
  public static boolean isAllOptionsOutOfStock(PersistenceManager persistenceManager, int rootId, int parentId,
      int siteId) {
    Statement s = null;
    ResultSet rs = null;
    try {

      s = persistenceManager.getConnection().createStatement();

      // The leaf's override quantity is used; if it has none, the master vendor article's is used instead
      String sql = "select  sp.leaf_vendor_article_id, \n"
          + "case when leafvac.override_quantity is not null then leafvac.override_quantity else mastervac.override_quantity end override_quantity  "
          + "from SP_QUICK_TREE(" + rootId + ",1) sp \n"
          + "inner join vendor_article masterva on masterva.vendor_article_id = sp.master_vendor_article_id \n"
          + "inner join vendor_article_clsfn mastervac on mastervac.vendor_article_clsfn_id = sp.master_vendor_article_clsfn_id \n"
          + "left outer join vendor_article_clsfn leafvac on leafvac.vendor_article_id2 = sp.leaf_vendor_article_id \n"
          + "where master_vendor_article_id = " + parentId;

      rs = s.executeQuery(sql);
      while (rs.next()) {
        // An option counts as in stock only when its available quantity minus its override
        // quantity is above zero. A null override reads as 0, so available 5 with override 5 gives
        // 0 and is still out of stock, while available 6 gives 1 and ends the search.
        if (MultiChannelFeedRecord.getQuantityAvailable(persistenceManager, rs.getInt(1), siteId) - rs.getInt(2) > 0) {
          // Returns on the first option found in stock, without committing.
          return false;
        }

      }

      /* if we reach here, then all options are out of stock */
      persistenceManager.commit();
      // Also reached when the tree has no options for this parent, so no options counts as all out
      // of stock.
      return true;
    } catch (Exception er) {
      ExceptionManager.writeToErrorLog(er);
      er.printStackTrace();
      // An error counts as "not all out of stock", so nothing is treated as out of stock by
      // mistake.
      return false;
    } finally {
      try {
        // Closing the statement also closes its open result set.
        s.close();
      } catch (Exception e) {
      }
    }
  }

  /**
   * Returns one map per matching picture blob created after feedStartDate. A null feedStartDate or
   * any SQL error makes it return null rather than an empty list.
   */
  public static ArrayList<HashMap<String, String>> getOptionsMainPictureBlobDetailsToSend(
      PersistenceManager persistenceManager, Date feedStartDate, int channelId) {
    PreparedStatement ps = null;
    ResultSet rs = null;
    ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
    try {

      String sql = "select b.blob_storage_id, va.vendor_article_code "
          + " from blob_storage b \n"
          + "inner join article a on a.picture_blob_storage_id = b.blob_storage_id and a.article_type_domain_id = 1016 \n"
          + "left join vendor_article va on va.article_id = a.article_id and va.vendor_id = "
          + 1
          + " \nleft outer join vendor_article_channel vac on vac.vendor_article_id = va.vendor_article_id and vac.response_status = "
          + 2 + " and vac.feed_type_id = "
          + 8 + "and vac.channel_id = " + channelId + " \n"
          + "group by  1,2 \twhere b.created_on > ? ";

      ps = persistenceManager.getConnection().prepareStatement(sql);
      ps.setTimestamp(1, new Timestamp(feedStartDate.getTime()));
      rs = ps.executeQuery();
      while (rs.next()) {
        HashMap<String, String> record = new HashMap<String, String>();
        record.put("blob_storage_id", rs.getInt(1) + "");
        record.put("blob_storage_id", rs.getString(2) + "");
        list.add(record);
      }

      persistenceManager.commit();
      return list;
    } catch (Exception er) {
      ExceptionManager.writeToErrorLog(er);
      er.printStackTrace();
      return null;
    } finally {
      try {
        ps.close();
      } catch (Exception e) {
      }
    }
  }

  /**
   * Climbs two classification levels: the picture's vendor article, then its parent, then the
   * grandparent. The grandparent must be of article type 1016 and supplies the channel link.
   * Returns null on any error, unlike an empty list when nothing matches.
   */
  public static ArrayList<HashMap<String, String>> getOptionsAdditionalPictureBlobDetailsToSend(
      PersistenceManager persistenceManager, Date feedStartDate, int channelId) {
    PreparedStatement ps = null;
    ResultSet rs = null;
    ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
    try {

      String sql = "select b.blob_storage_id, va.vendor_article_code from blob_storage b \n"
          + "inner join article a on a.picture_blob_storage_id = b.blob_storage_id and a.article_type_domain_id = 1018 \n"
          + "inner join vendor_article va on va.article_id = a.article_id and va.vendor_id = "
          + 1
          + " \n"
          + "inner join vendor_article_clsfn vacls1 on vacls1.vendor_article_id2 = va.vendor_article_id \n"
          + "inner join vendor_article_clsfn vacls2 on vacls2.vendor_article_id2 = vacls1.vendor_article_id1 \n"
          + "inner join vendor_article ova on ova.vendor_article_id = vacls2.vendor_article_id1 \n"
          + "inner  join article a1 on a1.article_id = ova.article_id and a1.article_type_domain_id = 1016 \n"
          + "left outer join vendor_article_channel vac on vac.vendor_article_id = ova.vendor_article_id and vac.response_status = "
          + 2 + " and vac.feed_type_id = "
          + 8 + "and vac.channel_id = " + channelId + " \n"
          + "group by  1,2 " + "where b.created_on > ? ";

      ps = persistenceManager.getConnection().prepareStatement(sql);
      ps.setTimestamp(1, new Timestamp(feedStartDate.getTime()));
      rs = ps.executeQuery();
      while (rs.next()) {
        HashMap<String, String> record = new HashMap<String, String>();
        record.put("blob_storage_id", rs.getInt(1) + "");
        record.put("blob_storage_id", rs.getString(2) + "");
        list.add(record);
      }

      persistenceManager.commit();
      return list;
    } catch (Exception er) {
      ExceptionManager.writeToErrorLog(er);
      er.printStackTrace();
      return null;
    } finally {
      try {
        ps.close();
      } catch (Exception e) {
      }
    }
  }

  public static DataTable getChildCategoryByVendorArticleId(PersistenceManager persistenceManager, int vendorArticleId,
      int channelId) throws Exception {

    // vach is left-joined, so children not yet on the channel still appear with a null
    // channel_sku. A channel never fed compares against 1900-01-01, so all its children count as
    // updated.
    String sql = "select vac.vendor_article_id1,vac.vendor_article_id2, vach.channel_sku, va.short_description"
        + " from vendor_article_clsfn vac" + " left join vendor_article va on vac.vendor_article_id2=va.vendor_article_id"
        + " left join vendor_article_channel vach on vach.vendor_article_id = vac.vendor_article_id2 and vach.channel_id = "
        + channelId + " \n" + "where vac.vendor_article_id1 = " + vendorArticleId
        + "  and va.vat_code_domain_id= 1069 \n "
        + "and va.updated_on > (select case  when (last_successful_feed_date is null) then '1900-01-01' else last_successful_feed_date end from channel where channel_id =  "
        + channelId + ")";

    return new DataTable(sql, persistenceManager.getConnection());
  }

  public static ArrayList<Integer> getRemovedCategoryChannelSkus(PersistenceManager persistenceManager, int channelId)
      throws Exception {

    // Covers category rows (feed type 6) of every channel whose vendor article is no longer the
    // child of any classification link.
    String sql = "select channel_sku" + " from vendor_article_channel vach"
        + " left join vendor_article_clsfn vac on vach.vendor_article_id = vac.vendor_article_id2"
        + " where vach.feed_type_id = 6"
        + " and vac.vendor_article_id1 is null ";

    DataTable dt = new DataTable(sql, persistenceManager.getConnection());

    ArrayList<Integer> channelSkus = new ArrayList<Integer>();
    for (int i = 0; i < Integer.parseInt(dt.getRowCount() + ""); i++) {
      if (SiteConnect.enableMultiChannelDebug) {
        ExceptionManager
            .writeToAuditLog(
                "Channel sku to be removed "
                    + " For Magento: " + dt.getRow(i).getItemAsInteger(0),
                true);
      }
      channelSkus.add(dt.getRow(i).getItemAsInteger(0));
    }
    return channelSkus;
  }

  public static DefaultMutableTreeNode getCategoryTreeStructure(PersistenceManager persistenceManager,
      int rootVendorArticleId, int channelId) throws Exception {
    // The root carries no user object; every node below it holds a map of vendor_article_id,
    // channel_sku and short_description.
    DefaultMutableTreeNode root = new DefaultMutableTreeNode();
    VendorArticleChannel.iterateCreateCategoryTreeStructure(persistenceManager, rootVendorArticleId, channelId, root);

    return root;
  }

  /**
   * Depth-first: one query per node, and each child is attached before its own children are
   * loaded. The classification links must form a tree, since a cycle would recurse until the stack
   * overflows.
   */
  private static void iterateCreateCategoryTreeStructure(PersistenceManager persistenceManager, int vendorArticleId,
      int channelId, DefaultMutableTreeNode parentNode) throws Exception {
    boolean debug = false;
    String sql = "select vac.vendor_article_id1,vac.vendor_article_id2, vach.channel_sku, va.short_description"
        + " from vendor_article_clsfn vac"
        + " inner join vendor_article va on vac.vendor_article_id2=va.vendor_article_id inner join article a on a.article_id = va.article_id"
        + " left join vendor_article_channel vach on vach.vendor_article_id = vac.vendor_article_id2 and vach.channel_id = "
        + channelId + " \n" + "where a.article_type_domain_id = 1013"
        + " and vac.vendor_article_id1 = " + vendorArticleId;

    if (debug) {
      ExceptionManager.writeToAuditLog("iterateCreateCategoryTreeStructure SQL: " + sql, true);
    }

    DataTable dt = new DataTable(sql, persistenceManager.getConnection());
    for (int i = 0; i < Integer.parseInt(dt.getRowCount() + ""); i++) {
      DefaultMutableTreeNode child = new DefaultMutableTreeNode();
      HashMap<String, String> nodeAttributes = new HashMap<String, String>();
      if (debug) {
        ExceptionManager.writeToAuditLog("SHORT_DESCRIPTION: "
            + dt.getRow(i).getItemAsString("short_description".toUpperCase()), true);
        ExceptionManager.writeToAuditLog(
            "CHANNEL_SKU: " + dt.getRow(i).getItemAsString(CHANNEL_SKU.toUpperCase()), true);
      }
      nodeAttributes.put("vendor_article_id",
          dt.getRow(i).getItemAsString("vendor_article_id2".toUpperCase()));
      nodeAttributes.put(CHANNEL_SKU,
          dt.getRow(i).getItemAsString(CHANNEL_SKU.toUpperCase()));
      nodeAttributes.put("short_description", dt.getRow(i)
          .getItemAsString("short_description".toUpperCase()));
      // The node object holds the information needed to build the tree of child categories
      child.setUserObject(nodeAttributes);
      parentNode.add(child);
      iterateCreateCategoryTreeStructure(persistenceManager,
          dt.getRow(i).getItemAsInteger("vendor_article_id2".toUpperCase()), channelId,
          child);
    }

  }

  public static void removeCategoryChannelSku(PersistenceManager persistenceManager, ArrayList<Integer> channelSkus,
      int channelId) throws Exception {
    // Deletes only this channel's category rows. Each SKU is executed separately and there is no
    // commit here, so the caller owns the transaction. An empty list deletes nothing.
    String sql = "delete from vendor_article_channel " + "where channel_id = " + channelId + " and feed_type_id = "
        + 6 + " and channel_sku = ?";

    PreparedStatement ps = null;
    try {
      ps = persistenceManager.getConnection().prepareStatement(sql);

      for (int i = 0; i < channelSkus.size(); i++) {
        ps.setString(1, channelSkus.get(i).toString());
        ps.execute();
      }
    } catch (Exception e) {
      throw e;
    } finally {
      if (ps != null) {
        ps.close();
      }
    }

  }

  public static void stampCategoryChannelSku(PersistenceManager persistenceManager, int vendorArticleId, int channelId,
      int channelSku)
      throws Exception {

    // The row is stamped as successfully submitted at insert time. On SQLException the caller's
    // transaction is rolled back before rethrowing; on success the commit is left to the caller.
    String sql = "insert into vendor_article_channel (vendor_article_id, channel_sku,channel_id, last_successful_submit, feed_type_id) values("
        + vendorArticleId + "," + channelSku + "," + channelId + ",?, " + 6
        + ")";

    PreparedStatement pstmt = null;
    try {
      pstmt = persistenceManager.getConnection().prepareStatement(sql);
      pstmt.setTimestamp(1, new Timestamp(new Date().getTime()));
      pstmt.executeUpdate();
    } catch (SQLException e) {
      e.printStackTrace();
      try {
        persistenceManager.rollback();
      } catch (SQLException e1) {
      }
      throw e;
    } finally {
      try {
        if (pstmt != null) {
          pstmt.close();
          pstmt = null;
        }
      } catch (SQLException ex) {
      }
    }

  }

  public static DataTable getParentCategoryChannelSkus(PersistenceManager persistenceManager, int vendorArticleClsfnId,
      int channelId) throws Exception {

    // Finds the channel SKUs of the parent on one classification link only.
    String sql = "select vach.channel_sku"
        + " from vendor_article_channel vach where vach.vendor_article_id = (select vac.vendor_article_id1 from vendor_article_clsfn vac where vac.vendor_article_clsfn_id = "
        + vendorArticleClsfnId + ")" + " and vach.channel_id = " + channelId;

    return new DataTable(sql, persistenceManager.getConnection());
  }

  public static DataTable getAllParentCategoryChannelSkus(PersistenceManager persistenceManager, int vendorArticleId,
      int channelId) throws Exception {

    // Collects the SKUs of every parent the article is classified under on this channel.
    String sql = "select vach.channel_sku"
        + " from vendor_article_channel vach where vach.vendor_article_id in (select vac.vendor_article_id1 from vendor_article_clsfn vac where vac.vendor_article_id2 = "
        + vendorArticleId + ")" + " and vach.channel_id = " + channelId;

    return new DataTable(sql, persistenceManager.getConnection());
  }

  public static String getProductChannelSkus(PersistenceManager persistenceManager, int vendorArticleId, int channelId)
      throws Exception {

    // Matches any feed type and returns only the first row's SKU.
    String sql = "select channel_sku" + " from vendor_article_channel " + " where  vendor_article_id  = " + vendorArticleId
        + " and channel_id = " + channelId;

    DataTable dt = new DataTable(sql, persistenceManager.getConnection());
    if (dt.getRowCount() > 0) {
      return dt.getRow(0).getItemAsString(0);

    } else {
      return null; //The product has not been sent to the channel
    }

  }

  public static boolean isListedOnChannel(Connection conn, int vendorArticleId, int channelId) {

    Statement s = null;
    ResultSet rs = null;
    boolean exists = false;

    try {
      s = conn.createStatement();
      // Only feed types 8 or 10 with response_status 2 count as listed. Any error yields false.
      String sql = "select first 1 1 from vendor_article_channel vac where  vac.vendor_article_id = "
          + vendorArticleId + " and vac.channel_id = " + channelId + " and vac." + VendorArticleChannel.FEED_TYPE_ID
          + " in (" + 8 + "," + 10 + ") "
          + " and vac.response_status=" + 2;
      System.out.println("sql153313: " + sql);
      rs = s.executeQuery(sql);
      if (rs.next()) {
        exists = true;
      }

    } catch (Exception er) {
      ExceptionManager.writeToErrorLog(er);
      er.printStackTrace();

    } finally {
      try {
        s.close();
      } catch (Exception er2) {
      }
    }
    return exists;
  }

  /**
   * Returns the article's price on the channel, taking the classification's override price when one is set.
   * For an option the option's price adjustment is added to its master's price.
   */
  public static BigDecimal getVendoArticlePriceForChannel(Connection conn, int vendorArticleId, int channelId) {

    Statement s = null;
    ResultSet rs = null;
    float price = 0;
    int mvaId = 0;
    float price_adj = 0;
    String sql = null;

    try {
      s = conn.createStatement();

      mvaId = VendorArticleClsfn.getMasterVendorArticleId(conn, vendorArticleId, null);
      // The master id differs only for an option. Its price adjustment is added to the master's
      // price inside the query.
      if (mvaId != vendorArticleId) {
        price_adj = VendorArticle.getPriceAdj(conn, vendorArticleId);

        sql = "select (case when vc.override_price is null then va.price else vc.override_price end) + " + price_adj + "\n"
            + "from vendor_article_channel vac \n"
            + "inner join vendor_article_clsfn vc on vac.vendor_article_clsfn_id = vc.vendor_article_clsfn_id \n"
            + "inner join vendor_article va on vac.vendor_article_id = va.vendor_article_id \n"
            + "where va.vendor_article_id = " + mvaId + " and vac.channel_id = " + channelId + "\n"
            + "group by 1";
        System.out.println("sql153314a: " + sql);

      } else {
        sql = "select (case when vc.override_price is null then va.price else vc.override_price end) \n"
            + "from vendor_article_channel vac \n"
            + "inner join vendor_article_clsfn vc on vac.vendor_article_clsfn_id = vc.vendor_article_clsfn_id \n"
            + "inner join vendor_article va on vac.vendor_article_id = va.vendor_article_id \n"
            + "where va.vendor_article_id = " + vendorArticleId + " and vac.channel_id = " + channelId + "\n"
            + "group by 1";
        System.out.println("sql153314b: " + sql);
      }

      rs = s.executeQuery(sql);

      // Only the first row is used; group by 1 collapses rows with the same price.
      if (rs.next()) {
        price = rs.getFloat(1);
      }

    } catch (Exception er) {
      ExceptionManager.writeToErrorLog(er);
      er.printStackTrace();

    } finally {
      try {
        s.close();
      } catch (Exception er2) {
      }
      try {
        rs.close();
      } catch (Exception er2) {
      }
    }
    // The float is widened and rounded half-even to two places. For example, 19.99f is held as
    // 19.9899997711181640625 and comes back as 19.99. With no matching row, or on error, the
    // result is 0.00.
    return new java.math.BigDecimal(price).setScale(2, RoundingMode.HALF_EVEN);

  }

  /**
   * Only rows where the article or one of its classification links changed after the channel's
   * last successful feed count. When last_successful_feed_date is null, both comparisons are
   * unknown, so the result is false, as it is on any error.
   */
  public static boolean isCategoryChanged(Connection conn, int channelId, int vaId) {
    Statement s = null;
    ResultSet rs = null;
    String sql = null;
    boolean isCategoryVaIdUpdated = false;

    try {
      s = conn.createStatement();
      sql = "select 1 from vendor_article va "
          + " inner join vendor_article_clsfn vac on va.vendor_article_id = vac.vendor_article_id2, channel c "
          + " where c.channel_id = " + channelId + " and va.vendor_article_id = " + vaId
          + "and (va.updated_on > c.last_successful_feed_date or vac.created_on > c.last_successful_feed_date)";

      System.out.println("sql153314a: " + sql);
      rs = s.executeQuery(sql);

      if (rs.next()) {
        isCategoryVaIdUpdated = true;
      }

    } catch (Exception er) {
      ExceptionManager.writeToErrorLog(er);
      er.printStackTrace();

    } finally {
      try {
        rs.close();
      } catch (Exception er2) {
      }
      try {
        s.close();
      } catch (Exception er2) {
      }
    }
    return isCategoryVaIdUpdated;
  }

  public static ArrayList<String> getExistingCategories(Connection conn, int channelId) {
    Statement s = null;
    ResultSet rs = null;
    String sql = null;
    ArrayList<String> existingCategories = new ArrayList<String>();

    try {
      s = conn.createStatement();
      // Returns the channel's category SKUs as strings, and an empty list on error.
      sql = "select channel_sku from vendor_article_channel vach "
          + " inner join channel c on vach.channel_id = c.channel_id "
          + " where vach.feed_type_id = " + 6 + " and c.channel_id = " + channelId;

      rs = s.executeQuery(sql);

      while (rs.next()) {
        existingCategories.add(rs.getString(1));
      }

    } catch (Exception er) {
      ExceptionManager.writeToErrorLog(er);
      er.printStackTrace();

    } finally {
      try {
        // rs is null when the query failed, and closing it then throws into the empty catch.
        rs.close();
      } catch (Exception er2) {
      }
      try {
        s.close();
      } catch (Exception er2) {
      }
    }
    return existingCategories;
  }

}
