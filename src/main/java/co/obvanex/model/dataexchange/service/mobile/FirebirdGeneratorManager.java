/*
 * Hands out unique integer ids for three transaction tables of a company's Firebird database,
 * using one counter per company and table that is shared by every instance through static fields.
 * The first getNextId call for a company runs initialDb, which lists the user tables and seeds
 * each of the three tables' counters with its smallest primary key value, or -3000000 when the
 * table is empty. generateNextId then takes the counter out of the map, lowers it by one and puts
 * the lowered value back, so ids run downward from the seed. The map must be seeded before ids are
 * taken.
 */
package co.obvanex.model.dataexchange.service.mobile;

import co.obvanex.model.dataexchange.service.HostDatabaseNotExistException;
import co.obvanex.model.dataexchange.service.TaskManager;
import co.obvanex.model.dataexchange.service.task.interconnect.AbstractTask;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class FirebirdGeneratorManager {
	private static ConcurrentHashMap<String, Integer> generator = new ConcurrentHashMap<String, Integer>();
	private static Vector<String> initialedDatabaseName = new Vector<String>();

	int getNextId(String companyName, String tableName)
			throws HostDatabaseNotExistException {
		String key = new StringBuilder(String.valueOf(companyName)).append("|").append(tableName).toString();

		// This check is not locked; initialDb repeats it under the lock, so a company is seeded at
		// most once at a time.
		if (!initialedDatabaseName.contains(companyName))
			initialDb(companyName);

		return generateNextId(companyName, tableName);
	}

	private void initialDb(String companyName)
			throws HostDatabaseNotExistException {
		// The company is marked before seeding. Any other thread then goes straight to
		// generateNextId, which waits until the seeded value appears in the map.
		synchronized (initialedDatabaseName) {
			if (initialedDatabaseName.contains(companyName)) // Other thread initial company db, return
				return;
			
			initialedDatabaseName.add(companyName);
		}

		Statement stmt = null;
		ResultSet rs = null;
		String sql = "";
		String tableName = null;
		String primaryKeyColumn = "";
		ResultSet rs1 = null;
		Statement stmt1 = null;
		Connection conn = null;
		try {
			conn = getDbConnection(companyName);
			stmt = conn.createStatement();
			stmt1 = conn.createStatement();
			sql = "select rdb$relation_name from rdb$relations where rdb$view_blr is null and (rdb$system_flag is null or rdb$system_flag = 0)";
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				tableName = rs.getString(1);
				if (tableName.equalsIgnoreCase("TRANSACTION_HDR")
						|| tableName.equalsIgnoreCase("TRANSACTION_LINE")
						|| tableName.equalsIgnoreCase("TRANSACTION_LINE_DISCOUNT")) {

					// Generator entries are keyed by company and table
					String key = new StringBuilder(String.valueOf(companyName)).append("|").append(tableName).toString();
					// The key column is looked up with stmt1, and that same statement runs the min
					// query next, so its earlier result set is already consumed.
					primaryKeyColumn = getPrimaryKeyCol(stmt1, tableName);
					rs1 = stmt1.executeQuery(new StringBuilder("select min(")
							.append(primaryKeyColumn).append(") from ")
							.append(tableName).toString());
					if (rs1.next() && rs1.getObject(1) != null) {
						// putIfAbsent keeps any value already stored. For example, if the smallest
						// key is -3000123, the first id handed out is -3000124.
						generator.putIfAbsent(key, rs1.getInt(1));
					}
					else
						generator.putIfAbsent(key, -3000000);
					
					rs1.close();
				}
			}
		} catch (Exception e) {
			TaskManager.writeToLog(e);
			// Unmark the company so a later call seeds it again
			initialedDatabaseName.remove(companyName);
			throw new HostDatabaseNotExistException();
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
				}
			}
			if (rs1 != null) {
				try {
					rs1.close();
				} catch (SQLException e) {
				}
			}
			if (stmt1 != null) {
				try {
					stmt1.close();
				} catch (SQLException e) {
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	/**
	 * Spins until it can atomically take the current value out of the map. Then it stores that
	 * value minus one and returns it.
	 */
	private Integer generateNextId(String companyName, String tableName) {
		String key = new StringBuilder(String.valueOf(companyName)).append("|").append(tableName).toString();
		Integer returnId;
		Integer id = 0;
		boolean retrivedValueSuccesfully = false;

		// Take the current value out of the map so no other thread can use it
		while (!retrivedValueSuccesfully) {
			id = generator.get(key);
			// A missing entry or a stored 0 both count as unavailable, so the loop keeps waiting
			// for another thread to put a value back.
			if (id == null || id.equals(0)) {
				retrivedValueSuccesfully = false;
			} else
				retrivedValueSuccesfully = generator.remove(key, id);

			try {
				// The 500 ms pause runs on every turn, including the turn that succeeds.
				Thread.sleep(500);
			} catch (InterruptedException ex) {
				// The interrupt flag is restored. Once the value has been removed the loop ends
				// normally, so the removed value is still put back.
				Thread.currentThread().interrupt();
				if (!retrivedValueSuccesfully)
					throw new IllegalStateException(ex);
			}
		}
		// Example: a stored value of -3000000 becomes the returned id -3000001, which is also
		// stored for the next caller.
		id--;
		// If an entry appeared while the value was out of the map, this id is discarded and the
		// whole take-and-decrement is retried.
		returnId = generator.putIfAbsent(key, id);
		if (returnId == null)
			return id;
		else
			return generateNextId(companyName, tableName);
	}

	/**
	 * The URL has the form jdbc:firebirdsql:<live host>/3050:<dir><company>.fdb, and the directory
	 * comes from a system property. If no login timeout is set yet, a JVM-wide timeout of 10
	 * seconds is set first.
	 */
	private Connection getDbConnection(String companyName)
			throws HostDatabaseNotExistException {
		boolean debug = false;
		String dbFullURL;
		Connection dbConnection = null;

		if (debug) {
			TaskManager.writeToLog("connectToInternetHostDB: 10");
		}
		try {
			if (DriverManager.getLoginTimeout() == 0) {
				DriverManager.setLoginTimeout(10);
			}
		} catch (Exception etomeOut) {
		}
		
		dbFullURL = new StringBuilder("jdbc:").append("firebirdsql")
				.append(":").append(AbstractTask.FB_LIVE_URL).append("/")
				.append("3050").append(":").append(System.getProperty("ir.ws.hostdb.dir", "/home/datastor/web/"))
				.append(companyName).append(".fdb").toString();
		try {
			Class.forName("org.firebirdsql.jdbc.FBDriver");

			if (debug) {
				TaskManager.writeToLog("connectToInternetHostDB: 30");
			}
			dbConnection = DriverManager.getConnection(dbFullURL, "SYSDBA",
					System.getProperty("ir.ws.hostdb.password", "DB_PASSWORD_PLACEHOLDER"));
			return dbConnection;

		} catch (Exception e) {
			TaskManager.writeToLog(new StringBuilder(
					"Unable to initialize FB Connection to ").append(dbFullURL)
					.toString());
			throw new HostDatabaseNotExistException();
		}
	}

	/**
	 * Finds the table's primary key column by joining the constraint, index and index segment
	 * system tables. It returns the first segment in field position order, trimmed of padding. It
	 * throws if the table has no primary key. It closes only its own result set and leaves the
	 * caller's statement open.
	 */
	public String getPrimaryKeyCol(Statement stmtFrom, String tableName)
			throws SQLException, Exception {
		String primaryKeyCol = null;
		// Determine the primary key column for the table
		String sql = new StringBuilder(
				"select i.rdb$field_name from rdb$relation_constraints rc, rdb$index_segments i, rdb$indices idx ")
				.append("where (i.rdb$index_name = rc.rdb$index_name) and ")
				.append("(idx.rdb$index_name = rc.rdb$index_name) and ")
				.append("(rc.rdb$constraint_type = 'PRIMARY KEY') and ")
				.append("(rc.rdb$relation_name = '").append(tableName)
				.append("') ").append("order by i.rdb$field_position ")
				.toString();
		ResultSet rs1 = stmtFrom.executeQuery(sql);
		try {
			if (rs1.next()) {
				primaryKeyCol = rs1.getString(1).trim();
			} else {
				throw new Exception(new StringBuilder(
						"Could not find the primary key for ").append(
						tableName).toString());
			}
		} finally {
			rs1.close();
		}
		return primaryKeyCol;
	}
}
