/*
 * Base for page views. It holds the session and the model that the controller attaches. The
 * getTrailHTML overloads default v2html and mobile to false and delegate to the session's trail
 * builder.
 */
package co.obvanex.model.website.page;

import co.obvanex.model.website.UserSession;

import javax.servlet.http.HttpServletRequest;

public abstract class PageView {

	protected UserSession userSession;
	protected PageModel pageModel;
	
	public PageView(UserSession userSession) {
		this.userSession = userSession;
	}

	public PageModel getPageModel() {
		return pageModel;
	}

	public void setPageModel(PageModel pageModel) {
		this.pageModel = pageModel;
	}
	
	public String getTrailHTML(String thisPageTitle, HttpServletRequest request) {
		return getTrailHTML(thisPageTitle, request, false);
	}

	public String getTrailHTML(String thisPageTitle, HttpServletRequest request, boolean v2html) {
		return getTrailHTML(thisPageTitle, request, v2html, false);
	}	
	
	public String getTrailHTML(String thisPageTitle, HttpServletRequest request, boolean v2html, boolean mobile) {
		StringBuilder html = new StringBuilder();
		try {
			// Passes null and zero for the unused trail arguments, along with the controller's id.
			// Any exception is swallowed, so the result is an empty string on failure.
			html.append(userSession.getTrailHTML(request, null, 0f, null, 0, userSession.getWebController().getId(), v2html, mobile));
		} catch (Exception e) {
		}
		return html.toString();
	}
	
}
