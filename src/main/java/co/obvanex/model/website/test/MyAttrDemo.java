/*
 * Declares fields for an API context, logging, a category id, a site code, category arrays and
 * attribute sets, but every constructor and method throws java.lang.Error as soon as it is called.
 * Since the only constructor throws, no instance can be created, so the instance methods and
 * private helpers cannot be reached. Only the static field and static main are usable without an
 * instance, and main throws too. Because Error is not an Exception, callers' catch (Exception)
 * blocks do not intercept these failures.
 */
package co.obvanex.model.website.test;

import com.ebay.sdk.ApiContext;
import com.ebay.sdk.ApiLogging;
import com.ebay.soap.eBLBaseComponents.CategoryType;
import com.ebay.soap.eBLBaseComponents.SiteCodeType;

import java.util.Map;

import unnamed.AttributeSet;
import unnamed.IAttributesMaster;
import unnamed.ICategoryCSProvider;
import unnamed.ProductFinderMaster;

public class MyAttrDemo {

    /**
     * Public static, so it is shared by all code and readable without an instance; nothing in this
     * class assigns it.
     */
    public static ApiContext apiContext;
    private ApiLogging logging;
    private String catId;
    private SiteCodeType site;
    private CategoryType cats[];
    /**
     * Public instance field, reachable only through an instance, which the throwing constructor
     * never yields.
     */
    public IAttributesMaster attrMaster;
    private AttributeSet siteWideAttrSets[];
    
    public MyAttrDemo() {
        // Construction always ends here with an Error carrying a fixed multi-line message, so new
        // MyAttrDemo() never returns an object.
        throw new Error("Unresolved compilation problems: \n\tThe import com.ebay.sdk.attributes cannot be resolved\n\tThe import com.ebay.sdk.attributes cannot be resolved\n\tThe import com.ebay.sdk.attributes cannot be resolved\n\tThe import com.ebay.sdk.attributes cannot be resolved\n\tThe import com.ebay.sdk.attributes cannot be resolved\n\tThe import com.ebay.sdk.attributes cannot be resolved\n\tThe import com.ebay.sdk.attributes cannot be resolved\n\tThe import com.ebay.sdk.attributes cannot be resolved\n\tThe import com.ebay.sdk.attributes cannot be resolved\n\tThe import com.ebay.sdk.attributes cannot be resolved\n\tThe import com.ebay.sdk.attributes cannot be resolved\n\tThe import com.ebay.sdk.attributes cannot be resolved\n\tThe import com.ebay.sdk.helper cannot be resolved\n\tIAttributesMaster cannot be resolved to a type\n\tAttributeSet cannot be resolved to a type\n\tIAttributesMaster cannot be resolved to a type\n\tIAttributesMaster cannot be resolved to a type\n\tAttributesMaster cannot be resolved to a type\n\tIAttributesXmlProvider cannot be resolved to a type\n\tAttributesXmlDownloader cannot be resolved to a type\n\tIAttributesXslProvider cannot be resolved to a type\n\tAttributesXslDownloader cannot be resolved to a type\n\tICategoryCSProvider cannot be resolved to a type\n\tCategoryCSDownloader cannot be resolved to a type\n\tProductFinderMaster cannot be resolved to a type\n\tProductFinderMaster cannot be resolved to a type\n\tProductFinderMaster cannot be resolved to a type\n\tProductFinderXmlDownloader cannot be resolved to a type\n\tProductFinderXmlDownloader cannot be resolved to a type\n\tProductFinderXslDownloader cannot be resolved to a type\n\tProductFinderXslDownloader cannot be resolved to a type\n\tCategoriesDownloader cannot be resolved to a type\n\tCategoriesDownloader cannot be resolved to a type\n\tICategoryCSProvider cannot be resolved to a type\n\tIAttributesMaster cannot be resolved to a type\n\tThe method createAttributeMaster(ApiContext) from the type MyAttrDemo refers to the missing type IAttributesMaster\n\tIAttributesMaster cannot be resolved to a type\n\tProductFinderMaster cannot be resolved to a type\n\tThe method createProductFinderMaster(ApiContext) from the type MyAttrDemo refers to the missing type ProductFinderMaster\n\tIAttributesMaster cannot be resolved to a type\n\tAttributeSet cannot be resolved to a type\n\tIAttributesMaster cannot be resolved to a type\n\tAttributeSet cannot be resolved to a type\n\tIAttributesMaster cannot be resolved to a type\n\tAttributeSet cannot be resolved to a type\n\tIAttributesMaster cannot be resolved to a type\n\tAttributeSet cannot be resolved to a type\n\tIAttributesMaster cannot be resolved to a type\n");
    }
    
    /**
     * Would return an ApiContext but throws an Error with a nearly empty message instead, and the
     * static apiContext field is left untouched.
     */
    private ApiContext init() {
        throw new Error("Unresolved compilation problem: \n");
    }
    
    /**
     * Declares throws Exception, yet all it can raise is an Error, which a catch (Exception)
     * around the call would not catch. As a private instance method it is unreachable anyway.
     */
    private IAttributesMaster createAttributeMaster(ApiContext asn) throws Exception
    {
        throw new Error("Unresolved compilation problems: \n\tIAttributesMaster cannot be resolved to a type\n\tIAttributesMaster cannot be resolved to a type\n\tAttributesMaster cannot be resolved to a type\n\tIAttributesXmlProvider cannot be resolved to a type\n\tAttributesXmlDownloader cannot be resolved to a type\n\tIAttributesXslProvider cannot be resolved to a type\n\tAttributesXslDownloader cannot be resolved to a type\n\tICategoryCSProvider cannot be resolved to a type\n\tCategoryCSDownloader cannot be resolved to a type\n");
    }
    
    private ProductFinderMaster createProductFinderMaster(ApiContext asn) throws Exception
    {
        throw new Error("Unresolved compilation problems: \n\tProductFinderMaster cannot be resolved to a type\n\tProductFinderMaster cannot be resolved to a type\n\tProductFinderMaster cannot be resolved to a type\n\tProductFinderXmlDownloader cannot be resolved to a type\n\tProductFinderXmlDownloader cannot be resolved to a type\n\tProductFinderXslDownloader cannot be resolved to a type\n\tProductFinderXslDownloader cannot be resolved to a type\n");
    }
    
    /**
     * The declared Map of categories keyed by String is never built, because the call ends in an
     * Error.
     */
    private Map<String, CategoryType> getAllCategories() throws Exception
    {
        throw new Error("Unresolved compilation problems: \n\tCategoriesDownloader cannot be resolved to a type\n\tCategoriesDownloader cannot be resolved to a type\n");
    }

    /**
     * Both arguments are ignored, since the Error is thrown before either is read.
     */
    private CategoryType[] getCategoryCS(ICategoryCSProvider catCSProvider, String catId) throws Exception
    {
        throw new Error("Unresolved compilation problem: \n\tICategoryCSProvider cannot be resolved to a type\n");
    }
    
    /**
     * Behaves like the other private helpers: it throws an Error on entry and returns nothing.
     */
    private void attr_demo() throws Exception
    {
        throw new Error("Unresolved compilation problems: \n\tIAttributesMaster cannot be resolved to a type\n\tThe method createAttributeMaster(ApiContext) from the type MyAttrDemo refers to the missing type IAttributesMaster\n\tIAttributesMaster cannot be resolved to a type\n\tProductFinderMaster cannot be resolved to a type\n\tThe method createProductFinderMaster(ApiContext) from the type MyAttrDemo refers to the missing type ProductFinderMaster\n\tIAttributesMaster cannot be resolved to a type\n\tAttributeSet cannot be resolved to a type\n\tIAttributesMaster cannot be resolved to a type\n\tAttributeSet cannot be resolved to a type\n\tIAttributesMaster cannot be resolved to a type\n\tAttributeSet cannot be resolved to a type\n\tIAttributesMaster cannot be resolved to a type\n\tAttributeSet cannot be resolved to a type\n\tIAttributesMaster cannot be resolved to a type\n");
    }

    /**
     * The accessor pairs for catId and site never read or write their fields. Each one throws
     * before touching them, so the private fields keep their default null.
     */
    public void setCatId(String catId)
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    public String getCatId()
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    public void setSite(SiteCodeType site)
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    public SiteCodeType getSite()
    {
        throw new Error("Unresolved compilation problem: \n");
    }
    
    /**
     * Running the class from the command line fails at once with an Error, and args is ignored.
     */
    public static void main(String[] args) {
        throw new Error("Unresolved compilation problem: \n");
    }

}
