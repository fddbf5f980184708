/*
 * Drives eBay Trading API calls through the eBay Java SDK for one seller account. It creates,
 * relists, revises and ends listings, updates stock and shipment status, fetches tokens, official
 * time, listings, orders and users, manages store categories, and writes the local category file.
 * The listing methods share one path: choose site, currency and country from siteId and the system
 * default currency, build an ItemType with createItemType, attach store categories, then
 * variations from addOptions, then item specifics from addItemSpecifics using the size lists
 * addOptions returned, and finally send the call. Each outcome is kept as an XML document in a
 * StringBuffer, which processFees closes with fee details or generateErrorMsg replaces with an
 * error block; add, relist and revise also write that document to a file in the working directory.
 * Successful listings append SKU, item id, end time and fee to the caller's vector through
 * populateReturnedSKUItemAndEndTimeVector.
 */
package co.obvanex.model.utils.ebay;

import co.obvanex.interconnect.SiteConnect;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.Triplet;
import co.obvanex.model.utils.helpers.FileHelper;
import co.obvanex.model.utils.helpers.NumberHelper;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.model.utils.multichannel.ArticleOptionsHandler;
import co.obvanex.model.utils.multichannel.MultiChannelFeedRecord;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.SystemOption;
import co.obvanex.persistence.VendorArticle;
import co.obvanex.persistence.VendorArticleClsfn;

import com.ebay.sdk.ApiContext;
import com.ebay.sdk.ApiException;
import com.ebay.sdk.ApiLogging;
import com.ebay.sdk.SdkException;
import com.ebay.sdk.TimeFilter;
import com.ebay.sdk.call.AddFixedPriceItemCall;
import com.ebay.sdk.call.AddItemCall;
import com.ebay.sdk.call.CategoryEventListener;
import com.ebay.sdk.call.CompleteSaleCall;
import com.ebay.sdk.call.EndItemCall;
import com.ebay.sdk.call.FetchTokenCall;
import com.ebay.sdk.call.GetCategoriesCall;
import com.ebay.sdk.call.GetItemCall;
import com.ebay.sdk.call.GetOrdersCall;
import com.ebay.sdk.call.GetSellerListCall;
import com.ebay.sdk.call.GetSellerTransactionsCall;
import com.ebay.sdk.call.GetUserCall;
import com.ebay.sdk.call.GeteBayOfficialTimeCall;
import com.ebay.sdk.call.RelistFixedPriceItemCall;
import com.ebay.sdk.call.RelistItemCall;
import com.ebay.sdk.call.ReviseFixedPriceItemCall;
import com.ebay.sdk.call.ReviseInventoryStatusCall;
import com.ebay.sdk.call.ReviseItemCall;
import com.ebay.sdk.call.SetStoreCategoriesCall;
import com.ebay.sdk.call.VerifyAddItemCall;
import com.ebay.sdk.eBayAccount;
import com.ebay.soap.eBLBaseComponents.AmountType;
import com.ebay.soap.eBLBaseComponents.BuyerPaymentMethodCodeType;
import com.ebay.soap.eBLBaseComponents.CategoryFeatureType;
import com.ebay.soap.eBLBaseComponents.CategoryType;
import com.ebay.soap.eBLBaseComponents.CountryCodeType;
import com.ebay.soap.eBLBaseComponents.CurrencyCodeType;
import com.ebay.soap.eBLBaseComponents.DetailLevelCodeType;
import com.ebay.soap.eBLBaseComponents.EndReasonCodeType;
import com.ebay.soap.eBLBaseComponents.ErrorType;
import com.ebay.soap.eBLBaseComponents.FeeType;
import com.ebay.soap.eBLBaseComponents.FeesType;
import com.ebay.soap.eBLBaseComponents.GalleryTypeCodeType;
import com.ebay.soap.eBLBaseComponents.InternationalShippingServiceOptionsType;
import com.ebay.soap.eBLBaseComponents.InventoryStatusType;
import com.ebay.soap.eBLBaseComponents.ItemType;
import com.ebay.soap.eBLBaseComponents.ListingDurationCodeType;
import com.ebay.soap.eBLBaseComponents.ListingTypeCodeType;
import com.ebay.soap.eBLBaseComponents.NameValueListArrayType;
import com.ebay.soap.eBLBaseComponents.NameValueListType;
import com.ebay.soap.eBLBaseComponents.OrderType;
import com.ebay.soap.eBLBaseComponents.PaginationType;
import com.ebay.soap.eBLBaseComponents.PhotoDisplayCodeType;
import com.ebay.soap.eBLBaseComponents.PictureDetailsType;
import com.ebay.soap.eBLBaseComponents.ReturnPolicyType;
import com.ebay.soap.eBLBaseComponents.ShipmentTrackingDetailsType;
import com.ebay.soap.eBLBaseComponents.ShipmentType;
import com.ebay.soap.eBLBaseComponents.ShippingDetailsType;
import com.ebay.soap.eBLBaseComponents.ShippingServiceCodeType;
import com.ebay.soap.eBLBaseComponents.ShippingServiceOptionsType;
import com.ebay.soap.eBLBaseComponents.SiteCodeType;
import com.ebay.soap.eBLBaseComponents.StoreCategoryUpdateActionCodeType;
import com.ebay.soap.eBLBaseComponents.StoreCustomCategoryArrayType;
import com.ebay.soap.eBLBaseComponents.StoreCustomCategoryType;
import com.ebay.soap.eBLBaseComponents.StorefrontType;
import com.ebay.soap.eBLBaseComponents.TransactionType;
import com.ebay.soap.eBLBaseComponents.UserType;
import com.ebay.soap.eBLBaseComponents.VATStatusCodeType;
import com.ebay.soap.eBLBaseComponents.VariationType;
import com.ebay.soap.eBLBaseComponents.VariationsType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Extends EbayCall and uses its SITE_CODE, URL, APP_ID and getApiContext(). Every field declared
 * here is static, and each call method builds its own ApiContext through
 * getApiContextAndInitialise before it sends anything.
 */
public class IREbayCall extends EbayCall
{
	/**
	 * Formats every timestamp written into the response and category documents as year-month-day
	 * hour:minute:second. No time zone is set on it, so it uses the JVM default zone.
	 */
	public static final SimpleDateFormat DF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Read in getApiContextAndInitialise as part of the log-exceptions flag.
	 */
	public static boolean ENABLE_API_LOGGING_OUTUT 										= false;
	
	/**
	 * eBay error codes, compared with the int that generateErrorMsg returns. Within this class,
	 * endItem compares against ERROR_AUCTION_HAS_BEEN_CLOSED so that a listing that is already
	 * closed counts as ended.
	 */
	public static final int ERROR_AUCTION_ENDED 										= 291;
	public static final int ERROR_AT_LEAST_ONE_VARIATION_MUST_HAVE_QUANTITY 			= 942;
	public static final int ERROR_AT_LEAST_ONE_VARIATION_MUST_HAVE_QUANTITY1 			= 21916620;
	public static final int ERROR_AUCTION_HAS_BEEN_CLOSED 								= 1047;
	public static final int ERROR_SKU_NOT_EXIST 										= 21916799;
	public static final int ERROR_FIXED_PRICE_ITEM_ENDED 								= 21916333;
	public static final int ERROR_ITEM_DELETED 											= 17;
	
	/**
	 * Maps a category text to a comma-separated list of mandatory item specific names read from
	 * eBayMandatoryItemSpecifics.txt. addItemSpecifics loads it on first use, and every instance
	 * shares it after that.
	 */
	public static Hashtable<String, String> mandatoryItemSpecificsCache 				= null;
	
	
	public IREbayCall()
	{
	}

	
	/**
	 * Asks eBay for its official time using the given context as it is, with no token or site set
	 * here. Any failure is printed, logged and rethrown, wrapped with its cause.
	 */
	public Date getCurrentEbayTime(ApiContext apiContext)
	throws Exception
	{
		try
		{
			GeteBayOfficialTimeCall call        = new GeteBayOfficialTimeCall(apiContext);
			System.out.println("URL: " + URL + "   SITE_CODE: " + SITE_CODE + "  APP_ID: " + APP_ID);
			return call.geteBayOfficialTime().getTime();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();

			ExceptionManager.writeToErrorLog(ex);
			
			throw new Exception("Error in eBay call: ", ex);
		}		
	}
	
	/**
	 * Overload that writes straight to the live file, with isDownloading false.
	 */
	public void getCategories(String token, boolean versionOnly)
	throws Exception
	{	
		getCategories(token, versionOnly, false);
	}
	
	/**
	 * Writes a category XML file in three stages: a header from a version-only GetCategories call,
	 * then, unless versionOnly is set, the categories streamed in batches by the SDK listener,
	 * then the footer. versionOnly produces ebayVersion.xml with only a header and footer.
	 * Otherwise isDownloading chooses between writing ebayCategories.xml directly or writing
	 * ebayCategoriesBack.xml and copying it over the main file. With the second choice, a failed
	 * download leaves the previous ebayCategories.xml as it was.
	 */
	public void getCategories(String token, boolean versionOnly, boolean isDownloading)
	throws Exception
	{
		FileOutputStream 				fos			= null;
		FileOutputStream 				fosfinal	= null;
		GetCategoriesCall 				call        = null;		
		ApiContext 						apiContext 	= getApiContextAndInitialise();		
		final File 						ebayFile; 
		
		// Token and site are set on this context before the version call, and the same context
		// goes to getAllCategories, so both requests carry them.
		apiContext.getApiCredential().seteBayToken(token);
		apiContext.setSite(SITE_CODE);
				
		if (versionOnly)
			ebayFile = new File("ebayVersion.xml");
		else
		if (!isDownloading)
			ebayFile = new File("ebayCategories.xml");
		else
			ebayFile = new File("ebayCategoriesBack.xml");
		
		// The header stream overwrites the file anyway. Deleting here also removes a stale file
		// when the version call below fails before anything is written.
		if(ebayFile.exists())
			ebayFile.delete();
		boolean downloaded = false;
		try
		{
			// The version call supplies the timestamp, version, update time and reserve flags that
			// writeCategoriesHeader writes. Its response timestamp becomes EBayTime.
			call        				= getCategoryVesrsionCall(apiContext);
			Date ebayTime 				= call.getResponseObject().getTimestamp().getTime();
				
			ebayFile.createNewFile();
			fos           				= new FileOutputStream(ebayFile, false);
			writeCategoriesHeader(fos, call, ebayTime);
			fos.flush();
			// The header stream is closed before the listener runs because writeCategoriesBody
			// opens its own append stream on the same file for each batch.
			fos.close();
			
			if (!versionOnly)
			{
				final File destFile = ebayFile;
				GetCategoriesCall.getAllCategories(apiContext, 
					 SITE_CODE, 
					 1, //category Version, 
					 DetailLevelCodeType.RETURN_ALL, 
					 1, //max levels 
					 new CategoryEventListener() 
					 {
	
						// The SDK calls this for each batch of categories it receives, and each
						// batch is appended to the file as soon as it arrives.
						public void receivedCategories(SiteCodeType siteCodeType, CategoryType[] categories, String version) 
							throws Exception 
						{
							writeCategoriesBody(categories, destFile);
						}
	
					 });
			}
			
			// The footer is appended last and closes the Categories and eBay elements. downloaded
			// becomes true only after it is written, which is what allows the copy in finally.
			fosfinal     				= new FileOutputStream(ebayFile, true);
			writeCategoriesFooter(fosfinal);
			fosfinal.flush();
			fosfinal.close();
			downloaded = true;
		}
		catch (Exception e)
		{
			ExceptionManager.writeToErrorLog(e);
			e.printStackTrace();
			
			// The cause is logged but not chained, so callers see only this message.
			throw new Exception("Failed to get the categories from eBay. This is often because the eBay server is busy so please try again.");
		}
		finally
		{
			if (fos != null)
				try { fos.close(); } catch (Exception e) {}
			
			if (fosfinal != null)
				try { fosfinal.close(); } catch (Exception e) {}
			
			// This copy is in finally, but it runs only after a complete download.
			if (isDownloading && downloaded)
				FileHelper.fileCopy("ebayCategoriesBack.xml", "ebayCategories.xml");
		}
	}

	/**
	 * Appends one Category element for each non-null entry, encoded as UTF-8 to match the header's
	 * declaration. Flags are written as 1 or 0, and a null Boolean counts as 0. The name goes
	 * inside CDATA while ids are written raw. If building an element throws, for example on a null
	 * level or parent array, the error is logged and an empty buffer is written, so that category
	 * is dropped and the rest of the batch still goes out.
	 */
	void writeCategoriesBody(CategoryType[] categories, File ebayFile)
	throws IOException, UnsupportedEncodingException
	{
		StringBuffer cat;		
		
		FileOutputStream fos2        = new FileOutputStream(ebayFile, true);
		
		try
		{
			for (int i = 0; i < categories.length; i++)
			{
				try
				{				
					CategoryType catType  = categories[i];
					if (catType != null)
					{
						String[] catParents     = catType.getCategoryParentID();
						 
						cat = new StringBuffer("");
						
						try
						{
							cat.append("<Category>\r\n");
							cat.append("<AutoPayEnabled>");
							cat.append((catType.isAutoPayEnabled() != null && catType.isAutoPayEnabled().booleanValue() ? 1 : 0));
							cat.append("</AutoPayEnabled>\r\n");
							cat.append("<CategoryId>");
							cat.append(catType.getCategoryID());
							cat.append("</CategoryId>\r\n");
							cat.append("<BOE>");
							cat.append((catType.isBestOfferEnabled() != null && catType.isBestOfferEnabled().booleanValue() ? 1 : 0));
							cat.append("</BOE>\r\n");
							cat.append("<CategoryLevel>");
							cat.append(catType.getCategoryLevel().intValue());
							cat.append("</CategoryLevel>\r\n");
							cat.append("<CategoryName><![CDATA[");
							cat.append(catType.getCategoryName());
							cat.append("]]></CategoryName>\r\n");
		                
							// Writes one CategoryParentId element per parent id, in the order the
							// SDK returned them.
							for (int j = 0; j < catParents.length; j++)
							{  
								cat.append("<CategoryParentId>");
								cat.append(catParents[j]);
								cat.append("</CategoryParentId>\r\n");                  
							}
	              
							cat.append("<IsExpired>");
							cat.append((catType.isExpired() != null && catType.isExpired().booleanValue() ? 1 : 0));
							cat.append("</IsExpired>\r\n");
							cat.append("<IsIntlAutosFixedCat>");
							cat.append((catType.isIntlAutosFixedCat() != null && catType.isIntlAutosFixedCat().booleanValue() ? 1 : 0));
							cat.append("</IsIntlAutosFixedCat>\r\n");
							cat.append("<IsVirtual>");
							cat.append((catType.isVirtual() != null && catType.isVirtual().booleanValue() ? 1 : 0));
							cat.append("</IsVirtual>\r\n");
							cat.append("<LeafCategory>");
							cat.append((catType.isLeafCategory() != null && catType.isLeafCategory().booleanValue() ? 1 : 0));
							cat.append("</LeafCategory>\r\n");
							cat.append("</Category>\r\n");
		                               
						}
						catch (Exception e)
						{
							ExceptionManager.writeToErrorLog(e);  
							
							cat = new StringBuffer("");        
						}
						
						
						fos2.write(cat.toString().getBytes("utf8"));         
					}
				}
				catch (Exception e)
				{
					// Catches failures of the write itself, so one bad entry does not stop the
					// rest of the batch.
					ExceptionManager.writeToErrorLog(e);
				}
			}
		}
		finally
		{			
			// Runs even when a write fails, so each batch's stream is closed before the next batch
			// opens a new one.
			fos2.flush();
			fos2.close();
		}
	}

	/**
	 * Closes the Categories and eBay elements that writeCategoriesHeader opened. It must be
	 * appended after every body batch.
	 */
	private void writeCategoriesFooter(FileOutputStream fileout)
	throws IOException
	{     
		fileout.write("</Categories>\r\n".getBytes());
		fileout.write("</eBay>".getBytes());
	}


	/**
	 * Writes the XML prolog, opens eBay and Categories, and leaves Categories open for the body.
	 * UpdateGMTTime and UpdateTime carry the same value formatted by DF. A null
	 * ReservePriceAllowed or ReduceReserveAllowed flag is written as 0, so 1 appears only for an
	 * explicit true.
	 */
	private void writeCategoriesHeader(FileOutputStream fileout, GetCategoriesCall call, Date ebayTime)
	throws IOException
	{     
		Boolean value;
		
		fileout.write("<?xml version='1.0' encoding='utf-8'?>\r\n".getBytes());
		fileout.write("<eBay>\r\n".getBytes());              		
		fileout.write("<EBayTime>".getBytes());
		fileout.write(DF.format(ebayTime).getBytes());
		fileout.write("</EBayTime>\r\n".getBytes());              		
		
		fileout.write("<Categories>\r\n".getBytes());
		fileout.write("<Version>".getBytes());
	
		fileout.write(call.getReturnedCategoryVersion().getBytes());
		fileout.write("</Version>\r\n".getBytes());
		fileout.write("<UpdateGMTTime>".getBytes());
		fileout.write(DF.format(call.getReturnedCategoryUpdateTime().getTime()).getBytes());
		fileout.write("</UpdateGMTTime>\r\n".getBytes());
		fileout.write("<UpdateTime>".getBytes());
		fileout.write(DF.format(call.getReturnedCategoryUpdateTime().getTime()).getBytes());
		fileout.write("</UpdateTime>\r\n".getBytes());
		
		fileout.write("<ReservePriceAllowed>".getBytes());
		
		value = call.getReturnedReservePriceAllowed();
		if (value == null)
			value = Boolean.FALSE;
	  
		fileout.write((value.booleanValue() ? "1" : "0").getBytes());
		fileout.write("</ReservePriceAllowed>\r\n".getBytes());
		
		fileout.write("<MinimumReservePrice>".getBytes());
		// Double.toString is used here, so a minimum of zero appears as 0.0.
		fileout.write((Double.toString(call.getMinimumReservePrice().doubleValue())).getBytes());
		fileout.write("</MinimumReservePrice>\r\n".getBytes());
		fileout.write("<ReduceReserveAllowed>".getBytes());
		
		value = call.getReturnedReduceReserveAllowed();
		if (value == null)
			value = Boolean.FALSE;
	  
		fileout.write((value.booleanValue() ? "1" : "0").getBytes());
		fileout.write("</ReduceReserveAllowed>\r\n".getBytes());
	}

	
	/**
	 * Sends GetCategories for the configured site with no detail level set. getCategories reads
	 * only its header-level return values from it: version, update time, reserve settings and
	 * timestamp.
	 */
	private GetCategoriesCall getCategoryVesrsionCall(ApiContext apiContext)
	throws ApiException, SdkException, Exception
	{
		GetCategoriesCall call = new GetCategoriesCall(apiContext);
		call.setCategorySiteID(SITE_CODE); // set to site
		call.getCategories();        
		
		return call;
	}
	
	
	/**
	 * Relists an ended listing and returns an XML document that holds either an Item block with
	 * listing fees or an Errors block. When options are present it uses RelistFixedPriceItemCall
	 * and sends an item holding only store categories, variations, item specifics and the old item
	 * id. Otherwise it builds a full ItemType the way reviseItem does and uses RelistItemCall. On
	 * success four values are appended to channelListingKeyValues, and the final document is
	 * written to ebayItemRevised.xml.
	 */
	public StringBuffer relistItem(
		PersistenceManager pm, String authenticationToken, int channelId, String title, String description,
		int siteId, int quantity, int giftIcon, String paypalEmailAddress, float minimumBid,
		float buyitnowPrice, int categoryId, String galleryURL, String pictureURL, boolean paypalAccepted,
		float deliveryCost, float internationalDeliveryCost, int advertDuration, String location,boolean showInGallery, 
		int maxDispatchTimeDays, boolean isEbayShop, String vendor_article_code, int vendor_article_id, 
		int vendorArticleClsfnId, String SKU, String item_id, ArticleOptionsHandler articleOptionsHandler,
		Vector<Object> channelListingKeyValues, ArrayList<Pair> customCategories, // ArrayList of Pairs of List Tag Ids and List Tag Descriptions
		Hashtable<String, String> attributesMap
	)
	{
		RelistItemCall call 			= null;
		AmountType amount 				= null;
		AmountType price 				= null;
		AmountType price1 				= null;
		PictureDetailsType pic 			= null;
		FeesType fees 					= null;
		FeeType fee 					= null;
		FeeType[] feeType				= null;
		String listingDuration			= null;
		
		ApiContext apiContext 			= getApiContextAndInitialise();	
		
		// Any non-empty option set switches every later step to the fixed-price, variation-based
		// path.
		boolean relistFixedPrice       = articleOptionsHandler != null && articleOptionsHandler.size() > 0;
		
		StringBuffer response 			= null;
		ItemType item         			= null;
		RelistFixedPriceItemCall fixedCall  = null;
		
		// The account is cleared so that the context authenticates with the token alone.
		apiContext.getApiCredential().seteBayAccount(null);
		apiContext.getApiCredential().seteBayToken(authenticationToken);
		apiContext.setSite(SITE_CODE);  
		response 						= new StringBuffer();
		// Local time from PersistenceManager stamps the response, not eBay's time. Only an error
		// rewrite replaces it with eBay's response timestamp.
		Date ebayTime 					= new Date(PersistenceManager.getTimeInMillis());

		// The document is left open at this point. processFees appends the Item block and the
		// closing eBay tag, and generateErrorMsg replaces the whole buffer on failure.
		response.append("<?xml version='1.0' encoding='utf-8'?>\r\n");
		response.append("<eBay>\r\n");
		response.append("<EBayTime>").append(DF.format(ebayTime)).append("</EBayTime>\r\n");

		try         
		{
			int defaultCurrencyId = SystemOption.getDefaultCurrencyId();

			SiteCodeType siteCode;
			CurrencyCodeType currencyCode;
			CountryCodeType countryCode;

			// Site, currency and country are chosen together. siteId 0 gives US/USD/US. Any other
			// siteId follows the system default currency: id 2 gives Ireland/EUR/IR, and every
			// other id gives UK/GBP/GB. The same rule is repeated in each call method that sets a
			// site.
			if(siteId == 0)
			{
				siteCode     = SiteCodeType.US;
				currencyCode = CurrencyCodeType.USD;
				countryCode  = CountryCodeType.US;
			}
			else
			{
				if (defaultCurrencyId == 2)
				{
					siteCode     = SiteCodeType.IRELAND;
					currencyCode = CurrencyCodeType.EUR;
					countryCode  = CountryCodeType.IR;
				}
				else
				{
					siteCode     = SiteCodeType.UK;
					currencyCode = CurrencyCodeType.GBP;
					countryCode  = CountryCodeType.GB;        
				}
			}

			ShippingDetailsType shippingDetails = null;              
			BuyerPaymentMethodCodeType[] bpmct;

			if (!relistFixedPrice)
			{				
				bpmct = setBuyerPaymentMethod(siteId, paypalAccepted);

				String strValue;
				
				// A Duration attribute overrides advertDuration. A non-numeric value throws
				// NumberFormatException, and the outer catch turns that into an error document.
				strValue = attributesMap.get("Duration");
				if (strValue != null && !strValue.equals("") && !strValue.equals("null"))
				{
					listingDuration = getListingDuration(Integer.parseInt(strValue));
					System.out.println("Duration: " + Integer.parseInt(strValue) + "  listingDuration: " + listingDuration);
				}
				else
					listingDuration = getListingDuration(advertDuration);
				ListingTypeCodeType listingType;	

				// Listing type rule: a shop listing is always STORES_FIXED_PRICE. Otherwise a
				// buy-it-now price with no minimum bid becomes a FIXED_PRICE_ITEM whose start
				// price is that price; for example, BIN 9.99 with bid 0 gives start 9.99 and BIN
				// 0. Everything else is CHINESE, whatever the quantity.
				if (!isEbayShop)
				{
					if (buyitnowPrice > 0 && minimumBid == 0) // only a BIN - put in starting price and set buy it now price to zero
					{
						listingType    = ListingTypeCodeType.FIXED_PRICE_ITEM;
						minimumBid     = buyitnowPrice;
						buyitnowPrice  = 0;
					}				
					else
					if (quantity == 1)
						listingType    = ListingTypeCodeType.CHINESE;
					else
						listingType    = ListingTypeCodeType.CHINESE;
				}
				else
					listingType       = ListingTypeCodeType.STORES_FIXED_PRICE;

				// Non-shop items carry a start price (amount) and a BIN (price). Shop items carry
				// only price1, which createItemType uses as the start price. All three pass
				// through setAmountTypes, which rounds to two decimals.
				if (!isEbayShop)
				{
					amount            = setAmountTypes(minimumBid, currencyCode);
					price             = setAmountTypes(buyitnowPrice, currencyCode);
				}
				else
				{
					price1            = setAmountTypes(buyitnowPrice, currencyCode);
				}

				CategoryType category = new CategoryType();
				category.setCategoryID(categoryId+"");
				category.setLeafCategory(true);
				
				CategoryFeatureType cft = new CategoryFeatureType();
				cft.setCategoryID(categoryId+"");
				cft.setVariationsEnabled(true);
				
				// Relist uses pictureURL for both the gallery and the single listing picture;
				// galleryURL is not read on this path.
				pic             = new PictureDetailsType();				
				pic.setGalleryURL(pictureURL);
				pic.setGalleryType(GalleryTypeCodeType.GALLERY);
				String[] listingPictureURLs = {pictureURL};
				pic.setPictureURL(listingPictureURLs);
				pic.setPhotoDisplay(PhotoDisplayCodeType.PICTURE_PACK);
								
				// PrivateListing attribute: 2 makes the listing private; 1, empty, the text null
				// or any other value keeps it public.
				boolean privateListing = false;
				String privateListingContext = attributesMap.get("PrivateListing");
				if (privateListingContext != null && !privateListingContext.equals("") && !privateListingContext.equals("null"))
				{
					if (privateListingContext.equals("1"))
						privateListing = false;
					else
					if (privateListingContext.equals("2"))
						privateListing = true;					
				}
			
				String[] pictureURLs = { "http://www.shopbanner.example/images/epos-banner1.jpg" };
				PictureDetailsType pic1 = new PictureDetailsType();
				pic1.setPictureURL(pictureURLs);
				pic1.setGalleryType(GalleryTypeCodeType.GALLERY);
				 
				// Built from the numbered domestic and international shipping attributes plus the
				// article's membership of postage discount lists; see setShippingDetails.
				shippingDetails = setShippingDetails(attributesMap, currencyCode, pm, vendor_article_id);
	         
				// Duration is cleared before the item is built. createItemType therefore leaves
				// ListingDuration unset, and populateReturnedSKUItemAndEndTimeVector later gets
				// null and keeps eBay's returned end time.
				listingDuration = null;
				item  = createItemType(title, description, quantity, amount, category, price, giftIcon, 
					pic, bpmct, listingDuration, paypalEmailAddress, listingType, currencyCode, countryCode, 
					siteCode, shippingDetails, location, maxDispatchTimeDays, price1, isEbayShop, 
					vendor_article_code, vendor_article_id, vendorArticleClsfnId, SKU, relistFixedPrice, 
					attributesMap, privateListing);
			}
			
			// item is null here only on the fixed-price path, where the variations carry quantity
			// and price.
			if (item == null)
				item = new ItemType();
			
			System.out.println("StorefrontType: customCategories: " + customCategories);
			
			// The order matters: store categories, then variations from addOptions, then item
			// specifics. addItemSpecifics fills Size specifics from the lists addOptions returns,
			// and it skips names already used as variation headers.
			setShopCustomCategories(customCategories, item);
         
			System.out.println("ABOUT TO ADD OPTIONS: articleOptionsHandler: " + articleOptionsHandler);
			Hashtable<String, String> sizes = addOptions(pm, item, channelId, articleOptionsHandler);
			
			addItemSpecifics(pm, item, vendor_article_id, vendorArticleClsfnId, sizes, articleOptionsHandler);
						
			item.setItemID(item_id);
			
			// The user lookup runs before the relist request, and only its store-owner flag is
			// printed. If the lookup fails, no relist is sent, and the catch writes a generic
			// error because neither call object exists yet.
			GetUserCall userCall = new GetUserCall(apiContext);
			
			UserType user = userCall.getUser();
			
			System.err.println(user.getSellerInfo().isStoreOwner());        
			
			if (relistFixedPrice)
			{
				fixedCall = new RelistFixedPriceItemCall(apiContext);
				
				fixedCall.setSite(siteCode);
				fixedCall.setItemToBeRelisted(item);
			}
			else
			{
				call = new RelistItemCall(apiContext);
	      
				call.setSite(siteCode);
				call.setItemToBeRelisted(item);
			}
	      
			// submit
			apiContext.setTimeout(Integer.MAX_VALUE);
			try
			{
				// The relisted item id, SKU and end time come from the call's return values, not
				// from the item that was sent. The plain relist returns no SKU, so an empty string
				// keeps the four-value layout.
				if (relistFixedPrice)
				{
					fees = fixedCall.relistFixedPriceItem();
					
					float totalFee = processFees(response, fees, item, false);
					
					populateReturnedSKUItemAndEndTimeVector(
						channelListingKeyValues, 
						fixedCall.getReturnedSKU(), 
						fixedCall.getReturnedItemID(), 
						fixedCall.getReturnedEndTime().getTime(), 
						totalFee, 
						listingDuration);
				}
				else
				{
					fees = call.relistItem();
	
					float totalFee = processFees(response, fees, item, false);          
					populateReturnedSKUItemAndEndTimeVector(
						channelListingKeyValues, 
						"",
						call.getReturnedItemID(), 
						call.getReturnedEndTime().getTime(), 
						totalFee, 
						listingDuration);
				}
			}
			catch (Exception e)
			{
				throw e;			
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			ExceptionManager.writeToErrorLog(e);  
			
			// Error details come from whichever call object was created: its ApiException and its
			// response timestamp. When there is no response, generateErrorMsg falls back to local
			// time.
			if (call != null)
				generateErrorMsg(response, call.getApiException(), call.getResponseObject() != null ? call.getResponseObject().getTimestamp().getTime() : null);
			else
			if (fixedCall != null)
				generateErrorMsg(response, fixedCall.getApiException(), fixedCall.getResponseObject() != null ? fixedCall.getResponseObject().getTimestamp().getTime() : null);
			else
				generateErrorMsg(response, null, null);
		}		
		
		// The returned document, success or error, is also saved to ebayItemRevised.xml in the
		// working directory, overwriting the previous one. reviseItem writes the same file.
		FileWriter fw = null;
		try 
		{
			fw = new FileWriter(new File("ebayItemRevised.xml"));
			fw.write(response.toString());
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		finally
		{
			try
			{
				fw.flush();
				fw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return response;
	}
	
	/**
	 * Revises a live listing with the same steps as relistItem, with three differences: the full
	 * ItemType is always built, pictures are attached only when sendImages is true, and
	 * ListingDuration is removed after building. The result document and the four channel values
	 * use the same layout.
	 */
	public StringBuffer reviseItem(
		PersistenceManager pm, String authenticationToken, int channelId, String title, String description,
		int siteId, int quantity, int giftIcon, String paypalEmailAddress, float minimumBid,
		float buyitnowPrice, int categoryId, String galleryURL, String pictureURL, boolean paypalAccepted,
		float deliveryCost, float internationalDeliveryCost, int advertDuration, String location,boolean showInGallery, 
		int maxDispatchTimeDays, boolean isEbayShop, String vendor_article_code, int vendor_article_id, 
		int vendorArticleClsfnId, String SKU, String itemid, ArticleOptionsHandler articleOptionsHandler,
		Vector<Object> channelListingKeyValues, ArrayList<Pair> customCategories, // ArrayList of Pairs of List Tag Ids and List Tag Descriptions
		Hashtable<String, String> attributesMap, boolean sendImages
	)
	{
		ReviseItemCall call 			= null;
		AmountType amount 				= null;
		AmountType price 				= null;
		AmountType price1 				= null;
		PictureDetailsType pic 			= null;
		FeesType fees 					= null;
		FeeType fee 					= null;
		FeeType[] feeType				= null;
		String listingDuration			= null;
		
		ApiContext apiContext 			= getApiContextAndInitialise();	
		
		boolean reviseFixedPrice        = (articleOptionsHandler != null && articleOptionsHandler.size() > 0);
				
		StringBuffer response 			= null;
		ReviseFixedPriceItemCall fixedCall  = null;
		VerifyAddItemCall vcall 		= null;
		ItemType item         			= null;
		SiteCodeType siteCode			= null;
		
		apiContext.getApiCredential().seteBayAccount(null);
		apiContext.getApiCredential().seteBayToken(authenticationToken);
		apiContext.setSite(SITE_CODE);  
		
		response 						= new StringBuffer();
		Date ebayTime = new Date(PersistenceManager.getTimeInMillis());

		response.append("<?xml version='1.0' encoding='utf-8'?>\r\n");
		response.append("<eBay>\r\n");
		response.append("<EBayTime>").append(DF.format(ebayTime)).append("</EBayTime>\r\n");

		try         
		{
			int defaultCurrencyId = SystemOption.getDefaultCurrencyId();

			SiteCodeType 		siteCode1;
			CurrencyCodeType 	currencyCode1;
			CountryCodeType 	countryCode1;

			if(siteId == 0)
			{
				siteCode1     	= SiteCodeType.US;
				currencyCode1 	= CurrencyCodeType.USD;
				countryCode1  	= CountryCodeType.US;
			}
			else
			{
				if (defaultCurrencyId == 2)
				{
					siteCode1     	= SiteCodeType.IRELAND;
					currencyCode1 	= CurrencyCodeType.EUR;
					countryCode1  	= CountryCodeType.IR;
				}
				else
				{
					siteCode1     	= SiteCodeType.UK;
					currencyCode1 	= CurrencyCodeType.GBP;
					countryCode1  	= CountryCodeType.GB;        
				}
			}

			siteCode = siteCode1;
			ShippingDetailsType shippingDetails = null;              
			BuyerPaymentMethodCodeType[] bpmct;

			bpmct = setBuyerPaymentMethod(siteId, paypalAccepted);

			System.out.println("reviseItem: advertDuration: " + advertDuration);
			String strValue;
			
			strValue = attributesMap.get("Duration");
			if (strValue != null && !strValue.equals("") && !strValue.equals("null"))
			{
				listingDuration = getListingDuration(Integer.parseInt(strValue));
				System.out.println("Duration: " + Integer.parseInt(strValue) + "  listingDuration: " + listingDuration);
			}
			else
				listingDuration = getListingDuration(advertDuration);
			ListingTypeCodeType listingType;	

			if (!isEbayShop)
			{
				if (buyitnowPrice > 0 && minimumBid == 0) // only a BIN - put in starting price and set buy it now price to zero
				{
					listingType    = ListingTypeCodeType.FIXED_PRICE_ITEM;
					minimumBid     = buyitnowPrice;
					buyitnowPrice  = 0;
				}				
				else
				if (quantity == 1)
					listingType    = ListingTypeCodeType.CHINESE;
				else
					listingType    = ListingTypeCodeType.CHINESE;
			}
			else
				listingType       = ListingTypeCodeType.STORES_FIXED_PRICE;
			
			boolean privateListing = false;
			String privateListingContext = attributesMap.get("PrivateListing");
			if (privateListingContext != null && !privateListingContext.equals("") && !privateListingContext.equals("null"))
			{
				if (privateListingContext.equals("1"))
					privateListing = false;
				else
				if (privateListingContext.equals("2"))
					privateListing = true;
			}

			if (!isEbayShop)
			{
				amount            = setAmountTypes(minimumBid, currencyCode1);
				price             = setAmountTypes(buyitnowPrice, currencyCode1);
			}
			else
				price1            = setAmountTypes(buyitnowPrice, currencyCode1);

			System.out.println("IREbayCall: categoryId: " + categoryId);
			CategoryType category = new CategoryType();
			category.setCategoryID(categoryId+"");
			category.setLeafCategory(true);
			
			CategoryFeatureType cft = new CategoryFeatureType();
			cft.setCategoryID(categoryId+"");
			cft.setVariationsEnabled(true);
			
			// With sendImages false, pic stays null and createItemType sends the revision without
			// PictureDetails.
			if (sendImages)
			{
				pic             = new PictureDetailsType();				
				pic.setGalleryURL(pictureURL);
				pic.setGalleryType(GalleryTypeCodeType.GALLERY);
				String[] listingPictureURLs = {pictureURL};
				pic.setPictureURL(listingPictureURLs);
				pic.setPhotoDisplay(PhotoDisplayCodeType.PICTURE_PACK);
			 }
				 
			shippingDetails = setShippingDetails(attributesMap, currencyCode1, pm, vendor_article_id);
         
			item  = createItemType(title, description, quantity, amount, category, price, giftIcon, 
				pic, bpmct, listingDuration, paypalEmailAddress, listingType, currencyCode1, countryCode1, 
				siteCode1, shippingDetails, location, maxDispatchTimeDays, price1, isEbayShop, 
				vendor_article_code, vendor_article_id, vendorArticleClsfnId, SKU, reviseFixedPrice, 
				attributesMap, privateListing);
         
			System.out.println("StorefrontType: customCategories: " + customCategories);
			
			setShopCustomCategories(customCategories, item);
         
			System.out.println("ABOUT TO ADD OPTIONS: articleOptionsHandler: " + articleOptionsHandler);
	
			Hashtable<String, String> sizes = addOptions(pm, item, channelId, articleOptionsHandler);
			
			addItemSpecifics(pm, item, vendor_article_id, vendorArticleClsfnId, sizes, articleOptionsHandler);
						
			item.setItemID(itemid);
			
			// Duration is removed from the request after building, but the local listingDuration
			// still reaches populateReturnedSKUItemAndEndTimeVector. A GTC revision therefore
			// records an end time 100 years ahead.
			item.setListingDuration(null);
			
			if (reviseFixedPrice)
			{
				fixedCall = new ReviseFixedPriceItemCall(apiContext);
				
				fixedCall.setSite(siteCode1);
				fixedCall.setItemToBeRevised(item);
			}
			else
			{
				call = new ReviseItemCall(apiContext);
	      
				call.setSite(siteCode1);
				call.setItemToBeRevised(item);
			}
	      
			// submit
			apiContext.setTimeout(Integer.MAX_VALUE);
			
			// fixedCall is non-null exactly when options were supplied, so this branch follows
			// reviseFixedPrice.
			if (fixedCall != null)
			{
				fees 				= fixedCall.reviseFixedPriceItem();				
				float totalFee 		= processFees(response, fees, item, false);
	
				populateReturnedSKUItemAndEndTimeVector(
					channelListingKeyValues, 
					fixedCall.getReturnedSKU(), 
					fixedCall.getReturnedItemID(), 
					fixedCall.getReturnedEndTime().getTime(), 
					totalFee, 
					listingDuration);
			}
			else		
			{				
				fees 				= call.reviseItem();
				float totalFee 		= processFees(response, fees, item, false);
	         
				populateReturnedSKUItemAndEndTimeVector(
					channelListingKeyValues, 
					"",
					call.getReturnedItemID(),
					call.getReturnedEndTime().getTime(),
		 			totalFee,
					listingDuration);
			}
		}
		catch (Exception e)
		{
			System.out.println("HERE!!!!! 8765467CCC: " + e.getMessage());
			e.printStackTrace();
			ExceptionManager.writeToErrorLog(e);  
			
			// The code of the last parsed eBay error is only printed here. reviseItem reports
			// failure only through the rewritten response.
			int code = 0;
			if (call != null)
				code = generateErrorMsg(response, call.getApiException(), call.getResponseObject() != null ? call.getResponseObject().getTimestamp().getTime() : null);
			else
			if (fixedCall != null)
				code = generateErrorMsg(response, fixedCall.getApiException(), fixedCall.getResponseObject() != null ? fixedCall.getResponseObject().getTimestamp().getTime() : null);
			else
				code = generateErrorMsg(response, null, null);		
			
			System.out.println("HERE!!!!! 8765467CCC: code: " + code + "    call: " + call + "   fixedCall: " + fixedCall);		
		}		
		
		FileWriter fw = null;
		try 
		{
			fw = new FileWriter(new File("ebayItemRevised.xml"));
			fw.write(response.toString());
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		finally
		{
			try
			{
				fw.flush();
				fw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return response;
	}
	
	
	/**
	 * Appends SKU, item id, end time and fee as four consecutive entries. Callers pass their own
	 * vector and ignore the return value, so the entries reach them only through that vector. For
	 * a GTC duration, compared with the string form of ListingDurationCodeType.GTC, the end time
	 * becomes the current time plus 100 years; a listing added now records an end one century
	 * later.
	 */
	private Vector<Object> populateReturnedSKUItemAndEndTimeVector(
		Vector<Object> channelListingKeyValues, String SKU, String itemId, Date returnedEndTime, float totalFee, String listingDuration
	)
	{
		System.out.println("populateReturnedSKUItemAndEndTimeVector: listingDuration: '" + listingDuration + "' vs '" + ListingDurationCodeType.GTC + "'");
		if (listingDuration != null && listingDuration.equals(ListingDurationCodeType.GTC + ""))
		{
			GregorianCalendar gc = new GregorianCalendar();
			gc.add(Calendar.YEAR,  100);
			
			returnedEndTime = gc.getTime();
			
			System.out.println("populateReturnedSKUItemAndEndTimeVector: returnedEndTime: " + returnedEndTime + "    gc: " + gc);
		}		
		if (channelListingKeyValues == null)
			channelListingKeyValues = new Vector<Object>();
		channelListingKeyValues.add(SKU);
		channelListingKeyValues.add(itemId);
		channelListingKeyValues.add(returnedEndTime);
		channelListingKeyValues.add(Float.valueOf(totalFee));
		
		System.out.println("populateReturnedSKUItemAndEndTimeVector: channelListingKeyValues: " + channelListingKeyValues);
		return channelListingKeyValues;
	}
			

	/**
	 * Creates new listings and returns a document with one Item block per listing created, each
	 * holding end time, id, start time and listing fees, or else an Errors block. Shop listings
	 * and option sets go through AddFixedPriceItemCall; everything else goes through AddItemCall.
	 * Non-shop items with a quantity above one are listed that many times with quantity 1 each.
	 * Every listing created appends its four channel values, and the final document is saved to
	 * ebayReceive.xml.
	 */
	public StringBuffer addItem(
		PersistenceManager pm, String authenticationToken, int channelId, String title, String description,
		int siteId, int quantity, int giftIcon, String paypalEmailAddress, float minimumBid,
		float buyitnowPrice, int categoryId, String galleryURL, String pictureURL, boolean paypalAccepted,
		float deliveryCost, float internationalDeliveryCost, int advertDuration, String location,boolean showInGallery, 
		int maxDispatchTimeDays, int condition, boolean isEbayShop, String vendor_article_code, 
		int vendor_article_id, int vendorArticleClsfnId, String SKU, ArticleOptionsHandler articleOptionsHandler,
		Vector<Object> channelListingKeyValues, ArrayList<Pair> customCategories, // ArrayList of Pairs of List Tag Ids and List Tag Descriptions
		Hashtable<String, String> attributesMap, boolean sendImages
	)
	{
		StringBuffer response 			= null;
		AmountType amount 				= null;
		AmountType price 				= null;
		AmountType price1 				= null;
		FeesType fees 					= null;
		FeeType fee 					= null;
		FeeType[] feeType				= null;
		
		boolean addFixedPrice           = (articleOptionsHandler != null && articleOptionsHandler.size() > 0);
		
		// Passing true installs ApiLogging with exception logging on for this context. The other
		// call methods use the overload without it.
		ApiContext apiContext 			= getApiContextAndInitialise(true);	
		
		AddItemCall call                = null;
		AddFixedPriceItemCall vfcall    = null;
		VerifyAddItemCall vcall         = null;
		
		apiContext.getApiCredential().seteBayAccount(null);
		apiContext.getApiCredential().seteBayToken(authenticationToken);
		apiContext.setSite(SITE_CODE);  
		
		response 						= new StringBuffer();
		Date ebayTime = new Date(PersistenceManager.getTimeInMillis());

		response.append("<?xml version='1.0' encoding='utf-8'?>\r\n");
		response.append("<eBay>\r\n");
		response.append("<EBayTime>").append(DF.format(ebayTime)).append("</EBayTime>\r\n");

		try
		{          
			BuyerPaymentMethodCodeType[] bpmct;

			bpmct = setBuyerPaymentMethod(siteId, paypalAccepted);
	       
			String strValue;
			
			strValue = attributesMap.get("Duration");
			
			// Only shop listings honour the Duration attribute; other listings always take
			// advertDuration. For example, Duration 30 with advertDuration 7 gives DAYS_7 unless
			// isEbayShop is true.
			String listingDuration;
			if (!isEbayShop)
				listingDuration                   = getListingDuration(advertDuration);
			else
			{            
				if (strValue != null && !strValue.equals("") && !strValue.equals("null"))
				{
					listingDuration = getListingDuration(Integer.parseInt(strValue));
					System.out.println("Duration: " + Integer.parseInt(strValue) + "  listingDuration: " + listingDuration);
				}
				else
					listingDuration = getListingDuration(advertDuration);
			}
			ListingTypeCodeType listingType;	

			if (!isEbayShop)
			{
				if (buyitnowPrice > 0 && minimumBid == 0) // only a BIN - put in starting price and set buy it now price to zero
				{
					listingType    = ListingTypeCodeType.FIXED_PRICE_ITEM;
					minimumBid     = buyitnowPrice;
					buyitnowPrice  = 0;
				}				
				else
				if (quantity == 1)
					listingType    = ListingTypeCodeType.CHINESE;
				else
					listingType    = ListingTypeCodeType.CHINESE;
			}
			else
				listingType       = ListingTypeCodeType.STORES_FIXED_PRICE;
	       
			int defaultCurrencyId = SystemOption.getDefaultCurrencyId();
	
			SiteCodeType siteCode;CurrencyCodeType currencyCode; CountryCodeType countryCode;
	
			if (siteId == 0)
			{
				siteCode     = SiteCodeType.US;
				currencyCode = CurrencyCodeType.USD;
				countryCode  = CountryCodeType.US;
			}
			else
			{
				if (defaultCurrencyId == 2)
				{
					siteCode     = SiteCodeType.IRELAND;
					currencyCode = CurrencyCodeType.EUR;
					countryCode  = CountryCodeType.IR;
				}
				else
				{
					siteCode     = SiteCodeType.UK;
					currencyCode = CurrencyCodeType.GBP;
					countryCode  = CountryCodeType.GB;        
				}
			}
	
			if (!isEbayShop)
			{
				amount            = setAmountTypes(minimumBid, currencyCode);
				price             = setAmountTypes(buyitnowPrice, currencyCode);
			}
			else
				price1            = setAmountTypes(buyitnowPrice, currencyCode);

			ShippingDetailsType shippingDetails = null;
	
			CategoryType category = new CategoryType();
			category.setCategoryID(categoryId + "");
			category.setLeafCategory(true);
			
			CategoryFeatureType cft = new CategoryFeatureType();
			cft.setCategoryID(categoryId + "");
			cft.setVariationsEnabled(true);
			
			PictureDetailsType pic = null;
			
			// Unlike relist and revise, the gallery image here comes from galleryURL, and only
			// pictureURL is sent as the listing picture.
			if (sendImages)
			{
				pic = new PictureDetailsType();
	
				pic.setGalleryURL(galleryURL);
				pic.setPictureURL(new String[] {pictureURL});
				
				// GalleryPlus: 1 gives GALLERY, 2 gives PLUS, an absent, empty or null-text value
				// gives NONE, and any other value leaves the gallery type unset.
				String galleryPlus = attributesMap.get("GalleryPlus");
				if (galleryPlus != null && !galleryPlus.equals("") && !galleryPlus.equals("null"))
				{
					if (galleryPlus.equals("1"))
						pic.setGalleryType(GalleryTypeCodeType.GALLERY);
					else
					if (galleryPlus.equals("2"))
						pic.setGalleryType(GalleryTypeCodeType.PLUS);
				}
				else
					pic.setGalleryType(GalleryTypeCodeType.NONE);
			}
			
			boolean privateListing = false;
			String privateListingContext = attributesMap.get("PrivateListing");
			if (privateListingContext != null && !privateListingContext.equals("") && !privateListingContext.equals("null"))
			{
				if (privateListingContext.equals("1"))
					privateListing = false;
				else
				if (privateListingContext.equals("2"))
					privateListing = true;
			}		
		
			System.out.println("attributesMap: " + attributesMap);
			shippingDetails = setShippingDetails(attributesMap, currencyCode, pm, vendor_article_id);
	
			ItemType item                     = createItemType(title, description, quantity, amount, category, 
				price, giftIcon, pic, bpmct, listingDuration, paypalEmailAddress,
				listingType, currencyCode, countryCode, siteCode, shippingDetails, location, 
				maxDispatchTimeDays, price1, isEbayShop, vendor_article_code, 
				vendor_article_id, vendorArticleClsfnId, SKU, addFixedPrice, 
				attributesMap, privateListing);
			
			// An ItemCondition attribute overrides the condition argument. A non-numeric value
			// throws, and the method ends with the error document.
			item.setConditionID(getAttributeValueInt(attributesMap, "ItemCondition", condition));
	
			System.out.println("StorefrontType: customCategories: " + customCategories);
			
			setShopCustomCategories(customCategories, item);
	
			System.out.println("ABOUT TO ADD OPTIONS: articleOptionsHandler: " + articleOptionsHandler);
			Hashtable<String, String> sizes = addOptions(pm, item, channelId, articleOptionsHandler);
			
			addItemSpecifics(pm, item, vendor_article_id, vendorArticleClsfnId, sizes, articleOptionsHandler);
			
			// Shop listings use the fixed-price call even without options, so vfcall is always set
			// on the shop path below.
			if ((isEbayShop) || (addFixedPrice))
			{
				System.out.println("Add fixed price item call: vendorArticleId: " + vendor_article_id 
					+ "    code: " + vendor_article_code);
				
				vfcall                        = new AddFixedPriceItemCall(apiContext);		
				vfcall.setSite(siteCode);
				vfcall.setItem(item);
			}
			else
			{
				call                          = new AddItemCall(apiContext);
		
				call.setSite(siteCode);
				call.setItem(item);		
			}
	
			// submit
			apiContext.setTimeout(Integer.MAX_VALUE);
			
			//			If qty is more than one then revise the quantity down to 1 - then using the return values
			//			store multiple items
			if (quantity > 1 && !isEbayShop)
				item.setQuantity(1);
	
			// Each iteration sends the same item object again. For example, quantity 3 sends three
			// requests, appends three Item blocks and adds twelve entries to
			// channelListingKeyValues. A quantity of 0 sends no request.
			if (!isEbayShop)
			{				
				for (int i = 0; i < quantity; i++)
				{
					if (vfcall != null)
						fees = vfcall.addFixedPriceItem();
					else
						fees = call.addItem();
					
					// each listing's block goes inside the one document, which the last block closed
					if (response.toString().endsWith("</eBay>"))
						response.setLength(response.length() - "</eBay>".length());
					// true makes processFees write each listing's start and end times, taken from
					// the item's listing details.
					float totalFee = processFees(response, fees, item, true);          
					if (vfcall != null)
						populateReturnedSKUItemAndEndTimeVector(
							channelListingKeyValues, 
							vfcall.getReturnedSKU(), 
							vfcall.getReturnedItemID(), 
							vfcall.getReturnedEndTime().getTime(), 
							totalFee, 
							listingDuration);
					else
						populateReturnedSKUItemAndEndTimeVector(
							channelListingKeyValues, 
							"", 
							call.getReturnedItemID(), 
							call.getReturnedEndTime().getTime(), 
							totalFee, 
							listingDuration);
				}
			}
			else
			{
				// The shop path sends one request for any quantity, because the quantity on the
				// item was not reduced to 1 for shops.
				fees 				= vfcall.addFixedPriceItem();
				System.out.println("vfcall.getRequestXml(): " + vfcall.getRequestXml());
				System.out.println("IREbayCall.AddItem: vfcall.getReturnedSKU(): " + vfcall.getReturnedSKU() + "   " + vfcall.getReturnedItemID());
				float totalFee = processFees(response, fees, item, true);          
				populateReturnedSKUItemAndEndTimeVector(
					channelListingKeyValues, 
					vfcall.getReturnedSKU(), 
					vfcall.getReturnedItemID(), 
					vfcall.getReturnedEndTime().getTime(), 
					totalFee, 
					listingDuration);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			ExceptionManager.writeToErrorLog(e);  
			
			if (call != null)
				generateErrorMsg(response, call.getApiException(), call.getResponseObject() != null ? call.getResponseObject().getTimestamp().getTime() : null);
			else
			if (vfcall != null)
				generateErrorMsg(response, vfcall.getApiException(), vfcall.getResponseObject() != null ? vfcall.getResponseObject().getTimestamp().getTime() : null);		
			else
				generateErrorMsg(response, null, null);		
		}
		
		FileWriter fw = null;
		try 
		{
			fw = new FileWriter(new File("ebayReceive.xml"));
			fw.write(response.toString());
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		finally
		{
			try
			{
				fw.flush();
				fw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return response;
	}
	
	
	/**
	 * Fills an item's ItemSpecifics with the mandatory names for its category, each given a value
	 * where one can be found. Size-like names take the option values collected by addOptions, and
	 * Brand-like names take the master article's brand. Names with no value, and names that share
	 * words with a variation header, are left out. With item null the specifics are built but only
	 * printed, and only in debug mode.
	 */
	public static void addItemSpecifics(
		PersistenceManager pm, ItemType item, int vendor_article_id, int vendorArticleClsfnId, 
		Hashtable<String, String> sizes, ArticleOptionsHandler articleOptionsHandler
	)
	throws Exception
	{		
		boolean debug = false;
		
		// Loaded once into the static field. If reading fails, the error is logged and the field
		// stays null, so the next call tries again.
		if (mandatoryItemSpecificsCache == null)
		{
			try
			{
				mandatoryItemSpecificsCache = FileHelper.readTextFileToHashtable(new File("eBayMandatoryItemSpecifics.txt"));
			}
			catch (IOException ee) { ExceptionManager.writeToErrorLog(ee); }
		}
				
		// Brand is read from the master article of vendor_article_id, not from the article itself.
		int masterVendorArticleId = VendorArticleClsfn.getMasterVendorArticleId(pm.getConnection(), vendor_article_id, null);
		
		// Walks up the classification chain, putting each parent article's short description in
		// front with a comma, so the text reads from the top of the chain down. Example: a
		// classification whose parent article is Coats & Jackets, whose own parent is Women's
		// Clothing, first gives Coats & Jackets and then Women's Clothing, Coats & Jackets. The
		// loop ends when the parent classification id is 0 or less.
		String shortDesc = "";
		int parentVendorArticleClsfnId = vendorArticleClsfnId;
		while (parentVendorArticleClsfnId > 0)
		{
			int parentVaId = VendorArticleClsfn.getParentVendorArticleId(pm.getConnection(), parentVendorArticleClsfnId);
			
			if (!shortDesc.equals(""))
				shortDesc = ", " + shortDesc;
			shortDesc = VendorArticle.getShortDesc(pm.getConnection(), parentVaId) + shortDesc;
			parentVendorArticleClsfnId = VendorArticleClsfn.getParentVendorArticleClsfnId(pm.getConnection(), parentVendorArticleClsfnId);
		}
		
		if (debug)
		{
			shortDesc = "Women's Clothing, Coats & Jackets";
			System.out.println("addItemSpecifics 10: shortDesc: " + shortDesc);
		}
		
		// Quote characters are stripped from both sides, and the first cache key found inside the
		// category path wins. Hashtable iteration order is not file order, so when several keys
		// match, which one is chosen is not fixed by the file.
		String mandatoryItemSpecificsStr = null;
		for (String category : mandatoryItemSpecificsCache.keySet())
		{
			category = category.replace("\"", "").replace("'", "").replace("`", "");
			shortDesc = shortDesc.replace("\"", "").replace("'", "").replace("`", "");
			
			if (shortDesc.contains(category))
			{
				mandatoryItemSpecificsStr = mandatoryItemSpecificsCache.get(category);
				break;
			}
		}
		if (debug)
			System.out.println("addItemSpecifics 20: mandatoryItemSpecificsStr: " + mandatoryItemSpecificsStr);
		
		if (mandatoryItemSpecificsStr != null)
		{
			// Names are comma-separated and each is trimmed before use. The array has one slot per
			// name and is filled from the front, leaving unused slots null. Each name fills at
			// most one slot across both passes, because the second pass skips names recorded in
			// sizesFoundInExactMatchCheck, so index never passes the array length.
			String[] misa = mandatoryItemSpecificsStr.split(",");

			int index = 0;
			
			boolean foundOne = false;
			
			NameValueListType[] nameValueListTypeArr = new NameValueListType[misa.length];
			
			ArrayList<String> sizesFoundInExactMatchCheck = new ArrayList<String>();
			
			// First pass: size specifics whose name matches an option header
			for (String itemSpecificName : misa)
			{
				itemSpecificName = itemSpecificName.trim();
				
				String[] itemSpecificValue = null;	
				
				// A name counts as size-like when it is Size or has Size as a separate word at its
				// start or end, for example Women's Size or Size Type. Every option header that
				// StringHelper.containsSameWords matches records the name, but only the first
				// match supplies the value.
				if (sizes != null && sizes.size() > 0 && 
					(itemSpecificName.equals("Size") || itemSpecificName.indexOf(" Size") > -1 || itemSpecificName.indexOf("Size ") > -1)
				)
				{
					for (String optionHdrDesc : sizes.keySet())
					{
						if (StringHelper.containsSameWords(itemSpecificName, optionHdrDesc, true))
						{
							if (itemSpecificValue == null)
							{
								String sizesStr = sizes.get(optionHdrDesc);
								// Values longer than 50 characters are cut to their first 49; a
								// 60-character size list keeps 49.
								if (sizesStr != null && sizesStr.length() > 50)
									sizesStr = sizesStr.substring(0, 49);
								itemSpecificValue = new String[] {sizesStr};
							}
							sizesFoundInExactMatchCheck.add(itemSpecificName);
						}
					}
				}
				
				if (debug)
					System.out.println("addItemSpecifics 22: sizesFoundInExactMatchCheck: " + sizesFoundInExactMatchCheck);
				if (debug)
					System.out.println("addItemSpecifics 23: itemSpecificName: " + itemSpecificName + "   itemSpecificValue: " + itemSpecificValue);	
				
				if (itemSpecificName != null & itemSpecificValue != null)
				{
					while (itemSpecificName.startsWith(" "))
						itemSpecificName = itemSpecificName.substring(1);
					itemSpecificName = itemSpecificName.trim();
					// Names matching a variation header are skipped, so the same aspect is not
					// sent both as a variation and as an item specific.
					if (articleOptionsHandler == null 
						|| !articleOptionsHandler.containsSameWordsAsOptionHdr(itemSpecificName, true))
					{
						nameValueListTypeArr[index] = getNameValue(itemSpecificName, itemSpecificValue);				
						index++;
						foundOne = true;
					}
				}
			}	
			
			if (debug)
				System.out.println("addItemSpecifics 25: foundOne: " + foundOne);			
			// Second pass: brand and remaining size specifics
			for (String itemSpecificName : misa)
			{
				itemSpecificName = itemSpecificName.trim();
				
				String[] itemSpecificValue = null;
				
				if (!sizesFoundInExactMatchCheck.contains(itemSpecificName))
				{
					// Brand-like names use the same word test as Size. Size-like names not matched
					// to a header take the value under the first key in the sizes map's key order.
					// Any other mandatory name gets no value and is not sent.
					if (itemSpecificName.equals("Brand") || itemSpecificName.indexOf(" Brand") > -1 || itemSpecificName.indexOf("Brand ") > -1)
						itemSpecificValue = new String[] {pm.getVendorArticle().getBrandDescription(masterVendorArticleId)};
					else
					if (sizes != null && sizes.size() > 0 && 
						(itemSpecificName.equals("Size") || itemSpecificName.indexOf(" Size") > -1 || itemSpecificName.indexOf("Size ") > -1))
					{
						String sizesStr = sizes.get(sizes.keySet().toArray()[0]);
						if (sizesStr != null && sizesStr.length() > 50)
							sizesStr = sizesStr.substring(0, 49);
						itemSpecificValue = new String[] {sizesStr};
					}				
					
					if (debug)
						System.out.println("addItemSpecifics 30: sizesFoundInExactMatchCheck: " + sizesFoundInExactMatchCheck);
					if (debug)
						System.out.println("addItemSpecifics 40: itemSpecificName: " + itemSpecificName + "   itemSpecificValue: " + itemSpecificValue[0]);
					if (itemSpecificName != null & itemSpecificValue != null)
					{
						while (itemSpecificName.startsWith(" "))
							itemSpecificName = itemSpecificName.substring(1);
						itemSpecificName = itemSpecificName.trim();						
						if (articleOptionsHandler == null 
							|| !articleOptionsHandler.containsSameWordsAsOptionHdr(itemSpecificName, true))
						{
							nameValueListTypeArr[index] = getNameValue(itemSpecificName, itemSpecificValue);				
							index++;
							foundOne = true;
						}
					}
				}
			}
			
			if (debug)
				System.out.println("addItemSpecifics 65: foundOne: " + foundOne);		
			// foundOne keeps an empty list from being set; the array may still hold trailing null
			// slots.
			if (foundOne)
			{
				NameValueListArrayType itemSpec = new NameValueListArrayType();
				itemSpec.setNameValueList(nameValueListTypeArr);
				
				if (item != null)
					item.setItemSpecifics(itemSpec);
				else
				{
					for (NameValueListType nvlt : nameValueListTypeArr)
					{
						if (nvlt != null)
						{		
							if (debug)
								System.out.println("addItemSpecifics: 90: debug: " + nvlt == null ? "nvlt null" : nvlt.getName());
							for (String valueItem : nvlt.getValue())
								if (debug)
									System.out.println("    value: " + valueItem);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Strips leading spaces from the name and trims each value, stopping at the first null value;
	 * later slots stay null. If the first value is null, the returned object has neither name nor
	 * value set.
	 */
	private static NameValueListType getNameValue(String name, String[] values)
	{
		NameValueListType nameValue = new NameValueListType();
		
		while (name.startsWith(" "))
			name = name.substring(1);
		
		String[] valuesTrimmed = new String[values.length];		
		int index = 0;
		for (String value : values)
		{
			if (value == null)
				break;
			valuesTrimmed[index] = value.trim();
			index++;
		}

		if(index > 0)
		{
			nameValue.setName(name.trim());
			nameValue.setValue(valuesTrimmed);
		}
		
		return nameValue;
	}
	
	/**
	 * Reads up to four domestic and three international shipping options from numbered attributes
	 * and builds the SDK shipping details. It then applies the postage discount rules the article
	 * belongs to.
	 */
	private ShippingDetailsType setShippingDetails(
		Hashtable<String, String> attributesMap, CurrencyCodeType currencyCode, PersistenceManager pm, int vendorArticleId
	)
	{
		Triplet newdomesticHT1 = getShippingDetails(attributesMap, "DomesticServiceOption1", "CostFirstItemOption1", "CostAdditionalItemOption1");	
		Triplet newdomesticHT2 = getShippingDetails(attributesMap, "DomesticServiceOption2", "CostFirstItemOption2", "CostAdditionalItemOption2");
		Triplet newdomesticHT3 = getShippingDetails(attributesMap, "DomesticServiceOption3", "CostFirstItemOption3", "CostAdditionalItemOption3");
		Triplet newdomesticHT4 = getShippingDetails(attributesMap, "DomesticServiceOption4", "CostFirstItemOption4", "CostAdditionalItemOption4");
		Triplet newInternationalHT1 = getShippingDetails(attributesMap, "InternationalServiceOption1", "InternationalCostFirstItemOption1", "InternationalCostAdditionalItemOption1");
		Triplet newInternationalHT2 = getShippingDetails(attributesMap, "InternationalServiceOption2", "InternationalCostFirstItemOption2", "InternationalCostAdditionalItemOption2");
		Triplet newInternationalHT3 = getShippingDetails(attributesMap, "InternationalServiceOption3", "InternationalCostFirstItemOption3", "InternationalCostAdditionalItemOption3");
		System.out.println("setShippingDetails: triplet1: " + newdomesticHT1 + "   triplet2: " + newdomesticHT2 + "   triplet3: " + newdomesticHT3 + "   triplet4: " + newdomesticHT4);
      
		ShippingDetailsType sdt = setShippingDetails(newdomesticHT1, newdomesticHT2, newdomesticHT3, newdomesticHT4, newInternationalHT1, 
			newInternationalHT2, newInternationalHT3, attributesMap.get("InternationalShipToLocations1"), attributesMap.get("InternationalShipToLocations2"), 
			attributesMap.get("InternationalShipToLocations3"), currencyCode);
		
		sdt.setPromotionalShippingDiscount(false);
		
		// Discount rules are list classes under the header named here, matched by membership of
		// vendorArticleId. Names that start with [ are ignored. The name apply the promotional
		// postage rule, in any case, turns the promotional discount on. Any other member name
		// containing a colon supplies the profile id found after its first colon, trimmed;
		// Standard: 7001 gives 7001. When several match, the last in list order wins.
		String listClassHdrName = "ebay Postage Discount Rules";
		int listClassHdrId = pm.getListHdrClass().getListClassHdrId(listClassHdrName);
		String shippingDiscountProfileID = null;
		if (listClassHdrId > 0)
		{
			ArrayList ebayPostageDiscountProfileList = pm.getListClass().getListClassIds(listClassHdrId);
			for (Object ebayPDP : ebayPostageDiscountProfileList)
			{
				// A failure on one list class is printed, and the loop continues with the next
				// one.
				try
				{
					int listClassId = (Integer)ebayPDP;
					String listClassName = pm.getListClass().getDescription(listClassId);
					if (listClassName != null && !listClassName.startsWith("[")
						&& !listClassName.equalsIgnoreCase("apply the promotional postage rule")
						&& pm.getListClassClsfn().isMember(listClassHdrName, listClassName, vendorArticleId)
					)
					{
						if (listClassName.contains(":"))
						{
							String id = listClassName.substring(listClassName.indexOf(":") + 1, listClassName.length()).trim();
							shippingDiscountProfileID = id;
						}
					}
					else
					if (listClassName != null && !listClassName.startsWith("[")
						&& listClassName.equalsIgnoreCase("apply the promotional postage rule")
						&& pm.getListClassClsfn().isMember(listClassHdrName, listClassName, vendorArticleId)
					)
						sdt.setPromotionalShippingDiscount(true);
				}
				catch (Exception eed)
				{
					eed.printStackTrace();
				}
			}
		}	
		
		// With no profile id, ApplyShippingDiscount is set to false explicitly; with one, it is
		// left unset.
		sdt.setShippingDiscountProfileID(shippingDiscountProfileID);
		if (shippingDiscountProfileID == null || shippingDiscountProfileID.equals(""))
			sdt.setApplyShippingDiscount(false);
		
		return sdt;
	}
	
	/**
	 * Returns the attribute as an int unless it is missing, empty or the text null, in which case
	 * the given default is returned. A non-numeric value throws NumberFormatException.
	 */
	private int getAttributeValueInt(
		Hashtable<String, String> attributesMap, String key, int value)
	{
		String strValue = attributesMap.get(key);
		if (strValue != null && !strValue.equals("") && !strValue.equals("null"))
			value = Integer.parseInt(strValue);
		return value;
	}
	
	/**
	 * Same rule as getAttributeValueInt, for strings: missing, empty or the text null keeps the
	 * default.
	 */
	private String getAttributeValueString(
		Hashtable<String, String> attributesMap, String key, String value)
	{
		String strValue = attributesMap.get(key);
		if (strValue != null && !strValue.equals("") && !strValue.equals("null"))
			value = strValue;
		return value;
	}
	
	/**
	 * Only the first two pairs are used: the first pair's id becomes the primary store category
	 * and the second pair's id the secondary one; later pairs are ignored. Element 0 of each pair
	 * must be a Long. A Storefront is set even when the list is empty.
	 */
	private void setShopCustomCategories(
		ArrayList<Pair> customCategories, ItemType item)
	{
		StorefrontType storefrontType = new StorefrontType();			
		int sfcnt = 0;
		for (Pair customCategory : customCategories)
		{
			sfcnt++;
			if (sfcnt == 1)
				storefrontType.setStoreCategoryID((Long)customCategory.get(0));
			else
			if (sfcnt == 2)
			{
				storefrontType.setStoreCategory2ID((Long)customCategory.get(0));
				break;
			}
		}
		
		item.setStorefront(storefrontType);			
	}
	
	/**
	 * Appends one Item block with the item id and its fees, then closes the eBay element. Only
	 * fees named ListingFee, in any case, are written and summed, and CurrencyId comes from the
	 * first such fee. For a ListingFee of 0.35 and a differently named fee of 0.10, the total is
	 * 0.35 before NumberHelper rounding. When there are no fees or no fee array, nothing is
	 * appended.
	 */
	private float processFees(StringBuffer response, FeesType fees, ItemType item, boolean includeStartTimeEndTimeInReturnedXML)
	{
		float totalFee = 0;
		if (fees != null)
		{
			FeeType[] feeArray = fees.getFee();
			if (feeArray != null)
			{
				boolean currencyAdded = false;
				response.append("<Item>\r\n");         
				// Start and end times are read from the item's ListingDetails, which must be
				// populated whenever this flag is true; addItem is the only caller that passes
				// true.
				if (includeStartTimeEndTimeInReturnedXML)
				{
					response.append("<EndTime>");
					response.append(DF.format(item.getListingDetails().getEndTime().getTime()));
					response.append("</EndTime>\r\n");
				}
				response.append("<Id>");
				response.append(item.getItemID());
				response.append("</Id>\r\n");
				if (includeStartTimeEndTimeInReturnedXML)
				{
					response.append("<StartTime>");
					response.append(DF.format(item.getListingDetails().getStartTime().getTime()));
					response.append("</StartTime>\r\n");
				}
				response.append("<Fees>\r\n");
				for (int i = 0; i < feeArray.length; i++)
				{
					FeeType fee = feeArray[i];         
					if (fee.getName() != null && fee.getName().equalsIgnoreCase("ListingFee"))
					{
						if (!currencyAdded)
						{
							response.append("<CurrencyId>").append(fee.getFee().getCurrencyID()).append("</CurrencyId>\r\n" );
							currencyAdded = true;
						}
						response.append("<").append(fee.getName()).append(">");
						response.append(fee.getFee().getValue());
						totalFee += fee.getFee().getValue();
						response.append("</").append(fee.getName()).append(">\r\n");
					}
				}
				response.append("</Fees>\r\n");
				response.append("</Item>\r\n");         
				response.append("</eBay>");
			}
		}
		
		return NumberHelper.roundMonetaryValue(totalFee);
	}
	
	/**
	 * Turns each option row into a variation with its SKU, quantity, start price and name/value
	 * specifics, and sets the variations on the item. It returns a map from each size-like option
	 * header to that header's distinct values joined with commas. Rows with quantity 0 or less are
	 * left out of the variations but still add their sizes. With no handler or no rows, an empty
	 * map is returned and the item gets no Variations.
	 */
	private Hashtable<String, String> addOptions(PersistenceManager pm, ItemType item, int channelId, ArticleOptionsHandler articleOptionsHandler)
	{
		Hashtable<String, String> sizes = new Hashtable<String, String>();
		Hashtable<String, ArrayList<String>> sizesHtAl = new Hashtable<String, ArrayList<String>>();
		if (articleOptionsHandler == null || articleOptionsHandler.size() == 0)
			return sizes;
		
		VariationsType vt = new VariationsType();
		// Declares the full set of variation names and values from the handler before any rows are
		// added.
		vt.setVariationSpecificsSet(articleOptionsHandler.getEbayVariationNameValueListArrayTypes()); // set all variation specific names now !!
		
		ArrayList<VariationType> variationTypesAl = new ArrayList<VariationType>();
		
		for (Hashtable<String, Object> row : articleOptionsHandler)
		{
			VariationType varType = new VariationType();
			
			// Row values are read by fixed keys and unboxed, so every row must hold these keys
			// with Integer, String and Float values as cast; price_pairs is read the same way.
			int vaId = (Integer)row.get("vendor_article_id");
			int vacId = (Integer)row.get("vendor_article_clsfn_id");
			String vaCode = (String)row.get("vendor_article_code");
			int vaQty = (Integer)row.get("qty");
			float vaPrice = (Float)row.get("price");
			
			// The SKU comes from the article code and classification id via
			// MultiChannelFeedRecord.getEbaySKU.
			varType.setSKU(MultiChannelFeedRecord.getEbaySKU(vaCode, vacId));
			varType.setQuantity(vaQty);			
			AmountType at = new AmountType();
			// The price is rounded to cents by scaling by 100, rounding, and dividing back. For
			// example, 19.999 becomes about 1999.9, rounds to 2000 and gives 20.0. Dividing by 100
			// always terminates, so BigDecimal.divide needs no rounding mode here.
			at.setValue( new BigDecimal(
				Math.round(new BigDecimal(vaPrice).multiply(new BigDecimal(100)).floatValue())
			).divide(new BigDecimal(100)).doubleValue());
			// The currency is copied from the item, so createItemType, or whatever else sets the
			// currency, must run before this.
			at.setCurrencyID(item.getCurrency());
			varType.setStartPrice(at);
			
			ArrayList<NameValueListType> productOptionsAl = new ArrayList<NameValueListType>();
			NameValueListArrayType nvlat = new NameValueListArrayType();
			// Each non-null parent pair of header and option becomes one variation specific.
			// Headers that StringHelper.containsSameWords matches with size also collect their
			// options per header, in first-seen order and without duplicates.
			ArrayList<Pair> parentPairs = (ArrayList<Pair>)row.get("parent_pairs");
			for (Pair parentPair : parentPairs)
			{
				if (parentPair != null)
				{
					String optionHdrDesc = (String)parentPair.get(0);
					String optionDesc = (String)parentPair.get(1);
					
					NameValueListType nameValueListType = new NameValueListType();
					nameValueListType.setName(optionHdrDesc);
					nameValueListType.setValue(new String[] { optionDesc });
					
					if (StringHelper.containsSameWords("size", optionHdrDesc, true))
					{						
						ArrayList<String> sizesAL = new ArrayList<String>();
						
						// The list is removed and put back under the same key, which in effect
						// appends to the existing list.
						if (sizesHtAl.containsKey(optionHdrDesc))
						{
							sizesAL = sizesHtAl.get(optionHdrDesc);
							sizesHtAl.remove(optionHdrDesc);
						}
						
						if (!sizesAL.contains(optionDesc))
							sizesAL.add(optionDesc);
						
						sizesHtAl.put(optionHdrDesc, sizesAL);
					}
					
					productOptionsAl.add(nameValueListType);				
				}
			}
			
			String optionHdrDesc = (String)row.get("option_hdr_description");
			String optionDesc = (String)row.get("option_description");
			
			NameValueListType nameValueListType = new NameValueListType();
			nameValueListType.setName(optionHdrDesc);
			nameValueListType.setValue(new String[] { optionDesc });
			
			NameValueListType[] productOptions = new NameValueListType[productOptionsAl.size()];
			int idx = 0;
			for (NameValueListType nvlType : productOptionsAl)
			{
				productOptions[idx] = nvlType;
				idx++;
			}
			nvlat.setNameValueList(productOptions);		
			varType.setVariationSpecifics(nvlat);		
			
			// Variations with zero stock are not sent.
			if (vaQty > 0)
				variationTypesAl.add(varType);
		}
		
		// Joins each header's sizes with a comma and a space; rows S, M, S under Size give Size
		// mapped to S, M.
		for (String optionHdrDesc : sizesHtAl.keySet())
		{
			ArrayList<String> sizesAL = sizesHtAl.get(optionHdrDesc);
			String sizesStr = null;
			for (String size : sizesAL)
			{
				if (sizesStr == null)
					sizesStr = "";
				else
					sizesStr += ", ";
				sizesStr += size;
			}
			sizes.put(optionHdrDesc, sizesStr);
		}
		
		VariationType[] variationTypes = new VariationType[variationTypesAl.size()];
		int idx = 0;
		for (VariationType vtype : variationTypesAl)
		{
			variationTypes[idx] = vtype;
			idx++;
		}
		
		vt.setVariation(variationTypes);
		
		item.setVariations(vt);
		
		return sizes;
	}
	
	
	/**
	 * Ends a listing with reason NOT_AVAILABLE and, on success, returns a plain eBay document
	 * holding only the timestamp. On failure the response becomes an error document, except that a
	 * closed-auction code resets it to the success document and appends that code to returnCode,
	 * so callers can tell an already-ended listing apart. The result is saved to
	 * ebayItemEnded.xml.
	 */
	public StringBuffer endItem(String authenticationToken, int siteId, int vendor_article_id, String itemid, StringBuffer returnCode)
	{
		StringBuffer response           = null;    
		EndItemCall call                = null;    
		ApiContext apiContext           = getApiContextAndInitialise();
		  
		SiteCodeType siteCode = null;
			
		apiContext.getApiCredential().seteBayAccount(null);
		apiContext.getApiCredential().seteBayToken(authenticationToken);
		apiContext.setSite(SITE_CODE); 
		
		apiContext.setTimeout(Integer.MAX_VALUE);

		response = new StringBuffer();
		Date ebayTime = new Date(PersistenceManager.getTimeInMillis());

		response.append("<?xml version='1.0' encoding='utf-8'?>\r\n");
		response.append("<eBay>\r\n");
		response.append("<EBayTime>").append(DF.format(ebayTime)).append("</EBayTime>\r\n");
		// Closed immediately because success adds nothing more to the document.
		response.append("</eBay>");

		try
		{			
			call = new EndItemCall(apiContext);
			
			int defaultCurrencyId = SystemOption.getDefaultCurrencyId();
	
			if(siteId == 0)
			{
				siteCode     = SiteCodeType.US;
			}
			else
			{
				if (defaultCurrencyId == 2)
					siteCode     = SiteCodeType.IRELAND;
				else
					siteCode     = SiteCodeType.UK;
			}

			call.setItemID(itemid);
			call.setSite(siteCode);
			call.setEndingReason(EndReasonCodeType.NOT_AVAILABLE);
		   
			call.endItem();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			ExceptionManager.writeToErrorLog(e);  
			
			int code = 0;
			if (call != null)
				code = generateErrorMsg(response, call.getApiException(), call.getResponseObject() != null ? call.getResponseObject().getTimestamp().getTime() : null);
			else
				code = generateErrorMsg(response, null, null);
	
			// Matches only when the closed-auction error was the last one listed, since
			// generateErrorMsg returns the last parsed code.
			if (code == ERROR_AUCTION_HAS_BEEN_CLOSED)
			{
				response 						= new StringBuffer("");
				response.append("<?xml version='1.0' encoding='utf-8'?>\r\n");
				response.append("<eBay>\r\n");
				response.append("<EBayTime>").append(DF.format(ebayTime)).append("</EBayTime>\r\n");
				response.append("</eBay>");
	
				returnCode.append(ERROR_AUCTION_HAS_BEEN_CLOSED);
			}
		}
		
		FileWriter fw = null;
		try 
		{
			fw = new FileWriter(new File("ebayItemEnded.xml"));
			fw.write(response.toString());
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		finally
		{
			try
			{
				fw.flush();
				fw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return response;
	}
		
	
	/**
	 * Sets the stock quantity of one listing, identified by item id and SKU, through
	 * ReviseInventoryStatus. On failure the response becomes an error document, and the last eBay
	 * error code is appended to returnCode; it is 0 when no code could be read.
	 */
	public StringBuffer reviseItemInventory(
		String authenticationToken, int siteId, int vendorArticleId, long itemid, String SKU, 
		int qtyInStock, double price, StringBuffer returnCode
	)
	{
		StringBuffer response 				= null;    
		ReviseInventoryStatusCall call      = null;    
		ApiContext apiContext 				= getApiContextAndInitialise();
		
		apiContext.getApiCredential().seteBayAccount(null);
		apiContext.getApiCredential().seteBayToken(authenticationToken);
		apiContext.setSite(SITE_CODE); 
		apiContext.setTimeout(Integer.MAX_VALUE);

		response 							= null;
		response 							= new StringBuffer();
		Date ebayTime 						= new Date(PersistenceManager.getTimeInMillis());
			
		response.append("<?xml version='1.0' encoding='utf-8'?>\r\n");
		response.append("<eBay>\r\n");
		response.append("<EBayTime>").append(DF.format(ebayTime)).append("</EBayTime>\r\n");
		response.append("</eBay>");
		
		try
		{  
			call                            = new ReviseInventoryStatusCall(apiContext);
			
			SiteCodeType siteCode 			= null;
			
			int defaultCurrencyId = SystemOption.getDefaultCurrencyId();
	
			if (siteId == 0)
			{
				siteCode                    = SiteCodeType.US;
			}
			else
			{
				if (defaultCurrencyId == 2)
					siteCode                = SiteCodeType.IRELAND;
				else
					siteCode                = SiteCodeType.UK;
			}
			
			call.setSite(siteCode);	  
			InventoryStatusType inventoryStatusType = new InventoryStatusType();
			inventoryStatusType.setItemID(itemid + "");
			inventoryStatusType.setSKU(SKU);
			inventoryStatusType.setQuantity(qtyInStock);
			System.out.println("reviseItemInventory: itemId: " + itemid + "   channelSKU: " + SKU);
			call.setInventoryStatus(new InventoryStatusType[] { inventoryStatusType });
		   
			call.reviseInventoryStatus();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			ExceptionManager.writeToErrorLog(e);
			
			int code;
			if (call != null)
				code = generateErrorMsg(response, call.getApiException(), call.getResponseObject() != null ? call.getResponseObject().getTimestamp().getTime() : null);
			else
				code = generateErrorMsg(response, null, null);		
			// The code is appended to the caller's buffer, which is how the caller sees it.
			returnCode = returnCode.append(code);
		}
		
		FileWriter fw = null;
		try 
		{
			fw = new FileWriter(new File("reviseInvetoryStatus.xml"));
			fw.write(response.toString());
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		finally
		{
			try
			{
				fw.flush();
				fw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return response;
	}
	
	
	/**
	 * Replaces the whole response with an error document and returns the numeric code of the last
	 * error listed, or 0. Each error is written as Code, SeverityCode, ShortMessage and
	 * LongMessage, with < and > in the messages turned into [ and ] so the text cannot break the
	 * XML. Without an exception, one generic message is written and no EBayTime. The full document
	 * also goes to the error log.
	 */
	private int generateErrorMsg(StringBuffer response, ApiException exception, Date ebayTime)	
	{
		int errorCodeVal             		= 0;
		
		response.setLength(0);
		response.append("<?xml version='1.0' encoding='utf-8'?>\r\n");
		response.append("<eBay>\r\n");
		if (exception != null)
		{
			ErrorType[] errorTypes       	= exception.getErrors();
			if (ebayTime == null)
				ebayTime = new Date(PersistenceManager.getTimeInMillis());
	
			response.append("<EBayTime>").append(DF.format(ebayTime)).append("</EBayTime>\r\n");
			response.append("<Errors>\r\n");
			
			for (int i = 0; i < errorTypes.length; i++)
			{
				ErrorType errorType      	= errorTypes[i];
				String errorCode;	
				try
				{        		                                                     				
					// A non-numeric code is written as 0 and leaves 0 as the value to return.
					// Codes 1047 followed by 291 return 291.
					errorCode 				= errorType.getErrorCode().toString();
					errorCodeVal 			= Integer.parseInt(errorCode);
				}
				catch (Exception e)
				{
					errorCodeVal 			= 0;        			
				}
				response.append("<Error>\r\n");
				response.append("<Code>");
				response.append(errorCodeVal);
				response.append("</Code>\r\n");
				response.append("<SeverityCode>");
				response.append(errorType.getSeverityCode().toString());
				response.append("</SeverityCode>\r\n");
				response.append("<ShortMessage>");
				response.append(errorType.getShortMessage().replace("<", "[").replace(">", "]"));
				response.append("</ShortMessage>\r\n");
				response.append("<LongMessage>\r\n");
				response.append(errorType.getLongMessage().replace("<", "[").replace(">", "]"));
				response.append("\r\n");
				response.append("</LongMessage>\r\n");
				response.append("</Error>\r\n");
			}
			response.append("</Errors>\r\n");            	
		}
		else
		{
			response.append("<Errors>\r\n");			
			response.append("<Error>\r\n");
			response.append("<LongMessage>");
			response.append("An unkown error occured while contacting the eBay server, please try again later");
			response.append("\r\n");
			response.append("</LongMessage>\r\n");
			response.append("</Error>\r\n");
			response.append("</Errors>\r\n");            	
		}

		response.append("</eBay>");
		ExceptionManager.writeToErrorLog(response.toString());

		return errorCodeVal;
	}


	/**
	 * Turns each set triplet into a shipping service option: the domestic ones first, in order 1
	 * to 4, then the international ones 1 to 3. A triplet whose parts fail to convert is logged
	 * and skipped, so the arrays hold only the options that succeeded. Every option gets priority
	 * 1 and costs from setAmountTypes in the given currency.
	 */
	private ShippingDetailsType setShippingDetails(Triplet domestic1,Triplet domestic2,Triplet domestic3,Triplet domestic4,
		Triplet international1,Triplet international2,Triplet international3,
		String shipToLocations1,String shipToLocations2,String shipToLocations3,CurrencyCodeType currencyCode)
	{
		ShippingDetailsType shippingDetails = new ShippingDetailsType();
		ShippingServiceOptionsType shippingServiceOptions;
		InternationalShippingServiceOptionsType shippingServiceOptionsInt;

		ArrayList<ShippingServiceOptionsType> domesticServiceOptions = new ArrayList<ShippingServiceOptionsType>();

		System.out.println("setShippingDetails:domestic1:isShippingSet: " + isShippingSet(domestic1));
		if(isShippingSet(domestic1))
		{
			try
			{
				shippingServiceOptions = new ShippingServiceOptionsType();
				shippingServiceOptions.setShippingService(((ShippingServiceCodeType)domestic1.get(0)).value());
				System.out.println("setShippingDetails:domestic1:((ShippingServiceCodeType)domestic1.get(0)).value(): " + ((ShippingServiceCodeType)domestic1.get(0)).value());
				shippingServiceOptions.setShippingServiceCost(setAmountTypes(((Float)domestic1.get(1)).floatValue(), currencyCode));
				shippingServiceOptions.setShippingServiceAdditionalCost(setAmountTypes(((Float)domestic1.get(2)).floatValue(), currencyCode));
				shippingServiceOptions.setShippingServicePriority(new Integer(1));            
				domesticServiceOptions.add(shippingServiceOptions);         
			}
			catch (Exception ee)
			{
				ExceptionManager.writeToErrorLog(ee);
			}
		}

		if(isShippingSet(domestic2))
		{
			try
			{
				shippingServiceOptions = new ShippingServiceOptionsType();
				shippingServiceOptions.setShippingService(((ShippingServiceCodeType)domestic2.get(0)).value());
				shippingServiceOptions.setShippingServiceCost(setAmountTypes(((Float)domestic2.get(1)).floatValue(), currencyCode));
				shippingServiceOptions.setShippingServiceAdditionalCost(setAmountTypes(((Float)domestic2.get(2)).floatValue(), currencyCode));
				shippingServiceOptions.setShippingServicePriority(new Integer(1));            
				domesticServiceOptions.add(shippingServiceOptions);         
			}
			catch (Exception ee)
			{
				ExceptionManager.writeToErrorLog(ee);
			}
		}

		if(isShippingSet(domestic3))
		{
			try
			{
				shippingServiceOptions = new ShippingServiceOptionsType();
				shippingServiceOptions.setShippingService(((ShippingServiceCodeType)domestic3.get(0)).value());
				shippingServiceOptions.setShippingServiceCost(setAmountTypes(((Float)domestic3.get(1)).floatValue(), currencyCode));
				shippingServiceOptions.setShippingServiceAdditionalCost(setAmountTypes(((Float)domestic3.get(2)).floatValue(), currencyCode));
				shippingServiceOptions.setShippingServicePriority(new Integer(1));            
				domesticServiceOptions.add(shippingServiceOptions);         
			}
			catch (Exception ee)
			{
				ExceptionManager.writeToErrorLog(ee);
			}
		}

		if(isShippingSet(domestic4))
		{
			try
			{
				shippingServiceOptions = new ShippingServiceOptionsType();
				shippingServiceOptions.setShippingService(((ShippingServiceCodeType)domestic4.get(0)).value());
				shippingServiceOptions.setShippingServiceCost(setAmountTypes(((Float)domestic4.get(1)).floatValue(), currencyCode));
				shippingServiceOptions.setShippingServiceAdditionalCost(setAmountTypes(((Float)domestic4.get(2)).floatValue(), currencyCode));
				shippingServiceOptions.setShippingServicePriority(new Integer(1));            
				domesticServiceOptions.add(shippingServiceOptions);         
			}
			catch (Exception ee)
			{
				ExceptionManager.writeToErrorLog(ee);
			}
		}
	      
		// Copied into an array of exactly the right size, so no null entries are sent.
		ShippingServiceOptionsType[] shippingServiceOptionsArray = new ShippingServiceOptionsType[domesticServiceOptions.size()];        
		int element = 0;

		for (ShippingServiceOptionsType optionType : domesticServiceOptions)
		{
			shippingServiceOptionsArray[element] = optionType;
			element ++;
		}

		shippingDetails.setShippingServiceOptions(shippingServiceOptionsArray);

		ArrayList<InternationalShippingServiceOptionsType> internationalServiceOptions = new ArrayList<InternationalShippingServiceOptionsType>();

		System.out.println("setShippingDetails:international1:isShippingSet: " + isShippingSet(international1));
		if(isShippingSet(international1))
		{
			try
			{
				shippingServiceOptionsInt = new InternationalShippingServiceOptionsType();
				shippingServiceOptionsInt.setShippingService(((ShippingServiceCodeType)international1.get(0)).value());
				System.out.println("setShippingDetails:international1:((ShippingServiceCodeType)international1.get(0)).value(): " + ((ShippingServiceCodeType)international1.get(0)).value());
				shippingServiceOptionsInt.setShippingServiceCost(setAmountTypes(((Float)international1.get(1)).floatValue(), currencyCode));
				shippingServiceOptionsInt.setShippingServiceAdditionalCost(setAmountTypes(((Float)international1.get(2)).floatValue(), currencyCode));
				shippingServiceOptionsInt.setShippingServicePriority(new Integer(1));
				// Ship-to locations come from a comma-separated attribute, split without trimming.
				// When it is absent or empty, UK and Worldwide are used.
				if (shipToLocations1 != null && !shipToLocations1.equals(""))
					shippingServiceOptionsInt.setShipToLocation(shipToLocations1.split(","));
				else
					shippingServiceOptionsInt.setShipToLocation(new String[] {"UK", "Worldwide"});
				internationalServiceOptions.add(shippingServiceOptionsInt);
			}
			catch (Exception ee)
			{
				ExceptionManager.writeToErrorLog(ee);
			}
		}

		if(isShippingSet(international2))
		{
			try
			{
				shippingServiceOptionsInt = new InternationalShippingServiceOptionsType();
				shippingServiceOptionsInt.setShippingService(((ShippingServiceCodeType)international2.get(0)).value());
				shippingServiceOptionsInt.setShippingServiceCost(setAmountTypes(((Float)international2.get(1)).floatValue(), currencyCode));
				shippingServiceOptionsInt.setShippingServiceAdditionalCost(setAmountTypes(((Float)international2.get(2)).floatValue(), currencyCode));
				shippingServiceOptionsInt.setShippingServicePriority(new Integer(1));      
				if(shipToLocations2 != null && !shipToLocations2.equals(""))
					shippingServiceOptionsInt.setShipToLocation(shipToLocations2.split(","));
				else
					shippingServiceOptionsInt.setShipToLocation(new String[]{"UK","Worldwide"});
				internationalServiceOptions.add(shippingServiceOptionsInt);
			}
			catch (Exception ee)
			{
				ExceptionManager.writeToErrorLog(ee);
			}
		}

		if(isShippingSet(international3))
		{
			try
			{
				shippingServiceOptionsInt = new InternationalShippingServiceOptionsType();
				shippingServiceOptionsInt.setShippingService(((ShippingServiceCodeType)international3.get(0)).value());
				shippingServiceOptionsInt.setShippingServiceCost(setAmountTypes(((Float)international3.get(1)).floatValue(), currencyCode));
				shippingServiceOptionsInt.setShippingServiceAdditionalCost(setAmountTypes(((Float)international3.get(2)).floatValue(), currencyCode));
				shippingServiceOptionsInt.setShippingServicePriority(new Integer(1));
				if(shipToLocations3 != null && !shipToLocations3.equals(""))
					shippingServiceOptionsInt.setShipToLocation(shipToLocations3.split(","));
				else
					shippingServiceOptionsInt.setShipToLocation(new String[]{"UK","Worldwide"});
				internationalServiceOptions.add(shippingServiceOptionsInt);
			}
			catch (Exception ee)
			{
				ExceptionManager.writeToErrorLog(ee);
			}
		}

		InternationalShippingServiceOptionsType[] shippingServiceOptionsArrayInt = new InternationalShippingServiceOptionsType[internationalServiceOptions.size()];        
		element = 0;
		for (InternationalShippingServiceOptionsType optionType : internationalServiceOptions)
		{
			shippingServiceOptionsArrayInt[element] = optionType;
			element ++;
		}

		shippingDetails.setInternationalShippingServiceOption(shippingServiceOptionsArrayInt);

		return shippingDetails;
	}

	
	/**
	 * A triplet counts as set when it exists and its first element is a ShippingServiceCodeType
	 * whose string value is not null, empty or 0. Anything that throws, such as an element of the
	 * wrong type, counts as not set. getShippingDetails stores null there for missing or unmapped
	 * options, so those options are skipped.
	 */
	private boolean isShippingSet(Triplet domestic1)
	{
		boolean isSet = false;
		try
		{
			isSet = null != domestic1 && null != domestic1.get(0) && null != ((ShippingServiceCodeType)domestic1.get(0)).value() 
				&& !((ShippingServiceCodeType)domestic1.get(0)).value().equals("") && !((ShippingServiceCodeType)domestic1.get(0)).value().equals("0");
		}
		catch(Exception ee)
		{
			ee.printStackTrace();
			isSet = false;
		}

		return isSet;
	}
	
	
	/**
	 * Rounds to two decimals with half-even rounding, starting from the float's exact binary
	 * value. 0.125 is exact and becomes 0.12, while 0.375 is exact and becomes 0.38.
	 */
	private AmountType setAmountTypes(float value, CurrencyCodeType currencyCode)
	{
		AmountType amount = new AmountType();
		amount.setValue(new BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_EVEN).doubleValue());
		amount.setCurrencyID(currencyCode);
		return amount;        
	}
	
	
	/**
	 * Maps the service number stored in the shipping attributes to an SDK service code. Only 1 to
	 * 20 are mapped; any other number, including 0, returns null.
	 */
	private ShippingServiceCodeType getPostageServiceOption(int serviceOption)
	{
		ShippingServiceCodeType serviceOptionType = null;

		switch (serviceOption)
		{
			case 1 :				
				serviceOptionType 								= ShippingServiceCodeType.UK_ROYAL_MAIL_STANDARD_PARCEL;
				break;	
				
			case 2 :				
				serviceOptionType 								= ShippingServiceCodeType.UK_ROYAL_MAIL_SECOND_CLASS_STANDARD;
				break;	
				
			case 3 :				
				serviceOptionType 								= ShippingServiceCodeType.UK_ROYAL_MAIL_SECOND_CLASS_RECORDED;
				break;	

			case 4 :				
				serviceOptionType 								= ShippingServiceCodeType.UK_ROYAL_MAIL_FIRST_CLASS_STANDARD;
				break;	

			case 5 :				
				serviceOptionType 								= ShippingServiceCodeType.UK_ROYAL_MAIL_FIRST_CLASS_RECORDED;
				break;	

			case 6 :				
				serviceOptionType 								= ShippingServiceCodeType.UK_ROYAL_MAIL_SPECIAL_DELIVERY;
				break;	

			case 7 :				
				serviceOptionType 								= ShippingServiceCodeType.UK_ROYAL_MAIL_SPECIAL_DELIVERY_9_AM;
				break;	

			case 8 :				
				serviceOptionType 								= ShippingServiceCodeType.UK_ROYAL_MAIL_SPECIAL_DELIVERY_NEXT_DAY;
				break;				

			case 9 :				
				serviceOptionType 								= ShippingServiceCodeType.UK_ROYAL_MAIL_AIRMAIL_INTERNATIONAL;
				break;		

			case 10 :				
				serviceOptionType 								= ShippingServiceCodeType.UK_ROYAL_MAIL_AIRSURE_INTERNATIONAL;
				break;			

			case 11 :				
				serviceOptionType 								= ShippingServiceCodeType.UK_ROYAL_MAIL_SURFACE_MAIL_INTERNATIONAL;
				break;			
				
			case 12 :				
				serviceOptionType 								= ShippingServiceCodeType.UK_ROYAL_MAIL_INTERNATIONAL_SIGNED_FOR;
				break;				
				
			case 13 :				
				serviceOptionType 								= ShippingServiceCodeType.UK_PARCELFORCE_24;
				break;					
				
			case 14 :				
				serviceOptionType 								= ShippingServiceCodeType.UK_PARCELFORCE_48;
				break;		
				
			case 15 :				
				serviceOptionType 								= ShippingServiceCodeType.UK_OTHER_COURIER;
				break;		
				
			case 16 :				
				serviceOptionType 								= ShippingServiceCodeType.UK_COLLECT_IN_PERSON;
				break;		
				
			case 17 :				
				serviceOptionType 								= ShippingServiceCodeType.UK_OTHER_COURIER_24;
				break;					
				
			case 18 :				
				serviceOptionType 								= ShippingServiceCodeType.UK_OTHER_COURIER_48;
				break;			
				
			case 19 :				
				serviceOptionType 								= ShippingServiceCodeType.UK_OTHER_COURIER_3_DAYS;
				break;	

			case 20 :				
				serviceOptionType 								= ShippingServiceCodeType.UK_OTHER_COURIER_5_DAYS;
				break;	

		}

		return serviceOptionType;
	}
	
	
	/**
	 * Maps an advert duration in days to the string value of a listing duration code. 99 selects
	 * GTC, and any number not listed, such as 0 or 45, falls back to three days.
	 */
	private String getListingDuration(int advertDuration)
	{
		ListingDurationCodeType listingDuration;

		switch (advertDuration)
		{
			case 99 :	
				listingDuration   		= ListingDurationCodeType.GTC;
				break;
			case 120 :	
				listingDuration   		= ListingDurationCodeType.DAYS_120;
				break;					
			case 90 :	
				listingDuration			= ListingDurationCodeType.DAYS_90;
				break;	         
			case 60:
				listingDuration   		= ListingDurationCodeType.DAYS_60;
				break;				
			case 30 :
				listingDuration      	= ListingDurationCodeType.DAYS_30;
				break;         
			case 21:
				listingDuration			= ListingDurationCodeType.DAYS_21;
				break;
			case 14:
				listingDuration			= ListingDurationCodeType.DAYS_14;
				break;         
			case 10:
				listingDuration			= ListingDurationCodeType.DAYS_10;
				break;         
			case 7:
				listingDuration			= ListingDurationCodeType.DAYS_7;
				break;         
			case 5:
				listingDuration			= ListingDurationCodeType.DAYS_5;
				break;         
			case 3:
				listingDuration			= ListingDurationCodeType.DAYS_3;
				break;         
			case 1:
				listingDuration			= ListingDurationCodeType.DAYS_1;
				break;         
			default:
				listingDuration			= ListingDurationCodeType.DAYS_3;
				break;         
		}	
		
		return listingDuration.value();
	}
	
	/**
	 * Returns one or two payment methods. Slot 0 is VISA_MC for siteId 0 and CC_ACCEPTED
	 * otherwise; slot 1 is PAY_PAL when PayPal is accepted.
	 */
	private BuyerPaymentMethodCodeType[] setBuyerPaymentMethod(int siteId, boolean paypalAccepted)
	{
		BuyerPaymentMethodCodeType[] bpmct;

		if (paypalAccepted)
		{
			bpmct       					= new BuyerPaymentMethodCodeType[2];
			bpmct[1]    					= BuyerPaymentMethodCodeType.PAY_PAL;
		}
		else        
     		bpmct       					= new BuyerPaymentMethodCodeType[1];           
	
		if (siteId == 0)
			bpmct[0]      				= BuyerPaymentMethodCodeType.VISA_MC;
		else
			bpmct[0]      				= BuyerPaymentMethodCodeType.CC_ACCEPTED;

		return bpmct;		
	}

	/**
	 * Fetches the token for username using the secret id and returns a document with the eBay
	 * time, the token and its hard expiration date. An eBay error becomes an error document, while
	 * an exception without an ApiException is rethrown to the caller.
	 */
	public StringBuffer fetchToken(String username, String sid)
	throws Exception
	{
		ApiContext apiContext 	= getApiContextAndInitialise();				
		Date tokenExpiration 	= null;
		FetchTokenCall call 	= null;
		String token 			= null;
		StringBuffer response 	= new StringBuffer();
		Date ebayTime 			= null;

		call					= new FetchTokenCall(apiContext);	       
	    call.setSecretID(sid);
	    eBayAccount userAccount = new eBayAccount();
	    userAccount.setUsername(username);
	    userAccount.setPassword("");
	    apiContext.getApiCredential().seteBayAccount(userAccount);        
	    apiContext.setSite(SITE_CODE);        
		response.append("<?xml version='1.0' encoding='utf-8'?>\r\n");
		response.append("<eBay>\r\n");
	    try
	    {	    	    	
		    token   			= call.fetchToken();	       
			// If hasError is true and no exception is thrown, the document keeps only the prolog
			// and the opening eBay tag.
			if (!call.hasError())
			{
			    tokenExpiration = call.getHardExpirationTime().getTime();
				ebayTime        = call.getResponseObject().getTimestamp().getTime();
			   	response.append("<EBayTime>").append(DF.format(ebayTime)).append("</EBayTime>\r\n");
			   	response.append("<FetchTokenResult>\r\n");
			   	response.append("<Token>").append(token).append("</Token>\r\n");
	            response.append("<HardExpirationDate>").append(DF.format(tokenExpiration));
				response.append("</HardExpirationDate>\r\n");
				response.append("</FetchTokenResult>\r\n");
		        response.append("</eBay>");
			}
	    }
	    catch (Exception e)
	    {
	    	System.out.println("fetchToken: 10");
	    	e.printStackTrace();
	    	System.out.println("fetchToken: 20");
		    if (call != null)
		    {
		    	System.out.println("fetchToken: 30");
		    	if (call.getApiException() == null)
		    	{
		    		System.out.println("fetchToken: 50");
		    		throw e;
		    	}
		    	else
		    	{
			    	System.out.println("fetchToken: 40");
					generateErrorMsg(response, call.getApiException(), call.getResponseObject().getTimestamp().getTime());
		    	}
		    }
		    else
		    {
		    	System.out.println("fetchToken: 60");
				generateErrorMsg(response, null, null);
		    }
	    }
    	System.out.println("fetchToken: 70");

		return response;
	}
	
	
	/**
	 * Builds the ItemType shared by add, relist and revise. Attributes override the location, the
	 * dispatch time and each return-policy field. Return-policy defaults apply only when the
	 * attribute is absent, so an empty value is sent as empty. Quantity, start price and BIN are
	 * set only when addFixedPrice is false, because otherwise the variations carry them.
	 */
	private ItemType createItemType(
		String title, String description, int quantity, AmountType startPrice, CategoryType category, AmountType buyItNowPrice,
	    int giftIcon, PictureDetailsType pic, BuyerPaymentMethodCodeType[] buyerPaymentMethodCodeType, String listingDuration,
		String payPalEmail, ListingTypeCodeType listingType, CurrencyCodeType currencyCode,
		CountryCodeType countryCode, SiteCodeType siteCode, ShippingDetailsType shippingDetails, 
		String location, int maxDispatchTimeDays, AmountType price1, boolean isEbayShop, 
		String vendor_article_code, int vendor_article_id, int vendorArticleClsfnId, 
		String SKU, boolean addFixedPrice, Hashtable<String, String> attributesMap, boolean privateListing
	)
	{
		ItemType item 		= new ItemType();
		
		item.setPrivateListing(privateListing);
		item.setListingType(listingType);
		
		item.setCurrency(currencyCode);
		item.setCountry(countryCode);
		
		item.setPaymentMethods(buyerPaymentMethodCodeType);
		// relistItem passes null here, so its items are sent without a duration.
		if (listingDuration != null)
			item.setListingDuration(listingDuration);
		
		item.setLocation(getAttributeValueString(attributesMap, "Location", location));
		item.setSKU(SKU);
		item.setDispatchTimeMax(getAttributeValueInt(attributesMap, "DomesticDispatchTime", maxDispatchTimeDays));
		
		ReturnPolicyType returnType = new ReturnPolicyType();
		
		String strValue;
		
		strValue = attributesMap.get("ReturnPolicyRefundOption");
		if (strValue != null)
			returnType.setRefundOption(strValue);
		else
			returnType.setRefundOption("MoneyBack");
		
		strValue = attributesMap.get("ReturnPolicyReturnsAcceptedOption");
		if (strValue != null)
			returnType.setReturnsAcceptedOption(strValue);
		else
			returnType.setReturnsAcceptedOption("ReturnsAccepted");
		
		strValue = attributesMap.get("ReturnPolicy");
		if (strValue != null)
			returnType.setDescription(strValue);
		else
			returnType.setDescription("Returns Accepted");
		
		strValue = attributesMap.get("ReturnPolicysetReturnsWithin");
		if (strValue != null)
			returnType.setReturnsWithin(strValue);
		else
			returnType.setReturnsWithin("Days_14");
		
		strValue = attributesMap.get("ReturnPolicyShippingCostPaidBy");
		if (strValue != null)
			returnType.setShippingCostPaidBy(strValue);
		else
			returnType.setShippingCostPaidBy("Buyer");

		item.setReturnPolicy(returnType);
		
		item.setSite(siteCode);
		item.setTitle(title);
		
		item.setDescription(description);
		if (!addFixedPrice)
		{
			item.setQuantity(new Integer(quantity));
			if (!isEbayShop)
				item.setStartPrice(startPrice);
			else
				item.setStartPrice(price1);
		}
		
		System.out.println("category.getCategoryID(): " + category.getCategoryID() + "  " + category.getCategoryName());
		item.setPrimaryCategory(category);
		item.setCategoryMappingAllowed(Boolean.TRUE);
		// BIN is attached only to a non-shop item with quantity 1 and a positive BIN. addItem
		// builds the item with the full quantity before lowering it to 1, so a quantity-3 auction
		// is listed without a BIN. The BIN-only case also gets none, since its BIN was moved into
		// the start price.
		if (!addFixedPrice)
		{
			if (!isEbayShop)
			{
				if (quantity == 1 && buyItNowPrice.getValue() > 0.0d)
					item.setBuyItNowPrice(buyItNowPrice);
			}
			else
				item.setStartPrice(price1);
		}
		item.setGiftIcon(new Integer(giftIcon));
		item.setShippingDetails(shippingDetails);
	    
	    if(pic != null)
	    	item.setPictureDetails(pic);

	    if (payPalEmail != null && !payPalEmail.trim().equals(""))
	    	item.setPayPalEmailAddress(payPalEmail);
		
		return item;
	}
	
	
	/**
	 * Returns the seller's listings with descriptions, filtered by start and end time when those
	 * filters are given. Requests use pages of 100 entries starting at page 1.
	 */
	public ItemType[] getSellerList(String ebayToken, final TimeFilter startTimeFilter, TimeFilter endTimeFilter)
	throws ApiException, SdkException, Exception
	{
		ApiContext apiContext = getApiContextAndInitialise();			
			
		apiContext.getApiCredential().seteBayAccount(null);
		apiContext.getApiCredential().seteBayToken(ebayToken);
		apiContext.setSite(SITE_CODE);    
		
		GetSellerListCall getSellerListCall = new GetSellerListCall(apiContext);
		if (startTimeFilter != null)
			getSellerListCall.setStartTimeFilter(startTimeFilter);
		
		if (endTimeFilter != null)
			getSellerListCall.setEndTimeFilter(endTimeFilter);
		
		DetailLevelCodeType[] typeCode = new DetailLevelCodeType[1];
		typeCode[0] = DetailLevelCodeType.ITEM_RETURN_DESCRIPTION;
		getSellerListCall.setDetailLevel(typeCode);
		
		
		PaginationType pagination = new PaginationType();
		pagination.setEntriesPerPage(100);
		pagination.setPageNumber(1);
		getSellerListCall.setPagination(pagination);
		
		return getSellerListCall.getEntireSellerList();
	}
	
	public UserType getBuyerDetails(String ebayToken, String buyerId)
	throws ApiException, SdkException, Exception
	{
		ApiContext apiContext = getApiContextAndInitialise();			
			
		apiContext.getApiCredential().seteBayAccount(null);
		apiContext.getApiCredential().seteBayToken(ebayToken);
		apiContext.setSite(SITE_CODE);    
		
		GetUserCall getUserCall = new GetUserCall(apiContext);
		
		DetailLevelCodeType[] typeCode = new DetailLevelCodeType[1];
		typeCode[0] = DetailLevelCodeType.RETURN_ALL;
		getUserCall.setDetailLevel(typeCode);
		
		return getUserCall.getUser();
	}
	
	/**
	 * Fetches one listing by id with summary detail.
	 */
	public ItemType getItem(String ebayToken, String itemId)
	throws ApiException, SdkException, Exception
	{
		ApiContext apiContext = getApiContextAndInitialise();			
			
		apiContext.getApiCredential().seteBayAccount(null);
		apiContext.getApiCredential().seteBayToken(ebayToken);
		apiContext.setSite(SITE_CODE);    
		
		GetItemCall getItemCall = new GetItemCall(apiContext);
		
		DetailLevelCodeType[] typeCode = new DetailLevelCodeType[1];
		typeCode[0] = DetailLevelCodeType.RETURN_SUMMARY;
		getItemCall.setDetailLevel(typeCode);
		
		return getItemCall.getItem(itemId);
	}
	
	/**
	 * Both ends of timeFilter must be set, because both are printed. Containing orders and final
	 * value fees are requested for each transaction.
	 */
	@Deprecated
	public TransactionType[] getTransactions(String ebayToken, TimeFilter timeFilter)
	throws ApiException, SdkException, Exception
	{
		System.out.println("Getting all seller transactions top");
		ApiContext apiContext = getApiContextAndInitialise();			
			
		apiContext.getApiCredential().seteBayAccount(null);
		apiContext.getApiCredential().seteBayToken(ebayToken);
		apiContext.setSite(SITE_CODE);    
		
		GetSellerTransactionsCall transactionCall = new GetSellerTransactionsCall(apiContext);
		
		transactionCall.setIncludeContainingOrder(true);
		transactionCall.setIncludeFinalValueFee(true);
		
		System.out.println("Getting all seller transactions from: " + timeFilter.getTimeFrom().getTime() + "   to: " + timeFilter.getTimeTo().getTime()); 
		
		TransactionType[] transactions = transactionCall.getEntireSellerTransactions(timeFilter);		
		System.out.println("Getting all seller transaction complete");
		
		return transactions;
	}

	/**
	 * Only the start of the filter is sent, as the lower bound on order modification time. The end
	 * is printed and, with multi-channel debug on, written to the audit log, but it is not sent.
	 */
	public OrderType[] getOrders(String ebayToken, TimeFilter timeFilter)
	throws ApiException, SdkException, Exception
	{
		System.out.println("Getting all seller transactions top");
		ApiContext apiContext = getApiContextAndInitialise();			
			
		apiContext.getApiCredential().seteBayToken(ebayToken);
		apiContext.setSite(SITE_CODE);    
		
		GetOrdersCall transactionCall = new GetOrdersCall(apiContext);
		
		DetailLevelCodeType[] detailLevel = new DetailLevelCodeType[1];
		detailLevel[0] = DetailLevelCodeType.RETURN_ALL;
		transactionCall.setDetailLevel(detailLevel);
		transactionCall.setModTimeFrom(timeFilter.getTimeFrom());
		
		System.out.println("Getting all seller transactions from: " + timeFilter.getTimeFrom().getTime() + "   to: " + timeFilter.getTimeTo().getTime());
		
		if (SiteConnect.enableMultiChannelDebug)
			ExceptionManager.writeToAuditLog(
				"Getting all seller transactions from: " + timeFilter.getTimeFrom().getTime() + "   to: " + timeFilter.getTimeTo().getTime(),
				true);
										
		OrderType[] transactions = transactionCall.getOrders();		
		System.out.println("Getting all seller transaction complete");
		
		return transactions;
	}
	
	
	/**
	 * Returns the user's VAT status, or VAT_TAX when the lookup fails. Every failure is logged.
	 */
	public VATStatusCodeType getUserVatStatus(String ebayToken, String buyerId)
	{
		ApiContext apiContext = getApiContextAndInitialise();			
			
		apiContext.getApiCredential().seteBayAccount(null);
		apiContext.getApiCredential().seteBayToken(ebayToken);
		apiContext.setSite(SITE_CODE);    
		
		GetUserCall transactionCall = new GetUserCall(apiContext);
		
		VATStatusCodeType vatStatus = VATStatusCodeType.VAT_TAX;
		try
		{
			vatStatus = transactionCall.getUser().getVATStatus();
		}
		catch (ApiException e)
		{
			ExceptionManager.writeToErrorLog(e);  		
		}
		catch (SdkException e)
		{
			ExceptionManager.writeToErrorLog(e);  		
		}
		catch (Exception e)
		{
			ExceptionManager.writeToErrorLog(e);  		
		}
		
		return vatStatus;
	}

	
	public ApiContext getApiContextAndInitialise()
	{
		return getApiContextAndInitialise(false);
	}
	
	
	/**
	 * Takes the base context from getApiContext, installs exception logging only when
	 * turnOnLogging is true, and sets the WSDL version on every context it returns.
	 */
	public ApiContext getApiContextAndInitialise(boolean turnOnLogging)
	{
		ApiContext apiContext = getApiContext();
		if (turnOnLogging)
		{
			ApiLogging apiLogging = new ApiLogging();
			apiLogging.setLogExceptions(turnOnLogging || ENABLE_API_LOGGING_OUTUT);
			apiContext.setApiLogging(apiLogging);
		}
		apiContext.setWSDLVersion("747");
		return apiContext;
	}
	
	
	/**
	 * Scans the SetStoreCategories response text for a CategoryID followed by a Name. Each id is
	 * stored against the tag named listNamePrefix plus that name, in tag set
	 * ebayShopCategoryTagSetId. Each update is committed on its own, so one failure rolls back
	 * only that update. For example, CategoryID 123 with Name Hats and prefix Shop: updates tag
	 * Shop:Hats with 123. Ids that are not positive numbers are skipped.
	 */
	public static void parseCustomCategoryAddReturnResultsAndUpdateTagWithReturnId(PersistenceManager pm, int ebayShopCategoryTagSetId, String returnedXML, String listNamePrefix)
	{
		boolean debug = false;
		
		int idx = 0;
		
		String categoryIdStr;
		String categoryDesc;
		
		int idx1 = returnedXML.indexOf("<CategoryID>", idx);
		if (debug)
			System.out.println("idx1: " + idx1);
		
		while (idx1 > -1)
		{
			idx = idx1;
			
			int idx2 = returnedXML.indexOf("</CategoryID>", idx1);
			if (debug)
				System.out.println("idx2: " + idx2);
			if (idx2 > -1)
			{
				idx = idx2;
				
				// 12 and 6 are the lengths of the opening CategoryID and Name tags, so each
				// substring starts just after its tag.
				categoryIdStr = returnedXML.substring(idx1 + 12, idx2);
				if (debug)
					System.out.println("categoryIdStr: " + categoryIdStr);
				int idx3 = returnedXML.indexOf("<Name>", idx2);
				if (debug)
					System.out.println("idx3: " + idx3);
				if (idx3 > -1)
				{
					idx = idx3;
					
					int idx4 = returnedXML.indexOf("</Name>", idx3);
					if (debug)
						System.out.println("idx4: " + idx4);
					if (idx4 > -1)
					{
						idx = idx4;
						
						categoryDesc = returnedXML.substring(idx3 + 6, idx4);
						
						categoryDesc = listNamePrefix + categoryDesc;
						
						if (debug)
							System.out.println("categoryDesc: " + categoryDesc);
						long categoryId = 0L;
						try
						{
							categoryId = Long.parseLong(categoryIdStr);
						}
						catch (NumberFormatException nfe)
						{
							categoryId = 0L;
						}

						if (debug)
							System.out.println("categoryId: " + categoryId + "    categoryDesc: " + categoryDesc);
						
						if (categoryId > 0 && categoryDesc != null && !categoryDesc.trim().equals(""))
						{
							try
							{
								pm.getListClass().updateTagsReturnedEbayCategoryId(categoryDesc, categoryId, ebayShopCategoryTagSetId);
								pm.commit();
							}
							catch (Exception e)
							{
								e.printStackTrace();
								try { pm.rollback(); } catch (Exception eee) {}
								ExceptionManager.writeToErrorLog(e);  								
							}
						}
					}
				}
			}
			
			// The next search starts from the last tag found, so each pair is read once.
			idx1 = returnedXML.indexOf("<CategoryID>", idx);
			if (debug)
				System.out.println("idx1: " + idx1);
		}	
	}
	
	/**
	 * Creates on eBay the store categories that have no eBay id yet, meaning id 0 or less, under
	 * parentEbayCateogyId when one is given, and records the returned ids on the matching tags.
	 * The names sent are the last colon-separated segment of each description, and the prefix is
	 * added back when the response is matched. If eBay rejects a duplicate name, the request is
	 * retried once; other failures are logged together with the request and response.
	 */
	public void addShopCustomCategories(String ebayToken, PersistenceManager pm, ArrayList<Pair> customCategories, 
		int listClassHdrId, Long parentEbayCateogyId)
	{
		ApiContext apiContext = getApiContextAndInitialise();			
			
		apiContext.getApiCredential().seteBayToken(ebayToken);
		apiContext.setSite(SITE_CODE);    		
				
		SetStoreCategoriesCall stcc = new SetStoreCategoriesCall(apiContext);
		
		ArrayList<StoreCustomCategoryType> customCategoryTypesAL = new ArrayList<StoreCustomCategoryType>();
		
		String listClassNamePrefix = "";
		// The prefix keeps every colon-separated segment except the last, followed by a colon:
		// Shop:Clothing:Hats gives Shop:Clothing:. The first pair's prefix is used for all pairs,
		// so every pair must share the same path.
		if (parentEbayCateogyId != null)
		{
			String[] listClassNameSplit = ((String)customCategories.get(0).get(1)).split(":");
			for (int i = 0; i < listClassNameSplit.length - 1; i++)
				listClassNamePrefix += listClassNameSplit[i] + ":";
		}
		
		try
		{
			int el = 1;
			for (Pair customCategory : customCategories)
			{
				StoreCustomCategoryType scct = new StoreCustomCategoryType();
				if ((Long)customCategory.get(0) <= 0)
				{
					String[] listClassNameSplit = ((String)customCategory.get(1)).split(":");
					scct.setName(listClassNameSplit[listClassNameSplit.length - 1]);
					customCategoryTypesAL.add(scct);
					
					el++;				
				}
			}
			
			// Nothing is sent when every category already has an eBay id.
			if (customCategoryTypesAL.size() > 0)
			{
				StoreCustomCategoryArrayType sccat = new StoreCustomCategoryArrayType();
				StoreCustomCategoryType[] storeCustomCategoryTypes = new StoreCustomCategoryType[customCategoryTypesAL.size()];
				el = 0;
				for (StoreCustomCategoryType customCategoryType : customCategoryTypesAL)
				{
					storeCustomCategoryTypes[el] = customCategoryType;
					el++;
				}
				sccat.setCustomCategory(storeCustomCategoryTypes);
				
				if (parentEbayCateogyId != null)
					stcc.setDestinationParentCategoryID(parentEbayCateogyId);				

				stcc.setAction(StoreCategoryUpdateActionCodeType.ADD);
				stcc.setStoreCategories(sccat);								
				// The no-argument setStoreCategories sends the request built by the setters above.
				// Its response XML is then parsed for the new ids.
				stcc.setStoreCategories();
				
				System.out.println("stcc.getRequestXml(): " + stcc.getRequestXml());							
				System.out.println("stcc.getResponseXml(): " + stcc.getResponseXml());
				
				parseCustomCategoryAddReturnResultsAndUpdateTagWithReturnId(pm, listClassHdrId, stcc.getResponseXml(), listClassNamePrefix);
			}
		}
		catch (Exception ee)
		{
			ee.printStackTrace();
			
			System.out.println("ee.getMessage(): " + ee.getMessage());
			
			// The retry reuses stcc, so the destination parent set earlier still applies. It also
			// renames the same category objects in place before sending them again.
			if (ee.getMessage().startsWith("Store category names must be unique within a category"))
			{
				// Retry once with " (1)" appended to each category name
				try
				{
					StoreCustomCategoryArrayType sccat = new StoreCustomCategoryArrayType();
					StoreCustomCategoryType[] storeCustomCategoryTypes = new StoreCustomCategoryType[customCategoryTypesAL.size()];
					int el = 0;
					for (StoreCustomCategoryType customCategoryType : customCategoryTypesAL)
					{
						String newName = customCategoryType.getName() + " (1)";
						customCategoryType.setName(newName);
						storeCustomCategoryTypes[el] = customCategoryType;
						el++;
					}
					sccat.setCustomCategory(storeCustomCategoryTypes);
						
					stcc.setAction(StoreCategoryUpdateActionCodeType.ADD);
					stcc.setStoreCategories(sccat);								
					stcc.setStoreCategories();
					
					System.out.println("stcc.getRequestXml(): " + stcc.getRequestXml());							
					System.out.println("stcc.getResponseXml(): " + stcc.getResponseXml());
					
					parseCustomCategoryAddReturnResultsAndUpdateTagWithReturnId(pm, listClassHdrId, stcc.getResponseXml(), listClassNamePrefix);
				}
				catch (Exception ee1)
				{
					ExceptionManager.writeToErrorLog("Exception sending store category. Exception message follows, then the request and response...");
					ExceptionManager.writeToErrorLog(ee1);
					ExceptionManager.writeToErrorLog(stcc.getRequestXml());
					ExceptionManager.writeToErrorLog(stcc.getResponseXml());
					ee1.printStackTrace();
				}
				
			}
			else
			{
				ExceptionManager.writeToErrorLog("Exception sending store category. Exception message follows, then the request and response...");
				ExceptionManager.writeToErrorLog(ee);  
				ExceptionManager.writeToErrorLog(stcc.getRequestXml());
				ExceptionManager.writeToErrorLog(stcc.getResponseXml());
				ee.printStackTrace();
			}
				
		}
		finally
		{
			stcc = null;
		}	
	}
	
	/**
	 * Reads one numbered shipping option from three attributes: service number, first-item cost
	 * and additional-item cost. A missing, empty, null-text or 0 service becomes a null service
	 * code through getPostageServiceOption(0), and isShippingSet later treats that as unset.
	 * Missing costs are 0, and non-numeric values throw NumberFormatException. The costs are
	 * autoboxed to Float, which matches the casts in setShippingDetails.
	 */
	private Triplet getShippingDetails(
		Hashtable<String, String> attributesMap, String attrNameServicepOption, String attrNameCostFirstItem,
		String attrNameCostAdditionalItems
	)
	{
		ShippingServiceCodeType domesticServiceOption = null;
		String strValue = attributesMap.get(attrNameServicepOption);
		System.out.println("IREbayCall.getShippingDetails1: " + attrNameServicepOption + ": " + strValue + "   " + attributesMap);
		if(null != strValue && !strValue.equals("") && !strValue.equals("null") && !strValue.equals("0"))
		{
			domesticServiceOption = getPostageServiceOption(Integer.parseInt(strValue));	        
			System.out.println("IREbayCall.getShippingDetails2: " + attrNameServicepOption + ": " + Integer.parseInt(strValue) + "  " + domesticServiceOption);
		}
		else
		{
			domesticServiceOption = getPostageServiceOption(0);	        
			System.out.println("IREbayCall.getShippingDetails3: domesticServiceOption: " + domesticServiceOption);
		}
		
		float costFirstItemOption1 = 0;
		strValue = attributesMap.get(attrNameCostFirstItem);
		if(null != strValue && !strValue.equals("") && !strValue.equals("null"))
			costFirstItemOption1 = Float.parseFloat(strValue);
		System.out.println("IREbayCall.getShippingDetails: " + attrNameCostFirstItem + ": " + costFirstItemOption1);

		float costAdditionalItemOption1 = 0;
		strValue = attributesMap.get(attrNameCostAdditionalItems);
		if(null != strValue && !strValue.equals("") && !strValue.equals("null"))
			costAdditionalItemOption1 = Float.parseFloat(strValue);
		System.out.println("IREbayCall.getShippingDetails: " + attrNameCostAdditionalItems + ": " + costAdditionalItemOption1);
		
		return new Triplet(domesticServiceOption, costFirstItemOption1, costAdditionalItemOption1);		
	}

	
	/**
	 * Marks an order as shipped through CompleteSale. Failures are logged and turned into an error
	 * document that stays in this method; it returns normally either way.
	 */
	public void sendFulfilmentAcknowledge(
		String authenticationToken, int siteId, String orderId, String trackingNumber, String carrier
	)
	{
		StringBuffer response           = null;    
		CompleteSaleCall call           = null;    
		ApiContext apiContext           = getApiContextAndInitialise();
		
		apiContext.getApiCredential().seteBayAccount(null);
		apiContext.getApiCredential().seteBayToken(authenticationToken);
		apiContext.setSite(SITE_CODE); 
		apiContext.setTimeout(Integer.MAX_VALUE);
	
		response                        = null;
		response                        = new StringBuffer();
		Date ebayTime                   = new Date(PersistenceManager.getTimeInMillis());
	
		response.append("<?xml version='1.0' encoding='utf-8'?>\r\n");
		response.append("<eBay>\r\n");
		response.append("<EBayTime>").append(DF.format(ebayTime)).append("</EBayTime>\r\n");
		response.append("</eBay>");
		
		ExceptionManager.writeToErrorLog("Ebay Order Despatch 20");
		try
		{  
			call                        = new CompleteSaleCall(apiContext);
			
			SiteCodeType siteCode   	= null;
			int defaultCurrencyId       = SystemOption.getDefaultCurrencyId();  
		
			if (siteId == 0)
			{
				siteCode                = SiteCodeType.US;
			}
			else
			{
				if (defaultCurrencyId == 2)
					siteCode            = SiteCodeType.IRELAND;
				else
					siteCode            = SiteCodeType.UK;
			}
			
			call.setSite(siteCode);          
			call.setOrderID(orderId);
			call.setShipped(true);
			
			// Tracking is attached only when both the number and the carrier are non-empty;
			// otherwise the order is marked shipped with no tracking record.
			if (trackingNumber != null && !trackingNumber.equals("") && carrier != null && !carrier.equals(""))
			{
				ShipmentTrackingDetailsType std = new ShipmentTrackingDetailsType();
				std.setShipmentTrackingNumber(trackingNumber);
				std.setShippingCarrierUsed(carrier);
				ShipmentTrackingDetailsType[] stdt = new ShipmentTrackingDetailsType[1];
				stdt[0] = std;		
				ShipmentType st = new ShipmentType();
				st.setShipmentTrackingDetails(stdt);
				call.setShipment(st);
			}
	
			call.completeSale();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			ExceptionManager.writeToErrorLog(e);
			
			int code;
			if (call != null)
				code = generateErrorMsg(response, call.getApiException(), call.getResponseObject() != null ? call.getResponseObject().getTimestamp().getTime() : null);
			else
				code = generateErrorMsg(response, null, null);		
		}
	}
}
