/*
 * Resolves Amazon product category names to their schema file names and loads schema files into
 * XSDTree structures with dom4j. getCategorySpecificVariationXsd is the single lookup behind the
 * two shorter overloads. It either prefixes file names with one of the base URL constants or, for
 * jar resource names, drops the prefix and the .xsd suffix. readXsd parses a local file and hands
 * its root element to XSDElement. main loads the base schema, clones that tree, and reads the
 * product schema into the clone while printing each node.
 */
package co.obvanex.model.utils.multichannel;

import co.obvanex.model.utils.multichannel.amazon.XSDElement;
import co.obvanex.model.utils.multichannel.amazon.XSDNode;
import co.obvanex.model.utils.multichannel.amazon.XSDNodeVisitor;
import co.obvanex.model.utils.multichannel.amazon.XSDTree;

import java.io.File;
import java.util.Hashtable;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class AmazonFeedSchemaHelper {
	public static final String XSD_BASE_URL="https://images-na.ssl-images-amazon.com/images/G/01/rainier/help/xsd/release_1_9/";
	public static final String XSD_BASE_URL_ALT="https://images-na.ssl-images-amazon.com/images/G/01/ranier/help/xsd/";
 
	public static String getCategorySpecificVariationName(String category){
		return getCategorySpecificVariationXsd(category, null, true);
	}	
	public static String getCategorySpecificVariationXsd(String category){
		return getCategorySpecificVariationXsd(category,null, false);
	}
	
	public static String getCategorySpecificVariationXsd(String category, String subcategory, boolean jarResourceName){
		String base=XSD_BASE_URL;
		String altbase=XSD_BASE_URL_ALT;
		// Jar resource names carry no base prefix; otherwise Apparel alone uses XSD_BASE_URL_ALT.
		if (jarResourceName){
			base="";
			altbase="";
		}
		String catVarAuto = base+"AutoAccessory.xsd";
		String catVarApparel = altbase+"Clothing.xsd";
		String catVarConsEleXsd = base+"CE.xsd";
		String catVarBeauty =  base+"Beauty.xsd";
		String catVarCaemraXsd = base+"CameraPhoto.xsd";
		String catVarHealth = base+"Health.xsd";
		String catVarHome = base+"Home.xsd";
		String catVarHomeImp = base+"HomeImprovement.xsd";
		String catVarJew = base+"Jewelry.xsd";
		String catVarLumniares=base+"Lighting.xsd";
		String catVarMusInst=base+"MusicalInstruments.xsd";
		String catVarOfficeProd=base+"Office.xsd";
		String catVarPetSupXsd=base+"PetSupplies.xsd";
		String catVarShoeBagEyeXsd=base+"ProductClothing.xsd";
		String catVarSport=base+"Sports.xsd";
		String catVarToolsXsd=base+"Tools.xsd";
		String catVarToysAndBaby=base+"ToysBaby.xsd";
		String catVarWireless=base+"Wireless.xsd";
		
		// The table is rebuilt on every call, and several names share one file: Baby and Toys;
		// Jewelry and Watches; Shoes & Accessories, Sunglasses and Handbags.
		Hashtable<String,String> ht=new Hashtable<String,String>();
		ht.put("Automotive", catVarAuto);
		ht.put("Apparel", catVarApparel );
		ht.put("Baby", catVarToysAndBaby);
		ht.put("Beauty", catVarBeauty);
		ht.put("Electronics", catVarConsEleXsd);
		ht.put("Health & Personal Care", catVarHealth);
		ht.put("Home & Garden", catVarHome);
		ht.put("Home Improvement", catVarHomeImp);
		ht.put("Jewelry", catVarJew);
		ht.put("Lighting", catVarLumniares);
		ht.put("Office", catVarOfficeProd);
		ht.put("Musical Instruments", catVarMusInst);
		ht.put("Shoes & Accessories", catVarShoeBagEyeXsd);
		ht.put("Sports", catVarSport);
		ht.put("Toys", catVarToysAndBaby);
		ht.put("Watches", catVarJew);
		ht.put("Pets & Wildlife", catVarPetSupXsd); 
		ht.put("Photography", catVarCaemraXsd);
		ht.put("Sunglasses", catVarShoeBagEyeXsd);
		ht.put("Handbags", catVarShoeBagEyeXsd);
		ht.put("Wireless", catVarWireless);
		// A known subcategory takes priority and is returned as it is, without the jar-name suffix
		// stripping below.
		if (subcategory!=null && ht.containsKey(subcategory)){
			return ht.get(subcategory);
		}
		if (jarResourceName){
			String jarName="";
			try{
				// For Toys this yields ToysBaby. For an unknown category, get returns null, the
				// replace call throws NullPointerException, and the catch leaves the empty name.
				jarName=(ht.get(category)).replace(".xsd", ""); //unknown category gives an empty name
			} catch (Exception e){
				
			}
			return jarName;
		} 
		// An unknown category gives null here.
		return ht.get(category);
		 
	}
	

	public static XSDElement readXsd(XSDTree xsdTree,String xsdUrl,XSDNodeVisitor xsdNodeVisitor){ 
		Document doc=null;
		XSDElement rootElement=null;
		// xsdUrl is read as a local file path, relative to the working directory.
		File xsdFile = new File(xsdUrl);
        try {

            SAXReader reader = new SAXReader();            
            doc = reader.read(xsdFile);
            Element root = doc.getRootElement(); 
            // The returned element is built without a visitor. A second XSDElement, given the
            // visitor and an empty string, follows and is not kept. If that second one throws, the
            // first is still returned; if parsing fails, null is returned.
            rootElement = new XSDElement(xsdTree, root, null, null);
             new XSDElement(xsdTree, root, xsdNodeVisitor, "");
        } catch (Exception e) {
                e.printStackTrace();
        }
        return rootElement;
	}
	public static void main(String[] args){
		XSDTree xsdBaseTree=new XSDTree();
		readXsd(xsdBaseTree, "formats/channels/Amazon/xsd/amzn-base.xsd", null);
		XSDTree xsdTree=xsdBaseTree.clone(); 
		// Product.xsd is read into the clone of the base tree, with a visitor that prints each
		// node's start markup before and its end markup after it is populated.
		readXsd(xsdTree, "formats/channels/Amazon/xsd/Product.xsd",new XSDNodeVisitor(){
			@Override
			public void prePopulate(XSDNode xsdNode) {
				System.out.print(xsdNode.getMCXmlStart());
			}

			@Override
			public void postPopulate(XSDNode xsdNode) {
				System.out.print(xsdNode.getMCXmlEnd());				
			}});		
		System.out.println("xsdTree:simpleTypes: "+xsdTree.getSimpleTypes());
		System.out.println("xsdTree:complexTypes: "+xsdTree.getComplexTypes());
		System.out.println("xsdTree:unrecognisedNodes: "+xsdTree.getUnrecognisedNodes());
		
		
	}
	
}
