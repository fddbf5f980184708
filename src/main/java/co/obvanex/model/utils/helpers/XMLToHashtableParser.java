/*
 * Parses an XML string with SAX into a Hashtable, using a DefaultXMLToHashtableHandler that is
 * given this object and whose valueForPath map is returned. The class also implements XMLTree, so
 * a root DnDTreeNode set through setRootNode can be walked by WriteXMLTreeWalker and written out
 * as XML by writeTree. Many of the XMLTree and tree-listener methods are empty or return null, 0
 * or false; the only state they share is rootNode.
 */
package co.obvanex.model.utils.helpers;

import co.obvanex.model.dndtree.DnDTreeNode;
import co.obvanex.model.dndtree.WriteXMLNodeVisitor;
import co.obvanex.model.dndtree.WriteXMLTreeNodeVisitor;
import co.obvanex.model.dndtree.WriteXMLTreeWalker;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.utils.XMLSerialiser;
import co.obvanex.persistence.utils.XMLTree;

import java.io.ByteArrayInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Stack;

import javax.swing.event.TreeModelEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class XMLToHashtableParser implements XMLTree {

	Stack entityStack = new Stack();
	Stack treeStack = new Stack();
	
	/**
	 * writeTree and getAttributeValue cast this node to DnDTreeNode, so anything passed to
	 * setRootNode must be a DnDTreeNode before those are called.
	 */
	DefaultMutableTreeNode rootNode = null;
	SAXParser saxParser = null;
	
	boolean start = false;
	
	public XMLToHashtableParser () {
		
	}
	
	public Hashtable initialise(String xml) throws IOException
			, ParserConfigurationException
			, SAXException {
	
		InputStream is = new ByteArrayInputStream(xml.getBytes());;
		
		// The handler receives this object so it can call back into it while parsing; its
		// valueForPath map becomes the result, and a new handler per call keeps results from
		// separate calls apart.
		DefaultXMLToHashtableHandler handler = new DefaultXMLToHashtableHandler(this);
		
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Do not resolve external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// A fresh parser is built on every call and kept in the field, replacing any earlier one.
		this.saxParser = factory.newSAXParser();
		
		// Parsing runs synchronously; malformed XML or a SAXException thrown by the handler
		// propagates to the caller and nothing is returned.
		this.saxParser.parse(is, handler);
		
		return handler.valueForPath;
		
		
		
	}
	
	public PersistenceManager getPersistenceManager() {
		return null;
	}
	
	public DnDTreeNode createGroup(int primaryKeyId, String groupDesc, int parentPrimaryKeyId, int type) {
		return null;
	}
	  
	public DnDTreeNode createNode(int primaryKeyId, int parentPrimaryKeyId, int type) {
		return null;
	}
	  
	public DnDTreeNode createNode(int primaryKeyId, String nodeDesc, int parentPrimaryKeyId, int linkageClsfnId, float linkageOverridePrice, float linkageOverrideQty, int filterItemId, String filterItemDesc, StringBuffer searchString, int type){
		return null;
	}
	  
	public DnDTreeNode createNode(int primaryKeyId, int parentPrimaryKeyId) {
		return null;
	}
	  
	public void rebuildTree(DnDTreeNode dndTreeNode) throws Exception {
		
	}
	
	public void rebuildNode(DnDTreeNode dndTreeNode) throws Exception {
		
	}
	
	public void removeOrphanedNodes() throws SQLException {
		
	}
	
	public void recurseUpdateNodeTreeDescriptions(DefaultMutableTreeNode dndTreeNode) throws SQLException {
		
	}
	
	public void setReadOnly(boolean b) {
		
	}
	
	public DefaultMutableTreeNode getRootNode() {
		return this.rootNode;
	}
	
	public void setRootNode(DefaultMutableTreeNode rootNode) {
		this.rootNode = rootNode; 
	}
	
	public boolean isFilterApplied() {
		return false;
	}
	
	public void setFilterApplied(boolean isSet) {
		
	}
	
	public void setLastFilterSetBy(int hashCode) {
		
	}
	
	public int getLastFilterSetBy() {
		return 0;
	}
	
	public void copyLinkClsfnValues(int originalLinkageClsfnId, int resultingLinkageClsfnId, int lastFilterSetBy) throws SQLException {
		
	}

	public void setTreeCompromisedBy(int hashCode) {
		
	}
	
	public int getTreeCompromisedBy() {
		return 0;
	}
	
	public ArrayList getArticleSets(int articleId) {
		return null;
	}
	
	/**
	 * Precondition: the root node must be set and be a DnDTreeNode, or the cast in
	 * getAttributeValue or walk fails. The root element is named from the root's "key" attribute,
	 * the walker applies the visitor to every node beneath it, and the result is written to a
	 * file.
	 */
	public void writeTree() throws Exception, SAXException, ParserConfigurationException {
		
		
        XMLSerialiser nodeSerialiser = new XMLSerialiser();
        
        WriteXMLTreeNodeVisitor visitor = new WriteXMLNodeVisitor();
        
        // Concatenating with "" turns the attribute into a String, so a missing key yields an
        // element named "null".
        XMLSerialiser.Element nodeElement = nodeSerialiser.createRootElement(this.getAttributeValue(this.getRootNode(), "key") + "");
        
		WriteXMLTreeWalker nodeWalker = new WriteXMLTreeWalker(this, nodeSerialiser);
		nodeWalker.walk((DnDTreeNode) this.getRootNode(), nodeElement, visitor);		
		
		// The relative name places the file in the current working directory and overwrites it on
		// each call; the finally block closes the writer even if writeElement throws.
		FileWriter out = new FileWriter("hashtable.xml");
		try {
			nodeElement.writeElement(out);
		} finally {
			out.close();
		}
	}
	

	@Override
	public void treeNodesChanged(TreeModelEvent arg0) {
		
	}

	@Override
	public void treeNodesInserted(TreeModelEvent arg0) {
		
	}

	@Override
	public void treeNodesRemoved(TreeModelEvent arg0) {
		
	}

	@Override
	public void treeStructureChanged(TreeModelEvent arg0) {
		
	}

	@Override
	public int getPersistenceThreadOwner() {
		return 0;
	}

	@Override
	public void setPersistenceThreadOwner(int owner) {
		
	}
	
	@Override
	public Object getAttributeValue(DefaultMutableTreeNode dndTreeNode, String key) {
			
		// Throws ClassCastException if the node is not a DnDTreeNode.
		return ((DnDTreeNode)dndTreeNode).getAttributeValue(key);
		
    }
	
	@Override
	public void setAttributeValue(DefaultMutableTreeNode dndTreeNode, String key, Object val) {
    
		((DnDTreeNode)dndTreeNode).setAttributeValue(key,val);
	
	  }
	
	  /**
	   * Returns "" for null input. Double and single quotes become a backtick and backslashes are
	   * dropped. For example, a"b\c' gives a`bc`: the quote is not appended by the first check but
	   * adds ` in the second, the backslash fails both checks, and the final apostrophe becomes `.
	   */
	  public static String removeReservedChars(String input) {
		    if (input == null) {
		        return "";
		   }

		    StringBuffer resultBuffer = new StringBuffer(input.length());

		    for (int i = 0;  i < input.length();  i++) {
		        char ch = input.charAt(i);
		        // The two checks are independent: the first keeps every character except the three
		        // listed, and the second adds a backtick only for the two quote characters.
		        if ("\"'\\".indexOf(ch) == -1) {
		            resultBuffer.append(ch);
		        }
		        if ("\"'".indexOf(ch) > -1) {
		            resultBuffer.append("`");
		        }
		    }

		    return resultBuffer.toString();
		}
}
