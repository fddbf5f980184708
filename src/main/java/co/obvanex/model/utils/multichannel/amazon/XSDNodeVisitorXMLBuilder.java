/*
 * Builds one XML feed fragment file per vendor article while an XSD tree is walked. prePopulate
 * handles each leaf under the root category: it looks up the saved channel values for the included
 * vendor articles, then appends opening tags, values and closing tags to that article's temporary
 * file. postPopulate closes the top-level element afterwards. Which tags to close or open comes
 * from comparing the current node path with the last path written for that article, kept in
 * lastUsedFullNamePerVaId. ProductData and ProductType leaves start a nested builder over another
 * XSD that writes into the same file, so each section is written to disk before the nested walk
 * begins.
 */
package co.obvanex.model.utils.multichannel.amazon;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.helpers.FileHelper;
import co.obvanex.model.utils.multichannel.AmazonFeedSchemaHelper;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.VendorArticleChannel;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.dom4j.Element;

public class XSDNodeVisitorXMLBuilder implements XSDNodeVisitor{

	/**
	 * Last leaf path written for each vendor article id, without any [n] suffix. It is compared
	 * with the next path to decide which elements are still open.
	 */
	Hashtable<Integer, String> lastUsedFullNamePerVaId = new Hashtable<Integer, String>();
	PersistenceManager pm;
	int channelId;
	/**
	 * Vendor article ids passed to the value lookups. A nested builder receives a single id as a
	 * string.
	 */
	String incVaIdList;
	String incVaClsfnIdList;
	XSDTree xsdTree;
	String rootCategoryName;
	/**
	 * Values waiting for a further XSD walk, keyed by node full name. postPopulate reads the
	 * schema again, rooted at the stored value, when that node closes.
	 */
	Hashtable<String, String> subSubTypeToDo = new Hashtable<String, String>();
	String xsdFileName;
	/**
	 * Maps a vendor article id to its classification id. It is used for the option check and is
	 * handed to nested builders.
	 */
	Hashtable<Integer,Integer> vaClsfnLookup;
	
	public XSDNodeVisitorXMLBuilder(PersistenceManager pm, int channelId, XSDTree xsdTree, String incVaIdList, String incVacIdList, Hashtable<Integer,Integer> vaClsfnLookup, String rootCategoryName, String xsdFileName){
		this.pm=pm;
		this.channelId=channelId;
		this.xsdTree=xsdTree;
		this.incVaIdList=incVaIdList;
		this.incVaClsfnIdList=incVacIdList;
		this.rootCategoryName=rootCategoryName;
		this.xsdFileName=xsdFileName;
		this.vaClsfnLookup=vaClsfnLookup;
	}
	
	/**
	 * Last node names handled by prePopulate and postPopulate, so a node that arrives twice in a
	 * row is handled only once.
	 */
	String lastNodeFullNamePre = "";
	String lastNodeFullNamePost = "";
	@Override
	public void prePopulate(XSDNode node) {
		try{
			// Only non-blank nodes strictly under the root category count here. The root itself is
			// left to postPopulate.
			if(node.getFullName()!=null && (node.getFullName().startsWith(rootCategoryName+".")) && !lastNodeFullNamePre.equals(node.getFullName()) && !node.getFullName().trim().equals("")){
				if(node.isLeaf()){	
					// The path is split into element names, e.g. Product.DescriptionData.Title
					// gives Product, DescriptionData and Title. All names but the last are parents
					// to open.
					String[] newPathComponents=node.getFullName().replace(".", ":").split(":");
					
					int numOccurences=1;
					int maxOccurs = 0;
					try{						
						// A missing or non-numeric maxOccurs falls back to 1, which gives a single
						// pass with no index suffix.
						maxOccurs=Integer.parseInt(""+XSDNode.getAttribute(node.getRootElement(), "maxOccurs").trim());				
					}
					catch(Exception e){maxOccurs=1;}
					if(maxOccurs>1){
						numOccurences = maxOccurs;
					}
					
					for(int occurence=0; occurence<numOccurences; occurence++){
						String fullName = node.getFullName();
						if(maxOccurs>1){
							// Repeated elements are looked up by indexed name, e.g. with maxOccurs
							// 5 the names end in [0] to [4]. That is why the browse-node check
							// below matches the [0] form.
							fullName+="["+occurence+"]";
						}						
						Hashtable<Integer,String> attributeVaIdAndValuePairs=VendorArticleChannel.getAttributeVaIdAndValue(pm, fullName, channelId, incVaIdList);
						// Values stored under the bare leaf name are merged in and replace the
						// full-path value for the same article.
						attributeVaIdAndValuePairs.putAll(VendorArticleChannel.getAttributeVaIdAndValue(pm, newPathComponents[newPathComponents.length-1], channelId, incVaIdList));
						// These four fields get a value for the included articles from the
						// mandatory-attribute helpers, even without an explicit mapping.
						if(fullName.equals("Product.SKU")){
							attributeVaIdAndValuePairs=VendorArticleChannel.addMandatoryAttributeSKUVaIdValue(pm, incVaIdList, attributeVaIdAndValuePairs);
						}
						else if(fullName.equals("Product.DescriptionData.Title")){
							attributeVaIdAndValuePairs=VendorArticleChannel.addMandatoryAttributeTitleVaIdValue(pm, incVaIdList, attributeVaIdAndValuePairs);
						}
						else if(fullName.equals("Product.DescriptionData.Description")){
							attributeVaIdAndValuePairs=VendorArticleChannel.addMandatoryAttributeDescripitonVaIdValue(pm, incVaIdList, attributeVaIdAndValuePairs);
						}
						else if(fullName.equals("Product.DescriptionData.RecommendedBrowseNode[0]")){
							attributeVaIdAndValuePairs=VendorArticleChannel.addMandatoryAttributeRecommendedBrowseNodeVaIdValue(pm, incVaClsfnIdList, channelId, attributeVaIdAndValuePairs);										
						}
						
						
						
						
						for(Integer vendorArticleId: attributeVaIdAndValuePairs.keySet()){
							int vendorArticleClsfnId=vaClsfnLookup.get(vendorArticleId);
							// Hideable fields are skipped for articles whose classification
							// options exclude them from the feed.
							if(ProductFeedAttributes.isAHideableField(node.getFullName()))
							{
								boolean hasOption=pm.getVendorArticleClsfn().hasOptionsVac(vendorArticleClsfnId);								
								boolean includeInFeed = ProductFeedAttributes.getAttributesFromFullPath(node.getFullName()).isIncludedInFeed(hasOption);
								if(!includeInFeed)
									continue;
							}
							String savedValue = attributeVaIdAndValuePairs.get(vendorArticleId);
							String lastUsedFullName = "";
							if(lastUsedFullNamePerVaId.containsKey(vendorArticleId)){
								lastUsedFullName = lastUsedFullNamePerVaId.get(vendorArticleId);
							}
			
							String[] lastPathComponents=lastUsedFullName.replace(".", ":").split(":");	
							
							StringBuffer xmlSection = new StringBuffer("");
							
							// Elements from the last path that are not in the new one are closed
							// first, deepest first. Then parents of the new leaf that are not in
							// the last path are opened. Membership is checked by name anywhere in
							// the other path, not by position.
							xmlSection.append(closePreviousNodes(newPathComponents, lastPathComponents, vendorArticleId));
							
							//open nodes
							for(int j=0; j<newPathComponents.length-1; j++){
								boolean isInPath=false;
								for(int i=0; i<lastPathComponents.length;i++){
									if(newPathComponents[j].equals(lastPathComponents[i])){
										isInPath=true;
									}
								}
								if(!isInPath){
									xmlSection.append("\n<"+newPathComponents[j]+">");
								}
							}
							
							// The saved value names the category schema, mapped through
							// PRODUCT_DATA_NAME_TO_CATEGORY_XSD_NAME when listed there. The
							// section is written before the nested walk because that walk appends
							// to the same file, and the nested builder covers only this article,
							// rooted at the saved value.
							if(fullName.equals("Product.ProductData")){								
								String xsdFileName=savedValue+".xsd";
								if(XSDUIComponentFactory.PRODUCT_DATA_NAME_TO_CATEGORY_XSD_NAME.containsKey(savedValue)){
									xsdFileName=XSDUIComponentFactory.PRODUCT_DATA_NAME_TO_CATEGORY_XSD_NAME.get(savedValue)+".xsd";
								}
								xmlSection.append("\n<!-- START "+xsdFileName+"(ProductData:"+savedValue+" vendorArticleId:"+vendorArticleId+") -->\n");
								xmlSection.append("\n<"+newPathComponents[newPathComponents.length-1]+">");								
								writeXMLSection(vendorArticleId, xmlSection);
								AmazonFeedSchemaHelper.readXsd(xsdTree, "formats/channels/Amazon/xsd/"+xsdFileName, 										
										new XSDNodeVisitorXMLBuilder(pm, channelId, xsdTree, vendorArticleId+"", vendorArticleClsfnId+"", vaClsfnLookup, savedValue, xsdFileName));
								xmlSection=new StringBuffer("");
								xmlSection.append("\n<!-- END "+xsdFileName+"(ProductData:"+savedValue+" vendorArticleId:"+vendorArticleId+") -->\n");
							}
							else if(fullName.endsWith(".ProductType")){								
								xmlSection.append("\n<!-- START "+xsdFileName+"(ProductType:"+savedValue+" vendorArticleId:"+vendorArticleId+") -->\n");								
								Element element=node.getRootElement();
								List childElements=element.elements();							
								boolean simpleTypeDetected = false;
								// If the node's first child element is simpleType, the value is
								// later written as text; otherwise it is written as an empty
								// element named by the value.
								if(childElements.size()>0 && ((Element)childElements.get(0)).getName().equals("simpleType")){
									simpleTypeDetected = true;									
								}								
								String startToken="<"+newPathComponents[newPathComponents.length-1]+">";
								xmlSection.append("\n"+startToken);								
								writeXMLSection(vendorArticleId, xmlSection);
								AmazonFeedSchemaHelper.readXsd(xsdTree, "formats/channels/Amazon/xsd/"+xsdFileName, 										
										new XSDNodeVisitorXMLBuilder(pm, channelId, xsdTree, vendorArticleId+"", vendorArticleClsfnId+"", vaClsfnLookup, savedValue, xsdFileName));
								
								xmlSection=new StringBuffer("");
								// nothing was written inside the product type node, so write the value itself
								if(FileHelper.readLastChars("feed/Amazon/messages/tmp_xmlfragment_"+vendorArticleId+".xml", startToken.length()).equals(startToken)){
									if(simpleTypeDetected){									
										xmlSection.append(escapeXml(savedValue));
									}
									else{
										xmlSection.append("\n<"+savedValue+"/>\n");
									}
								}
								xmlSection.append("</"+newPathComponents[newPathComponents.length-1]+">");
								xmlSection.append("\n<!-- END "+xsdFileName+"(ProductType:"+savedValue+" vendorArticleId:"+vendorArticleId+") -->\n");
							}
							else{							
								// Ampersands become the word "and" in plain values before
								// escaping.
								savedValue=savedValue.replace("&", "and");
								String typeStr="";							
								if(node.getCharacteristics().containsKey("additionalTypeElements")){
									@SuppressWarnings("unchecked")
									ArrayList<XSDAttribute> additionalTypeElements=(ArrayList<XSDAttribute>) node.getCharacteristics().get("additionalTypeElements");
									// Each extra attribute may carry its value after ||, e.g.
									// 12||CM with attribute unitOfMeasure gives unitOfMeasure="CM"
									// and element text 12. Without || the whole value fills the
									// attribute. Each pass replaces typeStr, so only the last
									// attribute remains.
									for(XSDAttribute attribs : additionalTypeElements){									
										typeStr=" "+attribs.getRootName();									
										System.out.println("typeStr: "+typeStr+"   savedValue: "+savedValue+"    "+savedValue.replace("||", ":").split(":").length);
										if(typeStr!=null && !typeStr.trim().equals("") && !typeStr.trim().equals("null")){
											if(savedValue.indexOf("||")>-1){
												typeStr=typeStr+"=\""+escapeXml(savedValue.replace("||", ":").split(":")[1])+"\"";
												savedValue=savedValue.replace("||", ":").split(":")[0];
											}
											else{
												typeStr=typeStr+"=\""+escapeXml(savedValue)+"\"";
											}								
										}
										else{
											typeStr="";
										}
									}
								}
								// Repeated occurrences share one recorded path, so
								// closePreviousNodes would not close the previous sibling; it is
								// closed here instead. The leaf itself stays open until the next
								// node or postPopulate closes it.
								if(maxOccurs>1){
									if(occurence>0){
										xmlSection.append("\n</"+newPathComponents[newPathComponents.length-1]+">");
									}
								}
								xmlSection.append("\n<"+newPathComponents[newPathComponents.length-1]+""+typeStr+">");	
								String type = XSDNode.getAttribute(node.getRootElement(), "type");
								// dateTime values are expected as day/month/year. A parse failure
								// leaves the value unchanged.
								if(type!=null && type.equals("xsd:dateTime")){
									String formattedDate=formatDate(savedValue);
									if(formattedDate!=null){
										savedValue=formattedDate;
									}
								}
								else if(type!=null && type.equals("xsd:boolean")){
									// Y and N, in any case, become true and false. Other values
									// pass through unchanged.
									if(savedValue.toUpperCase().equals("Y")){
										savedValue="true";
									}
									else if(savedValue.toUpperCase().equals("N")){
										savedValue="false";
									}
								}
								
								if(fullName.equals("Product.DescriptionData.Description")){
									// The description round-trips through a UTF-8 decoder that
									// replaces bad input with a space. It then goes into CDATA
									// with <IR:...> tags stripped, and any ]]> is split across two
									// CDATA sections so it cannot end the block early.
									CharsetDecoder decoder= Charset.forName("UTF-8").newDecoder();
									decoder.onMalformedInput(CodingErrorAction.REPLACE);
									decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
									decoder.replaceWith(" "); 
									CharBuffer parsedValue=  decoder.decode(ByteBuffer.wrap(savedValue.getBytes(Charset.forName("UTF-8"))));			
									xmlSection.append("<![CDATA["+String.valueOf(parsedValue).replaceAll("<IR:[^\\n^>]+>", "").replace("]]>", "]]]]><![CDATA[>")+"]]>");
								}
								else{
									xmlSection.append(escapeXml(savedValue));
								}								
							}
			
							// The unindexed name is recorded so that later occurrences of the same
							// node do not close their parents.
							lastUsedFullNamePerVaId.put(vendorArticleId,node.getFullName());
							writeXMLSection(vendorArticleId, xmlSection);					
						}
						lastNodeFullNamePre=node.getFullName();
					}
				}
			}
		}
		catch(Exception e){
			// A failure in the lookups or the file writes is logged, and the remaining articles
			// for this node are skipped.
			e.printStackTrace();
			ExceptionManager.writeToErrorLog(e);
		}
		
	}	

	
	@Override
	public void postPopulate(XSDNode node) {
		// The dot check below means only a root name without dots, the top-level element, is
		// closed here.
		if(node.getFullName()!=null && (node.getFullName().equals(rootCategoryName) || node.getFullName().startsWith(rootCategoryName+".")) && !lastNodeFullNamePost.equals(node.getFullName()) && !node.getFullName().trim().equals("")){
			if(!node.isLeaf()){
				if(node.getFullName().indexOf(".")==-1 && !node.getFullName().trim().equals("")){
					String[] newPathComponents=node.getFullName().replace(".", ":").split(":");
					// Each article that had anything written gets its open elements closed. Its
					// top element is removed instead when it is still empty.
					for(Integer vendorArticleId: lastUsedFullNamePerVaId.keySet()){
						String lastUsedFullName = "";
						if(lastUsedFullNamePerVaId.containsKey(vendorArticleId)){
							lastUsedFullName = lastUsedFullNamePerVaId.get(vendorArticleId);
						}

						String[] lastPathComponents=lastUsedFullName.replace(".", ":").split(":");
						
						StringBuffer xmlSection = new StringBuffer("");
						
						xmlSection.append(closePreviousNodes(newPathComponents, lastPathComponents, vendorArticleId));
						
						closeNode(xmlSection, node.getFullName(), vendorArticleId);					
						writeXMLSection(vendorArticleId, xmlSection);
						
						// A pending value for this node starts a further walk over the same schema
						// file, for the same articles.
						if(subSubTypeToDo.containsKey(node.getFullName())){
							String savedValue=subSubTypeToDo.get(node.getFullName());
							AmazonFeedSchemaHelper.readXsd(xsdTree, "formats/channels/Amazon/xsd/"+xsdFileName, 										
									new XSDNodeVisitorXMLBuilder(pm, channelId, xsdTree, incVaIdList, incVaClsfnIdList, vaClsfnLookup, savedValue, xsdFileName));
						}
					}
				}			
				// Recorded for every matching non-leaf node, not only the top-level one.
				lastNodeFullNamePost=node.getFullName();
			}
		}
	}
	
	
	

	private void closeNode(StringBuffer xmlSection, String nodeName, int vendorArticleId) {
		// ProductType elements are closed by prePopulate itself.
		if(nodeName.equals("ProductType"))
			return;
		boolean okToCloseNode = checkCloseNodeLeaveEmptyNode(vendorArticleId, nodeName);
		if(okToCloseNode){
			xmlSection.append("</"+nodeName+">");	
		}
	}

	private static void writeXMLSection(int vendorArticleId, StringBuffer xmlSection) {
		FileWriter fw=null;
		try {

		        // The file is opened in append mode on each call, so sections pile up in one file
		        // per article in write order.
		        fw = new FileWriter(new File("feed/Amazon/messages", "tmp_xmlfragment_"+vendorArticleId+".xml"), true);
		        fw.write(xmlSection.toString());		        
		        fw.flush();
		        if(vendorArticleId==3000398){
		        System.out.println(xmlSection);
		        }
		      
		      } catch (IOException ioe) {
		        ExceptionManager.writeToErrorLog(ioe);
		        ioe.printStackTrace();
		      } 
		      finally 
		      {
		        try 
		        {
		            fw.close();
		            fw = null;
		        }
		        catch(Exception e) {}
		      }
	}

	
	/**
	 * Checks the end of the given xml file to see if the node has just been 
	 * opened with no entry.  If so we will remove this 
	 * entry (rather than add another close node marker).
	 * 
	 * An example
	 * 
	 * We have : <object1><object2></object1> we close object2 but there is no data present for this. 
	 * We don't want to do this as its payless and pointless. So we will remove the object2 and leave 
	 * ... <object1></object1> 
	 * 
	 * We use a simple mechanism to parse the data by string compares so this may give false 
	 * positives in edge cases say if we have simple open and close tag before the node removal tag
	 * 
	 * @return true if a close tag should be written for the node
	 */
	private static boolean checkCloseNodeLeaveEmptyNode(int vendorArticleId, String nodeName) {
		// The tail is read at the length of the opening tag, e.g. 7 chars for <Color>, so it only
		// matches a tag with nothing after it.
		boolean okToCloseNode = true;
		String nodeStrToSearchFor = "<"+nodeName+">";
		File xmlFile =  new File("feed/Amazon/messages", "tmp_xmlfragment_"+vendorArticleId+".xml");
		String lastLinesOfXMLFile = FileHelper.readLastChars(xmlFile.getAbsolutePath(), nodeStrToSearchFor.length());
		
		if(lastLinesOfXMLFile.equals(nodeStrToSearchFor)){			
			FileWriter fw=null;
			try {
				StringBuffer xmlFileContent = FileHelper.readFileIntoString(xmlFile);
				int lastOpenTagIndex = xmlFileContent.lastIndexOf(nodeStrToSearchFor);
				// The last occurrence of the opening tag is removed and the whole file is
				// rewritten.
				xmlFileContent.delete(lastOpenTagIndex, lastOpenTagIndex+nodeStrToSearchFor.length());
				fw = new FileWriter(xmlFile.getAbsolutePath(), false);
				fw.write(xmlFileContent.toString());
				fw.flush();
			}catch (IOException ioe) {
				ExceptionManager.writeToErrorLog(ioe);
				ioe.printStackTrace();
			}finally{
				try{
					fw.close();
					fw=null;
				}catch(Exception e){};
				// This is set in finally, so false is returned even if the rewrite failed.
				okToCloseNode = false;
			}
		}
		return okToCloseNode;
	}


	private StringBuffer closePreviousNodes(String[] newPathComponents, String[] lastPathComponents, int vendorArticleId) {
		//close nodes			
		StringBuffer xmlSection = new StringBuffer("");
		// Example: last Product.DescriptionData.Title and new Product.ProductData.Health closes
		// Title, then DescriptionData, and Product stays open. The empty component from an empty
		// last path is skipped.
		for(int i=lastPathComponents.length-1; i>=0; i--){
			boolean isInPath=false;
			for(int j=newPathComponents.length-1; j>=0; j--){									
				if(newPathComponents[j].equals(lastPathComponents[i])){
					isInPath=true;
				}
			}
			if(!isInPath && !lastPathComponents[i].equals("")){
				closeNode(xmlSection, lastPathComponents[i],vendorArticleId);
			}
		}	
		return xmlSection;
	}
	
	/**
	 * Replaces the five predefined XML entity characters. A null value gives null back.
	 */
	private static String escapeXml(String value){
		if(value==null){
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for(int i=0; i<value.length(); i++){
			char c = value.charAt(i);
			switch(c){
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	private String formatDate(String dateStr){
		SimpleDateFormat sdfFrom = new SimpleDateFormat("dd/MM/yyyy");
		// The * is a literal in the pattern and is swapped for T afterwards, giving
		// yyyy-MM-ddTHH:mm:ss with a 00:00:00 time for a day/month/year input. Null is returned on
		// a parse failure.
		SimpleDateFormat sdfTo= new SimpleDateFormat("yyyy-MM-dd*HH:mm:ss");
		String fdt = null;
		try {
			fdt = sdfTo.format(sdfFrom.parse(dateStr)).replace("*", "T");
		} catch (ParseException e) {
			e.printStackTrace();
			ExceptionManager.writeToErrorLog(e);
		}
		return fdt;
	}
	
	
}
