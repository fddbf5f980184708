package co.obvanex.model.website.page.view;

import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.Triplet;
import co.obvanex.model.utils.helpers.FileHelper;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.model.website.ArticleDetail;
import co.obvanex.model.website.ArticleMenu;
import co.obvanex.model.website.HTMLComponents;
import co.obvanex.model.website.HTMLComponents2;
import co.obvanex.model.website.UserSession;
import co.obvanex.model.website.WebSite;
import co.obvanex.model.website.page.PageView;
import co.obvanex.model.website.page.model.StockDetailPageModel;
import co.obvanex.persistence.Article;
import co.obvanex.persistence.Customer;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * View helpers for the stock detail page that build HTML for the price block, indicator images,
 * article thumbnail lists, the personalisation form and the brand logo. Instance methods read the
 * current StockDetailPageModel; the static overloads take everything as arguments.
 */
public class StockDetailPageView extends PageView
{
	public static final int ARTICLE_LIST_TYPE_INDEX_PAGE=0;
	public static final int ARTICLE_LIST_TYPE_ALSO_BOUGHT_PAGE=1;
	public static final int ARTICLE_LIST_TYPE_LINKED_PRODUCTS_PAGE=2;
	public static final int ARTICLE_LIST_TYPE_MAIN_PRODUCT_PAGE=3;
	public static final int ARTICLE_LIST_TYPE_RECENTLY_VIEWED_PAGE=4;

	public static final int ARTICLE_LIST_SEQ_MAIN_PRODUCT_PAGE=30000;

	
	/**
	 * Initialises a new <code>StockDetailPageView</code> view object
	 * @param userSession	the current user session
	 * @see StockDetailPageModel
	 */
	public StockDetailPageView(UserSession userSession)
	{
		super(userSession);
	}
	

	/**
	 * Retrieves the HTML snippet for the product price block
	 * @return An HTML <code>String</code> containing the price info for the
	 * 		   model product
	 * @throws SQLException
	 */
	public String getPriceHTML() throws SQLException
	{
		// Uses the default classes "discount" and "smalltext".
		return getPriceHTML("discount", "smalltext");
	}
	
	/**
	 * Retrieves the HTML snippet for the product price block
	 * @return An HTML <code>String</code> containing the price info for the
	 * 		   model product
	 * @throws SQLException
	 */
	public String getPriceHTML(String classNamePrice, String classNameText) throws SQLException
	{
		StockDetailPageModel pageModel = (StockDetailPageModel)this.pageModel;
		StringBuilder builder = new StringBuilder();

		// Prices are shown only above domain 1805 and never for order type 5053. Order type 5053
		// gets no price and no message in either branch, so the result is an empty string.
		if (userSession.getWebsiteAccessDomainId() > Customer.WEB_ACCESS_TYPE_NO_PRICES && pageModel.getOrderType() != ArticleDetail.ORDER_TYPE_ENQUIRIES_ONLY_HIDE_PRICE)
		{   /* User is Trade - Trade Plus - Retail */

			builder.append("<div class=\"productpricediscountname " + classNamePrice + "\">");
			if (pageModel.getUnitPrice() != pageModel.getDiscPrice())
			{
				// If there is a discount price, make sure the discount scheme info is shown
				builder.append(pageModel.getDiscountSchemeDescString());
			}
			else
			{
				if (pageModel.getDiscountSchemeDescString() != null && !pageModel.getDiscountSchemeDescString().trim().equals("")) { builder.append(pageModel.getDiscountSchemeDescString());  }
			}
			builder.append(pageModel.getPriceDescriptionPrefix());
			builder.append("</div>");

			builder.append("<div class=\"productprice " + classNamePrice + "\">");
			// This is an exact float comparison, so any difference at all between the two prices
			// shows the struck-through unit price.
			if (pageModel.getUnitPrice() != pageModel.getDiscPrice())
			{   // Price over-ridden
				builder.append("<strike>" + userSession.convertAndFormatPrice(pageModel.getUnitPrice()) + "</strike>&nbsp;&nbsp;" +
				   "<strong>" + userSession.convertAndFormatPrice(pageModel.getDiscPrice()) + "</strong>");
			}
			else
			{
				// Both the RRP and our price are shown only when the RRP is positive and differs
				// from the unit price.
				if (pageModel.getRrp() > 0.00f && (pageModel.getUnitPrice() != pageModel.getRrp()))
				{   /* Double Pricing */
					String rrpText=userSession.getWebSite().getText("detail.rrp","RRP:");
					boolean useStrike=true;
					// A "[nostrike]" marker in the site text turns off the strike and is removed
					// from the label. For example, "RRP:[nostrike]" shows as a plain "RRP:".
					if (rrpText != null && rrpText.indexOf("[nostrike]") > -1)
					{
						useStrike=false;
						rrpText=rrpText.replace("[nostrike]", "");
					}
					String ourpriceText=userSession.getWebSite().getText("detail.ourprice","Our Price:");
					builder.append("<span class=\"detailRRP\" >" + rrpText + "&nbsp;" + 
								(useStrike ? "<strike>" : "") + userSession.convertAndFormatPrice(pageModel.getRrp()) +
								(useStrike ? "</strike>" : "") +" </span><span class=\"detailOurPriceText\">&nbsp;&nbsp;" + ourpriceText + "&nbsp;</span>" +
								"<span class=\"detailOurPrice\"><strong>"  +
							   userSession.convertAndFormatPrice(pageModel.getUnitPrice()) + "</strong></span>");
				}
				else
				{   /* Standard Pricing */
					builder.append("<strong>" + userSession.convertAndFormatPrice(pageModel.getUnitPrice()) + "</strong>");
				}
			}
			// The +VAT note follows whichever price form was written above.
			if (userSession.getWebSite().isTradeSitePlusVat())
			{
				builder.append("<span class=\"plusvat\">+VAT</span>");
			}
			builder.append("</div>");
		}
		else
		{   /* User may not see prices */
			if (pageModel.getOrderType() != ArticleDetail.ORDER_TYPE_ENQUIRIES_ONLY_HIDE_PRICE)
			{
				if (!userSession.isLoggedIn())
				{
					builder.append("<div class='" + classNameText + "'><b>"+ "<a href='register.jsp?prodid=" + pageModel.getVendorArticleId() + "'>Login to see prices</a>" +
								"<b><BR><BR></div>");				
				}
				else	// Logged in but registration not yet approved
				{
					builder.append("<div class='" + classNameText + "'><b>"+ "Prices hidden while registration pending" +
							"<b><BR><BR></div>");
				}
			}
		}

		return builder.toString();
	}

	/**
	 * Retrieves a tag or 'save' indicator HTML snippet for the item.
	 * @return The indicator image HTML <code>String</code>
	 * @see StockDetailPageModel#getUnitPrice()
	 * @see StockDetailPageModel#getDiscPrice()
	 */
	public String getIndicatorImageHTML(StockDetailPageModel pageModel)
	{
		// Uses the default class saveImgPrimaryImage.
		return getIndicatorImageHTML(pageModel, "saveImgPrimaryImage");
	}
	
	/**
	 * Retrieves a tag or 'save' indicator HTML snippet for the item.
	 * @return The indicator image HTML <code>String</code>
	 * @see StockDetailPageModel#getUnitPrice()
	 * @see StockDetailPageModel#getDiscPrice()
	 */
	public String getIndicatorImageHTML(StockDetailPageModel pageModel, String className)
	{
		String htmlSnippet="";
		String tagName=null;
		try
		{   /* Check this to see if this product should have an indicator image */
			// A failed tag lookup is logged and treated the same as having no tag.
			tagName=userSession.getArticleDetail().getSystemTagName("Website Indicator Images", pageModel.getVendorArticleId());
		}
		catch (Exception ee)
		{
			this.userSession.getWebSite().writeToLog(ee);
			tagName=null;
		}

		// A tag takes priority over the save image. The file name is the trimmed, lower-cased tag,
		// so " Sale " gives sale.png or sale.gif, while alt keeps the tag as stored.
		if (tagName != null)
		{   /* Yes it has a tag so will have specially named indicator artwork (e.g. 'sale.gif') */
			
			if (this.userSession.getWebSite().isUsePNGindicatorImages())
			{
				htmlSnippet = "<img src='" + this.userSession.getWebSite().getImagePath("" + tagName.trim().toLowerCase() + ".png") +
				               "' alt='" + tagName + "' class='noBorder left " + className + "' />";
		    }
			else
			{
				htmlSnippet = "<img src='" + this.userSession.getWebSite().getImagePath("" + tagName.trim().toLowerCase() + ".gif") +
	               "' alt='" + tagName + "' class='noBorder left " + className + "' />";
			}
		}
		else if (pageModel.getUnitPrice() != pageModel.getDiscPrice())
		{   /* It doesn't have a tag so is it on special ? */
			if (this.userSession.getWebSite().isUsePNGindicatorImages())
			{
				htmlSnippet = "<img src='" + this.userSession.getWebSite().getImagePath("save.png") +
				               "' alt='' class='noBorder left " + className + "' />";
		    }
			else
			{
				htmlSnippet = "<img src='" + this.userSession.getWebSite().getImagePath("save.gif") +
	               "' alt='' class='noBorder left " + className + "' />";
			}
		}
		else if (pageModel.getRrp() > 0.00f)
		{
			pageModel.getUnitPrice();
			pageModel.getRrp();
		}

	  return htmlSnippet;
	}

	
	/**
	 * Retrieves the recently viewed article listing for the website
	 * @return A HTML <code>String</code> which displays the articles in tabular format
	 */
	public String getRecentlyViewedArticleList(HttpServletRequest request, Vector articles, int qtyToShow) throws Exception
	{
		return this.getRecentlyViewedArticleList(request, articles, qtyToShow, false);
	}
	
	/**
	 * Retrieves the recently viewed article listing for the website
	 * @return A HTML <code>String</code> which displays the articles in tabular format
	 */
	public String getRecentlyViewedArticleList(HttpServletRequest request, Vector articles, int qtyToShow, boolean v2) throws Exception
	{
		return getArticleList(request, articles, qtyToShow, userSession.getWebSite().getNumStockItemsAcross(), ARTICLE_LIST_TYPE_RECENTLY_VIEWED_PAGE, v2);
	}


	/**
	 * Retrieves the 'also bought' article listing for the website
	 * @return A HTML <code>String</code> which displays the articles in tabular format
	 */
	public String getAlsoBoughtArticleList(HttpServletRequest request, Vector articles, int qtyToShow) throws Exception
	{
		return this.getAlsoBoughtArticleList(request, articles, qtyToShow, false);
	}
	
	/**
	 * Retrieves the 'also bought' article listing for the website
	 * @return A HTML <code>String</code> which displays the articles in tabular format
	 */
	public String getAlsoBoughtArticleList(HttpServletRequest request, Vector articles, int qtyToShow, boolean v2) throws Exception
	{
		return getArticleList(request, articles, qtyToShow, userSession.getWebSite().getNumStockItemsAcross(), ARTICLE_LIST_TYPE_ALSO_BOUGHT_PAGE, v2);
	}


	/**
	 * Retrieves the 'also bought' article listing for the website
	 * @return A HTML <code>String</code> which displays the articles in tabular format
	 */
	public static String getAlsoBoughtArticleList(HttpServletRequest request, Vector articles, int qtyToShow,
			                                  UserSession userSession, int vendorArticleId, String shortDescription) throws Exception
	{
		return StockDetailPageView.getAlsoBoughtArticleList(request, articles, qtyToShow, userSession, vendorArticleId, shortDescription, false);
	}
	
	/**
	 * Retrieves the 'also bought' article listing for the website
	 * @return A HTML <code>String</code> which displays the articles in tabular format
	 */
	public static String getAlsoBoughtArticleList(HttpServletRequest request, Vector articles, int qtyToShow,
			                                  UserSession userSession, int vendorArticleId, String shortDescription, boolean v2) throws Exception
	{
		return getArticleList(request, articles, qtyToShow, userSession.getWebSite().getNumStockItemsAcross(), ARTICLE_LIST_TYPE_ALSO_BOUGHT_PAGE,
				              userSession, vendorArticleId, shortDescription, v2);
	}

	
	/**
	 * Retrieves the Linked Products article listing for the website
	 * @return A HTML <code>String</code> which displays the articles in tabular format
	 */
	public String getLinkedProductsArticleList(HttpServletRequest request, Vector articles, int qtyToShow, int numAcross) throws Exception
	{
		return this.getLinkedProductsArticleList(request, articles, qtyToShow, numAcross, false);
	}

	
	/**
	 * Retrieves the Linked Products article listing for the website
	 * @return A HTML <code>String</code> which displays the articles in tabular format
	 */
	public String getLinkedProductsArticleList(HttpServletRequest request, Vector articles, int qtyToShow, int numAcross, boolean v2) throws Exception
	{
		// The numAcross argument is ignored.
		numAcross=1;	// Must be 1 (each one in its own 'table row')
		return getArticleList(request, articles, qtyToShow, numAcross, ARTICLE_LIST_TYPE_LINKED_PRODUCTS_PAGE, v2);
	}

	/**
	 * Retrieves the main article listing for the website
	 * @return A HTML <code>String</code> which displays the articles in tabular format
	 */
	public String getArticleList(HttpServletRequest request, Vector articles, int qtyToShow) throws Exception
	{
		return getArticleList(request, articles, qtyToShow, userSession.getWebSite().getNumStockItemsAcross(), ARTICLE_LIST_TYPE_INDEX_PAGE);
	}
	
	
	/**
	 * Retrieves the main article listing for the website
	 * @return A HTML <code>String</code> which displays the articles in tabular format
	 */
	public String getArticleList(HttpServletRequest request, Vector articles, int qtyToShow, int numAcross, int type) throws Exception
	{
		return this.getArticleList(request, articles, qtyToShow, numAcross, type, false);
	}
	
	/**
	 * Retrieves the main article listing for the website
	 * @return A HTML <code>String</code> which displays the articles in tabular format
	 */
	public String getArticleList(HttpServletRequest request, Vector articles, int qtyToShow, int numAcross, int type, boolean v2) throws Exception
	{
		StockDetailPageModel pageModel = (StockDetailPageModel)this.pageModel;
		return getArticleList(request, articles, qtyToShow, numAcross, type, userSession, pageModel.getVendorArticleId(),
					          pageModel.getShortDescription(), v2);
	}

	
	/**
	 * Retrieves the main article listing for the website
	 * @return A HTML <code>String</code> which displays the articles in tabular format
	 */
	public static String getArticleList(HttpServletRequest request, Vector articles, int qtyToShow, int numAcross, int type,
			                            UserSession userSession, int vaId, String shortDescription) throws Exception
	{
		return getArticleList(request, articles, qtyToShow, numAcross, type, userSession, vaId, shortDescription, false);
	}
	

	/**
	 * Retrieves the main article listing for the website
	 * @return A HTML <code>String</code> which displays the articles in tabular format
	 */
	public static String getArticleList(HttpServletRequest request, Vector articles, int qtyToShow, int numAcross, int type,
			                            UserSession userSession, int vaId, String shortDescription, boolean v2) throws Exception
	{
		// With no connection and no quantity map, each row borrows its own connection and every
		// quantity defaults to 1.
		return getArticleList(null, request, articles, qtyToShow, numAcross, type, userSession, vaId, shortDescription, v2, null);
	}

	/**
	 * Retrieves the main article listing for the website
	 * @param qtys optional quantities to preselect, keyed by vendor article id
	 * @return A HTML <code>String</code> which displays the articles in tabular format
	 */
	public static String getArticleList(Connection conn, HttpServletRequest request, Vector articles, int qtyToShow, int numAcross, int type,
			                            UserSession userSession, int vaId, String shortDescription, boolean v2, HashMap<Integer, Integer> qtys) throws Exception
	{
		WebSite website=userSession.getWebSite();

		StringBuilder builder = new StringBuilder();
		boolean useTables=true;

		if (type==ARTICLE_LIST_TYPE_LINKED_PRODUCTS_PAGE || type==ARTICLE_LIST_TYPE_ALSO_BOUGHT_PAGE || type==ARTICLE_LIST_TYPE_RECENTLY_VIEWED_PAGE)
		{
			useTables=false;
		}
		
		boolean allowUpdates=true;
		// Updates are off only when both the site default domain and the user's own domain are
		// below 1810. A logged-in user's login is refreshed once per call, so an account approved
		// since login gets updates without logging in again.
		if (website.getDefaultWebsiteAccessDomainId() < Customer.WEB_ACCESS_TYPE_FULL
		    && (!userSession.isLoggedIn() || userSession.getWebsiteAccessDomainId() < Customer.WEB_ACCESS_TYPE_FULL))
		{   // User is not authenticated as a trade customer so clear ability to update from quantity selectors & add to cart buttons
			allowUpdates=false;
			if (userSession.isLoggedIn())
			{   // Detect trade users that have just been approved
				userSession.refreshCurrentLogin();
				if (userSession.getWebsiteAccessDomainId() >= Customer.WEB_ACCESS_TYPE_FULL)
				{
					allowUpdates=true;
				}
			}
		}
		
		Hashtable<Integer, ArrayList<Object>> indexSeqParams=new Hashtable<Integer, ArrayList<Object>>();

		// For thumbnail drawing function.
		String abShortDescription;
		int abBlobStorageId;
		long abBlobStorageCreatedOn;
		int abVendorArticleId;
		int vendorArticleId;
		Integer qty;
		
		int abParentVendorArticleId;
		int abVendorArticleClsfnId;
		int abQuantity;
		int qtyInBasket;
		float abDiscPrice;
		float abUnitPrice;
		float abRrp;
		String abDiscountSchemeDescString;
		boolean isAbArticleSet;
		String clickLocation;
		int abOrderType;
		boolean isAllowOutOfStockOrdering;
		String abPriceDescriptionPrefix;
		int abQtyForDiscountCheck;
		int abNumInSet;
		int paramTransLineId;
		int numRatings;
		int averageRating;

		int lastVendorArticleId=0; // used to skip consecutive duplicate rows
		
		Iterator iter = articles.iterator();
		Hashtable abRow;
		// counter is the position within the current row and is reset at each row break.
		// totalCount keeps counting across rows.
		int counter=0;
		int totalCount=0;
		int seq=0;
		// Each list type gets its own block of sequence numbers, for example index 0 upward, also
		// bought 10000 upward and recently viewed 40000 upward, so a list must stay under 10000
		// thumbnails to avoid running into the next block.
		seq=type*10000;	// offset each different module e.g., ARTICLE_LIST_SEQ_MAIN_PRODUCT_PAGE=30000
		
		while (iter.hasNext() && totalCount < qtyToShow)
		{
			abRow = (Hashtable)iter.next();
			// Only adjacent rows with the same id are collapsed; a repeat further down the list is
			// drawn again. Because lastVendorArticleId starts at 0, a first row with id 0 is also
			// skipped, and a null id throws on unboxing.
			if (lastVendorArticleId != (Integer)abRow.get("vendor_article_id"))
			{   // Skip duplicate rows for the same article
				lastVendorArticleId=(Integer)abRow.get("vendor_article_id");
				counter++;
				totalCount++;

			    // The list element is opened once, on the first counted article, so an empty
			    // article list writes no list markup.
			    if (totalCount==1 && v2)
			    {
				    if (v2)
				    {
				    	builder.append("<ul class=\"detailstocklisting blocklist\">");
				    }
			    }

			    // Only the first row is opened here; each later row is opened by the row break
			    // below.
			    if (totalCount==1 && useTables)
				{
					builder.append("<tr valign=\"top\">");
				}
				
			/* Sets up the vars to feed into the draw script */
				abShortDescription = "" + abRow.get("vendor_article_short_desc");
				abBlobStorageId = (Integer)abRow.get("blob_storage_id");
				abBlobStorageCreatedOn=(Long)abRow.get("blob_storage_created_on");
				abVendorArticleId = (Integer)abRow.get("vendor_article_id");
				abParentVendorArticleId = (Integer)abRow.get("parent_vendor_article_id");
				abVendorArticleClsfnId = (Integer)abRow.get("vendor_article_clsfn_id");
				// intValue drops any fraction, so a quantity of 2.7 becomes 2.
				abQuantity=((BigDecimal)abRow.get("quantity")).intValue();
				abUnitPrice=((BigDecimal)abRow.get("price")).floatValue();
				abRrp=((BigDecimal)abRow.get("rrp")).floatValue();
				// Rows without an order type column value are treated as order type 5050.
				abOrderType=ArticleDetail.ORDER_TYPE_IN_STOCK_ONLY;
				if (abRow.get("order_type_domain_id") != null)
				{
					abOrderType=(Integer)abRow.get("order_type_domain_id");
				}
				boolean allowThisUpdate=allowUpdates;
				// Order types 5052 and 5053 never allow quantity updates or add to cart, whatever
				// the user's access.
				if (abOrderType==ArticleDetail.ORDER_TYPE_ENQUIRIES_ONLY || abOrderType==ArticleDetail.ORDER_TYPE_ENQUIRIES_ONLY_HIDE_PRICE) { allowThisUpdate=false; }
				numRatings=(Integer)abRow.get("num_ratings");
				averageRating=(Integer)abRow.get("average_rating");
				
				// Article type 1015 marks a set. For a set, the set contents replace the row's
				// quantity and unit price.
				isAbArticleSet=(((Integer)abRow.get("article_type_domain_id")).intValue() == Article.ARTICLE_TYPE_CLASSIFICATION_ARTICLE_SET);
				abNumInSet=1;
				abPriceDescriptionPrefix="";
				abQtyForDiscountCheck=1;

				if (isAbArticleSet)
				{
					Triplet countPriceAndQty=userSession.getArticleDetail().getArticleSetContentsCountPriceAndQuantity(abVendorArticleId);
					abNumInSet=((Number)countPriceAndQty.get(0)).intValue();
					abQuantity=((Number)countPriceAndQty.get(1)).intValue();
					abUnitPrice=((Number)countPriceAndQty.get(2)).floatValue();
					// For example, 3 items gives "Bundle (3 items)" and 1 item gives "Bundle (1
					// item)".
					abPriceDescriptionPrefix="Bundle (" + abNumInSet + " item" + (abNumInSet == 1 ? "" : "s") + ")";
					abQtyForDiscountCheck=abNumInSet;
				}
					
				abDiscPrice=abUnitPrice;
				// A connection is borrowed only when the caller passed none. The finally block
				// releases it and sets conn back to null, which keeps the renderer choice below on
				// the original path and makes the next row borrow again. A caller's connection is
				// never released here.
				boolean usingOwnConn=(conn == null);
				try
				{
					if (usingOwnConn)
					{
						conn=website.getConnection();
					}
					// If the lookup throws, abDiscPrice keeps the unit price set just above.
					abDiscPrice=website.getArticleMenu().getDiscountPrice(conn, abVendorArticleId);
				}
				catch (Exception e)
				{
					// A closed price cache connection is matched by its message text and logged as
					// a one-line note instead of the full exception.
					if (e != null && e.getMessage() != null && e.getMessage().indexOf("Connection is closed.") > -1)
					{	   /* Price cache connection has been closed */
						website.writeToLog("StockDetailPageView,getArticleList(): price cache connection has disconnected: " + e.getMessage());
					}
					else
					{
						website.writeToLog(e);	
					}
				}
				finally
				{
					if (conn != null && usingOwnConn)
					{
						website.releaseConnection(conn);
						conn=null;
					}
				}
				// A zero or negative discount price means no discount, so the thumbnail shows the
				// unit price only.
				if (abDiscPrice <= 0.00f)
				{
					abDiscPrice=abUnitPrice;
				}
				// 	Default the discount description - it will return an empty
				//	string if it doesn't apply
				abDiscountSchemeDescString = website.getArticleMenu().getDiscountDescription(abVendorArticleId);
				clickLocation = null;
				if (!isAbArticleSet)
				{
					// Non-set links carry both the parent id and the article id. In compile-speed
					// mode the precomputed page replaces the link, and detail.jsp is the fallback
					// when that page is null.
					clickLocation = ArticleMenu.getPageName(website, abShortDescription, true) + "?pid=" + abParentVendorArticleId + "&amp;id=" + abVendorArticleId;
					if (website.getOptimisationMode() == WebSite.OPTIMISATION_MODE_COMPILE_SPEED)
					{
						clickLocation=website.getArticleMenu().getPageForVendorArticle(abVendorArticleId);
					}
					if (clickLocation == null) { clickLocation = "detail.jsp?id=" + abVendorArticleId; }
				}
				else
				{
					// Set links are built from the shortDescription argument, not from the row's
					// own description, and have no detail.jsp fallback.
					clickLocation = ArticleMenu.getPageName(website, shortDescription, false) + "?id=" + abVendorArticleId + "&pg=1&set=" + abNumInSet;
					if (website.getOptimisationMode() == WebSite.OPTIMISATION_MODE_COMPILE_SPEED)
					{
						clickLocation=website.getArticleMenu().getPageForVendorArticle(abVendorArticleId);
					}
				}
				
				vendorArticleId=(Integer)abRow.get("vendor_article_id");

				qty = 1;
				if (qtys != null && qtys.containsKey(vendorArticleId))
				{   /* There is a specific quantity to set for this item */
					// The map value is parsed from its string form, so a non-numeric value throws
					// NumberFormatException.
					qty = Integer.parseInt("" + qtys.get(vendorArticleId));
				}
				
				// Only order type 5051 allows ordering when out of stock.
				isAllowOutOfStockOrdering=(abOrderType == ArticleDetail.ORDER_TYPE_IN_AND_OUT_STOCK);
				qtyInBasket=userSession.getShoppingBasket().getQuantityInBasket(abParentVendorArticleId, vendorArticleId);
				
				paramTransLineId=0; // 0 if not entered, shopping basket line id if entered - doesn't exist for lateral pages
				
				// PUT into a hash with instance number for unique and array of parameters above
				ArrayList<Object> params=new ArrayList<Object>();
				
				// The list is positional: parent id, article id, classification id, out of stock
				// flag, quantity, then quantity in basket. Whatever reads these stored params back
				// must use the same order.
				params.add(abParentVendorArticleId);
				params.add(vendorArticleId);
				params.add(abVendorArticleClsfnId);
				params.add(isAllowOutOfStockOrdering);
				params.add(abQuantity);
				params.add(qtyInBasket);
				
				// This strips a leading code only from the displayed text. For example, "AB1.
				// Widget" has a '.' in its first five characters and becomes "Widget". The link
				// built above still uses the unstripped description.
				if (abShortDescription.length() > 5 && abShortDescription.substring(0,5).indexOf(".") > -1)
				{    /* Remove the product code from the product description */
					abShortDescription=abShortDescription.substring(abShortDescription.indexOf(".") + 1).trim();
				}
				
				// put current instance count and parameter list into hash
				indexSeqParams.put(new Integer(seq), params); // so the level 2 page doesn't need to go to the database

				if (useTables)
				{
					builder.append("<td class=\"positiontilewrap\">");
				}
				
				if (v2)
				{
					builder.append("<li class=\"stockThumb\">");
				}
				
				// Without a supplied connection and not v2, use the original thumbnail drawing
				if (conn == null && !v2)
				{	
					builder.append(HTMLComponents.getDrawStockThumbHTML(request, userSession, vendorArticleId, abBlobStorageId, abShortDescription,
														  clickLocation, abDiscountSchemeDescString, abPriceDescriptionPrefix,
														  abDiscPrice, abUnitPrice, abRrp, seq++, abParentVendorArticleId,
														  abVendorArticleClsfnId, paramTransLineId, abQuantity, qtyInBasket,
														  isAbArticleSet, isAllowOutOfStockOrdering, allowThisUpdate, type, abBlobStorageCreatedOn,
														  numRatings, averageRating, v2));
				}
				else
				{
					builder.append(HTMLComponents2.getDrawStockThumbHTML(conn, request, userSession, vendorArticleId, abBlobStorageId, abShortDescription,
														  clickLocation, abDiscountSchemeDescString, abPriceDescriptionPrefix,
														  abDiscPrice, abUnitPrice, abRrp, seq++, abParentVendorArticleId,
														  abVendorArticleClsfnId, paramTransLineId, abQuantity, qtyInBasket,
														  isAbArticleSet, isAllowOutOfStockOrdering, allowThisUpdate, type, abBlobStorageCreatedOn,
														  numRatings, averageRating, "", "", "", "", 0.0f, 0,  "", abOrderType,
														  false, qty));
				}

				if (v2)
				{
					builder.append("</li>");
				}
				
				if (useTables)
				{
					builder.append("</td>");
				}
				
				// For example, with numAcross 4 a row break is written after the 4th, 8th and
				// later items.
				if (counter >= numAcross)
				{
					if (useTables)
					{
						if (type == ARTICLE_LIST_TYPE_LINKED_PRODUCTS_PAGE)
						{
							builder.append("</tr><tr><td class=\"linkedproductsrowdivider\"><img src=\"" + website.getImagePath("spacer.gif") + "\" width=\"1\" height=\"1\"/></td>");
						}
						builder.append("</tr><tr valign=\"top\">");
					}
					
					counter=0;
				}
			}
		}
		
		// Set index parameters in a hashtable keyed by instance count in the session for retrieval
		// on the level 2 page (after form is submitted)
		userSession.setIndexSeqParams("" + type, indexSeqParams);
		
	  // End building table
		if (totalCount > 0 && useTables)
		{
			// This closes the row left open by the last break or by the final partial row and adds
			// a spacer spanning numAcross columns. It is written only when at least one article
			// was drawn.
			builder.append("</tr><tr><td colspan='" + numAcross + "'><img src='" + website.getImagePath("spacer.gif") + "' alt='' " + 
							"class='height10 width1' /></td></tr>");
		}
		if (totalCount > 0 && v2)
		{
			builder.append("</ul>");
		}

		return builder.toString();
	}

	
	/**
	 * Reads an extras personalisation form file from disk and merges it with default values before
	 * returning the result for display on the screen
	 * @param personalisationFile the file to read onto the screen
	 * @return the file, merged with default values from an article, ready for display
	 */
	public StringBuffer readPersonalisationFormAndApplyDefaultValues(File personalisationFile) throws IOException
	{
		StockDetailPageModel pageModel = (StockDetailPageModel)this.pageModel;
		ArrayList<Pair> paramsList = pageModel.getFormElementsFromMessageText();
		ArrayList<Pair> personalisationUserDefinedConstants = pageModel.getPersonalisationUserDefinedConstants();
		return readPersonalisationFormAndApplyDefaultValues(personalisationFile, paramsList, personalisationUserDefinedConstants);
	}
	
	/** Reads an extras personalisation form file from disk and merges it with default values before
	 * returning the result for display on the screen
	 * @param personalisationFile the file to read onto the screen
	 * @return the file, merged with default values from an article, ready for display
	 * @see #readPersonalisationFormAndApplyDefaultValues(File)
	 */
	public static StringBuffer readPersonalisationFormAndApplyDefaultValues(File personalisationFile, ArrayList<Pair> paramsList,
																		    ArrayList<Pair> personalisationUserDefinedConstants) throws IOException
	{
		// Get the file contents
		String pf = new String(FileHelper.readSmallFile(personalisationFile));
		
		// Get the personalisation user defined constants
		if (personalisationUserDefinedConstants != null && personalisationUserDefinedConstants.size() > 0)
		{   // User defined constants found - substitute them into the form
			String paramName;
			String paramValue;
			
			for(int i=0; i < personalisationUserDefinedConstants.size(); i++)
			{
				paramName = personalisationUserDefinedConstants.get(i).get(0) + "";
				if (paramName != null)
				{
					paramValue = personalisationUserDefinedConstants.get(i).get(1) + "";
					// Constants replace text in the form file only, before the script is appended.
					// Replacements run in list order, so one value may create another constant's
					// name.
					pf = StringHelper.replace(pf, paramName, paramValue);
				}
			}
		}
		
		
		// Start with the form contents...
		StringBuffer psb = new StringBuffer(pf);
		// ...then, set the defaults
		String paramName, paramValue, paramRadioButtonId;
		
		psb.append("\n<script type=\"text/javascript\" language=\"JavaScript\">");

		
		for(int i=0; i < paramsList.size(); i++)
		{
			paramName = paramsList.get(i).get(0) + "";
			
			if (paramName != null)
			{
				// The prefix check ignores case, so irform_ names are included too.
				if (paramName.toUpperCase().startsWith("IRFORM_"))
				{   // Only params that were on the original form
					paramValue = paramsList.get(i).get(1) + "";
					// For example, IRFORM_SIZE with value L targets the element id
					// "IRFORM_SIZE_L".
					paramRadioButtonId = paramName + "_" + paramValue;
					
					psb.append("\n  document.extrasform[\"" + escapeJavaScriptString(paramName) + "\"].value=\"" + escapeJavaScriptString(paramValue) + "\";");
					
					// If this param is a radio button and this one is active, mark this one as checked (if it exists)
					if (paramValue != null && !paramValue.equals(""))
					{
						// The existence check stops the script failing in the browser when no
						// radio button matches that value.
						psb.append("\n  if (document.getElementById(\"" + escapeJavaScriptString(paramRadioButtonId) + "\")) { " +
								      "document.getElementById(\"" + escapeJavaScriptString(paramRadioButtonId) + "\").checked = true; }");
					}
				}
			}
		}
		psb.append("\n</script>");
		
		return psb;
	}

	/**
	 * Escapes a value for use inside a double or single quoted JavaScript string literal
	 * embedded in an HTML script block
	 */
	private static String escapeJavaScriptString(String s)
	{
		// s must not be null. The callers above always pass concatenated strings.
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '\\': sb.append("\\\\"); break;
				case '"': sb.append("\\\""); break;
				case '\'': sb.append("\\'"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				case '<':
				case '>':
				case '&':
					sb.append(String.format("\\u%04X", (int) c));
					break;
				default:
					// Control characters and U+2028/U+2029 are escaped because older JavaScript
					// engines treat the last two as line ends inside a string literal.
					if (c < 0x20 || c == 0x2028 || c == 0x2029)
					{
						sb.append(String.format("\\u%04X", (int) c));
					}
					else
					{
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}
	
	/*
	 *  Retrieve the brand logo HTML
	 */
	public String getBrandLogoHtml()
	{
		String brandHTML="";

		try
		{
			String brandToUse=null;
			String brandName=((StockDetailPageModel)this.pageModel).getBrand();
			
			// Spaces become hyphens, so "Acme Tools" looks for brandAcme-Tools with each
			// extension.
			brandName=StringHelper.replace(brandName, " ", "-");
			
			String brandImageName="brand" + brandName;

			// Check default and then lower case
			if (new File(userSession.getWebSite().getWebSitePath() + "images",  brandImageName + ".gif").exists())
			{
				brandToUse=brandImageName + ".gif";
			}
			else
			{
				if (new File(userSession.getWebSite().getWebSitePath() + "images",  brandImageName.toLowerCase() + ".gif").exists())
				{
					brandToUse=brandImageName.toLowerCase() + ".gif";
				}
				else
				{
					if (new File(userSession.getWebSite().getWebSitePath() + "images",  brandImageName + ".jpg").exists())
					{
						brandToUse=brandImageName + ".jpg";
					}
					else
					{
						if (new File(userSession.getWebSite().getWebSitePath() + "images",  brandImageName.toLowerCase() + ".jpg").exists())
						{
							brandToUse=brandImageName.toLowerCase() + ".jpg";
						}
						else
						{
							if (new File(userSession.getWebSite().getWebSitePath() + "images",  brandImageName + ".png").exists())
							{
								brandToUse=brandImageName + ".png";
							}
							else
							{
								if (new File(userSession.getWebSite().getWebSitePath() + "images",  brandImageName.toLowerCase() + ".png").exists())
								{
									brandToUse=brandImageName.toLowerCase() + ".png";
								}
							}
						}
					}
				}
			}

			if (brandToUse != null)
			{	
				brandHTML="<span id=\"brandimagearea\"><img id=\"brandimage\" src=\"images/" + brandToUse +"\"></span>";
			}
		}
		catch (Exception ee)
		{
			// Any failure, such as a missing brand or path, is logged and leaves the logo empty.
			userSession.getWebSite().writeToLog(ee);
		}
		return brandHTML;
	}

	
	public String getProductTagsHTML(UserSession userSession, int tagSetHdrid, boolean includeText)
	{
		int vendorarticleid=((StockDetailPageModel)this.pageModel).getVendorArticleId();
		// Tags are for the page model's article. The userSession argument is passed through, not
		// this view's session.
		return HTMLComponents2.getProductTagsHTML(userSession, vendorarticleid, tagSetHdrid, includeText);
	}
	
}
