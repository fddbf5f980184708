package co.obvanex.model.website;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.Quad;
import co.obvanex.model.utils.Triplet;
import co.obvanex.model.utils.helpers.FileHelper;
import co.obvanex.model.utils.helpers.LoggingInterface;
import java.io.File;
import java.io.FileWriter;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This contains information for a specific web site. It reads and stores
 * config setting for the web site.
 *
 */
public class WebSite implements Serializable, LoggingInterface  {

	/**
	 * Defaults to "src" until setSrcParamName replaces it.
	 */
	private String srcParamName = "src";

	String webSiteURL = "";

	private HashMap<String, Quad> emailTemplates = new HashMap<String,Quad>();
	/**
	 * Holds templates loaded with type 1. The custom map takes precedence over this one on lookup.
	 */
	private HashMap<String, Quad> defaultEmailTemplates = new HashMap<>();
	private HashMap<String, Pair> customPaymentTemplates = new HashMap<String,Pair>();

	private boolean useV2Checkout = false;

	private boolean navigationRefinementShowOptions = true;

	private boolean allowDepositPayments = false;

	private boolean showFromPrice = false;

	private boolean forceAllFields = false;



	private boolean allowPlaceOrderCreditLimits = false;

	private boolean allowReviews = false;

	private boolean generateLoyaltyVouchers = false;

	private boolean onlyLoginTaggedUsers = false;

	private boolean dontApplyImageCSS = false; //DONT Apply the image css class 

	private boolean limitAdditionalImages = false;

	private boolean showDisplayLevelLinkedProducts = false;

	private boolean skipMarkArticleWithOptionNotAsIndividualArticles = false;

	private boolean allowGiftAid = false;

	private boolean usePayPalSandBox = false;

	private boolean enableDiscountCalculations = true;

	private boolean useMobileRefineMenu = false;

	private boolean useImageService = true;

	private boolean useMediaService = false;
	private String mediaServiceCompanyName = "";
	private int[] mediaServiceSizes = null;
	private boolean useV2DeferredImageLoading = true;

	private boolean lastIniatialiseFromBarcodeCloud = false;

	private boolean lastIniatialiseQuickRestart = false;

	private ArrayList<String> cloudHostedFiles = new ArrayList<String>();

	private Triplet PaymentProviderCurrency = null;

	private boolean extendedDebug = false;

	private boolean includeBasketQtyWhenDisplayingOutOfStockMsg = true;

	private HashMap<Integer, String> menuComponentsPostCat = new HashMap<Integer, String>();
    private HashMap<Integer, String> menuComponentsPreCat = new HashMap<Integer, String>();
    private HashMap<Integer, String> defaultSwatchOptions = new HashMap<Integer, String>();
    private boolean allowSwatching = false;
    private boolean tradeSitePlusVat = false;
    private boolean usePNGindicatorImages = false;
    
    
    public boolean isAllowDepositPayments() { return allowDepositPayments; }
	
	public boolean isShowFromPrice() { return showFromPrice; }
	public void setShowFromPrice(boolean showFromPrice) { this.showFromPrice = showFromPrice; }

	public boolean isForceAllFields() { return forceAllFields; }
	public void setForceAllFields(boolean forceAllFields) { this.forceAllFields = forceAllFields; }

	public boolean getAllowPlaceOrderCreditLimits() { return allowPlaceOrderCreditLimits; }
	public void setAllowPlaceOrderCreditLimits(boolean allowPlaceOrderCreditLimits) { 
		this.allowPlaceOrderCreditLimits = allowPlaceOrderCreditLimits; 
	}

	public void setAllowReviews(boolean allowReviews) { 
		// The enabled flag is pushed to the WebsiteReviews component attributes before the field
		// is stored. Both are kept in step only when this setter is used.
		HashMap<String, Object> reviewsHash = new HashMap<>();
		reviewsHash.put("enabled", allowReviews);
		setWebSiteComponentAttribs("WebsiteReviews", reviewsHash);
		this.allowReviews = allowReviews; 
	}
	public boolean getAllowReviews() { return allowReviews; }

	public boolean getGenerateLoyaltyVouchers() {  return generateLoyaltyVouchers; }
	public void setGenerateLoyaltyVouchers(boolean generateLoyaltyVouchers) { 
		this.generateLoyaltyVouchers = generateLoyaltyVouchers; 
	}

	
	
	public boolean getOnlyLoginTaggedUsers() { return this.onlyLoginTaggedUsers;  }
	public void setOnlyLoginTaggedUsers(boolean onlyLoginTaggedUsers) { this.onlyLoginTaggedUsers = onlyLoginTaggedUsers;}


	public void setDontApplyImageCSS(boolean dontApplyImageCSS) { this.dontApplyImageCSS = dontApplyImageCSS;}
	public boolean getDontApplyImageCSS() { return dontApplyImageCSS;}

	public boolean getLimitAdditionalImages() { return limitAdditionalImages;}
	public void setlimitAdditionalImages(boolean limitAdditionalImages) { this.limitAdditionalImages = limitAdditionalImages;}

	public boolean isSkipMarkArticleWithOptionNotAsIndividualArticles() { return skipMarkArticleWithOptionNotAsIndividualArticles;}
	public void setSkipMarkArticleWithOptionNotAsIndividualArticles(boolean skipMarkArticleWithOptionNotAsIndividualArticles) { this.skipMarkArticleWithOptionNotAsIndividualArticles = skipMarkArticleWithOptionNotAsIndividualArticles;}

	public void setUsePayPalSandBox(boolean usePayPalSandBox){this.usePayPalSandBox = usePayPalSandBox;}	
	public boolean getUsePayPalSandBox(){return this.usePayPalSandBox;}

	public void setUseMobileRefineMenu(boolean useMobileRefineMenu){this.useMobileRefineMenu = useMobileRefineMenu;}	
	public boolean getUseMobileRefineMenu(){return this.useMobileRefineMenu;}

	public String getSrcParamName() {return srcParamName;}
	public void setSrcParamName(String srcParamName) { this.srcParamName = srcParamName; }

	public boolean isEnableDiscountCalculations() { return enableDiscountCalculations; }
	public void setEnableDiscountCalculations(boolean enableDiscountCalculations) { this.enableDiscountCalculations = enableDiscountCalculations; }

	public String getMediaServiceCompanyName() { return mediaServiceCompanyName; }
	public void setMediaServiceCompanyName(String mediaServiceCompanyName) { this.mediaServiceCompanyName = mediaServiceCompanyName; }
	
	public boolean isUseMediaService() { return useMediaService; }
	public void setUseMediaService(boolean useMediaService) { this.useMediaService = useMediaService; }

	public boolean isUseImageService() { return useImageService; }
	public void setUseImageService(boolean useImageService) { this.useImageService = useImageService; }

	public int[] getMediaServiceSizes() { return mediaServiceSizes; }
	/**
	 * The field starts as null, so callers must handle null until sizes are set.
	 */
	public void setMediaServiceSizes(int[] mediaServiceSizes) { this.mediaServiceSizes = mediaServiceSizes; }
	
	public boolean isShowDisplayLevelLinkedProducts() { return showDisplayLevelLinkedProducts; }
	public void setShowDisplayLevelLinkedProducts(boolean showDisplayLevelLinkedProducts) { this.showDisplayLevelLinkedProducts = showDisplayLevelLinkedProducts; }
	
	public boolean isLastIniatialiseFromBarcodeCloud() { return lastIniatialiseFromBarcodeCloud;}
	public void setLastIniatialiseFromBarcodeCloud(boolean lastIniatialiseFromBarcodeCloud) {this.lastIniatialiseFromBarcodeCloud = lastIniatialiseFromBarcodeCloud;	}
	
	public boolean isLastIniatialiseQuickRestart() { return lastIniatialiseQuickRestart;}
	public void setLastIniatialiseQuickRestart(boolean lastIniatialiseQuickRestart) { this.lastIniatialiseQuickRestart = lastIniatialiseQuickRestart;}
	
	public boolean isUseV2DeferredImageLoading() { return useV2DeferredImageLoading; }
	public void setUseV2DeferredImageLoading(boolean useV2DeferredImageLoading) { this.useV2DeferredImageLoading = useV2DeferredImageLoading;}

	public ArrayList<String> getCloudHostedFiles() { return cloudHostedFiles;}
	/**
	 * Stored by reference, so the caller's list and this site's list are the same object.
	 */
	public void setCloudHostedFiles(ArrayList<String> cloudHostedFiles) { this.cloudHostedFiles = cloudHostedFiles;}

	/**
	 * Stays null until this is called. Each call replaces the whole triplet.
	 */
	public void setPaymentProviderCurrency(int currencyCode, String currencyAbbrev, float exchangeRate){
		PaymentProviderCurrency = new Triplet(currencyCode, currencyAbbrev, exchangeRate);
	}
	public Triplet getPaymentProviderCurrency() {return PaymentProviderCurrency;}

	public void setExtendedDebug(boolean extendedDebug) {
		this.extendedDebug = extendedDebug;
	}
	public boolean getExtendedDebug() {
		return extendedDebug;
	}

	private boolean databaseCacheNeedsRebuilding = false;

	public boolean isDatabaseCacheNeedsRebuilding() {
		return databaseCacheNeedsRebuilding;
	}
	public void setDatabaseCacheNeedsRebuilding(boolean databaseCacheNeedsRebuilding) {
		this.databaseCacheNeedsRebuilding = databaseCacheNeedsRebuilding;
	}
	
	public boolean isIncludeBasketQtyWhenDisplayingOutOfStockMsg() {
		return includeBasketQtyWhenDisplayingOutOfStockMsg; 
	}
	public void setIncludeBasketQtyWhenDisplayingOutOfStockMsg(boolean includeBasketQtyWhenDisplayingOutOfStockMsg) {
		this.includeBasketQtyWhenDisplayingOutOfStockMsg = includeBasketQtyWhenDisplayingOutOfStockMsg;
	}	
	
	/**
	 * Both maps are stored by reference. Later changes by the caller show up here, and a null
	 * argument replaces the empty default.
	 */
	public void setMenuComponents(HashMap<Integer, String> menuComponentsPreCat, HashMap<Integer, String> menuComponentsPostCat){
		this.menuComponentsPreCat = menuComponentsPreCat;
		this.menuComponentsPostCat = menuComponentsPostCat;
	}
	public HashMap<Integer, String> getMenuComponentsPreCat(){
		return this.menuComponentsPreCat;
	}
	public HashMap<Integer, String> getMenuComponentsPostCat(){
		return this.menuComponentsPostCat;
	}
	
	/**
	 * Stored by reference. A null argument replaces the empty default map.
	 */
	public void setDefaultSwatchOptions(HashMap<Integer, String> defaultSwatchOptions) {
		this.defaultSwatchOptions = defaultSwatchOptions;
	}
	public HashMap<Integer, String> getDefaultSwatchOptions(){
		return defaultSwatchOptions;
	}
	
	public void setAllowSwatching(boolean allowSwatching) {
		this.allowSwatching = allowSwatching;
	}
	public boolean isAllowSwatching() {
		return allowSwatching;
	}
	
	public boolean isTradeSitePlusVat() {
		return tradeSitePlusVat;
	}
	public void setTradeSitePlusVat(boolean tradeSitePlusVat) {
		this.tradeSitePlusVat = tradeSitePlusVat;
	}

	public void setUsePNGindicatorImages(boolean usePNGindicatorImages) {
		this.usePNGindicatorImages = usePNGindicatorImages;
	}
	public boolean isUsePNGindicatorImages(){
		return usePNGindicatorImages;
	}
	
	
	/***
	 * Load the email templates - type 1 loads the default templates from template/emailTemplates, any other type the custom ones from editor/emailTemplates
	 */
	public void setEmailTemplates(int type){
		
		File rootFile = null;
		if(type ==1){
			rootFile = new File(getWebSitePath() + "template/emailTemplates");
		} else {
			rootFile = new File(getWebSitePath() + "editor/emailTemplates");
		}
		
		File[] childFiles = rootFile.listFiles();
		if(childFiles == null){
			return; //Folder missing or unreadable
		}
		for(int i=0;i<childFiles.length;i++){
			File childFile = childFiles[i];
			if((childFile.exists()) && (childFile.isFile())){
				// Files of 50000 bytes or more are skipped without a log entry.
				if(childFile.length()<50000L){ //Only do this for files less than 50kB in size
					// Every field starts empty, so a missing tag leaves that part of the template
					// as "".
					String content = "", templatename="", templatesubject="", templatehtmlbody="", templateplaintext="", templatesupports="";
					try{
						content = FileHelper.readFileToString(childFile);
						if((content.indexOf("</Name")>-1) && (content.indexOf("<Name")>-1)){
							// The offset 6 is the length of "<Name>", so the opening tag must have
							// no attributes or spaces. Only the first occurrence of each tag is
							// read. If the closing tag comes before the end of the opening tag,
							// substring throws, the rest of the file is skipped and any fields
							// read so far are kept.
							templatename = content.substring(content.indexOf("<Name")+6, content.indexOf("</Name"));
						}
						if((content.indexOf("</Subject")>-1) && (content.indexOf("<Subject")>-1)){
							// The offset 9 is the length of "<Subject>".
							templatesubject = content.substring(content.indexOf("<Subject")+9, content.indexOf("</Subject"));
						}
						if((content.indexOf("</Htmltext")>-1) && (content.indexOf("<Htmltext")>-1)){
							// The offset 10 is the length of "<Htmltext>".
							templatehtmlbody = content.substring(content.indexOf("<Htmltext")+10, content.indexOf("</Htmltext"));
						}
						if((content.indexOf("</Plaintext")>-1) && (content.indexOf("<Plaintext")>-1)){
							// The offset 11 is the length of "<Plaintext>".
							templateplaintext = content.substring(content.indexOf("<Plaintext")+11, content.indexOf("</Plaintext"));
						}
						if((content.indexOf("</Support")>-1) && (content.indexOf("<Support")>-1)){
							// The offset 9 is the length of "<Support>".
							templatesupports = content.substring(content.indexOf("<Support")+9, content.indexOf("</Support"));
						}
					}catch(Exception e){
						writeToLog(e);
					}
					// A file with no usable Name section is skipped. Two files with the same name
					// overwrite each other, and listFiles gives no fixed order for which one wins.
					if((templatename.equals("")) || (templatename== null)){
						//Ignore if template name not set
					} else {
						// Type 1 fills the default map and any other type fills the custom map.
						// Neither map is cleared first, so names from earlier loads stay.
						if(type==1){
							defaultEmailTemplates.put(templatename, new Quad(templatesubject, templatehtmlbody, templateplaintext, templatesupports));
						} else {
							emailTemplates.put(templatename, new Quad(templatesubject, templatehtmlbody, templateplaintext, templatesupports));
						}
					}
				}				
			}
		}
	}
	
	/**
	 * A custom template with the same name hides the default one. Returns null when neither map
	 * has the name.
	 */
	public Quad getEmailTemplate(String templateName){
		if(emailTemplates.containsKey(templateName)){
			return emailTemplates.get(templateName);
		} else {
			return defaultEmailTemplates.get(templateName);
		}
	}
	
	public void setCustomPaymentProvider(String providerName){
		// Each provider name is loaded at most once. A name whose file is missing or incomplete is
		// tried again on every call.
		if(!customPaymentTemplates.containsKey(providerName)){
			FileWriter fw = null;
			File rootFile = null;
			try{
				rootFile = new File(getWebSitePath() + "editor/paymentTemplates/" + providerName +".xml");
				if(rootFile.exists()){
					String content = FileHelper.readFileToString(rootFile);
					String request="", responce="";
					if((content.indexOf("</Request")>-1) && (content.indexOf("<Request")>-1)){
						// The offset 9 is the length of "<Request>". Only the first Request
						// section is used.
						request = content.substring(content.indexOf("<Request")+9, content.indexOf("</Request"));
					}
					if((content.indexOf("</Responce")>-1) && (content.indexOf("<Responce")>-1)){
						// The offset 10 is the length of "<Responce>". The tag is spelled this way
						// in the template files.
						responce = content.substring(content.indexOf("<Responce")+10, content.indexOf("</Responce"));
					}
					// Both sections must be non-empty. Otherwise nothing is cached, and the next
					// call reads the file again.
					if((!request.equals("")) && (!responce.equals(""))){
						// The provider is cached before its JSP is written. From then on, later
						// calls skip both the read and the write for this name.
						customPaymentTemplates.put(providerName, new Pair(request, responce));
						// The JSP name uses the lower-cased provider name, while the map key keeps
						// the case the caller passed. Two names differing only in case therefore
						// share one file.
						File responceFile = new File(getWebSitePath() + "postpp_" + providerName.toLowerCase() + ".jsp");
						if(responceFile.exists()){
							FileHelper.deleteFileFromWebsite(this, "/postpp_" + providerName.toLowerCase() + ".jsp");
							responceFile = new File(getWebSitePath() + "postpp_" + providerName.toLowerCase() + ".jsp");
						}
						fw = new FileWriter(responceFile);
						responce = "<jsp:useBean id=\"userSession\" scope=\"session\" class=\"co.obvanex.model.website.UserSession\"><%userSession.initialise(website);%></jsp:useBean>\n" + responce;
						// This is prepended after the userSession line, so it ends up first in the
						// file. The userSession bean's initialiser uses website, so website has to
						// be declared before it.
						responce = "<jsp:useBean id=\"website\" scope=\"application\" class=\"co.obvanex.model.website.WebSite\"><%website.initialise(request.getRequestURL().toString(), application.getRealPath(\"/\"), 186);%></jsp:useBean>\n" + responce;
						fw.write(responce);
						try {fw.close();}catch(Exception e){writeToLog(e);}
					}
				}
			}catch(Exception e){
				writeToLog(e);
			}
		}
	}
	
	/**
	 * The live map is returned, so changes made by the caller alter this site's cached providers.
	 */
	public HashMap<String, Pair> getCustomPaymentProviders(){
		return customPaymentTemplates;
	}

	private boolean metaRedirectCacheIR = false;
	private boolean metaRedirectCacheIRC = false;

	private HashMap<String, String> metaredirectsIR = new HashMap<String, String>();
	private HashMap<String, String> metaredirectsIRC = new HashMap<String, String>();

	/***
	 * Store the meta redirects
	 * @param type - 1 to fill the IR redirects, 2 to fill the IRC redirects
	 * @param stmt
	 * @throws SQLException
	 */
	public void setMetaRedirects(int type, Statement stmt) throws SQLException{
		// Type 1 runs this query, type 2 runs the one below, and any other type runs this query
		// but stores nothing.
		String sql = "select oldurl, newURI from meta_redirect where oldURL like '%.irc'";
		if(type==2){
			sql = "select oldurl, newURI from meta_redirect where oldURL like '%.ir'";
		}
		ResultSet rs = stmt.executeQuery(sql);
		// Rows are added to the existing map without clearing it. A repeated oldurl keeps the last
		// row read.
		while(rs.next()){
			if(type==1){
				metaredirectsIR.put(rs.getString(1), rs.getString(2));
			} else if(type==2){
				metaredirectsIRC.put(rs.getString(1), rs.getString(2));
			}
		}
	}

	/**
	 * Returns null when the URL has no redirect. Callers must treat null as no redirect.
	 */
	public String getIRMetaRedirectURL(String oldURL){
		String newURI = null;
		if(metaredirectsIR.containsKey(oldURL)){
			newURI = metaredirectsIR.get(oldURL);
		}
		return newURI;
	}
	/**
	 * Returns null when the URL has no redirect.
	 */
	public String getIRCMetaRedirectURL(String oldURL){
		String newURI = null;
		if(metaredirectsIRC.containsKey(oldURL)){
			newURI = metaredirectsIRC.get(oldURL);
		}
		return newURI;
	}

	public boolean isIRmetaRedirectCached(){
		return metaRedirectCacheIR;
	}
	public boolean isIRCmetaRedirectCached(){
		return metaRedirectCacheIRC;
	}

	/* 
	 * ****************************************************************************************************** 
	 * V2 CODE *****************************************
	 * ******************************************************************************************************
	 */

	private boolean useFastPopulate = false;

	private boolean useLazyLoadRefine = false;


	/**
	 * Passing false leaves lazy loading of the refine menu as it was. Switching fast populate off
	 * does not switch lazy loading off.
	 */
	public void setUseFastPopulate(boolean useFastPopulate) { 
		//Fast populate also switches on lazy loading of the refine menu
		if(useFastPopulate){
			setUseLazyLoadRefine(true);
		}
		this.useFastPopulate = useFastPopulate;	
	}
	public boolean isUseFastPopulate() { return useFastPopulate; }

	public boolean isAllowGiftAid() { return allowGiftAid; }

	public boolean isUseLazyLoadRefine() {
		return useLazyLoadRefine;
	}
	public void setUseLazyLoadRefine(boolean useLazyLoadRefine) {
		this.useLazyLoadRefine = useLazyLoadRefine;
	}
	public void setAllowGiftAid(boolean allowGiftAid) { this.allowGiftAid = allowGiftAid; }

	private String stockInBasketString = "All stock in basket";

	public void setStockInBasketString(String stockInBasketString) { this.stockInBasketString = stockInBasketString; }

	private boolean useV2basket = false;
	public void setUseV2basket(boolean useV2basket) { this.useV2basket = useV2basket; }
	private boolean hideShareBtn = false;
	public void setHideShareBtn(boolean hideShareBtn) { this.hideShareBtn = hideShareBtn; } 
	private boolean useToggleGiftwrapBtn = false;
	/**
	 * This sets the same field as setUseToggleGiftwarpBtn below. Either setter may be used.
	 */
	public void setUseToggleGiftwrapBtn(boolean useToggleGiftwarpBtn) { this.useToggleGiftwrapBtn = useToggleGiftwarpBtn; } 

	private boolean useSingleVoucherCode = false;
	public void setUseSingleVoucherCode(boolean useSingleVoucherCode) { this.useSingleVoucherCode = useSingleVoucherCode; }

	public String getStockInBasketString() { return stockInBasketString; }
	public boolean isUseV2basket() { return useV2basket;	}
	@Deprecated
	public boolean isUseV2checkout() { return useV2Checkout; }
	/**
	 * This writes the same field that isUseV2checkout reads.
	 */
	@Deprecated
	public void  setUseV2checkout(boolean useV2checkout) { useV2Checkout = useV2checkout; }
	public boolean isHideShareBtn() { return hideShareBtn; } 
	public boolean isUseToggleGiftwrapBtn() { return useToggleGiftwrapBtn; } 
	/**
	 * This sets the same field as setUseToggleGiftwrapBtn above.
	 */
	public void setUseToggleGiftwarpBtn(boolean useToggleGiftwrapBtn) { this.useToggleGiftwrapBtn = useToggleGiftwrapBtn; }

	public boolean isUseSingleVoucherCode()  { return useSingleVoucherCode; } 


	public boolean isNavigationRefinementShowOptions() {
		return navigationRefinementShowOptions;
	}
	public void setNavigationRefinementShowOptions(boolean navigationRefinementShowOptions) {
		this.navigationRefinementShowOptions = navigationRefinementShowOptions;
	}


	
	private boolean useEssentialProducts = false;

	private boolean useProductVideos = false;

	/**
	 * This is a relative path, defaulting to the bundled lazy-loading image.
	 */
	private String v2DeferredImage = "template/js/allPages/lazyloading.gif";

	private boolean useProductImageGallery = false;

	private boolean stagingLiveServiceLiveSite = false;
	public boolean isStagingLiveServiceLiveSite(){
		return stagingLiveServiceLiveSite;
	}

	private boolean stagingLiveServiceStagingSite = false;
	public boolean isStagingLiveServiceStagingSite(){
		return stagingLiveServiceStagingSite;
	}

	/**
	 * A null URL is ignored, so the URL cannot be cleared here. Setting "" on a new object also
	 * skips the reload, because "" is the starting value.
	 */
	public void setWebsiteUrl(String websiteURL){ 
		//Reload the staging/live settings only when the URL changes
		if((websiteURL!=null) && (!websiteURL.equals(this.webSiteURL))){
			this.webSiteURL=websiteURL;
			loadStagingLiveService();
		}
	}

	public void setUseProductVideos(boolean useProductVideos) { this.useProductVideos = useProductVideos; }
	public boolean isUseProductVideos() { return useProductVideos; }

	public String getV2DeferredImage() { return v2DeferredImage; }
	public void setV2DeferredImage(String v2DeferredImage) { this.v2DeferredImage = v2DeferredImage; }

	public boolean isUseEssentialProducts() { return useEssentialProducts; }
	public void setUseEssentialProducts(boolean useEssentialProducts) { this.useEssentialProducts = useEssentialProducts; }

	public boolean isUseProductImageGallery() { return useProductImageGallery; }
	public void setUseProductImageGallery(boolean useProductImageGallery) { this.useProductImageGallery = useProductImageGallery; }

}
