/*
 * Builds a grouping node that is never shown as a component: it gathers its characteristics, then
 * walks its children into sub-nodes between the visitor's pre- and post-populate callbacks.
 */
package co.obvanex.model.utils.multichannel.amazon;

import org.dom4j.Element;

public class XSDElementSequence extends XSDNode {

	public boolean isDisplayAsComponent() { return false; }
	
	public XSDElementSequence(XSDTree xsdTree, Element rootElement, XSDNodeVisitor visitor, String parentName){
		super(xsdTree, rootElement, parentName);
		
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
		
}
