package co.obvanex.model.website.XML;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads values from a small XML settings file by path, and writes such a file from XMLNodes.
 * A path names the root element and then one child per level, separated by '/' or '.', e.g.
 * "database/driver".
 */
public class XMLParser {

	private Document document = null;
	private XMLNode rootNode = null;
	private boolean allowSpaceInAttributeNames = false;

	/**
	 * False when the file is missing or is not well-formed XML.
	 */
	public boolean parseFile(String fileName) {
		document = null;
		File file = new File(fileName);
		if (!file.isFile()) {
			return false;
		}
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Parses XML text. When a root node has been set, only its element, from the first
	 * "&lt;name" to the matching end tag, is parsed, so the text may carry other content around it.
	 */
	public boolean parse(String xml) {
		document = null;
		if (xml == null) {
			return false;
		}
		if (rootNode != null && rootNode.name != null) {
			int start = xml.indexOf("<" + rootNode.name);
			int end = xml.lastIndexOf("</" + rootNode.name + ">");
			if (start > -1 && end > start) {
				xml = xml.substring(start, end + rootNode.name.length() + 3);
			}
		}
		if (allowSpaceInAttributeNames) {
			// joins the words of an attribute name with underscores: <a my key="1"> reads as my_key
			xml = xml.replaceAll("(?<=\\s)([A-Za-z_][\\w.-]*) (?=[A-Za-z_][\\w.-]*\\s*=\\s*\")", "$1_");
		}
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public void setAllowSpaceInAttributeNames(boolean allowSpaceInAttributeNames) {
		this.allowSpaceInAttributeNames = allowSpaceInAttributeNames;
	}

	/**
	 * The text of the element at path, or null when nothing was parsed or the path is absent.
	 */
	public String getValue(String path) {
		if (document == null) {
			return null;
		}
		String[] names = path.split("[/.]");
		Element element = document.getDocumentElement();
		if (!element.getTagName().equals(names[0])) {
			return null;
		}
		for (int i = 1; i < names.length && element != null; i++) {
			Element next = null;
			for (Node child = element.getFirstChild(); child != null && next == null; child = child.getNextSibling()) {
				if (child instanceof Element && ((Element) child).getTagName().equals(names[i])) {
					next = (Element) child;
				}
			}
			element = next;
		}
		return element == null ? null : element.getTextContent();
	}

	/**
	 * Starts a new tree to be saved, returning its root element.
	 */
	public XMLNode setRootNode(String name) {
		rootNode = new XMLNode();
		rootNode.setName(name);
		return rootNode;
	}

	/**
	 * Writes the tree under the root node to fileName as indented UTF-8 XML.
	 */
	public void save(String fileName) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		doc.appendChild(createElement(doc, rootNode));
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.transform(new DOMSource(doc), new StreamResult(new File(fileName)));
	}

	private static Element createElement(Document doc, XMLNode node) {
		Element element = doc.createElement(node.name);
		if (node.value != null) {
			element.setTextContent(node.value);
		}
		for (XMLNode child : node.children) {
			element.appendChild(createElement(doc, child));
		}
		return element;
	}

}
