/*
 * Loads ticket layout settings from an XML file into tree nodes and into a flat table that maps
 * path strings to attribute values, and writes the tree back to that file. The constructor parses
 * the file at once. A subclassed SAX tree-builder handler records each element's attributes both
 * on a new tree node and in valueForPath, and counts Ticket elements in ticketsLayouts and the
 * other elements met after each one in ticketTexts. The typed getters read valueForPath by keys
 * shaped like the TICKET_ constants, after hashReplaceKey fills in the ticket and text numbers.
 * writeTree serialises the tree under rootNode, overwrites the file and parses it again.
 */
package co.obvanex.persistence;

import co.obvanex.model.dndtree.DefaultDnDTreeNode;
import co.obvanex.model.dndtree.DefaultXMLTreeBuilderHandler;
import co.obvanex.model.dndtree.DnDTreeNode;
import co.obvanex.model.dndtree.WriteXMLNodeVisitor;
import co.obvanex.model.dndtree.WriteXMLTreeNodeVisitor;
import co.obvanex.model.dndtree.WriteXMLTreeWalker;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.model.website.XML.XMLNode;
import co.obvanex.model.website.XML.XMLParser;
import co.obvanex.persistence.utils.XMLSerialiser;
import co.obvanex.persistence.utils.XMLTree;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Stack;

import javax.swing.event.TreeModelEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SystemTickets implements XMLTree {
	public static final String XML_INPUT_FILE 		= "formats/tickets/tickets.xml";

	/**
	 * Keys in the bracketed form that valueForPath uses; Ticket# and Text# are placeholders that
	 * hashReplaceKey swaps for numbers before a lookup.
	 */
	public static final String TICKET_NAME = "[TicketLayouts, Ticket#, Name]";
	public static final String TICKET_TEMPLATE = "[TicketLayouts, Ticket#, Template]";

	
	public static final String TICKET_TEXT_CONTENT = "[TicketLayouts, Ticket#, Text#, TextContent]";
	public static final String TICKET_TEXT_X = "[TicketLayouts, Ticket#, Text#, Xpos]";
	public static final String TICKET_TEXT_Y = "[TicketLayouts, Ticket#, Text#, Ypos]";
	public static final String TICKET_TEXT_WIDTH = "[TicketLayouts, Ticket#, Text#, MaxTextWidth]";
	public static final String TICKET_TEXT_HEIGHT = "[TicketLayouts, Ticket#, Text#, barcodeHeight]";
	public static final String TICKET_TEXT_FONTNAME = "[TicketLayouts, Ticket#, Text#, TextFontName]";
	public static final String TICKET_TEXT_FONTSIZE = "[TicketLayouts, Ticket#, Text#, TextFontSize]";
	public static final String TICKET_TEXT_COLOUR = "[TicketLayouts, Ticket#, Text#, TextColour]";

	
	/**
	 * Holds the element and attribute name pushed while one attribute is stored; its toString, the
	 * Stack's bracketed comma-separated list, becomes the valueForPath key.
	 */
	Stack entityStack = new Stack();
	Stack treeStack = new Stack();
	DefaultMutableTreeNode rootNode = null;
	/**
	 * Maps path strings to attribute values as read from the XML. It is handed to the handler, so
	 * it fills during parsing, and nothing in this class clears it, even when writeTree parses
	 * again.
	 */
	public Hashtable valueForPath = new Hashtable();
	Hashtable templateValueForPath = new Hashtable();
	int loopCounter = 0;
	
	/**
	 * Number of Ticket elements seen so far; the first one makes it 1, so layouts are numbered
	 * from 1.
	 */
	public int ticketsLayouts = 0;
	/**
	 * Maps a layout number to how many non-Ticket elements were met while it was the latest
	 * layout; elements before any Ticket fall under key 0.
	 */
	public Hashtable ticketTexts = new Hashtable();
	
	public SystemTickets() throws SAXException, ParserConfigurationException, Exception {
		super();
		initialise();
	}
	
	/**
	 * Parse errors, including a missing file, are printed and swallowed, so the object keeps
	 * whatever was read before the error; only a failure to close the stream reaches the caller.
	 */
	private void initialise() throws IOException, ParserConfigurationException, SAXException {
		FileInputStream fis = null;
		try {
				fis = new FileInputStream(XML_INPUT_FILE);
		
		
				DefaultXMLTreeBuilderHandler handler  = new DefaultXMLTreeBuilderHandler(this) {
					@Override
					public void startElement(String key, Attributes attributes) {	
						// Names starting with TicketLayout, such as a TicketLayouts root, count as
						// neither a layout nor a text.
						if (!key.startsWith("TicketLayout")) {
							if (key.startsWith("Ticket")) {
								ticketsLayouts++;
								
							} else {
								int cnt = 0;
								// A layout with no text yet starts at 0, so its first text makes
								// the count 1.
								if (!ticketTexts.containsKey(new Integer(ticketsLayouts))) {
									cnt = 0;
								} else {
									cnt = ((Integer) ticketTexts.get(new Integer(ticketsLayouts))).intValue();
								}
								cnt ++;
								ticketTexts.put(new Integer(ticketsLayouts), new Integer(cnt));
							}
						}
						
						String desc = attributes.getValue("Name");
						DnDTreeNode dndTreeNode = new DefaultDnDTreeNode(desc, true);
						dndTreeNode.setAttributeValue("key", key);
						
						
						for (int i = 0; i < attributes.getLength(); i++) {
							String attributeKey = attributes.getQName(i);
							String value = attributes.getValue(i);
							
							dndTreeNode.setAttributeValue(attributeKey, value);
							entityStack.push(key);
							entityStack.push(attributeKey);
							// Attributes without a value are not stored, since Hashtable rejects
							// null values.
							if ((valueForPath != null) && (value != null)) valueForPath.put(entityStack.toString().toString(), value);
							entityStack.pop();
							entityStack.pop();
						}
						startElement(dndTreeNode, key, true);
					}
				}; 
				
				// Gives the handler this same table before parsing starts, so everything it
				// records lands in one map.
				handler.setValueForPath(valueForPath);

				SAXParserFactory factory = SAXParserFactory.newInstance();
				SAXParser saxParser = factory.newSAXParser(); 
				saxParser.parse(fis, handler);
		
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				fis.close();
			}
		}
		
	}

	public DefaultMutableTreeNode getRootNode() {
		return rootNode;
	}

	public void setRootNode(DefaultMutableTreeNode node) {
		rootNode = node;
	}

	/**
	 * The node must be a DnDTreeNode, or the cast throws ClassCastException.
	 */
	public Object getAttributeValue(DefaultMutableTreeNode node, String attributeType) {
		return ((DnDTreeNode) node).getAttributeValue(attributeType);
	}

	
	public void setAttributeValue(DefaultMutableTreeNode node, String attributeType, Object value) {
		((DnDTreeNode) node).setAttributeValue(attributeType, value);
	}

	/**
	 * A missing key yields the text "null", because null is concatenated onto an empty string.
	 */
	public String getValue(String key) {
		return "" + valueForPath.get(key); 
	}
	
	/**
	 * Values containing # are read as hexadecimal once the # is removed, e.g. "#FF0000" gives
	 * 16711680; others are read as decimal. A missing key gives 0, and text that is not a number
	 * throws NumberFormatException.
	 */
	public int getValueInt(String key) {
		String valueStr = "";
		int returnVal = 0;
		if (valueForPath.get(key) != null) {
			if (("" + valueForPath.get(key)).indexOf("#")>-1) {
				valueStr = StringHelper.replace( "" + valueForPath.get(key), "#", "");
				returnVal = Integer.parseInt(valueStr, 16);
			} else {
				returnVal = Integer.parseInt("" + valueForPath.get(key));
			}
		}
		return returnVal; 
		
	}

	/**
	 * A missing key gives 0.0; any other value goes through Double.parseDouble, which throws on
	 * text that is not a number.
	 */
	public double getValueDouble(String key) {
		String valueStr = "";
		double returnVal = 0;
		if (valueForPath.get(key) != null) {
			valueStr = "" + valueForPath.get(key);
			returnVal = Double.parseDouble(valueStr);
		}
		return returnVal; 
	}

	/**
	 * True only when the first non-blank character is Y or y, e.g. "yes" or " Y"; a missing key
	 * gives false.
	 */
	public boolean getValueBoolean(String key) {
		boolean returnVal = false;
		if (valueForPath.get(key) != null) {
			returnVal = getValue(key).trim().substring(0,1).equalsIgnoreCase("Y");
		}
		return returnVal; 
	}
	
	public void setValueForPath(String path, String value) {
		valueForPath.put(path, value);
	}
	
	// Drops backslashes and quotes; each quote is replaced by a backtick.
	public static String removeReservedChars(String s) {
		// Null input gives an empty string.
		if ( s == null ) {
			return "";
		}

		StringBuffer sb = new StringBuffer( s.length() );
		for ( int i = 0; i < s.length(); ++i ) {
			char c = s.charAt( i );
			if ( "\"'\\".indexOf( c ) == -1 ) {
				sb.append( c );
			}
			if ( "\"'".indexOf( c )  > -1) {
				sb.append( "`" );
			}
		}
		return sb.toString();
	}
	
	/**
	 * The root element takes the root node's key attribute as its name, and the walker visits the
	 * nodes below it through the node visitor; rootNode must be set and be a DnDTreeNode.
	 */
	public void writeTree() throws Exception, SAXException, ParserConfigurationException {
		XMLSerialiser serialiser = new XMLSerialiser();
		WriteXMLTreeNodeVisitor nodeVisitor = new WriteXMLNodeVisitor();
		XMLSerialiser.Element rootElement = serialiser.createRootElement(getAttributeValue(getRootNode(), "key") + "");
		WriteXMLTreeWalker walker = new WriteXMLTreeWalker(this, serialiser);
		walker.walk((DnDTreeNode) getRootNode(), rootElement, nodeVisitor);
		// Overwrites the file that initialise reads; the writer is closed even if writing fails.
		FileWriter fileWriter = new FileWriter(XML_INPUT_FILE);
		try {
			rootElement.writeElement(fileWriter);
		} finally {
			fileWriter.close();
		}
		// Re-parsing adds what was just written to valueForPath and recounts layouts and texts from zero.
		ticketsLayouts = 0;
		ticketTexts.clear();
		initialise();
	}

	public PersistenceManager getPersistenceManager() {
		return null;
	}

	public void rebuildTree(DnDTreeNode fromNode) throws Exception {
		
	}

	public void rebuildNode(DnDTreeNode node) throws Exception {
		
	}

	public DnDTreeNode createGroup(int primaryKeyId, String groupDesc, int parentPrimaryKeyId, int type) {
		return null;
	}

	public DnDTreeNode createNode(int primaryKeyId, int parentPrimaryKeyId, int type) {
		return null;
	}

	public DnDTreeNode createNode(int primaryKeyId, String nodeDesc, int parentPrimaryKeyId, int linkageClsfnId, float linkageOverridePrice, float linkageOverrideQty, int filterItemId, String filterItemDesc, StringBuffer searchString, int type) {
		return null;
	}

	public DnDTreeNode createNode(int primaryKeyId, int parentPrimaryKeyId) {
		return null;
	}

	public void removeOrphanedNodes() throws SQLException {
		
	}

	public void recurseUpdateNodeTreeDescriptions(DefaultMutableTreeNode node) throws SQLException {
		
	}

	public void setReadOnly(boolean readOnly) {
		
	}

	public boolean isFilterApplied() {
		return false;
	}

	public void setFilterApplied(boolean filterApplied) {
		
	}

	public void setLastFilterSetBy(int i) {
		
	}

	public int getLastFilterSetBy() {
		return 0;
	}

	public void copyLinkClsfnValues(int oldClsfnId, int newClsfnId, int persistenceThreadOwner) throws SQLException {
		
	}

	public void setTreeCompromisedBy(int hashCode) {
		
	}

	public int getTreeCompromisedBy() {
		return 0;
	}

	public ArrayList getArticleSets(int vendorArticleId) {
		return null;
	}

	public void treeNodesChanged(TreeModelEvent e) {
		
	}

	public void treeNodesInserted(TreeModelEvent e) {
		
	}

	public void treeNodesRemoved(TreeModelEvent e) {
		
	}

	public void treeStructureChanged(TreeModelEvent e) {
		
	}

	public int getPersistenceThreadOwner() {
		return 0;
	}

	public void setPersistenceThreadOwner(int hashCode) {
		
	}
	
	/**
	 * Writes one configuration section as a flat XML file. Each valueForPath key of that section
	 * becomes a child named by its last path element, e.g. [ConfigurationOptions, Print, Copies]
	 * gives a child Copies holding the stored value. Child order follows the Hashtable's iteration
	 * order, not the order of the source file.
	 */
	public void writeSectionToXMLFile(String sectionName, File xmlFile) throws Exception {
		XMLParser parser = new XMLParser();
		XMLNode rootNode = parser.setRootNode(sectionName);
		Iterator iter = valueForPath.keySet().iterator();
		while (iter.hasNext()) {
			String key = "" + iter.next();
			// The section name must match a whole path element, so a section named "Print" does not
			// pick up keys of a "Printer" section.
			if (key.startsWith("[ConfigurationOptions, " + sectionName + ",")) {
				XMLNode childNode = new XMLNode();
				childNode.setName(key.substring(key.lastIndexOf(",") + 1, key.lastIndexOf("]")).trim());
				String value = "" + valueForPath.get(key);
				childNode.setValue(value);
				rootNode.addChild(childNode);
			}
		}
		parser.save(xmlFile.getAbsolutePath());
	}
	
	/**
	 * Fills both placeholders, e.g. TICKET_TEXT_X with ticket 2 and text 3 gives [TicketLayouts,
	 * Ticket2, Text3, Xpos].
	 */
	public String hashReplaceKey(String key, int ticketNo, int textNo) {
		return StringHelper.replace(StringHelper.replace(key, "Ticket#", "Ticket" + ticketNo), "Text#", "Text" + textNo);
	}
	
}
