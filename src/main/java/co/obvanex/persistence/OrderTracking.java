/*
 * Records and queries the status history of an order, one row per status reached, where a status
 * is a type id such as basket created, payment authorised, picked or despatched. Every promote
 * overload ends in the eight-argument promote. That method deletes rows at or above a threshold
 * and inserts the new status, taking the key from the driver on non-Firebird connections and from
 * a Firebird generator otherwise; demote only deletes. The getHighestType methods rank a
 * transaction's rows by the joined domain_data domain_value and return the top one. The static
 * helpers fill in missing intermediate statuses and mark a transaction's lines with a line status.
 */
package co.obvanex.persistence;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Pair;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Vector;

public class OrderTracking extends AbstractPersistenceObject
{

	public static final String TABLE_NAME = "order_tracking";
	/**
	 * Name of the database generator that the Firebird branch of promote and updateTrackingStatus
	 * draw new order_tracking_id values from.
	 */
	public static final String ID_GENERATOR_NAME = "gen_order_tracking_id";

	public static final String ORDER_TRACKING_ID = "order_tracking_id";
	public static final String TRANSACTION_ID = "transaction_id";
	public static final String ORDER_TRACKING_TYPE_DOMAIN_ID = "order_tracking_type_domain_id";
	public static final String TILL_ID = "till_id";
	public static final String UPDATED_ON = "updated_on";
	public static final String CREATED_ON = "created_on";

	public static final int ORDER_TRACKING_TYPES = 100000;

	/**
	 * Status ids are compared numerically: the delete threshold in promote and demote and the gap
	 * filling in updateOrderTrackingStatus both rely on their order, so a status's number decides
	 * where it sits.
	 */
	public static final int TYPE_CREATED_SHOPPING_BASKET = 100110;

	public static final int TYPE_SUBMITTED_FOR_PAYMENT = 100120;

	public static final int TYPE_PAYMENT_AUTHORISED = 100130;

	public static final int TYPE_PAYMENT_CANCELLED = 100135;

	public static final int TYPE_STOCK_ALLOCATED = 100137;

	public static final int TYPE_PICKED = 100140;

	public static final int TYPE_PACKED = 100145;

	public static final int TYPE_GOODS_DESPATCHED = 100146;

	public static final int TYPE_GOODS_RECEIVED = 100147;

	public static final int TYPE_DESPATCHED = 100150;

	/**
	 * Promoting or demoting to this value or higher moves the delete threshold down to
	 * TYPE_DESPATCHED instead of the requested value.
	 */
	public static final int TYPE_CANCELLED = 100160;

	public OrderTracking(PersistenceManager persistenceManager) throws Exception
	{
		super(persistenceManager);
		setTableName(TABLE_NAME);
		setIDGeneratorName(ID_GENERATOR_NAME);

		// In compatibility mode till_id is left out of both the column list and the labels; the
		// non-Firebird insert in promote follows the same flag.
		if (PersistenceManager.website2_40_07CompatibilityMode)
		{
			setColumnList(new String[]{ORDER_TRACKING_ID, TRANSACTION_ID, ORDER_TRACKING_TYPE_DOMAIN_ID, UPDATED_ON, CREATED_ON});

			setColumnLabelsList(new String[]{"Order Tracking Id", "Transaction", "Type", "Updated On", "Created On"});
		}
		else
		{
			setColumnList(new String[]{ORDER_TRACKING_ID, TRANSACTION_ID, ORDER_TRACKING_TYPE_DOMAIN_ID, TILL_ID, UPDATED_ON, CREATED_ON});

			setColumnLabelsList(new String[]{"Order Tracking Id", "Transaction", "Type", "Till", "Updated On", "Created On"});
		}
		setPrimaryKeyColumnName(ORDER_TRACKING_ID);
	}

	/**
	 * Shorthand for no basket row, higher statuses deleted, not a fulfilment centre, and database
	 * timestamps for both dates.
	 */
	public int promote(Connection conn, int transactionId, int orderTrackingTypeDomainId)
			throws Exception
	{
		return promote(conn, transactionId, orderTrackingTypeDomainId, false, true);
	}

	/**
	 * Passes wasOriginallyTillSale false and allowDeleteOfHigherStatuses true, so only the
	 * fulfilment flag differs from the three-argument form.
	 */
	public int promote(Connection conn, int transactionId, int orderTrackingTypeDomainId,
					   boolean isFulfilmentCentre)
			throws Exception
	{
		return promote(conn, transactionId, orderTrackingTypeDomainId, false, true, isFulfilmentCentre);
	}

	public int promote(Connection conn, int transactionId, int orderTrackingTypeDomainId,
					   boolean wasOriginallyTillSale, boolean allowDeleteOfHigherStatuses)
			throws Exception
	{
		return promote(conn, transactionId, orderTrackingTypeDomainId, wasOriginallyTillSale,
				allowDeleteOfHigherStatuses, false);
	}

	/**
	 * Leaves createdOn and updatedOn null, so the Firebird insert writes CURRENT_TIMESTAMP into
	 * both columns.
	 */
	public int promote(Connection conn, int transactionId, int orderTrackingTypeDomainId,
					   boolean wasOriginallyTillSale, boolean allowDeleteOfHigherStatuses,
					   boolean isFulfilmentCentre)
			throws Exception
	{
		return promote(conn, transactionId, orderTrackingTypeDomainId, wasOriginallyTillSale,
				allowDeleteOfHigherStatuses, isFulfilmentCentre, null, null);
	}

	/**
	 * Returns the id of the row inserted for the requested status. On non-Firebird connections
	 * wasOriginallyTillSale, allowDeleteOfHigherStatuses and both dates play no part: higher
	 * statuses are always deleted and the key comes from getGeneratedKeys. isFulfilmentCentre adds
	 * created_by 'fulfil' on both paths.
	 */
	public int promote(Connection conn, int transactionId, int orderTrackingTypeDomainId,
					   boolean wasOriginallyTillSale, boolean allowDeleteOfHigherStatuses,
					   boolean isFulfilmentCentre,
					   Date createdOn, Date updatedOn)
			throws Exception
	{
		int newId = 0;
		Statement stmt = conn.createStatement();
		PreparedStatement pstmt = null;
		String sql = null;
		boolean debug = false;

		try
		{
			Integer tillId = getPersistenceManager().getDefaultTillId();
			if (debug)
				ExceptionManager.writeToAuditLog("Promote 10  : TillId" + tillId);
			// With no default till configured, the row is attributed to
			// Site.DEFAULT_INTERNET_SITE_ID.
			if (tillId == null)
			{
				tillId = Site.DEFAULT_INTERNET_SITE_ID;
			}
			if (!PersistenceManager.isUsingFirebirdDriver(conn))
			{
				// Deletes the requested status and everything numbered above it, so promoting to
				// an existing status replaces that row. Example: TYPE_PICKED 100140 removes
				// 100140, 100145, 100146, 100147, 100150 and 100160. TYPE_CANCELLED 100160 is not
				// below itself, so the threshold drops to 100150, removing despatched and
				// cancelled rows and keeping 100147 and below.
				sql = "delete from " + getTableName() +
						" where " + TRANSACTION_ID + " = " + transactionId +
								  " and " + ORDER_TRACKING_TYPE_DOMAIN_ID + " >= " +
										(orderTrackingTypeDomainId < TYPE_CANCELLED ? orderTrackingTypeDomainId : TYPE_DESPATCHED);
				stmt.executeUpdate(sql);

				if (PersistenceManager.website2_40_07CompatibilityMode)
				{
					// The column list and the values list must stay the same length: both gain
					// created_by only when isFulfilmentCentre is set.
					sql = "insert into " + getTableName() + " (" + TRANSACTION_ID + ","
							+ ORDER_TRACKING_TYPE_DOMAIN_ID
							+ (isFulfilmentCentre ? ",created_by)" : ") ");
					sql += "values (" + transactionId + "," + orderTrackingTypeDomainId
							+ (isFulfilmentCentre ? ",'fulfil')" : ")");
				}
				else
				{
					sql = "insert into " + getTableName() + " (" + TRANSACTION_ID + ","
							+ ORDER_TRACKING_TYPE_DOMAIN_ID + "," + TILL_ID
							+ (isFulfilmentCentre ? ",created_by)" : ") ");
					sql += "values (" + transactionId + "," + orderTrackingTypeDomainId + "," + tillId
							+ (isFulfilmentCentre ? ",'fulfil')" : ")");
				}
				// If several keys come back the loop keeps the last; if none come back newId stays
				// 0.
				stmt.executeUpdate(sql, Statement.RETURN_GENERATED_KEYS);

				ResultSet rs1 = stmt.getGeneratedKeys();

				while (rs1.next())
				{
					newId = rs1.getInt(1);
				}

				return newId;
			}
			else
			{
				// Only this path honours allowDeleteOfHigherStatuses; with false, rows above the
				// new status stay and the new row is added alongside them.
				if (allowDeleteOfHigherStatuses)
				{
					sql = "delete from " + getTableName() +
							" where " + TRANSACTION_ID + " = " + transactionId +
									  " and " + ORDER_TRACKING_TYPE_DOMAIN_ID + " >= " +
											(orderTrackingTypeDomainId < TYPE_CANCELLED ? orderTrackingTypeDomainId : TYPE_DESPATCHED);
					stmt.executeUpdate(sql);
				}
				// For a sale first made at a till, a basket-created row with its own generator id
				// goes in ahead of the requested status, using the same till, dates and created_by
				// choice.
				if (wasOriginallyTillSale)
				{
					ResultSet rs;
					// Advances the generator by 1 through the one-row RDB$database table, giving a
					// fresh id that the insert then names explicitly.
					sql = "SELECT gen_id(" + getIDGeneratorName() + ",1) FROM RDB$database";
					rs = stmt.executeQuery(sql);
					if (rs.next())
					{
						newId = rs.getInt(1);
					}
					sql = "insert into " + getTableName() + " (" + ORDER_TRACKING_ID + "," + TRANSACTION_ID + ","
							+ ORDER_TRACKING_TYPE_DOMAIN_ID + "," + TILL_ID + ",created_on,updated_on"
							+ (isFulfilmentCentre ? ",created_by)" : ") ");
					sql += "values (" + newId + "," + transactionId + "," + TYPE_CREATED_SHOPPING_BASKET + "," + tillId
							+ ","
							+ (createdOn != null ? "?" : "CURRENT_TIMESTAMP") + ","
							+ (updatedOn != null ? "?" : "CURRENT_TIMESTAMP")
							+ (isFulfilmentCentre ? ",'fulfil')" : ")");

					pstmt = conn.prepareStatement(sql);
					// Placeholders are numbered in order, created_on first, for the dates supplied.
					int basketParamIndex = 1;
					if (createdOn != null)
					{
						pstmt.setTimestamp(basketParamIndex++, new Timestamp(createdOn.getTime()));
					}
					if (updatedOn != null)
					{
						// The index is 2 when createdOn was bound and 1 when only updatedOn was
						// given, matching the single ? left in the SQL.
						pstmt.setTimestamp(basketParamIndex, new Timestamp(updatedOn.getTime()));
					}

					pstmt.executeUpdate();
					try
					{
						// Closed here because pstmt is reassigned below and the finally block only
						// closes the last statement it holds.
						pstmt.close();
					}
					catch (Exception ignore)
					{
					}
				}
				ResultSet rs;

				// A second generator call gives the requested-status row an id distinct from the
				// basket row's; this is the id returned.
				sql = "SELECT gen_id(" + getIDGeneratorName() + ",1) FROM RDB$database";

				rs = stmt.executeQuery(sql);
				if (rs.next())
				{
					newId = rs.getInt(1);
				}
				// Unlike the non-Firebird path, till_id is written here whatever the compatibility
				// flag says.
				sql = "insert into " + getTableName() +
						" (" + ORDER_TRACKING_ID + "," + TRANSACTION_ID + ","
						+ ORDER_TRACKING_TYPE_DOMAIN_ID + "," + TILL_ID + ",created_on,updated_on"
						+ (isFulfilmentCentre ? ",created_by)" : ") ");
				sql += "values (" + newId + "," + transactionId + "," + orderTrackingTypeDomainId + "," + tillId + ","
						+ (createdOn != null ? "?" : "CURRENT_TIMESTAMP") + ","
						+ (updatedOn != null ? "?" : "CURRENT_TIMESTAMP")
						+ (isFulfilmentCentre ? ",'fulfil')" : ")");

				if (debug)
					ExceptionManager.writeToAuditLog("Promote 20  : TillId" + sql);

				System.out.println("createdOn: " + createdOn + "    sql3422ssd: " + sql);

				pstmt = conn.prepareStatement(sql);
				// Example: with both dates set the SQL ends in ?,? with createdOn at 1 and
				// updatedOn at 2. With createdOn null it ends in CURRENT_TIMESTAMP,? and updatedOn
				// binds at 1.
				int paramIndex = 1;
				if (createdOn != null)
				{
					pstmt.setTimestamp(paramIndex++, new Timestamp(createdOn.getTime()));
				}
				if (updatedOn != null)
				{
					pstmt.setTimestamp(paramIndex, new Timestamp(updatedOn.getTime()));
				}

				pstmt.executeUpdate();

			}
		}
		finally
		{
			// Close failures are swallowed so they do not replace an exception thrown from the try
			// block.
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (Exception ignore)
				{
				}
			}
			if (pstmt != null)
			{
				try
				{
					pstmt.close();
				}
				catch (Exception ignore)
				{
				}
			}

		}
		return newId;
	}

	/**
	 * Removes the given status and all higher ones for the transaction, using the same threshold
	 * as promote, and inserts nothing. Example: demote to TYPE_PACKED 100145 leaves picked
	 * (100140) as the newest row if one exists. Both driver branches run the same delete.
	 */
	public void demote(Connection conn, int transactionId, int orderTrackingTypeDomainId)
			throws Exception
	{


		String sql;
		Statement stmt = conn.createStatement();

		try
		{
			if (PersistenceManager.isUsingFirebirdDriver(conn))
			{
				sql = "delete from " + getTableName() +
						" where " + TRANSACTION_ID + " = " + transactionId +
								  " and " + ORDER_TRACKING_TYPE_DOMAIN_ID + " >= " +
										(orderTrackingTypeDomainId < TYPE_CANCELLED ? orderTrackingTypeDomainId : TYPE_DESPATCHED);

				stmt.executeUpdate(sql);
			}
			else
			{
				sql = "delete from " + getTableName() +
						" where " + TRANSACTION_ID + " = " + transactionId +
								  " and " + ORDER_TRACKING_TYPE_DOMAIN_ID + " >= " +
										(orderTrackingTypeDomainId < TYPE_CANCELLED ? orderTrackingTypeDomainId : TYPE_DESPATCHED);

				stmt.executeUpdate(sql);
			}
		}
		finally
		{
			if (stmt != null)
			{
				stmt.close();
			}
		}

	}

	public Pair getHighestType(int transactionId) throws SQLException
	{

		// Runs on the persistence manager's connection, which this method does not close.
		return getHighestType(getPersistenceManager().getConnection(), transactionId);

	}

	public Pair getHighestType(Connection conn, int transactionId) throws SQLException
	{

		// Transaction id 0 returns null without querying.
		if (transactionId == 0)
		{
			return null;
		}
		Pair highestType = null;
		String sql;
		Statement stmt = conn.createStatement();

		try
		{
			// The ranking uses domain_data.domain_value, not the status id, and only the first row
			// is read. The Pair holds the domain id and its description; with no rows the result
			// stays null.
			sql = "select d.domain_id,d.domain_description,d.domain_value from "
					+ "order_tracking ot, domain_data d where "
					+ "d.domain_id = ot.order_tracking_type_domain_id and "
					+ "ot.transaction_id = " + transactionId
					+ " ORDER BY d."
					+ "domain_value" + " desc";

			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next())
			{
				highestType = new Pair(new Integer(rs.getInt(1)), rs.getString(2));
			}
		}
		finally
		{
			stmt.close();
		}
		return highestType;

	}

		/**
		 * Counts only rows updated after the channel's last_successful_feed_date. The Pair holds
		 * the domain id and that row's updated_on, read with getDate; the result is null when
		 * nothing changed since the last feed.
		 */
		public Pair getHighestType(int transactionId,int channelId) throws SQLException
	{

		Pair highestType = null;

		Statement stmt = getPersistenceManager().getConnection().createStatement();

		try
		{
			String sql = "select d.domain_id,ot.updated_on,d.domain_value from "
					+ "order_tracking ot, domain_data d, "+Channel.TABLE_NAME+" c where "
					+ "d."+"domain_id"+" = ot."+ORDER_TRACKING_TYPE_DOMAIN_ID+" and "
					+ "ot."+TRANSACTION_ID+" = " + transactionId
					+ " and c.channel_id = "+channelId+" and ot.updated_on > c.last_successful_feed_date ORDER BY d."
					+ "domain_value" + " desc";

			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next())
			{
				highestType = new Pair(new Integer(rs.getInt(1)), rs.getDate(2));
			}
		}
		finally
		{
			stmt.close();
		}
		return highestType;

	}

	/**
	 * Resolves the payment to its transaction first; an unknown payment id leaves transactionId 0,
	 * so null is returned without a second query.
	 */
	public Pair getHighestTypeForTransPayment(Connection conn, int transactionPaymentId) throws SQLException
	{

		Pair highestType = null;
		String sql;
		Statement stmt = conn.createStatement();
		try
		{
			int transactionId = 0;
			sql = "select tp.transaction_id from transaction_payment tp where tp.transaction_payment_id = "
					+ transactionPaymentId;

			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next())
			{
				transactionId = rs.getInt(1);
			}
			if (transactionId > 0)
			{
				sql = "select d.domain_id,d.domain_description,d.domain_value from "
						+ "order_tracking ot, domain_data d where "
						+ "d.domain_id = ot.order_tracking_type_domain_id and "
						+ "ot.transaction_id = " + transactionId
						+ " ORDER BY d."
						+ "domain_value" + " desc";

				// Re-executing on the same Statement closes the first ResultSet, whose value has
				// already been read.
				rs = stmt.executeQuery(sql);
				if (rs.next())
				{
					highestType = new Pair(new Integer(rs.getInt(1)), rs.getString(2));
				}
			}
		}
		finally
		{
			stmt.close();
		}
		return highestType;
	}

	public static void updateOrderTrackingStatus(PersistenceManager pm, int transactionId, int tillId)
			throws Exception
	{
		// Defaults the target status to TYPE_PAYMENT_AUTHORISED.
		int orderStatusDomainId = OrderTracking.TYPE_PAYMENT_AUTHORISED;
		updateOrderTrackingStatus(pm, transactionId, tillId, orderStatusDomainId);
	}

	/**
	 * Inserts a new order tracking row of the given type and returns its id.
	 */

	public static int updateTrackingStatus(PersistenceManager pm, Statement stmt, int transactionId,
										   int orderTrackingTypeDomainId) throws SQLException
	{
		// The id is drawn before the insert so it can be written explicitly and returned. The till
		// comes from pm.getTillId(), and the caller's Statement is reused and left open.
		int newOrderTrackingId = getGeneratedId(stmt, OrderTracking.ID_GENERATOR_NAME);
		String sql = "insert into " + OrderTracking.TABLE_NAME + " " +
				" (" + OrderTracking.ORDER_TRACKING_ID + "," +
				OrderTracking.TRANSACTION_ID + "," +
				OrderTracking.ORDER_TRACKING_TYPE_DOMAIN_ID + "," +
				OrderTracking.TILL_ID +
				") " +
				" values " +
				" (" + newOrderTrackingId + "," +
				transactionId + "," +
				orderTrackingTypeDomainId + "," +
				pm.getTillId() + ") ";

		stmt.executeUpdate(sql);
		return newOrderTrackingId;
	}

	public static void updateOrderTrackingStatus(PersistenceManager pm, int transactionId, int tillId,
												 int orderStatusDomainId) throws Exception
	{
		Statement stmt = null;

		try
		{
			// With existing rows, promote replaces the higher statuses with the new one;
			// otherwise the intermediate statuses are inserted before the requested one.
			if (pm.getTransaction().hasOrderTrackingRows(transactionId))
			{
				// This is the three-argument promote: higher statuses deleted, no basket row, no
				// fulfilment flag.
				pm.getOrderTracking().promote(pm.getConnection(), transactionId, orderStatusDomainId);
			}
			else
			{
				stmt = pm.getConnection().createStatement();

				// Strict comparisons skip any step equal to the target, so the target is never
				// inserted twice. Example: TYPE_PICKED 100140 inserts 100110, 100120, 100130, then
				// 100140. TYPE_SUBMITTED_FOR_PAYMENT inserts 100110 then 100120, and
				// TYPE_CREATED_SHOPPING_BASKET inserts only itself.
				if (OrderTracking.TYPE_CREATED_SHOPPING_BASKET < orderStatusDomainId)
				{
					updateTrackingStatus(pm, stmt, transactionId, TYPE_CREATED_SHOPPING_BASKET);
				}

				if (OrderTracking.TYPE_SUBMITTED_FOR_PAYMENT < orderStatusDomainId)
				{
					updateTrackingStatus(pm, stmt, transactionId, TYPE_SUBMITTED_FOR_PAYMENT);
				}

				if (OrderTracking.TYPE_PAYMENT_AUTHORISED < orderStatusDomainId)
				{
					updateTrackingStatus(pm, stmt, transactionId, TYPE_PAYMENT_AUTHORISED);
				}

				updateTrackingStatus(pm, stmt, transactionId, orderStatusDomainId);
			}
		}
		catch (Exception e)
		{
			// Prints the stack trace and rethrows the same exception, so callers still see the
			// failure.
			e.printStackTrace();
			throw (e);
		}
		finally
		{
			if (stmt != null)
			{
				stmt.close();
			}
		}
	}

	/**
	 * Sets every line of the transaction to line status type 5910 for the given site. It inserts a
	 * transaction_line_status row where none matches the line, article and quantity, updates the
	 * match otherwise, then commits through pm.
	 */
	public static void updateTransactionLineStatus(PersistenceManager pm, int newTransactionId, int siteId) throws SQLException
	{
		Statement stmt = null;
		ResultSet rs = null;
		PreparedStatement pstmt = null;

		// Grouping on all three selected columns collapses identical rows into one.
		String sql = "select transaction_line_id, vendor_article_id, quantity  from transaction_line tl " +
				" where tl.transaction_id = " + newTransactionId +
				" " +
				" group by transaction_line_id, vendor_article_id, quantity";
		try
		{
			stmt = pm.getConnection().createStatement();
			rs = stmt.executeQuery(sql);

			// Rows are copied out first because the same Statement runs the per-line queries, and
			// executing it again closes this ResultSet.
			Vector<Vector<Integer>> vec = new Vector<Vector<Integer>>();
			while (rs.next())
			{
				Vector<Integer> intVec = new Vector<Integer>();

				int transaction_line_id = rs.getInt(1);
				int vendor_article_id = rs.getInt(2);
				int quantity = rs.getInt(3);

				intVec.add(transaction_line_id);
				intVec.add(vendor_article_id);
				intVec.add(quantity);

				vec.add(intVec);
			}

			if (vec.size() != 0)
			{
				// Taken once before the loop, so every row inserted or updated in this call gets
				// the same date.
				java.sql.Date date = new java.sql.Date(new Date().getTime());
				for (Vector<Integer> intVec : vec)
				{
					boolean existed = false;

					int transaction_line_status_id = 0;

					sql = "select transaction_line_status_id from transaction_line_status\n" +
							" where transaction_line_id=" + intVec.elementAt(0) + "\n" +
							"   and " + "vendor_article_id" + "=" + intVec.elementAt(1) + "\n" +
							"   and " + "quantity" + "=" + intVec.elementAt(2);

					rs = stmt.executeQuery(sql);
					// If several status rows match, the last one read is the one updated.
					while (rs.next())
					{
						existed = true;
						transaction_line_status_id = rs.getInt(1);
					}
					if (!existed)
					{
						// The new id comes from the gen_transaction_line_status_id generator
						// before the insert names it.
						int newTransactionLineStatusId = getGeneratedId(stmt, "gen_transaction_line_status_id");
						sql = "insert into " + "transaction_line_status" +
								" (" + "transaction_line_status_id" + "," +
								"transaction_line_id" + "," +
								"vendor_article_id" + "," +
								"tran_line_status_type_domain_id" + "," +
								"site_id" + ","
								+ "quantity" + ", "
								+ "updated_on" + ", "
								+ "created_on" + ", "
								+ "created_by"
								+ ")\n" +
								"values (" + newTransactionLineStatusId + "," +
								intVec.elementAt(0) + "," +
								intVec.elementAt(1) + "," +
								5910 + "," +
								siteId + "," +
								intVec.elementAt(2) +
								",?,?, 'system')";

						pstmt = pm.getConnection().prepareStatement(sql);
						pstmt.setDate(1, date);
						pstmt.setDate(2, date);
						pstmt.execute();
						pstmt.close();
					} else
					{
						sql = "update " + "transaction_line_status" + "\n" +
								"   set " + "tran_line_status_type_domain_id" + " = 5910,\n" +
								"       " + "updated_on" + " = ? where "+ "transaction_line_status_id"+"=" + transaction_line_status_id;
						pstmt = pm.getConnection().prepareStatement(sql);
						pstmt.setDate(1, date);
						pstmt.execute();
						pstmt.close();
					}
				}
			}

			// Commits even when the transaction has no lines.
			pm.commit();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			ExceptionManager.writeToErrorLog(e);

			// Writes the exception to the error log and rethrows it; the finally block still
			// closes the statements.
			throw e;
		}
		finally
		{
			// The prepared statement is normally already closed inside the loop; close failures
			// here are ignored.
			try
			{
				if (stmt != null)
				{
					stmt.close();
					stmt = null;
				}
				if (pstmt != null){
					pstmt.close();
					pstmt = null;
				}
			}
			catch (SQLException e)
			{

			}
		}

	}
}
