/*
 * Builds the HTML for a stock listing (index) page from a vector of rows, each a Hashtable keyed
 * by column name. It can emit nested-table markup or list-based markup, chosen by the v2html flag.
 * The main renderer walks the same rows in up to three passes: categories, then featured products,
 * then the remaining products. It opens a titled section when the first item of a section appears,
 * and it records per-product ordering parameters in a table keyed by sequence number, which it
 * stores on the session under key "0". When list markup is requested and the website enables fast
 * populate, a single-pass variant is used instead. It collects category and product items
 * separately and puts one common header before them. Both renderers borrow a database connection
 * from the website and release it in a finally block. A static helper builds a single thumbnail
 * block, and another method returns the mobile menu markup.
 */
package co.obvanex.model.website.page.view;

import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.Triplet;
import co.obvanex.model.website.ArticleDetail;
import co.obvanex.model.website.ArticleMenu;
import co.obvanex.model.website.HTMLComponents;
import co.obvanex.model.website.HTMLComponents2;
import co.obvanex.model.website.RenderImageServlet;
import co.obvanex.model.website.UserSession;
import co.obvanex.model.website.WebSite;
import co.obvanex.model.website.page.PageView;
import co.obvanex.persistence.Article;
import co.obvanex.persistence.Customer;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * A page view bound to one UserSession, from which every method reads website settings, routing
 * ids from the web controller, article detail counts and speed logging.
 */
public class StockListingPageView extends PageView
{
  /**
   * The session is handed to PageView; the instance methods below reach it as this.userSession.
   */
  public StockListingPageView(UserSession p_userSession)
  {
    super(p_userSession);
  }
  
  /**
   * Overload for the older markup: it passes v2html as false, so it never takes the fast path and
   * always produces table rows.
   */
  public String getArticleListHTML(HttpServletRequest request, Vector<Hashtable> resultSet, int qtyToShow, String searchString, float price2, String categoryTitleText, String featuredItemsTitle, int paramNumInSet, boolean showHome, boolean showCategoriesOnHomePage, boolean showFeaturedItemsOnHomePage, boolean enableGroupImagePadding)
    throws Exception
  {
    return getArticleListHTML(request, resultSet, qtyToShow, searchString, price2, categoryTitleText, featuredItemsTitle, paramNumInSet, showHome, showCategoriesOnHomePage, showFeaturedItemsOnHomePage, enableGroupImagePadding, false);
  }
  
  /**
   * Returns the whole listing as one string. On the home page it returns an empty string when the
   * caller asks for neither categories nor featured items (showHome with both flags off). The same
   * holds when there are no rows and the current page is the home page.
   */
  public String getArticleListHTML(HttpServletRequest request, Vector<Hashtable> resultSet, int qtyToShow, String searchString, float price2, String categoryTitleText, String featuredItemsTitle, int paramNumInSet, boolean showHome, boolean showCategoriesOnHomePage, boolean showFeaturedItemsOnHomePage, boolean enableGroupImagePadding, boolean v2html)
    throws Exception
  {
    // The fast single-pass renderer is used only when list markup is requested and the website has
    // fast populate switched on; every other combination is handled by the rest of this method,
    // for both markup styles.
    if ((v2html) && (this.userSession.getWebSite().isUseFastPopulate())) {
      return getArticleListHTML2(request, resultSet, qtyToShow, searchString, price2, categoryTitleText, featuredItemsTitle, paramNumInSet, showHome, showCategoriesOnHomePage, showFeaturedItemsOnHomePage, enableGroupImagePadding, v2html);
    }
    // logSpeed is given the previous checkpoint time and its return value becomes the base for the
    // next checkpoint; outputLogSpeedAndClear at the end writes and resets what has been gathered.
    long currentTime = System.currentTimeMillis();
    currentTime = this.userSession.logSpeed("StockListingPageView.getArticleListHTML.10", currentTime);
    // Diagnostic switches: when set, trace lines go to standard output or the website log, and
    // debugMobileMenu also forces mobile menu markup for every category row.
    boolean debugMobileMenu = false;
    boolean debug = false;
    // Only the first section that has a title gets the container header drawn into it; later
    // sections still get their wrappers but with the header part left empty.
    boolean containerHeaderHasBeenRendered = false;
    if (debugMobileMenu) {
      System.out.println("IN getArticleListHTML");
    }
    if (debug) {
      this.userSession.getWebSite().writeToLog("getArticleListHTML 10: " + new Date());
    }
    // Everything is appended to this string by concatenation and returned unchanged at the end.
    String articleListHTML = "";
    WebSite website = this.userSession.getWebSite();
    if ((resultSet == null) || (resultSet.size() == 0))
    {
      // With no rows, a "no articles" message is shown everywhere except the home page when
      // neither categories nor featured items were requested.
      if ((!this.userSession.isHomePage()) || (showCategoriesOnHomePage) || (showFeaturedItemsOnHomePage))
      {
        // The page name becomes part of the element id; on the home page the id is
        // "noarticleshome".
        String pageClassName = this.userSession.getPageName();
        if (this.userSession.isHomePage()) {
          pageClassName = "home";
        }
        if (v2html) {
          articleListHTML = articleListHTML + "<div id=\"noarticles" + pageClassName + "\" class=\"noarticles\">" + website.getNoArticlesFoundMessage() + "</div>";
        } else {
          articleListHTML = articleListHTML + "<tr>" + " <td> " + " <div id=\"noarticles" + pageClassName + "\" class=\"noarticles\"><table align=\"left\" width=\"200\" height=\"120\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">" + "   <tr>    <td class=\"pagetitle pagetitlecat\" align=\"left\">" + website.getNoArticlesFoundMessage() + "    </td>   </tr>  </table></div>" + " </td>" + "</tr>";
        }
      }
    }
    else
    {
      if (debug) {
        this.userSession.getWebSite().writeToLog("getArticleListHTML 20: " + new Date() + "     showFeaturedItemsOnHomePage: " + showFeaturedItemsOnHomePage);
      }
      // When showHome is set and neither categories nor featured items are wanted on the home
      // page, all rows are ignored and the method returns an empty string.
      if ((!showHome) || (showCategoriesOnHomePage) || (showFeaturedItemsOnHomePage))
      {
        boolean allowUpdates = true;
        // allowUpdates is later passed to each thumbnail as allowThisUpdate. It is cleared only
        // when the website's default access is below full and the visitor is either not logged in
        // or has less than full access.
        if ((website.getDefaultWebsiteAccessDomainId() < Customer.WEB_ACCESS_TYPE_FULL) && ((!this.userSession.isLoggedIn()) || (this.userSession.getWebsiteAccessDomainId() < Customer.WEB_ACCESS_TYPE_FULL)))
        {
          allowUpdates = false;
          if (this.userSession.isLoggedIn())
          {
            // A logged-in visitor's login is refreshed once before access is checked again, so a
            // raised access level takes effect on this render.
            this.userSession.refreshCurrentLogin();
            if (this.userSession.getWebsiteAccessDomainId() >= Customer.WEB_ACCESS_TYPE_FULL) {
              allowUpdates = true;
            }
          }
        }
        // Maps each rendered product's sequence number to [parent id, article id, classification
        // id, out-of-stock ordering allowed, quantity, quantity in basket]; the finished table is
        // stored on the session after all passes.
        Hashtable<Integer, ArrayList<Object>> indexSeqParams = new Hashtable();
        currentTime = this.userSession.logSpeed("StockListingPageView.getArticleListHTML.20", currentTime);
        boolean showCategoriesInIndex = website.isShowCategoriesInIndex();
        website.isShowRecursedArticlesInIndex();
        // articleFound becomes true when pass 0 meets any product row, or when categories are
        // suppressed; it decides whether pass 1 runs at all.
        boolean articleFound = false;
        // Starts true when the last populate counted categories. While it stays false, every
        // product is treated as not featured, so all products are drawn in pass 2 under the
        // item-count title rather than in pass 1.
        boolean categoryFound = this.userSession.getArticleDetail().getLastPopulateCategoryCount() > 0;
        boolean displayCategories = true;
        int countFeatured = 0;
        // Running item number shared by all passes; it is handed to each stock thumbnail and used
        // as the key in indexSeqParams.
        int seq = 0;
        Connection conn = null;
        try
        {
          // One connection serves every pass, lookup and query below; the finally block releases
          // it even when rendering fails.
          conn = website.getConnection();
          // pass 0 renders categories, pass 1 featured items, pass 2 the remaining items
          for (int typeCount = 0; typeCount <= 2; typeCount++)
          {
            currentTime = this.userSession.logSpeed("StockListingPageView.getArticleListHTML.30:" + typeCount, currentTime);
            boolean showThisTypeSection = true;
            if (typeCount == 0)
            {
              // Categories are displayed when the website shows them in the index and the page is
              // not the home page or the home page should show them. Mobile website mode also
              // displays them regardless of the other settings: (A && B) || mobile. Otherwise pass
              // 0 still walks the rows but skips categories, and articleFound is forced true so
              // the featured pass runs.
              if ((showCategoriesInIndex) && ((!showHome) || (showCategoriesOnHomePage)) || (this.userSession.getMobileWebsiteMode()))
              {
                showThisTypeSection = true;
                displayCategories = true;
              }
              else
              {
                articleFound = true;
                showThisTypeSection = true;
                displayCategories = false;
              }
            }
            else if ((typeCount == 1) && (!articleFound)) {
              showThisTypeSection = false;
            }
            if (showThisTypeSection)
            {
              currentTime = this.userSession.logSpeed("StockListingPageView.getArticleListHTML.40:" + typeCount, currentTime);
              String parentImageName = null;
              // counter is the column position within the current row and totalCount the number of
              // items drawn in this pass; both restart at zero for every pass.
              Iterator iter = resultSet.iterator();
              int counter = 0;
              int totalCount = 0;
              // Passes 0 and 2 use the group items-across setting. Pass 1 uses the stock
              // items-across setting, and list layout (index layout mode 1) forces one column in
              // that pass.
              int numAcross = website.getNumGroupItemsAcross();
              if (typeCount == 1)
              {
                numAcross = website.getNumStockItemsAcross();
                if (this.userSession.getIndexLayoutMode() == 1) {
                  numAcross = 1;
                }
              }
              while (iter.hasNext())
              {
                currentTime = this.userSession.logSpeed("StockListingPageView.getArticleListHTML.50:" + typeCount, currentTime);
                Hashtable row = (Hashtable)iter.next();
                // The row's article type chooses the branch; rows of any type other than the four
                // tested below are ignored in every pass.
                int articleType = ((Integer)row.get("article_type_domain_id")).intValue();
                if (articleType == Article.ARTICLE_TYPE_CLASSIFICATION)
                {
                  // Category rows are drawn only in pass 0; later passes skip them silently.
                  if (typeCount == 0)
                  {
                    // Even when categories are hidden, meeting the first one marks categoryFound,
                    // so the featured flags of products are respected.
                    if (!displayCategories)
                    {
                      if (totalCount == 0) {
                        categoryFound = true;
                      }
                      continue;
                    }
                    // The first category drawn in the pass opens the section: an optional title
                    // block followed by the list or table container for the items.
                    if (totalCount == 0)
                    {
                      categoryFound = true;
                      

                      int pageNumber = 1;
                      // The "pg" parameter is parsed with Integer.parseInt, so a non-numeric value
                      // throws NumberFormatException out of this method after the connection is
                      // released.
                      if (request.getParameter("pg") != null) {
                        pageNumber = Integer.parseInt(request.getParameter("pg"));
                      }
                      String pageTitle = "";
                      String pageTitleText = "";
                      

                      // The full text of the page's parent article becomes the description under
                      // the title. It is dropped when a search string is given, a price filter
                      // above zero applies, or the page number is beyond the first.
                      pageTitleText = this.userSession.getArticleDetail().getFullText(conn, this.userSession.getWebController().getParamPid());
                      String pageTitleImage = "";
                      

                      if ((!searchString.equals("")) || (price2 > 0.0F) || (pageNumber > 1)) {
                        pageTitleText = "";
                      }
                      if (debug) {
                        this.userSession.getWebSite().writeToLog("10: showHome: " + showHome + "   pageTitle: " + pageTitle);
                      }
                      if (!showHome)
                      {
                        if (debug) {
                          this.userSession.getWebSite().writeToLog("20: showHome: " + showHome + "   pageTitle: " + pageTitle);
                        }
                        // The category name comes from the menu's child-description map keyed by
                        // the controller id; null, blank and the literal text "null" are not used.
                        String catName = website.getArticleMenu().getChildDescription().get(this.userSession.getWebController().getId());
                        if ((catName != null) && (!catName.trim().equals("")) && (!catName.equals("null"))) {
                          pageTitle = pageTitle + catName;
                        }
                        if (debug) {
                          this.userSession.getWebSite().writeToLog("50: showHome: " + showHome + "   pageTitle: " + pageTitle);
                        }
                        // Everything up to the first dot is removed from the title, so "3. Shoes"
                        // becomes "Shoes".
                        if (pageTitle.indexOf(".") > -1)
                        {
                          if (debug) {
                            this.userSession.getWebSite().writeToLog("60: showHome: " + showHome + "   pageTitle: " + pageTitle);
                          }
                          pageTitle = pageTitle.substring(pageTitle.indexOf(".") + 1).trim();
                          if (debug) {
                            this.userSession.getWebSite().writeToLog("70: showHome: " + showHome + "   pageTitle: " + pageTitle);
                          }
                        }
                        if (debug) {
                          this.userSession.getWebSite().writeToLog("80: showHome: " + showHome + "   pageTitle: " + pageTitle);
                        }
                      }
                      else
                      {
                        if (debug) {
                          this.userSession.getWebSite().writeToLog("90: showHome: " + showHome + "   pageTitle: " + pageTitle);
                        }
                        // On the home page the caller's categoryTitleText is the title instead of
                        // the category name.
                        pageTitle = categoryTitleText;
                        if (debug) {
                          this.userSession.getWebSite().writeToLog("100: showHome: " + showHome + "   pageTitle: " + pageTitle);
                        }
                      }
                      if (debug) {
                        this.userSession.getWebSite().writeToLog("110: showHome: " + showHome + "   pageTitle: " + pageTitle);
                      }
                      // A "tag" request parameter replaces any title with the website's quick shop
                      // title.
                      if (request.getParameter("tag") != null) {
                        pageTitle = website.getQuickShopTitle();
                      }
                      // An empty title draws no title block and leaves
                      // containerHeaderHasBeenRendered unchanged, so a later section can still
                      // draw the header.
                      if (!pageTitle.equals("")) {
                        if (v2html)
                        {
                          // In mobile mode on the home page the title wrapper is left out
                          // entirely.
                          if ((!this.userSession.getMobileWebsiteMode()) || (!this.userSession.isHomePage()))
                          {
                            articleListHTML = articleListHTML + "<div class=\"pagetitle pagetitlecatlistcat\">";
                            if (!containerHeaderHasBeenRendered) {
                              articleListHTML = articleListHTML + HTMLComponents2.getDrawContainerHeaderHTML(this.userSession, pageTitle, pageTitleText, pageTitleImage);
                            }
                            articleListHTML = articleListHTML + "</div>";
                          }
                        }
                        else {
                          // In table markup the title occupies its own closed row and container;
                          // the items get a second container opened below.
                          articleListHTML = articleListHTML + "<tr>" + " <td> " + " <div id=\"stockcontainergroup" + this.userSession.getPageName() + "\" class=\"stockcontainer\">" + "   <table cellspacing=\"0\" align=\"center\" cellpadding=\"0\" border=\"0\" width=\"99%\">" + "    <tr>" + "     <td width=\"100%\" class=\"pagetitle pagetitlecatlistcat\" align=\"left\" colspan=\"100\">" + (!containerHeaderHasBeenRendered ? HTMLComponents.getDrawContainerHeaderHTML(this.userSession, pageTitle, pageTitleText, pageTitleImage) : "") + "     </td>" + "    </tr>" + "";
                          articleListHTML = articleListHTML + "</table></div></td></tr>";
                        }
                        containerHeaderHasBeenRendered = true;
                      }
                      // The items container depends on mode. In mobile mode off the home page a
                      // mobileMenu list is opened, and in mobile mode on the home page none is
                      // opened. Otherwise a blocklist is opened whose class ends in List for
                      // layout mode 1 and Thumb for anything else.
                      if (v2html)
                      {
                        if (this.userSession.getMobileWebsiteMode())
                        {
                          if (!this.userSession.isHomePage()) {
                            articleListHTML = articleListHTML + "<ul class=\"mobileMenu\">";
                          }
                        }
                        else {
                          articleListHTML = articleListHTML + "<ul class=\"blocklist layoutMode" + (this.userSession.getIndexLayoutMode() == 1 ? "List" : "Thumb") + "\">\n";
                        }
                      }
                      else {
                        articleListHTML = articleListHTML + "<tr>" + " <td> " + " <div id=\"stockcontainergroup" + this.userSession.getPageName() + "\" class=\"stockcontainer\">" + "   <table cellspacing=\"0\" align=\"center\" cellpadding=\"0\" border=\"0\" width=\"99%\">" + "";
                      }
                    }
                    // Table markup opens a row at column zero; list markup has no row element, so
                    // nothing is appended.
                    if (counter == 0)
                    {
                      if (v2html) {
                        articleListHTML = articleListHTML + "";
                      } else {
                        articleListHTML = articleListHTML + "<tr>";
                      }
                    }
                    int vendorArticleId = ((Integer)row.get("vendor_article_id")).intValue();
                    if (v2html)
                    {
                      // The list item wrapper is omitted only when mobile mode is on, the website
                      // allows mobile mode, and this is the home page; the closing tag below uses
                      // the same test so the pair always matches.
                      if ((!this.userSession.getMobileWebsiteMode()) || (!website.getAllowMobileMode()) || (!this.userSession.isHomePage())) {
                        articleListHTML = articleListHTML + "<li>";
                      }
                    }
                    else {
                      articleListHTML = articleListHTML + "<td>";
                    }
                    // The pair holds the item markup at index 0 and, at index 1, an extra column
                    // count added to counter. With no pair (mobile mode on the home page), no
                    // markup is added but the item still counts.
                    Pair pair = null;
                    if (debugMobileMenu)
                    {
                      pair = HTMLComponents2.getMobileMenuHTML(request, this.userSession, row, vendorArticleId, enableGroupImagePadding);
                    }
                    else if (v2html) {
                      if ((this.userSession.getMobileWebsiteMode()) && (website.getAllowMobileMode()))
                      {
                        if (!this.userSession.isHomePage()) {
                          pair = HTMLComponents2.getMobileMenuHTML(request, this.userSession, row, vendorArticleId, enableGroupImagePadding);
                        }
                      }
                      else {
                        pair = HTMLComponents2.getDrawGroupThumbHTML(conn, request, this.userSession, row, vendorArticleId, enableGroupImagePadding);
                      }
                    }
                    else {
                      pair = HTMLComponents.getDrawGroupThumbHTML(request, this.userSession, row, vendorArticleId, enableGroupImagePadding);
                    }
                    if (pair != null)
                    {
                      articleListHTML = articleListHTML + (String)pair.get(0);
                      // Lets one category tile take more than one column. With 3 across, a tile
                      // reporting 1 plus the increment below moves counter from 0 to 2.
                      counter += ((Integer)pair.get(1)).intValue();
                    }
                    if (v2html)
                    {
                      if ((!this.userSession.getMobileWebsiteMode()) || (!website.getAllowMobileMode()) || (!this.userSession.isHomePage())) {
                        articleListHTML = articleListHTML + "</li>";
                      }
                    }
                    else {
                      articleListHTML = articleListHTML + "</td>";
                    }
                    counter++;
                    totalCount++;
                    // A full row closes in table markup and the column position restarts at zero.
                    if (counter == numAcross)
                    {
                      if (v2html) {
                        articleListHTML = articleListHTML + "";
                      } else {
                        articleListHTML = articleListHTML + "</tr>";
                      }
                      counter = 0;
                    }
                  }
                }
                else if ((articleType == Article.ARTICLE_TYPE_OPTIONS) || (articleType == Article.ARTICLE_TYPE_STANDARD_ARTICLE) || (articleType == Article.ARTICLE_TYPE_CLASSIFICATION_ARTICLE_SET))
                {
                  // A value of 1 in the featured column marks a featured product.
                  int isFeatured = ((Integer)row.get("featured")).intValue();
                  if (!categoryFound) {
                    isFeatured = 0;
                  }
                  // Rows that this pass does not draw are skipped. Pass 0 only notes that a
                  // product exists, pass 1 skips non-featured products, and pass 2 skips featured
                  // ones. A product with featured 1 is therefore drawn in pass 1, and any other
                  // product in pass 2.
                  if ((typeCount == 0) || ((typeCount == 1) && (isFeatured != 1)) || ((typeCount == 2) && (isFeatured == 1))) {
                    articleFound = true;
                  } else {
                    // The first product drawn in the pass opens the product section with its
                    // title.
                    if (totalCount == 0)
                    {
                      String pageTitle = "";
                      String pageTitleText = "";
                      pageTitleText = this.userSession.getArticleDetail().getFullText(conn, this.userSession.getWebController().getParamPid());
                      String pageTitleImage = "";
                      
                      // Unlike the category section, the description is kept on later pages; only
                      // a search string or a price filter above zero clears it.
                      if ((!searchString.equals("")) || (price2 > 0.0F)) {
                        pageTitleText = "";
                      }
                      boolean isFeaturedItems = false;
                      // Pass 1 takes the caller's featured items title with no description text.
                      if ((typeCount == 1) && (isFeatured == 1))
                      {
                        pageTitle = featuredItemsTitle;
                        pageTitleText = "";
                        isFeaturedItems = true;
                      }
                      else
                      {
                        // Pass 2 counts non-featured items as the last populate's item count minus
                        // its featured count. With 12 items, 2 featured and category "Shoes" the
                        // title is "Viewing 10 items in Shoes". With no items, the raw category
                        // name is the title. An exception here is swallowed and leaves the title
                        // empty.
                        int numItems = this.userSession.getArticleDetail().getLastPopulateItemsCount() - this.userSession.getArticleDetail().getLastPopulateFeaturedCount();
                        try
                        {
                          String catName = website.getArticleMenu().getChildDescription().get(this.userSession.getWebController().getId());
                          if (numItems > 0)
                          {
                            catName = "in " + catName;
                            // "in null" arises when the map has no name for the id, because
                            // concatenating a null gives the text "null"; both that and a bare
                            // "in" leave the count without a category.
                            if ((catName.equals("in null")) || (catName.trim().equals("in"))) {
                              catName = "";
                            }
                            pageTitle = "Viewing " + numItems + " item" + (numItems > 1 ? "s" : "") + (catName.equals("") ? "" : new StringBuilder(" ").append(catName).toString());
                          }
                          else
                          {
                            pageTitle = catName;
                          }
                        }
                        catch (Exception e) {}
                        // This branch also counts as featured items, so on the home page the class
                        // name below becomes "homefeatured".
                        isFeaturedItems = true;
                        // The home page suppresses the count title, so no title block is drawn and
                        // the product list opens directly.
                        if (this.userSession.isHomePage()) {
                          pageTitle = "";
                        }
                      }
                      if (debug) {
                        this.userSession.getWebSite().writeToLog(new Date() + ": " + "210: isFeaturedItems: " + isFeaturedItems + "    userSession.isHomePage(): " + this.userSession.isHomePage() + "     pageTitle: " + pageTitle);
                      }
                      if ((pageTitle != null) && (!pageTitle.equals("")))
                      {
                        String pageClassName = this.userSession.getPageName();
                        if ((isFeaturedItems) && (this.userSession.isHomePage())) {
                          pageClassName = "homefeatured";
                        }
                        // The pass 2 container gets an "all" prefix, for example "allhomefeatured"
                        // on the home page or "all" plus the page name elsewhere.
                        if (typeCount == 2) {
                          pageClassName = "all" + pageClassName;
                        }
                        if (debug) {
                          this.userSession.getWebSite().writeToLog(new Date() + ": " + "220: hadGroups: " + categoryFound + "  searchString: " + searchString + "  hp: " + this.userSession.isHomePage());
                        }
                        if (v2html)
                        {
                          // In list markup the header wrapper is always written when a title
                          // exists, but it is left empty once a container header has already been
                          // drawn.
                          articleListHTML = articleListHTML + "\n<div id=\"productsCatProdHdr\" class=\"productsCatHdr\">\n" + (!containerHeaderHasBeenRendered ? HTMLComponents2.getDrawContainerHeaderHTML(this.userSession, pageTitle, pageTitleText, pageTitleImage) : "") + "\n</div>";
                        }
                        else {
                          articleListHTML = articleListHTML + "<tr>" + " <td> " + " <div id=\"stockcontainerproducts" + pageClassName + "\" class=\"stockcontainer\">" + "   <table cellspacing=\"0\" align=\"center\" cellpadding=\"0\" border=\"0\" width=\"99%\">" + "    <tr>" + "     <td width=\"100%\" class=\"pagetitle pagetitlecatlistprod\" colspan=\"100\" align=\"left\">" + (!containerHeaderHasBeenRendered ? HTMLComponents.getDrawContainerHeaderHTML(this.userSession, pageTitle, pageTitleText, pageTitleImage) : "") + "</td>" + "</tr>";
                        }
                        containerHeaderHasBeenRendered = true;
                        if (debug) {
                          this.userSession.getWebSite().writeToLog(new Date() + ": " + "201: showHome: " + showHome + "   showFeaturedItemsOnHomePage: " + showFeaturedItemsOnHomePage + "  typeCount: " + typeCount + "     articleType: " + articleType + "   featuredItemsTitle: " + featuredItemsTitle);
                        }
                      }
                      // The product list opens whether or not a title block was drawn.
                      if (v2html) {
                        articleListHTML = articleListHTML + "<ul class=\" blocklist productsLayoutMode" + (this.userSession.getIndexLayoutMode() == 1 ? "List" : "Thumb") + "\">";
                      }
                    }
                    if (counter == 0)
                    {
                      if (v2html) {
                        articleListHTML = articleListHTML + "";
                      } else {
                        articleListHTML = articleListHTML + "<tr valign=\"top\" >";
                      }
                    }
                    if (debug) {
                      this.userSession.getWebSite().writeToLog(new Date() + ": " + "202: showHome: " + showHome + "   showFeaturedItemsOnHomePage: " + showFeaturedItemsOnHomePage + "  typeCount: " + typeCount + "     articleType: " + articleType + "   featuredItemsTitle: " + featuredItemsTitle);
                    }
                    currentTime = this.userSession.logSpeed("StockListingPageView.getArticleListHTML.60:" + typeCount, currentTime);
                    // Concatenating with "" turns a missing description into the text "null"
                    // rather than throwing.
                    String shortDescription = row.get("vendor_article_short_desc") + "";
                    int blobStorageId = ((Integer)row.get("blob_storage_id")).intValue();
                    long blobStorageCreatedOn = ((Long)row.get("blob_storage_created_on")).longValue();
                    int vendorArticleId = ((Integer)row.get("vendor_article_id")).intValue();
                    int parentVendorArticleId = ((Integer)row.get("parent_vendor_article_id")).intValue();
                    int vendorArticleClsfnId = ((Integer)row.get("vendor_article_clsfn_id")).intValue();
                    // Quantity, price and the optional rrp arrive as BigDecimal. A missing rrp
                    // becomes 0, and a missing order type falls back to in-stock-only.
                    int quantity = ((BigDecimal)row.get("quantity")).intValue();
                    

                    float unitPrice = ((BigDecimal)row.get("price")).floatValue();
                    float rrp = 0.0F;
                    if (row.get("rrp") != null) {
                      rrp = ((BigDecimal)row.get("rrp")).floatValue();
                    }
                    int orderType = ArticleDetail.ORDER_TYPE_IN_STOCK_ONLY;
                    if (row.get("order_type_domain_id") != null) {
                      orderType = ((Integer)row.get("order_type_domain_id")).intValue();
                    }
                    int numRatings = ((Integer)row.get("num_ratings")).intValue();
                    int averageRating = ((Integer)row.get("average_rating")).intValue();
                    
                    String pvaVendorArticleCode = (String)row.get("pva_vendor_article_code");
                    String pvaBarcode = (String)row.get("pva_barcode");
                    String pvaManufacturerCode = (String)row.get("pva_manufacturer_code");
                    String pvaGroupCode = (String)row.get("pva_group_code");
                    // The pva columns are optional; a missing price or minimum pack quantity
                    // becomes 0.
                    float pvaPrice = row.get("pva_price") != null ? ((Float)row.get("pva_price")).floatValue() : 0.0F;
                    int pvaMinQtyPerPack = row.get("pva_min_qty_per_pack") != null ? ((Integer)row.get("pva_min_qty_per_pack")).intValue() : 0;
                    
                    String barcode = (String)row.get("barcode");
                    
                    // Enquiry-only order types, with or without the price hidden, turn off updates
                    // for this item whatever the visitor's access.
                    boolean allowThisUpdate = allowUpdates;
                    if ((orderType == ArticleDetail.ORDER_TYPE_ENQUIRIES_ONLY) || (orderType == ArticleDetail.ORDER_TYPE_ENQUIRIES_ONLY_HIDE_PRICE)) {
                      allowThisUpdate = false;
                    }
                    if (debug) {
                      this.userSession.getWebSite().writeToLog(new Date() + ": " + "203: showHome: " + showHome + "   showFeaturedItemsOnHomePage: " + showFeaturedItemsOnHomePage + "  typeCount: " + typeCount + "     articleType: " + articleType + "   featuredItemsTitle: " + featuredItemsTitle);
                    }
                    // When configured, an item whose full text starts with "<cr" forces its row to
                    // end after it. With 4 across, counter becomes 3, the item is drawn, counter
                    // reaches 4 and the row closes.
                    if ((website.isLookForCRtagsInFullText()) && 
                      (this.userSession.getArticleDetail().getFullText(vendorArticleId).startsWith("<cr"))) {
                      counter = numAcross - 1;
                    }
                    if (debug) {
                      this.userSession.getWebSite().writeToLog(new Date() + ": " + "204: showHome: " + showHome + "   showFeaturedItemsOnHomePage: " + showFeaturedItemsOnHomePage + "  typeCount: " + typeCount + "     articleType: " + articleType + "   featuredItemsTitle: " + featuredItemsTitle);
                    }
                    boolean isArticleSet = ((Integer)row.get("article_type_domain_id")).intValue() == Article.ARTICLE_TYPE_CLASSIFICATION_ARTICLE_SET;
                    

                    int numInSet = 1;
                    String priceDescriptionPrefix = "";
                    int qtyForDiscountCheck = 1;
                    if (debug) {
                      this.userSession.getWebSite().writeToLog(new Date() + ": " + "203b: unitPrice: " + unitPrice);
                    }
                    // For an article set, count, quantity and price come from the set's contents
                    // (indexes 0, 1 and 2 of the triplet). The price prefix reads "Bundle (3
                    // items)", or "Bundle (1 item)", unless paramNumInSet is above zero, when it
                    // reads "Complete set for ".
                    if (isArticleSet)
                    {
                      Triplet countPriceAndQty = this.userSession.getArticleDetail().getArticleSetContentsCountPriceAndQuantity(vendorArticleId);
                      numInSet = ((Number)countPriceAndQty.get(0)).intValue();
                      quantity = ((Number)countPriceAndQty.get(1)).intValue();
                      unitPrice = ((Number)countPriceAndQty.get(2)).floatValue();
                      
                      priceDescriptionPrefix = "Bundle (" + numInSet + " item" + (numInSet == 1 ? "" : "s") + ")";
                      if (paramNumInSet > 0) {
                        priceDescriptionPrefix = "Complete set for ";
                      }
                      qtyForDiscountCheck = numInSet;
                    }
                    String discountSchemeDescString = "";
                    if (debug) {
                      this.userSession.getWebSite().writeToLog(new Date() + ": " + "204a");
                    }
                    if (debug) {
                      this.userSession.getWebSite().writeToLog(new Date() + ": " + "204b: unitPrice: " + unitPrice);
                    }
                    Statement stmt = null;
                    currentTime = this.userSession.logSpeed("StockListingPageView.getArticleListHTML.70:" + typeCount, currentTime);
                    float discPrice = 0.0F;
                    try
                    {
                      // A failed discount lookup is logged and leaves the discount price at 0,
                      // which the next test treats as no discount.
                      discPrice = website.getArticleMenu().getDiscountPrice(conn, vendorArticleId);
                    }
                    catch (Exception e)
                    {
                      website.writeToLog(e);
                    }
                    currentTime = this.userSession.logSpeed("StockListingPageView.getArticleListHTML.80:" + typeCount, currentTime);
                    if (debug) {
                      this.userSession.getWebSite().writeToLog(new Date() + ": " + "205: unitPrice: " + unitPrice + "   discPrice: " + discPrice);
                    }
                    // Values up to 0.003 count as no discount, so the discount price becomes the
                    // unit price and renderers see two equal prices.
                    if (discPrice <= 0.003D) {
                      discPrice = unitPrice;
                    }
                    discountSchemeDescString = website.getArticleMenu().getDiscountDescription(vendorArticleId);
                    // A numbered prefix is stripped only when a dot falls within the first five
                    // characters. "12. Red hat" becomes "Red hat", while "Red hat 2.5m" is kept
                    // because "Red h" has no dot.
                    if ((shortDescription.length() > 5) && 
                      (shortDescription.substring(0, 5).indexOf(".") > -1)) {
                      shortDescription = shortDescription.substring(shortDescription.indexOf(".") + 1).trim();
                    }
                    currentTime = this.userSession.logSpeed("StockListingPageView.getArticleListHTML.90:" + typeCount, currentTime);
                    String clickLocation = null;
                    // The default link is built from the description's page name plus pid and id.
                    // It is replaced by the article's dedicated page when no set contents are
                    // being shown, the website is in compile-speed optimisation mode, and such a
                    // page exists.
                    clickLocation = ArticleMenu.getPageName(website, shortDescription, true) + "?pid=" + parentVendorArticleId + "&id=" + vendorArticleId;
                    if ((paramNumInSet == 0) && 
                      (website.getOptimisationMode() == WebSite.OPTIMISATION_MODE_COMPILE_SPEED))
                    {
                      String seoFriendlyClickLocation = website.getArticleMenu().getPageForVendorArticle(vendorArticleId);
                      if (seoFriendlyClickLocation != null) {
                        clickLocation = seoFriendlyClickLocation;
                      }
                    }
                    currentTime = this.userSession.logSpeed("StockListingPageView.getArticleListHTML.100:" + typeCount, currentTime);
                    if (debug) {
                      this.userSession.getWebSite().writeToLog(new Date() + ": " + "206: showHome: " + showHome + "   showFeaturedItemsOnHomePage: " + showFeaturedItemsOnHomePage + "  typeCount: " + typeCount + "     articleType: " + articleType + "   featuredItemsTitle: " + featuredItemsTitle);
                    }
                    String sql;
                    // When the original price is to be shown beside a discount and a discount
                    // applies, the unit price is raised to the stored price if that is higher, so
                    // it can appear as the "was" price. setScale(2, 6) rounds to two decimals
                    // half-even.
                    if (website.isShowOrigPriceWithDiscount())
                    {
                      if (discPrice != unitPrice) {
                        try
                        {
                          sql = "select price from vendor_article where vendor_article_id = " + vendorArticleId;
                          stmt = conn.createStatement();
                          ResultSet rs = stmt.executeQuery(sql);
                          if (rs.next())
                          {
                            BigDecimal origPrice = new BigDecimal(rs.getFloat(1)).setScale(2, 6);
                            if (origPrice.floatValue() > unitPrice) {
                              unitPrice = origPrice.floatValue();
                            }
                          }
                        }
                        catch (Exception e)
                        {
                          website.writeToLog(e);
                        }
                        finally
                        {
                          // Closing the statement in finally also closes its result set under
                          // JDBC; close failures are only logged.
                          if (stmt != null) {
                            try
                            {
                              stmt.close();
                            }
                            catch (Exception e)
                            {
                              website.writeToLog(e);
                            }
                          }
                        }
                      }
                    }
                    if (debug) {
                      this.userSession.getWebSite().writeToLog(new Date() + ": " + "207: showHome: " + showHome + "   showFeaturedItemsOnHomePage: " + showFeaturedItemsOnHomePage + "  typeCount: " + typeCount + "     articleType: " + articleType + "   featuredItemsTitle: " + featuredItemsTitle);
                    }
                    currentTime = this.userSession.logSpeed("StockListingPageView.getArticleListHTML.120:" + typeCount, currentTime);
                    // When no discount applies but the stored price exceeds the row's price, the
                    // unit price is raised to the stored price while the discount price keeps the
                    // row's price. For example, a row price of 8.00 against a stored 10.00 gives
                    // unitPrice 10.00 and discPrice 8.00, so the override shows as a reduction.
                    if (website.isShowOverrideAsDiscount()) {
                      try
                      {
                        sql = "select price from vendor_article where vendor_article_id = " + vendorArticleId;
                        stmt = conn.createStatement();
                        ResultSet rs = stmt.executeQuery(sql);
                        if (rs.next())
                        {
                          BigDecimal origPrice = new BigDecimal(rs.getFloat(1)).setScale(2, 6);
                          if ((discPrice == unitPrice) && (origPrice.floatValue() > unitPrice)) {
                            unitPrice = origPrice.floatValue();
                          }
                        }
                      }
                      catch (Exception e)
                      {
                        website.writeToLog(e);
                      }
                      finally
                      {
                        if (stmt != null) {
                          try
                          {
                            stmt.close();
                          }
                          catch (Exception e)
                          {
                            website.writeToLog(e);
                          }
                        }
                      }
                    }
                    currentTime = this.userSession.logSpeed("StockListingPageView.getArticleListHTML.130:" + typeCount, currentTime);
                    if (debug) {
                      this.userSession.getWebSite().writeToLog(new Date() + ": " + "208: unitPrice: " + unitPrice + "   discPrice: " + discPrice);
                    }
                    if (debug) {
                      this.userSession.getWebSite().writeToLog(new Date() + ": " + "208: showHome: " + showHome + "   showFeaturedItemsOnHomePage: " + showFeaturedItemsOnHomePage + "  typeCount: " + typeCount + "     articleType: " + articleType + "   featuredItemsTitle: " + featuredItemsTitle);
                    }
                    String width = "";
                    // In list layout each product cell spans the full table width.
                    if (this.userSession.getIndexLayoutMode() == 1) {
                      width = "width=\"100%\"";
                    }
                    if (v2html) {
                      articleListHTML = articleListHTML + "\n\n<li class=\"stockThumb\">";
                    } else {
                      articleListHTML = articleListHTML + "<td " + width + " align=\"center\" class=\"positiontilewrap\" >";
                    }
                    try
                    {
                      if (debug) {
                        this.userSession.getWebSite().writeToLog(new Date() + ": " + "288: vendorArticleId: " + vendorArticleId + "  searchString: " + searchString + "  hp: " + this.userSession.isHomePage());
                      }
                      // Out-of-stock ordering is allowed only for the in-and-out-of-stock order
                      // type.
                      boolean isAllowOutOfStockOrdering = orderType == ArticleDetail.ORDER_TYPE_IN_AND_OUT_STOCK;
                      
                      currentTime = this.userSession.logSpeed("StockListingPageView.getArticleListHTML.132:" + typeCount, currentTime);
                      int qtyInBasket = this.userSession.getShoppingBasket().getQuantityInBasket(conn, parentVendorArticleId, vendorArticleId, -1);
                      currentTime = this.userSession.logSpeed("StockListingPageView.getArticleListHTML.134:" + typeCount, currentTime);
                      

                      int paramTransLineId = 0;
                      ArrayList<Object> params = new ArrayList();
                      params.add(Integer.valueOf(parentVendorArticleId));
                      params.add(Integer.valueOf(vendorArticleId));
                      params.add(Integer.valueOf(vendorArticleClsfnId));
                      params.add(Boolean.valueOf(isAllowOutOfStockOrdering));
                      params.add(Integer.valueOf(quantity));
                      params.add(Integer.valueOf(qtyInBasket));
                      // The entry is keyed by seq before the render call's seq++ runs, so the key
                      // equals the sequence number the renderer receives.
                      indexSeqParams.put(new Integer(seq), params);
                      currentTime = this.userSession.logSpeed("StockListingPageView.getArticleListHTML.136:" + typeCount, currentTime);
                      
                      if (debug) {
                        this.userSession.getWebSite().writeToLog(new Date() + ": " + "290: vendorArticleId: " + vendorArticleId + "  searchString: " + searchString + "  hp: " + this.userSession.isHomePage());
                      }
                      if (v2html) {
                        // The list-markup renderer also receives the order type; otherwise both
                        // renderers take the same arguments.
                        articleListHTML = articleListHTML + HTMLComponents2.getDrawStockThumbHTML(conn, request, this.userSession, vendorArticleId, blobStorageId, shortDescription, clickLocation, discountSchemeDescString, priceDescriptionPrefix, discPrice, unitPrice, rrp, seq++, parentVendorArticleId, vendorArticleClsfnId, paramTransLineId, quantity, qtyInBasket, isArticleSet, isAllowOutOfStockOrdering, allowThisUpdate, 0, blobStorageCreatedOn, numRatings, averageRating, pvaVendorArticleCode, pvaBarcode, pvaManufacturerCode, pvaGroupCode, pvaPrice, pvaMinQtyPerPack, barcode, orderType);
                      } else {
                        articleListHTML = articleListHTML + HTMLComponents.getDrawStockThumbHTML(conn, request, this.userSession, vendorArticleId, blobStorageId, shortDescription, clickLocation, discountSchemeDescString, priceDescriptionPrefix, discPrice, unitPrice, rrp, seq++, parentVendorArticleId, vendorArticleClsfnId, paramTransLineId, quantity, qtyInBasket, isArticleSet, isAllowOutOfStockOrdering, allowThisUpdate, 0, blobStorageCreatedOn, numRatings, averageRating, pvaVendorArticleCode, pvaBarcode, pvaManufacturerCode, pvaGroupCode, pvaPrice, pvaMinQtyPerPack, barcode);
                      }
                      currentTime = this.userSession.logSpeed("StockListingPageView.getArticleListHTML.138:" + typeCount, currentTime);
                      if (debug) {
                        this.userSession.getWebSite().writeToLog(new Date() + ": " + "291: vendorArticleId: " + vendorArticleId + "  searchString: " + searchString + "  hp: " + this.userSession.isHomePage());
                      }
                    }
                    catch (Exception ex)
                    {
                      ex.printStackTrace();
                      website.writeToLog(ex);
                      website.writeToLog("stocklisting.html failed to get image for blobStorageId: " + blobStorageId);
                      articleListHTML = articleListHTML + "No image available";
                    }
                    if (v2html) {
                      articleListHTML = articleListHTML + "\n</li>";
                    } else {
                      articleListHTML = articleListHTML + "</td>";
                    }
                    currentTime = this.userSession.logSpeed("StockListingPageView.getArticleListHTML.140:" + typeCount, currentTime);
                    if (isFeatured == 1) {
                      countFeatured++;
                    }
                    counter++;
                    totalCount++;
                    // A row ends when it is full or in list layout, where every item stands alone.
                    // Table markup then adds a divider row with one divider cell per column.
                    if ((counter == numAcross) || (this.userSession.getIndexLayoutMode() == 1))
                    {
                      if (!v2html) {
                        articleListHTML = articleListHTML + "</tr>";
                      }
                      counter = 0;
                      if (!v2html)
                      {
                        articleListHTML = articleListHTML + "<tr>";
                        for (int i = 0; i < numAcross; i++) {
                          articleListHTML = articleListHTML + "<td><div class=\"stockthumbrowdivider\"></div></td>";
                        }
                        articleListHTML = articleListHTML + "</tr>";
                      }
                    }
                    currentTime = this.userSession.logSpeed("StockListingPageView.getArticleListHTML.150:" + typeCount, currentTime);
                  }
                }
              }
              // A short last row in table markup is padded with empty cells. With 4 across and
              // counter at 1, three "&nbsp;" cells are added before the row closes.
              if ((totalCount > 0) && (counter > 0) && (counter < numAcross))
              {
                // In list layout each item already closed its own row, and list markup has no
                // rows, so neither is padded.
                if ((this.userSession.getIndexLayoutMode() == 1) || 
                  (v2html)) {
                  articleListHTML = articleListHTML + "";
                } else {
                  for (int i = counter; i < numAcross; i++) {
                    articleListHTML = articleListHTML + "<td>&nbsp;</td>";
                  }
                  articleListHTML = articleListHTML + "</tr>";
                }
              }
              currentTime = this.userSession.logSpeed("StockListingPageView.getArticleListHTML.160:" + typeCount, currentTime);
              // True on the home page when categories are hidden from the index or hidden on the
              // homepage; such a page never closes its section containers here.
              boolean emptyHomePage = (showHome) && (!website.isShowCategoriesInIndex()) || (showHome) && (!website.isShowCategoriesOnHomepage());
              // The container is closed only when this pass drew something. For categories, one
              // must have been found or shown, or home categories be suppressed. For later passes,
              // a product must have been found.
              if ((totalCount > 0) && (!emptyHomePage) && (((typeCount == 0) && ((categoryFound) || (!website.isShowCategoriesInIndex()) || ((showHome) && (!showCategoriesOnHomePage)))) || ((typeCount >= 1) && (articleFound)))) {
                if (v2html) {
                  articleListHTML = articleListHTML + "</ul>";
                } else {
                  articleListHTML = articleListHTML + "</table></div></td></tr> <!-- end of sixth/seventh row of main containing table -->";
                }
              }
            }
          }
          // The sequence table is stored only after all passes succeed; an exception leaves the
          // session's previous value in place.
          this.userSession.setIndexSeqParams("0", indexSeqParams);
        }
        catch (Exception ee)
        {
          // The exception is rethrown unchanged; its only effect here is that the finally block
          // still releases the connection.
          throw ee;
        }
        finally
        {
          if (conn != null) {
            website.releaseConnection(conn);
          }
        }
      }
    }
    currentTime = this.userSession.logSpeed("StockListingPageView.getArticleListHTML.170", currentTime);
    // Runs on every normal return, so timings are flushed for empty listings too.
    this.userSession.outputLogSpeedAndClear();
    return articleListHTML;
  }
  
  /**
   * Static builder for one thumbnail block. The image falls back to the website's default
   * thumbnail unless the blob id is positive and the cached file exists. An indicator tag image
   * takes precedence over the discount badge, and prices appear only for visitors allowed to see
   * them.
   */
  public static String getStockThumbHTML_deprecated(HttpServletRequest request, UserSession userSession, Hashtable abRow, String abShortDescription, int abBlobStorageId, float abUnitPrice, String abPriceDescriptionPrefix, float abDiscPrice, String abDiscountSchemeDescString, String abClickLocation)
    throws SQLException
  {
    WebSite website = userSession.getWebSite();
    StringBuilder builder = new StringBuilder();
    String imageName = website.getImagePath("ImageDefaultArticleThumb.jpg");
    String tagName = null;
    try
    {
      int imageVaId = ((Integer)abRow.get("vendor_article_id")).intValue();
      if (abBlobStorageId > 0)
      {
        // The image is built first so that its cached file can exist before the existence check
        // below.
        RenderImageServlet.buildImage(userSession, imageVaId, abShortDescription, abBlobStorageId, website.getStockThumbSize(), true, request);
        String cachedImageName = website.getArticleMenu().getCachedImageName(abShortDescription, abBlobStorageId, website.getStockThumbSize(), 0L);
        File cachedImage = new File(website.getWebSitePath() + cachedImageName);
        // Cached names starting with http, "/" or "\" are checked as given instead of under the
        // website path.
        if ((cachedImageName != null) && ((cachedImageName.startsWith("http")) || (cachedImageName.startsWith("/")) || (cachedImageName.startsWith("\\")))) {
          cachedImage = new File(cachedImageName);
        }
        if (cachedImage.exists()) {
          imageName = website.getArticleMenu().getCachedImageName(abShortDescription, abBlobStorageId, website.getStockThumbSize(), 0L);
        }
      }
      // The tag name selects an indicator image named after it in lower case; "Sale " becomes
      // "sale.gif".
      tagName = userSession.getArticleDetail().getSystemTagName("Website Indicator Images", imageVaId);
    }
    catch (Exception e)
    {
      website.writeToLog(e);
    }
    builder.append("<center><div class='stockitem' style='width:" + website.getStockThumbSize() + "px;'>");
    if (tagName != null)
    {
      builder.append("<a href='" + abClickLocation + "' class='discount'>");
      builder.append("<img src='" + website.getImagePath(tagName.trim().toLowerCase() + ".gif") + "' alt='" + tagName + "' class='noBorder saveImg' />");
      builder.append("</a>");
    }
    else if (!abDiscountSchemeDescString.equals(""))
    {
      builder.append("<a href='" + abClickLocation + "' class='discount'>");
      builder.append("<img src='" + website.getImagePath("save.gif") + "' alt='" + abDiscountSchemeDescString + "' class='noBorder saveImg' />");
      builder.append("</a>");
    }
    builder.append("<a href='" + abClickLocation + "'>");
    builder.append("<div class='stock_item_image'>");
    builder.append("<img src='" + imageName + "' alt='" + abShortDescription + "' title='" + abShortDescription + "' class='noBorder center top' />");
    builder.append("</div>");
    builder.append("</a>");
    builder.append("<div class='stock_item_text'>");
    builder.append("<a href='" + abClickLocation + "' class='grouptextnew'>");
    builder.append(abShortDescription);
    builder.append("</a>");
    builder.append("</div>");
    builder.append("<div class='stock_item_price'>");
    if (!abPriceDescriptionPrefix.equals(""))
    {
      builder.append("<a href='" + abClickLocation + "' class='smalltext'>");
      builder.append(abPriceDescriptionPrefix);
      builder.append("</a><br />");
    }
    int vaId = ((Integer)abRow.get("vendor_article_id")).intValue();
    // Prices are shown only when the visitor's access is above no-prices and the item is not
    // enquiry-only with hidden price. With unit 20 and discount 15, the output is "Was:" with 20
    // struck through, then "Now:" with 15, each formatted by convertAndFormatPrice.
    if ((userSession.getWebsiteAccessDomainId() > Customer.WEB_ACCESS_TYPE_NO_PRICES) && (userSession.getArticleDetail().getOrderType(vaId) != ArticleDetail.ORDER_TYPE_ENQUIRIES_ONLY_HIDE_PRICE))
    {
      builder.append("<a href='" + abClickLocation + "' class='stockthumbprice'>");
      builder.append(abUnitPrice > abDiscPrice ? "Was:&nbsp;<strike>" : "");
      builder.append(userSession.convertAndFormatPrice(abUnitPrice));
      builder.append(abUnitPrice > abDiscPrice ? "</strike>&nbsp;" : "");
      builder.append(abUnitPrice > abDiscPrice ? "Now:&nbsp;" + userSession.convertAndFormatPrice(abDiscPrice) : "");
      builder.append("<br />");
      builder.append("</a>");
    }
    builder.append("</div></div></center>");
    return builder.toString();
  }
  
  /**
   * Uses the session passed in rather than this.userSession, for both the website's menu pairs and
   * the formatting.
   */
  public String getMobileMenu(UserSession userSession)
  {
    String html = "";
    html = HTMLComponents2.getMobileMenuHTML(userSession, userSession.getWebSite().getArticleMenu().getMobileMenuPairs(userSession));
    return html;
  }
  
  /**
   * Single-pass list renderer. It collects category items and product items into separate strings,
   * then writes one header, the category list and the product list. Compared with the main method,
   * it does not split out featured items, treats every product as a non-set, and reports a basket
   * quantity of 0. It also ignores the visitor's access level for updates and runs no
   * original-price queries.
   */
  public String getArticleListHTML2(HttpServletRequest request, Vector<Hashtable> resultSet, int qtyToShow, String searchString, float price2, String categoryTitleText, String featuredItemsTitle, int paramNumInSet, boolean showHome, boolean showCategoriesOnHomePage, boolean showFeaturedItemsOnHomePage, boolean enableGroupImagePadding, boolean v2html)
    throws Exception
  {
    Hashtable row = null;
    
    Iterator<Hashtable> iter = resultSet == null ? null : resultSet.iterator();
    Hashtable<Integer, ArrayList<Object>> indexSeqParams = new Hashtable();
    String productsHTML = "";
    String catsHTML = "";
    String articleListHTML = "";
    int seq = 0;
    Connection conn = null;
    // With no rows, only the home page gets the "no articles" message; any other page gets an
    // empty string and no connection is taken.
    if ((resultSet == null) || (resultSet.size() == 0))
    {
      String pageClassName = this.userSession.getPageName();
      if (this.userSession.isHomePage())
      {
        pageClassName = "home";
        articleListHTML = articleListHTML + "<div id=\"noarticles" + pageClassName + "\" class=\"noarticles\">" + this.userSession.getWebSite().getNoArticlesFoundMessage() + "</div>";
      }
      return articleListHTML;
    }
    try
    {
      conn = this.userSession.getWebSite().getConnection();
      while (iter.hasNext())
      {
        row = iter.next();
        int articleType = ((Integer)row.get("article_type_domain_id")).intValue();
        // The description goes through the website's product description processing before it is
        // used for the link and the thumbnail.
        String shortDescription = ArticleDetail.processProductShortDescription(this.userSession.getWebSite(), row.get("vendor_article_short_desc") + "");
        int blobStorageId = ((Integer)row.get("blob_storage_id")).intValue();
        long blobStorageCreatedOn = ((Long)row.get("blob_storage_created_on")).longValue();
        int vendorArticleId = ((Integer)row.get("vendor_article_id")).intValue();
        int parentVendorArticleId = ((Integer)row.get("parent_vendor_article_id")).intValue();
        int vendorArticleClsfnId = ((Integer)row.get("vendor_article_clsfn_id")).intValue();
        int quantity = ((BigDecimal)row.get("quantity")).intValue();
        float unitPrice = ((BigDecimal)row.get("price")).floatValue();
        float rrp = 0.0F;
        if (row.get("rrp") != null) {
          rrp = ((BigDecimal)row.get("rrp")).floatValue();
        }
        int orderType = ArticleDetail.ORDER_TYPE_IN_STOCK_ONLY;
        if (row.get("order_type_domain_id") != null) {
          orderType = ((Integer)row.get("order_type_domain_id")).intValue();
        }
        int numRatings = ((Integer)row.get("num_ratings")).intValue();
        int averageRating = ((Integer)row.get("average_rating")).intValue();
        
        String pvaVendorArticleCode = (String)row.get("pva_vendor_article_code");
        String pvaBarcode = (String)row.get("pva_barcode");
        String pvaManufacturerCode = (String)row.get("pva_manufacturer_code");
        String pvaGroupCode = (String)row.get("pva_group_code");
        float pvaPrice = row.get("pva_price") != null ? ((Float)row.get("pva_price")).floatValue() : 0.0F;
        int pvaMinQtyPerPack = row.get("pva_min_qty_per_pack") != null ? ((Integer)row.get("pva_min_qty_per_pack")).intValue() : 0;
        
        String barcode = (String)row.get("barcode");
        
        String discountSchemeDescString = this.userSession.getWebSite().getArticleMenu().getDiscountDescription(vendorArticleId, conn);
        // The article's dedicated page is always preferred here; the built page-name link is the
        // fallback when none exists.
        String clickLocation = this.userSession.getWebSite().getArticleMenu().getPageForVendorArticle(vendorArticleId);
        if (clickLocation == null) {
          clickLocation = ArticleMenu.getPageName(this.userSession.getWebSite(), shortDescription, true) + "?pid=" + parentVendorArticleId + "&id=" + vendorArticleId;
        }
        String priceDescriptionPrefix = "";
        
        int paramTransLineId = 0;
        int qtyInBasket = 0;
        
        // Unlike the main method, a failing discount lookup is not caught here; it aborts the
        // render and is logged and rethrown below.
        float discPrice = this.userSession.getWebSite().getArticleMenu().getDiscountPrice(conn, vendorArticleId);
        if (discPrice <= 0.003D) {
          discPrice = unitPrice;
        }
        
        // The flag is read through the column's string form, so "true" in any letter case gives
        // true and anything else false.
        boolean isOnMediaService = Boolean.parseBoolean(row.get("blob_is_media_service").toString());
        boolean isArticleSet = false;
        boolean isAllowOutOfStockOrdering = orderType == ArticleDetail.ORDER_TYPE_IN_AND_OUT_STOCK;
        boolean allowThisUpdate = true;
        if ((orderType == ArticleDetail.ORDER_TYPE_ENQUIRIES_ONLY) || (orderType == ArticleDetail.ORDER_TYPE_ENQUIRIES_ONLY_HIDE_PRICE)) {
          allowThisUpdate = false;
        }
        // Products of the three product types go into the product list and classifications into
        // the category list; other types are dropped.
        if ((articleType == Article.ARTICLE_TYPE_STANDARD_ARTICLE) || (articleType == Article.ARTICLE_TYPE_OPTIONS) || (articleType == Article.ARTICLE_TYPE_CLASSIFICATION_ARTICLE_SET))
        {
          ArrayList<Object> params = new ArrayList();
          params.add(Integer.valueOf(parentVendorArticleId));
          params.add(Integer.valueOf(vendorArticleId));
          params.add(Integer.valueOf(vendorArticleClsfnId));
          params.add(Boolean.valueOf(isAllowOutOfStockOrdering));
          params.add(Integer.valueOf(quantity));
          params.add(Integer.valueOf(qtyInBasket));
          // Keyed by the current seq before the render call increments it, matching the main
          // method's numbering.
          indexSeqParams.put(new Integer(seq), params);
          
          productsHTML = productsHTML + "<li class=\"stockThumb\">" + HTMLComponents2.getDrawStockThumbHTML(conn, request, this.userSession, vendorArticleId, blobStorageId, shortDescription, clickLocation, discountSchemeDescString, priceDescriptionPrefix, discPrice, unitPrice, rrp, seq++, parentVendorArticleId, vendorArticleClsfnId, paramTransLineId, quantity, qtyInBasket, isArticleSet, isAllowOutOfStockOrdering, allowThisUpdate, 0, blobStorageCreatedOn, numRatings, averageRating, pvaVendorArticleCode, pvaBarcode, pvaManufacturerCode, pvaGroupCode, pvaPrice, pvaMinQtyPerPack, barcode, orderType, isOnMediaService) + "</li>";
        }
        else if (articleType == Article.ARTICLE_TYPE_CLASSIFICATION)
        {
          // Only the markup half of the pair is used; the column count matters only in table
          // layouts.
          catsHTML = catsHTML + "<li>" + HTMLComponents2.getDrawGroupThumbHTML(conn, request, this.userSession, row, vendorArticleId, enableGroupImagePadding).get(0) + "</li>";
        }
      }
      // The title counts all items of the last populate, without subtracting featured ones. With 5
      // items in "Shoes" it reads "Viewing 5 items in Shoes", and with 1 item and no category it
      // reads "Viewing 1 item".
      String pageTitle = this.userSession.getWebSite().getArticleMenu().getChildDescription().get(this.userSession.getWebController().getId());
      if ((pageTitle != null) && (!pageTitle.trim().equals("")) && (!pageTitle.equals("null"))) {
        pageTitle = " in " + ArticleDetail.processProductShortDescription(this.userSession.getWebSite(), pageTitle);
      } else {
        pageTitle = "";
      }
      int numItems = this.userSession.getArticleDetail().getLastPopulateItemsCount();
      pageTitle = "Viewing " + numItems + " item" + (numItems > 1 ? "s" : "") + pageTitle;
      String pageTitleText = "";
      int pageNumber = 1;
      if (request.getParameter("pg") != null) {
        pageNumber = Integer.parseInt(request.getParameter("pg"));
      }
      // The parent article's full text is shown only on the first page of an unfiltered,
      // non-search listing; it is fetched without passing a connection.
      if ((searchString.equals("")) && (price2 <= 0.0F) && (pageNumber == 1)) {
        pageTitleText = this.userSession.getArticleDetail().getFullText(null, this.userSession.getWebController().getParamPid());
      }
      String pageTitleImage = "";
      
      articleListHTML = articleListHTML + "<div id=\"productsCatProdHdr\" class=\"productsCatHdr\">" + HTMLComponents2.getDrawContainerHeaderHTML(this.userSession, pageTitle, pageTitleText, pageTitleImage) + "</div>\n";
      // An empty category or product list is left out entirely rather than written as an empty ul.
      if (!catsHTML.equals("")) {
        articleListHTML = articleListHTML + "<ul class=\"blocklist layoutMode" + (this.userSession.getIndexLayoutMode() == 1 ? "List" : "Thumb") + "\">" + catsHTML + "</ul>";
      }
      if (!productsHTML.equals("")) {
        articleListHTML = articleListHTML + "<ul class=\" blocklist productsLayoutMode" + (this.userSession.getIndexLayoutMode() == 1 ? "List" : "Thumb") + "\">" + productsHTML + "</ul>";
      }
      // Stored only after every row rendered; a failure leaves the session's previous table.
      this.userSession.setIndexSeqParams("0", indexSeqParams);
    }
    catch (Exception e)
    {
      this.userSession.getWebSite().writeToLog(e);
      throw e;
    }
    finally
    {
      // Runs on success and failure alike, including when getConnection itself failed and conn is
      // still null.
      this.userSession.getWebSite().releaseConnection(conn);
    }
    return articleListHTML;
  }
}
