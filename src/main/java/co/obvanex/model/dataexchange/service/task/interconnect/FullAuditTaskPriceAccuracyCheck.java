/*
 * Audits vendor-article prices on the host database against totals sent by a till. The till's site
 * is looked up once. Then each entry of recordIdsToCheck, a comma-separated list of vendor article
 * ids, is summed on the host and compared with the same position in sumTotal. Mismatching entries
 * go to unMatchedVaIds, and when returnPrice is set the host sums go to hostPrice. Callers run
 * process before reading getDataToReturn and getPrice.
 */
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

public class FullAuditTaskPriceAccuracyCheck extends AbstractTask {

	/**
	 * Parallel to sumTotal: entry i of sumTotal is the till's total for the ids in entry i here.
	 * The string "null", in any case, means the till has no value.
	 */
	String[] recordIdsToCheck = null;	
	String[] sumTotal = null;	
	boolean returnPrice = false;
	LinkedList<String> unMatchedVaIds = new LinkedList<String>();	
	LinkedList<String> hostPrice = new LinkedList<String>();
									
	public FullAuditTaskPriceAccuracyCheck(String companyName, String tillName, String[] recordIdsToCheck, String[] sumTotal,
			String dbServerUrl, String clientFirebirdVersion, boolean returnPrice) 
	{
		super(DAILY_AUDIT_PRICE_ACCURACEY_CHECK, companyName, tillName, dbServerUrl);

		setClientFirebirdVersion(clientFirebirdVersion);
		this.recordIdsToCheck = recordIdsToCheck;
		this.sumTotal = sumTotal;
		this.returnPrice = returnPrice;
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
			PreparedStatement tillPs = getPreparedStatement("select site_id from till where till_name = ?");
			tillPs.setQueryTimeout(20*60);
			tillPs.setString(1, tillName);
			rs = tillPs.executeQuery();

			// A till name with no row leaves siteId at 0, and the join then only finds site rows
			// whose site_id is 0.
			int siteId= 0;

			if (rs.next())
				siteId = rs.getInt(1);

			rs.close();
			// A site price that is null or zero falls back to the vendor article's own price. A
			// sum over ids with no rows is SQL NULL, which getBigDecimal returns as null.
			String sql = "select sum(case when vas.price is null or vas.price = 0 then va.price else vas.price end) from vendor_article va " +
					"left outer join vendor_article_site vas on vas.vendor_article_id = va.vendor_article_id and vas.site_id = " + siteId + " where va.vendor_article_id in " +
					"(" + "?" + ")";

			if (allowDebug)
				TaskManager.writeToLog(sql, verbosDebugFileName);
			for(int i = 0 ;i < recordIdsToCheck.length; i++)
			{
				BigDecimal masterPrice = new BigDecimal(0);
				// Each id is parsed as a long before it enters the SQL text, so an empty or
				// non-numeric token, as in "5,,7", throws NumberFormatException.
				String idList = toIdList(recordIdsToCheck[i]);
				rs = stmt.executeQuery(sql.replace("?", idList));				
				if (allowDebug)
					TaskManager.writeToLog(recordIdsToCheck[i], verbosDebugFileName);
				if (rs.next()) 
				{
					masterPrice = rs.getBigDecimal(1);					
				}				
				rs.close();

				if (allowDebug)
					TaskManager.writeToLog(sql, verbosDebugFileName);

				boolean matched = false; 

				if (masterPrice == null)
				{
					if (sumTotal[i].equalsIgnoreCase("null"))
						matched = true;
				}
				else if (!sumTotal[i].equalsIgnoreCase("null"))
				{

					BigDecimal localPrice = new BigDecimal(sumTotal[i]);

					// Both sides are rounded half-even to two places so that equals, which also
					// compares scale, sees only the value: local "12.345" becomes 12.34 and
					// matches host 12.34.
					if (localPrice.setScale(2, BigDecimal.ROUND_HALF_EVEN).equals(masterPrice.setScale(2, BigDecimal.ROUND_HALF_EVEN)))						
						matched = true;
					if (allowDebug)
						TaskManager.writeToLog("LocalPirce:" + localPrice.setScale(2, BigDecimal.ROUND_HALF_EVEN)+ "   HostPrice:" + masterPrice.setScale(2, BigDecimal.ROUND_HALF_EVEN), verbosDebugFileName);

				}

				if (matched)
				{
					if (allowDebug)
						TaskManager.writeToLog("Matched", verbosDebugFileName);							
				}
				else
				{
					if (allowDebug)
						TaskManager.writeToLog("Not Matched",verbosDebugFileName);
					
					unMatchedVaIds.add(recordIdsToCheck[i]);
					
					// hostPrice only grows here, so with returnPrice set its entry k is the host
					// sum for entry k of unMatchedVaIds.
					if(returnPrice && masterPrice == null)
						hostPrice.add("null");
					else if(returnPrice && masterPrice != null)	
						hostPrice.add(masterPrice.setScale(2, BigDecimal.ROUND_HALF_EVEN).toString());
										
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
	
	/**
	 * Trims the ids and rejoins them with commas, so " 3, 14 " becomes "3,14".
	 */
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
	
	public boolean isGetHostPrice() 
	{
		return returnPrice;
	}
	
	/**
	 * An empty result comes back as a one-element array holding a single space, not as an empty
	 * array; getPrice does the same.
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
	
	public String[] getPrice()
	{
		String[] toReturn;		
		if(hostPrice.size() !=0)
		{		
			toReturn = new String[hostPrice.size()];
			for(int i = 0; i < hostPrice.size(); i++)
				toReturn[i]=hostPrice.get(i);
			
			return toReturn;
		}		
		
		toReturn = new String[1];
		toReturn[0]=" ";			
		return toReturn;
	}
}
