package co.obvanex.model.dataexchange.service.task.interconnect;

import co.obvanex.model.dataexchange.service.BlockListException;
import co.obvanex.model.dataexchange.service.HostDatabaseNotExistException;
import co.obvanex.model.dataexchange.service.InterconnectOutSyncException;
import co.obvanex.model.dataexchange.service.SqlAnaylzerException;
import co.obvanex.model.dataexchange.service.TaskManager;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;

public class FullAuditTaskQtyAccuracyCheck extends AbstractTask {
	
	String[] recordIdsToCheck = null;
	String[] sumTotal = null;
	boolean returnQty = false;
	LinkedList<String> unMatchedVaIds = new LinkedList<String>();	
	LinkedList<String> hostQty = new LinkedList<String>();
	/**
	 * Picks the transaction_log_hdr row whose log_count is the lower bound for the pending-change
	 * lookup below.
	 */
	int siteTillId = 0;
	/**
	 * Site whose vendor_article_site quantities are summed and recomputed; kept apart from
	 * siteTillId.
	 */
	int siteIdToCheck = 0;
									
	public FullAuditTaskQtyAccuracyCheck(String companyName, String tillName, int siteIdToCheck, int siteTillId, String[] recordIdsToCheck, String[] sumTotal,
			String dbServerUrl, String clientFirebirdVersion, boolean returnQty) 
	{
		super(DAILY_AUDIT_QTY_ACCURACEY_CHECK, companyName, tillName, dbServerUrl);

		setClientFirebirdVersion(clientFirebirdVersion);
		this.siteIdToCheck = siteIdToCheck;
		this.recordIdsToCheck = recordIdsToCheck;
		this.sumTotal = sumTotal;
		this.returnQty = returnQty;
		this.siteTillId = siteTillId;
	}
	
	@Override
	public void process()
			throws InstantiationException, IllegalAccessException,
			ClassNotFoundException, SQLException,
			InterconnectOutSyncException, BlockListException,
			SqlAnaylzerException, HostDatabaseNotExistException, Exception 
	{
		Statement stmt = null;
		ResultSet rs = null;
		try 
		{				
			
			stmt = getStatement();
			stmt.setQueryTimeout(20*60); // wait 20 minutes for query to execute
			String sql = "select sum(vas.quantity) from vendor_article_site vas where vas.vendor_article_id in " +
					"(" + "?" + ") and vas.site_id = " + siteIdToCheck;

			if (allowDebug)
				TaskManager.writeToLog(sql, verbosDebugFileName);
			for(int i = 0 ;i < recordIdsToCheck.length; i++)
			{			
				if (allowDebug)
					TaskManager.writeToLog(recordIdsToCheck[i], verbosDebugFileName);
				// Overwritten by the query; a sum over no rows is SQL NULL and comes back as null.
				BigDecimal masterQty = new BigDecimal(0);
				String idList = toIdList(recordIdsToCheck[i]);
				rs = stmt.executeQuery(sql.replace("?", idList));				
				
				if (rs.next()) 
					masterQty = rs.getBigDecimal(1);

				rs.close();

				boolean matched = isMatched(masterQty, sumTotal[i]);	
													
				if (allowDebug)
					TaskManager.writeToLog("LocalQty:" + (sumTotal[i].equalsIgnoreCase("null") ? "null" : new BigDecimal(sumTotal[i]).setScale(2, BigDecimal.ROUND_HALF_EVEN))
																				+ "   HostQty:" + (masterQty == null? "null" : masterQty.setScale(2, BigDecimal.ROUND_HALF_EVEN)), verbosDebugFileName);
				if (matched)
				{
					if (allowDebug)
						TaskManager.writeToLog("Matched",verbosDebugFileName);
				}
				else
				{
					
					if (allowDebug)
						TaskManager.writeToLog("Not Matched",verbosDebugFileName);
					
					// Only the plain check records the id at once. With returnQty the id is
					// recorded only if it still differs after the host recalculation.
					if(!returnQty)
						unMatchedVaIds.add(recordIdsToCheck[i]);
					
					if(returnQty)
					{
						
						// Looks for a transaction_log row of type 2 or 4 on the first site row for
						// this article and site, with an id above the header's log_count. idList
						// is compared with "=", so with returnQty each entry must hold one id.
						String sql1 = "select transaction_log_id from transaction_log where upper(table_name) = 'VENDOR_ARTICLE_SITE' " +
								" and primary_key_id = (select first 1 vendor_article_site_id from vendor_article_site vas where vas.site_id = " + siteIdToCheck + 
								" and vas.vendor_article_id = " + idList + ") " +
										" and transaction_type in (2,4) and transaction_log_id > ";
												
						if (allowDebug)
							TaskManager.writeToLog(sql1 + "(select log_count from transaction_log_hdr tlh where tlh.site_id = "+ siteTillId + " and tlh.type_id = 1 and tlh.status = 1)", verbosDebugFileName);
						
						rs = stmt.executeQuery(sql1 + "(select log_count from transaction_log_hdr tlh where tlh.site_id = "+ siteTillId +" and tlh.type_id = 1 and tlh.status = 1)");
						// A pending row puts only a message into hostQty and skips the
						// recalculation. unMatchedVaIds is not extended here, so the two lists can
						// differ in length.
						if (rs.next())
						{							
							hostQty.add(" vs master qty " + (masterQty == null ? "null" : masterQty.setScale(2, BigDecimal.ROUND_HALF_EVEN))+". Master download outstanding, choose Update Now! on Interconnect.");
							if (allowDebug)
								TaskManager.writeToLog(" vs master qty " + (masterQty == null ? "null" : masterQty.setScale(2, BigDecimal.ROUND_HALF_EVEN))+". Master download outstanding, choose Update Now! on Interconnect.", verbosDebugFileName);
							rs.close();
						}						
						//Update vas on host and revalidate accuracy.											
						//1- get article_id from vendor_article
						
						else
						{
							rs.close();
							PreparedStatement ps = getPreparedStatement("select article_id from vendor_article where vendor_article_id = ?");
							// The entry is parsed as one int, so "5,7" throws
							// NumberFormatException here. An unknown vendor article leaves
							// articleId at 0.
							ps.setInt(1, Integer.parseInt(recordIdsToCheck[i]));
														
							rs = ps.executeQuery();
							
							int articleId =0;						
							if (rs.next())
								articleId = rs.getInt(1);						
							rs.close();						
							
							//2- run sp_update_stock_qty_host
							createSpUpdateStockQtyHost();
							
							ps = getPreparedStatement("select stock_quantity from sp_update_stock_qty_host(?,?,?)");
							if (allowDebug)
								TaskManager.writeToLog("select stock_quantity from sp_update_stock_qty_host("+ articleId +","+ siteIdToCheck+",null)", verbosDebugFileName);
							
							ps.setInt(1, articleId);
							ps.setInt(2, siteIdToCheck);
							// A null price makes the procedure keep the stored site price and
							// reconcile only quantity and stock-take date.
							ps.setBigDecimal(3, null);
							
							rs= ps.executeQuery();
							masterQty=null;
							if(rs.next())
							{
								// getBigDecimal keeps the fractional part of the FLOAT result and
								// returns null for SQL NULL.
								masterQty = rs.getBigDecimal(1);
								
							}							
							rs.close();
							
							if (allowDebug)
								TaskManager.writeToLog("masterQty:" + masterQty, verbosDebugFileName);
							// The procedure may delete duplicate site rows and update the
							// quantity. Committing keeps those host changes before the recheck.
							dbConnection.commit();
							
							// An entry that matches after recalculation is left out of both lists.
							if(!isMatched(masterQty, sumTotal[i]))
							{
								unMatchedVaIds.add(recordIdsToCheck[i]);
								if(masterQty == null)
									hostQty.add("null");
								else 								
									hostQty.add(masterQty.setScale(2, BigDecimal.ROUND_HALF_EVEN).toString());																
							}	
							
							else 							
								if (allowDebug)
									TaskManager.writeToLog("Matched after host recalc",verbosDebugFileName);							
							
						}						
					}
																						
				}	
				
			}	
			
		} 
		catch (Exception e) 
		{			
			throw e;
		}
		
		finally
		{
			if (rs != null)
				try {rs.close();} catch (Exception e){}
			if (stmt != null)
				try {stmt.close();} catch (Exception e){}
		}
	}

	private static String toIdList(String ids)
	{
		StringBuilder sb = new StringBuilder();
		for (String id : ids.split(","))
		{
			if (sb.length() > 0)
				sb.append(',');
			sb.append(Long.parseLong(id.trim()));
		}
		return sb.toString();
	}

	/**
	 * True when both sides are null (local given as "null" in any case), or when both are present
	 * and equal after half-even rounding to two places. For example, master 4.005 rounds to 4.00
	 * and matches local "4". A local string that is neither "null" nor a number throws
	 * NumberFormatException.
	 */
	private boolean isMatched(BigDecimal masterQty, String localQtyString) 
	{
		boolean matched = false;
		if (masterQty == null)
		{
			if (localQtyString.equalsIgnoreCase("null"))
				matched = true;
		}
		
		else if (!localQtyString.equalsIgnoreCase("null"))
		{
			
			BigDecimal localQty = new BigDecimal(localQtyString);			
			if (localQty.setScale(2, BigDecimal.ROUND_HALF_EVEN).equals(masterQty.setScale(2, BigDecimal.ROUND_HALF_EVEN)))						
				matched = true;
		
		}
		
		return matched;
		
	}
	
	public boolean isGetHostQty() 
	{
		return returnQty;
	}
	
	/**
	 * An empty result is a one-element array holding a single space; getQty uses the same rule.
	 */
	public String[] getDataToReturn()
	{
		String[] toReturn;
		
		if(unMatchedVaIds.size() !=0)
		{		
			toReturn = new String[unMatchedVaIds.size()];
			for(int i = 0; i < unMatchedVaIds.size(); i++)
				toReturn[i]=unMatchedVaIds.get(i);
			
			return toReturn;
		}		
		
		toReturn = new String[1];
		toReturn[0]=" ";			
		return toReturn;		
	}
	
	public String[] getQty()
	{
		String[] toReturn;		
		if(hostQty.size() !=0)
		{		
			toReturn = new String[hostQty.size()];
			for(int i = 0; i < hostQty.size(); i++)
				toReturn[i]=hostQty.get(i);
			
			return toReturn;
		}		
		
		toReturn = new String[1];
		toReturn[0]=" ";			
		return toReturn;
	}
	
	/**
	 * Builds the PSQL text of SP_UPDATE_STOCK_QTY_HOST. It takes the article's latest stock take
	 * at the site (newest date, then lowest id), or quantity 0 and a fallback start date when
	 * there is none. To that it adds the signed sum of stock movements created after the take. For
	 * the article's vendor_id 1 row with a preferred_vendor_article_id, it deletes all but the
	 * most recently updated duplicate site row. It updates the site row when the quantity, the
	 * stock-take date, or a given price beyond 0.005 differs, and returns one row through suspend.
	 */
	private void createSpUpdateStockQtyHost() throws Exception
	{
		
		String procName = "SP_UPDATE_STOCK_QTY_HOST",lf="\n";
			
		String procString = 
				
				" CREATE   PROCEDURE  "+procName + " (  "+lf+
				"    PARAM_ARTICLE_ID INTEGER, "+lf+
				"   PARAM_SITE_ID INTEGER,  "+lf+
				"    PARAM_PRICE FLOAT)"+lf+	
			    "RETURNS ("+lf+
			    " STOCK_QUANTITY FLOAT,"+lf+
                " LAST_STOCK_TAKE_ID INTEGER,"+lf+
                "  LAST_STOCK_TAKE_DATE DATE)"+lf+	
                "AS"+lf+
                "DECLARE VARIABLE STOCK_TAKE_QUANTITY FLOAT;"+lf+
                "DECLARE VARIABLE LAST_STOCK_QTY_DATE TIMESTAMP;"+lf+
                "DECLARE VARIABLE VENDOR_ARTICLE_ID INTEGER;"+lf+
                "DECLARE VARIABLE VAS_EXISTS SMALLINT;"+lf+
                "DECLARE VARIABLE VAS_PRICE FLOAT;"+lf+
                "DECLARE VARIABLE VAS_LAST_STOCK_TAKE_DATE DATE;"+lf+
                "DECLARE VARIABLE VAS_QUANTITY INTEGER;"+lf+
                "DECLARE VARIABLE VAS_COUNT SMALLINT;"+lf+
                "DECLARE VARIABLE LAST_UPD_VAS_ID INTEGER;"+lf+
		"BEGIN    "+lf+
			  "--Version 11517.853"+lf+
                " select first 1 st.stock_take_date, st.stock_take_id, sta.stock_take_quantity, sta.created_on   "+lf+
                "   from stock_take_article sta, stock_take st    "+lf+
                "  where sta.stock_take_id = st.stock_take_id   "+lf+
                "  and sta.article_id = :param_article_id   "+lf+
                "   and st.site_id = :param_site_id    "+lf+
                "  order by st.stock_take_date desc, st.stock_take_id asc    "+lf+
                " into :last_stock_take_date, :last_stock_take_id, :stock_take_quantity, :last_stock_qty_date;   "+lf+
                " if (last_stock_qty_date is null) then last_stock_qty_date = cast(current_timestamp - 40000 as date);    "+lf+ 
                "  if (stock_take_quantity is null) then stock_take_quantity = 0;   "+lf+
                "  select first 1 va.vendor_article_id from vendor_article va where va.article_id = :param_article_id and va.vendor_id = 1 and va.preferred_vendor_article_id is not null into :vendor_article_id;  "+lf+
                "  select max(1) from vendor_article_site vas where vas.vendor_article_id = :vendor_article_id and vas.site_id = :param_site_id into :vas_exists;   "+lf+ 
                "  select sum(case when d.domain_type_domain_id = 14 then sm.quantity_accepted * -1 else sm.quantity_accepted end)  "+lf+                     
                "  from stock_movement sm, domain_data d    "+lf+
                "  where d.domain_id = sm.reason_code_domain_id    "+lf+ 
                "    and sm.reason_code_domain_id not in (1123,1134)  "+lf+
                "    and sm.article_id = :param_article_id    "+lf+
                "   and sm.site_id = :param_site_id    "+lf+
                "  and sm.created_on > :last_stock_qty_date  "+lf+
                "  into :stock_quantity;    "+lf+
                "  if (stock_quantity is null) then stock_quantity = 0;   "+lf+
                " stock_quantity = stock_take_quantity + stock_quantity; "+lf+
                " select count(*) from vendor_article_site vas where vas.vendor_article_id = :vendor_article_id and vas.site_id = :param_site_id into :vas_count;"+lf+
                " if (vas_count > 1)  then begin"+lf+
                "    --KM: Mantis 1195"+lf+
                 "   select first 1 vas4.vendor_article_site_id from vendor_article_site vas4"+lf+
                "   where vas4.vendor_article_id = :vendor_article_id  and vas4.site_id = :param_site_id"+lf+
               "  order by vas4.updated_on desc"+lf+
              "  into  :last_upd_vas_id;"+lf+
             "   delete from vendor_article_site vas3 where vas3.vendor_article_id = :vendor_article_id  and vas3.site_id = :param_site_id"+lf+
           "   and vas3.vendor_article_site_id <> :last_upd_vas_id;"+lf+  
             " end"+lf+	     
               "  if (vas_exists = 1) then "+lf+
                " select vas1.price, vas1.quantity, vas1.last_stock_take_date "+lf+
                " from vendor_article_site vas1 where vas1.vendor_article_id = :vendor_article_id "+lf+
                " and vas1.site_id = :param_site_id "+lf+
                " into :vas_price,vas_quantity,vas_last_stock_take_date; "+lf+
                "if ((:param_price is not null and vas_price not between :param_price - 0.005 and :param_price + 0.005) or (vas_quantity <> stock_quantity  or vas_quantity is null) "+lf+
                " or (last_stock_take_date is not null and vas_last_stock_take_date <> last_stock_take_date ))    then    --KM: Mantis 1112 "+lf+			    
			    "update vendor_article_site vas "+lf+
			    "set vas.price = (case when :param_price is null then vas.price else :param_price end), "+lf+
			    " vas.quantity = :stock_quantity,     "+lf+ 
                " vas.last_stock_take_date = :last_stock_take_date    "+lf+
                " where vas.vendor_article_id = :vendor_article_id "+lf+
                "  and vas.site_id = :param_site_id; "+lf+              
                " suspend;    "+lf+
                "\tEND";
			UploadPreValidationTask.createProcedure(getStatement(), procName, procString, allowDebug, verbosDebugFileName);
			if (allowDebug)
				TaskManager.writeToLog("Creating SP_UPDATE_STOCK_QTY_HOST on host", verbosDebugFileName);
	}
}
