/*
 * Per-user flight deck state: a date range, a sales overlay, the company name and one cached JDBC
 * connection. companyName must be set before the first getConnection call, because it names the
 * database that FlightDeckUtils opens.
 */
package co.obvanex.model.website.flightdeck;

import co.obvanex.model.website.UserSession;

import java.sql.Connection;
import java.sql.Date;
import java.sql.Statement;

public class FlightDeckSession
{
	UserSession userSession;
	
	Date fromDate = null;	
	Date toDate = null;
	String salesOverlay = null;
	String companyName = null;
	
	Connection conn = null;
	
	public FlightDeckSession()
	{
	}
	
	public void initialise(UserSession userSession)
	{
		this.userSession = userSession;
	}
	
	public UserSession getUserSession()
	{
		return userSession;
	}
	
	public void setUserSession(UserSession userSession)
	{
		this.userSession = userSession;
	}
	
	public Date getFromDate()
	{
		return fromDate;
	}

	public void setFromDate(Date fromDate)
	{
		this.fromDate = fromDate;
	}

	public Date getToDate()
	{
		return toDate;
	}

	public void setToDate(Date toDate)
	{
		this.toDate = toDate;
	}

	public String getCompanyName()
	{
		return companyName;
	}

	public void setCompanyName(String companyName)
	{
		this.companyName = companyName;
	}
	
	/**
	 * Reuses the cached connection after probing it with a one-row query; if the probe fails, the
	 * connection is closed and dropped. When none is left, a new head-office connection is opened
	 * for companyName, and any failure is rethrown as a plain Exception carrying only the cause's
	 * message.
	 */
	public Connection getConnection() throws Exception
	{
		if (conn != null)
		{
			Statement stmt = null;
			try
			{
				String sqlTest = "select 1 from domain_data where domain_id = 1";
				stmt = conn.createStatement();
				stmt.executeQuery(sqlTest);
				// When autocommit is off, committing ends the transaction the probe opened, so the
				// check leaves nothing pending on the shared connection.
				if (!conn.getAutoCommit())
					conn.commit();
			}
			catch (Exception ee)
			{
				try {conn.close();} catch (Exception ce) {}
				conn = null;
			}
			finally
			{
				try {stmt.close();} catch (Exception ere) {}
			}		
		}
		
		if (conn == null)
		{
			try
			{
				conn = FlightDeckUtils.getConnection(companyName, true);
			}
			catch (Exception ee)
			{
				throw new Exception("Cannot connect to the Flight Deck database. Reason: " + ee.getMessage());
			}
		}
		
		return conn;
	}
	
	public void closeConnection()
	{
		FlightDeckUtils.closeConnection(conn);
		// Clearing the field makes the next getConnection open a new connection instead of probing
		// a closed one.
		conn = null;
	}

	public String getSalesOverlay()
	{
		return salesOverlay;
	}

	public void setSalesOverlay(String salesOverlay)
	{
		this.salesOverlay = salesOverlay;
	}
}
