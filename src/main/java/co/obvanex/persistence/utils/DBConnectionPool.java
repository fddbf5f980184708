/*
 * Hands out JDBC connections from a bounded pool and reuses released connections before it opens
 * new ones. getConnection() checks out a free connection once it is confirmed open and valid, or
 * else opens one while checkedOut is below maxConn. getConnection(long) retries that, waiting on
 * the pool's monitor until releaseConnection() hands a connection back and calls notifyAll.
 * freeConnections and checkedOut are the shared state, changed only inside synchronized methods,
 * and release() closes the idle connections.
 */
package co.obvanex.persistence.utils;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.utils.exception.DBConnectionPoolTimeout;
import co.obvanex.persistence.utils.exception.DBConnectionPoolTooManyConnections;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class DBConnectionPool {

    /**
     * Ten seconds, 1000 * 10 milliseconds, a value suited to getConnection(long).
     */
    public static final long DEFAULT_TIMEOUT_IN_MILLIS = 1000 * 10;

    private String name;
    private String driver;
    private String URL;
    private String user;
    private String password;
    /**
     * Upper bound on checkedOut; 0 means no limit, see getConnection().
     */
    private int maxConn;
    /**
     * Idle connections are taken from the front and returned at the back, so the longest-idle one
     * is reused first.
     */
    private Vector freeConnections = new Vector();
    /**
     * Connections currently handed out; raised on checkout and lowered by releaseConnection().
     */
    private int checkedOut;

    public DBConnectionPool(String name, String driver, String URL, String user, String password, int maxConn) {
        this.name = name;
        this.driver = driver;
        this.URL = URL;
        this.user = user;
        this.password = password;
        this.maxConn = maxConn;
    }

    public synchronized Connection getConnection() {
        Connection con = null;
        if (freeConnections.size() > 0) {
            con = (Connection) freeConnections.firstElement();
            freeConnections.removeElementAt(0);
            try {
                if (con.isClosed()) {
                    log("Removed closed connection from " + name);
                    // A discarded connection is never counted. The recursive call tries the next
                    // free one, and each call removes one element, so the recursion ends once the
                    // free list is empty, where it may open a new connection.
                    return getConnection();
                }
                if (!PersistenceManager.isValidConnection(con)) {
                    log("Removed invalid connection from " + name);
                    closeQuietly(con);
                    return getConnection();
                }
            } 
	    catch (SQLException e) {
                log("Removed bad connection from " + name);
                closeQuietly(con);
                return getConnection();
            }
        } 
	else if (maxConn == 0 || checkedOut < maxConn) {
            con = newConnection();
        }
        // newConnection() returns null on failure, so only a real connection is counted.
        if (con != null) {
            checkedOut++;
        }
        return con;
    }

    private Connection newConnection() {
        Connection con = null;
        try {
            // Without a user, DriverManager gets the URL alone and the driver field is not used on
            // that path.
            if (user == null) {
                con = DriverManager.getConnection(URL);
            } 
	    else {
                con = PersistenceManager.connectToInternetHostDB(driver, URL, user, password);
            }
        } 
	catch (Exception e) {
            log(e);
            e.printStackTrace();
            return null;
        }
        return con;
    }

    public synchronized Connection getConnection(long timeout) throws DBConnectionPoolTooManyConnections, DBConnectionPoolTimeout {
        long startTime = new java.util.Date(PersistenceManager.getTimeInMillis()).getTime();
        // Caps attempts apart from time: the tenth failed attempt throws
        // DBConnectionPoolTooManyConnections even if time remains.
        int maxLoop = 9;
        int loop = 0;
        Connection con;
        do {
            if ((con = getConnection()) != null) {
                return con;
            }
            if (++loop > maxLoop) {
                throw new DBConnectionPoolTooManyConnections();
            }

            try {
                // wait releases this monitor so releaseConnection() can run, and it returns after
                // that method's notifyAll or after timeout ms; the loop then retries.
                wait(timeout);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before reporting the interruption as a timeout.
                Thread.currentThread().interrupt();
                throw new DBConnectionPoolTimeout();
            } catch (Exception e) {
            }
        } while ((new java.util.Date(PersistenceManager.getTimeInMillis()).getTime() - startTime) < timeout);

        // Reached once the time since startTime reaches timeout; one full wait of timeout ms with
        // no notify ends the loop.
        throw new DBConnectionPoolTimeout();
    }

    public synchronized void releaseConnection(Connection con) {
        if (con != null) {
            freeConnections.addElement(con);
            checkedOut--;
        }
        // Wakes every waiter in getConnection(long) even when con is null; the returned connection
        // is checked only at its next checkout.
        notifyAll();
    }

    /**
     * Closes only idle connections; checked-out ones and checkedOut are left as they are.
     */
    public synchronized void release() {
        Enumeration allConnections = freeConnections.elements();
        while (allConnections.hasMoreElements()) {
            Connection con = (Connection) allConnections.nextElement();
            try {
                con.close();
                log("Closed connection for pool " + name);
            } catch (SQLException e) {
                log("Can't close connection for pool " + name);
                log(e);
            }
        }
        freeConnections.removeAllElements();
    }

    /**
     * "open connections" reports checkedOut, the connections currently handed out.
     */
    public String getConnectionStats() {
        return "Database connections stats: "
                + " open connections" + " = " + checkedOut + ", free connections" + " = " + freeConnections.size();
    }

    private void log(Exception e) {
        ExceptionManager.writeToErrorLog(e);
    }

    private void log(String s) {
        ExceptionManager.writeToErrorLog(s);
    }

    private void closeQuietly(Connection con) {
        try {
            con.close();
        } catch (SQLException e) {
            log(e);
        }
    }

    /**
     * Closes the idle connections when the pool is garbage-collected.
     */
    protected void finalize() throws Throwable {
        release();
        super.finalize();
    }
}
