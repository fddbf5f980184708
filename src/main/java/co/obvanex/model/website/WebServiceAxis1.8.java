package co.obvanex.model.website;
import co.obvanex.model.website.listeners.WebServiceInitialiser;
import co.obvanex.persistence.Domain;
import co.obvanex.persistence.Locks;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class WebServiceAxis1 {
    /**
     * This is the shared object held in WebServiceInitialiser.website. Setters called through it
     * change it for every holder of that reference, not just this instance.
     */
    private WebSite website = WebServiceInitialiser.website;
    private Hashtable<String, String> properties = new Hashtable<String, String>();
    Locks lock = null;


    public String getProductCategoryStructureChangedSinceDateStr(String lastRequestDateStr) throws WebServiceException {
        Date lastRequestDate = null;
        // SimpleDateFormat is lenient by default, so out-of-range fields roll over. For example,
        // "32/07/2009 12:20" parses as 01/08/2009 12:20. Text after the pattern is also accepted.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        try{
            lastRequestDate = sdf.parse(lastRequestDateStr);	
        }catch (ParseException e) {
            lastRequestDate = null;
            // A failure to write the log is swallowed so that the format error below still reaches
            // the caller.
            try{website.writeToLog(e);}catch (Exception ee) {}
        }

        if(lastRequestDate == null)
            throw new WebServiceException("Invalid date format, use dd/MM/yyyy HH:mm (e.g. \"23/07/2009 12:20\")");

        return getProductCategoryStructureChangedSinceDate(lastRequestDate);
    }

    /**
     * Returns every product whose category chain changed after lastRequestDate, as one delimited
     * string. The connection is always handed back in finally.
     */
    public String getProductCategoryStructureChangedSinceDate(Date lastRequestDate) throws WebServiceException{
        String csvCategoryStructure = "";
        String record = "";

        Connection conn = null;
        Statement stmt = null;
        PreparedStatement pstmt = null;
        try{
            conn = website.getConnection();
            // Each vendor_article_clsfn row links a child (vendor_article_id2) to its parent
            // (vendor_article_id1). The joins climb at most nine levels, and the path is built
            // root first. For example, "Cola" under "Drinks" under "Food" gives
            // "Food->Drinks->Cola". A product with more than one parent comes back as one row per
            // chain. Only rows where some link on the chain was updated after the given time are
            // returned.
            String sql = "select va.vendor_article_id, "+
            "case when va.vendor_article_code is null then '' else va.vendor_article_code end, "+
            "a1.article_type_domain_id,  "+
            "	CONCAT(  "+ 
            "     case when va9.short_description is null then '' else CONCAT(va9.short_description, '->') end,  "+  
            "     case when va8.short_description is null then '' else CONCAT(va8.short_description, '->') end,   "+
            "     case when va7.short_description is null then '' else CONCAT(va7.short_description, '->') end,   "+
            "     case when va6.short_description is null then '' else CONCAT(va6.short_description, '->') end,   "+
            "     case when va5.short_description is null then '' else CONCAT(va5.short_description, '->') end,   "+
            "     case when va4.short_description is null then '' else CONCAT(va4.short_description, '->') end,   "+
            "     case when va3.short_description is null then '' else CONCAT(va3.short_description, '->') end,   "+
            "     case when va2.short_description is null then '' else CONCAT(va2.short_description, '->') end,   "+
            "     case when va1.short_description is null then '' else CONCAT(va1.short_description, '->') end, "+ 
            "    va.short_description "+
            " )  "+
            "from vendor_article va "+
            "inner join article a1 on a1.article_id = va.article_id  "+
            "left outer join vendor_article_clsfn vac1 on vac1.vendor_article_id2 = va.vendor_article_id " +
            "left outer join vendor_article va1 on va1.vendor_article_id = vac1.vendor_article_id1  "+
            "left outer join vendor_article_clsfn vac2 on vac2.vendor_article_id2 = vac1.vendor_article_id1 " +
            "left outer join vendor_article va2 on va2.vendor_article_id = vac2.vendor_article_id1  "+
            "left outer join vendor_article_clsfn vac3 on vac3.vendor_article_id2 = vac2.vendor_article_id1 " +
            "left outer join vendor_article va3 on va3.vendor_article_id = vac3.vendor_article_id1  "+
            "left outer join vendor_article_clsfn vac4 on vac4.vendor_article_id2 = vac3.vendor_article_id1 " +
            "left outer join vendor_article va4 on va4.vendor_article_id = vac4.vendor_article_id1  "+
            "left outer join vendor_article_clsfn vac5 on vac5.vendor_article_id2 = vac4.vendor_article_id1 " +
            "left outer join vendor_article va5 on va5.vendor_article_id = vac5.vendor_article_id1  "+
            "left outer join vendor_article_clsfn vac6 on vac6.vendor_article_id2 = vac5.vendor_article_id1 " +
            "left outer join vendor_article va6 on va6.vendor_article_id = vac6.vendor_article_id1  "+
            "left outer join vendor_article_clsfn vac7 on vac7.vendor_article_id2 = vac6.vendor_article_id1 " +
            "left outer join vendor_article va7 on va7.vendor_article_id = vac7.vendor_article_id1  "+
            "left outer join vendor_article_clsfn vac8 on vac8.vendor_article_id2 = vac7.vendor_article_id1 " +
            "left outer join vendor_article va8 on va8.vendor_article_id = vac8.vendor_article_id1  "+
            "left outer join vendor_article_clsfn vac9 on vac9.vendor_article_id2 = vac8.vendor_article_id1 " +
            "left outer join vendor_article va9 on va9.vendor_article_id = vac9.vendor_article_id1  "+
            "where (vac1.updated_on > ?)  " + 
            " or (vac2.updated_on > ?) "+
            " or (vac3.updated_on > ?) "+
            " or (vac4.updated_on > ?) "+
            " or (vac5.updated_on > ?) "+
            " or (vac6.updated_on > ?) "+
            " or (vac7.updated_on > ?) "+
            " or (vac8.updated_on > ?) "+
            " or (vac9.updated_on > ?) ";
            pstmt = conn.prepareStatement(sql);
            // All nine placeholders take the same cutoff. Adding or removing a level means
            // changing both the joins, the where clause and this list of bindings.
            pstmt.setTimestamp(1, new java.sql.Timestamp(lastRequestDate.getTime()));
            pstmt.setTimestamp(2, new java.sql.Timestamp(lastRequestDate.getTime()));
            pstmt.setTimestamp(3, new java.sql.Timestamp(lastRequestDate.getTime()));
            pstmt.setTimestamp(4, new java.sql.Timestamp(lastRequestDate.getTime()));
            pstmt.setTimestamp(5, new java.sql.Timestamp(lastRequestDate.getTime()));
            pstmt.setTimestamp(6, new java.sql.Timestamp(lastRequestDate.getTime()));
            pstmt.setTimestamp(7, new java.sql.Timestamp(lastRequestDate.getTime()));
            pstmt.setTimestamp(8, new java.sql.Timestamp(lastRequestDate.getTime()));
            pstmt.setTimestamp(9, new java.sql.Timestamp(lastRequestDate.getTime()));
            ResultSet rs = pstmt.executeQuery();
            while(rs.next()){
                int vaId = rs.getInt(1);
                String vaCode = rs.getString(2);
                int articleTypeDomainId = rs.getInt(3);
                String fullPath = rs.getString(4);

                // Commas are replaced because records are later joined with ",". A code or path
                // containing a comma would otherwise split one record into two.
                vaCode = vaCode.replace(",", " ");
                fullPath = fullPath.replace(",", " ");

                // Fields are joined with "::" and records with ",". For example, id 12, code
                // "A,1", type 3 and path "Food->Cola" give "12::A 1::3::Food->Cola". When nothing
                // has changed, the result is "".
                record = vaId+"::"+vaCode+"::"+articleTypeDomainId+"::"+fullPath;
                if(!csvCategoryStructure.equals(""))
                    csvCategoryStructure += ",";
                csvCategoryStructure += record;
            }

            conn.commit();
            return csvCategoryStructure;
        }catch(Exception ee){
            // conn is null here if getConnection itself failed, so the rollback is guarded. Only
            // the message of the original exception is passed on to the caller.
            try{conn.rollback();}catch(Exception e){}
            website.writeToLog(ee);
            throw new WebServiceException(ee.getMessage());
        }finally{
            if(stmt != null)
                try{stmt.close();}catch(SQLException e){}
            if(pstmt != null)
                try{pstmt.close();}catch(SQLException e){}
            website.releaseConnection(conn);
        }
    }

    /**
     * Runs on the caller's connection and never releases or commits it. On failure it rolls back
     * the caller's whole transaction. Returns one path per parent chain, and an empty list when
     * the id matches no product.
     */
    private ArrayList<String> getProductFullPath(Connection conn, int vendorArticleId) throws WebServiceException{
        ArrayList<String> fullPaths = new ArrayList<String>();

        String sql = "";
        Statement stmt = null;
        try{
            sql = "select va.vendor_article_id, "+
            "case when va.vendor_article_code is null then '' else va.vendor_article_code end, "+
            "a1.article_type_domain_id,  "+
            "	CONCAT(  "+ 
            "     case when va9.short_description is null then '' else CONCAT(va9.short_description, '->') end,  "+  
            "     case when va8.short_description is null then '' else CONCAT(va8.short_description, '->') end,   "+
            "     case when va7.short_description is null then '' else CONCAT(va7.short_description, '->') end,   "+
            "     case when va6.short_description is null then '' else CONCAT(va6.short_description, '->') end,   "+
            "     case when va5.short_description is null then '' else CONCAT(va5.short_description, '->') end,   "+
            "     case when va4.short_description is null then '' else CONCAT(va4.short_description, '->') end,   "+
            "     case when va3.short_description is null then '' else CONCAT(va3.short_description, '->') end,   "+
            "     case when va2.short_description is null then '' else CONCAT(va2.short_description, '->') end,   "+
            "     case when va1.short_description is null then '' else CONCAT(va1.short_description, '->') end, "+ 
            "    va.short_description "+
            " )  "+
            "from vendor_article va "+
            "inner join article a1 on a1.article_id = va.article_id  "+
            "left outer join vendor_article_clsfn vac1 on vac1.vendor_article_id2 = va.vendor_article_id " +
            "left outer join vendor_article va1 on va1.vendor_article_id = vac1.vendor_article_id1  "+
            "left outer join vendor_article_clsfn vac2 on vac2.vendor_article_id2 = vac1.vendor_article_id1 " +
            "left outer join vendor_article va2 on va2.vendor_article_id = vac2.vendor_article_id1  "+
            "left outer join vendor_article_clsfn vac3 on vac3.vendor_article_id2 = vac2.vendor_article_id1 " +
            "left outer join vendor_article va3 on va3.vendor_article_id = vac3.vendor_article_id1  "+
            "left outer join vendor_article_clsfn vac4 on vac4.vendor_article_id2 = vac3.vendor_article_id1 " +
            "left outer join vendor_article va4 on va4.vendor_article_id = vac4.vendor_article_id1  "+
            "left outer join vendor_article_clsfn vac5 on vac5.vendor_article_id2 = vac4.vendor_article_id1 " +
            "left outer join vendor_article va5 on va5.vendor_article_id = vac5.vendor_article_id1  "+
            "left outer join vendor_article_clsfn vac6 on vac6.vendor_article_id2 = vac5.vendor_article_id1 " +
            "left outer join vendor_article va6 on va6.vendor_article_id = vac6.vendor_article_id1  "+
            "left outer join vendor_article_clsfn vac7 on vac7.vendor_article_id2 = vac6.vendor_article_id1 " +
            "left outer join vendor_article va7 on va7.vendor_article_id = vac7.vendor_article_id1  "+
            "left outer join vendor_article_clsfn vac8 on vac8.vendor_article_id2 = vac7.vendor_article_id1 " +
            "left outer join vendor_article va8 on va8.vendor_article_id = vac8.vendor_article_id1  "+
            "left outer join vendor_article_clsfn vac9 on vac9.vendor_article_id2 = vac8.vendor_article_id1 " +
            "left outer join vendor_article va9 on va9.vendor_article_id = vac9.vendor_article_id1  "+
            "where va.vendor_article_id = "+vendorArticleId;
            stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            while(rs.next())
                fullPaths.add(rs.getString(4));
            return fullPaths;
        }catch(Exception ee){
            try{conn.rollback();}catch(Exception e){}
            website.writeToLog(ee);
            throw new WebServiceException(ee.getMessage());
        }finally{
            if(stmt != null)
                try{stmt.close();}catch(SQLException e){}
        }
    }

    public String getOrderPaymentRef(int orderId) throws WebServiceException{
        String paymentRef = "";
        // The payment reference is payment_trans_id with a leading "P", for example 57 becomes
        // "P57". An unknown order id returns "".
        String sql = "select concat('P',payment_trans_id) from transaction_hdr where transaction_id = "+orderId;
        Connection conn = null;
        Statement stmt = null;
        try{
            conn = website.getConnection();
            stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            if(rs.next()){
                paymentRef = rs.getString(1);
            }
            rs.close();
        }catch(SQLException e){
            throw new WebServiceException("unable to retrieve the payment_trans_id from the database", e);
        }finally{
            if(stmt != null)
                try{stmt.close();}catch(SQLException e){throw new WebServiceException("unable to close the database connection", e);}
            if(conn != null)
                website.releaseConnection(conn);
        }
        return paymentRef;
    }

    public float getProductWeightUsingCode(String productCode) throws WebServiceException{
        // The code is turned into a vendor_article_id first, so weight lookup by code and by id
        // share one query.
        return getProductWeightUsingId(convertProductCodeToId(productCode));
    }
    public float getProductWeightUsingId(int productId) throws WebServiceException{
        float weight = 0.00f;
        // A null weight reads as 0, and an unknown product id also returns 0. The two cases cannot
        // be told apart.
        String sql = "SELECT case when a.weight is null then 0 else a.weight end "+ 
        "  FROM vendor_article va, article a "+
        " WHERE va.article_id = a.article_id  "+ 
        "  and va.vendor_article_id = "+productId;
        Connection conn = null;
        Statement stmt = null;
        try{
            conn = website.getConnection();
            stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            if(rs.next()){
                weight = rs.getFloat(1);
            }
            rs.close();
        }catch(SQLException e){
            throw new WebServiceException("unable to retrieve the product weight from the database using getProductWeightUsingId", e);
        }finally{
            if(stmt != null)
                try{stmt.close();}catch(SQLException e){throw new WebServiceException("unable to close the database connection", e);}
            if(conn != null)
                website.releaseConnection(conn);
        }
        return weight;
    }

    public float getProductCarriageBandUsingCode(String productCode) throws WebServiceException{
        // The int band id is widened to float to fit this method's return type.
        return getProductCarriageBandUsingId(convertProductCodeToId(productCode));
    }

    public int getProductCarriageBandUsingId(int productId) throws WebServiceException{
        int carriageBandId = 0;
        String sql = "SELECT a.carriage_band_domain_id "+ 
        "  FROM vendor_article va, article a "+
        " WHERE va.article_id = a.article_id  "+ 
        "  and va.vendor_article_id = "+productId;
        Connection conn = null;
        Statement stmt = null;
        try{
            conn = website.getConnection();
            stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            if(rs.next()){
                // getInt returns 0 for SQL NULL, so a missing band and an unknown product both
                // give 0.
                carriageBandId = rs.getInt(1);
            }
            rs.close();
        }catch(SQLException e){
            throw new WebServiceException("unable to retrieve the carriage band id from the database in getProductCarriageBandUsingId", e);
        }finally{
            if(stmt != null)
                try{stmt.close();}catch(SQLException e){throw new WebServiceException("unable to close the database connection", e);}
            if(conn != null)
                website.releaseConnection(conn);
        }
        return carriageBandId;
    }

    public String getWebsiteSettings(String delimiter){
        String settings = "";
        // Fixed order: carriage mode, carriage-paid order amount, incremental delivery. With "|"
        // as the delimiter this gives, for example, "mode|50.0|true". The delimiter must not occur
        // inside the values.
        settings = website.getCarriageMode()+delimiter+website.getCarriagePaidOrderAmount()+delimiter+website.isIncrementalDelivery();
        return settings;
    }


    public String getBlackBoxStringForImport(String searchString, String vendorBlackBoxRefInclusionList, String vendorBlackBoxRef, boolean searchBeyondMyKnownVendors, String currencyAbbreviation)  throws Exception{
        // Single-record form with the sales price always included.
        return getAllBlackBoxStringForImport(searchString, vendorBlackBoxRefInclusionList, vendorBlackBoxRef, searchBeyondMyKnownVendors, currencyAbbreviation, false, true);
    }

    public String getAllBlackBoxStringForImport(String searchString, String vendorBlackBoxRefInclusionList, String vendorBlackBoxRef, boolean searchBeyondMyKnownVendors, String currencyAbbreviation, boolean returnMultipleRecords, boolean includeSalesPrice)  throws Exception{
        String baseURL = "http://blackbox.example/";
        String importString = null;
        java.sql.Connection conn = null;
        Statement stmt = null;
        try{
            conn = website.getConnection();
            // This applies only when the caller gives no inclusion list, no vendor reference and
            // no wider search. Any one of these skips the substitution.
            if(
                    ((vendorBlackBoxRefInclusionList == null) || (vendorBlackBoxRefInclusionList.equals("")))
                    &&((vendorBlackBoxRef == null) || (vendorBlackBoxRef.equals("")))
                    &&(searchBeyondMyKnownVendors == false)
            ){
                vendorBlackBoxRef = "XXXXX";// no vendor has this reference, so no entries are returned
            }
            // Exceptions other than SQLException pass through unchanged, because this method
            // declares Exception.
            importString = WebSite.getBlackBoxStringForImport(conn, searchString, baseURL, vendorBlackBoxRefInclusionList, vendorBlackBoxRef, searchBeyondMyKnownVendors, currencyAbbreviation, returnMultipleRecords, includeSalesPrice);
        }catch (SQLException e) {
            throw new WebServiceException("unable to retrieve the import string in method getBlackBoxStringForImport", e);
        } finally {
            if(stmt != null)
                try{stmt.close();}catch(SQLException e){throw new WebServiceException("unable to close the database connection", e);}
            if(conn != null)
                website.releaseConnection(conn);
        }
        return importString;
    }

    public String getBarcodeDownloadLockedBy(String barcode, String vendorBlackBoxRef, String companyName) throws WebServiceException{
        String lockedBy = null;
        java.sql.Connection conn = null;
        Statement stmt = null;

        try{
            conn = website.getConnection();
            // A null result means no download lock is held for this barcode, vendor and company.
            lockedBy = Locks.getBarcodeDownloadLockSiteTillName(conn, barcode, vendorBlackBoxRef, companyName, website);
            conn.commit();
        }catch (SQLException e) {
            try{conn.rollback();}catch(Exception ee){}
            throw new WebServiceException("unable to add a download vendor article lock in method addDownloadVendorArticleLock", e);
        } finally {
            if(stmt != null)
                try{stmt.close();}catch(SQLException e){throw new WebServiceException("unable to close the database connection", e);}
            if(conn != null)
                website.releaseConnection(conn);
        }	

        return lockedBy;
    }

    /**
     * The existence check and the insert run in the same transaction. If the barcode is already
     * locked, nothing is added and 0 is returned.
     */
    public int addBarcodeDownloadLock(String barcode, String vendorBlackBoxRef, String companyName, String siteTillName) throws WebServiceException{
        int newId = 0;
        java.sql.Connection conn = null;
        Statement stmt = null;

        try{
            conn = website.getConnection();
            String siteTillName1 = Locks.getBarcodeDownloadLockSiteTillName(conn, barcode, vendorBlackBoxRef, companyName, website);
            if(siteTillName1 == null){	
                newId = lock.addBarcodeDownloadLock(conn, barcode, vendorBlackBoxRef, companyName, siteTillName, website);
            }
            conn.commit();
        }catch (SQLException e) {
            try{conn.rollback();}catch(Exception ee){}
            throw new WebServiceException("unable to add a download vendor article lock in method addDownloadVendorArticleLock", e);
        } finally {
            if(stmt != null)
                try{stmt.close();}catch(SQLException e){throw new WebServiceException("unable to close the database connection", e);}
            if(conn != null)
                website.releaseConnection(conn);
        }	
        return newId;
    }

    /**
     * barcodeCommaSepList may name several barcodes. The return value is always 0.
     */
    public int removeBarcodeDownloadLock(String barcodeCommaSepList, String companyName) throws WebServiceException{
        int newId = 0;
        java.sql.Connection conn = null;
        Statement stmt = null;

        try{
            conn = website.getConnection();
            // Only locks of the download-barcode type on vendor articles are removed.
            Locks.removeLock(conn, barcodeCommaSepList, companyName, Locks.LOCKS_TYPE_DOWNLOAD_BARCODE, Locks.LOCKS_CLSFN_VENDOR_ARTICE, website);
            conn.commit();
        }catch (SQLException e) {
            try{conn.rollback();}catch(Exception ee){}
            throw new WebServiceException("unable to remove a download vendor article lock in method removeBarcodeDownloadLock", e);
        } finally {
            if(stmt != null)
                try{stmt.close();}catch(SQLException e){throw new WebServiceException("unable to close the database connection", e);}
            if(conn != null)
                website.releaseConnection(conn);
        }	
        return newId;
    }

    /**
     * Changes the selling brand on the shared website object, so every caller that uses it sees
     * the new value.
     */
    public void setSellingBrandId(int sellingBrandId){
        website.setSellingBrandId(sellingBrandId);
    }

    public String getSellingBrands() throws WebServiceException {
        String sellingBrands = "";

        java.sql.Connection conn = null;
        try{
            conn = website.getConnection();
            Vector<Vector> sbVector = Domain.getSellingBrandList(conn);
            // The commit ends the read transaction before the connection is released in finally.
            conn.commit();

            // Brands are joined with ":" and their fields with ",". For example: "1,Brand
            // A,a.png:2,Brand B,b.png". String concatenation turns a null field into "null". No
            // brands gives "".
            for(Vector row:sbVector){
                String sellingBrandId = ""+row.get(0);
                String sellingBrandDesc = ""+row.get(1);
                String imageFilename = ""+row.get(2);
                if(!sellingBrands.equals(""))
                    sellingBrands = sellingBrands+":";
                sellingBrands = sellingBrands + sellingBrandId+","+sellingBrandDesc+","+imageFilename;
            }

        }catch (SQLException e) {
            try{conn.rollback();}catch(Exception ee){}
            throw new WebServiceException("Unable to get a list of the selling brands", e);
        } finally {
            if(conn != null)
                website.releaseConnection(conn);
        }

        return sellingBrands;
    }

    public boolean isUseUnitPriceWhenZeroPrice(){
        // An unset property counts as true.
        if(properties.get("replaceZeroPriceWithUnitPrice") == null)
            return true;
        // Only "1" or "true" (case-insensitive, surrounding spaces trimmed) enable the setting.
        // Any other value disables it.
        if(properties.get("replaceZeroPriceWithUnitPrice").trim().equals("1") || properties.get("replaceZeroPriceWithUnitPrice").trim().toLowerCase().equals("true"))
            return true;
        return false;
    }

    /**
     * Properties are held per instance. Hashtable rejects a null name or value with a
     * NullPointerException.
     */
    public void setProperty(String name, String value){
        properties.put(name,  value);
    }
}
