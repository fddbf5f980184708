/*
 * Mutable holder for one channel attribute of a vendor article. It holds ids linking the element
 * to its type, parent and child; the name and a Y/N mandatory flag; an options string,
 * suggestions, and length and occurrence limits; the attribute's name, display name and value; a
 * string map; a list of default option keys; and a validation string. Every field is public, and
 * most have a plain getter and setter. The option helpers parse the options string as key:value
 * pairs separated by ';', and isDefaultOptions matches those keys against the comma-separated keys
 * in defaultDropDown.
 */
package co.obvanex.model.utils.multichannel;

import co.obvanex.model.utils.helpers.StringHelper;

import java.util.HashMap;

/**
 * Holds the details of a single channel attribute element of a vendor article.
 */
public class VendorArticleChannelAttributesXMLDocElement {
	
	public String articleElementId;
	public String articleElementTypeId;
	public String articleParentId;
	public String articleChildId;
	public String name;
	public String mandatory;
	public String options;
	public String suggest;
	public String altSuggest;
	public String length;
	public String maxOccurs;

	public String attributeName;
	public String attributeDisplayName;
	public String attributeValue;
	public String maxOptions;
	/**
	 * Null until setTypeFileMap is called; setTypeFileMapValue and getTypeFileMapValue use it
	 * directly, so a map must be set first.
	 */
	public HashMap<String, String> typeFileMap;
	public String attributeSuggestValue;
	public String defaultDropDown;
	public String validation;
	
	public VendorArticleChannelAttributesXMLDocElement(){
		
	}

	public void setArticleElementId(String article_element_id) {
		this.articleElementId = article_element_id;
	}


	public String getArticleElementId(){
		return this.articleElementId;
	}


	public void setArticleElementTypeId(String article_element_type_id) {
		this.articleElementTypeId = article_element_type_id;
	}


	public String getArticleElementTypeId(){
		return this.articleElementTypeId;
	}


	public void setArticleParentId(String article_parent_id) {
		this.articleParentId = article_parent_id;
	}


	public String getArticleParentId(){
		return this.articleParentId;
	}


	public void setArticleChildId(String article_child_id) {
		this.articleChildId = article_child_id;
	}


	public String getArticleChildId(){
		return this.articleChildId;
	}


	public void setArticleName(String name) {
		this.name = name;
	}


	public String getArticleName(){
		return this.name;
	}
	
	/**
	 * Returns the same name field as getArticleName.
	 */
	public String getLabel(){
		return this.name;
	}

	public void setMandatory(String mandatory) {
		this.mandatory = mandatory;
	}

	public boolean isMandatory(){
		// Exact, case-sensitive match: "Y" gives true, while "y" or "N" give false. mandatory must
		// be set before this is called, since equals is invoked on it.
		if(this.mandatory.equals("Y"))
			return true;
		return false;
	}

	public void setOptions(String options) {
		this.options = options;
	}
	
	public String getOptions(){
		return this.options;
	}

    // options are "key:value" pairs separated by ';'; returns the value of the first one
    public String getDefaultOption(){
        // Example: options "S:Small;L:Large" gives "Small". Returns the empty string when the
        // split yields null or no entries; the first entry must contain ':' because strs[1] is
        // read without a length check.
        String result = "";
        String[] ops = StringHelper.split(this.options, ";");
        if((ops != null) && (ops.length > 0)){
            String[] strs =  StringHelper.split(ops[0], ":");
            result = strs[1];
        }
        return result;
    }

    // true if the option with the given value has a key listed in defaultDropDown
    public boolean isDefaultOptions(String defaultOption){

       String defaultDropDown = this.defaultDropDown;
       String options = this.options;
       // Example: with defaultDropDown "L,XL" and options "S:Small;L:Large", defaultOption "Large"
       // gives true, and "Small" gives false because key S is not listed.
       String[] dOptions = StringHelper.split(defaultDropDown, ",");
       String[] options1 =  StringHelper.split(options, ";");
       if((options1 == null) || (options1.length==0)) return false;
       for(String op:options1){
           String[] optionParts = StringHelper.split(op, ":");
           // With no default keys the loop stops at once and the method returns false.
           if((dOptions == null) || (dOptions.length == 0)) break;
           for(String dOption:dOptions){
              // optionParts[1] is read only after a key matches, so a matching option entry must
              // contain ':'.
              if(dOption.equals(optionParts[0])){
                   if(defaultOption.equals(optionParts[1]))return true;
              }
           }
       }
       return false;
    }
	
	public void setSuggest(String suggest) {
		this.suggest = suggest;
	}

	
	public String getSuggest(){
		return this.suggest;
	}
	


	public void setAltSuggest(String alt_suggest) {
		this.altSuggest = alt_suggest;
	}

	
	public String getAltSuggest(){
		return this.altSuggest;
	}
	

	public void setLength(String length) {
		this.length = length;
	}

	
	public String getLength(){
		return this.length;
	}
	

	public void setMaxOccurs(String maxOccurs) {
		this.maxOccurs = maxOccurs;
	}

	
	public String getMaxOccurs(){
		return this.maxOccurs;
	}

	
	public void setAttributeName(String attribute_name) {
		this.attributeName = attribute_name;
	}

	
	public String getAttributeName(){
		return this.attributeName;
	}

	
	public void setAttributeDisplayName(String attribute_display_name) {
		this.attributeDisplayName = attribute_display_name;
	}

	
	public String getAttributeDisplayName(){
		return this.attributeDisplayName;
	}

	public void setAttributeValue(String attribute_value) {
		this.attributeValue = attribute_value;
	}

	
	public String getAttributeValue(){
		return this.attributeValue;
	}
	

	public void setMaxOptions(String maxOptions) {
		this.maxOptions = maxOptions;
	}

	
	public String getMaxOptions(){
		return this.maxOptions;
	}
	
	
	public void setTypeFileMap(HashMap<String, String> typeFileMap) {
		this.typeFileMap = typeFileMap;
	}
	
	public void setTypeFileMapValue(String key, String value){
		typeFileMap.put(key, value);
		return;
	}


	
	public HashMap<String, String> getTypeFileMap(){
		return this.typeFileMap;
	}
	
	public String getTypeFileMapValue(String key){
		return typeFileMap.get(key);
	}


	public void setAttributeSuggestValue(String attribute_suggest_value) {
		this.attributeSuggestValue = attribute_suggest_value;
	}

    public String getDefaultDropDown() {
        return defaultDropDown;
    }

    /**
     * Comma-separated option keys that isDefaultOptions treats as defaults.
     */
    public void setDefaultDropDown(String defaultDropDown) {
        this.defaultDropDown = defaultDropDown;
    }
    public void setValidation(String validation) {
		this.validation = validation;
	}


	public String getValidation(){
		return this.validation;
	}
}
