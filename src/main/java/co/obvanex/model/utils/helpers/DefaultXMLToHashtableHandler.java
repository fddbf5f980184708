package co.obvanex.model.utils.helpers;

import co.obvanex.model.dndtree.DnDTreeNode;
import co.obvanex.persistence.utils.XMLTree;

import java.util.Hashtable;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Maps each element path, the Stack text such as "[root, item]", to the last text seen before that
 * element ends.
 */
public class DefaultXMLToHashtableHandler extends DefaultHandler {
   private XMLTree xmlTree;
   private int handlerErrors = 0;
   private Hashtable treePathForParentKeys = new Hashtable();
   private boolean start = false;
   Stack parentStack = new Stack();
   public Hashtable valueForPath = new Hashtable();
   String currentKey = null;
   String currentData = null;
   DnDTreeNode parentNode          = null;
   DnDTreeNode rootNode = null;
   int lastParentId = 0;
   private boolean inTextRun = false;
   
   public DefaultXMLToHashtableHandler(XMLTree tree) {
      super();
      this.xmlTree = tree;
   }

   public int getHandlerErrors() {
      return this.handlerErrors;
   }

   public void characters(char[] ch, int start, int length) throws SAXException {
      // Consecutive chunks are joined, so text that the parser delivers in several calls is kept
      // whole; a new run of text after an element boundary replaces the previous one.
      if (inTextRun && currentData != null)
         currentData = currentData + new String(ch, start, length);
      else
         currentData = new String(ch, start, length);
      inTextRun = true;
      super.characters(ch, start, length);
   }

   public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
 try {
	 // Errors are printed and swallowed so that parsing continues.
	 super.startElement(uri, localName, qName, attributes);
	 this.startElement(qName, attributes);
 } catch (Exception e) {		// Just in case of exception
	 e.printStackTrace();
 }
   }      
   public void startElement(String key, Attributes attributes) {	   
	  currentKey = key;
	  // Text is cleared only when an element starts, so an enclosing element's end records
	  // whatever run of text came last inside it.
	  currentData = null;
	  this.parentStack.push(key);
   }

   public void endElement(String uri, String localName, String qName) throws SAXException {
    inTextRun = false;
    if (this.parentStack != null) {
    	if (this.valueForPath != null && this.currentData != null) 
    		this.valueForPath.put(parentStack.toString(),this.currentData);    	
     this.parentStack.pop();
    }
   }
   

}
