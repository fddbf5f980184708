package co.obvanex.model.website;
import co.obvanex.model.AbstractDiscountManager;
import co.obvanex.model.utils.DefaultSortTableModel;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.Triplet;
import co.obvanex.model.utils.helpers.HTMLHelper;
import co.obvanex.model.utils.helpers.NumberHelper;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.persistence.Customer;
import co.obvanex.persistence.TransactionRef;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;
import javax.servlet.http.HttpServletRequest;

/**
 * A web session's basket. It holds the transaction discount, redeemed vouchers, payment rows and
 * the transaction note, and keeps its notes and promotions in the database.
 */
public class ShoppingBasket implements ArticleConsoleModel, Serializable
{
	UserSession userSession;
    private int transactionSubType;
	WebDiscountManager discountManager;
    private boolean discountApplied = false;
    DefaultSortTableModel consoleTableModel;
	BigDecimal authorisedAmount = new BigDecimal(0);
	String quickpayEmailAddress = null;
	/**
	 * A whole-number percentage. Fractional percentages are truncated when a discount is applied.
	 */
	int discountPercentage = 0;

	int transactionInfoId = 0;
	int transactionNoteId = 0;
	String transactionNote = "";
    
    private int discountSchemeId = 0;
    
    private float discountAmount = 0f;
    
    private float discountAmountCurrency = 0f;
    private float vouchersRedeemedTotal = 0f;
    
    private int voucherId = 0;
    
    /**
     * Payment rows, each with the 12 values in the order built by applyVoucherCode.
     */
    private Vector<Vector<Object>> paymentDetails = new Vector<Vector<Object>>();
    
	  private int numPostCodeLookupsPerformed = 0;  
	
	
	public boolean updateTransactionNote() throws Exception
	{
		return updateTransactionNote(this.userSession);
	}
	
	public static boolean updateTransactionNote(UserSession uSession) throws Exception
	{
		boolean noteAddedOrUpdated = false;
		
		int masterActivityClsfnId = uSession.getShoppingBasket().getTransactionNoteId();
	        
		// A note id above zero means a primary note already exists, so its text is updated in
		// place. Otherwise a new primary note is inserted and linked.
		if ( masterActivityClsfnId > 0 )
	    {
	    	// UPDATE 
	    	Connection conn = null;
	       			
	        // Quotes are turned into backticks the same way as when the note is first added, so
	        // updated and new notes are stored alike.
	        String thistransactionNote = HTMLHelper.revertHTML(uSession.getShoppingBasket().getTransactionNote(), false, true);
			 thistransactionNote = StringHelper.replace(
					 						StringHelper.replace(thistransactionNote, "\"", "`"), "'", "`"); //rem double quotes and single
	
			String sql = "update activity set description = ? " +
    			"where activity_id = " + masterActivityClsfnId; 
			
			try
	    	{    				            	
				conn = uSession.getWebSite().getConnection();
				 PreparedStatement stmt = conn.prepareStatement(sql);
				 stmt.setString(1, thistransactionNote);
				 
				 uSession.getWebSite().writeToLog(sql);
				 stmt.executeUpdate();
				 conn.commit();
				 
				 noteAddedOrUpdated = true;
				 uSession.getWebSite().writeToLog("committed");
				 
	    	}	    	
	    	catch(Exception e)
	    	{
	    		throw e;
	    	}
	    	finally	{		   			
	    		if ( conn != null )
	    			uSession.getWebSite().releaseConnection(conn);
	    	}
				
	        
	    }
	    else
	    {	
			noteAddedOrUpdated = addTransactionNote(uSession,uSession.getShoppingBasket().getTransactionNote(),true);
			
	    } 
	
		return noteAddedOrUpdated;
	}
	
	public boolean addTransactionNote( String transactionNote, boolean primaryNote)
		throws Exception
	{
		return addTransactionNote(this.userSession, transactionNote, primaryNote);
	}
	
	public static boolean addTransactionNote( UserSession uSession, String transactionNote, boolean primaryNote)
		throws Exception
	{
		// The note is linked to this basket's transaction id.
		return addTransactionNote(uSession, transactionNote, uSession.getShoppingBasket().getTransactionId(), primaryNote);		
	}
	
	public static boolean addTransactionNote( UserSession uSession, String transactionNote, int transactionId, boolean primaryNote)
		throws Exception
	{
		
		boolean debug = false;
		
		// With no transaction id there is nothing to link to, so nothing is written and false is
		// returned.
		if (transactionId == 0 )
			return false;
	    
		Connection conn = null;
		
		boolean noteAdded = false;
   			
        // quotes are replaced with backticks before the note is stored
        String thistransactionNote = HTMLHelper.revertHTML(transactionNote, false, true);
		 thistransactionNote = StringHelper.replace(
				 						StringHelper.replace(thistransactionNote, "\"", "`"), "'", "`"); //rem double quotes and single
			
        
		String sql = "insert into activity (site_id, description) " +
			"values (10,?)";    			
		
		if (debug) uSession.getWebSite().writeToLog("ShoppingBasket.addTransactionNote: 10: sql: " + sql);
		
    	try
    	{
    		int transNoteId = 0;
    		// The primary note id is cleared first and only set again if the insert returns a
    		// generated key.
    		if (primaryNote) uSession.getShoppingBasket().transactionNoteId = 0;

    		conn = uSession.getWebSite().getConnection();
    	    PreparedStatement noteStmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
    	    noteStmt.setString(1, thistransactionNote);
    	    
    		noteStmt.executeUpdate();
    		ResultSet rs1 = noteStmt.getGeneratedKeys();			            
		
    		if ( rs1.next() )
    		{
    			transNoteId = rs1.getInt(1);
    			// Keeping this id means the next updateTransactionNote updates this row instead of
    			// adding another.
    			if (primaryNote) uSession.getShoppingBasket().transactionNoteId = transNoteId;
    		}    				
    		
     		//--------------------------
			
				Statement stmt = conn.createStatement();
        	 
	             // link the new note to the transaction
	        	         	
				sql = "insert into activity_clsfn (object_id, activity_id, activity_type_domain_id, activity_clsfn_domain_id, master_activity_clsfn_id) " +
					"values (" + transactionId + "," + transNoteId + ",1601,1702,0)";
	        	
		    	stmt.executeUpdate(sql);
		    	
		    	// The note row and its link row are committed together. On failure both are rolled
		    	// back and the exception is rethrown.
		    	conn.commit();
		    	
		    	noteAdded = true;
		    	 
		}
    	
    	catch(Exception e2)
    	{
    		try
    		{
    			conn.rollback();
    		}
    		catch (Exception ee)
    		{}
    		
    		uSession.getWebSite().writeToLog( e2 );
			throw e2;
    		
    	}
		finally	{		   			
    		if ( conn != null )
    			uSession.getWebSite().releaseConnection(conn);
    		}
    			
		return noteAdded;
	}
    
	

	
	
	// transaction info / note
	
	public int getTransactionInfoId() {
		return transactionInfoId;
	}

	public void setTransactionInfoId(int transactionInfoId) {
		this.transactionInfoId = transactionInfoId;
	}
	
	public int getTransactionNoteId() {
		return transactionNoteId;
	}

	public void setTransactionNoteId(int transactionNoteId) {
		this.transactionNoteId = transactionNoteId;
	}


	public String getTransactionNote() {
		return transactionNote;
	}

	public void setTransactionNote(String transactionNote) {		
		this.transactionNote = transactionNote;
	}

	
	public String applyPromotionCode( Connection conn, String promoCode )
    {
        return applyPromotionCode(conn,promoCode,true);        
    }
	
	public String applyPromotionCode(Connection conn, String promoCode , Boolean saveBasket)
    {
		return applyPromotionCode(conn, promoCode, saveBasket, false);        
    }
	/**
	 * @param ignoreSingleUseCheck - applies a single-use article code even if the customer has already used it, without stamping it on the transaction
	 */
	@SuppressWarnings("rawtypes")
	public String applyPromotionCode(Connection conn, String promoCode , Boolean saveBasket, boolean ignoreSingleUseCheck)
    {
		String returnMessage = "";
        // A null code throws here, outside the try, so the exception reaches the caller instead of
        // becoming a message.
        String promoCodeToUse = promoCode.toUpperCase().trim();
        
        try
        {        	
        	// This message stays the result when the code is unknown or its percentage is zero or
        	// less. It is also the result for a single-use transaction code that is not better
        	// than the current discount.
        	returnMessage = "Promotion not found.";  // not error / exception

        	//1. check its a promo code that exists in DB
        	//2. check whether the promo code is a 'use only once' type
        	//3. if it is, check to see if the customer has used this code already
        	//4. if they have, then 'already used' message
        	
        	Triplet promoCodeDetails = getPersistenceManager().getDiscountScheme().getPromotionDiscountPercentDetails( promoCodeToUse );
        	if ( promoCodeDetails != null )
        	{
        		// The details are expected as scheme id (Integer), percentage (Float) and scheme
        		// type (Integer). Other types fail the cast and their message is returned.
        		int discountSchemeId = (Integer)promoCodeDetails.get(0);
        		float discountPercentage = (Float)promoCodeDetails.get(1);
        		int schemeType = (Integer)promoCodeDetails.get(2);
        		
        		if ( discountPercentage > 0 )
        		{

                    if ( !getPersistenceManager().getDiscountScheme().isPromotionalCodeUseOnlyOnceDiscount(discountSchemeId) )
                    {
                    	// Scheme type 1080 takes the article-based path, where the discount
                    	// manager applies the scheme to articles instead of the whole transaction.
                    	if (schemeType == 1080)
                    	{
                    		//If article-based DiscountScheme then applied to the article instead
                    		((AbstractDiscountManager)getDiscountManager()).applyArticleBasedPromotionalCodeDiscountScheme(discountSchemeId);
                    		setDiscountApplied(true);
                    		returnMessage = "Promotion Applied";  
                    		
                    		//Go through the stored promo codes and add this to the list
                    		if (!promocodes.contains(promoCodeToUse))
                    			promocodes.add(promoCodeToUse);
                    	}
                    	else
                    	{
	                    	// promo code that can be used multiple times
	                    	this.applyTransactionLevelDiscount(discountSchemeId, discountPercentage);                    	
	                        // This is set even when applyTransactionLevelDiscount kept an
	                        // existing, larger discount.
	                        setDiscountApplied(true);
	                        returnMessage = "Promotion Applied";
                    	}
                    }
                    else                	
                    {                    	
                    	if (schemeType == 1080) 
                    	{
                    		//Apply it to the article instead
                    		if (userSession.isLoggedIn())
                    		{
                    			// TODO-FixMe - this is only checking by login email address which could be changed during checkout.
                    			//check to see if they've used this code before
                    			if (!checkUserAgainstPromoCode(conn, userSession.getLoggedInCustomerEmailAddress(), discountSchemeId) || ignoreSingleUseCheck)
                    			{
                    				((AbstractDiscountManager)getDiscountManager()).applyArticleBasedPromotionalCodeDiscountScheme(discountSchemeId);
                    				
                    				// promo code that can be used only once ...  
    		                    	isUncheckedSingleUseDiscount = false;                    	
    		                    	
    		                    	setDiscountApplied(true);
    		                    	
    		                        returnMessage = "Promotion Applied";  		                        
    		                        if (!ignoreSingleUseCheck)
    		                        {
    		                        	// The stamp records this redemption against the
    		                        	// transaction, and later single-use checks look at those
    		                        	// stamps.
    		                        	TransactionRef.stampPromotionalCodeWithTransaction(conn, getTransactionId(), discountSchemeId);
    		                        }
    		                        	                        
    		                        //Go through the stored promo codes and add this to the list
    		                        if (!promocodes.contains(promoCodeToUse))
    		                        	promocodes.add(promoCodeToUse);
    		                        
    		                        
                    			}
                    			else
                    				returnMessage = "Promotional code already used";
                    			        
                    			
                    		}
                    		else
                    		{
                    			// The returned message holds an HTML link, so callers output it as
                    			// markup.
                    			returnMessage = "Please <a href ='myaccount.jsp'>login</a> before using this type of code";
                    		}
                    		
                    		                		
                    	}
                    	else
                    	{
	                    	if (this.discountPercentage < discountPercentage)
	                    	{
	                    		if (userSession.isLoggedIn())
	                    		{
	                    			// -CHECK_ME - this is only checking by login email address which could be changed during checkout.
	                    			//check to see if they've used this code before
	                    			if (!checkUserAgainstPromoCode(conn, userSession.getLoggedInCustomerEmailAddress(), discountSchemeId))
	                    			{
	    		                    	
	    		                    	// promo code that can be used only once ...  
	    		                    	isUncheckedSingleUseDiscount = false;                    	
	    		                    	
	    		                    	this.applyTransactionLevelDiscount(discountSchemeId, discountPercentage);
	    		                    	setDiscountApplied(true);
	    		                        returnMessage = "Promotion Applied";
	    		                        	
	    		                        TransactionRef.stampPromotionalCodeWithTransaction(conn, getTransactionId(), discountSchemeId);
	                    			}
	                    			else
	                    				returnMessage = "Promotional code already used";		                        
	                    		}
	                    		else
	                    		{
	                    			returnMessage = "Please <a href ='myaccount.jsp'>login</a> before using this type of code";
	                    		}
	                    	}
	                    }
                    }
                }
        	}
        	          	  
            // When saveBasket is false nothing is saved or committed here. On an exception nothing
            // is rolled back either; the message is returned and discountApplied is cleared.
            if (saveBasket)
            {
            	userSession.getShoppingBasket().saveBasket(conn);
            	conn.commit();
            }
        }
        catch(Exception e)
        {
           returnMessage = e.getMessage();        
           setDiscountApplied(false);
        }
        
        return returnMessage;        
    }
	
	public boolean checkUserAgainstPromoCode(Connection conn, String emailAddress, int discountSchemeId) throws Exception
	{
		// Redemptions are looked up for every customer id sharing this email address, not only the
		// logged-in one.
		return TransactionRef.isPromotionalCodeRedeemedByCustomer(conn, Customer.getCustomerIdsWithSameEmail(conn, emailAddress),discountSchemeId);
	}
	
	// Looks up the voucher value and records it as a payment row on the basket
	
	public String applyVoucherCode( Connection conn, String voucherCode1, String voucherCode2 )
    {
        String returnMessage = "Voucher applied.";
 
        try
        {
			// On sites using a single voucher code, the first code is derived from the second.
			// Otherwise a null first code goes to the lookups unchanged.
			if ( voucherCode1 == null  &&  userSession.getWebSite().isUseSingleVoucherCode() )
			{
				voucherCode1 = getPersistenceManager().getVoucher().getVoucherID(conn, voucherCode2);
			}
        	
        	Pair pair = null;
        	
        	try
        	{
        		// The codes are tried as (code2, code1) first. Any exception there is dropped and
        		// the lookup is retried with the arguments swapped, so either entry order finds
        		// the voucher.
        		pair = getPersistenceManager().getVoucher().getValue(conn, voucherCode2, voucherCode1); // if fails then call default.
        		
        	}
        	catch(Exception ee) {pair = null;}
        	if ( pair == null )
        		pair = getPersistenceManager().getVoucher().getValue(conn, voucherCode1, voucherCode2);
        	
        	// When neither order matches, this exception becomes the returned message and the
        	// connection is rolled back below.
        	if (pair==null) throw new Exception("Voucher not found.");
        	// Only the most recent voucher's id is kept, while the redeemed total below
        	// accumulates across every voucher applied.
        	this.voucherId = (Integer)pair.get(0);
        	float voucherAmount = ((BigDecimal)pair.get(1)).floatValue();
        	
        	this.vouchersRedeemedTotal += voucherAmount;
			
	    	int paymentType = 4;
    		float tendered = NumberHelper.roundFloat(voucherAmount);
    		float amountDue = 0;
			int currencyTenderedAmountCurrencyId = userSession.getCurrencyId();
    		// The voucher's value converted at the session rate. For example, 10.00 at rate 1.2 is
    		// recorded as 12.00.
    		float currencyTenderedAmount = NumberHelper.roundFloat(voucherAmount * userSession.getExchangeRate());
    		float currencyTenderedAmountExchangeRate = userSession.getExchangeRate();
			int amountDueCurrencyId = userSession.getCurrencyId();
    		float amountDueExchangeRate = userSession.getExchangeRate();
    		float changeGivenDefCurrency = 0;
			int creditCardBatchId = 0;
    		Date paymentDate = new Date();
			    		
    		// The 12 values are added in a fixed order: type, tendered, due, voucher id, currency
    		// id, currency amount, rate, due currency id, due rate, change, batch id, date.
    		// Readers of paymentDetails rely on that order.
    		Vector<Object> paymentRow = new Vector<Object>();
    		
    		paymentRow.add(new Integer(paymentType));
			// new BigDecimal(float) keeps the float's binary expansion. For example, 0.1f becomes
			// 0.100000001490116..., not 0.1.
			paymentRow.add(new BigDecimal(tendered));
			paymentRow.add(new BigDecimal(amountDue));
			paymentRow.add(new Integer(voucherId));
			paymentRow.add(new Integer(currencyTenderedAmountCurrencyId));
			paymentRow.add(new BigDecimal(currencyTenderedAmount));
			paymentRow.add(new BigDecimal(currencyTenderedAmountExchangeRate));
			paymentRow.add(new Integer(amountDueCurrencyId));
			paymentRow.add(new BigDecimal(amountDueExchangeRate));
			paymentRow.add(new BigDecimal(changeGivenDefCurrency));
			paymentRow.add(new Integer(creditCardBatchId));
			paymentRow.add(paymentDate);
			
    		paymentDetails.add(paymentRow);
            
        	userSession.getShoppingBasket().saveBasket(conn);
        	setDiscountApplied(true);
        	
        	conn.commit();
            
             
        }
        catch(Exception e)
        {
            try
			{
				conn.rollback();
			}
			catch(SQLException sql)
			{
				//Do Nothing.
			}
        	userSession.getWebSite().writeToLog( e );
        	e.printStackTrace();
        	
        	returnMessage = e.getMessage();
            setDiscountApplied(false);
            
            
        }

        
        return returnMessage;        
    }
	

    public void recordPaymentAttempts(int attempt, int cartId, String cardType) {
         
    }

    public void recordSuccessfulPayment() {
      
    }

	public float getDiscountAmount() {
		return discountAmount;
	}

		
	public float getDiscountAmountCurrency() {
		return this.discountAmountCurrency;
	}

	public int getDiscountPercentage() {
		return discountPercentage;
	}

	public void setDiscountPercentage(int discountPercentage) {
		this.discountPercentage = discountPercentage;
	}
	
	public void setTransactionSubType( int transactionSubType )
	{
		this.transactionSubType = transactionSubType;
		
	}
	
	public int getTransactionSubType()
	{
		return transactionSubType;
	}


	public boolean isDiscountApplied() {
		return discountApplied;
	}

	public void setDiscountApplied(boolean discountApplied) {
		this.discountApplied = discountApplied;
	}
	
	public ArrayList getAdditionalDeliveryOptions()
	{	
		WebSite webSite = this.userSession.getWebSite();
				
		// The list is cached on the WebSite, so every session shares it and the query runs only
		// until a load succeeds. An empty result is cached as well.
		if ( webSite.getAdditionalDeliveryOptionsCache() != null )
			return webSite.getAdditionalDeliveryOptionsCache();
		
		ArrayList<ArrayList> delOptions = new ArrayList<ArrayList>();
		
		    String sql = "select va1.vendor_article_id,  va1.short_description,  va1.price, bs.blob_item, " +
			" va.vendor_article_id, vac.vendor_article_clsfn_id, mci.root_vendor_article_id " +
			" from vendor_article va " +
			" join master_clsfn_index mci on mci.vendor_article_id = va.vendor_article_id " +
			" join vendor_article_clsfn vac on vac.vendor_article_id1 = va.vendor_article_id " +
			" join vendor_article va1 on vac.vendor_article_id2 = va1.vendor_article_id " +
			" join article a on a.article_id = va1.article_id " +
			" left outer join blob_storage bs on bs.blob_storage_id = a.full_text_blob_storage_id " +
			" where va.short_description = 'Additional Delivery Options' " + //a list of articles and their delivrery options
			"  and mci.root_vendor_article_id = " + webSite.getRootId() ;
		 	
    		
    		Connection conn = null;
    		Statement stmt = null;
    		
	    	try
	    	{	
	    		conn = webSite.getConnection();
	    		stmt = conn.createStatement();
	    		ResultSet rs = stmt.executeQuery( sql );
	    		
	    		while ( rs.next() )
	    		{
	    			// Each row holds option vendor_article_id, short description, price, full
	    			// text, the parent article id and the relationship id, in that order.
	    			ArrayList<Object> row = new ArrayList<Object>();
	    			row.add( rs.getInt(1) );
	    			row.add( rs.getString(2) );
	    			row.add( rs.getBigDecimal(3) );
	    			row.add( rs.getString(4) ); // full text description
	    			row.add( rs.getInt(5) ); // vendor_article_id - of the 'Additional Delivery Options' article
	    			row.add( rs.getInt(6) ); // vendor_article_clsfn_id - of the article to delivery option relationship	    			
	    			
	    			delOptions.add(row);	    			
	    	    };	    	    
	    		
	    	    // The cache is stored only when the query succeeds. After an exception the
	    	    // logged-in list so far is returned uncached, so the next call queries again.
	    	    webSite.setAdditionalDeliveryOptionsCache(delOptions);
	    	}
	    	catch(Exception e)
		    {
		    	webSite.writeToLog( e );		    	
		    }
		    finally	{		   			
		   			    		
		    	if ( stmt != null )
		    	{
		   			try
		   			{
		   				stmt.close();
		   			}
		   			catch(Exception e)
		   			{
		   				webSite.writeToLog( e );
		   			}
		    	}
		   		if ( conn != null )
		   			webSite.releaseConnection(conn);
		   		}
	   	return delOptions;	   		    	
	}

	public int getNumPostCodeLookupsPerformed() {
		return numPostCodeLookupsPerformed;
	}

	public void setNumPostCodeLookupsPerformed(int numPostCodeLookupsPerformed) {
		this.numPostCodeLookupsPerformed = numPostCodeLookupsPerformed;
	}	
		
	public BigDecimal getAuthorisedAmount() {
		return authorisedAmount;
	}

	public void setAuthorisedAmount(BigDecimal authorisedAmount) {
		
		// The thank-you page attributes are kept in step with the basket, so userSession must be
		// set.
		this.userSession.getThankYouPageAttribs().setAuthorisedAmount(authorisedAmount);
		this.authorisedAmount = authorisedAmount;
	}

	public String getQuickpayEmailAddress() {
		return quickpayEmailAddress;
	}

	public void setQuickpayEmailAddress(String quickpayEmailAddress) {
		// The address is mirrored to the thank-you page attributes, in the same way as the
		// authorised amount.
		this.userSession.getThankYouPageAttribs().setQuickpayEmailAddress(quickpayEmailAddress);
		this.quickpayEmailAddress = quickpayEmailAddress;
	}

	
	public Vector getHistoricDeliveryAddresses(Connection conn) throws SQLException
	{				
		// Addresses come from the logged-in customer's earlier transactions.
		return this.userSession.getWebSite().getPersistenceManager().getAddress().getHistoricTransactionAddresses(conn, this.userSession.getLoggedInCustomerId());
	}
	
	//-------------------------------------------------
	// delivery (inc. postage)
	
	private float additionalDeliveryOptionsTotal = 0;	
	public float getAdditionalDeliveryOptionsTotal() {
		return additionalDeliveryOptionsTotal;
	}

	public void setAdditionalDeliveryOptionsTotal( float additionalDeliveryOptionsTotal ) {
		this.additionalDeliveryOptionsTotal = additionalDeliveryOptionsTotal;
	}

	private float fixedDeliveryCharge = 0f;
	
	public float getFixedDeliveryCharge()
	{
		return fixedDeliveryCharge;
	}
	
	public void setFixedDeliveryCharge( float fixedDeliveryCharge )
	{
		this.fixedDeliveryCharge = fixedDeliveryCharge;
	}
	
	// ----------------------------------------------

	private boolean alsoBoughtInvalidated = true; // a flag to note that the also bought list needs re-creating.
	
	
	public boolean isAlsoBoughtInvalidated() {
		return alsoBoughtInvalidated;
	}

	public void setAlsoBoughtInvalidated(boolean alsoBoughtInvalidated) {
		this.alsoBoughtInvalidated = alsoBoughtInvalidated;
	}

	public static boolean isFullyPaidByVoucher(UserSession userSession, HttpServletRequest request )
	{

		float amount = userSession.getShoppingBasket().getTotalAmount();
		
		// A zero or negative total counts as paid by voucher only when some voucher value was
		// redeemed.
		if ( amount <= 0f  && userSession.getShoppingBasket().getVouchersRedeemedTotal() > 0 )
		{
			return true;
		}
		else
			return false;
	}
	

	
	
	public void applyTransactionLevelDiscount(int discountSchemeId, float discountPercentage) 
	{
		applyTransactionLevelDiscount(discountSchemeId, discountPercentage, 0);
	}
	
	public void applyTransactionLevelDiscount(int discountSchemeId, float discountPercentage, int schemeTypeDomainId) 
	{
		//if this transaction discount is better than one that's already there ...			
		if(discountPercentage > getDiscountPercentage())
		{
			this.discountSchemeId = discountSchemeId;
			// The percentage is truncated to a whole number. A stored 12.5 becomes 12, so a later
			// 12.7 still counts as better.
			setDiscountPercentage((int)discountPercentage);
			this.schemeTypeDomainId = schemeTypeDomainId;
		}
	}
	
	public void removeTransactionDiscount()
	{		
		// The scheme id, percentage and scheme type are cleared together, so a later code of any
		// percentage above zero can apply.
		this.discountSchemeId = 0;		
		setDiscountPercentage(0);
		this.schemeTypeDomainId = 0;
	}
	
	private boolean isUncheckedSingleUseDiscount = false;
	private int schemeTypeDomainId = 0;
	private boolean recalcCarraiageRegionOnLogin = false;
	private ArrayList<String> promocodes = new ArrayList<String>();
	
	public void setRecalcCarraiageRegionOnLogin ( boolean recalcCarraiageRegionOnLogin )
	{
		this.recalcCarraiageRegionOnLogin = recalcCarraiageRegionOnLogin;
	}


	public double getOrderTotalIncVATexclDelivery() throws NumberFormatException, Exception {
		return getOrderTotalIncVATexclDelivery(false);
	}
	
	/**
	 * @param incVouchersUsed - Should the  total vouchers (if any ) be deducted from the basket ?
	 */
	public double getOrderTotalIncVATexclDelivery(boolean incVouchersUsed) throws NumberFormatException, Exception 
	{
		double totalOrderAmount = 0;
		
	    int i = 0;
	    
	    while ( i < consoleTableModel.getRowCount() )
	    {
    		// Discount rows are skipped because their effect is already inside each line's sale
    		// price.
    		if(!discountManager.isDiscountRow(i)){
    			
				int metaClsfnId = userSession.getShoppingBasket().getIntValueAt(i,9);
				int masterClsfnId = userSession.getShoppingBasket().getIntValueAt(i,6);    			
    			    			
    			int quantity = userSession.getShoppingBasket().getIntValueAt(i,2);
    			float multiItemDiscountPercent = userSession.getShoppingBasket().getFloatValueAt(i,4);
    			float itemDiscountPercent = userSession.getShoppingBasket().getFloatValueAt(i,5);
    			
    			// This value already covers the whole quantity, so unlike wrapping and message it
    			// is not multiplied by quantity again.
    			float salePrice = this.discountManager.getQtyPriceIncludingDiscountsSoFar(i, userSession.getExchangeRate());
    			
    			float wrappingPrice = userSession.getShoppingBasket().getFloatValueAt(i,17);
    			float messagePrice = userSession.getShoppingBasket().getFloatValueAt(i,20);
    			
    			// Wrapping and message prices are converted per unit and rounded to 2 places
    			// half-even before the quantity multiplies them. For example, 1.50 at rate 1.1
    			// gives 1.65, and 3 units give 4.95.
    			wrappingPrice = new BigDecimal(wrappingPrice * userSession.getExchangeRate()).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
    			messagePrice = new BigDecimal(messagePrice * userSession.getExchangeRate()).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
    			
    			float linePrice = salePrice + ((quantity * wrappingPrice) + (quantity * messagePrice) );
    			
    			totalOrderAmount += linePrice;    			
    		}
    		i++;
	    }
	    
	    // The voucher total is deducted after the loop, so the result can go below zero when
	    // vouchers exceed the goods.
	    if ( incVouchersUsed )
	    	totalOrderAmount -=NumberHelper.roundFloat(this.vouchersRedeemedTotal);
	    
	    return totalOrderAmount;
	}
	
	
	
}
