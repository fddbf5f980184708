/*
 * Holds a channel's category tree, loaded at construction from a cached XML file, and implements
 * XMLTree so the tree can be walked and written back out. Construction sets the path and channel
 * flag, then parses the file with a SAX handler that is given this object. A missing file leaves
 * the tree empty, and a parse error is reported to the user. Apart from the root node accessors
 * and writeTree, the interface methods here do nothing or return null, 0 or false.
 */
package co.obvanex.persistence;

import co.obvanex.model.dndtree.DnDTreeNode;
import co.obvanex.model.dndtree.WriteXMLNodeVisitor;
import co.obvanex.model.dndtree.WriteXMLTreeNodeVisitor;
import co.obvanex.model.dndtree.WriteXMLTreeWalker;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.ebay.DefaultXMLEbayCatBuilderHandler;
import co.obvanex.persistence.utils.XMLSerialiser;
import co.obvanex.persistence.utils.XMLTree;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Stack;

import javax.swing.event.TreeModelEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class AmazonCategories implements XMLTree {
	public static final String XML_CACHE_FILE = "amazonCategories.xml";
	public static final String XML_CACHE_BACK_FILE = "amazonCategoriesBack.xml";
	Stack entityStack = new Stack ();
	Stack treeStack = new Stack ();
	DefaultMutableTreeNode rootNode = null;
	String websiteRealPath = "";
	String xmlCacheFile = XML_CACHE_FILE;
	boolean isAmazonChannel = true;
	boolean start = false;
	public AmazonCategories () throws SAXException, IOException, ParserConfigurationException {
		initialise();
	}
	/**
	 * For another channel's category tree, cached in the working directory under xmlCacheFile.
	 */
	protected AmazonCategories (String xmlCacheFile, boolean isAmazonChannel) throws SAXException, IOException, ParserConfigurationException {
		// Sets the file name and channel flag before initialise runs, since both decide which file
		// is read and which mode the handler and error message use.
		this.xmlCacheFile = xmlCacheFile;
		this.isAmazonChannel = isAmazonChannel;
		initialise();
	}
	/**
	 * The path is joined to the file name with no separator added, so it needs to end with one.
	 */
	public AmazonCategories (String websiteRealPath) throws SAXException, IOException, ParserConfigurationException {
		this.websiteRealPath = websiteRealPath;
		initialise();
	}
	private void initialise () throws IOException, ParserConfigurationException, SAXException {
		start = false;
		FileInputStream fis = null;
		try {
		// Any failure opening the file is swallowed and fis stays null, so an absent or unreadable
		// cache gives an empty tree rather than an error.
		fis = new FileInputStream(websiteRealPath + xmlCacheFile);
		} catch (Exception f) {}
		// no cached categories file: leave the tree empty
		if (fis == null) {
			return;
		}
		// The handler receives this object and the channel flag, so filling the tree during
		// parsing is the handler's work.
		DefaultXMLEbayCatBuilderHandler handler = new DefaultXMLEbayCatBuilderHandler (this, isAmazonChannel);
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Both external entity features are switched off before the parser is created, so
		// references in the cache file to outside entities are not loaded.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser saxParser = factory.newSAXParser();
		try {
			saxParser.parse(fis, handler);
		} catch (Exception f) {
			f.printStackTrace();
			// A parse failure does not propagate: the stack trace is printed, the user is told to
			// fetch fresh categories for the channel chosen by isAmazonChannel, and the
			// constructor still returns.
			ExceptionManager.handleException (null, new Exception ("Failed to read the " + (isAmazonChannel ? "Amazon" : "eBay") + " categories.\n\nTo correct this try getting the latest categories from " + (isAmazonChannel ? "Amazon" : "eBay") + ".\n\n"));
		} finally {
			// The stream is closed whether or not parsing succeeded.
			fis.close();
		}
	}
	
	/**
	 * Walks the tree from the root node, which the cast requires to be a DnDTreeNode. Each node is
	 * serialised into one XML element tree, which is written to a fixed file name in the working
	 * directory.
	 */
	public void writeTree () throws Exception, SAXException, ParserConfigurationException {
		XMLSerialiser serialiser = new XMLSerialiser();
		WriteXMLTreeNodeVisitor nodeVisitor = new WriteXMLNodeVisitor();
		// Concatenating with an empty string turns the attribute value into text, so here, where
		// getAttributeValue returns null, the root element is named null.
		XMLSerialiser.Element rootElement = serialiser.createRootElement("" + this.getAttributeValue(this.getRootNode(),"key"));
		WriteXMLTreeWalker walker = new WriteXMLTreeWalker(this, serialiser);
		walker.walk((DnDTreeNode)getRootNode(), rootElement, nodeVisitor);
		FileWriter fileWriter = new FileWriter ("amaoznTest.xml");
		// The writer is closed in finally, so a failed write still releases the file.
		try {
			rootElement.writeElement(fileWriter);
		} finally {
			fileWriter.close();
		}
	}
	
	/**
	 * Makes no change here.
	 */
	public void copyLinkClsfnValues(int oldClsfnId, int newClsfnId,
			int persistenceThreadOwner) throws SQLException {
	}

	/**
	 * Every createGroup and createNode form in this class returns null.
	 */
	public DnDTreeNode createGroup(int primaryKeyId, String groupDesc,
			int parentPrimaryKeyId, int type) {
		return null;
	}

	public DnDTreeNode createNode(int primaryKeyId, int parentPrimaryKeyId) {
		return null;
	}

	public DnDTreeNode createNode(int primaryKeyId, int parentPrimaryKeyId,
			int type) {
		return null;
	}

	public DnDTreeNode createNode(int primaryKeyId, String nodeDesc,
			int parentPrimaryKeyId, int linkageClsfnId,
			float linkageOverridePrice, float linkageOverrideQty,
			int filterItemId, String filterItemDesc, StringBuffer searchString,
			int type) {
		return null;
	}

	public ArrayList getArticleSets(int vendorArticleId) {
		return null;
	}

	/**
	 * Returns null for any node and attribute, which writeTree uses for the root element name.
	 */
	public Object getAttributeValue(DefaultMutableTreeNode node,
			String attributeType) {
		return null;
	}

	public int getLastFilterSetBy() {
		return 0;
	}

	/**
	 * No persistence manager is held, so callers get null.
	 */
	public PersistenceManager getPersistenceManager() {
		return null;
	}

	public int getPersistenceThreadOwner() {
		return 0;
	}

	/**
	 * Null until setRootNode assigns a root.
	 */
	public DefaultMutableTreeNode getRootNode() {
		return rootNode;
	}

	public int getTreeCompromisedBy() {
		return 0;
	}

	public boolean isFilterApplied() {
		return false;
	}

	/**
	 * Rebuild, description and orphan-removal calls make no change to this tree.
	 */
	public void rebuildNode(DnDTreeNode node) throws Exception {
	}

	public void rebuildTree(DnDTreeNode fromNode) throws Exception {
	}

	public void recurseUpdateNodeTreeDescriptions(
			DefaultMutableTreeNode treeNode) throws SQLException {
	}

	public void removeOrphanedNodes() throws SQLException {
	}

	public void setAttributeValue(DefaultMutableTreeNode node,
			String attributeType, Object value) {
	}

	/**
	 * The filter, owner and read-only setters store nothing, so the matching getters keep
	 * returning false or 0.
	 */
	public void setFilterApplied(boolean filterApplied) {
	}

	public void setLastFilterSetBy(int hashcode) {
	}

	public void setPersistenceThreadOwner(int hashCode) {
	}

	public void setReadOnly(boolean readOnly) {
	}

	public void setRootNode(DefaultMutableTreeNode node) {
		rootNode = node;
	}

	public void setTreeCompromisedBy(int hashCode) {
	}

	/**
	 * The tree model event callbacks ignore their events.
	 */
	public void treeNodesChanged(TreeModelEvent e) {
	}

	public void treeNodesInserted(TreeModelEvent e) {
	}

	public void treeNodesRemoved(TreeModelEvent e) {
	}

	public void treeStructureChanged(TreeModelEvent e) {
	}
}
