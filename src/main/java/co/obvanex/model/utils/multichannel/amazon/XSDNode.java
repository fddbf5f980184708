/*
 * Wraps one dom4j element of an XML Schema and walks its children, building typed nodes for
 * elements, attributes, sequences, choices, simple content and simple or complex types. Each node
 * gets a dotted path from capitalised names. It counts as a leaf unless a sequence appears below
 * it or below the complex type its name or type attribute names in the shared tree.
 * gatherCharacteristics merges the maps subclasses return from the node, its simple types and its
 * complex type. The shared XSDTree holds the complex-type map and collects tag names the walk does
 * not handle.
 */
package co.obvanex.model.utils.multichannel.amazon;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class XSDNode {

	/**
	 * Shared across nodes: its complex-type map drives leaf detection and merging, and its
	 * unrecognised-node list gathers unknown tags.
	 */
	XSDTree xsdTree = null;
	ArrayList<XSDNode> elements = new ArrayList<>();
	String rootName = null;
	Element rootElement = null;
	boolean leaf = false;

	/**
	 * Stays null when no parent name is given, so no "path" characteristic is reported.
	 */
	String fullName = null;
	
	Hashtable<String, Object> characteristics = null;
	

	public static boolean debug = false;


	
	public XSDNode(XSDTree xsdTree, Element rootElement, String parentName) {
	
		this.xsdTree = xsdTree;
		this.rootElement = rootElement;
		String name = getGenericName();
		String type = getAttribute(this.rootElement, "type");
				
		if (type == null) {
			type = "";
		}
		
		// build part of the node path if appropriate
		if (parentName != null
					&& parentName.length() > 1
					&& name.length() > 1
					&& name.substring(0,1).toUpperCase().equals(name.substring(0,1))
					&& !parentName.endsWith(name)
					) {
			// Appended only when both parts exceed one character, the name's first character is
			// unchanged by upper-casing, and the parent does not already end with it; e.g.
			// "Product" plus "DescriptionData" gives "Product.DescriptionData".
			parentName += (parentName.equals("") ? "" : ".") + name;
						
		} 
		this.fullName = parentName;
		
		// handle no children scenario
		setLeaf(!containsSequence(rootElement));
		
		// a leaf may still have children through a named complex type
		if (leaf && xsdTree.getComplexTypes() != null) {
			
			// The node's own name is tried before its type attribute, and leafness is then
			// recomputed from that complex type's body alone.
			if (name != null && xsdTree.getComplexTypes().containsKey(name)) {
				setLeaf(!containsSequence(xsdTree.getComplexTypes().get(name).getRootElement()));
			} else if (type != null && xsdTree.getComplexTypes().containsKey(type)) {
				setLeaf(!containsSequence(xsdTree.getComplexTypes().get(type).getRootElement()));
			}
			
		}
		
		
	}

	
	
	public boolean isDisplayAsComponent() {
		return false;
	}
	
	
	
	/**
	 * Passes the visitor and extended path into each child's constructor but returns only element,
	 * attribute, sequence, choice and simpleContent nodes; complexType and simpleType children are
	 * built yet left out.
	 */
	public ArrayList<XSDNode> walkChildren(Element root, XSDNodeVisitor visitor, String parentName) {
		
		ArrayList<XSDNode> elms = new ArrayList<>();
		
		String name = getGenericName();
		
		// build part of the node path
		if (parentName != null
				&& name.substring(0,1).toUpperCase().equals(name.substring(0,1))) {
			// Unlike the constructor there is no length or suffix check, so any capitalised name
			// is appended.
			parentName += (parentName.equals("") ? "" : ".") + name;
		} 
		
		
		String nodeName = "";
		
		
		for (Object objectNode: root.elements()) {
			
			
			Element node = (Element) objectNode;
			String el = node.getName();
			
			// if no parent name, add one
			if (parentName == null && root.getParent() != null && root.getParent().getParent() != null) {
				// Set once from the grandparent's tag name, then kept for all later children.
				parentName = root.getParent().getParent().getName();
			}
			
			
			if (debug) System.out.println("XSDNOde.walkNodes: " + getGenericName() + "  name: " + node.getName() + "   type: " + node.getNodeTypeName() + "   path: " + node.getPath());
			
			nodeName = node.getName();
			
			XSDNode xSDNode = null;
			if (el.equals("element") || el.equals("attribute")) {
				
				// current node
				xSDNode = new XSDElement(xsdTree, node, visitor, parentName);
												
				elms.add(xSDNode);
				
			} else if (el.equals("complexType")) {
				
				xSDNode = new XSDElementComplexType(xsdTree, node, visitor, parentName);
								
				
			} else if (el.equals("simpleType")) {
				
				xSDNode = new XSDElementSimpleType(xsdTree, node, visitor, parentName);
								
				
			} else if (el.equals("sequence")) {
				
				xSDNode = new XSDElementSequence(xsdTree, node, visitor, parentName);
				
				elms.add(xSDNode);
				
				
			} else if (el.equals("choice")) {
								
				xSDNode = new XSDElementChoice(xsdTree, node, visitor, parentName);
				
				elms.add(xSDNode);
				
			} else if (el.equals("simpleContent")) {
				
				xSDNode = new XSDElementSimpleContent(xsdTree, node, visitor, parentName);
				
				elms.add(xSDNode);
				
			} else if (el.equals("annotation") || el.equals("include") || el.equals("extension") || el.equals("attribute")) {
				// known but ignored
			} 
			else {
				
				// Each unknown tag name is recorded once.
				if (!xsdTree.getUnrecognisedNodes().contains(el)) {
					xsdTree.getUnrecognisedNodes().add(el);
				}
			}
			
			
		}
		
		
		return elms;
	}
	
	
	/**
	 * Recursive search: simpleType, simpleContent and choice children become nodes and are not
	 * descended further, every other child is searched in turn, and only the visitor sees the
	 * results.
	 */
	public void walkAllSimpleTypes(Element root, XSDNodeVisitor visitor, String parentName) {
		
		for (Object objectNode: root.elements()) {
			
			Element node = (Element) objectNode;
			String el = node.getName();
			
			if (el.equals("simpleType")) {
				
				new XSDElementSimpleType(xsdTree, node, visitor, parentName);

			} else if (el.equals("simpleContent")) {
				
				new XSDElementSimpleContent(xsdTree, node, visitor, parentName);
				
				
			} else if (el.equals("choice")) {
								
				new XSDElementChoice(xsdTree, node, visitor, parentName);

			} else {
			
				walkAllSimpleTypes(node, visitor, parentName);
					
			}
	}
	}

	
	
	
	
	/**
	 * Returns the first attribute whose name matches exactly, or null.
	 */
	public static String getAttribute(Element element, String attrib) {
		for (Object object: element.attributes()) {
			
			Attribute a = (Attribute) object;
			String na = a.getName();
			if (na != null && na.equals(attrib)) {
				return a.getValue();
			}			
			
		}	
		return null;
				
	}

	public Element getRootElement() {
		return rootElement;
	}

	public String getRootName() {
		return rootName;
	}
	
	public String getGenericName() {
		return getGenericName(getRootElement());
	}
	
	/**
	 * Falls back from name to ref, tag name, node type name and "[unknown]", skipping blank
	 * values, so callers may safely take the first character.
	 */
	public static String getGenericName(Element element) {

		String name = getAttribute(element, "name");
		
		if (name == null || name.trim().equals("")) name = getAttribute(element, "ref");
		if (name == null || name.trim().equals("")) name = element.getName();
		if (name == null || name.trim().equals("")) name = element.getNodeTypeName();
		if (name == null || name.trim().equals("")) name = "[unknown]";		
		
		return name;
	}
	
	public String getIndent() {
		
		// Two spaces per colon-separated part of the path, e.g. "/xsd:schema/xsd:element" has
		// three parts and gives six spaces; the padding length caps the depth.
		return "                                                               ".substring(0, rootElement.getPath().split(":").length * 2);
	}


	public Hashtable<String, Object> getCharacteristics() {
		if (characteristics == null) characteristics = new Hashtable<>();
		return characteristics;
	}


	/**
	 * Null, and values whose text trims to "", "-1" or "[]", count as blank.
	 */
	public boolean isBlank(Object obj) {
		
		if (obj != null
				&& !(obj + "").trim().equals("")
				&& !(obj + "").trim().equals("-1")
				&& !(obj + "").trim().equals("[]")
				) return false;
		
		return true;
				
	}

	
	/**
	 * putAll overwrites, so later sources win: element-specific values, then simple types found
	 * below, then simple-type children, then the complex type, then "leaf" and "path".
	 */
	public Hashtable<String, Object> gatherCharacteristics() {
		
		
		// This local map shadows the characteristics field, which stays untouched.
		Hashtable<String, Object> characteristics = gatherElementSpecificCharacteristics();
		
		// add in simpleType if we have one
		walkAllSimpleTypes(this.rootElement, new XSDNodeVisitor() {
			
			@Override
			public void prePopulate(XSDNode node) {
				characteristics.putAll(node.gatherElementSpecificCharacteristics());
			}
			
			@Override
			public void postPopulate(XSDNode node) {
				
			}
		}, null);
		
		for (XSDNode node: elements) {
			if (node instanceof XSDElementSimpleType) characteristics.putAll(node.gatherElementSpecificCharacteristics());
		}
		
		
		// add in complexType if we have one
		String type = getAttribute(this.rootElement, "type");
				
		if (type != null && !type.trim().equals("") && xsdTree.getComplexTypes().containsKey(type)) {
			// Removed while walked so a nested reference to the same type is not found again, then
			// restored.
			XSDElementComplexType typeComplexType = xsdTree.getComplexTypes().remove(type);
			walkChildren(typeComplexType.rootElement, new XSDNodeVisitor() {
				
				@Override
				public void prePopulate(XSDNode node) {
					characteristics.putAll(node.gatherElementSpecificCharacteristics());
				}
				
				@Override
				public void postPopulate(XSDNode node) {
					
				}
			}, null);
			xsdTree.getComplexTypes().put(type, typeComplexType);
			
		} else {
			
			// Without a registered type attribute, the element's own name is tried as the
			// complex-type key.
			if (xsdTree.getComplexTypes().containsKey(getGenericName())) {
				String name = getGenericName();
				String typeName = getGenericName();
				XSDElementComplexType nodeComplexType = xsdTree.getComplexTypes().get(getGenericName());
				// taken out while walking so the walk does not recurse into itself
				xsdTree.getComplexTypes().remove(typeName);
				
				walkChildren(nodeComplexType.rootElement, new XSDNodeVisitor() {
					
					@Override
					public void prePopulate(XSDNode node) {
						characteristics.putAll(node.gatherElementSpecificCharacteristics());
					}
					
					@Override
					public void postPopulate(XSDNode node) {
						
					}
				}, null);
				
				xsdTree.getComplexTypes().put(typeName, nodeComplexType);
				
			}
			
		}
		
		characteristics.put("leaf", isLeaf() + "");
		if (fullName != null) characteristics.put("path", fullName);
		
		
		return characteristics;

	}

	
	public Hashtable<String, Object> gatherElementSpecificCharacteristics() {
		return new Hashtable<>();
	}


	public boolean isLeaf() {
		return leaf;
	}

	
	/**
	 * Checks descendants only, not root itself, and stops at the first "sequence" tag.
	 */
	public boolean containsSequence(Element root) {
		
		for (Object objectNode: root.elements()) {
			
			Element node = (Element) objectNode;
			String el = node.getName();
			
			
			if (el.equals("sequence"))
				return true;
			
			
			if (containsSequence(node)) return true;
			
		}

		return false;
		
	}
	
	
	/**
	 * Prepends each capitalised ancestor name up to the root, then appends the element's own if
	 * capitalised; e.g. "Color" under sequence, complexType, element "Product" and schema yields
	 * "Product.Color".
	 */
	public String buildFullName(Element element, String delim, boolean debug) {

		String parentNames = "";
		Element parentElement = element.getParent();			

		while (parentElement != null) {

			String name = getGenericName(parentElement);

			if (debug) System.out.println("parentElement: " + name + "    " + getGenericName(parentElement) + "   " + parentElement);

			if (name.substring(0,1).toUpperCase().equals(name.substring(0,1))) {
				name += (parentNames.equals("") ? "" : delim) + parentNames;
				parentNames = name;
			}
			parentElement = parentElement.getParent();			
		}


		String myName = getGenericName(element);

		if (debug) System.out.println("myName: " + myName);

		if (myName.substring(0,1).toUpperCase().equals(myName.substring(0,1))) {
			parentNames += (parentNames.equals("") ? "" : delim) + getGenericName(element);
		}			

		if (debug) System.out.println("parentNames: " + parentNames);

		return parentNames;
	}
	
	

	public void setLeaf(boolean leaf) {
		this.leaf = leaf;
	}



	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}



	public String getMCXmlStart() {
		return "";
	}




	public String getMCXmlEnd() {
		return "";
	}

}
