/*
 * Holds a page's form values as string pairs, plus one validation message. Values are copied from
 * request parameters by name or set directly.
 */
package co.obvanex.model.website.page;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class PageModel {
	
	HashMap<String, String> modelAttributes = new HashMap<String, String>();
	String validationMessage = null;
	
	/**
	 * Returns the live map, so callers' changes alter the model.
	 */
	public HashMap getModelAttributes() {
		return modelAttributes;
	}
	
	public void setModelAttribute(HttpServletRequest request, String key) {
		// A missing parameter stores null under the key, so the key exists but isAttributeEmpty
		// still reports true.
		modelAttributes.put(key, request.getParameter(key));
	}
	
	public void setModelAttribute(String key, String value) {
		modelAttributes.put(key, value);
	}
	
	public String getAttribute(String key) {
		return modelAttributes.get(key);
	}
	
	/**
	 * Empty means absent key, null value, or whitespace only; for example "  " returns true.
	 */
	public boolean isAttributeEmpty(String key) {
		if (modelAttributes == null) {
			return true;
		}
		if (!modelAttributes.containsKey(key)) {
			return true;
		}
		if (modelAttributes.get(key) == null) {
			return true;
		}
		if (modelAttributes.get(key).trim().equals("")) {
			return true;
		}
		return false;
	}

	public void setValidationMessage(String validationString) {
		this.validationMessage = validationString;
	}

	public String getValidationMessage() {
		return validationMessage;
	}
	
	

}
