/*
 * Builds an HTML listing description from a template and submits it as an add, revise or relist
 * through IREbayCall. It also creates shop custom categories tier by tier, registers notification
 * preferences with a hand-built XML POST, and passes category, seller list, item, transaction and
 * order reads to IREbayCall. addItem gathers token values, picks a template from several sources,
 * fills the tokens and then chooses the call by feed type. processXML writes every raw request and
 * response to two fixed files in the working directory, overwriting them on each call.
 */
package co.obvanex.model.utils.ebay;

import co.obvanex.interconnect.SiteConnect;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.helpers.FileHelper;
import co.obvanex.model.utils.helpers.HTMLHelper;
import co.obvanex.model.utils.helpers.NumberHelper;
import co.obvanex.model.utils.multichannel.ArticleOptionsHandler;
import co.obvanex.model.utils.multichannel.MultiChannelFeedAdapter;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.VendorArticleClsfn;

import com.ebay.sdk.ApiException;
import com.ebay.sdk.SdkException;
import com.ebay.sdk.TimeFilter;
import com.ebay.soap.eBLBaseComponents.ItemType;
import com.ebay.soap.eBLBaseComponents.OrderType;
import com.ebay.soap.eBLBaseComponents.TransactionType;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;

public class APIListItems {

	/**
	 * processXML overwrites this request log file in the working directory on every call, so it
	 * only ever holds the last request sent.
	 */
	private static String EBAY_SEND_FILENAME="ebaySend.txt";
	/**
	 * processXML writes the last raw response here, overwriting the file each time.
	 */
	private static String EBAY_RETURN_FILENAME="ebayReturn.txt";
	
	// Template Tokens
	public static final String TEMPLATE_TOKEN_IMAGE_THUMBNAIL = "{ImageThumbnail}";
	public static final String TEMPLATE_TOKEN_PRIMARY_IMAGE = "{PrimaryImage}";
	public static final String TEMPLATE_TOKEN_TITLE = "{ArticleTitle}";
	public static final String TEMPLATE_TOKEN_DESCRIPTION = "{ArticleDescription}";
	public static final String TEMPLATE_TOKEN_RETURNS_POLICY = "{ReturnsPolicy}";
	public static final String TEMPLATE_TOKEN_QUANTITY = "{Quantity}";
	public static final String TEMPLATE_TOKEN_PRICE = "{Price}";
	
	public static SiteConnect siteConnect = null;
	
	/**
	 * Registers notification preferences against the sandbox host only; the response returned by
	 * setEnableNotifications is dropped.
	 */
	public static void main(String[] args) throws Exception {
		setEnableNotifications(true);
	}

	public static void addItemTest(PersistenceManager pm) {
		
		// Testing parameters
		String title = "Test Auction PP: No Bidding Please";
		String description="Test Description: This item is quite nice";
		int categoryId= EbayConstants.TEST_CATEGORY_ID;
		int imageBlobStorageId = 5748;
		float buyItNowPrice = 14.99F;
		float minimumBid= 4.99F;
		int quantity=1;
		int advertDuration=3;
		float carriageLocal=3.5F;
		float carriageInternational=9.5F;
		int maxDispatchTimeDays=2;
		int channelId = 6000003;
		boolean isEbayShop = true;
		
		int vendorArticleId = 9001842;
		String vendorArticleCode="EA0897";
	}
	
	/**
	 * Builds the listing description from the eBay template and adds, revises or relists the item
	 * depending on the feed type.
	 */
	public static StringBuffer addItem(PersistenceManager pm, int channelId, boolean quoteOnly
			, String token, String title, String description, int categoryId
			, int imageBlobStorageId, float minimumBid
			, float buyItNowPrice, int quantity, int advertDuration
			, boolean showInGallery, boolean showGiftIcon, float deliveryCost
			, float internationalDeliveryCost, int maxDispatchTimeDays
			, int condition, boolean isEbayShop, String vendorArticleCode, int vendorArticleId
			, int vendorArticleClsfnId, String SKU, long itemId, int feedType
			, Vector<Object> channelListingKeyValues, ArrayList<Pair> attribValuePairs) {
		
		// Maps each template token to its HTML value. replaceTemplateToken only replaces keys
		// found here, so a token with no entry stays in the description as literal text.
		HashMap<String, String> templatTokenMap = new HashMap<String, String>();
		
		StringBuffer returnContent=null;
		String returnsHTML=null;
		String paypalEmailAddress=null;
		boolean sendImages=true;
		// The site id is passed unchanged to every IREbayCall request below; quoteOnly overrides
		// it to 0.
		int siteId = 3;
		
		Hashtable<String,String> attributesMap = new Hashtable<String,String>();
		// In quote mode the caller's token and site id are both replaced, so the token argument
		// has no effect.
		if(quoteOnly){
			/**
			 * Shared token used only for the quote service.
			 */
			token	= "YOUR_EBAY_SANDBOX_TOKEN";
			siteId= 0;
		}
		
		StringBuffer desc = new StringBuffer();
		StringBuffer reDesc = new StringBuffer();
		
		try {
			
			/**
			 * Extract attributes
			 */
			for (Pair attributeValuePair : attribValuePairs) {
				// Index 0 of each Pair is the attribute name and index 1 is its value. Empty
				// values and the literal text "null" are dropped. A repeated name overwrites the
				// earlier value because Hashtable.put replaces it.
				String value = (String)attributeValuePair.get(1);
				if(value != null && !value.equals("") && !value.equals("null"))
					attributesMap.put((String)attributeValuePair.get(0), value);
			}
			
			/**
			 * Returns HTML Template
			 */
			File ebayReturnsFile = new File("ebayReturns.html");
			// A returns file in the working directory takes priority over a ReturnPolicy
			// attribute. If neither exists, the returns token is left unreplaced.
			if(new File("ebayReturns.html").exists()){
				returnsHTML = FileHelper.readFileToString(ebayReturnsFile);
			}
			if(returnsHTML != null){
				templatTokenMap.put(TEMPLATE_TOKEN_RETURNS_POLICY, returnsHTML);
			}else if(attributesMap.get("ReturnPolicy") != null){
				templatTokenMap.put(TEMPLATE_TOKEN_RETURNS_POLICY, attributesMap.get("ReturnPolicy"));
			}
		} catch (Exception ee) {
			// Any failure here, such as a non-String pair value, stops the attribute loop and the
			// returns lookup, but the listing is still built from whatever was gathered.
			ExceptionManager.writeToErrorLog(ee);
			ee.printStackTrace();
		} 
		
		/**
		 * Check if self hosted images is setup
		 */
		boolean isUseSelfHostedImages = false;
		// Self-hosted image URLs are used only when isAmazonChannel is true and the system option
		// is also set.
		if(MultiChannelFeedAdapter.isAmazonChannel(channelId, pm.getConnection())){
			if(pm.getSystemOption().getValueBoolean("[ConfigurationOptions, Channel, UseSelfHostedImageUrls]"))
				isUseSelfHostedImages = true;
		}
		
		/**
		 * Image Base Path and URLs
		 */
		Pair pair = MultiChannelFeedAdapter.getImageBasePathAndURL(pm
				, imageBlobStorageId, isUseSelfHostedImages);
		// Index 0 is the image server base URL, which is reused later as the second remote
		// template source; index 1 is the picture URL. A null picture URL leaves both image tokens
		// unreplaced.
		String imageServerBaseURL = (String)pair.get(0);
		String pictureURL = (String)pair.get(1);		
		if(pictureURL != null){
			// Thumbnail image
			templatTokenMap.put(TEMPLATE_TOKEN_IMAGE_THUMBNAIL
					, new StringBuilder("<img class=\"thumbimage\" src=\"")
						.append(pictureURL).append("\">").toString());
			// Large image
			templatTokenMap.put(TEMPLATE_TOKEN_PRIMARY_IMAGE
					, new StringBuilder("<img class=\"primaryimage\" src=\"")
						.append(pictureURL).append("\">").toString());
		}
		int giftIcon=0;
		// The title is inserted as given, while the description first goes through
		// HTMLHelper.applyHTML.
		templatTokenMap.put(TEMPLATE_TOKEN_TITLE, title);
		templatTokenMap.put(TEMPLATE_TOKEN_DESCRIPTION, HTMLHelper.applyHTML(description));
		templatTokenMap.put(TEMPLATE_TOKEN_PRICE, NumberHelper.formatPrice(buyItNowPrice));
		// The quantity becomes its decimal text, e.g. 1 gives "1".
		templatTokenMap.put(TEMPLATE_TOKEN_QUANTITY, ""+quantity);
		
		/**
		 * Get ebay template: Search in eBay Listing template List Class Header
		 */
		File ebayTemplateFile=null;
		// This is the default template; the first list class below that matches replaces it.
		if(new File("ebaytemplate.html").exists()){
			ebayTemplateFile=new File("ebaytemplate.html");
		}		
		String listClassHdrName = "eBay Listing Templates";
		int listClassHdrId = pm.getListHdrClass().getListClassHdrId(listClassHdrName); 
		if(listClassHdrId > 0){
			ArrayList ebayTemplates = pm.getListClass().getListClassIds(listClassHdrId);
			for (Object ebayTemplate : ebayTemplates) {
				try {
					int ebayTemplateInt = ((Integer)ebayTemplate).intValue();
					String listClassName = pm.getListClass().getDescription(ebayTemplateInt);
					// Names starting with "[" are skipped. The first template list class the
					// article belongs to wins, e.g. "Summer" selects Summer.html, and break stops
					// the search. An exception for one entry only skips that entry.
					if(listClassName != null && !listClassName.startsWith("[") && pm.getListClassClsfn().isMember(listClassHdrName, listClassName, vendorArticleId)){
						ebayTemplateFile = new File(listClassName + ".html");
						break;
					} 
				} catch (Exception eed) {
					eed.printStackTrace();
				}
			}
		}			
		
		System.out.println("ebayTemplateFile1: " + ebayTemplateFile);
		String ebayTemplateStr = null;
		// ebayTemplateStr is still null here, so this branch runs only when no template file was
		// chosen or the chosen file is missing. The resulting order is: existing local file, then
		// host server, then image server, then the built-in layout.
		if((ebayTemplateFile == null || ebayTemplateFile.exists() == false) && ebayTemplateStr == null){
			/**
			 * Check for templates on host server
			 */
			String hostServer = pm.getSystemOption().getValue("[ConfigurationOptions, Ebay, HostServer]");
			System.out.println("hostServer: "+ hostServer);
			// The host server is used only when it looks like a URL and does not contain the text
			// [yourdomain].
			if(hostServer != null && (hostServer.contains("http") || hostServer.contains("www.")) && !hostServer.contains("[yourdomain]")){
				try {
					if(!hostServer.startsWith("http://") && !hostServer.startsWith("https://"))
						hostServer = "http://" + hostServer;
					if(!hostServer.endsWith("/"))
						hostServer = hostServer + "/";
					
					String ebayTemplateFileName = ebayTemplateFile == null ? "ebaytemplate.html" : ebayTemplateFile.getName();
					// The path is derived from the template name, e.g. Summer.html becomes
					// "ebay/Summer/index.html"; with no chosen file the default name gives
					// "ebay/ebaytemplate/index.html".
					String ebayTemplateURL = hostServer + "ebay/"+ ebayTemplateFileName.replace(".html","/index.html");
					System.out.println("APIListItems: Checking: "+ ebayTemplateURL);
					// The bytes are decoded with the platform default charset. Any exception
					// leaves the template null, so the image server is tried next.
					String hostedEbayTemplateStr = new String(HTMLHelper.fetchHttpURLAsIeByteArray(ebayTemplateURL, 8000));
					if (hostedEbayTemplateStr != null)
						ebayTemplateStr = hostedEbayTemplateStr.toString();
					System.out.println("APIListItems: Using template: "+ ebayTemplateURL);
				} catch (Exception ee) {
					ebayTemplateStr = null;
					ee.printStackTrace();
				}
			}
		}
			
		System.out.println("ebayTemplateFile2: " + ebayTemplateFile + "    ebayTemplateStr: " + ebayTemplateStr);
		// Same lookup as the host server, but under the image server base URL taken from the image
		// Pair.
		if((ebayTemplateFile == null || ebayTemplateFile.exists() == false) && ebayTemplateStr == null){
			/**
			 * Check for host templates on image server
			 */
			try {
				String ebayTemplateFileName = ebayTemplateFile == null ? "ebaytemplate.html" : ebayTemplateFile.getName();
				String ebayTemplateURL = imageServerBaseURL + "ebay/"+ ebayTemplateFileName.replace(".html","/index.html");
				System.out.println("APIListItems: Checking: "+ ebayTemplateURL);
				String hostedEbayTemplateStr = new String(HTMLHelper.fetchHttpURLAsIeByteArray(ebayTemplateURL, 8000));
				if (hostedEbayTemplateStr != null)
					ebayTemplateStr = hostedEbayTemplateStr.toString();
				System.out.println("APIListItems: Using template: "+ ebayTemplateURL);
			} catch (Exception ereww) {
				ebayTemplateStr = null;
				ereww.printStackTrace();
			} 				
		}
		// The local file is read only when a file was chosen and no remote template was fetched. A
		// read exception leaves the string null, which falls through to the built-in layout.
		if(ebayTemplateFile != null && ebayTemplateStr == null){
			/**
			 * Use file on same server
			 */
			try{
				ebayTemplateStr = FileHelper.readFileToString(ebayTemplateFile);
				System.out.println("APIListItems: Using template: " + ebayTemplateFile.getAbsolutePath());
			}catch(Exception ereww){
				ebayTemplateStr = null;
			}
		}
		
		if(ebayTemplateStr != null){
			desc.append(ebayTemplateStr);
		}else{
			/**
			 * Construct HTMl using hard coded portions
			 */
			desc.append("<html><head></head><body style='FONT-FAMILY: Verdana, Arial, Tahoma, sans-serif'><table><tr>");
			desc.append("<td><table align=left border=0><tr valign='top'><td>");
			desc.append(TEMPLATE_TOKEN_IMAGE_THUMBNAIL);
			desc.append("</td><td>");
			desc.append("<table border=0 cellpadding=3 cellspacing=13 ");
			desc.append("style='font-family: Verdana, Arial, Tahoma, sans-serif;font.size:14px'><tr><td>");
			desc.append(TEMPLATE_TOKEN_DESCRIPTION);
			desc.append("</td></tr></table></td></tr></table><br /><br /></td></tr><tr><td><table align=left border=0>");
			desc.append("<tr><td>"); 
			desc.append(TEMPLATE_TOKEN_RETURNS_POLICY);
			desc.append("</td></tr></TABLE></td></tr></table></body></html>");
		}
		
		// Tokens are replaced only after the template source is final, so every source gets the
		// same values.
		desc=replaceTemplateToken(desc, templatTokenMap);
		
		paypalEmailAddress = pm.getSystemOption().getValue("[ConfigurationOptions, Ebay, PayPalPaymentsUsername]");
		// Both flags are true only for "Y" in any case; any other value, including a missing
		// option, gives false.
		boolean paypalAccepted = "Y".equalsIgnoreCase(pm.getSystemOption().getValue("[ConfigurationOptions, Ebay, PayPalPaymentsAccepted]"));
		sendImages = "Y".equalsIgnoreCase(pm.getSystemOption().getValue("[ConfigurationOptions, Ebay, SendImagesToEbay]"));
		String location = pm.getSystemOption().getValue("[ConfigurationOptions, Ebay, LocationDesc]");
		
		ArrayList<Pair> ebayShopCustomCategories = new ArrayList<Pair>();
		// Get category information
		// catId, catname, 
		listClassHdrName = "eBay Shop Custom Categories";
		int ebayShopCustomCatListClassHdrId = pm.getListHdrClass().getListClassHdrId(listClassHdrName);
		if(ebayShopCustomCatListClassHdrId > 0){
			ArrayList ebayCategories = pm.getListClass().getListClassIds(ebayShopCustomCatListClassHdrId);
			for (Object ebayCategory : ebayCategories) {
				try {
					int listClassId = ((Integer)ebayCategory).intValue();
					String listClassName = pm.getListClass().getDescription(listClassId);
					if(listClassName != null && !listClassName.startsWith("[") && pm.getListClassClsfn().isMember(listClassHdrName, listClassName, vendorArticleId)){
						long ebayCustomCategoryId = pm.getListClass().getEbayCategoryId(listClassId);
						ebayShopCustomCategories.add(new Pair(ebayCustomCategoryId, listClassName));
					} 
				} catch (Exception eed) {
					eed.printStackTrace();
				}
			}
		}		
		
		IREbayCall call = new IREbayCall();
		try{
			ArticleOptionsHandler articleOptionsHandler = VendorArticleClsfn.getAllPossibleOptionsForProduct(pm, channelId, vendorArticleId);
			// Each option price becomes buyItNowPrice plus its price_adj, e.g. 14.99 + 2.00 =
			// 16.99. When buyItNowPrice is zero or negative, options keep their own prices. A
			// missing or non-Float price_adj throws and ends up in the error XML below.
			if(buyItNowPrice > 0){
				for (Hashtable<String, Object> op : articleOptionsHandler) {
					float priceIncludeOverridePrice = buyItNowPrice + (Float)op.get("price_adj");
					op.remove("price");
					op.put("price", priceIncludeOverridePrice);
				}
			}
			// Feed types: 8 = add, 10 = revise, 9 = relist
			if(feedType == 8){
				returnContent = call.addItem(pm, token, channelId, title, desc.toString(), siteId, 
						quantity, giftIcon, paypalEmailAddress, minimumBid, 
						buyItNowPrice, categoryId, pictureURL, pictureURL, paypalAccepted, 
						deliveryCost, internationalDeliveryCost, advertDuration, location, showInGallery, maxDispatchTimeDays, condition
						, isEbayShop, vendorArticleCode, vendorArticleId, vendorArticleClsfnId, SKU
						, articleOptionsHandler, channelListingKeyValues, ebayShopCustomCategories, attributesMap, sendImages);
			}else if(feedType == 10){
				returnContent = call.reviseItem(pm, token, channelId, title, desc.toString(), siteId, 
						quantity, giftIcon, paypalEmailAddress, minimumBid, 
						buyItNowPrice, categoryId, pictureURL, pictureURL, paypalAccepted, 
						deliveryCost, internationalDeliveryCost, advertDuration, location, showInGallery, maxDispatchTimeDays
						, isEbayShop, vendorArticleCode, vendorArticleId, vendorArticleClsfnId, SKU, ""+itemId
						, articleOptionsHandler, channelListingKeyValues, ebayShopCustomCategories, attributesMap, sendImages);
			} else if(feedType == 9){
				returnContent = call.relistItem(pm, token, channelId, title, desc.toString(), siteId, 
						quantity, giftIcon, paypalEmailAddress, minimumBid, 
						buyItNowPrice, categoryId, pictureURL, pictureURL, paypalAccepted, 
						deliveryCost, internationalDeliveryCost, advertDuration, location, showInGallery, maxDispatchTimeDays
						, isEbayShop, vendorArticleCode, vendorArticleId, vendorArticleClsfnId, SKU, ""+itemId
						, articleOptionsHandler, channelListingKeyValues, ebayShopCustomCategories, attributesMap);
			}
		}catch(Exception ee){
			// Failures are wrapped in the same Errors/Error/LongMessage shape an eBay error
			// response uses, so callers parse one format.
			returnContent = new StringBuffer("<eBay><Errors><Error><LongMessage>"+ee.getMessage()+"</LongMessage></Error></Errors></eBay>");
			ee.printStackTrace();
		}
		
		return returnContent;
	}	
	

	/**
	 * List Shop Custom Categories at eBay:
	 * 
	 * Approach: looks for eBay custom categories in categories list class with no eBay category ID.
	 * Categories are listed tier by tier, so parents are listed before their sub categories.
	 * 
	 * @param pm
	 * @param token
	 */
	@SuppressWarnings("unchecked")
	public static void syncCustomCategory(PersistenceManager pm, String token){
		String listClassHdrName = "eBay Shop Custom Categories";
		int listClassHdrId = pm.getListHdrClass().getListClassHdrId(listClassHdrName); 
		// This repeats the lookup on the same header name, so it holds the same id as
		// listClassHdrId.
		int ebayShopCustomCatListClassHdrId = pm.getListHdrClass().getListClassHdrId(listClassHdrName);

		if(listClassHdrId > 0){
			IREbayCall call = new IREbayCall();
			
			ArrayList<Pair> ebayShopCustomCategories = new ArrayList<Pair>();
			
			/**
			 * Map of even tiered categories for 2nd and 3rd tiers
			 */
			HashMap<Integer, ArrayList<Pair>> ebayShopSeondTierCustomCategories = new HashMap<Integer, ArrayList<Pair>>();
			HashMap<Integer, ArrayList<Pair>> ebayShopThirdTierCustomCategories = new HashMap<Integer, ArrayList<Pair>>();
			// Names split on ":" set the tier: "A" is tier 1, "A:B" is tier 2 with parent "A", and
			// "A:B:C" is tier 3 with parent "A:B". Names with four or more parts are ignored, as
			// are categories that already have an eBay id above zero.
			ArrayList ebayCategories = pm.getListClass().getListClassIds(ebayShopCustomCatListClassHdrId);
			for (Object ebayCategory : ebayCategories) {
				try {
					int listClassId = ((Integer)ebayCategory).intValue();
					String listClassName = pm.getListClass().getDescription(listClassId);
					if(listClassName != null && !listClassName.startsWith("[")){
						long ebayCustomCategoryId = pm.getListClass().getEbayCategoryId(listClassId);
						/**
						 * Only parse categories which do not have eBay IDs
						 */
						if(ebayCustomCategoryId <= 0){
							// Check structure: look for Colon.
							String[] listClassNameSplit = listClassName.split(":");
							if(listClassNameSplit.length ==1){
								ebayShopCustomCategories.add(new Pair(ebayCustomCategoryId, listClassName));
							}else if(listClassNameSplit.length ==2){
								String parentListClassName = listClassNameSplit[0]; 
								populateEbayCustomCategoriesCollection(pm, listClassHdrId,
										ebayShopSeondTierCustomCategories, listClassName, ebayCustomCategoryId,
										parentListClassName);
							}else if(listClassNameSplit.length ==3){
								String parentListClassName = listClassNameSplit[0] + ":" + listClassNameSplit[1]; 
								populateEbayCustomCategoriesCollection(pm, listClassHdrId,
										ebayShopThirdTierCustomCategories, listClassName, ebayCustomCategoryId,
										parentListClassName);
							}
						} 
					} 
				} catch (Exception eed) {
					eed.printStackTrace();
				}
			}
			
			/**
			 * List new 1st tier categories
			 */
			if(ebayShopCustomCategories.size() > 0){
				// First-tier categories are added with a null parent.
				call.addShopCustomCategories(token, pm, ebayShopCustomCategories, ebayShopCustomCatListClassHdrId, null);
			}
			
			/**
			 * List sub categories of 1st tier
			 */
			listNewSubCategories(pm, token, ebayShopCustomCatListClassHdrId, call, ebayShopSeondTierCustomCategories);
			
			/**
			 * List new 3rd tier level sub categories
			 */
			listNewSubCategories(pm, token, ebayShopCustomCatListClassHdrId, call, ebayShopThirdTierCustomCategories);
		}			
	}

	/**
	 * Lists the new sub categories under each parent that already has an eBay category ID.
	 */
	private static void listNewSubCategories(PersistenceManager pm, String token, int ebayShopCustomCatListClassHdrId, IREbayCall call, HashMap<Integer, ArrayList<Pair>> ebayShopTierCustomCategories) {
		@SuppressWarnings("rawtypes")
		Map.Entry pairs;
		// Each entry maps a parent list class id to the new categories waiting under it.
		Iterator it = ebayShopTierCustomCategories.entrySet().iterator();
		while (it.hasNext()) {
			try{
				// parentListClassId, ArrayList<Pair> new categories
				pairs = (Map.Entry)it.next();
				Integer parentListClassId = (Integer)pairs.getKey();
				ArrayList<Pair> ebayCat = (ArrayList<Pair>)pairs.getValue();
				if(ebayCat.size() > 0){
					// Get eBay category for parent
					Long ebayCustomCategoryId = pm.getListClass().getEbayCategoryId(parentListClassId);
					if(ebayCustomCategoryId > 0){
						call.addShopCustomCategories(token, pm, ebayCat, ebayShopCustomCatListClassHdrId, ebayCustomCategoryId);
					}
				}
			} catch(Exception e){
				e.printStackTrace();
				ExceptionManager.writeToErrorLog(e);
			}
		}
		ebayShopTierCustomCategories=null;
	}

	/**
	 * Adds the category to the list of new categories under its parent list class.
	 */
	private static void populateEbayCustomCategoriesCollection(PersistenceManager pm, int ebayListClassHdrId,
			HashMap<Integer, ArrayList<Pair>> ebayShopTierCustomCategories, String listClassName, long ebayCustomCategoryId,
			String parentListClassName) {
		// The parent is found by its full name within the same header, e.g. "A:B" for "A:B:C", and
		// children are grouped under that id.
		int parentListClassId = pm.getListClass().getListClassId(parentListClassName, ebayListClassHdrId);
		// Add or new entry
		if(ebayShopTierCustomCategories.containsKey(parentListClassId)){
			ebayShopTierCustomCategories.get(parentListClassId).add(new Pair(ebayCustomCategoryId, listClassName));
		}else{
			ArrayList<Pair> ebayCat  = new ArrayList<Pair>();
			ebayCat.add(new Pair(ebayCustomCategoryId, listClassName));
			ebayShopTierCustomCategories.put(parentListClassId, ebayCat);
		}
	}	
	
	/**
	 * Replaces every template token in the description with its value.
	 */
	private static StringBuffer replaceTemplateToken(StringBuffer desc,	HashMap<String, String> templatTokenMap) {
		// Each occurrence of a token is replaced from the first match until none remain, e.g.
		// "{Price}" found at 10 replaces chars 10 to 17 with "14.99". A value must not contain its
		// own token, or the loop never finishes. HashMap order is unspecified, so a value
		// containing a different token is replaced only if that token is handled later.
		for (String token : templatTokenMap.keySet()) {
			while(desc.indexOf(token) >-1){
				int sp = desc.indexOf(token);
				System.out.println("Token: " + token + "  " +
						"Start point: " + sp + "   End Point:   "
						+ (sp + token.length()) + "   Token value:  "
						+ templatTokenMap.get(token));
				// Replace token with value
				desc.replace(sp, sp + token.length(), templatTokenMap.get(token));
			}
		}
		return desc;
	}
	
	/**
	 * Creates a new IREbayCall and returns its fetchToken response unchanged.
	 */
	public static StringBuffer fetchToken(String userId, String sid) throws Exception {
		StringBuffer returnContent=null;
		IREbayCall call = new IREbayCall();
		returnContent = call.fetchToken(userId, sid);
		return returnContent;
	}

	
	/**
	 * The sandBox flag picks the token, the API host and the delivery URL together. Errors go to
	 * ExceptionManager and leave the result null, and the connection is disconnected in every
	 * case.
	 */
	public static StringBuffer setEnableNotifications(boolean sandBox) {
		StringBuffer returnContent=null;
	     String apiVerb = "SetNotificationPreferences";
	     String detailLevel="0";
	     String errorLevel = "1";
	     String token = "YOUR_EBAY_PRODUCTION_TOKEN";
	     String host = "https://api.ebay.com/ws/api.dll";
	     String notifyURL = "https://notify.example/hub/eBaY.jsp";
	     if(sandBox){
	    	 token = "YOUR_EBAY_SANDBOX_TOKEN";
	    	 host = "https://api.sandbox.ebay.com/ws/api.dll";
	    	 notifyURL = "https://notify.example/hub/eBaYsandbox.jsp";
	     }
	     HttpsURLConnection connection = null;
	     try {
	    	   URL url = new URL (host);

	    	   // Open connection
	    	   connection = (HttpsURLConnection)url.openConnection();
	     
	    	   // Let the system know that we want to do output
	    	   connection.setDoInput (true);
	    	   connection.setDoOutput (true);
	     
	    		connection.setRequestMethod("POST");
	    		   
	    	   // Set the eBay API headers
	    		EbayConstants.addeBayAPIHeaders(connection, apiVerb, detailLevel, sandBox);
	    	   // Construct the XML to be sent
	    	   String eBayXML = EbayConstants.getRequestXMLHeader(token) + 
	    	   				buildSetNotificationXML(notifyURL, errorLevel, apiVerb, detailLevel) + 
	    	   				EbayConstants.getRequestXMLFooter();
	    	   returnContent = processXML(eBayXML, connection);
	     } 
	     
	     catch(MalformedURLException ex) {  
	    	       ExceptionManager.handleException(null, new Exception("URL format error: "+ex.getMessage()));
	     	       System.out.print("URL format error");
	     } 
	     catch (Exception ex) {  
	    	 	ExceptionManager.handleException(null, ex);
	    	 	ex.printStackTrace();
	     } finally {
	    	 	// Close the HTTPS connection
	    	 	if(connection != null){
	    	 		connection.disconnect();
	    	 		connection = null;
	    	 	}
	     }
	     return returnContent;
	   }
	   /**
	    *   This method sends the XML data to eBay.
	    *   Then retrieves the response and returns it.
	    *   Both the request and the response are also written to files.
	    */
	   public static StringBuffer processXML (String eBayXML, HttpsURLConnection connection) 
	   														throws IOException {
		 // The request is saved to file before it is sent. The response is read as UTF-8 text,
		 // one char at a time.
		 int data;
		 StringBuffer sb = new StringBuffer();
	     // Call getOutputStream() to send the data
	     // including our XML
	     OutputStream output = connection.getOutputStream();
	     // The request is logged to file before it is sent, so the log holds the last request even
	     // if sending fails. Closing pout also closes the connection's output stream.
	     PrintStream pout = new PrintStream (output);
	     // Write the XML data to the output.
     	 File ebayFile = new File(EBAY_SEND_FILENAME);
    	 ebayFile.createNewFile();
    	 FileWriter fileout = new FileWriter(ebayFile);
    	 fileout.write(eBayXML);
    	 fileout.close();
	     pout.print (eBayXML);
	     pout.close();

	     // Now, get the response

	     InputStream input = connection.getInputStream();
	     BufferedInputStream bufIn = new BufferedInputStream(input);
	     // The response is decoded as UTF-8 and copied char by char into both the buffer and the
	     // return file. The FileWriter uses the platform default charset.
	     InputStreamReader reader = new InputStreamReader(bufIn, "UTF-8");
	     try {
		 ebayFile = new File(EBAY_RETURN_FILENAME);
		 ebayFile.createNewFile();
		 fileout = new FileWriter(ebayFile);
	     while ( (data = reader.read ()) != -1 ) {

	           fileout.write((char)data);
	           sb.append((char)data);
	     }
	     fileout.flush();
	     } finally {
		 fileout.close();
		 reader.close();
	     }
		 return sb;
	   }	
	   
	   /**
	    * 
	    * @throws Exception 
	    */
	   public static void downloadCategories(String token, boolean versionOnly) throws Exception {
		   // Uses the three-argument form with isDownloading set to false.
		   downloadCategories(token, versionOnly, false);

	   }	
	   /**
	    * 
	    * @throws Exception 
	    */
	   public static void downloadCategories(String token, boolean versionOnly, boolean isDownloading) throws Exception {
		   downloadCategories(token, versionOnly, isDownloading, null);
	   }
	   /**
	    * 
	    * @throws Exception 
	    */
	   public static void downloadCategories(String token, boolean versionOnly, boolean isDownloading, PersistenceManager pm) throws Exception {
		   // Each call creates a new IREbayCall, and only token, versionOnly and isDownloading are
		   // passed to getCategories.
		   IREbayCall call = new IREbayCall();
		   call.getCategories(token, versionOnly, isDownloading);
	   }
	   
	   /**
	    * Returns only the inner request body with CRLF line ends; setEnableNotifications wraps it
	    * with the XML header and footer. It enables application notifications, sets the delivery
	    * URL and payload type, and turns on two user events with value 1.
	    */
	   public static String buildSetNotificationXML (String notifyURL
	                                     ,String errorLevel 
	                                     ,String apiVerb 
	                                     ,String detailLevel) {
	     String eBayXML =  "     <Verb>" +  apiVerb + "</Verb>\r\n";
	     eBayXML += "     <ErrorLevel>" + errorLevel + "</ErrorLevel>\r\n";
	     eBayXML += "     <DetailLevel>" +  detailLevel + "</DetailLevel>\r\n";

	     eBayXML += "\t  <Preferences>\r\n";
	     eBayXML += "\t    <Preference>\r\n";
	     eBayXML += "\t      <Name>NotificationSetting</Name>\r\n";
	     eBayXML += "\t      <Value>1</Value>\r\n";
	     eBayXML += "\t      <Role>Application</Role>\r\n";
	     eBayXML += "\t    </Preference>\r\n";
	     eBayXML += "\t    <Preference>\r\n";
	     eBayXML += "\t      <Name>DeliveryURL</Name>\r\n";
	     eBayXML += "\t      <Value>" +  notifyURL + "</Value>\r\n";
	     eBayXML += "\t      <Role>Application</Role>\r\n";
	     eBayXML += "\t    </Preference>\r\n";
	     eBayXML += "\t\t<Preference>\r\n";
	     eBayXML += "\t\t   <Name>PayloadType</Name>\r\n";
	     eBayXML += "\t\t   <Role>Application</Role>\r\n";
	     eBayXML += "\t\t   <Value>eBLSchemaSOAP</Value>\r\n";
	     eBayXML += "\t\t</Preference>\r\n";
	     eBayXML += "\t    <Preference>\r\n";
	     eBayXML += "\t      <Name>AUCTION_CHECKOUT_COMPLETE</Name>\r\n";
	     eBayXML += "\t      <Value>1</Value>\r\n";
	     eBayXML += "\t      <Role>User</Role>\r\n";
	     eBayXML += "\t    </Preference>\r\n";
	     eBayXML += "\t    <Preference>\r\n";
	     eBayXML += "\t      <Name>EOA</Name>\r\n";
	     eBayXML += "\t      <Value>1</Value>\r\n";
	     eBayXML += "\t      <Role>User</Role>\r\n";
	     eBayXML += "\t    </Preference>\r\n";
	     eBayXML += "\t </Preferences>\r\n";

	     return (eBayXML);
	   }
	   

		/**
		 * Fetches the seller's items for the given start and end time filters.
		 * 
		 * @param ebayToken
		 * @param startTimeFilter
		 * @param endTimeFilter
		 * @return Array<ItemType>
		 * @throws ApiException
		 * @throws SdkException
		 * @throws Exception
		 */
		public static ItemType[] getSellerList(String ebayToken, TimeFilter startTimeFilter, TimeFilter endTimeFilter)
				throws ApiException, SdkException, Exception {
			// Each read creates a new IREbayCall, so these wrappers share no state between calls.
			IREbayCall call = new IREbayCall();
				return call.getSellerList(ebayToken, startTimeFilter, endTimeFilter);
		}

		
		/**
		 * 
		 * @param ebayToken
		 * @param itemId
		 * @return ItemType
		 * @throws ApiException
		 * @throws SdkException
		 * @throws Exception
		 */
		public static ItemType getItem(String ebayToken, String itemId)
				throws ApiException, SdkException, Exception {
			IREbayCall call = new IREbayCall();
			// Passes the item id through as text and returns the single ItemType from IREbayCall.
			return call.getItem(ebayToken, itemId);
		}
		/**
		 * 
		 * @param ebayToken
		 * @param timeFilter
		 * @throws ApiException
		 * @throws SdkException
		 * @throws Exception
		 */
		@Deprecated
		public static TransactionType[] getSellerTransaction(String ebayToken, TimeFilter timeFilter)
				throws ApiException, SdkException, Exception {
			IREbayCall call = new IREbayCall();
				// Returns the transactions IREbayCall finds for the one time filter.
				return call.getTransactions(ebayToken, timeFilter);
		}
		/**
		 * 
		 * @param ebayToken
		 * @param timeFilter
		 * @throws ApiException
		 * @throws SdkException
		 * @throws Exception
		 */
		public static OrderType[] getOrders(String ebayToken, TimeFilter timeFilter)
				throws ApiException, SdkException, Exception {
			IREbayCall call = new IREbayCall();
				// Orders are fetched with a single time filter, unlike getSellerList, which takes
				// separate start and end filters.
				return call.getOrders(ebayToken, timeFilter);
		}		
	
}
