/*
 * Reads and writes rows of the transaction_ref table, each of which attaches a typed reference
 * value to a transaction id. The constructor registers the table, id generator, columns, labels
 * and primary key with the base class. The static helpers build SQL by concatenation and run it on
 * a connection the caller supplies. Carrier lookups feed getCarrierInfoString, and the promotion
 * helpers insert, query and delete rows tagged with the promotion discount type. Query failures in
 * the static helpers are logged through ExceptionManager rather than thrown, and defaults are
 * returned.
 */
package co.obvanex.persistence;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Pair;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;

public class TransactionRef extends AbstractPersistenceObject
{
	/**
	 * This field is not final, but ID_GENERATOR_NAME is computed from it once at class
	 * initialisation, so reassigning it later would not change the generator name.
	 */
	public static String TABLE_NAME = "transaction_ref";

	public static final String ID_GENERATOR_NAME = "gen_" + TABLE_NAME + "_id";
	public static final String TRANSACTION_REF_ID = "transaction_ref_id";
	public static final String TRANSACTION_ID = "transaction_id";
	public static final String REF_TYPE_DOMAIN_ID = "ref_type_domain_id";
	public static final String REF_DOMAIN_ID = "ref_domain_id";
	public static final String REF_CODE = "ref_code";
	public static final String REF_DESCRIPTION = "ref_description";
	public static final String REF_VALUE = "ref_value";

	public static final int TRANSACTION_REF_TYPES = 85;

	/**
	 * ref_type_domain_id value that getCarrierDetails filters on to find a transaction's carrier
	 * row.
	 */
	public static final int TRANSACTION_REF_TYPES_CARRIER_REFS = 7850;
	/**
	 * Written into ref_type_domain_id by stampPromotionalCodeWithTransaction and matched by both
	 * redemption queries.
	 */
	public static final Integer TRANSACTION_REF_PROMOTION_DISCOUNT_TYPE_DOMAIN_ID = 7860;	

	public static final int TRANSACTION_REF_TYPE_DESPATCH_NOTIFIED = 7870;
	
	public static final int TRANSACTION_REF_TYPE_CANCEL_NOTIFIED = 7871;

	public TransactionRef(PersistenceManager persistenceManager) throws Exception
	{
		super(persistenceManager);

		setTableName(TABLE_NAME);
		setIDGeneratorName(ID_GENERATOR_NAME);

		// The labels below pair with these columns by position, so both arrays must keep the same
		// order and length.
		setColumnList(new String[] {TRANSACTION_REF_ID,TRANSACTION_ID,REF_TYPE_DOMAIN_ID,REF_DOMAIN_ID
									,REF_CODE,REF_DESCRIPTION,REF_VALUE});

		setColumnLabelsList(new String[] {"transaction ref id","transaction id","ref type domain id","ref domainid"
										,"ref code","ref description","ref value"});

		setPrimaryKeyColumnName(TRANSACTION_REF_ID);


	}	
	
	/**
	 * Uses the manager's connection; getCarrierDetails closes its statement but not this
	 * connection.
	 */
	public static Hashtable<String, Object> getCarrierDetails(PersistenceManager pm, int transactionId)
	{
		return getCarrierDetails(pm.getConnection(), transactionId);
	}
	
	public static Hashtable<String, Object> getCarrierDetails(Connection conn, int transactionId)
	{
		Statement stmt = null;
		// The defaults of 0 and "" mean that callers get both keys even when there is no carrier
		// row or the query fails.
		Hashtable<String, Object> carrierDetails = new Hashtable<String, Object>();
		carrierDetails.put(REF_DOMAIN_ID, new Integer(0));
		carrierDetails.put(REF_CODE, "");

		try
		{
			stmt = conn.createStatement();
			String sql = "select " + REF_DOMAIN_ID + ", " + REF_CODE + " from " + TABLE_NAME + " where " + TRANSACTION_ID
							+ " = " + transactionId + " and " + REF_TYPE_DOMAIN_ID + " = " + TRANSACTION_REF_TYPES_CARRIER_REFS;

			System.out.println("sql334555: " + sql);

			ResultSet rs = stmt.executeQuery(sql);

			// Only the first row is read, and the query has no order by, so if a transaction has
			// several carrier rows the database's row order decides which one is used.
			if (rs.next())
			{
				carrierDetails.put(REF_DOMAIN_ID, rs.getInt(1));
				String refCode = rs.getString(2);
				// The null check matters because Hashtable throws on null values.
				carrierDetails.put(REF_CODE, refCode != null ? refCode : "");
			}

		}
		catch(Exception ere)
		{
			ExceptionManager.writeToErrorLog(ere);
		}
		finally
		{
				try
				{
					if (stmt != null)
					{
						stmt.close();
					}
				}
				catch(Exception e)
				{
					
				}
		}


		return carrierDetails;
	}

	public static String getCarrierInfoString(Connection conn, int transactionId)
	{
		String carrierInfo = null;

		try
		{
			Hashtable<String, Object> carrierDetails = getCarrierDetails(conn, transactionId);

			// getCarrierDetails always returns both keys, so this branch always runs. For example,
			// domain id 12 with code "AB123" gives the description of 12 followed by ":AB123".
			if (carrierDetails != null && carrierDetails.size() > 0)
			{
				int carrierDomainId = (Integer)carrierDetails.get(REF_DOMAIN_ID);
				String carrierDesc = Domain.getDomainDescription(conn, carrierDomainId);
				String consignementNo = (String)carrierDetails.get(REF_CODE);
				carrierInfo = carrierDesc + ":" + consignementNo;
			}
		}
		catch(Exception ere)
		{
			ExceptionManager.writeToErrorLog(ere);
		}

		return carrierInfo;
	}

	/**
	 * Joins the ids with commas, so [5, 9, 14] becomes "5,9,14". Returns true if any promotion row
	 * for this scheme id belongs to a transaction_hdr row of type 1030 or 1032 whose object_id is
	 * in that list.
	 */
	public static boolean isPromotionalCodeRedeemedByCustomer(Connection conn, ArrayList<Integer> customerIds, int discountSchemeId)
	{
		String customerIdsSubQuery = "";
		
		for(int i=0; i< customerIds.size(); i++)
		{
			customerIdsSubQuery += customerIds.get(i);
			if(i != customerIds.size() -1)
			{
				customerIdsSubQuery += ",";
			}
		}
		
		
		Statement stmt = null;
		boolean toReturn = false;

		try
		{
			stmt = conn.createStatement();
			String sql = "select * from " + TABLE_NAME + " where " + REF_TYPE_DOMAIN_ID + " = " + TRANSACTION_REF_PROMOTION_DISCOUNT_TYPE_DOMAIN_ID
							+ " and " + REF_CODE + " = " + discountSchemeId + " and " + TRANSACTION_ID + " in (select " + TRANSACTION_ID
							+ " from transaction_hdr where transaction_type_domain_id in (1030,1032) and object_id in ("
							+ customerIdsSubQuery + "))";

			ResultSet rs = stmt.executeQuery(sql);

			if (rs.next())
			{
				toReturn = true;
			}
		}
		catch(Exception ere)
		{
			ExceptionManager.writeToErrorLog(ere);
		}
		finally
		{
			try
			{
				if (stmt != null)
				{
					stmt.close();
				}
			}
			catch(Exception e)
			{

			}
		}
		return toReturn;
	}
	
	
	/**
	 * Returns null for customer id 0 without querying, and also when nothing matches or the query
	 * fails. Sorting on created_on descending makes the Pair carry the transaction id and the date
	 * of the most recent matching row.
	 */
	public static Pair isPromotionalCodeRedeemedByCustomer(Connection conn, int customerId, int discountSchemeId)
	{
		if (customerId == 0)
		{
			return null;
		}

		
		
		Statement stmt = null;
		Pair toReturnPair = null;

		try
		{
			stmt = conn.createStatement();
			String sql = "select created_on, " + TRANSACTION_ID + " from " + TABLE_NAME + " where " + REF_CODE + " =" + discountSchemeId
							+ " and " + REF_TYPE_DOMAIN_ID + " = " + TRANSACTION_REF_PROMOTION_DISCOUNT_TYPE_DOMAIN_ID  
							+ " and " + TRANSACTION_ID + " in (select " + TRANSACTION_ID
							+ " from transaction_hdr where transaction_type_domain_id in (1030,1032) and object_id ="
							+ customerId + ") order by 1 desc" ;
			
			
			ResultSet rs = stmt.executeQuery(sql);

			if (rs.next())
			{
				toReturnPair = new Pair(rs.getInt(2), rs.getDate(1));
			}
			
		}
		catch(Exception ere)
		{
			ExceptionManager.writeToErrorLog(ere);
		}
		finally
		{
			try
			{
				if (stmt != null)
				{
					stmt.close();
				}
			}
			catch(Exception e)
			{

			}
		}
		return toReturnPair;
	}
	

	/**
	 * Writes only the transaction id, the scheme id as ref_code, and the promotion type. No commit
	 * is issued here, so persistence depends on the connection's commit mode.
	 */
	public static void stampPromotionalCodeWithTransaction(Connection conn, int transactionId, int discountSchemeId)
	{
		Statement stmt = null;

		try
		{
			stmt = conn.createStatement();
			String sql = "insert into " + TABLE_NAME + " (" + TRANSACTION_ID + " , " + REF_CODE + "," + REF_TYPE_DOMAIN_ID 
							+ ") values (" + transactionId + "," + discountSchemeId + "," + TRANSACTION_REF_PROMOTION_DISCOUNT_TYPE_DOMAIN_ID + ")";
			stmt.execute(sql);
		}
		catch(Exception ere)
		{
			ExceptionManager.writeToErrorLog(ere);
		}
		finally
		{
			try
			{
				if (stmt != null)
				{
					stmt.close();
				}
			}
			catch(Exception e) {}
		}
	}

	/**
	 * The delete has no type filter, so it removes every transaction_ref row of the transaction,
	 * including carrier rows, and not only the promotion link.
	 */
	public static void clearLinkPromotionalCodeWithTransaction(Connection conn, int transactionId)
	{
		Statement stmt = null;

		try
		{
			stmt = conn.createStatement();
			String sql = "delete from " + TABLE_NAME + " where " + TRANSACTION_ID + " = " + transactionId;
			stmt.execute(sql);
		}
		catch(Exception ere)
		{
			ExceptionManager.writeToErrorLog(ere);
		}
		finally
		{
			try
			{
				if (stmt != null)
				{
					stmt.close();
				}
			}
			catch(Exception e) { }
		}
	}
	
	/**
	 * Unlike the static helpers, this method uses the instance's PersistenceManager and commits on
	 * success. A SQLException is printed to standard error and not rethrown, so the caller cannot
	 * tell that the insert failed.
	 */
	public void saveChannelOrderAcklowedgeInfo(int transactionId, int refTypeDomainId, String acknowledgementId)
	{
		PreparedStatement stmt = null;

		try
		{
			String sql = "insert into " + TABLE_NAME + " \n"
			+ " (" + TRANSACTION_ID +  ", " + REF_TYPE_DOMAIN_ID + ", " + REF_DESCRIPTION + ") \n"
			+ "values \n" 
			+ "(?,?,?)" ;

			stmt = persistenceManager.getConnection().prepareStatement(sql);
			stmt.setInt(1, transactionId);
			stmt.setInt(2, refTypeDomainId);
			// Binding SQL NULL explicitly as VARCHAR keeps ref_description empty in the database
			// when no acknowledgement id is given.
			if(acknowledgementId == null)
			{
				stmt.setNull(3, Types.VARCHAR);
			}
			else
			{
				stmt.setString(3, acknowledgementId);
			}
					
			stmt.executeUpdate();
			persistenceManager.commit();
		}
		catch(SQLException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if(stmt != null)
				{
					stmt.close();
					stmt = null;
				}
			}
			catch(SQLException e)
			{
				ExceptionManager.writeToErrorLog(e);
			}
			
		}
	}

}
