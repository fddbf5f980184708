/*
 * Builds an XML feed document in memory as a DOM tree for one vendor article, with an
 * AmazonEnvelope root and a Header. It walks a Vector of attribute handlers and dispatches each
 * one by its element type id to a per-type writer. That writer reads the article's saved value for
 * the channel, or falls back to suggested text from AmazonFeed, and appends a child element. Each
 * writer returns the next index into the vector, so wrapper types advance the index through their
 * own children. The writers share doc, the cache that can insert intermediate parents, and
 * displayMap. initialiseDocument must run first, then writeHeaderToXmlFile, then the writers.
 */
package co.obvanex.model.utils.multichannel;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.VendorArticleChannel;

import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds one DOM document at a time: each call to initialiseDocument replaces doc, so elements
 * created earlier belong to the previous document.
 */
public class AmazonFeedDocument {
	
	/**
	 * Supplies the channel id, the merchant id, suggested-text lookups and the
	 * element-with-attribute writer used below.
	 */
	AmazonFeed amazonFeed=null;
	
	/**
	 * Null until writeDisplayCriteriaElement fills it. Keys are the id strings from displayIds,
	 * and a key is set to true once writeDisplayWrapperElement has written that entry inside a
	 * wrapper.
	 */
	HashMap<String,Boolean> displayMap=null;
	
	/**
	 * Null until initialiseDocument runs. Every method that creates elements dereferences it.
	 */
	Document doc=null;
	
	/**
	 * writeHeaderToXmlFile accepts a null cache, but the two- and three-argument addNodeToParent
	 * overloads call into it unconditionally, so they need it set.
	 */
	AmazonProductsXMLCache amazonProductsXMLCache=null;
	
	public AmazonFeedDocument(AmazonFeed amazonFeed, 
							  AmazonProductsXMLCache amazonProductsXMLCache){
		this.amazonFeed=amazonFeed;
		this.amazonProductsXMLCache=amazonProductsXMLCache;
	}

	/**
	 * The returned document is also stored in doc. The validating and schema settings apply to
	 * parsing with this builder, while newDocument only creates an empty document.
	 */
	Document initialiseDocument(AmazonFeed amazonFeed) throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setValidating(true);
		factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage", "http://www.w3.org/2001/XMLSchema");
		factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaSource", "amzn-envelope.xsd");

		DocumentBuilder docBuilder = factory.newDocumentBuilder();
		doc = docBuilder.newDocument();
		return doc;
	}

	/**
	 * Turns the stored choice into the text true or false. An empty saved value falls back to the
	 * handler's default option. Otherwise the value is mapped through the option list. In both
	 * cases only the result "Y" becomes "true" and anything else becomes "false"; for example,
	 * default "Y" yields <Name>true</Name>.
	 */
	int writeBooleanComboBoxElement(int vendor_article_id,
			int vendor_article_clsfn_id, int feedType, PersistenceManager pm,
			VendorArticleChannelAttributesXMLDocElement handler, PrintWriter pw, int i, Element message) {
		String value=VendorArticleChannel.getSavedValue(pm.getConnection(),
					vendor_article_id,handler.getArticleElementId() ,amazonFeed.getChannelId()) ;
			String options=handler.getOptions();
			if(value.equals("")){
				value=handler.getDefaultOption();
				if(value.equals("Y"))
					value="true";
				else 
					value="false";
			}
			else{
				value=AmazonFeed.getComboBoxValue(options,value);
				
				if(value.equals("Y"))
					value="true";
				else
					value="false";
				
			}
			// Non-mandatory handlers produce no element, but the index still advances below.
			if(handler.isMandatory()){
				if(value!= null && !value.equals("")){
			writeToFile(pw, handler.getArticleName(), value,
						handler.getArticleName());
					
				addNodeToParent(message,handler.getArticleName()
				,value);
				}
			}
		// Returning i+1 is what moves the dispatching caller on to the next handler entry.
		i++;
		return i;
	}

	void writeToFile(PrintWriter pw, String name, String value, String text) {
		
	}

	/**
	 * Always creates the element, even with no text, and places it under whatever parent the cache
	 * resolves for the name. Used for container elements.
	 */
	Element addNodeToParent(Element parentElement,String name) {
		return addNodeToParent(parentElement, name,null, true,true);
		
	}
	
	/**
	 * Returns null and appends nothing when text is null or empty, so blank optional values leave
	 * no empty element behind.
	 */
	Element addNodeToParent(Element parentElement,String name,
							String text) {
		return addNodeToParent(parentElement, name, text, true,false);
		
	}
	
	/**
	 * Order matters: the blank-text check runs first, then the cache may replace parentElement
	 * with the immediate parent it builds for name, and only then is the child created in doc and
	 * appended there.
	 */
	Element addNodeToParent(Element parentElement,String name,
			String text,boolean checkPathExists,boolean ignoreNullValueCheck) {
		if(!ignoreNullValueCheck && (text==null || text.equals("")))
			return null;
		if(checkPathExists)
			parentElement=(Element) amazonProductsXMLCache.buildSubParentNodesBasedOnProductsXMLReturnImmediateParent(this,parentElement,name);
		Element child = doc.createElement(name);
		if(text!=null)
			child.setTextContent(text);						

		parentElement.appendChild(child);
		return child;
		
	}

	public int getChannelId() {
		return amazonFeed.getChannelId();
	}

	/**
	 * Writes a single-choice value: the saved value is mapped through the handler's option list,
	 * or the default option is used when nothing is saved. An element is appended only for
	 * mandatory handlers with a non-empty result.
	 */
	int writeComboBoxElement(int vendor_article_id,
					  int feedType, PersistenceManager pm, 
					  VendorArticleChannelAttributesXMLDocElement handler, PrintWriter pw, 
					  int i, Element node) {
		boolean debug=false;
		if(debug)
			System.out.println("AmazonFeed.writeComboBoxElement:10");
		String value=VendorArticleChannel.getSavedValue(pm.getConnection(),
					vendor_article_id,handler.getArticleElementId() ,amazonFeed.getChannelId()) ;
		if(debug)
			System.out.println("AmazonFeed.writeComboBoxElement:20:value:"+value);
		if(value.equals(""))
			value=handler.getDefaultOption();			
		else {
			String str=handler.getOptions() ;
			if(debug)
				System.out.println("AmazonFeed.writeComboBoxElement:30:str: "+str);
			value=AmazonFeed.getComboBoxValue(str,value);
			
		}
		if(debug)
			System.out.println("AmazonFeed.writeComboBoxElement:30:value: "+value);
		if(handler.isMandatory()){
			if(value!= null && !value.equals("")){
				if(debug)
					System.out.println("AmazonFeed.writeComboBoxElement:40:value: "+value);
			writeToFile(pw, handler.getArticleName(), value,
						handler.getArticleName());
				if(debug)
					System.out.println("AmazonFeed.writeComboBoxElement:50:value: "+value+"   handler.getArticleName(): "+handler.getArticleName());

				addNodeToParent(node,handler.getArticleName()
				,value);
				
			}
		}
		if(debug)
			System.out.println("AmazonFeed.writeComboBoxElement:60");
		if(debug)
			System.out.println("AmazonFeed.writeComboBoxElement:70:i+1:"+i+1);
		i++;
		return i;
	}


	/**
	 * Builds a numeric inventory element with an attribute. The value comes from the suggest key,
	 * or from the alternate key if the first is empty, and is formatted to two decimals; for
	 * example, suggested text 12.5 becomes 12.50. If both suggestions are empty, Double.valueOf
	 * throws NumberFormatException, and nothing here or in writeInventoryFeedXmlFile catches it.
	 */
	int writeInventoryTextFieldWithTextFieldElement(int vendor_article_id,
			int vendor_article_clsfn_id, PersistenceManager pm,
			Vector<VendorArticleChannelAttributesXMLDocElement> elementContentVec,
			PrintWriter pw, int i,Element message) {
		
		VendorArticleChannelAttributesXMLDocElement handler=elementContentVec.elementAt(i);
		
		String suggest=handler.getSuggest();
		String alt_suggest=handler.getAltSuggest();
		String attribute_value=handler.getAttributeValue();
		
		String value="";
		// The pattern forces at least one integer digit and exactly two decimals: 0.5 gives 0.50
		// and 3 gives 3.00.
		NumberFormat formatter = new DecimalFormat("#0.00");
		if(value.equals("")){
			value=amazonFeed.getSuggestText(vendor_article_id, vendor_article_clsfn_id, suggest, pm,0);
		if(value.equals(""))
			value=amazonFeed.getSuggestText(vendor_article_id, vendor_article_clsfn_id, alt_suggest, pm,0);
		}
		
		writeToFile(pw, handler.getArticleName()+" "+
				handler.getAttributeName()+"="+
				"\""+attribute_value +"\"", 
			formatter.format(Double.valueOf(value)),
					handler.getArticleName()
		); 

		// The handler's fixed attribute value goes in as the attribute, and the formatted number
		// as the text.
		message=
				amazonFeed.writeToFile(doc, message, handler.getArticleName(),
						handler.getAttributeName(),formatter.format(Double.valueOf(value)),attribute_value);
		i++;
		return i;
	}

	/**
	 * A saved value such as "Red Wine;Beer" becomes one sibling element per part, with spaces
	 * turned into underscores: Red_Wine, then Beer. Empty parts are skipped, and nothing is
	 * written for non-mandatory handlers.
	 */
	int writeMultiCheckBoxElement(int vendor_article_id,
			int vendor_article_clsfn_id, int feedType, PersistenceManager pm,
			VendorArticleChannelAttributesXMLDocElement handler, PrintWriter pw, int i, Element message) {
		String value=VendorArticleChannel.getSavedValue(pm.getConnection(),
					vendor_article_id,handler.getArticleElementId() ,amazonFeed.getChannelId()) ;
		
		if(!value.equals("")){
			String[] values=
					StringHelper.split(value, 
										";");
			for(String str:values){
				if(handler.isMandatory()){
				str=str.replace(' ', '_');
				writeToFile(pw, handler.getArticleName(), str,
							handler.getArticleName());
				if(str!= null && !str.equals("")){
				addNodeToParent(message,handler.getArticleName()
				,str);
				
				}
				}
			}
		}
		i++;
		return i;
	}

	/**
	 * maxOccurs is parsed from the handler, so a non-numeric value throws NumberFormatException.
	 * With nothing saved, the suggestion path runs once per allowed occurrence, numbered 1 to
	 * maxOccurs. Those calls' returned indexes are discarded, so i still advances by one overall.
	 */
	int writeMultiTextFieldElement(int vendor_article_id,
			int vendor_article_clsfn_id, int feedType, PersistenceManager pm,
			VendorArticleChannelAttributesXMLDocElement handler, PrintWriter pw, int i, Element message) {
		
		String value=VendorArticleChannel.getSavedValue(pm.getConnection(),
					vendor_article_id,handler.getArticleElementId() ,amazonFeed.getChannelId()) ;
		int maxOccurs=Integer.valueOf(handler.getMaxOccurs());
		if(value.equals("")){
			for(int j=0;j<maxOccurs;j++)
			writeTextFieldElement(vendor_article_id, vendor_article_clsfn_id, feedType, pm, handler, pw, i, message,null,j+1);
		}
		else{
			// Saved parts are separated by "||" and capped at maxOccurs: "A||B||C" with maxOccurs
			// 2 writes only A and B.
			String[] values=
					StringHelper.split(value, 
										"||");
			if(maxOccurs>values.length)
				maxOccurs=values.length;
			for(int j=0;j<maxOccurs;j++){
				if(!values[j].equals("")){
				if(handler.isMandatory()){
				writeToFile(pw, handler.getArticleName(), values[j],
							handler.getArticleName());
				
				addNodeToParent(message,handler.getArticleName(),values[j]);
				}	
				}
			}
		}
		i++;
		return i;
	}

	/**
	 * Creates a container element and writes the subtype's handlers into it, starting from index 0
	 * of the sub vector. writeWrapperElement handles only entry 0, so output appears only when
	 * that entry is a wrapper whose children follow it. The outer index advances by exactly one
	 * however many sub entries exist.
	 */
	int writeSubTypeMapElement(int vendor_article_id,
			int vendor_article_clsfn_id, int feedType, PersistenceManager pm,
			VendorArticleChannelAttributesXMLDocElement handler, PrintWriter pw, int i, Element message) {
		Element child=addNodeToParent(message, handler.getArticleName());
		Vector<VendorArticleChannelAttributesXMLDocElement> subHandlerVec=
		amazonFeed.getSubHandler(vendor_article_id,pm,
								amazonFeed.getAmazonXMLConfigurationCache().getSubTypeElementContentMap(),
								feedType);
		i++;
		int newCounter=0;
		newCounter=writeWrapperElement( vendor_article_id
				,vendor_article_clsfn_id,feedType, pm, subHandlerVec, pw, newCounter, child);
		return i;
	}

	/**
	 * Core text writer. When no value is given, it builds one from the suggest keys. Several
	 * ";"-separated keys have their texts joined by the separator; for example,
	 * "brand;separator-;model" with texts Acme and X1 gives Acme-X1. A single key is looked up
	 * with the barcode, map type and occurrence.
	 */
	int writeTextFieldElement(int vendor_article_id,
			int vendor_article_clsfn_id, PersistenceManager pm,
			VendorArticleChannelAttributesXMLDocElement handler, PrintWriter pw, String value, int i, 
			Element message,String barcode,int mapType,int occurence) {
		String suggest=handler.getSuggest();
		String[] suggested=StringHelper.split(suggest,";");
		String alt_suggest=handler.getAltSuggest();
		if(value.equals("")){
			if(suggested.length>1){
				
				// an entry containing "separator" sets the joining character to its last character
				String separator=" ";
				for(int j=0;j<suggested.length;j++){
					System.out.println(amazonFeed.getChannelId());
					 if(StringHelper.containSubString("separator",suggested[j])){
						separator=suggested[j].substring(
								suggested[j].length()-1,
								suggested[j].length());
					}
					
					else{
						if(j==0)
							value=amazonFeed.getSuggestText(vendor_article_id,
									vendor_article_clsfn_id, suggested[j],
									pm,
									amazonFeed.getChannelId(),barcode,mapType,0);
							else
								value+=separator+
										amazonFeed.getSuggestText(vendor_article_id,
												vendor_article_clsfn_id, suggested[j],
												pm,
												amazonFeed.getChannelId(),barcode,mapType,0);
								
					}
				}
			}
			else
				value=amazonFeed.getSuggestText(vendor_article_id, vendor_article_clsfn_id, suggest, pm,getChannelId(),barcode,mapType,occurence);
			
		     // Runs after either branch, so the alternate key is the fallback whenever the
		     // suggestion result is still empty.
		     if(value.equals("") )
					value=amazonFeed.getSuggestText(vendor_article_id, vendor_article_clsfn_id, alt_suggest, pm,mapType);
		}
		else{
			// For the barcode key, a passed-in barcode overrides the saved value. Otherwise a
			// saved list such as "111;222" is reduced to its first entry, 111.
			if(suggest.equals("us.barcode")){
				if(barcode!=null && !barcode.equals(""))
					value=barcode;
				else{
				String[] barcodes=StringHelper.split(value, ";");
				if(barcodes!=null && barcodes.length>1)
					value=barcodes[0];
				}
			}
		}
		// Besides being mandatory, the value must pass amazonFeed.isNullValidate before anything
		// is appended.
		if(handler.isMandatory() && amazonFeed.isNullValidate(handler,value)){
			if(value!= null && !value.equals("")){
			writeToFile(pw, handler.getArticleName(), value,handler.getArticleName());
			addNodeToParent(message,handler.getArticleName(),value);
			}
		}
		i++;
		return i;
	}

	/**
	 * Expects a saved value of the form "text||option". The option is mapped through the handler's
	 * attribute value list and becomes the attribute, and the text becomes the element content;
	 * for example, "500||g" gives text 500 with the mapped attribute. With one part, val1 stays
	 * empty, so the check below appends nothing. With more than two parts, nothing is written at
	 * all.
	 */
	int writeTextFieldWithComboBoxElement(int vendor_article_id,
			int vendor_article_clsfn_id, int feedType, PersistenceManager pm,
			VendorArticleChannelAttributesXMLDocElement handler, PrintWriter pw, int i, Element message) {
		
			String value=VendorArticleChannel.getSavedValue(pm.getConnection(),
					vendor_article_id,handler.getArticleElementId() , amazonFeed.getChannelId()) ;
		if(!value.equals("")){
				String[] values=StringHelper.split(value, "||");
				if(values.length==2){
					String val1=values[0];
					String val2=values[1];
					val2=AmazonFeed.getComboBoxValue(handler.getAttributeValue(),val2);
					writeToFile(pw,
							handler.getArticleName()+" "+
							handler.getAttributeName()+"="+
							"\""+	val2+"\"",
							val1, handler.getArticleName());
						if(val1!= null && val2!=null &&
								!val1.equals("") && !val2.equals(""))
							message=
					amazonFeed.writeToFile(doc, message, handler.getArticleName(),handler.getAttributeName(),val1,val2);
				}
				else if(values.length==1){
					String val1="";
					String val2=values[0];
					val2=AmazonFeed.getComboBoxValue(handler.getAttributeValue(),val2);
					writeToFile(pw,
							handler.getArticleName()+" "+
							handler.getAttributeName()+"="+
							"\""+	val2+"\"",
							val1, handler.getArticleName());
					if(val1!= null && val2!=null &&
							!val1.equals("") && !val2.equals(""))
						message=
					amazonFeed.writeToFile(doc, message, handler.getArticleName(),handler.getAttributeName(),val1,val2);
					
				}
			
		}
		i++;
		return i;
	}

	/**
	 * Expects "text;attribute": "10;cm" gives text 10 with attribute cm. With one part, the DOM
	 * call passes values[0] where the two-part case passes the text, and an empty string where it
	 * passes the attribute. Blank values, non-mandatory handlers or more than two parts write
	 * nothing.
	 */
	void writeTextFieldWithTextFieldElement(VendorArticleChannelAttributesXMLDocElement handler, 
			PrintWriter pw, String value, Element message) {
		if(!value.equals("") && handler.isMandatory()){
				String[] values=StringHelper.split(value, ";");
				if(values.length==2){
					
					writeToFile(pw,
							handler.getArticleName()+" "+
							handler.getAttributeName()+"="+
							"\""+	values[1] +"\"",
							values[0], handler.getArticleName());
					if(values[0]!= null && values[1]!=null &&
							!values[0].equals("") && !values[1].equals(""))
					message=
							amazonFeed.writeToFile(doc, message, handler.getArticleName(),handler.getAttributeName(),values[0],values[1]);
				}
				else if(values.length==1){
					writeToFile(pw,
							handler.getArticleName()+" "+
							handler.getAttributeName()+"="+
							"\""+	values[0] +"\"",
							"", handler.getArticleName());
					if(values[0]!= null && 
							!values[0].equals("") )
							message=amazonFeed.writeToFile(doc, message, handler.getArticleName(),handler.getAttributeName(),values[0],"");
				}
			
		}
		
	}

	/**
	 * For a wrapper with child ids, the container is created and the index moves past the wrapper
	 * itself. Then one entry is written for each listed id, and the id values are never read, only
	 * their count. A wrapper at index 4 with ids "6;7" therefore writes entries 5 and 6 under it.
	 * Nested wrappers recurse and consume their own children the same way.
	 */
	int writeWrapperElement(int vendor_article_id,
			int vendor_article_clsfn_id, int feedType,  
			PersistenceManager pm,
			Vector<VendorArticleChannelAttributesXMLDocElement> elementContentVec,
			PrintWriter pw, int i, Element message) {
		try{
			VendorArticleChannelAttributesXMLDocElement handler=elementContentVec.elementAt(i);
			String child_ids=handler.getArticleChildId();
			if(child_ids!=null){
				String[] ids=StringHelper.split(child_ids, ";");
				Element child=addNodeToParent(message, handler.getArticleName());
				i++;
				for(String id:ids){
					try{
						i=writeProductFeedXmlFile(elementContentVec, 
										 pm, feedType, pw,
										  vendor_article_id,
										  vendor_article_clsfn_id,
										  i, child,null);
					}
					catch(Exception e){
						i++;
						e.printStackTrace();
						ExceptionManager.writeToErrorLog(e);
					}
				}
			
					
			}
			else i++;
			
		}
		catch(Exception e){
			i++;
			e.printStackTrace();
			ExceptionManager.writeToErrorLog(e);
		}
		
		return i;
	}

	/**
	 * Reformats a saved day/month/year string as year-month-day followed by T00:00:00. With
	 * nothing saved, today's date is used. On a ParseException the error is logged and date keeps
	 * its initial value, so today's date is written. SimpleDateFormat is lenient by default, so
	 * out-of-range fields roll over instead of failing.
	 */
	int writeDatePickerElement(int vendor_article_id,
			int vendor_article_clsfn_id, int feedType, PersistenceManager pm,
			VendorArticleChannelAttributesXMLDocElement handler, PrintWriter pw, int i, Element message) {


		SimpleDateFormat sdf1, sdf2;
		sdf1 = new SimpleDateFormat("dd/MM/yyyy");
		sdf2 = new SimpleDateFormat("yyyy-MM-dd");

		String value=VendorArticleChannel.getSavedValue(pm.getConnection(),
					vendor_article_id,handler.getArticleElementId() ,amazonFeed.getChannelId()) ;
		
		
		Date date=new Date();
		if(value.equals("")){
			value=sdf2.format(date)+"T00:00:00";
		}
		else{
			try {
				date = sdf1.parse(value);
			} catch (ParseException e) {
				 ExceptionManager.writeToErrorLog(e);
				e.printStackTrace();
			}
			
			value=sdf2.format(date)+"T00:00:00";
			
		}
		if(handler.isMandatory()){
			if(value!= null && !value.equals("")){				
				writeToFile(pw, handler.getArticleName(), value,
							handler.getArticleName());
					
				addNodeToParent(message,handler.getArticleName(),value);
				
			}
		}
		i++;
		return i;
	}

	/**
	 * Ids are 1-based positions in the vector, so id "5" means index 4. Only children listed both
	 * in the wrapper's child ids and in ids, and placed after the wrapper, are written under the
	 * container, in the wrapper's child-id order. The index is returned unchanged.
	 */
	int writeDisplayWrapperElement(int vendor_article_id,
			int vendor_article_clsfn_id, int feedType,  
			PersistenceManager pm,
			Vector<VendorArticleChannelAttributesXMLDocElement> elementContentVec,
			PrintWriter pw, int i,
			String[] ids, Element message,String barcode) {
		String childIds=elementContentVec.elementAt(i).getArticleChildId();
		String[] cids=StringHelper.split(childIds, ";");
		Element child= addNodeToParent(message, elementContentVec.elementAt(i).getArticleName());
		for(String cid:cids)
			for(String id:ids){
				if(id.equals(cid) && Integer.valueOf(id)-1>i){
					// Marking the child true stops writeDisplayCriteriaElement from writing it
					// again at top level. This only covers ids that its loop reaches later, so a
					// wrapper must precede its children in displayIds for each child to appear
					// once.
					displayMap.put(id, true);
					writeDisplayXmlFile(elementContentVec, 
										 pm, feedType, pw,
										  vendor_article_id,
										  vendor_article_clsfn_id,
										  Integer.valueOf(id)-1,
										  ids, child, barcode);
				}
					
			}
		
		
		return i;
	}

	/**
	 * Same index walk as writeWrapperElement: the count of child ids decides how many following
	 * entries are written under the container. Here there is no null check and no exception
	 * handling, and the barcode is passed down.
	 */
	int writeInventoryWrapperElement(int vendor_article_id,
			int vendor_article_clsfn_id, int mapType,  
			PersistenceManager pm,
			 Vector<VendorArticleChannelAttributesXMLDocElement> elementContentVec,
			PrintWriter pw, int i, Element message,String barcode) {
		
		VendorArticleChannelAttributesXMLDocElement handler=elementContentVec.elementAt(i);
		String child_ids=handler.getArticleChildId();
		
		String[] ids=StringHelper.split(child_ids, ";");
		Element child=addNodeToParent(message, handler.getArticleName());
		i++;
		for(String id:ids)
			i=writeInventoryFeedXmlFile(elementContentVec, 
								 pm, mapType, pw,
								 vendor_article_id,
								 vendor_article_clsfn_id,
								 i, child, barcode);

		return i;
	}

	/**
	 * Handles only the wrapper, text, text-with-text and barcode-text types. Any other type id
	 * returns i unchanged, so the vector given to generateNoneProductsFeedXml must hold only these
	 * types or its loop never advances. Text types pass an empty value, which skips saved values
	 * and always uses suggestions.
	 */
	int writeInventoryFeedXmlFile(
			Vector<VendorArticleChannelAttributesXMLDocElement> elementContentVec,
			PersistenceManager pm, int mapType, PrintWriter pw,
			int vendor_article_id, int vendor_article_clsfn_id, int i,
			Element message,String barcode) {
		VendorArticleChannelAttributesXMLDocElement handler=elementContentVec.elementAt(i);
		switch(Integer.valueOf(handler.getArticleElementTypeId())){
		case 2:   //WRAPPER
			  i=writeInventoryWrapperElement( 
					     vendor_article_id, vendor_article_clsfn_id, mapType,
						pm, elementContentVec, pw, i, message, barcode);
			  break;
			 
		case 3: //TEXT
			 
			  i=writeTextFieldElement(vendor_article_id, 
					  vendor_article_clsfn_id, pm, handler,
					pw, "", i,message,null,mapType,0);
			  break;
		case 10:  //TEXT_WITH_TEXT
			 i=writeInventoryTextFieldWithTextFieldElement( 
					 vendor_article_id, vendor_article_clsfn_id, pm, 
					elementContentVec, pw, i,message);
			 break;
		case 12:
			i=writeTextFieldElement(vendor_article_id, 
					vendor_article_clsfn_id, pm, handler,
				  pw, "", i,message,barcode, mapType,0);
			 break;
		}
		return i;
	}

	/**
	 * Covers type ids 1 to 13. Types 11 and 13 are written as plain combos, and 12 is text with
	 * the barcode, while 3 passes no barcode. The default case consumes one entry, so callers
	 * always progress. mapType is passed on as the feed type.
	 */
	int writeProductFeedXmlFile(
			Vector<VendorArticleChannelAttributesXMLDocElement> elementContentVec,
			PersistenceManager pm, int mapType, PrintWriter pw,
			int vendor_article_id, int vendor_article_clsfn_id, int i, Element node, String barcode) {
		System.out.println("elementContentVec.elementAt(i): "+elementContentVec.elementAt(i));
		System.out.println("Integer.valueOf(elementContentVec.elementAt(i).getArticleElementTypeId(): "+Integer.valueOf(elementContentVec.elementAt(i).getArticleElementTypeId()));
		switch(Integer.valueOf(elementContentVec.elementAt(i).getArticleElementTypeId())){
		case 1: //COMBO
			i=writeComboBoxElement( vendor_article_id,
					 mapType, pm, elementContentVec.elementAt(i),
					 pw, i, node);
			break;
		case 2:   //WRAPPER
			i=writeWrapperElement( vendor_article_id
					, vendor_article_clsfn_id, mapType, pm, elementContentVec, pw, i, node);
			break;
		case 3: //TEXT
			 i=writeTextFieldElement(vendor_article_id, 
					 vendor_article_clsfn_id, mapType, pm,
					elementContentVec.elementAt(i), pw, i, node,null,0);
			 break;
		case 4: //DATE
			 i=writeDatePickerElement(  vendor_article_id, vendor_article_clsfn_id, mapType,
					 pm, elementContentVec.elementAt(i), pw, i, node);
			 break;
		case 5:  //TEXT_MULTI_FIELD_TYPE_ID
			  i=writeMultiTextFieldElement( vendor_article_id, vendor_article_clsfn_id, mapType,
					 pm, elementContentVec.elementAt(i), pw, i, node);
			 break;
		case 6:  //TEXT_WITH_COMBO
			 i=writeTextFieldWithComboBoxElement( vendor_article_id, vendor_article_clsfn_id, mapType,
					 pm, elementContentVec.elementAt(i), pw, i,node);
			 break;
		case 7:  //COMBO_BOOLEAN_TYPE_ID
			 i=writeBooleanComboBoxElement( vendor_article_id, vendor_article_clsfn_id, mapType,
					 pm, elementContentVec.elementAt(i), pw, i,node);
			 break;				 
		case 8:  //MULTI_CHECK_BOX_TYPE_ID
			 i=writeMultiCheckBoxElement( vendor_article_id, vendor_article_clsfn_id, mapType,
					 pm, elementContentVec.elementAt(i), pw, i,node);
			 break;				 
		case 9:  //SUBTYPE_TYPE_ID
			 i=writeSubTypeMapElement( vendor_article_id, vendor_article_clsfn_id, mapType,
					 pm, elementContentVec.elementAt(i), pw, i, node);
			 break;
		case 10:  //TEXT_WITH_TEXT
			 i=writeTextFieldWithTextFieldElement( vendor_article_id, vendor_article_clsfn_id, mapType,
					 pm, elementContentVec.elementAt(i), pw, i,node);
			 break;
		case 11:
			i=writeComboBoxElement( vendor_article_id,
					 mapType, pm, elementContentVec.elementAt(i),
					 pw, i, node);
			break;
			
		case 12:
			i=writeTextFieldElement(vendor_article_id, 
					vendor_article_clsfn_id, mapType, pm,
				  elementContentVec.elementAt(i), pw, i, node,barcode,0);
			 break;
		case 13:
			i=writeComboBoxElement( vendor_article_id,
					 mapType, pm, elementContentVec.elementAt(i),
					 pw, i, node);
			break;
			
		default:
			i++;
			
		}
		return i;
	}

	/**
	 * displayIds is a ";"-list of 1-based positions. The map is rebuilt with every id false, then
	 * each id still false is written at index id-1. For example, "3;5" where entry 2 is a wrapper
	 * listing child 5: entry 4 is written inside that wrapper and marked, so it is not written
	 * again at top level.
	 */
	void writeDisplayCriteriaElement(
			Vector<VendorArticleChannelAttributesXMLDocElement> elementContentVec,
			int vendor_article_id, int vendor_article_clsfn_id, int feedType,
			PersistenceManager pm,
			VendorArticleChannelAttributesXMLDocElement handler,
			PrintWriter pw, String displayIds, Element message, String barcode) {
		String[] ids=StringHelper.split(displayIds,";");
		displayMap=new HashMap<String,Boolean>();
		for(String id:ids)
			displayMap.put(id, false);
		for(String id:ids)
			if(displayMap.get(id)==false){
				writeDisplayXmlFile(elementContentVec, pm, feedType, pw,vendor_article_id ,
						vendor_article_clsfn_id ,Integer.valueOf(id)-1,ids,message, barcode);
		}
		
	}

	/**
	 * Same type mapping as writeProductFeedXmlFile, except that wrappers use
	 * writeDisplayWrapperElement, both text types get the barcode, and types not listed write
	 * nothing. The returned index is discarded because the caller walks the id list, not the
	 * vector.
	 */
	void writeDisplayXmlFile(
			Vector<VendorArticleChannelAttributesXMLDocElement> elementContentVec,
			 PersistenceManager pm, int feedType, PrintWriter pw,
			int vendor_article_id, int vendor_article_clsfn_id, int i,
			String[] ids, Element message, String barcode) {
		switch(Integer.valueOf(elementContentVec.elementAt(i).getArticleElementTypeId())){
		case 1: //COMBO
			i=writeComboBoxElement( vendor_article_id,
					 feedType, pm, elementContentVec.elementAt(i),
					 pw, i, message);
			break;
		case 2:   //WRAPPER
			i=writeDisplayWrapperElement( vendor_article_id
					, vendor_article_clsfn_id, feedType, pm, elementContentVec, pw, i, ids, message,barcode);
			break;
		case 3: //TEXT
			 i=writeTextFieldElement(vendor_article_id, 
					 vendor_article_clsfn_id, feedType, pm,
					elementContentVec.elementAt(i), pw, i, message,barcode,0);
			 break;
		case 4: //DATE
			 i=writeDatePickerElement(  vendor_article_id, vendor_article_clsfn_id, feedType,
					 pm, elementContentVec.elementAt(i), pw, i, message);
			 break;
		case 5:  //TEXT_MULTI_FIELD_TYPE_ID
			  i=writeMultiTextFieldElement( vendor_article_id, vendor_article_clsfn_id, feedType,
					 pm, elementContentVec.elementAt(i), pw, i, message);
			 break;
		case 6:  //TEXT_WITH_COMBO
			 i=writeTextFieldWithComboBoxElement( vendor_article_id, vendor_article_clsfn_id, feedType,
					 pm, elementContentVec.elementAt(i), pw, i,message);
			 break;
		case 7:  //COMBO_BOOLEAN_TYPE_ID
			 i=writeBooleanComboBoxElement( vendor_article_id, vendor_article_clsfn_id, feedType,
					 pm, elementContentVec.elementAt(i), pw, i,message);
			 break;				 
		case 8:  //MULTI_CHECK_BOX_TYPE_ID
			 i=writeMultiCheckBoxElement( vendor_article_id, vendor_article_clsfn_id, feedType,
					 pm, elementContentVec.elementAt(i), pw, i,message);
			 break;				 
		case 9:  //SUBTYPE_TYPE_ID
			 i=writeSubTypeMapElement( vendor_article_id, vendor_article_clsfn_id, feedType,
					 pm, elementContentVec.elementAt(i), pw, i, message);
			 break;
		case 10:  //TEXT_WITH_TEXT
			 i=writeTextFieldWithTextFieldElement( vendor_article_id, vendor_article_clsfn_id, feedType,
					 pm, elementContentVec.elementAt(i), pw, i,message);
			 break;	
		case 11:
			i=writeComboBoxElement( vendor_article_id,
					 feedType, pm, elementContentVec.elementAt(i),
					 pw, i, message);
			break;
		case 12:
			i=writeTextFieldElement(vendor_article_id, 
					vendor_article_clsfn_id, feedType, pm,
				  elementContentVec.elementAt(i), pw, i, message,barcode,0);
			 break;
		}	
		
	}

	/**
	 * The loop index is driven entirely by the returned index, because wrappers consume several
	 * entries at once. node must be an Element, or the cast throws ClassCastException.
	 */
	void generateNoneProductsFeedXml(
			Vector<VendorArticleChannelAttributesXMLDocElement> elementContentVec,
			 PersistenceManager pm, int feedType, PrintWriter pw,
			int vendor_article_id, int vendor_article_clsfn_id, 
			Node node,String barcode) {
		for(int i=0;i<elementContentVec.size();)
			i= writeInventoryFeedXmlFile(elementContentVec, 
									 pm, feedType, pw,
									  vendor_article_id,
									  vendor_article_clsfn_id,
									  i, (Element) node,barcode);
		
	}

	/**
	 * Loads the saved value for this channel, delegates the writing, and consumes one entry.
	 */
	int writeTextFieldWithTextFieldElement(int vendor_article_id, int vendor_article_clsfn_id, int feedType, 
						  PersistenceManager pm, 
							VendorArticleChannelAttributesXMLDocElement handler, 
							PrintWriter pw, int i, Element message) {
		String value=VendorArticleChannel.getSavedValue(pm.getConnection(),
					vendor_article_id,handler.getArticleElementId() ,this.getChannelId()) ;
		
		writeTextFieldWithTextFieldElement(handler, pw, value, message);
		i++;
		return i;
	}

	/**
	 * Loads the saved value and passes feedType into the map type position of the core text
	 * writer.
	 */
	int writeTextFieldElement(int vendor_article_id,
			int vendor_article_clsfn_id, int feedType, PersistenceManager pm,
			VendorArticleChannelAttributesXMLDocElement handler, PrintWriter pw, 
			int i, Element message,String barcode,int occurence) {
		String value=VendorArticleChannel.getSavedValue(pm.getConnection(),
					vendor_article_id,handler.getArticleElementId() ,this.getChannelId()) ;
		i=writeTextFieldElement(vendor_article_id,
				vendor_article_clsfn_id, pm, handler, pw, value, i,
				message, barcode, feedType,occurence);
		return i;
	}

	/**
	 * Uses the feed's merchant id and no message type.
	 */
	Node writeHeaderToXmlFile() {
		return writeHeaderToXmlFile(amazonFeed.amazonMwsMerchantId,null);
	}
	
	/**
	 * The document may hold only one root element, so a second call on the same doc makes
	 * appendChild throw a DOMException. The header's DocumentVersion is fixed at 1.02, and the
	 * merchant id goes into MerchantIdentifier. The returned root is where callers attach the
	 * message content.
	 */
	Node writeHeaderToXmlFile(String merchantId,String messageType) {
		Element amazon_envelope = doc.createElement("AmazonEnvelope");
		
		// DOM requires xmlns declarations to use the xmlns namespace URI; any other namespace for
		// an xmlns-prefixed name raises a NAMESPACE_ERR DOMException.
		amazon_envelope.setAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		amazon_envelope.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance","xsi:noNamespaceSchemaLocation", "amzn-envelope.xsd");
		// Registering the root gives the cache the top node to build intermediate parents from
		// when addNodeToParent is called later.
		if(amazonProductsXMLCache!=null)
			amazonProductsXMLCache.setRootNode(amazon_envelope);
		doc.appendChild(amazon_envelope);
		Element header = doc.createElement("Header");
		amazon_envelope.appendChild(header);
		Element documentVersion = doc.createElement("DocumentVersion");
		documentVersion.setTextContent("1.02");
		 header.appendChild(documentVersion);
		Element merchantID=doc.createElement("MerchantIdentifier");
		merchantID.setTextContent(merchantId);
		header.appendChild(merchantID);
		return amazon_envelope;
	}

	public HashMap<String, Boolean> getDisplayMap() {
		return displayMap;
	}
	
	/**
	 * Returns rootNode itself when its name matches. Otherwise it returns the first match in
	 * depth-first document order, or null if there is none.
	 */
	public Node findNode(Node rootNode,String nodeName) throws Exception {
		
		if(rootNode.getNodeName()!=null
				&& rootNode.getNodeName().equals(nodeName))
			return rootNode;
		return recurseFindNode(rootNode,nodeName);
	}

	/**
	 * Each child's whole subtree is searched before the next sibling. Under root > A > B plus root
	 * > B, searching for B returns the B inside A. Text nodes carry the name #text, so they never
	 * match element names.
	 */
	public Node recurseFindNode(Node rootNode, String nodeName) throws Exception {
		NodeList nodeList=rootNode.getChildNodes();
		for(int i=0;i<nodeList.getLength();i++){
			Node childNode=nodeList.item(i);
			if(childNode.getNodeName()!=null
					&& childNode.getNodeName().equals(nodeName)){
				return childNode;
			}
			else {
					Node foundNode=recurseFindNode(childNode,nodeName);
					if(foundNode!=null)
						return foundNode;
			}
			
		}
			
		return null;
	}
}
