/*
 * Serves the stock detail page and the basket, gift-list and e-mail actions submitted from it.
 * processPageRequest loads the article row into the page model through populateDataRow and reads
 * basket, gift-tag and personalisation inputs from request parameters and then request attributes,
 * with attributes winning. It then adds to or updates the session's shopping basket and calls
 * initialise, which works out prices, stock, option selectors, gift-wrap choices and e-mail
 * results and stores them in the shared StockDetailPageModel. addToShoppingBasket is static so it
 * can be called without a page request, and a per-session flag lets only one add run at a time.
 * Option selectors come from getOptionsList (nested five-level selects, also used to total option
 * stock) or, when swatching is on, from getOptionsList2 and drawOptionsListHtml, which read the
 * master_article_index cache columns.
 */
package co.obvanex.model.website.page.controller;

import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.Triplet;
import co.obvanex.model.utils.helpers.HTMLHelper;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.model.website.ArticleDetail;
import co.obvanex.model.website.ShoppingBasket;
import co.obvanex.model.website.UserSession;
import co.obvanex.model.website.controller.WebController;
import co.obvanex.model.website.page.PageController;
import co.obvanex.model.website.page.model.StockDetailPageModel;
import co.obvanex.model.website.page.view.StockDetailPageView;
import co.obvanex.persistence.Article;
import co.obvanex.persistence.Customer;
import co.obvanex.persistence.ListClass;
import co.obvanex.persistence.ListClassClsfn;
import co.obvanex.persistence.TransactionLine;
import co.obvanex.persistence.VendorArticleClsfn;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.mail.MessagingException;
import javax.servlet.http.HttpServletRequest;

/**
 * Controller for the detail page. website, userSession, webController and pageModel are used here
 * without being declared, so they come from PageController, and pageModel is always cast to
 * StockDetailPageModel.
 */
public class StockDetailPageController extends PageController {

	/**
	 * Pricing units for a personalisation form, compared case-insensitively with the
	 * IRFORMATTRIB_PRICE_UNIT input. FORM is the default and charges the unit price once; WORD,
	 * LETTER and FIELD multiply it by a count taken from the IRFORM_COUNT_ fields.
	 */
	public static final String PERSONALISATION_FROM_PER_FORM = "FORM";
	public static final String PERSONALISATION_FROM_PER_WORD = "WORD";
	public static final String PERSONALISATION_FROM_PER_LETTER = "LETTER";
	public static final String PERSONALISATION_FROM_PER_FIELD = "FIELD";
	/**
	 * Separator between the "name:value" lines of the personalisation note that is stored as the
	 * basket line message.
	 */
	public static final String LINE_END = "\n";

	public StockDetailPageController(WebController webController) {
		super(webController);
	}

	/**
	 * Handles one detail page hit. It returns index.jsp when no article row is found. Otherwise it
	 * returns the result of initialise, which passes on whatever forward page the basket and
	 * gift-list steps chose: basket.jsp, a detail.jsp return link, viewList.jsp, a host.jsp access
	 * message, or null.
	 */
	@Override
	public String processPageRequest(HttpServletRequest request) throws Exception {
		// Local switch for the trace logging in this method; it is false, so the guarded log calls
		// never run.
		boolean debug = false;
		String forwardPage = null;
		String validationString = null;
		// Clears any validation message still on the controller, so only a message raised during
		// this request is shown.
		setValidationMessage(null);
		if (debug)
			website.writeToLog("StockDetailPageController.processRequestParameters 10: forwardPage: " + forwardPage);
		if (debug)
			System.out.println("StockDetailPageController.processRequestParameters 10: forwardPage: " + forwardPage);

		int paramPid = webController.getPid();
		int paramId = webController.getId();
		boolean allowUpdateBasket = true;
		// A negative id means "show this item but do not change the basket". The id is made
		// positive and written back to the web controller so later lookups use the real id, and
		// the request-parameter button scan below is skipped. For example, id=-42 becomes 42 with
		// allowUpdateBasket false. The request-attribute scan further down still runs.
		if (paramId < 0) {
			paramId *= -1;
			webController.setId(paramId);
			allowUpdateBasket = false;
			website.writeToLog(" Negative option id - turn off updates - changed to paramId: " + paramId);
		}

		if (debug)
			website.writeToLog("StockDetailPageController.processRequestParameters 20: forwardPage: " + forwardPage);
		// May replace a zero pid with the parent looked up from the id, so the pid used from here
		// on can differ from the one in the URL.
		paramPid = populateDataRow(request, paramPid, paramId);
		// With no row there is no product to show, so the basket and gift-list steps are not run
		// at all.
		if (getModel().getRow() == null || getModel().getRow().size() == 0) {
			forwardPage = "index.jsp";
		} else {
			if (debug)
				website.writeToLog("StockDetailPageController.processRequestParameters 30: forwardPage: "
						+ forwardPage);
			int parentVendorArticleId = paramPid;
			int vendorArticleId = paramId;
			int vendorArticleClsfnId = 0;
			int updQuantity = 0;
			int paramTransLineId = 0;
			int paramWrappingTypeDomainId = 0;
			int paramMessageTypeDomainId = 0;
			String paramMessage = "";
			// Action code: 0 none, 1 add, 2 update extras, 3 add with personalisation, 4 update
			// with personalisation. Each personalised code is the plain code plus 2. A numeric
			// updbasket value is taken unchanged, so updbasket=1 acts as a plain add.
			int updateBasket = 0;
			int paramIsSet = 0;
			String action = "";
			Hashtable<String, Object> storedParams = new Hashtable<String, Object>();
			int recParentVendorArticleId = 0;
			int recVendorArticleId = 0;
			// rpid and rid name a detail page to return to after a basket change. Both must be
			// positive for that return link to replace basket.jsp. These parses are outside the
			// try block below, so a non-numeric value leaves the method as a
			// NumberFormatException.
			if (request.getParameter("rpid") != null) {
				recParentVendorArticleId = Integer.parseInt(request.getParameter("rpid"));
			}
			if (request.getParameter("rid") != null) {
				recVendorArticleId = Integer.parseInt(request.getParameter("rid"));
			}
			if (request.getParameter("tlid") != null) {
				paramTransLineId = Integer.parseInt(request.getParameter("tlid"));
			}
			if (request.getParameter("wrapgift") != null) {
				paramWrappingTypeDomainId = Integer.parseInt(request.getParameter("wrapgift"));
			}

			// Image submit buttons arrive as parameter names (browsers send name.x and name.y)
			// rather than as an updbasket value. So each name is matched against the site's add
			// and update button texts, and a name containing "with Personalisation" is noted as
			// well.
			if (allowUpdateBasket) {
				boolean imageButtonFound = false;
				boolean paramNameStartsWithAddToBasket = false;
				boolean paramNameStartsWithUpdateBasket = false;
				boolean paramNameEndsWithPersonalisation = false;
				Enumeration<String> paramNames = request.getParameterNames();
				while (paramNames.hasMoreElements()) {
					String param = paramNames.nextElement();
					if (param.startsWith(website.getAddToBasketText())
							|| param.startsWith(website.getAddToBasketShortText())
							|| param.equals(website.getAddToBasketText() + ".x")
							|| param.equals(website.getAddToBasketShortText() + ".x")) {
						paramNameStartsWithAddToBasket = true;
						imageButtonFound = true;
					}
					if (param.startsWith(website.getUpdateBasketText())) {
						paramNameStartsWithUpdateBasket = true;
						imageButtonFound = true;
					}
					// The loop stops at the first personalisation name; any add or update flag set
					// by earlier names is kept.
					if (param.indexOf("with Personalisation") > -1) {
						paramNameEndsWithPersonalisation = true;
						imageButtonFound = true;
						break;
					}
				}
				// Turns the button into a code. For example, if the site's add text were "Add to
				// Basket", updbasket="Add to Basket with Personalisation" starts with it, giving
				// 1, and ends with "with Personalisation", adding 2 for a total of 3. Any other
				// non-numeric text gives 0.
				if (!getParamValue(request).equals("") || imageButtonFound) {
					if (getParamValue(request).startsWith(website.getAddToBasketText())
							|| getParamValue(request).equals(website.getAddToBasketShortText())
							|| paramNameStartsWithAddToBasket) {
						updateBasket = 1;
					} else if (getParamValue(request).startsWith(website.getUpdateBasketText())
							|| paramNameStartsWithUpdateBasket) {
						updateBasket = 2;
					} else {
						// get quantity entered
						try {
							updateBasket = Integer.parseInt(getParamValue(request));
						} catch (NumberFormatException nfe) {
							// no update of quantities required as nothing has
							// been entered
							updateBasket = 0;
						}
					}
					// The personalisation suffix adds 2 on top of whichever code was found, so an
					// add becomes 3 and an update becomes 4.
					if (getParamValue(request).endsWith("with Personalisation") || paramNameEndsWithPersonalisation) {
						updateBasket += 2;
					}
				}
			}

			// A parse failure for any value here is only logged. Values read before the failing
			// one keep what they got, and the rest keep their defaults.
			try {
				if (request.getParameter("vacid") != null) {
					vendorArticleClsfnId = Integer.parseInt(request.getParameter("vacid"));
				}
				if (request.getParameter("set") != null) {
					paramIsSet = Integer.parseInt(request.getParameter("set"));
				}
				if (request.getParameter("action") != null) {
					action = request.getParameter("action");
				}
				// Request attributes are read after the parameters of the same name, so when a
				// request carries both, the attribute value wins.
				if (request.getAttribute("rpid") != null) {
					recParentVendorArticleId = Integer.parseInt("" + request.getAttribute("rpid"));
				}
				if (request.getAttribute("rid") != null) {
					recVendorArticleId = Integer.parseInt("" + request.getAttribute("rid"));
				}
				if (request.getAttribute("tlid") != null) {
					paramTransLineId = Integer.parseInt("" + request.getAttribute("tlid"));
				}
				if (request.getAttribute("wrapgift") != null) {
					paramWrappingTypeDomainId = Integer.parseInt("" + request.getAttribute("wrapgift"));
				}
			} catch (Exception ee) {
				website.writeToLog("Exception processing input parameters: " + ee.getMessage() + " for page: "
						+ request.getRequestURI());
			}

			// Second button scan, this time over request attribute names, with the same matching
			// rules. It runs even when allowUpdateBasket is false. When it finds a button or a
			// non-empty updbasket attribute, it overwrites the code worked out from the
			// parameters.
			boolean imageButtonFound = false;
			boolean paramNameStartsWithAddToBasket = false;
			boolean paramNameStartsWithUpdateBasket = false;
			boolean paramNameEndsWithPersonalisation = false;
			Enumeration<String> paramNames = request.getAttributeNames();
			while (paramNames.hasMoreElements()) {
				String param = paramNames.nextElement();
				if (param.startsWith(website.getAddToBasketText())
						|| param.startsWith(website.getAddToBasketShortText())
						|| param.equals(website.getAddToBasketText() + ".x")
						|| param.equals(website.getAddToBasketShortText() + ".x")) {
					paramNameStartsWithAddToBasket = true;
					imageButtonFound = true;
				}
				if (param.startsWith(website.getUpdateBasketText())) {
					paramNameStartsWithUpdateBasket = true;
					imageButtonFound = true;
				}
				if (param.indexOf("with Personalisation") > -1) {
					paramNameEndsWithPersonalisation = true;
					imageButtonFound = true;
					break;
				}
			}
			// getAttribValue returns an Object, so each test turns it into a String by
			// concatenating it with "".
			if (!getAttribValue(request).equals("") || imageButtonFound) {
				if (("" + getAttribValue(request)).startsWith(website.getAddToBasketText())
						|| ("" + getAttribValue(request)).equals(website.getAddToBasketShortText())
						|| paramNameStartsWithAddToBasket) {
					updateBasket = 1;
				} else if (("" + getAttribValue(request)).startsWith(website.getUpdateBasketText())
						|| paramNameStartsWithUpdateBasket) {
					updateBasket = 2;
				} else {
					// get quantity entered
					try {
						updateBasket = Integer.parseInt("" + getAttribValue(request));
					} catch (NumberFormatException nfe) {
						// no update of quantities required as nothing has been
						// entered
						updateBasket = 0;
					}
				}
				if (("" + getAttribValue(request)).endsWith("with Personalisation") || paramNameEndsWithPersonalisation) {
					updateBasket += 2;
				}
			}
			// The attribute values are read again here, outside the try block, so they replace any
			// parameter values read earlier.
			if (request.getAttribute("vacid") != null) {
				vendorArticleClsfnId = Integer.parseInt("" + request.getAttribute("vacid"));
			}
			if (request.getAttribute("set") != null) {
				paramIsSet = Integer.parseInt("" + request.getAttribute("set"));
			}
			if (request.getAttribute("action") != null) {
				action = "" + request.getAttribute("action");
			}
			// A gift tag or card message is handled only if a gifttag value was sent; the gifttag
			// attribute takes precedence over the parameter.
			if (request.getParameter("gifttag") != null || request.getAttribute("gifttag") != null) {
				if (request.getParameter("gifttag") != null) {
					paramMessageTypeDomainId = Integer.parseInt(request.getParameter("gifttag"));
				}
				if (request.getAttribute("gifttag") != null) {
					paramMessageTypeDomainId = Integer.parseInt("" + request.getAttribute("gifttag"));
				}
				if (request.getParameter("gifttagmessage") != null || request.getAttribute("gifttagmessage") != null) {
					if (request.getParameter("gifttagmessage") != null) {
						paramMessage = request.getParameter("gifttagmessage");
					}
					if (request.getAttribute("gifttagmessage") != null) {
						paramMessage = "" + request.getAttribute("gifttagmessage");
					}
					// A message that HTMLHelper.containsSpam flags is thrown away. With a message
					// type chosen, the empty text then triggers the validation message below.
					if (HTMLHelper.containsSpam(paramMessage)) {
						paramMessage = "";
					}
					// The message limit is 499 characters, or 2000 when personalisation forms are
					// shown. A 600-character message is cut to its first 499 characters unless
					// forms are enabled.
					int maxText = 499;
					if (website.isShowPersonalisationForms()) {
						maxText = 2000;
					}
					if (paramMessage.length() > maxText)
						paramMessage = paramMessage.substring(0, maxText);
					paramMessage = StringHelper.removeSingleQuotes(paramMessage);
					// A message type other than "no message" with blank text cancels the basket
					// action by setting the code to 0 and explains why. A single "X" counts as
					// text, so it lets the customer go on without a real message.
					if (paramMessageTypeDomainId != TransactionLine.MESSAGE_TYPE_NO_MESSAGE && paramMessage.trim().equals("")) {
						updateBasket = 0;
						if (paramMessageTypeDomainId == TransactionLine.MESSAGE_TYPE_GIFT_TAG) { // gift wrap tag
							validationString = "You said `yes` to a gift tag but have not entered a gift tag message. If you really do not want any message, enter an `X` in the box.";
						} else if (paramMessageTypeDomainId == TransactionLine.MESSAGE_TYPE_INSIDE_CARD) {
							validationString = "You said `yes` to a handwritten card but have not entered the message to go inside the card. If you really do not want any message, enter an `X` in the box.";
						}
					}
				}
			}
			// Extra charge for a personalised line. It stays 0 unless a personalisation form is
			// processed below.
			float personalisationPrice = 0f;
			// Basket changes happen only when the gift-tag check above raised no validation
			// message.
			if (validationString == null) {
				String countableFieldValues = "";
				int countableFormEntries = 0;
				float unitPrice = 0.0f;
				String priceUnit = PERSONALISATION_FROM_PER_FORM;
				// For codes 3 and 4, the message is rebuilt from the IRFORM_ fields of the
				// personalisation form. Any gift-tag text read above is replaced.
				if (updateBasket == 3 || updateBasket == 4) { // add to basket -
															  // personalised
					paramMessage = "FORM PERSONALISATION:" + LINE_END;
					Enumeration allNames = request.getParameterNames();
					if (allNames == null) {
						allNames = request.getAttributeNames();
					}
					ArrayList<String> alist = new ArrayList<String>();
					while (allNames.hasMoreElements()) {
						// Field names are passed through removeNonSQLFriendlyChars and sorted, so
						// the note lists fields in alphabetical order whatever order the browser
						// sent them in.
						alist.add(StringHelper.removeNonSQLFriendlyChars("" + allNames.nextElement()));
					}
					Collections.sort(alist);
					for (int i = 0; i < alist.size(); i++) {
						String param = "" + alist.get(i);
						// substring(7) drops the "IRFORM_" prefix. For example,
						// IRFORM_COUNT_Line1="Happy Birthday" adds the note line
						// "COUNT_Line1:Happy Birthday", appends "Happy Birthday " to the countable
						// text, and counts one entry.
						if (param.startsWith("IRFORM_")) {
							String paramValue = request.getParameter(param);
							if (request.getAttribute(param) != null) {
								paramValue = "" + request.getAttribute(param);
							}
							if (param.startsWith("IRFORM_COUNT_")) {
								paramMessage += param.substring(7) + ":" + paramValue + LINE_END;
								countableFieldValues += paramValue + " ";
								// Only non-blank countable fields add to the entry count used for
								// FIELD pricing.
								if (paramValue.trim().length() > 0) {
									countableFormEntries++;
									website.writeToLog("StockDetailPageController 278: " + paramValue + " | "
											+ paramValue.length());
								}
							} else {
								paramMessage += param.substring(7) + ":" + paramValue + LINE_END;
							}
						}
						// IRFORMATTRIB_ names do not start with "IRFORM_", so they never appear in
						// the note. If the price fails to parse, the default of 0 is kept, and any
						// attribute value takes precedence over the parameter.
						if (param.equalsIgnoreCase("IRFORMATTRIB_PRICE")) {
							try {
								unitPrice = Float.parseFloat("" + request.getParameter("IRFORMATTRIB_PRICE"));
							} catch (NumberFormatException e) {
								// NULL - default will be used
							}
							if (request.getAttribute("IRFORMATTRIB_PRICE") != null) {
								try {
									unitPrice = Float.parseFloat("" + request.getAttribute("IRFORMATTRIB_PRICE"));
								} catch (NumberFormatException e) {
									// NULL - default will be used
								}
							}
						} else if (param.equalsIgnoreCase("IRFORMATTRIB_PRICE_UNIT")) {
							try {
								priceUnit = "" + request.getParameter("IRFORMATTRIB_PRICE_UNIT");
							} catch (NumberFormatException e) {
								// NULL - default will be used
							}
							if (request.getAttribute("IRFORMATTRIB_PRICE_UNIT") != null) {
								try {
									priceUnit = "" + request.getAttribute("IRFORMATTRIB_PRICE_UNIT");
								} catch (NumberFormatException e) {
									// NULL - default will be used
								}
							}
						}
					}
					// A personalised line is always stored as a line note, whatever gift-tag
					// choice was sent.
					paramMessageTypeDomainId = TransactionLine.MESSAGE_TYPE_LINE_NOTE;
					personalisationPrice = unitPrice;
					// FORM pricing: the unit price is charged once, and the description is just
					// that amount formatted to two decimals.
					String totalUnitDesc = new DecimalFormat("#,##0.00").format(personalisationPrice);
					// LETTER pricing counts the non-space characters in the countable text. For
					// example, "Happy Birthday " becomes "HappyBirthday", which is 13 letters; at
					// 0.50 each that gives 6.50, described as "6.50 (13 letters x 0.50)".
					if (priceUnit.equalsIgnoreCase(PERSONALISATION_FROM_PER_LETTER)) {
						long letterCount = StringHelper.replace(countableFieldValues, " ", "").length();
						personalisationPrice = unitPrice * letterCount;
						totalUnitDesc = new DecimalFormat("#,##0.00").format(personalisationPrice) + " ("
								+ letterCount + " letters x " + new DecimalFormat("#,##0.00").format(unitPrice) + ")";
					} else if (priceUnit.equalsIgnoreCase(PERSONALISATION_FROM_PER_WORD)) {
						// WORD pricing uses countWords on the same text. "Happy Birthday " is 2
						// words, so at 0.50 each the charge is 1.00.
						long wordCount = countWords(countableFieldValues);
						personalisationPrice = unitPrice * wordCount;
						totalUnitDesc = new DecimalFormat("#,##0.00").format(personalisationPrice) + " (" + wordCount
								+ " words x " + new DecimalFormat("#,##0.00").format(unitPrice) + ")";
					} else if (priceUnit.equalsIgnoreCase(PERSONALISATION_FROM_PER_FIELD)) {
						// FIELD pricing multiplies by the number of non-blank IRFORM_COUNT_
						// fields. Three filled fields at 1.25 each give 3.75.
						personalisationPrice = unitPrice * countableFormEntries;
						totalUnitDesc = new DecimalFormat("#,##0.00").format(personalisationPrice) + " ("
								+ countableFormEntries + " Fields x " + new DecimalFormat("#,##0.00").format(unitPrice)
								+ ")";
					}
					// The price description is always the last line of the note, after all the
					// field lines.
					paramMessage += "personalisation_price:" + totalUnitDesc + LINE_END;
				}
				// Codes 2 and 4 change the extras (wrapping and message) of an existing basket
				// line, which is identified by tlid.
				if (updateBasket == 2 || updateBasket == 4) { // update basket -
															  // update Extras
					if (updateBasket == 4 && personalisationPrice > 0) {
						userSession.getShoppingBasket().updateExtras(paramTransLineId, parentVendorArticleId,
								vendorArticleId, vendorArticleClsfnId, paramWrappingTypeDomainId,
								paramMessageTypeDomainId, paramMessage, personalisationPrice);
					} else {
						userSession.getShoppingBasket().updateExtras(paramTransLineId, parentVendorArticleId,
								vendorArticleId, vendorArticleClsfnId, paramWrappingTypeDomainId,
								paramMessageTypeDomainId, paramMessage);
					}
					// After a basket change, the customer goes back to the page named by rpid and
					// rid, or to the basket when that pair is incomplete.
					if (recParentVendorArticleId > 0 && recVendorArticleId > 0) {
						forwardPage = "detail.jsp?pid=" + recParentVendorArticleId
								+ "&id=" + recVendorArticleId;
					} else {
						forwardPage = "basket.jsp";
					}
				} else if (updateBasket == 1 || updateBasket == 3) { // add to
																	 // basket - quantity
					if (request.getParameter("qty") != null && StringHelper.isNumber(request.getParameter("qty")))
						updQuantity = Integer.parseInt(request.getParameter("qty"));
					// A numeric qty attribute overrides the parameter. If neither gives a positive
					// quantity, nothing is added and forwardPage stays as it was.
					if (request.getAttribute("qty") != null
							&& StringHelper.isNumber("" + request.getAttribute("qty")))
						updQuantity = Integer.parseInt("" + request.getAttribute("qty"));
					if (updQuantity > 0) {
						try {
							boolean allowUpdates = true;
							// When the site's default access is below full, only logged-in
							// customers with full access may add items. A logged-in customer below
							// full is reloaded once, and is allowed if the reloaded access is now
							// full.
							if (website.getDefaultWebsiteAccessDomainId() < Customer.WEB_ACCESS_TYPE_FULL
									&& (!userSession.isLoggedIn() || userSession.getWebsiteAccessDomainId() < Customer.WEB_ACCESS_TYPE_FULL)) {
								allowUpdates = false;
								if (userSession.isLoggedIn()) {
									userSession.refreshCurrentLogin(); // In case user details have changed recently
									if (userSession.getWebsiteAccessDomainId() >= Customer.WEB_ACCESS_TYPE_FULL) {
										allowUpdates = true;
									}
								}
							}
							if (allowUpdates) {
								// A set is added member by member. Each member is checked for
								// availability on its own, and a member that fails the check is
								// skipped without a message.
								if (paramIsSet == 1) { // adding an article set to
													   // the basket
									ArrayList setMembers = userSession.getWebSite().getArticleMenu()
											.getArticleSetMembers(vendorArticleId);
									for (int i = 0; i < setMembers.size(); i++) {
										int memberId = ((Integer) setMembers.get(i)).intValue();
										boolean accept = userSession.getShoppingBasket().checkAvailableQuantity(
												vendorArticleId, memberId, updQuantity);
										if (accept) {
											int memberClsfnId = 0;
											Connection conn = null;
											// The classification id of a member is looked up in
											// its own transaction. If the lookup fails, it is
											// rolled back and the member is added with
											// classification id 0.
											try {
												conn = userSession.getWebSite().getConnection();
												VendorArticleClsfn vacDAO = userSession.getWebSite()
														.getPersistenceManager().getVendorArticleClsfn();
												memberClsfnId = vacDAO.getVendorArticleClsfnId(conn,
														vendorArticleId, memberId, website.getRootId());
												conn.commit();
											} catch (Exception eef34) {
												try {
													conn.rollback();
												} catch (Exception eee) {
													// nothing
												}
											} finally {
												userSession.getWebSite().releaseConnection(conn);
											}
											// The choice between the two add calls depends on the
											// member's position in the list. If member 0 fails the
											// availability check, no member goes through the first
											// call. Later members are given an explicit item price
											// and no wrapping charge.
											if (i == 0) {
												paramTransLineId = userSession.getShoppingBasket().add(vendorArticleId,
														memberId, memberClsfnId, updQuantity,
														paramWrappingTypeDomainId, paramMessageTypeDomainId,
														paramMessage);
											} else {
												float itemPrice = (float) userSession.getArticleDetail().getItemPrice(
														vendorArticleId, memberId);
												paramTransLineId = userSession.getShoppingBasket().add(vendorArticleId,
														memberId, memberClsfnId, updQuantity, itemPrice,
														paramWrappingTypeDomainId, 0f, paramMessageTypeDomainId,
														paramMessage, 0f);
											}
										}
									}
								} else { // adding just this item to the basket
									// When unlimstock is 1, addToShoppingBasket skips the stock
									// check; the attribute value takes precedence over the
									// parameter.
									int outOfStockOrdering = 0;
									// Check if out of stock ordering is allowed
									if (request.getParameter("unlimstock") != null) {
										outOfStockOrdering = Integer.parseInt(request.getParameter("unlimstock"));
									}
									if (request.getAttribute("unlimstock") != null) {
										outOfStockOrdering = Integer.parseInt(""
												+ request.getAttribute("unlimstock"));
									}
									// The personalisation price is passed only for code 3 with a
									// positive charge; otherwise the basket prices the line
									// itself.
									addToShoppingBasket(userSession, parentVendorArticleId, vendorArticleId,
											vendorArticleClsfnId, updQuantity, paramWrappingTypeDomainId,
											paramMessageTypeDomainId, paramMessage, outOfStockOrdering, (updateBasket == 3 && personalisationPrice > 0), personalisationPrice);
								}
							} else {
								// The refused request is stored on the session so it can be
								// replayed after login. The redirect below still runs.
								userSession.storeStockDetailPageRequestPendingLogin(request, paramPid, paramId);
							}
							if (recParentVendorArticleId > 0 && recVendorArticleId > 0) {
								forwardPage = "detail.jsp?pid="
										+ recParentVendorArticleId + "&id=" + recVendorArticleId;
							} else {
								forwardPage = "basket.jsp";
							}
						} catch (ShoppingBasket.BasketItemSoldOutException bsoe) {
							// Sold-out and not-enough-stock failures become the validation message
							// and the page is shown again. Any other exception is printed and
							// rethrown to the caller.
							validationString = "" + bsoe.getMessage();
						} catch (ShoppingBasket.BasketItemNotEnoughItemsInStockException bnee) {
							validationString = "" + bnee.getMessage();
						} catch (Exception e) {
							validationString = "" + e.getMessage();
							e.printStackTrace();
							throw e;
						}
					}
				}
			}
			// A gift-list action runs after the basket step and may replace the forward page with
			// the list view.
			if (!action.equals("")) {
				forwardPage = processGiftListActions(request, forwardPage, vendorArticleId, action);
			}
			// The message is set on both the controller and the model, because the view reads it
			// from the model.
			if (validationString != null) {
				setValidationMessage(validationString);
				pageModel.setValidationMessage(validationString);
			}
			// initialise gets the pid that populateDataRow may have resolved, and the id made
			// positive above.
			return initialise(request, paramPid, paramId, forwardPage);
		}
		return forwardPage;
	}

	/**
	 * Returns the updbasket attribute, which may be of any type, or "" when it is absent, so
	 * callers can test it without a null check.
	 */
	private Object getAttribValue(HttpServletRequest request) {
		return request.getAttribute("updbasket") != null ? request.getAttribute("updbasket") : "";
	}

	/**
	 * Same as getAttribValue but for the request parameter; it returns "" when updbasket was not
	 * sent.
	 */
	private String getParamValue(HttpServletRequest request) {
		return request.getParameter("updbasket") != null ? request.getParameter("updbasket") : "";
	}

	/**
	 * Adds an item without a personalisation charge. It delegates with updatePersonalisation false
	 * and a price of 0.
	 */
	public static int addToShoppingBasket(UserSession userSession, int parentVendorArticleId,
			int vendorArticleId, int vendorArticleClsfnId, int updQuantity, int paramWrappingTypeDomainId,
			int paramMessageTypeDomainId, String paramMessage, int outOfStockOrdering) throws SQLException,
			ShoppingBasket.BasketItemNotEnoughItemsInStockException, Exception,
			ShoppingBasket.BasketItemSoldOutException {
		return addToShoppingBasket(userSession, parentVendorArticleId, vendorArticleId, vendorArticleClsfnId,
				updQuantity, paramWrappingTypeDomainId, paramMessageTypeDomainId, paramMessage, outOfStockOrdering, false, 0f);
	}

	/**
	 * Adds updQuantity of an item, or of each member of a set, to the session basket. It returns
	 * the transaction line id of the last line added, or 0 when nothing was added, including when
	 * another add is already running for the same session. Stock shortages come back as the
	 * basket's sold-out and not-enough-stock exceptions.
	 */
	public static int addToShoppingBasket(UserSession userSession, int parentVendorArticleId,
			int vendorArticleId, int vendorArticleClsfnId, int updQuantity, int paramWrappingTypeDomainId,
			int paramMessageTypeDomainId, String paramMessage, int outOfStockOrdering, boolean updatePersonalisation, float personalisationPrice) throws SQLException,
			ShoppingBasket.BasketItemNotEnoughItemsInStockException, Exception,
			ShoppingBasket.BasketItemSoldOutException {
		int paramTransLineId = 0;
		// The check and set run under the session's lock, so a second add arriving during the
		// first (for example from a double click) returns 0 instead of adding the item twice.
		synchronized (userSession) {
			if (userSession.isCurrentlyAddingToBasket()) {
				return 0;
			}
			userSession.setCurrentlyAddingToBasket(true);
		}
		try {
			// Out-of-stock ordering (flag 1) skips the quantity check altogether.
			boolean accept = outOfStockOrdering == 1;
			if (!accept)
				accept = userSession.getShoppingBasket().checkAvailableQuantity(parentVendorArticleId,
						vendorArticleId, vendorArticleClsfnId, updQuantity);
			if (accept) {
				ArrayList members = userSession.getWebSite().getArticleMenu()
						.getArticleSetMembers(vendorArticleId);
				// An item that has set members is never added as itself; each member becomes its
				// own basket line.
				boolean isArticleSet = members != null && members.size() > 0;
				if (isArticleSet) {
					for (int i = 0; i < members.size(); i++) {
						int memberVaId = ((Integer) members.get(i)).intValue();
						int memberClsfnId = 0;
						float memberPrice = 0f;
						// A separate connection is taken for each member. A lookup failure is
						// logged and rethrown, which stops the remaining members, while members
						// already added stay in the basket.
						Connection conn = userSession.getWebSite().getConnection();
						Statement stmt = null;
						try {
							stmt = conn.createStatement();
							VendorArticleClsfn vacDAO = userSession.getWebSite().getPersistenceManager()
									.getVendorArticleClsfn();
							memberClsfnId = vacDAO.getVendorArticleClsfnId(conn, vendorArticleId, memberVaId,
									userSession.getWebSite().getRootId());
							memberPrice = (float) userSession.getArticleDetail().calcWebBrochurePrice(stmt,
									vendorArticleId, memberVaId, 0.0);
						} catch (Exception e) {
							userSession.getWebSite().writeToLog(e);
							throw e;
						} finally {
							try {
								if (stmt != null)
									stmt.close();
							} catch (Exception e) {
							}
							userSession.getWebSite().releaseConnection(conn);
						}
						// Only the first member carries the wrapping price and the message price
						// (the personalisation price, or the price of the message type). Later
						// members get no wrapping charge, and a message charge only when
						// personalised. So a three-member set personalised at 6.50 gets 6.50 on
						// every line.
						if (i == 0) {
							float wrappingPrice = userSession.getArticleDetail().getDomainValue(
									paramWrappingTypeDomainId);
							paramTransLineId = userSession.getShoppingBasket().add(vendorArticleId, memberVaId,
									memberClsfnId, updQuantity, memberPrice, paramWrappingTypeDomainId,
									wrappingPrice, paramMessageTypeDomainId, paramMessage, updatePersonalisation? personalisationPrice : userSession.getArticleDetail().getDomainValue(
											paramMessageTypeDomainId));
						} else {
							paramTransLineId = userSession.getShoppingBasket().add(vendorArticleId, memberVaId,
									memberClsfnId, updQuantity, memberPrice, paramWrappingTypeDomainId, 0f,
									paramMessageTypeDomainId, paramMessage, updatePersonalisation?personalisationPrice:0f);
						}
					}
				} else {
					// An item that is not a set becomes a single line. The overload that takes a
					// price is used only when a personalisation charge applies.
					if (updatePersonalisation) {
						paramTransLineId = userSession.getShoppingBasket().add(parentVendorArticleId,
								vendorArticleId, vendorArticleClsfnId, updQuantity, paramWrappingTypeDomainId,
								paramMessageTypeDomainId, paramMessage, personalisationPrice);
					} else {
						paramTransLineId = userSession.getShoppingBasket().add(parentVendorArticleId,
								vendorArticleId, vendorArticleClsfnId, updQuantity, paramWrappingTypeDomainId,
								paramMessageTypeDomainId, paramMessage);
					}
				}
			}
		} catch (SQLException ee1) {
			throw ee1;
		} catch (ShoppingBasket.BasketItemNotEnoughItemsInStockException ee2) {
			throw ee2;
		} catch (ShoppingBasket.BasketItemSoldOutException ee3) {
			throw ee3;
		} catch (Exception ee4) {
			throw ee4;
		} finally {
			// The flag is cleared on every exit past the gate, including exceptions, so a failed
			// add does not block later adds for the session.
			userSession.setCurrentlyAddingToBasket(false);
		}
		return paramTransLineId;
	}

	/**
	 * Fills the page model from the row loaded by populateDataRow: prices, stock, options, gift
	 * services, e-mail results and recently viewed items. It returns forwardPage unchanged unless
	 * the site's access rules send the visitor to a host.jsp message first.
	 */
	public String initialise(HttpServletRequest request, int paramPid, int paramId, String forwardPage)
			throws Exception {
		int messageTypeDomainId = 0;
		int paramMessageTypeDomainId = 0;
		int paramTransLineId = 0;
		int recParentVendorArticleId = 0;
		int recVendorArticleId = 0;
		int paramOptionId = 0;
		String paramTellyourname = "";
		String paramTellyouremail = "";
		String paramTellfriendsname = "";
		String paramTellfriendsemail = "";
		String tellafriendmessage = "";
		String paramAction = "";

		// The personal shopper transaction id is read from the HTTP session; if it is missing or
		// not numeric, 0 is used.
		int psTransId = 0;
		try {
			String psTransIdStr = (String) request.getSession().getAttribute("psTransactionId");
			psTransId = Integer.parseInt(psTransIdStr);
		} catch (Exception ee1) {
			psTransId = 0;
		}
		// These values are read only from request parameters. Attributes set when a request is
		// forwarded are not consulted here.
		if (request.getParameter("tlid") != null) {
			paramTransLineId = Integer.parseInt(request.getParameter("tlid"));
		}
		if (request.getParameter("rpid") != null) {
			recParentVendorArticleId = Integer.parseInt(request.getParameter("rpid"));
		}
		if (request.getParameter("rid") != null) {
			recVendorArticleId = Integer.parseInt(request.getParameter("rid"));
		}
		if (request.getParameter("tellyourname") != null) {
			paramTellyourname = request.getParameter("tellyourname");
		}
		if (request.getParameter("tellyouremail") != null) {
			paramTellyouremail = request.getParameter("tellyouremail");
		}
		if (request.getParameter("tellfriendsname") != null) {
			paramTellfriendsname = request.getParameter("tellfriendsname");
		}
		if (request.getParameter("tellfriendsemail") != null) {
			paramTellfriendsemail = request.getParameter("tellfriendsemail");
		}
		if (request.getParameter("action") != null) {
			paramAction = request.getParameter("action");
		}

		Hashtable row = getModel().getRow();
		// An empty row leaves the model untouched and just returns the forward page.
		if (row.size() > 0) {
			String vendorArticleCode = "" + row.get("vendor_article_code");
			String shortDescription = "" + row.get("vendor_article_short_desc");
			// With prefix number-dot sorting, a leading sort number ending in a dot within the
			// first five characters is cut off. For example, "12. Blue Mug" becomes "Blue Mug".
			// Descriptions of five characters or fewer are left alone.
			if (website.isAllowPrefixNumberDotSorting() && shortDescription.length() > 5
					&& shortDescription.substring(0, 5).indexOf(".") > -1)
				shortDescription = shortDescription.substring(shortDescription.substring(0, 5).indexOf(".") + 1)
						.trim();
			String brandDescription = "" + row.get("vendor_article_brand_desc");
			int imageBlobStorageId = 0;
			// A missing or non-integer image id becomes 0.
			try {
				imageBlobStorageId = ((Integer) (row.get("blob_storage_id"))).intValue();
			} catch (Exception ee) {
				imageBlobStorageId = 0;
			}
			int vendorArticleId = ((Integer) row.get("vendor_article_id")).intValue();
			int parentVendorArticleId = ((Integer) row.get("parent_vendor_article_id")).intValue();
			int vendorArticleClsfnId = ((Integer) row.get("vendor_article_clsfn_id")).intValue();
			int articleType = ((Integer) row.get("article_type_domain_id")).intValue();
			int articleSubType = ((Integer) row.get("article_sub_type_domain_id")).intValue();
			// fullDescription comes from vendor_article_description and defaults to "";
			// description comes from vendor_article_full_description. The setters below keep this
			// pairing.
			String fullDescription = row.get("vendor_article_description") != null ? "" + row.get("vendor_article_description") : "";
			String description = "" + row.get("vendor_article_full_description");
			double quantity = ((Number) row.get("quantity")).doubleValue();
			float rrp = ((Number) row.get("rrp")).floatValue();
			// Rows without an order type are treated as in-stock-only.
			int orderType = ArticleDetail.ORDER_TYPE_IN_STOCK_ONLY;
			if (row.get("order_type_domain_id") != null) {
				orderType = ((Integer) row.get("order_type_domain_id")).intValue();
			}
			int currentCategoryId = userSession.getArticleDetail().getCurrentCategoryVendorArticleId();
			// The category the visitor is browsing replaces the row's parent for pricing, stock
			// and basket lookups. For example, arriving through category 77 for an item whose row
			// parent is 50 uses 77.
			if (currentCategoryId > 0 && currentCategoryId != parentVendorArticleId) {
				parentVendorArticleId = currentCategoryId;
			}
			float unitPrice = 0f;
			int qtyInBasket = 0;
			String pvaVendorArticleCode = (String) row.get("pva_vendor_article_code");
			String pvaBarcode = (String) row.get("pva_barcode");
			String pvaManufacturerCode = (String) row.get("pva_manufacturer_code");
			String pvaGroupCode = (String) row.get("pva_group_code");
			// The pva_ columns are optional: a missing price or pack quantity becomes 0, and the
			// codes stay null.
			float pvaPrice = row.get("pva_price") != null ? ((Float) row.get("pva_price")).floatValue() : 0f;
			int pvaMinQtyPerPack = row.get("pva_min_qty_per_pack") != null ? ((Integer) row
					.get("pva_min_qty_per_pack")).intValue() : 0;
			String barcode = (String) row.get("barcode");
			boolean isArticleSet = ((Integer) row.get("article_type_domain_id")).intValue() == Article.ARTICLE_TYPE_CLASSIFICATION_ARTICLE_SET;
			int numInSet = 1;
			String priceDescriptionPrefix = "";
			int qtyForDiscountCheck = 1;
			float discPrice = 0f;
			Connection conn = null;
			Statement stmt = null;
			try {
				conn = userSession.getWebSite().getConnection();
				unitPrice = (float) userSession.getArticleDetail().getItemPrice(conn, parentVendorArticleId,
						vendorArticleId);
				qtyInBasket = userSession.getShoppingBasket().getQuantityInBasket(conn, parentVendorArticleId,
						vendorArticleId, -1);
				// For a set, the code shows as "Set", and the quantity and unit price come from
				// the set contents. The price is labelled "Complete set for ".
				if (isArticleSet) {
					vendorArticleCode = "Set";
					Triplet countPriceAndQty = userSession.getArticleDetail()
							.getArticleSetContentsCountPriceAndQuantity(vendorArticleId);
					numInSet = ((Number) countPriceAndQty.get(0)).intValue();
					quantity = ((Number) countPriceAndQty.get(1)).doubleValue();
					unitPrice = ((Number) countPriceAndQty.get(2)).floatValue();
					priceDescriptionPrefix = "Complete set for ";
					qtyForDiscountCheck = numInSet;
				}

				discPrice = unitPrice;
				// An item without its own full text uses the first full text found among its
				// parents.
				if (fullDescription == null || fullDescription.trim().equals("")) {
					Vector fullTexts = userSession.getArticleDetail().populateWithParentsFullText(conn,
							vendorArticleId, articleType);
					if (fullTexts != null && fullTexts.size() > 0) {
						fullDescription = (String) fullTexts.get(0);
					}
				}
				// Replaces discPrice with the menu's discount price. The checks below bring it
				// back to the unit price when it is not a real discount.
				discPrice = website.getArticleMenu().getDiscountPrice(conn, vendorArticleId);
			} catch (Exception e) {
				userSession.getWebSite().writeToLog(e);
				throw e;
			} finally {
				if (conn != null)
					userSession.getWebSite().releaseConnection(conn);
			}
			// Prices within 0.003 of zero count as no discount, and prices more than 0.003 above
			// the unit price are ignored. With a unit price of 10.00, a discount of 0 or 12.00
			// both give 10.00, while 8.50 is kept.
			if (discPrice <= 0.003) {
				discPrice = unitPrice;
			}
			if (discPrice > (unitPrice + 0.003)) {
				discPrice = unitPrice;
			}
			String discountSchemeDescString = website.getArticleMenu().getDiscountDescription(vendorArticleId);
			// With a discount active, the stored price, rounded to 2 places half-even, is shown as
			// the original when it is higher. For example, a stored 12.00, unit 10.00 and discount
			// 9.00 give unitPrice 12.00 against discPrice 9.00.
			if (website.isShowOrigPriceWithDiscount() && discPrice != unitPrice) {
				try {
					conn = website.getConnection();
					String sql = "select price from vendor_article where vendor_article_id = "
							+ vendorArticleId;
					stmt = conn.createStatement();
					ResultSet rs = stmt.executeQuery(sql);
					if (rs.next()) {
						BigDecimal origPrice = new BigDecimal(rs.getFloat(1)).setScale(2,
								BigDecimal.ROUND_HALF_EVEN);
						if (origPrice.floatValue() > unitPrice)
							unitPrice = origPrice.floatValue();
					}
				} catch (Exception e) {
					website.writeToLog(e);
				} finally {
					if (stmt != null) {
						try {
							stmt.close();
						} catch (Exception e) {
							website.writeToLog(e);
						}
					}
					if (conn != null)
						website.releaseConnection(conn);
				}
			}
			// When no discount applies and the stored price is higher than the calculated price,
			// unitPrice is raised to the stored price. The lower calculated price then shows as
			// discPrice against it, for example a stored 12.00 against a calculated 10.00.
			if (website.isShowOverrideAsDiscount()) {
				try {
					conn = website.getConnection();
					String sql = "select price from vendor_article where vendor_article_id = "
							+ vendorArticleId;
					stmt = conn.createStatement();
					ResultSet rs = stmt.executeQuery(sql);
					if (rs.next()) {
						BigDecimal origPrice = new BigDecimal(rs.getFloat(1)).setScale(2,
								BigDecimal.ROUND_HALF_EVEN);
						if (discPrice == unitPrice && origPrice.floatValue() > unitPrice)
							unitPrice = origPrice.floatValue();
					}
				} catch (Exception e) {
					website.writeToLog(e);
				} finally {
					if (stmt != null) {
						try {
							stmt.close();
						} catch (Exception e) {
							website.writeToLog(e);
						}
					}
					if (conn != null)
						website.releaseConnection(conn);
				}
			}
			int optionSetId = 0;
			// For an option, the selector lists its whole option set. hasOptions instead asks
			// whether this article has options of its own.
			boolean isOption = website.getArticleMenu().isOption(vendorArticleId);
			if (isOption)
				optionSetId = website.getArticleMenu().getOptionSet(vendorArticleId);
			boolean hasOptions = false;
			ArrayList options = website.getArticleMenu().getOptions(isOption ? optionSetId : vendorArticleId);
			ArrayList hasOptionsArray = website.getArticleMenu().getOptions(vendorArticleId);
			if (hasOptionsArray != null && hasOptionsArray.size() > 0) {
				hasOptions = true;
			}
			int wrappingTypeDomainId = 0;
			String giftwrapOrCardWrittenMessage = "";
			// When a basket line is being edited (tlid), its wrapping, message type and message
			// are loaded from fixed basket columns 16, 18 and 19. A tlid that is no longer in the
			// basket is reset to 0.
			if (paramTransLineId > 0) {
				int basketRow = userSession.getShoppingBasket().getRow(paramTransLineId);
				if (basketRow > -1) {
					wrappingTypeDomainId = userSession.getShoppingBasket().getIntValueAt(basketRow, 16);
					messageTypeDomainId = userSession.getShoppingBasket().getIntValueAt(basketRow, 18);
					giftwrapOrCardWrittenMessage = userSession.getShoppingBasket().getStringValueAt(basketRow,
							19);
				} else {
					paramTransLineId = 0;
				}
			}
			// A set uses the quantity worked out from its contents; any other article asks the
			// article detail for its stock.
			double stockQuantity = isArticleSet ? quantity : userSession.getArticleDetail().getQuantity(
					parentVendorArticleId, vendorArticleId);
			boolean allowOutOfStockOrdering = orderType == ArticleDetail.ORDER_TYPE_IN_AND_OUT_STOCK;
			// On sites that hide products from visitors without access, a visitor who is not
			// logged in is sent to a login prompt. A logged-in customer is reloaded and, if access
			// is still none, gets a "registration pending" message. Both return before the model
			// is filled.
			if (website.getDefaultWebsiteAccessDomainId() == Customer.WEB_ACCESS_TYPE_NONE
					&& (!userSession.isLoggedIn() || userSession.getWebsiteAccessDomainId() == Customer.WEB_ACCESS_TYPE_NONE)) { // stock details only visible to logged in users
				if (!userSession.isLoggedIn()) {
					// user not logged in at all
					return "host.jsp?txt=Please login or register before browsing our products.";
				} else {
					userSession.refreshCurrentLogin(); // In case user details
													   // have changed recently
				}
				if (userSession.getWebsiteAccessDomainId() == Customer.WEB_ACCESS_TYPE_NONE)
					return "host.jsp?txt=Registration pending, please try again later.";
			}
			String messageEmailEnquirySendResult = null;
			String enqEmail = null;
			// A stock enquiry is sent only when an address was entered that is not the field's
			// placeholder text "Email Address".
			if (request.getParameter("enqstockemail") != null && !request.getParameter("enqstockemail").equals("")
					&& !(request.getParameter("enqstockemail").equals("Email Address"))) {
				enqEmail = request.getParameter("enqstockemail");
				try {
					// The price is left out for enquiry-only items that hide prices, unless the
					// site always shows prices in enquiry e-mails.
					boolean showPrice = orderType != ArticleDetail.ORDER_TYPE_ENQUIRIES_ONLY_HIDE_PRICE;
					if (!showPrice && website.isAlwaysShowPricesInEmailEnquiry())
						showPrice = true;
					// Plain-text and HTML bodies carry the same details, and the site URL is added
					// only when the footer setting asks for it.
					String textEmailBody = website.getWebsiteName()
							+ website.getStockEnquiryEmailTextBeforeProductDetails() + vendorArticleCode + "\n"
							+ shortDescription
							+ (showPrice ? "\n" + userSession.formatPrice(discPrice) : "")
							+ website.getStockEnquiryEmailTextAfterProductDetails()
							+ (website.isShowWebsiteNameInEmailFooter() ? website.getWebSiteURL() : "");
					String htmlEmailBody = website.getWebsiteName()
							+ website.getStockEnquiryEmailHTMLBeforeProductDetails() + "<strong>"
							+ vendorArticleCode + " <br />" + shortDescription
							+ (showPrice ? " <br />" + userSession.formatPrice(discPrice) : "") + "</strong>"
							+ website.getStockEnquiryEmailHTMLAfterProductDetails()
							+ (website.isShowWebsiteNameInEmailFooter() ? "<a href='" + website.getWebSiteURL()
									+ "'>" + website.getWebsiteName() + "</a>" : "");
					website.sendEmail(enqEmail, "Stock Enquiry " + vendorArticleCode, textEmailBody,
							htmlEmailBody);
					messageEmailEnquirySendResult = "<div class='discount'>Email Sent, thank you for your enquiry.</div>";
				} catch (MessagingException e3) {
					// the entered address is echoed into the page, so it is escaped
					messageEmailEnquirySendResult = "<div class='discount'>Could not the send email to '"
							+ enqEmail.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
									.replace("\"", "&quot;").replace("'", "&#39;")
							+ "'. Please re-type the corrected email address and try again.</div>";
				}
			}
			// optionSetDesc is the prefix stripped from option descriptions. For an option it is
			// the option set's description, otherwise this item's own short description. A query
			// failure here is not caught and leaves initialise.
			String optionList = "";
			if (options != null) {
				String optionSetDesc = shortDescription;
				Statement stmt1 = null;
				try {
					conn = website.getConnection();
					stmt1 = conn.createStatement();
					if (optionSetId > 0) {
						ResultSet rs1 = stmt1
								.executeQuery("select short_description, quantity from vendor_article where vendor_article_id = "
										+ optionSetId);
						if (rs1.next()) {
							optionSetDesc = rs1.getString(1);
						}
					}
				} finally {
					try {
						if (stmt1 != null)
							stmt1.close();
					} catch (Exception eeeeee) {
					}
					if (conn != null)
						website.releaseConnection(conn);
				}
				// Sites that allow swatching get the cache-based selector from getOptionsList2;
				// the others get the nested select lists.
				if(userSession.getWebSite().isAllowSwatching()){
					optionList = getOptionsList2(userSession, vendorArticleId);
				}else{
					optionList = getOptionsListHTML(userSession, vendorArticleId, options, optionSetId,
							optionSetDesc);
				}
			}

			String wrappingOptionsList = "";
			String giftwrapOrCardYesTagText = "";
			// Gift items offer wrapping only if they carry "Giftwrap Type" tags, in which case
			// only the tagged types are listed. Untagged gift items list every wrapping type
			// unless the site shows tagged wrapping only.
			if (((Integer) row.get("article_sub_type_domain_id")).intValue() == Article.ARTICLE_SUB_TYPE_STANDARD_GIFT) { // giftwrap type
				// Make sure article has a 'Giftwrap Type' tag as not all
				// Giftwrapped items will have the services offered
				Vector wrapList = new Vector();
				try {
					ArrayList<String> inclusions = userSession.getArticleDetail().getTagSetMembers(
							vendorArticleId, "Giftwrap Type");
					if (inclusions.size() > 0) {
						wrapList = userSession.getArticleDetail().getDomainBasedComboList(TransactionLine.WRAPPING_TYPES, null,
								inclusions);
					} else {
						if (!userSession.getWebSite().settings().isOnlyShowTaggedGiftWrap())
							wrapList = userSession.getArticleDetail().getDomainBasedComboList(TransactionLine.WRAPPING_TYPES);
					}
				} catch (Exception ee) {
					website.writeToLog("Warning - Wrapping types are invalid!");
				}
				// The first type is labelled "No thanks" unless the site shows tagged wrapping
				// only. The other types show their description and price, converted with the
				// session exchange rate. The type already on the edited basket line is
				// preselected.
				int size = wrapList.size();
				for (int i = 0; i < size; i++) {
					Hashtable wrapRow = (Hashtable) wrapList.get(i);
					int wrapId = ((Integer) wrapRow.get("domain_id")).intValue();
					String wrapDesc = "No thanks";
					if (i > 0 || userSession.getWebSite().settings().isOnlyShowTaggedGiftWrap()) {
						float wrapPrice = ((Number) wrapRow.get("domain_value")).floatValue();
						String wrapPriceNarr = userSession.getDomainPriceNarrative(wrapPrice
								* userSession.getExchangeRate());
						wrapDesc = wrapRow.get("domain_description") + wrapPriceNarr;
					}
					wrappingOptionsList += "<option " + (wrapId == wrappingTypeDomainId ? "selected=\"selected\"" : "") + " value=\""
							+ wrapId + "\">" + wrapDesc + "</option>";
				}
				// With tagged wrapping only, every listed type is priced, so an explicit
				// no-wrapping choice is put first.
				if (userSession.getWebSite().settings().isOnlyShowTaggedGiftWrap() && wrapList.size() > 0) {
					wrappingOptionsList = "<option "+(TransactionLine.WRAPPING_TYPE_NO_WRAPPING == wrappingTypeDomainId?"selected=\"selected\"":"")+" value=\""
							+ TransactionLine.WRAPPING_TYPE_NO_WRAPPING + "\">No Thanks</option>" + wrappingOptionsList;
				}
				giftwrapOrCardYesTagText = getGiftwrapOrCardYesTagText(TransactionLine.MESSAGE_TYPE_GIFT_TAG);
			} else if (((Integer) row.get("article_sub_type_domain_id")).intValue() == Article.ARTICLE_SUB_TYPE_STANDARD_CARD) {
				// This is a handwritten card article
				giftwrapOrCardYesTagText = getGiftwrapOrCardYesTagText(TransactionLine.MESSAGE_TYPE_INSIDE_CARD);
			}
			// The gift services panel starts hidden unless the edited line already has a message
			// type. It is hidden when the site does not offer the service for this kind of item.
			// gwon=1 always shows it.
			boolean hideServices = messageTypeDomainId == 0;
			if (!website.isOfferGiftWrappingService()
					&& ((Integer) row.get("article_sub_type_domain_id")).intValue() == Article.ARTICLE_SUB_TYPE_STANDARD_GIFT) {
				hideServices = true;
			}
			if (!website.isOfferWritingService()
					&& ((Integer) row.get("article_sub_type_domain_id")).intValue() == Article.ARTICLE_SUB_TYPE_STANDARD_CARD) {
				hideServices = true;
			}
			if (request.getParameter("gwon") != null && request.getParameter("gwon").equals("1")) {
				hideServices = false;
			}
			// The query string is validated for the web and its ampersands are escaped, so it can
			// sit inside the href attributes of the e-mail HTML.
			String escQueryString = StringHelper.replace(HTMLHelper.validateStringforWeb(request.getQueryString()),
					"&", "&amp;");
			// Template with "(FRIENDS NAME)" and "(YOUR NAME)" placeholders. "The " is put before
			// the site name unless the name already starts with "the ", in any case.
			tellafriendmessage = "Hi (FRIENDS NAME),<br /><br />(YOUR NAME) has asked us to send you an e-mail as you may be interested in the following:<br /><br /><b><a href='"
					+ request.getRequestURL()
					+ "?"
					+ escQueryString
					+ "' >"
					+ shortDescription
					+ "</a></b><br /><br />If you would like to know more or to see pictures, please visit "
					+ "<a href='" + request.getRequestURL() + "?" + escQueryString + "' >"
					+ website.getWebsiteName() + "</a><br /><br />Kind Regards,<br /><br />" + "<b><a href='"
					+ request.getRequestURL() + "?" + escQueryString + "' >"
					+ (website.getWebsiteName() != null
							&& !website.getWebsiteName().toLowerCase().startsWith("the ") ? "The " : "")
					+ website.getWebsiteName() + " Team</a></b>";
			String tellAFriendEmailResult = "";
			boolean tellAFriendVisible = false;
			boolean showButton = true;
			// action=tell opens the form. An e-mail is sent only when a friend's address is given;
			// the sender's name defaults to "A friend of yours". Both names are HTML-escaped
			// before being put into the message, and the same HTML is used for both bodies. On
			// success the send button is hidden.
			if (paramAction != null && paramAction.equals("tell")) {
				tellAFriendVisible = true;
				if (paramTellfriendsemail != null && !paramTellfriendsemail.trim().equals("")) {
					try {
						if (paramTellyourname == null || paramTellyourname.trim().equals(""))
							paramTellyourname = "A friend of yours";
						if (paramTellfriendsname == null || paramTellfriendsname.trim().equals(""))
							paramTellfriendsname = "";
						tellafriendmessage = StringHelper.replace(tellafriendmessage, "(FRIENDS NAME)",
								escapeHtml(paramTellfriendsname));
						tellafriendmessage = StringHelper.replace(tellafriendmessage, "(YOUR NAME)",
								escapeHtml(paramTellyourname));
						website.sendEmail(paramTellfriendsemail, "Have you seen this " + shortDescription,
								tellafriendmessage, tellafriendmessage);
						tellAFriendEmailResult = "<tr><td colspan='4' align='center'><div class='discount' style='font-size:14px;'>Email Sent.</div></td></tr>";
						showButton = false;
					} catch (Exception ee3209) {
						// The failure text is escaped because it is written into the page.
						tellAFriendEmailResult = "<tr><td colspan='4' align='center'><div class='discount' style='font-size:12px;'>"
								+ escapeHtml("" + ee3209.getMessage()) + "</div></td></tr>";
					}
				} else {
					tellAFriendEmailResult = "<tr><td colspan='4' align='center'><div class='discount' style='font-size:12px;'>Please enter your friends email address.</div></td></tr>";
				}
			}

			String personalisationFormName = null;
			ArrayList<Pair> personalisationUserDefinedConstants = null;
			// The pair holds the personalisation form name at index 0 and its user-defined
			// constants at index 1.
			Pair pair = userSession.getArticleDetail().getPersonalisedFormName(vendorArticleId);
			personalisationFormName = (String) pair.get(0);
			personalisationUserDefinedConstants = (ArrayList<Pair>) pair.get(1);

			int masterVendorArticleId = vendorArticleId;
			// Options are recorded in recently viewed under their master article, so variants of
			// one product share an entry. If the lookup fails or finds nothing, the option's own
			// id is kept.
			if (isOption) {
				try {
					conn = website.getConnection();
					String sql = "select master_vendor_article_id from master_article_index where vendor_article_id = "
							+ vendorArticleId + " and root_vendor_article_id = " + website.getRootId();
					stmt = conn.createStatement();
					ResultSet rs = stmt.executeQuery(sql);
					if (rs.next()) {
						masterVendorArticleId = rs.getInt(1);
					}
				} catch (Exception e) {
					website.writeToLog(e);
				} finally {
					if (stmt != null) {
						try {
							stmt.close();
						} catch (Exception e) {
						}
					}
					if (conn != null)
						website.releaseConnection(conn);
				}
			}
			userSession.addRecentlyViewed(masterVendorArticleId);
			// The order of the values matters: the view reads them by position for its main
			// product list, stored under sequence key "3".
			ArrayList<Object> params = new ArrayList<Object>();
			params.add(new Integer(parentVendorArticleId));
			params.add(new Integer(vendorArticleId));
			params.add(new Integer(vendorArticleClsfnId));
			params.add(new Boolean(allowOutOfStockOrdering));
			params.add(new Double(quantity));
			params.add(new Integer(qtyInBasket));
			Hashtable<Integer, ArrayList<Object>> indexSeqParams = new Hashtable<Integer, ArrayList<Object>>();
			indexSeqParams.put(new Integer(StockDetailPageView.ARTICLE_LIST_SEQ_MAIN_PRODUCT_PAGE), params);
			userSession.setIndexSeqParams("3", indexSeqParams);

			StockDetailPageModel model = (StockDetailPageModel) pageModel;

			model.setParamPid(paramPid);
			model.setParamId(paramId);
			model.setOrderType(orderType);
			model.setUnitPrice(unitPrice);
			model.setImageBlobStorageId(imageBlobStorageId);
			model.setDiscPrice(discPrice);
			model.setRrp(rrp);
			model.setDiscountSchemeDescString(discountSchemeDescString);
			model.setPriceDescriptionPrefix(priceDescriptionPrefix);
			model.setArticleType(articleType);
			model.setArticleSubType(articleSubType);
			model.setVendorArticleCode(vendorArticleCode);
			model.setShortDescription(shortDescription);
			model.setBrand(brandDescription);
			model.setHasOptions(hasOptions);
			model.setOption(isOption);
			model.setOptions(options);
			model.setAllowOutOfStockOrdering(allowOutOfStockOrdering);
			model.setQuantity(quantity);
			model.setQtyInBasket(qtyInBasket);
			model.setArticleSet(isArticleSet);
			model.setStockQuantity(stockQuantity);
			model.setVendorArticleId(vendorArticleId);
			model.setParentVendorArticleId(parentVendorArticleId);
			model.setMasterVendorArticleId(masterVendorArticleId);
			model.setRecVendorArticleId(recVendorArticleId);
			model.setRecParentVendorArticleId(recParentVendorArticleId);
			model.setMessageEmailSendResult(messageEmailEnquirySendResult);
			model.setPersonalShopperTransactionId(psTransId);
			model.setOptionSetId(optionSetId);
			model.setMessageTypeDomainId(messageTypeDomainId);
			model.setVendorArticleClsfnId(vendorArticleClsfnId);
			model.setParamTransLineId(paramTransLineId);
			model.setOptionList(optionList);
			model.setHideServices(hideServices);
			model.setWrappingOptionsList(wrappingOptionsList);
			model.setGiftwrapOrCardYesTagText(giftwrapOrCardYesTagText);
			model.setGiftwrapOrCardWrittenMessage(giftwrapOrCardWrittenMessage);
			model.setTellAFriendEmailResult(tellAFriendEmailResult);
			model.setTellAFriendVisible(tellAFriendVisible);
			model.setTellAFriendMessage(tellafriendmessage);
			model.setParamTellfriendsemail(paramTellfriendsemail);
			model.setParamTellfriendsname(paramTellfriendsname);
			model.setParamTellyouremail(paramTellyouremail);
			model.setParamTellyourname(paramTellyourname);
			model.setTellAFriendButton(showButton);
			model.setDescription(description);
			// The full text is split into named divs; the "defaultft" div becomes the main full
			// description.
			model.setFullTextByDiv(HTMLHelper.getDivsWithinFullText(website, fullDescription));
			model.setFullDescription(model.getFullTextForDiv("defaultft"));
			model.setPersonalisationFormName(personalisationFormName);
			model.setPersonalisationUserDefinedConstants(personalisationUserDefinedConstants);
			model.setPvaVendorArticleCode(pvaVendorArticleCode);
			model.setPvaBarcode(pvaBarcode);
			model.setPvaManufacturerCode(pvaManufacturerCode);
			model.setPvaGroupCode(pvaGroupCode);
			model.setPvaPrice(pvaPrice);
			model.setPvaMinQtyPerPack(pvaMinQtyPerPack);
			model.setBarcode(barcode);
		}
		return forwardPage;
	}

	/**
	 * Totals the stock of the given option articles, leaving out in-stock-only options that have
	 * none. No HTML is built and no model is used.
	 */
	public static Integer getOptionsTotalQuantity(UserSession userSession, ArrayList options)
			throws SQLException {
		return (Integer) getOptionsList(userSession, 0, options, 0, null, true, null);
	}

	/**
	 * Builds the nested option select HTML. It stores leaf entries in this controller's model,
	 * which the level-4 case reads back.
	 */
	public String getOptionsListHTML(UserSession userSession, int vendorArticleId, ArrayList options,
			int optionSetId, String optionSetDesc) throws SQLException {
		return (String) getOptionsList(userSession, vendorArticleId, options, optionSetId, optionSetDesc,
				false, getModel());
	}

	private static Object getOptionsList(UserSession userSession, int vendorArticleId, ArrayList options,
			int optionSetId, String optionSetDesc, boolean calcQuantityOnly, StockDetailPageModel model)
			throws SQLException {
		return getOptionsList(userSession, vendorArticleId, options, optionSetId, optionSetDesc,
				calcQuantityOnly, model, false);
	}

	/**
	 * Runs one pass over the option articles and, for each option that has stock or may be ordered
	 * anyway, collects up to five levels of option values from the classification chain. In
	 * quantity-only mode it returns the summed stock as an Integer; otherwise it returns the
	 * select HTML for levels 1 to 4 plus the leaf select named "id".
	 */
	private static Object getOptionsList(UserSession userSession, int vendorArticleId, ArrayList options,
			int optionSetId, String optionSetDesc, boolean calcQuantityOnly, StockDetailPageModel model, boolean v2)
			throws SQLException {
		// The empty first entry carries optionSetId as its value and is preselected only when
		// there is no option set.
		String optionListEmptyOption = "<option " + (optionSetId == 0 ? "selected=\"selected\"" : "")
				+ " value='" + optionSetId + "'>";
		boolean debug = false;
		if (userSession.getMobileWebsiteMode()) {
			v2 = true;
		}
		String optionsListLev1 = "";
		String optionsListLev2 = "";
		String optionsListLev3 = "";
		String optionsListLev4 = "";
		String optionsListLev5 = "";
		String optionsSetLev1 = null;
		String optionsSetLev2 = null;
		String optionsSetLev3 = null;
		String optionsSetLev4 = null;
		String optionsSetLev5 = null;
		// Option ids along the viewed article's own classification chain; the contains checks
		// below use them to preselect values on multi-level sites.
		Vector<Integer> selectedOptions = new Vector<Integer>();
		String optionList = "";
		String selectedKey = null;
		int totalQuantity = 0;
		Connection conn = null;
		Statement stmt1 = null;
		Statement stmt2 = null;
		Statement stmt3 = null;
		try {
			conn = userSession.getWebSite().getConnection();
			stmt1 = conn.createStatement();
			stmt2 = conn.createStatement();
			stmt3 = conn.createStatement();
			String sql1 = null;
			BigDecimal optionQuantity, optionAdjQuantity, optionOvQuantity;
			double quantityToUse;
			if (debug)
				userSession.getWebSite().writeToLog(
						"StockDetailPageController.getOptionsList(): 10: " + options);
			for (int opt = 0; opt < options.size(); opt++) {
				int optionId = ((Integer) options.get(opt)).intValue();
				// Columns used below: 1 price adjustment, 3 description, 4 id, 5 order type, 6
				// quantity and 8 stock adjustment. Columns 7 and 9 are constant placeholders.
				sql1 = "select distinct va.price_adj, va.price, va.short_description, va.vendor_article_id, va.order_type_domain_id, va.quantity, 0, (adj.quantity), 0 "
						+ " from vendor_article va left outer join vendor_article_stock_adj adj on adj.vendor_article_id = va.vendor_article_id "
						+ " where (va.order_type_domain_id is null or va.order_type_domain_id <> 5054)   and va.vendor_article_id = "
						+ optionId;
				optionOvQuantity = new BigDecimal(0);
				// The largest non-zero override quantity on classifications of the option's master
				// article. The rounded value is subtracted from stock below.
				String sql2 = "select max(vac.override_quantity) "
						+ " from vendor_article va,       vendor_article_clsfn vac,       master_article_index mai "
						+ " where va.vendor_article_id = mai.vendor_article_id    and vac.vendor_article_id2 = mai.master_vendor_article_id    and (va.order_type_domain_id is null or va.order_type_domain_id <> 5054)    and vac.override_quantity <> 0    and va.vendor_article_id = "
						+ optionId;
				ResultSet rs1 = stmt1.executeQuery(sql2);
				if (rs1.next()) {
					optionOvQuantity = new BigDecimal(rs1.getFloat(1)).setScale(2, BigDecimal.ROUND_HALF_EVEN);
				}
				try {
					if (rs1 != null)
						rs1.close();
				} catch (Exception ee) {
					// nothing
				}

				// Walks up to four classification parents from the viewed article, giving the
				// option ids for levels 5 down to 1.
				String sql4 = " select od5.option_id, od4.option_id, od3.option_id, od2.option_id, od1.option_id from   option_data od5, vendor_article_clsfn vac5 "
						+
						" left outer join vendor_article_clsfn vac4 on vac5.vendor_article_id1 = vac4.vendor_article_id2 "
						+
						" left outer join option_data od4 on od4.option_id = vac4.option_id "
						+
						" left outer join vendor_article_clsfn vac3 on vac4.vendor_article_id1 = vac3.vendor_article_id2 "
						+
						" left outer join option_data od3 on od3.option_id = vac3.option_id "
						+
						" left outer join vendor_article_clsfn vac2 on vac3.vendor_article_id1 = vac2.vendor_article_id2 "
						+
						" left outer join option_data od2 on od2.option_id = vac2.option_id "
						+
						" left outer join vendor_article_clsfn vac1 on vac2.vendor_article_id1 = vac1.vendor_article_id2 "
						+
						" left outer join option_data od1 on od1.option_id = vac1.option_id " +
						" where vac5.option_id = od5.option_id and vac5.vendor_article_id2 = " + vendorArticleId;
				ResultSet rs3 = stmt3.executeQuery(sql4);
				if (rs3.next()) {
					selectedOptions.add(Integer.valueOf(rs3.getInt(1))); // Lev5
					selectedOptions.add(Integer.valueOf(rs3.getInt(2))); // Lev4
					selectedOptions.add(Integer.valueOf(rs3.getInt(3))); // Lev3
					selectedOptions.add(Integer.valueOf(rs3.getInt(4))); // Lev2
					selectedOptions.add(Integer.valueOf(rs3.getInt(5))); // Lev1
				}
				try {
					if (rs1 != null)
						rs3.close();
				} catch (Exception ee) {
					// nothing
				}
				if (debug)
					userSession.getWebSite().writeToLog("vaId: " + optionId + "    optionOvQuantity: "
							+ optionOvQuantity);
				rs1 = stmt1.executeQuery(sql1);
				while (rs1.next()) {
					int optionVendorArticleId = rs1.getInt(4);
					int optionOrderTypeId = rs1.getInt(5);
					optionQuantity = new BigDecimal(rs1.getFloat(6)).setScale(2, BigDecimal.ROUND_HALF_EVEN);
					optionAdjQuantity = new BigDecimal(rs1.getFloat(8)).setScale(2, BigDecimal.ROUND_HALF_EVEN);
					// Usable stock is the quantity, minus the override when there is one, plus any
					// stock adjustment. For example, 10 minus 3 plus 2 gives 9.
					quantityToUse = optionOvQuantity != null & optionOvQuantity.doubleValue() != 0 ? optionQuantity
							.doubleValue() - optionOvQuantity.doubleValue()
							: optionQuantity.doubleValue();
					if (optionAdjQuantity != null && optionAdjQuantity.doubleValue() != 0) {
						quantityToUse += optionAdjQuantity.doubleValue();
					}
					if (debug)
						userSession.getWebSite().writeToLog(
								"vaId: " + optionId + "    optionQuantity: " + optionQuantity);
					if (debug)
						userSession.getWebSite().writeToLog(
								"vaId: " + optionId + "    optionAdjQuantity: " + optionAdjQuantity);
					if (debug)
						userSession.getWebSite().writeToLog(
								"vaId: " + optionId + "    quantityToUse: " + quantityToUse);
					if (debug)
						userSession.getWebSite().writeToLog(
								"vaId: " + optionId + "    optionOrderTypeId: " + optionOrderTypeId);
					if (debug)
						userSession.getWebSite().writeToLog(
								"vaId: " + optionId + "    optionOrderTypeId: " + optionOrderTypeId
										+ "    userSession.getWebSite().isAllwaysAllowSalesOfOutOfStockItems(): "
										+ userSession.getWebSite().isAllwaysAllowSalesOfOutOfStockItems());
					// Either setting makes every option count as available (9999), so none are
					// filtered out.
					if (userSession.getWebSite().isAllwaysAllowSalesOfOutOfStockItems())
						quantityToUse = 9999;
					if (userSession.isShowOutOfStockItems())
						quantityToUse = 9999;
					// In-stock-only options, and options without an order type, are dropped when
					// they have no usable stock. They are left out of both the total and the
					// lists.
					if ((optionOrderTypeId == 0 || optionOrderTypeId == ArticleDetail.ORDER_TYPE_IN_STOCK_ONLY)
							&& quantityToUse <= 0) { // this option item is out of
													 // stock, don't include it in
													 // the list
						if (debug)
							userSession.getWebSite().writeToLog(
									"HERE!!!!  optionOrderTypeId: " + optionOrderTypeId + "   quantityToUse: "
											+ quantityToUse);
						continue;
					}
					// The compound assignment truncates to int after each addition, so 0.5 and 0.5
					// add up to 0, not 1.
					totalQuantity += quantityToUse;
					// Only runs when building HTML, so the null model passed by
					// getOptionsTotalQuantity is never touched.
					if (!calcQuantityOnly) {
						String optionDesc = rs1.getString(3);
						// The set description and one separator character are removed from the
						// front. For example, set "T-Shirt" with option "T-Shirt Red" shows "Red".
						if (optionDesc.startsWith(optionSetDesc)
								&& optionDesc.length() > optionSetDesc.length() + 1)
							optionDesc = optionDesc.substring(optionSetDesc.length() + 1);
						float optionAmount = rs1.getFloat(1);
						// A price adjustment that rounds to a non-zero amount is shown after the
						// description with a sign, for example " (+2.50)".
						if (new BigDecimal(optionAmount).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue() != 0) {
							String optionAmountPrefix = "+";
							if (optionAmount < 0)
								optionAmountPrefix = "-";
							optionDesc += " (" + optionAmountPrefix + userSession.formatPrice(optionAmount) + ")";
						}
						if (debug)
							userSession.getWebSite().writeToLog("");
						if (debug)
							userSession.getWebSite().writeToLog("optionDesc: " + optionDesc);
						ResultSet rs2 = null; // for multilevel individual
											  // products
						try {
							// Same parent walk as sql4, adding each value's description and its
							// header description ("option" when the header has none).
							String sql3 = " select \t od5.option_id, od5.description, case when oh5.description is not null then oh5.description else 'option' end, "
									+
									" 		 \t od4.option_id, od4.description, case when oh4.description is not null then oh4.description else 'option' end, "
									+
									"             od3.option_id, od3.description, case when oh3.description is not null then oh3.description else 'option' end, "
									+
									"              od2.option_id, od2.description, case when oh2.description is not null then oh2.description else 'option' end, "
									+
									"              od1.option_id, od1.description, case when oh1.description is not null then oh1.description else 'option' end "
									+
									"    from   option_data od5 left outer join option_hdr oh5 on oh5.option_hdr_id = od5.option_hdr_id, vendor_article_clsfn vac5 "
									+
									" left outer join vendor_article_clsfn vac4 on vac5.vendor_article_id1 = vac4.vendor_article_id2 "
									+
									" left outer join option_data od4 on od4.option_id = vac4.option_id "
									+
									" left outer join option_hdr oh4 on oh4.option_hdr_id = od4.option_hdr_id "
									+
									" left outer join vendor_article_clsfn vac3 on vac4.vendor_article_id1 = vac3.vendor_article_id2 "
									+
									" left outer join option_data od3 on od3.option_id = vac3.option_id "
									+
									" left outer join option_hdr oh3 on oh3.option_hdr_id = od3.option_hdr_id "
									+
									" left outer join vendor_article_clsfn vac2 on vac3.vendor_article_id1 = vac2.vendor_article_id2 "
									+
									" left outer join option_data od2 on od2.option_id = vac2.option_id "
									+
									" left outer join option_hdr oh2 on oh2.option_hdr_id = od2.option_hdr_id "
									+
									" left outer join vendor_article_clsfn vac1 on vac2.vendor_article_id1 = vac1.vendor_article_id2 "
									+
									" left outer join option_data od1 on od1.option_id = vac1.option_id "
									+
									" left outer join option_hdr oh1 on oh1.option_hdr_id = od1.option_hdr_id "
									+
									" where vac5.option_id = od5.option_id and vac5.vendor_article_id2 = " + optionVendorArticleId;
							if (debug)
								userSession.getWebSite().writeToLog(sql3);
							rs2 = stmt2.executeQuery(sql3);
							if (rs2.next()) {
								if (debug)
									userSession.getWebSite().writeToLog("HERE IN!!!");
								int optionIdLev5 = rs2.getInt(1);
								int optionIdLev4 = rs2.getInt(4);
								int optionIdLev3 = rs2.getInt(7);
								int optionIdLev2 = rs2.getInt(10);
								int optionIdLev1 = rs2.getInt(13);
								// The "[choose ...]" prompt for each level comes from the first
								// option row that reaches that level.
								if (optionsSetLev5 == null)
									optionsSetLev5 = "[choose " + rs2.getString(3) + "]";
								if (optionsSetLev4 == null)
									optionsSetLev4 = "[choose " + rs2.getString(6) + "]";
								if (optionsSetLev3 == null)
									optionsSetLev3 = "[choose " + rs2.getString(9) + "]";
								if (optionsSetLev2 == null)
									optionsSetLev2 = "[choose " + rs2.getString(12) + "]";
								if (optionsSetLev1 == null)
									optionsSetLev1 = "[choose " + rs2.getString(15) + "]";
								String optionLev5 = "<option value='" + optionIdLev5 + "'>" + rs2.getString(2);
								String optionLev4 = "<option value='" + optionIdLev4 + "'>" + rs2.getString(5);
								String optionLev3 = "<option value='" + optionIdLev3 + "'>" + rs2.getString(8);
								String optionLev2 = "<option value='" + optionIdLev2 + "'>" + rs2.getString(11);
								String optionLev1 = "<option value='" + optionIdLev1 + "'>" + rs2.getString(14);
								if (debug)
									userSession.getWebSite().writeToLog("optionLev5: " + optionLev5);
								if (debug)
									userSession.getWebSite().writeToLog("optionLev4: " + optionLev4);
								if (debug)
									userSession.getWebSite().writeToLog("optionLev3: " + optionLev3);
								if (debug)
									userSession.getWebSite().writeToLog("optionLev2: " + optionLev2);
								if (debug)
									userSession.getWebSite().writeToLog("optionLev1: " + optionLev1);
								// For the viewed article, plain entries already added for its
								// values are removed, so the checks below add those values again
								// with selected set. selectedKey has the form
								// "lev4-lev3-lev2-lev1" with empty parts for missing levels; for
								// example, level 4 = 12 and level 3 = 7 give "12-7--".
								boolean selected = vendorArticleId == optionVendorArticleId;
								if (selected) {
									if (optionIdLev5 > 0)
										optionsListLev5 = optionsListLev5.replace(optionLev5, "");
									if (optionIdLev4 > 0)
										optionsListLev4 = optionsListLev4.replace(optionLev4, "");
									if (optionIdLev3 > 0)
										optionsListLev3 = optionsListLev3.replace(optionLev3, "");
									if (optionIdLev2 > 0)
										optionsListLev2 = optionsListLev2.replace(optionLev2, "");
									if (optionIdLev1 > 0)
										optionsListLev1 = optionsListLev1.replace(optionLev1, "");
									selectedKey = (optionIdLev4 > 0 ? "" + optionIdLev4 : "") + "-"
											+ (optionIdLev3 > 0 ? "" + optionIdLev3 : "") + "-"
											+ (optionIdLev2 > 0 ? "" + optionIdLev2 : "") + "-"
											+ (optionIdLev1 > 0 ? "" + optionIdLev1 : "");
								}
								if (debug)
									userSession.getWebSite().writeToLog("selectedKey: " + selectedKey);
								boolean selectedLev1 = false;
								boolean selectedLev2 = false;
								boolean selectedLev3 = false;
								boolean selectedLev4 = false;
								// On multi-level sites, values on the viewed article's own chain
								// are preselected even for option rows that are not the viewed
								// article.
								if (userSession.getWebSite().getSupportMultiLevelIndividualProducts()) {
									selectedLev1 = selectedOptions.contains(optionIdLev1);
									selectedLev2 = selectedOptions.contains(optionIdLev2);
									selectedLev3 = selectedOptions.contains(optionIdLev3);
									selectedLev4 = selectedOptions.contains(optionIdLev4);
								}
								// Level-5 entries go straight into the leaf list when there is no
								// level 4. Otherwise they are grouped in the model under their
								// "lev4-lev3-lev2-lev1" key, in the same format as selectedKey, so
								// the leaf select can show only the entries under the chosen
								// parents.
								if (optionIdLev5 > 0) {
									String lev5 = "<option " + (selected ? "selected=\"selected\" " : "")
											+ "value='" + optionVendorArticleId + "'>" + rs2.getString(2);
									if (debug)
										userSession.getWebSite().writeToLog("rs2.getString(2): " + rs2.getString(2));
									if (debug)
										userSession.getWebSite().writeToLog("lev5: " + lev5);
									if (optionIdLev4 == 0) {
										optionsListLev5 += lev5;
									} else {
										if (userSession.getWebSite()
												.getSupportMultiLevelIndividualProducts() && selectedLev4) {
											optionsListLev5 += lev5;
										}
										if (model.getLeafOptionList() == null) {
											model.setLeafOptionList(new Hashtable<>());
										}
										String key = optionIdLev4 + "-" + (optionIdLev3 > 0 ? optionIdLev3 : "")
												+ "-"
												+ (optionIdLev2 > 0 ? optionIdLev2 : "") + "-"
												+ (optionIdLev1 > 0 ? optionIdLev1 : "");
										ArrayList<String> al = (ArrayList<String>) model.getLeafOptionList().get(key);
										if (al == null) {
											al = new ArrayList<String>();
										}
										al.add(lev5);
										model.getLeafOptionList().remove(key);
										model.getLeafOptionList().put(key, al);
									}
								}
								// Each value appears once per level list; the value='id' check
								// stops repeats from later option rows.
								if (optionIdLev4 > 0
										&& optionsListLev4.indexOf("value='" + optionIdLev4 + "'") == -1)
									optionsListLev4 += "<option "
											+ (selected || selectedLev4 ? "selected=\"selected\" " : "") + "value='"
											+ optionIdLev4 + "'>" + rs2.getString(5);
								if (optionIdLev3 > 0
										&& optionsListLev3.indexOf("value='" + optionIdLev3 + "'") == -1)
									optionsListLev3 += "<option "
											+ (selected || selectedLev3 ? "selected=\"selected\" " : "") + "value='"
											+ optionIdLev3 + "'>" + rs2.getString(8);
								if (optionIdLev2 > 0
										&& optionsListLev2.indexOf("value='" + optionIdLev2 + "'") == -1)
									optionsListLev2 += "<option "
											+ (selected || selectedLev2 ? "selected=\"selected\" " : "") + "value='"
											+ optionIdLev2 + "'>" + rs2.getString(11);
								if (optionIdLev1 > 0
										&& optionsListLev1.indexOf("value='" + optionIdLev1 + "'") == -1)
									optionsListLev1 += "<option "
											+ (selected || selectedLev1 ? "selected=\"selected\" " : "") + "value='"
											+ optionIdLev1 + "'>" + rs2.getString(14);
							}
						} catch (Exception ee1242) {
							userSession.getWebSite().writeToLog(ee1242);
                        } finally{
                            try{
                                if(rs2 != null){
                                    rs2.close();
                                }
                            }catch(Exception nothing){}
                        }
					}
				}
				try {
					if (rs1 != null)
						rs1.close();
				} catch (Exception ee) {
					// nothing
				}
			}
		} finally {
			if (stmt1 != null) {
				try {
					stmt1.close();
				} catch (Exception eeeeee) {
				}
			}
			if (stmt2 != null) {
				try {
					stmt2.close();
				} catch (Exception eeeeee) {
				}
			}
			if (stmt3 != null) {
				try {
					stmt3.close();
				} catch (Exception eeeeee) {
				}
			}
			if (conn != null) {
				try {
					userSession.getWebSite().releaseConnection(conn);
				} catch (Exception eeeeee) {
				}
			}
		}
		// Quantity-only callers get the total before any HTML is built.
		if (calcQuantityOnly)
			return Integer.valueOf(totalQuantity);
		optionList = "";
		String ajaxRefreshOptionListCommand = "";
		// Both scripts build the key from the selected level 4 to 1 values joined with "-", for
		// example "12-7-3-5". Version 2 and mobile sites pass it to calcupdateOptions; the others
		// reload the optionListAjax div from stockdetailoptionlist.jsp with Prototype's
		// Ajax.Updater.
		if (userSession.getWebSite().isVersion2() || userSession.getMobileWebsiteMode()) {
			ajaxRefreshOptionListCommand = "var optlevelkey='';" + getSelectValue("optlev4id", true)
					+ getSelectValue("optlev3id", true) + getSelectValue("optlev2id", true)
					+ getSelectValue("optlev1id", false) + "calcupdateOptions(optlevelkey,'" + optionsSetLev5
					+ "');";
		} else {
			ajaxRefreshOptionListCommand = "var optlevelkey='';"
					+ getSelectValue("optlev4id", true)
					+ getSelectValue("optlev3id", true)
					+ getSelectValue("optlev2id", true)
					+ getSelectValue("optlev1id", false)
					+ "new Ajax.Updater('optionListAjax', 'template/components/stockdetailoptionlist.jsp?optionListAjax=true&amp;optlevkey='+optlevelkey+'&amp;emptytxt="
					+ optionsSetLev5 + "',{evalScripts: true}); return false;";
		}
		// Guard added to the level 1 to 3 selects: the refresh does not run while the leaf "id"
		// select is missing or still on its first entry.
		String ajaxPrefix = "if (document.forms['qtyform'].elements['id'] == null) return false; if(document.forms['qtyform'].elements['id'].selectedIndex<=0) return false; ";
		// A select is written only for levels that got values, in order from level 1 to 4, each
		// headed by the empty entry and its "[choose ...]" prompt.
		if (!optionsListLev1.equals("")) {
			optionList += "<div class=\"optionslist\"><select id=\"optlev1id\" class=\"inputitem\" name=\"optlev1id\" onChange=\""
					+ ajaxPrefix + ajaxRefreshOptionListCommand + "\" >";
			optionList += optionListEmptyOption + optionsSetLev1;
			optionList += optionsListLev1;
			optionList += "</select></div>";
		}
		if (!optionsListLev2.equals("")) {
			optionList += "<div class=\"optionslist\"><select id=\"optlev2id\" class=\"inputitem\" name=\"optlev2id\" onChange=\""
					+ ajaxPrefix + ajaxRefreshOptionListCommand + "\" >";
			optionList += optionListEmptyOption + optionsSetLev2;
			optionList += optionsListLev2;
			optionList += "</select></div>";
		}
		if (!optionsListLev3.equals("")) {
			optionList += "<div class=\"optionslist\"><select id=\"optlev3id\" class=\"inputitem\" name=\"optlev3id\" onChange=\""
					+ ajaxPrefix + ajaxRefreshOptionListCommand + "\" >";
			optionList += optionListEmptyOption + optionsSetLev3;
			optionList += optionsListLev3;
			optionList += "</select></div>";
		}
		// With a level 4 present, the leaf select sits inside the optionListAjax div, which the
		// level 4 select's script can refresh.
		if (!optionsListLev4.equals("")) {
			optionList += "<div class=\"optionslist\"><select id=\"optlev4id\" class=\"inputitem\" name=\"optlev4id\" onChange=\""
					+ ajaxRefreshOptionListCommand + "\" >";
			optionList += optionListEmptyOption + optionsSetLev4;
			optionList += optionsListLev4;
			optionList += "</select></div>";
			optionList += "<div id=\"optionListAjax\" class=\"optionslist\">";
			// When the viewed article is among the options, the leaf select shows only the entries
			// grouped under its parent key.
			if (selectedKey != null) {
				String selectOptionsListLev5 = "";
				ArrayList<String> al = (ArrayList<String>) model.getLeafOptionList().get(selectedKey);
				if (al != null) {
					for (int i = 0; i < al.size(); i++) {
						selectOptionsListLev5 += al.get(i);
					}
				}
				optionList += "<select class=\"inputitem\" name=\"id\" id=\"optlev5id\" onChange=\"qtyform.updbasket.value=0;qtyform.submit();\">";
				optionList += optionListEmptyOption + optionsSetLev5;
				optionList += selectOptionsListLev5;
				optionList += "</select>";
			} else if (!userSession.getWebSite().getSupportMultiLevelIndividualProducts()
					|| selectedOptions.size() <= 0) {
				// Without multi-level support, or without a known chain, the leaf select is shown
				// disabled with only its prompt until a parent is chosen.
				optionList += "\t  <select disabled id=\"optlev5id\" class=\"inputitem\" name=\"id\">";
				optionList += optionListEmptyOption + optionsSetLev5;
				optionList += "</select>";
			} else {
				optionList += "<select id=\"optlev5id\" class=\"inputitem\" name=\"id\" onChange=\"qtyform.updbasket.value=0;qtyform.submit();\">";
				optionList += optionListEmptyOption + optionsSetLev5;
				optionList += optionsListLev5;
				optionList += "</select>";
			}
			optionList += "</div>";
		} else {
			// Without level 4, the leaf options are listed directly; choosing one resets updbasket
			// to 0 and submits the form to show that option.
			optionList += "<select id=\"optlev5id\" class=\"inputitem\" name=\"id\" onChange=\"qtyform.updbasket.value=0;qtyform.submit();\">";
			optionList += optionListEmptyOption + optionsSetLev5;
			optionList += optionsListLev5;
			optionList += "</select>";
		}
		return optionList;
	}

	/**
	 * Returns JavaScript that appends the selected value of the named qtyform element, if present,
	 * to optlevelkey, followed by "-" when includeSeperator is set. Chaining levels 4, 3, 2 and 1
	 * builds a key such as "12-7-3-5".
	 */
	private static String getSelectValue(String element, boolean includeSeperator) {
		String varName = "var" + element;
		return "var selobj=document.forms['qtyform'].elements['" + element + "'];" + varName
				+ " = null;if (selobj!=null) " + varName + "=selobj.options[selobj.selectedIndex].value;if ("
				+ varName + " != null) optlevelkey += " + varName + "; else optlevelkey += '';"
				+ (includeSeperator ? "optlevelkey+='-';" : "");
	}

	/**
	 * Builds "Yes " plus the price narrative for the given message type, converted with the
	 * session exchange rate. It returns "" when the type is not in the message type list.
	 */
	private String getGiftwrapOrCardYesTagText(int messageTypeDomainId) throws SQLException {
		String yesTagText = "";
		Vector tagList = userSession.getArticleDetail().getDomainBasedComboList(TransactionLine.MESSAGE_TYPES);
		for (int i = 0; i < tagList.size(); i++) {
			Hashtable tagRow = (Hashtable) tagList.get(i);
			int tagId = ((Integer) tagRow.get("domain_id")).intValue();
			if (tagId == messageTypeDomainId) {
				float tagPrice = ((Number) tagRow.get("domain_value")).floatValue();
				String tagPriceNarr = userSession.getDomainPriceNarrative(tagPrice
						* userSession.getExchangeRate());
				yesTagText = "Yes " + tagPriceNarr;
				break;
			}
		}
		return yesTagText;
	}

	/**
	 * Loads the article row into the model by one of three routes: article code (ac), then search
	 * string (bbc, with the vrefs and vref vendor filters), and otherwise pid and id. The first
	 * one present wins. A zero pid is resolved from the id, and the possibly resolved pid is
	 * returned. The row is stored even when the lookup found nothing.
	 */
	private int populateDataRow(HttpServletRequest request, int paramPid, int paramId) throws SQLException {
		boolean debug = false;
		Hashtable paramRow = null;
		String paramArticleCode = null;
		String paramBlackBoxSearchString = null;
		if (request != null && request.getParameter("ac") != null)
			paramArticleCode = "" + request.getParameter("ac");
		if (request != null && request.getParameter("bbc") != null)
			paramBlackBoxSearchString = "" + request.getParameter("bbc");
		if (debug)
			website.writeToLog("StockDetailPageController.populateDataRow 10: paramArticleCode: "
					+ paramArticleCode);
		if (paramArticleCode == null && paramBlackBoxSearchString == null) {
			if (paramPid == 0 && paramId > 0)
				paramPid = userSession.getArticleDetail().getParentVendorArticleId(paramId);
			if (debug)
				website.writeToLog("StockDetailPageController.populateDataRow: 20: paramPid: " + paramPid
						+ "   paramId: " + paramId);
			paramRow = userSession.getArticleDetail().getRow(paramPid, paramId);
		} else if (paramArticleCode != null) {
			if (debug)
				website.writeToLog("StockDetailPageController.populateDataRow: 30: paramPid: " + paramPid
						+ "   paramId: " + paramId);
			paramRow = userSession.getArticleDetail().getRow(paramArticleCode);
		} else if (paramBlackBoxSearchString != null) {
			String paramBlackBoxVendorList = request.getParameter("vrefs");
			String paramBlackBoxVendor = request.getParameter("vref");
			boolean searchBlackBoxBeyondMyKnownVendors = true;
			paramRow = userSession.getArticleDetail().getRow(paramBlackBoxSearchString,
					paramBlackBoxVendorList, paramBlackBoxVendor, searchBlackBoxBeyondMyKnownVendors);
		}
		if (debug)
			website.writeToLog("StockDetailPageController.populateDataRow: 40: paramPid: " + paramPid
					+ "   paramId: " + paramId + " " + paramRow);
		getModel().setRow(paramRow);
		return paramPid;
	}

	/**
	 * Carries out gift-list actions for the session's list. glRemove deletes the first entry for
	 * the article, and glAdd inserts one with the posted quantity. Both keep the session's cached
	 * list of articles in step and forward to the list view; other actions return forwardPage
	 * unchanged.
	 */
	private String processGiftListActions(HttpServletRequest request, String forwardPage, int vendorArticleId,
			String action) throws SQLException {
		Connection conn = null;
		if ("glRemove".equals(action)) {
			int listClassClsfnId = 0;
			ListClassClsfn listClassClsfn = website.getPersistenceManager().getListClassClsfn();
			StringBuilder where = new StringBuilder();
			where.append("where ").append("object_id").append(" = ")
					.append(vendorArticleId);
			where.append(" and ").append("list_class_id").append(" = ")
					.append(userSession.getListClassId());
			try {
				conn = website.getConnection();
				Vector listClassClsfnVector = listClassClsfn.getRows(conn, where.toString());
				if (listClassClsfnVector != null && listClassClsfnVector.size() > 0) {
					Hashtable listClassClsfnHashtable = (Hashtable) listClassClsfnVector.get(0);
					// Row values are keyed by the table alias plus ".list_class_clsfn_id".
					listClassClsfnId = ((Integer) listClassClsfnHashtable.get(new StringBuilder().append(
							listClassClsfn.getAlias()).append(".")
							.append("list_class_clsfn_id").toString())).intValue();
				}
				if (listClassClsfnId > 0) {
					listClassClsfn.delete(conn, listClassClsfnId, null);
					List listArticles = userSession.getGiftListArticles();
					// Passing an Integer object selects List.remove(Object), so the article id
					// itself is removed rather than the element at that index.
					listArticles.remove(new Integer(vendorArticleId)); // pre-populated
																	   // when
																	   // browsing
				}
				// Reached only when the lookup and delete did not throw; after a failure the
				// earlier forward page is kept.
				forwardPage = "viewList.jsp?listcode=" + userSession.getGiftListCode();
				conn.commit();
			} catch (Exception e) {
				website.writeToLog(e);
				try {
					conn.rollback();
				} catch (Exception ee) {
					// nothing
				}
			} finally {
				if (conn != null)
					website.releaseConnection(conn);
			}
		}
		if ("glAdd".equals(action)) {
			int listClassId = 0;
			// stored starts true, so the cached list is updated unless the insert itself failed.
			boolean stored = true;
			Integer quantity = Integer.parseInt(request.getParameter("qty"));
			listClassId = userSession.getListClassId(); // associated with user
														// session
			if (listClassId > 0) {
				Hashtable<String, Object> listClassClsfnHashtable = new Hashtable<String, Object>();
				listClassClsfnHashtable.put("list_class_id", listClassId);
				listClassClsfnHashtable.put("object_id", vendorArticleId);
				listClassClsfnHashtable.put("quantity", quantity);
				listClassClsfnHashtable.put("list_class_type_domain_id",
						ListClassClsfn.LIST_TYPE_GIFT_LIST_DOMAIN_ID);
				listClassClsfnHashtable.put("list_class_clsfn_domain_id",
						ListClassClsfn.LIST_CLSFN_ARTICLE_DOMAIN_ID);
				ListClassClsfn listClassClsfn = website.getPersistenceManager().getListClassClsfn();
				try {
					conn = website.getConnection();
					listClassClsfn.add(conn, listClassClsfnHashtable);
					conn.commit();
				} catch (Exception e) {
					website.writeToLog(e);
					stored = false;
					try {
						conn.rollback();
					} catch (Exception ee) {
						// nothing
					}
				} finally {
					if (conn != null)
						website.releaseConnection(conn);
				}
			}
			if (stored)
				userSession.getGiftListArticles().add(vendorArticleId); // pre-populated
																	// when
																	// browsing
																	// gift
																	// lists
			forwardPage = "viewList.jsp?listcode=" + userSession.getGiftListCode();
		}
		return forwardPage;
	}

	/**
	 * Typed view of the page model shared with the view and the option builders.
	 */
	public StockDetailPageModel getModel() {
		return (StockDetailPageModel) getPageModel();
	}

	/**
	 * Counts each change from whitespace to non-whitespace. "  two  words " gives 2, and an empty
	 * or all-space string gives 0.
	 */
	private static long countWords(String line) {
		long numWords = 0;
		int index = 0;
		boolean prevWhiteSpace = true;
		while (index < line.length()) {
			char c = line.charAt(index++);
			boolean currWhiteSpace = Character.isWhitespace(c);
			if (prevWhiteSpace && !currWhiteSpace) {
				numWords++;
			}
			prevWhiteSpace = currWhiteSpace;
		}
		return numWords;
	}

	/**
	 * Replaces & first, so the ampersands of the entities added afterwards are not escaped again.
	 * For example, "<b>" becomes "&lt;b&gt;".
	 */
	private static String escapeHtml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&#39;");
	}
	
	/**
	 * Finds the variant under the same master article whose cached option ids match the chosen
	 * levels, then renders the swatch selector for it. The filters nest, so a zero level stops
	 * them: levels 5, 0 and 9 filter on level 1 only. With no level 1, no query runs and the given
	 * id is used. When nothing matches, the given id is kept.
	 */
	public static String getOptionsListForSelectedOptions(UserSession userSession, int vendorArticleId,
			int optlevel1, int optlevel2, int optlevel3, int optlevel4) {
		Connection conn = null;
		Statement stmt1 = null;
		int optionVendorArticleId = vendorArticleId;
		try {
			conn = userSession.getWebSite().getConnection();
			stmt1 = conn.createStatement();
			String sql = "SELECT mai.vendor_article_id from master_article_index mai join master_article_index mmai on mmai.master_vendor_article_id = mai.master_vendor_article_id where mmai.vendor_article_id = "
					+ vendorArticleId;
			if (optlevel1 > 0) {
				sql += " and mai.cache_option_id1 = " + optlevel1;
				if (optlevel2 > 0) {
					sql += " and mai.cache_option_id2 = " + optlevel2;
					if (optlevel3 > 0) {
						sql += " and mai.cache_option_id3 = " + optlevel3;
						if (optlevel4 > 0) {
							sql += " and mai.cache_option_id4 = " + optlevel4;
						}
					}
				}
				ResultSet rs = stmt1.executeQuery(sql);
				if (rs.next()) {
					optionVendorArticleId = rs.getInt(1);
				}
			}
		} catch (Exception e) {
			userSession.getWebSite().writeToLog(e);
		} finally {
			if (stmt1 != null) {
				try {
					stmt1.close();
				} catch (Exception e) {
				}
			}
			if (conn != null) {
				try {
					userSession.getWebSite().releaseConnection(conn);
				} catch (Exception e) {
				}
			}
		}
		return getOptionsList2(userSession, optionVendorArticleId);
	}
	
	/**
	 * Renders the option selector from the master_article_index cache. It finds how many option
	 * levels the product has and which options the viewed variant uses, collects the values
	 * available at each level, and draws levels 4 down to 1 through drawOptionsListHtml. The
	 * hidden ovaid input carries the viewed variant's id. A query failure is logged, and only the
	 * HTML built from what was already collected is returned.
	 */
	private static String getOptionsList2(UserSession userSession, int vendorArticleId){
		String optionList = "<input type=\"hidden\" name=\"ovaid\" value=\"" + vendorArticleId + "\">";
		ArrayList<Integer> selectedOptions = new ArrayList<Integer>();
		Hashtable<Integer,Pair> optionslev1 = new Hashtable<Integer,Pair>();
		Hashtable<Integer,Pair> optionslev2 = new Hashtable<Integer,Pair>();
		Hashtable<Integer,Pair> optionslev3 = new Hashtable<Integer,Pair>();
		Hashtable<Integer,Pair> optionslev4 = new Hashtable<Integer,Pair>();
		Pair optionhdr1 = null;
		Pair optionhdr2 = null;
		Pair optionhdr3 = null;
		Pair optionhdr4 = null;
		int masterVaId = 0;
		boolean swatchOff = false;
		boolean swatchCustom = false;
		
		int selectedLevel = 5;
		int levelsOfOptions = 0;
		
		Connection conn = null;
		Statement stmt1 = null;
		Statement stmt2 = null;
			
		try{
			conn = userSession.getWebSite().getConnection();
			stmt1 = conn.createStatement();
			stmt2 = conn.createStatement();
			
			// The level count is the deepest non-null cache option column among leaf variants. For
			// example, a leaf with levels 1 and 2 set and 3 and 4 null gives 2.
			String sql1 =	 " select " +
							 " case when mai.cache_option_id4 is null then case when mai.cache_option_id3 is null then case when mai.cache_option_id2 is null then case when mai.cache_option_id1 is null then 0 else 1 end else 2 end else 3 end else 4 end," +
							 "mai.master_vendor_article_id " +
							 " from master_article_index mai join master_article_index mmai on mai.master_vendor_article_id = mmai.master_vendor_article_id "+
							 " where mmai.vendor_article_id = "+vendorArticleId+" and mmai.root_vendor_article_id  = "+userSession.getWebSite().getRootId() +
							 " and mai.root_vendor_article_id  = "+userSession.getWebSite().getRootId() +" and mai.cache_is_leaf > 0 "+
							 " limit 1 ";
	
			
			ResultSet rs1 = stmt1.executeQuery(sql1);
			if(rs1.next()){
				levelsOfOptions = rs1.getInt(1);
				masterVaId = rs1.getInt(2);
			}
			
			
			// The list ends up as level 1 to 4 ids, index 0 to 3, with 0 for an empty level. If
			// the variant has no index row, the list stays empty and the get below throws, which
			// the catch logs.
			sql1 = " SELECT mai.cache_option_id4, mai.cache_option_id3 , mai.cache_option_id2 , mai.cache_option_id1  FROM master_article_index mai WHERE vendor_article_id = "+vendorArticleId+" and mai.root_vendor_article_id = "+userSession.getWebSite().getRootId();
			
			rs1 = stmt1.executeQuery(sql1);
			if(rs1.next()){
				selectedOptions.add(rs1.getInt(4));
				selectedOptions.add(rs1.getInt(3));
				selectedOptions.add(rs1.getInt(2));
				selectedOptions.add(rs1.getInt(1));
			}
			

			// Later checks overwrite earlier ones, so selectedLevel is levelsOfOptions minus the
			// index of the last positive id. For example, three levels with ids a, b, c give 1. It
			// stays 5 when no id is set.
			if(selectedOptions.get(0)>0){ selectedLevel=levelsOfOptions;}
			if(selectedOptions.get(1)>0){ selectedLevel=levelsOfOptions-1;}
			if(selectedOptions.get(2)>0){ selectedLevel=levelsOfOptions-2;}
			if(selectedOptions.get(3)>0){ selectedLevel=levelsOfOptions-3;}
			
			
			String sql2 = "SELECT mai.vendor_article_id ";
			
			sql2 += ", mai.master_vendor_article_id";
			
			// Level i adds four columns: description, option id, header id and header description.
			// So level 1 uses columns 3 to 6, level 2 uses 7 to 10, and so on.
			for(int i =1; i<selectedLevel; i++){
				sql2 += " ,od"+i+".description , od"+i+".option_id, oh"+i+".option_hdr_id, oh"+i+".description ";
			}
			
			sql2 += " FROM master_article_index mmai join  master_article_index mai on mmai.master_vendor_article_id = mai.master_vendor_article_id ";
			
			for(int i =1; i<selectedLevel; i++){
				sql2 += " left outer join option_data od"+i+" on od"+i+".option_id = mai.cache_option_id"+i;
				sql2 += " left outer join option_hdr oh"+i+" on oh"+i+".option_hdr_id = od"+i+".option_hdr_id ";
			}
			
			sql2 += " join vendor_article va on va.vendor_article_id = mai.vendor_article_id ";
			
			sql2 +=	" WHERE mai.cache_is_leaf > 0  and (va.order_type_domain_id <>5054 or va.order_type_domain_id is null) " ;
			// Sites that hide out-of-stock items drop leaf variants with no visible quantity.
			if(!userSession.getWebSite().isShowOutOfStockItems()){
				sql2 += " and mai.cache_visible_quantity > 0";
			}
			// Restricts the rows to the viewed variant's choices from selectedLevel upward. With
			// three levels and selectedLevel 1, it filters levels 1, 2 and 3 on list entries 0, 1
			// and 2.
			if(selectedLevel<5){
				for(int i = selectedLevel; i<=levelsOfOptions;i++){
					sql2 += " and mai.cache_option_id"+i+"="+selectedOptions.get(i-selectedLevel);
				}
			}
			sql2 += " and mmai.vendor_article_id = "+vendorArticleId;
			sql2 += " and mmai.root_vendor_article_id  = "+userSession.getWebSite().getRootId();
			sql2 += " and mai.root_vendor_article_id  = "+userSession.getWebSite().getRootId();

			ResultSet rs2 = stmt2.executeQuery(sql2);
			while(rs2.next()){
				// Level 1 entries hold the leaf variant id, which becomes the value that is
				// submitted. Higher levels hold the constant 1. The header of each level comes
				// from the first row that has a value there.
				if(selectedLevel>1){
					if(rs2.getInt(4)>0){
						if(!optionslev1.containsKey(rs2.getInt(4))){
							optionslev1.put(rs2.getInt(4), new Pair(rs2.getString(3),rs2.getInt(1)));
						}
						if(optionhdr1 == null){
							optionhdr1 = new Pair(rs2.getInt(5),rs2.getString(6));
						}
					}
				}
				if(selectedLevel>2){
					if(rs2.getInt(8)>0){
						if(!optionslev2.containsKey(rs2.getInt(8))){
							optionslev2.put(rs2.getInt(8), new Pair(rs2.getString(7),1));
						}
						if(optionhdr2 == null){
							optionhdr2 = new Pair(rs2.getInt(9),rs2.getString(10));
						}
					}
				}
				if(selectedLevel>3){
					if(rs2.getInt(12)>0){
						if(!optionslev3.containsKey(rs2.getInt(12))){
							optionslev3.put(rs2.getInt(12), new Pair(rs2.getString(11),1));
						}
						if(optionhdr3 == null){
							optionhdr3 = new Pair(rs2.getInt(13),rs2.getString(14));
						}
					}
				}
				if(selectedLevel>4){
					if(rs2.getInt(16)>0){
						if(!optionslev4.containsKey(rs2.getInt(16))){
							optionslev4.put(rs2.getInt(16), new Pair(rs2.getString(15),1));
						}
						if(optionhdr4 == null){
							optionhdr4 = new Pair(rs2.getInt(17),rs2.getString(18));
						}
					}
				}
			}
			
			// For each level from selectedLevel up, lists the values that leaves compatible with
			// the viewed variant's choices above that level offer. With three levels and
			// selectedLevel 1, level 1 is filtered on levels 2 and 3, level 2 on level 3, and
			// level 3 lists all its values.
			for(int j = selectedLevel;j<=levelsOfOptions;j++){
				sql1 = "SELECT mai.vendor_article_id ";
				sql1 += " ,od"+j+".description , od"+j+".option_id, oh"+j+".option_hdr_id, oh"+j+".description ";
				sql1 +=" FROM master_article_index mmai join  master_article_index mai on mmai.master_vendor_article_id = mai.master_vendor_article_id ";
				sql1 += " left outer join option_data od"+j+" on od"+j+".option_id = mai.cache_option_id"+j;
				sql1 += " left outer join option_hdr oh"+j+" on oh"+j+".option_hdr_id = od"+j+".option_hdr_id ";
				sql1 += " join vendor_article va on va.vendor_article_id = mai.vendor_article_id ";
				sql1 +=	" WHERE mai.cache_is_leaf > 0  and (va.order_type_domain_id <>5054 or va.order_type_domain_id is null) " ;
				if(!userSession.getWebSite().isShowOutOfStockItems()){
					sql1 += " and mai.cache_visible_quantity > 0";
				}
				for(int i = j+1;i<=levelsOfOptions;i++){
					sql1 += " and mai.cache_option_id"+i+"="+selectedOptions.get(i-selectedLevel);
				}
				sql1 += " and mmai.vendor_article_id = "+vendorArticleId;
				sql1 += " and mmai.root_vendor_article_id  = "+userSession.getWebSite().getRootId();
				sql1 += " and mai.root_vendor_article_id  = "+userSession.getWebSite().getRootId();
				
				rs2 = stmt1.executeQuery(sql1);
				while(rs2.next()){
					if(j==4){
						if(rs2.getInt(3)>0){
							if(!optionslev4.containsKey(rs2.getInt(3))){
								optionslev4.put(rs2.getInt(3), new Pair(rs2.getString(2),1));
							}
							if(optionhdr4 == null){
								optionhdr4 = new Pair(rs2.getInt(4),rs2.getString(5));
							}
						}
					}
					if(j==3){
						if(rs2.getInt(3)>0){
							if(!optionslev3.containsKey(rs2.getInt(3))){
								optionslev3.put(rs2.getInt(3), new Pair(rs2.getString(2),1));
							}
							if(optionhdr3 == null){
								optionhdr3 = new Pair(rs2.getInt(4),rs2.getString(5));
							}
						}
					}
					if(j==2){
						if(rs2.getInt(3)>0){
							if(!optionslev2.containsKey(rs2.getInt(3))){
								optionslev2.put(rs2.getInt(3), new Pair(rs2.getString(2),1));
							}
							if(optionhdr2 == null){
								optionhdr2 = new Pair(rs2.getInt(4),rs2.getString(5));
							}
						}
					}
					if(j==1){
						if(rs2.getInt(3)>0){
							if(!optionslev1.containsKey(rs2.getInt(3))){
								optionslev1.put(rs2.getInt(3), new Pair(rs2.getString(2),rs2.getInt(1)));
							}
							if(optionhdr1 == null){
								optionhdr1 = new Pair(rs2.getInt(4),rs2.getString(5));
							}
						}
					}
				}
			}	
			// Tags on the master article switch swatches off or turn on custom swatch images for
			// this product.
			swatchOff = ListClass.isObjectTagged(conn, masterVaId, "optionswatch", "OFF");
			swatchCustom = ListClass.isObjectTagged(conn, masterVaId, "optionswatch", "swatchcustom");	
			
		} catch (Exception e) {
			userSession.getWebSite().writeToLog(e);
		} finally{
			if (stmt1 != null) {
				try {
					stmt1.close();
				} catch (Exception e) {
				}
			}
			if(stmt2 != null){
				try{
					stmt2.close();
				}catch(Exception e){}
			}
			if (conn != null) {
				try {
					userSession.getWebSite().releaseConnection(conn);
				} catch (Exception e) {
				}
			}
		}
			
		
		
		// Levels are drawn from 4 down to 1. Lower levels are disabled until a higher choice
		// exists. For example, with three levels and nothing selected (selectedLevel 5), level 3
		// is active while levels 2 and 1 are disabled.
		if(optionhdr4 != null){
			optionList += drawOptionsListHtml(userSession, masterVaId, optionhdr4, optionslev4,4,selectedOptions,false, swatchOff, swatchCustom);
		}
		if(optionhdr3 != null){
			optionList += drawOptionsListHtml(userSession, masterVaId, optionhdr3, optionslev3,3,selectedOptions,selectedLevel>4 && levelsOfOptions!=3, swatchOff, swatchCustom);
		}
		if(optionhdr2 != null){
			optionList += drawOptionsListHtml(userSession, masterVaId, optionhdr2, optionslev2,2,selectedOptions,selectedLevel>3&& levelsOfOptions!=2, swatchOff, swatchCustom);
		}
		if(optionhdr1 != null){
			optionList += drawOptionsListHtml(userSession, masterVaId, optionhdr1, optionslev1,1,selectedOptions,selectedLevel>2 && levelsOfOptions!=1, swatchOff, swatchCustom);
		}
		return optionList;
	}
	
	
	/**
	 * Draws one option level as clickable swatch images when its first value has a default swatch
	 * and swatches are not switched off; otherwise as a select. Level 1 values submit the leaf
	 * variant id as "id" and reload the page, while higher levels set optlevNid and call
	 * calcupdateOptions2. Callers pass a header only after at least one entry was stored, so
	 * keys[0] exists.
	 */
	public static String drawOptionsListHtml(UserSession userSession, int vendorArticleId,  Pair optionHdr, Hashtable<Integer,Pair> optionsListHash, int level, ArrayList<Integer> selectedOptions, boolean disabled, boolean swatchOff, boolean swatchCustom){
		// Entries come out in Hashtable key order, which is not sorted by id or description.
		Object[] keys = optionsListHash.keySet().toArray();
		String optionHtml = "";
		if(userSession.getWebSite().getDefaultSwatchOptions().containsKey(keys[0]) && !swatchOff){
			int selectedoptid = 0;
			String imgSrc = "";
			optionHtml += "<div id=\"optlev"+level+"\" class=\"swatchbox\">";
				optionHtml += "<div class=\""+(disabled?"inactive":"active")+"\">";
					optionHtml += "<span class=\"swatchhdr\"> Select "+(String)optionHdr.get(1)+":</span>";
						for(int i = 0; i<keys.length;i++){
							boolean selected = false;
							if(selectedOptions.contains((Integer)keys[i])){
								selected = true;
								selectedoptid = (Integer)keys[i];
							}
							// Clicking a swatch at level 1 sets the leaf variant id and submits
							// the form with updbasket 0. At higher levels it sets that level's
							// hidden value and calls calcupdateOptions2 with the level number.
							optionHtml += "<a"+(selected? " class=\"selected\"" :"");
								if(!disabled){
									optionHtml +=" onClick=\"document.qtyform."; 
									if(level!=1){
										optionHtml += "optlev"+level+"id.value='"+keys[i]+"';calcupdateOptions2("+level+");\"";
									}else{
										optionHtml += "id.value='"+optionsListHash.get((Integer)keys[i]).get(1)+"';qtyform.updbasket.value=0;qtyform.submit();\"";
									}
								}
							imgSrc = userSession.getWebSite().getDefaultSwatchOptions().get(keys[i]);
							// A custom swatch is named header-description-masterId in lower case,
							// with spaces, commas, %, dots and & turned into underscores, plus
							// ".png". For example, "Colour", "Navy Blue" and 314 give
							// "colour-navy_blue-314.png". It is used only if that file exists
							// under images/_swatch.
							if(swatchCustom){
								String filename = (String)optionHdr.get(1)+"-"+optionsListHash.get((Integer)keys[i]).get(0)+"-"+vendorArticleId;
								filename = filename.toLowerCase().replaceAll(" ", "_").replaceAll(",", "_").replaceAll("%","_").replaceAll("\\.", "_").replaceAll("&", "_");
								filename += ".png";
								if((new File(userSession.getWebSite().getWebSitePath() + "images/_swatch", filename)).exists()){
									imgSrc = filename;
								}
							}
										
							optionHtml += ">";
								optionHtml += "<img src=\"images/_swatch/";
								optionHtml += imgSrc; 
								optionHtml += "\" alt=\""+ optionsListHash.get((Integer)keys[i]).get(0)+"\" title=\""+ optionsListHash.get((Integer)keys[i]).get(0)+"\"/>";
							optionHtml += "</a>";
						}
					// The hidden input carries the preselected option at higher levels. At level 1
					// it starts at 0 until a swatch click sets the variant id.
					optionHtml += "<input type=\"hidden\" name=\"";
					if(level!=1){
						optionHtml += "optlev"+level+"id\" value=\""+selectedoptid+"\">";
					}else{
						optionHtml +="id\" value=\"0\">";
					}
					optionHtml += "<div style=\"width:100%;clear:both\"></div>";
				optionHtml += "</div>";
			optionHtml += "</div>";	
		}else{
			// Select form of the same level. Level 1 entries submit leaf variant ids, and higher
			// levels submit option ids. Values on the viewed variant's chain are preselected.
			optionHtml = "<select "+(disabled ? "disabled" :"")+" id=\"optlev"+level+"id\" class=\"inputitem\" name=\"";
			if(level ==1){
				optionHtml+="id\" onChange=\"qtyform.updbasket.value=0;qtyform.submit();";
			}else{
				optionHtml+="optlev"+level+"id\" onChange=\"calcupdateOptions2("+level+")";
			}	
			optionHtml+= "\">";
				optionHtml+="<option value=\"0\"> [Select "+(String)optionHdr.get(1) + "] </option>";
				for(int i = 0; i<keys.length;i++){
					boolean selected = selectedOptions.contains((Integer)keys[i]);
					optionHtml += "<option " + (selected? "selected=\"selected\"" :"")+ " value=\"";
					if(level ==1){
						optionHtml+= optionsListHash.get((Integer)keys[i]).get(1);
					}else{
						optionHtml+= keys[i];
					}
					optionHtml+= "\">"+ optionsListHash.get((Integer)keys[i]).get(0)+"</option>";
				}
			optionHtml += "</select>";
		}
		return optionHtml;
	}
	
}
