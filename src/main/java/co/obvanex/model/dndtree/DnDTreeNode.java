package co.obvanex.model.dndtree;

import co.obvanex.model.datanavigation.QuerySet;
import co.obvanex.persistence.Article;
import co.obvanex.ui.utils.dndtree.DnDTree;
import co.obvanex.ui.utils.menu.DnDTreeNodePopupMenu;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

public abstract class DnDTreeNode extends DefaultMutableTreeNode implements
		Transferable, Serializable {

	public static final String ATTRIBUTE_KEY = "key";

	public static final String ATTRIBUTE_NAME = "name";

	public static final String ATTRIBUTE_SEARCH_STRING = "searchstring";

	public static final String ATTRIBUTE_CLSFN_KEY = "clsfnkey";

	public static final String ATTRIBUTE_TYPE = "type";

	public static final DataFlavor DND_TREE_NODE_FLAVOUR = new DataFlavor(
			DnDTreeNode.class, "Drag and Drop Tree Node");

	/**
	 * The same array is returned to every caller and to every node.
	 */
	static DataFlavor[] flavors = { DnDTreeNode.DND_TREE_NODE_FLAVOUR };

	public Vector attributeList;

	public Hashtable attributeValues;

	private boolean visible = true;

	private boolean filterApplied = false;

	private boolean expandedOnTree = false;

	protected boolean isChecked = false;

	protected boolean isPartialChecked = false;

	protected boolean enableCheckbox = true;

	protected boolean forceChecked = false;

	protected int quantity = 0;
	
	private boolean ignoreRemoveRequest = false;

	private boolean isDropTargetMultiChannelDeletionBay = false;
	
	private boolean definedNode = false;

	private boolean isSelectedSourceNodeImageSetOrImage = false;
	
	public DnDTreeNode(Object userObject, boolean allowsChildren) {
		super(userObject, allowsChildren);
		this.attributeList = new Vector();
		this.attributeValues = new Hashtable();
	}

	public DnDTreeNode(Object userObject) {
		super(userObject);
		this.attributeList = new Vector();
		this.attributeValues = new Hashtable();
	}

	public DnDTreeNode() {
		this.attributeList = new Vector();
		this.attributeValues = new Hashtable();
	}

	public JPopupMenu getPopupMenu(DnDTree tree) {
		return new DnDTreeNodePopupMenu(tree, this, tree.isReadOnly());
	}

	/**
	 * The given names follow three fixed entries. For example, {"price"} becomes [key, name,
	 * searchstring, price].
	 */
	protected void setAttributeList(String[] attributeList) {
		this.attributeList = QuerySet.convertArraytoVector(attributeList);
		this.attributeList.insertElementAt(ATTRIBUTE_KEY, 0);
		this.attributeList.insertElementAt(ATTRIBUTE_NAME, 1);
		this.attributeList.insertElementAt(ATTRIBUTE_SEARCH_STRING, 2);
	}

	/**
	 * A null value is ignored, so an attribute cannot be cleared through this method.
	 */
	public void setAttributeValue(String attributeType, Object newValue) {
		if (newValue == null)
			return;
		attributeValues.put(attributeType, newValue);
	}

	/**
	 * Returns null after dispose has dropped the map.
	 */
	public Object getAttributeValue(String attributeType) {
		if (attributeValues == null)
			return null;
		return attributeValues.get(attributeType);
	}

	public Vector getAttributeList() {
		return attributeList;
	}

	/**
	 * Builds a new table on each call, holding only listed names with non-null values. Values
	 * stored under unlisted names, such as the type, are left out.
	 */
	public Hashtable getAttributeValues() {

		Hashtable returnVal = new Hashtable();
		Vector _attribList = getAttributeList();

		for (int i = 0; i < _attribList.size(); i++) {
			Object value = getAttributeValue((String) _attribList.get(i));
			if (value != null)
				returnVal.put(_attribList.get(i), value);
		}
		return returnVal;
	}

	/**
	 * Throws ClassCastException if the name was stored as something other than a String.
	 */
	public String getDisplayName() {
		return (String) getAttributeValue(ATTRIBUTE_NAME);
	}

	public String getDisplayNameForEditing() {
		return (String) getAttributeValue(ATTRIBUTE_NAME);
	}

	/**
	 * @return Returns the expandedOnTree.
	 */
	public boolean isExpandedOnTree() {
		return expandedOnTree;
	}

	/**
	 * @param expandedOnTree
	 *            The expandedOnTree to set.
	 */
	public void setExpandedOnTree(boolean expandedOnTree) {
		this.expandedOnTree = expandedOnTree;
	}

	public void setVisible(boolean b) {
		visible = b;
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * @return Returns the filterApplied.
	 */
	public boolean isFilterApplied() {
		return filterApplied;

	}

	/**
	 * @param filterApplied
	 *            The filterApplied to set.
	 */
	public void setFilterApplied(boolean filterApplied) {
		this.filterApplied = filterApplied;
	}

	/**
	 * @return Returns whether this node is checked or not.
	 */
	public boolean isChecked() {
		return isChecked;
	}

	/**
	 * @param checked
	 *            Set whether this node checked or not.
	 */
	public void setChecked(boolean checked) {
		isChecked = checked;
	}

	/**
	 * @param qty
	 *            The Quantity to set.
	 */
	public void setQuantity(int qty) {
		quantity = qty;
	}

	/**
	 * @return Returns the Quantity.
	 */
	public int getQuantity() {
		return quantity;
	}
	
	/**
	 * @return Returns the partially checked flag.
	 */
	public boolean isPartialChecked() {
		return isPartialChecked;
	}

	/**
	 * @param checked
	 *            The partially checked flag to set.
	 */
	public void setPartialChecked(boolean checked) {
		isPartialChecked = checked;
	}

	/**
	 * Returns an object which represents the data to be transferred. The class
	 * of the object returned is defined by the representation class of the
	 * flavor.
	 * 
	 * @param flavor
	 *            the requested flavor for the data.
	 * @see DataFlavor#getRepresentationClass
	 * @exception IOException
	 *                if the data is no longer available in the requested
	 *                flavor.
	 * @exception UnsupportedFlavorException
	 *                if the requested data flavor is not supported.
	 */

	public Object getTransferData(DataFlavor flavor)
			throws UnsupportedFlavorException, IOException {
		// Hands over this same node instance rather than a copy.
		if (flavor.equals(DND_TREE_NODE_FLAVOUR)) {
			return this;
		}
		throw new UnsupportedFlavorException(flavor);
	}

	/**
	 * Returns an array of DataFlavor objects indicating the flavors the data
	 * can be provided in. The array should be ordered according to preference
	 * for providing the data (from most richly descriptive to least
	 * descriptive).
	 * 
	 * @return an array of data flavors in which this data can be transferred.
	 */
	public DataFlavor[] getTransferDataFlavors() {
		return flavors;
	}

	/**
	 * Returns whether or not the specified data flavor is supported for this
	 * object.
	 * 
	 * @param flavor
	 *            the requested flavor for the data.
	 * @return boolean indicating whether or not the data flavor is supported.
	 */

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return flavor.equals(DND_TREE_NODE_FLAVOUR);
	}

	// --- Serialization methods ---

	private void writeObject(ObjectOutputStream out) throws IOException {

		// Default serialization only. Everything held in attributeList and attributeValues must be
		// serializable, or writing fails.
		out.defaultWriteObject();

	}

	/**
	 * Called from the serialization runtime. Uses the default mechanism to
	 * restore the fields.
	 */
	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		in.defaultReadObject();
	}


	// true for article (1010) or option (1016) nodes that have children other than a single image set
	public boolean hasOptions() {
		// Casts the type to Integer, so a type stored as a String throws ClassCastException. Only
		// visible children count here.
		Object obj = getAttributeValue(DnDTreeNode.ATTRIBUTE_TYPE);
		boolean b = false;
		if (obj != null) {
			// Example: type 1010 with a single visible child of type 1017 gives false. Add one
			// more visible child and it gives true.
			boolean onlyHasImageSet = (getChildCount() == 1 && ((DnDTreeNode)getChildAt(0)) != null
					 && ((DnDTreeNode)getChildAt(0)).getType() == Article.ARTICLE_TYPE_IMAGE_SET);

			b = ((((Integer) obj).intValue() == Article.ARTICLE_TYPE_STANDARD_ARTICLE)
					|| ((Integer) obj).intValue() == Article.ARTICLE_TYPE_OPTIONS)
					&& getChildCount() > 0 && !onlyHasImageSet;
		}
		return b;
	}

	public boolean isGroup() {
		Object obj = getAttributeValue(DnDTreeNode.ATTRIBUTE_TYPE);
		boolean b = false;
		if (obj != null) {
			b = (((Integer) obj).intValue() == Article.ARTICLE_TYPE_CLASSIFICATION || ((Integer) obj).intValue() == Article.ARTICLE_TYPE_CLASSIFICATION_ARCHIVE);
		}
		return b;
	}

	public boolean isArticle() {
		Object obj = getAttributeValue(DnDTreeNode.ATTRIBUTE_TYPE);
		boolean b = false;
		if (obj != null) {
			b = (((Integer) obj).intValue() == Article.ARTICLE_TYPE_STANDARD_ARTICLE
					|| ((Integer) obj).intValue() == Article.ARTICLE_TYPE_OPTIONS
					|| ((Integer) obj).intValue() == Article.ARTICLE_TYPE_CLASSIFICATION_ARTICLE_SET);
		}
		return b;
	}
	
	public boolean onlyContainsImageSet() {
		if(getChildCount() == 1 && ((DnDTreeNode)getChildAt(0)) != null 
		 && ((DnDTreeNode)getChildAt(0)).getType() == Article.ARTICLE_TYPE_IMAGE_SET) {
			return true;
		}
		
		return false;
	}
	
	public boolean isImageSet() {
		if (getType() == Article.ARTICLE_TYPE_IMAGE_SET) {
			return true;
		}
		return false;
	}
	
	public boolean isImage() {
		if (getType() == Article.ARTICLE_TYPE_IMAGE) {
			return true;
		}
		return false;
	}

	public boolean isOption() {
		Object obj = getAttributeValue(DnDTreeNode.ATTRIBUTE_TYPE);
		boolean b = false;
		if (obj != null) {
			b = (((Integer) obj).intValue() == Article.ARTICLE_TYPE_OPTIONS);
		}
		return b;
	}

	/**
	 * Returns 0 when no type is set.
	 */
	public int getType() {
		Object obj = getAttributeValue(DnDTreeNode.ATTRIBUTE_TYPE);
		int type = 0;
		if (obj != null) {
			type = (Integer) obj;
		}
		return type;
	}

	/**
	 * Deep by default: visible descendants are cloned as well.
	 */
	public Object clone() {
		return clone(true);
	}

	public Object clone(boolean tree) {
		return clone(tree, false);
	}

	/**
	 * Always builds a DefaultDnDTreeNode, whatever the subclass of this node. The user object
	 * reference is shared, not copied.
	 */
	public Object clone(boolean cloneChildren, boolean modifyClonedNodeType) {
		DnDTreeNode clonedNode = new DefaultDnDTreeNode(this.getUserObject(),
				this.getAllowsChildren());
		return clone(clonedNode, cloneChildren, modifyClonedNodeType);
	}

	public Object clone(DnDTreeNode clonedNode) {
		return clone(clonedNode, true, false);
	}

	/**
	 * The caller supplies the target. Attributes are set on top of the target's existing ones, and
	 * cloned children are appended after its existing children.
	 */
	public Object clone(DnDTreeNode clonedNode, boolean cloneChildren,
			boolean modifyClonedNodeType) {
		this.copyAttributesTo(clonedNode, modifyClonedNodeType);
		DnDTreeNode originalChild = null;
		DnDTreeNode clonedChild = null;
		if (cloneChildren) {
			// Only visible children are cloned, because getChildCount and getChildAt skip hidden
			// nodes.
			for (int i = 0; i < this.getChildCount(); i++) {
				originalChild = (DnDTreeNode) this.getChildAt(i);
				clonedChild = ((DnDTreeNode) originalChild.clone(cloneChildren, modifyClonedNodeType));
				clonedNode.add(clonedChild);
			}
			return clonedNode;
		} else {
			return clonedNode;
		}
	}

	/**
	 * Copies only names listed in attributeList. Null values are skipped by setAttributeValue, so
	 * the target keeps whatever it already held under those names.
	 */
	private void copyAttributesTo(DnDTreeNode node, boolean modifyNodeType) {
		for (int i = 0; i < this.attributeList.size(); i++) {
			node.setAttributeValue((String) attributeList.get(i),
					this.getAttributeValue((String) attributeList.get(i)));
		}
		// setAttributeList never adds ATTRIBUTE_TYPE, so the type is copied only when this flag is
		// true.
		if (modifyNodeType) {
			node.setAttributeValue(DnDTreeNode.ATTRIBUTE_TYPE, this
					.getAttributeValue(DnDTreeNode.ATTRIBUTE_TYPE));
		}
	}

	/**
	 * Bypasses visibility filtering: the index is a position in the full children vector.
	 */
	public TreeNode getSuperChildAt(int index) {
		return super.getChildAt(index);
	}

	/**
	 * The index is a position in the full children vector, not a visible index. The caller must
	 * pass the node stored at that position, because n's parent is cleared without checking.
	 */
	public void remove(int index, DnDTreeNode n) {
		this.children.removeElementAt(index);
		n.setParent(null);
	}

	/**
	 * The index is a visible index, matching getChildAt and getIndex.
	 */
	public void remove(int childIndex) {
		DnDTreeNode child = (DnDTreeNode) getChildAt(childIndex);
		remove(children.indexOf(child), child);
	}

	/**
	 * Removes the given child, hidden or not, by its position in the full children vector.
	 */
	public void remove(MutableTreeNode aChild) {
		if (aChild == null) {
			throw new IllegalArgumentException("argument is null");
		}
		if (!isNodeChild(aChild)) {
			throw new IllegalArgumentException("argument is not a child");
		}
		remove(children.indexOf(aChild), (DnDTreeNode) aChild);
	}

	/**
	 * Removes hidden children as well, which the visible count of getChildCount would leave.
	 */
	public void removeAllChildren() {
		for (int i = getSuperChildCount() - 1; i >= 0; i--) {
			remove(i, (DnDTreeNode) getSuperChildAt(i));
		}
	}

	/**
	 * Positions count only visible children, so hidden children are skipped. With children [A
	 * visible, B hidden, C visible], getChildAt(1) returns C. A search index at or past the
	 * visible count throws.
	 */
	public TreeNode getChildAt(int searchIndex) {
		if (children == null)
			throw new ArrayIndexOutOfBoundsException("node has no children");

		int realIndex = -1;
		int visibleIndex = -1;
		Enumeration childElements = children.elements();

		while (childElements.hasMoreElements()) {
			DnDTreeNode node = (DnDTreeNode) childElements.nextElement();
			realIndex = realIndex + 1;

			if (node.isVisible()) {
				visibleIndex = visibleIndex + 1;
			}
			if (visibleIndex == searchIndex) {
				return (TreeNode) children.elementAt(realIndex);
			}
		}
		throw new ArrayIndexOutOfBoundsException(
				"Trying to promote to a group that is currently not visible. Please make the group visible and try again.");
	}

	/**
	 * Returns the position among visible children, matching getChildAt. A hidden child gives -1
	 * even though its parent is this node.
	 */
	public int getIndex(TreeNode aChild) {
		if (aChild == null) {
			throw new IllegalArgumentException("argument is null");
		}

		if (!isNodeChild(aChild)) {
			return -1;
		}

		int index = -1;
		int anIndex = -1;
		for (int i = 0; i < getChildCount(); i++) {
			DnDTreeNode childNode = (DnDTreeNode) getChildAt(i);
			if (childNode.isVisible()) {
				index = index + 1;
			}
			if (childNode == (DnDTreeNode) aChild) {
				anIndex = index;
				break;
			}
		}
		return anIndex;
	}

	/**
	 * Counts every child, hidden or not.
	 */
	public int getSuperChildCount() {
		return super.getChildCount();
	}

	/**
	 * Counts only visible children, and returns 0 when the children vector was never created. A
	 * tree model built on these nodes therefore shows hidden children nowhere.
	 */
	public int getChildCount() {
		if (children == null) {
			return 0;
		} else {
			int count = 0;
			Enumeration childElements = children.elements();

			while (childElements.hasMoreElements()) {
				DnDTreeNode node = (DnDTreeNode) childElements.nextElement();
				if (node.isVisible()) {
					count = count + 1;
				}
			}
			return count;
		}
	}

	/**
	 * The first visited node with a usable key wins; later nodes with the same key are ignored.
	 * Keys or values that are "" or "null" are skipped, and values must be Strings.
	 */
	public Hashtable getAllKeyValuePairs(final String attributeKey,
			final String attributeValue) {
		final Hashtable uniqueKeyValuePairList = new Hashtable();

		DnDTreeWalker dnDTreeWalker = new DnDTreeWalker();

		dnDTreeWalker.walkAllNodes(this, new DnDTreeNodeVisitor() {
			public void visit(DnDTreeNode node) {
				Object key = node.getAttributeValue(attributeKey);
				if (key == null || key.equals("") || key.equals("null")
						|| uniqueKeyValuePairList.containsKey(key))
					return;

				String value = (String) node.getAttributeValue(attributeValue);
				if (value == null || value.equals("") || value.equals("null"))
					return;
				uniqueKeyValuePairList.put(key, value);
			}

			public void postVisit(DnDTreeNode arg) {
			}
		});
		return uniqueKeyValuePairList;
	}

	/**
	 * rootNode's own expanded flag is not checked, and a node with no parent gives true. If
	 * rootNode is not an ancestor, the climb goes up to the real root.
	 */
	public boolean areAllAncestorsExpanded(DnDTreeNode rootNode) {
		if (this.getParent() == null || this.getParent() == rootNode) {
			return true;
		} else {
			DnDTreeNode parentNode = (DnDTreeNode) this.getParent();
			if (!parentNode.isExpandedOnTree()) {
				return false;
			} else {
				return parentNode.areAllAncestorsExpanded(rootNode);
			}
		}
	}

	/**
	 * Returns the ancestor directly under the root. Gives null when this node is the root or sits
	 * directly under it.
	 */
	public DnDTreeNode getPenultimateRoot() {
		DnDTreeNode penultimateRoot = null;
		penultimateRoot = this;
		while (penultimateRoot.getParent() != null
				&& penultimateRoot.getParent() != getRoot())
			penultimateRoot = (DnDTreeNode) penultimateRoot.getParent();

		if (penultimateRoot == this)
			return null;
		else
			return penultimateRoot;
	}

	/**
	 * The first param allows is ignored and allow children is set to false.
	 * The flag is set directly so that removeAllChildren is not called, as it
	 * would be by setAllowsChildren.
	 * @param allows
	 * @param doNotRemoveChildren
	 */
	public void setAllowsChildren(boolean allows, boolean doNotRemoveChildren) {
		// Existing children stay, so getAllowsChildren() can be false while children remain.
		allowsChildren = false;
	}


	public boolean isIgnoreRemoveRequest() {
		return ignoreRemoveRequest;
	}

	public void setIgnoreRemoveRequest(boolean ignoreRemoveRequest) {
		this.ignoreRemoveRequest = ignoreRemoveRequest;
	}

	public boolean isDropTargetMultiChannelDeletionBay() {
		return isDropTargetMultiChannelDeletionBay;
	}

	public void setDropTargetMultiChannelDeletionBay(
			boolean isDropTargetMultiChannelDeletionBay) {
		this.isDropTargetMultiChannelDeletionBay = isDropTargetMultiChannelDeletionBay;
	}
	/**
	 * Missing either key counts as unsaved. Otherwise it is unsaved only when key > 10 and clsfn
	 * key <= 0: key 25, clsfn 0 gives true; key 25, clsfn 3 gives false. Non-numeric values throw
	 * NumberFormatException.
	 */
	public boolean isUnsaved() {
		if ((getAttributeValue(ATTRIBUTE_KEY) != null)
				&& (getAttributeValue(ATTRIBUTE_CLSFN_KEY) != null))
			if (Integer.parseInt(getAttributeValue(ATTRIBUTE_KEY) + "") > 10
					&& (Integer.parseInt(getAttributeValue(ATTRIBUTE_CLSFN_KEY)
							+ "") <= 0)) {
				return true;
			} else {
				return false;
			}
		return true;
	}
	
	public DnDTreeNode findNearestGroup() {
		// The search starts at this node, so a qualifying node is its own nearest group.
		DnDTreeNode group = this;
		// climb past leaves, type 1015 nodes, image sets and nodes with options
		while ((group != null) && (group.getAllowsChildren() == false
							|| group.getType() == Article.ARTICLE_TYPE_CLASSIFICATION_ARTICLE_SET
							|| group.getType() == Article.ARTICLE_TYPE_IMAGE_SET
							|| group.hasOptions())) {
			group = (DnDTreeNode)group.getParent();
		}
		// only return a node that allows children, else null is returned.
		if (group != null && group.getAllowsChildren() == true)
			return group;

		return null;
	}	


	public DnDTreeNode findOptionContainer() {
		// Each node climbed through needs a numeric type, since a missing one becomes "null" and
		// parseInt throws. An option must also have a parent to climb to.
		DnDTreeNode option = this;
		// climb while the node is an option (type 1016)
		while (Integer.parseInt((option.getAttributeValue(ATTRIBUTE_TYPE)+""))
							== Article.ARTICLE_TYPE_OPTIONS) {
			option = (DnDTreeNode) option.getParent();
		}
		// only return a node that allows children, else null is returned.
		if (option != null && option.getAllowsChildren() == true)
			return option;

		return null;
	}

	public boolean isEnableCheckbox() {
		return enableCheckbox;
	}

	public void setEnableCheckbox(boolean enableCheckbox) {
		this.enableCheckbox = enableCheckbox;
	}

	public boolean isForceChecked() {
		return forceChecked;
	}

	public void setForceChecked(boolean forceChecked) {
		this.forceChecked = forceChecked;
	}
	

	/**
	 * Detaches from the parent before the attribute maps are dropped. Children stay attached to
	 * this node.
	 */
	public void dispose() {
		removeFromParent();
		setUserObject(null);
		attributeList = null;
		attributeValues = null;

	}

	/**
	 * @return Returns the definedNode.
	 */
	public boolean getDefinedNode() {
		return definedNode;
	}

	/**
	 * @param definedNode The definedNode to set.
	 */
	public void setDefinedNode(boolean definedNode) {
		this.definedNode = definedNode;
	}


	public boolean isSelectedSourceNodeImageSetOrImage() {
		return isSelectedSourceNodeImageSetOrImage;
	}

	public void setIsSelectedSourceNodeImageSetOrImage(boolean isSelectedSourceNodeImageSetOrImage) {
		this.isSelectedSourceNodeImageSetOrImage = isSelectedSourceNodeImageSetOrImage;
	}
}
