package co.obvanex.model.website;
import co.obvanex.model.utils.Security;
import co.obvanex.model.utils.helpers.HTMLHelper;
import co.obvanex.model.webservice.PaymentTokens;
import co.obvanex.model.webservice.Product;
import co.obvanex.model.website.listeners.WebServiceInitialiser;
import co.obvanex.persistence.Site;
import co.obvanex.persistence.VendorArticle;

import java.io.File;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Implements the web service so that the connecting web site may
 * add products to a basket, store payment tokens and retrieve the
 * products changed since a given time.
 */
public class WebServiceAxis1
{
    private WebSite website = WebServiceInitialiser.website;
    
    private String websiteURL = WebServiceInitialiser.websiteURL;
    
    private String orderTrackingLink = WebServiceInitialiser.orderTrackingLink;
    
    private String cardTypeDescription = WebServiceInitialiser.cardTypeDescription;
    
    private boolean allowRetrievalOfImages = false;
    
    private boolean allowRetrievalOfFullText = true;
    
    
    /**
     * Add a products order to this shopping basket and save.
     * @param basket
     * @param products
     * @param connection
     * @param emailAddress
     * @return the id of the shopping basket as a reference number
     * @throws Exception
     */
    private int addToBasket(ShoppingBasket basket, Product[] products, Connection connection,
    		UserSession userSession, float totalPrice, String emailAddress, int orderStatus, float deliveryCharge)
    throws Exception
    {
    	float price = 0F;
    	int pid = 0;
    	int parentPid = 0;
    	int lineType = 0;
    	String message = "";
    	int quantity = 0;
    	int wrappingType = 0;
    	int messageType = 0;
    	boolean isPriceIncreased = false;
    	writeDebugString(this.website, "addToBasket:10");
    	
    	
    	// set boolean values to indicate whether price should be calculated in shopping basket
    	if(totalPrice == 0F){
    		isPriceIncreased = true;
    	}
    		
    	writeDebugString(this.website, "addToBasket:20");
    	// step through all products in this order and add them 
    	// to the shopping basket
    	for (Product product : products)
    	{
    		writeDebugString(this.website, "addToBasket:30");
    		quantity += product.getQuantity();
    		writeDebugString(this.website, "addToBasket:40");
    		
    		// try the product id supplied directly
    		pid = product.getProductId();
    		
    		writeDebugString(this.website, "addToBasket:50");
    		
    		if (pid == 0) {
    			pid = this.getProductId(product.getProductCode(), product.getId());
    			writeDebugString(this.website, "addToBasket:60");
    		}
    		
    		if (pid == 0) {
    			pid = this.getProductId(product.getBarCode());
    			writeDebugString(this.website, "addToBasket:70");
    		}
    		
    		parentPid = getProductId(product.getParentProductCode(), product.getParentProductId());
    		writeDebugString(this.website, "addToBasket:80");
    		
    		lineType = getProductClsfnId(pid,parentPid);
    		writeDebugString(this.website, "addToBasket:90");
    		
    		message = product.getMessage();
    		writeDebugString(this.website, "addToBasket:100");
    		
    		if (message == null) {
    			message = "";
    		}
    		writeDebugString(this.website, "addToBasket:110");
    		
    		wrappingType = product.getWrappingType();
    		writeDebugString(this.website, "addToBasket:120");
    		
    		if (wrappingType == 0) {
    			wrappingType = 100500;
    		}
    		messageType =  product.getMessageType();
    		writeDebugString(this.website, "addToBasket:130");
    		
    		if (messageType == 0) {
    			messageType  = 100600;
    		}
    			
    		price = product.getPrice();
    		writeDebugString(this.website, "addToBasket:140");
    		
    		// we have a price of zero for a product so find the price and use this instead
    		if (price == 0f) {
    			// no quantity price either
    			if (product.getQuantityPrice() == 0f) {
    				// retail price from database if the site definition permits it
    				if (isUseUnitPriceWhenZeroPrice()) {
    					price = VendorArticle.getMainPrice(connection, pid).floatValue();
            			writeDebugString(this.website, "addToBasket:150");
    				}
    			}
    			// externally provided price of zero, but quantity price in place, so use that ..
    			else {
    				price = new BigDecimal(
    						new BigDecimal(product.getQuantityPrice()).setScale(2,BigDecimal.ROUND_HALF_EVEN).floatValue() / product.getQuantity()
    						).setScale(2,BigDecimal.ROUND_HALF_EVEN).floatValue();
        			writeDebugString(this.website, "addToBasket:160");
    			}
    		}
    		writeDebugString(this.website, "addToBasket:170");
    		
    		  basket.addItem(-1, 
			  		 parentPid,
			  		 lineType, 
			  		 pid, //id 
			         product.getQuantity(), 
		  			 price,
		  			 0F, 
		  			 wrappingType, // wrapping type
		  			 product.getWrappingPrice(), // wrapping price
		  			 messageType, // type of message
		  			 message, 
		  			 product.getMessagePrice(), 
		  			 false
		  			 );
    		  
    		writeDebugString(this.website, "addToBasket:180");
			  
    		if(isPriceIncreased){
    			if(product.getQuantityPrice() == 0){
    				totalPrice = totalPrice + ( new BigDecimal(product.getPrice()).setScale(2,BigDecimal.ROUND_HALF_EVEN).floatValue() * product.getQuantity() + new BigDecimal(product.getWrappingPrice()).setScale(2,BigDecimal.ROUND_HALF_EVEN).floatValue()  
    							+ new BigDecimal(product.getMessagePrice()).setScale(2,BigDecimal.ROUND_HALF_EVEN).floatValue());
    				writeDebugString(this.website, "addToBasket:190");
    			}else{
    				totalPrice = totalPrice + (new BigDecimal(product.getQuantityPrice()).setScale(2,BigDecimal.ROUND_HALF_EVEN).floatValue() + new BigDecimal(product.getWrappingPrice()).setScale(2,BigDecimal.ROUND_HALF_EVEN).floatValue()  
	    							+ new BigDecimal(product.getMessagePrice()).setScale(2,BigDecimal.ROUND_HALF_EVEN).floatValue());
    					writeDebugString(this.website, "addToBasket:200");
    			}
    		}
    	}
    	// now save the basket and end this transaction 
    	try {
	    	basket.saveBasket1(connection);
	    	writeDebugString(this.website, "addItemAndSave:30");
	    	connection.commit();
	    	writeDebugString(this.website, "addItemAndSave:40");
    	}
    	catch (Exception ee) {
    		connection.rollback();
    		throw ee;
    	}
    	writeDebugString(this.website, "addToBasket:210");
    	
    	int transactionId = basket.getTransactionId();
    	writeDebugString(this.website, "addToBasket:220");
    	
    	if (orderStatus == 100130) {
    		basket.performPrePaymentProcessing(connection,transactionId);
    		writeDebugString(this.website, "addToBasket:230");
            
            String description = quantity + " item" + (quantity > 1 ? "s" : "") + " from " + this.website.getWebsiteName();
            writeDebugString(this.website, "addToBasket:240");
            userSession.actionNotification(connection, "protx", (new BigDecimal(totalPrice + deliveryCharge)), transactionId, true, true, String.valueOf(transactionId), emailAddress, new PrintWriter(System.out),HTMLHelper.getRequest(WebServiceAxis1.this.website),description,null,false, this.websiteURL,this.orderTrackingLink, this.cardTypeDescription, true);

    		writeDebugString(this.website, "addToBasket:250");
    	}

    	writeDebugString(this.website, "addToBasket:260");
    	return transactionId;
    }

    public void addPaymentTokens(PaymentTokens paymentTokens) throws WebServiceException 
    {
    	Connection connection  = null;
    	Statement stmt = null;
    	PreparedStatement pstmt = null;
    	String sql = null; 
    	
    	try {
    		connection = website.getConnection();
    		sql = "select ac.activity_id from activity_clsfn ac where activity_clsfn_domain_id=1702 and activity_type_domain_id=1603 and object_id="
    		+paymentTokens.getTransactionId();
    		
    		stmt = connection.createStatement();
    		ResultSet rs = stmt.executeQuery(sql);
    		if(rs.next()){
    			//activity_clsfn exists
    			sql = "update activity set description = ? where activity_id = ?";
    			pstmt = connection.prepareStatement(sql);
    			pstmt.setInt(2, rs.getInt(1));
    			if (website.getPersistenceManager().getSystemOption().getValueBoolean(
					"[ConfigurationOptions, Security, AllowWebOrderProtxEncrypt]")) {
    				String encryptedToken = null;
    				try{
    				encryptedToken = new String(Security.multiPlatformEncrypt(paymentTokens.getPaymentTokens().getBytes()));
    				}catch (Exception e) {e.printStackTrace();}
    				if(encryptedToken!=null)
    				pstmt.setString(1,encryptedToken);
    			}else{
    				pstmt.setString(1,paymentTokens.getPaymentTokens());
    			}
    			pstmt.executeUpdate();
    		}else{
    			//activity_clsfn does not exist
    			int activity_id =0;
    			sql = "insert into activity(site_id,description) values ("+Site.DEFAULT_INTERNET_SITE_ID+", ? )";
    			pstmt = connection.prepareStatement(sql);
    			
    			String encryptedToken  = null;
    			try{
    				encryptedToken = new String(Security.multiPlatformEncrypt(paymentTokens.getPaymentTokens().getBytes()));
    			}catch (Exception e) {e.printStackTrace();}
    				if(encryptedToken!=null)
    				pstmt.setString(1,encryptedToken);
    			
    			pstmt.executeUpdate();
    			
    			sql = "insert into activity_clsfn "+
    			"(activity_id,object_id,activity_type_domain_id,activity_clsfn_domain_id)"+
    				"values (LAST_INSERT_ID(),"+paymentTokens.getTransactionId()+","+
    			1603+","+
    			1702+
    			")";
    			stmt.executeUpdate(sql);
    		
    		}
    		
    		
    	}catch (SQLException ee) {
			ee.printStackTrace();
		}finally{
			try{
    		if(stmt!=null){
    			stmt.close();
    		}
    		if(pstmt!=null){
    			pstmt.close();
    		}
			}catch (SQLException ee) {
				ee.printStackTrace();
			}
    	}
    	

    }
    
    /**
     * @return the web site this service works against.
     */
    private WebSite getWebsite()
    {
        return this.website;
    }

    private void setWebsite(WebSite website)
    {
        this.website = website;
    }

    
    /**
     * Verify the key used. 
     * 
     * Determine if a key file exists for the client auth.
     * 
     * @param clientKey
     * @return true if the key is valid, false otherwise.
     * @throws WebServiceException
     */
    private boolean clientAuthenticate(String clientKey)
    throws WebServiceException 
    {
    	File keyFile = null;
    	
    	try {
    		
    		if (this.website.getTestMode().equals("100")) {
    			return true;
    		}
    		
    		keyFile = new File("../key/" + clientKey + ".key" );
    		
    		this.website.writeToLog(this.website.getTestMode() + "  key for: " +
    				keyFile.getAbsoluteFile().getParent() + "   " +
    				this.website.getWebSitePath());

    		String keyDirPath = new File("../key").getCanonicalPath() + File.separator;
    		if (!keyFile.getCanonicalPath().startsWith(keyDirPath)) {
    			return false;
    		}

    		return !(! keyFile.exists());
   	
    	} catch (Exception e) {
    		throw new WebServiceException("Access denied. No key for: " +
    				keyFile.getAbsolutePath() + "   " +
    				this.website.getWebSitePath(),
    				e );
    	}
    }

    
    
    /**
	 * @return the allowRetrievalOfImages
	 */
    public boolean isAllowRetrievalOfImages()
	{
		return allowRetrievalOfImages;
	}

	/**
	 * @param allowRetrievalOfImages the allowRetrievalOfImages to set
	 */
	public void setAllowRetrievalOfImages(boolean allowRetrievalOfImages)
	{
		this.allowRetrievalOfImages = allowRetrievalOfImages;
	}

	/**
	 * @return the allowRetrievalOfFullText
	 */
	public boolean isAllowRetrievalOfFullText()
	{
		return allowRetrievalOfFullText;
	}

	/**
	 * @param allowRetrievalOfFullText the allowRetrievalOfFullText to set
	 */
	public void setAllowRetrievalOfFullText(boolean allowRetrievalOfFullText)
	{
		this.allowRetrievalOfFullText = allowRetrievalOfFullText;
	}

	/**
	 * Return a simple greeting timestamped, to show 
	 * that the server is alive/up as the client sees it.
	 * 
	 * @return the greeting together with the time stamp
	 */
    public String helloWorld()
    {
        return "Hello World, the time is now " + new Date();
    }


    public String[] getPairTestProducts()
    {
    	String[] pair = (String[])null;
    	Connection conn = null;
    	Statement stmt = null;

        try {
    		conn = this.website.getConnection();

    		String sql = "select vendor_article_code from vendor_article where vendor_article_code is not null and quantity > 0 limit 2";

    		stmt = conn.createStatement();
    		ResultSet rs = stmt.executeQuery(sql);

    		String code1 = null;
    		String code2 = null;
    		if (rs.next()) {
    			code1 = rs.getString(1);
    			code2 = code1;
    		}
    		if (rs.next()) {
    			code2 = rs.getString(1);
    		}
   			pair = new String[] {code1,code2};   			

    	}
    	catch (Exception ee) {
    		this.website.writeToLog(ee);
    	}
    	finally {
    		if (stmt != null) {
    			try {
    				stmt.close();
    			}
    			catch (SQLException ee){}
    		}
    		this.website.releaseConnection(conn);
    	}
    	
    	return pair;
    }
    
    private Date getLastRequestDate()
    {
    	return getLastRequestDate("ws_lastrequest");
    }
    private Date getLastRequestDate(String createdByToken)
    {
    	GregorianCalendar gc = new GregorianCalendar();
    	gc.set(GregorianCalendar.YEAR, 2001);
    	Date lastDate = new Date(gc.getTimeInMillis());
    	
    	Connection conn = null;
    	Statement stmt = null;

        try {
    		conn = this.website.getConnection();

    		String sql = "select updated_on from last_upload where created_by = '" + createdByToken + "'";

    		stmt = conn.createStatement();
    		ResultSet rs = stmt.executeQuery(sql);

    		Timestamp ts = null;
    		if (rs.next()) {
    			ts = rs.getTimestamp(1);
   				lastDate = new Date(ts.getTime());
    		}
    	}
    	catch (Exception ee) {
    		this.website.writeToLog(ee);
    	}
    	finally {
    		if (stmt != null) {
    			try {
    				stmt.close();
    			}
    			catch (SQLException ee){}
    		}
    		this.website.releaseConnection(conn);
    	}
    	
    	return lastDate;
    
    }

    private void setLastRequestDate(Date lastRequestDate)
    {
    	setLastRequestDateUsingToken(lastRequestDate, "ws_lastrequest");
    }
    private void setLastRequestDateUsingToken(Date lastRequestDate, String createdByToken)
    {
    	Connection conn = null;
    	Statement stmt = null;
    	PreparedStatement pstmt = null;

        try {
    		conn = this.website.getConnection();

    		String sql = "select updated_on from last_upload where created_by = '" + createdByToken + "'";

    		stmt = conn.createStatement();
    		ResultSet rs = stmt.executeQuery(sql);

    		boolean exists = false;
    		if (rs.next()) {
    			exists = true;
    		}

    		if (exists) {
    			sql = "update last_upload set updated_on = ? where created_by = '" + createdByToken + "'";
    		}
    		else {
    			sql = "insert into last_upload (updated_on,created_by) values (?,'" + createdByToken + "')";
    		}
    		pstmt = conn.prepareStatement(sql);
   			pstmt.setTimestamp(1, new Timestamp(lastRequestDate.getTime()));
   			pstmt.executeUpdate();
   			conn.commit();
    	}
    	catch (Exception ee) {
    		try {
    			conn.rollback();
    		}
    		catch (Exception eee) {}
    		this.website.writeToLog(ee);
    	}
    	finally {
    		if (stmt != null) {
    			try {
    				stmt.close();
    			}
    			catch (SQLException ee){}
    		}
    		if (pstmt != null) {
    			try {
    				pstmt.close();
    			}
    			catch (SQLException ee){}
    		}
    		this.website.releaseConnection(conn);
    	}
    	
    }


	public String getProductIdsChangedSinceLastRequest() throws WebServiceException
    {        
        return getProductIdsChangedSinceLastRequestForType(false);
    }        
    
    @SuppressWarnings("unused")
    public String getProductIdsChangedSinceLastRequestForType(boolean leafOnly) throws WebServiceException
    {        
        Date lastDate = getLastRequestDate();
        Date nowDate = new Date();
            
    	String csvProductIds = getProductIdsChangedSinceDate(lastDate);

    	setLastRequestDate(nowDate);

    	return csvProductIds;
    }        

    public String getProductIdsChangedSinceDateStr(String lastRequestDateStr) throws WebServiceException
    {
        return getProductIdsChangedSinceDateStrForType(lastRequestDateStr,false);
    }
        
    public String getProductIdsChangedSinceDateStrForType(String lastRequestDateStr, boolean leafOnly) throws WebServiceException
    {        
        Date lastRequestDate = null;
        SimpleDateFormat sdf = new SimpleDateFormat ("dd/MM/yyyy HH:mm");
        try {
        	lastRequestDate = sdf.parse(lastRequestDateStr);
        }
        catch (ParseException pe) {
        	lastRequestDate = null;
        	try {
        		this.website.writeToLog(pe);
        	} catch (Exception ee) {}
        }
                
        if (lastRequestDate == null) {
        	throw new WebServiceException("Invalid date format, use dd/MM/yyyy HH:mm (e.g. \"23/07/2009 12:20\")");
        }
         
        return getProductIdsChangedSinceDateForType(lastRequestDate,leafOnly);
    }


    public String getProductIdsChangedSinceDate(Date lastRequestDate) throws WebServiceException
    {        
    	return getProductIdsChangedSinceDateForType(lastRequestDate, false);
    }
    public String getProductIdsChangedSinceDateForType(Date lastRequestDate, boolean leafOnly) throws WebServiceException
    {        
    	String csvProductIds = "";
    	Connection conn = null;
    	Statement stmt = null;
    	PreparedStatement pstmt = null;

        try {
    		conn = this.website.getConnection();

    		String sql = "select va.vendor_article_id from vendor_article va where va.updated_on > ?";
    		if (leafOnly) {
        		sql = "select va.vendor_article_id from vendor_article va, master_article_index mai where mai.vendor_article_id = va.vendor_article_id and mai.cache_is_leaf = 1 and va.updated_on > ?";
    		}

    		pstmt = conn.prepareStatement(sql);
   			pstmt.setTimestamp(1, new Timestamp(lastRequestDate.getTime()));

    		ResultSet rs = pstmt.executeQuery();

    		while (rs.next()) {
    			if (! csvProductIds.equals("")) {
    				csvProductIds += ",";
    			}

    			csvProductIds += rs.getInt(1);
    		}
   			conn.commit();
    	}
    	catch (Exception ee) {
    		try {
    			conn.rollback();
    		}
    		catch (Exception eee) {}
    		this.website.writeToLog(ee);
    		throw new WebServiceException(ee.getMessage());
    	}
    	finally {
    		if (stmt != null) {
    			try {
    				stmt.close();
    			}
    			catch (SQLException ee){}
    		}
    		if (pstmt != null) {
    			try {
    				pstmt.close();
    			}
    			catch (SQLException ee){}
    		}
    		this.website.releaseConnection(conn);
    	}

    	return csvProductIds;
    }


    public String getProductCodesChangedSinceLastRequest() throws WebServiceException
    {        
        return getProductCodesChangedSinceLastRequestForType(false);
    }
            
    public String getProductCodesChangedSinceLastRequestForType(boolean leafOnly) throws WebServiceException
    {        
        Date lastDate = getLastRequestDate();
        Date nowDate = new Date();
            
    	String csvProductCodes = getProductCodesChangedSinceDate(lastDate);

    	setLastRequestDate(nowDate);

    	return csvProductCodes;
    }
    
    public String getProductCodesChangedSinceDateStr(String lastRequestDateStr) throws WebServiceException
    {
        return getProductCodesChangedSinceDateStrForType(lastRequestDateStr, false);
    }
        
    public String getProductCodesChangedSinceDateStrForType(String lastRequestDateStr, boolean leafOnly) throws WebServiceException
    {        
        Date lastRequestDate = null;
        SimpleDateFormat sdf = new SimpleDateFormat ("dd/MM/yyyy HH:mm");
        try {
        	lastRequestDate = sdf.parse(lastRequestDateStr);
        }
        catch (ParseException pe) {
        	lastRequestDate = null;
        	try {
        		this.website.writeToLog(pe);
        	} catch (Exception ee) {}
        }
                
        if (lastRequestDate == null) {
    		throw new WebServiceException("Invalid date format, use dd/MM/yyyy HH:mm (e.g. \"23/07/2009 12:20\")");
    	}
         
        return getProductCodesChangedSinceDateForType(lastRequestDate,leafOnly);
    }


    public String getProductCodesChangedSinceDate(Date lastRequestDate) throws WebServiceException
    {        
    	return getProductCodesChangedSinceDateForType(lastRequestDate, false);
    }
    public String getProductCodesChangedSinceDateForType(Date lastRequestDate, boolean leafOnly) throws WebServiceException
    {        
    	String csvProductCodes = "";
    	Connection conn = null;
    	Statement stmt = null;
    	PreparedStatement pstmt = null;

        try {
    		conn = this.website.getConnection();

    		String sql = "select va.vendor_article_code from vendor_article va, master_article_index mai where mai.vendor_article_id = va.vendor_article_id and mai.cache_is_leaf = 1 and va.updated_on > ?";
    		pstmt = conn.prepareStatement(sql);
        	this.website.writeToLog("sql23232: " + sql);
        	this.website.writeToLog("   lastRequestDate: " + lastRequestDate);
        	this.website.writeToLog("   lastRequestDate: " + lastRequestDate.getTime());
   			pstmt.setTimestamp(1, new Timestamp(lastRequestDate.getTime()));

    		ResultSet rs = pstmt.executeQuery();

    		while (rs.next()) {
    			if (! csvProductCodes.equals("")) {
    				csvProductCodes += ",";
    			}

    			csvProductCodes += rs.getString(1);
    		}
   			conn.commit();
    	}
    	catch (Exception ee) {
    		try {
    			conn.rollback();
    		}
    		catch (Exception eee) {}
    		this.website.writeToLog(ee);
    		throw new WebServiceException(ee.getMessage());
    	}
    	finally {
    		if (stmt != null) {
    			try {
    				stmt.close();
    			}
    			catch (SQLException ee){}
    		}
    		if (pstmt != null) {
    			try {
    				pstmt.close();
    			}
    			catch (SQLException ee){}
    		}
    		this.website.releaseConnection(conn);
    	}

    	return csvProductCodes;
    }


    

    
    public String getProductCategoryStructureChangedSinceLastRequest() throws WebServiceException
    {        
        Date lastDate = getLastRequestDate("ws_lastcatrequest");
        Date nowDate = new Date();
            
    	String csvProductIds = getProductCategoryStructureChangedSinceDate(lastDate);

    	setLastRequestDateUsingToken(nowDate,"ws_lastcatrequest");

    	return csvProductIds;
    }    
    
    
}
