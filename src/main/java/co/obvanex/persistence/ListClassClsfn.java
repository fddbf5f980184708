/*
 * Reads and writes rows of list_class_clsfn, each linking an object id (usually a vendor article)
 * to a list class under a list type domain id and a classification domain id. The constructor
 * registers the table, id generator, columns, labels and primary key with the base class. The
 * static queries take a caller's Connection, build SQL by string concatenation, and close their
 * Statement in finally. The instance overloads get a connection from the persistence manager
 * instead. The compound-article helpers chain together: getCompoundArticleOwners feeds
 * getCompoundArticleIsMemberAndIsOwner, whose flags pick which SQL builder is used, and both
 * builders emit the 13-column layout that getTableDataForLinkedProducts reads.
 */
package co.obvanex.persistence;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.data.DataTable;
import co.obvanex.model.website.WebSite;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Persistence object for the list_class_clsfn table. Most SQL below writes column names as
 * literals rather than using the constants declared here, so renaming a column means changing
 * both.
 */
public class ListClassClsfn extends AbstractPersistenceObject
{
  private static final long serialVersionUID = 7259347150197028772L;
  
  /**
   * Table and column names, the same strings the constructor passes to the base class.
   */
  public static final String TABLE_NAME = "list_class_clsfn";
  public static final String ID_GENERATOR_NAME = "gen_list_class_clsfn_id";
  public static final String LIST_CLASS_CLSFN_ID = "list_class_clsfn_id";
  public static final String LIST_CLASS_ID = "list_class_id";
  public static final String OBJECT_ID = "object_id";
  public static final String LIST_CLASS_TYPE_DOMAIN_ID = "list_class_type_domain_id";
  public static final String LIST_CLASS_CLSFN_DOMAIN_ID = "list_class_clsfn_domain_id";
  public static final String QUANTITY = "quantity";

  /**
   * List type values stored in list_class_type_domain_id (5100 to 5109), each with its group
   * value. These fields are static but not final, and several queries also write 5101, 5102 and
   * 5150 as literals, so reassigning a field would not change those queries.
   */
  public static int LIST_TYPES=27;
  public static int LIST_TYPE_TAG_SET_DOMAIN_ID=5100;
  public static int LIST_TYPE_LINKED_PRODUCTS_DOMAIN_ID=5101;
  public static int LIST_TYPE_COMPOUND_ARTICLES_DOMAIN_ID=5102;
  public static int LIST_TYPE_STANDARD_LIST_DOMAIN_ID=5103;
  public static int LIST_TYPE_PERSONAL_SHOPPING_LIST_DOMAIN_ID=5104;
  public static int LIST_TYPE_GIFT_LIST_DOMAIN_ID=5105;
  public static int LIST_TYPE_WISH_LIST_DOMAIN_ID=5106;
  public static int LIST_TYPE_SYSTEM_TAG_SET_DOMAIN_ID=5107;
  public static int LIST_TYPE_PRODUCT_UP_SALE_MAGENTO=5108;
  public static int LIST_TYPE_PRODUCT_CROSS_SALE_MAGENTO=5109;
  /**
   * Classification values stored in list_class_clsfn_domain_id, each with its group value. Article
   * (5150) is the only one the methods here use.
   */
  public static int LIST_CLASSIFICATIONS=28;
  public static int LIST_CLSFN_ARTICLE_DOMAIN_ID=5150;
  public static int LIST_CLSFN_CUSTOMER_DOMAIN_ID=5151;
  public static int LIST_CLSFN_SUPPLIER_DOMAIN_ID=5152;

  /**
   * The label array matches the column array index by index. If you add a column, add its label at
   * the same position.
   */
  public ListClassClsfn(PersistenceManager persistenceManager) throws Exception {
    super(persistenceManager);
    setTableName("list_class_clsfn");
    setIDGeneratorName("gen_list_class_clsfn_id");
    // Five columns are registered. Quantity, which getNumItemsInList sums, is not among them.
    setColumnList(new String[] { "list_class_clsfn_id", "list_class_id", "object_id", "list_class_type_domain_id", "list_class_clsfn_domain_id" });

    setColumnLabelsList(new String[] { "List Class Clsfn Id", "List", "Owner", "Type", "Classification" });

    setPrimaryKeyColumnName("list_class_clsfn_id");
  }

  /**
   * Defaults to the article classification and the standard list type.
   */
  public Vector getVendorArticleIdsInList(int listClassId)
    throws Exception
  {
    return getVendorArticleIdsInList(listClassId, LIST_CLSFN_ARTICLE_DOMAIN_ID, LIST_TYPE_STANDARD_LIST_DOMAIN_ID);
  }

  public Vector getVendorArticleIdsInList(int listClassId, int clsfnId, int typeId)
    throws Exception
  {
    // Passes null rows, a null accepted-id list and a null website, so only the three equality
    // filters on list, classification and type apply.
    return getVendorArticleIdsInList(getPersistenceManager().getConnection(), listClassId, clsfnId, typeId, null, null, null);
  }

  /**
   * Caller-supplied connection, with the same article and standard-list defaults as the
   * one-argument overload.
   */
  public Vector getVendorArticleIdsInList(Connection conn, int listClassId, WebSite website) throws Exception
  {
    return getVendorArticleIdsInList(conn, listClassId, LIST_CLSFN_ARTICLE_DOMAIN_ID, LIST_TYPE_STANDARD_LIST_DOMAIN_ID, null, null, website);
  }

  /**
   * Returns the object_id values of one list under one classification and type, as a Vector of
   * Integer, empty when nothing matches. When rows and acceptedVendorArticleIdList are both
   * non-empty, each adds its own "object_id in (...)" clause joined by AND, so the result is their
   * intersection with the list. The website argument is not read in this body.
   */
  public static Vector getVendorArticleIdsInList(Connection conn, int listClassId, int clsfnId, int typeId, Vector rows, CopyOnWriteArrayList<Integer> acceptedVendorArticleIdList, WebSite website)
    throws Exception
  {
    Vector vendorArticlesInScheme = new Vector();
    String sql = 
      new StringBuilder().append("select object_id from list_class_clsfn where list_class_id = ").append(listClassId).append(" and list_class_clsfn_domain_id = ").append(clsfnId).append(" and list_class_type_domain_id = ").append(typeId).toString();


    String vaList = null;
    // Each row must be a Hashtable holding an Integer under "vendor_article_id"; a missing key
    // throws when intValue is called. For example, rows with ids 7 and 9 build vaList "7" and then
    // "7,9", giving " and object_id in (7,9)".
    if ((rows != null) && (rows.size() > 0))
    {
      for (int i = 0; i < rows.size(); i++)
      {
        Hashtable row = (Hashtable)rows.get(i);
        int vaId = ((Integer)row.get("vendor_article_id")).intValue();
        if (vaList == null)
          vaList = "";
        else {
          vaList = new StringBuilder().append(vaList).append(",").toString();
        }
        vaList = new StringBuilder().append(vaList).append(vaId).toString();
      }
      sql = new StringBuilder().append(sql).append(" and object_id in (").append(vaList).append(")").toString();
    }

    if ((acceptedVendorArticleIdList != null) && (acceptedVendorArticleIdList.size() > 0))
    {
      String uniqueVAidList = "";
      if (acceptedVendorArticleIdList != null)
      {
        // A list's toString gives text such as "[3, 5]". Stripping the first and last characters
        // leaves "3, 5", which SQL accepts inside IN.
        uniqueVAidList = acceptedVendorArticleIdList.toString();
        uniqueVAidList = uniqueVAidList.substring(1, uniqueVAidList.length() - 1);
      }

      // Because the list size was checked to be above zero, the stripped text is not empty here.
      if (!uniqueVAidList.equals("")) {
        sql = new StringBuilder().append(sql).append(" and object_id in (").append(uniqueVAidList).append(")").toString();
      }
    }

    // Closing the Statement also closes its ResultSet under JDBC, so the result set is not closed
    // separately. A failure while closing is swallowed so it cannot hide the query's own
    // exception.
    Statement stmt = null;
    try
    {
      stmt = conn.createStatement();
      ResultSet rs = stmt.executeQuery(sql);
      while (rs.next()) {
        vendorArticlesInScheme.add(Integer.valueOf(rs.getInt(1)));
      }
    }
    catch (Exception e)
    {
      throw e;
    }
    finally
    {
      if (stmt != null) {
    	  try
    	  {
          stmt.close();
    	  }
    	  catch(Exception ee)
    	  {
    	  }
      }
    }

    return vendorArticlesInScheme;
  }

  /**
   * Releases the persistence manager's connection in finally, so it is returned even when the
   * query throws.
   */
  public int getNumItemsInList(int listClassId)
    throws SQLException
  {
    int i = 0;
    try
    {
      i = getNumItemsInList(this.persistenceManager.getConnection(), listClassId);
    }
    finally {
      this.persistenceManager.releaseConnection();
    }
    return i;
  }

  /**
   * Sums the quantity column over one list. The WHERE clause fixes list_class_id, so the GROUP BY
   * yields at most one row. No rows leaves 0, and a SQL NULL sum also reads as 0 through getInt.
   * For example, members with quantities 2 and 3 give 5.
   */
  public static int getNumItemsInList(Connection conn, int listClassId)
    throws SQLException
  {
    int numItems = 0;
    StringBuilder sql = new StringBuilder();

    sql.append("select sum(").append("quantity").append(")");
    sql.append(" from ").append("list_class_clsfn");
    sql.append(" where ").append("list_class_id").append(" = ").append(listClassId);
    sql.append(" group by ").append("list_class_id");

    Statement stmt = null;
    try {
      stmt = conn.createStatement();
      ResultSet rs = stmt.executeQuery(sql.toString());
      if (rs.next())
        numItems = rs.getInt(1);
    }
    finally
    {
      if (stmt != null) {
        stmt.close();
      }
    }
    return numItems;
  }

  /**
   * Same acquire-and-release pattern as the getNumItemsInList wrapper.
   */
  public int getNumRemaining(int listClassId)
    throws SQLException
  {
    int i = 0;
    try
    {
      i = getNumRemaining(this.persistenceManager.getConnection(), listClassId);
    }
    finally {
      this.persistenceManager.releaseConnection();
    }
    return i;
  }

  /**
   * Remaining equals the list total minus the stock-list adjustments already used. The result goes
   * negative when more has been used than the list holds.
   */
  public int getNumRemaining(Connection conn, int listClassId)
    throws SQLException
  {
    int numRemaining = 0;
    int quantityUsed = 0;
    int listQuantity = 0;
    StringBuilder sql = new StringBuilder();

    // Calls the instance getNumItemsInList, which gets and releases its own connection from the
    // persistence manager, so the total is not read through conn.
    listQuantity = getNumItemsInList(listClassId);

    // Groups adjustments by transaction line and keeps only lines whose highest order_tracking
    // type value is below 100160. Each surviving group yields one quantity value to add up.
    sql.append("select ").append("vendor_article_stock_list_adj.").append("quantity");
    sql.append(" from vendor_article_stock_list_adj, ").append("transaction_hdr").append(", ").append("order_tracking");
    sql.append(" where vendor_article_stock_list_adj.list_class_id = ").append(listClassId);
    sql.append(" and ").append("transaction_hdr").append(".").append("transaction_id").append(" = ").append("vendor_article_stock_list_adj.transaction_id");
    sql.append(" and ").append("transaction_hdr").append(".").append("transaction_id").append(" = ").append("order_tracking").append(".").append("transaction_id");

    sql.append(" group by vendor_article_stock_list_adj.transaction_line_id");
    sql.append(" having max(").append("order_tracking").append(".").append("order_tracking_type_domain_id").append(")");

    sql.append(" < ").append(100160);

    Statement stmt = null;
    try {
      stmt = conn.createStatement();
      ResultSet rs = stmt.executeQuery(sql.toString());
      // For example, a list total of 10 with qualifying lines of 3 and 2 gives 10 - 5 = 5
      // remaining.
      while (rs.next()) {
        quantityUsed += rs.getInt(1);
      }
      numRemaining = listQuantity - quantityUsed;
    } finally {
      if (stmt != null) {
        stmt.close();
      }
    }
    return numRemaining;
  }

  /**
   * Defaults isFromImportWebservice to false.
   */
  public int addTagSetClsfn(int tagId, int vendorArticleId)
    throws SQLException
  {
    return addTagSetClsfn(tagId, vendorArticleId, false);
  }

  /**
   * Stores the article as a tag set member under the article classification. The single flag is
   * passed as both boolean arguments of the inherited add.
   */
  public int addTagSetClsfn(int tagId, int vendorArticleId, boolean isFromImportWebservice)
    throws SQLException
  {
    Hashtable listClassClsfn = new Hashtable();
    listClassClsfn.put("list_class_id", Integer.valueOf(tagId));
    listClassClsfn.put("object_id", Integer.valueOf(vendorArticleId));
    listClassClsfn.put("list_class_type_domain_id", Integer.valueOf(LIST_TYPE_TAG_SET_DOMAIN_ID));
    listClassClsfn.put("list_class_clsfn_domain_id", Integer.valueOf(LIST_CLSFN_ARTICLE_DOMAIN_ID));
    return add(listClassClsfn, isFromImportWebservice, isFromImportWebservice);
  }

  /**
   * Writes list, article, the linked-products type and the article classification. Only
   * listClassId and vendorArticleId reach the stored row.
   */
  public int addLinkedProductClsfn(int listClassId, int primaryVendorArticleId, String primaryVaCode, int vendorArticleId)
    throws SQLException
  {
    Hashtable listClassClsfn = new Hashtable();
    listClassClsfn.put("list_class_id", Integer.valueOf(listClassId));
    listClassClsfn.put("object_id", Integer.valueOf(vendorArticleId));
    listClassClsfn.put("list_class_type_domain_id", Integer.valueOf(LIST_TYPE_LINKED_PRODUCTS_DOMAIN_ID));
    listClassClsfn.put("list_class_clsfn_domain_id", Integer.valueOf(LIST_CLSFN_ARTICLE_DOMAIN_ID));
    return add(listClassClsfn);
  }

  /**
   * Defaults isFromWebservice to false.
   */
  public int addProductClsfn(int listClassId, int primaryVendorArticleId, String primaryVaCode, int vendorArticleId, int listClassClsfnDomainId)
    throws SQLException
  {
    return addProductClsfn(listClassId, primaryVendorArticleId, primaryVaCode, vendorArticleId, listClassClsfnDomainId, false);
  }

  /**
   * The listClassClsfnDomainId parameter goes into the type column (list_class_type_domain_id),
   * while the classification column is always the article value.
   */
  public int addProductClsfn(int listClassId, int primaryVendorArticleId, String primaryVaCode, int vendorArticleId, int listClassClsfnDomainId, boolean isFromWebservice)
    throws SQLException
  {
    Hashtable listClassClsfn = new Hashtable();
    listClassClsfn.put("list_class_id", Integer.valueOf(listClassId));
    listClassClsfn.put("object_id", Integer.valueOf(vendorArticleId));
    listClassClsfn.put("list_class_type_domain_id", Integer.valueOf(listClassClsfnDomainId));
    listClassClsfn.put("list_class_clsfn_domain_id", Integer.valueOf(LIST_CLSFN_ARTICLE_DOMAIN_ID));
    // On the webservice path, the primary key is drawn from getNextId before insert. The audit
    // columns are filled with SQL text, with 'system' already quoted as a literal.
    if (isFromWebservice) {
      listClassClsfn.put(getPrimaryKeyColumnName(), Integer.valueOf(getNextId()));
      listClassClsfn.put("UPDATED_ON", "CURRENT_TIMESTAMP");
      listClassClsfn.put("CREATED_ON", "CURRENT_TIMESTAMP");
      listClassClsfn.put("CREATED_BY", "'system'");
    }
    return add(listClassClsfn, false, isFromWebservice);
  }

  /**
   * Matches header and list descriptions case-insensitively by uppercasing both the database
   * values and the arguments. Null names throw on toUpperCase. The names are bound as parameters,
   * while the article id is concatenated. Returns true when any tag set or system tag set row
   * matches.
   */
  public boolean isMember(String listClassHdrName, String listClassName, int vendorArticleId)
    throws Exception
  {
    String sql = 
      new StringBuilder().append("select lc.description from list_class lc, list_class_clsfn lcc, list_class_hdr lch where lcc.list_class_id = lc.list_class_id and lc.list_class_hdr_id = lch.list_class_hdr_id and UPPER(lch.description) = ? and UPPER(lc.description) = ? and lcc.object_id = ").append(vendorArticleId).append(" and lcc.").append("list_class_clsfn_domain_id").append("=").append(LIST_CLSFN_ARTICLE_DOMAIN_ID).append(" and lcc.").append("list_class_type_domain_id").append(" in (").append(LIST_TYPE_TAG_SET_DOMAIN_ID).append(",").append(LIST_TYPE_SYSTEM_TAG_SET_DOMAIN_ID).append(")").toString();

    PreparedStatement stmt = null;
    try {
      stmt = getPersistenceManager().getConnection().prepareStatement(sql);
      stmt.setString(1, listClassHdrName.toUpperCase());
      stmt.setString(2, listClassName.toUpperCase());
      ResultSet rs = stmt.executeQuery();

      // A single row is enough, so the loop stops at the first match.
      if (rs.next())
        return true;
    } catch (Exception e) {
      throw e;
    } finally {
      if (stmt != null) {
        try {
          stmt.close();
        } catch (SQLException localSQLException2) {
        }
      }
    }
    return false;
  }

  /**
   * Id-based form of the membership test. It uses the same type and classification filters, with
   * header and list matched by id instead of description.
   */
  public static boolean isMember(Connection conn, int listClassHdrId, int listClassId, int vendorArticleId)
    throws Exception
  {
    String sql = 
      new StringBuilder().append("select lc.description from list_class lc, list_class_clsfn lcc, list_class_hdr lch where lcc.list_class_id = lc.list_class_id and lc.list_class_hdr_id = lch.list_class_hdr_id and lch.list_class_hdr_id = ").append(listClassHdrId).append(" and lc.list_class_id = ").append(listClassId).append(" and lcc.object_id = ").append(vendorArticleId).append(" and lcc.").append("list_class_clsfn_domain_id").append("=").append(LIST_CLSFN_ARTICLE_DOMAIN_ID).append(" and lcc.").append("list_class_type_domain_id").append(" in (").append(LIST_TYPE_TAG_SET_DOMAIN_ID).append(",").append(LIST_TYPE_SYSTEM_TAG_SET_DOMAIN_ID).append(")").toString();

    Statement stmt = null;
    try {
      stmt = conn.createStatement();
      ResultSet rs = stmt.executeQuery(sql);

      if (rs.next())
        return true;
    } catch (Exception e) {
      throw e;
    } finally {
      if (stmt != null) {
        try {
          stmt.close();
        } catch (SQLException localSQLException2) {
        }
      }
    }
    return false;
  }

  /**
   * Runs the static id-based check on the persistence manager's connection.
   */
  public boolean isMember(int listClassHdrId, int listClassId, int vendorArticleId)
    throws Exception
  {
    return isMember(getPersistenceManager().getConnection(), listClassHdrId, listClassId, vendorArticleId);
  }

  /**
   * Tests membership of list class 45 under the discount-exclusion system tag set header. Any
   * exception is logged and reported as false, so callers treat an error as not excluded.
   */
  public static boolean isExcludedFromDiscountScheme(Connection conn, int vendorArticleId) {
    boolean toReturn = false;
    try {
      toReturn = isMember(conn, ListClassHdr.SYSTEM_TAG_SET_EXCLUDE_FROM_DISCOUNT_SCHEME, 45, vendorArticleId);
    } catch (Exception e) {
      ExceptionManager.writeToErrorLog(e);
    }
    return toReturn;
  }

  /**
   * Matches the header description exactly, with no uppercasing. Returns the description of the
   * first matching list class, or "" when none match. Without ORDER BY, which row counts as first
   * is up to the database.
   */
  public static String isMemberTagName(Connection conn, String listClassHdrDesc, int vendorArticleId)
    throws Exception
  {
    String sql = 
      new StringBuilder().append("select lc.description from list_class lc, list_class_clsfn lcc, list_class_hdr lch where lcc.list_class_id = lc.list_class_id and lc.list_class_hdr_id = lch.list_class_hdr_id and lch.description = ? and lcc.object_id = ").append(vendorArticleId).append(" and lcc.").append("list_class_clsfn_domain_id").append("=").append(LIST_CLSFN_ARTICLE_DOMAIN_ID).append(" and lcc.").append("list_class_type_domain_id").append(" in (").append(LIST_TYPE_TAG_SET_DOMAIN_ID).append(",").append(LIST_TYPE_SYSTEM_TAG_SET_DOMAIN_ID).append(")").toString();

    PreparedStatement stmt = null;
    try {
      stmt = conn.prepareStatement(sql);
      stmt.setString(1, listClassHdrDesc);
      ResultSet rs = stmt.executeQuery();

      if (rs.next())
        return rs.getString(1);
    }
    catch (Exception e) {
      throw e;
    } finally {
      if (stmt != null) {
        try {
          stmt.close();
        } catch (SQLException localSQLException2) {
        }
      }
    }
    return "";
  }

  /**
   * Returns (vendor_article_id, channel_sku) pairs for linked-product list owners on one channel.
   * A row qualifies when its membership row or header was updated at or after the channel's last
   * successful feed. The join compares the member's object_id, cast to text, with the list class
   * description, so such a list's description holds an article id. The type id is placed alone
   * inside an IN list, and GROUP BY 1,2 removes duplicates.
   */
  public static ArrayList<Pair> getChannelLinkedProductUpdatedListOwner(Connection conn, int channelId, int listClassClsfnDomainId)
    throws Exception
  {
    String sql = 
      new StringBuilder().append("select vac.vendor_article_id , vac.channel_sku product_sku from list_class_clsfn lcc \n inner join list_class lc on lcc.list_class_id = lc.list_class_id  and cast(lcc.object_id as varchar(30)) = lc.description \ninner join list_class_hdr lch on lc.list_class_hdr_id = lch.list_class_hdr_id \ninner join vendor_article_channel vac on lch.object_id = vac.vendor_article_id \ninner join vendor_article_clsfn vc on vac.vendor_article_clsfn_id = vc.vendor_article_clsfn_id \ninner join channel c on vac.channel_id = c.channel_id \nwhere lcc.list_class_type_domain_id in (" + listClassClsfnDomainId + ") \n").append("and lcc.list_class_clsfn_domain_id = 5150 \n").append("and lch.LIST_CLASS_HDR_TYPE_DOMAIN_ID = 5101 \n").append("and lch.LIST_CLASS_HDR_CLSFN_DOMAIN_ID = 5150 \n").append("and vac.channel_sku is not null and vac.channel_sku <>  '' \n").append("and vac.response_status not in (0,1,3)  and c.channel_id = ").append(channelId).append(" \n").append("and (lcc.updated_on >= c.last_successful_feed_date or lch.updated_on >= c.last_successful_feed_date) ").append("group by 1,2 order by vac.channel_sku ").toString();

    ArrayList listOwner = new ArrayList();

    Statement stmt = null;
    try {
      stmt = conn.createStatement();
      ResultSet rs = stmt.executeQuery(sql);

      while (rs.next()) {
        Pair listOwnerDetails = new Pair(Integer.valueOf(rs.getInt(1)), rs.getString(2));
        listOwner.add(listOwnerDetails);
      }

    }
    catch (Exception e)
    {
      throw e;
    } finally {
      if (stmt != null) {
        try {
          stmt.close();
        } catch (SQLException localSQLException2) {
        }
      }
    }
    return listOwner;
  }

  /**
   * Returns members of the lists that listOwnerId belongs to, excluding the owner itself. lcc1 is
   * the owner's own membership row, joined to the member through the shared list_class_id. A
   * member is kept when it has no external_ref row of object type 1302, or when its header changed
   * since the last feed and that ref's nominal_code equals the owner id. Columns are clsfn id,
   * channel sku, direction, external ref id and vendor article id.
   */
  public static DataTable getChannelLinkedProductListMembers(Connection conn, int channelId, int listOwnerId, int listClassClsfnDomainId)
    throws Exception
  {
    String sql = 
      new StringBuilder().append("select  lcc.list_class_clsfn_id, vac.channel_sku, lch.list_class_hdr_sub_clsfn_dom_id Direction, er.external_ref_id, vac.vendor_article_id  \nfrom list_class_clsfn lcc left outer join external_ref er on  er.object_id = lcc.list_class_clsfn_id and er.object_type_domain_id = 1302, \nvendor_article_channel vac, list_class_clsfn lcc1, list_class lc, list_class_hdr lch, channel c \nwhere lcc.object_id = vac.vendor_article_id and vac.channel_id = c.channel_id \nand c.channel_id = ").append(channelId).append(" and vac.response_status not in (").append(0).append(",").append(1).append(",").append(3).append(") \n").append("and vac.channel_sku <>  '' and lcc.list_class_type_domain_id in (").append(listClassClsfnDomainId).append(") \n").append("and lcc.list_class_clsfn_domain_id = 5150  and lcc1.object_id = ").append(listOwnerId).append(" and lc.list_class_id = lcc.list_class_id  and lch.list_class_hdr_id = lc.list_class_hdr_id \n").append("and lcc.list_class_id = lcc1.list_class_id and vac.vendor_article_id <> lcc1.object_id \n").append("and (er.external_ref_id is null or (lch.updated_on >= c.last_successful_feed_date and er.nominal_code =").append(listOwnerId).append("))\n").append("group by 1,2,3,4,5").toString();

    return new DataTable(sql, conn);
  }

  /**
   * Lists linked-product pairs on one channel that have no external_ref row of object type 1302
   * yet. The list class description is joined to the owner's vendor_article_id, and lcc.object_id
   * to the linked article. Owner and linked article must both carry a non-empty sku on the same
   * channel and must differ. Rows whose owner has last_submit_status 'Ended early' are dropped.
   */
  public static DataTable getChannelLinkedProduct(Connection conn, int channelId, int listClassClsfnDomainId)
    throws Exception {
    String sql = 
      new StringBuilder().append("select lcc.list_class_clsfn_id, vac.channel_sku product_sku, vac1.channel_sku linked_product_sku, lch.list_class_hdr_sub_clsfn_dom_id  direction from list_class_clsfn lcc \ninner join list_class lc on lcc.list_class_id = lc.list_class_id \ninner join list_class_hdr lch on lc.list_class_hdr_id = lch.list_class_hdr_id \ninner join vendor_article_channel vac on lc.description = vac.vendor_article_id \ninner join vendor_article_channel vac1 on lcc.object_id= vac1.vendor_article_id \nwhere lcc.list_class_type_domain_id = 5101 ").append(" and lcc.list_class_clsfn_domain_id = 5150 \n").append("and vac.channel_sku is not null \n").append("and vac.channel_sku <>  '' \n").append("and vac1.channel_sku <> '' \n").append("and vac.last_submit_status <>'Ended early' \n").append("and vac.channel_id = ").append(channelId).append(" and vac1.channel_id = ").append(channelId).append(" and vac.vendor_article_id <> vac1.vendor_article_id \n").append("and not exists(select 1 from external_ref er where er.object_id = lcc.list_class_clsfn_id and er.object_type_domain_id = 1302) \n").append("group by 1,2,3,4 order by vac.channel_sku \n").toString();

    return new DataTable(sql, conn);
  }

  /**
   * Returns the second flag of the pair (is an owner).
   */
  public static boolean isCompoundArticleOwner(Connection conn, int primaryKeyId)
    throws SQLException
  {
    boolean isCompoundArticleOwner = false;
    Pair pair = getCompoundArticleIsMemberAndIsOwner(conn, primaryKeyId);
    if (pair != null)
    {
      isCompoundArticleOwner = 
        ((Boolean)pair.get(1)).booleanValue();
    }
    return isCompoundArticleOwner;
  }

  /**
   * The final check assigns true only when the value is already true, so the result is the member
   * flag as read, whatever the owner flag is.
   */
  public static boolean isCompoundArticleMember(Connection conn, int primaryKeyId)
    throws SQLException
	{
	    boolean isCompoundArticleMember = false;
	    boolean isCompoundArticleOwner = false;
	    Pair pair = getCompoundArticleIsMemberAndIsOwner(conn, primaryKeyId);
	    if (pair != null)
	    {
	      isCompoundArticleMember = ((Boolean)pair.get(0)).booleanValue();
	      isCompoundArticleOwner = ((Boolean)pair.get(1)).booleanValue();
	    }
	
	    if ((isCompoundArticleMember) && (!isCompoundArticleOwner)) {
	      isCompoundArticleMember = true;
	    }
	    return isCompoundArticleMember;
	  }

  /**
   * Loads owners with the owner included. Member is true when at least one compound-article row
   * names this article. Owner is true when any returned owner id equals primaryKeyId. For example,
   * article 12 in a list whose header is owned by 12 returns (true, true), and 12 listed only
   * under owner 30 returns (true, false).
   */
  public static Pair getCompoundArticleIsMemberAndIsOwner(Connection conn, int primaryKeyId) throws SQLException
  {
    boolean isAnOwner = false;
    boolean isMember = false;
    ArrayList<Pair> owners = getCompoundArticleOwners(conn, primaryKeyId, true);

    if (owners.size() > 0) {
      isMember = true;
      for (Pair pair : owners) {
        if ((pair != null) && (((Integer)pair.get(0)).intValue() == primaryKeyId)) {
          isAnOwner = true;
          break;
        }
      }
    }
    return new Pair(Boolean.valueOf(isMember), Boolean.valueOf(isAnOwner));
  }

  /**
   * Excludes rows where the article owns the list.
   */
  public static ArrayList<Pair> getCompoundArticleOwners(Connection conn, int primaryKeyId)
    throws SQLException
  {
    return getCompoundArticleOwners(conn, primaryKeyId, false);
  }

  /**
   * Reads column 2 (owner va.vendor_article_id) and column 7 (owner code) of the owners SQL. One
   * pair is added per membership row, so an article in several lists of the same owner yields
   * repeated pairs.
   */
  public static ArrayList<Pair> getCompoundArticleOwners(Connection conn, int primaryKeyId, boolean includeOwner) throws SQLException
  {
    ArrayList owners = new ArrayList();
    int compoundArticleOwnerVaId = 0;
    String compoundArticleOwnerVaCode = null;

    Statement stmt = null;
    try {
      stmt = conn.createStatement();

      String sql = getCompoundArticleOwnersSQL(primaryKeyId, includeOwner);
      ResultSet rs1 = stmt.executeQuery(sql);

      while (rs1.next()) {
        compoundArticleOwnerVaId = rs1.getInt(2);
        compoundArticleOwnerVaCode = rs1.getString(7);

        owners.add(new Pair(Integer.valueOf(compoundArticleOwnerVaId), compoundArticleOwnerVaCode));
      }
    }
    catch (SQLException e)
    {
      throw e;
    } finally {
      if (stmt != null) {
        try {
          stmt.close();
        }
        catch (SQLException localSQLException2)
        {
        }
      }
    }
    return owners;
  }

  /**
   * Finds lists that contain primaryKeyId (lcc.object_id) and reports each list's owner from
   * lch.object_id. It returns 13 columns. Sequence defaults to 99 when no list_class_hdr_clsfn row
   * exists, and quantity defaults to 1 when it is null or 0. When includeOwner is false, rows
   * whose owner is the article itself are dropped.
   */
  public static String getCompoundArticleOwnersSQL(int primaryKeyId, boolean includeOwner)
  {
    String sql = 
      new StringBuilder().append(" select ").append("  lcc.list_class_id, ").append("  va.vendor_article_id, ").append("  '1', ").append("  'Lnn', ").append("  case when lchc.sequence is null then 99 else lchc.sequence end, ").append("  'List Owner', ").append("  va.vendor_article_code, ").append("  va.short_description, ").append("  case when lchc.quantity is null or lchc.quantity = 0 then 1 else lchc.quantity end, ").append("  lch.object_id, ").append("  lcc.list_class_clsfn_id, ").append("  lch.list_class_hdr_id, ").append("  lcc.object_id").append(" from list_class_clsfn lcc ").append("  inner join list_class lc on lc.list_class_id = lcc.list_class_id ").append("  inner join list_class_hdr lch on lch.list_class_hdr_id = lc.list_class_hdr_id ").append("  left outer join list_class_hdr_clsfn lchc on lchc.list_class_hdr_id = lch.list_class_hdr_id and lchc.object_id = lcc.object_id ").append("  inner join vendor_article va on va.vendor_article_id = lch.object_id").append(" where lcc.object_id =  ").append(primaryKeyId).append(" ").append(!includeOwner ? new StringBuilder().append("  and va.vendor_article_id <> ").append(primaryKeyId).append(" ").toString() : "").append("  and lcc.list_class_type_domain_id = 5102 ").append("  and lcc.list_class_clsfn_domain_id = 5150").toString();

    return sql;
  }

  /**
   * Mirror of the owners SQL: it starts from headers owned by primaryKeyId and returns their
   * members, so columns 2 and 13 are both the member's vendor_article_id. The column order must
   * stay in step with getTableDataForLinkedProducts. Each call prints the SQL to standard output.
   */
  public static String getCompoundArticleMembersSQL(int primaryKeyId, boolean includeOwner)
  {
    String sql = 
      new StringBuilder().append(" select ").append("  lcc.list_class_id, ").append("  va.vendor_article_id, ").append("  '1', ").append("  'Lnn', ").append("  case when lchc.sequence is null then 99 else lchc.sequence end, ").append("  'List Member', ").append("  va.vendor_article_code, ").append("  va.short_description, ").append("  case when lchc.quantity is null or lchc.quantity = 0 then 1 else lchc.quantity end, ").append("  lch.object_id, ").append("  lcc.list_class_clsfn_id, ").append("  lch.list_class_hdr_id, ").append("  va.vendor_article_id").append(" from list_class_hdr lch ").append("  inner join list_class lc on lc.list_class_hdr_id = lch.list_class_hdr_id ").append("  inner join list_class_clsfn lcc on lcc.list_class_id = lc.list_class_id ").append("  left outer join list_class_hdr_clsfn lchc on lchc.list_class_hdr_id = lch.list_class_hdr_id and lchc.object_id = lcc.object_id ").append("  inner join vendor_article va on va.vendor_article_id = lcc.object_id").append(" where lch.object_id =  ").append(primaryKeyId).append(" ").append(!includeOwner ? new StringBuilder().append("  and va.vendor_article_id <> ").append(primaryKeyId).append(" ").toString() : "").append("  and lcc.list_class_type_domain_id = 5102 ").append("  and lcc.list_class_clsfn_domain_id = 5150").toString();

    System.out.println(new StringBuilder().append("sql2233: ").append(sql).toString());
    return sql;
  }

  /**
   * Works on article_id rather than vendor_article_id. It maps each member article of compounds
   * owned by any vendor article of articleId to its quantity, defaulting to 1 when the quantity is
   * null or 0. Members sharing the owner's article_id are excluded. A member reached through
   * several rows keeps the quantity of the last row read.
   */
  public static Hashtable<Integer, Float> getCompoundArticleMembers(Connection conn, int articleId) throws SQLException
  {
    Hashtable members = new Hashtable();

    Statement stmt = null;
    try {
      stmt = conn.createStatement();

      String sql = 
        new StringBuilder().append("\n select vaMember.article_id, \n        case when lchc.quantity is null or lchc.quantity = 0 then 1 else lchc.quantity end \n from list_class_hdr lch \n  inner join list_class lc on lc.list_class_hdr_id = lch.list_class_hdr_id \n  inner join list_class_clsfn lcc on lcc.list_class_id = lc.list_class_id \n  inner join vendor_article vaOwner on vaOwner.vendor_article_id = lch.object_id \n  inner join vendor_article vaMember on vaMember.vendor_article_id = lcc.object_id \n  left outer join list_class_hdr_clsfn lchc on lchc.list_class_hdr_id = lch.list_class_hdr_id and lchc.object_id = lcc.object_id \n where vaOwner.article_id = ").append(articleId).append(" ").append("\n  and vaMember.article_id <> ").append(articleId).append(" ").append("\n  and lcc.list_class_type_domain_id = ").append(LIST_TYPE_COMPOUND_ARTICLES_DOMAIN_ID).append(" ").append("\n  and lcc.list_class_clsfn_domain_id = ").append(LIST_CLSFN_ARTICLE_DOMAIN_ID).toString();

      ResultSet rs1 = stmt.executeQuery(sql);

      while (rs1.next()) {
        int memberArticleId = rs1.getInt(1);
        float memberQuantity = rs1.getFloat(2);
        members.put(Integer.valueOf(memberArticleId), Float.valueOf(memberQuantity));
      }
    }
    catch (SQLException e) {
      // Prints the trace and rethrows, so callers still see the failure.
      e.printStackTrace();

      throw e;
    } finally {
      if (stmt != null)
        try {
          stmt.close();
        }
        catch (SQLException localSQLException2) {
        }
    }
    return members;
  }

  /**
   * A pure member (member but not owner) counts the owners of its compounds. Any other article,
   * including one in no compound, counts its own members. Both queries exclude self-ownership
   * rows. For example, an owner with three other members returns 3. A SQLException is logged and
   * the count reached so far is returned.
   */
  public static int getCountOfCompoundArticleMembersOrOwners(Connection conn, int vaId) {
    boolean isCompoundArticleMember = false;
    boolean isCompoundArticleOwner = false;
    String linkedProductsSql = null;
    Statement stmt = null;
    ResultSet rs = null;
    int count = 0;
    try {
      Pair pair = getCompoundArticleIsMemberAndIsOwner(conn, vaId);
      if (pair != null)
      {
        isCompoundArticleMember = ((Boolean)pair.get(0)).booleanValue();
        isCompoundArticleOwner = ((Boolean)pair.get(1)).booleanValue();
      }
      if ((isCompoundArticleMember) && (!isCompoundArticleOwner)) {
        linkedProductsSql = getCompoundArticleOwnersSQL(vaId, false);
      }
      else {
        linkedProductsSql = getCompoundArticleMembersSQL(vaId, false);
      }

      stmt = conn.createStatement();
      rs = stmt.executeQuery(linkedProductsSql);

      while (rs.next())
      {
        count++;
      }
    }
    catch (SQLException e) {
      e.printStackTrace();
      ExceptionManager.writeToErrorLog(e);
    } finally {
      if (stmt != null) {
        try {
          stmt.close();
        } catch (SQLException localSQLException2) {
        }
      }
      if (rs != null) {
        try {
          rs.close();
        } catch (SQLException localSQLException3) {
        }
      }
    }
    return count;
  }

  /**
   * Turns a 13-column linked-products result into row Vectors. It resolves each owner id to its
   * vendor_article_code and gives every distinct owner code a short list label. Any exception is
   * logged and the rows built so far are returned.
   */
  public static Vector<Vector> getTableDataForLinkedProducts(Connection conn, int listClassClsfnTypeId, String linkedProductsSql)
  {
    Vector tableData = new Vector();
    Statement stmt = null;
    Statement ownerStmt = null;
    try {
      stmt = conn.createStatement();
      // A second Statement is needed because running the owner lookup on stmt would close rs, its
      // open ResultSet, under JDBC.
      ownerStmt = conn.createStatement();

      ResultSet rs = stmt.executeQuery(linkedProductsSql);

      // Each distinct owner code gets its own list label: L1, L2, ...
      String listId = "";
      int listIdCount = 1;
      Hashtable listNames = new Hashtable();

      while (rs.next()) {
        Vector row = new Vector();
        int ownerVaId = 0;
        try {
          // If column 10 cannot be read, the owner id stays 0. The lookup then finds no row and
          // the owner code stays "".
          ownerVaId = rs.getInt(10);
        } catch (Exception eer) {
          eer.printStackTrace();
        }
        String owner = "";
        String sql = 
          new StringBuilder().append("select va1.vendor_article_code from vendor_article va1 where va1.vendor_article_id = ").append(ownerVaId).toString();

        ResultSet rs1 = ownerStmt.executeQuery(sql);

        // Keeps the last code returned. Rows whose lookup finds nothing all get owner "" and
        // therefore share one label.
        while (rs1.next()) {
          owner = rs1.getString(1);
        }

        // For example, owners A, B, A in row order receive L1, L2, L1.
        if (listNames.containsKey(owner))
          listId = (String)listNames.get(owner);
        else
        {
          listId = new StringBuilder().append("L").append(listIdCount++).toString();
          listNames.put(owner, listId);
        }

        // The label replaces the 'Lnn' placeholder (column 4), and the owner code replaces column
        // 10, the owner id. The other columns are copied in order, and column 3's literal '1' is
        // read as the int 1.
        row.add(Integer.valueOf(rs.getInt(1)));
        row.add(Integer.valueOf(rs.getInt(2)));
        row.add(Integer.valueOf(rs.getInt(3)));
        row.add(listId);
        row.add(Integer.valueOf(rs.getInt(5)));
        row.add(rs.getString(6));
        row.add(rs.getString(7));

        row.add(rs.getString(8));
        row.add(Integer.valueOf(rs.getInt(9)));

        row.add(owner);
        row.add(Integer.valueOf(rs.getInt(11)));
        row.add(Integer.valueOf(rs.getInt(12)));
        // Compound-article lists take column 13 as the last entry. Other types repeat column 2.
        if (listClassClsfnTypeId == LIST_TYPE_COMPOUND_ARTICLES_DOMAIN_ID)
          row.add(Integer.valueOf(rs.getInt(13)));
        else {
          row.add(Integer.valueOf(rs.getInt(2)));
        }

        tableData.add(row);
      }
    } catch (Exception ee) {
      ee.printStackTrace();

      ExceptionManager.writeToErrorLog(ee);
    }
    finally
    {
      if (ownerStmt != null) {
        try {
          ownerStmt.close();
        }
        catch (SQLException localSQLException1)
        {
        }
      }
      if (stmt != null) {
        try {
          stmt.close();
        }
        catch (SQLException localSQLException2)
        {
        }
      }
    }

    return tableData;
  }
  
  /**
   * Looks up the article's tag set membership row ids. Only the first row is read, so the returned
   * list holds at most one id.
   */
  public static ArrayList<Integer> getTagIds(Connection conn, int vendorArticleId)
  throws SQLException
{
	Statement stmt = null;
	ResultSet rs = null;
	ArrayList<Integer> clsfnIds = new ArrayList<Integer>();
	try
	{
		String sql = new StringBuilder().append("select list_class_clsfn_id ").
		append(" from list_class_clsfn ").
		append("  where LIST_CLASS_CLSFN_DOMAIN_ID = ").
		append(LIST_CLSFN_ARTICLE_DOMAIN_ID).
		append(" and list_class_type_domain_id = ").append(LIST_TYPE_TAG_SET_DOMAIN_ID).append(" and object_id = ").append(vendorArticleId).toString();    

		stmt = conn.createStatement();
		rs = stmt.executeQuery(sql);

		if (rs.next())
			clsfnIds.add(rs.getInt(1));
	} 
	finally 
	{
		if (stmt != null) {
			try {
				stmt.close();
			}
			catch (SQLException exception)
			{

			}
		}
	}
	return clsfnIds;
}
  
  /**
   * Deletes every tag set row that links this article to tagId. The ids are collected first
   * because running executeUpdate on the same Statement closes the open ResultSet.
   */
  public void removeTagId(Connection conn, int vendorArticleId, Integer tagId, boolean isFromImportWebservice)
  throws SQLException
{
	Statement stmt = null;
	ArrayList<Integer> lccsToDelete = new ArrayList<Integer>();
	try
	{
		String sql = new StringBuilder().append("select list_class_clsfn_id ").
		append(" from list_class_clsfn ").
		append("  where LIST_CLASS_CLSFN_DOMAIN_ID = ").
		append(LIST_CLSFN_ARTICLE_DOMAIN_ID).append(" and list_class_type_domain_id = ").append(LIST_TYPE_TAG_SET_DOMAIN_ID).
		append(" and object_id = ").append(vendorArticleId).
		append(" and list_class_id = ").append(tagId).toString();    

		stmt = conn.createStatement();
		ResultSet results = stmt.executeQuery(sql);

		while (results.next())
		{
			lccsToDelete.add(results.getInt(1));
		}
		// The delete text ends at "=", and each id is appended to it for one delete per row.
		sql = new StringBuilder().append("delete from list_class_clsfn where list_class_clsfn_id = ").toString();
	    for(int lccIdToDelete : lccsToDelete)
		{
			stmt.executeUpdate(sql + lccIdToDelete);
			// When the flag is set, one transaction log entry with code 3 is written per deleted
			// id, after that id's delete has run.
			if(isFromImportWebservice)
				addTransactionLogEntry(lccIdToDelete, 3);
	    }
	} 
	finally 
	{
		if (stmt != null) {
			try {
				stmt.close();
			}
			catch (SQLException exception)
			{

			}
		}
	}
}
  
  /**
   * Sets created_by to 'MSC' on the single row with this id. No timestamp column is written here.
   * Failures are rethrown after the Statement is closed.
   */
  public static void updateUpdatedOnTime(Connection conn, int listClassClsfnId) throws Exception{
	  Statement stmt = null;
	  try
	  {
		  stmt = conn.createStatement();
		  String sql = new StringBuilder().append("update list_class_clsfn set created_by = 'MSC' where list_class_clsfn_id=").append(listClassClsfnId).toString();
		  stmt.executeUpdate(sql);
	  }
	  catch (Exception ee) {
		  throw ee;
	  }
	  finally{
		  try{
			  if(stmt!=null)
			  stmt.close();
		  }catch(SQLException exception){}
	  }
	  
  }
}
