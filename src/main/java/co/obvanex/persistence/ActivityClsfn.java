package co.obvanex.persistence;

import co.obvanex.model.utils.ExceptionManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

public class ActivityClsfn extends AbstractPersistenceObject {

	public static final String TABLE_NAME = "activity_clsfn";
	
	/**
	 * Resolves to "gen_activity_clsfn_id".
	 */
	public static final String ID_GENERATOR_NAME = "gen_" + TABLE_NAME + "_id";
	
	public static final String ACTIVITY_CLSFN_ID = "activity_clsfn_id";

	public static final String OBJECT_ID = "object_id";

	public static final String ACTIVITY_ID = "activity_id";

	public static final String ACTIVITY_TYPE_DOMAIN_ID = "activity_type_domain_id";

	public static final String ACTIVITY_CLSFN_DOMAIN_ID = "activity_clsfn_domain_id";

	/**
	 * ACTIVITY_NO_OBJECT_ID represents the value that is stored in the
	 * OBJECT_ID attribute when there is no object for the activity
	 */
	public static final int ACTIVITY_NO_OBJECT_ID = 0;

	/* ------------ Domain values for activity type -- Start --- */

	public static final int ACTIVITY_TYPES = 20;

	public static final int ACTIVITY_TYPE_GENERAL_ACTIVITY = 1600;

	public static final int ACTIVITY_TYPE_GENERAL_NOTE = 1601;

	/**
	 * ACTIVITY_TYPE_FEED_LOG is the code for indicating that this activity is
	 * an activity that gets created by a feed log record.
	 */
	public static final int ACTIVITY_TYPE_FEED_LOG = 1602;
	
	public static final int ACTIVITY_TYPE_PAYMENT_TOKENS = 1603;
	
	public static final int ACTIVITY_TYPE_MULTICHANNEL_FEED = 1604;
	
	/**
	 * ACTIVITY_TYPE_SYSTEM_EVENT_FULLAUDIT_START is the code for indicating
	 * that this activity gets created to notify users that the system is rapidly processing a large amount of data and audit
	 * logging will not be utilized at its full capacity
	 */
	public static final int ACTIVITY_TYPE_SYSTEM_EVENT_FULLAUDIT_START = 1605;
	
	/**
	 * ACTIVITY_TYPE_SYSTEM_EVENT_FULLAUDIT_END is the code for indicating
	 * that this activity gets created to stop the above activity type  ACTIVITY_TYPE_SYSTEM_EVENT_FULLAUDIT_START 
	 * and notify users that the system has ceased rapidly processing a large amount of data and audit
	 * logging will be utilized at its full capacity
	 */
	public static final int ACTIVITY_TYPE_SYSTEM_EVENT_FULLAUDIT_END = 1606;
	
	public static final int ACTIVITY_TYPE_ORDER_TRACKING_INFORMATION = 1607;
	
	public static final int ACTIVITY_TYPE_REPLENISHMENT_REPORT_LAST_RUN = 1608;
	
	/* ------------ Domain values for activity types -- End --- */

	/* ------------ Domain values for activity classification -- Start --- */
	
	public static final int ACTIVITY_CLSFNS = 21;

	public static final int ACTIVITY_CLSFN_VENDOR_ACTIVITY = 1700;

	public static final int ACTIVITY_CLSFN_CUSTOMER_ACTIVITY = 1701;

	public static final int ACTIVITY_CLSFN_TRANSACTION_ACTIVITY = 1702;
	
	public static final int ACTIVITY_CLSFN_ARTICLE = 1703;

	public static final int ACTIVITY_CLSFN_OTHER = 1750;
	
	public static final int ACTIVITY_CLSFN_SYSTEM_EVENT = 1760;
	
	/* ------------ Domain values for activity classification -- End --- */
	
	
	
	
	
	public ActivityClsfn(PersistenceManager persistenceManager) throws Exception {

		super(persistenceManager);

		setTableName(TABLE_NAME);
		setIDGeneratorName(ID_GENERATOR_NAME);

		// Order must match columnLabelsList entry for entry, since each label sits at its column's
		// index.
		String[] columnList = {
			ACTIVITY_CLSFN_ID,
			OBJECT_ID,
			ACTIVITY_ID,
			ACTIVITY_TYPE_DOMAIN_ID,
			ACTIVITY_CLSFN_DOMAIN_ID };

		setColumnList(columnList);

		String columnLabelsList[] = {
			"Activity Clsfn Id",
			"Object",
			"Activity",
			"Activity Type",
			"Activity Clsfn" };

		setColumnLabelsList(columnLabelsList);

		setPrimaryKeyColumnName(ACTIVITY_CLSFN_ID);
	}



	public void add (int objectId,
				int activityId,
				int activityType,
				int activityClsfn) throws SQLException {

		Hashtable data = createHashtable (objectId,
					activityId,
					activityType,
					activityClsfn);

		add(data);
	}



	/**
	 * Writes through the caller's connection instead of the one the persistence manager hands out.
	 */
	public void add (Connection conn,
				int objectId,
				int activityId,
				int activityType,
				int activityClsfn) throws SQLException {

		Hashtable data = createHashtable (objectId,
							activityId,
							activityType,
							activityClsfn);

		add(conn, data);
	}


 
	/**
	 * No ACTIVITY_CLSFN_ID entry is put in the table; only the four data columns are set.
	 */
	private Hashtable createHashtable (int objectId,
				int activityId,
				int activityType,
				int activityClsfn) {

		Hashtable data = new Hashtable();

		data.put (OBJECT_ID, new Integer(objectId));
		data.put (ACTIVITY_ID, new Integer(activityId));
		data.put (ACTIVITY_TYPE_DOMAIN_ID, new Integer(activityType));
		data.put (ACTIVITY_CLSFN_DOMAIN_ID, new Integer(activityClsfn));

		return data;
	}
	
	/**
	 * Returns true if the transaction has at least one transaction-classified activity whose
	 * description starts with neither "EBAY||" nor "AMAZON||". An SQLException is logged and the
	 * method returns false, so callers cannot tell an error from no match.
	 */
	public boolean isNonChannelOrderIdActivityExist(int transactionId) {
		boolean toReturn = false;
		java.sql.Statement stmt = null;
		java.sql.ResultSet rs = null;
		String sql = "select a.activity_id " +
					 " from activity a \n  " +
					 "left join activity_clsfn ac on a.activity_id = ac.activity_id \n" +
					 	" where ac.activity_clsfn_domain_id = " + ActivityClsfn.ACTIVITY_CLSFN_TRANSACTION_ACTIVITY + "\n" +
					 		"   and ac.object_id = " + transactionId + "\n" +
					 		"   and a.description not like 'EBAY||%'\n" +
					 		"   and a.description not like 'AMAZON||%'\n";
        try {
            stmt = this.persistenceManager.getConnection().createStatement();
            rs = stmt.executeQuery(sql);
            if( rs.next() ) 
            	toReturn = true;
                
            else
            	toReturn = false;            
        } catch (SQLException e) {
        	ExceptionManager.writeToErrorLog( e );
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }
            } catch (SQLException sqle) {
                // just discard this error
            }
        }
        	       
        return toReturn;
    }
	
	/**
	 * Parameter order here is activityId before objectID, the reverse of add(); swapping them
	 * stores each value in the other column.
	 */
	public static void createWebsiteActivityClsfn(Statement stmt, int activityId, int objectID, int activityType, int clfsnType) throws SQLException{
		// master_activity_clsfn_id is always written as 0; the column is not in this class's
		// column list.
		String sql = "INSERT into activity_clsfn (object_id, activity_id, activity_type_domain_id, activity_clsfn_domain_id, master_activity_clsfn_id ) " + 
				 	 "values (" + objectID  + "," + activityId +"," + activityType +"," + clfsnType + ",0)";
		try {
			// The caller's statement is left open; its owner must close it.
			stmt.executeUpdate(sql);
		} catch (SQLException sqlex) { 
			// The exception is rethrown unchanged after the failed insert.
			throw sqlex;
		}
	}
}
