/*
 * Loads a JDBC driver by class name, opens one connection, switches off auto-commit and closes it
 * again, printing any failure instead of rethrowing it.
 */
package co.obvanex.model.website.test;

import java.sql.Connection;
import java.sql.DriverManager;

public class FileUploader {

	public FileUploader(String driverName, String dbURL, String userName) {
		// Method for creating a connection to the database
		try {
			Connection conn = null;
			Class.forName(driverName).newInstance();
			conn = DriverManager.getConnection(dbURL, userName, "DB_PASSWORD_PLACEHOLDER");
			try {
				conn.setAutoCommit(false);
			} finally {
				conn.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
