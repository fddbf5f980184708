package co.obvanex.persistence.utils;

import co.obvanex.model.utils.helpers.FileHelper;
import co.obvanex.persistence.SystemCred;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Chooses the interconnect executable once per "interconnect.check" file, based on a record in the
 * master database.
 */
public class InterconnectInstaller {

	static final String DATA_SOURCE_URL_MASTER_IDENTIFIER = "name=\"Company Unique Name\"";
	static final String DATA_SOURCE_DRIVER_IDENTIFIER = "name=\"Driver\"";

	static final String CONFIG_FILE = "configuration.tex";
	
	/**
	 * Selects the interconnect executable for this site.
	 * 
	 * While "interconnect.check" exists, "interconnect.exe" is removed and replaced with
	 * "interconnect.v2" if the master database has the Interconnect Shuttle upgrade record,
	 * otherwise with "interconnect.v1".
	 * 
	 * The check file is then deleted, so later runs do nothing.
	 */
	public static void installInterconnect() {
		
		File f = new File("interconnect.check");
		if (!f.exists()) {
			
			// Check has been run, so do nothing on future updates
			return;
			
		}
		
		// The executable is removed only once the database has been read and its replacement is
		// present. If any later step throws, the check file stays, so the next call runs the whole
		// selection again.
		f = new File("interconnect.exe");

		Connection conn = null;
		Statement stmt = null;
		
		try {

			String config = FileHelper.readFileToString(new File(CONFIG_FILE));
		
			// Master database file name from the configuration
			String remoteFile = getConfigToken(InterconnectInstaller.DATA_SOURCE_URL_MASTER_IDENTIFIER, config);
			// The match is case-insensitive, so "MASTER" becomes "MASTER.fdb" while "master.FDB"
			// is left as it is.
			if (!remoteFile.toLowerCase().endsWith(".fdb")) {
				remoteFile += ".fdb";
			}
			
			// A failed connection comes back as null. createStatement then throws, the catch below
			// handles it, and the check file is kept.
			conn = connectToMasterDb(new SystemCred(), config, remoteFile, false);

			stmt = conn.createStatement();
			
			String sql = "select 1 from system_upgrade where system_upgrade_id = 0 and upper(build_description) = upper('Interconnect Shuttle')";

			ResultSet rs = stmt.executeQuery(sql);

			// Any row at all means the upgrade record exists. Its columns are not read.
			boolean upgraded = rs.next();
			File source = new File(upgraded ? "interconnect.v2" : "interconnect.v1");
			if (!source.exists()) {
				throw new IOException("Missing " + source.getName());
			}
			
			if (f.exists()) {
			
				// Delete it, so that we can replace it if v1 or v2 only files
				f.delete();
			
			}
			
			if (upgraded) {
				
				// Change to v2
				FileHelper.fileCopy(new File("interconnect.v2"), new File("interconnect.exe"));
			
			} else {
				
				// Change to v1
				FileHelper.fileCopy(new File("interconnect.v1"), new File("interconnect.exe"));
				
			}

			// Delete check file - task completed
			new File("interconnect.check").delete();
			
		} catch (Exception e) {
			
			e.printStackTrace();
			return;
			
		} finally { 
			
			if (stmt != null) { 
				
				try { 
					
					stmt.close(); 
					
				} catch (SQLException e) { 
					
					e.printStackTrace(); 
					
				} 
				
			}
			
			if (conn != null) { 
				
				try { 
					
					conn.close(); 
					
				} catch (SQLException e) { 
					
					e.printStackTrace(); 
					
				} 
				
			}
			
		}

	}

	/**
	 * Connects to the master database. Returns null if the connection cannot be made.
	 * @param cred
	 * @param config
	 * @param remoteFile
	 * @param assignMasterStatement
	 * @return
	 * @throws IOException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws ClassNotFoundException
	 */
	protected static Connection connectToMasterDb(
			SystemCred cred,
			String config, 
			String remoteFile, 
			boolean assignMasterStatement) 
		throws 
			IOException, 
			InstantiationException, 
			IllegalAccessException, 
			ClassNotFoundException {
		
		boolean masterDatabaseCreated = false;
		boolean localDatabaseCreated = false;
		
		Connection masterConn = null;
		
		if (masterConn == null) {
			
			// Loads the driver class named in the configuration. Failures here reach the caller,
			// unlike connection failures below.
			String masterDataSource = setupConnectionParamsMaster(config);

			// Example: DbHost "srv", DbPort "3050", RemoteRoot "C:/data", RemoteLocation "/pos"
			// and file "MASTER.fdb" give "jdbc:firebirdsql:srv/3050:C:/data/pos/MASTER.fdb".
			masterDataSource =
				"jdbc:firebirdsql:" + cred.getValue("DbHost") + "/"  + cred.getValue("DbPort") + ":" + 
				cred.getValue("RemoteRoot") + cred.getValue("RemoteLocation") + "/" + remoteFile;

			try {
				
				Class.forName("org.firebirdsql.jdbc.FBDriver").newInstance();
				
				// Appending "" turns a null credential into the text "null" rather than passing
				// null.
				masterConn = DriverManager.getConnection(masterDataSource, cred.getValue("DbUserName") + "", cred.getValue("DbPassword") + "");
				
				masterConn.setAutoCommit(false);
				
			} catch (Exception e) {
				
				// Every failure while loading the driver or connecting ends up as a null return.
				masterConn =null;
				
			}
			
		}

		return masterConn;
		
	}

	public static String setupConnectionParamsMaster(String config) 
		throws 
			IOException, 
			InstantiationException, 
			IllegalAccessException, 
			ClassNotFoundException {
		
		return setupConnectionParams(config, InterconnectInstaller.DATA_SOURCE_URL_MASTER_IDENTIFIER);
		
	}

	public static String setupConnectionParams(String config, String dataSourceURLPattern) 
		throws 
			IOException, 
			InstantiationException, 
			IllegalAccessException, 
			ClassNotFoundException {
	
		String dataSourceDriver = getConfigToken(InterconnectInstaller.DATA_SOURCE_DRIVER_IDENTIFIER, config);
		String dataSourceURL = getConfigToken(dataSourceURLPattern, config);	
			
		if (!dataSourceURL.toLowerCase().endsWith(".fdb")) {
			dataSourceURL += ".fdb";
		}

		// Loading the driver class lets it register itself with DriverManager before a connection
		// is requested.
		Class.forName(dataSourceDriver).newInstance();

		return dataSourceURL;
		
	}

	/**
	 * Retrieves a token such as the driver name or the default database.
	 * @param dataSourceURLPattern
	 * @param config
	 * @return
	 */
	private static String getConfigToken(String dataSourceURLPattern, String config) {

		// Expects the first value="..." after the marker, e.g. name="Driver" value="org.x.Y" gives
		// "org.x.Y". The value must be non-empty. If the marker is absent, the search starts from
		// the beginning of the file.
		int start = config.indexOf(dataSourceURLPattern);

		start = config.indexOf("value=", start + 1);

		int end = config.indexOf("\"", start + 8);

		return config.substring(start + 7, end);

	}

}
