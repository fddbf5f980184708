/*
 * Models a complex type node that registers itself by name in the tree's complex types and builds
 * its child nodes. The visitor hears about the node before and after the children are walked.
 * Unless its generic name is complexType, it is shown as a component and emits indented opening
 * and closing tags around its content.
 */
package co.obvanex.model.utils.multichannel.amazon;

import org.dom4j.Element;

public class XSDElementComplexType extends XSDNode {
	
	public boolean isDisplayAsComponent() { return !getGenericName().equals("complexType"); }
	
	public XSDElementComplexType(XSDTree xsdTree, Element rootElement, XSDNodeVisitor visitor, String parentName){
		super(xsdTree, rootElement, parentName);
		this.rootName = rootElement.attributeValue("name");
		if (this.rootName == null || this.rootName.trim().equals("")){
			Element rootParentElement = rootElement.getParent();
			this.rootName = rootParentElement.attributeValue("name");
		}
		// The first complex type seen under a name keeps the slot; later ones with the same name
		// are not registered.
		if (!xsdTree.complexTypes.containsKey(rootName)) {
			xsdTree.complexTypes.put(this.rootName, this);
		}
		this.characteristics = gatherCharacteristics();
			
		if (visitor != null) {
			visitor.prePopulate(this);
		}
		this.elements = walkChildren(rootElement, visitor, parentName);
		
		if (visitor != null) {
			visitor.postPopulate(this);
		}
		
		return;
	}
	
	/**
	 * Returns an indented open tag such as "<Foo>\n", or an empty string when the generic name is
	 * complexType, matching isDisplayAsComponent.
	 */
	public String getMCXmlStart(){
		
		if (!getGenericName().equals("complexType")) {
			String outputString = "";
			outputString += this.getIndent() + "<" + getGenericName() + ">\n";
			return outputString;
		} else {
			return "";
		}
	}
	
	public String getMCXmlEnd(){
		
		if (!getGenericName().equals("complexType")) {
			String outputString = "";
			outputString += this.getIndent() + "</" + getGenericName() + ">\n";
			return outputString;
		} else {
			return "";
		}
	}
	
}
