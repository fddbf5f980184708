package co.obvanex.model.dndtree;

import co.obvanex.persistence.utils.XMLSerialiser;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Visitor that adds nothing to the written XML element
 */
public class WriteXMLNodeVisitor implements WriteXMLTreeNodeVisitor {
   
   /** Creates a new instance of WriteXMLNodeVisitor
    */
   public WriteXMLNodeVisitor() {
   }
   
	/**
	 * Adds nothing; the walker has already written the node's attributes.
	 */
	public void visit(DefaultMutableTreeNode node, XMLSerialiser.Element element) {
	}
}
