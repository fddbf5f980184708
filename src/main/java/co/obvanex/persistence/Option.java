/*
 * Maps rows of the option_data table for the inherited persistence base class. The constructor
 * registers the table name, ID generator, column list, labels and primary key that the base class
 * works from. The lookup methods read options by id, or by description within an option set; the
 * id lookup joins to OptionHdr's table to return both descriptions. addOption builds a
 * column-to-value table and hands it to the inherited add. The lookups return null or 0 on an
 * SQLException instead of throwing it, while addOption lets the exception propagate.
 */
package co.obvanex.persistence;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Pair;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

public class Option extends AbstractPersistenceObject {

	
	public  static final String TABLE_NAME = "option_data";
	public  static final String ID_GENERATOR_NAME = "gen_option_data_id";
	
	public  static final String OPTION_ID = "option_id";
	public  static final String OPTION_HDR_ID = "option_hdr_id";
	public  static final String DESCRIPTION = "description";
	public  static final String SEQ = "seq";
	public  static final String LOAD = "load";
	public  static final String ARTICLE_CODE_SUFFIX = "article_code_suffix";
	
	public Option(PersistenceManager pmgr ) throws Exception {
		super(pmgr);
		
		this.setTableName(TABLE_NAME);
		
		this.setIDGeneratorName(ID_GENERATOR_NAME);
				
		// When the static compatibility flag is on, article_code_suffix is left out of both lists.
		// Labels pair with columns by position, so the two arrays must be changed together.
		if (PersistenceManager.website3_01_03CompatibilityMode)
		{
		    this.setColumnList( new String[] {OPTION_ID, OPTION_HDR_ID, DESCRIPTION, SEQ, LOAD} );
		    this.setColumnLabelsList( new String[] {"Option Id", "Option Set",  "Options", "Seq", "Load"} );
		}
		else
		{
	        this.setColumnList( new String[] {OPTION_ID, OPTION_HDR_ID, DESCRIPTION, SEQ, LOAD, ARTICLE_CODE_SUFFIX} );
	        this.setColumnLabelsList( new String[] {"Option Id", "Option Set",  "Options", "Seq", "Load", "Article Code Suffix"} );
		}
		
		this.setPrimaryKeyColumnName(OPTION_ID);
	}
    
    
    
       
    // returns the description of the option set and the description of the  option   
    public Pair getOptionHdrDescAndOptionDescPair( int optionId )
    {
    	// optionId is an int, so concatenating it always gives a numeric literal. The join on
    	// option_hdr_id means an option whose set row is missing yields no row.
    	String sql = "select oh." + OptionHdr.DESCRIPTION + ",\n" +
            	     "       od." + DESCRIPTION +"\n" +
    	             "  from " + OptionHdr.TABLE_NAME + " oh,\n" +
 	                 "       " + TABLE_NAME + " od\n" +
    	             " where od." + OPTION_ID  +"=" + optionId + "\n" +
 	                 "   and od." + OPTION_HDR_ID + "=" + " oh." + OptionHdr.OPTION_HDR_ID;
    	
    	Statement stmt = null;
    	
		try
    	{
    		stmt = this.getPersistenceManager().getConnection().createStatement();

    		ResultSet rs1 = stmt.executeQuery(sql);
    		
    		// Only the first row is read, giving (set description, option description).
    		if (rs1.next())
    			return new Pair( rs1.getString(1), rs1.getString(2));
    		else
    			return null; // No option found
    	}
    	
    	catch (SQLException ex)
    	{
    	    ExceptionManager.writeToErrorLog(ex);

    		// The error is logged and printed, then turned into a null return, so callers cannot
    		// tell a failure from "not found".
    		ex.printStackTrace();
    		
    		return null;
    	}
    	finally
    	{
    		// Closing the Statement also closes its ResultSet under JDBC. Any error while closing
    		// is ignored, so the return value set above is kept.
    		try
            {
    			if (stmt != null)
    				stmt.close();
            }
            catch (SQLException ignore) {}
    	}
    }    





    //This method basically returns the id of the option record that corresponds to  @param:optionDescription and which belongs to the option set id @param:optionSetId.
public int getOptionId( String optionDescription, int optionSetId )
{
	// Matching ignores case and the argument's outer spaces: " red " becomes "RED" and is compared
	// with UPPER(description). The stored description itself is not trimmed.
	String description = optionDescription.trim().toUpperCase();
	String sql = "select " + OPTION_ID + " from " + TABLE_NAME + " where " + OPTION_HDR_ID + " = " + optionSetId + " and UPPER(" + DESCRIPTION + ") = ?";
	
	System.out.println("sql123: " + sql);
	PreparedStatement stmt = null;
		
	try
	{
		stmt = this.getPersistenceManager().getConnection().prepareStatement(sql);
		stmt.setString(1, description);
		ResultSet rs1 = stmt.executeQuery();
		
		// 0 means both "no match" and "query failed". If there are duplicate descriptions in a
		// set, whichever row comes first wins.
		if (rs1.next())
			return rs1.getInt(1);
		else
			return 0;
	}
	catch (SQLException ex)
	{
		ex.printStackTrace();
		
		return 0;
	}
	finally    	
	{
		try
        {
			if (stmt != null)
				stmt.close();
        }
        catch (SQLException ignore) {}
	}
}        

    

//This method basically inserts an option record and returns the option id of the inserted record. @param:optionSetId is the option set id of the option
public int addOption( String optionDescription, int optionSetId ) throws SQLException
    {
    	Hashtable<String, Object> optionHT = new Hashtable<String, Object>();
    	
    	// The value is wrapped in single quotes with inner quotes doubled, so O'Neil becomes
    	// 'O''Neil'. A null description throws a NullPointerException here.
    	optionHT.put( DESCRIPTION, "'" + optionDescription.replace("'", "''") + "'" );
    	optionHT.put( OPTION_HDR_ID, optionSetId );
    	
    	// Returns whatever the inherited add yields; an SQLException reaches the caller.
    	return this.add( optionHT);    	
    }



// returns the description of the option set and the description of the  option   
public static Pair getOptionHdrDescAndOptionDescPair( Connection conn, int optionId )
{
	Statement stmt = null;
	
	String sql = "select oh." + OptionHdr.DESCRIPTION + ",\n" +
        	     "       od." + DESCRIPTION +"\n" +
	             "  from " + OptionHdr.TABLE_NAME + " oh,\n" +
	             "       " + TABLE_NAME + " od\n" +
	             " where od." + OPTION_ID  +"=" + optionId + "\n" +
	             "   and od." + OPTION_HDR_ID + "=" + " oh." + OptionHdr.OPTION_HDR_ID;
	
	try
	{
		stmt = conn.createStatement();

		ResultSet rs1 = stmt.executeQuery(sql);
		
		if (rs1.next())
			return new Pair( rs1.getString(1), rs1.getString(2));
		else
			return null; // No option found
	}
	
	catch (SQLException ex)
	{
	    ExceptionManager.writeToErrorLog(ex);

		ex.printStackTrace();
		
		return null;
	}
	finally
	{
		try
        {
			if (stmt != null)
				stmt.close();
        }
        catch (SQLException ignore) {}
	}
}    
}
