/*
 * Builds the browser-side Google Analytics script: a fixed header that loads the tracker and
 * records a page view, an e-commerce transaction with one item call per basket line on the
 * thank-you page, and a footer. shoppingBasketUpdated records the transaction and items with
 * [$REF$] and [$OT$] placeholders for order reference and total. getScript fills those
 * placeholders from the request's ref and ot parameters when the page renders. The pending
 * transaction and item text are cleared once rendered, so an order is reported a single time.
 */
package co.obvanex.model.website.tracking;

import co.obvanex.model.TransactionManager;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.model.website.ShoppingBasket;
import co.obvanex.model.website.UserSession;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DecimalFormat;

import javax.servlet.http.HttpServletRequest;
import javax.swing.table.DefaultTableModel;

public class GoogleAnalytics implements TrackingAgent {

	TrackingController trackingController = null;
	
	String pageTrackingCodeBlockHeader = null;
	String pageTrackingCodeBlockFooter = null;
	/**
	 * Null means no transaction is pending; getScript adds the transaction section only when this
	 * is set.
	 */
	String transactionTrackingCodeBlock = null;
	/**
	 * Accumulates one _addItem call per basket line, each ending in a newline.
	 */
	String transactionLineTrackingCodeBlock = "";
	
	/**
	 * Inserted into the header script as given.
	 */
	String googleAnalyticsAccountCode = null;
    private final DecimalFormat df = new DecimalFormat("#0.00");
	
	public GoogleAnalytics(TrackingController trackingController, String googleAnalyticsAccountCode) {
		this.trackingController = trackingController;
		this.googleAnalyticsAccountCode = googleAnalyticsAccountCode;
		
		// The header opens a try block that the footer closes, so the two must always be emitted
		// together; a page view is recorded on every render.
		pageTrackingCodeBlockHeader = "<script type=\"text/javascript\">" +
				  	"var gaJsHost = ((\"https:\" == document.location.protocol) ? \"https://ssl.\" : \"http://www.\"); " +
				  	"document.write(unescape(\"%3Cscript src='\" + gaJsHost + \"google-analytics.com/ga.js' type='text/javascript'%3E%3C/script%3E\"));" +
				  "</script>" +
				  "<script type=\"text/javascript\"> " +
				  "try{" +
				  	" var pageTracker = _gat._getTracker(\"" + googleAnalyticsAccountCode + "\"); " +
				  	"pageTracker._trackPageview(); ";
	  pageTrackingCodeBlockFooter = "} catch(err) {} " +
	  							"</script>";
	}

	/**
	 * Clears any earlier items so lines from a previous basket do not carry over, which means it
	 * must run before addItem for the same basket. All values are placed between quotes as given.
	 */
	public void addTrans(String orderId,
			String affiliation,
			String total,
			String tax,
			String shipping,
			String city,
			String county,
			String country) {
		transactionTrackingCodeBlock = null;
		transactionLineTrackingCodeBlock = "";
		transactionTrackingCodeBlock = "pageTracker._addTrans( \"" + orderId + "\"," +
				"\"" + affiliation + "\"," +
				"\"" + total + "\"," +
				"\"" + tax + "\"," +
				"\"" + shipping + "\"," +
				"\"" + city + "\"," +
				"\"" + county + "\"," +
				"\"" + country + "\");";
	}

	/**
	 * Escapes code, description and category text, while orderId, price and quantity are inserted
	 * as given.
	 */
	public void addItem(String orderId,
			String vendorArticleCode,
			String shortDescription,
			String parentCategory,
			String price,
			String  quantity) {
		transactionLineTrackingCodeBlock += "pageTracker._addItem( \"" + orderId + "\"," +
										    "\"" + escapeForScript(vendorArticleCode) + "\"," +
										    "\"" + escapeForScript(shortDescription) + "\"," +
										    "\"" + escapeForScript(parentCategory) + "\"," +
										    "\"" + price + "\"," +
										    "\"" + quantity + "\"" +
										    "); \n";
	}

	@Override
	public String getScript(HttpServletRequest request, boolean isThankYouPage) {
		String script = "";
		script += pageTrackingCodeBlockHeader;
		if(isThankYouPage && transactionTrackingCodeBlock != null) {
			script += "\n" + transactionTrackingCodeBlock + "\n";
			script += transactionLineTrackingCodeBlock;
			script += "pageTracker._trackTrans(); \n";

			String orderRef = escapeForScript(request.getParameter("ref"));
			String orderTotal = escapeForScript(request.getParameter("ot"));
			script = StringHelper.replace(script, "[$REF$]", orderRef);
			script = StringHelper.replace(script, "[$OT$]", orderTotal);
			
			// Clearing here keeps a reload of the thank-you page from reporting the order again.
			transactionTrackingCodeBlock = null;
			transactionLineTrackingCodeBlock = "";
		}
		script += pageTrackingCodeBlockFooter + "\n";
		return script;
	}

	// escapes request values placed inside javascript string literals
	private static String escapeForScript(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r").replace("<", "\\x3C").replace(">", "\\x3E");
	}

	@Override
	public void shoppingBasketUpdated(UserSession userSession) {
		ShoppingBasket sb = userSession.getShoppingBasket();
		// orderId, affiliation, total, tax, shipping, city, state, country 
	    addTrans("[$REF$]",
		    userSession.getWebSite().getWebSiteBaseURL(),
		    "[$OT$]",
		    "0",
		    "0",
		    "",
		    "",
		    "");
		// With no basket or table model, the transaction is still recorded but has no items.
		if (sb != null && sb.getConsoleTableModel() != null) {
			DefaultTableModel tableModel = sb.getConsoleTableModel();
			for (int i = 0; i < tableModel.getRowCount(); i++) {
				int vaId = TransactionManager.getIntValueAt(tableModel, i, 6);
				String masterCode = TransactionManager.getStringValueAt(tableModel, i, 0);
				String variationDescription = TransactionManager.getStringValueAt(tableModel, i, 1);
				String masterDescription = variationDescription;
				Connection conn = null;
				Statement stmt = null;
				try {
					conn = userSession.getWebSite().getConnection();

					String sql = "select mai.master_vendor_article_id, va.short_description, va.vendor_article_code" +
								" from master_article_index mai, vendor_article va" +
								" where mai.master_vendor_article_id = va.vendor_article_id" +
								" and mai.vendor_article_id = " + vaId +
								" and mai.root_vendor_article_id = " + userSession.getWebSite().getRootId();
					stmt = conn.createStatement();
					ResultSet rs = stmt.executeQuery(sql);
					if (rs.next()) {
						masterDescription = rs.getString(2);
						masterCode = rs.getString(3);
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
				// Price comes from column 4 and quantity from column 2, and the price is formatted
				// to two decimals.
				float price = TransactionManager.getFloatValueAt(tableModel, i, 4);
				int qty = TransactionManager.getIntValueAt(tableModel, i, 2);
				// The variation text is passed as the category: it becomes "" when it equals the
				// master description, and loses a "master: " prefix, so "Shirt: Blue" under master
				// "Shirt" becomes "Blue".
				if (variationDescription.equals(masterDescription)) {
					variationDescription = "";
				}
				if (variationDescription.indexOf(masterDescription + ": ") > -1) {
					variationDescription = StringHelper.replace(variationDescription, masterDescription + ": ", "");
				}
	            addItem("[$REF$]",
	            		masterCode,
	            		masterDescription,
	            		variationDescription,
	            		df.format(price),
	            		qty + "");
			}
		}
	}
}
