package co.obvanex.model.website;

import co.obvanex.model.website.utils.Logger;

import java.io.Serializable;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet whose GET and POST handling only works out a log path, urlredirect.log under the web
 * application's real root. Any exception raised while doing so is written to that log. It sets no
 * status or headers and forwards nowhere.
 */
public class RedirectServlet extends HttpServlet implements Serializable {

   protected void doGet(HttpServletRequest request, HttpServletResponse response) {
      
      String logFile ="";

      try {

         String newPageName = "";
         String contextPath = request.getSession().getServletContext().getRealPath("/");
         logFile = contextPath + "urlredirect.log";

      } catch (Exception e) {

         // If resolving the real path fails, logFile is still "" when the exception is logged.
         Logger.writeToLog(logFile,e);

      }
   }

	protected void doPost(HttpServletRequest request, HttpServletResponse response) {
      doGet(request, response);
   }

   private static final long serialVersionUID = -766596316514963438L;

}
