/*
 * Runs the order confirmation step of checkout. It picks the payment provider, checks login and
 * the basket, and stores the customer's note and delivery choice. It then recalculates totals and
 * loads addresses into a ConfirmPageModel, and returns the name of the next page or null. A
 * request without cartId only prepares the confirm view, switching currency when the chosen
 * provider needs it. A request with cartId saves the basket, checks the stored line count and
 * passes to a provider branch, which either fills form fields for a hosted payment page or
 * confirms an offline order by email.
 */
package co.obvanex.model.website.page.controller;

import co.obvanex.model.TransactionManager;
import co.obvanex.model.utils.Triplet;
import co.obvanex.model.utils.helpers.HTMLHelper;
import co.obvanex.model.utils.helpers.MailHelper;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.model.website.PaymentAlreadyAuthorisedException;
import co.obvanex.model.website.ShoppingBasket;
import co.obvanex.model.website.WebSite;
import co.obvanex.model.website.controller.WebController;
import co.obvanex.model.website.page.PageController;
import co.obvanex.model.website.page.model.ConfirmPageModel;
import co.obvanex.model.website.payment.PaymentProvider;
import co.obvanex.model.website.utils.Logger;
import co.obvanex.persistence.Address;
import co.obvanex.persistence.AddressClsfn;
import co.obvanex.persistence.Customer;
import co.obvanex.persistence.ListClass;
import co.obvanex.persistence.ListClassClsfn;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.Transaction;

import com.clearcommerce.CpiTools.security.HashGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Vector;

import javax.mail.MessagingException;
import javax.servlet.http.HttpServletRequest;
import javax.swing.table.TableModel;

/**
 * Has no fields of its own; it reads and writes userSession, website and userMessage inherited
 * from PageController, plus the page model cast by getModel.
 */
public class ConfirmPageController extends PageController {
	/**
	 * Passes the web controller straight to PageController; no other setup happens here.
	 */
	public ConfirmPageController(WebController webController){
		super(webController);
	}
    /** Process the request. */
    @Override
    public String processPageRequest(HttpServletRequest request) throws Exception {
        // Every branch that falls through to the final return leaves this null; only the early
        // helpers and explicit returns pick a page.
        String forwardPage = null;
        // Cleared at the start so a message from an earlier request does not show again; the
        // failure paths below set it.
        userMessage = null;
        String addressPrefix = "";
        Hashtable<Object, Object> deliveryAddressRow = null;
        Hashtable<Object, Object> billingAddressRow = null;
        Connection conn = null;

        String payPageName = "quickpay.jsp";
        String securePayPage = request.getRequestURL().substring(4, request.getRequestURL().length()-11) + payPageName;

        // ensure payment page is accessed by a secure connection
        if(!website.isOnLocalhost(request)){
            // check whether we are already in a secure session or not
            if(securePayPage.startsWith("s:"))
                securePayPage = "http" + securePayPage;
            else
                securePayPage = "https" + securePayPage;
        }
        else{
            // On localhost the scheme is always forced to http. An https URL is cut again from the
            // fifth character, which drops the leading s before http is added.
            if(securePayPage.startsWith("s:"))
                securePayPage = request.getRequestURL().substring(5, request.getRequestURL().length()-11) + payPageName;

            securePayPage = "http" + securePayPage;
        }
        
        // An explicit currProvider parameter sets the provider first; a pressed image button found
        // in the loop below overrides it.
        if(request.getParameter("currProvider")!=null){
            userSession.setCurrentPaymentProvider(request.getParameter("currProvider"));
        }

        // get the payment provider from submit button (if images are supported)
        boolean paymentTypeSet = false;
        // The site's provider list is scanned for a submitted button, using each provider's key as
        // the button name.
        ArrayList<PaymentProvider> paymentProviders = userSession.getWebSite().getPaymentProviders();
        Iterator<PaymentProvider> iterator = paymentProviders.iterator();
        while(iterator.hasNext()){
        	PaymentProvider paymentProvider = iterator.next();
            // Image submit buttons post their name with .x and .y click coordinates, so a key.x
            // parameter means that provider's button was pressed. The loop does not stop at a
            // match, so when several match, the last one in the list wins.
            if(request.getParameter(paymentProvider.getPaymentProviderKey() + ".x")!=null ){
                userSession.setCurrentPaymentProvider(paymentProvider.getPaymentProviderKey());
                paymentTypeSet=true;
            }
        }

        // Read only after the selection above, so it reflects the provider just chosen. When true,
        // the currency switch to id 1 further down applies.
        boolean isProtx = userSession.getCurrentPaymentProvider().isProtx();
        boolean isGBPPaymentsOnly = isProtx;

        // Visitors who are not logged in go to registration before any basket or database work is
        // done. The provider choice made above is still kept in the session.
        if(!userSession.isLoggedIn()){
            return "register.jsp";
        }
        // The session basket's transaction id; the payment branch below replaces it with the
        // posted cartId.
        int cartId = userSession.getShoppingBasket().getTransactionId();

        // The order matters: earlier payment attempts are cleared before the basket is checked for
        // sold-out items. Either helper returning a page name ends the request there.
        forwardPage = clearDownPreviousPaymentAttempts(cartId);
        if(forwardPage!=null) return forwardPage;
        forwardPage = verifyBasket();
        if(forwardPage!=null) return forwardPage;
        // True only when a non-empty note was actually written back to the transaction.
        boolean noteAdded = false;
        String paramNotes = request.getParameter("notes");
        if(paramNotes!=null){
            // A spam note is blanked, not rejected. An empty note is neither stored nor kept, so
            // the page then shows an empty note.
            if(HTMLHelper.containsSpam(paramNotes)){
                paramNotes = "";
            }
            // The note is cut to 500 characters and single quotes are stripped before it is
            // stored. For example, a 620-character note keeps only its first 500.
            if(paramNotes.length()>500) paramNotes = paramNotes.substring(0, 500);
            paramNotes = StringHelper.removeSingleQuotes(paramNotes);
            if(!paramNotes.equals("")){
                userSession.getShoppingBasket().setTransactionNote(paramNotes);
                noteAdded = userSession.getShoppingBasket().updateTransactionNote();
            }
        }
        else{
            // no notes submitted, use the basket's current note
            paramNotes = userSession.getShoppingBasket().getTransactionNote();
        }

        // The model always gets a note: either the cleaned submitted text or the one already
        // stored on the basket.
        getModel().setNoteAdded(noteAdded);
        getModel().setNotes(paramNotes);

        int paramDeliveryId = 0;
        // A del value is used only when it is present, non-blank and numeric after trimming. It
        // becomes the session's delivery address id and the basket total is recalculated at the
        // session exchange rate. Otherwise the session's stored delivery address id is kept.
        if(request.getParameter("del")!=null && !request.getParameter("del").trim().equals("") && StringHelper.isNumber(request.getParameter("del").trim())){
        	paramDeliveryId = Integer.parseInt(request.getParameter("del"));
        	userSession.setDeliveryAddressId(paramDeliveryId);
            userSession.getShoppingBasket().recalcTotalAmount(userSession.getExchangeRate());
        }
        else{
            paramDeliveryId = userSession.getDeliveryAddressId();
        }
 
        // Stays empty and the total stays 0 when prices are hidden or the recalculation below
        // fails.
        String finalTotalString = "";
        double totalOrderAmount = 0d;
        float exchangeRate = userSession.getExchangeRate();

        // Totals are computed only for access levels above WEB_ACCESS_TYPE_NO_PRICES. Otherwise
        // totalOrderAmount stays 0, which also keeps the secure pay action page unset below.
        if(userSession.getWebsiteAccessDomainId()>Customer.WEB_ACCESS_TYPE_NO_PRICES){
            try{
                userSession.getShoppingBasket().recalcTotalAmount(exchangeRate);
                double newOrderAmount = userSession.getShoppingBasket().getOrderTotalIncVAT();
                totalOrderAmount = newOrderAmount;
                finalTotalString = userSession.formatPrice(newOrderAmount);
                // A finalTotalString posted back from the form replaces the freshly formatted
                // total for display. totalOrderAmount still holds the recalculated number.
                if(request.getParameter("finalTotalString")!=null){
                	finalTotalString = request.getParameter("finalTotalString");
                }
                getModel().setFinalTotalString(finalTotalString);
                getModel().setTotalOrderAmount(totalOrderAmount);
            }
            catch(Exception e){
                // A failure here is logged and the request carries on; the model keeps whatever
                // was set before the exception.
                website.writeToLog(e);
                finalTotalString = "0";
            }
        }

        // The address rows and the column alias prefix go into the model so the view can look up
        // columns such as prefix + "post_code". Failures are only logged, so the page can render
        // without addresses.
        try {
        	conn = website.getConnection();
        	addressPrefix = website.getPersistenceManager().getAddress().getAlias() + ".";
        	deliveryAddressRow = userSession.getDeliveryAddress(conn);
        	billingAddressRow = userSession.getBillingAddress(conn);
        	getModel().setDeliveryAddressRow(deliveryAddressRow);
        	getModel().setBillingAddressRow(billingAddressRow);
        	getModel().setAddressPrefix(addressPrefix);
        	conn.commit();
        } catch(Exception e) {
        	website.writeToLog(e);
        } finally {
        	// The connection is released on success and on failure alike.
        	if(conn!=null) website.releaseConnection(conn);
        }


        // Only the first configured provider is checked, not the one selected above. No action
        // page is set when the total is zero.
        if(isPrimaryPaymentProviderProtx() && totalOrderAmount > 0){
        	getModel().setActionPage(securePayPage);
        }

        // No cartId means the confirm page is being displayed rather than submitted for payment.
        if(request.getParameter("cartId")==null){
            // When the chosen provider is limited to one currency and the session currency id is
            // not 1, the session moves to currency 1. The basket is then recalculated and saved,
            // and confirm.jsp is shown again with the new total. Every other request without
            // cartId falls through to the final return with forwardPage still null.
            if(isGBPPaymentsOnly && userSession.getCurrencyId()!=1){
	            
	            userSession.setCurrencyId(1);
	            // This call takes no exchange rate argument and runs after the currency change.
	            // The basket is then saved so the stored transaction matches the new currency.
	            userSession.getShoppingBasket().recalcTotalAmount();
	        	// update basket for protx payment provider
	        	conn = website.getConnection();
	                try{
	                    userSession.getShoppingBasket().saveBasket(conn);
	                    conn.commit();
	                }
	                catch(PaymentAlreadyAuthorisedException paae){
	                    website.writeToLog(paae);
	                    if(userSession.getWebSite().getExtendedDebug()) userSession.getWebSite().writeToLog("Extended Debug: Clear basket id" + userSession.getShoppingBasket().getTransactionId() + " | reason: processPageRequest");
	                	userSession.clearShoppingBasket();
	                    setUserMessage(paae.getMessage());
	                    return "index.jsp";
	                }
	                finally{
	                	if(conn!=null) 
	                		website.releaseConnection(conn);
	                }

                // recalc total so that customer knows how much it is being charged
                if(userSession.getWebsiteAccessDomainId()>Customer.WEB_ACCESS_TYPE_NO_PRICES){
                    try{
                        double newOrderAmount = userSession.getShoppingBasket().getOrderTotalIncVAT();
                        totalOrderAmount = newOrderAmount;
                        // The converted total is added in brackets only once. A displayed total
                        // already containing "(" came back from an earlier round trip, so for
                        // example "X" becomes "X (Y)" and is not extended again.
                        if(finalTotalString.indexOf("(") < 0) finalTotalString += " (" + userSession.formatPrice(newOrderAmount) + ")";
                        getModel().setFinalTotalString(finalTotalString);
                        getModel().setTotalOrderAmount(totalOrderAmount);
                    }
                    catch(Exception e){
                        website.writeToLog(e);
                    }
                }
                return "confirm.jsp";
            }
        }
        else{
        	// A submitted cartId replaces the session basket id for all payment work below. This
        	// parse sits outside the try, so a non-numeric value throws NumberFormatException out
        	// of the method.
        	cartId = Integer.parseInt(request.getParameter("cartId"));
                try{
                    conn = website.getConnection();
                    int dbLines = 0;
                    // Saving the basket and pre-payment processing share one commit.
                    // performPrePaymentProcessing returns the number of lines it handled, and that
                    // count is checked against the basket below.
                    try{
	                    userSession.getShoppingBasket().saveBasket(conn);
	                    dbLines = userSession.getShoppingBasket().performPrePaymentProcessing(conn, cartId);
	                    conn.commit();
                    }
                    catch(PaymentAlreadyAuthorisedException paae){
                        website.writeToLog(paae);
                    	userSession.clearShoppingBasket();
                        setUserMessage(paae.getMessage());
                        return "index.jsp";
                    }
                    // Counts the basket rows that are not discount rows, and the database count
                    // must equal it. For example, three product rows plus one discount row expect
                    // dbLines of 3. A mismatch throws into the outer catch, which logs it and
                    // returns null.
                    int expectedRows = 0;
                    for(int i=0; i<userSession.getShoppingBasket().getConsoleTableModel().getRowCount(); i++){
                        if(!userSession.getShoppingBasket().getDiscountManager().isDiscountRow(i)) expectedRows++;
                    }
                    if(dbLines!=expectedRows) throw new Exception("Your items have been lost from your basket. This could be because your session has timed-out. Expected: " + expectedRows + " items got: " + dbLines);

		 		    // Orders paid entirely by vouchers skip the payment provider. The notification
		 		    // is recorded at once for the redeemed voucher total, tagged VOUCHERONLY, and
		 		    // the user goes straight to the thank-you page.
		 		    if(isFullyPaidByVoucher(request)){
		    			userSession.actionNotification(userSession.getCurrentPaymentProvider().getPaymentProviderKey(), new BigDecimal(userSession.getShoppingBasket().getVouchersRedeemedTotal()), new Integer(Integer.parseInt(request.getParameter("cartId"))), true, true, "VOUCHERONLY", request.getParameter("email"), null, request, request.getParameter("desc"),"", true);
		    			// The URI is built from the session's thank-you attributes before the
		    			// basket is cleared. The authorised amount is rounded to two places with
		    			// rounding mode 6, which is BigDecimal.ROUND_HALF_EVEN, and the reference
		    			// gets a P prefix.
		    			String forwardPageURI = new String("host.jsp?pg=thankyou.html&ot=" +
		    				userSession.getThankYouPageAttribs().getAuthorisedAmount().setScale(2, 6) +
		    				"&ref=P" + userSession.getThankYouPageAttribs().getPpTransId());

		    			userSession.clearShoppingBasket();
		    			return forwardPageURI;
		    		}

                    // other payment processing
                    if(!website.isOnLocalhost(request)){
							    if(userSession.getCurrentPaymentProvider().isWorldPay()){
							        // "#0.00" always gives two decimals and at least one integer
							        // digit, for example 10 → "10.00" and 0.5 → "0.50".
							        DecimalFormat nf = new DecimalFormat("#0.00");
							        float totalAmount = (float)totalOrderAmount;
							        String currencyAbbrev = userSession.getCurrencyAbbrev();
							        Triplet paymentProviderCurrency = website.getPaymentProviderCurrency();
							        // The total is divided by the session exchange rate and
							        // rounded half-even to two places. For example, a total of
							        // 12.50 at rate 1.25 becomes 12.50 × 0.8 = 10.00, sent as
							        // "10.00".
							        float ppexchangeRate = (float)1 / userSession.getExchangeRate();
							        // When the website has a configured provider currency, its
							        // element at index 1 replaces the session's currency
							        // abbreviation.
							        if(paymentProviderCurrency!=null) currencyAbbrev = (String)paymentProviderCurrency.get(1);
							        // round number (set total equal to 2 decimal place number before commit)
							        totalAmount = new BigDecimal(totalAmount*ppexchangeRate).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
							        String formatAmount = "" + nf.format(totalAmount);

              // set up model for this view
              
              getModel().setModelAttribute("instId", userSession.getCurrentPaymentProvider().getUserId());
              // The form sends back the posted cartId unchanged, together with the converted
              // amount and currency worked out above.
              getModel().setModelAttribute("cartId", request.getParameter("cartId"));
              getModel().setModelAttribute("amount", formatAmount);
              getModel().setModelAttribute("currency", currencyAbbrev);

              getModel().setModelAttribute(request, "desc");
              getModel().setModelAttribute(request, "testMode");
              getModel().setModelAttribute(request, "name");
  					  getModel().setModelAttribute(request, "address");
  					  getModel().setModelAttribute(request, "postcode");
  					  getModel().setModelAttribute(request, "county");
  					  getModel().setModelAttribute(request, "country");
  					  getModel().setModelAttribute(request, "tel");
  					  getModel().setModelAttribute(request, "email");
              getModel().setModelAttribute(request, "delvAddress");
              getModel().setModelAttribute(request, "delvPostcode");
              getModel().setModelAttribute(request, "delvCounty");
              getModel().setModelAttribute(request, "delvCountry");

              // fixContact is always sent as an empty value.
              getModel().setModelAttribute("fixContact", "");

							        forwardPage = null;
							    }
							    else if(userSession.getCurrentPaymentProvider().isHSBC()){
							        // Splits the billing name at its last space: "A B C" gives
							        // first name "A B" and last name "C". A single word keeps the
							        // whole name as first name, with "[not specified]" as last
							        // name. A missing parameter becomes the text "null", because
							        // it is joined onto an empty string.
							        String name = (""+request.getParameter("name")).trim();
							        String firstName = name.trim().lastIndexOf(" ")==-1 ? name : name.substring(0, name.lastIndexOf(" "));
							        String lastName = name.trim().lastIndexOf(" ")==-1 ? "[not specified]" : name.substring(name.lastIndexOf(" ") + 1);

							        String delvName = (""+request.getParameter("delvName")).trim();
							        String delvFirstName = delvName.trim().lastIndexOf(" ")==-1 ? delvName : delvName.substring(0, delvName.lastIndexOf(" "));
							        String delvLastName = delvName.trim().lastIndexOf(" ")==-1 ? "[not specified]" : delvName.substring(delvName.lastIndexOf(" ") + 1);

							        // df formats in GMT and df1 parses in the Europe/London zone;
							        // they are only used by the debug block below.
							        GregorianCalendar gc = new GregorianCalendar();
							        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
							        df.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));

                      SimpleDateFormat df1 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                      df1.setTimeZone(TimeZone.getTimeZone("Europe/London"));

							        // The millisecond timestamp is sent as TimeStamp and is also
							        // one of the hashed values.
							        long timeNow = gc.getTimeInMillis();


							        // MerchantData joins testMode, email, desc and the callback
							        // page with "$". The callback page is the site URL up to and
							        // including its last slash, followed by postpp.jsp.
							        String merchantData = request.getParameter("testMode") + "$" + request.getParameter("email") + "$" + request.getParameter("desc") + "$" + website.getWebSiteURL().substring(0, website.getWebSiteURL().lastIndexOf("/") + 1) + "postpp.jsp";
							        String hsbcHub = "https://payhub.example/hub/hsbc.jsp";
							        String currencyCode = "" + userSession.getCurrencyCode();
							        String transType = "Capture";
							        // A testMode of "100" selects mode T; any other value selects
							        // P.
							        String transMode = request.getParameter("testMode").equals("100") ? "T" : "P"; // "P" for Production

							        DecimalFormat nf = new DecimalFormat("#0.00");
							        float totalAmount = (float)totalOrderAmount;
							        // round number (set total equal to 2 decimal place number before commit)
							        totalAmount = new BigDecimal(totalAmount*userSession.getExchangeRate()).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
							        String amountInPence = StringHelper.removeChar("" + nf.format(totalAmount), '.');
							        DecimalFormat decf = new DecimalFormat("000");
							        // The country from the form is looked up as an id and
							        // zero-padded to three digits, for example 7 → "007". Billing
							        // and delivery are looked up separately.
							        String countryCode = "" + decf.format(new Integer(website.getPersistenceManager().getCountryCode().getCountryId("" + request.getParameter("country"))));
							        String delvCountryCode = "" + decf.format(new Integer(website.getPersistenceManager().getCountryCode().getCountryId("" + request.getParameter("delvCountry"))));

							        // HashGenerator hashes these values with the provider's
							        // security key in this exact order. Adding, removing or
							        // reordering an entry changes OrderHash, so the vector must
							        // stay in step with the form fields set below. The hub URL is
							        // entered twice, as the result URL and as the return URL.
							        Vector<String> v = new Vector<String>();
							        v.add("" + userSession.getCurrentPaymentProvider().getUserId());
							        v.add("" + userSession.getCurrentPaymentProvider().getStoreId());
							        v.add("" + request.getParameter("cartId"));
							        v.add("" + timeNow );
							        v.add("" + hsbcHub );
							        v.add("" + hsbcHub );
							        v.add("" + transMode);
							        v.add("" + request.getParameter("desc"));
							        v.add("" + amountInPence);
							        v.add("" + currencyCode);
							        v.add("" + transType);
							        v.add("" + merchantData);
							        v.add("" + firstName );
							        v.add("" + lastName );
							        v.add("" + request.getParameter("address1"));
							        v.add("" + (("" + request.getParameter("address3")).equals("") ? " " : request.getParameter("address2")));
							        v.add("" + (("" + request.getParameter("address3")).equals("") ? (("" + request.getParameter("address2")).equals("") ? " " : request.getParameter("address2")) : request.getParameter("address3")));
							        v.add("" + request.getParameter("county"));
							        v.add("" + request.getParameter("postcode"));
							        v.add("" + countryCode);
							        v.add("" + request.getParameter("email" ));
							        v.add("" + delvFirstName );
							        v.add("" + delvLastName );
							        v.add("" + request.getParameter("delvAddress1"));
							        v.add("" + (("" + request.getParameter("delvAddress3")).equals("") ? " " : request.getParameter("delvAddress2")));
							        v.add("" + (("" + request.getParameter("delvAddress3")).equals("") ? (("" + request.getParameter("delvAddress2")).equals("") ? " " : request.getParameter("delvAddress2")) : request.getParameter("delvAddress3")));
							        v.add("" + request.getParameter("delvCounty"));
							        v.add("" + request.getParameter("delvPostcode"));
							        v.add("" + delvCountryCode);

							        String orderHash = HashGenerator.generateHash(v, userSession.getCurrentPaymentProvider().getSecurityKey());

							        // A constant false, so the block runs only if this line is
							        // edited. It would overwrite out.log in the web application
							        // root with the values that were hashed.
							        boolean writeHSBCOutputDebug = false;
							        if(writeHSBCOutputDebug){
							            String logFileName = request.getSession().getServletContext().getRealPath("/") + "out.log";
											    FileOutputStream fos = new FileOutputStream(new File(logFileName), false);
											    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");

											    try{
											        fos.write(("Started: " + sdf.format(new Date(PersistenceManager.getTimeInMillis())) + "\r\n\r\n").getBytes());
                       								        // Formats the current time in GMT, then parses it
                       								        // back as London time and writes the resulting Date.
                       								        fos.write((df1.parse(df.format(gc.getTime()))+"\r\n").getBytes());
											        for(int i=0; i<v.size(); i++){
											            fos.write((v.get(i) + "\r\n").getBytes());
											        }
											        fos.write("\r\nEnded\r\n\r\n\r\n".getBytes());
											        fos.flush();
											    }
											    finally{
											        fos.close();
											    }
							        }

							        // -- setup POST URL variables
   							        String desc = request.getParameter("desc");
							        // The order description is cut to 50 characters for the
							        // OrderDesc form field.
							        if(desc.length()>50) desc = desc.substring(0, 50);

							        // set up model for this view
							        getModel().setModelAttribute("UserId", userSession.getCurrentPaymentProvider().getUserId());
							        // These form fields follow the hashed vector entry by entry,
							        // under the field names the form posts.
							        getModel().setModelAttribute("StorefrontId", userSession.getCurrentPaymentProvider().getStoreId());
							        getModel().setModelAttribute("OrderId", request.getParameter("cartId"));
							        getModel().setModelAttribute("TimeStamp", "" + timeNow);
							        getModel().setModelAttribute("CpiDirectResultUrl", hsbcHub);
							        getModel().setModelAttribute("CpiReturnUrl", hsbcHub);
							        getModel().setModelAttribute("Mode", transMode);
							        getModel().setModelAttribute("OrderDesc", desc);
							        getModel().setModelAttribute("PurchaseAmount", amountInPence);
							        getModel().setModelAttribute("PurchaseCurrency", currencyCode);
							        getModel().setModelAttribute("TransactionType", transType);
							        getModel().setModelAttribute("MerchantData", merchantData);
							        getModel().setModelAttribute("BillingFirstName", firstName );
  				                    getModel().setModelAttribute("BillingLastName", lastName );
  					                getModel().setModelAttribute("BillingAddress1", "" +request.getParameter("address1"));
  					                getModel().setModelAttribute("BillingAddress2", "" + (("" + request.getParameter("address3")).equals("") ? " " : request.getParameter("address2")));
  					                getModel().setModelAttribute("BillingCity", "" + (("" + request.getParameter("address3")).equals("") ? (("" + request.getParameter("address2")).equals("") ? " " : request.getParameter("address2")) : request.getParameter("address3")));
  					                getModel().setModelAttribute("BillingCounty", request.getParameter("county"));
  					                getModel().setModelAttribute("BillingPostal", "" + request.getParameter("postcode"));
  					                getModel().setModelAttribute("BillingCountry", countryCode);

  					                getModel().setModelAttribute("ShopperEmail", request.getParameter("email" ));

  					                getModel().setModelAttribute("ShippingFirstName", delvFirstName );
  					                getModel().setModelAttribute("ShippingLastName", delvLastName );
  					                getModel().setModelAttribute("ShippingAddress1", "" + request.getParameter("delvAddress1"));
  					                getModel().setModelAttribute("ShippingAddress2", "" + (("" + request.getParameter("delvAddress3")).equals("") ? " " : request.getParameter("delvAddress2")));
  					                getModel().setModelAttribute("ShippingCity", "" + (("" + request.getParameter("delvAddress3")).equals("") ? (("" + request.getParameter("delvAddress2")).equals("") ? " " : request.getParameter("delvAddress2")) : request.getParameter("delvAddress3")));
  					                getModel().setModelAttribute("ShippingCounty", request.getParameter("delvCounty"));
  					                getModel().setModelAttribute("ShippingPostal", "" + request.getParameter("delvPostcode"));
  					                getModel().setModelAttribute("ShippingCountry", delvCountryCode );
  					                // The hash is sent alongside the fields it was computed from.
  					                getModel().setModelAttribute("OrderHash", orderHash);

							        forwardPage = null;
							    }
							    else if(userSession.getCurrentPaymentProvider().isPayPal()){
							        // Same last-space split as the HSBC branch, except that a
							        // single-word name gives an empty last name.
							        String name = (""+request.getParameter("name")).trim();
							        String firstName = name.trim().lastIndexOf(" ")==-1 ? name : name.substring(0, name.lastIndexOf(" "));
							        String lastName = name.trim().lastIndexOf(" ")==-1 ? "" : name.substring(name.lastIndexOf(" ") + 1);

               DecimalFormat nf = new DecimalFormat("#0.00");
               // Unlike the WorldPay and HSBC branches, this amount is sent unconverted and only
               // formatted to two decimals.
               float totalAmount = (float)totalOrderAmount;
               String formatAmount = "" + nf.format(totalAmount);

              // These are fixed form settings. The delivery address, not the billing one, fills
              // the address fields below.
              getModel().setModelAttribute("cmd", "_xclick");
              getModel().setModelAttribute("business", userSession.getCurrentPaymentProvider().getUserId());
              getModel().setModelAttribute("item_name", request.getParameter("desc"));
              getModel().setModelAttribute("item_number", request.getParameter("cartId"));
              getModel().setModelAttribute("amount", formatAmount);
              getModel().setModelAttribute("no_shipping", "1");
              getModel().setModelAttribute("address_override", "1");
              getModel().setModelAttribute("no_note", "1");
              getModel().setModelAttribute("currency_code", userSession.getCurrencyAbbrev());

              getModel().setModelAttribute("first_name", firstName);
              getModel().setModelAttribute("last_name", lastName);
  					  // When delvAddress3 is empty, address2 is blank and the city is
  					  // delvAddress2. Otherwise delvAddress2 and delvAddress3 fill address2 and
  					  // city.
  					  getModel().setModelAttribute("address1", "" + request.getParameter("delvAddress1"));
  					  getModel().setModelAttribute("address2", (("" + request.getParameter("delvAddress3")).equals("") ? "" : "" + request.getParameter("delvAddress2")));
  					  getModel().setModelAttribute("city", (("" + request.getParameter("delvAddress3")).equals("") ? "" + request.getParameter("delvAddress2") : "" + request.getParameter("delvAddress3")));
  					  getModel().setModelAttribute("state", request.getParameter("delvCounty"));
  					  getModel().setModelAttribute("zip", "" + request.getParameter("delvPostcode"));
  					  getModel().setModelAttribute("country", "" + request.getParameter("delvCountry"));
  					  getModel().setModelAttribute("email", request.getParameter("email" ));
              getModel().setModelAttribute("night_phone_b", request.getParameter("tel"));
              getModel().setModelAttribute("lc", "GB");
  					  getModel().setModelAttribute("notify_url", website.getWebSiteURL().substring(0, website.getWebSiteURL().lastIndexOf("/") + 1) + "postpp.jsp");
              getModel().setModelAttribute("return", website.getWebSiteURL().substring(0, website.getWebSiteURL().lastIndexOf("/") + 1) + "host.jsp?pg=thankyou.html");
              getModel().setModelAttribute("cancel_return", website.getWebSiteURL().substring(0, website.getWebSiteURL().lastIndexOf("/") + 1) + "basket.jsp");
              // custom carries the posted testMode through the round trip.
              getModel().setModelAttribute("custom", request.getParameter("testMode"));

							        forwardPage = null;
							    }
							    else if(!userSession.getCurrentPaymentProvider().isDemo())
							    {
							    	// Offline ordering for any provider that is not the demo one.
							    	// No payment form is built; the order is confirmed by email
							    	// and the user goes to a thank-you page.
							    	int transSubType = 0;
							    	try {
							    		// Read on the connection opened for this payment step; any
							    		// failure counts as sub type 0.
							    		transSubType = Transaction.getTransactionSubType(conn, cartId);
							    	}
							    	catch (Exception nfe) {
							    		transSubType = 0;
							    	}

							    	int step = 0;
							    	try {
							    		// A missing or non-numeric step counts as 0.
							    		step = Integer.parseInt(request.getParameter("step"));
							    	}
							    	catch (Exception nfe) {
							    		step = 0;
							    	}

							    	// Personal shopping orders need step 3 before they are
							    	// confirmed. Step 0 redirects to confirm.jsp with step=2,
							    	// steps 1 and 2 return null, and only step 3 or later carries
							    	// on. The email is put into the URL as given, without
							    	// encoding.
							    	if (transSubType == Transaction.SUB_TYPE_TRANSACTION_PERSONAL_SHOPPING && step<3)
							    	{
							    		if (step>0)
							    			return null;
							    		else
							    			return "confirm.jsp?cartId="+cartId+"&email="+request.getParameter("email")+"&step=2";
							    	}

							    	// finalorder defaults to 1 when it is absent or not a number;
							    	// only step 3 reads it.
							    	int finalOrder = 1;
							    	try {
							    		finalOrder = Integer.parseInt(request.getParameter("finalorder"));
									}
									catch (Exception nfe) {
										finalOrder = 1;
									}

									boolean showOrderTrackingLink = true;
									String emailText1 = "Order Confirmation\n\n";
									String subject = "Order Confirmation";
									// Step 3 changes the subject and the opening text. finalorder
									// 1 marks a final order; any other value marks an update
									// request, which also hides the tracking link. In both cases
									// an [INFO] note is added to the transaction.
									if (step == 3)
									{
										if (finalOrder == 1)
										{
											subject = "Final Order Confirmation";
											emailText1 = "You have finalised your order.\n\nLittle Nest Boutique will check the order and contact you with regards to payment and delivery arrangements.\n\n";

										}
										else
										{
											subject = "Order Update Request";
											emailText1 = "You have successfully informed Little Nest Boutique of changes to your list.\n\nPlease allow some time for these changes to be checked and reflected in your list the next time you log in.\n\n";
											showOrderTrackingLink = false;
										}

										ShoppingBasket.addTransactionNote(userSession, "[INFO] " + (finalOrder == 1 ? "Final Order" : "Order Update Request"), false);

									}

							        // A plain-text print of the basket for the text body; the HTML
							        // body uses the HTML receipt built for cartId instead.
							        String emailText2 = TransactionManager.print(userSession.getShoppingBasket(), 1, false, null, true, false, null, 0, 0);

							        String emailText3 = "";
							        String HTMLReceipt = userSession.getShoppingBasket().buildHTMLReceipt(cartId);
							        // Trade mode adds a VAT notice to both bodies.
							        if(website.getWebsiteMode()==WebSite.MODE_TRADE) emailText3 = "All prices are exclusive of VAT.";
							        String emailAddress = request.getParameter("email");

							        // if website is scribbler, no order tracking!
							        boolean isScribblerOrdering = (emailAddress != null && website.getWebsiteName() != null && website.getWebsiteName().toLowerCase().indexOf("scribbler") > -1);

							        if(isScribblerOrdering) {
							        	showOrderTrackingLink = false;
							        	emailText1 += "OrderId: " + cartId + "\n\n";
							        }

							        // link to the order tracking page
							        String orderAmount = request.getParameter("amount");
							        String thisURL = request.getRequestURL().toString();
							        String url = thisURL.substring(0, thisURL.indexOf("confirm.jsp")-1);
							        String orderTrackingLink = url + "/tracking.jsp?oamnt=" + orderAmount + "&id=" + cartId;

							        String textEmailBody = "\n" +
																emailText1 +
							                     emailText2 +
							                     "\n" +
							                     emailText3;

		      				        if (showOrderTrackingLink)
		      				        	textEmailBody += "\n\nTo track your order go to " + orderTrackingLink;

		      				        textEmailBody += "\n\nThank you for your order.\n\n" +
							                     website.getWebsiteName() + "\n" +
							                     website.getWebSiteURL();

							        // The HTML body follows the text body but passes emailText1
							        // through HTMLHelper.applyHTML in bold and uses the HTML
							        // receipt in place of the printed basket.
							        String htmlEmailBody = "<font face='sans-serif' style='font.size:14px'><br>" +
															"<b>" + HTMLHelper.applyHTML(emailText1) + "</b>" +
							                               HTMLReceipt +
							                               "<br>" +
							                               HTMLHelper.applyHTML(emailText3);

		      				        if (showOrderTrackingLink)
		      				        	htmlEmailBody += "<br><br>To track the progress of your order <a href='" + orderTrackingLink + "'>click here</a>";

		      				        htmlEmailBody += "<br><br><b><i>Thank you for your order.</i></b><BR><BR><a href='" + website.getWebSiteURL() + "'>" +
							                        website.getWebsiteName() + "</a></font>";

							        try{
								            // The customer receives the full order as a file
								            // attachment, and each fulfiller receives a file with
								            // only its own lines. The basket is then cleared.
								            if(isScribblerOrdering){
                            ShoppingBasket basket = userSession.getShoppingBasket();
                            TableModel model = basket.getConsoleTableModel();
                            int count = model.getRowCount();
                            boolean fulfillerFound = false;
                            int vaId = 0;
                            // The header list whose child list classes are the fulfillers. Each
                            // child's name is read below as name:email.
                            int SCRIBBLER_FILFILLER_HDR_ID = 45000007;
                            String lines = "";
                            ArrayList<Integer> listClassIds = ListClass.getListClassIds(conn, SCRIBBLER_FILFILLER_HDR_ID);
                            Hashtable<Integer, Integer> vaIdFulfillerHashtable = new Hashtable<Integer, Integer>();
                            ArrayList<Integer> listClassIdsUsed = new ArrayList<Integer>();
                            // Column 6 of the basket table holds the id used for the membership
                            // test. Rows whose value is missing or not a number give 0 and are
                            // left out of the split.
                            for(int i=0; i<count; i++){

                            	String vaIdStr = "" + model.getValueAt(i, 6);
                            	vaId = 0;
                            	try
                            	{
                            		vaId = Integer.parseInt(vaIdStr);
                            	}
                            	catch (NumberFormatException nfe)
                            	{
                            		// do nothing
                            		vaId = 0;
                            	}

                            	if (vaId > 0)
                            	{
                            		fulfillerFound = false;

                            		// Each id is assigned to the first list class it belongs to,
                            		// and ids in none map to -1, meaning no fulfiller.
                            		// listClassIdsUsed keeps each fulfiller once, in first-seen
                            		// order, and the mail loop below sends one email per entry.
                            		for(int listClassId : listClassIds)
                            		{
                            			// go through all list ids for each item in order
                            			if(ListClassClsfn.isMember(conn, SCRIBBLER_FILFILLER_HDR_ID, listClassId, vaId)){
                            				vaIdFulfillerHashtable.put(new Integer(vaId), new Integer(listClassId));

                            				if(!listClassIdsUsed.contains(listClassId)) listClassIdsUsed.add(new Integer(listClassId));

                            				fulfillerFound = true;

                            				break;
                            			}

                            		}

                            		if (!fulfillerFound)
                            		{
                            			vaIdFulfillerHashtable.put(new Integer(vaId), new Integer(-1));
                            			if(!listClassIdsUsed.contains(-1)) listClassIdsUsed.add(new Integer(-1));
                            		}

                            	}
                            }

                            		            	// create customer order file
                            File attachment = new File(website.getWebSitePath() + "/_orders", "order-" + cartId + ".txt");
                            Vector<File> attachments = null;

                            String customerName = userSession.getLoggedInCustomerName();
                            // May be null; createAttachments writes an empty value in that case.
                            String specialInstructions = Customer.getSpecialInstructions(conn, userSession.getLoggedInCustomerId());

                            String deliveryAddressString = "";
                            // Uses the first delivery address stored against the transaction,
                            // flattened to one line. Errors are logged by message only and leave
                            // the string empty.
                            try
                            {
	                            String aliasPrefix1 = website.getPersistenceManager().getAddress().getAlias()  + ".";
	                            Vector addresses = website.getPersistenceManager().getAddress().getAddresses(cartId, AddressClsfn.ADDRESS_TYPE_DELIVERY, AddressClsfn.ADDRESS_CLSFN_TRANSACTION_ADDRESS);
	                            if (addresses.size() >= 1)
	                            {
	                            	Hashtable address = (Hashtable)addresses.get(0);
	                            	deliveryAddressString = Address.singleLineAddress
	                            	(
	                            		(String)address.get(aliasPrefix1 + "contact"),
							            (String)address.get(aliasPrefix1 + "address_line1"),
							            (String)address.get(aliasPrefix1 + "address_line2"),
							            (String)address.get(aliasPrefix1 + "address_line3"),
							            (String)address.get(aliasPrefix1 + "county"),
	                            		(String)address.get(aliasPrefix1 + "country"),
							            (String)address.get(aliasPrefix1 + "post_code"),
							            (String)address.get(aliasPrefix1 + "telephone"),
							            (String)address.get(aliasPrefix1 + "email_address"),
							            null
							        );

	                            }
                            }
                            catch (Exception e2)
                            {
                            	website.writeToLog(e2.getMessage());
                            }

                            // if no alternative address given, get main address
                            if (deliveryAddressString == null || deliveryAddressString.equals(""))
                            {
	                            // Falls back to the logged-in customer's own first delivery
	                            // address when the transaction has none. A customer id of 0 or
	                            // less skips the lookup.
	                            try
	                            {
	                            	int customerId = userSession.getLoggedInCustomerId();

	                            	if (customerId > 0)
	                            	{
			                            String aliasPrefix1 = website.getPersistenceManager().getAddress().getAlias()  + ".";
			                            Vector addresses = website.getPersistenceManager().getAddress().getAddresses(customerId, AddressClsfn.ADDRESS_TYPE_DELIVERY, AddressClsfn.ADDRESS_CLSFN_CUSTOMER_ADDRESS);
			                            if (addresses.size() >= 1)
			                            {
			                            	Hashtable address = (Hashtable)addresses.get(0);
			                            	deliveryAddressString = Address.singleLineAddress
			                            	(
			                            		(String)address.get(aliasPrefix1 + "contact"),
									            (String)address.get(aliasPrefix1 + "address_line1"),
									            (String)address.get(aliasPrefix1 + "address_line2"),
									            (String)address.get(aliasPrefix1 + "address_line3"),
									            (String)address.get(aliasPrefix1 + "county"),
			                            		(String)address.get(aliasPrefix1 + "country"),
									            (String)address.get(aliasPrefix1 + "post_code"),
									            (String)address.get(aliasPrefix1 + "telephone"),
									            (String)address.get(aliasPrefix1 + "email_address"),
									            null
									        );

			                            }

	                            	}
	                            }
	                            catch (Exception e2)
	                            {
	                            	website.writeToLog(e2.getMessage());
	                            }

                            }

                            // Line breaks are removed so the instructions stay on the single
                            // SpecialInstructions line of the file.
                            if(specialInstructions != null) specialInstructions = specialInstructions.replaceAll("[\n\r]", "");

								            String code = "";
								            String desc = "";
								            String price = "";
								            String qty = "";
								            String line = "";
	                            lines = "";
								            // Each basket row becomes code,desc,price,qty from
								            // columns 0, 1, 4 and 2, ended by a space and CRLF. A
								            // code starting with "null /" loses the null, for
								            // example "null /A1" → " /A1".
								            for(int i=0; i<count; i++){
							                code = "" + model.getValueAt(i, 0);
							                desc = "" + model.getValueAt(i, 1);
							                price = "" + model.getValueAt(i, 4);
							                qty = "" + model.getValueAt(i, 2);
							                if (code.startsWith("null /")) {
										code = code.replace("null /", " /");
									}
							                line = code + "," + desc + "," + price + "," + qty + " \r\n";
							                lines = lines + line;

								            }

                            // The customer gets the full file and the HTML body; no plain-text
                            // body is sent on this path.
                            attachments = createAttachments(attachment, cartId, customerName, deliveryAddressString, specialInstructions, lines);
                            MailHelper.sendEmailWithAttachment(emailAddress, attachments, website.getWebsiteName() + " " + subject, new StringBuilder(htmlEmailBody), website);



                            for(Integer fulfillerListClassIdInteger : listClassIdsUsed)
                            {
                            	// send orders
	                            int fulfillerListClassId = fulfillerListClassIdInteger.intValue();
	                            //get details for value added ID's
	                            String fulfillerName = "NO-FULFILLER-SPECIFIED"; // default
								 // The defaults send to the site's BCC address as
								 // NO-FULFILLER-SPECIFIED. They are used for the -1 group, and
								 // whenever the list class name cannot be read or has no colon,
								 // because splitStr[1] then throws and is caught.
								 String fulfillerEmail = website.getEmailBCC(); // default
								 String listClassName = fulfillerName + ":" + fulfillerEmail;

								 if(fulfillerListClassId>-1)
								 {
									 try
									 {
										 listClassName = ListClass.getListClassName(conn, fulfillerListClassId);
							             String[] splitStr = listClassName.split(":");
							             fulfillerName = splitStr[0];
							             fulfillerEmail = splitStr[1];
									 }
									 catch(Exception ere)
									 {
										 website.writeToLog(ere);
							             fulfillerName = "NO-FULFILLER-SPECIFIED";
							             fulfillerEmail = website.getEmailBCC();
									 }
								 }

								 // Rebuilds the lines for this fulfiller only. Every row with an
								 // id above 0 was mapped in the first loop, so the lookup always
								 // finds an entry.
								 lines = ""; // reset

								 for(int i=0; i<count; i++)
								 {

									 String vaIdStr = "" + model.getValueAt(i, 6);
									 vaId = 0;
									 try
									 {
										 vaId = Integer.parseInt(vaIdStr);
									 }
									 catch (NumberFormatException nfe)
									 {
					                    // do nothing
					                    vaId = 0;
									 }

									 // only add lines for this fulfiller
									 if (vaId > 0 &&  vaIdFulfillerHashtable.get(new Integer(vaId)).intValue()==fulfillerListClassId)
									 {
										 code = "" + model.getValueAt(i, 0);
										 desc = "" + model.getValueAt(i, 1);
										 price = "" + model.getValueAt(i, 4);
										 qty = "" + model.getValueAt(i, 2);
										 if (code.startsWith("null /")) {
												code = code.replace("null /", " /");
										 }
										 line = code + "," + desc + "," + price + "," + qty + " \r\n";
										 lines = lines + line;
									 }
								 }

								            	// create supplier order file
							    File fulfillerAttachment = new File(website.getWebSitePath() + "/_orders", "fulfilment-scribbler-order-" + cartId + "-" + fulfillerName.toLowerCase().replace(" ", "-") + ".txt");

							    attachments = createAttachments(fulfillerAttachment, cartId, customerName, deliveryAddressString, specialInstructions, lines);
							    // The body and subject are replaced here for fulfiller mail and
							    // stay replaced for every later fulfiller in the loop.
							    htmlEmailBody = "<b><i>Thank you for fulfilling the attached order.</i></b><BR><BR><a href='" + website.getWebSiteURL() + "'>" +
								website.getWebsiteName() + "</a></font>";
								subject = "Fulfillment Confirmation";

							    MailHelper.sendEmailWithAttachment(fulfillerEmail, attachments, website.getWebsiteName() + " " + subject, new StringBuilder(htmlEmailBody), website);
	                         }

                        	 // clear the basket
                         	userSession.clearShoppingBasket();
                         	// Only the fulfiller path clears the basket; the plain email path that
                         	// follows leaves it in place.
                         	website.writeToLog("DELIVERY DEBUG: shopping basket cleared");
                    	}
									  	else if(emailAddress!=null && !emailAddress.equals("")) website.sendEmail(emailAddress, website.getWebsiteName() + " " + subject, textEmailBody, htmlEmailBody);
							        }
							        catch(MessagingException e){
							            // A mail failure is logged to the site log and to a
							            // per-cart log file, and the user still reaches the
							            // thank-you page.
							            website.writeToLog(e);
                                        String logKey = "cartId: " + cartId;
                                        Logger ppLogger = new Logger(website.getWebSitePath(), logKey);
                                        ppLogger.write(e);
							        }

									// The thank-you URL carries the posted amount and uses the
									// cart id as the reference.
									return "thankyou.irs?ot=" + orderAmount + "&ref=" + cartId;

							    }
							    else{
							        // Reached for the demo provider off localhost; it fills the
							        // same form fields as the isPayPal branch.
							        String name = (""+request.getParameter("name")).trim();
							        String firstName = name.trim().lastIndexOf(" ")==-1 ? name : name.substring(0, name.lastIndexOf(" "));
							        String lastName = name.trim().lastIndexOf(" ")==-1 ? "" : name.substring(name.lastIndexOf(" ") + 1);

               DecimalFormat nf = new DecimalFormat("#0.00");
               float totalAmount = (float)totalOrderAmount;
               String formatAmount = "" + nf.format(totalAmount);

              getModel().setModelAttribute("cmd", "_xclick");
              getModel().setModelAttribute("business", userSession.getCurrentPaymentProvider().getUserId());
              getModel().setModelAttribute("item_name", request.getParameter("desc"));
              getModel().setModelAttribute("item_number", request.getParameter("cartId"));
              getModel().setModelAttribute("amount", formatAmount);
              getModel().setModelAttribute("no_shipping", "1");
              getModel().setModelAttribute("address_override", "1");
              getModel().setModelAttribute("no_note", "1");
              getModel().setModelAttribute("currency_code", userSession.getCurrencyAbbrev());

              getModel().setModelAttribute("first_name", firstName);
              getModel().setModelAttribute("last_name", lastName);
  					  getModel().setModelAttribute("address1", "" + request.getParameter("delvAddress1"));
  					  getModel().setModelAttribute("address2", (("" + request.getParameter("delvAddress3")).equals("") ? "" : "" + request.getParameter("delvAddress2")));
  					  getModel().setModelAttribute("city", (("" + request.getParameter("delvAddress3")).equals("") ? "" + request.getParameter("delvAddress2") : "" + request.getParameter("delvAddress3")));
  					  getModel().setModelAttribute("state", request.getParameter("delvCounty"));
  					  getModel().setModelAttribute("zip", "" + request.getParameter("delvPostcode"));
  					  getModel().setModelAttribute("country", "" + request.getParameter("delvCountry"));
  					  getModel().setModelAttribute("email", request.getParameter("email" ));
              getModel().setModelAttribute("night_phone_b", request.getParameter("tel"));
              getModel().setModelAttribute("lc", "GB");
  					  getModel().setModelAttribute("notify_url", website.getWebSiteURL().substring(0, website.getWebSiteURL().lastIndexOf("/") + 1) + "postpp.jsp");
              getModel().setModelAttribute("return", website.getWebSiteURL().substring(0, website.getWebSiteURL().lastIndexOf("/") + 1) + "host.jsp?pg=thankyou.html");
              getModel().setModelAttribute("cancel_return", website.getWebSiteURL().substring(0, website.getWebSiteURL().lastIndexOf("/") + 1) + "basket.jsp");
              getModel().setModelAttribute("custom", request.getParameter("testMode"));

							        forwardPage = null;
							    }
                }
                else{
			          // set up model for this view
			          getModel().setModelAttribute("testMode", "100");
								getModel().setModelAttribute("transId", "" + cartId);
								getModel().setModelAttribute("transStatus", "Y");
								getModel().setModelAttribute("amount", "" + new BigDecimal(totalOrderAmount).setScale(2, BigDecimal.ROUND_HALF_EVEN));
								getModel().setModelAttribute("cartId", request.getParameter("cartId"));
								getModel().setModelAttribute("callbackPW", "CALLBACK_PASSWORD");
								getModel().setModelAttribute("email", request.getParameter("email"));
								getModel().setModelAttribute("desc", request.getParameter("desc"));

                    forwardPage = null;

                }
                // Runs after every branch that did not return, on the connection that is still
                // open, and records this URL with a trailing "+" against the basket.
                userSession.getShoppingBasket().registerPage(conn, request.getRequestURL().toString() + "+");
              }
              catch(Exception e) {
                // Any failure in the payment step, including the line-count mismatch, is logged,
                // rolled back and written to a per-transaction logPP_ log file; the method then
                // returns the null forwardPage.
                website.writeToLog(e);
                try{
                	// If the rollback itself fails, for example because no connection was
                	// obtained, the original error is written to the per-transaction log here and
                	// again below.
                	conn.rollback();
                }
                catch(Exception e2){
                    website.writeToLog(e2);
                    String logKey = "logPP_" + userSession.getShoppingBasket().getTransactionId();
                    Logger ppLogger = new Logger(website.getWebSitePath(), logKey);
                    ppLogger.write(e);
                }
                String logKey = "logPP_" + userSession.getShoppingBasket().getTransactionId();
                Logger ppLogger = new Logger(website.getWebSitePath(), logKey);
                ppLogger.write(e);
              } finally {
              	// Every return inside the try above passes through here, so the connection is
              	// released on all paths.
              	if(conn!=null) website.releaseConnection(conn);
              }
        }
        return forwardPage;
    }

	/**
	 * Writes one order file and returns it as the attachment list passed to
	 * sendEmailWithAttachment. The caller supplies the target file and the preformatted order
	 * lines.
	 */
	public Vector<File> createAttachments(File attachment, int cartId, String customerName, String deliveryAddressString, String specialInstructions, String lines) throws Exception{
		Vector<File> attachments = new Vector<File>();

		// create order file
		FileWriter fw = new FileWriter(attachment);
		// Header lines use key:value form with CRLF endings, in a fixed order: OrderId, StoreName,
		// DeliveryAddress, SpecialInstructions, then the "Order Lines:" label followed by the
		// lines as given.
		fw.write("OrderId:" + cartId);
		fw.write("\r\n");
		fw.write("StoreName:" + customerName);
		fw.write("\r\n");
		fw.write("DeliveryAddress:" + deliveryAddressString);
		fw.write("\r\n");
		fw.write("SpecialInstructions:" + (specialInstructions == null ? "" : specialInstructions));
		fw.write("\r\n");
		fw.write("Order Lines:");
		fw.write("\r\n");
		fw.write(lines);
		fw.flush();
		fw.close();

		// The vector holds just this one file.
		attachments.add(attachment);

		return attachments;
	}

	/**
	 * Only the first configured provider counts; a null or empty provider list gives false.
	 */
	private boolean isPrimaryPaymentProviderProtx() {
		if(website.getPaymentProviders()!=null && website.getPaymentProviders().size() > 0 && website.getPaymentProviders().get(0).isProtx()) return true;
		return false;
	}

  	private boolean isFullyPaidByVoucher(HttpServletRequest request) {
  		// Delegates to ShoppingBasket with the session and the request, so the voucher check sees
  		// the same parameters as the rest of this step.
  		return ShoppingBasket.isFullyPaidByVoucher(userSession, request);
  	}

	// check the basket items are still available
	private String verifyBasket() throws Exception{
		// Returns null when every item is still available, or basket.jsp with the sold-out message
		// set. Any other exception from verifyBasket propagates to the caller.
		try{
			userSession.getShoppingBasket().verifyBasket();
			return null;
		}
		catch(ShoppingBasket.BasketItemSoldOutException bsoe){
		  website.writeToLog(bsoe);
		  setUserMessage(bsoe.getMessage());
		  return "basket.jsp";
		}
	}

  // clear any earlier payment attempts for this cart
	private String clearDownPreviousPaymentAttempts(int cartId) throws SQLException {
		// Skipped for a cart id of 0 or less. SQLExceptions other than the already-authorised case
		// propagate after the connection is released.
		if(cartId>0){
	    Connection conn = website.getConnection();
        try{
            userSession.getShoppingBasket().clearDownPreviousPaymentAttempts(conn, cartId);
            conn.commit();
        }
        catch(PaymentAlreadyAuthorisedException paae){
            website.writeToLog(paae);
        	conn.rollback();
            if(userSession.getWebSite().getExtendedDebug()) userSession.getWebSite().writeToLog("Extended Debug: Clear basket id" + userSession.getShoppingBasket().getTransactionId() + " | reason: clearDownPreviousPaymentAttempts");
        	userSession.clearShoppingBasket();
            setUserMessage(paae.getMessage());
            return "index.jsp";
        }
    	finally{
        	website.releaseConnection(conn);
    	}
		}	
		return null;
	}
    /**
     * Casts the inherited page model, which must be a ConfirmPageModel for every model call in
     * this class to work.
     */
    public ConfirmPageModel getModel() {
    	return (ConfirmPageModel)getPageModel();
    }

}
