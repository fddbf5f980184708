package co.obvanex.ui.utils.dndtree;

import co.obvanex.model.dndtree.DnDTreeNode;
import co.obvanex.model.dndtree.InvisibleNodesTreeModel;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.persistence.utils.XMLTree;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * A tree over the nodes of an XMLTree. Changes made to its model (renames, removals, insertions)
 * reach the XMLTree as model events, which writes them to the database. A right click opens the
 * node's popup menu.
 */
public class DnDTree extends JTree {

	private static final long serialVersionUID = -3420906712450391867L;

	/** article type of a group whose members are archived */
	public static final int ARTICLE_TYPE_ARCHIVE_GROUP = 1014;

	XMLTree xmlTree;
	boolean readOnly;
	boolean showGroupCheckbox;
	boolean showLeafCheckbox;

	public DnDTree(XMLTree xmlTree, boolean readOnly, boolean showGroupCheckbox, boolean showLeafCheckbox) {
		super(new InvisibleNodesTreeModel(xmlTree.getRootNode(), true));
		this.xmlTree = xmlTree;
		this.readOnly = readOnly;
		this.showGroupCheckbox = showGroupCheckbox;
		this.showLeafCheckbox = showLeafCheckbox;
		xmlTree.setReadOnly(readOnly);
		getModel().addTreeModelListener(xmlTree);
		setEditable(false);
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				showPopup(e);
			}

			public void mouseReleased(MouseEvent e) {
				showPopup(e);
			}
		});
	}

	private void showPopup(MouseEvent e) {
		TreePath path = getPathForLocation(e.getX(), e.getY());
		if (e.isPopupTrigger() && path != null && path.getLastPathComponent() instanceof DnDTreeNode) {
			setSelectionPath(path);
			((DnDTreeNode) path.getLastPathComponent()).getPopupMenu(this).show(this, e.getX(), e.getY());
		}
	}

	public String convertValueToText(Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		if (value instanceof DnDTreeNode && ((DnDTreeNode) value).getAttributeValue(DnDTreeNode.ATTRIBUTE_NAME) != null)
			return ((DnDTreeNode) value).getDisplayName();
		return super.convertValueToText(value, selected, expanded, leaf, row, hasFocus);
	}

	public XMLTree getXmlTree() {
		return xmlTree;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public boolean isShowGroupCheckbox() {
		return showGroupCheckbox;
	}

	public boolean isShowLeafCheckbox() {
		return showLeafCheckbox;
	}

	public boolean isFilterApplied() {
		return xmlTree.isFilterApplied();
	}

	public boolean isArchiveGroup(DnDTreeNode node) {
		Object type = node.getAttributeValue(DnDTreeNode.ATTRIBUTE_TYPE);
		return type != null && (type + "").trim().equals(ARTICLE_TYPE_ARCHIVE_GROUP + "");
	}

	/**
	 * Rebuilds, from the database, the first group named branchName (e.g. the group that imports
	 * land in) and refreshes it on screen.
	 */
	public void rebuildImportedBranch(String branchName) {
		Enumeration nodes = ((DnDTreeNode) getModel().getRoot()).breadthFirstEnumeration();
		while (nodes.hasMoreElements()) {
			DnDTreeNode node = (DnDTreeNode) nodes.nextElement();
			if (branchName.equals(node.getAttributeValue(DnDTreeNode.ATTRIBUTE_NAME))) {
				try {
					xmlTree.rebuildTree(node);
					((DefaultTreeModel) getModel()).nodeStructureChanged(node);
				} catch (Exception e) {
					ExceptionManager.handleException(this, e);
				}
				return;
			}
		}
	}

}
