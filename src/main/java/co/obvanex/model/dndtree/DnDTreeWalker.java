/*
 * Walks a tree of DnDTreeNode objects depth first in several orders, calling the visitor's visit
 * before a node's children and postVisit after them. Each walk threads a context object: the value
 * held in context after a node's visit is passed to each child call, and each call returns the
 * context it was given, so a value set while visiting a node is seen by its descendants and
 * restored once they finish. The public fields retValue, included and stopWalking are read right
 * after visit, so setting them during a visit steers the walk. A non-null retValue keeps every
 * walk from descending further until something sets it back to null.
 */
package co.obvanex.model.dndtree;

import co.obvanex.ui.utils.dndtree.DnDTree;

import java.util.ArrayList;

public class DnDTreeWalker  {
    
    /**
     * Sequence types for walkNodesInList. Any value other than SEQUENCE_TYPE_LEAVES_FIRST walks
     * group children before leaf children, so SEQUENCE_TYPE_NO_SEQUENCE orders like
     * SEQUENCE_TYPE_GROUPS_FIRST.
     */
    public static final int SEQUENCE_TYPE_GROUPS_FIRST = 0;
    public static final int SEQUENCE_TYPE_LEAVES_FIRST = 1;
    public static final int SEQUENCE_TYPE_NO_SEQUENCE = 2;
    
    /**
     * Context current at this depth. Each recursive call receives it as parentContext and writes
     * back the returned value, which undoes any change made inside the child's subtree.
     */
    private Object context = null;
    /**
     * Set to the parentContext argument on entry to every walk call and never restored, so it
     * holds the caller's value only until the first child call overwrites it.
     */
    Object parentContext = null;
    
    /**
     * Read by walkVisibleNodes and walkVisibleNodesEnforceGroupsBeforeLeaves for the read-only and
     * archive-group checks. The no-argument constructor leaves it null, so those walks then fail
     * with a NullPointerException.
     */
    public DnDTree dnDTree;
    
    public DnDTree dragSourceTree = null;
    
    public int counter[] = new int[5];
    
    /**
     * Checked after each visit: when non-null, that node's children are not walked. walkAllNodes
     * treats the value "startagain" as a request to restart the current child loop.
     */
    public Object retValue = null;
    
    /**
     * Copied before walkAllNodes loops over a node's children, and put back when a visit asks for
     * "startagain".
     */
    public ArrayList parentChildName = new ArrayList();
    
    /**
     * Number of included nodes on the path above the current node during walkVisibleNodes. It
     * rises before an included node's children and falls after them.
     */
    public int level = 0;
    
    /**
     * Key of the included node reached while level is 1, that is with exactly one included
     * ancestor open above it. It is not reset between walks.
     */
    public int clsfn = 0;
    
    /**
     * Reset to false before each visit in walkVisibleNodes. A visit that sets it marks that node
     * as included for the level count.
     */
    public boolean included = false;
    
    /**
     * Set by walkAllNodes before each visit to the node's allowsChildren flag, forced to false
     * when the node only contains an image set.
     */
    public boolean nodeAllowsChildren = false;
    
    /**
     * When set during walkVisibleNodes, the current child loop stops after the child that set it.
     * Each ancestor's loop then stops in turn, because the flag stays set.
     */
    public boolean stopWalking = false;
    
    /** 
     * Constructs a new tree walker
     */
    public DnDTreeWalker(DnDTree dnDTree) {
        this.dnDTree = dnDTree;
        level = 0;
    }
    
    public DnDTreeWalker() {
        level = 0;
    }
    
    public void walkVisibleNodes(DnDTreeNode dir,DnDTreeNodeVisitor dv) {
    	walkVisibleNodes(dir,dv,null);
    }
    
    public Object walkVisibleNodes(DnDTreeNode node,DnDTreeNodeVisitor dv,Object parentContext) { 
    	return walkVisibleNodes(node,dv,parentContext,false) ;
    };
    
    /**
     * Archive groups are still visited and post-visited, but their children are skipped when the
     * tree is read-only or neverIncludeArchiveGroups is true.
     */
    public Object walkVisibleNodes(DnDTreeNode node,DnDTreeNodeVisitor dv,Object parentContext,boolean neverIncludeArchiveGroups) 
    {
        long time = 0;
        this.parentContext = parentContext;

        boolean debug = false;
        
        if (debug) time = System.currentTimeMillis();

        if (debug) System.out.println("treewalker walkVisibleNodes 10 " +  (System.currentTimeMillis()-time));
        time = System.currentTimeMillis();

    	// Cleared before the visit so that only this node's visit decides whether it counts toward
    	// level.
    	included = false;
        dv.visit(node);
        
        if (debug) {
            Runtime rt = Runtime.getRuntime();
            int free = (int)(rt.freeMemory()/1024/1024);
            int total = (int)(rt.totalMemory()/1024/1024);
            int used = total - free;

            String mem = "free: " + free + "  total: " + total + "  used: " + used;
            System.out.println("treewalker walkVisibleNodes 20 " +  (System.currentTimeMillis()-time) + "    mem: " + mem);
    
    	    time = System.currentTimeMillis();
        }

        if (!((dnDTree.isReadOnly() || neverIncludeArchiveGroups) && dnDTree.isArchiveGroup(node))) {
                

            if (debug) System.out.println("treewalker walkVisibleNodes 40 " +  (System.currentTimeMillis()-time));
            time = System.currentTimeMillis();
                
            // included is copied into inc because the child walks below reset the shared field.
            // The copy decides whether level is lowered again after the children.
            if (retValue == null) {
                boolean inc = included;
                if (inc) {
                    // Example: an included root raises level to 1, so an included child of it
                    // stores its own key in clsfn. The key must parse as an int, or
                    // NumberFormatException ends the walk.
                    if (level == 1) 
                        clsfn = Integer.parseInt(node.getAttributeValue("key") + "");
                    level++;
                    if (debug) System.out.println("treewalker walkVisibleNodes 50 " +  (System.currentTimeMillis()-time));
                    time = System.currentTimeMillis();
                }

                if (debug) System.out.println("treewalker walkVisibleNodes 60 " +  (System.currentTimeMillis()-time));
                time = System.currentTimeMillis();
                for(int i = 0 ; i< node.getChildCount() ; i++) {
                    DnDTreeNode n = (DnDTreeNode)node.getChildAt(i);
                    // The returned value is the context that was passed in, which restores context
                    // after the child's subtree.
                    context = walkVisibleNodes(n,dv,context,neverIncludeArchiveGroups);
                    if (stopWalking) break;
                }
                /* end walk children */
                
                if (debug) System.out.println("treewalker walkVisibleNodes 70 " + (System.currentTimeMillis()-time));
                time = System.currentTimeMillis();
                
                if (inc) {
                /* exit */
                    level--;
                }
                /* end exit */
            }
        
        } else {
        
            if (debug) System.out.println("treewalker walkVisibleNodes 30 " +  (System.currentTimeMillis()-time));
            time = System.currentTimeMillis();

        }
        
        if (debug) System.out.println("treewalker walkVisibleNodes 80 " +  (System.currentTimeMillis()-time));
        time = System.currentTimeMillis();

        // Runs for every visited node, including archive groups whose children were skipped and
        // nodes left unexpanded because retValue was set.
        dv.postVisit(node);

        if (debug) System.out.println("treewalker walkVisibleNodes 90 " +  (System.currentTimeMillis()-time));
        time = System.currentTimeMillis();

        return (parentContext);
    }
    
    /**
     * Returns the key stored by the last walkVisibleNodes that reached an included node at level
     * 1, or 0 if none ever has.
     */
    public int getClassification() {
    	return clsfn;
    }
    
    
    /** 
     * walk the visible expanded nodes
     */
    public void walkVisibleExpandedNodes(DnDTreeNode dir,DnDTreeNodeVisitor dv) {
    	walkVisibleExpandedNodes(dir,dv,null);
    }
    
    /**
     * Descends only into the root and into nodes expanded on the tree. Unlike walkVisibleNodes it
     * has no archive check and ignores stopWalking.
     */
    public Object walkVisibleExpandedNodes(DnDTreeNode node,DnDTreeNodeVisitor dv,Object parentContext) { 
        this.parentContext = parentContext;
        dv.visit(node);
        if (retValue == null) {
            if (node.isExpandedOnTree() || node.isRoot()) {
                /* walk children */
                for(int i = 0 ; i< node.getChildCount() ; i++) {
                    DnDTreeNode n = (DnDTreeNode)node.getChildAt(i);
                    context = walkVisibleExpandedNodes(n,dv,context);
                }
                /* end walk children */
            }
        }
        dv.postVisit(node);
        return (parentContext);
    }
    
    /* walk nodes in list */
    public Object walkNodesInList(DnDTree dragSourceTree,DnDTreeNode dir,DnDTreeNodeVisitor dv,Object parentContext,int list[],int sequenceType) { 
        // Records the drag source tree on the walker before walking, so visitors can read it
        // through getDragSourceTree.
        setDragSourceTree(dragSourceTree);
    	return walkNodesInList(dir,dv,parentContext,list,sequenceType);
    }
    
    /* walk nodes in list */
    public Object walkNodesInList(DnDTreeNode node,DnDTreeNodeVisitor dv,Object parentContext,int list[],int sequenceType) { 

        // Walks only children whose key is in list, or all children when list is null. The start
        // node itself is never checked against list.
        this.parentContext = parentContext;

        dv.visit(node);

        // The context left after this node's visit. It is written back to context at the end, so
        // after the top-level call getContext returns the value left by the start node's visit.
        DnDTreeNode newNode = (DnDTreeNode)context;
        
        // A null context aborts: this node gets no postVisit and null is returned, which makes
        // every caller up the chain return null at once.
        if (newNode == null) return(null);
        
        if (retValue == null) {
            if (node.getChildCount() > 0) {
		        // Two passes over the children. With SEQUENCE_TYPE_LEAVES_FIRST, pass 0 takes
		        // leaves and pass 1 takes groups; otherwise pass 0 takes groups and pass 1 takes
		        // leaves. Example: list {5,7}, children 5 (leaf), 6 (leaf), 7 (group), groups
		        // first: pass 0 walks 7, pass 1 walks 5, and 6 is skipped along with its subtree.
		        for (int type = 0; type < 2; type++) {
		            /* walk children */
		            int numChildren = node.getChildCount();
		            ArrayList acceptedList;
		    	    if (type == (sequenceType == SEQUENCE_TYPE_LEAVES_FIRST ? 0 : 1)) {
			            // Matching children are gathered before any of them is walked, so the
			            // filter sees the child list as it stood before the visits below.
			            acceptedList = new ArrayList();
			            for(int i = 0 ; i < numChildren ; i++) {
			                DnDTreeNode n = (DnDTreeNode)node.getChildAt(i);
			                if (type == (sequenceType == SEQUENCE_TYPE_LEAVES_FIRST ? 0 : 1) && !(n.getAllowsChildren())) { // is leaf node
			                    boolean accept = isNodeInList(n,list);
			                    if (accept) {
			                        acceptedList.add(n);
			                    }
			                }
			            }
			            
		                for(int i = 0; i < acceptedList.size() ; i++) {
				            DnDTreeNode n = (DnDTreeNode)acceptedList.get(i);

				            context = walkNodesInList(n,dv,context,list,sequenceType);
				            if (context == null) return(null);
		                }

                        acceptedList.clear();
		                acceptedList = null;
		                            	    	
		            } else { // do group nodes
		                acceptedList = new ArrayList();
		                
		                for(int i = 0 ; i < numChildren ; i++) {
			                DnDTreeNode n = (DnDTreeNode)node.getChildAt(i);
		                    if (type == (sequenceType == SEQUENCE_TYPE_LEAVES_FIRST ? 1 : 0) && (n.getAllowsChildren())) { // is group node
			                    boolean accept = isNodeInList(n,list);
			                    if (accept) {
			                        acceptedList.add(n);
			                    }
		                    }
		                }
		                
		                for(int i = 0; i < acceptedList.size() ; i++) {
				            DnDTreeNode n = (DnDTreeNode)acceptedList.get(i);

				            context = walkNodesInList(n,dv,context,list,sequenceType);
				            if (context == null) return(null);
		                }
   
                        acceptedList.clear();
		                acceptedList = null;
		            
		            }
		            
	            }
	            /* end walk children */
            }

        }
        
        context = newNode;
        dv.postVisit(node);
        return (parentContext);
    }
    
    /**
     * Returns true for every node when list is null. Otherwise it scans list for the node's key,
     * which must parse as an int or NumberFormatException is thrown.
     */
    private boolean isNodeInList(DnDTreeNode n,int list[]) {
        boolean accept = false;
        if (list != null) {
            int keyId = Integer.parseInt(n.getAttributeValue("key")+"");
            for(int o = 0; o < list.length ; o++) {
                if (list[o] == keyId) {accept = true; break;}
            }
        } else {
            accept = true;
        }
        return(accept);
    }
        
    
    /** 
     * walk the visible nodes enforcing groups are completely walked before any leaf nodes are handled 
     */
    public Object walkVisibleNodesEnforceGroupsBeforeLeaves(DnDTreeNode dir,DnDTreeNodeVisitor dv,Object parentContext) { 
        this.parentContext = parentContext;
        dv.visit(dir);
        if (retValue == null) {
            // Two loops over the children: all groups first, then all leaves. In a read-only tree
            // nothing below is walked when this node's own type attribute equals the archive group
            // type, because the check reads dir and not the child. A type that is not an int
            // throws NumberFormatException.
            for(int i = 0 ; i< dir.getChildCount() ; i++) {
                if (((DnDTreeNode)dir.getChildAt(i)).getAllowsChildren()) {
		            boolean isArchive = false;
		            if (dir.getAttributeValue("type") != null) {
	                    isArchive = (Integer.parseInt(dir.getAttributeValue("type") +"") == DnDTree.ARTICLE_TYPE_ARCHIVE_GROUP);
	                }
		            if (!(dnDTree.isReadOnly() && isArchive)) {
		                DnDTreeNode n = (DnDTreeNode)dir.getChildAt(i);
		                context = walkVisibleNodesEnforceGroupsBeforeLeaves(n,dv,context);
		                // A non-null retValue ends this loop. The leaf loop below can still make
		                // one call before its own check breaks it.
		                if (retValue != null) break;
		            }
                }
            }
            /* walk children */
            for(int i = 0 ; i< dir.getChildCount() ; i++) {
                boolean isArchive = false;
                if (dir.getAttributeValue("type") != null) {
                    isArchive = (Integer.parseInt(dir.getAttributeValue("type") +"") == DnDTree.ARTICLE_TYPE_ARCHIVE_GROUP);
                }

                if (!(dnDTree.isReadOnly() && isArchive)) {
                    if (!((DnDTreeNode)dir.getChildAt(i)).getAllowsChildren()) {
                        DnDTreeNode n = (DnDTreeNode)dir.getChildAt(i);
                        context = walkVisibleNodesEnforceGroupsBeforeLeaves(n,dv,context);
                        if (retValue != null) break;
                    }
                }
            }
            /* end walk children */
        }
        dv.postVisit(dir);
        return (parentContext);
    }
    
    
    /**
     * walk the visible nodes removing successive leaf nodes before walking a given node
     */
    public Object walkVisibleNodesRemovingLeafNodeEachVisit(DnDTreeNode node,DnDTreeNodeVisitor dv,Object parentContext) { 
        
        this.parentContext = parentContext;
        dv.visit(node);
        
        if (retValue == null) {
                
            /* walk children */
            int counter = 0;
            int maxCount = node.getChildCount();
            // Leaf children are walked first with the index held in place, which suits a visitor
            // that removes each visited leaf from its parent. Group children are walked
            // afterwards.
            for(int i = 0 ; i< node.getChildCount() ; i++) {
                DnDTreeNode n = (DnDTreeNode)node.getChildAt(i);
                if (!n.getAllowsChildren()) {
                    context = walkVisibleNodesRemovingLeafNodeEachVisit(n,dv,context);
                    // Stepping back re-reads the same index, which holds the next child once the
                    // visited leaf is gone. Example: leaves A, B and C that are removed on visit
                    // are each reached at index 0.
                    i--;
                }
                counter++;
                // counter caps the loop at maxCount + 1 turns, so a leaf that stays in place is
                // visited that many times before the loop stops, rather than endlessly.
                if (counter > maxCount) break;
            }
            // Walking groups from the highest index down leaves the indices still to be visited
            // unchanged if a walked group is removed.
            for(int i = node.getChildCount()-1 ; i>=0 ; i--) {
                DnDTreeNode n = (DnDTreeNode)node.getChildAt(i);
                if (n.getAllowsChildren()) {
                    context = walkVisibleNodesRemovingLeafNodeEachVisit(n,dv,context);
                }
            }
            /* end walk children */
        
        }
        dv.postVisit(node);
        return (parentContext);
    }
    
    /** 
     * walk the complete tree
     */
    public Object walkAllNodes(DnDTreeNode dir,DnDTreeNodeVisitor dv) { 
    	return walkAllNodes(dir,dv,null);
    };
    
    /** 
     * walk the complete tree
     */
    public Object walkAllNodes(DnDTreeNode node,DnDTreeNodeVisitor dv,Object parentContext) { 
    	return walkAllNodes(node,dv,parentContext,false);
    }
    
    /** 
     * walk the complete tree
     */
    public Object walkAllNodes(DnDTreeNode node,DnDTreeNodeVisitor dv,Object parentContext,boolean includeImages) { 
        
        // Reaches children through getSuperChildCount and getSuperChildAt rather than getChildAt.
        // A node that only contains an image set is visited, but its children are walked only when
        // includeImages is true. A null node returns parentContext with no visit.
        this.parentContext = parentContext;
        if (node == null) {
            return parentContext;
        }
        nodeAllowsChildren = node.getAllowsChildren();
        if (nodeAllowsChildren && node.onlyContainsImageSet()) {
            nodeAllowsChildren = false;
        }
        
        dv.visit(node);
        if (retValue == null && (!node.onlyContainsImageSet() || includeImages)) {
            /* walk children */
    	    ArrayList storedParentChildName = (ArrayList)parentChildName.clone();
            // storedParentChildName is a snapshot, so a restart can put the list back as it was
            // before this node's children were walked.
            for(int i=0;i < node.getSuperChildCount() ; i++) {
                DnDTreeNode n = (DnDTreeNode)node.getSuperChildAt(i);
                context = walkAllNodes(n,dv,context,includeImages);
        	    if (retValue != null && retValue.equals("startagain")) {
		      		// When a child leaves retValue equal to "startagain", i becomes -1 so the
		      		// increment restarts the loop at child 0. retValue is cleared so the children
		      		// are walked again.
		      		i = -1;
		  			parentChildName = storedParentChildName;
		  			retValue = null;
        	    }
            }
            /* end walk children */
        }
        dv.postVisit(node);
        return (parentContext);
    }
    

    
    /**
     * Holds the context argument of the most recent walk call, so during a visit it is the context
     * passed to the node being visited.
     */
    public Object getParentContext() {
        return(parentContext);
    }
    
    public void setContext(Object context) {
        this.context = context;
    }
    
    public Object getContext() {
        return(context);
    }

   /**
    * @return Returns the dragSourceTree.
    */
   public DnDTree getDragSourceTree() {
      return dragSourceTree;
   }
   /**
    * @param dragSourceTree The dragSourceTree to set.
    */
   public void setDragSourceTree(DnDTree dragSourceTree) {
      this.dragSourceTree = dragSourceTree;
   }
}
