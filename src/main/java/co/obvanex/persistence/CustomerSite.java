package co.obvanex.persistence;

import co.obvanex.model.utils.ExceptionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Loyalty points of each customer at each site (table customer_site). A customer's balance is the
 * sum over the sites. The scheme's settings are domain values among the global till settings:
 * points earned per unit of currency spent, the points that buy a voucher, and the points worth
 * one unit of currency when a voucher is redeemed. They are read once, when this is built.
 */
public class CustomerSite extends AbstractPersistenceObject
{
	public static final String TABLE_NAME = "customer_site";
	public static final String ID_GENERATOR_NAME = "gen_customer_site_id";
	public static final String CUSTOMER_SITE_ID = "customer_site_id";
	public static final String CUSTOMER_ID = "customer_id";
	public static final String SITE_ID = "site_id";
	public static final String LOYALTY_POINTS = "loyalty_points";

	public static final int LOYALTY_POINTS_PER_UNIT_SPENT = 7807;
	public static final int LOYALTY_POINTS_TO_GENERATE_VOUCHER = 7808;
	public static final int LOYALTY_POINTS_VALUE_ON_REDEEM = 7809;

	private float pointsPerUnitSpent = 0;
	private long pointsToGenerateVoucher = 0;
	private int pointsValueOnRedeem = 0;

	public CustomerSite(PersistenceManager persistenceManager) throws Exception
	{
		this(persistenceManager.getConnection(), persistenceManager);
	}

	/**
	 * The settings are read through conn, which stays open for the caller.
	 */
	public CustomerSite(Connection conn, PersistenceManager persistenceManager) throws Exception
	{
		super(persistenceManager);

		setTableName(TABLE_NAME);
		setIDGeneratorName(ID_GENERATOR_NAME);
		setColumnList(new String[] {CUSTOMER_SITE_ID, CUSTOMER_ID, SITE_ID, LOYALTY_POINTS});
		setColumnLabelsList(new String[] {"Customer Site Id", "Customer", "Site", "Loyalty Points"});
		setPrimaryKeyColumnName(CUSTOMER_SITE_ID);

		try
		{
			pointsPerUnitSpent = Domain.getDomainValue(conn, LOYALTY_POINTS_PER_UNIT_SPENT);
			pointsToGenerateVoucher = (long) Domain.getDomainValue(conn, LOYALTY_POINTS_TO_GENERATE_VOUCHER);
			pointsValueOnRedeem = (int) Domain.getDomainValue(conn, LOYALTY_POINTS_VALUE_ON_REDEEM);
		}
		catch (SQLException e)
		{
			ExceptionManager.writeToErrorLog(e);
		}
	}

	/**
	 * Points earned by spending amount; a negative amount gives negative points.
	 */
	public long getPoints(float amount)
	{
		return (long) (amount * pointsPerUnitSpent);
	}

	public long getPointsToGenerateVoucher()
	{
		return pointsToGenerateVoucher;
	}

	public int getPointsValueOnRedeem()
	{
		return pointsValueOnRedeem;
	}

	/**
	 * Points a sale of saleValue would earn, read from the current setting.
	 */
	public static long getLoyaltyPointsValueOfSale(Connection conn, double saleValue) throws SQLException
	{
		return (long) (saleValue * Domain.getDomainValue(conn, LOYALTY_POINTS_PER_UNIT_SPENT));
	}

	public long getCurrentPointsBalance(int customerId) throws SQLException
	{
		return getCurrentPointsBalance(getPersistenceManager().getConnection(), customerId);
	}

	public long getCurrentPointsBalance(Connection conn, int customerId) throws SQLException
	{
		long balance = 0;
		PreparedStatement ps = conn.prepareStatement("select sum(" + LOYALTY_POINTS + ") from " + TABLE_NAME + " where " + CUSTOMER_ID + " = ?");
		try
		{
			ps.setInt(1, customerId);
			ResultSet rs = ps.executeQuery();
			if (rs.next())
			{
				balance = rs.getLong(1);
			}
		}
		finally
		{
			ps.close();
		}
		return balance;
	}

	/**
	 * Adds the points earned by spending amount.
	 */
	public void incrementLoyaltyPoints(Connection conn, int customerId, int siteId, float amount) throws SQLException
	{
		incrementLoyaltyPoints(conn, customerId, siteId, getPoints(amount));
	}

	/**
	 * Adds points (taken away when negative) to the customer's row for the site, creating the row
	 * on first use. The caller commits.
	 */
	public void incrementLoyaltyPoints(Connection conn, int customerId, int siteId, long points) throws SQLException
	{
		if (points == 0)
		{
			return;
		}
		PreparedStatement ps = conn.prepareStatement("update " + TABLE_NAME + " set " + LOYALTY_POINTS + " = " + LOYALTY_POINTS + " + ?, updated_on = CURRENT_TIMESTAMP"
				+ " where " + CUSTOMER_ID + " = ? and " + SITE_ID + " = ?");
		try
		{
			ps.setLong(1, points);
			ps.setInt(2, customerId);
			ps.setInt(3, siteId);
			if (ps.executeUpdate() > 0)
			{
				return;
			}
			ps.close();
			if (PersistenceManager.isUsingFirebirdDriver(conn))
			{
				Statement stmt = conn.createStatement();
				int customerSiteId;
				try
				{
					customerSiteId = getGeneratedId(stmt, ID_GENERATOR_NAME);
				}
				finally
				{
					stmt.close();
				}
				ps = conn.prepareStatement("insert into " + TABLE_NAME + " (" + CUSTOMER_SITE_ID + ", " + CUSTOMER_ID + ", " + SITE_ID + ", " + LOYALTY_POINTS
						+ ", created_on, updated_on) values (?, ?, ?, ?, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)");
				ps.setInt(1, customerSiteId);
				ps.setInt(2, customerId);
				ps.setInt(3, siteId);
				ps.setLong(4, points);
			}
			else
			{
				ps = conn.prepareStatement("insert into " + TABLE_NAME + " (" + CUSTOMER_ID + ", " + SITE_ID + ", " + LOYALTY_POINTS
						+ ", created_on, updated_on) values (?, ?, ?, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)");
				ps.setInt(1, customerId);
				ps.setInt(2, siteId);
				ps.setLong(3, points);
			}
			ps.executeUpdate();
		}
		finally
		{
			ps.close();
		}
	}

}
