package co.obvanex.model.website;
import co.obvanex.model.utils.Pair;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

// Builds HTML fragments for page headers, group thumbnails and stock thumbnails, and supplies
// overloads that fill in defaults and look up connection-dependent values.
public class HTMLComponents2 {

	/**
	 * pageTitleText must not be null, or equals throws. The text "null" is treated as absent, the
	 * same as an empty string.
	 */
	public static String getDrawContainerHeaderHTML(UserSession userSession, String pageTitle, String pageTitleText, String pageTitleImage) {



		StringBuffer output = new StringBuffer();
		output.append("<h1>" + pageTitle + "</h1>");


		// The image is optional. Null or empty skips the img tag.
		if (pageTitleImage != null && !pageTitleImage.equals("")) {
			output.append("<img src=\"" + pageTitleImage + "\" alt=\"\" />");
		}

		if (!pageTitleText.equals("") && !pageTitleText.equals("null")) {
			output.append("\n<div id=\"pageTitleText\">" + pageTitleText + "</div>");
		}

		return output.toString();
	}



	public static Pair getDrawGroupThumbHTML(HttpServletRequest request, UserSession userSession, Hashtable row, int vendorArticleId, boolean enableGroupImagePadding) {

		// Returns null when getting the connection or rendering throws. The exception is only
		// logged.
		Pair thumbPair = null;
		Connection conn = null;
		try {
			conn = userSession.getWebSite().getConnection();

			thumbPair = getDrawGroupThumbHTML(conn, request, userSession, row, vendorArticleId, enableGroupImagePadding);

		} catch (Exception ee) {
			userSession.getWebSite().writeToLog(ee);
		} finally {
			if (conn != null) {
				try {
					// A failure to release is ignored so it cannot replace the result already
					// built.
					userSession.getWebSite().releaseConnection(conn);
				} catch (Exception e) {
					//Do nothing
				}
			}
		}

		return thumbPair;
	}
	public static Pair getDrawGroupThumbHTML(Connection conn, HttpServletRequest request, UserSession userSession, Hashtable row, int vendorArticleId, boolean enableGroupImagePadding) {


		StringBuffer output = new StringBuffer();
		int counterIncrement = 0;

		//Get the Parent Image

		WebSite website = userSession.getWebSite();
		
		int groupSize = website.getGroupThumbSize();
		String parentImageName = "";

		try {
			// On failure the name stays "" and the default group image is used.
			parentImageName = website.getArticleMenu().getGroupImageName(vendorArticleId, groupSize);

		} catch (Exception e1) {
			website.writeToLog("HTMLComponents.getDrawGroupThumbHTML(): Could not read parentImageName for vendorArticleId: " + vendorArticleId + ". Reason: " + e1.getMessage());
		}

		//Kludge nasties
		if (parentImageName.indexOf("/cache/") > -1) {
			parentImageName = parentImageName.substring(parentImageName.indexOf("/cache/") + 1).trim();
		}
		if (request.getRemoteHost().indexOf("192.168") > -1 || request.getRemoteHost().indexOf("127.0.0.1") > -1 || (request.getRemoteHost().indexOf("localhost") > -1 && !parentImageName.trim().equals(""))) {
			// For local or 192.168 requests the name is rebuilt from whatever follows the first
			// "cache/". For example, "cache/a.png" stays "cache/a.png". Localhost is only
			// rewritten when the name is non-empty.
			parentImageName = "cache/" + parentImageName.substring(parentImageName.indexOf("cache/") + 6).trim();
		}

		if (parentImageName != null && parentImageName.indexOf("img.vendorcdn.example") > -1) {
			// Every ".png" in the name gets the size suffix. With a group thumb size of 150,
			// "x.png" becomes "x_150_4.png".
			parentImageName = parentImageName.replace(".png", "_" + website.getGroupThumbSize() + "_" + "4.png");
		}




		//Get the Short Description
		String shortDesc = "" + (row != null ? row.get("vendor_article_short_desc") : "No description");
		// A null row gives "No description". A row without the key gives the text "null". A
		// leading number ending in a dot within the first five characters is dropped, so "12.
		// Shirts" becomes "Shirts".
		if (shortDesc.length() > 5 && shortDesc.substring(0, 5).indexOf(".") > -1) {
			shortDesc = shortDesc.substring(shortDesc.substring(0, 5).indexOf(".") + 1).trim();
		}
		//Max Length check
		if (website.getWebsiteProductDescriptionLength() > 0) {
			if (shortDesc.length() > website.getWebsiteProductDescriptionLength()) {
				// A limit of zero or less means no truncation. With a limit of 10, "Summer dresses
				// sale" becomes "Summer dre...", so the result can be up to three characters
				// longer than the limit.
				shortDesc = shortDesc.substring(0, website.getWebsiteProductDescriptionLength()).trim() + "...";
			}
		}

		//Generate the link        
		String link = "";
		if (row != null) {
			// The link stays empty when row is null.
			link = ArticleMenu.getPageName(website, shortDesc, false) + "?pid=" + row.get("parent_vendor_article_id") + "&amp;id=" + row.get("vendor_article_id");

			if (website.getOptimisationMode() == WebSite.OPTIMISATION_MODE_COMPILE_SPEED) {
				// In compile-speed mode the built link is discarded. The row must hold
				// vendor_article_id as an Integer for this cast.
				link = website.getArticleMenu().getPageForVendorArticle((Integer) row.get("vendor_article_id"));
			}
		}

		//Check the full text
		int fullGroupWidth = website.getNumStockItemsAcross();
		String fullText = "";
		try {
			// On an SQL failure fullText stays "", so the layout without text is drawn.
			fullText = userSession.getArticleDetail().getFullText(conn, vendorArticleId);
		} catch (SQLException e) {
			website.writeToLog("HTMLComponents.getDrawGroupThumbHTML(): Could not read fullText for vendorArticleId: " + vendorArticleId + ". Reason: " + e.getMessage());
		}

		// The literal text "null" counts as no full text, the same as an empty string. Both use
		// the plainer layout below.
		if (!fullText.equals("") && !fullText.equals("null") && website.isShowTextUnderGroups()) {
			// A group with full text takes a whole row. With 4 items across, the caller's counter
			// is advanced by 3 extra cells.
			counterIncrement += fullGroupWidth - 1;

			output.append("<ul class=\"" + shortDesc + " groupthumbwrapper\">");
			output.append("\n<li class=\"groupimage\"><a href=\"" + link + "\" >");
			// Existence is checked relative to the web site path, after the rewrites above.
			if ((new File(website.getWebSitePath(),parentImageName)).exists()) {
				output.append("<img  src=\"" + parentImageName + "\" class=\"stockgroupcell\" alt=\"" + shortDesc + "\" title=\"" + shortDesc + "\" />");
			} else {
				output.append("<img align=\"left\" src=\"" + website.getImagePath("ImageDefaultGroup.jpg") + "\" alt=\"" + shortDesc + "\" title=\"" + shortDesc + "\" class=\"stockgroupcell\" />");
			}
			output.append("</a></li>\n");
			output.append("<li class=\"groupname\"><a href=\"" + link + "\" >" + shortDesc + "</a></li>\n<li class=\"groupFullText\">" + fullText + "</li>");
			output.append("\n</ul>");
		} else {
			output.append("<ul class=\"" + shortDesc + " groupthumbwrapper\">");
			output.append("\n<li class=\"groupimage\"><a href=\"" + link + "\" >");
			if ((new File(website.getWebSitePath(),parentImageName)).exists()) {
				output.append("<img src=\"" + parentImageName + "\" class=\"noBorder\" alt=\"" + shortDesc + "\" title=\"" + shortDesc + "\" />");
			} else {
				output.append("<img src=\"" + website.getImagePath("defaultgroup.png") + "\" alt=\"" + shortDesc + "\" title=\"" + shortDesc + "\" class=\"noBorder\" />");
			}
			output.append("</a></li>");
			output.append("\n<li class=\"groupname\"><a href=\"" + link + "\" class=\"grouptextnew\">" + shortDesc + "</a></li>");
			output.append("\n</ul>");
		}
		// The first element is the HTML and the second is the extra cell count. It is 0 unless the
		// full-text layout was used.
		return new Pair(output.toString(), new Integer(counterIncrement));
	}



	public static String getDrawStockThumbHTML(HttpServletRequest request, UserSession userSession,
			int vendorArticleId, int abBlobStorageId, String abShortDescription, String abClickLocation,
			String abDiscountSchemeDescString, String abPriceDescriptionPrefix, float abDiscPrice,
			float abUnitPrice, float rrp, int seq, int parentVendorArticleId, int vendorArticleClsfnId,
			int paramTransLineId, double quantityAvailable, double quantityInBasket, boolean isArticleSet, boolean isAllowOutOfStockOrdering,
			boolean allowUpdates, long blobStorageCreatedOn) throws SQLException {

		// Defaults type and both rating values to 0.
		return getDrawStockThumbHTML(request, userSession, vendorArticleId,
				abBlobStorageId, abShortDescription, abClickLocation,
				abDiscountSchemeDescString, abPriceDescriptionPrefix, abDiscPrice,
				abUnitPrice, rrp, seq, parentVendorArticleId, vendorArticleClsfnId,
				paramTransLineId, quantityAvailable, quantityInBasket, isArticleSet, isAllowOutOfStockOrdering,
				allowUpdates, 0, blobStorageCreatedOn, 0, 0);
	}

	public static String getDrawStockThumbHTML(HttpServletRequest request, UserSession userSession,
			int vendorArticleId, int abBlobStorageId, String abShortDescription, String abClickLocation,
			String abDiscountSchemeDescString, String abPriceDescriptionPrefix, float abDiscPrice,
			float abUnitPrice, float abRrp, int seq, int parentVendorArticleId, int vendorArticleClsfnId,
			int paramTransLineId, double quantityAvailable, double quantityInBasket, boolean isArticleSet, boolean isAllowOutOfStockOrdering,
			boolean allowUpdates, int type, long blobStorageCreatedOn, int numRatings, int averageRating) throws SQLException {

		// Defaults the pva fields and barcode to empty strings, and the pva price and minimum pack
		// quantity to 0.
		return getDrawStockThumbHTML(request, userSession, vendorArticleId,
				abBlobStorageId, abShortDescription, abClickLocation,
				abDiscountSchemeDescString, abPriceDescriptionPrefix, abDiscPrice,
				abUnitPrice, abRrp, seq, parentVendorArticleId, vendorArticleClsfnId,
				paramTransLineId, quantityAvailable, quantityInBasket, isArticleSet, isAllowOutOfStockOrdering,
				allowUpdates, type, blobStorageCreatedOn, numRatings, averageRating, "", "", "", "", 0f, 0, "");
	}

	public static String getDrawStockThumbHTML(HttpServletRequest request, UserSession userSession,
			int vendorArticleId, int abBlobStorageId, String abShortDescription, String abClickLocation,
			String abDiscountSchemeDescString, String abPriceDescriptionPrefix, float abDiscPrice,
			float abUnitPrice, float abRrp, int seq, int parentVendorArticleId, int vendorArticleClsfnId,
			int paramTransLineId, double quantityAvailable, double quantityInBasket, boolean isArticleSet, boolean isAllowOutOfStockOrdering,
			boolean allowUpdates, int type, long blobStorageCreatedOn, int numRatings, int averageRating, 
			String pvaVendorArticleCode, String pvaBarcode, String pvaManufacturerCode, String pvaGroupCode,
			float pvaPrice, int pvaMinQtyPerPack, String barcode) throws SQLException {
		// Stays null when the connection or rendering fails. Callers get null, not an exception.
		String html = null;
		Connection conn = null;
		try {
			conn = userSession.getWebSite().getConnection();
			html = getDrawStockThumbHTML(conn, request, userSession, vendorArticleId, 
					abBlobStorageId, abShortDescription, abClickLocation, abDiscountSchemeDescString, abPriceDescriptionPrefix, abDiscPrice, 
					abUnitPrice, abRrp, seq, parentVendorArticleId, vendorArticleClsfnId,
					paramTransLineId, quantityAvailable, quantityInBasket, isArticleSet, isAllowOutOfStockOrdering,
					allowUpdates, type, blobStorageCreatedOn, numRatings, averageRating, pvaVendorArticleCode, pvaBarcode, 
					pvaManufacturerCode, pvaGroupCode, pvaPrice, pvaMinQtyPerPack, barcode);

		} catch (Exception ee) {
			userSession.getWebSite().writeToLog(ee);
		} finally {
			if (conn != null) {
				try {
					userSession.getWebSite().releaseConnection(conn);
				} catch (Exception e) {
					//Do nothing
				}
			}
		}
		return html;

	}

	public static String getDrawStockThumbHTML(Connection conn, HttpServletRequest request, UserSession userSession,
			int vendorArticleId, int abBlobStorageId, String abShortDescription, String abClickLocation,
			String abDiscountSchemeDescString, String abPriceDescriptionPrefix, float abDiscPrice,
			float abUnitPrice, float abRrp, int seq, int parentVendorArticleId, int vendorArticleClsfnId,
			int paramTransLineId, double quantityAvailable, double quantityInBasket, boolean isArticleSet, boolean isAllowOutOfStockOrdering,
			boolean allowUpdates, int type, long blobStorageCreatedOn, int numRatings, int averageRating, 
			String pvaVendorArticleCode, String pvaBarcode, String pvaManufacturerCode, String pvaGroupCode,
			float pvaPrice, int pvaMinQtyPerPack, String barcode) throws SQLException {

		// Looks up the order type on the same connection before delegating.
		int orderType = userSession.getArticleDetail().getOrderTypeDomainId(conn, vendorArticleId);
		return getDrawStockThumbHTML(conn, request, userSession, vendorArticleId,
				abBlobStorageId, abShortDescription, abClickLocation,
				abDiscountSchemeDescString, abPriceDescriptionPrefix, abDiscPrice,
				abUnitPrice, abRrp, seq, parentVendorArticleId, vendorArticleClsfnId,
				paramTransLineId, quantityAvailable, quantityInBasket, isArticleSet, isAllowOutOfStockOrdering,
				allowUpdates, type, blobStorageCreatedOn, numRatings, averageRating,
				pvaVendorArticleCode, pvaBarcode, pvaManufacturerCode, pvaGroupCode, pvaPrice, pvaMinQtyPerPack, barcode, orderType);

	}

	public static String getDrawStockThumbHTML(Connection conn, HttpServletRequest request, UserSession userSession,
			int vendorArticleId, int abBlobStorageId, String abShortDescription, String abClickLocation,
			String abDiscountSchemeDescString, String abPriceDescriptionPrefix, float abDiscPrice,
			float abUnitPrice, float abRrp, int seq, int parentVendorArticleId, int vendorArticleClsfnId,
			int paramTransLineId, double quantityAvailable, double quantityInBasket, boolean isArticleSet, boolean isAllowOutOfStockOrdering,
			boolean allowUpdates, int type, long blobStorageCreatedOn, int numRatings, int averageRating, 
			String pvaVendorArticleCode, String pvaBarcode, String pvaManufacturerCode, String pvaGroupCode,
			float pvaPrice, int pvaMinQtyPerPack, String barcode, int orderType) throws SQLException {

		// Defaults isOnMediaService to false.
		return getDrawStockThumbHTML(conn, request, userSession, vendorArticleId,
				abBlobStorageId, abShortDescription, abClickLocation,
				abDiscountSchemeDescString, abPriceDescriptionPrefix, abDiscPrice,
				abUnitPrice, abRrp, seq, parentVendorArticleId, vendorArticleClsfnId,
				paramTransLineId, quantityAvailable, quantityInBasket, isArticleSet, isAllowOutOfStockOrdering,
				allowUpdates, type, blobStorageCreatedOn, numRatings, averageRating,
				pvaVendorArticleCode, pvaBarcode, pvaManufacturerCode, pvaGroupCode, pvaPrice, pvaMinQtyPerPack, barcode, orderType, false);

	}
	public static String getDrawStockThumbHTML(Connection conn, HttpServletRequest request, UserSession userSession,
			int vendorArticleId, int abBlobStorageId, String abShortDescription, String abClickLocation,
			String abDiscountSchemeDescString, String abPriceDescriptionPrefix, float abDiscPrice,
			float abUnitPrice, float abRrp, int seq, int parentVendorArticleId, int vendorArticleClsfnId,
			int paramTransLineId, double quantityAvailable, double quantityInBasket, boolean isArticleSet, boolean isAllowOutOfStockOrdering,
			boolean allowUpdates, int type, long blobStorageCreatedOn, int numRatings, int averageRating, 
			String pvaVendorArticleCode, String pvaBarcode, String pvaManufacturerCode, String pvaGroupCode,
			float pvaPrice, int pvaMinQtyPerPack, String barcode, int orderType, boolean isOnMediaService) throws SQLException {

		return getDrawStockThumbHTML(conn, request, userSession, vendorArticleId,
				abBlobStorageId, abShortDescription, abClickLocation,
				abDiscountSchemeDescString, abPriceDescriptionPrefix, abDiscPrice,
				abUnitPrice, abRrp, seq, parentVendorArticleId, vendorArticleClsfnId,
				paramTransLineId, quantityAvailable, quantityInBasket, isArticleSet, isAllowOutOfStockOrdering,
				allowUpdates, type, blobStorageCreatedOn, numRatings, averageRating,
				pvaVendorArticleCode, pvaBarcode, pvaManufacturerCode, pvaGroupCode, pvaPrice, pvaMinQtyPerPack, barcode, orderType, isOnMediaService, 1);

	}


}
