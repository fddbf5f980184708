/*
 * Builds outgoing e-mail text from stored templates by replacing "$ir." placeholder tokens with
 * website, customer and transaction values read from the database. An instance loads a subject and
 * HTML body by template name in its constructor, lets callers substitute text with replace, and
 * send passes both to the HtmlMail base before sending. The static path works on a Triplet of
 * subject, HTML and plain text: getEmailText fills token groups chosen by codes in the template's
 * supports string, clearIfStatement keeps or drops "#IF" blocks, and buildShoppingBasketLines
 * expands a per-item line format for every cart row. saveEmailTemplate writes a template file
 * under the site's editor folder, PreviewMessage renders a template against a real transaction and
 * can save or mail it, and postJSONToRest is a standalone JSON POST helper.
 */
package co.obvanex.model.website.utils;

import co.obvanex.model.TransactionManager;
import co.obvanex.model.utils.Quad;
import co.obvanex.model.utils.Triplet;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.model.website.ArticleDetail;
import co.obvanex.model.website.ShoppingBasket;
import co.obvanex.model.website.UserSession;
import co.obvanex.model.website.WebDiscountManager;
import co.obvanex.model.website.WebSite;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.VendorArticleClsfn;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Instance use keeps the raw template text in txtSubject and txtMessage; both stay null when no
 * row matches or the query fails, and send passes them to the base class as they are.
 */
public class Email extends HtmlMail implements Serializable {

	private static final long serialVersionUID = 9044483040566466103L;
	/**
	 * Prepended to every key given to replaceTemplateCharacter, so a template writes
	 * "$ir.websitename" to receive the value for key "websitename".
	 */
	public static final String irPrefixString = "$ir.";
	/**
	 * Prefix of a conditional block written as #IFname${...}$, which clearIfStatement keeps or
	 * removes.
	 */
	public static final String irIfPrefixString = "#IF";
	String txtMessage, txtSubject;
	WebSite website;
	
	/**
	 * Only the first matching row is used. The connection is locked while in use and released in
	 * finally on every path, including the early returns. Exceptions are printed and logged rather
	 * than rethrown, so construction can succeed with null text.
	 */
	public Email(WebSite website, String templateName) throws SQLException {
		
		this.website = website;
		Connection conn = website.getConnection();
		
		synchronized (conn) {
			try {
				PreparedStatement stmt;
				stmt = conn.prepareStatement("SELECT * FROM EmailTemplates WHERE txtName=?");
				stmt.setString(1, templateName);
				ResultSet rs = stmt.executeQuery();
				
				if (rs.next()){
					txtMessage = rs.getString("txtMessage");
					txtSubject = rs.getString("txtSubject");
					rs.close();
					stmt.close();
					return;
				}
				rs.close();
				stmt.close();
			}
			catch (Exception e){
				e.printStackTrace();
				website.writeToLog(e);
				return;
			}
			finally{
				website.releaseConnection(conn);
			}	
			return;
		}
	}
	
	
	/**
	 * Applies the same find/replace pair to subject and message; it must run before send, because
	 * send copies the fields into the base class.
	 */
	public void replace(String find, String replace){
		txtSubject = StringHelper.replace(txtSubject, find, replace);
		txtMessage = StringHelper.replace(txtMessage, find, replace);
	}
	
	/**
	 * Pushes the current subject and message into HtmlMail and sends through host "localhost",
	 * returning whatever the base send returns.
	 */
	public String send()
	{
		setSubject(this.txtSubject);
		setHtmlBody(this.txtMessage);
		return send("localhost");
	}
	
	/**
	 * Mutates and returns the Triplet passed in. Example: find "websitename" becomes
	 * "$ir.websitename", and every occurrence in subject, HTML and plain text is replaced. A null
	 * replacement becomes "", so the token simply disappears; an empty find returns the template
	 * unchanged.
	 */
	public static Triplet replaceTemplateCharacter(Triplet template, String find, String replace){
		if (replace == null)
			replace = "";
		if (find.equals("") || find == null)
			return template;
		find = irPrefixString + find;
		template.set(((String) template.get(0)).replace(find, replace), ((String) template.get(1)).replace(find, replace), ((String) template.get(2)).replace(find, replace));
		return template;
	}
	
	/**
	 * Example with find "transactionIsDiscounted": "A#IFtransactionIsDiscounted${Saved}$B" gives
	 * "ASavedB" when status is true and "AB" when false. String.replace removes all identical
	 * copies of a block in one pass, and the ten-pass cap ends the loop even when the found text
	 * never forms a block that the replace can match.
	 */
	public static String clearIfStatement(String template, String find, boolean status){	
		find = irIfPrefixString + find;
		int maxloop = 10;
		while (template.indexOf(find) > -1 && maxloop > 0){
			maxloop--;
			// The block body is extracted with nesting balanced, so a block may contain inner
			// ${...}$ sections.
			String subString = calcTemplateSubString(template, template.indexOf(find), "${", "}$");
			if (status){
				//there are discounts so just show the statement (remove ${ and }$
				template = template.replace(find+"${"+subString+"}$", subString);
			}else{
				//remove the entire statement
				template = template.replace(find+"${"+subString+"}$", "");	
			}
		}
		return template;
	}

	/**
	 * Resolves the same block in subject, HTML and plain text and stores the three results back
	 * into the Triplet passed in.
	 */
	public static Triplet clearIfStatement(Triplet template, String find, boolean status){
		template.set(clearIfStatement((String) template.get(0), find, status), 
				clearIfStatement((String) template.get(1), find, status),
				clearIfStatement((String) template.get(2), find, status));
		return template;
	}
	
	/**
	 * The template Quad holds subject, HTML, plain text and supports. When it is missing or its
	 * subject is null, four empty strings are passed on, and the full overload then returns null.
	 */
	public static Triplet getEmailText(WebSite website,UserSession userSession, int customerId, int cartId, String templateName){
		Quad template = website.getEmailTemplate(templateName);
		String subject = "";
		String htmltext = "";
		String plaintext = "";
		String supports = "";
		if (template != null && template.get(0) != null){
			subject = (String)template.get(0);
			htmltext = (String)template.get(1);
			plaintext = (String)template.get(2);
			supports = (String)template.get(3);
		}
		return getEmailText(website, userSession, customerId, cartId, templateName, subject, htmltext, plaintext, supports);
	}

	public static Triplet getEmailText(WebSite website,UserSession userSession, int customerId, int cartId, String templateName, String subject, String htmltext, String plaintext, String supports){
		// Passes incDiscount false, so discount rows are left out of generated item lists.
		return getEmailText(website,  userSession,  customerId,  cartId,  templateName,  subject,  htmltext,  plaintext,  supports, false);
	}
	
	/**
	 * Returns null unless all four template strings are non-empty. The supports string is searched
	 * for the codes "wi", "cu" and "tr", so any string containing those letters enables that token
	 * group. The sections run in a fixed order because the cart lookup can supply the customer id
	 * that the customer section needs. Each database section takes and releases its own
	 * connection, and a failure is logged, leaving that section's tokens unreplaced.
	 */
	public static Triplet getEmailText(WebSite website,UserSession userSession, int customerId, int cartId, String templateName, String subject, String htmltext, String plaintext, String supports, boolean incDiscount){
		Triplet emailText = null;
		Connection conn = null;
		Statement stmt = null;
		if (!(subject.equals("") || htmltext.equals("") || plaintext.equals("") || supports.equals(""))){
			emailText = new Triplet(subject, htmltext, plaintext);
			
			if (supports.indexOf("wi") > -1){ //set Website Identifier Values
				emailText = replaceTemplateCharacter(emailText, "websitename", website.getWebsiteName());
				emailText = replaceTemplateCharacter(emailText, "websiteurl", website.getWebSiteURL());
				// One Calendar instance feeds both the date and the time, so they describe the
				// same moment; time is written like "09:05".
				Calendar cal = Calendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				emailText = replaceTemplateCharacter(emailText, "websitedate", sdf.format(cal.getTime()));
				sdf = new SimpleDateFormat("HH:mm");
				emailText = replaceTemplateCharacter(emailText, "websitetime", sdf.format(cal.getTime()));
			}
			
			// Runs whatever the supports codes are. When only a cart is known, the customer comes
			// from transaction_hdr.object_id; if no row is found, customerId stays 0 and the
			// customer section is skipped.
			if (customerId == 0 && cartId > 0){
				try{
					conn = website.getConnection();
					stmt = conn.createStatement();
					
					String sql = "select object_id from transaction_hdr where transaction_id = " + cartId;
					
					ResultSet rs = stmt.executeQuery(sql);
					if (rs.next()){
						customerId = rs.getInt(1);
					}
				}catch(Exception e){
					website.writeToLog(e); 
				}finally{
					try{
						stmt.close();
					}catch(SQLException e){
						website.writeToLog(e); 
					}
					if (conn != null)
						website.releaseConnection(conn);
				}
			}

			
			// The group by yields one row with these columns: 1 name, 2 e-mail, 3 summed loyalty
			// points (0 when none), 4 billing address, 5 date of birth or "-", 6 mobile, else
			// telephone, else "-".
			if (supports.indexOf("cu") > -1 && customerId > 0){
				try{
					conn = website.getConnection();
					stmt = conn.createStatement();
					
					// In the address concat, empty parts are dropped and the rest are joined with
					// commas, so the parts "A", "", "C" give "A,C".
					String sql = " select cu.name, " +
								 "   max(cu.email_address), " +
								 "   case when sum(cus.loyalty_points) is null then 0 else sum(cus.loyalty_points) end, " +
								 "  concat( " +
								 "	case when max(a.address_line1) = '' then '' else max(a.address_line1) end, " +
								 "	case when max(a.address_line2) = '' then '' else concat(',', max(a.address_line2)) end, " +
								 "	case when max(a.address_line3) = '' then '' else concat(',', max(a.address_line3)) end, " +
								 "	case when max(a.county) = '' then '' else concat(',', max(a.county)) end, " +
								 "	case when max(a.post_code) = '' then '' else concat(',', max(a.post_code)) end, " +
								 "	case when max(a.country) = '' then '' else concat(',', max(a.country)) end " +
								 "  ), " +
								 "	case when max(cu.dob) is not null then max(cu.dob) else '-' end, " +
								 "	case when max(a.mobile) is not null and max(a.mobile) > 0 then max(a.mobile) else " +
								 "		case when max(a.telephone) is not null and max(a.telephone) >0 then max(a.telephone) else '-' end end " +
								 "  from customer cu  " +
								 "   left outer join address_clsfn ac on ac.object_id = cu.customer_id and ac.address_type_domain_id = 1051 and ac.address_clsfn_domain_id = 1071 " +
								 "   left outer join customer_site cus on cus.customer_id = cu.customer_id " +
								 "   left outer join address a on ac.address_id = a.address_id " +
								 "   where cu.customer_id = " + customerId + " group by 1; ";
								
					ResultSet rs = stmt.executeQuery(sql);
					if (rs.next()){
						emailText = replaceTemplateCharacter(emailText, "customername", rs.getString(1));
						emailText = replaceTemplateCharacter(emailText, "customeremail", rs.getString(2));
						emailText = replaceTemplateCharacter(emailText, "customerbilladdress", rs.getString(4));
						emailText = replaceTemplateCharacter(emailText, "customerloyalty", rs.getString(3));
						emailText = replaceTemplateCharacter(emailText, "customerdob", rs.getString(5));
						emailText = replaceTemplateCharacter(emailText, "customertelephone", rs.getString(6));
					}
					
				}catch(Exception e){
					website.writeToLog(e); 
				}finally{
					try{
						stmt.close();
					}catch(SQLException e){
						website.writeToLog(e); 
					}
					if (conn != null)
						website.releaseConnection(conn);
				}
			}
			
			if (supports.indexOf("tr") > -1 && cartId > 0){
				try{
					conn = website.getConnection();
					stmt = conn.createStatement();
					
					// Columns: 1 payment id, 2 item subtotal, 3 discount negated, 4 subtotal, 5
					// delivery, 6 VAT, 7 total, 8 payment received, 9 exchange rate, 10 item
					// count, 11 billing address, 12 delivery address, 13 currency id, 14 exchange
					// rate again, 15 discount percentage, 16 discount description, 17 VAT share of
					// delivery, 18 line discounts plus header discount plus payment. Column 17
					// with delivery 12 and domain_value 20 gives 12/120*20 = 2.
					String sql = " select th.payment_trans_id, " +
								 "   th.sub_total_items, " +
								 " th.discount_amount * -1, " +
								 " th.sub_total, " +
								 " th.delivery_charge, " +
								 " th.vat,th.total, " +
								 " th.total_payment_received, " +
								 " th.exchange_rate, " +
								 " th.num_items, " +
								 " concat(  " +
								 "          case when max(a1.address_line1) = '' then '' else max(a1.address_line1) end,  " +
								 "           case when max(a1.address_line2) = '' then '' else concat(',', max(a1.address_line2)) end, " +
								 "         case when max(a1.address_line3) = '' then '' else concat(',', max(a1.address_line3)) end,  " +
								 "          case when max(a1.county) = '' then '' else concat(',', max(a1.county)) end,  " +
								 "          case when max(a1.post_code) = '' then '' else concat(',', max(a1.post_code)) end,   " +
								 "       case when max(a1.country) = '' then '' else concat(',', max(a1.country)) end  " +
								 "  ), " +
								 " concat(  " +
								 "          case when max(a2.address_line1) = '' then '' else max(a2.address_line1) end,  " +
								 "           case when max(a2.address_line2) = '' then '' else concat(',', max(a2.address_line2)) end, " +
								 "         case when max(a2.address_line3) = '' then '' else concat(',', max(a2.address_line3)) end,  " +
								 "          case when max(a2.county) = '' then '' else concat(',', max(a2.county)) end,  " +
								 "          case when max(a2.post_code) = '' then '' else concat(',', max(a2.post_code)) end,   " +
								 "       case when max(a2.country) = '' then '' else concat(',', max(a2.country)) end  " +
								 "  ), " +
								 " th.currency_id, " +
								 " th.exchange_rate,  " +
								 " th.discount_percentage, " +
								 " case when th.discount_type_domain_id = 5260 then (select max(ds.description) from discount_scheme ds where ds.discount_scheme_id = th.discount_scheme_id) else (select max(domain_description) from domain_data where domain_id = th.discount_type_domain_id) end, " +
								 " case when th.vat > 0 then (th.delivery_charge/(100 + dd.domain_value)) * dd.domain_value else 0 end, " +
								 "(select sum(tlz.discount_amount) from transaction_line tlz where tlz.transaction_id = th.transaction_id) + th.discount_amount +th.total_payment_received " +
								 " from transaction_hdr  th  " +
								 " left outer join address_clsfn ac1 on ac1.object_id = th.transaction_id and ac1.address_clsfn_domain_id = 1072 and ac1.address_type_domain_id =1051 " +
								 " left outer join address_clsfn ac2 on ac2.object_id = th.transaction_id and ac2.address_clsfn_domain_id = 1072 and ac2.address_type_domain_id =1052 " +
								 " left outer join address a1 on ac1.address_id = a1.address_id " +
								 " left outer join address a2 on ac2.address_id = a2.address_id " +
								 " left outer join domain_data dd on dd.domain_id = 1061" +
								 " where  th.transaction_id =  " +cartId;
		
					ResultSet rs = stmt.executeQuery(sql);
					if (rs.next()){
					
						int currencyId = rs.getInt(13);
						
						// The discount comes back negated, so a header discount of 5 reads -5 and
						// counts as discounted; values within a penny of zero do not.
						boolean isDiscounted = (rs.getDouble(3) < -0.01);
						
						// round to whole pennies before cutting off the decimal part
						String pennyPrice = (double) Math.round(rs.getDouble(7) * 100d) + "";
						
						String currencySymbol = userSession.getCurrencySymbol(currencyId);
		
						// Math.round gives a long, and the double cast prints as, say, "1235.0";
						// cutting at '.' leaves "1235". A total of 12.345 therefore gives 1234.5,
						// rounded to 1235.
						pennyPrice = pennyPrice.substring(0, pennyPrice.indexOf('.'));
					
						// The link carries the unformatted double total and the cart id as query
						// parameters.
						String orderTrackingLink = website.getWebSiteURL() + "/tracking.jsp?oamnt=" + rs.getDouble(7)+ "&id=" + cartId;
						
						// Reads the abbreviation column by its alias-qualified key on the same
						// connection; the trailing +"" turns a null into the text "null".
						String currencyCode = website.getPersistenceManager().getCurrency().getRow(conn, currencyId).get(website.getPersistenceManager().getCurrency().getAlias() + "." + "abbreviation") + "";
						//apply transaction template variables
						emailText = clearIfStatement(emailText, "transactionIsDiscounted", isDiscounted);
						emailText = replaceTemplateCharacter(emailText, "transactionpaymentid", "P" + rs.getString(1));
						emailText = replaceTemplateCharacter(emailText, "transactionitemtot", rs.getString(2));
						emailText = replaceTemplateCharacter(emailText, "transactionformatteddiscountamount", ArticleDetail.formatPrice(currencySymbol, rs.getDouble(3)));
						emailText = replaceTemplateCharacter(emailText, "transactiondiscountamount", ArticleDetail.formatPrice("", rs.getDouble(3)));
						emailText = replaceTemplateCharacter(emailText, "transcationtotal", "" + ArticleDetail.formatPrice("", rs.getDouble(7)));
						emailText = replaceTemplateCharacter(emailText, "transactiondelivery", "" + ArticleDetail.formatPrice("", rs.getDouble(5)));
						emailText = replaceTemplateCharacter(emailText, "transactiondelvat", "" + ArticleDetail.formatPrice("", rs.getDouble(17)));
						emailText = replaceTemplateCharacter(emailText, "transactiondelNET", "" + ArticleDetail.formatPrice("", rs.getDouble(5) - rs.getDouble(17)));
						emailText = replaceTemplateCharacter(emailText, "transcationpennytotal", pennyPrice + "");
						emailText = replaceTemplateCharacter(emailText, "transactionformattedsubtot", ArticleDetail.formatPrice(currencySymbol, rs.getDouble(4)) );
						emailText = replaceTemplateCharacter(emailText, "transactionformatteddelivery", ArticleDetail.formatPrice(currencySymbol, rs.getDouble(5)) );
						emailText = replaceTemplateCharacter(emailText, "transactionformattedvat", ArticleDetail.formatPrice(currencySymbol, rs.getDouble(6)) );
						emailText = replaceTemplateCharacter(emailText, "transactionformattedtotal", ArticleDetail.formatPrice(currencySymbol, rs.getDouble(7)) );
						emailText = replaceTemplateCharacter(emailText, "transactionformattedpaymenttotal", ArticleDetail.formatPrice(currencySymbol, rs.getDouble(8)) );
						emailText = replaceTemplateCharacter(emailText, "transactionexchangerate", rs.getString(9));
						emailText = replaceTemplateCharacter(emailText, "transactionitems", rs.getString(10));
						emailText = replaceTemplateCharacter(emailText, "transactionbilladdress", rs.getString(11));
						emailText = replaceTemplateCharacter(emailText, "transactiondeladdress", rs.getString(12));
						// The "%" is always appended, so a null percentage prints as "null%".
						emailText = replaceTemplateCharacter(emailText, "transactiondiscountpercentage", rs.getString(15)+"%");
						emailText = replaceTemplateCharacter(emailText, "transactiondiscountdescription", rs.getString(16));
						emailText = replaceTemplateCharacter(emailText, "transactionordertrackinglink", orderTrackingLink);
						emailText = replaceTemplateCharacter(emailText, "transactioncartid", cartId + "");
						emailText = replaceTemplateCharacter(emailText, "paymentCurrencyCode", currencyCode);
						emailText = replaceTemplateCharacter(emailText, "transactionalldiscounts", rs.getDouble(18) + "");					
						// One timestamp serves both the visible token and the hash input, so the
						// two always agree.
						String timestamp = getTimestamp();
						emailText = replaceTemplateCharacter(emailText, "paymenttimestamp", timestamp);
						// Only the HTML part is searched for the hash block, which holds
						// "merchantid, secret" split at the first comma and trimmed. The hash is
						// SHA-1 of (SHA-1 of "timestamp.merchant.cartId.pennyPrice.currencyCode")
						// + "." + secret. The replacement key gets the "$ir." prefix, so the
						// template must write "$ir.paymentGlobalIrisHash${...}$"; without a comma
						// the block is left in place.
						if (((String) emailText.get(1)).indexOf("paymentGlobalIrisHash${") > -1){
							String secret = calcTemplateSubString((String) emailText.get(1), ((String) emailText.get(1)).indexOf("paymentGlobalIrisHash${"), "${","}$");
							if (secret.indexOf(",") > -1){
								String secretBlock = secret;
								String merchantid = secret.substring(0, secret.indexOf(",")).trim();
								secret = secret.substring(secret.indexOf(",") + 1).trim();
								String globalIrisHash = calcGlobalIrisSHA1(userSession, calcGlobalIrisSHA1(userSession, timestamp + "." + merchantid + "." + cartId + "." + pennyPrice + "." + currencyCode) + "." + secret);
								emailText = replaceTemplateCharacter(emailText, "paymentGlobalIrisHash${" + secretBlock + "}$", globalIrisHash);
							}
						}
						
						// These default line formats are used when the template has no custom list
						// block; both defaults are the same HTML-style line.
						String HTMLItemTemplate = "item:- $ir.transactionarticledescription $ir.transactionarticleformattedsaleprice <br/>";
						boolean customHTMLItemTemplate = false;
						boolean customplainItemTemplate = false;
						String plainItemTemplate = "item:- $ir.transactionarticledescription $ir.transactionarticleformattedsaleprice <br/>";
						
						// A custom format is read from the HTML part for the HTML list and from
						// the plain part for the plain list. The whole "$ir.name${format}$" block
						// is then replaced by the generated lines; without a block, the bare
						// "$ir.name" token is replaced using the default format.
						if (((String) emailText.get(1)).indexOf("transactionHTMLitemlist${") > -1){
							HTMLItemTemplate = calcTemplateSubString((String) emailText.get(1), ((String) emailText.get(1)).indexOf("transactionHTMLitemlist${"), "${","}$");
							customHTMLItemTemplate = true;
						}
						
						if (((String) emailText.get(2)).indexOf("transactionplainitemlist${") > -1){
							plainItemTemplate = calcTemplateSubString((String) emailText.get(2), ((String) emailText.get(2)).indexOf("transactionplainitemlist${"), "${","}$");
							customplainItemTemplate = true;
						}
						
						// The list is built on this section's open connection, so it must run
						// before finally releases it; column 14 is passed as the exchange rate.
						emailText = replaceTemplateCharacter(emailText, "transactionHTMLitemlist" + ((customHTMLItemTemplate)? "${" + HTMLItemTemplate + "}$" : ""), buildShoppingBasketLines(conn, userSession, cartId, rs.getFloat(14), currencyId, HTMLItemTemplate, incDiscount));
						emailText = replaceTemplateCharacter(emailText, "transactionplainitemlist" + ((customplainItemTemplate)? "${" + plainItemTemplate + "}$" : ""), buildShoppingBasketLines(conn, userSession, cartId, rs.getFloat(14), currencyId, plainItemTemplate, incDiscount));
					}
				}catch(Exception e){
					website.writeToLog(e); 
				}finally{
					try{
						stmt.close();
					}catch(SQLException e){
						website.writeToLog(e); 
					}
					if (conn != null)
						website.releaseConnection(conn);
				}
			}
			
		}
		return emailText;
	}
	
	/**
	 * Loads the cart's rows into a fresh ShoppingBasket through
	 * TransactionManager.openTransaction, then fills one copy of the format per product row and
	 * concatenates them. Columns used: 1 description, 2 quantity, 4 unit price, 5 quantity price,
	 * 6 vendor article id, 22 line VAT. Discount rows are added only when incDiscount is set, with
	 * just the description and quantity price filled. An exception returns the lines built before
	 * it.
	 */
	public static String buildShoppingBasketLines(Connection conn, UserSession userSession, int cartId, float exchangeRate, int currencyId, String transactionListFormat, boolean incDiscount){
		String valueString = "";
		ShoppingBasket articleConsoleModel = new ShoppingBasket(userSession);
		PersistenceManager pm = userSession.getWebSite().getPersistenceManager();
		ArticleDetail articleDetail = userSession.getArticleDetail();
		WebDiscountManager discountManager = (WebDiscountManager) articleConsoleModel.getDiscountManager();
		try{
			TransactionManager.openTransaction(conn, pm, articleConsoleModel.getConsoleTableModel(),articleConsoleModel.getDiscountManager(), null, cartId);
			
			// Counts only product rows from 0, so discount rows never shift the item numbers.
			int itemNumber = 0;
			for (int i=0; i< articleConsoleModel.getConsoleTableModel().getRowCount();i++){
			
				if (!articleConsoleModel.getDiscountManager().isDiscountRow(i)){
					
					String line = transactionListFormat;
					
					//Code for getting descriptions for each line
					int vendorArticleId = articleConsoleModel.getIntValueAt(i, 6);
					// The description comes from the best classification under the site's root id,
					// looked up through the session's ArticleDetail.
					int vendorArticleClsfnId = VendorArticleClsfn.getBestVendorArticleClsfnId(conn, vendorArticleId, userSession.getWebSite().getRootId());
					Hashtable row = articleDetail.getRow(vendorArticleClsfnId);
					
					line = line.replace("$ir.transactionarticlevaid", vendorArticleId + "");
					line = line.replace("$ir.transactionarticleformattedunitprice" , ArticleDetail.formatPrice(userSession.getCurrencySymbol(currencyId), articleConsoleModel.getFloatValueAt(i, 4)));
					line = line.replace("$ir.transactionarticleformattedqtyprice" , ArticleDetail.formatPrice(userSession.getCurrencySymbol(currencyId), articleConsoleModel.getFloatValueAt(i, 5)));
					line = line.replace("$ir.transactionarticleunitprice" , "" + ArticleDetail.formatPrice("", articleConsoleModel.getFloatValueAt(i, 4)));
					line = line.replace("$ir.transactionarticleqtyprice" , "" + ArticleDetail.formatPrice("", articleConsoleModel.getFloatValueAt(i, 5)));
					// Per-unit VAT is the line VAT divided by quantity: 3.00 over 2 gives 1.50,
					// and the NET unit price is then 6.00 - 1.50 = 4.50.
					line = line.replace("$ir.transactionarticlevatprice" , "" + ArticleDetail.formatPrice("", articleConsoleModel.getFloatValueAt(i, 22)/articleConsoleModel.getIntValueAt(i, 2)));
					line = line.replace("$ir.transactionarticleunitNETprice" , "" + ArticleDetail.formatPrice("", articleConsoleModel.getFloatValueAt(i, 4) - (articleConsoleModel.getFloatValueAt(i, 22)/articleConsoleModel.getIntValueAt(i, 2))));
					// The sale price comes from the discount manager and includes the discounts
					// applied up to this row, using the exchange rate passed in.
					line = line.replace("$ir.transactionarticleformattedsaleprice" , "" + ArticleDetail.formatPrice(userSession.getCurrencySymbol(currencyId), discountManager.getQtyPriceIncludingDiscountsSoFar(i, exchangeRate)));
					line = line.replace("$ir.transactionarticledescription" , "" + ArticleDetail.processProductShortDescription(userSession.getWebSite(), (String)row.get("vendor_article_short_desc")));
					line = line.replace("$ir.transactionarticleitemnumber" , itemNumber + "");
					line = line.replace("$ir.transactionarticlequantity" , articleConsoleModel.getIntValueAt(i, 2) + "");
					valueString += line;
					itemNumber++;
				}else{
					if (incDiscount){
						// not a product line add discount
						String line = transactionListFormat;
						line = line.replace("$ir.transactionarticledescription" ,  articleConsoleModel.getStringValueAt(i, 1));
						line = line.replace("$ir.transactionarticleqtyprice" , ArticleDetail.formatPrice(userSession.getCurrencySymbol(currencyId), articleConsoleModel.getFloatValueAt(i, 5)));
						valueString += line;
					}
				}
			}
			return valueString;
		}catch (Exception e){
			userSession.getWebSite().writeToLog(e);
		}
		return valueString;
	}
	
	/**
	 * Returns four empty strings when the template is not found, unlike getEmailText, which
	 * returns null in that case.
	 */
	public static Quad getEmailTemplateText(WebSite website, String templateName){
		Quad emailText = new Quad("", "", "", "");
		
		Quad template = website.getEmailTemplate(templateName);
		String subject;
		String htmltext;
		String plaintext;
		String supports;
		
		if (template != null && template.get(0) != null){
			subject = (String)template.get(0);
			htmltext = (String)template.get(1);
			plaintext = (String)template.get(2);
			supports = (String)template.get(3);
			emailText = new Quad(subject, htmltext, plaintext, supports);
		}
		return emailText;
	}
	
	/**
	 * Blank arguments fall back to the stored template's parts, so saving only a new subject keeps
	 * the existing bodies and supports. The file is plain tag lines with the values written
	 * unescaped. The return value is a status text that starts with "Failed" on error and is
	 * "Saved" otherwise.
	 */
	public static String saveEmailTemplate(WebSite webSite, String templateName, String subject, String htmlbody, String plainText, String supports){
		String result = "Saved";
		FileOutputStream fos = null;
		PrintStream ps = null;
		if (templateName.trim().equals("") || templateName == null){
			result = "Failed: No File Specified";
		}else{
			Quad template = webSite.getEmailTemplate(templateName);
			if (template == null)
				template = new Quad("", "", "", "");
			if (subject.trim().equals("") || subject == null)
				subject = (String) template.get(0);
			if (htmlbody.trim().equals("") || htmlbody == null)
				htmlbody = (String) template.get(1);
			if (plainText.trim().equals("") || plainText == null)
				plainText = (String) template.get(2);
			if (supports.trim().equals("") || supports == null)
				supports = (String) template.get(3);
			
			try{
				File templateDir = new File(webSite.getWebSitePath() + "editor/emailTemplates");
				File templateFile = new File(templateDir, templateName + ".xml");
				// Comparing canonical paths refuses any name that resolves outside the
				// emailTemplates folder, such as one that climbs up with "..".
				if (!templateFile.getCanonicalPath().startsWith(templateDir.getCanonicalPath() + File.separator)){
					result = "Failed: Invalid File Specified";
				}else{
					// The old file is deleted first, so the stream opened in append mode starts
					// from an empty file.
					if(templateFile.exists()) templateFile.delete();
					fos = new FileOutputStream(templateFile, true);
					ps = new PrintStream(fos);
					ps.println("<Name>" + templateName + "</Name>");
					// Editor tokens are converted on save: $ir.hash becomes "#", $ir.space becomes
					// &nbsp; in HTML, and "<br />" becomes a tab plus CRLF in plain text.
					// PreviewMessage applies the same conversion when not saving.
					ps.println("<Subject>" + subject.replaceAll("\\$ir\\.hash", "#") + "</Subject>");
					ps.println("<Htmltext>" + htmlbody.replaceAll("\\$ir\\.hash", "#").replaceAll("\\$ir\\.space","&nbsp;") + "</Htmltext>");
					ps.println("<Plaintext>" + plainText.replaceAll("<br />", "\t\r\n").replaceAll("\\$ir\\.hash", "#") + "</Plaintext>");
					ps.println("<Support>" + supports + "</Support>");
					webSite.setEmailTemplates(2);
				}
			}catch(Exception e){
				webSite.writeToLog(e);
				result = "Failed: Could Not Save File";
			}finally{
				try{if(ps != null){ ps.flush(); ps.close();}}catch(Exception e){}
				try{if(fos != null){ fos.close();}}catch(Exception e){}
			}
			
		}
		return result;
	}
	
	
	/**
	 * Resolves a transaction, renders the template against it, and optionally saves or mails the
	 * result. The Quad returned holds subject, HTML, plain text and a status message, which is
	 * empty on success.
	 */
	public static Quad PreviewMessage(WebSite website, UserSession usersession, String templateName, boolean save, boolean send, String subject, String htmlbody, String plainText, String supports, String emailaddress, int transactionId){
		Connection conn = null;
		Statement stmt = null;
		Quad results = new Quad("", "", "", "");
		String result = "";
		int customerId = 0;
		try{
			conn = website.getConnection();
			stmt = conn.createStatement();
			
			// A non-positive id means any paid transaction with items is picked at random.
			if (transactionId <= 0){
				// pick a random paid transaction to preview with
				String sql = "select master_transaction_id from transaction_hdr where payment_trans_id >0 " +
						" and total_payment_received > 0 " +
						" and master_transaction_id > 0 " +
						" and object_id > 0 " +
						" and num_items > 0 " +
						"order by RAND() " +
						" limit 1";

				ResultSet rs = stmt.executeQuery(sql);
				if (rs.next()){
					transactionId = rs.getInt(1);
				}
			}
			
			if (transactionId > 0){
			
				// The id is treated as a master_transaction_id; the first matching row's own
				// transaction_id and customer replace it.
				String sql = "select transaction_id, object_id from transaction_hdr where master_transaction_id = " + transactionId;

				ResultSet rs = stmt.executeQuery(sql);
				if (rs.next()){
					transactionId = rs.getInt(1);
					customerId = rs.getInt(2);
				}else{
					result = "Transaction Not Valid";
				}
			}else{
				result = "No Transaction Found";
			}
			
		}catch (Exception e){
			website.writeToLog(e);
		}finally{
			try{
				stmt.close();
			}catch(SQLException e){
				website.writeToLog(e); 
			}
			if (conn != null)
				website.releaseConnection(conn);
		}

		// If the lookup threw, the status stays empty, so a positive id passed in still renders
		// with customerId 0; getEmailText then finds the customer from the cart.
		if (transactionId > 0 && result.trim().equals("")){
			Triplet emailText = null;
			
			// save the template first if requested, then load it back
			if (save){
				saveEmailTemplate(website, templateName, subject, htmlbody, plainText, supports);
				emailText = Email.getEmailText(website, usersession, customerId, transactionId, templateName);
			}else{
				// Applies the same token conversions as saveEmailTemplate, so an unsaved preview
				// matches what saving would produce.
				emailText = Email.getEmailText(website, usersession, customerId, transactionId, templateName, 
						subject.replaceAll("\\$ir\\.hash", "#"), 
						htmlbody.replaceAll("\\$ir\\.hash", "#").replaceAll("\\$ir\\.space","&nbsp;"), 
						plainText.replaceAll("<br />", "\t\r\n").replaceAll("\\$ir\\.hash", "#"), 
						supports);
			}

			if (emailText != null){
				results.set(emailText.get(0), emailText.get(1),emailText.get(2) , "");
				// The address must contain "@" after its first character; a send failure only sets
				// the status message.
				if (send && !emailaddress.trim().equals("") && emailaddress.trim().indexOf("@") > 0){
					try{
						website.sendEmail(emailaddress, "" + results.get(0), "" + results.get(2), "" + results.get(1));
					}
					catch (Exception e){
						result = "Failed To Send Email";
					}
				}
			}else{
				result = "Failed Loading Template";
			}		
		}
		
		//update results
		results.set(results.get(0), results.get(1), results.get(2), result);
		
		return results;
	}
	
	/**
	 * Starts at startpoint and skips past the first startToken, then walks forward counting nested
	 * start and end tokens until depth 0, for at most ten steps. Example: "X${a${b}$c}$Y" yields
	 * "a${b}$c". With no end token the pointer stays 0 and substring(0, -2) throws
	 * StringIndexOutOfBoundsException, which propagates to the caller.
	 */
	private static String calcTemplateSubString(String text, int startpoint, String startToken, String endToken){
		text = text.substring(startpoint);
		int indexofpointer = 0;
		if (text.indexOf(startToken) > -1){
			//ignore first token
			indexofpointer = 0;
			text = text.substring(text.indexOf(startToken) + startToken.length());
		}
	
		if (text.indexOf(endToken) > -1){
			int startcount = 1;
			int maxloop = 10;
			while (maxloop > 0 && startcount > 0){
				maxloop--;
				
				if (text.indexOf(endToken, indexofpointer) < text.indexOf(startToken, indexofpointer) || (text.indexOf(startToken, indexofpointer) < 0 && text.indexOf(endToken, indexofpointer) > -1)){
					indexofpointer = text.indexOf(endToken, indexofpointer) + endToken.length();
					startcount--;
				}else{
					if (text.indexOf(endToken, indexofpointer) > text.indexOf(startToken, indexofpointer)){
						indexofpointer = text.indexOf(startToken, indexofpointer) + startToken.length();
						startcount++;
					}
				}
			}
		}
		return text.substring(0,indexofpointer-endToken.length());
	}
	
	/**
	 * Builds yyyyMMddHHmmss, padding each field to two digits; Calendar.MONTH is zero-based, so
	 * January's 0 becomes "01".
	 */
	public static String getTimestamp() {
		Calendar now = Calendar.getInstance();
		String timestamp = now.get(java.util.Calendar.YEAR) + "";
		if(now.get(java.util.Calendar.MONTH)+1 <10) timestamp += "0" + (now.get(java.util.Calendar.MONTH) + 1);
		else  timestamp += now.get(java.util.Calendar.MONTH) + 1;
		
		if(now.get(java.util.Calendar.DAY_OF_MONTH)<10) timestamp += "0" + now.get(java.util.Calendar.DAY_OF_MONTH);
		else timestamp += now.get(java.util.Calendar.DAY_OF_MONTH);
		
		if(now.get(java.util.Calendar.HOUR_OF_DAY)<10) timestamp += "0" + now.get(java.util.Calendar.HOUR_OF_DAY);
		else  timestamp += now.get(java.util.Calendar.HOUR_OF_DAY);
		
		if(now.get(java.util.Calendar.MINUTE)<10) timestamp += "0" + now.get(java.util.Calendar.MINUTE);
		else timestamp += now.get(java.util.Calendar.MINUTE);
		
		if(now.get(java.util.Calendar.SECOND)<10) timestamp += "0" + now.get(java.util.Calendar.SECOND);
		else timestamp += now.get(java.util.Calendar.SECOND);

		return timestamp;
	}

	/**
	 * "SHA" selects SHA-1 over the platform default charset bytes. Integer.toHexString
	 * sign-extends negative bytes, so -1 gives "ffffffff" and substring(6) keeps "ff", while 10
	 * gives "a", which is padded to "0a". On failure an empty or partial string is returned.
	 */
	public static String calcGlobalIrisSHA1(UserSession userSession, String toBeHashed)
	{
		byte[] digestValue = new byte[0];
		StringBuffer sb = new StringBuffer();
		try {
			MessageDigest md = MessageDigest.getInstance("SHA");
			md.update(toBeHashed.getBytes());
			digestValue = md.digest();
			for( int i = 0; i < digestValue.length; i++ ) {
				String c = Integer.toHexString(digestValue[i]);
				if(digestValue[i]<0) c = c.substring(6);
				if(c.length()<2) c = "0" + c;
				sb.append(c);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
	
	/**
	 * Posts the body as UTF-8 JSON and joins the response lines without line breaks, reading them
	 * in the platform default charset. Any exception returns "ERROR", and the connection manager
	 * is shut down in finally.
	 */
	public static String postJSONToRest(String restURL, String restData){
		String responceJson = "";
		HttpClient client = null;
		try{
			client =  new DefaultHttpClient();
			HttpPost post = new HttpPost(restURL);
			StringEntity input;
			input = new StringEntity(restData, "UTF-8");
			input.setContentType("application/json");
			post.setEntity(input);
			HttpResponse response = client.execute(post);	
			BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));	
			String line = "";
			while ((line = rd.readLine()) != null) {
				responceJson += line;
			}
			rd.close();
		}catch (Exception e){
			responceJson = "ERROR";
		}finally{
			if (client != null)
				client.getConnectionManager().shutdown();
		}
		return responceJson;
	}



}
