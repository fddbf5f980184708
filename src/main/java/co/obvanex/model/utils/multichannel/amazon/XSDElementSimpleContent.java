/*
 * Builds a simple type whose facets come from an extension base, plus the attributes declared on
 * that extension. When the generic name is simpleContent, the superclass constructor skips its own
 * registration, parsing and visitor calls. This constructor therefore names the node after its
 * parent, reads the extension data, gathers characteristics and fires the visitor callbacks
 * itself. toString and the characteristics table add the extension's attributes to the inherited
 * facets.
 */
package co.obvanex.model.utils.multichannel.amazon;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class XSDElementSimpleContent extends XSDElementSimpleType {
	
	public boolean isDisplayAsComponent() { return false; }
			
	public XSDElementSimpleContent(XSDTree xsdTree, Element rootElement, XSDNodeVisitor visitor, String parentName){
		super(xsdTree, rootElement, visitor, parentName);
		Element rootParentElement = rootElement.getParent();
		// Always uses the parent's name, replacing whatever the superclass constructor chose.
		this.rootName = rootParentElement.attributeValue("name");
		
		recurseGetExtensionData(rootElement, visitor);
		
		this.characteristics = gatherCharacteristics();		
			
		if (visitor != null) {
			visitor.prePopulate(this);
		}
		if (visitor != null) {
			visitor.postPopulate(this);
		}
		
	}
	
	/**
	 * Visits every descendant. A base type is found only if it is already registered in the tree's
	 * simple types, so a base declared later leaves all facets at their defaults.
	 */
	void recurseGetExtensionData(Element rootElement, XSDNodeVisitor visitor){
		
		List childElements = rootElement.elements();
		for(Iterator iter = childElements.iterator(); iter.hasNext();){
			Element childElement = (Element) iter.next();
			String element = childElement.getName();
			if (element.equals("extension")){
				
				String baseType = this.getAttribute(childElement, "base");
				
				if ( this.xsdTree.getSimpleTypes().containsKey(baseType) ){
					XSDElementSimpleType baseTypeElement = this.xsdTree.getSimpleTypes().get(baseType);
					// The base's enumeration list is shared, not copied, so both nodes refer to
					// the same list object.
					this.restrictList = baseTypeElement.restrictList;
					this.pattern = baseTypeElement.pattern;
					this.minLength = baseTypeElement.minLength;
					this.maxLength = baseTypeElement.maxLength;
					this.totalDigits = baseTypeElement.totalDigits;
					this.fractionDigits = baseTypeElement.fractionDigits;
					this.length = baseTypeElement.length;
					this.minInclusive = baseTypeElement.minInclusive;
					this.maxInclusive = baseTypeElement.maxInclusive;
					this.minExclusive = baseTypeElement.minExclusive;
				}
				
				List extensionElements = childElement.elements();
				for(Iterator iterExt = extensionElements.iterator(); iterExt.hasNext();){
					Element extensionElement = (Element) iterExt.next();
					String extension = extensionElement.getName();
					if (extension.equals("attribute")){
						
						// Each attribute becomes its own node with an empty parent name, built
						// with the same visitor.
						this.additionalTypeElements.add(new XSDAttribute(xsdTree, extensionElement, visitor, ""));
						
					} else {
						System.err.println("Unknown simpleContent type '" + extension + "' found");
					}
				}
			}
			
			recurseGetExtensionData(childElement, visitor);
		}
		
		return;
	}
	
	public String toString(){
		
		String outputString = super.toString();
		
		if ( this.additionalTypeElements.size() > 0 )
			outputString += (outputString.equals("") ? "" : ";") + "additionalTypeElements:" + this.additionalTypeElements;
		
		return outputString;
	}
	
	public Hashtable<String, Object> gatherElementSpecificCharacteristics(){
		Hashtable<String, Object> characteristics = super.gatherElementSpecificCharacteristics();
		
		// Stored as the list of attribute nodes rather than as a string.
		if ( !isBlank(this.additionalTypeElements) )
			characteristics.put("additionalTypeElements", this.additionalTypeElements);
		
		return characteristics;
	}
}
