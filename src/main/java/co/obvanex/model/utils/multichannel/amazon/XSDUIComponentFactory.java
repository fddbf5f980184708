/*
 * Turns parsed XSD schema nodes into Swing form widgets for editing one vendor article's channel
 * attributes, and holds fixed field-path lists and heading maps used around that form.
 * buildUIComponent reads a node's characteristics, picks an element type id (combo, date, text,
 * attribute pair, boolean, or header for non-leaf nodes) and dispatches to a create*Pane helper.
 * Each helper builds a label plus input widgets, fills them from the saved or suggested value
 * returned by MultiChannelFeedAdapter, and wraps each widget in a
 * MultiChannelAttributeUIComponent. Results go into the caller's productsXmlElementsMap, keyed by
 * element path and then by type id as a string. productsXmlElementsOrder keeps the render order,
 * so one map and one order list must be shared by every node of a form.
 */
package co.obvanex.model.utils.multichannel.amazon;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.model.utils.multichannel.MultiChannelFeedAdapter;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.VendorArticleChannel;
import co.obvanex.ui.backoffice.BOFrame;
import co.obvanex.ui.backoffice.BOInternalFrame;
import co.obvanex.ui.backoffice.stockedit.MultiChannelAttributeUIComponent;
import co.obvanex.ui.backoffice.stockedit.MultiChannelAttributeUIElement;
import co.obvanex.ui.utils.DatePanel;
import co.obvanex.ui.utils.combo.ComboTablePanel;

import java.awt.Color;
import java.awt.Dimension;
import java.beans.PropertyChangeListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * <p>This (XSDUIComponentFactory) class builds, creates and renders the
 * Desktop Java UI of an Amazon item.</p>
 */
public class XSDUIComponentFactory {

    /**
     * Dotted element paths, rooted at "Product", marked as essential parameters. Static fields are
     * initialised in textual order, which is safe here because each builder uses only local
     * variables.
     */
    public static final ArrayList<String> ESSENTIALS_INCLUSION_LIST
            = buildIncludeExcludeList();
    /**
     * Element path to heading text; for example "Product.ProductData" maps to the heading "Product
     * Type".
     */
    public static final Hashtable<String, String> INJECT_HEADING_LIST
            = buildInjectHeadingList();
    /**
     * Element path to a heading that takes the place of that element's own heading; it holds a
     * single entry, for "Product.StandardProductID".
     */
    public static final Hashtable<String, String> REPLACEMENT_HEADING_LIST
            = buildReplacementHeadingList();
    /**
     * Inventory paths to include and to exclude. They are separate lists, and none of their
     * entries appear in both.
     */
    public static final ArrayList<String> INVENTORY_INCLUSION_LIST = buildInventoryIncludeList();
    public static final ArrayList<String> INVENTORY_EXCLUSION_LIST = buildInventoryExcludeList();
    
    /**
     * Product data name to category schema name, for example "SoftwareVideoGames" to "SWVG".
     */
    public static final Hashtable<String, String> PRODUCT_DATA_NAME_TO_CATEGORY_XSD_NAME
            = buildProductDataNameToCategoryXSDName();
    
    /**
     * Preferred and maximum widths, in pixels, for the field labels of the combo, text, date and
     * boolean panes. These are public and not final, so a change affects only labels built after
     * it.
     */
    public static int LABEL_WIDTH_PREFERRED = 100;
    public static int LABEL_WIDTH_MAX = 145;


    /**
     * Build an include / exclude list of essential parameters.
     *
     * @return the XSD include / exclude list.
     */
    public static ArrayList<String> buildIncludeExcludeList() {
        // Each call returns a new mutable list, so the shared static field is the only instance
        // that other code sees through this class.
        ArrayList<String> includeExcludeList = new ArrayList<String>();

        includeExcludeList.add("Product.SKU");
        includeExcludeList.add("Product.StandardProductID");
        includeExcludeList.add("Product.StandardProductID.Type");
        includeExcludeList.add("Product.StandardProductID.Value");
        includeExcludeList.add("Product.DescriptionData.BulletPoint");
        includeExcludeList.add("Product.DescriptionData.SearchTerms");
        includeExcludeList.add("Product.DescriptionData.Title");
        includeExcludeList.add("Product.DescriptionData.Description");
        includeExcludeList.add("Product.DescriptionData.Brand");
        includeExcludeList.add("Product.DescriptionData.Designer");
        includeExcludeList.add("Product.DescriptionData.Manufacturer");
        includeExcludeList.add("Product.DescriptionData.MfrPartNumber");
        includeExcludeList.add("Product.DescriptionData.RecommendedBrowseNode");

        return includeExcludeList;
    }

    /**
     * Build a map of element names to the headings injected before them.
     *
     * @return the heading injection map.
     */
    public static Hashtable<String, String> buildInjectHeadingList() {
        // Keys are full dotted element paths, the same form that XSDNode.getFullName produces in
        // buildUIComponent.
        Hashtable<String, String> injustHeadingList = new Hashtable<String, String>();
        
        injustHeadingList.put("Product.SKU", "Unique Article Code");
        injustHeadingList.put("Product.DescriptionData.Title", "DescriptionData");
        injustHeadingList.put("Product.ProductData", "Product Type");
        injustHeadingList.put("Product.ProductTaxCode", "Product");

        return injustHeadingList;
    }
    
    /**
     * Build a map of element names to replacement headings.
     *
     * @return the heading replacement map.
     */
    public static Hashtable<String, String> buildReplacementHeadingList() {
        Hashtable<String, String> replacementHeadingList = new Hashtable<String, String>();
        
        replacementHeadingList.put("Product.StandardProductID", "Barcode Identification");

        return replacementHeadingList;
    }
    
    /**
     * Build a category map.
     *
     * @return a category map.
     */
    public static Hashtable<String, String> buildProductDataNameToCategoryXSDName() {
        // Hashtable rejects null keys and values, so lookups in this map fail with an exception on
        // a null name rather than returning null.
        Hashtable<String, String> productDataNameToCategoryXSDName = new Hashtable<String, String>();
        
        productDataNameToCategoryXSDName.put("Clothing", "ProductClothing");
        productDataNameToCategoryXSDName.put("SoftwareVideoGames", "SWVG");
        
        return productDataNameToCategoryXSDName;
    }
    
    /**
     * Invetory exclude fields.
     *
     * @return the Inventory exclude fields list.
     */
    public static  ArrayList<String> buildInventoryExcludeList() {
        // Both inventory builders return fresh lists, and each is called only once, from the
        // static field initialisers.
        ArrayList<String> inventoryExcludeList = new ArrayList<String>();
        
        inventoryExcludeList.add("Inventory.SKU");
        inventoryExcludeList.add("Inventory.RestockDate");
        
        return inventoryExcludeList;
    }
    
    /**
     * Invetory include fields.
     *
     * @return the Inventory include fields.
     */
    public static  ArrayList<String> buildInventoryIncludeList() {
        ArrayList<String> inventoryIncludeList = new ArrayList<String>();

        inventoryIncludeList.add("Inventory.FulfillmentCenterID");
        inventoryIncludeList.add("Inventory.FulfillmentLatency");
        inventoryIncludeList.add("Inventory.SwitchFulfillmentTo");
        
        return inventoryIncludeList;
    }

    /**
     * <p>The CheckBoxMap is used to build groups of JCheckboxes, together with
     * two values:</p>
     * <ul><li>How many boxes may be selected at most. See getMaxOccurs().</li>
     *     <li>How many boxes were selected. See getNumOfSelectedCheckBox()</li></ul>
     */
    public static class CheckBoxMap extends HashMap<Integer, JCheckBox> {

        /**
         * Upper bound on ticked boxes, enforced by the change listener attached in
         * createCheckBoxPane.
         */
        private int maxOccurs;

        /**
         * <p>CheckBoxMap constructor.</p>
         *
         * @param maxOccurs the maximum number of boxes that may be selected.
         */
        public CheckBoxMap(int maxOccurs) {
            this.maxOccurs = maxOccurs;
        }

        /**
         * Maximum occurrences of particular element.
         *
         * @return the maximum number of selectable boxes.
         */
        public int getMaxOccurs() {
            return this.maxOccurs;
        }

        /**
         * Number of selected checkboxes in the map (groups that may be
         * confirmed with tick boxes).
         *
         * @return the number of selected boxes.
         */
        public int getNumOfSelectedCheckBox() {
            // Counts ticked boxes by looking up keys 1 to size() in turn, so the map's keys must
            // be exactly the consecutive integers starting at 1. With keys 1, 2 and 3 and boxes 1
            // and 3 ticked, the result is 2.
            int count = 0;
            for (int i = 0; i < size(); i++) {
                // A missing key in that range makes get return null, and the isSelected call then
                // throws NullPointerException.
                if (get(i + 1).isSelected()) {
                    count++;
                }
            }
            return count;
        }
    }

    /**
     * Build an XSD UI component.
     *
     * @param pm PersistenceManager
     * @param node XSDNode
     * @param vendorArticleId the vendor article id
     * @param vendorArticleClsfnId the vendor article classification id
     * @param channelId the channel id
     * @param isAllowSuggestions flag for inclusion of suggestion
     * @param productsXmlElementsMap a map to hold all ui component. Given in xsd generation tree order, this is the map for any field in the tree.
     * @param productsXmlElementsOrder the string array for the order of rendered field of the ui form
     * @param comboPropertyChangeListener the listener to handle combo list event, used to link two related combo list.
     * @return a MultiChannelAttributeUIComponent vector with the created components
     */
    public static Vector<MultiChannelAttributeUIComponent> buildUIComponent(
            PersistenceManager pm,
            XSDNode node,
            int vendorArticleId,
            int vendorArticleClsfnId,
            int channelId,
            boolean isAllowSuggestions,
            HashMap<String, HashMap<String, Vector<MultiChannelAttributeUIComponent>>> productsXmlElementsMap,
            ArrayList<String> productsXmlElementsOrder,
            PropertyChangeListener comboPropertyChangeListener) {

        // Nodes not meant for display produce no widgets and nothing in the shared map or order
        // list, and callers get null instead of a vector.
        if (!node.isDisplayAsComponent()) {
            return null;
        }

        Hashtable<String, Object> characteristics = node.getCharacteristics();

        // Unchecked cast: the characteristics table is expected to hold an ArrayList of
        // XSDAttribute under "additionalTypeElements", or nothing.
        ArrayList<XSDAttribute> addtionalTypeElements = (ArrayList<XSDAttribute>) characteristics.get("additionalTypeElements");
        String name = node.getFullName();
        String labelName = node.getGenericName();

        // Only a "use" value of exactly "required" makes the field mandatory; a missing key yields
        // "" and therefore "N".
        String mandatory = getCharacteristic(characteristics, "use").equals("required") ? "Y" : "N";

        // Every element and header built from this method is flagged non-essential, so each
        // handler below gets false.
        String essential = "N";
        // A missing restrictList turns into the string "null" through the + "" concatenation, and
        // a list such as [S, M] becomes "S, M". isBlank treats "null" and "" as blank, which
        // triggers the choiceList fallback.
        String options = (characteristics.get("restrictList") + "").replace("[", "").replace("]", "");

        if (isBlank(options)) {
            options = (characteristics.get("choiceList") + "").replace("[", "").replace("]", "");
        }

        String defaultOption = "";

        String attributeName = "";
        String attributeValue = "";

        if ((addtionalTypeElements != null)
                && (addtionalTypeElements.size() > 0)) {

            // Synthetic attribute name derived from the list's hash code. Any non-empty attribute
            // list therefore gives a non-empty name, and that selects type 6 below.
            attributeName = "_attr" + addtionalTypeElements.hashCode();
            // Only the first extra attribute's restriction list becomes the attribute value,
            // flattened the same way as options.
            attributeValue = (addtionalTypeElements.get(0).restrictList + "").replace("[", "").replace("]", "");
        }

        String length = getCharacteristic(characteristics,
                    "maxLength");

        String suggest = "";
        String altSuggest = "";
        // A missing or blank maxOccurs becomes 0. A non-integer value makes Integer.parseInt in
        // getCharacteristicInt throw.
        int maxOccurs = getCharacteristicInt(characteristics,
                "maxOccurs");
        String type = getCharacteristic(characteristics,
                "type");

        // Built with the plain element name; case 3 builds its own per-occurrence elements when
        // maxOccurs is above 1.
        MultiChannelAttributeUIElement multiChannelAttributeUIElement
            = new MultiChannelAttributeUIElement(name, labelName,
                mandatory, essential, options, defaultOption, attributeName,
                attributeValue, length, suggest, altSuggest, maxOccurs,
                name);

        HashMap<String, Vector<MultiChannelAttributeUIComponent>> typeComponentMap
            = new HashMap<String, Vector<MultiChannelAttributeUIComponent>>();
        // Starts empty and is what the method returns for cases that do not replace it, such as
        // the header case and the default case.
        Vector<MultiChannelAttributeUIComponent> compVec
            = new Vector<MultiChannelAttributeUIComponent>();
        int numberOfParentElements = 0;
        // Precedence: non-blank options give 1 (combo), otherwise xsd:dateTime gives 4, otherwise
        // an attribute name gives 6, otherwise xsd:boolean gives 7, and anything else stays 3
        // (text). A node that has options and is also of type dateTime still becomes a combo.
        int elementTypeId = 3;

        if (!isBlank(options)) {
            elementTypeId = 1;
            
        } else if (type.equals("xsd:dateTime")) {
            elementTypeId = 4;
            
        } else if (!attributeName.equals("")) {
            elementTypeId = 6;
            
        } else if (type.equals("xsd:boolean")) {
            elementTypeId = 7;
        }

        // Non-leaf nodes become headers (20) whatever their type or options, because this check
        // runs after the choice above.
        if (!node.isLeaf()) {
            elementTypeId = 20;
        }

        switch (elementTypeId) {

            case 1:
                // Element type id and parent count are passed as 0 here; createComboBoxPane reads
                // neither of them.
                compVec = createComboBoxPane(pm,
                        multiChannelAttributeUIElement,
                        vendorArticleId,
                        vendorArticleClsfnId, 0, 0,
                        channelId,
                        isAllowSuggestions,
                        comboPropertyChangeListener);
                // Each element's inner map has a single entry, keyed by the type id turned into a
                // string, for example "1".
                typeComponentMap.put(elementTypeId + "", compVec);
                productsXmlElementsMap.put(name, typeComponentMap);

                // Product.ProductData is inserted at the front of the render order, so it comes
                // before every element recorded earlier.
                if (name.equals("Product.ProductData")) {
                    productsXmlElementsOrder.add(0, name);
                } else {
                    productsXmlElementsOrder.add(name);
                }

                break;

            case 2:
                createWrapper(multiChannelAttributeUIElement,
                        typeComponentMap, elementTypeId);
                productsXmlElementsMap.put(name, typeComponentMap);
                productsXmlElementsOrder.add(name);

                break;

            case 3:
                // Repeatable text field: for name X with maxOccurs 3, the order list gets X-hdr,
                // X[0], X[1], X[2], X-hdr-end. The header carries the label, and each indexed
                // field shows no label of its own because its id ends in "]".
                if (maxOccurs > 1) {
                    buildUIHeaderComponent(
                            labelName + " (specify up to " + maxOccurs + ")", name + "-hdr",
                            productsXmlElementsMap, productsXmlElementsOrder,
                            essential, 20);

                    for (int j = 0; j < maxOccurs; j++) {
                        // A fresh element and a fresh inner map for each occurrence keep the
                        // indexed entries from sharing state in productsXmlElementsMap.
                        multiChannelAttributeUIElement
                            = new MultiChannelAttributeUIElement(name + "[" + j + "]",
                                labelName, mandatory, essential, options,
                                defaultOption, attributeName, attributeValue,
                                length, suggest, altSuggest,
                                maxOccurs, name);
                        typeComponentMap = new HashMap<String, Vector<MultiChannelAttributeUIComponent>>();
                        compVec = createTextFieldPane(pm,
                                multiChannelAttributeUIElement,
                                vendorArticleId,
                                vendorArticleClsfnId,
                                elementTypeId, numberOfParentElements,
                                channelId,
                                isAllowSuggestions);

                        typeComponentMap.put(elementTypeId + "", compVec);
                        productsXmlElementsMap.put(name + "[" + j + "]",
                                typeComponentMap);
                        productsXmlElementsOrder.add(name + "[" + j + "]");
                    }

                    // An empty-labelled closing header marks the end of the repeated group in the
                    // render order.
                    buildUIHeaderComponent("", name + "-hdr-end",
                            productsXmlElementsMap, productsXmlElementsOrder,
                            essential, 20);

                } else {
                    // A single text field; it is enabled because the type id passed in is 3.
                    compVec = createTextFieldPane(pm,
                            multiChannelAttributeUIElement, vendorArticleId,
                            vendorArticleClsfnId,
                            elementTypeId, numberOfParentElements,
                            channelId, isAllowSuggestions);
                    typeComponentMap.put(elementTypeId + "", compVec);
                    productsXmlElementsMap.put(name, typeComponentMap);
                    productsXmlElementsOrder.add(name);
                }

                break;

            case 4:
                // Date elements are looked up under their plain name; the picker parses and shows
                // values as dd/MM/yyyy.
                compVec = createDatePickerPane(pm,
                        multiChannelAttributeUIElement,
                        vendorArticleId,
                        vendorArticleClsfnId, elementTypeId,
                        numberOfParentElements,
                        channelId,
                        isAllowSuggestions);
                typeComponentMap.put(elementTypeId + "", compVec);
                productsXmlElementsMap.put(name, typeComponentMap);
                productsXmlElementsOrder.add(name);

                break;

            case 5:
                // The saved value holds every occurrence joined by "||". With "a||b" and maxOccurs
                // 3, the fields get "a", "b" and "".
                String savedValue = VendorArticleChannel.getSavedValue(
                        pm.getConnection(), vendorArticleId, name, channelId);

                for (int j = 0; j < multiChannelAttributeUIElement.getMaxOccurs(); j++) {
                    String[] values = StringHelper.split(savedValue, "||");
                    String value = "";

                    if (j < values.length) {
                        value = values[j];
                    }

                    // Appends a label and a field for each occurrence to the same compVec.
                    // Occurrence numbers passed on are 1-based (j + 1).
                    compVec = createMutilpleTextFieldPane(pm,
                            multiChannelAttributeUIElement,
                            vendorArticleId,
                            vendorArticleClsfnId, j + 1, suggest,
                            altSuggest, name + "", value, compVec,
                            channelId,
                            isAllowSuggestions);
                }

                typeComponentMap.put(elementTypeId + "", compVec);
                productsXmlElementsMap.put(name, typeComponentMap);
                productsXmlElementsOrder.add(name);

                break;

            case 6:
                // Text field plus combo, where the combo lists the attribute values taken from the
                // first additional type element.
                compVec = createTextFieldWithComboBoxPane(pm,
                        multiChannelAttributeUIElement,
                        vendorArticleId,
                        vendorArticleClsfnId, elementTypeId,
                        numberOfParentElements,
                        channelId,
                        isAllowSuggestions);
                typeComponentMap.put(elementTypeId + "", compVec);
                productsXmlElementsMap.put(name, typeComponentMap);
                productsXmlElementsOrder.add(name);

                break;

            case 7:
                // Boolean elements without options get a Y/N combo inside
                // createBooleanComboBoxPane.
                compVec = createBooleanComboBoxPane(pm,
                        multiChannelAttributeUIElement,
                        vendorArticleId,
                        vendorArticleClsfnId, elementTypeId,
                        numberOfParentElements,
                        channelId,
                        isAllowSuggestions);
                typeComponentMap.put(elementTypeId + "", compVec);
                productsXmlElementsMap.put(name, typeComponentMap);
                productsXmlElementsOrder.add(name);

                break;

            case 8:
                // One CheckBoxMap is shared by all boxes of this element, so the limit applies to
                // the group as a whole.
                CheckBoxMap cbMap = new CheckBoxMap(maxOccurs);

                String savedValues = getXmlValueAnDValidateLabelText(pm,
                        vendorArticleId, vendorArticleClsfnId, name,
                        multiChannelAttributeUIElement, channelId,
                        isAllowSuggestions);
                compVec = new Vector<MultiChannelAttributeUIComponent>();

                // Each ";"-separated option adds a label and a box; options that do not split into
                // exactly id:name are skipped inside createCheckBoxPane.
                for (String opStr : StringHelper.split(options, ";")) {
                    compVec = createCheckBoxPane(pm,
                            multiChannelAttributeUIElement, opStr, savedValues,
                            cbMap, compVec, channelId, isAllowSuggestions);
                }

                typeComponentMap.put(elementTypeId + "", compVec);
                productsXmlElementsMap.put(name, typeComponentMap);
                productsXmlElementsOrder.add(name);

                break;

            case 10:
                // Two text fields, one for the value and one for the attribute.
                compVec = createTextFieldWithTextFieldPane(pm,
                        multiChannelAttributeUIElement,
                        vendorArticleId,
                        vendorArticleClsfnId, elementTypeId,
                        numberOfParentElements,
                        channelId,
                        isAllowSuggestions);
                typeComponentMap.put(elementTypeId + "", compVec);
                productsXmlElementsMap.put(name, typeComponentMap);
                productsXmlElementsOrder.add(name);

                break;

            case 11:
                compVec = createComboBoxPane(pm,
                        multiChannelAttributeUIElement,
                        vendorArticleId,
                        vendorArticleClsfnId, 0, 0,
                        channelId,
                        isAllowSuggestions,
                        comboPropertyChangeListener);
                typeComponentMap.put(elementTypeId + "", compVec);
                productsXmlElementsMap.put(name, typeComponentMap);
                productsXmlElementsOrder.add(name);

                break;

            case 20:
                // Headers are stored under the node's own name with type key "20", and the label
                // vector is not returned to the caller.
                buildUIHeaderComponent(labelName, name, productsXmlElementsMap,
                        productsXmlElementsOrder, essential,
                        elementTypeId);

                break;

            default:
                break;
        }

        // For a repeated text field this holds only the last occurrence's components; the others
        // are reachable only through productsXmlElementsMap.
        return compVec;
    }

    /**
     * Builds a UI header component.
     *
     * @param labelName
     * @param name
     * @param productsXmlElementsMap a map to hold all ui component. Given in xsd generation tree order, this is the map for any field in the tree.
     * @param productsXmlElementsOrder the string array for the order of rendered field of the ui form
     * @param essential
     * @param elementTypeId
     * @return a MultiChannelAttributeUIComponent vector containing a label component for the header
     */
    public static Vector<MultiChannelAttributeUIComponent> buildUIHeaderComponent(
            String labelName, String name,
            HashMap<String, HashMap<String, Vector<MultiChannelAttributeUIComponent>>> productsXmlElementsMap,
            ArrayList<String> productsXmlElementsOrder, String essential,
            int elementTypeId) {

        // Registers a label-only entry under the given name in both the map and the order list.
        // Calling it twice with one name replaces the map entry but lists the name twice in the
        // order.
        HashMap<String, Vector<MultiChannelAttributeUIComponent>> typeComponentMap
            = new HashMap<String, Vector<MultiChannelAttributeUIComponent>>();
        Vector<MultiChannelAttributeUIComponent> compVec1
            = new Vector<MultiChannelAttributeUIComponent>();
        JLabel hdrLabel = new JLabel(labelName);
        // Only an essential flag of exactly "Y" marks the handler essential; null or any other
        // value gives false. Every handler in this class uses the same rule.
        MultiChannelAttributeUIComponent labelHandler
            = new MultiChannelAttributeUIComponent(hdrLabel, (essential == null)
                ? false : (essential.equals("Y") ? true : false));

        compVec1.add(labelHandler);
        typeComponentMap.put(elementTypeId + "", compVec1);
        productsXmlElementsMap.put(name, typeComponentMap);
        productsXmlElementsOrder.add(name);

        return compVec1;
    }

    /**
     *
     * @param characteristics
     * @param characteristic
     * @return characteristic value in String
     */
    private static String getCharacteristic(
            Hashtable<String, Object> characteristics, String characteristic) {

        // Returns "" for a missing key, otherwise the value's string form. Hashtable cannot hold
        // null values, so a present key always has a non-null value.
        return !characteristics.containsKey(characteristic) ? "" : characteristics.get(characteristic)
                    + "";
    }

    /**
     *
     * @param characteristics
     * @param characteristic
     * @return characteristic value in int
     */
    private static int getCharacteristicInt(
            Hashtable<String, Object> characteristics, String characteristic) {

        // Missing or blank values become "0", so a missing maxOccurs reads as 0 and never goes
        // down the repeat path in case 3.
        String cs = !characteristics.containsKey(characteristic) ? "0" : characteristics.get(characteristic)
                    + "";

        if ((cs == null) || (cs.trim().equals(""))) {
            cs = "0";
        }

        // Throws NumberFormatException for any non-integer text, and that exception propagates out
        // of buildUIComponent.
        return Integer.parseInt(cs);
    }

    /**
     * Create a combo box pane.
     *
     *
     * @param pm the persistence manager
     * @param multiChannelAttributeUIElement the multiChannelAttributeUIElement
     * @param vendorArticleId the vendorArticleId
     * @param vendorArticleClsfnId the vendorArticleClsfnId
     * @param element_type_id the element_type_id
     * @param numOfParentElements the number of parent elements
     *
     * @return a MultiChannelAttributeUIComponent vector containing a combo box and label component
     */
    public static Vector<MultiChannelAttributeUIComponent> createComboBoxPane(
            PersistenceManager pm,
            MultiChannelAttributeUIElement multiChannelAttributeUIElement,
            int vendorArticleId,
            int vendorArticleClsfnId,
            int element_type_id,
            int numOfParentElements,
            int channelId,
            boolean isAllowSuggestions,
            PropertyChangeListener propertyChangeListener) {

        Vector<MultiChannelAttributeUIComponent> compVec
            = new Vector<MultiChannelAttributeUIComponent>();
        // The element's name is the lookup id for the stored value and for the save-exclusion
        // check, while the full name becomes the widget's name.
        String elementId = multiChannelAttributeUIElement.getName();
        String labelName = multiChannelAttributeUIElement.getLabelName();
        String essential = multiChannelAttributeUIElement.getEssential();
        String options = multiChannelAttributeUIElement.getOptions();
        JLabel label = new JLabel(labelName);
        label.setToolTipText(labelName);
        label.setPreferredSize(new Dimension(LABEL_WIDTH_PREFERRED, 20));
        label.setMaximumSize(new Dimension(LABEL_WIDTH_MAX, 20));
        label.setBorder(new EmptyBorder(2, 5, 2, 5));

        // Row 0 is a blank pair when suggestions are off, otherwise the first parsed option. Row
        // 0's key decides below whether a trailing blank row is added.
        Vector optionList = getOptionsList(options, isAllowSuggestions);
        Object obj = ((Vector) optionList.get(0)).elementAt(0);
        int j = -1;

        if (obj instanceof Integer) {
            j = ((Integer) obj).intValue();
        }

        // When row 0's key is a String, as with the leading blank pair or a non-numeric option id,
        // a second blank pair is appended at the end of the list.
        if (obj instanceof String) {
            Vector emptyPair = new Vector();

            emptyPair.add("");
            emptyPair.add("");
            optionList.add(emptyPair);
        }

        // Each option row is a two-element Vector, key then display text, matching the two column
        // titles.
        ComboTablePanel comboBox = new ComboTablePanel(optionList,
                new String[] { "Option Id", "Option" }, null, 8);

        comboBox.setBackground(Color.WHITE);
        comboBox.setOpaque(true);
        comboBox.setToolTipText(labelName);

        try {
            // Fetches the stored or suggested value. Any exception from here down to setValue is
            // logged, and the combo is then returned with nothing selected.
            String display = getXmlValueAnDValidateLabelText(pm,
                    vendorArticleId, vendorArticleClsfnId, elementId,
                    multiChannelAttributeUIElement, channelId,
                    isAllowSuggestions);

            // Parentage and VariationTheme elements consult the classification: parent product id
            // and whether it has option children.
            if (elementId.endsWith(".Parentage")
                    || elementId.endsWith(".VariationTheme")) {

                int parentVacId = pm.getVendorArticleClsfn().getParentProductVacId(vendorArticleClsfnId);
                boolean hasOptions = pm.getVendorArticleClsfn().hasOptionsVac(vendorArticleClsfnId);

                // For full names starting with "Home", a classification with no options and no
                // parent (id 0) is forced to the base-product value.
                if (multiChannelAttributeUIElement.getFullName().startsWith("Home")) {
                    String newValue = null;
                    if (!hasOptions
                            && (parentVacId == 0)) {

                        newValue = XSDAttribute.AMAZON_XSD_ATTRIBUTES_BASE_PRODUCT;
                    }

                    // When the forced value differs from what was shown, it is written straight to
                    // storage, so merely building this widget can change saved data.
                    if (newValue != null
                            && !newValue.equals(display)) {

                        display = newValue;
                        VendorArticleChannel.updateVendorArticleChannelValues(
                                pm.getConnection(), vendorArticleId,
                                multiChannelAttributeUIElement.getFullName(),
                                newValue, channelId);
                    }
                }
            }

            // Numeric text is turned into an Integer so that it equals keys that getOptionsList
            // stored as Integer. A String "2" would not match an Integer key 2.
            if (!display.equals("")) {
                if (StringHelper.isNumber(display)) {
                    comboBox.setValue(Integer.valueOf(display));
                } else {
                    comboBox.setValue(display);
                }
            }
        } catch (Exception ee) {
            ExceptionManager.writeToErrorLog(ee);
        }

        // The full name becomes the component name, so property change listeners can tell which
        // element fired.
        comboBox.setName(multiChannelAttributeUIElement.getFullName() + "");
        comboBox.addPropertyChangeListener(propertyChangeListener);

        // Dots are swapped for ":" before splitting, because String.split takes a regex in which
        // "." matches any character. "Product.DescriptionData.Title" yields a last segment of
        // "Title".
        String[] pathComponents = elementId.replace(".", ":").split(":");
        
        // Elements excluded from the save cache, listed either by full id or by final path
        // segment, get a read-only input and a disabled drop button.
        if (VendorArticleChannel.excludeFromSaveCache.contains(elementId)
                || VendorArticleChannel.excludeFromSaveCache.contains(
                pathComponents[pathComponents.length - 1])) {

            comboBox.input.setEditable(false);
            comboBox.input.setFocusable(false);
            comboBox.comboBtn.setEnabled(false);
        }

        MultiChannelAttributeUIComponent labelHandler
            = new MultiChannelAttributeUIComponent(label, (essential == null)
                ? false : (essential.equals("Y") ? true : false));
        MultiChannelAttributeUIComponent comboHandler
            = new MultiChannelAttributeUIComponent(comboBox,
                (essential == null) ? false
                : (essential.equals("Y") ? true : false));

        compVec.add(labelHandler);
        compVec.add(comboHandler);

        return compVec;
    }

    /**
     * Builds a list off options.
     *
     * @param options data string
     * @param isAllowSuggestions flag for inclusion of suggestion
     * @param optionsDelim the delimiter string used for the options
     * @param nameValueDelim the delimiter string used for the name-value pair in an option
     * @return the list of options
     */
    public static Vector getOptionsList(String options,
        boolean isAllowSuggestions, String optionsDelim, String nameValueDelim) {

        // Parses "id:text;id:text" into rows of [key, text]. With "1:Red;2:Blue" and suggestions
        // off, the result is ["",""], [1,"Red"], [2,"Blue"], with keys as Integer when
        // StringHelper.isNumber accepts them.
        Vector optionList = new Vector();
        Vector emptyPair = new Vector();

        emptyPair.add("");
        emptyPair.add("");

        // The blank first row exists only when suggestions are off, which changes which row
        // createComboBoxPane inspects.
        if (!isAllowSuggestions) {
            optionList.add(emptyPair);
        }

        int count = 0;
        String[] ops = StringHelper.split(options, optionsDelim);

        // Handles lists flattened from toString output: "S, M" has no ";", so it is split on ", "
        // into S and M instead.
        if ((ops.length <= 1 )
                && (options.indexOf(", ") > -1)) {

            ops = StringHelper.split(options, ", ");
        }
        
        for (String str : ops) {
            String[] strs = StringHelper.split(str, nameValueDelim);
            Vector pair = new Vector();

            // Only the first two parts of a name:value split are used; extra parts are ignored.
            if (strs.length > 1) {
                if (StringHelper.isNumber(strs[0])) {
                    pair.add(Integer.valueOf(strs[0]));
                } else {
                    pair.add(strs[0]);
                }

                pair.add(strs[1]);
            } else {
                // An option without a name/value delimiter becomes a row whose key and text are
                // both the option itself, for example S gives ["S","S"].
                count++;
                pair.add(strs[0]);
                pair.add(strs[0]);
            }

            optionList.add(pair);
        }

        return optionList;
    }

    /**
     * Get the options list.
     * @param options a string containing all the options
     * @param isAllowSuggestions flag for inclusion of suggestion
     * @return a vector of options list
     */
    public static Vector getOptionsList(String options, boolean isAllowSuggestions) {
        // Uses ";" between options and ":" between key and text, the format of both the boolean
        // default and the check box options.
        return getOptionsList(options, isAllowSuggestions, ";", ":");
    }

    /**
     * Retrieves an XML attribute value and validates the label text.
     *
     * @param pm global persistence manager
     * @param vendorArticleId id of the Simply POS vendor article
     * @param vendorArticleClsfnId id of the vendor article classification
     * @param attributeId all the tag structure split by periods
     * @param multiChannelAttributeUIElement attribute of the amazon generic xsd tag class
     * @return the label text
     */
    public static String getXmlValueAnDValidateLabelText(
            PersistenceManager pm, int vendorArticleId,
            int vendorArticleClsfnId, String attributeId,
            MultiChannelAttributeUIElement multiChannelAttributeUIElement,
            int channelId, boolean isAllowSuggestions) {

        // Forwards the element's length, suggest, alt-suggest and mandatory settings with
        // occurrence -1, which asks for the whole stored value rather than one occurrence.
        String length = multiChannelAttributeUIElement.getLength();
        String mandatory = multiChannelAttributeUIElement.getMandatory();
        String suggest = multiChannelAttributeUIElement.getSuggest();
        String altSuggest = multiChannelAttributeUIElement.getAltSuggest();

        return MultiChannelFeedAdapter.getXmlValueAnDValidateLabelText(pm,
            vendorArticleId, vendorArticleClsfnId, attributeId, length, suggest,
            altSuggest, mandatory, -1, channelId, isAllowSuggestions);
    }

    public static void createWrapper(
        MultiChannelAttributeUIElement multiChannelAttributeUIElement,
        HashMap<String, Vector<MultiChannelAttributeUIComponent>> typeMap,
        int element_type_id) {
        // Records the type key with a null vector, so code reading this inner map must expect a
        // null component list.
        typeMap.put(element_type_id + "", null);
    }

    /**
     * Create a text field pane.
     *
     * @param pm the persistence manager
     * @param multiChannelAttributeUIElement the multiChannelAttributeUIElement
     * @param vendor_article_id the vendor_article_id
     * @param vendorArticleClsfnId the vendorArticleClsfnId
     * @param element_type_id the element_type_id
     * @param numOfParentElements the number of parent elements
     *
     * @return a MultiChannelAttributeUIComponent vector containing a textfield and label component
     */
    public static Vector<MultiChannelAttributeUIComponent> createTextFieldPane(
            PersistenceManager pm,
            MultiChannelAttributeUIElement multiChannelAttributeUIElement,
            int vendor_article_id,
            int vendorArticleClsfnId,
            int element_type_id,
            int numOfParentElements,
            int channelId,
            boolean isAllowSuggestions
            ) {

        // Passes savedValue as null and isMultiDisplay as false, so createSingleTextField always
        // looks the value up itself through the suggest path.
        String name = multiChannelAttributeUIElement.getName();
        String labelName = multiChannelAttributeUIElement.getLabelName();
        String essential = multiChannelAttributeUIElement.getEssential();
        String mandatory = multiChannelAttributeUIElement.getMandatory();
        String suggest = multiChannelAttributeUIElement.getSuggest();
        String alt_suggest = multiChannelAttributeUIElement.getAltSuggest();
        String length = multiChannelAttributeUIElement.getLength();

        int maxOccurs = multiChannelAttributeUIElement.getMaxOccurs();

        String elementId = name;
        
        return createSingleTextField(pm, vendor_article_id, vendorArticleClsfnId,
                labelName, suggest, alt_suggest, elementId, length, mandatory,
                essential, maxOccurs, null, false, element_type_id,
                channelId, isAllowSuggestions);
    }

    /**
     * Create a single text field pane.
     *
     * @param pm the persistence manager
     * @param vendor_article_id the vendor_article_id
     * @param vendorArticleClsfnId the vendorArticleClsfnId
     * @param labelName the labelName
     * @param suggest the parameter for suggest
     * @param alt_suggest the parameter for alt_suggest
     * @param elementId the elementId
     * @param length the number of length
     * @param mandatory the tag "Y" or "N" to indicate the item is mandatory
     * @param essential the tag "Y" or "N" to indicate the item is essential
     * @param occurence the occurrence of the field used when displaying multiple fields.
     * @param savedValue the initial saved value for this field.
     * @param isMultiDisplay display multiple field
     * @param element_type_id the element type id. The text field is only enabled for type 3.
     *
     * @return a MultiChannelAttributeUIComponent vector containing a textfield and label component
     */
    public static Vector<MultiChannelAttributeUIComponent> createSingleTextField(
            PersistenceManager pm,
            int vendor_article_id,
            int vendorArticleClsfnId,
            String labelName,
            String suggest,
            String alt_suggest,
            String elementId,
            String length,
            String mandatory,
            String essential,
            int occurence,
            String savedValue,
            boolean isMultiDisplay,
            int element_type_id,
            int channelId,
            boolean isAllowSuggestions
            ) {

        // Value precedence: a non-empty savedValue wins; otherwise single fields resolve
        // suggestions; otherwise multi-display fields look up their own occurrence.
        Vector<MultiChannelAttributeUIComponent> compVec
            = new Vector<MultiChannelAttributeUIComponent>();
        JLabel label = null;

        // Indexed names such as X[2] are repeated fields whose shared label comes from the group
        // header, so no label is added for them.
        boolean isMultiOccurrencyItem = elementId.endsWith("]");

        label = new JLabel(labelName);
        label.setToolTipText(label.getText());
        label.setPreferredSize(new Dimension(LABEL_WIDTH_PREFERRED, 20));
        label.setMaximumSize(new Dimension(LABEL_WIDTH_MAX, 20));
        label.setBorder(new EmptyBorder(2, 5, 2, 5));

        JFormattedTextField text = new JFormattedTextField();

        text.setPreferredSize(new Dimension(80, 20));

        if ((savedValue != null)
                && (!savedValue.equals(""))) {

            text.setText(savedValue);

        } else if (!isMultiDisplay) {
            String[] suggested = new String[0];

            if (suggest != null) {
                // A suggest with several ";" parts is resolved part by part and joined.
                // "Brand;separator-;Model" gives the Brand value, then "-", then the Model value.
                suggested = StringHelper.split(suggest, ";");

                if (suggested.length > 1) {
                    String str = "";
                    String separator = " ";

                    for (int i = 0; i < suggested.length; i++) {
                        // A separator entry is not looked up; its last character becomes the
                        // joiner for every later part, and the default joiner is a space.
                        if (StringHelper.containSubString("separator",
                                    suggested[i])) {
                            separator = suggested[i].substring(suggested[i].length()
                                    - 1, suggested[i].length());
                        } else {
                            // The first part starts the text without a leading separator, and each
                            // later part is appended after the current separator.
                            if (i == 0) {
                                str = MultiChannelFeedAdapter.getXmlValueAnDValidateLabelText(pm,
                                        vendor_article_id, vendorArticleClsfnId,
                                        elementId, length, suggested[i],
                                        alt_suggest, mandatory, -1, channelId, isAllowSuggestions);
                            } else {
                                str += separator
                                    + MultiChannelFeedAdapter.getXmlValueAnDValidateLabelText(pm,
                                        vendor_article_id, vendorArticleClsfnId,
                                        elementId, length, suggested[i],
                                        alt_suggest, mandatory, -1, channelId, isAllowSuggestions);
                            }
                        }
                    }

                    text.setText(str);
                } else {
                    // A suggest with a single part is passed to the lookup as is.
                    text.setText(MultiChannelFeedAdapter.getXmlValueAnDValidateLabelText(pm,
                            vendor_article_id, vendorArticleClsfnId, elementId,
                            length, suggest, alt_suggest, mandatory, -1, channelId, isAllowSuggestions));
                }
            } else {
                text.setText(MultiChannelFeedAdapter.getXmlValueAnDValidateLabelText(pm,
                        vendor_article_id, vendorArticleClsfnId, elementId,
                        length, suggest, alt_suggest, mandatory, -1, channelId, isAllowSuggestions));
            }
        } else {
            // Multi-display fields pass their occurrence number so that only that slot of the
            // stored value is returned.
            text.setText(MultiChannelFeedAdapter.getXmlValueAnDValidateLabelText(pm,
                    vendor_article_id, vendorArticleClsfnId, elementId, length,
                    suggest, alt_suggest, mandatory, occurence, channelId, isAllowSuggestions));
        }

        // Fields are editable only for element type 3; other callers get a disabled field that
        // still shows its value.
        text.setEnabled(element_type_id == 3);
        
        // Ids excluded from the save cache stay visible but cannot be edited.
        if (VendorArticleChannel.excludeFromSaveCache.contains(elementId)) {
            text.setEditable(false);
        }
        
        text.setToolTipText(labelName);

        // Non-indexed fields return two handlers, label then field; indexed ones return the field
        // alone.
        if (!isMultiOccurrencyItem) {
            MultiChannelAttributeUIComponent labelHandler
                = new MultiChannelAttributeUIComponent(label,
                    (essential == null) ? false
                    : (essential.equals("Y") ? true : false));

            compVec.add(labelHandler);
        }

        MultiChannelAttributeUIComponent textHandler
            = new MultiChannelAttributeUIComponent(text,
                (essential == null) ? false
                : (essential.equals("Y") ? true : false));

        compVec.add(textHandler);

        return compVec;
    }

    /**
     * Create a date picker pane.
     *
     * @param pm the persistence manager
     * @param multiChannelAttributeUIElement the multiChannelAttributeUIElement
     * @param vendorArticleId the vendorArticleId
     * @param element_type_id the element_type_id
     * @param numOfParentElements the number of parent elements
     *
     * @return a MultiChannelAttributeUIComponent vector containing a date picker and label component
     */
    public static Vector<MultiChannelAttributeUIComponent> createDatePickerPane(
        PersistenceManager pm,
        MultiChannelAttributeUIElement multiChannelAttributeUIElement,
        int vendorArticleId,
        int vendorArticleClsfnId,
        int element_type_id,
        int numOfParentElements,
        int channelId,
        boolean isAllowSuggestions
        ) {

        Vector<MultiChannelAttributeUIComponent> compVec
            = new Vector<MultiChannelAttributeUIComponent>();
        // The same pattern is given to DatePanel, so stored dates must be text in dd/MM/yyyy form.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        String labelName = multiChannelAttributeUIElement.getLabelName();
        String essential = multiChannelAttributeUIElement.getEssential();
        String elementId = multiChannelAttributeUIElement.getName();
        JLabel label = new JLabel(labelName);

        label.setToolTipText(label.getText());
        label.setPreferredSize(new Dimension(LABEL_WIDTH_PREFERRED, 20));
        label.setMaximumSize(new Dimension(LABEL_WIDTH_MAX, 20));
        label.setBorder(new EmptyBorder(2, 5, 2, 5));

        String dateStr = getXmlValueAnDValidateLabelText(pm, vendorArticleId,
                vendorArticleClsfnId, elementId, multiChannelAttributeUIElement, channelId, isAllowSuggestions);
        Date date = null;

        if ((dateStr != null)
                && (!dateStr.equals(""))) {

            try {
                // On a ParseException the trace is printed and date stays null, which is then
                // passed to DatePanel.
                date = sdf.parse(dateStr);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            // With no stored value the panel is built on today's date, and its input is cleared
            // just below so the field shows blank.
            date = new Date();
        }

        DatePanel datepicker = new DatePanel(date, "dd/MM/yyyy", false, false,
                "");

        if ((dateStr == null)
                || (dateStr.equals(""))) {

            // Clearing the input after construction leaves the picker empty, so no value is shown
            // for an element that has none.
            datepicker.calendarPanel.input.setValue(null);
        }

        datepicker.setToolTipText(labelName);

        MultiChannelAttributeUIComponent labelHandler
            = new MultiChannelAttributeUIComponent(label,
                (essential == null) ? false
                : (essential.equals("Y") ? true : false));
        MultiChannelAttributeUIComponent datePickerHanelder
            = new MultiChannelAttributeUIComponent(datepicker,
                (essential == null) ? false
                : (essential.equals("Y") ? true : false));

        compVec.add(labelHandler);
        compVec.add(datePickerHanelder);

        return compVec;
    }

    /**
     * Create a multiple text field pane.
     *
     * @param pm the persistence manager
     * @param multiChannelAttributeUIElement the multiChannelAttributeUIElement
     * @param vendor_article_id the vendor_article_id
     * @param occurs the occurrence of the field being created.
     * @param suggest the parameter for suggest
     * @param alt_suggest the parameter for alt_suggest
     * @param elementId elementId
     * @param savedValue the initial saved value for this field.
     * @param compVec the Vector<MultiChannelAttributeUIComponent> compVec
     *
     * @return a MultiChannelAttributeUIComponent vector containing a textfield and label component
     */
    public static Vector<MultiChannelAttributeUIComponent> createMutilpleTextFieldPane(
            PersistenceManager pm,
            MultiChannelAttributeUIElement multiChannelAttributeUIElement,
            int vendor_article_id,
            int vendorArticleClsfnId,
            int occurs,
            String suggest,
            String alt_suggest,
            String elementId,
            String savedValue,
            Vector<MultiChannelAttributeUIComponent> compVec,
            int channelId,
            boolean isAllowSuggestions
            ) {

        String labelName = multiChannelAttributeUIElement.getLabelName();
        String mandatory = multiChannelAttributeUIElement.getMandatory();
        String essential = multiChannelAttributeUIElement.getEssential();
        String length = multiChannelAttributeUIElement.getLength();

        // Forced to type 3 and multi-display, so each occurrence is an enabled field filled from
        // savedValue or from its own slot.
        Vector<MultiChannelAttributeUIComponent> vec
            = createSingleTextField(pm, vendor_article_id,
                vendorArticleClsfnId, labelName, suggest, alt_suggest,
                elementId, length, mandatory, essential, occurs, savedValue,
                true, 3, channelId, isAllowSuggestions);

        // Appends into the caller's compVec and returns that same vector, so repeated calls build
        // up one list.
        for (int i = 0; i < vec.size(); i++) {
            compVec.add(vec.elementAt(i));
        }

        return compVec;
    }

    /**
     * Create a text field with combo pane.
     *
     * @param pm the persistence manager
     * @param multiChannelAttributeUIElement the multiChannelAttributeUIElement
     * @param vendor_article_id the vendor_article_id
     * @param vendorArticleClsfnId the vendorArticleClsfnId
     * @param element_type_id the element_type_id
     * @param numOfParentElements the number of parent elements
     *
     * @return a MultiChannelAttributeUIComponent vector containing a label, a textfield and a combo box component
     */
    public static Vector<MultiChannelAttributeUIComponent> createTextFieldWithComboBoxPane(
        PersistenceManager pm,
        MultiChannelAttributeUIElement multiChannelAttributeUIElement,
        int vendor_article_id,
        int vendorArticleClsfnId,
        int element_type_id,
        int numOfParentElements,
        int channelId,
        boolean isAllowSuggestions
        ) {

        Vector<MultiChannelAttributeUIComponent> compVec
            = new Vector<MultiChannelAttributeUIComponent>();
        String labelName = multiChannelAttributeUIElement.getLabelName();
        multiChannelAttributeUIElement.getMandatory();
        String essential = multiChannelAttributeUIElement.getEssential();
        String elementId = multiChannelAttributeUIElement.getName();
        multiChannelAttributeUIElement.getOptions();
        String attribute_value = multiChannelAttributeUIElement.getAttributeValue();
        // The stored value is expected as "text||key". Anything other than exactly two parts
        // leaves both the field and the combo empty.
        String savedValues = getXmlValueAnDValidateLabelText(pm,
                vendor_article_id, vendorArticleClsfnId, elementId,
                multiChannelAttributeUIElement, channelId, isAllowSuggestions);
        String[] savedStrs = null;

        if ((savedValues != null)
                && (!savedValues.equals(""))) {

            // "5||2" gives the text "5" and the combo value Integer 2.
            savedStrs = StringHelper.split(savedValues, "||");
        }

        JLabel label = new JLabel(labelName);

        label.setToolTipText(label.getText());

        // Labels longer than 12 characters get 80 pixels, shorter ones 50.
        if (labelName.length() > 12) {
            label.setPreferredSize(new Dimension(80, 20));
        } else {
            label.setPreferredSize(new Dimension(50, 20));
        }

        label.setBorder(new EmptyBorder(2, 5, 2, 5));

        JFormattedTextField text = new JFormattedTextField();

        text.setPreferredSize(new Dimension(80, 22));
        text.setToolTipText(labelName);
        text.setText((savedStrs == null)
            ? "" : ((savedStrs.length == 2) ? savedStrs[0] : ""));

        // Combo rows come from the attribute value with the same id:text rules as getOptionsList,
        // but no blank row is added.
        Vector optionList = new Vector();
        String[] ops = StringHelper.split(attribute_value, ";");

        // With a single ";" part the value is split on ", " again, which leaves a value without ",
        // " as one option.
        if (ops.length <= 1) {
            ops = StringHelper.split(attribute_value, ", ");
        }

        for (String str : ops) {
            String[] strs = StringHelper.split(str, ":");
            Vector pair = new Vector();

            if (strs.length > 1) {
                if (StringHelper.isNumber(strs[0])) {
                    pair.add(Integer.valueOf(strs[0]));
                } else {
                    pair.add(strs[0]);
                }

                pair.add(strs[1]);
            } else {
                // The + "" guards against a null part by turning it into the text "null".
                String keyValue = strs[0] + "";

                pair.add(keyValue);
                pair.add(keyValue);
            }

            optionList.add(pair);
        }

        ComboTablePanel combo = new ComboTablePanel(optionList,
                new String[] { "Option Id", "Option" }, null, 8);

        combo.setBackground(Color.WHITE);
        combo.setOpaque(false);
        combo.setToolTipText(labelName);

        // The combo is set only when the text half was also present, and numeric keys become
        // Integer to match rows stored that way.
        if ((savedStrs != null)
                && (savedStrs.length == 2)) {

            if (StringHelper.isNumber(savedStrs[1])) {
                combo.setValue(Integer.valueOf(savedStrs[1]));
            } else {
                combo.setValue(savedStrs[1]);
            }
        }

        MultiChannelAttributeUIComponent labelHandler
            = new MultiChannelAttributeUIComponent(label,
                (essential == null) ? false
                : (essential.equals("Y") ? true : false));
        MultiChannelAttributeUIComponent textHandler
            = new MultiChannelAttributeUIComponent(text,
                (essential == null) ? false
                : (essential.equals("Y") ? true : false));
        MultiChannelAttributeUIComponent comboHandler
            = new MultiChannelAttributeUIComponent(combo,
                (essential == null) ? false
                : (essential.equals("Y") ? true : false));

        compVec.add(labelHandler);
        compVec.add(textHandler);
        compVec.add(comboHandler);

        return compVec;
    }

    /**
     * Create a boolean combo box pane.
     *
     * @param pm the persistence manager
     * @param multiChannelAttributeUIElement the multiChannelAttributeUIElement
     * @param vendorArticleId the vendorArticleId
     * @param vendorArticleClsfnId the vendorArticleClsfnId
     * @param element_type_id the element_type_id
     * @param numOfParentElements the number of parent elements
     *
     * @return a MultiChannelAttributeUIComponent vector containing a combo box and label component
     */
    public static Vector<MultiChannelAttributeUIComponent> createBooleanComboBoxPane(
            PersistenceManager pm,
            MultiChannelAttributeUIElement multiChannelAttributeUIElement,
            int vendorArticleId,
            int vendorArticleClsfnId,
            int element_type_id,
            int numOfParentElements,
            int channelId,
            boolean isAllowSuggestions) {

        Vector<MultiChannelAttributeUIComponent> compVec
            = new Vector<MultiChannelAttributeUIComponent>();
        String labelName = multiChannelAttributeUIElement.getLabelName();
        multiChannelAttributeUIElement.getMandatory();
        String essential = multiChannelAttributeUIElement.getEssential();
        String elementId = multiChannelAttributeUIElement.getName();
        String options = multiChannelAttributeUIElement.getOptions();

        // Options counted blank by isBlank, including the "null" text built upstream, fall back to
        // a Y/N pair. With suggestions off the rows are blank, Y/Yes and N/No.
        if (isBlank(options)) {
            options = "Y:Yes;N:No";
        }

        JLabel label = new JLabel(labelName);

        label.setToolTipText(label.getText());
        label.setPreferredSize(new Dimension(LABEL_WIDTH_PREFERRED, 20));
        label.setMaximumSize(new Dimension(LABEL_WIDTH_MAX, 20));
        label.setBorder(new EmptyBorder(2, 5, 2, 5));

        Vector optionList = getOptionsList(options, isAllowSuggestions);
        ComboTablePanel combo = new ComboTablePanel(optionList,
                new String[] { "Option Id", "Option" }, null, 8);

        combo.setBackground(Color.WHITE);
        combo.setOpaque(true);
        combo.setToolTipText(labelName);

        // The stored value is matched against row keys; "Y" selects Yes.
        String savedValue = getXmlValueAnDValidateLabelText(pm,
                vendorArticleId, vendorArticleClsfnId, elementId,
                multiChannelAttributeUIElement, channelId, isAllowSuggestions);

        if ((savedValue != null)
                && (!savedValue.equals(""))) {

            // As in the other combos, numeric text becomes Integer so that it equals an Integer
            // key.
            if (StringHelper.isNumber(savedValue)) {
                combo.setValue(Integer.valueOf(savedValue));
            } else {
                combo.setValue(savedValue);
            }
        }

        MultiChannelAttributeUIComponent labelHandler
            = new MultiChannelAttributeUIComponent(label,
                (essential == null) ? false
                : (essential.equals("Y") ? true : false));
        MultiChannelAttributeUIComponent comboHandler
            = new MultiChannelAttributeUIComponent(combo,
                (essential == null) ? false
                : (essential.equals("Y") ? true : false));

        compVec.add(labelHandler);
        compVec.add(comboHandler);

        return compVec;
    }

    /**
     * Create a selectable check box pane.
     *
     * @param pm persistence manager
     * @param multiChannelAttributeUIElement the multiChannelAttributeUIElement
     * @param opStr the option string
     * @param savedValues the initial saved value for this field.
     * @param cbMap the map of selectable check boxes
     * @param compVec the Vector<MultiChannelAttributeUIComponent> compVec
     *
     * @return a MultiChannelAttributeUIComponent vector containing a check box and label component
     */
    public static Vector<MultiChannelAttributeUIComponent> createCheckBoxPane(
            PersistenceManager pm,
            MultiChannelAttributeUIElement multiChannelAttributeUIElement,
            String opStr, String savedValues, final CheckBoxMap cbMap,
            Vector<MultiChannelAttributeUIComponent> compVec, int channelId,
            boolean isAllowSuggestions) {

        String labelName = multiChannelAttributeUIElement.getLabelName();
        String essential = multiChannelAttributeUIElement.getEssential();
        JLabel label = new JLabel(labelName);

        label.setToolTipText(label.getText());

        // Labels longer than 12 characters get 120 pixels, shorter ones 80.
        if (labelName.length() > 12) {
            label.setPreferredSize(new Dimension(120, 20));
        } else {
            label.setPreferredSize(new Dimension(80, 20));
        }

        label.setBorder(new EmptyBorder(2, 5, 2, 5));

        // Options must be exactly id:name; "3:Machine_Wash" gives id 3, box text "Machine Wash",
        // and the map key Integer 3.
        String[] strs = StringHelper.split(opStr, ":");

        if ((strs != null)
                && (strs.length == 2)) {

            String cbName = "";

            // Underscores in the option name become spaces in the box text, and the trailing space
            // is trimmed below.
            for (String csStr : StringHelper.split(strs[1], "_")) {
                cbName += csStr + " ";
            }

            JCheckBox cBox = new JCheckBox(cbName.trim());
            final CheckBoxMap map = cbMap;

            cBox.setToolTipText(labelName + " with max " + cbMap.getMaxOccurs()
                + " selection");
            // The listener runs after the state has changed, so a newly ticked box is already
            // counted when compared with the limit.
            cBox.addChangeListener(new ChangeListener() {

                    public void stateChanged(ChangeEvent e) {
                        try {
                            JCheckBox cb = (JCheckBox) e.getSource();

                            // With a limit of 2 and two boxes ticked, ticking a third gives a
                            // count of 3, so it is unticked and a warning shown. The untick fires
                            // the listener again, but the box is then not selected, so nothing
                            // repeats.
                            if (cb.isSelected()
                                    && (map.getNumOfSelectedCheckBox() > map.getMaxOccurs())) {

                                ((JCheckBox) e.getSource()).setSelected(false);
                                JOptionPane.showMessageDialog(
                                        (BOInternalFrame) BOFrame.getParentWindow((JCheckBox) e.getSource()),
                                        "You are only allowed to select maximun "
                                        + map.getMaxOccurs() + " options",
                                        "Max selection warning",
                                        JOptionPane.WARNING_MESSAGE);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            // The id must parse as an integer, or Integer.valueOf throws. Ids should run 1 to n so
            // that getNumOfSelectedCheckBox finds every key.
            cbMap.put(Integer.valueOf(strs[0]), cBox);

            // Ticking happens after the listener is attached, so restoring saved choices also goes
            // through the limit check.
            if (inSavedValues(strs[1], savedValues)) {
                cBox.setSelected(true);
            }

            MultiChannelAttributeUIComponent labelHandler
                = new MultiChannelAttributeUIComponent(label,
                    (essential == null) ? false
                    : (essential.equals("Y") ? true : false));
            MultiChannelAttributeUIComponent checkBoxHandler
                = new MultiChannelAttributeUIComponent(cBox,
                    (essential == null) ? false
                    : (essential.equals("Y") ? true : false));

            compVec.add(labelHandler);
            compVec.add(checkBoxHandler);
        }

        // Skipped options leave compVec unchanged, so the returned vector may hold fewer pairs
        // than there are options.
        return compVec;
    }

    /**
     * Create a text field with text field pane.
     *
     * @param pm the persistence manager
     * @param multiChannelAttributeUIElement the multiChannelAttributeUIElement
     * @param vendor_article_id the vendor_article_id
     * @param vendorArticleClsfnId the vendorArticleClsfnId
     * @param element_type_id the element_type_id
     * @param numOfParentElements the number of parent elements
     *
     * @return a MultiChannelAttributeUIComponent vector containing a label and two textfield components
     */
    public static Vector<MultiChannelAttributeUIComponent> createTextFieldWithTextFieldPane(
        PersistenceManager pm,
        MultiChannelAttributeUIElement multiChannelAttributeUIElement,
        int vendor_article_id,
        int vendorArticleClsfnId,
        int element_type_id,
        int numOfParentElements,
        int channelId,
        boolean isAllowSuggestions) {

        Vector<MultiChannelAttributeUIComponent> compVec
            = new Vector<MultiChannelAttributeUIComponent>();
        String labelName = multiChannelAttributeUIElement.getLabelName();
        String essential = multiChannelAttributeUIElement.getEssential();
        // The alt-suggest setting is used as the attribute field's value, and the attribute name
        // serves as that field's tooltip.
        String attribute_suggest_value = multiChannelAttributeUIElement.getAltSuggest();
        String attribute_name = multiChannelAttributeUIElement.getAttributeName();
        String name = multiChannelAttributeUIElement.getName();
        JLabel label = new JLabel(labelName);

        label.setToolTipText(label.getText());
        label.setPreferredSize(new Dimension(80, 20));
        label.setBorder(new EmptyBorder(2, 5, 2, 5));

        JFormattedTextField text1 = new JFormattedTextField();

        text1.setToolTipText(labelName);
        text1.setPreferredSize(new Dimension(60, 20));

        JFormattedTextField text2 = new JFormattedTextField();

        text2.setToolTipText(attribute_name);
        text2.setPreferredSize(new Dimension(40, 20));

        // Looked up by the element name; the stored value is expected as "value;attribute".
        String savedValues = getXmlValueAnDValidateLabelText(pm,
                vendor_article_id, vendorArticleClsfnId, name,
                multiChannelAttributeUIElement, channelId, isAllowSuggestions);

        if ((savedValues != null)
                && (!savedValues.equals(""))) {

            // Only a split into exactly two parts fills the two fields.
            String[] strs = StringHelper.split(savedValues, ";");

            if ((strs != null)
                    && (strs.length == 2)) {

                text1.setText(strs[0]);
                text2.setText(strs[1]);
            }
        }

        text2.setText(attribute_suggest_value);

        MultiChannelAttributeUIComponent labelHandler
            = new MultiChannelAttributeUIComponent(label,
                (essential == null) ? false
                : (essential.equals("Y") ? true : false));
        MultiChannelAttributeUIComponent text1Handler
            = new MultiChannelAttributeUIComponent(text1,
                (essential == null) ? false
                : (essential.equals("Y") ? true : false));
        MultiChannelAttributeUIComponent text2Handler
            = new MultiChannelAttributeUIComponent(text2,
                (essential == null) ? false
                : (essential.equals("Y") ? true : false));

        compVec.add(labelHandler);
        compVec.add(text1Handler);
        compVec.add(text2Handler);

        return compVec;
    }

    /**
     * Test an id in saved values.
     *
     * @param id the id to be tested
     * @savedValues savedValues the string containing all the options
     * @return true if the id in savedValues, otherwise false
     */
    private static boolean inSavedValues(String id, String savedValues) {
        // Compares a "_"-joined option id with ";"-separated saved entries whose words are
        // space-joined. "Machine_Wash" matches the entry "Machine Wash" in "Machine Wash;Hand
        // Wash".
        boolean isSaved = false;

        if ((savedValues != null)
                && (!savedValues.equals(""))) {

            for (String str : StringHelper.split(savedValues, ";")) {
                String[] strs1 = StringHelper.split(str, " ");
                String[] strs2 = StringHelper.split(id, "_");

                // Only entries with the same word count are compared word by word; the first full
                // match ends the search.
                if (strs1.length == strs2.length) {
                    isSaved = true;

                    for (int k = 0; k < strs1.length; k++) {
                        if (!strs1[k].equals(strs2[k])) {
                            isSaved = false;

                            break;
                        }
                    }

                    if (isSaved) {
                        break;
                    }
                }
            }
        }

        return isSaved;
    }
    
    /**
     * Besides null and whitespace, treats "null", "-1" and "[]" as blank. These are the texts that
     * + "" concatenation produces from a null value or an empty list, and -1 is taken as an unset
     * marker.
     */
    public static boolean isBlank(Object attribute) {
        return (attribute == null)
                || ((attribute + "").trim().equals(""))
                || ((attribute + "").trim().equals("null"))
                || ((attribute + "").trim().equals("-1"))
                || ((attribute + "").trim().equals("[]"));
    }
}
