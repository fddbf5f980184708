package co.obvanex.model.website.XML;

import co.obvanex.interconnect.SiteConnectFeedManager;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.persistence.AbstractPersistenceObject;
import co.obvanex.persistence.Article;
import co.obvanex.persistence.BlobStorage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DOM helpers for the channel and feed XML files, and for the channel document stored on a
 * channel's root article (the article's full text).
 */
public class XMLParseHelper {

	static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder();
	}

	/**
	 * Null when no file name is given or the file does not exist. A name that is not a file of the
	 * working directory is a channel file, named as the feeds name them, under the channel files'
	 * folder: a channel document's master file "eBay.xml" is formats/channels/eBay.xml.
	 */
	public static Document readXMLFile(String fileName) throws ParserConfigurationException, SAXException, IOException {
		if (fileName == null) {
			return null;
		}
		File file = new File(fileName);
		return readXMLFile(file.isFile() ? file : new File(SiteConnectFeedManager.MULTI_CHANNELS_DIR, fileName));
	}

	public static Document readXMLFile(File file) throws ParserConfigurationException, SAXException, IOException {
		if (file == null || !file.isFile()) {
			return null;
		}
		return newDocumentBuilder().parse(file);
	}

	public static Document readXMLFileFromString(String xml) throws ParserConfigurationException, SAXException, IOException {
		return newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	/**
	 * The text of the first element named tagName below element, or null when there is none.
	 */
	public static String getXmlNodeString(Element element, String tagName) {
		return getXmlNodeStringAtIndex(element, tagName, 0);
	}

	public static String getXmlNodeStringAtIndex(Element element, String tagName, int index) {
		if (element == null) {
			return null;
		}
		NodeList nodes = element.getElementsByTagName(tagName);
		if (index < 0 || index >= nodes.getLength()) {
			return null;
		}
		return nodes.item(index).getTextContent();
	}

	/**
	 * The channel document of the root article: the copy stored by writeXMLStringToBlob when there
	 * is one, otherwise the channel's licence file (channelName, ".xml" added when missing). Null
	 * when neither exists. A stored text counts only when it is XML with a "static" element.
	 */
	public static Document getParsedXmlDocument(String channelName, int vendorArticleId, Connection conn) throws ParserConfigurationException, SAXException, IOException {
		try {
			int blobStorageId = Article.getFullTextBlobStorageId(conn, vendorArticleId);
			Blob blob = blobStorageId > 0 ? BlobStorage.getBlob(conn, blobStorageId) : null;
			if (blob != null && blob.length() > 0) {
				Document doc = newDocumentBuilder().parse(new ByteArrayInputStream(blob.getBytes(1, (int) blob.length())));
				if (doc.getElementsByTagName("static").getLength() > 0) {
					return doc;
				}
			}
		} catch (SQLException e) {
			ExceptionManager.writeToErrorLog(e);
		} catch (SAXException e) {
			// the full text is not a channel document
		}
		if (channelName == null) {
			return null;
		}
		return readXMLFile(new File(SiteConnectFeedManager.MULTI_CHANNELS_LICENSE_DIR, channelName.endsWith(".xml") ? channelName : channelName + ".xml"));
	}

	public static String transformXmlDocToString(Document document) throws TransformerException {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(document), new StreamResult(writer));
		return writer.toString();
	}

	/**
	 * Stores xml as the full text of the vendor article, replacing the text it has or adding one.
	 * The caller commits.
	 */
	public static void writeXMLStringToBlob(Connection conn, int vendorArticleId, String xml) throws SQLException {
		byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
		int blobStorageId = Article.getFullTextBlobStorageId(conn, vendorArticleId);
		PreparedStatement ps = null;
		try {
			if (blobStorageId > 0) {
				ps = conn.prepareStatement("update blob_storage set blob_item = ? where blob_storage_id = ?");
				ps.setBytes(1, bytes);
				ps.setInt(2, blobStorageId);
				ps.executeUpdate();
			} else {
				Statement stmt = conn.createStatement();
				try {
					blobStorageId = AbstractPersistenceObject.getGeneratedId(stmt, BlobStorage.ID_GENERATOR_NAME);
				} finally {
					stmt.close();
				}
				ps = conn.prepareStatement("insert into blob_storage (blob_storage_id, blob_item) values (?, ?)");
				ps.setInt(1, blobStorageId);
				ps.setBytes(2, bytes);
				ps.executeUpdate();
				ps.close();
				ps = conn.prepareStatement("update article set full_text_blob_storage_id = ? where article_id = (select article_id from vendor_article where vendor_article_id = ?)");
				ps.setInt(1, blobStorageId);
				ps.setInt(2, vendorArticleId);
				ps.executeUpdate();
			}
		} finally {
			if (ps != null) ps.close();
		}
	}

}
