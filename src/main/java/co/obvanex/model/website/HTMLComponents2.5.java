package co.obvanex.model.website;
import co.obvanex.model.utils.helpers.ImageHelper;
import co.obvanex.model.website.tracking.Feefo;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

/**
 * 
 * Contains a collection of static methods for creating various different
 * component parts of HTML pages on the website.
 * 
 */

public class HTMLComponents2 {

	/**
	 * Returns the HTML for one stock thumbnail: image, indicator image, name,
	 * prices, reviews, add to basket / options form and, in list layout, a
	 * truncated full text.
	 * 
	 * @return html to place on page
	 */
	public static String getDrawStockThumbHTML(
			Connection conn,
			HttpServletRequest request,
			UserSession userSession,
			int vendorArticleId,
			int abBlobStorageId,
			String abShortDescription,
			String abClickLocation,
			String abDiscountSchemeDescString,
			String abPriceDescriptionPrefix,
			float  abDiscPrice,
			float  abUnitPrice,
			float  abRrp,
			int seq,
			int parentVendorArticleId,
			int vendorArticleClsfnId,
			int paramTransLineId,
			double quantityAvailable,
			double quantityInBasket,
			boolean isArticleSet, 
			boolean isAllowOutOfStockOrdering, 
			boolean allowUpdates, 
			int type, // 0 - normal product listing page, 1 - also bought section, 2 - linked articles, 4 - recently viewed
			long blobStorageCreatedOn,
			int numRatings,
			int averageRating,
			String pvaVendorArticleCode, 
			String pvaBarcode, 
			String  pvaManufacturerCode, 
			String pvaGroupCode,
			float pvaPrice,
			int pvaMinQtyPerPack,
			String barcode, 
			int orderType,
			boolean isOnMediaService,
			int qty
	)
	throws SQLException {

		long sTime = userSession.logSpeed("StockListingPageView.getDrawStockThumbHTML.10", System.currentTimeMillis());
		StringBuffer html = new StringBuffer();

		WebSite website = userSession.getWebSite();
		
		// if a blackbox hide assign id to link
		if ( website.isBlackBox() ) {
			// On black-box sites, every link and form action for this thumb points at the detail
			// page for this article id, whatever click location was passed in.
			abClickLocation = "detail.jsp?id=" + vendorArticleId;
		}
		
		// The default layout is 2. Linked articles use 1, also-bought and recently viewed use 3,
		// and the normal listing in list mode uses 4. The value becomes the CSS suffix, for
		// example "Format4", and 4 also drives the list-layout behaviour further down.
		int thumbsize = 2;
		int stockThumbSize = website.getStockThumbSize();
		
		sTime = userSession.logSpeed("StockListingPageView.getDrawStockThumbHTML.20", sTime);
		
		// The connection is borrowed from the website only when the caller passed null or a closed
		// one, and the finally block releases it only in that case. A connection supplied by the
		// caller is never released here, so the caller keeps ownership of it.
		boolean didCreateConnection = conn == null || conn.isClosed();
		try
		{
			if ( didCreateConnection ) {
				conn = website.getConnection();
			}
			
			// get appropriate size for grid view if linked product viewer
			if ( type == 2 ) {
				thumbsize = 1;
				stockThumbSize = website.getLinkedProductsStockThumbSize();
			}

			sTime = userSession.logSpeed("StockListingPageView.getDrawStockThumbHTML.30", sTime);
			
			// get appropriate size for grid view if also bought
			if ( type == 1 ) {
				thumbsize = 3;
				stockThumbSize = website.getAlsoBoughtStockThumbSize();
			}

			sTime = userSession.logSpeed("StockListingPageView.getDrawStockThumbHTML.40", sTime);
			
			// get appropriate size for grid view if recently viewed
			if ( type == 4 ) {
				thumbsize = 3;
				stockThumbSize = website.getRecentlyViewedStockThumbSize();
			}

			sTime = userSession.logSpeed("StockListingPageView.getDrawStockThumbHTML.50", sTime);
			
			// if index page and in list mode, set to list layout
			if ( type == 0 && userSession.getIndexLayoutMode() == 1){
				thumbsize = 4;
			}

			String myFormatSuffix = "Format" + thumbsize;
			
			sTime = userSession.logSpeed("StockListingPageView.getDrawStockThumbHTML.60", sTime);
			
			boolean showExtraOptionsByDropDown = false;
			ArrayList articleMenu = website.getArticleMenu()
					.getOptions(vendorArticleId);
			// A null or empty options menu means the article has no options, so the plain
			// add-to-basket form can be used.
			if (articleMenu != null && articleMenu.size() > 0) {
				showExtraOptionsByDropDown = true;
			}

			// Form names and element ids are suffixed with seq, so seq must be unique per thumb on
			// a page for the forms and ajax areas to be addressed separately.
			String formName = "qtyform" + seq;
			
			html.append("\n <div class=\"stockthumb"+myFormatSuffix+" stockthumb\">\n<ul class=\"stockthumbwrapper\">");

			sTime = userSession.logSpeed("StockListingPageView.getDrawStockThumbHTML.70", sTime);
			
			String outerWidth = "" + stockThumbSize	+ "px";
			
			// set outerWidth appropriately
			if ( thumbsize == 4 ){
				outerWidth = "95%";
			}
			if ( thumbsize == 1 ){
				outerWidth = "100%";
			}
			
			// override image sizes if set
			// initialise overall image size; height and width set here are not css actual values, these are for image resize
			int newStockThumbDimensions = stockThumbSize;
			int newStockThumbWidth = stockThumbSize;
			int newStockThumbHeight = stockThumbSize;
			// if override image sizes set (only override images on the product listing page)
			if ( type == 0 ){
				
				// if override width set, get new width
				if ( website.getOverrideStockImageWidth() > 0 ){
					outerWidth = ( website.getOverrideStockImageWidth() ) + "px";
				}
				newStockThumbWidth = ( website.getOverrideStockImageWidth() > 0 ) ? website.getOverrideStockImageWidth() : stockThumbSize;
				newStockThumbHeight = ( website.getOverrideStockImageHeight() > 0 ) ? website.getOverrideStockImageHeight() : stockThumbSize;
			}
			
			// ensures image is resized to the larger of width and height
			if ( newStockThumbWidth > newStockThumbDimensions ){
				newStockThumbDimensions = newStockThumbWidth;
			}
			if ( newStockThumbHeight > newStockThumbDimensions ){
				newStockThumbDimensions = newStockThumbHeight;
			}

			sTime = userSession.logSpeed("StockListingPageView.getDrawStockThumbHTML.80", sTime);
			// if image found, display it
			String indexImageFileTempName = website.getImagePath("ImageDefaultArticleThumb.jpg");
			String indicatorImageString = null;
			// A failure while fetching either image is logged and swallowed. The thumbnail then
			// keeps the default image, or shows no indicator image, rather than failing the whole
			// listing.
			try {
				// get thumbnail filename of largest dimension
				if (abBlobStorageId > 0) {
					sTime = userSession.logSpeed("StockListingPageView.getDrawStockThumbHTML.81", sTime);
					indexImageFileTempName = ImageHelper.getImageName(
							conn,
							request,
							website,
							userSession,
							vendorArticleId, 
							abBlobStorageId,
							abShortDescription,
							blobStorageCreatedOn,
							stockThumbSize,
							newStockThumbDimensions,
							indexImageFileTempName,
							isOnMediaService
					);
				}

				sTime = userSession.logSpeed("StockListingPageView.getDrawStockThumbHTML.90", sTime);
				indicatorImageString = userSession
						.getWebSite().getIndicatorImageFromCache(
								vendorArticleId);
			} catch (Exception ex2) {
				website
						.writeToLog("Failed to get image for blobStorageId: " + abBlobStorageId
								+ ". Reason: " + ex2.getMessage());
				website.writeToLog(ex2);
			}
			
			sTime = userSession.logSpeed("StockListingPageView.getDrawStockThumbHTML.100", sTime);
			html.append("\n<li id=\"product"+seq+"\" class=\"productThumbImage\" ><a href=\"" + abClickLocation + "\">");
			// if use deferred image loading
			if ( website.isUseV2DeferredImageLoading() ){

				html.append("<img class=\"lazy\" data-src=\"" + indexImageFileTempName + "\" src=\"" + website.getComponentUrl( request,  website.getV2DeferredImage() )+ "\" alt=\"" + abShortDescription + "\" title=\"" + abShortDescription + "\" />");
			}
			// else if not deferring...
			else {
				html.append("<img src=\"" + indexImageFileTempName + "\" alt=\"" + abShortDescription + "\" title=\"" + abShortDescription + "\" />");
			}

			
			// Only one corner image is shown. An indicator image takes precedence over the
			// discount "save" image. The indicator filename is trimmed and lowercased, and the
			// extension follows the PNG setting.
			if ( indicatorImageString != null && !indicatorImageString.trim().equalsIgnoreCase("")) {

				// check for use png setting
				if ( website.isUsePNGindicatorImages() ){
					html.append("<img src=\"" + website.getImagePath(indicatorImageString.trim().toLowerCase() + ".png") + "\" alt=\"" + indicatorImageString + "\" class=\"cornerImg"+myFormatSuffix+" discount\" />");
				}

				else{
					html.append("<img src=\"" + website.getImagePath(indicatorImageString.trim().toLowerCase() + ".gif") + "\" alt=\"" + indicatorImageString + "\" class=\"cornerImg"+myFormatSuffix+" discount\" />");
					
				}

			}
			// if there is a discount
			else if (  abDiscountSchemeDescString != null && !abDiscountSchemeDescString.equals("")) {
				// check for use png setting
				if ( website.isUsePNGindicatorImages() ){
					html.append("<img src=\"" + website.getImagePath("save.png") + "\" alt=\"" + abDiscountSchemeDescString	+ "\" class=\"cornerImg"+myFormatSuffix+"\" />");
				}
				else{
					html.append("<img src=\"" + website.getImagePath("save.gif") + "\" alt=\"" + abDiscountSchemeDescString	+ "\" class=\"cornerImg"+myFormatSuffix+"\" />");

				}

			}
			html.append("</a></li>");
			
			
			sTime = userSession.logSpeed("StockListingPageView.getDrawStockThumbHTML.110", sTime);
			// if feefo is enabled and we are not in list mode, then display the customer review box here
			if (Feefo.isFeefoEnabled(userSession) && thumbsize != 4){
				html.append("<div class=\"stocklistingreview\">");
				html.append(((Feefo) userSession.getTrackingController().feefo) .getFeefoRatingHTML(numRatings, averageRating, true));
				html.append("</div>");
			}

			sTime = userSession.logSpeed("StockListingPageView.getDrawStockThumbHTML.120", sTime);
			
			// truncate product description for grid view if over length threshold
			if ( website.getWebsiteProductDescriptionLength() > 0 && abShortDescription.length() > website.getWebsiteProductDescriptionLength() ){
				abShortDescription = abShortDescription.substring(0, website.getWebsiteProductDescriptionLength() ).trim() + "...";
			}
			
			sTime = userSession.logSpeed("StockListingPageView.getDrawStockThumbHTML.130", sTime);
			html.append("\n<li class=\"productThumbName\"><a href=\"" + abClickLocation + "\">" + abShortDescription
						+ "</a></li>");

			// abPriceDescriptionPrefix must not be null. An empty prefix writes nothing.
			if (! abPriceDescriptionPrefix.equals("")) {
				html.append("<a href=\"" + abClickLocation + "\">" + abPriceDescriptionPrefix
								+ "</a>");
			}

			int vaId = vendorArticleId;

			// The whole price list is omitted unless both conditions hold.
			if ( userSession.getWebsiteAccessDomainId() > 1805 && orderType != 5053 )
			{
				
				// If no RRP is set, then RRP is set to per-unit price.
				if ( abRrp == 0 ){
					abRrp = abUnitPrice;
				}

				// give price class for now, then was and now prices within that in new format
				html.append("\n<li class=\"stockthumbprice\">\n<ul> ");
					// A discounted price takes precedence over RRP: the output shows Was/Now, and
					// "Was" appears only on the normal listing page. Otherwise RRP/Now is shown
					// when the RRP exceeds the unit price. Failing both, a single price is shown.
					if ( abUnitPrice > abDiscPrice ){
						
						if ( type == 0){
							html.append("\n<li class=\"stockthumbpriceDiscount\"><span class=\"Wastext\">" + website.getText(conn, "index.was","Was:") + "</span><span class=\"Wasprice\"> " + userSession.convertAndFormatPrice(conn, abUnitPrice) + "</span></li>");
						}

						html.append("\n<li class=\"stockthumbpriceNow\"><span class=\"Nowtext\">" + website.getText(conn, "index.now","Now:") + "</span><span class=\"Nowprice\"> " + userSession.convertAndFormatPrice(conn, abDiscPrice) + "</span> </li>");
						}
					else
					{
						if (abUnitPrice < abRrp){

							html.append("\n<li class=\"stockthumbpriceRRP\"><span class=\"RRPtext\">" + website.getText(conn, "index.rrp","RRP:") + "</span><span class=\"RRPprice\"> " + userSession.convertAndFormatPrice(conn, abRrp) + "</span></li>");
							html.append("\n<li class=\"stockthumbpriceNow\"><span class=\"Nowtext\">" + website.getText(conn, "index.now","Now:") + "</span><span class=\"Nowprice\"> " + userSession.convertAndFormatPrice(conn, abUnitPrice) + "</span></li>");
						}
						else
						{
							// regular price only

							// allow display of from price here
							if ( showExtraOptionsByDropDown  && website.isShowFromPrice() == true){
								html.append("\n<li class=\"stockthumbfromprice\"> From: </li>");

							}
							html.append("\n<li> " + userSession.convertAndFormatPrice(conn, abUnitPrice) + "</li>");
							
						}
					}
				
				// End of show sell price 
				html.append("\n</ul>\n</li>");
			
				
				// end check for orderType
			}
			
			if ( userSession.getWebSite().isBlackBox() ){
				html.append("<div class=\"blackboxproductinfo\">");
				html.append("<div class=\"bb_suppliercode\">");
				html.append("" + pvaVendorArticleCode);
				html.append("</div>");
				html.append("<div class=\"bb_barcode\">");
				html.append("" + pvaBarcode);
				html.append("</div>");
				html.append("<div class=\"bb_manufacturercode\">");
				html.append("" + pvaManufacturerCode);
				html.append("</div>");
				html.append("<div class=\"bb_groupcode\">");
				html.append("" + pvaGroupCode);
				html.append("</div>");
				html.append("<div class=\"bb_supplierprice\">");
				html.append("" + userSession.convertAndFormatPrice(pvaPrice));
				html.append("</div>");
				html.append("<div class=\"bb_packsize\">");
				html.append("Pack of " + pvaMinQtyPerPack);
				html.append("</div>");		
				html.append("</div>");

			}
			// get HTML for star review score
			if ( website.getAllowReviews() ) {
				html.append("<div class=\"stocklistingreview\">");
				html.append(getReviewScoreListingHTML(userSession,vaId));
				html.append("</div>");
			}
			
			// set up empty list item to hold ajax message
			html.append("<li id=\"ajaxArticle"+vaId+"\" class=\"articleAjaxUpdateArea\"></li>");

			// If feefo is showing and we are in list mode, then make product listing HTML and add result here
			if (Feefo.isFeefoEnabled(userSession)
					&& ( thumbsize == 4 )) {
				html.append("<div class=\"stocklistingreview\">");
				html.append(((Feefo) userSession.getTrackingController().feefo)
							.getFeefoRatingHTML(numRatings, averageRating, true));
				html.append("</div>");
			}

			// if add to basket from index page is allowed...
			if (  website.isAllowAddToBasketFromIndexPage() ) {


				// There are three variants. An article with no options, when updates are allowed,
				// gets the full order form. An article with options gets an Options link. An
				// article with no options, when updates are not allowed, gets a More info link.
				if (!showExtraOptionsByDropDown && allowUpdates) {
					html.append("\n<li class=\"formwrap\">\n<form name=\""	+ formName + "\" method=\"post\" action=\""
										+ abClickLocation + "\">\n");

					html.append("<input type=\"hidden\" name=\"action\" value=\"\" />");

					String additionalHTML = "";
					// stock indicator and quantity in basket on the listing page
					additionalHTML +=  "<div id=\"ajaxStockListingQuantityArea" + seq + "\" class='textArea'>"; 
					
					// The listing type is passed on as its decimal string, for example "0".
					additionalHTML += getInStockIndicatorAndQtyInBasketHTML(conn, userSession, new StringBuilder().append(type).toString(), seq,    quantityAvailable,  quantityInBasket,  isAllowOutOfStockOrdering, vendorArticleId, qty);
					
					additionalHTML += "</div>";
					
					html.append(additionalHTML);
					
					// Only allow order if qty available > 0, or that orders are always allowed when out of stock,  
					// or that the site always shows items as in stock.
					if ((quantityAvailable - quantityInBasket) > 0 || isAllowOutOfStockOrdering || website.isAllwaysShowInStock())
					{
						html.append("\n<input type=\"hidden\" name=\"price\" value=\""
										+ abDiscPrice + "\" />");
						html.append("\n<input type=\"hidden\" name=\"vacid\" value=\""
										+ vendorArticleClsfnId + "\" />");
						html.append("\n<input type=\"hidden\" name=\"tlid\" value=\""
										+ paramTransLineId + "\" />");
						html.append("\n<input type=\"hidden\" name=\"sqty\" value=\""
										+ quantityAvailable + "\" />");
						html.append("\n<input type=\"hidden\" name=\"aibqty\" value=\""
										+ quantityInBasket + "\" />");
						html.append("\n<input type=\"hidden\" name=\"xtrail\" value='"
										+ 1 + "' />");
						html.append("\n<input type=\"hidden\" name=\"set\" value=\""
										+ (isArticleSet ? 1 : 0) + "\" />");
						html.append("\n<input type=\"hidden\" name=\"unlimstock\" value=\""
										+ (isAllowOutOfStockOrdering ? 1 : 0) + "\" />");
						
					} 
					html.append("\n</form>\n</li>");			
					
					// if more info is enabled
					if ( website.getStockDetalMoreInfo() ){
						html.append("<li class=\"moreinfo\"><span><a href=\"" + abClickLocation	+ "\"name=\"moreinfo\" alt=\"More info\" class=\"catpageaddtobasket" + ( thumbsize == 4 ? "listlayout" : "" ) + "\">" + website.getText(conn, "listingmoreinfo","More Info")
							+ "</a></span></li>");
					}

				} else if (showExtraOptionsByDropDown) {

					html.append("<li class=\"formwrap\"><form name=\"" + formName + "\" method=\"post\" action=\""	+ abClickLocation + "\">");
					html.append("<input type=\"hidden\" name=\"action\" value=\"\" />");

					html.append("<ul class=\"formwrapper\">");


					// show quantity in basket
					if (  quantityInBasket > 0 ) {
						String additionalHTML = getQtyInYourBasketHTML(quantityInBasket);
						html.append(additionalHTML );
					}
					
					html.append("</ul>");

					html.append("<a href=\"" + abClickLocation + "\"name=\"moreoptions\" alt=\"" + website.getViewOptionsText()
								+ "\"" + " class=\"button smallbutton catpageaddtobasket" + ( thumbsize == 4 ? "listlayout" : "" ) + " catpageoptions" + ( thumbsize == 4 ? "listlayout" : "" ) + "\">"
								+ (thumbsize == 4? website.getText(conn, "listingmoreoptions","View Options"): website.getText(conn, "listingmoreoptionsmini","Options"))
								+ "</a>");
					html.append("</form></li>");
				} else {

					html.append("<li class=\"formwrap\"><form name=\"" + formName + "\" method=\"post\" action=\""	+ abClickLocation + "\">");

					html.append("<input type=\"hidden\" name=\"action\" value=\"\" />");

					html.append("<a href=\"" + abClickLocation + "\"name=\"moreinfo\" alt=\"More info\" class=\"catpageaddtobasket" + ( thumbsize == 4 ? "listlayout" : "" ) + "\">" + (thumbsize == 4? website.getText(conn, "listingmoreinfo","More Info") : website.getText(conn, "listingmoreinfomini","More") )
								+ "</a>");
					html.append("</form></li>");
				}
			}

			

			// if in list layout, show truncated full text
			if ( thumbsize == 4 ){

				// List layout only. Text no longer than the configured character count is shown
				// unchanged, with no ellipsis or "more" link. Longer text is cut at that count and
				// then extended up to and including the next space, so a word is not split. With a
				// limit of 10, "Hello big wide world" becomes "Hello big wide ".
				String fullText = userSession.getArticleDetail().getFullText(conn, vendorArticleId);
				String textLeft = "";
				if ( fullText.length() > website.getNumFullTextCharsToShowInListMode() ){
					textLeft = fullText.substring( website.getNumFullTextCharsToShowInListMode() );

					fullText = fullText.substring(0, website.getNumFullTextCharsToShowInListMode() );
					if ( textLeft.indexOf(" ") > -1 ){
						fullText += textLeft.substring( 0, textLeft.indexOf(" ")+1 );
					}
					
					// if we potentially have an unclosed tag due to truncated html
					if ( fullText.lastIndexOf("<") > -1 && fullText.lastIndexOf("<") > fullText.lastIndexOf(">") ){
						fullText += textLeft.substring( 0, textLeft.indexOf(">")+1 );
					}
					
					// if we have an opening table tag without closing tag, fudge closing tag
					if ( (  fullText.lastIndexOf("<table") > -1 ) && (  fullText.lastIndexOf("<table") > fullText.lastIndexOf("</table>")  ) ){
						fullText += "</table>";
					}
					
					// IF WE HAVE AN OPENING <FONT WITH NO ENDING </FONT> FUDGE CLOSE TAG
					if ( ( fullText.lastIndexOf("<font") > -1 ) && ( fullText.lastIndexOf("<font") > fullText.lastIndexOf("</font>") ) ){
						fullText += "</font>";

					}
					
					// if we have an opening font tag without closing tag, fudge closing tag
					if ( (  fullText.lastIndexOf("<font") > -1 ) && (  fullText.lastIndexOf("<font") > fullText.lastIndexOf("</font>")  ) ){
						fullText += "</font>";
					}
					
					// if we have an opening bold tag without closing tag, fudge closing tag
					if ( (  fullText.lastIndexOf("<b>") > -1 ) && (  fullText.lastIndexOf("<b>") > fullText.lastIndexOf("</b>")  ) ){
						fullText += "</b>";
					}
					
					// if we have an opening italic tag without closing tag, fudge closing tag
					if ( (  fullText.lastIndexOf("<i>") > -1 ) && (  fullText.lastIndexOf("<i>") > fullText.lastIndexOf("</i>")  ) ){
						fullText += "</i>";
					}
					
					// if we have an opening comment tag without closing tag, fudge closing tag
					if ( (  fullText.lastIndexOf("<!--") > -1 ) && (  fullText.lastIndexOf("<!--") > fullText.lastIndexOf("-->")  ) ){
						fullText += "-->";
					}
					
					// if we have an opening strong tag without closing tag, fudge closing tag
					if ( (  fullText.lastIndexOf("<strong ") > -1 ) && (  fullText.lastIndexOf("<strong ") > fullText.lastIndexOf("</strong>")  ) ){
						fullText += "</strong>";
					}
					
					// if we have an opening em tag without closing tag, fudge closing tag
					if ( (  fullText.lastIndexOf("<em ") > -1 ) && (  fullText.lastIndexOf("<em ") > fullText.lastIndexOf("</em>")  ) ){
						fullText += "</em>";
					}
					
					// if we have an opening anchor tag without closing tag, fudge closing tag
					if ( (  fullText.lastIndexOf("<a ") > -1 ) && (  fullText.lastIndexOf("<a ") > fullText.lastIndexOf("</a>")  ) ){
						fullText += "</a>";
					}

					// if we have an opening label tag without closing tag, fudge closing tag
					if ( (  fullText.lastIndexOf("<label ") > -1 ) && (  fullText.lastIndexOf("<label ") > fullText.lastIndexOf("</label>")  ) ){
						fullText += "</label>";
					}
					
					// if we have an opening paragraph tag without closing tag, fudge closing tag
					if ( (  fullText.lastIndexOf("<p ") > -1 ) && (  fullText.lastIndexOf("<p ") > fullText.lastIndexOf("</p>")  ) ){
						fullText += "</p>";
					}
					
					// if we have an opening h1 tag without closing tag, fudge closing tag
					if ( (  fullText.lastIndexOf("<h1 ") > -1 ) && (  fullText.lastIndexOf("<h1 ") > fullText.lastIndexOf("</h1>")  ) ){
						fullText += "</h1>";
					}
					
					// if we have an opening h2 tag without closing tag, fudge closing tag
					if ( (  fullText.lastIndexOf("<h2 ") > -1 ) && (  fullText.lastIndexOf("<h2 ") > fullText.lastIndexOf("</h2>")  ) ){
						fullText += "</h2>";
					}
					
					// if we have an opening h3 tag without closing tag, fudge closing tag
					if ( (  fullText.lastIndexOf("<h3 ") > -1 ) && (  fullText.lastIndexOf("<h3 ") > fullText.lastIndexOf("</h3>")  ) ){
						fullText += "</h3>";
					}
					
					// if we have an opening h4 tag without closing tag, fudge closing tag
					if ( (  fullText.lastIndexOf("<h4 ") > -1 ) && (  fullText.lastIndexOf("<h4 ") > fullText.lastIndexOf("</h4>")  ) ){
						fullText += "</h4>";
					}
					
					// if we have an opening h5 tag without closing tag, fudge closing tag
					if ( (  fullText.lastIndexOf("<h5 ") > -1 ) && (  fullText.lastIndexOf("<h5 ") > fullText.lastIndexOf("</h5>")  ) ){
						fullText += "</h5>";
					}
					
					// if we have an opening h6 tag without closing tag, fudge closing tag
					if ( (  fullText.lastIndexOf("<h6 ") > -1 ) && (  fullText.lastIndexOf("<h6 ") > fullText.lastIndexOf("</h6>")  ) ){
						fullText += "</h6>";
					}
					
					// if we have an opening li tag without closing tag, fudge closing tag
					if ( (  fullText.lastIndexOf("<li ") > -1 ) && (  fullText.lastIndexOf("<li ") > fullText.lastIndexOf("</li>")  ) ){
						fullText += "</li>";
					}
					
					// if we have an opening ul tag without closing tag, fudge closing tag
					if ( (  fullText.lastIndexOf("<ul ") > -1 ) && (  fullText.lastIndexOf("<ul ") > fullText.lastIndexOf("</ul>")  ) ){
						fullText += "</ul>";
					}
					
					// if we have an opening ol tag without closing tag, fudge closing tag
					if ( (  fullText.lastIndexOf("<ol ") > -1 ) && (  fullText.lastIndexOf("<ol ") > fullText.lastIndexOf("</ol>")  ) ){
						fullText += "</ol>";
					}
					
					// if we have an opening span tag without closing tag, fudge closing tag
					if ( (  fullText.lastIndexOf("<span ") > -1 ) && (  fullText.lastIndexOf("<span ") > fullText.lastIndexOf("</span>")  ) ){
						fullText += "</span>";
					}
					
					// if we have an opening div tag without closing tag, fudge closing tag
					if ( (  fullText.lastIndexOf("<div ") > -1 ) && (  fullText.lastIndexOf("<div ") > fullText.lastIndexOf("</div>")  ) ){
						fullText += "</div>";
					}
					
					// The ellipsis and the "more" link are added only when the text was truncated.
					fullText += " ...";
					
					fullText += "<a href=\"" + abClickLocation + "\" ><i>more</i></a>";

				}
				
				// The full text, whether truncated or not, is always wrapped in one paragraph
				// inside a div carrying the layout suffix.
				html.append("<div class=\"stockthumbfulltext"+myFormatSuffix+"\" ><p>" + fullText + "</p></div>");
					

			}
			
			html.append("\n</ul>\n </div>");
			
			sTime = userSession.logSpeed("StockListingPageView.getDrawStockThumbHTML.150", sTime);
		}
		finally
		{
			if ( didCreateConnection ) {
				// This release happens even when building the HTML throws, but only for a
				// connection obtained above.
				website.releaseConnection(conn);
			}
		}
		
		return html.toString();
	}



}
