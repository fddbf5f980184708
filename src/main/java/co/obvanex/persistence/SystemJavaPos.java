/*
 * Loads jpos.xml with a SAX parser and flattens it into a table that maps bracketed element-path
 * strings to the "value" attributes found while parsing. Both constructors do all the work through
 * initialise. A missing file or a parse error leaves the table empty or partial instead of failing
 * construction. Typed getters read that table, and the star-printer flag is derived once from the
 * model entry at load time. The remaining XMLTree and tree-listener methods are empty stubs; the
 * object itself is handed to the tree-builder handler.
 */
package co.obvanex.persistence;

import co.obvanex.model.dndtree.DefaultDnDTreeNode;
import co.obvanex.model.dndtree.DefaultXMLTreeBuilderHandler;
import co.obvanex.model.dndtree.DnDTreeNode;
import co.obvanex.persistence.utils.XMLTree;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Stack;

import javax.swing.event.TreeModelEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SystemJavaPos implements XMLTree {
	
	
	public static final String XML_INPUT_FILE = "jpos.xml";
	/**
	 * Lookup key for the model property, in the form the handler builds for a prop element whose
	 * name attribute is "model".
	 */
	public static final String JPOS_MODEL = "[JposEntries, JposEntry, prop, model]";

	/**
	 * Its toString, in "[a, b, c]" form, becomes the lookup key for each value; the handler reads
	 * it after the base startElement(node, key, true) call has run.
	 */
	Stack entityStack = new Stack();
	Stack treeStack = new Stack();
	DefaultMutableTreeNode rootNode = null;
	
	/**
	 * Filled while parsing and by setValueForPath; a later put for the same path string replaces
	 * the earlier value.
	 */
	Hashtable valueForPath = new Hashtable();
	Hashtable templateValueForPath = new Hashtable();
	
	/**
	 * Concatenated directly with the file name, so it must end with its own separator:
	 * "/srv/site/" gives "/srv/site/jpos.xml". The default "" resolves against the working
	 * directory.
	 */
	String websiteRealPath = "";
	boolean starPrinter = false;
	
	/**
	 * Reads jpos.xml from the working directory.
	 */
	public SystemJavaPos() throws SAXException, ParserConfigurationException, Exception {
		initialise();
	}

	public SystemJavaPos(String websiteRealPath) throws SAXException, ParserConfigurationException, Exception {
		this.websiteRealPath = websiteRealPath;
		initialise();
	}

	/**
	 * When the file is absent it returns early, leaving the table empty and starPrinter false.
	 */
	private void initialise() throws IOException, ParserConfigurationException, SAXException {

		// check file exists
		if ( !new File(websiteRealPath + XML_INPUT_FILE).exists() ) {
			System.out.println("javaPos file not found: "+new File(websiteRealPath + XML_INPUT_FILE).getAbsolutePath());
			return;
		}
		
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(websiteRealPath + XML_INPUT_FILE);
						
			DefaultXMLTreeBuilderHandler handler = new DefaultXMLTreeBuilderHandler(this) {
				
				@Override
				public void startElement(String key, Attributes attributes) {
					
					// The display text is the name attribute when present, otherwise the element
					// name; for prop elements the same text also extends the path key below.
					String desc = attributes.getValue("name");
					if ( desc == null )
						desc = key;
					DnDTreeNode dndTreeNode = new DefaultDnDTreeNode(desc, true);
					// "key" is set before all attributes are copied, so an attribute literally
					// named key overwrites it.
					dndTreeNode.setAttributeValue("key", key);
					for ( int i = 0; i < attributes.getLength(); i++ ) {
						dndTreeNode.setAttributeValue(attributes.getQName(i), attributes.getValue(i));
					}
					
				    // Values are recorded only after the base handler has processed the node, so
				    // the path string reflects the state it leaves.
				    startElement(dndTreeNode, key, true);
				    
					Object value = dndTreeNode.getAttributeValue("value");
					if ( valueForPath != null && value != null ) {
						String stackDesc = entityStack.toString();
						// if last item is the 'prop' then we need to add the parameter to the path description
						if ( stackDesc != null && stackDesc.endsWith("prop]") )
							stackDesc = stackDesc.substring(0, stackDesc.length()-1) + ", " + desc + "]";
						// Example: the stack string "[JposEntries, JposEntry, prop]" with name
						// "model" becomes "[JposEntries, JposEntry, prop, model]", which is
						// JPOS_MODEL. Other elements use the stack string unchanged, so sibling
						// elements with values at the same path overwrite each other.
						valueForPath.put(stackDesc, value);
					}
				}
			   
			};
			handler.setValueForPath(valueForPath);
	
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser;
			saxParser = factory.newSAXParser();
			// Parsing runs the handler synchronously. Any exception is printed and swallowed
			// below, so a malformed file keeps whatever entries were stored before the failure.
			saxParser.parse(fis, handler);
			
		} catch (Exception e) {
			e.printStackTrace();
	    } finally {
	    	if(fis != null)
	    		fis.close();
	    }
		
		// determine if this is connected to a star printer by looking at the model element
		starPrinter = false;
		try {
			// getValue turns a missing entry into "null", which does not start with "tsp", so a
			// missing model leaves the flag false; "TSP143" lowercases to "tsp143" and sets it
			// true.
			String productName = getValue(JPOS_MODEL);
			if ( productName.toLowerCase().startsWith("tsp") ) {
				starPrinter = true;
			}
		} catch (Exception ee) {
			starPrinter = false;
		}
		
	}

	public String getValue(String key) {
		// Concatenating with "" makes an absent key return the string "null" rather than null, so
		// callers cannot tell a missing entry from a stored "null".
		return valueForPath.get(key) + "";
	}

	public int getValueInt(String key) {
		int returnVal = 0;
		// An absent key gives 0. A present value that isn't a plain integer, such as "3.5" or "
		// 3", makes parseInt throw NumberFormatException to the caller.
		if ( valueForPath.get(key) != null )
			returnVal = Integer.parseInt(valueForPath.get(key)+"");
		return returnVal;
	}
	
	public static int getValueInt(boolean value) {
		return value?1:0;
	}
	
	public double getValueDouble(String key) {
		double returnVal = 0;
		// An absent key gives 0. parseDouble trims surrounding whitespace, so " 2.5 " gives 2.5,
		// while non-numeric text throws NumberFormatException.
		if ( valueForPath.get(key) != null )
			returnVal = Double.parseDouble(valueForPath.get(key)+"");
		return returnVal;
	}

	public boolean getValueBoolean(String key) {
		boolean returnVal = false;
		// This key is checked before the table, so any stored value for it is ignored.
		if ( key.equals("[ConfigurationOptions, TillPreferences, Layout, Buttons, CombineVoidAndClear]") ) {
			// this flag is always forced on
			return true;
		}
		try {
			// Only the first non-blank character counts: "Yes" and " y" give true, while "No" and
			// "true" give false. An empty or all-blank value makes substring throw and ends in the
			// catch as false.
			if ( valueForPath.get(key) != null )
				returnVal = getValue(key).trim().substring(0,1).equalsIgnoreCase("Y");
		} catch (Exception e) {
			returnVal = false;
		}
		
		return returnVal;
	}

	/**
	 * Writes into the same table as parsed values and replaces any parsed entry for that path;
	 * writeTree is empty, so the change is never saved to jpos.xml.
	 */
	public void setValueForPath(String path, String value) {
		valueForPath.put(path, value);
	}

	/**
	 * From here on, each interface method does nothing or returns null, 0 or false, so tree
	 * queries on this object yield no data.
	 */
	@Override
	public void copyLinkClsfnValues(int oldClsfnId, int newClsfnId, int persistenceThreadOwner) throws SQLException {
		// not used
	}

	@Override
	public DnDTreeNode createGroup(int primaryKeyId, String groupDesc, int parentPrimaryKeyId, int type) {
		// not used
		return null;
	}

	@Override
	public DnDTreeNode createNode(int primaryKeyId, int parentPrimaryKeyId) {
		// not used
		return null;
	}

	@Override
	public DnDTreeNode createNode(int primaryKeyId, int parentPrimaryKeyId, int type) {
		// not used
		return null;
	}

	@Override
	public DnDTreeNode createNode(int primaryKeyId, String nodeDesc, int parentPrimaryKeyId, int linkageClsfnId, float linkageOverridePrice, float linkageOverrideQty, int filterItemId, String filterItemDesc, StringBuffer searchString, int type) {
		// not used
		return null;
	}

	@Override
	public ArrayList getArticleSets(int vendorArticleId) {
		// not used
		return null;
	}

	@Override
	public Object getAttributeValue(DefaultMutableTreeNode node, String attributeType) {
		// not used
		return null;
	}

	@Override
	public int getLastFilterSetBy() {
		// not used
		return 0;
	}

	@Override
	public PersistenceManager getPersistenceManager() {
		// not used
		return null;
	}

	@Override
	public int getPersistenceThreadOwner() {
		// not used
		return 0;
	}

	@Override
	public DefaultMutableTreeNode getRootNode() {
		// not used
		return null;
	}

	@Override
	public int getTreeCompromisedBy() {
		// not used
		return 0;
	}

	@Override
	public boolean isFilterApplied() {
		// not used
		return false;
	}

	@Override
	public void rebuildNode(DnDTreeNode node) throws Exception {
		// not used
	}

	@Override
	public void rebuildTree(DnDTreeNode fromNode) throws Exception {
		// not used
	}

	@Override
	public void recurseUpdateNodeTreeDescriptions( DefaultMutableTreeNode node) throws SQLException {
		// not used
	}

	@Override
	public void removeOrphanedNodes() throws SQLException {
		// not used
	}

	@Override
	public void setAttributeValue(DefaultMutableTreeNode node, String attributeType, Object value) {
		// not used
	}

	@Override
	public void setFilterApplied(boolean filterApplied) {
		// not used
	}

	@Override
	public void setLastFilterSetBy(int hashcode) {
		// not used
	}

	@Override
	public void setPersistenceThreadOwner(int hashCode) {
		// not used
	}

	@Override
	public void setReadOnly(boolean readOnly) {
		// not used
	}

	@Override
	public void setRootNode(DefaultMutableTreeNode node) {
		// not used
	}

	@Override
	public void setTreeCompromisedBy(int hashCode) {
		// not used
	}

	@Override
	public void writeTree() throws Exception, SAXException, ParserConfigurationException {
		// not used
	}

	@Override
	public void treeNodesChanged(TreeModelEvent e) {
		// not used
	}

	@Override
	public void treeNodesInserted(TreeModelEvent e) {
		// not used
	}

	@Override
	public void treeNodesRemoved(TreeModelEvent e) {
		// not used
	}

	@Override
	public void treeStructureChanged(TreeModelEvent e) {
		// not used
	}

	/**
	 * @return the starPrinter
	 */
	public boolean isStarPrinter() {
		// Set only in initialise, so it reflects the file as it was when the object was
		// constructed.
		return starPrinter;
	}

}
