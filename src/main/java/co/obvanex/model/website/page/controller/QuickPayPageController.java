/*
 * Handles one quick-pay checkout request. On the first request after login it prepares the basket.
 * It then applies address choices and postcode lookups and gathers card fields. When asked, it
 * sends a card payment and routes to a 3-D Secure step, a thank-you URL, or back to the form with
 * an error level. It fills the page model with totals, notes and addresses. For requests with
 * cartId it also builds provider-specific form attributes, including a hashed field list for the
 * isHSBC provider. All database work in processPageRequest shares one connection, committed at
 * checkpoints, rolled back on failure and released in the finally block.
 */
package co.obvanex.model.website.page.controller;

import co.obvanex.model.utils.helpers.HTMLHelper;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.model.website.PaymentAlreadyAuthorisedException;
import co.obvanex.model.website.ProtxHelper;
import co.obvanex.model.website.ShoppingBasket;
import co.obvanex.model.website.UserSession;
import co.obvanex.model.website.WebSite;
import co.obvanex.model.website.controller.WebController;
import co.obvanex.model.website.page.PageController;
import co.obvanex.model.website.page.model.QuickPayPageModel;
import co.obvanex.model.website.payment.PaymentProvider;
import co.obvanex.model.website.utils.Logger;
import co.obvanex.persistence.Customer;
import co.obvanex.persistence.PersistenceManager;

import com.clearcommerce.CpiTools.security.HashGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Page controller whose fields persist between requests handled by the same instance.
 * processPageRequest returns the page to forward to, or null to render the page from the model it
 * has just filled.
 */
public class QuickPayPageController extends PageController
{
	/**
	 * Starts true so the basket preparation block in processPageRequest runs on the first
	 * logged-in request. It is set false only after that block commits, so a failure there lets
	 * the next request try again.
	 */
	boolean firstTimeLoggedIn = true;

	public QuickPayPageController(WebController webController)
	{
		super(webController);
	}

	@Override
	public String processPageRequest(HttpServletRequest request) throws Exception
	{
		// Setting this true writes numbered trace lines to the website log around the first-login
		// block.
		boolean debug = false;
		String forwardPage = null;
		String inFramePaymentPageURL = null;
		// userMessage is inherited and is reset here so a message from an earlier request on this
		// controller is not shown again.
		userMessage = null;
		String addressPrefix = "";
		Hashtable deliveryAddressRow = null;
		Hashtable billingAddressRow = null;
		// One connection serves the whole request. The finally block at the end hands it back to
		// the website, including after any early return.
		Connection conn = null;

		try
		{
			conn = this.website.getConnection();

			int transId = this.userSession.getShoppingBasket().getTransactionId();

			if (debug)
				this.userSession.getWebSite().writeToLog("QuickPayPageController.processPageRequest 10: firstTimeLoggedIn: " + this.firstTimeLoggedIn + "     userSession.isLoggedIn(): " + this.userSession.isLoggedIn());
			if (this.userSession.isLoggedIn() && firstTimeLoggedIn)
			{
				try
				{
					// clear down any previous failed payments against this cart id
					// these could occur if customer goes back from payment portal after entering CC details
					this.userSession.getShoppingBasket().clearDownPreviousPaymentAttempts(conn, transId, !this.userSession.getWebSite().isUseV2Checkout());

					// verifyBasket returns null when stock checks pass, otherwise basket.jsp with
					// a user message. Returning here skips pre-payment processing and the commit,
					// but the outer finally still releases the connection.
					forwardPage = verifyBasket();
					if (forwardPage != null)
					{
						return forwardPage;
					}
					if (debug) this.userSession.getWebSite().writeToLog("QuickPayPageController.processPageRequest 20: performPrePaymentProcessing start");
					this.userSession.getShoppingBasket().performPrePaymentProcessing(conn, transId);
					if (debug) this.userSession.getWebSite().writeToLog("QuickPayPageController.processPageRequest 20: performPrePaymentProcessing end");

					// Ensure that any login information for customer is updated against the transaction
					if (this.userSession.isLoggedIn() && !this.userSession.getWebSite().isUseV2Checkout())
					{
						// Only the non-V2 checkout copies the logged-in customer's addresses onto
						// the transaction at this point.
						this.webController.addTransactionAddresses(conn, this.userSession.getLoggedInCustomerId(), 0, transId);
					}
					// Commits the clear-down, pre-payment processing and addresses as one unit.
					// firstTimeLoggedIn is cleared only after this succeeds.
					conn.commit();
					this.firstTimeLoggedIn = false;
				}
				catch (PaymentAlreadyAuthorisedException paae)
				{
					try
					{
						// The partial work is rolled back, the basket is dropped and the user is
						// sent to index.jsp with the exception message. A failed rollback is
						// ignored so the redirect still happens.
						conn.rollback();
					}
					catch (Exception rollbackEx)
					{
					}
					this.website.writeToLog(paae);

					if (this.userSession.getWebSite().getExtendedDebug())
						this.userSession.getWebSite().writeToLog("Extended Debug: Clear basket id" + this.userSession.getShoppingBasket().getTransactionId() + " | reason: processPageRequest qp");

					this.userSession.clearShoppingBasket();
					setUserMessage(paae.getMessage());
					return "index.jsp";
				}
			}

			// indicate action
			if (request.getParameter("action") != null)
			{
				// The action parameter becomes the model's page action, which later selects the
				// postcode lookup or the payment submission.
				this.getModel().setPageAction(request.getParameter("action"));
			}

			// save any selected address
			if (request.getParameter("selectedaddressid") != null && request.getParameter("addresstype") != null)
			{
				// An address picked from the customer's list is attached only when customer id,
				// transaction id, address id and address type are all positive. A non-numeric id
				// or type parses to 0 and is ignored, so selectedaddressid=abc saves nothing.
				int custId = this.userSession.getLoggedInCustomerId();
				int addressId = 0;
				try
				{
					addressId = Integer.parseInt(request.getParameter("selectedaddressid"));
				}
				catch (NumberFormatException nfe)
				{
					addressId = 0;
				}

				int addressType = 0;
				try
				{
					addressType = Integer.parseInt(request.getParameter("addresstype"));
				}
				catch (NumberFormatException nfe)
				{
					addressType = 0;
				}

				if (custId > 0 && transId > 0 && addressId > 0 && addressType > 0)
				{
					this.webController.addTransactionAddress(conn, custId, addressId, transId, addressType);
				}
			}

			// URL the payment form posts back to. When the website treats it as a secure page,
			// http: is swapped for https:.
			String securePayPage = request.getRequestURL() + "";
			if (this.website.isSecurePage(securePayPage)) securePayPage = securePayPage.replace("http:", "https:");

			// quick postcode lookup
			if (request.getParameter("qc-house") != null) this.getModel().setQcHouseNo(request.getParameter("qc-house"));
			// Lookup fields are copied only when sent, so otherwise the model keeps whatever
			// values it already holds.
			if (request.getParameter("qc-name") != null) this.getModel().setQcName(request.getParameter("qc-name"));
			try
			{
				// A lookup runs when the action is quickpaypcl or when any non-empty qc-postcode
				// is sent.
				if (this.getModel().getPageAction().equals("quickpaypcl") || (request.getParameter("qc-postcode") != null && !request.getParameter("qc-postcode").equals("")))
				{
					this.getModel().setQcPostcode(request.getParameter("qc-postcode"));

					// The key joins trimmed postcode, house number and name with commas; for
					// example, postcode P1, house 12 and no name give "P1,12,". If it equals the
					// key stored on the session, the lookup is only logged, so resubmitting the
					// same form does not repeat the service call. An all-empty key ",," never
					// counts as a repeat.
					String postCodeLookupRef = this.getModel().getQcPostcode().trim() + "," + this.getModel().getQcHouseNo().trim() + "," + this.getModel().getQcName().trim();
					if (this.userSession.getLastPostCodeLookup() != null && postCodeLookupRef != null && !postCodeLookupRef.equals(",,") && postCodeLookupRef.equals(this.userSession.getLastPostCodeLookup()))
					{
						this.website.writeToLog("post already lookup up: " + postCodeLookupRef + " vs " + this.userSession.getLastPostCodeLookup());
					}
					else
					{
						// The lookup is given the basket's carriage region id. The key is stored
						// on the session whether or not an address was found.
						boolean addressFound = this.webController.processAddressLookup(this.userSession, this.getModel().getQcPostcode(), this.getModel().getQcHouseNo(), this.getModel().getQcName(), this.userSession.getShoppingBasket().getCarriageRegionId());
						this.userSession.setLastPostCodeLookup(postCodeLookupRef);
						if (!addressFound)
						{
							this.getModel().setAddressLookupFailed(true);
							// The wording depends on whether a lookup account code is configured.
							// A non-blank code means a search was actually attempted.
							if (!userSession.getWebSite().getPcaAccountCode().trim().equals(""))
								this.getModel().setAddressLookupFailedMessage("Your address could not be found, please fill in your address below:");
							else
								this.getModel().setAddressLookupFailedMessage("Please complete your address below:");
						}
						else
						{
							// After a successful lookup, mandatory columns are checked on the
							// delivery row when one is set. Otherwise they are checked on the
							// billing row, passing whether telephone-or-email is required.
							if (deliveryAddressRow != null)
							{
								if (!website.getPersistenceManager().getAddress().areMandatoryColumnsCompleted(deliveryAddressRow, false))
								{
									this.getModel().setAddressLookupFailed(true);
									this.getModel().setAddressLookupFailedMessage("Please enter all values marked with a * below:");
								}
							}
							else
							{
								if (!website.getPersistenceManager().getAddress().areMandatoryColumnsCompleted(billingAddressRow, website.isTelephoneOrEmailMandatoryWithinAddress()))
								{
									this.getModel().setAddressLookupFailed(true);
									// The "either a telephone number or email address" wording is
									// used only when the either-or rule is on and neither field is
									// mandatory on its own.
									if (website.isTelephoneOrEmailMandatoryWithinAddress() && !website.isTelephoneMandatoryWithinAddress() && !website.isEmailMandatoryWithinAddress())
									{
										this.getModel().setAddressLookupFailedMessage("Please enter all values marked with a * and either a telephone number or email address:");
									}
									else
									{
										this.getModel().setAddressLookupFailedMessage("Please enter all values marked with a * below:");
									}
								}
							}
						}
					}
				}
			}
			catch (Exception addressLookupException)
			{
				// Any lookup failure is logged and swallowed so the rest of the page still builds.
				this.website.writeToLog(addressLookupException);
			}

			// check whether to bring in test mode from settings
			boolean testMode = this.website.getTestMode() != null && this.website.getTestMode().equals("100");

			// 0 means no error. 1 marks a failed payment or a passed-in validation message. 2
			// marks an empty basket or closed session. The value reaches the model later.
			int errorLevel = 0;
			boolean showPayForm = true;
			boolean paymentFailed = false;
			// A payment is attempted only for action sendpayment. It is switched off again below
			// for an empty basket or for a provider whose isProtx() is false.
			boolean sendPayment = (request.getParameter("action") != null && this.getModel().getPageAction().equals("sendpayment"));
			String returnString = "";
			String cardHolder = request.getParameter("CardHolder");
			String issueNumber = request.getParameter("IssueNumber");
			String cvv = request.getParameter("CV2");
			String expDate = request.getParameter("ExpiryDate");
			String startDate = request.getParameter("StartDate");
			String cardNumber = request.getParameter("CardNumber");
			String cardType = request.getParameter("CardType");
			HttpSession session = request.getSession();
			// Each card field comes from the request first, then from the matching session
			// attribute, and defaults to an empty string. The card holder also tries the name
			// parameter before the session. This lets the form be redisplayed with earlier entries
			// after a failed attempt.
			if (cardHolder == null)
			{
				cardHolder = request.getParameter("name");
			}
			if (cardHolder == null)
			{
				cardHolder = (String) session.getAttribute("cardHolder");
			}

			if (cardHolder == null)
			{
				cardHolder = "";
			}
			if (issueNumber == null)
			{
				issueNumber = (String) session.getAttribute("issueNumber");
			}
			if (issueNumber == null)
			{
				issueNumber = "";
			}
			if (cvv == null)
			{
				cvv = (String) session.getAttribute("CV2");
			}

			// In test mode, fixed values replace the CVV, expiry and card number before the
			// fallbacks run, so session values for those three are not used.
			if (testMode)
			{
				cvv = "123";
				expDate = "0209";
				cardNumber = "4929000000006";
			}

			if (cvv == null)
			{
				cvv = "";
			}
			if (expDate == null)
			{
				expDate = (String) session.getAttribute("expiryDate");
			}
			if (expDate == null)
			{
				expDate = "";
			}
			if (startDate == null)
			{
				startDate = (String) session.getAttribute("startDate");
			}
			if (startDate == null)
			{
				startDate = "";
			}
			if (cardNumber == null)
			{
				cardNumber = (String) session.getAttribute("cardNumber");
			}
			if (cardNumber == null)
			{
				cardNumber = "";
			}
			if (cardType == null)
			{
				cardType = (String) session.getAttribute("cardType");
			}
			if (cardType == null)
			{
				cardType = "";
			}

			// Both endpoints start on the test gateway and switch to live only when test mode is
			// off. callbackURL serves the 3-D Secure completion call and targetURL a new
			// registration.
			String targetURL = "https://test.sagepay.com/gateway/service/vspserver-register.vsp";
			String callbackURL = "https://test.sagepay.com/gateway/service/direct3dcallback.vsp";

			if (!testMode)
			{
				targetURL = "https://live.sagepay.com/gateway/service/vspserver-register.vsp";
				callbackURL = "https://live.sagepay.com/gateway/service/direct3dcallback.vsp";
			}

			// confirm that basket is not empty unless payment is fully by voucher
			if (this.userSession.getShoppingBasket().getTotalQuantity() <= 0 && !ShoppingBasket.isFullyPaidByVoucher(this.userSession, request))
			{
				// Clearing sendPayment stops the submission branch below. The form stays visible
				// with errorLevel 2.
				sendPayment = false;
				showPayForm = true;
				errorLevel = 2;
				// A still-set awaiting flag means an earlier submission was cut off in progress.
				// The customer is emailed and the form is hidden instead of inviting a second
				// payment.
				if (this.userSession.isAwaitingSagePayResponse())
				{
					sendSagePayPaymentWarningEmail(this.userSession);
					showPayForm = false;
					returnString = "A payment was already submitted, yet interrupted while in progress. Please contact the merchant for clarification of whether payment has been received for this transaction.";
				}
				else
				{
					returnString = "Your session is closed. If you did not complete your transaction then your session may have timed-out. If so, please re-add your items to your basket and try again.";
				}
			}

			try
			{
				// Commits work done so far in this request, such as an attached address. A failed
				// commit is rolled back and otherwise ignored.
				conn.commit();
			}
			catch (Exception commitException)
			{
				try
				{
					conn.rollback();
				}
				catch (Exception ex1)
				{
				}
			}

			if (request.getParameter("currProvider") != null)
			{
				this.userSession.setCurrentPaymentProvider(request.getParameter("currProvider"));
			}

			// The provider chosen by currProvider is kept only under V2 checkout. Otherwise, or
			// when V2 receives no currProvider, the first configured provider is used.
			if (!this.userSession.getWebSite().isUseV2Checkout() ||
				(request.getParameter("currProvider") == null && this.userSession.getWebSite().isUseV2Checkout()))
			{
				this.userSession.setCurrentPaymentProvider(this.website.getPaymentProviders().get(0));
			}

			ArrayList<PaymentProvider> paymentProviders = this.userSession.getWebSite().getPaymentProviders();
			// An image submit button named after a provider key sends "<key>.x". Any such
			// parameter overrides the choice above, and if several are present the last in list
			// order wins.
			for (PaymentProvider provider : paymentProviders)
			{
				if (request.getParameter(provider.getPaymentProviderKey() + ".x") != null)
				{
					this.userSession.setCurrentPaymentProvider(provider.getPaymentProviderKey());
					this.website.writeToLog("paymentprovider set to: " + provider.getPaymentProviderKey());
				}
			}

			// Card details are sent only through the isProtx provider. Other providers get their
			// form data in the cartId branch further down.
			if (!this.userSession.getCurrentPaymentProvider().isProtx() && sendPayment) sendPayment = false;

			if (sendPayment)
			{
				// In robot test mode, or when the site URL contains locXXXalhost, the payment goes
				// through the voucher-only path and is treated as OK without a card gateway call.
				if (this.userSession.isRobotTestMode() || website.getWebSiteURL().indexOf("locXXXalhost") > -1)
				{
					ProtxHelper.sendFullyPaidByVoucherPayment("", userSession, request, null, false);
					returnString = "OK";
				}
				else
				{
					// if payment is 100% by voucher then send it as a voucher-only payment
					if (isFullyPaidByVoucher(request))
					{
						ProtxHelper.sendFullyPaidByVoucherPayment("", userSession, request, null, false);
						returnString = "OK";
					}
					else
					{
						// The flag being set on arrival means a previous send never reached its
						// finally block. The basket and session info are cleared, a warning email
						// is sent and a host.jsp message page is returned.
						if (this.userSession.isAwaitingSagePayResponse())
						{
							this.userSession.clearShoppingBasket();
							this.userSession.clearSessionInfo();
							this.userSession.setAwaitingSagePayResponse(false);
							sendSagePayPaymentWarningEmail(this.userSession);
							return "host.jsp?txt=A payment was already submitted, yet interrupted while in progress. Please contact the merchant for clarification of whether payment has been received for this transaction.";
						}

						Map results = null;
						try
						{
							// pass email address
							String emailAddress = request.getParameter("email");
							if (emailAddress != null) this.userSession.getShoppingBasket().setQuickpayEmailAddress(emailAddress);

							// The flag is raised before the gateway call and lowered in finally,
							// so it remains set only when processing stops inside the call without
							// reaching finally.
							this.userSession.setAwaitingSagePayResponse(true);
							String authStr = request.getParameter("auth");
							// auth=true marks the return from a 3-D Secure challenge and goes to
							// the callback URL. Otherwise a new payment is registered with the
							// provider's user id and the site's deferred-payment setting.
							if (authStr != null && authStr.equals("true"))
							{
								results = ProtxHelper.send3DAuthPayment(callbackURL, userSession, request, null, true);
							}
							else
							{
								results = ProtxHelper.sendPayment(this.userSession, request, null, null, targetURL, this.userSession.getCurrentPaymentProvider().getUserId(), true, this.website.isUseDeferredPayments());
							}
						}
						catch (Exception e)
						{
							// An error is logged and leaves results null, so returnString stays
							// empty and the attempt is treated as failed below.
							this.website.writeToLog(e);
						}
						finally
						{
							this.userSession.setAwaitingSagePayResponse(false);
						}

						if (results != null)
						{
							returnString = (String) results.get("resultText");
						}

						// A 3DAUTH result copies the ACS URL, PaReq, term URL and MD into the
						// model. It returns null so the page renders the redirect form, and the
						// later commits are skipped.
						if (returnString != null && returnString.equals("3DAUTH"))
						{
							this.getModel().setAuth3dACSURL("" + results.get("ACSURL"));
							this.getModel().setAuth3dPaReq("" + results.get("PaReq"));
							this.getModel().setAuth3dTermURL("" + results.get("termURL"));
							this.getModel().setAuth3dMD("" + results.get("MD"));
							return null;
						}
					}
				}

				// On OK the thank-you URL is built, which also clears the basket, session info and
				// stored card attributes. Any other result sets errorLevel 1, with the gateway
				// text as the validation message.
				if (returnString != null && returnString.equals("OK"))
				{
					showPayForm = false;
					paymentFailed = false;

					String forwardPageEnd = getThankYouPageURLAndParams(request, session, this.userSession, cardHolder);
					if (forwardPageEnd != null) return forwardPageEnd;
				}
				else
				{
					paymentFailed = true;
				}

				if (paymentFailed)
				{
					errorLevel = 1;
				}
			}

			// A missing amount parameter makes Float.parseFloat throw NullPointerException, and a
			// non-numeric one throws NumberFormatException; both give formatAmount "0". A supplied
			// formatAmount is shown as sent; otherwise the parsed amount is formatted by the
			// session.
			if (showPayForm)
			{
				String formatAmount = "";
				float totalOrderAmount = 0.0f;
				try
				{
					totalOrderAmount = Float.parseFloat(request.getParameter("amount"));

					if (request.getParameter("formatAmount") != null)
					{
						formatAmount = request.getParameter("formatAmount");
					}
					else
					{
						formatAmount = this.userSession.formatPrice(totalOrderAmount);
					}
				}
				catch (NumberFormatException nfe)
				{
					totalOrderAmount = 0.0f;
					formatAmount = "0";
				}
				catch (NullPointerException npe)
				{
					totalOrderAmount = 0.0f;
					formatAmount = "0";
				}
				getModel().setFormatAmount(formatAmount);
			}

			// transition params into model
			getModel().setErrorLevel(errorLevel);
			getModel().setValidationString(returnString);

			// fall back to the validation message passed in parameter val2me39ge when no validation message was set above
			if ((returnString == null || returnString.equals("OK") || returnString.equals("")) && request.getParameter("val2me39ge") != null)
			{
				getModel().setErrorLevel(1);
				getModel().setValidationString("" + request.getParameter("val2me39ge"));
			}
			getModel().setInFramePaymentPageURL(inFramePaymentPageURL);
			getModel().setExchangeRate(request.getParameter("exchangeRate"));
			getModel().setCardType(cardType);
			getModel().setCardNumber(cardNumber);
			getModel().setStartDate(startDate);
			getModel().setExpDate(expDate);
			getModel().setIssueNumber(issueNumber);
			getModel().setCVV(cvv);
			getModel().setCardHolder(cardHolder);
			getModel().setTestMode(testMode);

			// force payments to be GBP denominated at this point only if SagePay is payment provider
			boolean isSagePay = this.userSession.getCurrentPaymentProvider().isProtx();
			boolean isGBPPaymentsOnly = isSagePay;

			boolean noteAdded = false;
			String paramNotes = request.getParameter("notes");
			if (paramNotes != null)
			{
				// Notes flagged as spam are blanked. Others are cut to 500 characters, stripped of
				// single quotes and saved only if something remains. Without a notes parameter the
				// model shows the note already on the basket, and noteAdded stays false.
				if (HTMLHelper.containsSpam(paramNotes)) paramNotes = "";

				if (paramNotes.length() > 500) paramNotes = paramNotes.substring(0, 500);
				paramNotes = StringHelper.removeSingleQuotes(paramNotes);
				if (!paramNotes.equals(""))
				{
					this.userSession.getShoppingBasket().setTransactionNote(paramNotes);
					noteAdded = this.userSession.getShoppingBasket().updateTransactionNote();
				}
			}
			else
			{
				paramNotes = this.userSession.getShoppingBasket().getTransactionNote();
			}

			getModel().setNoteAdded(noteAdded);
			getModel().setNotes(paramNotes);

			int paramDeliveryId = 0;
			// A numeric del parameter selects the delivery address and recalculates the basket at
			// the session exchange rate. Otherwise the session's current delivery id is kept.
			if (request.getParameter("del") != null && !request.getParameter("del").trim().equals("") && StringHelper.isNumber(request.getParameter("del").trim()))
			{
				paramDeliveryId = Integer.parseInt(request.getParameter("del"));
				this.userSession.setDeliveryAddressId(paramDeliveryId);
				this.userSession.getShoppingBasket().recalcTotalAmount(this.userSession.getExchangeRate());
			}
			else
			{
				paramDeliveryId = this.userSession.getDeliveryAddressId();
			}
			String finalTotalString = "";
			// This double is separate from the float of the same name in the pay-form block. It
			// stays 0 when prices are hidden, which later leaves the secure action page unset
			// unless the order is paid by voucher.
			double totalOrderAmount = 0;

			float exchangeRate = this.userSession.getExchangeRate();

			// Totals are computed only for access levels above WEB_ACCESS_TYPE_NO_PRICES.
			if (this.userSession.getWebsiteAccessDomainId() > Customer.WEB_ACCESS_TYPE_NO_PRICES)
			{
				try
				{
					this.userSession.getShoppingBasket().recalcTotalAmount(exchangeRate);
					totalOrderAmount = this.userSession.getShoppingBasket().getOrderTotalIncVAT();

					// amend total amount if calculation depends on deposits
					if (this.userSession.getWebSite().isAllowDepositPayments()) totalOrderAmount = this.userSession.getShoppingBasket().calculateBasketTotalWithDeposits();
					finalTotalString = this.userSession.formatPrice(totalOrderAmount);

					// A finalTotalString parameter replaces the displayed text but not the numeric
					// total set next.
					if (request.getParameter("finalTotalString") != null) finalTotalString = request.getParameter("finalTotalString");
					getModel().setFinalTotalString(finalTotalString);
					// setScale(2, 6) rounds to two places with BigDecimal half-even rounding; for
					// example, 0.125 becomes 0.12 and 0.375 becomes 0.38. The BigDecimal is built
					// from the double, so values near a half follow its exact binary value.
					getModel().setTotalOrderAmount(new BigDecimal(totalOrderAmount).setScale(2, 6).doubleValue());
				}
				catch (Exception e)
				{
					// A failure here leaves the model totals as they were and only logs the error.
					this.website.writeToLog(e);
					finalTotalString = "0";
				}
			}

			// copy billing contact name and email address onto the customer record where they are missing
			PreparedStatement stmt = null;
			try
			{
				// Address rows are keyed by the address table alias plus a dot and the column
				// name, so this prefix is needed for every lookup in them.
				addressPrefix = this.website.getPersistenceManager().getAddress().getAlias() + ".";

				// Get Delivery Address
				if (this.userSession.getDeliveryAddressId() > 0)
				{
					deliveryAddressRow = this.userSession.getDeliveryAddress(conn);
				}

				// Get Billing Address
				billingAddressRow = this.userSession.getBillingAddress(conn);

				// output address database rows into the model
				getModel().setDeliveryAddressRow(deliveryAddressRow);
				getModel().setBillingAddressRow(billingAddressRow);
				getModel().setAddressPrefix(addressPrefix);

				boolean refreshLoginNeeded = false;
				// Contact and email are copied only when the session's value is null, empty or the
				// text "null", and the SQL updates only empty columns, so existing values are
				// never overwritten. Values come from "" + get(...), so a missing column reads as
				// "null" and is skipped.
				if (billingAddressRow != null)
				{
					String contact = "" + billingAddressRow.get(addressPrefix + "contact");
					if (contact != null && !contact.equals("") && !contact.equals("null"))
					{
						if (this.userSession.getLoggedInCustomerName() == null || "".equals(this.userSession.getLoggedInCustomerName()) || "null".equals(this.userSession.getLoggedInCustomerName()))
						{
							String sql = "update customer set name = ? where customer_id = ? and (name is null or name = '') ";
							stmt = conn.prepareStatement(sql);
							stmt.setString(1, contact);
							stmt.setInt(2, this.userSession.getLoggedInCustomerId());
							stmt.executeUpdate();
							refreshLoginNeeded = true;
						}
					}

					String emailAddress = "" + billingAddressRow.get(addressPrefix + "email_address");
					if (emailAddress != null && !emailAddress.equals("") && !emailAddress.equals("null"))
					{
						if (this.userSession.getLoggedInCustomerEmailAddress() == null || "".equals(this.userSession.getLoggedInCustomerEmailAddress()) || "null".equals(this.userSession.getLoggedInCustomerEmailAddress()))
						{
							String sql = "update customer set email_address = ? where customer_id = ? and (email_address is null or email_address = '') ";
							stmt = conn.prepareStatement(sql);
							stmt.setString(1, emailAddress);
							stmt.setInt(2, this.userSession.getLoggedInCustomerId());
							stmt.executeUpdate();
							refreshLoginNeeded = true;
						}
					}
				}
				// The commit comes before refreshCurrentLogin so the updates are stored before the
				// session reloads the login.
				conn.commit();

				// refresh login if name or email address were updated
				if (refreshLoginNeeded) this.userSession.refreshCurrentLogin();
			}
			catch (Exception e)
			{
				// On failure the statement is closed and everything since the last commit is
				// rolled back. The error is logged and the request carries on.
				try
				{
					if (stmt != null) stmt.close();
				}
				catch (Exception ex)
				{
				}

				try
				{
					conn.rollback();
				}
				catch (Exception ex)
				{
				}
				this.website.writeToLog(e);
			}

			boolean areBillingAndDeliveryAddressesTheSame = false;
			// The addresses count as the same only when the billing id is positive and equals the
			// delivery id, so 0 on both sides does not match.
			if (this.userSession != null && this.userSession.getShoppingBasket() != null && this.userSession.getShoppingBasket().getBillingAddressId() > 0 && this.userSession.getShoppingBasket().getBillingAddressId() == this.userSession.getDeliveryAddressId())
			{
				areBillingAndDeliveryAddressesTheSame = true;
			}

			getModel().setAreBillingAndDeliveryAddressesTheSame(areBillingAndDeliveryAddressesTheSame);
			if (request.getParameter("sepadd") != null && !request.getParameter("sepadd").trim().equals("")) getModel().setAddSeperateDeliveryAddress(true);

			// post the payment form back to the secure page for SagePay
			if (isPrimaryPaymentProviderProtx() && (totalOrderAmount > 0 || isFullyPaidByVoucher(request)))
			{
				getModel().setActionPage(securePayPage);
			}

			// GBP is used for SagePay payments
			if (request.getParameter("cartId") == null)
			{
				if (isGBPPaymentsOnly && this.userSession.getCurrencyId() != 1)
				{
					// set GBP as currency and save the recalculated basket
					this.userSession.setCurrencyId(1);
					// Recalculates without an exchange-rate argument, after the currency change
					// above.
					this.userSession.getShoppingBasket().recalcTotalAmount();

					try
					{
						// saveBasket can raise PaymentAlreadyAuthorisedException. It is handled
						// like the first-login block: rollback, clear the basket, set a user
						// message and go to index.jsp.
						this.userSession.getShoppingBasket().saveBasket(conn);
						conn.commit();
					}
					catch (PaymentAlreadyAuthorisedException paae)
					{
						try
						{
							conn.rollback();
						}
						catch (Exception ex)
						{
						}
						this.website.writeToLog(paae);
						this.userSession.clearShoppingBasket();
						setUserMessage(paae.getMessage());
						return "index.jsp";
					}

					if (this.userSession.getWebsiteAccessDomainId() > Customer.WEB_ACCESS_TYPE_NO_PRICES)
					{
						try
						{
							double newOrderAmount = this.userSession.getShoppingBasket().getOrderTotalIncVAT();
							totalOrderAmount = newOrderAmount;
							// The recalculated total is appended in brackets once; for example,
							// "10.00" becomes "10.00 (8.50)". A string already containing "(" is
							// left unchanged.
							if (finalTotalString.indexOf("(") < 0) finalTotalString += " (" + this.userSession.formatPrice(newOrderAmount) + ")";
							getModel().setFinalTotalString(finalTotalString);
							getModel().setTotalOrderAmount(new BigDecimal(totalOrderAmount).setScale(2, 6).doubleValue());
						}
						catch (Exception e)
						{
							this.website.writeToLog(e);
						}
					}
					// Returning quickpay.jsp here skips the cartId block, the final commit and the
					// validation-note step.
					return "quickpay.jsp";
				}
			}
			else
			{
				// A cartId that is not an integer throws NumberFormatException, which the outer
				// handler catches.
				int cartId = Integer.parseInt(request.getParameter("cartId"));

				// On localhost, model attributes simulate a successful test callback for the cart,
				// with status Y and the rounded total, and no provider is contacted.
				if (this.website.isOnLocalhost(request))
				{
					getModel().setModelAttribute("testMode", "100");
					getModel().setModelAttribute("transId", cartId + "");
					getModel().setModelAttribute("transStatus", "Y");
					getModel().setModelAttribute("amount", "" + new BigDecimal(totalOrderAmount).setScale(2, 6));
					getModel().setModelAttribute("cartId", request.getParameter("cartId"));
					getModel().setModelAttribute("callbackPW", "CALLBACK_PASSWORD_PLACEHOLDER");
					getModel().setModelAttribute("email", request.getParameter("email"));
					getModel().setModelAttribute("desc", request.getParameter("desc"));
					forwardPage = null;
				}
				else
				{
					// Each branch below fills model attributes under the names the provider's form
					// expects. Each leaves forwardPage null so the page renders a form from them.
					if (this.userSession.getCurrentPaymentProvider().isWorldPay())
					{
						DecimalFormat nf = new DecimalFormat("#0.00");
						float totalAmount = (float) totalOrderAmount;
						// The total is multiplied by the session exchange rate and rounded to two
						// places; for example, 10.00 at rate 1.2 gives "12.00" through the #0.00
						// format.
						totalAmount = new BigDecimal(totalAmount * this.userSession.getExchangeRate()).setScale(2, 6).floatValue();
						String formatAmount = "" + nf.format(totalAmount);

						getModel().setModelAttribute("instId", this.userSession.getCurrentPaymentProvider().getUserId());
						getModel().setModelAttribute("cartId", request.getParameter("cartId"));
						getModel().setModelAttribute("amount", formatAmount);
						getModel().setModelAttribute("currency", this.userSession.getCurrencyAbbrev());
						// The two-argument setModelAttribute copies the request parameter of the
						// same name.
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
						getModel().setModelAttribute("fixContact", "");
						forwardPage = null;
					}
					else if (this.userSession.getCurrentPaymentProvider().isHSBC())
					{
						String name = ("" + request.getParameter("name")).trim();
						// Names split at the last space, so "first middle last" gives first name
						// "first middle" and last name "last". A single word becomes the first
						// name, with last name "[not specified]". A missing parameter yields the
						// text "null".
						String firstName = ((name.trim().lastIndexOf(" ") == -1) ? name : name.substring(0, name.lastIndexOf(" ")));
						String lastName = ((name.trim().lastIndexOf(" ") == -1) ? "[not specified]" : name.substring(name.lastIndexOf(" ") + 1));


						String delvName = ("" + request.getParameter("delvName")).trim();
						String delvFirstName = ((delvName.trim().lastIndexOf(" ") == -1) ? delvName : delvName.substring(0, delvName.lastIndexOf(" ")));
						String delvLastName = ((delvName.trim().lastIndexOf(" ") == -1) ? "[not specified]" : delvName.substring(delvName.lastIndexOf(" ") + 1));

						GregorianCalendar gc = new GregorianCalendar();
						SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
						df.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
						SimpleDateFormat df1 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
						df1.setTimeZone(TimeZone.getTimeZone("Europe/London"));
						long timeNow = gc.getTimeInMillis();

						// MerchantData joins testMode, email and desc with $ and adds the
						// postpp.jsp URL in the site's directory. It is both hashed and posted.
						String merchantData = request.getParameter("testMode") + "$" + request.getParameter("email") + "$" + request.getParameter("desc") + "$" + this.website.getWebSiteURL().substring(0, this.website.getWebSiteURL().lastIndexOf("/") + 1) + "postpp.jsp";
						String hsbcHub = "https://payments-hub.example/hub/hsbc.jsp";


						String currencyCode = this.userSession.getCurrencyCode() + "";
						String transType = "Capture";
						// Mode is T when the testMode parameter is "100", otherwise P.
						String transMode = request.getParameter("testMode").equals("100") ? "T" : "P";

						DecimalFormat nf = new DecimalFormat("#0.00");
						float totalAmount = (float) totalOrderAmount;
						totalAmount = new BigDecimal(totalAmount * this.userSession.getExchangeRate()).setScale(2, 6).floatValue();
						String formatAmount = "" + nf.format(totalAmount);
						// Removing the dot turns the two-decimal amount into minor units; for
						// example, "12.50" becomes "1250". The #0.00 format always yields two
						// decimals.
						String amountInPence = StringHelper.removeChar(formatAmount, '.');

						// ensure HSBC gets 3-digit numerical codes for country
						DecimalFormat decf = new DecimalFormat("000");
						// Country ids are zero-padded to three digits, so 44 becomes "044". The
						// posted country text is looked up to get the id.
						String countryCode = decf.format(new Integer(website.getPersistenceManager().getCountryCode().getCountryId("" + request.getParameter("country"))));
						String delvCountryCode = decf.format(new Integer(website.getPersistenceManager().getCountryCode().getCountryId("" + request.getParameter("delvCountry"))));

						// HashGenerator.generateHash computes OrderHash over this list, in this
						// order, with the provider's security key. Changing any value or its
						// position changes the hash.
						Vector v = new Vector();
						v.add("" + this.userSession.getCurrentPaymentProvider().getUserId()); // 1. UserId
						v.add("" + this.userSession.getCurrentPaymentProvider().getStoreId());// 2. StoreFrontId
						v.add("" + request.getParameter("cartId"));            // 3. OrderId
						v.add("" + timeNow);                    // 4. TimeStamp
						v.add("" + hsbcHub);               // 5. CpiDirectResultUrl
						v.add("" + hsbcHub);                    // 6. CpiReturnUrl
						v.add("" + transMode); // 7. Mode
						v.add("" + request.getParameter("desc"));          // 8. OrderDesc
						v.add("" + amountInPence);          // 9. PurchaseAmount
						v.add("" + currencyCode);                   // 10 PurchaseCurrency
						v.add("" + transType);             // 11. TransactionType
						v.add("" + merchantData);              // 12. MerchantData
						v.add("" + firstName);         // 13. BilingFirstName
						v.add("" + lastName);          // 14. BillingLastName
						v.add("" + request.getParameter("address1"));          // 15. BillingAddress1
						// When address3 is empty, Address2 is a single space and City is address2,
						// or a space if that is also empty. Otherwise Address2 is address2 and
						// City is address3. A missing parameter becomes the text "null" and counts
						// as non-empty.
						v.add("" + ((("" + request.getParameter("address3")).equals("")) ? " " : request.getParameter("address2")));  // 16. BillingAddress2
						v.add("" + ((("" + request.getParameter("address3")).equals("")) ? ((("" + request.getParameter("address2")).equals("")) ? " " : request.getParameter("address2")) : request.getParameter("address3")));     // 17. BillingCity
						v.add("" + request.getParameter("county"));         // 18. BillingCounty
						v.add("" + request.getParameter("postcode"));       // 19. BillingPostal
						v.add("" + countryCode);                         // 20. BillingCountry
						v.add("" + request.getParameter("email"));         // 21. ShoperEmail
						v.add("" + delvFirstName);        // 22. ShippingFirstName
						v.add("" + delvLastName);         // 23. ShippingLastName
						v.add("" + request.getParameter("delvAddress1"));         // 24. ShippingAddress1
						v.add("" + ((("" + request.getParameter("delvAddress3")).equals("")) ? " " : request.getParameter("delvAddress2"))); // 25. ShippingAddress2
						v.add("" + ((("" + request.getParameter("delvAddress3")).equals("")) ? ((("" + request.getParameter("delvAddress2")).equals("")) ? " " : request.getParameter("delvAddress2")) : request.getParameter("delvAddress3")));     // 26. ShippingCity
						v.add("" + request.getParameter("delvCounty"));     // 27. ShippingCounty
						v.add("" + request.getParameter("delvPostcode"));   // 28. ShippingPostal
						v.add("" + delvCountryCode);                     // 29. ShippingCountry
						String orderHash = HashGenerator.generateHash(v, this.userSession.getCurrentPaymentProvider().getSecurityKey());

						boolean writeHSBCOutputDebug = false;
						if (writeHSBCOutputDebug)
						{
							String logFileName = request.getSession().getServletContext().getRealPath("/") + "out.log";
							FileOutputStream fos = new FileOutputStream(new File(logFileName), false);
							SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
							try
							{
								fos.write(("Started: " + sdf.format(new Date(PersistenceManager.getTimeInMillis()))
									 + "\r\n\r\n").getBytes());

								fos.write((df1.parse(df.format(gc.getTime())) + "\r\n").getBytes());
								for (int i = 0; i < v.size(); i++)
								{
									fos.write((v.get(i) + "\r\n").getBytes());
								}
								fos.write(("\r\nEnded\r\n\r\n\r\n").getBytes());
								fos.flush();
							}
							finally
							{
								fos.close();
							}
						}

						String desc = request.getParameter("desc");
						// Descriptions longer than 50 characters are cut to 50 for the posted
						// OrderDesc.
						if (desc.length() > 50) desc = desc.substring(0, 50);

						getModel().setModelAttribute("UserId", userSession.getCurrentPaymentProvider().getUserId());
						getModel().setModelAttribute("StorefrontId", userSession.getCurrentPaymentProvider().getStoreId());
						getModel().setModelAttribute("OrderId", request.getParameter("cartId"));
						getModel().setModelAttribute("TimeStamp", timeNow + "");
						getModel().setModelAttribute("CpiDirectResultUrl", hsbcHub);
						getModel().setModelAttribute("CpiReturnUrl", hsbcHub);
						getModel().setModelAttribute("Mode", transMode);
						getModel().setModelAttribute("OrderDesc", desc);
						getModel().setModelAttribute("PurchaseAmount", amountInPence);
						getModel().setModelAttribute("PurchaseCurrency", currencyCode);
						getModel().setModelAttribute("TransactionType", transType);
						getModel().setModelAttribute("MerchantData", merchantData);
						getModel().setModelAttribute("BillingFirstName", "" + firstName);
						getModel().setModelAttribute("BillingLastName", "" + lastName);
						getModel().setModelAttribute("BillingAddress1", "" + request.getParameter("address1"));
						getModel().setModelAttribute("BillingAddress2", "" + ((("" + request.getParameter("address3")).equals("")) ? " " : request.getParameter("address2")));
						getModel().setModelAttribute("BillingCity", "" + ((("" + request.getParameter("address3")).equals("")) ? ((("" + request.getParameter("address2")).equals("")) ? " " : request.getParameter("address2")) : request.getParameter("address3")));
						getModel().setModelAttribute("BillingCounty", request.getParameter("county"));
						getModel().setModelAttribute("BillingPostal", "" + request.getParameter("postcode"));
						getModel().setModelAttribute("BillingCountry", "" + countryCode);
						getModel().setModelAttribute("ShopperEmail", request.getParameter("email"));
						getModel().setModelAttribute("ShippingFirstName", "" + delvFirstName);
						getModel().setModelAttribute("ShippingLastName", "" + delvLastName);
						getModel().setModelAttribute("ShippingAddress1", "" + request.getParameter("delvAddress1"));
						getModel().setModelAttribute("ShippingAddress2", "" + ((("" + request.getParameter("delvAddress3")).equals("")) ? " " : request.getParameter("delvAddress2")));
						getModel().setModelAttribute("ShippingCity", "" + ((("" + request.getParameter("delvAddress3")).equals("")) ? ((("" + request.getParameter("delvAddress2")).equals("")) ? " " : request.getParameter("delvAddress2")) : request.getParameter("delvAddress3")));
						getModel().setModelAttribute("ShippingCounty", request.getParameter("delvCounty"));
						getModel().setModelAttribute("ShippingPostal", "" + request.getParameter("delvPostcode"));
						getModel().setModelAttribute("ShippingCountry", "" + delvCountryCode);
						getModel().setModelAttribute("OrderHash", orderHash);
						forwardPage = null;
					}
					else if (this.userSession.getCurrentPaymentProvider().isPayPal())
					{
						String name = ("" + request.getParameter("name")).trim();
						String firstName = ((name.trim().lastIndexOf(" ") == -1) ? name : name.substring(0, name.lastIndexOf(" ")));
						// In this branch a single-word name leaves last_name empty.
						String lastName = ((name.trim().lastIndexOf(" ") == -1) ? "" : name.substring(name.lastIndexOf(" ") + 1));

						DecimalFormat nf = new DecimalFormat("#0.00");
						// The amount here is totalOrderAmount formatted directly, without the
						// exchange-rate step used in the two branches above. currency_code still
						// comes from the session.
						float totalAmount = (float) totalOrderAmount;
						String formatAmount = "" + nf.format(totalAmount);

						getModel().setModelAttribute("cmd", "_xclick");
						getModel().setModelAttribute("business", this.userSession.getCurrentPaymentProvider().getUserId());
						getModel().setModelAttribute("item_name", request.getParameter("desc"));
						getModel().setModelAttribute("item_number", request.getParameter("cartId"));
						getModel().setModelAttribute("amount", formatAmount);
						getModel().setModelAttribute("no_shipping", "1");
						getModel().setModelAttribute("address_override", "1");
						getModel().setModelAttribute("no_note", "1");
						getModel().setModelAttribute("currency_code", this.userSession.getCurrencyAbbrev());

						getModel().setModelAttribute("first_name", firstName);
						getModel().setModelAttribute("last_name", lastName);
						getModel().setModelAttribute("address1", "" + request.getParameter("delvAddress1"));
						// Only delivery fields are sent. With delvAddress3 empty, address2 is
						// empty and city is delvAddress2; otherwise address2 is delvAddress2 and
						// city is delvAddress3.
						getModel().setModelAttribute("address2", "" + ((("" + request.getParameter("delvAddress3")).equals("")) ? "" : request.getParameter("delvAddress2")));
						getModel().setModelAttribute("city", "" + ((("" + request.getParameter("delvAddress3")).equals("")) ? request.getParameter("delvAddress2") : request.getParameter("delvAddress3")));
						getModel().setModelAttribute("state", request.getParameter("delvCounty"));
						getModel().setModelAttribute("zip", "" + request.getParameter("delvPostcode"));
						getModel().setModelAttribute("country", "" + request.getParameter("delvCountry"));
						getModel().setModelAttribute("email", request.getParameter("email"));
						getModel().setModelAttribute("night_phone_b", request.getParameter("tel"));
						getModel().setModelAttribute("lc", "GB");

						// notify_url and return point into the site's directory, with http:
						// replaced by https: under secure registration. cancel_return goes to
						// basket.jsp without that swap.
						if (this.website.isUseSecureRegistration())
						{
							getModel().setModelAttribute("notify_url", (this.website.getWebSiteURL().substring(0, this.website.getWebSiteURL().lastIndexOf("/") + 1) + "postpp.jsp").replace("http:", "https:"));
						}
						else
						{
							getModel().setModelAttribute("notify_url", (this.website.getWebSiteURL().substring(0, this.website.getWebSiteURL().lastIndexOf("/") + 1) + "postpp.jsp"));

						}

						if (this.website.isUseSecureRegistration())
						{
							getModel().setModelAttribute("return", (this.website.getWebSiteURL().substring(0, this.website.getWebSiteURL().lastIndexOf("/") + 1) + "host.jsp?pg=thankyou.html&paysuccess=y").replace("http:", "https:"));
						}
						else
						{
							getModel().setModelAttribute("return", (this.website.getWebSiteURL().substring(0, this.website.getWebSiteURL().lastIndexOf("/") + 1) + "host.jsp?pg=thankyou.html&paysuccess=y"));
						}

						getModel().setModelAttribute("cancel_return", (this.website.getWebSiteURL().substring(0, this.website.getWebSiteURL().lastIndexOf("/") + 1) + "basket.jsp"));
						getModel().setModelAttribute("custom", request.getParameter("testMode"));
						forwardPage = null;
					}
					else if (this.userSession.getCurrentPaymentProvider().isDemo())
					{
						// Fills the same fields as the isPayPal branch, but the URLs are never
						// switched to https.
						String name = ("" + request.getParameter("name")).trim();
						String firstName = ((name.trim().lastIndexOf(" ") == -1) ? name : name.substring(0, name.lastIndexOf(" ")));
						String lastName = ((name.trim().lastIndexOf(" ") == -1) ? "" : name.substring(name.lastIndexOf(" ") + 1));


						DecimalFormat nf = new DecimalFormat("#0.00");
						float totalAmount = (float) totalOrderAmount;
						String formatAmount = "" + nf.format(totalAmount);

						getModel().setModelAttribute("cmd", "_xclick");
						getModel().setModelAttribute("business", this.userSession.getCurrentPaymentProvider().getUserId());
						getModel().setModelAttribute("item_name", request.getParameter("desc"));
						getModel().setModelAttribute("item_number", request.getParameter("cartId"));
						getModel().setModelAttribute("amount", formatAmount);
						getModel().setModelAttribute("no_shipping", "1");
						getModel().setModelAttribute("address_override", "1");
						getModel().setModelAttribute("no_note", "1");
						getModel().setModelAttribute("currency_code", this.userSession.getCurrencyAbbrev());

						getModel().setModelAttribute("first_name", firstName);
						getModel().setModelAttribute("last_name", lastName);
						getModel().setModelAttribute("address1", "" + request.getParameter("delvAddress1"));
						getModel().setModelAttribute("address2", "" + ((("" + request.getParameter("delvAddress3")).equals("")) ? "" : request.getParameter("delvAddress2")));
						getModel().setModelAttribute("city", "" + ((("" + request.getParameter("delvAddress3")).equals("")) ? request.getParameter("delvAddress2") : request.getParameter("delvAddress3")));
						getModel().setModelAttribute("state", request.getParameter("delvCounty"));
						getModel().setModelAttribute("zip", "" + request.getParameter("delvPostcode"));
						getModel().setModelAttribute("country", "" + request.getParameter("delvCountry"));
						getModel().setModelAttribute("email", request.getParameter("email"));
						getModel().setModelAttribute("night_phone_b", request.getParameter("tel"));
						getModel().setModelAttribute("lc", "GB");
						getModel().setModelAttribute("notify_url", (this.website.getWebSiteURL().substring(0, this.website.getWebSiteURL().lastIndexOf("/") + 1) + "postpp.jsp"));
						getModel().setModelAttribute("return", (this.website.getWebSiteURL().substring(0, this.website.getWebSiteURL().lastIndexOf("/") + 1) + "host.jsp?pg=thankyou.html&paysuccess=y"));
						getModel().setModelAttribute("cancel_return", (this.website.getWebSiteURL().substring(0, this.website.getWebSiteURL().lastIndexOf("/") + 1) + "basket.jsp"));
						getModel().setModelAttribute("custom", request.getParameter("testMode"));
						forwardPage = null;
					}
					else
					{
						// unsupported payment provider
						return null;
					}
				}

				// Records the request URL with a trailing "+" against the basket. This runs for
				// every provider branch and for the localhost case.
				this.userSession.getShoppingBasket().registerPage(conn, request.getRequestURL().toString() + "+");
			}
			conn.commit();

			// record any payment validation prompt against transaction
			if (this.getModel().getErrorLevel() > 0 && this.getModel().getValidationString() != null && !this.getModel().getValidationString().trim().equals(""))
			{
				try
				{
					// The note is added after the commit, through the session, and a failure here
					// is only logged.
					ShoppingBasket.addTransactionNote(this.userSession, "[INFO] Payment validation prompt: " + this.getModel().getValidationString(), false);
				}
				catch (Exception ex)
				{
					this.userSession.getWebSite().writeToLog(ex);
				}
			}
		}
		catch (Exception e)
		{
			// Unhandled errors are logged and uncommitted work is rolled back. The exception is
			// also written to a log named logPP_ plus the transaction id, and written twice when
			// the rollback fails. forwardPage keeps whatever was set before the error.
			this.website.writeToLog(e);
			try
			{
				conn.rollback();
			}
			catch (Exception ex)
			{
				this.website.writeToLog(ex);
				Logger ppLogger = new Logger(this.website.getWebSitePath(), "logPP_" + this.userSession.getShoppingBasket().getTransactionId());
				ppLogger.write(e);
			}

			Logger ppLogger = new Logger(this.website.getWebSitePath(), "logPP_" + this.userSession.getShoppingBasket().getTransactionId());
			ppLogger.write(e);
		}
		finally
		{
			// The connection goes back to the website on every path, including the early returns
			// above.
			if (conn != null) this.website.releaseConnection(conn);
		}
		return forwardPage;
	}

	/**
	 * Builds the redirect URL after a successful payment and clears the purchase state. It may run
	 * with a null session, in which case the card attributes are not touched.
	 */
	public static String getThankYouPageURLAndParams(HttpServletRequest request, HttpSession session, UserSession userSession, String cardHolder)
	{
		String pageName = "thankyou.html";
		WebSite website = userSession.getWebSite();

		String thankYouPageName = website.settings().getThankYouPageName();
		// The configured thank-you page is used only if that file exists under the site path;
		// otherwise thankyou.html is used.
		if (new File(website.getWebSitePath(), thankYouPageName).exists()) pageName = thankYouPageName;

		// Read before the basket and session are cleared below. For example, an authorised amount
		// of 25 gives "25.00", and transaction id 1234 gives ref "P1234".
		String orderTotal = "" + userSession.getThankYouPageAttribs().getAuthorisedAmount().setScale(2, 6);
		String orderRef = "P" + userSession.getThankYouPageAttribs().getPpTransId();

		if (userSession.getWebSite().getExtendedDebug()) userSession.getWebSite().writeToLog("Extended Debug: Clear basket id" + userSession.getShoppingBasket().getTransactionId() + " | reason: getThankYouPageURLAndParams");
		userSession.clearShoppingBasket();
		userSession.clearSessionInfo();
		if (userSession.getWebSite().getExtendedDebug()) userSession.getWebSite().writeToLog("Extended Debug: Clear basket id" + userSession.getShoppingBasket().getTransactionId() + " | reason: getThankYouPageURLAndParams");

		if (session != null)
		{
			// Removes the card fields processPageRequest falls back to, so a later checkout does
			// not prefill them.
			session.removeAttribute("cardHolder");
			session.removeAttribute("issueNumber");
			session.removeAttribute("CV2");
			session.removeAttribute("expiryDate");
			session.removeAttribute("startDate");
			session.removeAttribute("cardNumber");
			session.removeAttribute("cardType");
		}

		String forwardPageEnd = "";
		// Quick-pay checkout bases the URL on the current request's directory, so a/b/quickpay.jsp
		// gives a/b/; otherwise it uses the site URL's directory. A thank-you page name containing
		// sp-redirect.jsp switches to that page with b=0.
		if (website.isUseQuickPayCheckout())
		{
			forwardPageEnd = request.getRequestURL().substring(0, request.getRequestURL().lastIndexOf("/") + 1) + "host.jsp?pg=" + pageName + "&ot=" + orderTotal + "&ref=" + orderRef + "&ch=" + cardHolder + "&src=qp";
			if (thankYouPageName.toLowerCase().indexOf("sp-redirect.jsp") > -1)
			{
				forwardPageEnd = request.getRequestURL().substring(0, request.getRequestURL().lastIndexOf("/") + 1) + "sp-redirect.jsp?b=0&ot=" + orderTotal + "&ref=" + orderRef + "&ch=" + cardHolder + "&src=qp";
			}
		}
		else
		{
			forwardPageEnd = website.getWebSiteURL().substring(0, website.getWebSiteURL().lastIndexOf("/") + 1) + "host.jsp?pg=" + pageName + "&ot=" + orderTotal + "&ref=" + orderRef + "&ch=" + cardHolder + "&src=qp";
		}
		return forwardPageEnd;
	}

	/**
	 * Sends the quick-pay email address a pending-payment warning built from the basket. Any
	 * exception is logged, never thrown.
	 */
	public static void sendSagePayPaymentWarningEmail(UserSession userSession)
	{
		WebSite website = userSession.getWebSite();
		try
		{
			// Quantity 1 gives "1 item from" and any other count "N items from", followed by the
			// website name.
			String desc = userSession.getShoppingBasket().getTotalQuantity() + " item" + (userSession.getShoppingBasket().getTotalQuantity() == 1 ? "" : "s") + " from " + website.getWebsiteName();
			String emailAddress = userSession.getShoppingBasket().getQuickpayEmailAddress();
			String textEmailBody = website.getWebsiteName() + "\nOrder of " + desc + "\n\nThis email is to notify you that the merchant website could not obtain verification of the completed payment from SagePay.\n\nThe merchant has also been notified who will now manually verify payment via SagePay and will contact you if there are any problems with your order.\n\n" + website.getWebSiteURL();
			String htmlEmailBody = "<br>Order of " + desc + "<BR><BR>This email is to notify you that the merchant website could not obtain verification of the completed payment from SagePay.<BR><BR>The merchant has also been notified who will now manually verify payment via SagePay and will contact you if there are any problems with your order.<BR><BR><a href='" + website.getWebSiteURL() + "'>" + website.getWebsiteName() + "</a>";
			// Mail goes out only when a quick-pay address is set, while the address and text body
			// are logged either way.
			if (emailAddress != null && !emailAddress.equals("")) website.sendEmail(emailAddress, "Pending Payment Warning", textEmailBody, htmlEmailBody);
			website.writeToLog("" + emailAddress + ": " + textEmailBody);
		}
		catch (Exception emailException)
		{
			website.writeToLog(emailException);
		}
	}

	/**
	 * True only when the provider list is non-null and non-empty and its first entry is isProtx,
	 * whatever provider the session has selected.
	 */
	private boolean isPrimaryPaymentProviderProtx()
	{
		// This routine takes the first payment provider and checks if it is provided by sagepay or not
		if (this.website.getPaymentProviders() != null && this.website.getPaymentProviders().size() > 0 && this.website.getPaymentProviders().get(0).isProtx())
		{
			return true;
		}
		return false;
	}

	/**
	 * Delegates to ShoppingBasket with the current session and request.
	 */
	private boolean isFullyPaidByVoucher(HttpServletRequest request)
	{
		return ShoppingBasket.isFullyPaidByVoucher(this.userSession, request);
	}

	/**
	 * Check contents for availability and other stock checking reasons
	 */
	private String verifyBasket() throws Exception
	{
		// Only the sold-out exception is turned into a redirect; any other exception from
		// verifyBasket reaches the caller.
		try
		{
			this.userSession.getShoppingBasket().verifyBasket();
			return null;
		}
		catch (ShoppingBasket.BasketItemSoldOutException bsoe)
		{
			this.website.writeToLog(bsoe);
			setUserMessage(bsoe.getMessage());
			return "basket.jsp";
		}
	}

	private String clearDownPreviousPaymentAttempts(int cartId) throws SQLException
	{
		if (cartId > 0)
		{
			Connection conn = this.website.getConnection();
			try
			{
				this.userSession.getShoppingBasket().clearDownPreviousPaymentAttempts(conn, cartId);
				conn.commit();
			}
			catch (PaymentAlreadyAuthorisedException paae)
			{
				this.website.writeToLog(paae);
				conn.rollback();

				if (this.userSession.getWebSite().getExtendedDebug()) this.userSession.getWebSite().writeToLog("Extended Debug: Clear basket id" + this.userSession.getShoppingBasket().getTransactionId() + " | reason: clearDownPreviousPaymentAttempts");
				this.userSession.clearShoppingBasket();
				setUserMessage(paae.getMessage());
				return "index.jsp";
			}
			finally
			{
				this.website.releaseConnection(conn);
			}
			return null;
		}
		return null;
	}

	/**
	 * Casts the inherited page model, so that model must be a QuickPayPageModel.
	 */
	public QuickPayPageModel getModel()
	{
		return (QuickPayPageModel) getPageModel();
	}

	public boolean isFirstTimeLoggedIn()
	{
		return firstTimeLoggedIn;
	}

	/**
	 * Setting true makes the next logged-in request run the basket preparation block again.
	 */
	public void setFirstTimeLoggedIn(boolean firstTimeLoggedIn)
	{
		this.firstTimeLoggedIn = firstTimeLoggedIn;
	}
}
