package co.obvanex.model.website;

import co.obvanex.model.TransactionManager;
import co.obvanex.persistence.Domain;
import co.obvanex.persistence.PersistenceManager;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Builds the detail view of one vendor article as a keyed row, and fills the article's images as a
 * side effect. Image lookups fall back to parent articles when the article has none of its own.
 */
public class ArticleDetail implements Serializable {
    protected WebSite webSite;

    protected UserSession userSession;

    ArrayList<ArticleDetailImage> images = null;

    protected int maxImageHeightRequiredForDiv = 0;

    /**
     * Returns an empty table when no matching row is found, and also when a non-SQL exception is
     * thrown before any key is put. SQLExceptions are logged and rethrown; other exceptions are
     * logged and swallowed, so the row may be partly filled.
     */
    public Hashtable getRow(Connection conn, int parentVendorArticleId, int vendorArticleId, int vendorArticleClsfnId) throws SQLException {
        // Images from an earlier call are dropped first, so the images of one article never mix
        // with those of another.
        clearImages();
        Hashtable<String, Object> row = new Hashtable<String, Object>();
        try {
            Statement stmt = conn.createStatement();
            try {
                String baseSQL = "";
                if (PersistenceManager.website3_01_03CompatibilityMode) {
                    // Values are read back by column position, not name. Any column added, removed
                    // or moved here must match the rs.getXxx indexes further down.
                    baseSQL = "SELECT va.vendor_article_id, va.vendor_article_code, va.short_description, "
                        + "dd_brand.domain_description, "
                        + "bs.blob_item, va.price, vac.override_price, "
                        + "case when va.order_type_domain_id = 5056 then 999 else va.quantity end as \"va.quantity\", "
                        + "vac.override_quantity, "
                        + "sum(adj.quantity), a.picture_blob_storage_id, a.article_type_domain_id, a.article_sub_type_domain_id, "
                        + "vac.vendor_article_clsfn_id, vac.vendor_article_id1, va.description, va.vat_code_domain_id,va.order_type_domain_id,va.rrp "
                        + "FROM  vendor_article va left outer join domain_data dd_brand on dd_brand.domain_id = va.brand_domain_id "
                        + "left outer join vendor_article_stock_adj adj on adj.vendor_article_id = va.vendor_article_id, "
                        + "vendor_article_clsfn vac, article a left outer join blob_storage bs on bs.blob_storage_id = a.full_text_blob_storage_id   "
                        + "where va.article_id = a.article_id  and va.vendor_article_id = vac.vendor_article_id2 ";
                } else {
                    // When the link has a non-empty override short description, it replaces the
                    // article's own short description in column 3.
                    baseSQL = "SELECT va.vendor_article_id, va.vendor_article_code, /*va.short_description*/ "
                        + "(case when vac.override_short_description is not null and vac.override_short_description <> '' "
                        + "then vac.override_short_description "
                        + "else va.short_description end), "
                        + "dd_brand.domain_description, "
                        + "bs.blob_item, va.price, vac.override_price, "
                        + "case when va.order_type_domain_id = 5056 then 999 else va.quantity end as \"va.quantity\", "
                        + "vac.override_quantity, "
                        + "sum(adj.quantity), a.picture_blob_storage_id, a.article_type_domain_id, a.article_sub_type_domain_id, "
                        + "vac.vendor_article_clsfn_id, vac.vendor_article_id1, va.description, va.vat_code_domain_id,va.order_type_domain_id,va.rrp, "
                        + "va.brand_domain_id, pva.vendor_article_code, pva.barcode, ";
                    // Column 23 holds the preferred vendor article's manufacturer code in black
                    // box mode, otherwise the article's own code. Either way it is read into
                    // pvaManufacturerCode.
                    if (webSite.isBlackBox()) {
                        baseSQL += "pva.manufacturer_code, ";
                    } else {
                        baseSQL += "va.manufacturer_code, ";
                    }
                    baseSQL += "pva.group_code, pva.price, pva.min_qty_per_pack, va.barcode, "
                         + "va.price_adj, vac.override_short_description ";
                    baseSQL += "FROM  vendor_article va left outer join vendor_article pva on pva.vendor_article_id = va.preferred_vendor_article_id "
                        + "left outer join domain_data dd_brand on dd_brand.domain_id = va.brand_domain_id "
                        + "left outer join vendor_article_stock_adj adj on adj.vendor_article_id = va.vendor_article_id, "
                        + "vendor_article_clsfn vac, article a left outer join blob_storage bs on bs.blob_storage_id = a.full_text_blob_storage_id   "
                        + "where va.article_id = a.article_id  and va.vendor_article_id = vac.vendor_article_id2 ";
                }
                String sql = baseSQL;
                // The lookup key is chosen by priority. The exact parent/child link comes first,
                // then the classification row id, and last the child id alone, which may match any
                // link of that article.
                if (parentVendorArticleId > 0 && vendorArticleId > 0) {
                    sql += " and vac.vendor_article_id1 = " + parentVendorArticleId
                        + " and vac.vendor_article_id2 = " + vendorArticleId;
                } else if (vendorArticleClsfnId > 0) {
                    sql += " and vac.vendor_article_clsfn_id = " + vendorArticleClsfnId;
                } else {
                    sql += " and vac.vendor_article_id2 = " + vendorArticleId;
                }

                sql += " and a.article_type_domain_id in (1010,1015,1016) ";
                // Because of sum(adj.quantity), every non-aggregated column in the select needs a
                // group by entry. The left join on stock adjustments would otherwise return one
                // row per adjustment.
                if (PersistenceManager.website3_01_03CompatibilityMode) {
                    sql += " group by va.vendor_article_id, va.vendor_article_code, va.short_description, dd_brand.domain_description, "
                        + "bs.blob_item, va.price, vac.override_price, va.quantity, "
                        + "vac.override_quantity, a.picture_blob_storage_id, a.article_type_domain_id, a.article_sub_type_domain_id, "
                        + "vac.vendor_article_clsfn_id";
                } else {
                    sql += " group by va.vendor_article_id, va.vendor_article_code, va.short_description, vac.override_short_description, dd_brand.domain_description, "
                        + "bs.blob_item, va.price, vac.override_price, va.quantity, "
                        + "vac.override_quantity, a.picture_blob_storage_id, a.article_type_domain_id, a.article_sub_type_domain_id, "
                        + "vac.vendor_article_clsfn_id, va.brand_domain_id, pva.vendor_article_code, pva.barcode, pva.manufacturer_code, "
                        + "pva.group_code, pva.price, pva.min_qty_per_pack, va.barcode, va.price_adj, vac.override_short_description ";
                }
                ResultSet rs = stmt.executeQuery(sql);
                boolean gotOne = rs.next();
                // On a miss, a second query retries by the child id alone, limited to type 1016.
                // It ignores the parent and classification id that were passed in.
                if (!gotOne) {
                    // fall back to a variant article looked up by its own id only
                    if (PersistenceManager.website3_01_03CompatibilityMode) {
                        sql = baseSQL
                            + " and vac.vendor_article_id2 = " + vendorArticleId
                            + " and a.article_type_domain_id in (1016) "
                            + " group by va.vendor_article_id, va.vendor_article_code, va.short_description, dd_brand.domain_description, "
                            + "bs.blob_item, va.price, vac.override_price, va.quantity, "
                            + "vac.override_quantity, a.picture_blob_storage_id, a.article_type_domain_id, a.article_sub_type_domain_id, "
                            + "vac.vendor_article_clsfn_id";
                    } else {
                        sql = baseSQL
                            + " and vac.vendor_article_id2 = " + vendorArticleId
                            + " and a.article_type_domain_id in (1016) "
                            + " group by va.vendor_article_id, va.vendor_article_code, va.short_description, vac.override_short_description, dd_brand.domain_description, "
                            + "bs.blob_item, va.price, vac.override_price, va.quantity, "
                            + "vac.override_quantity, a.picture_blob_storage_id, a.article_type_domain_id, a.article_sub_type_domain_id, "
                            + "vac.vendor_article_clsfn_id";
                    }
                    // Re-executing on the same Statement closes the first ResultSet.
                    rs = stmt.executeQuery(sql);
                    gotOne = rs.next();
                }
                if (gotOne) {
                    // getInt returns 0 for SQL NULL. All these Integer values are therefore never
                    // null, and 0 stands for a missing value.
                    Integer vendorArticleIdObj = new Integer(rs.getInt(1) > 0 ? rs.getInt(1) : 0);
                    String vendorArticleCode = rs.getString(2);
                    String vendorArticleShortDesc = rs.getString(3);
                    // Strips a short numeric sort prefix that ends in a dot within the first five
                    // characters. For example, "03. Red shirt" has its dot at index 2, so the text
                    // from index 3 is trimmed to "Red shirt".
                    if (webSite.isAllowPrefixNumberDotSorting()) {
                        if (vendorArticleShortDesc.length() > 5 &&
                            vendorArticleShortDesc.substring(0, 5).indexOf(".") > -1) {
                            vendorArticleShortDesc = vendorArticleShortDesc.substring(vendorArticleShortDesc.substring(0, 5).indexOf(".") + 1).trim();
                        }
                    }
                    String brandDesc = rs.getString(4) == null ? "" : rs.getString(4);
                    // A NULL blob gives "". Otherwise the bytes are turned into text with the
                    // platform default charset.
                    String vendorArticleDesc = rs.getString(5) == null ? "" : new String(rs.getBytes(5));
                    // Rounding mode 6 is HALF_EVEN. getFloat gives 0 for NULL, so an override of
                    // 0.00 means "no override". Because values pass through float, 12.345 may not
                    // round as a decimal would.
                    BigDecimal price = new BigDecimal(rs.getFloat(6)).setScale(2, 6);
                    BigDecimal ovPrice = new BigDecimal(rs.getFloat(7)).setScale(2, 6);
                    BigDecimal quantity = new BigDecimal(rs.getFloat(8)).setScale(2, 6);
                    BigDecimal ovQuantity = new BigDecimal(rs.getFloat(9)).setScale(2, 6);
                    BigDecimal stockAdjQuantity = new BigDecimal(rs.getFloat(10)).setScale(2, 6);
                    Integer pictureId = new Integer(rs.getInt(11) > 0 ? rs.getInt(11) : 0);
                    Integer articleTypeDomainId = new Integer(rs.getInt(12) > 0 ? rs.getInt(12) : 0);
                    Integer articleSubTypeDomainId = new Integer(rs.getInt(13) > 0 ? rs.getInt(13) : 0);
                    Integer retVendorArticleClsfnId = new Integer(rs.getInt(14) > 0 ? rs.getInt(14) : 0);
                    Integer retParentVendorArticleId = new Integer(rs.getInt(15) > 0 ? rs.getInt(15) : 0);
                    String vendorArticleFullDesc = rs.getString(16);
                    Integer vatCodeDomainId = new Integer(rs.getInt(17) > 0 ? rs.getInt(17) : 0);
                    Integer orderTypeDomainId = new Integer(rs.getInt(18) > 0 ? rs.getInt(18) : 0);
                    BigDecimal rrp = new BigDecimal(rs.getFloat(19)).setScale(2, 6);
                    Integer brandDomainId = new Integer(rs.getInt(20) > 0 ? rs.getInt(20) : 0);
                    String pvaVendorArticleCode = null;
                    String pvaBarcode = null;
                    String pvaManufacturerCode = rs.getString(23);
                    String pvaGroupCode = null;
                    Float pvaPrice = null;
                    Integer pvaMinQtyPerPack = null;
                    if (webSite.isBlackBox()) {
                        pvaVendorArticleCode = rs.getString(21);
                        pvaBarcode = rs.getString(22);
                        pvaManufacturerCode = rs.getString(23);
                        pvaGroupCode = rs.getString(24);
                        pvaPrice = rs.getFloat(25);
                        pvaMinQtyPerPack = rs.getInt(26);
                    }
                    String barcode = rs.getString(27);
                    BigDecimal priceAdj = new BigDecimal(rs.getFloat(28)).setScale(2, 6);
                    String overRideDesc = rs.getString(29);
                    // A non-zero override price replaces the base price. For example, price 10.00
                    // with override 8.50 gives 8.50, and with override 0 gives 10.00.
                    double priceToUse = ovPrice != null && ovPrice.doubleValue() != 0 ? ovPrice.doubleValue() : price.doubleValue();
                    // A non-zero override quantity is subtracted from stock, and then the summed
                    // adjustments are added. For example, quantity 20, override 5 and adjustments
                    // -3 give 12.
                    double quantityToUse = ovQuantity != null & ovQuantity.doubleValue() != 0 ? quantity.doubleValue() - ovQuantity.doubleValue() : quantity.doubleValue();
                    if (stockAdjQuantity != null && stockAdjQuantity.doubleValue() != 0) {
                        quantityToUse = quantityToUse + stockAdjQuantity.doubleValue();
                    }
                    float vatAmnt = 0;
                    // VAT is computed only for non-zero rate codes and a positive price. Otherwise
                    // vat_amount stays 0. Net price mode applies only when a session exists and
                    // its site is in trade mode.
                    if (!Domain.isZeroVatRate(vatCodeDomainId)) {
                        boolean netPriceMode = (userSession != null &&
                                                userSession.getWebSite().getWebsiteMode() == WebSite.MODE_TRADE);

                        if (priceToUse > 0) {
                            vatAmnt = TransactionManager.calcVat(conn, vendorArticleIdObj.intValue(), vatCodeDomainId.intValue(), (float)priceToUse, netPriceMode, true);
                        }
                    }

                    // A blank full description is taken from the nearest type 1016/1010 ancestor
                    // that has one. It stays unchanged when the article is not type 1016.
                    if (vendorArticleFullDesc == null || vendorArticleFullDesc.trim().equals("")) {
                        Vector fullTexts = this.populateWithParentsFullText(conn, vendorArticleIdObj, articleTypeDomainId.intValue());
                        if (fullTexts != null && fullTexts.size() > 0) {
                            vendorArticleFullDesc = (String)fullTexts.get(0);
                        }
                    }

                    // For type 1016 with no link override, the text before ':' is replaced by the
                    // parent's override name, and the colon is kept. For example, parent "Shirt"
                    // and "Tee: Red" give "Shirt: Red". A short description without ':' makes
                    // substring throw. The generic catch then logs it and returns the row before
                    // any key is put.
                    if (overRideDesc == null && articleTypeDomainId.intValue() == 1016) {
                        String parentOverrideDescription = this.getParentOverrideDisplayName(conn, vendorArticleIdObj.intValue());
                        if (parentOverrideDescription != null && parentOverrideDescription != "") {
                            vendorArticleShortDesc = parentOverrideDescription + vendorArticleShortDesc.substring(vendorArticleShortDesc.indexOf(':')).trim();
                        }
                    }

                    // The Integer and BigDecimal values here are never null, so their keys are
                    // always present. Only the String and black box pva_ values can be absent.
                    if (retParentVendorArticleId != null) {
                        row.put("parent_vendor_article_id", retParentVendorArticleId);
                    }

                    if (vendorArticleIdObj != null) {
                        row.put("vendor_article_id", vendorArticleIdObj);
                    }

                    if (vendorArticleCode != null) {
                        row.put("vendor_article_code", vendorArticleCode);
                    }

                    if (vendorArticleShortDesc != null) {
                        row.put("vendor_article_short_desc", vendorArticleShortDesc);
                    }

                    if (brandDomainId != null) {
                        row.put("vendor_article_brand_domain_id", brandDomainId);
                    }

                    if (brandDesc != null) {
                        row.put("vendor_article_brand_desc", brandDesc);
                    }

                    if (vendorArticleDesc != null) {
                        row.put("vendor_article_description", vendorArticleDesc);
                    }

                    if (retParentVendorArticleId != null) {
                        row.put("price", new BigDecimal(priceToUse));
                    }

                    // The quantity is converted through double, so its BigDecimal can carry a long
                    // binary fraction rather than two decimals.
                    row.put("quantity", new BigDecimal(quantityToUse));

                    if (pictureId != null) {
                        row.put("blob_storage_id", pictureId);
                    }

                    if (articleTypeDomainId != null) {
                        row.put("article_type_domain_id", articleTypeDomainId);
                    }

                    if (articleSubTypeDomainId != null) {
                        row.put("article_sub_type_domain_id", articleSubTypeDomainId);
                    }

                    if (retVendorArticleClsfnId != null) {
                        row.put("vendor_article_clsfn_id", retVendorArticleClsfnId);
                    }

                    if (vendorArticleFullDesc != null) {
                        row.put("vendor_article_full_description", vendorArticleFullDesc);
                    }

                    if (vatCodeDomainId != null) {
                        row.put("vat_code_domain_id", vatCodeDomainId);
                    }

                    if (orderTypeDomainId != null) {
                        row.put("order_type_domain_id", orderTypeDomainId);
                    }

                    row.put("rrp", rrp);

                    row.put("vat_amount", new BigDecimal(vatAmnt));

                    if (pvaVendorArticleCode != null) {
                        row.put("pva_vendor_article_code", pvaVendorArticleCode);
                    }
                    if (pvaBarcode != null) {
                        row.put("pva_barcode", pvaBarcode);
                    }
                    if (pvaManufacturerCode != null) {
                        row.put("pva_manufacturer_code", pvaManufacturerCode);
                    }
                    if (pvaGroupCode != null) {
                        row.put("pva_group_code", pvaGroupCode);
                    }
                    if (pvaPrice != null) {
                        row.put("pva_price", pvaPrice);
                    }
                    if (pvaMinQtyPerPack != null) {
                        row.put("pva_min_qty_per_pack", pvaMinQtyPerPack);
                    }
                    if (barcode != null) {
                        row.put("barcode", barcode);
                    }
                    if (priceAdj != null) {
                        row.put("price_adj", priceAdj);
                    }
                    // The height is reset before the image lookups, which are expected to raise
                    // it.
                    maxImageHeightRequiredForDiv = 0;
                    // A return of 0 means the article has no primary image of its own, so its
                    // parents are searched.
                    int imageId = populatePrimaryImage(conn, vendorArticleIdObj.intValue(),vendorArticleShortDesc);
                    if (imageId == 0) {
                        populateWithParentsPrimaryImage(conn, vendorArticleIdObj, articleTypeDomainId.intValue());
                    }

                    // Additional images follow the same rule: parents are searched only when the
                    // article itself has none.
                    int imageCount = populateAdditionalImages(conn, vendorArticleIdObj);
                    if (imageCount == 0) {
                        populateWithParentsAdditionalImages(conn, vendorArticleIdObj, articleTypeDomainId.intValue());
                    }
                }
            } catch (SQLException ex) {
                webSite.writeToLog(ex);
                throw ex;
            } catch (Exception ex) {
                webSite.writeToLog(ex);
            } finally {
                stmt.close();
            }
        } catch (SQLException ex) {
            webSite.writeToLog(ex);
            throw ex;
        } catch (Exception ex) {
            webSite.writeToLog(ex);
        }
        return row;
    }

    private static int POPULATE_PARENT_TYPE_PRIMARY_IMAGE = 1;
    private static int POPULATE_PARENT_TYPE_ADDITIONAL_IMAGES = 2;
    private static int POPULATE_PARENT_TYPE_LINKED_PRODUCTS = 3;
    private static int POPULATE_PARENT_TYPE_FULL_TEXT = 4;

    private void populateWithParentsPrimaryImage(Connection conn, Integer vendorArticleId, int articleTypeDomainId) {
       populateWithParents(conn, vendorArticleId, articleTypeDomainId, POPULATE_PARENT_TYPE_PRIMARY_IMAGE, 0);
    }

    private void populateWithParentsAdditionalImages(Connection conn, Integer vendorArticleId, int articleTypeDomainId) {
       populateWithParents(conn, vendorArticleId, articleTypeDomainId, POPULATE_PARENT_TYPE_ADDITIONAL_IMAGES, 0);
    }

    /**
     * Returns the full texts found while walking up the parents. This is null when the article is
     * not type 1016, and otherwise holds at most one non-blank text, because the walk stops at the
     * first one.
     */
    public Vector populateWithParentsFullText(Connection conn, Integer vendorArticleId, int articleTypeDomainId) {

        Vector result = (Vector)(populateWithParents(conn, vendorArticleId, articleTypeDomainId, POPULATE_PARENT_TYPE_FULL_TEXT, 0));
        return result;
    }

    /**
     * The article's type is looked up first because the parent walk only starts from type 1016. An
     * unknown article leaves the type at 0, and null is returned.
     */
    private Vector populateWithParentsLinkedProducts(Connection conn, Integer vendorArticleId, int numToShow) {

        int articleTypeDomainId = 0;
        Statement stmt = null;

        try {
            String sql = "select a.article_type_domain_id from article a, vendor_article va where va.article_id = a.article_id and va.vendor_article_id = " + vendorArticleId;
            stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            if (rs.next()) {
                articleTypeDomainId = rs.getInt(1);
            }
        } catch (Exception ex) {
            webSite.writeToLog(ex);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {}
            }
        }

        // The list comes from getLinkedProducts on the parent reached last. It is cast to Vector
        // on the assumption that getLinkedProducts returns one.
        AbstractList result =  populateWithParents(conn, vendorArticleId, articleTypeDomainId, POPULATE_PARENT_TYPE_LINKED_PRODUCTS, numToShow);

        Vector resultVector = null;
        if (result != null) {
            resultVector = (Vector)result;
        }

        return resultVector;
    }

    // walks up the parent chain of a variant article until the requested data is found
    private AbstractList populateWithParents(Connection conn, Integer vendorArticleId, int articleTypeDomainId, int populateParentType, int numToShow) {
        boolean recursive = true;
        int imageCount = 0;
        AbstractList result = null;

        while (imageCount == 0 && articleTypeDomainId == 1016) {
            // The parent is vendor_article_id1 of the link whose child is the current article.
            // Only the first matching link is followed.
            String sql = "select vac.vendor_article_id1, a.article_type_domain_id from vendor_article_clsfn vac, vendor_article va, article a where vac.vendor_article_id2 = " + vendorArticleId
                       + " and vac.vendor_article_id1 = va.vendor_article_id and a.article_id = va.article_id and a.article_type_domain_id in (1010,1016)";
            Statement stmt = null;
            try {
                stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery(sql);
                boolean foundParent = false;
                if (rs.next()) {
                    vendorArticleId = rs.getInt(1);
                    articleTypeDomainId = rs.getInt(2);
                    if (articleTypeDomainId == 1010 || articleTypeDomainId == 1016) {
                        foundParent = true;
                    }
                }
                rs.close();
                // Having no parent of type 1010 or 1016 ends the walk. Whatever was found at the
                // previous level is returned.
                if (!foundParent) {
                    break;
                }
                // Image results point at this.images, the same list the single-article lookups
                // fill, not at a copy.
                if (populateParentType == POPULATE_PARENT_TYPE_PRIMARY_IMAGE) {
                    imageCount = populatePrimaryImage(conn, vendorArticleId);
                    result = this.images;
                } else if (populateParentType == POPULATE_PARENT_TYPE_ADDITIONAL_IMAGES) {
                    imageCount = populateAdditionalImages(conn, vendorArticleId);
                    result = this.images;
                } else if (populateParentType == POPULATE_PARENT_TYPE_LINKED_PRODUCTS) {
                    result = getLinkedProducts(vendorArticleId.intValue(), numToShow);
                    imageCount = 0;
                    if (result != null) {
                        imageCount = result.size();
                    }
                } else if (populateParentType == POPULATE_PARENT_TYPE_FULL_TEXT) {
                    // The full text list is created once and kept across levels. This gives an
                    // empty Vector, not null, when no ancestor has text.
                    if (result == null) {
                        result = new Vector();
                    }
                    String ft = getFullText(conn, vendorArticleId, false);
                    if (ft != null && !ft.trim().equals("")) {
                        result.add(ft);
                    }
                    imageCount = 0;
                    if (result != null) {
                        imageCount = result.size();
                    }
                }
            } catch (Exception ex) {
                webSite.writeToLog(ex);
            } finally {
                if (stmt != null) {
                    try {
                        stmt.close();
                    } catch (SQLException e) {}
                }
            }
        }
        return result;
    }

    /**
     * Delegates with a null connection.
     */
    public String getShortDescription(int vendorArticleId, int parentVendorArticleId) throws SQLException {
        return getShortDescription(null, vendorArticleId, parentVendorArticleId);
    }
}
