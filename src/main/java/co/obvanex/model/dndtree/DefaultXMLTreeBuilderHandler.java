/*
 * Builds a DnDTreeNode hierarchy from SAX parse events, turning each XML element into a node named
 * by its name attribute or by its tag. Two parallel stacks track the open elements: entityStack
 * holds the keys and treeStack holds the nodes. Both are pushed on each start and popped on each
 * end, so starts and ends must stay paired. Each new node is attached under the node on top of
 * treeStack, or becomes the XMLTree root when no element is open. The two optional tables are
 * filled only if they are set before parsing.
 */
package co.obvanex.model.dndtree;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.persistence.Article;
import co.obvanex.persistence.utils.XMLTree;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Stack;

import javax.swing.tree.TreePath;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DefaultXMLTreeBuilderHandler extends DefaultHandler
{
	protected XMLTree xmlTree;
	/**
	 * Count of SAX start events whose handling threw; each one is printed and counted, and parsing
	 * carries on.
	 */
	protected int handlerErrors = 0;

	protected Stack entityStack = new Stack();
	public Stack treeStack = new Stack();

	/**
	 * Maps the entityStack text at an element's start, such as "[catalog, 12]", to that element's
	 * value attribute.
	 */
	protected Hashtable valueForPath;
	/**
	 * Maps each key to the TreePath of its node, so a node can be found by key after the build.
	 */
	protected Hashtable treePathForKey;

	public DefaultXMLTreeBuilderHandler(XMLTree tree)
	{
		xmlTree = tree;
	}

	public int getHandlerErrors()
	{
		return handlerErrors;
	}

	public void setTreePathForKey(Hashtable treePathForKey)
	{
		this.treePathForKey = treePathForKey;
	}

	public void setValueForPath(Hashtable valueForPath)
	{
		this.valueForPath = valueForPath;
	}

	public void startElement (String uri, String localName,
							  String qName, Attributes attributes)
			throws SAXException
	{
		try
		{
			super.startElement(uri, localName, qName, attributes);
			startElement(qName, attributes);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			handlerErrors++;
		}
	}

	public void startElement(String key, Attributes attributes)
	{
		String name = attributes.getValue("name");

		if (name == null)
		{
			name = key;
		}

		DnDTreeNode dndTreeNode = new DefaultDnDTreeNode(name, true);
		dndTreeNode.setAttributeValue("key", key);

		// Runs after "key" is set, so an XML attribute named key replaces the tag name as the
		// node's key attribute.
		for (int i = 0; i < attributes.getLength(); i++)
		{
			dndTreeNode.setAttributeValue(attributes.getQName(i),
					attributes.getValue(i));
		}

		startElement(dndTreeNode, key, true);

		// Read after the push, so the path string includes this element's own key.
		Object value = dndTreeNode.getAttributeValue(DefaultDnDTreeNode.ATTRIBUTE_VALUE);

		if (valueForPath != null && value != null)
		{
			valueForPath.put(entityStack.toString(), value);
		}
	}

	public void startElement(DnDTreeNode newNode, String key, boolean isGroup)
	{
		startElement(newNode, key, isGroup, false);
	}

	/**
	 * When nodeAlreadyInTree is true the node is only pushed and its path recorded, without
	 * attaching it anywhere.
	 */
	public void startElement(DnDTreeNode newNode, String key, boolean isGroup,
							 boolean nodeAlreadyInTree)
	{
		DnDTreeNode currentNode = null;

		if (!nodeAlreadyInTree)
		{
			// With no open element, the node becomes the root only if the tree has none; otherwise
			// it stays unattached but is still pushed.
			if(treeStack.isEmpty())
			{
				if (xmlTree.getRootNode() == null)
				{
					xmlTree.setRootNode(newNode);
				}
			}
			else
			{
				currentNode = (DnDTreeNode)treeStack.peek();
			}
		}

		entityStack.push(key);
		treeStack.push(newNode);

		if (!nodeAlreadyInTree && currentNode != null)
		{
			boolean allowsChildren = currentNode.getAllowsChildren();

			Object type = newNode.getAttributeValue("type");

			if (!allowsChildren && type != null)
			{
				// nodes of these types are accepted even under a parent that disallows children
				allowsChildren = ((Integer)newNode.getAttributeValue("type")).intValue() ==
					Article.ARTICLE_TYPE_OPTIONS ||
					((Integer)newNode.getAttributeValue("type")).intValue() ==
						Article.ARTICLE_TYPE_IMAGE ||
							((Integer)newNode.getAttributeValue("type")).intValue() ==
								Article.ARTICLE_TYPE_IMAGE_SET;
				// Runs whenever the new node has a type, whatever its value, so later children of
				// this parent are accepted too.
				currentNode.setAllowsChildren(true);
			}

			if (allowsChildren)
			{
				if (type instanceof Integer)
				{
					if (type != null)
					{
						((Integer)type).intValue();
					}
				}

				currentNode.add(newNode);
			}
			else
			{

				// A node its parent refuses is logged, given a "!! " prefix, recorded in the
				// database and then reattached under the tree root.
				Hashtable attributeList = newNode.getAttributeValues();

				String desc = (String)attributeList.get("name");

				String msg = new StringBuilder("'").append(desc).append(
						"' had a parent of '")
						.append(new TreePath(currentNode.getPath()))
						.append("' that does not allow children.").toString();

				System.err.println(msg);

				ExceptionManager.writeToErrorLog(new Exception(msg));

				newNode.setUserObject(new StringBuilder("!! ").append(desc).toString());

				Connection conn = null;
				Statement stmt = null;

				try
				{
					conn = xmlTree.getPersistenceManager().getConnection();

					stmt = conn.createStatement();

					String nodeId = (String)attributeList.get("key");

					// Only keys that parse to a positive integer are written; a non-numeric key
					// throws, and like any failure here it is rolled back and logged without
					// stopping the build.
					if (Integer.parseInt(nodeId) > 0)
					{
						String sql = new StringBuilder(
								"update vendor_article_clsfn set vendor_article_id1 = 1 where vendor_article_id2 = ")
								.append(nodeId)
								.toString();

						ExceptionManager.writeToErrorLog(sql);

						stmt.executeUpdate(sql);

						conn.commit();
					}
				}
				catch (Exception ee)
				{
					try
					{
						if (conn != null)
						{
							conn.rollback();
						}
					}
					catch(SQLException e)
					{}

					ExceptionManager.writeToErrorLog(ee);
				}
				finally
				{
					if (stmt != null)
					{
						try
						{
							stmt.close();
						}
						catch(SQLException e)
						{}
					}
				}

				xmlTree.getRootNode().add(newNode);

				String exceptionWarningMessage = new StringBuilder(msg)
						.append(" This item has been moved to the " +
								"Active Stock top-level category.")
						.toString();

				ExceptionManager.handleMessageOnlyException(null,
						new Exception(exceptionWarningMessage));
			}
		}

		if (treePathForKey != null && key != null)
		{
			treePathForKey.put(key, new TreePath(newNode.getPath()));
		}
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException
	{
		super.endElement(uri, localName, qName);
		endElement();
	}

	/**
	 * Must be called once per start, including starts made with nodeAlreadyInTree, to keep both
	 * stacks aligned.
	 */
	public void endElement()
	{
		entityStack.pop();
		treeStack.pop();
	}
}
