package co.obvanex.persistence;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Pair;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The attributes that can be set on objects (table attrib). Each attribute names the table that
 * holds its values, such as attrib_value_boolean or attrib_value_int.
 */
public class Attrib
{
	public static final String TABLE_NAME = "attrib";
	public static final String ATTRIB_ID = "attrib_id";
	public static final String ATTRIB_NAME = "attrib_name";
	public static final String ATTRIB_VALUE_TABLE_NAME = "attrib_value_table_name";

	/**
	 * (attrib id, value table name) of the attribute called attribName, or null when there is no
	 * such attribute.
	 */
	public static Pair getIdAndAttribValueTableName(Connection conn, String attribName)
	{
		Pair pair = null;
		PreparedStatement ps = null;
		try
		{
			ps = conn.prepareStatement("select " + ATTRIB_ID + ", " + ATTRIB_VALUE_TABLE_NAME + " from " + TABLE_NAME + " where " + ATTRIB_NAME + " = ?");
			ps.setString(1, attribName);
			ResultSet rs = ps.executeQuery();
			if (rs.next())
			{
				pair = new Pair(rs.getInt(1), rs.getString(2).trim());
			}
		}
		catch (SQLException sqle)
		{
			ExceptionManager.writeToErrorLog(sqle);
		}
		finally
		{
			try { if (ps != null) ps.close(); } catch (SQLException sqle) {}
		}
		return pair;
	}

	/**
	 * The value table of the attribute, or null when there is no such attribute.
	 */
	public static String getAttribValueTableName(Connection conn, int attribId)
	{
		String tableName = null;
		PreparedStatement ps = null;
		try
		{
			ps = conn.prepareStatement("select " + ATTRIB_VALUE_TABLE_NAME + " from " + TABLE_NAME + " where " + ATTRIB_ID + " = ?");
			ps.setInt(1, attribId);
			ResultSet rs = ps.executeQuery();
			if (rs.next())
			{
				tableName = rs.getString(1).trim();
			}
		}
		catch (SQLException sqle)
		{
			ExceptionManager.writeToErrorLog(sqle);
		}
		finally
		{
			try { if (ps != null) ps.close(); } catch (SQLException sqle) {}
		}
		return tableName;
	}

}
