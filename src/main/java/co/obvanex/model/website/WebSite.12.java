package co.obvanex.model.website;
import co.obvanex.model.utils.helpers.ArrayHelper;
import co.obvanex.model.utils.helpers.LoggingInterface;
import co.obvanex.model.utils.helpers.StringHelper;
import java.io.File;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import javax.servlet.http.HttpServletRequest;

/**
 * Per-site display text, form rules and image sizes, with the defaults below. Also holds caches of
 * override text, indicator images and default swatch options, filled by the build methods.
 */
public class WebSite implements Serializable, LoggingInterface
{

	private String largerImageText = "[+] view larger image";
	private String zoomableImageText = "[+] view zoomable image";

	private String basketLoginMsg = "This is a trade only site, please <a href=\"register.jsp\">login/register</a>.";

	private String stockListingLoginMsg = "Please login or register before browsing our products.";

	private String registerNewCustomerHeader = "Welcome new customers!";

	private boolean showStockEnquiry = true;


	private String registerNewCustomerText = "If you are a new customer, simply enter your details below and click  Next.";
	private String registerExistingCustomerHeader = "Returning customers login here";
	private String registerExistingCustomerText = "Please fill in your email address and password in the boxes below and click Login.";

	private String registerConfirmDetails = "Please confirm your details";

	private String featuredItemsText = "Featured Items";
	private String linkedProductsText = "Related Products";

	private String marketingSourceText = "Where did you hear about us";

	private int linkedProductsNumArticlesAcross = 2;

	private boolean showNonMandatoryAccountFields = true;

	private boolean marketingSourceCompulsory = false;

	private boolean showDOB = true;

	private boolean declarationRequiredPriorToSiteAccess = false;

	private boolean showOverrideAsDiscount = false;

	private boolean showFooterTrail = false;

	private boolean askForTelephoneAndEmailWithAddress = true;

	private boolean telephoneCompulsory = false;
	private boolean telephoneOrEmailMandatoryWithinAddress = true;
	private boolean emailMandatoryWithinAddress = false;

	private boolean postCodeMandatoryWithinAddress = true;

	private String froogleFTPFilename = "";

	private int alsoBoughtStockThumbSize = 142;
	private int recentlyViewedStockThumbSize = 142;

	private int basketThumbSize = 40;

	private int imageResizeScaleType = 4;

	private String pcaAccountCode = null;
	private String pcaLicenseKey = null;

	private boolean initialising = false;

	private boolean metaKeywordSuggest = true;
	private boolean metaDescriptionSuggest = true;

	private boolean metaTagTable = false;
	private boolean metaRedirectTable = false;
	private boolean textOverrideTable = false;

	private int expandToMenuLevel = 0;

	private boolean allowChequePayment = false;

	String shoppingBasketName = "Shopping Basket";

	private boolean showBasketThumbnail = true;

	private boolean showGiftLists = false;
	private String giftListPageURL = "giftList.jsp";

	private boolean showPersonalShopper = false;
	private String personalShopperPageURL = "templateOrders.jsp";

	private int topSellingItemsImageSize = 40;
	private int additionalImageSize = 60;
	private int topSellingItemsNumToShow = 10;

	private int productPageImageSize = 225;

	/**
	 * Replaced as a whole by buildTextOverride, not updated entry by entry.
	 */
	private Hashtable<String, String> overrideTextCache = new Hashtable<String, String>();

	private Hashtable<Integer, String> indicatorImageTagCache = new Hashtable<Integer, String>();

	/**
	 * option_id to swatch file name, filled by buildDefaultSwatchOptions.
	 */
	private HashMap<Integer, String> defaultSwatchOptions = new HashMap<Integer, String>();

	/**
	 * The size setters log only when the value actually changes.
	 */
	public void setAlsoBoughtStockThumbSize(int alsoBoughtStockThumbSize)
	{
		if (this.alsoBoughtStockThumbSize != alsoBoughtStockThumbSize)
		{
			writeToLog("Website alsoBoughtStockThumbSize changed to: " + alsoBoughtStockThumbSize);
		}

		this.alsoBoughtStockThumbSize = alsoBoughtStockThumbSize;
	}

	public int getRecentlyViewedStockThumbSize()
	{
		return recentlyViewedStockThumbSize;
	}

	public void setRecentlyViewedStockThumbSize(int recentlyViewedStockThumbSize)
	{
		if (this.recentlyViewedStockThumbSize != recentlyViewedStockThumbSize)
		{
			writeToLog("Website recentlyViewedStockThumbSize changed to: " + recentlyViewedStockThumbSize);
		}

		this.recentlyViewedStockThumbSize = recentlyViewedStockThumbSize;
	}

	public String getPcaAccountCode()
	{
		return pcaAccountCode;
	}

	public void setPcaAccountCode(String pcaAccountCode)
	{
		this.pcaAccountCode = pcaAccountCode;
	}

	public String getPcaLicenseKey()
	{
		return pcaLicenseKey;
	}

	public int getImageResizeScaleType() {
		return imageResizeScaleType;
	}

	public void setImageResizeScaleType(int imageResizeScaleType) {
		this.imageResizeScaleType = imageResizeScaleType;
	}

	public boolean isMetaDescriptionSuggest() {
		return metaDescriptionSuggest;
	}

	public boolean isMetaKeywordSuggest() {
		return metaKeywordSuggest;
	}

	public boolean isMetaTagTable() {
		return metaTagTable;
	}

	public void setMetaTagTable(boolean metaTagTable) {
		this.metaTagTable = metaTagTable;
	}

	public boolean isTextOverrideTable()
	{
		return textOverrideTable;
	}

	public void setTextOverrideTable(boolean textOverrideTable)
	{
		this.textOverrideTable = textOverrideTable;
	}

	public boolean isMetaRedirectTable() {
		return metaRedirectTable;
	}

	public void setMetaRedirectTable(boolean metaRedirectTable) {
		this.metaRedirectTable = metaRedirectTable;
	}

	public int getExpandToMenuLevel()
	{
		return expandToMenuLevel;
	}

	public void setExpandToMenuLevel(int expandToMenuLevel)
	{
		this.expandToMenuLevel = expandToMenuLevel;
	}

	public String getFroogleFTPFilename()
	{
		return froogleFTPFilename;
	}

	public void setFroogleFTPFilename(String froogleFTPFilename)
	{
		this.froogleFTPFilename = froogleFTPFilename;
	}

	public int getBasketThumbSize() {
		return basketThumbSize;
	}

	public void setBasketThumbSize(int basketThumbSize) {
		this.basketThumbSize = basketThumbSize;
	}

	public boolean isAllowChequePayment()
	{
		return allowChequePayment;
	}

	public void setAllowChequePayment(boolean allowChequePayment)
	{
		this.allowChequePayment = allowChequePayment;
	}

	public String getShoppingBasketName()
	{
		return shoppingBasketName;
	}

	public void setShoppingBasketName(String shoppingBasketName)
	{
		this.shoppingBasketName = shoppingBasketName;
	}

	public boolean isShowBasketThumbnail()
	{

		return showBasketThumbnail;
	}

	public void setShowBasketThumbnail(boolean showBasketThumbnail)
	{
		this.showBasketThumbnail = showBasketThumbnail;
	}

	public boolean isShowGiftLists()
	{
		return showGiftLists;
	}

	public void setShowGiftLists(boolean showGiftLists)
	{
		this.showGiftLists = showGiftLists;
	}

	public String getGiftListPageURL()
	{
		return giftListPageURL;
	}

	public void setGiftListPageURL(String giftListPageURL)
	{
		this.giftListPageURL = giftListPageURL;
	}

	public String getPersonalShopperPageURL()
	{
		return personalShopperPageURL;
	}

	public void setPersonalShopperPageURL(String personalShopperPageURL)
	{
		this.personalShopperPageURL = personalShopperPageURL;
	}

	public boolean isShowPersonalShopper()
	{
		return showPersonalShopper;
	}

	public void setShowPersonalShopper(boolean showPersonalShopper)
	{
		this.showPersonalShopper = showPersonalShopper;
	}


	public String getLargerImageText()
	{
		return largerImageText;
	}

	public void setLargerImageText(String largerImageText)
	{
		this.largerImageText = largerImageText;
	}

	public String getZoomableImageText()
	{
		return zoomableImageText;
	}

	public void setZoomableImageText(String zooomableImageText)
	{
		this.zoomableImageText = zooomableImageText;
	}

	/**
	 * Returns whether the current page's name is one of the comma-separated names in pages. Names
	 * are trimmed and compared case-insensitively, and "paysecure" and "quickpay" match each
	 * other. Any exception, such as a null request or null pages, yields false.
	 */
	public static boolean isThisPageInList(HttpServletRequest request, String pages)
	{
		boolean onPage = false;
		try
		{
			// A numeric pg is ignored and the name is taken from the URI instead. A pg with an
			// extension is cut at its first dot, so "about.jsp" becomes "about".
			String pageName = request.getParameter("pg");
			if (pageName != null && StringHelper.isNumber(pageName))
			{
				pageName = null;
			}
			String requestURI = request.getRequestURI();
			if (pageName == null)
			{
				// A URI ending in "/" counts as "index". ".irc" is tested before ".ir" because
				// every ".irc" URI also contains ".ir"; swapping the tests would send those pages
				// to "detail". Otherwise the name lies between the last slash and the last dot, so
				// "/shop/catalogue.jsp" gives "catalogue". A URI with no dot after its last slash
				// throws there and so returns false.
				if (requestURI.length()-1 == requestURI.lastIndexOf("/"))
				{
					pageName = "index";
				}
				else if (requestURI.indexOf(".irc") > -1)
				{
					pageName = "index";
				}
				else if (requestURI.indexOf(".ir") > -1)
				{
					pageName = "detail";
				}
				else
					pageName = requestURI.substring(requestURI.lastIndexOf("/")+1, requestURI.lastIndexOf("."));
			}
			else if (pageName.indexOf(".") > -1)
			{
				pageName = pageName.substring(0, pageName.indexOf("."));
			}

			String[] allowedPages = pages.split(",");

			for (int i = 0; i < allowedPages.length; i++)
			{
				String page = allowedPages[i];
				page = page.trim();
				if (pageName.equalsIgnoreCase(page))
				{
					onPage = true;
					break;
				}
				else if (page.equalsIgnoreCase("paysecure") && pageName.equalsIgnoreCase("quickpay"))
				{
					onPage = true;
					break;
				}
				else if (page.equalsIgnoreCase("quickpay") && pageName.equalsIgnoreCase("paysecure"))
				{
					onPage = true;
					break;
				}
			}
		}
		catch (Exception e)
		{
			//silent error
		}

		return onPage;
	}

	public boolean isOnLocalhost(HttpServletRequest request)
	{
		boolean onLocalhost = false;

		if (request.getRemoteHost().indexOf("192.168") > -1
				|| request.getRemoteHost().indexOf("127.0.0.1") > -1
				|| request.getRemoteHost().indexOf("localhost") > -1)
		{
			onLocalhost = true;
		}

		return onLocalhost;
	}

	public String[] getScriptIncludes(Hashtable<String, String> includeMap)
	{
		return getScriptIncludes(null, includeMap);
	}

	/**
	 * Builds one script tag per value in includeMap, in the order ArrayHelper.getSortedValues
	 * returns them. The array is sized to the map, so each value must yield exactly one tag. A
	 * blank base URL falls back from the request to getWebSiteBaseURL and then to getWebSiteURL.
	 */
	public String[] getScriptIncludes(HttpServletRequest request, Hashtable<String, String> includeMap)
	{
		String[] includeLinks = new String[includeMap.size()];
		String baseUrl = getBaseURL(request);

		if (baseUrl == null || baseUrl.trim().equals(""))
		{
			baseUrl = getWebSiteBaseURL();
		}

		if (baseUrl == null || baseUrl.trim().equals(""))
		{
			baseUrl = getWebSiteURL();
		}

		String prefix1 = "<script";
		String prefix2 = " type=\"text/javascript\" src=\"";
		String suffix = "\" ></script>";

		StringBuilder code = new StringBuilder();
		int i = 0;

		for (String link : (Vector<String>) ArrayHelper.getSortedValues(includeMap))
		{
			// Backslashes from file-system paths become forward slashes for use in a URL.
			link = link.replace('\\', '/');

			String defer = " ";
			// "[DEFER]" markers and names containing "2-qty" or "fly-to-basket" get defer.
			// "[ASYC]" is checked afterwards, so it wins with async.
			if (link.indexOf("[DEFER]") > -1 || link.indexOf("2-qty") > -1 || link.indexOf("fly-to-basket") > -1)
				defer = " defer=\"defer\"";

			if (link.indexOf("[ASYC]") > -1)
				defer = " async ";

			link = link.substring(getWebSitePath().length());

			String webUrl = baseUrl;
			if (webUrl == null)
				webUrl = "";
			else
				webUrl += "/";

			String filepath = webUrl + link;

			filepath = getComponentUrl(request, filepath);

			code.append(prefix1);
			code.append(defer);
			code.append(prefix2);
			code.append(filepath);
			code.append(suffix);

			includeLinks[i] = code.toString();

			// A fresh builder per link keeps each array entry to a single tag.
			code = new StringBuilder();

			i++;
		}

		return includeLinks;
	}

	public int getTopSellingItemsImageSize()
	{
		return topSellingItemsImageSize;
	}

	public void setTopSellingItemsImageSize(int topSellingItemsImageSize)
	{
		if (this.topSellingItemsImageSize != topSellingItemsImageSize)
		{
			writeToLog("Website topSellingItemsImageSize changed to: " + topSellingItemsImageSize);
		}

		this.topSellingItemsImageSize = topSellingItemsImageSize;
	}

	public int getTopSellingItemsNumToShow()
	{
		return topSellingItemsNumToShow;
	}

	public void setTopSellingItemsNumToShow(int topSellingItemsNumToShow)
	{
		this.topSellingItemsNumToShow = topSellingItemsNumToShow;
	}

	public int getAdditionalImageSize()
	{
		return additionalImageSize;
	}

	public void setAdditionalImageSize(int additionalImageSize)
	{
		if (this.additionalImageSize != additionalImageSize)
		{
			writeToLog("Website additionalImageSize changed to: " + additionalImageSize);
		}

		this.additionalImageSize = additionalImageSize;
	}

	public String getBasketLoginMsg()
	{
		return basketLoginMsg;
	}

	public void setBasketLoginMsg(String basketLoginMsg)
	{
		this.basketLoginMsg = basketLoginMsg;
	}

	public String getStockListingLoginMsg() {
		return stockListingLoginMsg;
	}

	public void setStockListingLoginMsg(String stockListingLoginMsg) {
		this.stockListingLoginMsg = stockListingLoginMsg;
	}

	public boolean isInitialising()
	{
		return initialising;
	}

	public void setInitialising(boolean initialising)
	{
		this.initialising = initialising;
	}

	public String getRegisterConfirmDetails()
	{
		return registerConfirmDetails;
	}

	public void setRegisterConfirmDetails(String registerConfirmDetails)
	{
		this.registerConfirmDetails = registerConfirmDetails;
	}

	public String getRegisterExistingCustomerHeader()
	{
		return registerExistingCustomerHeader;
	}

	public void setRegisterExistingCustomerHeader(String registerExistingCustomerHeader)
	{
		this.registerExistingCustomerHeader = registerExistingCustomerHeader;
	}

	public String getRegisterExistingCustomerText()
	{
		return registerExistingCustomerText;
	}

	public void setRegisterExistingCustomerText(String registerExistingCustomerText)
	{
		this.registerExistingCustomerText = registerExistingCustomerText;
	}

	public String getFeaturedItemsText()
	{
		return featuredItemsText;
	}

	public void setFeaturedItemsText(String featuredItemsText)
	{
		this.featuredItemsText = featuredItemsText;
	}

	public String getLinkedProductsText()
	{
		return linkedProductsText;
	}

	public void setLinkedProductsText(String linkedProductsText)
	{
		this.linkedProductsText = linkedProductsText;
	}

	public String getMarketingSourceText()
	{
		return marketingSourceText;
	}

	public void setMarketingSourceText(String marketingSourceText)
	{
		this.marketingSourceText = marketingSourceText;
	}

	public int getLinkedProductsNumArticlesAcross()
	{
		return linkedProductsNumArticlesAcross;
	}

	public void setLinkedProductsNumArticlesAcross(int linkedProductsNumArticlesAcross)
	{
		this.linkedProductsNumArticlesAcross = linkedProductsNumArticlesAcross;
	}

	public String getRegisterNewCustomerHeader()
	{
		return registerNewCustomerHeader;
	}

	public void setRegisterNewCustomerHeader(String registerNewCustomerHeader)
	{
		this.registerNewCustomerHeader = registerNewCustomerHeader;
	}

	public String getRegisterNewCustomerText()
	{
		return registerNewCustomerText;
	}

	public void setRegisterNewCustomerText(String registerNewCustomerText)
	{
		this.registerNewCustomerText = registerNewCustomerText;
	}

	public boolean isShowNonMandatoryAccountFields()
	{
		return showNonMandatoryAccountFields;
	}

	public void setShowNonMandatoryAccountFields(boolean showNonMandatoryAccountFields)
	{
		this.showNonMandatoryAccountFields = showNonMandatoryAccountFields;
	}

	public boolean isMarketingSourceCompulsory()
	{
		return marketingSourceCompulsory;
	}

	public void setMarketingSourceCompulsory(boolean marketingSourceCompulsory)
	{
		this.marketingSourceCompulsory = marketingSourceCompulsory;
	}

	public boolean isShowDOB()
	{
		return showDOB;
	}

	public void setShowDOB(boolean showDOB)
	{
		this.showDOB = showDOB;
	}

	public boolean isDeclarationRequiredPriorToSiteAccess()
	{
		return declarationRequiredPriorToSiteAccess;
	}

	public void setDeclarationRequiredPriorToSiteAccess(boolean over18only)
	{
		this.declarationRequiredPriorToSiteAccess = over18only;
	}

	public boolean isTelephoneCompulsory() {
		return telephoneCompulsory;
	}

	public void setTelephoneCompulsory(boolean telephoneCompulsory) {
		this.telephoneCompulsory = telephoneCompulsory;
	}

	public boolean isAskForTelephoneAndEmailWithAddress()
	{
		return askForTelephoneAndEmailWithAddress;
	}

	public void setAskForTelephoneAndEmailWithAddress(
			boolean askForTelephoneAndEmailWithAddress)
	{
		this.askForTelephoneAndEmailWithAddress = askForTelephoneAndEmailWithAddress;
	}

	public boolean isTelephoneOrEmailMandatoryWithinAddress() {
		return telephoneOrEmailMandatoryWithinAddress;
	}

	public void setTelephoneOrEmailMandatoryWithinAddress(
			boolean telephoneOrEmailMandatoryWithinAddress) {
		this.telephoneOrEmailMandatoryWithinAddress = telephoneOrEmailMandatoryWithinAddress;
	}

	public boolean isEmailMandatoryWithinAddress() {
		return emailMandatoryWithinAddress;
	}

	public void setEmailMandatoryWithinAddress(boolean emailMandatoryWithinAddress) {
		this.emailMandatoryWithinAddress = emailMandatoryWithinAddress;
	}

	/**
	 * Same flag as telephoneCompulsory, so setting either one changes both.
	 */
	public boolean isTelephoneMandatoryWithinAddress()
	{
		return isTelephoneCompulsory();
	}

	public void setTelephoneMandatoryWithinAddress(boolean telephoneMandatoryWithinAddress)
	{
		this.setTelephoneCompulsory(telephoneMandatoryWithinAddress);
	}

	public void setPostCodeMandatory(boolean postCodeMandatoryWithinAddress) {
		this.postCodeMandatoryWithinAddress = postCodeMandatoryWithinAddress;
	}

	public boolean isPostCodeMandatory() {
		return postCodeMandatoryWithinAddress;
	}

	public boolean isShowOverrideAsDiscount() {
		return showOverrideAsDiscount;
	}

	public void setShowOverrideAsDiscount(boolean showOverrideAsDiscount) {
		this.showOverrideAsDiscount = showOverrideAsDiscount;
	}

	public boolean isShowFooterTrail() {
		return showFooterTrail;
	}

	public void setShowFooterTrail(boolean showFooterTrail) {
		this.showFooterTrail = showFooterTrail;
	}

	public String getText(String key, String defaultText)
	{
		return getText(null, key, defaultText);
	}

	/**
	 * conn is not used. Text comes only from the in-memory cache filled by buildTextOverride, with
	 * defaultText returned when the key is absent. A null key throws, as Hashtable does not accept
	 * null.
	 */
	public String getText(Connection conn, String key, String defaultText)
	{
		//rather than doing a db call on each request the overrides are read through to a hashtable in memory

		return overrideTextCache.containsKey(key) ? overrideTextCache.get(key) : defaultText;
	}

	public void buildTextOverride()
	{
		Connection conn = null;
		int languageDomainId = 0;

		try
		{
			conn = getConnection();
			// The cache is replaced as a whole only when the lookup succeeds; on an exception the
			// previous overrides stay. Language domain 0 is always used.
			overrideTextCache = getPersistenceManager().getTextOverride().getAllOverrideText(conn, languageDomainId);
		}
		catch (Exception e)
		{
			writeToLog(e);
		}
		finally
		{
			releaseConnection(conn);
		}
	}

	/**
	 * Maps each object_id classified under "Website Indicator Images" to one description, the
	 * smallest by min() when several apply. Entries are added to the existing cache and never
	 * removed, so a rebuild keeps ids that are no longer classified.
	 */
	public void buildIndicatorImageTagCache()
	{
		Connection conn = null;
		Statement stmt = null;

		try
		{
			conn = getConnection();
			stmt = conn.createStatement();

			String sql = "select lcc.object_id, min(lc.description) ";

			sql += " from list_class_clsfn lcc ";
			sql += " join list_class lc on lc.list_class_id = lcc.list_class_id ";
			sql += " join list_class_hdr lch on lch.list_class_hdr_id = lc.list_class_hdr_id ";

			sql += " where lch.description = 'Website Indicator Images' ";

			sql += " group by lcc.object_id;";

			ResultSet rs = stmt.executeQuery(sql);

			while (rs.next())
			{
				indicatorImageTagCache.put(rs.getInt(1), rs.getString(2));
			}
		}
		catch (Exception e)
		{
			writeToLog(e);
		}
		finally
		{
			try
			{
				if (stmt != null)
				{
					// Closing the statement also closes its ResultSet.
					stmt.close();
				}
			}
			catch (Exception e)
			{
			}

			releaseConnection(conn);
		}
	}
	/**
	 * Fills defaultSwatchOptions (option_id to swatch file name) with the options of each option
	 * header whose options all have a swatch image on disk. A header with even one missing file
	 * contributes nothing. Rows are ordered by header id, so each header's rows arrive together.
	 * The map is merged into, not cleared, and a failure part way keeps the headers already
	 * committed.
	 */
	public void buildDefaultSwatchOptions()
	{
		Connection conn = null;
		Statement stmt = null;
		int currentID = 0;
		HashMap<Integer, String> tempRecords = new HashMap<Integer, String>();
		try
		{
			conn = getConnection();
			stmt = conn.createStatement();

			Vector<Integer> rejectedHdrIds = new Vector<Integer>();

			String sql = " select oh.option_hdr_id, oh.description,od.description,od.option_id";
			sql = sql + " from master_article_index mai";
			sql = sql + " join option_data od on mai.cache_option_id1 = od.option_id";
			sql = sql + " join option_hdr oh on oh.option_hdr_id = od.option_hdr_id";
			sql = sql + " group by 1 ,2 ,3 order by 1 desc";

			ResultSet rs = stmt.executeQuery(sql);

			while (rs.next())
			{
				// The first row seeds currentID, so no commit is attempted before any header has
				// been read.
				if (currentID <= 0)
					currentID = rs.getInt(1);

				// Once a header is rejected, its remaining rows are skipped. currentID stays on
				// the rejected id, so the commit check below adds nothing when the next header
				// starts.
				if (rejectedHdrIds.contains(rs.getInt(1)))
				{
					continue;
				}

				// new record id and is not a rejected header id then add previous list to permanent collection
				// before continuing
				if ((currentID != rs.getInt(1)) && (!rejectedHdrIds.contains(currentID)))
				{
					defaultSwatchOptions.putAll(tempRecords);
					tempRecords.clear();
				}
				currentID = rs.getInt(1);
				String filename = rs.getString(2) + "-" + rs.getString(3);
				// Header "Colour" with option "Navy Blue, Dark" gives
				// "colour-navy_blue__dark.png", since spaces, commas, percent signs, dots and
				// ampersands all become underscores.
				filename = filename.toLowerCase().replaceAll(" ", "_").replaceAll(",", "_").replaceAll("%", "_").replaceAll("\\.", "_").replaceAll("&", "_");
				filename += ".png";

				File swatchFile = new File(getWebSitePath() + "images/_swatch", filename);

				if (swatchFile.exists())
				{
					tempRecords.put(rs.getInt(4), filename);
				}
				else
				{
					// A missing file rejects the whole header. The options already gathered for it
					// are dropped, and its later rows are skipped above.
					rejectedHdrIds.add(rs.getInt(1));
					tempRecords.clear();
					continue;
				}

			}

			// the last header's list has no following header to trigger it being added
			defaultSwatchOptions.putAll(tempRecords);
		}
		catch (Exception e)
		{
			writeToLog(e);
		}
		finally
		{
			try
			{
				if (stmt != null)
				{
					stmt.close();
				}
			}
			catch (Exception e)
			{
			}

			releaseConnection(conn);
		}
	}
	/**
	 * Returns null when the id has no indicator image.
	 */
	public String getIndicatorImageFromCache(int vendorArticleId)
	{
		return (indicatorImageTagCache.containsKey(vendorArticleId) ? indicatorImageTagCache.get(vendorArticleId) : null);
	}

	public int getProductPageImageSize()
	{
		return productPageImageSize;
	}

	public void setProductPageImageSize(int productPageImageSize)
	{
		if (this.productPageImageSize != productPageImageSize)
		{
			writeToLog("Website productPageImageSize changed to: " + productPageImageSize);
		}

		this.productPageImageSize = productPageImageSize;
	}

	public boolean isShowStockEnquiry() {
		return showStockEnquiry;
	}

}
