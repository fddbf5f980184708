/*
 * Runs a single SQL statement against a Firebird database over JDBC, and checks how a single byte
 * decodes under several charsets, logging results through TaskManager. executeSql opens a new
 * connection through getDbConnection for each call, then executes the statement, commits and
 * closes the connection. symbolTest builds a text report from econding calls and logs it together
 * with the JVM default encoding.
 */
package co.obvanex.model.dataexchange.service;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class ServiceTest {
	
	/**
	 * Returns the same sql string on success and null when connecting or executing fails; failures
	 * are logged, not thrown. The statement is closed before the connection in finally, and each
	 * close swallows its own exception so the second close still runs.
	 */
	public static String executeSql(String sql) {
		try {
			String serverUrl = "fbdata.host.example";
			Connection conn = getDbConnection(serverUrl);
			Statement stmtStatement = conn.createStatement();
			try {
				stmtStatement.execute(sql);
				// getDbConnection switches auto-commit off, so the statement's work has to be
				// committed explicitly here.
				conn.commit();
			} finally {
				try {
					stmtStatement.close();
				} catch (Exception e) {
				}
				try {
					conn.close();
				} catch (Exception e) {
				}
			}
			return sql;
		} catch (HostDatabaseNotExistException e) {
			TaskManager.writeToLog(e);
		} catch (SQLException e) {
			TaskManager.writeToLog(e);
		}
		return null;
	}
	
	/**
	 * Loads the Firebird JDBC driver by class name and connects with user, password and charset
	 * properties, returning the connection with auto-commit off. Any failure, whether a missing
	 * driver or a refused login, becomes HostDatabaseNotExistException, so callers never see the
	 * underlying cause.
	 */
	public static Connection getDbConnection(String serverUrl) throws HostDatabaseNotExistException {
		Connection connection = null;
		// Constant false, so every debug log call below is skipped.
		final boolean debug = false;

		if (debug)
			TaskManager.writeToLog("connectToInternetHostDB: 10");

		try {
		      
			// Check the Login timeout
			if (DriverManager.getLoginTimeout() == 0) {
				// DriverManager treats zero as no limit, so a 10-second timeout is set only when
				// none was configured; the setting is JVM-wide.
				DriverManager.setLoginTimeout(10);
			}
		} catch (Exception e) {
		}

		try {
			

			String dbDriver = "org.firebirdsql.jdbc.FBDriver";
			if (debug)	TaskManager.writeToLog("connectToInternetHostDB: 20");		
			// The server part is host/port, and the database file path follows the colon.
			String dbFullURL = "jdbc:firebirdsql:" + serverUrl + "/3050:/home/dbuser/data/exchange.fdb";
			String dbUserName = "SYSDBA"; 
			String dbPassword = "YOUR_DB_PASSWORD"; 
			if (debug)
				TaskManager.writeToLog("connectToInternetHostDB: 30");

			Class.forName(dbDriver).newInstance();

			Properties props = new Properties();
			props.put("user", "sysdba");	
			props.put("password", dbPassword);
			// Both connection character-set properties name WIN1252, the same code page symbolTest
			// decodes as CP1252.
			props.put("charset", "WIN1252");
			props.put("lc_ctype", "WIN1252");
			connection = DriverManager.getConnection(dbFullURL,props);

			if (debug)
				TaskManager.writeToLog("connectToInternetHostDB: 40");

			// Callers must commit or roll back themselves, as executeSql does.
			connection.setAutoCommit(false);

			if (debug)
				TaskManager.writeToLog("connectToInternetHostDB: 50");

			return connection;

		} catch (Exception e) {
			throw new HostDatabaseNotExistException();
		}
	}
	
	/**
	 * Decodes a one-byte array under five charsets for two byte values and returns the report,
	 * also logging it and the JVM file.encoding. A charset the JVM rejects shows as null in the
	 * text because econding returns null.
	 */
	public static String symbolTest() {
		String toReturnString = "";
		byte [] bytes = new byte[1]; // 1 byte
		// Casting 128 to byte wraps to -128, so the first report line prints -128, not 128.
		bytes[0] = (byte) 128;

		toReturnString += "byte: " + bytes[0];
		toReturnString += "\n";
		toReturnString += "CP1252 byte: " + econding(bytes, "CP1252");
		toReturnString += "\n";
		toReturnString += "UTF-8 byte: " + econding(bytes, "UTF-8");
		toReturnString += "\n";
		toReturnString += "UTF-16 byte: " + econding(bytes, "UTF-16");
		toReturnString += "\n";
		toReturnString += "ISO-8859-1 byte: " + econding(bytes, "ISO-8859-1");
		toReturnString += "\n";
		toReturnString += "ISO-8859-15 byte: " + econding(bytes, "ISO-8859-15");
		toReturnString += "\n";
		// 163 wraps to -93 as a signed byte; the same array is reused for the second round.
		bytes[0] = (byte) 163;
		
		toReturnString += "byte: " + bytes[0];
		toReturnString += "\n";
		toReturnString += "CP1252 byte: " + econding(bytes, "CP1252");
		toReturnString += "\n";
		toReturnString += "UTF-8 byte: " + econding(bytes, "UTF-8");
		toReturnString += "\n";
		toReturnString += "UTF-16 byte: " + econding(bytes, "UTF-16");
		toReturnString += "\n";
		toReturnString += "ISO-8859-1 byte: " + econding(bytes, "ISO-8859-1");
		toReturnString += "\n";
		toReturnString += "ISO-8859-15 byte: " + econding(bytes, "ISO-8859-15");
		toReturnString += "\n";
		
		TaskManager.writeToLog(toReturnString);
		
		TaskManager.writeToLog(System.getProperty("file.encoding"));
		return toReturnString;
	}
	
	/**
	 * Logs the charset name and returns null instead of throwing when the name is unsupported.
	 */
	private static String econding(byte[] bytes, String encodingName) {
		try {
			return new String(bytes, encodingName);
		} catch (UnsupportedEncodingException e) {
			TaskManager.writeToLog("UnsupportedEncodingException " + encodingName);
		}
		return null;
	}
	
}
