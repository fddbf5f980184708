/*
 * Serializable map from a string key to a further map of named attribute values.
 */
package co.obvanex.model.website;

import java.io.Serializable;
import java.util.HashMap;

public class WebSiteComponentAttribs extends HashMap<String, HashMap<String, Object>> implements Serializable{
	private static final long serialVersionUID = 4296182255860589859L;
	
}
