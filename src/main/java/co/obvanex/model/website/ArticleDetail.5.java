package co.obvanex.model.website;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.TagCollection;
import co.obvanex.model.utils.Triplet;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.persistence.DiscountScheme;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.VendorArticle;
import co.obvanex.persistence.VendorArticleClsfn;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

// Business to work with a specific item of details held.
public class ArticleDetail implements Serializable
{

   protected int acceptedRowCount = 0;
   /**
    * Replaced with a new list on each populate call and filled only with accepted vendor article
    * ids, each once.
    */
   CopyOnWriteArrayList<Integer> acceptedVendorArticleIdList = null;

   protected WebSite webSite;
   protected UserSession userSession;

   /**
    * Updated only by main page listings.
    */
   protected boolean lastPopulateHadGroupsAndArticlesMix = false;
   protected boolean lastPopulateHadArticles = false;
   protected int lastPopulateItemsCount = 0;
   protected int lastPopulateFeaturedCount = 0;
   protected int lastPopulateCategoryCount = 0;

   /**
    * Builds one page of the article listing as a Vector of row Hashtables. It also resets
    * acceptedRowCount and acceptedVendorArticleIdList on every call. When mainPageListing is set,
    * it also updates the lastPopulate fields and the session's navigation refinement settings.
    */
   public Vector populateArticleListVector(int parentVendorArticleId, String searchStr,
         ArrayList inclusionVendorArticleIds, boolean forceArticleSetsFirst,
         String priceFrom, String priceTo, boolean includeOptions, int limit,
         String brandIdCSV, String optionId1CSV, String optionId2CSV, String optionId3CSV,
         String priceBandIdCSV, boolean isRefinementNav, int pageNo, boolean fromWebservice,
         boolean mainPageListing, int discountSchemeId, boolean returnIndividualOptions, String indexKey)
         throws Exception, SQLException
   {
      boolean tagsSetDebug = false;
      boolean getTimings = false;
      if (userSession != null && !userSession.isLogSpeedMode())
         getTimings = true;
      boolean debug = false;
      if (debug)
         webSite.writeToLog("populateArticleListVector TOP");

      if (getTimings)
      {
         String str = getMemoryString();
         str += "   " + new java.util.Date();
         webSite.writeToLog("populateArticleListVector start: " + str);
      }

      Vector<Hashtable> articleList = new Vector();

      if ((searchStr != null) && (searchStr.indexOf("http:") > -1 || searchStr.indexOf("www.") > -1))
         return articleList;

      Hashtable<String, Long> timings = new Hashtable();

      synchronized (articleList)
      {
         // Reset the list for the entire site on the top listing.
         if (mainPageListing)
         {
            lastPopulateHadGroupsAndArticlesMix = false;
            lastPopulateHadArticles = false;
         }

         // Determine scenario
         boolean isCatSearch = false;
         boolean isPriceSearch = false;
         boolean isPriceBandSearch = false;
         boolean isTextSearch = false;
         boolean isBrandSearch = false;
         boolean isDiscountSearch = false;
         String searchString = "";
         long startTime = 0;

         // Refinement navigation with no parent falls back first to the web controller's id, then
         // to the site root.
         if (isRefinementNav && parentVendorArticleId == 0)
            parentVendorArticleId = userSession.getWebController().getId();
         if (isRefinementNav && parentVendorArticleId == 0)
            parentVendorArticleId = getWebSite().getRootId();

         // A price search needs the "#price$" marker or refinement navigation with both bounds
         // set. It is flagged only when searchStr is non-null and at least one bound is above 0.
         // Bounds that fail to parse leave it unflagged.
         if ((searchStr != null && searchStr.equals("#price$")) || (isRefinementNav && priceFrom != null && priceTo != null))
         {
            try
            {
               float priceFromNum = Float.parseFloat(priceFrom);
               float priceToNum = Float.parseFloat(priceTo);
               if (searchStr != null && (priceFromNum > 0.00f || priceToNum > 0.00f))
               {
                  // Clearing the marker keeps it from being treated as text search words below.
                  searchStr = "";
                  isPriceSearch = true;
               }
            }
            catch (NumberFormatException nfe)
            {
            }
         }
         // The literal "null" and the placeholder text count as no search text.
         if (searchStr != null && !searchStr.trim().equals("") && !searchStr.equals("null")
               && !searchStr.equals("[no_search_text_specified]"))
         {
            isTextSearch = true;
         }

         if (tagsSetDebug)
            userSession.getWebSite().writeToLog("populateArticleListVector.isTextSearch: " + isTextSearch + "   searchStr: " + searchStr);

         // Brand ids must be digits, commas and whitespace, because they are placed straight into
         // an IN list below.
         if ((brandIdCSV != null && brandIdCSV.trim().length() > 0 && !brandIdCSV.equals("0") && !brandIdCSV.equals("null")
               && brandIdCSV.matches("[0-9,\\s]+")))
            isBrandSearch = true;

         // Price band ids are only compared with band numbers below and never put into the SQL
         // text.
         if ((priceBandIdCSV != null && priceBandIdCSV.trim().length() > 0 && !priceBandIdCSV.equals("0") && !priceBandIdCSV.equals("null")))
            isPriceBandSearch = true;

         if (tagsSetDebug)
            userSession.getWebSite().writeToLog("brandIdCSV: " + brandIdCSV + "    isBrandSearch: " + isBrandSearch);

         if (discountSchemeId > 0)
            isDiscountSearch = true;

         // nav controls
         Hashtable<String, Pair> navigationRefinementCats = new Hashtable<>();
         Hashtable<String, Triplet> navigationRefinementOptions = new Hashtable<>();
         Hashtable<String, Triplet> navigationRefinementBrands = new Hashtable<>();
         Hashtable<String, Triplet> navigationRefinementPrice = new Hashtable<>();

         // Take out the brackets from the ArrayList
         String inclusionList = "";
         if (inclusionVendorArticleIds != null)
         {
            inclusionList = inclusionVendorArticleIds.toString();
            // ArrayList.toString gives "[1, 2, 3]". Dropping the first and last characters leaves
            // "1, 2, 3" for an IN list, and an empty list gives "".
            inclusionList = inclusionList.substring(1, inclusionList.length() - 1);
         }

         ArrayList<Integer> childGroups = webSite.getArticleMenu().getAllChildren(parentVendorArticleId);
         String childGroupsInclusionList = "";
         if (childGroups != null)
         {
            childGroupsInclusionList = childGroups.toString();
            childGroupsInclusionList = childGroupsInclusionList.substring(1, childGroupsInclusionList.length() - 1);
         }

         Connection conn = webSite.getConnection(true);
         Statement stmt = conn.createStatement();
         PreparedStatement searchStmt = null;

         try
         {
            boolean showCategoriesInIndex = webSite.isShowCategoriesInIndex();
            // Categories stay in the index only when a single inclusion id is given and that id is
            // itself a category.
            if (showCategoriesInIndex && inclusionVendorArticleIds != null && inclusionVendorArticleIds.size() == 1)
            {
               if (!VendorArticle.isCategory(conn, (Integer) inclusionVendorArticleIds.get(0)))
                  showCategoriesInIndex = false;
            }

            String sql1 = "";
            ArrayList<String> searchParams = new ArrayList<>();

            searchStr = StringHelper.removeNonSQLFriendlyChars(searchStr);

            // price only search (or else show everything if also doing a text or brand search)
            if (isPriceSearch == true && ((isTextSearch == false && isBrandSearch == false) || isRefinementNav))
            {
               sql1 += " and (case when vac.override_price > 0 then vac.override_price else va.price end between " + Float.parseFloat(priceFrom) + " and " + Float.parseFloat(priceTo) + ") ";
            }

            // price band search. Nav can have multiple, so need to encompass entire range of all price bands
            if (tagsSetDebug)
            {
               userSession.getWebSite().writeToLog("populateArticleListVector.isPriceBandSearch: " + isPriceBandSearch + "   priceBandIdCSV: " + priceBandIdCSV);
            }
            if (isPriceBandSearch == true && isRefinementNav )
            {

               // The selected bands are merged into one range from the lowest start to the highest
               // end. For example, bands 10–20 and 50–100 give 10–100, which includes prices
               // between the bands. If no band id matches, the range stays 9999999 to 0, and
               // BETWEEN then matches nothing.
               double lowestPriceFrom = 9999999;
               double highestPriceTo = 0;

               String[] priceBands = priceBandIdCSV.split(",");
               for (String priceBandId : priceBands)
               {
                  String[][] websitePriceBands = userSession.getWebSite().getNavigationRefinementPriceBands();
                  for (int z = 0; z < websitePriceBands.length; z++)
                  {
                     // Band ids are 1-based positions in the site's band table. Columns 1 and 2 of
                     // each entry hold the from and to prices.
                     String websitePriceBandId = z + 1 + "";
                     if (websitePriceBandId.equals(priceBandId))
                     {
                        // grab array
                        try
                        {
                           double bandPriceFrom = Double.parseDouble(websitePriceBands[z][1] + "");
                           double bandPriceTo = Double.parseDouble(websitePriceBands[z][2] + "");

                           if (bandPriceFrom < lowestPriceFrom)
                              lowestPriceFrom = bandPriceFrom;
                           if (bandPriceTo > highestPriceTo)
                              highestPriceTo = bandPriceTo;

                           if (tagsSetDebug)
                           {
                              userSession.getWebSite().writeToLog("populateArticleListVector.bandPriceFrom: " + bandPriceFrom + "   bandPriceTo: " + bandPriceTo + "   lowestPriceFrom: " + lowestPriceFrom + "   highestPriceTo: " + highestPriceTo);
                           }
                        }
                        catch (Exception ee)
                        {
                           userSession.getWebSite().writeToLog(ee);
                        }
                     }
                  }
               }

               sql1 += " and (case when vac.override_price > 0 then vac.override_price else va.price end between " + lowestPriceFrom + " and " + highestPriceTo + ") ";
            }

            if (tagsSetDebug)
               userSession.getWebSite().writeToLog("populateArticleListVector.isBrandSearch: " + isBrandSearch + "    isPriceSearch: " + isPriceSearch + "    isTextSearch: " + isTextSearch + "    isRefinementNav: " + isRefinementNav + "      if: " + (isBrandSearch && (((isPriceSearch == false && isTextSearch == false) || isRefinementNav))));

            if (isBrandSearch && ((isPriceSearch == false && isTextSearch == false) || isRefinementNav))
            {
               sql1 += " and (va.brand_domain_id in (" + brandIdCSV + ")) ";
               if (tagsSetDebug)
                  userSession.getWebSite().writeToLog("   sql added:  and (va.brand_domain_id in (" + brandIdCSV + ")) ");
            }

            if (tagsSetDebug)
            {
               try
               {
                  // Thrown and caught only so the log gets a stack trace of this call path.
                  throw new Exception("debug");
               }
               catch (Exception ee)
               {
                  userSession.getWebSite().writeToLog(ee);
               }
            }

            if (isDiscountSearch)
            {
               System.out.println("Hit discount search");
               ArrayList<Integer> discountItems = DiscountScheme.getAllDiscountSchemeProductsForWeb(conn, discountSchemeId);

               // A discount scheme with no products adds no filter. Because a discount search also
               // skips the category clause outside refinement navigation, the listing is then
               // unrestricted.
               if (discountItems.size() > 0)
               {
                  sql1 += " and (va.vendor_article_id in " + discountItems.toString().replace('[', '(').replace(']', ')') + ") ";
               }

            }

            boolean blackboxBarcodeLookup = false;

            // pre-check if people are looking for a specific barcode
            if (isTextSearch && ((isPriceSearch == false && isBrandSearch == false) || isRefinementNav))
            {
               String[] words = StringHelper.split(searchStr, " ");

               // On black-box sites, a single all-digit word of 5 or more characters is matched
               // against the article's and the preferred article's barcodes. Text search is
               // switched off, so no full-text join and no bound parameter are added. pva is
               // joined only for black-box sites, which this branch requires.
               if (webSite.isBlackBox() && words.length == 1
                     && words[0] != null && words[0].length() >= 5 && StringHelper.isPureNumber(words[0]))
               {
                  sql1 += " and (va.barcode = '" + words[0] + "' || pva.barcode = '" + words[0] + "') ";
                  isTextSearch = false;
                  blackboxBarcodeLookup = true;
               }
            }

            // text and price or brand
            if (isTextSearch && ((isPriceSearch == false && isBrandSearch == false) || isRefinementNav) && blackboxBarcodeLookup == false)
            {

               // Each word gets a trailing "*" for prefix matching in boolean mode. A word
               // starting with "!" is passed without the "!" and with "~" turned into spaces. For
               // example, "red !big~bag" becomes "red* big bag".
               String[] words = StringHelper.split(searchStr, " ");
               for (int y = 0; y < words.length; y++)
               {
                  if (!searchString.equals(""))
                     searchString += " ";
                  String thisWord = words[y];
                  if (thisWord != null && !thisWord.startsWith("!"))
                  {
                     searchString += thisWord + "*";
                  }
                  else
                  {
                     searchString += StringHelper.replace(thisWord.substring(1), "~", " ");
                  }
               }

               // The first "?" parameter. searchParams must follow the order of the "?" marks, and
               // the ORDER BY below adds the second with the same value.
               sql1 += " and match(fti.body) against (? IN BOOLEAN MODE) and a.article_type_domain_id in (1010,1016) ";
               searchParams.add(searchString);

            }

            // category only
            if ((isRefinementNav || (isPriceSearch == false && isTextSearch == false && isBrandSearch == false && isDiscountSearch == false))
                  && blackboxBarcodeLookup == false)
            {
               if (inclusionList.trim().equals("") == false)
               {
                  // return individual options
                  if (returnIndividualOptions)
                     sql1 += " and mai.master_vendor_article_id in (" + inclusionList + ") ";
                  else
                     sql1 += " and va.vendor_article_id in (" + inclusionList + ") ";
               }
               else
               {
                  if (isRefinementNav)
                  {
                     // Refinement navigation covers the parent and all its descendants. A normal
                     // listing covers direct children only, and only when no tag filters are set,
                     // since those restrict the list further down.
                     if (childGroupsInclusionList != null && !childGroupsInclusionList.equals(""))
                        sql1 += " and vac.vendor_article_id1 in (" + parentVendorArticleId + "," + childGroupsInclusionList + ") ";
                     else
                        sql1 += " and vac.vendor_article_id1   = " + parentVendorArticleId;
                  }
                  else if (userSession.getCurrentTagSettings() == null
                        || userSession.getCurrentTagSettings().size() == 0)
                  {
                     sql1 += " and vac.vendor_article_id1     = " + parentVendorArticleId;
                  }
                  // isCatSearch must be settled before the select list is built, because it picks
                  // column 18 there.
                  isCatSearch = true;
               }
            }

            String sql = "";

            if (PersistenceManager.website3_01_03CompatibilityMode)
            {

               sql = "SELECT va.vendor_article_id, va.vendor_article_code, va.short_description "
                     + ", va.price, vac.override_price"
                     + ", va.quantity, vac.override_quantity, sum(adj.quantity)"
                     + ", a.picture_blob_storage_id, a.article_type_domain_id"
                     + ", vac.vendor_article_id1"
                     + ", vac.vendor_article_clsfn_id"
                     + ", va.description"
                     + ", va.order_type_domain_id"
                     + ", va.rrp "
                     + " FROM  vendor_article va "
                     + "   left outer join vendor_article_stock_adj adj on adj.vendor_article_id = va.vendor_article_id "
                     + (searchStr.equals("") ? "" : "left outer join full_text_index fti on fti.vendor_article_id = va.vendor_article_id ")
                     + "   ,article a, vendor_article_clsfn vac, master_article_index mai "
                     + "where va.vendor_article_id = mai.vendor_article_id "
                     + "and va.article_id = a.article_id "
                     + " and vac.vendor_article_id2 = mai.master_vendor_article_id ";

            }
            else
            {

               // start of clause
               sql = "SELECT va.vendor_article_id, va.vendor_article_code, /*va.short_description*/ (case when vac.override_short_description is not null and vac.override_short_description <> '' then vac.override_short_description else va.short_description end) "
                     + ", va.price, vac.override_price"
                     + ", va.quantity, vac.override_quantity, "
                     + " (select sum(adj.quantity) from vendor_article_stock_adj adj where adj.vendor_article_id = va.vendor_article_id), "
                     + " a.picture_blob_storage_id, a.article_type_domain_id, "
                     + " case when a.article_type_domain_id = 1016"
                     + " then mai.master_vendor_article_id else vac.vendor_article_id1 end, "
                     + " case when a.article_type_domain_id = 1016"
                     + " then (select vacii.vendor_article_clsfn_id from vendor_article_clsfn vacii where vacii.vendor_article_id2 = mai.vendor_article_id ) else vac.vendor_article_clsfn_id end, "
                     + " '' /*va.description*/, va.order_type_domain_id, va.rrp, bs.created_on, "
                     + " (case when vac.vendor_article_id1 <> " + parentVendorArticleId + " then null else (select 1 from vendor_article_clsfn vac7 inner join vendor_article va7 on va7.vendor_article_id = vac7.vendor_article_id2 inner join article a7 on a7.article_id = va7.article_id and a7.article_type_domain_id = 1013 where vac7.vendor_article_id1 = " + parentVendorArticleId + " limit 1) end), "
                     + (isCatSearch ? "vac.vendor_article_id1," : "vac.vendor_article_id2,")
                     + " dd_brand.domain_id, dd_brand.domain_description, "
                     + addIsProductCurrentlyVisibleRule(webSite, "mai.master_vendor_article_id", userSession, false) + ", "
                     + " (select sum(case when va9.order_type_domain_id = 5056 then 999 else case when va9.quantity is null then 0 else va9.quantity end end "
                     + " \t\t - (select max(case when vac9.override_quantity is null then 0 else vac9.override_quantity end) "
                     + " \t\t    from vendor_article_clsfn vac9 "
                     + " \t\t    where vac9.vendor_article_id2 = mai9.vendor_article_id "
                     + " \t\t    and (a9.article_type_domain_id = 1016 or vac9.vendor_article_clsfn_id = vac.vendor_article_clsfn_id)) "
                     + " \t\t          + (select case when sum(adj.quantity) is null then 0 else sum(adj.quantity) end "
                     + " \t\t                from vendor_article_stock_adj adj "
                     + " \t\t                where adj.vendor_article_id = mai9.vendor_article_id)) "
                     + " \t\t            from master_article_index mai9 "
                     + " \t\t              inner join vendor_article va9 on va9.vendor_article_id = mai9.vendor_article_id "
                     + " \t\t              inner join article a9 on a9.article_id = va9.article_id "
                     + " \t\t            where mai9.master_vendor_article_id = mai.master_vendor_article_id "
                     + "                     and (a.article_type_domain_id = 1010 or mai9.vendor_article_id = mai.vendor_article_id or (a.article_type_domain_id = 1016 and oh.website_display_mode_domain_id = 7601)) "
                     + " \t\t            and mai9.root_vendor_article_id = " + webSite.getRootId()
                     + " \t\t            and mai9.cache_is_leaf = 1), "
                     + " mai.cache_ratings_count, mai.cache_ratings_average "
                     + " ,va.barcode "
                     + (webSite.isBlackBox() ? ",pva.vendor_article_code,pva.barcode,pva.manufacturer_code,pva.group_code,pva.price,pva.min_qty_per_pack" : "")
                     + "\n\n FROM vendor_article_clsfn vac "
                     + "inner join master_clsfn_index mci0 on mci0.vendor_article_id = vac.vendor_article_id1 and mci0.root_vendor_article_id = " + webSite.getRootId() + " " + (isCatSearch ? " " : "");

               // Left joins let category rows, which have an index entry in master_clsfn_index
               // rather than master_article_index, appear beside products. va is joined to
               // whichever entry exists.
               if (showCategoriesInIndex)
               {
                  // categories are listed as well as products
                  sql += "        left outer join master_article_index mai on mai.master_vendor_article_id = vac.vendor_article_id2 and mai.root_vendor_article_id = " + webSite.getRootId()
                        + "        left outer join master_clsfn_index mci on mci.vendor_article_id = vac.vendor_article_id2 and mci.root_vendor_article_id = " + webSite.getRootId()
                        + "        inner join vendor_article va on va.vendor_article_id = (case when mai.vendor_article_id is not null then mai.vendor_article_id else mci.vendor_article_id end) and va.vendor_article_id > 100 and (va.order_type_domain_id is null or va.order_type_domain_id <> " + 5054 + ") and (va.price > 0 or va.price is null) ";
               }
               else
               {
                  // normal situation
                  sql += "        inner join master_article_index mai on mai.master_vendor_article_id = vac.vendor_article_id2 and mai.root_vendor_article_id = " + webSite.getRootId()
                        + "        inner join vendor_article va on va.vendor_article_id = mai.vendor_article_id and va.vendor_article_id > 100 and (va.order_type_domain_id is null or va.order_type_domain_id <> " + 5054 + ") and (va.price > 0 or va.price is null) ";
               }

               if (webSite.isBlackBox())
               {
                  sql += "        left outer join vendor_article pva on pva.vendor_article_id = va.preferred_vendor_article_id ";
               }

               // The full-text table is joined only for text searches, and match(fti.body) below
               // relies on it.
               sql += (isTextSearch == false ? "" : "         left outer join full_text_index fti on fti.vendor_article_id = va.vendor_article_id ")
                     + "        left outer join vendor_article_clsfn vac1 on vac1.vendor_article_id2 = va.vendor_article_id "
                     + "        left outer join option_data od on od.option_id = vac1.option_id "
                     + "        left outer join option_hdr oh on oh.option_hdr_id = od.option_hdr_id "
                     + "         inner join article a on a.article_id = va.article_id "
                     + "        left outer join blob_storage bs on bs.blob_storage_id = a.picture_blob_storage_id "
                     + "        left outer join domain_data dd_brand on dd_brand.domain_id = va.brand_domain_id "
                     + "\n\n WHERE ";

            }

            if (PersistenceManager.website3_01_03CompatibilityMode)
               sql += " and mai.root_vendor_article_id = " + webSite.getRootId() + " ";

            // The compatibility query already ends with WHERE conditions, so it needs "and". The
            // other query ends with "WHERE ", so the type clause below opens it.
            if (PersistenceManager.website3_01_03CompatibilityMode)
               sql += "and";

            if (includeOptions)
            {
               sql += " a.article_type_domain_id in (1010,1013,1015,1016) ";
            }
            else
            {
               // Without includeOptions, type-1016 rows appear only when their option header's
               // display mode is 7601.
               sql += " (a.article_type_domain_id in (1010,1013,1015) or (a.article_type_domain_id = 1016 and oh.website_display_mode_domain_id = 7601)) ";
            }

            boolean includeMasterProductsWithImagesOnly = webSite.isIncludeMasterProductsWithImagesOnly();
            if (includeMasterProductsWithImagesOnly)
            {
               // Only rows of type 1010 need a picture. Other types pass unchanged.
               sql += " and (a.article_type_domain_id <> 1010 or a.picture_blob_storage_id > 0) ";
            }

            if (PersistenceManager.website3_01_03CompatibilityMode)
            {
               sql += " and (va.price > 0 or va.price is null)";
               sql += " and va.vendor_article_id > 100 ";
               sql += " and (va.order_type_domain_id is null or va.order_type_domain_id <> 5054) ";
            }

            // Every clause gathered in sql1 starts with "and", so it must come after the opening
            // type clause.
            sql += sql1;

            // apply current tag filters
            if (userSession.getCurrentTagSettings() != null)
            {
               if (userSession.getCurrentTagSettings().size() > 0)
               {
                  sql += " and va.vendor_article_id in (" + TagCollection.getVendorArticleIncludeListString(conn, userSession.getCurrentTagSettings()) + ")";
               }
            }

            // apply product option level searching
            boolean hasOptionId1 = (optionId1CSV != null && optionId1CSV.trim().length() > 0 && !optionId1CSV.equals("0") && !optionId1CSV.equals("null")
                  && optionId1CSV.matches("[0-9,\\s]+"));
            boolean hasOptionId2 = (optionId2CSV != null && optionId2CSV.trim().length() > 0 && !optionId2CSV.equals("0") && !optionId2CSV.equals("null")
                  && optionId2CSV.matches("[0-9,\\s]+"));
            boolean hasOptionId3 = (optionId3CSV != null && optionId3CSV.trim().length() > 0 && !optionId3CSV.equals("0") && !optionId3CSV.equals("null")
                  && optionId3CSV.matches("[0-9,\\s]+"));
            // Option groups are ANDed together. Within a group, a product matches if the option is
            // found one, two or three classification levels below it. showInStockOnly is always
            // true here, so the in-stock join is always added.
            if (hasOptionId1 || hasOptionId2 || hasOptionId3)
            {
               String innerSql = "";

               boolean showInStockOnly = true;

               // an option selected, so do search for that option as being related to this product either directly or indirectly
               if (hasOptionId1)
               {
                  innerSql += " \n(";
                  innerSql += " exists (select 1 from vendor_article_clsfn vacopt1 " + (!showInStockOnly ? "" : getOnlyInStockOptionsSql("1")) + " where vacopt1.vendor_article_id1 = vac.vendor_article_id2 and vacopt1.option_id in (" + optionId1CSV + ")) ";
                  innerSql += " or exists (select 1 from vendor_article_clsfn vacopt1,vendor_article_clsfn vacopt2 " + (!showInStockOnly ? "" : getOnlyInStockOptionsSql("2")) + " where vacopt1.vendor_article_id2 = vacopt2.vendor_article_id1 and vacopt1.vendor_article_id1 = vac.vendor_article_id2 and (vacopt1.option_id in (" + optionId1CSV + ") or vacopt2.option_id in (" + optionId1CSV + "))) ";
                  innerSql += " or exists (select 1 from vendor_article_clsfn vacopt1,vendor_article_clsfn vacopt2,vendor_article_clsfn vacopt3 " + (!showInStockOnly ? "" : getOnlyInStockOptionsSql("3")) + " where vacopt2.vendor_article_id2 = vacopt3.vendor_article_id1 and vacopt1.vendor_article_id2 = vacopt2.vendor_article_id1 and vacopt1.vendor_article_id1 = vac.vendor_article_id2 and (vacopt1.option_id in (" + optionId1CSV + ") or vacopt2.option_id in (" + optionId1CSV + ") or vacopt3.option_id in (" + optionId1CSV + "))) ";
                  innerSql += ")\n";
               }
               if (hasOptionId2)
               {
                  if (!innerSql.equals(""))
                     innerSql += " and ";
                  innerSql += "\n(";
                  innerSql += " exists (select 1 from vendor_article_clsfn vacopt1 " + (!showInStockOnly ? "" : getOnlyInStockOptionsSql("1")) + " where vacopt1.vendor_article_id1 = vac.vendor_article_id2 and vacopt1.option_id in (" + optionId2CSV + ")) ";
                  innerSql += " or exists (select 1 from vendor_article_clsfn vacopt1,vendor_article_clsfn vacopt2 " + (!showInStockOnly ? "" : getOnlyInStockOptionsSql("2")) + " where vacopt1.vendor_article_id2 = vacopt2.vendor_article_id1 and vacopt1.vendor_article_id1 = vac.vendor_article_id2 and (vacopt1.option_id in (" + optionId2CSV + ") or vacopt2.option_id in (" + optionId2CSV + "))) ";
                  innerSql += " or exists (select 1 from vendor_article_clsfn vacopt1,vendor_article_clsfn vacopt2,vendor_article_clsfn vacopt3 " + (!showInStockOnly ? "" : getOnlyInStockOptionsSql("3")) + " where vacopt2.vendor_article_id2 = vacopt3.vendor_article_id1 and vacopt1.vendor_article_id2 = vacopt2.vendor_article_id1 and vacopt1.vendor_article_id1 = vac.vendor_article_id2 and (vacopt1.option_id in (" + optionId2CSV + ") or vacopt2.option_id in (" + optionId2CSV + ") or vacopt3.option_id in (" + optionId2CSV + "))) ";
                  innerSql += ")\n";
               }
               if (hasOptionId3)
               {
                  if (!innerSql.equals(""))
                     innerSql += " and ";
                  innerSql += "\n(";
                  innerSql += " exists (select 1 from vendor_article_clsfn vacopt1 " + (!showInStockOnly ? "" : getOnlyInStockOptionsSql("1")) + " where vacopt1.vendor_article_id1 = vac.vendor_article_id2 and vacopt1.option_id in (" + optionId3CSV + ")) ";
                  innerSql += " or exists (select 1 from vendor_article_clsfn vacopt1,vendor_article_clsfn vacopt2 " + (!showInStockOnly ? "" : getOnlyInStockOptionsSql("2")) + " where vacopt1.vendor_article_id2 = vacopt2.vendor_article_id1 and vacopt1.vendor_article_id1 = vac.vendor_article_id2 and (vacopt1.option_id in (" + optionId3CSV + ") or vacopt2.option_id in (" + optionId3CSV + "))) ";
                  innerSql += " or exists (select 1 from vendor_article_clsfn vacopt1,vendor_article_clsfn vacopt2,vendor_article_clsfn vacopt3 " + (!showInStockOnly ? "" : getOnlyInStockOptionsSql("3")) + " where vacopt2.vendor_article_id2 = vacopt3.vendor_article_id1 and vacopt1.vendor_article_id2 = vacopt2.vendor_article_id1 and vacopt1.vendor_article_id1 = vac.vendor_article_id2 and (vacopt1.option_id in (" + optionId3CSV + ") or vacopt2.option_id in (" + optionId3CSV + ") or vacopt3.option_id in (" + optionId3CSV + "))) ";
                  innerSql += ")\n ";
               }

               sql += (" " + ("and (") + innerSql + ") ");
            }

            // The same visibility rule is used as a filter here and as selected column 21 above.
            sql += addIsProductCurrentlyVisibleRule(webSite, "mai.master_vendor_article_id", userSession, true);

            if (PersistenceManager.website3_01_03CompatibilityMode)
            {
               sql += " group by  va.vendor_article_id, va.vendor_article_code, va.short_description, va.price, va.rrp, vac.override_price, va.quantity, vac.override_quantity, a.picture_blob_storage_id, a.article_type_domain_id, vac.vendor_article_id1, vac.vendor_article_clsfn_id ";
            }
            else
            {
               sql += " group by  va.vendor_article_id, va.vendor_article_code, va.short_description, vac.override_short_description, va.price, va.rrp, vac.override_price, va.quantity, vac.override_quantity, a.picture_blob_storage_id, a.article_type_domain_id, vac.vendor_article_id1, vac.vendor_article_clsfn_id, mai.cache_ratings_count, mai.cache_ratings_average ";

            }

            // The preferred article's columns are selected for black-box sites, so they must also
            // be grouped.
            if (webSite.isBlackBox())
            {
               sql += ",pva.vendor_article_code,pva.barcode,pva.manufacturer_code,pva.group_code,pva.price,pva.min_qty_per_pack";
            }

            if (isTextSearch)
            {
               sql += " order by match(fti.body) against (? IN BOOLEAN MODE) desc ";
               searchParams.add(searchString);
            }
            else
            {

               // Types sort descending. By default, 1015 and 1016 sort as 1010, giving 1013 first.
               // With forceArticleSetsFirst, only 1016 is folded, giving 1015, then 1013, then
               // 1010 and 1016.
               if (forceArticleSetsFirst == false)
                  sql += " order by case when a.article_type_domain_id = 1015 or a.article_type_domain_id = 1016 then 1010 else a.article_type_domain_id end desc ";
               else
                  sql += " order by case when a.article_type_domain_id = 1016 then 1010 else a.article_type_domain_id end desc ";

               // Only type-1013 rows are sorted by description here. Other rows tie on '' and fall
               // through to the next keys.
               sql += ", case when a.article_type_domain_id = 1013 then (case when vac.override_short_description is not null and vac.override_short_description <> '' then vac.override_short_description else va.short_description end) else '' end asc";

               // direct children of this category first
               sql += ", case when vac.vendor_article_id1=" + parentVendorArticleId + " then 1 else 0 end desc ";

               // A price search always sorts by effective price ascending. Otherwise, sort order 2
               // is price ascending, 3 is price descending, 1 is by name, and 4 is sales over the
               // last 31 days with a positive transaction total.
               if (isPriceSearch || userSession.getCurrentSortOrder() == 2)
                  sql += ",(case when vac.override_price > 0 then vac.override_price else va.price end) asc";
               else if (userSession.getCurrentSortOrder() == 3)
                  sql += ",(case when vac.override_price > 0 then vac.override_price else va.price end) desc";
               else if (userSession.getCurrentSortOrder() == 1)
               {
                  if (webSite.isIgnoreOverrideDescriptionsInSortOrder())
                     sql += ", va.short_description asc";
                  else
                     sql += ",(case when vac.override_short_description is not null and vac.override_short_description <> '' then vac.override_short_description else va.short_description end) asc";
               }
               else if (userSession.getCurrentSortOrder() == 4)
               {
                  // sort by popularity
                  sql += ",(select count(*) from transaction_line tl, transaction_hdr th where th.transaction_id = tl.transaction_id and th.transaction_total > 0 and tl.vendor_article_id = va.vendor_article_id and th.transaction_date > (curdate() - INTERVAL 31 DAY)) desc ";
               }
            }

            if (getTimings)
            {
               String str = getMemoryString();
               str += "   " + new java.util.Date();
               webSite.writeToLog("populateArticleListVector beforsql: " + str);
            }

            if (tagsSetDebug)
               webSite.writeToLog("tagDebug: " + sql);

            if (debug)
               webSite.writeToLog("   ArticleDetail 119 sql: " + sql);
            if (debug)
               System.out.println("   ArticleDetail 119 sql: " + sql);

            if (debug)
               userSession.getWebSite().writeToLog("populateArticleListVector 10: " + new java.util.Date() + " " + sql);
            ResultSet rs;
            // A plain statement runs when nothing is bound. Otherwise the parameters are bound in
            // the order of the "?" marks.
            if (searchParams.isEmpty())
               rs = stmt.executeQuery(sql);
            else
            {
               searchStmt = conn.prepareStatement(sql);
               for (int p = 0; p < searchParams.size(); p++)
                  searchStmt.setString(p + 1, searchParams.get(p));
               rs = searchStmt.executeQuery();
            }

            if (debug)
               userSession.getWebSite().writeToLog("populateArticleListVector 20: " + new java.util.Date());
            if (getTimings)
            {
               String str = getMemoryString();
               str += "   " + new java.util.Date();
               webSite.writeToLog("populateArticleListVector aftersql: " + str);
               webSite.writeToLog("populateArticleListVector sql: " + sql);
            }

            boolean foundArticle = false;
            boolean foundGroup = false;
            String robotTestDesc = "Article ";
            int robotTestCount = 0;
            int countItems = 0;
            int countFeatured = 0;
            int countCategories = 0;

            int aPage = webSite.getNumStockItemsAcross() * webSite.getNumStockItemsDown();
            int pageTo = aPage * pageNo;
            // Worked numbers: 4 across and 3 down give aPage 12, so page 2 gives pageTo 24 and
            // pageFrom 13. With pageNo 0, pageFrom is -11, so the first 12 accepted rows are
            // taken.
            int pageFrom = (pageTo - aPage) + 1;
            // These fields are rebuilt on every call and read back by callers after it returns.
            acceptedRowCount = 0;
            acceptedVendorArticleIdList = new CopyOnWriteArrayList<>();

            ArrayList<Integer> thisPageList = new ArrayList<>();

            ArrayList<Integer> uniqueVAid = new ArrayList<>();

            // first pass: count accepted rows and pick the items for this page
            while (rs.next())
            {
               // column 1
               Integer vendorArticleId = new Integer(rs.getInt(1));
               // Column 17 is 1 only when the row sits directly under parentVendorArticleId and
               // that parent has a child of type 1013. Otherwise it is null, which getInt reads as
               // 0.
               Integer featuredArticle = new Integer(rs.getInt(17));
               Integer articleType = new Integer(rs.getInt(10) > 0 ? rs.getInt(10) : 0);

               // foundGroup only reflects rows already read. A featured row that comes before any
               // type-1013 row is zeroed here, so the order by clause affects which rows stay
               // featured.
               if (!isCatSearch && !userSession.isHomePage())
                  featuredArticle = 0;
               if (!foundGroup && !userSession.isHomePage())
                  featuredArticle = 0;

               int loopCount = 0;
               // Column 18 is vac.vendor_article_id1 for a category search and
               // vac.vendor_article_id2 otherwise, as chosen in the select list.
               Integer nextCategoryVaId = new Integer(rs.getInt(18));

               // walk up the menu until the child of the listed category is reached (bounded)
               do
               {
                  int parentId = webSite.getArticleMenu().getParentId(nextCategoryVaId);
                  if (parentId == parentVendorArticleId)
                  {
                     break;
                  }
                  nextCategoryVaId = parentId;
               }
               while (loopCount++ <= 10);

               String nextCategoryShortDescription = null;
               nextCategoryShortDescription = (String) getWebSite().getArticleMenu().getChildDescription().get(nextCategoryVaId);

               // For page counts and nav refinement, only count this for normal product listing, and not for any webservice call
               if (fromWebservice == false)
                  if (articleType == 1010 || articleType == 1016 || articleType == 1015)
                     storeNavigationRefinementInfo(getTimings, timings, navigationRefinementCats,
                           navigationRefinementBrands, navigationRefinementPrice, featuredArticle,
                           nextCategoryVaId, nextCategoryShortDescription,
                           0, null, -1.0);

               // The query returns one row per joined classification or option, so a vendor
               // article can repeat. Only its first row is judged and counted.
               if (uniqueVAid.contains(vendorArticleId) == false)
               {
                  uniqueVAid.add(vendorArticleId);

                  // column 12
                  Integer vendorArticleClsfnId = new Integer(rs.getInt(12));

                  // column 21
                  double quantityToUse = new BigDecimal(rs.getFloat(21)).setScale(2, BigDecimal.ROUND_HALF_EVEN).doubleValue();

                  if (articleType == 1013)
                  {
                     foundGroup = true;
                     countCategories++;
                  }
                  else
                  {
                     foundArticle = true;
                  }

                  boolean includeThisOne = true;
                  // subcategory (or sub category intro)
                  if (fromWebservice == false)
                  {
                     if (articleType == 1013 || articleType == 1014)
                     {
                        if (userSession.isHomePage() && webSite.isShowCategoriesOnHomepage() == false)
                           includeThisOne = false;
                        else if (webSite.isShowCategoriesInIndex() == false)
                           includeThisOne = false;
                        if (getWebSite().isIncludeOneLevelOfSubCategoryOnly())
                           includeThisOne = VendorArticleClsfn.isInCategory(conn, parentVendorArticleId, vendorArticleId);
                     }
                     else if (userSession.isHomePage() && featuredArticle == 0)
                     {
                        includeThisOne = false;
                     }
                  }

                  if (includeThisOne)
                  {
                     // A row is accepted when it is a type-1016 option and options were asked for,
                     // is of type 1013 or 1015, out-of-stock items are shown, its visibility
                     // quantity is above 0, or it is already in the session basket.
                     if ((articleType == 1016 && includeOptions)
                           || articleType == 1013
                           || articleType == 1015
                           || userSession.isShowOutOfStockItems()
                           || quantityToUse > 0
                           || userSession.getShoppingBasket().isInMyBasket(vendorArticleId, vendorArticleClsfnId))
                     {
                        acceptedRowCount++;
                        if (acceptedVendorArticleIdList.contains(vendorArticleId) == false)
                        {
                           acceptedVendorArticleIdList.add(vendorArticleId);
                        }

                        // Store vendor article id for this exact page. This may be a subset because a child can have many options, but you can only show X across and Y down. This is the current page.
                        if ((fromWebservice) || ((featuredArticle == 1) && (articleType != 1013)) || (acceptedRowCount >= pageFrom && thisPageList.size() < aPage))
                        {
                           thisPageList.add(vendorArticleId);
                           // This break leaves the whole first loop. acceptedRowCount,
                           // acceptedVendorArticleIdList and the brand and price refinement totals
                           // stop at the limit.
                           if (fromWebservice && limit > 0)
                              if (thisPageList.size() >= limit)
                                 break;
                        }

                        // column 19
                        Integer brandDomainId = new Integer(rs.getInt(19));
                        String brandDescription = null;
                        if (rs.getString(20) != null)
                           brandDescription = rs.getString(20);

                        // columns 4 and 5
                        BigDecimal price = new BigDecimal(rs.getFloat(4)).setScale(2, BigDecimal.ROUND_HALF_EVEN);
                        BigDecimal ovPrice = new BigDecimal(rs.getFloat(5)).setScale(2, BigDecimal.ROUND_HALF_EVEN);
                        double priceToUse = (ovPrice != null && ovPrice.doubleValue() != 0.00) ? ovPrice.doubleValue() : (price.doubleValue());

                        if (fromWebservice == false)
                        {
                           if (articleType == 1010 || articleType == 1016 || articleType == 1015)
                           {
                              // Brand and price refinement totals are gathered only for unique
                              // accepted rows. Category totals were already gathered above for
                              // every row.
                              storeNavigationRefinementInfo(getTimings, timings, navigationRefinementCats,
                                    navigationRefinementBrands, navigationRefinementPrice, featuredArticle,
                                    0, null, brandDomainId, brandDescription, priceToUse);
                           }
                        }
                     }
                  }
               }
            }// end of loop 1

            // Reset the flags and counters so the second pass counts only rows on this page.
            // acceptedRowCount is kept and still covers every page.
            foundArticle = false;
            foundGroup = false;
            countItems = 0;
            countFeatured = 0;
            countCategories = 0;
            uniqueVAid = new ArrayList<>();
            // Rewind the same result set so the second pass sees the rows in the same order as the
            // first. The ids picked into thisPageList depend on that order, so both passes must
            // walk one query result rather than run the query again.
            rs.beforeFirst();

            // second pass: build the rows of this page
            while (rs.next())
            {
               if (getTimings)
               {
                  String str = getMemoryString();
                  str += "   " + new java.util.Date();
                  webSite.writeToLog("start of loop: " + str);
               }

               // column 1
               Integer vendorArticleId = new Integer(rs.getInt(1));

               // Only ids chosen for this page are built, each once. They already passed the first
               // pass's stricter include rules, and this pass repeats only part of them.
               if (!uniqueVAid.contains(vendorArticleId) && thisPageList.contains(vendorArticleId))
               {
                  uniqueVAid.add(vendorArticleId);

                  // column 2
                  String vendorArticleCode = rs.getString(2);

                  // column 3
                  String vendorArticleShortDesc = rs.getString(3);
                  // Robot test mode replaces descriptions with a running "Article 0", "Article 1"
                  // and so on, counted across this page's rows.
                  if (userSession.isRobotTestMode())
                  {
                     vendorArticleShortDesc = robotTestDesc + robotTestCount++;
                  }

                  // The float is widened exactly, then rounded to 2 places half-even. For example,
                  // 19.99f is stored as 19.98999977..., which rounds back to 19.99.
                  BigDecimal price = new BigDecimal(rs.getFloat(4)).setScale(2, BigDecimal.ROUND_HALF_EVEN);
                  BigDecimal ovPrice = new BigDecimal(rs.getFloat(5)).setScale(2, BigDecimal.ROUND_HALF_EVEN);

                  // column 9
                  Integer pictureId = new Integer(rs.getInt(9) > 0 ? rs.getInt(9) : 0);

                  // column 10
                  Integer articleType = new Integer(rs.getInt(10) > 0 ? rs.getInt(10) : 0);

                  // column 11
                  Integer parVendorArticleId = new Integer(rs.getInt(11));

                  // column 12
                  Integer vendorArticleClsfnId = new Integer(rs.getInt(12));

                  // column 13
                  String vendorArticleFullDesc = rs.getString(13);

                  // column 14
                  Integer orderType = new Integer(rs.getInt(14));

                  // column 15
                  BigDecimal rrp = new BigDecimal(rs.getFloat(15)).setScale(2, BigDecimal.ROUND_HALF_EVEN);

                  // column 16
                  Long blobStorageCreatedOn = null;
                  Timestamp blobStorageCreatedOnTs = null;
                  // Column 16 may be unreadable. Any read error leaves the timestamp null, and it
                  // becomes 0 below.
                  try
                  {
                     blobStorageCreatedOnTs = rs.getTimestamp(16);
                  }
                  catch (Exception ee)
                  {
                     // do nothing, sometimes these are not initialised, so don't stress over getting it here if null
                  }
                  if (blobStorageCreatedOnTs != null)
                     blobStorageCreatedOn = new Long(blobStorageCreatedOnTs.getTime());

                  // column 17
                  Integer featuredArticle = new Integer(rs.getInt(17));
                  // In this pass a row stays featured only in a category search, after a type-1013
                  // row has been seen, and only when it is not itself of type 1013 or 1014. No
                  // home-page exception applies here.
                  if (!isCatSearch)
                     featuredArticle = 0;
                  if (!foundGroup)
                     featuredArticle = 0;
                  if (articleType == 1013 || articleType == 1014)
                     featuredArticle = 0;
                  if (featuredArticle == 1)
                  {
                     countFeatured++;
                  }

                  countItems++;

                  // column 18
                  Integer nextCategoryVaId = new Integer(rs.getInt(18));

                  startTime = System.currentTimeMillis();
                  int loopCount = 0;
                  do
                  {
                     int parentId = webSite.getArticleMenu().getParentId(nextCategoryVaId);
                     if (parentId == parentVendorArticleId)
                     {
                        break;
                     }
                     nextCategoryVaId = parentId;
                  }
                  while (loopCount++ <= 10);

                  if (getTimings)
                     timings.put("populate10", System.currentTimeMillis() - startTime);

                  if (getTimings)
                  {
                     String str = getMemoryString();
                     str += "   " + new java.util.Date();
                     webSite.writeToLog("about to get description: " + str);
                  }

                  String nextCategoryShortDescription = null;
                  nextCategoryShortDescription = (String) getWebSite().getArticleMenu().getChildDescription().get(nextCategoryVaId);

                  if (getTimings)
                  {
                     String str = getMemoryString();
                     str += "   " + new java.util.Date();
                     webSite.writeToLog("got description: " + str);
                  }

                  // column 19
                  Integer brandDomainId = new Integer(rs.getInt(19));
                  String brandDescription = null;
                  if (rs.getString(20) != null)
                     brandDescription = rs.getString(20);

                  // The override price wins when it is non-zero. getFloat reads SQL NULL as 0, so
                  // a null override falls back to the base price. For example, price 10.00 with
                  // override 8.50 gives 8.50, and override 0 gives 10.00.
                  double priceToUse = (ovPrice != null && ovPrice.doubleValue() != 0.00) ? ovPrice.doubleValue() : (price.doubleValue());

                  // column 21
                  double quantityForVisibilityOnWebsite = new BigDecimal(rs.getFloat(21)).setScale(2, BigDecimal.ROUND_HALF_EVEN).doubleValue();

                  // column 22
                  double quantityToUse = new BigDecimal(rs.getFloat(22)).setScale(2, BigDecimal.ROUND_HALF_EVEN).doubleValue();

                  // column 23
                  Integer cacheNumRatings = new Integer(rs.getInt(23));

                  // column 24
                  Integer cacheAverageRating = new Integer(rs.getInt(24));

                  // column 25
                  String barcode = rs.getString(25);

                  String pvaVendorArticleCode = null;
                  String pvaBarcode = null;
                  String pvaManufacturerCode = null;
                  String pvaGroupCode = null;
                  Float pvaPrice = null;
                  Integer pvaMinQtyPerPack = null;
                  if (webSite.isBlackBox())
                  {
                     pvaVendorArticleCode = rs.getString(26);
                     pvaBarcode = rs.getString(27);
                     pvaManufacturerCode = rs.getString(28);
                     pvaGroupCode = rs.getString(29);
                     pvaPrice = rs.getFloat(30);
                     pvaMinQtyPerPack = rs.getInt(31);
                  }

                  startTime = System.currentTimeMillis();
                  if (articleType == 1013)
                  {
                     foundGroup = true;
                     countCategories++;
                  }
                  else
                  {
                     foundArticle = true;
                  }
                  stampTimings("populate21", timings, startTime);

                  if (getTimings)
                  {
                     String str = getMemoryString();
                     str += "   " + new java.util.Date();
                     webSite.writeToLog("AFTER: nav section: " + str);
                  }

                  startTime = System.currentTimeMillis();

                  boolean includeThisOne = true;

                  // subcategory (or sub category intro)
                  if (fromWebservice == false)
                  {
                     if ((articleType == 1013 || articleType == 1014) && !webSite.isShowCategoriesInIndex())
                        if (articleType == 1013 || articleType == 1014)
                           includeThisOne = false;
                  }

                  if (includeThisOne)
                  {
                     if ((articleType == 1016 && includeOptions)
                           || articleType == 1013
                           || articleType == 1015
                           || userSession.isShowOutOfStockItems()
                           || quantityForVisibilityOnWebsite > 0
                           || userSession.getShoppingBasket().isInMyBasket(vendorArticleId, vendorArticleClsfnId))
                     {
                        // reload values, null may have been supplied
                        if (vendorArticleCode == null)
                           vendorArticleCode = "";
                        if (vendorArticleShortDesc == null)
                           vendorArticleShortDesc = "";
                        if (vendorArticleFullDesc == null)
                           vendorArticleFullDesc = "";

                        // populate return structure
                        if (vendorArticleId == null)
                           vendorArticleId = new Integer(0);
                        if (vendorArticleCode == null)
                           vendorArticleCode = "";
                        if (vendorArticleShortDesc == null)
                           vendorArticleShortDesc = "";
                        if (pictureId == null)
                           pictureId = new Integer(0);
                        if (blobStorageCreatedOn == null)
                           blobStorageCreatedOn = new Long(0);
                        if (articleType == null)
                           articleType = new Integer(0);
                        if (parVendorArticleId == null)
                           parVendorArticleId = new Integer(0);
                        if (vendorArticleClsfnId == null)
                           vendorArticleClsfnId = new Integer(0);
                        if (vendorArticleFullDesc == null)
                           vendorArticleFullDesc = "";
                        if (featuredArticle == null)
                           featuredArticle = new Integer(0);
                        if (nextCategoryVaId == null)
                           nextCategoryVaId = new Integer(0);
                        if (nextCategoryShortDescription == null)
                           nextCategoryShortDescription = "";
                        if (brandDomainId == null)
                           brandDomainId = new Integer(0);
                        if (brandDescription == null)
                           brandDescription = "";
                        if (cacheNumRatings == null)
                           cacheNumRatings = new Integer(0);
                        if (cacheAverageRating == null)
                           cacheAverageRating = new Integer(0);

                        if (pvaVendorArticleCode == null)
                           pvaVendorArticleCode = "";
                        if (pvaBarcode == null)
                           pvaBarcode = "";
                        if (pvaManufacturerCode == null)
                           pvaManufacturerCode = "";
                        if (pvaGroupCode == null)
                           pvaGroupCode = "";
                        if (pvaPrice == null)
                           pvaPrice = 0f;
                        if (pvaMinQtyPerPack == null)
                           pvaMinQtyPerPack = 0;

                        if (barcode == null)
                           barcode = "";

                        Hashtable<String, Object> row = createArticleListRecord(vendorArticleId, vendorArticleCode, vendorArticleShortDesc,
                              pictureId, blobStorageCreatedOn, articleType,
                              parVendorArticleId, vendorArticleClsfnId, vendorArticleFullDesc, orderType,
                              priceToUse, quantityToUse, rrp, featuredArticle.intValue(),
                              nextCategoryVaId, nextCategoryShortDescription,
                              brandDomainId, brandDescription,
                              cacheNumRatings.intValue(), cacheAverageRating.intValue(),
                              pvaVendorArticleCode, pvaBarcode, pvaManufacturerCode, pvaGroupCode, pvaPrice, pvaMinQtyPerPack, barcode);
                        articleList.add(row);
                        // Stop building rows once limit rows are in the list. A limit of 0 or less
                        // means no limit.
                        if (limit > 0 && articleList.size() >= limit)
                        {
                           break;
                        }
                     }
                  }
                  stampTimings("populate40", timings, startTime);
               }

               if (getTimings)
               {
                  String str = getMemoryString();
                  str += "   " + new java.util.Date();
                  webSite.writeToLog("End of loop: " + str);
               }
            }// end of loop 2

            startTime = System.currentTimeMillis();
            String uniqueVAidList = "";
            // Options are gathered for the accepted ids of every page, not only this page.
            if (getAcceptedVendorArticleIdList() != null)
            {
               uniqueVAidList = getAcceptedVendorArticleIdList().toString();
               uniqueVAidList = uniqueVAidList.substring(1, uniqueVAidList.length() - 1);
            }
            if (uniqueVAidList.equals("") == false)
            {
               // one sql statement returning all options at all levels
               sql = "select 1, mai.cache_option_id1, mai.cache_option_desc1, mai.vendor_article_id, mai.master_vendor_article_id "
                     + "from master_article_index mai "
                     + getOnlyInStockOptionsSql("", "mai.vendor_article_id")
                     + " where mai.cache_option_id1 is not null "
                     + "and mai.master_vendor_article_id in (" + uniqueVAidList + ") " + "union "
                     + "select 2, mai.cache_option_id2, mai.cache_option_desc2, mai.vendor_article_id, mai.master_vendor_article_id "
                     + "from master_article_index mai "
                     + getOnlyInStockOptionsSql("", "mai.vendor_article_id")
                     + " where mai.cache_option_id2 is not null "
                     + "and mai.master_vendor_article_id in (" + uniqueVAidList + ") " + "union "
                     + "select 3, mai.cache_option_id3, mai.cache_option_desc3, mai.vendor_article_id, mai.master_vendor_article_id "
                     + "from master_article_index mai "
                     + getOnlyInStockOptionsSql("", "mai.vendor_article_id")
                     + " where mai.cache_option_id3 is not null "
                     + "and mai.master_vendor_article_id in (" + uniqueVAidList + ") " + "union "
                     + "select 4, mai.cache_option_id4, mai.cache_option_desc4, mai.vendor_article_id, mai.master_vendor_article_id "
                     + "from master_article_index mai "
                     + getOnlyInStockOptionsSql("", "mai.vendor_article_id")
                     + " where mai.cache_option_id4 is not null "
                     + "and mai.master_vendor_article_id in (" + uniqueVAidList + ") " + "order by 3";

               // Returns: optionLevel, optionId, description, vendorArticleId, masterVendorArticleId
               ArrayList<String> uniqueList = new ArrayList<>();
               rs = stmt.executeQuery(sql);
               while (rs.next())
               {
                  int optionLevel = rs.getInt(1);
                  int optionId = rs.getInt(2);
                  String optionDesc = rs.getString(3);
                  int count = 1;
                  int masterVendorArticleId = rs.getInt(5);

                  // The UNION already drops identical rows. This key also counts each option id
                  // once per master product, even when several of its child articles carry it.
                  String uniqueKey = masterVendorArticleId + ":" + optionId;
                  if (!uniqueList.contains(uniqueKey))
                  {
                     uniqueList.add(uniqueKey);

                     // Totals are keyed by option description. Two option ids with the same
                     // description add into one entry, and the entry keeps the id and level of the
                     // last row read. Rows arrive ordered by description.
                     if (navigationRefinementOptions.containsKey(optionDesc))
                     {
                        Triplet triplet = (Triplet) navigationRefinementOptions.get(optionDesc);
                        // As this code builds it, the Triplet holds option id, count and level, so
                        // index 1 is the running count.
                        int qty = (Integer) triplet.get(1);
                        qty = qty + count;
                        navigationRefinementOptions.remove(optionDesc);
                        navigationRefinementOptions.put(optionDesc, new Triplet(optionId, qty, optionLevel));
                        if (tagsSetDebug)
                           userSession.getWebSite().writeToLog("navigationRefinementOptions: replaced: " + optionDesc + "   " + new Triplet(optionId, qty, optionLevel));
                     }
                     else
                     {
                        navigationRefinementOptions.put(optionDesc, new Triplet(optionId, count, optionLevel));
                        if (tagsSetDebug)
                           userSession.getWebSite().writeToLog("navigationRefinementOptions: added: " + optionDesc + "   " + new Triplet(optionId, count, optionLevel));
                     }
                  }
               }
               uniqueList = null;
            }
            stampTimings("populate45", timings, startTime);

            if (getTimings)
            {
               String str = getMemoryString();
               str += "   " + new java.util.Date();
               webSite.writeToLog("Out of loop: " + str);
            }

            // Session-wide state changes only for the main page listing.
            if (mainPageListing)
            {
               if (!isRefinementNav)
               {
                  // A mix of groups and articles is recorded only for normal listings, never for
                  // refinement navigation.
                  if (foundGroup && foundArticle)
                     lastPopulateHadGroupsAndArticlesMix = true;
               }
               if (foundArticle)
                  lastPopulateHadArticles = true;
               // The item count covers all accepted rows across every page. The featured and
               // category counts come from the second pass and cover only this page.
               lastPopulateItemsCount = acceptedRowCount;
               lastPopulateFeaturedCount = countFeatured;
               lastPopulateCategoryCount = countCategories;

               // Refinement totals reach the session only for the main page listing. Other calls
               // build them and drop them.
               userSession.getNavigationRefinementSettings().setRefinementCategoryInfo(navigationRefinementCats);
               userSession.getNavigationRefinementSettings().setRefinementOptionInfo(navigationRefinementOptions);
               userSession.getNavigationRefinementSettings().setRefinementBrandInfo(navigationRefinementBrands);
               userSession.getNavigationRefinementSettings().setRefinementPriceInfo(navigationRefinementPrice);
            }
            uniqueVAidList = null;

         }
         catch (Exception ee)
         {
            webSite.writeToLog(ee);
            // The error is logged and then rethrown, so callers still see it. The finally block
            // still releases the connection.
            throw ee;
         }
         finally
         {
            if (searchStmt != null)
            {
               try
               {
                  searchStmt.close();
               }
               catch (Exception ee)
               {
               }
            }
            if (stmt != null)
            {
               try
               {
                  stmt.close();
               }
               catch (Exception ee)
               {
               }
            }
            // The connection is always handed back, with the same flag it was taken with, after
            // both statements are closed.
            webSite.releaseConnection(conn, true);
         }

      } // end synchronized

      return articleList;
   } // end of method

}
