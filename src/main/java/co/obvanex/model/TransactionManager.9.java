package co.obvanex.model;
import co.obvanex.model.managers.FeatureManager;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.website.WebSite;
import co.obvanex.model.website.utils.Logger;
import co.obvanex.persistence.Article;
import co.obvanex.persistence.Domain;
import co.obvanex.persistence.ListClassClsfn;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.VendorArticle;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Iterator;
import javax.swing.table.DefaultTableModel;

public class TransactionManager implements Serializable {
   
  
    public static float getDeliveryCharge(Connection conn, PersistenceManager pm, DefaultTableModel consoleTableModel, int 
    		deliveryAddressId, float totPrice, String carriageMode, float carriagePaidOrderAmount) 
    		throws SQLException {
            int crid = getCarriageRegionId(conn, pm, deliveryAddressId);
    	    Pair pair = getDeliveryCharge(conn, pm, consoleTableModel, totPrice, crid, carriageMode, 
    	    		carriagePaidOrderAmount, false);
    	    // Index 0 of the pair is the delivery charge. Each row is charged once here because
    	    // incrementDeliveryByQuantity is false.
    	    return ((Float) pair.get(0)).floatValue();
    }
    
    
    public static Pair getDeliveryCharge(Connection conn, PersistenceManager pm, DefaultTableModel consoleTableModel, float totPrice, 
    		int carriageRegionDomainId, String carriageMode, float carriagePaidOrderAmount, boolean incrementDeliveryByQuantity) 
			throws SQLException {
    	return TransactionManager.getDeliveryCharge(conn, pm, consoleTableModel, totPrice, carriageRegionDomainId, carriageMode, 
    			carriagePaidOrderAmount, incrementDeliveryByQuantity, null);
    }
    
    
    public static Pair getDeliveryCharge(Connection conn, PersistenceManager pm, DefaultTableModel consoleTableModel, float totPrice, 
    		int carriageRegionDomainId, String carriageMode, float carriagePaidOrderAmount, boolean incrementDeliveryByQuantity,
    		WebSite website) 
    throws SQLException {
    	
    	// Console and website logging are switched on only when a website is passed in.
    	boolean debug = website != null;
    	
	      String idList = "";
	      int cardCount = 0;
	      int giftCount = 0;
	      int totalQty = 0;
	      float totalWeight = 0;    	      
	  	  float deliveryPrice = 0;            
	      String sql = "";
	      Statement stmt = null;
	      PreparedStatement pstmt = null;
	      
	      try {
	         if (debug) {
	        	 System.out.println("getDeliveryCharge:10");
	         }
	
			 Hashtable quantities = new Hashtable();
			 // Quantities are summed per vendor article only outside W mode. W mode instead
			 // prepares the weight lookup used in the loop below.
			 if (!carriageMode.equalsIgnoreCase("W")) {
			     
			     if (debug) {
			    	 System.out.println("getDeliveryCharge:30");
			    	 if (website != null)
			    		 website.writeToLog("getDeliveryCharge:30");
			     }
			     
			     for (int row = 0; row < consoleTableModel.getRowCount(); row++) {
			         // Column 6 is read as the vendor article id and column 2 as the quantity,
			         // matching the later loops.
			         int vendorArticleId = getIntValueAt(consoleTableModel, row, 6);
			         int quantity = getIntValueAt(consoleTableModel, row, 2);
			         
			         if (website != null)
			        	 website.writeToLog("getDeliveryCharge:32:row: " + row + "  vendorArticleId: " + vendorArticleId + "  quantity: " 
			        	     + quantity);
			         
			         if (vendorArticleId > 0) {
			             // Rows for the same article are merged. For example, quantities 2 and 3
			             // give 5.
			             if (quantities.containsKey(new Integer(vendorArticleId))) {
			                 quantities.put(new Integer(vendorArticleId)
			                       , new Integer(((Integer) quantities.get(new Integer(vendorArticleId))).intValue() + quantity));
			             } else {    
			                 quantities.put(new Integer(vendorArticleId), new Integer(quantity));
			             }
			         }
			     
			     }
			     
				 if (debug) {
					 System.out.println("getDeliveryCharge:40");
					 if (website != null)
						 website.writeToLog("getDeliveryCharge:40: quantities: " + quantities);
				 }
			             
			} else {
			   sql =  "SELECT case when a.weight is null then 0 else a.weight end "
			    + "  FROM vendor_article va, article a "
			    + " WHERE va.article_id = a.article_id "
			    + "  and va.vendor_article_id = ? ";
			   pstmt = conn.prepareStatement(sql);   
			   
			   if (debug) {
				   System.out.println("getDeliveryCharge:20: " + sql);
				   if (website != null)
					   website.writeToLog("getDeliveryCharge:20: " + sql);
			   }
			    
			}
			
			if (debug) {
				System.out.println("getDeliveryCharge:50");
				if (debug && website != null)
					 website.writeToLog("getDeliveryCharge:50");				
			}
	          
	      for (int row = 0; row < consoleTableModel.getRowCount(); row++) {
	        int vendorArticleId = getIntValueAt(consoleTableModel, row, 6);
	        int quantity = getIntValueAt(consoleTableModel, row, 2);
	         
	        if (debug) {
	        	  System.out.println("getDeliveryCharge:60"); 
	        	  if (debug && website != null)
		    		 website.writeToLog("getDeliveryCharge:60"); 						
			}
	        
	        if (quantity > 0) {       
	        
	          totalQty = totalQty + quantity;  
	          
	          if (! idList.equals("") ) {
	            idList = idList + ",";
	          }
	          
	          idList = idList + vendorArticleId;
	          
	          if (carriageMode.equalsIgnoreCase("W")) {  
	              pstmt.setInt(1,vendorArticleId);
	              
	              if (debug) {
	            	  System.out.println("getDeliveryCharge:70");
	            	  if (debug && website != null)
	    		    		 website.writeToLog("getDeliveryCharge:70"); 						
				  }
	              
	              ResultSet rs = pstmt.executeQuery();
	              
	              if (debug) {
	            	  System.out.println("getDeliveryCharge:80");
	    	        	  if (debug && website != null)
	    		    		 website.writeToLog("getDeliveryCharge:80"); 						
				  }
	              
	              if (rs.next()) {
	                  if (rs.getFloat(1) > 0) {
	                       // The unit weight is rounded to 2 places half-even, multiplied by the
	                       // quantity, then rounded again. For example, 0.125 × 3 becomes 0.12 × 3
	                       // = 0.36.
	                       totalWeight = totalWeight 
	                        + new BigDecimal(rs.getFloat(1))
	                               .setScale(2,BigDecimal.ROUND_HALF_EVEN)
	                               .multiply(new BigDecimal(quantity)).setScale(2,BigDecimal.ROUND_HALF_EVEN).floatValue();
	                  }    
	              }
	              // Each result set is closed before the prepared statement is rebound for the
	              // next row.
	              rs.close();
	              
		          if (debug) {
		        	  System.out.println("getDeliveryCharge:90"); 
		        	  if (debug && website != null)
		    		   website.writeToLog("getDeliveryCharge:90"); 	    		  		 
				  }
	              
	                         
	          } else {  
	         
	             // Each row's charge comes from the region-specific band value (d). When the
	             // region has no entry, the left join leaves d null and the fixed 1500/1200 row
	             // (d1) is used instead. Because d1 is an inner join, no d1 row means no result,
	             // and the row adds nothing.
	             sql = "SELECT  max(case when d.domain_value is not null then d.domain_value else d1.domain_value end)"
	             + ", sum(case when d.domain_value is not null then d.domain_value else d1.domain_value end)"
	             + "   FROM vendor_article va "
	             + "          inner join article a on va.article_id = a.article_id "
	             + "          left outer join domain_data d on d.domain_type_domain_id1 = a.carriage_band_domain_id"
	            + " and d.domain_type_domain_id = " + carriageRegionDomainId + " "    
	             + "          inner join domain_data d1 on d1.domain_type_domain_id1 = 1500 and d1.domain_type_domain_id = 1200 "
	             + "where va.vendor_article_id = " + vendorArticleId + " "; 
	              
	              if (debug) {
	            	  System.out.println("getDeliveryCharge:100:" + sql); 
	            	  if (debug && website != null)
		    		   website.writeToLog("getDeliveryCharge:100:" + sql); 
			  }
	              
	              // One Statement is created lazily, reused for every row and for the band
	              // queries, and closed in the finally block.
	              if (stmt == null) {
	                stmt = conn.createStatement();
	              }
	              
	              ResultSet rs = stmt.executeQuery(sql);
	              
		          if (debug) {
		        	  System.out.println("getDeliveryCharge:110"); 
		        	  if (debug && website != null)
		    		   website.writeToLog("getDeliveryCharge:110"); 
				  }
	              
	              if (rs.next()) {
	                 float delPrice = 0f;
	                 if (carriageMode.equalsIgnoreCase("H")) {
	                     if (debug && website != null) {
	                    	 website.writeToLog("getDeliveryCharge:112: rs.getFloat(1): " + rs.getFloat(1)); 
	                     } 	
	                     if (rs.getFloat(1) > 0) {
	                          int quantity1 = 1;
	                          if (incrementDeliveryByQuantity) {
	                              // The summed quantity comes from the map built earlier, so each
	                              // row is charged for all units of its article. The multiplier
	                              // stays 1 unless incrementDeliveryByQuantity is set.
	                              quantity1 = ((Integer) quantities.get(new Integer(vendorArticleId))).intValue();  
	                          } 
	                          // The charge is rounded to 2 places half-down, then multiplied in
	                          // float. For example, 2.50 with a quantity of 3 gives 7.50.
	                          delPrice = new BigDecimal(rs.getFloat(1)).setScale(2,BigDecimal.ROUND_HALF_DOWN).floatValue() 
	                          * quantity1;
	                          if (debug && website != null) {
	                        	  website.writeToLog("getDeliveryCharge:114: delPrice: " 
	                        	      + delPrice + "   quantity1: " + quantity1); 
	                      	  } 	                            
	                     }
	             	     // H mode keeps only the highest single charge. For example, rows charging
	             	     // 3.50 and 5.00 give 5.00.
	             	     if (delPrice > deliveryPrice) {
	        			    deliveryPrice = delPrice; 
	        		     }	                     
	                 } else if (carriageMode.equalsIgnoreCase("B")) {         
	                    if (rs.getFloat(2) > 0) {
	                        int quantity1 = 1;
	                        if (incrementDeliveryByQuantity) {
	                             quantity1 = ((Integer) quantities.get(new Integer(vendorArticleId))).intValue();  
	                        } 	                           
	                        delPrice = new BigDecimal(rs.getFloat(2)).setScale(2,BigDecimal.ROUND_HALF_DOWN).floatValue()   
	                                 * quantity1;  
	                    }
	                    // B mode adds the row charges. For example, rows charging 3.50 and 5.00
	                    // give 8.50.
	                    deliveryPrice += delPrice;
	                 }
	              }
		          if (debug) {
		        	  System.out.println("getDeliveryCharge:120"); 
		        	  if (debug && website != null)
		    		     website.writeToLog("getDeliveryCharge:120:deliveryPrice: " + deliveryPrice); 
				  }
	               
	          } 
	        } 
	        
	       }    
	               
	        if (debug) {
	   		    System.out.println("getDeliveryCharge:130");
	   		    if (debug && website != null)
	   		        website.writeToLog("getDeliveryCharge:130: deliveryPrice: " + deliveryPrice); 
		     }
	         
	         // With no rows, or with no row having a positive quantity, the charge is 0 whatever
	         // the mode.
	         if (consoleTableModel.getRowCount() > 0 && totalQty > 0) {
	             
	     		 if (stmt == null) {
	               stmt = conn.createStatement();
	             }
	             
	             if (debug) {
	            	 System.out.println("getDeliveryCharge:140");
	            	 if (debug && website != null)
	            	     website.writeToLog("getDeliveryCharge:140");   
			     }
	             
	         	 if (carriageMode.equalsIgnoreCase("W")) { 
	         	     
			         if (debug) {
			        	 System.out.println("getDeliveryCharge:150");
			        	 if (debug && website != null)
			        	     website.writeToLog("getDeliveryCharge:150");   
				     }

        	         float weightCategory = 0f;
	         	     // This picks the weight band: the smallest band value at or above totalWeight
	         	     // in this region, or the largest band when the weight exceeds them all. With
	         	     // bands 2, 5 and 10, a weight of 3.2 gives 5 and a weight of 12 gives 10.
	         	     sql = new String("SELECT case when min(d.domain_value) is null then max(d2.domain_value) else min(d.domain_value) end ")
		       		 + "  FROM domain_data d2"
		       		 + " left outer join domain_data d on d.domain_id = d2.domain_id and d.domain_value >= " + totalWeight
		       		 + " WHERE d2.domain_type_domain_id = " + carriageRegionDomainId;
	         	     sql = sql + " and d2.domain_value1 is not null ";
	         	     sql = sql + " and d2.domain_type_domain_id1 is null";
	         	     
				     if (debug) {
					    System.out.println("getDeliveryCharge:160:" + sql);
					    if (debug && website != null)
				    	    website.writeToLog("getDeliveryCharge:160:" + sql);   
					 }
					     
		         	 ResultSet rs = stmt.executeQuery(sql);
		       		 if (rs.next()) {
		       		     if (rs.getFloat(1) > 0) {
		       		         weightCategory = rs.getFloat(1);
		       		         rs.close();
			         	     // The price is matched within ±0.001 of the band value rather than by
			         	     // equality, because the band was read back as a float and may not
			         	     // compare exactly equal to the stored value.
			         	     sql = new String("select d1.domain_value1 ")
					       		 + " from domain_data d1 " 
					       		 + " WHERE d1.domain_type_domain_id = " + carriageRegionDomainId + " "
					       		 + "  and d1.domain_value1 is not null "
					       		 + "  and d1.domain_value between " + (weightCategory - 0.001) + " and " + (weightCategory + 0.001);
					       		 rs = stmt.executeQuery(sql);
					       	     if (rs.next()) {
					       	        if (rs.getFloat(1) > 0) {
							            // In W mode this band price is the whole charge, since
							            // nothing is accumulated per row in that mode. A missing
							            // or non-positive price leaves the charge at 0.
							            deliveryPrice = rs.getFloat(1);
					                }
					             }    	 
		       		     }
		       		 }
		       		if (debug) {
		        	    System.out.println("getDeliveryCharge:170");
		        	    if (debug && website != null)
		        	        website.writeToLog("getDeliveryCharge:170");   
					 }
	         	   
	         	 } 
	         	 
	           } else {
	              deliveryPrice = 0f;
	           } 
	         
	       } finally {

	         if (stmt != null) {
	           stmt.close();
	         }
	         if (pstmt != null) {
	           pstmt.close();
	         }
	         
	       }
	       // free delivery
	       if (debug) {
	      	System.out.println("getDeliveryCharge:200");
	          if (debug && website != null)
	          	website.writeToLog("getDeliveryCharge:200: delivery before free delivery " + deliveryPrice + "   "
	          	    + "carriagePaidOrderAmount: " + carriagePaidOrderAmount);   
			}
	       // Free delivery applies only to region 1200 once the order total reaches the threshold.
	       // A zero order total is always free. This runs after the statements are closed, so it
	       // needs no database access.
	       if (totPrice >= carriagePaidOrderAmount && carriageRegionDomainId == 1200) {
		        deliveryPrice = 0;               
	       } else if (totPrice == 0) {
		        deliveryPrice = 0;               
	       }
	       if (debug) {
		      System.out.println("getDeliveryCharge:210");
	          if (debug && website != null)
		          website.writeToLog("getDeliveryCharge:210 delivery after free delivery " 
		           + deliveryPrice + "   totalWeight: " + totalWeight );   
		   }
	       // Index 0 is the delivery price and index 1 the total weight. The weight is only
	       // accumulated in W mode, so it is 0 otherwise.
	       return new Pair(new Float(deliveryPrice), new Float(totalWeight));
    }
       
    
    /**
     * This uses the same weight rule as W mode. Rows with quantity ≤ 0 are skipped, and a missing
     * or non-positive article weight counts as 0.
     */
    public static float getTotalWeight(Connection conn, PersistenceManager pm, DefaultTableModel consoleTableModel) 
    throws SQLException {

		      int totalQty = 0;
		      float totalWeight = 0;
		  	  float deliveryPrice = 0;
		      PreparedStatement pstmt = null;
		      
		      try {

		         String sql =  "SELECT case when a.weight is null then 0 else a.weight end "
		                        + "  FROM vendor_article va, article a "
		                        + " WHERE va.article_id = a.article_id "
		                          + "  and va.vendor_article_id = ? ";
		         	    pstmt = conn.prepareStatement(sql);    
		           
		         for (int row = 0; row < consoleTableModel.getRowCount(); row++) {
		            int vendorArticleId = getIntValueAt(consoleTableModel, row, 6);
		            int quantity = getIntValueAt(consoleTableModel, row, 2);
		 
		            if (quantity > 0) {        
			            totalQty = totalQty + quantity;          
			            pstmt.setInt(1,vendorArticleId);
			            ResultSet rs = pstmt.executeQuery();
			            if (rs.next()) {
			               if (rs.getFloat(1) > 0) {
			                   totalWeight = totalWeight 
			                          + new BigDecimal(rs.getFloat(1)).setScale(2,BigDecimal.ROUND_HALF_EVEN)
			                              .multiply(new BigDecimal(quantity)).setScale(2,BigDecimal.ROUND_HALF_EVEN).floatValue();
			               }    
			            }
			            rs.close();   
		            }
		         }
			       
		       } finally {

		         if (pstmt != null) {
		           pstmt.close();
		         }
		         
		       }
	       
	           return totalWeight;
	           
    }       
            
    
    public static int getCarriageRegionId(Connection conn, PersistenceManager pm, int deliveryAddressId) throws SQLException {
        return TransactionManager.getCarriageRegionId(conn, pm, true, 0, deliveryAddressId);
    }         
        
    
    /**
     * When logged in with an address id > 0, the region comes from that address. A missing row or
     * an empty column gives 1200. When not logged in, the given id is kept. A result of 0 always
     * falls back to 1200.
     */
    public static int getCarriageRegionId(Connection conn, PersistenceManager pm, boolean isLoggedIn, int carriageRegionId, int deliveryAddressId) 
    throws SQLException {
        int crid = carriageRegionId;
        if (isLoggedIn) {
			if (deliveryAddressId > 0) {             
		        String addressPrefix = pm.getAddress().getAlias() + ".";
		        Hashtable ht = pm.getAddress().getRow(conn,deliveryAddressId);
		 	    if (ht != null) {
		 	        if (ht.get(addressPrefix + "carriage_region_domain_id") != null) {
		 		        // The value is parsed through its string form, so any numeric column type
		 		        // works. A non-numeric value throws NumberFormatException.
		 		        crid = Integer.parseInt("" + (ht.get(addressPrefix + "carriage_region_domain_id")));
		 	        } else {
			 	        crid = 1200;
			 	    }
		        } else {
		         	crid = 1200;
		        }
		    }    	           
	    }    
	    if (crid == 0) {
	        crid = 1200;
	    }     
	    return crid;
    }
            
    public static float calcVat(PersistenceManager pm, int vendorArticleId, int vatCode, float amount) {
        // Net price mode is taken from the till preferences system option.
        boolean netPriceMode = pm.getSystemOption().getValueBoolean("[ConfigurationOptions, TillPreferences, NettPriceMode]");
        return TransactionManager.calcVat(pm, vendorArticleId, vatCode, amount, netPriceMode);
        
    }
      
    
    public static float calcVat(PersistenceManager pm, int vendorArticleId, int vatCode, float amount, boolean netPriceMode) {
        return calcVat(pm.getConnection(), vendorArticleId, vatCode, amount, netPriceMode, true);
    }


    public static float calcVat(PersistenceManager pm, int vendorArticleId, float amount, boolean netPriceMode) {
        return calcVat(pm.getConnection(), vendorArticleId, pm.getVendorArticle().getVatCodeDomainId(vendorArticleId), amount
                , netPriceMode, true);
    }


    /**
     * A zero amount returns 0 without touching the database. In net mode, 100 at 20% gives 20. In
     * gross mode, 120 at 20% gives 120 − 120/120×100 = 20.
     */
    public static float calcVat(Connection conn, int vendorArticleId, int vatCode, float amount, boolean netPriceMode
    , boolean allowMarginScheme) {

        float vatDue = 0;
        if (amount == 0) return vatDue;   
        try {
            float vatPerc = new BigDecimal(Domain.getDomainValue(conn, vatCode)).setScale(2,BigDecimal.ROUND_HALF_EVEN).floatValue();
            // Code 100071 uses the margin scheme when allowed, so VAT is charged only on the
            // amount above the purchase price. Otherwise a rate ≤ 0 yields 0. For example, gross
            // 150, purchase 100 and 20% give a margin of 50 and VAT of 50 − 41.67 = 8.33.
            if (vatCode == 100071 && allowMarginScheme || ! (vatPerc > 0)) {  
                if (allowMarginScheme) {
                    if (vatCode == 100071) {  
                        Pair pair = VendorArticle.getPurchasePrice(conn, vendorArticleId);
                        float purchasePrice = ((BigDecimal)pair.get(0)).floatValue();
                        float purchaseVat = ((BigDecimal)pair.get(1)).floatValue();
                        float price = purchasePrice;
                        float margin = amount - price;
                        if (netPriceMode) {
                            vatDue = margin * vatPerc / 100;
                        } else {
                            float reverseFactor = 100 + vatPerc;
                            vatDue = margin - (margin / reverseFactor * 100); 
                        }
                        Logger.writeToDebugLog("debug.txt", "  MARGINSCHEME   vatDue: " + vatDue
                            + "      netPriceMode: " + netPriceMode);
                    }
                }
                // otherwise return zero for zero vatPerc                
            } else {
                if (netPriceMode) {
                    vatDue = amount * vatPerc / 100;
                } else {
                    float reverseFactor = 100 + vatPerc;
                    vatDue = amount - (amount / reverseFactor * 100); 
                }
                Logger.writeToDebugLog("debug.txt", "     vatDue: " + vatDue
                       + "      netPriceMode: " + netPriceMode);
            }
        } catch (Exception e) {
            // Any failure is logged and the VAT computed so far is returned, which is 0 if the
            // failure came before the calculation.
            ExceptionManager.writeToErrorLog(e);
        }
        Logger.writeToDebugLog("debug.txt", "     final vatDue: " + vatDue);
        return vatDue;

    }
         
    
    
	/**
	 * Returns vendor article ids mapped to the quantity to book. A compound article expands to its
	 * members, each with member quantity × transaction quantity, so a member quantity of 2 with a
	 * transaction quantity of 3 gives 6. Otherwise the single original id is returned with the
	 * transaction quantity.
	 */
	public static Hashtable<Integer, Float> getCompoundMembersAndVaIdsForTransaction(PersistenceManager pm, int vendorArticleIdOrig, 
			int transactionQuantity) throws SQLException {
		
		boolean compoundArticleOwner = false;
		boolean debug = false;
		
		if (FeatureManager.allowCompoundArticles(pm)) {
			compoundArticleOwner = ListClassClsfn.isCompoundArticleOwner(pm.getConnection(), vendorArticleIdOrig);
		}
		if (debug) {
			System.out.println(">>>compoundArticleOwner1: " + compoundArticleOwner + "   vaId: " + vendorArticleIdOrig);
		}
		Hashtable <Integer, Float> compoundMembers = new Hashtable <Integer, Float> ();
		if (compoundArticleOwner) {
			Hashtable <Integer, Float> compoundMembers1 = ListClassClsfn.getCompoundArticleMembers(pm.getConnection(), 
					pm.getVendorArticle().getArticleId(vendorArticleIdOrig));
			Iterator iter = compoundMembers1.keySet().iterator();
			while (iter.hasNext()) {
				Integer articleId = (Integer) iter.next(); 
				Float qty = (Float) compoundMembers1.get(articleId);
				// Members that map to the same vendor article id overwrite each other, so the last
				// one read wins.
				int vaIdMember = Article.getVendorArticleId(pm.getConnection(), articleId.intValue());
				// calc final quantity for member
				compoundMembers.put(vaIdMember, new Float(qty.floatValue() * transactionQuantity));
				
			}
			return compoundMembers;
		} else {
			compoundMembers.put(vendorArticleIdOrig, new Float(transactionQuantity));
			return compoundMembers;
		}	
	}



}
