/*
 * Wraps a driver prepared statement so that its SQL can be shown with the bound values in place.
 * Each setter first records its value by parameter index in a map and then binds it on the wrapped
 * statement. Stream and reader setters record a placeholder text instead of reading the stream.
 * toString walks the SQL text and writes recorded values through the formatter, and the
 * parameterless executes and executeBatch print that text before running. The Statement overloads
 * that take an SQL string run on the wrapped statement without recording or printing anything, and
 * recorded values last until clearParameters.
 */
package co.obvanex.persistence.utils;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * A PreparedStatement that remembers the values bound to its parameters, so that toString shows
 * the statement as it runs, each '?' replaced by its value written by the SqlFormatter. With
 * DebugLevel.VERBOSE every execution of the prepared statement is also printed. Everything else is
 * passed to the wrapped statement, ps.
 * @see StatementFactory
 */
public class DebuggableStatement implements PreparedStatement {

	/**
	 * The driver's statement, prepared once in the constructor. Every delegating method below
	 * calls it, and because it is public, outside code can reach it or replace it.
	 */
	public PreparedStatement ps;

	/**
	 * The text given to the constructor, used only by toString. The execute(String) overloads
	 * leave it unchanged, so toString goes on showing this text after one of them runs.
	 */
	private String sql;
	/**
	 * Turns each recorded value into SQL text. If it throws a SQLException, toString writes '?'
	 * for that one value and carries on.
	 */
	private SqlFormatter formatter;
	/**
	 * Read on each parameterless execute and on executeBatch; at any level other than VERBOSE,
	 * nothing is printed.
	 */
	private DebugLevel debugLevel;
	/**
	 * Keyed by the 1-based JDBC parameter index. A later set on the same index replaces the
	 * earlier value, and setNull stores null under a key that is still present.
	 */
	private Map<Integer, Object> parameterValues = new HashMap<Integer, Object>();

	/**
	 * Prepares at once, so a bad SQL text or a closed connection throws here and no wrapper is
	 * built.
	 */
	public DebuggableStatement(Connection con, String sql, SqlFormatter formatter, DebugLevel debugLevel) throws SQLException {
		this.ps = con.prepareStatement(sql);
		this.sql = sql;
		this.formatter = formatter;
		this.debugLevel = debugLevel;
	}

	/**
	 * The setters call this before the driver call, so a value the driver then rejects still shows
	 * in toString.
	 */
	private void saveObject(int parameterIndex, Object value) {
		parameterValues.put(parameterIndex, value);
	}

	private void log() {
		if (debugLevel == DebugLevel.VERBOSE) {
			// Builds the whole text, formatting every recorded value, and writes it to standard
			// output on each execution.
			System.out.println(toString());
		}
	}

	/**
	 * The statement with its bound values. A '?' inside a quoted literal is left alone, and an
	 * unbound parameter shows as '?'.
	 */
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		// Only single quotes are tracked, and the flag flips at each one. A doubled quote such as
		// 'it''s' flips it twice and leaves it as it was, so a '?' after it is still treated as
		// inside the literal.
		boolean inLiteral = false;
		int parameterIndex = 0;
		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);
			if (c == '\'') {
				inLiteral = !inLiteral;
			}
			if (c == '?' && !inLiteral) {
				// Counts unquoted placeholders from 1 in text order, matching JDBC numbering. For
				// example, with "a = ? and b = 'x?' and c = ?" and only index 2 set, the output is
				// "a = ? and b = 'x?' and c = " followed by the formatted value of index 2.
				parameterIndex++;
				// Tested with containsKey rather than a null check, so a value recorded by setNull
				// goes to the formatter instead of showing as '?'.
				if (parameterValues.containsKey(parameterIndex)) {
					try {
						buf.append(formatter.format(parameterValues.get(parameterIndex)));
					} catch (SQLException e) {
						// A formatter failure on one value leaves a '?' in its place, so building
						// the text never throws.
						buf.append('?');
					}
				} else {
					buf.append('?');
				}
			} else {
				// The quote characters reach this branch too, so literals are copied whole.
				buf.append(c);
			}
		}
		return buf.toString();
	}

	/**
	 * The map is cleared before the driver call, so toString shows '?' again even if the driver
	 * call then throws.
	 */
	public void clearParameters() throws SQLException { parameterValues.clear(); ps.clearParameters(); }
	/**
	 * Both unwrap and isWrapperFor are answered by the driver's statement, not by this wrapper.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException { return ps.unwrap(iface); }
	public boolean isWrapperFor(Class<?> iface) throws SQLException { return ps.isWrapperFor(iface); }
	/**
	 * The driver keeps every batched row, but the map holds only the latest values, so the text
	 * printed at executeBatch shows the parameters of the last row set.
	 */
	public void addBatch() throws SQLException { ps.addBatch(); }
	/**
	 * The text is printed before running, so it appears even when the execution throws.
	 */
	public boolean execute() throws SQLException { log(); return ps.execute(); }
	public ResultSet executeQuery() throws SQLException { log(); return ps.executeQuery(); }
	public int executeUpdate() throws SQLException { log(); return ps.executeUpdate(); }
	public ResultSetMetaData getMetaData() throws SQLException { return ps.getMetaData(); }
	public ParameterMetaData getParameterMetaData() throws SQLException { return ps.getParameterMetaData(); }
	public void setArray(int parameterIndex, Array x) throws SQLException { saveObject(parameterIndex, x); ps.setArray(parameterIndex, x); }
	/**
	 * The stream is not read, which leaves it whole for the driver. The formatter receives the
	 * text "<stream>" instead of the data.
	 */
	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException { saveObject(parameterIndex, "<stream>"); ps.setAsciiStream(parameterIndex, x, length); }
	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException { saveObject(parameterIndex, "<stream>"); ps.setAsciiStream(parameterIndex, x, length); }
	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException { saveObject(parameterIndex, "<stream>"); ps.setAsciiStream(parameterIndex, x); }
	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException { saveObject(parameterIndex, x); ps.setBigDecimal(parameterIndex, x); }
	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException { saveObject(parameterIndex, "<stream>"); ps.setBinaryStream(parameterIndex, x, length); }
	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException { saveObject(parameterIndex, "<stream>"); ps.setBinaryStream(parameterIndex, x, length); }
	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException { saveObject(parameterIndex, "<stream>"); ps.setBinaryStream(parameterIndex, x); }
	public void setBlob(int parameterIndex, InputStream x, long length) throws SQLException { saveObject(parameterIndex, "<stream>"); ps.setBlob(parameterIndex, x, length); }
	public void setBlob(int parameterIndex, InputStream x) throws SQLException { saveObject(parameterIndex, "<stream>"); ps.setBlob(parameterIndex, x); }
	public void setBlob(int parameterIndex, Blob x) throws SQLException { saveObject(parameterIndex, x); ps.setBlob(parameterIndex, x); }
	public void setBoolean(int parameterIndex, boolean x) throws SQLException { saveObject(parameterIndex, x); ps.setBoolean(parameterIndex, x); }
	public void setByte(int parameterIndex, byte x) throws SQLException { saveObject(parameterIndex, x); ps.setByte(parameterIndex, x); }
	/**
	 * The array itself is stored, so later changes the caller makes to it also show up in
	 * toString.
	 */
	public void setBytes(int parameterIndex, byte[] x) throws SQLException { saveObject(parameterIndex, x); ps.setBytes(parameterIndex, x); }
	public void setCharacterStream(int parameterIndex, Reader x, int length) throws SQLException { saveObject(parameterIndex, "<stream>"); ps.setCharacterStream(parameterIndex, x, length); }
	public void setCharacterStream(int parameterIndex, Reader x, long length) throws SQLException { saveObject(parameterIndex, "<stream>"); ps.setCharacterStream(parameterIndex, x, length); }
	public void setCharacterStream(int parameterIndex, Reader x) throws SQLException { saveObject(parameterIndex, "<stream>"); ps.setCharacterStream(parameterIndex, x); }
	public void setClob(int parameterIndex, Reader x, long length) throws SQLException { saveObject(parameterIndex, "<stream>"); ps.setClob(parameterIndex, x, length); }
	public void setClob(int parameterIndex, Reader x) throws SQLException { saveObject(parameterIndex, "<stream>"); ps.setClob(parameterIndex, x); }
	public void setClob(int parameterIndex, Clob x) throws SQLException { saveObject(parameterIndex, x); ps.setClob(parameterIndex, x); }
	/**
	 * The calendar is not recorded, so toString shows the value without the calendar's time zone
	 * applied; the same holds for setTime and setTimestamp with a calendar.
	 */
	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException { saveObject(parameterIndex, x); ps.setDate(parameterIndex, x, cal); }
	public void setDate(int parameterIndex, Date x) throws SQLException { saveObject(parameterIndex, x); ps.setDate(parameterIndex, x); }
	public void setDouble(int parameterIndex, double x) throws SQLException { saveObject(parameterIndex, x); ps.setDouble(parameterIndex, x); }
	public void setFloat(int parameterIndex, float x) throws SQLException { saveObject(parameterIndex, x); ps.setFloat(parameterIndex, x); }
	public void setInt(int parameterIndex, int x) throws SQLException { saveObject(parameterIndex, x); ps.setInt(parameterIndex, x); }
	public void setLong(int parameterIndex, long x) throws SQLException { saveObject(parameterIndex, x); ps.setLong(parameterIndex, x); }
	public void setNCharacterStream(int parameterIndex, Reader x, long length) throws SQLException { saveObject(parameterIndex, "<stream>"); ps.setNCharacterStream(parameterIndex, x, length); }
	public void setNCharacterStream(int parameterIndex, Reader x) throws SQLException { saveObject(parameterIndex, "<stream>"); ps.setNCharacterStream(parameterIndex, x); }
	public void setNClob(int parameterIndex, Reader x, long length) throws SQLException { saveObject(parameterIndex, "<stream>"); ps.setNClob(parameterIndex, x, length); }
	public void setNClob(int parameterIndex, Reader x) throws SQLException { saveObject(parameterIndex, "<stream>"); ps.setNClob(parameterIndex, x); }
	public void setNClob(int parameterIndex, NClob x) throws SQLException { saveObject(parameterIndex, x); ps.setNClob(parameterIndex, x); }
	public void setNString(int parameterIndex, String x) throws SQLException { saveObject(parameterIndex, x); ps.setNString(parameterIndex, x); }
	/**
	 * The SQL type and type name are dropped, and only a null is recorded.
	 */
	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException { saveObject(parameterIndex, null); ps.setNull(parameterIndex, sqlType, typeName); }
	public void setNull(int parameterIndex, int sqlType) throws SQLException { saveObject(parameterIndex, null); ps.setNull(parameterIndex, sqlType); }
	/**
	 * The target type and scale are not recorded, so the formatter sees the object as passed in,
	 * not as the driver converts it.
	 */
	public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException { saveObject(parameterIndex, x); ps.setObject(parameterIndex, x, targetSqlType, scaleOrLength); }
	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException { saveObject(parameterIndex, x); ps.setObject(parameterIndex, x, targetSqlType); }
	public void setObject(int parameterIndex, Object x) throws SQLException { saveObject(parameterIndex, x); ps.setObject(parameterIndex, x); }
	public void setRef(int parameterIndex, Ref x) throws SQLException { saveObject(parameterIndex, x); ps.setRef(parameterIndex, x); }
	public void setRowId(int parameterIndex, RowId x) throws SQLException { saveObject(parameterIndex, x); ps.setRowId(parameterIndex, x); }
	public void setSQLXML(int parameterIndex, SQLXML x) throws SQLException { saveObject(parameterIndex, x); ps.setSQLXML(parameterIndex, x); }
	public void setShort(int parameterIndex, short x) throws SQLException { saveObject(parameterIndex, x); ps.setShort(parameterIndex, x); }
	public void setString(int parameterIndex, String x) throws SQLException { saveObject(parameterIndex, x); ps.setString(parameterIndex, x); }
	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException { saveObject(parameterIndex, x); ps.setTime(parameterIndex, x, cal); }
	public void setTime(int parameterIndex, Time x) throws SQLException { saveObject(parameterIndex, x); ps.setTime(parameterIndex, x); }
	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException { saveObject(parameterIndex, x); ps.setTimestamp(parameterIndex, x, cal); }
	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException { saveObject(parameterIndex, x); ps.setTimestamp(parameterIndex, x); }
	public void setURL(int parameterIndex, URL x) throws SQLException { saveObject(parameterIndex, x); ps.setURL(parameterIndex, x); }
	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException { saveObject(parameterIndex, "<stream>"); ps.setUnicodeStream(parameterIndex, x, length); }
	/**
	 * An SQL text added to the batch this way is not reflected in toString, which keeps the
	 * prepared text.
	 */
	public void addBatch(String sql) throws SQLException { ps.addBatch(sql); }
	public void cancel() throws SQLException { ps.cancel(); }
	public void clearBatch() throws SQLException { ps.clearBatch(); }
	public void clearWarnings() throws SQLException { ps.clearWarnings(); }
	/**
	 * The map is left as it is, so toString still works after close.
	 */
	public void close() throws SQLException { ps.close(); }
	public void closeOnCompletion() throws SQLException { ps.closeOnCompletion(); }
	/**
	 * These SQL-string overloads skip both recording and printing, so they run silently even at
	 * the verbose level.
	 */
	public boolean execute(String sql, int[] columnIndexes) throws SQLException { return ps.execute(sql, columnIndexes); }
	public boolean execute(String sql, String[] columnNames) throws SQLException { return ps.execute(sql, columnNames); }
	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException { return ps.execute(sql, autoGeneratedKeys); }
	public boolean execute(String sql) throws SQLException { return ps.execute(sql); }
	/**
	 * Prints once for the whole batch, using the values recorded last.
	 */
	public int[] executeBatch() throws SQLException { log(); return ps.executeBatch(); }
	public ResultSet executeQuery(String sql) throws SQLException { return ps.executeQuery(sql); }
	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException { return ps.executeUpdate(sql, columnIndexes); }
	public int executeUpdate(String sql, String[] columnNames) throws SQLException { return ps.executeUpdate(sql, columnNames); }
	public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException { return ps.executeUpdate(sql, autoGeneratedKeys); }
	public int executeUpdate(String sql) throws SQLException { return ps.executeUpdate(sql); }
	/**
	 * Returns the wrapped statement's connection, the one given to the constructor.
	 */
	public Connection getConnection() throws SQLException { return ps.getConnection(); }
	public int getFetchDirection() throws SQLException { return ps.getFetchDirection(); }
	public int getFetchSize() throws SQLException { return ps.getFetchSize(); }
	public ResultSet getGeneratedKeys() throws SQLException { return ps.getGeneratedKeys(); }
	public int getMaxFieldSize() throws SQLException { return ps.getMaxFieldSize(); }
	public int getMaxRows() throws SQLException { return ps.getMaxRows(); }
	public boolean getMoreResults() throws SQLException { return ps.getMoreResults(); }
	public boolean getMoreResults(int value) throws SQLException { return ps.getMoreResults(value); }
	public int getQueryTimeout() throws SQLException { return ps.getQueryTimeout(); }
	public ResultSet getResultSet() throws SQLException { return ps.getResultSet(); }
	public int getResultSetConcurrency() throws SQLException { return ps.getResultSetConcurrency(); }
	public int getResultSetHoldability() throws SQLException { return ps.getResultSetHoldability(); }
	public int getResultSetType() throws SQLException { return ps.getResultSetType(); }
	public int getUpdateCount() throws SQLException { return ps.getUpdateCount(); }
	public SQLWarning getWarnings() throws SQLException { return ps.getWarnings(); }
	public boolean isCloseOnCompletion() throws SQLException { return ps.isCloseOnCompletion(); }
	public boolean isClosed() throws SQLException { return ps.isClosed(); }
	public boolean isPoolable() throws SQLException { return ps.isPoolable(); }
	/**
	 * Statement settings go straight to the driver and have no effect on toString or on printing.
	 */
	public void setCursorName(String name) throws SQLException { ps.setCursorName(name); }
	public void setEscapeProcessing(boolean value) throws SQLException { ps.setEscapeProcessing(value); }
	public void setFetchDirection(int value) throws SQLException { ps.setFetchDirection(value); }
	public void setFetchSize(int value) throws SQLException { ps.setFetchSize(value); }
	public void setMaxFieldSize(int value) throws SQLException { ps.setMaxFieldSize(value); }
	public void setMaxRows(int value) throws SQLException { ps.setMaxRows(value); }
	public void setPoolable(boolean value) throws SQLException { ps.setPoolable(value); }
	public void setQueryTimeout(int value) throws SQLException { ps.setQueryTimeout(value); }

}
