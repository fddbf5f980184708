package co.obvanex.model.website;

import co.obvanex.model.utils.Security;
import co.obvanex.model.utils.helpers.HTMLHelper;
import co.obvanex.model.utils.helpers.LoggingInterface;
import co.obvanex.model.utils.helpers.MailHelper;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.model.website.payment.PaymentProvider;
import co.obvanex.model.website.payment.PaymentProviderFactory;
import co.obvanex.model.website.utils.Logger;
import co.obvanex.persistence.Address;
import co.obvanex.persistence.CountryCode;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.PostCodeAnywhere;
import java.io.File;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

/**
 * Per-site shop settings plus helpers that build HTML option lists, look up addresses, resolve
 * image paths, hold payment providers and write to the site log.
 */
public class WebSite implements Serializable,LoggingInterface
{
	String webSitePath = "";
	private ArrayList<String[]> topSellingItems= null;
	public Logger logger = null;

	private ArticleMenu articleMenu;

	private PersistenceManager persistenceManager;
	private String testMode = null;
	private int rootId = 2;
	private String websiteName = "Online Shop";
	private String primaryColour= "#000000";
	private String backgroundColour ="#FFFFFF";
	private String headerStrapLineColour ="white";
	private String headerStrapLine ="<font color=white style='font.size:18px'></font>";
	private String headerCompanyText = "";
	private float carriagePaidOrderAmount= 40.0f;
	private String carriageMode = "H";
	
	private final ArrayList<PaymentProvider> paymentProviders = new ArrayList<PaymentProvider>();
	
	private String emailFrom = "support@shop.example";
	private String emailBCC = "support@shop.example";
	private boolean showTextUnderGroups = true;
	private boolean offerGiftWrappingService = true;
	private boolean offerWritingService = true;
	private boolean showTellAFriend = true;
	private boolean showOutOfStockItems = true;
	private boolean allwaysShowInStock = false;
	private boolean allwaysAllowSalesOfOutOfStockItems = false;
	private boolean showCategoriesOnHomepage = true;
	private boolean showFeaturedItemsOnHomepage = true;
	private int defaultWebsiteAccessDomainId = 1800;
	private int defaultWebsiteAccessDomainIdAfterLogin = 1810;
	private int defaultCustomerTypeDomainId = 2100;
	private int websiteMode =  MODE_RETAIL;
	private int numStockItemsAcross = 3;
	private int numStockItemsDown = 4;
	private int numGroupItemsAcross = 3;
	private int numAlsoBoughtItems = 6;
	private int numRecentlyViewedItems = 20;
	private String optimisationMode = OPTIMISATION_MODE_COMPILE_SPEED;
	private String metaDescriptionPrefix    = "Buy online from our top selected products including";
	private String metaKeywordPrefix    = "";
	private int menuWidth;		
	private long uploadIndicatorIndex = 0;
	private int groupThumbSize = 100;
	private int stockThumbSize = 80;
	private int linkedProductsStockThumbSize = 80;
	private int alsoBoughtStockThumbSize = 142;
	
	private String pcaAccountCode = null;
	private String pcaLicenseKey = null;
	private String spacerImageCache = null;
	
	private boolean loggingCancelled = false;
	
	@Override
	public void writeToLog(String s)
	{
		// Uses the attached logger when there is one; otherwise writes to the info log file named
		// by getLogName(), with a size cap of 100,000,000 bytes.
		if(logger != null) // Use the attached logger if there is one
		{
			logger.writeLine(s);
		}
		else
		{
			String logName = getLogName();
			
			// The first call that finds the file at or over the cap writes one notice and stops
			// further writes. The notice gives the size in KB, so 100,000,000 bytes is reported as
			// 100000 KB.
			if(!loggingCancelled && new File(logName).length() >= 100000000) 
			{
				loggingCancelled = true;
				Logger.writeToInfoLog(getLogName(), new StringBuffer(logName + " size is " + new File(logName).length() / 1000 + " KB. This exceeds maximum size, logging cancelled.")); 
			}
			
			if(!loggingCancelled)
				Logger.writeToInfoLog(getLogName(), new StringBuffer(s));
			
			// Once the file is under the cap again, the flag is cleared and the next call writes
			// normally.
			if(loggingCancelled && new File(logName).length() < 100000000) loggingCancelled = false;
		}
	}
	
	public PersistenceManager getPersistenceManager() 
	{
		return persistenceManager;
	}

	public ArticleMenu getArticleMenu() 
	{
		return articleMenu;
	}
	
	public String getPrimaryColour() 
	{
		return primaryColour;
	}

	public String getHeaderStrapLine() 
	{
		return headerStrapLine;
	}

	public String getHeaderCompanyText() 
	{
		return headerCompanyText;
	}

	public String getBackgroundColour() 
	{
		return backgroundColour;
	}
	
	public float getCarriagePaidOrderAmount()
	{
		return carriagePaidOrderAmount;
	}

	public String getWebsiteName()
	{
		return websiteName;
	}

	public String getHeaderStrapLineMarquee() 
	{
		return headerStrapLineMarquee;
	}

	public boolean isOfferWritingService()
	{
		return offerWritingService;
	}
	
	public boolean isShowTextUnderGroups()
	{
		return showTextUnderGroups;
	}

	public boolean isOfferGiftWrappingService()
	{
		return offerGiftWrappingService;
	}

	public boolean isShowTellAFriend() 
	{
		return showTellAFriend;
	}

	public void setShowTellAFriend(boolean showTellAFriend) 
	{
		this.showTellAFriend = showTellAFriend;
	}

	public String getEmailFrom() 
	{
		return emailFrom;
	}

	public String getEmailBCC() 
	{
		return emailBCC;
	}

	public int getMenuWidth() 
	{
		return menuWidth;
	}

	public void setMenuWidth(int menuWidth) 
	{
		this.menuWidth = menuWidth;
	}
	
	public void setMenuWidthAndRebuildMenu(int menuWidth) throws SQLException 
	{
		this.menuWidth = menuWidth;
		// Unlike setMenuWidth, this replaces the menu and builds it at the new width.
		articleMenu = new ArticleMenu(this, webSitePath, menuWidth);
		articleMenu.buildMenu();
	}

	public void sendEmail(String emailAddress, String subject, String bodyContentText, String bodyContentHTML) throws MessagingException 
	{
		// A null or empty recipient sends the mail to the BCC address instead.
		if (emailAddress == null || emailAddress.equals("")) 
		{
			emailAddress = getEmailBCC();
		}
		
		MailHelper.sendEmailFromWebsite(emailAddress, subject, bodyContentText, bodyContentHTML, emailFrom, emailBCC, webSitePath, this);
	}
	
	public static BodyPart getFileBodyPart(String filename) throws MessagingException 
	{
		BodyPart bp = new MimeBodyPart();
		bp.setDataHandler(new DataHandler(new FileDataSource(filename)));
		return bp;
	}

	public static String decryptPassword(String encryptedPassword) throws Exception
	{
		// getBytes() and new String() use the platform default charset, so encrypting and
		// decrypting must run under the same default charset.
		return new String(Security.decrypt(encryptedPassword.getBytes()));
	}

	public static String decryptPassword(byte[] encryptedPassword) throws Exception
	{
		return new String(Security.decrypt(encryptedPassword));
	}

	public static byte[] encryptPassword(String unEncryptedPassword) throws Exception
	{
		return Security.encrypt(unEncryptedPassword.getBytes());
	}

	public String getHeaderStrapLineColour() 
	{
		return headerStrapLineColour;
	}
	
	public long getUploadIndicatorIndex() {
		return uploadIndicatorIndex;
	}

	public void setUploadIndicatorIndex(long uploadIndicatorIndex) 
	{
		this.uploadIndicatorIndex = uploadIndicatorIndex;
	}

	public boolean isShowOutOfStockItems() 
	{
		return showOutOfStockItems;
	}

	public void setShowOutOfStockItems(boolean showOutOfStock) 
	{
		this.showOutOfStockItems = showOutOfStock;
	}

	public boolean isAllwaysShowInStock() 
	{
		return allwaysShowInStock;
	}

	public void setAllwaysShowInStock(boolean allwaysShowInStock) 
	{
		this.allwaysShowInStock = allwaysShowInStock;
	}

	public boolean isAllwaysAllowSalesOfOutOfStockItems() 
	{
		return allwaysAllowSalesOfOutOfStockItems;
	}

	public void setAllwaysAllowSalesOfOutOfStockItems(boolean allwaysAllowSalesOfOutOfStockItems) 
	{
		this.allwaysAllowSalesOfOutOfStockItems = allwaysAllowSalesOfOutOfStockItems;
	}

	public boolean isShowCategoriesOnHomepage() 
	{
		return showCategoriesOnHomepage;
	}

	public void setShowCategoriesOnHomepage(boolean showCategoriesOnHomepage) 
	{
		this.showCategoriesOnHomepage = showCategoriesOnHomepage;
	}

	public boolean isShowFeaturedItemsOnHomepage() 
	{
		return showFeaturedItemsOnHomepage;
	}

	public void setShowFeaturedItemsOnHomepage(boolean showFeaturedItemsOnHomepage) 
	{
		this.showFeaturedItemsOnHomepage = showFeaturedItemsOnHomepage;
	}

	public String getTestMode() 
	{
		return testMode;
	}

	public String getCarriageMode() 
	{
		return carriageMode;
	}

	public void setCarriageMode(String carriageMode) 
	{
		this.carriageMode = carriageMode;
	}
	
	public int getDefaultWebsiteAccessDomainId() 
	{
		return defaultWebsiteAccessDomainId;
	}

	public int getDefaultWebsiteAccessDomainIdAfterLogin() 
	{
		return defaultWebsiteAccessDomainIdAfterLogin;
	}
	
	public int getDefaultCustomerTypeDomainId() 
	{
		return defaultCustomerTypeDomainId;
	}

	public void setDefaultCustomerTypeDomainId(int defaultCustomerTypeDomainId) 
	{
		this.defaultCustomerTypeDomainId = defaultCustomerTypeDomainId;
	}

	public int getNumStockItemsAcross() 
	{
		return numStockItemsAcross;
	}

	public void setNumStockItemsAcross(int imagesAcross) 
	{
		this.numStockItemsAcross = imagesAcross;
	}
	
	public int getNumGroupItemsAcross() 
	{
		return numGroupItemsAcross;
	}

	public void setNumGroupItemsAcross(int imagesAcross) 
	{
		this.numGroupItemsAcross = imagesAcross;
	}

	public int getNumStockItemsDown() 
	{
		return numStockItemsDown;
	}

	public void setNumStockItemsDown(int imagesDown) 
	{
		this.numStockItemsDown = imagesDown;
	}

	public int getNumAlsoBoughtItems() 
	{
		return numAlsoBoughtItems;
	}

	public void setNumAlsoBoughtItems(int numAlsoBoughtItems)
	{
		this.numAlsoBoughtItems = numAlsoBoughtItems;
	}
	
	public int getNumRecentlyViewedItems() 
	{
		return numRecentlyViewedItems;
	}

	public void setNumRecentlyViewedItems(int numRecentlyBoughtItems)
	{
		this.numRecentlyViewedItems = numRecentlyBoughtItems;
	}

	public String getMetaDescriptionPrefix() {
		return metaDescriptionPrefix;
	}
	
	public String getMetaKeywordPrefix() {
		return metaKeywordPrefix;
	}
	
	public String getOptimisationMode() 
	{
		return optimisationMode;
	}
	
	public int getWebsiteMode()
	{
		return websiteMode;
	}
	
	public int getRootId() 
	{
		return rootId;
	}

	public void setRootId(int rootId) 
	{
		this.rootId = rootId;
	}
 
	public String getCountryList(String selectedCountryCode)
	{
		String countryComboList = null;
		
		// A null or empty code selects CountryCode.DEFAULT_COUNTRY_CODE.
		if(selectedCountryCode == null || selectedCountryCode.equals("")) selectedCountryCode = CountryCode.DEFAULT_COUNTRY_CODE;
		
		try
		{
			countryComboList = getCountryList(getPersistenceManager(), selectedCountryCode);
		}
		catch(Exception e)
		{
			// Returns null when the list cannot be built, so callers must handle null.
			writeToLog(e);
			e.printStackTrace();
		}
		
		return countryComboList;
	}
	
	public static String getCountryList(PersistenceManager pm, String selectedCountryCode) throws Exception
	{
		StringBuilder countryList = new StringBuilder();
		
		Vector countries = pm.getCountryCode().getCountryList();
		
		for(int i=0; i<countries.size(); i++)
		{
			// Each country row is a Vector holding the description at index 0 and the code at
			// index 1. The code is matched case-insensitively.
			String code = ((Vector) countries.get(i)).get(1) + "";
			String selected = "";
			
			if(selectedCountryCode != null && code.equalsIgnoreCase(selectedCountryCode)) selected = " selected=\"selected\"";
			
			String desc = ((Vector) countries.get(i)).get(0) + "";
			// Descriptions over 20 characters are cut to 17 plus "...", so a 25-character name
			// becomes exactly 20 characters.
			if(desc.length() > 20) desc = desc.substring(0,17) + "...";
			
			countryList.append("<option").append(selected).append(" value=\"").append(code).append("\">");
			countryList.append(desc);
			countryList.append("</option>");				
		}
		
		return countryList.toString();
	}

	public String getMarketingSourceList(int domainTypeId, String selectedSource)
	{
		Connection conn = null;
		String sourceList = null;
		
		try
		{
			conn = getConnection();
			sourceList = getMarketingSourceList(conn, domainTypeId, selectedSource);
		}
		catch (Exception e)
		{
			writeToLog(e);
			e.printStackTrace();
		}
		finally
		{
			if(conn != null) releaseConnection(conn);
		}
		
		return sourceList;
	}
	
	public static String getMarketingSourceList(PersistenceManager pm, int domainTypeId, String selectedSource) throws Exception
	{
		return getMarketingSourceList(pm.getConnection(), domainTypeId, selectedSource);		
	}

	public static String getMarketingSourceList(Connection conn, int domainTypeId, String selectedSource) throws Exception
	{
		String sourceList = "";
		
		Statement stmt = null;
		
		try
		{
			stmt = conn.createStatement();
			
			ResultSet rs = stmt.executeQuery("select domain_id, domain_description from domain_data where domain_type_domain_id = " + domainTypeId);
			
			while(rs.next())
			{
				int id = rs.getInt(1);
				String desc = rs.getString(2);
				String code = id + "";
				String selected = "";
				
				// The selection compares the text form of domain_id, so selectedSource must be the
				// numeric id as a string.
				if(selectedSource != null && code.equalsIgnoreCase(selectedSource)) selected = " selected=\"selected\"";
				
				// Descriptions over 30 characters are cut to 27 plus "...", which keeps each
				// option at 30 characters.
				if(desc.length() > 30) desc = desc.substring(0,27) + "...";
				
				sourceList += "<option" + selected + " value='" + code + "'>" + desc + "</option>";
			}
		}
		catch(Exception ex)
		{
			throw ex;
		}
		finally
		{
			try{ if(stmt != null) stmt.close(); } catch(Exception e) {}
		}
		
		return sourceList;
	}
	
	public String getCurrencyList(int selectedCurrencyId)
	{
		Connection conn = null;
		String countryComboList = null;
		
		// An id of 0 is treated as currency id 1.
		if(selectedCurrencyId == 0) selectedCurrencyId = 1;
		
		try
		{
			conn = getConnection();
			countryComboList = getCurrencyList(conn, selectedCurrencyId);
		}
		catch(Exception e)
		{
			writeToLog(e);
			e.printStackTrace();
		}
		finally
		{
			if(conn != null) releaseConnection(conn);
		}
		
		return countryComboList;
	}
	
	public static String getCurrencyList(PersistenceManager pm, int selectedCurrencyId) throws Exception
	{
		return getCurrencyList(pm.getConnection(), selectedCurrencyId);
	}

	public static String getCurrencyList(Connection conn, int selectedCurrencyId) throws Exception
	{
		String currencyList = "";
		
		Statement stmt = null;
		
		try
		{
			stmt = conn.createStatement();
			
			ResultSet rs = stmt.executeQuery("select currency_id, description from currency");
			
			while(rs.next())
			{
				int id = rs.getInt(1);
				String desc = rs.getString(2);
				
				String selected = "";
				
				// A non-positive id selects no option.
				if(selectedCurrencyId > 0 && id == selectedCurrencyId) selected = " selected=\"selected\"";
				
				if(desc.length() > 20) desc = desc.substring(0,17) + "...";
				
				currencyList += "<option" + selected + " value='" + id + "'>" + desc + "</option>";
			}
		}
		catch(Exception ex)
		{
			throw ex;
		}
		finally
		{
			try{ if(stmt != null) stmt.close(); } catch(Exception e) {}
		}
		
		return currencyList;
	}
	
	public Hashtable getAddress(String postCode, String buildingNumOrName)
	{
		Hashtable<String, String> address = new Hashtable<String, String>();
		
		try
		{
			// A post code of "AB12CD" (spaces and case ignored) or "test" returns a fixed sample
			// address without calling the lookup service.
			if(postCode != null && (StringHelper.removeChar(postCode, ' ').toUpperCase().equals("AB12CD") || postCode.trim().toLowerCase().equals("test")))
			{
				address.put("address_line1", "1 Example House");
				address.put("address_line2", "2 Sample Road");
				address.put("address_line3", "Testtown");
				address.put("county", "Testshire");
				address.put("country", "GB");
				address.put("post_code", "AB1 2CD");
			}
			else
			{
				StringBuffer sb = null;
				// Spaces are removed from both the building and the post code before the lookup
				// URL is built.
				String fullURL = PostCodeAnywhere.getFullUrl(pcaAccountCode, pcaLicenseKey, StringHelper.removeChar(buildingNumOrName, ' '), StringHelper.removeChar(postCode, ' '));
				HttpURLConnection connection = null;
				
				try
				{
					sb = HTMLHelper.readHostedHTMLFile(fullURL);
				}
				catch(Exception e)
				{
					writeToLog(e);
				}
				finally
				{
					if(connection != null)
					{
						connection.disconnect();
						connection = null;
					}
				}
				
				String addressLine = "";

				if(sb.indexOf("<Item id=") >= 0 && sb.indexOf("</Data>") >= 0)
				{
					// Keeps the text from the first "<Item id=" up to four characters before
					// "</Data>". If either marker is absent, an empty line is parsed.
					addressLine = sb.substring(sb.indexOf("<Item id="), sb.indexOf("</Data>") - 4);
				}

				Hashtable ht = StringHelper.convertDataLineToHashtable(addressLine);

				String line1 = (String)ht.get("line1");
				String l2 = "";
				String l3 = "";
				String l4 = "";
				String l5 = "";
				if(ht.get("line2") != null) l2 = (String)ht.get("line2");
				if(ht.get("line3") != null) l3 = (String)ht.get("line3");
				if(ht.get("line4") != null) l4 = (String)ht.get("line4");
				if(ht.get("line5") != null) l5 = (String)ht.get("line5");
				// Result lines 2 to 5 are merged into the single address_line2 value.
				String line2 = Address.combineAddressLines(l2,l3,l4,l5,null,null);
				String line3 = (String)ht.get("post_town");
				String county = (String)ht.get("county");
				String country = (String)ht.get("country_name");
				String resultPostCode = (String)ht.get("postcode");

				// The literal string "null" counts as absent here. A missing line1 or postcode
				// falls back to the caller's own building value or post code.
				if(line1 != null && !line1.equals("null")) address.put("address_line1", line1); else if(buildingNumOrName != null && !buildingNumOrName.equals("null")) address.put("address_line1", buildingNumOrName);
				if(line2 != null && !line2.equals("null")) address.put("address_line2", line2);
				if(line3 != null && !line3.equals("null")) address.put("address_line3", line3);
				if(county != null && !county.equals("null")) address.put("county", county);
				if(country != null && !country.equals("null")) address.put("country", country);
				if(resultPostCode != null && !resultPostCode.equals("null")) address.put("post_code", resultPostCode); else if(postCode != null && !postCode.equals("null")) address.put("post_code", postCode);
			}
		} 
		catch (Exception e)
		{
			writeToLog(e);
		}
		
		// Any exception is logged and whatever fields were already filled are returned, possibly
		// none.
		return address;
	}
	
	public String getImagePath(String imageName)
	{
		// spacer.gif is matched case-insensitively and its path is cached after the first lookup.
		// Later changes to the site path or URL are not reflected for it.
		if(spacerImageCache != null && imageName.equalsIgnoreCase("spacer.gif"))
		{
			return spacerImageCache;
		}
		
		String websitePath = getWebSitePath(); 
		String websiteURL = getWebSiteURL();
		
		String folderName = "";
		websiteURL = websiteURL.substring(0, websiteURL.lastIndexOf('/'));
		String imagePath = "/template/images/" + imageName;
		
		char sep;
		
		// The separator is '/' if the site path contains any '/', otherwise a backslash.
		if(websitePath.contains("/"))
		{
			sep = '/';
		}
		else
		{
			sep = '\\';
		}
		
		File designerFile = new File(websitePath + sep + "images" + sep + imageName);
		
		// An image in the site's own images folder takes precedence over the template image of the
		// same name.
		if(designerFile.exists())
		{
			imagePath = "/images/" + imageName;
		}
		
		folderName = getWebSiteURL().substring(0, getWebSiteURL().lastIndexOf("/") + 1);
		if(folderName.indexOf("http://") > -1)
		{
			folderName = folderName.substring(folderName.indexOf("http://") + 7);
		}
		if(folderName.indexOf("https://") > -1)
		{
			folderName = folderName.substring(folderName.indexOf("https://") + 8);
		}
		
		if(folderName.indexOf("/") != folderName.lastIndexOf("/"))
		{				
			folderName = folderName.substring(folderName.indexOf("/"), folderName.lastIndexOf("/"));	
		}
		else
		{
			folderName = "";
		}
		
		imagePath = folderName + imagePath;
		
		if(spacerImageCache == null && imageName.equalsIgnoreCase("spacer.gif"))
		{
			spacerImageCache = imagePath;
		}
			
		return imagePath;
	}
	
	// Payments
	public void addPaymentProvider(String paymentProviderKey, String userId, String storeId, String securityKey){
		
		// Duplicates are found through PaymentProvider.equals. When contains reports a match, the
		// new credentials are discarded and the existing entry is kept.
		PaymentProvider paymentProvider = PaymentProviderFactory.createPaymentProvider(paymentProviderKey);
		
		if(!paymentProviders.contains(paymentProvider)){
		
			paymentProvider.setUserId(userId);
			paymentProvider.setStoreId(storeId);
			paymentProvider.setSecurityKey(securityKey);
			
			paymentProviders.add(paymentProvider);
			
			// The first provider added becomes the default.
			if(getDefaultPaymentProvider() == null){
				setDefaultPaymentProvider(paymentProvider);
			}
		}
	}
	
	public ArrayList<PaymentProvider> getPaymentProviders(){
			// Returns the live list, so changes made by callers affect this site.
			return paymentProviders;
	}

	public void clearPaymentProviders(){
	
		paymentProviders.clear();
		// The default is cleared as well, so the next provider added becomes the default.
		setDefaultPaymentProvider(null);
	}
	
	public void initialiseTopSellingItems()
	{
		// Top sellers are fetched only once. Calling setTopSellingItems(null) makes the next call
		// fetch them again.
		if(topSellingItems != null) return;
		
		topSellingItems =  getArticleMenu().getTopSellers(getTopSellingItemsNumToShow(), getTopSellingItemsImageSize());
	}
	
	public ArrayList<String[]> getTopSellingItems()
	{
		return topSellingItems;
	}
	
	public void setTopSellingItems(ArrayList<String[]> topSellingItems)
	{
		this.topSellingItems = topSellingItems;
	}

	public int getGroupThumbSize()
	{
		return groupThumbSize;
	}

	public void setGroupThumbSize(int groupThumbSize)
	{
		this.groupThumbSize = groupThumbSize;
	}

	public int getStockThumbSize()
	{
		return stockThumbSize;
	}

	public void setStockThumbSize(int stockThumbSize)
	{
		// Writes a log line only when the size actually changes.
		if(this.stockThumbSize != stockThumbSize)
			writeToLog("Website stockThumbSize changed to: " + stockThumbSize);
		this.stockThumbSize = stockThumbSize;
	}

	public int getLinkedProductsStockThumbSize()
	{
		return linkedProductsStockThumbSize;
	}

	public void setLinkedProductsStockThumbSize(int linkedProductsStockThumbSize)
	{
		if(this.linkedProductsStockThumbSize != linkedProductsStockThumbSize)
			writeToLog("Website linkedProductsStockThumbSize changed to: " + linkedProductsStockThumbSize);
		this.linkedProductsStockThumbSize = linkedProductsStockThumbSize;
	}

	public int getAlsoBoughtStockThumbSize()
	{
		return alsoBoughtStockThumbSize;
	}
}
