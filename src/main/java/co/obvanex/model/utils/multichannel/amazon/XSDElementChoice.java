/*
 * Collects the alternatives of a choice node. The constructor names the node and records the ref
 * of each element child in choiceList. It then gathers characteristics and fires both visitor
 * callbacks. It never builds child nodes and is never shown as a component, so its alternatives
 * appear only through toString and the characteristics table.
 */
package co.obvanex.model.utils.multichannel.amazon;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class XSDElementChoice extends XSDNode {
	
	/**
	 * Ref names in document order; duplicates are kept.
	 */
	ArrayList<String> choiceList = new ArrayList<String>();
	
	public String toString(){
		
		String outputString = "";
		
		if ( this.choiceList.size() > 0 )
			outputString += (outputString.equals("") ? "" : ";") + "choiceList:" + this.choiceList;
		
		return outputString;
	}
	
	public Hashtable<String, Object> gatherElementSpecificCharacteristics(){
		
		Hashtable<String, Object> characteristics = new Hashtable<String, Object>();
		
		// Stored as the list's string form, so refs A and B give "[A, B]".
		if ( !isBlank(this.choiceList) )
			characteristics.put("choiceList", this.choiceList + "");
		return characteristics;
	}
	
	public boolean isDisplayAsComponent() { return false; }
			
	public XSDElementChoice(XSDTree xsdTree, Element rootElement, XSDNodeVisitor visitor, String parentName){
		super(xsdTree, rootElement, parentName);
		this.rootName = rootElement.attributeValue("name");
		// A choice without its own name takes the enclosing element's name, which may itself be
		// null.
		if (this.rootName == null || this.rootName.trim().equals("")){
			Element rootParentElement = rootElement.getParent();
			this.rootName = rootParentElement.attributeValue("name");
		}
		
		//get choices
		recurseGetChoiceData(rootElement);
		
		// Runs only after choiceList is filled, so anything gathered from this node already
		// includes the choices.
		this.characteristics = gatherCharacteristics();
			
		if (visitor != null) {
			visitor.prePopulate(this);
		}
		if (visitor != null) {
			visitor.postPopulate(this);
		}
		
	}
	
	/**
	 * Looks only at direct children, despite the name; any child other than an element is reported
	 * on stderr and skipped.
	 */
	void recurseGetChoiceData(Element rootElement){
		
		List choiceElements = rootElement.elements();
		for(Iterator iter = choiceElements.iterator(); iter.hasNext();){
			Element choiceElement = (Element) iter.next();
			String choice = choiceElement.getName();
			if (choice.equals("element")){
				
				this.choiceList.add(this.getAttribute(choiceElement, "ref"));
				
			} else {
				System.err.println("Unknown choice type '" + choice + "' found");
			}
		}
		
		return;
	}
}
