/*
 * Walks a DnDTreeNode tree depth first through getChildAt, calling visit before each node's
 * children and postVisit after them. A non-null retValue left by a visit stops descent. The
 * context object is passed to children and restored after each one, because every call returns the
 * context it was given.
 */
package co.obvanex.model.dndtree;

import co.obvanex.persistence.utils.XMLTree;

/**
 * The XML tree walker
 */
public class XMLTreeWalker  {
    
    private Object context = null;
    /**
     * Overwritten by each walk call and not restored, so after the children are walked it holds a
     * descendant's value.
     */
    Object parentContext = null;
    
    public XMLTree xmlTree;
    
    public int counter[] = new int[5];
    
    public Object retValue = null;

    public int level = 0;
    
    /** 
     * Constructs a new tree walker
     */
    public XMLTreeWalker(XMLTree xmlTree) {
        this.xmlTree = xmlTree;
        level = 0;
    }
    
    public XMLTreeWalker() {
        level = 0;
    }
    
    public Object walkAllNodes(DnDTreeNode dir,DnDTreeNodeVisitor dv) { 
    	return walkAllNodes(dir,dv,null);
    };
    
    /**
     * A null node returns parentContext without calling the visitor.
     */
    public Object walkAllNodes(DnDTreeNode node,DnDTreeNodeVisitor dv,Object parentContext) { 
        this.parentContext = parentContext;
        
        if (node == null) {
            return parentContext;
        }
        
        dv.visit(node);
        
        if (retValue == null) {
            /* walk children */
            for(int i=0;i < node.getChildCount() ; i++) {
                DnDTreeNode n = (DnDTreeNode)node.getChildAt(i);
                context = walkAllNodes(n,dv,context);
            }
            /* end walk children */
        }
        
        dv.postVisit(node);
        
        return (parentContext);
    }
    

    
    public Object getParentContext() {
        return(parentContext);
    }
    
    public void setContext(Object context) {
        this.context = context;
    }
    
    public Object getContext() {
        return(context);
    }
}
