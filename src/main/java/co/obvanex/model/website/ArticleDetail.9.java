package co.obvanex.model.website;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.persistence.Article;
import co.obvanex.persistence.VendorArticle;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class ArticleDetail implements Serializable {
  protected UserSession userSession;
  
  public static String updateReviewHelp(WebSite website, int reviewId, boolean helped) {
    String html = "";
    Connection conn = null;
    Statement stmt = null;
    String sql = "select review_helps, total_views from vendor_article_review where vendor_article_review_id = " + reviewId;
    
    try {
      conn = website.getConnection();
      stmt = conn.createStatement();      
      ResultSet rs = stmt.executeQuery(sql);
      if (rs.next()) {
        sql = "UPDATE vendor_article_review SET ";
        
        if (helped) {
          sql += "review_helps = " + (rs.getInt(1) + 1) + ", ";
        }
        sql += "total_views =" + (rs.getInt(2) + 1) + " where vendor_article_review_id = " + reviewId;
        
          html = "<div class=\"reviewhelpblock\"><div class=\"helpline\">";
          if (helped) {
            html += (rs.getInt(1) + 1);
          } else {
            html += rs.getInt(1);
          }
          html += " of ";
          html += (rs.getInt(2) + 1) + " found this helpful</div><div class=\"helpquestion\">Thank you</div></div>";
        
        stmt.executeUpdate(sql);
        conn.commit();   
      }
    } catch (Exception e) {
      website.writeToLog(e);    
    } finally {
      if (stmt != null) {
        try { stmt.close(); } catch (SQLException ignore) {}
      }
      if (conn != null){
        website.releaseConnection(conn);
      }
    }  
    return html;
  } 
  
  public static void updateReviewStatus(WebSite webSite, int reviewId, int reviewstatus) {
    Connection conn = null;
    Statement stmt = null;
    
    try {
      conn = webSite.getConnection();
      stmt = conn.createStatement();
      String sql = "UPDATE vendor_article_review SET review_approved = " + reviewstatus + " where vendor_article_review_id = " + reviewId;
      stmt.executeUpdate(sql);
      conn.commit();
      
      sql = "SELECT vendor_article_id, master_vendor_article_id FROM vendor_article_review WHERE vendor_article_review_id = " + reviewId;
      ResultSet rs = stmt.executeQuery(sql);
      if (rs.next()) {
        recalcReviewIndex(webSite, rs.getInt(1), rs.getInt(2));    
      }      
    } catch (Exception e) {
      webSite.writeToLog(e);
    } finally {
      if (stmt != null) {
        try { stmt.close(); } catch (SQLException ignore) {}
      }
      if (conn != null){
        webSite.releaseConnection(conn);
      }
    }
  }
  
  public static int getVendorArticleId(WebSite webSite, String vaCode){
    int vaId = 0;
    
    Connection conn = null;
    try {
      conn = webSite.getConnection();
      vaId = VendorArticle.getVendorArticleId(conn, vaCode);
    } catch (Exception e) {
      webSite.writeToLog(e);
    } finally {
      if (conn != null){
        webSite.releaseConnection(conn);
      }
    }    
    
    return vaId;
  }
  
  public static ArrayList<Integer> getVendorArticleIdsFromCodes(Connection conn, WebSite website, String articleCodes){
    ArrayList<Integer> vendorArticleIds = new ArrayList<Integer>();

    PreparedStatement stmt = null;
    
    if (!articleCodes.trim().equals("")){
      try {
        // articleCodes is a ready-made SQL list, e.g. "('A','B')"
        ArrayList<String> codes = parseCodeList(articleCodes);
        if (!codes.isEmpty()) {
          StringBuilder placeholders = new StringBuilder();
          for (int i = 0; i < codes.size(); i++) {
            placeholders.append(i == 0 ? "?" : ",?");
          }
          String sql = "select vendor_article_id from vendor_article where vendor_article_code in (" + placeholders + ")";
          stmt = conn.prepareStatement(sql);
          for (int i = 0; i < codes.size(); i++) {
            stmt.setString(i + 1, codes.get(i));
          }
          ResultSet rs = stmt.executeQuery();
          while(rs.next()){
            vendorArticleIds.add(rs.getInt(1));
          }
        }
        
      } catch (Exception e) {
        website.writeToLog(e);
      } finally {
        if (stmt != null) {
          try { stmt.close(); } catch (SQLException ignore) {}
        }
      }  
    }
    
    return vendorArticleIds;
    
  }
  
  private static ArrayList<String> parseCodeList(String list) throws SQLException {
    ArrayList<String> values = new ArrayList<String>();
    String s = list.trim();
    if (!s.startsWith("(") || !s.endsWith(")") || s.length() < 2) {
      throw new SQLException("Invalid article code list: " + list);
    }
    int i = 1;
    int end = s.length() - 1;
    while (i < end) {
      char c = s.charAt(i);
      if (Character.isWhitespace(c) || c == ',') {
        i++;
        continue;
      }
      StringBuilder value = new StringBuilder();
      if (c == '\'') {
        i++;
        boolean closed = false;
        while (i < end) {
          char d = s.charAt(i);
          if (d == '\'') {
            if (i + 1 < end && s.charAt(i + 1) == '\'') {
              value.append('\'');
              i += 2;
            } else {
              i++;
              closed = true;
              break;
            }
          } else {
            value.append(d);
            i++;
          }
        }
        if (!closed) {
          throw new SQLException("Invalid article code list: " + list);
        }
        values.add(value.toString());
      } else {
        while (i < end && s.charAt(i) != ',') {
          value.append(s.charAt(i));
          i++;
        }
        values.add(value.toString().trim());
      }
    }
    return values;
  }
  
  public static ArrayList<ArticleDetailImage> getOptionImages(UserSession usersession, int vaId){
    ArrayList<ArticleDetailImage> optionImages = new ArrayList<ArticleDetailImage>();
    Connection conn = null;
    WebSite website = usersession.getWebSite();
    PreparedStatement pstmt = null;    
    
    try {
      conn = website.getConnection(); 
      String sql = " select a.picture_blob_storage_id, va.vendor_article_id, va.short_description, bs.created_on from master_article_index mai  " +
                   " join master_article_index mai2 on mai2.master_vendor_article_id = mai.master_vendor_article_id  " +
                   " join vendor_article va on va.vendor_article_id = mai2.vendor_article_id  " +
                   " join article a on a.article_id = va.article_id  " +
                   " join blob_storage bs on bs.blob_storage_id = a.picture_blob_storage_id  " +
                   " where mai2.cache_is_leaf = 1  " +
                   " and mai2.cache_visible_quantity > 0  " +
                   " and a.article_type_domain_id = ?  " +
                   " and mai.vendor_article_id =  ?  " +
                   " and mai2.root_vendor_article_id = ?  " +
                   " and mai.root_vendor_article_id = ? ";
      pstmt = conn.prepareStatement(sql.toString());
      pstmt.setInt(1, 1016);
      pstmt.setInt(2, vaId);
      pstmt.setInt(3, website.getRootId());
      pstmt.setInt(4, website.getRootId());
      ResultSet rs = pstmt.executeQuery();
      
      while(rs.next()){
        if(rs.getInt(1) > 0){
          Timestamp ts = rs.getTimestamp("created_on");
          Long blobStorageCreatedOn = new Long(0);
          if(ts != null){
            blobStorageCreatedOn = new Long(ts.getTime());
          }
          ArticleDetailImage image = new ArticleDetailImage(conn, usersession.getArticleDetail(), rs.getInt(1), rs.getInt(2), rs.getString(3), false, false, blobStorageCreatedOn.longValue());
          optionImages.add(image);
        }
      }
    } catch (Exception e) {
      website.writeToLog(e);
    } finally {
      if (pstmt != null){
        try { pstmt.close(); } catch (SQLException ignore) {}
      }
      if (conn != null){
        website.releaseConnection(conn);
      }
    }   
    return optionImages;
  }
  
  public static String processProductShortDescription(WebSite website, String shortDescription) {
    if (shortDescription != null) {
      if (shortDescription.length() > 5 && shortDescription.substring(0, 5).indexOf(".") > -1) {
        shortDescription = shortDescription.substring(shortDescription.substring(0, 5).indexOf(".")+1).trim();
      } 
    } else {
      shortDescription = website.getText("Article.DescriptionNotFound", "Information Not Currently Available");
    }
    
    return shortDescription;
  }

  public static String processTagShortDescription(WebSite website, String tagDesc) {
    if (tagDesc != null) {
      if (tagDesc.length() > 4 && tagDesc.substring(0, 4).indexOf(".") > -1) {
        tagDesc = tagDesc.substring(tagDesc.substring(0, 4).indexOf(".")+1).trim();
      } 
    } else {
      tagDesc = website.getText("Tag.DescriptionNotFound", "Information Not Currently Available");
    }
    
    return tagDesc;
  }
  
  public static void addStaticComponent(WebSite website, int vendorArticleId, int masterVendorArticleId, int type, String url){
    Connection conn = null;
    Statement stmt = null;
    url = StringHelper.removeNonSQLFriendlyChars(url);
    String sql = "insert into vendor_article_static_component(root_vendor_article_id,vendor_article_id,master_vendor_article_id,type,url) values (" + website.getRootId() + "," + vendorArticleId + "," + masterVendorArticleId + "," + type + ",'" + url + "')";
    
    try {
      conn = website.getConnection();
      stmt = conn.createStatement();
      stmt.executeUpdate(sql);    
    } catch (Exception e) {
      website.writeToLog(e);
    } finally {
      if (stmt != null)
        try { stmt.close(); } catch (SQLException ignore) {}
      if (conn != null)
        website.releaseConnection(conn);
    }  
  }
  
  public static ArrayList<String> getStaticComponent(WebSite website, int vendorArticlId, int masterVendorArticleId, int type){
    ArrayList<String> urls = new ArrayList<String>();
    Connection conn = null;
    Statement stmt = null;
    String sql = "select url from vendor_article_static_component where root_vendor_article_id = " + website.getRootId() + " and vendor_article_id = " + vendorArticlId + " and master_vendor_article_id = " + masterVendorArticleId + " and type = " + type;
    
    try {
      conn = website.getConnection();
      stmt = conn.createStatement();      
      ResultSet rs = stmt.executeQuery(sql);
      while (rs.next()) {
        urls.add(rs.getString(1));
      }      
    } catch (Exception e) {
      website.writeToLog(e);    
    } finally {
      if (stmt != null) {
        try { stmt.close(); } catch (SQLException ignore) {}
      }
      if (conn != null){
        website.releaseConnection(conn);
      }
    }  
    return urls;
  }
  
  // a component is removed by negating its type
  public static void removeStaticComponent(WebSite website, int vendorArticleId, int masterVendorArticleId, int type, String url){
    Connection conn = null;
    Statement stmt = null;
    url = StringHelper.removeNonSQLFriendlyChars(url);
    String sql = "update vendor_article_static_component set type = " + (type * -1) + " where root_vendor_article_id = " + website.getRootId() + " and " +
    " vendor_article_id = " + vendorArticleId + " and master_vendor_article_id = " + masterVendorArticleId + " and type = " + type + " and url = '" + url + "'";
    
    try {
      conn = website.getConnection();
      stmt = conn.createStatement();
      stmt.executeUpdate(sql);    
    } catch (Exception e) {
      website.writeToLog(e);
    } finally {
      if (stmt != null)
        try { stmt.close(); } catch (SQLException ignore) {}
      if (conn != null)
        website.releaseConnection(conn);
    }      
  }
  
  public static HashMap<Integer, String> parseEssentialPurchaseJSON(Connection conn, WebSite website, String json) {
    HashMap<Integer, String> essentialPurchases = new HashMap<Integer, String>();

    if (json != null && !json.equals("")) {
      PreparedStatement pstmt = null;
      
      try {
        JsonParser parser = new JsonParser();
        JsonElement notes = parser.parse(json);

        // each key is matched against article code, barcode or manufacturer code
        Iterator iter = notes.getAsJsonObject().entrySet().iterator();
        String sql = "select va.vendor_article_id from vendor_article va where va.vendor_article_code = ? or va.barcode = ? or va.manufacturer_code = ?";
        pstmt = conn.prepareStatement(sql);
       while (iter.hasNext()) {
          Map.Entry entry = (Map.Entry) iter.next();
         pstmt.setString(1, entry.getKey() + "");
         pstmt.setString(2, entry.getKey() + "");
         pstmt.setString(3, entry.getKey() + "");

          ResultSet rs = pstmt.executeQuery();
            if (rs.next()){
            essentialPurchases.put(rs.getInt(1), entry.getValue() + "");
           }
        }
      } catch (Exception e) {
        website.writeToLog(e);
      } finally {
        if (pstmt != null){
          try { pstmt.close(); } catch (Exception ignore) {}
        }
      }
    }
    return essentialPurchases;
  }
  
  public Pair getEssetialPurchasesListing(Connection conn, int vendorArticleId) {
    Vector articles = new Vector();
    HashMap<Integer, String> essentialPurchases = parseEssentialPurchaseJSON(conn, userSession.getWebSite(), Article.getNotes(conn, vendorArticleId));
    ArrayList<Integer> keys = new ArrayList<Integer>(essentialPurchases.keySet());
    
    try {
      articles = populateArticleListVector(9,"",keys, false);
    } catch (Exception e) {
      userSession.getWebSite().writeToLog(e);
    }
    return new Pair(essentialPurchases, articles);
  }
}
