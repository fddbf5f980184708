/*
 * Holds one row of values keyed by zero-based column index, with a header list that turns a column
 * name into that index. Name lookups uppercase the name first, so they only match headers stored
 * in uppercase, which is how the SQL-loaded tables store them. The header list is the owning
 * table's own list, not a copy.
 */
package co.obvanex.model.utils.data;

import java.util.ArrayList;
import java.util.HashMap;

public class DataRow {
	private HashMap<Integer, Object> rowData;
	private ArrayList<String> columnHeaders;
	
	protected DataRow(ArrayList<String> columnHeader)
	{
		this.columnHeaders = columnHeader;
		this.rowData = new HashMap<Integer, Object>();
	}
	
	public Object getItem(Integer index)
	{
		return this.rowData.get(index);
	}
	
	public Object getItem(String columnHeader)
	{
		if(!(columnHeaders.indexOf(columnHeader.toUpperCase()) == -1))
			return getItem(columnHeaders.indexOf(columnHeader.toUpperCase()));
		return null;
	}
	
	public String getItemAsString(Integer index)
	{
		if(getItem(index) == null) return null;
		return getItem(index).toString();
	}
	
	public String getItemAsString(String columnHeader)
	{
		if(getItem(columnHeader.toUpperCase()) == null) return null;
		return getItem(columnHeader.toUpperCase()).toString();
	}
	
	public Integer getItemAsInteger(Integer index)
	{
		if(getItem(index) == null) return null;
		// Parses the value's text form, so a stored BigDecimal such as 12.50 or a non-numeric
		// string throws NumberFormatException.
		return new Integer(getItem(index).toString());
	}
	
	public Integer getItemAsInteger(String columnHeader)
	{
		if(getItem(columnHeader) == null) return null;
		return new Integer(getItem(columnHeader.toUpperCase()).toString());
	}
	
	public void setItem(Integer index, Object content)
	{
		if(rowData.containsKey(index))
			rowData.remove(index);
		
		rowData.put(index, content);
	}
	
	public void setItem(String columnHeader, Object content)
	{
		setItem(columnHeaders.indexOf(columnHeader), content);
	}

	public ArrayList<String> getColumnHeaders()
	{
		return columnHeaders;
	}
	
	public Integer getColumnCount()
	{
		return this.columnHeaders.size();
	}
}
