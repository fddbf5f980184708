/*
 * Reads an XML description of product attribute elements and keeps it in memory as
 * VendorArticleChannelAttributesXMLDocElement entries, one per <element> node, in document order.
 * loadFeedDetails looks at each node's article-element-type-id and hands the node to a loader,
 * which copies a type-specific set of child tags into a new entry and appends it. Type 9 nodes
 * name further XML files. These are loaded through the same method into separate vectors kept in
 * subTypeElementContentMap. findNode looks entries up by name, and
 * buildSubParentNodesBasedOnProductsXMLReturnImmediateParent uses the parent names stored in them
 * to create missing ancestor nodes in an AmazonFeedDocument.
 */
package co.obvanex.model.utils.multichannel;

import co.obvanex.model.website.XML.XMLParseHelper;

import java.util.HashMap;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AmazonProductsXMLCache {

	AmazonFeed amazonFeed = null;
	/**
	 * Entries from the top-level file, in the order their <element> nodes appear; it is filled
	 * once by loadFeedDetailsFromXML, and getElementContentVec hands out this same vector, so
	 * callers see any later additions.
	 */
	Vector<VendorArticleChannelAttributesXMLDocElement> elementContentVec = null ; 
	/**
	 * Entries of sub files reached through type 9 elements, keyed by the chain of map types, e.g.
	 * "Clothing;Shirt"; only non-empty results are stored, and a later file with the same key
	 * replaces the earlier vector.
	 */
	HashMap<String, Vector<VendorArticleChannelAttributesXMLDocElement>> subTypeElementContentMap ;
	/**
	 * The entry most recently added for a type 11 element by any loadFeedDetails call, including
	 * calls made for sub files, so with several such elements the last one read wins; it stays
	 * null until one is seen.
	 */
	VendorArticleChannelAttributesXMLDocElement vendorArticleChannelAttributesXMLDocElement;
	/**
	 * Only read and written through getRootNode and setRootNode; the node-building method takes
	 * its root as a parameter instead.
	 */
	Node rootNode = null;
	
	/**
	 * Starts with empty containers, which loadFeedDetailsFromXML relies on to decide that nothing
	 * has been loaded yet.
	 */
	public AmazonProductsXMLCache(AmazonFeed amazonFeed) {
		this.amazonFeed  = amazonFeed;
		elementContentVec = new Vector<VendorArticleChannelAttributesXMLDocElement>() ; 
		subTypeElementContentMap  = new HashMap<String, Vector<VendorArticleChannelAttributesXMLDocElement>>() ;
	}

	/**
	 * Loads the top-level file only while the main vector is empty, so repeated calls do nothing
	 * once anything was read, while a file that is missing or yields no entries is tried again on
	 * the next call; mapType becomes the first segment of every sub-file key.
	 */
	public void loadFeedDetailsFromXML(String mapType, String path) {
		if (elementContentVec.size()==0) {
			loadFeedDetails(mapType, path, elementContentVec);
		}
	}

	/**
	 * Parses the file at path and appends one entry per recognised <element> node to the given
	 * vector, so the same code fills either the main vector or a sub-file vector. Any exception is
	 * printed and ends the loop, leaving the entries added before it in place; the finally block
	 * prints the vector whether or not loading succeeded.
	 */
	public void loadFeedDetails(String mapType, String path, Vector<VendorArticleChannelAttributesXMLDocElement> elementContentVec) {
		
		try {
			Document doc = XMLParseHelper.readXMLFile(path);
			if (doc != null) {
				
				String articleElementName = "";
				// getElementsByTagName searches all descendants, so <element> nodes nested inside
				// other elements are visited too, in document order.
				NodeList elementNode = doc.getElementsByTagName("element");
				
				for (int i = 0; i < elementNode.getLength( ) ; i++) {
					
					Element element = (Element) elementNode.item(i);
					articleElementName = XMLParseHelper.getXmlNodeString(element, "name");
					// Integer.valueOf throws for a missing or non-numeric id, which lands in the
					// catch below and stops processing of the remaining nodes.
					int article_element_type_id = Integer.valueOf(XMLParseHelper.getXmlNodeString(element, "article-element-type-id"));
					int numOfParentCount=0;
					// Ids 1, 7 and 11 share the combo-box loader and ids 3 and 12 share the
					// text-field loader, so their entries differ only in the stored type id; ids
					// outside 1 to 12 match no case and add nothing.
					switch(article_element_type_id) {	
					   case 1: 
						   loadComboBoxElement(element, numOfParentCount, 		articleElementName, article_element_type_id, elementContentVec) ;
					   break;
					   case 2: 
						   loadElementWrapperElement(element, numOfParentCount, articleElementName, article_element_type_id, elementContentVec);
					   break;
					   case 3: 
						   loadTextFieldElement(element, numOfParentCount, 		articleElementName, article_element_type_id, elementContentVec);
					   break;
					   case 4: 
						   loadDatePickerElement(element, numOfParentCount, 		articleElementName, article_element_type_id, elementContentVec);
					   break;
					   case 5: 
						   loadMultiTextFieldElement(element, numOfParentCount, 		articleElementName, article_element_type_id, elementContentVec);
					   break;
					   case 6: 
						   loadTextFieldWithComboBoxElement(element, numOfParentCount, 		articleElementName, article_element_type_id, elementContentVec);
					   break;
					   case 7: 
						   loadComboBoxElement(element, numOfParentCount, 		articleElementName, article_element_type_id, elementContentVec);
					   break;
					   case 8: 
						   loadMultiCheckBoxElement(element, numOfParentCount, 		articleElementName, article_element_type_id, elementContentVec);
					   break;
					   case 9: 
						   // mapType is passed on as the prefix for the keys of any sub files this
						   // element names.
						   loadSubXmlFileElement(element, numOfParentCount, 		articleElementName, article_element_type_id, mapType, elementContentVec);
					   break;
					   case 10: 
						   loadTextFieldWithTextFieldElement(element, numOfParentCount, 		articleElementName, article_element_type_id, elementContentVec);
					   break;
					   case 11: 
						   // Reading elementAt(size()-1) right after this call relies on
						   // loadComboBoxElement appending exactly one entry and doing so as its
						   // last change to the vector.
						   loadComboBoxElement(element, numOfParentCount, 		articleElementName, article_element_type_id, elementContentVec);
						   // remember the combo box element just added
						   vendorArticleChannelAttributesXMLDocElement = elementContentVec.elementAt(elementContentVec.size()-1);
					   break;
					   case 12: 
						   loadTextFieldElement(element, numOfParentCount, 		articleElementName, article_element_type_id, elementContentVec);
					   break;
					   
					}
				}
			}  
			
		}catch(Exception ex) {
			ex.printStackTrace();
		}finally{
			System.out.println(elementContentVec);
		}
	
	}
	
	/**
	 * Type 10 loader: besides the shared name and parent/child tags, copies suggest, alt-suggest,
	 * mandatory and the three attribute tags; like the other loaders it adds exactly one entry at
	 * the end of the vector.
	 */
	private static void loadTextFieldWithTextFieldElement(Element element, int numOfParentCount, String article_element_id,
			int article_element_type_id, Vector<VendorArticleChannelAttributesXMLDocElement> elementContentVec) {
		VendorArticleChannelAttributesXMLDocElement aeh;
		aeh = new VendorArticleChannelAttributesXMLDocElement() ;
		aeh.setArticleElementTypeId(String.valueOf(article_element_type_id));
		aeh.setArticleParentId(XMLParseHelper.getXmlNodeString(element, "article-parent-name"));
		aeh.setArticleChildId(XMLParseHelper.getXmlNodeString(element, "article-child-name"));
		aeh.setArticleName(XMLParseHelper.getXmlNodeString(element, "name"));
		aeh.setSuggest(XMLParseHelper.getXmlNodeString(element, "suggest"));
		aeh.setAltSuggest(XMLParseHelper.getXmlNodeString(element, "alt-suggest"));
		
		aeh.setMandatory(XMLParseHelper.getXmlNodeString(element, "mandatory"));
		aeh.setAttributeName(XMLParseHelper.getXmlNodeString(element,"attribute-name"));
		aeh.setAttributeSuggestValue(XMLParseHelper.getXmlNodeString(element,"attribute-suggest-value"));
		aeh.setAttributeValue(XMLParseHelper.getXmlNodeString(element,"attribute-value"));
		    
		elementContentVec.add(aeh);
	}

	/**
	 * Type 9 loader: appends its own entry to the current vector first, then for each <map> below
	 * the element reads map-type and path, loads that file into a fresh vector and stores it in
	 * subTypeElementContentMap.
	 */
	private void loadSubXmlFileElement(Element element, int numOfParentCount, String article_element_id,
			int article_element_type_id, String parentType,  Vector<VendorArticleChannelAttributesXMLDocElement> elementContentVec) {
		
		VendorArticleChannelAttributesXMLDocElement aeh;
		aeh = new VendorArticleChannelAttributesXMLDocElement() ;
		aeh.setArticleElementTypeId(String.valueOf(article_element_type_id));
		aeh.setArticleParentId(XMLParseHelper.getXmlNodeString(element, "article-parent-name"));
		aeh.setArticleChildId(XMLParseHelper.getXmlNodeString(element, "article-child-name"));
		aeh.setArticleName(XMLParseHelper.getXmlNodeString(element, "name"));
		
		elementContentVec.add(aeh);
		
		// getElementsByTagName also matches <map> nodes at any depth below this element.
		NodeList mapList = element.getElementsByTagName("map");
		
		// each map entry points to a sub XML file, loaded under the key "parentType;map-type"
		for (int j = 0; j < mapList.getLength(); j++) {
			Node mapNode = mapList.item(j);
			Element labelElement = (Element) mapNode;
			// With parentType "Clothing" and map-type "Shirt" the key is "Clothing;Shirt"; a type
			// 9 element inside that sub file extends it to "Clothing;Shirt;Size", so each key
			// records the full chain of files.
			String mapType = parentType+";"+XMLParseHelper.getXmlNodeString(labelElement, "map-type");
			String path = XMLParseHelper.getXmlNodeString(labelElement, "path");
			
			Vector<VendorArticleChannelAttributesXMLDocElement> subElementContentVec = new Vector<VendorArticleChannelAttributesXMLDocElement>();
			// Recursing through loadFeedDetails means a failing sub file is reported there and
			// yields an empty or partial vector. An empty one is left out of the map by the check
			// below, and this loop continues with the next <map>.
			loadFeedDetails(mapType, path,subElementContentVec);			
			if (!(subElementContentVec == null) && !(subElementContentVec.size() == 0)) {
				subTypeElementContentMap.put(mapType, subElementContentVec);
			}
		}
		
		
	}

	/**
	 * Type 8 loader: reads options, maxOptions and mandatory instead of the suggest tags.
	 */
	private static void loadMultiCheckBoxElement(Element element, int numOfParentCount, String article_element_id,
			int article_element_type_id, Vector<VendorArticleChannelAttributesXMLDocElement> elementContentVec) {
		
		VendorArticleChannelAttributesXMLDocElement aeh;
		aeh = new VendorArticleChannelAttributesXMLDocElement() ;
		aeh.setArticleElementTypeId(String.valueOf(article_element_type_id));
		aeh.setArticleParentId(XMLParseHelper.getXmlNodeString(element, "article-parent-name"));
		aeh.setArticleChildId(XMLParseHelper.getXmlNodeString(element, "article-child-name"));
		aeh.setArticleName(XMLParseHelper.getXmlNodeString(element, "name"));
		
		aeh.setOptions(XMLParseHelper.getXmlNodeString(element,"options"));
		aeh.setMaxOptions(XMLParseHelper.getXmlNodeString(element,"maxOptions"));
		aeh.setMandatory(XMLParseHelper.getXmlNodeString(element, "mandatory"));
		 
		elementContentVec.add(aeh);
	}

	/**
	 * Type 6 loader: text-field tags plus length and the attribute name, display name and value.
	 */
	private static void loadTextFieldWithComboBoxElement(Element element, int numOfParentCount, String article_element_id,
			int article_element_type_id, Vector<VendorArticleChannelAttributesXMLDocElement> elementContentVec) {
		
		VendorArticleChannelAttributesXMLDocElement aeh;
		aeh = new VendorArticleChannelAttributesXMLDocElement() ;
		aeh.setArticleElementTypeId(String.valueOf(article_element_type_id));
		aeh.setArticleParentId(XMLParseHelper.getXmlNodeString(element, "article-parent-name"));
		aeh.setArticleChildId(XMLParseHelper.getXmlNodeString(element, "article-child-name"));
		aeh.setArticleName(XMLParseHelper.getXmlNodeString(element, "name"));
		aeh.setSuggest(XMLParseHelper.getXmlNodeString(element, "suggest"));
		aeh.setAltSuggest(XMLParseHelper.getXmlNodeString(element, "alt-suggest"));
		
		aeh.setLength(XMLParseHelper.getXmlNodeString(element, "length"));
		
		aeh.setAttributeName(XMLParseHelper.getXmlNodeString(element,"attribute-name"));
		aeh.setAttributeDisplayName(XMLParseHelper.getXmlNodeString(element,"attribute-display-name"));
		aeh.setAttributeValue(XMLParseHelper.getXmlNodeString(element,"attribute-value"));
		aeh.setMandatory(XMLParseHelper.getXmlNodeString(element, "mandatory"));
		
		elementContentVec.add(aeh);
	}

	/**
	 * Type 5 loader: suggest, alt-suggest, length and mandatory as for text fields, plus
	 * maxOccurs.
	 */
	private static void loadMultiTextFieldElement(Element element, int numOfParentCount, String article_element_id,
			int article_element_type_id,Vector<VendorArticleChannelAttributesXMLDocElement> elementContentVec) {

		VendorArticleChannelAttributesXMLDocElement aeh;
		aeh = new VendorArticleChannelAttributesXMLDocElement() ;
		aeh.setArticleElementTypeId(String.valueOf(article_element_type_id));
		aeh.setArticleParentId(XMLParseHelper.getXmlNodeString(element, "article-parent-name"));
		aeh.setArticleChildId(XMLParseHelper.getXmlNodeString(element, "article-child-name"));
		aeh.setArticleName(XMLParseHelper.getXmlNodeString(element, "name"));
		aeh.setSuggest(XMLParseHelper.getXmlNodeString(element, "suggest"));
		aeh.setAltSuggest(XMLParseHelper.getXmlNodeString(element, "alt-suggest"));
		
		aeh.setLength(XMLParseHelper.getXmlNodeString(element, "length"));
		aeh.setMaxOccurs(XMLParseHelper.getXmlNodeString(element,"maxOccurs"));
		aeh.setMandatory(XMLParseHelper.getXmlNodeString(element, "mandatory"));			
		
		elementContentVec.add(aeh);
	}

	/**
	 * Type 4 loader: only the shared tags and mandatory.
	 */
	private static void loadDatePickerElement(Element element, int numOfParentCount, String article_element_id,
			int article_element_type_id,Vector<VendorArticleChannelAttributesXMLDocElement> elementContentVec) {
		
		VendorArticleChannelAttributesXMLDocElement aeh;
		aeh = new VendorArticleChannelAttributesXMLDocElement() ;
		aeh.setArticleElementTypeId(String.valueOf(article_element_type_id));
		aeh.setArticleParentId(XMLParseHelper.getXmlNodeString(element, "article-parent-name"));
		aeh.setArticleChildId(XMLParseHelper.getXmlNodeString(element, "article-child-name"));
		aeh.setArticleName(XMLParseHelper.getXmlNodeString(element, "name"));
		aeh.setMandatory(XMLParseHelper.getXmlNodeString(element, "mandatory"));					
		
		elementContentVec.add(aeh);
	}

	/**
	 * Loader for types 3 and 12: suggest, alt-suggest, length and mandatory.
	 */
	private static void loadTextFieldElement(Element element, int numOfParentCount, String article_element_id,
			int article_element_type_id,Vector<VendorArticleChannelAttributesXMLDocElement> elementContentVec) {
		
		VendorArticleChannelAttributesXMLDocElement aeh;
		aeh = new VendorArticleChannelAttributesXMLDocElement() ;
		aeh.setArticleElementTypeId(String.valueOf(article_element_type_id));
		aeh.setArticleParentId(XMLParseHelper.getXmlNodeString(element, "article-parent-name"));
		aeh.setArticleChildId(XMLParseHelper.getXmlNodeString(element, "article-child-name"));
		aeh.setArticleName(XMLParseHelper.getXmlNodeString(element, "name"));
		aeh.setSuggest(XMLParseHelper.getXmlNodeString(element, "suggest"));
		aeh.setAltSuggest(XMLParseHelper.getXmlNodeString(element, "alt-suggest"));
		
		aeh.setLength(XMLParseHelper.getXmlNodeString(element, "length"));
		aeh.setMandatory(XMLParseHelper.getXmlNodeString(element, "mandatory"));
		
		elementContentVec.add(aeh);
	}

	/**
	 * Loader for types 1, 7 and 11: adds options and the default selection read from the <default>
	 * tag. The add must remain its last change to the vector, since type 11 handling reads the
	 * entry back as the vector's last element.
	 */
	private static void loadComboBoxElement(Element element, int numOfParentCount, String article_element_id,
			int article_element_type_id,Vector<VendorArticleChannelAttributesXMLDocElement> elementContentVec) {

		VendorArticleChannelAttributesXMLDocElement aeh;
		aeh = new VendorArticleChannelAttributesXMLDocElement() ;
		aeh.setArticleElementTypeId(String.valueOf(article_element_type_id));
		aeh.setArticleParentId(XMLParseHelper.getXmlNodeString(element, "article-parent-name"));
		aeh.setArticleChildId(XMLParseHelper.getXmlNodeString(element, "article-child-name"));
		aeh.setArticleName(XMLParseHelper.getXmlNodeString(element, "name"));
		aeh.setSuggest(XMLParseHelper.getXmlNodeString(element, "suggest"));
		aeh.setAltSuggest(XMLParseHelper.getXmlNodeString(element, "alt-suggest"));
		aeh.setMandatory(XMLParseHelper.getXmlNodeString(element, "mandatory"));
		aeh.setOptions(XMLParseHelper.getXmlNodeString(element, "options"));
		aeh.setDefaultDropDown(XMLParseHelper.getXmlNodeString(element, "default"));
		
		elementContentVec.add(aeh);
		
		System.out.println("loadComboBoxElement: Article Name: "+aeh.getArticleName()+"  suggest: "+aeh.getSuggest());
	}

	/**
	 * Type 2 loader: stores only the type, the parent and child names and the name, with no value
	 * settings.
	 */
	private static void loadElementWrapperElement(Element element, int numOfParentCount, String article_element_id,
			int article_element_type_id,Vector<VendorArticleChannelAttributesXMLDocElement> elementContentVec) {
		
		VendorArticleChannelAttributesXMLDocElement aeh;
		aeh = new VendorArticleChannelAttributesXMLDocElement() ;
		aeh.setArticleElementTypeId(String.valueOf(article_element_type_id));
		aeh.setArticleParentId(XMLParseHelper.getXmlNodeString(element, "article-parent-name"));
		aeh.setArticleChildId(XMLParseHelper.getXmlNodeString(element, "article-child-name"));
		aeh.setArticleName(XMLParseHelper.getXmlNodeString(element, "name"));
		
		elementContentVec.add(aeh);
	}

	public Vector<VendorArticleChannelAttributesXMLDocElement> getElementContentVec() {
		return elementContentVec;
	}

	public HashMap<String, Vector<VendorArticleChannelAttributesXMLDocElement>> getSubTypeElementContentMap() {
		return subTypeElementContentMap;
	}

	public VendorArticleChannelAttributesXMLDocElement getVendorArticleChannelAttributesXMLDocElement() {
		return vendorArticleChannelAttributesXMLDocElement;
	}
	
	/**
	 * Linear search of the top-level vector only, returning the first entry whose article name
	 * equals nodeName; sub-file entries in subTypeElementContentMap are not searched. Appending
	 * through StringBuilder turns a null name into "null", so such an entry matches only the
	 * string "null", and a null nodeName never matches.
	 */
	public VendorArticleChannelAttributesXMLDocElement findNode(String nodeName) {
		
		for (int i = 0; i < getElementContentVec().size(); i++) {
			VendorArticleChannelAttributesXMLDocElement element = getElementContentVec().elementAt(i);
			if (new StringBuilder().append(element.getArticleName()).toString().equals(nodeName) ) {
				return element;
			}
		}
		
		return null;
		
	}
	
	/**
	 * Makes sure the parent named by the entry for nodeName exists under rootNode, and returns it.
	 * Returns rootNode when nodeName has no entry, and null when the entry's parent name is empty,
	 * which the recursion below treats as top level. Example: A has no parent, B sits under A and
	 * C under B. A call for C on an empty root finds no B and recurses for B, which finds no A and
	 * recurses for A. That call returns null, so A is added under the root, then B under A, and B
	 * is returned.
	 */
	public Node buildSubParentNodesBasedOnProductsXMLReturnImmediateParent (
			AmazonFeedDocument amazonDocument, Node rootNode, String nodeName) {
		
		boolean debug = false;
		Node parentNode = null;
		
		if (debug)
			System.out.println("AmazonXMLConfigurationCache:buildAndGetParentNode:10: "+nodeName);
		VendorArticleChannelAttributesXMLDocElement element = findNode(nodeName);
		if (element==null) {
			return rootNode;
		}
		String parentName = element.getArticleParentId();
		if (parentName==null || parentName.trim().equals("")) {
			return null;
		}
		// A lookup failure is printed and treated like a missing parent, so the node gets created
		// instead.
		try {
			System.out.println("looking for "+parentName+" in "+rootNode.getNodeName());
			parentNode = amazonDocument.findNode(rootNode, parentName);
			System.out.println("    found: "+(parentNode!=null));
		}
		catch (Exception e) {
			e.printStackTrace();
			parentNode = null;
		}
		
		// parent not in the document yet: build its ancestors first, then add it
		if (parentNode==null) {
			// The casts require the returned node and rootNode to be Elements; if parentName has
			// no entry of its own, the recursion returns rootNode, so the parent is added directly
			// under the root.
			Element grandParentNode = (Element) buildSubParentNodesBasedOnProductsXMLReturnImmediateParent (amazonDocument, rootNode, parentName);
			if (grandParentNode == null) {
				grandParentNode = (Element) rootNode;
			}
			parentNode = amazonDocument.addNodeToParent(grandParentNode, parentName);
		}

		return parentNode;
	}

	public Node getRootNode() {
		return rootNode;
	}

	public void setRootNode(Node rootNode) {
		this.rootNode = rootNode;
	}
	
}
