/*
 * Callbacks that DnDTreeWalker.walkAllNodes receives to act on each tree node.
 */
package co.obvanex.model.dndtree;

public interface DnDTreeNodeVisitor {
	public void visit(DnDTreeNode node);

	/**
	 * May be left empty, as in getAllKeyValuePairs.
	 */
	public void postVisit(DnDTreeNode node);
}
