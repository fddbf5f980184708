/*
 * Builds a category tree in an XMLTree from a SAX stream of Category elements. startElement resets
 * the per-category fields when a Category opens, and characters gathers element text into
 * currentData. endElement parses each child field as it closes; when the Category itself closes,
 * it builds a node, and processElement attaches that node under its parent, creating the root on
 * first use. Non-leaf nodes are stored by id so that later children can find them, so a parent
 * must appear in the stream before its children.
 */
package co.obvanex.model.utils.ebay;

import co.obvanex.model.dndtree.DefaultDnDTreeNode;
import co.obvanex.model.dndtree.DnDTreeNode;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.persistence.utils.XMLTree;

import java.util.Hashtable;

import javax.swing.tree.TreePath;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DefaultXMLEbayCatBuilderHandler extends DefaultHandler {

    private XMLTree xmlTree;
    /**
     * Counts nodes that went to the root because their parent did not allow children.
     */
    private int     handlerErrors = 0;

    /**
     * Maps Long category ids to non-leaf nodes for parent lookup; processElement also stores
     * TreePaths here under String element names, so the two kinds of entry never share a key.
     */
    private java.util.Hashtable treePathForParentKeys = new java.util.Hashtable();

    /**
     * Set at each Category start and cleared when Categories ends; endElement ignores field
     * elements while it is false.
     */
    private boolean start       = false;
    String     currentKey  = null;
    String     currentData = null;

    DnDTreeNode parentNode      = null;
    DnDTreeNode rootNode        = null;
    long        categoryId      = 0;
    String      categoryName    = null;
    boolean     bestOfferSupported = false;
    int         level           = 0;
    long        parentId        = 0;
    /**
     * Parent id of the previous node, so a run of siblings reuses parentNode without a table
     * lookup.
     */
    long        lastParentId    = 0;
    boolean     isExpired       = false;
    boolean     isVirtual       = false;
    boolean     isLeaf       = false;
    boolean     isAmazonChannel = false;


    public DefaultXMLEbayCatBuilderHandler(XMLTree xmlTree) {
        this(xmlTree, false);
    }

    public DefaultXMLEbayCatBuilderHandler(XMLTree xmlTree, boolean isAmazonChannel) {
        this.isAmazonChannel = isAmazonChannel;
        this.xmlTree = xmlTree;
    }

    public int getHandlerErrors() {
        return handlerErrors;
    }

    public void characters (char chars[], int start, int length) throws SAXException {
        // Text delivered in several chunks is appended to currentData, which startElement clears.
        String text = new String(chars, start, length);
        currentData = currentData == null ? text : currentData + text;
        super.characters(chars, start, length);
    }

    public void startElement(String namespaceURI, String sName, String qName, org.xml.sax.Attributes attrs) throws org.xml.sax.SAXException {
        try {
            super.startElement(namespaceURI, sName, qName, attrs);
            // Any exception from the handler is printed and swallowed, so parsing goes on.
            startElement(qName, attrs);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }


    public void startElement(String key, org.xml.sax.Attributes atts) {
        currentKey = key;
        currentData = null;

        // The match ignores case but must be exact, so the Categories wrapper resets nothing.
        if (key.equalsIgnoreCase("Category")) {

            start           = true;
            categoryId      = 0;
            categoryName    = null;
            bestOfferSupported = false;
            level           = 0;
            parentId        = 0;
            isExpired       = false;
            isVirtual       = false;
            isLeaf       = false;
        }
    }

    public void processElement(DnDTreeNode newNode, long categoryId, long parentId, String key, boolean allowsChildren, boolean deleted) {

        if (xmlTree.getRootNode() == null) {
            rootNode = new DefaultDnDTreeNode(!isAmazonChannel ? "Ebay Categories" : "Amazon Categories", true);
            xmlTree.setRootNode(rootNode);
        }

        // A parent id of zero, or one equal to the category's own id, marks a top-level category,
        // which goes under the root.
        if (parentId == 0 || parentId == categoryId) {
            parentNode = rootNode;
            lastParentId = 0;
        } else {
            if (lastParentId != parentId) {
                lastParentId = parentId;

                // If no node is stored for this parent id (not yet seen, or a leaf), parentNode
                // becomes null and the new node is attached nowhere.
                parentNode = (DnDTreeNode)treePathForParentKeys.get(new Long(parentId));
            }
        }

        if (parentNode != null) {

            // A parent that refuses children makes the node get a "!! " prefix and an error-log
            // entry, and the node is attached to the root instead.
            if (parentNode.getAllowsChildren()) {
                parentNode.add(newNode);
            } else {

                Hashtable attributeList = newNode.getAttributeValues();
                String desc = (String)attributeList.get("name");
                String msg = "'" + desc + "' had a parent of '" + new TreePath(parentNode.getPath()) + "' that does not allow children.";

                System.err.println(msg);

                ExceptionManager.writeToErrorLog(new Exception(msg));
                newNode.setUserObject("!! " + desc);

                xmlTree.getRootNode().add(newNode);
                handlerErrors++;
            }
        }

        if (treePathForParentKeys != null && key != null) {

           treePathForParentKeys.put(key, new TreePath(newNode.getPath()));
        }
    }

    public void endElement(String uri, String sName, String qName)
    throws org.xml.sax.SAXException {

        if (start) {
            if (qName.equals("CategoryId")) {
                // currentData holds only this element's text because startElement cleared it;
                // non-numeric text makes parseLong throw out of endElement.
                categoryId = Long.parseLong(currentData);
            }
            if (qName.equals("CategoryParentId")) {
                parentId = Long.parseLong(currentData);
            }
            if (qName.equals("CategoryName")) {
                categoryName = currentData;
            }
            if (qName.equals("IsExpired")) {
                isExpired = Boolean.parseBoolean(currentData);
            }
            if (qName.equals("IsVirtual")) {
                isVirtual = Boolean.parseBoolean(currentData);
            }
            if (qName.equals("LeafCategory")) {
                isLeaf = Boolean.parseBoolean(currentData);
            }




            // Virtual and expired categories are dropped, and any later category naming one as its
            // parent finds no stored node.
            if (qName.equalsIgnoreCase("Category") && !isVirtual && !isExpired) {

				DnDTreeNode newNode = new DefaultDnDTreeNode(categoryName);

				newNode.setAttributeValue("key", new Long(categoryId));
                newNode.setAttributeValue("name", categoryName);

                // For example, id 123 and name Books give "123,Books".
                newNode.setAttributeValue("searchstring", categoryId + "," + categoryName);

                newNode.setAllowsChildren(!isLeaf);

                // Only non-leaf nodes are stored, so a lookup for a leaf parent returns null.
                if (!isLeaf) {
				    treePathForParentKeys.put(new Long(categoryId), newNode);
				}


				processElement(newNode, categoryId, parentId, currentKey, !isLeaf, false);
				super.endElement(uri, sName, qName);
            }
        }

        if (qName.equalsIgnoreCase("Categories")) {
            start = false;

        }
    }
}
