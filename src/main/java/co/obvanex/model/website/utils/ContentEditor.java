/*
 * Builds HTML fragments for an admin page that edits the country_index and country_clsfn tables,
 * and applies add, update and delete requests to them. Each render method borrows a connection
 * from the WebSite, runs plain queries and concatenates one element per row. Each render method
 * then closes its statement and releases the connection in finally. Country descriptions and ISO
 * codes pass through escapeHtml before going into markup. countryAction runs a pre-check, the
 * change and a post-check on one connection, committing or rolling back, while countryClsfnAction
 * binds its own parameters; failures are written to the WebSite log rather than thrown.
 */
package co.obvanex.model.website.utils;

import co.obvanex.model.website.WebSite;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class ContentEditor {
	
	/**
	 * Returns one li per country_index row, or the items built so far if the query or a read
	 * fails, since the exception is only logged. The class alternates starting empty, so rows 1, 2
	 * and 3 get "", "oddline" and "". The country id is built into the toggled div class and the
	 * input names, so country 7 yields details7, desc7, isoa17, isoa27 and isonum7, and a form
	 * handler can take the field and the id back out of the name.
	 */
	public static String getCountryListHtml(WebSite website) {
		String html = "";
		Connection conn = null;
		 Statement stmt = null;
		 String sql = "select description, iso_code_alpha_1, iso_code_alpha_2, iso_code_numeric, country_id from " +
		 		  "country_index";
		 try {
			 conn = website.getConnection();
			 stmt = conn.createStatement();
			 ResultSet rs = stmt.executeQuery(sql); 
			 boolean oddline = false;
			 while (rs.next()) {
				 int countryId = rs.getInt(5);
				 html += "<li class=\"" + (oddline?"oddline":"") + "\"" +
			 		"> <a onclick=\"$('.details" + countryId + "').toggle(250)\">" + escapeHtml(rs.getString(1)) + " </a><a>x</a>" +
			 		" <div class=\"details" + countryId + "\" style=\"display:none\"><input name=\"desc" + countryId + "\"" +
			 		 " value=\"" + escapeHtml(rs.getString(1)) + "\">" +
			 		" <input name=\"isoa1" + countryId + "\" value=\"" + escapeHtml(rs.getString(2)) + "\">" +
			 		" <input name=\"isoa2" + countryId + "\" value=\"" + escapeHtml(rs.getString(3)) + "\">" +
			 		" <input name=\"isonum" + countryId + "\" value=\"" + escapeHtml(rs.getString(4)) + "\">" +
			 		"<a>update</a> </div></li>";
			 	 oddline = !oddline;
			 }
		 }
		 catch (Exception e) {
			 website.writeToLog(e);
		 }
	     finally {
	         // Closing the statement also closes its result set. The connection is released even
	         // when the query failed, and it is still null if getConnection itself threw.
	         if (stmt != null)  try {stmt.close();} catch (Exception e) {}
	         website.releaseConnection(conn);
	     }
		return html;
	}
	
	/**
	 * Lists each country_clsfn rule as id, country, region, postcode-only and postcode-extra
	 * separated by spaces. The left outer joins keep rules whose country or region row is missing,
	 * and the case expressions show 'Unkown' in its place. Null postcode columns print as the text
	 * null through string concatenation.
	 */
	public static String getCountryClsfnListHtml(WebSite website) {
		String html = "";
		Connection conn = null;
		 Statement stmt = null;
		 String sql = 
		 "SELECT cc.country_clsfn_id, "+ 
		 " case when ci.description is null then 'Unkown' else ci.description end, "+
		 " case when dd.domain_description is null then 'Unkown' else dd.domain_description end, "+
		 " cc.postcode_only, "+
		 " cc.postcode_extra "+ 
		 "  from country_clsfn cc "+
		 " left outer join domain_data dd on dd.domain_id = cc.region_id "+ 
		 " left outer join country_index ci on ci.country_id = cc.country_id";
		 
		 
		 try {
			 conn = website.getConnection();
			 stmt = conn.createStatement();
			 ResultSet rs = stmt.executeQuery(sql); 
			 boolean oddline = false;
			 while (rs.next()) {
				 int countryClsfnId = rs.getInt(1);
				 html += "<li class=\"" + (oddline?"oddline":"") + "\"" +
			 		">" + countryClsfnId + " " + escapeHtml(rs.getString(2)) + " " + rs.getString(3) + " " + rs.getString(4) + " " + rs.getString(5) + "</li>";
			 
			 	 oddline = !oddline;
			 }
		 }
		 catch (Exception e) {
			 website.writeToLog(e);
		 }
	     finally {
	         if (stmt != null)  try {stmt.close();} catch (Exception e) {}
	         website.releaseConnection(conn);
	     }
		return html;
	}
	
	/**
	 * Builds the add-rule form: a country select, a region select, two postcode text boxes and a
	 * link that reads all four by id and passes them to the page's addCountryClsfn. Both queries
	 * reuse one Statement, and the second executeQuery replaces the first result set, which works
	 * because the region loop has already finished with it.
	 */
	public static String getCountryClsfnAddDialogHtml(WebSite website) {
	 String html = "";
	 Connection conn = null;
	 Statement stmt = null;
	 String sql = "select domain_id, domain_description from domain_data where domain_type_domain_id = 19";
	 try {
		 conn = website.getConnection();
		 stmt = conn.createStatement();
		 ResultSet rs = stmt.executeQuery(sql);
		 int regionid;
		 boolean oddline = false;
		 while (rs.next()) {
			 regionid = rs.getInt(1);
			 html+=	"<option class=\"" + (oddline?"oddline":"") + "\"" + " value=\"" + regionid + "\">" +
		 		rs.getString(2) + "</option>";
			 oddline = !oddline;
		 }
		 html = "<select id=\"addregion\">" + html + "</select>";
		 
		 sql = "select ci.country_id, ci.description from country_index ci";
		 rs = stmt.executeQuery(sql);
		 int countryid;
		 // oddline is not reset, so the country options continue the alternation where the region
		 // options stopped.
		 String html2 = "";
		 while (rs.next()) {
			 countryid = rs.getInt(1);
			 html2+=	"<option class=\"" + (oddline?"oddline":"") + "\"" + " value=\"" + countryid + "\">" +
		 		escapeHtml(rs.getString(2)) + "</option>";
			 oddline = !oddline;
		 }
		 html2 = "<select id=\"addcountry\">" + html2 + "</select>";
		 
		 // The country select is placed ahead of the region select, the reverse of build order. On
		 // an exception the method returns whatever html held at that point, possibly region
		 // options without their select wrapper.
		 html = html2 + html +
		 "<input id=\"postcodeo\" type=\"text\"/>" +
		 " <input id=\"postcodee\" type=\"text\"/>" +
		 " <a onclick=\"region=$('#addregion')[0].value;country=$('#addcountry')[0].value;postcodeo=$('#postcodeo')[0].value;postcodee=$('#postcodee')[0].value;" +
		 " addCountryClsfn(region,country,postcodeo,postcodee)\">add rule</a>";
	 }
	 catch (Exception e) {
		 website.writeToLog(e);
	 }
     finally {
         if (stmt != null)  try {stmt.close();} catch (Exception e) {}
         website.releaseConnection(conn);
     }
	return html;
	}
	
	/**
	 * Replaces & first, so the entities made by later replacements are not escaped again: "a<b"
	 * becomes "a&lt;b", whereas replacing & last would give "a&amp;lt;b". Null passes through and
	 * concatenates as the text null.
	 */
	private static String escapeHtml(String s) {
		if (s == null) return null;
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
	
	/**
	 * Binds params to placeholders 1 to n in array order. A null element goes through setNull as
	 * VARCHAR because setObject has no type to infer from null. An empty array binds nothing, and
	 * the caller must close the returned statement.
	 */
	private static PreparedStatement prepareStatement(Connection conn, String sql, Object[] params) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			if (params[i] == null) ps.setNull(i + 1, Types.VARCHAR);
			else ps.setObject(i + 1, params[i]);
		}
		return ps;
	}
	
	/**
	 * For delete, add or update, runs an optional pre-check that aborts if a conflicting row
	 * exists, then the change, then a check whose outcome sets the message. Any other action
	 * leaves sqlAction empty, so no connection is taken and the empty string is returned. action
	 * must not be null, since equals is called on it outside the try.
	 */
	public static String countryAction(WebSite website, String action, int countryId, String description, String isoCodeAlpha1, String isoCodeAlpha2, String isoCodeNumeric) {
	 String message = "";
	 Connection conn = null;
	 PreparedStatement stmt = null;
	 String sqlPreCheck = "";
	 String sqlAction = "";
	 String sqlCheck = "";
	 Object[] preCheckParams = new Object[0];
	 Object[] actionParams = new Object[0];
	 Object[] checkParams = new Object[0];
		
		if (action.equals("delete")) {
			sqlAction = "delete from country_index where country_id = ?";
			actionParams = new Object[] {countryId};
			sqlCheck = "select 1 from country_index where country_id = ?";
			checkParams = new Object[] {countryId};
		}
		else if (action.equals("add")) {
			// Add is refused when a row already has this description and alpha-1 code, so a row
			// found by the same pair afterwards can only be the new one.
			sqlPreCheck = "select 1 from country_index where description = ? and iso_code_alpha_1 = ?";
			preCheckParams = new Object[] {description, isoCodeAlpha1};
			sqlAction = "insert into country_index (description, iso_code_alpha_1, iso_code_alpha_2, iso_code_numeric) VALUES (?,?,?,?)";
			actionParams = new Object[] {description, isoCodeAlpha1, isoCodeAlpha2, isoCodeNumeric};
			sqlCheck = "select 1 from country_index where description = ? and iso_code_alpha_1 = ?";
			checkParams = new Object[] {description, isoCodeAlpha1};
		}
		else if (action.equals("update")) {
			// Update excludes its own row, so saving a country with its name unchanged does not
			// count as a clash.
			sqlPreCheck = "select 1 from country_index where description = ? and iso_code_alpha_1 = ? and country_id <> ?";
			preCheckParams = new Object[] {description, isoCodeAlpha1, countryId};
			sqlAction = "update country_index set description = ?, iso_code_alpha_1 = ?, iso_code_alpha_2 = ?, iso_code_numeric = ? where country_id = ?";
			actionParams = new Object[] {description, isoCodeAlpha1, isoCodeAlpha2, isoCodeNumeric, countryId};
			// This check only confirms that the id still exists, not that the new values were
			// written.
			sqlCheck = "select 1 from country_index where country_id = ?";
			checkParams = new Object[] {countryId};
		}
		
		if (!sqlAction.equals("")) {
		try {
			 conn = website.getConnection();
		 
			 ResultSet rs;
			 // delete has no pre-check query
			 if (!sqlPreCheck.equals("")) {
				 stmt = prepareStatement(conn, sqlPreCheck, preCheckParams);
				 rs = stmt.executeQuery();
				 // A conflict sets " Action Failed " with surrounding spaces, which skips the
				 // change and the commit.
				 if (rs.next()) {
					 message = " Action Failed ";
				 }
			 }
			 
			 if (message.equals("")) {
			  // The pre-check statement is closed here before stmt is reassigned, since finally
			  // closes only the last statement.
			  if (stmt != null) stmt.close();
			  stmt = prepareStatement(conn, sqlAction, actionParams);
			  stmt.executeUpdate();
			  stmt.close();
			  stmt = prepareStatement(conn, sqlCheck, checkParams);
			  rs = stmt.executeQuery();
			  // Delete succeeds when the row is gone; add and update succeed when a matching row
			  // is found.
			  if (rs.next()) {
				  if (action.equals("delete"))
					   message = "Action Failed";
				  else message = "Success";
			  }
			  else {
				  if (action.equals("delete"))
					   message = "Success";
				  else message = "Action Failed";
			  }
			  // The commit follows the check query, so an exception at any earlier step rolls back
			  // in the catch and reports Action Failed.
			  conn.commit();
			 }
		}
		 catch (Exception e) {
			 website.writeToLog(e);
			 if (conn != null) try {conn.rollback();} catch (Exception e2) {}
			 message = "Action Failed";
		 }
	     finally {
	         if (stmt != null)  try {stmt.close();} catch (Exception e) {}
	         website.releaseConnection(conn);
	     }
		}
		return message;
	}
	
	/**
	 * Adds a rule from country, region and two postcode strings, or deletes one by id. Postcode
	 * strings that are blank or only whitespace become SQL NULL. Errors are logged without a
	 * rollback.
	 */
	public static String countryClsfnAction(WebSite website, String action, int countryClsfnid, int countryId, int carriageRegion, String onlyPostCodes, String extraPostCodes) {
		 
		 String message = "";
		 Connection conn = null;
		 PreparedStatement stmt = null;
		 String sqlPreCheck = "";
		 String sqlAction = "";
		 String sqlCheck = "";
		 
		 if (onlyPostCodes != null && onlyPostCodes.trim().equals(""))
			 onlyPostCodes = null;
		 if (extraPostCodes != null && extraPostCodes.trim().equals(""))
			 extraPostCodes = null;
		 if (action.equals("add"))
			sqlAction = "INSERT into country_clsfn (country_id,region_id,postcode_only,postcode_extra) VALUES (?,?,?,?)";
			
			if (action.equals("delete"))
			sqlAction = "delete from country_clsfn where country_clsfn_id = " + countryClsfnid;
		
		try {
			 conn = website.getConnection();
			 // For delete the id is already in the SQL text, so no parameters are bound.
			 stmt = conn.prepareStatement(sqlAction);
			 if (action.equals("add")) {
				 stmt.setInt(1, countryId);
				 stmt.setInt(2, carriageRegion);
				 if (onlyPostCodes == null) stmt.setNull(3, Types.VARCHAR); else stmt.setString(3, onlyPostCodes);
				 if (extraPostCodes == null) stmt.setNull(4, Types.VARCHAR); else stmt.setString(4, extraPostCodes);
			 }
		 
			  stmt.executeUpdate();
			  conn.commit();
			 
		}
		 catch (Exception e) {
			 website.writeToLog(e);
		 }
	     finally {
	         if (stmt != null)  try {stmt.close();} catch (Exception e) {}
	         website.releaseConnection(conn);
	     }
		return message;
	}
}
