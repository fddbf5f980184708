package co.obvanex.persistence.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Get prepared statements for use by repository classes. If necessary, an object
 * of DebuggableStatement will be returned rather than a PreparedStatement. This
 * allows statements to be easily debugged in the repository classes.
 * @see DebuggableStatement
 *
 */

public class StatementFactory {

	/**
	 * These process-wide defaults are shared by every caller. Changing them affects all later
	 * getStatement calls that omit the argument.
	 */
	private static DebugLevel defaultDebug = DebugLevel.OFF;

	private static SqlFormatter defaultFormatter = new DefaultSqlFormatter();

	/**
	 * Get a DebuggableStatement containing the supplied preparedStatementString for use by
	 * repository class, or a plain PreparedStatement when debug is DebugLevel.OFF
	 * @see DebuggableStatement
	 * @param con Connection
	 * @param preparedStatementString String
	 * @param formatter SqlFormatter
	 * @param debug DebugLevel
	 * @return PreparedStatment
	 * @throws SQLException
	 */
	public static PreparedStatement getStatement(Connection con, String preparedStatementString, SqlFormatter formatter, DebugLevel debug) throws SQLException {
		// Checked before the debug level, so a null connection fails the same way with or without
		// debugging.
		if (con == null) {
			throw new SQLException("Connection passed to StatementFactory is null");
		}
		// Any level other than OFF wraps the statement in a DebuggableStatement. With OFF, the
		// formatter is ignored.
		if (debug != DebugLevel.OFF) {
			return new DebuggableStatement(con, preparedStatementString, formatter, debug);
		} else {
			return con.prepareStatement(preparedStatementString);
		}
	}

	/**
	 * Get a DebuggableStatement containing the supplied preparedStatementString for use by
	 * repository class. Will use DebugLevel.OFF unless an alternative level is
	 * specified in the setDefaultDebug(DebugLevel) method.
	 * @param con Connection
	 * @param preparedStatementString String
	 * @param formatter SqlFormatter
	 * @return PreparedStatement
	 * @throws SQLException
	 */
	public static PreparedStatement getStatement(Connection con, String preparedStatementString, SqlFormatter formatter) throws SQLException {
		// Reads the default at call time, so a later setDefaultDebug does not change statements
		// already returned.
		return StatementFactory.getStatement(con, preparedStatementString, formatter, defaultDebug);
	}

	/**
	 * Get a DebuggableStatement containing the supplied preparedStatementString for use by
	 * repository class. Will use DefaultSqlFormatter unless an alternative formatter is
	 * specified in the setDefaultFormatter method.
	 * @param con Connection
	 * @param preparedStatementString String
	 * @param debug DebugLevel
	 * @return PreparedStatement
	 * @throws SQLException
	 */
	public static PreparedStatement getStatement(Connection con, String preparedStatementString, DebugLevel debug) throws SQLException {
		return StatementFactory.getStatement(con, preparedStatementString, defaultFormatter, debug);
	}

	/**
	 * Get a debuggable PreparedStatment containing the supplied preparedStatementString or a PreparedStatement
	 * for use by repository class. Will use DefaultSqlFormatter unless an alternative formatter is
	 * specified in the setDefaultFormatter(SqlFormatter) method and
	 * DebugLevel.OFF unless an alternative level is specified in the
	 * setDefaultDebug(DebugLevel) method.
	 * @param con Connection
	 * @param preparedStatementString String
	 * @return PreparedStatement
	 * @throws SQLException
	 */
	public static PreparedStatement getStatement(Connection con, String preparedStatementString) throws SQLException {
		return StatementFactory.getStatement(con, preparedStatementString, defaultFormatter, defaultDebug);
	}

	/**
	 * Set the default debugging level
	 * @param debug DebugLevel
	 */
	public static void setDefaultDebug(DebugLevel debug) {
		// Applies only to getStatement calls made after this; statements already created keep
		// their level.
		defaultDebug = debug;
	}

	/**
	 * Set the default formatter
	 * @param formatter SqlFormatter
	 */
	public static void setDefaultFormatter(SqlFormatter formatter) {
		// Applies only to getStatement calls made after this; the formatter instance is shared by
		// all of them.
		defaultFormatter = formatter;
	}

}
