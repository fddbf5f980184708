/*
 * Records notes and events in the activity table and ties each one to another object through an
 * activity_clsfn row carrying a type domain id and a classification domain id. Most writers
 * reserve an activity id from a generator, insert the activity row, then insert the activity_clsfn
 * row with that id. addTransactionNote and addSystemEvent commit through the persistence manager,
 * createOrUpdateReplenishmentReportLastRunActivity commits the connection directly, and the
 * channel and website creators leave committing to the caller. The readers join the same tables
 * (and transaction_hdr) on matching domain ids, so any change to a code, description format,
 * created_by value or domain id on the write side must be mirrored in the matching lookup.
 */
package co.obvanex.persistence;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.helpers.HTMLHelper;
import co.obvanex.model.utils.helpers.StringHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

/**
 * Persistence object for the activity table; the constructor registers the table, id generator,
 * columns, display labels and primary key with AbstractPersistenceObject before any other use.
 */
public class Activity extends AbstractPersistenceObject {
	public static final String TABLE_NAME = "activity";
	public static final String ID_GENERATOR_NAME = "gen_activity_id";

	public static final String ACTIVITY_ID = "activity_id";
	public static final String SITE_ID = "site_id";
	public static final String TILL_OPERATOR_ID = "till_operator_id";
	public static final String CODE = "code";
	public static final String DESCRIPTION = "description";
	public static final String ACTION_REQUIRED_BY_SITE_ID = "action_required_by_site_id";
	public static final String ACTION_REQUIRED_BY_TILL_OP_ID = "action_required_by_till_op_id";
	public static final String ACTION_REQUIRED_ON = "action_required_on";
	public static final String ACTIONED_BY_SITE_ID = "actioned_by_site_id";
	public static final String ACTIONED_BY_TILL_OP_ID = "actioned_by_till_op_id";
	public static final String ACTIONED_ON = "actioned_on";
	

	public Activity(PersistenceManager persistenceManager) throws Exception {
		super(persistenceManager);
		setTableName(TABLE_NAME);
		setIDGeneratorName(ID_GENERATOR_NAME);
		setColumnList(new String[] {ACTIVITY_ID,SITE_ID,TILL_OPERATOR_ID,CODE,DESCRIPTION,ACTION_REQUIRED_BY_SITE_ID,
				ACTION_REQUIRED_BY_TILL_OP_ID,ACTION_REQUIRED_ON,ACTIONED_BY_SITE_ID,ACTIONED_BY_TILL_OP_ID,
				ACTIONED_ON});
		// Both arrays hold eleven entries in the same order, so each label sits at its column's
		// index, e.g. ACTION_REQUIRED_ON at index 7 pairs with "Deadline".
		setColumnLabelsList(new String[] {"Activity Id","Site","Till Operator","Code","Description",
				"Action For Site","Action For Who","Deadline","Actioned By Site",
				"Actioned By Who","Actioned On"});
		setPrimaryKeyColumnName(ACTIVITY_ID);
	}

	// Doubles single quotes so the value can be placed inside a quoted SQL literal
	private static String escapeSqlLiteral(String value) {
		// Example: O'Brien becomes O''Brien, which reads back as O'Brien once inside '...'; null
		// is returned unchanged.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Returns the site_id of an activity linked to the transaction through the two domain ids
	 * below, or 0 when nothing matches or the query fails, since the SQLException is only printed.
	 */
	public int getMultichannelSiteIdForTransaction(int transaction_id) {
		final String DOMAIN_CLSFN_TYPE_TRANSACTION = "1604";
		final String DOMAIN_CLSFN_TRANSACTION_NOTE = "1702";
		int site_id = 0;
		Statement stmt = null;
		ResultSet rs = null;

		StringBuilder sql = new StringBuilder();
		sql.append("select site_id \n");
		sql.append(" from  activity a,\n");
		sql.append("       activity_clsfn ac\n");
		sql.append(" where a.activity_id = ac.activity_id \n");
		sql.append("   and ac.activity_clsfn_domain_id="
				+ DOMAIN_CLSFN_TRANSACTION_NOTE + " \n");
		sql.append("   and ac.activity_type_domain_id="
				+ DOMAIN_CLSFN_TYPE_TRANSACTION + " \n");
		sql.append("   and ac.object_id=" + transaction_id);

		try {
			stmt = this.getPersistenceManager().getConnection().createStatement();
			rs = stmt.executeQuery(sql.toString());
			// Only the first returned row is read; with several linked notes, which site wins
			// depends on the order the database returns them.
			if (rs.next()) {
				site_id = rs.getInt(1);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			// Closing the statement also closes rs under JDBC rules, so rs needs no separate close
			// here.
			try {
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return site_id;
	}
	
	/**
	 * Writes a general note that is not a document note and has no creator recorded.
	 */
	public int addTransactionNote(int transactionId, String transactionNote) throws Exception{
		return addTransactionNote(transactionId,transactionNote,ActivityClsfn.ACTIVITY_TYPE_GENERAL_NOTE,false,null);
	}
	
	/**
	 * Returns the new activity id, or 0 when transactionId is 0 or an SQLException occurs; the
	 * activity row and its activity_clsfn link are committed together, so the note and the link
	 * appear as one unit.
	 */
	public int addTransactionNote(int transactionId, String transactionNote,
        int activityType, boolean isDocNote, String createdBy) throws Exception {

    // A zero transaction id returns before any generator value is taken or any row is written.
    if (transactionId == 0)
        return 0;

    int transNoteId = 0;
    String sql = null;
    String thistransactionNote = null;
    ResultSet rs;
    Connection conn = null;
    Statement stmt = null;
    try {
        // After HTMLHelper.revertHTML, every double and single quote becomes a backtick so the
        // text fits inside a single-quoted literal, e.g. It's "ok" becomes It`s `ok`.
        thistransactionNote = StringHelper.replace(StringHelper.replace(HTMLHelper.revertHTML(transactionNote, false, true), "\"", "`"), "'", "`");
        conn = getPersistenceManager().getConnection();
        stmt = conn.createStatement();
        // gen_id(gen_activity_id,1) advances the generator by one and returns the new value;
        // taking it before the insert lets both rows share the same activity id.
        sql = "SELECT gen_id(gen_activity_id,1) FROM RDB$database";
        rs = stmt.executeQuery(sql);
        if (rs.next())
           transNoteId = rs.getInt(1);    

        // Four insert shapes: document notes get code '[DOCNOTE]', and created_by is only in the
        // column list when createdBy is non-null and non-empty.
        if(isDocNote)
        {
        	if(createdBy != null && !createdBy.equals("")){
        	  sql = "insert into activity (activity_id, site_id, description, code,created_by) values (" + transNoteId +
                      ",10,'" + thistransactionNote + "','[DOCNOTE]','" + escapeSqlLiteral(createdBy) + "')";
        	}
        	else{
        	sql = "insert into activity (activity_id, site_id, description, code) values (" + transNoteId +
                    ",10,'" + thistransactionNote + "','[DOCNOTE]')";
        	}
        }
        else
        {
        	if(createdBy != null && !createdBy.equals("")){
          	  sql = "insert into activity (activity_id, site_id, description,created_by) values (" + transNoteId +
                        ",10,'" + thistransactionNote + "','"+escapeSqlLiteral(createdBy)+"')" ;
          	}
          	else{
          		 sql = "insert into activity (activity_id, site_id, description) values (" + transNoteId +
        	  	  ",10,'" + thistransactionNote + "')" ;
          	}
         
        }
        stmt.executeUpdate(sql);
        stmt.close();
        stmt = conn.createStatement();
        // The link stores the transaction as object_id with classification domain 1702, the same
        // value getMultichannelSiteIdForTransaction filters on.
        sql = "insert into activity_clsfn (object_id, activity_id, activity_type_domain_id, activity_clsfn_domain_id) values (" 
        + transactionId + "," + transNoteId + "," + activityType + "," + 1702 + ")";
        stmt.executeUpdate(sql);
        // On SQLException the catch below rolls back both inserts and returns 0 instead of the
        // reserved id.
        this.getPersistenceManager().commit();
    } catch (SQLException e) {
        e.printStackTrace();
        transNoteId = 0;
        try {
        	this.getPersistenceManager().rollback();
        } catch (Exception ex) {
            // Do nothing
        }
    } catch (Exception e) {
        // Exceptions other than SQLException are rethrown as they are, with no rollback in this
        // method.
        throw e;
    } finally {
        try {
            // If getConnection threw, stmt is still null; the resulting exception is swallowed by
            // the catch beside it.
            stmt.close();
        } catch (Exception e) {
            // Do nothing
        }
    }
    return transNoteId;
}
	
	/**
	 * Start and end markers differ only in activity type and carry no note.
	 */
	public int addSystemEventFullAuditStart(int tillId) throws Exception{
		return addSystemEvent(tillId, null, ActivityClsfn.ACTIVITY_TYPE_SYSTEM_EVENT_FULLAUDIT_START);
	}
	
	public int addSystemEventFullAuditEnd(int tillId) throws Exception{
		return addSystemEvent(tillId, null, ActivityClsfn.ACTIVITY_TYPE_SYSTEM_EVENT_FULLAUDIT_END);
	}
	
	/**
	 * Writes a till-level event with classification domain 1760 and returns its id, or 0 after a
	 * rollback when an SQLException occurs.
	 */
	public int addSystemEvent(int tillId, String activityNote,
			int activityType) throws Exception {
	
		int activityId = 0;
		String sql = null;
		ResultSet rs;
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = getPersistenceManager().getConnection();
			stmt = conn.createStatement();
			sql = "SELECT gen_id(gen_activity_id,1) FROM RDB$database";
			rs = stmt.executeQuery(sql);
			if (rs.next())
				activityId = rs.getInt(1);    
	
			// System events are stored against the negated till id
			sql = "insert into activity (activity_id, site_id, description) values (" + activityId +
                      "," + (tillId * -1) + "," + (activityNote == null ? "null" : ("'" + escapeSqlLiteral(activityNote) + "'")) + ")";
			// Example: tillId 7 with a null note gives values (n,-7,null), a SQL null description
			// rather than the text "null".
			System.out.println("1112223: sql: " + sql);
			stmt.executeUpdate(sql);
			stmt.close();
			// object_id is -1 because the event is not linked to one object;
			// getLastSystemEventFullAuditStart finds these rows through domain 1760 and the
			// negated till id.
			stmt = conn.createStatement();
			sql = "insert into activity_clsfn (object_id, activity_id, activity_type_domain_id, activity_clsfn_domain_id) values (" 
				+ -1 + "," + activityId + "," + activityType + "," + 1760 + ")";
			System.out.println("1112223: sql: " + sql);
			stmt.executeUpdate(sql);
			
			this.getPersistenceManager().commit();
		} catch (SQLException e) {
			e.printStackTrace();
			activityId = 0;
			try {
				this.getPersistenceManager().rollback();
			} catch (Exception ex) {
			    // Do nothing
			}
		} catch (Exception e) {
		    throw e;
		} finally {
		    try {
		    	stmt.close();
		    } catch (Exception e) {
		        // Do nothing
		    }
		}
		return activityId;
	}
	
	
	/**
	 * Runs on the caller's connection and returns the latest created_on among matching audit-start
	 * events for the till, or null when none exist, because max over no rows yields one null row;
	 * SQL errors are printed and rethrown.
	 */
	public static Date getLastSystemEventFullAuditStart(Connection conn, int tillId) throws Exception{
	    Date lastFullAuditDate = null;
	    String sql = null;
	    ResultSet rs;
	    Statement stmt = null;
	    try {
	        stmt = conn.createStatement();
	        // Site is -tillId, mirroring how addSystemEvent stores the till, e.g. till 7 is looked
	        // up as site_id -7.
	        sql = "select max(a.created_on) from activity a, activity_clsfn ac where a.activity_id = ac.activity_id and ac.activity_type_domain_id = " + 1605 + 
	        		" and ac.activity_clsfn_domain_id = " + 1760 + " and a.site_id = " + (tillId * -1);
	        System.out.println("1112223: sql: " + sql);
	        rs = stmt.executeQuery(sql);
	        if (rs.next())
	            lastFullAuditDate = rs.getTimestamp(1);    
	        System.out.println("1112223: lastFullAuditDate: " + lastFullAuditDate);
	    } catch (SQLException e) {
	        e.printStackTrace();
	        throw e;
	    } catch (Exception e) {
	        throw e;
	    } finally {
	        try {
	            stmt.close();
	        } catch (Exception e) {
	            // Do nothing
	        }
	    }
	    return lastFullAuditDate;
	}
	
	/**
	 * Creates a channel activity plus its link to newTransactionId, without committing. Example:
	 * identifier "WEB", channel id "A1", transaction 987 give code "WEB||A1" and description
	 * "WEB||A1:987", or "WEB_AFN||A1:987" when the AFN flag is set.
	 */
	public static void createTransactionChannelActivity(
			PersistenceManager pm, String channelTransactionId,
			int newTransactionId, int siteId, String channelCodeIdentifier,
			boolean isAmazonFulfilledAFNTransaction) throws SQLException {
		Statement stmt = null;
		PreparedStatement pstmt = null;
		// Bound with setDate, so updated_on and created_on both receive the current day as an SQL
		// DATE value.
		java.sql.Date date = new java.sql.Date(new java.util.Date().getTime());
		String sql1;
		String description = null;
		String code = channelCodeIdentifier + "||" + channelTransactionId;
		if (isAmazonFulfilledAFNTransaction) {
			description = channelCodeIdentifier + "_AFN||" + channelTransactionId
					+ ":" + newTransactionId;
		} else {
			description = channelCodeIdentifier + "||" + channelTransactionId
					+ ":" + newTransactionId;
		}
		try {
			stmt = pm.getConnection().createStatement();

			// Both ids come from getGeneratedId before any insert, so the activity_clsfn row can
			// reference newActivityId directly.
			int newActivityId = AbstractPersistenceObject.getGeneratedId(stmt,
					Activity.ID_GENERATOR_NAME);
			sql1 = "insert into activity (activity_id,site_id,code,description,updated_on, created_on, created_by) values ("
					+ newActivityId
					+ ","
					+ siteId
					+ ",'"
					+ escapeSqlLiteral(code)
					+ "','"
					+ escapeSqlLiteral(description)
					+ "',?,?,'" + escapeSqlLiteral(channelCodeIdentifier) + "')";
			System.out.println(sql1);
			// Only the two date values are bound as parameters; the other values are concatenated,
			// with text passed through escapeSqlLiteral.
			pstmt = pm.getConnection().prepareStatement(sql1);
			pstmt.setDate(1, date);
			pstmt.setDate(2, date);
			pstmt.executeUpdate();

			int newActivityClsfnId = AbstractPersistenceObject.getGeneratedId(
					stmt, "gen_activity_clsfn_id");
			// Domains 1604/1702 and created_by set to the channel identifier are exactly what
			// getTransactionId and isAmazonFulfilledAFNTransaction match on.
			sql1 = "insert into activity_clsfn (activity_clsfn_id,object_id,activity_id,ACTIVITY_TYPE_DOMAIN_ID, ACTIVITY_CLSFN_DOMAIN_ID, updated_on, created_on, created_by)\nvalues (" 
					+ newActivityClsfnId
					+ ","
					+ newTransactionId
					+ ","
					+ newActivityId
					+ ","
					+ 1604
					+ ","
					+ 1702
					+ ",?,?,'" + escapeSqlLiteral(channelCodeIdentifier) + "')";
			// The first prepared statement is closed before the variable is reassigned, otherwise
			// it could no longer be closed in the finally block.
			pstmt.close();
			pstmt = pm.getConnection().prepareStatement(sql1);
			pstmt.setDate(1, date);
			pstmt.setDate(2, date);
			pstmt.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
			} catch (SQLException e) {
				// Do nothing
			}

			try {
				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
			} catch (SQLException e) {
				// Do nothing
			}
		}
	}
	
	/**
	 * Delegates with the AFN flag false, so the description carries no _AFN marker.
	 */
	public static void createTransactionChannelActivity(
			PersistenceManager pm, String channelTransactionId,
			int newTransactionId, int siteId, String channelCodeIdentifier)
			throws SQLException {
		//By default all transactions are not AFN
		createTransactionChannelActivity(pm, channelTransactionId, newTransactionId, siteId, channelCodeIdentifier, false);
	}
	
	/**
	 * Returns true when a transaction_hdr row is linked to a channel activity with matching code
	 * and creator whose description starts with the identifier followed by _AFN; any SQL error is
	 * logged and yields false.
	 */
	public static boolean isAmazonFulfilledAFNTransaction(
			PersistenceManager pm, String channelTransactionId,
			String channelCodeIdentifier) {
		int transactionId = 0;
		boolean isexistsAmazonAFNActivity = false;
		final String DOMAIN_CLSFN_TYPE_TRANSACTION = "1604";
		final String DOMAIN_CLSFN_TRANSACTION_NOTE = "1702";

		String code = channelCodeIdentifier + "||" + channelTransactionId;
		Statement stmt = null;
		ResultSet rs = null;
		StringBuilder sql = new StringBuilder();
		// max() returns exactly one row even with no matches; its null value reads as 0 through
		// getInt, which is why the flag needs transactionId > 0.
		sql.append("select max(th.transaction_id)  ");
		sql.append(" from activity a, activity_clsfn ac,  transaction_hdr th \n");
		sql.append("  where a.activity_id = ac.activity_id\n");
		sql.append("   and ac.activity_clsfn_domain_id = "
				+ DOMAIN_CLSFN_TRANSACTION_NOTE + "\n");
		sql.append("   and ac.activity_type_domain_id = "
				+ DOMAIN_CLSFN_TYPE_TRANSACTION + "\n");
		sql.append("   and ac.object_id = th.transaction_id ");
		sql.append("   and a.created_by = '")
				.append(escapeSqlLiteral(channelCodeIdentifier)).append("'");
		sql.append("   and a.code = '").append(escapeSqlLiteral(code)).append("' ");
		sql.append("   and a.description like '").append(escapeSqlLiteral(channelCodeIdentifier)).append("_AFN").append("%'");
		try {
			stmt = pm.getConnection().createStatement();
			rs = stmt.executeQuery(sql.toString());
			if (rs.next()) {
				transactionId = rs.getInt(1);
				if (transactionId > 0)
					isexistsAmazonAFNActivity = true;
			}
		} catch (SQLException e) {
			ExceptionManager.writeToErrorLog(e);
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException ex) {
				// Do nothing
			}
			try {
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
			} catch (SQLException e) {
				// Do nothing
			}
		}
		return isexistsAmazonAFNActivity;

	}

	/**
	 * Looks up the transaction created for a channel order, using the same joins as
	 * isAmazonFulfilledAFNTransaction but without the description filter; returns 0 when none
	 * exists, and wraps SQL errors in RuntimeException after logging them.
	 */
	public static int getTransactionId(
			PersistenceManager pm, String channelTransactionId,
			String channelCodeIdentifier) {
		int transactionId = 0;
		final String DOMAIN_CLSFN_TYPE_TRANSACTION = "1604";
		final String DOMAIN_CLSFN_TRANSACTION_NOTE = "1702";
		String code = channelCodeIdentifier + "||" + channelTransactionId;
		Statement stmt = null;
		ResultSet rs = null;
		StringBuilder sql = new StringBuilder();
		// When one channel id has produced several transactions, max() returns the largest
		// transaction id.
		sql.append("select max(th.transaction_id)  ");
		sql.append(" from activity a, activity_clsfn ac,  transaction_hdr th \n");
		sql.append("  where a.activity_id = ac.activity_id\n");
		sql.append("   and ac.activity_clsfn_domain_id = "
				+ DOMAIN_CLSFN_TRANSACTION_NOTE + "\n");
		sql.append("   and ac.activity_type_domain_id = "
				+ DOMAIN_CLSFN_TYPE_TRANSACTION + "\n");
		sql.append("   and ac.object_id = th.transaction_id ");
		sql.append("   and a.created_by = '")
				.append(escapeSqlLiteral(channelCodeIdentifier)).append("'");
		sql.append("   and a.code = '").append(escapeSqlLiteral(code)).append("' ");
		try {
			stmt = pm.getConnection().createStatement();
			rs = stmt.executeQuery(sql.toString());
			if (rs.next()) {
				transactionId = rs.getInt(1);
			}
		} catch (SQLException e) {
			ExceptionManager.writeToErrorLog(e);
			throw new RuntimeException(e);
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
			} catch (SQLException e) {
				// Do nothing
			}
		}
		return transactionId;

	}
	
	/**
	 * Returns true when any activity linked to the transaction under domains 1600/1702 has a
	 * description starting with "Buyer Checkout Message: "; SQL errors are logged and give false.
	 */
	public static boolean isBuyerCheckoutMessageExist(
			PersistenceManager pm, int transactionId) {
		final String DOMAIN_CLSFN_TYPE_TRANSACTION = "1600";
		final String DOMAIN_CLSFN_TRANSACTION_NOTE = "1702";
		Statement stmt = null;
		ResultSet rs = null;
		StringBuilder sql = new StringBuilder();
		sql.append("select a.activity_id  from activity a \n");
		sql.append("  left join activity_clsfn ac on a.activity_id = ac.activity_id \n");
		sql.append(" where ac.activity_clsfn_domain_id = "
				+ DOMAIN_CLSFN_TRANSACTION_NOTE + "\n");
		sql.append("   and ac.activity_type_domain_id = "
				+ DOMAIN_CLSFN_TYPE_TRANSACTION + "\n");
		sql.append("   and ac.object_id = ").append(transactionId).append("\n");
		sql.append("   and a.description like 'Buyer Checkout Message: %'");
		try {
			stmt = pm.getConnection().createStatement();
			rs = stmt.executeQuery(sql.toString());
			if (rs.next()) {
				// Returning here still runs the finally block, so the statement is closed on this
				// path too.
				return true;
			}
		} catch (SQLException e) {
			ExceptionManager.writeToErrorLog(e);
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
			} catch (SQLException e) {
				// Do nothing
			}
		}
		return false;
	}
	
	/**
	 * Works on the caller's statement and does not commit. The insert omits activity_id, so its
	 * value comes from the database rather than a generator.
	 */
	public static void createWebsiteActivity(Statement stmt, int objectID,
			int activityType, int clfsnType, String activityText)
			throws SQLException {
		// Inserts the activity, then links it to the object through an activity_clsfn row
		int activityId = 0;
		ResultSet rs;
		
		String sql = "INSERT into activity(site_id, description) values (10,?)";
		// The prepared statement is created on stmt's own connection, so the LAST_INSERT_ID()
		// query below runs on the same connection as the insert.
		PreparedStatement pstmt = stmt.getConnection().prepareStatement(sql);
		try {
			// The text is bound as a parameter, so it needs no quote escaping, unlike the
			// concatenated inserts elsewhere.
			pstmt.setString(1, activityText);
			pstmt.executeUpdate();
		} finally {
			pstmt.close();
		}
		
		// If no row is returned, activityId stays 0 and is still passed on to
		// createWebsiteActivityClsfn.
		rs = stmt.executeQuery("SELECT LAST_INSERT_ID()");
		 if (rs.next())
			 activityId = rs.getInt(1);  
		 
		 ActivityClsfn.createWebsiteActivityClsfn(stmt, activityId, objectID, activityType, clfsnType);
	}
	
	/**
	 * Keeps one marker activity per site under type 1608 and classification 1750: the first call
	 * inserts it with actioned_on set to now, and later calls only move actioned_on forward.
	 * getReplenishmentReportLastRunTime reads the value back.
	 */
	public void createOrUpdateReplenishmentReportLastRunActivity(int siteId) throws SQLException{
		Statement stmt = null;
		ResultSet rs=null;
		String sql="";
		try{
			stmt=getPersistenceManager().getConnection().createStatement();
			int activityId=0;
			int activityClsfnId = 0;
			
			sql = " select a.activity_id from activity_clsfn ac inner join activity a on ac.activity_id = a.activity_id " +
					" where ac.activity_type_domain_id = " +1608+" and ac.activity_clsfn_domain_id = "+
					1750 +" and a.site_id ="+siteId;
			rs = stmt.executeQuery(sql);
			// If several markers exist for the site, only the first returned one is updated.
			if (rs.next())
				activityId = rs.getInt(1); 
			
			if(activityId <= 0) {
					activityId = AbstractPersistenceObject.getGeneratedId(
							stmt, ID_GENERATOR_NAME);
					activityClsfnId = AbstractPersistenceObject.getGeneratedId(
							stmt, "gen_activity_clsfn_id");
		
					sql = "insert into activity (activity_id,site_id,actioned_on) values ("
							+ activityId
							+ ","
							+ siteId
							+ ",current_timestamp)";
					System.out.println(sql);
					stmt.executeUpdate(sql);
					// object_id is -1 because the marker belongs to the site, which is held in
					// activity.site_id, not to any object.
					sql= "insert into activity_clsfn (activity_clsfn_id,object_id,activity_id,ACTIVITY_TYPE_DOMAIN_ID, ACTIVITY_CLSFN_DOMAIN_ID)\nvalues (" 
						+ activityClsfnId
						+ ",-1,"
						+ activityId
						+ ","
						+ 1608
						+ ","
						+ 1750 + ")";
					System.out.println(sql);
	
					stmt.executeUpdate(sql);
			} else {
				sql = "update activity set actioned_on = current_timestamp where activity_id = "+activityId;
				System.out.println(sql);
				stmt.executeUpdate(sql);
			}
			// Commits the connection directly rather than through the persistence manager, which
			// also commits any other pending work on that connection.
			getPersistenceManager().getConnection().commit();
		}catch(SQLException e){
			e.printStackTrace();
			throw e;
		}finally{
			try{
				if(rs!=null)
					rs.close();
			}catch(SQLException e){
				
			}
			try{
				if(stmt!=null)
					stmt.close();
			}catch(SQLException e){
				
			}
		}
	}
	
	/**
	 * Returns the latest actioned_on of the site's marker row written by
	 * createOrUpdateReplenishmentReportLastRunActivity. SQL errors are printed and rethrown.
	 */
	public Timestamp getReplenishmentReportLastRunTime(int siteId) throws SQLException {
		Statement stmt = null;
		ResultSet rs=null;
		Timestamp date = null;
		try{
			stmt=getPersistenceManager().getConnection().createStatement();
			String sql = " select max(a.actioned_on) from activity_clsfn ac inner join activity a on ac.activity_id = a.activity_id " +
					" where ac.activity_type_domain_id = " +1608+" and ac.activity_clsfn_domain_id ="+
					1750 +" and a.site_id ="+siteId;
	    	rs = stmt.executeQuery(sql);
	    	if(rs.next()){
	    		date = rs.getTimestamp(1);
	    	}
	    	// Default to one day ago when no run has been recorded
	    	if(date == null){
	    		Calendar cal = Calendar.getInstance();
	    		// Calendar.DATE moves back one calendar day, so a call at 10:00 with no recorded
	    		// run returns 10:00 on the previous day.
	    		cal.add(Calendar.DATE, -1);
	    		date = new Timestamp(cal.getTime().getTime());
	    	}
		}catch(SQLException e){
			e.printStackTrace();
			throw e;
		}finally{
			try{
				if(rs!=null)
					rs.close();
			}catch(SQLException e){
				
			}
			try{
				if(stmt!=null)
					stmt.close();
			}catch(SQLException e){
				
			}
		}
		return date;
	}
}
