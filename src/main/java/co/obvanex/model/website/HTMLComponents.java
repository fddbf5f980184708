/*
 * Keeps an older entry point for page-building helpers. Each static method passes its arguments to
 * the method of the same name in HTMLComponents2 and returns that result unchanged. No state is
 * held here, and the calls need no set order. Any SQLException from the thumbnail builders reaches
 * the caller directly. Changing a signature in HTMLComponents2 means changing the matching method
 * here.
 */
package co.obvanex.model.website;

import co.obvanex.model.utils.Pair;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

/**
 * The older name of the page components. Every method hands on to the fuller HTMLComponents2.
 */
public class HTMLComponents {

	/**
	 * The title, title text and image values are passed on unchecked, so a null reaches
	 * HTMLComponents2 as it stands.
	 */
	public static String getDrawContainerHeaderHTML(UserSession userSession, String pageTitle, String pageTitleText, String pageTitleImage) {
		return HTMLComponents2.getDrawContainerHeaderHTML(userSession, pageTitle, pageTitleText, pageTitleImage);
	}

	/**
	 * The returned Pair is HTMLComponents2's own object; nothing here reads or copies it.
	 */
	public static Pair getDrawGroupThumbHTML(HttpServletRequest request, UserSession userSession, Hashtable row, int vendorArticleId, boolean enableGroupImagePadding) {
		return HTMLComponents2.getDrawGroupThumbHTML(request, userSession, row, vendorArticleId, enableGroupImagePadding);
	}

	/**
	 * The thumbnail of one article. There is one thumbnail layout, so v2html changes nothing.
	 */
	public static String getDrawStockThumbHTML(HttpServletRequest request, UserSession userSession, int vendorArticleId, int abBlobStorageId,
			String abShortDescription, String abClickLocation, String abDiscountSchemeDescString, String abPriceDescriptionPrefix, float abDiscPrice,
			float abUnitPrice, float abRrp, int seq, int parentVendorArticleId, int vendorArticleClsfnId, int paramTransLineId, double quantityAvailable,
			double quantityInBasket, boolean isArticleSet, boolean isAllowOutOfStockOrdering, boolean allowUpdates, int type, long blobStorageCreatedOn,
			int numRatings, int averageRating, boolean v2html) throws SQLException {
		// Because v2html is left out of this call, both of its values reach the same
		// HTMLComponents2 overload with identical arguments.
		return HTMLComponents2.getDrawStockThumbHTML(request, userSession, vendorArticleId, abBlobStorageId, abShortDescription, abClickLocation,
				abDiscountSchemeDescString, abPriceDescriptionPrefix, abDiscPrice, abUnitPrice, abRrp, seq, parentVendorArticleId, vendorArticleClsfnId,
				paramTransLineId, quantityAvailable, quantityInBasket, isArticleSet, isAllowOutOfStockOrdering, allowUpdates, type, blobStorageCreatedOn,
				numRatings, averageRating);
	}

	/**
	 * This variant also takes the caller's Connection and the pva and barcode values. Nothing here
	 * opens, commits or releases conn, so the caller keeps charge of it.
	 */
	public static String getDrawStockThumbHTML(Connection conn, HttpServletRequest request, UserSession userSession, int vendorArticleId,
			int abBlobStorageId, String abShortDescription, String abClickLocation, String abDiscountSchemeDescString, String abPriceDescriptionPrefix,
			float abDiscPrice, float abUnitPrice, float abRrp, int seq, int parentVendorArticleId, int vendorArticleClsfnId, int paramTransLineId,
			double quantityAvailable, double quantityInBasket, boolean isArticleSet, boolean isAllowOutOfStockOrdering, boolean allowUpdates, int type,
			long blobStorageCreatedOn, int numRatings, int averageRating, String pvaVendorArticleCode, String pvaBarcode, String pvaManufacturerCode,
			String pvaGroupCode, float pvaPrice, int pvaMinQtyPerPack, String barcode) throws SQLException {
		// The arguments go across in their declared order. Many neighbouring parameters share a
		// type, such as int or float, so a swapped pair would still compile.
		return HTMLComponents2.getDrawStockThumbHTML(conn, request, userSession, vendorArticleId, abBlobStorageId, abShortDescription, abClickLocation,
				abDiscountSchemeDescString, abPriceDescriptionPrefix, abDiscPrice, abUnitPrice, abRrp, seq, parentVendorArticleId, vendorArticleClsfnId,
				paramTransLineId, quantityAvailable, quantityInBasket, isArticleSet, isAllowOutOfStockOrdering, allowUpdates, type, blobStorageCreatedOn,
				numRatings, averageRating, pvaVendorArticleCode, pvaBarcode, pvaManufacturerCode, pvaGroupCode, pvaPrice, pvaMinQtyPerPack, barcode);
	}

	/**
	 * The three values go on as Object; no cast or check is made here.
	 */
	public static Pair getSurnameFirstName(Object paramName, Object paramSurname, Object paramFirstNames) {
		return HTMLComponents2.getSurnameFirstName(paramName, paramSurname, paramFirstNames);
	}

	/**
	 * Both flags are booleans, so swapping them in this call would compile. Keep their order
	 * matching HTMLComponents2.
	 */
	public static String getTagParams(HttpServletRequest request, boolean includePreceedingAmpersandIfNonBlank, boolean includePreceedingTagParamIfNonBlank) {
		return HTMLComponents2.getTagParams(request, includePreceedingAmpersandIfNonBlank, includePreceedingTagParamIfNonBlank);
	}

	/**
	 * The request is read only by HTMLComponents2.
	 */
	public static boolean isAllQuickShopAndAllDefault(HttpServletRequest request) {
		return HTMLComponents2.isAllQuickShopAndAllDefault(request);
	}
}
