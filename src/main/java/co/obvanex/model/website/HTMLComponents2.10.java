package co.obvanex.model.website;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.website.page.view.StockDetailPageView;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class HTMLComponents2 {


	// editor functions
	public static String editorListOptionSets(WebSite site, int optionHdrId){
		String html = "";
		Connection conn = null;
		Statement stmt = null;
		String sql = "";

		try {
			conn = site.getConnection();
			stmt = conn.createStatement();

			sql = " select oh.option_hdr_id, oh.description " +
				  " from option_hdr oh " +
				  " join option_data od on od.option_hdr_id = oh.option_hdr_id " +
				  " join vendor_article_clsfn vac on vac.option_id = od.option_id " +
				  " group by 1, 2 ";

			ResultSet rs = stmt.executeQuery(sql);

			html += "<select name=\"optionHdrId\" " +
					"onChange=\"updateSwatchOptionList(document.optionHdrForm.optionHdrId.value);\">" +
					"<option value=\"0\">[Please Select]</option>";

			while (rs.next()){
				html += "<option value=\"" + rs.getInt(1) + "\">" + rs.getString(2) + "</option>";
			}

			html += "</select>";

		} catch (Exception e) {
			site.writeToLog(e);
		} finally {
			try {if (stmt != null)		{stmt.close();}} 						catch (Exception e) {}
			try {if (conn != null)		{site.releaseConnection(conn);}}	catch (Exception e) {}
		}

		return html;
	}


	public static String editorGetOptionSwatchList
		(HttpServletRequest request, WebSite site, int optionHdrId, int vendorArticleID){
		boolean debug = false;
		String html = "";
		Connection conn = null;
		Statement stmt = null;

		try {
			conn = site.getConnection();
			stmt = conn.createStatement();

			String sql = " SELECT oh.description, od.option_id, od.description from option_data od";

			sql += " join option_hdr oh on od.option_hdr_id = oh.option_hdr_id";

			if (vendorArticleID > 0){
				sql += " join master_article_index mai on mai.cache_option_id1 = od.option_id ";
			}

			sql += " where od.option_hdr_id = " + optionHdrId;
			if (vendorArticleID > 0){
				sql += " and mai.master_vendor_article_id =" + vendorArticleID;
			}
			sql += " group by 2,1,3 ";
			ResultSet rs = stmt.executeQuery(sql);


			boolean oddline = false;
			html += "<ul>";
			boolean allexists = true;
			int line=0;

			while (rs.next()){
				oddline = !oddline;

				// swatch image name: "<option header>-<option value>[-<article id>]" with unsafe characters replaced
				String filename = rs.getString(1) + "-" + rs.getString(3);
				filename += vendorArticleID > 0 ? "-" + vendorArticleID : "";
				filename = filename.toLowerCase().replaceAll(" ", "_").
						replaceAll(",", "_").replaceAll("%", "_")
						.replaceAll("\\.", "_").replaceAll("&", "_");

				filename += ".png";

				boolean exists = new File(site.getWebSitePath() +
						"images/_swatch" + "", filename).exists();

				if (exists && allexists){
					allexists = true;
				} else {
					allexists = false;
				}

				String id = "line" + (vendorArticleID > 0 ? "v" : "") + line;
				html += "<li id=\"" + id +  "\"" + (oddline ? " class=\"oddline\"" : "" ) + ">" + rs.getString(3);


				if (exists){
					html += "<a href=\"javascript://nop/\" onclick=\"removeSwatch('" + filename + "',0," + (vendorArticleID > 0 ? "2" : "1") + ")\">remove</a>" +
							"<a href=\"javascript://nop/\" onclick=\"updateImageSelectList('" + filename + "','" + id + "');\">edit</a> " +
							" <img class=\"swatch\" src=\"" + site.getWebSiteBaseURL(request) + "/images/_swatch/" + filename +
							"?" + System.currentTimeMillis() + "\">" +
							" <img src=\"" + site.getWebSiteBaseURL(request) + "/template/images/ok.gif\"> ";
				} else {
					html += "<a href=\"javascript://nop/\" onclick=\"updateImageSelectList('" + filename  + "','" + id + "');\">add</a> " +
							"<img src=\"" + site.getWebSiteBaseURL(request) + "/template/images/delete.gif\"> ";

				}

				html += "</li>";
				line++;
			}

			html += "</ul>";


			if (allexists && vendorArticleID == 0){
				html += "All Swatches Created, They will now show as options instead of dropdowns.";

				sql  = " SELECT mai.master_vendor_article_id, va.vendor_article_code ";
				sql += " FROM master_article_index mai ";
				sql += " join vendor_article va on mai.master_vendor_article_id = va.vendor_article_id ";
				sql += " join list_class_clsfn lcc on va.vendor_article_id = lcc.object_id ";
				sql += " join list_class lc on lc.list_class_id = lcc.list_class_id ";
				sql += " join list_class_hdr lch on lch.list_class_hdr_id = lc.list_class_hdr_id ";
				sql += " join option_data od on od.option_id = mai.cache_option_id1 ";
				sql += " WHERE lch.description = 'optionswatch' ";
				sql += " and lc.description = 'swatchcustom' ";
				sql += " and  od.option_hdr_id= " + optionHdrId;
				sql += " group by 1 ";

				rs = stmt.executeQuery(sql);

				html += "<form name=\"vendorArticleSelect\"><select name=\"vendorArticleId\" onChange=\"updateArticleSwatchList(document.vendorArticleSelect.vendorArticleId.value)\"> " +
						"<option value=\"0\"> [ Select Product ] </option>";
				while (rs.next()){
					html += "<option value=\"" + rs.getInt(1) + "\">" + rs.getString(2) + "</option>";
				}
				html += "</select></form><div id=\"vendorArticleSwatchlist\"></div>";
			}

		} catch (Exception e) {
			site.writeToLog(e);
		} finally {
			try {if (stmt != null)		{stmt.close();}} 						catch (Exception e) {}
			try {if (conn != null)		{site.releaseConnection(conn);}}	catch (Exception e) {}
		}

		return html;
	}


	public static String getProductListingPageTagHTML(WebSite site, int vendorArticleID, String listClassIds){
		String html = "";
		Connection conn = null;
		PreparedStatement stmt = null;

		try {
			conn = site.getConnection();

			String idList = listClassIds.replace('(', ' ').replace(')', ' ').trim();
			String[] ids = idList.split(",");
			StringBuilder placeholders = new StringBuilder();
			for (int i = 0; i < ids.length; i++) {
				placeholders.append(i > 0 ? ",?" : "?");
			}

			String sql  = " select lch.description, GROUP_CONCAT(lc.description SEPARATOR ', ')  ";
			sql +=" from list_class_clsfn lcc ";
			sql +=" join list_class lc on lc.list_class_id = lcc.list_class_id ";
			sql +=" join list_class_hdr lch on lch.list_class_hdr_id = lc.list_class_hdr_id ";
			sql +=" where  lcc.list_class_type_domain_id = 5100 ";
			sql +=" and lcc.list_class_clsfn_domain_id = 5150 ";
			sql +=" and  lcc.object_id = " + vendorArticleID;
			sql +=" and lc.list_class_hdr_id in (" + placeholders + ")";
			sql +=" group by 1 ";

			// keep the order of the given list class header ids
			sql += " ORDER BY FIND_IN_SET(lch.list_class_hdr_id, ?)";

			stmt = conn.prepareStatement(sql);
			int paramIndex = 1;
			for (String id : ids) {
				stmt.setString(paramIndex++, id.trim());
			}
			stmt.setString(paramIndex, idList);

			ResultSet rs = stmt.executeQuery();

			html += "<ul>";

			while (rs.next()){
				html += "<li>" +
						" <span class=\"tagname\"> " + rs.getString(1) + ":</span>" +
						" <span class=\"tagvalue\"> " + rs.getString(2) + "</span>" +
						"</li>";
			}

			html += "</ul>";

		} catch (Exception e) {
			site.writeToLog(e);
		} finally {
			try {if (stmt != null)		{stmt.close();}} 						catch (Exception e) {}
			try {if (conn != null)		{site.releaseConnection(conn);}}	catch (Exception e) {}
		}

		return html;
	}

	public static String getOptionsAsImages(UserSession usersession, int vaId){
		String html = "";
		String thumbImageName;
		ArrayList<ArticleDetailImage> optionImages = ArticleDetail.getOptionImages(usersession, vaId);
		ArticleDetailImage articleDetailOptionImage;
		if(optionImages != null){
			for (Iterator iter = optionImages.iterator();iter.hasNext();  ) {
				articleDetailOptionImage = (ArticleDetailImage)iter.next();
				thumbImageName = articleDetailOptionImage.getAdditionalImageName();
				html = html +
						"<a class=\"articleOptionImage\"  onclick=\"document.qtyform.id.value = "+articleDetailOptionImage.getImageVendorArticleId()+";qtyform.updbasket.value=0;qtyform.submit();\"><img src=\"" +
						thumbImageName + "\" /></a>";
			}

		}
		return html;
	}


	/**
	 * essential purchases related items
	 */

	public static String getEssentialPurchasesHtml(HttpServletRequest request,UserSession userSession, int vaId) {
		String html = "";
		String sortParam="";
		Connection conn = null;

		try{

			conn = userSession.getWebSite().getConnection();
			//get the essential purchases list and map list
			Pair essentialListing = userSession.getArticleDetail().getEssetialPurchasesListing(conn, vaId);
			//get the list html.
			html = StockDetailPageView.getArticleList(conn,request,(Vector)essentialListing.get(1),
					10, 10, 6,userSession,0,sortParam,true,(HashMap)essentialListing.get(0));

		}catch (Exception e){
			userSession.getWebSite().writeToLog(e);
		}finally {
			userSession.getWebSite().releaseConnection(conn);
		}

		return html;
	}

}
