/*
 * Maps the vendor table onto the shared persistence base class and adds vendor lookups on top of
 * it. The constructor declares the table name, id generator, columns, labels and primary key.
 * Instance helpers delegate to static versions that take a PersistenceManager, while the
 * Connection-based statics run their own SQL and leave the connection open for the caller. A group
 * of queries centres on the blackbox_ref column, where getBlackBoxVendors fills a string cache and
 * a list that isBlackBoxVendor reads. Most lookups report SQLException and return a default value
 * (empty string, 0, null or false) instead of throwing.
 */
package co.obvanex.persistence;

import co.obvanex.model.utils.ExceptionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class Vendor extends AbstractPersistenceObject {

public static final String TABLE_NAME = "vendor";

public static final String ID_GENERATOR_NAME = "gen_vendor_id";

public static final String VENDOR_ID = "vendor_id";
public static final String VENDOR_CODE = "vendor_code";
public static final String VENDOR_DESCRIPTION = "vendor_description";
public static final String VAT_NUMBER = "vat_number";
public static final String VAT_CODE_DOMAIN_ID = "vat_code_domain_id";
public static final String MIN_ORDER_VALUE = "min_order_value";
public static final String MIN_ORDER_VALUE_CARRIAGE_PAID = "min_order_value_carriage_paid";
public static final String CARRIAGE_COST = "carriage_cost";
public static final String ACCOUNT_REF = "account_ref";
public static final String BLACKBOX_REF = "blackbox_ref";
public static final String DISCOUNT_PERCENTAGE = "discount_percentage";

public static final int DEFAULT_VENDOR_ID = 1;

public Vendor(PersistenceManager persistenceManager) throws Exception {
	super(persistenceManager);
	setTableName(TABLE_NAME);
	setIDGeneratorName(ID_GENERATOR_NAME);
	// Columns and the labels on the next line are written in the same order, index for index, so a
	// new column needs a matching label at the same position; note that DISCOUNT_PERCENTAGE sits
	// before ACCOUNT_REF here, unlike the order of the constants.
	setColumnList(new String[]{VENDOR_ID,VENDOR_CODE,VENDOR_DESCRIPTION,VAT_NUMBER,VAT_CODE_DOMAIN_ID,MIN_ORDER_VALUE,MIN_ORDER_VALUE_CARRIAGE_PAID,CARRIAGE_COST,DISCOUNT_PERCENTAGE,ACCOUNT_REF,BLACKBOX_REF});
	setColumnLabelsList(new String[]{"Vendor Id","Code","Name",i18n.getInst().getString("DomainVat.3"),i18n.getInst().getString("DomainVat.4"),"Min Order Value","Min Order (Carriage Paid)","Cost of Carriage","Discount (%)","Account Ref","Barcode Connect Ref"});
	setPrimaryKeyColumnName(VENDOR_ID);
}

/**
 * Reads one column of the row with this primary key; the cast expects the base class to hand back
 * a String for this column.
 */
public String getDescription(int vendor_id) {
	return (String)getColumnIgnoreExceptions(vendor_id,VENDOR_DESCRIPTION);
}

public String getCode(int vendor_id) {
	return (String)getColumnIgnoreExceptions(vendor_id,VENDOR_CODE);
}

/**
 * Reaches the address in two hops: it finds classification rows for this vendor with fixed type
 * and classification domain ids, then loads the address row named by the first match. It returns
 * null when nothing matches or after reporting an SQLException; with several matches only the
 * first row from getRows is used.
 */
public Hashtable getVendorAddress(int vendor_id) {
	Hashtable address = null;
	try {
		// The alias plus a dot prefixes both the column names in the where clause and the keys of
		// the returned rows, so the same prefix is used again to read address_id.
		String alias = getPersistenceManager().getAddressClsfn().getAlias()+".";
		
		// Get Address_clsfns
		Vector addressClsfnRows = getPersistenceManager().getAddressClsfn().getRows(
			"where "+alias+"object_id"+" = "+vendor_id+
			" and "+alias+"address_type_domain_id"+" = "+1050+
			" and "+alias+"address_clsfn_domain_id"+" = "+1070+" ");
		if (addressClsfnRows.size()>=1) {
			Hashtable addressClsfnRow = (Hashtable)(addressClsfnRows.get(0));
			// The cast expects address_id to come back as an Integer.
			int address_id = ((Integer)(addressClsfnRow.get(alias+"address_id"))).intValue();
			address =  getPersistenceManager().getAddress().getRow(address_id);
		}
	}
	catch (SQLException e) {
		ExceptionManager.handleException(null,e);
		return null;
	}
	
	return address;
}
  public String getVendorName(int vendor_id) {
      return getVendorName(getPersistenceManager(), vendor_id);
  }
  
  /**
   * Returns "" rather than null when vendor_id is zero or negative, when the description is null,
   * or on SQLException, which is only printed. Row keys are alias-qualified, for example alias +
   * ".vendor_description".
   */
  public static String getVendorName(PersistenceManager pm, int vendor_id) {
    String vendorName = "";
    
        if(vendor_id>0) {
          try{
              Hashtable vendorRow = pm.getVendor().getRow(vendor_id);
              Object obj = vendorRow.get(pm.getVendor().getAlias() + "." + VENDOR_DESCRIPTION);             
              if(obj!=null) {
                  // Concatenating with "" turns any non-null value into its string form.
                  vendorName = obj + "";
              }
          }
         catch (SQLException e) {
             e.printStackTrace();
         }
      }
      
      return vendorName;
  }

  public int getVendorDiscountPercentage(int vendor_id) {
      return getVendorDiscountPercentage(getPersistenceManager(), vendor_id);
}
  
  /**
   * Follows the same pattern as getVendorName but defaults to 0. Going through Number.intValue
   * drops any fraction, so a stored 12.5 returns 12.
   */
  public static int getVendorDiscountPercentage(PersistenceManager pm, int vendor_id) {
    int dPercentage = 0;
    
        if(vendor_id>0) {
          try{
              Hashtable vendorRow = pm.getVendor().getRow(vendor_id);
              Object obj = vendorRow.get(pm.getVendor().getAlias() + "." + DISCOUNT_PERCENTAGE);             
              if(obj!=null) {
                  dPercentage = ((Number)obj).intValue() ;
              }
          }
         catch (SQLException e) {
             e.printStackTrace();
         }
      }
      
      return dPercentage;
  } 
  
  public int getVendorVatCodeDomainId(int vendor_id) {
      return getVendorVatCodeDomainId(getPersistenceManager(), vendor_id);
  }
  /**
   * Returns 0 when the vendor id is not positive, when the column is null, or on SQLException, so
   * 0 doubles as "no VAT code".
   */
  public static int getVendorVatCodeDomainId(PersistenceManager pm, int vendor_id) {
    int domain_id = 0;
    
        if(vendor_id>0) {
          try{
              Hashtable vendorRow = pm.getVendor().getRow(vendor_id);
              Object obj = vendorRow.get(pm.getVendor().getAlias() + "." + VAT_CODE_DOMAIN_ID);             
              if(obj!=null) {
                  domain_id = ((Number)obj).intValue();
              }
          }
         catch (SQLException e) {
             e.printStackTrace();
         }
      }
      
      return domain_id;
  } 
  
  /**
   * A vendor is VAT exempt only when it has a positive VAT code domain id and that domain's value
   * is zero within ±0.001: 0.0005 counts as exempt, 0.002 does not. A missing vendor, no VAT code
   * or an SQLException while reading the domain value all give false.
   */
  public static boolean isVatExempt(PersistenceManager pm, int vendor_id) {
      boolean isVatExempt = false;
      if(vendor_id > 0) {
          int vcdid = Vendor.getVendorVatCodeDomainId(pm, vendor_id);   
          if(vcdid>0) {
              try {
                  float val = pm.getDomain().getDomainValue(vcdid);
                  // The domain value is a float, so it is compared against a small band around
                  // zero rather than with == 0.
                  if(val>-0.001 && val < 0.001) {
                     isVatExempt = true;
                  }
              }
              catch(SQLException se) {
                  ExceptionManager.writeToErrorLog(se);
                  isVatExempt = false;
              }
          }
      }
      
      return isVatExempt;
  }
  
  
  
  /**
   * Comma-joined refs, where null means not yet loaded. Once it is non-null, getBlackBoxVendors
   * returns it without querying again, so later changes to the vendor table are not seen through
   * this instance.
   */
  public String blackBoxVendorsCache = null;
  /**
   * Filled in the same loop as the cache string; isBlackBoxVendor checks membership against it.
   */
  public ArrayList<String> blackBoxVendorsList = null;

  /**
   * Joins every non-null, non-empty blackbox_ref into one string, adding a comma only before the
   * second and later entries, so refs A then B give "A,B". The list is recreated before the query
   * runs. On SQLException it returns what was built so far and leaves the cache null, so the next
   * call queries again.
   */
  public String getBlackBoxVendors() {
      
      if(blackBoxVendorsCache != null) return blackBoxVendorsCache;
      
      blackBoxVendorsList =  new ArrayList<String>(); 
      
      String blackBoxVendors = "";
      String sql = "SELECT v.blackbox_ref FROM vendor v WHERE v.blackbox_ref is not null and v.blackbox_ref <> '' ";

      System.out.println(sql);

      ResultSet rs = null;
      Statement stmt = null;
      try {
          Connection connection = getPersistenceManager().getConnection();
          stmt = connection.createStatement();
          rs = stmt.executeQuery(sql);
          while (rs.next()) {
              if(!blackBoxVendors.equals(""))  {
                  blackBoxVendors = blackBoxVendors + ",";
              } 
              blackBoxVendors = blackBoxVendors + rs.getString(1);
              blackBoxVendorsList.add(rs.getString(1));
          }
          // The cache is set only after the loop finishes. An empty result still stores "", which
          // is non-null and therefore counts as loaded.
          setBlackBoxVendorsCache(blackBoxVendors);
 
      } catch (SQLException e) {
          e.printStackTrace();
          ExceptionManager.writeToErrorLog(e);
      } finally {
          // Only the Statement is closed; under JDBC, closing a Statement also closes its current
          // ResultSet.
          if (stmt != null) {
              try {
                  stmt.close();
              } catch (Exception e) {
                  ;
              }
          }
      }
      return blackBoxVendors;
  }
  
  
  /**
   * Returns the ids of vendors whose blackbox_ref is non-null and non-empty, in the order the
   * query returns them, and an empty list on SQLException. The caller owns the connection, which
   * is not closed here.
   */
  public static ArrayList<Integer> getBlackBoxVendorIds(Connection connection) {      
      ResultSet rs = null;
      Statement stmt = null;
      ArrayList<Integer> vendorIdsWithBlackboxRef = new ArrayList<Integer>();
      try {
		    
          stmt = connection.createStatement();
          rs = stmt.executeQuery("select vendor_id from vendor where blackbox_ref is not null and blackbox_ref <>''");
          while (rs.next()) {
              vendorIdsWithBlackboxRef.add(rs.getInt(1));
          }
         
      } catch (SQLException e) {
          e.printStackTrace();
          ExceptionManager.writeToErrorLog(e);
      } finally {
      	
      	if (rs != null) {
              try {
                  rs.close();
              } catch (Exception e) {
                  ;
              }
          } 
      	  
          if (stmt != null) {
              try {
                  stmt.close();
              } catch (Exception e) {
                  ;
              }
          }
      }
      return vendorIdsWithBlackboxRef;
  }
  
  /**
   * Returns null when no vendor has this id, when its ref is null, or on SQLException; the int id
   * is concatenated straight into the SQL.
   */
  public static String getBlackBoxRef(Connection connection, int vendorId) {
      String blackBoxId = null;
      String sql = "SELECT v.blackbox_ref FROM vendor v WHERE v.vendor_id = " + vendorId;

      ResultSet rs = null;
      Statement stmt = null;
      try {
          
          stmt = connection.createStatement();
          rs = stmt.executeQuery(sql);
          if (rs.next()) {
              blackBoxId = rs.getString(1);
          }
         
      } catch (SQLException e) {
          e.printStackTrace();
          ExceptionManager.writeToErrorLog(e);
      } finally {
          if (stmt != null) {
              try {
                  stmt.close();
              } catch (Exception e) {
                  ;
              }
          }
      }
      return blackBoxId;
  }

  /**
   * Overloads the PersistenceManager version by taking a raw Connection, and returns null instead
   * of "" for a missing row or an error.
   */
  public static String getVendorName(Connection connection, int vendorId) {
      String vendorName = null;
      String sql = "SELECT v.vendor_description FROM vendor v WHERE v.vendor_id = " + vendorId;

      ResultSet rs = null;
      Statement stmt = null;
      try {
          
          stmt = connection.createStatement();
          rs = stmt.executeQuery(sql);
          if (rs.next()) {
              vendorName = rs.getString(1);
          }
         
      } catch (SQLException e) {
          e.printStackTrace();
          ExceptionManager.writeToErrorLog(e);
      } finally {
          if (stmt != null) {
              try {
                  stmt.close();
              } catch (Exception e) {
                  ;
              }
          }
      }
      return vendorName;
  }

	  /**
	   * The ref is bound as a parameter; if several vendors share a ref, the first row returned
	   * wins.
	   */
	  public static String getVendorName(Connection connection, String blackBoxRef) {
      String vendorName = null;
      String sql = "SELECT v.vendor_description FROM vendor v WHERE v.blackbox_ref = ?" ;

     System.out.println("Vendor.getVendorName: " + sql);

      ResultSet rs = null;
      PreparedStatement stmt = null;
      try {
          
          stmt = connection.prepareStatement(sql);
          stmt.setString(1, blackBoxRef);
          rs = stmt.executeQuery();
          if (rs.next()) {
              vendorName = rs.getString(1);
          }
         
      } catch (SQLException e) {
          e.printStackTrace();
          ExceptionManager.writeToErrorLog(e);
      } finally {
          if (stmt != null) {
              try {
                  stmt.close();
              } catch (Exception e) {
                  ;
              }
          }
      }
      return vendorName;
  }
	  
   /**
    * True when at least one vendor with a non-null blackbox_ref has a boolean attribute of the
    * fixed classification type set to 1. Unlike getBlackBoxVendorIds, this query does not exclude
    * an empty-string ref.
    */
   public static boolean isSyncBlackBoxVendorQty(Connection connection){
	       boolean isExists = false;
	       String sql = "select 1 from vendor v inner join attrib_value_boolean av on v.vendor_id = av.object_id where av.attrib_value = 1 and v.blackbox_ref is not null and av.attrib_clsfn_type_domain_id = 200001";
	
    	  ResultSet rs = null;
           Statement stmt = null;
           try {
               stmt = connection.createStatement();
               rs = stmt.executeQuery(sql);
               if (rs.next()) {
                   isExists = true;
               }
           } catch (SQLException e) {
               e.printStackTrace();
               ExceptionManager.writeToErrorLog(e);
           } finally {
               if (stmt != null) {
                   try {
                       stmt.close();
                   } catch (Exception e) {
                       ;
                   }
               }
           }
           return isExists;
    }
	  
     /**
      * The same check as isSyncBlackBoxVendorQty, narrowed to the single ref bound as a parameter.
      */
     public static boolean isBlackBoxRefAndIfSyncsQty(Connection connection, String refStr){
	       boolean isExists = false;
	       String sql = "select 1 from vendor v inner join attrib_value_boolean av on v.vendor_id = av.object_id where av.attrib_value = 1 and v.blackbox_ref = ? and av."+"attrib_clsfn_type_domain_id"+" = " + 200001 ;
	
       ResultSet rs = null;
       PreparedStatement stmt = null;
       try {
           stmt = connection.prepareStatement(sql);
           stmt.setString(1, refStr);
           rs = stmt.executeQuery();
           if (rs.next()) {
              
               isExists = true;
           }
      
       } catch (SQLException e) {
           e.printStackTrace();
           ExceptionManager.writeToErrorLog(e);
       } finally {
           if (stmt != null) {
               try {
                   stmt.close();
               } catch (Exception e) {
                   ;
               }
           }
       }
       return isExists;
}

    public String getBlackBoxVendorsCache() {
        return blackBoxVendorsCache;
    }

    /**
     * Setting a non-null value makes getBlackBoxVendors return it without querying or rebuilding
     * blackBoxVendorsList.
     */
    public void setBlackBoxVendorsCache(String blackBoxVendorsCache) {
        this.blackBoxVendorsCache = blackBoxVendorsCache;
    }

    /**
     * Calls getBlackBoxVendors first so the list is filled on first use; the match is an exact,
     * case-sensitive string comparison.
     */
    public boolean isBlackBoxVendor(String blackboxRef) {

       getBlackBoxVendors();
       

      return blackBoxVendorsList.contains(blackboxRef);

  }

  	/**
  	 * Queries all ids on every call with no caching. contains autoboxes vendorId, so
  	 * Integer.equals compares values, not references.
  	 */
  	public static boolean isBlackboxVendor(Connection connection, int vendorId){

   		ArrayList<Integer> vendorIdsWithBlackboxRef = getBlackBoxVendorIds(connection);

       
return vendorIdsWithBlackboxRef.contains(vendorId);

	}
  
  
  public static final String UKGBlackboxRef = "UKG001";
}
