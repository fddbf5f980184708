/*
 * In-memory table of rows, built either by hand or from a JDBC query result. Every row made by
 * createRow shares this table's header list, so a column added later is seen by all existing rows.
 * The two query constructors read the column names as uppercase headers. They then copy each
 * result row into a new DataRow, choosing the stored Java type from the column's SQL type.
 */
package co.obvanex.model.utils.data;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class DataTable implements Iterable<DataRow>{
	ArrayList<String> columnHeader = new ArrayList<String>();
	ArrayList<DataRow> data = new ArrayList<DataRow>();
	
	public DataTable()
	{
	}
	
	public DataTable(String[] columnHeaders)
	{
		this.columnHeader = new ArrayList<String>(Arrays.asList(columnHeaders));
		for (int j = 0; j < this.columnHeader.size(); j++)
			this.columnHeader.set(j, this.columnHeader.get(j).trim());
	}
	
	public DataTable(ArrayList<String> columnHeaders)
	{
		// Keeps the caller's list itself, so the trimming below changes that list too.
		this.columnHeader = columnHeaders;
		
		for (int j = 0; j < columnHeaders.size(); j++)
			columnHeaders.set(j, columnHeaders.get(j).trim());
	}
	
	public DataTable(String sql, Connection conn) throws Exception
	{
		Statement stmt = null;
		ResultSet rs = null;
		try
		{
			// The statement is closed in the finally block, and under JDBC closing a statement
			// also closes its result set, so every row is copied out before then.
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			ResultSetMetaData rsMetaData = rs.getMetaData();
			int numberOfColumns = rsMetaData.getColumnCount();
			
			for(int i = 1; i < numberOfColumns +1; i++)
			{
				addColumn(rsMetaData.getColumnName(i).toUpperCase());
			}
			
			while(rs.next())
			{
				DataRow row = createRow();
				for(int i = 1; i < numberOfColumns +1; i++)
				{
					// DECIMAL becomes BigDecimal, INTEGER becomes Integer, the NULL type stores
					// null and any other type is stored as its string form; getObject is checked
					// first because getInt returns 0 for SQL NULL.
					if(rsMetaData.getColumnType(i) == java.sql.Types.DECIMAL)
						row.setItem(i-1, rs.getBigDecimal(i));
					else if(rsMetaData.getColumnType(i) == java.sql.Types.INTEGER)
						row.setItem(i-1, rs.getObject(i) == null ? null : rs.getInt(i));
					else if(rsMetaData.getColumnType(i) == java.sql.Types.NULL)
						row.setItem(i-1, null);
					else
						row.setItem(i-1, rs.getString(i));
				}
			}
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
			if(stmt != null)
				stmt.close();
		}
	}
	
	/**
	 * Runs the prepared statement and closes it afterwards, so the caller cannot reuse it; unlike
	 * the SQL-string constructor, it also maps FLOAT columns to Float.
	 */
	public DataTable(PreparedStatement stmt) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			ResultSetMetaData rsMetaData = rs.getMetaData();
			int numberOfColumns = rsMetaData.getColumnCount();
			
			for(int i = 1; i < numberOfColumns +1; i++)
			{
				addColumn(rsMetaData.getColumnName(i).toUpperCase());
			}
			
			while(rs.next())
			{
				DataRow row = createRow();
				for(int i = 1; i < numberOfColumns +1; i++)
				{
					if(rsMetaData.getColumnType(i) == java.sql.Types.DECIMAL)
						row.setItem(i-1, rs.getBigDecimal(i));
					else if(rsMetaData.getColumnType(i) == java.sql.Types.INTEGER)
						row.setItem(i-1, rs.getObject(i) == null ? null : rs.getInt(i));
					else if(rsMetaData.getColumnType(i) == java.sql.Types.NULL)
						row.setItem(i-1, null);
					else if(rsMetaData.getColumnType(i) == java.sql.Types.FLOAT)
						row.setItem(i-1, rs.getObject(i) == null ? null : rs.getFloat(i));
					else
						row.setItem(i-1, rs.getString(i));
				}
			}
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
			if(stmt != null)
				stmt.close();
		}
	}
	
	public void addColumn(String headerName)
	{
		this.columnHeader.add(headerName.trim());
	}

	public DataRow createRow()
	{
		// Appends the row before returning it, so each call adds one row even if the caller sets
		// no values.
		DataRow row = new DataRow(columnHeader);
		this.data.add(row);
		return row;
	}
	
	public void removeRow(DataRow row)
	{
		this.data.remove(row);
	}
	
	public DataRow getRow(Integer index)
	{
		return this.data.get(index);
	}
	
	public ArrayList<DataRow> getRows()
	{
		return data;
	}
	
	public Integer getRowCount()
	{
		return this.data.size();
	}
	
	/**
	 * Exact and case-sensitive, unlike DataRow's name lookup, which uppercases the name.
	 */
	public boolean headerExist(String headerName)
	{
		if(this.columnHeader.contains(headerName))
			return true;
		return false;
	}
	
	@Override
	public Iterator<DataRow> iterator() {
		 // Reads the live row list by position on each call, so rows added during iteration are
		 // also visited; remove is not supported.
		 return new Iterator<DataRow>(){
			 private int index = 0;
			 
			 
			@Override
			public boolean hasNext() {
				if(index<data.size())
					return true;
				return false;
			}

			@Override
			public DataRow next() {
				return data.get(index++);
				
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}

		 };
	}
	
	public ArrayList<String> getHeaders()
	{
		return this.columnHeader;
	}
	
	public Integer getColumnCount()
	{
		return this.columnHeader.size();
	}
}
