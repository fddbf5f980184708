/*
 * Maps the website table for the generic persistence layer and adds static JDBC helpers that read,
 * create and export its rows. The constructor registers the table name, id generator, columns,
 * labels and primary key with the base class. The static methods work on a Connection or Statement
 * the caller owns, and they close only the statements they create themselves. getWebsiteId finds a
 * website id from database connection details through up to three lookups. The channel methods
 * find or insert a row linked to a channel classification. writeSectionToXMLFile exports one row's
 * settings to an XML file and encrypts the ePayment columns.
 */
package co.obvanex.persistence;

import co.obvanex.model.datanavigation.QuerySet;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.Security;
import co.obvanex.model.website.WebSite;
import co.obvanex.model.website.XML.XMLNode;
import co.obvanex.model.website.XML.XMLParser;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

/**
 * <p>Title: Website</p>
 */
public class Website extends AbstractPersistenceObject {
  // Constants
  public static final String TABLE_NAME = "website";
  /**
   * Passed to setIDGeneratorName in the constructor; the column name constants below match the
   * columns created by getSchemaCreateSql.
   */
  public static final String ID_GENERATOR_NAME = "gen_website_id";

  public static final String WEBSITE_ID = "website_id";
  public static final String DESCRIPTION = "description";
  public static final String WEBSITE_URL = "website_url";
  public static final String APPLICATION_FOLDER = "application_folder";
  public static final String DB_IP_ADDRESS = "db_ip_address";
  public static final String DB_NAME = "db_name";
  public static final String DB_USER_NAME = "db_user_name";
  public static final String DB_POOL_SIZE = "db_pool_size";
  public static final String PAYMENT_STATUS_DOMAIN_ID = "payment_status_domain_id";
  public static final String WEBSITE_TITLE = "website_title";
  public static final String CARRIAGE_PAID_ORDER_VALUE = "carriage_paid_order_value";
  public static final String CARRIAGE_MODE = "carriage_mode";
  public static final String EPAYMENT_SERVICES_PROVIDER = "epayment_services_provider";
  public static final String EPAYMENT_USER_ID = "epayment_user_id";
  public static final String EPAYMENT_STORE_ID = "epayment_store_id";
  public static final String EPAYMENT_SECURITY_KEY = "epayment_security_key";
  public static final String EMAIL_TO_CUSTOMERS_FROM = "email_to_customers_from";
  public static final String EMAIL_TO_CUSTOMERS_BCC = "email_to_customers_bcc";
  public static final String CODE_TO_USE_AS_PRIMARY_CODE = "code_to_use_as_primary_code";
  public static final String SHOW_TEXT_ON_GROUPS = "show_text_on_groups";
  public static final String SHOW_CATEGORIES_ON_HOMEPAGE = "show_categories_on_homepage";
  public static final String SHOW_OUT_OF_STOCK_ITEMS = "show_out_of_stock_items";
  public static final String ALLWAYS_SHOW_IN_STOCK = "allways_show_in_stock";
  public static final String OFFER_GIFT_WRAPPING = "offer_gift_wrapping";
  public static final String OFFER_HAND_WRITING = "offer_hand_writing";
  public static final String DEFAULT_CUSTOMER_ACCESS = "default_customer_access";
  public static final String CUSTOMER_ACCESS_AFTER_REG = "customer_access_after_reg";
  public static final String WEBSITE_MODE = "website_mode";
  public static final String AUTO_SUGGEST_META_KEYWORDS = "auto_suggest_meta_keywords";
  public static final String AUTO_SUGGEST_META_DESC = "auto_suggest_meta_desc";
  public static final String META_KEYWORD_PREFIX = "meta_keyword_prefix";
  public static final String META_DESC_PREFIX = "meta_desc_prefix";
  public static final String NUM_STOCK_ITEMS_ACROSS = "num_stock_items_across";
  public static final String NUM_STOCK_ITEMS_DOWN = "num_stock_items_down";
  public static final String GROUP_IMAGE_SIZE = "group_image_size";
  public static final String STOCK_IMAGE_SIZE = "stock_image_size";
  public static final String ADDRESS_LOOKUP_ACCOUNT_CODE = "address_lookup_account_code";
  public static final String ADDRESS_LOOKUP_LICENSE_KEY = "address_lookup_license_key";
  public static final String ROOT_VENDOR_ARTICLE_ID = "root_vendor_article_id";

  /**
   * The 30 settings columns from WEBSITE_TITLE to the end of COLUMN_LIST, in the same order;
   * writeSectionToXMLFile writes one child node per entry, so node order in the file follows this
   * array.
   */
  public static String[] WEBSITE_XML_VALUES = new String[] {
      WEBSITE_TITLE, CARRIAGE_PAID_ORDER_VALUE, CARRIAGE_MODE, EPAYMENT_SERVICES_PROVIDER, EPAYMENT_USER_ID, EPAYMENT_STORE_ID, EPAYMENT_SECURITY_KEY,
      EMAIL_TO_CUSTOMERS_FROM, EMAIL_TO_CUSTOMERS_BCC, CODE_TO_USE_AS_PRIMARY_CODE, SHOW_TEXT_ON_GROUPS, SHOW_CATEGORIES_ON_HOMEPAGE, SHOW_OUT_OF_STOCK_ITEMS,
      ALLWAYS_SHOW_IN_STOCK, OFFER_GIFT_WRAPPING, OFFER_HAND_WRITING, DEFAULT_CUSTOMER_ACCESS, CUSTOMER_ACCESS_AFTER_REG, WEBSITE_MODE,
      AUTO_SUGGEST_META_KEYWORDS, AUTO_SUGGEST_META_DESC, META_KEYWORD_PREFIX, META_DESC_PREFIX, NUM_STOCK_ITEMS_ACROSS, NUM_STOCK_ITEMS_DOWN,
      GROUP_IMAGE_SIZE, STOCK_IMAGE_SIZE, ADDRESS_LOOKUP_ACCOUNT_CODE, ADDRESS_LOOKUP_LICENSE_KEY, ROOT_VENDOR_ARTICLE_ID};

  /**
   * Columns whose values writeSectionToXMLFile passes through Security.multiPlatformEncrypt before
   * writing; each XML column name is compared with these case-insensitively.
   */
  public static final String[] ENCRYPTED_NODES = {EPAYMENT_USER_ID, EPAYMENT_STORE_ID, EPAYMENT_SECURITY_KEY};

  public static final int PAYMENT_STATUS_DOMAIN_TYPES = 16;
  public static final int STATUS_PAYMENT_TEST = 100700;
  public static final int STATUS_PAYMENT_LIVE = 100710;

  /**
   * Single-letter values for the char(1) code_to_use_as_primary_code column;
   * getCodeToUseAsPrimaryCode falls back to the first one when no value can be read.
   */
  public static final String CODE_TO_USE_ARTICLE_CODE = "A";
  public static final String CODE_TO_USE_SUPPLIERS_ARTICLE_CODE = "S";
  public static final String CODE_TO_USE_MANUFACTURERS_CODE = "M";
  public static final String CODE_TO_USE_SUPPLIERS_AND_ARTICLE_CODE = "B";
  public static final String CODE_TO_USE_BESPOKE = "Z";

  /**
   * Every mapped column, in select order: writeSectionToXMLFile stores result column i+1 under the
   * name at index i, so reordering this array changes which value lands under which name.
   */
  static final String[] COLUMN_LIST = new String[] {
      WEBSITE_ID, DESCRIPTION, WEBSITE_URL, APPLICATION_FOLDER, DB_IP_ADDRESS,
      DB_NAME, DB_USER_NAME, DB_POOL_SIZE, PAYMENT_STATUS_DOMAIN_ID, WEBSITE_TITLE,
      CARRIAGE_PAID_ORDER_VALUE, CARRIAGE_MODE, EPAYMENT_SERVICES_PROVIDER,
      EPAYMENT_USER_ID, EPAYMENT_STORE_ID, EPAYMENT_SECURITY_KEY,
      EMAIL_TO_CUSTOMERS_FROM, EMAIL_TO_CUSTOMERS_BCC, CODE_TO_USE_AS_PRIMARY_CODE,
      SHOW_TEXT_ON_GROUPS, SHOW_CATEGORIES_ON_HOMEPAGE, SHOW_OUT_OF_STOCK_ITEMS,
      ALLWAYS_SHOW_IN_STOCK, OFFER_GIFT_WRAPPING, OFFER_HAND_WRITING, DEFAULT_CUSTOMER_ACCESS,
      CUSTOMER_ACCESS_AFTER_REG, WEBSITE_MODE, AUTO_SUGGEST_META_KEYWORDS, AUTO_SUGGEST_META_DESC,
      META_KEYWORD_PREFIX, META_DESC_PREFIX, NUM_STOCK_ITEMS_ACROSS, NUM_STOCK_ITEMS_DOWN,
      GROUP_IMAGE_SIZE, STOCK_IMAGE_SIZE, ADDRESS_LOOKUP_ACCOUNT_CODE, ADDRESS_LOOKUP_LICENSE_KEY,
      ROOT_VENDOR_ARTICLE_ID
  };

  /**
   * Constructor
   */
  public Website(PersistenceManager persistenceManager) throws Exception {
    super(persistenceManager);

    // Registers this table's metadata with the base class; the label array gives one label per
    // COLUMN_LIST entry in the same order (39 each), so a new column needs a label at the same
    // position.
    setTableName(TABLE_NAME);
    setIDGeneratorName(ID_GENERATOR_NAME);
    setColumnList(COLUMN_LIST);
    setColumnLabelsList(new String[] {
                                        "WebSite Id",
                                        "Description",
                                        "Website URL",
                                        "Application Folder",
                                        "Database IP Address",
                                        "Database Name",
                                        "Database User Name",
                                        "Database Pool Size",
                                        "Payment Status",
                                        "Website Title",
                                        "Carriage Paid Order Value",
                                        "Carriage Mode",
                                          "ePayment Services Provider",
                                          "ePayment User Id",
                                          "ePayment Store Id",
                                          "ePayment Secuity Key",
                                        "Email To Customers From Address",
                                        "Email To Customers BCC Address",
                                        "Code To Use As Primary Code",
                                        "Show Text On Groups",
                                        "Show Categories On Homepage",
                                        "Show Out Of Stock Items",
                                        "Always Show Items As 'In Stock'",
                                        "Offer Gift Wrapping",
                                        "Offer Hand Writing",
                                        "Default Customer Access",
                                        "Customer Access After Registration",
                                        "Website Mode",
                                        "Auto Suggest Meta Keywords",
                                        "Auto Suggest Meta Description",
                                        "Meta Keyword Prefix",
                                        "Meta Description Prefix",
                                        "Num Stock Items Across",
                                        "Num Stock Items Down",
                                          "Group Image Size",
                                          "Product Image Size",
                                        "Address Lookup Account Code",
                                          "Address Lookup License Key",
                                          "Root Category Number"
                                      });

    // website_id is the key here, matching the PRIMARY KEY of the table built by
    // getSchemaCreateSql.
    setPrimaryKeyColumnName(WEBSITE_ID);

  }

  /**
   * Write out web site details in an xml section.
   * @param webSiteId int
   * @param sectionName String
   * @param xmlFile File
   * @throws Exception when things don't work!
   */
  public static void writeSectionToXMLFile(Connection conn, int webSiteId, String sectionName, File xmlFile) throws Exception {
    // Builds a document whose root element is named by sectionName and holds one child per
    // WEBSITE_XML_VALUES entry, then saves it to the file's absolute path.
    XMLParser parser = new XMLParser();

    XMLNode rootNode = parser.setRootNode(sectionName);

    // Stays empty if no row has this id; every node is then written with an empty value, and the
    // encrypted ones hold the encryption of an empty string.
    Hashtable row = new Hashtable();
    Statement stmt = conn.createStatement();
    try {
      String sql = "";
      // Selects every COLUMN_LIST column for the one website row; for id 5 the where clause reads
      // website_id = 5.
      Vector colList = QuerySet.convertArraytoVector(COLUMN_LIST);
      sql = "select " + QuerySet.getListCommaSeperated(colList) +
              " from " + TABLE_NAME +
              " where " + WEBSITE_ID + " = " + webSiteId;
      System.out.println("" + sql);
      ResultSet rs = stmt.executeQuery(sql);
      if (rs.next()) {
        for (int i = 0; i < colList.size(); i++) {
          // Null columns are skipped because Hashtable rejects null values; a skipped column later
          // reads back from the map as null.
          if (rs.getObject(i+1) != null) {
            row.put(colList.get(i), rs.getObject(i+1));
          }
        }
      }
      System.out.println("row columns: " + row.keySet());
    }
    finally {
      // Only the statement is closed; the connection stays open for the caller.
      if (stmt != null) {
        stmt.close();
      }
    }
    for (int i = 0; i < WEBSITE_XML_VALUES.length; i++) {
      String column = WEBSITE_XML_VALUES[i];
      // Concatenation turns a missing key into the text null, which the next check maps to an
      // empty node value.
      String value = "" + row.get(column);
      if (value.equals("null")) {
        value = "";
      }
      // The encrypted bytes become a String through the platform default charset before being
      // stored as the node value.
      for (int i2 = 0; i2 < ENCRYPTED_NODES.length; i2++) {
        if (ENCRYPTED_NODES[i2].equalsIgnoreCase(column)) {
          /* Encrypt those nodes which must be encrypted */
          value = new String(Security.multiPlatformEncrypt(value.getBytes()));
        }
      }
      XMLNode childNode = new XMLNode();
      childNode.setName(column);
      childNode.setValue(value);
      rootNode.addChild(childNode);
    }
    parser.save(xmlFile.getAbsolutePath());
  }


  /**
   * Get the code_to_use_as_primary_code for the web site.
   * @param websiteId int
   * @return String
   */
  public static String getCodeToUseAsPrimaryCode(Connection conn, int websiteId) {
    // Starts from the article code A, returned when no row matches; a matching row's value is
    // returned as read, which is null if the column is null.
    String codeToUse = CODE_TO_USE_ARTICLE_CODE;
    try {
      String sql = "SELECT code_to_use_as_primary_code" +
            " FROM " + TABLE_NAME +
            " WHERE " + WEBSITE_ID + " = " + websiteId;
      Statement stmt = null;
      try {
        stmt = conn.createStatement();
        ResultSet rs = stmt.executeQuery(sql);
        if (rs.next()) {
          codeToUse = rs.getString(1);
        }
      }
      finally {
        if (stmt != null) {
          stmt.close();
        }
      }
      // By the time this returns, the finally block has closed the statement.
      return codeToUse;
    }
    catch (SQLException egge) {
    }
    // Reached only after a SQLException, which is swallowed; callers cannot tell a failure from a
    // row that holds A.
    return CODE_TO_USE_ARTICLE_CODE;
  }


  /**
   * Get the website url and application folder name for the web site.
   * @param websiteId int
   * @return Pair
   */
  public static Pair getURLandFolderName(Connection conn, int websiteId) {
    // Both parts default to empty strings when no row matches; a matching row with null columns
    // yields null parts.
    String webURL = "";
    String webFolderName = "";
    try {
      String sql = "SELECT website_url,application_folder" +
            " FROM " + TABLE_NAME +
            " WHERE " + WEBSITE_ID + " = " + websiteId;
      Statement stmt = null;
      try {
        stmt = conn.createStatement();
        ResultSet rs = stmt.executeQuery(sql);
        if (rs.next()) {
          webURL = rs.getString(1);
          webFolderName = rs.getString(2);
        }
      }
      finally {
        if (stmt != null) {
          stmt.close();
        }
      }
    }
    catch (SQLException egge) {
      // Resets both values, so a failure after the URL was read never returns a half-filled pair.
      webURL = "";
      webFolderName = "";
    }
    return new Pair(webURL, webFolderName);
  }

  public static Integer getWebsiteRecordIdFromChannelId(Connection conn, int channelID) {
    try {
      // Finds the website whose root_vendor_article_id equals the object_id of the channel's
      // classification row in domain 2001. A subquery that yields no row matches nothing. One that
      // yields several rows raises SQLException, which ends in null.
      String sql = "select website_id from website w "
          + " where w.root_vendor_article_id = ("
          + " select object_id from channel_clsfn where channel_clsfn_domain_id ="
          + 2001 + " and " +
          "channel_id" + " = " + channelID
          + ")";
      Statement stmt = null;
      try {
        stmt = conn.createStatement();
        ResultSet rs = stmt.executeQuery(sql);
        if (rs.next()) {
          return rs.getInt(1);
        }
        // When no website is linked, inserts one with only a fixed description and the channel's
        // root id, commits, then re-runs the same select to read the new row's id.
        String insertSql = "insert into website (description, root_vendor_article_id) values "
            + " ('MAGENTO', (select object_id from channel_clsfn where channel_clsfn_domain_id ="
            + 2001 + " and " +
            "channel_id" + " = " + channelID
            + "))";
        stmt.execute(insertSql);
        conn.commit();
        rs = stmt.executeQuery(sql);
        if (rs.next()) {
          return rs.getInt(1);
        }
        // Null here means the re-select still found no row, e.g. when the channel has no
        // classification row and the inserted root id is null.
        return null;
      }
      finally {
        if (stmt != null) {
          stmt.close();
        }
      }
    }
    catch (SQLException egge) {}
    // SQL errors at any step, including the insert or commit, are swallowed and reported as null.
    return null;

  }

  /**
   * Get the website id linked to the channel, creating a 'MAGENTO' website row if there is none.
   * @return Integer
   */
  public static Integer getMagentoSetting(Connection conn, int channelID) {
    try {
      // Runs the same find-or-insert sequence as getWebsiteRecordIdFromChannelId with identical
      // SQL, so both return the same id for a channel.
      String sql = "select website_id from website w "
          + " where w.root_vendor_article_id = ("
          + " select object_id from channel_clsfn where channel_clsfn_domain_id ="
          + 2001 + " and " +
          "channel_id" + " = " + channelID
          + ")";
      Statement stmt = null;
      try {
        stmt = conn.createStatement();
        ResultSet rs = stmt.executeQuery(sql);
        if (rs.next()) {
          return rs.getInt(1);
        }
        String insertSql = "insert into website (description, root_vendor_article_id) values "
            + " ('MAGENTO', (select object_id from channel_clsfn where channel_clsfn_domain_id ="
            + 2001 + " and " +
            "channel_id" + " = " + channelID
            + "))";
        stmt.execute(insertSql);
        // The commit runs on the caller's connection, so it also commits any other work pending on
        // that connection.
        conn.commit();
        rs = stmt.executeQuery(sql);
        if (rs.next()) {
          return rs.getInt(1);
        }
        return null;
      }
      finally {
        if (stmt != null) {
          stmt.close();
        }
      }
    }
    catch (SQLException egge) {}
    // Also returned when any SQL step fails.
    return null;
  }

  /**
   * Create the website table for the given database type.
   * @param conn Connection
   * @param domainId int
   */
  public static void createSchema(Connection conn, int domainId) throws SQLException {
    // Runs the DDL that getSchemaCreateSql gives for domainId on a new statement; errors from
    // execute are rethrown unchanged, and errors from closing are ignored, so a close failure
    // cannot hide the outcome.
    Statement stmt = null;

    try {
      stmt = conn.createStatement();
      stmt.execute(getSchemaCreateSql(domainId));
    }
    catch (SQLException egge) {
      throw egge;
    }
    finally {
      try {
        if (stmt != null)
          stmt.close();
      }
      catch (Exception ex2) {
        //ignore error
      }
    }
  }


  /**
   * Only domainId 2 yields SQL, a MySQL-style create with backquoted names and ENGINE=InnoDB; any
   * other id returns an empty string. The table holds every COLUMN_LIST column plus updated_on,
   * created_on and created_by, which COLUMN_LIST does not map.
   */
  public static String getSchemaCreateSql(int domainId) {
    String sRet = "";
    switch (domainId) {
      case 2:
            sRet = "create table website ("
           + "     website_id                   integer not null, "
           + "     description                  varchar(50) not null, "
           + "     website_url                  varchar(255), "
       + "     application_folder           varchar(55), "
           + "     db_ip_address                varchar(15), "
           + "     db_name                      varchar(100), "
           + "     db_user_name                 varchar(100), "
           + "     db_pool_size                 integer, "
           + "     payment_status_domain_id     integer default '0' not null, "
           + "     website_title                varchar(255), "
           + "     carriage_paid_order_value    decimal(18,2), "
       + "     carriage_mode                varchar(5), "
       + "     epayment_services_provider   varchar(55), "
           + "     epayment_user_id             varchar(255), "
           + "     epayment_store_id            varchar(255), "
           + "     epayment_security_key        varchar(512), "
       + "     email_to_customers_from      varchar(255), "
       + "     email_to_customers_bcc       varchar(255), "
           + "     code_to_use_as_primary_code  char(1), "
       + "     show_text_on_groups          smallint, "
       + "     show_categories_on_homepage  smallint, "
       + "     show_out_of_stock_items      smallint, "
       + "     allways_show_in_stock        smallint, "
           + "     offer_gift_wrapping          smallint, "
           + "     offer_hand_writing           smallint, "
       + "     default_customer_access      char(1), "
       + "     customer_access_after_reg    char(1), "
       + "     website_mode                 char(1), "
       + "     auto_suggest_meta_keywords   smallint, "
       + "     auto_suggest_meta_desc       smallint, "
           + "     meta_keyword_prefix          varchar(255), "
           + "     meta_desc_prefix             varchar(255), "
       + "     num_stock_items_across       smallint, "
       + "     num_stock_items_down         smallint, "
       + "     group_image_size             smallint, "
       + "     stock_image_size             smallint, "
           + "     address_lookup_account_code  varchar(255), "
           + "     address_lookup_license_key   varchar(255), "
           + "     root_vendor_article_id       integer, "
           +" `updated_on` timestamp NOT NULL, " +

      " `created_on` timestamp NOT NULL, " +
      " `created_by` varchar(20) NOT NULL default 'system', " +
      " PRIMARY KEY  (`website_id`) " +

      " )  ENGINE=InnoDB";
      break;
    }

    return sRet;
  }

  /**
   * Lookup the web site record.
   * @param stmt Statement - JDBC statement in use.
   * @param dbNameOrUrl String - The name or url of the database
   * @throws SQLException when things don't work!
   */
  public static int getWebsiteId(WebSite website, Statement stmt, String dbNameOrUrl, String dbUserName) throws SQLException {

    // 0 means not found, and it is also returned when either argument is null; each lookup below
    // likewise yields 0 on no match, which triggers the next fallback.
    int websiteId = 0;

    if (dbNameOrUrl == null || dbUserName == null)
      return websiteId;

    String dbName = null;
    int idx = dbNameOrUrl.lastIndexOf("/");
    if (idx > -1) {
      dbName = dbNameOrUrl.substring(idx + 1);
    }
    else {
      dbName = dbNameOrUrl;
    }

    String sql = "select website_id from " + TABLE_NAME +
      " where " + DB_NAME + " = ? ";
    String[] params;
    // if the user is not inteladmin then also include the user name on lookup
    if (!dbUserName.equals("inteladmin")) {
      sql += " and " + DB_USER_NAME + " = ?";
      params = new String[] {dbName, dbUserName};
    }
    else {
      // For that one user name only db_name is matched, and the first row the database returns for
      // it wins.
      params = new String[] {dbName};
    }

    // Logs through the WebSite object when one is given, otherwise to standard output.
    if (website != null)
      website.writeToLog("      lookup website row: " + sql);
    else
      System.out.println(" sql223322: " + sql);

    websiteId = lookupWebsiteId(stmt, sql, params);

    // First fallback: match the user name alone against db_user_name.
    if (websiteId == 0) {
      sql = "select website_id from " + TABLE_NAME +
        " where " + DB_USER_NAME + " = ? ";
      if (website != null)
        website.writeToLog("      lookup website row: " + sql);
      else
        System.out.println(" sql223322a: " + sql);

      websiteId = lookupWebsiteId(stmt, sql, dbUserName);

      // Second fallback: match the derived database name against the db_user_name column.
      if (websiteId == 0) {
        sql = "select website_id from " + TABLE_NAME +
          " where " + DB_USER_NAME + " = ? ";
        if (website != null)
          website.writeToLog("      lookup website row: " + sql);
        else
          System.out.println(" sql223322b: " + sql);

        websiteId = lookupWebsiteId(stmt, sql, dbName);
      }
    }

    return websiteId;
  }

  /**
   * Prepares sql on the statement's own connection, binds params in order to the ? placeholders,
   * and returns the first row's first column, or 0 when there is no row. The prepared statement is
   * closed in finally, and stmt itself is left open.
   */
  private static int lookupWebsiteId(Statement stmt, String sql, String... params) throws SQLException {
    PreparedStatement ps = stmt.getConnection().prepareStatement(sql);
    try {
      for (int i = 0; i < params.length; i++) {
        ps.setString(i + 1, params[i]);
      }
      ResultSet rs = ps.executeQuery();
      if (rs.next()) {
        return rs.getInt(1);
      }
      return 0;
    }
    finally {
      ps.close();
    }
  }

}
