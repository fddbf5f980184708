/*
 * Builds the title, description and keywords meta strings for a page request, plus a canonical
 * link tag. getMetaInfo gathers token values from the request URL, the query string, the category
 * menu and the session's current page model. For each of the three fields it then picks a
 * template: first a meta_tag row keyed by page name, then a row chosen by pattern matching against
 * globalPolicies through getBestMatchMetaTagId, then a built-in default chosen by page type.
 * replaceTokenWithData fills each template's {...} blocks. A single connection is shared by every
 * lookup inside getMetaInfo, and the getMeta overloads open their own connection when given null.
 */
package co.obvanex.model.website.controller;

import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.Triplet;
import co.obvanex.model.utils.helpers.HTML2Text;
import co.obvanex.model.utils.helpers.HTMLHelper;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.model.website.ItemDescriptionServlet;
import co.obvanex.model.website.UserSession;
import co.obvanex.model.website.WebSite;
import co.obvanex.model.website.page.PageModel;
import co.obvanex.model.website.page.model.StockDetailPageModel;
import co.obvanex.model.website.page.model.StockListingPageModel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

public class MetaController
{

	/**
	 * These caps apply to a field only when its template came from the built-in defaults.
	 * MAX_CHARS_FOR_META_DESC also cuts the plain-text article description.
	 */
	public static final int MAX_CHARS_FOR_META_TITLE = 200;
	public static final int MAX_CHARS_FOR_META_DESC = 200;
	public static final int MAX_CHARS_FOR_META_KEYS = 200;

	/**
	 * Key used in meta_tag lookups for the home page. getPageName returns it for an empty or "/"
	 * URI, and getMeta substitutes it for "index.jsp" or "" when there is no query string.
	 */
	public static final String PREDEFINED_PAGE_NAME_HOME				= "[home]";

	/**
	 * Each {...} block holds one token plus literal text. If the token's data is non-blank, the
	 * braces are removed and the token replaced; otherwise the whole block is dropped. For
	 * example, "{!SW - }{!WN}" with no search words and site name "Shop" gives "Shop".
	 */
	public static final String DEFAULT_TITLE_TEMPLATE					= "{!SW - }{!WN}";
	public static final String DEFAULT_DESC_TEMPLATE					= "{!SW - }{!PN - }{!WN}";
	public static final String DEFAULT_KEYWORD_TEMPLATE					= "{!WN} {!PN}{ !SW}";

	/**
	 * Default set used for the 404 page and for host.jsp pages.
	 */
	public static final String DEFAULT_TITLE_TEMPLATE_STATIC			= "{!PN - }{!WN}";
	public static final String DEFAULT_DESC_TEMPLATE_STATIC				= "{!PN - }{!WN}";
	public static final String DEFAULT_KEYWORD_TEMPLATE_STATIC			= "{!WN} {!PN}";

	/**
	 * Default set for category listing pages served through index.jsp.
	 */
	public static final String DEFAULT_TITLE_TEMPLATE_CATEGORY			= "{!SW - }{!RN - }{!CN} - {!WN}";
	public static final String DEFAULT_DESC_TEMPLATE_CATEGORY			= "{!SW - }{!RN - }{!CN} - {!WN}";
	public static final String DEFAULT_KEYWORD_TEMPLATE_CATEGORY		= "{!AC}";

	/**
	 * Default set for product detail pages.
	 */
	public static final String DEFAULT_TITLE_TEMPLATE_ARTICLE			= "{!AB - }{!AN}{ - !WN}";
	public static final String DEFAULT_DESC_TEMPLATE_ARTICLE			= "{!AB - }{!AN}{ - !AD}";
	public static final String DEFAULT_KEYWORD_TEMPLATE_ARTICLE			= "{!WN} {!AB} {!AN} {!AC}";


	/**
	 * Tokens are found by plain substring search inside the templates, so each token text must
	 * appear only where that token is meant.
	 */
	public static final String TOKEN_WEBSITE_TITLE						= "!WN";
	public static final String TOKEN_PAGE_NAME							= "!PN";
	public static final String TOKEN_ARTICLE_NAME						= "!AN";
	public static final String TOKEN_ARTICLE_BRAND						= "!AB";
	public static final String TOKEN_ARTICLE_FULL_DESC					= "!AD";
	public static final String TOKEN_ARTICLE_PRICE						= "!AP";
	public static final String TOKEN_CATEGORY_NAME						= "!CN";
	public static final String TOKEN_PARENT_CATEGORY_NAME				= "!PC";
	public static final String TOKEN_GRANDPARENT_CATEGORY_NAME			= "!GC";
	public static final String TOKEN_CATEGORIES							= "!CS";
	public static final String TOKEN_CATEGORIES_WITH_SUBS				= "!AC";
	public static final String TOKEN_REFINEMENT_NAME					= "!RN";
	public static final String TOKEN_SEARCH_WORDS						= "!SW";

	/**
	 * Supplies connections, logging, the article menu, the site name and the root id used
	 * throughout.
	 */
	WebSite website = null;
	/**
	 * Maps a page pattern to a meta_tag_id. When this is null, getMetaInfo skips the policy
	 * fallback; getBestMatchMetaTagId requires it to be non-null.
	 */
	Hashtable<String, Integer> globalPolicies = null;

	public MetaController(WebSite website)
	{
		this.website = website;
	}

	public void setGlobalPolicies(Hashtable<String,Integer> globalPolicies)
	{
		this.globalPolicies = globalPolicies;
	}

	public Hashtable<String, Integer> getGlobalPolicies()
	{
		return this.globalPolicies;
	}

	/**
	 * Returns Triplet(title, description, keywords). Double quotes are turned into single quotes
	 * in all three. Title and description become "" if a failure left them null, and keywords
	 * always ends non-null because its default is applied after the connection block.
	 */
	public Triplet getMetaInfo(HttpServletRequest request, UserSession userSession)
	{
		boolean debug = false;
		boolean usingDefaultTemplate = false;

		Connection conn = null;

		// Both strings start with a space whenever they are set, so the "," joins below produce
		// "x, y".
		String refinementExtraWords = "";
		String searchWords = "";
		if (request != null)
		{
			// Reads searchStr from the raw query string. Only "%20" is decoded here.
			searchWords = HTMLHelper.getURLQueryParameterValue(request.getQueryString(),"searchStr");
			if (searchWords != null && !searchWords.equals(""))
				searchWords = " " + searchWords.replace("%20", " ");
			else
				searchWords = "";
		}

		// fullPageName keeps the last path segment plus "?query" for the first lookup. pageName
		// may be reduced to "base.irc" below for a second lookup.
		String pageName = getPageName(request);
		String fullPageName = pageName;

		String metaKeyTemplate = null;
		String metaTitleTemplate = null;
		String metaDescTemplate = null;

		// Identify any possible refinements:
		String friendlyPageName = pageName;
		// Underscore means a refinement. For "shoes_red-leather.irc", the text from after the
		// first "_" to the last "." is "red-leather". It becomes " " + getPropper("red leather");
		// friendlyPageName becomes "shoes" and pageName becomes "shoes.irc".
		if (friendlyPageName.lastIndexOf("_") > -1)
		{
			if (friendlyPageName.lastIndexOf(".") > -1)
			{
				try {
					refinementExtraWords = friendlyPageName.substring(friendlyPageName.indexOf("_") + 1,friendlyPageName.lastIndexOf("."));
				}
				catch (Exception ee)
				{
					ee.printStackTrace();
					refinementExtraWords = "";
				}
			}
			else
			{
				// Without a dot, everything after the first "_" is the refinement.
				refinementExtraWords = friendlyPageName.substring(friendlyPageName.indexOf("_") + 1);
			}
			// Dashes become spaces and any further underscores become ", ", so multiple
			// refinements read as a list.
			refinementExtraWords = " " + ItemDescriptionServlet.getPropper(refinementExtraWords.replace('-', ' ').replace("_", ", "));
			friendlyPageName = friendlyPageName.substring(0,friendlyPageName.indexOf("_"));

			// The unrefined page name lets a meta_tag row for the base page apply when the refined
			// name has none.
			pageName = pageName.substring(0,pageName.indexOf("_")) + ".irc";

		}
		else if (friendlyPageName.lastIndexOf(".") > -1)
			friendlyPageName = friendlyPageName.substring(0,friendlyPageName.lastIndexOf("."));
		// Without an underscore, only the extension is removed before dashes become spaces.
		friendlyPageName = friendlyPageName.replace("-", " ");


		String categoryName = "";
		int pageId = 0;
		try {
			// Looks up the menu node for the cName parameter. Any failure leaves pageId at 0 and
			// categoryName "", and a missing description can leave categoryName null, which is
			// handled below.
			pageId = website.getArticleMenu().getPageId("cName=" + request.getParameter("cName"));
			categoryName = website.getArticleMenu().getChildDescription().get(pageId);
		}
		catch (Exception ee) {}

		String parentCategoryName = "";
		int parentPageId = 0;
		// Parent and grandparent names are looked up only when a category was found. A failed
		// lookup leaves them "".
		if (pageId > 0)
		{
			try
			{
				parentPageId = website.getArticleMenu().getParentId(pageId);
				parentCategoryName = website.getArticleMenu().getChildDescription().get(new Integer(parentPageId));
			}
			catch (Exception ee) {}
		}

		String grandParentCategoryName = "";
		int grandParentPageId = 0;
		if (pageId > 0)
		{
			try
			{
				grandParentPageId = website.getArticleMenu().getParentId(parentPageId);
				grandParentCategoryName = website.getArticleMenu().getChildDescription().get(new Integer(grandParentPageId));
			}
			catch (Exception ee) {}
		}

		// Falls back to the page name. For example, "red-shoes.irc" gives getPropper("red shoes").
		if ((categoryName == null || categoryName.equals("")) && pageName != null)
		{
			try {categoryName = ItemDescriptionServlet.getPropper(pageName.replace(".irc", "").replace("-", " "));}
			catch (Exception ee) { ee.printStackTrace(); }
		}

		String tokenDataWebsiteTitle = website.getWebsiteName();
		// For "shoes_red.irc" with searchStr "boots", this yields getPropper("shoes") + ", " +
		// refinement + ", boots".
		String tokenDataPageName = ItemDescriptionServlet.getPropper(friendlyPageName);
		if (!refinementExtraWords.equals(""))
			tokenDataPageName += "," + refinementExtraWords;
		if (!searchWords.equals(""))
			tokenDataPageName += "," + searchWords;
		String tokenDataArticleName = "";
		String tokenDataArticleBrand = "";
		String tokenDataArticleFullDesc = "";
		String tokenDataArticlePrice = "";
		String tokenDataCategories = "";
		String tokenDataCategoriesWithSubs = "";
		// Category data gets the same refinement and search-word suffixes as the page name.
		String tokenDataCategoryName = categoryName;
		if (!refinementExtraWords.equals(""))
			tokenDataCategoryName += "," + refinementExtraWords;
		if (!searchWords.equals(""))
			tokenDataCategoryName += "," + searchWords;
		String tokenDataParentCategoryName = parentCategoryName;
		String tokenDataGrandParentCategoryName = grandParentCategoryName;

		// These defaults are replaced below by page type; they stay as the generic set when no
		// special case matches.
		String defaultTitleTemplate = DEFAULT_TITLE_TEMPLATE;
		String defaultDescTemplate = DEFAULT_DESC_TEMPLATE;
		String defaultKeyTemplate = DEFAULT_KEYWORD_TEMPLATE;

		// This connection is passed to every meta_tag lookup below and released once in finally.
		try
		{
			conn = website.getConnection();
			try
			{
				// FIRST CHECK ANY SPECIAL CASE PAGES:
				if (request.getRequestURI().indexOf("index.jsp") > -1 && (request.getParameter("pnf") != null && request.getParameter("pnf").equals("404")))
				{
					// The 404 page is index.jsp with pnf=404; it uses a fixed page name and the
					// static templates.
					tokenDataPageName = "Page not found";
					defaultTitleTemplate = DEFAULT_TITLE_TEMPLATE_STATIC;
					defaultDescTemplate = DEFAULT_DESC_TEMPLATE_STATIC;
					defaultKeyTemplate = DEFAULT_KEYWORD_TEMPLATE_STATIC;
				}
				else if (request.getRequestURI().indexOf("host.jsp") > -1)
				{
					// host.jsp pages take their page name from the desc parameter, or "" if it is
					// absent.
					tokenDataPageName = ((request!= null && request.getParameter("desc") != null) ? request.getParameter("desc") : "");
					defaultTitleTemplate = DEFAULT_TITLE_TEMPLATE_STATIC;
					defaultDescTemplate = DEFAULT_DESC_TEMPLATE_STATIC;
					defaultKeyTemplate = DEFAULT_KEYWORD_TEMPLATE_STATIC;
				}
				else
				{
					PageModel pageModelBase = null;
					// Any failure leaves pageModelBase null, so the instanceof test fails and the
					// detail branch is skipped.
					try {pageModelBase = userSession.getWebController().getCurrentPageController().getPageModel();} catch (Exception ee) {}
					// The detail branch needs both a detail URI and a StockDetailPageModel.
					if ((request.getRequestURI().indexOf("detail.jsp") > -1 || request.getRequestURI().indexOf("product_info.php") > -1) &&
						(pageModelBase instanceof StockDetailPageModel))
					{
						StockDetailPageModel pageModel = null;
						try
						{
							pageModel = (StockDetailPageModel) pageModelBase;
						}
						catch (ClassCastException cce)
						{
							website.writeToLog("Page: " + request.getRequestURI() + "   params: " + request.getQueryString());
							throw cce;
						}
						catch (Exception ee)
						{
							website.writeToLog("Page: " + request.getRequestURI() + "   params: " + request.getQueryString());
							throw ee;
						}
						tokenDataArticleName = pageModel.getShortDescription();
						tokenDataArticleBrand = pageModel.getBrand();

						// HTML is converted to text and cut to 200 characters. If conversion
						// throws, the raw HTML description is kept uncut.
						tokenDataArticleFullDesc = pageModel.getFullDescription();
						if (tokenDataArticleFullDesc != null && !tokenDataArticleFullDesc.trim().equals(""))
						{
							try
							{
								// CONVERT TO TEXT:
								tokenDataArticleFullDesc = new HTML2Text().convert(tokenDataArticleFullDesc);
								if (tokenDataArticleFullDesc.length() > MAX_CHARS_FOR_META_DESC)
									tokenDataArticleFullDesc = tokenDataArticleFullDesc.substring(0, MAX_CHARS_FOR_META_DESC);
							}
							catch (Exception ee)
							{
								website.writeToLog(ee);
								tokenDataArticleFullDesc = pageModel.getFullDescription();
							}
						}
						// Uses the discount price when it differs from the unit price and is
						// positive, otherwise the unit price when positive, otherwise "". For unit
						// 20 and disc 15 it shows 15; for unit 20 and disc 0 it shows 20.
						if (pageModel.getUnitPrice() != pageModel.getDiscPrice() && pageModel.getDiscPrice() > 0)
							tokenDataArticlePrice = userSession.formatPrice(pageModel.getDiscPrice());
						else if (pageModel.getUnitPrice() > 0)
							tokenDataArticlePrice = userSession.formatPrice(pageModel.getUnitPrice());
						int paramId = userSession.getWebController().getId();
						// Uses the controller's id, or the site root id when that id is 0 or less.
						tokenDataCategoriesWithSubs = website.getArticleMenu().getMetaKeyword((paramId > 0 ? paramId:website.getRootId()), request);

						defaultTitleTemplate = DEFAULT_TITLE_TEMPLATE_ARTICLE;
						defaultDescTemplate = DEFAULT_DESC_TEMPLATE_ARTICLE;
						defaultKeyTemplate = DEFAULT_KEYWORD_TEMPLATE_ARTICLE;
					}
					else if (request.getRequestURI().indexOf("index.jsp") > -1)
					{
						// Listing pages take their category text from the URL file name or the
						// cName parameter.
						tokenDataCategories = getCategoryTitle(request);
						if (!refinementExtraWords.equals(""))
							tokenDataCategories += "," + refinementExtraWords;
						if (!searchWords.equals(""))
							tokenDataCategories += "," + searchWords;
						int paramId = userSession.getWebController().getId();
						// This overload also receives the shared connection; refinement and search
						// words are then appended as for the other tokens.
						tokenDataCategoriesWithSubs = website.getArticleMenu().getMetaKeyword(conn, (paramId > 0 ? paramId:website.getRootId()), request);
						if (!refinementExtraWords.equals(""))
							tokenDataCategoriesWithSubs += "," + refinementExtraWords;
						if (!searchWords.equals(""))
							tokenDataCategoriesWithSubs += "," + searchWords;

						defaultTitleTemplate = DEFAULT_TITLE_TEMPLATE_CATEGORY;
						defaultDescTemplate = DEFAULT_DESC_TEMPLATE_CATEGORY;
						defaultKeyTemplate = DEFAULT_KEYWORD_TEMPLATE_CATEGORY;
					}
				}
			}
			catch (Exception ee)
			{
				// Any failure while classifying the page is logged; the token data and defaults
				// set so far are kept, and the meta lookups still run.
				website.writeToLog(ee);
			}
			if (debug) website.writeToLog("getMetaInfo 100");
			// Title lookup order: full page name, then the reduced pageName if it differs, then
			// the global policy row, then the default template.
			metaTitleTemplate = getMeta(conn, fullPageName, request.getQueryString(), "title");
			if (metaTitleTemplate == null && !pageName.equals(fullPageName))
				metaTitleTemplate = getMeta(conn, pageName, request.getQueryString(), "title");

			if (metaTitleTemplate == null)
				metaTitleTemplate = getMeta(conn, fullPageName, request.getQueryString(), "title");
			if (metaTitleTemplate == null && !pageName.equals(fullPageName))
				metaTitleTemplate = getMeta(conn, pageName, request.getQueryString(), "title");

			// getBestMatchMetaTagId returns 0 when no pattern matches, and getMeta(conn, int, …)
			// returns null for ids of 0 or less, so the default is used.
			if (globalPolicies != null && metaTitleTemplate == null)
			{
				String globalMetaTitleTemplate = getMeta(conn, getBestMatchMetaTagId(pageName), "title");
				metaTitleTemplate = globalMetaTitleTemplate;
			}
			if (metaTitleTemplate == null)
			{
				metaTitleTemplate = defaultTitleTemplate;
				// Marks the title for truncation to MAX_CHARS_FOR_META_TITLE.
				usingDefaultTemplate = true;
			}
			if (debug) website.writeToLog("getMetaInfo 110");

			// Each call fills or drops every block holding one token. Tokens whose data is empty
			// have their blocks removed.
			metaTitleTemplate = replaceTokenWithData(metaTitleTemplate,TOKEN_WEBSITE_TITLE,tokenDataWebsiteTitle);
			if (debug) website.writeToLog("getMetaInfo 110a");
			metaTitleTemplate = replaceTokenWithData(metaTitleTemplate,TOKEN_PAGE_NAME,tokenDataPageName);
			if (debug) website.writeToLog("getMetaInfo 110b");
			metaTitleTemplate = replaceTokenWithData(metaTitleTemplate,TOKEN_ARTICLE_NAME,tokenDataArticleName);
			metaTitleTemplate = replaceTokenWithData(metaTitleTemplate,TOKEN_ARTICLE_BRAND,tokenDataArticleBrand);
			metaTitleTemplate = replaceTokenWithData(metaTitleTemplate,TOKEN_ARTICLE_FULL_DESC,tokenDataArticleFullDesc);
			metaTitleTemplate = replaceTokenWithData(metaTitleTemplate,TOKEN_ARTICLE_PRICE,tokenDataArticlePrice);
			metaTitleTemplate = replaceTokenWithData(metaTitleTemplate,TOKEN_CATEGORY_NAME,tokenDataCategoryName);
			metaTitleTemplate = replaceTokenWithData(metaTitleTemplate,TOKEN_PARENT_CATEGORY_NAME,tokenDataParentCategoryName);
			metaTitleTemplate = replaceTokenWithData(metaTitleTemplate,TOKEN_GRANDPARENT_CATEGORY_NAME,tokenDataGrandParentCategoryName);
			metaTitleTemplate = replaceTokenWithData(metaTitleTemplate,TOKEN_CATEGORIES,tokenDataCategories);
			metaTitleTemplate = replaceTokenWithData(metaTitleTemplate,TOKEN_CATEGORIES_WITH_SUBS,tokenDataCategoriesWithSubs);
			metaTitleTemplate = replaceTokenWithData(metaTitleTemplate,TOKEN_REFINEMENT_NAME,refinementExtraWords);
			metaTitleTemplate = replaceTokenWithData(metaTitleTemplate,TOKEN_SEARCH_WORDS,searchWords);

			// Removes the literal text "null" produced when a null value was concatenated into
			// token data, then collapses doubled "|" left by emptied blocks.
			metaTitleTemplate = metaTitleTemplate.replace("null ", "");
			metaTitleTemplate = metaTitleTemplate.replace("null", "");
			metaTitleTemplate = metaTitleTemplate.replace("||", "|");

			if (debug) website.writeToLog("getMetaInfo 120");

			// Strips separators left at the start when leading blocks were dropped. For example, "
			// - Shop" loses " -" to give " Shop", then the leading space to give "Shop".
			if (metaTitleTemplate != null)
			{
				if (metaTitleTemplate.startsWith("-"))
					metaTitleTemplate = metaTitleTemplate.substring(1);
				if (metaTitleTemplate.startsWith(" -"))
					metaTitleTemplate = metaTitleTemplate.substring(2);
				if (metaTitleTemplate.startsWith(" - "))
					metaTitleTemplate = metaTitleTemplate.substring(3);
				if (metaTitleTemplate.startsWith("|") || metaTitleTemplate.startsWith(" "))
					metaTitleTemplate = metaTitleTemplate.substring(1);
				if (metaTitleTemplate.startsWith(" |"))
					metaTitleTemplate = metaTitleTemplate.substring(2);
				if (metaTitleTemplate.startsWith(" | "))
					metaTitleTemplate = metaTitleTemplate.substring(3);
			}

			if (debug) website.writeToLog("getMetaInfo 130");
			// Templates from meta_tag rows are kept at full length; only defaults are cut.
			if (usingDefaultTemplate && metaTitleTemplate != null && metaTitleTemplate.length() > MAX_CHARS_FOR_META_TITLE)
				metaTitleTemplate = metaTitleTemplate.substring(0, MAX_CHARS_FOR_META_TITLE);

			if (debug) website.writeToLog("getMetaInfo 140");
			// The flag is reset so the description's truncation depends only on its own template
			// source.
			usingDefaultTemplate = false;
			// Description lookup: full page name, then reduced pageName, then policy row, then
			// default.
			metaDescTemplate = getMeta(conn, fullPageName, request.getQueryString(), "description");
			if (metaDescTemplate == null && !pageName.equals(fullPageName))
				metaDescTemplate = getMeta(conn, pageName, request.getQueryString(), "description");

			if (globalPolicies != null && metaDescTemplate == null)
			{
				String globalMetaDescTemplate = getMeta(conn, getBestMatchMetaTagId(pageName), "description");
				metaDescTemplate = globalMetaDescTemplate;
			}
			if (debug) website.writeToLog("getMetaInfo 150");
			if (metaDescTemplate == null)

			{
				metaDescTemplate = defaultDescTemplate;
				usingDefaultTemplate = true;
			}
			if (debug) website.writeToLog("getMetaInfo 160");

			metaDescTemplate = replaceTokenWithData(metaDescTemplate,TOKEN_WEBSITE_TITLE,tokenDataWebsiteTitle);
			metaDescTemplate = replaceTokenWithData(metaDescTemplate,TOKEN_PAGE_NAME,tokenDataPageName);
			metaDescTemplate = replaceTokenWithData(metaDescTemplate,TOKEN_ARTICLE_NAME,tokenDataArticleName);
			metaDescTemplate = replaceTokenWithData(metaDescTemplate,TOKEN_ARTICLE_BRAND,tokenDataArticleBrand);
			metaDescTemplate = replaceTokenWithData(metaDescTemplate,TOKEN_ARTICLE_FULL_DESC,tokenDataArticleFullDesc);
			metaDescTemplate = replaceTokenWithData(metaDescTemplate,TOKEN_ARTICLE_PRICE,tokenDataArticlePrice);
			metaDescTemplate = replaceTokenWithData(metaDescTemplate,TOKEN_CATEGORY_NAME,tokenDataCategoryName);
			metaDescTemplate = replaceTokenWithData(metaDescTemplate,TOKEN_PARENT_CATEGORY_NAME,tokenDataParentCategoryName);
			metaDescTemplate = replaceTokenWithData(metaDescTemplate,TOKEN_GRANDPARENT_CATEGORY_NAME,tokenDataGrandParentCategoryName);
			metaDescTemplate = replaceTokenWithData(metaDescTemplate,TOKEN_CATEGORIES,tokenDataCategories);
			metaDescTemplate = replaceTokenWithData(metaDescTemplate,TOKEN_CATEGORIES_WITH_SUBS,tokenDataCategoriesWithSubs);
			metaDescTemplate = replaceTokenWithData(metaDescTemplate,TOKEN_REFINEMENT_NAME,refinementExtraWords);
			metaDescTemplate = replaceTokenWithData(metaDescTemplate,TOKEN_SEARCH_WORDS,searchWords);

			metaDescTemplate = metaDescTemplate.replace("null ", "");
			metaDescTemplate = metaDescTemplate.replace("null", "");
			metaDescTemplate = metaDescTemplate.replace("||", "|");
			if (debug) website.writeToLog("getMetaInfo 170");

			if (usingDefaultTemplate && metaDescTemplate != null && metaDescTemplate.length() > MAX_CHARS_FOR_META_DESC)
				metaDescTemplate = metaDescTemplate.substring(0, MAX_CHARS_FOR_META_DESC);
			if (debug) website.writeToLog("getMetaInfo 180");
			usingDefaultTemplate = false;

			// Keywords follow the same lookup order. Their default is applied after the finally
			// block, so a failed connection still yields keywords.
			metaKeyTemplate = getMeta(conn, fullPageName, request.getQueryString(), "meta_key");
			if (metaKeyTemplate == null && !pageName.equals(fullPageName))
				metaKeyTemplate = getMeta(conn, pageName, request.getQueryString(), "meta_key");

			if (globalPolicies != null && metaKeyTemplate == null)
			{
				String globalMetaKeyTemplate = getMeta(conn, getBestMatchMetaTagId(pageName), "meta_key");
				metaKeyTemplate = globalMetaKeyTemplate;
			}

		}
		catch (Exception ee)
		{
			website.writeToLog(ee);
		}
		finally
		{
			// Releases the shared connection after the lookups, including when an exception ended
			// them early.
			website.releaseConnection(conn);
		}

		if (debug) website.writeToLog("getMetaInfo 190");
		if (metaKeyTemplate == null)
		{
			metaKeyTemplate = defaultKeyTemplate;
			usingDefaultTemplate = true;
		}
		if (debug) website.writeToLog("getMetaInfo 200");

		metaKeyTemplate = replaceTokenWithData(metaKeyTemplate,TOKEN_WEBSITE_TITLE,tokenDataWebsiteTitle);
		metaKeyTemplate = replaceTokenWithData(metaKeyTemplate,TOKEN_PAGE_NAME,tokenDataPageName);
		metaKeyTemplate = replaceTokenWithData(metaKeyTemplate,TOKEN_ARTICLE_NAME,tokenDataArticleName);
		metaKeyTemplate = replaceTokenWithData(metaKeyTemplate,TOKEN_ARTICLE_BRAND,tokenDataArticleBrand);
		metaKeyTemplate = replaceTokenWithData(metaKeyTemplate,TOKEN_ARTICLE_FULL_DESC,tokenDataArticleFullDesc);
		metaKeyTemplate = replaceTokenWithData(metaKeyTemplate,TOKEN_ARTICLE_PRICE,tokenDataArticlePrice);
		metaKeyTemplate = replaceTokenWithData(metaKeyTemplate,TOKEN_CATEGORY_NAME,tokenDataCategoryName);
		metaKeyTemplate = replaceTokenWithData(metaKeyTemplate,TOKEN_PARENT_CATEGORY_NAME,tokenDataParentCategoryName);
		metaKeyTemplate = replaceTokenWithData(metaKeyTemplate,TOKEN_GRANDPARENT_CATEGORY_NAME,tokenDataGrandParentCategoryName);
		metaKeyTemplate = replaceTokenWithData(metaKeyTemplate,TOKEN_CATEGORIES,tokenDataCategories);
		metaKeyTemplate = replaceTokenWithData(metaKeyTemplate,TOKEN_CATEGORIES_WITH_SUBS,tokenDataCategoriesWithSubs);
		metaKeyTemplate = replaceTokenWithData(metaKeyTemplate,TOKEN_REFINEMENT_NAME,refinementExtraWords);
		metaKeyTemplate = replaceTokenWithData(metaKeyTemplate,TOKEN_SEARCH_WORDS,searchWords);

		metaKeyTemplate = metaKeyTemplate.replace("null ", "");
		metaKeyTemplate = metaKeyTemplate.replace("null", "");
		metaKeyTemplate = metaKeyTemplate.replace("||", "|");
		if (debug) website.writeToLog("getMetaInfo 210");

		// Default keyword templates are cut to MAX_CHARS_FOR_META_KEYS; table templates are not.
		if (usingDefaultTemplate && metaKeyTemplate != null && metaKeyTemplate.length() > MAX_CHARS_FOR_META_KEYS)
			metaKeyTemplate = metaKeyTemplate.substring(0, MAX_CHARS_FOR_META_KEYS);

		if (debug) website.writeToLog("getMetaInfo 220");

		metaTitleTemplate = (metaTitleTemplate == null ? "" : metaTitleTemplate.replace('"', '\''));
		metaDescTemplate = (metaDescTemplate == null ? "" : metaDescTemplate.replace('"', '\''));
		metaKeyTemplate = metaKeyTemplate.replace('"', '\'');

		if (debug) website.writeToLog("getMetaInfo 230");

		return new Triplet(metaTitleTemplate,metaDescTemplate,metaKeyTemplate);
	}

	/**
	 * For each occurrence of the token, finds the nearest '{' before it and the first '}' after
	 * that brace. With non-blank data, it removes the braces and substitutes the data; otherwise
	 * it drops the block. The search then restarts until the token no longer appears. For "{!AB -
	 * }{!AN}", token "!AB" and data "Acme", the result is "Acme - {!AN}"; with data "" it is
	 * "{!AN}".
	 */
	public String replaceTokenWithData(String template, String token, String data)
	{
		// The string "null" is treated as missing data, so its block is dropped.
		if (data == null || data.equals("null"))
			data = "";

		String templateWithData = template;
		final int MAX_LOOP = 100;
		int count = 0;
		try
		{
			int idx = templateWithData.indexOf(token);
			while (idx > -1)
			{
				// Stops after 100 passes, logs the entry, and returns the template as filled so
				// far.
				if (++count > MAX_LOOP)
				{
					website.writeToLog("DETECTED PROBLEM WITH META_TAG ENTRY: " + templateWithData + " AT TOKEN: " + token + ". PLEASE CORRECT THIS ENTRY IN THE META_TAG TABLE.");
					return templateWithData;
				}
				// idxPrevToken is used only in the error message below.
				int idxPrevToken = templateWithData.substring(0, idx).lastIndexOf('}');
				if (idxPrevToken < 0)
					idxPrevToken = 0;

				int idxStartOfToken = templateWithData.substring(0, idx + 1).lastIndexOf('{');
				// A token with no '{' before it yields a diagnostic string instead of the
				// template.
				if (idxStartOfToken < 0)
					return "Invalid start token (" + token + ") in pattern template (" + template + ")  idxStartOfToken: " + idxStartOfToken + "     idxPrevToken: " + idxPrevToken + "   idx: " + idx + "    " + templateWithData.substring(0, idx + 1);

				// indexOf returns -1 when there is no '}', which makes idxEndOfToken one less than
				// idxStartOfToken; that case is caught next.
				int idxEndOfToken = idxStartOfToken + templateWithData.substring(idxStartOfToken).indexOf('}');
				if (idxEndOfToken < idxStartOfToken)
					return "Invalid end token (" + token + ") in pattern template (" + template + ")  idxStartOfToken: " + idxStartOfToken + "   idxEndOfToken: " + idxEndOfToken;

				if (data == null || data.trim().equals(""))
				{
					// No data: drop the whole {...} block
					String left = templateWithData.substring(0, idxStartOfToken);
					String right = templateWithData.substring(idxEndOfToken+1);
					templateWithData = left + right;
				}
				else
				{
					String left = templateWithData.substring(0, idxStartOfToken);
					String mid = templateWithData.substring(idxStartOfToken,idxEndOfToken+1);
					String right = templateWithData.substring(idxEndOfToken+1);
					mid = mid.replace("{", "");
					mid = mid.replace("}", "");
					// Every copy of the token inside this one block gets the data.
					mid = mid.replace(token,data);
					templateWithData = left + mid + right;
				}
				idx = templateWithData.indexOf(token);
			}
		}
		catch (Exception ee)
		{
			website.writeToLog("MetaController.replaceTokenWithData(" + template + "," + token + "," + data + ") failed . Stacktrace to follow.");
			website.writeToLog(ee);
		}
		return templateWithData;
	}

	/**
	 * Scores each pattern, keeps the highest strength, and breaks ties by higher sub-strength (the
	 * total length of include texts). Patterns scoring -1 are never chosen, because the first pick
	 * must beat -1. With equal scores, the pattern met first in Hashtable iteration wins. For
	 * "shoes_red.irc", "[shoes][red]" scores (2,8) and beats "[shoes]" at (1,5). The method
	 * returns 0 when nothing qualifies.
	 */
	public int getBestMatchMetaTagId(String pageName)
	{
		int metaTagId = 0;
		Iterator<String> iter = globalPolicies.keySet().iterator();
		int maxMatchStrength = -1;
		int maxMatchSubStrength = 0;
		String bestMatchedPagePattern = null;
		while (iter.hasNext())
		{
			String pagePattern = iter.next();
			Pair pair = getPagePatternMatchStrength(pagePattern,pageName);
			int matchStrength = ((Integer)pair.get(0)).intValue();
			int matchSubStrength = ((Integer)pair.get(1)).intValue();
			if (matchStrength > maxMatchStrength || (matchStrength == maxMatchStrength && matchSubStrength > maxMatchSubStrength))
			{
				maxMatchStrength = matchStrength;
				maxMatchSubStrength = matchSubStrength;
				bestMatchedPagePattern = pagePattern;
			}
		}
		if (bestMatchedPagePattern != null)
			metaTagId = globalPolicies.get(bestMatchedPagePattern).intValue();
		return metaTagId;
	}

	/*
	 * return -1 if pattern does not match.
	 * return  0 if pattern matches any page.
	 * return  N for any +N means the pattern match has N include patterns all matching this page name  and 0 excludes matching this page name.
	 */
	private Pair getPagePatternMatchStrength(String pagePattern, String pageName)
	{
		int matchStrength = -1;
		int matchSubStrength = 0;
		if (pagePattern == null)
			return new Pair(-1,0);
		pagePattern = pagePattern.replace(" ", "");
		if (pagePattern.equals("[]"))
			return new Pair(1,0); // The default pattern - lowest ranked specific non-exclusive match.

		int idx = pagePattern.indexOf("-[");
		while (idx >= 0)
		{
			// indexOf returns -1 when there is no closing ']', making endIdx less than idx; the
			// pattern is then rejected.
			int endIdx = idx + pagePattern.substring(idx).indexOf("]");
			if (endIdx < idx)
			{
				website.writeToLog("Ignoring invalid page pattern: " + pagePattern);
				return new Pair(-1,0);
			}
			String excludePattern = pagePattern.substring(idx+2,endIdx);

			if (pageName.indexOf(excludePattern) > -1) // If this matches an excludePattern then fail right away.
			{
				return new Pair(-1,0);
			}
			// Removes "-[x" but keeps the ']', which the include loop ignores because it searches
			// only for '['.
			pagePattern = pagePattern.substring(0,idx) + pagePattern.substring(endIdx);
			idx = pagePattern.indexOf("-[");
		}
		matchStrength = 0;
		matchSubStrength = 0;
		idx = pagePattern.indexOf("[");
		while (idx >= 0)
		{
			int endIdx = idx + pagePattern.substring(idx).indexOf("]");
			if (endIdx < idx)
			{
				website.writeToLog("Ignoring invalid page pattern: " + pagePattern);
				return new Pair(-1,0);
			}
			String includePattern = pagePattern.substring(idx+1,endIdx);
			if (pageName.indexOf(includePattern) > -1)
			{
				matchStrength++;
				matchSubStrength += includePattern.length();
			}
			else
				return new Pair(-1,0);
			pagePattern = pagePattern.substring(0,idx) + pagePattern.substring(endIdx);
			idx = pagePattern.indexOf("[");
		}
		return new Pair(matchStrength,matchSubStrength);
	}

	/**
	 * Opens and releases its own connection.
	 */
	public String getMeta(int metaTagId, String metaColumn)
	{
		return getMeta(null, metaTagId, metaColumn);
	}

	/**
	 * Returns null without touching the database for ids of 0 or less. A passed-in connection is
	 * committed or rolled back but left open; one opened here is released. metaColumn is placed
	 * into the SQL text as a column name, and if several rows come back the last one's value is
	 * returned.
	 */
	public String getMeta(Connection conn, int metaTagId, String metaColumn)
	{
		String meta = null;

		if (metaTagId <= 0)
		{
			return meta;
		}
		boolean ownConnection = (conn == null);
		Statement stmt = null;
		try
		{
			if (ownConnection)
			{
				conn = website.getConnection();
			}
			stmt = conn.createStatement();

			String sql = "select " + metaColumn + " from " + "meta_tag" + " where " + "meta_tag_id" + " = " + metaTagId;

			ResultSet rs = stmt.executeQuery(sql);

			while (rs.next())
			{
				meta = rs.getString(1);
			}
			conn.commit();
		}
		catch (SQLException e)
		{
			if (conn != null)
			{
				try	{conn.rollback();} catch (Exception ee) {}
			}
			website.writeToLog(e);
		}
		finally
		{
			if (stmt != null)
			{
				try {stmt.close();} catch (Exception ee) {}
			}

			if (conn != null && ownConnection)
				website.releaseConnection(conn);
		}
		return meta;
	}

	public String getMeta(String pageName, String queryString, String metaColumn)
	{
		return getMeta(null, pageName, queryString, metaColumn);
	}


	/**
	 * Returns null when the site has no meta_tag table. The exact page name is tried first, then
	 * the part before "?": "list.jsp?x=1" falls back to "list.jsp". Connection ownership matches
	 * the id-based overload.
	 */
	public String getMeta(Connection conn, String pageName, String queryString, String metaColumn)
	{
		if (!website.isMetaTagTable())
			return null;

		boolean ownConnection = (conn == null);

		String meta = null;
		if (pageName == null)
		{
			return meta;
		}
		boolean isHomePage = false;
		// Only the bare home page maps to the predefined key; "index.jsp" with a query string is
		// looked up as-is.
		if ((pageName.equals("index.jsp") || pageName.equals("")) && (queryString == null || queryString.equals("")))
			isHomePage = true;
		if (isHomePage)
			pageName = PREDEFINED_PAGE_NAME_HOME;
		Statement stmt = null;
		try
		{
			if (ownConnection)
			{
				conn = website.getConnection();
			}
			stmt = conn.createStatement();

			meta = getMetaTag(stmt, pageName, metaColumn);
			if (meta == null && pageName.indexOf("?") > -1)
			{
				meta = getMetaTag(stmt, pageName.substring(0,pageName.indexOf("?")), metaColumn);
			}
			conn.commit();
		}
		catch (SQLException e)
		{
			if (conn != null)
			{
				try	{conn.rollback();} catch (Exception ee) {}
			}
			website.writeToLog(e);
		}
		finally
		{
			if (stmt != null)
			{
				try {stmt.close();} catch (Exception ee) {}
			}

			if (ownConnection && conn != null)
				website.releaseConnection(conn);
		}
		return meta;
	}

	/**
	 * Matches the page column by a bound parameter with apostrophes removed, scoped to the site's
	 * root id. The statement is prepared on stmt's connection, so it shares the caller's
	 * transaction. SQLExceptions propagate to getMeta, which rolls back. The last matching row
	 * wins.
	 */
	public String getMetaTag(Statement stmt, String pageName, String metaColumn)
	throws SQLException
	{
		String meta = null;
		String cleanPageName = pageName;
		if (cleanPageName != null)
			cleanPageName = cleanPageName.replace("'", "");
		String sql = "select " + metaColumn + " from " + "meta_tag" + " where " + "page" + " = ?";
		sql +=  " and root_vendor_article_id = " + website.getRootId();

		PreparedStatement ps = stmt.getConnection().prepareStatement(sql);
		try
		{
			ps.setString(1, cleanPageName);
			ResultSet rs = ps.executeQuery();

			while (rs.next())
			{
				meta = rs.getString(1);
			}
		}
		finally
		{
			try {ps.close();} catch (Exception ee) {}
		}
		return meta;
	}

	/**
	 * A request attribute origPageName is returned as-is. Otherwise the URI (or the home key for
	 * an empty or "/" URI) plus "?query" is cut to the text after the last "/". For example,
	 * "/shop/list.jsp" with "a=1" gives "list.jsp?a=1".
	 */
	public static String getPageName(HttpServletRequest request)
	{
		String pageName = null;
		if (request.getAttribute("origPageName") != null)
		{
			pageName = request.getAttribute("origPageName") + "";
		}
		else
		{
			if (request != null)
			{
				pageName = ((request.getRequestURI() == null || request.getRequestURI().equals("") || request.getRequestURI().equals("/")) ? PREDEFINED_PAGE_NAME_HOME : request.getRequestURI());
				if (request.getQueryString() != null && !request.getQueryString().equals(""))
					pageName = pageName + "?" + request.getQueryString();
			}
			if (pageName.lastIndexOf("/") > -1)
				pageName = pageName.substring(pageName.lastIndexOf("/") + 1);
		}
		return pageName;
	}

	/**
	 * Takes the last URI segment and cuts it at ".irc", or at ".htm" when ".html" is absent.
	 * Dashes and underscores become spaces before getPropper; "/red-leather_shoes.irc" becomes
	 * getPropper("red leather shoes"). If there is no match, the cName parameter gets the same
	 * treatment, and "" is returned when neither exists.
	 */
	public static String getCategoryTitle(HttpServletRequest request)
	{
		String requestedPage = request.getRequestURI();

		requestedPage = requestedPage.substring(requestedPage.lastIndexOf("/")+1);
		int ircIdx = requestedPage.indexOf(".irc");

		// This check can override an ".irc" index found above when both appear.
		if (requestedPage.indexOf(".htm") > -1 && requestedPage.indexOf(".html") == -1)
			ircIdx = requestedPage.indexOf(".htm");

		if (ircIdx > -1)
		{
			requestedPage = requestedPage.substring(0,ircIdx);

			String title = StringHelper.replace(StringHelper.replace(requestedPage, "-", " "), "_", " ");
			title = ItemDescriptionServlet.getPropper(title);
			return title;
		}
		else if (request.getParameter("cName") != null)
		{
			requestedPage = request.getParameter("cName");
			String title = StringHelper.replace(StringHelper.replace(requestedPage, "-", " "), "_", " ");
			title = ItemDescriptionServlet.getPropper(title);
			return title;
		}
		return "";
	}

	/**
	 * Picks a page from the menu for detail and listing pages, falling back to the master article
	 * id on detail pages. Otherwise it uses origPageName or the last URI segment. The leading "/"
	 * and the query are then removed, and a non-empty page is wrapped as a canonical link on the
	 * site's base URL. The result is "" when no page is found.
	 */
	public static String getCannonicalTag(HttpServletRequest request, UserSession userSession)
	{
		String cannonicalPage = "";
		// startsWith means only a root-level "/detail.jsp" takes this branch; other paths use the
		// fallback below.
		if (request.getRequestURI().startsWith("/detail.jsp") && userSession.getWebController().getCurrentPageController().getPageModel() instanceof StockDetailPageModel)
		{
			cannonicalPage = userSession.getWebSite().getArticleMenu().getPageForVendorArticle(((StockDetailPageModel)userSession.getWebController().getCurrentPageController().getPageModel()).getVendorArticleId());
			if (cannonicalPage == null)
			{
				cannonicalPage = userSession.getWebSite().getArticleMenu().getPageForVendorArticle(((StockDetailPageModel)userSession.getWebController().getCurrentPageController().getPageModel()).getMasterVendorArticleId());
			}
		}
		else if (request.getRequestURI().startsWith("/index.jsp") && userSession.getWebController().getCurrentPageController().getPageModel() instanceof StockListingPageModel)
		{
			cannonicalPage = userSession.getWebSite().getArticleMenu().getPageForVendorArticle(((StockListingPageModel)userSession.getWebController().getCurrentPageController().getPageModel()).getParamParentVendorArticleId());
		}
		else
		{
			if (request.getAttribute("origPageName") != null)
			{
				cannonicalPage = request.getAttribute("origPageName") + "";
			}
			else
			{
				if (request.getRequestURI() != null) cannonicalPage = request.getRequestURI();
				if (cannonicalPage != null && cannonicalPage.indexOf('/') > -1)
					cannonicalPage = cannonicalPage.substring(cannonicalPage.lastIndexOf('/') + 1);
			}
		}
		if (cannonicalPage == null)
			cannonicalPage = "";
		if (cannonicalPage.startsWith("/"))
			cannonicalPage = cannonicalPage.substring(1);
		if (cannonicalPage != null && cannonicalPage.indexOf('?') > -1)
			cannonicalPage = cannonicalPage.substring(0,cannonicalPage.indexOf('?'));
		if (!cannonicalPage.equals(""))
			cannonicalPage = "<link rel=\"canonical\" href=\"" + userSession.getWebSite().getWebSiteBaseURL() + (userSession.getWebSite().getWebSiteBaseURL().endsWith("/") ? "" : "/")  + cannonicalPage + "\"/>";
		return cannonicalPage;
	}
}
