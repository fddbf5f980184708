package co.obvanex.persistence;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.model.utils.multichannel.AmazonFeed;
import co.obvanex.model.utils.multichannel.AmazonFeedSchemaHelper;
import co.obvanex.ui.backoffice.stockedit.MultiChannelAttributesTabPanel;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Builds the read-only channel attribute values for a product and its parents, and records batch
 * submit results on vendor_article_channel.
 */
public class VendorArticleChannel extends AbstractPersistenceObject {

    // A cache of the mandatory read-only values for amazon for this product.
    public static Hashtable<String,String> mandatoryReadOnlyValuesCache = new Hashtable<String,String>();
    
    // A list of attributes that are in the mandatoryReadOnlyValuesCache, but should not be included in the
    // database save.
    public static ArrayList<String> excludeFromSaveCache = new ArrayList<String>();
   
    /**
     * Takes a comma-separated list of vendor_article_clsfn ids. Empty entries are skipped. A
     * non-numeric entry is logged and skipped, and the rest still run. Each browse node is keyed
     * by the child vendor article id, so two ids mapping to the same article keep the later value.
     * The passed map is changed and returned.
     */
    public static Hashtable<Integer,String> addMandatoryAttributeRecommendedBrowseNodeVaIdValue(final PersistenceManager pm, final String vacIdInlcusionList, final int channelId, Hashtable<Integer,String> attribValuePairs) {

        String[] vacIds = vacIdInlcusionList.split(",");
        for (String vacIdStr:vacIds) {
            try {
                if (vacIdStr != null && ! vacIdStr.equals("")) {
                    int vendorArticleClsfnId = Integer.parseInt(vacIdStr);
                    // String concatenation turns a null category id into the text "null", which is
                    // why the check below rejects "null" as well as empty.
                    String recommendedBrowseNode = ""+AmazonFeed.getChannelSpecificCategoryId(pm, vendorArticleClsfnId, channelId);
                    if (recommendedBrowseNode != null && !recommendedBrowseNode.equals("") && !recommendedBrowseNode.equals("null")) {
                        int vendorArticleId = pm.getVendorArticleClsfn().getChildVendorArticleId(pm, vendorArticleClsfnId);
                        attribValuePairs.put(vendorArticleId, recommendedBrowseNode);
                    }
                }
            }
            catch (NumberFormatException nfe) {
                ExceptionManager.writeToErrorLog(nfe);
            }
        }

        return attribValuePairs;
    }

    public static void cacheMandatoryReadOnlyValues(final PersistenceManager pm, final int vendorArticleClsfnId, final int channelId, final String channelSKUColumns) {

        // This replaces the static cache rather than merging into it.
        mandatoryReadOnlyValuesCache = getMandatoryReadOnlyValues(pm, vendorArticleClsfnId, channelId, channelSKUColumns);

    }

    /**
     * Collects the values the channel feed needs but the user may not edit, starting from the
     * given id and taking in its parents.
     */
    public static Hashtable<String,String> getMandatoryReadOnlyValues(final PersistenceManager pm, final int vendorArticleClsfnId, final int channelId, final String channelSKUColumns) {

        Hashtable<String,String> mandatoryValuesCache = new Hashtable<String,String>();
        // Whether this is a leaf option decides if option descriptions are filled in for the
        // variation components.
        boolean isLeafOption = pm.getVendorArticleClsfn().isLeafOption(pm.getVendorArticleClsfn().getChildVendorArticleId(pm, vendorArticleClsfnId));
        final int parentVacId = pm.getVendorArticleClsfn().getParentProductVacId(vendorArticleClsfnId);
        final boolean hasOptions = pm.getVendorArticleClsfn().hasOptionsVac(vendorArticleClsfnId);
        // VariationTheme is kept out of the save for options under a parent and for standalone
        // products. Parentage is kept out only for standalone products, meaning no options and no
        // parent. This method only appends to the static list.
        if (parentVacId > 0 || (!hasOptions && parentVacId==0)) {
            excludeFromSaveCache.add("VariationTheme");
        }
        if (!hasOptions && parentVacId==0) {
            excludeFromSaveCache.add("Parentage");
        }

        // The original id is passed through so the option walk always starts from the product
        // asked for, whatever level is being read.
        return recurseGetMandatoryReadOnlyValues(pm, vendorArticleClsfnId, channelId, mandatoryValuesCache, false, isLeafOption, vendorArticleClsfnId, channelSKUColumns);
    }

    public static Hashtable<String,String> recurseGetMandatoryReadOnlyValues(final PersistenceManager pm, final int vendorArticleClsfnId, final int channelId, Hashtable<String,String> mandatoryValuesCache, final boolean parentSearch, final boolean isLeafOption, final int origVendorArticleClsfnId, final String channelSKUColumns) {

        final boolean debug = false;
        try {
            if (debug) ExceptionManager.writeToErrorLog("recurseGetMandatoryReadOnlyValues:10");
        
            // Parent levels are walked first, so their values go into the map before this level's.
            // A key set here replaces the parent's value. A key left empty here keeps the
            // inherited one.
            int parentVacId = pm.getVendorArticleClsfn().getParentProductVacId(vendorArticleClsfnId);
            if (parentVacId > 0) {
                recurseGetMandatoryReadOnlyValues(pm, parentVacId, channelId, mandatoryValuesCache, true, isLeafOption, origVendorArticleClsfnId, channelSKUColumns);
            }

            if (debug) ExceptionManager.writeToErrorLog("recurseGetMandatoryReadOnlyValues:20");
        
            // Don't forget to add the attribute-name to the excludeFromSaveCache, as well as highlightColumn list,
            // if it is added below but is editable by the user (such as VariationTheme and Parentage).
            String sql = " select "+channelSKUColumns+" SKU, "+
                         "              case when pva.barcode is null or pva.barcode = '' then va.barcode else pva.barcode end BARCODE, "+
                         "              case when vac.override_short_description is null or vac.override_short_description = '' then va.short_description else vac.override_short_description end TITLE, "+
                         "              substring(bs.blob_item from 1 FOR 1999) DESCRIPTION, "+
                         "              dd.domain_description BRAND, "+
                         "              v.vendor_description MANUFACTURER, "+
                         "              a.weight PACKAGEWEIGHT "+
                         " from vendor_article_clsfn vac "+
                         "          inner join vendor_article va on va.vendor_article_id = vac.vendor_article_id2 "+
                         "          inner join vendor_article pva on pva.vendor_article_id = va.preferred_vendor_article_id "+
                         "          inner join vendor v on v.vendor_id = pva.vendor_id "+
                         "          inner join article a on a.article_id = va.article_id "+
                         "          left outer join domain_data dd on dd.domain_id = pva.brand_domain_id "+
                         "          left outer join blob_storage bs on bs.blob_storage_id = a.full_text_blob_storage_id "+
                         " where vac.vendor_article_clsfn_id = "+vendorArticleClsfnId;

            if (debug) ExceptionManager.writeToErrorLog("recurseGetMandatoryReadOnlyValues:30");

            Statement stmt = null;
            try {
                stmt = pm.getConnection().createStatement();
                if (debug) ExceptionManager.writeToErrorLog("recurseGetMandatoryReadOnlyValues:31");
                ResultSet rs = stmt.executeQuery(sql);
                if (debug) ExceptionManager.writeToErrorLog("recurseGetMandatoryReadOnlyValues:32");
                // Only the first row is used.
                if (rs.next()) {
                    if (debug) ExceptionManager.writeToErrorLog("recurseGetMandatoryReadOnlyValues:33");
                    String sku = rs.getString(1);
                    String barcode = rs.getString(2);
                    String title = rs.getString(3);
                    String description = rs.getString(4);
                    String brand = rs.getString(5);
                    String manufacturer = rs.getString(6);
                    String weight = rs.getString(7);
                    if (debug) ExceptionManager.writeToErrorLog("recurseGetMandatoryReadOnlyValues:34");
                    
                    if (sku != null && ! sku.equals("")) {
                        cacheMandatoryReadOnlyValue(mandatoryValuesCache, "Product.SKU", sku);
                    }
                    if (barcode != null && ! barcode.equals("")) {
                        // Any non-empty barcode is sent as an EAN.
                        cacheMandatoryReadOnlyValue(mandatoryValuesCache, "Product.StandardProductID.Type", "EAN");
                        cacheMandatoryReadOnlyValue(mandatoryValuesCache, "Product.StandardProductID.Value", barcode);
                    }

                    if (debug) ExceptionManager.writeToErrorLog("recurseGetMandatoryReadOnlyValues:35");

                    if (title != null && ! title.equals("")) {
                        cacheMandatoryReadOnlyValue(mandatoryValuesCache, "Product.DescriptionData.Title", title);
                    }
                    if (description != null && ! description.equals("")) {
                        cacheMandatoryReadOnlyValue(mandatoryValuesCache, "Product.DescriptionData.Description", description);
                    }
                    // Fall back to the manufacturer when no brand is set.
                    if (brand == null || brand.equals("")) {
                        brand = manufacturer;
                    }                        
                    if (brand != null && ! brand.equals("")) {
                        cacheMandatoryReadOnlyValue(mandatoryValuesCache, "Product.DescriptionData.Brand", brand);
                    }
                    if (manufacturer != null && ! manufacturer.equals("")) {
                        cacheMandatoryReadOnlyValue(mandatoryValuesCache, "Product.DescriptionData.Manufacturer", manufacturer);
                    }
                    // Weight is only sent in weight carriage mode, and only when it is numeric and
                    // above zero. It is stored with a "||KG" suffix, so "1.5" becomes "1.5||KG".
                    if (weight != null && ! weight.equals("") && pm.getSystemOption().isCarriageModeWeight() && StringHelper.isNumber(weight)) {
                        try {
                            if (Float.parseFloat(weight) > 0) {
                                cacheMandatoryReadOnlyValue(mandatoryValuesCache, "Product.DescriptionData.PackageWeight", weight+"||KG");
                            }
                        }
                        catch (Exception ee) {
                            ee.printStackTrace();
                        }

                    }

                    if (debug) ExceptionManager.writeToErrorLog("recurseGetMandatoryReadOnlyValues:36");

                    int channelVaId = ChannelClsfn.getVendorArticleIdFromChannelId(channelId, pm.getConnection());

                    if (debug) ExceptionManager.writeToErrorLog("recurseGetMandatoryReadOnlyValues:36a");

                    // ProductData is taken from the channel's top-level category name for this
                    // product's parent group, mapped to its variation name.
                    int parentGroupVaId = getParentGroupVaIdForChannel(pm, vendorArticleClsfnId, channelId);

                    if (debug) ExceptionManager.writeToErrorLog("recurseGetMandatoryReadOnlyValues:36b");

                    String topLevelCategory = VendorArticleClsfn.getTopLevelCategoryName(pm.getConnection(), parentGroupVaId, channelVaId);

                    if (debug) ExceptionManager.writeToErrorLog("recurseGetMandatoryReadOnlyValues:36c");

                    String categoryVariationName = AmazonFeedSchemaHelper.getCategorySpecificVariationName(topLevelCategory);

                    if (debug) ExceptionManager.writeToErrorLog("recurseGetMandatoryReadOnlyValues:37");

                    if (categoryVariationName != null && ! categoryVariationName.equals("")) {
                        cacheMandatoryReadOnlyValue(mandatoryValuesCache, "Product.ProductData", categoryVariationName);
                    }

                    if (debug) ExceptionManager.writeToErrorLog("recurseGetMandatoryReadOnlyValues:38");


                }

                if (debug) ExceptionManager.writeToErrorLog("recurseGetMandatoryReadOnlyValues:40");


            }
            catch (Exception ere) {
                ExceptionManager.writeToErrorLog(ere);
                ere.printStackTrace();
            }
            finally {
                try {stmt.close();} catch (Exception e) {}
            }

            if (debug) ExceptionManager.writeToErrorLog("recurseGetMandatoryReadOnlyValues:50");

            System.out.println(">>>>>>parentSearch: "+parentSearch);

            // ProductType is only read from ancestor levels. The starting level's own ProductType
            // attribute is not read here.
            if (parentSearch) {
                
                if (debug) ExceptionManager.writeToErrorLog("recurseGetMandatoryReadOnlyValues:60");

                getVendorArticleChannelValue(pm, mandatoryValuesCache, vendorArticleClsfnId, "ProductType");
            }
            if (debug) ExceptionManager.writeToErrorLog("recurseGetMandatoryReadOnlyValues:70");

            String variationTheme = getVendorArticleChannelValue(pm, mandatoryValuesCache, vendorArticleClsfnId, "VariationTheme");
            if (debug) ExceptionManager.writeToErrorLog("recurseGetMandatoryReadOnlyValues:80");
            boolean hasOptions = pm.getVendorArticleClsfn().hasOptionsVac(vendorArticleClsfnId);
            if (debug) ExceptionManager.writeToErrorLog("recurseGetMandatoryReadOnlyValues:90");
            
            try {
                // The ""+ prefix turns a null id into the text "null", so that literal is treated
                // as no browse node.
                String recommendedBrowseNode = ""+AmazonFeed.getChannelSpecificCategoryId(pm, vendorArticleClsfnId, channelId);
                if (recommendedBrowseNode != null && !recommendedBrowseNode.equals("") && !recommendedBrowseNode.equals("null")) {
                    cacheMandatoryReadOnlyValue(mandatoryValuesCache, "Product.DescriptionData.RecommendedBrowseNode[0]", recommendedBrowseNode);
                }
            }
            catch (Exception ee) {
                ee.printStackTrace();
                if (debug) ExceptionManager.writeToErrorLog(ee);
            }

            if (debug) ExceptionManager.writeToErrorLog("recurseGetMandatoryReadOnlyValues:100");
            

            try {
                String parentage = "child";
                if (hasOptions){
                    parentage = "parent";
                }

                if (debug) ExceptionManager.writeToErrorLog("recurseGetMandatoryReadOnlyValues:110");
                
                // A null map means the value is only returned and nothing is cached.
                String productData = getVendorArticleChannelValue(pm, null, vendorArticleClsfnId, "ProductData");
                // The fallback reads the static cache filled by the last
                // cacheMandatoryReadOnlyValues call, not the map being built in this call.
                if ((productData == null || productData.equals("") || productData.equals("null")) && mandatoryReadOnlyValuesCache.containsKey("Product.ProductData")) {
                    productData = mandatoryReadOnlyValuesCache.get("Product.ProductData");
                }

                if (debug) ExceptionManager.writeToErrorLog("recurseGetMandatoryReadOnlyValues:120");

                // A ProductData of "Home" uses variation-parent and base-product. Every other
                // value, including none, uses parent and child.
                if (productData != null && productData.equals("Home")) {
                    if (hasOptions) {
                        parentage = "variation-parent";
                    }
                    else {
                        parentage = "base-product";
                    }
                }
                else if (hasOptions){
                    parentage = "parent";
                }
                else {
                    parentage = "child";
                }

                if (debug) ExceptionManager.writeToErrorLog("recurseGetMandatoryReadOnlyValues:130");

                // Parentage is always set, even when an earlier step failed to read ProductData.
                cacheMandatoryReadOnlyValue(mandatoryValuesCache, "Parentage", parentage);

                if (debug) ExceptionManager.writeToErrorLog("recurseGetMandatoryReadOnlyValues:140");

                // Attributes set here that the user can edit are highlighted.
                MultiChannelAttributesTabPanel.highlightColumnCache.add("Parentage");
                if (hasOptions) {
                    // Only products with options get VariationTheme highlighted as editable.
                    MultiChannelAttributesTabPanel.highlightColumnCache.add("VariationTheme");
                }

                if (debug) ExceptionManager.writeToErrorLog("recurseGetMandatoryReadOnlyValues:150");

                // Add the option description fields for child products below, walking up from the original
                // vendor_article_clsfn_id one option level per variation component.
                System.out.println("isLeafOption: "+isLeafOption+"   variationTheme: "+variationTheme);
                // Components are taken from last to first. The first one read uses the original
                // option's description, and each earlier one uses the next parent up. For
                // "Size-Color", Color comes from the original option and Size from its parent. For
                // "SizeColor", Size comes from the original option and Color from its parent.
                if (isLeafOption && variationTheme != null && ! variationTheme.equals("")) {
                    String[] variationComponents = null;
                    if (variationTheme.contains("-")) {
                        variationComponents = variationTheme.split("-");
                    } 
                    else if (variationTheme.equals("SizeColor")) {
                        variationComponents = new String[2];
                        variationComponents[0] = "Color";
                        variationComponents[1] = "Size";
                    }
                    else {
                        // A theme without "-" splits into a one-element array holding the whole
                        // theme. Only the original option's description is then used.
                        variationComponents = variationTheme.split("-");
                    }
                    int optionVacId = origVendorArticleClsfnId;
                    for (int i = (variationComponents.length-1) ; i >= 0; i--) {
                        String variationComponent = variationComponents[i];
                        System.out.println(">>>>>>variationComponent: "+variationComponent);
                        MultiChannelAttributesTabPanel.highlightColumnCache.add(variationComponent);
                        String optionDesc = pm.getVendorArticleClsfn().getOptionDesc(optionVacId);
                        System.out.println(">>>>>>optionDesc: "+optionDesc);
                        if (optionDesc != null && ! optionDesc.equals("")) {
                            cacheMandatoryReadOnlyValue(mandatoryValuesCache, variationComponent, optionDesc);
                            System.out.println(">>>>>>optionDesc SET!  mandatoryValuesCache: "+mandatoryValuesCache);
                        }
                        optionVacId = pm.getVendorArticleClsfn().getParentProductVacId(optionVacId);
                    }
                }
                
                if (debug) ExceptionManager.writeToErrorLog("recurseGetMandatoryReadOnlyValues:160");
                
            }
            catch (Exception ee) {
                ExceptionManager.writeToErrorLog(ee);
                ee.printStackTrace();
            }        
        }
        catch (Exception ere) {
            ExceptionManager.writeToErrorLog(ere);
        }

        if (debug) ExceptionManager.writeToErrorLog("recurseGetMandatoryReadOnlyValues:170");
        
        return mandatoryValuesCache;
    }

    private static String getVendorArticleChannelValue(final PersistenceManager pm, Hashtable<String,String> mandatoryValuesCache, int vendorArticleClsfnId, String attribNamePattern) {
        // Search the vendor_article_chan_attribs table for attributes whose name ends with the given pattern,
        // caching each found value and returning the last one.

        String attribName = null;
        String attribValue = null;
        
        PreparedStatement stmt = null;
        try {
            String sql = "select dd.domain_description, mvaca.article_attrib_value from vendor_article_clsfn vac, "+
                         "vendor_article_chan_attribs mvaca inner join domain_data dd on dd.domain_id = mvaca.article_attrib_name and "+
                         "dd.domain_type_domain_id = 80 where vac.vendor_article_id2 = mvaca.vendor_article_id and "+
                         "dd.domain_description like ?"+
                         " and vac.vendor_article_clsfn_id = "+vendorArticleClsfnId;
            System.out.println("sql92338: "+sql);
            stmt = pm.getConnection().prepareStatement(sql);
            // The LIKE pattern matches attribute names ending in "." plus the pattern. For
            // example, "VariationTheme" matches any name ending in ".VariationTheme". A % or _
            // inside the pattern acts as a wildcard.
            stmt.setString(1, "%."+attribNamePattern);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                attribName = rs.getString(1);
                attribValue = rs.getString(2);
                System.out.println("   attribName: "+attribName+"   attribValue: "+attribValue);                        
                // Rows with an empty name or value are skipped when caching, but the last row's
                // value is still what gets returned.
                if (mandatoryValuesCache != null && attribName != null && ! attribName.equals("") && attribValue != null && ! attribValue.equals("")) {
                    cacheMandatoryReadOnlyValue(mandatoryValuesCache, attribName, attribValue);
                }
            }
        }
        catch (Exception ere) {
            ExceptionManager.writeToErrorLog(ere);
            ere.printStackTrace();
        }
        finally {
            try {stmt.close();} catch (Exception e) {}
        }

        // This returns the value of the last row read, which may be null or empty. It is null when
        // no row matches. Without ORDER BY, the row order, and so which value wins, is not fixed.
        return attribValue;
    }

    /**
     * Null values are skipped, so an existing entry is kept. Hashtable does not accept null
     * values. Empty strings are stored.
     */
    public static void cacheMandatoryReadOnlyValue(Hashtable<String,String> mandatoryReadOnlyValuesCache, String attribute, String valueToCache) {

        // Add the value to the cache, if not null.
        if (valueToCache != null) {
            mandatoryReadOnlyValuesCache.put(attribute, valueToCache);
        }
    }

    /**
     * Marks matching rows as failed. It stores the message, sets response_status to 0 and clears
     * last_successful_submit.
     */
    public static void updatePendingBatchItemAsError(final PersistenceManager pm, final int channelId, long batchId, long batchItemId, String errorMessage) {

        PreparedStatement stmt = null;
        try {
            String sql = "update vendor_article_channel vac "+
                         "   set vac.last_submit_status = ?, "+
                         "       vac.response_status = "+0+", "+
                         "       vac.last_successful_submit = null "+
                         " where vac.batch_id = "+batchId+(batchItemId > 0 ? " and vac.batch_item_id = "+batchItemId : "")+
                         " and vac.channel_id = "+channelId;
            System.out.println("sql153312: "+sql);
            
            stmt = pm.getConnection().prepareStatement(sql);
            // Apostrophes are stripped from the message before it is stored.
            stmt.setString(1, errorMessage.replace("'", ""));
            stmt.executeUpdate();
            // The change is committed here. On failure it is rolled back and the error is logged,
            // not thrown.
            pm.commit();
        }
        catch (Exception er) {
            try {pm.rollback();} catch (Exception e) {}
            ExceptionManager.writeToErrorLog(er);
            er.printStackTrace();
        }
        finally {
            try {stmt.close();} catch (Exception e) {}
        }

    }
    
    /**
     * Stores the message only. response_status and last_successful_submit are left as they were.
     * Rows are matched the same way as in updatePendingBatchItemAsError.
     */
    public static void updatePendingBatchItemAsWarning(final PersistenceManager pm, final int channelId, long batchId, long batchItemId, String errorMessage) {

        PreparedStatement stmt = null;
        try {
            String sql = "update vendor_article_channel vac "+
                         "   set vac.last_submit_status = ? "+
                         " where vac.batch_id = "+batchId+(batchItemId > 0 ? " and vac.batch_item_id = "+batchItemId : "")+
                         " and vac.channel_id = "+channelId;
            System.out.println("sql1533124: "+sql);
            
            stmt = pm.getConnection().prepareStatement(sql);
            stmt.setString(1, errorMessage.replace("'", ""));
            stmt.executeUpdate();
            pm.commit();
        }
        catch (Exception er) {
            try {pm.rollback();} catch (Exception e) {}
            ExceptionManager.writeToErrorLog(er);
            er.printStackTrace();
        }
        finally {
            try {stmt.close();} catch (Exception e) {}
        }

    }

    
    
}
