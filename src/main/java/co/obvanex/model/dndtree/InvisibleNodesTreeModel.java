/*
 * Extends the Swing DefaultTreeModel so that child lookups go through the nodes' own getChildAt
 * and getChildCount. Child indices can count only visible DnDTreeNode children. Insert and remove
 * take two indices, one for the node's child list and one reported to tree model listeners, so the
 * two can differ when invisible children sit in between.
 */
package co.obvanex.model.dndtree;

import java.util.Enumeration;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Model to take into account invisible nodes
 */
public class InvisibleNodesTreeModel extends DefaultTreeModel {
   public InvisibleNodesTreeModel(TreeNode root) {
      this(root,false);
   }
   
   /**
    * @see javax.swing.tree.DefaultTreeModel#DefaultTreeModel(javax.swing.tree.TreeNode, boolean)
    */
   public InvisibleNodesTreeModel(TreeNode root,boolean asksAllowsChildren) {
      super(root,asksAllowsChildren);
   }
   
   /**
    * @see javax.swing.tree.TreeModel#getChild(java.lang.Object, int)
    */
   public Object getChild(Object parent, int index) {
      if (parent instanceof DnDTreeNode) {
            return ((DnDTreeNode)parent).getChildAt(index);
      }
      return ((TreeNode)parent).getChildAt(index);
   }

   /**
    * @see javax.swing.tree.TreeModel#getChildCount(java.lang.Object)
    */
   public int getChildCount(Object parent) {
      if (parent instanceof DnDTreeNode) {
            return ((DnDTreeNode)parent).getChildCount();
      }
      return ((TreeNode)parent).getChildCount();
   }

   /**
    * @see javax.swing.tree.TreeModel#getIndexOfChild(java.lang.Object, java.lang.Object)
    */
   public int getIndexOfChild(Object parent, Object child) {
      return(getIndexOfChild(parent,child,false));
   }
   
   /**
    * Counts visible children only, unless includeInvisibleChildren is true. Example: children A
    * (visible), B (hidden), C (visible) give C index 1, or 2 with the flag; hidden B without the
    * flag gets 0, the index of the visible child before it. Returns -1 for null arguments or a
    * child not found, and every child must be a DnDTreeNode.
    */
   public int getIndexOfChild(Object parent, Object child,boolean includeInvisibleChildren) {
      if ((parent == null) || (child == null))
            return -1;

      int index=-1;
      int anIndex=-1;
      DnDTreeNode childNode;
		for(Enumeration children = ((TreeNode)parent).children() ; children.hasMoreElements() ; ) {
		    childNode = (DnDTreeNode) children.nextElement();
		    if (includeInvisibleChildren || childNode.isVisible()) {
		        index++;
		    }
		    if (childNode == (DnDTreeNode)child) {
		        anIndex = index;
		        break;
		    }
		}
		return(anIndex);
   }
   
   /**
    * index1 is where the child goes in the parent's list; index2 is the index passed to
    * nodesWereInserted for listeners.
    */
   public void insertNodeInto(MutableTreeNode newChild, MutableTreeNode parent,int index1,int index2) {
        parent.insert(newChild,index1);
        int newIndexs[] = new int[1];
        newIndexs[0] = index2;
        nodesWereInserted(parent, newIndexs);
   }

   /**
    * Removes the node through DnDTreeNode.remove(index1, node), so the parent must be a
    * DnDTreeNode, and reports index2 to listeners. An exception from the notification is printed,
    * not thrown.
    */
   public void removeNodeFromParent(MutableTreeNode node,int index1,int index2) {
        MutableTreeNode parent = (MutableTreeNode)node.getParent();

        if (parent == null) {
            throw new IllegalArgumentException("node does not have a parent.");
        }

        Object[] children = new Object[1];
        children[0] = node;

        ((DnDTreeNode)parent).remove(index1,(DnDTreeNode)node);
        try {
            nodesWereRemoved(parent, new int[] {index2}, children);
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

}
