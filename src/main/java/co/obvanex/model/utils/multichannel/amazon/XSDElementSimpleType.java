/*
 * Parses the restriction facets of a simple type into fields, with -1 or null meaning a facet was
 * not found, and registers the node by name in the tree's simple types. The constructor names the
 * node, falling back to the parent's name. Unless the generic name is simpleContent, it then
 * registers the node, reads restrictions, gathers characteristics and fires the visitor callbacks.
 * The simpleContent subclass does that work itself. toString and
 * gatherElementSpecificCharacteristics report only the facets that were found.
 */
package co.obvanex.model.utils.multichannel.amazon;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class XSDElementSimpleType extends XSDNode {
	
	/**
	 * Enumeration values in document order, merged from every restriction found below the node.
	 */
	ArrayList<String> restrictList = new ArrayList<String>();
	String pattern = null;
	/**
	 * Numeric facets use -1 for unset. toString prints only values above -1, so a bound such as
	 * minInclusive -5 is left out just like an absent one.
	 */
	int minLength = -1;
	int maxLength = -1;
	int totalDigits = -1;
	int fractionDigits = -1;
	int length = -1;
	
	int minInclusive = -1;
	int maxInclusive = -1;
	int minExclusive = -1;
	
	/**
	 * Attribute nodes declared on a simpleContent extension; the subclass fills this list and this
	 * class leaves it empty.
	 */
	ArrayList<XSDAttribute> additionalTypeElements = new ArrayList<XSDAttribute>();
		
	/**
	 * Joins the set facets as name:value pairs separated by semicolons, in a fixed order. For
	 * example, minLength 1 and maxLength 50 give "minLength:1;maxLength:50", and a type with no
	 * facets gives an empty string.
	 */
	public String toString(){
		
		String outputString = "";
		
		if ( this.minLength > -1 )
			outputString += (outputString.equals("") ? "" : ";") + "minLength:" + this.minLength;
		if ( this.maxLength > -1 )
			outputString += (outputString.equals("") ? "" : ";") + "maxLength:" + this.maxLength;
		if ( this.totalDigits > -1 )
			outputString += (outputString.equals("") ? "" : ";") + "totalDigits:" + this.totalDigits;
		if ( this.fractionDigits > -1 )
			outputString += (outputString.equals("") ? "" : ";") + "fractionDigits:" + this.fractionDigits;
		if ( this.length > -1 )
			outputString += (outputString.equals("") ? "" : ";") + "length:" + this.length;
		if ( this.minInclusive > -1 )
			outputString += (outputString.equals("") ? "" : ";") + "minInclusive:" + this.minInclusive;
		if ( this.maxInclusive > -1 )
			outputString += (outputString.equals("") ? "" : ";") + "maxInclusive:" + this.maxInclusive;
		if ( this.minExclusive > -1 )
			outputString += (outputString.equals("") ? "" : ";") + "minExclusive:" + this.minExclusive;
		if ( ! (this.pattern == null) )
			outputString += (outputString.equals("") ? "" : ";") + "pattern:" + this.pattern;
		if ( this.restrictList.size() > 0 )
			outputString += (outputString.equals("") ? "" : ";") + "restrictList:" + this.restrictList;
		
		return outputString;
	}
	
	/**
	 * Numeric facets and the pattern are stored as strings, while the enumeration list is stored
	 * as the list object itself.
	 */
	public Hashtable<String, Object> gatherElementSpecificCharacteristics(){
		
		Hashtable<String, Object> characteristics = new Hashtable<String, Object>();
		
		if ( !isBlank(this.minLength) )
			characteristics.put("minLength", this.minLength + "");
		if ( !isBlank(this.maxLength) )
			characteristics.put("maxLength", this.maxLength + "");
		if ( !isBlank(this.totalDigits) )
			characteristics.put("totalDigits", this.totalDigits + "");
		if ( !isBlank(this.fractionDigits) )
			characteristics.put("fractionDigits", this.fractionDigits + "");
		if ( !isBlank(this.length) )
			characteristics.put("length", this.length + "");
		if ( !isBlank(this.minInclusive) )
			characteristics.put("minInclusive", this.minInclusive + "");
		if ( !isBlank(this.maxInclusive) )
			characteristics.put("maxInclusive", this.maxInclusive + "");
		if ( !isBlank(this.minExclusive) )
			characteristics.put("minExclusive", this.minExclusive + "");
		if ( !isBlank(this.pattern) )
			characteristics.put("pattern", this.pattern + "");
		if ( !isBlank(this.restrictList) )
			characteristics.put("restrictList", this.restrictList);
		
		return characteristics;
	}
	
	public boolean isDisplayAsComponent() { return false; }
			
	public XSDElementSimpleType(XSDTree xsdTree, Element rootElement, XSDNodeVisitor visitor, String parentName){
		super(xsdTree, rootElement, parentName);
		this.rootName = rootElement.attributeValue("name");
		if (this.rootName == null || this.rootName.trim().equals("")){
			Element rootParentElement = rootElement.getParent();
			this.rootName = rootParentElement.attributeValue("name");
		}
		
		/**
		 * only populate list if we aren't a simple content that already contains restriction data
		 */
		if (!this.getGenericName().equals("simpleContent")) {
			
			// Unconditional put: a later simple type with the same name replaces the earlier one,
			// unlike the complex-type registry, where the first one stays.
			xsdTree.simpleTypes.put(this.rootName, this);
			//get restrictions
			recurseGetRestrictionData(rootElement);
			
			this.characteristics = gatherCharacteristics();
				
			if (visitor != null) {
				visitor.prePopulate(this);
			}
			if (visitor != null) {
				visitor.postPopulate(this);
			}
			
		}
	}
	
	/**
	 * Searches every descendant, so restriction elements at any depth count. Several restrictions
	 * merge into the same fields, and later single-valued facets overwrite earlier ones.
	 */
	void recurseGetRestrictionData(Element rootElement){
		
		List childElements = rootElement.elements();
		for(Iterator iter = childElements.iterator(); iter.hasNext();){
			Element childElement = (Element) iter.next();
			String element = childElement.getName();
			if (element.equals("restriction")){
				
				List restrictElements = childElement.elements();
				for(Iterator iterRstr = restrictElements.iterator(); iterRstr.hasNext();){
					Element restrictElement = (Element) iterRstr.next();
					String restrict = restrictElement.getName();
					if (restrict.equals("minLength")){
						
						// A value that does not parse as an int, such as "1.5" or "abc", resets
						// the facet to -1 even if an earlier restriction had set it.
						try { this.minLength = Integer.parseInt(this.getAttribute(restrictElement, "value") + ""); } catch (Exception e) { this.minLength = -1; }
						
					} else if (restrict.equals("maxLength")){
						
						try { this.maxLength = Integer.parseInt(this.getAttribute(restrictElement, "value") + ""); } catch (Exception e) { this.maxLength = -1; }
						
					} else if (restrict.equals("totalDigits")){
						
						try { this.totalDigits = Integer.parseInt(this.getAttribute(restrictElement, "value") + ""); } catch (Exception e) { this.totalDigits = -1; }
						
					} else if (restrict.equals("fractionDigits")){
						
						try { this.fractionDigits = Integer.parseInt(this.getAttribute(restrictElement, "value") + ""); } catch (Exception e) { this.fractionDigits = -1; }
						
					} else if (restrict.equals("length")){
						
						try { this.length = Integer.parseInt(this.getAttribute(restrictElement, "value") + ""); } catch (Exception e) { this.length = -1; }
						
					} else if (restrict.equals("minInclusive")){
						
						try { this.minInclusive = Integer.parseInt(this.getAttribute(restrictElement, "value") + ""); } catch (Exception e) { this.minInclusive = -1; }
						
					} else if (restrict.equals("maxInclusive")){
						
						try { this.maxInclusive = Integer.parseInt(this.getAttribute(restrictElement, "value") + ""); } catch (Exception e) { this.maxInclusive = -1; }
						
					} else if (restrict.equals("minExclusive")){
						
						try { this.minExclusive = Integer.parseInt(this.getAttribute(restrictElement, "value") + ""); } catch (Exception e) { this.minExclusive = -1; }
						
					} else if (restrict.equals("pattern")){
						
						// Only the last pattern found is kept.
						this.pattern = this.getAttribute(restrictElement, "value");
						
					} else if (restrict.equals("enumeration")){
						
						this.restrictList.add(this.getAttribute(restrictElement, "value"));
						
					} else {
						// Unrecognised facets are reported on stderr and otherwise ignored.
						System.err.println("Unknown restriction type '" + restrict + "' found for XSDElementSimpleType");
					}
				}
			}
								
			recurseGetRestrictionData(childElement);
		}
		
		return;
	}
}
