/*
 * Represents one attribute declaration read from a dom4j XSD element and records its name, type,
 * use and any enumeration or maxLength restrictions found beneath it. The constructor resolves the
 * name, collects restrictions, gathers characteristics and calls the visitor's prePopulate. It
 * then copies the enumeration list of a matching named simple type from the tree and calls
 * postPopulate. Attributes produce no markup of their own and are not shown as UI components.
 */
package co.obvanex.model.utils.multichannel.amazon;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.dom4j.Element;

@SuppressWarnings({"unchecked", "rawtypes"})
public class XSDAttribute extends XSDNode
{
   // Enumeration values in document order; when type names a simple type in the tree, this field
   // is replaced by that type's list object, so both then share one list.
   ArrayList<String> restrictList = new ArrayList<String>();
   // -1 means no maxLength restriction was found or its value did not parse; toString then leaves
   // it out.
   int maxLength = -1;
   String type = null;
   String use = null;
   public static String AMAZON_XSD_ATTRIBUTES_VARIATION_PARENT ="variation-parent";
   public static String AMAZON_XSD_ATTRIBUTES_BASE_PRODUCT ="base-product";
   
   /**
    * Method toString. Lists the set properties of this attribute as name:value pairs separated by ';'.
    *
    * @return String
    */
   @Override
   public String toString()
   {
      String outputString = "";
      if(rootName != null)
      {
         outputString += (outputString.equals("") ? "" : ";") + "rootName:" + rootName;
      }
      if(maxLength > -1)
      {
         outputString += (outputString.equals("") ? "" : ";") + "maxLength:" + maxLength;
      }
      if(use != null)
      {
         outputString += (outputString.equals("") ? "" : ";") + "use:" + use;
      }
      if(restrictList.size() > 0)
      {
         outputString += (outputString.equals("") ? "" : ";") + "restrictList:" + restrictList;
      }
      return outputString;
   }

   @Override
   public Hashtable<String, Object> gatherElementSpecificCharacteristics()
   {
      Hashtable<String, Object> characteristics = new Hashtable<String, Object>();
      // maxLength and use are stored as strings but restrictList as the list object itself, so
      // readers of the map have to cast by key.
      if(!isBlank(maxLength))
      {
         characteristics.put("maxLength", "" + maxLength);
      }
      if(!isBlank(use))
      {
         characteristics.put("use", "" + use);
      }
      if(!isBlank(restrictList))
      {
         characteristics.put("restrictList", restrictList);//returns an object
      }

      return characteristics;
   }

   /**
    * Method isDisplayAsComponent. Whether this node is shown as a component on the UI.
    *
    * @return boolean
    */
   @Override
   public boolean isDisplayAsComponent()
   {
      return false;
   }

   public XSDAttribute(XSDTree xsdTree, Element rootElement, XSDNodeVisitor visitor, String parentName)
   {
      super(xsdTree, rootElement, parentName);
      // The name falls back from the name attribute to ref and then to the tag name, so
      // <xsd:attribute ref="lang"/> gets rootName lang.
      rootName = rootElement.attributeValue("name");
      if(rootName == null || rootName.trim().equals(""))
      {
         rootName = rootElement.attributeValue("ref");
         if(rootName == null || rootName.trim().equals(""))
         {
            rootName = rootElement.getName();
         }
      }
      type = getAttribute(rootElement, "type");
      use = getAttribute(rootElement, "use");
      recurseGetRestrictionData(rootElement);
      // Characteristics are gathered before prePopulate so they exist when it runs, and again
      // after the simple-type copy so the map holds the replaced list.
      characteristics = gatherCharacteristics();
      if(visitor != null)
      {
         visitor.prePopulate(this);
      }

      // A matching simple type replaces, rather than merges with, any enumerations read from this
      // element.
      if(type != null && xsdTree.getSimpleTypes().containsKey(type))
      {
         restrictList = xsdTree.getSimpleTypes().get(type).restrictList;
         characteristics = gatherCharacteristics();
      }
      if(visitor != null)
      {
         visitor.postPopulate(this);
      }

   }

   // Visits every descendant element, not only direct children, so a restriction nested inside a
   // simpleType child is found; enumerations accumulate and a later maxLength overwrites an
   // earlier one.
   void recurseGetRestrictionData(Element rootElement)
   {
      List childElements = rootElement.elements();// elements not child nodes, so we dont get text nodes
      for(Object childElementObj : childElements)
      {
         Element childElement = (Element)childElementObj;
         String element = childElement.getName();
         if(element.equals("restriction"))
         {
            List restrictElements = childElement.elements();
            for(Object restrictElementObj : restrictElements)
            {
               Element restrictElement = (Element)restrictElementObj;
               String restrict = restrictElement.getName();
               if(restrict.equals("enumeration"))
               {
                  restrictList.add(getAttribute(restrictElement, "value"));
               }

               else if(restrict.equals("maxLength"))
               {
                  try{
                  // A missing value attribute becomes the string "null", which fails to parse and
                  // leaves maxLength at -1.
                  maxLength = Integer.parseInt("" + getAttribute(restrictElement, "value"));
                  }
                  catch(Exception erer)
                  {
                	  maxLength = -1;
                  }
               }

               else
               {
                  // Other facets such as pattern or minLength are only reported on stderr and are
                  // not stored.
                  System.err.println("Unknown restriction type '" + restrict + "' found for XSDAttribute");
               }
            }

         }
         recurseGetRestrictionData(childElement);
      }
   }

	@Override
	public String getMCXmlStart()
	{
		   // Both markup methods return empty strings, so an attribute adds nothing to text built
		   // from getMCXmlStart and getMCXmlEnd.
		   return "";
	}

	@Override
	public String getMCXmlEnd()
	{
	      return "";
	}
}
