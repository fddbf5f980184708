package co.obvanex.model.website;

import co.obvanex.model.TransactionManager;
import co.obvanex.model.utils.DefaultSortTableModel;
import co.obvanex.model.utils.Triplet;
import co.obvanex.persistence.VendorArticle;
import co.obvanex.persistence.VendorArticleClsfn;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class ShoppingBasket implements ArticleConsoleModel, Serializable
{
  /**
   * Inner (non-static) exception classes, so each instance needs an enclosing basket.
   */
  public class BasketItemSoldOutException extends BasketItemException
  {
    public BasketItemSoldOutException(int vendorArticleId)
    {
      super(vendorArticleId);
    }
  }

  public class BasketItemNotEnoughItemsInStockException extends BasketItemException
  {
    private static final long serialVersionUID = -813455230842549303L;

    public BasketItemNotEnoughItemsInStockException(int vendorArticleId, double qtyInStock)
    {
      super(vendorArticleId, qtyInStock);
    }

    @Override
    protected String formatMessage(String currVendorArticleShortDesc)
    {
      // The stock figure is shown as a whole number with any fraction dropped, so 2.9 in stock
      // reads as 2; the short description argument is not used.
      return new StringBuilder("Sorry, there are not enough items in stock to fulfil your order (")
          .append(new BigDecimal(qty).intValue()).append(" in stock)").toString();
    }
  }

  private static final long serialVersionUID = -8927460209936276227L;
  
  public static final int ORDER_STATUS_SHOPPING_BASKET_CREATED = 10;
  
  public static final boolean REGISTER_EACH_PAGE_ACCESS = false;
  
  public static final int MAX_POST_CODE_LOOKUPS_PER_BASKET = 3;
  
  /**
   * Delivery VAT modes for saveBasket1. The one-argument form uses the standard rate.
   */
  public static final int VAT_MODE_ZERO_RATE                = 0;
  public static final int VAT_MODE_STANDARD_RATE            = 1;
  public static final int VAT_MODE_PERCENTAGE_OF_BASKET     = 2;
  
  UserSession userSession;
  
  /**
   * Transaction Id of transaction this basket will translate to. Only available after
   * the first save.
   */
  int transactionId = 0;
  
  int ppTransId = 0;
  
  private int transactionSubType;
  
  int exchangeRate = 1;
  
  WebDiscountManager discountManager;

  private boolean discountApplied = false;
  
  DefaultSortTableModel consoleTableModel;
  
  float totalAmount = 0;
  
  float totalVatAmount = 0;
  
  float totalDeliveryCharge = 0;
  
  BigDecimal authorisedAmount = new BigDecimal(0);
  
  String quickpayEmailAddress = null;

  int discountPercentage = 0;
  
  float totalVoucherAmountPurchased = 0;
  
  private Triplet basketTotals = new Triplet(new Integer(0), new BigDecimal(0), new BigDecimal(0));
  
  int carriageRegionId = 0;
  
  int transactionInfoId = 0;
  
  int transactionNoteId = 0; 
  String transactionNote = "";
  
  int paymentAttempt = 0;
  
  private int discountSchemeId = 0;
  private float discountAmount = 0;
  private float discountAmountCurrency = 0;
 
  private float vouchersRedeemedTotal = 0;
  private int voucherId = 0;
  
  private Vector<Vector<Object>> paymentDetails = new Vector<Vector<Object>>();
  
  private int numPostCodeLookupsPerformed = 0;

  private float additionalDeliveryOptionsTotal = 0;
  private float fixedDeliveryCharge = 0;
  
  private Vector allAlsoBoughtList = new Vector();
  private boolean alsoBoughtInvalidated = true;
  private boolean isUncheckedSingleUseDiscount = false;
  private int schemeTypeDomainId = 0;
  
  private boolean recalcCarraiageRegionOnLogin = false;
  
  // Set when the site removes VAT for VAT-exempt customers ('removeVatValuefromNoVatTransaction')
  // and the logged-in customer is exempt
  private boolean vatFreeBasket = false;
  
  private boolean vatFreeBasketReverse = false;

  private boolean wouldHaveLoyaltyVoucher = false;
  
  //this is need to support combined promocodes
  private ArrayList<String> promocodes = new ArrayList<String>();
  
  public ShoppingBasket(UserSession userSession)
  {
    this.userSession = userSession;
    this.discountManager = new WebDiscountManager(this);  
    float discountPercentage = 0f;
    try
    {
      // Any failure reading the customer row leaves the discount at 0.
      if (userSession.getWebSite().getPersistenceManager().getCustomer() != null)
      {
        String aliasPrefix = userSession.getWebSite().getPersistenceManager().getCustomer().getAlias() + ".";
        
        discountPercentage = ((Number)userSession.getLoggedInCustomerRow().get(aliasPrefix + "discount_percentage")).floatValue();
      }
    }
    catch(Exception exc)
    {
      // No customer discount available
    }
    //Remove vat value in no vat transactions
    try
    {
      // Any exception here, such as a missing customer, leaves the basket with VAT.
      if(userSession.getWebSite().getremoveVatValuefromNoVatTransaction()
          && userSession.getWebSite().getPersistenceManager().getCustomer().isCustomerVatExempt(userSession.getLoggedInCustomerId()))
      {
        vatFreeBasket = true;
      } else {
        if(vatFreeBasket){
          removeVatFreeLines(null);
        }
        vatFreeBasket = false; 
      }
    }
    catch(Exception exc)
    {
      vatFreeBasket = false;
    }
    // The value is cut to an int, so 12.5 becomes 12. The discount is marked applied even when it
    // is 0.
    setDiscountPercentage((int)discountPercentage);
    setDiscountApplied(true);
    buildConsoleTableModel();
  }
  
  public UserSession getUserSession()
  {
    if(userSession != null)
      return userSession;
    else
      return null;
  }
  
  public void recalcDiscountPercentage()
  {
    if(userSession.isLoggedIn())
    {
      float customerDiscountPercentage = 0;
      try
      {
        if (userSession.getWebSite().getPersistenceManager().getCustomer() != null)
        {
          String aliasPrefix = userSession.getWebSite().getPersistenceManager().getCustomer().getAlias() + ".";
          
          customerDiscountPercentage = ((Number)userSession.getLoggedInCustomerRow().get(aliasPrefix + "discount_percentage")).floatValue();
        }
      }
      catch(Exception exc)
      {
        // No customer discount available
      }
      //Remove vat value in no vat transactions
      if(userSession.getWebSite().getremoveVatValuefromNoVatTransaction()
          && userSession.getWebSite().getPersistenceManager().getCustomer().isCustomerVatExempt(userSession.getLoggedInCustomerId()))
      {
        vatFreeBasket = true;
      } else {
        if(vatFreeBasket){
          removeVatFreeLines(null);
        }
        vatFreeBasket = false; 
      }
      // The customer discount can only raise the basket's percentage, never lower it, and it is
      // cut to an int.
      if(customerDiscountPercentage > getDiscountPercentage())
      {
        setDiscountPercentage((int)customerDiscountPercentage);
        setDiscountApplied(true);
      }
    }
  }
  
  public void buildConsoleTableModel()
  {
    Vector<Object> dataRows = new Vector<Object>();
    // Replaces the model with an empty one, which discards any existing lines.
    Vector<String> dataHdrs = TransactionManager.createConsoleTableHeadings();
    consoleTableModel = new DefaultSortTableModel(dataRows, dataHdrs);
  }
  
  /**
   * Expects transLineId to be the column 9 value in getConsoleTableModel()
   */
  public void incrementTransLineQty(int transLineId, int additionalQty) throws Exception, BasketItemSoldOutException, BasketItemNotEnoughItemsInStockException
  {
    for (int row = 0; row < getConsoleTableModel().getRowCount(); row++) 
    {
      // Column 9 holds the trans_line_id. Only the first matching row is updated.
      int rowTransLineId = getIntValueAt(row, 9);
      
      if (transLineId == rowTransLineId)
      {
        int quantity = getIntValueAt(row, 2);    
        quantity += additionalQty;
        updateQuantity(row, quantity);
        break;
      }
    }
  }
  
  private void updateQuantity(int row, int quantity) throws Exception, BasketItemNotEnoughItemsInStockException
  {
    int vendorArticleClsfnId = getIntValueAt(row, 14);
    int vendorArticleId = getIntValueAt(row, 6);
    
    // A quantity of 0 or less removes the line instead of updating it, before any connection is
    // opened.
    if (quantity <= 0)
    {
      removeItem(row, vendorArticleId);
      return;
    }
    
    double availQty = 0;
    int orderTypeDomainId = 0;
    
    Connection conn = null;
    
    try
    {
      conn = userSession.getWebSite().getConnection();
      
      availQty = userSession.getArticleDetail().getQuantity(conn, vendorArticleClsfnId);
      orderTypeDomainId = userSession.getArticleDetail().getOrderType(conn, vendorArticleId);
      
      // When the site does not always allow out-of-stock sales, exceeding the available quantity
      // throws only for order type 5050. Other order types accept the larger quantity.
      if (!userSession.getWebSite().isAllwaysAllowSalesOfOutOfStockItems())
      {
        if (quantity > availQty)
        {
          if (orderTypeDomainId == 5050)
            throw new BasketItemNotEnoughItemsInStockException(vendorArticleId, availQty);
        }
      }
      
      float itemPrice = getFloatValueAt(row, 4);
      
      // Column 2 takes the new quantity, and column 5 becomes quantity times the column 4 unit
      // price, rounded half-even to 2 places. Example: 3 at 2.50 gives 7.50.
      getConsoleTableModel().setValueAt(new Integer(quantity), row, 2);
      getConsoleTableModel().setValueAt(new BigDecimal(quantity*itemPrice).setScale(2, BigDecimal.ROUND_HALF_EVEN), row, 5);

      saveBasket(conn);
      
      conn.commit();
    }
    catch(Exception exc)
    {
      conn.rollback();
      throw exc;
    }
    finally
    {
      userSession.getWebSite().releaseConnection(conn);
    }
  }
  
  public int add(int parentVendorArticleId, int vendorArticleId, int vendorArticleClsfnId, int quantity,
      int wrappingTypeDomainId, int messageTypeDomainId, String message) throws Exception, BasketItemSoldOutException, BasketItemNotEnoughItemsInStockException
  {
    float messagePrice = userSession.getArticleDetail().getDomainValue(messageTypeDomainId);
    
    return add(parentVendorArticleId, vendorArticleId, vendorArticleClsfnId, quantity,
      wrappingTypeDomainId, messageTypeDomainId, message, messagePrice);
  }

  public int add(int parentVendorArticleId, int vendorArticleId, int vendorArticleClsfnId, int quantity,
      int wrappingTypeDomainId, int messageTypeDomainId, String message, float messagePrice) throws Exception, BasketItemSoldOutException, BasketItemNotEnoughItemsInStockException
  {    
    float itemPrice = (float)userSession.getArticleDetail().getItemPrice(parentVendorArticleId, vendorArticleId);
    float wrappingPrice = userSession.getArticleDetail().getDomainValue(wrappingTypeDomainId);
    
    return add(-1, parentVendorArticleId, vendorArticleId, vendorArticleClsfnId, quantity, itemPrice,
      wrappingTypeDomainId, wrappingPrice, messageTypeDomainId, message, messagePrice);
  }
  
  public int add(int parentVendorArticleId, int vendorArticleId, int vendorArticleClsfnId, int quantity, float itemPrice,
    int wrappingTypeDomainId, float wrappingPrice, int messageTypeDomainId, String message, float messagePrice) throws Exception, BasketItemSoldOutException, BasketItemNotEnoughItemsInStockException
  {
    return add(-1, parentVendorArticleId, vendorArticleId, vendorArticleClsfnId, quantity, itemPrice, 
      wrappingTypeDomainId, wrappingPrice, messageTypeDomainId, message, messagePrice);
  }
  
  /**
   * @return The row id, aka 'trans_line_id' of the new transaction line. 
   */
  public int add(int index, int parentVendorArticleId, int vendorArticleId, int vendorArticleClsfnId, int quantity, float itemPrice,
    int wrappingTypeDomainId, float wrappingPrice, int messageTypeDomainId, String message, float messagePrice) throws Exception, BasketItemSoldOutException, BasketItemNotEnoughItemsInStockException
  {
    //Reset success message attribs on thank you page
    userSession.getThankYouPageAttribs().clear();
    
    int newId = 0;
    
    Connection conn = userSession.getWebSite().getConnection();
    
    try
    {
      newId = add(conn, index, parentVendorArticleId, vendorArticleId, vendorArticleClsfnId, quantity, itemPrice,
        wrappingTypeDomainId, wrappingPrice, messageTypeDomainId, message, messagePrice);
    }
    catch(Exception exc)
    {
      // Whether or not the rollback fails, the original exception is what propagates.
      try
      {
        conn.rollback();
        throw exc;
      }
      catch(SQLException innerExc)
      {
        throw exc;
      }
    }
    finally
    {
      userSession.getWebSite().releaseConnection(conn);
    }
    
    // verifyBasket runs only when the add succeeded, after the connection has been released.
    verifyBasket();
    
    return newId;
  }
  
  public int add(Connection conn, int index, int parentVendorArticleId, int vendorArticleId, int vendorArticleClsfnId,
    int quantity, float itemPrice, int wrappingTypeDomainId, float wrappingPrice,
    int messageTypeDomainId, String message, float messagePrice) throws Exception, BasketItemSoldOutException, BasketItemNotEnoughItemsInStockException
  {
    return add(conn, index, parentVendorArticleId, vendorArticleId, vendorArticleClsfnId,
      quantity, itemPrice, 0, wrappingTypeDomainId, wrappingPrice, messageTypeDomainId, message, messagePrice);
  }
  
  public int add(Connection conn, int index, int parentVendorArticleId, int vendorArticleId, int vendorArticleClsfnId,
    int quantity, float itemPrice, float fixedQtyPrice, int wrappingTypeDomainId, float wrappingPrice,
    int messageTypeDomainId, String message, float messagePrice) throws Exception, BasketItemSoldOutException, BasketItemNotEnoughItemsInStockException
  {
    int newId = 0;
     
    newId = addItemAndSave(conn, index, parentVendorArticleId, vendorArticleId, vendorArticleClsfnId, quantity, itemPrice,
      fixedQtyPrice, wrappingTypeDomainId, wrappingPrice, messageTypeDomainId, message, messagePrice);
    
    return newId;
  }
  
  private int addItemAndSave(Connection conn, int index, int parentVendorArticleId, int vendorArticleId, int vendorArticleClsfnId,
      int quantity, float itemPrice, float fixedQtyPrice, int wrappingTypeDomainId, float wrappingPrice,
      int messageTypeDomainId, String message, float messagePrice) throws Exception
  {
    addItem(index, parentVendorArticleId, vendorArticleClsfnId, vendorArticleId, quantity, itemPrice, fixedQtyPrice,
      wrappingTypeDomainId, wrappingPrice, messageTypeDomainId, message, messagePrice, true);
    try
    {
      saveBasket(conn);
      conn.commit();
    }
    catch(Exception exc)
    {
      conn.rollback();
      throw exc;
    }
    
    // Returns column 9 (trans_line_id) of the last row, where addItem appends the new line.
    // addItem leaves that column null, so this relies on saveBasket having filled it before this
    // read.
    return getIntValueAt(this.getConsoleTableModel().getRowCount()-1, 9);
  }
  
  public int addItem(int index, int parentVendorArticleId, int vendorArticleClsfnId, int vendorArticleId, int quantity, float itemPrice,
  int wrappingTypeDomainId, float wrappingPrice, int messageTypeDomainId, String message, float messagePrice, boolean addDescriptions) 
      throws SQLException
  {
    return addItem(index, parentVendorArticleId, vendorArticleClsfnId, vendorArticleId, quantity, itemPrice, 0,
      wrappingTypeDomainId, wrappingPrice, messageTypeDomainId, message, messagePrice, addDescriptions);
  }

  public int addItem(int index, int parentVendorArticleId, int vendorArticleClsfnId, int vendorArticleId, int quantity, float itemPrice,
      float fixedQtyPrice, int wrappingTypeDomainId, float wrappingPrice, int messageTypeDomainId, String message, float messagePrice,
      boolean addDescriptions) 
          throws SQLException
  {
    return addItem(index, parentVendorArticleId, vendorArticleClsfnId, vendorArticleId, quantity, itemPrice,
        fixedQtyPrice, wrappingTypeDomainId, wrappingPrice, messageTypeDomainId, message, messagePrice,
        addDescriptions, false);
  }
  
  public int addItem(int index, int parentVendorArticleId, int vendorArticleClsfnId, int vendorArticleId, int quantity, float itemPrice,
      float fixedQtyPrice, int wrappingTypeDomainId, float wrappingPrice, int messageTypeDomainId, String message, float messagePrice,
      boolean addDescriptions, boolean isVoucher)
          throws SQLException
  {
    int newRow = -1;

    Vector<Object> dataRow = new Vector<Object>();
    
    // Wrapping and message prices are each rounded half-even to 2 places before being summed.
    BigDecimal extrasPrice = new BigDecimal(wrappingPrice).setScale(2, BigDecimal.ROUND_HALF_EVEN).add(new BigDecimal(messagePrice).setScale(2, BigDecimal.ROUND_HALF_EVEN));
    BigDecimal qtyPrice = new BigDecimal(fixedQtyPrice).setScale(2, BigDecimal.ROUND_HALF_EVEN);
                              
    // No fixed price given: price the line by quantity plus extras
    if (fixedQtyPrice < .002)
    {
      // The float product is rounded half-even to 2 places only after the multiplication.
      qtyPrice = new BigDecimal(quantity*itemPrice).setScale(2, BigDecimal.ROUND_HALF_EVEN).add(extrasPrice);
    }
    
    Connection conn = null;
    
    try
    {
      conn = userSession.getWebSite().getConnection();
      
      double vatAmnt = 0;
      
      Integer articleType = new Integer(1010);
      
      Integer vatCodeDomainId = new Integer(0);
      
      try
      {
        // If the lookup fails, the error is logged and the VAT code stays 0. A later article row
        // lookup may still replace it.
        vatCodeDomainId = VendorArticle.getVatCodeDomainId(conn, vendorArticleId);
      }
      catch(Exception exc)
      {
        userSession.getWebSite().writeToLog(exc);
      }
      
      if(addDescriptions)
      {
        if(!isVoucher)
        {
          // A parent id of 0 or less is looked up from the classification.
          if(parentVendorArticleId <= 0)
            parentVendorArticleId = VendorArticleClsfn.getParentVendorArticleId(conn, vendorArticleClsfnId);
          
          Hashtable<String, Object> articleRow = null;
          
          // The lookup goes by classification alone only when no article id is given but a
          // classification id is.
          if(vendorArticleId <= 0 && vendorArticleClsfnId > 0)
            articleRow = userSession.getArticleDetail().getRow(conn, 0, 0, vendorArticleClsfnId);
          else
            articleRow = userSession.getArticleDetail().getRow(conn, parentVendorArticleId, vendorArticleId, 0);
          
          dataRow.add(0, articleRow.get("vendor_article_code"));
          dataRow.add(1, articleRow.get("vendor_article_short_desc"));
          
          vatCodeDomainId = (Integer)articleRow.get("vat_code_domain_id");
          articleType = (Integer)articleRow.get("article_type_domain_id");
  
          float priceToUse = qtyPrice.setScale(2, BigDecimal.ROUND_HALF_EVEN).add(new BigDecimal(wrappingPrice).setScale(2, BigDecimal.ROUND_HALF_EVEN)).add(new BigDecimal(messagePrice).setScale(2, BigDecimal.ROUND_HALF_EVEN)).floatValue();
          // Prices are treated as net only when the site runs in MODE_TRADE.
          boolean netPriceMode = userSession.getWebSite().getWebsiteMode() == WebSite.MODE_TRADE ? true : false;
          vatAmnt = TransactionManager.calcVat(conn, vendorArticleId, vatCodeDomainId.intValue(), priceToUse, netPriceMode, true);
        }
        else
        {
          // A voucher line has no article code, and its description is built from the site's
          // points setting. The VAT amount stays 0, and the article type keeps its default of
          // 1010.
          dataRow.add(0, null);
          dataRow.add(1, new StringBuilder("Voucher: ").append(userSession.getWebSite().getPersistenceManager().getCustomerSite().getPointsToGenerateVoucher()).append(" Loyalty Points").toString());
        }
      }
      else
      {
        // Without descriptions the code and description are empty strings, and the VAT amount
        // stays 0.
        dataRow.add(0, "");
        dataRow.add(1, "");
      }
  
      // Rows have 32 columns in fixed positions that other methods read by index. 2 is quantity, 4
      // unit price, 5 line total, 6 article id, 9 trans_line_id (filled later), 14 classification
      // id and 31 the index argument.
      dataRow.add(2, new Integer(quantity));
      dataRow.add(3, new Integer(0));
      dataRow.add(4, new BigDecimal(itemPrice).setScale(2, BigDecimal.ROUND_HALF_EVEN));
      dataRow.add(5, qtyPrice);
      dataRow.add(6, new Integer(vendorArticleId));
      dataRow.add(7, new Integer(1000));
      dataRow.add(8, null);
      dataRow.add(9, null); // trans_line_id
      dataRow.add(10, null);
      dataRow.add(11, null);
      dataRow.add(12, null);
      dataRow.add(13, null);
      dataRow.add(14, new Integer(vendorArticleClsfnId));
      dataRow.add(15, new BigDecimal(itemPrice).setScale(2, BigDecimal.ROUND_HALF_EVEN));
      dataRow.add(16, new Integer(wrappingTypeDomainId));
      dataRow.add(17, new BigDecimal(wrappingPrice).setScale(2, BigDecimal.ROUND_HALF_EVEN));
      dataRow.add(18, new Integer(messageTypeDomainId));
      dataRow.add(19, message);
      dataRow.add(20, new BigDecimal(messagePrice).setScale(2, BigDecimal.ROUND_HALF_EVEN));
      dataRow.add(21, vatCodeDomainId);
      dataRow.add(22, new BigDecimal(vatAmnt));
      dataRow.add(23, articleType);
      dataRow.add(24, null);
      dataRow.add(25, null);
      dataRow.add(26, null);
      dataRow.add(27, null);
      dataRow.add(28, null);
      dataRow.add(29, null);
      dataRow.add(30, new Integer(vendorArticleId));
      dataRow.add(31, new Integer(index));
      getConsoleTableModel().addRow(dataRow);
      
      // Returns the row count after the append, a 1-based position (1 for the first line). It is
      // neither the trans_line_id nor the index argument.
      newRow = getConsoleTableModel().getRowCount();
    }
    finally
    {
      userSession.getWebSite().releaseConnection(conn);
    }
    
    return newRow;
  }
  
  public void saveBasket() throws Exception
  {
    Connection conn = null;
    
    try
    {
      conn = userSession.getWebSite().getConnection();
      saveBasket(conn);
      conn.commit();
    }
    catch(Exception exc)
    {
      conn.rollback();
      throw exc;
    }
    finally
    {
      userSession.getWebSite().releaseConnection(conn);
    }
  }
  
  public void saveBasket(Connection conn) throws Exception
  {
    if (userSession.getWebSite().isEnableDiscountCalculations())
    {
      // A single-use promotion is checked only once the customer is logged in. If the check
      // returns true, the discount is removed. Otherwise the flag is cleared so the check is not
      // repeated on later saves.
      if(userSession.isLoggedIn() && isUncheckedSingleUseDiscount)
      {
        if(checkUserAgainstPromoCode(conn, userSession.getLoggedInCustomerEmailAddress(), discountSchemeId))
        {
          removeTransactionDiscount();
        }
        else
        {
          isUncheckedSingleUseDiscount = false;
        }
      }
      
      discountManager.applyAllDiscountSchemes(conn);
       
      //There would be more than one promocode
      for(int i=0; i<promocodes.size(); i++) {
        if(promocodes.get(i) != null) {
          userSession.getWebSite().writeToLog("PROMO APPLIED:" + promocodes.get(i));
          applyPromotionCode(conn, promocodes.get(i), false, true);
        }
      }
    }
    else
    {
      // Discounts disabled: restore the basket lines to their undiscounted state
      discountManager.unflattenConsoleTableModel(null);
    }
  
    saveBasket1(conn);
  }
  
  public void saveBasket1(Connection conn) throws Exception
  {
    saveBasket1(conn, VAT_MODE_STANDARD_RATE);
  }
  
  public void saveBasket1(Connection conn, int deliveryVatMode) throws Exception
  {
    // A transaction id of 0 means the basket has never been saved. The payment check must come
    // before the delete below, so lines of a transaction already sent for payment are never
    // removed.
    if(transactionId > 0)
    {
      ensureTransactionNotHadPaymentProcessed(conn);
    }

    if(transactionId > 0)
    {
      // Every save deletes the transaction's sub-entities and writes all lines again from the
      // table model. The model, not the database, holds the current basket.
      TransactionManager.deleteTransactionSubEntities(conn, transactionId, true, userSession.getWebSite());
    }
    transactionId = createOrUpdateTransaction(conn, deliveryVatMode);
    // correctVoucherLines runs both before and after the lines are saved. The result of the first
    // call is passed into the second, so keep the two calls and their order together.
    Triplet voucher = correctVoucherLines(conn, null, transactionId, true);

    TransactionManager.saveTransactionLines(conn, userSession.getWebSite().getPersistenceManager(), getConsoleTableModel(),
      discountManager, transactionId, false, true, null, 0, false);
    
    voucher = correctVoucherLines(conn, voucher, transactionId, true);
      
    // The note is written only when it is non-empty.
    if (!transactionNote.equals(""))
      updateTransactionNote();
    
    // Tracking is notified after every successful save of the lines.
    userSession.getTrackingController().shoppingBasketUpdated();
  }
}
