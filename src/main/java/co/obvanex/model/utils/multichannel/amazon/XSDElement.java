/*
 * Represents one XSD element declaration read from a dom4j element, builds its subtree of child
 * nodes, and emits indented start and end markup for it. The constructor resolves the name, parses
 * minOccurs, maxOccurs, value and type, and gathers characteristics. It then records mandatory
 * fields in the UI panel's shared highlight cache, calls prePopulate, walks children and calls
 * postPopulate. An element with inline child elements walks those; one with none takes its
 * children from a complex type in the tree, matched by type or else by its generic name.
 */
package co.obvanex.model.utils.multichannel.amazon;

import co.obvanex.ui.backoffice.stockedit.MultiChannelAttributesTabPanel;

import java.util.Hashtable;

import org.dom4j.Element;

@SuppressWarnings({"unchecked", "rawtypes"})
public class XSDElement extends XSDNode
{
   // -1 marks a value that was not set or did not parse; toString skips it.
   int minOccurs = -1;
   int maxOccurs = -1;
   String value = null;
   String type = null;

   /**
    * Method toString. Lists the set properties of this element as name:value pairs separated by ';'.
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

      if(minOccurs > -1)
      {
         outputString += (outputString.equals("") ? "" : ";") + "minOccurs:" + minOccurs;
      }
      if(maxOccurs > -1)
      {
         outputString += (outputString.equals("") ? "" : ";") + "maxOccurs:" + maxOccurs;
      }
      if(value != null)
      {
         outputString += (outputString.equals("") ? "" : ";") + "value:" + value;
      }
      if(type != null)
      {
         outputString += (outputString.equals("") ? "" : ";") + "type:" + type;
      }
      return outputString;
   }

   @Override
   public Hashtable<String, Object> gatherElementSpecificCharacteristics()
   {
      Hashtable<String, Object> characteristics = new Hashtable<String, Object>();
      if(!isBlank(minOccurs))
      {
         characteristics.put("minOccurs", "" + minOccurs);
      }
      if(!isBlank(maxOccurs))
      {
         characteristics.put("maxOccurs", "" + maxOccurs);
      }
      if(!isBlank(value))
      {
         characteristics.put("value", value);
      }
      if(!isBlank(type))
      {
         characteristics.put("type", type);
      }
      // A simple type named like this element is merged in last, so its keys override the same
      // keys set above.
      if(xsdTree.getSimpleTypes().containsKey(getGenericName()))
      {
         characteristics.putAll(xsdTree.getSimpleTypes().get(getGenericName()).getCharacteristics());
      }

      return characteristics;
   }

   /**
    * Method isDisplayAsComponent. Whether this node is shown as a component on the UI; the schema root is not.
    *
    * @return boolean
    */
   @Override
   public boolean isDisplayAsComponent()
   {
      return !getGenericName().equals("schema");
   }

   public XSDElement(XSDTree xsdTree, Element rootElement, XSDNodeVisitor visitor, String parentName)
   {
      super(xsdTree, rootElement, parentName);
      // The name falls back from the name attribute to ref and then to the tag name.
      rootName = rootElement.attributeValue("name");
      if(rootName == null || rootName.trim().equals(""))
      {
         rootName = rootElement.attributeValue("ref");
         if(rootName == null || rootName.trim().equals(""))
         {
            rootName = rootElement.getName();
         }
      }

      try
      {
         // Any failure to read or parse minOccurs defaults it to 1, the XSD default.
         minOccurs = Integer.parseInt("" + getAttribute(rootElement, "minOccurs").trim());
      }
      catch(Exception ere)
      {
         minOccurs = 1;
      }

      try
      {
         // "unbounded" is stored as 999; a missing attribute becomes the string "null", which
         // fails to parse and leaves -1, so an absent maxOccurs is treated as not a collection.
         if(("" + getAttribute(rootElement, "maxOccurs")).equals("unbounded"))
         {
            maxOccurs = 999;
         }
         else
         {
            maxOccurs = Integer.parseInt("" + getAttribute(rootElement, "maxOccurs"));
         }
      }
      catch(Exception ere)
      {
    	  maxOccurs = -1;
      }

      value = getAttribute(rootElement, "value");

      type = getAttribute(rootElement, "type");

      characteristics = gatherCharacteristics();

      // minOccurs above 0, including the defaulted 1, counts as mandatory; names under sequence.
      // or schema. are schema structure rather than fields.
      if(minOccurs > 0 &&                  // field is mandatory
    	 getFullName() != null &&          // has a full name
		 !getFullName().equals("")  &&     // has a full name
		 !(getFullName().startsWith("sequence."))
		 && !(getFullName().startsWith("schema."))) // includes a field, not meta structure
      {
		  // A mandatory element with full name Product.Title and maxOccurs 999 is cached as
		  // Product.Title[0]; with maxOccurs 1 or -1 it is cached as Product.Title.
		  String name = getFullName() + (maxOccurs > 1 ? "[0]" : ""); // collections have [0] appended to the first item

		  if(!MultiChannelAttributesTabPanel.highlightColumnCache.contains(name)) // prevent duplicates
		  {
			  MultiChannelAttributesTabPanel.highlightColumnCache.add(name);
		  }
	}

      if(visitor != null)
      {
         visitor.prePopulate(this);
      }

      // if this is just an alias to the complextype definition, walk the complexType's child sequence
      if(rootElement.elements().size() == 0)
      {
          // type is checked before the generic name, so a type reference takes precedence over a
          // complex type that shares the element's name.
          if(type != null && !type.trim().equals("") && xsdTree.getComplexTypes().containsKey(type))
          {
             XSDElementComplexType typeComplexType = xsdTree.getComplexTypes().get(type);
             // The complex type is taken out of the map while its children are walked, so a nested
             // element referring to the same type does not expand it again; it is put back
             // afterwards for other elements.
             xsdTree.getComplexTypes().remove(type);
             elements = walkChildren(typeComplexType.rootElement, visitor, parentName);
             xsdTree.getComplexTypes().put(type, typeComplexType);
          }
          else if(xsdTree.getComplexTypes().containsKey(getGenericName()))
          {
              String typeName = getGenericName();
              XSDElementComplexType nodeComplexType =xsdTree.getComplexTypes().get(typeName);
              xsdTree.getComplexTypes().remove(typeName);
              elements = walkChildren(nodeComplexType.rootElement, visitor, parentName);
              xsdTree.getComplexTypes().put(typeName,nodeComplexType);
          }
       
      
      }
     
      // if it has child elements - listed in this element
      if(rootElement.elements().size() > 0)
      {
         // This branch and the complex-type branch above are exclusive on child count, so elements
         // is set by at most one of them.
         elements = walkChildren(rootElement, visitor, parentName);
      }


      if(visitor != null)
      {
         visitor.postPopulate(this);
      }
   }
   
   @Override
   public String getMCXmlStart()
	{
		   // The schema root emits no markup, so generated text starts at its children.
		   if(getGenericName().equals("schema"))
		   {
			   return "";
		   }
		   String outputString = "";
		   outputString = getIndent() + "<" + getGenericName()+">";
		   outputString += "\n";
		   return outputString ;
	}

	@Override
	public String getMCXmlEnd()
	{
	      String outputString = "";
		   if(getGenericName().equals("schema"))
		   {
			   return "";
		   }
	      // The string form of getCharacteristics() is placed before the closing tag, so it ends
	      // up as text inside the element.
	      outputString = getIndent() + getCharacteristics() +"</" + getGenericName() +">\n";

	      return outputString;
	}

}
