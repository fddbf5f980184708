/*
 * Base for page handlers. It takes the website and session from its WebController once, at
 * construction. processPage fixes the call order: register the request, attach model and view,
 * then let the subclass's processPageRequest choose the page to forward to. Messages for the user
 * and for validation are held here for the page to show.
 */
package co.obvanex.model.website.page;

import co.obvanex.model.website.UserSession;
import co.obvanex.model.website.WebSite;
import co.obvanex.model.website.controller.WebController;

import javax.servlet.http.HttpServletRequest;

public abstract class PageController {
	
	protected WebController webController;
	protected WebSite website;
	protected UserSession userSession;
	protected String userMessage = null;
	protected String validationMessage = null;
	protected PageModel pageModel;
	protected PageView pageView;
	
	/**
	 * Runs only after processPage has attached pageModel and pageView, so implementations may rely
	 * on both.
	 */
	abstract public String processPageRequest(HttpServletRequest request) throws Exception;

	/**
	 * Website and session are read once here, not looked up again per request.
	 */
	public PageController(WebController webController) {
		this.webController = webController;
		this.website = webController.getWebsite();
		this.userSession = webController.getUserSession();	
	}

	public PageModel getPageModel() {
		return pageModel;
	}

	public void setPageModel(PageModel pageModel) {
		this.pageModel = pageModel;
	}

	public PageView getPageView() {
		return pageView;
	}

	public void setPageView(PageView pageView) {
		this.pageView = pageView;
	}
	
	/**
	 * The request's ids go to the web controller, which also records this controller as the
	 * page's. The model is attached to this controller and to the view before processPageRequest
	 * runs. Returns the page to forward to.
	 */
	public String processPage(HttpServletRequest request, PageModel pageModel, PageView pageView) throws Exception {
		webController.processRequest(request, this);
		setPageModel(pageModel);
		setPageView(pageView);
		pageView.setPageModel(pageModel);
		return processPageRequest(request);
	}

	public String getUserMessage() {
		return userMessage;
	}

	public void setUserMessage(String userMessage) {
		this.userMessage = userMessage;
	}
	
	/**
	 * Returns "" when there is no message. The message goes into the alert call as-is, so it must
	 * already be a JavaScript expression: "'Saved'" gives alert('Saved').
	 */
	public String getUserMessageHTML() {
		String returnHTML = "";
		if (userMessage != null) {
			returnHTML = "<script type=\"text/javascript\">" +
				"<!--" +
				"\talert(" + userMessage + ");" +
				" //-->" +
				"</script>";
		}
		return returnHTML;
	}

	public String getValidationMessage() {
		return validationMessage;
	}

	public void setValidationMessage(String validationMessage) {
		this.validationMessage = validationMessage;
	}

}
