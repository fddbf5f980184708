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
import co.obvanex.model.website.utils.Logger;
import co.obvanex.persistence.Domain;
import co.obvanex.persistence.utils.PersistenceCalendar;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import co.obvanex.model.DiscountManager;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.helpers.NumberHelper;
import co.obvanex.persistence.PersistenceManager;
import java.util.List;
import co.obvanex.persistence.Site;
import co.obvanex.persistence.TransactionPayment;
import java.sql.PreparedStatement;
import co.obvanex.drivers.PoSCommPort;
import java.io.IOException;
import java.util.TooManyListenersException;
import javax.comm.PortInUseException;
import javax.comm.UnsupportedCommOperationException;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.persistence.ListClassClsfn;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import co.obvanex.model.AbstractDiscountManager;
import co.obvanex.model.utils.helpers.HTMLHelper;
import co.obvanex.persistence.Customer;
import co.obvanex.persistence.TransactionRef;
import javax.servlet.http.HttpServletRequest;
import co.obvanex.model.utils.Quad;
import co.obvanex.persistence.Activity;
import co.obvanex.persistence.ActivityClsfn;
import co.obvanex.persistence.OrderTracking;
import co.obvanex.persistence.ListClass;
import co.obvanex.persistence.Article;
import co.obvanex.persistence.TransactionLine;
import co.obvanex.persistence.Transaction;
import co.obvanex.persistence.DiscountScheme;

/**
 * Basket model for the web site. performPostPaymentProcessing is static and works on the
 * ArticleConsoleModel passed to it, not on this instance.
 *
 * A web session's basket. It holds the transaction discount, redeemed vouchers, payment rows and
 * the transaction note, and keeps its notes and promotions in the database.
 *
 * Basket lines live in consoleTableModel; the columns used here are 1 description, 2 quantity, 4
 * unit price, 5 line total, 6 vendor article id, 17 wrapping, 20 message, 21 VAT code and 22 VAT
 * amount. Most methods skip the rows that discountManager marks as discount rows.
 */
public class ShoppingBasket implements ArticleConsoleModel, Serializable
{

  /**
   * Thrown by verifyBasket after it has already cut a row down to the stock on hand. It passes
   * only the article id, so its message is the generic sold-while-shopping text built by
   * BasketItemException. Being an inner class, it needs an enclosing basket, whose session
   * supplies the article description for that text.
   */
  public class BasketItemSoldOutException extends BasketItemException
  {
    public BasketItemSoldOutException(int vendorArticleId)
    {
      super(vendorArticleId);
    }
  }

  /**
   * Thrown by updateQuantity and checkAvailableQuantity when the requested quantity is more than
   * the stock. The stock level travels in the inherited qty field and shapes the message built by
   * the override below.
   */
  public class BasketItemNotEnoughItemsInStockException extends BasketItemException
  {
    private static final long serialVersionUID = -813455230842549303L;

    public BasketItemNotEnoughItemsInStockException(int vendorArticleId, double qtyInStock)
    {
      super(vendorArticleId, qtyInStock);
    }

    /**
     * Called from the BasketItemException constructor after qty has been assigned, so the stock
     * figure is already in place when the text is built. The stock level is truncated rather than
     * rounded: qty 3.7 gives "(3 in stock)", and 0.9 gives "(0 in stock)".
     */
    @Override
    protected String formatMessage(String currVendorArticleShortDesc)
    {
      return new StringBuilder("Sorry, there are not enough items in stock to fulfil your order (")
          .append(new BigDecimal(qty).intValue()).append(" in stock)").toString();
    }
  }

  private static final long serialVersionUID = -8927460209936276227L;
  
  public static final int ORDER_STATUS_SHOPPING_BASKET_CREATED = 10;
  
  public static final boolean REGISTER_EACH_PAGE_ACCESS = false;
  
  public static final int MAX_POST_CODE_LOOKUPS_PER_BASKET = 3;
  
  /**
   * Values for the deliveryVatMode argument of saveBasket1 and createOrUpdateTransaction. Zero
   * rate gives delivery no VAT and standard rate charges delivery at the site's standard VAT rate.
   * Any other value takes the branch that adds delivery first and applies the basket's blended VAT
   * fraction to the whole total.
   */
  public static final int VAT_MODE_ZERO_RATE                = 0;
  public static final int VAT_MODE_STANDARD_RATE            = 1;
  public static final int VAT_MODE_PERCENTAGE_OF_BASKET     = 2;
  
  /**
   * Supplies the web site (connections, settings, logging), the article detail lookups, the
   * exchange rate and the logged-in customer; nearly every method reaches the database through it.
   */
  UserSession userSession;
  
  /**
   * Transaction Id of transaction this basket will translate to. Only available after
   * the first save.
   */
  int transactionId = 0;
  
  /**
   * Payment reference id. The setter also copies it to the thank-you page attributes, and
   * markTransactionAsOnAccount writes this field into the header's payment_trans_id.
   */
  int ppTransId = 0;
  
  /**
   * Loaded by openTransaction from the header's transaction_sub_type_domain_id and written back
   * with the header by createOrUpdateTransaction.
   */
  private int transactionSubType;
  
  /**
   * Integer multiplier that addToConsole applies to the unit price it stores in column 4. The
   * pricing paths that read the rate through userSession.getExchangeRate() do not use it.
   */
  int exchangeRate = 1;
  
  /**
   * Created in the constructor around this basket. It decides which rows are discount rows and
   * gives each item row's price after the discounts applied so far. getDiscountDetails treats the
   * discount rows that follow an item row as belonging to that item.
   */
  WebDiscountManager discountManager;

  /**
   * When false, recalcTotalAmount subtracts discountAmount from the total. calcBasketTotals sets
   * it true once it has taken the percentage off, so the discount is not subtracted twice. Failed
   * promotion or voucher attempts set it false.
   */
  private boolean discountApplied = false;
  
  /**
   * Rows are Vectors built by addItem or addToConsole. Empty cells read as 0 through getIntValueAt
   * and getFloatValueAt, which most of the arithmetic here relies on.
   */
  DefaultSortTableModel consoleTableModel;
  
  /**
   * Grand total set by recalcTotalAmount: basket total plus delivery, less vouchers. It can go
   * below zero. isFullyPaidByVoucher and getOrderTotalIncVAT read it as last computed, without
   * recalculating.
   */
  float totalAmount = 0;
  
  float totalVatAmount = 0;
  
  float totalDeliveryCharge = 0;
  
  /**
   * Mirrored to the thank-you page attributes by its setter.
   */
  BigDecimal authorisedAmount = new BigDecimal(0);
  
  String quickpayEmailAddress = null;

  /**
   * Whole-number transaction discount percent. calcBasketTotals takes it off both the totals and
   * the VAT. applyTransactionLevelDiscount and recalcDiscountPercentage only raise it, while
   * removeTransactionDiscount puts it back to 0.
   */
  int discountPercentage = 0;
  
  float totalVoucherAmountPurchased = 0;
  
  /**
   * Cached Triplet of (item quantity, item total in session currency, VAT as a fraction of the net
   * total). It is replaced only when createOrUpdateTransaction calls setBasketTotals, so the
   * getters that read it reflect the last save.
   */
  private Triplet basketTotals = new Triplet(new Integer(0), new BigDecimal(0), new BigDecimal(0));
  
  /**
   * 0 means no region has been chosen. getCarriageRegionId then works one out on every call,
   * unless recalcCarraiageRegionOnLogin asks it to cache the result.
   */
  int carriageRegionId = 0;
  
  int transactionInfoId = 0;
  
  /**
   * Activity row id of the primary transaction note. It stays 0 until addTransactionNote inserts a
   * note with primaryNote true; after that, updateTransactionNote rewrites that row instead of
   * adding another. saveBasket1 writes transactionNote whenever it is not empty.
   */
  int transactionNoteId = 0; 
  String transactionNote = "";
  
  /**
   * Read through getPaymentAttempt, which returns the current value and then counts it up.
   */
  int paymentAttempt = 0;
  
  /**
   * Scheme behind the transaction-level discount. applyTransactionLevelDiscount sets it together
   * with the percentage, removeTransactionDiscount clears it, and createOrUpdateTransaction saves
   * it on the header.
   */
  private int discountSchemeId = 0;
  /**
   * Base-currency amount of the percentage discount. calcBasketTotals recomputes it only while
   * discountPercentage is above zero; discountAmountCurrency holds the same figure in the session
   * currency.
   */
  private float discountAmount = 0;
  private float discountAmountCurrency = 0;
 
  /**
   * Sum of the voucher values that applyVoucherCode has accepted. recalcTotalAmount and the order
   * total methods subtract it.
   */
  private float vouchersRedeemedTotal = 0;
  /**
   * Id of the last voucher applied; it is passed to saveTransaction with the header.
   */
  private int voucherId = 0;
  
  /**
   * Payment rows built by applyVoucherCode. Each holds 12 values: type, tendered, due, voucher id,
   * tendered currency id, currency amount, its rate, due currency id, its rate, change, card batch
   * id and date. createOrUpdateTransaction hands them to saveTransaction.
   */
  private Vector<Vector<Object>> paymentDetails = new Vector<Vector<Object>>();
  
  private int numPostCodeLookupsPerformed = 0;

  private float additionalDeliveryOptionsTotal = 0;
  /**
   * When above zero, getDeliveryCharge returns this ahead of any region or site charge.
   */
  private float fixedDeliveryCharge = 0;
  
  /**
   * Also-bought suggestions for the whole basket. getAllAlsoBoughtList rebuilds the list only
   * while alsoBoughtInvalidated is true, and basket edits set that flag.
   */
  private Vector allAlsoBoughtList = new Vector();
  private boolean alsoBoughtInvalidated = true;
  /**
   * When true and the customer is logged in, saveBasket checks whether a customer with the same
   * email already redeemed the current scheme. A hit removes the transaction discount; otherwise
   * the flag is cleared so the check is not repeated.
   */
  private boolean isUncheckedSingleUseDiscount = false;
  /**
   * Scheme type recorded with the transaction-level discount; it is set and cleared together with
   * discountSchemeId.
   */
  private int schemeTypeDomainId = 0;
  
  /**
   * Makes the next getCarriageRegionId ignore the cached region, recompute it and cache the new
   * value, and then clear this flag.
   */
  private boolean recalcCarraiageRegionOnLogin = false;
  
  // Set when the site removes VAT for VAT-exempt customers ('removeVatValuefromNoVatTransaction')
  // and the logged-in customer is exempt
  private boolean vatFreeBasket = false;
  
  /**
   * Set in updateExtras, calcBasketTotals and createOrUpdateTransaction when a basket that was VAT
   * free is found no longer to be so.
   */
  private boolean vatFreeBasketReverse = false;

  /**
   * Set by calculateLoyaltyPoints when a loyalty voucher would be earned but addVoucher is false;
   * each such calculation resets it first.
   */
  private boolean wouldHaveLoyaltyVoucher = false;
  
  //this is need to support combined promocodes
  private ArrayList<String> promocodes = new ArrayList<String>();
  
  public ShoppingBasket(UserSession userSession)
  {
    this.userSession = userSession;
    this.discountManager = new WebDiscountManager(this);  
    // Local copy that shadows the field. setDiscountPercentage stores it truncated to an int, so
    // 12.5 becomes 12.
    float discountPercentage = 0f;
    try
    {
      if (userSession.getWebSite().getPersistenceManager().getCustomer() != null)
      {
        // Row keys carry the customer table alias as a prefix, so the lookup key is that alias
        // followed by ".discount_percentage".
        String aliasPrefix = userSession.getWebSite().getPersistenceManager().getCustomer().getAlias() + ".";
        
        // Any failure here, including having no customer or no logged-in row, leaves the
        // percentage at 0.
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
      // An exempt customer on a site that removes VAT from such transactions gets a VAT-free
      // basket; calcBasketTotals then strips the VAT out of the line prices.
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
      // If the exemption check fails, for example because no customer is logged in, the basket
      // charges VAT.
      vatFreeBasket = false;
    }
    setDiscountPercentage((int)discountPercentage);
    // Marks the discount as applied, so recalcTotalAmount does not subtract discountAmount on top
    // of the percentage that calcBasketTotals already removes.
    setDiscountApplied(true);
    // The basket starts with an empty console table; lines arrive through add, addItem,
    // addToConsole or openTransaction.
    buildConsoleTableModel();
  }
  
  public UserSession getUserSession()
  {
    if(userSession != null)
      return userSession;
    else
      return null;
  }
  
  /**
   * Called after a login. The customer's own discount replaces the current one only if it is
   * higher, so a better promotion percentage already on the basket stays. With 10 from a promotion
   * and 5 for the customer, 10 stays; with 15 for the customer, 15 is set.
   */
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
        // Leaving the VAT-free state puts VAT back on the lines through removeVatFreeLines, which
        // also saves the basket.
        if(vatFreeBasket){
          removeVatFreeLines(null);
        }
        vatFreeBasket = false; 
      }
      if(customerDiscountPercentage > getDiscountPercentage())
      {
        setDiscountPercentage((int)customerDiscountPercentage);
        setDiscountApplied(true);
      }
    }
  }
  
  /**
   * Replaces the table, so every row, discount rows included, is dropped. The headings come from
   * TransactionManager.createConsoleTableHeadings, the same headings
   * getDiscountSchemesForVendorArticle uses when it restores rows.
   */
  public void buildConsoleTableModel()
  {
    Vector<Object> dataRows = new Vector<Object>();
    Vector<String> dataHdrs = TransactionManager.createConsoleTableHeadings();
    consoleTableModel = new DefaultSortTableModel(dataRows, dataHdrs);
  }
  
  /**
   * Expects transLineId to be the column 9 value in getConsoleTableModel()
   */
  public void incrementTransLineQty(int transLineId, int additionalQty) throws Exception, BasketItemSoldOutException, BasketItemNotEnoughItemsInStockException
  {
    // Only the first row with the matching line id changes. Unsaved rows hold null in column 9,
    // which reads as 0, so a transLineId of 0 would match them. A new quantity of 0 or less, such
    // as 2 plus -2, removes the row through updateQuantity. If no row matches, nothing changes.
    for (int row = 0; row < getConsoleTableModel().getRowCount(); row++) 
    {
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
    // Column 14 holds the classification id, used for the stock lookup; column 6 holds the vendor
    // article id, used for the order type and for removal.
    int vendorArticleClsfnId = getIntValueAt(row, 14);
    int vendorArticleId = getIntValueAt(row, 6);
    
    // A zero or negative quantity removes the row instead; removeItem saves and commits on its own
    // connection.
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
      
      // Stock is enforced only when the site does not always allow out-of-stock sales, and then
      // only for in-stock-only articles; other order types accept any quantity here.
      if (!userSession.getWebSite().isAllwaysAllowSalesOfOutOfStockItems())
      {
        if (quantity > availQty)
        {
          if (orderTypeDomainId == ArticleDetail.ORDER_TYPE_IN_STOCK_ONLY)
            throw new BasketItemNotEnoughItemsInStockException(vendorArticleId, availQty);
        }
      }
      
      float itemPrice = getFloatValueAt(row, 4);
      
      getConsoleTableModel().setValueAt(new Integer(quantity), row, 2);
      // The line total becomes quantity times unit price, rounded half-even to 2 places: 3 × 4.99
      // gives 14.97.
      getConsoleTableModel().setValueAt(new BigDecimal(quantity*itemPrice).setScale(2, BigDecimal.ROUND_HALF_EVEN), row, 5);

      // saveBasket reapplies the discounts and rewrites the stored transaction on the same
      // connection, so the quantity change and the save commit or roll back together.
      saveBasket(conn);
      
      conn.commit();
    }
    catch(Exception exc)
    {
      // The table row has already changed in memory; only the database work is undone before the
      // exception is rethrown.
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
    // The message price is the domain value of the message type; the item and wrapping prices are
    // looked up in the next overload.
    float messagePrice = userSession.getArticleDetail().getDomainValue(messageTypeDomainId);
    
    return add(parentVendorArticleId, vendorArticleId, vendorArticleClsfnId, quantity,
      wrappingTypeDomainId, messageTypeDomainId, message, messagePrice);
  }

  public int add(int parentVendorArticleId, int vendorArticleId, int vendorArticleClsfnId, int quantity,
      int wrappingTypeDomainId, int messageTypeDomainId, String message, float messagePrice) throws Exception, BasketItemSoldOutException, BasketItemNotEnoughItemsInStockException
  {    
    // The price is looked up for the parent/child article pair and narrowed to float.
    float itemPrice = (float)userSession.getArticleDetail().getItemPrice(parentVendorArticleId, vendorArticleId);
    float wrappingPrice = userSession.getArticleDetail().getDomainValue(wrappingTypeDomainId);
    
    // Index -1 records no basket position in column 31.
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
      // add(conn, ...) saves and commits. On failure the rollback is attempted, and the original
      // exception is rethrown even if the rollback itself fails.
      newId = add(conn, index, parentVendorArticleId, vendorArticleId, vendorArticleClsfnId, quantity, itemPrice,
        wrappingTypeDomainId, wrappingPrice, messageTypeDomainId, message, messagePrice);
    }
    catch(Exception exc)
    {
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
    
    // Runs after the new line is committed and the connection released. If stock no longer covers
    // the basket, quantities are trimmed and BasketItemSoldOutException escapes instead of the new
    // id being returned.
    verifyBasket();
    
    return newId;
  }
  
  public int add(Connection conn, int index, int parentVendorArticleId, int vendorArticleId, int vendorArticleClsfnId,
    int quantity, float itemPrice, int wrappingTypeDomainId, float wrappingPrice,
    int messageTypeDomainId, String message, float messagePrice) throws Exception, BasketItemSoldOutException, BasketItemNotEnoughItemsInStockException
  {
    // A fixed line price of 0 makes addItem price the line by quantity.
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
    // addDescriptions true fills in the code, description and VAT from the article. The row is
    // appended to the end of the table whatever index says; index is only stored in column 31.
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
    
    // Reads column 9 of the table's last row after the save; a value that is still null reads as
    // 0.
    return getIntValueAt(this.getConsoleTableModel().getRowCount()-1, 9);
  }
  
  public int addItem(int index, int parentVendorArticleId, int vendorArticleClsfnId, int vendorArticleId, int quantity, float itemPrice,
  int wrappingTypeDomainId, float wrappingPrice, int messageTypeDomainId, String message, float messagePrice, boolean addDescriptions) 
      throws SQLException
  {
    // Non-fixed-price form: passes 0 as fixedQtyPrice.
    return addItem(index, parentVendorArticleId, vendorArticleClsfnId, vendorArticleId, quantity, itemPrice, 0,
      wrappingTypeDomainId, wrappingPrice, messageTypeDomainId, message, messagePrice, addDescriptions);
  }

  public int addItem(int index, int parentVendorArticleId, int vendorArticleClsfnId, int vendorArticleId, int quantity, float itemPrice,
      float fixedQtyPrice, int wrappingTypeDomainId, float wrappingPrice, int messageTypeDomainId, String message, float messagePrice,
      boolean addDescriptions) 
          throws SQLException
  {
    // Non-voucher form: passes isVoucher false, so the row is described from the article.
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
    
    // Wrapping and message prices are each rounded to 2 places and then summed. Here they are
    // charged once per line, not once per unit.
    BigDecimal extrasPrice = new BigDecimal(wrappingPrice).setScale(2, BigDecimal.ROUND_HALF_EVEN).add(new BigDecimal(messagePrice).setScale(2, BigDecimal.ROUND_HALF_EVEN));
    BigDecimal qtyPrice = new BigDecimal(fixedQtyPrice).setScale(2, BigDecimal.ROUND_HALF_EVEN);
                              
    // No fixed price given: price the line by quantity plus extras
    if (fixedQtyPrice < .002)
    {
      // Example: quantity 3 at 2.50 with wrapping 1.00 and message 0.50 gives 7.50 + 1.50 = 9.00.
      // A fixed price of at least 0.002 is used as given instead.
      qtyPrice = new BigDecimal(quantity*itemPrice).setScale(2, BigDecimal.ROUND_HALF_EVEN).add(extrasPrice);
    }
    
    // This connection is used only for lookups, so nothing is committed; the row is added only to
    // the in-memory table.
    Connection conn = null;
    
    try
    {
      conn = userSession.getWebSite().getConnection();
      
      double vatAmnt = 0;
      
      Integer articleType = new Integer(Article.ARTICLE_TYPE_STANDARD_ARTICLE);
      
      Integer vatCodeDomainId = new Integer(0);
      
      try
      {
        // Fallback VAT code. A lookup failure is logged and leaves 0. With addDescriptions true on
        // a non-voucher row, the article row's VAT code replaces it.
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
          // A missing parent is resolved from the classification, so the article row lookup has
          // the pair it needs.
          if(parentVendorArticleId <= 0)
            parentVendorArticleId = VendorArticleClsfn.getParentVendorArticleId(conn, vendorArticleClsfnId);
          
          Hashtable<String, Object> articleRow = null;
          
          // With no vendor article id but a classification id, the article row is found by
          // classification alone.
          if(vendorArticleId <= 0 && vendorArticleClsfnId > 0)
            articleRow = userSession.getArticleDetail().getRow(conn, 0, 0, vendorArticleClsfnId);
          else
            articleRow = userSession.getArticleDetail().getRow(conn, parentVendorArticleId, vendorArticleId, 0);
          
          dataRow.add(0, articleRow.get("vendor_article_code"));
          dataRow.add(1, articleRow.get("vendor_article_short_desc"));
          
          vatCodeDomainId = (Integer)articleRow.get("vat_code_domain_id");
          articleType = (Integer)articleRow.get("article_type_domain_id");
  
          // VAT is worked out on the full line charge. The quantity price already includes the
          // extras, while a fixed price gets them added, so a fixed 20.00 with extras of 1.50 is
          // taxed on 21.50.
          float priceToUse = (fixedQtyPrice < .002 ? qtyPrice : qtyPrice.add(extrasPrice)).floatValue();
          // Trade sites hold net prices, so calcVat is told that the price excludes VAT.
          boolean netPriceMode = userSession.getWebSite().getWebsiteMode() == WebSite.MODE_TRADE ? true : false;
          vatAmnt = TransactionManager.calcVat(conn, vendorArticleId, vatCodeDomainId.intValue(), priceToUse, netPriceMode, true);
        }
        else
        {
          dataRow.add(0, null);
          // Voucher rows carry no article code and a description naming the loyalty-points
          // threshold; their VAT amount stays 0.
          dataRow.add(1, new StringBuilder("Voucher: ").append(userSession.getWebSite().getPersistenceManager().getCustomerSite().getPointsToGenerateVoucher()).append(" Loyalty Points").toString());
        }
      }
      else
      {
        // Bare rows, as used for the trial basket in getDiscountSchemesForVendorArticle, get blank
        // text and no VAT amount.
        dataRow.add(0, "");
        dataRow.add(1, "");
      }
  
      // Column layout from here: 2 quantity, 3 zero, 4 unit price, 5 line total, 6 vendor article
      // id, 7 line type, 9 trans_line_id, 14 classification id, 15 base unit price, 16 and 17
      // wrapping type and price, 18 to 20 message type, text and price, 21 VAT code, 22 VAT
      // amount, 23 article type, 30 the vendor article id again and 31 the basket index. The
      // remaining columns start null.
      dataRow.add(2, new Integer(quantity));
      dataRow.add(3, new Integer(0));
      dataRow.add(4, new BigDecimal(itemPrice).setScale(2, BigDecimal.ROUND_HALF_EVEN));
      dataRow.add(5, qtyPrice);
      dataRow.add(6, new Integer(vendorArticleId));
      dataRow.add(7, new Integer(TransactionLine.TYPE_SALE));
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
      // Stored unrounded; calcBasketTotals later overwrites column 22 with a value rounded to 2
      // places.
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
      
      // The row count after the append, which is the new row's index plus one, not a line id.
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
      // Opens, saves, commits and releases its own connection; any failure is rolled back and
      // rethrown.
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
    // With discount calculation switched off, the basket is saved with its rows restored to their
    // undiscounted state.
    if (userSession.getWebSite().isEnableDiscountCalculations())
    {
      if(userSession.isLoggedIn() && isUncheckedSingleUseDiscount)
      {
        // The check matches by email across every customer that shares it.
        if(checkUserAgainstPromoCode(conn, userSession.getLoggedInCustomerEmailAddress(), discountSchemeId))
        {
          removeTransactionDiscount();
        }
        else
        {
          isUncheckedSingleUseDiscount = false;
        }
      }
      
      // Rebuilds the discount rows from the current item rows before the stored promotion codes
      // are layered on top.
      discountManager.applyAllDiscountSchemes(conn);
       
      //There would be more than one promocode
      for(int i=0; i<promocodes.size(); i++) {
        // Only article-based codes are kept in promocodes; transaction-level codes live on through
        // discountPercentage. Each stored code is reapplied with saveBasket false, so
        // applyPromotionCode does not call back into saveBasket. ignoreSingleUseCheck is true, so
        // a single-use code that passed its check when entered is neither rejected nor stamped
        // again.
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
  
    // Writes the header and lines once the discounts are settled.
    saveBasket1(conn);
  }
  
  public void saveBasket1(Connection conn) throws Exception
  {
    saveBasket1(conn, VAT_MODE_STANDARD_RATE);
  }
  
  public void saveBasket1(Connection conn, int deliveryVatMode) throws Exception
  {
    // If the stored transaction already has a payment id, transactionId drops to 0, so a fresh
    // transaction is created instead of the paid one being altered.
    if(transactionId > 0)
    {
      ensureTransactionNotHadPaymentProcessed(conn);
    }

    // Checked again because the call above can zero the id. Only an existing unpaid transaction
    // has its sub-entities deleted before the rewrite.
    if(transactionId > 0)
    {
      TransactionManager.deleteTransactionSubEntities(conn, transactionId, true, userSession.getWebSite());
    }
    // Computes the totals, VAT and delivery charge, writes the header and returns the id this
    // basket now owns.
    transactionId = createOrUpdateTransaction(conn, deliveryVatMode);
    // Reads the voucher linked to any line of this transaction as (voucher id, amount, line id)
    // before the lines are saved again; the result is null when there is none.
    Triplet voucher = correctVoucherLines(conn, null, transactionId, true);

    TransactionManager.saveTransactionLines(conn, userSession.getWebSite().getPersistenceManager(), getConsoleTableModel(),
      discountManager, transactionId, false, true, null, 0, false);
    
    // After the save, the voucher is pointed at the transaction's voucher line.
    // correctVoucherLines commits on this connection itself.
    if (voucher != null)
      voucher = correctVoucherLines(conn, voucher, transactionId, false);
      
    // A note is written or updated only when it is not empty, and that happens on its own
    // connection.
    if (!transactionNote.equals(""))
      updateTransactionNote();
    
    userSession.getTrackingController().shoppingBasketUpdated();
  }

		
	
	public Triplet getDiscountSchemesForVendorArticle(int vendorArticleId) throws Exception {		
		Triplet triplet = null;
		Connection conn = null;
		try {
			conn = userSession.getWebSite().getConnection();
			triplet = getDiscountSchemesForVendorArticle(conn, vendorArticleId);			 
		}
		finally {
			userSession.getWebSite().releaseConnection(conn);
		}
		return triplet;
	}
	public Triplet getDiscountSchemesForVendorArticle(Connection conn, int vendorArticleId) throws Exception {
		return getDiscountSchemesForVendorArticle(conn, -1, vendorArticleId);
	}
	
	public Triplet getDiscountSchemesForVendorArticle(int parentVendorArticleId, int vendorArticleId) throws Exception {	
		Triplet triplet = null;
		Connection conn = null;
		try {
			conn = userSession.getWebSite().getConnection();
			triplet = getDiscountSchemesForVendorArticle(conn, parentVendorArticleId, vendorArticleId);			 
		}
		finally {
			userSession.getWebSite().releaseConnection(conn);
		}
		return triplet;
	}
	
	/**
	 * Prices the article at quantity 1, using the site's price for the pair, its classification
	 * under the site root and an exchange rate of 1.
	 */
	public Triplet getDiscountSchemesForVendorArticle(Connection conn, int parentVendorArticleId, int vendorArticleId) throws Exception {
		float unitPrice = 0;
		float basePrice = 0;
		int vendorArticleClsfnId = 0;

		unitPrice = (float) (userSession.getArticleDetail().getItemPrice(conn, parentVendorArticleId, vendorArticleId));						
		basePrice = unitPrice;
		
		vendorArticleClsfnId = VendorArticleClsfn.getVendorArticleClsfnId(conn, parentVendorArticleId, vendorArticleId, userSession.getWebSite().getRootId());
		
		return getDiscountSchemesForVendorArticle(conn, vendorArticleId, 1, unitPrice, 
																	   basePrice, vendorArticleClsfnId, 1);

	}

	
	
	public Triplet getDiscountSchemesForVendorArticle_OLD_DEPRECATED(Connection conn, int parentVendorArticleId, int vendorArticleId) throws Exception {
		float unitPrice = 0;
		float basePrice = 0;
		int vendorArticleClsfnId = 0;
		Statement stmt = null;
		try {
			String sql = " SELECT distinct va.price,"+
									   " vac.override_price,"+
									   " vac.vendor_article_clsfn_id " +												
										" FROM  vendor_article va  "+
										" inner join article a on a.article_id = va.article_id "+
										" inner join master_article_index mai on mai.vendor_article_id = va.vendor_article_id and mai.root_vendor_article_id = "+userSession.getWebSite().getRootId()+
										" inner join vendor_article_clsfn vac on vac.vendor_article_id2 = mai.master_vendor_article_id    "+

										"";
										
			if (parentVendorArticleId > 0) {
				sql += " and vac.vendor_article_id1 = "+parentVendorArticleId;
			}
			else {
				sql += " inner join master_clsfn_index mci on mci.vendor_article_id = vac.vendor_article_id1 "+
									" and mci.root_vendor_article_id = "+userSession.getWebSite().getRootId()+
									" where va.vendor_article_id = "+vendorArticleId;
	 
			}
			
			stmt = conn.createStatement();
			
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next()) {
				BigDecimal price = new BigDecimal(rs.getFloat(1)).setScale(2, 6);
				BigDecimal ovPrice = new BigDecimal(rs.getFloat(2)).setScale(2, 6);
				unitPrice = (ovPrice != null && ovPrice.doubleValue() != 0.0) ? ovPrice.floatValue() : price.floatValue();
				basePrice = unitPrice;
				vendorArticleClsfnId  = rs.getInt(3);						

			}
		}
		catch(Exception ee) {
			ee.printStackTrace();
			throw ee;
		}
		finally {
			try { stmt.close(); } catch (Exception e) {}
		}
	
		System.out.println("unitPriceBEFORE: "+unitPrice);
		
		unitPrice = (float) (userSession.getArticleDetail().getItemPrice(parentVendorArticleId, vendorArticleId));
		basePrice = unitPrice;		
		
		System.out.println("unitPriceAFTER: "+unitPrice);

		
		return getDiscountSchemesForVendorArticle(conn, vendorArticleId, 1, unitPrice, 
																	   basePrice, vendorArticleClsfnId, 1);

	}
	
	public Triplet getDiscountSchemesForVendorArticle(int vendorArticleId, int quantity,
	   		  																															float unitPrice,
	   		  																															float basePrice,
	   		  																															int vendorArticleClsfnId) throws Exception {
		return getDiscountSchemesForVendorArticle(vendorArticleId, quantity, unitPrice, 
				  													 basePrice, vendorArticleClsfnId, 1);
	}
	
	public Triplet getDiscountSchemesForVendorArticle(int vendorArticleId, int quantity,
	  		  																					float unitPrice,
	  		  																					float basePrice,
	  		  																					int vendorArticleClsfnId,
	  		  																					float currExchangeRate) throws Exception {
		return getDiscountSchemesForVendorArticle(null, vendorArticleId, quantity, unitPrice, 
				  													 basePrice, vendorArticleClsfnId, currExchangeRate);
	}
	
	public Triplet getDiscountSchemesForVendorArticle(Connection conn, int vendorArticleId, int quantity,
	  																					float unitPrice,
	  																					float basePrice,
	  																					int vendorArticleClsfnId,
	  																					float currExchangeRate) throws Exception {
		Triplet discountDetails = null;
		boolean useMyOwnConn = false;
		// Opens a connection only when given none, and releases only a connection it opened.
		if (conn == null) useMyOwnConn = true;
		try {
		
			if (useMyOwnConn) {
				conn = userSession.getWebSite().getConnection();
			}
			
			//
			// save virtual basket
			//
			Vector dataRows = TransactionManager.getTableModelDataRows(getConsoleTableModel());	
			// The rows and headings captured here are what the finally block puts back, so the
			// caller's basket reappears after the trial calculation.
			Vector dataHdrs = TransactionManager.createConsoleTableHeadings();
				
			int maxLoop = 999999;
			int loopCount = 0;
			// Each pass removes the last row until the table is empty. The next pass adds a single
			// bare row for the article, applies the schemes and reads its discounts. A 3-row
			// basket takes 3 removals and returns on the fourth pass, so the result reflects the
			// article on its own.
			while (true) {
				if (getConsoleTableModel().getRowCount() <= 0) {
					try {
					// Added without descriptions or VAT, with the given quantity and unit price
					// and no extras.
					addItem(-1, 0, vendorArticleClsfnId, vendorArticleId, quantity, unitPrice, 0, 0.0F, 0, "", 0.0F, false);
					discountManager.applyAllDiscountSchemes(conn);
					// Reads the discounts on that single row, passing the connection so that
					// getDiscountDetails opens none of its own.
					discountDetails = getDiscountDetails(conn, vendorArticleId, -1, currExchangeRate);
					} finally {
						// restore virtual basket
						getConsoleTableModel().setDataVector(dataRows, dataHdrs);
					}
					return discountDetails;
				}
				else {									
					getConsoleTableModel().removeRow(getConsoleTableModel().getRowCount()-1);
				}
				if (loopCount++ > maxLoop) throw new Exception("MAX LOOP REACHED ShoppingBasket.getDiscountSchemesForVendorArticle()");
			}
		}
		catch (Exception ere) {
			throw ere;
		}
		finally {
			if (useMyOwnConn) {
				try { userSession.getWebSite().releaseConnection(conn); } catch (Exception e) {}
			}
		}

	}
	
	public Triplet getDiscountDetails(int vendorArticleId, int targetRow) throws Exception {
		return getDiscountDetails(vendorArticleId, targetRow, 1);
	}
	
	public Triplet getDiscountDetails(int vendorArticleId, int targetRow, float currExchangeRate) throws Exception {
		return getDiscountDetails(null, vendorArticleId, targetRow, currExchangeRate);
	}
	
	/**
	 * Matches non-discount rows by vendor article (-1 for any) and by row (-1 for any). The price
	 * is the matched row's quantity price after discounts, so with several matches the last one
	 * wins, while the scheme ids and descriptions from all matches accumulate.
	 */
	public Triplet getDiscountDetails(Connection conn, int vendorArticleId, int targetRow, float currExchangeRate) throws Exception {
		// With no connection given, one is opened for each description lookup and released
		// straight afterwards.
		boolean iOwnConnection = (conn == null);
		
		ArrayList<Integer> discountSchemeIds = new ArrayList<Integer>(); 
		ArrayList<String> discountSchemeDescs = new ArrayList<String>();
		float price = 0;
		
		int outerMaxLoop = 999999;
		int outerLoopCount = 0;
		for (int row = 0; row < consoleTableModel.getRowCount(); row++) {
			
			if  (!discountManager.isDiscountRow(row)) {
			
				int rowVendorArticleId = ((Integer)consoleTableModel.getValueAt(row, 6)).intValue();
				
				if (vendorArticleId == -1 || rowVendorArticleId == vendorArticleId) {							
					if (targetRow == -1 || row == targetRow) {

						price = discountManager.getQtyPriceIncludingDiscountsSoFar(row, currExchangeRate);
						
						// collect the discount rows that follow this item row
						int maxLoop = 999999;
						int loopCount = 0;
						// Discount rows that follow an item row belong to it. The walk stops at
						// the next item row and steps back one, so the outer loop's increment
						// lands on that item. For rows [A, discount, discount, B], matching A
						// collects rows 1 and 2, and the outer loop resumes at B.
						while (row < consoleTableModel.getRowCount() -1) {
							row++;
							if	(!discountManager.isDiscountRow(row)) { row--; break; }
							// Column 10 of a discount row holds its scheme id.
							int currDiscountSchemeId =  ((Integer)consoleTableModel.getValueAt(row, 10)).intValue();
							
							if (conn == null && iOwnConnection) conn = userSession.getWebSite().getConnection();							
							try {																		
								String desc = userSession.getWebSite().getPersistenceManager().getDiscountScheme().getDescription(conn, currDiscountSchemeId);
								discountSchemeIds.add(new Integer(currDiscountSchemeId));
								discountSchemeDescs.add(desc);
								
							}
							finally {
								if (conn != null && iOwnConnection) {
									userSession.getWebSite().releaseConnection(conn);
									conn = null;
								}
							}
							
							if (loopCount++ > maxLoop) throw new Exception("MAX LOOP REACHED1 ShoppingBasket.getDiscountDetails()");
						}
					}
				}			
			}
			if (outerLoopCount++ > outerMaxLoop) throw new Exception("MAX LOOP REACHED2 ShoppingBasket.getDiscountDetails()");
		}
		
		// The price is rounded half-even (rounding mode 6) to 2 places. With no match it is 0.00
		// and both lists are empty.
		return new Triplet(discountSchemeIds, discountSchemeDescs, new BigDecimal(price).setScale(2, 6));

		
	}
	
	/**
	 * Returns the first row whose column 9 matches, or -1. Unsaved rows read as id 0.
	 */
	public int getRow(int transLineId) {
		for	(int row = 0; row < getConsoleTableModel().getRowCount(); row++) {
			int rowTransLineId = getIntValueAt(row, 9);						
			if (transLineId == rowTransLineId) {
				return row;
			}
		}
		return -1;
	}
		
	public void updateExtras(int transLineId, 					
																				 		   int parentVendorArticleId, 
																				 		   int vendorArticleId, 
																				 		   int vendorArticleClsfnId,
																				 		   int wrappingTypeDomainId,
																				 		   int messageTypeDomainId,
																				 		   String message) throws Exception {
																				 			   
			float messagePrice = userSession.getArticleDetail().getDomainValue(messageTypeDomainId);																				 			   																				 			   																														  			   
			updateExtras(transLineId, parentVendorArticleId, vendorArticleId, vendorArticleClsfnId, 
									  wrappingTypeDomainId, messageTypeDomainId, message, messagePrice);
  }
	
	public void updateExtras(int transLineId, 					
				   									 int parentVendorArticleId, 
				   									 int vendorArticleId, 
				   									 int vendorArticleClsfnId,
				   									 int wrappingTypeDomainId,
				   									 int messageTypeDomainId,
				   									 String message,
				   									 float messagePrice) throws Exception {		
		// The wrapping price comes from the wrapping type's domain value.
		float wrappingPrice = userSession.getArticleDetail().getDomainValue(wrappingTypeDomainId);		
		updateExtras(transLineId, parentVendorArticleId, vendorArticleId, vendorArticleClsfnId, 
							  wrappingTypeDomainId, wrappingPrice, messageTypeDomainId, message, messagePrice);
	}

	public void updateExtras(int transLineId, 					
											 				   int parentVendorArticleId, 
											 				   int vendorArticleId, 
											 				   int vendorArticleClsfnId,
											 				   int wrappingTypeDomainId,
											 				   float wrappingPrice,
											 				   int messageTypeDomainId,
											 				   String message,
											 				   float messagePrice) throws Exception {

		// Extras can only be changed on a basket that has been saved at least once.
		if (transactionId == 0) {
			throw new Exception("No shopping basket");						
		}
																						 				
		for	(int row = 0; row < getConsoleTableModel().getRowCount(); row++) {
			
			int rowTransLineId = getIntValueAt(row, 9);
			int quantity       = getIntValueAt(row, 2);
			float itemPrice = getFloatValueAt(row, 4);
			
			// The VAT-free state is worked out again for every row visited, not once per call.
			if (userSession.getWebSite().getremoveVatValuefromNoVatTransaction() && userSession.getWebSite().getPersistenceManager().getCustomer().isCustomerVatExempt(userSession.getLoggedInCustomerId())) {
				vatFreeBasket = true;
			}
			else {
				if(vatFreeBasket){
					vatFreeBasketReverse = true;
				}
				vatFreeBasket = false;
			}
			
			// For an exempt customer, VAT at code T1 is taken out of the target row's wrapping and
			// message prices before they are stored. Prices at or below 0.002 are left as they
			// are.
			if(vatFreeBasket && transLineId == rowTransLineId){
				int vatCode = Domain.VAT_CODE_T1;
				Connection conn = userSession.getWebSite().getConnection();
				try {
					if(wrappingPrice > 0.002){
						wrappingPrice -= TransactionManager.calcVat(conn, vendorArticleId, vatCode, wrappingPrice, false, true);
					}
					if(messagePrice > 0.002){
						messagePrice -= TransactionManager.calcVat(conn, vendorArticleId, vatCode, messagePrice, false, true);
					}
				} finally {
					userSession.getWebSite().releaseConnection(conn);
				}
			}
			
			// Extras count once per line here: quantity 2 at 5.00 with wrapping 1.00 gives 11.00.
			BigDecimal extrasPrice = new BigDecimal(wrappingPrice).setScale(2, 6).
							add(new BigDecimal(messagePrice).setScale(2, 6));
			BigDecimal qtyPrice    = new BigDecimal(quantity * itemPrice).setScale(2, 6).
																 add(extrasPrice);																 		
																 		 
			// Only the first row with the matching line id is changed. If none matches, nothing is
			// saved and no error is raised.
			if (transLineId != rowTransLineId) continue;
			
			getConsoleTableModel().setValueAt(qtyPrice, row, 5);				
			
			//
			//	wrapping
			//
			getConsoleTableModel().setValueAt(new Integer(wrappingTypeDomainId), row, 16);
			getConsoleTableModel().setValueAt(new BigDecimal(wrappingPrice).setScale(2, 6), row, 17);
			//
			// message
			//
			getConsoleTableModel().setValueAt(new Integer(messageTypeDomainId), row, 18);				
			getConsoleTableModel().setValueAt(new BigDecimal(messagePrice).setScale(2, 6), row, 20);
			getConsoleTableModel().setValueAt(message, row, 19);
			
			// Saves on its own connection and commits, rolling back and rethrowing on failure; the
			// loop then stops.
			Connection conn = userSession.getWebSite().getConnection();
			try {
				saveBasket(conn);				
				conn.commit();
			}
			catch (Exception e) {
				conn.rollback();
				throw e;
			}
			finally {
				userSession.getWebSite().releaseConnection(conn);
			}
			
			break;
		}
	}

	public int createOrUpdateTransaction(Connection conn) throws Exception {
		// Uses mode 1, which charges delivery VAT at the standard rate.
		return createOrUpdateTransaction(conn, 1);	
	}
	
	public int createOrUpdateTransaction(Connection conn, int deliveryVatMode) throws Exception {
		
		int newId = 0; // transactionId
		float exchageRate = userSession.getExchangeRate();
		PersistenceCalendar cal = new PersistenceCalendar();
		Date dateToday = cal.getTime();
		
		boolean vatIncluded = userSession.getWebSite().getWebsiteMode() != WebSite.MODE_TRADE;
		
		// Recalculates and caches the basket totals, which also refreshes the VAT amounts in
		// column 22 and discountAmount.
		setBasketTotals(exchageRate);
		int items = ((Integer)getBasketTotals().get(0)).intValue();
		float itemsTotal = ((BigDecimal)getBasketTotals().get(1)).floatValue();
		
		// Adding back discountAmount gives the subtotal before the discount. Goods of 100.00 at
		// 10% leave itemsTotal 90.00 and discountAmount 10.00, so subTotalItems is 100.00.
		float subTotalItems = new BigDecimal(itemsTotal).setScale(2, 6).add(new BigDecimal(discountAmount).setScale(2, 6)).floatValue();									
		float subTotalVouchers = 0;
		
		float deliveryCharge = 0;
		float currExchangeRate = userSession.getExchangeRate();
		
		// No voucher subtotal is included, so the total starts as the item total.
		float total = new BigDecimal(subTotalVouchers + itemsTotal).setScale(2, 6).floatValue();
		
		float vatPercentage = 0;			
		float vatAmount = 0;			
		if (deliveryVatMode == 1 || 
				deliveryVatMode == 0) {
			
			Logger.writeToDebugLog("debut.txt", "         total: "+total);

			// Calls calcBasketTotals again, repeating its row pass and its writes, only to read
			// the VAT fraction.
			vatPercentage = ((BigDecimal)calcBasketTotals(currExchangeRate).get(2)).floatValue();
			
			Logger.writeToDebugLog("debut.txt", "         vatPercentage: "+vatPercentage);
			
			boolean netPriceMode = userSession.getWebSite().getWebsiteMode() == WebSite.MODE_TRADE;
			// With net prices, VAT is total times fraction: 100.00 × 0.2 = 20.00. With gross
			// prices, VAT is the part already inside the total: 120.00 − 120.00 / 120 × 100 =
			// 20.00.
			if (netPriceMode)
				vatAmount = new BigDecimal(total * vatPercentage).setScale(2, 6).floatValue();
			else
				vatAmount = new BigDecimal(total - total / (100.0F + vatPercentage * 100.0F) * 100.0F).setScale(2, 6).floatValue();
		
			Logger.writeToDebugLog("debut.txt", "         vatAmount: "+vatAmount);
			
			// Delivery is priced on the total in base currency and then converted back. A 90.00
			// total at rate 1.5 is priced as 60.00, and a 5.00 charge becomes 7.50.
			deliveryCharge = getDeliveryCharge(total / userSession.getExchangeRate());				
			deliveryCharge = new BigDecimal(deliveryCharge * currExchangeRate).setScale(2, 6).floatValue();
		
			Logger.writeToDebugLog("debut.txt", "         deliveryCharge: "+deliveryCharge);
			
			
			
			// Standard mode uses the site's standard VAT percentage divided by 100; zero mode uses
			// 0.
			float deliveryChargeVATRate = vatPercentage;
			if (deliveryVatMode == 1) {
				deliveryChargeVATRate = Domain.getStandardRateVAT(conn) / 100.0F;
			}
			else if (deliveryVatMode == 0) { 
				deliveryChargeVATRate = 0;
			}
			
			Logger.writeToDebugLog("debut.txt", "         deliveryChargeVATRate: "+deliveryChargeVATRate);
			
			// Retail totals include VAT, so the delivery VAT is extracted rather than added: a
			// 6.00 charge at 0.2 carries 1.00, whereas on a trade site it is 1.20 on top.
			float deliveryChargeVAT = deliveryCharge * deliveryChargeVATRate;
			if (deliveryVatMode == 0) {
				deliveryChargeVAT = 0;
			}
			else if (vatIncluded) deliveryChargeVAT = deliveryCharge - deliveryCharge / (100.0F + deliveryChargeVATRate * 100.0F) * 100.0F;
		
			Logger.writeToDebugLog("debut.txt", "         deliveryChargeVAT: "+deliveryChargeVAT);
			
			
			//
			// a VAT-exempt customer pays no VAT on the delivery charge
			//
			if (userSession.getWebSite().getremoveVatValuefromNoVatTransaction() && userSession.getWebSite().getPersistenceManager().getCustomer().isCustomerVatExempt(userSession.getLoggedInCustomerId())) {
				vatFreeBasket = true;
			}
			else {
				if(vatFreeBasket){
					vatFreeBasketReverse = true;
				}
				vatFreeBasket = false;
			}
			
			if(vatFreeBasket){
				deliveryChargeVAT = 0.0F;
			}
						
			// Total and VAT now include delivery; the VAT is rounded half-even to 2 places.
			total += deliveryCharge;
			vatAmount += deliveryChargeVAT;
			vatAmount = new BigDecimal(vatAmount).setScale(2, 6).floatValue();
			
			Logger.writeToDebugLog("debut.txt", "         total: "+total+"    vatAmount: "+vatAmount);
			
			
		}
		else {
			// Other modes add delivery first and apply the blended basket fraction to the whole
			// total, with no extraction for gross prices.
			deliveryCharge = getDeliveryCharge(total / currExchangeRate);
			deliveryCharge = new BigDecimal(deliveryCharge * currExchangeRate).setScale(2, 6).floatValue();
			total += deliveryCharge;
			vatPercentage = ((BigDecimal)calcBasketTotals(currExchangeRate).get(2)).floatValue();
			vatAmount = new BigDecimal(total * vatPercentage).setScale(2, 6).floatValue();
		}
		
		int currencyId = userSession.getCurrencyId();		
		
		// A payment recorded since the last check turns this write into a new transaction.
		if (transactionId > 0)
			ensureTransactionNotHadPaymentProcessed(conn);

		int internetPaymentNo = 0;
		boolean transactionComplete = false;
		int customerId = userSession.getLoggedInCustomerId();
		// The header carries the voucher payment rows, the transaction discount fields and the
		// totals worked out above. Trade sites are flagged as net-price.
		newId = TransactionManager.saveTransaction(conn, 
				userSession.getWebSite().getPersistenceManager(), 
				transactionId, dateToday, customerId, currExchangeRate, 
				currExchangeRate, currencyId, currencyId, paymentDetails,										
				10, /*paymentModeDomainId*/
				0,	/* cardIssueNo */								
				internetPaymentNo,					
				vatIncluded, 
				vatAmount,
				vatPercentage,
				transactionComplete,				
				items, subTotalItems, 
				subTotalVouchers, 
				Domain.DISCOUNT_TYPE_PERCENT, 0, null,
				discountAmount, discountPercentage, discountSchemeId, 
				itemsTotal, deliveryCharge, total, 
				userSession.getWebSite().getWebsiteMode() == WebSite.MODE_TRADE, 
				Transaction.TYPE_STANDARD_WEB, 
				userSession.getWebSite().getSellingBrandId(),
				new Integer(getTransactionSubType()),
				null,
				voucherId);
				
		// Only a first save promotes the order tracking to the created-basket type. Later saves
		// keep the existing id and ignore the returned one.
		if (transactionId == 0)	{		
			userSession.getWebSite().getPersistenceManager().getOrderTracking().promote(conn, newId, OrderTracking.TYPE_CREATED_SHOPPING_BASKET);
		}
		else {
		  newId = transactionId;
		}
		// The session stores which transaction holds its basket.
		userSession.saveSessionInfo(newId);
				
		return newId;
	}
	
	
  /**
   * Keeps transactionId only if its header has no payment id (null or 0). A paid or missing header
   * resets it to 0, which makes the next createOrUpdateTransaction create a new transaction.
   */
  public void ensureTransactionNotHadPaymentProcessed(Connection conn) throws SQLException { 
  	java.sql.Statement stmt = conn.createStatement();
  	try {
			ResultSet rs = stmt.executeQuery("select transaction_id from transaction_hdr where (payment_trans_id is null or payment_trans_id = 0) and transaction_id = "+transactionId);
			if (rs.next()) { // payment hasn't processed yet
				transactionId = rs.getInt(1);
			}
			else {
				transactionId = 0;
			}
		}
		finally {
			stmt.close();
		}
	}

	public void registerPage(Connection conn, String pageName) {;}
	
	public void registerInfo(Connection conn, java.sql.Statement stmt, String pageName) throws SQLException {
		
	}
	
	/**
	 * Uses the session's exchange rate and does not refresh the cached basketTotals.
	 */
	public Triplet calcBasketTotals() throws SQLException { 
		return calcBasketTotals(userSession.getExchangeRate());
	}






	/**
	 * Walks the item rows from last to first. Each row adds its quantity, its price after the
	 * following discount rows plus wrapping and message per unit, and its VAT, which is written
	 * back to column 22. For an exempt customer it strips VAT from the row prices once and
	 * reapplies the schemes. The percentage discount then comes off both the totals and the VAT.
	 */
	private Triplet calcBasketTotals(float currExchangeRate) throws SQLException {
		int totalQuantity = 0;
		float totalPrice = 0;
		float totalPriceCurrency = 0;
		float vatPercentage = 0;
		boolean netPriceMode = userSession.getWebSite().getWebsiteMode() == WebSite.MODE_TRADE;
		float vatAmount = 0;
		for (int row = this.getConsoleTableModel().getRowCount() - 1; row >= 0; row--) {
			if (!discountManager.isDiscountRow(row)) {
				int quantity = this.getIntValueAt(row, 2);

				int vendorArticleId = this.getIntValueAt(row, 6);
				float salePrice = discountManager.getQtyPriceIncludingDiscountsSoFar(row);
				float wrappingPrice = this.getFloatValueAt(row, 17);
				float messagePrice = this.getFloatValueAt(row, 20);
				// Extras count per unit here: 2 units with a discounted line price of 20.00,
				// wrapping 1.00 and message 0.50 give 23.00.
				float linePrice = salePrice + (quantity * wrappingPrice) + (quantity * messagePrice);
				float qtyPrice = linePrice;

				float salePriceCurrency = salePrice;
				float wrappingPriceCurrency = wrappingPrice;
				float messagePriceCurrency = messagePrice;
				float linePriceCurrency = linePrice;
				float qtyPriceCurrency = qtyPrice;
				// Session-currency figures are computed only for a positive rate other than 1.
				// Each extra is converted and rounded before it is multiplied by quantity.
				if ((currExchangeRate != 1) && (currExchangeRate > 0)) {
					salePriceCurrency = discountManager.getQtyPriceIncludingDiscountsSoFar(row, currExchangeRate);
					wrappingPriceCurrency = new BigDecimal(wrappingPrice * currExchangeRate).setScale(2,
							BigDecimal.ROUND_HALF_EVEN).floatValue();
					messagePriceCurrency = new BigDecimal(messagePrice * currExchangeRate).setScale(2,
							BigDecimal.ROUND_HALF_EVEN).floatValue();
					linePriceCurrency = salePriceCurrency + (quantity * wrappingPriceCurrency)
							+ (quantity * messagePriceCurrency);
					qtyPriceCurrency = linePriceCurrency;
				}

				double vatAmnt = 0;
				int vatCode = this.getIntValueAt(row, 21);
				float priceToUse = 0;
				if (!Domain.isZeroVatRate(vatCode)) {
					priceToUse = qtyPrice;
				} else {
					// zero-rated article: only wrapping and message are taxed
					priceToUse = (quantity * wrappingPrice) + (quantity * messagePrice);
					vatCode = Domain.VAT_CODE_T1;
				}

				Logger.writeToDebugLog("debug.txt", "     priceToUse: " + priceToUse + "     netPriceMode: "
						+ netPriceMode + "    vatCode: " + vatCode);
				// No VAT is worked out for a charge of zero or less. Each row that needs VAT opens
				// its own connection.
				if (priceToUse > 0) {
					Connection conn = this.userSession.getWebSite().getConnection();
					try {
						vatAmnt = TransactionManager.calcVat(conn, vendorArticleId, vatCode, priceToUse, netPriceMode,
								true);
						Logger.writeToDebugLog("debug.txt", "     vatAmnt: " + vatAmnt);
					} finally {
						this.userSession.getWebSite().releaseConnection(conn);
					}
				}

				if (this.userSession.getWebSite().getremoveVatValuefromNoVatTransaction()
						&& this.userSession.getWebSite().getPersistenceManager().getCustomer()
								.isCustomerVatExempt(this.userSession.getLoggedInCustomerId())) {
					vatFreeBasket = true;
				} else {
					if (vatFreeBasket) {
						vatFreeBasketReverse = true;
					}
					vatFreeBasket = false;
				}

				if (vatFreeBasket) {
					// strip VAT out of the row prices for VAT exempt customers
					if (this.getFloatValueAt(row, 22) > 0.002) {
						float unitpriceVatAmount = 0;
						float wrappingVatAmount = 0;
						float messageVatAmount = 0;

						Connection conn = this.userSession.getWebSite().getConnection();

						try {
							float newunitprice = this.getFloatValueAt(row, 4);
							float newwrappingamnt = this.getFloatValueAt(row, 17);
							float newmessageamnt = this.getFloatValueAt(row, 20);

							vatCode = this.getIntValueAt(row, 21);
							unitpriceVatAmount = TransactionManager.calcVat(conn, vendorArticleId, vatCode, newunitprice,
									netPriceMode, true);
							vatCode = Domain.VAT_CODE_T1;
							wrappingVatAmount = TransactionManager.calcVat(conn, vendorArticleId, vatCode,
									newwrappingamnt, netPriceMode, true);
							messageVatAmount = TransactionManager.calcVat(conn, vendorArticleId, vatCode,
									newmessageamnt, netPriceMode, true);

							this.getConsoleTableModel().setValueAt(
									new BigDecimal(newunitprice - unitpriceVatAmount).setScale(2,
											BigDecimal.ROUND_HALF_EVEN), row, 4);
							this.getConsoleTableModel().setValueAt(
									new BigDecimal(newwrappingamnt - wrappingVatAmount).setScale(2,
											BigDecimal.ROUND_HALF_EVEN), row, 17);
							this.getConsoleTableModel().setValueAt(
									new BigDecimal(newmessageamnt - messageVatAmount).setScale(2,
											BigDecimal.ROUND_HALF_EVEN), row, 20);
							// The new line total is the net unit price times quantity, plus the
							// net wrapping and message prices once.
							this.getConsoleTableModel().setValueAt(
									new BigDecimal((newunitprice - unitpriceVatAmount)
											* this.getIntValueAt(row, 2)).setScale(2,
											BigDecimal.ROUND_HALF_EVEN).add(
											new BigDecimal(newwrappingamnt - wrappingVatAmount
													+ (newmessageamnt - messageVatAmount))), row,
									5);
							// Discount rows depend on item prices, so they are rebuilt after the
							// prices change.
							discountManager.applyAllDiscountSchemes(conn);
						} finally {
							this.userSession.getWebSite().releaseConnection(conn);
						}
					}
					// Exempt customers carry no line VAT.
					vatAmnt = 0;
				}


				this.getConsoleTableModel().setValueAt(new BigDecimal(vatAmnt).setScale(2, BigDecimal.ROUND_HALF_EVEN),
						row, 22);
				vatAmount += vatAmnt;
				totalQuantity += quantity;
				totalPrice += qtyPrice;
				totalPriceCurrency += qtyPriceCurrency;
			}
		}
		vatPercentage = 0;
		if (discountPercentage > 0) {
			// The percentage is applied to the rounded totals and to the VAT. 80.00 at 10% gives a
			// discount of 8.00 and a total of 72.00, and VAT of 13.33 drops by 1.333. Dividing by
			// 100 always terminates, so divide needs no rounding mode.
			discountAmount = new BigDecimal(totalPrice).setScale(2, BigDecimal.ROUND_HALF_EVEN).multiply(
					new BigDecimal(discountPercentage).setScale(2, BigDecimal.ROUND_HALF_EVEN).divide(
							new BigDecimal(100))).floatValue();
			discountAmountCurrency = new BigDecimal(totalPriceCurrency).setScale(2, BigDecimal.ROUND_HALF_EVEN)
					.multiply(
							new BigDecimal(discountPercentage).setScale(2, BigDecimal.ROUND_HALF_EVEN).divide(
									new BigDecimal(100))).floatValue();

			totalPrice = new BigDecimal(totalPrice).setScale(2, BigDecimal.ROUND_HALF_EVEN).subtract(
					(new BigDecimal(discountAmount).setScale(2, BigDecimal.ROUND_HALF_EVEN))).floatValue();
			totalPriceCurrency = new BigDecimal(totalPriceCurrency).setScale(2, BigDecimal.ROUND_HALF_EVEN).subtract(
					(new BigDecimal(discountAmountCurrency).setScale(2, BigDecimal.ROUND_HALF_EVEN))).floatValue();

			float vatDiscount = new BigDecimal(vatAmount).setScale(2, BigDecimal.ROUND_HALF_EVEN).multiply(
					new BigDecimal(discountPercentage).setScale(2, BigDecimal.ROUND_HALF_EVEN).divide(
							new BigDecimal(100))).floatValue();
			vatAmount -= vatDiscount;
			this.setDiscountApplied(true);
		}
		// Trade sites show net prices, retail sites show prices including VAT.
		Logger.writeToDebugLog("debug.txt", "     1. totalPrice: " + totalPrice + "     netPriceMode: " + netPriceMode
				+ "    vatPercentage: " + vatPercentage);
		// The fraction is taken relative to the net amount: trade 20.00 / 100.00 = 0.2; retail
		// 20.00 / (120.00 − 20.00) = 0.2. A zero total gives 0.
		if (totalPrice > 0) {
			if (netPriceMode) {
				vatPercentage = vatAmount / totalPrice;
				Logger.writeToDebugLog("debug.txt", "     a. vatAmount: " + vatAmount + "   totalPrice: " + totalPrice
						+ "   vatPercentage: " + vatPercentage);
			} else {
				vatPercentage = vatAmount / (totalPrice - vatAmount);
				Logger.writeToDebugLog("debug.txt", "     b. vatAmount: " + vatAmount + "   totalPrice: " + totalPrice
						+ "   vatPercentage: " + vatPercentage);
			}
		}
		Logger.writeToDebugLog("debug.txt", "     2. totalPrice: " + totalPrice + "     netPriceMode: " + netPriceMode
				+ "    vatPercentage: " + vatPercentage);
		// The fraction is returned unrounded, and the total is the session-currency figure.
		return new Triplet(new Integer(totalQuantity), new BigDecimal(totalPriceCurrency).setScale(2,
				BigDecimal.ROUND_HALF_EVEN), new BigDecimal(vatPercentage));
	}

	private void setBasketTotals(float exchangeRate) throws SQLException {
		basketTotals = calcBasketTotals(exchangeRate);
	}

	public Triplet getBasketTotals() {
		return basketTotals;
	}

	public void verifyBasket() throws Exception, BasketItemSoldOutException {
		// Whether checking happens is set by the site's verify-basket setting.
		this.verifyBasket(getUserSession().getWebSite().settings().isEnableVerifyBasket());
	}

	public void verifyBasket(boolean verify) throws Exception, BasketItemSoldOutException {
		if (!verify) {
			return;
		}

		long startTime = System.currentTimeMillis();
		boolean raiseException = false;
		int exVendorArticleId = 0;
		// Visits rows last to first, so a row removed by updateQuantity does not shift the rows
		// still to be checked.
		for (int row = this.getConsoleTableModel().getRowCount() - 1; row >= 0; row--) {
			int vendorArticleId = this.getIntValueAt(row, 6);
			int vendorArticleClsfnId = this.getIntValueAt(row, 14);
			int quantity = this.getIntValueAt(row, 2);

			// Total quantity in the session basket for this classification, this row included.
			// Checking the total stops rows split across the basket from exceeding the stock
			// together.
			int quantityInBasket = userSession.getShoppingBasket().getQuantityInBasketForClsfn(vendorArticleClsfnId); // including this row
			int otherItemsQty = quantityInBasket - quantity;
			double availQty = userSession.getArticleDetail().getQuantity(vendorArticleClsfnId);
			int orderTypeDomainId = userSession.getArticleDetail().getOrderType(vendorArticleId);
			boolean notEnoughStock = ((otherItemsQty + quantity) > availQty)
					&& (orderTypeDomainId == ArticleDetail.ORDER_TYPE_IN_STOCK_ONLY)
					&& !userSession.getWebSite().isAllwaysAllowSalesOfOutOfStockItems();
			userSession.getWebSite().writeToLog(
					"verifyBasket vendorArticleId: " + vendorArticleId + "   enoughStock? " + (!notEnoughStock)
							+ "   quantity: " + quantity + "  otherItemsQty: " + otherItemsQty + "   availQty: "
							+ availQty + "   orderTypeDomainId: " + orderTypeDomainId
							+ "   userSession.getWebSite().isAllwaysAllowSalesOfOutOfStockItems(): "
							+ userSession.getWebSite().isAllwaysAllowSalesOfOutOfStockItems());
			if (notEnoughStock) {
				// The row keeps whatever stock remains after the other rows: with 5 available,
				// this row at 4 and others at 3, it becomes 2. A result of zero or less removes
				// the row. updateQuantity saves and commits each adjustment.
				int adjustedQty = ((int) availQty) - otherItemsQty;
				this.updateQuantity(row, adjustedQty);
				raiseException = true;
				exVendorArticleId = vendorArticleId;
			}
		}
		userSession.getWebSite().writeToLog("verifyBasket took: " + (System.currentTimeMillis() - startTime));
		// Raised only after every row has been adjusted. It names the article of the last row
		// adjusted, which is the lowest row index.
		if (raiseException) {
			throw new BasketItemSoldOutException(exVendorArticleId);
		}
	}

	public String getTotalQuantityString() {
		int totalQty = this.getTotalQuantity();
		return ArticleDetail.formatQuantity(totalQty, false);
	}

	public int getTotalQuantity() {
		// Reads the cached totals, so the count is as of the last save.
		return ((Integer) basketTotals.get(0)).intValue();
	}

	public String getShoppingBasketTotalPriceString() throws Exception {
		String total = null;
		// Delivery joins the figure only once a logged-in customer has a delivery address.
		if (!this.areDeliveryDetailsEntered()) {
			total = this.userSession.formatPrice(((BigDecimal) basketTotals.get(1)).doubleValue()); // no delivery added
		} else {
			total = this.getOrderTotalPriceString();
		}
		return total;
	}

	private boolean areDeliveryDetailsEntered() { // required before delivery is added to the basket total
		boolean deliveryDetailsEntered = false;
		if (this.userSession.isLoggedIn()) {
			if (this.userSession.getDeliveryAddressId() > 0) {
				deliveryDetailsEntered = true;
			}
		}
		return deliveryDetailsEntered;
	}

	public String getOrderTotalPriceString() throws Exception {
		double orderTotal = 0;
		try {
			float shoppingBasketTotal = ((BigDecimal) basketTotals.get(1)).floatValue();
			// Delivery is priced on the cached basket total.
			orderTotal = shoppingBasketTotal + this.getDeliveryCharge(shoppingBasketTotal);
		} catch (Exception e) {
			userSession.getWebSite().writeToLog(e);
			throw e;
		}
		return userSession.formatPrice(orderTotal);
	}

	/**
	 * Sums column 2 over every row whose column 6 matches.
	 */
	public int getQuantityInBasketForVendorArticle(int vendorArticleId) {
		boolean debug = false;
		if (debug) {
			System.out.println("ShoppingBasket.getQuantityInBasketForVa: " + this.getConsoleTableModel().getRowCount());
		}
		int totalQuantity = 0;
		for (int row = 0; row < this.getConsoleTableModel().getRowCount(); row++) {
			int vendorArticleId1 = this.getIntValueAt(row, 6);
			if (debug) {
				System.out.println("ShoppingBasket.getQuantityInBasketForVa: " + vendorArticleId1 + " vs "
						+ vendorArticleId1);
			}
			if (vendorArticleId == vendorArticleId1) {
				int quantity = this.getIntValueAt(row, 2);
				if (debug) {
					System.out.println("ShoppingBasket.getQuantityInBasketForVa: MATCHED: " + quantity);
				}
				totalQuantity += quantity;
			}
		}
		if (debug) {
			System.out.println("ShoppingBasket.getQuantityInBasketForVa: totalQuantity: " + totalQuantity);
		}
		return totalQuantity;
	}

	/**
	 * Sums column 2 over every row whose column 14 matches.
	 */
	public int getQuantityInBasketForClsfn(int vendorArticleClsfnId) {
		boolean debug = false;
		if (debug) {
			System.out.println("ShoppingBasket.getQuantityInBasketForClsfn: "
					+ this.getConsoleTableModel().getRowCount());
		}
		int totalQuantity = 0;
		for (int row = 0; row < this.getConsoleTableModel().getRowCount(); row++) {
			int vendorArticleClsfnId1 = this.getIntValueAt(row, 14);
			if (debug) {
				System.out.println("ShoppingBasket.getQuantityInBasketForClsfn: " + vendorArticleClsfnId1 + " vs "
						+ vendorArticleClsfnId1);
			}
			if (vendorArticleClsfnId == vendorArticleClsfnId1) {
				int quantity = this.getIntValueAt(row, 2);
				if (debug) {
					System.out.println("ShoppingBasket.getQuantityInBasketForClsfn: MATCHED: " + quantity);
				}
				totalQuantity += quantity;
			}
		}
		if (debug) {
			System.out.println("ShoppingBasket.getQuantityInBasketForClsfn: totalQuantity: " + totalQuantity);
		}
		return totalQuantity;
	}

	public int getQuantityInBasket(int parentVendorArticleId, int vendorArticleId) throws SQLException {
		return getQuantityInBasket(parentVendorArticleId, vendorArticleId, -1);
	}
	
	
	
	public int getQuantityInBasket(int parentVendorArticleId, int vendorArticleId, int vendorArticleClsfnId) throws SQLException {

		int qib = 0;

		Connection conn = null;
		try {
			conn = this.userSession.getWebSite().getConnection();
			qib = this.getQuantityInBasket(conn, parentVendorArticleId, vendorArticleId, vendorArticleClsfnId);
		} finally {
			this.userSession.getWebSite().releaseConnection(conn);
		}
		return qib;
	}

	public int getQuantityInBasket(Connection conn, int parentVendorArticleId, int vendorArticleId, int vendorArticleClsfnId) throws SQLException {
		int qib = 0;

		ArrayList<Integer> vaIds = null;
		// Without a classification id, every classification of the article under the site root is
		// counted: 2 in one and 1 in another gives 3.
		if (vendorArticleClsfnId <= 0) {
			vaIds = VendorArticleClsfn.getVendorArticleClsfnIds(conn, parentVendorArticleId, vendorArticleId, userSession.getWebSite().getRootId(), userSession.isLogSpeedMode() ? userSession.getWebSite() : null);
		} else {
			vaIds = new ArrayList<Integer>();
			vaIds.add(vendorArticleClsfnId);
		}

		for (int i = 0; i < vaIds.size(); i++) {
			int clsfnId = vaIds.get(i);
			qib += this.getQuantityInBasketForClsfn(clsfnId);
		}
		return qib;
	}

	/**
	 * Rows not yet saved read as id 0.
	 */
	public int getQuantityInBasket(int orderLineId) {
		int totalQuantity = 0;
		for (int row = 0; row < this.getConsoleTableModel().getRowCount(); row++) {
			int orderLineId1 = this.getIntValueAt(row, 9);
			int quantity = this.getIntValueAt(row, 2);
			if (orderLineId == orderLineId1) {
				totalQuantity += quantity;
			}
		}
		return totalQuantity;
	}

	public boolean checkAvailableQuantity(int parentVendorArticleId, int vendorArticleId, int quantityToAdd) throws SQLException, BasketItemNotEnoughItemsInStockException {
		return checkAvailableQuantity(parentVendorArticleId, vendorArticleId, -1, quantityToAdd);
	}

	/**
	 * In-and-out-of-stock articles pass with no check. Otherwise, the basket quantity of the
	 * article plus the amount to add is compared with stock, so 2 held and 2 to add against 3 in
	 * stock fails. On failure it returns true only when the site always allows out-of-stock sales,
	 * and throws otherwise, so it never returns false.
	 */
	public boolean checkAvailableQuantity(int parentVendorArticleId, int vendorArticleId, int vendorArticleClsfnId, int quantityToAdd) throws SQLException,
			BasketItemNotEnoughItemsInStockException {

		boolean debug = false;
		boolean quantityAvailable = false;
		int orderTypeDomainId = userSession.getArticleDetail().getOrderType(vendorArticleId);
		if (orderTypeDomainId == ArticleDetail.ORDER_TYPE_IN_AND_OUT_STOCK) {
			return true;
		}

		double qtyInStock = 0;
		ArrayList members = userSession.getWebSite().getArticleMenu().getArticleSetMembers(vendorArticleId);
		// An article set takes its stock from the set-contents lookup. If that lookup fails, the
		// stock counts as 0.
		if (members != null && members.size() > 0) { // article set

			Triplet triplet = null;
			try {
				triplet = this.userSession.getArticleDetail().getArticleSetContentsCountPriceAndQuantity(vendorArticleId);
			} catch (Exception e) {
				userSession.getWebSite().writeToLog(e);
			}
			if (triplet != null) {
				qtyInStock = ((BigDecimal) triplet.get(2)).doubleValue();
			}
		} else {
			qtyInStock = userSession.getArticleDetail().getQuantity(parentVendorArticleId, vendorArticleId);
		}
		if (debug) {
			System.out.println("checkAvailableQuantity: qtyInStock: " + qtyInStock + "   quantityToAdd: "
					+ quantityToAdd);
		}
		int qtyInBasket = getQuantityInBasketForVendorArticle(vendorArticleId);
		if ((qtyInBasket + quantityToAdd) <= qtyInStock) {
			quantityAvailable = true;
		} else {
			if (userSession.getWebSite().isAllwaysAllowSalesOfOutOfStockItems()) {
				quantityAvailable = true;
			} else {
				throw new BasketItemNotEnoughItemsInStockException(vendorArticleId, qtyInStock);
			}
		}
		return quantityAvailable;
	}

	public int getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(int transactionId) {
		this.transactionId = transactionId;
	}

	public int getPpTransId() {
		return ppTransId;
	}

	public void setPpTransId(int ppTransId) {
		this.userSession.getThankYouPageAttribs().setPpTransId(ppTransId);
		this.ppTransId = ppTransId;
	}

	public float getDeliveryCharge(float totPrice) throws SQLException {
		// Uses the basket's carriage region, which may be worked out from the delivery address.
		return getDeliveryCharge(totPrice, this.getCarriageRegionId());
	}
	
	public float getDeliveryCharge(float totPrice, int regionDomainId) throws SQLException {
		return getDeliveryCharge(totPrice, regionDomainId, false);
	}





	



	

	/**
	 * Calculates the delivery charge for the shopping basket.
	 */
	public float getDeliveryCharge(float totPrice, int regionDomainId, boolean ignoreAllowedRegions) throws SQLException {

		//a region id is passed in, in the event of a multi region setup and
		// we are calculating a delivery charge ensure that the region
		// falls into the range of allowed values set for the user.
		//NB: if ignoreAllowedRegions is set then the allowed regions check is skipped.
		if (!ignoreAllowedRegions) {
			// Each allowed region row holds its id in its first column. An id not found among them
			// is replaced by the first allowed region. Any failure here, such as an empty list, is
			// logged and the region is kept.
			try {
				Vector allowedRegions = userSession.getCarriageRegions();
				boolean found = false;
				for (int i=0; i < allowedRegions.size(); i++) {
					int value = Integer.parseInt(String.valueOf(((Vector)allowedRegions.get(i)).get(0)));
					if (value == regionDomainId) {
						found = true;
						break;
					}
				}
				if (found == false) {
					regionDomainId = Integer.parseInt(String.valueOf(((Vector)allowedRegions.get(0)).get(0)));
				}
			} catch (Exception ee) {
				userSession.getWebSite().writeToLog(ee);
			}
		}

		//if a fixed delivery charge for the order has been set then use this
		if (getFixedDeliveryCharge() > 0) {
			// Precedence is: the basket's fixed charge, then the region's fixed charge, then the
			// site's fixed charge, and only then the carriage-mode calculation.
			return getFixedDeliveryCharge();
		}

		//if a fixed delivery charge has been applied for the given region then
		//use this
		if (userSession.getWebSite().getFixedRegionDeliveryCharge(regionDomainId) > 0) {
			return userSession.getWebSite().getFixedRegionDeliveryCharge(regionDomainId);
		}

		//if a fixed delivery charge has been applied to the site then
		//use this
		if (userSession.getWebSite().getFixedDeliveryCharge() > 0) {
			return userSession.getWebSite().getFixedDeliveryCharge();
		}

		// The site's carriage mode can be replaced per region.
		String carriageMode = userSession.getWebSite().getCarriageMode();
		if (userSession.getWebSite().getFixedCarriageModeForRegion(regionDomainId) != null) {
			carriageMode = userSession.getWebSite().getFixedCarriageModeForRegion(regionDomainId);
		}

		float delCharge = 0;
		float totalWeight = 0.0f;
		Connection conn = null;

		//when doing the zero charge line check ensure that baskets do not read as zero when they
		//in fact do have items.
		if (
				userSession.getWebSite().getChargeDeliveryOnZeroValueTransactions() &&
				totPrice == 0 &&
				getTotalQuantity() > 0
		) {
			// Lets a basket whose items are all free still be charged delivery when the site
			// requires it: a 0.00 total with 2 items is priced as 0.01.
			totPrice = 0.01f;
		}

		try {

			conn = userSession.getWebSite().getConnection();
			Pair pair;
			pair =
			TransactionManager.getDeliveryCharge(
					conn,
					getPersistenceManager(),
					getConsoleTableModel(),
					totPrice,
					regionDomainId,
					carriageMode,
					userSession.getWebSite().getCarriagePaidOrderAmount(),
					userSession.getWebSite().isIncrementalDelivery());

			// Element 0 of the pair is the charge.
			delCharge = ((Float)pair.get(0)).floatValue();
			totalWeight = ((Float)pair.get(1)).floatValue();

		} finally {
			userSession.getWebSite().releaseConnection(conn);
		}

		return delCharge;

	}

	public void removeItem(int row, int vendorArticleId) throws Exception {

		// Stale row indexes, whether out of range or pointing at a different article, are ignored
		// without error.
		if (row >= getConsoleTableModel().getRowCount()) {
			return;
		}

		if (getIntValueAt(row, 6) != vendorArticleId) {
			return;
		}
		
		// The also-bought list depends on the basket contents.
		setAlsoBoughtInvalidated(true);

		// look to see if there are any stock modifications that need to be removed
		int transLineId = getIntValueAt(row, 9);

		Connection conn = null;

		try {

			conn = userSession.getWebSite().getConnection();

			//remove the row from the basket
			getConsoleTableModel().removeRow(row);

			// The row is removed and the basket saved and committed before the stock adjustment
			// cleanup. The line id was read first because the row is gone by this point.
			saveBasket(conn);
			conn.commit();
			
			//remove any quantity adjustments that have been added to the stock adjustments table
			// against this stock row
			if (transLineId > 0) {

				// A failure deleting the adjustments is logged and rolled back without undoing the
				// committed removal.
				Statement stmt = null;
				try {
					stmt = conn.createStatement();
					String sql = "delete from vendor_article_stock_adj " +
					"where transaction_line_id = " + transLineId;
					stmt.executeUpdate(sql);
					conn.commit();
				} catch (Exception ee) {
					userSession.getWebSite().writeToLog(ee);
					conn.rollback();
				} finally {
					stmt.close();
				}
			}
		} catch (Exception e) {
			try {
				if (userSession.getWebSite().getExtendedDebug()) {
					userSession.getWebSite().writeToLog("Extended Debug: Clear basket id" + getTransactionId() + " | reason: removeItem");
				}
				// Any failure in the removal clears the whole session basket before the exception
				// is rethrown. A failing rollback still rethrows the original exception.
				userSession.clearShoppingBasket();
				conn.rollback();
				throw e;
			} catch (SQLException ee) {
				throw e;
			}
		} finally {
			userSession.getWebSite().releaseConnection(conn);
		}


	}



	/**
	 * Non-static inner class, so its constructor can look up the article's short description
	 * through the enclosing basket's session; a lookup failure leaves the description empty. The
	 * message is built once in the constructor by formatMessage, which subclasses override, and
	 * getMessage returns it unchanged.
	 */
	public class BasketItemException extends Exception {

		int vendorArticleId = 0;
		int parentVendorArticleId = 0;
		String vendorArticleShortDesc = "";
		String message = "";
		double qty = 0;

		public BasketItemException(int vendorArticleId) {
			this(vendorArticleId,0.0);
		}

		public BasketItemException(int vendorArticleId, double qty) {
			this.vendorArticleId = vendorArticleId;
			this.qty = qty;

			try {
				vendorArticleShortDesc = "";
				vendorArticleShortDesc = userSession.getArticleDetail().getShortDescription(vendorArticleId, 0);
			} catch (SQLException e) {}

			message = formatMessage(vendorArticleShortDesc);

		}

		protected String formatMessage(String currvendorArticleShortDesc) {

			String desc = "";
			if (vendorArticleShortDesc.equals("")) {
				desc = "";
			} else {
				desc = "(" + vendorArticleShortDesc + ")";
			}

			return "An item in your shopping basket " + desc + " has sold while you have been shopping. "  + "The shopping basket quantity has been adjusted accordingly.";

		}

		public int getVendorArticleId() {
			return vendorArticleId;
		}

		public int getParentVendorArticleId() {
			return parentVendorArticleId;
		}

		public String getVendorArticleShortDesc() {
			return vendorArticleShortDesc;
		}

		@Override
		public String getMessage() {
			return message;
		}


	}

	public void addToConsole(
			int vendorArticleId,
			float unitPrice,
			String articleCode,
			String articleDescription,
			int basketIndex,
			int vatCode,
			float vatAmount,
			int articleType) {

		// Defaults the classification id to 0.
		addToConsole(vendorArticleId,
				0,
				unitPrice,
				articleCode,
				articleDescription,
				basketIndex,
				vatCode,
				vatAmount,
				articleType
		);

	}

	public void addToConsole(
			int vendorArticleId,
			int vendorArticleClsfnId,
			float unitPrice,
			String articleCode,
			String articleDescription,
			int basketIndex,
			int vatCode,
			float vatAmount,
			int articleType) {


		addToConsole(vendorArticleId,
				vendorArticleClsfnId,
				unitPrice,
				articleCode,
				articleDescription,
				basketIndex,
				true,
				vatCode,
				vatAmount,
				articleType);

	}

	@Override
	public void addToConsole(
			int vendorArticleId,
			float unitPrice,
			String articleCode,
			String articleDescription,
			int basketIndex,
			boolean removeDiscounts,
			int vatCode,
			float vatAmount,
			int articleType) {

		// This interface form passes false for allowApplyDiscountOnFly, while the overload below
		// passes true.
		addToConsole(vendorArticleId,
				0,
				unitPrice,
				articleCode,
				articleDescription,
				basketIndex,
				removeDiscounts,
				false,
				vatCode,
				vatAmount,
				articleType);

	}

	public void addToConsole(
			int vendorArticleId,
			int vendorArticleClsfnId,
			float unitPrice,
			String articleCode,
			String articleDescription,
			int basketIndex,
			boolean removeDiscounts,
			int vatCode,
			float vatAmount,
			int articleType) {

		addToConsole(vendorArticleId,
				vendorArticleClsfnId,
				unitPrice,
				articleCode,
				articleDescription,
				basketIndex,
				removeDiscounts,
				true,
				vatCode,
				vatAmount,
				articleType);

	}

	public void addToConsole(
			int vendorArticleId,
			int vendorArticleClsfnId,
			float unitPrice,
			String articleCode,
			String articleDescription,
			int basketIndex,
			boolean removeDiscounts,
			boolean allowApplyDiscountOnFly,
			int vatCode,
			float vatAmount,
			int articleType) {


		// Lines added this way always start with quantity 1 as sales.
		int quantity = 1;
		int lineTypeId = TransactionLine.TYPE_SALE;


		if (removeDiscounts) {

			//remove any discount rows as these will change the total
			discountManager.removeAllDiscountRows();

		}

		int lastRow = consoleTableModel.getRowCount() - 1;
		// DefaultTableModel.addRow pads a short row to the column count with nulls, so the cells
		// can then be set one by one.
		consoleTableModel.addRow(new Vector());
		lastRow = consoleTableModel.getRowCount() - 1;

		// negative prices are added as refund lines
		if (quantity < 0 || unitPrice < 0) {
			if (quantity > 0) {quantity = quantity * -1;};
			if (unitPrice < 0) {unitPrice = unitPrice * -1;};
			lineTypeId = TransactionLine.TYPE_RETURN;
			articleDescription = userSession.getWebSite().getPersistenceManager().getDomain().getDescription(TransactionLine.TYPE_RETURN) + ": " + articleDescription;
		}

		float calcBaseUnitPrice = unitPrice;
		// Column 4 holds the price times the integer exchangeRate field; column 15 keeps the
		// unconverted price, unrounded.
		float calcUnitPrice = unitPrice * exchangeRate;

		consoleTableModel.setValueAt(articleCode, lastRow, 0);
		consoleTableModel.setValueAt(articleDescription, lastRow, 1);
		consoleTableModel.setValueAt(new Integer(quantity), lastRow, 2);
		consoleTableModel.setValueAt(new Integer(0), lastRow, 3);
		consoleTableModel.setValueAt(new BigDecimal(calcUnitPrice).setScale(2, BigDecimal.ROUND_HALF_EVEN), lastRow, 4);
		consoleTableModel.setValueAt(new BigDecimal(calcBaseUnitPrice), lastRow, 15);
		consoleTableModel.setValueAt(new Integer(vendorArticleId), lastRow, 6);
		consoleTableModel.setValueAt(new Integer(vendorArticleClsfnId), lastRow, 14);
		consoleTableModel.setValueAt(new Integer(lineTypeId), lastRow, 7);
		consoleTableModel.setValueAt(new Integer(basketIndex), lastRow, 31);

		// Fills column 5 from quantity and unit price.
		calculateComputedColumns(lastRow);

		lastRow = consoleTableModel.getRowCount() - 1;

		setAlsoBoughtInvalidated(true);

	}

	/**
	 * For each item row it fetches the article's also-bought records, limited by the site setting.
	 * A record is kept only if its vendor article is neither listed already nor in the basket. A
	 * failure on one row is logged and the next row continues. The flag is cleared at the end, so
	 * the list is reused until the basket changes.
	 */
	private void calculateShoppingBasketAlsoBoughtList() {

		allAlsoBoughtList = null;
		allAlsoBoughtList = new Vector();

		WebSite website = userSession.getWebSite();

		//NB Also Bought items exclude any discount line rows
		for (int i=0; i < consoleTableModel.getRowCount(); i++) {
			try {
				if (!discountManager.isDiscountRow(i)) {


					int vendorArticleId = userSession.getShoppingBasket().getIntValueAt(i, 6);

					Vector alsoBoughtResultSet = userSession.getArticleDetail().getAlsoBought(vendorArticleId, getTransactionId(), website.getNumAlsoBoughtItems());

					for (int alsoIdx=0; alsoIdx < alsoBoughtResultSet.size(); alsoIdx++) {

						//get the vendor article id of this item of also bought
						Hashtable recordSet = (Hashtable) alsoBoughtResultSet.get(alsoIdx);

						int vendorArticleIdAb = 0;
						try {
							// An id that does not parse counts as 0.
							vendorArticleIdAb = Integer.parseInt(recordSet.get("vendor_article_id") + "");
						} catch (NumberFormatException ne) { }

						boolean alreadyInList = false;

						for (int listIdx=0; listIdx < allAlsoBoughtList.size(); listIdx++) {
							//get the vendor article id of this item already in the list
							Hashtable recordSet3 = (Hashtable) allAlsoBoughtList.get(listIdx);

							int vendorArticleIdAb3 = 0;
							try {
								vendorArticleIdAb3 = Integer.parseInt(recordSet3.get("vendor_article_id") + "");
							} catch (NumberFormatException ne) { }

							if (vendorArticleIdAb == vendorArticleIdAb3) {
								alreadyInList = true;
							}
						}


						boolean alreadyInBasket = false;
						for (int rowIdx=0; rowIdx < consoleTableModel.getRowCount(); rowIdx++) {
							if (!discountManager.isDiscountRow(rowIdx)) {
								int vendorArticleIdAb3 = userSession.getShoppingBasket().getIntValueAt(rowIdx, 6);
								if (vendorArticleIdAb == vendorArticleIdAb3) {
									alreadyInBasket = true;
								}
							}
						}

						if ((!alreadyInList) && (!alreadyInBasket)) {
							allAlsoBoughtList.add(alsoBoughtResultSet.get(alsoIdx));
						}
					}

				}
			} catch (Exception e) {
				// write to web site log and carry on
				website.writeToLog(e);
			}
		}

		setAlsoBoughtInvalidated(false);

	}

	/**
	 * Rebuilds lazily, only when the basket has changed.
	 */
	public Vector getAllAlsoBoughtList() {

		if (isAlsoBoughtInvalidated()) {
			calculateShoppingBasketAlsoBoughtList();
		}

		return allAlsoBoughtList;
	}

	public void setAllAlsoBoughtList(Vector allAlsoBoughtList) {
		this.allAlsoBoughtList = allAlsoBoughtList;
	}



	/**
	 * Column 5 becomes quantity times column 4, rounded half-even to 2 places: 2 × 4.50 gives
	 * 9.00.
	 */
	private void calculateComputedColumns(int row) {

		// Get the selling value for the items in the basket
		BigDecimal totPrice = (
				new BigDecimal(
						(getIntValueAt(row, 2)) *
						getFloatValueAt(row, 4)
				)
		);
		consoleTableModel.setValueAt(totPrice.setScale(2, BigDecimal.ROUND_HALF_EVEN), row, 5);

		return;

	}

	@Override
	public DiscountManager getDiscountManager() {
		return discountManager;
	}


	public float getTotalAmount() {
		return totalAmount;
	}

	public void setTotalAmount(float totalAmount) {
		this.totalAmount = totalAmount;
	}

	public float getTotalDeliveryCharge() {
		return totalDeliveryCharge;
	}

	public void setTotalDeliveryCharge(float totalDeliveryCharge) {
		this.totalDeliveryCharge = totalDeliveryCharge;
	}

	public float getTotalVATAmount() {
		return totalVatAmount;
	}

	public void setTotalVATAmount(float totalVATAmount) {
		this.totalVatAmount = totalVATAmount;
	}
	
	
	
	/**
	 * Runs the pre-payment processing for the given cart with okToSaveFirst set.
	 */
	public int performPrePaymentProcessing(Connection conn, int cartId) throws Exception, PaymentAlreadyAuthorisedException {
		return performPrePaymentProcessing(conn, cartId, true);
	}

	/**
	 * Cached item total from the last save.
	 */
	public float getSubTotalItems() {
		return ((BigDecimal)basketTotals.get(1)).floatValue();
	}

	public float getDiscountAmout() {

		float subTotalItems = ((BigDecimal)basketTotals.get(1)).floatValue();
		// The transaction percentage of the cached subtotal: 90.00 at 10% gives 9.00.
		return (new BigDecimal(subTotalItems * (discountPercentage / 100.0f)).setScale(2, BigDecimal.ROUND_HALF_EVEN)).floatValue();
	}

	public float getVouchersPurchasedTotal() {
		return 0.0f;
	}

	public float getVouchersRedeemedTotal() {
		return this.vouchersRedeemedTotal;
	}


    public int performPrePaymentProcessing(Connection conn, int cartId, boolean okToSaveFirst) throws Exception, PaymentAlreadyAuthorisedException {
        boolean debug = false;
        int numItemsInBasket = 0;
        // The basket is saved first unless the caller has just done so.
        if (okToSaveFirst) {
            this.saveBasket(conn);
        }

        // Throws if the cart already shows an authorised payment. Otherwise it removes tracking,
        // addresses and stock adjustments left by any earlier attempt, so a retry does not book
        // stock twice.
        this.clearDownPreviousPaymentAttempts(conn, cartId);
        if (debug) {
            this.userSession.getWebSite().writeToLog("performPrePaymentProcessing 10: cartId: " + cartId);
        }

        Statement stmt = conn.createStatement();

        try {
            // Tracking is written against the session basket's transaction id.
            String sql = "insert into order_tracking (transaction_id,order_tracking_type_domain_id) values (" + this.userSession.getShoppingBasket().getTransactionId() + "," + 100120 + ")";
            stmt.executeUpdate(sql);
            // The delivery address, and the billing address when one is known, are linked to the
            // cart unless quick pay checkout is on.
            if (!this.userSession.getWebSite().isUseQuickPayCheckout()) {
                int deliveryAddressId = this.userSession.getDeliveryAddressId();
                sql = "insert into address_clsfn (object_id, address_id,address_clsfn_domain_id,address_type_domain_id) values (" + cartId + "," + deliveryAddressId + "," + 1072 + "," + 1052 + ")";
                stmt.executeUpdate(sql);
                if (this.userSession.getBillingAddress(conn) != null) {
                    int billingAddressId = this.getBillingAddressId(conn);
                    sql = "insert into address_clsfn (object_id, address_id,address_clsfn_domain_id,address_type_domain_id) values (" + cartId + "," + billingAddressId + "," + 1072 + "," + 1051 + ")";
                    stmt.executeUpdate(sql);
                }
            }

            sql = "select transaction_line_id, vendor_article_id, quantity, unit_price, quantity_price, discount_amount, sale_price, wrapping_price, message_price, vat from transaction_line where transaction_id = " + cartId;
            ResultSet rs = stmt.executeQuery(sql);

            // Loops until the line result set is exhausted. The return happens inside the loop,
            // after the gift-list note is written, and gives the number of lines.
            while(true) {
                if (!rs.next()) {
                    // Builds one note line per gift-list purchase of this basket, sorted so that
                    // duplicates sit together and consecutive repeats are dropped.
                    sql = "SELECT lch.description, c.account_ref, c.name, va.vendor_article_code  FROM vendor_article_stock_list_adj vasla, list_class lc, list_class_hdr lch, customer c, vendor_article va  where vasla.list_class_id = lc.list_class_id and va.vendor_article_id = vasla.vendor_article_id  and lch.list_class_hdr_id = lc.list_class_hdr_id  and c.customer_id = lch.object_id  and vasla.transaction_id = " + this.transactionId + " order by 1,2,3,4 ";
                    rs = stmt.executeQuery(sql);
                    String thisLine = "";
                    String lastLine = "";
                    String totalLines = "";

                    while(rs.next()) {
                        String giftListName = rs.getString(1);
                        String customerAccountRef = rs.getString(2);
                        String customerName = rs.getString(3);
                        String vendorArticleCode = rs.getString(4);
                        thisLine = vendorArticleCode + " purchased from gift list " + giftListName + " for " + (customerAccountRef == null ? "" : customerAccountRef + "/") + customerName + "\n\r";
                        if (!thisLine.equals(lastLine)) {
                            totalLines = totalLines + thisLine;
                        }

                        lastLine = thisLine;
                    }

                    if (!totalLines.equals("")) {
                        // Added as a secondary note, so the primary note id is kept.
                        this.addTransactionNote(totalLines, false);
                    }

                    return numItemsInBasket;
                }

                int transLineId = rs.getInt(1);
                int vendorArticleId = rs.getInt(2);
                int quantity = rs.getInt(3);
                float unitPrice = rs.getFloat(4);
                float qtyPrice = rs.getFloat(5);
                float salePrice = rs.getFloat(7);
                float wrapPrice = rs.getFloat(8);
                float msgPrice = rs.getFloat(9);
                float vatAmount1 = rs.getFloat(10);
                unitPrice = (new BigDecimal(unitPrice * this.userSession.getExchangeRate())).setScale(2, 6).floatValue();
                qtyPrice = (new BigDecimal(qtyPrice * this.userSession.getExchangeRate())).setScale(2, 6).floatValue();
                salePrice = (new BigDecimal(salePrice * this.userSession.getExchangeRate())).setScale(2, 6).floatValue();
                wrapPrice = (new BigDecimal(wrapPrice * this.userSession.getExchangeRate())).setScale(2, 6).floatValue();
                msgPrice = (new BigDecimal(msgPrice * this.userSession.getExchangeRate())).setScale(2, 6).floatValue();
                vatAmount1 = (new BigDecimal(vatAmount1 * this.userSession.getExchangeRate())).setScale(2, 6).floatValue();
                // Reserves stock with a negative adjustment per line, so quantity 3 is booked as
                // -3. The adjustment is keyed by line id, which removeItem uses to delete it.
                sql = "insert into vendor_article_stock_adj (vendor_article_id, transaction_id, transaction_line_id, quantity) values (" + vendorArticleId + "," + cartId + "," + transLineId + "," + quantity * -1 + ")";
                // A separate statement is used because running the insert on stmt would close the
                // open line result set.
                Statement stmt1 = null;

                try {
                    stmt1 = conn.createStatement();
                    if (debug) {
                        this.userSession.getWebSite().writeToLog("performPrePaymentProcessing 20: sql: " + sql);
                    }

                    // A failed insert is logged and the loop carries on.
                    stmt1.executeUpdate(sql);
                } catch (Exception e1) {
                    this.userSession.getWebSite().writeToLog(e1);
                } finally {
                    if (stmt1 != null) {
                        stmt1.close();
                    }
                }

                // Items bought from someone else's gift list are also booked against that list
                if (this.userSession.getGiftListCode() != null && !this.userSession.getGiftListCode().equals("")) {
                    List giftListIds = this.userSession.getGiftListArticles();
                    String listcode = this.userSession.getGiftListCode();
                    // Only purchases from someone else's gift list are booked against it, capped
                    // at what the list still needs: 3 bought with 2 remaining books 2.
                    if (giftListIds.contains(vendorArticleId) && !this.userSession.isGiftListOwner(listcode)) {
                        int remaining = this.userSession.getQuantityRemaining(vendorArticleId, this.userSession.getListClassId());
                        sql = "insert into vendor_article_stock_list_adj (vendor_article_id,list_class_id, transaction_id, transaction_line_id, quantity) values (" + vendorArticleId + "," + this.userSession.getListClassId() + ", " + cartId + "," + transLineId + "," + (quantity > remaining ? remaining : quantity) + ")";
                        Statement stmt2 = null;

                        try {
                            stmt2 = conn.createStatement();
                            stmt2.execute(sql);
                        } catch (Exception e) {
                            this.userSession.getWebSite().writeToLog(e);
                        } finally {
                            try {
                                if (stmt2 != null) {
                                    stmt2.close();
                                }
                            } catch (Exception e1) {
                                this.userSession.getWebSite().writeToLog(e1);
                            }
                        }
                    }
                }

                ++numItemsInBasket;
            }
        } catch (Exception ee) {
            this.userSession.getWebSite().writeToLog(ee);
            throw ee;
        } finally {
            stmt.close();
        }
    }

    /**
     * Returns 0 if the lookup fails.
     */
    public int getBillingAddressId() {
        int billingAddressId = 0;
        Connection conn = null;

        try {
            conn = this.userSession.getWebSite().getConnection();
            billingAddressId = this.getBillingAddressId(conn);
            return billingAddressId;
        } catch (Exception ee) {
            this.userSession.getWebSite().writeToLog(ee);
        } finally {
            if (conn != null) {
                this.userSession.getWebSite().releaseConnection(conn);
            }

        }

        return billingAddressId;
    }

    public int getBillingAddressId(Connection conn) {
        int billingAddressId = 0;

        try {
            // Any failure, such as there being no billing address, gives 0.
            billingAddressId = (Integer)this.userSession.getBillingAddress(conn).get(this.userSession.getWebSite().getPersistenceManager().getAddress().getAlias() + "." + "address_id");
        } catch (Exception e) {
            billingAddressId = 0;
        }

        return billingAddressId;
    }

    public void recalcTotalAmount() throws SQLException {
        // Totals at an exchange rate of 1.
        this.recalcTotalAmount(1.0F);
    }

    public void recalcTotalAmount(float currexchangeRate) throws SQLException {
        float subTotalVouchers = 0.0F;
        // The local Triplet shadows the field, so the cached basketTotals is not refreshed here.
        Triplet basketTotals = this.calcBasketTotals(currexchangeRate);
        float subTotal = ((BigDecimal)basketTotals.get(1)).setScale(2, 6).floatValue();
        float total = (new BigDecimal(subTotalVouchers + subTotal)).setScale(2, 6).floatValue();
        // Delivery is priced on the rounded basket total and then scaled by the rate.
        float deliveryCharge = this.getDeliveryCharge(total);
        deliveryCharge = (new BigDecimal(deliveryCharge * currexchangeRate)).setScale(2, 6).floatValue();
        total += deliveryCharge;
        // discountAmount is subtracted only if calcBasketTotals has not already applied the
        // percentage.
        if (!this.isDiscountApplied()) {
            total -= NumberHelper.roundFloat(this.discountAmount);
        }

        // Vouchers come off last, and the total may go negative: 90.00 plus 5.00 delivery less a
        // 100.00 voucher gives -5.00, which isFullyPaidByVoucher treats as fully paid.
        total -= NumberHelper.roundFloat(this.vouchersRedeemedTotal);
        if (this.userSession.getWebSite().getGenerateLoyaltyVouchers()) {
            // With addVoucher false this only flags whether a loyalty voucher would be earned;
            // nothing is added.
            calculateLoyaltyPoints(this.userSession, total, false);
        }

        this.setTotalAmount(total);
        this.setTotalDeliveryCharge(deliveryCharge);
    }

    public void clearDownPreviousPaymentAttempts(Connection conn, int cartId) throws SQLException, PaymentAlreadyAuthorisedException {
        // Addresses are cleared unless the V2 checkout is in use.
        this.clearDownPreviousPaymentAttempts(conn, cartId, !this.getUserSession().getWebSite().isUseV2Checkout());
    }

    public void clearDownPreviousPaymentAttempts(Connection conn, int cartId, boolean clearTransactionAddresses) throws SQLException, PaymentAlreadyAuthorisedException {
        Statement stmt = conn.createStatement();

        try {
            String sql = "select 1 from order_tracking where transaction_id = " + cartId + " and order_tracking_type_domain_id = " + 100130;
            ResultSet rs = stmt.executeQuery(sql);
            // A tracking row of the authorised type means the cart has been paid, so the attempt
            // is refused.
            if (rs.next()) {
                throw new PaymentAlreadyAuthorisedException("This transaction has already had a payment processed, please re-add the required articles to your basket and try again.");
            }

            // Removes tracking rows of the type performPrePaymentProcessing inserts and every
            // higher type.
            sql = "delete from order_tracking where transaction_id = " + cartId + " and order_tracking_type_domain_id >= " + 100120;
            stmt.executeUpdate(sql);
            if (clearTransactionAddresses) {
                sql = "delete from address_clsfn where address_clsfn_domain_id=1072 and object_id = " + cartId;
                stmt.executeUpdate(sql);
            }

            // Each adjustment table is deleted from only when a select finds rows.
            sql = "select 1 from vendor_article_stock_adj where transaction_id = " + cartId;
            rs = stmt.executeQuery(sql);
            if (rs.next()) {
                sql = "delete from vendor_article_stock_adj where transaction_id = " + cartId;
                stmt.executeUpdate(sql);
            }

            sql = "select 1 from vendor_article_stock_list_adj where transaction_id = " + cartId;
            rs = stmt.executeQuery(sql);
            if (rs.next()) {
                sql = "delete from vendor_article_stock_list_adj where transaction_id = " + cartId;
                stmt.executeUpdate(sql);
            }
        } finally {
            stmt.close();
        }

    }

    public int performPostPaymentProcessing(PersistenceManager pm, Connection conn, int cartId, float authAmount, String ppTransRef) throws Exception {
        // Runs the full processing on this basket and its session.
        return performPostPaymentProcessing(this, pm, conn, cartId, authAmount, ppTransRef, this.userSession);
    }

    public static int performPostPaymentProcessing(ArticleConsoleModel articleConsoleModel, PersistenceManager pm, Connection conn, int cartId, float authAmount, String ppTransRef) throws Exception {
        // The static form passes the session of the basket it is given: the processing needs its site.
        return performPostPaymentProcessing(articleConsoleModel, pm, conn, cartId, authAmount, ppTransRef, articleConsoleModel instanceof ShoppingBasket ? ((ShoppingBasket) articleConsoleModel).getUserSession() : null);
    }

    public static int performPostPaymentProcessing(ArticleConsoleModel articleConsoleModel, PersistenceManager pm, Connection conn, int cartId, float authAmount, String ppTransRef, UserSession userSession) throws Exception {
        // Defaults: not voucher-only and no card type.
        return performPostPaymentProcessing(articleConsoleModel, pm, conn, cartId, authAmount, ppTransRef, userSession, false, null);
    }

    public static int performPostPaymentProcessing(ArticleConsoleModel articleConsoleModel, PersistenceManager pm, Connection conn, int cartId, float authAmount, String ppTransRef, UserSession userSession, boolean voucherOnlyPayment, String cardTypeDescription) throws Exception {
        // The payment type defaults to 3.
        return performPostPaymentProcessing(articleConsoleModel, pm, conn, cartId, authAmount, ppTransRef, userSession, voucherOnlyPayment, cardTypeDescription, 3);
    }

    public static int performPostPaymentProcessing(ArticleConsoleModel articleConsoleModel, PersistenceManager pm, Connection conn, int cartId, float authAmount, String ppTransRef, UserSession userSession, boolean voucherOnlyPayment, String cardTypeDescription, int paymentTypeDomainId) throws Exception {
        // The fraud response defaults to empty.
        return performPostPaymentProcessing(articleConsoleModel, pm, conn, cartId, authAmount, ppTransRef, userSession, voucherOnlyPayment, cardTypeDescription, paymentTypeDomainId, "");
    }

  // ==========================================================================
  // Perform all actions associated with successfully processing a payment
  // ==========================================================================
  public static int performPostPaymentProcessing(
      ArticleConsoleModel articleConsoleModel,
      PersistenceManager pm,
      Connection conn,
      int cartId,
      float authAmount,
      String ppTransRef,
      UserSession userSession,
      boolean voucherOnlyPayment,
      String cardTypeDescription,
      int paymentTypeDomainId,
      String fraudResponce)
      throws Exception {
    boolean debug = false;
      if (debug) userSession.getWebSite().writeToLog("performPostPaymentProcessing: 10");
    // Returns -1 when the payment was already tracked, 0 when there was neither an authorised
    // amount nor a voucher-only payment, and otherwise the generated payment reference id.
    int ppTransId = -1;
    double exchangeRate = 1.0;
    int currencyId = 1;
    String debugLogFile = pm.getHeavyweightTransferableAttribute() + "debug.txt";

    // Does not commit; the caller owns the transaction on conn.
    Statement stmt = conn.createStatement();
    if (debug) userSession.getWebSite().writeToLog("performPostPaymentProcessing: 20");
    try {

      float vat = 0;

      // === [ start of extended debug ] ===
      if (userSession.getWebSite().getExtendedDebug()) {
        try {
          String debugsql =
              "select tl.transaction_line_id, tl.vendor_article_id,"
              + " tl.quantity, tl.quantity_price"
              + " from transaction_line tl"
              + " where tl.transaction_id = "
              + cartId;

          ResultSet rsdebug = stmt.executeQuery(debugsql);
          userSession.getWebSite().writeToLog("Extended Debug: " + debugsql);

          while (rsdebug.next()) {
            userSession.getWebSite().writeToLog("Extended Debug: Post Payment Processing :" + cartId + " | Transaction line : " + rsdebug.getInt(1) + " | " + rsdebug.getInt(2) + " x " + rsdebug.getInt(3) + " @ " + rsdebug.getFloat(4));

            String debugsql2 =
                "select transaction_line_discount_id, tld.discount_percentage,"
                + " tld.discount_amount"
                + " from transaction_line_discount tld"
                + " where transaction_line_id = "
                + rsdebug.getInt(1);

            ResultSet rsdebug2 = stmt.executeQuery(debugsql2);

            while (rsdebug2.next()) {
              userSession.getWebSite().writeToLog("Extended Debug: Post Payment Processing :" + cartId + " | Discount line id : " + rsdebug2.getInt(1) + " | " + rsdebug2.getInt(2) + " % discount of " + rsdebug2.getFloat(3));
            }
          }
        } catch (Exception e) {
          userSession.getWebSite().writeToLog("Extended Debug: " + e.getStackTrace());
        }
      }
      // === [ end of extended debug ] ===

      String sql =
          "select nett_price_mode, vat, currency_id, exchange_rate from transaction_hdr where transaction_id = "
              + cartId;

      if (debug)
          userSession.getWebSite().writeToLog("performPostPaymentProcessing: 30: " + sql);
      ResultSet rs = stmt.executeQuery(sql);
      // Reads the header's VAT, currency and rate; the session then switches to the transaction's
      // currency.
      if (rs.next()) {
        vat = rs.getFloat(2);
        currencyId = rs.getInt(3);
        exchangeRate = rs.getDouble(4);
      }
      if (userSession != null) {
        userSession.setCurrencyId(currencyId);
      }

      // Skip processing if this payment has already been tracked
      sql =
          "select 1 from order_tracking where transaction_id = "
              + cartId
              + " and order_tracking_type_domain_id = "
              + ((authAmount > 0) ? 100130 : 100135);
      int sqlRes = 0;
      if (debug)
          userSession.getWebSite().writeToLog("performPostPaymentProcessing: 40: " + sql);
      rs = stmt.executeQuery(sql);
      // A payment that is already tracked skips all processing, so a repeated call for the same
      // cart does no further work.
      if (!rs.next()) {
        // The payment reference is stored, and its generated key becomes ppTransId. That key is
        // later written to the header as payment_trans_id, which is what
        // ensureTransactionNotHadPaymentProcessed treats as paid.
        sql = "INSERT INTO trans_payment_ref (trans_payment_ref) VALUES (?)";

        PreparedStatement refStmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
        try {
          refStmt.setString(1, ppTransRef);
          refStmt.executeUpdate();
          ResultSet rs1 = refStmt.getGeneratedKeys();
          if (rs1.next()) {
            ppTransId = rs1.getInt(1);
          }
        } finally {
          refStmt.close();
        }

        if (debug)
            userSession.getWebSite().writeToLog("performPostPaymentProcessing: 50: ppTransId: " + ppTransId);
        // Remove all the previous order tracking records
        Logger.writeToDebugLog(debugLogFile, "A5 SQLResult: " + sqlRes + "  " + sql);
        sql =
            "delete from order_tracking where transaction_id = "
                + cartId
                + " and order_tracking_type_domain_id in ("
                + 100130
                + ","
                + 100135
                + ","
                + 100150
                + ","
                + 100160
                + ")";

        // Earlier tracking rows of the payment types are replaced by a single row for this
        // outcome.
        sqlRes = stmt.executeUpdate(sql);
        Logger.writeToDebugLog(debugLogFile, "A5 SQLResult: " + sqlRes + "  " + sql);
        // Create new order tracking
        sql =
            "insert into order_tracking (transaction_id,order_tracking_type_domain_id) values ("
                + cartId
                + ","
                + ((authAmount > 0 || voucherOnlyPayment)
                ? 100130
                : 100135)
                + ")";
        sqlRes = stmt.executeUpdate(sql);
        Logger.writeToDebugLog(debugLogFile, "A6 SQLResult: " + sqlRes + "  " + sql);
        BigDecimal amount = new BigDecimal(authAmount).setScale(2, BigDecimal.ROUND_HALF_EVEN);
        BigDecimal totamount = amount;


        // Sums the cart's voucher payments, payment type 4 as applyVoucherCode records them,
        // alongside the header total.
        sql = "select sum(tp.amount_tendered) ,"
                + " max(th.total) "
                + " from transaction_payment tp "
                + " join transaction_hdr th on th.transaction_id = tp.transaction_id "
                + " where tp.payment_type_id = " + 4 +" and tp.transaction_id = "+cartId ;
      userSession.getWebSite().writeToLog("34jhjhk324 sql: " + sql);
        ResultSet rsv = stmt.executeQuery(sql);
        if (rsv.next()) {
          // Vouchers plus the authorised amount are capped at the header total. With a total of
          // 50.00 and vouchers of 20.00, an authorised 35.00 gives 50.00 and an authorised 25.00
          // gives 45.00. With no voucher rows both sums read 0 and the authorised amount is used.
          if ((rsv.getFloat(2) > 0) && rsv.getFloat(2) < (rsv.getFloat(1) + amount.floatValue())) {
            totamount = new BigDecimal(rsv.getFloat(2)).setScale(2, BigDecimal.ROUND_HALF_EVEN);
            userSession.getWebSite().writeToLog("34jhjhk324 totamount1: " + totamount);
          } else {
            totamount = new BigDecimal(amount.floatValue() + rsv.getFloat(1)).setScale(2, BigDecimal.ROUND_HALF_EVEN);
            userSession.getWebSite().writeToLog("34jhjhk324 totamount2: " + totamount);
          }
          userSession.getWebSite().writeToLog("34jhjhk324 rsv.getFloat(2): " + rsv.getFloat(2) + "  rsv.getFloat(1): " + rsv.getFloat(1) + "   amount: " + amount);
        }
        userSession.getWebSite().writeToLog("34jhjhk324 totamount: " + totamount + "    amount: " + amount);

        // Base-currency amounts divide by the header rate: 50.00 at 1.25 gives 40.00.
        BigDecimal defCurrencyAmount =
            new BigDecimal(totamount.floatValue() / exchangeRate).setScale(2, BigDecimal.ROUND_HALF_EVEN);
        BigDecimal defVatAmount =
            new BigDecimal(vat / exchangeRate).setScale(2, BigDecimal.ROUND_HALF_EVEN);
      userSession.getWebSite().writeToLog("34jhjhk324 defCurrencyAmount: " + defCurrencyAmount);
       
        sql = "update transaction_hdr"
                + " set total_payment_received = "+ totamount
                + ", transaction_total = "+ totamount
                + ", transaction_total_def_currency = "+ defCurrencyAmount
                + ", payment_trans_id = "+ppTransId+" where TRANSACTION_ID = " + cartId;

        sqlRes = stmt.executeUpdate(sql);
        Logger.writeToDebugLog(debugLogFile, "A7 SQLResult: " + sqlRes + "  " + sql);
        if (debug) {
          userSession.getWebSite().writeToLog("performPostPaymentProcessing: 52: authAmount: "
                  + authAmount
                  + "   voucherOnlyPayment: "
                  + voucherOnlyPayment);
        }
        // A card payment rebuilds the transaction. The console model is emptied and refilled from
        // the stored lines, sub-entities are deleted, a loyalty voucher may be added, and the
        // lines are written back before the payment row.
        if (authAmount > 0.00f && !voucherOnlyPayment) {
          Logger.writeToDebugLog(
              debugLogFile,
              "A10 ROWCOUNT: "
              + debugCountTransLines(conn, cartId)
              + "   consoleTable rows: "
              + articleConsoleModel.getConsoleTableModel().getRowCount());

          // 1. delete old lines
          removeAllConsoleTableRows(articleConsoleModel);
          Logger.writeToDebugLog(
              debugLogFile,
              "A20 ROWCOUNT: "
              + debugCountTransLines(conn, cartId)
              + "   consoleTable rows: "
              + articleConsoleModel.getConsoleTableModel().getRowCount());
          Logger.writeToDebugLog(
              debugLogFile,
              "A30 ROWCOUNT: "
              + debugCountTransLines(conn, cartId)
              + "   consoleTable rows: "
              + articleConsoleModel.getConsoleTableModel().getRowCount());

          // 2. Populate Console
          int customerId =
              TransactionManager.openTransaction(
                      conn,
                      pm,
                      articleConsoleModel.getConsoleTableModel(),
                      articleConsoleModel.getDiscountManager(),
                      null,
                      cartId);
          Logger.writeToDebugLog(
              debugLogFile,
              "A40 ROWCOUNT: "
              + debugCountTransLines(conn, cartId)
              + "   consoleTable rows: "
              + articleConsoleModel.getConsoleTableModel().getRowCount());

          if (debug)
              userSession.getWebSite().writeToLog("performPostPaymentProcessing: 54: " + ppTransId);

          // 3. delete adjustments
          TransactionManager.deleteTransactionSubEntities(
              conn, cartId, false, userSession.getWebSite());

          if (debug)
              userSession.getWebSite().writeToLog("performPostPaymentProcessing: 56: cartId: " + cartId + "   ppTransId: " + ppTransId);

          Logger.writeToDebugLog(
              debugLogFile,
              "A50 ROWCOUNT: "
              + debugCountTransLines(conn, cartId)
              + "   consoleTable rows: "
              + articleConsoleModel.getConsoleTableModel().getRowCount());

          if (userSession.getWebSite().getGenerateLoyaltyVouchers()) {
            // Works on the session's basket, and may add a voucher line there and commit it on
            // another connection.
            calculateLoyaltyPoints(userSession, amount.floatValue(), true);
          }

          // 4. save transaction lines
          TransactionManager.saveTransactionLines(
              conn,
              pm,
              articleConsoleModel.getConsoleTableModel(),
              articleConsoleModel.getDiscountManager(),
              cartId,
              false,
              false,
              null,
              0,
              false);
          Logger.writeToDebugLog(
              debugLogFile,
              "A60 ROWCOUNT: "
              + debugCountTransLines(conn, cartId)
              + "   consoleTable rows: "
              + articleConsoleModel.getConsoleTableModel().getRowCount());

          try {
            // A failure adding the payment row is logged, not raised, so the tracking and header
            // updates stay in place.
            TransactionPayment.add(
                conn,
                0,
                cartId,
                null,
                paymentTypeDomainId,
                defCurrencyAmount.floatValue(),
                0.00f,
                currencyId,
                exchangeRate,
                amount.floatValue(),
                currencyId,
                exchangeRate,
                defVatAmount.floatValue(),
                10,
                cardTypeDescription);
          } catch (Exception e) {
            userSession.getWebSite().writeToLog("Failed to add Payment: " + e);
          }


          // log transaction activity for deferred payments
          if (userSession.getWebSite().isUseDeferredPayments()) {
            try {
              sql = " select payment_gateway_security_key, payment_gateway_txn_id,num_payment_attempts "
                      + " from transaction_info "
                      + " where transaction_id = " + cartId
                      + " order by updated_on desc limit 1 ";

              userSession.getWebSite().writeToLog(sql);

              rs = stmt.executeQuery(sql);

              String paymentKeys = "";
              if (rs.next()) {
                // The keys are joined as security key::gateway txn id::cart id-attempt
                // count::fraud response, so cart 42 on attempt 2 gives 42-2 as the third part.
                paymentKeys = rs.getString(1) + "::" + rs.getString(2) + "::" + cartId + "-" + rs.getInt(3) + "::" + fraudResponce;
              }

              //Transaction activity log type.
              int transactionActivityTypeDomainId = ActivityClsfn.ACTIVITY_TYPE_PAYMENT_TOKENS;
              // Logged as a payment-token activity; a failure here is only logged.
              addTransactionActivity(stmt, cartId, paymentKeys, transactionActivityTypeDomainId);
            } catch (Exception e) {
              userSession.getWebSite().writeToLog(e);
            }
          }

          if (debug) userSession.getWebSite().writeToLog("performPostPaymentProcessing: 58: cartId: " + cartId + "   ppTransId: " + ppTransId);

          // Loyalty points grow by the authorised amount, for the customer that openTransaction
          // returned.
          pm.getCustomerSite()
              .incrementLoyaltyPoints(conn, customerId, Site.DEFAULT_INTERNET_SITE_ID, authAmount);
          Logger.writeToDebugLog(
              debugLogFile,
              "A70 ROWCOUNT: "
              + debugCountTransLines(conn, cartId)
              + "   consoleTable rows: "
              + articleConsoleModel.getConsoleTableModel().getRowCount());
        } else if (voucherOnlyPayment) {
          // Voucher-only orders on single-voucher-code sites may issue change as a new voucher.
          if (userSession.getWebSite().isUseSingleVoucherCode()) {


            sql =
                    " select sum(v.amount_def_currency)- max(th.total) "
                    + " from transaction_payment tp "
                    + " join voucher v on v.redeemed_on_trans_payment_id = tp.transaction_payment_id "
                    + " join transaction_hdr th on th.transaction_id = tp.transaction_id "
                    + " where tp.transaction_id = " + cartId;
            try {
              ResultSet rsvoucher = stmt.executeQuery(sql);
              float voucherChange = 0.00f;
              if (rsvoucher.next()) {
                voucherChange = rsvoucher.getFloat(1);
              }

              String voucherKey = null;

              // Change above the site limit is issued as a voucher, capped at the largest redeemed
              // voucher and reusing its key. Vouchers of 30.00 and 25.00 on a 40.00 order leave
              // 15.00; on a 20.00 order they leave 35.00, issued as 30.00.
              if (voucherChange > userSession.getWebSite().settings().getVoucherChangeLimit() && userSession.getWebSite().isUseSingleVoucherCode()) {

                sql = " select v.voucher_key, v.amount_def_currency "
                        + " from transaction_payment tp "
                        + " join voucher v on v.redeemed_on_trans_payment_id = tp.transaction_payment_id "
                        + " where tp.transaction_id = " + cartId
                        + " order by v.amount_def_currency desc";

                rsvoucher = stmt.executeQuery(sql);

                if (rsvoucher.next()) {
                  voucherKey = rsvoucher.getString(1);
                  if (voucherChange > rsvoucher.getFloat(2)) {
                    voucherChange = rsvoucher.getFloat(2);
                  }
                }
                pm.getVoucher().add(
                        conn, cartId, 0, 0L, voucherChange,
                        voucherKey, true, userSession.getWebSite());
              }
            } catch (Exception e) {
              userSession.getWebSite().writeToLog(e);
            }
          }
        } else {
          // clean up unused adjustment records
          sql =
              "delete from vendor_article_stock_adj where transaction_id = "
              + cartId;
          stmt.executeUpdate(sql);
          sql =
              "delete from vendor_article_stock_list_adj where transaction_id = "
              + cartId;
          stmt.executeUpdate(sql);
          ppTransId = 0;
        }


        // === [ start of extended debug ] ===
        if (userSession.getWebSite().getExtendedDebug()) {
          try {
            String debugsql =
                "select tl.transaction_line_id, tl.vendor_article_id,"
                + " tl.quantity, tl.quantity_price"
                + " from transaction_line tl"
                + " where tl.transaction_id = "
                + cartId;

            ResultSet rsdebug = stmt.executeQuery(debugsql);
            userSession.getWebSite().writeToLog("Extended Debug: " + debugsql);

            while (rsdebug.next()) {

              userSession.getWebSite().writeToLog("Extended Debug: Post Payment Processing :" + cartId + " | Transaction line : " + rsdebug.getInt(1) + " | " + rsdebug.getInt(2) + " x " + rsdebug.getInt(3) + " @ " + rsdebug.getFloat(4));

              String debugsql2 =
                  "select transaction_line_discount_id, tld.discount_percentage,"
                  + " tld.discount_amount"
                  + " from transaction_line_discount tld"
                  + " where transaction_line_id = "
                  + rsdebug.getInt(1);

              ResultSet rsdebug2 = stmt.executeQuery(debugsql2);

              while (rsdebug2.next()) {
                userSession.getWebSite().writeToLog("Extended Debug: Post Payment Processing :" + cartId + " | Discount line id : " + rsdebug2.getInt(1) + " | " + rsdebug2.getInt(2) + " % discount of " + rsdebug2.getFloat(3));
              }
            }
          } catch (Exception e) {
            userSession.getWebSite().writeToLog("Extended Debug: " + e.getStackTrace());
          }
        }
        // === [ end of extended debug ] ===
      }
      if (debug)
          userSession.getWebSite().writeToLog("performPostPaymentProcessing: 60: " + ppTransId);
    } catch (Exception e) {
      // The error is logged when a site is available and then rethrown.
      if (userSession != null && userSession.getWebSite() != null) {
        userSession.getWebSite().writeToLog(e);
      }
      throw e;
    } finally {
      stmt.close();
    }
    return ppTransId;
  }


	public String markTransactionAsOnAccount(UserSession usersession) {
		boolean debug = false;
		// Returns an empty string in every case; failures are only logged.
		String message = "";
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = usersession.getWebSite().getConnection();

			PersistenceManager pm = usersession.getWebSite().getPersistenceManager();
		
			ArticleConsoleModel articleConsoleModel = usersession.getShoppingBasket();

			// The same session basket serves both as the console model that is reloaded and as the
			// basket whose note and id are used.
			ShoppingBasket sb = usersession.getShoppingBasket();
			int cartId = sb.getTransactionId();

			stmt = conn.createStatement();

			if (userSession.getWebSite().getExtendedDebug()) {
				try {

					String debugsql = "select tl.transaction_line_id, tl.vendor_article_id, tl.quantity, tl.quantity_price from transaction_line tl where tl.transaction_id = " + cartId;
					ResultSet rsdebug = stmt.executeQuery(debugsql);
					userSession.getWebSite().writeToLog("Extended Debug: " + debugsql);
					while (rsdebug.next()) {
						userSession.getWebSite().writeToLog("Extended Debug: Post Payment Processing :" + cartId + " | Transaction line : " + rsdebug.getInt(1) + " | " + rsdebug.getInt(2) + " x " + rsdebug.getInt(3) + " @ " + rsdebug.getFloat(4));

						String debugsql2 = "select transaction_line_discount_id, tld.discount_percentage, tld.discount_amount from transaction_line_discount tld where transaction_line_id = " + rsdebug.getInt(1);
						ResultSet rsdebug2 = stmt.executeQuery(debugsql2);
						while (rsdebug2.next()) {
							userSession.getWebSite().writeToLog("Extended Debug: Post Payment Processing :" + cartId + " | Discount line id : " + rsdebug2.getInt(1) + " | " + rsdebug2.getInt(2) + " % discount of " + rsdebug2.getFloat(3));
						}

					}
				} catch (Exception e) {
					userSession.getWebSite().writeToLog("Extended Debug: " + e.getStackTrace());
				}
			}

			String sql = "select nett_price_mode, vat, currency_id, exchange_rate, total from transaction_hdr where transaction_id = " + cartId;
			float vat = 0;
			int currencyId = 1;
			Double exchangeRate = new Double(0);
			float authAmount = 0;
			float voucherAmount = 0;

			ResultSet rs = stmt.executeQuery(sql);

			if (rs.next()) {
				vat = rs.getFloat(2);
				currencyId = rs.getInt(3);
				exchangeRate = rs.getDouble(4);
				// The header total is taken as the amount owed.
				authAmount = rs.getFloat(5);

			}

			if (userSession != null) {
				userSession.setCurrencyId(currencyId);
			}

			usersession.getWebSite().writeToLog("markTransactionAsOnAccount" + usersession.getWebSite().getWebsiteMode());
			if (usersession.getWebSite().getWebsiteMode() == WebSite.MODE_TRADE) { // Add back vat for price mode trade ( as total figure excludes vat )
				authAmount = authAmount + vat;
				usersession.getWebSite().writeToLog("markTransactionAsOnAccount" + authAmount + " | " + vat);
			}

			// Same guard as performPostPaymentProcessing: a cart that is already tracked is left
			// alone.
			sql = "select 1 from order_tracking where transaction_id = " + cartId + " and order_tracking_type_domain_id = " + (authAmount > 0 ? 100130 : 100135);
			rs = stmt.executeQuery(sql);

			if (!rs.next()) {

				// delete & insert order tracking manually
				sql = "delete from order_tracking where transaction_id = " + cartId + " and order_tracking_type_domain_id in (" + 100130 + "," + 100135 + "," + 100150 + "," + 100160 + ")";
				stmt.executeUpdate(sql);

				sql = "insert into order_tracking (transaction_id,order_tracking_type_domain_id) values (" + cartId + "," + (authAmount > 0 ? 100130 : 100135) + ")";
				stmt.executeUpdate(sql);

				// update transaction_header payment amounts
				BigDecimal amount = new BigDecimal(authAmount).setScale(2, BigDecimal.ROUND_HALF_EVEN);

				// Voucher payments already taken are deducted from the currency amount of the
				// payment row below.
				sql = "select sum(amount_tendered) from transaction_payment where payment_type_id = " + 4 + " and transaction_id = " + cartId;
				ResultSet rsv = stmt.executeQuery(sql);

				if (rsv.next()) {
					voucherAmount = rsv.getFloat(1);
				}

				BigDecimal defCurrencyAmount = new BigDecimal(amount.floatValue() / exchangeRate).setScale(2, BigDecimal.ROUND_HALF_EVEN);
				BigDecimal defVatAmount = new BigDecimal(vat / exchangeRate).setScale(2, BigDecimal.ROUND_HALF_EVEN);

				sql = "update transaction_hdr set total_payment_received = " + amount + ", transaction_total = " + amount + ", transaction_total_def_currency = " + defCurrencyAmount + ", payment_trans_id = " + ppTransId + " where TRANSACTION_ID = " + cartId;
				stmt.executeUpdate(sql);

				/**
				 * OPEN (retrieve) the transaction & clear the console
				 */
				removeAllConsoleTableRows(articleConsoleModel);
				// Reloads the lines, deletes the sub-entities, may add a loyalty voucher and saves
				// the lines again, as performPostPaymentProcessing does for card payments.
				TransactionManager.openTransaction(conn, pm, articleConsoleModel.getConsoleTableModel(), articleConsoleModel.getDiscountManager(), null, cartId);

				/**
				 * Delete previous entries
				 */
				TransactionManager.deleteTransactionSubEntities(conn, cartId, false, usersession.getWebSite());

				// Generate Loyalty Vouchers
				if (usersession.getWebSite().getGenerateLoyaltyVouchers()) {
					//Calculate any loyalty vouchers
					calculateLoyaltyPoints(userSession, amount.floatValue(), true);
				}

				/**
				 * RE-SAVE the transaction & you don't want the lines or
				 * discounts to be invalidated
				 */
				TransactionManager.saveTransactionLines(conn, pm, articleConsoleModel.getConsoleTableModel(), articleConsoleModel.getDiscountManager(), cartId, false, false, null, 0, false);

				// Records the payment row with payment type 5. Its base amount is the whole
				// amount, while its currency amount excludes the vouchers.
				TransactionPayment.add(conn, 0, cartId, null, 5, defCurrencyAmount.floatValue(), 0, currencyId, exchangeRate, (amount.floatValue() - voucherAmount), currencyId, exchangeRate, defVatAmount.floatValue(), 10, "");

				// The note is secondary and commits on its own connection.
				sb.addTransactionNote("On Account Order made",false);

				/**
				 * Clear the ShoppingBasket
				 */
				if (userSession.getWebSite().getExtendedDebug())
					userSession.getWebSite().writeToLog("Extended Debug: Clear basket id" + getTransactionId() + " | reason: markTransactionAsOnAccount");
				usersession.clearShoppingBasket();

				if (userSession.getWebSite().getExtendedDebug()) {
					try {

						String debugsql = "select tl.transaction_line_id, tl.vendor_article_id, tl.quantity, tl.quantity_price from transaction_line tl where tl.transaction_id = " + cartId;
						ResultSet rsdebug = stmt.executeQuery(debugsql);
						userSession.getWebSite().writeToLog("Extended Debug: " + debugsql);
						while (rsdebug.next()) {
							userSession.getWebSite().writeToLog("Extended Debug: Post Payment Processing :" + cartId + " | Transaction line : " + rsdebug.getInt(1) + " | " + rsdebug.getInt(2) + " x " + rsdebug.getInt(3) + " @ " + rsdebug.getFloat(4));

							String debugsql2 = "select transaction_line_discount_id, tld.discount_percentage, tld.discount_amount from transaction_line_discount tld where transaction_line_id = " + rsdebug.getInt(1);
							ResultSet rsdebug2 = stmt.executeQuery(debugsql2);
							while (rsdebug2.next()) {
								userSession.getWebSite().writeToLog("Extended Debug: Post Payment Processing :" + cartId + " | Discount line id : " + rsdebug2.getInt(1) + " | " + rsdebug2.getInt(2) + " % discount of " + rsdebug2.getFloat(3));
							}

						}
					} catch (Exception e) {
						userSession.getWebSite().writeToLog("Extended Debug: " + e.getStackTrace());
					}
				}
				
			}
		} catch (Exception e) {
			usersession.getWebSite().writeToLog("markTransactionAsOnAccount: " + e);
		} finally {
			if(stmt!=null)try{stmt.close();}catch(Exception e2){}
			userSession.getWebSite().releaseConnection(conn);
		}
		return message;
	}	

    /*************************************************************************************************************************
     ************************************************************************************************************************
     ************************************************************************************************************************
     **
     ** Generic TableModel interface methods
     ** 
     ************************************************************************************************************************
     ************************************************************************************************************************
     ************************************************************************************************************************/

    public void removeAllConsoleTableRows() {
        removeAllConsoleTableRows(this);
        setAlsoBoughtInvalidated(true);
    }
                
    public static void removeAllConsoleTableRows(ArticleConsoleModel articleConsoleModel) {
        // empty the console first
        int maxLoop = 999999;
        int loopCount = 0;
        // Empties the table from the end; the cap stops the loop if removal never empties it.
        while (articleConsoleModel.getConsoleTableModel().getRowCount() > 0) {
            articleConsoleModel.getConsoleTableModel().removeRow(articleConsoleModel.getConsoleTableModel().getRowCount() - 1);
            if (loopCount++ > maxLoop)
                break;
        }
    }

    public void openTransaction(java.sql.Connection conn, int currTransactionId) {

        // invalidate the also-bought list
        setAlsoBoughtInvalidated(true);

        Integer temp = null;
        // Loads the stored lines into this basket's table, logs in the transaction's customer when
        // there is one, adopts the transaction id and reads its sub type. Failures are only
        // logged, so a partly loaded basket can remain.
        try {
            // move retrieved transaction into the shopping cart
            int customerId = TransactionManager.openTransaction(conn, getPersistenceManager(), getConsoleTableModel(),
                    getDiscountManager(), null, currTransactionId);
            if (customerId > 0)
                userSession.login(conn, customerId);
            setTransactionId(currTransactionId);

            String alias;

            StringBuilder where = new StringBuilder();
            where.append("where ").append("transaction_id").append(" = ").append(currTransactionId);

            Vector<Hashtable<String, Object>> transRows = userSession.getWebSite().getPersistenceManager().getTransaction().getRows(conn, where.toString());
            if (transRows != null && transRows.size() > 0) {
                Hashtable<String, Object> transRow = transRows.get(0);

                alias = userSession.getWebSite().getPersistenceManager().getTransaction().getAlias();

                temp =
                       (Integer) transRow.get(alias + "." + "transaction_sub_type_domain_id");
            }
            if (temp != null)
                setTransactionSubType(temp.intValue());
        } catch (Exception e) {
            userSession.getWebSite().writeToLog(e);
        }
        
    }


    /*************************************************************************************************************************
     ************************************************************************************************************************
     ************************************************************************************************************************
     **
     ** HTML GENERATION
     ** 
     ************************************************************************************************************************
     ************************************************************************************************************************
     ************************************************************************************************************************/

    public String buildHTMLReceipt(int thisTransactionId) throws TooManyListenersException,
            UnsupportedCommOperationException, SQLException, PortInUseException, IOException,
            PoSCommPort.AppAlreadyRunningException {
        // Uses no CSS classes, and shows prices according to the customer's access level.
        return buildHTMLReceipt(thisTransactionId, null, null);
    } // buildHTMLReceipt

    public String buildHTMLReceipt(int thisTransactionId, String classTable, String classTableHeader)
            throws TooManyListenersException, UnsupportedCommOperationException, SQLException, PortInUseException,
            IOException, PoSCommPort.AppAlreadyRunningException {
        return buildHTMLReceipt(thisTransactionId, classTable, classTableHeader, false);
    } // buildHTMLReceipt

    public String buildHTMLReceipt(int thisTransactionId, String classTable, String classTableHeader,
            boolean forceShowPrices) throws TooManyListenersException, UnsupportedCommOperationException, SQLException,
            PortInUseException, IOException, PoSCommPort.AppAlreadyRunningException {
        String HTMLReceipt = "";
        // Opens and releases its own connection.
        Connection conn = userSession.getWebSite().getConnection();
        try {

            HTMLReceipt = buildHTMLReceipt(conn, thisTransactionId, classTable, classTableHeader,
                    forceShowPrices);

        }
        finally {
            userSession.getWebSite().releaseConnection(conn);
        }
        return HTMLReceipt;
    } // buildHTMLReceipt

    public String buildHTMLReceipt(Connection conn, int currTransactionId, String classTable, String classTableHeader,
            boolean forceShowPrices) throws TooManyListenersException, UnsupportedCommOperationException, SQLException,
            PortInUseException, IOException, PoSCommPort.AppAlreadyRunningException {
        return buildHTMLReceipt(conn, currTransactionId, classTable, classTableHeader, forceShowPrices, false);
    } // buildHTMLReceipt


    public String buildHTMLReceipt(Connection conn, int currTransactionId, String classTable, String classTableHeader,
            boolean forceShowPrices, boolean v2) throws TooManyListenersException, UnsupportedCommOperationException,
            SQLException, PortInUseException, IOException, PoSCommPort.AppAlreadyRunningException {
        String HTMLReceipt = "";

        double deliveryCharge = 0;
        int currencyId = 1;

        Statement stmt = null;
        try {
            // Delivery and currency come from the stored header. The session is switched to that
            // currency so the prices print in it.
            String sql = "select delivery_charge,currency_id from transaction_hdr where transaction_id = "
                    + currTransactionId;
            stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            if (rs.next()) {
                deliveryCharge = rs.getDouble(1);
                currencyId = rs.getInt(2);
            }
        } finally {
            if (stmt != null) stmt.close();
        }

        // set the currency for printing
        if (userSession != null) {
            userSession.setCurrencyId(currencyId);
        }
        String fontStr1 = "";
        String fontStr2 = "";
        String fontStr3 = "";
        // Without a CSS class, inline font tags and colours style the table.
        if (classTable == null) {
            fontStr1 = "<font color='#FFFFFF' style='font.size:14px'>";
            fontStr2 = "</font>";
            fontStr3 = "<font style='font.size:14px'>";
        }
        boolean hidePrices = false;

        // Customers whose web access level is at or below the no-prices level see no prices unless
        // forceShowPrices is set.
        if (!forceShowPrices && userSession.getWebsiteAccessDomainId() <= Customer.WEB_ACCESS_TYPE_NO_PRICES) {
            hidePrices = true;
        }
        // The receipt text is printed from this basket; each of its lines is then split into a
        // description and a price.
        String emailText2 = TransactionManager.print(this, currencyId, false, null, true, false, null, 100, 15);

        if (v2) {
            HTMLReceipt += "<ul id=\"htmlreciptheading\" class=\"listtableheader\">";
            HTMLReceipt += "<li class=\"htmlreciptitem\"> Item </li>";

            if (!hidePrices) {
                HTMLReceipt += "<li class=\"htmlreciptprice\"> Price </li>";
            }
            HTMLReceipt += "</ul>";

        } else {
        HTMLReceipt += "<table width=400 "
                + (classTable != null ? " class='" + classTable + "' " : " bgcolor='#ECEFF6' ")
                + " cellspacing=1 cellpadding=2 border=0>";

        HTMLReceipt += "<tr "
                + (classTable != null ? "" : " bgcolor='#5164A6'") + "><td align='left' "
                + (classTable != null ? " class='" + classTableHeader + "' " : "")
                + ">" + fontStr1 + "<left>Item</left>" + fontStr2 + "</td>";
        if (!hidePrices) {
            HTMLReceipt += "<td align='right' "
                    + (classTable != null ? " class='" + classTableHeader + "' " : "")
                    + ">" + fontStr1 + "<right>Price</right>" + fontStr2 + "</td></tr>";
        }
        }

        // split the printed receipt into description and price per line
        String line = "";
        for (int i = 0; i < emailText2.length(); i++) {
            char c = emailText2.substring(i, i + 1).toCharArray()[0];
            line += c;
            if (c == '\n') {
                String lineDesc = "";
                String linePrice = "";
                // The last space separates the price from the description: "Mug x2   £9.98" splits
                // into "Mug x2  " and " £9.98". A line with no space but a colon is all
                // description; otherwise the last 9 characters are taken as the price.
                if (line.lastIndexOf(" ") > 0) {
                    lineDesc = line.substring(0, line.lastIndexOf(" "));
                    linePrice = line.substring(line.lastIndexOf(" "));
                } else if (line.lastIndexOf(":") > 0) {
                    lineDesc = line;
                    linePrice = "";
                } else {
                    lineDesc = line.substring(0, line.length() - 9);
                    linePrice = line.substring(line.length() - 9);
                }
                // Currency symbols become HTML entities; in the description only the pound sign is
                // replaced.
                linePrice = StringHelper.replace(linePrice, '£', "&pound;");
                linePrice = StringHelper.replace(linePrice, StringHelper.getEuroCharacter(), "&euro;");
                linePrice = StringHelper.replace(linePrice, "[EUR]", "&euro;");
                linePrice = StringHelper.replace(linePrice, '$', "&dollar;");
                lineDesc = StringHelper.replace(lineDesc, '£', "&pound;");

                if (v2) {

                    HTMLReceipt += "<ul class=\"listtableline\">";
                    HTMLReceipt += "<li class=\"htmlreciptitem\">" + lineDesc + "</li>";
                    if (!hidePrices) {
                        HTMLReceipt += "<li class=\"htmlreciptprice\">" + linePrice + "</li>";
                    }
                    HTMLReceipt += "</ul>";

                    line = "";
                } else {

                // A three-space indent gets extra non-breaking spaces so that it survives in HTML.
                if (lineDesc.startsWith("   ")) {  // keep the indent in html
                    lineDesc = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + lineDesc;
                }

                HTMLReceipt += "<tr><td align=left " +
                        (classTable != null ? " class='" + classTable + "' " : " bgcolor='#ECEFF6' ") +
                        "><left>" + fontStr3 + lineDesc + fontStr2 + "</left></td>";

                if (!hidePrices) {
                    HTMLReceipt += "<td align=right  " +
                            (classTable != null ? " class='" + classTable + "' " : " bgcolor='#ECEFF6' ") +
                            "><right>" + fontStr3 + linePrice + fontStr2 + "</right></td></tr>";
                }
                line = "";
                }
            }
        }
        // add delivery charge
        if (!hidePrices) {
            String deliveryText = userSession.formatPrice(deliveryCharge);
            // A delivery text set for the site replaces the formatted charge.
            if (userSession.getWebSite().getDeliveryTextInConfirmationEmail() != null) {
                deliveryText = userSession.getWebSite().getDeliveryTextInConfirmationEmail();
            }
            if (v2) {
                HTMLReceipt += "<div id=\"htmlrecieptdelivery\">";
                HTMLReceipt += "<ul class=\"labelpairleft\">";
                HTMLReceipt += "<li class=\"htmlrecieptdeliverylabel\">";
                HTMLReceipt += "Delivery";
                HTMLReceipt += "</li>";

                HTMLReceipt += "<li class=\"htmlrecieptdeliverytext\">";
                HTMLReceipt += deliveryText;
                HTMLReceipt += "</li>";
                HTMLReceipt += "</ul>";
                HTMLReceipt += "</div>";
            } else {
            HTMLReceipt += "<tr><td align=left " +
                    (classTable != null ? " class='" + classTable + "' " : " bgcolor='#ECEFF6' ") +
                    ">" + fontStr3 + fontStr2 + "</td><td align=right " +
                            (classTable != null ? " class='" + classTable + "' " : " bgcolor='#ECEFF6' ") +
                            ">" + fontStr3 + fontStr2 + "</td></tr>";

            HTMLReceipt += "<tr><td align=left " +
                    (classTable != null ? " class='" + classTable + "' " : " bgcolor='#ECEFF6' ") +
                    ">" + fontStr3 + "<left>Delivery</left></font></td><td align=right " +
                    (classTable != null ? " class='" + classTable + "' " : " bgcolor='#ECEFF6' ") +
                    ">" + fontStr3 + "<right>" + deliveryText + "</right>" +
                    fontStr2 + "</td></tr>";
            }
        }

        if (!v2) {
        HTMLReceipt += "</table><br />";
        }
        return HTMLReceipt;
    }

    public static void adjustStockQuantity(Connection conn, int cartId) throws SQLException {
        // For each line of the cart, a positive adjustment quantity is added back to the article's
        // stock and the adjustment is deleted. The negative reservations written by
        // performPrePaymentProcessing are left in place. Separate statements keep the outer line
        // result set open.
        Statement stmt = conn.createStatement();
        try {
            String sql = "select transaction_line_id, vendor_article_id from transaction_line where transaction_id = "
                    + cartId;
            ResultSet rs = stmt.executeQuery(sql);
            while (rs.next()) {
                int transLineId = rs.getInt(1);
                int vendorArticleId = rs.getInt(2);
                int adjQuantity = 0;

                // get the adjusted quantity:
                sql = "select quantity from vendor_article_stock_adj where transaction_line_id = " + transLineId;
                Statement stmt1 = conn.createStatement();
                try {
                    ResultSet rs1 = stmt1.executeQuery(sql);
                    if (rs1.next()) {
                        adjQuantity = rs1.getInt(1);
                    }
                } finally {
                    stmt1.close();
                }

                if (adjQuantity > 0) {
                    // update the stock:
                    sql = "update vendor_article set quantity = quantity + " + adjQuantity
                            + " where vendor_article_id = " + vendorArticleId;
                    stmt1 = conn.createStatement();
                    try {
                        stmt1.executeUpdate(sql);
                    } finally {
                        stmt1.close();
                    }

                    // delete the adjustment record:
                    sql = "delete from vendor_article_stock_adj where transaction_line_id = " + transLineId;
                    stmt1 = conn.createStatement();
                    try {
                        stmt1.executeUpdate(sql);
                    } finally {
                        stmt1.close();
                    }
                }
            }
        } finally {
            stmt.close();
        }
    }

    // counts the lines of a transaction, for debugging
    private static int debugCountTransLines(Connection conn, int cartId) throws SQLException {
        Statement stmt = conn.createStatement();
        int rowC = 0;
        try {
            String sql = "select transaction_line_id, vendor_article_id from transaction_line where transaction_id = "
                    + cartId;
            ResultSet rs = stmt.executeQuery(sql);
            while (rs.next()) {
                rowC++;
            }
        } finally {
            stmt.close();
        }
        return rowC;
    }

    public boolean isInMyBasket(int vendorArticleId, int vendorArticleClsfnId) {
        int tot = getConsoleTableModel().getRowCount();
        for (int row = 0; row < tot; row++) {
            int itemVendorArticleId = getIntValueAt(row, 6);
            int itemVendorArticleClsfnId = getIntValueAt(row, 14);
            // Both the vendor article and the classification must match.
            if (vendorArticleId == itemVendorArticleId && vendorArticleClsfnId == itemVendorArticleClsfnId) {
                return true;
            }
        }
        return false;
    }

    @Override
    public float calculateSubTotal() {
        return calculateSubTotal(true);
    }

    public float calculateSubTotal(boolean autoRecalcPayments) {
        float itemsSubTotal = 0;
        float vouchersSubTotal = 0;
        int items = 0;
        int vouchers = 0;
        // Sums column 5 over all rows except those for vendor article 6, which are vouchers.
        for (int i = 0; i < consoleTableModel.getRowCount(); i++) {
            int vendorArticleId = getIntValueAt(i, 6);
            if (vendorArticleId == 6) {
                if (getIntValueAt(i, 2) > 0) // qty
                {
                    vouchers += getIntValueAt(i, 2);
                }
                vouchersSubTotal += getFloatValueAt(i, 5);
            } else {
                if (getIntValueAt(i, 2) > 0) // qty
                {
                    items += getIntValueAt(i, 2);
                }
                itemsSubTotal += getFloatValueAt(i, 5);
            }
        }
        return itemsSubTotal;
    }

    @Override
    public float getSubTotalExcludeProductExcludedFromDiscountScheme() {
        float itemsSubTotal = 0;
        for (int i = 0; i < consoleTableModel.getRowCount(); i++) {
            int vendorArticleId = getIntValueAt(i, 6);
            //if vendorArticleId is 6 it is in fact a voucher. Vouchers are never excluded from the discount scheme
            if (vendorArticleId != 6 && !ListClassClsfn.isExcludedFromDiscountScheme(getPersistenceManager().getConnection(), vendorArticleId)) {
                itemsSubTotal += getFloatValueAt(i, 5);
            }
        }
        return itemsSubTotal;
    }

    @Override
    public DefaultTableModel getConsoleTableModel() {
        return consoleTableModel;
    }

    public void setConsoleTableModel(DefaultSortTableModel consoleTableModel) {
        this.consoleTableModel = consoleTableModel;
    }

    @Override
    public PersistenceManager getPersistenceManager() {
        return userSession.getWebSite().getPersistenceManager();
    }

    @Override
    public void addToConsole(int vendorArticleId, float unitPrice, String articleCode, String articleDescription,
            boolean removeDiscounts, int vatCode, float vatAmount, int articleType) {
      ;
    }

    @Override
    public void addToConsole(int vendorArticleId, float unitPrice, String articleCode, String articleDescription,
            boolean removeDiscounts, int vatCode, float vatAmount, int articleType, boolean isDiscountVoucher) {
      ;
    }

    @Override
    public void voidRow(int selectedRow) {

    }

    @Override
    public JTable getConsoleTable() {
        return null;
    }

    @Override
    public int getIntValueAt(int row, int col) {
        // Null or non-Integer cells, such as BigDecimal prices, read as 0.
        int retVal = 0;
        if (getConsoleTableModel().getValueAt(row, col) != null &&
                getConsoleTableModel().getValueAt(row, col) instanceof Integer) {
            retVal = (Integer) getConsoleTableModel().getValueAt(row, col);
        }
        return retVal;
    }

    @Override
    public float getFloatValueAt(int row, int col) {
        float retVal = 0;
        // Any Number converts; null reads as 0.
        if (getConsoleTableModel().getValueAt(row, col) != null) {
            retVal = ((Number) getConsoleTableModel().getValueAt(row, col)).floatValue();
        }
        return retVal;
    }

    @Override
    public String getStringValueAt(int row, int col) {
        String retVal = null;
        // Non-String cells read as null.
        if (getConsoleTableModel().getValueAt(row, col) != null
                && getConsoleTableModel().getValueAt(row, col) instanceof String) {
            retVal = (String) getConsoleTableModel().getValueAt(row, col);
        }
        return retVal;
    }

    @Override
    public void showItemOnCustomerDisplay(String description, int quantity, float unitPrice) {
      ;
    }

    @Override
    public double getCurrentPaymentCurrencyExchangeRate() {
        return 1;
    }

    @Override
    public boolean isTransactionSaved() {
        return false;
    }

    @Override
    public int getCurrentVendorArticleTreeRoot() {
        return 2;
    }

    @Override
    public ArrayList<Integer> getArticleSets(int vaId) {
        return userSession.getWebSite().getArticleMenu().getArticleSets(vaId);
    }

    @Override
    public ArrayList<Integer> getArticleSetMembers(int setVendorArticleId) {
        return userSession.getWebSite().getArticleMenu().getArticleSetMembers(setVendorArticleId);
    }

    public int getCarriageRegionId() throws SQLException {
        // The cached region is returned unless a recalculation was requested.
        if (this.carriageRegionId > 0 && !recalcCarraiageRegionOnLogin) {  // return the in memory carriage region
            return this.carriageRegionId;
        }
        // determine the carriage region (this may or may not have been set)
        Connection conn = null;
        int crid = this.carriageRegionId;
        // With no region set, the starting point is the site default, or UK mainland when the site
        // has no default.
        if (crid == 0) {
            if (userSession.getWebSite().getDefaultCarriageRegionDomainId() > 0) {
                crid = userSession.getWebSite().getDefaultCarriageRegionDomainId();
            } else {
                crid = Domain.CARRIAGE_REGION_UK_MAINLAND;
            }
        }
        try {
            conn = userSession.getWebSite().getConnection();
            // TransactionManager refines the region from the login state and the delivery address.
            // An SQL failure is logged and the starting region is used.
            crid = TransactionManager.getCarriageRegionId(conn, getPersistenceManager(), userSession.isLoggedIn(), crid, userSession.getDeliveryAddressId());
        } catch (SQLException e) {
            userSession.getWebSite().writeToLog(e);
        } finally {
            userSession.getWebSite().releaseConnection(conn);
        }

        // The result is cached only when a recalculation was requested; otherwise an unset region
        // is worked out again on every call.
        if (recalcCarraiageRegionOnLogin) {
            setCarriageRegionId(crid); // cache the in memory value
            recalcCarraiageRegionOnLogin = false;
        }
        return crid;
    }

    public void setCarriageRegionId(int carriageRegionId) {
        this.carriageRegionId = carriageRegionId;
    }

    public void setPaymentAttempt(int paymentAttempt) {
        this.paymentAttempt = paymentAttempt;
    }

    // returns the current attempt and counts it up
    public int getPaymentAttempt() {
        // After setPaymentAttempt(1), successive calls return 1, 2 and 3.
        return this.paymentAttempt++;
    }

    public double getOrderTotalIncVAT() throws NumberFormatException, Exception {

        double totalOrderAmount = 0;
        // Customers who cannot see prices get 0. Retail sites return totalAmount as it stands;
        // only trade sites rebuild the figure below.
        if (userSession.getWebsiteAccessDomainId() > Customer.WEB_ACCESS_TYPE_NO_PRICES) {

            totalOrderAmount = getTotalAmount();

            if (userSession.getWebSite().getWebsiteMode() == WebSite.MODE_TRADE) {
                // add the VAT to the basket total
                String priceStr = userSession.getShoppingBasket().getOrderTotalPriceString();

                // Keeps only the digits and dots of the formatted total: "£1,234.50" becomes
                // "1234.50".
                String priceStr1 = "";
                for (int i = 0; i < priceStr.length(); i++) {
                    if ("0123456789.".indexOf(priceStr.substring(i, i + 1)) > -1) {
                        priceStr1 += priceStr.substring(i, i + 1);
                    }
                }

                // add the vat amount:
                float stdVATRate = userSession.getWebSite().getStandardVATRate();
                float totPrice = 0;
                float totVAT = 0;
                // Row VAT comes from column 22 as calcBasketTotals last wrote it; the row prices
                // here only feed the delivery lookup.
                for (int i = 0; i < consoleTableModel.getRowCount(); i++) {
                    if (!discountManager.isDiscountRow(i)) {
                        int transLineId = userSession.getShoppingBasket().getIntValueAt(i, 9);
                        int vendorArticleId = userSession.getShoppingBasket().getIntValueAt(i, 6);
                        int quantity = userSession.getShoppingBasket().getIntValueAt(i, 2);
                        float salePrice = userSession.getShoppingBasket().getFloatValueAt(i, 4);
                        float qtyPrice = userSession.getShoppingBasket().getFloatValueAt(i, 5);
                        salePrice = discountManager.getQtyPriceIncludingDiscountsSoFar(i, userSession.getExchangeRate());
                        float wrappingPrice = userSession.getShoppingBasket().getFloatValueAt(i, 17);
                        float messagePrice = userSession.getShoppingBasket().getFloatValueAt(i, 20);
                        wrappingPrice = (new BigDecimal(wrappingPrice
                                * userSession.getExchangeRate())).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                        messagePrice = (new BigDecimal(messagePrice
                                * userSession.getExchangeRate())).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
                        float linePrice = salePrice + (wrappingPrice * quantity)
                                + (messagePrice * quantity);
                        totPrice += linePrice;
                        totVAT += userSession.getShoppingBasket().getFloatValueAt(i, 22);
                    }
                }
                // add the VAT amount for the carriage
                float deliveryVATAmount = (new BigDecimal(getDeliveryCharge(totPrice)
                        * (stdVATRate / 100))).
                        setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();

                // The VAT is reduced by the transaction percentage and then gains delivery VAT at
                // the site's standard rate: 20.00 at 10% becomes 18.00, plus 1.00 on a 5.00
                // delivery.
                if (discountPercentage > 0) {
                    float vatDiscount = new BigDecimal(totVAT).setScale(2, BigDecimal.ROUND_HALF_EVEN).multiply(
                            new BigDecimal(discountPercentage).setScale(2, BigDecimal.ROUND_HALF_EVEN).divide(
                            new BigDecimal(100))).floatValue();
                    totVAT -= vatDiscount;
                }
                totVAT += deliveryVATAmount;
                // Total = parsed total + VAT − vouchers, floored at 0: 100.00 + 19.00 − 10.00
                // gives 109.00.
                totalOrderAmount = new BigDecimal(Double.parseDouble(priceStr1) + totVAT).
                        setScale(2, BigDecimal.ROUND_HALF_EVEN).doubleValue();

                // vouchers:
                totalOrderAmount = new BigDecimal(totalOrderAmount - vouchersRedeemedTotal).setScale(2,
                        BigDecimal.ROUND_HALF_EVEN).doubleValue();

                if (totalOrderAmount < 0) {
                    totalOrderAmount = new BigDecimal(0).setScale(2, BigDecimal.ROUND_HALF_EVEN).doubleValue();
                }
            }
        }

        return totalOrderAmount;
    }


    
    
    
    
    
    
  
	
	
	public boolean updateTransactionNote() throws Exception
	{
		return updateTransactionNote(this.userSession);
	}
	
	public static boolean updateTransactionNote(UserSession uSession) throws Exception
	{
		boolean noteAddedOrUpdated = false;
		
		int transactionNoteId = uSession.getShoppingBasket().getTransactionNoteId();
	        
		// An existing primary note is rewritten in place; without one, a primary note is inserted.
		if ( transactionNoteId > 0 )
	    {
	    	// UPDATE 
	    	Connection conn = null;
	       			
	        // HTML is reverted and both kinds of quote become backticks before the note is stored.
	        String thistransactionNote = HTMLHelper.revertHTML(uSession.getShoppingBasket().getTransactionNote(), false, true);
			 thistransactionNote = StringHelper.replace(
					 						StringHelper.replace(thistransactionNote, "\"", "`"), "'", "`"); //rem double quotes and single
	
			String sql = "update activity set description = ? " +
    			"where activity_id = " + transactionNoteId; 
			
			try
	    	{    				            	
				conn = uSession.getWebSite().getConnection();
				 PreparedStatement stmt = conn.prepareStatement(sql);
				 try {
				 stmt.setString(1, thistransactionNote);
				 
				 uSession.getWebSite().writeToLog(sql);
				 stmt.executeUpdate();
				 } finally {
					 stmt.close();
				 }
				 // Commits on its own connection, apart from any basket save in progress.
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
		return addTransactionNote(uSession, transactionNote, uSession.getShoppingBasket().getTransactionId(), primaryNote);		
	}
	
	public static boolean addTransactionNote( UserSession uSession, String transactionNote, int transactionId, boolean primaryNote)
		throws Exception
	{
		
		boolean debug = false;
		
		// With no transaction yet there is nothing to link the note to, so nothing is written.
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
		PreparedStatement noteStmt = null;
		Statement stmt = null;
		
    	try
    	{
    		int transNoteId = 0;
    		// A primary note forgets the old id first and takes the new generated one, so
    		// updateTransactionNote targets it next time. Secondary notes leave the id alone.
    		if (primaryNote) uSession.getShoppingBasket().transactionNoteId = 0;

    		conn = uSession.getWebSite().getConnection();
    	    noteStmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
    	    noteStmt.setString(1, thistransactionNote);
    	    
    		noteStmt.executeUpdate();
    		ResultSet rs1 = noteStmt.getGeneratedKeys();			            
		
    		if ( rs1.next() )
    		{
    			transNoteId = rs1.getInt(1);
    			if (primaryNote) uSession.getShoppingBasket().transactionNoteId = transNoteId;
    		}    				
    		
     		//--------------------------
			
				stmt = conn.createStatement();
        	 
	             // link the new note to the transaction
	        	         	
				sql = "insert into activity_clsfn (object_id, activity_id, activity_type_domain_id, activity_clsfn_domain_id, master_activity_clsfn_id) " +
					"values (" + transactionId + "," + transNoteId + ",1601,1702,0)";
	        	
		    	// Links the note to the transaction through activity_clsfn; both inserts commit
		    	// together.
		    	stmt.executeUpdate(sql);
		    	
		    	conn.commit();
		    	
		    	noteAdded = true;
		    	 
		}
    	
    	catch(Exception e2)
    	{
    		try
    		{
    			// A failing rollback is ignored, so the original error is still logged and
    			// rethrown.
    			conn.rollback();
    		}
    		catch (Exception ee)
    		{}
    		
    		uSession.getWebSite().writeToLog( e2 );
			throw e2;
    		
    	}
		finally	{		   			
    		if (noteStmt != null) try { noteStmt.close(); } catch (Exception e3) {}
    		if (stmt != null) try { stmt.close(); } catch (Exception e3) {}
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
        // Codes are compared upper-cased and trimmed: " summer10 " becomes "SUMMER10".
        String promoCodeToUse = promoCode.toUpperCase().trim();
        
        try
        {        	
        	// Returned unchanged when the code has no scheme or its percentage is zero or less.
        	returnMessage = "Promotion not found.";  // not error / exception

        	//1. check its a promo code that exists in DB
        	//2. check whether the promo code is a 'use only once' type
        	//3. if it is, check to see if the customer has used this code already
        	//4. if they have, then 'already used' message
        	
        	Triplet promoCodeDetails = getPersistenceManager().getDiscountScheme().getPromotionDiscountPercentDetails( promoCodeToUse );
        	// The details are (scheme id, percentage, scheme type).
        	if ( promoCodeDetails != null )
        	{
        		int discountSchemeId = (Integer)promoCodeDetails.get(0);
        		float discountPercentage = (Float)promoCodeDetails.get(1);
        		int schemeType = (Integer)promoCodeDetails.get(2);
        		
        		if ( discountPercentage > 0 )
        		{

                    if ( !getPersistenceManager().getDiscountScheme().isPromotionalCodeUseOnlyOnceDiscount(discountSchemeId) )
                    {
                    	// Reusable article-based codes go to the discount manager and are
                    	// remembered in promocodes, so each saveBasket reapplies them.
                    	if (schemeType == DiscountScheme.SCHEME_TYPE_ARTICLE_BASED_SCHEME)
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
	                        // A reusable transaction-level code takes effect only if its
	                        // percentage beats the current one.
	                        setDiscountApplied(true);
	                        returnMessage = "Promotion Applied";
                    	}
                    }
                    else                	
                    {                    	
                    	// Single-use codes need a logged-in customer. An article-based one is
                    	// refused if a customer with the same email has already redeemed it,
                    	// unless ignoreSingleUseCheck is set.
                    	if (schemeType == DiscountScheme.SCHEME_TYPE_ARTICLE_BASED_SCHEME) 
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
    		                        	// Stamping the scheme on the transaction records the
    		                        	// redemption for later single-use checks.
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
                    			returnMessage = "Please <a href ='myaccount.jsp'>login</a> before using this type of code";
                    		}
                    		
                    		                		
                    	}
                    	else
                    	{
	                    	// A single-use transaction-level code is considered only if it beats
	                    	// the current percentage; otherwise nothing changes and the default
	                    	// message is returned.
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
        	          	  
            if (saveBasket)
            {
            	// Saves through the session basket and commits on the caller's connection.
            	userSession.getShoppingBasket().saveBasket(conn);
            	conn.commit();
            }
        }
        catch(Exception e)
        {
           // Any failure becomes the returned message and marks the discount as not applied.
           returnMessage = e.getMessage();        
           setDiscountApplied(false);
        }
        
        return returnMessage;        
    }
	
	public boolean checkUserAgainstPromoCode(Connection conn, String emailAddress, int discountSchemeId) throws Exception
	{
		// Looks at every customer id that shares the email.
		return TransactionRef.isPromotionalCodeRedeemedByCustomer(conn, Customer.getCustomerIdsWithSameEmail(conn, emailAddress),discountSchemeId);
	}
	
	// Looks up the voucher value and records it as a payment row on the basket
	
	public String applyVoucherCode( Connection conn, String voucherCode1, String voucherCode2 )
    {
        String returnMessage = "Voucher applied.";
 
        try
        {
			// On single-voucher-code sites, a missing first code is looked up from the key.
			if ( voucherCode1 == null  &&  userSession.getWebSite().isUseSingleVoucherCode() )
			{
				voucherCode1 = getPersistenceManager().getVoucher().getVoucherCodeForKey(conn, voucherCode2);
			}
        	
        	Pair pair = null;
        	
        	try
        	{
        		// Tries the codes in one order and then, on failure or no match, in the other; no
        		// match at all fails with "Voucher not found.".
        		pair = getPersistenceManager().getVoucher().getValue(conn, voucherCode2, voucherCode1); // if fails then call default.
        		
        	}
        	catch(Exception ee) {pair = null;}
        	if ( pair == null )
        		pair = getPersistenceManager().getVoucher().getValue(conn, voucherCode1, voucherCode2);
        	
        	if (pair==null) throw new Exception("Voucher not found.");
        	// The pair is (voucher id, value).
        	this.voucherId = (Integer)pair.get(0);
        	float voucherAmount = ((BigDecimal)pair.get(1)).floatValue();
        	
        	this.vouchersRedeemedTotal += voucherAmount;
			
	    	// Type 4 is the payment type that performPostPaymentProcessing sums as voucher
	    	// payments.
	    	int paymentType = 4;
    		float tendered = NumberHelper.roundFloat(voucherAmount);
    		float amountDue = 0;
			int currencyTenderedAmountCurrencyId = userSession.getCurrencyId();
    		// The currency amount is the voucher value times the session rate, rounded.
    		float currencyTenderedAmount = NumberHelper.roundFloat(voucherAmount * userSession.getExchangeRate());
    		float currencyTenderedAmountExchangeRate = userSession.getExchangeRate();
			int amountDueCurrencyId = userSession.getCurrencyId();
    		float amountDueExchangeRate = userSession.getExchangeRate();
    		float changeGivenDefCurrency = 0;
			int creditCardBatchId = 0;
    		Date paymentDate = new Date();
			    		
    		Vector<Object> paymentRow = new Vector<Object>();
    		
    		paymentRow.add(new Integer(paymentType));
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
			
    		// The payment row stays on the basket and is written with the header by the save
    		// below.
    		paymentDetails.add(paymentRow);
            
        	userSession.getShoppingBasket().saveBasket(conn);
        	setDiscountApplied(true);
        	
        	conn.commit();
            
             
        }
        catch(Exception e)
        {
            try
			{
				// A failing rollback is ignored; the error message is returned and the discount
				// marked as not applied.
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
				
		// The options are cached on the web site after the first successful read and shared by
		// every basket on it.
		if ( webSite.getAdditionalDeliveryOptionsCache() != null )
			return webSite.getAdditionalDeliveryOptionsCache();
		
		ArrayList<ArrayList> delOptions = new ArrayList<ArrayList>();
		
		    // Lists the articles classified under the site's 'Additional Delivery Options' article
		    // within its root.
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
	    			// Each row holds: option vendor article id, description, price, full-text
	    			// blob, parent vendor article id and classification id.
	    			ArrayList<Object> row = new ArrayList<Object>();
	    			row.add( rs.getInt(1) );
	    			row.add( rs.getString(2) );
	    			row.add( rs.getBigDecimal(3) );
	    			row.add( rs.getString(4) ); // full text description
	    			row.add( rs.getInt(5) ); // vendor_article_id - of the 'Additional Delivery Options' article
	    			row.add( rs.getInt(6) ); // vendor_article_clsfn_id - of the article to delivery option relationship	    			
	    			
	    			delOptions.add(row);	    			
	    	    };	    	    
	    		
	    	    webSite.setAdditionalDeliveryOptionsCache(delOptions);
	    	}
	    	catch(Exception e)
		    {
		    	// On failure the rows read so far are returned and nothing is cached, so the next
		    	// call tries again.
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
		
		this.userSession.getThankYouPageAttribs().setAuthorisedAmount(authorisedAmount);
		this.authorisedAmount = authorisedAmount;
	}

	public String getQuickpayEmailAddress() {
		return quickpayEmailAddress;
	}

	public void setQuickpayEmailAddress(String quickpayEmailAddress) {
		this.userSession.getThankYouPageAttribs().setQuickpayEmailAddress(quickpayEmailAddress);
		this.quickpayEmailAddress = quickpayEmailAddress;
	}

	
	public Vector getHistoricDeliveryAddresses(Connection conn) throws SQLException
	{				
		return this.userSession.getWebSite().getPersistenceManager().getAddress().getHistoricTransactionAddresses(conn, this.userSession.getLoggedInCustomerId());
	}
	
	//-------------------------------------------------
	// delivery (inc. postage)
	
	
	public float getAdditionalDeliveryOptionsTotal() {
		return additionalDeliveryOptionsTotal;
	}

	public void setAdditionalDeliveryOptionsTotal( float additionalDeliveryOptionsTotal ) {
		this.additionalDeliveryOptionsTotal = additionalDeliveryOptionsTotal;
	}

	
	public float getFixedDeliveryCharge()
	{
		return fixedDeliveryCharge;
	}
	
	public void setFixedDeliveryCharge( float fixedDeliveryCharge )
	{
		this.fixedDeliveryCharge = fixedDeliveryCharge;
	}
	
	// ----------------------------------------------

 // a flag to note that the also bought list needs re-creating.
	
	
	public boolean isAlsoBoughtInvalidated() {
		return alsoBoughtInvalidated;
	}

	public void setAlsoBoughtInvalidated(boolean alsoBoughtInvalidated) {
		this.alsoBoughtInvalidated = alsoBoughtInvalidated;
	}

	public static boolean isFullyPaidByVoucher(UserSession userSession, HttpServletRequest request )
	{

		// Reads the total from the last recalcTotalAmount. Fully paid means nothing is left to pay
		// and at least one voucher has been redeemed.
		float amount = userSession.getShoppingBasket().getTotalAmount();
		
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
			// Only a better discount replaces the current one, so 15 over 10 applies and 5 does
			// not; the percentage is stored truncated.
			this.discountSchemeId = discountSchemeId;
			setDiscountPercentage((int)discountPercentage);
			this.schemeTypeDomainId = schemeTypeDomainId;
		}
	}
	
	public void removeTransactionDiscount()
	{		
		// The scheme, percentage and type are cleared together.
		this.discountSchemeId = 0;		
		setDiscountPercentage(0);
		this.schemeTypeDomainId = 0;
	}
	
	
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
		// Sums each item row's price after discounts plus wrapping and message per unit, in the
		// session currency. Delivery is not included, and vouchers are deducted only when asked.
		double totalOrderAmount = 0;
		
	    int i = 0;
	    
	    while ( i < consoleTableModel.getRowCount() )
	    {
    		if(!discountManager.isDiscountRow(i)){
    			
				int transLineId = userSession.getShoppingBasket().getIntValueAt(i,9);
				int vendorArticleId = userSession.getShoppingBasket().getIntValueAt(i,6);    			
    			    			
    			int quantity = userSession.getShoppingBasket().getIntValueAt(i,2);
    			float itemPrice = userSession.getShoppingBasket().getFloatValueAt(i,4);
    			float qtyPrice = userSession.getShoppingBasket().getFloatValueAt(i,5);
    			
    			float salePrice = this.discountManager.getQtyPriceIncludingDiscountsSoFar(i, userSession.getExchangeRate());
    			
    			float wrappingPrice = userSession.getShoppingBasket().getFloatValueAt(i,17);
    			float messagePrice = userSession.getShoppingBasket().getFloatValueAt(i,20);
    			
    			wrappingPrice = new BigDecimal(wrappingPrice * userSession.getExchangeRate()).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
    			messagePrice = new BigDecimal(messagePrice * userSession.getExchangeRate()).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
    			
    			float linePrice = salePrice + ((quantity * wrappingPrice) + (quantity * messagePrice) );
    			
    			totalOrderAmount += linePrice;    			
    		}
    		i++;
	    }
	    
	    if ( incVouchersUsed )
	    	totalOrderAmount -=NumberHelper.roundFloat(this.vouchersRedeemedTotal);
	    
	    return totalOrderAmount;
	}


	

	/*
	 * When true, removeVatFreeLines adds VAT to the basket lines that carry no VAT amount.
	 */

	
	
	/**
	 * Calculates the installment payment options that are available for every
	 * non-discount article in the basket.
	 */
	public ArrayList<Quad> calculateShoppingBasketInstallmentOptions(){
		// Starts from the first article's installment options and keeps only those that every
		// later article also offers, compared by Quad equality. An article whose lookup fails is
		// skipped, and an empty basket gives an empty list.
		ArrayList<Quad> installmentOptions =new ArrayList<Quad>();
		ArrayList<Quad> installmentOptionsTemp =new ArrayList<Quad>();
		ArrayList<Quad> installmentOptionsNew =new ArrayList<Quad>();
		boolean firstRun=true;
		WebSite website = userSession.getWebSite();
		Connection conn=null;
		try{
			conn=(website.getConnection());
		
			for(int i =0;i<consoleTableModel.getRowCount();i++){
				try{
					if(!discountManager.isDiscountRow(i)){
						int vendorArticleId=userSession.getShoppingBasket().getIntValueAt(i, 6);
						
						if(firstRun){
							
							installmentOptions=ArticleDetail.getInstallmentPaymentOptions(conn, userSession,vendorArticleId);
							firstRun=false;
						}else{
							/*
							 * keep only the installment options this article shares with the previous articles
							 */
							installmentOptionsTemp=ArticleDetail.getInstallmentPaymentOptions(conn, userSession,vendorArticleId);
							installmentOptionsNew=new ArrayList<Quad>();
							for(int j=0;j<installmentOptions.size();j++){
								if(installmentOptionsTemp.contains(installmentOptions.get(j))){
									installmentOptionsNew.add(installmentOptions.get(j));
								}
							}
							
							installmentOptions=	installmentOptionsNew;	
						}
					}
				}catch(Exception e){
					website.writeToLog(e);
				}
			}
		}catch(Exception e){
			website.writeToLog(e);
		}finally{
			
			try{
				userSession.getWebSite().releaseConnection(conn);
			}catch(Exception e){}
		}
		return installmentOptions;
	}
	
	/**
	 * Collects the linked products of all non-discount articles in the basket,
	 * without duplicates.
	 */
	public Vector calculateBasketLinkedProducts(){
		WebSite website = userSession.getWebSite();
		ArrayList<String> headerText=new ArrayList<String>();
		Vector basketLinkedProducts=new Vector();
		for(int i =0;i<consoleTableModel.getRowCount();i++){
			try{
				if(!discountManager.isDiscountRow(i)){
					int vendorArticleId=userSession.getShoppingBasket().getIntValueAt(i, 6);
					
					// Up to 100 linked products per article; headerText is shared across the
					// calls.
					Vector articleLinkedProducts=userSession.getArticleDetail().getLinkedProducts(vendorArticleId,100, headerText );
					if(articleLinkedProducts!=null){
						for(int k=0;k<articleLinkedProducts.size();k++){
							// Duplicates are dropped by equality.
							if(!basketLinkedProducts.contains(articleLinkedProducts.get(k))){
								basketLinkedProducts.add(articleLinkedProducts.get(k));
							}
							
						}
					}
				}
			}catch(Exception e){
				website.writeToLog("calculateBasketLinkedProducts Exception: "+e);
			}
		}
		
		return basketLinkedProducts;
	}
	
	public float calculateBasketTotalWithDeposits(){
		WebSite website = userSession.getWebSite();
		float BasketTotalWithDeposits=0;
		String depositAmountString="" ;
		float depositAmountValue=0;
		float depositAmount=0;
		Connection conn=null;
		
		try{
			conn=userSession.getWebSite().getConnection();
			/*
			 * Iterate through shopping basket and add each line to the total, 
			 * taking only the deposit part of the price where a deposit is set.
			 */
			for(int i =0;i<consoleTableModel.getRowCount();i++){
				if(!discountManager.isDiscountRow(i)){
					int vendorArticleId=userSession.getShoppingBasket().getIntValueAt(i, 6);
					
					if(conn!=null){
						/* The deposit percentage is read from the article's member tag named 'Deposit'
						 */
						depositAmountString=ListClassClsfn.isMemberTagName(conn, "Deposit", vendorArticleId);
						if(depositAmountString!=null&&depositAmountString!=""){
							depositAmountValue=new Float(depositAmountString);
						}else{
							depositAmountValue=0;
						}
						float itemPrice = userSession.getShoppingBasket().getFloatValueAt(i, 4);
						float qtyItems=userSession.getShoppingBasket().getFloatValueAt(i, 2);
						// A deposit takes that share of the line: price 200.00, deposit 25 and
						// quantity 2 give 100.00. Without one, the full price times quantity is
						// added.
						if(depositAmountValue>0){
						BasketTotalWithDeposits+=((itemPrice/100)*depositAmountValue*qtyItems);
						}else{
							BasketTotalWithDeposits+=itemPrice*qtyItems;
						}
					}
				}
				
			}
			
			// Delivery is priced on getOrderTotalIncVAT and added in full. Any failure is logged,
			// and the sum reached so far is returned.
			BasketTotalWithDeposits+=getDeliveryCharge((float)getOrderTotalIncVAT());
			
			}catch(Exception e){
				website.writeToLog("calculateBasketTotalWithDeposits"+e);
			}finally{
				try{
					userSession.getWebSite().releaseConnection(conn);
				}catch(Exception e){}
			}
		
		return BasketTotalWithDeposits;
		}	
	
	


	/*************************************************************************************************************************************************
	 * 
	 * 
	 * 			RELOYALTY START
	 * 
	 * 
	 *************************************************************************************************************************************************/

//tells the caller whether a voucher would be created if the loyalty process were run


	/***
	 * Calculates the loyalty points of the logged-in customer. When the points reach the voucher threshold, 
	 * either a voucher is added to the basket (addVoucher) or the basket is only flagged as one that would get a voucher.
	 * 
	 * @param userSession
	 * @param tenderedAmount - amount the points are calculated from
	 * @param addVoucher - true to add the voucher, false to only flag it
	 * @return true if a voucher applies
	 * @throws SQLException
	 */
	public static boolean calculateLoyaltyPoints(UserSession userSession,float tenderedAmount,boolean addVoucher ) throws SQLException{

		boolean voucherGiven=false;
		int customerId=userSession.getLoggedInCustomerId();
		// The would-have flag is cleared first, so it reflects only this call.
		userSession.getShoppingBasket().setWouldHaveLoyaltyVoucher(false);
		// Guests earn nothing and get false.
		if(customerId>0){
			long loyaltyPoints=0;
			//get current loyalty_points
			try{
				loyaltyPoints=userSession.getWebSite().getPersistenceManager().getCustomerSite().getCurrentPointsBalance(customerId);
				// Points are the current balance plus the points the amount earns; a lookup
				// failure is logged, leaving whatever was read.
				loyaltyPoints=loyaltyPoints+userSession.getWebSite().getPersistenceManager().getCustomerSite().getPoints(tenderedAmount);
			}catch(Exception e){
				userSession.getWebSite().writeToLog(e);
			}
			//get loyalty threshold for voucher creation
			long pointsThreshold = userSession.getWebSite().getPersistenceManager().getCustomerSite().getPointsToGenerateVoucher();
			// Reaching the threshold earns a voucher; only the adding mode deducts the threshold
			// from the stored balance.
			if(loyaltyPoints>=pointsThreshold){
				// Create Voucher and reduce loyalty points by threshold 
				loyaltyPoints=loyaltyPoints-pointsThreshold;	
				try{
					if(addVoucher){
						userSession.getWebSite().getPersistenceManager().getCustomerSite().incrementLoyaltyPoints(userSession.getWebSite().getPersistenceManager().getConnection(),customerId,userSession.getWebSite().getPersistenceManager().getDefaultSiteId() ,pointsThreshold*-1);
					}
				}catch(SQLException sqle){userSession.getWebSite().writeToLog(sqle);}

				//voucher value is the points threshold divided by the points value on redeem
				float voucherAmount=0;
				int pointsValueOnRedeem = userSession.getWebSite().getPersistenceManager().getCustomerSite().getPointsValueOnRedeem();
				if(pointsValueOnRedeem>0){
					
					// The voucher value is the threshold divided by the points per unit, rounded
					// half-even: 500 points at 100 per unit gives 5.00.
					voucherAmount=new BigDecimal(pointsThreshold).divide(new BigDecimal(pointsValueOnRedeem),2, BigDecimal.ROUND_HALF_EVEN).floatValue();

					//create a <voucher> product in shopping basket and update discount manager discount lines

					Connection conn=null;
					if(addVoucher){
						try{
							// Adds a voucher line (vendor article 6, quantity 1) described by the
							// loyalty-points text, then asks the discount manager for a 100
							// percent loyalty discount.
							userSession.getShoppingBasket().addItem(0,0,0,6,1,voucherAmount,0,TransactionLine.WRAPPING_TYPE_NO_WRAPPING, 0, TransactionLine.MESSAGE_TYPE_NO_MESSAGE, "",0, true,true);
							  ((WebDiscountManager)userSession.getShoppingBasket().getDiscountManager()).applyPercentageDiscount(100,Domain.DISCOUNT_REASON_CUSTOMER_LOYALTY,null);
						   
						}catch(Exception e){
							userSession.getWebSite().writeToLog(e);
						}
						try{
							// Saved and committed on its own connection.
							conn=userSession.getWebSite().getConnection();
							userSession.getShoppingBasket().saveBasket(conn);
							conn.commit();
						}catch(Exception e){
							conn.rollback();
							userSession.getWebSite().writeToLog(e);
						}finally{
							userSession.getWebSite().releaseConnection(conn);
						}
					}else{
						// Preview only: the basket is flagged instead of changed.
						userSession.getShoppingBasket().setWouldHaveLoyaltyVoucher(true);
					}
					voucherGiven= true;

				}//end if pointsValueOnRedeem>0

			}//end if(loyaltyPoints>=pointsThreshold){
		}
		return voucherGiven;
	}

	public boolean getWouldHaveLoyaltyVoucher(){
		return wouldHaveLoyaltyVoucher;
	}

	public void setWouldHaveLoyaltyVoucher(boolean wouldHaveLoyaltyVoucher){
		this.wouldHaveLoyaltyVoucher=wouldHaveLoyaltyVoucher;
	}
	/*************************************************************************************************************************************
	 * 
	 * 
	 * 				RELOYALTY END
	 * 
	 * 
	 ************************************************************************************************************************************/
	/***
	 * used for loyalty to put voucher receipt against correct transaction_line_id. 
	 * 
	 * @param conn
	 * @param voucher
	 * @param transactionId
	 * @param add true - read the voucher of the transaction's lines into a Triplet, 
	 *            false - move the given voucher to the transaction's voucher line
	 * @return
	 */
	public static  Triplet  correctVoucherLines(Connection conn,Triplet  voucher, int transactionId,boolean add){

		Statement stmt=null;

		try{
			stmt=conn.createStatement();
			String sql="";
			// Read mode returns the first voucher linked to any line of the transaction as
			// (voucher id, amount, line id), or the voucher passed in when none is found.
			if(add){
				sql="select vo.voucher_id, vo.amount_def_currency, vo.transaction_line_id from transaction_line tl join voucher vo on vo.transaction_line_id = tl.transaction_line_id where tl.transaction_id = "+transactionId;
				ResultSet rs=stmt.executeQuery(sql);
				if(rs.next()){
					//read the voucher
					voucher=new Triplet(rs.getInt(1),rs.getBigDecimal(2),rs.getInt(3));
				}
			}else{//remove
				//get the  transaction_line_id id based on transaction_id to correct the voucher info (using triplet)
				sql="select tl.transaction_line_id from transaction_line tl where  tl.vendor_article_id = 6 and tl.transaction_id =  "+transactionId;
				// Move mode finds the transaction's voucher line (vendor article 6); without one,
				// line id 0 is used.
				int transaction_line_id=0;
				ResultSet rs=stmt.executeQuery(sql);
				if(rs.next()){
					transaction_line_id=rs.getInt(1);
					
				}
					//update the voucher
					sql="UPDATE voucher SET transaction_line_id = "+transaction_line_id+" WHERE voucher_id = "+voucher.get(0)+" and  amount_def_currency = "+voucher.get(1)+" and transaction_line_id = "+voucher.get(2);
		
					// Only the voucher row matching all three old values is moved, and the change
					// is committed on the caller's connection.
					stmt.executeUpdate(sql);
					conn.commit();
					
				}
			
		}catch(Exception e){
			// Errors come back unchecked, wrapped in RuntimeException.
			throw new RuntimeException(e);
		}finally{
			if(stmt!=null)try{stmt.close();}catch(Exception e2){}
		}
		// Errors are rethrown unchecked, so a returned Triplet means the work ran.
		return voucher;
	}

	private void removeVatFreeLines(Connection conn){
		/*
		 * If the basket is flagged VAT free, the lines that carry no VAT amount get VAT 
		 * added to unit price, wrapping and message charges, line total and VAT amount.
		 */
		if(vatFreeBasket){
			
			//unused
			boolean netPriceMode=userSession .getWebSite().getWebsiteMode()==WebSite.MODE_TRADE;
			try{
				// Callers pass null, so a connection is opened here.
				if(conn==null){
					conn=userSession.getWebSite().getConnection();
				}
				for(int row=this.getConsoleTableModel().getRowCount()-1;row>=0;row--){
					int vatCode=getIntValueAt(row, 21);
					// Only T1 lines with no recorded VAT, that is stripped lines, get VAT back;
					// calcVat is told the stored price is net.
					if(!(getFloatValueAt(row, 22)>.002)){//no VAT charged on this line
						if(vatCode==Domain.VAT_CODE_T1){
							float unitpriceVatAmount=0,wrappingVatAmount=0,messageVatAmount=0,newunitprice,newwrappingamnt,newmessageamnt;
							int vendorArticleId=getIntValueAt(row,6);
							newunitprice=getFloatValueAt(row, 4);
							double vatAmnt =0;
							newwrappingamnt=getFloatValueAt(row, 17);
							newmessageamnt=getFloatValueAt(row, 20);
							vatCode=getIntValueAt(row, 21);

							unitpriceVatAmount= TransactionManager.calcVat(conn,vendorArticleId,vatCode,  newunitprice, true, true);
							vatCode=Domain.VAT_CODE_T1;
							wrappingVatAmount=TransactionManager.calcVat(conn,vendorArticleId,vatCode,  newwrappingamnt, true, true);
							messageVatAmount=TransactionManager.calcVat(conn,vendorArticleId,vatCode,  newmessageamnt, true, true);

							/*
							 * Update Unit Price including VAT
							 */
							this.getConsoleTableModel().setValueAt(new BigDecimal(newunitprice+unitpriceVatAmount).setScale(2,BigDecimal.ROUND_HALF_EVEN),row,4);

							/*
							 * Update WrappingAmount including VAT
							 */
							this.getConsoleTableModel().setValueAt(new BigDecimal(newwrappingamnt+wrappingVatAmount).setScale(2,BigDecimal.ROUND_HALF_EVEN),row,17);

							/*
							 * Update MessageAmount including VAT
							 */
							this.getConsoleTableModel().setValueAt(new BigDecimal(newmessageamnt+messageVatAmount).setScale(2,BigDecimal.ROUND_HALF_EVEN),row,20);

							/*
							 * Update line Total including VAT
							 */
							this.getConsoleTableModel().setValueAt(new BigDecimal((newunitprice+unitpriceVatAmount)*getIntValueAt(row, 2)).setScale(2, BigDecimal.ROUND_HALF_EVEN).add(new BigDecimal(newwrappingamnt+wrappingVatAmount+(newmessageamnt+messageVatAmount))),row,5);

							// Example: a unit price of 10.00 with 2.00 VAT from calcVat and
							// quantity 3, with no extras, gives unit price 12.00, line total 36.00
							// and VAT 6.00.
							vatAmnt =new BigDecimal((unitpriceVatAmount)*getIntValueAt(row, 2)).setScale(2, BigDecimal.ROUND_HALF_EVEN).add(new BigDecimal(wrappingVatAmount+messageVatAmount)).doubleValue();

							/*
							 * Update VAT Amount for this line
							 */
							this.getConsoleTableModel().setValueAt(new BigDecimal(vatAmnt).setScale(2, BigDecimal.ROUND_HALF_EVEN), row, 22);
							// Discount rows are rebuilt after each row changes.
							discountManager.applyAllDiscountSchemes(conn);

						}//end if vat code matches
						
					}//end if no vat amount
				}//end for rows
				// Saves on a separate connection. That save recomputes the VAT-free state from the
				// customer before the caller sets the flag false.
				saveBasket();
			}catch(Exception e){userSession.getWebSite().writeToLog(e);}
			finally{
				userSession.getWebSite().releaseConnection(conn);
			}
		}//end if vatFreeBasket


	}//end removeVatFreeLines

	public void setOverRideDescriptions(Connection conn){
		Statement stmt=null;
		try{
			stmt=conn.createStatement();
			String sql="";
			for(int row=0;row<this.getConsoleTableModel().getRowCount();row++){
				if(!discountManager.isDiscountRow(row)){
					// Takes the largest override short description across the article's
					// classifications under the site root; a non-blank one replaces the
					// description in column 1.
					sql="select max(vac.override_short_description) "+
					" from vendor_article va "+
					" join master_article_index mai on va.vendor_article_id = mai.vendor_article_id "+ 
					" join vendor_article_clsfn vac on vac.vendor_article_id2 = mai.master_vendor_article_id "+
					" left outer join master_clsfn_index mci on mci.vendor_article_id = vac.vendor_article_id1 "+ 
					" where va.vendor_article_id = "+getIntValueAt(row, 6)+
					" and mci.root_vendor_article_id = "+userSession.getWebSite().getRootId()+
					" group by va.vendor_article_id ";


					ResultSet rs=stmt.executeQuery(sql);

					if(rs.next()){
						String overrideDescription=rs.getString(1);
						if(overrideDescription!=null&&!overrideDescription.trim().equals("")){
							this.getConsoleTableModel().setValueAt(overrideDescription, row, 1);
						}
					}

				}//end if(!discountManager.isDiscountRow(row))

			}//end for(int row=0;row<this.getConsoleTableModel().getRowCount();row++){

		}catch(Exception e){

		}finally{
			if(stmt!=null)try{stmt.close();}catch(Exception e2){}
		}

	}//end setOverRideDescriptions

	public static boolean isBasketPaid(Connection  conn,int basketId){
		boolean paid=false;
		Statement stmt=null;
				try{
					stmt=conn.createStatement();
					String sql="select total ,  transaction_total_def_currency, payment_trans_id from transaction_hdr where transaction_id = "+basketId;
					ResultSet rs=stmt.executeQuery(sql);
					if(rs.next()){
						// Paid means the header total is covered by transaction_total_def_currency
						// and a payment id is set; any failure reads as unpaid.
						paid=(rs.getDouble(1)<=rs.getDouble(2)&&rs.getInt(3)>0);
					}
				}catch(Exception e){}
			finally{
				if(stmt!=null)try{stmt.close();}catch(Exception e2){}
			}
	return paid;
	}

	public void addTransactionActivity(String activityText,int activityType)throws SQLException{
		Connection conn=null;
		Statement stmt=null;

		try{
		// Uses its own connection; failures are logged rather than thrown.
		conn=getUserSession().getWebSite().getConnection();
			stmt=conn.createStatement();
			Activity.createWebsiteActivity(stmt, transactionId, activityType,ActivityClsfn.ACTIVITY_CLSFN_TRANSACTION_ACTIVITY, activityText);
		}catch(Exception e){
		getUserSession().getWebSite().writeToLog(e);		}
		finally{
			if(stmt!=null)try{stmt.close();}catch(Exception e2){}
			getUserSession().getWebSite().releaseConnection(conn);
		}//end finally
	}//end addTransactionActivity

	public static void addTransactionActivity(Statement stmt,int transactionId,String activityText,int activityType)throws SQLException{
		Activity.createWebsiteActivity(stmt,transactionId,activityType,ActivityClsfn.ACTIVITY_CLSFN_TRANSACTION_ACTIVITY, activityText);

	}//end addTransactionActivity


	public ArrayList<String> getTaggedProductsNamesList(int tagHdrID,String Tagname){
		ArrayList<String> taggedProductNames =new ArrayList<String>();
		Connection conn=null;
		Statement stmt=null;
		try{
			conn=getUserSession().getWebSite().getConnection();
			stmt=conn.createStatement();

			for(int row=0;row<getConsoleTableModel().getRowCount();row++){
				if(!discountManager.isDiscountRow(row)){
					int vendorArticleId=getIntValueAt(row, 6);
					String desc=getStringValueAt(row, 1);
						// Collects the processed descriptions of item rows whose article's tags
						// under tagHdrID include Tagname. Failures are logged, and the names
						// collected so far are returned.
						desc=ArticleDetail.processProductShortDescription(userSession.getWebSite(), desc);
					if(ListClass.getTagSetMembers(conn, vendorArticleId, tagHdrID).contains(Tagname)){
						taggedProductNames.add(desc);
					}

				}//end if not discount
			}//end for(int row=0;row<getConsoleTableModel().getRowCount();row++){
		}catch(Exception e){
			getUserSession().getWebSite().writeToLog(e);		}
		finally{
			if(stmt!=null)try{stmt.close();}catch(Exception e2){}
			getUserSession().getWebSite().releaseConnection(conn);
		}//end finally
		return taggedProductNames;
	}

}
