/*
 * Maps the last segment of the request path to an internal page by its suffix. It then either
 * forwards the request there or answers with a 301 redirect. Names ending ".irs" or ".cgi" go to
 * host.jsp if a matching static file exists. Names ending ".irc" or ".htm" go to index.jsp as a
 * category search, and names ending ".ir" go to detail.jsp as an item. The "website" servlet
 * context attribute is shared by all branches: it supplies redirect flags, cached redirect lookups
 * and database connections. Before forwarding, doGet stores the original and the target names as
 * request attributes.
 */
package co.obvanex.model.website;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.model.website.utils.Logger;

import java.io.File;
import java.io.Serializable;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ItemDescriptionServlet extends HttpServlet implements Serializable {

   protected void doGet(HttpServletRequest request, HttpServletResponse response) {
      boolean debug = false;
      String logFile ="";
      WebSite webSite = null;

      try {

         String newPageName = "";
         // The log file sits in the web application's real root directory, so every debug and
         // error entry in this servlet goes to one file there.
         String contextPath = request.getSession().getServletContext().getRealPath("/");
         logFile = contextPath + "urlfilter.log";

         if ( debug ) { ExceptionManager.writeToErrorLog("ItemDescriptionServlet 10");}

         /* URL redirection */
         String requestedPage = request.getRequestURI();

         if ( debug ) { ExceptionManager.writeToErrorLog("ItemDescriptionServlet 20: requestedPage: " + requestedPage);}

         // Keeps only the text after the last "/". For example, "/shop/red-shoes.ir" becomes
         // "red-shoes.ir", and a path with no "/" is kept whole because lastIndexOf returns -1.
         requestedPage = requestedPage.substring(requestedPage.lastIndexOf("/") + 1);

         if ( debug ) { ExceptionManager.writeToErrorLog("ItemDescriptionServlet 40: requestedPage: " + requestedPage);}

         // ".irs" and ".irc" both contain ".ir", so for "widgets.irc" irIdx and ircIdx are both 7.
         // The order of the branches below decides which handler wins: static first, then
         // category, then item.
         int irIdx = requestedPage.indexOf(".ir");
         int ircIdx = requestedPage.indexOf(".irc");
         if (ircIdx == -1) {
            // indexOf(".htm") also matches ".html", so "shoes.html" is treated as a category named
            // "shoes".
            ircIdx = requestedPage.indexOf(".htm");
         }
         int irsIdx = requestedPage.indexOf(".irs");
         if (irsIdx == -1) {
            irsIdx = requestedPage.indexOf(".cgi");
         }

         if ( debug ) { ExceptionManager.writeToErrorLog("ItemDescriptionServlet 50: irsIdx: " + irsIdx);}
         if ( debug ) { Logger.writeToInfoLog(logFile,new StringBuffer("ItemDescriptionServlet 50: irgIdx: " + ircIdx));}
         if ( debug ) { Logger.writeToInfoLog(logFile,new StringBuffer("ItemDescriptionServlet 50: irsIdx: " + irsIdx));}
         if ( debug ) { Logger.writeToInfoLog(logFile,new StringBuffer("ItemDescriptionServlet 50: irIdx: " + irIdx));}


         // Example: "about-us_page.irs" gives pgName "about-us_page" and the display name "About
         // Us Page". The file checks run in a fixed order: root .jsp, root .html, then cust/.jsp.
         if (irsIdx > -1) { // static page hosted through host.jsp

            String pgName = requestedPage.substring(0, irsIdx);
            String name = StringHelper.replace(pgName, "-", " ");
            name = StringHelper.replace(name, "_", " ");
            name = getPropper(name);
            String pgParam = escapeQueryDelimiters(pgName);
            String descParam = escapeQueryDelimiters(name);
            if (new File(contextPath, pgName + ".jsp").exists()) {
                 newPageName = "/host.jsp?pg=" + pgParam + ".jsp&desc=" + descParam;
            } else if (new File(contextPath, pgName + ".html").exists()) {
                 newPageName = "/host.jsp?pg=" + pgParam + ".html&desc=" + descParam;
            } else if (new File(contextPath, "cust/" + pgName + ".jsp").exists()) {
                 newPageName = "/host.jsp?pg=cust/" + pgParam + ".jsp&desc=" + descParam;
            }
            // A 301 lookup of type 0 is tried only when no static file matched. If it finds
            // nothing, processing continues with newPageName still empty.
            if ( (newPageName.equals("")) && (redirect(request, response, logFile)) ) {
               return;
            }
            if ( debug ) { ExceptionManager.writeToErrorLog("ItemDescriptionServlet 70: resultsPage: " + newPageName + "   title: " + name);}

         } else if (ircIdx > -1) { //search category

            webSite = (WebSite) getServletContext().getAttribute("website");
            // ircIdx is the position of ".irc", or of ".htm" when there is no ".irc".
            String cName = requestedPage.substring(0, ircIdx);

            // If the name contains "_", the category is the text before the first "_". For
            // example, "shoes_2.irc" gives cName "shoes" instead of "shoes_2".
            int divIdx = -1;
            if (requestedPage != null) {
               divIdx = requestedPage.indexOf("_");
            }
            if (divIdx > -1) {
               cName = requestedPage.substring(0, divIdx);
            }

            if ( debug ) { ExceptionManager.writeToErrorLog("ItemDescriptionServlet 70: requestedCategory: " + cName);}

            // Every incoming parameter is re-encoded as UTF-8 and appended after cName. For
            // example, "shoes.irc?color=red" becomes "/index.jsp?cName=shoes&color=red".
            Enumeration<String> paramalist =  request.getParameterNames();
            String newParams = "";
            while (paramalist.hasMoreElements()) {
               String parameter = paramalist.nextElement();
               if (!newParams.equals("")) {
                  newParams += "&";
               }
               newParams += URLEncoder.encode(parameter, "UTF-8") + "=" + URLEncoder.encode(request.getParameter(parameter), "UTF-8");
            }
            newParams = "cName=" + escapeQueryDelimiters(cName) + (newParams.equals("")? "" :  "&") +  newParams;

            newPageName = "/index.jsp?" + newParams;

            // The redirect table is consulted only when the website bean exists and reports
            // category redirects. A successful 301 ends the request here.
            if (webSite != null) {
               if ((webSite.isIrcRedirectsExist() ) && (redirect(request, response, logFile, 1)) ) {
                  return;
               }
            }
            if ( debug ) { ExceptionManager.writeToErrorLog("ItemDescriptionServlet 80: resultsPage: " + newPageName);}

         } else if (irIdx > -1) { //item detail

            webSite = (WebSite) getServletContext().getAttribute("website");
            // Example: "blue-widget.ir?cName=tools" gives
            // "/detail.jsp?pName=blue-widget&cName=tools". The category comes from the query
            // string, not from the path.
            requestedPage = requestedPage.substring(0, irIdx);
            String cName = request.getParameter("cName");

            if ( debug ) { Logger.writeToInfoLog(logFile,new StringBuffer("ItemDescriptionServlet 80: cName: " + cName + "   requestedPage: " + requestedPage));}
            if ( debug ) { Logger.writeToInfoLog(logFile,new StringBuffer("ItemDescriptionServlet 83: website: " + webSite));}

            newPageName = "/detail.jsp?pName=" + escapeQueryDelimiters(requestedPage);

            if ( debug ) { Logger.writeToInfoLog(logFile,new StringBuffer("ItemDescriptionServlet 85: resultsPage: " + newPageName));}

            if (cName != null) {
               newPageName += "&cName=" + URLEncoder.encode(cName, "UTF-8");
               if ( debug ) { Logger.writeToInfoLog(logFile,new StringBuffer("ItemDescriptionServlet 90: resultsPage: " + newPageName));}
            }

            if (webSite != null) {
               if ((webSite.isIrRedirectsExist() ) && (redirect(request, response, logFile, 2)) ) {
                  return;
               }
            }
         } else {
            // A name matching none of the suffixes is used unchanged as the dispatch target.
            newPageName = requestedPage;
         }

         try {
            // origPageName holds the trimmed segment, which for an item has no suffix. newPageName
            // drops the leading "/", so "/detail.jsp?pName=x" is stored as "detail.jsp?pName=x".
            // The length check skips values of "" or "/".
            request.setAttribute("origPageName", requestedPage);
            if ( (newPageName != null) && (newPageName.length() > 1) ) {
               request.setAttribute("newPageName", newPageName.substring(1));
            }

            if ( debug ) { Logger.writeToInfoLog(logFile,new StringBuffer("ItemDescriptionServlet dispatching from: " + requestedPage + " to: " + newPageName));}

            // The status is set to 200 before the forward because a 301 branch would already have
            // returned.
            response.setStatus(HttpServletResponse.SC_OK);

            try {
               // Any failure to obtain or use the dispatcher is logged and followed by one attempt
               // to forward to /index.jsp. If that attempt also fails, the exception is discarded.
               getServletContext().getRequestDispatcher(newPageName).forward(request, response);
            } catch (Exception e) {
               //if target is not defined, misformed, or whatever
               //we ignore it and send user to index
               Logger.writeToInfoLog(logFile,new StringBuffer("Could not forward to: " + newPageName + "    Reason: "  + e.getMessage()));
               if ( debug ) { ExceptionManager.writeToErrorLog(e);}

               try {
                  getServletContext().getRequestDispatcher("/index.jsp").forward(request, response);
               } catch (Exception exe) {
               }
            }

         } catch (Exception e) {
            Logger.writeToLog(logFile,e);
         }
         if ( debug ) {ExceptionManager.writeToErrorLog("ItemDescriptionServlet 100: resultsPage: " + newPageName);}

      } catch (Exception e) {

         // Failures outside the forward are only logged. The servlet writes no response of its own
         // in that case.
         Logger.writeToLog(logFile,e);
         if ( debug ) {ExceptionManager.writeToErrorLog(e);}

      }
   }
   /**
    * Replaces only "&" and "=" so that a page or category name cannot split into extra query
    * parameters. For example, "a&b=c" becomes "a%26b%3Dc", and all other characters are left as
    * they are.
    */
   private static String escapeQueryDelimiters(String value) {
      return StringHelper.replace(StringHelper.replace(value, "&", "%26"), "=", "%3D");
   }

   /**
    * Type 0 is the lookup used for static pages.
    */
   private boolean redirect(HttpServletRequest request, HttpServletResponse response, String logFile) throws  SQLException{

      return  redirect(request, response, logFile, 0);

   }

   /**
    * Returns true only after it has set a 301 with a Location header, and callers then return
    * without forwarding. Type 1 (category) and type 0 (static) may read the bean's cached lookups.
    * Type 2 (item), and any type without the cache, queries meta_redirect for the first matching
    * row.
    */
   private boolean redirect(HttpServletRequest request, HttpServletResponse response, String logFile, int type) throws  SQLException{
      boolean debug = false;


      boolean redirected = false;
      WebSite webSite = null;
      String URL = null;
      Connection internetConn = null;
      PreparedStatement stmt = null;
      ResultSet rs;
      String sql;

      try {

         // getRequestURL gives scheme, host and path without the query string, so the lookup key
         // ignores parameters.
         String oldURL = request.getRequestURL().toString();
         if (oldURL == null) {
            oldURL = "";
         }
         oldURL = StringHelper.removeNonSQLFriendlyChars(oldURL);
         sql = "select newURI from " + "meta_redirect where oldURL = ?";

         webSite = (WebSite) getServletContext().getAttribute("website");
         if (webSite == null) {
            throw new Exception("website bean is null");
         } else {
            if ((type == 1) && (webSite.isIRCmetaRedirectCached())) {
               URL = webSite.getIRCMetaRedirectURL(oldURL);
            } else if ( (type == 0) && (webSite.isIRCmetaRedirectCached()) ) {
               URL = webSite.getIRMetaRedirectURL(oldURL);
            } else {
               // The connection is borrowed from the website bean and handed back in finally.
               // Whenever internetConn is non-null, webSite is non-null too.
               internetConn = webSite.getConnection();

               stmt = internetConn.prepareStatement(sql);
               stmt.setString(1, oldURL);
               if (debug) {
                  webSite.writeToLog("ItemDescriptionServlet: sql: " + sql);
               }
               rs = stmt.executeQuery();
               String newURI = "";
               if (rs.next()) {
                  newURI = rs.getString(1);
                  // The new address is the request's base URL plus "/" plus the stored URI. With
                  // no row, URL stays null and no redirect happens.
                  URL = WebSite.getBaseURL(request) + "/" + newURI;
               }
               internetConn.commit();
            }
         }

      } catch ( Exception e) {
         Logger.writeToLog(logFile,e);
         if (webSite != null) {
            webSite.writeToLog(e);
         }
         if ( internetConn != null ) {
            try {
               internetConn.rollback();
            } catch ( SQLException ex ) {

            }
         }
         // Any failure during lookup cancels the redirect, so the caller falls back to forwarding.
         URL = null;
      } finally {
         if ( stmt != null) {
            stmt.close();
         }
         if (internetConn != null ) {
            webSite.releaseConnection(internetConn);
         }
      }

      if (URL != null) {
         response.setStatus(HttpServletResponse.SC_MOVED_PERMANENTLY);
         response.setHeader( "Location", URL);
         // Sends "Connection: close" with the permanent redirect.
         response.setHeader( "Connection", "close" );
         redirected = true;
      }
      return redirected;

   }



	/**
	 * POST is handled exactly like GET.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) {
      doGet(request, response);
   }

   /**
    * Upper-cases each letter whose previous character is not a letter and leaves every other
    * character unchanged. prevChar starts as '.', so the first letter is capitalised. For example,
    * "3d model" becomes "3D Model", and "" returns "".
    */
   public static String getPropper(String str) {
      String returnString = "";

      char prevChar = '.';
      for (int i = 0; i < str.length(); i++) {
         char ch = str.charAt(i);
	     if ( (Character.isLetter(ch)) && (!Character.isLetter(prevChar)) ) {
            returnString += Character.toUpperCase(ch);
         } else {
            returnString += ch;
         }
         prevChar = ch;
      }

      return returnString;
   }

   private static final long serialVersionUID = -766596316514963438L;


}
