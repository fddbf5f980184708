package co.obvanex.ui.utils.menu;

import co.obvanex.model.dndtree.DnDTreeNode;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.ui.utils.dndtree.DnDTree;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultTreeModel;

/**
 * The right-click menu of a tree node: refresh it from the database and, unless the tree is read
 * only, rename it or remove it from its group. The tree's XMLTree writes the rename and the
 * removal to the database when the model reports them.
 */
public class DnDTreeNodePopupMenu extends JPopupMenu {

	private static final long serialVersionUID = 5190374418722903471L;

	public DnDTreeNodePopupMenu(final DnDTree tree, final DnDTreeNode node, boolean readOnly) {
		final DefaultTreeModel model = (DefaultTreeModel) tree.getModel();

		add(new AbstractAction("Refresh") {
			public void actionPerformed(ActionEvent e) {
				try {
					tree.getXmlTree().rebuildNode(node);
					model.nodeStructureChanged(node);
				} catch (Exception ee) {
					ExceptionManager.handleException(tree, ee);
				}
			}
		});

		if (!readOnly) {
			add(new AbstractAction("Rename...") {
				public void actionPerformed(ActionEvent e) {
					String name = JOptionPane.showInputDialog(tree, "New name", node.getDisplayNameForEditing());
					if (name != null && !name.trim().equals("")) {
						node.setAttributeValue(DnDTreeNode.ATTRIBUTE_NAME, name.trim());
						node.setUserObject(name.trim());
						model.nodeChanged(node);
					}
				}
			});

			if (node.getParent() != null) {
				add(new AbstractAction("Remove from Group") {
					public void actionPerformed(ActionEvent e) {
						if (JOptionPane.showConfirmDialog(tree, "Remove " + node.getDisplayName() + " from this group?", "Remove",
								JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
							model.removeNodeFromParent(node);
					}
				});
			}
		}
	}

}
