/*
 * Holds the data behind a product detail page as plain fields, read and written through getters
 * and setters on top of PageModel. Most members only store values. The logic sits in
 * isShowEnquiryEmail, which combines stock quantity, order type and two option flags; in
 * getFullTextForDiv, which looks up text by division name; and in the form-element parsers. The
 * parsers read a newline-separated list of name:value lines and turn each name into an IRFORM_
 * key. The instance parsers read giftwrapOrCardWrittenMessage, so that field must be set before
 * they are called, while the static versions take the text as an argument.
 */
package co.obvanex.model.website.page.model;

import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.model.website.ArticleDetail;
import co.obvanex.model.website.page.PageModel;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

/**
 * Data model implementation used for product details web pages.
 *
 */
public class StockDetailPageModel extends PageModel
{
	/**
	 * Raw, untyped table exposed as-is through getRow and setRow; nothing in this class reads its
	 * keys.
	 */
	Hashtable row;
	//input
	int paramPid = 0;
	/**
	 * Input values default to 0 until a setter is called, so 0 here means "not supplied".
	 */
	int paramId = 0;
	//output
	int orderType = 0;
	/**
	 * Prices are float, and an unset price reads as 0 rather than as a missing value.
	 */
	float unitPrice = 0;
	float discPrice = 0;
	float rrp = 0;
	/**
	 * Every String field except the written message and the tell-a-friend result starts as null,
	 * so callers must be ready for null when a setter was never called.
	 */
	String discountSchemeDescString = null;
	String priceDescriptionPrefix = null;
	int articleType = 0;
	int articleSubType = 0;
	String vendorArticleCode = null;
	String shortDescription = null;
	String brand = null;
	boolean isOption = false;
	boolean hasOptions = false;
	/**
	 * Untyped list returned to callers as the same reference, with no copy made.
	 */
	ArrayList options = null;
	boolean allowOutOfStockOrdering = false;
	
	/**
	 * Quantities are double while the basket count below is int, so fractional quantities are
	 * possible here but not in the basket count.
	 */
	double quantity = 0;
    int qtyInBasket = 0;
    boolean isArticleSet = false;
    /**
     * isShowEnquiryEmail treats any value of 0 or below as out of stock.
     */
    double stockQuantity = 0;
    int vendorArticleId = 0;
    int parentVendorArticleId = 0;
    int masterVendorArticleId = 0;
    String messageEmailSendResult = null;
    int recParentVendorArticleId = 0;
    int recVendorArticleId = 0;
    int personalShopperTransactionId = 0;
    int optionSetId = 0;
    int messageTypeDomainId = 0;
    int vendorArticleClsfnId = 0;
    int paramTransLineId = 0;
    String optionList = null;

	
    /**
     * Typed as String keys mapped to raw lists, and handed out by reference through the getter.
     */
    Hashtable<String,ArrayList> leafOptionList = null;
    
    boolean hideServices = false;
    
    /**
     * Kept as a single String rather than a list, so any parsing of it happens outside this class.
     */
    String wrappingOptionsList = null;

    String giftwrapOrCardYesTagText = null;
      
    //personalised gift card message
    String giftwrapOrCardWrittenMessage = "";
    
    /**
     * Starts as an empty string rather than null, so it can be concatenated or compared without a
     * null check until a setter stores null.
     */
    String tellAFriendEmailResult = "";

    //fields for 'tell a friend' facility
    boolean tellAFriendVisible = false;
    String tellAFriendMessage = null;
    String paramTellyourname = null;
    String paramTellyouremail = null;
    String paramTellfriendsname = null;
    String paramTellfriendsemail = null;
    boolean tellAFriendButton = false;
    
    String description = null;
    String fullDescription = null;
    /**
     * Ordered list of pairs whose element 0 is a division name and element 1 its text;
     * getFullTextForDiv searches it in order.
     */
    ArrayList<Pair> fullTextByDiv = null;
    String personalisationFormName = null;
    /**
     * Stored and returned by reference; no method here reads it.
     */
    ArrayList<Pair> personalisationUserDefinedConstants = null;
    
    //PVA (product) attributes
    String pvaVendorArticleCode = null;
    String pvaBarcode = null;
    String pvaManufacturerCode = null;
    String pvaGroupCode = null;
    float pvaPrice = 0;
    int pvaMinQtyPerPack = 0;
    String barcode = null;
    int imageBlobStorageId = 0;

    public Hashtable getRow()
	{
		return row;
	}

	public void setRow(Hashtable row)
	{
		this.row = row;
	}


	public int getParamId()
	{
		return paramId;
	}

	public void setParamId(int paramId)
	{
		this.paramId = paramId;
	}

	public int getParamPid()
	{
		return paramPid;
	}

	public void setParamPid(int paramPid)
	{
		this.paramPid = paramPid;
	}
	/**
	 * @return Returns true if this web page should offer an enquiry email component
	 */
	public boolean isShowEnquiryEmail()
	{
		// True only when the article cannot simply be ordered and has no options and out-of-stock
		// ordering is off. For example, stock 0 with no options and the flag off gives true, and
		// the same article with the flag on gives false. Stock 5 with the order type set to
		// enquiries-only also gives true, but any article with options always gives false.
		if ((
			(getStockQuantity()<=0) || (getOrderType()==ArticleDetail.ORDER_TYPE_ENQUIRIES_ONLY) || (getOrderType()==ArticleDetail.ORDER_TYPE_ENQUIRIES_ONLY_HIDE_PRICE)
				)
			&&
		  !isHasOptions() && !isAllowOutOfStockOrdering()) return true;
		return false;
	}
	public String getOptionList() {
		return optionList;
	}
	public void setOptionList(String optionList) {
		this.optionList = optionList;
	}
	/**
	 * @return Returns the leafOptionList.
	 */
	public Hashtable<String, ArrayList> getLeafOptionList()
	{
		return leafOptionList;
	}
	
	/**
	 * @param leafOptionList The leafOptionList to set.
	 */
	public void setLeafOptionList(Hashtable<String, ArrayList> leafOptionList)
	{
		this.leafOptionList = leafOptionList;
	}
    /**
	 * @return Returns the discountSchemeDescString.
	 */
	public String getDiscountSchemeDescString()
	{
		return discountSchemeDescString;
	}

	/**
	 * @param discountSchemeDescString The discountSchemeDescString to set.
	 */
	public void setDiscountSchemeDescString(String discountSchemeDescString)
	{
		this.discountSchemeDescString = discountSchemeDescString;
	}

	/**
	 * @return Returns the discPrice.
	 */
	public float getDiscPrice()
	{
		return discPrice;
	}

	public void setDiscPrice(float discPrice)
	{
		this.discPrice = discPrice;
	}

	/**
	 * @return Returns the rrp.
	 */
	public float getRrp()
	{
		return rrp;
	}

	public void setRrp(float rrpPrice)
	{
		this.rrp = rrpPrice;
	}

	/**
	 * @return Returns the orderType.
	 */
	public int getOrderType()
	{
		return orderType;
	}

	public void setOrderType(int orderType)
	{
		this.orderType = orderType;
	}
	/**
	 * @return Returns the priceDescriptionPrefix.
	 */
	public String getPriceDescriptionPrefix()
	{
		return priceDescriptionPrefix;
	}
	/**
	 * @param priceDescriptionPrefix The priceDescriptionPrefix to set.
	 */
	public void setPriceDescriptionPrefix(String priceDescriptionPrefix)
	{
		this.priceDescriptionPrefix = priceDescriptionPrefix;
	}
	/**
	 * @return Returns the unitPrice.
	 */
	public float getUnitPrice()
	{
		return unitPrice;
	}

	public void setUnitPrice(float unitPrice)
	{
		this.unitPrice = unitPrice;
	}
	public int getArticleType()
	{
		return articleType;
	}
	public void setArticleType(int articleType)
	{
		this.articleType = articleType;
	}
	/**
	 * @return Returns the articleSubType.
	 */
	public int getArticleSubType()
	{
		return articleSubType;
	}
	/**
	 * @param articleSubType The articleSubType to set.
	 */
	public void setArticleSubType(int articleSubType)
	{
		this.articleSubType = articleSubType;
	}
	public String getShortDescription()
	{
		return shortDescription;
	}
	public void setShortDescription(String shortDescription)
	{
		this.shortDescription = shortDescription;
	}
	public String getVendorArticleCode()
	{
		return vendorArticleCode;
	}
	public void setVendorArticleCode(String vendorArticleCode)
	{
		this.vendorArticleCode = vendorArticleCode;
	}
	public boolean isHasOptions()
	{
		return hasOptions;
	}

	public void setHasOptions(boolean hasOptions)
	{
		this.hasOptions = hasOptions;
	}

	public boolean isOption()
	{
		return isOption;
	}

	public void setOption(boolean isOption)
	{
		this.isOption = isOption;
	}

	public ArrayList getOptions()
	{
		return options;
	}

	public void setOptions(ArrayList options)
	{
		this.options = options;
	}

	public boolean isAllowOutOfStockOrdering()
	{
		return allowOutOfStockOrdering;
	}

	public void setAllowOutOfStockOrdering(boolean allowOutOfStockOrdering)
	{
		this.allowOutOfStockOrdering = allowOutOfStockOrdering;
	}

	public boolean isArticleSet()
	{
		return isArticleSet;
	}

	public void setArticleSet(boolean isArticleSet)
	{
		this.isArticleSet = isArticleSet;
	}
    //number of item in basket
	public int getQtyInBasket()
	{
		return qtyInBasket;
	}

	public void setQtyInBasket(int qtyInBasket)
	{
		this.qtyInBasket = qtyInBasket;
	}
	
	public double getQuantity()
	{
		return quantity;
	}
	public void setQuantity(double quantity)
	{
		this.quantity = quantity;
	}
	/**
	 * @return Returns the stockQuantity.
	 */
	public double getStockQuantity()
	{
		return stockQuantity;
	}

	/**
	 * @param stockQuantity The stockQuantity to set.
	 */
	public void setStockQuantity(double stockQuantity)
	{
		this.stockQuantity = stockQuantity;
	}
    public int getParentVendorArticleId() {
		return parentVendorArticleId;
	}
	public void setParentVendorArticleId(int parentVendorArticleId) {
		this.parentVendorArticleId = parentVendorArticleId;
	}
	public int getVendorArticleId() {
		return vendorArticleId;
	}
	public void setVendorArticleId(int vendorArticleId) {
		this.vendorArticleId = vendorArticleId;
	}
	public int getMasterVendorArticleId() {
		return masterVendorArticleId;
	}
	public void setMasterVendorArticleId(int masterVendorArticleId) {
		this.masterVendorArticleId = masterVendorArticleId;
	}
	/**
	 * @return Returns the recParentVendorArticleId.
	 */
	public int getRecParentVendorArticleId()
	{
		return recParentVendorArticleId;
	}
	/**
	 * @param recParentVendorArticleId The recParentVendorArticleId to set.
	 */
	public void setRecParentVendorArticleId(int recParentVendorArticleId)
	{
		this.recParentVendorArticleId = recParentVendorArticleId;
	}
	/**
	 * @return Returns the recVendorArticleId.
	 */
	public int getRecVendorArticleId()
	{
		return recVendorArticleId;
	}
	/**
	 * @param recVendorArticleId The recVendorArticleId to set.
	 */
	public void setRecVendorArticleId(int recVendorArticleId)
	{
		this.recVendorArticleId = recVendorArticleId;
	}
	/**
	 * @return Returns the messageEmailSendResult.
	 */
	public String getMessageEmailSendResult()
	{
		return messageEmailSendResult;
	}
	/**
	 * @param messageEmailSendResult The messageEmailSendResult to set.
	 */
	public void setMessageEmailSendResult(String messageEmailSendResult)
	{
		this.messageEmailSendResult = messageEmailSendResult;
	}
	/**
	 * @return Returns the personalShopperTransactionId.
	 */
	public int getPersonalShopperTransactionId()
	{
		return personalShopperTransactionId;
	}
	/**
	 * @param psTransactionId The personalShopperTransactionId to set.
	 */
	public void setPersonalShopperTransactionId(int psTransactionId)
	{
		this.personalShopperTransactionId = psTransactionId;
	}
	/**
	 * @return Returns the optionSetId.
	 */
	public int getOptionSetId()
	{
		return optionSetId;
	}
	/**
	 * @param optionSetId The optionSetId to set.
	 */
	public void setOptionSetId(int optionSetId)
	{
		this.optionSetId = optionSetId;
	}
	/**
	 * @return Returns the messageTypeDomainId.
	 */
	public int getMessageTypeDomainId()
	{
		return messageTypeDomainId;
	}
	/**
	 * @param messageTypeDomainId The messageTypeDomainId to set.
	 */
	public void setMessageTypeDomainId(int messageTypeDomainId)
	{
		this.messageTypeDomainId = messageTypeDomainId;
	}
	public int getVendorArticleClsfnId() {
		return vendorArticleClsfnId;
	}
	public void setVendorArticleClsfnId(int vendorArticleClsfnId) {
		this.vendorArticleClsfnId = vendorArticleClsfnId;
	}
	public int getParamTransLineId()
	{
		return paramTransLineId;
	}
	public void setParamTransLineId(int paramTransLineId)
	{
		this.paramTransLineId = paramTransLineId;
	}
	public boolean isHideServices()
	{
		return hideServices;
	}
	public void setHideServices(boolean hideServices)
	{
		this.hideServices = hideServices;
	}
	/**
	 * @return Returns the wrappingOptionsList.
	 */
	public String getWrappingOptionsList()
	{
		return wrappingOptionsList;
	}
	/**
	 * @param wrappingList The wrappingOptionsList to set.
	 */
	public void setWrappingOptionsList(String wrappingList)
	{
		this.wrappingOptionsList = wrappingList;
	}
	/**
	 * @return Returns the giftwrapOrCardYesTagText.
	 */
	public String getGiftwrapOrCardYesTagText()
	{
		return giftwrapOrCardYesTagText;
	}
	/**
	 * @param giftwrapYesTagText The giftwrapOrCardYesTagText to set.
	 */
	public void setGiftwrapOrCardYesTagText(String giftwrapYesTagText)
	{
		this.giftwrapOrCardYesTagText = giftwrapYesTagText;
	}
	/**
	 * @return Returns the giftwrapOrCardWrittenMessage.
	 */
	public String getGiftwrapOrCardWrittenMessage()
	{
		return giftwrapOrCardWrittenMessage;
	}
	/**
	 * @param giftwrapOrCardWrittenMessage The giftwrapOrCardWrittenMessage to set.
	 */
	public void setGiftwrapOrCardWrittenMessage(String giftwrapOrCardWrittenMessage)
	{
		this.giftwrapOrCardWrittenMessage = giftwrapOrCardWrittenMessage;
	}
	/**
	 * @return Returns the tellAFriendEmailResult.
	 */
	public String getTellAFriendEmailResult()
	{
		return tellAFriendEmailResult;
	}
	/**
	 * @param tellAFriendEmailResult The tellAFriendEmailResult to set.
	 */
	public void setTellAFriendEmailResult(String tellAFriendEmailResult)
	{
		this.tellAFriendEmailResult = tellAFriendEmailResult;
	}
    
	/**
	 * @return Returns the tellAFriendVisible.
	 */
	public boolean isTellAFriendVisible()
	{
		return tellAFriendVisible;
	}
	/**
	 * @param tellAFriendVisible The tellAFriendVisible to set.
	 */
	public void setTellAFriendVisible(boolean tellAFriendVisible)
	{
		this.tellAFriendVisible = tellAFriendVisible;
	}
	/**
	 * @return Returns the tellAFriendMessage.
	 */
	public String getTellAFriendMessage()
	{
		return tellAFriendMessage;
	}
	/**
	 * @param tellAFriendMessage The tellAFriendMessage to set.
	 */
	public void setTellAFriendMessage(String tellAFriendMessage)
	{
		this.tellAFriendMessage = tellAFriendMessage;
	}
	/**
	 * @return Returns the paramTellfriendsemail.
	 */
	public String getParamTellfriendsemail()
	{
		return paramTellfriendsemail;
	}
	/**
	 * @param paramTellfriendsemail The paramTellfriendsemail to set.
	 */
	public void setParamTellfriendsemail(String paramTellfriendsemail)
	{
		this.paramTellfriendsemail = paramTellfriendsemail;
	}
	/**
	 * @return Returns the paramTellfriendsname.
	 */
	public String getParamTellfriendsname()
	{
		return paramTellfriendsname;
	}
	/**
	 * @param paramTellfriendsname The paramTellfriendsname to set.
	 */
	public void setParamTellfriendsname(String paramTellfriendsname)
	{
		this.paramTellfriendsname = paramTellfriendsname;
	}
	/**
	 * @return Returns the paramTellyouremail.
	 */
	public String getParamTellyouremail()
	{
		return paramTellyouremail;
	}
	/**
	 * @param paramTellyouremail The paramTellyouremail to set.
	 */
	public void setParamTellyouremail(String paramTellyouremail)
	{
		this.paramTellyouremail = paramTellyouremail;
	}
	/**
	 * @return Returns the paramTellyourname.
	 */
	public String getParamTellyourname()
	{
		return paramTellyourname;
	}
	/**
	 * @param paramTellyourname The paramTellyourname to set.
	 */
	public void setParamTellyourname(String paramTellyourname)
	{
		this.paramTellyourname = paramTellyourname;
	}
	
	public boolean isTellAFriendButton() {
		return tellAFriendButton;
	}
	public void setTellAFriendButton(boolean tellAFriendButton) {
		this.tellAFriendButton = tellAFriendButton;
	}
	
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getFullDescription() {
		return fullDescription;
	}
	public void setFullDescription(String fullDescription) {
		this.fullDescription = fullDescription;
	}
	public ArrayList<Pair> getFullTextByDiv() {
		return fullTextByDiv;
	}
	/**
	 * Linear search that returns the text of the first pair whose name equals divName. The list
	 * must have been set to a non-null value before this is called.
	 */
	public String getFullTextForDiv(String divName) {
		for (int i=0; i<fullTextByDiv.size(); i++) {
			Pair pair = fullTextByDiv.get(i);
			// The null check on element 0 lets pairs without a name be skipped instead of failing
			// in equals.
			if (pair.get(0)!=null && pair.get(0).equals(divName))
				return ""+pair.get(1);
		}
		// A division name that is not found, or an empty list, gives an empty string, so a page
		// can print the result directly.
		return "";
	}
	public void setFullTextByDiv(ArrayList<Pair> fullTextByDiv) {
		this.fullTextByDiv = fullTextByDiv;
	}
	public String getPersonalisationFormName() {
		return personalisationFormName;
	}
	public void setPersonalisationFormName(String personalisationFormName) {
		this.personalisationFormName = personalisationFormName;
	}
	public ArrayList<Pair> getPersonalisationUserDefinedConstants() {
		return personalisationUserDefinedConstants;
	}
	public void setPersonalisationUserDefinedConstants(
			ArrayList<Pair> personalisationUserDefinedConstants) {
		this.personalisationUserDefinedConstants = personalisationUserDefinedConstants;
	}
	public String getBrand() {
		return brand;
	}
	public void setBrand(String brand) {
		this.brand = brand;
	}
	
	public String getPvaBarcode() {
		return pvaBarcode;
	}
	public void setPvaBarcode(String pvaBarcode) {
		this.pvaBarcode = pvaBarcode;
	}
	public String getPvaGroupCode() {
		return pvaGroupCode;
	}
	public void setPvaGroupCode(String pvaGroupCode) {
		this.pvaGroupCode = pvaGroupCode;
	}
	public String getPvaManufacturerCode() {
		return pvaManufacturerCode;
	}
	public void setPvaManufacturerCode(String pvaManufacturerCode) {
		this.pvaManufacturerCode = pvaManufacturerCode;
	}
	public int getPvaMinQtyPerPack() {
		return pvaMinQtyPerPack;
	}
	public void setPvaMinQtyPerPack(int pvaMinQtyPerPack) {
		this.pvaMinQtyPerPack = pvaMinQtyPerPack;
	}
	public float getPvaPrice() {
		return pvaPrice;
	}
	public void setPvaPrice(float pvaPrice) {
		this.pvaPrice = pvaPrice;
	}
	public String getPvaVendorArticleCode() {
		return pvaVendorArticleCode;
	}
	public void setPvaVendorArticleCode(String pvaVendorArticleCode) {
		this.pvaVendorArticleCode = pvaVendorArticleCode;
	}
	public String getBarcode() {
		return barcode;
	}
	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}
	public int getImageBlobStorageId() {
		return imageBlobStorageId;
	}
	public void setImageBlobStorageId(int imageBlobStorageId) {
		this.imageBlobStorageId = imageBlobStorageId;
	}

	/**
     * Return dynamic value from current model message text.
     *
     * @param request
     * @param element name of the form element whose value is to be read
     * @return String user supplied value for this element if present, empty string if not.
     */
	public String getFormElementFromMessageText(HttpServletRequest request, String element)
	{
		// Default result returned when reading or parsing the message throws.
		String elementValue = "";
		
		try
		{
			// The value comes only from the stored written message; the request argument is not
			// consulted.
			String messageText = getGiftwrapOrCardWrittenMessage();
			
			// Delegates to the static parser, so both entry points share the same line format and
			// the same "" result on no match.
			return getFormElementFromMessageText(messageText,element);
		}
		catch (Exception e)
		{
		}

		return elementValue;
	}
	
	/**
	 * Scans the message line by line and returns the value of the first line whose name, prefixed
	 * with IRFORM_, equals element. For example, with the text "header\ncolour:red\r" and element
	 * "IRFORM_colour", the second line splits into colour and red\r, the names match, and the
	 * carriage return is stripped to give "red".
	 */
	public static String getFormElementFromMessageText(String messageText, String element)
	{
			
		try
		{
			// The text is cut at each newline; any carriage return left from CRLF endings stays
			// inside the pieces until it is removed from the value.
			String[] elements = StringHelper.split(messageText,"\n");

	                if (elements!=null)
	                {	
				// Starts at index 1, so the first line is never treated as a name:value entry.
				for (int i=1; i<elements.length;i++)
				{
					// These three names are excluded only when the whole line equals them exactly,
					// because the comparison uses equals and runs before the line is split.
					if (elements[i]!=null && !elements[i].equals("word_count") && !elements[i].equals("letter_count") && !elements[i].equals("form_price"))
					{
						//label is formatted: iteratorname:value
						String[] tokens = StringHelper.split(elements[i],":");
						//tokens[0] is iteratorname, tokens[1] is value.
						if (element.equals("IRFORM_"+tokens[0]))
							return StringHelper.removeChar(tokens[1],(char)13);
					}
				}
			}

		}
		catch (Exception e)
		{
		}
		
		// Reached when no line matches, the text has no lines after the first, or an exception was
		// swallowed by the catch above.
		return "";
	}
	
   	/**
   	 * Instance form of the list parser, reading the stored written message.
   	 */
   	public ArrayList<Pair> getFormElementsFromMessageText()
	{
   		// giftwrapOrCardWrittenMessage starts as an empty string, so before any setter call this
   		// parses "" rather than null.
   		return getFormElementsFromMessageText(giftwrapOrCardWrittenMessage);
	}
	/**
	 * Builds an ordered list of IRFORM_-prefixed name and value pairs from every usable line after
	 * the first. For example, "title\ncolour:red\r\nword_count:2" gives one pair, IRFORM_colour
	 * with red. The word_count line is dropped by its prefix, and the carriage return was removed
	 * before splitting.
	 */
	public static ArrayList<Pair> getFormElementsFromMessageText(String messageText)
	{
		// Created outside the try block, so the pairs added before an exception are still returned
		// instead of being lost.
		ArrayList<Pair> list = new ArrayList<Pair>();
		try
		{
			// Same line split as the single-element parser, so both read the same text format.
			String[] elements = StringHelper.split(messageText,"\n");

	                if (elements!=null)
	                {	
				// The first line is skipped here as well, keeping the two parsers in agreement on
				// which lines hold entries.
				for (int i=1; i<elements.length;i++)
				{
					// Carriage returns are removed before the prefix test and the split, so a CRLF
					// line such as "colour:red\r" yields the clean value "red".
					String theElement = StringHelper.removeChar(elements[i],(char)13);
					// Uses startsWith rather than equals, so lines such as "word_count:12" are
					// skipped here along with the bare names.
					if (theElement!=null && !theElement.startsWith("word_count") && !theElement.startsWith("letter_count") && !theElement.startsWith("form_price"))
					{
						//label is formatted: iteratorname:value
						String[] tokens = StringHelper.split(theElement,":");
						//tokens[0] is iteratorname, tokens[1] is value.
						if (tokens!=null && tokens.length>1 && tokens[1]!=null)
							list.add(new Pair("IRFORM_"+StringHelper.removeChar(tokens[0],(char)13),tokens[1]));
					}
				}
			}

		}
		catch (Exception e)
		{
		}
		// An empty list means no usable line was found or parsing failed before the first pair was
		// added.
		return list;

	}

}
