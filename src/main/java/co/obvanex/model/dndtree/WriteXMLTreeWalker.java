/*
 * Turns a DnDTreeNode subtree into nested XML elements. Each node's attributes are copied onto its
 * element and the visitor sees the node and element. Then one child element per child is created
 * and filled the same way.
 */
package co.obvanex.model.dndtree;

import co.obvanex.persistence.utils.XMLSerialiser;
import co.obvanex.persistence.utils.XMLTree;

/**
 * Walks a tree writing its nodes as XML elements
 */
public class WriteXMLTreeWalker {
    
    private Object context = null;
    private Object parentContext = null;

    private XMLSerialiser serialiser;
    private XMLTree xmlTree;
    
    public WriteXMLTreeWalker(XMLTree xmlTree, XMLSerialiser serialiser) {
       this.xmlTree = xmlTree;  
       this.serialiser = serialiser;
    }
    
    public void walk(DnDTreeNode dir,XMLSerialiser.Element element,WriteXMLTreeNodeVisitor dv) { 
    	walk(dir,element,dv,null);
    }
    
    public Object walk(DnDTreeNode node,XMLSerialiser.Element element,WriteXMLTreeNodeVisitor dv,Object parentContext) { 
        this.parentContext = parentContext;
 
            Object value;
            // Attribute 0 is skipped. Values are read through xmlTree, and attributes with a null
            // value are left out.
            for (int i = 1; i < node.getAttributeList().size(); i++) { // skip the first attribute
            	value = xmlTree.getAttributeValue(node,(String)node.getAttributeList().get(i));
            	if (value != null) element.addAttribute((String)node.getAttributeList().get(i),value+"");
            }
            
            dv.visit(node,element);

            for(int i = 0 ; i< node.getChildCount() ; i++) {
                DnDTreeNode n = (DnDTreeNode)node.getChildAt(i);
		// Child elements are named by the child's key. Example: key 42 becomes the element name
		// id_42, and a null key gives the name "null".
		String key = xmlTree.getAttributeValue(n,"key")+"";
		// element names must not start with a digit
		if (key.length() > 0 && "0123456789".indexOf(key.substring(0,1)) >= 0) key = "id_"+key;
                XMLSerialiser.Element childElement = element.createChildElement(key);
                // Context is threaded as in DnDTreeWalker: the returned value restores it after
                // each child.
                context = walk(n,childElement,dv,context);
            }
            
        return(parentContext);
        
    }
    
    public Object getParentContext() {
        return(parentContext);
    }
    
    public void setContext(Object context) {
        this.context = context;
    }
}
