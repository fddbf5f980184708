package co.obvanex.model.website;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.helpers.ArrayHelper;
import co.obvanex.model.website.page.controller.StockDetailPageController;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class HTMLComponents2 {

	private static String getAddToBasketHTML(WebSite website, String type,
			int seq, double quantityAvailable, double quantityInBasket,
			boolean listLayout, int vendorArticleId) {
		// Delegates with a null connection.
		return getAddToBasketHTML(null, website, type, seq, quantityAvailable,
				quantityInBasket, listLayout, vendorArticleId);
	}

	private static String getAddToBasketHTML(Connection conn, WebSite website,
			String type, int seq, double quantityAvailable,
			double quantityInBasket, boolean listLayout, int vendorArticleId) {
		// The quantity box defaults to 1.
		return getAddToBasketHTML(conn, website, type, seq, quantityAvailable,
				quantityInBasket, listLayout, vendorArticleId, 1);
	}

	private static String getAddToBasketHTML(Connection conn, WebSite website,
			String type, int seq, double quantityAvailable,
			double quantityInBasket, boolean listLayout, int vendorArticleId,
			int qty) {

		String qtyPlusMinusDivName = "qtyPlusMinus" + seq;

		String addToBasketHTML = "";
		addToBasketHTML += "\n<li class=\"" + (listLayout ? "qtycatpagelist" : "qtycatpage") + " productqty" + (listLayout ? " catpagelistlayout" : "") + "\" >";
		addToBasketHTML += "<a class=\"listingqtyminus\" href=\"javascript:qty_minus('"
				+ qtyPlusMinusDivName
				+ "', "
				+ (quantityAvailable - quantityInBasket <= 0 ? 0 : 1)
				+ ")\"> "
				+ website.getText(conn, "listingquantityminus", "-")
				+ " </a>";
		addToBasketHTML += "<input type=\"text\" class=\"inputitem_productqty\" name=\"qty\" id=\""
				+ qtyPlusMinusDivName
				+ "\" value=\""
				+ (qty)
				+ "\" size=\"1\" />";
		// the plus link allows at most 99 or the quantity still available
		addToBasketHTML += "<a class=\"listingqtyplus\" href=\"javascript:qty_plus('"
				+ qtyPlusMinusDivName
				+ "', "
				+ (quantityAvailable - quantityInBasket > 99 ? 99
						: new BigDecimal(quantityAvailable - quantityInBasket)
								.intValue())
				+ ")\"> "
				+ website.getText(conn, "listingquantityplus", "+")
				+ " </a>";
		addToBasketHTML += "</li>";
		

		// The id combines type and seq, so seq must differ between products of one type on a page.
		String addButtonId = "addbutton_" + type + "_" + seq;
		addToBasketHTML += "\n<li class=\"stockthumbaddbutton\"><a id=\""
				+ addButtonId + "\""
				+ "name=\"updbasket\" href=\"javascript:addToBasket(" + type
				+ "," + seq + "," + vendorArticleId + ");\" class=\"catpageaddtobasket" + (listLayout ? "listlayout" : "") + "\">" 
				+ (listLayout ? website.getText(conn, "listingaddlistmini",
						"Add to Basket") : (website.getText(conn,
						"listingaddthumbmini", "Add"))) + " </a></li>";
		
		
		return addToBasketHTML;

	}

	public static String getQtyInYourBasketHTML(double quantityInBasket) {
		StringBuffer output = new StringBuffer();
		output.append("\n<li class=\"basketqty\">");
		output.append("<a href=\"basket.jsp\">");
		output.append("<div class=\"text_qtyinbasket\" >");
		// Fractions are truncated, so 1.5 shows as 1.
		output.append(new BigDecimal(quantityInBasket).intValue()
				+ " in your basket");
		output.append("</div>");
		output.append("</a>");
		output.append("</li>");
		return output.toString();
	}

	public static String getQtyAvailableHTML(double quantityAvailable) {
		StringBuffer output = new StringBuffer();
		output.append("<div class=\"text_qtyinbasket\" >");
		// Zero or negative availability shows "Sold Out!".
		if (quantityAvailable > 0) {
			output.append(new BigDecimal(quantityAvailable).intValue()+" available");
		} else {
			output.append("Sold Out!");
		}
		output.append("</div>");
		return output.toString();
	}

	public static String getInStockIndicatorAndQtyInBasketHTML(
			UserSession userSession, String type, int seq,
			int parentVendorArticleId, int vendorArticleId) throws SQLException {
		// Basket and stock quantities are keyed by both parent and vendor article id, but the
		// order type below uses only the vendor article id.
		double quantityInBasket = userSession.getShoppingBasket()
				.getQuantityInBasket(parentVendorArticleId, vendorArticleId);
		double quantityAvailable = userSession.getArticleDetail().getQuantity(
				parentVendorArticleId, vendorArticleId);
		
		
		int orderType = userSession.getArticleDetail().getOrderType(
				vendorArticleId);
		// order type 5051 allows ordering when out of stock
		boolean allowOutOfStockOrdering = orderType == 5051;

		return getInStockIndicatorAndQtyInBasketHTML(userSession, type, seq,
				quantityAvailable, quantityInBasket, allowOutOfStockOrdering,
				vendorArticleId);
	}

	public static String getInStockIndicatorAndQtyInBasketHTML(
			UserSession userSession, String type, int seq,
			double quantityAvailable, double quantityInBasket,
			boolean allowOutOfStockOrdering, int vendorAticleId)
			throws SQLException {
		return getInStockIndicatorAndQtyInBasketHTML(null, userSession, type,
				seq, quantityAvailable, quantityInBasket,
				allowOutOfStockOrdering, vendorAticleId);
	}

	public static String getInStockIndicatorAndQtyInBasketHTML(
			Connection conn, UserSession userSession, String type, int seq,
			double quantityAvailable, double quantityInBasket,
			boolean allowOutOfStockOrdering, int vendorAticleId)
			throws SQLException {
		return getInStockIndicatorAndQtyInBasketHTML(conn, userSession, type,
				seq, quantityAvailable, quantityInBasket,
				allowOutOfStockOrdering, vendorAticleId, 1);
	}

	public static String getInStockIndicatorAndQtyInBasketHTML(
			Connection conn, UserSession userSession, String type, int seq,
			double quantityAvailable, double quantityInBasket,
			boolean allowOutOfStockOrdering, int vendorAticleId, int qty)
			throws SQLException {
		WebSite website = userSession.getWebSite();

		// Only type "0" with index layout mode 1 uses the list layout. The type must not be null,
		// because equals is called on it.
		boolean listLayout = type.equals("0")
				&& userSession.getIndexLayoutMode() == 1;
		String html = "";
		html += "<ul class=\"formwrapper\">";
		html += getInStockIndicatorHTML(website, quantityAvailable,
				quantityInBasket, allowOutOfStockOrdering, listLayout);
		if (quantityInBasket > 0) {
			html += getQtyInYourBasketHTML(quantityInBasket);
		}

		// The quantity box and add button appear when stock remains, out-of-stock ordering is
		// allowed, or the site always shows in stock. They are hidden when the session owns an
		// active gift list.
		if ((quantityAvailable - quantityInBasket > 0 || allowOutOfStockOrdering || website
				.isAllwaysShowInStock())
				&& (!userSession.hasActiveGiftList() || !userSession
						.isGiftListOwner())) {

			if (website.getShowQuantityAvailable()
					&& (quantityAvailable - quantityInBasket > 0)) {
				// The cast truncates, so 3.9 remaining shows as 3.
				html += "<li class=\"stockQuantity\">"
						+ (int) (quantityAvailable - quantityInBasket)
						+ " In stock </li>";

			}
			html += getAddToBasketHTML(conn, website, type, seq,
					quantityAvailable, quantityInBasket, listLayout,
					vendorAticleId, qty);
		}
		html += "</ul>";
		return html;
	}

	public static String getInStockIndicatorHTML(WebSite website,
			double quantityAvailable, double quantityInBasket,
			boolean allowOutOfStockOrdering, boolean listLayout) {
		String html = "\n<li class=\"stockStatus"
				+ (listLayout ? "Format4" : "") + "\" >";
		// Always-show-in-stock overrides the stock count, so the in-stock text appears even at
		// zero.
		if (!allowOutOfStockOrdering && !website.isAllwaysShowInStock()
				&& quantityAvailable - quantityInBasket <= 0) {
			html += website.getOutOfStockString();
		} else if (!website.isAllwaysShowInStock()
				&& !(quantityAvailable - quantityInBasket > 0)) {
			if (allowOutOfStockOrdering
					&& quantityAvailable - quantityInBasket <= 0) {
				html += website.getAvailableToOrderString();
			}
		} else {
			html += website.getInStockString();
		}
		html += "</li>";
		return html;
	}

	public static String getInStockIndicatorHTMLDetail(WebSite website,
			double quantityAvailable, double quantityInBasket,
			boolean allowOutOfStockOrdering, boolean listLayout) {
		boolean allInBasket = false;
		// This is checked before the basket quantity may be zeroed below, so it compares the real
		// basket amount. Exact double equality is required.
		if (quantityInBasket == quantityAvailable) {
			allInBasket = true;
		}
		// When the site excludes basket quantities, stock status is judged on the full available
		// amount, so items already in the basket still count as in stock.
		if (!website.isIncludeBasketQtyWhenDisplayingOutOfStockMsg()) {
			quantityInBasket = 0;
		}
		String html = "<li class=\"stockStatus" + (listLayout ? "Format4" : "")
				+ "\" >";
		if (!allowOutOfStockOrdering && !website.isAllwaysShowInStock()
				&& quantityAvailable - quantityInBasket <= 0) {
			html += website.getOutOfStockString();
		} else if (!website.isAllwaysShowInStock()
				&& !(quantityAvailable - quantityInBasket > 0)) {

			if (allowOutOfStockOrdering
					&& quantityAvailable - quantityInBasket <= 0) {
				html += website.getAvailableToOrderString();
			}

		} else if (allInBasket) {
			html += website.getStockInBasketString();
		} else if (website.getShowQuantityAvailable()) {
			// This shows the total available, not available minus basket.
			html += (int) quantityAvailable + " "
					+ website.getInStockString();
		} else {
			html += website.getInStockString();
		}
		html += "</li>";
		return html;

	}

	public static String getRefineCategoriesHTML(UserSession userSession) {
		Hashtable<String, Pair> navigationCategory = userSession
				.getNavigationRefinementSettings().getRefinementCategoryInfo();
		// Returns null, not an empty list, when there are no categories. Callers must handle null.
		if (navigationCategory == null || navigationCategory.size() == 0)
			return null;

		Vector sortedKeys = ArrayHelper.getSortedKeys(navigationCategory);
		if (sortedKeys.size() == 0)
			return null;

		boolean isDetailPage = userSession.getWebController()
				.getCurrentPageController() instanceof StockDetailPageController;

		String htmlOutput = "<ul>";
		for (int i = 0; i < sortedKeys.size(); i++) {
			htmlOutput += "<li>";
			String pageName = "";
			int qty = 1;
			// On a detail page every link goes to the last page name and the count stays 1.
			if (isDetailPage)
				pageName = userSession.getNavigationRefinementSettings()
						.getLastPageName();
			else {

				Pair pair = navigationCategory.get(sortedKeys.get(i));
				// The pair holds the vendor article id at index 0 and the count at index 1, both
				// as Integer.
				int vaId = (Integer) pair.get(0);
				qty = (Integer) pair.get(1);
				pageName = userSession.getWebSite().getArticleMenu()
						.getPageForVendorArticle(vaId);
				if (pageName == null)
					pageName = "";

				// This keeps the name up to and including ".irc" and drops the rest, e.g.
				// "shoes.irc?a=1" becomes "shoes.irc".
				int idx = pageName.indexOf(".irc");
				if (idx > -1)
					pageName = pageName.substring(0, idx + 4);
			}
			String queryString = userSession
					.getNavigationRefinementSettings()
					.getRefinementAsQueryString(false, true, true, true, true,
							true, true, true, false);

			if(queryString==null)
				queryString="";
			htmlOutput += "<a href=\""
					+ pageName
					+ (queryString.trim().equals("") ? "" : ("?" + queryString))
					+ "\" >" + sortedKeys.get(i) + " (" + qty + ")</a>";
			htmlOutput += "</li>";
		}
		htmlOutput += "</ul>";

		return htmlOutput;
	}

	public static String getRefineOptionsHTML(HttpServletRequest request,
			UserSession userSession, int level) {
		return getRefineOptionsHTML(request, userSession, level, false);

	}

}
