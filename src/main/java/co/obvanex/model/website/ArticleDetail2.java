/*
 * Builds the product and category listing for a website page by composing SQL over vendor_article,
 * the master index tables and classification links, then turning the result rows into Hashtable
 * records. populateArticleListVector takes one of two routes. Without fast populate it fills a
 * temporary inclusion table and runs one large filtered query. With fast populate it runs a count
 * query and a paged query assembled by the getPopulateArticleList* builders. It walks the rows
 * twice, first to count accepted rows, gather refinement data and pick the page's ids, then to
 * build records for those ids only. The accepted id list it leaves behind is what getTags later
 * counts tags against.
 */
package co.obvanex.model.website;

import co.obvanex.model.utils.TagCollection;
import co.obvanex.model.utils.Triplet;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.persistence.DiscountScheme;
import co.obvanex.persistence.VendorArticle;
import co.obvanex.persistence.VendorArticleClsfn;
import co.obvanex.persistence.Article;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Replaces the listing query of ArticleDetail and adds static helpers for tag counts, option
 * ordering and stock visibility SQL. It shares the accepted id list, the accepted row count and
 * the lastPopulate* values with the parent class, and the refinement data with the session.
 */
public class ArticleDetail2 extends ArticleDetail {

	public ArticleDetail2(UserSession userSession) {
		super(userSession);
	}
	
	// keeps only digits and commas so an id list can be placed inside an sql "in (...)" clause
	private static String keepIdListChars(String idCSV) {
		if (idCSV == null) {
			return null;
		}
		// Any other character is dropped, so "12, 7;x" becomes "12,7". A null list stays null so
		// the "no filter" tests in populateArticleListVector still see it as absent.
		return idCSV.replaceAll("[^0-9,]", "");
	}
	
	// article types: 1010 product, 1013 category, 1014 article set category, 1015 article set, 1016 option
	@Override
	public Vector populateArticleListVector(int parentVendorArticleId, String searchStr, ArrayList inclusionVendorArticleIds, boolean forceArticleSetsFirst, String priceFrom, String priceTo, boolean includeOptions, int limit, String brandIdCSV, String optionId1CSV, String optionId2CSV, String optionId3CSV, String priceBandIdCSV, boolean isRefinementNav, int pageNo, boolean fromWebservice, boolean mainPageListing, int discountSchemeId, boolean returnIndividualOptions, String indexKey) throws Exception, SQLException {
		// getTimings, tagsSetDebug and debug are local and set to false, so every logging, println
		// and timing-dump branch they guard does nothing at run time unless one of them is
		// switched on here.
		boolean getTimings = false;
		boolean tagsSetDebug = false;
		boolean debug = false;

		if (getTimings) {
			String memString = getMemoryString()+"   "+new Date();
			webSite.writeToLog("populateArticleListVector start: "+memString);
		}
		if(debug)	webSite.writeToLog("populateArticleListVector: 10: limit: "+limit);
		if(debug) System.out.println("ArticleDetail2.populateArticleListVector: 10: limit: "+limit);
		// The returned Vector holds one Hashtable per displayed row, built by
		// createArticleListRecord in the second pass over the result set. It is left empty when
		// the search text contains a url or when no row lands on the requested page.
		Vector articleList = new Vector();

		// search strings containing urls return an empty list
		if (searchStr != null && (searchStr.indexOf("http:") > -1 || searchStr.indexOf("www.") > -1)) {
			return articleList;
		}
		
		// Brand and option lists are pasted straight into "in (...)" clauses further down, so they
		// are cut to digits and commas first. priceBandIdCSV is only compared with band numbers
		// and never inserted into SQL.
		brandIdCSV = keepIdListChars(brandIdCSV);
		optionId1CSV = keepIdListChars(optionId1CSV);
		optionId2CSV = keepIdListChars(optionId2CSV);
		optionId3CSV = keepIdListChars(optionId3CSV);
		
		// stampTimings records the time for each step under keys such as "populate35" in this
		// table. The table is only written to the log at the end when getTimings is on.
		Hashtable timings = new Hashtable();
		long startTimeAll = System.currentTimeMillis();
		long startTime = System.currentTimeMillis();
		stampTimings("populate30", timings, startTime);
		// Only the main page listing resets these two flags, and only it sets them again at the
		// end. Secondary listings leave the values from the last main listing untouched.
		if (mainPageListing) {
			lastPopulateHadGroupsAndArticlesMix = false;
			lastPopulateHadArticles = false;
		}
		boolean isCatSearch = false;
		boolean isPriceSearch = false;
		boolean isPriceBandSearch = false;
		boolean isTextSearch = false;	
		boolean isBrandSearch = false;  
		boolean isDiscountSearch = false;
		// fastPopulate chooses between the temporary-table query and the prebuilt paged queries.
		// An explicit inclusion list always forces the temporary-table route, because the paged
		// queries can only select by category.
		boolean fastPopulate = webSite.isUseFastPopulate();
		// disable fast populate if page is used to list a selection of custom products instead
		// of being used to display a list of products for a normal category.
		if (inclusionVendorArticleIds != null && inclusionVendorArticleIds.size() > 0) {
			fastPopulate = false;
		}
		
		String searchString = "";
		// Refinement navigation needs a category to work in. It takes the controller's current id
		// first and falls back to the site root when that is also 0.
		if ((isRefinementNav) && (parentVendorArticleId == 0)) {
			parentVendorArticleId = userSession.getWebController().getId();
		}
		if ((isRefinementNav) && (parentVendorArticleId == 0)) {
			parentVendorArticleId = getWebSite().getRootId(); // fall back to the whole index
		}
		
		// A price search is requested either by the literal "#price$" search string or by
		// refinement navigation with both bounds given. It only becomes active when searchStr is
		// not null and at least one bound is above zero. The search text is then blanked so it is
		// not also treated as a text search.
		if ((searchStr != null && searchStr.equals("#price$")) || (isRefinementNav && priceFrom != null && priceTo != null)) {
			try {
				BigDecimal priceFromNum = new BigDecimal(priceFrom.trim());
				BigDecimal priceToNum = new BigDecimal(priceTo.trim());
				if ((searchStr != null) && (priceFromNum.signum() > 0 || priceToNum.signum() > 0)) {
					searchStr = "";
					isPriceSearch = true;
					// The bounds written into SQL are the parsed numbers' own string form, so " 05
					// " becomes "5" after trimming and parsing.
					priceFrom = priceFromNum.toString();
					priceTo = priceToNum.toString();
				}
			} 
			catch (NumberFormatException e) {}
			catch (NullPointerException e) { searchStr = ""; } // without bounds the marker carries no search text
		}
		
		// Null, blank, the literal "null" and the placeholder text all mean no text search. Any
		// other string turns the text filter on.
		if (searchStr == null || searchStr.trim().equals("") || searchStr.equals("null") || searchStr.equals("[no_search_text_specified]")) {
			// no search required
		}
		else {
			isTextSearch = true;
		}
		
		if (tagsSetDebug) userSession.getWebSite().writeToLog("populateArticleListVector.isTextSearch: "+isTextSearch+"   searchStr: "+searchStr);
		
		// Blank, "0" and "null" all mean no brand filter. The same three values are treated as
		// absent for price bands and for the option lists further down.
		if (brandIdCSV == null || brandIdCSV.trim().length() == 0 || brandIdCSV.equals("0") || brandIdCSV.equals("null")) {
			// no search required
		}
		else {
			isBrandSearch = true;
		}
		if (priceBandIdCSV == null || priceBandIdCSV.trim().length() == 0 || priceBandIdCSV.equals("0") || priceBandIdCSV.equals("null")) {
			// no search required
		}
		else {
			isPriceBandSearch = true;
		}
		if (tagsSetDebug) userSession.getWebSite().writeToLog("brandIdCSV: "+brandIdCSV+"    isBrandSearch: "+isBrandSearch);
		// A positive discount scheme id limits the rows to that scheme's products further down.
		// Zero or a negative id leaves the list unfiltered.
		if (discountSchemeId > 0) {
			isDiscountSearch = true;
		}
		// 1. grab count and refinement options
		// 2. grab item list for the current page to display

		Hashtable navigationRefinementCats = new Hashtable();
		// Refinement counters keyed for the navigation panel. Categories, brands and prices are
		// filled through storeNavigationRefinementInfo in the first pass, and options from the
		// option query near the end. They only reach the session when mainPageListing is set.
		Hashtable navigationRefinementOptions = new Hashtable();
		Hashtable navigationRefinementBrands = new Hashtable();
		Hashtable navigationRefinementPrice = new Hashtable();
		
		String inclusionList = "";
		if (inclusionVendorArticleIds != null) {
			// ArrayList.toString gives "[12, 34]", and stripping the first and last characters
			// leaves "12, 34", which fits an SQL "in" list. An empty list yields "".
			inclusionList = inclusionVendorArticleIds.toString();
			inclusionList = inclusionList.substring(1, inclusionList.length()-1);
		}
		
		// Every descendant category of the parent, flattened the same way. Refinement navigation
		// uses it so that products linked anywhere below the current category are included.
		ArrayList<Integer> childGroups = webSite.getArticleMenu().getAllChildren(parentVendorArticleId);
		String childGroupsInclusionList = "";
		if (childGroups != null) {
			childGroupsInclusionList = childGroups.toString();
			childGroupsInclusionList = childGroupsInclusionList.substring(1, childGroupsInclusionList.length()-1);
		}
		
		stampTimings("populate32", timings, startTime);
		startTime = System.currentTimeMillis();
		
		// The connection is obtained with the same flag that is passed back to releaseConnection
		// in the finally block, and both statements run on it. The temporary table therefore has
		// to be created and read on this one connection.
		Connection conn = webSite.getConnection(true);
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			stampTimings("populate33", timings, startTime);
			startTime = System.currentTimeMillis();
			String sql1 = "";
			// A temporary table only disappears when its database session ends, and this
			// connection can come from a pool. Any leftover copy is therefore dropped before it is
			// created again. The failure raised when no table exists is ignored.
			if (fastPopulate == false) {

				try {
					String sql2 = "DROP TABLE `temp_inclusion_list`";
					stmt.executeUpdate(sql2);
					conn.commit();
					if (debug) webSite.writeToLog("  populate sql: "+sql2);
				}
				catch (Exception e) {
					// do nothing
				}
				
				stampTimings("populate34a", timings, startTime);
				startTime = System.currentTimeMillis();
				// The table holds distinct vendor_article ids under a primary key. The join or
				// where clause built next is appended to this select, so its content decides which
				// ids the main query may return.
				sql1 = "CREATE TEMPORARY TABLE IF NOT EXISTS `temp_inclusion_list` ( ";
				sql1 += "`vendor_article_id` int(11) NOT NULL  default '0', ";
				sql1 += " PRIMARY KEY  (`vendor_article_id`) ";
				sql1 += ") ";
				sql1 += " as select distinct va.vendor_article_id from vendor_article va ";
			}
			
			String sqlSearchCriteria = "";

			// The inclusion criteria are only set when no price, text, brand or discount filter is
			// active, or in refinement navigation. In every other case the temporary table takes
			// all vendor_article ids and the main query's WHERE clause does the filtering.
			if ((!isPriceSearch && !isTextSearch && !isBrandSearch && !isDiscountSearch) || isRefinementNav) {
				if (inclusionList.trim().equals("") == false) {
					// With returnIndividualOptions the listed ids are treated as master ids, and
					// every indexed article under them within this site's root qualifies. Without
					// it only the listed ids themselves qualify.
					if (returnIndividualOptions) {
						sqlSearchCriteria += "inner join master_article_index mai on mai.vendor_article_id = va.vendor_article_id and mai.root_vendor_article_id = "+webSite.getRootId()+" and mai.master_vendor_article_id in ("+inclusionList+") ";
					}
					else {
						sqlSearchCriteria += " where va.vendor_article_id in ("+inclusionList+") ";
					}
				}
				else {
					if (isRefinementNav) {
						// Refinement navigation accepts children of the current category or of any
						// descendant. Example: parent 5 with descendants 8 and 9 becomes "in (5,8,
						// 9)".
						if (childGroupsInclusionList != null && childGroupsInclusionList.equals("") == false) { // we need to only include linked products for current and all child groups
							sqlSearchCriteria += " inner join vendor_article_clsfn vac on vac.vendor_article_id2 = va.vendor_article_id and vac.vendor_article_id1 in ("+parentVendorArticleId+","+childGroupsInclusionList+") ";
						}
						else {
							sqlSearchCriteria += " inner join vendor_article_clsfn vac on vac.vendor_article_id2 = va.vendor_article_id and vac.vendor_article_id1 = "+parentVendorArticleId+"";
						}
					}
					else if (userSession.getCurrentTagSettings() == null || userSession.getCurrentTagSettings().size() == 0) {
						// Outside refinement navigation only direct children of the parent are
						// taken. When tag settings exist no criteria are added here, so all ids
						// enter the table and the tag id list restricts them later.
						sqlSearchCriteria += " inner join vendor_article_clsfn vac on vac.vendor_article_id2 = va.vendor_article_id and vac.vendor_article_id1 = "+parentVendorArticleId+"";						
					}
					// Every route without an inclusion list counts as a category search. That
					// makes column 18 the linking category and keeps the featured flag meaningful
					// in both passes.
					isCatSearch = true;
				}
			}
			if (debug || getTimings) {
				webSite.writeToLog(sql1+" "+sqlSearchCriteria);
			}
			if (debug) System.out.println("sql1: "+sql1+" "+sqlSearchCriteria);
			// On the fast route sql1 is empty and no table is created. The main SQL built below is
			// replaced before it runs, so it never reads the missing table.
			if (fastPopulate == false) stmt.executeUpdate(sql1+" "+sqlSearchCriteria);
			stampTimings("populate35", timings, startTime);
			startTime = System.currentTimeMillis();
			ResultSet rs = null;
			
			if (debug) System.out.println("Tag Settings"+ userSession.getCurrentTagSettings());
			
			String includedTagsVendorArticleListString = null;
			// Tag selections become an id list only on the temporary-table route. On the fast
			// route they are applied as joins in getPopulateArticleListSQLFrom.
			if ((userSession.getCurrentTagSettings() != null && userSession.getCurrentTagSettings().size() > 0) && (fastPopulate == false)) {
				includedTagsVendorArticleListString = TagCollection.getVendorArticleIncludeListString(conn, userSession.getCurrentTagSettings(), true);
				if (includedTagsVendorArticleListString != null && includedTagsVendorArticleListString.equals("-9810000")) {
					// "-9810000" marks products not affected by any hdr, which is not used for populating
					includedTagsVendorArticleListString = null;
				}
			}

			boolean showCategoriesInIndex = webSite.isShowCategoriesInIndex();
			// When exactly one listed id is not a category, categories are hidden for this run. A
			// single category id, or a list of several ids, keeps the site setting.
			if (showCategoriesInIndex && inclusionVendorArticleIds != null) {
				// we are listing specific items so category visibility setting must be ignored
				if (inclusionVendorArticleIds.size() == 1 && !VendorArticle.isCategory(conn, (Integer)inclusionVendorArticleIds.get(0))) {
					showCategoriesInIndex = false;
				}
			}
		
			// From here the same variable collects extra AND conditions for the main query's WHERE
			// clause, not the temporary-table clause built above.
			sqlSearchCriteria = "";
			searchStr = co.obvanex.model.utils.helpers.StringHelper.removeNonSQLFriendlyChars(searchStr);	

			// price
			if (isPriceSearch && (isTextSearch == false && isBrandSearch == false || isRefinementNav)) {
				// The effective price is the classification's override price when it is above
				// zero, otherwise the article's base price. The same rule is used for the sort
				// order and for the refinement price further down.
				sqlSearchCriteria += " and (case when vac.override_price > 0 then vac.override_price else va.price end between "+priceFrom+" and "+priceTo +") ";
			}
				
			// price band
			if (isPriceBandSearch && isRefinementNav) {
				// Selected band numbers are 1-based positions in the site's band table, where
				// column 1 holds the lower and column 2 the upper limit. The chosen bands are
				// merged into one range from the lowest lower limit to the highest upper limit.
				// Example: bands "1,3" with 0–10 and 50–100 give "between 0.0 and 100.0". If no
				// number matches, the range stays 9999999.0 to 0.0 and BETWEEN matches nothing.
				double lowestPriceFrom = 9999999;
				double highestPriceTo = 0;
				String priceBands [] = priceBandIdCSV.split(",");
				for(String priceBandId: priceBands) {
					String websitePriceBands[][] = userSession.getWebSite().getNavigationRefinementPriceBands();
					for (int bandIndex = 0; bandIndex < websitePriceBands.length; bandIndex++) {
						String websitePriceBandId = (bandIndex+1)+"";
						if (websitePriceBandId.equals(priceBandId)) {
							try {
								// Appending to a StringBuilder turns the table cell into text
								// before parsing. A cell that does not parse is logged and that
								// band is left out of the range.
								double bandPriceFrom = Double.parseDouble(new StringBuilder().append(websitePriceBands[bandIndex][1]).toString());
								double bandPriceTo = Double.parseDouble(new StringBuilder().append(websitePriceBands[bandIndex][2]).toString());
								if (bandPriceFrom < lowestPriceFrom) {
									lowestPriceFrom = bandPriceFrom;
								}
								if (bandPriceTo > highestPriceTo) {
									highestPriceTo = bandPriceTo;
								}
								if (tagsSetDebug) userSession.getWebSite().writeToLog("populateArticleListVector.bandPriceFrom: "+bandPriceFrom+"   bandPriceTo: "+bandPriceTo+"   lowestPriceFrom: "+lowestPriceFrom+"   highestPriceTo: "+highestPriceTo);
							}
							catch (Exception ee) {
								userSession.getWebSite().writeToLog(ee);
							}
							
						}
					}
				}
				
				sqlSearchCriteria += " and (case when vac.override_price > 0 then vac.override_price else va.price end between "+lowestPriceFrom+" and "+highestPriceTo +") ";
			}
			
			if (tagsSetDebug) userSession.getWebSite().writeToLog("populateArticleListVector.isBrandSearch: "+isBrandSearch+"    isPriceSearch: "+isPriceSearch+"    isTextSearch: "+isTextSearch+"    isRefinementNav: "+isRefinementNav+"      if: "+(isBrandSearch && (isPriceSearch == false && isTextSearch == false || isRefinementNav)));
			
			// Brand search
			if (isBrandSearch && (isPriceSearch == false && isTextSearch == false || isRefinementNav)) {
				// brandIdCSV has already been reduced to digits and commas, so the list goes into
				// the clause as it is.
				sqlSearchCriteria += " and (va.brand_domain_id in ("+brandIdCSV+")) ";
				if (tagsSetDebug) userSession.getWebSite().writeToLog("   sql added:  and (va.brand_domain_id in ("+brandIdCSV+")) ");
			}
			
			if (tagsSetDebug) {
				try {
					// The exception is thrown and caught straight away only so that the log shows
					// a stack trace of how this point was reached.
					throw new Exception("debug");
				}
				catch (Exception ee) {
					userSession.getWebSite().writeToLog(ee);			
				}
			}
			
			if (isDiscountSearch ) {
				ArrayList<Integer> discountItems = DiscountScheme.getAllDiscountSchemeProductsForWeb(conn, discountSchemeId);
				if (discountItems.size() > 0 ) {
					// The id list is turned into SQL by swapping the brackets, so [5, 9] becomes
					// "(5, 9)". A scheme with no products adds no condition at all.
					sqlSearchCriteria += " and (va.vendor_article_id in "+discountItems.toString().replace('[', '(').replace(']',')')+") ";
				}
			}
		
			// text search
			boolean blackboxBarcodeLookup = false;
			if (isTextSearch && (isPriceSearch == false && isBrandSearch == false || isRefinementNav)) {
				String[] words = StringHelper.split(searchStr, " ");
				// blackbox has special barcode search
				if (webSite.isBlackBox() && words.length == 1 && words[0] != null && words[0].length() >= 5 && StringHelper.isPureNumber(words[0])) {
					sqlSearchCriteria += " and (va.barcode = '" + words[0] + "' || pva.barcode = '"+ words[0]+"') ";
					isTextSearch = false;
					blackboxBarcodeLookup = true;
				}
				else {
					// Each plain word gets a trailing "*" for prefix matching in boolean mode. A
					// word starting with "!" is used without the "!", and "~" inside it stands for
					// a space. Example: "red !big~box" becomes "red* big box".
					for (int word = 0; word < words.length; word++) {
						if (searchString.equals("") == false) {
							searchString +=  (" ");
						}
						String thisWord = words[word];
						if (thisWord != null && thisWord.startsWith("!") == false) {
							searchString += (thisWord +"*");
						}
						else {
							// escape it
							searchString += StringHelper.replace(thisWord.substring(1),"~"," ");
						}
					}
					
					// Text search only returns products and options, types 1010 and 1016, so
					// categories and sets never match a text query.
					sqlSearchCriteria += " and match(fti.body) against ('"+searchString+"' IN BOOLEAN MODE) and a.article_type_domain_id in (1010,1016) ";
				}
			}

			// Rows are read by column position, so the order of this select must not change. 1 id,
			// 2 code, 3 description, 4 price, 5 override price, 9 picture, 10 type, 11 parent, 12
			// classification id, 14 order type, 15 rrp, 16 picture date, 17 featured marker, 18
			// category link, 19 and 20 brand, 21 visibility quantity, 22 quantity, 23 and 24
			// ratings, 25 barcode, and 28 to 33 for BlackBox. Adding a column shifts every later
			// index.
			String sql = "SELECT distinct va.vendor_article_id, va.vendor_article_code, /*va.short_description*/ (case when vac.override_short_description is not null and vac.override_short_description <> '' then vac.override_short_description else va.short_description end) , va.price, vac.override_price, va.quantity, vac.override_quantity,  mai.cache_reserved_quantity, a.picture_blob_storage_id, a.article_type_domain_id, ";
			// For option rows, type 1016, the parent and classification columns come from the
			// option's master product rather than from the classification link.
			sql += " case when a.article_type_domain_id = 1016 then mai.master_vendor_article_id else vac.vendor_article_id1 end, ";
			sql += " case when a.article_type_domain_id = 1016 then (select vacii.vendor_article_clsfn_id from vendor_article_clsfn vacii where vacii.vendor_article_id2 = mai.vendor_article_id ) else vac.vendor_article_clsfn_id end, ";
			sql += " '' /*va.description*/, va.order_type_domain_id, va.rrp, bs.created_on, ";
			// Column 17 is 1 only when the row is linked directly to the current parent and that
			// parent has at least one child of type 1013. Otherwise it is null, which getInt reads
			// as 0.
			sql += " (case when vac.vendor_article_id1 <> "+parentVendorArticleId+" then null else (select 1 from vendor_article_clsfn vac7 inner join vendor_article va7 on va7.vendor_article_id = vac7.vendor_article_id2 inner join article a7 on a7.article_id = va7.article_id and a7.article_type_domain_id = 1013 where vac7.vendor_article_id1 = "+parentVendorArticleId+" limit 1) end), "; 
			// Column 18 is the linking category on a category search and the linked child
			// otherwise. Both passes walk it up the menu tree to find the child category of the
			// parent.
			sql += (isCatSearch ? "vac.vendor_article_id1," : "vac.vendor_article_id2,");
			sql += " dd_brand.domain_id, dd_brand.domain_description, ";
			// When the site shows out-of-stock items, column 21 is the constant 999, so the
			// quantity test in the loops always passes.
			sql += (webSite.isShowOutOfStockItems() ? "999," : "mai.cache_visible_quantity,");
			sql += " mai.cache_quantity, ";
			sql += " mai.cache_ratings_count, mai.cache_ratings_average ";
			sql += " ,va.barcode ";
			// Columns 26 and 27 are placeholders that keep positions in line with the fast-route
			// select. Column 27 is 0 here, so the media service flag read later is always false on
			// this route.
			sql += (" ,'',0 ");
			sql += (webSite.isBlackBox() ? ",pva.vendor_article_code,pva.barcode,pva.manufacturer_code,pva.group_code,pva.price,pva.min_qty_per_pack" : "");
			sql += "\n\n FROM vendor_article_clsfn vac ";
			// Both joins keep only links whose parent is indexed under this site's root. An
			// explicit inclusion list uses the index that also covers options.
			sql +=      (inclusionVendorArticleIds != null ?
						" inner join master_clsfn_and_options_index mcaoi on mcaoi.vendor_article_id = vac.vendor_article_id1 and mcaoi.root_vendor_article_id = "+webSite.getRootId()+" " :
						" inner join master_clsfn_index mci0 on mci0.vendor_article_id = vac.vendor_article_id1 and mci0.root_vendor_article_id = "+webSite.getRootId()+" ");
			// Only ids collected in the temporary table can pass this join.
			sql += "\n inner join temp_inclusion_list mil on mil.vendor_article_id = vac.vendor_article_id2  "; 
			// When categories are listed, the left joins let a child resolve to its indexed
			// articles, to a category index entry, or to the inclusion id itself, in that order. A
			// child that is a category then still yields a row.
			if (showCategoriesInIndex && inclusionVendorArticleIds == null) {
				// we need the extra join to cater for articles whos parent is a category
				sql += "        left outer join master_article_index mai on mai.master_vendor_article_id = vac.vendor_article_id2 and mai.root_vendor_article_id = "+webSite.getRootId();
				sql += "        left outer join master_clsfn_index mci on mci.vendor_article_id = vac.vendor_article_id2 and mci.root_vendor_article_id = "+webSite.getRootId();
				sql += "        inner join vendor_article va on va.vendor_article_id = (case when mai.vendor_article_id is not null then mai.vendor_article_id else case when  mci.vendor_article_id is not null then mci.vendor_article_id else mil.vendor_article_id end end) and va.vendor_article_id > 100 and (va.order_type_domain_id is null or va.order_type_domain_id <> 5054) and (va.price > 0 or va.price is null) ";
			}
			else {
				// With an inclusion list the listed ids match the index entry's own id, so options
				// can be listed directly. Otherwise they match the master id, so a product expands
				// to its indexed articles.
				sql += "        inner join master_article_index mai on "+ (inclusionVendorArticleIds != null ? "mai.vendor_article_id" : "mai.master_vendor_article_id") +" = vac.vendor_article_id2 and mai.root_vendor_article_id = "+webSite.getRootId();
				// Rows with ids of 100 or below, order type 5054, or a price of zero or less are
				// always excluded. A null price is allowed.
				sql += "        inner join vendor_article va on va.vendor_article_id = mai.vendor_article_id and va.vendor_article_id > 100 and (va.order_type_domain_id is null or va.order_type_domain_id <> 5054) and (va.price > 0 or va.price is null) ";
			}
			sql += (webSite.isBlackBox() ? "        left outer join vendor_article pva on pva.vendor_article_id = va.preferred_vendor_article_id " : "");
			sql += (isTextSearch ? "         left outer join full_text_index fti on fti.vendor_article_id = va.vendor_article_id ": "" );
			sql += "         inner join article a on a.article_id = va.article_id";
			sql += "         left outer join blob_storage bs on bs.blob_storage_id = a.picture_blob_storage_id";
			sql += "         left outer join domain_data dd_brand on dd_brand.domain_id = va.brand_domain_id ";
			sql += "\n\n WHERE ";
			// includeOptions allows products, categories, sets and options. Otherwise either the
			// category-aware type rule or the index's listing visibility flag decides, depending
			// on showCategoriesInIndex.
			if (includeOptions) {
				sql += " a.article_type_domain_id in (1010,1013,1015,1016) ";
			}
			else {
				if (showCategoriesInIndex) {
					sql += " (a.article_type_domain_id in (1010,1013,1015) or (a.article_type_domain_id = 1016 and mai.cache_website_display_mode_domain_id = 7601)) ";
				}
				else {
					sql += " (mai.cache_is_visible_as_listing = 1 or a.article_type_domain_id = 1015 ) ";
				}
			}
			boolean includeMasterProductsWithImagesOnly = webSite.isIncludeMasterProductsWithImagesOnly();
			if (includeMasterProductsWithImagesOnly) {
				// Only products, type 1010, need a picture. Categories, sets and options pass this
				// test regardless.
				sql += " and (a.article_type_domain_id <> 1010 or a.picture_blob_storage_id > 0) ";
			}
			sql += sqlSearchCriteria;
			if (includedTagsVendorArticleListString != null) {
				sql += " and va.vendor_article_id in ("+includedTagsVendorArticleListString+")";
			}
			// An option list counts only when it is not blank, "0" or "null". Lists of this kind
			// have already been reduced to digits and commas.
			boolean hasOptionId1 = (optionId1CSV == null || optionId1CSV.trim().length() == 0 || optionId1CSV.equals("0") || optionId1CSV.equals("null") ? false : true);
			boolean hasOptionId2 = (optionId2CSV == null || optionId2CSV.trim().length() == 0 || optionId2CSV.equals("0") || optionId2CSV.equals("null") ? false : true);
			boolean hasOptionId3 = (optionId3CSV == null || optionId3CSV.trim().length() == 0 || optionId3CSV.equals("0") || optionId3CSV.equals("null") ? false : true);
			if (hasOptionId1 || hasOptionId2 || hasOptionId3) {
				String innerSql = "";
				
				// Each option group is three OR-ed EXISTS checks that look for a matching option
				// id one, two or three classification levels below the listed child. The groups
				// are joined with AND. Example: option1 "4" and option2 "9" require a descendant
				// carrying 4 and a descendant carrying 9, which need not be the same descendant.
				boolean showInStockOnly = true; 

				if (hasOptionId1) {
					innerSql += " \n(";
					// The number passed to getOnlyInStockOptionsSql matches the number of vacopt
					// aliases in that subquery.
					innerSql +=      " exists (select 1 from vendor_article_clsfn vacopt1 "+ (showInStockOnly == false ? "" : getOnlyInStockOptionsSql("1")) +" where vacopt1.vendor_article_id1 = vac.vendor_article_id2 and vacopt1.option_id in ("+optionId1CSV+")) ";
					innerSql +=      " or exists (select 1 from vendor_article_clsfn vacopt1,vendor_article_clsfn vacopt2 "+ (showInStockOnly == false ? "" : getOnlyInStockOptionsSql("2"))+" where vacopt1.vendor_article_id2 = vacopt2.vendor_article_id1 and vacopt1.vendor_article_id1 = vac.vendor_article_id2 and (vacopt1.option_id in ("+optionId1CSV+") or vacopt2.option_id in ("+optionId1CSV+"))) ";
					innerSql +=      " or exists (select 1 from vendor_article_clsfn vacopt1,vendor_article_clsfn vacopt2,vendor_article_clsfn vacopt3 "+ (showInStockOnly == false ? "" : getOnlyInStockOptionsSql("3")) +" where vacopt2.vendor_article_id2 = vacopt3.vendor_article_id1 and vacopt1.vendor_article_id2 = vacopt2.vendor_article_id1 and vacopt1.vendor_article_id1 = vac.vendor_article_id2 and (vacopt1.option_id in ("+optionId1CSV+") or vacopt2.option_id in ("+optionId1CSV+") or vacopt3.option_id in ("+optionId1CSV+"))) ";
					innerSql += ")\n";
				}
									
				if (hasOptionId2) {
					// " and " is only placed between groups, so any combination of the three lists
					// gives valid SQL.
					if(innerSql.equals("") == false) innerSql += " and ";
					innerSql += "\n(";
					innerSql +=      " exists (select 1 from vendor_article_clsfn vacopt1 "+ (showInStockOnly == false ? "" : getOnlyInStockOptionsSql("1")) +" where vacopt1.vendor_article_id1 = vac.vendor_article_id2 and vacopt1.option_id in ("+optionId2CSV+")) ";
					innerSql +=      " or exists (select 1 from vendor_article_clsfn vacopt1,vendor_article_clsfn vacopt2 "+ (showInStockOnly == false ? "" : getOnlyInStockOptionsSql("2")) + " where vacopt1.vendor_article_id2 = vacopt2.vendor_article_id1 and vacopt1.vendor_article_id1 = vac.vendor_article_id2 and (vacopt1.option_id in ("+optionId2CSV+") or vacopt2.option_id in ("+optionId2CSV+"))) ";
					innerSql +=      " or exists (select 1 from vendor_article_clsfn vacopt1,vendor_article_clsfn vacopt2,vendor_article_clsfn vacopt3 "+ (showInStockOnly == false ? "" : getOnlyInStockOptionsSql("3")) +" where vacopt2.vendor_article_id2 = vacopt3.vendor_article_id1 and vacopt1.vendor_article_id2 = vacopt2.vendor_article_id1 and vacopt1.vendor_article_id1 = vac.vendor_article_id2 and (vacopt1.option_id in ("+optionId2CSV+") or vacopt2.option_id in ("+optionId2CSV+") or vacopt3.option_id in ("+optionId2CSV+"))) ";
					innerSql += ")\n";
				}
				
				if (hasOptionId3) {
					if(innerSql.equals("") == false) innerSql += " and ";
					innerSql += "\n(";
					innerSql +=      " exists (select 1 from vendor_article_clsfn vacopt1 "+ (showInStockOnly == false ? "" : getOnlyInStockOptionsSql("1")) +" where vacopt1.vendor_article_id1 = vac.vendor_article_id2 and vacopt1.option_id in ("+optionId3CSV+")) ";
					innerSql +=      " or exists (select 1 from vendor_article_clsfn vacopt1,vendor_article_clsfn vacopt2 "+ (showInStockOnly == false ? "" : getOnlyInStockOptionsSql("2")) + " where vacopt1.vendor_article_id2 = vacopt2.vendor_article_id1 and vacopt1.vendor_article_id1 = vac.vendor_article_id2 and (vacopt1.option_id in ("+optionId3CSV+") or vacopt2.option_id in ("+optionId3CSV+"))) ";
					innerSql +=      " or exists (select 1 from vendor_article_clsfn vacopt1,vendor_article_clsfn vacopt2,vendor_article_clsfn vacopt3 "+ (showInStockOnly == false ? "" : getOnlyInStockOptionsSql("3")) +" where vacopt2.vendor_article_id2 = vacopt3.vendor_article_id1 and vacopt1.vendor_article_id2 = vacopt2.vendor_article_id1 and vacopt1.vendor_article_id1 = vac.vendor_article_id2 and (vacopt1.option_id in ("+optionId3CSV+") or vacopt2.option_id in ("+optionId3CSV+") or vacopt3.option_id in ("+optionId3CSV+"))) ";
					innerSql += ")\n ";
				}
				
				sql += " and ("+innerSql+") ";
			}

			// The null check keeps the Boolean from unboxing a null. When this session switch is
			// on, non-category rows need a positive cached quantity. Otherwise, unless the site or
			// session allows out-of-stock items, they need a positive visible quantity. Categories
			// and sets, types 1013 and 1015, pass either way.
			if (userSession != null && userSession.isShowOutOfStockItems(true) != null && userSession.isShowOutOfStockItems(true)) {
				sql += " and (a.article_type_domain_id in (1013,1015) or mai.cache_quantity > 0) "; // allow all categories
			}
			else {
				if (webSite.isShowOutOfStockItems() || webSite.isAllwaysAllowSalesOfOutOfStockItems() || (userSession != null && userSession.isShowOutOfStockItems())) {
					// do nothing
				}
				else {
					sql += " and (a.article_type_domain_id in (1013,1015) or mai.cache_visible_quantity > 0) "; // allow all categories
				}
			}
			// Text results are ordered by full-text relevance, using the same boolean-mode string
			// as the filter.
			if (isTextSearch) {
				sql += " order by match(fti.body) against ('"+searchString+"' IN BOOLEAN MODE) desc ";				
			}
			else {
				// The primary key sorts by type, highest first. By default sets and options are
				// mapped to 1010, so categories (1013) come before everything else. With
				// forceArticleSetsFirst sets keep 1015 and come first, then categories, then
				// products and options.
				if (forceArticleSetsFirst == false) {
					sql += " order by case when a.article_type_domain_id = 1015 or a.article_type_domain_id = 1016 then 1010 else a.article_type_domain_id end desc "; // primary sort
				}
				else {
					// article sets sort ahead of products
					sql += " order by case when a.article_type_domain_id = 1016 then 1010 else a.article_type_domain_id end desc "; // primary sort
				}
				sql += ", case when a.article_type_domain_id = 1013 then (case when vac.override_short_description is not null and vac.override_short_description <> '' then vac.override_short_description else va.short_description end) else '' end asc"; // groups are always sorted by group name only
				sql += ", case when vac.vendor_article_id1="+parentVendorArticleId+" then 1 else 0 end desc "; // rows linked to the category currently being displayed take precedence

				// sort orders: 1 description, 2 price ascending, 3 price descending, 4 sales in the last 31 days
				if (!isPriceSearch && userSession.getCurrentSortOrder() != 2) {				
					if (userSession.getCurrentSortOrder() == 3) {
						sql += ",(case when vac.override_price > 0 then vac.override_price else va.price end) desc";				
					}
					else if (userSession.getCurrentSortOrder() == 1) {
						// The site setting decides whether override descriptions take part in the
						// description sort or only the article's own description is used.
						if (webSite.isIgnoreOverrideDescriptionsInSortOrder()) {
							sql += ", va.short_description asc";
						}
						else {
							sql += ",(case when vac.override_short_description is not null and vac.override_short_description <> '' then vac.override_short_description else va.short_description end) asc";				
						}
					}
					else if (userSession.getCurrentSortOrder() == 4) {
						sql += ",(select count(*) from transaction_line tl, transaction_hdr th where th.transaction_id = tl.transaction_id and th.transaction_total > 0 and tl.vendor_article_id = va.vendor_article_id and th.transaction_date > (curdate() - INTERVAL 31 DAY)) desc ";				
					}
				}
				else {
					sql += ",(case when vac.override_price > 0 then vac.override_price else va.price end) asc";				
				}
			}

			if (getTimings) {
				String memString = getMemoryString()+"   "+new Date();
				webSite.writeToLog("populateArticleListVector beforsql: "+memString);
			}
			if (tagsSetDebug) webSite.writeToLog("tagDebug: "+sql); 
			
			if (tagsSetDebug) {
				try {
					throw new Exception("debug");
				}
				catch (Exception ee22) {
					webSite.writeToLog(ee22);
					webSite.writeToLog("   ArticleDetail 119 sql: "+sql); 
				}
			}			
			if (debug) {
				System.out.println("ArticleDetail 119 sql: "+sql);
			}
			if (getTimings) {
				webSite.writeToLog("   ArticleDetail 119 sql: "+sql); 
			}
			if (debug) {
				userSession.getWebSite().writeToLog("populateArticleListVector 10: "+new Date()+" "+sql);
			}
			stampTimings("populate36", timings, startTime);
			startTime = System.currentTimeMillis();
			
			// On the fast route the filter settings are stored on the session, the count query
			// sets acceptedRowCount, and the big query built above is replaced by a query that
			// already fetches only the requested page.
			if (fastPopulate) {
				userSession.getNavigationRefinementSettings().setLastPopulateSettings(parentVendorArticleId, isCatSearch, isPriceSearch, isBrandSearch, brandIdCSV, priceFrom, priceTo, isTextSearch, searchStr);
				sql = getPopulateArticleListCountSQL(parentVendorArticleId, isCatSearch, isPriceSearch, isBrandSearch, brandIdCSV, priceFrom, priceTo, isTextSearch, searchStr);
				ResultSet rs1 = stmt.executeQuery(sql);
		
				if (rs1.next()) {
					acceptedRowCount = rs1.getInt(1);
				}
				
				sql = getPopulateArticleListSQL( parentVendorArticleId, limit, pageNo,  isCatSearch, isPriceSearch, isBrandSearch, brandIdCSV, priceFrom, priceTo, isTextSearch, searchStr);
			}
			
			// The loops below make two passes over this result set and rewind it with beforeFirst,
			// so it must support scrolling. Changing how stmt is created can break the second
			// pass.
			rs = stmt.executeQuery(sql);

			stampTimings("populate37", timings, startTime);
			startTime = System.currentTimeMillis();
			if (debug) userSession.getWebSite().writeToLog("populateArticleListVector 20: "+new Date());
			
			if (getTimings) {
				String memString = getMemoryString()+"   "+new Date();
				webSite.writeToLog("populateArticleListVector aftersql: "+memString);
			}

			boolean foundArticle = false;
			boolean foundGroup = false;
			Integer vendorArticleId = null;
			String vendorArticleCode = null;
			String vendorArticleShortDesc = null;
			BigDecimal price = null;
			BigDecimal ovPrice = null;
			Integer pictureId = null;
			Integer articleType = null;
			Integer parVendorArticleId = null;
			Integer vendorArticleClsfnId = null;
			String vendorArticleFullDesc = null;
			Integer orderType = null;
			BigDecimal rrp = null;
			Long blobStorageCreatedOn = null;
			Timestamp blobStorageCreatedOnTs = null;
			Integer featuredArticle = null;
			String robotTestDesc = "Article ";
			int robotTestCount = 0;
			int countItems = 0;
			int countFeatured = 0;
			int countCategories = 0;
			// Page size is items across times items down. Example: 4 across, 3 down, page 2 gives
			// aPage 12, pageTo 24 and pageFrom 13, so accepted rows 13 to 24 make up the page.
			int aPage = (webSite.getNumStockItemsAcross() * webSite.getNumStockItemsDown());
			int pageTo =  (aPage * pageNo);  // e.g. 1 * 12 = 12
			int pageFrom = pageTo - aPage + 1;
			
			stampTimings("populate38", timings, startTime);
			startTime = System.currentTimeMillis();
			
			// On the temporary-table route the count is rebuilt row by row in the first pass. On
			// the fast route the value from the count query is kept.
			if (fastPopulate == false) acceptedRowCount = 0;
			// clear accepted vendor article list. making it copyonwrite in case it is read while
			// its being modified.
			acceptedVendorArticleIdList = new CopyOnWriteArrayList(); 
			
			// thisPageList holds the ids chosen for display, filled in the first pass and used to
			// filter the second. The joins can return one id several times, which is why
			// uniqueVAid is needed.
			ArrayList<Integer> thisPageList = new ArrayList();
			ArrayList<Integer> uniqueVAid = new ArrayList(); // to make sure the same id does not show up twice

			// the following loop works out how many items are visible and which ids to retrieve full details for
			while (rs.next()) {
				vendorArticleId = rs.getInt(1);
				featuredArticle = new Integer(rs.getInt(17));
				articleType = new Integer(rs.getInt(10) > 0 ? rs.getInt(10) : 0);
				// Outside category searches the featured marker is cleared except on the home
				// page. It is also cleared until a category row has been seen in this pass.
				if (isCatSearch == false && userSession.isHomePage() == false) featuredArticle = 0; // featured property is only of interest if showing items inside a category or on the home page 
			
				if (foundGroup == false && userSession.isHomePage() == false) featuredArticle = 0;
				
				// The walk climbs the menu tree from column 18 until the next parent is the
				// current parent, giving the child category the row sits under. Example: parent 5,
				// row link 40, parent of 40 is 30, parent of 30 is 5, result 30. After twelve
				// lookups it stops and keeps the last id reached.
				Integer nextCategoryVaId = new Integer(rs.getInt(18));
				// find category directly below parent category if it is a grandchild of the current category. 
				// Used for refinement and new category sequencing
				int loopCount = 0;
				while(true) {
					int parentId = webSite.getArticleMenu().getParentId(nextCategoryVaId);
					if(parentId == parentVendorArticleId ) {
						break;
					}
					else {
						nextCategoryVaId = new Integer(parentId);
					}
					if (loopCount++ > 10) {
						break;
					}
				}
				
				String nextCategoryShortDescription = null;
				nextCategoryShortDescription = getWebSite().getArticleMenu().getChildDescription().get(nextCategoryVaId);
				// The category part of the refinement data is recorded before the duplicate and
				// visibility checks, so every joined row of a product, option or set type reaches
				// it. The brand and price part is recorded further down, for accepted rows only.
				if (!fromWebservice) {
					if(articleType.intValue() == Article.ARTICLE_TYPE_STANDARD_ARTICLE || articleType.intValue() == Article.ARTICLE_TYPE_OPTIONS || articleType.intValue() == Article.ARTICLE_TYPE_CLASSIFICATION_ARTICLE_SET) {
						storeNavigationRefinementInfo(false, timings, navigationRefinementCats, navigationRefinementBrands, navigationRefinementPrice, 
														featuredArticle, nextCategoryVaId, nextCategoryShortDescription, 0, null, -1);
					}
				}
				if (uniqueVAid.contains(vendorArticleId)) {
					continue;
				}
				else {
					uniqueVAid.add(vendorArticleId);
				}

				vendorArticleClsfnId = new Integer(rs.getInt(12));
				// Column 21 is the visibility quantity, or 999 when the site shows out-of-stock
				// items, rounded to two places before it is compared with zero.
				double quantityToUse = new BigDecimal(rs.getFloat(21)).setScale(2, BigDecimal.ROUND_HALF_EVEN).doubleValue();
				if (debug) System.out.println("quantityToUse: "+quantityToUse);
				if (articleType.intValue() == Article.ARTICLE_TYPE_CLASSIFICATION) {
					foundGroup = true;
					countCategories++;
				}
				else {
					foundArticle = true;
				}

				boolean includeThisOne = true;
				if (!fromWebservice) {
					// A category is hidden on the home page unless the site shows categories
					// there, and anywhere the site hides categories. When the site lists only one
					// level of subcategories, a direct-membership check replaces both decisions.
					if(articleType.intValue() == Article.ARTICLE_TYPE_CLASSIFICATION || articleType.intValue() == Article.ARTICLE_TYPE_CLASSIFICATION_ARCHIVE) {
						if ((userSession.isHomePage() && webSite.isShowCategoriesOnHomepage() == false) || !webSite.isShowCategoriesInIndex())  {
							includeThisOne = false;
						}
						if(getWebSite().isIncludeOneLevelOfSubCategoryOnly()) {
							includeThisOne = VendorArticleClsfn.isInCategory(conn, parentVendorArticleId, vendorArticleId);
						}
					}
					else {
						if (userSession.isHomePage() && featuredArticle.intValue() == 0) { 
							includeThisOne = false; 
						} // only featured products on the homepage
					}
				}
	
				if (includeThisOne == true) { 
					// A row is accepted when it is an option and options are wanted, a category, a
					// set, when the session shows out-of-stock items, when it has positive
					// quantity, or when it is in the shopper's basket.
					if ((articleType.intValue() == Article.ARTICLE_TYPE_OPTIONS && includeOptions) || (articleType.intValue() == Article.ARTICLE_TYPE_CLASSIFICATION) || (articleType.intValue() == Article.ARTICLE_TYPE_CLASSIFICATION_ARTICLE_SET) || userSession.isShowOutOfStockItems() || (quantityToUse > 0) || userSession.getShoppingBasket().isInMyBasket(vendorArticleId, vendorArticleClsfnId)) {
						// acceptedRowCount doubles as the 1-based position of the accepted row,
						// which the page test on the next lines relies on.
						if(fastPopulate == false) acceptedRowCount++;
						if (acceptedVendorArticleIdList.contains(vendorArticleId) == false) {
							acceptedVendorArticleIdList.add(vendorArticleId);
						}
						
						// Web service calls take every accepted row. Featured non-category rows
						// always join the page. Any other row joins when its position is at least
						// pageFrom and the page is not yet full. Featured rows can therefore make
						// thisPageList longer than aPage.
						if (fromWebservice || (featuredArticle.intValue() == 1 && articleType.intValue() != Article.ARTICLE_TYPE_CLASSIFICATION) || (acceptedRowCount >= pageFrom && thisPageList.size() < aPage)) {
							thisPageList.add(vendorArticleId);
							// Reaching the limit ends the whole first pass, so the accepted count
							// and the accepted id list stop at that row as well.
							if (fromWebservice && (limit > 0) && (thisPageList.size() >= limit)) { //limit has been reached
								break;
							}
						}
						
						Integer brandDomainId =  new Integer(rs.getInt(19));
						String brandDescription = null;
						if (rs.getString(20) != null) {
							brandDescription = rs.getString(20);
						}
						// Prices are read as floats and then rounded to two places, so the binary
						// error of the float disappears before the value is used. Example: 19.99
						// read as a float comes back as 19.99.
						price = new BigDecimal(rs.getFloat(4)).setScale(2, BigDecimal.ROUND_HALF_EVEN) ;
						ovPrice = new BigDecimal(rs.getFloat(5)).setScale(2, BigDecimal.ROUND_HALF_EVEN) ;
						double priceToUse = (ovPrice != null && ovPrice.doubleValue() != 0 ? ovPrice.doubleValue() : price.doubleValue()) ;

						if (!fromWebservice) {
							if(articleType.intValue() == Article.ARTICLE_TYPE_STANDARD_ARTICLE || articleType.intValue() == Article.ARTICLE_TYPE_OPTIONS || articleType.intValue() == Article.ARTICLE_TYPE_CLASSIFICATION_ARTICLE_SET) {
								storeNavigationRefinementInfo(false, timings, navigationRefinementCats, navigationRefinementBrands, navigationRefinementPrice, 
										featuredArticle, 0, null, brandDomainId, brandDescription, priceToUse);
							}
						}
					}
				}
			}

			// The counters restart so that the second pass counts only rows on the page.
			// countFeatured and countCategories therefore describe the page, while
			// acceptedRowCount keeps the total.
			foundArticle = false;
			foundGroup = false;
			countItems = 0;
			countFeatured = 0;
			countCategories = 0;
			
			stampTimings("populate40", timings, startTime);
			startTime = System.currentTimeMillis();
			uniqueVAid = new ArrayList(); // to make sure the same id does not show up twice
			// The second pass rereads the same rows from the start and builds records only for ids
			// in thisPageList.
			rs.beforeFirst();
			while (rs.next()) {
				vendorArticleId = rs.getInt(1);
				if (uniqueVAid.contains(vendorArticleId)) {
					continue;
				}
				else {
					uniqueVAid.add(vendorArticleId);
				}
				
				// is the current article number to be included on this page ?
				if (!thisPageList.contains(vendorArticleId)) {
					continue;
				}
				
				vendorArticleCode = rs.getString(2);
				vendorArticleShortDesc = rs.getString(3);
				// In robot test mode descriptions become "Article 0", "Article 1" and so on, in
				// the order rows are built.
				if (userSession.isRobotTestMode()) {
					vendorArticleShortDesc = robotTestDesc+ (robotTestCount++);
				}
				
				price = new BigDecimal(rs.getFloat(4)).setScale(2, BigDecimal.ROUND_HALF_EVEN) ;
				ovPrice = new BigDecimal(rs.getFloat(5)).setScale(2, BigDecimal.ROUND_HALF_EVEN) ;
				pictureId = new Integer(rs.getInt(9) > 0 ? rs.getInt(9) : 0);
				articleType = new Integer(rs.getInt(10) > 0 ? rs.getInt(10) : 0);
				parVendorArticleId = new Integer(rs.getInt(11));
				vendorArticleClsfnId = new Integer(rs.getInt(12));
				vendorArticleFullDesc = rs.getString(13);
				orderType = new Integer(rs.getInt(14));
				rrp = new BigDecimal(rs.getFloat(15)).setScale(2, BigDecimal.ROUND_HALF_EVEN) ;
		    	// Both values are reset for every row so a date from an earlier row cannot carry
		    	// over. A missing or unreadable picture date ends up as 0.
		    	blobStorageCreatedOn = null;
		    	blobStorageCreatedOnTs = null;		
		    	try {
		    		blobStorageCreatedOnTs = rs.getTimestamp(16);
		    	}
		    	catch (Exception e) {}
				if (blobStorageCreatedOnTs != null) {
					blobStorageCreatedOn = new Long(blobStorageCreatedOnTs.getTime());
				}
				
				featuredArticle = new Integer(rs.getInt(17));
				// As in the first pass, featured is only kept on category searches and after a
				// category row has been seen. Categories themselves never carry it.
				if (isCatSearch == false) featuredArticle = 0; // featured property is only of interest if showing items inside a category 
				if (foundGroup == false) featuredArticle = 0;
				if (articleType.intValue() == Article.ARTICLE_TYPE_CLASSIFICATION || articleType.intValue() == Article.ARTICLE_TYPE_CLASSIFICATION_ARCHIVE) {
					featuredArticle = 0; // stop 'featured' flag from being set on a group
				}
					
				if (featuredArticle.intValue() == 1) {
					countFeatured++;
				}
				countItems++;
				Integer nextCategoryVaId = new Integer(rs.getInt(18));
				// find category directly below parent category if it is a grandchild of the current category. 
				// Used for refinement and new category sequencing
				int loopCount = 0;
				while(true) {
					int parentId = webSite.getArticleMenu().getParentId(nextCategoryVaId);
					if(parentId == parentVendorArticleId ) {
						break;
					}
					else {
						nextCategoryVaId = new Integer(parentId);
					}
					if (loopCount++ > 10) {
						break;
					}
				}
				
				String nextCategoryShortDescription = null;
				nextCategoryShortDescription = getWebSite().getArticleMenu().getChildDescription().get(nextCategoryVaId);

				Integer brandDomainId =  new Integer(rs.getInt(19));
				
				String brandDescription = null;
				if (rs.getString(20) != null) {
					brandDescription = rs.getString(20);
				}
				double priceToUse = (ovPrice != null && ovPrice.doubleValue() != 0 ? ovPrice.doubleValue() : price.doubleValue()) ;
				// Column 21 decides visibility in the test below, while column 22 is the quantity
				// handed to the record.
				double quantityForVisibilityOnWebsite = new BigDecimal(rs.getFloat(21)).setScale(2, BigDecimal.ROUND_HALF_EVEN).doubleValue() ;
				double quantityToUse = new BigDecimal(rs.getFloat(22)).setScale(2, BigDecimal.ROUND_HALF_EVEN).doubleValue() ;
				Integer cacheNumRatings = new Integer(rs.getInt(23));
				Integer cacheAverageRating = new Integer(rs.getInt(24));
				String barcode = rs.getString(25);
				// Column 27 is the media service flag on the fast route and the constant 0 on the
				// other route.
				boolean isMediaServiceImage = rs.getBoolean(27);
				String pvaVendorArticleCode = null;
				String pvaBarcode = null;
				String pvaManufacturerCode = null;
				String pvaGroupCode = null;
				Float pvaPrice = null;
				Integer pvaMinQtyPerPack = null;
				// Columns 28 to 33 exist only when the select added the preferred vendor article
				// fields for BlackBox sites.
				if (webSite.isBlackBox()) {
					pvaVendorArticleCode = rs.getString(28);
					pvaBarcode = rs.getString(29);
					pvaManufacturerCode = rs.getString(30);
					pvaGroupCode = rs.getString(31);
					pvaPrice = rs.getFloat(32);
					pvaMinQtyPerPack = rs.getInt(33);
				}
								
				startTime = System.currentTimeMillis();
				if (articleType.intValue() == Article.ARTICLE_TYPE_CLASSIFICATION) {
					foundGroup = true;
					countCategories++;
				}
				else {
					foundArticle = true;
				}

				startTime = System.currentTimeMillis();
				boolean includeThisOne = true;
				if (!fromWebservice) {
					// Only the site-wide category setting is checked again here. Rows hidden by
					// the home page or one-level rules in the first pass never entered
					// thisPageList and were already skipped.
					if ((articleType.intValue() == Article.ARTICLE_TYPE_CLASSIFICATION || articleType.intValue() == Article.ARTICLE_TYPE_CLASSIFICATION_ARCHIVE) && !webSite.isShowCategoriesInIndex())  {
						if((articleType.intValue()==Article.ARTICLE_TYPE_CLASSIFICATION) ||(articleType.intValue()==Article.ARTICLE_TYPE_CLASSIFICATION_ARCHIVE)) {
							includeThisOne = false;
						}
					}
				}
				if (includeThisOne == true) { 
					if ((articleType.intValue() == Article.ARTICLE_TYPE_OPTIONS && includeOptions) || (articleType.intValue() == Article.ARTICLE_TYPE_CLASSIFICATION) || (articleType.intValue() == Article.ARTICLE_TYPE_CLASSIFICATION_ARTICLE_SET) || userSession.isShowOutOfStockItems() || (quantityForVisibilityOnWebsite > 0) || userSession.getShoppingBasket().isInMyBasket(vendorArticleId, vendorArticleClsfnId)) {
						// Nulls are replaced with empty strings or zeros so that
						// createArticleListRecord always receives values.
						if (vendorArticleCode == null) vendorArticleCode = "";
						if (vendorArticleShortDesc == null) vendorArticleShortDesc = "";
						if (vendorArticleFullDesc == null) vendorArticleFullDesc = "";
	
						if(vendorArticleId == null) vendorArticleId = new Integer(0);
						if(vendorArticleCode == null) vendorArticleCode = "";
						if(vendorArticleShortDesc == null) vendorArticleShortDesc = "";
						if(pictureId == null) pictureId = new Integer(0);
						if(blobStorageCreatedOn == null) blobStorageCreatedOn = new Long(0);
						if(articleType == null) articleType = new Integer(0);
						if(parVendorArticleId == null) parVendorArticleId = new Integer(0);
						if(vendorArticleClsfnId == null) vendorArticleClsfnId = new Integer(0);
						if(vendorArticleFullDesc == null) vendorArticleFullDesc = "";
						if(featuredArticle == null) featuredArticle = new Integer(0);
						if(nextCategoryVaId == null) nextCategoryVaId = new Integer(0);
						if(nextCategoryShortDescription == null) nextCategoryShortDescription = "";
						if(brandDomainId == null) brandDomainId = new Integer(0);
						if(brandDescription == null) brandDescription = "";
						if(cacheNumRatings == null) cacheNumRatings = new Integer(0);
						if(cacheAverageRating == null) cacheAverageRating = new Integer(0);
						if(pvaVendorArticleCode == null) pvaVendorArticleCode = "";
						if(pvaBarcode == null) pvaBarcode = "";
						if(pvaManufacturerCode == null) pvaManufacturerCode = "";
						if(pvaGroupCode == null) pvaGroupCode = "";
						if(pvaPrice == null) pvaPrice = new Float(0);
						if(pvaMinQtyPerPack == null) pvaMinQtyPerPack = new Integer(0);
						if(barcode == null) barcode = "";
	
						// The two empty strings and isMediaServiceImage fill the record's
						// remaining fields, and the position of every argument must match
						// createArticleListRecord.
						Hashtable row = createArticleListRecord(vendorArticleId, vendorArticleCode, vendorArticleShortDesc, pictureId, blobStorageCreatedOn, articleType, parVendorArticleId, vendorArticleClsfnId, vendorArticleFullDesc, orderType, priceToUse, quantityToUse, rrp, featuredArticle.intValue(), nextCategoryVaId, nextCategoryShortDescription, brandDomainId, brandDescription, cacheNumRatings.intValue(), cacheAverageRating.intValue(), 
								                    pvaVendorArticleCode,
								                    pvaBarcode,
								                    pvaManufacturerCode,
								                    pvaGroupCode,
								                    pvaPrice,
								                    pvaMinQtyPerPack,
								                    barcode, "", "", isMediaServiceImage);
						articleList.add(row);
						// The limit caps the built records even when thisPageList holds more ids.
						if (limit > 0 && articleList.size() >= limit) {
							break;
						}
					}
				}
			} // end while loop

			stampTimings("populate42", timings, startTime);
			startTime = System.currentTimeMillis();
			String uniqueVAidList = "";
			if (getAcceptedVendorArticleIdList() != null) {
				uniqueVAidList = getAcceptedVendorArticleIdList().toString();
				// The accepted ids are flattened the same way as the inclusion list, so "[3, 8]"
				// becomes "3, 8".
				uniqueVAidList = uniqueVAidList.substring(1, uniqueVAidList.length()-1);
			}
			// Option refinement data is only gathered on the temporary-table route and only when
			// some ids were accepted. The four UNION parts read option levels 1 to 4 of every
			// indexed article whose master was accepted, each tagged with its level in column 1
			// and ordered by description.
			if (fastPopulate == false && uniqueVAidList.equals("") == false) {
				// now get all the options of these vendor articles
				sql = "";
				sql += "select 1, mai.cache_option_id1, mai.cache_option_desc1, mai.vendor_article_id, mai.master_vendor_article_id \n";
				sql += " from master_article_index mai ";
				sql += getOnlyInStockOptionsSql("", "mai.vendor_article_id"); // cater for quantity visibility of options
				sql += " where mai.cache_option_id1 is not null and mai.master_vendor_article_id in (" + uniqueVAidList + ") ";
				sql += "\n union ";
				sql += "\n select 2, mai.cache_option_id2, mai.cache_option_desc2, mai.vendor_article_id, mai.master_vendor_article_id ";
				sql += "\n from master_article_index mai ";
				sql += getOnlyInStockOptionsSql("", "mai.vendor_article_id");
				sql += " where mai.cache_option_id2 is not null and mai.master_vendor_article_id in (" + uniqueVAidList + ") ";
				sql += "\n union ";
				sql += "\n select 3, mai.cache_option_id3, mai.cache_option_desc3, mai.vendor_article_id, mai.master_vendor_article_id ";
				sql += "\n from master_article_index mai ";
				sql += getOnlyInStockOptionsSql("", "mai.vendor_article_id");
				sql += " where mai.cache_option_id3 is not null and mai.master_vendor_article_id in (" + uniqueVAidList + ") ";
				sql += "\n union ";
				sql += "\n select 4, mai.cache_option_id4, mai.cache_option_desc4, mai.vendor_article_id, mai.master_vendor_article_id ";
				sql += "\n from master_article_index mai ";
				sql += getOnlyInStockOptionsSql("", "mai.vendor_article_id");
				sql += " where mai.cache_option_id4 is not null and mai.master_vendor_article_id in (" + uniqueVAidList + ") ";
				sql += "\n order by 3";

				if (getTimings) webSite.writeToLog("ArticleDetail 120: sql: "+sql); 
				
				ArrayList<String> uniqueList = new ArrayList();
				
				rs = stmt.executeQuery(sql);
				stampTimings("populate44", timings, startTime);
				startTime = System.currentTimeMillis();
				while(rs.next()) {
					int optionLevel = rs.getInt(1);
					String optionId = rs.getString(2);
					String optionDesc = rs.getString(3);
					// Each row counts once, because its master id is already known to be visible.
					int count = 1; // because we already know the rec has to be visible
					
					// even if an option id is available on more than one level we still want to count it as only 1 for each vendor article 
					int masterVendorArticleId = rs.getInt(5);
					// The key removes repeats of the same option on one master, so master 12 with
					// two articles both carrying option 7 adds "12:7" only once.
					String uniqueKey = masterVendorArticleId  + ":" + optionId;
					if (uniqueList.contains(uniqueKey)) {
						continue;
					}
					uniqueList.add(uniqueKey);
					
					// the vendor article ids have already been checked for visibility
					if (navigationRefinementOptions.containsKey(optionDesc)) {
						Triplet triplet = (Triplet)navigationRefinementOptions.get(optionDesc);
						int qty = ((Integer)triplet.get(1)).intValue()+count;
						String optionIds = triplet.get(0).toString()+","+optionId;
						navigationRefinementOptions.remove(optionDesc);
						navigationRefinementOptions.put(optionDesc, new Triplet(optionIds, qty, optionLevel));
						if (tagsSetDebug) userSession.getWebSite().writeToLog("navigationRefinementOptions: replaced: "+optionDesc+"   "+new Triplet(optionId, qty, optionLevel));
					}
					else {
						navigationRefinementOptions.put(optionDesc, new Triplet(optionId, count, optionLevel));
						if (tagsSetDebug) userSession.getWebSite().writeToLog("navigationRefinementOptions: added: "+optionDesc+"   "+new Triplet(optionId, count, optionLevel));
					}
				}
				uniqueList = null;
			}
			
			stampTimings("populate45", timings, startTime);
			startTime = System.currentTimeMillis();
			if (getTimings) {
				String memString = getMemoryString()+"   "+new Date();
				webSite.writeToLog("Out of loop: "+memString);
			}
			// Only the main listing publishes its results. The mix flag is set outside refinement
			// navigation only, the item count is the total accepted rows, and the featured and
			// category counts come from the displayed page.
			if (mainPageListing) {
				if (isRefinementNav == false && (foundGroup && foundArticle) ) {
					lastPopulateHadGroupsAndArticlesMix = true;
				}
				if (foundArticle) {
					lastPopulateHadArticles = true;
				}
				lastPopulateItemsCount = acceptedRowCount;
				lastPopulateFeaturedCount = countFeatured;
				lastPopulateCategoryCount = countCategories;
				userSession.getNavigationRefinementSettings().setRefinementCategoryInfo(navigationRefinementCats);
				userSession.getNavigationRefinementSettings().setRefinementOptionInfo(navigationRefinementOptions);
				userSession.getNavigationRefinementSettings().setRefinementBrandInfo(navigationRefinementBrands);
				userSession.getNavigationRefinementSettings().setRefinementPriceInfo(navigationRefinementPrice);
			}
						
			uniqueVAidList = null;
			stampTimings("populate46", timings, startTime);
			startTime = System.currentTimeMillis();
		}
		catch (Exception ee) {
			// The error is logged and rethrown, so callers still see the failure while the finally
			// block cleans up.
			webSite.writeToLog(ee);
			throw ee;
		}
		finally {
			// The temporary table is dropped again before the connection is released, so the next
			// user of the connection starts without it.
			if(fastPopulate == false) {
				try {
					String sql2 = "DROP TABLE `temp_inclusion_list`";
					stmt.executeUpdate(sql2);
					conn.commit();
					if (debug) webSite.writeToLog("  populate sql: "+sql2);
				}
				catch (Exception ee) {
					webSite.writeToLog("Could not drop table temp_inclusion_list. Reason: "+ee.getMessage());
				}
			}
			
			if (stmt != null) {
				try {
					stmt.close();
				}
				catch (Exception e) {}
			}
			// The connection is released whether the queries succeeded or failed.
			webSite.releaseConnection(conn, true);
		}

		if (getTimings) {
			// populateALL records the total run time from the start of the method.
			timings.put("populateALL",System.currentTimeMillis()-startTimeAll);
		}

		if (getTimings) {
			webSite.writeToLog("Timings: "+timings);
		}

		return articleList;
	}
		
	/**
	 * Builds an SQL fragment that works out an available quantity for the current row. It gives
	 * 999 for categories, sets, order type 5051, or when out-of-stock items are shown. Otherwise a
	 * non-leaf product sums its leaf articles, and a leaf takes its quantity minus the largest
	 * override quantity, both plus stock adjustments. The fragment refers to the aliases a, va and
	 * mai, which the enclosing query must define.
	 */
	public static String addIsProductCurrentlyVisibleRule_old(WebSite webSite, String vendorArticleIdColName, UserSession userSession, boolean isForWhereClause) {
		boolean isWebsiteShowOutOfStockItems = webSite.isShowOutOfStockItems();
		boolean isSessionShowOutOfStockItems = false;
		// A missing session, or a null setting on it, counts as false.
		if (userSession != null && userSession.isShowOutOfStockItems() != null) {
			isSessionShowOutOfStockItems = userSession.isShowOutOfStockItems();
		}
		boolean isShowOutOfStockItems = (isWebsiteShowOutOfStockItems || isSessionShowOutOfStockItems);
		String sql = "";					
		sql += ("\n ");
		sql += ((isForWhereClause ? "and " : ""));
		sql += ("(");
		// The Java flag is written into the SQL as "1 = 1" or "1 = 0". Example: when out-of-stock
		// items are shown the first branch always holds and every row yields 999.
		sql += ("case when a.article_type_domain_id in (1013,1015) or va.order_type_domain_id = 5051 or 1 = " + (isShowOutOfStockItems ? 1 : 0)+ " then ");
		// if out of stock items are allowed there is no need to calculate. Just return 999
		sql += ("\n\t     999 ");
		sql += ("\n else ");	
		// not allowing out of stock items. get count from children / leaves.
		sql += ("\n    case when a.article_type_domain_id = 1010 and mai.cache_is_leaf = 0 then ");   // for regular products, its only the child items that count.
		sql += ("\n     ( ");
		// Order types 5051 and 5056 count as 999 each, and a null quantity counts as 0, before the
		// adjustment total for the same article is added.
		sql += ("\n     select sum(case when va9.order_type_domain_id = 5051 or va9.order_type_domain_id = 5056 or 1 = " + (isShowOutOfStockItems ? 1 : 0)+ " then 999 else case when va9.quantity is null then 0 else va9.quantity end end ");
		sql += ("\n     + (select case when sum(adj.quantity) is null then 0 else sum(adj.quantity) end from vendor_article_stock_adj adj where adj.vendor_article_id = mai9.vendor_article_id)) ");
		sql += ("\n     from master_article_index mai9 ");
		sql += ("\n \t    inner join vendor_article va9 on va9.vendor_article_id = mai9.vendor_article_id ");
		sql += ("\n \t    inner join article a9 on a9.article_id = va9.article_id  ");
		sql += ("\n \t  where mai9.master_vendor_article_id = " + vendorArticleIdColName + " and mai9.root_vendor_article_id = " + webSite.getRootId() +" and mai9.cache_is_leaf = 1 ");
		sql += ("\n \t       ) ");
		sql += ("\n  ");
		sql += ("\n    else ");
		// for leaf products, its product availability minus used up quantities in this category tree where product is a member.
		sql += ("\n \t     (select sum(case when va9.order_type_domain_id = 5051 or va9.order_type_domain_id = 5056 or 1 = " + (isShowOutOfStockItems ? 1 : 0)+ " then 999 else case when va9.quantity is null then 0 else va9.quantity end end - (select max(case when vac9.override_quantity is null then 0 else vac9.override_quantity end) ");
		sql += ("\n \t       from vendor_article_clsfn vac9 ");
		sql += ("\n \t      where vac9.vendor_article_id2 = mai9.vendor_article_id ");
		sql += ("\n         ) ");
		sql += ("\n \t  + (select case when sum(adj.quantity) is null then 0 else sum(adj.quantity) end from vendor_article_stock_adj adj where adj.vendor_article_id = mai9.vendor_article_id)) "); 
		sql += ("\n \t      from master_article_index mai9 inner join vendor_article va9 on va9.vendor_article_id = mai9.vendor_article_id inner join article a9 on a9.article_id = va9.article_id ");
		sql += ("\n \t       where mai9.master_vendor_article_id = mai.master_vendor_article_id and mai9.root_vendor_article_id = " + webSite.getRootId() + " and mai9.cache_is_leaf = 1 ");
		sql += ("\n \t       ) ");
		sql += ("\n \t end ");
		sql += ("\n end ");
		// In a WHERE clause the fragment starts with "and" and ends with "> 0". Otherwise it is a
		// bare expression that can be selected as a column.
		sql +=  (isForWhereClause ? "> 0" : "");
		sql += (") \n");
		return sql;
	}
	
	public static ArrayList<Triplet> getTags(WebSite website, int hdrId,  UserSession userSession, boolean forceShowAll) {
		// Same as the full form with sortByDesc false.
		return getTags(website, hdrId, userSession, forceShowAll, false);
	}

	/**
	 * Returns Triplet(list class id, description, count) for the tags of one header. The count is
	 * live, over the session's accepted ids, when the session has any. It comes from the master
	 * index when the session has none, and covers all listing-visible articles when forceShowAll
	 * is set. getSortedTagSet reorders the result by description whatever order the SQL used.
	 */
	public static ArrayList<Triplet> getTags(WebSite website, int hdrId, UserSession userSession, boolean forceShowAll, boolean sortByDesc) {
		boolean debug = false;
		ArrayList<Triplet> tags = new ArrayList();
		Connection conn = null;
		Statement stmt = null;
		try {
			String sql = null;
			if (forceShowAll == false && userSession != null) {
				CopyOnWriteArrayList<Integer> acceptedVendorArticleIdList = userSession.getArticleDetail().getAcceptedVendorArticleIdList();
				// The accepted id list is the one left by the last populateArticleListVector on
				// the session's ArticleDetail, so these counts follow the last listing.
				if (acceptedVendorArticleIdList != null && acceptedVendorArticleIdList.size() > 0) {
					// count only the products that are actually visible, which the master
					// recursed table may not reflect because of quantity.
					sql = "select lc.list_class_id, lc.description, count(distinct mai.visible_master_vendor_article_id) \n";
					sql += " from list_class lc  \n";
					sql += "       inner join list_class_clsfn lcc on lcc.list_class_id = lc.list_class_id \n";
					sql += "       inner join master_article_index mai on mai.vendor_article_id = lcc.object_id and mai.root_vendor_article_id = " + website.getRootId() + " ";
					sql += "\n where lcc.list_class_clsfn_domain_id = 5150 \n and lcc.list_class_type_domain_id = 5100 \n and lc.list_class_hdr_id = " + hdrId;
					
					if (acceptedVendorArticleIdList != null && acceptedVendorArticleIdList.size() > 0) {
						String uniqueVAidList = "";
						if (acceptedVendorArticleIdList != null) {
							uniqueVAidList = acceptedVendorArticleIdList.toString();
							uniqueVAidList = uniqueVAidList.substring(1, uniqueVAidList.length() - 1);
						}
						if (uniqueVAidList.equals("") == false) {
							sql += " and mai.visible_master_vendor_article_id in (" + uniqueVAidList + ")";
						}
					}
					// Out-of-stock allowances on the session or the site remove the
					// visible-quantity condition from the count.
					if (userSession.isShowOutOfStockItems() || website.isAllwaysShowInStock() || website.isAllwaysAllowSalesOfOutOfStockItems()) {
						// do nothing
					}
					else {
						sql += " and (mai.cache_visible_quantity > 0) ";
					}
	
					sql += " group by lc.list_class_id, lc.description order by lc.list_class_id ";
					if (debug) website.writeToLog("ArticleMenu.getTags:RefinementSetup for hdrId: "+hdrId+"  sql: "+sql);
				}
				else {
					// without accepted article ids in the session the count cannot be calculated, so use the master count instead.
					boolean forceAllStock = false;
					if (userSession.isShowOutOfStockItems() || website.isAllwaysShowInStock() || website.isAllwaysAllowSalesOfOutOfStockItems()) {
						forceAllStock = true;
					}
					// member_count counts all members and visible_member_count only visible ones.
					// The stock allowances choose which column to read.
					String colToUse = "visible_member_count";
					if (forceAllStock) {
						colToUse = "member_count";
					}
		
					sql = "select list_class_id, description, "+colToUse+" ";
					sql += " from master_list_class_index  ";
					sql += " where list_class_clsfn_domain_id = 5150 ";
					sql += " and list_class_type_domain_id = 5100 ";
					sql += " and list_class_hdr_id = " + hdrId + " ";
					sql += " and root_vendor_article_id = " + website.getRootId()+" ";
					sql += (sortByDesc == true ? " order by description " : " order by list_class_id ");
				}
			}
			else if (forceShowAll) {
				// With forceShowAll the session is not consulted. Every tagged article that is
				// visible as a listing under this site's root is counted, with stock filtered only
				// by the site settings.
				sql =   "select lc.list_class_id, lc.description, count(1) " +
						" from list_class lc " +
						"        inner join list_class_clsfn lcc on lcc.list_class_id = lc.list_class_id" +
						"        inner join master_article_index mai on mai.vendor_article_id = lcc.object_id and mai.root_vendor_article_id = " + website.getRootId() + " and mai.cache_is_visible_as_listing = 1 " +
						"       inner join vendor_article va on va.vendor_article_id = lcc.object_id inner join article a on a.article_id = va.article_id " +
						" where lcc.list_class_clsfn_domain_id = 5150 " +
						" and lcc.list_class_type_domain_id = 5100 " +
						" and lc.list_class_hdr_id = " + hdrId +" ";
				if (website.isAllwaysShowInStock() || website.isAllwaysAllowSalesOfOutOfStockItems()) {
					// do nothing
				}
				else {
					sql += " and (mai.cache_visible_quantity > 0) ";
				}
				sql += " group by lc.list_class_id, lc.description order by lc.list_class_id ";
				if (debug) website.writeToLog("ArticleMenu.getTags:HomePageQuickShopSetup:Build homepage tags requested for hdrId: "+hdrId+"  sql: "+sql);
			}
			
			if (debug) website.writeToLog("ArticleMenu.getTags:HomePageQuickShopSetup:Build homepage tags requested for hdrId: "+hdrId+"  sql: "+sql);
			// When forceShowAll is false and there is no session, no SQL is built, no connection
			// is taken, and the result is an empty list.
			if (sql != null) {
				if (conn == null) {
					conn = website.getConnection(true);
				}
				stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery(sql);
				int numberProductsTagged = 0;
				int listId = -1;
				int lastListId = -1;
				String desc = null;
				String lastDesc = null;
	
				// Rows are grouped by consecutive list id, and a group's count is taken from its
				// last row rather than summed. The queries group by id, so each id normally
				// arrives once.
				while (rs.next()) {
					if (listId == -1) {
						lastListId = rs.getInt(1);
						lastDesc = rs.getString(2);
					}
					listId = rs.getInt(1);
					desc = rs.getString(2);
					if (listId != lastListId) {
						tags.add(new Triplet(lastListId, lastDesc, numberProductsTagged));
						lastListId = listId;
						lastDesc = desc;
						numberProductsTagged = 0;
					}
					numberProductsTagged = rs.getInt(3);
				}
				// The last group is added after the loop. With no rows this adds (-1, null, 0),
				// which getSortedTagSet drops because its description is null.
				tags.add(new Triplet(listId, desc, numberProductsTagged));
	
				if (debug) website.writeToLog("ArticleMenu.getTags:2355533434:tags:"+tags);
			}
		} 
		 catch (Exception ereees) {
			 // Errors are logged and swallowed, so the caller gets whatever tags were collected
			 // before the failure.
			 website.writeToLog(ereees);
		} 
		finally {
			if (stmt != null) {
				try {
					stmt.close();
				}
				catch (Exception e) {}
			}
			if (conn != null) {
				try {
					website.releaseConnection(conn);
				}
				catch (Exception e) {
					website.writeToLog(e);
				}
			}
		} 
		// The result is always reordered by description, so the SQL sort choice does not survive.
		return getSortedTagSet(tags);
	}
	
	/* Returns the keys of the hashtable ordered by the option_data sequence of the option ids
	 * stored in the first element of each triplet.
	 */
	public static Vector getSortedOptionKeysBySeq(Connection conn, Hashtable<String,Triplet> hashtable) {
		// Each triplet's first element is a comma-separated list of option ids, as built by the
		// option refinement code, and every id is mapped back to its key. option_data is then read
		// in seq order, with a null seq taken as 999, then by description. A key is placed the
		// first time any of its ids appears. Example: "Red" with ids "7,15", where 15 has seq 1,
		// sorts by 15's position.
		Vector sortedKeys = new Vector();
		Statement stmt = null;
		
		ArrayList alist = new ArrayList(hashtable.keySet()); 
		Iterator iter = alist.iterator();
		
		// ids are used in the option data query to get the sequence
		ArrayList optionsIds = new ArrayList();
		
		// maps each option id back to its hashtable key
		Hashtable optionKeys = new Hashtable();
		
		while(iter.hasNext()) {
			Object key = iter.next();
			Triplet triplet = hashtable.get(key);
			String optionIds[] = triplet.get(0).toString().split(",");
			
			for (String optionIdStr : optionIds) {
				optionsIds.add(optionIdStr);
				optionKeys.put(optionIdStr, key);
			}
		}

		// The bracket swap turns [7, 15] into "(7, 15)". Keys whose ids have no option_data row
		// never appear in the result.
		String sql = "select option_id, case when seq is null then 999 else seq end from option_data where option_id in "+optionsIds.toString().replace('[', '(').replace(']', ')')+" order by 2, description";

		try {
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			while(rs.next()) {
				if (sortedKeys.contains(optionKeys.get(rs.getString(1))) == false) { // if the key is not already in there then add it
					sortedKeys.add(optionKeys.get(rs.getString(1)));
				}
			}		
		}
		catch (Exception e) {
			
		}
		finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch(Exception e) {}
			}
		}
		
		return sortedKeys;
	}
	
	public static ArrayList<Triplet> getSortedTagSet(ArrayList<Triplet> tagset) {
		// Null in gives null out. Triplets with a null description are dropped, and two tags with
		// the same description collapse into the later one.
		if (tagset == null) {
			return null;
		}
		ArrayList<Triplet> sortedTagset = new ArrayList<Triplet>();
		
		Hashtable sortHash = new Hashtable();
		for (int i = 0; i < tagset.size(); i++) {
			if (tagset.get(i).get(1) != null) {
				sortHash.put(tagset.get(i).get(1), tagset.get(i)); // keyed by description
			}
		}
		
		ArrayList alist = new ArrayList(sortHash.keySet());
		
		// Descriptions are sorted by their natural order, so the result runs alphabetically by
		// description and uppercase letters come before lowercase.
		Collections.sort(alist); // sort the descriptions
		
		Iterator iter = alist.iterator();
		while(iter.hasNext()) {
			sortedTagset.add((Triplet)sortHash.get(iter.next()));
		}
		return sortedTagset;
	}
	
	public String getPopulateArticleListSQLSelect(int parentVendorArticleId, boolean isCatSearch, boolean isPriceSearch, boolean isBrandSearch, String brandIdCSV, String priceFrom, String priceTo, boolean isTextSearch, String searchStr) {
		// Columns must stay in the same positions as the other route's select, because the same
		// loops read both by index. Column 26 is the cached price that the fast ORDER BY sorts on
		// by position. Column 27 is the media service flag, which is 0 when the site does not use
		// the service.
		String sqlProductselect = 
		"SELECT distinct va.vendor_article_id AS 'vendor_article_id', "+
			" va.vendor_article_code, "+
			" /*va.short_description*/ (case when vac.override_short_description is not null and vac.override_short_description <> '' then vac.override_short_description else va.short_description end) , "+
			" va.price, "+
			" vac.override_price, "+
			" va.quantity, "+
			" vac.override_quantity, "+
			" mai.cache_reserved_quantity, "+
			" mai.cache_picture_blob_storage_id, "+
			" mai.cache_article_type_domain_id AS 'article_type_domain_id', "+
			" case when mai.cache_article_type_domain_id = 1016 then mai.master_vendor_article_id else vac.vendor_article_id1 end, "+
			" case when mai.cache_article_type_domain_id = 1016 then (select vacii.vendor_article_clsfn_id from vendor_article_clsfn vacii where vacii.vendor_article_id2 = mai.vendor_article_id ) else vac.vendor_article_clsfn_id end, "+
			" '' /*va.description*/, "+
			" va.order_type_domain_id, "+
			" va.rrp, "+
			" mai.cache_picture_bs_created_on, "+
			" (case when vac.vendor_article_id1 <> "+parentVendorArticleId+" then null else (select 1 from vendor_article_clsfn vac7 inner join vendor_article va7 on va7.vendor_article_id = vac7.vendor_article_id2 inner join article a7 on a7.article_id = va7.article_id and a7.article_type_domain_id = 1013 where vac7.vendor_article_id1 = "+parentVendorArticleId+" limit 1) end), " +
			(isCatSearch ? "vac.vendor_article_id1," : "vac.vendor_article_id2,") +
			" va.brand_domain_id, "+
			" case when va.brand_domain_id is not null then (select dd_brand.domain_description from domain_data dd_brand where dd_brand.domain_id = va.brand_domain_id) else va.brand_domain_id end, "+
			(webSite.isShowOutOfStockItems() ? "999," : "mai.cache_visible_quantity,")+
			(" mai.cache_quantity, ")+
			" mai.cache_ratings_count, "+
			" mai.cache_ratings_average, "+
			" va.barcode, "+
			" mai.cache_price, "+
			// add media service info 
				(webSite.isUseMediaService() ? " case when mii.is_on_media_service is null then 0 else mii.is_on_media_service end" : "0")+
				(webSite.isBlackBox() ? ",pva.vendor_article_code,pva.barcode,pva.manufacturer_code,pva.group_code,pva.price,pva.min_qty_per_pack" : "");
 
		return sqlProductselect;
	}
	
	public String getPopulateArticleListSQLFrom(int parentVendorArticleId, boolean isCatSearch, boolean isPriceSearch, boolean isBrandSearch, String brandIdCSV, String priceFrom, String priceTo, boolean isTextSearch, String searchStr) {
		// The recursed index links a category to every classification row below it. Brand ids are
		// applied as a join condition, so non-matching articles drop out without a WHERE clause.
		String sqlProductFrom = 
		"\n FROM master_recursed_article_index mrai " + 
				 " join master_article_index mai on mai.vendor_article_id = mrai.vendor_article_id and mai.root_vendor_article_id= "+ webSite.getRootId() +
				 " join vendor_article_clsfn vac on vac.vendor_article_clsfn_id = mrai.vendor_article_clsfn_id " +
				 " join vendor_article va on va.vendor_article_id = mai.vendor_article_id " +
				 (isBrandSearch ? " and va.brand_domain_id in (" + brandIdCSV + ")" : "") +
				 (webSite.isBlackBox() ? " left outer join vendor_article pva on pva.vendor_article_id = va.preferred_vendor_article_id " : "") +
				 ""; 
	
		// selected tags are applied as joins
		if (userSession.getCurrentTagSettings() != null && userSession.getCurrentTagSettings().size() > 0) {
			// Each selected tag is turned into join statements on va by the session's tag
			// settings.
			sqlProductFrom += userSession.getCurrentTagSettings().buildJoinStatements("va");
		}

		if (userSession.getCurrentOptSettings() != null && userSession.getCurrentOptSettings().size() > 0) {
			// extra join to the visible leaf options of the product so the selected options can be matched against them
			sqlProductFrom += " join master_article_index maiOPT on maiOPT.visible_master_vendor_article_id = va.vendor_article_id "+
			                  " and maiOPT.cache_is_leaf = 1 and maiOPT.cache_article_type_domain_id = 1016"+
			                  " and maiOPT.cache_visible_quantity > 0 " ;
			// Selected options are matched against the visible leaf options of the product through
			// the maiOPT alias.
			sqlProductFrom += userSession.getCurrentOptSettings().buildOptJoinStatements("maiOPT");
		}
	
		// The search text is prepared by the menu's processSearchString, not by the wildcard loop
		// in populateArticleListVector, and the match is a join condition, so rows without a
		// full-text entry drop out.
		if (isTextSearch) {
			// Full text search in boolean mode
			sqlProductFrom += (" join full_text_index fti on fti.vendor_article_id = va.vendor_article_id ") +	
			" and match(fti.body) against ("+
			"'" + userSession.getWebSite().getArticleMenu().processSearchString(searchStr) + "' IN BOOLEAN MODE)";
		}

		// add media service info 
		if (webSite.isUseMediaService()) {
			// image index entry for the stock thumbnail size
			int minImageDimension = webSite.getStockThumbSize();
			// The image index entry is matched on the site's stock thumbnail size, so the media
			// flag refers to that size only.
			sqlProductFrom += " left outer join master_image_index mii on mii.blob_storage_id = mai.cache_picture_blob_storage_id and mii.max_dim = "+minImageDimension;
		}
				 
		return sqlProductFrom;
	
	}
	
	public String getPopulateArticleListSQLWhere(int parentVendorArticleId, boolean isCatSearch, boolean isPriceSearch, boolean isBrandSearch, String brandIdCSV, String priceFrom, String priceTo, boolean isTextSearch, String searchStr) {
		// Rows are limited to articles under the chosen category that are visible as listings and
		// have positive visible quantity. The price filter uses the cached price, not the override
		// rule of the other route.
		String sqlProductWhere =
		"\n WHERE mrai.category_vendor_article_id = "+parentVendorArticleId +
		" and mai.cache_is_visible_as_listing = 1 "+
		" and mai.cache_visible_quantity > 0 "+
		(webSite.isIncludeMasterProductsWithImagesOnly() ?  " and mai.cache_picture_blob_storage_id > 0 " : "")+ // only products with a picture when the website asks for it
			(isPriceSearch ?
			" and mai.cache_price between " + priceFrom + " and " + priceTo + " " : "");
		return sqlProductWhere;		
	}

	public String getPopulateArticleListSQL(int parentVendorArticleId, int limit, int pageNo, boolean isCatSearch, boolean isPriceSearch, boolean isBrandSearch, String brandIdCSV, String priceFrom, String priceTo, boolean isTextSearch, String searchStr) {
		// The limit argument is replaced by the page size, so callers cannot change how many rows
		// one page fetches.
		limit = (userSession.getWebSite().getNumStockItemsAcross() * userSession.getWebSite().getNumStockItemsDown()); 
		String sql = "";
		
		if (userSession.getCurrentTagSettings() != null) {
			// Any tag or option selection, or any price, brand or text search, stops this from
			// being a category search, so no category rows are joined in.
			isCatSearch = (isCatSearch && userSession.getCurrentTagSettings().size()<= 0);
		}
		if (userSession.getCurrentOptSettings() != null) {
			isCatSearch = (isCatSearch && userSession.getCurrentOptSettings().size()<= 0);
		}
		isCatSearch = (isCatSearch && isPriceSearch == false && isBrandSearch == false && isTextSearch == false); // any search works like a filter

		// On a plain category search with categories shown, the parent's child categories are
		// prepended with UNION. The column lists of both selects must then match in number and
		// order.
		if (isCatSearch && userSession.getWebSite().isShowCategoriesInIndex()) {
			sql += getPopulateCategoryListSQL(parentVendorArticleId);
			sql += "\n UNION \n";
		}
		
		// sort orders: 1 description, 2 price ascending, 3 price descending, 4 sales in the last 31 days
		String sqlProductOrder = "\n ORDER BY "+
	    (isCatSearch ? "case when article_type_domain_id = 1013 then 1 else 0 end desc, " : "");
	     // Sort order 2 sorts by column 26 (cached price) ascending and 3 descending. Order 1 or
	     // below sorts by column 3 (description). On a category search, rows of type 1013 come
	     // first.
	     if (userSession.getCurrentSortOrder()== 2)         sqlProductOrder += " 26  asc ";   
	else if (userSession.getCurrentSortOrder()== 3)        sqlProductOrder += " 26 desc ";   
	else if (userSession.getCurrentSortOrder()<= 1)         sqlProductOrder += " 3 asc ";     // by description too when none is chosen
	else if (userSession.getCurrentSortOrder()== 4)        sqlProductOrder += " (select count(*) from transaction_line tl, transaction_hdr th where th.transaction_id = tl.transaction_id and th.transaction_total > 0 and tl.vendor_article_id = " + (isCatSearch && userSession.getWebSite().isShowCategoriesInIndex() ? "vendor_article_id" : "va.vendor_article_id") + " and th.transaction_date > (curdate() - INTERVAL 31 DAY)) desc ";
	     // Example: page 3 with 12 per page gives offset 24. Page 1 gives 0, and then no offset is
	     // added.
	     int offset = limit * (pageNo-1);
	sqlProductOrder += "limit "+limit +
	(offset > 0 ? " offset "+offset : "");
	
		sql += getPopulateArticleListSQLSelect(parentVendorArticleId, isCatSearch, isPriceSearch, isBrandSearch, brandIdCSV, priceFrom, priceTo, isTextSearch, searchStr);
		sql += getPopulateArticleListSQLFrom(parentVendorArticleId, isCatSearch, isPriceSearch, isBrandSearch, brandIdCSV, priceFrom, priceTo, isTextSearch, searchStr);
		sql += getPopulateArticleListSQLWhere(parentVendorArticleId, isCatSearch, isPriceSearch, isBrandSearch, brandIdCSV, priceFrom, priceTo, isTextSearch, searchStr);
		sql += sqlProductOrder;
	
		return sql;
	}
	
	public String getPopulateArticleListCountSQL(int parentVendorArticleId, boolean isCatSearch, boolean isPriceSearch, boolean isBrandSearch, String brandIdCSV, String priceFrom, String priceTo, boolean isTextSearch, String searchStr) {
		String sql = "";
		// Shares the FROM and WHERE with the paged query but never includes the category UNION, so
		// categories are left out of the fast-route accepted count.
		sql += "SELECT count(distinct va.vendor_article_id) ";
		sql += getPopulateArticleListSQLFrom(parentVendorArticleId, isCatSearch, isPriceSearch, isBrandSearch, brandIdCSV, priceFrom, priceTo, isTextSearch, searchStr);
		sql += getPopulateArticleListSQLWhere(parentVendorArticleId, isCatSearch, isPriceSearch, isBrandSearch, brandIdCSV, priceFrom, priceTo, isTextSearch, searchStr);
		return sql;
	}
	
	public String getPopulateCategoryListSQL(int parentVendorArticleId) {
		// The 27 columns, plus six nulls for BlackBox, mirror the product select so the UNION
		// lines up. Column 10 is the category's type, which lets the loops accept it. Columns 11
		// and 18 hold the parent id. The null visibility quantity does not matter because
		// categories are accepted by type.
		String sql = 
		"select distinct va.vendor_article_id AS 'vendor_article_id', "+
		" null, "+
		"(case when vac.override_short_description is not null and vac.override_short_description <> '' then vac.override_short_description else va.short_description end), "+
		" null, "+
		" null, "+
		" null, "+
		" null, "+
		" null, "+
		" case when bs.blob_storage_id is null then 0 else bs.blob_storage_id end, "+
		" a.article_type_domain_id AS 'article_type_domain_id', "+
		" vac.vendor_article_id1, "+
		" vac.vendor_article_clsfn_id, "+
		" '', "+
		" null, "+
		" null, "+
		" bs.created_on, "+
		" null, "+
		" vac.vendor_article_id1, "+
		" null, "+
		" null, "+
		" null, "+
		" null, "+
		" null, "+
		" null, "+
		" null, "+
		" null, "+
		" 0 "+
		(webSite.isBlackBox() ? ",null,null,null,null,null,null" : "") +
		" from master_clsfn_index mci " +
		" join vendor_article va on va.vendor_article_id = mci.vendor_article_id " +
		" join article a on a.article_id = va.article_id " +
		" join vendor_article_clsfn vac on vac.vendor_article_id1 =" + parentVendorArticleId + " and vac.vendor_article_id2 = va.vendor_article_id " +
		" left outer join blob_storage bs on bs.blob_storage_id = a.picture_blob_storage_id " +
		" where mci.root_vendor_article_id = " + webSite.getRootId() + 
		" and mci.parent_vendor_article_id = " + parentVendorArticleId;
		return sql;
	}
}
