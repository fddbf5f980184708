package co.obvanex.model.website;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.Quad;
import co.obvanex.model.utils.Triplet;
import co.obvanex.model.utils.helpers.FileHelper;
import co.obvanex.model.utils.helpers.HTMLHelper;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.model.website.page.view.StockDetailPageView;
import co.obvanex.persistence.DiscountScheme;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class HTMLComponents2 {
	
	/**
	 * Builds one refinement block per top-level tag header, linking each tag to the query string
	 * with that tag added or removed.
	 */
	public static String getTagFilterOptionsAsLinks(HttpServletRequest currentRequest, UserSession userSession, String jsElementAppendID, boolean selectMultiple, String refineTextPrefix) {
		
		StringBuilder output = new StringBuilder();
		
		try {
				
			WebSite website = userSession.getWebSite();
			
			ArrayList<Pair> topTags = website.getArticleMenu().getTopLevelTags();
			
			if (topTags != null && topTags.size() > 0) {
				
				String params = userSession.getNavigationRefinementSettings().getRefinementAsQueryString(selectMultiple, selectMultiple, selectMultiple, true, selectMultiple, selectMultiple, selectMultiple, selectMultiple, false);
				for (int i = 0; i < topTags.size(); i++) {
					Pair pair = topTags.get(i);
					Integer id = (java.lang.Integer)pair.get(0);
					String desc = (java.lang.String)pair.get(1);
					String myTagType = "qsl"+id;
					String myTagHdr = "tagHdrId"+id;
					boolean cacheUsed = false;
					String currentValue = HTMLHelper.getURLQueryParameterValue(params, myTagHdr);
					// A header is listed only when several choices per header are allowed, when
					// selectMultiple is off, or when no tag of this header is in the refinement
					// yet (empty or "0").
					if (website.isNavigationRefinementAllowMultiChoicesWithinHeader() || selectMultiple == false || (currentValue.equals("") || currentValue.equals("0"))) {
						
						// True when the click that led here came from this header's own links,
						// whose "tag" value is "qsl" plus the header id.
						boolean hasMyTagHdrChanged = (currentRequest.getParameter("tag") != null && currentRequest.getParameter("tag").equals(myTagType));
						ArrayList<Triplet> tags = null;
						// When refining within the same header, the cached tag list is reused so
						// the choices and counts stay as they were before the click.
						if (hasMyTagHdrChanged && userSession.getLastTagsCache() != null && userSession.getLastTagsCache().containsKey(id)) {
							tags = (ArrayList) userSession.getLastTagsCache().get(id);
							cacheUsed = true;
						} else {
							// Any other request drops this header's cached list and loads it
							// fresh.
							if (userSession.getLastTagsCache() != null) {
								userSession.getLastTagsCache().remove(id);
							}
							tags = website.getArticleMenu().getTags(id, userSession);	
						}
						
						if (website.isNavigationRefinementAllowMultiChoicesWithinHeader()) {
							userSession.getLastTagsCache().put(id, tags);
						}
						
						if (tags != null && tags.size() > 0) {
							boolean foundOne = false;
							String myParams = null;
							StringBuilder thisLink = new StringBuilder();
							thisLink.append("<div id=\"taghdr"+id+"\" class=\"refineblock\">");
							thisLink.append("<div class=\"refinehead\">"+refineTextPrefix + desc.toLowerCase() +"</div>");
							thisLink.append("<div class=\"refineitems\"><ul>");
							for (int j = 0; j < tags.size(); j++) {
								
								Triplet tagPair = tags.get(j);
								Integer tagId = (java.lang.Integer)tagPair.get(0);
								String tagDesc = (java.lang.String)tagPair.get(1);
								Integer numVaIdsTagged = (java.lang.Integer)tagPair.get(2);
								
								// A count of -1 means no count is shown. Counts from the cache are
								// shown in square brackets and fresh counts in round brackets, so
								// the two can be told apart.
								if (numVaIdsTagged > -1) {
									if (cacheUsed) {
										tagDesc += " ["+numVaIdsTagged+"]";
									} else {
										tagDesc += " ("+numVaIdsTagged+")";
									}									
								}
								
								boolean selected = false;
								
								String existingTagValue = currentRequest.getParameter(myTagHdr);
								if (existingTagValue == null) {
									existingTagValue = "";
								}
								
								// The trailing comma does not change the result, because split
								// drops trailing empty strings: "12,7," gives ["12","7"].
								if (!existingTagValue.equals("")) {
									existingTagValue += ","; 
								}
								
								if ((existingTagValue != null && !existingTagValue.equals(""))) {
									
									for (String tagIdStr : existingTagValue.split(",") ) {
										
										// An entry that is not a number stays 0 and never matches,
										// since a match needs an id above zero.
										int existingTagId = 0;
										try {
											existingTagId = Integer.parseInt(tagIdStr);
										} catch (NumberFormatException nfe) {
											nfe.printStackTrace();
										}
										
										if (existingTagId > 0 && existingTagId == tagId) {
											selected = true;
											break;
										}
										
									}
								}
								
								// A tag with no tagged items is linked only while it is selected,
								// so it can still be cleared.
								if (selected || numVaIdsTagged > 0) {
									
									myParams = params;
									
									if (selected) {
										
										// The link for a selected tag removes that tag id from the
										// header's value, so clicking it clears the choice.
										myParams = StringHelper.removeQueryStringValue(myParams, myTagHdr, tagId+"");									
																											
									} else {
										String newParam = (myTagHdr+"=")+(tagId);

										// With multi-choice on, the id is added to the existing
										// list, so tagHdrId3=12 becomes tagHdrId3=12,7. Otherwise
										// the old value is replaced.
										if (currentRequest.getParameter(myTagHdr) != null) {
											
											if (userSession.getWebSite().isNavigationRefinementAllowMultiChoicesWithinHeader()) {
												newParam = (myTagHdr+"=")+(currentRequest.getParameter(myTagHdr)+","+tagId);
											}
											
											myParams = StringHelper.removeQueryStringKey(myParams, myTagHdr);	 
										} 
										
										myParams += "&"+newParam;
										
									}
	
									// The old "tag" value is replaced, so the link names only the
									// header it belongs to.
									myParams = StringHelper.removeQueryStringKey(myParams, "tag=");
									myParams += "&tag="+myTagType;
									
									// A sort prefix ending in a dot within the first five
									// characters is cut off, so "10.Blue (4)" shows as "Blue (4)".
									if (tagDesc.length() > 5 && tagDesc.substring(0, 5).indexOf(".") > -1) {
										tagDesc = tagDesc.substring(tagDesc.substring(0, 5).indexOf(".")+1).trim();
									}
									
									thisLink.append("<li class=\""+(selected?"selected":"unselected")+"\"><a href=\"" + 
											escapeAttribute(HTMLComponents2.getCategoryRefinementPageName(currentRequest, tagDesc, userSession.getNavigationRefinementSettings(), null, null, selected) + 
											"?"+myParams)+"\" >"+ tagDesc 
											+ "</a></li>");
	
									foundOne = true;
								} 										
							}
							thisLink.append("</ul>");
							thisLink.append("</div>");
							thisLink.append("</div>");
							// The block is written only when it holds at least one link.
							if (foundOne) {
								output.append(thisLink);
							}									
						}
					}
				}
			}
		} catch (Exception ee) {
			userSession.getWebSite().writeToLog(ee);
		}
		return output.toString();
	}
	
	/**
	 * Renders the tag set members of a product as a list. Each tag is looked up first as an .html
	 * fragment, then as a .gif, then as a .png, and otherwise written as plain text when
	 * includeText is set.
	 */
	public static String getProductTagsHTML(UserSession userSession, int vendorarticleid, int tagSetHdrid, boolean includeText) {
		
		  String html = "";
		  ArrayList<String> tagArrayList = null;
		  tagArrayList = userSession.getArticleDetail().getTagSetMembers(vendorarticleid, tagSetHdrid);
		  
		  String tagName = "";
		  String tagName2 = "";
		  
		  if (tagArrayList.size() > 0) {
			  
		      html += "<ul class=\"taglist\">";
		      
		      for (int i = 0; i < tagArrayList.size(); i++) {
		    	  
		    	  tagName = tagArrayList.get(i);
		    	  // Spaces become hyphens and "%" and "," are dropped, so "Free Delivery, 10%"
		    	  // looks for "Free-Delivery-10".
		    	  tagName2 = StringHelper.replace(tagName, " ", "-");
		    	  tagName2 = StringHelper.replace(tagName2, "%", "");
		    	  tagName2 = StringHelper.replace(tagName2, ",", "");
		    	  
		    	  File file = new File(userSession.getWebSite().getWebSitePath(), tagName2+".html");
		      	  if (file.exists()) {
			  		try {			  	
			  			// The fragment is expected to open its own list item, since only the
			  			// closing tag is added here.
			  			html += FileHelper.readFileToString(new File(userSession.getWebSite().getWebSitePath(), tagName2+".html"));
			  			html += "</li>";
			  		} catch (Exception e) {
			  			userSession.getWebSite().writeToLog(e);
			  		}
		      	  } else {
              		// "images" is joined to the site path directly, so the path must end with a
              		// separator.
              		file = new File(userSession.getWebSite().getWebSitePath()+"images", tagName2+".gif");
            		if (file.exists()) {
			    		  html += "<li>";
			    		  html += "\t<img src=\"images/"+tagName2+".gif\" ";	    		  	
			    		  if (includeText) {
			    			  html += " title=\""+tagName+"\" ";
			    		  }
			    		  html += "/>";
			    		  html += "</li>";		    			
                  	} else {
	          	  		file = new File(userSession.getWebSite().getWebSitePath()+"images", tagName2+".png");
	          	  		if (file.exists()) {		    		  
					    	  html += "<li>";
					    	  html += "\t<img src=\"images/"+tagName2+".png\" ";	    		  	
					    	  if (includeText) {
					    		  html += " title=\""+tagName+"\" ";
					    	  }
					    	  html += "/>";
					    	  html += "</li>";	          	  		  	        		  
	          	  		} else {
	          	  			if (includeText) {
	          	  				html += tagName;
	          	  			}
	          	  		}
                  	}	    	  		
		      	}
		      } 
		      html += "</ul>";
		  }
		return html;
	}	
	
	
	public static String getProductTagListingHTML(HttpServletRequest request, UserSession userSession, String tagSetName, int qtyToShow, int displayType) {

		return getProductTagListingHTML(request, userSession, tagSetName, qtyToShow, displayType, "");
	}
	
	/**
	 * Lists products tagged in tagSetName under the fixed "ProductListings" header, or only those
	 * in productCodes when it is given.
	 */
	public static String getProductTagListingHTML(HttpServletRequest request, UserSession userSession, String tagSetName, int qtyToShow, int displayType, String productCodes) {
		
		boolean debug = false;
		Vector articles = new Vector();
		Connection conn= null;
		String html = "";
		
		String tagHdrName="ProductListings";
		
		try {
			conn = userSession.getWebSite().getConnection();
			if (conn != null) {
				
				articles = userSession.getArticleDetail().getTaggedProductListing(conn, tagHdrName, tagSetName, productCodes);
				if (debug) userSession.getWebSite().writeToLog("getProductTagListingHTML 1810:"+articles);
				
				html += StockDetailPageView.getArticleList(request, articles, qtyToShow, qtyToShow, displayType, userSession, 0, "", true);
					
			}
		} catch (Exception e) {
			userSession.getWebSite().writeToLog(e);
		} finally {
			// The connection is always handed back, even when the listing fails.
			if (conn != null) {
				try {
					userSession.getWebSite().releaseConnection(conn);
				} catch (Exception e) {}
			}
		}
		
		return html;
	}	
	/**
	 * Each scheme pair holds an id and a display name. If loading fails, the list stays empty and
	 * an empty string is returned.
	 */
	public static String getDiscountSchemeHtml (UserSession userSession ) {
		
		String html = "";
		Connection conn = null;
		ArrayList<Pair> discountSchemes = new ArrayList<Pair>();
		try {	    
			conn = userSession.getWebSite().getConnection();
			discountSchemes = DiscountScheme.getAllDiscountSchemesForWebSite(conn, userSession.getWebSite().getRootId());
		} catch(Exception ee) {
			userSession.getWebSite().writeToLog(ee);
		} finally {
			try{
				userSession.getWebSite().releaseConnection(conn);
			} catch(Exception ee){}
		}
		if(discountSchemes.size() > 0) {   
			html += "<ul class=\"discountSchemeListings\">";
			for (int i = 0; i < discountSchemes.size(); i++){
				
				html += "<li class=\"discountScheme\" ><a href=\"index.jsp?discountScheme=";
				html += discountSchemes.get(i).get(0);
				html += "\">";
				html += discountSchemes.get(i).get(1);
				html += "</a></li>";										
			}
			html += "</ul>";
		}
		return html;
	}	
		
	public static String getProductOptionsAsListing(HttpServletRequest request, UserSession userSession, int ProductVendorArticleID, int displayType,int qtyToShow) {
		
		boolean debug = false;
		Vector articles = new Vector();
		Connection conn= null;
		String html = "";
		Vector<Integer> removeArticles = new Vector<Integer>();
		removeArticles.add(ProductVendorArticleID);
		
		try {
			conn = userSession.getWebSite().getConnection();
			if (conn != null) {
				
				articles = userSession.getArticleDetail().getOptionsProductListing(conn, ProductVendorArticleID);
				if (debug) userSession.getWebSite().writeToLog("getProductTagListingHTML 1810:"+articles+" | "+removeArticles);
				
				// drop the product itself from its own option listing
				for (int i=0; i<articles.size(); i++){
					
					Hashtable article =  (Hashtable) articles.get(i);
					
					if (ProductVendorArticleID == Integer.parseInt(article.get("vendor_article_id").toString())) articles.remove(i);
				}
				
				if (debug) userSession.getWebSite().writeToLog("getProductTagListingHTML 1811:"+articles);
				
				html += StockDetailPageView.getArticleList(request, articles, qtyToShow, qtyToShow, displayType, userSession, 0, "", true);
					
			}
		} catch (Exception e) {
			userSession.getWebSite().writeToLog(e);
		} finally {
			try {
				userSession.getWebSite().releaseConnection(conn);
			} catch (Exception e) {}					
		}
		
		return html;
	}

	
	/**
	 * Returns the menu item markup paired with the site's items-across count. On failure it
	 * returns ("", 0).
	 */
	public static Pair getMobileMenuHTML(HttpServletRequest request, UserSession userSession, Hashtable row, int vendorArticleId, boolean enableGroupImagePadding) {
		
		Pair newPair = new Pair("", 0);
		try {
			String html = "";
			WebSite website = userSession.getWebSite();
			String shortDesc = ""+row.get("vendor_article_short_desc");
	
			ArticleMenu articleMenu = userSession.getWebSite().getArticleMenu();
			
			String link = articleMenu.getURLforCatId(vendorArticleId);
			
			// Same sort prefix removal as in the tag links: "01.Shoes" becomes "Shoes".
			if (shortDesc.length() > 5 && shortDesc.substring(0, 5).indexOf(".") > -1) {
				shortDesc = shortDesc.substring(shortDesc.substring(0, 5).indexOf(".")+1).trim();
			}
			
			html += "<li><a class=\"menubutton\" href=\"" + link + "\" >";
			html += shortDesc;
			html += "</a></li>";
	
			newPair = new Pair(html, website.getNumStockItemsAcross());
		} catch (Exception e1) {
			try {
				userSession.getWebSite().writeToLog("HTMLComponents2.getMobileMenuHTML(): Exception: "+e1.getMessage()+" for row: "+row);
			} catch(Exception e) {
				
			}
		}
		return newPair;
	}
	
	/**
	 * Each pair holds the label first and the URL second.
	 */
	public static String getMobileMenuHTML( UserSession userSession, ArrayList<Pair> menuPairs) {
		String html = "";
		html += "<ul class=\"mobileMenu\">";
		for(int i=0; i< menuPairs.size(); i++){
			html += "<li><a class=\"menubutton\" href=\"" + menuPairs.get(i).get(1) + "\" >";
			html += menuPairs.get(i).get(0);
			html += "</a></li>";
		}
		html += "</ul>";
		return html;
	}
		
	public static String getDetailInstallmentHTML(UserSession userSession, int vendorArticleID, float unitPrice)throws NumberFormatException, SQLException {
		
		return getDetailInstallmentHTML(userSession, vendorArticleID,unitPrice,null);
	}
		
	/**
	 * Each option holds months, deposit percent, monthly rate factor and title, in that order.
	 */
	public static String getDetailInstallmentHTML(UserSession userSession, int vendorArticleID, float unitPrice, String productDescription)throws NumberFormatException, SQLException {
		
		boolean debug = false;
		
		Connection conn= null;
		ArrayList<Quad> installamentOptions = new ArrayList<Quad>() ;
		
		String html = "";
		
		try {
			conn = userSession.getWebSite().getConnection();
			if (conn != null) {
				
				installamentOptions = ArticleDetail.getInstallmentPaymentOptions(conn,userSession,vendorArticleID);
				if (debug) userSession.getWebSite().writeToLog("getDetailInstallmentHTML :"+installamentOptions);

			}
		} catch (Exception e) {
			userSession.getWebSite().writeToLog(e);
		} finally {
			try {
				userSession.getWebSite().releaseConnection(conn);
			} catch (Exception e) {}					
		}
		
		
		for (int i=0; i<installamentOptions.size(); i++){
			
			html += "<ul class=\"installmentotpion\"><li class=\"installmentTitle\">"+installamentOptions.get(i).get(3)+"</li>";
			
			html += "<li class=\"installmentDescription\">";
			// Monthly amount is (price minus deposit) times the factor. For example, a price of
			// 1200 with a 10% deposit leaves 1080, and a factor of 0.05 gives 54 per month.
			html	+= " Just <span class=\"financePrice\">"+userSession.convertAndFormatPrice((unitPrice-(unitPrice*(Double)installamentOptions.get(i).get(1)/100))*(Float)installamentOptions.get(i).get(2))+"</span> per month";
			html += " <span class=\"financeMonths\">for "+installamentOptions.get(i).get(0)+" months </span></li>";
			html	+= "<li class=\"installmentDeposit\"><span class=\"finanaceDeposit\">"+userSession.convertAndFormatPrice(unitPrice*(Double)installamentOptions.get(i).get(1)/100)+"</span> Deposit required</li>";
			html += "<li class=\"installmentMessage\"> ";
			
			// A factor no greater than 1/months repays only the amount borrowed. With 12 months, a
			// factor of about 0.0833 counts as interest free.
			if(Float.parseFloat((installamentOptions.get(i).get(2).toString().trim())) >(1/Float.parseFloat((installamentOptions.get(i).get(0).toString().trim()))) )html += "Finance charges apply";
			else html += "Interest Free Finance";
			// The "%" is taken out of the title before it goes into the query string.
			if(productDescription != null)html += "<li class=\"installmentApply\"><a href=\"" + escapeAttribute("host.jsp?pg=cust/instalmentss1.html&financeOption="+installamentOptions.get(i).get(3).toString().replace("%","")+"&productDesc="+productDescription+"&productPrice="+unitPrice) + "\"><span>Apply Now</span></a></li>";
			
			html += "</li></ul>";
		}
		
		return html;
	}
	
	/**
	 * Returns "" for null. The five characters that could end or break a double-quoted attribute
	 * are replaced with entities. An "&" in an href becomes "&amp;", which the browser reads back
	 * as "&".
	 */
	private static String escapeAttribute(String value) {
		if (value == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
