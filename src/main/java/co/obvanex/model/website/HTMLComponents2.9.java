package co.obvanex.model.website;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.Quad;
import co.obvanex.persistence.CustomerSite;
import co.obvanex.persistence.ListClassClsfn;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

public class HTMLComponents2 {
	
	public static String getCheckoutInstallmentHTML(UserSession userSession) throws NumberFormatException, SQLException {
		boolean debug = false;
		ArrayList<Quad> installamentOptions = new ArrayList<Quad>();
		String html = "";
		if (userSession.getShoppingBasket() != null) {
			installamentOptions = userSession.getShoppingBasket().calculateShoppingBasketInstallmentOptions();
			if (installamentOptions.size() > 0) {
				for (int i=0;i<installamentOptions.size();i++) {
					if (!userSession.getWebSite().isUseV2checkout()) {
						html += "<form name=\"paymentFinanceOptions"+i+"\" method=\"post\" action=\"host.jsp?pg=cust/instalmentss1.html&financeOption="+installamentOptions.get(i).get(3).toString().replace("%", "")+"\">";
						html += "<ul class=\"installmentotpion\"><li class=\"installmentTitle\">"+installamentOptions.get(i).get(3)+"</li><li class=\"installmentDescription\">"+
								"<span class=\"financeMonths\"> "+installamentOptions.get(i).get(0)+" monthly payments of </span> <span class=\"financePrice\">"
								+userSession.convertAndFormatPrice((userSession.getShoppingBasket().getTotalAmount()-(userSession.getShoppingBasket().getTotalAmount()*(double)installamentOptions.get(i).get(1))/100)*(float)installamentOptions.get(i).get(2))
								+"</span></li>"+
								"<li class=\"installmentDeposit\"> with a "+installamentOptions.get(i).get(1)+"% deposit of "+userSession.convertAndFormatPrice(userSession.getShoppingBasket().getTotalAmount()*(double)installamentOptions.get(i).get(1)/100)+" </li>"+
								"<li class=\"financeapplybutton\"><a class=\"actionbutton\" href=\"javascript:document.paymentFinanceOptions"+i+".submit()\">Apply</a></li></ul>";
						html += "<input type=\"hidden\" name=\"financeOption\" value=\""+installamentOptions.get(i).get(3)+"\">";
						html += "<input type=\"hidden\" name=\"BasketTotal\" value="+userSession.getShoppingBasket().getTotalAmount()+">";
						html += "</form>";
					} else {
						html += "<div class='financeOpt'><div class='financeOptTitle'>"+installamentOptions.get(i).get(3)+"</div>";
						html += "<div class='financeOptDesc'>" +
								   installamentOptions.get(i).get(0)+" monthly payments of "
								   +userSession.convertAndFormatPrice(
										(userSession.getShoppingBasket().getTotalAmount()-
												(userSession.getShoppingBasket().getTotalAmount() *
														(double)installamentOptions.get(i).get(1))/100) *
										(float)installamentOptions.get(i).get(2)) +" with a "
								   + installamentOptions.get(i).get(1) +"% deposit of " +
										userSession.convertAndFormatPrice(userSession.getShoppingBasket().getTotalAmount() *
										(double)installamentOptions.get(i).get(1) / 100)+
								"</div>";
						html += "<div class='financeOptBtn'>"+
			 					"<a class='actionbutton' onClick=\"registerAddresses(function(){location.assign('"+
								   "host.jsp?pg=cust/instalmentss1.html&financeOption="+
								   installamentOptions.get(i).get(3).toString().replaceAll("%", "").replaceAll("\\s", "%20")+
								   "&BasketTotal="+userSession.getShoppingBasket().getTotalAmount()+
								   "')})\">Apply</a>"+
								"</div>" +  //close .financeOptBtn
						        "</div>";	//close .financeOpt
					}
				}
				
				return html;
			}	
		}
		
		return html;
	}
	
	public static String getLoyaltyPointsCode(UserSession userSession, float saleValue) {
		String html = "";
		Connection conn = null;
		try {
			conn = userSession.getWebSite().getConnection();
			html += CustomerSite.getLoyaltyPointsValueOfSale(conn, saleValue);
		} catch (Exception e) { userSession.getWebSite().writeToLog(e); } finally { try { userSession.getWebSite().releaseConnection(conn); } catch (Exception e) {}
		}
		
		return html;
	}
	
	public static String getDepositHTML(UserSession userSession, int vendorArticleID, float unitPrice) throws NumberFormatException, SQLException {
		boolean debug = false;
		
		Connection conn = null;
		
		String depositAmountString="",html="";
		float depositAmount=0, depositAmountValue=0;
		
		try {
			conn = userSession.getWebSite().getConnection();
			if (conn != null) {
				depositAmountString = ListClassClsfn.isMemberTagName(conn,"Deposit",vendorArticleID);
				if (depositAmountString != null && depositAmountString != "")
					depositAmountValue = new Float(depositAmountString);
			}
		} catch (Exception e) {
			userSession.getWebSite().writeToLog(e);
		} finally {
			try {
				userSession.getWebSite().releaseConnection(conn);
			} catch (Exception e) {
			}
		}
		
		if (depositAmountValue > 0) {
		
			depositAmount = unitPrice/100 * depositAmountValue; 
			
			html += depositAmountString + "% deposit taken: " + userSession.convertAndFormatPrice(depositAmount);
		}
		
		return html;
	}
	
	public static String getReviewScoreListingHTML(UserSession userSession, int vendorArticleID) throws NumberFormatException, SQLException {
		boolean debug=false;
		
		Connection conn = null;
		
		String html="";
		Pair reviewScore = new Pair(0,0);
		
		try {
			conn = userSession.getWebSite().getConnection();
			if (conn != null) {
				reviewScore = ArticleDetail.getReviewScore(conn, vendorArticleID);
			}
		} catch (Exception e) {
			userSession.getWebSite().writeToLog(e);
		} finally {
			try {
				userSession.getWebSite().releaseConnection(conn);
			} catch (Exception e) {
			}
		}
		
		if ((int)reviewScore.get(1) > 0) {
			html += "<div  id=\"ratingstarsbak\"><div id=\"ratingstars\" style=\"width:"+(new Double(reviewScore.get(0).toString())/5 * 100)+"%\"></div></div>";
		} else {
			html += "";
		}
		
		return html;
		
	}
	
	public static String getReviewScoreHTML(UserSession userSession, int vendorArticleID) throws NumberFormatException, SQLException {
		boolean debug=false;
		
		Connection conn = null;
		
		String html="";
		Pair reviewScore = new Pair(0,0);
		
		try {
			conn = userSession.getWebSite().getConnection();
			if (conn != null) {
				reviewScore = ArticleDetail.getReviewScore(conn, vendorArticleID);
			}
		} catch (Exception e) {
			userSession.getWebSite().writeToLog(e);
		} finally {
			try {
				userSession.getWebSite().releaseConnection(conn);
			} catch (Exception e) {
			}
		}
		
		if ((int)reviewScore.get(1) > 0) {
			html += "<div id=\"detailratings\" itemprop=\"aggregateRating\" itemscope itemtype=\"http://schema.org/AggregateRating\">";
			html += "<div  id=\"ratingstarsbak\"><div id=\"ratingstars\" style=\"width:"+(new Double(reviewScore.get(0).toString())/5 * 100)+"%\"></div></div>";
			html += "<span id=\"reviewscore\" itemprop=\"ratingValue\">" + reviewScore.get(0) + "</span><meta itemprop=\"ratingCount\" content=\""+reviewScore.get(1)+"\" />"+
					"(based on "+reviewScore.get(1)+" user reviews)" +
					"</div>";
		} else {
			html += "No Reviews, <a href=\"javascript://nop/\" onclick=\"$.facebox({ajax: 'template/components/stockdetailwritereview.jsp?VAID="+vendorArticleID+"'})\">Click here</a> to be the first";
		}
		
		return html;
		
	}
	
	public static String getReviewBodyHtml(UserSession userSession, int vendorArticleID, int startReviewId, int startAjaxId)  {
		String html="";
		Connection conn = null;
		int lastreview=0;
		int totalReviews=0;
		ArrayList<Quad> reviewDetails = new ArrayList<Quad>();
		try {
			conn = userSession.getWebSite().getConnection();
			if (conn != null) {
				reviewDetails = ArticleDetail.getReviewDetails(conn, userSession.getWebSite().getRootId(), vendorArticleID, startReviewId, 3, 1);
				totalReviews = ArticleDetail.getReviewTotals(conn, userSession.getWebSite().getRootId(), vendorArticleID, 1);
			}
			
		} catch (Exception e) {
			userSession.getWebSite().writeToLog(e);
		} finally {
			try {
				userSession.getWebSite().releaseConnection(conn);
			} catch (Exception e) {
			}
		}
		
		for (int i=0;i<reviewDetails.size();i++) {
			html += "<div class=\"reviewbody\">";
			html += "<div class=\"reviewerName\">"+((Pair)reviewDetails.get(i).get(0)).get(0)+"</div>";
			html += "<div class=\"reviewStars\"><div class=\"reviewStarsInner\" style=\"width:"+(new Double(((Pair)reviewDetails.get(i).get(2)).get(1).toString())/5 * 100)+"%\"></div></div>";
			html += "<div class=\"reviewTagLine\">\""+((Pair)reviewDetails.get(i).get(0)).get(1)+"\"</div>";
				
			html += "<div class=\"reviewText\">"+((Pair)reviewDetails.get(i).get(2)).get(0)+"</div>";
				
			html += "<div class=\"reviewhelpblock\" id=\"ajaxhelpblock"+(i+startAjaxId)+"\">";
			if ((int)((Pair)reviewDetails.get(i).get(3)).get(1)>0) {
				html += "<div class=\"helpline\">"+((Pair)reviewDetails.get(i).get(3)).get(0)+" of "+((Pair)reviewDetails.get(i).get(3)).get(1)+" found this helpful</div>";
			}
			html += "<div class=\"helpquestion\">Did you find this helpful? "
					+"<a href=\"javascript://nop/\" onclick=\"javascript:reviewhelp("+ ((Pair)reviewDetails.get(i).get(1)).get(1) +",1,"+ (i+startAjaxId) +")\">yes</a>"
					+"<a href=\"javascript://nop/\" onclick=\"javascript:reviewhelp("+ ((Pair)reviewDetails.get(i).get(1)).get(1)+",0,"+ (i+startAjaxId) +")\">no</a>"		
					+"</div>";
			html += "</div>";
			html += "</div>";
			
			lastreview = Integer.parseInt(((Pair)reviewDetails.get(i).get(1)).get(1).toString());
		};
		
		
		//load more reviews link
		if (totalReviews > startAjaxId+reviewDetails.size()) {
			html += "<a id=\"loadmorelink\" href=\"javascript://nop/\" onclick=\"javascript:loadmorereviews("+ lastreview + ", " + (startAjaxId+reviewDetails.size()) +")\">See More</a>";
		}
		return html;
	}
	
	public static ArrayList<Quad> getTransactionDetails(UserSession userSession, int transactionId, int paymentId, String emailAddress) {
		ArrayList<Quad> transDetail = new ArrayList<Quad>();
		Connection conn = null;

		Statement stmt = null;
		
		try {
			conn = userSession.getWebSite().getConnection();
			stmt = conn.createStatement();
			
			if (conn != null) {
				
				String sql="SELECT th.master_transaction_id, th.payment_trans_id, ti.primary_email_address, th.total_payment_received, ti.payment_gateway_txn_id ";
				sql+=" FROM transaction_info ti ";
				sql+=" join transaction_hdr th on th.transaction_id = ti.transaction_id ";
				
				// filter by transaction id, else by payment id, else by email address
				if (transactionId > 0) {
					sql+=" WHERE th.master_transaction_id= " + transactionId + " ";
				}else if (paymentId > 0) {
					sql+=" WHERE th.payment_trans_id= " + paymentId + " ";
				} else {
					sql+=" WHERE ti.primary_email_address= ? ";
				} 
				
				
				ResultSet rs;
				if (transactionId > 0 || paymentId > 0) {
					rs = stmt.executeQuery(sql);
				} else {
					PreparedStatement emailStmt = conn.prepareStatement(sql);
					emailStmt.setString(1, emailAddress);
					rs = emailStmt.executeQuery();
				}
				while (rs.next()) {
					transDetail.add(new Quad(new Pair(rs.getInt(1),rs.getInt(2)),rs.getString(3),rs.getDouble(4),rs.getString(5)));
				}
			}
			
		}catch (Exception e) {
			userSession.getWebSite().writeToLog(e);
		}
		finally {
			try {
				userSession.getWebSite().releaseConnection(conn);
			} catch (Exception e) {
			}
		}
		
		return transDetail;
	}
	
	public static HashMap<String, String> getWebsiteDesignSettings(UserSession userSession) {
		HashMap<String, String> websiteDesignSettings = new HashMap<String, String>();
		
		Connection conn = null;

		Statement stmt = null;
		
		try {
			conn = userSession.getWebSite().getConnection();
			stmt = conn.createStatement();
			
			if (conn != null) {
				
				String sql="SELECT button_color1,background_color1,form_color1,menu_color1,footer_color1,button_text1,background_text1,form_text1,footer_text1 from website_design ";
				sql+=" WHERE root_vendor_article_id = "+userSession.getWebSite().getRootId();
				sql+=" limit 1 ";
				ResultSet rs = stmt.executeQuery(sql);
				if (rs.next()) {
					websiteDesignSettings.put("button_color1", rs.getString(1));
					websiteDesignSettings.put("background_color1", rs.getString(2));
					websiteDesignSettings.put("form_color1", rs.getString(3));
					websiteDesignSettings.put("menu_color1", rs.getString(4));
					websiteDesignSettings.put("footer_color1", rs.getString(5));
					websiteDesignSettings.put("button_text1", rs.getString(6));
					websiteDesignSettings.put("background_text1", rs.getString(7));
					websiteDesignSettings.put("form_text1", rs.getString(8));
					websiteDesignSettings.put("footer_text1", rs.getString(9));
				}
				
			}
			
		}catch (Exception e) {
			userSession.getWebSite().writeToLog(e);
		}
		finally {
			try {
				userSession.getWebSite().releaseConnection(conn);
			} catch (Exception e) {
			}
		}
		
		return websiteDesignSettings;
	}
	
	public static void setWebsiteDesignSettings(UserSession userSession, HashMap<String, String> websiteDesignSettings) {
		Connection conn = null;

		Statement stmt = null;
		
		try {
			conn = userSession.getWebSite().getConnection();
			stmt = conn.createStatement();
			
			if (conn != null) {
				String sql = "SELECT website_design_id FROM website_design WHERE root_vendor_article_id = " + userSession.getWebSite().getRootId() + " limit 1";
				int websiteDesignId=0;
				ResultSet rs = stmt.executeQuery(sql);
				String updateSql="";
				
				if (rs.next()) {
					websiteDesignId=rs.getInt(1);
					updateSql = "DELETE from website_design where website_design_id = " + websiteDesignId;
					stmt.executeUpdate(updateSql);
				}
				
				String fields=""; String values = "";
				Object[] keys = websiteDesignSettings.keySet().toArray();
				
				for (int i=0;i < keys.length;i++) {
					String column = keys[i].toString();
					if (!column.matches("[A-Za-z_][A-Za-z0-9_]*")) {
						throw new IllegalArgumentException("Invalid website design column: " + column);
					}
					if (i>0) {fields += ",";values += ",";}
					fields += column;
					values += "?";
				}
				fields = "(" + fields + " ,root_vendor_article_id)";
				values = "(" + values + " , " +userSession.getWebSite().getRootId() + ")";

				updateSql = "insert into website_design "+fields+" values "+values+";";
				PreparedStatement insertStmt = conn.prepareStatement(updateSql);
				for (int i=0;i < keys.length;i++) {
					insertStmt.setString(i+1, String.valueOf(websiteDesignSettings.get(keys[i])));
				}
				insertStmt.executeUpdate();
					
				conn.commit();
			}
		}catch (Exception e) {
			userSession.getWebSite().writeToLog(e);
			try {
				conn.rollback();
			} catch (Exception e2) {
			}
		}
		finally {
			try {
				userSession.getWebSite().releaseConnection(conn);
			} catch (Exception e) {
			}
		}
		
	}
	
}
