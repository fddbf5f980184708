package co.obvanex.persistence.utils;

import co.obvanex.model.dndtree.DnDTreeNode;
import co.obvanex.persistence.PersistenceManager;

import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Contract for a tree model whose nodes are read and written through a PersistenceManager. As a
 * TreeModelListener, it also receives change events from the Swing tree model.
 */
public interface XMLTree extends TreeModelListener
{
	// get base node for tree.
	DefaultMutableTreeNode getRootNode();
	void setRootNode(DefaultMutableTreeNode rootNode); // this will set DND tree root node

	// get the value for the specified node and attribute
	Object getAttributeValue(DefaultMutableTreeNode node, String attName);

	// set the value for the specified node and attribute
	void setAttributeValue(DefaultMutableTreeNode node, String attName, Object value);

	// Write the current tree
	void writeTree()
		throws Exception, SAXException, ParserConfigurationException;

	PersistenceManager getPersistenceManager();

	/**
	 * create group node.
	 * @param categoryType int
	 * @param categoryName String
	 * @param xPos int
	 * @param yPos int
	 * @return the newly created node
	 */
	DnDTreeNode createGroup(int categoryType, String categoryName, int xPos, int yPos);

	/**
	 * Create a node below the given category.
	 * @param categoryId parent categoryId
	 * @param nodeType int
	 * @return a new node
	 */
	DnDTreeNode createNode(int categoryId, int nodeType);
	/**
	 * Create a set node below the given category.
	 * @param categoryId parent categoryId
	 * @param nodeType int
	 * @param articleSetType int
	 * @return a new node
	 */
	DnDTreeNode createNode(int categoryId, int nodeType, int articleSetType);

	/**
	 * Create an item node.
	 * @param itemId int
	 * @param itemName String
	 * @param setId int
	 * @param articleId int
	 * @param xPos float
	 * @param yPos float
	 * @param nodeType int
	 * @param curveType String
	 * @param description StringBuffer
	 * @param thisSequence int
	 * @return a new node
	 */
	DnDTreeNode createNode(int itemId,
						   String itemName,
						   int setId,
						   int articleId,
						   float xPos,
						   float yPos, int nodeType, String curveType, StringBuffer description, int thisSequence);

	/**
	 * Both can fail with any Exception, so callers must handle a general checked exception.
	 */
	void rebuildTree(DnDTreeNode treeNode)throws Exception;
	void rebuildNode(DnDTreeNode treeNode)throws Exception;

	/**
	 * Both methods report database failures as SQLException.
	 */
	void removeOrphanedNodes()
		throws SQLException;

	void recurseUpdateNodeTreeDescriptions(DefaultMutableTreeNode node)
		throws SQLException;

	void setReadOnly(boolean readOnly);

	boolean isFilterApplied();

	void setFilterApplied(boolean filtersApplied);

	void setLastFilterSetBy(int filterSetby);

	int getLastFilterSetBy();

	/**
	 * Reports database failures as SQLException, like the other persistence calls here.
	 */
	void copyLinkClsfnValues(int linkId1, int linkId2, int tableId)
		throws SQLException;

	/**
	 * The status and the owner are plain int codes. This interface does not give them a meaning;
	 * implementations define it.
	 */
	void setTreeCompromisedBy(int newstatus);
	int getTreeCompromisedBy();

	/**
	 * Returns a raw ArrayList, so callers must cast its elements.
	 */
	ArrayList getArticleSets(int confOptionId);

	void setPersistenceThreadOwner(int persistanceThreadOwner);
	int getPersistenceThreadOwner();

}
