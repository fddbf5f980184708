/*
 * Callback that WriteXMLTreeWalker calls with each node and its XML element, so that extra content
 * can be added.
 */
package co.obvanex.model.dndtree;

import co.obvanex.persistence.utils.XMLSerialiser;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Interface for the node visitor
 */
public interface WriteXMLTreeNodeVisitor {
   public void visit(DefaultMutableTreeNode node,XMLSerialiser.Element element);
}
