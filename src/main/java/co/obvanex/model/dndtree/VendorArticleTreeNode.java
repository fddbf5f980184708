/*
 * Tree node for a vendor article that registers five vendor-related attribute names and builds its
 * display label from them. For most article types the preferred vendor name is appended in
 * parentheses, while for options nodes the parent's name prefix is stripped. getMasterNode climbs
 * past options ancestors to the article they sit under.
 */
package co.obvanex.model.dndtree;

import co.obvanex.persistence.Article;

/**
 * Node derived for a vendor article
 */
public class VendorArticleTreeNode extends DnDTreeNode {
	
	public static final String ATTRIBUTE_PARENT_VENDOR_ARTICLE_ID = "ParentVendorArticleId";
	public static final String ATTRIBUTE_PREFERRED_VENDOR_ID = "PreferredVendorId";	
	public static final String ATTRIBUTE_PREFERRED_VENDOR_DESC = "PreferedVendor";	
	public static final String ATTRIBUTE_OVERRIDE_PRICE = "OverridePrice";
	public static final String ATTRIBUTE_OVERRIDE_QUANTITY = "OverrideQuantity";	
	
   public VendorArticleTreeNode(boolean allowsChildren) {
      this("",allowsChildren);
   }
   
   public VendorArticleTreeNode(Object userObject) {
      this(userObject,true);
   }
   
   public VendorArticleTreeNode(Object userObject, boolean allowsChildren) {
      super(userObject,allowsChildren);
      
      setAttributeList (new String[] { 
            ATTRIBUTE_PARENT_VENDOR_ARTICLE_ID,
            ATTRIBUTE_PREFERRED_VENDOR_ID,
            ATTRIBUTE_PREFERRED_VENDOR_DESC,
            ATTRIBUTE_OVERRIDE_PRICE,
            ATTRIBUTE_OVERRIDE_QUANTITY
         });
   }
   
   /**
    * @see java.lang.Object#clone()
    */
   public Object clone() {
   	// Builds a new node of this class with the same user object and allowsChildren flag, then
   	// returns the result of passing it to clone(DnDTreeNode).
   	DnDTreeNode clonedNode = new VendorArticleTreeNode(getUserObject(),getAllowsChildren());
   	return (clone(clonedNode));
   }
   
	/**
	 * @return The display name of the node, taking into consideration the type of article
	 */
	public String getDisplayName() {
		boolean showClsfnInName = false;
		String articleName = super.getDisplayName();	
		String articleClsfn = null;
		if (showClsfnInName) {
			articleClsfn = (Integer)getAttributeValue("clsfnkey")+","+getAttributeValue(ATTRIBUTE_OVERRIDE_PRICE)+","+getAttributeValue(ATTRIBUTE_OVERRIDE_QUANTITY);
		}
		// A missing or non-numeric type or key leaves -1. A null value concatenates to the string
		// "null", which does not parse.
		int type = -1;
		try {
			type = Integer.parseInt(getAttributeValue("type")+"");
		} catch (NumberFormatException nfe) {
			
		}
		int vaId = -1;
		try {
			vaId = Integer.parseInt(getAttributeValue("key")+"");
		} catch (NumberFormatException nfe) {
			
		}
		// The vendor suffix applies to types other than classification article set, classification
		// and options. Example: key 120, vendor "North" and name "Chair" give "Chair (North)". A
		// key below 100, an empty vendor or the text "null" leaves the name unchanged.
		if (type > -1 && type != Article.ARTICLE_TYPE_CLASSIFICATION_ARTICLE_SET 
			&& type != Article.ARTICLE_TYPE_CLASSIFICATION
			&& type != Article.ARTICLE_TYPE_OPTIONS
			) {
			String vendorName =	(String)getAttributeValue(ATTRIBUTE_PREFERRED_VENDOR_DESC);			
			if (type == Article.ARTICLE_TYPE_CLASSIFICATION && super.getDisplayName() != null && super.getDisplayName().indexOf("Science") > -1) {
				System.err.println("   type: "+type+"   "+super.getDisplayName()+"    "+vendorName+"     ");
			}
			if (vaId >= 100 && vendorName != null && !vendorName.equals("") && !vendorName.equals("null")) {		
				if (showClsfnInName) {
					articleName += " ["+articleClsfn+"]";
				}
				articleName += " ("+vendorName+")";
			}
		} else if (type == Article.ARTICLE_TYPE_OPTIONS && getParent() != null) {
			// if the option's name starts with the name of the parent then remove it from the option name
			String parentName = ((VendorArticleTreeNode)getParent()).getDisplayNameForEditing();
			// Example: a parent named "Desk" and an option named "desk: Oak" give "Oak", because
			// the prefix test ignores case. The parent must be a VendorArticleTreeNode, or the
			// cast above fails.
			if (parentName != null && articleName != null && articleName.toLowerCase().startsWith((parentName+": ").toLowerCase()) && articleName.length() > parentName.length()) {
				articleName = articleName.substring((parentName+": ").length());
			}
		}	
		return(articleName);
	}
	
	/**
	 * @return The name of node for edit mode (simple name of node)
	 */
	public String getDisplayNameForEditing() {
		// Returns the raw name attribute, without the vendor suffix or the prefix stripping done
		// by getDisplayName.
		return((String)getAttributeValue("name"));
	}
	
	/**
	 * Starts at optionNode's parent, not at this node, and climbs while the node is of options
	 * type. A null parent on the way throws NullPointerException.
	 */
	public DnDTreeNode getMasterNode(DnDTreeNode optionNode) {
		DnDTreeNode parentNode =  (DnDTreeNode)optionNode.getParent();
		while (parentNode.getType() == Article.ARTICLE_TYPE_OPTIONS) {
			parentNode =  (DnDTreeNode)parentNode.getParent();
		}
		return(parentNode);
	}

}
