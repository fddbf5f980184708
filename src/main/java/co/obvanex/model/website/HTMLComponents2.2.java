package co.obvanex.model.website;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.TagCollection;
import co.obvanex.model.utils.Triplet;
import co.obvanex.model.utils.helpers.HTMLHelper;
import co.obvanex.model.website.page.PageController;
import co.obvanex.model.website.page.controller.StockListingPageController;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds HTML fragments for address and account forms, the breadcrumb trail, hidden request parameters,
 * and tag filter drop-downs.
 */
public class HTMLComponents2 {
	
	/**
	 * Appends the address list to output. isBillingAddress decides which telephone and email
	 * labels get an asterisk and whether the contact message appears. loadEmailAndTel adds the
	 * telephone and email items.
	 */
	private static void getAddressSection(HttpServletRequest request,UserSession userSession, boolean isBillingAddress, StringBuffer output, boolean loadEmailAndTel) throws SQLException {
		Pair surnameFirstName = getSurnameFirstName(request);
		WebSite ws = userSession.getWebSite();
		
		//1st: surname/firstname
		output.append("<ul class=\"contentaddressform componentBorder componentFill1 formborder formfill\">");
		output.append("<li>");
		output.append("<ul id=\"addresssurname\" class=\"labelpairleft\">"); //labelpair class to see the widths of the label-value
		output.append("<li class=\"label\"> "+ ws.getText("registeraddresssurname","Surname*") +"</li>");
		output.append("<li class=\"value\"> <input class=\"inputitem\" type=\"text\" name=\"surname\" value=\"" + HTMLHelper.prepareAddressLineIn(""+ surnameFirstName.get(0)) + "\"> </li>");
		output.append("</ul>");
		output.append("</li>");
		output.append("<li>");
		output.append("<ul id=\"addressfirstname\" class=\"labelpairleft\">");
		output.append("<li class=\"label\"> "+ ws.getText("registeraddresfirstname","First Name(s)*") +"</li>");
		output.append("<li class=\"value\"> <input class=\"inputitem\" type=\"text\" name=\"firstnames\" value=\"" + HTMLHelper.prepareAddressLineIn(""+ surnameFirstName.get(1)) + "\"> </li>");
		output.append("</ul>");
		output.append("</li>");
		//Address
		output.append("<li>");
		output.append("<ul id=\"addressaddress1\" class=\"labelpairleft\">");
		output.append("<li class=\"label\"> "+ ws.getText("registeraddressaddress","Address*") +"</li>");
		output.append("<li class=\"value\"> <input class=\"inputitem\" type=\"text\" name=\"address1\" value=\"" + HTMLHelper.prepareAddressLineIn(""+ request.getAttribute("address1")) + "\"> </li>");
		output.append("</ul>");
		output.append("</li>");
		//Address2
		output.append("<li>");
		output.append("<ul id=\"addressaddress2\" class=\"labelpairleft\">");
		output.append("<li class=\"value\"> <input class=\"inputitem\" type=\"text\" name=\"address2\" value=\"" + HTMLHelper.prepareAddressLineIn(""+ request.getAttribute("address2")) + "\"> </li>");
		output.append("</ul>");
		output.append("</li>");
		//Address3
		output.append("<li>");
		output.append("<ul id=\"addressaddress3\" class=\"labelpairleft\">");
		output.append("<li class=\"label\"> "+ ws.getText("registeraddresscity","City*") +"</li>");
		output.append("<li class=\"value\"> <input class=\"inputitem\" type=\"text\" name=\"address3\" value=\"" + HTMLHelper.prepareAddressLineIn(""+ request.getAttribute("address3")) + "\"> </li>");
		output.append("</ul>");
		output.append("</li>");
		//County
		output.append("<li>");
		output.append("<ul id=\"addresscounty\" class=\"labelpairleft\">");
		output.append("<li class=\"label\"> "+ ws.getText("registeraddresscounty","County*") +"</li>");
		output.append("<li class=\"value\"> <input class=\"inputitem\" type=\"text\" name=\"county\" value=\"" + HTMLHelper.prepareAddressLineIn(""+ request.getAttribute("county")) + "\"> </li>");
		output.append("</ul>");
		output.append("</li>");
		//Post Code
		output.append("<li>");
		output.append("<ul id=\"addresspostcode\" class=\"labelpairleft\">");
		output.append("<li class=\"label\"> "+ ws.getText("registeraddresspostcode","Post Code") +"");
		// The asterisk goes inside the label item, so it appears only when the site makes the post
		// code mandatory.
		if (userSession.getWebSite().isPostCodeMandatory()) output.append("*");
		output.append("</li>");
		output.append("<li class=\"value\"> <input class=\"inputitem\" type=\"text\" name=\"postcode\" value=\"" + HTMLHelper.prepareAddressLineIn(""+ request.getAttribute("postcode")) + "\"> </li>");
		output.append("</ul>");
		output.append("</li>");
		//Country 
		output.append("<li>");
		output.append("<ul id=\"addresscountry\" class=\"labelpairleft\">");
		output.append("<li class=\"label\"> "+ ws.getText("registeraddresscountry","Country*") +"</li>");
		String cntry = (String) request.getAttribute("country");
		output.append("<li class=\"value\"> <select class=\"inputitem\" name=\"country\">");
		output.append(ws.getCountryList(cntry));
		output.append("</select> </li>");
		output.append("</ul>");
		output.append("</li>");
		//Delivery area
		output.append("<li>");
		output.append("<ul id=\"addressdelivery\" class=\"labelpairleft\">");
		output.append("<li class=\"label\"> "+ ws.getText("registeraddressdelivery","Delivery Area*") +"</li>");
		output.append("<li class=\"value\"> <select class=\"inputitem\" name=\"carriageregion\">");
		output.append(userSession.getCarriageRegionsHTML(true));
		output.append("</select> </li>");
		output.append("</ul>");
		output.append("</li>");
		//Telephone
		if (loadEmailAndTel) {
			output.append("<li>");
			output.append("<ul id=\"addresstelephone\" class=\"labelpairleft\">");
			output.append("<li class=\"label\"> "+ ws.getText("registeraddresscity","Telephone") +"");
			// Telephone is starred only on a billing address and only when the site requires it.
			if (isBillingAddress && userSession.getWebSite().isTelephoneCompulsory()) output.append("*");
			output.append("</li>");
			output.append("<li class=\"value\"> <input class=\"inputitem\" type=\"tel\" name=\"telephone\" value=\"" + HTMLHelper.prepareAddressLineIn(""+ request.getAttribute("telephone")) + "\"> </li>");
			output.append("</ul>");
			output.append("</li>");
			//Email Address
			output.append("<li>");
			output.append("<ul id=\"addressemailaddress\" class=\"labelpairleft\">");
			output.append("<li class=\"label\"> "+ ws.getText("registeraddressemail","Email Address") +"");
			output.append(isBillingAddress ? "*" : "");
			output.append("</li>");
			output.append("<li class=\"value\"> <input class=\"inputitem\" type=\"email\" name=\"emailaddress\" value=\"" + HTMLHelper.prepareAddressLineIn(""+ request.getAttribute("emailaddress")) + "\"> </li>");
			output.append("</ul>");
			output.append("</li>");
			//configurable message text
			if (isBillingAddress && userSession.getWebSite().isTelephoneOrEmailMandatoryWithinAddress()) {
				output.append("<li class=\"message\">");
				output.append(userSession.getWebSite().getText("addressTelorEmail","Please give either telephone or email address (only used if we need to contact you regarding this order)."));
				output.append("</li>");
			}
		}
		output.append("</ul>");
	}
	
	/*Attempt to split composed name into discrete parts*/
	public static Pair getSurnameFirstName(HttpServletRequest request) {
		return getSurnameFirstName(request.getAttribute("name"), request.getAttribute("surname"), request.getAttribute("firstnames"));
	}
	
	/**
	 * Splits a full name on single spaces: the last word is the surname and the rest are first
	 * names. For example "John Paul Smith" gives surname "Smith" and first names "John Paul".
	 * Non-empty explicit surname or first-name values override the split parts. The Pair is
	 * (surname, firstnames) and never holds null.
	 */
	public static Pair getSurnameFirstName(Object paramName, Object paramSurname, Object paramFirstNames) {
		String name = "";
		String firstnames = "";
		String surname = "";
		String[] names;
		
		if (paramName != null)
		{
			name = paramName+"";
			
			names = name.split(" ");
			
			firstnames = "";
			surname = "";
			
			String n;
			for (int i = 0; i < names.length; i++)
			{
				n = names[i];
				if (i == names.length - 1)
				{
					//last element=surname
					surname = n;
				} else {
					if (!firstnames.equals("")) firstnames += " ";
					firstnames += n;
				}
			}
		}

		// Empty strings do not override, so a blank surname field keeps the surname taken from the
		// full name.
		if (paramSurname != null && !paramSurname.equals("")) surname = paramSurname+"";
		if (paramFirstNames != null && !paramFirstNames.equals("")) firstnames = paramFirstNames+"";
		
		return new Pair(surname,firstnames);
	}

	
	/**
	 * Builds the gender, optional date-of-birth, marketing-source and opt-in items. Each field is
	 * refilled from request attributes so values survive a failed submit.
	 */
	public static StringBuffer getAccountDetails(HttpServletRequest request,UserSession userSession) {
		StringBuffer output = new StringBuffer();
		WebSite ws = userSession.getWebSite();

		output.append("<ul class=\"contentaccountform componentBorder componentFill1 formborder formfill\">");// contentAccount
		//Gender
		output.append("<li>");
		output.append("<ul id=\"accountgender\" class=\"labelpairleft\">");//input-label-container
		output.append("<li class=\"label\">" + ws.getText("registeraddressgender","Gender:")+"</li>");

		output.append("<li class=\"value\">");
		// A radio button is checked only when the attribute's string form is exactly "m" or "f".
		output.append("<input type='radio' "+(request.getAttribute("gender") != null && (""+request.getAttribute("gender")).equals("m") ? "checked" : "") +" name='gender' value='m'/>Male");
		output.append("<input type='radio' "+(request.getAttribute("gender") != null && (""+request.getAttribute("gender")).equals("f") ? "checked" : "") +" name='gender' value='f' />Female");
		output.append("</li>");

		output.append("</ul>");
		output.append("</li>");

		//DOB
		if (ws.isShowDOB()) {
			output.append("<li>");
			output.append("<ul id=\"accountdob\" class=\"labelpairleft\">");
			output.append("<li class=\"label\">" + ws.getText("registeraddressdob","Date of Birth:")+"</li>");
			output.append("<li class=\"value\">");
			// The single-quoted attributes here rely on escapeAttribute also escaping the
			// apostrophe.
			output.append("<input class='inputitem' type='text' name='dob1' maxlength='2' size='2' value='"+ escapeAttribute(request.getAttribute("dob1")) +"' />/");
			output.append("<input class='inputitem' type='text' name='dob2' maxlength='2' size='2' value='"+ escapeAttribute(request.getAttribute("dob2")) +"' />/");
			output.append("<input class='inputitem' type='text' name='dob3' maxlength='4' size='4' value='"+ escapeAttribute(request.getAttribute("dob3")) +"' /> (dd/mm/yyyy)");
			output.append("</li>");
			output.append("</ul>");

			output.append("</li>");
		}
		//Who referred you?
		output.append("<li>");
		output.append("<ul id=\"accountmarketing\" class=\"labelpairleft\">");
		output.append("<li class=\"label\">");
		output.append(ws.getMarketingSourceText());
		if (ws.isMarketingSourceCompulsory()) output.append("*");
		output.append("</li>");
		output.append("<li class=\"value\">");
		String s = request.getAttribute("marketingsource") == null ? "" : request.getAttribute("marketingsource")+"";
		// A missing opt-in defaults to "0", and the checkbox is checked only for "1".
		String oi = request.getAttribute("optin") == null ? "0" : request.getAttribute("optin")+"";
		// The empty first option lets "[please choose]" stand for no selection.
		output.append("<select class='inputitem' name='marketingsource' value='" + escapeAttribute(s) + "'><option value=''>[please choose]");
		output.append(userSession.getWebSite().getMarketingSourceList(25,s));
		output.append("</select>");
		output.append("</li>");
		output.append("</ul>");
		output.append("</li>");
		//occ mail outs
		output.append("<li id=\"accountcheckbox\">");
		output.append("<input type='checkbox' "+(oi.equals("1") ? "checked" : "")+" name='optin' value='1' />"
				+ "We send out occasional information about our products and services. Tick the box if you wish to receive this information.");
		output.append("</li>");
		
		return output;
	}
	
	/*Show trail*/
	public static StringBuffer getTrail(HttpServletRequest request,UserSession userSession, String title) {
		StringBuffer output = new StringBuffer();

		output.append(userSession.getTrailHTML(title,UserSession.getFullURL(request),true));
		
		return output;
	}
	
	public static StringBuffer duplicateRequestParams(HttpServletRequest request,boolean excludeAction) {
		return duplicateRequestParams(request,excludeAction,false);
	}
	
	/**
	 * Returns an empty string for null. & is replaced first, so the entities added by the later
	 * replacements are not escaped a second time.
	 */
	private static String escapeAttribute(Object value) {
		if (value == null) return "";
		return value.toString().replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&#39;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	/**
	 * Re-emits the current request parameters, either as hidden inputs or as jsp:param tags, so a
	 * re-shown form posts them again.
	 */
	public static StringBuffer duplicateRequestParams(HttpServletRequest request,boolean excludeAction,boolean asJSPParams) {
		//sometimes we need to duplicate parameters - e.g. when forms fail
		StringBuffer output = new StringBuffer();
		String param;
		Enumeration en = request.getParameterNames();
		
		while (en.hasMoreElements()) {
			param = en.nextElement()+"";
			// Skips only a parameter named exactly "action".
			if (excludeAction && param.equals("action")) continue;
			// getParameter returns only the first value, so a multi-valued parameter is reproduced
			// with one value.
			String thisValue = request.getParameter(param);
			if (thisValue != null) {
				if (asJSPParams) {
					output.append("<jsp:param name=\"" + escapeAttribute(param) + "\" value=\"" + escapeAttribute(thisValue) +"\" />");
				} else {
					//assume everything else is a hidden input; escape so the value cannot break out of the attribute:
					String safeParam = param.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
					String safeValue = thisValue.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
					output.append("<input type=\"hidden\" name=\"" + safeParam + "\" value=\"" + safeValue +"\" />");
				}
			}
		}
		
		return output;
	}
	
	
	/**
	 * Uses the default select class "topTagSelect", the button class "btn", and no refinement.
	 */
	public static String getTagFilters(WebSite website, UserSession userSession, HttpServletRequest request) {
		return getTagFilters(website,userSession,request,"topTagSelect","btn");
	}
	
	/*NAV tag filters*/
	public static String getTagFilters(WebSite website, UserSession userSession, HttpServletRequest request, String selectClass, String submitClass) {
		return getTagFilters(website,userSession,request,selectClass,submitClass,false);
	}
	
	/*NAV tag filters*/
	public static String getTagFilters(WebSite website, UserSession userSession, HttpServletRequest request, String selectClass, String submitClass,boolean isRefinement) {
		StringBuilder output = new StringBuilder();
		String tagFilterOptions = getTagFilterOptions(userSession,selectClass,false,isRefinement);
		// The form and its GO button are emitted only when there is at least one option block.
		if (tagFilterOptions != null && !tagFilterOptions.equals("")) {
			output.append("<form name=\"selectForm\" action=\"index.jsp\" method=\"get\">");
			output.append(tagFilterOptions);
			output.append("<button id=\"submit\" class=\"" +submitClass+ "\" type=\"submit\" value=\"GO\">GO</button>");
			output.append("</form>");
		}
		
		return output.toString();
	}
	
	/**
	 * Without a request, the stock-listing page model is not populated first.
	 */
	public static String getTagFilterOptions(UserSession userSession, String selectClass, boolean submitOnChange) {
		return getTagFilterOptions(userSession,selectClass,submitOnChange,false);
	}

	public static String getTagFilterOptions(HttpServletRequest request,UserSession userSession, String selectClass, boolean submitOnChange) {
		return getTagFilterOptions(request,userSession,selectClass,submitOnChange,false);
	}

	public static String getTagFilterOptions(UserSession userSession, String selectClass, boolean submitOnChange,boolean isRefinementSearch) {
		return getTagFilterOptions(null,userSession,selectClass,submitOnChange,isRefinementSearch);
	}

	/**
	 * Builds the quick-shop drop-downs, one select per top-level tag header. Without a request,
	 * the stock-listing page model is not populated and counts are not shown unless
	 * isRefinementSearch is set. Returns an empty string when there are no top-level tags.
	 */
	public static String getTagFilterOptions(HttpServletRequest request,UserSession userSession, String selectClass, boolean submitOnChange,boolean isRefinementSearch) {
		boolean debug = false;
		
		StringBuilder tagFilterOptions = null;
		
		//if we're viewing a stock listing page, ensure its page model is populated:
		if (request != null) {
			// A failure while populating the page model is logged and swallowed so the drop-downs
			// still render.
			try {
				PageController pc = userSession.getWebController().getCurrentPageController();
				if (pc instanceof StockListingPageController) {
					((StockListingPageController)pc).populatePageModel(request, userSession.getWebController().getParamPid());
				} 
			} catch (Exception ee) {
				userSession.getWebSite().writeToLog(ee);
			}
		}
		
		WebSite website = userSession.getWebSite();

		TagCollection currentTagSettings = userSession.getCurrentTagSettings();//avoid cached homepage quickshop nav if rendering while user making refinement selections
		String selectDefaultTxt;
		int i;
		int j;
		long startTime = 0;

		
		String defaultQuickshopBuildingString = "<div id=\"quickshopcalc\"><i>currently calculating following a website restart, refresh the page to retry...</u></div>";
		
		//Home page cached quickshop nav
		if (!isRefinementSearch && (currentTagSettings == null || currentTagSettings.size() == 0)) {
			//this is a quickshop - cache the output since it is the same for all users when they click on a quickshop prior to making selections
			if (website.getArticleMenu().getHomePageQuickShopHtmlCache() != null) {
				return website.getArticleMenu().getHomePageQuickShopHtmlCache().toString();
			} else {
				// startTime is set only on the path that builds the cache. The timing logged at
				// the end is therefore meaningful only for that build.
				startTime = System.currentTimeMillis();
				//this won't stop multiple threads from hitting this simultaneously, but it will prevent erroneous re-caching once another thread responds
				website.getArticleMenu().setHomePageQuickShopHtmlCache(new StringBuilder(defaultQuickshopBuildingString));
			}
		}
		
		// Top-level tags share the quick-shop tag cache with the per-header lists, keyed by the
		// root id instead of a header id.
		ArrayList topTags = website.getArticleMenu().getQuickShopTagCache(website.getRootId());
		if (topTags == null) {
			topTags = website.getArticleMenu().getTopLevelTags();
			website.getArticleMenu().addQuickShopTagCache(website.getRootId(), topTags);
		}
		if (topTags != null && topTags.size() > 0) {
			Pair currTagHdr;
			Integer currTagHdrIdInt;
			String currTagHdrIdDesc;
			StringBuilder thisTagHdrHtml;
			StringBuilder thisTagHdrHtmlHead;
			if (tagFilterOptions == null) {
				tagFilterOptions = new StringBuilder();

				// The hidden tag=qs field always comes first, before any select. It is written
				// even when no header ends up with options.
				tagFilterOptions.append("<input type='hidden' name='tag' value='qs' />");
				if (isRefinementSearch) {
					//we need to pass through the quickshop category id
					tagFilterOptions.append("<input type='hidden' name='id' value='"+ userSession.getWebController().getId() + "' />");
				}

			}
			
			// Each top-level entry is a Pair of (Integer header id, String description).
			for (i = 0; i < topTags.size(); i++) {
				currTagHdr = (Pair) topTags.get(i);
				currTagHdrIdInt = (Integer) currTagHdr.get(0);
				currTagHdrIdDesc = (String)  currTagHdr.get(1);
				if (debug) website.writeToLog("getTagFilterOptions: 10: "+ currTagHdrIdInt +"  "+ currTagHdrIdDesc);

				thisTagHdrHtml = new StringBuilder();
				thisTagHdrHtmlHead = new StringBuilder();
				thisTagHdrHtmlHead.append("<li class=\"quickshopselect\"> \n");
				thisTagHdrHtmlHead.append("<select name=\"tagHdrId"+ currTagHdrIdInt +"\" id=\"tagHdrId"+ currTagHdrIdInt +"\" ");
				if (submitOnChange) thisTagHdrHtmlHead.append("onchange=\"submit()\" ");
				thisTagHdrHtmlHead.append("class=\""+selectClass+"\" >");
				selectDefaultTxt = website.getText("index.quickshopprefix","Any ") + currTagHdrIdDesc +"...";
				thisTagHdrHtmlHead.append("<option value=\"0\">" + selectDefaultTxt +"</option>");

				ArrayList thisTagHdrTags = null;
				ArrayList thisTagTag;
				Triplet currTagItem;
				Integer currTagItemId;
				String currTagItemDesc;
				int currNumVaIdsTagged;
				boolean currTagAlreadySelected;
				// Per-header tag lists are read from the quick-shop cache when there are no
				// selections, or when this is neither a refinement nor a request-driven render.
				// Otherwise the tags are recounted against the user's current selections,
				// uncached.
				if ((!isRefinementSearch && request == null) || currentTagSettings == null || currentTagSettings.size() <= 0) {
					//no tag selections yet - just list out the tags for this header:
					if (debug) website.writeToLog("getTagFilterOptions: 40");
					thisTagHdrTags = website.getArticleMenu().getQuickShopTagCache(currTagHdrIdInt);//cache tags for quickcache homepage
					if (thisTagHdrTags == null) {
						if (debug) website.writeToLog("getTagFilterOptions: 50");
						thisTagHdrTags = website.getArticleMenu().getTags(currTagHdrIdInt.intValue());
						website.getArticleMenu().addQuickShopTagCache(currTagHdrIdInt, thisTagHdrTags);
					} 
					if (debug) website.writeToLog("getTagFilterOptions: 60: thisTagHdrTags: "+ thisTagHdrTags);
				} else {
					//user has made tag selections - count the tags against them
					if (debug) website.writeToLog("getTagFilterOptions: 20");
					thisTagHdrTags = website.getArticleMenu().getTags(currTagHdrIdInt.intValue(),userSession,false,true);
					if (debug) website.writeToLog("getTagFilterOptions: 30: thisTagHdrTags: "+ thisTagHdrTags);
				}
				if (debug) website.writeToLog("getTagFilterOptions: 70: thisTagHdrTags: "+ thisTagHdrTags);
				
				if (thisTagHdrTags != null && thisTagHdrTags.size() > 0) {
					for (j = 0; j < thisTagHdrTags.size(); j++) {
						currTagAlreadySelected = false;
						// Each tag is a Triplet of (Integer id, String description, int count). A
						// count of -1 means no count is available.
						currTagItem = (Triplet)thisTagHdrTags.get(j);
						currTagItemId = (Integer) currTagItem.get(0);
						currTagItemDesc = (String) currTagItem.get(1);
						currNumVaIdsTagged = (Integer) currTagItem.get(2);//get this pre-tag selection so user has an indication of what the selection will give them without actually selecting
						
						if (debug) website.writeToLog("getTagFilterOptions: 80: currTagItemDesc: "+ currTagItemDesc + "   currNumVaIdsTagged: "+ currNumVaIdsTagged );
						// Counts are appended only for request-driven or refinement renders, e.g.
						// "Red" with 3 items becomes "Red (3)".
						if (request != null || isRefinementSearch) {
							if (currNumVaIdsTagged > -1) {
								//tag has a count associated with it
								currTagItemDesc += " ("+ currNumVaIdsTagged + ")";
							}
						}
						
						if (currentTagSettings.size() > 0 && currentTagSettings.containsKey(currTagHdrIdInt)) {
							//this is a default selection - highlight in nav
							thisTagTag = (ArrayList) currentTagSettings.get(currTagHdrIdInt);
							// The last pair in a header's selection list is the one treated as
							// currently selected.
							Pair selectedPair = (Pair) thisTagTag.get(thisTagTag.size() -1);
							Integer alreadySelectedId = (Integer) selectedPair.get(0);
							if (alreadySelectedId.equals(currTagItemId)) {
								//selected
								currTagAlreadySelected = true;
							}
						}
						//build the select html:
						if (currTagAlreadySelected || currNumVaIdsTagged == -1 || currNumVaIdsTagged > 0) {
							thisTagHdrHtml.append("<option value=\""+ currTagItemId + "\" "+ (currTagAlreadySelected ? "selected=\"selected\"" : "") +">"+ currTagItemDesc + "</option>");
						}
					}
				}
				
				
				// A header whose tags were all dropped emits nothing at all, not even its "Any
				// ..." default option.
				if (thisTagHdrHtml.length() > 0) {
					//Close select and li:
					thisTagHdrHtml = new StringBuilder(thisTagHdrHtmlHead.toString() + thisTagHdrHtml + "</select> \n </li>");
					tagFilterOptions.append(thisTagHdrHtml);
				} 
			}
		}
		
		if (debug) website.writeToLog("getTagFilterOptions: 90: isRefinementSearch: "+ isRefinementSearch);
		//home page nav set
		if (!isRefinementSearch && (""+ website.getArticleMenu().getHomePageQuickShopHtmlCache()).equals(defaultQuickshopBuildingString)) {
			website.getArticleMenu().setHomePageQuickShopHtmlCache(tagFilterOptions);
			long endTime = System.currentTimeMillis();
			// Integer division reports whole seconds, so 1999 ms is logged as 1.
			website.writeToLog("Cached homepage quickshop tags in " + ((endTime - startTime)/1000L) +" seconds");
		}
		if (debug) website.writeToLog("getTagFilterOptions: 100");
		
		if (tagFilterOptions == null) {
			return "";
		} else {
			return tagFilterOptions.toString();
		}
	}
}
