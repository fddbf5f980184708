/*
 * Holds parsed schema type definitions by name, plus the names of nodes that were not recognised.
 * The getters hand out the live tables.
 */
package co.obvanex.model.utils.multichannel.amazon;

import java.util.ArrayList;
import java.util.Hashtable;

public class XSDTree {
	
	Hashtable<String, XSDElementSimpleType> simpleTypes = new Hashtable<String, XSDElementSimpleType>();
	Hashtable<String, XSDElementComplexType> complexTypes = new Hashtable<String, XSDElementComplexType>();
	ArrayList<String> unrecognisedNodes  = new ArrayList<String>();
	
	public Hashtable<String, XSDElementComplexType> getComplexTypes() {
		return complexTypes;
	}
	public Hashtable<String, XSDElementSimpleType> getSimpleTypes() {
		return simpleTypes;
	}
	public ArrayList<String> getUnrecognisedNodes() {
		return unrecognisedNodes;
	}
	
	@Override
	public XSDTree clone(){
		// The clone gets new tables, so adding or removing entries in it leaves the original
		// alone. The type objects themselves are shared.
		XSDTree clonedTree = new XSDTree();
		clonedTree.complexTypes=new Hashtable<String, XSDElementComplexType>();
		clonedTree.complexTypes.putAll(complexTypes);
		clonedTree.simpleTypes=new Hashtable<String, XSDElementSimpleType>();
		clonedTree.simpleTypes.putAll(simpleTypes);
		clonedTree.unrecognisedNodes= new ArrayList<String>();
		clonedTree.unrecognisedNodes.addAll(unrecognisedNodes);
		return clonedTree;
	}
	
	
}
