/*
 * Looks up postal addresses through an XML web service and turns the replies into Java maps. The
 * static pcaByPostcode and pcaFetchAddress build a query, parse the reply with DOM through
 * parseResponse, and return one Hashtable per Item element, keyed by the Field names. The instance
 * path runs getAddress, then fastAddress, which fetches by post code and building through
 * getFullUrl, SAX-parses the reply and records attribute values in valueForPath under element
 * paths. getAddress then reads the path constants through the getValue methods and returns a Pair
 * of organisation name and address map. valueForPath is replaced on each fastAddress call, so the
 * values read always come from the latest lookup made on that instance.
 */
package co.obvanex.persistence;

import co.obvanex.model.dndtree.DefaultDnDTreeNode;
import co.obvanex.model.dndtree.DefaultXMLTreeBuilderHandler;
import co.obvanex.model.dndtree.DnDTreeNode;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.helpers.HTMLHelper;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.model.website.utils.Logger;
import co.obvanex.persistence.utils.XMLTree;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Stack;

import javax.swing.event.TreeModelEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PostCodeAnywhere implements XMLTree	{
	public static final String[] ENCRYPTED_NODES = {};
	//Organisation Name.
	public static final String ORGANISATION_NAME =  "[PostcodeAnywhere, Data, Item, organisation_name]";
	//Building name or number.
	public static final String ADDRESS_LINE_0 =   		"[PostcodeAnywhere, Data, Item, building_name_or_number]";
	//First line of the address.
	public static final String ADDRESS_LINE_1 =   		"[PostcodeAnywhere, Data, Item, line1]";
	//Second line of the address.
	public static final String ADDRESS_LINE_2 =         "[PostcodeAnywhere, Data, Item, line2]";
	//Third line of the address.
	public static final String ADDRESS_LINE_3 =         "[PostcodeAnywhere, Data, Item, line3]";
	//Fourth line of the address.
	public static final String ADDRESS_LINE_4 =         "[PostcodeAnywhere, Data, Item, line4]";
	//Fifth line of the address.
	public static final String ADDRESS_LINE_5 =         "[PostcodeAnywhere, Data, Item, line5]";
	//Post town.
	public static final String TOWN  =                  "[PostcodeAnywhere, Data, Item, post_town]";
	//County.
	public static final String COUNTY  =                "[PostcodeAnywhere, Data, Item, county]";
	//Post Code.
	public static final String POST_CODE  =             "[PostcodeAnywhere, Data, Item, postcode]";
	//The country code.
	public static final String COUNTRY_CODE  =          "[PostcodeAnywhere, Data, Item, country_code]";
	//The country name.
	public static final String COUNTRY_NAME  =          "[PostcodeAnywhere, Data, Item, country_name]";
	Stack entityStack = new Stack();	
	Stack treeStack = new Stack();
	DefaultMutableTreeNode rootNode = null;		
	/**
	 * Maps a path string, in the bracketed comma-separated form that Stack.toString produces and
	 * the constants above use, to an attribute value; getValue, getValueOrNull, getValueInt,
	 * getValueDouble and getValueBoolean read it, and setValueForPath writes it.
	 */
	Hashtable valueForPath = new Hashtable();
	Hashtable templateValueForPath = new Hashtable();
	String websiteRealPath = "";	
	String accountCode = null;
	String licenseKey = null;
	
	/**
	 * Delegates with an empty websiteRealPath, so both constructors leave the same state apart
	 * from that field.
	 */
	public PostCodeAnywhere(String accountCode, String licenseKey) throws SAXException, ParserConfigurationException, Exception	{
		this("" ,accountCode, licenseKey);
	}		
		
	public PostCodeAnywhere(String websiteRealPath, String accountCode, String licenseKey) throws SAXException, ParserConfigurationException, Exception	{
		this.websiteRealPath = websiteRealPath;
		this.accountCode = accountCode;
		this.licenseKey = licenseKey;
	}	
	
	public String getAccountCode(){
		return accountCode;
	}	
	
	public String getLicenseKey(){
		return licenseKey;
	}		
	
	/**
	 * Joins the arguments into the fetch query exactly as given, with style set to simple; nothing
	 * is URL-encoded here, so getAddress encodes the post code and building before passing them
	 * in.
	 */
	public static String getFullUrl(String accCode, String licKey, String  houseNumOrBuildingName, String postCode){		
		String rawgeographic = "rawgeographic";
		String simple = "simple";
		return  
			"https://services.postcodeanywhere.co.uk/xml.aspx" +
			"?account_code=" + accCode + "&license_code=" + licKey + 
			"&action=fetch" +
			"&postcode=" + postCode +
			"&building=" + houseNumOrBuildingName + 
			"&style="+simple;
	}
	
	/**
	 * Reads the service's XML reply from url and closes the stream, whether or not it parses.
	 */
	private static Document parseResponse(URL url) throws Exception{
		// The stream is opened before the try, so if opening fails there is nothing to close; once
		// it is open, the finally block closes it even when the parse throws.
		InputStream stream = url.openStream();
		try	{
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// These three features stop the parser from resolving external entities or fetching an
			// external DTD named in the reply; a parser that lacks any of them makes setFeature
			// throw ParserConfigurationException before any parsing.
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			return docBuilder.parse(stream);
		} finally	{
			stream.close();
		}
	}
	
	public static Hashtable[] pcaByPostcode(String postcode, String account_code,  String license_code, String machine_id) throws Exception{
		String requestUrl = new String();
		String key = new String();
		String value = new String();
		requestUrl = "https://services.postcodeanywhere.co.uk/xml.aspx?";
		requestUrl += ("&action=lookup");
		requestUrl += ("&type=by_postcode");
		// Each value is URL-encoded as UTF-8, so a post code such as "AB1 2CD" is sent as
		// "AB1+2CD"; a null argument makes URLEncoder.encode throw.
		requestUrl += ("&postcode=" + URLEncoder.encode(postcode,"UTF-8"));
		requestUrl += ("&account_code=" + URLEncoder.encode(account_code,"UTF-8"));
		requestUrl += ("&license_code=" + URLEncoder.encode(license_code,"UTF-8"));
		requestUrl += ("&machine_id=" + URLEncoder.encode(machine_id,"UTF-8"));		
		// The printed URL has the licence code replaced by asterisks up to the next ampersand, so
		// the key does not reach the console.
		System.out.println("requestUrl: " + requestUrl.replaceAll("license_code=[^&]*", "license_code=****"));
		Document dataDoc = parseResponse(new URL(requestUrl));
		// getElementsByTagName searches the whole document in document order, so Field elements
		// give the column names and Item elements the rows, wherever they are nested.
		NodeList schemaNodes = dataDoc.getElementsByTagName("Field");
		NodeList dataNotes = dataDoc.getElementsByTagName("Item");	
		// A reply with exactly two Field elements is taken as an error reply, and the message
		// attribute of its first Item becomes the exception text.
		if (schemaNodes.getLength() == 2){
			throw new Exception( dataNotes.item(0).getAttributes().getNamedItem( "message" ).getNodeValue() );
		}
		// One map per Item, in document order; a reply with no Item elements returns an empty
		// array.
		Hashtable[] results = new Hashtable[dataNotes.getLength()];
		for (int rowCounter = 0; rowCounter < dataNotes.getLength(); rowCounter++) {
			Hashtable rowData = new Hashtable();
			for (int colCounter = 0; colCounter < schemaNodes.getLength(); colCounter++){
				key = schemaNodes.item(colCounter).getAttributes().getNamedItem( "Name" ).getNodeValue();
				// An Item lacking an attribute for a Field gets an empty string, so every row map
				// holds every Field name; with fields Id and Text and an Item carrying only
				// Id="5", the row is {Id=5, Text=""}.
				if (dataNotes.item(rowCounter).getAttributes().getNamedItem( key ) == null)
					value = "";
				else
					value = dataNotes.item(rowCounter).getAttributes().getNamedItem( key ).getNodeValue();
				rowData.put(key, value);
			}
			results[rowCounter] = rowData;
		}
		return results;	
	}
	
	/**
	 * Same parsing and error rule as pcaByPostcode, but sends a fetch by id with language, style
	 * and options, and does not print the request URL.
	 */
	public static Hashtable[] pcaFetchAddress(String id,  String language, String style, String account_code, String license_code, String machine_id, String options) throws Exception{
		String key = new String();
		String value = new String();
		String requestUrl = "https://services.postcodeanywhere.co.uk/xml.aspx?";
		requestUrl += ("&action=fetch");
		requestUrl += ("&id=" + URLEncoder.encode(id,"UTF-8"));
		requestUrl += ("&language=" + URLEncoder.encode(language,"UTF-8"));
		requestUrl += ("&style=" + URLEncoder.encode(style,"UTF-8"));
		requestUrl += ("&account_code=" + URLEncoder.encode(account_code,"UTF-8"));
		requestUrl += ("&license_code=" + URLEncoder.encode(license_code,"UTF-8"));
		requestUrl += ("&machine_id=" + URLEncoder.encode(machine_id,"UTF-8"));			
		requestUrl += ("&options=" + URLEncoder.encode(options,"UTF-8"));			
		Document dataDoc = parseResponse(new URL(requestUrl));
		NodeList schemaNodes = dataDoc.getElementsByTagName("Field");
		NodeList dataNotes = dataDoc.getElementsByTagName("Item");	
		if (schemaNodes.getLength() == 2){
			throw new Exception( dataNotes.item(0).getAttributes().getNamedItem( "message" ).getNodeValue() );
		}
		Hashtable[] results = new Hashtable[dataNotes.getLength()];
		for (int rowCounter = 0; rowCounter < dataNotes.getLength(); rowCounter++) {
			Hashtable rowData = new Hashtable();
			for (int colCounter = 0; colCounter < schemaNodes.getLength(); colCounter++){
				key = schemaNodes.item(colCounter).getAttributes().getNamedItem( "Name" ).getNodeValue();
				if (dataNotes.item(rowCounter).getAttributes().getNamedItem( key ) == null)
					value = "";
				else
					value = dataNotes.item(rowCounter).getAttributes().getNamedItem( key ).getNodeValue();
				rowData.put(key, value);
			}
			results[rowCounter] = rowData;
		}
		return results;		
	}
	
	/**
	 * Fetches the service reply for one post code and building and SAX-parses it into
	 * valueForPath; both arguments must already be URL-encoded because getFullUrl inserts them
	 * unchanged.
	 */
	private void fastAddress(String postCode, String houseNumOrBuildingName, Logger log) throws Exception	{
		String fullURL = getFullUrl(accountCode, licenseKey, houseNumOrBuildingName, postCode);
		HttpURLConnection connection = null;	
		BufferedInputStream is = null;
		try	{	
			// A new map is made before the request, so values from an earlier lookup on this
			// instance are not left behind if this reply lacks them.
			valueForPath = new Hashtable();
			is = HTMLHelper.readHostedHTMLFile(connection, fullURL);
			System.out.println("fullURL: " +fullURL.replaceAll("license_code=[^&]*", "license_code=****"));	
			// Overrides the two-argument startElement so that every element, and then each of its
			// attributes, is pushed to the base handler as a node whose key attribute is its name.
			DefaultXMLTreeBuilderHandler handler = new DefaultXMLTreeBuilderHandler(this)	{
				public void startElement(String elementName, Attributes attributes)	{
					DnDTreeNode dndTreeNode = new DefaultDnDTreeNode(elementName, true);
					dndTreeNode.setAttributeValue("key", elementName);
					super.startElement(dndTreeNode, elementName, true);
					// each attribute becomes a child node holding its value
					for (int i=0 ; i<attributes.getLength() ; i++)	{
						String key = attributes.getQName(i);
						String value = attributes.getValue(i);		
						dndTreeNode = new DefaultDnDTreeNode(key, true);
						dndTreeNode.setAttributeValue("key", key);
						super.startElement(dndTreeNode, key, true);	
						dndTreeNode.setAttributeValue("value", value);
						// The value is stored under entityStack.toString() while the attribute's
						// node is open, which is the path form the constants such as
						// ORGANISATION_NAME match.
						if (super.valueForPath != null && value != null)
							super.valueForPath.put(entityStack.toString(), value);
						// Closing the attribute node straight away keeps it from becoming the
						// parent of the next attribute or of the element's children.
						endElement();
					}
				}
			};
			handler.setValueForPath(valueForPath);
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser saxParser = factory.newSAXParser();
			// The feature settings above are the same as in parseResponse, so this parser also
			// does not resolve external entities or load an external DTD.
			saxParser.parse(is, handler);	
		} catch(Exception e)	{
			throw e;
		} finally	{
			// Runs on success and failure alike, so the input stream is closed whenever it was
			// opened.
			if (is != null)	{
				is.close();
			}
			if (connection != null)	{
				connection.disconnect();
				connection = null;
			}	
		}
	}

	public DefaultMutableTreeNode getRootNode() {
		return rootNode;
	}

	public void setRootNode(DefaultMutableTreeNode rootNode) {
		this.rootNode = rootNode;
	}

	/**
	 * The node must be a DnDTreeNode; any other DefaultMutableTreeNode fails the cast with
	 * ClassCastException.
	 */
	public Object getAttributeValue(DefaultMutableTreeNode node, String attributeType) {
		return ((DnDTreeNode) node).getAttributeValue(attributeType);
	}

	public void setAttributeValue(DefaultMutableTreeNode node, String attributeType, Object value){
		( (DnDTreeNode) node).setAttributeValue(attributeType, value);
	}	
	/**
	 * String concatenation turns a missing path into the text "null", not a Java null; callers
	 * that need to detect absence use getValueOrNull or check valueForPath first.
	 */
	public String getValue(String key){
		return valueForPath.get(key) + "";
	}
	
	/**
	 * Unlike getValue, returns a real null for a missing path, which lets getAddress choose a
	 * fallback.
	 */
	private String getValueOrNull(String key){
		Object value = valueForPath.get(key);
		return value == null ? null : value.toString();
	}
	
	/**
	 * A missing path gives 0; a stored value that is not a plain integer, such as "12a", makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	public int getValueInt(String key){
		int returnVal = 0;
		if (valueForPath.get(key) != null)
			returnVal = Integer.parseInt(valueForPath.get(key) + "");
		return returnVal;
	}		
	
	/**
	 * A missing path gives 0.0; text that Double.parseDouble cannot read throws
	 * NumberFormatException.
	 */
	public double getValueDouble(String key){
		double returnVal = 0;
		if (valueForPath.get(key) != null)
			returnVal = Double.parseDouble(valueForPath.get(key) + "");
		return returnVal;
	}	
	
	public boolean getValueBoolean(String key){
		boolean returnVal = false;
		if (valueForPath.get(key) != null)
			returnVal = getValue(key).trim().substring(0, 1).equalsIgnoreCase("Y");
		return returnVal;
	}	
	
	public void setValueForPath(String path, String value){
		valueForPath.put(path, value);
	}		

	/**
	 * Returns "" for null; otherwise drops every backslash and replaces each single or double
	 * quote with a backtick, so it's "x" becomes it`s `x`.
	 */
	public static String removeReservedChars(String s)	{
		if (s==null)	{
			return "";
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i=0 ; i<s.length() ; i++)	{
			char c = s.charAt(i);
			// Only characters outside the three reserved ones are copied; the second test then
			// appends a backtick for the two quote characters, so a backslash is the one reserved
			// character removed without replacement.
			if ("\"'\\".indexOf(c) == -1)	{
				sb.append(c);
			}
			if ("\"'".indexOf(c) > -1)	{
				sb.append("`");
			}
		}
		return sb.toString();
	}
	
	public PersistenceManager getPersistenceManager() {
		return null;
	}

	public DnDTreeNode createGroup(int primaryKeyId, String groupDesc,int parentPrimaryKeyId, int type) {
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

	public void rebuildTree(DnDTreeNode fromNode) throws Exception {
	}

	public void removeOrphanedNodes() throws SQLException {
	}

	public void recurseUpdateNodeTreeDescriptions(DefaultMutableTreeNode node) throws SQLException {
	}

	public void setReadOnly(boolean b) {
	}

	public boolean isFilterApplied() {
		return false;
	}

	public void setFilterApplied(boolean b) {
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

	public void rebuildNode(DnDTreeNode node) throws Exception {
	}

	public void writeTree() throws Exception, SAXException,
			ParserConfigurationException {
	}

	/**
	 * Same lookup with no Logger.
	 */
	public Pair getAddress(String postCode, String buildingNumOrName) throws Exception {
		return getAddress(postCode, buildingNumOrName, null);
	}
	public Pair getAddress(String postCode, String buildingNumOrName, Logger log) throws Exception {
		Hashtable address = new Hashtable();
		String orgName = "";
		// fixed address for the test post code, no lookup
		if (StringHelper.removeChar(postCode, ' ').toUpperCase().equals("ZZ999ZZ") ||postCode.trim().toLowerCase().equals("test"))	{
			address.put("address_line1", "Unit 7");
			address.put("address_line2", "12 Sample Road");
			address.put("address_line3", "Sampleton");
			address.put("county", "Exampleshire");
			address.put("country", "England");
			address.put("post_code", "ZZ99 9ZZ");
			return new Pair("Sample Trading Ltd", address);
		} else	{
			// Encoding happens here because getFullUrl concatenates its arguments unchanged; a
			// null post code or building makes encode throw before any request.
			fastAddress(URLEncoder.encode(postCode,"UTF-8"), URLEncoder.encode(buildingNumOrName,"UTF-8"), log);
			// valueForPath is checked directly because getValue would return the text "null" for a
			// missing organisation name; absence gives an empty name instead.
			orgName = valueForPath.get(PostCodeAnywhere.ORGANISATION_NAME) == null ? "" : getValue(PostCodeAnywhere.ORGANISATION_NAME);
			String line1 = getValueOrNull(PostCodeAnywhere.ADDRESS_LINE_1);
			// The second to fifth service address lines are merged into one address_line2 value by
			// Address.combineAddressLines.
			String line2 = Address.combineAddressLines(getValue(PostCodeAnywhere.ADDRESS_LINE_2), getValue(PostCodeAnywhere.ADDRESS_LINE_3), getValue(PostCodeAnywhere.ADDRESS_LINE_4), getValue(PostCodeAnywhere.ADDRESS_LINE_5), null, null);
			String line3 = getValueOrNull(PostCodeAnywhere.TOWN);
			String county = getValueOrNull(PostCodeAnywhere.COUNTY);
			String country = getValueOrNull(PostCodeAnywhere.COUNTRY_NAME);
			String postCode1 = getValueOrNull(PostCodeAnywhere.POST_CODE);
			// When the reply has no line1, the caller's building number or name is used, so
			// address_line1 is always present in the map.
			if (line1 != null)
				address.put("address_line1", line1);
			else
				address.put("address_line1", buildingNumOrName);
			if (line2 != null)
				address.put("address_line2", line2);
			if (line3 != null)
				address.put("address_line3", line3);
			if (county != null)
				address.put("county", county);
			if (country != null)
				address.put("country", country);
			// Without a post code in the reply, the caller's original post code is stored, taken
			// before the URL encoding done for the request.
			if (postCode1 != null)
				address.put("post_code", postCode1);
			else
				address.put("post_code", postCode);
			return new Pair(orgName, address);
		}
	}
}
