/*
 * Builds an outgoing Amazon feed XML document with the standard DOM API. initialiseDocument must
 * run first, because it creates the empty Document stored in doc that every element helper uses.
 * writeHeaderToXmlFile then adds the AmazonEnvelope root and Header, and addNodeToParent appends
 * children below them. findNode and recurseFindNode locate an element by name in any tree built so
 * far.
 */
package co.obvanex.model.utils.multichannel;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AmazonFeedOrderDocument {
	
	AmazonFeed amazonFeed=null;
	Document doc = null;
	
	public AmazonFeedOrderDocument(AmazonFeed amazonFeed){
		this.amazonFeed=amazonFeed;
	}

	
	Document initialiseDocument(AmazonFeed amazonFeed) throws ParserConfigurationException {
	    DocumentBuilderFactory factory =
	        DocumentBuilderFactory.newInstance();
	    factory.setNamespaceAware(true);
	    factory.setValidating(true);
	    
	    factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage",
	                "http://www.w3.org/2001/XMLSchema");
	    factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaSource",
	    				"amzn-envelope.xsd");
	    DocumentBuilder docBuilder;

    	docBuilder = factory.newDocumentBuilder();
		doc =  docBuilder.newDocument();
		
	    return doc;
	}
	
	/**
	 * Always appends the element, even when it has no text.
	 */
	Element addNodeToParent(Element parentElement,String name){
		return addNodeToParent(parentElement,name,null,true,true);
	}
	
	Element addNodeToParent(Element parentElement,String name,String text){
		return addNodeToParent(parentElement,name,text,true,false);
	}

	Element addNodeToParent(Element parentElement,String name,String text,boolean checkPathExists,boolean ignoreNullValueCheck){
		// The text overload skips blank values: null or "" text returns null and adds nothing, so
		// callers must allow for a null result.
		if (!ignoreNullValueCheck && (text==null || text.equals("")) ){
			return null;
		}
		Element child = doc.createElement(name);
		if (text!=null){
			child.setTextContent(text);
		}
		parentElement.appendChild(child);
		return child;
	}
	
	
    public int getChannelId() {
		return amazonFeed.getChannelId();
	}

    
	Node writeHeaderToXmlFile(){
		return writeHeaderToXmlFile(amazonFeed.amazonMwsMerchantId,null);
	}
	
	/**
	 * Appends the root element to doc, so call it only once per document; a DOM document accepts a
	 * single document element.
	 */
	Node writeHeaderToXmlFile(String merchantId,String messageType){

		Element amazon_envelope = doc.createElement("AmazonEnvelope");
		// Declares the xsi prefix in the xmlns namespace, so the xsi:noNamespaceSchemaLocation
		// attribute that follows is written with a bound prefix.
		amazon_envelope.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		amazon_envelope.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance","xsi:noNamespaceSchemaLocation",
						   "amzn-envelope.xsd");
		doc.appendChild(amazon_envelope);

		Element header = doc.createElement("Header");
		amazon_envelope.appendChild(header);


		Element documentVersion = doc.createElement("DocumentVersion");
		documentVersion.setTextContent("1.02");
		header.appendChild(documentVersion);
		
		Element merchantID = doc.createElement("MerchantIdentifier");
		merchantID.setTextContent(merchantId);
		header.appendChild(merchantID);
		
		//message type is not written for the order xml file
		 return amazon_envelope;
	}


		/**
		 * Recursively finds a node in the subtree
		 * @param rootNode root node of the tree
		 * @param nodeName name of the node to be found
		 * @return the node which was found (or null)
		 * @throws Exception
		 */
		public Node findNode(Node rootNode, String nodeName) throws Exception {
			//check if root node is the one we are looking for
			if(rootNode.getNodeName() != null && rootNode.getNodeName().equals(nodeName)) {
				return rootNode;
			}
			return recurseFindNode(rootNode, nodeName);
		}

		
		public Node recurseFindNode(Node rootNode, String nodeName) throws Exception {
			NodeList nodeList = rootNode.getChildNodes();
			for(int i=0; i<nodeList.getLength(); i++) {
				Node childNode = nodeList.item(i);
				// Depth-first: each child is tested and then searched in full before its next
				// sibling, so the first match in document order is returned, or null if there is
				// none.
				if(childNode.getNodeName() != null && childNode.getNodeName().equals(nodeName)) {
					return childNode;
				} else {
					Node foundNode = recurseFindNode(childNode, nodeName);
					if(foundNode != null) {
						return foundNode;
					}
				}
			}
			return null;
		}


}
