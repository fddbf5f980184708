package co.obvanex.model.dndtree;

import co.obvanex.ui.utils.dndtree.DnDTree;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Vector;

/**
 * The transferable is the vector itself plus drag settings. getTransferData returns this same
 * object, so the drop side sees the caller's list and flags.
 */
public class DnDTreeTransferable extends Vector implements Transferable {
	/**
	 * The representation class is DnDTreeNode, and DataFlavor equality ignores the human-readable
	 * name. This flavour therefore equals DnDTreeNode.DND_TREE_NODE_FLAVOUR, and a check against
	 * either constant accepts both kinds of transferable.
	 */
	public static final DataFlavor DND_TREE_NODE_FLAVOUR = new DataFlavor(
			DnDTreeNode.class, "Drag and Drop Tree Node Vector");

	static DataFlavor[] flavours = { DnDTreeTransferable.DND_TREE_NODE_FLAVOUR };

	boolean allowCopy = true;

	private int sourceOwnerHashcode;

	private boolean allowExternalDropToActionMove = true;

	/**
	 * Stays 0 unless setSourceRootId is called.
	 */
	private int sourceRootId = 0;
	
	boolean allowMove = true;

	/**
	 * Null until setVisibleIds is called.
	 */
	int visibleIds[];

	boolean filterApplied = false;

	DnDTree sourceTree = null;

	// --- Transferable methods ---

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
		return flavours;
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

	public boolean isAllowMove() {
		return allowMove;
	}

	public void setAllowMove(boolean allowMove) {
		this.allowMove = allowMove;
	}

	public boolean isAllowCopy() {
		return allowCopy;
	}

	public void setAllowCopy(boolean allowCopy) {
		this.allowCopy = allowCopy;
	}

	public void setSourceOwnerHashcode(int hashcode) {
		this.sourceOwnerHashcode = hashcode;
	}

	public int getSourceOwnerHashcode() {
		return sourceOwnerHashcode;
	}

	/**
	 * @return Returns the allowExternalDropToActionMove.
	 */
	public boolean isAllowExternalDropToActionMove() {
		return allowExternalDropToActionMove;
	}

	/**
	 * @param allowExternalDropToActionMove The allowExternalDropToActionMove to set.
	 */
	public void setAllowExternalDropToActionMove(
			boolean allowExternalDropToActionMove) {
		this.allowExternalDropToActionMove = allowExternalDropToActionMove;
	}

	/**
	 * @return Returns the sourceRootId.
	 */
	public int getSourceRootId() {
		return sourceRootId;
	}
	/**
	 * @param sourceRootId The sourceRootId to set.
	 */
	public void setSourceRootId(int sourceRootId) {
		this.sourceRootId = sourceRootId;
	}
	/**
	 * @return Returns the visibleIds.
	 */
	public int[] getVisibleIds() {
		// Returns the stored array itself, so changes made by a caller show here.
		return visibleIds;
	}
	/**
	 * @param visibleIds The visibleIds to set.
	 */
	public void setVisibleIds(int[] visibleIds) {
		this.visibleIds = visibleIds;
	}
	/**
	 * @return Returns the filterApplied.
	 */
	public boolean isFilterApplied() {
		return filterApplied;
	}
	/**
	 * @param filterApplied The filterApplied to set.
	 */
	public void setFilterApplied(boolean filterApplied) {
		this.filterApplied = filterApplied;
	}
	
	/**
	 * @return Returns the sourceTree.
	 */
	public DnDTree getSourceTree() {
		return sourceTree;
	}
	/**
	 * @param sourceTree The sourceTree to set.
	 */
	public void setSourceTree(DnDTree sourceTree) {
		this.sourceTree = sourceTree;
	}
}
