/*
 * Collects one review-request row per basket line when the basket changes, then on the thank-you
 * page sends each row to the Feefo sale-entry endpoint as URL query parameters. It logs a masked
 * copy of each request and clears the rows, so each basket is sent once. Product codes and
 * descriptions come from a database lookup that prefers manufacturer code, then barcode, then
 * vendor article code. Rating markup uses the count and average from Feefo's XML feed, and those
 * two values are cached in master_article_index whenever they change. The rows live in postData,
 * which shoppingBasketUpdated fills through addTransLine and getScript consumes, so a basket
 * update must come before the thank-you page for anything to be sent.
 */
package co.obvanex.model.website.tracking;

import co.obvanex.model.TransactionManager;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.Triplet;
import co.obvanex.model.utils.helpers.HTMLHelper;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.model.website.ShoppingBasket;
import co.obvanex.model.website.UserSession;

import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.swing.table.DefaultTableModel;

public class Feefo implements TrackingAgent {

	/**
	 * Owning controller, used to reach the user session for database connections, logging and
	 * thank-you page data.
	 */
	TrackingController trackingController = null;
	
	String pageTrackingCodeBlockHeader = null;
	String pageTrackingCodeBlockFooter = null;
	String transactionTrackingCodeBlock = null;
	String transactionLineTrackingCodeBlock = "";
	
	/**
	 * A null login means Feefo is disabled for isFeefoEnabled; login and password are also copied
	 * into every posted row as website and password.
	 */
	public String feefoLogin = null;
	public String feefoPassword = null;
	
	/**
	 * One parameter map per basket line; it is replaced wholesale on each basket update and set to
	 * null once getScript has sent it.
	 */
	ArrayList<HashMap<String, String>> postData = null;
	
	public Feefo(TrackingController trackingController, String feefoLogin, String feefoPassword) {
		this.trackingController = trackingController;
		this.feefoLogin = feefoLogin;
		this.feefoPassword = feefoPassword;
		postData = new ArrayList<HashMap<String, String>>();
	}

	/**
	 * customerEmail and customerName are not stored here; getScript adds email and name from the
	 * thank-you page data and request instead.
	 */
	public void addTransLine(String itemRef,
			String customerEmail,
			String customerName,
			String transactionDate,
			String description,
			String feedbackdate,
			String currency,
			String amount,
			String testing) {
		
		// Only non-null arguments become keys, so getScript's loop never URL-encodes a null value,
		// which would throw.
		HashMap<String, String> postDataRow = new HashMap<String, String>();
		if (feefoLogin != null) {
			postDataRow.put("website", feefoLogin);
		}
		if (feefoPassword != null) {
			postDataRow.put("password", feefoPassword);
		}
		if (transactionDate != null) {
			postDataRow.put("date", transactionDate);
		}
		if (description != null) {
			postDataRow.put("description", description);
		}
		if (itemRef != null) {
			postDataRow.put("itemref", itemRef);
		}
		if (feedbackdate != null) {
			postDataRow.put("feedbackdate", feedbackdate);
		}
		if (currency != null) {
			postDataRow.put("currency", currency);
		}
		if (amount != null) {
			postDataRow.put("amount", amount);
		}
		if (testing != null) {
			postDataRow.put("testing", testing);
		}
		postData.add(postDataRow);
	}

	@Override
	public String getScript(HttpServletRequest request, boolean isThankYouPage) {
		if(isThankYouPage && postData != null && postData.size() > 0) {
			for (int i = 0; i < postData.size(); i++) {
				HashMap<String, String> postDataRow = postData.get(i);
				try {
					// The customer's name is taken from the request parameter "ch".
					String customerName = request.getParameter("ch");
					// The order reference is the thank-you page transaction id prefixed with P, so
					// id 1234 becomes P1234.
					String orderRef = "P" + trackingController.getUserSession().getThankYouPageAttribs().getPpTransId();
					String orderTotal = "" + trackingController.getUserSession().getThankYouPageAttribs().getAuthorisedAmount();
					String customerEmail = trackingController.getUserSession().getThankYouPageAttribs().getQuickpayEmailAddress();
					if (orderRef != null) {
						postDataRow.put("orderref", orderRef);
					}
					if (customerEmail != null) {
						postDataRow.put("email", customerEmail);
					}
					if (customerName != null) {
						postDataRow.put("name", customerName);
					}

					// The site's BCC address is URL-encoded into the base URL; if it is null the
					// encode call throws and this row is only logged.
					String postUrl = "https://www.feefo.com/feefo/entersaleremotely.jsp?email=" + URLEncoder.encode(trackingController.getUserSession().getWebSite().getEmailBCC(), "UTF-8");
					String logUrl = postUrl;
					// Keys come from a HashMap, so parameter order is unspecified; values are
					// URL-encoded and keys are appended as they are.
					Iterator<String> iterData = postDataRow.keySet().iterator();
					while(iterData.hasNext()) {
						String key = iterData.next();
						String value = postDataRow.get(key);
						value = URLEncoder.encode(value, "UTF-8");
						postUrl += "&" + key + "=" + value;
						// keep the password out of the log
						logUrl += "&" + key + "=" + ("password".equals(key) ? "****" : value);
					}
					// The copy lets the password be masked for the log without touching
					// postDataRow.
					HashMap<String, String> logDataRow = new HashMap<String, String>(postDataRow);
					if (logDataRow.containsKey("password")) {
						logDataRow.put("password", "****");
					}
					trackingController.getUserSession().getWebSite().writeToLog("feefo data sent: " + logUrl);
					trackingController.getUserSession().getWebSite().writeToLog("    data: " + logDataRow);
					// The remote response body is only logged; its content does not affect what
					// this method returns.
					StringBuffer sb = HTMLHelper.readHostedHTMLFile(postUrl, 1000, 5000);
					trackingController.getUserSession().getWebSite().writeToLog("    result: " + sb);
				} catch(Exception e) {
					// A failure on one row is logged and the loop goes on to the next row.
					trackingController.getUserSession().getWebSite().writeToLog(e);
				}
			}
			// Clearing the rows means a reload of the thank-you page sends nothing until
			// shoppingBasketUpdated rebuilds the list.
			postData = null;
		}
		return "";
	}

	@Override
	public void shoppingBasketUpdated(UserSession userSession) {
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		DecimalFormat df = new DecimalFormat("#0.00");
		
		// initialise the post data ArrayList
		postData = new ArrayList<HashMap<String, String>>();
		
		ShoppingBasket sb = userSession.getShoppingBasket();
		// Testing is flagged only when the site's test mode is "100"; otherwise it is null and the
		// parameter is left out. getTestMode must not return null here.
		String testMode = userSession.getWebSite().getTestMode().equals("100") ? "true" : null;
		
		DefaultTableModel tableModel = sb.getConsoleTableModel();
		for (int i = 0; i < tableModel.getRowCount(); i++){
			int vaId = TransactionManager.getIntValueAt(tableModel, i, 6);
			String qtyPrice = df.format(TransactionManager.getFloatValueAt(tableModel, i, 5));

			Pair pair = getBestProductCodeAndDescription(vaId);			
			// When the lookup finds nothing, the code falls back to the id as text and the
			// description stays null, so no description is sent.
			String productCode = pair == null ? vaId + "" : (String)pair.get(0);
			String productDescription = pair == null ? null : (String)pair.get(1);
            addTransLine(productCode,
            		userSession.getLoggedInCustomerEmailAddress(),
            		userSession.getLoggedInCustomerName(),
            		sdf.format(new Date()),
            		productDescription,
            		sdf.format(new Date()),
            		userSession.getCurrencyAbbrev(),
            		qtyPrice,
            		testMode);
		}
	}
	
	/**
	 * Same fallback as the basket update: the vendor article id as text when no code and
	 * description pair is found.
	 */
	public String getBestProductCode(int vendorArticleId) {
		Pair pair = getBestProductCodeAndDescription(vendorArticleId);
		if (pair == null) {
			return vendorArticleId + "";
		}
		return (String)pair.get(0);
	}
	
	/**
	 * Joins the article's index entry to both its own vendor_article row and its master's row, and
	 * takes each code from the master unless the master's value is null. Only the first row for
	 * the site's root id is read. Returns null when there is no row, when the query fails, or when
	 * the short description is null. The statement is closed before the connection is released,
	 * and errors from closing are ignored.
	 */
	public Pair getBestProductCodeAndDescription(int vendorArticleId) {
		UserSession userSession = trackingController.getUserSession();
		String productDescription = null;
		String productCode = null;
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = userSession.getWebSite().getConnection();

			String sql = "select " +
						"mai.master_vendor_article_id," +
						" case when vamaster.manufacturer_code is null then va.manufacturer_code else vamaster.manufacturer_code end," +
						" case when vamaster.barcode is null then va.barcode else vamaster.barcode end," +
						" case when vamaster.vendor_article_code is null then va.vendor_article_code else vamaster.vendor_article_code end," +
						" va.short_description" +
						" from master_article_index mai, vendor_article vamaster, vendor_article va" +
						" where mai.vendor_article_id = va.vendor_article_id" +
						" and mai.master_vendor_article_id = vamaster.vendor_article_id" +
						" and mai.vendor_article_id = " + vendorArticleId +
						" and mai.root_vendor_article_id = " + userSession.getWebSite().getRootId();
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next()) {
				String manufacturerCode = rs.getString(2);
				String barcode = rs.getString(3);
				String vendorArticleCode = rs.getString(4);
				// Whitespace-only codes count as missing and fall through to the next choice; if
				// all three are missing, the id as text is used, so manufacturer "  " with barcode
				// "5012345" gives "5012345".
				if (manufacturerCode != null && manufacturerCode.trim().equals("")) manufacturerCode = null;
				if (barcode != null && barcode.trim().equals("")) barcode = null;
				if (vendorArticleCode != null && vendorArticleCode.trim().equals("")) vendorArticleCode = null;
				
				// set the best product code in order of preference. Ie. if we have a manufacturer code, use that
				// else if we have a barcode use that, else the vendor article code.
				productCode = manufacturerCode != null ? manufacturerCode : barcode != null ? barcode : vendorArticleCode != null ? vendorArticleCode : vendorArticleId + "";
				productDescription = rs.getString(5);
			}
		} catch(Exception ee) {
			userSession.getWebSite().writeToLog(ee);
		} finally {
			try {
	            if (stmt != null) {
	            	stmt.close();
	            }
			} catch (Exception ee) {}
            if (conn != null) {
            	userSession.getWebSite().releaseConnection( conn );
            }
		}
		// A code without a description counts as not found, so callers use their own fallback.
		if (productCode == null || productDescription == null) {
			return null;
		}
		return new Pair(productCode, productDescription);
	}

	/**
	 * Enabled means a Feefo agent is registered with a non-null login; if no agent exists the null
	 * dereference is caught and the result is false, and so is a failed cast.
	 */
	public static boolean isFeefoEnabled(UserSession userSession) {
		boolean feefoEnabled = false;
		try {
			feefoEnabled = ((Feefo)userSession.getTrackingController().feefo).feefoLogin != null;
		} catch(Exception ee) {
			feefoEnabled = false;
		}
		return feefoEnabled;
	}
	
	/**
	 * Reads the cached count and average (0 when there is no row), fetches the live rating, writes
	 * the cache back and commits only if either value changed, then wraps the rating bar in a link
	 * that opens a popup. Returns "" when the rating lookup gives null or anything throws,
	 * including a null description or image URL reaching URLEncoder.
	 */
	public String getFeefoRatingHTML(int vendorArticleId, String imageUrl, String shortDescription, String fullDescription) {
		String html = "";
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = trackingController.getUserSession().getWebSite().getConnection();
			stmt = conn.createStatement();
			int cachedNumReviews = 0;
			int cachedAverage = 0;
			ResultSet rs = stmt.executeQuery("select cache_ratings_count, cache_ratings_average from master_article_index where master_vendor_article_id = " + vendorArticleId);
			if (rs.next()) {
				cachedNumReviews = rs.getInt(1);
				cachedAverage = rs.getInt(2);
			}
			
			 // code, count, rating
			Triplet triplet = getFeefoRating(vendorArticleId);
			if(triplet == null) return html;
			String productCode = (String)triplet.get(0);
			int numReviews = (Integer)triplet.get(1);
			int average = (Integer)triplet.get(2);
			
			// Comparing first avoids a database write and commit on each render when nothing
			// changed.
			if (numReviews != cachedNumReviews ||
					average != cachedAverage) {
				stmt.executeUpdate("update master_article_index set cache_ratings_count = " + numReviews + ", cache_ratings_average = " + average + " where master_vendor_article_id = " + vendorArticleId);
				conn.commit();
			}
			
			html = "<a href=\"" +
					"http://www.feefo.com/feefo/viewvendor.jsp?" +
					"logon=" + URLEncoder.encode(feefoLogin, "UTF-8") +
					"&vendorref=" + URLEncoder.encode(productCode, "UTF-8") +
					"&mode=Product" +
					"&name=" + URLEncoder.encode(shortDescription, "UTF-8") +
					"&description=" + URLEncoder.encode(fullDescription, "UTF-8") +
					"&imageurl=" + URLEncoder.encode(imageUrl, "UTF-8") + "\"" +
					" onclick=\"window.open(this.href,'Feefo','width=800,height=600,scrollbars,resizable');return false;\">";
			// includeText is true here, so the review-count text appears under the bar.
			html += getFeefoRatingHTML(numReviews, average, true);
			html += "</a>";
		} catch(Exception ee) {
			trackingController.getUserSession().getWebSite().writeToLog(ee);
		} finally {
			try {
				if(stmt != null) stmt.close();
			} catch(Exception ee2) {
			}
			trackingController.getUserSession().getWebSite().releaseConnection(conn);
		}
		return html;
	}
	
	/**
	 * The fill width is averageRating used directly as a CSS percentage, so 80 gives width:80%;
	 * the text reads "(1 review)" for one and "(3 reviews)" or "(0 reviews)" otherwise.
	 */
	public String getFeefoRatingHTML(int numRatings, int averageRating, boolean includeText) {
		String html = "<div class=\"productrating\" title=\"Independent reviews by Feefo\">" +
                  "<div class=\"ratingbar\">" +
                        "<div style=\"width:" + averageRating  + "%\"></div></div>"
                        + (!includeText ? "" : 
                        	"<div class=\"ratingbartext\">" +
                                "(" + numRatings + " review" + (numRatings == 1 ? "" : "s") + ")</div>"
                        ) + "</div>";
		return html;
	}

	/**
	 * Returns null only when the product lookup fails. Otherwise it returns code, count and
	 * average, with count and average left at 0 when the fetch or parse fails. The code is set
	 * before the fetch, so a failed fetch still returns it.
	 */
	public Triplet getFeefoRating(int vendorArticleId) {

		int count = 0;
		int average = 0;
		String productCode = "";
		String mode = "product";
		
		try {
			Pair pair = getBestProductCodeAndDescription(vendorArticleId);			
			if (pair == null) {
				return null;
			}
			productCode = (String)pair.get(0);
			
			// get the product data xml file from feefo.
			String xmlFilename = "http://www.feefo.com/feefo/xmlfeed.jsp?logon=" + feefoLogin + "&vendorref=" + productCode + "&limit=100&mode=" + mode;
			StringBuffer sb = HTMLHelper.readHostedHTMLFile(xmlFilename, 1000, 1000, 300);
			
			// simplistic xml parsing to get the review count and average rating.
			String countStr = sb.substring(sb.indexOf("<COUNT>") + 7, sb.indexOf("</COUNT>"));
			String averageStr = sb.substring(sb.indexOf("<AVERAGE>") + 9, sb.indexOf("</AVERAGE>"));
			// A value that passes the number check but does not parse as an int leaves 0; a count
			// that parsed is kept even if the average fails.
			if (StringHelper.isNumber(countStr)) {
				try {
					count = Integer.parseInt(countStr);
				} catch(NumberFormatException nfe) {
					count = 0;
				}
			}
			if (StringHelper.isNumber(averageStr)) {
				try {
					average = Integer.parseInt(averageStr);
				} catch(NumberFormatException nfe) {
					average = 0;
				}
			}
		} catch(Exception ee2) {
			trackingController.getUserSession().getWebSite().writeToLog(ee2);
		}
		return new Triplet(productCode, count, average);
	}
}
