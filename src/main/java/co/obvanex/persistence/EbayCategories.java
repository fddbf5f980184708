package co.obvanex.persistence;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * The eBay category tree, read from the ebayCategories.xml file that the eBay category download
 * writes to the working directory.
 */
public class EbayCategories extends AmazonCategories {
	public static final String EBAY_XML_CACHE_FILE = "ebayCategories.xml";

	public EbayCategories () throws SAXException, IOException, ParserConfigurationException {
		super(EBAY_XML_CACHE_FILE, false);
	}
}
