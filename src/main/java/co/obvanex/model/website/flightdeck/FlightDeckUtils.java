package co.obvanex.model.website.flightdeck;

import co.obvanex.model.utils.Pair;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Static helpers for Firebird connections to a company's database and for date range strings.
 */
public class FlightDeckUtils
{
	private static String CONNECT_HEAD_OFFICE_LOCATION = "dbhost-a.example/3055";
	// -Dir.ws.fb.live names the live Firebird server (README, Web services), as for the sync service
	private static String LIVE_DATABASE_LOCATION = System.getProperty("ir.ws.fb.live", "dbhost-b.example") + "/3050";
	
	public static Connection getConnection(String companyName, boolean connectHeadOffice) throws Exception
	{
		return getConnection(companyName, connectHeadOffice, "sysdba");
	}
	
	/**
	 * Head office uses its host with a drive-letter path, and live uses its host with a Unix path.
	 * Both open <companyName>.fdb. The connection is returned in auto-commit mode, and any failure
	 * is rethrown unchanged.
	 */
	public static Connection getConnection(String companyName, boolean connectHeadOffice, String userName) throws Exception
	{
		String dbURL = "";
		
		if (connectHeadOffice)
		{
			dbURL = "jdbc:firebirdsql:" + CONNECT_HEAD_OFFICE_LOCATION + ":C:/home/datastor/web/" + companyName + ".fdb";
		}
		else
		{
			dbURL = "jdbc:firebirdsql:" + LIVE_DATABASE_LOCATION + ":" + System.getProperty("ir.ws.hostdb.dir", "/home/datastor/web/") + companyName + ".fdb";
		}
		
		String driver = "org.firebirdsql.jdbc.FBDriver";
		String password = System.getProperty("ir.ws.hostdb.password", "DB_PASSWORD_PLACEHOLDER");
		
		Connection conn = null;
		
		try
		{ 
			// Loads the Firebird driver class so DriverManager can resolve the jdbc:firebirdsql
			// URL.
			Class.forName(driver).newInstance();
			conn = DriverManager.getConnection(dbURL, userName, password);
			
			conn.setAutoCommit(true);
		}
		catch (Exception ee)
		{
			throw ee;
		}

		return conn;
	}
	
	/**
	 * conn must not be null. Only SQLException is swallowed.
	 */
	public static void closeConnection(Connection conn)
	{
		try {conn.close();} 
		catch (SQLException e) {}
	}
	
	/**
	 * Returns (from, to) as dd/MM/yyyy strings. To is today, and from is the 1st of the month N
	 * months back. N=0 gives the 1st of this month to today; N=2 on the 15th gives the 1st of two
	 * months earlier, crossing year ends.
	 */
	public static Pair getStartDates(int startNumMonthsBack)
	{
		// Define a date format
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

		// Create a calendar object with today's date
		GregorianCalendar cal = new GregorianCalendar();

		// Get today's date
		String dateTo = sdf.format(cal.getTime());
		
		// Subtract the requested number of months from today's date
		cal.add(Calendar.MONTH, startNumMonthsBack * -1);
		
		// Set the date to the first day of the month
		cal.set(Calendar.DAY_OF_MONTH, 1);
		// Get the first day of that month
		String dateFrom = sdf.format(cal.getTime());

		return new Pair(dateFrom, dateTo);
	}
	
	public static String getStartFromDate(int startNumMonthsBack)
	{
		Pair startDates = FlightDeckUtils.getStartDates(startNumMonthsBack);
		return (String)startDates.get(0);
	}
	
	/**
	 * The to-date is today for any N, so 0 is passed.
	 */
	public static String getStartToDate()
	{
		Pair startDates = FlightDeckUtils.getStartDates(0);
		return (String)startDates.get(1);
	}
}
